/*
 * Plays version A through Phone as a player would. Each test boots the MIDlet in English, reaches
 * a screen with keys and digits, then checks the menu screen's state number and the game object's
 * fields, which are read by reflection. menuScreen refreshes the screen and game fields, and it
 * must run again after a day or a restart because a new MenuScreen, and after a restart a new game
 * object, takes over. To reach rare cases quickly, some tests set fields or call game methods
 * directly. Tests that inspect the running stand do so while holding GameMidlet's lock.
 */
package lemonade;

import static lemonade.Phone.*;
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.After;
import org.junit.Test;

/** The jobs of version A, played through its MIDlet as a player does. */
public class VersionATest {
    /**
     * These are the values of MenuScreen's state field that the asserts compare against; the
     * numbers not listed here are never checked.
     */
    private static final int MAIN = 0, HELP = 1, SOUND = 2, NEW_GAME = 4, DAY_MENU = 6, SUPPLIES = 7, RECIPE = 8,
        PRICE = 9, LOCATIONS = 10, FINANCES = 11, DAY_REPORT = 13, ABOUT = 16, POPUP = 17, SPLASH = 18,
        CHALLENGE_END = 19, BANKRUPTCY = 20, QUIT = 22;

    private Phone phone;
    /**
     * Both screen and game are stale after a day or a restart until menuScreen runs again.
     */
    private Object screen;
    private Object game;

    @After
    public void close() throws Exception {
        if (phone != null) phone.close();
    }

    private void mainMenu() throws Exception {
        phone = Phone.boot(VERSION_A, "MIDlet-Language", "en");
        menuScreen(MAIN);
    }

    /** Waits for a menu screen (a new one after each day) in the given state. */
    private void menuScreen(final int state) throws Exception {
        // A state that the old screen already had could pass the wait at once, so the screen is
        // looked up again before the state is checked.
        screen = phone.awaitScreen("MenuScreen");
        await("state " + state, 15000, () -> num(screen, "state") == state);
        game = get(screen, "game");
    }

    private int state() throws Exception {
        return num(screen, "state");
    }

    /**
     * From the main menu, "1" opens the new game screen, and entry "1" starts a career (4000 cash)
     * while "2" starts a challenge (28000), as the later tests show.
     */
    private void newGame(String entry) throws Exception {
        mainMenu();
        phone.digits("1" + entry);
        assertEquals(DAY_MENU, state());
    }

    /** In the day menu: buys the smallest pack of each supply and confirms. */
    private void buySupplies() throws Exception {
        // The key pattern ends with SOFT_LEFT, which opens a confirmation popup; the second
        // SOFT_LEFT accepts it and goes back to the day menu. Later tests rely on the result,
        // which is 12 lemons in slot 0 and 75 cups in slot 3.
        phone.digits("1");
        phone.keys(DOWN, RIGHT, UP, RIGHT, DOWN, RIGHT, UP, RIGHT, DOWN, RIGHT, UP, RIGHT, DOWN, RIGHT, SOFT_LEFT);
        assertEquals(POPUP, state());
        phone.keys(SOFT_LEFT);
        assertEquals(DAY_MENU, state());
    }

    private int stock(int item) throws Exception {
        // The asserts use slot 0 for lemons, 1 for ice and 3 for cups.
        return (Integer) call(game, "getSlotTotal", item);
    }

    private Object startDay() throws Exception {
        // Item 6 of the day menu starts the day on a separate StandScreen.
        phone.digits("6");
        return phone.awaitScreen("StandScreen");
    }

    private String text(Vector<?> pages) {
        // A newline follows every line, so a startsWith check on "Lemonade\n" matches the first
        // line exactly.
        StringBuilder all = new StringBuilder();
        for (Object page : pages) {
            for (Object line : (Vector<?>) page) all.append(line).append('\n');
        }
        return all.toString();
    }

    @Test
    public void startShowsTheLogoThenTheTitleSplashThenTheMainMenu() throws Exception {
        phone = Phone.boot(VERSION_A, "MIDlet-Language", "en");
        assertNotNull(phone.awaitScreen("SplashCanvas"));
        screen = phone.awaitScreen("MenuScreen");
        // After the logo the menu screen first shows the title splash, by which time loading is
        // finished and progress is at 100.
        assertEquals(SPLASH, state());
        assertTrue((Boolean) phone.statics("SplashCanvas", "finished"));
        assertEquals(100, num(phone.midlet, "progress"));
        menuScreen(MAIN);
        assertEquals("Select", get(screen, "title"));
    }

