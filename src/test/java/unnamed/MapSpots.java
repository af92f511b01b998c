package unnamed;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Test helper for the map jobs: puts the player under a cell of a map (as a saved game or a walk
 * would leave it), reads where the player stands, and drives the action menu with the phone's keys.
 */
final class MapSpots {

    /** A fresh character with no quest or timer state, the map loop idle. */
    static void fresh() throws Exception {
        // Closes any screen left open by the previous test before the state is reset under it.
        dismiss();
        Phone.freshCharacter();
        java.util.Arrays.fill(Counters.counters, 0);
        java.util.Arrays.fill(Counters.values, 0);
        UiScreens.label = "";
    }

    /** Width of a layout entry, as MapView measures it. */
    static int width(int tile) {
        if ((tile & 0x8000000) != 0) {
            // Spacer widths are scaled by the screen's x ratio. Image cells use the image's own
            // pixel width.
            return (tile & 0xffff) * GameResources.xScaleNumerator / GameResources.xScaleDenominator;
        }
        return ImageLoader.loadResource(tile).getWidth();
    }

    /** World x of a cell's left edge. */
    static int cellX(int map, int cell) {
        int x = 0;
        // Sums the widths of the cells before this one, so cellX(map, length) is the width of the
        // whole map.
        for (int i = 0; i < cell; i++) {
            x += width(Grid.tileLayouts[map][i]);
        }
        return x;
    }

    /**
     * Loads the map if needed and puts the 16 px player dx pixels right of the centre of the cell,
     * walking right (state 5), scrolled the way the map itself clamps it.
     */
    static void standAt(int map, int cell, int dx) {
        MapView view = GameMain.mapView;
        if (view.mapId != map) {
            view.loadMap(map);
        }
        int total = cellX(map, Grid.tileLayouts[map].length);
        // The -8 is half the 16 px player. Example: a cell at x 300 and 40 wide gives 300 + 20 - 8
        // = 312.
        int target = cellX(map, cell) + width(Grid.tileLayouts[map][cell]) / 2 - 8 + dx;
        // Keeps the player 150 px from the left edge, within 0 and total - screenWidth. Example:
        // target 312, total 1000, screen 320 gives scroll 162, with the player at 150. A map
        // narrower than the screen gets scroll 0.
        int scroll = Math.max(0, Math.min(target - 150, total - GameResources.screenWidth));
        view.placePlayer(target - scroll, 5);
        view.scrollTo(scroll);
    }

    /** Stands under the NPC's cell (code npc or 512 + npc). */
    static void standBy(int npc) {
        for (int m = 0; m < ParseTable.tileCodes.length; m++) {
            for (int c = 0; c < ParseTable.tileCodes[m].length; c++) {
                int code = ParseTable.tileCodes[m][c];
                // The first matching cell in map order wins.
                if (code == npc || code == npc + 512) {
                    standAt(m, c, 0);
                    return;
                }
            }
        }
        throw new IllegalArgumentException("no cell for NPC " + npc);
    }

    /** A private int of the map view (scrollX, playerX). */
    static int field(String name) {
        try {
            Field f = MapView.class.getDeclaredField(name);
            f.setAccessible(true);
            // The fields are private. A missing field becomes an IllegalStateException.
            return f.getInt(GameMain.mapView);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The player's x on the whole map (scroll + screen x). */
    static int worldX() {
        return field("scrollX") + field("playerX");
    }

    /** Key 6 (face the NPC), key 5: waits until the action menu is up. */
    static void openMenu() throws Exception {
        Phone.press(GameResources.upKey);
        Phone.press(GameResources.confirmKey);
        Phone.waitFor(() -> Phone.inside("UiScreens", "openDialog") && Phone.inside("UiScreens", "runList"), 5000);
    }

    /** In an open list: key 4 moves down `down` rows, key 5 chooses. */
    static void choose(int down) throws Exception {
        for (int i = 0; i < down; i++) {
            Phone.press(GameResources.downKey);
        }
        Phone.press(GameResources.confirmKey);
    }

    /** Waits until the game thread shows a text the player must dismiss. */
    static void waitText(String cls, String method) throws Exception {
        Phone.waitFor(() -> Phone.inside(cls, method) && Phone.inside("UiScreens", "waitKey"), 8000);
    }

    /** Dismisses texts with key 9 (does nothing on the map) until the map loop is idle. */
    static void dismiss() throws Exception {
        // At most 30 presses, then a 5 s wait for the map.
        for (int i = 0; i < 30 && !Phone.onMap(); i++) {
            Phone.press(GameResources.cancelKey);
        }
        Phone.waitFor(Phone::onMap, 5000);
    }

    /** The source line the game thread waits at in cls.method (e.g. which notice it shows). */
    static String lineIn(String cls, String method) throws Exception {
        // Uses the first frame of cls.method on the game thread's stack. The path is relative, so
        // tests must run from the project root. Returns "" when the thread is not in that method.
        for (StackTraceElement e : Phone.gameThread().getStackTrace()) {
            if (e.getClassName().equals("unnamed." + cls) && e.getMethodName().equals(method)) {
                // getLineNumber is 1-based, and the list is 0-based.
                return Files.readAllLines(Paths.get("src/main/java/unnamed/" + cls + ".java"))
                        .get(e.getLineNumber() - 1).trim();
            }
        }
        return "";
    }
}
