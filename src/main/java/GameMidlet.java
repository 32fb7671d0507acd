/*
 * Runs the game's lifecycle on two threads that share this Runnable. The first thread picks the
 * language, loads the logo and starts the second. The second pumps the splash screen until it
 * finishes, then loops: it dispatches queued input, pause and resume events to the current screen
 * and ticks that screen with elapsed game time. Platform callbacks and other callers feed
 * postEvent, which packs events into an eight-slot queue drained under lock. Screen changes
 * requested through setNextScreen are applied by the loop between ticks, and subclasses hook
 * lifecycle stages through handleEvent codes.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public abstract class GameMidlet extends MIDlet implements Runnable, CommandListener {
public static int maxQueue = 0x3E8;
public int lastTick;
public int pausedColor = 0xffffff;
public int runningColor = 0xffffff;
public static String logPath = "guest/log.txt";
public static String loggerUrl = "http://203.0.113.10/applogger/post.asp";
public boolean paused = false;
public int pauseTotal = 0;
public int gcCount;
public int progress;

public static String language;
public static String[][] languageOptions = null;
private static boolean logEnabled = true;

public SplashCanvas currentScreen;
/**
 * Held while events are dispatched and while the splash or current screen is ticked, so those
 * steps never overlap.
 */
public static Object lock = new Object();

public volatile boolean destroyed = false;
public volatile boolean active = true;
public volatile boolean initialized = false;
public volatile boolean switching = false;
public boolean resumePending = false;

/**
 * False from setNextScreen until the first tick after the switch completes; postEvent drops input
 * events of types 0 and 1 while it is false.
 */
private static boolean screenReady;
private int lastEvent = -1;
private SplashCanvas nextScreen;
private static Random random = new Random();
private boolean firstRun = true;

private Thread loopThread;
private Thread mainThread;

private long startTime;
private long pauseStartTime;

/**
 * Each entry packs an event type in the high 32 bits and its value in the low 32; entries leave
 * from index 0 and the rest shift down.
 */
private long[] eventQueue = new long[8];
private int queueSize;

/**
 * Set when a pause event is queued; until the loop handles it, postEvent accepts only type 4.
 */
private boolean pauseRequested = false;
/**
 * Set when a type 4 event is queued; until the loop handles it, postEvent accepts nothing.
 */
private boolean stopRequested = false;

/**
 * Set by switchScreen; the loop's next tick turns it into screenReady, so input reopens only after
 * the new screen has been shown.
 */
private static boolean pendingFlip;
private static SoundPlayer instance;

public GameMidlet() {
    // Gives SplashCanvas its static link back to the running midlet.
    SplashCanvas.midlet = this;
}

public static final SoundPlayer getInstance() {
    // Lazily creates the shared SoundPlayer on first call and returns the same one afterwards.
    if (instance == null) {
        instance = new SoundPlayer();
    }
    return instance;
}

public final String getVersion() {
    String s = this.getAppProperty("Version-Tag");
    // When the Version-Tag property begins with '1', another descriptor property is returned;
    // otherwise, including when Version-Tag is missing, MIDlet-Version is returned.
    if ((s != null) && (s.charAt(0) == '1')) {
        return this.getAppProperty("JAMDAT-BUILD");
    }
    return getAppProperty("MIDlet-Version");
}

public final void toggleClock() {
    // After a pause, moves startTime forward by the paused span so getElapsed continues from where
    // it froze: start 1000, paused at 5000 and called at 8000 gives startTime 4000 and elapsed
    // 4000. With no pause recorded, the clock restarts at zero.
    if (pauseStartTime != 0L) {
        startTime = System.currentTimeMillis() - pauseStartTime + startTime;
        pauseStartTime = 0L;
    }
    else {
        startTime = System.currentTimeMillis();
    }
}

public final void startApp() {
    startGame();
}

