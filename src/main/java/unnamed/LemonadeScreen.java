/*
 * Runs the lemonade game's menu and setup screens as one canvas driven by a byte state machine.
 * Key presses come in through onSoftKeyHeld, which only marks arrows and buttons as pressed, and
 * through onSoftKeyReleased, which edits the working values and picks the next state. setState
 * then releases the previous state's strings and tile sheets, loads what the new state needs, and
 * sets the soft-key labels. onTick turns a two-second splash into the main menu and refreshes the
 * button flags from the current selection. drawContent paints whatever the state and selection
 * fields describe, reading and sometimes briefly changing the shared GameModel.
 */
package unnamed;

import com.ralraren.games.lemonade.LemonadeApp;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Menu screen state machine. setState() loads per-state resources and labels, onSoftKeyReleased()
 * maps keys to the next state, and drawContent() paints the current state.
 */
public final class LemonadeScreen extends GameCanvas
{
    // States
    private static final byte STATE_SPLASH = 18;

    /**
     * State ids are compared only by value in switches, so each must stay unique; their numeric
     * order carries no meaning.
     */
    private static final byte STATE_MAIN_MENU = 0;
    private static final byte STATE_NEWGAME_MENU = 4;
    private static final byte STATE_HELP = 1;
    private static final byte STATE_ABOUT = 16;

    private static final byte STATE_SETUP = 6;
    private static final byte STATE_SUPPLIES = 7;
    private static final byte STATE_RECIPE = 8;
    private static final byte STATE_PRICE = 9;
    private static final byte STATE_UPGRADES = 10;
    private static final byte STATE_STATS = 11;
    private static final byte STATE_LOADING = 12;
    private static final byte STATE_LOAD = 13;
    /**
     * Used only as a pendingAction marker, meaning a confirm dialog with a single Ok button whose
     * Ok returns to setup and changes nothing.
     */
    private static final byte STATE_SPLASHSCREEN = 14;
    private static final byte STATE_CONFIRM = 17;

    private static final byte STATE_GAME_OVER = 19;
    private static final byte STATE_BANKRUPTCY = 20;

    // Soft key codes
    private static final int SOFTKEY_LEFT = -9996;
    /**
     * Negative codes keep the soft keys apart from the Canvas key and game-action constants that
     * share the same switches.
     */
    private static final int SOFTKEY_RIGHT = -9997;

    // Button slots and flags
    private static final int BUTTON_LEFT = 0;
    private static final int BUTTON_RIGHT = 1;
    /**
     * Bit flags combined into the last argument of setButton; a button with flags 0 is hidden and
     * inactive.
     */
    private static final int CAN_BUTTON_VISIBLE = 1;
    private static final int CAN_BUTTON_DIMMED = 2;
    private static final int CAN_BUTTON_ENABLED = 4;
    /**
     * Equals 5, visible and enabled; onTick ORs in CAN_BUTTON_DIMMED while a soft key is held and
     * clears bits to hide or disable.
     */
    private static final int CAN_BUTTON_FRAME = CAN_BUTTON_VISIBLE | CAN_BUTTON_ENABLED;

    /**
     * -1 means no state has been entered yet; onActivate checks it, and setState's early return
     * compares against it.
     */
    private byte state = -1;

    private com.ralraren.games.lemonade.LemonadeApp app;
    private GameModel game;

    private BitmapFont font;
    private TileSheet iconSet;
    /**
     * Index of the page shown in textLines for the help and about views.
     */
    private int pageIndex;
    /**
     * Help category from 0 to 9, used to index both titles and texts.
     */
    private int categoryIndex;

    /**
     * The DelayTimer is created stopped here; setState starts it when the splash is entered, and
     * onTick reacts when it expires.
     */
    public LemonadeScreen(com.ralraren.games.lemonade.LemonadeApp app, GameModel game, boolean firstRun,
		    BitmapFont font, TileSheet tiles)
    {
	// The app is passed to the superclass and also kept in app for the screen and exit calls.
	super(app);

	this.app = app;
	this.game = game;
	this.firstRun = firstRun;
	this.font = font;
	this.iconSet = tiles;
	this.frameTimer = new DelayTimer(2000);
    }

    /**
     * Activation loads the shared images and either starts the splash, on first run only, or
     * resumes from the model's dayPhase. Deactivation drops the image references so they can be
     * reclaimed.
     */
    public void onActivate(boolean activated)
    {
	if (activated)
	{
	    // images
	    background = GameMidlet.loadImage("Img_bg.png");
	    Image hImage = GameMidlet.loadImage("HArrow.png");
	    Image vImage = GameMidlet.loadImage("VArrow.png");
	    // Each arrow strip holds four tiles: drawContent uses tiles 0 and 1 for the left or up
	    // arrow, normal and pressed, and tiles 2 and 3 for the right or down arrow.
	    hArrow = new TileSheet(hImage, hImage.getWidth() / 4, hImage.getHeight());
	    vArrow = new TileSheet(vImage, vImage.getWidth() / 4, vImage.getHeight());

	    // setState clears wIcon on every state change, so it is loaded only when missing; the
	    // setup state reloads it the same way.
	    if (wIcon == null)
	    {
		Image wImage = GameMidlet.loadImage("WIcone.png");
		wIcon = new TileSheet(wImage, wImage.getWidth() / 6, wImage.getHeight());
	    }

	    logoImage = GameMidlet.loadImage("Logo.png");

	    if (firstRun)
	    {
		splashImage = GameMidlet.loadImage("Splash_lemo.png");

		// During the splash both buttons are registered with empty labels and flags 0, so nothing
		// is drawn or pressable.
		setButton(BUTTON_LEFT, "", new Rect(11, 192, 46, 16), 0);
		setButton(BUTTON_RIGHT, "", new Rect(120, 192, 46, 16), 0);

		// STATE: Splash.
		firstRun = false;
		setState(STATE_SPLASH);
	    }
	    else
	    {
		// resume from where we left
		menuIndex = 0;

		// dayPhase 1 opens the results screen only if no state exists yet, 2 and 3 force the end
		// screens, and any other value keeps the current state.
		switch (game.dayPhase)
		{
		    case 1:
			if (state == -1)
			    setState(STATE_LOAD);
			break;

		    case 2:
			setState(STATE_BANKRUPTCY);
			break;

		    case 3:
			setState(STATE_GAME_OVER);
			break;

		    default:
			break;
		}
	    }
	}
	else
	{
	    // flush images
	    background = null;
	    hArrow = null;
	    vArrow = null;
	    wIcon = null;
	    upgradeIcon = null;
	    logoImage = null;
	    citronImage = null;
	    locationThumb = null;
	}
    }

    /**
     * Called every frame. Once the splash timer fires it stops the timer and moves to the main
     * menu; on every other tick outside the splash it recomputes both buttons' flags.
     */
    public void onTick(long elapsed)
    {
	if (frameTimer.update(elapsed))
	{
	    // STATE: Change the state to main
	    frameTimer.stop();
	    // setState has just set leftLabel and rightLabel for the main menu, so the buttons below
	    // pick up those labels.
	    setState(STATE_MAIN_MENU);

	    setButton(BUTTON_LEFT, leftLabel, new Rect(11, 192, 46, 16), CAN_BUTTON_FRAME);
	    setButton(BUTTON_RIGHT, rightLabel, new Rect(120, 192, 46, 16), CAN_BUTTON_FRAME);
	}
	else
	{
	    if (state != STATE_SPLASH)
	    {
		// Set the states of the buttons
		int lflags = CAN_BUTTON_FRAME | (leftPressed ? CAN_BUTTON_DIMMED : 0);
		int rflags = CAN_BUTTON_FRAME | (rightPressed ? CAN_BUTTON_DIMMED : 0);

		// On the location tab, the left (Rent) button is disabled when the model rejects a move to
		// the browsed location.
		if (state == STATE_UPGRADES && subIndex == 0)
		{
		    LevelConfig level = new LevelConfig(locationIndex);

		    if (!game.canSwitchTo(level))
			lflags &= ~CAN_BUTTON_ENABLED;

		    level = null;
		}
		else if (state == STATE_UPGRADES && subIndex == 1)
		{
		    if (!game.canBuyUpgrade(itemIndex))
			lflags &= ~CAN_BUTTON_ENABLED;
		}
		else if (state == STATE_SUPPLIES)
		{
		    // Buy stays disabled until at least one package has been allocated, matching the check
		    // in onSoftKeyReleased.
		    if (game.allocatedCost() <= 0)
			lflags &= ~CAN_BUTTON_ENABLED;
		}
		else if (state == STATE_NEWGAME_MENU)
		{
		    // Rows 2 and 3 load the casual and challenge saves; their button is disabled when the
		    // matching saveFlags entry is 0.
		    if ((menuIndex == 2) && (game.saveFlags[0] == 0))
			lflags &= ~CAN_BUTTON_ENABLED;
		    else if ((menuIndex == 3) && (game.saveFlags[1] == 0))
			lflags &= ~CAN_BUTTON_ENABLED;
		}

		// make sure labels are valid
		if ((leftLabel == null) || leftLabel.equals(""))
		{
		    leftLabel = "";
		    lflags &= ~CAN_BUTTON_VISIBLE;
		}

		if ((rightLabel == null) || rightLabel.equals(""))
		{
		    rightLabel = "";
		    rflags &= ~CAN_BUTTON_VISIBLE;
		}

		// set update the buttons with the new states
		setButton(BUTTON_LEFT, leftLabel, new Rect(11, 192, 46, 16), lflags);
		setButton(BUTTON_RIGHT, rightLabel, new Rect(120, 192, 46, 16), rflags);
	    }
	}
    }

