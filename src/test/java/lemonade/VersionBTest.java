/*
 * Plays version B of the lemonade game end to end through a Phone that boots its MIDlet, sends key
 * and digit presses, and reads or sets values on the current screen and game objects. The helpers
 * share the phone, screen and game fields: mainMenu boots and waits for the menu, menuScreen
 * refreshes screen and game whenever a new LemonadeScreen appears, and newGame, buySupplies and
 * startDay chain from Play into setup and then into the day. Most tests navigate the menus as a
 * player would. A few call game methods directly, or overwrite cash, stock or day, to reach edge
 * cases such as bankruptcy, day thirty or spoiling lemons. After every test, close shuts the
 * phone.
 */
package lemonade;

import static lemonade.Phone.*;
import static org.junit.Assert.*;

import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Displayable;

import org.junit.After;
import org.junit.Test;

/** The jobs of version B, played through its MIDlet as a player does. */
public class VersionBTest {
    /**
     * Values of the screen's state field for each screen; state 18, the splash before the main
     * menu, is checked only as a literal in the loading test.
     */
    private static final int MAIN_MENU = 0, HELP = 1, NEW_GAME = 4, SETUP = 6, SUPPLIES = 7, RECIPE = 8,
        PRICE = 9, UPGRADES = 10, STATS = 11, RESULTS = 13, ABOUT = 16, CONFIRM = 17, GAME_OVER = 19,
        BANKRUPTCY = 20;

    /**
     * Assigned by mainMenu, and replaced by restart in the save tests so that close shuts the
     * phone that is running.
     */
    private Phone phone;
    /**
     * Replaced in menuScreen, because the test waits for a new LemonadeScreen after each day and
     * must stop reading the old one.
     */
    private Object screen;
    private Object game;

    @After
    public void close() throws Exception {
        // Stays null if a test fails before booting, so there is nothing to close.
        if (phone != null) phone.close();
    }

    /** Boots version B and waits for its main menu, past the loading screen and splash. */
    private void mainMenu() throws Exception {
        phone = Phone.boot(VERSION_B);
        menuScreen(MAIN_MENU);
    }