private final void startGame() {
    // The first call creates the splash screen and the main thread; any later call, as the
    // platform resumes the app, queues a type 4 resume event if a pause is pending or in effect.
    if ((mainThread == null) && (firstRun)) {
        startTime = System.currentTimeMillis();
        mainThread = new Thread(this);
        SplashCanvas.instance = new SplashCanvas();
        SplashCanvas.instance.setMessage(0, "", null, 0);
        SplashCanvas.instance.setMessage(1, "", null, 0);
        Display.getDisplay(this).setCurrent(SplashCanvas.instance);
        mainThread.start();
    }
    else if ((pauseRequested) || (paused)) {
        postEvent(-1, 4);
    }
}

public final void pauseApp() {
    // Ignored until the first run completes, while already paused, and after destruction;
    // otherwise marks the next input as post-resume and queues a type 2 pause event.
    if ((!paused) && (!firstRun) && (!destroyed)) {
        resumePending = true;
        postEvent(-1, 2);
    }
}

public final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
    // The flag makes this path run the type 4 hook once, and setting it also ends the loop thread
    // at its next check.
    if (!destroyed) {
        destroyed = true;
        handleEvent(4);
    }
}

public void shutdown() {
    // Setting destroyed first ends the loop thread's main loop; notifyDestroyed then tells the
    // platform the midlet has exited.
    destroyed = true;
    handleEvent(4);
    System.gc();
    notifyDestroyed();
}

private final void selectLanguage() {
    // bit 4: stored choice, bit 2: device locale, bit 1: selection menu
    int mode = 0;
    String s = getAppProperty("MIDlet-Language");
    // A missing value or auto gives mode 7; detect gives 3 (locale, then menu); menu gives 1. Any
    // other value leaves mode 0 and is used directly as the language code.
    if (s != null && !s.equals("auto")) {
        if (s.equals("detect")) {
            mode = 3;
        } else if (s.equals("menu")) {
            mode = 1;
        }
    } else {
        mode = 7;
    }
    if (mode == 0) {
        language = s;
    } else {
        if ((mode & 4) != 0) {
            loadLanguage();
        }
        if ((mode & 2) != 0 && language == null) {
            String locale = System.getProperty("microedition.locale");
            if (locale != null) {
                // For example, a locale of en-US yields en. The code is kept only if
                // languageOptions[0] lists it, so languageOptions must be filled before this runs.
                language = locale.substring(0, 2);
            }
            if (language != null) {
                boolean supported = false;
                String[] codes = languageOptions[0];
                for (int i = 0; i < codes.length; i++) {
                    if (codes[i].equals(language)) {
                        supported = true;
                        break;
                    }
                }
                if (!supported) {
                    language = null;
                }
            }
        }
        if ((mode & 1) != 0 && language == null) {
            Form form = new Form("Language selection");
            form.append(new ChoiceGroup("Select your language", Choice.EXCLUSIVE, languageOptions[1], null));
            form.addCommand(new Command("Done", Command.BACK, 1));
            form.setCommandListener(this);
            Display.getDisplay(this).setCurrent(form);
            // Blocks the main thread until commandAction stores the chosen code and notifies on
            // the same array; the loop re-checks language, so a spurious wakeup keeps waiting.
            synchronized (languageOptions) {
                while (language == null) {
                    try {
                        languageOptions.wait();
                    } catch (InterruptedException e) {}
                }
            }
        }
    }
}

