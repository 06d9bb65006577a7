import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {

    // -------------------------------------------------------
    // Rendering
    // -------------------------------------------------------
    public static Graphics graphics;

    // -------------------------------------------------------
    // Game state & loop
    // -------------------------------------------------------
    public static boolean paused;
    public static int deltaTime;
    public static int loadingScreenCounter;
    public static long now;
    public static byte gameState;
    public static long frameCount;
    public static int[] stats;
    public static int bossBonus;
    public static boolean running = true;
    public static boolean HIT = false;
    public static boolean USEAUDIO = false;
    public static boolean LOADING = true;
    public static boolean REPAINT;
    public static boolean U_UPDATE;
    public static byte[] WS;
    public static byte[] SRC;
    public static boolean SOUND;
    public static boolean isMenuOpen = false;
    public static boolean isLoaded = true;

    public static byte[][] tileSetData;

    public static Player music;

    public static final int[][] WSTAB = {{100, 30}, {100, 31}, {100, 2}, {100, 3}, {100, 4}, {100, 5}, {100, 6},
            {100, 7}, {100, 8}, {100, 9}, {100, 10}, {100, 11}};

    // -------------------------------------------------------
    // PNG file signature and IHDR chunk tag
    // -------------------------------------------------------
    public static final byte[] FDATA = {
            (byte) 137, 80, 78, 71, 13, 10, 26, 10
    };
    public static final byte[] IHDR = {73, 72, 68, 82};

    // -------------------------------------------------------
    // Waypoints / paths / spawn tables
    // -------------------------------------------------------
    public static int[][] TMAP;
    public static short[][] propSpawns;
    public static short[][] chestSpawns;
    public static short[][] spawnPoints;

    public static byte playerUnit;
    public static byte hiddenUnit;
    public static byte targetUnit;
    public static byte selectedUnit;
    public static int difficulty;
    public static int activeGroup;
    public static final int[] neighborIds;
    public static final int[] levelData;
    public static int cameraX;
    public static int cameraY;
    public static int cameraTargetX;
    public static int cameraTargetY;
    public static byte lockedUnit;

    // -------------------------------------------------------
    // Unit pool
    // -------------------------------------------------------
    public static byte[] freeSlots;
    public static int freeSlotCount;
    public static byte[] sideHeads;
    public static byte[] slotCounts;
    public static byte[] eliteCounts;

    // -------------------------------------------------------
    // Spawn timers
    // -------------------------------------------------------
    public static int nextFlyerTimer;
    public static int nextWaveTimer;
    public static int budgetTimer;
    public static int flyerLimit;
    public static int waveLimit;
    public static int elitePercent;

    // -------------------------------------------------------
    // Tiles and map
    // -------------------------------------------------------
    public static byte[] DEPTH;
    public static byte[] tileCells;
    public static byte[] tileAlpha;
    public static int floorSize;
    public static int floorH;
    public static int floorArea;
    public static int floorPixelWidth;
    public static int floorPixelHeight;
    public static byte[] MAP;
    public static int mapColumns;
    public static int mapRows;
    public static int mapCells;
    public static int mapAttribute;
    public static int worldWidth;
    public static int worldHeight;

    // -------------------------------------------------------
    // Draw lists
    // -------------------------------------------------------
    public static byte[] drawListHeads;
    public static short[] drawListNext;
    public static byte[] drawListUnits;

    // -------------------------------------------------------
    // Random
    // -------------------------------------------------------
    public static Random random;

    public static final int[] spawnRanges;
    public static byte[] ANIM;
    public static byte[] UNIT;
    public static int[] UNIT_DATA;

    /**
     * Takes a unit slot from the free stack and links it at the head of the given side's list.
     * Returns -1 if no slot is free.
     */
    private static byte allocSlot(int side) {
        if (freeSlotCount <= 0) {
            return -1;
        }
        // freeSlots is a stack with its top at freeSlotCount - 1. The taken entry is reset to -1,
        // so only indices below freeSlotCount hold free units.
        freeSlotCount--;
        slotCounts[side]++;
        byte unit = freeSlots[freeSlotCount];
        freeSlots[freeSlotCount] = -1;
        // Link the new unit in front of the old head: its next (offset 16) becomes the old head,
        // and the old head's previous (offset 15) becomes the new unit.
        UNIT[16 + unit * 37] = sideHeads[side];
        sideHeads[side] = unit;
        if (UNIT[16 + unit * 37] != -1) {
            UNIT[15 + UNIT[16 + unit * 37] * 37] = unit;
        }
        return unit;
    }

    /**
     * Unlinks a unit from the given side's list and returns its slot to the free stack.
     */
    private static void releaseSlot(int side, byte unit) {
        // Clear every global reference to this unit first, so that none of them points at the slot
        // once it is reused.
        if (unit == targetUnit) {
            targetUnit = -1;
        }
        if (unit == selectedUnit) {
            selectedUnit = -1;
        }
        if (unit == lockedUnit) {
            lockedUnit = -1;
        }
        // The unit must be in the list of this side. Unlinking it from another side's list would
        // corrupt both lists and slotCounts.
        if (unit == sideHeads[side]) {
            sideHeads[side] = UNIT[16 + unit * 37];
            if (sideHeads[side] != -1) {
                UNIT[15 + sideHeads[side] * 37] = -1;
            }
        } else {
            // A middle or tail node: prev.next becomes next, and next.prev becomes prev when there
            // is a next.
            UNIT[16 + UNIT[15 + unit * 37] * 37] = UNIT[16 + unit * 37];
            if (UNIT[16 + unit * 37] != -1) {
                UNIT[15 + UNIT[16 + unit * 37] * 37] = UNIT[15 + unit * 37];
            }
        }
        resetUnit(unit);
        slotCounts[side]--;
        freeSlots[freeSlotCount] = unit;
        freeSlotCount++;
    }

    /**
     * Finds the unit of the given side nearest to the player, closer than maxDistance.
     * Once a visible unit with flag 0x800 is found, only units with that flag are considered.
     * Returns -1 if none is found.
     */
    private static byte pickNearest(int side, int maxDistance) {
        byte curr = sideHeads[side];
        byte closest = -1;
        int bestDistance = maxDistance;
        int flaggedOnly = 0;
        while (curr != -1) {
            if ((UNIT_DATA[4 + curr * 11] & 4) == 0 && UNIT[2 + curr * 37] != 4) {
                if ((UNIT_DATA[4 + curr * 11] & 0x800) == 0 && flaggedOnly != 0) {
                    curr = UNIT[16 + curr * 37];
                    continue;
                }
                int distance = unitDistance(curr, playerUnit);
                if (flaggedOnly == 0 && (UNIT_DATA[4 + curr * 11] & 0x800) != 0 && isObjectVisible(curr) && distance > 0) {
                    flaggedOnly = 1;
                    bestDistance = maxDistance;
                    closest = -1;
                }
                // A distance of 0 or less is never picked, and neither is a unit at exactly
                // maxDistance.
                if (distance > 0 && distance < bestDistance) {
                    bestDistance = distance;
                    closest = curr;
                }
            }
            curr = UNIT[16 + curr * 37];
        }
        return closest;
    }

    /**
     * Returns true if unit BD lies on the side of unit AD given by facing direction AE (0–11),
     * tested as a half-plane on the offset between them.
     */
    private static boolean isInDirection(byte AD, byte BD, int AE) {
        int dx, dy;

        dx = UNIT_DATA[0 + BD * 11] - UNIT_DATA[0 + AD * 11];
        dy = UNIT_DATA[1 + BD * 11] - UNIT_DATA[1 + AD * 11];

        // The boundaries use a slope of 2 (dy against dx). For example, with AE 1 and an offset of
        // (1, 1), 1 < 2 holds, so the test is true. A point exactly on a boundary fails both
        // opposite tests, and any AE outside 0–11 returns false.
        switch (AE) {
            case 0:
                if (dx > 0) return true;
                break;
            case 1:
                if (dy < 2 * dx) return true;
                break;
            case 2:
                if (2 * dy < dx) return true;
                break;
            case 3:
                if (dy < 0) return true;
                break;
            case 4:
                if (2 * dy < -dx) return true;
                break;
            case 5:
                if (dy < -2 * dx) return true;
                break;
            case 6:
                if (dx < 0) return true;
                break;
            case 7:
                if (dy > 2 * dx) return true;
                break;
            case 8:
                if (2 * dy > dx) return true;
                break;
            case 9:
                if (dy > 0) return true;
                break;
            case 10:
                if (2 * dy > -dx) return true;
                break;
            case 11:
                if (dy > 2 * -dx) return true;
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Finds the best target in front of the attacker, nearer to the player than maxDistance.
     * The selection mode (0–3) is raised as better-ranked candidates are found.
     */
    private static byte pickTarget(byte attacker, int mode, int maxDistance) {
        byte best = -1;
        int bestDistance = maxDistance;
        int currentMode = mode;
        byte facing = UNIT[0 + attacker * 37];
        int firstSide;
        int step;
        int endSide;

        if (UNIT[19 + attacker * 37] == 3) {
            firstSide = 3;
            step = -1;
            endSide = 1;
        } else {
            firstSide = 2;
            step = 1;
            endSide = 4;
        }

        for (int side = firstSide; side != endSide; side += step) {
            for (byte target = sideHeads[side]; target != -1; target = UNIT[16 + target * 37]) {
                if (UNIT[29 + target * 37] > 0 && target != attacker) {
                    int flags = UNIT_DATA[4 + target * 11];
                    // At difficulty 0, targets with flag 0x20 are skipped once the current best is
                    // a target without that flag.
                    if (difficulty != 0 || (flags & 0x20) == 0 || best == -1 || (UNIT_DATA[4 + best * 11] & 0x20) != 0) {
                        int heavy = UNIT[2 + target * 37] != 11 && UNIT[2 + target * 37] != 10 && UNIT[2 + target * 37] != 8 ? 0 : 1;
                        // The cases fall through. Mode 0 accepts every target. Mode 1 accepts
                        // heavy, 0x20 or 0x800 targets. Mode 2 accepts 0x20 or 0x800 targets, and
                        // mode 3 only 0x800 targets. Finding a target can only tighten the mode.
                        switch (currentMode) {
                            case 0:
                                break;
                            case 1:
                                if (heavy != 0) {
                                    break;
                                }
                            case 2:
                                if ((flags & 0x20) != 0) {
                                    break;
                                }
                            case 3:
                                if ((flags & 0x800) == 0) {
                                    continue;
                                }
                                break;
                            default:
                                continue;
                        }
                        int distance;
                        if (isInDirection(attacker, target, facing) && (distance = unitDistance(target, playerUnit)) > 0
                                && distance < maxDistance && (distance < bestDistance || heavy != 0)) {
                            if (difficulty != 0 && (flags & 0x20) != 0) {
                                currentMode = 2;
                            } else if ((flags & 0x800) != 0) {
                                currentMode = 3;
                            } else if (heavy != 0) {
                                currentMode = 1;
                            }
                            bestDistance = distance;
                            best = target;
                        }
                    }
                }
            }
            if (best != -1) {
                return best;
            }
        }
        return best;
    }

    /**
     * Counts the spawn timers down by the frame time and runs the spawners when they expire.
     */
    private static void updateTimers() {
        nextFlyerTimer -= deltaTime;
        if (nextFlyerTimer <= 0) {
            // Each spawner runs at most three times per expiry, and stops at its first false
            // result.
            for (int i = 0; i < 3 && trySpawnEnemy(); i++) {}
            nextFlyerTimer = 500 + randomRange(0, 500);
        }
        nextWaveTimer -= deltaTime;
        if (nextWaveTimer <= 0) {
            for (int i = 0; i < 3 && trySpawnWave(); i++) {}
            nextWaveTimer = 300 + randomRange(0, 1000);
        }
        budgetTimer -= deltaTime;
        // budgetTimer cycles from +N*1000 down to -N*1000, where N = WS[48 + difficulty]. Elites
        // may spawn only while it is positive. For example, with N 5 that is the first 5000 of
        // every 10000 time units.
        if (budgetTimer < -WS[48 + difficulty] * 1000) {
            budgetTimer = WS[48 + difficulty] * 1000;
        }
    }

    /**
     * Spawns one side-2 unit at a random spawn point of a neighbouring map cell that is out of view.
     */
    private static boolean trySpawnEnemy() {

        if ((flyerLimit - slotCounts[2]) <= 0) return false;

        int attempts = 0;
        int pick = randomRange(0, 4);

        // neighborIds and levelData share the same index. If the neighbour has no spawn points,
        // activeGroup's points are used instead, still offset from the block levelData[pick].
        int group = neighborIds[pick];
        if (spawnPoints[group] == null) {
            group = activeGroup;
            if (spawnPoints[group] == null) return false;
        }
        int baseX = tileToPixelX(levelData[pick]) << 8;
        int baseY = tileToPixelY(levelData[pick]) << 8;
        int pointCount;
        if ((pointCount = spawnPoints[group].length / 2) == 0) return false;

        int point = randomRange(0, pointCount);
        int distance;
        // Starting after a random point, each point is tried at most once. A point is rejected
        // when it is inside the view, has a negative cost, or is at least spawnRanges[2] away.
        do {
            point++;
            point %= pointCount;
            distance = tileCostAt(playerUnit, getWaypointX(group, point) + baseX, getWaypointY(group, point) + baseY);
        } while (attempts++ < pointCount
                && (isInsideView(getWaypointX(group, point) + baseX, getWaypointY(group, point) + baseY)
                || distance < 0 || distance >= spawnRanges[2]));

        if (attempts >= pointCount) return false;

        int x = getWaypointX(group, point) + baseX;
        int y = getWaypointY(group, point) + baseY;

        // Checking slotCounts[2] != 0 avoids dividing by zero. For example, 2 elites among 10
        // units is 20%, which allows another elite when elitePercent is 25.
        boolean elite = budgetTimer > 0 && slotCounts[2] != 0 && eliteCounts[0] * 100 / slotCounts[2] <= elitePercent;
        // Offsets are in 8.8 fixed point, so this jitter spans roughly -3 to +4 pixels.
        int spawnX = x + randomRange(-768, 1024);
        int spawnY = y + randomRange(-768, 1024);
        byte unit;
        if ((unit = allocSlot(2)) == -1) return false;
        initUnit(unit, spawnX, spawnY, elite, 6);
        // Maps 30–80 onto 1–3. For example, 50 gives 200 / 100 = 2.
        UNIT[6 + unit * 37] = (byte) ((randomRange(30, 80) << 2) / 100);
        setWaypoint(unit, group, point);
        UNIT[0 + unit * 37] = (byte) (randomRange(0, 4) << 2);
        return false;
    }

    /**
     * Sets up a freshly allocated side-2 unit; elite units get a rank from the difficulty,
     * others a random rank from the WS table.
     */
    private static void initUnit(byte unit, int x, int y, boolean elite, int anim) {
        int speed = -1;
        if (elite) speed = 0;
        // spawnUnit takes whole pixels, so the 8.8 position is shifted down.
        spawnUnit(unit, (byte) 8, x >> 8, y >> 8, (short) 3, 0, speed, (byte) 1, 1, 35, anim);
        if (elite) {
            UNIT_DATA[4 + unit * 11] |= 0x20;
            if (difficulty < 3) UNIT[25 + unit * 37] = 1;
            else if (difficulty == 3) UNIT[25 + unit * 37] = 2;
            else UNIT[25 + unit * 37] = 4;
            if (difficulty > 0) UNIT[2 + unit * 37] = 8;
            UNIT[27 + unit * 37] = (byte) (UNIT[25 + unit * 37] - 1);
            return;
        }
        int chance = randomRange(0, 100);
        byte rank = 0;
        // A cumulative-weight walk over WS[36..]: the rank is the first entry whose running sum
        // exceeds chance. For example, with weights 50 and 30, a chance of 60 yields magnitude 1.
        // The weights must sum past 99, or the loop reads beyond them.
        while (chance >= 0) {
            chance -= WS[36 + rank];
            rank++;
        }
        byte magnitude = (byte) (rank - 1);
        UNIT[25 + unit * 37] = magnitude;
        // About 5% of units (25% × 20%) get magnitude - 1 at offset 27. The rest of that 25% get
        // randomRange(6, 7).
        if (randomRange(0, 100) < 25) {
            if (randomRange(0, 100) < 20) {
                UNIT[27 + unit * 37] = (byte) (magnitude - 1);
                return;
            }
            UNIT[27 + unit * 37] = (byte) randomRange(6, 7);
        }
    }

    /**
     * Spawns one side-3 unit on the path node of a neighbouring map cell nearest to the player.
     * Returns true when the attempt failed and may be retried.
     */
    private static boolean trySpawnWave() {
        if ((waveLimit - slotCounts[3]) > 0) {
            int cell = levelData[randomRange(0, 4)];
            if (TMAP != null && TMAP[cell] != null) {
                int nodeCount;
                if ((nodeCount = TMAP[cell].length / 7) == 0) return false;
                // Large starting value, so that any positive cost is lower.
                int bestDistance = 268435455;
                int bestNode = -1;
                for (int n = 0; n < nodeCount; n++) {
                    int distance;
                    if ((distance = tileCostAt(playerUnit, getPathNodeX(cell, n), getPathNodeY(cell, n))) < bestDistance && distance > 0) {
                        bestDistance = distance;
                        bestNode = n;
                    }
                }
                int node = bestNode;
                // Returning true here makes updateTimers retry with another neighbouring block.
                if (bestNode == -1) return true;
                int hp = 35;
                int level = 1;
                if (randomRange(0, 10) > 7) {
                    level = 2;
                    hp = 40;
                }
                // The elite test here uses <, where trySpawnEnemy uses <=.
                if (budgetTimer > 0 && slotCounts[3] != 0 && eliteCounts[1] * 100 / slotCounts[3] < elitePercent) {
                    level = 1;
                    hp = 40;
                }
                byte unit = spawnUnitGroup(4, level);
                if (unit == -1) return false;
                // Overrides the hit points that spawnUnitGroup set for the level.
                UNIT[6 + unit * 37] = (byte) hp;
                UNIT[3 + unit * 37] = (byte) level;
                int dir = randomRange(0, 4);
                // Each path node takes 7 ints. Int 2 is a link mask with one bit per direction at
                // 2 << (dir * 2).
                int links = TMAP[cell][node * 7 + 2];
                int tries = 0;
                int step = 5;
                do {
                    dir++;
                    dir %= 4;
                    if ((links & (2 << (dir * 2))) != 0) {
                        setUnitFrame(unit, dir * 3);
                        setUnitPath(unit, cell, node, dir);
                        int link;
                        // dir ^ 2 is the opposite direction. The link packs cell << 8 | node, and
                        // a negative cell or node means there is no link.
                        byte nextCell = (byte) ((link = getPathLink(cell, node, dir ^ 2)) >>> 8);
                        int nextNode;
                        int dx;
                        int dy;
                        if ((nextNode = link & 0xff) >= 0 && nextCell >= 0) {
                            dx = getUnitOffsetX(nextCell, nextNode, dir, 0) - UNIT_DATA[0 + unit * 11];
                            dy = getUnitOffsetY(nextCell, nextNode, dir, 0) - UNIT_DATA[1 + unit * 11];
                            step = 0;
                        } else {
                            dx = 0;
                            dy = 0;
                            step = 5;
                        }
                        // Slide the unit toward the linked node until it is free
                        boolean blocked;
                        // Moves the unit in growing steps toward the linked node until it neither
                        // collides nor is visible, or until step passes 5.
                        do {
                            UNIT_DATA[0 + unit * 11] += dx * step / 5;
                            UNIT_DATA[1 + unit * 11] += dy * step / 5;
                            blocked = checkCollision(unit, sideHeads[3], true, false);
                        } while (++step <= 5 && (blocked || isObjectVisible(unit)));
                    }
                } while (tries++ < 4 && step >= 5);
                // Four directions tried without finding a free, hidden spot: the slot is returned
                // and a retry is requested.
                if (tries >= 4) {
                    releaseSlot(3, unit);
                    return true;
                }
                UNIT_DATA[6 + unit * 11] = getUnitOffsetX(cell, node, dir, UNIT[31 + unit * 37]);
                UNIT_DATA[7 + unit * 11] = getUnitOffsetY(cell, node, dir, UNIT[32 + unit * 37]);
                UNIT[20 + unit * 37] = (byte) node;
                UNIT[21 + unit * 37] = (byte) cell;
                // A final collision check. The unit is released here, but the attempt is not
                // retried.
                if (checkCollision(unit, sideHeads[3], true, false)) {
                    releaseSlot(3, unit);
                }
                return false;
            }
            return false;
        }
        return false;
    }

    /**
     * Allocates and sets up a side-3 unit at the player's position. Returns -1 if no slot is free.
     */
    private static byte spawnUnitGroup(int unitType, int level) {
        byte unit;
        if ((unit = allocSlot(3)) == -1) return -1;
        // The unit is placed at the player's position, and callers are expected to move it.
        spawnUnit(unit, (byte) 6, UNIT_DATA[0 + playerUnit * 11] >> 8, UNIT_DATA[1 + playerUnit * 11] >> 8, (short) unitType, 0, level, (byte) 1, 3, 60, 2);
        // ANIM holds 4 bytes per entry, indexed by UNIT[18].
        ANIM[UNIT[18 + unit * 37] << 2] = 7;
        if (level == 1) {
            UNIT[6 + unit * 37] = 40;
            UNIT_DATA[4 + unit * 11] |= 0x20;
            UNIT[27 + unit * 37] = 1;
        } else {
            UNIT[6 + unit * 37] = 35;
            if (randomRange(0, 100) < 5) UNIT[27 + unit * 37] = 0;
            else if (randomRange(0, 100) - 5 < 10)
                UNIT[27 + unit * 37] = (byte) randomRange(6, 7);
        }
        return unit;
    }

    /**
     * Spawns the placed units of a map cell from the group's spawn tables,
     * skipping entries whose unit still exists.
     */
    private static void spawnMapObjects(int group, int cell) {
        int baseX = tileToPixelX(cell);
        int baseY = tileToPixelY(cell);
        if (chestSpawns != null && chestSpawns[group] != null) {
            short[] chests = chestSpawns[group];
            // First pass: mark the table entries whose unit still exists with 0x4000, so they are
            // not spawned twice. The second pass clears the mark again, which leaves the table
            // unmarked for the next call.
            for (byte unit = sideHeads[3]; unit != -1; unit = UNIT[16 + unit * 37]) {
                if (UNIT[19 + unit * 37] == 5 && (UNIT_DATA[4 + unit * 11] & 0x800) == 0 && UNIT_DATA[5 + unit * 11] != -1
                        && UNIT_DATA[5 + unit * 11] >> 16 == cell) {
                    chests[(UNIT_DATA[5 + unit * 11] >> 8 & 0xff) * 3 + 2] |= 0x4000;
                }
            }
            for (int i = 0; i < chests.length; i += 3) {
                if ((chests[i + 2] & 0x4000) == 0) {
                    byte unit;
                    if ((unit = allocSlot(3)) != -1) {
                        spawnUnit(unit, (byte) 5, chests[i + 0] + baseX, chests[i + 1] + baseY, (short) 4, 0, 1, (byte) 1, 3, 60, 0);
                        UNIT[6 + unit * 37] = 35;
                        ANIM[UNIT[18 + unit * 37] << 2] = 7;
                        // Chest entries are 3 shorts: x, y and flags. The frame is taken from the
                        // flags' high byte.
                        setUnitFrame(unit, (chests[i + 2] >> 8 >> 2) * 3 % 12);
                        // UNIT_DATA[5] packs group | entry << 8 | cell << 16, so entry and cell
                        // must fit in 0–255. The value -1 means the unit did not come from a
                        // table.
                        UNIT_DATA[5 + unit * 11] = group & 0xff | (i / 3 & 0xff) << 8 | (cell & 0xff) << 16;
                    }
                } else {
                    chests[i + 2] &= ~0x4000;
                }
            }
        }
        if (propSpawns != null && propSpawns[group] != null) {
            short[] props = propSpawns[group];
            for (byte unit = sideHeads[0]; unit != -1; unit = UNIT[16 + unit * 37]) {
                if (UNIT[19 + unit * 37] == 2 && (UNIT_DATA[4 + unit * 11] & 0x800) == 0 && UNIT_DATA[5 + unit * 11] != -1
                        && UNIT_DATA[5 + unit * 11] >> 16 == cell) {
                    props[(UNIT_DATA[5 + unit * 11] >> 8 & 0xff) * 4 + 2] |= 0x100;
                }
            }
            for (int i = 0; i < props.length; i += 4) {
                // Prop entries are 4 shorts: x, y, flags and a cell filter, where a negative
                // filter matches any cell.
                if (props[i + 3] < 0 || props[i + 3] == cell) {
                    if ((props[i + 2] & 0x100) == 0) {
                        byte unit;
                        if ((unit = allocSlot(0)) != -1) {
                            spawnUnit(unit, (byte) 2, props[i + 0] + baseX, props[i + 1] + baseY, (short) 5, props[i + 2], -1,
                                    (byte) 0, 0, -1, -1);
                            UNIT_DATA[5 + unit * 11] = group & 0xff | (i / 4 & 0xff) << 8 | (cell & 0xff) << 16;
                        }
                    } else {
                        // Clears the 0x100 mark, and with it every other bit above the low byte.
                        props[i + 2] &= 0xff;
                    }
                }
            }
        }
    }

    // -------------------------------------------------------
    // Map initialization
    // -------------------------------------------------------
    private static void initTiles() {
        if (tileCells == null) {
            // Each block is 32×32 cells of 10 pixels, that is 320 by 320 pixels. mapColumns and
            // mapRows must already be loaded, or the world size is 0.
            floorSize = 32;
            floorH = 32;
            floorPixelWidth = floorSize * 10;
            floorPixelHeight = floorH * 10;
            floorArea = floorSize * floorH;
            tileCells = tileSetData[0];
            tileAlpha = tileSetData[1];
            worldWidth = floorPixelWidth * mapColumns;
            worldHeight = floorPixelHeight * mapRows;
        }
    }

    /**
     * Reads the map header (columns, rows, attribute) and the block bytes that follow it.
     */
    private static void loadMap(byte[] data) {
        int pos = 0;
        // The header is 4 bytes: columns, rows, one unused byte, then the attribute, followed by
        // columns × rows block bytes. The map loads only once until unloadMap.
        if (MAP == null) {
            pos++;
            mapColumns = data[0] & 0xff;
            pos++;
            mapRows = data[1] & 0xff;
            pos++;
            mapCells = mapColumns * mapRows;
            pos++;
            mapAttribute = data[3] & 0xff;
            MAP = new byte[mapCells];
            for (int i = 0; i < mapCells; i++) {
                MAP[i] = data[pos++];
            }
        }
    }

    private static void unloadTiles() {
        if (tileCells != null) {
            tileCells = null;
            tileAlpha = null;
            DEPTH = null;
        }
    }

    private static void unloadMap() {
        MAP = null;
    }

    /**
     * Returns pixel-X of the left edge of map block OFFSET.
     */
    private static int tileToPixelX(int OFFSET) {
        return OFFSET % mapColumns * floorPixelWidth;
    }

    /**
     * Returns pixel-Y of the top edge of map block OFFSET.
     */
    private static int tileToPixelY(int OFFSET) {
        return OFFSET / mapColumns * floorPixelHeight;
    }

    /**
     * Converts a fixed-point (8.8) world position to a linear map block index.
     */
    private static int tileIndexAt(int X, int Y) {
        // Divides first and then drops the 8 fraction bits. For example, X = 700 << 8 gives 179200
        // / 320 = 560, and 560 >> 8 = 2, which is column 2.
        return (X / floorPixelWidth >> 8) + (Y / floorPixelHeight >> 8) * mapColumns;
    }

    /**
     * Returns the tile ID stored in the low 5 bits of MAP[].
     */
    private static int tileTypeAt(int X, int Y) {
        return ((int) MAP[tileIndexAt(X, Y)] & 0x001F);
    }

    /**
     * Returns the flags stored in bits 5–7 of the MAP[] byte.
     */
    private static int tileFlagsAt(int X, int Y) {
        return (((int) MAP[tileIndexAt(X, Y)] & 0x00E0) >> 5);
    }

    /**
     * Returns (cellValue | alpha<<16) for map cell (X, Y): cellValue 0–255 from tileCells[],
     * alpha 0–3 from the 2-bit packed tileAlpha[].
     */
    private static int pixelColorAt(int X, int Y) {
        // X and Y are cell coordinates here, not pixels.
        int tx = X / floorSize;
        int ty = Y / floorH;
        int inSX = X % floorSize;
        int inSY = Y % floorH;
        int tileType = ((int) MAP[tx + ty * mapColumns] & 0x001F);
        int pixOff = inSX + inSY * floorSize;
        int alphaOff = tileType * (floorArea / 4);

        int colorIndex = ((int) tileCells[tileType * floorArea + pixOff] & 0x00FF);
        int rawAlpha = ((int) tileAlpha[alphaOff + pixOff / 4] & 0x00FF);
        // Four 2-bit values per byte, with the first in the top bits. For example, pixOff 5 reads
        // byte 1, shifted by 4.
        int alpha = (rawAlpha >>> ((3 - (pixOff % 4)) * 2)) & 0x03;
        return (colorIndex | (alpha << 16));
    }

    /**
     * Returns the depth nibble at a fixed-point (8.8) world position.
     */
    private static int getHeightAt(int WX, int WY) {
        // Converts 8.8 pixels to cells of 10 pixels.
        return getAlphaAt((WX >> 8) / 10, (WY >> 8) / 10);
    }

    /**
     * Returns the 4-bit depth from DEPTH[] at map cell (X, Y); 15 outside the map.
     */
    private static int getAlphaAt(int X, int Y) {
        if (X >= 0 && Y >= 0 && X < floorSize * mapColumns && Y < floorH * mapRows) {
            int tx = X / floorSize;
            int ty = Y / floorH;
            int inSX = X % floorSize;
            int inSY = Y % floorH;
            int tileType = ((int) MAP[tx + ty * mapColumns] & 0x001F);
            int pixOff = inSX + inSY * floorSize;
            int colorIndex = ((int) tileCells[tileType * floorArea + pixOff] & 0x00FF);
            // Two nibbles per DEPTH byte, with the even index in the high nibble. For example,
            // index 7 is the low nibble of DEPTH[3].
            return ((int) DEPTH[colorIndex / 2] >> ((1 - (colorIndex % 2)) * 4)) & 0x0F;
        }
        return 15;
    }

    /**
     * Draws the units in the circular draw list of the given layer, skipping hiddenUnit.
     */
    private static void drawLayer2(int layer) {
        // The second clip replaces the first, so drawing is limited to rows 12–111.
        graphics.setClip(0, 0, 128, 128);
        graphics.setClip(0, 12, 128, 100);

        byte head;
        // A head of 0 means the layer is empty, so index 0 is never a list node.
        if ((head = drawListHeads[layer]) == 0) {
            return;
        }
        int cur = head;
        do {
            byte unit;
            if ((unit = drawListUnits[cur]) != hiddenUnit) {
                drawUnit(unit);
            }
        } while ((cur = drawListNext[cur] & 0xff) != head);
    }
}
