import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// Unit state is stored in flat parallel arrays:
//   unitData[i*37 + offset]      - 37 bytes per unit (facing, state, speed, health, sprite slots, ...)
//   unitPositions[i*11 + offset] - 11 ints per unit (x/y scaled by 256 at 0/1, flags at 4,
//                                  target x/y at 6/7, timestamps at 8/9)
//   pixelCodes[i*10 + offset]    - recently chosen waypoints per unit, packed as (type << 8 | index)
public final class GameCanvas extends Canvas implements Runnable
{
    public static boolean paused;
    public static boolean inMenu;
    public static int frameCounter;
    public static long currentTime;
    public static byte gameState;
    public static long elapsedTicks;
    public static short effectTimer;
    public static int[] heroStats;
    public static Graphics graphics;
    public static boolean hasPendingLoad;
    public static boolean dirty;
    public static boolean midiMode = true;
    public static boolean autoPlay = false;
    public static byte battlePhase;
    public static byte[] unitStats;
    public static byte[] lookupTableB;
    public static int[] lastDrawn;
    public static boolean dirty2;
    public static int inputFlags;
    public static int tickCount;
    public static int tick;
    public static boolean isMenuOpen = false;
    public static boolean hasImages = true;
    public static byte[][] byteData;
    public static final byte[] plteType = {80, 76, 84, 69};
    public static final byte[] trnsType = {116, 82, 78, 83};
    public static int[][] mapRows2;
    // Waypoint coordinates per cell type, stored as x/y pairs
    public static short[][] waypoints;
    public static boolean actionFired;
    public static byte playerIndex;
    /**
     * Receives the previous player index on takeover, and -1 when a state-3 player unit finishes
     * dying.
     */
    public static byte emptyUnit;
    public static byte targetIndex;
    public static byte attackerIndex;
    public static int bonusValue;
    public static int cameraY;
    public static boolean gameOverFlag;
    /**
     * Read as the cell types of the four neighbouring cells, parallel to neighborIds.
     */
    public static final int[] neighborDist;
    /**
     * Tile indices of the four neighbouring cells searched for waypoints.
     */
    public static final int[] neighborIds;
    public static int levelIndex;
    public static int activeIndex;
    public static int dialogState;
    /**
     * Entries 2 and 3 are the heads of the two unit lists, linked through unitData offset 16.
     */
    public static byte[] sideHeads;
    public static byte[] unitFlags;
    public static byte[] unitData;
    public static short[] pixelCodes;
    public static int[] unitPositions;