    /** Waits for a menu screen (a new one after each day) in the given state. */
    private void menuScreen(final int state) throws Exception {
        // The screen is stored before the wait so the polled condition reads this new screen's
        // state.
        screen = phone.awaitScreen("LemonadeScreen");
        await("state " + state, 10000, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return num(screen, "state") == state;
            }
        });
        // Read only once the state matches, so game belongs to the screen that reached that state.
        game = get(screen, "game");
    }

    private int state() throws Exception {
        return num(screen, "state");
    }

    /** Main menu, Play, then the numbered entry of the new-game menu. */
    private void newGame(String entry) throws Exception {
        mainMenu();
        // Digit 1 chooses Play; in the new-game menu the tests use 1 for a career, 2 for the
        // challenge and 3 to load a saved career.
        phone.digits("1" + entry);
        assertEquals(SETUP, state());
    }

    /** In setup: buys the smallest pack of each supply. */
    private void buySupplies() throws Exception {
        phone.digits("1");
        // The tests rely on the result: 12 lemons in stock(0) and 75 cups in stock(3), enough for
        // startDay to pass the supply check.
        phone.keys(DOWN, RIGHT, UP, RIGHT, DOWN, RIGHT, UP, RIGHT, DOWN, RIGHT, UP, RIGHT, DOWN, RIGHT, SOFT_LEFT);
        assertEquals(SETUP, state());
    }

    private int stock(int item) throws Exception {
        // Item indexes follow the messages in the asserts: 0 lemons, 1 ice, 3 cups.
        return (Integer) call(game, "stockOf", item);
    }

    /** Starts the day from setup and waits for the day screen. */
    private Object startDay() throws Exception {
        phone.digits("6");
        // Returns the day screen so tests can read showingIntro or call its layout and drawing
        // methods.
        return phone.awaitScreen("GameScreen");
    }

    @Test
    public void startShowsLoadingScreenThenSplashThenMainMenu() throws Exception {
        phone = Phone.boot(VERSION_B);
        Displayable loading = phone.awaitScreen("LoadingCanvas");
        // Polls the loaded flag for up to 10 seconds; progress must reach 100 before the splash
        // appears.
        await("loading done", 10000, () -> (Boolean) get(loading, "loaded"));
        assertEquals(100, num(loading, "progress"));
        assertEquals("the phone's screen is the 176x208 that B draws", 208, loading.getHeight());
        assertEquals(18, num(phone.awaitScreen("LemonadeScreen"), "state"));
        menuScreen(MAIN_MENU);
        assertEquals("Select", get(screen, "leftLabel"));
        assertEquals("Exit", get(screen, "rightLabel"));
    }

    @Test
    public void mainMenuOpensPlayHelpAboutAndTheRightButtonExits() throws Exception {
        mainMenu();
        // Two DOWNs reach the third entry, the same About screen that digit 3 opens.
        phone.keys(DOWN, DOWN, SOFT_LEFT);
        assertEquals(ABOUT, state());
        phone.keys(SOFT_RIGHT).digits("2");
        assertEquals(HELP, state());
        phone.keys(SOFT_RIGHT, UP, UP, UP, SOFT_LEFT);
        assertEquals(NEW_GAME, state());
        // The first SOFT_RIGHT goes back to the main menu, where the right soft key is Exit.
        phone.keys(SOFT_RIGHT, SOFT_RIGHT);
        assertTrue((Boolean) get(phone.midlet, "destroyed"));
    }

    @Test
    public void helpChangesTopicWithLeftRightAndPageWithUpDown() throws Exception {
        mainMenu();
        phone.digits("2");
        assertEquals("The Goal", get(screen, "title"));
        // LEFT on the first topic stays at index 0, and ten RIGHTs stop at index 9, so topics are
        // clamped, not wrapped.
        phone.keys(LEFT);
        assertEquals(0, num(screen, "categoryIndex"));
        for (int i = 0; i < 10; i++) phone.keys(RIGHT);
        assertEquals(9, num(screen, "categoryIndex"));
        assertEquals("Customers", get(screen, "title"));
        int pages = ((Vector<?>) get(screen, "textLines")).size();
        assertTrue(pages >= 1);
        // One press more than there are pages shows that DOWN stops at the last page; the max
        // below covers a single-page topic.
        for (int i = 0; i < pages + 1; i++) phone.keys(DOWN);
        assertEquals(pages - 1, num(screen, "pageIndex"));
        phone.keys(UP);
        assertEquals(Math.max(0, pages - 2), num(screen, "pageIndex"));
    }

    @Test
    public void aboutScrollsTheCredits() throws Exception {
        mainMenu();
        phone.digits("3");
        assertEquals(ABOUT, state());
        assertTrue(((Vector<?>) get(screen, "textLines")).size() > 1);
        phone.keys(DOWN);
        assertEquals(1, num(screen, "pageIndex"));
        // Two UPs from page 1 show that UP stops at page 0.
        phone.keys(UP, UP);
        assertEquals(0, num(screen, "pageIndex"));
    }

    @Test
    public void newCareerAndChallengeStartWithTheirCash() throws Exception {
        newGame("1");
        // Cash is counted in cents, so a career starts at $40.00 and the challenge at $280.00.
        assertEquals(4000, num(game, "cash"));
        assertEquals(0, num(game, "difficulty"));
        assertEquals(0, num(game, "dayIndex"));
        // Back leaves setup for the main menu, SOFT_LEFT picks Play, and 2 starts the challenge.
        phone.keys(SOFT_RIGHT, SOFT_LEFT).digits("2");
        assertEquals(SETUP, state());
        assertEquals(28000, num(game, "cash"));
        assertEquals(1, num(game, "difficulty"));
    }

    @Test
    public void loadingNeedsASaveAndANewGameOverASaveAsksFirst() throws Exception {
        mainMenu();
        // Play then Load; without a saved career the new-game menu stays open.
        phone.digits("13");
        assertEquals("no career saved yet", NEW_GAME, state());
        phone.digits("1");
        // Moves the career to level 2 so the loaded save can be told apart from a fresh game.
        call(game, "switchSeason", (byte) 2);
        // Leaving setup saves the career, so starting a new one now asks for confirmation.
        phone.keys(SOFT_RIGHT, SOFT_LEFT).digits("1");
        assertEquals(CONFIRM, state());
        phone.keys(SOFT_RIGHT);
        assertEquals(NEW_GAME, state());
        phone.digits("3");
        assertEquals(SETUP, state());
        assertEquals("the saved career is loaded", 2, num(game, "currentEvent.level"));
        // Starts a new career over the save once more, and this time SOFT_LEFT answers yes.
        phone.keys(SOFT_RIGHT, SOFT_LEFT).digits("1");
        phone.keys(SOFT_LEFT);
        assertEquals(SETUP, state());
        assertEquals("yes starts a new career", 0, num(game, "currentEvent.level"));
    }

    @Test
    public void setupOpensEachItemAndStartChecksSupplies() throws Exception {
        newGame("1");
        // Digits 1 to 4 open these screens in order, and SOFT_RIGHT returns to setup each time.
        int[] states = {SUPPLIES, RECIPE, PRICE, UPGRADES};
        for (int i = 0; i < states.length; i++) {
            phone.digits(String.valueOf(i + 1));
            assertEquals(states[i], state());
            phone.keys(SOFT_RIGHT);
            assertEquals(SETUP, state());
        }
        phone.digits("5");
        assertEquals(STATS, state());
        phone.keys(SOFT_LEFT, DOWN, DOWN);
        assertEquals(2, num(screen, "menuIndex"));
        // Starting with no supplies brings up a confirm screen warning about supplies; SOFT_LEFT
        // returns to setup without starting the day.
        phone.digits("6");
        assertEquals(CONFIRM, state());
        assertTrue(((String) get(screen, "message")).contains("enough supplies"));
        phone.keys(SOFT_LEFT);
        assertEquals(SETUP, state());
    }

    @Test
    public void suppliesAreBoughtOnlyOnConfirm() throws Exception {
        newGame("1");
        phone.digits("1");
        // The pack picked here is dropped by SOFT_RIGHT, so neither stock nor cash change.
        phone.keys(DOWN, RIGHT, RIGHT, SOFT_RIGHT);
        assertEquals("cancel discards", 0, stock(0));
        assertEquals(4000, num(game, "cash"));
        phone.digits("1");
        phone.keys(DOWN, RIGHT, RIGHT, LEFT, RIGHT, UP, RIGHT, RIGHT, RIGHT, DOWN, DOWN, DOWN, RIGHT);
        // The 400-cup pack stays at 0 packs because it would exceed the stand's room for cups.
        assertEquals("400 cups don't fit in the stand", 0, call(game, "allocated", 3, 2));
        phone.keys(UP, UP, RIGHT, RIGHT, RIGHT, SOFT_LEFT);
        assertEquals(SETUP, state());
        assertEquals(24, stock(0));
        assertEquals("a third pack of 75 cups would pass 200", 150, stock(3));
        // Two lemon packs at 480 and two cup packs at 100 give 4000 - 960 - 200 = 2840.
        assertEquals(4000 - 2 * 480 - 2 * 100, num(game, "cash"));
    }

    @Test
    public void recipeChangesOnlyOnOk() throws Exception {
        newGame("1");
        phone.digits("2");
        // The rows run lemons, sugar, ice, while the array is lemons, ice, sugar: RIGHT takes
        // lemons from 4 to 5, LEFT takes sugar from 2 to 1, and two RIGHTs take ice from 2 to 4.
        phone.keys(RIGHT, DOWN, LEFT, DOWN, RIGHT, RIGHT, SOFT_RIGHT);
        byte[] recipe = (byte[]) get(game, "recipeAmounts");
        assertArrayEquals(new byte[] {4, 2, 2}, recipe);
        phone.digits("2");
        phone.keys(RIGHT, DOWN, LEFT, DOWN, RIGHT, RIGHT, SOFT_LEFT);
        recipe = (byte[]) get(game, "recipeAmounts");
        assertArrayEquals("lemons, ice per cup, sugar", new byte[] {5, 4, 1}, recipe);
        phone.digits("2");
        for (int i = 0; i < 20; i++) phone.keys(RIGHT);
        phone.keys(SOFT_LEFT);
        // Twenty RIGHTs from 4 would reach 24, but lemons stop at 20.
        assertEquals("lemons stop at 20", 20, ((byte[]) get(game, "recipeAmounts"))[0]);
    }

    @Test
    public void priceAndAdvertisingChangeOnlyOnOk() throws Exception {
        newGame("1");
        phone.digits("3");
        // Cancelled, so the defaults of 100 and 0 remain.
        phone.keys(RIGHT, RIGHT, DOWN, RIGHT, SOFT_RIGHT);
        assertEquals(100, num(game, "cupPrice"));
        assertEquals(0, num(game, "advertisingSpend"));
        phone.digits("3");
        // Each price step is 10 (100 to 120) and each advertising step is 100 (three up and one
        // down give 200).
        phone.keys(RIGHT, RIGHT, DOWN, RIGHT, RIGHT, RIGHT, LEFT, SOFT_LEFT);
        assertEquals(120, num(game, "cupPrice"));
        assertEquals(200, num(game, "advertisingSpend"));
        phone.digits("3");
        phone.keys(LEFT);
        for (int i = 0; i < 13; i++) phone.keys(LEFT);
        phone.keys(SOFT_LEFT);
        // Fourteen LEFTs from 120 would go below zero, so the price stops at 0.
        assertEquals("price stops at 0", 0, num(game, "cupPrice"));
    }

    @Test
    public void upgradesRentALocationAndBuyEquipmentAfterConfirming() throws Exception {
        newGame("2");
        phone.digits("4");
        // DOWN then RIGHT selects the Park location, and OK asks for confirmation before renting.
        phone.keys(DOWN, RIGHT, SOFT_LEFT);
        assertEquals(CONFIRM, state());
        assertTrue(((String) get(screen, "message")).contains("Park"));
        phone.keys(SOFT_RIGHT);
        assertEquals(UPGRADES, state());
        assertEquals(0, num(game, "currentEvent.level"));
        // The first SOFT_LEFT asks again and the second answers yes, which raises the level to 1
        // and returns to setup.
        phone.keys(SOFT_LEFT, SOFT_LEFT);
        assertEquals(SETUP, state());
        assertEquals(1, num(game, "currentEvent.level"));
        phone.digits("4");
        phone.keys(RIGHT, DOWN, RIGHT, RIGHT, RIGHT, RIGHT, SOFT_LEFT);
        // The wooden stand costs 44999, more than the cash, so OK leaves the upgrades screen open.
        assertEquals("the wooden stand costs more than the cash", UPGRADES, state());
        Object font = get(screen, "font");
        // The description box starts at y 101, so each wrapped text must fit in the 42 pixels
        // above the price line at y 143.
        Object page = phone.gameClass("unnamed.Rect").getConstructor(int.class, int.class, int.class, int.class)
            .newInstance(9, 101, 155, 70);
        for (String text : (String[]) get(screen, "texts")) {
            Vector<?> lines = (Vector<?>) ((Vector<?>) call(screen, "wrapText", text, page, font)).elementAt(0);
            assertTrue(text + " runs into the price at y 143", 101 + lines.size() * (Integer) call(font, "getHeight") <= 143);
        }
        phone.keys(LEFT, LEFT, LEFT, LEFT, SOFT_LEFT);
        assertEquals(CONFIRM, state());
        assertTrue(((String) get(screen, "message")).contains("Lemon Squeezer"));
        phone.keys(SOFT_LEFT);
        assertTrue(((boolean[]) get(game, "upgrades"))[0]);
        // Only the squeezer's 14999 has been paid, leaving 28000 - 14999 = 13001.
        assertEquals(28000 - 14999, num(game, "cash"));
    }

    @Test
    public void theDaySellsRunsFasterPausesAndSkipsToTheResults() throws Exception {
        newGame("1");
        buySupplies();
        int cash = num(game, "cash");
        final Object day = startDay();
        // Waits up to 30 seconds for the first sale.
        await("a sale", 30000, () -> num(game, "dailySales") > 0);
        assertTrue("each sale is paid", num(game, "cash") > cash);
        phone.keys(SOFT_RIGHT);
        // SOFT_RIGHT speeds the day up to ten ticks at a time.
        assertEquals(10, num(game, "tickMultiplier"));
        phone.hostPause();
        assertTrue("paused page", (Boolean) get(day, "showingIntro"));
        int sold = num(game, "dailySales");
        // With the host paused, the sales count must not change during a full second.
        Thread.sleep(1000);
        assertEquals("the day stands still", sold, num(game, "dailySales"));
        phone.hostResume();
        phone.keys(SOFT_LEFT);
        assertFalse((Boolean) get(day, "showingIntro"));
        // SOFT_LEFT leaves the pause page with the day still in phase 0.
        assertEquals(0, num(game, "dayPhase"));
        // A second SOFT_LEFT skips the rest of the day to the results, which count as day 1.
        phone.keys(SOFT_LEFT);
        menuScreen(RESULTS);
        assertEquals(1, num(game, "dayIndex"));
        assertEquals("ice melts overnight", 0, stock(1));
    }

    @Test
    public void aCustomerInLineHasItsBubbleBesideItAtItsQueueSlot() throws Exception {
        newGame("1");
        buySupplies();
        Object day = startDay();
        Object[] customers = (Object[]) get(game, "customers");
        // Up to 300 tries, each stopping the game loop for 100 ms so that positions hold still
        // while they are checked.
        for (int tries = 0; tries < 300; tries++, Thread.sleep(50)) {
            set(phone.midlet, "running", false);
            Thread.sleep(100);
            Object customer = aloneInLine(customers);
            if (customer != null) {
                set(customer, "score", 1);
                int slot = (Integer) call(get(game, "scheduler"), "indexOfClient", customer);
                // Places the customer at its queue slot, offset by 20 and -15 from the line's
                // start.
                int x = num(game, "currentEvent.tilesWide") + slot * num(game, "currentEvent.marginX") + 20;
                int y = num(game, "currentEvent.tilesHigh") + slot * num(game, "currentEvent.marginY") - 15;
                // The layout methods map that position to screen pixels, and the bubble sits 38
                // pixels lower.
                int left = (Integer) call(day, "layoutX", x, y), top = (Integer) call(day, "layoutY", x, y) + 38;
                // The pixels drawn in 0x606060 on a 176x208 surface must form a 15-pixel square at
                // that spot.
                assertArrayEquals(new int[] {left, top, left + 15, top + 15},
                    paintedBounds(day, "drawContent", 176, 208, 0x606060));
                return;
            }
            set(phone.midlet, "running", true);
        }
        fail("no customer got in line");
    }

    @Test
    public void dayReportShowsResultsThenStatsAndIsSaved() throws Exception {
        newGame("1");
        buySupplies();
        startDay();
        phone.keys(SOFT_LEFT);
        menuScreen(RESULTS);
        // The report opens on page 0, and RIGHT moves to page 1.
        assertEquals(0, num(screen, "subIndex"));
        phone.keys(RIGHT);
        assertEquals(1, num(screen, "subIndex"));
        int cash = num(game, "cash");
        phone.keys(SOFT_LEFT);
        assertEquals(SETUP, state());
        // A restart followed by Load shows that the career was saved at the end of day 1 with the
        // same cash.
        phone = phone.restart();
        menuScreen(MAIN_MENU);
        phone.digits("13");
        assertEquals(SETUP, state());
        assertEquals("saved at the end of the day", 1, num(game, "dayIndex"));
        assertEquals(cash, num(game, "cash"));
    }

    @Test
    public void runningOutOfCupsAndMoneyIsBankruptcy() throws Exception {
        newGame("1");
        buySupplies();
        ((int[][]) get(game, "stock"))[3][0] = 1;
        set(game, "cash", 0);
        set(game, "cupPrice", 0);
        // One cup, no cash and a price of 0 leave the stand broke after the day, so it goes
        // bankrupt.
        startDay();
        phone.keys(SOFT_LEFT);
        menuScreen(BANKRUPTCY);
        // From the bankruptcy screen, SOFT_LEFT returns to the main menu.
        phone.keys(SOFT_LEFT);
        assertEquals(MAIN_MENU, state());
    }

    @Test
    public void theChallengeEndsOnDayThirty() throws Exception {
        newGame("2");
        buySupplies();
        set(game, "dayIndex", 29);
        // Day index 29 is the thirtieth day, and finishing it ends the challenge.
        startDay();
        phone.keys(SOFT_LEFT);
        menuScreen(GAME_OVER);
        assertEquals(30, num(game, "dayIndex"));
    }

    @Test
    public void backFromSetupSavesAndLoadContinuesAfterARestart() throws Exception {
        newGame("2");
        buySupplies();
        phone.keys(SOFT_RIGHT);
        assertEquals(MAIN_MENU, state());
        int cash = num(game, "cash");
        phone = phone.restart();
        menuScreen(MAIN_MENU);
        phone.digits("13");
        // Leaving the challenge saved no career, yet entry 4 resumes it with its cash, lemons and
        // difficulty.
        assertEquals("no career was saved", NEW_GAME, state());
        phone.digits("4");
        assertEquals(SETUP, state());
        assertEquals(cash, num(game, "cash"));
        assertEquals(12, stock(0));
        assertEquals(1, num(game, "difficulty"));
    }

    @Test
    public void purchasesStayWithinCashAndStandRoom() throws Exception {
        newGame("1");
        set(game, "cash", 500);
        // The first lemon pack of 480 fits within 500 and stays pending until commitAllocations.
        assertEquals(true, call(game, "tryAllocate", 0, 0));
        assertEquals("a second $4.80 pack passes $5.00", false, call(game, "tryAllocate", 0, 0));
        set(game, "cash", 100000);
        assertEquals(true, call(game, "tryAllocate", 1, 0));
        assertEquals(true, call(game, "tryAllocate", 1, 0));
        assertEquals("ice is limited to 100", false, call(game, "tryAllocate", 1, 0));
        call(game, "buyUpgrade", 4);
        assertEquals("a wooden stand holds 300", true, call(game, "tryAllocate", 1, 1));
        assertEquals(true, call(game, "commitAllocations"));
        assertEquals(300, stock(1));
        // The pending lemons are paid at the commit: 100000 - 44999 - 480 - 200 - 300 = 54021.
        assertEquals(100000 - 44999 - 480 - 2 * 100 - 300, num(game, "cash"));
        assertEquals(false, call(game, "canBuyUpgrade", 4));
        call(game, "buyUpgrade", 5);
        // Owning the lemon stand also blocks buying the wooden stand.
        assertEquals("the lemon stand outranks the wooden one", false, call(game, "canBuyUpgrade", 4));
    }

    @Test
    public void lemonsSpoilAfterFiveDaysUnlessCooled() throws Exception {
        newGame("2");
        int[][] stock = (int[][]) get(game, "stock");
        stock[0][0] = 12;
        // Four nights keep the 12 lemons, and the fifth spoils them.
        for (int day = 0; day < 4; day++) call(game, "endDay");
        assertEquals(12, stock(0));
        call(game, "endDay");
        assertEquals("spoiled on the fifth night", 0, stock(0));
        stock[0][0] = 12;
        // Upgrade 3 is the cooler, which keeps the lemons through six nights.
        call(game, "buyUpgrade", 3);
        for (int day = 0; day < 6; day++) call(game, "endDay");
        assertEquals("the cooler keeps them", 12, stock(0));
    }

    @Test
    public void aSaveLoadsBackTheWholeGame() throws Exception {
        newGame("2");
        call(game, "switchSeason", (byte) 3);
        call(game, "buyUpgrade", 2);
        buySupplies();
        set(game, "dayIndex", 7);
        // Saves into slot 3 (false saves, true loads), and newGame then overwrites the state
        // before loading it back.
        assertEquals(true, call(game, "saveLoad", false, 3));
        int cash = num(game, "cash");
        call(game, "newGame", (byte) 1);
        assertEquals(true, call(game, "saveLoad", true, 3));
        assertEquals(cash, num(game, "cash"));
        assertEquals(7, num(game, "dayIndex"));
        assertEquals(3, num(game, "currentEvent.level"));
        assertTrue(((boolean[]) get(game, "upgrades"))[2]);
        // Upgrade 2, the cash register, brings back its service time of 10 after loading.
        assertEquals("the cash register's service time comes back", 10, num(game, "adCost"));
        assertEquals(75, stock(3));
    }
}
