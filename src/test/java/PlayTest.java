/*
 * Plays one new game through Emulator, in name order, each test starting from the state the last
 * one left, mostly play with gameState 8. Units are read in place: unitPositions holds 11 ints per
 * unit, with x and y as world pixels shifted left by 8, and unitData 37 bytes per unit, byte 29
 * being health. Lists of units start at sideHeads and are walked through byte 16 until -1.
 * Changing these arrays moves or hurts units on the next frame.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** New game, play, the pause menu, the map, save and Continue, in one emulator and in this order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    /**
     * ACTION is the code of digit key 0.
     */
    static final int RIGHT = -4, ACTION = 48;

    /** Boots, answers the sound prompt with No and starts a new game from main menu 14. */
    static void newGame() {
        Emulator.start();
        Emulator.waitFor(() -> MenuTest.on(2, 3), 10000);
        MenuTest.choose(2);
        Emulator.waitFor(() -> MenuTest.on(2, 14), 5000);
        MenuTest.choose(1);
        // gameState 8 is play.
        Emulator.waitFor(() -> Emulator.num("gameState") == 8, 5000);
    }

    static int player() {
        return Emulator.num("playerIndex");
    }

    static int[] positions() {
        return (int[]) Emulator.get("unitPositions");
    }

    static byte[] units() {
        return (byte[]) Emulator.get("unitData");
    }

    /** Puts the player's unit at world pixel (x, y). */
    static void moveTo(int x, int y) {
        // Pixel 1680 is stored as 1680 << 8 = 430080; the low 8 bits are a fraction of a pixel.
        positions()[player() * 11] = x << 8;
        positions()[player() * 11 + 1] = y << 8;
    }

    @Test
    public void a_newGameStartsPlayWithAPlayer() {
        newGame();
        assertTrue(player() >= 0);
        // A new game starts with full health 100 and 20 in money.
        assertEquals(100, units()[29 + player() * 37]);
        assertEquals(20, Emulator.num("money"));
    }

    @Test
    public void b_anArrowKeyHeldMovesThePlayer() {
        int x = positions()[player() * 11];
        Emulator.press(RIGHT);
        Emulator.sleep(1000);
        Emulator.release(RIGHT);
        // Held for a second, the player must have moved more than 20 pixels, 5120 in stored units.
        assertTrue(positions()[player() * 11] > x + (20 << 8));
        assertNotEquals(0xFFFFFF, Emulator.pixel(4, 124)); // no dialog, no continue triangle
    }

    @Test
    public void c_thePlayerEntersAndLeavesACar() {
        int walker = player();
        // The head of list 3 is a car the player can enter.
        int car = ((byte[]) Emulator.get("sideHeads"))[3];
        // Stands the player 30 pixels below the car, within reach of ACTION.
        moveTo(positions()[car * 11] >> 8, (positions()[car * 11 + 1] >> 8) + 30);
        Emulator.key(ACTION);
        // Inside the car the player index becomes the car's unit; a second ACTION hands it back to
        // the walker.
        Emulator.waitFor(() -> player() == car, 5000);
        Emulator.key(ACTION);
        Emulator.waitFor(() -> player() == walker, 5000);
    }

    @Test
    public void d_trafficDrivesAlongTheRoads() {
        // on the road at the top of the start block, in view of the block above
        moveTo(1680, 1590);
        int[] car = {-1};
        Emulator.waitFor(() -> {
            byte[] units = units();
            // Keeps the last unit of list 3 whose byte 19 is 6, the kind of unit this test treats
            // as traffic.
            for (byte u = ((byte[]) Emulator.get("sideHeads"))[3]; u != -1; u = units[16 + u * 37]) {
                if (units[19 + u * 37] == 6) car[0] = u;
            }
            return car[0] >= 0;
        }, 10000);
        int x = positions()[car[0] * 11], y = positions()[car[0] * 11 + 1];
        // Only a change of either coordinate within 2 s is required, not a direction.
        Emulator.waitFor(() -> positions()[car[0] * 11] != x || positions()[car[0] * 11 + 1] != y, 2000);
    }

    @Test
    public void d_trafficTurnsWithinTwelveHeadings() {
        moveTo(1680, 1590);
        byte[] units = units();
        int[] car = {-1};
        Emulator.waitFor(() -> {
            for (byte u = ((byte[]) Emulator.get("sideHeads"))[3]; u != -1; u = units[16 + u * 37]) {
                // Minus binds tighter than >>, so the distance is taken in stored units, then
                // turned into pixels.
                int dx = positions()[u * 11] - positions()[player() * 11] >> 8, dy = positions()[u * 11 + 1] - positions()[player() * 11 + 1] >> 8;
                // Squared distance above 4000 means farther than about 63 pixels from the player.
                if (units[19 + u * 37] == 6 && units[2 + u * 37] == 2 && dx * dx + dy * dy > 4000) car[0] = u;
            }
            return car[0] >= 0;
        }, 10000);
        units[8 + car[0] * 37] = 11; // one heading above any wanted heading (0, 3, 6 or 9): it turns back
        for (int i = 0; i < 5; i++) {
            Emulator.frame();
            // After each of five frames the heading must stay in 0 to 11.
            assertTrue(units[8 + car[0] * 37] >= 0 && units[8 + car[0] * 37] < 12);
        }
    }

    @Test
    public void e_thePauseMenuOpensAndResumes() {
        Emulator.key(MenuTest.LEFT_SOFT);
        // The left soft key opens pause menu screen 10, where Fire on the first item resumes play.
        assertTrue(MenuTest.on(2, 10));
        Emulator.key(MenuTest.FIRE);
        assertEquals(8, Emulator.num("gameState"));
    }

    @Test
    public void f_theMapOpensAndCloses() {
        Emulator.key(MenuTest.LEFT_SOFT);
        MenuTest.choose(3);
        // Item 3 of the pause menu opens the map, gameState 4.
        assertEquals(4, Emulator.num("gameState"));
        // the block drawn from the terrain colours: road grey in its top-left corner
        int[] pixel = new int[1];
        ((javax.microedition.lcdui.Image) Emulator.get("backBuffer")).getRGB(pixel, 0, 1, 0, 0, 1, 1);
        // getRGB gives ARGB, so the grey 0xAAAAAA comes with alpha FF.
        assertEquals(0xFFAAAAAA, pixel[0]);
        Emulator.key(MenuTest.RIGHT_SOFT);
        assertTrue(MenuTest.on(2, 10));
        // The first right soft key goes back to the pause menu, the second to play.
        Emulator.key(MenuTest.RIGHT_SOFT);
        assertEquals(8, Emulator.num("gameState"));
    }

    @Test
    public void g_quitToTheMenuSavesAndContinueRestoresTheMoney() {
        Emulator.set("money", 1234);
        Emulator.key(MenuTest.LEFT_SOFT);
        // Item 6 then item 1 leave play and reach screen 15, which appears once a save exists.
        MenuTest.choose(6);
        MenuTest.choose(1);
        assertTrue(MenuTest.on(2, 15));
        // Zeroed so that only Continue loading the save can bring 1234 back; RMS lives in memory
        // for this JVM.
        Emulator.set("money", 0);
        MenuTest.choose(2);
        Emulator.waitFor(() -> Emulator.num("gameState") == 8, 5000);
        assertEquals(1234, Emulator.num("money"));
    }

    @Test
    public void h_newGameOverASaveAsksFirst() {
        Emulator.key(MenuTest.LEFT_SOFT);
        MenuTest.choose(6);
        MenuTest.choose(1);
        MenuTest.choose(1);
        assertTrue(MenuTest.on(2, 2));
        // New game over a save asks first, with the cursor on item 2, so Fire declines and the
        // save and its money stay.
        assertEquals(2, Emulator.num("menuCursor"));
        Emulator.key(MenuTest.FIRE);
        assertTrue(MenuTest.on(2, 15));
        assertEquals(1234, Emulator.num("money"));
    }
}
