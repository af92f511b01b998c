/*
 * Walks the player onto event cells and checks what each event does to PlayerData and Counters,
 * and which line of Commands.runCommand the game shows. use stands on a cell, presses up and then
 * confirm, and waits until runCommand shows text; each test then dismisses that text before the
 * next step.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class EventsTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.newGame("乡民");
    }

    /** Key 6 and key 5 on an event cell (Commands.runCommand), waiting for its text. */
    static void use(int map, int cell) throws Exception {
        MapSpots.standAt(map, cell, 0);
        Phone.press(GameResources.upKey);
        Phone.press(GameResources.confirmKey);
        MapSpots.waitText("Commands", "runCommand");
    }

    // The well in town (event 5) quenches thirst by 20, up to the cap.
    @Test
    public void wellQuenchesThirst() throws Exception {
        MapSpots.fresh();
        PlayerData.water = 50;
        use(0, 5);
        assertEquals(70, PlayerData.water);
        MapSpots.dismiss();
        // From 90, one drink would pass the cap, so the test expects getMaxWater and not 110.
        PlayerData.water = 90;
        use(0, 5);
        assertEquals(PlayerData.getMaxWater(), PlayerData.water);
        MapSpots.dismiss();
        // At the cap, the third drink only shows the refusal and leaves water unchanged.
        use(0, 5);
        assertEquals("UiScreens.showStoryPage(\"你已经再也喝不下一滴水了\");", MapSpots.lineIn("Commands", "runCommand"));
        assertEquals(PlayerData.getMaxWater(), PlayerData.water);
        MapSpots.dismiss();
    }

    // Chores (events 2-4): only the open chore's cell works; too little HP cancels it; else it pays and costs HP.
    @Test
    public void choreNeedsItsCellAndEnoughHp() throws Exception {
        MapSpots.fresh();
        Counters.counters[23] = 1;
        Counters.counters[24] = 1;
        PlayerData.hp = 49;
        // Cell 3 on map 7 is not the open chore's cell, so the game returns to the map and counter
        // 24 stays 1.
        MapSpots.standAt(7, 3, 0);
        Phone.press(GameResources.upKey);
        Phone.press(GameResources.confirmKey);
        Phone.waitFor(Phone::onMap, 3000);
        assertEquals(1, Counters.counters[24]);

        // With 49 HP the right cell refuses with text 136 and closes the chore without cost or
        // pay.
        use(7, 5);
        assertEquals("UiScreens.showTextById(136);", MapSpots.lineIn("Commands", "runCommand"));
        MapSpots.dismiss();
        assertEquals(0, Counters.counters[24]);
        assertEquals(49, PlayerData.hp);
        assertEquals(0, PlayerData.money);

        Counters.counters[24] = 1;
        PlayerData.hp = 100;
        use(7, 5);
        MapSpots.dismiss();
        assertEquals(0, Counters.counters[24]);
        // The paid chore costs 40 HP and brings 20 experience, 10 potential and 50 money.
        assertEquals(60, PlayerData.hp);
        assertEquals(20, PlayerData.experience);
        assertEquals(10, PlayerData.potential);
        assertEquals(50, PlayerData.money);
    }
}