    @Test
    public void mainMenuOpensPlaySoundHelpAboutAndQuit() throws Exception {
        mainMenu();
        // Digits open main-menu items directly, and SOFT_RIGHT returns from each page to the main
        // menu.
        phone.keys(DOWN, SOFT_LEFT);
        assertEquals(SOUND, state());
        phone.keys(SOFT_LEFT).digits("3");
        assertEquals(HELP, state());
        phone.keys(SOFT_RIGHT).digits("4");
        assertEquals(ABOUT, state());
        phone.keys(SOFT_RIGHT, UP, SOFT_LEFT);
        assertEquals(QUIT, state());
        phone.keys(SOFT_RIGHT).digits("1");
        assertEquals(NEW_GAME, state());
        phone.keys(SOFT_RIGHT);
        assertEquals(MAIN, state());
    }

    @Test
    public void soundIsSwitchedOnTheSoundScreenAndKeptInLemOptions() throws Exception {
        mainMenu();
        // The sound setting lives in tutorialFlag[0], where 1 means on.
        assertEquals("on by default", 1, ((byte[]) get(game, "tutorialFlag"))[0]);
        phone.digits("2");
        phone.keys(LEFT);
        assertEquals(0, ((byte[]) get(game, "tutorialFlag"))[0]);
        phone.keys(SOFT_LEFT);
        // restart adds only the attributes it is given, so the language has to be passed again.
        phone = phone.restart("MIDlet-Language", "en");
        menuScreen(MAIN);
        assertEquals("off after a restart", 0, ((byte[]) get(game, "tutorialFlag"))[0]);
        assertEquals("no intro music when off", -1, num(screen, "musicId"));
        phone.digits("2");
        phone.keys(RIGHT, SOFT_LEFT);
        phone = phone.restart("MIDlet-Language", "en");
        menuScreen(MAIN);
        assertEquals(1, ((byte[]) get(game, "tutorialFlag"))[0]);
    }

    @Test
    public void helpChangesTopicWithLeftRightAndPageWithUpDown() throws Exception {
        mainMenu();
        phone.digits("3");
        assertEquals("The Goal", get(screen, "pageTitle"));
        // LEFT on the first topic stays at 0, and ten RIGHTs stop at 9, so topics run from 0 to 9
        // without wrapping.
        phone.keys(LEFT);
        assertEquals(0, num(screen, "pageNumber"));
        for (int i = 0; i < 10; i++) phone.keys(RIGHT);
        assertEquals(9, num(screen, "pageNumber"));
        assertEquals("Customers", get(screen, "pageTitle"));
        int pages = ((Vector<?>) get(screen, "pageLines")).size();
        // One press more than the page count stops on the last page (pages - 1), and UP then goes
        // back one page, to 0 when there is a single page.
        for (int i = 0; i < pages + 1; i++) phone.keys(DOWN);
        assertEquals(pages - 1, num(screen, "pageIndex"));
        phone.keys(UP);
        assertEquals(Math.max(0, pages - 2), num(screen, "pageIndex"));
    }

    @Test
    public void aboutShowsTheSuiteNameVersionAndCopyright() throws Exception {
        mainMenu();
        phone.digits("4");
        assertEquals("About", get(screen, "pageTitle"));
        String about = text((Vector<?>) get(screen, "pageLines"));
        assertTrue(about, about.startsWith("Lemonade\n"));
        assertTrue(about, about.contains("Version 1.0.1"));
        assertTrue(about, about.contains("(c) 2003-2004 Example"));
    }

    @Test
    public void quitAsksFirstThenEndsTheMidlet() throws Exception {
        mainMenu();
        phone.digits("5");
        assertEquals(QUIT, state());
        assertEquals("Are you sure you want to quit?", get(screen, "message"));
        // SOFT_RIGHT cancels the quit prompt, while SOFT_LEFT confirms it and ends the MIDlet.
        phone.keys(SOFT_RIGHT);
        assertEquals(MAIN, state());
        phone.digits("5");
        phone.keys(SOFT_LEFT);
        assertTrue((Boolean) get(phone.midlet, "destroyed"));
    }

