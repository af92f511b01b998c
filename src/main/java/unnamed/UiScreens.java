package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All of the game's screens: waits and keys, message boxes and panels, the NPC action menu, the
 * first-run screens, the game menu (key 3), the light-skill menu (key 7) and the inventory and
 * skill screens that the battle menu shares. Everything is drawn through Painter onto the canvas
 * buffer in the frame style of BattleMenu and MapView, and shown with Painter.repaint().
 *
 * Keys: upKey/downKey move a row up/down, leftKey/rightKey change page, confirmKey confirms, cancelKey goes back. A key
 * is consumed by setting GameMain.currentKey back to 0, so a key still held down does not trigger
 * the map's interact() again.
 */
public final class UiScreens {
    /** Name of the NPC under the player; the "$o" of dialogue texts. */
    public static String label = "";
    /** Screen x of the NPC under the player (tooltip and action-menu anchor). */
    public static int labelX = 0;
    /** Screen y of the tooltip label over the NPC. */
    public static int labelY = 0;
    /** Which actions openDialog offers: -1 plain NPC, 4 sect 255, 5 a sect master, 6 a teacher. */
    public static int actionType = -1;
    /** NPC id of the selected target (0..179). */
    public static int targetId = 0;
    /** /RES image id of the selected target, used as the battle portrait. */
    public static int targetTile = 0;
    /** Small marker drawn left of the NPC name on the map. */
    public static Image icon;
    /** Labels of the battle inner-force sub-menu: [0] 内力, [1] 加力, [2] 恢复. */
    public static Image[] restActions;

    /** Panel fill, the same brown as BattleMenu's frames. */
    private static int panelColor = 11174216;
    /** Border lines from the outer edge inward, as BattleMenu.frameColors. */
    private static int[] frameColors = {1118478, 10772750, 4010527, 15980955};
    private static int textColor = 0;
    private static int titleColor = 16643821;
    private static int cursorColor = 16643821;

    /** Free points allocateStats hands out, and the highest value of one attribute. */
    private static int statPool = 10;
    private static int statMax = 40;

    private static String[] statNames = {"臂力", "身法", "悟性", "根骨"};

    // ------------------------------------------------------------------ waits and keys