public final void run() {
    // Both mainThread and loopThread run this method; the main thread does the one-off setup and
    // returns, and everything after this block runs on loopThread.
    if (Thread.currentThread() == mainThread) {
        selectLanguage();

        loopThread = new Thread(this);
        loopThread.setPriority(Thread.MIN_PRIORITY);
        try {
            Thread.sleep(5L);
        } catch (final InterruptedException e) {}

        SplashCanvas.loadLogo();
        handleEvent(0);
        SplashCanvas.markFullDirty();
        loopThread.start();

        SplashCanvas.exitRequested = true;
        // Lets loopThread leave its wait below once setup, including handleEvent(0), is done.
        synchronized (SplashCanvas.instance) {
            initialized = true;
            SplashCanvas.instance.notify();
        }
        return;
    }

    // Splash phase: repaints when dirty and ticks the splash until it reports finished and a
    // language has been chosen.
    while (!SplashCanvas.finished || (language == null)) {
        if (SplashCanvas.dirty) {
            SplashCanvas.instance.repaint();
            SplashCanvas.instance.serviceRepaints();
        }

        synchronized (lock) {
            SplashCanvas.tick(System.currentTimeMillis() - startTime);
        }
    }

    synchronized (SplashCanvas.instance) {
        while (!initialized) {
            try {
                SplashCanvas.instance.wait();
            } catch (final InterruptedException e) {}
        }
    }
    SplashCanvas.releaseTables();

    handleEvent(1);
    // switchScreen needs nextScreen to be non-null at this point.
    switchScreen();
    firstRun = false;
    // With firstRun false and mainThread null, later startApp calls take the resume path and
    // pauseApp starts acting.
    mainThread = null;

    while (!destroyed) {
        synchronized (lock) {
            // Drains every queued event before the next tick; the eventQueue lock is held only
            // while one entry is removed, so postEvent can add entries meanwhile.
            while (queueSize > 0) {
                int value;
                int type;
                synchronized (eventQueue) {
                    final long event = eventQueue[0];
                    value = (int)(event & 0xFFFFFFFFL);
                    // The shift restores the type, and the int cast of the low word restores the
                    // sign of a negative value.
                    type = (int)(event >> 32);

                    if (queueSize > 1) {
                        eventQueue[0] = eventQueue[1];
                        eventQueue[1] = eventQueue[2];
                        eventQueue[2] = eventQueue[3];
                        eventQueue[3] = eventQueue[4];
                        eventQueue[4] = eventQueue[5];
                        eventQueue[5] = eventQueue[6];
                        eventQueue[6] = eventQueue[7];
                    }
                    queueSize--;
                }

                switch (type) {
                case 0:
                    currentScreen.onValue(value);
                    break;
                case 1:
                    currentScreen.onSlot(value);
                    break;
                case 2:
                    // Pause: freezes getElapsed by recording when the pause began (an earlier
                    // start is kept), stops ticking through active, runs hook 2 and marks the next
                    // input as post-resume.
                    pauseRequested = false;
                    paused = true;
                    active = false;
                    if (pauseStartTime == 0L) {
                        pauseStartTime = System.currentTimeMillis();
                    }
                    handleEvent(2);
                    resumePending = true;
                    break;
                case 4:
                    stopRequested = false;
                    // Resume acts only when paused. It runs hook 3, forces a full redraw, restarts
                    // ticking and shows the current screen again if no other screen is pending.
                    // pauseStartTime is not cleared here, so elapsed time stays frozen until
                    // toggleClock is called.
                    if (paused) {
                        handleEvent(3);
                        SplashCanvas.markFullDirty();
                        paused = false;
                        active = true;
                        if ((nextScreen == currentScreen) && (Display.getDisplay(this).getCurrent() != currentScreen)) {
                            Display.getDisplay(this).setCurrent(currentScreen);
                        }
                    }
                    break;
                default:
                    break;
                }
            }
        }

        try {
            // About 10 ms between iterations; destroyed is also polled at this rate.
            Thread.sleep(10L);
        } catch (final Exception e) {}

        if (active) {
            synchronized (lock) {
                // The first tick after a screen switch reopens input.
                if (pendingFlip) {
                    pendingFlip = false;
                    screenReady = true;
                }

                currentScreen.onTime(getElapsed());
            }

            // Stops before repainting if destroyed was set during the tick or by another thread.
            if (destroyed) {
                return;
            }
            if (SplashCanvas.dirty) {
                currentScreen.repaint();
                currentScreen.serviceRepaints();
            }
            // A screen requested during the tick is switched in before the next event drain.
            if (nextScreen != currentScreen) {
                switchScreen();
            }
        }
    }
}

