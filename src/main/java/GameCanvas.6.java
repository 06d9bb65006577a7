import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Game state lives in static fields; unit records are packed into unitData at UNIT_STRIDE bytes
 * each and into unitPositions at 11 ints each, and positions are in 1/256 pixel.
 */
public final class GameCanvas extends Canvas implements Runnable {

    /**
     * Byte stride of one unit record in unitData; many lines write the literal 37, so change both
     * together.
     */
    private static final int UNIT_STRIDE = 37;

    public static Graphics graphics;
    public static boolean paused;
    public static boolean dirty;
    public static String statusText;
    public static int frameDelta;
    public static int frameCounter;
    public static long currentTime;
    public static byte gameState;
    public static long elapsedTicks;
    public static short effectTimer;
    public static int[] heroStats;
    public static boolean inputReady;
    public static byte animPhase;
    public static boolean debugMode = false;
    public static boolean enabled = true;
    public static boolean suspended = false;
    public static boolean finished = false;
    public static boolean firstRun = true;
    public static boolean dirtyFlag;
    public static byte difficulty;
    public static byte[] unitStats;
    public static byte[] stateBytes;
    public static int[] lastDrawn;
    public static int frameCounter3;
    public static int inputFlags;
    public static int pendingCount;
    public static int pendingValue;
    public static int tick;
    public static byte[][] levelData;
    public static final byte[] lookupBytes;
    public static final byte[] offsetBytes;
    public static final byte[] indexBytes;
    public static byte[] scratchBytes;
    public static short[][] layer1;
    public static long frameCounter2;
    public static int counterZ;
    public static byte playerIndex;
    public static byte emptyUnit;
    public static byte nextPhase;
    public static byte nextTile;
    public static final int[] ammoCounts;
    public static byte targetIndex;
    public static byte attackerIndex;
    public static int bonusValue;
    public static int bonusTotal;
    public static int cameraX;
    public static boolean gameOverFlag;
    public static boolean hasHit;
    public static boolean isGameOver;
    public static int activeGroup;
    public static int cursorRow;
    public static final int[] neighborOffsets;
    public static final int[] neighborDist;
    public static final int[] prevNeighbor;
    public static final int[] neighborIds;
    public static int cameraX2;
    public static int cameraY2;
    public static int levelIndex;
    public static int activeIndex;
    public static int healthPoints;
    public static byte focusIndex2;
    public static final int[] slotTimers;
    public static int dialogState;
    public static final byte[] levelFlags;
    public static byte[] sideHeads;
    public static int animFrame;
    public static int animState;
    public static int animIndex;
    public static int tileSize;
    public static int tileHeight2;
    public static byte[] drawOrder;
    public static int mapPixelW;
    public static int mapHeight;
    public static int cameraX3;
    public static int cameraY3;
    public static final short[] deltaTable;
    public static byte[] unitData;
    public static int[] unitPositions;

