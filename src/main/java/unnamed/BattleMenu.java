/*
 * Draws a battle screen and runs its command menu on top of the Painter, GameResources and
 * BattleEngine statics. drawMenu paints a full-screen frame, both names, a side icon per
 * combatant, gauges read from BattleEngine.unitStats and a row of six command cells.
 * showBattleText fills a message template's placeholder tokens and hands the result to
 * drawTextBox, which shows it three lines per page and redraws the whole menu between pages.
 * runMainMenu polls GameMain.currentKey with short delays and hands off to nested loops
 * (pickSkill, runSkillMenu, adjustStrength, inventory and martial lists); each loop leaves part of
 * the screen drawn over, so the caller redraws the menu when it returns. The frame tiles and icons
 * must be loaded before any draw call, and drawMenu clears hitSide each time it runs.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Every member is static, so the selection, the hit marker and the weapon ids persist from one
 * battle call to the next.
 */
public final class BattleMenu {
    /** Label for each menu cell, drawn beneath the selected cell. */
    public static String[] menuLabels = {"\u666e\u901a\u653b\u51fb", "\u7edd\u62db\u653b\u51fb", "\u4f7f\u7528\u5185\u529b",
            "\u4f7f\u7528\u7269\u54c1", "\u8c03\u6574\u62db\u5f0f", "\u9003\u8dd1"};

    /** Battle message templates, indexed by message id. */
    public static String[] introText = {"N\u53cd\u624b\u63e1\u5200\u7eb5\u58f0\u957f\u5578\uff0c\u970e\u65f6\u95f4\uff0c\u5929\u5730\u4e3a\u4e4b\u53d8\u8272\uff0c\u8fd9\u4e00\u5200\u4e4b\u52bf\u867d\u7136\u5e73\u5e73\uff0c\u5374\u5a01\u529b\u60ca\u4eba\u3002"};

    /** Index of the highlighted command cell. */
    public static int selectedIndex;

    /** Icon drawn for the side that matches {@link #hitSide}. */
    public static Image hitIcon;

    /** Icon drawn for the opponent when it is not the pending side. */
    public static Image opponentImage;

    /** Icon shown next to the first gauge row. */
    public static Image hpIcon;

    /** Icon shown next to the second gauge row. */
    public static Image fpIcon;

    /** Icon shown next to the third gauge row. */
    public static Image mpIcon;

    /** Bitmap font holding the digits 0-9 plus a glyph at x=70 for any other character. */
    public static Image digitFont;

    /** Frame corner tiles {top-left, top-right, bottom-left, bottom-right}. */
    public static Image[] frameParts;

    /** Colours of the four border lines of a frame. */
    private static int[] frameColors = {1118478, 10772750, 4010527, 15980955};

    /** Current bar-chart fill colour. */
    private static int gaugeColor = 0;

    /** Side to mark with {@link #hitIcon} on the next draw (-1 = neither). */
    public static int hitSide = -1;

    /** Per-side index into the message item names used in battle messages. */
    public static int[] weaponIds = {0, 0};

    /** Draws a bordered frame around the given area, clamped to the screen. */
    public static void drawFrame(int x, int y, int width, int height) {
        // The width of the top-left tile serves as the band thickness on all four sides and as the
        // size of each corner. The lines below draw four 1-pixel lines plus a fill of corner-4, so
        // they assume corner is at least 4.
        int corner = frameParts[0].getWidth();
        // The frame begins one corner outside the requested area, so (x, y, width, height) is the
        // inner content area. Clamping at 0 moves a frame at the origin inward: with x=0 and
        // corner=8, left is -8 and becomes 0.
        int left = x - corner;
        int top = y - corner;
        if(left < 0) {
            left = 0;
        }

        if(top < 0) {
            top = 0;
        }

        int innerWidth = width;
        // Limits the width so the right corner still fits. Here screenWidth is the screen
        // width: left + corner + innerWidth + corner must not exceed it.
        if(width > GameResources.screenWidth - 2 * corner - left) {
            // Example: screenWidth 176, corner 8, left 0, width 176. Since 176 > 160, innerWidth
            // becomes 160, so the right corner covers 168 to 175 and ends at the screen edge.
            innerWidth = GameResources.screenWidth - 2 * corner - left;
        }

        int innerHeight = height;
        // Same limit vertically, against screenHeight.
        if(height > GameResources.screenHeight - 2 * corner - top) {
            innerHeight = GameResources.screenHeight - 2 * corner - top;
        }

        // The two top corners sit at left and at left + corner + innerWidth, with the top band
        // between them.
        Painter.drawImage(frameParts[0], left, top);
        Painter.drawImage(frameParts[1], left + innerWidth + corner, top);

        // Each band has four outer 1-pixel lines, one per frameColors entry, running from the
        // outside edge inward. The rest of the band's thickness is then filled with the body
        // colour.
        for(int line = 0; line < 4; ++line) {
            Painter.setColor(frameColors[line]);
            Painter.drawLine(left + corner, top + line, left + corner + innerWidth, top + line);
        }

        Painter.setColor(11174216);
        Painter.fillRect(left + corner, top + 4, innerWidth, corner - 4);
        Painter.drawImage(frameParts[2], left, top + corner + innerHeight);
        Painter.drawImage(frameParts[3], left + corner + innerWidth, top + corner + innerHeight);

        for(int line = 0; line < 4; ++line) {
            Painter.setColor(frameColors[line]);
            Painter.drawLine(left + corner, top - line + 2 * corner - 1 + innerHeight, left + corner + innerWidth, top - line - 1 + 2 * corner + innerHeight);
        }

        Painter.setColor(11174216);
        // This fill covers the corner-4 rows of the bottom band that lie next to the content, just
        // below the content area.
        Painter.fillRect(left + corner, top + corner + innerHeight, innerWidth, corner - 4);

        // The left band's lines run down columns left to left+3, covering only the content height
        // between the corner tiles.
        for(int line = 0; line < 4; ++line) {
            Painter.setColor(frameColors[line]);
            Painter.drawLine(left + line, top + corner, left + line, top + corner + innerHeight);
        }

        Painter.setColor(11174216);
        Painter.fillRect(left + 4, top + corner, corner - 4, innerHeight);

        // The right band is mirrored from its outermost column, left + 2*corner - 1 + innerWidth,
        // moving inward.
        for(int line = 0; line <= 3; ++line) {
            Painter.setColor(frameColors[line]);
            Painter.drawLine(left + 2 * corner - 1 + innerWidth - line, top + corner, left + 2 * corner - 1 + innerWidth - line, top + corner + innerHeight);
        }

        Painter.setColor(11174216);
        Painter.fillRect(left + corner + innerWidth, top + corner, corner - 4, innerHeight);
        Painter.setColor(11174216);
        // The content area is filled last in the body colour, so a frame also clears whatever was
        // drawn inside it before.
        Painter.fillRect(left + corner, top + corner, innerWidth, innerHeight);
    }

