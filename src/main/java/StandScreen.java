/*
 * Runs the stand's play screen on top of the shared GameState. An intro page shows status text
 * until the left key's onSlot event. After that, each tick advances the game clock by real elapsed
 * time, plays a sound for a sale, drop or escape, and hands over to a MenuScreen once the state
 * reports a stop reason. onFlag(true) loads the level's images, sprites and sounds, and
 * onFlag(false) drops them. Painting draws the background, then customers in depth order with the
 * stand slotted in at its depth, then the cash highlight and the HUD.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StandScreen extends SplashCanvas
{
private Image background;
private Image standImage;
private Image cashImage;

private Sprite clientSprite;
private Sprite bubbleSprite;

private int cashX;
private int cashY;
private long lastTime;
public boolean inIntro;
private boolean leaving;

private int saleMusicId;
private int happyMusicId;
private int unhappyMusicId;

private LemonadeApp app;
private GameState gameState;
private TextRenderer textRenderer;

public StandScreen(LemonadeApp app, GameState gameState, TextRenderer textRenderer) {
    cashX = cashY = 0;
    this.app = app;
    this.gameState = gameState;
    this.textRenderer = textRenderer;
}

public void onEnter() {
    // Every entry starts on the intro page with only the left label shown.
    inIntro = true;

    setMessageRect(0, getString((short)4), LevelData.leftButton, 5);
    setMessageRect(1, "", LevelData.rightButton, 0);
}

public void onFlag(boolean pushed) {
    if (pushed) {
        leaving = false;
        selectBlock((short)10);

        // Level 3 uses the beach customer sheet; both sheets share one frame data file.
        if (gameState.level.levelNumber != 3)
            clientSprite = new Sprite(this, GameMidlet.loadImage("client.png"), GameMidlet.readResource("Client.bmm"));
        else
            clientSprite = new Sprite(this, GameMidlet.loadImage("clientBeach.png"), GameMidlet.readResource("Client.bmm"));

        cashImage = GameMidlet.loadImage("Cash.png");

        // unlocked[5] takes precedence over unlocked[4]. A digit goes before .png: WoodStand.png
        // becomes WoodStand1.png on a bonus level and WoodStand2.png otherwise.
        String standStr = gameState.unlocked[5] ? "LemonStand.png" : gameState.unlocked[4] ? "WoodStand.png" : "Stand.png";
        standImage = GameMidlet.loadImage(standStr.substring(0, standStr.length() - 4) +
            (gameState.level.hasBonus ? 1 : 2) +
            standStr.substring(standStr.length() - 4, standStr.length()));

        Image bubbles = GameMidlet.loadImage("Bubbles.png");
        // Bubbles.png holds four equal frames side by side.
        bubbleSprite = new Sprite(this, bubbles, bubbles.getWidth() / 4, bubbles.getHeight());
        background = GameMidlet.loadImage(LevelData.imageNames[gameState.level.levelNumber]);
        // Sounds load only when tutorialFlag[0] is 1, the only case in which onTime plays them.
        if (gameState.tutorialFlag[0] == (byte)1) {
            saleMusicId = GameMidlet.getInstance().loadSound("sale.mid");
            happyMusicId = GameMidlet.getInstance().loadSound("happy.mid");
            unhappyMusicId = GameMidlet.getInstance().loadSound("unhappy.mid");
        }
        cashX = LevelData.sizes[gameState.level.levelNumber][0];
        cashY = LevelData.sizes[gameState.level.levelNumber][1];
        // Resyncs lastTime so the first tick does not count time spent before entering.
        lastTime = app.getElapsed();
        gameState.prepareLevel();
        if (inIntro) {
            setMessageRect(0, getString((short)4), LevelData.leftButton, 5);
            setMessageRect(1, "", LevelData.rightButton, 0);
        }
        else {
            setMessageRect(0, getString((short) 6), LevelData.leftButton, 5);
            setMessageRect(1, getString((short) 7), LevelData.rightButton, 5);
        }
    }
    else {
        background = null;
        standImage = null;
        cashImage = null;
        clientSprite = null;
        bubbleSprite = null;
        // Releases all loaded sounds along with the images.
        GameMidlet.getInstance().releaseAll();
    }
}

public static final int bubbleX(int x, int y) {
    // Projects a customer position onto the play area: drawX 100 and drawY 150 give x 23 here and
    // y 47 from bubbleY. Callers pass drawX and drawY to bubbleY in that order.
    return x + y - 216 - 11;
}

public static final int bubbleY(int y, int h) {
    return (h - y + 48) / 2 - 2;
}

public void onValue(int command) {
    // Only redraws the pressed label with style 7; the action itself happens in onSlot, which sets
    // style 5 back.
    if (inIntro) {
        if (command == -9996) //left
        {
            setMessageRect(0, getString((short)4), LevelData.leftButton, 7);
        }
    }
    else if (command == -9996) //left
    {
        setMessageRect(0, getString((short)6), LevelData.leftButton, 7);
    }
    else if (command == -9997) //Right
    {
        setMessageRect(1, getString((short)7), LevelData.rightButton, 7);
    }
}

public void onSlot(int command) {
    if (inIntro) {
        if (command == -9996)
        {
            // Leaving the intro restarts the game clock through toggleClock and resyncs lastTime,
            // so intro time is not simulated.
            inIntro = false;
            app.toggleClock();
            markFullDirty();
            lastTime = app.getElapsed();

            setMessageRect(0, getString((short)6), LevelData.leftButton, 5);
            setMessageRect(1, getString((short)7), LevelData.rightButton, 5);
        }
        return;
    }

    if (command == -9997)
    {
        // Any value other than 10 becomes 10, so the key toggles between speeds 1 and 10.
        if (gameState.timeScale == 10) {
            gameState.timeScale = 1;
        }
        else {
            gameState.timeScale = 10;
        }
        setMessageRect(1, getString((short)7), LevelData.rightButton, 5);
        return;
    }
    if (command == -9996)
    {
        setMessageRect(0, getString((short)6), LevelData.leftButton, 5);
        // From now on, each tick runs the simulation to its end instead of advancing it by real
        // time.
        leaving = true;
        return;
    }
}

public void onTime(long time) {
    if (inIntro) return;

    // A stop reason ends the level; the midlet loop applies the menu screen after this tick.
    if (gameState.stopReason != 0) {
        app.setNextScreen(new MenuScreen(app, gameState, false, textRenderer, app.iconSprite));
        return;
    }

    if (leaving) {
        gameState.runUntilStopped();
        return;
    }

    // Counters taken before the step let the tick detect what happened during it.
    int b4Saved = gameState.savedCount;
    int b4Dropped = gameState.droppedCount;
    int b4Escaped = gameState.escapedCount;

    // The time comes from getElapsed, so no time is added while the game is paused.
    long elapsed = time - lastTime;
    gameState.advanceClock(elapsed);
    lastTime = time;

    if (gameState.dirty)
    {
        markFullDirty();
        gameState.dirty = false;
    }
    else {
        // play area below the top bar
        addDirtyArea(0, 38, 176, 190);
    }

    // At most one sound plays per tick, with sales first, then drops, then escapes; none play at
    // speed 10.
    if (gameState.timeScale == 1 && gameState.tutorialFlag[0] == (byte)1)
    {
        if (gameState.savedCount > b4Saved) {
            GameMidlet.getInstance().setVolume(saleMusicId, 50);
            GameMidlet.getInstance().play(saleMusicId, 1, 2);
        }
        else if (gameState.droppedCount > b4Dropped) {
            GameMidlet.getInstance().setVolume(happyMusicId, 50);
            GameMidlet.getInstance().play(happyMusicId, 1, 2);
        }
        else if (gameState.escapedCount > b4Escaped) {
            GameMidlet.getInstance().setVolume(unhappyMusicId, 50);
            GameMidlet.getInstance().play(unhappyMusicId, 1, 2);
        }
    }
}

public void paintContent(Graphics g) {
    if (inIntro)
    {
        g.setColor(0x009933);
        g.fillRect(0, 0, 176, 220);
        // Intro page: status text centred on the 176 by 220 screen.
        textRenderer.drawWrappedText(g, app.statusText, 88, 110, Graphics.HCENTER | Graphics.VCENTER);
        return;
    }

    g.setColor(0x009933);
    g.fillRect(0, 0, 176, 220);

    g.drawImage(background, 0, 38, Graphics.LEFT | Graphics.TOP);
    // Customer and stand positions are relative to the top of the play area at y 38.
    g.translate(0, 38);

    final Customer[] visible = new Customer[16];
    int count = 0;
    for (int i = 0; i < 16; ++i)
    {
        Customer member = gameState.units[i];
        // Customers in states 0 and 4 are not drawn.
        if (member.state == 4 || member.state == 0)
            continue;
        visible[count++] = member;
    }

    // customers waiting in line are drawn at their queue slot
    for (int i = 0; i < count; ++i)
    {
        // drawX and drawY are overwritten on every paint with the drawing position.
        visible[i].drawX = visible[i].posX;
        visible[i].drawY = visible[i].posY;
        if (visible[i].state == 2 || visible[i].state == 3)
        {
            int slot = GameState.indexOfUnit(visible[i]);
            // With slot 2, x is minX plus twice rangeX, and y follows the same rule.
            visible[i].drawX = gameState.level.minX + slot * gameState.level.rangeX;
            visible[i].drawY = gameState.level.minY + slot * gameState.level.rangeY;
        }
    }
    // Sorting is skipped unless more than one customer has spawned.
    if (gameState.spawned > 1) {
        sortByDepth(visible, count);
    }

    int standX = LevelData.colors[gameState.level.variant][gameState.optionTier];
    // Shifted up by 38 to match the translated origin.
    int standY = LevelData.highlights[gameState.level.variant][gameState.optionTier] - 38;

    boolean standDrawn = false;
    for (int i = 0; i < count; i++)
    {
        Customer member = visible[i];

        int charX = bubbleX(member.drawX, member.drawY);
        int charY = bubbleY(member.drawX, member.drawY);

        // The stand goes in before the first customer whose screen y is below its top, so
        // customers nearer the bottom overlap it; if there are none, it is drawn after all
        // customers.
        if (!standDrawn && standY < charY) {
            g.drawImage(standImage, standX, standY, Graphics.LEFT | Graphics.TOP);
            standDrawn = true;
        }

        if (member.state != 0 && member.state != 4) {
            //Draw customer sprite
            clientSprite.drawFrame(g, charX, charY, member.spriteIndex());

            //Draw customer bubble
            if (member.points != 0) {
                int bubbleX = bubbleX(member.drawX + 20, member.drawY - 15);
                int bubbleY = bubbleY(member.drawX + 20, member.drawY - 15);
                int desire = 0;
                // The lowest matching bit wins: bit 0 gives frame 0, bit 1 frame 1, bit 2 frame 2,
                // and any of bits 4 to 7 frame 3; other nonzero values show frame 0.
                if ((member.points & 1) != 0)
                    desire = 0;
                else if ((member.points & 2) != 0)
                    desire = 1;
                else if ((member.points & 4) != 0)
                    desire = 2;
                else if ((member.points & 128) != 0 || (member.points & 64) != 0 || (member.points & 32) != 0 || (member.points & 16) != 0)
                    desire = 3;
                bubbleSprite.drawFrame(g, bubbleX, bubbleY, desire);
            }
        }
    }

    if (!standDrawn) { // still haven't placed stand
        g.drawImage(standImage, standX, standY, Graphics.LEFT | Graphics.TOP);
        standDrawn = true;
    }
    g.translate(0, -38);

    if (gameState.highlightTimer != 0) {
        // Drawn highlightTimer pixels below the level's cash position.
        g.drawImage(cashImage, cashX, cashY + gameState.highlightTimer, Graphics.LEFT | Graphics.TOP);
    }

    // The HUD is repainted only when the clip reaches into the top bar.
    if (g.getClipY() < 39) {
        app.paintHud(g);
    }
}

/**
 * Orders customers by projected screen y, ascending, so farther ones are drawn first; cnt must be
 * at least 1.
 */
private void sortByDepth(Customer[] members, int cnt) {
    int lastMinIndex = 0;
    Customer lastMin = members[lastMinIndex];

    for (int i = 1; i < cnt; ++i)
    {
        if (bubbleY(members[i].drawX, members[i].drawY) < bubbleY(lastMin.drawX, lastMin.drawY))
        {
            lastMinIndex = i;
            lastMin = members[i];
        }
    }
    // Shifts the earlier entries right by one, keeping their order, so the minimum can sit at
    // index 0.
    for (int i = lastMinIndex; i > 0; --i)
        members[i] = members[i - 1];
    members[0] = lastMin;

    // insertion sort the rest; the minimum at index 0 stops the scan
    for (int i = 2; i < cnt; i++)
    {
        int j = i;
        Customer member = members[j];
        while (bubbleY(members[j - 1].drawX, members[j - 1].drawY) > bubbleY(member.drawX, member.drawY)) {
            members[j] = members[j - 1];
            j--;
        }
        members[j] = member;
    }
}

public void paintOverlay(Graphics graphics) {
    app.paintIndicators(graphics);
}
}
