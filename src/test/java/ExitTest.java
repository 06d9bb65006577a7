/*
 * Runs boot to exit: Yes to the sound prompt turns music on, Exit opens its prompt, Up moves the
 * cursor from 2 to 1, and Fire there ends the MIDlet.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ExitTest {
    @Test
    public void yesToSoundThenExitConfirmedEndsTheMidlet() {
        Emulator.start();
        Emulator.waitFor(() -> MenuTest.on(2, 3), 10000);
        MenuTest.choose(1);
        assertTrue(MenuTest.music());
        Emulator.waitFor(() -> MenuTest.on(2, 14), 5000);
        MenuTest.choose(6);
        Emulator.key(MenuTest.UP);
        assertEquals(1, Emulator.num("menuCursor"));
        // Yes: the game ends, so no frame follows the press.
        Emulator.press(MenuTest.FIRE);
        Emulator.waitFor(Emulator::destroyed, 10000);
    }
}
