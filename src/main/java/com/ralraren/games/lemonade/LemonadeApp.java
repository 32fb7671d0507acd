/*
 * Game MIDlet that loads the shared GameModel, an icon tile sheet and a bitmap font, then moves
 * between two screens chosen by numeric id. setScreen builds a new canvas and hands it to
 * setNextScreen, so the base loop makes the swap on its next pass. The paint, header and footer
 * methods draw soft-key buttons, stock counts, a countdown and cash. They read these values from
 * the same GameModel instance that each screen is given.
 */
package com.ralraren.games.lemonade;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.BitmapFont;
import unnamed.FrameSheet;
import unnamed.GameCanvas;
import unnamed.GameMidlet;
import unnamed.GameModel;
import unnamed.GameScreen;
import unnamed.LemonadeScreen;
import unnamed.LoadingCanvas;
import unnamed.LocationData;
import unnamed.Rect;
import unnamed.TileSheet;

public final class LemonadeApp extends GameMidlet {
	private GameModel gameState;
	private int currentScreenId = -1;
	private GameCanvas screen;
	public TileSheet tiles;
	private BitmapFont font;
	private int colorA = GameCanvas.rgb(50, 150, 50);
	private int colorB = GameCanvas.rgb(37, 226, 28);
	private int colorC = GameCanvas.rgb(0, 51, 0);
	private int colorD = GameCanvas.rgb(185, 255, 200);
	
	public LemonadeApp() {
		// LocationData.creditLines becomes the base class's resources array; frameOffset is set to
		// -8 for the base class to use.
		super(LocationData.creditLines);
		this.frameOffset = -8;
	}
	
	public void initialize(LoadingCanvas loadingScreen) {
		// Setting the id back to -1 makes the next setScreen call pass first=true to the
		// LemonadeScreen it builds.
		currentScreenId = -1;
		this.gameState = new GameModel();
		
		Image icons = loadImage("SIcone.png");
		loadingScreen.progress = 50;
		
		// The icon image is one row of ten equal-width tiles, so a 200-pixel-wide image gives
		// 20-pixel tiles at the image's full height.
		this.tiles = new TileSheet(icons, icons.getWidth() / 10, icons.getHeight());
		this.font = new BitmapFont(new FrameSheet(loadImage("SmallWhite.png"), loadBytes("SmallFont.bmm")), loadBytes("SmallFont.fnt"));
		this.screen = new LemonadeScreen(this, this.gameState, true, this.font, this.tiles);
		
		loadingScreen.progress = 100;
	}
	
	protected void onEvent(int eventId) {
		switch (eventId) {
		case EVENT_INITIALIZED:
			setScreen(0);
			break;
		case EVENT_PAUSED:
			// Only screen id 1 has been built as a GameScreen, so the cast is guarded by that id.
			if (this.currentScreenId == 1) { // GameScreen
				((GameScreen) this.screen).showIntroButtons();
			}
			break;
		}
	}
	
	public void paint(Graphics g) {
		GameCanvas screen = getScreen();
		
		Rect r1 = new Rect(11, 192, 46, 16);
		Rect r3 = new Rect(120, 192, 46, 16);
		
		Rect[] rects = {r1, r3};
		
		// In each button's flags, bit 1 must be set for the button to be drawn at all. Without bit
		// 4 the box uses colorA; with bit 4 it uses colorB, and bit 2 swaps the order of the last
		// two colors.
		for (int i = 0; i < 2; i++) {
			if ((screen.buttonActions[i] & 1) == 0) {
				continue;
			}
			
			if ((screen.buttonActions[i] & 4) == 0) {
				GameCanvas.drawRaisedBox(g, this.colorA, this.colorD, this.colorC, rects[i]);
			} else if ((screen.buttonActions[i] & 2) != 0) {
				GameCanvas.drawRaisedBox(g, this.colorB, this.colorC, this.colorD, rects[i]);
			} else {
				GameCanvas.drawRaisedBox(g, this.colorB, this.colorD, this.colorC, rects[i]);
			}
			
			// The label is centred on the box: r1 gives x = 11 + 46/2 = 34 and y = 192 + 8 -
			// fontHeight/2 - 1.
			this.font.drawString(g, screen.buttonLabels[i], rects[i].x + rects[i].w / 2, rects[i].y + rects[i].h / 2 - this.font.getHeight() / 2 - 1, Graphics.HCENTER | Graphics.TOP);
		}
	}
	