    /** Draws {@code text} as bitmap digits; any non-digit char renders as a tile. */
    public static void drawDigits(String text, int x, int y) {
        // Every character takes one 7-pixel cell and moves x right by 7. A digit's glyph sits at
        // (ch - '0') * 7 in the strip, so '3' is at x=21. Any other character, such as '/', uses
        // the cell at x=70. The text "12/30" therefore covers 35 pixels.
        for(int index = 0; index < text.length(); ++index) {
            char ch;
            if((ch = text.charAt(index)) >= '0' && ch <= '9') {
                Painter.drawImageRegion(digitFont, (ch - 48) * 7, 0, 7, 7, x, y);
                x += 7;
            } else {
                Painter.drawImageRegion(digitFont, 70, 0, 7, 7, x, y);
                x += 7;
            }
        }

    }

    /** Draws a value bar and a thin maximum bar, both scaled against {@code scale}. */
    private static void drawGauge(int value, int max, int scale, int x, int y, boolean showNumbers) {
        // The bar is a quarter of the screen width. With a screen width of 176 it is 44 pixels, and the
        // numeric label starts just right of it.
        int barWidth = GameResources.screenWidth / 4;
        // Multiplying by 10000 keeps the pixel division in integers. The results are divided back
        // for the label, so inputs must stay below about 214748 for the products to fit in an int.
        int scaledValue = value * 10000;
        int scaledMax = max * 10000;
        int scaledScale = scale * 10000;
        // unit is the scaled amount per pixel, rounded up. Example: barWidth 44 and scale 100 give
        // 1000000 / 44 = 22727 remainder 32, so unit is 22728. A value of 50 then fills 500000 /
        // 22728 = 21 pixels.
        int unit = scaledScale / barWidth;
        if(scaledScale % barWidth > 0) {
            ++unit;
        }

        // A scale of 0 or less would make unit 0 or less. Forcing it to 1 avoids dividing by zero,
        // and any positive value then fills the whole bar after the clamp below.
        if(unit <= 0) {
            unit = 1;
        }

        int valueWidth;
        // A value above the scale is clamped so the bar never runs past barWidth.
        if((valueWidth = scaledValue / unit) > barWidth) {
            valueWidth = barWidth;
        }

        // gaugeColor is private and never reassigned in this class, so both bars use colour 0.
        Painter.setColor(gaugeColor);
        Painter.fillRect(x, y, valueWidth, 5);
        int maxWidth;
        if((maxWidth = scaledMax / unit) > barWidth) {
            maxWidth = barWidth;
        }

        // The maximum is drawn as a thinner 2-pixel bar two rows below the 5-pixel value bar.
        Painter.fillRect(x, y + 7, maxWidth, 2);
        if(showNumbers) {
            // Dividing back by 10000 gives the original value and max. Value 50 with max 100
            // prints "50/100" two pixels right of the bar, with the slash drawn as the non-digit
            // glyph.
            drawDigits((new StringBuffer()).append(scaledValue / 10000).append("/").append(scaledMax / 10000).toString(), x + barWidth + 2, y + 2);
        }

    }

