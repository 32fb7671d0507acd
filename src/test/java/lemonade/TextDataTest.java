/*
 * Checks version A's text data. Each test boots the MIDlet with a language in its descriptor and
 * waits for the main menu. It then reads menu fields, or calls SplashCanvas's static reader
 * methods through the class that the MIDlet's class loader gives. The reader calls run while
 * GameMidlet's static lock is held, the lock the game loop holds while it handles an event, so the
 * test's loads and block selections can't interleave with the game's. A fresh phone is booted per
 * test and closed after it.
 */
package lemonade;

import static lemonade.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;

import java.util.Vector;

import org.junit.After;
import org.junit.Test;

/** Version A's text data: the language job, and the reader in SplashCanvas as the game calls it. */
public class TextDataTest {
    /**
     * Null until a test boots, and it stays null if the boot throws, so close then does nothing.
     */
    private Phone phone;

    @After
    public void close() throws Exception {
        if (phone != null) phone.close();
    }

    /**
     * The MenuScreen can appear before it reaches state 0, which is the main menu, so the test
     * waits for both the screen and the state.
     */
    private Object mainMenu() throws Exception {
        final Object menu = phone.awaitScreen("MenuScreen");
        await("main menu", 15000, () -> num(menu, "state") == 0);
        return menu;
    }

    @Test
    public void theLanguagePickedOnTheFormGivesItsTextAndIsKeptForTheNextStart() throws Exception {
        // With "menu" as the language, the game shows a language form first instead of going to a
        // fixed language.
        phone = Phone.boot(VERSION_A, "MIDlet-Language", "menu");
        Form form = (Form) phone.awaitScreen("Form");
        ChoiceGroup choice = (ChoiceGroup) form.get(0);
        assertEquals("German", choice.getString(4));
        // Choosing index 1 and sending the form's command gives the French texts that the next
        // asserts read.
        choice.setSelectedIndex(1, true);
        phone.command(form);
        Object menu = mainMenu();
        assertEquals("Choisir", get(menu, "title"));
        assertEquals("Voulez-vous vraiment quitter ?", ((String[]) get(menu, "strings"))[13]);
        assertEquals("PAUSE", get(menu, "app.statusText"));
        // The restart keeps the record stores but passes no language attribute, so French here can
        // only come from the choice the game stored.
        phone = phone.restart();
        menu = mainMenu();
        assertEquals("French again, without the form", "Choisir", get(menu, "title"));
    }

    @Test
    public void theReaderResolvesInlineValuesRefsAndStringArrays() throws Exception {
        phone = Phone.boot(VERSION_A, "MIDlet-Language", "it");
        Object menu = mainMenu();
        assertEquals("Scegli", get(menu, "title"));
        Class<?> reader = phone.gameClass("SplashCanvas");
        synchronized (phone.statics("GameMidlet", "lock")) {
            // ensureLoaded returns true when it loads an entry and false when the entry is already
            // loaded, as the second call shows.
            assertEquals("inline values of a language entry", true, call(reader, "ensureLoaded", (short) 26, null));
            assertEquals("cached once loaded", false, call(reader, "ensureLoaded", (short) 26, null));
            call(reader, "selectBlock", (short) 26);
            assertEquals("Über", call(reader, "getString", (short) 2));

            // Entry 1 is unloaded first so that ensureLoaded really reloads it, this time with 26
            // as its dependency; its value 2 then comes out as entry 26's string.
            call(reader, "unloadBlock", (short) 1);
            call(reader, "ensureLoaded", (short) 1, new short[] {26});
            call(reader, "selectBlock", (short) 1);
            assertEquals("a ref follows the caller's dependency", "Über", call(reader, "getString", (short) 2));

            call(reader, "ensureLoaded", (short) 43, null);
            call(reader, "ensureLoaded", (short) 27, null);
            call(reader, "unloadBlock", (short) 10);
            // Both dependencies are loaded beforehand. Value 2 resolves through 43 and value 15
            // through 27, so references can point into any entry in the list.
            call(reader, "ensureLoaded", (short) 10, new short[] {43, 27});
            call(reader, "selectBlock", (short) 10);
            assertEquals("from the first dependency", "$", call(reader, "getString", (short) 2));
            assertEquals("from the second dependency", "Choisir", call(reader, "getString", (short) 15));

            call(reader, "ensureLoaded", (short) 21, null);
            call(reader, "ensureLoaded", (short) 22, new short[] {21});
            call(reader, "selectBlock", (short) 22);
            // getValue hands back whole string arrays: value 5 has 6 names and value 7 has the
            // five locations.
            String[] names = (String[]) call(reader, "getValue", (short) 5);
            assertEquals(6, names.length);
            assertEquals("Lemon Squeezer", names[0]);
            assertArrayEquals(new String[] {"Suburbs", "Park", "Downtown", "Beach", "Mall"},
                (String[]) call(reader, "getValue", (short) 7));
        }
    }

    /**
     * Loads the entry with no dependencies, selects it and reads one value. Callers hold the game
     * lock, because selectBlock changes the reader's shared current entry.
     */
    private Object value(Class<?> reader, int entry, int index) throws Exception {
        call(reader, "ensureLoaded", (short) entry, null);
        call(reader, "selectBlock", (short) entry);
        return call(reader, "getValue", (short) index);
    }

    /**
     * Language 0 uses its own entry numbers and languages 1 to 4 use offset ones; for the upgrade
     * texts, 66 + language gives 67 to 70. The upgrade page is the Rect 11, 101, 155, 70. Every
     * text's first page has to end by y 143, so with a line height of 13, three lines pass (101 +
     * 39 = 140) and four fail (153). Labels of items 2 to 5 are numbered 1 to 4 and may be at most
     * 104 pixels wide, which is the row's 118 less 14.
     */
    @Test
    public void everyLanguageFitsUpgradeTextsAboveThePriceAndPlayItemsInTheirRow() throws Exception {
        phone = Phone.boot(VERSION_A, "MIDlet-Language", "en");
        Object font = get(mainMenu(), "textRenderer");
        int lineHeight = (Integer) call(font, "lineHeight");
        Class<?> reader = phone.gameClass("SplashCanvas");
        Object upgradePage = phone.gameClass("Rect").getConstructor(int.class, int.class, int.class, int.class)
            .newInstance(11, 101, 155, 70);
        synchronized (phone.statics("GameMidlet", "lock")) {
            for (int language = 0; language < 5; language++) {
                for (String text : (String[]) value(reader, language == 0 ? 21 : 66 + language, 6)) {
                    Vector<?> pages = (Vector<?>) call(reader, "wrapText", text, upgradePage, font);
                    int lines = ((Vector<?>) pages.elementAt(0)).size();
                    assertTrue(text + " runs into the price at y 143", 101 + lines * lineHeight <= 143);
                }
                for (int item = 2; item <= 5; item++) {
                    String label = item - 1 + " " + value(reader, language == 0 ? 13 : 50 + language, item);
                    assertTrue(label + " runs over its row", (Integer) call(font, "stringWidth", label) <= 118 - 14);
                }
                assertEquals("the finances heading is the day menu's item",
                    value(reader, language == 0 ? 7 : 38 + language, 4),
                    value(reader, language == 0 ? 19 : 62 + language, 13));
            }
        }
    }
}
