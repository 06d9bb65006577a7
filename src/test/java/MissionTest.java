import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Mission 0 in one new game: start and dialog, failure, completion and the ending, then a cheat key. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MissionTest {
    static int[] message() {
        return (int[]) Emulator.get("message");
    }

    static void framesUntil(java.util.function.BooleanSupplier done) {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) Emulator.frame();
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void a_walkingOntoTheMarkerStartsTheMissionAndItsDialog() {
        PlayTest.newGame();
        // let the first district name (a status line, checked every 32 frames) come and go
        framesUntil(() -> Emulator.num("lastDistrict") == 1 && message()[0] < 0);
        PlayTest.moveTo(1672, 1590); // just south of the marker, rect 0 of block 29 at (1660, 1550)
        Emulator.press(MenuTest.UP);
        framesUntil(() -> Emulator.num("levelIndex") == 0);
        Emulator.release(MenuTest.UP);
        Emulator.frame();
        // dialog (type 0): text 1 of the mission bank "/mt", speaker 0, two pages
        assertArrayEquals(new int[] {1, 0, 0, 1}, message());
        assertEquals(0xFFFFFF, Emulator.pixel(4, 124)); // the white triangle: Fire continues
        // wrapped at 120 px: "about" would pass the width, so it starts the next line
        assertTrue(((String) Emulator.get("statusText")).contains("\nbeen talking to the cops\nabout "));
        assertNotNull(Emulator.get("altTextBank"));
        assertEquals(2, Emulator.num("pageCount"));
        Emulator.key(MenuTest.FIRE);
        assertEquals(1, Emulator.num("pageIndex"));
        Emulator.key(MenuTest.RIGHT_SOFT);
        // the script goes on: a 120 s timer, then "go to rect 1 of block 28"
        assertEquals(1, Emulator.num("missionMode"));
        assertTrue(Emulator.num("missionTimer") > 100000);
    }

    @Test
    public void b_whenTheTimeRunsOutTheMissionFailsWithTheCheckpointMoneyAndRestarts() {
        Emulator.set("money", 999);
        Emulator.set("missionTimer", 1);
        framesUntil(() -> message()[0] == 104); // "Mission failed"
        assertEquals(20, Emulator.num("money"));
        assertEquals(-1, Emulator.num("levelIndex"));
        // the player still stands on the marker: once the box closes the mission starts again
        framesUntil(() -> Emulator.num("levelIndex") == 0 && message()[0] == 1);
        Emulator.key(MenuTest.RIGHT_SOFT);
        assertEquals(1, Emulator.num("missionMode"));
    }

    @Test
    public void c_aPlayerWhoDiesAsTheScriptEndsFailsTheMissionAndCanStartItAgain() {
        PlayTest.moveTo(1340, 1340); // inside rect 1 of block 28
        framesUntil(() -> Emulator.num("missionMode") == 8);
        int flags = ((byte[]) Emulator.get("levelFlags"))[0];
        PlayTest.units()[29 + Emulator.num("focusUnit") * 37] = 0;
        // side 2 is updated from its head and the player is its tail: the frame that releases the
        // target still finds him alive; he dies in the next one, once the script has passed its end
        Emulator.waitFor(() -> Emulator.num("focusUnit") == -1, 5000);
        PlayTest.units()[29 + PlayTest.player() * 37] = 0;
        framesUntil(() -> message()[0] == 66); // "Wasted", the mission failed
        assertEquals(-1, Emulator.num("levelIndex"));
        assertEquals(flags, ((byte[]) Emulator.get("levelFlags"))[0]);
        assertEquals(20, Emulator.num("money"));
        Emulator.key(MenuTest.FIRE);
        framesUntil(() -> PlayTest.units()[29 + PlayTest.player() * 37] == 100);
        // back on the marker the mission starts again
        PlayTest.moveTo(1672, 1590);
        Emulator.press(MenuTest.UP);
        framesUntil(() -> Emulator.num("levelIndex") == 0 && message()[0] == 1);
        Emulator.release(MenuTest.UP);
        Emulator.key(MenuTest.RIGHT_SOFT);
        assertEquals(1, Emulator.num("missionMode"));
    }

    @Test
    public void c_killingTheTargetPaysTheRewardMarksTheMissionDoneAndShowsTheEnding() {
        PlayTest.moveTo(1340, 1340); // inside rect 1 of block 28
        framesUntil(() -> Emulator.num("missionMode") == 8);
        int target = Emulator.num("focusUnit");
        ((byte[]) Emulator.get("unitData"))[29 + target * 37] = 0;
        framesUntil(() -> Emulator.num("levelIndex") == -1);
        assertEquals(103, message()[0]); // "Mission complete", "+ $" endState
        assertEquals(50, Emulator.num("endState"));
        assertEquals(70, Emulator.num("money"));
        assertEquals(2, ((byte[]) Emulator.get("levelFlags"))[0] & 3);
        framesUntil(() -> MenuTest.on(2, 7));
        assertEquals(2, Emulator.num("endingPhase"));
        Emulator.key(MenuTest.LEFT_SOFT);
        assertEquals(8, Emulator.num("gameState"));
        assertEquals(0, Emulator.num("endingPhase"));
    }

    @Test
    public void d_theCheatCodeThenKey5Adds10000() {
        int money = Emulator.num("money");
        for (int key : new int[] {42, 51, 57, 55}) Emulator.key(key); // * 3 9 7: key bits 10, 3, 9, 7
        Emulator.key(53);
        assertEquals(money + 10000, Emulator.num("money"));
    }
}
