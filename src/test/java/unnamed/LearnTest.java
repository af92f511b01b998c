package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class LearnTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.newGame("书生");
    }

    /** On NPC 30 (menu 交谈 查看 切磋 学艺): 学艺 (key 6 wraps up to it), then the first skill. */
    static void learnFirstSkill() throws Exception {
        MapSpots.standBy(30);
        MapSpots.openMenu();
        Phone.press(GameResources.upKey);
        Phone.press(GameResources.confirmKey);
        // Waits for teachSkill's list, or the next confirm would land on the action menu.
        Phone.waitFor(() -> Phone.inside("GameData", "teachSkill") && Phone.inside("UiScreens", "runList"), 5000);
        Phone.press(GameResources.confirmKey);
        Phone.waitFor(() -> Phone.inside("MapView", "learnSkill") && Phone.inside("UiScreens", "waitKey"), 5000);
    }

    // 查看 lists the NPC's skills; 学艺 spends potential and raises the chosen skill.
    @Test
    public void learnShowsSkillsAndTeachesOne() throws Exception {
        MapSpots.fresh();
        PlayerData.potential = 100;
        MapSpots.standBy(30);
        MapSpots.openMenu();
        MapSpots.choose(1);
        Phone.waitFor(() -> Phone.inside("MapView", "showSkills") && Phone.inside("UiScreens", "runList"), 5000);
        MapSpots.dismiss();

        learnFirstSkill();
        assertTrue(Phone.inside("GameData", "teachSkill"));
        // One level here costs 1 potential: 100 becomes 99.
        assertEquals(99, PlayerData.potential);
        assertEquals(1, PlayerData.getSkillLevel(GameData.npcSkills[30][1]));
        MapSpots.dismiss();
    }

    /** 学艺 the first skill is refused (MapView shows teachSkill's text id); nothing changes. */
    static void refused(int level, int potential) throws Exception {
        learnFirstSkill();
        // Compares the source line the game thread waits at, so this ties the test to that exact
        // text in MapView.java.
        assertEquals("UiScreens.showTextById(result);", MapSpots.lineIn("MapView", "learnSkill"));
        MapSpots.dismiss();
        assertEquals(level, PlayerData.learnedSkills[0][1]);
        assertEquals(0, PlayerData.learnedSkills[0][2]);
        assertEquals(potential, PlayerData.potential);
    }

    // teachSkill's refusals: 114 at the master's level, 115 too little experience, 113 no potential.
    @Test
    public void learnRefusalsChangeNothing() throws Exception {
        MapSpots.fresh();
        int[] taught = GameData.npcSkills[30];
        // Row layout {skill id, level, points, 0, 0}; the level starts equal to what the NPC
        // teaches.
        PlayerData.learnedSkills[0] = new int[] {taught[1], taught[2], 0, 0, 0};
        PlayerData.setNextLevelPoints(0);
        PlayerData.experience = 1000000;
        PlayerData.potential = 100;
        refused(taught[2], 100);

        PlayerData.learnedSkills[0][1] = 10;
        PlayerData.setNextLevelPoints(0);
        // At level 10, 99 experience is refused. 100 experience passes that check, and the next
        // case is then refused for potential instead.
        PlayerData.experience = 99;
        refused(10, 100);

        PlayerData.experience = 100;
        PlayerData.potential = 0;
        refused(10, 0);
    }
}