    private static void resetRound() {
        // The low nibble of levelFlags[0] holds two-bit entries 0 and 1, so below 2 means entry 1
        // is 0 and entry 0 is at most 1; then the round starts from tile 35, phase 0.
        if (!gameOverFlag && !isGameOver && (levelFlags[0] & 255 & 15) < 2) {
            nextTile = 35;
            nextPhase = 0;
        }
        gameOverFlag = false;
        hasHit = false;
        isGameOver = false;
        emptyUnit = -1;
        bonusValue = 0;
        bonusTotal = 0;
        frameCounter2 = 0L;
        byte b = (byte) nextTile;
        int i = drawOrder[b] & 31;
        short[] iArr = layer1[i];
        short s = iArr[(nextPhase * 3) + 0];
        short s2 = iArr[(nextPhase * 3) + 1];
        // layer1 rows hold triples per phase: x offset, y offset, and a value whose upper bits
        // give the facing; for example 8 gives (8 >> 2) * 3 = 6, and 6 % 12 = 6.
        int i2 = (iArr[(nextPhase * 3) + 2] >> 2) * 3;
        
        int p3 = i2 % 12;
        int nextTileX =  tileToPixelX(b) + s;
        int nextTileY = tileToPixelY(b) + s2;
        for (int i3 = 0; i3 < 5; i3++) {
            byte next;
            // the link is read before the slot is released
            for (byte b2 = sideHeads[i3]; b2 != -1; b2 = next) {
                next = unitData[16 + (b2 * 37)];
                releaseSlot(i3, b2);
            }
        }
        // Every side list is emptied above, so the player is allocated into a cleared pool.
        byte allocSlot = allocSlot(2);
        playerIndex = allocSlot;
        persistState(false);
        spawnUnit(allocSlot, (byte) 4, nextTileX, nextTileY, (short) 3, 0, -1, (byte) 1, 2, 100, 5);
        sumPartCounts(playerIndex, p3);
        setSpriteAnimFrame(unitData[17 + (playerIndex * 37)], 0 + unitData[0 + (playerIndex * 37)] % 12 / 3 * 16);
        unitData[29 + (playerIndex * 37)] = difficulty;
        unitData[6 + (playerIndex * 37)] = 8;
        unitData[25 + (playerIndex * 37)] = 1;
        // Offsets of 16384 and 12800 are 64 and 50 pixels in 1/256 units; the scroll is set before
        // refreshTiles reads the view and set again after it.
        setScrollPosition(unitPositions[0 + (playerIndex * 11)] - 16384, unitPositions[1 + (playerIndex * 11)] - 12800);
        // With every id at -1, the first refreshTiles counts each neighbour as changed, so objects
        // are spawned around the new position.
        for (int i4 = 0; i4 < 4; i4++) {
            neighborIds[i4] = -1;
            prevNeighbor[i4] = -1;
        }
        refreshTiles();
        setScrollPosition(unitPositions[0 + (playerIndex * 11)] - 16384, unitPositions[1 + (playerIndex * 11)] - 12800);
        animFrame = 4;
        animState = 3;
        animIndex = unitStats[42];
        levelIndex = -1;
        healthPoints = -1;
        dialogState = 0;
        slotTimers[0] = 0;
    }

    private static void refreshTiles() {
        activeGroup = tileTypeAt(unitPositions[0 + (playerIndex * 11)], unitPositions[1 + (playerIndex * 11)]);
        // Snapped down to the tile grid; for example x = 1000 pixels with tileSize 16 gives 992.
        cameraX2 = ((unitPositions[0 + (playerIndex * 11)] >> 8) / tileSize) * tileSize;
        cameraY2 = ((unitPositions[1 + (playerIndex * 11)] >> 8) / tileHeight2) * tileHeight2;
        for (int i = 0; i < 4; i++) {
            neighborDist[i] = tileTypeAt(((neighborOffsets[i * 2] + cameraX3) << 8), ((neighborOffsets[(i * 2) + 1] + cameraY3) << 8));
            prevNeighbor[i] = neighborIds[i];
            neighborIds[i] = tileIndexAt(((neighborOffsets[i * 2] + cameraX3) << 8), ((neighborOffsets[(i * 2) + 1] + cameraY3) << 8));
            // Objects are spawned only for an id that is new to this slot and not in the previous
            // set or in another current slot. Slots later in the loop still hold earlier values in
            // both arrays.
            if (prevNeighbor[i] != neighborIds[i]) {
                boolean z = false;
                for (int i2 = 0; !z && i2 < 4; i2++) {
                    if (prevNeighbor[i2] == neighborIds[i] || (i2 != i && neighborIds[i2] == neighborIds[i])) {
                        z = true;
                    }
                }
                if (!z) {
                    spawnMapObjects(neighborDist[i], neighborIds[i]);
                }
            }
        }
    }