    @Test
    public void newCareerAndChallengeStartWithTheirCashAndLoadingNeedsASave() throws Exception {
        mainMenu();
        phone.digits("13");
        assertEquals("no career saved yet", NEW_GAME, state());
        // The first argument true means load, as in the save test below; loading slot 2 with
        // nothing saved returns false.
        assertEquals(false, call(game, "loadOrSaveRecord", true, 2));
        assertFalse("a load that fails closes the store", phone.storeOpen("LemCareer"));
        phone.digits("1");
        assertEquals(DAY_MENU, state());
        assertEquals(4000, num(game, "money"));
        assertEquals(0, num(game, "mode"));
        // The level is picked directly. Going back to the main menu then saves the career, so the
        // next new career finds a save and asks before starting.
        call(game, "selectLevel", (byte) 2);
        phone.keys(SOFT_RIGHT).digits("11");
        assertEquals("a new career over a save asks first", POPUP, state());
        phone.keys(SOFT_RIGHT);
        assertEquals(NEW_GAME, state());
        phone.digits("3");
        assertEquals(DAY_MENU, state());
        assertEquals("the saved career is loaded", 2, num(game, "level.levelNumber"));
        // "12" starts a challenge, with its own cash and mode 1.
        phone.keys(SOFT_RIGHT).digits("12");
        assertEquals(DAY_MENU, state());
        assertEquals(28000, num(game, "money"));
        assertEquals(1, num(game, "mode"));
    }

    @Test
    public void dayMenuOpensEachItemAndStartChecksSupplies() throws Exception {
        newGame("1");
        int[] states = {SUPPLIES, RECIPE, PRICE, LOCATIONS};
        for (int i = 0; i < states.length; i++) {
            phone.digits(String.valueOf(i + 1));
            assertEquals(states[i], state());
            phone.keys(SOFT_RIGHT);
            assertEquals(DAY_MENU, state());
        }
        // The fifth item, finances, is reached with DOWN and SOFT_LEFT. Starting with no supplies
        // gives a popup that only SOFT_LEFT closes.
        phone.keys(DOWN, DOWN, DOWN, DOWN, SOFT_LEFT);
        assertEquals(FINANCES, state());
        phone.keys(SOFT_LEFT).digits("6");
        assertEquals(POPUP, state());
        assertTrue(((String) get(screen, "message")).contains("enough supplies"));
        phone.keys(SOFT_RIGHT);
        assertEquals("an information popup has no way back", POPUP, state());
        phone.keys(SOFT_LEFT);
        assertEquals(DAY_MENU, state());
    }

    @Test
    public void suppliesAreBoughtAfterConfirmingWithinCashAndRoom() throws Exception {
        newGame("1");
        phone.digits("1");
        // Two packs in the second row come to $9.60 in the prompt; SOFT_RIGHT declines and leaves
        // the stock unchanged.
        phone.keys(DOWN, RIGHT, RIGHT, SOFT_LEFT);
        assertEquals(POPUP, state());
        assertTrue(((String) get(screen, "message")).contains("$9.60"));
        phone.keys(SOFT_RIGHT);
        assertEquals(SUPPLIES, state());
        phone.keys(SOFT_RIGHT);
        assertEquals("no answers no purchase", 0, stock(0));
        phone.digits("1");
        phone.keys(RIGHT, RIGHT, RIGHT, DOWN, DOWN, DOWN, RIGHT);
        // getPendingCount(3, 2) looks at the third pack size for cups, which is 400 cups, and is 0
        // because that many would not fit.
        assertEquals("400 cups don't fit in the stand", 0, call(game, "getPendingCount", 3, 2));
        phone.keys(UP, UP, RIGHT, RIGHT, RIGHT, SOFT_LEFT, SOFT_LEFT);
        assertEquals(DAY_MENU, state());
        // Two packs of 75 give 150 cups, and a third would pass the limit of 200, so it is
        // refused. The cash falls by 200 for what was bought.
        assertEquals("a third pack of 75 cups would pass 200", 150, stock(3));
        assertEquals(4000 - 2 * 100, num(game, "money"));
    }

