package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class NewGameTest {
    @Test
    public void firstRunReachesTheTownMap() throws Exception {
        Phone.newGame("张三");
        assertEquals(0, GameMain.battleScene.mapId);
    }
}