    private static void updateFrame() {
        // Level select: inputs 16 and 64 step the selection through 0..19 with wrap-around, 32
        // stores it, and 1 leaves. Every path returns, so no game update runs this frame.
        if (debugMode) {
            if ((inputFlags & 16) != 0) {
                animPhase--;
                if (animPhase < 0) {
                    animPhase = 19;
                    return;
                }
                return;
            } else if ((inputFlags & 64) != 0) {
                animPhase++;
                animPhase %= 20;
                return;
            } else if ((inputFlags & 32) != 0) {
                // two bits per entry: 2 before the selection, 1 at it, 0 after it
                for (int i = 0; i < 20; i++) {
                    int i2 = i < animPhase ? 2 : i == animPhase ? 1 : 0;
                    // Entry i is in byte i / 4 at bit (i % 4) * 2; for example entry 5 is in byte
                    // 1 at bits 2-3.
                    levelFlags[i / 4] &= (byte) ~(3 << (i % 4 * 2));
                    levelFlags[i / 4] |= (byte) (i2 << (i % 4 * 2));
                }
                debugMode = false;
                animPhase = (byte) 0;
                return;
            } else if ((inputFlags & 1) != 0) {
                debugMode = false;
                animPhase = (byte) 0;
                return;
            } else {
                return;
            }
        }
        if (bonusValue > 0) {
            // Each 800 units of frame time lower bonusTotal by 1. advancePhase sets cameraX to
            // -2000, so a new level holds for 2800 units before the first decay.
            cameraX += frameDelta;
            while (cameraX >= 800) {
                decayPhase(1);
                cameraX -= 800;
            }
        }
        // Both end flags choose a restart point from unitStats (83/84 or 81/82); resetRound clears
        // both flags.
        if (gameOverFlag || isGameOver) {
            targetIndex = -1;
            attackerIndex = -1;
            difficulty = 100;
            persistState(true);
            playSong(-1);
            if (gameOverFlag) {
                nextPhase = (byte) (unitStats[84] & 255);
                nextTile = (byte) (unitStats[83] & 255);
            } else if (isGameOver) {
                nextPhase = (byte) (unitStats[82] & 255);
                nextTile = (byte) (unitStats[81] & 255);
            }
            resetRound();
            return;
        }
        if (levelIndex == -1 && unitData[19 + (playerIndex * 37)] == 4) {
            levelIndex = findReadySlot();
            if (levelIndex != -1) {
                loadLevel();
                advanceScript();
            }
        }
        if (levelIndex >= 0 && dialogState == 0 && canPerformAction()) {
            advanceScript();
        }
        // Control runs only in unit states 0, 4 or 5, and in state 4 only within 27 ticks of the
        // stamp in slot 8.
        if (unitData[2 + (playerIndex * 37)] != 5 && unitData[2 + (playerIndex * 37)] != 0 && unitData[2 + (playerIndex * 37)] != 4
                || unitData[2 + (playerIndex * 37)] == 4 && tick - unitPositions[8 + (playerIndex * 11)] >= 27 || activeIndex == 22) {
            return;
        }
        int i3 = 0;
        // Input 2048 steps forward and 1024 back through slots 1..5 with wrap-around. Empty slots
        // are skipped, but slot 1 always stops the loop, so it ends even when every count is 0.
        if ((inputFlags & 3072) != 0 && !hasHit) {
            int i4 = (inputFlags & 2048) != 0 ? 1 : -1;
            do {
                unitData[25 + (playerIndex * UNIT_STRIDE)] += i4;
                if (unitData[25 + (playerIndex * 37)] > 5) {
                    unitData[25 + (playerIndex * 37)] = 1;
                }
                if (unitData[25 + (playerIndex * 37)] <= 0) {
                    unitData[25 + (playerIndex * 37)] = 5;
                }
            } while (ammoCounts[unitData[(playerIndex * 37) + 25]] == 0 && unitData[(playerIndex * UNIT_STRIDE) + 25] != 1);
        }
        if (unitData[19 + (playerIndex * 37)] == 4) {
            if (unitData[29 + (playerIndex * 37)] <= 0) {
                return;
            }
            byte b = unitData[(playerIndex * UNIT_STRIDE) + 25];
            // The wait is unitStats[85 + b] * 4.5 ticks; for example 10 gives 45.
            if (hasHit && tick - unitPositions[8 + (playerIndex * 11)] > unitStats[85 + b] * 500 * 9 / 1000) {
                // packed as (reserve << 16) | clip: refill the clip from the reserve
                int i5 = ammoCounts[b];
                // Slot 1 is never refilled. If the reserve is under a full clip, the shift leaves
                // the whole reserve as the clip with 0 left over: clip size 6 and reserve 4 stores
                // 4, and reserve 10 stores 6 | (4 << 16).
                if (b > 1 && (i5 >>= 16) >= unitStats[12 + b]) {
                    i5 = unitStats[12 + b] | ((i5 - unitStats[12 + b]) << 16);
                }
                hasHit = false;
                ammoCounts[b] = i5;
            }
            // The order of these tests sets priority when several bits are set. Facing is in
            // twelfths (0, 3, 6, 9), and i3 is the direction code written to slot 7.
            if ((frameCounter3 & 4) != 0) {
                unitData[0 + (playerIndex * UNIT_STRIDE)] = 3;
                i3 = 2;
            } else if ((frameCounter3 & 256) != 0) {
                unitData[0 + (playerIndex * 37)] = 9;
                i3 = 8;
            } else if ((frameCounter3 & 16) != 0) {
                unitData[0 + (playerIndex * 37)] = 6;
                i3 = 4;
            } else if ((frameCounter3 & 64) != 0) {
                unitData[0 + (playerIndex * 37)] = 0;
                i3 = 1;
            } else if ((frameCounter3 & 2) != 0) {
                unitData[0 + (playerIndex * 37)] = 6;
                i3 = 6;
            } else if ((frameCounter3 & 8) != 0) {
                unitData[0 + (playerIndex * 37)] = 0;
                i3 = 3;
            } else if ((frameCounter3 & 128) != 0) {
                unitData[0 + (playerIndex * 37)] = 6;
                i3 = 12;
            } else if ((frameCounter3 & 512) != 0) {
                unitData[0 + (playerIndex * 37)] = 0;
                i3 = 9;
            }
            boolean z = false;
            if (i3 != 0) {
                // Speed rises by 2 each frame a direction is held and is clamped below to 0..slot
                // 6.
                unitData[13 + (playerIndex * 37)] = (byte)(unitData[13 + (playerIndex * 37)] + 2);
                int[] iArr = unitPositions;
                int[] iArr2 = unitPositions;
                // -4194305 is ~(1 << 22), and -9 and -17 clear bits 8 and 16.
                iArr[4 + (playerIndex * 11)] = iArr2[4 + (playerIndex * 11)] & -4194305;
                targetIndex = -1;
                int[] iArr3 = unitPositions;
                int[] iArr4 = unitPositions;
                iArr3[4 + (playerIndex * 11)] = iArr4[4 + (playerIndex * 11)] & -9;
                unitData[7 + (playerIndex * 37)] = (byte) i3;
                boolean moved = resolveCombat(playerIndex, 4, false, false);
                z = moved;
                if (moved) {
                    resolveCombat(playerIndex, sideHeads[0], true, true);
                }
            } else {
                unitData[13 + (playerIndex * 37)] = 0;
            }
            unitData[13 + (playerIndex * 37)] = (byte) Math.min((int) unitData[13 + (playerIndex * 37)], (int) unitData[6 + (playerIndex * 37)]);
            unitData[13 + (playerIndex * 37)] = (byte) Math.max((int) unitData[13 + (playerIndex * 37)], 0);
            int i7 = 0;
            if (i3 != 0 && z) {
                i7 = 2;
            }
            if ((unitPositions[4 + (playerIndex * 11)] & 8) != 0 || (unitPositions[4 + (playerIndex * 11)] & 4194304) != 0) {
                // The frame pair for the selected slot is 3 + (slot - 1) * 2, plus 1 when bit 16
                // is set; for example slot 3 with bit 16 gives 8.
                i7 = 3 + ((unitData[(playerIndex * UNIT_STRIDE) + 25] - 1) << 1) + ((unitPositions[4 + (playerIndex * 11)] & 16) == 16 ? 1 : 0);
            }
            if (i7 > 2) {
                byte b2 = targetIndex;
                if ((unitPositions[4 + (playerIndex * 11)] & 4194304) != 0) {
                    b2 = attackerIndex;
                }
                if (b2 != -1) {
                    // Turns to face the chosen unit along the axis with the larger distance.
                    if (Math.abs(unitPositions[0 + (playerIndex * 11)] - unitPositions[0 + (b2 * 11)]) < Math.abs(unitPositions[1 + (playerIndex * 11)] - unitPositions[1 + (b2 * 11)])) {
                        unitData[0 + (playerIndex * 37)] = 3;
                        if (unitPositions[1 + (playerIndex * 11)] < unitPositions[1 + (b2 * 11)]) {
                            unitData[0 + (playerIndex * 37)] = 9;
                        }
                    } else {
                        unitData[0 + (playerIndex * 37)] = 6;
                        if (unitPositions[0 + (playerIndex * 11)] < unitPositions[0 + (b2 * 11)]) {
                            unitData[0 + (playerIndex * 37)] = 0;
                        }
                    }
                }
            }
            boolean z2 = true;
            // The bit-16 frame of the pair is left to finish before another frame replaces it.
            if ((i7 == 3 +  ((unitData[(playerIndex * UNIT_STRIDE) + 25] - 1) << 1) + 1) && !isSpriteFrameDone(unitData[17 + (playerIndex * UNIT_STRIDE)])) {
                z2 = false;
            }
            if (z2) {
                // Facing % 12 / 3 picks the row of 16 frames; for example facing 9 starts at 48.
                setSpriteAnimFrame(unitData[17 + (playerIndex * UNIT_STRIDE)], i7 + ((0 + unitData[0 + (playerIndex * UNIT_STRIDE)]) % 12) / 3 * 16);
                int[] iArr5 = unitPositions;
                 
                int[] iArr6 = unitPositions;
                iArr5[4 + (playerIndex * 11)] = iArr6[4 + (playerIndex * 11)] & -17;
            }
            if ((unitPositions[4 + (playerIndex * 11)] & 4194304) == 0) {
                attackerIndex = pickNearest(3, 5184);
            }
        } else {
            short s = 0;
            attackerIndex = -1;
            // Same refill rule as above for slot 3 alone: when the reserve is under unitStats[15],
            // it all becomes the clip.
            if (hasHit && Math.abs(tick - unitPositions[8 + (playerIndex * 11)]) > unitStats[88] * 500 * 9 / 1000) {
                int i8 = ammoCounts[3];
                int i9 = i8 >> 16;
                if (i9 >= unitStats[15]) {
                    i9 = unitStats[15] | ((i9 - unitStats[15]) << 16);
                }
                hasHit = false;
                ammoCounts[3] = i9;
            }
            if ((frameCounter3 & 4) != 0) {
                s = 1;
                elapsedTicks = System.currentTimeMillis();
            }
            // When both 4 and 256 are set, 256 wins because it is tested later.
            if ((frameCounter3 & 256) != 0) {
                s = 2;
                elapsedTicks = System.currentTimeMillis();
            }
            if ((frameCounter3 & 2048) != 0) {
                unitData[13 + (playerIndex * 37)] = (byte)(unitData[13 + (playerIndex * 37)] - 5);
                unitData[13 + (playerIndex * 37)] = (byte) Math.max(unitData[13 + (playerIndex * 37)], 0);
            }
            // Holding the current direction adds 3 to speed. Holding the other one takes 5 and
            // keeps the current direction until speed reaches 0.
            if (s != 0) {
                if (unitData[0 + (playerIndex * 37)] == s) {
                    unitData[13 + (playerIndex * 37)] = (byte)(unitData[13 + (playerIndex * 37)] + 3);
                } else if (unitData[13 + (playerIndex * 37)] > 0) {
                    unitData[13 + (playerIndex * UNIT_STRIDE)] = (byte)(unitData[13 + (playerIndex * 37)] - 5);
                    s = (short) (s == 1 ? 2 : 1);
                }
            }
            // Speed is capped at slot 6 when facing 1 and at slot 6 minus 7 otherwise.
            unitData[13 + (playerIndex * 37)] = (byte) Math.min((int) unitData[13 + (playerIndex * 37)], (int) (unitData[(playerIndex * 37) + 0] == 1 ? unitData[6 + (playerIndex * 37)] : unitData[6 + (playerIndex * 37)] - 7));
            unitData[13 + (playerIndex * 37)] = (byte) Math.max((int) unitData[13 + (playerIndex * 37)], 0);
            // Turning stays possible for 200 ms after the last direction input even at speed 0.
            if (unitData[13 + (playerIndex * 37)] > 0 || System.currentTimeMillis() - elapsedTicks <= 200) {
                int i10 = 0;
                if (unitData[13 + (playerIndex * 37)] > 0) {
                    i10 = 2;
                } else {
                    elapsedTicks = 0;
                }
                if (unitData[0 + (playerIndex * 37)] == 1 && frameCounter - (unitData[36 + (playerIndex * UNIT_STRIDE)] & 255) >= i10) {
                    if ((frameCounter3 & 16) != 0) {
                        unitData[36 + (playerIndex * UNIT_STRIDE)] = (byte) frameCounter;
                        // Heading in slot 7 is in twelfths; adding 11 is one step back modulo 12.
                        // Facing 2 swaps the two turn inputs.
                        unitData[7 + (playerIndex * 37)] = (byte)(unitData[7 + (playerIndex * 37)] + 1);
                        unitData[7 + (playerIndex * 37)] = (byte)(unitData[7 + (playerIndex * UNIT_STRIDE)] % 12);
                        unitData[13 + (playerIndex * 37)] = (byte)(unitData[13 + (playerIndex * 37)] - 1);
                    }
                    if ((frameCounter3 & 64) != 0) {
                        unitData[36 + (playerIndex * 37)] = (byte) frameCounter;
                        unitData[7 + (playerIndex * 37)] = (byte)(unitData[7 + (playerIndex * 37)] + 11);
                        unitData[7 + (playerIndex * 37)] = (byte)(unitData[7 + (playerIndex * UNIT_STRIDE)] % 12);
                        unitData[13 + (playerIndex * 37)] = (byte)(unitData[13 + (playerIndex * 37)] - 1);
                    }
                }
                if (unitData[0 + (playerIndex * 37)] == 2 && frameCounter - (unitData[36 + (playerIndex * 37)] & 255) >= 3) {
                    if ((frameCounter3 & 16) != 0) {
                        unitData[36 + (playerIndex * UNIT_STRIDE)] = (byte) frameCounter;
                        unitData[7 + (playerIndex * 37)] = (byte)(unitData[7 + (playerIndex * 37)] + 11);
                        unitData[7 + (playerIndex * 37)] = (byte)(unitData[7 + (playerIndex * UNIT_STRIDE)] % 12);
                        unitData[13 + (playerIndex * 37)] = (byte)(unitData[13 + (playerIndex * 37)] - 1);
                    }
                    if ((frameCounter3 & 64) != 0) {
                        unitData[36 + (playerIndex * UNIT_STRIDE)] = (byte) frameCounter;
                        unitData[7 + (playerIndex * 37)] = (byte)(unitData[7 + (playerIndex * 37)] + 1);
                        unitData[7 + (playerIndex * 37)] = (byte)(unitData[7 + (playerIndex * UNIT_STRIDE)] % 12);
                        unitData[13 + (playerIndex * UNIT_STRIDE)] = (byte)(unitData[13 + (playerIndex * 37)] - 1);
                    }
                }
            }
            // When resolveCombat reports true, slots 7 and 8 are restored from 10 and 11.
            unitData[8 + (playerIndex * UNIT_STRIDE)] = (byte) unitData[7 + (playerIndex * 37)];
            if (resolveCombat(playerIndex, sideHeads[3], true, false)) {
                unitData[7 + (playerIndex * UNIT_STRIDE)] = (byte) unitData[10 + (playerIndex * 37)];
                unitData[8 + (playerIndex * UNIT_STRIDE)] = (byte) unitData[11 + (playerIndex * 37)];
                unitData[8 + (playerIndex * 37)] = (byte) unitData[7 + (playerIndex * 37)];
            }
            if (s != 0) {
                if (unitData[0 + (playerIndex * 37)] != s) {
                    unitData[13 + (playerIndex * 37)] = 0;
                }
                unitData[0 + (playerIndex * UNIT_STRIDE)] = (byte) s;
                unitData[5 + (playerIndex * 37)] = 10;
                resolveCombat(playerIndex, sideHeads[0], true, true);
            }
            if ((inputFlags & 1) != 0) {
                unitData[19 + (playerIndex * 37)] = 5;
                if (unitData[2 + (playerIndex * 37)] != 4) {
                    unitData[2 + (playerIndex * 37)] = 0;
                }
                copyUnitPosition(playerIndex, emptyUnit);
                if (canRelocate(emptyUnit, playerIndex, true)) {
                    lastDrawn[1] = -1;
                    unitData[23 + (emptyUnit * UNIT_STRIDE)] = 1;
                    unitData[22 + (emptyUnit * UNIT_STRIDE)] = insertSymbol((byte) 1, emptyUnit);
                    releaseSlot(playerIndex, 2);
                    // Speed is read before playerIndex moves to emptyUnit. Above a quarter of the
                    // new unit's slot 6 it costs half of it from slot 29; for example speed 12
                    // takes 6.
                    byte b3 = unitData[13 + (playerIndex * 37)];
                    playerIndex = emptyUnit;
                    unitPositions[4 + (playerIndex * 11)] = 1;
                    unitData[19 + (playerIndex * 37)] = 4;
                    if (b3 > unitData[6 + (playerIndex * 37)] >> 2) {
                        unitData[29 + (playerIndex * UNIT_STRIDE)] = (byte)(unitData[29 + (playerIndex * 37)] - (b3 >> 1));
                        removeSymbol(unitData[(playerIndex * UNIT_STRIDE) + 23], unitData[(playerIndex * UNIT_STRIDE) + 22]);
                        unitData[22 + (playerIndex * UNIT_STRIDE)] = insertSymbol((byte) 0, playerIndex);
                        unitData[23 + (playerIndex * UNIT_STRIDE)] = 0;
                        unitPositions[8 + (playerIndex * 11)] = tick;
                        unitData[2 + (playerIndex * 37)] = 9;
                    } else {
                        unitData[2 + (playerIndex * UNIT_STRIDE)] = 5;
                        setSpriteAnimFrame(unitData[17 + (playerIndex * UNIT_STRIDE)], 0 + (unitData[0 + (playerIndex * UNIT_STRIDE)] % 12) / 3 * 16);
                    }
                    emptyUnit = -1;
                }
                resetKeys();
            }
        }
        int i11 = unitPositions[4 + (playerIndex * 11)] & 8;
        if (i11 != 0) {
            int[] iArr7 = unitPositions;
            int[] iArr8 = unitPositions;
            iArr7[4 + (playerIndex * 11)] = iArr8[4 + (playerIndex * 11)] & -4194305;
            // Bit 22 is cleared before choosing a target, so facing follows targetIndex and not
            // attackerIndex.
            targetIndex = pickTarget(playerIndex, 0, 12100);
            if (targetIndex != -1 && (unitPositions[4 + (targetIndex * 11)] & 32) == 32) {
                advancePhase(10);
            }
            if ((frameCounter3 & 32) != 0) {
                frameCounter2 = tick;
                if (targetIndex != -1) {
                    updateCombat(playerIndex, targetIndex);
                    if (activeIndex == 10 && levelIndex == 5 && focusIndex2 == targetIndex) {
                        restartLevel();
                    }
                    if ((unitPositions[4 + (targetIndex * 11)] & 3) != 3) {
                        if (unitData[2 + (targetIndex * 37)] != 10) {
                            unitData[(targetIndex * UNIT_STRIDE) + 2] = 7;
                        }
                        advancePhase(2);
                        if ((unitPositions[4 + (targetIndex * 11)] & 32) != 0) {
                            unitData[2 + (targetIndex * 37)] = 8;
                        }
                    } else {
                        advancePhase(1);
                    }
                    if ((unitPositions[4 + (targetIndex * 11)] & 32) != 0) {
                        advancePhase(4);
                    }
                }
            }
            // The target is dropped 45 ticks after the last input 32.
            if (tick - frameCounter2 >= 45L) {
                targetIndex = -1;
                int[] iArr9 = unitPositions;
                int[] iArr10 = unitPositions;
                iArr9[4 + (playerIndex * 11)] = iArr10[4 + (playerIndex * 11)] & -9;
            }
        } else if ((frameCounter3 & 32) != 0) {
            frameCounter2 = tick;
            int[] iArr11 = unitPositions;
            int[] iArr12 = unitPositions;
            iArr11[4 + (playerIndex * 11)] = iArr12[4 + (playerIndex * 11)] | 8;
            int[] iArr13 = unitPositions;
            int[] iArr14 = unitPositions;
            iArr13[4 + (playerIndex * 11)] = iArr14[4 + (playerIndex * 11)] & -4194305;
        }
        // Speed is zeroed on touching the top edge before the position is clamped.
        if (unitPositions[1 + (playerIndex * 11)] < unitData[32 + (playerIndex * 37)] << 8) {
            unitData[13 + (playerIndex * 37)] = 0;
        }
        int[] iArr18 = unitPositions;
        // Keeps the unit inside the map with a margin of slot 31 pixels on x, slot 32 at the top,
        // and half of slot 32 at the bottom, all in 1/256 units.
        iArr18[0 + (playerIndex * 11)] = Math.max(unitData[31 + (playerIndex * 37)] << 8, unitPositions[0 + (playerIndex * 11)]);
        int[] iArr20 = unitPositions;
        iArr20[0 + (playerIndex * 11)] = Math.min(unitPositions[0 + (playerIndex * 11)], ((mapPixelW - 1) << 8) - (unitData[31 + (playerIndex * 37)] << 8));
        int[] iArr22 = unitPositions;
        iArr22[1 + (playerIndex * 11)] = Math.max(unitData[32 + (playerIndex * 37)] << 8, unitPositions[1 + (playerIndex * 11)]);
        int[] iArr24 = unitPositions;
        iArr24[1 + (playerIndex * 11)] = Math.min(unitPositions[1 + (playerIndex * 11)], ((mapHeight - 1) << 8) - ((unitData[32 + (playerIndex * 37)] << 8) / 2));
        refreshTiles();
        // Every 32 frames the tile flags under the player are checked. A message is set only when
        // heroStats[0] < 0 (free) or heroStats[1] == 1 (replaceable).
        if ((frameCounter & 31) == 0) {
            int tileFlagsAt = tileFlagsAt(unitPositions[0 + (playerIndex * 11)], unitPositions[1 + (playerIndex * 11)]);
            if (cursorRow != tileFlagsAt && (heroStats[0] < 0 || heroStats[1] == 1)) {
                heroStats[0] = 76 + tileFlagsAt;
                heroStats[1] = 1;
            }
            cursorRow = tileFlagsAt;
        }
    }