    @Test
    public void recipePriceAndAdvertisingChangeOnlyOnOk() throws Exception {
        newGame("1");
        phone.digits("2");
        // SOFT_RIGHT leaves the recipe screen without keeping the edits, so the default targets
        // {4, 2, 2} remain.
        phone.keys(RIGHT, DOWN, LEFT, DOWN, RIGHT, RIGHT, SOFT_RIGHT);
        assertArrayEquals(new byte[] {4, 2, 2}, (byte[]) get(game, "slotTargets"));
        phone.digits("2");
        phone.keys(RIGHT, DOWN, LEFT, DOWN, RIGHT, RIGHT, SOFT_LEFT);
        assertArrayEquals("lemons, ice per cup, sugar", new byte[] {5, 4, 1}, (byte[]) get(game, "slotTargets"));
        phone.digits("3");
        phone.keys(RIGHT, RIGHT, DOWN, RIGHT, SOFT_RIGHT);
        assertEquals(100, num(game, "cupPrice"));
        assertEquals(0, num(game, "advertisingSpend"));
        phone.digits("3");
        // The 25 extra RIGHTs go past the top, which shows that advertising is capped at 2000.
        phone.keys(RIGHT, RIGHT, DOWN, RIGHT, RIGHT, RIGHT, LEFT);
        for (int i = 0; i < 25; i++) phone.keys(RIGHT);
        phone.keys(SOFT_LEFT);
        assertEquals(120, num(game, "cupPrice"));
        assertEquals("advertising stops at $20.00", 2000, num(game, "advertisingSpend"));
    }

    @Test
    public void locationsAreRentedAndUpgradesBoughtAfterConfirming() throws Exception {
        newGame("2");
        phone.digits("4");
        // The same DOWN, RIGHT picks the Park, and the rent is confirmed only after the popup is
        // answered.
        phone.keys(DOWN, RIGHT, SOFT_LEFT);
        assertEquals(POPUP, state());
        assertTrue(((String) get(screen, "message")).contains("Park"));
        phone.keys(SOFT_RIGHT);
        assertEquals(LOCATIONS, state());
        phone.keys(SOFT_LEFT, SOFT_LEFT);
        assertEquals(DAY_MENU, state());
        assertEquals(1, num(game, "level.levelNumber"));
        phone.digits("4");
        // The upgrade that costs too much opens no popup, so the state stays at locations. The
        // four LEFTs then go back to the Lemon Squeezer, which costs 14999.
        phone.keys(RIGHT, DOWN, RIGHT, RIGHT, RIGHT, RIGHT, SOFT_LEFT);
        assertEquals("the wooden stand costs more than the cash", LOCATIONS, state());
        phone.keys(LEFT, LEFT, LEFT, LEFT, SOFT_LEFT);
        assertTrue(((String) get(screen, "message")).contains("Lemon Squeezer"));
        phone.keys(SOFT_LEFT);
        assertTrue(((boolean[]) get(game, "unlocked"))[0]);
        assertEquals(28000 - 14999, num(game, "money"));
        assertEquals(14999, num(game, "totalSpent"));
    }

    @Test
    public void theDaySellsRunsFasterAndSkipsToTheReport() throws Exception {
        newGame("1");
        buySupplies();
        int money = num(game, "money");
        final Object stand = startDay();
        final Object state = get(stand, "gameState");
        // The day runs in real time, so the test waits up to 30 seconds for the first sale.
        await("a sale", 30000, () -> num(state, "savedCount") > 0);
        assertTrue("each sale is paid", num(state, "money") > money);
        phone.keys(SOFT_RIGHT);
        // SOFT_RIGHT speeds the day up tenfold, and SOFT_LEFT skips straight to the report.
        assertEquals(10, num(state, "timeScale"));
        phone.keys(SOFT_LEFT);
        menuScreen(DAY_REPORT);
        assertEquals(1, num(game, "turn"));
        // Ice left at the end of the day is gone by the report.
        assertEquals("ice melts overnight", 0, stock(1));
    }