public void postEvent(int value, int type) {
    // Drops everything but resume while a pause is pending and everything while a resume is
    // pending. Types 0 and 1 are also dropped while paused or before a new screen is ready, and
    // when the queue is full: type 0 stops at five entries and type 1 at six.
    if (pauseRequested && type != 4) {
        return;
    }
    if (stopRequested) {
        return;
    }
    if (type == 2) {
        pauseRequested = true;
    }
    if (type == 4) {
        stopRequested = true;
    }
    if (type == 0 || type == 1) {
        if (paused || !screenReady || type == 0 && queueSize >= 5 || queueSize == 6) {
            return;
        }
        // For the first input after a pause, a type 1 event is dropped unless the last posted
        // event was type 0; lastEvent still records it.
        if (resumePending) {
            resumePending = false;
            if ((type == 1) && (lastEvent != 0)) {
                lastEvent = type;
                return;
            }
        }
    }

    // type in the high word, data in the low word
    synchronized (eventQueue) {
        // For example, value = -9996 with type 1 gives a high word of 1 and low bits that cast back
        // to -9996.
        eventQueue[queueSize++] = (value & 0xFFFFFFFFL | (long) type << 32);
    }
    lastEvent = type;
}

/**
 * Stage hook for subclasses: 0 during setup, 1 after the splash, 2 on pause, 3 on resume and 4 on
 * destroy. This default does nothing.
 */
public void handleEvent(final int event) {
}

public long getElapsed() {
    long elapsed;
    // While paused, returns the time up to the start of the pause, so the value stops advancing.
    if (pauseStartTime != 0L) {
        elapsed = pauseStartTime - startTime;
    } else {
        elapsed = System.currentTimeMillis() - startTime;
    }
    return elapsed;
}

public SplashCanvas getCurrentScreen() {
    return currentScreen;
}

public void setNextScreen(SplashCanvas screen) {
    // Requesting the screen already shown does nothing; otherwise input stays blocked until the
    // loop has switched screens and ticked once.
    if (currentScreen == screen) {
        return;
    }
    screenReady = false;
    this.nextScreen = screen;
}

private void switchScreen() {
    // Clears pending dirty regions so nothing of the old screen is repainted. The old screen gets
    // onFlag(false) before the new one gets onFlag(true), becomes current and is fully redrawn.
    switching = true;
    if (this.currentScreen != null) {
        SplashCanvas.dirty = false;
        SplashCanvas.dirtyRect[0] = 0;
        SplashCanvas.dirtyRect[1] = 0;
        SplashCanvas.dirtyRect[2] = 0;
        SplashCanvas.dirtyRect[3] = 0;
        this.currentScreen.onFlag(false);
    }

    this.nextScreen.onFlag(true);
    this.currentScreen = this.nextScreen;

    SplashCanvas.markFullDirty();

    Display.getDisplay(this).setCurrent(currentScreen);
    switching = false;
    pendingFlip = true;
}

/**
 * Splits at any character found in delimiters: "a,,b" with "," gives a, an empty string and b. A
 * trailing delimiter adds no empty element, and empty text gives one empty string.
 */
public static final Vector split(String text, String delimiters) {
    Vector vector = new Vector();
    int start = 0;
    int end = 0;
    int length = text.length();
    if (length == 0) {
        vector.addElement("");
        return vector;
    }
    for (; start < length; start = end) {
        for (; end < length && delimiters.indexOf(text.charAt(end)) < 0; end++) {}
        if (end < length) {
            vector.addElement(text.substring(start, end));
        } else {
            vector.addElement(text.substring(start));
        }
        end++;
    }
    return vector;
}

/**
 * Returns all bytes of a resource at the jar root, read in 1 KB chunks, or null if the resource is
 * missing or reading fails.
 */
public static final byte[] readResource(String name) {
    byte[] result = null;
    byte[] buffer = new byte[1024];
    ByteArrayOutputStream stream = new ByteArrayOutputStream(1024);
    try {
        InputStream resourceAsStream = stream.getClass()
                .getResourceAsStream("/" + name);
        if (resourceAsStream != null) {
            for (int read = resourceAsStream.read(buffer); read != -1; read = resourceAsStream.read(buffer)) {
                stream.write(buffer, 0, read);
            }
            resourceAsStream.close();
            result = stream.toByteArray();
            stream.close();
        }
    } catch (Exception e) {}
    return result;
}