    private static void advancePhase(int i) {
        if (!firstRun) {
            return;
        }
        // Any gain cancels progress toward the next decay step (cameraX > 0 becomes 0). Level 5
        // takes no more gains.
        if (!dirtyFlag) {
            return;
        }
        if (cameraX > 0) {
            cameraX = 0;
        }
        if (bonusValue == 5) {
            return;
        }
        // Inputs of 8 and above other than 12 only lift level 0 to 1 with total 140. Input 12
        // moves up one level, capped at 4, and sets the total to that level's unitStats[54 +
        // level] * 10.
        if (i >= 8) {
            if (i != 12) {
                if (bonusValue == 0) {
                    playSong(-1);
                    bonusValue = 1;
                    cameraX = -2000;
                    bonusTotal = 140;
                    if (heroStats[0] < 0) {
                        heroStats[0] = 64;
                        heroStats[1] = 1;
                    } else if (heroStats[1] == 1) {
                        heroStats[0] = 64;
                    }
                    animIndex = unitStats[42 + bonusValue];
                    return;
                }
                return;
            }
            playSong(-1);
            bonusValue += 1;
            cameraX = -2000;
            bonusValue = Math.min(bonusValue, 4);
            bonusTotal = unitStats[54 + bonusValue] * 10;
        } else {
            // deltaTable has 5 entries per input, one per level 0..4; for example input 2 at level
            // 3 reads entry 13. The level rises when the total reaches unitStats[54 + level] * 10.
            bonusTotal += deltaTable[(i * 5) + bonusValue];
            if (bonusTotal < unitStats[54 + bonusValue] * 10) {
                return;
            }
            playSong(-1);
            bonusValue += 1;
            cameraX = -2000;
            if (heroStats[0] < 0) {
                heroStats[0] = 64;
                heroStats[1] = 1;
            } else if (heroStats[1] == 1) {
                heroStats[0] = 64;
            }
        }
        animIndex = unitStats[42 + bonusValue];
    }

    private static void decayPhase(int i) {
        if (bonusValue <= 0) {
            bonusTotal = 0;
            bonusValue = 0;
            return;
        }
        bonusTotal -= i;
        // A level's floor is the threshold of the level below it, and each call drops at most one
        // level.
        if (bonusTotal < unitStats[54 + (bonusValue - 1)] * 10) {
            bonusValue--;
            animIndex = unitStats[42 + bonusValue];
        }
    }

    private static void stepBackPhase() {
        // Drops one level and puts the total at that level's floor, or at 0 when level 0 is
        // reached.
        bonusValue--;
        if (bonusValue <= 0) {
            bonusTotal = 0;
            bonusValue = 0;
        } else {
            bonusTotal = unitStats[54 + (bonusValue - 1)] * 10;
        }
        animIndex = unitStats[42 + bonusValue];
    }

}
