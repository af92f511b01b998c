package unnamed;

import static org.junit.Assert.*;

import java.awt.Graphics2D;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import org.junit.Test;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

public class MessagesTest {
    /** The text the game draws (Painter.graphics), so a test can tell what a page shows. */
    private static final StringBuffer shown = new StringBuffer();

    /** The 网络 menu's message, item, backup, news and inbox entries against the stand-in. */
    @Test
    public void messageItemBackupNewsAndInboxThroughTheOnlineMenu() throws Exception {
        Phone.newGame("丙");
        Phone.freshCharacter();
        recordText();
        // Sends as 30000001, so the later switch to 30000002 reads what this account sent.
        MudClient.userId = 30000001;
        PlayerData.addItem(2);
        // An item to an account the server refuses stays in the bag; a confirmed one leaves it.
        online(4, "0");
        assertTrue(page().contains("赠送失败"));
        assertEquals(0, PlayerData.findItemSlot(2, 1));
        online(4, "30000002");
        assertTrue(page().contains("送了出去"));
        assertEquals(-1, PlayerData.findItemSlot(2, 1));
        online(1, "30000002", "明日午时比武");
        assertTrue(page().contains("短信已经发出"));
        online(5);
        assertTrue(page().contains("存档已经备份"));
        online(3);
        assertTrue(page().contains("江湖快讯"));
        // The other account's phone: its inbox shows the message, and the item waits for it.
        MudClient.userId = 30000002;
        online(2);
        assertTrue(page().contains("30000001: 明日午时比武"));
        // The pending item request succeeds, and word 16 carries item id 2.
        assertEquals(1, MudClient.checkRequestResult());
        assertEquals(2, MudClient.responseWords[16]);
    }

    /**
     * 网络 → the given row (from the map: key 3 first; else the game menu is still open on 网络);
     * fills the form that row opens, if any, and confirms it.
     */
    static void online(int row, String... form) throws Exception {
        // From the map, the menu key and then row 4 (网络). Otherwise the game menu is still open
        // with its cursor on 网络, so row 0 confirms it in place.
        if (Phone.onMap()) {
            Phone.press(GameResources.menuKey);
            pick("runGameMenu", 4);
        } else {
            pick("runGameMenu", 0);
        }
        pick("runOnlineMenu", row);
        if (form.length > 0) {
            Phone.waitFor(() -> GameMain.display.getCurrent() instanceof Form, 5000);
            Form f = (Form) GameMain.display.getCurrent();
            for (int i = 0; i < form.length; i++) {
                ((TextField) f.get(i)).setString(form[i]);
            }
            Phone.command(f, "确认");
        }
        // Sending an item first opens a list, and its first row is the one item held.
        if (row == 4) {
            pick("sendItem", 0);
        }
    }

    /** Waits until the page an online entry ends with is drawn, returns its (first page's) text and closes it. */
    static String page() throws Exception {
        Phone.waitFor(() -> Phone.inside("UiScreens", "showPagedMessage") && Phone.inside("UiScreens", "waitKey"), 10000);
        // Only the first page's text is returned, because pick cleared the buffer and later pages
        // are drawn after this read.
        String text = shown.toString();
        do {
            Phone.press(GameResources.confirmKey);
        } while (Phone.inside("UiScreens", "showPagedMessage"));
        return text;
    }

    /** Picks a row of a six-row list that the named UiScreens method waits in (upKey up, downKey down). */
    static void pick(String menu, int row) throws Exception {
        Phone.waitFor(() -> Phone.inside("UiScreens", menu) && Phone.inside("UiScreens", "waitKey")
                && !(menu.equals("runGameMenu") && Phone.inside("UiScreens", "runOnlineMenu")), 5000);
        // Cleared here so the buffer holds only what the choice draws.
        shown.setLength(0);
        // Rows 4 and 5 are reached by wrapping up from row 0. Example: row 4 takes 6 - 4 = 2
        // presses up, row 5 takes 1, and row 2 takes 2 presses down.
        for (int i = 0; i < (row > 3 ? 6 - row : row); i++) {
            Phone.press(row > 3 ? GameResources.upKey : GameResources.downKey);
        }
        Phone.press(GameResources.confirmKey);
    }

    /** Swaps Painter.graphics for one that draws the same and also keeps every string drawn. */
    static void recordText() {
        J2SEMutableImage image = (J2SEMutableImage) ((J2SEDisplayGraphics) Painter.graphics).getImage();
        Graphics2D g = (Graphics2D) image.getImage().getGraphics();
        // Clips to the whole image, so every drawString is drawn as well as recorded.
        g.setClip(0, 0, image.getWidth(), image.getHeight());
        Painter.graphics = new J2SEDisplayGraphics(g, image) {
            public void drawString(String s, int x, int y, int anchor) {
                shown.append(s).append('\n');
                super.drawString(s, x, y, anchor);
            }
        };
        // The new graphics object starts at the origin with the game's large font, so the text
        // drawn through it looks the same.
        Painter.graphics.translate(0, 0);
        Painter.graphics.setFont(GameResources.largeFont);
    }
}
