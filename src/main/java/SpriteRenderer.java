/*
 * Draws one frame of a tile-anchored animation, then advances it. animTable[anim][frame] holds
 * (part, offsetX, offsetY) triples; each part names a regionTable row of image index, source x, y,
 * width, height and an optional transform. Parts wholly outside the 240x320 view at Camera are
 * skipped.
 */
import javax.microedition.lcdui.Image;

class SpriteRenderer {
	public static Image[] sprites;
	public static Image[] tileImages;
	public static short[][] regionTable;
	public static short[][][] animTable;

	/// 精灵的动画信息 /
	int animIndex, tileX, tileY, frame;
	
	/// 临时变量 /
	int partIndex, offsetX, offsetY;
	
	int imageIndex, srcX, srcY, regionW, regionH;
	int drawX, drawY;

	SpriteRenderer(short animId, int ty, int tx) {
		animIndex = animId;
		tileY = ty;
		tileX = tx;
	}

	public void draw() {	
		Screen.graphics.setClip(0, 0, 240, 320);

		for (int a = 0; a < animTable[animIndex][frame].length / 3; a++) {

			// 部件信息
			partIndex = animTable[animIndex][frame][a * 3 + 0];
			// 渲染坐标偏移量
			offsetX = animTable[animIndex][frame][a * 3 + 1];
			offsetY = animTable[animIndex][frame][a * 3 + 2];

			// 载入贴图数据
			imageIndex = regionTable[partIndex][0];

			// 源区域与尺寸
			srcX = regionTable[partIndex][1];
			srcY = regionTable[partIndex][2];
			regionW = regionTable[partIndex][3];
			regionH = regionTable[partIndex][4];

			// 绘制目标矩形坐标
			drawX = tileX * 16 + -regionW / 2 + offsetX + 8;
			drawY = tileY * 16 + -regionH / 2 + offsetY + 8;
			
			if(!((drawX <= Camera.cameraX - regionW || drawX >= Camera.cameraX + 240 || drawY <= Camera.cameraY - regionH || drawY >= Camera.cameraY + 320)))
			Screen.graphics.drawRegion(tileImages[imageIndex], srcX, srcY,
					regionW, regionH, regionTable[partIndex].length < 6 ? 0
							: regionTable[partIndex][5], drawX - Camera.cameraX, drawY
							- Camera.cameraY, 0);
		}

		// Wraps to 0 after the last frame: with 4 frames, 3 becomes 0.
		frame = ++frame % animTable[animIndex].length;
	}
}