    // Advances the unit in the given slot by one tick.
    private static void updateUnit(byte index) {
        // Offset 36 is read unsigned and lowered to frameCounter, so it never exceeds the counter.
        if ((unitData[36 + index * 37] & 255) > frameCounter) {
            unitData[36 + index * 37] = (byte)frameCounter;
        }
        if (unitData[19 + index * 37] == 0) {
            return;
        }
        if (unitData[19 + index * 37] == 2) {
            setSpriteAnimFrame(unitData[17 + index * 37], unitData[24 + index * 37]);
        }
        // The player ends the game when health (offset 29) is 0 or less. In state 3 this also
        // waits for the secondary sprite animation to finish and for more than 27 ticks since the
        // timestamp at offset 8.
        if (index == playerIndex && unitData[29 + index * 37] <= 0 && (unitData[19 + index * 37] != 3 || unitData[19 + index * 37] == 3 && isSpriteFrameDone(unitData[18 + index * 37]) && (tick - unitPositions[8 + index * 11]) > 27)) {
            heroStats[0] = 65;
            if (levelIndex >= 0) {
                restartLevel();
                heroStats[0] = 66;
                dialogState = 0;
            }
            heroStats[1] = 0;
            heroStats[2] = -2;
            heroStats[3] = 0;
            gameOverFlag = true;
            return;
        }
        enemyUpdate:
        {
            // A unit of state 8 or 4 with no health is forced into action 9 once. The timestamp
            // restarts the 9-tick wait.
            if (unitData[19 + index * 37] == 8 || unitData[19 + index * 37] == 4) {
                if (unitData[29 + index * 37] <= 0 && unitData[2 + index * 37] != 9) {
                    // Offsets 22 and 23 hold the symbol handle and its list. The old entry is
                    // removed before the unit is re-inserted into list 0.
                    removeSymbol(unitData[23 + index * 37], unitData[22 + index * 37]);
                    unitData[22 + index * 37] = insertSymbol((byte)0, index);
                    unitData[23 + index * 37] = 0;
                    unitPositions[8 + index * 11] = tick;
                    unitData[2 + index * 37] = 9;
                    unitData[29 + index * 37] = 0;
                }
                // Cases that end in a plain break leave only the switch and drop into the chase
                // code below: action 8 while bonusValue is above 0, and actions 10 and 11. A
                // labelled break enemyUpdate skips the chase code.
                switch (unitData[2 + index * 37]) {
                    case 5: {
                        resolveCombat(index, sideHeads[3], true, true);
                        break enemyUpdate;
                    }
                    case 6:
                    case 7: {
                        if (unitData[2 + index * 37] == 7) {
                            unitData[5 + index * 37] = 4;
                        }
                        else {
                            unitData[5 + index * 37] = unitData[6 + index * 37];
                        }
                        // Flag 32 together with a positive bonusValue switches to action 8 and
                        // skips movement this tick.
                        if (bonusValue > 0 && (unitPositions[4 + index * 11] & 32) != 0x0) {
                            unitData[2 + index * 37] = 8;
                            return;
                        }
                        // Within 256 of the target, the target counts as reached. The value -1 at
                        // offset 6 means no target.
                        if (unitPositions[6 + index * 11] != -1 && unitDistance(index, unitPositions[6 + index * 11], unitPositions[7 + index * 11]) < 256) {
                            unitPositions[6 + index * 11] = -1;
                        }
                        if (unitPositions[6 + index * 11] == -1) {
                            int pathEntry = -1;
                            int group2 = -1;
                            int pathEntry2 = -1;
                            int group3 = -1;
                            int graph = 0;
                            int type = 0;
                            int graph2 = 0;
                            int type2 = 0;
                            int minDist = 2559744;
                            // Search the unit's own cell and its four neighbours for the nearest unvisited waypoint
                            for (int t = 0; t < 5; ++t) {
                                int tileIdx;
                                int cellType;
                                if (t == 0) {
                                    tileIdx = tileIndexAt(unitPositions[0 + index * 11], unitPositions[1 + index * 11]);
                                    cellType = tileTypeAt(unitPositions[0 + index * 11], unitPositions[1 + index * 11]);
                                }
                                else {
                                    tileIdx = neighborIds[t - 1];
                                    cellType = neighborDist[t - 1];
                                }
                                if (waypoints[cellType] != null) {
                                    // Tile origins are shifted by 8 to match the 8.8 fixed-point
                                    // unit positions.
                                    final int tx = tileToPixelX(tileIdx) << 8;
                                    final int ty = tileToPixelY(tileIdx) << 8;
                                    final int count;
                                    // Waypoints are x/y pairs, so a cell with fewer than two
                                    // values is skipped.
                                    if ((count = waypoints[cellType].length / 2) != 0) {
                                        for (int i = 0; i < count; ++i) {
                                            boolean goalTaken = false;
                                            // Only ring slots 0..7 are compared. Slots 8 and 9 of
                                            // each unit's 10 are never read here.
                                            for (int j = 0; j < 8; ++j) {
                                                if (pixelCodes[0 + j + index * 10] == (i | cellType << 8)) {
                                                    goalTaken = true;
                                                    break;
                                                }
                                            }
                                            if (!goalTaken) {
                                                int distance;
                                                // The random roll can pass over a closer waypoint,
                                                // so the choice is not always the nearest one.
                                                // minDist starts at an upper bound, and waypoints at
                                                // or beyond it are never picked.
                                                if ((distance = unitDistance(index, getWaypointX(cellType, i) + tx, getWaypointY(cellType, i) + ty)) < minDist && randomRange(0, 10) < 7) {
                                                    minDist = distance;
                                                    // A waypoint more than 1280 (5 whole units) away on
                                                    // both axes, or one that loses the roll, becomes
                                                    // only the fallback. The primary choice is preferred
                                                    // at the pick below.
                                                    if (Math.abs(getWaypointX(cellType, i) + tx - unitPositions[0 + index * 11]) > 1280 && Math.abs(getWaypointY(cellType, i) + ty - unitPositions[1 + index * 11]) > 1280 || randomRange(0, 10) >= 5) {
                                                        pathEntry2 = (i | cellType << 8);
                                                        group3 = tileIdx;
                                                    }
                                                    else {
                                                        pathEntry = (i | cellType << 8);
                                                        group2 = tileIdx;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            if (pathEntry == -1) {
                                pathEntry = pathEntry2;
                                group2 = group3;
                            }
                            if (pathEntry != -1) {
                                unitPositions[6 + index * 11] = getWaypointX(pathEntry >> 8 & 255, pathEntry & 255) + (tileToPixelX(group2) << 8);
                                unitPositions[7 + index * 11] = getWaypointY(pathEntry >> 8 & 255, pathEntry & 255) + (tileToPixelY(group2) << 8);
                                // The slots at offsets 0..7 of pixelCodes form an 8-entry ring,
                                // and offset 4 is its write cursor. The slot after the cursor is
                                // blanked to -1, so at most 7 recent waypoints stay excluded.
                                // Packed codes are never negative, so -1 never matches one.
                                // Example: cursor 7 blanks slot 0, writes slot 7, then wraps to 0.
                                pixelCodes[0 + (unitData[4 + index * 37] + 8 + 1) % 8 + index * 10] = -1;
                                pixelCodes[0 + unitData[4 + index * 37] + index * 10] = (short)pathEntry;
                                unitData[4 + index * 37]++;
                                unitData[4 + index * 37] %= 8;
                                // The chosen waypoint's index and cell type are kept at offsets 20
                                // and 21. The action 2 code reads them as a map position.
                                unitData[20 + index * 37] = (byte)(pathEntry & 255);
                                unitData[21 + index * 37] = (byte)(pathEntry >> 8 & 255);
                            }
                        }
                        unitData[7 + index * 37] = 0;
                        if (unitPositions[6 + index * 11] != -1) {
                            boolean moved = false;
                            // The axis with the smaller gap is tried first, and the other axis
                            // only if that move fails.
                            if (Math.abs(unitPositions[0 + index * 11] - unitPositions[6 + index * 11]) < Math.abs(unitPositions[1 + index * 11] - unitPositions[7 + index * 11])) {
                                if (!(moved |= tryHorizontal(index))) {
                                    moved |= tryVertical(index);
                                }
                            }
                            else if (!(moved |= tryVertical(index))) {
                                moved |= tryHorizontal(index);
                            }
                            // A unit within one step (speed << 8) of the target snaps onto it.
                            // Example: speed 4 snaps within 1024.
                            if (Math.abs(unitPositions[0 + index * 11] - unitPositions[6 + index * 11]) <= unitData[5 + index * 37] << 8) {
                                unitPositions[0 + index * 11] = unitPositions[6 + index * 11];
                            }
                            if (Math.abs(unitPositions[1 + index * 11] - unitPositions[7 + index * 11]) <= unitData[5 + index * 37] << 8) {
                                unitPositions[1 + index * 11] = unitPositions[7 + index * 11];
                            }
                            // If neither axis could move, the target is dropped so a new waypoint
                            // is searched next tick.
                            if (!moved) {
                                unitPositions[6 + index * 11] = -1;
                            }
                        }
                        // The animation frame is offset + facing % 12 / 3 * 16, giving one row of
                        // 16 frames per facing. Example: facing 9 selects row 48, so frame 1
                        // becomes 49.
                        final int frame = (unitPositions[6 + index * 11] == -1) ? 0 : ((unitData[2 + index * 37] == 7) ? 2 : 1);
                        setSpriteAnimFrame(unitData[17 + index * 37], frame + unitData[0 + index * 37] % 12 / 3 * 16);
                        break enemyUpdate;
                    }
                    case 8: {
                        if (bonusValue > 0) {
                            break;
                        }
                        unitData[2 + index * 37] = 6;
                        return;
                    }
                    case 10:
                    case 11: {
                        break;
                    }
                    case 9: {
                        // Action 9 holds for 9 ticks after the timestamp at offset 8 before
                        // anything is resolved.
                        if (tick - unitPositions[8 + index * 11] >= 9) {
                            if (unitData[29 + index * 37] <= 0) {
                                if ((unitPositions[4 + index * 11] & 32) != 0x0) {
                                    advancePhase(5);
                                }
                                else {
                                    advancePhase(3);
                                }
                                if (unitData[27 + index * 37] > 1) {
                                    final byte spawned = allocSlot(0);
                                    copyUnitPosition(index, spawned);
                                    unitData[19 + spawned * 37] = 2;
                                    unitPositions[4 + spawned * 11] = 0;
                                    unitData[28 + spawned * 37] = 1;
                                    // A dropped unit gets an amount of 5..50 when offset 27 is 6,
                                    // otherwise 1..5.
                                    if (unitData[27 + index * 37] == 6) {
                                        unitData[28 + spawned * 37] = (byte)randomRange(5, 50);
                                    }
                                    else {
                                        unitData[28 + spawned * 37] = (byte)randomRange(1, 5);
                                    }
                                    onUnitEvent(spawned, (short)5);
                                    unitData[3 + spawned * 37] = -1;
                                    unitData[24 + spawned * 37] = unitData[27 + index * 37];
                                    setSpriteAnimFrame(unitData[17 + spawned * 37], unitData[24 + spawned * 37]);
                                    unitData[22 + spawned * 37] = insertSymbol((byte)0, spawned);
                                    unitData[23 + spawned * 37] = 0;
                                    // Setting offset 27 to -1 makes the drop happen only once.
                                    unitData[27 + index * 37] = -1;
                                }
                                onUnitEvent(2, index);
                            }
                            else {
                                removeSymbol(unitData[23 + index * 37], unitData[22 + index * 37]);
                                unitData[22 + index * 37] = insertSymbol((byte)1, index);
                                unitData[23 + index * 37] = 1;
                                if (index == playerIndex) {
                                    unitData[2 + index * 37] = 5;
                                }
                                else if (resolveCombat(index, sideHeads[3], true, false)) {
                                    if (battlePhase == 0) {
                                        // Health is deducted only while battlePhase is 0, and the
                                        // stun timer restarts either way.
                                        unitData[29 + index * 37] -= 5;
                                    }
                                    unitPositions[8 + index * 11] = tick;
                                    unitData[2 + index * 37] = 9;
                                }
                                else if (levelIndex > 0 && (unitPositions[4 + index * 11] & 2048) != 0x0) {
                                    // With flag 2048 on a level above 0, activeIndex 22 selects
                                    // action 11 and any other value selects action 10.
                                    if (activeIndex == 22) {
                                        unitData[2 + index * 37] = 11;
                                    }
                                    else {
                                        unitData[2 + index * 37] = 10;
                                    }
                                }
                                else {
                                    unitData[2 + index * 37] = 7;
                                }
                            }
                        }
                        setSpriteAnimFrame(unitData[17 + index * 37], 15 + unitData[0 + index * 37] % 12 / 3 * 16);
                        break enemyUpdate;
                    }
                    case 12: {
                        if (resolveCombat(index, sideHeads[3], true, false)) {
                            if (unitData[0 + index * 37] == 3) {
                                // Facing codes follow the chase code: 0 is +x, 3 is -y, 6 is -x
                                // and 9 is +y. While resolveCombat reports contact, the unit is
                                // shifted 1024 (4 whole units) along its facing.
                                unitPositions[1 + index * 11] -= 1024;
                            }
                            if (unitData[0 + index * 37] == 9) {
                                unitPositions[1 + index * 11] += 1024;
                            }
                            if (unitData[0 + index * 37] == 6) {
                                unitPositions[0 + index * 11] -= 1024;
                            }
                            if (unitData[0 + index * 37] == 0) {
                                unitPositions[0 + index * 11] += 1024;
                            }
                            setSpriteAnimFrame(unitData[17 + index * 37], 13 + unitData[0 + index * 37] % 12 / 3 * 16);
                            break enemyUpdate;
                        }
                        unitData[2 + index * 37] = (byte)((index == playerIndex) ? 5 : 7);
                        break enemyUpdate;
                    }
                    default: {
                        break enemyUpdate;
                    }
                }
                // Chase the player
                resolveCombat(index, sideHeads[3], true, true);
                // Offset 7 is built here as a bit set: 1 for +x, 4 for -x, 8 for +y and 2 for -y.
                // The action 2 code stores a facing value there instead.
                unitData[7 + index * 37] = 0;
                if (unitPositions[0 + index * 11] < unitPositions[0 + playerIndex * 11]) {
                    unitData[7 + index * 37] |= 0x1;
                    unitData[0 + index * 37] = 0;
                }
                if (unitPositions[0 + index * 11] > unitPositions[0 + playerIndex * 11]) {
                    unitData[7 + index * 37] |= 0x4;
                    unitData[0 + index * 37] = 6;
                }
                // Vertical bits and facing are set only when the vertical gap is larger. In that
                // case they override the horizontal facing chosen above.
                if (Math.abs(unitPositions[0 + index * 11] - unitPositions[0 + playerIndex * 11]) < Math.abs(unitPositions[1 + index * 11] - unitPositions[1 + playerIndex * 11])) {
                    if (unitPositions[1 + index * 11] < unitPositions[1 + playerIndex * 11]) {
                        unitData[7 + index * 37] |= 0x8;
                        unitData[0 + index * 37] = 9;
                    }
                    if (unitPositions[1 + index * 11] > unitPositions[1 + playerIndex * 11]) {
                        unitData[7 + index * 37] |= 0x2;
                        unitData[0 + index * 37] = 3;
                    }
                }
                unitPositions[6 + index * 11] = unitPositions[0 + playerIndex * 11];
                unitPositions[7 + index * 11] = unitPositions[1 + playerIndex * 11];
                int dist2 = unitDistance(index, unitPositions[0 + playerIndex * 11], unitPositions[1 + playerIndex * 11]);
                // Action 11 always approaches. Other actions act only within 16384: beyond 1600
                // they approach, at 1600 or less they attack.
                if (unitData[2 + index * 37] == 11 || dist2 < 16384) {
                    if (unitData[2 + index * 37] == 11 || dist2 > 1600) {
                        unitData[7 + index * 37] = 0;
                        int step = 0;
                        // Chasing speed is the base speed at offset 6, but never below 2.
                        unitData[5 + index * 37] = (byte)Math.max(unitData[6 + index * 37], 2);
                        if (Math.abs(unitPositions[0 + index * 11] - unitPositions[6 + index * 11]) < Math.abs(unitPositions[1 + index * 11] - unitPositions[7 + index * 11])) {
                            boolean moved = false;
                            if (!(moved |= tryHorizontal(index))) {
                                tryVertical(index);
                            }
                        }
                        else {
                            boolean moved = false;
                            if (!(moved |= tryVertical(index))) {
                                tryHorizontal(index);
                            }
                        }
                        // Facing is re-derived once the unit is aligned with the target on one
                        // axis.
                        if (unitPositions[0 + index * 11] == unitPositions[6 + index * 11]) {
                            if (unitPositions[1 + index * 11] < unitPositions[7 + index * 11]) {
                                unitData[0 + index * 37] = 9;
                            }
                            if (unitPositions[1 + index * 11] > unitPositions[7 + index * 11]) {
                                unitData[0 + index * 37] = 3;
                            }
                        }
                        if (unitPositions[1 + index * 11] == unitPositions[7 + index * 11]) {
                            if (unitPositions[0 + index * 11] < unitPositions[6 + index * 11]) {
                                unitData[0 + index * 37] = 0;
                            }
                            if (unitPositions[0 + index * 11] > unitPositions[6 + index * 11]) {
                                unitData[0 + index * 37] = 6;
                            }
                        }
                        setSpriteAnimFrame(unitData[17 + index * 37], 2 + unitData[0 + index * 37] % 12 / 3 * 16);
                    }
                    else {
                        if (unitData[2 + index * 37] == 8) {
                            // In action 8, actionFired is raised only when the player is in state
                            // 3 and offset 13 is at most a quarter of offset 6.
                            if (unitData[19 + playerIndex * 37] == 3 && unitData[13 + playerIndex * 37] <= unitData[6 + playerIndex * 37] >> 2) {
                                actionFired = true;
                            }
                            if (unitData[19 + playerIndex * 37] == 4) {
                                updateCombat(index, playerIndex);
                            }
                        }
                        else {
                            updateCombat(index, playerIndex);
                        }
                        int frame = 3;
                        // Flag 16 selects frame 4 instead of 3 and is cleared every tick.
                        if ((unitPositions[4 + index * 11] & 16) == 0x10) {
                            ++frame;
                        }
                        unitPositions[4 + index * 11] &= 0xFFFFFFEF;
                        setSpriteAnimFrame(unitData[17 + index * 37], frame + unitData[0 + index * 37] % 12 / 3 * 16);
                    }
                }
            }
        }
        if (unitData[19 + index * 37] == 6 || unitData[19 + index * 37] == 5 || unitData[19 + index * 37] == 3) {
            // A dead unit of state 6, 5 or 3 enters action 4 once. The timestamp starts the
            // 27-tick delay.
            if (unitData[29 + index * 37] <= 0 && unitData[2 + index * 37] != 4) {
                unitPositions[8 + index * 11] = tick;
                unitData[2 + index * 37] = 4;
                setSpriteAnimFrame(unitData[18 + index * 37], unitData[8 + index * 37]);
                unitData[29 + index * 37] = 0;
            }
            switch (unitData[2 + index * 37]) {
                case 2: {
                    // Flag 32 with bonusValue above 1 switches the unit to state 5 only if
                    // findTargetSlot finds a slot.
                    if (bonusValue > 1 && (unitPositions[4 + index * 11] & 32) != 0x0 && findTargetSlot(index) != -1) {
                        unitData[19 + index * 37] = 5;
                        unitData[2 + index * 37] = 0;
                        return;
                    }
                    int dist3 = 0;
                    int frameOffset4 = 0;
                    if (unitPositions[6 + index * 11] == -1) {
                        refreshTarget(index);
                    }
                    if (canMove(index)) {
                        // Each map entry spans 7 ints, and the third holds the exit flags. The row
                        // comes from offset 21 and the column from offset 20.
                        final int flags = mapRows2[unitData[21 + index * 37]][unitData[20 + index * 37] * 7 + 2];
                        int cursor = 0;
                        int bonus = 0;
                        if (randomRange(0, 100) < 25) {
                            bonus = 2;
                        }
                        if (randomRange(0, 100) > 50) {
                            ++bonus;
                        }
                        int tries = 0;
                        int newDir;
                        do {
                            // The heading index is offset 9 / 3, mapping facings 0, 3, 6 and 9 to
                            // 0..3. A turn from unitStats is added to it, and bonus 0..3 picks a
                            // row of four. Up to five entries are read, so unitStats is indexed up
                            // to 59 + 3*4 + 4 = 75.
                            if ((newDir = unitData[9 + index * 37] / 3 + unitStats[59 + bonus * 4 + tries++]) < 0) {
                                // Only turns of -1..-4 are repaired by adding 4, while larger
                                // values wrap with & 3. Example: heading 0 plus -1 gives 3, and
                                // heading 3 plus 1 gives 0.
                                newDir += 4;
                            }
                            else {
                                newDir &= 0x3;
                            }
                        } while ((flags & 1 << newDir * 2) == 0x0 && tries <= 4);
                        final int stat;
                        // getUnitStat returns the next cell packed into one int. The low byte goes
                        // to offset 20 and the next byte to offset 21.
                        unitData[20 + index * 37] = (byte)((stat = getUnitStat(unitData[21 + index * 37], unitData[20 + index * 37], newDir)) & 0xFF);
                        unitData[21 + index * 37] = (byte)(stat >>> 8);
                        unitPositions[6 + index * 11] = getUnitOffsetX(unitData[21 + index * 37], unitData[20 + index * 37], newDir, unitData[31 + index * 37]);
                        unitPositions[7 + index * 11] = getUnitOffsetY(unitData[21 + index * 37], unitData[20 + index * 37], newDir, unitData[32 + index * 37]);
                        unitData[9 + index * 37] = (byte)(newDir * 3);
                    }
                    // Offset 0 was just set to 1, so the probe below always steps forward.
                    unitData[0 + index * 37] = 1;
                    int dist2 = unitDistance(index, unitPositions[0 + playerIndex * 11], unitPositions[1 + playerIndex * 11]);
                    // Probe one step ahead for collisions, then restore the position
                    final int savedX = unitPositions[0 + index * 11];
                    final int savedY = unitPositions[1 + index * 11];
                    // The probe moves 8 steps along the heading at offset 8, checks both sides for
                    // contact, then puts the position back.
                    unitPositions[0 + index * 11] += ((unitData[0 + index * 37] == 1) ? 1 : -1) * stepX(unitData[8 + index * 37], 4) * 8;
                    unitPositions[1 + index * 11] += ((unitData[0 + index * 37] == 1) ? 1 : -1) * stepY(unitData[8 + index * 37], 4) * 8;
                    final boolean blocked = resolveCombat(index, sideHeads[3], true, false) || resolveCombat(index, sideHeads[2], true, false);
                    unitPositions[0 + index * 11] = savedX;
                    unitPositions[1 + index * 11] = savedY;
                    if (blocked) {
                        unitData[13 + index * 37] = 0;
                    }
                    // The steering below runs only while offset 12 is 0 or less.
                    if (unitData[12 + index * 37] <= 0) {
                        if (Math.abs(unitPositions[1 + index * 11] - unitPositions[7 + index * 11]) < 2048) {
                            unitPositions[1 + index * 11] = unitPositions[7 + index * 11];
                        }
                        if (Math.abs(unitPositions[0 + index * 11] - unitPositions[6 + index * 11]) < 2048) {
                            unitPositions[0 + index * 11] = unitPositions[6 + index * 11];
                        }
                        // Offset 9 is kept as the wanted heading unless the unit is more than 256
                        // off the target on the cross axis. In that case it turns toward that axis
                        // first.
                        if (unitData[9 + index * 37] != 0 && unitData[9 + index * 37] != 6 || Math.abs(unitPositions[1 + index * 11] - unitPositions[7 + index * 11]) <= 256) {
                            if (unitData[9 + index * 37] != 3 && unitData[9 + index * 37] != 9 || Math.abs(unitPositions[0 + index * 11] - unitPositions[6 + index * 11]) <= 256) {
                                unitData[7 + index * 37] = unitData[9 + index * 37];
                            }
                            else {
                                unitData[7 + index * 37] = (byte)((unitPositions[0 + index * 11] - unitPositions[6 + index * 11] > 0) ? 6 : 0);
                            }
                        }
                        else {
                            unitData[7 + index * 37] = (byte)((unitPositions[1 + index * 11] - unitPositions[7 + index * 11] > 0) ? 3 : 9);
                        }
                        // Near the player (2560 or less), a heading mismatch stops the unit
                        // instead of turning it.
                        if (dist2 <= 2560 && unitData[8 + index * 37] != unitData[7 + index * 37]) {
                            unitData[13 + index * 37] = 0;
                        }
                        else if (unitData[8 + index * 37] != unitData[7 + index * 37]) {
                            // A gap of 9 or more reverses the direction of turning compared with
                            // the plain comparison below. Turns are +1 or +11.
                            if (Math.abs(unitData[7 + index * 37] - unitData[8 + index * 37]) >= 9) {
                                unitData[8 + index * 37] += ((unitData[8 + index * 37] - unitData[7 + index * 37] >= 0) ? 1 : -1) > 0 ? 1 : 11;
                            }
                            else if (unitData[8 + index * 37] < unitData[7 + index * 37]) {
                                ++unitData[8 + index * 37];
                            }
                            else {
                                unitData[8 + index * 37] += 11;
                            }
                        }
                    }
                    drawPointer(index, 8, true, true);
                    if (unitPositions[6 + index * 11] != -1) {
                        unitData[5 + index * 37] = 8;
                        ++unitData[13 + index * 37];
                    }
                    else {
                        --unitData[13 + index * 37];
                    }
                    // Offset 13 ramps up while a target exists and down otherwise. It stays within
                    // 0..offset6/2, for example 0..10 for a base of 20.
                    unitData[13 + index * 37] = (byte)Math.min(unitData[13 + index * 37], unitData[6 + index * 37] >> 1);
                    unitData[13 + index * 37] = (byte)Math.max(unitData[13 + index * 37], 0);
                    // Boarding needs key bit 1, no pending load, this unit as attackerIndex, the
                    // player in action 5 and bit 4194304 clear on the player. The distance must be
                    // within 1280. The tick at offset 9 starts the hold timer.
                    if ((inputFlags & 0x1) != 0x0 && !hasPendingLoad && attackerIndex == index && unitData[2 + playerIndex * 37] == 5 && (unitPositions[4 + playerIndex * 11] & 4194304) == 0x0 && dist2 <= 1280) {
                        unitPositions[9 + index * 11] = tick;
                        unitPositions[4 + playerIndex * 11] |= 4194304;
                        targetIndex = -1;
                        // The mask clears bit 8 of the player's flags.
                        unitPositions[4 + playerIndex * 11] &= 0xFFFFFFF7;
                        unitData[2 + index * 37] = 1;
                        resetKeys();
                        return;
                    }
                    return;
                }
                case 1: {
                    // If the player's boarding bit was cleared elsewhere, the unit returns to
                    // action 2 in state 6, otherwise to action 0.
                    if ((unitPositions[4 + playerIndex * 11] & 4194304) == 0x0) {
                        unitData[2 + index * 37] = (byte)((unitData[19 + index * 37] == 6) ? 2 : 0);
                        return;
                    }
                    drawPointer(index, 8, true, true);
                    if (attackerIndex != index) {
                        return;
                    }
                    --unitData[13 + index * 37];
                    unitData[13 + index * 37] = (byte)Math.min(unitData[13 + index * 37], unitData[6 + index * 37] >> 1);
                    unitData[13 + index * 37] = (byte)Math.max(unitData[13 + index * 37], 0);
                    if (unitDistance(index, unitPositions[0 + playerIndex * 11], unitPositions[1 + playerIndex * 11]) > 1280) {
                        unitData[2 + index * 37] = (byte)((unitData[19 + index * 37] == 6) ? 2 : 0);
                        // Moving beyond 1280 cancels boarding and clears bit 4194304.
                        unitPositions[4 + playerIndex * 11] &= 0xFFBFFFFF;
                        return;
                    }
                    // Takeover happens after more than 18 ticks of holding. In state 6 it also
                    // needs a target slot, and the check is retried each tick.
                    if (tick - unitPositions[9 + index * 11] > 18) {
                        if (unitData[19 + index * 37] == 6) {
                            final byte slot;
                            if ((slot = findTargetSlot(index)) == -1) {
                                return;
                            }
                            advancePhase(7);
                            if ((unitPositions[4 + index * 11] & 32) == 0x20) {
                                advancePhase(9);
                            }
                            unitPositions[4 + playerIndex * 11] &= 0xFFBFFFFF;
                            lastDrawn[1] = -1;
                            unitData[7 + index * 37] = unitData[8 + index * 37];
                        }
                        // The player takes control of this unit
                        removeSymbol(unitData[23 + playerIndex * 37], unitData[22 + playerIndex * 37]);
                        unitData[22 + playerIndex * 37] = 0;
                        unitData[23 + playerIndex * 37] = -1;
                        emptyUnit = playerIndex;
                        playerIndex = index;
                        unitPositions[5 + playerIndex * 11] = -1;
                        unitData[19 + index * 37] = 3;
                        unitPositions[4 + index * 11] |= 0x3;
                        unitData[2 + index * 37] = 0;
                        lastDrawn[2] = -2;
                        onUnitEvent(index, 1);
                        return;
                    }
                    return;
                }
                case 0: {
                    drawPointer(index, unitData[5 + index * 37], true, index != playerIndex || !resolveCombat(index, sideHeads[3], true, false));
                    if (index != playerIndex) {
                        --unitData[13 + index * 37];
                        // Unlike action 2, this clamps to the full offset 6 rather than half.
                        unitData[13 + index * 37] = (byte)Math.min(unitData[13 + index * 37], unitData[6 + index * 37]);
                        unitData[13 + index * 37] = (byte)Math.max(unitData[13 + index * 37], 0);
                    }
                    if ((inputFlags & 0x1) != 0x0 && !hasPendingLoad && attackerIndex == index && unitData[2 + playerIndex * 37] == 5 && unitDistance(index, unitPositions[0 + playerIndex * 11], unitPositions[1 + playerIndex * 11]) <= 1280) {
                        unitPositions[9 + index * 11] = tick;
                        unitPositions[4 + playerIndex * 11] |= 4194304;
                        targetIndex = -1;
                        unitPositions[4 + playerIndex * 11] &= 0xFFFFFFF7;
                        unitData[2 + index * 37] = 1;
                        resetKeys();
                        return;
                    }
                    break;
                }
                case 4: {
                    drawPointer(index, unitData[5 + index * 37], true, index != playerIndex || !resolveCombat(index, sideHeads[3], true, false));
                    // Before 27 ticks, only state 6 acts, by spawning a unit.
                    if (tick - unitPositions[8 + index * 11] >= 27) {
                        unitData[5 + index * 37] = 0;
                        // The blast runs every tick until sprite slot 18 reports frame 12 +
                        // offset8/2. Then the removal events fire once the animation is done.
                        if (unitFlags[1 + (unitData[18 + index * 37] << 2)] == 12 + (unitData[8 + index * 37] >> 1)) {
                            if (isSpriteFrameDone(unitData[18 + index * 37])) {
                                if (unitData[19 + index * 37] == 3) {
                                    gameOverFlag = true;
                                    emptyUnit = -1;
                                }
                                onUnitEvent(index, 7);
                                onUnitEvent(3, index);
                            }
                        }
                        else {
                            // Damage and stun every unit within range
                            for (int side = 0; side < 2; ++side) {
                                // Each side is a linked list headed at sideHeads[2 + side] and
                                // chained through offset 16, ending at -1.
                                for (byte other = sideHeads[2 + side]; other != -1; other = unitData[16 + other * 37]) {
                                    final int dist;
                                    if ((dist = unitDistance(index, unitPositions[0 + other * 11], unitPositions[1 + other * 11])) < 6000) {
                                        if ((!autoPlay || index != playerIndex) && battlePhase == 0) {
                                            // Damage is 30 below distance 2000, otherwise dist /
                                            // 100. Example: dist 4500 deducts 45. Health never
                                            // stays below 0.
                                            if (dist < 2000) {
                                                unitData[29 + other * 37] -= 30;
                                            }
                                            else {
                                                unitData[29 + other * 37] -= dist / 100;
                                            }
                                            if (unitData[29 + other * 37] <= 0) {
                                                unitData[29 + other * 37] = 0;
                                            }
                                        }
                                        // Only side-0 units are stunned into action 9.
                                        if (side == 0) {
                                            removeSymbol(unitData[23 + other * 37], unitData[22 + other * 37]);
                                            unitData[22 + other * 37] = insertSymbol((byte)0, other);
                                            unitData[23 + other * 37] = 0;
                                            unitPositions[8 + other * 11] = tick;
                                            unitData[2 + other * 37] = 9;
                                        }
                                    }
                                }
                            }
                            setSpriteAnimFrame(unitData[18 + index * 37], 12 + (unitData[8 + index * 37] >> 1));
                        }
                        break;
                    }
                    if (unitData[19 + index * 37] == 6) {
                        final byte spawned = allocSlot(2);
                        unitData[19 + spawned * 37] = 8;
                        unitPositions[4 + spawned * 11] = 1;
                        initUnit(spawned, unitPositions[0 + index * 11], unitPositions[1 + index * 11], (unitPositions[4 + index * 11] & 32) == 0x20, 7);
                        // Base speed is 4 * (30..80) / 100. Example: a roll of 50 gives 2.
                        unitData[6 + spawned * 37] = (byte)(4 * randomRange(30, 80) / 100);
                        unitPositions[8 + spawned * 11] = tick;
                        // If flanking fails the spawned unit is removed, and the source stays in
                        // state 6 to try again next tick.
                        if (!tryFlank(spawned, index, true)) {
                            onUnitEvent(2, spawned);
                            return;
                        }
                        unitData[19 + index * 37] = 5;
                        unitData[5 + index * 37] = -1;
                        return;
                    }
                    break;
                }
            }
        }
    }

}
