/*
 * Drives the lemonade game's app lifecycle and shared drawing. handleEvent maps event codes to
 * actions. Event 0 loads the language offsets, the GameState, the icon sprite, the font and the
 * saved record, then falls through to show the menu screen. The other codes pause or redraw the
 * current StandScreen and toggle the clock. The paint methods draw the top HUD, the status bar and
 * the two soft-key indicators. They need the font, iconSprite and game that event 0 creates, so
 * event 0 must come before any painting. setLanguage stores per-language values in the static
 * offset fields.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LemonadeApp extends GameMidlet {

    private GameState game;
    public Sprite iconSprite;
    private TextRenderer font;

    /**
     * Row 0 holds the codes that setLanguage matches, and row 1 holds display names in the same
     * column order.
     */
    private static final String[][] languages = {
        {"en","fr","es","it","de"},
        {"English","French","Spanish","Italian","German"}
    };

    /**
     * barHighlight paints indicators whose style lacks bit 4; barFill paints those that have it,
     * with the two text colours swapped when bit 2 is also set.
     */
    private int barHighlight = SplashCanvas.rgb(50, 150, 50);
    private int barFill      = SplashCanvas.rgb(37, 226, 28);
    private int textDark     = SplashCanvas.rgb(0, 51, 0);
    private int textLight    = SplashCanvas.rgb(185, 255, 200);

    /**
     * These are set only by setLanguage, and an unrecognised code leaves their previous values
     * (initially 0).
     */
    public static short offsetTitle = 0;
    public static short offsetDay = 0;
    public static short offsetPrice = 0;
    public static short offsetSales = 0;
    public static short offsetCost = 0;
    public static short offsetCustomers = 0;
    public static short offsetProfit = 0;
    public static short offsetWeather = 0;
    public static short offsetCups = 0;
    public static short offsetCash = 0;
    public static short offsetRecipe = 0;
    public static short offsetMenu = 0;

    public String selectedLanguage = null;
    public String currencySymbol = null;
    public String statusText = null;
    public String appTitle = null;

    /**
     * The language table is published before any event so GameMidlet can offer the choices.
     */
    public LemonadeApp() {
        super.pauseTotal = 0;
        GameMidlet.languageOptions = languages;
    }

    public void handleEvent(int event) {
        switch (event) {
            case 0:
                SplashCanvas.loadIndex();
                setLanguage(GameMidlet.language);
                // The icon sheet is split into 10 equal columns one image high, so each drawFrame
                // index selects one column.
                game = new GameState();
                Image iconImage = GameMidlet.loadImage("SIcone.png");
                super.progress = 50;
                iconSprite = new Sprite(null, iconImage, iconImage.getWidth() / 10, iconImage.getHeight());
                font = new TextRenderer(new Sprite(null, GameMidlet.loadImage("SmallWhite.png"), GameMidlet.readResource("Small.bmm")), GameMidlet.readResource("Small.fnt"));
                // progress is raised to 50 and then 100 around the loads.
                game.loadOrSaveRecord(true, 4);
                super.progress = 100;
                // once loaded, go on to show the menu
            case 1:
                super.setNextScreen(new MenuScreen(this, game, true, font, iconSprite));
                return;
            case 2:
                // The branch runs the stand screen's onEnter before every sound or timer is
                // stopped with stopAll.
                SplashCanvas currentScreen = super.getCurrentScreen();
                if (currentScreen != null && currentScreen instanceof StandScreen) {
                    ((StandScreen) currentScreen).onEnter();
                }
                GameMidlet.getInstance().stopAll();
                return;
            case 4:
                GameMidlet.getInstance().stopAll();
                // continues with the handling of event 3
            case 3:
                // currentScreen was declared in case 2; a switch body is one scope, so it is
                // reassigned here.
                currentScreen = super.getCurrentScreen();
                if (currentScreen != null && currentScreen instanceof StandScreen) {
                    // A stand screen is fully marked dirty so the next paint redraws all of it.
                    SplashCanvas.markFullDirty();
                }
                super.toggleClock();
                return;
            default:
                return;
        }
    }

    public void paintIndicators(Graphics g) {
        SplashCanvas screen = super.getCurrentScreen();
        Rect[] indicatorRects = new Rect[]{
            LevelData.leftButton,
            LevelData.rightButton
        };

        for (int i = 0; i < 2; i++) {
            // Bit 1 of a message style makes the indicator visible. Bit 4 and bit 2 only choose
            // between the colour sets.
            if ((screen.messageStyles[i] & 1) != 0) {
                if ((screen.messageStyles[i] & 4) == 0) {
                    SplashCanvas.drawBevelRaised(g, barHighlight, textLight, textDark, indicatorRects[i]);
                } else if ((screen.messageStyles[i] & 2) != 0) {
                    SplashCanvas.drawBevelRaised(g, barFill, textDark, textLight, indicatorRects[i]);
                } else {
                    SplashCanvas.drawBevelRaised(g, barFill, textLight, textDark, indicatorRects[i]);
                }

                // The top sits half a font height above the rect's centre, less one pixel, so the
                // text is centred vertically.
                font.drawString(g, screen.messages[i],
                    indicatorRects[i].left + indicatorRects[i].width / 2,
                    indicatorRects[i].top + indicatorRects[i].height / 2 - font.getHeight() / 2 - 1, Graphics.HCENTER | Graphics.TOP);
            }
        }
    }

    public final void paintHud(Graphics g) {
        g.setColor(SplashCanvas.rgb(37, 226, 28));
        g.fillRect(0, 0, 176, 39);
        g.setColor(0);
        g.drawLine(0, 39, 176, 39);

        // Six icons are drawn, but only slots 0 to 3 and 5 get a number; icon 4 has none.
        for (int i = 0; i < 6; i++) {
            iconSprite.drawFrame(g, LevelData.rowOffsets[i], LevelData.counts[i], i);
            if (i < 4) {
                // The number is right-aligned three "8" widths past the icon's right edge, so
                // values of up to three digits line up.
                font.drawString(g, String.valueOf(game.getSlotTotal(i)),
                    LevelData.rowOffsets[i] + iconSprite.currentWidth() + font.stringWidth("888"),
                    LevelData.counts[i], Graphics.RIGHT | Graphics.TOP);
            } else if (i == 5) {
                font.drawString(g, String.valueOf(GameState.remainingUnits),
                    LevelData.rowOffsets[i] + iconSprite.currentWidth() + font.stringWidth("888"),
                    LevelData.counts[i], Graphics.RIGHT | Graphics.TOP);
            }
        }

        // The money box spans x 20 to 120, and its text is right-aligned at 118, two pixels inside
        // the right edge.
        SplashCanvas.drawBox(g, SplashCanvas.rgb(0, 110, 36), SplashCanvas.rgb(0, 51, 0), SplashCanvas.rgb(185, 255, 200),
            new Rect(20, 20, 100, 16));
        String str = GameMidlet.formatCents(game.money, currencySymbol, ",", ".", true);
        font.drawString(g, str, 118, 20, Graphics.RIGHT | Graphics.TOP);
    }

    public void paintStatusBar(Graphics g) {
        g.setColor(SplashCanvas.rgb(37, 226, 28));
        g.fillRect(0, 0, 176, 24);
        g.setColor(0);
        g.drawLine(0, 24, 176, 24);

        iconSprite.drawFrame(g, 0, 3, 4);

        // Same layout as the HUD money box, shorter band: the box ends at x 159, and the text is
        // right-aligned at 157.
        SplashCanvas.drawBox(g, SplashCanvas.rgb(0, 110, 36), SplashCanvas.rgb(0, 51, 0), SplashCanvas.rgb(185, 255, 200),
            new Rect(20, 3, 139, 17));
        String str = GameMidlet.formatCents(game.money, currencySymbol, ",", ".", true);
        font.drawString(g, str, 157, 3, Graphics.RIGHT | Graphics.TOP);
    }

    /**
     * The fill scales with percent; for example, width 80 at 50 percent fills 40 pixels. The
     * outline is drawn last, over the fill.
     */
    public static final void drawProgressBar(Graphics g, int x, int y, int width, int height, int percent) {
        g.setColor(16777215);
        g.fillRect(x, y, width * percent / 100, height);
        g.setColor(0);
        g.drawRect(x, y, width, height);
    }

    /**
     * The translate puts the cross in the rect's own coordinates. The matching translate back
     * restores the caller's origin, and leaving it out would shift later drawing.
     */
    public static final void drawCheckedButton(Graphics g, int x, int y, int s, Rect rect, boolean checked) {
        SplashCanvas.drawBevelRaised(g, x, y, s, rect);
        g.translate(rect.left, rect.top);
        if (checked) {
            g.setColor(16777215);
            // Each diagonal is drawn twice, one pixel apart, for a two-pixel-thick cross inset 4
            // pixels from the rect's corners.
            g.drawLine(4, 4, rect.width - 5, rect.height - 5);
            g.drawLine(4, 5, rect.width - 5, rect.height - 4);
            g.drawLine(rect.width - 5, 4, 4, rect.height - 5);
            g.drawLine(rect.width - 5, 5, 4, rect.height - 4);
        }
        g.translate(-rect.left, -rect.top);
    }

    /**
     * The code is stored before matching, so an unknown code is still kept as the current language
     * while the offsets keep their old values.
     */
    public static void setLanguage(String code) {
        GameMidlet.language = code;
        if (code.equals("en")) {
            offsetTitle = 9;
            offsetDay = 2;
            offsetPrice = 5;
            offsetSales = 19;
            offsetCost = 13;
            offsetCustomers = 3;
            offsetProfit = 11;
            offsetWeather = 0;
            offsetCups = 7;
            offsetCash = 17;
            offsetRecipe = 15;
            offsetMenu = 21;
        } else if (code.equals("fr")) {
            // For each field the French, Spanish, Italian and German values are consecutive, so
            // they differ by one per language in that order.
            offsetTitle = 43;
            offsetDay = 27;
            offsetPrice = 35;
            offsetSales = 63;
            offsetCost = 51;
            offsetCustomers = 31;
            offsetProfit = 47;
            offsetWeather = 23;
            offsetCups = 39;
            offsetCash = 59;
            offsetRecipe = 55;
            offsetMenu = 67;
        } else if (code.equals("es")) {
            offsetTitle = 44;
            offsetDay = 28;
            offsetPrice = 36;
            offsetSales = 64;
            offsetCost = 52;
            offsetCustomers = 32;
            offsetProfit = 48;
            offsetWeather = 24;
            offsetCups = 40;
            offsetCash = 60;
            offsetRecipe = 56;
            offsetMenu = 68;
        } else if (code.equals("it")) {
            offsetTitle = 45;
            offsetDay = 29;
            offsetPrice = 37;
            offsetSales = 65;
            offsetCost = 53;
            offsetCustomers = 33;
            offsetProfit = 49;
            offsetWeather = 25;
            offsetCups = 41;
            offsetCash = 61;
            offsetRecipe = 57;
            offsetMenu = 69;
        } else if (code.equals("de")) {
            offsetTitle = 46;
            offsetDay = 30;
            offsetPrice = 38;
            offsetSales = 66;
            offsetCost = 54;
            offsetCustomers = 34;
            offsetProfit = 50;
            offsetWeather = 26;
            offsetCups = 42;
            offsetCash = 62;
            offsetRecipe = 58;
            offsetMenu = 70;
        }
    }
}