    @Test
    public void aCustomerInLineHasItsBubbleBesideItAtItsQueueSlot() throws Exception {
        newGame("1");
        buySupplies();
        Object stand = startDay();
        Object state = get(stand, "gameState");
        Object[] units = (Object[]) get(state, "units");
        Class<?> gameStateClass = phone.gameClass("GameState");
        // It retries up to 600 times, 50 ms apart, which is about 30 seconds. Holding the lock
        // stops the game loop from moving customers between the search, the hiding and the
        // painting.
        for (int tries = 0; tries < 600; tries++, Thread.sleep(50)) {
            synchronized (phone.statics("GameMidlet", "lock")) {
                // aloneInLine hides every other customer, so the only 0x606060 pixels painted are
                // this customer's bubble.
                Object customer = aloneInLine(units);
                if (customer != null) {
                    set(customer, "points", 1);
                    int slot = (Integer) call(gameStateClass, "indexOfUnit", customer);
                    // The customer's place is derived from its queue slot; for slot 2, x is minX +
                    // 2 * rangeX + 20 and y is minY + 2 * rangeY - 15.
                    int x = num(state, "level.minX") + slot * num(state, "level.rangeX") + 20;
                    int y = num(state, "level.minY") + slot * num(state, "level.rangeY") - 15;
                    int left = (Integer) call(stand, "bubbleX", x, y), top = (Integer) call(stand, "bubbleY", x, y) + 38;
                    // The bubble is expected to cover a 16 by 16 block, since the bounds run from
                    // left to left + 15 inclusive.
                    assertArrayEquals(new int[] {left, top, left + 15, top + 15},
                        paintedBounds(stand, "paintContent", 176, 220, 0x606060));
                    return;
                }
            }
        }
        fail("no customer got in line");
    }

    @Test
    public void aHostPauseShowsThePausePageAndOkGoesOn() throws Exception {
        newGame("1");
        buySupplies();
        final Object stand = startDay();
        final Object state = get(stand, "gameState");
        await("a customer", 30000, () -> num(state, "spawned") > 1);
        phone.hostPause();
        // pauseApp shows the pause page and stops the game clock, so getElapsed reads the same 500
        // ms later.
        assertTrue((Boolean) get(stand, "inIntro"));
        assertEquals("PAUSED", get(phone.midlet, "statusText"));
        long clock = (Long) call(phone.midlet, "getElapsed");
        Thread.sleep(500);
        assertEquals("the clock stands still", clock, call(phone.midlet, "getElapsed"));
        phone.hostResume();
        int spawned = num(state, "spawned");
        phone.keys(SOFT_LEFT);
        assertFalse((Boolean) get(stand, "inIntro"));
        // The day may end before another customer appears, so a nonzero stopReason is accepted as
        // well.
        await("the day going on", 30000, () -> num(state, "spawned") > spawned || num(state, "stopReason") != 0);
    }

    @Test
    public void theDayReportHasResultsAndFinancesAndIsSaved() throws Exception {
        newGame("1");
        buySupplies();
        startDay();
        phone.keys(SOFT_LEFT);
        menuScreen(DAY_REPORT);
        assertEquals(0, num(screen, "listIndex"));
        phone.keys(RIGHT);
        assertEquals(1, num(screen, "listIndex"));
        int money = num(game, "money");
        phone.keys(SOFT_LEFT);
        assertEquals(DAY_MENU, state());
        phone = phone.restart("MIDlet-Language", "en");
        menuScreen(MAIN);
        // In a career, "13" loads the save written when the day report closed.
        phone.digits("13");
        assertEquals("saved at the end of the day", 1, num(game, "turn"));
        assertEquals(money, num(game, "money"));
    }

    @Test
    public void runningOutOfCupsAndMoneyIsBankruptcy() throws Exception {
        newGame("1");
        // history[3][0] sets the cups to one, as history[0][0] does for lemons in the spoil test.
        // With no cash and a price of 0, the day ends with neither cups nor money.
        buySupplies();
        ((int[][]) get(game, "history"))[3][0] = 1;
        set(game, "money", 0);
        set(game, "cupPrice", 0);
        startDay();
        phone.keys(SOFT_LEFT);
        menuScreen(BANKRUPTCY);
        phone.keys(SOFT_LEFT);
        assertEquals(MAIN, state());
    }