    /** Renders the full HUD for both combatants at the current battle state. */
    public static void drawMenu() {
        // The full-screen frame also clears the whole screen, so every call repaints the HUD from
        // scratch.
        drawFrame(0, 0, GameResources.screenWidth, GameResources.screenHeight);
        Painter.setColor(16643821);
        int lineHeight = GameResources.largeFont.getHeight();
        // Sides are 0 and 1, so the opponent is simply the other index.
        int opponent = BattleEngine.localSide == 0 ? 1 : 0;
        // The block is one text line plus a header whose height is 16 scaled by
        // yScaleNumerator/yScaleDenominator, plus five more font lines. It is centred vertically:
        // screenHeight 208 with contentHeight 130 gives top = 39. drawOptionBox, adjustStrength
        // and drawSkillList repeat this calculation so that they line up with these rows.
        int headerHeight = lineHeight + (16 * GameResources.yScaleNumerator / GameResources.yScaleDenominator + 2);
        int contentHeight = headerHeight + GameResources.largeFont.getHeight() * 5;
        int spare;
        int top;
        if((spare = GameResources.screenHeight - contentHeight) > 0) {
            top = spare / 2;
        } else {
            top = 0;
        }

        // The opponent column starts about 30 pixels right of centre. With screenWidth 176 it
        // starts at 84 + 30 = 114.
        int rightX = (GameResources.screenWidth - 8) / 2 + 30;
        Painter.drawText(BattleEngine.playerName, 8, top);
        Painter.setColor(15015735);
        Painter.drawText(BattleEngine.opponentName, rightX, top);
        Painter.setColor(0);
        int rowY = top + (lineHeight + 2);
        // Only the side named by hitSide gets hitIcon. The local side otherwise shows the
        // scene's list background tile.
        if(hitSide == BattleEngine.localSide) {
            Painter.drawImage(hitIcon, 18, rowY);
        } else {
            Painter.drawImage(GameMain.mapView.playerImages[1], 22, rowY);
        }

        if(hitSide == opponent) {
            Painter.drawImage(hitIcon, rightX + 10, rowY);
        } else {
            Painter.drawImage(opponentImage, rightX + 10, rowY);
        }

        // The marker is cleared once drawn, so it appears on a single frame only. It shows again
        // only when something sets hitSide again.
        hitSide = -1;
        // Each row moves down by the height of the icon before it, so the gauges follow the actual
        // image sizes.
        rowY += GameMain.mapView.playerImages[1].getHeight() + 3;
        Painter.drawImage(hpIcon, 8, rowY);
        int gaugeX = 8 + hpIcon.getWidth();
        // Stat indices 1, 2 and 3 are passed as value, max and scale. Only the local row shows
        // numbers, and the opponent's first row is the only opponent gauge drawn.
        drawGauge(BattleEngine.unitStats[BattleEngine.localSide][1], BattleEngine.unitStats[BattleEngine.localSide][2], BattleEngine.unitStats[BattleEngine.localSide][3], gaugeX, rowY + 4, true);
        drawGauge(BattleEngine.unitStats[opponent][1], BattleEngine.unitStats[opponent][2], BattleEngine.unitStats[opponent][3], rightX + 2, rowY + 4, false);
        rowY += hpIcon.getHeight() + 1;
        Painter.drawImage(fpIcon, 8, rowY);
        // The second row passes index 5 as both max and scale, so its thin max bar spans almost
        // the full width; with barWidth 44 it is 43 pixels.
        drawGauge(BattleEngine.unitStats[BattleEngine.localSide][4], BattleEngine.unitStats[BattleEngine.localSide][5], BattleEngine.unitStats[BattleEngine.localSide][5], gaugeX, rowY + 4, true);
        rowY += fpIcon.getHeight() + 1;
        // The third row appears only when stat 42 is not 255. Otherwise the command row moves up
        // by one gauge row.
        if(BattleEngine.unitStats[BattleEngine.localSide][42] != 255) {
            Painter.drawImage(mpIcon, 8, rowY);
            drawGauge(BattleEngine.unitStats[BattleEngine.localSide][6], BattleEngine.unitStats[BattleEngine.localSide][7], BattleEngine.unitStats[BattleEngine.localSide][7], gaugeX, rowY + 4, true);
            rowY += mpIcon.getHeight() + 1;
        }

        Painter.setColor(0);
        rowY += 2;
        int menuX;
        // The command row is centred as if it were 168 pixels wide. It starts at x=4 on screens
        // narrower than 168.
        if((menuX = GameResources.screenWidth / 2 - 84) < 0) {
            menuX = 4;
        }

        // Cell i sits at menuX + 14*i. The selected cell is filled 12x12 and its label from
        // menuLabels is drawn below the row at a fixed x, whatever the cell. Other cells are
        // outlined with drawRect(11, 11), which in MIDP covers the same 12x12 area.
        for(int cell = 0; cell < 6; ++cell) {
            if(cell == selectedIndex) {
                Painter.fillRect(menuX + cell * 14, rowY, 12, 12);
                Painter.drawText(menuLabels[cell], menuX - 2, rowY + 14);
            } else {
                Painter.drawRect(menuX + cell * 14, rowY, 11, 11);
            }
        }

    }

