package app.game;

import java.lang.reflect.Field;

import org.microemu.app.Headless;

/**
 * Runs the game as the phone does: MicroEmulator without a window starts app.game.Main in the test's
 * class loader, and the tests press keys through GameCanvas.keyPressed/keyReleased while the game loop runs.
 * Each test class runs in a JVM of its own (see pom.xml), so each starts from a fresh MIDlet.
 */
public final class Harness {

    /**
     * Key codes as the canvas receives them; digits and '*' are passed as their characters.
     */
    public static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    private Harness() {
    }

    /** Starts Main once and waits until the canvas exists. */
    public static GameCanvas start() throws Exception {
        // Only the first call boots the emulator; later calls in the same JVM reuse the canvas
        // Main.screen already holds.
        if (Main.screen == null) {
            Headless.main(new String[] {"--resizableDevice", "240", "320", "--usesystemclassloader", "--rms", "memory",
                    "app.game.Main"});
        }
        // Up to 100 × 50 ms = 5 s; if the canvas never appears, null comes back.
        for (int i = 0; i < 100 && Main.screen == null; i++) {
            Thread.sleep(50);
        }
        return Main.screen;
    }

    /** Boots to the main menu: logos, notice screen (key 0), sound prompt (right soft: music off), loading. */
    public static GameCanvas toMainMenu() throws Exception {
        GameCanvas canvas = start();
        // The notice screen (110), or the main menu (100) if it was already passed, lets the boot
        // go on.
        if (!waitState(110, 5000) && state() != 100) {
            throw new AssertionError("no notice screen, state " + state());
        }
        press('0');
        // The result is not checked: the right soft key is pressed either way.
        waitState(1, 3000);
        press(RIGHT_SOFT);
        if (!waitState(100, 10000)) {
            throw new AssertionError("no main menu, state " + state());
        }
        settle();
        return canvas;
    }

    /** Waits until the game loop runs frames again (starting the music can hold it for seconds). */
    public static void settle() throws Exception {
        // Three ticks of change in either direction count as running again; the wait gives up
        // after 400 × 50 ms = 20 s.
        int start = Main.screen.tickCounter;
        for (int i = 0; i < 400 && Math.abs(Main.screen.tickCounter - start) < 3; i++) {
            Thread.sleep(50);
        }
    }

    /** Presses and releases a key, leaving the game loop a few frames to see it. */
    public static void press(int code) throws Exception {
        Main.screen.keyPressed(code);
        // The array is the canvas's own, so the loops below see the game loop's writes to it.
        byte[] keys = (byte[]) get(Main.screen, "keyState");
        int slot = slot(code);
        // The loop has seen the key once it marks it handled (bit 4) or clears it.
        for (int i = 0; i < 400 && keys[slot] == 1; i++) {
            Thread.sleep(10);
        }
        Main.screen.keyReleased(code);
        // Released and handled keys are reset by the next poll, after the frame that saw them.
        for (int i = 0; i < 400 && keys[slot] != 0; i++) {
            Thread.sleep(10);
        }
        frames(1);
    }

    /**
     * Index of the code in keyState. A wrong index makes press wait out both loops, 2 × 400 × 10
     * ms = 8 s. Codes not listed share slot 11.
     */
    private static int slot(int code) {
        if (code >= '0' && code <= '9') {
            return code - '0';
        }
        switch (code) {
            case FIRE:
                return 12;
            case UP:
                return 13;
            case DOWN:
                return 14;
            case LEFT:
                return 15;
            case RIGHT:
                return 16;
            case LEFT_SOFT:
                return 19;
            case RIGHT_SOFT:
                return 20;
            case '*':
                return 10;
            default:
                return 11;
        }
    }

    /** Holds a key down for a number of frames. */
    public static void hold(int code, int frames) throws Exception {
        Main.screen.keyPressed(code);
        frames(frames);
        Main.screen.keyReleased(code);
        frames(2);
    }

    /** Waits about n frames of the 50 ms game loop. */
    public static void frames(int n) throws Exception {
        // 60 ms per frame leaves a margin over the 50 ms loop; n = 3 sleeps 180 ms.
        Thread.sleep(n * 60L);
    }

    public static int state() throws Exception {
        // Read as Number so the field's exact integer type does not matter.
        return ((Number) get(Main.screen, "screenState")).intValue();
    }

    /**
     * Polls every 20 ms, so 5000 ms gives about 250 checks; false once the deadline passes.
     */
    public static boolean waitState(int wanted, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (state() == wanted) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /** Reads a field, private or not, of the object (or of its superclasses). */
    public static Object get(Object o, String name) throws Exception {
        // getDeclaredField sees only the fields of one class, so the search climbs the
        // superclasses and rethrows after the last one.
        Class c = o.getClass();
        while (true) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
                if (c == null) {
                    throw e;
                }
            }
        }
    }
}