    // GameCanvas overrides
    protected void onSoftKeyHeld(int keyCode)
    {
	// The int local shadows the byte field so the switch below reads a stable copy.
	int state = this.state;

	switch (keyCode)
	{
	    case SOFTKEY_LEFT:
		leftPressed = true;
		invalidateArea(11, 192, 47, 17);
		break;

	    case SOFTKEY_RIGHT:
		rightPressed = true;
		invalidateArea(120, 192, 47, 17);
		break;

	    default:
		// button states
		switch (state)
		{
		    case STATE_HELP:
		    case STATE_ABOUT:
			switch (keyCode)
			{
			    case Canvas.LEFT:
				// arrowStates indices are 0 for left, 1 for right, 2 for down and 3 for up; a
				// value of 1 selects the pressed tile.
				arrowStates[0] = 1;
				invalidateArea(25, 46, 7, 11);
				break;
			    case Canvas.RIGHT:
				arrowStates[1] = 1;
				invalidateArea(146, 46, 7, 11);
				break;
			    case Canvas.UP:
				arrowStates[3] = 1;
				invalidateArea(74, 196, 11, 7);
				break;
			    case Canvas.DOWN:
				arrowStates[2] = 1;
				invalidateArea(85, 196, 11, 7);
				break;
			}
			break;

		    case STATE_RECIPE:
		    case STATE_PRICE:
			switch (keyCode)
			{
			    case Canvas.LEFT:
				// In drawValueBox, priceHeld nudges the selected box's decrease arrow by one pixel
				// and advertisingHeld nudges its increase arrow.
				priceHeld = true;
				break;
			    case Canvas.RIGHT:
				advertisingHeld = true;
				break;
			}
			invalidateAll();
			break;

		    case STATE_UPGRADES:
			// Arrow feedback applies only while the item row (menuIndex 1) is selected; the
			// rectangles depend on whether the location or equipment tab is open.
			if (menuIndex == 1)
			    switch (keyCode)
			    {
				case Canvas.LEFT:
				    arrowStates[0] = 1;
				    if (subIndex == 1)
					invalidateArea(138, 153, 7, 11);
				    else
					invalidateArea(120, 118, 7, 11);
				    break;

				case Canvas.RIGHT:
				    arrowStates[1] = 1;
				    if (subIndex == 1)
					invalidateArea(146, 153, 7, 11);
				    else
					invalidateArea(128, 118, 7, 11);
				    break;
			    }
			break;
		}
		break;
	}
    }

