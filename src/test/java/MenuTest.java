/*
 * Drives the title menus through Emulator and knows which screen shows from the pair gameState and
 * screenMode. All tests share one emulator and run in name order, so each test relies on the
 * screen and music setting the one before it left. The helpers read the game's statics rather than
 * the screen.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Boot and the title menus, in one emulator: each test after the second starts and ends on main menu 14. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    /**
     * Canvas game key codes as listed in Emulator.
     */
    static final int UP = -1, DOWN = -2, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    static boolean on(int gameState, int screenMode) {
        return Emulator.num("gameState") == gameState && Emulator.num("screenMode") == screenMode;
    }

    /** Moves the cursor of the shown menu to the item, then fires it. */
    static void choose(int item) {
        while (Emulator.num("menuCursor") != item) Emulator.key(DOWN);
        // Fire only after the loop, so the item chosen is the one the cursor stopped on.
        Emulator.key(FIRE);
    }

    static boolean music() {
        // Index 0 holds the music setting, as the sound prompt and menu item 5 both flip it.
        return ((boolean[]) Emulator.get("checkedFlags"))[0];
    }

    @Test
    public void a_bootLoadsAndAsksForSound() {
        Emulator.start();
        Emulator.waitFor(() -> on(2, 3), 10000);
        // Loading has finished at 96 once the sound prompt shows.
        assertEquals(96, Emulator.num("loadProgress"));
        assertNotNull(Emulator.get("gameConfig"));
    }

    @Test
    public void b_noTurnsMusicOffAndOpensTheMainMenu() {
        choose(2);
        Emulator.waitFor(() -> on(2, 14), 5000);
        assertFalse(music());
        // The main menu opens with its cursor on item 1.
        assertEquals(1, Emulator.num("menuCursor"));
    }

    @Test
    public void c_upDownAndFireMoveThroughTheMenu() {
        Emulator.key(DOWN);
        assertEquals(2, Emulator.num("menuCursor"));
        Emulator.key(UP);
        Emulator.key(UP);
        // The cursor wraps: Up from item 1 lands on item 6, and Down from 6 back on 1.
        assertEquals(6, Emulator.num("menuCursor"));
        Emulator.key(DOWN);
        assertEquals(1, Emulator.num("menuCursor"));
        choose(2);
        // Item 2 opens screen 6, and the right soft key returns to menu 14.
        assertTrue(on(2, 6));
        Emulator.key(RIGHT_SOFT);
        assertTrue(on(2, 14));
    }

    @Test
    public void d_helpAndAboutPageForwardAndBack() {
        choose(2);
        Emulator.key(LEFT_SOFT);
        Emulator.key(LEFT_SOFT);
        // The left soft key pages forward: two presses leave Help on page 2 but About on page 1.
        assertEquals(2, Emulator.num("screenPage"));
        Emulator.key(RIGHT_SOFT);
        assertTrue(on(2, 14));
        choose(4);
        assertTrue(on(2, 7));
        Emulator.key(LEFT_SOFT);
        Emulator.key(LEFT_SOFT);
        assertEquals(1, Emulator.num("screenPage"));
        Emulator.key(RIGHT_SOFT);
        assertTrue(on(2, 14));
    }

    @Test
    public void e_musicItemTogglesOnAndOff() {
        // Music was off since test b, so this turn of item 5 sets it on and the next Fire off.
        choose(5);
        assertTrue(music());
        Emulator.key(FIRE);
        assertFalse(music());
    }

    @Test
    public void f_moreGamesOpensAndReturns() {
        choose(3);
        assertTrue(on(2, 13));
        // Down keeps screen 13 open; only the right soft key closes it.
        Emulator.key(DOWN);
        assertTrue(on(2, 13));
        Emulator.key(RIGHT_SOFT);
        assertTrue(on(2, 14));
    }

    @Test
    public void g_exitAsksAndNoReturns() {
        choose(6);
        assertTrue(on(2, 0));
        // The exit prompt opens on item 2, so Fire here answers No and the MIDlet stays alive.
        assertEquals(2, Emulator.num("menuCursor"));
        Emulator.key(FIRE);
        assertTrue(on(2, 14));
        assertFalse(Emulator.destroyed());
    }
}
