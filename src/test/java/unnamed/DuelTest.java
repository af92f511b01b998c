package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The other phone is a second JVM, because the game keeps its state in static fields and one JVM
 * holds only one player.
 */
public class DuelTest {
    /** Two phones (this JVM and a child JVM) duel in room 0 through the stand-in. */
    @Test
    public void twoPlayersDuelInARoomThroughTheStandIn() throws Exception {
        Phone.startServer();
        // The log is named by port, so runs on different ports don't share a file.
        File log = new File("target/duel-other-" + Phone.port + ".log");
        Process other = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"),
                "unnamed.DuelTest", "" + Phone.port).redirectErrorStream(true).redirectOutput(log).start();
        try {
            Phone.firstRun("甲");
            // Each phone uses its own account id, so the two sides are told apart.
            int[] mine = duel(10000001);
            assertTrue("the other phone did not finish", other.waitFor(60, TimeUnit.SECONDS));
            String line = "";
            for (String l : Files.readAllLines(log.toPath())) {
                // The last "RESULT " line counts. Without one, line stays "" and reading r[1]
                // throws.
                line = l.startsWith("RESULT ") ? l : line;
            }
            String[] r = line.split(" ");
            int[] theirs = {Integer.parseInt(r[1]), Integer.parseInt(r[2])};
            // One winner: the winner gets the stand-in's experience reward; the loser, with no more
            // than 6000 experience, is told it keeps trying and loses none.
            assertEquals(1, mine[0] + theirs[0]);
            int[] winner = mine[0] == 1 ? mine : theirs;
            int[] loser = mine[0] == 1 ? theirs : mine;
            // The winner started at 1000 experience, so the reward is between 1 and 999.
            assertTrue("reward " + winner[1], winner[1] > 1000 && winner[1] < 2000);
            assertEquals(1000, loser[1]);
            // Both left room 0.
            assertEquals(1, MudClient.fetchRooms());
            assertEquals(0, MudClient.responseWords[16]);
        } finally {
            // Runs in finally, so a failed assert does not leave the child JVM running.
            other.destroy();
        }
    }

    /** The second phone: a first run, then the same duel; prints "RESULT won experience". */
    public static void main(String[] args) throws Exception {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", args[0]);
        Phone.firstRun("乙");
        int[] r = duel(10000002);
        System.out.println("RESULT " + r[0] + " " + r[1]);
        // The game's plain threads would otherwise keep the child JVM alive after main returns.
        System.exit(0);
    }

    /**
     * From the map: game menu → 网络 (two rows up) → 决斗场 → room 0; attacks whenever it is this side's turn and
     * confirms the result. Returns {1 if this side won, experience}.
     */
    static int[] duel(int account) throws Exception {
        Phone.freshCharacter();
        MudClient.userId = account;
        PlayerData.experience = 1000;
        PlayerData.attack = 100;
        // With 1 HP on each side the duel stays short.
        PlayerData.hp = PlayerData.hpCap = 1;
        Phone.press(GameResources.menuKey);
        menuRow("runGameMenu", GameResources.upKey, 2);
        menuRow("runOnlineMenu", GameResources.downKey, 0);
        Phone.waitFor(() -> Phone.inside("LobbyScreen", "runMenu"), 10000);
        Phone.press(GameResources.confirmKey);
        Phone.waitFor(() -> BattleEngine.running == 1, 40000);
        long end = System.currentTimeMillis() + 60000;
        // The loop keeps going while in battle, while connecting, or until back in the lobby menu.
        // It stops at the 60 s deadline.
        while (System.currentTimeMillis() < end && (BattleEngine.running == 1
                || Phone.inside("LobbyScreen", "connectToRoom") || !Phone.inside("LobbyScreen", "runMenu"))) {
            if (Phone.inside("BattleMenu", "runMainMenu") || Phone.inside("UiScreens", "waitKey")) {
                Phone.press(GameResources.confirmKey);
            } else {
                Thread.sleep(50);
            }
        }
        assertTrue("the duel did not end", System.currentTimeMillis() < end);
        // This side won if its own HP (word 1 of its unit) is above 0.
        return new int[] {BattleEngine.unitStats[BattleEngine.localSide][1] > 0 ? 1 : 0, PlayerData.experience};
    }

    /** In the list the named UiScreens menu waits in: presses key times, then confirmKey. */
    private static void menuRow(String menu, int key, int times) throws Exception {
        Phone.waitFor(() -> Phone.inside("UiScreens", menu) && Phone.inside("UiScreens", "waitKey"), 5000);
        for (int i = 0; i < times; i++) {
            Phone.press(key);
        }
        Phone.press(GameResources.confirmKey);
    }
}
