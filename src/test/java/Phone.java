import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Test helper: runs COD3 from target/classes inside MicroEmulator, in-process and without a window (as
 * org.microemu.app.Headless does), presses the phone's keys and reads the game's static fields through the
 * MIDlet's own class loader.
 */
class Phone {
    /**
     * Negative codes cannot clash with the character keys typeKeys sends, which are positive char
     * values.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /** URLs the game asked the phone to open. */
    static final List<String> requests = new ArrayList<String>();

    static class Context implements EmulatorContext {
        final DisplayComponent displayComponent = new NoUiDisplayComponent();
        final InputMethod inputMethod = new J2SEInputMethod();
        final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
        final FontManager fontManager = new J2SEFontManager();
        public DisplayComponent getDisplayComponent() { return displayComponent; }
        public InputMethod getDeviceInputMethod() { return inputMethod; }
        public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
        public FontManager getDeviceFontManager() { return fontManager; }
        public InputStream getResourceAsStream(String name) {
            // Resources are read through the running MIDlet's class, so they come from the game's
            // classes and not from the test classpath.
            return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
        }
        public boolean platformRequest(String url) {
            requests.add(url);
            // False tells the game it need not exit to serve the request, so it keeps running
            // after the URL is recorded.
            return false;
        }
    }

    final MIDlet midlet;

