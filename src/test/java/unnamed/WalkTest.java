package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class WalkTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.newGame("行者");
    }

    static MapView map() {
        return GameMain.mapView;
    }

    /** Key 6 twice: face the cell, then take its exit; waits until the map loop is idle again. */
    static void enter(int mapId) throws Exception {
        Phone.press(GameResources.upKey);
        Phone.press(GameResources.upKey);
        // Both conditions are needed because mapId can change before the map loop is idle again.
        Phone.waitFor(() -> map().mapId == mapId && Phone.onMap(), 5000);
    }

    // 2/8 scroll (held: continuous), an exit to another map, back by key 4 and by -255.
    @Test
    public void walkScrollsTravelsAndComesBack() throws Exception {
        MapSpots.fresh();
        MapSpots.standAt(0, 3, 0);
        int x = MapSpots.worldX();
        Phone.press(GameResources.rightKey);
        assertTrue(MapSpots.worldX() > x);
        x = MapSpots.worldX();
        Phone.press(GameResources.leftKey);
        assertTrue(MapSpots.worldX() < x);
        // Held past 1.5 s, key 8 keeps walking after its release until the next key.
        int start = MapSpots.worldX();
        GameMain.canvas.keyPressed(GameResources.rightKey);
        // More than 150 px of movement means the key was held long enough to start a continuous
        // walk.
        Phone.waitFor(() -> MapSpots.worldX() > start + 150, 10000);
        GameMain.canvas.keyReleased(GameResources.rightKey);
        int released = MapSpots.worldX();
        // Another 30 px gained after the release shows that the walk goes on without the key.
        Phone.waitFor(() -> MapSpots.worldX() > released + 30, 3000);
        Phone.press(GameResources.downKey);
        Phone.press(GameResources.downKey);
        // The next keys end the walk, and animState 1 is awaited before the player is placed
        // again.
        Phone.waitFor(() -> map().animState == 1, 3000);

        MapSpots.standAt(0, 7, 0);
        int door = MapSpots.worldX();
        enter(1);
        Phone.press(GameResources.downKey);
        Phone.press(GameResources.downKey);
        Phone.waitFor(() -> map().mapId == 0 && Phone.onMap(), 3000);
        // Coming back puts the player at the same world x as the door that was taken.
        assertEquals(door, MapSpots.worldX());

        MapSpots.standAt(0, 15, 0);
        enter(9);
        // Returning to map 0 lets the next test start from the street.
        enter(0);
    }

    // takeExit's exit codes: -(256+m) enters m from the right, -65535 map 0, -m from the left, 255 nothing.
    @Test
    public void exitCodesPlaceThePlayer() throws Exception {
        MapSpots.fresh();
        MapSpots.standAt(0, 1, 0);
        enter(18);
        // Entering from the right shows the last screen of map 18, with the player 30 px from the
        // right edge.
        assertEquals(MapSpots.cellX(18, Grid.tileLayouts[18].length) - GameResources.screenWidth, MapSpots.field("scrollX"));
        assertEquals(GameResources.screenWidth - 30, MapSpots.field("playerX"));
        enter(0);
        assertEquals(0, MapSpots.field("scrollX"));
        // Back on map 0 the view starts at the left edge, with the player 15 px in.
        assertEquals(15, MapSpots.field("playerX"));
        MapSpots.standAt(0, 15, 0);
        enter(9);
        assertEquals(0, MapSpots.field("scrollX"));
        assertEquals(25, MapSpots.field("playerX"));
        MapSpots.standAt(9, 3, 0);
        int x = MapSpots.worldX();
        Phone.press(GameResources.upKey);
        Phone.press(GameResources.upKey);
        // Cell 3 of map 9 has no exit, so two presses change neither the map nor the position.
        assertEquals(9, map().mapId);
        assertEquals(x, MapSpots.worldX());
        // In a room, key 4 away from the centre marker does not leave.
        MapSpots.standAt(9, 10, 0);
        enter(10);
        MapSpots.standAt(10, 1, 0);
        Phone.press(GameResources.downKey);
        Phone.press(GameResources.downKey);
        assertEquals(10, map().mapId);
    }

    // loadMap: two background strips taller than the screen together: the top one is shifted up by the excess.
    @Test
    public void tallBackgroundStripsFitTheScreen() throws Exception {
        MapSpots.fresh();
        MapSpots.standAt(0, 15, 0);
        int background = Grid.backgroundIds[9];
        // /bg/990.png is 64x100 and /bg/991.png 64x180 (test resources): 40 px more than the screen.
        Grid.backgroundIds[9] = 99;
        try {
            enter(9);
            assertEquals(40, MapSpots.field("bgOffsetY"));
        } finally {
            // The real background id is put back even if the test fails, so other tests load the
            // usual strips.
            Grid.backgroundIds[9] = background;
        }
        enter(0);
    }

    // The return stack: each exit pushes the map left, a return pops it; streets (resetMaps) clear it.
    @Test
    public void returnStackRestoresAndStreetsClearIt() throws Exception {
        MapSpots.fresh();
        MapSpots.standAt(0, 15, 0);
        // The stack is emptied so the counts below depend only on this test's exits.
        map().savedStateCount = 0;
        int door9 = MapSpots.worldX();
        enter(9);
        MapSpots.standAt(9, 10, 0);
        int door10 = MapSpots.worldX();
        enter(10);
        // Two exits give 8, so each saved map takes 4 entries.
        assertEquals(8, map().savedStateCount);
        Phone.press(GameResources.downKey);
        Phone.press(GameResources.downKey);
        Phone.waitFor(() -> map().mapId == 9 && Phone.onMap(), 3000);
        assertEquals(door10, MapSpots.worldX());
        MapSpots.standAt(9, 0, 0);
        enter(0);
        assertEquals(door9, MapSpots.worldX());
        // The pop restores door 9's x and leaves the stack empty.
        assertEquals(0, map().savedStateCount);

        MapSpots.standAt(0, 1, 0);
        enter(18);
        MapSpots.standAt(18, 1, 0);
        enter(39);
        MapSpots.standAt(39, 29, 0);
        enter(18);
        // Only one saved map (4 entries) is left after three exits, because the streets clear the
        // stack.
        assertEquals(4, map().savedStateCount);
    }

    // Counters.isBlocked: a 512+id cell stops the player until the token item or the guardian is gone.
    @Test
    public void blockedCellsNeedTheirToken() throws Exception {
        MapSpots.fresh();
        MapSpots.standAt(23, 39, 0);
        int x = MapSpots.worldX();
        Phone.press(GameResources.rightKey);
        // Without item 79 the cell stops the player and x stays the same.
        assertEquals(x, MapSpots.worldX());
        PlayerData.addItem(79);
        Phone.press(GameResources.rightKey);
        assertTrue(MapSpots.worldX() > x);

        MapView.defeatedNpcs[164] = 0;
        MapSpots.standAt(31, 36, 0);
        x = MapSpots.worldX();
        Phone.press(GameResources.rightKey);
        assertEquals(x, MapSpots.worldX());
        MapView.defeatedNpcs[164] = 1;
        Phone.press(GameResources.rightKey);
        assertTrue(MapSpots.worldX() > x);
        // The guardian is shown again so later tests see it in place.
        MapView.defeatedNpcs[164] = 0;
    }

    // Walking under an NPC and facing it shows its name (MapView.showTooltip).
    @Test
    public void lookNamesTheNpcUnderThePlayer() throws Exception {
        MapSpots.fresh();
        MapSpots.standAt(6, 5, -16);
        int x = MapSpots.worldX();
        // At most 5 presses are tried, so a blocked step fails the assert instead of looping
        // forever.
        for (int i = 0; i < 5 && MapSpots.worldX() < x + 12; i++) {
            Phone.press(GameResources.rightKey);
        }
        Phone.press(GameResources.upKey);
        assertEquals(GameData.npcNames[5], UiScreens.label);
    }

    // showTooltip: 512+id names NPC id; a hidden NPC (defeatedNpcs 1) and an exit name nobody.
    @Test
    public void tooltipSkipsHiddenNpcsAndExits() throws Exception {
        MapSpots.fresh();
        MapSpots.standAt(31, 36, 0);
        Phone.press(GameResources.upKey);
        assertEquals(GameData.npcNames[164], UiScreens.label);
        // The label is cleared so a name left over from the last look cannot pass the empty check.
        UiScreens.label = "";
        MapView.defeatedNpcs[164] = 1;
        MapSpots.standAt(31, 36, 0);
        Phone.press(GameResources.upKey);
        assertEquals("", UiScreens.label);
        // NPC 164 is shown again before the exit cell at 31,4 is checked.
        MapView.defeatedNpcs[164] = 0;
        MapSpots.standAt(31, 4, 0);
        Phone.press(GameResources.upKey);
        assertEquals("", UiScreens.label);
    }
}