    /** Builds the battle message of the given kind and shows it over the menu. */
    public static void showBattleText(int kind, int value) {
        // Both strings default to empty. When packet byte 3 is -1, the "SP" token is replaced with
        // nothing.
        String location = "";
        String message = "";
        // turnSide against localSide sets the point of view. When the local side acts, "N" becomes
        // a fixed word, "SB" becomes the opponent's name and "SW" becomes the local weapon.
        // Otherwise the name and the fixed word swap, and the opponent's weapon is used.
        int turnSide = BattleEngine.turnSide;
        int localSide = BattleEngine.localSide;
        int opponent = localSide == 0 ? 1 : 0;
        int locationId;
        // Packet byte 3 equal to -1 means there is no hit location, so SP is replaced with an
        // empty string.
        if((locationId = BattleEngine.packetIn[3]) != -1) {
            location = ItemTable.hitLocations[locationId];
        }

        switch(kind) {
        case 0: {
            String template = Titles.getMoveText(value);
            String text;
            if(turnSide == localSide) {
                text = StringUtil.replaceAll("N", "\u4f60", template);
                text = StringUtil.replaceAll("SB", BattleEngine.opponentName, text);
                text = StringUtil.replaceAll("SW", Messages.itemNames[weaponIds[localSide]], text);
            } else {
                // "N" is replaced before "SB" becomes the fixed word, so each token is handled
                // once, from the original template text.
                text = StringUtil.replaceAll("SB", "\u4f60", StringUtil.replaceAll("N", BattleEngine.opponentName, template));
                text = StringUtil.replaceAll("SW", Messages.itemNames[weaponIds[opponent]], text);
            }

            message = StringUtil.replaceAll("SP", location, text);
            break;
        }
        case 1: {
            String template = Titles.getEffectText(value);
            // Packet byte 13 holds a special-move index. When it is -1, the "~" token is left in
            // the message.
            int skillId = BattleEngine.packetIn[13];
            if(turnSide == localSide) {
                String text = StringUtil.replaceAll("SB", BattleEngine.opponentName, template);
                message = StringUtil.replaceAll("SW", Messages.itemNames[weaponIds[localSide]], text);
            } else {
                // The order matters: the fixed word already in the template becomes the opponent's
                // name first, and only then does "SB" become the fixed word. In the reverse order
                // the newly inserted words would also turn into the name.
                String text = StringUtil.replaceAll("SB", "\u4f60", StringUtil.replaceAll("\u4f60", BattleEngine.opponentName, template));
                message = StringUtil.replaceAll("SW", Messages.itemNames[weaponIds[opponent]], text);
            }

            if(skillId != -1) {
                message = StringUtil.replaceAll("~", SkillBook.specialMoveNames[skillId], message);
            }
            break;
        }
        case 2: {
            // value packs two ids: the low byte is the hit text and the rest is a state text. For
            // example, 0x2A05 gives hit text 5 and state 42.
            int hitId = value & 0xff;
            String template = Titles.getHitText(hitId);
            // Dividing by 256 keeps every bit above the low byte, so 0x2A05 / 256 = 42.
            int stateId = value / 256;
            String stateText = "";
            // The state text is looked up only when its id is above 36. Otherwise the parenthesis
            // holds just the name or the first-person word.
            if(stateId > 36) {
                // The state text comes from the same table as the hit text, just with a different
                // index.
                stateText = Titles.getHitText(stateId);
            }

            if(turnSide == localSide) {
                message = StringUtil.replaceAll("SB", BattleEngine.opponentName, template);
                // Hit text 36 gets no parenthetical suffix.
                if(hitId != 36) {
                    // The suffix is "(" + opponent name + state text + ")". With a state id of 36
                    // or less it holds the name alone.
                    message = (new StringBuffer()).append(message).append("(").append(BattleEngine.opponentName).append(stateText).append(")").toString();
                }
                break;
            }

            message = StringUtil.replaceAll("SB", "\u4f60", StringUtil.replaceAll("\u4f60", BattleEngine.opponentName, template));
            if(hitId != 36) {
                message = (new StringBuffer()).append(message).append("(\u4f60").append(stateText).append(")").toString();
            }
            break;
        }
        case 3: {
            // introText has only one entry, so only value 0 is valid here; any other value throws
            // ArrayIndexOutOfBoundsException.
            String template = introText[value];
            if(turnSide == localSide) {
                String text = StringUtil.replaceAll("N", "\u4f60", template);
                message = StringUtil.replaceAll("SB", BattleEngine.opponentName, text);
                break;
            }

            message = StringUtil.replaceAll("SB", "\u4f60", StringUtil.replaceAll("N", BattleEngine.opponentName, template));
            break;
        }
        // Kind 4 works like kind 2 with only the low id and no parenthetical suffix.
        case 4: {
            String template = Titles.getHitText(value);
            if(turnSide == localSide) {
                message = StringUtil.replaceAll("SB", BattleEngine.opponentName, template);
                break;
            }

            message = StringUtil.replaceAll("SB", "\u4f60", StringUtil.replaceAll("\u4f60", BattleEngine.opponentName, template));
            break;
        }
        // For any other kind, message stays empty and the menu is still redrawn under it.
        default:
            break;
        }

        // The menu is drawn first so the message box lies over a current HUD. Pages change every
        // 660 ms.
        drawMenu();
        drawTextBox(message, 660);
        Painter.repaint();
    }

