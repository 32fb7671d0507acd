/*
 * Draws single frames out of one sheet image, either laid out as a uniform grid or described by a
 * per-frame rectangle table read from bytes. drawFrame narrows the clip to the frame's rectangle
 * and shifts the whole sheet so only that cell shows through, then restores the caller's clip.
 * When dirty is set, commitMove reports the old and the new frame rectangles to SplashCanvas so
 * both get repainted. Grid mode is chosen by nulling the tables, and every size lookup falls back
 * to frameWidth and frameHeight when they are null.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {
    public boolean dirty = false;
    public Image image;
    public int frameIndex;
    /**
     * lastX, lastY and prevFrame describe the rectangle reported on the previous commitMove, so it
     * can be repainted when the sprite moves.
     */
    private int lastX;
    private int lastY;
    private int prevFrame;
    private int frameWidth;
    private int frameHeight;
    /**
     * originX and originY offset the drawn rectangle from the draw position; trimX and trimY
     * locate the cell inside the sheet image.
     */
    private short[] originX;
    private short[] originY;
    private short[] cellWidths;
    private short[] cellHeights;
    private short[] trimX;
    private short[] trimY;
    private boolean drawEnabled = true;
    private SplashCanvas screen;
    private int nextX;
    private int nextY;

    public Sprite(SplashCanvas screen, Image image, byte[] data) {
        this.screen = screen;
        this.loadFrames(image, data);
    }

    public void setFrameGrid(Image image, int frameWidth, int frameHeight) {
        this.image = image;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        // Nulling the tables switches every size and drawing method to the uniform grid.
        this.originX = null;
        this.originY = null;
        this.cellWidths = null;
        this.cellHeights = null;
        this.trimX = null;
        this.trimY = null;
        this.commitMove();
    }

    public Sprite(SplashCanvas screen, Image image, int frameWidth, int frameHeight) {
        this.screen = screen;
        this.setFrameGrid(image, frameWidth, frameHeight);
    }

    /**
     * The data is big-endian shorts: a frame count, then six values per frame. A read error is
     * swallowed, so entries not yet read stay 0.
     */
    public void loadFrames(Image image, byte[] data) {
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));

        try {
            this.image = image;
            short count = stream.readShort();
            this.originX = new short[count];
            this.originY = new short[count];
            this.cellWidths = new short[count];
            this.cellHeights = new short[count];
            this.trimX = new short[count];
            this.trimY = new short[count];

            for (int i = 0; i < count; i++) {
                this.originX[i] = stream.readShort();
                this.originY[i] = stream.readShort();
                this.cellWidths[i] = stream.readShort();
                this.cellHeights[i] = stream.readShort();
                this.trimX[i] = stream.readShort();
                this.trimY[i] = stream.readShort();
            }
        } catch (Exception ignored) {
        }

        this.commitMove();
    }

    /**
     * This uses the frameIndex field, while drawFrame and widthOf take an explicit index.
     */
    public int currentWidth() {
        if (this.cellWidths != null) {
            return this.cellWidths[this.frameIndex];
        } else {
            return this.frameWidth;
        }
    }

    public int currentHeight() {
        if (this.cellHeights != null) {
            return this.cellHeights[this.frameIndex];
        } else {
            return this.frameHeight;
        }
    }

    /**
     * In grid mode this is columns times rows; for example, a 100 by 20 image with 10 by 10 frames
     * gives 10 * 2 = 20.
     */
    public int frameCount() {
        return this.cellHeights == null
            ? this.image.getWidth() / this.frameWidth * (this.image.getHeight() / this.frameHeight)
            : this.cellHeights.length;
    }

    public void drawFrame(Graphics g, int drawX, int drawY, int frameIndex) {
        if (!this.drawEnabled) return;

        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();

        int x, y, w, h;

        if (this.trimX != null) {
            x = drawX + this.originX[frameIndex];
            y = drawY + this.originY[frameIndex];
            w = this.cellWidths[frameIndex];
            h = this.cellHeights[frameIndex];
        } else {
            x = drawX;
            y = drawY;
            w = this.frameWidth;
            h = this.frameHeight;
        }

        g.clipRect(x, y, w, h);

        if (this.trimX != null) {
            g.drawImage(this.image, x - this.trimX[frameIndex], y - this.trimY[frameIndex], Graphics.TOP | Graphics.LEFT);
        } else {
            int cols = this.image.getWidth() / this.frameWidth;
            // For example, with 5 columns frame 7 is column 2, row 1, so the sheet is drawn 2
            // frame widths left and 1 frame height up.
            int col = frameIndex % cols;
            int row = frameIndex / cols;
            g.drawImage(this.image, x - col * this.frameWidth, y - row * this.frameHeight, Graphics.TOP | Graphics.LEFT);
        }

        // Restoring the saved clip undoes the clipRect narrowing, which would otherwise cut off
        // later drawing.
        g.setClip(clipX, clipY, clipW, clipH);
    }

    public void commitMove() {
        // Nothing happens unless dirty is set, and this method does not clear it. When it runs,
        // both the old and the new rectangle are invalidated before the new position becomes the
        // old one.
        if (this.dirty) {
            if (this.trimY != null) {
                SplashCanvas.addDirtyArea(
                    this.lastX + this.originX[this.prevFrame],
                    this.lastY + this.originY[this.prevFrame],
                    this.cellWidths[this.prevFrame],
                    this.cellHeights[this.prevFrame]
                );
                SplashCanvas.addDirtyArea(
                    this.nextX + this.originX[this.frameIndex],
                    this.nextY + this.originY[this.frameIndex],
                    this.cellWidths[this.frameIndex],
                    this.cellHeights[this.frameIndex]
                );
            } else {
                SplashCanvas.addDirtyArea(this.lastX, this.lastY, this.frameWidth, this.frameHeight);
                SplashCanvas.addDirtyArea(this.nextX, this.nextY, this.frameWidth, this.frameHeight);
            }

            this.lastX = this.nextX;
            this.lastY = this.nextY;
            this.prevFrame = this.frameIndex;
        }
    }

    public int widthOf(int frameIndex) {
        return this.trimX != null ? this.cellWidths[frameIndex] : this.frameWidth;
    }
}
