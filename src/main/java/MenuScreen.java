/*
 * Runs every menu screen of the lemonade game as one state machine on a single canvas. onSlot
 * turns key events and the two soft-key options into a next state. setState then unloads all
 * screen text blocks, loads the new screen's strings and images, sets both soft-key labels and
 * asks for a full repaint. onValue records key-down feedback (pressed arrows, pressed soft keys)
 * that onSlot clears again, and onTime ends the splash timer and dims or enables the soft-key
 * labels on each tick. Recipe, price and inventory edits stay local or pending until the left soft
 * key commits them, often through a shared yes/no popup whose returnState says what to commit.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class MenuScreen extends SplashCanvas
{
  /**
   * State codes are only compared for equality, so gaps in the numbering do not matter; each value
   * is distinct.
   */
  public final static byte STATE_MAIN = 0;
  public final static byte STATE_INFO_MAIN = 1;
  private final static byte STATE_SOUND = 2;
  public final static byte STATE_DIFFICULTY = 4;
  private final static byte STATE_DAY_MENU = 6;
  private final static byte STATE_VIEW_INVENTORY = 7;
  private final static byte STATE_SEL_RECIPE = 8;
  private final static byte STATE_SEL_PRICE = 9;
  private final static byte STATE_CHANGE_LEVELS = 10;
  private final static byte STATE_WEEK_SUMMARY = 11;
  private final static byte STATE_START_DAY = 12;
  public final static byte STATE_QUIT = 22;
  private final static byte STATE_YES_NO_POPUP = 17;
  private final static byte STATE_DAY_SUMMARY = 13;
  private final static byte STATE_ABOUT = 16;
  public final static byte STATE_GAME_OVER = 20;
  private final static byte STATE_SPLASH = 18;
  private final static byte STATE_GAME_COMPLETE = 19;

  //returnState of a popup that only shows a message and has no way back
  private final static byte RETURN_NONE = 14;

  /**
   * These negative codes cannot collide with Canvas game actions or KEY_NUM codes, which are
   * positive, so one int parameter can carry either a soft key or a key in onValue and onSlot.
   */
  private final static int OPTION_TITLE_LEFT = -9996;
  private final static int OPTION_TITLE_RIGHT = -9997;

  /**
   * Multiplied by 100 when the Stopwatch is built, giving it 2500.
   */
  private final static byte SPLASH_TIME = 25;

  /**
   * Stays -1 until the first setState; onFlag treats -1 as "no screen shown yet" when picking the
   * summary screen after a day.
   */
  private byte state= -1;
  private GameState game;
  private boolean firstRun=true;
  private Sprite leftArrow, rightArrow, upgradeIcon, iconSheet, upgradesButton;
  private Image backgroundImage;
  private Image splashImage;
  private Image logoImage;
  /**
   * pageNumber picks the info page (0..9), pageIndex the wrapped paragraph shown on info and about
   * pages, itemCount the number of rows moveCursor cycles through, and maxItems the total rows for
   * the main list's scrolling.
   */
  private int pageNumber, pageIndex, itemCount, maxItems;
  /**
   * Added to selected on the main list to find the chosen action; moveCursor resets it to 0
   * whenever it leaves 0..maxItems-itemCount.
   */
  private int scrollOffset;

  private LemonadeApp app;
  private TextRenderer textRenderer;

  private String pageTitle;
  private Vector pageLines;
  private String[] pageTitles;
  private String[] pageBodies;

  /**
   * Pressed flags for the left, right, down and up arrows, in that order. A value of 1 is added to
   * the sprite frame number so the pressed frame is drawn; onValue sets a flag and onSlot clears
   * it.
   */
  private byte[] arrowFlags = new byte[4];
  private Stopwatch timer;
  /**
   * Set by RIGHT (upHeld) and LEFT (sliderFocus) in onValue on the recipe and price screens;
   * drawSlider shifts the matching increase or decrease mark by one pixel while set, and onSlot
   * clears both after the value changes.
   */
  private boolean upHeld = false;
  private boolean sliderFocus = false;
  /**
   * listIndex is the selected tab (inventory item kind, location or upgrade tab, report or
   * finances) and listSize the number of tabs; setState sets both per screen.
   */
  private int listSize;
  private int listIndex = 0;
  /**
   * Recipe being edited, in the same order as game.slotTargets; it is written back only when the left
   * soft key confirms.
   */
  private byte[] values = new byte[3];
  /**
   * comboCount counts how many keys of the inventory key sequence have matched so far;
   * comboPending marks that the current key matched, and any other key resets the count to 0.
   */
  private byte comboCount = 0;
  private boolean comboPending = false;
  /**
   * Editable copies of game.cupPrice and game.advertisingSpend; onSlot clamps priceCents to 0..500
   * in steps of 10 and adBudget to 0..2000 in steps of 100.
   */
  private int priceCents, adBudget;
  /**
   * itemIndex is the shown upgrade (0..5) and subIndex the shown location (0..4); subIndex is
   * reset to 0 when the day menu is left for the main menu.
   */
  private int itemIndex = 0, subIndex = 0;
  /**
   * Set by onValue when a soft key goes down, read by onTime to add the pressed bit to that label,
   * and cleared at the start of every onSlot call.
   */
  public boolean titleLeftPressed;
  public boolean titleRightPressed;
  private String message;
  public String locationName, altTitle;
  /**
   * -1 means no intro sound is loaded; onFlag loads it only on the first run with music enabled,
   * and resets it to -1 after releasing all sounds.
   */
  public int musicId = -1;
  /**
   * Labels of the left (title) and right (subtitle) soft keys; null or " " is shown as a blank,
   * disabled label.
   */
  public String title, subtitle;
  /**
   * For a difficulty popup, picks the mode the popup starts on confirmation: true starts mode 1,
   * false mode 0.
   */
  public boolean confirmed;
  /**
   * Screen the yes/no popup belongs to: onSlot goes back to it on the right soft key and uses it
   * to decide what to commit on the left soft key.
   */
  private byte returnState;
  public int mainMusicId;
  private Sprite locationThumb;
  /**
   * Messages read once in the constructor; indexes 0 to 14 are used for popups, warnings and the
   * location goal note.
   */
  private String[] strings;
  /**
   * Cursor row on the current screen; the inventory screen also uses -1 for its tab row of item
   * icons.
   */
  private int selected;

  public MenuScreen(LemonadeApp app, GameState game, boolean run, TextRenderer textRenderer, Sprite icon)
  {
    this.app = app;
    this.game = game;
    this.firstRun = run;
    this.textRenderer = textRenderer;
    iconSheet = icon;
    if (firstRun)
    {
      // The timer exists only on a first run, and STATE_SPLASH is only entered on a first run, so
      // setState can start it and onTime can test it without further checks.
      timer = new Stopwatch(SPLASH_TIME * 100);
    }

    //Store menu Strings
    SplashCanvas.ensureLoaded(LemonadeApp.offsetCustomers, null);
    // Block 4 is loaded with offsetCustomers as its base, then selected so getValue(0) reads the
    // message array kept in strings.
    SplashCanvas.ensureLoaded((short)4, new short []{LemonadeApp.offsetCustomers});
    SplashCanvas.selectBlock((short)4);
    strings = (String [])SplashCanvas.getValue((short)0);

    //Store app title, status text, and currency
    SplashCanvas.ensureLoaded(LemonadeApp.offsetTitle, null);
    // Block 10 is loaded on top of offsetTitle and offsetDay; it is also the block setState
    // reselects before reading soft-key labels.
    SplashCanvas.ensureLoaded(LemonadeApp.offsetDay, null);
    SplashCanvas.ensureLoaded((short)10, new short []{LemonadeApp.offsetTitle, LemonadeApp.offsetDay});
    SplashCanvas.selectBlock((short)10);
    app.appTitle = SplashCanvas.getString((short)0);
    app.statusText = SplashCanvas.getString((short)1);
    app.currencySymbol = SplashCanvas.getString((short)2);
  }

  /**
   * Called with true when the canvas is shown and false when it is hidden: showing loads images,
   * sounds and the first state, hiding drops every image reference and releases all sounds.
   */
  public void onFlag(boolean shown)
  {
    if (shown)
    {
      backgroundImage = GameMidlet.loadImage("Background.png");
      Image hArrow = GameMidlet.loadImage("HArrow.png");
      Image vArrow = GameMidlet.loadImage("VArrow.png");
      // Each arrow sheet is split into four equal frames; paintContent draws frames 0 and 1 for
      // one direction and 2 and 3 for the other, adding the arrowFlags value to show the pressed
      // frame.
      leftArrow = new Sprite(this, hArrow, hArrow.getWidth()/4, hArrow.getHeight());
      rightArrow = new Sprite(this, vArrow, vArrow.getWidth()/4, vArrow.getHeight());

      // The six-frame sheet may already exist, since setState for the day menu can create it as
      // well; it is drawn with the weather value as frame.
      if (upgradeIcon == null)
      {
        Image icon = GameMidlet.loadImage("WIcone.png");
        upgradeIcon = new Sprite(this, icon,
          icon.getWidth()/6, icon.getHeight());
      }

      logoImage = GameMidlet.loadImage("Logo.png");
      mainMusicId = GameMidlet.getInstance().loadSound("eod.mid");
      // On the first show the soft keys are blanked and the splash starts; intro music plays only
      // when the music setting (tutorialFlag[0]) is 1. firstRun is cleared so later shows take the
      // else branch.
      if (firstRun)
      {
        splashImage = GameMidlet.loadImage("Splash.png");
        setMessageRect(0, " ", LevelData.leftButton, 0);
        setMessageRect(1, " ", LevelData.rightButton, 0);
        firstRun = false;
        setState(STATE_SPLASH);
        if (game.tutorialFlag[0] == 1)
        {
          musicId = GameMidlet.getInstance().loadSound("intro.mid");
          GameMidlet.getInstance().setVolume(musicId, 50);
          GameMidlet.getInstance().play(musicId, 1, 1);
        }
      }
      else
      {
        splashImage = null;
        selected = 0;
        // stopReason tells why the play screen returned: 1 shows the day summary, but only if no
        // screen was set yet or the last one was STATE_START_DAY; 2 shows game over and 3 the
        // completion screen; other values keep the current screen.
        switch(game.stopReason)
        {
          case 1: if (state == -1 || state == STATE_START_DAY) setState(STATE_DAY_SUMMARY); break;
          case 2: setState(STATE_GAME_OVER); break;
          case 3: setState(STATE_GAME_COMPLETE); break;
          default: break;
        }
      }
    }
    else
    {
      // Hiding frees per-screen images; setState and the next onFlag(true) create them again when
      // needed.
      backgroundImage = null;

      leftArrow = null;
      rightArrow = null;
      upgradeIcon = null;
      upgradesButton = null;
      logoImage = null;
      splashImage = null;
      locationThumb = null;

      GameMidlet.getInstance().releaseAll();
      musicId = -1;
    }
  }

  /**
   * Called every tick with the elapsed time. While the splash runs, only timer expiry matters;
   * after that, each tick recomputes the soft-key flags from the current state and selection.
   */
  public void onTime(long delta)
  {
    if (timer != null && timer.isExpired(delta))
    {
      // Stopping the timer keeps this branch from firing again on later ticks.
      timer.stop();
      setState(STATE_MAIN);
      setMessageRect(0, title, LevelData.leftButton, 5);
      setMessageRect(1, subtitle, LevelData.rightButton, -2);
    }
    else
    {
      if (state == STATE_SPLASH) return;
      //Bit 4 is cleared when the action is unavailable, bit 1 for a blank label; bit 2 shows the key pressed
      int bufLeft = 5 | (titleLeftPressed ? 2 : 0);
      int bufRight = 5 | (titleRightPressed ? 2 : 0);

      if (state == STATE_CHANGE_LEVELS && listIndex == 0)
      {
        // A LevelConfig for the shown location is built only to ask whether switching to it is
        // allowed; the same test decides in onSlot whether the popup opens.
        LevelConfig selLevel = new LevelConfig(subIndex);
        if (!game.canSwitchLevel(selLevel)) bufLeft&=~4;
        selLevel = null;
      }
      else if (state == STATE_CHANGE_LEVELS && listIndex == 1)
      {
        if (!game.canUnlock(itemIndex)) bufLeft&=~4;
      }
      else if (state == STATE_VIEW_INVENTORY)
      {
        // Buying is offered only while the pending purchases have a positive total, matching the
        // check in onSlot.
        if (game.computeTotalValue() <= 0) bufLeft&=~4;
      }
      else if (state == STATE_DIFFICULTY)
      {
        // Resume rows 2 and 3 are dimmed when the matching unlockFlags entry is 0, the same
        // condition under which onSlot stays on this screen.
        if (selected == 2 && game.unlockFlags[0] == 0) bufLeft&=~4;
        else if (selected == 3 && game.unlockFlags[1] == 0) bufLeft&=~4;
      }
      // A missing or blank label is normalised to " " and loses bit 1 so it is drawn blank.
      if (title == null || title.equals(" ")){title = " "; bufLeft&=~1;}
      if (subtitle == null || subtitle.equals(" ")){subtitle = " "; bufRight&=~1;}
      setMessageRect(0, title, LevelData.leftButton, bufLeft);
      setMessageRect(1, subtitle, LevelData.rightButton, bufRight);
    }
  }

  /**
   * Handles the key-down side of input: soft keys only mark themselves pressed and repaint their
   * label area, arrow keys set pressed flags for the current screen. onSlot does the actual action
   * and clears these flags.
   */
  public void onValue(int option)
  {
    switch(option)
    {
      case OPTION_TITLE_RIGHT:
      titleRightPressed = true;
      // The repaint area is one pixel larger than the button in each direction, presumably to
      // include its outline; the same pattern appears for every label repaint.
      addDirtyArea(LevelData.rightButton.left, LevelData.rightButton.top, LevelData.rightButton.width+1, LevelData.rightButton.height+1);
      return;
      case OPTION_TITLE_LEFT:
      titleLeftPressed = true;
      addDirtyArea(LevelData.leftButton.left, LevelData.leftButton.top, LevelData.leftButton.width+1, LevelData.leftButton.height+1);
      return;
    }
    // Soft-key codes returned above, so only game actions reach this switch.
    switch(state)
    {
      case STATE_MAIN:
      case STATE_INFO_MAIN:
      case STATE_ABOUT:
      {
        switch(option)
        {
          case Canvas.UP:
          arrowFlags[3]=1;
          markFullDirty();
          break;
          case Canvas.LEFT:
          arrowFlags[0]=1;
          markFullDirty();
          break;
          case Canvas.RIGHT:
          arrowFlags[1]=1;
          markFullDirty();
          break;
          case Canvas.DOWN:
          arrowFlags[2]=1;
          markFullDirty();
          break;
        }
      }
      break;
      case STATE_SEL_RECIPE:
      case STATE_SEL_PRICE:
      {
        switch(option)
        {
          case Canvas.LEFT:
          // On the slider screens LEFT and RIGHT only move the decrease or increase mark; the
          // value itself changes in onSlot.
          sliderFocus = true;
          break;
          case Canvas.RIGHT:
          upHeld = true;
          break;
        }
        markFullDirty();
      }
      break;
      case STATE_CHANGE_LEVELS:
      // Change-levels arrows are marked pressed only when row 1 (the location or upgrade chooser)
      // is selected.
      if (selected == 1)
      {
        switch(option)
        {
          case Canvas.LEFT:
          arrowFlags[0]=1;
          markFullDirty();
          break;
          case Canvas.RIGHT:
          arrowFlags[1]=1;
          markFullDirty();
          break;
        }
      }
      break;
      default:
      break;
    }
  }

  /**
   * Handles a completed key press: it computes newState from the current state and the key,
   * applying side effects such as saving, buying or editing, and calls setState once at the end if
   * the state changed.
   */
  public void onSlot(int key)
  {
    // Starting with the current state means any unhandled key leaves the screen as it is.
    byte newState=state;
    titleLeftPressed = false;
    titleRightPressed = false;
    switch(state)
    {
      case STATE_MAIN:
      switch(key)
      {
        case OPTION_TITLE_LEFT:
        // moveCursor keeps scrollOffset at 0 here because itemCount equals maxItems (5), so this
        // is the selected row; rows 0..4 map to play, sound, info, about and quit, like number
        // keys 1..5.
        switch(selected+scrollOffset)
        {
          case 0:newState = STATE_DIFFICULTY; break;
          case 1:newState = STATE_SOUND; break;
          case 2:newState = STATE_INFO_MAIN; break;
          case 3:newState = STATE_ABOUT; break;
          case 4:newState = STATE_QUIT; break;
        }
        break;
        case Canvas.UP:
        moveCursor(key);
        arrowFlags[3]=0;
        markFullDirty();
        break;
        case Canvas.DOWN:
        moveCursor(key);
        arrowFlags[2]=0;
        markFullDirty();
        break;
        case Canvas.KEY_NUM1:
        newState = STATE_DIFFICULTY; break;
        case Canvas.KEY_NUM2:
        newState = STATE_SOUND; break;
        case Canvas.KEY_NUM3:
        newState = STATE_INFO_MAIN; break;
        case Canvas.KEY_NUM4:
        newState = STATE_ABOUT; break;
        case Canvas.KEY_NUM5:
        newState = STATE_QUIT; break;
      }
      break;
      case STATE_INFO_MAIN:
      case STATE_ABOUT:
      switch(key)
      {
        case OPTION_TITLE_RIGHT:
        newState = STATE_MAIN;
        break;
        case Canvas.UP:
        // UP and DOWN move through the paragraphs of the current page held in pageLines; the
        // arrows drawn in paintContent follow the same bounds.
        if (pageIndex > 0)
        {
          pageIndex--;
          addDirtyArea(11,37,156,150);
        }
        arrowFlags[3]=0;
        markFullDirty();
        break;
        case Canvas.LEFT:
        // The about page has a single text, so LEFT and RIGHT change pages only on the info
        // screens. The pressed arrow is cleared on both.
        arrowFlags[0]=0;
        if (state == STATE_ABOUT) break;
        // Changing page resets pageIndex and rewraps the new body into the same box paintContent
        // draws it in.
        if (pageNumber > 0)
        {
          pageIndex = 0;
          pageNumber--;
          pageTitle = pageTitles[pageNumber];
          pageLines = SplashCanvas.wrapText(pageBodies[pageNumber], new Rect(16, 75, 145, 105), textRenderer);
          addDirtyArea(11,37,156,150);
        }
        markFullDirty();
        break;
        case Canvas.RIGHT:
        arrowFlags[1]=0;
        if (state == STATE_ABOUT) break;
        // Pages 0 to 9 are reachable, so pageTitles and pageBodies need at least ten entries.
        if (pageNumber < 9)
        {
          pageIndex = 0;
          pageNumber++;
          pageTitle = pageTitles[pageNumber];
          pageLines = SplashCanvas.wrapText(pageBodies[pageNumber], new Rect(16, 75, 145, 105), textRenderer);
          addDirtyArea(11,37,156,150);
        }
        markFullDirty();
        break;
        case Canvas.DOWN:
        if (pageIndex < pageLines.size() - 1)
        {
          pageIndex++;
          addDirtyArea(11,37,156,150);
        }
        arrowFlags[2]=0;
        markFullDirty();
        break;
      }
      break;
      case STATE_SOUND:
      switch(key)
      {
        // Confirming saves record 4 before returning to the main menu; LEFT and RIGHT only change
        // the flag and the music.
        case OPTION_TITLE_LEFT:
        game.loadOrSaveRecord(false, 4);
        newState = STATE_MAIN;
        break;
        case Canvas.LEFT:
        game.tutorialFlag[0] = 0;
        // Sounds are stopped only if some music id was loaded.
        if (musicId != -1 || mainMusicId != -1) GameMidlet.getInstance().stopAll();
        markFullDirty();
        break;
        case Canvas.RIGHT:
        //Turns the flag on and starts music
        game.tutorialFlag[0] = 1;
        GameMidlet.getInstance().setVolume(mainMusicId, 50);
        GameMidlet.getInstance().play(mainMusicId, 1, 2);
        markFullDirty();
        break;
      }
      break;
      case STATE_DIFFICULTY:
      // titleRightPressed is already cleared at the start of onSlot.
      if (key == OPTION_TITLE_RIGHT)
      {
        titleRightPressed = false;
        newState = STATE_MAIN;
      }
      else if (key == Canvas.KEY_NUM1 || (key == OPTION_TITLE_LEFT && selected == 0))
      {
        // When unlockFlags[0] is 1 the popup with strings[12] asks first; confirming it later runs
        // startGame(0) because confirmed is false. Otherwise mode 0 starts at once, the flag is
        // cleared and record 1 saved.
        if (game.unlockFlags[0] == 1)
        {
          message = strings[12];
          returnState = STATE_DIFFICULTY;
          newState = STATE_YES_NO_POPUP;
          confirmed=false;
        }
        else
        {
          game.startGame((byte)0);
          game.unlockFlags[0]=0;
          game.loadOrSaveRecord(false, 1);
          newState = STATE_DAY_MENU;
        }
      }
      else if (key == Canvas.KEY_NUM2 || (key == OPTION_TITLE_LEFT && selected == 1))
      {
        // Hard mode asks first only when GameState.hardMode is also true.
        if (game.unlockFlags[1] == 1 && GameState.hardMode)
        {
          message = strings[12];
          returnState = STATE_DIFFICULTY;
          newState = STATE_YES_NO_POPUP;
          confirmed=true;
        }
        else
        {
          game.startGame((byte)1);
          game.unlockFlags[1]=0;
          game.loadOrSaveRecord(false, 1);
          newState = STATE_DAY_MENU;
        }
      }
      else if (key == Canvas.KEY_NUM3 || (key == OPTION_TITLE_LEFT && selected == 2))
      {
        // Resume rows load record 2 or 3 only when the matching flag is set; the loaded stopReason
        // then decides between game over, completion and the day menu.
        if (game.unlockFlags[0] == 0) newState = STATE_DIFFICULTY;
        else
        {
          game.loadOrSaveRecord(true, 2);
          switch (game.stopReason)
          {
            case 2: newState = STATE_GAME_OVER; break;
            case 3: newState = STATE_GAME_COMPLETE; break;
            default: newState = STATE_DAY_MENU;
          }
        }
      }
      else if (key == Canvas.KEY_NUM4 || (key == OPTION_TITLE_LEFT && selected == 3))
      {
        if (game.unlockFlags[1] == 0) newState = STATE_DIFFICULTY;
        else
        {
          game.loadOrSaveRecord(true, 3);
          switch (game.stopReason)
          {
            case 2: newState = STATE_GAME_OVER; break;
            case 3: newState = STATE_GAME_COMPLETE; break;
            default: newState = STATE_DAY_MENU;
          }
        }
      }
      else
      {
        switch(key)
        {
          case Canvas.UP:
          case Canvas.DOWN:
          // Both UP and DOWN wrap through the four rows with modular arithmetic in moveCursor.
          moveCursor(key);
          addDirtyArea(29,95,119,66);
          addDirtyArea(LevelData.leftButton.left, LevelData.leftButton.top, LevelData.leftButton.width+1, LevelData.leftButton.height+1);
          break;
        }
      }
      break;
      case STATE_DAY_MENU:
      switch(key)
      {
        case OPTION_TITLE_RIGHT:
        // Leaving the day menu saves record 2 in mode 0 and record 3 otherwise; the same choice
        // follows every commit on the day-menu screens.
        if (game.mode == 0)
        {
          game.loadOrSaveRecord(false, 2);
        }
        else
        {
          game.loadOrSaveRecord(false, 3);
        }
        subIndex = 0;
        newState = STATE_MAIN;
        break;
        case OPTION_TITLE_LEFT:
        switch (selected)
        {
          case 0: newState = STATE_VIEW_INVENTORY; break;
          case 1: newState = STATE_SEL_RECIPE; break;
          case 2: newState = STATE_SEL_PRICE; break;
          case 3: newState = STATE_CHANGE_LEVELS; break;
          case 4: newState = STATE_WEEK_SUMMARY; break;
          // Starting the day needs every recipe slot stocked, at least one of slot 3, and enough
          // money for the goal, for advertising and for both together; otherwise a message-only
          // popup explains the first failing check.
          case 5:
          {
            int totalDone = 1;
            for (int inc = 0 ; inc < 3 ; inc++)
            {
              // totalDone stays 1 only while every slot meets its target. Example: targets {4,2,3}
              // and totals {5,2,1} leave it 1 after slots 0 and 1 and turn it 0 at slot 2.
              totalDone = (totalDone != 0 && game.getSlotTotal(inc) >= game.slotTargets[inc]) ? 1 : 0;
            }
            int hasAd = (totalDone != 0 && game.getSlotTotal(3) >= 1) ? 1 : 0;
            boolean canAfford = game.money >= game.advertisingSpend;
            boolean canMeetGoal = game.money >= game.level.goalScore;
            // Example: money 100, goal 60, advertisingSpend 50 passes the two checks above but fails
            // this one, giving strings[0] + strings[3].
            boolean canMeetBoth = game.money >= game.level.goalScore + game.advertisingSpend;
            if (hasAd != 0 && canAfford && canMeetGoal && canMeetBoth)
            {
              newState = STATE_START_DAY;
            }
            else
            {
              newState = STATE_YES_NO_POPUP;
              // A blank right label and RETURN_NONE make the popup close only through the left
              // soft key, which goes back to the day menu without committing anything.
              subtitle = " ";
              returnState = RETURN_NONE;
              // Only the first failing check sets the message, in this order: slots, goal,
              // advertisingSpend, combined.
              if (hasAd == 0) message = strings[4];
              else if (!canMeetGoal) message = strings[0] + strings[2];
              else if (!canAfford) message = strings[0] + strings[1];
              else if (!canMeetBoth) message = strings[0] + strings[3];
            }
          }
          break;
        }
        break;
        case Canvas.UP:
        case Canvas.DOWN:
        moveCursor(key);
        addDirtyArea(6,63,88,201);
        break;
        case Canvas.KEY_NUM1: newState = STATE_VIEW_INVENTORY; break;
        case Canvas.KEY_NUM2: newState = STATE_SEL_RECIPE; break;
        case Canvas.KEY_NUM3: newState = STATE_SEL_PRICE; break;
        case Canvas.KEY_NUM4: newState = STATE_CHANGE_LEVELS; break;
        case Canvas.KEY_NUM5: newState = STATE_WEEK_SUMMARY; break;
        case Canvas.KEY_NUM6:
        // Moving the cursor to row 6 and rerunning the left soft key reuses the start-day checks;
        // the early return skips the outer setState, since the inner call already made the change.
        selected = 5;
        onSlot(OPTION_TITLE_LEFT);
        return;
      }
      break;
      case STATE_VIEW_INVENTORY:
      switch(key)
      {
        // Leaving without confirming drops every pending purchase.
        case OPTION_TITLE_RIGHT:
        game.clearPending();
        newState = STATE_DAY_MENU;
        break;
        case OPTION_TITLE_LEFT:
        // The popup message embeds the formatted total; confirming it in the popup calls
        // game.commitPending.
        if (game.computeTotalValue() > 0)
        {
          newState = STATE_YES_NO_POPUP;
          returnState = STATE_VIEW_INVENTORY;
          message = strings[10]+
            GameMidlet.formatCents(game.computeTotalValue(),
              app.currencySymbol, ",", ".",
              true) + strings[11];
        }
        break;
        case Canvas.UP:
        // Rows run -1 (tab row) then 0..2 (pack sizes); UP from -1 wraps to row 2 and UP from row
        // 0 goes to the tab row, with the repaint areas covering the slider that lost or gained
        // focus.
        if (selected == -1)
        {
          selected = 2;
          addDirtyArea(83,145,71,26);
          showHint();
        }
        else
        {
          if (selected > 0)
          {
            moveCursor(key);
            addDirtyArea(6,81,164,97);
          }
          else
          {
            selected = -1;
            addDirtyArea(83,89,71,26);
            showHint();
          }
        }
        break;
        case Canvas.LEFT:
        addDirtyArea(LevelData.leftButton.left, LevelData.leftButton.top, LevelData.leftButton.width+1, LevelData.leftButton.height+1);
        // On the tab row LEFT and RIGHT change the item kind within 0..listSize-1; on a pack row
        // they remove or add one pending pack of that size.
        if (selected == -1)
        {
          if (listIndex > 0)
          {
            listIndex--;
            showHint();
          }
        }
        else game.tryRemovePending(listIndex, selected);
        addDirtyArea(6,81,164,97);
        break;
        case Canvas.RIGHT:
        addDirtyArea(LevelData.leftButton.left, LevelData.leftButton.top, LevelData.leftButton.width+1, LevelData.leftButton.height+1);
        if (selected == -1)
        {
          if (listIndex < (listSize - 1) )
          {
            listIndex++;
            showHint();
          }
        }
        else game.tryAddPending(listIndex, selected);
        addDirtyArea(6,81,164,97);
        break;
        case Canvas.DOWN:
        // DOWN mirrors UP: -1 goes to row 0 and row 2 wraps to the tab row.
        if (selected == -1)
        {
          selected = 0;
          addDirtyArea(83,89,71,26);
          showHint();
        }
        else
        {
          if (selected < 2)
          {
            moveCursor(key);
            addDirtyArea(6,81,164,97);
          }
          else
          {
            selected = -1;
            addDirtyArea(83,145,71,26);
            showHint();
          }
        }
        break;
        //Key sequence 7, 5, 8, 9 sets the money to 4000000
        case Canvas.KEY_NUM5:
        if (comboCount == 1) comboPending = true;
        break;
        case Canvas.KEY_NUM7:
        if (comboCount == 0) comboPending = true;
        break;
        case Canvas.KEY_NUM8:
        if (comboCount == 2) comboPending = true;
        break;
        case Canvas.KEY_NUM9:
        if (comboCount == 3) game.money = 4000000;
        break;
      }
      // Example: 7 raises the count from 0 to 1, 5 to 2, 8 to 3, and 9 at count 3 sets the money;
      // since 9 never sets comboPending, the count then returns to 0.
      if (comboPending)
      {
        comboCount++;
        comboPending = false;
      }
      else comboCount=0;
      break;
      case STATE_SEL_RECIPE:
      case STATE_SEL_PRICE:
      switch(key)
      {
        // The right soft key leaves without writing back values, priceCents or adBudget, so edits
        // are discarded.
        case OPTION_TITLE_RIGHT:
        addDirtyArea(LevelData.rightButton.left, LevelData.rightButton.top, LevelData.rightButton.width+1, LevelData.rightButton.height+1);
        newState = STATE_DAY_MENU;
        break;
        case OPTION_TITLE_LEFT:
        if (state == STATE_SEL_RECIPE)
        {
          // Copies only values.length (three) entries back into the game's recipe.
          System.arraycopy(values, 0, game.slotTargets, 0, values.length);
        }
        else
        {
          // The price screen commits both values. advertisingSpend is stored as a short, which the
          // 0..2000 clamp keeps in range.
          game.cupPrice = priceCents;
          game.advertisingSpend = (short)adBudget;
        }
        addDirtyArea(LevelData.leftButton.left, LevelData.leftButton.top, LevelData.leftButton.width+1, LevelData.leftButton.height+1);
        newState = STATE_DAY_MENU;
        if (game.mode == 0)
        {
          game.loadOrSaveRecord(false, 2);
        }
        else
        {
          game.loadOrSaveRecord(false, 3);
        }
        break;
        case Canvas.UP:
        case Canvas.DOWN:
        {
          moveCursor(key);
          // Only the two boxes whose highlight changes are repainted; the price screen uses its
          // own box positions.
          if (state == STATE_SEL_RECIPE)
          {
            addDirtyArea(32,47,115,60);
            addDirtyArea(32,47+83,115,36);
          }
          else
          {
            addDirtyArea(25,50,125,55);
            addDirtyArea(25,81+50,125,42);
          }
        }
        break;
        case Canvas.LEFT:
        case Canvas.RIGHT:
        {
          if (state == STATE_SEL_RECIPE)
          {
            int inc = (key == Canvas.LEFT ? -1 : 1);
            // Rows map to the recipe out of array order: row 0 edits values[0] (0..20), row 1
            // edits values[2] (0..10) and row 2 edits values[1] (0..7), the same order
            // paintContent draws the sliders in.
            if (selected == 0)
            {
              values[0]+=inc;
              if (values[0] < 0) values[0] = 0;
              else if (values[0] > 20) values[0] = 20;
            }
            else if (selected == 1)
            {
              values[2]+=inc;
              if (values[2] < 0) values[2] = 0;
              else if (values[2] > 10) values[2] = 10;
            }
            else if (selected == 2)
            {
              values[1]+=inc;
              if (values[1] < 0) values[1] = 0;
              else if (values[1] > 7) values[1] = 7;
            }
          }
          else
          {
            if (selected == 0)
            {
              // Price moves in steps of 10 and is clamped; example: 500 + 10 = 510 is set back to
              // 500.
              int inc = (key == Canvas.LEFT ? -10 : 10);
              priceCents+=inc;
              if (priceCents < 0) priceCents = 0;
              else if (priceCents > 500) priceCents = 500;
              addDirtyArea(30,50,106,10);
            }
            else if (selected == 1)
            {
              // Advertising moves in steps of 100; example: 1950 + 100 = 2050 is clamped to 2000.
              int inc = (key == Canvas.LEFT ? -100 : 100);
              adBudget+=inc;
              if (adBudget < 0) adBudget = 0;
              else if (adBudget > 2000) adBudget = 2000;
            }
          }
          // Clearing both flags returns the pressed marks to their rest position on the next
          // paint.
          sliderFocus = false;
          upHeld = false;
          if (state == STATE_SEL_RECIPE)
          {
            markFullDirty();
          }
          else
          {
            addDirtyArea(34,70,106,25);
            addDirtyArea(34,139,106,25);
          }
        }
        break;
      }
      break;
      case STATE_CHANGE_LEVELS:
      case STATE_WEEK_SUMMARY:
      case STATE_DAY_SUMMARY:
      // The three screens share handling; only the change-levels screen moves the cursor and opens
      // popups, and the week summary shows a single fixed tab.
      if (state == STATE_CHANGE_LEVELS)
      {
        addDirtyArea(LevelData.leftButton.left, LevelData.leftButton.top, LevelData.leftButton.width+1, LevelData.leftButton.height+1);
      }
      switch(key)
      {
        case OPTION_TITLE_RIGHT:
        // The summaries leave only through the left soft key; their right label is blank.
        if (state == STATE_CHANGE_LEVELS) newState = STATE_DAY_MENU;
        break;
        case OPTION_TITLE_LEFT:
        addDirtyArea(LevelData.leftButton.left, LevelData.leftButton.top, LevelData.leftButton.width+1, LevelData.leftButton.height+1);
        newState = STATE_DAY_MENU;
        // Tab 0 offers a move to the shown location, tab 1 buying the shown upgrade; the message
        // includes the name or title and the formatted price, and when the action is not allowed
        // the screen stays put.
        if (state == STATE_CHANGE_LEVELS && listIndex == 0)
        {
          LevelConfig selLevel = new LevelConfig(subIndex);
          if (game.canSwitchLevel(selLevel))
          {
            newState = STATE_YES_NO_POPUP;
            returnState = STATE_CHANGE_LEVELS;
            message = strings[5] + ((String[])getValue((short)7))[subIndex] + strings[6] +
              GameMidlet.formatCents(new LevelConfig(subIndex).goalScore,
                app.currencySymbol, ",", ".", true) + strings[7];
          }
          else newState = STATE_CHANGE_LEVELS;
        }
        else if (state == STATE_CHANGE_LEVELS && listIndex == 1)
        {
          if (game.canUnlock(itemIndex))
          {
            newState = STATE_YES_NO_POPUP;
            returnState = STATE_CHANGE_LEVELS;
            message = strings[8] + pageTitle +
              strings[6] + GameMidlet.formatCents(
                GameState.unlockCosts[itemIndex], app.currencySymbol, ",", ".", true
              ) + strings[9];
          }
          else newState = STATE_CHANGE_LEVELS;
        }
        break;
        case Canvas.UP:
        case Canvas.DOWN:
        if (state == STATE_CHANGE_LEVELS)
        {
          moveCursor(key);
          markFullDirty();
        }
        break;
        case Canvas.LEFT:
        {
          boolean changed = false;
          // With row 0 selected LEFT switches to the previous tab and, on change levels, restores
          // the locations label; the week summary is excluded because its only tab is 1.
          if (selected == 0 && state != STATE_WEEK_SUMMARY)
          {
            if (state == STATE_CHANGE_LEVELS)
            {
              title = locationName;
              changed = true;
            }
            if (listIndex > 0)
            {
              listIndex--;
              changed = true;
            }
          }
          else if (state == STATE_CHANGE_LEVELS && listIndex == 0)
          {
            arrowFlags[0]=0;
            if (subIndex > 0)
            {
              changed = true;
              subIndex--;
            }
          }
          else if (state == STATE_CHANGE_LEVELS && listIndex == 1)
          {
            arrowFlags[0]=0;
            if (itemIndex > 0)
            {
              changed = true;
              itemIndex--;
              pageTitle = pageTitles[itemIndex];
              pageLines = SplashCanvas.wrapText(pageBodies[itemIndex], new Rect(11, 101, 155, 70), textRenderer);
            }
          }
          addDirtyArea(6,56,164,117);
          if (changed == true) markFullDirty();
        }
        break;
        case Canvas.RIGHT:
        {
          boolean changed = false;
          // RIGHT on row 0 moves to the next tab (up to listSize - 1) and shows altTitle on the
          // change-levels screen.
          if (selected == 0)
          {
            if (listIndex < (listSize - 1) )
            {
              listIndex++;
              changed = true;
            }
            if (state == STATE_CHANGE_LEVELS) title = altTitle;
          }
          else if (state == STATE_CHANGE_LEVELS && listIndex == 0)
          {
            arrowFlags[1]=0;
            // Locations run 0..4 and upgrades 0..5, matching the five-frame thumbnail sheet and
            // six-frame upgrades sheet made in setState.
            if (subIndex < 4)
            {
              subIndex++;
              changed = true;
            }
          }
          else if (state == STATE_CHANGE_LEVELS && listIndex == 1)
          {
            arrowFlags[1]=0;
            if (itemIndex < 5)
            {
              itemIndex++;
              pageTitle = pageTitles[itemIndex];
              pageLines = SplashCanvas.wrapText(pageBodies[itemIndex], new Rect(11, 101, 155, 70), textRenderer);
              changed = true;
            }
          }
          addDirtyArea(6,56,164,117);
          if (changed == true) markFullDirty();
        }
        break;
      }
      break;
      case STATE_YES_NO_POPUP:
      // The right soft key closes the popup unless it is message-only; backing out of an inventory
      // purchase also drops the pending packs.
      if (key == OPTION_TITLE_RIGHT && returnState != RETURN_NONE)
      {
        if (returnState == STATE_VIEW_INVENTORY) game.clearPending();
        newState = returnState;
      }
      else if (key == OPTION_TITLE_LEFT)
      {
        // Confirming always ends on the day menu, after the commit chosen by returnState; a
        // RETURN_NONE popup commits nothing.
        newState = STATE_DAY_MENU;
        switch(returnState)
        {
          case STATE_DIFFICULTY:
          if (confirmed) game.startGame((byte)1);
          else game.startGame((byte)0);
          break;
          case STATE_VIEW_INVENTORY:
          game.commitPending();
          if (game.mode == 0)
          {
            game.loadOrSaveRecord(false, 2);
          }
          else
          {
            game.loadOrSaveRecord(false, 3);
          }
          break;
          case STATE_CHANGE_LEVELS:
          // The tab active when the popup opened decides between moving to the location and buying
          // the upgrade.
          if (listIndex == 0) game.selectLevel((byte)subIndex);
          else if (listIndex == 1) game.purchaseUnlock(itemIndex);
          if (game.mode == 0)
          {
            game.loadOrSaveRecord(false, 2);
          }
          else
          {
            game.loadOrSaveRecord(false, 3);
          }
          break;
        }
      }
      break;
      case STATE_GAME_OVER:
      case STATE_GAME_COMPLETE:
      if (key == OPTION_TITLE_LEFT) newState = STATE_MAIN;
      break;
      case STATE_QUIT:
      if (key == OPTION_TITLE_RIGHT)
      {
        newState = STATE_MAIN;
        markFullDirty();
      }
      else if (key == OPTION_TITLE_LEFT)
      {
        // Confirming quit calls app.shutdown.
        app.shutdown();
      }
      break;
      default: break;
    }
    if (newState != state)
    {
      setState(newState);
    }
  }

  /**
   * Repaints the strip holding the four item icons, whose boxes lie between x 62 and 156 at top
   * 62.
   */
  private void showHint()
  {
    addDirtyArea(62,62,95,20);
  }

  /**
   * Moves the cursor one row with wrap-around. On the main list it first changes scrollOffset at
   * the edges, then resets both values if the offset leaves its range; with itemCount equal to
   * maxItems the offset always ends at 0.
   */
  private void moveCursor(int key)
  {
    if (key == Canvas.UP)
    {
      if (state == STATE_MAIN)
      {
        // Example on the main list: UP at row 0 makes scrollOffset -1, so it is reset to 5 - 5 = 0
        // and the cursor goes to row 4.
        if (selected == 0) scrollOffset--;
        else
        {
          // GameMidlet.mod is used here instead of %, since selected - 1 can be -1.
          selected = GameMidlet.mod(selected - 1, itemCount);
        }
        if (scrollOffset < 0)
        {
          scrollOffset = (maxItems - itemCount);
          selected = (itemCount-1);
        }
      }
      else selected = GameMidlet.mod(selected - 1, itemCount);
    }
    else if (key == Canvas.DOWN)
    {
      if (state == STATE_MAIN)
      {
        // Example: DOWN at row 4 raises scrollOffset to 1, which exceeds 0, so both reset and the
        // cursor returns to row 0.
        if (selected + 1 > itemCount-1) scrollOffset++;
        else selected = (selected + 1) % itemCount;
        if (scrollOffset > (maxItems - itemCount))
        {
          scrollOffset = 0;
          selected = 0;
        }
      }
      else
      {
        selected = (selected + 1) % itemCount;
      }
    }
  }

  /**
   * Switches screens: drops all screen blocks and per-screen images, sets the labels and loads the
   * blocks and images the new screen needs, then updates the soft keys and repaints everything.
   * Re-entering the current state does nothing, so the cursor is kept.
   */
  private void setState(byte newState)
  {
    if (state == newState) return;
    // Only the info and change-levels cases reload these arrays.
    pageTitles = null;
    pageBodies = null;
    // Every screen's block and its base block are unloaded on each change, whatever the old state
    // was, so each case below must load and select what its paint code reads.
    SplashCanvas.unloadBlock(LemonadeApp.offsetPrice);
    SplashCanvas.unloadBlock((short)6);
    SplashCanvas.unloadBlock(LemonadeApp.offsetSales);
    SplashCanvas.unloadBlock((short)20);
    SplashCanvas.unloadBlock(LemonadeApp.offsetCost);
    SplashCanvas.unloadBlock((short)14);
    SplashCanvas.unloadBlock(LemonadeApp.offsetProfit);
    SplashCanvas.unloadBlock((short)12);
    SplashCanvas.unloadBlock(LemonadeApp.offsetWeather);
    SplashCanvas.unloadBlock((short)1);
    SplashCanvas.unloadBlock(LemonadeApp.offsetCups);
    SplashCanvas.unloadBlock((short)8);
    SplashCanvas.unloadBlock(LemonadeApp.offsetCash);
    SplashCanvas.unloadBlock((short)18);
    SplashCanvas.unloadBlock(LemonadeApp.offsetRecipe);
    SplashCanvas.unloadBlock((short)16);
    SplashCanvas.unloadBlock(LemonadeApp.offsetMenu);
    SplashCanvas.unloadBlock((short)22);
    // The day menu and change-levels cases rebuild the sprites they draw with.
    upgradesButton = null;
    upgradeIcon = null;
    splashImage = null;
    locationThumb = null;
    // The getString calls that set title and subtitle in each case run before that case selects
    // its own block, so they read block 10.
    SplashCanvas.selectBlock((short)10);
    selected = 0;

    switch (newState)
    {
      case STATE_MAIN:
      title = getString((short)15);
      {
        short []index = new short [1]; index[0] = LemonadeApp.offsetCost;
        SplashCanvas.ensureLoaded(LemonadeApp.offsetCost, null);
        SplashCanvas.ensureLoaded((short)14, index);
      }
      SplashCanvas.selectBlock((short)14);
      subtitle = " ";
      itemCount = 5;
      maxItems = 5;
      scrollOffset = 0;
      break;
      case STATE_INFO_MAIN:
      title = " ";
      subtitle = getString((short)8);
      {
        short []index = new short [1]; index[0] = LemonadeApp.offsetProfit;
        SplashCanvas.ensureLoaded(LemonadeApp.offsetProfit, null);
        SplashCanvas.ensureLoaded((short)12, index);
      }
      SplashCanvas.selectBlock((short)12);
      pageTitles = (String[])getValue((short)0);
      pageBodies = (String[])getValue((short)1);
      // -1 marks a screen without a row cursor; moveCursor is not called on these screens.
      itemCount=-1;
      pageIndex = 0;
      pageNumber = 0;
      pageTitle = pageTitles[0];
      // wrapText returns paragraphs, each a Vector of lines; pageIndex selects which paragraph
      // paintContent draws.
      pageLines = SplashCanvas.wrapText(pageBodies[0], new Rect(16, 75, 145, 105), textRenderer);
      break;
      case STATE_SOUND:
      title = getString((short)4);
      {
        short []index = new short [1]; index[0] = LemonadeApp.offsetCost;
        SplashCanvas.ensureLoaded(LemonadeApp.offsetCost, null);
        SplashCanvas.ensureLoaded((short)14, index);
      }
      SplashCanvas.selectBlock((short)14);
      subtitle = " ";
      itemCount=-1;
      break;
      case STATE_DIFFICULTY:
      title = getString((short)15);
      subtitle = getString((short)8);
      {
        short []index = new short [1]; index[0] = LemonadeApp.offsetCost;
        SplashCanvas.ensureLoaded(LemonadeApp.offsetCost, null);
        SplashCanvas.ensureLoaded((short)14, index);
      }
      SplashCanvas.selectBlock((short)14);
      itemCount = 4;
      maxItems = 4;
      break;
      case STATE_DAY_MENU:
      // The weather icons are needed on the day menu, and setState itself nulled the sheet above,
      // so it is loaded again here.
      if (upgradeIcon == null)
      {
        Image icon = GameMidlet.loadImage("WIcone.png");
        upgradeIcon = new Sprite(this, icon,
          icon.getWidth()/6, icon.getHeight());
      }
      title = getString((short)15);
      subtitle = getString((short)8);
      {
        short []index = new short [1]; index[0] = LemonadeApp.offsetCups;
        SplashCanvas.ensureLoaded(LemonadeApp.offsetCups, null);
        SplashCanvas.ensureLoaded((short)8, index);
      }
      SplashCanvas.selectBlock((short)8);
      itemCount = 6;
      break;
      case STATE_VIEW_INVENTORY:
      title = getString((short)10);
      subtitle = getString((short)5);
      {
        short []index = new short [1]; index[0] = LemonadeApp.offsetCash;
        SplashCanvas.ensureLoaded(LemonadeApp.offsetCash, null);
        SplashCanvas.ensureLoaded((short)18, index);
      }
      SplashCanvas.selectBlock((short)18);
      listIndex = 0;
      listSize = 4;
      itemCount = 3;
      // The inventory opens on the icon tab row rather than a pack row.
      selected = -1;
      break;
      case STATE_SEL_RECIPE:
      case STATE_SEL_PRICE:
      title = getString((short)4);
      subtitle = getString((short)5);
      {
        short []index = new short [1];
        index[0] = LemonadeApp.offsetRecipe;
        SplashCanvas.ensureLoaded(LemonadeApp.offsetRecipe, null);
        SplashCanvas.ensureLoaded((short)16, index);
      }
      SplashCanvas.selectBlock((short)16);
      selected = 0;
      if (newState == STATE_SEL_RECIPE)
      {
        // itemCount 3 gives the recipe screen three slider rows and the price screen two.
        itemCount = 3;
        // Works on a copy so edits can be discarded. arraycopy uses game.slotTargets.length, so
        // budgets must not be longer than the three-entry values array.
        System.arraycopy(game.slotTargets, 0, values, 0, game.slotTargets.length);
      }
      else
      {
        itemCount = 2;
        // Current values are copied in so the sliders start from them and can be discarded with
        // the right soft key.
        priceCents=game.cupPrice;
        adBudget=game.advertisingSpend;
      }
      break;
      case STATE_CHANGE_LEVELS:
      // locationName and altTitle are the left-key labels for the two tabs; onSlot swaps title
      // between them as the tab changes.
      locationName = getString((short)9);
      altTitle = getString((short)10);
      subtitle = getString((short)5);
      {
        short []index = new short [1]; index[0] = LemonadeApp.offsetMenu;
        SplashCanvas.ensureLoaded(LemonadeApp.offsetMenu, null);
        SplashCanvas.ensureLoaded((short)22, index);
      }
      SplashCanvas.selectBlock((short)22);
      pageTitles = (String[])getValue((short)5);
      pageBodies = (String[])getValue((short)6);
      title = locationName;
      //Load location thumbnails
      Image locThumb = GameMidlet.loadImage("LocThumbnail.png");
      // Five thumbnails in one row, one per location index 0..4.
      locationThumb = new Sprite(this, locThumb, locThumb.getWidth()/5, locThumb.getHeight()/1);
      Image spArrow = GameMidlet.loadImage("Upgrades.png");
      // Six upgrade images, one per itemIndex 0..5.
      upgradesButton = new Sprite (this, spArrow, spArrow.getWidth()/6, spArrow.getHeight());
      listIndex = 0;
      listSize = 2;
      itemCount = 2;
      selected = 0;
      itemIndex = 0;
      pageIndex = 0;
      pageTitle = pageTitles[itemIndex];
      pageLines = SplashCanvas.wrapText(pageBodies[itemIndex], new Rect(11, 101, 155, 70), textRenderer);
      break;
      case STATE_WEEK_SUMMARY:
      case STATE_DAY_SUMMARY:
      subtitle = " ";
      title = getString((short)4);
      {
        short []index = new short [1]; index[0] = LemonadeApp.offsetSales;
        SplashCanvas.ensureLoaded(LemonadeApp.offsetSales, null);
        SplashCanvas.ensureLoaded((short)20, index);
      }
      SplashCanvas.selectBlock((short)20);
      // The week summary shows only tab 1 (finances); the day summary starts on tab 0 and allows
      // both, and it also restarts the main music when music is on.
      if (newState == STATE_WEEK_SUMMARY)
      {
        listIndex = 1;
        listSize = 1;
      }
      else
      {
        listIndex = 0;
        listSize = 2;
        if (game.tutorialFlag[0] == 1)
        {
          GameMidlet.getInstance().setVolume(mainMusicId, 50);
          GameMidlet.getInstance().play(mainMusicId, 1, 2);
        }
      }
      break;
      case STATE_START_DAY:
      title = " ";
      subtitle = " ";
      // Hands control to the play screen; when the canvas is shown again with stopReason 1, onFlag
      // moves on to the day summary because this is the current state.
      app.setNextScreen(new StandScreen(app, game, textRenderer));
      break;
      case STATE_ABOUT:
      title = " ";
      subtitle = getString((short)8);
      {
        short []index = new short [1]; index[0] = LemonadeApp.offsetWeather;
        SplashCanvas.ensureLoaded(LemonadeApp.offsetWeather, null);
        SplashCanvas.ensureLoaded((short)1, index);
      }
      SplashCanvas.selectBlock((short)1);
      pageTitle = getString((short)2);
      String hdr = getString((short)0);
      String cpy = getString((short)1);
      itemCount=-1;
      pageIndex = 0;
      // The about text joins the MIDlet-Name property, two strings from block 1 and the
      // application version; its paragraphs are shown one at a time like the info pages.
      pageLines = SplashCanvas.wrapText(((MIDlet)app).getAppProperty(
        "MIDlet-Name")+"\n\n"+hdr+app.getVersion()+"\n"+cpy, new Rect(16, 75, 145, 105), textRenderer);
      break;
      case STATE_YES_NO_POPUP:
      // A popup that can be cancelled gets both labels; a message-only popup gets just the left
      // label.
      if (returnState != RETURN_NONE)
      {
        subtitle = getString((short)13);
        title = getString((short)12);
      }
      else
      {
        title = getString((short)4);
        subtitle = " ";
      }
      break;
      case STATE_SPLASH:
      {
        short []index = new short [1]; index[0] = LemonadeApp.offsetPrice;
        SplashCanvas.ensureLoaded(LemonadeApp.offsetPrice, null);
        SplashCanvas.ensureLoaded((short)6, index);
      }
      SplashCanvas.selectBlock((short)6);
      splashImage = GameMidlet.loadImage("Splash.png");
      // The timer counts from the app's current elapsed time; onTime then checks expiry against
      // each tick's delta.
      timer.start(((GameMidlet)app).getElapsed());
      break;
      case STATE_GAME_COMPLETE:
      case STATE_GAME_OVER:
      title = getString((short)4);
      {
        short []index = new short [1]; index[0] = LemonadeApp.offsetSales;
        SplashCanvas.ensureLoaded(LemonadeApp.offsetSales, null);
        SplashCanvas.ensureLoaded((short)20, index);
      }
      SplashCanvas.selectBlock((short)20);
      subtitle = " ";
      break;
      case STATE_QUIT:
      subtitle = getString((short)13);
      title = getString((short)12);
      message = strings[13];
      break;
    }
    // The state is stored only after the switch, so the cases above work from newState.
    state = newState;
    if (state != STATE_SPLASH)
    {
      // Flags 5 mark an enabled label; a null label becomes " " with flag 0, and onTime refines
      // the flags on later ticks.
      int left = 5;
      int right = 5;
      if (title == null)
      {
        title = " ";
        left = 0;
      }
      if (subtitle == null)
      {
        subtitle = " ";
        right = 0;
      }
      setMessageRect(0, title, LevelData.leftButton, left);
      setMessageRect(1, subtitle, LevelData.rightButton, right);
    }
    markFullDirty();
  }

  /**
   * Draws the current screen on the 176x220 canvas: the background image except during the splash,
   * then one block per state. All strings are read from the block setState selected for that
   * state.
   */
  public void paintContent(Graphics g)
  {
    if(state != STATE_SPLASH)
    {
      g.drawImage(backgroundImage,0,0,Graphics.TOP|Graphics.LEFT);
    }
    else
    {
      g.setColor(0x009933);
      g.fillRect(0,0,176,220);
    }

    switch (state)
    {
      case STATE_MAIN:
      case STATE_DIFFICULTY:
      {
        String mainTitle = getString((short)0);
        String playTitle = getString((short)1);
        String newGame = getString((short)2);
        String newHardGame = getString((short)3);
        String resumeGame = getString((short)4);
        String resumeHardGame = getString((short)5);
        String mainItems [] = (String[]) getValue((short)9);

        drawHeader(g);

        // The heading is a wrapped, centred title; the divider under it sits at y 80 in both
        // states.
        drawWrappedText(g, (state == STATE_MAIN ? mainTitle : playTitle), 25, 41, 130, 56, Graphics.HCENTER);
        //Main section box
        Rect box = new Rect(11,30+7,155,149);
        if (state == STATE_MAIN)
        {
          g.drawLine(box.left+3,80,
            box.left+3+box.width-6,80);
        }
        else
        {
          //Divider under title
          g.drawLine(box.left+3,80,
            box.left+3+box.width-6,80);
        }

        String [] itemStrs = null;
        int indent = 34;
        if (state == STATE_MAIN)
        {
          itemStrs = new String[5];
          // Each row is labelled with its number plus scrollOffset, so the number shown matches
          // the number key that picks it.
          itemStrs[0] = (0+scrollOffset+1) + " " + mainItems[0+scrollOffset];
          itemStrs[1] = (1+scrollOffset+1) + " " + mainItems[1+scrollOffset*2];
          itemStrs[2] = (2+scrollOffset+1) + " " + mainItems[3+scrollOffset];
          itemStrs[3] = (3+scrollOffset+1) + " " + mainItems[4+scrollOffset];
          itemStrs[4] = (4+scrollOffset+1) + " " + mainItems[5+scrollOffset];
        }
        else if (state == STATE_DIFFICULTY)
        {
          indent = 14;
          itemStrs = new String[4];
          itemStrs[0] = "1 " + newGame;
          itemStrs[1] = "2 " + newHardGame;
          itemStrs[2] = "3 " + resumeGame;
          itemStrs[3] = "4 " + resumeHardGame;
        }

        // The scroll arrows appear only when the list has more entries than visible rows.
        if (maxItems > itemCount)
        {
          rightArrow.drawFrame(g, 85, 208, arrowFlags[2]+2);
          rightArrow.drawFrame(g, 74, 208, arrowFlags[3]);
        }

        if (state != STATE_MAIN)
        {
          drawMenuItems(g, itemStrs, new Rect(29, 95, 118, 65), selected, textRenderer, indent);
        }
        else drawMenuItems(g, itemStrs, new Rect(29, 95, 118, 75), selected, textRenderer, indent);
      }
      break;
      case STATE_INFO_MAIN:
      case STATE_ABOUT:
      {
        drawHeader(g);
        // drawWrappedText returns the paragraphs it drew; element 0 is the title's line list, and
        // a title that wraps pushes the divider from y 63 down to y 75.
        Vector titleLines = (Vector)drawWrappedText(g, pageTitle, 34, 40, 107, 46, Graphics.HCENTER).elementAt(0);
        Rect box = new Rect(11,30+7,155,149);
        int dividerY = titleLines.size() > 1 ? 75 : 63;
        g.drawLine(box.left+3, dividerY, box.left+3+box.width-7, dividerY);
        if (state != STATE_ABOUT)
        {
          // Page arrows appear only where another page exists; frames 0/1 point back and 2/3
          // forward, the flag picking the pressed frame.
          if (pageNumber > 0)
          {
            leftArrow.drawFrame(g, 25, 46, arrowFlags[0]);
          }
          if (pageNumber < pageTitles.length - 1)
          {
            leftArrow.drawFrame(g, 146, 46, arrowFlags[1]+2);
          }
        }
        // Down and up arrows appear only while more paragraphs lie below or above pageIndex.
        if (pageIndex < pageLines.size() - 1)
        {
          rightArrow.drawFrame(g, 85, 208, arrowFlags[2]+2);
        }
        if (pageIndex > 0)
        {
          rightArrow.drawFrame(g, 74, 208, arrowFlags[3]);
        }
        drawLines(g, (Vector)pageLines.elementAt(pageIndex), new Rect(16, 75, 145, 105), Graphics.LEFT);
      }
      break;
      case STATE_SOUND:
      {
        String soundLabel = getString((short)6);
        String onLabel = getString((short)7);
        String offLabel = getString((short)8);
        String soundTitle = ((String[])getValue((short)9))[1];

        drawHeader(g);
        drawWrappedText(g, soundTitle, 25, 41, 130, 56, Graphics.HCENTER);
        drawWrappedText(g, soundLabel,
          38, 80, 104, 20, Graphics.HCENTER);
        int left = 11;
        g.drawLine(left+3,63,
          left+3+155-7,63);
        textRenderer.drawText(g, offLabel, 66, 111, Graphics.TOP | Graphics.LEFT);
        textRenderer.drawText(g, onLabel, 126, 111, Graphics.TOP | Graphics.LEFT);

        Rect off = new Rect(44,111,19,19);
        Rect on = new Rect(104,111,19,19);
        // The two boxes act as radio buttons: "off" is checked whenever the music flag is not 1.
        boolean musicOn = (game.tutorialFlag[0] == 1);
        LemonadeApp.drawCheckedButton(g, rgb(37,226,28),rgb(185,255,200),
          rgb(0,32,0),off,!musicOn);
        LemonadeApp.drawCheckedButton(g, rgb(37,226,28),rgb(185,255,200),
          rgb(0,32,0),on,musicOn);
      }
      break;
      case STATE_DAY_MENU:
      {
        app.paintHud(g);
        String buySupplies = getString((short)0);
        String recipe = getString((short)1);
        String price = getString((short)2);
        String locations = getString((short)3);
        String finances = getString((short)4);
        String startDay = getString((short)5);
        String celsiusSuffix = getString((short)6);
        String fahrenheitSuffix = getString((short)7);
        String ratingLabel = getString((short)8);
        String popularityLabel = getString((short)9);
        String yearLabel = getString((short)10);
        String monthLabel = getString((short)11);
        String dayLabel = getString((short)12);
        String [] locationNames = (String[])getValue((short)13);

        drawBevelInset(g, rgb(0,110,36), rgb(0,51,0),
        rgb(185,255,200),new Rect(5,61,89,116));
        String[] itemStrs = new String[6];
        itemStrs[0] = "1 " + buySupplies;
        itemStrs[1] = "2 " + recipe;
        itemStrs[2] = "3 " + price;
        itemStrs[3] = "4 " + locations;
        itemStrs[4] = "5 " + finances;
        itemStrs[5] = "6 " + startDay;

        drawMenuItems(g, itemStrs, new Rect(6, 63, 87, 200), selected, textRenderer, 4);

        if (game.mode == 0)
        {
          // Dates come from the turn counter with 30-day months and 360-day years. Example: turn
          // 395 gives year 395/360+1 = 2, month (13 % 12)+1 = 2 and day 5+1 = 6. In other modes
          // only the day is shown.
          int year = (game.turn/360)+1;
          int month = ((game.turn/30)%12)+1;
          textRenderer.drawText(g, yearLabel+year, 109, 55, Graphics.TOP | Graphics.LEFT);
          textRenderer.drawText(g, monthLabel+month, 132, 55, Graphics.TOP | Graphics.LEFT);
          int day = (game.turn%30)+1;
          textRenderer.drawText(g, dayLabel+day, 155, 55, Graphics.TOP | Graphics.LEFT);
        }
        else
        {
          int day = (game.turn%30)+1;
          textRenderer.drawText(g, dayLabel+day, 132, 55, Graphics.TOP | Graphics.HCENTER);
        }

        //Weather
        short weatherIndex = game.weather[game.phaseIndex];
        // The weather value picks a frame of the six-frame icon sheet, so it must stay within 0..5.
        upgradeIcon.drawFrame(g, 115, 84, weatherIndex);
        String currentTemperature = game.currentTemperature()+celsiusSuffix;
        textRenderer.drawText(g, currentTemperature, 142, 85-textRenderer.lineHeight()/2, Graphics.TOP | Graphics.LEFT);
        //Convert to Fahrenheit
        currentTemperature = (9*game.currentTemperature()/5+32)+fahrenheitSuffix;
        textRenderer.drawText(g, currentTemperature, 142, 85+textRenderer.lineHeight()/2, Graphics.TOP | Graphics.LEFT);

        //Location
        textRenderer.drawText(g, locationNames[game.level.levelNumber], 104, 113, Graphics.TOP | Graphics.LEFT);
        textRenderer.drawText(g, popularityLabel, 102, 133, Graphics.TOP | Graphics.LEFT);
        LemonadeApp.drawProgressBar(g, 105, 151, 62, 4, game.percentPerLevel[game.level.levelNumber]);
        textRenderer.drawText(g, ratingLabel, 107, 156, Graphics.TOP | Graphics.LEFT);
        // The rating is scaled before drawing: a rating of 75 gives 10 and 30 gives 4; popularity
        // is passed as stored.
        LemonadeApp.drawProgressBar(g, 105, 175, 62, 4, game.ratingPerLevel[game.level.levelNumber] * 10 / 75);
      }
      break;
      case STATE_VIEW_INVENTORY:
      {
        String firstItem = getString((short)0);
        String secondItem = getString((short)1);
        String thirdItem = getString((short)2);
        String fourthItem = getString((short)3);
        String inventoryTitle = getString((short)4);

        app.paintHud(g);
        drawBevelInset(g, rgb(0,110,36), rgb(0,51,0),
        rgb(185,255,200),new Rect(6,81,163,96));
        textRenderer.drawText(g, inventoryTitle, 12, 44, Graphics.TOP | Graphics.LEFT);

        Rect selBox = new Rect();
        String itemName = null;
        switch (listIndex)
        {
          // The highlighted tab box moves 25 pixels per item kind, from x 62 to 137, lining up
          // with the four icons drawn below.
          case 0:
          selBox.left = 62; selBox.top = 62; selBox.width = 19; selBox.height = 19;
          itemName = firstItem;
          break;
          case 1:
          selBox.left = 87; selBox.top = 62; selBox.width = 19; selBox.height = 19;
          itemName = secondItem;
          break;
          case 2:
          selBox.left = 112; selBox.top = 62; selBox.width = 19; selBox.height = 19;
          itemName = thirdItem;
          break;
          case 3:
          selBox.left = 137; selBox.top = 62; selBox.width = 19; selBox.height = 19;
          itemName = fourthItem;
          break;
        }
        textRenderer.drawText(g, itemName, 12, 63, Graphics.TOP | Graphics.LEFT);

        int rowHeight = 27;
        // Each row shows a pack's quantity from getCost and its price from getValue, with the
        // price placed right after the quantity text.
        for (int inc = 0; inc < 3; inc++)
        {
          String quantity = String.valueOf(game.getCost(listIndex, inc)) + " :  ";
          String packPrice = GameMidlet.formatCents(game.getValue(listIndex, inc),
            app.currencySymbol, ",", ".", true);
          textRenderer.drawText(g, quantity, 17, 94+inc*rowHeight, Graphics.TOP | Graphics.LEFT);
          textRenderer.drawText(g, String.valueOf(packPrice), 17+textRenderer.textWidth(quantity), 94+inc*rowHeight, Graphics.TOP | Graphics.LEFT);
        }

        if (selected != -1)
        {
          drawBevelInset(g, rgb(0,110,36), rgb(0,51,0), rgb(185,255,200),
            new Rect(selBox.left, selBox.top, selBox.width, selBox.height));
        }
        else
        {
          drawBevelInset(g, rgb(0,110,36), rgb(244,243,119), rgb(244,243,119),
            new Rect(selBox.left, selBox.top, selBox.width, selBox.height));
        }
        g.setColor(rgb(0,110,36));
        g.drawLine(selBox.left, selBox.top+selBox.height, selBox.left+selBox.width, selBox.top+selBox.height);
        iconSheet.drawFrame(g, 62, 62, 0);
        iconSheet.drawFrame(g, 87, 62, 1);
        iconSheet.drawFrame(g, 112, 62, 2);
        iconSheet.drawFrame(g, 137, 64, 3);

        int[] counts = new int[3];
        int spaceLen = textRenderer.textWidth("888")+4;
        Rect[] sliders = new Rect[3];
        sliders[0] = new Rect(83, 89, 70, 25);
        sliders[1] = new Rect(83, 117, 70, 25);
        sliders[2] = new Rect(83, 145, 70, 25);
        for (int inc = 0; inc < 3; inc++)
        {
          // The slider value is the pending pack count times the pack quantity.
          counts[inc] = game.getPendingCount(listIndex, inc) * game.getCost(listIndex, inc);
          int maxCount;
          //Probe whether one more pack can be added, then undo it
          if (game.tryAddPending(listIndex, inc))
          {
            game.tryRemovePending(listIndex, inc);
            maxCount = counts[inc] + 1;
          }
          else
          {
            maxCount = counts[inc];
          }
          // drawSlider shows the increase mark only while value < maxVal, so count + 1 just turns
          // the mark on when a pack could still be added.
          drawSlider(g, counts[inc], false, 0, maxCount, rgb(37,226,28), rgb(0,51,0),
            sliders[inc].left, sliders[inc].top, sliders[inc].width, sliders[inc].height,
            spaceLen, selected == inc, textRenderer, -1);
        }
      }
      break;
      case STATE_SEL_RECIPE:
      {
        app.paintStatusBar(g);
        String recipeLabel = getString((short)5);
        String limitLabel = getString((short)3);
        String costLabel = getString((short)4);

        textRenderer.drawText(g, recipeLabel, 10, 27,Graphics.TOP | Graphics.LEFT);
        //selection boxes
        drawBevelInset(g, rgb(0,110,36), rgb(0,51,0),
        rgb(185,255,200),new Rect(32,47,115,60));
        drawBevelInset(g, rgb(0,110,36), rgb(0,51,0),
        rgb(185,255,200),new Rect(32,47+83,115,36));

        // Each slider's value box is sized for a four-digit number plus padding.
        int spaceLen = textRenderer.textWidth("8888")+4;
        drawSlider(g,
          values[0],
          false,
          0,
          20,
          rgb(37,226,28),
          rgb(0,51,0),
          55,
          50,
          82,
          25,
          spaceLen,
          (selected == 0),
          textRenderer,
          0
        );
        drawSlider(g,
          values[2],
          false,
          0,
          10,
          rgb(37,226,28),
          rgb(0,51,0),
          55,
          79,
          82,
          25,
          spaceLen,
          (selected == 1),
          textRenderer,
          2
        );
        drawSlider(g,
          values[1],
          false,
          0,
          7,
          rgb(37,226,28),
          rgb(0,51,0),
          55,
          135,
          82,
          25,
          spaceLen,
          (selected == 2),
          textRenderer,
          1
        );
        app.iconSprite.drawFrame(g,35,67, 5);
        app.iconSprite.drawFrame(g,35,67 + 71, 3);
        // The limit line is computed from the edited values[1], so it follows the slider before
        // the recipe is committed.
        textRenderer.drawText(g, limitLabel+GameState.computeUnitLimit(values[1]), 16, 110, Graphics.TOP | Graphics.LEFT);
        // This Integer.MIN_VALUE test runs with the game's own recipe, before the swap below.
        if (game.computeRating() != Integer.MIN_VALUE)
        {
          //Evaluate with the edited recipe, then restore the game's own
          byte []swap = game.slotTargets;
          game.slotTargets = values;
          textRenderer.drawText(g, costLabel+GameMidlet.formatCents(game.computeRating(),
              app.currencySymbol, ",", ".", true),
              16, 168, Graphics.TOP | Graphics.LEFT);
          // Restoring is required: otherwise game.slotTargets would stay the editor's array and later
          // slider changes would alter the game's recipe directly.
          game.slotTargets = swap;
        }
      }
      break;
      case STATE_SEL_PRICE:
      {
        app.paintStatusBar(g);
        String adLabel = getString((short)0);
        String profitLabel = getString((short)1);
        String priceLabel = getString((short)2);
        textRenderer.drawText(g, priceLabel, 16, 28,Graphics.TOP | Graphics.LEFT);
        textRenderer.drawText(g, adLabel, 30,50+62,Graphics.TOP | Graphics.LEFT);
        //selection boxes
        drawBevelInset(g, rgb(0,110,36), rgb(0,51,0),
        rgb(185,255,200),new Rect(25,50,125,55));
        drawBevelInset(g, rgb(0,110,36), rgb(0,51,0),
        rgb(185,255,200),new Rect(25,50+81,125,42));

        // Both value boxes are sized for the largest formatted amount (2000), so they stay the
        // same width.
        int spaceLen = textRenderer.textWidth(GameMidlet.formatCents(2000, app.currencySymbol, ",", ".", true))+4;
        drawSlider(g,
          priceCents,
          true,
          0,
          500,
          rgb(37,226,28),
          rgb(0,51,0),
          34,
          50+20,
          106,
          25,
          spaceLen,
          (selected == 0),
          textRenderer,
          -1
        );

        drawSlider(g,
          adBudget,
          true,
          0,
          2000,
          rgb(37,226,28),
          rgb(0,51,0),
          34,
          50+89,
          106,
          25,
          spaceLen,
          (selected == 1),
          textRenderer,
          -1
        );
        // Shows the edited price minus computeRating().
        textRenderer.drawText(g, profitLabel+GameMidlet.formatCents(priceCents-game.computeRating(),
        app.currencySymbol, ",", ".", true), 30, 50, Graphics.TOP | Graphics.LEFT);
      }
      break;
      case STATE_CHANGE_LEVELS:
      {
        String upgradesHeading = getString((short)0);
        String locationsHeading = getString((short)1);
        String goalLabel = getString((short)2);
        String goalNote = strings[14];
        String ratingLabel = getString((short)3);
        String popularityLabel = getString((short)4);
        String [] locationNames = (String[])getValue((short)7);

        app.paintStatusBar(g);
        String heading = null;
        // The highlighted tab box is at x 112 for locations and moves 18 pixels right for
        // upgrades.
        int tabLeft = 112;
        switch (listIndex)
        {
          case 0:
          heading = locationsHeading;
          break;
          case 1:
          heading = upgradesHeading;
          tabLeft += 18;
          break;
        }
        textRenderer.drawText(g, heading, 13, 36, Graphics.TOP | Graphics.LEFT);
        drawBevelInset(g, rgb(0,110,36), rgb(0,51,0),
        rgb(185,255,200),new Rect(6,56,163,116));
        if (selected != 0)
        {
          drawBevelInset(g, rgb(0,110,36), rgb(0,51,0),
          rgb(185,255,200),new Rect(tabLeft,37,20,19));
        }
        else
        {
          drawBevelInset(g, rgb(0,110,36), rgb(244,243,119), rgb(244,243,119), new Rect(tabLeft,37,20,19));
        }
        g.setColor(rgb(0,110,36));
        g.drawLine(tabLeft, 56, tabLeft+20, 56);
        iconSheet.drawFrame(g, 114, 39, 7);
        iconSheet.drawFrame(g, 132, 39, 6);
        // Tab 0 draws the location page and leaves the switch through the break inside this block,
        // so the upgrade drawing below runs only on tab 1.
        if (listIndex == 0)
        {
          locationThumb.drawFrame(g, 100, 70, subIndex);
          drawWrappedText(g, locationNames[subIndex], 13, 58, 117, 20, Graphics.LEFT);
          drawWrappedText(g, goalLabel, 13, 80, 117, 20, Graphics.LEFT);
          drawWrappedText(g, GameMidlet.formatCents(new LevelConfig(subIndex).goalScore,
            app.currencySymbol, ",", ".", true), 13, 95, 117, 20, Graphics.LEFT);
          drawWrappedText(g, goalNote, 13, 109, 117, 20, Graphics.LEFT);
          drawWrappedText(g, ratingLabel, 17, 140, 55, 20, Graphics.LEFT);
          drawWrappedText(g, popularityLabel, 88, 140, 55, 20, Graphics.LEFT);
          LemonadeApp.drawProgressBar(g, 92, 160, 57, 4, game.percentPerLevel[subIndex]);
          // Same rating scaling as the day menu: rating * 10 / 75.
          LemonadeApp.drawProgressBar(g, 17, 160, 57, 4, game.ratingPerLevel[subIndex] * 10 / 75);
          g.setColor(0);
          // The box around the arrows turns yellow when row 1, the chooser, is selected.
          if (selected == 1)
          {
            g.setColor(rgb(255,240,6));
          }
          g.drawRect(118, 116, 16, 13);
          if (subIndex > 0)
          {
            leftArrow.drawFrame(g, 120, 118, 0+arrowFlags[0]);
          }
          if (subIndex < 4)
          {
            leftArrow.drawFrame(g, 128, 118, 2+arrowFlags[1]);
          }
          break;
        }
        upgradesButton.drawFrame(g, 128, 73, itemIndex);
        drawWrappedText(g, pageTitle, 11, 59, 155, 50, Graphics.LEFT);
        // Only the first paragraph of the upgrade description is drawn.
        drawLines(g, (Vector)pageLines.elementAt(0), new Rect(11, 101, 155, 70), Graphics.LEFT);
        drawWrappedText(g, GameMidlet.formatCents(GameState.unlockCosts[itemIndex],
          app.currencySymbol, ",", ".", true), 11, 143, 83, 10, Graphics.LEFT);
        g.setColor(0);
        if (selected == 1)
        {
          g.setColor(rgb(255,240,6));
        }
        g.drawRect(136, 151, 16, 13);
        if (itemIndex > 0)
        {
          leftArrow.drawFrame(g, 138, 153, 0+arrowFlags[0]);
        }
        if (itemIndex < 5)
        {
          leftArrow.drawFrame(g, 146, 153, 2+arrowFlags[1]);
        }
      }
      break;
      case STATE_WEEK_SUMMARY:
      case STATE_DAY_SUMMARY:
      {
        String financesHeading = getString((short)13);
        String reportHeading = getString((short)0);
        String moneyLabel = getString((short)1);
        String stockLabel = getString((short)2);
        String spentLabel = getString((short)3);
        String totalLabel = getString((short)4);
        String initialLabel = getString((short)5);
        String profitLabel = getString((short)6);
        String customersLabel = getString((short)7);
        String missedLabel = getString((short)8);
        String missedSuffix = getString((short)9);
        String demandLabel = getString((short)10);
        String types[] = (String[])getValue((short)14);

        // The tab highlight sits at x 99 for the report and 18 pixels right for finances; the
        // report icon is only drawn on the day summary.
        int startX = 99;
        String heading;
        if (listIndex == 1)
        {
          startX+=18;
          heading = financesHeading;
        }
        else
        {
          heading = reportHeading;
        }
        textRenderer.drawText(g, heading, 12, 10,Graphics.TOP | Graphics.LEFT);
        drawBevelInset(g, rgb(0,110,36), rgb(0,51,0),
        rgb(185,255,200),new Rect(8,30,159,140));

        if (selected != 0)
        {
          drawBevelInset(g, rgb(0,110,36), rgb(0,51,0),
          rgb(185,255,200),new Rect(startX,13,19,17));
        }
        else
        {
          drawBevelInset(g, rgb(0,110,36), rgb(244,243,119), rgb(244,243,119), new Rect(startX,13,19,17));
        }
        g.setColor(rgb(0,110,36));
        g.drawLine(startX, 30, startX+19, 30);

        if (state == STATE_DAY_SUMMARY) iconSheet.drawFrame(g,101,15,9);
        iconSheet.drawFrame(g,119,15,8);
        // The report tab shows customer counts and a comment chosen by the dominant result: 0, 1,
        // 2 and 5 map to comments 2, 1, 3 and 0, and any other value to comment 4. Missed
        // customers add blocked and lost counts.
        if (listIndex == 0 && state != STATE_WEEK_SUMMARY)
        {
          int rating = game.getDominantResult();
          String comment;
          switch(rating)
          {
            case 0: comment = types[2]; break;
            case 1: comment = types[1]; break;
            case 2: comment = types[3]; break;
            case 5: comment = types[0]; break;
            default: comment = types[4];
          }
          textRenderer.drawText(g, customersLabel+game.savedCount, 12, 36, Graphics.TOP | Graphics.LEFT);
          textRenderer.drawText(g, missedLabel+(game.blockedCount+game.lostCount)+missedSuffix, 12, 36+textRenderer.lineHeight(), Graphics.TOP | Graphics.LEFT);
          textRenderer.drawText(g, demandLabel+game.getPercentChange()+"%", 12, 36+2*textRenderer.lineHeight(), Graphics.TOP | Graphics.LEFT);
          drawWrappedText(g, comment, 12, 87, 130, 107, Graphics.LEFT);
          break;
        }
        // Total is cash plus stock value plus spending, and profit is that total minus the
        // starting money. Example in cents: 1500 + 300 + 200 = 2000, minus 1000 initial gives 1000
        // profit.
        int totalMoney = game.money+game.getTotalValue()+game.totalSpent;
        textRenderer.drawText(g, moneyLabel+" : "+GameMidlet.formatCents(game.money,
        app.currencySymbol, ",", ".", true), 12, 36, Graphics.TOP | Graphics.LEFT);
        textRenderer.drawText(g, stockLabel+" : "+GameMidlet.formatCents(game.getTotalValue(),
        app.currencySymbol, ",", ".", true), 12, 36+textRenderer.lineHeight(), Graphics.TOP | Graphics.LEFT);
        textRenderer.drawText(g, spentLabel+" : "+GameMidlet.formatCents(game.totalSpent,
        app.currencySymbol, ",", ".", true), 12, 36+2*textRenderer.lineHeight(), Graphics.TOP | Graphics.LEFT);
        textRenderer.drawText(g, totalLabel+" : "+GameMidlet.formatCents(totalMoney,
        app.currencySymbol, ",", ".", true), 12, 36+3*textRenderer.lineHeight(), Graphics.TOP | Graphics.LEFT);
        textRenderer.drawText(g, initialLabel+" : "+GameMidlet.formatCents(game.initialMoney,
        app.currencySymbol, ",", ".", true), 12, 36+4*textRenderer.lineHeight(), Graphics.TOP | Graphics.LEFT);
        textRenderer.drawText(g, profitLabel+" : "+GameMidlet.formatCents(totalMoney-game.initialMoney,
        app.currencySymbol, ",", ".", true), 12, 36+5*textRenderer.lineHeight(), Graphics.TOP | Graphics.LEFT);
      }
      break;
      case STATE_YES_NO_POPUP:
      case STATE_QUIT:
      {
        drawHeader(g);
        drawWrappedText(g, message, 20, 30+10, 140, 110, Graphics.LEFT);
      }
      break;
      case STATE_SPLASH:
      {
        String unused[] = (String[])getValue((short)0);
        g.drawImage(splashImage,0,0,Graphics.TOP | Graphics.LEFT);
      }
      break;
      case STATE_GAME_COMPLETE:
      {
        String endOfGame = getString((short)12);
        String totalLabel = getString((short)4);
        String initialLabel = getString((short)5);
        String profitLabel = getString((short)6);

        drawHeader(g);
        drawWrappedText(g, endOfGame, 20, 30+10, 140, 110, Graphics.LEFT);

        // Uses the same total and profit formulas as the finances tab.
        String initialMoneyStr = GameMidlet.formatCents(game.initialMoney,
          app.currencySymbol, ",", ".", true);
        String profit = GameMidlet.formatCents(
          game.money+game.getTotalValue()+game.totalSpent-game.initialMoney,
          app.currencySymbol, ",", ".", true);
        String totalString = GameMidlet.formatCents(
          game.money+game.getTotalValue()+game.totalSpent,
          app.currencySymbol, ",", ".", true);
        textRenderer.drawText(g, initialLabel+" : "+initialMoneyStr,20,60+1*textRenderer.lineHeight(),Graphics.TOP | Graphics.LEFT);
        textRenderer.drawText(g, profitLabel+" : "+profit,20,60+2*textRenderer.lineHeight(),Graphics.TOP | Graphics.LEFT);
        textRenderer.drawText(g, totalLabel+" : "+totalString
        ,20,60+3*textRenderer.lineHeight(),Graphics.TOP | Graphics.LEFT);
      }
      break;
      case STATE_GAME_OVER:
      {
        String gameOver = getString((short)11);

        drawHeader(g);
        drawWrappedText(g, gameOver, 20, 40, 140, 110, Graphics.LEFT);
      }
      break;
    }//End switch (state)
  }//End paint

  /**
   * Draws one value slider at (left, top): a framed bar, an optional icon from app.iconSprite, a
   * centred value box with the value right-aligned, a minus mark to the left while value > minVal
   * and a plus mark to the right while value < maxVal. isActive switches to the highlight colours.
   */
  private void drawSlider(Graphics g,
    int value,
    boolean isCurrency,
    int minVal,
    int maxVal,
    int backgroundColor,
    int borderColor,
    int left,
    int top,
    int width,
    int height,
    int stringWidth,
    boolean isActive,
    TextRenderer renderer,
    int iconId
    )
  {
    // All drawing below is relative to the slider's corner; every translate is undone at the end,
    // and an unbalanced pair would offset everything drawn afterwards.
    g.translate(left, top);
    if (isActive)
    {
      backgroundColor=rgb(12,86,26);
      borderColor = rgb(244,243,119);
    }
    g.setColor(backgroundColor);
    g.fillRect(0,0,width,height);
    g.setColor(borderColor);
    g.drawRect(0,0,width,height);

    int xPad = 2;
    int midVert = height/2-app.iconSprite.currentHeight()/2;
    int iconShift = xPad+app.iconSprite.currentWidth();
    if (iconId != -1)
    {
      app.iconSprite.drawFrame(g,xPad,midVert,iconId);
      // With an icon, the rest of the slider is shifted right and narrowed by the icon width plus
      // padding, so the value box is centred in the remaining space.
      g.translate(iconShift,0);
      width -=iconShift;
    }

    Rect box = new Rect();
    box.width = stringWidth;
    box.height =  Math.min(renderer.lineHeight()+4,height-2);
    // Example without icon: width 106 and a 40-pixel value box give box.left = 53 - 20 = 33.
    box.left = (width/2-box.width/2);
    box.top = (height/2-box.height/2);

    g.setColor(0x009933);//Theme color
    g.fillRect(box.left, box.top,box.width,box.height);
    g.setColor(rgb(0,110,36));
    g.drawRect(box.left,box.top,box.width,box.height);
    String valueText;
    if (isCurrency)
    {
      valueText = GameMidlet.formatCents(value, app.currencySymbol, ",", ".", true);
    }
    else
    {
      valueText = String.valueOf(value);
    }
    textRenderer.drawText(g, valueText, box.left+box.width-2, box.top+box.height/2-
    renderer.lineHeight()/2, Graphics.TOP | Graphics.RIGHT);

    //Decrease mark left of the value box
    Rect arrowLs = new Rect(-1,-1,10,2);
    // The 10x2 minus bar is centred in the space left of the value box; with box.left 33 it starts
    // at 16 - 5 = 11.
    arrowLs.left = (box.left/2-arrowLs.width/2);
    arrowLs.top = (height/2);
    if (isActive && sliderFocus)
    {
      arrowLs.left += 1;
      arrowLs.top += 1;
    }
    if (value > minVal)
    {
      fillPanel(g, arrowLs, rgb(244,243,119));
    }

    //Increase mark right of the value box
    arrowLs.left = -1;
    arrowLs.top = -1;
    arrowLs.width = 10;
    arrowLs.height = 8;
    int boxRight = box.left + box.width;
    // The plus mark is centred between the box's right edge and the slider's end; with boxRight 73
    // and width 106 it starts at 73 + 16 - 5 = 84.
    arrowLs.left = boxRight + (width-boxRight)/2
      -arrowLs.width/2;
    arrowLs.top = height/2-3;

    //Adds 1px right, 1px down
    if (isActive && upHeld)
    {
      arrowLs.left += 1;
      arrowLs.top +=1;
    }

    if (value < maxVal)
    {
      drawArrowMark(g, arrowLs, rgb(244,243,119));
    }

    if (iconId != -1)
    {
      //Restore translate
      g.translate(-iconShift,0);
    }

    //Restore translate
    g.translate(-left, -top);
  }

  /**
   * Draws a plus mark in rect: a two-pixel horizontal bar across the middle and a two-pixel
   * vertical stroke through its centre, then black shadow lines to the right that skip the bar,
   * and a short baseline below.
   */
  private final static void drawArrowMark(Graphics g, Rect rect, int color)
  {
    g.translate(rect.left, rect.top);
    fillPanel(g, new Rect(0,rect.height/2-1,rect.width,2), color);
    g.setColor(color);
    g.drawLine(rect.width/2-1, 0,rect.width/2-1, rect.height);
    g.drawLine(rect.width/2, 0,rect.width/2, rect.height);
    g.setColor(0);
    g.drawLine(rect.width/2+1,1, rect.width/2+1, rect.height/2-2);
    g.drawLine(rect.width/2+1,rect.height/2+2, rect.width/2+1, rect.height);
    //Baseline
    g.drawLine(rect.width/2-1,rect.height+1, rect.width/2+1, rect.height+1);

    //Restore translate
    g.translate(-rect.left, -rect.top);
  }

  /**
   * Draws one line list from top to bottom, one lineHeight apart, either centred in bounds or
   * aligned to its left edge.
   */
  private void drawLines(Graphics g, Vector lines, Rect bounds, int align)
  {
    for (int inc = 0; inc < lines.size(); inc++)
    {
      if (align == Graphics.HCENTER) textRenderer.drawText(g, (String)lines.elementAt(inc), bounds.left+bounds.width/2, bounds.top+inc*textRenderer.lineHeight(), Graphics.TOP | Graphics.HCENTER);
      else textRenderer.drawText(g, (String)lines.elementAt(inc), bounds.left, bounds.top+inc*textRenderer.lineHeight(), Graphics.TOP | Graphics.LEFT);
    }
  }

  /**
   * Wraps text into a box of width textRight and height textBottom and draws it at (textLeft,
   * textTop), centred or left-aligned; it returns the wrapped paragraphs so callers can measure
   * them.
   */
  private Vector drawWrappedText(Graphics g, String text, int textLeft, int textTop,
    int textRight, int textBottom, int textAlignFlag)
  {
    Vector text2 = SplashCanvas.wrapText(text,
      new Rect(0, 0, textRight, textBottom),
      textRenderer);
    for (int inc = 0; inc < text2.size(); inc++)
    {
      Vector paragraphLines= (Vector)text2.elementAt(inc);
      for (int inc2 = 0; inc2 < paragraphLines.size(); inc2++)
      {
        if (textAlignFlag == Graphics.HCENTER)
        {
          textRenderer.drawText(g, (String)paragraphLines.elementAt(inc2), textLeft+textRight/2, textTop+inc2*textRenderer.lineHeight(), Graphics.TOP | Graphics.HCENTER);
        }
        else
        {
          textRenderer.drawText(g, (String)paragraphLines.elementAt(inc2), textLeft, textTop+inc2*textRenderer.lineHeight(), Graphics.TOP | Graphics.LEFT);
        }
      }
    }
    return text2;
    }
    /**
     * Draws the shared header: a 24-pixel green band with a black underline, the logo, and the
     * main content box that the menu, info, popup and end screens draw into.
     */
    private void drawHeader(Graphics g)
    {
      g.setColor(rgb(0,110,36));
      g.fillRect(0,0,176,24);
      g.setColor(0);
      g.drawLine(0,24,176,24);
      g.drawImage(logoImage,22,2,Graphics.TOP | Graphics.LEFT);
      drawBevelInset(g, rgb(0,110,36), rgb(0,51,0),
      rgb(185,255,200),new Rect(11,30+7,155,149));
    }

    /**
     * Draws a highlighted list: rows are lineHeight tall when all of them fit in rect, otherwise
     * rect.height is split evenly, with 2 pixels between rows. Example: lineHeight 12 and five
     * rows in a 75-pixel rect fit, so row 2's highlight starts at top + 24 + 4.
     */
    private void drawMenuItems(Graphics g,
      String[] itemsData,
      Rect rect,
      int selected,
      TextRenderer textRenderer,
      int indent)
  {
    Rect output = new Rect(rect);
    Rect highlight;
    if (itemsData.length * textRenderer.lineHeight() <= rect.height)
    {
      highlight = new Rect(rect.left,
        rect.top+selected*(textRenderer.lineHeight())+selected*2,
        rect.width, textRenderer.lineHeight());

    }
    else
    {
      int hgt = rect.height/itemsData.length;
      highlight = new Rect(rect.left, rect.top+selected*(hgt)+selected*2,
        rect.width, hgt);
    }
    g.setColor(0);
    g.fillRect(highlight.left, highlight.top, highlight.width, highlight.height);
    g.setColor(rgb(255,240,6));
    g.drawRect(highlight.left, highlight.top, highlight.width, highlight.height);

    // Text is centred vertically inside each row's height; a null entry is skipped but still takes
    // its row.
    output.top += highlight.height/2 - textRenderer.lineHeight()/2;
    for (int inc = 0; inc < itemsData.length; inc++)
    {
      if (itemsData[inc] != null)
      textRenderer.drawText(g, itemsData[inc],
        output.left+indent,
        output.top,
        Graphics.TOP | Graphics.LEFT);
      output.top += highlight.height+2;
    }
  }

  /**
   * Indicators are drawn by the app on top of every screen.
   */
  public void paintOverlay(Graphics g)
  {
    app.paintIndicators(g);
  }
}