    /** Draws the scrolling message box; pages long text across delayed frames. */
    static void drawTextBox(String text, int pageDelay) {
        int lineHeight = GameResources.largeFont.getHeight();
        // The text strip is three font lines high, and its top is 2 pixels above the bottom of
        // that space.
        int textTop = GameResources.screenHeight - lineHeight * 3 - 2;
        int corner = frameParts[0].getWidth();
        // Frame origin is (0,0) after clamping. The box reuses drawFrame's geometry for a
        // full-screen frame but draws only its bottom, left and right bands.
        int left = -corner;
        int top = -corner;
        if(left < 0) {
            left = 0;
        }

        if(top < 0) {
            top = 0;
        }

        int innerWidth = GameResources.screenWidth;
        // Since left is 0, this always gives innerWidth = screenWidth - 2*corner; the same holds
        // for innerHeight below. These values match a drawFrame(0, 0, screenWidth, screenHeight)
        // call.
        if(GameResources.screenWidth > GameResources.screenWidth - 2 * corner - left) {
            innerWidth = GameResources.screenWidth - 2 * corner - left;
        }

        int innerHeight = GameResources.screenHeight;
        if(GameResources.screenHeight > GameResources.screenHeight - 2 * corner - top) {
            innerHeight = GameResources.screenHeight - 2 * corner - top;
        }

        // Lines wrap at screenWidth - 20, which leaves the 10-pixel left margin used by drawText
        // and the same space on the right.
        String[] lines = StringUtil.wrapText(text, GameResources.screenWidth - 20, GameResources.largeFont);
        int firstLine = 0;

        // Each page clears the strip, starting 4 pixels above textTop, then redraws the bottom,
        // left and right frame bands that the fill covered. It then draws up to three lines and
        // repaints.
        while(firstLine < lines.length) {
            Painter.setColor(11174216);
            Painter.fillRect(0, textTop - 4, GameResources.screenWidth, lineHeight * 3 + 4);
            Painter.drawImage(frameParts[2], left, top + corner + innerHeight);
            Painter.drawImage(frameParts[3], left + corner + innerWidth, top + corner + innerHeight);

            for(int line = 0; line < 4; ++line) {
                Painter.setColor(frameColors[line]);
                Painter.drawLine(left + corner, top - line + 2 * corner - 1 + innerHeight, left + corner + innerWidth, top - line - 1 + 2 * corner + innerHeight);
            }

            Painter.setColor(11174216);
            Painter.fillRect(left + corner, top + corner + innerHeight, innerWidth, corner - 4);

            for(int line = 0; line < 4; ++line) {
                Painter.setColor(frameColors[line]);
                Painter.drawLine(left + line, top + corner, left + line, top + corner + innerHeight);
            }

            for(int line = 0; line <= 3; ++line) {
                Painter.setColor(frameColors[line]);
                Painter.drawLine(left + 2 * corner - 1 + innerWidth - line, top + corner, left + 2 * corner - 1 + innerWidth - line, top + corner + innerHeight);
            }

            Painter.setColor(16101096);

            for(int row = 0; firstLine + row < lines.length && row < 3; ++row) {
                Painter.drawText(lines[firstLine + row], 10, textTop + row * lineHeight - 3);
            }

            Painter.repaint();
            firstLine += 3;
            if(firstLine < lines.length) {
                UiScreens.delay(pageDelay);
                // Between pages the whole menu is redrawn and the strip and bands are cleared
                // again, so the next page does not overlap the last one.
                drawMenu();
                Painter.setColor(11174216);
                Painter.fillRect(0, textTop, GameResources.screenWidth, lineHeight * 3);
                Painter.drawImage(frameParts[2], left, top + corner + innerHeight);
                Painter.drawImage(frameParts[3], left + corner + innerWidth, top + corner + innerHeight);

                for(int line = 0; line < 4; ++line) {
                    Painter.setColor(frameColors[line]);
                    Painter.drawLine(left + corner, top - line + 2 * corner - 1 + innerHeight, left + corner + innerWidth, top - line - 1 + 2 * corner + innerHeight);
                }

                Painter.setColor(11174216);
                Painter.fillRect(left + corner, top + corner + innerHeight, innerWidth, corner - 4);

                for(int line = 0; line < 4; ++line) {
                    Painter.setColor(frameColors[line]);
                    Painter.drawLine(left + line, top + corner, left + line, top + corner + innerHeight);
                }

                for(int line = 0; line <= 3; ++line) {
                    Painter.setColor(frameColors[line]);
                    Painter.drawLine(left + 2 * corner - 1 + innerWidth - line, top + corner, left + 2 * corner - 1 + innerWidth - line, top + corner + innerHeight);
                }

                Painter.repaint();
            }
        }

        // Clearing the entries drops the references to the wrapped strings once every page has
        // been shown.
        for(int index = 0; index < lines.length; ++index) {
            lines[index] = null;
        }

    }

