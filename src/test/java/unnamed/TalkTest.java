package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class TalkTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.newGame("说客");
    }

    /** Key 6, key 5 on the NPC, then 交谈 (the first row of every action menu). */
    static void talkTo(int npc) throws Exception {
        MapSpots.standBy(npc);
        MapSpots.openMenu();
        MapSpots.choose(0);
        MapSpots.waitText("VillageQuestEvents", "handleEvent");
    }

    // Talking to the visit giver assigns a visit; talking to its target marks it met.
    @Test
    public void talkGivesAVisitAndMeetsItsTarget() throws Exception {
        MapSpots.fresh();
        talkTo(5);
        // The assigned visit is announced in a paged message.
        assertTrue(Phone.inside("UiScreens", "showPagedMessage"));
        assertEquals(1, Counters.counters[9]);
        int target = Counters.counters[8];
        // The target is used as an NPC id in the next talkTo, so it must be 0, 1 or 2.
        assertTrue("target " + target, target >= 0 && target < 3);
        assertTrue(Counters.counters[12] >= 5);
        MapSpots.dismiss();

        talkTo(target);
        assertEquals("UiScreens.showTextById(5);", MapSpots.lineIn("VillageQuestEvents", "handleEvent"));
        MapSpots.dismiss();
        assertEquals(1, Counters.counters[10]);
    }

    // Quest rewards: a met visit becomes ready, an unclaimed reward blocks new tasks, NPC 30 pays it.
    @Test
    public void readyRewardBlocksNewTasksUntilPaid() throws Exception {
        MapSpots.fresh();
        // This presets a visit to NPC 1 that is already met (slots 8 to 10), with 30 in slot 12,
        // so talking to 5 only has to mark it ready (slot 11).
        Counters.counters[8] = 1;
        Counters.counters[9] = 1;
        Counters.counters[10] = 1;
        Counters.counters[12] = 30;
        talkTo(5);
        MapSpots.dismiss();
        assertEquals(1, Counters.counters[11]);

        talkTo(9);
        MapSpots.dismiss();
        // Slot 14 stays 0 because the ready reward has not been claimed.
        assertEquals(0, Counters.counters[14]);

        talkTo(30);
        MapSpots.dismiss();
        // The payout is expected to split the 30 from slot 12 between experience and potential.
        assertEquals(30, PlayerData.experience + PlayerData.potential);
        assertEquals(0, Counters.counters[9] + Counters.counters[10] + Counters.counters[11]);
        talkTo(9);
        MapSpots.dismiss();
        assertEquals(1, Counters.counters[14]);
    }
}
