/*
 * Shared fonts, text metrics and tables used across the game; the arrays without initialisers stay
 * null until other code fills them.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;

/// 常数表 /
public class GameConstants {
	static final Font smallFont = Font.getFont(0, 0, 8);
	static final Font largeFont  = Font.getFont(0, 0, 16);
	
	/// 字高、字宽、行高 /
	static final byte fontHeight = (byte) smallFont.getHeight();
	/**
	 * Width of one full-width CJK glyph, so text layout is measured per such character.
	 */
	static final byte charWidth = (byte) smallFont.charWidth('正');
	static final byte lineHeight = (byte) (fontHeight + 2);

	/// 方向控制 /
	static final byte[] dx = { 0, 1, 0, -1 }, dy = { -1, 0, 1, 0 };

	static SpriteInfo[] skills;
	static ActorData[] skillStages;

	/// 闪屏颜色、脚本指令长度、初始事件与提示文字 /
	 static final int[] colors = new int[] {0xFF0000,0x0,0xFFFFFF};
	
	static final byte[] commandSizes = new byte[] {13,9,14,5,7,5,5,5,6,6,9,6,7,16,12,7,15,4,10,8,3,3,9,12,4,15,11};
	static Vector startEvents = new Vector();
	static final String[] prompts = {"请按任意键继续"};

	static short[][][] shopStock;
	static short[][] levelUpGains;
	static byte[][] mapInfo;
	static short[] settings;
}