    /** Starts the MIDlet through its own startApp, with record stores kept in the folder rms. */
    Phone(String rms) throws Exception {
        List<String> params = new ArrayList<String>();
        if (rms == null) {
            params.add("--rms");
            params.add("memory");
        } else {
            // This property is process-wide, so it also applies to every Phone started later in
            // the same JVM.
            System.setProperty("user.home", rms);
        }
        // The 240 x 320 screen is what the pixel areas checked in the tests assume.
        String[] args = { "--resizableDevice", "240", "320", "--appclasspath", System.getProperty("cod3.classes"),
            "COD3", "--propertiesjad", System.getProperty("cod3.jad") };
        for (String a : args) params.add(a);
        Common emulator = new Common(new Context());
        emulator.initParams(params, new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        emulator.initMIDlet(true);
        midlet = MIDletBridge.getCurrentMIDlet();
        // A MIDlet not loaded by MIDletClassLoader is not the game, and every reflective read
        // would look at the wrong classes.
        if (!(midlet.getClass().getClassLoader() instanceof MIDletClassLoader)) {
            throw new IllegalStateException("COD3 did not start, MicroEmulator shows " + midlet);
        }
    }

    /** Starts the game with record stores in memory and waits for the main menu. */
    static Phone atMenu() throws Exception {
        Phone phone = new Phone(null);
        phone.waitForMenu();
        return phone;
    }

    void waitForMenu() throws Exception {
        waitFor("the title", new Check() { public boolean ok() throws Exception {
            return num("COD3", "gameState") == 2;
        } }, 30000);
        press(FIRE);
        waitFor("the main menu", new Check() { public boolean ok() throws Exception {
            return num("COD3", "gameState") == 5 && num("Effects", "screen") == 0;
        } }, 30000);
    }

    Class<?> type(String name) throws Exception {
        // Going through the MIDlet's loader matters: the test classpath's copies of these classes
        // are distinct Class objects with their own statics.
        return Class.forName(name, true, midlet.getClass().getClassLoader());
    }

    Object get(String cls, String field) throws Exception {
        java.lang.reflect.Field f = type(cls).getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    void set(String cls, String field, Object value) throws Exception {
        java.lang.reflect.Field f = type(cls).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** A static method of the game, called as the game itself calls it. */
    MethodHandle method(String cls, String name, Class<?>... params) throws Exception {
        Method m = type(cls).getDeclaredMethod(name, params);
        m.setAccessible(true);
        return MethodHandles.lookup().unreflect(m);   // Method.invoke fails after 15 calls into the MIDlet's loader
    }

    int num(String cls, String field) throws Exception {
        // Number accepts byte, short, int and long fields alike.
        return ((Number) get(cls, field)).intValue();
    }

    /** Element [i][j] of a static int[][] field. */
    int cell(String cls, String field, int i, int j) throws Exception {
        return ((int[][]) get(cls, field))[i][j];
    }

    /** Field f of game object i (GameWorld.objects[i][f]). */
    int obj(int i, int f) throws Exception {
        // The array is fetched again on each call, so the result reflects the game's current
        // objects.
        return ((int[][]) get("GameWorld", "objects"))[i][f];
    }

    /** From the main menu, starts the mission shown (FIRE) and waits for play. */
    void startMission() throws Exception {
        press(FIRE);
        waitFor("the mission", new Check() { public boolean ok() throws Exception {
            return num("COD3", "gameState") == 6;
        } }, 5000);
    }

    /** Right soft key: the pause menu. */
    void pause() throws Exception {
        press(SOFT_RIGHT);
        waitFor("the pause menu", new Check() { public boolean ok() throws Exception {
            return num("COD3", "gameState") == 5 && num("Effects", "screen") == 7;
        } }, 5000);
    }

    /** Waits for the mission's message box and closes it with FIRE. */
    void dismissMessage() throws Exception {
        waitFor("the message box", new Check() { public boolean ok() throws Exception {
            return num("GameWorld", "uiMode") == 2;
        } }, 15000);
        Thread.sleep(600);
        press(FIRE);
        waitFor("the message box to close", new Check() { public boolean ok() throws Exception {
            return num("GameWorld", "uiMode") == 0;
        } }, 5000);
    }

    /** Waits for the result screen; returns GameWorld.missionResult (2 won, 1 failed). */
    int waitForResult(long millis) throws Exception {
        waitFor("the result screen", new Check() { public boolean ok() throws Exception {
            return num("COD3", "gameState") == 5 && num("Effects", "screen") == 11;
        } }, millis);
        return num("GameWorld", "missionResult");
    }

    DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** Holds a key down for the given time. */
    void hold(int key, long millis) throws Exception {
        DisplayAccess display = display();
        display.keyPressed(key);
        Thread.sleep(millis);
        display.keyReleased(key);
        // The 150 ms gap after release keeps back-to-back presses distinct, so each press takes
        // about 300 ms.
        Thread.sleep(150);
    }

    /** Holds a key down until the check passes (or fails after the timeout), then releases it. */
    void holdUntil(int key, String what, Check check, long millis) throws Exception {
        display().keyPressed(key);
        try {
            waitFor(what, check, millis);
        } finally {
            display().keyReleased(key);
            Thread.sleep(150);
        }
    }

    /** Presses and releases each key in turn, as a player does. */
    void press(int... keys) throws Exception {
        for (int key : keys) {
            hold(key, 150);
        }
    }

    /** Types digits and other character keys, e.g. a cheat code. */
    void typeKeys(String chars) throws Exception {
        for (int i = 0; i < chars.length(); i++) {
            // The char widens to its code, so '5' sends key 53.
            press(chars.charAt(i));
        }
    }

    interface Check {
        boolean ok() throws Exception;
    }

    void waitFor(String what, Check check, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // The check runs at least once, even with a zero timeout, and is then polled every 20 ms.
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    /** The emulated screen as last painted. */
    static BufferedImage screen() {
        // This reads the device started last, whichever Phone calls it.
        return (BufferedImage) ((J2SEMutableImage) ((J2SEDeviceDisplay) DeviceFactory.getDevice()
                .getDeviceDisplay()).getDisplayImage()).getImage();
    }

    /** Number of pixels of the screen area that are not black. */
    static int litPixels(int x, int y, int w, int h) {
        BufferedImage image = screen();
        int lit = 0;
        for (int j = y; j < y + h; j++) {
            for (int i = x; i < x + w; i++) {
                // Alpha is masked off, so only an RGB of exactly 0 counts as black. The area must
                // lie inside the image, or getRGB throws.
                if ((image.getRGB(i, j) & 0xFFFFFF) != 0) lit++;
            }
        }
        return lit;
    }
}
