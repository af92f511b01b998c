/*
 * Draws a side-scrolling map, built from a single row of tile images, over background strips and
 * an optional decoration, and puts a walking player sprite on top. The class also sends the
 * player's actions to whichever tile the player stands over. loadMap fills the static mapTiles and
 * tileCodes from Grid and ParseTable, loads the tile images and sums totalWidth. Before switching,
 * it pushes the old map, scroll and player position as a four-int record that restoreState later
 * pops. scrollTo is the one redraw path: it clamps the scroll, paints the scene, records the first
 * visible tile and draws the overlay. findHoveredTile starts from that recorded tile, so scrollTo
 * must run after loadMap before any hover query. Tile codes choose the action: negative codes are
 * exits, codes below 256 (after removing a 512 flag) are NPC ids, larger ones are command numbers,
 * and 255 does nothing.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class MapView {

    /**
     * Id of the current map. loadMap pushes it onto savedStates before replacing it.
     */
    public int mapId = 0;
    /**
     * Screen x of the player sprite, not map x. Map x is playerX + scrollX, as findHoveredTile
     * computes it.
     */
    private int playerX;
    /**
     * Index base into playerImages. Values below 2 draw one image; 2 (set by scrollLeft) and 5
     * (set by scrollRight) start three-frame walk cycles offset by frameIndex. interact acts only
     * when this is 0.
     */
    public int animState;
    /**
     * Walk frame counter, cycled 0, 1, 2, 0 by the scroll methods and reset to 0 by placePlayer.
     */
    private int frameIndex;
    /**
     * Map x shown at the left screen edge. scrollTo assigns it only after it finds a visible tile.
     */
    private int scrollX;
    /**
     * Index and map x of the leftmost drawn tile, stored by scrollTo so findHoveredTile can skip
     * the tiles before it.
     */
    private int firstVisibleIndex;
    private int firstVisibleOffset;
    /**
     * Sum of the widths of every tile and spacer, set by loadMap and used to clamp scrolling at
     * the right end.
     */
    private int totalWidth;
    /**
     * True when the current map is listed in Grid.borderedMaps. It turns on the screen frame and
     * centre marker, centres the player on entry, and enables checkRestore.
     */
    private boolean hasBorder = true;
    /**
     * Lets the first loadMap call skip the loading panel.
     */
    private boolean firstLoad = true;
    /**
     * Centre marker geometry, scaled by the x scale. For example, a 3/2 scale gives markerWidth 60
     * and markerHeight 18, so markerY sits 19 pixels above the screen bottom.
     */
    private int centerX = 0;
    private int markerWidth = 0;
    private int markerY = 0;
    private int markerHeight = 0;
    /**
     * Return stack of four-int records (mapId, scrollX, playerX, animState). loadMap pushes only
     * while savedStateCount is below 60, so at most 15 records fit and later pushes are dropped.
     * The array is static while the count is per instance.
     */
    private static int[] savedStates = new int[64];
    public int savedStateCount = 0;
    /**
     * Indexed by tile id; loadMap clears all 300 slots and fills only the ids the current map
     * uses.
     */
    private Image[] tileImages;
    /**
     * Slots 0 and 1 hold single poses, slots 2 to 4 and 5 to 7 hold the two walk cycles; see
     * loadPlayerImages for the file mapping.
     */
    public Image[] playerImages;
    /**
     * Background strips tiled horizontally. The bottom strip is drawn directly below the visible
     * part of the top strip.
     */
    private Image topBgTile;
    private Image bottomBgTile;
    private Image decorImage;
    private Image cornerImage;
    /**
     * Rows cut from the top of topBgTile so both strips fit the screen height; set by loadMap.
     */
    private int bgOffsetY = 0;
    /**
     * Decoration record for the current map: image number, map x, and a y offset added to groundY
     * for the image's bottom edge.
     */
    private static int[] decorEntry = new int[3];
    /**
     * Tile row of the current map. An entry is either a tile id below 300, or a spacer flagged
     * with 0x8000000 whose low 16 bits hold an unscaled width.
     */
    private static int[] mapTiles;
    /**
     * Action code for each mapTiles entry, at the same index.
     */
    private static int[] tileCodes;

    // Triples of tile id, hit area x offset and hit area width
    private static int[] hitAreas = {0, 18, 30, 1, 23, 36, 2, 36, 12, 3, 66, 32, 5, 30, 52, 7, 30, 52, 8, 30, 52, 11, 36, 12, 13, 24, 30, 20, 43, 29, 21, 43, 29, 22, 37, 48, 4, 26, 28, 6, 66, 32, 10, 17, 29, 12, 46, 30, 14, 25, 30, 15, 66, 32, 17, 72, 32, 23, 43, 29, 24, 43, 45, 25, 60, 60, 27, 27, 34, 33, 12, 23, 38, 21, 36, 44, 44, 20, 72, 44, 22, 75, 48, 16, 83, 10, 25, 117, 15, 35, 138, 21, 54, 32, 30, 40, 139, 51, 38, 173, 13, 35, 174, 17, 31, 175, 51, 77, 224, 23, 37, 228, 49, 53, 229, 49, 53, 230, 50, 52, 231, 50, 30, 232, 19, 29, 275, 50, 29, 276, 51, 32, 277, 24, 85, 278, 33, 65, 300, 0, 0};
    /**
     * Three one-pixel frame lines, drawn from the screen edge inward in this order.
     */
    private static int[] borderColors = {1118478, 10772750, 4010527};
    /**
     * Indexed by NPC code; a value of 1 hides that NPC's tile and blocks its tooltip and
     * interaction.
     */
    public static byte[] defeatedNpcs = new byte[200];
    /**
     * Screen x of the left edge of the best hovered tile, clamped at 0; written by findHoveredTile
     * and used to place labels.
     */
    public static int cursorX = 0;
    /**
     * Image tile id of the last hovered tile. Spacers never replace it because their flagged value
     * is at least 300.
     */
    public static int selectedTile = 0;
    /**
     * Unscaled step per move. Player moves scale it, but scrollX changes use it unscaled.
     */
    public static int scrollStep = 6;
    private int markerColor = 8013833;
    
    /**
     * Only sets up the frame image and marker geometry. loadMap and loadPlayerImages must run
     * before scrollTo, because the background, tile and player images start out null.
     */
    public MapView() {
        cornerImage = ImageLoader.loadImage("/ui/rb.png");
        tileImages = new Image[300];
        playerImages = new Image[8];
        centerX = GameResources.screenWidth / 2;
        markerWidth = 40 * GameResources.xScaleNumerator / GameResources.xScaleDenominator;
        markerHeight = 12 * GameResources.xScaleNumerator / GameResources.xScaleDenominator;
        markerY = GameResources.screenHeight - markerHeight - 1;
    }
    
    /**
     * Draws the decoration at map x with its bottom at groundY + y, cropping whatever lies left of
     * the screen. Example: scrollX 100, x 80, width 50 draws source columns 20 to 49 at screen x
     * 0.
     */
    private void drawDecor(int x, int y) {
        int height = decorImage.getHeight();
        int drawY = GameResources.groundY + y - height;
        int width = decorImage.getWidth();
        
        if (x + width <= this.scrollX) {
            return;
        }
        if (x < this.scrollX) {
            Painter.drawImageRegion(decorImage, this.scrollX - x, 0, width - this.scrollX + x, height, 0, drawY);
            return;
        }
        Painter.drawImage(decorImage, x - this.scrollX, drawY);
    }

    /**
     * Draws one tile at screen x and returns how far scrollTo should advance its map offset. It
     * returns a cropped width when the tile reaches the right screen edge.
     */
    private int drawTile(int x, int tileId, int index) {
        int width = tileWidth(tileId);

        // Entries with this bit set are empty spacers
        if ((tileId & 0x8000000) != 0) {
            return width;
        }
        
        int code;
        // Codes of 512 and up lose their flag through the low byte, for example 519 becomes 7.
        // Codes 0 to 199 pass unchanged, while codes 200 to 511 and negative codes skip the
        // defeated check below.
        if ((code = tileCodes[index]) >= 512 || code >= 0 && code < 200) {
            code &= 0xff;
        }
        
        if (code >= 0 && code < 200) {
            if (defeatedNpcs[code] == 1) {
                return width;
            }
        }
        
        // Tiles are bottom-aligned on groundY.
        int drawY = GameResources.groundY - tileImages[tileId].getHeight();
        if (x >= 0) {
            // A tile reaching the right edge is cropped, and the returned screenWidth - x moves
            // scrollTo's offset to exactly x + screenWidth, which ends its drawing loop.
            if (x + tileImages[tileId].getWidth() >= GameResources.screenWidth) {
                Painter.drawImageRegion(tileImages[tileId], 0, 0, GameResources.screenWidth - x, tileImages[tileId].getHeight(), x, drawY);
                return GameResources.screenWidth - x;
            }
            Painter.drawImage(tileImages[tileId], x, drawY);
            return width;
        }
        // With a negative x, only the right part of the tile is shown, but the full width is
        // returned so the map offset stays correct.
        Painter.drawImageRegion(tileImages[tileId], -x, 0, tileImages[tileId].getWidth() + x, tileImages[tileId].getHeight(), 0, drawY);
        return width;
    }

    /**
     * Spacer widths are scaled. For example, a flagged width of 20 at a 3/2 scale gives 30 pixels.
     */
    private int tileWidth(int tileId) {
        int width;
        if ((tileId & 0x8000000) == 0) {
            width = tileImages[tileId].getWidth();
        } else {
            width = (tileId & 0xffff) * GameResources.xScaleNumerator / GameResources.xScaleDenominator;
        }
        return width;
    }

    /**
     * Draws the player, then on bordered maps the four frame corners, three frame rings and the
     * two marker ticks. It saves and restores the graphics colour around the border drawing.
     */
    private void drawOverlay() {
        if (this.animState < 2) {
            Painter.drawImage(playerImages[this.animState], playerX, GameResources.groundY + 1);
        } else {
            // Walk states add the frame counter; for example, animState 5 with frameIndex 2 uses
            // slot 7.
            Painter.drawImage(playerImages[this.animState + frameIndex], playerX, GameResources.groundY + 1);
        }
        if (hasBorder) {
            int color = Painter.graphics.getColor();
            // cornerImage is treated as a 20x20 sheet whose four 10x10 quadrants are the four
            // corners.
            Painter.drawImageRegion(cornerImage, 0, 0, 10, 10, 0, 0);
            Painter.drawImageRegion(cornerImage, 10, 0, 10, 10, GameResources.screenWidth - 10, 0);
            Painter.drawImageRegion(cornerImage, 0, 10, 10, 10, 0, GameResources.screenHeight - 10);
            Painter.drawImageRegion(cornerImage, 10, 10, 10, 10, GameResources.screenWidth - 10, GameResources.screenHeight - 10);
            for (int i = 0; i < 3; i++) {
                Painter.setColor(borderColors[i]);
                Painter.drawLine(10, i, GameResources.screenWidth - 10, i);
                Painter.drawLine(10, GameResources.screenHeight - i - 1, GameResources.screenWidth - 10, GameResources.screenHeight - i - 1);
                Painter.drawLine(i, 10, i, GameResources.screenHeight - 10);
                Painter.drawLine(GameResources.screenWidth - 1 - i, 10, GameResources.screenWidth - 1 - i, GameResources.screenHeight - 10);
            }
            Painter.setColor(markerColor);
            Painter.drawLine(centerX - markerWidth / 2, markerY, centerX - markerWidth / 2, markerY + markerHeight - 3);
            Painter.drawLine(centerX + markerWidth / 2, markerY, centerX + markerWidth / 2, markerY + markerHeight - 3);
            Painter.setColor(color);
        }
    }
    
    /**
     * Draws only areaHeight rows of the top strip, tiled with the current scroll phase. It adds
     * just the top corners and the top and side frame lines. Example: scrollX 250 with a 100-wide
     * strip gives offsetX 50, so a 50-wide piece lands at 0 and full copies at 50, 150 and so on.
     */
    public final void drawBackground(int areaHeight) {
        int width = topBgTile.getWidth();
        int offsetX = scrollX % topBgTile.getWidth();
        Painter.drawImageRegion(topBgTile, offsetX, bgOffsetY, width - offsetX, areaHeight, 0, 0);
        
        for (int x = width - offsetX; x < GameResources.screenWidth; x += topBgTile.getWidth()) {
            Painter.drawImageRegion(topBgTile, 0, bgOffsetY, width, areaHeight, x, 0);
        }
        
        if (hasBorder) {
            int color = Painter.graphics.getColor();
            Painter.drawImageRegion(cornerImage, 0, 0, 10, 10, 0, 0);
            Painter.drawImageRegion(cornerImage, 10, 0, 10, 10, GameResources.screenWidth - 10, 0);
            
            for (int i = 0; i < 3; i++) {
                Painter.setColor(borderColors[i]);
                Painter.drawLine(10, i, GameResources.screenWidth - 10, i);
                Painter.drawLine(i, 10, i, GameResources.screenHeight - 10);
                Painter.drawLine(GameResources.screenWidth - 1 - i, 10, GameResources.screenWidth - 1 - i, GameResources.screenHeight - 10);
            }
            Painter.setColor(color);
        }
    }

    /**
     * A negative x keeps the current scroll. If less than a screen width minus one pixel would
     * remain past x, x is pinned to the right end, then floored at 0 for maps narrower than the
     * screen. Example: totalWidth 500, screenWidth 240, x 300 leaves 200, so x becomes 260.
     */
    public final void scrollTo(int x) {
        int count = mapTiles.length;
        if (x < 0) {
            x = this.scrollX;
        }
        if (totalWidth - x < GameResources.screenWidth - 1) {
            x = totalWidth - GameResources.screenWidth;
        }
        if (x < 0) {
            x = 0;
        }
        
        int tileIndex = 0;
        int offset = 0;
        int width = topBgTile.getWidth();
        int bottomY = topBgTile.getHeight() - bgOffsetY;
        int bottomHeight = bottomBgTile.getHeight();
        int offsetX = x % topBgTile.getWidth();
        
        // The first partial copy of each strip is drawn from the scroll phase, and the loop below
        // fills the rest of the width.
        Painter.drawImageRegion(topBgTile, offsetX, bgOffsetY, width - offsetX, bottomY, 0, 0);
        Painter.drawImageRegion(bottomBgTile, offsetX, 0, width - offsetX, bottomHeight, 0, bottomY);
        
        for (int bgX = width - offsetX; bgX < GameResources.screenWidth; bgX += topBgTile.getWidth()) {
            Painter.drawImageRegion(topBgTile, 0, bgOffsetY, width, bottomY, bgX, 0);
            Painter.drawImageRegion(bottomBgTile, 0, 0, width, bottomHeight, bgX, bottomY);
        }
        
        if (decorImage != null) {
            drawDecor(decorEntry[1], decorEntry[2]);
        }
        
        // Skips tiles that end at or before x, then draws from the first overlapping tile until
        // the screen is full. With an empty tile row, scrollX and the visible-tile fields keep
        // their old values.
        while (tileIndex < count) {
            int tw = tileWidth(mapTiles[tileIndex]);
            if (offset + tw <= x) {
                offset += tw;
                tileIndex++;
                continue;
            }
            firstVisibleIndex = tileIndex;
            firstVisibleOffset = offset;
            int drawW;
            for (; offset < x + GameResources.screenWidth && tileIndex < count; tileIndex++, offset += drawW) {
                drawW = drawTile(offset - x, mapTiles[tileIndex], tileIndex);
            }
            this.scrollX = x;
            break;
        }
        // The overlay comes last so the player and frame cover the tiles.
        drawOverlay();
    }

    /**
     * Shows the name of the hovered NPC above its tile. The label is centred on the tile and kept
     * between the icon and the right screen edge.
     */
    public final void showTooltip() {
        int index;
        if ((index = findHoveredTile()) < 0) {
            return;
        }
        int code;
        if ((code = tileCodes[index]) >= 512) {
            code -= 512;
        }
        if (code >= 0 && code < 255) {
            int npc = code;
            if (defeatedNpcs[npc] == 1) {
                return;
            }
            UiScreens.label = GameData.npcNames[npc];
            Painter.graphics.setFont(GameResources.smallFont);
            UiScreens.labelX = cursorX;
            // Relies on selectedTile, which the findHoveredTile call above has just set, to put
            // the label above that tile's image.
            UiScreens.labelY = GameResources.groundY - tileImages[selectedTile].getHeight() - GameResources.smallFont.getHeight() - 1;
            Painter.setColor(16777215);
            int x;
            if ((x = UiScreens.labelX - GameResources.smallFont.stringWidth(UiScreens.label) / 2 + tileImages[selectedTile].getWidth() / 2) < UiScreens.icon.getWidth() + 2) {
                x = UiScreens.icon.getWidth() + 2;
            }
            if (x > GameResources.screenWidth - 5 - GameResources.smallFont.stringWidth(UiScreens.label)) {
                x = GameResources.screenWidth - 5 - GameResources.smallFont.stringWidth(UiScreens.label);
            }
            // The scene is repainted before the label is drawn; the label colour chosen above is
            // used for the text drawn after it.
            scrollTo(-1);
            if (mapId == 54 || mapId == 57) {
                Painter.setColor(0);
            }
            Painter.drawText(UiScreens.label, x + 1, UiScreens.labelY);
            Painter.graphics.setFont(GameResources.largeFont);
            Painter.drawImage(UiScreens.icon, x - UiScreens.icon.getWidth() - 1, UiScreens.labelY + (GameResources.smallFont.getHeight() - UiScreens.icon.getHeight()) / 2);
        }
    }

    /**
     * Follows the hovered tile's exit code. -255 returns to the previous map and -65535 goes to
     * map 0. Other negative codes name a target map: below -255 the player enters at the right
     * end, for example -259 gives map 3 from the right, otherwise from the left (-3 gives map 3).
     * Codes of 0 and up do nothing.
     */
    public final void takeExit() {
        int index;
        if ((index = findHoveredTile()) < 0) {
            return;
        }
        int code;
        if ((code = tileCodes[index]) == 255) {
            return;
        }
        // Negative codes are exits to other maps
        if (code < 0) {
            if (code == -255) {
                restoreState();
                return;
            }
            if (code == -65535) {
                loadMap(0);
                placePlayer(15, 5);
                scrollTo(0);
                return;
            }
            int fromRight = 0;
            int targetMap;
            if (code < -255) {
                fromRight = 1;
                targetMap = -(code + 256);
            } else {
                targetMap = -code;
            }
            loadMap(targetMap);
            if (fromRight != 0) {
                // scrollX is set before scrollTo(-1), which keeps and clamps it, so the right end
                // of the new map is shown.
                this.scrollX = totalWidth - GameResources.screenWidth;
                if (this.scrollX < 0) {
                    this.scrollX = 0;
                }
                // Entering from the right uses state 2, the same state scrollLeft uses, and
                // entering from the left uses state 5.
                placePlayer(GameResources.screenWidth - 15 - 15, 2);
            } else {
                placePlayer(25, 5);
                this.scrollX = 0;
            }
            // Bordered maps override the entry position and put a standing player at the centre
            // marker.
            if (hasBorder) {
                placePlayer(centerX - 8, 0);
            }
            scrollTo(-1);
            showTooltip();
        }
    }

    /**
     * Pops the return stack when a bordered map's player is within half a marker width of the
     * centre. For example, with markerWidth 60 this means |playerX - centerX| < 30.
     */
    public final void checkRestore() {
        if (hasBorder && Math.abs(playerX - centerX) < markerWidth / 2) {
            restoreState();
        }
    }

    /**
     * Chooses UiScreens.actionType from the NPC's stat column 1. A value of 0 gives 6 only for ids
     * 6 and 30, and -1 otherwise. A value of 255 gives 4. Any other value gives 6 for
     * PlayerData.masterId and 5 for everyone else.
     */
    private static void prepareTarget(int targetId) {
        UiScreens.actionType = -1;
        UiScreens.targetId = targetId;
        UiScreens.label = GameData.npcNames[targetId];
        if (DataTables.npcStats[targetId][1] == 0) {
            if (targetId == 6 || targetId == 30) {
                UiScreens.actionType = 6;
                return;
            }
        } else {
            if (DataTables.npcStats[targetId][1] == 255) {
                UiScreens.actionType = 4;
                return;
            }
            if (targetId == PlayerData.masterId) {
                UiScreens.actionType = 6;
                return;
            }
            UiScreens.actionType = 5;
        }
    }

    public static void talkTo(int id) {
        VillageQuestEvents.handleEvent(id);
    }

    /**
     * Starts battleMode 1 against the target, using the tile image stored in UiScreens.targetTile
     * by interact.
     */
    public final void spar(int target) {
        // A spar is refused while stat 11 is below half of stat 15.
        if (DataTables.npcStats[target][11] < DataTables.npcStats[target][15] / 2) {
            scrollTo(-1);
            UiScreens.delay(120);
            UiScreens.showPagedMessage("\u5bf9\u65b9\u770b\u8d77\u6765\u5e76\u4e0d\u60f3\u4f60\u548c\u5207\u78cb");
            return;
        }
        BattleEngine.localSide = 0;
        BattleEngine.opponentImageId = UiScreens.targetTile;
        BattleEngine.opponentId = target;
        BattleEngine.battleMode = 1;
        BattleEngine.networkMode = 0;
        BattleEngine.runBattle();
    }

    /**
     * Same setup as spar, but with battleMode 0 and without the stat check.
     */
    public static void startFight(int target) {
        BattleEngine.localSide = 0;
        BattleEngine.opponentImageId = UiScreens.targetTile;
        BattleEngine.opponentId = target;
        BattleEngine.battleMode = 0;
        BattleEngine.networkMode = 0;
        BattleEngine.runBattle();
    }

    /**
     * NPCs whose first skill entry is 0 open panel 1 with the player's default options; all others
     * open panel 0 with their own options.
     */
    public static void showSkills(int npc) {
        if (GameData.npcSkills[npc][0] == 0) {
            UiScreens.openPanel(1, PlayerData.getDefaultOptions());
            return;
        }
        UiScreens.openPanel(0, PlayerData.getOptions(npc));
    }

    /**
     * Refused when the player already has a sect that differs from the NPC's stat column 1. Sect 0
     * is accepted by any NPC.
     */
    public final void apprentice(int npc) {
        if (PlayerData.sect != 0 && PlayerData.sect != DataTables.npcStats[npc][1]) {
            scrollTo(-1);
            UiScreens.showPagedMessage(TextLookup.getText(9));
            return;
        }
        scrollTo(-1);
        Navigator.checkAdvance(npc);
    }

    /**
     * NPC 6 first requires 200000 experience. Otherwise, a nonzero result from teachSkill is shown
     * as a text id, and 0 shows nothing.
     */
    public final void learnSkill(int npc) {
        int result;
        if (npc == 6 && PlayerData.experience < 200000) {
            scrollTo(-1);
            UiScreens.showPagedMessage(Navigator.rejectNotice);
            return;
        }
        if ((result = GameData.teachSkill(npc)) == 0) {
            return;
        }
        UiScreens.showTextById(result);
    }

    public static void setDefeated(int npc, byte value) {
        defeatedNpcs[npc] = value;
    }

    /**
     * Opens the NPC dialog or runs the command for the hovered tile, but only while animState is
     * 0. Negative exit codes are left to takeExit.
     */
    public final void interact() {
        if (animState != 0) {
            return;
        }
        int index;
        if ((index = findHoveredTile()) < 0) {
            return;
        }
        int code;
        if ((code = tileCodes[index]) == 255) {
            return;
        }
        if (code >= 0) {
            if (code >= 512) {
                code -= 512;
            }
            // After the flag is removed, codes of 256 and up are command numbers; for example, 772
            // becomes 260 and runs command 4.
            if (code >= 256) {
                Commands.runCommand(code - 256);
                return;
            }
            int npc = code;
            if (defeatedNpcs[npc] == 1) {
                return;
            }
            UiScreens.label = GameData.npcNames[npc];
            UiScreens.labelX = cursorX + 2;
            // UiScreens fields are filled before prepareTarget, which replaces the label and id
            // and adds the action type that openDialog then uses.
            UiScreens.targetTile = selectedTile;
            UiScreens.targetId = npc;
            prepareTarget(npc);
            UiScreens.openDialog();
        }
    }

    /**
     * Picks the visible tile whose hit area overlaps the player sprite most. The hit area comes
     * from hitAreas, or from the full tile when no rule exists. An overlap under 8 pixels
     * returns -1.
     */
    private int findHoveredTile() {
        // Starts from the tile recorded by the last scrollTo and stops at the first tile starting
        // past the right screen edge.
        int index = firstVisibleIndex;
        int offset = firstVisibleOffset;
        int length = mapTiles.length;
        cursorX = 0;
        int bestOverlap = 0;
        int bestIndex = index;
        int tw;
        for (; index < length && offset - this.scrollX < GameResources.screenWidth; offset += tw, index++) {
            int tileId = mapTiles[index];
            tw = tileWidth(tileId);
            int hitX = offset;
            int hitWidth = tw;
            for (int r = 0; r < hitAreas.length - 3; r += 3) {
                if (hitAreas[r] == tileId) {
                    hitX += hitAreas[r + 1];
                    hitWidth = hitAreas[r + 2];
                    break;
                }
            }
            // Overlap between the 16 pixel wide player and the tile's hit area
            int overlap = 0;
            // Player map x before the hit area: the overlap is the part of the 16 sprite pixels
            // past hitX, capped by the hit width. Example: player at 100, hitX 110 gives 6, which
            // is below 8 and so not a hit.
            if (playerX + this.scrollX < hitX) {
                if (playerX + 16 + this.scrollX > hitX) {
                    if ((overlap = 16 - (hitX - playerX - this.scrollX)) > hitWidth) {
                        overlap = hitWidth;
                    }
                    if (overlap > 16) {
                        overlap = 16;
                    }
                }
            } else if (playerX + this.scrollX < hitX + hitWidth && (overlap = hitWidth - (playerX + this.scrollX - hitX)) > 16) {
                overlap = 16;
            }
            // Strict comparison, so of two tiles with equal overlap the earlier one wins.
            if (overlap > bestOverlap) {
                bestIndex = index;
                bestOverlap = overlap;
                cursorX = offset - this.scrollX;
                if (cursorX < 0) {
                    cursorX = 0;
                }
            }
        }
        if (bestOverlap < 8) {
            return -1;
        }
        int tile;
        if ((tile = mapTiles[bestIndex]) < 300) {
            selectedTile = tile;
        }
        return bestIndex;
    }

    /**
     * Cycles the walk frame and moves left. At scroll 0 the player walks down to screen x 0.
     * Otherwise the player walks down to two sprite widths from the left (32 at scale 1), and
     * after that the map scrolls by scrollStep, stopping at 0.
     */
    public final void scrollLeft() {
        frameIndex = frameIndex < 2 ? frameIndex + 1 : 0;
        animState = 2;
        int limit = 16 * GameResources.xScaleNumerator / GameResources.xScaleDenominator * 2;
        if (this.scrollX == 0 && playerX < GameResources.screenWidth) {
            playerX -= scrollStep * GameResources.xScaleNumerator / GameResources.xScaleDenominator;
            if (playerX < 0) {
                playerX = 0;
            }
            scrollTo(-1);
            return;
        }
        if (playerX > limit) {
            playerX -= scrollStep * GameResources.xScaleNumerator / GameResources.xScaleDenominator;
            if (playerX < limit) {
                playerX = limit;
            }
            scrollTo(-1);
            return;
        }
        int target;
        if ((target = this.scrollX - scrollStep) < 0) {
            target = 0;
        }
        this.scrollX = target;
        scrollTo(-1);
    }

    /**
     * Checks the hovered tile before moving, then advances the walk frame.
     */
    public final void scrollRight() {
        int hovered = findHoveredTile();
        int code = -1;
        if (hovered >= 0) {
            code = tileCodes[hovered];
        }
        animState = 5;
        frameIndex = frameIndex < 2 ? frameIndex + 1 : 0;

        // A flagged code whose Counters.isBlocked entry is set stops movement to the right, but the
        // frame still redraws.
        if (code >= 512 && Counters.isBlocked(code - 512)) {
            scrollTo(-1);
            return;
        }
        
        // Three scaled sprite widths. At scale 1 on a 240-wide screen, the player walks to 192,
        // then the map scrolls. At the map's end, the player may walk on to 224, one sprite width
        // from the edge.
        int reserve = 16 * GameResources.xScaleNumerator / GameResources.xScaleDenominator * 3;
        if (playerX < GameResources.screenWidth - reserve) {
            playerX += scrollStep * GameResources.xScaleNumerator / GameResources.xScaleDenominator;
            if (playerX > GameResources.screenWidth - reserve) {
                playerX = GameResources.screenWidth - reserve;
            }
            scrollTo(-1);
            return;
        }
        int next = this.scrollX + scrollStep;
        if (this.scrollX >= totalWidth - GameResources.screenWidth && playerX < GameResources.screenWidth - reserve / 3) {
            playerX += scrollStep * GameResources.xScaleNumerator / GameResources.xScaleDenominator;
            if (playerX > GameResources.screenWidth - reserve / 3) {
                playerX = GameResources.screenWidth - reserve / 3;
            }
            scrollTo(-1);
            return;
        }
        if (next > totalWidth - GameResources.screenWidth) {
            next = totalWidth - GameResources.screenWidth;
        }
        if (next < 0) {
            next = 0;
        }
        this.scrollX = next;
        scrollTo(-1);
    }

    /**
     * A negative x keeps the current position but still sets the state and resets the frame. Other
     * values are clamped so the whole scaled sprite stays on screen.
     */
    public final void placePlayer(int x, int state) {
        if (x >= 0) {
            if (x < 0) {
                x = 0;
            }
            if (x > GameResources.screenWidth - 16 * GameResources.xScaleNumerator / GameResources.xScaleDenominator) {
                x = GameResources.screenWidth - 16 * GameResources.xScaleNumerator / GameResources.xScaleDenominator;
            }
            this.playerX = x;
        }
        this.animState = state;
        frameIndex = 0;
    }
    
    /**
     * Each file name is the character id followed by one digit. Slots 0 and 1 load digits 0 and 1,
     * slots 2 to 4 load digits 5 to 7, and slots 5 to 7 load digits 2 to 4. For example, character
     * 3, slot 2 loads /players/35.png.
     */
    public final void loadPlayerImages(int characterId) {
        for (int slot = 0; slot < 2; slot++) {
            playerImages[slot] = ImageLoader.loadImage(new StringBuffer().append("/players/").append(characterId).append(slot).append(".png").toString());
        }
        
        for (int slot = 2; slot < 5; slot++) {
            playerImages[slot] = ImageLoader.loadImage(new StringBuffer().append("/players/").append(characterId).append(slot + 3).append(".png").toString());
        }
        
        for (int slot = 5; slot < 8; slot++) {
            playerImages[slot] = ImageLoader.loadImage(new StringBuffer().append("/players/").append(characterId).append(slot - 3).append(".png").toString());
        }
    }
    
    /**
     * Marks the map as loading while it swaps images, pushes a return record and rebuilds the tile
     * row. It returns true on every path that completes.
     */
    public final boolean loadMap(int mapIndex) {
        GameMain.mapLoading = 1;
        if (!firstLoad) {
            UiScreens.drawInfoPanel("\u52a0\u8f7d\u5730\u56fe\u4e2d...");
        } else {
            firstLoad = false;
        }
        int bgId = Grid.backgroundIds[mapIndex];
        markerColor = 16768343;
        // Old references are cleared before collecting, so their memory can be freed before the
        // new images load.
        topBgTile = null;
        bottomBgTile = null;
        decorImage = null;
        System.gc();
        
        topBgTile = ImageLoader.loadImage(new StringBuffer().append("/bg/").append(bgId).append("0.png").toString());
        bottomBgTile = ImageLoader.loadImage(new StringBuffer().append("/bg/").append(bgId).append("1.png").toString());
        
        // Grid.decorEntries holds four-int records (map, image, x, y). If several match, the last
        // one wins; with none, decorImage stays null and scrollTo skips it.
        for (int j = 0; j < Grid.decorEntries.length; j += 4) {
            if (Grid.decorEntries[j] == mapIndex) {
                decorEntry[0] = Grid.decorEntries[j + 1];
                decorEntry[1] = Grid.decorEntries[j + 2];
                decorEntry[2] = Grid.decorEntries[j + 3];
                decorImage = ImageLoader.loadImage(new StringBuffer().append("/bg/r").append(decorEntry[0]).append(".png").toString());
            }
        }
        
        int totalH;
        // When both background strips together exceed the screen, the top strip is shifted up by
        // the excess, bgOffsetY, so the bottom strip ends at the bottom of the screen.
        if ((totalH = topBgTile.getHeight() + bottomBgTile.getHeight()) > GameResources.screenHeight) {
            // Example: strips of 200 and 150 rows on a 320-high screen give bgOffsetY 30.
            bgOffsetY = totalH - GameResources.screenHeight;
        } else {
            bgOffsetY = 0;
        }
        
        // Maps in Grid.resetMaps clear the return stack before the current map is pushed, so
        // that map becomes the only way back.
        for (int i = 0; i < Grid.resetMaps.length; i++) {
            if (Grid.resetMaps[i] == mapIndex) {
                savedStateCount = 0;
            }
        }
        
        // The pushed record is the map being left, with its scroll and player position. The very
        // first call therefore pushes map 0 at scroll 0.
        if (savedStateCount < savedStates.length - 4) {
            savedStates[savedStateCount] = this.mapId;
            savedStates[savedStateCount + 1] = this.scrollX;
            savedStates[savedStateCount + 2] = playerX;
            savedStates[savedStateCount + 3] = animState;
            savedStateCount += 4;
        }
        
        this.mapId = mapIndex;
        mapTiles = Grid.tileLayouts[mapIndex];
        tileCodes = ParseTable.tileCodes[mapIndex];
        
        int total = 0;
        hasBorder = false;
        for (int i = 0; i < Grid.borderedMaps.length; i++) {
            if (mapIndex == Grid.borderedMaps[i]) {
                hasBorder = true;
                break;
            }
        }
        
        // All image slots are cleared so only tiles of the new map remain. A tile id used several
        // times is loaded again at each occurrence.
        for (int i = 0; i < 300; i++) {
            if (tileImages[i] != null) {
                tileImages[i] = null;
            }
        }
        System.gc();
        
        for (int i = 0; i < mapTiles.length; i++) {
            int tile;
            if (((tile = mapTiles[i]) & 0x8000000) != 0) {
                total += (tile & 0xffff) * GameResources.xScaleNumerator / GameResources.xScaleDenominator;
            } else {
                tileImages[tile] = ImageLoader.loadResource(tile);
                total += tileImages[tile].getWidth();
            }
        }
        
        totalWidth = total;
        System.gc();
        GameMain.mapLoading = 0;
        return true;
    }

    /**
     * Does nothing when no record is stored.
     */
    private void restoreState() {
        if (savedStateCount >= 4) {
            // Captured before loadMap, which recomputes hasBorder for the restored map. When the
            // map being left was bordered, the player returns in state 1.
            boolean hadBorder = this.hasBorder;
            // Pop the last four-int record. loadMap pushes a new record for the map being left, so
            // savedStateCount is reset to recordStart afterwards to drop both the popped entry and
            // that push.
            int recordStart = savedStateCount - 4;
            int savedMap = savedStates[recordStart];
            int savedX = savedStates[recordStart + 1];
            int savedPlayerX = savedStates[recordStart + 2];
            int savedAnim = savedStates[recordStart + 3];
            loadMap(savedMap);
            savedStateCount = recordStart;
            if (hadBorder) {
                savedAnim = 1;
            }
            placePlayer(savedPlayerX, savedAnim);
            this.scrollX = savedX;
            // scrollTo clamps the saved scroll to the restored map and sets the visible-tile
            // fields that findHoveredTile needs.
            scrollTo(savedX);
        }
    }
}
