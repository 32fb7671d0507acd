package lemonade;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Boots one MIDlet of the suite in MicroEmulator's headless mode, in this JVM, with the game's
 * classes loaded by MicroEmulator's MIDlet class loader. Keys go in through the display as the
 * phone sends them; the game's state is read back by reflection, since its classes belong to
 * that loader.
 */
public final class Phone {
    public static final int SOFT_LEFT = -6;
    public static final int SOFT_RIGHT = -7;
    public static final int UP = -1;
    public static final int DOWN = -2;
    public static final int LEFT = -3;
    public static final int RIGHT = -4;
    public static final int FIRE = -5;

    public static final String VERSION_A = "LemonadeApp";
    public static final String VERSION_B = "com.ralraren.games.lemonade.LemonadeApp";

    static {
        System.setProperty("java.awt.headless", "true");
    }

    private final Common emulator;
    public final MIDlet midlet;

    private Phone(String midletClass, RecordStoreManager records, String... properties) throws Exception {
        File jad = File.createTempFile("suite", ".jad");
        jad.deleteOnExit();
        try (FileWriter w = new FileWriter(jad)) {
            w.write(new String(Files.readAllBytes(Paths.get("target/classes/META-INF/MANIFEST.MF")), "UTF-8"));
            for (int i = 0; i < properties.length; i += 2) {
                w.write(properties[i] + ": " + properties[i + 1] + "\n");
            }
        }
        emulator = (Common) field(new Headless(), "emulator");
        List<String> args = new ArrayList<String>(Arrays.asList("--rms", "memory",
            "--device", "org/microemu/device/default/" + (midletClass.equals(VERSION_B) ? "lemonade-b.xml" : "lemonade.xml"),
            "--appclasspath", "target/classes", midletClass, "--propertiesjad", jad.getPath()));
        emulator.initParams(args, new DeviceEntry("Default device", null,
            "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        if (records != null) {
            emulator.setRecordStoreManager(records);
        }
        emulator.initMIDlet(true);
        midlet = MIDletBridge.getCurrentMIDlet();
    }

    /** Starts the MIDlet; properties are extra descriptor attributes, as name, value pairs. */
    public static Phone boot(String midletClass, String... properties) throws Exception {
        return new Phone(midletClass, null, properties);
    }

    /** Ends this MIDlet and starts it again, keeping the record stores, as a phone does. */
    public Phone restart(String... properties) throws Exception {
        RecordStoreManager records = emulator.getRecordStoreManager();
        String midletClass = midlet.getClass().getName();
        close();
        return new Phone(midletClass, records, properties);
    }

    public void close() throws Exception {
        try {
            access().destroyApp(true);
        } catch (Throwable e) {
            // already ended
        }
        Thread.sleep(100);
    }

    private MIDletAccess access() {
        return MIDletBridge.getMIDletAccess(midlet);
    }

    private DisplayAccess display() {
        return access().getDisplayAccess();
    }

    public Displayable screen() {
        DisplayAccess display = display();
        return display == null ? null : display.getCurrent();
    }

    /**
     * Presses and releases each key in turn on the current screen, as the phone's keypad does,
     * and waits until the game has taken each event from its queue and acted on it.
     */
    public Phone keys(int... codes) throws Exception {
        for (int code : codes) {
            Displayable canvas = screen();
            call(canvas, "keyPressed", code);
            settle();
            call(canvas, "keyReleased", code);
            settle();
        }
        return this;
    }

    private void settle() throws Exception {
        final boolean versionA = midlet.getClass().getName().equals(VERSION_A);
        await("the key to be handled", 5000, () -> num(midlet, versionA ? "queueSize" : "eventCount") == 0);
        if (versionA) {
            synchronized (statics("GameMidlet", "lock")) {
                // the loop handles a whole event while holding this lock
            }
        }
        Thread.sleep(50);
    }

    /** Digit keys, as their characters: keys("16") presses 1, then 6. */
    public Phone digits(String digits) throws Exception {
        for (char c : digits.toCharArray()) {
            keys(c);
        }
        return this;
    }

    /** Answers a form's command, as the phone's soft key does. */
    public void command(Displayable form) throws Exception {
        display().commandAction(new Command("Done", Command.OK, 1), form);
        Thread.sleep(200);
    }

    public void hostPause() throws Exception {
        access().pauseApp();
        Thread.sleep(300);
    }

    public void hostResume() throws Exception {
        access().startApp();
        Thread.sleep(300);
    }

    /** Whether the named record store is open, as the MIDlet last left it. */
    public boolean storeOpen(String name) throws Exception {
        Object store = ((Hashtable<?, ?>) get(emulator.getRecordStoreManager(), "recordStores")).get(name);
        return (Boolean) call(store, "isOpen");
    }

    /** The first customer in line (state 2 or 3), with every other customer hidden, or null. */
    public static Object aloneInLine(Object[] customers) throws Exception {
        for (Object customer : customers) {
            int state = num(customer, "state");
            if (state == 2 || state == 3) {
                for (Object other : customers) {
                    if (other != customer) set(other, "state", 0);
                }
                return customer;
            }
        }
        return null;
    }

    /**
     * Paints a screen with its own paint method into an image of the given size, and returns the
     * bounds {left, top, right, bottom} of the pixels of the given colour, or null if there are none.
     */
    public static int[] paintedBounds(Object screen, String paintMethod, int width, int height, int rgb)
            throws Exception {
        Image image = Image.createImage(width, height);
        call(screen, paintMethod, image.getGraphics());
        int[] pixels = new int[width * height];
        image.getRGB(pixels, 0, width, 0, 0, width, height);
        int[] bounds = null;
        for (int i = 0; i < pixels.length; i++) {
            if ((pixels[i] & 0xffffff) == rgb) {
                int x = i % width, y = i / width;
                if (bounds == null) {
                    bounds = new int[] {x, y, x, y};
                }
                bounds[0] = Math.min(bounds[0], x);
                bounds[2] = Math.max(bounds[2], x);
                bounds[3] = y; // rows are scanned top down
            }
        }
        return bounds;
    }

    /** Waits up to the given time for the condition, and fails if it never holds. */
    public static void await(String what, long millis, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (Boolean.TRUE.equals(condition.call())) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** Waits until the current screen is of the named class. */
    public Displayable awaitScreen(final String simpleName) throws Exception {
        await("screen " + simpleName, 20000, new Callable<Boolean>() {
            public Boolean call() {
                Displayable d = screen();
                return d != null && d.getClass().getSimpleName().equals(simpleName);
            }
        });
        Thread.sleep(200);
        return screen();
    }

    /** Reads a field path such as "game.cash" from an object, or a class for statics. */
    public static Object get(Object target, String path) throws Exception {
        for (String name : path.split("\\.")) {
            target = field(target, name);
        }
        return target;
    }

    public static int num(Object target, String path) throws Exception {
        return ((Number) get(target, path)).intValue();
    }

    /** A static field of one of the game's classes, as loaded by the MIDlet's class loader. */
    public Object statics(String className, String path) throws Exception {
        return get(gameClass(className), path);
    }

    public Class<?> gameClass(String className) throws ClassNotFoundException {
        return Class.forName(className, true, midlet.getClass().getClassLoader());
    }

    public static Object call(Object target, String method, Object... args) throws Exception {
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        for (; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target instanceof Class ? null : target, args);
                }
            }
        }
        throw new NoSuchMethodException(method);
    }

    public static void set(Object target, String name, Object value) throws Exception {
        findField(target, name).set(target instanceof Class ? null : target, value);
    }

    private static Object field(Object target, String name) throws Exception {
        return findField(target, name).get(target instanceof Class ? null : target);
    }

    private static Field findField(Object target, String name) throws NoSuchFieldException {
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }
}
