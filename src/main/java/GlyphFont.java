import java.io.DataInputStream;
import java.io.IOException;

public class GlyphFont {
    
	private byte[] glyphData = loadGlyphData();

	/**
	 * Shared by all instances; buildGradient fills it with one color per glyph row.
	 */
	static int[] gradientColors = new int[12];
	
	public byte[] loadGlyphData() {
	    byte[] data = null;
		DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/bin/f.dat"));
		try {
			// each glyph takes 24 bytes: 12 rows of two bytes
			data = new byte[stream.readUnsignedShort() * 24];
			stream.readFully(data);
			stream.close();
		} catch(IOException e) {
			e.printStackTrace();
		}
		return data;
	}

	public short[][] loadTable(String path)
	{
		short[][] table = null;
		DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(path));
		try {
			short count = stream.readShort();
			table = new short[count][];
			for (int i = 0; i < count; i++) {
				// Each entry starts with its length in bytes, which is halved because every value
				// is a two-byte short.
				int len = stream.readShort() / 2;
				table[i] = new short[len];
				for (int j = 0; j < len; j++) {
				    table[i][j] = stream.readShort();
				}
			}
			stream.close();
		} catch(IOException e) {
			e.printStackTrace();
		}
		return table;
	}

	public short[][] wrapLines(short[] chars, int maxWidth) {
		// There can be at most one line per code, and the extra slot ensures the table can't
		// overflow.
		short[] lineLengths = new short[chars.length + 1];
		short line = 0;
		int index = 0;
		int lineWidth = 0;
		for (; line < lineLengths.length; line++) {
		    boolean wrapped = false;
			short charsInLine = 0;
			for (; index < chars.length; ) {
			    // This is the same width rule drawRun uses to advance between glyphs.
			    if (chars[index++] < 91) {
			        lineWidth += 6;
			    } else {
			        lineWidth += 12;
			    }
				// A line breaks once its width passes maxWidth - 12, and the code that overflowed
				// stays on the current line. For example, with maxWidth 36 and 6-pixel codes the
				// limit is 24: the fifth code reaches 30, so the line takes five codes and the
				// next line starts again from width 0.
				if (lineWidth > maxWidth - 12) {
					lineLengths[line] = (short) (charsInLine + 1);
					lineWidth = 0;
					wrapped = true;
					break;
				}
				charsInLine++;
			}
			if (wrapped) continue;
			lineLengths[line] = charsInLine;
			// Input that ended exactly at a wrap, or empty input, leaves an empty final line,
			// which is dropped here; an empty chars array therefore yields zero lines.
			if (charsInLine == 0) {
				line--;
			}
			break;
		}
		short[][] lines = new short[line + 1][];
		int offset = 0;
		for (short k = 0; k < lines.length; k++) {
			lines[k] = new short[lineLengths[k]];
			System.arraycopy(chars, offset, lines[k], 0, lines[k].length);
			offset += lineLengths[k];
		}
		return lines;
	}

	public int lineCountForHeight(int height) {
		// Uses the same 16-pixel line spacing as drawLines.
		return height / 16;
	}

	public void buildGradient(int startColor, int endColor) {
		// Integer division truncates, and the last of the 12 entries is start plus 11 steps, so
		// endColor itself is never reached. For example, red going from 0 to 240 gives a step of
		// 20 and reds 0 through 220.
		int stepR = ((endColor >> 16) - (startColor >> 16)) / 12;
		int stepG = ((endColor >> 8 & 0xFF) - (startColor >> 8 & 0xFF)) / 12;
		int stepB = ((endColor & 0xFF) - (startColor & 0xFF)) / 12;
		for (int k = 0; k < 12; k++) {
			gradientColors[k] = ((startColor >> 16) + stepR * k << 16 & 0xFF0000) | ((startColor >> 8 & 0xFF) + stepG * k << 8 & 0xFF00) | ((startColor & 0xFF) + stepB * k);
		}
	}

	// a negative color draws each row with the matching gradient color
	private void drawGlyph(int index, int x, int y, int color) {
		Screen.graphics.setClip(0, 0, 240, 320);
		int base = index * 24;
		for(int row = 0; row < 12; row++) {
		    // The first byte holds the left 8 pixels, with the most significant bit leftmost; the
		    // top four bits of the second byte hold pixels 8 to 11.
		    byte bits = glyphData[base++];
			Screen.graphics.setColor(color < 0 ? gradientColors[row] : color);
			for(int bit = 0; bit < 8; bit++) {
				if((bits & 128 >> bit) != 0) {
				    Screen.graphics.fillRect(x + bit, y + row, 1, 1);
				}
			}
			bits = glyphData[base++];
			for(int bit = 0; bit < 4; bit++) {
				if((bits & 128 >> bit) != 0) {
					Screen.graphics.fillRect(x + bit + 8, y + row, 1, 1);
				}
			}
			Screen.graphics.drawLine(0, 0, 0, 0);
		}
	}

	private void drawShadowedGlyph(int index, int x, int y, int shadowColor, int color) {
		// The shadow is drawn first, one pixel down and right, so the glyph covers it.
		drawGlyph(index, x + 1, y + 1, shadowColor);
		drawGlyph(index, x, y, color);
	}

	public void drawOutlinedGlyph(int index, int x, int y, int outlineColor, int color) {
		// Four copies shifted one pixel left, up, right and down form the outline before the glyph
		// is drawn over them.
		drawGlyph(index, x - 1, y, outlineColor);
		drawGlyph(index, x, y - 1, outlineColor);
		drawGlyph(index, x + 1, y, outlineColor);
		drawGlyph(index, x, y + 1, outlineColor);
		drawGlyph(index, x, y, color);
	}

	public void drawRun(short[] chars, int x, int y, int align, int style, int shadowColor, int color) {
	    int charCount = chars.length;
		int offset = 0;
		// With align 2 the run is centered on x. It subtracts half the width the run would have if
		// every code were 12 pixels, then adds back 3 for each 6-pixel code. For example, two such
		// codes move x left by 12 and then right by 6, which is half their 12-pixel width.
		if (align == 2) {
			x -= charCount * 12 / align;
			for (int k = 0; k < chars.length; k++) {
				if (chars[k] < 91) x += 3;
			}
		}
		for (int index = 0; index < charCount; index++) {
			// A style other than -1, 0 or 1 draws nothing, but the offset still advances.
			switch (style) {
				case -1:
					drawGlyph(chars[index], x + offset, y, color);
					break;
				case 0:
					drawShadowedGlyph(chars[index], x + offset, y, shadowColor, color);
					break;
				case 1:
					drawOutlinedGlyph(chars[index], x + offset, y, shadowColor, color);
					break;
			}
			if (chars[index] < 91) {
			    offset += 6;
			} else {
                offset += 12;
			}
		}
	}

	public void drawLines(short[][] lines, int visibleLines, int startLine, int x, int y, int align, int style, int shadowColor, int color) {
		// Draws at most visibleLines lines starting at startLine, stopping at the end of the
		// array, with the first drawn line at y.
		for (int index = startLine; index < Math.min(startLine + visibleLines, lines.length); index++) {
			drawRun(lines[index], x, y + (index - startLine) * 16, align, style, shadowColor, color);
		}
	}

}
