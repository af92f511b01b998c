package unnamed;

import static org.junit.Assert.*;
import static unnamed.Screens.*;

import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

/** Fight and spar: the action menu, BattleEngine.runBattle and its menu, winning and dying. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FightTest {
    /** NPC 1 on map 4: no sect, 100 HP, 10 money, wears item 42 (布衣). */
    static final int URCHIN = 1;
    /** NPC 24 on map 4: no sect, 320 HP. */
    static final int GRANNY = 24;
    /** The MIDlet's exits, counted as ExitTest does: a proxy around MIDletBridge's MicroEmulator. */
    static final AtomicInteger exits = new AtomicInteger();

    @BeforeClass
    public static void start() throws Exception {
        Phone.newGame("侠客");
        MicroEmulator host = MIDletBridge.getMicroEmulator();
        // Unlike ExitTest this passes notifyDestroyed on and only counts it. Name order runs the
        // dying test (sparStops…) after every test that needs the screens; threeFlames… calls
        // BattleEngine directly.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(),
                new Class[] {MicroEmulator.class}, (proxy, method, args) -> {
                    if (method.getName().equals("notifyDestroyed")) {
                        exits.incrementAndGet();
                    }
                    return method.invoke(host, args);
                }));
    }

    // 战斗 from the action menu, attacks until the NPC falls: its money, its loot, it is hidden.
    @Test
    public void fightWonGivesTheNpcsMoneyAndLootAndHidesIt() throws Exception {
        seasonedFighter();
        int money = PlayerData.money;
        action(URCHIN, 3);
        battle(Phone::onMap);
        assertEquals(0, DataTables.npcStats[URCHIN][11]);
        // The NPC's money is its npcStats column 16.
        assertEquals(money + DataTables.npcStats[URCHIN][16], PlayerData.money);
        assertTrue(PlayerData.findItemSlot(42, 1) >= 0);
        assertEquals(1, MapView.defeatedNpcs[URCHIN]);
    }

    // The battle menu's other entries: item, adjust skills, inner force (加力), special move, flee.
    @Test
    public void battleMenuItemSkillsInnerForceSpecialMoveAndFlee() throws Exception {
        seasonedFighter();
        PlayerData.forceBonus = 0;
        PlayerData.hp = 100;
        PlayerData.hpCap = PlayerData.maxHp = 200;
        // Skill 10 at level 30 is the one later picked in 调整 for slot 2.
        PlayerData.learnedSkills[1] = new int[] {10, 30, 0, 0, 0};
        PlayerData.addItem(8);
        PlayerData.addItem(8);
        int money = PlayerData.money;
        action(GRANNY, 3);
        Phone.waitFor(() -> at("BattleMenu.runMainMenu"), 10000);
        // Word 1 of unit 0 is the player's battle HP. Item 8 heals 50 of it.
        int hp = BattleEngine.unitStats[0][1];
        select(3);
        Phone.press(GameResources.confirmKey);
        press("UiScreens.runList", GameResources.confirmKey);
        press("UiScreens.runList", GameResources.confirmKey);
        Phone.waitFor(() -> at("UiScreens.showPagedMessage"), 5000);
        assertEquals(hp + 50, BattleEngine.unitStats[0][1]);
        // One of the two item 8s is used, one remains.
        assertEquals(1, PlayerData.inventory[PlayerData.findItemSlot(8, 1)][2]);
        Phone.press(GameResources.confirmKey);
        press("UiScreens.runList", GameResources.cancelKey);
        select(4);
        Phone.press(GameResources.confirmKey);
        press("UiScreens.runList", GameResources.downKey);
        Phone.press(GameResources.confirmKey);
        press("UiScreens.runList", GameResources.cancelKey);
        Phone.waitFor(() -> at("BattleMenu.runMainMenu"), 5000);
        assertEquals(10, PlayerData.skillSlots[2]);
        assertEquals(10, BattleEngine.unitStats[0][34]);
        select(2);
        hold(GameResources.confirmKey, () -> at("BattleMenu.adjustStrength"));
        long until = System.currentTimeMillis() + 400;
        // Down is held for 400 ms, since the menu reads the held key on each pass rather than per
        // press.
        hold(GameResources.downKey, () -> System.currentTimeMillis() > until);
        hold(GameResources.confirmKey, () -> at("BattleMenu.runSkillMenu"));
        // Word 0 of unit 0 must be above 0 after 加力.
        assertTrue(BattleEngine.unitStats[0][0] > 0);
        hold(GameResources.cancelKey, () -> at("BattleMenu.runMainMenu"));
        select(1);
        int force = BattleEngine.unitStats[0][4];
        // Held until the move is paid: the menu and the picker each read the held key after a delay.
        hold(GameResources.confirmKey, () -> BattleEngine.unitStats[0][4] != force);
        Phone.waitFor(() -> at("BattleMenu.runMainMenu"), 10000);
        // The special move costs skillCosts[3] of inner force and sets status 6 on unit 0.
        assertEquals(force - SkillBook.skillCosts[3], BattleEngine.unitStats[0][4]);
        assertTrue(BattleEngine.getStatusValue(0, 6, 4) > 0);
        select(5);
        battle(Phone::onMap);
        assertEquals(1, BattleEngine.battleOver);
        // Inner force spent in battle carries over to PlayerData after fleeing. Fleeing gains no
        // money and defeats no one.
        assertEquals(force - SkillBook.skillCosts[3], PlayerData.innerForce);
        assertEquals(money, PlayerData.money);
        assertEquals(0, MapView.defeatedNpcs[GRANNY]);
    }

    // Rule: a spar (切磋) ends once a side is below half HP; a fight (战斗) goes on to death: save and exit.
    @Test
    public void sparStopsBelowHalfHpButAFightGoesOnToDeath() throws Exception {
        MapSpots.fresh();
        PlayerData.hp = PlayerData.hpCap = 30;
        action(GRANNY, 2);
        // The spar ends within one menu turn, with the player's battle HP still at 30.
        assertTrue(battle(Phone::onMap) <= 1);
        assertEquals(30, BattleEngine.unitStats[0][1]);
        assertEquals(0, MapView.defeatedNpcs[GRANNY]);
        assertEquals(0, exits.get());
        action(GRANNY, 3);
        // A fight is only over here once the MIDlet's exit has been counted.
        battle(() -> exits.get() > 0);
        assertEquals(0, BattleEngine.unitStats[0][1]);
        Phone.waitFor(() -> BattleEngine.running == 0, 5000);
        int key = (Integer) ContinueTest.call("getDeviceKey");
        int[] saved = ContinueTest.words("gmudcv");
        assertEquals(100, saved[24] ^ key);
        assertEquals(100, saved[28] ^ key);
    }

    // Rule: rolls made within one millisecond are independent of each other.
    @Test
    public void rollsWithinOneMillisecondDiffer() {
        int repeats = 0;
        // last starts at -1, so the first roll is not compared with a real earlier roll.
        for (int i = 0, last = -1; i < 100; i++) {
            int roll = BattleEngine.randomBelow(1000000);
            repeats += roll == last ? 1 : 0;
            last = roll;
        }
        // The 100 rolls come in quick succession, mostly within one millisecond. 10 or more
        // back-to-back repeats fail the test.
        assertTrue(repeats + " repeats", repeats < 10);
    }

    // Rule: skill 17 (三味火), when it hits, queues the target's worn items (slots 14 on) to be taken.
    @Test
    public void threeFlamesQueuesTheTargetsWornItems() {
        int[][] units = BattleEngine.unitStats;
        BattleEngine.turnSide = 0;
        // packetCount is reset before each use, so queued() only sees that use's packets.
        BattleEngine.packetCount = 0;
        // Power 1000, skill 50 at 120 in slot 6, 48 at 170 in slot 3; the target wears item 42 and
        // has status 5 (a sure hit, which this skill halves to one in two).
        units[0][6] = units[0][4] = 1000;
        units[0][42] = 50;
        units[0][43] = 120;
        units[0][36] = 48;
        units[0][37] = 170;
        units[0][52] = units[0][58] = 255;
        units[1][14] = 42;
        units[1][99] = 5;
        // At one hit in two, 100 tries all missing has a chance of 2^-100. Each try starts with an
        // empty queue.
        for (int i = 0; i < 100 && !queued(-2, 67, 1); i++) {
            BattleEngine.packetCount = 0;
            assertEquals("", SkillBook.useSkill(17));
        }
        // The worn item in slot 14 is queued with -123; slot 0, below 14, is not.
        assertTrue(queued(1, 14, -123));
        assertFalse(queued(1, 0, -123));
    }

    private static boolean queued(int side, int slot, int value) {
        // Packets start at word 32 and are 3 words each (side, slot, value); packetCount counts
        // words.
        for (int i = 32; i < 32 + BattleEngine.packetCount; i += 3) {
            int[] p = BattleEngine.packetOut;
            if (p[i] == side && p[i + 1] == slot && p[i + 2] == value) {
                return true;
            }
        }
        return false;
    }

    /** A player who hits hard: an active inner force at level 200, 1000 内力 and 加力 100. */
    private static void seasonedFighter() throws Exception {
        MapSpots.fresh();
        PlayerData.experience = 1000000;
        PlayerData.learnedSkills[0] = new int[] {36, 200, 0, 0, 0};
        PlayerData.skillSlots[3] = 36;
        PlayerData.innerForce = PlayerData.maxInnerForce = 1000;
        PlayerData.forceBonus = 100;
    }

    /** Stands by the NPC, opens its action menu and picks the row (2 切磋, 3 战斗). */
    private static void action(int npc, int row) throws Exception {
        MapSpots.standBy(npc);
        MapSpots.openMenu();
        MapSpots.choose(row);
    }

    /**
     * Presses 5 on the battle menu (the selected cell: attack, or flee) and on the messages until
     * over holds; returns how many turns the menu was up.
     */
    private static int battle(BooleanSupplier over) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        int turns = 0;
        while (!over.getAsBoolean()) {
            assertTrue("the battle did not end", System.currentTimeMillis() < end);
            if (at("BattleMenu.runMainMenu") || at("UiScreens.showPagedMessage")) {
                // Only battle-menu passes count as turns; message pages are confirmed without
                // counting.
                turns += at("BattleMenu.runMainMenu") ? 1 : 0;
                Phone.press(GameResources.confirmKey);
            }
            Thread.sleep(50);
        }
        return turns;
    }

    /** Moves the battle menu's cursor to the cell (the menu reads the held key every pass). */
    private static void select(int cell) throws InterruptedException {
        Phone.waitFor(() -> at("BattleMenu.runMainMenu"), 10000);
        // Right is held until the cursor stands on the cell.
        hold(GameResources.rightKey, () -> BattleMenu.selectedIndex == cell);
    }
}
