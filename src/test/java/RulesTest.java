import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Weapons, damage, the wanted level, the shop and respawn, in one new game, on foot. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RulesTest {
    static final int FIRE = -5;
    static int startX, startY;

    @BeforeClass
    public static void newGame() {
        PlayTest.newGame();
        startX = PlayTest.positions()[PlayTest.player() * 11];
        startY = PlayTest.positions()[1 + PlayTest.player() * 11];
    }

    static int health(int unit) {
        return PlayTest.units()[29 + unit * 37];
    }

    static int ped() {
        return ped(-1);
    }

    /** A living pedestrian of list 2 (which also holds the player on foot), not other; waits for one to spawn. */
    static int ped(int other) {
        int[] found = {-1};
        Emulator.waitFor(() -> {
            byte[] d = PlayTest.units();
            for (int u = ((byte[]) Emulator.get("sideHeads"))[2]; u != -1; u = d[16 + u * 37]) {
                if (u != other && u != PlayTest.player() && d[19 + u * 37] == 8 && d[29 + u * 37] > 0) found[0] = u;
            }
            return found[0] != -1;
        }, 10000);
        return found[0];
    }

    /** Puts the unit 16 px in front of the player (facing 0 right, 3 up, 6 left, 9 down) and presses fire. */
    static void fireAt(int unit) {
        int[] p = PlayTest.positions();
        int facing = PlayTest.units()[PlayTest.player() * 37];
        p[unit * 11] = p[PlayTest.player() * 11] + (facing == 0 ? 16 << 8 : facing == 6 ? -16 << 8 : 0);
        p[1 + unit * 11] = p[1 + PlayTest.player() * 11] + (facing == 9 ? 16 << 8 : facing == 3 ? -16 << 8 : 0);
        Emulator.key(FIRE); // the first press aims, the next ones shoot
    }

    @Test
    public void a_firingAtAUnitLowersItsHealth() {
        int ped = ped();
        int before = health(ped);
        for (int i = 0; i < 4 && health(ped) == before; i++) fireAt(ped);
        assertTrue(health(ped) < before);
    }

    @Test
    public void b_anEmptyClipReloadsFromTheReserve() {
        int[] ammo = (int[]) Emulator.get("ammoCounts");
        int clip = ((byte[]) Emulator.get("gameConfig"))[14];
        ammo[2] = 24 << 16 | 1; // pistol: one round in the clip, 24 in reserve
        Emulator.key(35); // '#': next weapon
        assertEquals(2, PlayTest.units()[25 + PlayTest.player() * 37]);
        for (int i = 0; i < 4 && ammo[2] != 24 << 16; i++) fireAt(ped());
        assertEquals(24 << 16, ammo[2]);
        Emulator.waitFor(() -> ammo[2] == ((24 - clip) << 16 | clip), 5000);
    }

    @Test
    public void c_aWitnessedCrimeRaisesTheWantedLevelThatDecaysBack() {
        int cop = ped();
        PlayTest.positions()[4 + cop * 11] |= 0x20; // a police officer, in sight
        Emulator.frame();
        for (int i = 0; i < 4 && Emulator.num("wantedLevel") == 0; i++) fireAt(cop);
        assertEquals(1, Emulator.num("wantedLevel"));
        // Shortens the wait: the points are put just above the level's floor.
        Emulator.set("wantedPoints", ((byte[]) Emulator.get("gameConfig"))[54] * 10 + 1);
        Emulator.waitFor(() -> Emulator.num("wantedLevel") == 0, 15000);
    }

    @Test
    public void d_aPurchaseChargesThePriceAndARefusalKeepsTheMoney() {
        int p = PlayTest.player();
        PlayTest.units()[29 + p * 37] = 50;
        Emulator.set("money", 100);
        PlayTest.positions()[p * 11] = 1340 << 8; // in the shop ring of the placeholder map (block 34)
        PlayTest.positions()[1 + p * 11] = 1795 << 8;
        Emulator.waitFor(() -> ((int[]) Emulator.get("message"))[0] == 59, 3000);
        Emulator.key(48); // '0': the shop
        assertTrue(MenuTest.on(2, 12));
        Emulator.key(FIRE); // Health, $200
        assertEquals(34, Emulator.num("refusalTextId")); // not enough money
        assertEquals(100, Emulator.num("money"));
        Emulator.set("money", 1000);
        Emulator.key(MenuTest.LEFT_SOFT); // Select: Yes/No with the price
        assertTrue((Boolean) Emulator.get("purchasePending"));
        Emulator.key(FIRE); // Yes
        assertEquals(800, Emulator.num("money"));
        assertEquals(100, health(p));
        Emulator.key(MenuTest.RIGHT_SOFT); // Back
        assertEquals(8, Emulator.num("gameState"));
    }

    @Test
    public void e_deathRespawnsThePlayer() {
        PlayTest.units()[29 + PlayTest.player() * 37] = 0;
        Emulator.waitFor(() -> ((int[]) Emulator.get("message"))[0] == 65, 3000); // Wasted
        Emulator.key(FIRE);
        Emulator.waitFor(() -> PlayTest.positions()[PlayTest.player() * 11] == startX && PlayTest.positions()[1 + PlayTest.player() * 11] == startY, 3000);
        assertEquals(100, health(PlayTest.player()));
    }

    @Test
    public void f_aBlastHurtsLessFartherAway() {
        byte[] d = PlayTest.units();
        int[] p = PlayTest.positions();
        int car = ((byte[]) Emulator.get("sideHeads"))[3], near = ped(), far = ped(near);
        PlayTest.moveTo(p[car * 11] >> 8, (p[1 + car * 11] >> 8) + 150); // out of reach (squared distance 6000)
        d[29 + near * 37] = d[30 + near * 37];
        d[29 + far * 37] = d[30 + far * 37];
        d[29 + car * 37] = 0; // the wreck blasts 27 ticks later
        Emulator.waitFor(() -> {
            p[near * 11] = p[car * 11] + (20 << 8); // squared distance 400: loses 30
            p[far * 11] = p[car * 11] - (70 << 8); // 4900: loses 8
            p[1 + near * 11] = p[1 + far * 11] = p[1 + car * 11];
            return health(near) < d[30 + near * 37];
        }, 10000);
        assertTrue(health(far) > health(near));
        assertEquals(100, health(PlayTest.player()));
    }
}
