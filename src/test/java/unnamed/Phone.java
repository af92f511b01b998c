package unnamed;

import java.io.File;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Test helper: runs the MIDlet in MicroEmulator's headless mode inside the test JVM (the system
 * class loader, so the game's statics are the test's), with the stand-in server from stubs/ as the
 * JVM's HTTP proxy, and presses the phone's keys. Each test class runs in a JVM of its own.
 */
final class Phone {
    static Process server;
    static int port;

    /** Starts the stand-in server and points the JVM's HTTP proxy at it. */
    static void startServer() throws Exception {
        // Asks the OS for a free port, then releases it for the server process to bind.
        ServerSocket probe = new ServerSocket(0);
        port = probe.getLocalPort();
        probe.close();
        // The java launcher runs the single source file directly. Output goes to a per-port log
        // under target/.
        server = new ProcessBuilder("java", "stubs/StandInServer.java", "" + port)
                .redirectErrorStream(true).redirectOutput(new File("target/standin-" + port + ".log")).start();
        // Stops the server process when the test JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> server.destroy()));
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + port);
        // Up to 300 tries 100 ms apart, about 30 s, until the server accepts a connection.
        for (int i = 0; i < 300; i++) {
            try {
                new Socket("127.0.0.1", port).close();
                return;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("stand-in server did not start");
    }

    /** Starts the MIDlet and waits until its first screen after the splash is up. */
    static void start() throws Exception {
        // The record store is in memory, so nothing carries over between runs. The system class
        // loader shares the game's statics with the test, and the screen is 320 by 240.
        Thread t = new Thread(() -> org.microemu.app.Headless.main(new String[] {"--rms", "memory",
                "--appclassloader", "system", "--resizableDevice", "320", "240", "GMUD.GameMidlet"}));
        // A daemon thread, so the emulator does not keep the JVM alive after the tests end.
        t.setDaemon(true);
        t.start();
        waitFor(() -> GameMain.display != null && GameMain.display.getCurrent() != null, 20000);
    }

    /** The account form of a first run: fills it and presses the named command. */
    static void accountForm(String account, String password, String role, String command) throws Exception {
        waitFor(() -> GameMain.display.getCurrent() instanceof Form, 20000);
        Form form = (Form) GameMain.display.getCurrent();
        ((TextField) form.get(0)).setString(account);
        ((TextField) form.get(1)).setString(password);
        ((TextField) form.get(2)).setString(role);
        command(form, command);
    }

    /** Presses a command of a form the way the phone's soft key does. */
    static void command(Displayable d, String label) throws Exception {
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        listener.setAccessible(true);
        commands.setAccessible(true);
        // Only a command with exactly this label is fired, through the listener directly, as the
        // soft key would.
        Vector v = (Vector) commands.invoke(d);
        for (int i = 0; i < v.size(); i++) {
            Command c = (Command) v.elementAt(i);
            if (c.getLabel().equals(label)) {
                ((CommandListener) listener.invoke(d)).commandAction(c, d);
                return;
            }
        }
        throw new IllegalArgumentException(label);
    }

    /**
     * Kept for freshCharacter, which puts the name back.
     */
    static String role;

    /** The stand-in server and a first run up to the town map. */
    static void newGame(String role) throws Exception {
        startServer();
        firstRun(role);
    }

    /** A first run up to the town map: the form, the refused activation, the first-run screens. */
    static void firstRun(String role) throws Exception {
        Phone.role = role;
        start();
        accountForm("12345678", "4321", role, "确认");
        // Up to 200 confirms at about 300 ms each, roughly 60 s, to pass the first-run screens.
        for (int i = 0; i < 200 && !onMap(); i++) {
            press(GameResources.confirmKey);
        }
        if (!onMap()) {
            throw new IllegalStateException("the town map was not reached");
        }
    }

    /**
     * The refused activation leaves the character its code builds from an empty reply; the tests
     * begin behind the purchase check with the character a new activation would give.
     */
    static void freshCharacter() {
        PlayerData.playerName = role;
        PlayerData.age = 3584;
        PlayerData.hp = PlayerData.hpCap = PlayerData.maxHp = 100;
        PlayerData.water = PlayerData.food = 100;
        PlayerData.energy = PlayerData.maxEnergy = 20;
        PlayerData.strength = PlayerData.agility = PlayerData.wisdom = PlayerData.constitution = 20;
        PlayerData.money = PlayerData.experience = PlayerData.potential = 0;
        PlayerData.innerForce = PlayerData.maxInnerForce = PlayerData.forceBonus = 0;
        PlayerData.attack = PlayerData.defense = PlayerData.sect = PlayerData.masterId = 0;
        PlayerData.stage = PlayerData.appearance = PlayerData.fame = PlayerData.bonus = PlayerData.luck = 0;
        // All 32 skill and inventory rows get new arrays, so no row is shared with state from an
        // earlier test.
        for (int i = 0; i < 32; i++) {
            PlayerData.learnedSkills[i] = new int[] {255, 0, 0, 0, 0};
            PlayerData.inventory[i] = new int[3];
        }
        for (int i = 0; i < 8; i++) {
            PlayerData.skillSlots[i] = 255;
        }
        for (int i = 0; i < 16; i++) {
            PlayerData.equipment[i] = 0;
        }
    }

    static void press(int key) throws InterruptedException {
        GameMain.canvas.keyPressed(key);
        // A 150 ms sleep after the press and again after the release gives the game thread time to
        // see each one.
        Thread.sleep(150);
        GameMain.canvas.keyReleased(key);
        Thread.sleep(150);
    }

    /** The game's own thread. */
    static Thread gameThread() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement e : t.getStackTrace()) {
                // The game thread is the one with GameMain.run on its stack. null before it has
                // started.
                if (e.getClassName().equals("unnamed.GameMain") && e.getMethodName().equals("run")) {
                    return t;
                }
            }
        }
        return null;
    }

    /** True while the game thread is inside the named method of the named class. */
    static boolean inside(String className, String method) {
        Thread t = gameThread();
        if (t == null) {
            return false;
        }
        // Any frame counts, so a method that called the current one also matches.
        for (StackTraceElement e : t.getStackTrace()) {
            if (e.getClassName().equals("unnamed." + className) && e.getMethodName().equals(method)) {
                return true;
            }
        }
        return false;
    }

    /** The game loop is running with no screen of its own open. */
    static boolean onMap() {
        Thread t = gameThread();
        if (t == null || GameMain.mapView == null) {
            return false;
        }
        StackTraceElement[] s = t.getStackTrace();
        for (int i = 0; i < s.length; i++) {
            // The map is idle only when runGameLoop's direct callee is delay. A screen opened from
            // the loop puts another frame there.
            if (s[i].getMethodName().equals("runGameLoop")) {
                return i > 0 && s[i - 1].getMethodName().equals("delay");
            }
        }
        return false;
    }

    static void waitFor(java.util.function.BooleanSupplier c, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        // Polls every 50 ms. On timeout it throws AssertionError, so the test fails instead of
        // hanging.
        while (!c.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(50);
        }
    }
}
