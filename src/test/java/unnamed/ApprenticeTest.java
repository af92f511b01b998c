/*
 * Tests joining a sect through a master's 拜师 option in a new game. Each test resets with fresh,
 * sets money and wisdom, asks master 110, then reads the line where the game stopped and the sect
 * and master fields.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class ApprenticeTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.newGame("学徒");
    }

    /** The action menu of a sect master, last row 拜师 (key 6 wraps up to it). */
    static void askToJoin(int master) throws Exception {
        MapSpots.standBy(master);
        MapSpots.openMenu();
        Phone.press(GameResources.upKey);
        Phone.press(GameResources.confirmKey);
        // Waits up to 5000 ms for the apprentice dialog to halt on a key press, so later line
        // checks see its outcome.
        Phone.waitFor(() -> Phone.inside("MapView", "apprentice") && Phone.inside("UiScreens", "waitKey"), 5000);
    }

    // 拜师 with the master's requirements met joins his sect.
    @Test
    public void apprenticeJoinsTheSect() throws Exception {
        MapSpots.fresh();
        // 1200 money and 32 wisdom are the exact minimums; 1199 and 31 are refused below.
        PlayerData.money = 1200;
        PlayerData.wisdom = 32;
        askToJoin(110);
        assertEquals("showNotice(194);", MapSpots.lineIn("Navigator", "checkAdvance"));
        MapSpots.dismiss();
        assertEquals(6, PlayerData.sect);
        assertEquals(110, PlayerData.masterId);
    }

    // Refusals with their reason, state unchanged: money first, then wisdom; another sect's disciple.
    @Test
    public void apprenticeRefusalsKeepTheState() throws Exception {
        MapSpots.fresh();
        // Ample wisdom isolates the money check.
        PlayerData.money = 1199;
        PlayerData.wisdom = 40;
        askToJoin(110);
        assertEquals("showNotice(190);", MapSpots.lineIn("Navigator", "checkAdvance"));
        MapSpots.dismiss();
        PlayerData.money = 1200;
        PlayerData.wisdom = 31;
        askToJoin(110);
        assertEquals("showNotice(191);", MapSpots.lineIn("Navigator", "checkAdvance"));
        MapSpots.dismiss();
        // Zero shows neither refusal set a sect or master.
        assertEquals(0, PlayerData.sect + PlayerData.masterId);

        // An existing disciple gets a paged message instead of a notice.
        PlayerData.sect = 1;
        PlayerData.masterId = 43;
        PlayerData.wisdom = 40;
        askToJoin(110);
        assertEquals("UiScreens.showPagedMessage(TextLookup.getText(9));", MapSpots.lineIn("MapView", "apprentice"));
        MapSpots.dismiss();
        assertEquals(1, PlayerData.sect);
        assertEquals(43, PlayerData.masterId);
    }
}