    @Test
    public void theChallengeEndsOnDayThirty() throws Exception {
        newGame("2");
        // With turn 29 set, the day that follows is day 30, which ends the challenge.
        buySupplies();
        set(game, "turn", 29);
        startDay();
        phone.keys(SOFT_LEFT);
        menuScreen(CHALLENGE_END);
        assertEquals(30, num(game, "turn"));
    }

    @Test
    public void backFromTheDayMenuSavesAndLoadContinuesAfterARestart() throws Exception {
        newGame("2");
        buySupplies();
        phone.keys(SOFT_RIGHT);
        assertEquals(MAIN, state());
        int money = num(game, "money");
        phone = phone.restart("MIDlet-Language", "en");
        menuScreen(MAIN);
        // Leaving the day menu saved only the challenge, so loading a career fails and "4" loads
        // the challenge.
        phone.digits("13");
        assertEquals("no career was saved", NEW_GAME, state());
        phone.digits("4");
        assertEquals(DAY_MENU, state());
        assertEquals(money, num(game, "money"));
        assertEquals(12, stock(0));
        assertEquals(1, num(game, "mode"));
    }

    @Test
    public void customersBuyAtAFairPriceAndWalkAwayFromADearOne() throws Exception {
        newGame("1");
        // The customer is built directly from the game, unit config 0 and the level's routes, so
        // its purchase logic can be called outside a running day.
        Object customer = phone.gameClass("Customer").getConstructors()[0].newInstance(game,
            call(game, "getUnitConfig", 0), call(get(game, "level"), "parseRoutes", true));
        set(game, "cupPrice", 500);
        call(customer, "attemptPurchase");
        assertNotEquals(2, num(customer, "state"));
        assertEquals("counted as lost", 1, num(game, "lostCount"));
        set(game, "cupPrice", 0);
        call(customer, "attemptPurchase");
        assertEquals("queues for a cup", 2, num(customer, "state"));
        for (int i = 0; i < 100; i++) call(customer, "considerPurchase");
        assertEquals("the default recipe pleases", 0, num(game, "escapedCount"));
        ((byte[]) get(game, "slotTargets"))[0] = 0;
        ((byte[]) get(game, "slotTargets"))[2] = 10;
        for (int i = 0; i < 100; i++) call(customer, "considerPurchase");
        assertTrue("a sugary recipe drives customers away", num(game, "escapedCount") > 0);
    }

    @Test
    public void lemonsSpoilAfterFiveDaysUnlessCooled() throws Exception {
        newGame("2");
        int[][] history = (int[][]) get(game, "history");
        history[0][0] = 12;
        // Spoiling is driven by finishLevel, one call per night: lemons last four nights and are
        // gone after the fifth.
        for (int day = 0; day < 4; day++) call(game, "finishLevel");
        assertEquals(12, stock(0));
        call(game, "finishLevel");
        assertEquals("spoiled on the fifth night", 0, stock(0));
        history[0][0] = 12;
        // With unlock 3 bought, the same lemons survive six nights.
        call(game, "purchaseUnlock", 3);
        for (int day = 0; day < 6; day++) call(game, "finishLevel");
        assertEquals("the cooler keeps them", 12, stock(0));
    }

    @Test
    public void aSaveLoadsBackTheWholeGame() throws Exception {
        newGame("2");
        call(game, "selectLevel", (byte) 3);
        call(game, "purchaseUnlock", 2);
        buySupplies();
        set(game, "turn", 7);
        assertEquals(true, call(game, "loadOrSaveRecord", false, 3));
        int money = num(game, "money");
        // startGame resets the game, so every assert that follows can only pass if the load
        // restores it.
        call(game, "startGame", (byte) 1);
        assertEquals(true, call(game, "loadOrSaveRecord", true, 3));
        assertEquals(money, num(game, "money"));
        assertEquals(7, num(game, "turn"));
        assertEquals(3, num(game, "level.levelNumber"));
        assertTrue(((boolean[]) get(game, "unlocked"))[2]);
        // The delay comes from unlock 2, which was bought before the save, and it is set again by
        // the load.
        assertEquals("the cash register's serving delay comes back", 10, num(game, "waitDelay"));
        assertEquals(75, stock(3));
    }
}
