package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class TimerTest {
    static final int NPC = 5;

    @BeforeClass
    public static void start() throws Exception {
        Phone.newGame("孙八");
    }

    // One timer tick regenerates from food and water, respawns an NPC, ages the player and grows the villain.
    @Test
    public void aTickRegeneratesRespawnsAgesAndGrowsTheVillain() throws Exception {
        Phone.freshCharacter();
        // Waiting for a tick first means the fields set below are all read by one whole tick.
        SaveTest.afterTick();
        PlayerData.hp = 50;
        PlayerData.hpCap = 80;
        PlayerData.water = PlayerData.food = 50;
        Counters.counters[33] = 15;
        MapView.defeatedNpcs[NPC] = 1;
        DataTables.npcStats[NPC][11] = DataTables.npcStats[NPC][12] = 1;
        // The cursor is set to this NPC so that this tick checks it for respawn.
        GameTimerTask.cursor = NPC;
        Counters.counters[31] = 300;
        // Each skill level grows by 3 in a tick: 100 becomes 103 and 200 becomes 203.
        setVillain(100, 200);
        // With 905 the villain grows in this tick; the next test starts at 910 and it does not.
        Counters.counters[5] = 905;
        SaveTest.afterTick();
        // maxHp 100: regenBase() / 10 = 5 a tick.
        assertEquals(55, PlayerData.hp);
        assertEquals(85, PlayerData.hpCap);
        assertEquals(49, PlayerData.water);
        assertEquals(49, PlayerData.food);
        assertEquals(0, MapView.defeatedNpcs[NPC]);
        assertEquals(DataTables.npcStats[NPC][15], DataTables.npcStats[NPC][11]);
        assertEquals(DataTables.npcStats[NPC][15], DataTables.npcStats[NPC][12]);
        assertEquals(3585, PlayerData.age);
        assertEquals(0, Counters.counters[31]);
        assertArrayEquals(new int[] {2, 10, 103, 11, 203}, java.util.Arrays.copyOf(GameData.npcSkills[179], 5));
    }

    // Timer rules: no HP without water (food still drops); HP stops at hpCap and hpCap at maxHp; the villain
    // grows only on ticks where slot 5 is a multiple of 10, and a level past 255 wraps to 0.
    @Test
    public void regenerationAndGrowthLimits() throws Exception {
        Phone.freshCharacter();
        SaveTest.afterTick();
        PlayerData.hp = 50;
        PlayerData.water = 0;
        PlayerData.food = 50;
        Counters.counters[33] = 15;
        setVillain(100, 254);
        Counters.counters[5] = 910;
        SaveTest.afterTick();
        // With no water HP stays at 50, but food still drops from 50 to 49.
        assertEquals(50, PlayerData.hp);
        assertEquals(0, PlayerData.water);
        assertEquals(49, PlayerData.food);
        assertArrayEquals(new int[] {2, 10, 100, 11, 254}, java.util.Arrays.copyOf(GameData.npcSkills[179], 5));
        PlayerData.hp = 95;
        PlayerData.hpCap = 98;
        PlayerData.water = 50;
        Counters.counters[33] = 15;
        Counters.counters[5] = 905;
        SaveTest.afterTick();
        // HP 95 + 5 would be 100 but stops at hpCap 98, and hpCap 98 + 5 stops at maxHp 100.
        assertEquals(98, PlayerData.hp);
        assertEquals(100, PlayerData.hpCap);
        // The second skill level 254 becomes 0 here while 100 becomes 103.
        assertArrayEquals(new int[] {2, 10, 103, 11, 0}, java.util.Arrays.copyOf(GameData.npcSkills[179], 5));
    }

    /** A villain with two skills, as VillageQuestEvents builds row 179. */
    private static void setVillain(int level1, int level2) {
        // The row in GameData is changed in place: it holds the count, then an id and a level for
        // each skill.
        int[] row = GameData.npcSkills[179];
        row[0] = 2;
        row[1] = 10;
        row[2] = level1;
        row[3] = 11;
        row[4] = level2;
    }
}
