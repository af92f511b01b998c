package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class InventoryTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.newGame("吴十");
    }

    // addItem: one row per item id with a count, id 0 and below refused, a full bag takes only what it already holds.
    @Test
    public void addItemStacksAndRefuses() {
        Phone.freshCharacter();
        assertTrue(PlayerData.addItem(1));
        assertTrue(PlayerData.addItem(11));
        assertTrue(PlayerData.addItem(1));
        // Each row is {id, 0, count}: a second addItem(1) raises the count of row 0 to 2 instead
        // of taking a new row.
        assertArrayEquals(new int[] {1, 0, 2}, PlayerData.inventory[0]);
        assertArrayEquals(new int[] {11, 0, 1}, PlayerData.inventory[1]);
        assertFalse(PlayerData.addItem(0));
        assertFalse(PlayerData.addItem(-1));
        assertEquals(-1, PlayerData.findItemSlot(0, 1));
        // Ids 20 to 49 add 30 new rows to the two already used, which fills all 32 rows that
        // freshCharacter makes.
        for (int id = 20; id < 50; id++) {
            assertTrue(PlayerData.addItem(id));
        }
        // With every row taken, a new id is refused and appears nowhere.
        assertFalse(PlayerData.addItem(60));
        assertEquals(-1, PlayerData.findItemSlot(60, 1));
        // An id that already has a row still stacks into a full bag.
        assertTrue(PlayerData.addItem(11));
        assertArrayEquals(new int[] {11, 0, 2}, PlayerData.inventory[1]);
    }

    // consumeItem / takeItem: eating the last food through the item menu clears its row; a worn weapon stays
    // worn while some are left, is taken off with the last one; takeItem needs the full count.
    @Test
    public void usingUpItemsClearsRowsAndTakesThemOff() throws Exception {
        Phone.freshCharacter();
        // Food starts at 10 and ends at 90 after two are eaten, so each one adds 40 here.
        PlayerData.food = 10;
        PlayerData.addItem(1);
        PlayerData.addItem(1);
        Phone.press(GameResources.menuKey);
        key(GameResources.downKey);
        key(GameResources.confirmKey);
        // Three confirms for each of the two foods.
        for (int i = 0; i < 2; i++) {
            key(GameResources.confirmKey);
            key(GameResources.confirmKey);
            key(GameResources.confirmKey);
        }
        // The emptied bag: runInventory says so instead of listing a row.
        Phone.waitFor(() -> Phone.inside("UiScreens", "runInventory") && !Phone.inside("UiScreens", "itemAction")
                && Phone.inside("UiScreens", "showPagedMessage") && Phone.inside("UiScreens", "waitKey"), 5000);
        assertArrayEquals(new int[] {0, 0, 0}, PlayerData.inventory[0]);
        assertEquals(90, PlayerData.food);
        key(GameResources.confirmKey);
        key(GameResources.cancelKey);
        Phone.waitFor(Phone::onMap, 5000);

        PlayerData.addItem(11);
        PlayerData.addItem(11);
        // Slot 15 holds the worn item's id.
        PlayerData.equipment[15] = 11;
        // Asking for 3 when only 2 are held takes nothing.
        PlayerData.takeItem(11, 3);
        assertArrayEquals(new int[] {11, 0, 2}, PlayerData.inventory[0]);
        PlayerData.takeItem(11, 1);
        assertEquals(11, PlayerData.equipment[15]);
        PlayerData.takeItem(11, 1);
        assertArrayEquals(new int[] {0, 0, 0}, PlayerData.inventory[0]);
        assertEquals(0, PlayerData.equipment[15]);
    }

    /**
     * Presses only once the game thread is blocked in waitKey, so the key reaches the screen that
     * is waiting rather than one still being drawn.
     */
    private static void key(int code) throws InterruptedException {
        Phone.waitFor(() -> Phone.inside("UiScreens", "waitKey"), 5000);
        Phone.press(code);
    }
}