/**
 * Returns a value from min to max inclusive. For min 0 and max 5, abs(r) % 6 gives 0 to 5. With
 * min -3 and max 2, value is 0 to 5, and 3, 4 and 5 map to -1, -2 and -3. With min -5 and max -2
 * the result is -(abs(r) % 4 + 2), from -2 down to -5.
 */
public static final int randomInt(int min, int max) {
    int nextInt = random.nextInt();
    if (min >= 0) {
        return Math.abs(nextInt) % (max - min + 1) + min;
    }
    if (max >= 0) {
        int value = Math.abs(nextInt) % (max - min + 1);
        return value > max ? max - value : value;
    }
    int negMin = -min;
    int negMax = -max;
    return -(Math.abs(nextInt) % (negMin - negMax + 1) + negMax);
}

public static final int mod(int value, int divisor) {
    // Adds divisor until value is non-negative, so divisor must be positive for negative input;
    // mod(-7, 3) goes -4, -1, 2 and returns 2.
    for (; value < 0; value += divisor) {}
    return value % divisor;
}

public static final String formatCents(int value, String unit, String thousandsSeparator, String decimalSeparator, boolean unitFirst) {
    // Formats a value counted in hundredths with two decimal digits: -1205 with unit $, decimal
    // separator "." and unitFirst gives $-12.05.
    boolean negative = false;
    if (value < 0) {
        negative = true;
        value *= -1;
    }
    int cents = value % 100;
    String centText = String.valueOf(cents);
    if (cents < 10) {
        centText = "0" + cents;
    }
    String amount = value / 100 + decimalSeparator + centText;
    if (negative) {
        amount = "-" + amount;
    }
    String result;
    if (unitFirst) {
        result = unit + amount;
    } else {
        result = amount + unit;
    }
    return result;
}

public static final Image loadImage(String name) {
    // Returns null when the image is missing or cannot be decoded.
    Image image = null;
    try {
        image = Image.createImage("/" + name);
    } catch (Exception e) {}
    return image;
}

// op 0 replaces the store with the given data, op 1 reads its last record
public static final byte[] accessRecordStore(byte op, String name, byte[] data) {
    // op 0 deletes any earlier store first, so the store holds only the new record; op 1 takes the
    // id just below getNextRecordID. On any record-store error, or for another op, the data
    // argument comes back unchanged, so a failed read returns what the caller passed.
    RecordStore store = null;
    try {
        if (op == 0) {
            try {
                RecordStore.deleteRecordStore(name);
            } catch (RecordStoreException e) {}
            store = RecordStore.openRecordStore(name, true);
            store.addRecord(data, 0, data.length);
        } else if (op == 1) {
            store = RecordStore.openRecordStore(name, false);
            data = store.getRecord(store.getNextRecordID() - 1);
        }
    } catch (RecordStoreException e) {
    } finally {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (RecordStoreException e) {}
        }
    }
    return data;
}

public static final void loadLanguage() {
    // Leaves language unchanged when no stored choice can be read.
    byte[] data = accessRecordStore((byte) 1, "lang", null);
    if (data != null) {
        language = new String(data);
    }
}

public void commandAction(Command command, Displayable displayable) {
    // The index of the single ChoiceGroup maps into the codes in languageOptions[0], which line up
    // with the labels in languageOptions[1]. The choice is then stored, the previous screen is
    // restored and selectLanguage is woken.
    int selectedIndex = ((ChoiceGroup) ((Form) displayable).get(0)).getSelectedIndex();
    language = languageOptions[0][selectedIndex];
    accessRecordStore((byte) 0, "lang", language.getBytes());
    Display.getDisplay(this).setCurrent((currentScreen != null) ? currentScreen : SplashCanvas.instance);
    synchronized (languageOptions) {
        languageOptions.notify();
    }
}
}
