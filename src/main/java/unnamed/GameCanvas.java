/*
 * Base for the full-screen canvases: a fixed 176 by 208 surface that turns key events into action
 * codes queued on the midlet. It gathers invalidated areas into one clip rectangle and repaints
 * only that clip. Subclasses draw through drawContent and may override the empty onActivate,
 * onSoftKeyHeld, onSoftKeyReleased and onTick hooks. Static helpers pack colours, wrap text into
 * pages and draw framed boxes.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public abstract class GameCanvas extends FullCanvas {

    /**
     * Label and action for each of the two soft-key buttons; setButton writes both and invalidates
     * the button area.
     */
    public String buttonLabels[];
    public int buttonActions[];
    protected GameMidlet app;
    Rect clip;
    boolean needsRedraw;
    private int softKeyCodes[];

    protected GameCanvas(GameMidlet app) {
        buttonLabels = new String[2];
        buttonActions = new int[2];
        clip = new Rect();
        needsRedraw = false;
        softKeyCodes = new int[2];
        this.app = app;
        // Index 0 maps to the same code as FIRE, so it acts as the left soft key.
        softKeyCodes[0] = -6;
        softKeyCodes[1] = -7;
    }

    /**
     * A hide while screenChanged is set counts as a screen switch and clears the flag instead of
     * pausing; showNotify likewise skips startApp while the flag is set.
     */
    protected final void hideNotify() {
        if (!app.screenChanged) app.pauseApp();
        else app.screenChanged = false;
    }

    protected final void showNotify() {
        if (!app.screenChanged) app.startApp();
    }

    public final int getWidth() {
        return 176;
    }

    public final int getHeight() {
        return 208;
    }

    public final int getGameAction(int keyCode) {
        // Digits, # and * pass through as raw key codes so they stay distinct from game actions.
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9 || keyCode == Canvas.KEY_POUND || keyCode == Canvas.KEY_STAR) return keyCode;
        if (keyCode == softKeyCodes[0]) return -9996;
        if (keyCode == softKeyCodes[1]) return -9997;
        int g = super.getGameAction(keyCode);
        // FIRE acts like the left soft key.
        if (g == Canvas.FIRE) g = -9996;
        return g;
    }

    public void setButton(int index, String label, Rect r, int action) {
        buttonLabels[index] = label;
        buttonActions[index] = action;
        invalidateRect(r);
    }

    public void invalidateAll() {
        invalidateArea(0, 0, 176, 208);
    }

    public void invalidateRect(Rect r) {
        invalidateArea(r.x, r.y, r.w, r.h);
    }

    public void invalidateArea(int x, int y, int w, int h) {
        // Areas wholly off-screen are dropped; the first accepted area becomes the clip, and later
        // ones are merged into it until paint runs.
        if (x + w <= 0 || y + h <= 0 || x >= 176 || y >= 208) return;
        if (needsRedraw) clip.union(x, y, w, h);
        else {
            clip.x = x;
            clip.y = y;
            clip.w = w;
            clip.h = h;
            needsRedraw = true;
        }
    }

    protected final void keyPressed(int keyCode) {
        // Presses queue with flag 0 and releases with flag 1; repeats are ignored.
        app.queueEvent(getGameAction(keyCode), 0);
    }

    protected final void keyReleased(int keyCode) {
        app.queueEvent(getGameAction(keyCode), 1);
    }

    protected final void keyRepeated(int keyCode) {
    }

    protected final void paint(Graphics g) {
        if (needsRedraw) {
            // Draws only inside the accumulated clip, subclass content first and then the midlet's
            // overlay; the flag clears even when nothing was pending.
            g.setClip(clip.x, clip.y, clip.w, clip.h);
            drawContent(g);
            app.paint(g);
        }
        needsRedraw = false;
    }

    protected void onActivate(boolean enable) {
    }

    protected void onSoftKeyHeld(int keyCode) {
    }

    protected void onSoftKeyReleased(int keyCode) {
    }

    protected void onTick(long deltaMillis) {
    }

    protected abstract void drawContent(Graphics g);

    public static final int rgb(int r, int g, int b) {
        // Packs 0..255 channels into 0xRRGGBB, e.g. rgb(255, 128, 0) = 0xFF8000; because the parts
        // are added, an out-of-range channel spills into its neighbour.
        return (r << 16) + (g << 8) + b;
    }

    /**
     * Returns pages, each a Vector of line Strings of at most r.h / lineHeight lines, e.g. 5 lines
     * for a height of 60 and a 12-pixel font.
     */
    public static final Vector wrapText(String s, Rect r, BitmapFont f) {
        Vector pageList = new Vector();
        Vector paragraphs = GameMidlet.split(s, "\n|");
        int lineHeight = f.getHeight();
        int linesPerPage = r.h / lineHeight;
        Vector lines = new Vector();
        for (int i = 0; i < paragraphs.size(); i++) {
            Vector words = GameMidlet.split((String) paragraphs.elementAt(i), " ");
            String line = "";
            Enumeration e = words.elements();
            while (e.hasMoreElements()) {
                String word = (String) e.nextElement();
                if (!word.equals("")) {
                    String candidate;
                    if (line == "") candidate = word;
                    else candidate = line + " " + word;
                    // A line grows while it stays strictly narrower than r.w; a word too wide on
                    // its own still gets a line to itself.
                    if (f.getStringWidth(candidate) < r.w) line = candidate;
                    else {
                        // A blank line is kept only if the page already has lines, so blank lines
                        // at the top of a page are dropped.
                        if (f.getStringWidth(line) > 0 || lines.size() > 0) lines.addElement(line);
                        line = word;
                        if (lines.size() >= linesPerPage) {
                            pageList.addElement(lines);
                            lines = new Vector();
                        }
                    }
                }
            }

            if (f.getStringWidth(line) > 0 || lines.size() > 0) lines.addElement(line);
            if (lines.size() >= linesPerPage) {
                pageList.addElement(lines);
                lines = new Vector();
            }
        }

        if (lines.size() > 0) pageList.addElement(lines);
        return pageList;
    }

    /**
     * Fills r row by row, then adds a black shadow: r.h / 2 rows below the box shifted one pixel
     * right, plus a one-pixel column past the right edge running down the same number of rows.
     */
    public static final void fillFrame(Graphics g, Rect r, int fillColor) {
        int i;
        g.setColor(fillColor);
        for (i = 0; i < r.h; i++) g.drawLine(r.x, r.y + i, r.x + r.w - 1, r.y + i);

        g.setColor(0);
        for (i = 0; i < r.h / 2; i++) {
            g.drawLine(r.x + 1, r.y + r.h + i, r.x + 1 + r.w - 1, r.y + r.h + i);
            g.drawLine(r.x + 1 + r.w - 1, r.y + 1 + i, r.x + 1 + r.w - 1, r.y + 1 + i);
        }

    }

    public static final void drawRaisedBox(Graphics g, int fillColor, int highlightColor, int shadowColor, Rect r) {
        // Works in box-relative coordinates, and the matching translate at the end restores the
        // caller's origin. The edges skip the corner pixels, and single points mark the inner
        // corners, giving a rounded bevel lit from the top left.
        g.translate(r.x, r.y);
        g.setColor(fillColor);
        g.fillRect(1, 1, r.w - 2, r.h - 2);
        g.setColor(highlightColor);
        g.drawLine(1, 0, r.w - 2, 0);
        g.drawLine(r.w - 2, 1, r.w - 2, 1);
        g.drawLine(1, 1, 1, 1);
        g.drawLine(1, r.h - 2, 1, r.h - 2);
        g.drawLine(0, 1, 0, r.h - 2);
        g.setColor(shadowColor);
        g.drawLine(1, r.h - 1, r.w - 2, r.h - 1);
        g.drawLine(r.w - 1, 1, r.w - 1, r.h - 2);
        g.drawLine(r.w - 2, r.h - 2, r.w - 2, r.h - 2);
        g.translate(-r.x, -r.y);
    }

    public static final void drawOutline(Graphics g, int fillColor, int borderColor, int shadowColor, Rect r) {
        g.setColor(fillColor);
        g.fillRect(r.x, r.y, r.w, r.h);
        g.setColor(borderColor);
        // Edges run to r.x + r.w and r.y + r.h, one pixel past the fill, so the outline covers w +
        // 1 by h + 1 pixels.
        g.drawLine(r.x, r.y, r.x + r.w, r.y);
        g.drawLine(r.x, r.y, r.x, r.y + r.h);
        g.setColor(shadowColor);
        g.drawLine(r.x + r.w, r.y, r.x + r.w, r.y + r.h);
        g.drawLine(r.x, r.y + r.h, r.x + r.w, r.y + r.h);
    }

    public static final void drawSunkenBox(Graphics g, int fillColor, int topLeftColor, int bottomRightColor, Rect r) {
        // Like drawRaisedBox, but the outer edges start two pixels in, cutting deeper corners.
        g.translate(r.x, r.y);
        g.setColor(fillColor);
        g.fillRect(1, 1, r.w - 2, r.h - 2);
        g.setColor(topLeftColor);
        g.drawLine(1, 1, 1, 1);
        g.drawLine(r.w - 2, 1, r.w - 2, 1);
        g.drawLine(0, 2, 0, r.h - 3);
        g.drawLine(2, 0, r.w - 3, 0);
        g.setColor(bottomRightColor);
        g.drawLine(1, r.h - 2, 1, r.h - 2);
        g.drawLine(r.w - 2, r.h - 2, r.w - 2, r.h - 2);
        g.drawLine(2, r.h - 1, r.w - 3, r.h - 1);
        g.drawLine(r.w - 1, 2, r.w - 1, r.h - 3);
        g.translate(-r.x, -r.y);
    }
}