    /**
     * Handles every key release. It starts nextState at the current state, lets the current
     * state's branch change the model or working copies, and calls setState at the end only if a
     * different state was chosen.
     */
    protected void onSoftKeyReleased(int keyCode)
    {
	// Defaulting to the current state makes any unhandled key a no-op for navigation.
	byte nextState = state;
	int state = this.state;

	// Any release clears both soft-key pressed flags, so the dimmed look never outlives the key.
	leftPressed = false;
	rightPressed = false;

	switch (state)
	{
	    case STATE_SPLASH:
		// Do nothing.
		break;

	    case STATE_MAIN_MENU:
		switch (keyCode)
		{
		    case Canvas.KEY_NUM1:
			nextState = STATE_NEWGAME_MENU;
			break;
		    case Canvas.KEY_NUM2:
			nextState = STATE_HELP;
			break;
		    case Canvas.KEY_NUM3:
			nextState = STATE_ABOUT;
			break;

		    case Canvas.UP:
		    case Canvas.DOWN:
			// Moves the highlight within optionCount rows, wrapping at both ends, and repaints
			// only the menu rectangle.
			cycleOption(keyCode);
			invalidateArea(35, 90, 111, 66);
			break;

		    case SOFTKEY_LEFT:
			switch (menuIndex)
			{
			    case 0:
				nextState = STATE_NEWGAME_MENU;
				break;
			    case 1:
				nextState = STATE_HELP;
				break;
			    case 2:
				nextState = STATE_ABOUT;
				break;
			}
			break;

		    case SOFTKEY_RIGHT:
			((GameMidlet) app).exit();
			break;
		}
		break;

	    case STATE_NEWGAME_MENU:
		switch (keyCode)
		{
		    case SOFTKEY_RIGHT:
			nextState = STATE_MAIN_MENU;
			rightPressed = false;
			break;

		    case Canvas.KEY_NUM1:
		    case Canvas.KEY_NUM2:
		    case Canvas.KEY_NUM3:
		    case Canvas.KEY_NUM4:
		    case SOFTKEY_LEFT:
			// Casual mode
			if ((keyCode == Canvas.KEY_NUM1) || (keyCode == SOFTKEY_LEFT && menuIndex == 0))
			{
			    if (game.saveFlags[0] == 1)
			    {
				message = "Are you sure you want to delete this saved game ?";
				pendingAction = STATE_NEWGAME_MENU;
				nextState = STATE_CONFIRM;
				confirmYes = false;
			    }
			    else
			    {
				// With no save to protect, the game is created immediately, the casual save flag
				// is cleared, and the model's saveLoad is called before setup opens.
				game.newGame((byte) 0);
				game.saveFlags[0] = 0;

				game.saveLoad(false, 1);

				nextState = STATE_SETUP;
			    }
			}
			else
			// Challenge mode
			if ((keyCode == Canvas.KEY_NUM2) || (keyCode == SOFTKEY_LEFT && menuIndex == 1))
			{
			    if (game.saveFlags[1] == 1)
			    {
				message = "Are you sure you want to delete this saved game ?";
				pendingAction = STATE_NEWGAME_MENU;
				nextState = STATE_CONFIRM;
				// true here tells the confirm handler to start a challenge game (difficulty 1)
				// instead of a casual one.
				confirmYes = true;
			    }
			    else
			    {
				game.newGame((byte) 1);
				game.saveFlags[1] = 0;

				game.saveLoad(false, 1);

				nextState = STATE_SETUP;
			    }
			}
			else
			// Load mode: casual
			if ((keyCode == Canvas.KEY_NUM3) || (keyCode == SOFTKEY_LEFT && menuIndex == 2))
			{
			    // With no casual save the menu stays put; onTick also greys out the button for
			    // this row.
			    if (game.saveFlags[0] == 0)
			    {
				nextState = STATE_NEWGAME_MENU;
			    }
			    else
			    {
				// Loads with slot 2, the same slot that the setup screen's Back key writes for
				// casual games.
				game.saveLoad(true, 2);

				// The loaded dayPhase decides the destination: 2 goes to bankruptcy, 3 to game
				// over, and anything else to setup.
				switch (game.dayPhase)
				{
				    case 2:
					nextState = STATE_BANKRUPTCY;
					break;

				    case 3:
					nextState = STATE_GAME_OVER;
					break;

				    default:
					nextState = STATE_SETUP;
				}
			    }
			}
			else
			// Load mode: challenge
			if ((keyCode == Canvas.KEY_NUM4) || (keyCode == SOFTKEY_LEFT && menuIndex == 3))
			{
			    if (game.saveFlags[1] == 0)
			    {
				nextState = STATE_NEWGAME_MENU;
			    }
			    else
			    {
				// Slot 3 matches the challenge save written from setup when difficulty is not 0.
				game.saveLoad(true, 3);

				switch (game.dayPhase)
				{
				    case 2:
					nextState = STATE_BANKRUPTCY;
					break;

				    case 3:
					nextState = STATE_GAME_OVER;
					break;

				    default:
					nextState = STATE_SETUP;
				}
			    }
			}

			break;

		    case Canvas.UP:
		    case Canvas.DOWN:
			cycleOption(keyCode);
			// The second area is the left button, whose enabled state changes with the selected
			// row.
			invalidateArea(35, 90, 111, 91);
			invalidateArea(11, 192, 47, 17);
			break;

		}
		break;

	    case STATE_HELP:
	    case STATE_ABOUT:
		switch (keyCode)
		{
		    case SOFTKEY_RIGHT:
			nextState = STATE_MAIN_MENU;
			break;

		    case Canvas.UP:
			// Stops at the first page; the up arrow is still redrawn unpressed.
			if (pageIndex > 0)
			{
			    --pageIndex;
			    invalidateArea(11, 37, 156, 150);
			}

			// Clears the flag set by onSoftKeyHeld so the up arrow goes back to its normal tile.
			arrowStates[3] = 0;
			invalidateArea(74, 196, 10, 6);
			break;

		    case Canvas.DOWN:
			// textLines holds one Vector per page, so size() - 1 is the last page index.
			if (pageIndex < (textLines.size() - 1))
			{
			    ++pageIndex;
			    invalidateArea(11, 37, 156, 150);
			}

			arrowStates[2] = 0;
			invalidateArea(85, 196, 11, 7);
			break;

		    case Canvas.LEFT:
			// About has a single category, so horizontal keys only clear the pressed arrow and exit.
			arrowStates[0] = 0;
			// setState leaves titles null for About, so this early break keeps LEFT and RIGHT from
			// indexing the help arrays there.
			if (state == STATE_ABOUT)
			    break;

			if (categoryIndex > 0)
			{
			    // A new category always opens at its first page, and its text is rewrapped into
			    // the same rectangle drawContent uses.
			    pageIndex = 0;

			    --categoryIndex;
			    title = titles[categoryIndex];
			    textLines = wrapText(texts[categoryIndex], new Rect(16, 75, 145, 105), font);

			    invalidateArea(11, 37, 156, 150);
			}

			invalidateArea(25, 46, 7, 11);
			break;

		    case Canvas.RIGHT:
			arrowStates[1] = 0;
			if (state == STATE_ABOUT)
			    break;

			// The upper bound 9 allows ten categories, which assumes the "HT" and "H" string sets
			// each have at least ten entries.
			if (categoryIndex < 9)
			{
			    pageIndex = 0;

			    ++categoryIndex;
			    title
				    =
				    titles[categoryIndex];
			    textLines
				    =
				    wrapText(texts[categoryIndex], new Rect(16, 75, 145, 105), font);

			    invalidateArea(11, 37, 156, 150);
			}

			invalidateArea(146, 46, 7, 11);
			break;
		}
		break;

	    case STATE_SETUP:
		switch (keyCode)
		{
		    case Canvas.KEY_NUM1:
			nextState = STATE_SUPPLIES;
			break;
		    case Canvas.KEY_NUM2:
			nextState = STATE_RECIPE;
			break;
		    case Canvas.KEY_NUM3:
			nextState = STATE_PRICE;
			break;
		    case Canvas.KEY_NUM4:
			nextState = STATE_UPGRADES;
			break;
		    case Canvas.KEY_NUM5:
			nextState = STATE_STATS;
			break;
		    // Key 6 reuses the Start logic by faking Select on row 5; the return keeps this call
		    // from running setState a second time.
		    case Canvas.KEY_NUM6:
			// Same as selecting the last entry.
			menuIndex = 5;
			onSoftKeyReleased(SOFTKEY_LEFT);
			return;

		    case Canvas.UP:
		    case Canvas.DOWN:
			cycleOption(keyCode);

			// Update the menu box.
			invalidateArea(6, 56, 88, 201);
			break;

		    case SOFTKEY_LEFT:
			switch (menuIndex)
			{
			    case 0:
				nextState = STATE_SUPPLIES;
				break;

			    case 1:
				nextState = STATE_RECIPE;
				break;

			    case 2:
				nextState = STATE_PRICE;
				break;

			    case 3:
				nextState = STATE_UPGRADES;
				break;

			    case 4:
				nextState = STATE_STATS;
				break;

			    case 5:
			    {
				// The day can start only if every ingredient's stock covers the recipe and at
				// least one cup is in stock, index 3 being cups.
				boolean ok = true;

				// Check ingredients availability.
				for (int n = 0; n < 3; ++n)
				    ok = ok && (game.stockOf(n) >= game.recipeAmounts[n]);

				// Check cups availability.
				ok = ok && (game.stockOf(3) >= 1);

				// Check advertising budget.
				boolean ok2 = game.cash >= game.advertisingSpend;

				// Check rent price.
				boolean ok3 = game.cash >= game.currentEvent.targetScore;

				// Check all.
				boolean ok4 = game.cash >= game.advertisingSpend + game.currentEvent.targetScore;

				if (!ok || !ok2 || !ok3 || !ok4)
				{
				    // STATE: Confirm dialog for the errors.
				    nextState = STATE_CONFIRM;
				    // setState will set these same Ok-only labels again, because pendingAction is
				    // STATE_SPLASHSCREEN.
				    rightLabel = null;
				    leftLabel = "Ok";
				    pendingAction = STATE_SPLASHSCREEN;

				    // Build message.
				    if (!ok)
				    {
					message = "You don't have enough supplies to start the day. Change your recipe or buy more supplies.";
				    }
				    else if (!ok2)
				    {
					message = "You don't have enough money to pay  for your advertisement. Lower your advertising budget.";
				    }
				    else if (!ok3)
				    {
					message = "You don't have enough money to pay your rent. Move to a less expensive location or go back to the Suburbs.";
				    }
				    else if (!ok4)
				    {
					message = "You don't have enough money to pay for both your advertisement and your rent.";
				    }
				}
				else
				{
				    // STATE: Go to loading.
				    nextState = STATE_LOADING;
				}
				break;
			    }
			}
			break;

		    case SOFTKEY_RIGHT:
			// Back saves the running game to the slot matching its difficulty, 2 for casual and 3
			// for challenge, before returning to the main menu.
			if (game.difficulty == 0)
			{
			    // Save casual.
			    game.saveLoad(false, 2);
			}
			else
			{
			    // Save challenge.
			    game.saveLoad(false, 3);
			}
			nextState = STATE_MAIN_MENU;
			break;

		}
		break;

	    case STATE_SUPPLIES:
		switch (keyCode)
		{
		    case Canvas.UP:
			// menuIndex -1 means the ingredient selector row above the three package rows; UP from
			// -1 jumps to the last package row.
			if (menuIndex == -1)
			{
			    menuIndex = 2;
			    invalidateArea(81, 140, 71, 26);
			    drawSelector();
			}
			else if (menuIndex > 0)
			{
			    cycleOption(keyCode);
			    invalidateArea(6, 76, 164, 97);
			}
			else
			{
			    // UP from the first package row returns to the selector instead of wrapping
			    // through cycleOption.
			    menuIndex = -1;
			    invalidateArea(81, 84, 71, 26);
			    drawSelector();
			}
			break;

		    case Canvas.DOWN:
			if (menuIndex == -1)
			{
			    menuIndex = 0;
			    invalidateArea(81, 84, 71, 26);
			    drawSelector();
			}
			else if (menuIndex < 2)
			{
			    cycleOption(keyCode);
			    invalidateArea(6, 76, 164, 97);
			}
			else
			{
			    // DOWN from the last package row (2) also returns to the selector, so focus moves
			    // in the loop -1, 0, 1, 2.
			    menuIndex = -1;
			    invalidateArea(81, 140, 71, 26);
			    drawSelector();
			}
			break;

		    case Canvas.LEFT:
			invalidateArea(11, 192, 47, 17);

			if (menuIndex == -1)
			{
			    // On the selector row LEFT and RIGHT change the ingredient, 0 to itemCount - 1,
			    // which is 0 to 3 here.
			    if (subIndex > 0)
			    {
				--subIndex;
				drawSelector();
			    }
			}
			else
			{
			    // On a package row LEFT removes one unit of package menuIndex for ingredient
			    // subIndex; the model decides whether that is possible.
			    game.tryDeallocate(subIndex, menuIndex);
			}

			invalidateArea(6, 76, 164, 97);
			break;

		    case Canvas.RIGHT:
			invalidateArea(11, 192, 47, 17);

			if (menuIndex == -1)
			{
			    if (subIndex < itemCount - 1)
			    {
				++subIndex;
				drawSelector();
			    }
			}
			else
			{
			    game.tryAllocate(subIndex, menuIndex);
			}

			invalidateArea(6, 76, 164, 97);
			break;

		    case SOFTKEY_LEFT:
			// Buy commits only when something is allocated; otherwise the key does nothing and the
			// screen stays open.
			if (game.allocatedCost() > 0)
			{
			    nextState = STATE_SETUP;
			    game.commitAllocations();
			}

			break;

		    case SOFTKEY_RIGHT:
			// Cancel discards every pending allocation before going back.
			game.clearAllocations();
			nextState = STATE_SETUP;
			break;
		}
		break;

	    case STATE_RECIPE:
	    case STATE_PRICE:
		switch (keyCode)
		{
		    case Canvas.UP:
		    case Canvas.DOWN:
			cycleOption(keyCode);

			if (state == STATE_RECIPE)
			{
			    // Update the recipe box.
			    invalidateArea(32, 47, 115, 60);

			    // Update the second recipe box.
			    invalidateArea(32, 125, 115, 36);
			}
			else
			{
			    // Update the price box.
			    invalidateArea(25, 50, 125, 55);

			    // Update the  ad. box.
			    invalidateArea(25, 131, 125, 42);
			}

			break;
		    case Canvas.RIGHT:
		    case Canvas.LEFT:
			if (state == STATE_RECIPE)
			{
			    // Edits only the recipeCups working copy. Row 0 is recipeCups[0] clamped to 0..20,
			    // row 1 is recipeCups[2] clamped to 0..10, and row 2 is recipeCups[1] clamped to
			    // 0..7, so the row order differs from the array order.
			    int increment = (keyCode == Canvas.LEFT ? -1 : 1);

			    switch (menuIndex)
			    {
				case 0:
				    byte lemonCount = (byte) (recipeCups[0] + increment);

				    if (lemonCount < 0)
					lemonCount = 0;
				    else if (lemonCount > 20)
					lemonCount = 20;

				    recipeCups[0] = lemonCount;
				    break;

				case 1:
				    byte sugarCount = (byte) (recipeCups[2] + increment);

				    if (sugarCount < 0)
					sugarCount = 0;
				    else if (sugarCount > 10)
					sugarCount = 10;

				    recipeCups[2] = sugarCount;
				    break;

				case 2:
				    byte iceCount = (byte) (recipeCups[1] + increment);

				    if (iceCount < 0)
					iceCount = 0;
				    else if (iceCount > 7)
					iceCount = 7;

				    recipeCups[1] = iceCount;
				    break;
			    }

			}
			else
			{
			    // state = STATE_PRICE
			    if (menuIndex == 0)
			    {
				// Price moves in steps of 10 and is clamped to 0..500; for example 490 + 10 gives
				// 500, and a further + 10 gives 510, which is clamped back to 500.
				int delta = (keyCode == Canvas.LEFT ? -10 : 10);

				// Verify price boundaries.
				priceCents += delta;
				if (priceCents < 0)
				    priceCents = 0;
				else if (priceCents > 500)
				    priceCents = 500;

				// Update the price box
				invalidateArea(30, 50, 106, 10);
			    }
			    else if (menuIndex == 1)
			    {
				// The advertising budget moves in steps of 100 and is clamped to 0..2000.
				int delta = (keyCode == Canvas.LEFT ? -100 : 100);

				// Verify advertising budget boundaries.
				adBudget += delta;
				if (adBudget < 0)
				    adBudget = 0;
				else if (adBudget > 2000)
				    adBudget = 2000;
			    }
			}

			// Releasing LEFT or RIGHT ends the held-arrow offset set in onSoftKeyHeld.
			priceHeld = false;
			advertisingHeld = false;

			// Update the arrows box
			if (state == STATE_RECIPE)
			{
			    invalidateArea(55, 50, 82, 25);
			    invalidateArea(55, 79, 82, 25);
			    invalidateArea(55, 130, 82, 25);
			}
			else
			{
			    invalidateArea(34, 70, 106, 25);
			    invalidateArea(34, 139, 106, 25);
			}
			break;

		    case SOFTKEY_LEFT:
			if (state == STATE_RECIPE)
			{
			    // Ok copies the working values into the model; Cancel below leaves the model
			    // untouched.
			    System.arraycopy(recipeCups, 0, game.recipeAmounts, 0, recipeCups.length);
			}
			else
			{
			    game.cupPrice = priceCents;
			    // The cast to short fits because adBudget is kept between 0 and 2000.
			    game.advertisingSpend = (short) adBudget;
			}

			invalidateArea(11, 192, 47, 17);
			nextState = STATE_SETUP;
			break;

		    case SOFTKEY_RIGHT:
			nextState = STATE_SETUP;
			invalidateArea(120, 192, 47, 17);
			break;
		}
		break;

	    case STATE_UPGRADES:
	    case STATE_STATS:
	    case STATE_LOAD:
		if (state == STATE_UPGRADES)
		    invalidateArea(11, 192, 47, 17);

		switch (keyCode)
		{
		    case SOFTKEY_RIGHT:
			if (state == STATE_UPGRADES)
			    nextState = STATE_SETUP;
			break;

		    case SOFTKEY_LEFT:
			invalidateArea(11, 192, 47, 17);
			// Defaults to setup; the branches below replace it with a confirm dialog or keep the
			// upgrades screen.
			nextState = STATE_SETUP;

			if (state == STATE_UPGRADES && subIndex == 0)
			{
			    // Offers the move only when the model allows switching to the browsed location;
			    // otherwise the screen stays open.
			    LevelConfig level = new LevelConfig(locationIndex);

			    if (game.canSwitchTo(level))
			    {
				nextState = STATE_CONFIRM;

				pendingAction = STATE_UPGRADES;

				message = "Are you sure you want to move to the "
					+ LocationData.locationNames[locationIndex] + " for "
					+ GameMidlet.formatMoney(new LevelConfig(locationIndex).targetScore, "$", ",", ".", true)
					+ " per day?";
			    }
			    else
			    {
				nextState = STATE_UPGRADES;
			    }
			}
			else if (state == STATE_UPGRADES && subIndex == 1)
			{
			    // The purchase confirmation uses the upgrade's title and its cost from the static
			    // cost table.
			    if (game.canBuyUpgrade(itemIndex))
			    {
				nextState = STATE_CONFIRM;
				pendingAction = STATE_UPGRADES;

				message = "Are you sure you want to buy the " + title + " for "
					+ GameMidlet.formatMoney(GameModel.upgradeCosts[itemIndex], "$", ",", ".", true) + "?";
			    }
			    else
			    {
				nextState = STATE_UPGRADES;
			    }
			}

			break;

		    case Canvas.UP:
		    case Canvas.DOWN:
			// Only upgrades has two rows, tabs (0) and items (1); the two results views ignore
			// vertical keys.
			if (state == STATE_UPGRADES)
			{
			    cycleOption(keyCode);
			    invalidateAll();
			}

			break;

		    case Canvas.LEFT:
			boolean invalidate = false;

			// On the tab row LEFT selects the previous tab (subIndex) and sets the left button
			// back to Rent, the label for the location tab. The stats view is excluded because its
			// only tab is fixed.
			if (menuIndex == 0 && state != STATE_STATS)
			{
			    if (state == STATE_UPGRADES)
			    {
				leftLabel = "Rent";
				invalidate = true;
			    }

			    if (subIndex > 0)
			    {
				--subIndex;
				invalidate = true;
			    }
			}
			else if (state == STATE_UPGRADES && subIndex == 0)
			{
			    // On the item row LEFT browses the previous location on the location tab.
			    arrowStates[0] = 0;

			    if (locationIndex > 0)
			    {
				invalidate = true;
				--locationIndex;
			    }
			}
			else if (state == STATE_UPGRADES && subIndex == 1)
			{
			    arrowStates[0] = 0;

			    if (itemIndex > 0)
			    {
				invalidate = true;

				--itemIndex;
				// Each upgrade has its own title and text, indexed by itemIndex and rewrapped into
				// the upgrade description rectangle.
				title = titles[itemIndex];
				textLines = wrapText(texts[itemIndex], new Rect(9, 101, 155, 70), font);
			    }
			}

			// Update the selected item.
			invalidateArea(6, 56, 164, 117);

			// Update the terrain box
			if (invalidate)
			    invalidateAll();
			break;

		    case Canvas.RIGHT:
			invalidate = false;

			// On the tab row RIGHT advances subIndex up to itemCount - 1; in the stats view
			// itemCount is 1, so nothing moves.
			if (menuIndex == 0)
			{
			    if (subIndex < itemCount - 1)
			    {
				++subIndex;
				invalidate = true;
			    }

			    if (state == STATE_UPGRADES)

				leftLabel = "Buy";
			}
			else if (state == STATE_UPGRADES && subIndex == 0)
			{
			    arrowStates[1] = 0;
			    // The upper bound 4 allows five locations, which matches the five-tile
			    // Loc_Thumbnail strip.
			    if (locationIndex < 4)
			    {
				++locationIndex;
			    }
			}
			else if (state == STATE_UPGRADES && subIndex == 1)
			{
			    arrowStates[1] = 0;

			    // The upper bound 5 allows six upgrades, which matches the six-tile Upgrades
			    // strip.
			    if (itemIndex < 5)
			    {
				++itemIndex;
				title = titles[itemIndex];
				textLines = wrapText(texts[itemIndex], new Rect(9, 101, 155, 70), font);
			    }
			}

			// Update the selected item.
			invalidateArea(6, 56, 164, 117);

			// Update the terrain box
			if (invalidate)
			    invalidateAll();
			break;

		}

		break;

	    case STATE_CONFIRM:
		// In a Yes/No dialog the right soft button (rightLabel "No") returns to the state that
		// opened it. The left button ("Yes" or "Ok") performs pendingAction and then goes to
		// setup.
		if (keyCode == SOFTKEY_RIGHT && pendingAction != STATE_SPLASHSCREEN)
		{
		    // The Ok-only dialog ignores the right soft key, so it can be closed only with Ok.
		    nextState = pendingAction;
		}
		else if (keyCode == SOFTKEY_LEFT)
		{
		    nextState = STATE_SETUP;

		    switch (pendingAction)
		    {
			case STATE_NEWGAME_MENU:
			    // confirmYes records which mode was chosen when the dialog opened: true recreates
			    // a challenge game, false a casual one.
			    if (confirmYes)
				game.newGame((byte) 1);
			    else
				game.newGame((byte) 0);
			    break;

			case STATE_UPGRADES:
			    // The tab that was open when the dialog opened decides whether to move to
			    // locationIndex or to buy itemIndex.
			    if (subIndex == 0)
			    {
				game.switchSeason((byte) locationIndex);
			    }
			    else if (subIndex == 1)
			    {
				game.buyUpgrade(itemIndex);
			    }
			    break;

			case STATE_SPLASHSCREEN:
			    // Do nothing.
			    break;
		    }
		}
		break;

	    case STATE_BANKRUPTCY:
	    case STATE_GAME_OVER:
		// Only the left (Ok) key leaves the end screens.
		if (keyCode == SOFTKEY_LEFT)
		{
		    nextState = STATE_MAIN_MENU;
		}
		break;

	    default:
		// action not handled
		break;
	}

	if (nextState != state)

	    setState(nextState);
    }