    /** Draws the two-row sub-menu (strengthen / restore). */
    private static void drawOptionBox(int selected) {
        int lineHeight = GameResources.largeFont.getHeight();
        // This repeats drawMenu's vertical centring so the box lines up with its gauge rows.
        int headerHeight = lineHeight + (16 * GameResources.yScaleNumerator / GameResources.yScaleDenominator + 2);
        int contentHeight = headerHeight + GameResources.largeFont.getHeight() * 5;
        int spare;
        int top;
        if((spare = GameResources.screenHeight - contentHeight) > 0) {
            top = spare / 2;
        } else {
            top = 0;
        }

        int boxWidth = GameResources.largeFont.stringWidth("\u6587\u5b57") + 28;
        int boxHeight = (lineHeight + 1) * 2 + 4;
        int boxX = GameResources.screenWidth / 2 - 70;
        // The box starts just below the name line, the side icon and the first two gauge rows, so
        // it covers the third gauge row and the command cells.
        int boxY = top + lineHeight + GameMain.mapView.playerImages[1].getHeight() + hpIcon.getHeight() + fpIcon.getHeight() + 4;
        // The width is trimmed so the box stays one pixel inside the right edge.
        if(boxX + boxWidth > GameResources.screenWidth) {
            boxWidth = GameResources.screenWidth - boxX - 1;
        }

        Painter.setColor(11174216);
        Painter.fillRect(boxX, boxY, boxWidth, boxHeight);
        Painter.setColor(0);
        Painter.drawRect(boxX, boxY, boxWidth, boxHeight);
        // The offset centres an 8-pixel-tall cursor within a text line.
        int cursorOffset = (lineHeight - 8) / 2;

        for(int row = 0; row < 2; ++row) {
            // Rows 0 and 1 show restActions images 1 and 2, 18 pixels in from the left to leave
            // room for the cursor.
            Painter.drawImage(UiScreens.restActions[row + 1], boxX + 18, boxY + 2 + (lineHeight + 1) * row);
            if(row == selected) {
                UiScreens.drawCursorTriangle(boxX + 4, boxY + 2 + (lineHeight + 1) * row + cursorOffset);
            }
        }

    }

    /** Lets the player adjust the strength value up to the cap, then confirm or cancel. */
    private static void adjustStrength() {
        // When stat 36 of the acting side is 255, the method shows a message for 1.5 s and returns
        // without changing anything.
        if(BattleEngine.unitStats[BattleEngine.turnSide][36] == 255) {
            drawTextBox("\u4f60\u5fc5\u987b\u9009\u62e9\u4f60\u8981\u7528\u7684\u5185\u529f\u5fc3\u6cd5", 660);
            Painter.repaint();
            UiScreens.delay(1500);
            return;
        }

        // The adjusted value is stat 0 of the acting side, kept between 0 and the cap from
        // PlayerData. original keeps the starting value for the cancel check.
        int cap = PlayerData.getStrengthCap();
        int strength = BattleEngine.unitStats[BattleEngine.turnSide][0];
        int original = strength;
        // The badge sits 4 pixels left of where drawOptionBox places its box, at the same centred
        // height minus the gap.
        int badgeX = GameResources.screenWidth / 2 - 70 - 4;
        int lineHeight = GameResources.largeFont.getHeight();
        int headerHeight = lineHeight + (16 * GameResources.yScaleNumerator / GameResources.yScaleDenominator + 2);
        int contentHeight = headerHeight + GameResources.largeFont.getHeight() * 5;
        int spare;
        int top;
        if((spare = GameResources.screenHeight - contentHeight) > 0) {
            top = spare / 2;
        } else {
            top = 0;
        }

        int badgeY = top + (GameResources.largeFont.getHeight() + GameMain.mapView.playerImages[1].getHeight() + hpIcon.getHeight() + fpIcon.getHeight());
        UiScreens.drawNumberBadge(strength, cap, badgeX, badgeY);
        Painter.repaint();
        UiScreens.delay(100);

        while(true) {
            // currentKey is read here without being cleared, so a key that stays set repeats its
            // step on every pass.
            int key = GameMain.currentKey;
            // upKey lowers and downKey raises the value. Each step redraws only the badge, not the
            // whole HUD.
            if(key == GameResources.upKey) {
                if(strength > 0) {
                    --strength;
                }

                UiScreens.drawNumberBadge(strength, cap, badgeX, badgeY);
                Painter.repaint();
                UiScreens.delay(50);
            } else if(key == GameResources.downKey) {
                if(strength < cap) {
                    ++strength;
                }

                UiScreens.drawNumberBadge(strength, cap, badgeX, badgeY);
                Painter.repaint();
                UiScreens.delay(50);
            } else {
                if(key == GameResources.confirmKey) {
                    // Confirm stores the value in unitStats and queues it with code 0 for the
                    // acting side. When the value has reached the cap, the cap message is also
                    // shown for 1.5 s.
                    BattleEngine.unitStats[BattleEngine.turnSide][0] = strength;
                    BattleEngine.queuePacket(BattleEngine.turnSide, 0, strength);
                    if(strength == cap) {
                        drawTextBox((new StringBuffer()).append("\u4f60\u76ee\u524d\u7684\u52a0\u529b\u4e0a\u9650\u4e3a").append(cap).toString(), 660);
                        Painter.repaint();
                        UiScreens.delay(1500);
                        return;
                    }

                    UiScreens.delay(50);
                    return;
                }

                // Cancel leaves unitStats unchanged. The cap message appears only when the
                // starting value already equalled the cap.
                if(key == GameResources.cancelKey) {
                    if(cap == original) {
                        drawTextBox((new StringBuffer()).append("\u4f60\u76ee\u524d\u7684\u52a0\u529b\u4e0a\u9650\u4e3a").append(cap).toString(), 660);
                        Painter.repaint();
                        UiScreens.delay(1500);
                        return;
                    }

                    UiScreens.delay(50);
                    return;
                }
            }

            UiScreens.delay(80);
        }
    }

