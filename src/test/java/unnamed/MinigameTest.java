package unnamed;

import static org.junit.Assert.*;
import static unnamed.Screens.*;

import java.lang.reflect.Field;
import org.junit.BeforeClass;
import org.junit.Test;

/** Training minigames: the training post (Commands case 8), WeaponA and BonusScene. */
public class MinigameTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.newGame("练武");
    }

    // 练闪躲 (WeaponA: the shown arrows) and 练招架 (BonusScene: a centred stop) add their scores to skills 7, 8.
    @Test
    public void trainingPostGamesRaiseDodgeAndParryByTheScore() throws Exception {
        MapSpots.fresh();
        // Skills 7 and 8 at level 20 with 0 points, so the points column shows only what training
        // adds.
        PlayerData.learnedSkills[0] = new int[] {7, 20, 0, 0, 0};
        PlayerData.learnedSkills[1] = new int[] {8, 20, 0, 0, 0};
        // Indexed by hintDirection: 0 left, 1 up, 2 down, 3 right.
        int[] keys = {GameResources.leftKey, GameResources.upKey, GameResources.downKey, GameResources.rightKey};
        train(GameResources.upKey);
        Phone.waitFor(() -> Phone.inside("WeaponA", "runGame"), 5000);
        // At most 30 presses. It stops once the score reaches 9.
        for (int i = 0; i < 30 && WeaponA.score < 9; i++) {
            Phone.press(keys[read(WeaponA.class, "hintDirection")]);
        }
        assertEquals(9, WeaponA.score);
        Phone.press(GameResources.cancelKey);
        gain();
        assertEquals(9, PlayerData.learnedSkills[0][2]);
        // The score goes into the points column, and the level stays 20.
        assertEquals(20, PlayerData.learnedSkills[0][1]);

        train(GameResources.downKey);
        Phone.waitFor(() -> Phone.inside("BonusScene", "play"), 5000);
        Phone.press(GameResources.confirmKey);
        for (int i = 0; i < 20 && BonusScene.score == 0; i++) {
            // The marker swings from -16 to 16; confirmKey at 0 throws, elsewhere it stops and confirmKey recentres it.
            long end = System.currentTimeMillis() + 5000;
            // Polls every millisecond for up to 5 s until the marker reaches 0.
            while (read(BonusScene.class, "swing") != 0 && System.currentTimeMillis() < end) {
                Thread.sleep(1);
            }
            // Calls the canvas directly, without press's 150 ms sleeps, so the key arrives while
            // the marker is still at 0.
            GameMain.canvas.keyPressed(GameResources.confirmKey);
            GameMain.canvas.keyReleased(GameResources.confirmKey);
            Thread.sleep(100);
            // A miss left the marker stopped off-centre. Two presses put it back in play for the
            // next try.
            if (BonusScene.score == 0 && read(BonusScene.class, "swing") != 0) {
                Phone.press(GameResources.confirmKey);
                Phone.press(GameResources.confirmKey);
            }
        }
        assertEquals(15, BonusScene.score);
        // Cancels until the game ends, at most 20 times.
        for (int i = 0; i < 20 && Phone.inside("BonusScene", "play"); i++) {
            Phone.press(GameResources.cancelKey);
        }
        gain();
        assertEquals(15, PlayerData.learnedSkills[1][2]);
        Phone.waitFor(Phone::onMap, 5000);
    }

    /** Keys 6 and 5 at the training post (map 18, cell 16), yes, and the game with this key. */
    private static void train(int choice) throws Exception {
        // Map 18, cell 16 is the training post.
        MapSpots.standAt(18, 16, 0);
        Phone.press(GameResources.upKey);
        Phone.press(GameResources.confirmKey);
        press("UiScreens.showOptionMenu", GameResources.confirmKey);
        press("UiScreens.showOptionMenu", choice);
    }

    /** Waits for Commands.showGain's result box and closes it. */
    private static void gain() throws Exception {
        Phone.waitFor(() -> Phone.inside("Commands", "showGain") && Phone.inside("UiScreens", "waitKey"), 5000);
        Phone.press(GameResources.confirmKey);
    }

    /** What the minigame shows: the arrow (WeaponA) or the marker's place (BonusScene). */
    private static int read(Class<?> game, String field) {
        try {
            Field f = game.getDeclaredField(field);
            f.setAccessible(true);
            // The minigame fields are static, hence the null receiver.
            return f.getInt(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
