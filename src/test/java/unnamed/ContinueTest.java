/*
 * Checks that a saved game loads back into the same player through GameMain's private start-up
 * methods, and checks the layout of the stored records. fill writes a distinct run of numbers into
 * every saved field, and state reads those fields back in the same order. A save, a second fill
 * and then initAccount, activateAndLoad and loadGoods, called in that order, must reproduce the
 * snapshot. call reaches the private methods by reflection; words and write read and replace
 * record 1 of a store as big-endian ints.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.Test;

public class ContinueTest {
    /** The PlayerData scalars saveGame stores (level is recomputed from experience). */
    static final String[] SCALARS = {"gender", "age", "money", "attack", "defense", "stage", "sect", "masterId",
        "appearance", "experience", "potential", "fame", "forceBonus", "hp", "maxHp", "innerForce", "maxInnerForce",
        "hpCap", "strength", "agility", "wisdom", "constitution", "energy", "maxEnergy", "bonus", "water", "luck",
        "food", "avatarId"};
    /**
     * The eight key bindings, in the order fill numbers them and state compares them.
     */
    static final String[] KEYS = {"upKey", "downKey", "leftKey", "rightKey", "confirmKey", "menuKey", "lightSkillKey", "cancelKey"};

    @BeforeClass
    public static void start() throws Exception {
        // One new game serves every test here; each test starts from Phone.freshCharacter.
        Phone.newGame("赵六");
        // Keep the timer's regeneration, clock and autosave away while the records are handled.
        Counters.counters[30] = Counters.counters[31] = Counters.counters[33] = -1000000;
    }

    // A saved game (gmudcv, key, goods) loads back through the start-up methods into the same player.
    @Test
    public void savedGameLoadsBackIntoTheSamePlayer() throws Exception {
        Phone.freshCharacter();
        fill(1000);
        PlayerData.playerName = "独孤求败";
        GameMain.saveGame();
        // The snapshot is taken after the save, so it holds whatever saveGame left in level too.
        int[] saved = state();
        // Base 5000 gives values 5000 to 5279, none equal to the 1000 to 1279 run, so only a load
        // can bring the snapshot back.
        fill(5000);
        PlayerData.playerName = "x";
        // initAccount must find the record and clear needsSetup before activateAndLoad reads it.
        call("initAccount");
        assertFalse(GameMain.needsSetup);
        call("activateAndLoad");
        call("loadGoods");
        assertEquals("独孤求败", PlayerData.playerName);
        assertArrayEquals(saved, state());
    }

    // Save format: every word but 0 is XOR-ed with the device key, word 0 is their sum; goods and key records.
    @Test
    public void recordsAreXoredWithTheDeviceKeyAndChecksummed() throws Exception {
        Phone.freshCharacter();
        PlayerData.playerName = "甲乙";
        PlayerData.money = 777;
        PlayerData.addItem(5);
        GameMain.saveGame();
        int key = (Integer) call("getDeviceKey");
        assertNotEquals(0, key);
        int[] w = words("gmudcv");
        // 250 ints make a record of 1000 bytes.
        assertEquals(250, w.length);
        // The sum is plain int addition and may wrap on overflow; word 0 must match it bit for
        // bit.
        int sum = 0;
        for (int i = 1; i < 250; i++) {
            sum += w[i];
        }
        assertEquals(sum, w[0]);
        assertEquals('甲' ^ key, w[4]);
        // The word at index 6 stores zero here, so on disk it equals the key itself.
        assertEquals(0 ^ key, w[6]);
        assertEquals(777 ^ key, w[12]);
        // The goods record starts with the first bag entry, {id, 0, count}: item 5, once.
        assertArrayEquals(new int[] {5, 0, 1}, java.util.Arrays.copyOf(words("goods"), 3));
        // Unlike gmudcv, the key record holds confirmKey as is, fifth in the KEYS order.
        assertEquals(GameResources.confirmKey, words("key")[4]);
    }

    // A record whose checksum is wrong: activateAndLoad clears name and avatar, then loads every word anyway.
    @Test
    public void aRecordWithAWrongChecksumStillLoads() throws Exception {
        Phone.freshCharacter();
        PlayerData.playerName = "丙丁";
        PlayerData.avatarId = 1;
        PlayerData.money = 777;
        GameMain.saveGame();
        int key = (Integer) call("getDeviceKey");
        int[] w = words("gmudcv");
        // Word 0 is left unchanged, so the checksum no longer matches, while the new word decodes
        // to 999.
        w[12] = 999 ^ key;
        write("gmudcv", w);
        call("initAccount");
        call("activateAndLoad");
        assertEquals(999, PlayerData.money);
        assertEquals("丙丁", PlayerData.playerName);
        assertEquals(1, PlayerData.avatarId);
    }

    /** Sets every saved field to base, base + 1, ... and the bag to ids 1..32. */
    private static void fill(int base) throws Exception {
        int n = base;
        for (String f : SCALARS) {
            PlayerData.class.getField(f).setInt(null, n++);
        }
        for (String f : KEYS) {
            GameResources.class.getField(f).setInt(null, n++);
        }
        for (int i = 0; i < 8; i++) {
            PlayerData.skillSlots[i] = n++;
        }
        for (int i = 0; i < 32; i++) {
            for (int j = 0; j < 5; j++) {
                PlayerData.learnedSkills[i][j] = n++;
            }
            // Ids 1 to 32 fill every bag slot with a distinct item; the third word is the count.
            PlayerData.inventory[i] = new int[] {i + 1, 0, n++};
        }
        for (int i = 0; i < 40; i++) {
            Counters.values[i] = n++;
        }
        MudClient.userId = n++;
        MudClient.clientCode = n++;
        GameResources.backgroundColor = n;
        // Level takes -1, outside any fill run.
        PlayerData.level = -1;
    }

    /** Every saved field, in one array. */
    private static int[] state() throws Exception {
        // 29 + 8 + 8 + 32 × 7 + 40 + 4 = 313 ints; each bag slot adds five skill words, its id and
        // its count.
        int[] s = new int[SCALARS.length + KEYS.length + 8 + 32 * 7 + 40 + 4];
        int n = 0;
        for (String f : SCALARS) {
            s[n++] = PlayerData.class.getField(f).getInt(null);
        }
        for (String f : KEYS) {
            s[n++] = GameResources.class.getField(f).getInt(null);
        }
        for (int i = 0; i < 8; i++) {
            s[n++] = PlayerData.skillSlots[i];
        }
        for (int i = 0; i < 32; i++) {
            for (int j = 0; j < 5; j++) {
                s[n++] = PlayerData.learnedSkills[i][j];
            }
            s[n++] = PlayerData.inventory[i][0];
            s[n++] = PlayerData.inventory[i][2];
        }
        for (int i = 0; i < 40; i++) {
            s[n++] = Counters.values[i];
        }
        s[n++] = MudClient.userId;
        s[n++] = MudClient.clientCode;
        s[n++] = GameResources.backgroundColor;
        s[n] = PlayerData.level;
        return s;
    }

    /**
     * Finds only a no-argument method declared on GameMain itself and invokes it as static; it
     * returns the boxed result, or null for void.
     */
    static Object call(String name) throws Exception {
        Method m = GameMain.class.getDeclaredMethod(name);
        m.setAccessible(true);
        return m.invoke(null);
    }

    /**
     * Opens an existing store without creating it; trailing bytes short of a whole int are
     * dropped.
     */
    static int[] words(String store) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, false);
        byte[] data = rs.getRecord(1);
        rs.closeRecordStore();
        int[] w = new int[data.length / 4];
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        for (int i = 0; i < w.length; i++) {
            w[i] = in.readInt();
        }
        return w;
    }

    /**
     * Replaces record 1 of a store that must already exist.
     */
    static void write(String store, int[] w) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int x : w) {
            out.writeInt(x);
        }
        RecordStore rs = RecordStore.openRecordStore(store, false);
        rs.setRecord(1, bytes.toByteArray(), 0, bytes.size());
        rs.closeRecordStore();
    }
}
