/*
 * Checks that the running game writes its save records, both from the game menu and from the
 * timer's autosave. Each test first sets a money value that is not yet stored. It then triggers a
 * save and reads the stored gmudcv record through ContinueTest to see that value. Key presses go
 * through key(), so each one waits until the game is waiting for a key.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class SaveTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.newGame("钱七");
    }

    // Game menu (key 3) → 功能 → 存档 writes the gmudcv and goods records.
    @Test
    public void gameMenuSaveWritesTheRecords() throws Exception {
        Phone.freshCharacter();
        PlayerData.money = 4321;
        PlayerData.addItem(8);
        // Checking that the value is not stored yet proves that the later match comes from this
        // save.
        assertNotEquals(4321, savedMoney());
        Phone.press(GameResources.menuKey);
        for (int i = 0; i < 3; i++) {
            key(GameResources.downKey);
        }
        key(GameResources.confirmKey);
        key(GameResources.confirmKey);
        Phone.waitFor(() -> Phone.inside("UiScreens", "showPagedMessage") && Phone.inside("UiScreens", "waitKey"), 5000);
        assertEquals(4321, savedMoney());
        assertEquals(8, ContinueTest.words("goods")[0]);
        key(GameResources.confirmKey);
        key(GameResources.cancelKey);
        Phone.waitFor(Phone::onMap, 5000);
    }

    // The timer saves once Counters slot 30 reaches 300, and resets the slot.
    @Test
    public void timerAutosavesAt300() throws Exception {
        Phone.freshCharacter();
        PlayerData.money = 8765;
        // Waiting for a tick first means slot 30 moves by one step per tick: 290 becomes 295, then
        // reaching 300 saves and resets the slot to 0.
        afterTick();
        Counters.counters[30] = 290;
        afterTick();
        assertEquals(295, Counters.counters[30]);
        assertNotEquals(8765, savedMoney());
        afterTick();
        assertEquals(0, Counters.counters[30]);
        assertEquals(8765, savedMoney());
    }

    /** Waits until the timer has run a tick (slot 32 moved, and slot 33, set near its end, too). */
    static void afterTick() throws InterruptedException {
        int c32 = Counters.counters[32];
        int c33 = Counters.counters[33];
        Phone.waitFor(() -> Counters.counters[32] != c32 && Counters.counters[33] != c33, 8000);
    }

    private static int savedMoney() throws Exception {
        // Word 12 stores money XORed with the device key, so XORing again recovers it.
        return ContinueTest.words("gmudcv")[12] ^ (Integer) ContinueTest.call("getDeviceKey");
    }

    private static void key(int code) throws InterruptedException {
        // A key pressed before the screen waits for a key is lost, so the press waits for waitKey.
        Phone.waitFor(() -> Phone.inside("UiScreens", "waitKey"), 5000);
        Phone.press(code);
    }
}
