/*
 * Plays out one day. On activation it loads the location, stand and sprite images and calls
 * game.startDay. Each onTick then feeds elapsed time to game.advance and invalidates the play
 * area, and once game.dayPhase leaves 0 it returns to screen 0. While showingIntro is set the day
 * is held on a paused screen. Painting depth-sorts the visible customers, slots the stand into
 * that order, and adds thought bubbles and the bonus cash image.
 */
package unnamed;

import com.ralraren.games.lemonade.LemonadeApp;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas {

    public boolean showingIntro;
    private LemonadeApp app;
    private GameModel game;
    private Image background;
    private Image cashImage;
    private BitmapFont metrics;
    private FrameSheet clientSprite;
    private Image standImage;
    private TileSheet bubbles;
    private long lastTime;
    private int cashX;
    private int cashY;
    private boolean skipRequested;

    public GameScreen(LemonadeApp app, GameModel game, BitmapFont f) {
        super(app);
        cashX = 0;
        cashY = 0;
        this.app = app;
        this.game = game;
        metrics = f;
    }

    public void showIntroButtons() {
        showingIntro = true;
        setButton(0, "Ok", new Rect(11, 192, 46, 16), 5);
        setButton(1, "", new Rect(120, 192, 46, 16), 0);
    }

    public void onActivate(boolean enable) {
        if (enable) {
            skipRequested = false;
            cashImage = GameMidlet.loadImage("Cash.png");
            clientSprite = new FrameSheet(GameMidlet.loadImage("client.png"), GameMidlet.loadBytes("client.bmm"));
            Image bufferImage = null;
            String standFile;
            // The best owned stand upgrade picks the image: upgrade 5 over upgrade 4 over the
            // plain stand.
            if (game.upgrades[5]) standFile = "LemonStand.png";
            else if (game.upgrades[4]) standFile = "WoodStand.png";
            else standFile = "Stand.png";
            int variant = 2;
            if (game.currentEvent.timed) variant = 1;
            // The variant digit goes before the extension, e.g. WoodStand.png during a timed event
            // loads WoodStand1.png.
            standImage = GameMidlet.loadImage(standFile.substring(0, standFile.length() - 4) + variant + standFile.substring(standFile.length() - 4, standFile.length()));
            Image bubbleImage = GameMidlet.loadImage("Bubbles.png");
            // Four frames of equal width, side by side.
            bubbles = new TileSheet(bubbleImage, bubbleImage.getWidth() / 4, bubbleImage.getHeight());
            background = GameMidlet.loadImage(LocationData.imageNames[game.currentEvent.level]);
            cashX = LocationData.locationOffsets[game.currentEvent.level][0];
            cashY = LocationData.locationOffsets[game.currentEvent.level][1];
            // Starts the clock here so the first tick does not count time spent before activation.
            lastTime = ((GameMidlet)app).getElapsed();
            game.startDay();
            if (showingIntro) {
                setButton(0, "Ok", new Rect(11, 192, 46, 16), 5);
                setButton(1, "", new Rect(120, 192, 46, 16), 0);
            } else {
                setButton(0, "Skip", new Rect(11, 192, 46, 16), 5);
                setButton(1, ">>", new Rect(120, 192, 46, 16), 5);
            }
        } else {
            background = null;
            cashImage = null;
            clientSprite = null;
            bubbles = null;
            standImage = null;
            clientSprite = null;
        }
    }

    // Projects world coordinates to screen coordinates.
    public static final int layoutX(int x, int y) {
        // e.g. (100, 150) gives 100 + 150 - 227 = 23 across and (150 - 100 + 48) / 2 - 2 = 47
        // down.
        return x + y - 216 - 11;
    }

    public static final int layoutY(int x, int y) {
        return (y - x + 48) / 2 - 2;
    }

    protected void onSoftKeyHeld(int s) {
        // Buttons are redrawn with action 7 while held and back to 5 on release; during the intro
        // only the left key reacts.
        if (showingIntro) {
            if (s == -9996) setButton(0, "Ok", new Rect(11, 192, 46, 16), 7);
        } else
        if (s == -9996) setButton(0, "Skip", new Rect(11, 192, 46, 16), 7);
        else
        if (s == -9997) setButton(1, ">>", new Rect(120, 192, 46, 16), 7);
    }

    protected void onSoftKeyReleased(int s) {
        if (showingIntro) {            
            if(s==-9996) {
                showingIntro = false;
                invalidateAll();
                // Restarting the clock keeps the paused time out of the next advance.
                lastTime = ((GameMidlet)app).getElapsed();
                setButton(0, "Skip", new Rect(11, 192, 46, 16), 5);
                setButton(1, ">>", new Rect(120, 192, 46, 16), 5);
            }
        } else        
        if (s == -9997) {
            // The right key toggles the tick multiplier between 1 and 10.
            if (game.tickMultiplier == 10) game.tickMultiplier = 1;
            else game.tickMultiplier = 10;
            setButton(1, ">>", new Rect(120, 192, 46, 16), 5);
        } else
        if (s == -9996) {
            setButton(0, "Skip", new Rect(11, 192, 46, 16), 5);
            // Only flags the skip; the next onTick calls runToEnd.
            skipRequested = true;
        }
    }

    public void onTick(long deltaMillis) {
        if (showingIntro) return;
        if (game.dayPhase == 0) {
            if (skipRequested) game.runToEnd();
            else {                
                // The argument is used as a running clock: with lastTime 1000, a call with 1050
                // advances the game by 50.
                long elapsed = deltaMillis - lastTime;
                game.advance(elapsed);
                lastTime = deltaMillis;
                if (game.dirtyFlag) {
                    invalidateAll();
                    game.dirtyFlag = false;
                } else {
                    // Without model changes, only the play area below the 38-pixel header is
                    // redrawn.
                    invalidateArea(0, 38, 176, 159);
                }
            }
        } else
        {
         app.setScreen(0);
        }
    }

    public void drawContent(Graphics g) {
        if(showingIntro)
        {
         g.setColor(0x9933);
         g.fillRect(0, 0, 176, 208);
         metrics.drawString(g, "PAUSED", 88, 104, Graphics.HCENTER | Graphics.VCENTER);
        } else
        {
         g.setColor(0x9933);
         g.fillRect(0, 0, 176, 208);
         g.drawImage(background, 0, 38, Graphics.TOP | Graphics.LEFT);
         // Sprite and stand coordinates are relative to the play area, 38 pixels down.
         g.translate(0, 38);
         Monster visible[] = new Monster[16];
         Monster sorted[] = null;
         int visibleCount = 0;
         for (int i = 0; i < 16; i++) {
             Monster m = game.customers[i];
             // Customers in states 0 and 4 are not drawn.
             if (m.state != 4 && m.state != 0) visible[visibleCount++] = m;
         }

         sortByDepth(visible, visibleCount);
         // These tables give the stand's screen position per event type and tier; 38 is taken off
         // y because of the translate above.
         int standX = LocationData.primaryColors[game.currentEvent.type][game.tier] - 0;
         int standY = LocationData.secondaryColors[game.currentEvent.type][game.tier] - 38;
         boolean standDrawn = false;
         for (int i = 0; i < visibleCount; i++) {
             Monster m = visible[i];
             int px = m.posX;
             int py = m.posY;
             if (m.state == 2 || m.state == 3) {
                 // Queued customers are drawn at their queue slot, stepping from the event's start
                 // point by the margins once per position.
                 int queueIndex = game.scheduler.indexOfClient(m);
                 px = game.currentEvent.tilesWide + queueIndex * game.currentEvent.marginX;
                 py = game.currentEvent.tilesHigh + queueIndex * game.currentEvent.marginY;
             }
             int drawX = layoutX(px, py);
             int drawY = layoutY(px, py);
             // The stand goes in just before the first customer lower on screen than its top, so
             // nearer customers overlap it; if there is none, it is drawn last.
             if (!standDrawn && standY < drawY) {
                 g.drawImage(standImage, standX, standY, Graphics.TOP | Graphics.LEFT);
                 standDrawn = true;
             }
             if (m.state == 0 || m.state == 4) continue;
             clientSprite.draw(g, drawX, drawY, m.getSpriteIndex());
             int bubbleFrame = 0;
             if (m.score != 0) {
                 int tx = layoutX(px + 20, py - 15);
                 int ty = layoutY(px + 20, py - 15);
                 // The bubble frame follows the first matching score bit: bit 0 gives frame 0, bit
                 // 1 frame 1, bit 2 frame 2, and any of bits 4 to 7 frame 3; score 6 shows frame
                 // 1.
                 if ((m.score & 1) != 0) bubbleFrame = 0;
                 else if ((m.score & 2) != 0) bubbleFrame = 1;
                 else if ((m.score & 4) != 0) bubbleFrame = 2;
                 else if ((m.score & 0x10 | m.score & 0x80 | m.score & 0x40 | m.score & 0x20) != 0) bubbleFrame = 3;
                 bubbles.drawTile(g, tx, ty, bubbleFrame);
             }
         }
         if(!standDrawn) 
         { 
            g.drawImage(standImage, standX, standY, Graphics.TOP | Graphics.LEFT);
            standDrawn = true;
         }
         g.translate(0, -38);
         if (game.bonusTimer != 0) g.drawImage(cashImage, cashX, cashY + game.bonusTimer, Graphics.TOP | Graphics.LEFT);
         // The header is redrawn only when the clip reaches into it.
         if (g.getClipY() < 39) app.drawHeader(g);
        }
    }

    // Orders the first count entries by screen depth, back to front.
    private void sortByDepth(Monster data[], int count) {
        // The smallest depth is moved to index 0 first, so the insertion loop below stops on it
        // without a bounds check; equal depths keep their order.
        int leastIndex = 0;
        Monster leastValue = data[leastIndex];
        for (int i = 1; i < count; i++)
            if (layoutY(data[i].posX, data[i].posY) < layoutY(leastValue.posX, leastValue.posY)) {
                leastIndex = i;
                leastValue = data[i];
            }

        for (int i = leastIndex; i > 0; i--)
            data[i] = data[i - 1];

        data[0] = leastValue;
        for (int i = 2; i < count; i++) {
            int j = i;
            Monster insert = data[j];
            for (; layoutY(data[j - 1].posX, data[j - 1].posY) > layoutY(insert.posX, insert.posY); j--)
                data[j] = data[j - 1];

            data[j] = insert;
        }

    }
}