	public void setScreen(int id) {
		// first is true only when no screen id has been set since initialize.
		boolean first = (this.currentScreenId == -1);
		
		this.screen = null;
		
		switch (id) {
		case 0:
			this.screen = new LemonadeScreen(this, this.gameState, first, this.font, this.tiles);
			break;
		case 1:
			this.screen = new GameScreen(this, this.gameState, this.font);
			break;
		}
		
		this.currentScreenId = id;
		setNextScreen(this.screen);
	}
	
	/**
	 * Draws a 176x39 strip with six icons at positions taken from LocationData. Icons 0 to 3 show
	 * stock counts, icon 5 shows scheduler.remaining and icon 4 has no number. Each number is
	 * right-aligned at the tile's right edge plus the width of "888", which leaves room for three
	 * digits.
	 */
	public final void drawHeader(Graphics g) {
		g.setColor(GameCanvas.rgb(37, 226, 28));
		g.fillRect(0, 0, 176, 39);
		
		g.setColor(0);
		g.drawLine(0, 39, 176, 39);
		
		for (int i = 0; i < 6; i++) {
			this.tiles.drawTile(g, LocationData.levelOrigins[i], LocationData.levelSizes[i], i);
			
			if (i < 4) {
				this.font.drawString(g, String.valueOf(this.gameState.stockOf(i)),
									 LocationData.levelOrigins[i] + this.tiles.getTileWidth() + this.font.getStringWidth("888"),
									 LocationData.levelSizes[i], Graphics.TOP | Graphics.RIGHT);
			} else if (i == 5) {
				this.font.drawString(g, String.valueOf(this.gameState.scheduler.remaining),
									 LocationData.levelOrigins[i] + this.tiles.getTileWidth() + this.font.getStringWidth("888"),
									 LocationData.levelSizes[i], Graphics.TOP | Graphics.RIGHT);
			}
		}
		
		GameCanvas.drawOutline(g, GameCanvas.rgb(0, 110, 36), GameCanvas.rgb(0, 51, 0), GameCanvas.rgb(185, 255, 200), new Rect(20, 20, 100, 16));
		
		// Cash is in cents, so 1234 becomes "$12.34", right-aligned at 118 just inside the
		// outlined box that spans x 20 to 120.
		String money = formatMoney(this.gameState.cash, "$", ",", ".", true);
		
		this.font.drawString(g, money, 118, 20, Graphics.TOP | Graphics.RIGHT);
	}
	
	public void drawFooter(Graphics g) {
		g.setColor(GameCanvas.rgb(37, 226, 28));
		g.fillRect(0, 0, 176, 24);
		
		g.setColor(0);
		g.drawLine(0, 24, 176, 24);
		
		// The footer is 24 pixels high and shows icon 4 at its top-left corner. The cash text is
		// right-aligned at 157, inside the box that spans x 20 to 159.
		this.tiles.drawTile(g, 0, 0, 4);
		
		GameCanvas.drawOutline(g, GameCanvas.rgb(0, 110, 36), GameCanvas.rgb(0, 51, 0), GameCanvas.rgb(185, 255, 200), new Rect(20, 3, 139, 17));
		
		String money = formatMoney(this.gameState.cash, "$", ",", ".", true);
		
		this.font.drawString(g, money, 157, 3, Graphics.TOP | Graphics.RIGHT);
	}
	
	// White bar filled to the given percentage, with a black outline
	public static final void drawProgressBar(Graphics g, int x, int y, int width, int height, int percent) {
		// The fill width is width*percent/100, so width 80 at 25 percent fills 20 pixels; drawRect
		// then outlines the full width.
		g.setColor(16777215);
		g.fillRect(x, y, (width * percent) / 100, height);
		
		g.setColor(0);
		g.drawRect(x, y, width, height);
	}

}
