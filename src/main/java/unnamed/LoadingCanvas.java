/*
 * Shows an animated loading screen while a background thread counts ticks. Four layers of
 * rectangles read from the /jd resource fade in from white in turn beside a progress bar, and the
 * status lines in app.resources are printed at the bottom. When the ticks run out, the thread sets
 * loaded, notifies a waiter on this object and ends.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class LoadingCanvas extends FullCanvas implements Runnable {

    public boolean loaded;
    public int progress;
    private int speed;
    private int tick;
    private byte frameData[][];
    private byte bubbleData[][];
    private byte cloudData[][];
    private byte carData[][];
    private byte barBounds[];
    int totalTicks;
    private GameMidlet app;

    public LoadingCanvas(GameMidlet app) {
        loaded = false;
        progress = 0;
        // Each row holds x, y, width and height for one fillRect, read as signed bytes in the
        // order the tables are filled.
        frameData = new byte[71][4];
        bubbleData = new byte[7][4];
        cloudData = new byte[10][4];
        carData = new byte[15][4];
        barBounds = (new byte[] {
            10, 25, 100, 10
        });
        totalTicks = 100;
        this.app = app;
        speed = 1;
        tick = 0;
        DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/jd"));
        readRows(frameData, stream);
        readRows(bubbleData, stream);
        readRows(cloudData, stream);
        readRows(carData, stream);
        try {
            stream.close();
        } catch (IOException e) {
        }
        // Sets the run length in ticks of about 50 milliseconds; the stage windows in paint are
        // measured back from it.
        totalTicks = 85;
        (new Thread(this)).start();
    }

    private void readRows(byte matrix[][], DataInputStream stream) {
        try {
            for (int i = 0; i < matrix.length; i++) {
                for (int j = 0; j < matrix[i].length; j++) {
                    matrix[i][j] = stream.readByte();
                }
            }
        } catch (IOException e) {                    
        }
    }

    public void paint(Graphics g) {
        g.setColor(0xffffff);
        g.fillRect(0, 0, 176, 208);
        int stages[] = new int[4];
        // Each stage ramps from 0 to 10 over its own window; with totalTicks 85 the stages start
        // at ticks 0, 30, 45 and 60.
        if (tick < totalTicks - 85) stages[0] = 0;
        else
        if (tick <= totalTicks - 75) stages[0] = tick - (totalTicks - 85);
        else stages[0] = 10;
        if (tick < totalTicks - 55) stages[1] = 0;
        else
        if (tick <= totalTicks - 45) stages[1] = tick - (totalTicks - 55);
        else stages[1] = 10;
        if (tick < totalTicks - 40) stages[2] = 0;
        else
        if (tick <= totalTicks - 30) stages[2] = tick - (totalTicks - 40);
        else stages[2] = 10;
        if (tick < totalTicks - 25) stages[3] = 0;
        else
        if (tick <= totalTicks - 15) stages[3] = tick - (totalTicks - 25);
        else stages[3] = 10;
        drawRows(g, frameData, 128, 128, 128, stages[0], 0);
        int c = blendChannel(128, stages[0]);
        g.setColor(c, c, c);
        g.drawRect(30 + barBounds[0], 104 + app.frameOffset + barBounds[1], barBounds[2] - 1, barBounds[3] - 1);
        g.setColor(blendChannel(46, stages[0]), blendChannel(2, stages[0]), blendChannel(118, stages[0]));
        // Fill width is (100 - 4) * progress / 100 pixels, e.g. 48 at progress 50.
        g.fillRect(30 + barBounds[0] + 2, 104 + app.frameOffset + barBounds[1] + 2, (barBounds[2] - 4) * progress / 100, barBounds[3] - 4);
        // A layer appears only once the one before it has started.
        if (stages[1] > 0) {
            drawRows(g, bubbleData, 46, 2, 118, stages[1], 1);
            if (stages[2] > 0) {
                drawRows(g, cloudData, 117, 88, 165, stages[2], 1);
                if (stages[3] > 0) drawRows(g, carData, 192, 176, 224, stages[3], 1);
            }
        }
        g.setColor(0);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        if (app.resources != null) {
            for (int i = 0; i < app.resources.length; i++)
                g.drawString(app.resources[i], getWidth() / 2, getHeight() - (app.resources.length - i) * g.getFont().getHeight(), Graphics.HCENTER | Graphics.TOP);

        }
    }

    // Fades a colour channel from white (stage 0) to its base value (stage 10).
    private int blendChannel(int base, int stage) {
        // e.g. base 46 at stage 5 gives 5 * 209 / 10 + 46 = 150.
        return (10 - stage) * (255 - base) / 10 + base;
    }

    private void drawRows(Graphics g, byte matrix[][], int r, int gr, int b, int stage, int layer) {
        g.setColor(blendChannel(r, stage), blendChannel(gr, stage), blendChannel(b, stage));
        // Layer 1 is drawn 40 pixels right of and 35 pixels above layer 0.
        for (int i = 0; i < matrix.length; i++)
            g.fillRect(30 + matrix[i][0] + 40 * layer, 104 + app.frameOffset + matrix[i][1] - 35 * layer, matrix[i][2], matrix[i][3]);

    }

    public void run() {
        do {
            // Ticks do not advance while the screen is hidden.
            if (!isShown()) {
                Thread.yield();
                continue;
            }
            if (tick >= totalTicks) {
                // Rewinding to totalTicks - 55 makes stage 1 zero, so later repaints show only the
                // first layer and the bar.
                tick = totalTicks - 55;
                loaded = true;
                // Wakes one thread waiting on this canvas's monitor.
                synchronized (this) {
                    notify();
                }
                return;
            }
            repaint(0, 0, 176, 208);
            tick++;
            try {
                Thread.sleep(50L);
            } catch (InterruptedException e) {                        
            }
        } while (true);
    }
}
