package unnamed;

import static org.junit.Assert.*;
import static unnamed.Screens.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The game menu (key 3), and the light-skill menu (key 7). */
public class GameMenuTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.newGame("掌柜");
    }

    /** A fresh character on the map; no regeneration or hunger tick of GameTimerTask during a test. */
    @Before
    public void fresh() throws Exception {
        MapSpots.fresh();
        Counters.counters[33] = -1000;
    }

    // 物品: take medicine (food: InventoryTest), equip a weapon and take it off, read its description.
    @Test
    public void inventoryUsesMedicineEquipsAndDescribes() throws Exception {
        PlayerData.hp = 40;
        PlayerData.addItem(8);
        PlayerData.addItem(11);
        // Item 8 (medicine) is first in the bag and item 11 (the weapon) second.
        menu(1);
        list(GameResources.confirmKey);
        list(GameResources.confirmKey);
        press("UiScreens.showPagedMessage", GameResources.confirmKey);
        // Item 8 heals 50, and the only one is used up.
        assertEquals(40 + 50, PlayerData.hp);
        assertEquals(-1, PlayerData.findItemSlot(8, 1));
        list(GameResources.confirmKey);
        list(GameResources.confirmKey);
        list(GameResources.confirmKey);
        Phone.waitFor(() -> at("UiScreens.runList"), 5000);
        // The equipped weapon sits in equipment slot 15; the next confirm takes it off again.
        assertEquals(11, PlayerData.equipment[15]);
        list(GameResources.confirmKey);
        Phone.waitFor(() -> at("UiScreens.runList"), 5000);
        assertEquals(0, PlayerData.equipment[15]);
        list(GameResources.confirmKey);
        list(GameResources.downKey);
        list(GameResources.confirmKey);
        Phone.waitFor(() -> at("UiScreens.showPagedMessage") && Phone.inside("UiScreens", "itemAction"), 5000);
        // The description can run to several pages; at most 10 are confirmed.
        for (int i = 0; i < 10 && at("UiScreens.showPagedMessage"); i++) {
            Phone.press(GameResources.confirmKey);
        }
        list(GameResources.cancelKey);
        list(GameResources.cancelKey);
        Phone.waitFor(Phone::onMap, 5000);
        // Equipping and taking off leave the bag's count of item 11 at 1.
        assertEquals(1, PlayerData.inventory[PlayerData.findItemSlot(11, 1)][2]);
    }

    // 状态 shows the status page; 武功 makes the chosen skill the active one of its category.
    @Test
    public void statusPageAndMartialSkillChoice() throws Exception {
        // Two skills, so choosing the second entry visibly makes 36 the active one of slot 3.
        PlayerData.learnedSkills[0] = new int[] {7, 10, 0, 0, 0};
        PlayerData.learnedSkills[1] = new int[] {36, 30, 0, 0, 0};
        menu(0);
        press("UiScreens.showStoryPage", GameResources.confirmKey);
        list(GameResources.downKey);
        list(GameResources.downKey);
        list(GameResources.confirmKey);
        list(GameResources.downKey);
        list(GameResources.confirmKey);
        list(GameResources.cancelKey);
        list(GameResources.cancelKey);
        Phone.waitFor(Phone::onMap, 5000);
        assertEquals(36, PlayerData.skillSlots[3]);
    }

    // 功能-更多 reads eight new keys into GameResources.upKey.. in GameMain's order and saves them to the "key" record.
    @Test
    public void keyBindingTakesEightNewKeysAndSavesThem() throws Exception {
        // MIDP key codes for 2, 8, 4, 6, 1, *, # and 3, given in the order up, down, left, right,
        // confirm, menu, light skill, cancel.
        int[] keys = {50, 56, 52, 54, 49, 42, 35, 51};
        menu(3);
        list(GameResources.downKey);
        list(GameResources.confirmKey);
        for (int k : keys) {
            Phone.waitFor(() -> Phone.inside("UiScreens", "bindKeys") && Phone.inside("UiScreens", "waitKey"), 5000);
            Phone.press(k);
        }
        // From here on only the new keys work: keys[4] is the new confirm and keys[7] the new
        // cancel.
        press("UiScreens.showPagedMessage", keys[4]);
        assertArrayEquals(keys, new int[] {GameResources.upKey, GameResources.downKey, GameResources.leftKey, GameResources.rightKey,
            GameResources.confirmKey, GameResources.menuKey, GameResources.lightSkillKey, GameResources.cancelKey});
        // Later tests read their keys from GameResources, so the new binding does not break them.
        assertArrayEquals(keys, ContinueTest.words("key"));
        list(keys[7]);
        Phone.waitFor(Phone::onMap, 5000);
    }

    // Key 7 lists the learned light skills; the chosen one becomes the active dodge skill (slot 2).
    @Test
    public void lightSkillMenuMakesTheChosenDodgeSkillActive() throws Exception {
        PlayerData.learnedSkills[0] = new int[] {36, 30, 0, 0, 0};
        PlayerData.learnedSkills[1] = new int[] {10, 20, 0, 0, 0};
        PlayerData.learnedSkills[2] = new int[] {16, 20, 0, 0, 0};
        // Slot 2 starts at 10, so the change to 16 is visible.
        PlayerData.skillSlots[2] = 10;
        Phone.press(GameResources.lightSkillKey);
        list(GameResources.downKey);
        list(GameResources.confirmKey);
        Phone.waitFor(Phone::onMap, 5000);
        assertEquals(16, PlayerData.skillSlots[2]);
    }

    /** Key 3, then the menu's row (0 状态, 1 物品, 2 武功, 3 功能) and key 5. */
    private static void menu(int row) throws Exception {
        Phone.press(GameResources.menuKey);
        for (int i = 0; i < row; i++) {
            list(GameResources.downKey);
        }
        list(GameResources.confirmKey);
    }

    /** Presses the key on the list box the game waits in. */
    private static void list(int key) throws Exception {
        press("UiScreens.runList", key);
    }
}
