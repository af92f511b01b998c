package unnamed;

import java.util.function.BooleanSupplier;

/**
 * Test helper for FightTest, MinigameTest, ForgeTest and GameMenuTest: names the screen the game
 * thread waits in, and holds a key down for the screens that poll the held key (the battle menu)
 * instead of taking one press.
 */
final class Screens {

    /** "Class.method" of the screen the game thread waits in, the frames of the wait skipped. */
    static String screen() {
        Thread t = Phone.gameThread();
        // With no game thread there are no frames, so the result is "".
        for (StackTraceElement e : t == null ? new StackTraceElement[0] : t.getStackTrace()) {
            String name = e.getClassName() + "." + e.getMethodName();
            // getStackTrace lists the innermost frame first, so the first frame left after the
            // shared wait helpers is the screen that called them.
            if (name.startsWith("unnamed.") && !name.equals("unnamed.UiScreens.delay")
                    && !name.equals("unnamed.UiScreens.waitKey") && !name.equals("unnamed.UiScreens.showBox")) {
                // "unnamed." is 8 characters, so "unnamed.UiScreens.showPagedMessage" gives
                // "UiScreens.showPagedMessage".
                return name.substring(8);
            }
        }
        return "";
    }

    static boolean at(String screen) {
        return screen().equals(screen);
    }

    /** Waits until the screen waits for a key (a key pressed before that is forgotten), then presses it once. */
    static void press(String screen, int key) throws InterruptedException {
        Phone.waitFor(() -> at(screen) && Phone.inside("UiScreens", "waitKey"), 10000);
        Phone.press(key);
    }

    /** Holds the key down until done holds (checked every 5 ms), then lets it go. */
    static void hold(int key, BooleanSupplier done) throws InterruptedException {
        // keyPressed is called directly so the key stays down, which one press cannot do.
        GameMain.canvas.keyPressed(key);
        long end = System.currentTimeMillis() + 10000;
        try {
            while (!done.getAsBoolean()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out holding " + key + " in " + screen());
                }
                Thread.sleep(5);
            }
        } finally {
            GameMain.canvas.keyReleased(key);
        }
    }
}
