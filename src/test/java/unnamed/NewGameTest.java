package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Method;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import org.junit.Test;

public class NewGameTest {
    // The form (OK without a role name keeps it open), the refused activation, the first-run screens, town map 0.
    @Test
    public void firstRunReachesTheTownMap() throws Exception {
        // Starts the server and the MIDlet itself, rather than through newGame, to test the form
        // before the first run completes.
        Phone.startServer();
        Phone.start();
        Phone.accountForm("12345678", "4321", "", "确认");
        Form form = (Form) GameMain.display.getCurrent();
        // done stays false: an OK with an empty role name keeps the dialog open.
        assertFalse(dialog(form).done);
        assertTrue(Phone.inside("GameMain", "initAccount"));
        Phone.accountForm("12345678", "4321", "张三", "确认");
        for (int i = 0; i < 200 && !Phone.onMap(); i++) {
            Phone.press(GameResources.confirmKey);
        }
        assertTrue(Phone.onMap());
        assertEquals(0, GameMain.mapView.mapId);
        // The only exchange was the activation request (command 13) with the role name; word 5 = 0 refused it.
        assertEquals(13, MudClient.responseWords[6]);
        // Request word 16 holds the role name's first character plus 100.
        assertEquals('张' + 100, MudClient.requestWords[16]);
        assertEquals(0, MudClient.responseWords[5]);
    }

    private static AccountDialog dialog(Displayable d) throws Exception {
        // Displayable has no public getter for its listener.
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        listener.setAccessible(true);
        return (AccountDialog) listener.invoke(d);
    }
}
