package unnamed;

import static org.junit.Assert.*;

import GMUD.GameMidlet;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;

/**
 * How the exit is seen. MicroEmulator's Headless runs without --quit, so notifyDestroyed does not
 * exit the JVM: MIDlet.notifyDestroyed sets its destroyed flag and calls MIDletBridge.notifyDestroyed,
 * whose Common.notifyDestroyed runs destroyApp through the accessor (skipped, the flag is set), cleans
 * the display and starts the Launcher MIDlet (System.exit(0) only with --quit, Common.exitOnMIDletDestroy);
 * then the MIDlet's context is dropped. The game's thread is a plain Thread and is not stopped, and once
 * the Launcher holds the display it can hang in Canvas.serviceRepaints. So the test puts a proxy around
 * MIDletBridge's MicroEmulator that records each notifyDestroyed instead of passing it on, and gives the
 * context back, so that the same run can go on from the form's exit to the menu's.
 */
public class ExitTest {
    /**
     * The proxy adds from the game's thread while the test reads, hence a thread-safe list.
     */
    static final List<MIDletContext> exits = new CopyOnWriteArrayList<>();

    // The account form's 退出 and the game menu's 退出 (confirmed) end the MIDlet.
    @Test
    public void formAndMenuExitEndTheMidlet() throws Exception {
        Phone.startServer();
        Phone.start();
        MicroEmulator host = MIDletBridge.getMicroEmulator();
        // Only MicroEmulator's interface methods go through the proxy. Everything except
        // notifyDestroyed is passed on to the real host.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(),
                new Class[] {MicroEmulator.class}, (proxy, method, args) -> {
                    if (method.getName().equals("notifyDestroyed")) {
                        exits.add((MIDletContext) args[0]);
                        // Returning null stops Common.notifyDestroyed from running, so the
                        // Launcher never takes the display.
                        return null;
                    }
                    return method.invoke(host, args);
                }));
        Phone.accountForm("12345678", "4321", "王五", "退出");
        assertEquals(1, exits.size());
        assertSame(GameMidlet.GetGameMidlet(), exits.get(0).getMIDlet());
        // Registering the recorded context again lets the same MIDlet carry on and reach the
        // menu's exit.
        MIDletBridge.registerMIDletContext(exits.get(0));
        // The dialog still reports done, so the game thread goes on; it is taken to the map for the menu's exit.
        for (int i = 0; i < 200 && !Phone.onMap(); i++) {
            Phone.press(GameResources.confirmKey);
        }
        assertTrue(Phone.onMap());
        Phone.press(GameResources.menuKey);
        key(GameResources.upKey);
        key(GameResources.confirmKey);
        Phone.waitFor(() -> Phone.inside("UiScreens", "confirm") && Phone.inside("UiScreens", "waitKey"), 5000);
        // Still one exit: the menu's 退出 waits for the confirmation first.
        assertEquals(1, exits.size());
        key(GameResources.confirmKey);
        Phone.waitFor(() -> exits.size() == 2, 5000);
        assertSame(GameMidlet.GetGameMidlet(), exits.get(1).getMIDlet());
    }

    /**
     * Waiting for waitKey first keeps a press from being lost while the game is busy.
     */
    private static void key(int code) throws InterruptedException {
        Phone.waitFor(() -> Phone.inside("UiScreens", "waitKey"), 5000);
        Phone.press(code);
    }
}
