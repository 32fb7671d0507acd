import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Bitmap font drawn from a Sprite whose frame i is glyph i. Font data layout: height, glyph
 * count, two unused bytes, ascent, then for each glyph the char, advance and x offset, all as
 * shorts. Characters without a glyph are skipped.
 */
public class TextRenderer {
    private Sprite glyphs;
    private int height;
    private short[] advance;
    private short[] offsetX;
    private int[] charIndex = new int[256];

    public TextRenderer(Sprite glyphs, byte[] data) {
        this.glyphs = glyphs;
        for (int i = 0; i < 256; i++) {
            this.charIndex[i] = -1;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            this.height = in.readShort();
            int count = in.readShort();
            in.readByte();
            in.readByte();
            in.readShort();
            this.advance = new short[count];
            this.offsetX = new short[count];
            for (int i = 0; i < count; i++) {
                this.charIndex[in.readShort() & 0xff] = i;
                this.advance[i] = in.readShort();
                this.offsetX[i] = in.readShort();
            }
        } catch (Exception e) {
        }
    }

    private int glyphOf(char c) {
        return c < 256 ? this.charIndex[c] : -1;
    }

    public int lineHeight() {
        return this.height;
    }

    public int getHeight() {
        return this.height;
    }

    /**
     * The last glyph counts its full frame width instead of its advance.
     */
    public int stringWidth(String s) {
        int width = 0;
        int l = s.length();
        for (int i = 0; i < l; i++) {
            int index = glyphOf(s.charAt(i));
            if (index >= 0) {
                width += i < l - 1 ? this.advance[index] - this.offsetX[index] : this.glyphs.widthOf(index);
            }
        }
        return width;
    }

    public int textWidth(String s) {
        return stringWidth(s);
    }

    public void drawString(Graphics g, String s, int x, int y, int anchor) {
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= this.height;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= this.height / 2;
        }
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= stringWidth(s);
        } else if ((anchor & Graphics.HCENTER) != 0) {
            x -= stringWidth(s) / 2;
        }
        for (int i = 0; i < s.length(); i++) {
            int index = glyphOf(s.charAt(i));
            if (index >= 0) {
                this.glyphs.drawFrame(g, x, y, index);
                x += this.advance[index] - this.offsetX[index];
            }
        }
    }

    public void drawText(Graphics g, String s, int x, int y, int anchor) {
        drawString(g, s, x, y, anchor);
    }

    /**
     * Draws each "\n" or "|" separated line under the previous one; the vertical anchor places
     * the whole block.
     */
    public void drawWrappedText(Graphics g, String s, int x, int y, int anchor) {
        Vector lines = GameMidlet.split(s, "\n|");
        int top = y;
        if ((anchor & Graphics.BOTTOM) != 0) {
            top -= lines.size() * this.height;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            top -= lines.size() * this.height / 2;
        }
        int horizontal = anchor & (Graphics.LEFT | Graphics.RIGHT | Graphics.HCENTER);
        for (int i = 0; i < lines.size(); i++) {
            drawString(g, (String) lines.elementAt(i), x, top + i * this.height, horizontal | Graphics.TOP);
        }
    }
}
