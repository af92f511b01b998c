package unnamed;

import static org.junit.Assert.*;
import static unnamed.Screens.*;

import java.util.Arrays;
import org.junit.BeforeClass;
import org.junit.Test;

/** Forge: the order at the anvil (Commands case 10) and the weapon made at the next start. */
public class ForgeTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.newGame("铁匠");
    }

    // Order a whip (key 4) with exactly the money and experience needed; the next start forges item 77.
    @Test
    public void orderedWeaponIsForgedNamedAndGivenAtTheNextStart() throws Exception {
        // Exactly the minimums: 150000 = mark 50000 + 100000 experience, and 100000 = twice the
        // mark in money.
        customer(150000, 100000);
        anvil();
        press("UiScreens.showOptionMenu", GameResources.downKey);
        press("UiScreens.showPagedMessage", GameResources.confirmKey);
        // Every coin is charged.
        assertEquals(0, PlayerData.money);
        // The mark becomes the current experience, 4 marks an order pending, and 5 holds 9.
        assertEquals(150000, Counters.values[3]);
        assertEquals(1, Counters.values[4]);
        assertEquals(9, Counters.values[5]);

        // The next start: GameMain.initAccount finds the save, GameMain.run calls prepareGame.
        GameMain.needsSetup = false;
        // prepareGame blocks in waitKey, so it runs on its own thread while the test presses the
        // key.
        Thread startUp = new Thread(() -> {
            try {
                ContinueTest.call("prepareGame");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        startUp.start();
        // "您的武器铸造成功！" waits for a key; 1 is one the map loop (running here too) ignores.
        Phone.waitFor(() -> Arrays.stream(startUp.getStackTrace()).anyMatch(e -> e.getMethodName().equals("waitKey")), 5000);
        Phone.press(javax.microedition.lcdui.Canvas.KEY_NUM1);
        // The join is bounded, so a hung start-up fails the isAlive check instead of hanging the
        // test.
        startUp.join(5000);
        assertFalse(startUp.isAlive());
        assertEquals(0, Counters.values[4]);
        assertTrue(PlayerData.findItemSlot(77, 1) >= 0);
        // Word 7 picks the category (1-based). The name is that category plus no suffix or one of
        // suffixNames.
        String category = ItemTable.categoryNames[Counters.values[7] - 1];
        String name = Messages.itemNames[77];
        assertTrue(name, name.startsWith(category));
        String suffix = name.substring(category.length());
        assertTrue(name, suffix.isEmpty() || Arrays.asList(ItemTable.suffixNames).contains(suffix));
        // itemAttributes holds 7 words per item. Word 1 of item 77 matches the 9 stored in
        // Counters.values[5].
        assertEquals(2, Messages.itemAttributes[77 * 7]);
        assertEquals(9, Messages.itemAttributes[77 * 7 + 1]);
    }

    // Rule: Commands case 10 refuses, charging nothing, without 100000 experience over the mark (104),
    // without twice the mark in money (105), and while an order is pending (107).
    @Test
    public void anvilRefusesWithoutExperienceOrMoneyOrWhileAnOrderIsPending() throws Exception {
        // Each case misses exactly one rule: 149999 is one short of experience, 99999 one short of
        // money, and the third has both but an order pending.
        customer(149999, 1000000);
        refused(104);
        customer(150000, 99999);
        refused(105);
        customer(150000, 1000000);
        Counters.values[4] = 1;
        refused(107);
    }

    /** Experience and money against the experience mark 50000 (the last order's experience). */
    private static void customer(int experience, int money) throws Exception {
        MapSpots.fresh();
        PlayerData.experience = experience;
        PlayerData.money = money;
        Counters.values[3] = 50000;
    }

    /** Keys 6 and 5 at the anvil (map 88, cell 1). */
    private static void anvil() throws Exception {
        MapSpots.standAt(88, 1, 0);
        Phone.press(GameResources.upKey);
        Phone.press(GameResources.confirmKey);
    }

    /** The anvil shows this text instead of the weapon menu; nothing is charged or ordered. */
    private static void refused(int text) throws Exception {
        int money = PlayerData.money;
        int pending = Counters.values[4];
        anvil();
        MapSpots.waitText("Commands", "runCommand");
        assertEquals("UiScreens.showTextById(" + text + ");", MapSpots.lineIn("Commands", "runCommand"));
        MapSpots.dismiss();
        assertEquals(money, PlayerData.money);
        // The experience mark must not move on a refusal.
        assertEquals(50000, Counters.values[3]);
        assertEquals(pending, Counters.values[4]);
    }
}
