/*
 * Renders text from a glyph FrameSheet, using per-character metrics read from a binary font
 * description. The constructor builds a 256-entry table from character code to glyph index.
 * drawString and getStringWidth walk a string through that table, skipping characters that have no
 * glyph. drawString adjusts its start point for Graphics anchor flags, measuring the text with
 * getStringWidth first when needed.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public class BitmapFont {
	private FrameSheet glyphs;
	private int glyphCount = 0;
	private int height = 0;
	private short[] advance;
	private short[] offsetX;
	/**
	 * Maps each character code below 256 to a glyph index, or to -1 when there is no glyph.
	 */
	private int[] charIndex;
	private int ascent = 0;
	
	public BitmapFont(FrameSheet glyphs, byte[] data) {
		this.glyphs = glyphs;
		this.charIndex = new int[256];
		
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));

			// The layout is: short height, short glyph count, two skipped bytes, short ascent,
			// then three shorts per glyph (character code, advance, x offset).
			this.height = in.readShort();
			this.glyphCount = in.readShort();
			
			// Two flag bytes that are not used
			in.readByte();
			in.readByte();
	   
			this.ascent = in.readShort();
			
			this.advance = new short[this.glyphCount];
			this.offsetX = new short[this.glyphCount];
			char chars[] = new char[this.glyphCount];
			
			for (int i = 0; i < this.glyphCount; i++) {
				chars[i] = (char) in.readShort();
				this.advance[i] = in.readShort();
				this.offsetX[i] = in.readShort();
			}
			
			for (int i = 0; i < 256; i++) {
				this.charIndex[i] = -1;
			}
			
			for (int i = 0; i < this.glyphCount; i++) {
				// A character code of 256 or more throws here, and the empty catch stops the
				// mapping at that point, so later glyphs keep -1.
				this.charIndex[chars[i]] = i;
			}
		} catch (Exception theException) { }
	}
	
	public void drawString(Graphics g, String s, int x, int y, int anchor) {
		if (this.glyphs == null) {
			return;
		}
		
		int startX = x;
		int startY = y;
		
		// BOTTOM raises the start point by the full font height and VCENTER by half; RIGHT shifts
		// left by the full string width and HCENTER by half.
		if ((anchor & Graphics.BOTTOM) != 0) {
			startY = y - this.getHeight();
		} else if ((anchor & Graphics.VCENTER) != 0) {
			startY = y - this.getHeight() / 2;
		}
		
		if ((anchor & Graphics.RIGHT) != 0) {
			startX = x - this.getStringWidth(s);
		} else if ((anchor & Graphics.HCENTER) != 0) {
			startX = x - this.getStringWidth(s) / 2;
		}
		
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			
			int index = this.charIndex[c];
			
			if (index >= 0 || index >= this.glyphs.size()) {
				this.glyphs.draw(g, startX, startY, index);
				// The pen moves by advance minus offsetX, the same step getStringWidth uses for
				// every character except the last.
				startX += this.advance[index] - this.offsetX[index];
			}
		}
	}
	
	public int getHeight() {
		return this.height;
	}
	
	public int getStringWidth(String s) {
		int l = s.length();
		int width = 0;
		
		for (int i = 0; i < l; i++) {
			char c = s.charAt(i);
			int index = this.charIndex[c];
			
			if (index >= 0) {
				// For every character but the last, the width grows by advance minus offsetX. The
				// last character adds its frame width, so the total ends at the glyph's right
				// edge. Example: "ab" with a=(advance 6, offset 1) and b frame width 5 gives 5 + 5
				// = 10.
				if (i < l - 1) {
					width = (width - this.offsetX[index]) + this.advance[index];
				} else {
					width += this.glyphs.frameWidth(index);
				}
			}
		}
		
		return width;
	}
}