    /** Runs the inner-power sub-menu: adjust strength or recover breath. */
    private static void runSkillMenu() {
        // The sub-menu has two rows, and up/down wrap between them.
        int selected = 0;
        drawMenu();
        drawOptionBox(0);
        Painter.repaint();
        UiScreens.delay(100);

        while(true) {
            int key = GameMain.currentKey;
            if(key == GameResources.upKey) {
                if(selected > 0) {
                    --selected;
                } else {
                    selected = 1;
                }

                drawOptionBox(selected);
                Painter.repaint();
                UiScreens.delay(50);
            } else if(key == GameResources.downKey) {
                if(selected < 1) {
                    ++selected;
                } else {
                    selected = 0;
                }

                drawOptionBox(selected);
                Painter.repaint();
                UiScreens.delay(50);
            } else if(key == GameResources.confirmKey) {
                if(selected == 0) {
                    // adjustStrength draws its badge and messages over the HUD, so the menu and
                    // the option box are redrawn once it returns.
                    adjustStrength();
                    drawMenu();
                    drawOptionBox(selected);
                    Painter.repaint();
                    UiScreens.delay(50);
                } else if(selected == 1) {
                    // recoverBreath returns the text to show, and the text stays for 1.5 s before
                    // the menu is restored.
                    drawTextBox(BattleEngine.recoverBreath(), 660);
                    Painter.repaint();
                    UiScreens.delay(1500);
                    drawMenu();
                    drawOptionBox(selected);
                    Painter.repaint();
                    UiScreens.delay(50);
                }
            } else if(key == GameResources.cancelKey) {
                // Cancel only returns; the caller redraws the menu.
                UiScreens.delay(50);
                return;
            }

            UiScreens.delay(80);
        }
    }

    /** Draws two rows of the side's skill list inside a framed box. */
    private static void drawSkillList(int side, int firstRow, int selectedRow) {
        int boxX;
        // The box uses the menu's centred x shifted 4 pixels left, or x=10 when that is not
        // positive.
        if((boxX = GameResources.screenWidth / 2 - 84 - 4) <= 0) {
            boxX = 10;
        }

        int lineHeight = GameResources.largeFont.getHeight();
        int headerHeight = lineHeight + (16 * GameResources.yScaleNumerator / GameResources.yScaleDenominator + 2);
        int contentHeight = headerHeight + GameResources.largeFont.getHeight() * 5;
        int spare;
        int top;
        if((spare = GameResources.screenHeight - contentHeight) > 0) {
            top = spare / 2;
        } else {
            top = 0;
        }

        int boxY = top + (GameResources.largeFont.getHeight() + GameMain.mapView.playerImages[1].getHeight() + hpIcon.getHeight());
        int charWidth = GameResources.largeFont.stringWidth("\u516d");
        // The box is as wide as six of this font's characters plus 8 pixels.
        int boxWidth = charWidth * 6 + 8;
        int boxHeight = lineHeight + 4;
        // Valid skill ids are 0 to 38. The box grows to two lines only when the entry after
        // firstRow holds a valid id, so the array must have a slot at firstRow+1.
        if(BattleEngine.skillIds[side][firstRow + 1] >= 0 && BattleEngine.skillIds[side][firstRow + 1] < 39) {
            boxHeight += lineHeight;
        }

        Painter.setColor(11174216);
        Painter.fillRect(boxX - 1, boxY - 1, boxWidth + 1, boxHeight + 1);
        Painter.setColor(0);
        Painter.drawRect(boxX - 1, boxY - 1, boxWidth + 1, boxHeight + 1);

        int skillId;
        // Drawing stops at the first negative id. An id above 38 also ends the drawing, and the
        // cursor is not drawn for that row.
        for(int row = 0; row < 2 && (skillId = BattleEngine.skillIds[side][firstRow + row]) >= 0; ++row) {
            if(skillId > 38) {
                return;
            }

            Painter.drawText(SkillBook.specialMoveNames[skillId], boxX + 18, boxY + 1 + row * (lineHeight + 1));
            if(row == selectedRow) {
                // The cursor is centred within one character's width at the box's left edge,
                // beside its row.
                UiScreens.drawCursorTriangle(boxX + (charWidth - 8) / 2, boxY + row * (lineHeight + 1) + (lineHeight - 9) / 2);
            }
        }

    }

