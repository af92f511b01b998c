/*
 * Drives a new game through the emulated phone and checks that key 0 grants a bonus on the map
 * while another key leaves the totals alone.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

public class KeyZeroTest {
    // Releasing key 0 adds 200 money, 5000 experience and 5000 potential; another key adds nothing.
    @Test
    public void releasingKeyZeroAddsMoneyExperienceAndPotential() throws Exception {
        Phone.newGame("周九");
        // freshCharacter zeroes money, experience and potential, so the asserted values are
        // exactly what the key added.
        Phone.freshCharacter();
        Phone.press(Canvas.KEY_NUM0);
        assertEquals(200, PlayerData.money);
        assertEquals(5000, PlayerData.experience);
        assertEquals(5000, PlayerData.potential);
        Phone.press(Canvas.KEY_NUM1);
        assertEquals(200, PlayerData.money);
        assertEquals(5000, PlayerData.experience);
        assertEquals(5000, PlayerData.potential);
        // Neither key opens a screen of its own: the game loop is still idle on the map.
        assertTrue(Phone.onMap());
    }
}