    /** Sleeps for ms milliseconds. */
    public static void delay(int ms) {
        // A wait of zero or less returns at once.
        if (ms <= 0) {
            return;
        }
        // An interrupt only cuts the wait short; nothing is reported.
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    /** Waits until a key is down (GameMain.currentKey != 0), consumes it and returns its code. */
    public static int waitKey() {
        int key;
        // This polls every 50 ms with no time-out, so the call blocks until some key code is
        // stored.
        while ((key = GameMain.currentKey) == 0) {
            delay(50);
        }
        GameMain.currentKey = 0;
        return key;
    }

    /** Forgets the key that opened a screen, then waits for a new one. */
    private static int freshKey() {
        // A key still pending from the last screen would otherwise be taken as the answer.
        GameMain.currentKey = 0;
        return waitKey();
    }

    /** Shows the buffer and waits until it is painted. */
    private static void flush() {
        Painter.repaint();
        // serviceRepaints blocks until the pending paint is done, so the next step sees the screen
        // as drawn. Without a canvas only the repaint is requested.
        if (Painter.canvas != null) {
            Painter.canvas.serviceRepaints();
        }
    }

    // ------------------------------------------------------------------ drawing helpers

    /** Fills the rectangle with the panel colour and draws the four border lines inside it. */
    private static void drawFrame(int x, int y, int w, int h) {
        Painter.setColor(panelColor);
        Painter.fillRect(x, y, w, h);
        for (int line = 0; line < 4; ++line) {
            Painter.setColor(frameColors[line]);
            // Line n is inset n pixels. drawRect covers width + 1 pixels, so w - 1 - 2n keeps each
            // line inside: at w 100 the outer line spans 100 px and the innermost 94.
            Painter.drawRect(x + line, y + line, w - 1 - 2 * line, h - 1 - 2 * line);
        }
        // The font is left on largeFont, which the text drawn inside a frame assumes.
        Painter.graphics.setFont(GameResources.largeFont);
    }

    /** Draws a framed panel around the content area (x, y, w, h): 10 px more at the sides, 4 px above and below. */
    public static void drawPanel(int x, int y, int w, int h) {
        // drawPanel(20, 30, 100, 40) draws the frame (10, 26, 120, 48).
        drawFrame(x - 10, y - 4, w + 20, h + 8);
    }

    /** Draws the 8x9 selection triangle with its top-left corner at (x, y); keeps the colour. */
    public static void drawCursorTriangle(int x, int y) {
        Graphics g = Painter.graphics;
        int color = g.getColor();
        g.setColor(cursorColor);
        // The triangle points right: 8 px wide and 9 px tall, with its tip at mid-height.
        g.fillTriangle(x, y, x, y + 8, x + 7, y + 4);
        g.setColor(color);
    }

    /** Draws the small "more pages follow" mark at the bottom right of a box. */
    private static void drawMoreMark(int x, int y, int w, int h) {
        Graphics g = Painter.graphics;
        g.setColor(cursorColor);
        // This is a downward triangle 8 px wide, 8 px in from the right edge, with its tip 6 px
        // above the bottom.
        g.fillTriangle(x + w - 16, y + h - 11, x + w - 8, y + h - 11, x + w - 12, y + h - 6);
    }

    /** Draws the 加力 value and its cap ("12/50") on its own background; used alone on each key. */
    public static void drawNumberBadge(int value, int max, int x, int y) {
        String text = value + "/" + max;
        // The width is measured on max/max, so the badge keeps one size while value has no more
        // digits than max.
        String widest = max + "/" + max;
        if (BattleMenu.digitFont != null) {
            // Each character counts as 7 px, plus 4 px on each side: "50/50" gives 43.
            int w = widest.length() * 7 + 8;
            Painter.setColor(panelColor);
            Painter.fillRect(x, y, w, 12);
            Painter.setColor(0);
            Painter.drawRect(x, y, w, 12);
            BattleMenu.drawDigits(text, x + 4, y + 3);
            return;
        }
        Font font = GameResources.smallFont;
        int w = font.stringWidth(widest) + 8;
        Painter.setColor(panelColor);
        Painter.fillRect(x, y, w, font.getHeight() + 2);
        Painter.setColor(0);
        Painter.drawRect(x, y, w, font.getHeight() + 2);
        Painter.graphics.setFont(font);
        Painter.drawText(text, x + 4, y + 1);
        // The font is restored because the other screens draw with largeFont.
        Painter.graphics.setFont(GameResources.largeFont);
    }

    /** Wraps text to width with StringUtil.wrapText and drops trailing empty lines. */
    private static String[] wrap(String text, int width) {
        if (text == null) {
            text = "";
        }
        String[] lines = StringUtil.wrapText(text, width, GameResources.largeFont);
        int count = lines.length;
        // Trailing empty lines are dropped, but never the first line, so a text of only line
        // breaks still gives one empty page.
        while (count > 1 && lines[count - 1].length() == 0) {
            --count;
        }
        if (count == lines.length) {
            // When nothing was trimmed, the same array is returned.
            return lines;
        }
        String[] out = new String[count];
        System.arraycopy(lines, 0, out, 0, count);
        return out;
    }

    /** Draws lines[first ..] (at most rows of them) in a framed box; marks more pages. */
    private static void drawTextBox(String[] lines, int first, int rows, int x, int y, int w, int h) {
        int lineHeight = GameResources.largeFont.getHeight();
        drawFrame(x, y, w, h);
        Painter.setColor(textColor);
        // The last page may hold fewer than rows lines.
        for (int row = 0; row < rows && first + row < lines.length; ++row) {
            Painter.drawText(lines[first + row], x + 10, y + 6 + row * lineHeight);
        }
        // The mark appears only while lines remain past this page.
        if (first + rows < lines.length) {
            drawMoreMark(x, y, w, h);
        }
    }

    /**
     * Shows text page by page in the box (x, y, w, h), rows lines per page. With wait, every page
     * waits for a key and the last key is returned; without, only what fits is drawn and 0 is
     * returned.
     */
    private static int showBox(String text, int x, int y, int w, int h, int rows, boolean wait) {
        String[] lines = wrap(text, w - 20);
        int key = 0;
        if (wait) {
            // The pending key is cleared so that it does not skip the first page.
            GameMain.currentKey = 0;
        }
        // With no wrapped lines nothing is drawn and 0 is returned, even with wait.
        for (int first = 0; first < lines.length; first += rows) {
            drawTextBox(lines, first, rows, x, y, w, h);
            flush();
            // Without wait, only the first page is drawn.
            if (!wait) {
                return 0;
            }
            // Any key turns the page; only the key pressed on the last page reaches the caller.
            key = waitKey();
        }
        return key;
    }

    /** Rows of the bottom message box: a third of the screen, 2 to 4 lines. */
    private static int messageRows() {
        // With a 16 px font, a 208 px screen gives 4 rows and a 120 px screen gives 2. A 320 px
        // screen gives 6, which is capped to 4.
        int rows = GameResources.screenHeight / 3 / GameResources.largeFont.getHeight();
        if (rows < 2) {
            rows = 2;
        }
        if (rows > 4) {
            rows = 4;
        }
        return rows;
    }

    /** Lines that fit in a box as tall as the screen. */
    private static int screenRows() {
        // The 12 px are the box margins (text starts 6 px down). A 208 px screen with a 16 px font
        // gives 12 rows.
        int rows = (GameResources.screenHeight - 12) / GameResources.largeFont.getHeight();
        return rows < 1 ? 1 : rows;
    }

    /** Redraws what lies under the screens: the battle HUD in a battle, else the map. */
    private static void redrawBackground() {
        if (BattleEngine.running == 1 && BattleMenu.frameParts != null) {
            BattleMenu.drawMenu();
        } else if (GameMain.mapView != null) {
            GameMain.mapView.scrollTo(-1);
        } else {
            Painter.clearScreen();
        }
    }

    // ------------------------------------------------------------------ text on screen

    /** Shows text in the bottom message box, page by page, waiting for a key after each page. */
    public static void showPagedMessage(String text) {
        int rows = messageRows();
        // The box leaves 6 px above the first line and 6 px below the last. It sits 2 px from the
        // bottom and sides of the screen.
        int h = rows * GameResources.largeFont.getHeight() + 12;
        showBox(text, 2, GameResources.screenHeight - h - 2, GameResources.screenWidth - 4, h, rows, true);
    }

    /** Shows text in the bottom message box (grown to fit) without waiting. */
    public static void showTwoLineMessage(String text) {
        int lineHeight = GameResources.largeFont.getHeight();
        // showBox wraps at the box width less 20, which is screenWidth - 24, so this count matches
        // its pages.
        int rows = wrap(text, GameResources.screenWidth - 24).length;
        // The box is never smaller than showPagedMessage's. Lines past the screen's height are not
        // shown, because nothing waits to page them.
        if (rows < messageRows()) {
            rows = messageRows();
        }
        if (rows > screenRows()) {
            rows = screenRows();
        }
        int h = rows * lineHeight + 12;
        showBox(text, 2, GameResources.screenHeight - h - 2, GameResources.screenWidth - 4, h, rows, false);
    }

    /**
     * Shows text in a box at (x, y) and returns the key pressed, unfiltered (callers compare it
     * with confirmKey/cancelKey or the four choice keys). A text longer than the screen is paged.
     */
    public static int showOptionMenu(String text, int x, int y) {
        int width = GameResources.screenWidth;
        int lineHeight = GameResources.largeFont.getHeight();
        if (x < 0) {
            x = 0;
        }
        // The box is symmetric about the screen centre. Below half the screen it is widened and
        // centred: width 176 with x 60 gives w 88 and x 44.
        int w = width - 2 * x;
        if (w < width / 2) {
            w = width / 2;
            x = (width - w) / 2;
        }
        int rows = wrap(text, w - 20).length;
        if (rows > screenRows()) {
            rows = screenRows();
        }
        int h = rows * lineHeight + 12;
        // The box is moved up so its bottom stays on screen, then kept from going above the top.
        if (y + h > GameResources.screenHeight) {
            y = GameResources.screenHeight - h;
        }
        if (y < 0) {
            y = 0;
        }
        return showBox(text, x, y, w, h, rows, true);
    }

    /** Shows dialogue text id with "$o" = label and "$n" = the player's name; waits per page. */
    public static void showTextById(int id) {
        showPagedMessage(fillNames(TextLookup.getText(id)));
    }

    private static String fillNames(String text) {
        if (text == null) {
            text = "";
        }
        // $o is replaced first, so a label containing "$n" would get the player's name as well. A
        // null label or name becomes empty.
        text = StringUtil.replaceAll("$o", label == null ? "" : label, text);
        return StringUtil.replaceAll("$n", PlayerData.playerName == null ? "" : PlayerData.playerName, text);
    }

    /** Shows a full-screen page of text (descriptions, notices, help); waits for a key per page. */
    public static void showStoryPage(String text) {
        showBox(text, 0, 0, GameResources.screenWidth, GameResources.screenHeight, screenRows(), true);
    }

    /**
     * Shows dialogue text id as a full-screen page without waiting for a key (the callers time
     * it); further pages follow every 2 s and the last one stays at least 1 s.
     */
    public static void showStoryPage(int id) {
        int rows = screenRows();
        String[] lines = wrap(fillNames(TextLookup.getText(id)), GameResources.screenWidth - 20);
        for (int first = 0; first < lines.length; first += rows) {
            drawTextBox(lines, first, rows, 0, 0, GameResources.screenWidth, GameResources.screenHeight);
            flush();
            delay(first + rows < lines.length ? 2000 : 1000);
        }
    }

    /** Draws a centred status panel (also several lines) and shows it at once (no wait). */
    public static void drawInfoPanel(String text) {
        int lineHeight = GameResources.largeFont.getHeight();
        // Lines wrap 44 px narrower than the screen. The panel is at least half the screen wide
        // and grows to the widest line plus 24.
        String[] lines = wrap(text, GameResources.screenWidth - 44);
        int w = GameResources.screenWidth / 2;
        for (int i = 0; i < lines.length; ++i) {
            if (GameResources.largeFont.stringWidth(lines[i]) + 24 > w) {
                w = GameResources.largeFont.stringWidth(lines[i]) + 24;
            }
        }
        // Lines past one screen are cut off, not paged.
        int rows = lines.length > screenRows() ? screenRows() : lines.length;
        int h = rows * lineHeight + 12;
        drawTextBox(lines, 0, rows, (GameResources.screenWidth - w) / 2, (GameResources.screenHeight - h) / 2, w, h);
        flush();
    }

    // ------------------------------------------------------------------ lists

    /** Geometry of a list box: {x, y, w, h, visible rows, title height}. */
    private static int[] listGeometry(String title, String[] rows, int x, int y) {
        Font font = GameResources.largeFont;
        // Rows are one pixel taller than the font.
        int pitch = font.getHeight() + 1;
        int titleHeight = title == null ? 0 : font.getHeight() + 2;
        int w = title == null ? 0 : font.stringWidth(title) + 40;
        for (int i = 0; i < rows.length; ++i) {
            int tab = rows[i].indexOf('\t');
            // A row with a tab is measured as both parts plus a 12 px gap.
            int rowWidth = tab < 0 ? font.stringWidth(rows[i])
                    : font.stringWidth(rows[i].substring(0, tab)) + 12 + font.stringWidth(rows[i].substring(tab + 1));
            if (rowWidth > w) {
                w = rowWidth;
            }
        }
        // The extra 34 px cover the cursor column (text starts at x + 22) and the right margin.
        w += 34;
        if (w < GameResources.screenWidth / 3) {
            w = GameResources.screenWidth / 3;
        }
        // The box is shifted left to fit. If that would pass x 2, it takes the full screen width
        // less 2 px on each side.
        if (x + w > GameResources.screenWidth - 2) {
            x = GameResources.screenWidth - 2 - w;
        }
        if (x < 2) {
            x = 2;
            w = GameResources.screenWidth - 4;
        }
        // This counts the rows that fit below the title and the 10 px of frame: never more than
        // there are rows, and never fewer than 1.
        int visible = (GameResources.screenHeight - 10 - titleHeight) / pitch;
        if (visible > rows.length) {
            visible = rows.length;
        }
        if (visible < 1) {
            visible = 1;
        }
        int h = titleHeight + visible * pitch + 10;
        if (y + h > GameResources.screenHeight) {
            y = GameResources.screenHeight - h;
        }
        if (y < 0) {
            y = 0;
        }
        // drawList and runList read this layout by index.
        return new int[] {x, y, w, h, visible, titleHeight};
    }

    /** Draws the page of rows that holds selected; a tab splits a row into a left and a right-aligned part. */
    private static void drawList(String title, String[] rows, int selected, int[] box) {
        Font font = GameResources.largeFont;
        int x = box[0], y = box[1], w = box[2], h = box[3], visible = box[4];
        int pitch = font.getHeight() + 1;
        // This is the first row of the page that holds selected: visible 5 with selected 7 gives
        // 5.
        int top = selected / visible * visible;
        drawFrame(x, y, w, h);
        // Drawing is clipped to inside the border so long rows do not paint over it. The
        // full-screen clip is restored at the end.
        Painter.graphics.setClip(x + 4, y + 4, w - 8, h - 8);
        if (title != null) {
            Painter.setColor(titleColor);
            Painter.drawText(title, x + 8, y + 5);
            if (rows.length > visible) {
                // The page number shows only when there is more than one page: 12 rows with 5
                // visible run from "1/3" to "3/3".
                String page = (top / visible + 1) + "/" + ((rows.length - 1) / visible + 1);
                Painter.drawText(page, x + w - 8 - font.stringWidth(page), y + 5);
            }
        }
        for (int row = 0; row < visible && top + row < rows.length; ++row) {
            // box[5], the title height, moves the rows down below the title.
            int rowY = y + 5 + box[5] + row * pitch;
            String text = rows[top + row];
            int tab = text.indexOf('\t');
            Painter.setColor(textColor);
            if (tab < 0) {
                Painter.drawText(text, x + 22, rowY);
            } else {
                String right = text.substring(tab + 1);
                Painter.drawText(text.substring(0, tab), x + 22, rowY);
                Painter.drawText(right, x + w - 8 - font.stringWidth(right), rowY);
            }
            if (top + row == selected) {
                // This centres the 9 px triangle on the row.
                drawCursorTriangle(x + 8, rowY + (font.getHeight() - 8) / 2);
            }
        }
        Painter.graphics.setClip(0, 0, GameResources.screenWidth, GameResources.screenHeight);
    }

    /**
     * Runs a list box at (x, y). Returns the chosen row on confirmKey (or -1 when pick is false, for a
     * list that is only shown) and -1 on cancelKey.
     */
    private static int runList(String title, String[] rows, int selected, int x, int y, boolean pick) {
        // An empty list returns at once, drawing nothing and waiting for no key.
        if (rows.length == 0) {
            return -1;
        }
        int[] box = listGeometry(title, rows, x, y);
        int visible = box[4];
        // 12 rows with 5 visible give a last page of 2.
        int lastPage = (rows.length - 1) / visible;
        // A start outside the list falls back to the first row.
        if (selected < 0 || selected >= rows.length) {
            selected = 0;
        }
        GameMain.currentKey = 0;
        while (true) {
            drawList(title, rows, selected, box);
            flush();
            int key = waitKey();
            int page = selected / visible;
            if (key == GameResources.upKey) {
                // Up and down wrap between the first and the last row.
                selected = selected > 0 ? selected - 1 : rows.length - 1;
            } else if (key == GameResources.downKey) {
                selected = selected < rows.length - 1 ? selected + 1 : 0;
            } else if (key == GameResources.leftKey) {
                // Left and right jump to the first row of the previous or next page, wrapping
                // between the first and the last page.
                selected = (page > 0 ? page - 1 : lastPage) * visible;
            } else if (key == GameResources.rightKey) {
                selected = (page < lastPage ? page + 1 : 0) * visible;
            } else if (key == GameResources.confirmKey) {
                // With pick false, confirmKey closes the list just as cancelKey does.
                return pick ? selected : -1;
            } else if (key == GameResources.cancelKey) {
                return -1;
            }
            // Any other key just redraws the same list.
            delay(50);
        }
    }

    // ------------------------------------------------------------------ images

    /** Loads the UI images: icon and restActions (placeholder art from /ui/m_*.png). */
    public static void loadImages() {
        icon = ImageLoader.loadImage("/ui/m_icon.png");
        if (icon == null) {
            // Without the art, an 8x8 square of solid colour stands in.
            icon = plainImage(8, 8, 15777856);
        }
        // The placeholder art gets its label drawn on at load time, so the battle sub-menu rows
        // stay readable whatever the art is.
        restActions = new Image[3];
        restActions[0] = labelImage("/ui/m_rest0.png", "内力");
        restActions[1] = labelImage("/ui/m_rest1.png", "加力");
        restActions[2] = labelImage("/ui/m_rest2.png", "恢复");
    }

    private static Image plainImage(int w, int h, int color) {
        Image image = Image.createImage(w, h);
        Graphics g = image.getGraphics();
        g.setColor(color);
        g.fillRect(0, 0, w, h);
        return image;
    }

    private static Image labelImage(String path, String text) {
        Image art = ImageLoader.loadImage(path);
        Font font = GameResources.largeFont;
        int w = font.stringWidth(text);
        int h = font.getHeight();
        if (art != null) {
            // The image is as large as the art or the text, whichever is larger on each axis. The
            // text is drawn at the left edge and centred vertically.
            w = Math.max(w, art.getWidth());
            h = Math.max(h, art.getHeight());
        }
        // The image is filled with the panel colour, so any part the art does not cover matches
        // the menu.
        Image image = plainImage(w, h, panelColor);
        Graphics g = image.getGraphics();
        if (art != null) {
            g.drawImage(art, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        g.setFont(font);
        g.setColor(textColor);
        g.drawString(text, 0, (h - font.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        return image;
    }

    // ------------------------------------------------------------------ the NPC under the player

    /**
     * The action menu MapView opens with key 5 on an NPC. Which actions each actionType gets
     * (MapView.prepareTarget sets it from DataTables.npcStats[id][1], the NPC's sect):
     * -1 an NPC of no sect: talk, look at its skills, spar, fight.
     * 4 sect 255: the town's scripted characters (quest givers such as 0, 19, 25 and those
     *   with fixed texts); not a sect anyone can join and needed by the quests: talk, look, spar.
     * 5 a master of sect 1..8 (exactly Navigator.checkAdvance's cases) who is not the player's
     *   own: talk, look, spar, fight, apprentice (拜师 = apprentice -> checkAdvance).
     * 6 a teacher (NPCs 6, 30) or the player's own master (PlayerData.masterId): talk, look,
     *   spar, learn (学艺 = learnSkill -> GameData.teachSkill). Apprenticing is left out here
     *   because checkAdvance records any id as the master, and killing one's teacher is left out.
     */
    public static void openDialog() {
        String[] names = {"交谈", "查看", "切磋", "战斗", "拜师", "学艺"};
        int[] actions;
        // actions holds indexes into names, and the menu's rows follow its order.
        if (actionType == 4) {
            actions = new int[] {0, 1, 2};
        } else if (actionType == 5) {
            actions = new int[] {0, 1, 2, 3, 4};
        } else if (actionType == 6) {
            actions = new int[] {0, 1, 2, 5};
        } else {
            actions = new int[] {0, 1, 2, 3};
        }
        String[] rows = new String[actions.length];
        for (int i = 0; i < actions.length; ++i) {
            rows[i] = names[actions[i]];
        }
        MapView map = GameMain.mapView;
        // The map is redrawn before the list, so the list lies over the current map, and again
        // after it to wipe the list away.
        map.scrollTo(-1);
        // The list is anchored at the NPC's x; listGeometry pulls it back on screen.
        int chosen = runList(label, rows, 0, labelX, 4, true);
        map.scrollTo(-1);
        Painter.repaint();
        if (chosen >= 0) {
            switch (actions[chosen]) {
            case 0:
                MapView.talkTo(targetId);
                break;
            case 1:
                MapView.showSkills(targetId);
                break;
            case 2:
                map.spar(targetId);
                break;
            case 3:
                MapView.startFight(targetId);
                break;
            case 4:
                map.apprentice(targetId);
                break;
            // Only index 5 reaches this branch, since actions holds nothing above 5.
            default:
                map.learnSkill(targetId);
                break;
            }
        }
        // The key that closed the menu is consumed, so it does not trigger the map's interact()
        // again.
        GameMain.currentKey = 0;
        map.scrollTo(-1);
        Painter.repaint();
    }

    /**
     * Shows (skill id, level) pairs in the count+pairs layout of GameData.npcSkills. Mode 0
     * is an NPC's skills, 1 the player's own, 2 a pick of the skill to learn. Returns the chosen
     * pair index on confirmKey in mode 2, else -1.
     */
    public static int openPanel(int mode, int[] list) {
        int count = list == null || list.length == 0 ? 0 : list[0];
        // The count never exceeds the pairs the array holds: a length of 7 allows at most 3.
        if (list != null && count > (list.length - 1) / 2) {
            count = (list.length - 1) / 2;
        }
        // Mode 2 with nothing to pick returns without a message.
        if (count <= 0) {
            if (mode == 1) {
                showPagedMessage("你还没有学会任何武功。");
            } else if (mode == 0) {
                showPagedMessage(label + "什么武功也不会。");
            }
            return -1;
        }
        String[] rows = new String[count];
        for (int i = 0; i < count; ++i) {
            rows[i] = skillName(list[1 + i * 2]) + "\t" + list[2 + i * 2];
        }
        String title = mode == 0 ? label + "的武功" : mode == 1 ? "你的武功" : "学习哪一项？";
        // Only mode 2 can pick; modes 0 and 1 return -1 whatever the key.
        int chosen = runList(title, rows, 0, 4, 4, mode == 2);
        // This wipes the list from the screen.
        redrawBackground();
        Painter.repaint();
        return chosen;
    }

    private static String skillName(int id) {
        // Ids outside the name table, or with no name, show as "?".
        if (id < 0 || id >= SkillData.skillNames.length || SkillData.skillNames[id] == null) {
            return "?";
        }
        return SkillData.skillNames[id];
    }

    /** The PlayerData.skillSlots category a skill can be made active in, or -1. */
    private static int skillCategory(int id) {
        if (id < 0 || id >= SkillData.skillSlot.length) {
            return -1;
        }
        return SkillData.skillSlot[id];
    }

    // ------------------------------------------------------------------ first run

    /** The key help (welcome text); waits for a key. */
    public static void showHelp() {
        showStoryPage(GameResources.welcomeText);
    }

    /** The story; waits for a key. */
    public static void showCredits() {
        showStoryPage(GameResources.storyText);
    }

    /** Lets the player pick avatar 0 (male) or 1 (female) and returns its id. */
    public static int selectCharacter() {
        Image[] faces = {ImageLoader.loadImage("/players/00.png"), ImageLoader.loadImage("/players/10.png")};
        String[] names = {"男", "女"};
        Font font = GameResources.largeFont;
        int width = GameResources.screenWidth;
        int height = GameResources.screenHeight;
        int selected = 0;
        GameMain.currentKey = 0;
        while (true) {
            drawFrame(0, 0, width, height);
            Painter.setColor(titleColor);
            String title = "请选择你的形象";
            Painter.drawText(title, (width - font.stringWidth(title)) / 2, 8);
            for (int i = 0; i < 2; ++i) {
                // The two faces are centred at one quarter and three quarters of the width.
                int centerX = width * (2 * i + 1) / 4;
                // A missing picture is framed as if it were 24 x 32.
                int faceW = faces[i] == null ? 24 : faces[i].getWidth();
                int faceH = faces[i] == null ? 32 : faces[i].getHeight();
                int top = (height - faceH) / 2;
                Painter.setColor(i == selected ? titleColor : frameColors[1]);
                // The frame sits about 4 px around the face. drawRect covers width + 1 pixels, so
                // faceW + 7 spans faceW + 8.
                Painter.drawRect(centerX - faceW / 2 - 4, top - 4, faceW + 7, faceH + 7);
                if (faces[i] != null) {
                    Painter.drawImage(faces[i], centerX - faceW / 2, top);
                }
                Painter.setColor(textColor);
                Painter.drawText(names[i], centerX - font.stringWidth(names[i]) / 2, top + faceH + 8);
                if (i == selected) {
                    drawCursorTriangle(centerX - faceW / 2 - 16, top + faceH / 2 - 4);
                }
            }
            Painter.setColor(textColor);
            String hint = "[左][右]选择 [输入]确认";
            Painter.drawText(hint, (width - font.stringWidth(hint)) / 2, height - font.getHeight() - 6);
            flush();
            int key = waitKey();
            // There is no wrap: up or left always gives avatar 0, and right or down always gives
            // avatar 1.
            if (key == GameResources.leftKey || key == GameResources.upKey) {
                selected = 0;
            } else if (key == GameResources.rightKey || key == GameResources.downKey) {
                selected = 1;
            } else if (key == GameResources.confirmKey) {
                return selected;
            }
            delay(50);
        }
    }

    /**
     * Lets the player spread statPool free points over the four base attributes, starting from
     * the values the caller set (20, or 20 + 4 per rebirth); none goes below its start or above
     * statMax. upKey/downKey pick, rightKey adds, leftKey takes back, confirmKey finishes.
     */
    public static void allocateStats() {
        // The values on entry are the floor of each attribute; leftKey never takes a value below
        // them.
        int[] start = {PlayerData.strength, PlayerData.agility, PlayerData.wisdom, PlayerData.constitution};
        int[] value = {start[0], start[1], start[2], start[3]};
        int pool = statPool;
        int selected = 0;
        String[] rows = new String[4];
        GameMain.currentKey = 0;
        while (true) {
            for (int i = 0; i < 4; ++i) {
                rows[i] = statNames[i] + "\t" + value[i];
            }
            redrawBackground();
            String title = "分配属性 剩余" + pool + "点";
            int[] box = listGeometry(title, rows, 8, 8);
            drawList(title, rows, selected, box);
            showTwoLineMessage("[上][下]选择属性\n[右]加一点 [左]减一点 [输入]完成");
            int key = waitKey();
            if (key == GameResources.upKey) {
                selected = selected > 0 ? selected - 1 : 3;
            } else if (key == GameResources.downKey) {
                selected = selected < 3 ? selected + 1 : 0;
            } else if (key == GameResources.rightKey) {
                // A point is added only while the pool lasts and the value is under statMax. An
                // attribute that starts at 40 takes none.
                if (pool > 0 && value[selected] < statMax) {
                    ++value[selected];
                    --pool;
                }
            } else if (key == GameResources.leftKey) {
                if (value[selected] > start[selected]) {
                    --value[selected];
                    ++pool;
                }
            } else if (key == GameResources.confirmKey) {
                // Points still left when the player confirms are not kept anywhere.
                if (pool == 0 || confirm("还有" + pool + "点没有分配，确定完成吗？")) {
                    break;
                }
            }
            delay(50);
        }
        // The attributes change only here, after the loop, so nothing is written while the player
        // is choosing.
        PlayerData.strength = value[0];
        PlayerData.agility = value[1];
        PlayerData.wisdom = value[2];
        PlayerData.constitution = value[3];
        GameMain.currentKey = 0;
    }

    /** Asks a yes/no question; true on confirmKey, false on cancelKey (other keys are ignored). */
    private static boolean confirm(String question) {
        int key = showOptionMenu(question + VillageQuestEvents.promptSuffix, 8, 8);
        // showOptionMenu returns whatever key closed the box; any key other than confirm or cancel
        // is waited past here.
        while (key != GameResources.confirmKey && key != GameResources.cancelKey) {
            key = waitKey();
        }
        return key == GameResources.confirmKey;
    }

    // ------------------------------------------------------------------ inventory

    private static boolean isEquipped(int itemId) {
        for (int i = 0; i < 16; ++i) {
            if (PlayerData.equipment[i] == itemId) {
                return true;
            }
        }
        return false;
    }

    /** Inventory rows that hold an item; the count of them is returned in slots[32]. */
    private static int[] itemSlots() {
        // The array holds 32 rows plus the count in [32].
        int[] slots = new int[33];
        int count = 0;
        for (int i = 0; i < 32; ++i) {
            // A row counts only when its id is above 0 and its count is above 0.
            if (PlayerData.inventory[i][0] > 0 && PlayerData.inventory[i][2] > 0) {
                slots[count++] = i;
            }
        }
        slots[32] = count;
        return slots;
    }

    private static String[] itemRows(int[] slots) {
        String[] rows = new String[slots[32]];
        for (int i = 0; i < rows.length; ++i) {
            int id = PlayerData.inventory[slots[i]][0];
            // "(装)" marks a worn item; the tab puts the count at the right edge.
            rows[i] = Messages.itemNames[id] + (isEquipped(id) ? "(装)" : "") + "\t" + PlayerData.inventory[slots[i]][2];
        }
        return rows;
    }

    /**
     * The inventory: confirmKey on an item offers use (food, drink, medicine, books), equip/unequip
     * (weapons, wearables) and its description. In a battle the changed equipment and HP are then
     * passed to the battle (BattleEngine.syncWithRemote, which only acts while a battle runs).
     */
    public static void runInventory() {
        int selected = 0;
        while (true) {
            int[] slots = itemSlots();
            redrawBackground();
            if (slots[32] == 0) {
                showPagedMessage("你身上没有任何东西。");
                break;
            }
            // After the bottom row's last item is used up, the cursor moves to the new last row.
            if (selected >= slots[32]) {
                selected = slots[32] - 1;
            }
            int chosen = runList("物品", itemRows(slots), selected, 4, 4, true);
            if (chosen < 0) {
                break;
            }
            selected = chosen;
            itemAction(slots[chosen]);
        }
        // This runs on every exit, in a battle or not.
        BattleEngine.syncWithRemote();
    }

    private static void itemAction(int slot) {
        int id = PlayerData.inventory[slot][0];
        // Each item id has seven attribute words, the kind first.
        int kind = Messages.itemAttributes[id * 7];
        String name = Messages.itemNames[id];
        String[] rows;
        // Kinds 0, 1 and 4 can be used and kinds 2 and 3 worn; any other kind can only be
        // described.
        if (kind == 0 || kind == 1 || kind == 4) {
            rows = new String[] {"使用", "说明"};
        } else if (kind == 2 || kind == 3) {
            rows = new String[] {isEquipped(id) ? "卸下" : "装备", "说明"};
        } else {
            rows = new String[] {"说明"};
        }
        int chosen = runList(name, rows, 0, 28, 24, true);
        if (chosen < 0) {
            return;
        }
        // The description is always the last row, whatever the kind.
        if (chosen == rows.length - 1) {
            showPagedMessage(name + "\n" + Messages.loadText(id).trim());
        } else if (kind == 2 || kind == 3) {
            toggleEquip(id, kind);
        } else {
            showPagedMessage(useItem(slot, id));
        }
    }

    /** Weapons (kind 2) go to equipment[15], wearables (kind 3) to equipment[subtype]; a second press takes it off. */
    private static void toggleEquip(int id, int kind) {
        // An item already worn in any slot is taken off, not moved.
        for (int i = 0; i < 16; ++i) {
            if (PlayerData.equipment[i] == id) {
                if (i == 15) {
                    PlayerData.unequipWeapon();
                } else {
                    PlayerData.unequipSlot(i);
                }
                return;
            }
        }
        int slot = kind == 2 ? 15 : Messages.itemAttributes[id * 7 + 1];
        // An item is not worn at all if its subtype is outside 0..15, or if it is a wearable whose
        // subtype is the weapon slot 15.
        if (slot < 0 || slot > 15 || (kind == 3 && slot == 15)) {
            return;
        }
        // Whatever was in that slot is replaced; the replaced item stays in the inventory.
        PlayerData.equipment[slot] = id;
    }

    /**
     * Uses one item and returns the line to show. Item words: kind, subtype, value, word 3,
     * word 4, word 5, price. In a battle HP is read from and written to the battle's copy.
     */
    private static String useItem(int slot, int id) {
        int base = id * 7;
        int kind = Messages.itemAttributes[base];
        int value = Messages.itemAttributes[base + 2];
        String name = Messages.itemNames[id];
        boolean battle = BattleEngine.running == 1;
        int side = BattleEngine.localSide;
        String result;
        if (kind == 0) {
            // Food: a quarter of the value (60..250) fills food, up to 100.
            int food = value / 4;
            // Word 3 (only butter tea has one) is drink: a quarter of it fills water, up to getMaxWater().
            int water = Messages.itemAttributes[base + 3] / 4;
            int maxWater = PlayerData.getMaxWater();
            // Eating is refused only when neither the food nor the drink part can add anything.
            // With food full, water at 80 and a drink word of 160, water rises to 100.
            if ((food <= 0 || PlayerData.food >= 100) && (water <= 0 || PlayerData.water >= maxWater)) {
                return "你已经吃不下了。";
            }
            // Food is added even when only the drink part was wanted; both values are capped.
            PlayerData.food = Math.min(100, PlayerData.food + food);
            if (water > 0) {
                PlayerData.water = Math.min(maxWater, PlayerData.water + water);
            }
            result = (water > 0 ? "你喝下了" : "你吃下了") + name + "。";
        } else if (kind == 1) {
            // In a battle the battle's copy of HP is used, not PlayerData's.
            int hp = battle ? BattleEngine.unitStats[side][1] : PlayerData.hp;
            int cap = battle ? BattleEngine.unitStats[side][2] : PlayerData.hpCap;
            int max = battle ? BattleEngine.unitStats[side][3] : PlayerData.maxHp;
            if (Messages.itemAttributes[base + 1] == 0) {
                // Medicine of subtype 0 heals HP by its value, up to the current cap (hpCap).
                if (hp >= cap) {
                    return "你现在用不着" + name + "。";
                }
                // HP 40, cap 80 and value 50 give 80.
                hp = Math.min(cap, hp + value);
            } else {
                // Other medicine (value 1) heals the wounds: the cap back to maxHp, HP up to it.
                if (cap >= max && hp >= cap) {
                    return "你现在用不着" + name + "。";
                }
                cap = max;
                hp = cap;
            }
            // HP is written to PlayerData in a battle too, so the heal lasts beyond the battle.
            PlayerData.hp = hp;
            PlayerData.hpCap = cap;
            if (battle) {
                BattleEngine.unitStats[side][1] = hp;
                BattleEngine.unitStats[side][2] = cap;
                BattleEngine.queuePacket(side, 1, hp);
            }
            result = "你用了" + name + "，觉得好多了。";
        } else if (kind == 4) {
            // A book is read, not used up.
            return readBook(id);
        } else {
            return "这个东西不能这样用。";
        }
        // Only a use that went through takes the item; every refusal returns before this line.
        PlayerData.consumeItem(slot, 1);
        return result;
    }

    /**
     * Book words: 2 = the skill it teaches, 3 = points one reading adds (paid with as much
     * potential), 4 = the level up to which it helps, 5 = the experience needed to understand it.
     * The points carry into levels as in Commands.showGain; an unlearned skill gets a new row.
     */
    private static String readBook(int id) {
        int base = id * 7;
        int skill = Messages.itemAttributes[base + 2];
        int gain = Messages.itemAttributes[base + 3];
        int topLevel = Messages.itemAttributes[base + 4];
        // The checks run in this order: experience, then the level cap, then potential. Nothing is
        // paid when a check refuses.
        if (PlayerData.experience < Messages.itemAttributes[base + 5]) {
            return "你的实战经验不足，看不懂这本书。";
        }
        int row = PlayerData.findSlot(skill);
        if (row >= 0 && PlayerData.learnedSkills[row][1] >= topLevel) {
            return "这本书对你已经没有什么帮助了。";
        }
        if (PlayerData.potential < gain) {
            return "你的潜能不够了。";
        }
        if (row < 0) {
            // The first empty row is taken.
            for (int i = 0; i < 32 && row < 0; ++i) {
                if (PlayerData.learnedSkills[i][0] == 255) {
                    row = i;
                }
            }
            if (row < 0) {
                return "你学的武功已经太多了。";
            }
            PlayerData.learnedSkills[row][0] = skill;
            PlayerData.learnedSkills[row][1] = 0;
            PlayerData.learnedSkills[row][2] = 0;
            PlayerData.learnedSkills[row][4] = 0;
        }
        PlayerData.potential -= gain;
        // A fresh row (level 0) then needs 1 point for level 1.
        if (PlayerData.learnedSkills[row][4] <= 0) {
            PlayerData.setNextLevelPoints(row);
        }
        int levels = 0;
        PlayerData.learnedSkills[row][2] += gain;
        // At level 0 with 6 points, 1 point buys level 1 and 4 more buy level 2. The 1 point left
        // is short of the 9 needed, so the reading gives 2 levels.
        while (PlayerData.learnedSkills[row][4] > 0 && PlayerData.learnedSkills[row][2] >= PlayerData.learnedSkills[row][4]) {
            PlayerData.learnedSkills[row][2] -= PlayerData.learnedSkills[row][4];
            PlayerData.learnedSkills[row][1]++;
            PlayerData.setNextLevelPoints(row);
            ++levels;
        }
        return "你研读了" + Messages.itemNames[id] + "，" + skillName(skill)
                + (levels > 0 ? "进步了" + levels + "级！" : "有了一些进步。");
    }

    /** Lets the player pick an inventory row; returns its slot or -1. */
    private static int pickItem(String title) {
        int[] slots = itemSlots();
        if (slots[32] == 0) {
            showPagedMessage("你身上没有任何东西。");
            return -1;
        }
        int chosen = runList(title, itemRows(slots), 0, 4, 4, true);
        // This maps the list row back to the inventory row.
        return chosen < 0 ? -1 : slots[chosen];
    }

    // ------------------------------------------------------------------ skills

    /** Rows of PlayerData.learnedSkills that hold a skill of category (or any, for -2); count in [32]. */
    private static int[] skillRows(int category) {
        int[] rows = new int[33];
        int count = 0;
        for (int i = 0; i < 32; ++i) {
            int id = PlayerData.learnedSkills[i][0];
            // Category -2 takes every learned skill.
            if (id != 255 && (category == -2 || skillCategory(id) == category)) {
                rows[count++] = i;
            }
        }
        rows[32] = count;
        return rows;
    }

    private static String[] skillTexts(int[] rows) {
        String[] texts = new String[rows[32]];
        for (int i = 0; i < texts.length; ++i) {
            int id = PlayerData.learnedSkills[rows[i]][0];
            int category = skillCategory(id);
            // "*" marks the skill that is active in its category.
            boolean active = category >= 0 && PlayerData.skillSlots[category] == id;
            texts[i] = (active ? "*" : " ") + skillName(id) + "\t" + PlayerData.learnedSkills[rows[i]][1];
        }
        return texts;
    }

    /**
     * The learned skills with their levels; confirmKey makes a skill the active one of its category
     * (SkillData.skillSlot), or stops using it. In a battle the change goes to the battle
     * (BattleEngine.syncSkills, which only acts while a battle runs).
     */
    public static void runMartialList() {
        int selected = 0;
        while (true) {
            int[] rows = skillRows(-2);
            redrawBackground();
            if (rows[32] == 0) {
                showPagedMessage("你还没有学会任何武功。");
                break;
            }
            int chosen = runList("武功 (*使用中)", skillTexts(rows), selected, 4, 4, true);
            if (chosen < 0) {
                break;
            }
            selected = chosen;
            int id = PlayerData.learnedSkills[rows[chosen]][0];
            int category = skillCategory(id);
            // Categories outside 0..7 have no slot to fill.
            if (category < 0 || category > 7) {
                showPagedMessage(skillName(id) + "是基本功夫，不用选择。");
            } else if (PlayerData.skillSlots[category] == id) {
                PlayerData.skillSlots[category] = 255;
            } else {
                PlayerData.skillSlots[category] = id;
            }
        }
        BattleEngine.syncSkills();
    }

    /** Key 7: the learned light (dodge) skills; choosing one makes it the active dodge skill. */
    public static void runLightSkillMenu() {
        int[] rows = skillRows(2);
        redrawBackground();
        if (rows[32] == 0) {
            showPagedMessage("你还没有学会任何轻功。");
        } else {
            int chosen = runList("轻功", skillTexts(rows), 0, 4, 4, true);
            if (chosen >= 0) {
                // Unlike in runMartialList, choosing the active skill leaves it set; slot 2 cannot
                // be cleared here.
                PlayerData.skillSlots[2] = PlayerData.learnedSkills[rows[chosen]][0];
            }
        }
        GameMain.currentKey = 0;
        redrawBackground();
        Painter.repaint();
    }

    // ------------------------------------------------------------------ battle

    /** After an offline win: the money and the names of the dropped items; waits for a key. */
    public static void showBattleReward(int money) {
        StringBuffer text = new StringBuffer("你得到了").append(money).append("金钱");
        boolean first = true;
        for (int i = 0; i < 5; ++i) {
            int id = BattleEngine.lootItems[i];
            // Ids of 0 or past the name table are skipped. The first name found opens the "还得到了"
            // line.
            if (id > 0 && id < Messages.itemNames.length) {
                text.append(first ? "\n还得到了：" : "、").append(Messages.itemNames[id]);
                first = false;
            }
        }
        showPagedMessage(text.toString());
    }

    // ------------------------------------------------------------------ the game menu

    /**
     * Key 3: status, inventory, martial skills, settings (save; 更多 = key binding), online
     * (duel arena, send a message, inbox, news, send an item, back up the save) and exit.
     */
    public static void runGameMenu() {
        String[] entries = {"状态", "物品", "武功", "功能", "网络", "退出"};
        int selected = 0;
        while (true) {
            redrawBackground();
            int chosen = runList("菜单", entries, selected, 4, 4, true);
            if (chosen < 0) {
                break;
            }
            selected = chosen;
            if (chosen == 0) {
                showStoryPage(statusText());
            } else if (chosen == 1) {
                runInventory();
            } else if (chosen == 2) {
                runMartialList();
            } else if (chosen == 3) {
                int item = runList("功能", new String[] {"存档", "更多"}, 0, 28, 24, true);
                if (item == 0) {
                    drawInfoPanel("正在存档...");
                    GameMain.saveGame();
                    redrawBackground();
                    showPagedMessage("游戏已经保存。");
                } else if (item == 1) {
                    bindKeys();
                }
            } else if (chosen == 4) {
                runOnlineMenu();
            } else if (confirm("确定要退出游戏吗？\n没有保存的进度将会丢失。")) {
                GameMain.exitGame();
                // This returns at once and skips the tidy-up below.
                return;
            }
        }
        GameMain.currentKey = 0;
        redrawBackground();
        Painter.repaint();
    }

    private static String statusText() {
        StringBuffer text = new StringBuffer();
        text.append("姓名：").append(PlayerData.playerName == null ? "" : PlayerData.playerName).append('\n');
        // Age is kept in 256ths of a year, so 3584 shows as 14.
        text.append("年龄：").append(PlayerData.age / 256).append("岁\n");
        text.append("气血：").append(PlayerData.hp).append('/').append(PlayerData.hpCap).append('/').append(PlayerData.maxHp).append('\n');
        text.append("内力：").append(PlayerData.innerForce).append('/').append(PlayerData.maxInnerForce).append('\n');
        text.append("金钱：").append(PlayerData.money).append('\n');
        text.append("经验：").append(PlayerData.experience).append('\n');
        text.append("潜能：").append(PlayerData.potential).append('\n');
        // No table names the sects, so a sect is shown by its master.
        if (PlayerData.sect == 0 || PlayerData.masterId < 0 || PlayerData.masterId >= GameData.npcNames.length) {
            text.append("门派：无门无派\n");
        } else {
            text.append("师父：").append(GameData.npcNames[PlayerData.masterId]).append('\n');
        }
        text.append(statNames[0]).append(PlayerData.getStrength()).append("  ").append(statNames[1]).append(PlayerData.getAgility()).append('\n');
        text.append(statNames[2]).append(PlayerData.getWisdom()).append("  ").append(statNames[3]).append(PlayerData.getConstitution());
        return text.toString();
    }

    /**
     * 菜单-功能-更多: reads one key per GameResources.keyHints entry into keyBuffer, assigns them in
     * the order of GameMain.loadSettingsFromRecord and saves (saveGame writes the "key" record).
     */
    private static void bindKeys() {
        // keyBuffer is filled in this order: up, down, left, right, confirm, menu, light skill,
        // cancel.
        for (int i = 0; i < 8; ++i) {
            redrawBackground();
            drawInfoPanel(GameResources.keyHints[i]);
            int key = freshKey();
            // Key code 255 is refused, and so is any key already given to an earlier entry.
            boolean used = key == 255;
            for (int j = 0; j < i; ++j) {
                if (GameResources.keyBuffer[j] == key) {
                    used = true;
                }
            }
            if (used) {
                drawInfoPanel("这个键已经用过了");
                delay(800);
                // Stepping i back repeats the same prompt.
                --i;
                continue;
            }
            GameResources.keyBuffer[i] = key;
            delay(150);
        }
        GameResources.upKey = GameResources.keyBuffer[0];
        GameResources.downKey = GameResources.keyBuffer[1];
        GameResources.leftKey = GameResources.keyBuffer[2];
        GameResources.rightKey = GameResources.keyBuffer[3];
        GameResources.confirmKey = GameResources.keyBuffer[4];
        GameResources.menuKey = GameResources.keyBuffer[5];
        GameResources.lightSkillKey = GameResources.keyBuffer[6];
        GameResources.cancelKey = GameResources.keyBuffer[7];
        // This runs only after all eight keys are set, so the canvas maps the new codes.
        GameMain.canvas.refreshKeyMap();
        // The game is saved at once, which also writes the key record.
        GameMain.saveGame();
        redrawBackground();
        showPagedMessage("按键设置完毕。");
    }

    private static void runOnlineMenu() {
        String[] entries = {"决斗场", "发送短信", "收件箱", "新闻", "赠送物品", "备份存档"};
        int chosen = runList("网络", entries, 0, 28, 24, true);
        redrawBackground();
        if (chosen == 0) {
            LobbyScreen.enterRoom();
        } else if (chosen == 1) {
            sendMessage();
        } else if (chosen == 2) {
            drawInfoPanel("正在读取收件箱...");
            String inbox = MudClient.fetchInbox();
            redrawBackground();
            showPagedMessage(inbox);
        } else if (chosen == 3) {
            drawInfoPanel("正在读取新闻...");
            String page = MudClient.fetchCvPage();
            redrawBackground();
            // An empty page is taken as a failed connection.
            showPagedMessage(page.length() > 0 ? page : "连接网络失败。");
        } else if (chosen == 4) {
            sendItem();
        } else if (chosen == 5) {
            drawInfoPanel("正在备份存档...");
            boolean saved = GameMain.backupSave();
            redrawBackground();
            showPagedMessage(saved ? "存档已经备份。" : "备份失败。");
        }
    }

    /** Shows the game canvas again after a form. */
    private static void showCanvas() {
        GameMain.display.setCurrent(GameMain.canvas);
        GameMain.canvas.setFullScreenMode(true);
        // A short pause and a cleared key keep a key pressed in the form from being taken by the
        // game.
        delay(100);
        GameMain.currentKey = 0;
        redrawBackground();
        Painter.repaint();
    }

    private static void sendMessage() {
        SmsScreen form = new SmsScreen();
        form.show(GameMain.display);
        // This polls every 200 ms until the form sets done; there is no time-out.
        while (!form.done) {
            delay(200);
        }
        form.releaseFields();
        showCanvas();
        // A negative account ends the call with nothing sent.
        if (SmsScreen.selectedAccount < 0) {
            return;
        }
        if (SmsScreen.messageText.length() == 0) {
            showPagedMessage("短信内容是空的。");
            return;
        }
        drawInfoPanel("正在发送...");
        int result = MudClient.sendMessage(SmsScreen.messageText, SmsScreen.selectedAccount);
        redrawBackground();
        showPagedMessage(result > 0 ? "短信已经发出。" : "发送失败。");
    }

    /** Sends one item to another account; it leaves the inventory only once the server confirms. */
    private static void sendItem() {
        AccountInputScreen form = new AccountInputScreen();
        form.show(GameMain.display);
        while (!form.done) {
            delay(200);
        }
        form.release();
        showCanvas();
        int account = AccountInputScreen.account;
        if (account < 0) {
            return;
        }
        int slot = pickItem("赠送哪件物品？");
        redrawBackground();
        if (slot < 0) {
            return;
        }
        int id = PlayerData.inventory[slot][0];
        // A worn item cannot be sent.
        if (isEquipped(id)) {
            showPagedMessage("请先卸下这件装备。");
            return;
        }
        // Words 16 and 17 of the request carry the account and the item id, and they must be set
        // before sendItem runs.
        MudClient.requestWords[16] = account;
        MudClient.requestWords[17] = id;
        drawInfoPanel("正在赠送...");
        int result = MudClient.sendItem();
        redrawBackground();
        if (result > 0) {
            // The item is taken only on a positive result, so a failed send leaves it in the
            // inventory.
            PlayerData.consumeItem(slot, 1);
            // Saved at once, so quitting without saving cannot bring the item back.
            GameMain.saveGame();
            showPagedMessage("你把" + Messages.itemNames[id] + "送了出去。");
        } else {
            showPagedMessage("赠送失败。");
        }
    }
}