    /** Scrollable skill picker; returns 1 when the chosen skill was used without a message, else 0. */
    private static int pickSkill() {
        int firstRow = 0;
        int selectedRow = 0;
        int side;
        // The side's skill list is refreshed before counting. With no skills the method returns 0
        // without drawing anything.
        SkillBook.refreshSkillList(side = BattleEngine.localSide);
        int count;
        if((count = BattleEngine.countSkills(side)) < 1) {
            return 0;
        }

        drawSkillList(BattleEngine.localSide, 0, 0);
        Painter.repaint();
        UiScreens.delay(150);

        while(true) {
            int key = GameMain.currentKey;
            if(key == GameResources.upKey) {
                // Up on the top row scrolls the window up. At the very start it wraps to the last
                // two entries with the cursor on the lower one. With count 5, (0,0) becomes (3,1),
                // entry 4. With count 1 it stays at (0,0).
                if(selectedRow <= 0) {
                    if(firstRow > 0) {
                        --firstRow;
                    } else {
                        if((firstRow = count - 2) < 0) {
                            firstRow = 0;
                        }

                        if(count >= 2) {
                            selectedRow = 1;
                        } else {
                            selectedRow = 0;
                        }
                    }
                } else {
                    selectedRow = 0;
                }

                drawSkillList(BattleEngine.localSide, firstRow, selectedRow);
                Painter.repaint();
                UiScreens.delay(50);
            } else if(key == GameResources.downKey) {
                // Down moves to the second row when that entry exists, otherwise it scrolls. At
                // the end it wraps back to (0,0). With count 5, (3,1) gives 3 < 3 false, so it
                // wraps.
                if(selectedRow < 1 && firstRow + selectedRow < count - 1) {
                    selectedRow = 1;
                } else if(firstRow < count - 2) {
                    ++firstRow;
                } else {
                    firstRow = 0;
                    selectedRow = 0;
                }

                drawSkillList(BattleEngine.localSide, firstRow, selectedRow);
                Painter.repaint();
                UiScreens.delay(50);
            } else {
                if(key == GameResources.confirmKey) {
                    String result;
                    // An empty result means the skill took effect silently, and 1 tells
                    // runMainMenu to end the turn. Any text is shown for 1.2 s and the menu stays
                    // open.
                    if((result = SkillBook.useSkill(BattleEngine.skillIds[BattleEngine.localSide][firstRow + selectedRow])).length() == 0) {
                        return 1;
                    }

                    drawTextBox(result, 660);
                    Painter.repaint();
                    UiScreens.delay(1200);
                    return 0;
                }

                if(key == GameResources.cancelKey) {
                    return 0;
                }
            }

            UiScreens.delay(80);
        }
    }

    /** Button loop for the battle command menu; handles the moveset/item browsers. */
    public static void runMainMenu() {
        drawMenu();
        Painter.repaint();
        UiScreens.delay(100);

        while(true) {
            int key = GameMain.currentKey;
            // leftKey and rightKey move through the six cells with wrap-around.
            if(key == GameResources.leftKey) {
                if(selectedIndex == 0) {
                    selectedIndex = 5;
                } else {
                    --selectedIndex;
                }

                drawMenu();
                Painter.repaint();
                UiScreens.delay(50);
            } else if(key == GameResources.rightKey) {
                if(selectedIndex == 5) {
                    selectedIndex = 0;
                } else {
                    ++selectedIndex;
                }

                drawMenu();
                Painter.repaint();
                UiScreens.delay(50);
            } else if(key == GameResources.cancelKey) {
                // Cancel does something only when networkMode is not 0. After the dialog the menu
                // is redrawn and polling continues, whatever the answer.
                if(BattleEngine.networkMode != 0) {
                    if(UiScreens.showOptionMenu("\u5f3a\u9000\u8981\u6263\u51fa\u7ecf\u9a8c\uff01\n\u8f93\u5165[\u786e\u8ba4]", key, key) == GameResources.confirmKey) {
                        LobbyScreen.showStatus("\u6b63\u5728\u8bf7\u6c42\u9000\u51fa...");
                        // A forced exit ends the battle with the acting side recorded as winner
                        // before the room is left.
                        BattleEngine.battleOver = 1;
                        BattleEngine.winner = BattleEngine.turnSide;
                        MudClient.leaveRoom();
                    }

                    drawMenu();
                    Painter.repaint();
                    UiScreens.delay(80);
                }
            } else if(key == GameResources.confirmKey) {
                // A normal attack resolves the turn. It also resets currentKey to 0 so the key that
                // was just read is not acted on again.
                if(selectedIndex == 0) {
                    // Clearing currentKey after resolving the attack keeps this confirm from being
                    // read again by whatever polls next.
                    BattleEngine.resolveAttack(false);
                    GameMain.currentKey = 0;
                    return;
                }

                if(selectedIndex == 1) {
                    // Only a skill used without a message ends the turn. Otherwise the menu is
                    // redrawn and the loop keeps polling.
                    int used = pickSkill();
                    drawMenu();
                    Painter.repaint();
                    UiScreens.delay(80);
                    if(used > 0) {
                        return;
                    }
                } else if(selectedIndex == 2) {
                    runSkillMenu();
                    drawMenu();
                    Painter.repaint();
                    UiScreens.delay(50);
                } else if(selectedIndex == 3) {
                    UiScreens.runInventory();
                    drawMenu();
                    Painter.repaint();
                    UiScreens.delay(80);
                } else if(selectedIndex == 4) {
                    UiScreens.runMartialList();
                    drawMenu();
                    Painter.repaint();
                    UiScreens.delay(80);
                } else if(selectedIndex == 5) {
                    // When rollAttackHit returns false, a side event (2, 36, 1) is queued and the
                    // turn ends. When it returns true, the battle ends with winner -1, and the
                    // room is left first in network mode.
                    if(!BattleEngine.rollAttackHit()) {
                        BattleEngine.queueSideEvent(2, 36, 1);
                        return;
                    }

                    BattleEngine.battleOver = 1;
                    if(BattleEngine.networkMode != 0) {
                        MudClient.leaveRoom();
                    }

                    BattleEngine.winner = -1;
                    return;
                }
            }

            // Each pass waits 80 ms, so keys are polled at most about twelve times a second.
            UiScreens.delay(80);
        }
    }
}