    /**
     * Invalidates the strip above the supplies panel that holds the ingredient icons and their
     * highlight frame.
     */
    private void drawSelector()
    {
	// Redraw the ingredient selector.
	invalidateArea(62, 57, 95, 20);
    }

    /**
     * Wraps menuIndex within optionCount. DOWN uses %, so with three options 2 goes to 0. UP goes
     * through GameMidlet.mod because Java's % would give -1 for (0 - 1) % 3.
     */
    private void cycleOption(int direction)
    {
	if (direction == Canvas.UP)
	    menuIndex = GameMidlet.mod(menuIndex - 1, optionCount);
	else if (direction == Canvas.DOWN)
	    menuIndex = (menuIndex + 1) % optionCount;
    }

    /**
     * Ignores a repeated state. Otherwise it drops the previous state's strings and tiles, resets
     * the selection, and runs per-state setup. It then records the state, registers both buttons
     * (except on the splash), and asks for a full repaint.
     */
    private void setState(byte state)
    {
	if (this.state == state)
	    return;

	// Clean up images
	titles = null;
	texts = null;
	upgradeIcon = null;
	wIcon = null;
	citronImage = null;
	locationThumb = null;

	// Reset the selection
	menuIndex = 0;

	switch (state)
	{
	    case STATE_SPLASH:
		citronImage = GameMidlet.loadImage("Citron.png");
		// The timer starts from the app's elapsed time, and onTick's update call reports when the
		// two-second delay has passed.
		frameTimer.start(((GameMidlet) app).getElapsed());
		break;

	    case STATE_MAIN_MENU:
		optionCount = 3;
		rightLabel = "Exit";
		leftLabel = "Select";
		break;

	    case STATE_NEWGAME_MENU:
		optionCount = 4;
		rightLabel = "Back";
		leftLabel = "Select";
		break;

	    case STATE_HELP:
		titles = GameMidlet.loadStrings("HT");
		texts = GameMidlet.loadStrings("H");

		// The option count is -1 to hint that we're in a scrolling view.
		optionCount = -1;

		rightLabel = "Back";
		leftLabel = null;

		pageIndex = 0;
		categoryIndex = 0;
		title = titles[categoryIndex];
		textLines = wrapText(texts[categoryIndex], new Rect(16, 75, 145, 105), font);

		break;

	    // About reuses the help layout with a fixed wrapped text; titles stays null, which is why
	    // the horizontal keys break early in this state.
	    case STATE_ABOUT:
		optionCount = -1;
		rightLabel = "Back";
		leftLabel = null;

		title = "About";

		pageIndex = 0;

		textLines = wrapText("(c) 2003-2004.  Example Studio Ltd. All Rights Reserved.  Version v1-0-1-en-nokia60"
		+ "\n"
		+ "Port from the original Pocket PC version"
		+ "\n"
		+ "Game designer :"
		+ "\n"
		+ "Louis Bernier"
		+ "\n"
		+ "Rene Gagnon"
		+ "\n"
		+ "Yves Cote "
		+ "\n"
		+ "\n"
		+ "\n"
		+ "Graphic designer :"
		+ "\n"
		+ "Claire Dubois"
		+ "\n"
		+ "\n"
		+ "Art Director :"
		+ "\n"
		+ "Henri Roy"
		+ "\n"
		+ "\n"
		+ "QA :" 
		+ "\n" 
		+ "Nadia Leblanc" 
		+ "\n" 
		+ "Guy Morin" 
		+ "\n" 
		+ "\n" 
		+ "\n" 
		+ "\n" 
		+ "Programmers:" 
		+ "\n" 
		+ "Eric Pelletier" 
		+ "\n" 
		+ "Paul Girard" 
		+ "\n" 
		+ "Simon Caron " 
		+ "\n" 
		+ "Luc Bedard" 
		+ "\n" 
		+ "Tom Lee" 
		+ "\n" 
		+ "\n" 
		+ "Deployment Group:" 
		+ "\n" 
		+ "Anne Boucher" 
		+ "\n" 
		+ "Denis Ouellet" 
		+ "\n" 
		+ "Kevin Lapointe" 
		+ "\n" 
		+ "Nicolas Gauthier" 
		+ "\n" 
		+ "Sophie Lavoie"
		+ "\n"
		+ "\n"
		+ "Producer : "
		+ "\n"
		+ "Pascal Bergeron", new Rect(16, 75, 145, 105), font);
	    	break;

	    case STATE_CONFIRM:
		// Confirm dialogs offer Yes and No, except the STATE_SPLASHSCREEN error dialog, which
		// offers only Ok.
		if (pendingAction != STATE_SPLASHSCREEN)
		{
		    rightLabel = "No";
		    leftLabel = "Yes";
		}
		else
		{
		    rightLabel = null;
		    leftLabel = "Ok";
		}
		break;

	    case STATE_SETUP:
		// Reloaded here because the cleanup above always drops wIcon; drawContent needs it for the
		// weather box.
		if (wIcon == null)
		{
		    Image wImage = GameMidlet.loadImage("WIcone.png");
		    wIcon = new TileSheet(wImage, wImage.getWidth() / 6, wImage.getHeight());
		}

		optionCount = 6;
		rightLabel = "Back";
		leftLabel = "Select";

		break;

	    case STATE_SUPPLIES:
		// Four ingredients, three package rows, and focus starting on the selector row (-1).
		subIndex = 0;
		itemCount = 4;
		optionCount = 3;
		menuIndex = -1;
		rightLabel = "Cancel";
		leftLabel = "Buy";
		break;

	    case STATE_UPGRADES:
		// Titles and texts here are indexed by itemIndex; the thumbnails have five tiles, one per
		// location, and the upgrade icons have six.
		titles = GameMidlet.loadStrings("UT");
		texts = GameMidlet.loadStrings("U");
		Image tImage = GameMidlet.loadImage("Loc_Thumbnail.png");
		locationThumb = new TileSheet(tImage, tImage.getWidth() / 5, tImage.getHeight());

		Image uImage = GameMidlet.loadImage("Upgrades.png");
		upgradeIcon = new TileSheet(uImage, uImage.getWidth() / 6, uImage.getHeight());

		subIndex = 0;
		itemCount = 2;
		optionCount = 2;
		menuIndex = 0;
		itemIndex = 0;

		pageIndex = 0;

		title = titles[itemIndex];

		textLines = wrapText(texts[itemIndex], new Rect(9, 101, 155, 70), font);

		leftLabel = "Rent";
		rightLabel = "Cancel";
		break;

	    case STATE_STATS:
		// subIndex 1 makes drawContent show the stats page instead of the results page.
		subIndex = 1;
		itemCount = 1;
		rightLabel = null;
		leftLabel = "Ok";

		break;

	    case STATE_RECIPE:
		optionCount = 3;
		menuIndex = 0;

		// Work on a copy of the recipe values.
		System.arraycopy(game.recipeAmounts, 0, recipeCups, 0, game.recipeAmounts.length);

		rightLabel = "Cancel";
		leftLabel = "Ok";

		break;

	    case STATE_PRICE:
		optionCount = 2;
		menuIndex = 0;

		// Work on a copy of the pricing values.
		priceCents = game.cupPrice;
		adBudget = game.advertisingSpend;

		rightLabel = "Cancel";
		leftLabel = "Ok";

		break;

	    case STATE_LOADING:
		// Entering this state hands control to another app screen, index 1.
		app.setScreen(1);
		break;

	    case STATE_LOAD:
		// The results view opens on the Results tab (subIndex 0), and its Stats tab can be reached
		// with RIGHT.
		subIndex = 0;
		itemCount = 2;
		rightLabel = null;
		leftLabel = "Ok";
		break;

	    case STATE_GAME_OVER:
		leftLabel = "Ok";
		rightLabel = null;
		break;

	    case STATE_BANKRUPTCY:
		leftLabel = "Ok";
		rightLabel = null;
		break;
	}

	this.state = state;

	// Buttons start visible and enabled; onTick narrows the flags on the next tick according to
	// the selection.
	if (state != STATE_SPLASH)
	    setButton(BUTTON_LEFT, (leftLabel == null) ? "" : leftLabel, new Rect(11, 192, 46, 16), CAN_BUTTON_FRAME);

	if (state != STATE_SPLASH)
	    setButton(BUTTON_RIGHT, (rightLabel == null) ? "" : rightLabel, new Rect(120, 192, 46, 16), CAN_BUTTON_FRAME);

	invalidateAll();
    }

    /**
     * Paints the background and then the current state's layout; all positions are fixed pixel
     * coordinates on a screen 176 pixels wide.
     */
    public void drawContent(Graphics g)
    {
	// Draw the background at the top-left
	g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);

	switch (state)
	{
	    case STATE_SPLASH:
		g.drawImage(splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		break;

	    case (STATE_MAIN_MENU):
	    case (STATE_NEWGAME_MENU):
	    {
		drawHeader(g);

		String text = null;

		if (state == STATE_MAIN_MENU)
		    text = "Select an option";
		else
		    text = "Start a new game or Load a previous one.";

		// The text box:
		drawWrappedText(g, text, 25, 41, 130, 56, Graphics.HCENTER);

		Rect container = new Rect(11, 37, 155, 149);
		// Draws a separator inside the container from x 14 to x 162 (14 + 155 - 7), under the
		// prompt text.
		g.drawLine(container.x + 3, 77, container.x + 3 + container.w - 7, 77);

		String[] labels = null;
		int indent = 34;

		if (state == STATE_MAIN_MENU)
		{
		    labels = new String[]
		    {
			"1 Play!", "2 Help", "3 About"
		    };
		}
		else if (state == STATE_NEWGAME_MENU)
		{
		    // The new-game labels are longer, so they are indented 7 pixels instead of 34.
		    indent = 7;

		    labels = new String[]
		    {
			"1 New Career", "2 New Challenge", "3 Load Career", "4 Load Challenge"
		    };
		}

		drawMenu(g, labels, new Rect(35, 90, 110, 65), menuIndex, font, indent);
		break;
	    }

	    case STATE_HELP:
	    case STATE_ABOUT:
	    {
		drawHeader(g);

		// drawWrappedText returns pages of lines; a title that wraps past one line pushes the
		// separator down from y 63 to y 75.
		Vector title = (Vector) drawWrappedText(g, this.title, 34, 40, 107, 46, Graphics.HCENTER).elementAt(0);

		// Container close:
		Rect container = new Rect(11, 37, 155, 149);

		int containerY = (title.size() > 1) ? 75 : 63;
		g.drawLine(container.x + 3, containerY, container.x + 3 + container.w - 7, containerY);

		if (state != STATE_ABOUT)
		{
		    // Horizontal arrows appear only in help, where categories can change.
		    hArrow.drawTile(g, 25, 46, arrowStates[0]);
		    hArrow.drawTile(g, 146, 46, arrowStates[1] + 2);
		}

		// The down arrow adds 2 to pick the second arrow pair, matching the tile order used by
		// onActivate's strips.
		vArrow.drawTile(g, 85, 196, arrowStates[2] + 2);
		vArrow.drawTile(g, 74, 196, arrowStates[3]);

		// Only the current page's lines are drawn.
		drawLines(g, (Vector) textLines.elementAt(pageIndex), new Rect(16, 75, 145, 105), Graphics.LEFT);

		break;
	    }

	    case STATE_SETUP:
	    {
		app.drawHeader(g);

		drawOutline(g, rgb(0, 110, 36), rgb(0, 51, 0), rgb(185, 255, 200), new Rect(5, 51, 88, 115));

		// Menu entries.
		String[] strings = new String[]
		{
		    "1 Supplies", "2 Recipe", "3 Price", "4 Upgrades", "5 Stats", "6 Start!"
		};

		drawMenu(g, strings, new Rect(6, 56, 87, 200), menuIndex, font, 4);

		// Write date.
		if (game.difficulty == 0)
		{
		    // The calendar uses 30-day months and 360-day years. For example, dayIndex 395 gives
		    // Y2 (395 / 360 + 1), M2 ((395 / 30) % 12 + 1 = 13 % 12 + 1) and D6 (395 % 30 + 1).
		    int year = (game.dayIndex / 360) + 1;
		    int month = (game.dayIndex / 30) % 12 + 1;

		    font.drawString(g, "Y" + year, 109, 50, Graphics.TOP | Graphics.LEFT);
		    font.drawString(g, "M" + month, 132, 50, Graphics.TOP | Graphics.LEFT);
		}
		// Challenge games show only the day number.
		int day = game.dayIndex % 30 + 1;
		font.drawString(g, "D" + day, 155, 50, Graphics.TOP | Graphics.LEFT);

		// Draw the weather icon in the weather box.
		short weather = game.weather[game.phaseIndex];
		// The weather value for the current phase selects one of the six weather icon tiles.
		wIcon.drawTile(g, 115, 74, weather);

		// Draw the temperature in the weather box.
		String celsius = "" + game.currentTemperature() + "C";
		font.drawString(g, celsius, 142, 75 - font.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
		// Integer Fahrenheit conversion; for example, 25 C gives 225 / 5 + 32 = 77 F.
		String fahrenheit = "" + (((9 * game.currentTemperature()) / 5) + 32) + "F";
		font.drawString(g, fahrenheit, 142, 75 + font.getHeight() / 2, Graphics.TOP | Graphics.LEFT);

		// location box
		font.drawString(g, LocationData.locationNames[game.currentEvent.level], 110, 99, Graphics.TOP | Graphics.LEFT);

		// stats
		font.drawString(g, "Satisfaction", 102, 117, Graphics.TOP | Graphics.LEFT);
		LemonadeApp.drawProgressBar(g, 105, 135, 62, 4, game.marginByType[game.currentEvent.level]);
		font.drawString(g, "Popularity", 107, 140, Graphics.TOP | Graphics.LEFT);
		// Popularity is scaled by 10/75 before drawing; for example, a value of 75 becomes 10.
		LemonadeApp.drawProgressBar(g, 105, 159, 62, 4, (game.priceByType[game.currentEvent.level] * 10) / 75);

		break;
	    }

	    case STATE_SUPPLIES:
	    {
		app.drawHeader(g);

		drawOutline(g, rgb(0, 110, 36), rgb(0, 51, 0), rgb(185, 255, 200), new Rect(6, 76, 163, 96));

		font.drawString(g, "Stock", 12, 39, Graphics.TOP | Graphics.LEFT);

		Rect buyMark = new Rect(0, 0, 0, 0);
		String labelText = null;
		// The highlight frame sits over the selected ingredient's icon, spaced 25 pixels apart to
		// match the icon tiles drawn below.
		switch (subIndex)
		{
		    case 0:
			buyMark.x = 62;
			buyMark.y = 57;
			buyMark.w = 19;
			buyMark.h = 19;

			labelText = "Lemons";
			break;
		    case 1:
			buyMark.x = 87;
			buyMark.y = 57;
			buyMark.w = 19;
			buyMark.h = 19;

			labelText = "Ice";
			break;
		    case 2:
			buyMark.x = 112;
			buyMark.y = 57;
			buyMark.w = 19;
			buyMark.h = 19;

			labelText = "Sugar";
			break;
		    case 3:
			buyMark.x = 137;
			buyMark.y = 57;
			buyMark.w = 19;
			buyMark.h = 19;

			labelText = "Cups";
			break;
		}

		font.drawString(g, labelText, 12, 58, Graphics.TOP | Graphics.LEFT);

		// Draw the prices.
		int vofs = 27;

		for (int n = 0; n < 3; ++n)
		{
		    // Each of the three rows shows a package of ingredient subIndex as "amount: price".
		    String amountText = String.valueOf(game.ingredientAmount(subIndex, n)) + ": ";
		    String price = GameMidlet.formatMoney(game.ingredientPrice(subIndex, n), "$", ",", ".", true);

		    font.drawString(g, amountText, 21, 89 + (n * vofs), Graphics.TOP | Graphics.LEFT);
		    font.drawString(g, String.valueOf(price), 21 + font.getStringWidth(amountText), 89 + (n * vofs),
				    Graphics.TOP | Graphics.LEFT);
		}

		// Draw the box around the ingredient we want to buy.
		if (menuIndex != -1)
		    drawOutline(g, rgb(0, 110, 36), rgb(0, 51, 0), rgb(185, 255, 200), new Rect(buyMark.x, buyMark.y, buyMark.w, buyMark.h));
		else
		    drawOutline(g, rgb(0, 110, 36), rgb(244, 243, 119), rgb(244, 243, 119), new Rect(buyMark.x, buyMark.y,
				    buyMark.w, buyMark.h));

		g.setColor(rgb(0, 110, 36));

		// Redraws the frame's bottom edge in the panel colour so the selected icon appears joined
		// to the panel.
		g.drawLine(buyMark.x, buyMark.y + buyMark.h, buyMark.x + buyMark.w, buyMark.y + buyMark.h);

		iconSet.drawTile(g, 62, 57, 0);
		iconSet.drawTile(g, 87, 57, 1);
		iconSet.drawTile(g, 112, 57, 2);
		iconSet.drawTile(g, 137, 59, 3);

		int[] quantities = new int[3];
		int maxWidth = font.getStringWidth("888") + 4;

		// Item boxes.
		Rect[] boxes = new Rect[3];
		boxes[0] = new Rect(81, 84, 70, 25);
		boxes[1] = new Rect(81, 112, 70, 25);
		boxes[2] = new Rect(81, 140, 70, 25);

		for (int n = 0; n < 3; ++n)
		{
		    // Store the amount inserted for each ingredient.
		    quantities[n] = game.allocated(subIndex, n) * game.ingredientAmount(subIndex, n);

		    int value;

		    // Probe whether one more unit can be allocated.
		    if (game.tryAllocate(subIndex, n))
		    {
			game.tryDeallocate(subIndex, n);
			value = quantities[n] + 1;
		    }
		    else
		    {
			value = quantities[n];
		    }

		    drawValueBox(g, quantities[n], false, 0, value,
				 // Surface, border.
				 rgb(37, 226, 28), rgb(0, 51, 0),
				 // Rect.x, Rect.y, Rect.w, Rect.h
				 boxes[n].x, boxes[n].y, boxes[n].w, boxes[n].h,
				 maxWidth,
				 // Is this selected?
				 (menuIndex == n), font, -1);
		}

		break;
	    }

	    case STATE_RECIPE:
	    {
		app.drawFooter(g);

		font.drawString(g, "Recipe", 10, 25, Graphics.TOP | Graphics.LEFT);

		drawOutline(g, rgb(0, 110, 36), rgb(0, 51, 0), rgb(185, 255, 200), new Rect(32, 47, 115, 60));
		drawOutline(g, rgb(0, 110, 36), rgb(0, 51, 0), rgb(185, 255, 200), new Rect(32, 125, 115, 36));

		// The boxes are sized for a four-digit value plus 4 pixels of padding.
		int maxWidth = font.getStringWidth("8888") + 4;

		// First container.
		drawValueBox(g, recipeCups[0], false, 0, 20,
			     rgb(37, 226, 28), rgb(0, 51, 0),
			     55, 50, 82, 25,
			     maxWidth, (menuIndex == 0), font, 0);

		// The middle box shows recipeCups[2], matching menu row 1 and its 0..10 clamp in
		// onSoftKeyReleased.
		drawValueBox(g, recipeCups[2], false, 0, 10,
			     rgb(37, 226, 28), rgb(0, 51, 0),
			     55, 79, 82, 25,
			     maxWidth, (menuIndex == 1), font, 2);

		drawValueBox(g, recipeCups[1], false, 0, 7,
			     rgb(37, 226, 28), rgb(0, 51, 0),
			     55, 130, 82, 25,
			     maxWidth, (menuIndex == 2), font, 1);


		app.tiles.drawTile(g, 35, 67, 5);
		app.tiles.drawTile(g, 35, 133, 3);

		// The pitcher line is computed from the third row's value, recipeCups[1].
		String label = "Cups per pitcher: " + game.scheduler.computeDuration(recipeCups[1]);
		font.drawString(g, label, 16, 107, Graphics.TOP | Graphics.LEFT);

		// Check if we have enough resources to produce some cups.
		if (game.expectedIncome() != Integer.MIN_VALUE)
		{
		    // Swap out the recipeAmounts.
		    byte[] recipeAmounts = game.recipeAmounts;
		    game.recipeAmounts = recipeCups;

		    label = "Cost per cup: "
			    + GameMidlet.formatMoney(game.expectedIncome(), "$", ",", ".", true);
		    font.drawString(g, label, 16, 161, Graphics.TOP | Graphics.LEFT);

		    game.recipeAmounts = recipeAmounts;
		}

		break;
	    }

	    case STATE_PRICE:
	    {
		app.drawFooter(g);

		font.drawString(g, "Price", 16, 28, Graphics.TOP | Graphics.LEFT);
		font.drawString(g, "Advertising", 30, 112, Graphics.TOP | Graphics.LEFT);

		drawOutline(g, rgb(0, 110, 36), rgb(0, 51, 0), rgb(185, 255, 200), new Rect(25, 50, 125, 55));
		drawOutline(g, rgb(0, 110, 36), rgb(0, 51, 0), rgb(185, 255, 200), new Rect(25, 131, 125, 42));

		// Both boxes are sized for the widest value, 2000 formatted as money.
		int maxWidth = font.getStringWidth(GameMidlet.formatMoney(2000, "$", ",", ".", true)) + 4;

		drawValueBox(g, priceCents, true, 0, 500,
			     rgb(37, 226, 28), rgb(0, 51, 0),
			     34, 70, 106, 25,
			     maxWidth, (menuIndex == 0), font, -1);

		drawValueBox(g, adBudget, true, 0, 2000,
			     rgb(37, 226, 28), rgb(0, 51, 0),
			     34, 139, 106, 25,
			     maxWidth, (menuIndex == 1), font, -1);

		// Display the expected profits.
		String label = "Profits: "
			+ GameMidlet.formatMoney(priceCents - game.expectedIncome(), "$", ",", ".", true);
		font.drawString(g, label, 30, 50, Graphics.TOP | Graphics.LEFT);

		break;
	    }

	    case STATE_UPGRADES:
	    {
		app.drawFooter(g);

		String label = null;

		// The tab frame is at x 112 for the location tab and x 130 for the equipment tab; it turns
		// yellow while the tab row (menuIndex 0) is focused.
		int markX = 112;

		switch (subIndex)
		{
		    case 0:
			label = "Location";
			break;
		    case 1:
			label = "Equipment";
			markX += 18;
			break;
		}

		font.drawString(g, label, 13, 36, Graphics.TOP | Graphics.LEFT);

		drawOutline(g, rgb(0, 110, 36), rgb(0, 51, 0), rgb(185, 255, 200), new Rect(6, 56, 163, 116));

		if (menuIndex != 0)
		    drawOutline(g, rgb(0, 110, 36), rgb(0, 51, 0), rgb(185, 255, 200), new Rect(markX, 37, 20, 19));
		else
		    drawOutline(g, rgb(0, 110, 36), rgb(244, 243, 119), rgb(244, 243, 119), new Rect(markX, 37, 20, 19));

		g.setColor(rgb(0, 110, 36));
		// Redraws the tab's bottom edge in the panel colour so the open tab appears joined to the
		// panel.
		g.drawLine(markX, 56, markX + 20, 56);

		iconSet.drawTile(g, 114, 39, 7);
		iconSet.drawTile(g, 132, 39, 6);

		if (subIndex == 0)
		{
		    locationThumb.drawTile(g, 100, 70, locationIndex);

		    drawWrappedText(g, LocationData.locationNames[locationIndex], 13, 58, 117, 20, Graphics.LEFT);
		    drawWrappedText(g, "Price", 13, 80, 117, 20, Graphics.LEFT);
		    drawWrappedText(g, GameMidlet.formatMoney(new LevelConfig(locationIndex).targetScore,
			"$", ",", ".", true), 13, 95, 117, 20, Graphics.LEFT);
		    drawWrappedText(g, "(PerDay)", 13, 109, 117, 20, Graphics.LEFT);

		    drawWrappedText(g, "Popularity", 17, 140, 55, 20, Graphics.LEFT);
		    drawWrappedText(g, "Satisfaction", 88, 140, 55, 20, Graphics.LEFT);

		    // The bars use the browsed location's values, not the current location's, with the
		    // same popularity scaling as setup.
		    LemonadeApp.drawProgressBar(g, 92, 160, 57, 4, game.marginByType[locationIndex]);
		    LemonadeApp.drawProgressBar(g, 17, 160, 57, 4, (game.priceByType[locationIndex] * 10) / 75);

		    g.setColor(0);

		    // The arrow frame turns yellow while the item row is focused; each arrow is drawn only
		    // while there is more to browse in its direction.
		    if (menuIndex == 1)
			g.setColor(rgb(255, 240, 6));

		    g.drawRoundRect(118, 116, 16, 13, 4, 4);

		    if (locationIndex > 0)
			hArrow.drawTile(g, 120, 118, 0 + arrowStates[0]);

		    if (locationIndex < 4)
			hArrow.drawTile(g, 128, 118, 2 + arrowStates[1]);
		}
		else
		{
		    upgradeIcon.drawTile(g, 128, 70, itemIndex);

		    drawWrappedText(g, title, 9, 59, 155, 50, Graphics.LEFT);

		    drawLines(g, (Vector) textLines.elementAt(0), new Rect(9, 101, 155, 70), Graphics.LEFT);

		    drawWrappedText(g, GameMidlet.formatMoney(GameModel.upgradeCosts[itemIndex], "$", ",", ".", true), 9, 143, 83, 10, Graphics.LEFT);

		    g.setColor(0);

		    if (menuIndex == 1)
			g.setColor(rgb(255, 240, 6));

		    g.drawRoundRect(136, 151, 16, 13, 4, 4);

		    if (itemIndex > 0)
			hArrow.drawTile(g, 138, 153, 0 + arrowStates[0]);

		    if (itemIndex < 5)
			hArrow.drawTile(g, 146, 153, 2 + arrowStates[1]);
		}

		break;
	    }

	    case STATE_LOAD:
	    case STATE_STATS:
	    {
		// Draw header.
		String header;

		// The tab frame is at x 99 for Results and x 117 for Stats; the Results icon exists only
		// in the load state.
		int markX = 99;

		if (subIndex == 1)
		{
		    markX += 18;
		    header = "Stats";
		}
		else
		{
		    header = "Results";
		}

		font.drawString(g, header, 12, 10, Graphics.TOP | Graphics.LEFT);

		drawOutline(g, rgb(0, 110, 36), rgb(0, 51, 0), rgb(185, 255, 200), new Rect(8, 30, 159, 140));

		if (menuIndex != 0)
		{
		    drawOutline(g, rgb(0, 110, 36), rgb(0, 51, 0), rgb(185, 255, 200), new Rect(markX, 13, 19, 17));
		}
		else
		    drawOutline(g, rgb(0, 110, 36), rgb(244, 243, 119), rgb(244, 243, 119), new Rect(markX, 13, 19, 17));

		g.setColor(rgb(0, 110, 36));
		g.drawLine(markX, 30, markX + 19, 30);

		if (state == STATE_LOAD)
		    iconSet.drawTile(g, 101, 15, 9);

		iconSet.drawTile(g, 119, 15, 8);

		if (subIndex == 0 && state != STATE_STATS)
		{
		    // The model's bestCategory value picks the tip: 0, 1 and 2 name a complaint, 5 asks
		    // for more customers, and any other value praises the day.
		    int tip = game.bestCategory();

		    String tipString = null;

		    switch (tip)
		    {
			case 0:
			    tipString = "Customers complained about long serving times.";
			    break;

			case 1:
			    tipString = "Customers complained about your pricing.";
			    break;

			case 2:
			    tipString = "Customers complained about your recipe.";
			    break;

			case 5:
			    tipString = "Find a way to attract more customers to your stand.";
			    break;

			default:
			    tipString = "Well done. Can you do better tomorrow?";
			    break;
		    }

		    font.drawString(g, "Cups Sold: " + game.dailySales, 12, 36,
				    Graphics.TOP | Graphics.LEFT);
		    // Missed sales are the sum of the model's two missed-sale counters.
		    font.drawString(g, "You missed " + (game.salesTypeZero + game.salesTypeOne) + " sale(s)",
				    12, 36 + font.getHeight(), Graphics.TOP | Graphics.LEFT);
		    font.drawString(g, "Satisfaction: " + game.salesMarginPercent() + "%",
				    12, 36 + font.getHeight() * 2,
				    Graphics.TOP | Graphics.LEFT);

		    drawWrappedText(g, tipString, 12, 87, 130, 107, Graphics.LEFT);
		}
		else
		{
		    font.drawString(g, "Cash : " + GameMidlet.formatMoney(game.cash, "$", ",", ".", true),
				    12, 36, Graphics.TOP | Graphics.LEFT);
		    font.drawString(g, "Stock : " + GameMidlet.formatMoney(game.totalProfit(), "$", ",", ".", true),
				    12, 36 + font.getHeight(), Graphics.TOP | Graphics.LEFT);
		    font.drawString(g, "Equipment : " + GameMidlet.formatMoney(game.score, "$", ",", ".", true),
				    12, 36 + 2 * font.getHeight(), Graphics.TOP | Graphics.LEFT);
		    // Total adds cash, stock value and equipment; Profit/Loss subtracts the starting
		    // capital. For example, 1500 + 200 + 300 = 2000 total, and 2000 - 1000 = 1000 profit.
		    font.drawString(g, "Total : " + GameMidlet.formatMoney(
				    game.cash + game.totalProfit() + game.score, "$", ",", ".", true), 12, 36 +
				    3 * font.getHeight(), Graphics.TOP | Graphics.LEFT);
		    font.drawString(g, "Capital : " + GameMidlet.formatMoney(game.startingCash,
			"$", ",", ".", true), 12, 36 + 4 * font.getHeight(), Graphics.TOP | Graphics.LEFT);
		    font.drawString(g, "Profit/Loss : " + GameMidlet.formatMoney(game.cash + game.totalProfit()
			    + game.score - game.startingCash, "$", ",", ".", true), 12, 36 + 5 * font.getHeight(),
			    Graphics.TOP | Graphics.LEFT);
		    font.drawString(g, "Total : " + GameMidlet.formatMoney(
		    game.cash + game.totalProfit() + game.score, "$", ",", ".", true), 12, 36 +
					    6 * font.getHeight(), Graphics.TOP | Graphics.LEFT);
		}

		break;
	    }

	    case STATE_GAME_OVER:
	    {
		drawHeader(g);

		drawWrappedText(g, "Challenge finished!", 20, 40, 130, 110, Graphics.LEFT);

		String capital = GameMidlet.formatMoney(game.startingCash, "$", ",", ".", true);

		// Uses the same totals as the stats page, so both screens agree.
		String profit = GameMidlet.formatMoney(game.cash + game.totalProfit()
			+ game.score - game.startingCash, "$", ",", ".", true);

		String total = GameMidlet.formatMoney(game.cash + game.totalProfit()
			+ game.score, "$", ",", ".", true);

		font.drawString(g, "Capital : " + capital, 20, 60 + 1 * font.getHeight(), Graphics.TOP | Graphics.LEFT);
		font.drawString(g, "Profit/Loss : " + profit, 20, 60 + 2 * font.getHeight(), Graphics.TOP | Graphics.LEFT);
		font.drawString(g, "Total : " + total, 20, 60 + 3 * font.getHeight(), Graphics.TOP | Graphics.LEFT);

		break;
	    }

	    case STATE_BANKRUPTCY:
	    {
		drawHeader(g);

		String text0 = "Bankruptcy\n"
			+ "Game over";
		drawWrappedText(g, text0, 20, 40, 130, 110, Graphics.LEFT);

		break;
	    }

	    case STATE_CONFIRM:
		drawHeader(g);

		drawWrappedText(g, message, 20, 40, 130, 110, Graphics.LEFT);

		break;
	}
    }

    /**
     * Draws a framed numeric field: an optional icon on the left, a centred value box of width
     * maxWidth, a decrease arrow while value > min and an increase arrow while value < max. All
     * drawing uses coordinates relative to (x, y), and the same translation is undone at the end.
     */
    private void drawValueBox(Graphics g,				
			      int value,				
			      boolean isMoney,				
			      int min,					
			      int max,					
			      int surface,				
			      int border,				
			      int x,					
			      int y,					
			      int width,				
			      int height,				
			      int maxWidth,				
			      boolean selected,				
			      BitmapFont font,				
			      int icon)					
    {
	g.translate(x, y);

	if (selected)
	{
	    // A selected box overrides the caller's colours with dark green and yellow.
	    surface = rgb(12, 86, 26);
	    border = rgb(244, 243, 119);
	}

	g.setColor(surface);
	g.fillRect(0, 0, width, height);

	g.setColor(border);
	g.drawRect(0, 0, width, height);

	// Space between the right edge of the icon/left edge of the
	// box and the right edge of the surface/left edge of the icon.
	int padding = 2;

	// The vertical placement of the icon is always centered.
	int iconY = height / 2 - app.tiles.getTileHeight() / 2;

	// The width to allocate for the icon.
	int iconWidth = padding + app.tiles.getTileWidth();

	if (icon != -1)
	{
	    app.tiles.drawTile(g, padding, iconY, icon);

	    // Shift the remaining drawing past the icon.
	    g.translate(iconWidth, 0);
	    // When an icon is drawn, the origin moves past it and width shrinks, so the value box is
	    // centred in the space that remains.
	    width -= iconWidth;
	}

	Rect container = new Rect();
	container.w = maxWidth;
	// The value box is one font height plus 4 pixels tall, limited to height - 2. With no icon and
	// width 106, its left edge is 53 - maxWidth / 2.
	container.h = Math.min(font.getHeight() + 4, height - 2);
	container.x = width / 2 - container.w / 2;
	container.y = height / 2 - container.h / 2;

	g.setColor(0x009933);
	g.fillRect(container.x, container.y, container.w, container.h);

	g.setColor(rgb(0, 110, 36));
	g.drawRect(container.x, container.y, container.w, container.h);

	Object amount = null;

	if (isMoney)
	    amount = GameMidlet.formatMoney(value, "$", ",", ".", true);
	else
	    amount = "" + value;

	this.font.drawString(g, (String) amount, container.x + container.w - 2, container.y + container.h / 2 -
		font.getHeight() / 2, Graphics.TOP | Graphics.RIGHT);

	// The rectangle corresponding to the increment/decrement arrow.
	Rect arrowRect = new Rect(-1, -1, 10, 2);

	// The decrease bar is centred in the gap left of the value box: 10 pixels wide, starting at
	// container.x / 2 - 5.
	arrowRect.x = container.x / 2 - arrowRect.w / 2;
	arrowRect.y = height / 2;

	if (selected && priceHeld)
	{
	    arrowRect.x += 1;
	    arrowRect.y += 1;
	}

	if (value > min)
	    fillFrame(g, arrowRect, rgb(244, 243, 119));

	arrowRect.x = -1;
	arrowRect.y = -1;
	arrowRect.w = 10;
	arrowRect.h = 8;

	// Position the arrow between the right edge of the box and the right edge of the surface.
	int boxRight = container.x + container.w;
	// The increase marker is centred in the gap between the value box's right edge and the end of
	// the usable width.
	arrowRect.x = boxRight + (width - boxRight) / 2 - arrowRect.w / 2;
	arrowRect.y = height / 2 - 3;

	if (selected && advertisingHeld)
	{
	    arrowRect.x += 1;
	    arrowRect.y += 1;
	}

	if (value < max)
	    drawMarker(g, arrowRect, rgb(244, 243, 119));

	// Untranslate.
	if (icon != -1)
	    g.translate(-iconWidth, 0);

	g.translate(-x, -y);
    }

    /**
     * Draws a plus-shaped marker inside rect: a 2-pixel horizontal bar across the middle and a
     * 2-pixel vertical bar, with black shading to the right and below. With w 10 and h 8, the bar
     * is at y 3 and the stem at x 4 and 5.
     */
    private static final void drawMarker(Graphics g, Rect rect, int color)
    {
	g.translate(rect.x, rect.y);

	fillFrame(g, new Rect(0, rect.h / 2 - 1, rect.w, 2), color);

	g.setColor(color);
	g.drawLine(rect.w / 2 - 1, 0, rect.w / 2 - 1, rect.h);
	g.drawLine(rect.w / 2, 0, rect.w / 2, rect.h);

	g.setColor(0);

	// Right.
	g.drawLine(rect.w / 2 + 1, 1, rect.w / 2 + 1, rect.h / 2 - 2);
	g.drawLine(rect.w / 2 + 1, rect.h / 2 + 2, rect.w / 2 + 1, rect.h);

	// Bottom.
	g.drawLine(rect.w / 2 - 1, rect.h + 1, rect.w / 2 + 1, rect.h + 1);

	g.translate(-rect.x, -rect.y);
    }

    /**
     * Stacks the given lines from clip.y, one font height apart; for any alignment other than
     * HCENTER, the text is left-aligned at clip.x.
     */
    private void drawLines(Graphics g, Vector lines, Rect clip, int alignment)
    {
	for (int n = 0; n < lines.size(); ++n)
	{
	    if (alignment == Graphics.HCENTER)
	    {
		font.drawString(g, (String) lines.elementAt(n), clip.x + clip.w / 2, clip.y + n * font.getHeight(),
				Graphics.TOP | Graphics.HCENTER);
	    }
	    else
	    {
		font.drawString(g, (String) lines.elementAt(n), clip.x, clip.y + n * font.getHeight(),
				Graphics.TOP | Graphics.LEFT);
	    }
	}
    }

    /**
     * Wraps text into pages sized to the clip and draws each page's lines from y, one font height
     * apart. It returns the page Vector so callers can check how many lines a page used.
     */
    private Vector drawWrappedText(Graphics g, String text, int x, int y, int clipWidth, int clipHeight, int alignment)
    {
	Vector lines = wrapText(text, new Rect(0, 0, clipWidth, clipHeight), font);

	for (int n = 0; n < lines.size(); ++n)
	{
	    Vector line = (Vector) lines.elementAt(n);

	    for (int m = 0; m < line.size(); ++m)
	    {
		if (alignment == Graphics.HCENTER)
		{
		    font.drawString(g, (String) line.elementAt(m), x + clipWidth / 2, y + m * font.getHeight(),
				    Graphics.TOP | Graphics.HCENTER);
		}
		else
		{
		    font.drawString(g, (String) line.elementAt(m), x, y + m * font.getHeight(),
				    Graphics.TOP | Graphics.LEFT);
		}
	    }
	}

	return lines;
    }

    /**
     * Paints the 176 by 24 title bar with its logo and a black rule, then the sunken content box
     * that the menu, help and dialog layouts draw into.
     */
    private void drawHeader(Graphics g)
    {
	g.setColor(rgb(0, 110, 36));
	g.fillRect(0, 0, 176, 24);

	g.setColor(0);
	g.drawLine(0, 24, 176, 24);

	g.drawImage(logoImage, 22, 2, Graphics.TOP | Graphics.LEFT);

	drawSunkenBox(g, rgb(0, 110, 36), rgb(0, 51, 0), rgb(185, 255, 200), new Rect(11, 37, 155, 149));
    }

    /**
     * Highlights one row and draws every label. Rows are one font height tall when all items fit
     * in container.h; otherwise container.h is divided evenly among them. The highlight position
     * comes from the menuIndex field, and x indents each label.
     */
    private void drawMenu(Graphics g, String[] items, Rect container, int index, BitmapFont font, int x)
    {
	Rect view = new Rect(container);

	Rect itemView;

	// Draw the selection backgrounds.
	if ((items.length * font.getHeight()) <= container.h)
	    itemView = new Rect(container.x, container.y + menuIndex * this.font.getHeight(), container.w, font.getHeight());
	else
	{
	    int hInc = container.h / items.length;
	    itemView = new Rect(container.x, container.y + menuIndex * hInc, container.w, hInc);
	}

	g.setColor(0);
	g.fillRect(itemView.x, itemView.y, itemView.w, itemView.h);

	g.setColor(rgb(255, 240, 6));
	g.drawRect(itemView.x, itemView.y, itemView.w, itemView.h);

	// Shifts the text so each label is vertically centred in its row.
	view.y += itemView.h / 2 - font.getHeight() / 2;

	// Draw the menu.
	for (int n = 0; n < items.length; ++n)
	{
	    // A null entry leaves an empty row but still takes up its space.
	    if (items[n] != null)
		font.drawString(g, items[n], view.x + x, view.y, Graphics.TOP | Graphics.LEFT);

	    view.y += itemView.h;
	}
    }

    /**
     * Two-second splash timer, started in setState and polled in onTick.
     */
    private DelayTimer frameTimer;

    /**
     * The state that was active when a confirm dialog opened; Yes performs its action and No
     * returns to it.
     */
    private byte pendingAction;
    private Image background;
    private Image splashImage;
    private String message;
    /**
     * Meaningful only for the new-game confirmation: true for challenge, false for casual.
     */
    boolean confirmYes;

    private TileSheet hArrow;
    private TileSheet vArrow;

    /**
     * Set while a soft key is held, cleared on any release, and read by onTick to dim the button.
     */
    public boolean leftPressed;
    public boolean rightPressed;

    /**
     * Selected row; in supplies, -1 means the ingredient selector row.
     */
    private int menuIndex;
    /**
     * Row count used by cycleOption; -1 marks the scrolling help and about views.
     */
    private int optionCount;

    private String[] titles;
    private String[] texts;
    /**
     * Vector of pages, each a Vector of line Strings, produced by wrapText.
     */
    private Vector textLines;

    /**
     * Pressed flags for the left, right, down and up arrows, in that order; each is added to a
     * tile index.
     */
    private byte[] arrowStates = new byte[4];

    // Guard against repeated keys.
    private boolean advertisingHeld = false;
    private boolean priceHeld = false;

    /**
     * Open tab in upgrades and the results views, or selected ingredient in supplies.
     */
    private int subIndex = 0;
    /**
     * Number of tabs or ingredients subIndex may range over.
     */
    private int itemCount;

    /**
     * Working copy of the recipe, used until Ok copies it into the model.
     */
    private byte[] recipeCups = new byte[3];

    /**
     * Working copies of the cup price and ad budget, used until Ok writes them back.
     */
    private int priceCents;
    private int adBudget;

    private String title;

    /**
     * Browsed upgrade (0 to 5) and browsed location (0 to 4) in the upgrades screen.
     */
    private int itemIndex = 0;
    private int locationIndex = 0;

    /**
     * Current soft-key labels; null or "" hides the button on the next tick.
     */
    public String rightLabel;
    public String leftLabel;
    /**
     * True until the first activation has shown the splash.
     */
    private boolean firstRun = true;

    private TileSheet wIcon;

    private Image logoImage;
    private Image citronImage;
    private TileSheet upgradeIcon;

    private TileSheet locationThumb;
}
