import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas
    extends Canvas implements Runnable {
    public static Graphics graphics;
    public static boolean paused;
    public static boolean dirty;
    public static byte[] currentSequence;
    public static byte[] levelData2;
    public static String statusText;
    public static int frameDelta;
    public static int frameCounter;
    public static long animTimer;
    public static long currentTime;
    /**
     * Index 0 holds a value and index 1 its state. Writers here replace index 0 only while it is
     * negative or the state is 1, and they set the state to 1.
     */
    public static int[] heroStats;
    public static long elapsedTicks;
    public static boolean started = false;
    public static byte battlePhase;
    public static byte cursorIndex;
    public static boolean needsRedraw;
    public static byte[] unitStats;
    public static int tickCount;
    public static int tick;
    public static byte[][] levelData;
    public static byte[] outputBuffer;
    public static byte[] charToIndex;
    public static short[][] layer4;
    public static int cameraX5;
    public static int cameraY2;
    public static int lastKey;
    public static byte playerIndex;
    /**
     * Each entry packs a count in the high 16 bits and a unit size in the low 16 bits. Entries 1
     * to 5 are written by applyCommand.
     */
    public static final int[] ammoCounts;
    public static int bonusValue;
    public static int currentHeight;
    public static int cameraX;
    public static int baseHeight;
    public static boolean hasHit;
    public static int cameraX2;
    public static int animStep;
    public static short[][] levelRowsA;
    public static int cursorPixelX;
    public static int cursorPixelY;
    public static int cursorWidth;
    public static int cursorHeight;
    public static int cursorY;
    public static short blockFlags;
    public static int ghostX;
    public static int ghostY;
    public static int mapIndex;
    public static int mapHeight;
    public static short allowFlags;
    public static int levelIndex;
    public static int activeCol;
    public static int activeIndex;
    public static int bonusTimer;
    public static int healthPoints;
    public static int elapsedMs;
    public static int flashStage;
    public static byte focusIndex2;
    public static int eventCounter;
    public static int dialogState;
    // two bits per level, four levels to a byte
    public static final byte[] levelFlags;
    /**
     * First unit of each list, or -1 for an empty list. Lists 0 to 3 are walked through unitData
     * byte 16.
     */
    public static byte[] sideHeads;
    public static byte[] drawOrder;
    /**
     * Per-unit records of 37 bytes, with unit u starting at u * 37. Byte 16 links to the next unit
     * in the same list, and -1 ends the list.
     */
    public static byte[] unitData;
    /**
     * Per-unit records of 11 ints, with unit u starting at u * 11. Int 4 holds the flag bits
     * tested throughout, such as 2048, 8192 and 8388608.
     */
    public static int[] unitPositions;

    /**
     * Commands 0 to 4 add to ammo slots 1 to 5, 6 moves cameraX, 8 steps the phase back, and 9
     * copies the player's byte 30 into byte 29. Every command except 6 then calls playSong(-1) and
     * offers 90 + command to heroStats.
     */
    private static void applyCommand(int command, int amount) {
        int angle = 90 + command;
        switch (command) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4: {
                int slot = 1 + (command - 0);
                int current = ammoCounts[slot];
                // amount is scaled by the slot's unit size, e.g. amount 3 with size 2 gives a
                // delta of 6.
                int delta = amount
                    * unitStats[12 + slot];

                int next;
                if (current == 0) {
                    next =
                        (short) (delta
                        - unitStats[12 + slot] << 16
                        | unitStats[12 + slot]);

                    // Filling the player's selected slot stamps the current tick into the player's
                    // position record and sets hasHit.
                    if (slot == unitData[25 + playerIndex * 37]) {
                        unitPositions[8 + playerIndex
                            * 11] = tick;
                        hasHit = true;
                    }
                } else {
                    // high 16 bits hold the count, low 16 bits the unit size
                    int hi = current >> 16;
                    // The count is capped at 50 units' worth and then at 4095, so the value
                    // shifted into the high half stays below 2^28 and the int stays positive.
                    // Example: unit size 2, stored count 98, delta 6 gives sum 104, capped to 100.
                    int sum = hi + delta;
                    int min =
                        Math.min(
                        50 * unitStats[12 + slot], sum);
                    // The low half keeps the unit size from the stored value.
                    int lo = current & 0xFFFF;
                    next =
                        lo
                        + (Math.min(min, 4095) << 16);
                }

                ammoCounts[slot] = next;

                // The selection only moves up to a higher slot, and not while the player's flag
                // bits 0 and 1 are both set. slot is always 1 to 5 here.
                if ((unitPositions[4 + playerIndex * 11]
                    & 3) != 3
                    && unitData[25 + playerIndex * 37]
                    < slot && slot <= 5) {
                    unitData[25 + playerIndex
                        * 37] = (byte) slot;
                }
                break;
            }
            case 6:
                cameraX += amount * 10;
                if (heroStats[0] < 0
                    || heroStats[1] == 1) {
                    heroStats[0] = 96;
                    heroStats[1] = 1;
                }
                // Returns early, so command 6 skips playSong(-1) and the write of 90 + command
                // below.
                return;
            case 8:
                stepBackPhase();
                break;
            case 9:
                unitData[29 + playerIndex * 37] =
                    unitData[30 + playerIndex * 37];
                break;
            default:
                break;
        }
        playSong(-1);
        if (heroStats[0] < 0
            || heroStats[1] == 1) {
            heroStats[0] = angle;
            heroStats[1] = 1;
        }
    }

    /**
     * Returns the highest level index, from 19 down, whose flag bit 0 is set and whose 24-pixel
     * box the player overlaps, or -1 if none. It searches only while no level runs and no dialog
     * is open.
     */
    private static int findReadySlot() {
        int slot;
        if (levelIndex >= 0 || dialogState != 0) {
            return -1;
        }
        for (slot = 19; slot >= 0; slot--) {
            int flags;
            // Level 6, for example, reads byte 1 shifted right by 4; only bit 0 is tested.
            if (((flags =
                (levelFlags[slot / 4]
                & 0xFF) >> slot % 4 * 2 & 3) & 1)
                == 1) {
                int cx =
                    tileX(levelRowsA[slot][4],
                    levelRowsA[slot][3]);
                int cy =
                    tileY(levelRowsA[slot][4],
                    levelRowsA[slot][3]);
                // 6144 is 24 << 8, the box size in the same units as tileX and tileY.
                if (overlapsArea(playerIndex,
                    cx, cy, cx + 6144, cy + 6144)) {
                    return slot;
                }
            }
        }
        return -1;
    }

    /**
     * Applies the running level's per-frame rules for the mode in activeIndex. Outside a level or
     * during a dialog it only copies cameraX to baseHeight.
     */
    private static void updateTick() {
        if (levelIndex < 0 || dialogState != 0) {
            baseHeight = cameraX;
            return;
        }
        int distance;
        // A positive bonusTimer counts down by frameDelta and restarts the level when it runs out.
        // Zero means no timer.
        if (bonusTimer > 0) {
            bonusTimer -= frameDelta;
            if (bonusTimer <= 0) {
                restartLevel();
                return;
            }
        }
        switch (activeIndex) {
            case 7:
                // Distances are squared. 2500, 5625 and 22500 are 50, 75 and 150 squared, so no
                // square root is needed.
                if ((distance =
                    unitDistanceSq(playerIndex, focusIndex2)) < 2500) {
                    // Within 50, a type-3 player loses 1.5 × frameDelta (75 at frameDelta 50) and
                    // gets bit 8388608 set.
                    if (unitData[19 + playerIndex * 37]
                        == 3) {
                        healthPoints -=
                            frameDelta * 3 / 2;
                        unitPositions[4 + playerIndex
                            * 11] |= 8388608;
                        if (heroStats[0] < 0
                            || heroStats[1] == 1) {
                            heroStats[0] = 60;
                            heroStats[1] = 1;
                        }
                    }
                } else if (distance >= 5625
                    && ((unitPositions[4 + playerIndex
                        * 11]
                        & 8388608) == 0 || distance
                        <= 22500)) {
                    // This branch covers 75 to 150, and also beyond 150 while bit 8388608 is
                    // clear. With the bit clear, health drains by frameDelta. With it set, int 10
                    // of the player's position record rises and health regains frameDelta / 3,
                    // capped at elapsedMs. The division truncates, so a frameDelta below 3 regains
                    // nothing.
                    if ((unitPositions[4 + playerIndex
                        * 11]
                        & 8388608) == 0) {
                        if (heroStats[0] < 0
                            || heroStats[1] == 1) {
                            heroStats[0] = 61;
                            heroStats[1] = 1;
                        }
                        healthPoints -=
                            frameDelta;
                    } else {
                        unitPositions[10 + playerIndex
                            * 11]++;
                        healthPoints +=
                            frameDelta / 3;
                        healthPoints =
                            Math.min(healthPoints, elapsedMs);
                        if (heroStats[0] < 0
                            || heroStats[1] == 1) {
                            heroStats[0] = 62;
                            heroStats[1] = 1;
                        }
                    }
                } else if (unitData[19 + playerIndex * 37]
                    == 3) {
                    // Reached for 50 to 75, or beyond 150 with bit 8388608 set, and only for a
                    // type-3 player. Beyond 150 health drains; otherwise the counter rises with no
                    // regain.
                    unitPositions[4 + playerIndex
                        * 11] |= 8388608;
                    if (distance > 22500) {
                        healthPoints -= frameDelta;
                        if (heroStats[0] < 0
                            || heroStats[1] == 1) {
                            heroStats[0] = 61;
                            heroStats[1] = 1;
                        }
                    } else {
                        unitPositions[10 + playerIndex
                            * 11]++;
                        if (heroStats[0] < 0
                            || heroStats[1] == 1) {
                            heroStats[0] = 62;
                            heroStats[1] = 1;
                        }
                    }
                }
                if (healthPoints <= 0) {
                    restartLevel();
                    return;
                }
                break;
            case 4:
            case 8:
            case 2:
                centerOnTarget();
                return;
            case 10:
                if (focusIndex2 == -1) {
                    return;
                }
                centerOnTarget();
                return;
            case 11:
                if (unitData[19 + playerIndex * 37]
                    == 4) {
                    // Cursor width and height are in pixels, hence the << 8. While the focused
                    // unit stays inside, health drains. At zero the level restarts if player byte
                    // 29 is 0 or less; otherwise the script advances.
                    if (overlapsArea(focusIndex2,
                        cursorPixelX, cursorPixelY,
                        cursorPixelX + (cursorWidth
                        << 8),
                        cursorPixelY + (cursorHeight
                        << 8)) && healthPoints > 0) {
                        healthPoints -= frameDelta;
                        if (healthPoints <= 0) {
                            if (unitData[29 + playerIndex
                                * 37] <= 0) {
                                restartLevel();
                                return;
                            }
                            advanceScript();
                        }
                    }
                } else if (unitData[29 + focusIndex2
                    * 37] < unitData[30 + focusIndex2
                    * 37]) {
                    // For other player types, the focused unit's bytes 29 and 30 become
                    // healthPoints and its cap elapsedMs, but only while byte 29 is below byte 30.
                    healthPoints =
                        unitData[29 + focusIndex2 * 37];
                    elapsedMs =
                        unitData[30 + focusIndex2 * 37];
                }
            default:
                return;
        }
    }

    private static boolean canPerformAction() {
        boolean allowed;
        granted:
        {
            switch (activeIndex) {
                case 1:
                    if (checkFlags()
                        && overlapsArea(playerIndex,
                        cursorPixelX, cursorPixelY,
                        cursorPixelX + (cursorWidth
                        << 8),
                        cursorPixelY + (cursorHeight
                        << 8))) {
                        break granted;
                    }
                    return false;
                case 2:
                case 4:
                case 8:
                case 11:
                case 42:
                    if (checkFlags()
                        && focusIndex2 == -1) {
                        break granted;
                    }
                    return false;
                case 3:
                    if (!checkFlags()) {
                        return false;
                    }
                    // Refused while any unit in list 0 of type 2 has bit 2048 set.
                    for (byte unit = sideHeads[0];
                        unit != -1;
                        unit =
                        unitData[16 + unit
                        * 37]) {
                        if (unitData[19 + unit
                            * 37]
                            == 2 && (unitPositions[4 + unit
                            * 11]
                            & 2048) != 0) {
                            return false;
                        }
                    }
                    break granted;
                default:
                    return false;
                case 7:
                    // Needs the counter raised in updateTick mode 7 to exceed 225.
                    if (unitPositions[10 + playerIndex
                        * 11] > 225) {
                        if (checkFlags()) {
                            break granted;
                        }
                        return false;
                    }
                    return false;
                case 9:
                    if (!checkFlags()) {
                        return false;
                    }
                    // Refused while any unit in list 2 has bit 2048 set.
                    for (byte unit = sideHeads[2];
                        unit != -1;
                        unit =
                        unitData[16 + unit
                        * 37]) {
                        if ((unitPositions[4 + unit
                            * 11]
                            & 2048) != 0) {
                            return false;
                        }
                    }
                    break granted;
                case 10:
                    // By precedence this refuses when checkFlags fails outside level 5, when a
                    // focus unit is set, or when player byte 29 is 0 or less.
                    if (!checkFlags()
                        && levelIndex != 5 || focusIndex2 != -1
                        || unitData[29 + playerIndex * 37]
                        <= 0) {
                        return false;
                    }
                    break granted;
                case 22:
                    // Range is unit byte 21 in pixels, shifted left by 8 to match distanceTo.
                    if (checkFlags()
                        && distanceTo(playerIndex,
                        unitPositions[0 + focusIndex2
                        * 11], unitPositions[1 + focusIndex2
                        * 11]) < unitData[21 + focusIndex2
                        * 37] << 8) {
                        // Granting has side effects: the focused unit's byte 2 becomes 6, and a
                        // sprite frame is picked from byte 0. Values 0 to 11 map in threes to
                        // frames 1, 17, 33 and 49.
                        unitData[2 + focusIndex2
                            * 37] = 6;
                        setSpriteAnimFrame(unitData[17 + focusIndex2
                            * 37],
                            1 + unitData[0 + focusIndex2
                            * 37] % 12 / 3
                            * 16);
                        break granted;
                    }
                    return false;
            }
        }
        allowed = true;
        return allowed;
    }

    /**
     * Each set bit of blockFlags adds a rule. 2 refuses a type-4 player, 1 refuses a type-3
     * player, 4 refuses a nonzero player byte 13, 8 refuses a positive bonusValue, and 16 requires
     * a type-3 player with bit 2048. Bits 1 and 16 together therefore always refuse.
     */
    private static boolean checkFlags() {
        boolean allowed;
        checks:
        {
            if ((blockFlags & 2) != 2
                || unitData[19 + playerIndex
                * 37] != 4) {
                if ((blockFlags & 1) != 1
                    || unitData[19 + playerIndex
                    * 37] != 3) {
                    if ((blockFlags & 4) == 4
                        && unitData[13 + playerIndex
                        * 37] != 0) {
                        return false;
                    }

                    if ((blockFlags & 8) == 8
                        && bonusValue > 0) {
                        return false;
                    }

                    if ((blockFlags & 16) == 16
                        && (unitData[19 + playerIndex
                        * 37] != 3 || (unitPositions[4 + playerIndex
                        * 11]
                        & 2048) == 0)) {
                        return false;
                    }

                    allowed = true;
                    break checks;
                }
                return false;
            }
            return false;
        }

        return allowed;
    }

    /**
     * Draws markers for the current mode. With overlay true it draws on the full 128 × 128 screen.
     * Otherwise it clips to the play area starting at y 12, 100 tall, and advances flashStage.
     */
    private static void renderScene(boolean overlay) {
        // Nothing is drawn while heroStats holds a value in state 0 or 2.
        if (heroStats[0] >= 0
            && (heroStats[1] == 0 || heroStats[1]
            == 2)) {
            return;
        }
        if (layer4 != null) {
            for (int order = 0; order < drawOrder.length; order++) {
                // Only the low five bits of a drawOrder entry pick the layer.
                int layer = drawOrder[order] & 0x1F;
                if (layer4[layer] != null) {
                    short[] points = layer4[layer];
                    // entries of five: x, y, draw order index, ...
                    for (int p = 0; p < points.length; p += 5) {
                        // A point is drawn only in the pass whose order index matches its third
                        // field.
                        if (points[p + 2] == order) {
                            int dotX = points[p + 0] + layerOffsetX(order);
                            int dotY = points[p + 1] + layerOffsetY(order);
                            graphics.setColor(65535);
                            drawMapDot(dotX - cameraX2,
                                dotY - animStep, false);
                        }
                    }
                }
            }
        }
        if (!overlay) {
            flashStage++;
        }
        if (levelIndex < 0) {
            if (overlay) {
                graphics.setClip(0, 0, 128, 128);
            }
            for (int index = 0; index < 20; index++) {
                int flags;
                if (((flags =
                    (levelFlags[index / 4]
                    & 0xFF) >> index % 4 * 2)
                    & 1) == 1) {
                    short col = levelRowsA[index][4];
                    short row = levelRowsA[index][3];
                    // >> 8 turns tileX and tileY into pixels.
                    int px = tileX(col, row) >> 8;
                    int py = tileY(col, row) >> 8;
                    graphics.setColor(41215);
                    if (overlay) {
                        drawMapDot(px - cameraX2,
                            py - animStep, true);
                        // px + 12 is the middle of the 24-pixel marker, shifted back left by 8 for
                        // drawPointer.
                        drawPointer(px + 12
                            << 8, py + 12 << 8, false, true);
                    } else {
                        if (px + cameraX5
                            > 128
                            || px + cameraX5 + 24
                            + 2 < 0
                            || py + cameraY2
                            > 100
                            || py + cameraY2 + 12
                            + 2 < 12) {
                            return;
                        }

                        graphics.setColor(127, 191, 255);
                        graphics.setClip(0, 12, 128, 100);
                        // Three ellipses, each 1 pixel further in and 2 pixels smaller, make a
                        // ring 3 pixels thick and at most 26 × 14.
                        for (int k = 0; k < 3; k++) {
                            graphics.drawArc(px + cameraX5 + k,
                                py + cameraY2 + k + 6,
                                26 - k * 2, 14 - k * 2, 0, 360);
                        }
                    }
                }
            }
            return;
        } else if (dialogState != 0) {
            return;
        } else if (overlay) {
            graphics.setClip(0, 0, 128, 128);
            if (activeIndex == 5
                || activeIndex == 11
                || activeIndex == 1) {
                graphics.setColor(16711935);
                drawMapDot((cursorPixelX
                    >> 8) - cameraX2 + cursorWidth / 2,
                    (cursorPixelY
                    >> 8) - animStep + cursorHeight
                    / 2, true);
                if (levelIndex != 2) {
                    drawPointer(cursorPixelX + (cursorWidth
                        / 2
                        << 8),
                        cursorPixelY + (cursorHeight / 2
                        << 8), true, false);
                }
            } else if (focusIndex2 != -1) {
                if (activeIndex == 8
                    || activeIndex == 9
                    || activeIndex == 10) {
                    // Red in modes 8, 9 and 10, yellow otherwise. The blinking pointer below makes
                    // the same choice.
                    graphics.setColor(16711680);
                } else {
                    graphics.setColor(16776960);
                }
                int centerX = unitCenterX(focusIndex2);
                int centerY = unitCenterY(focusIndex2);
                drawMapDot((centerX
                    >> 8)
                    - cameraX2, (centerY
                    >> 8)
                    - animStep, true);
                // Ramps from 0 to 255 over 16 frames and wraps; counts 0, 8 and 15 give 0, 136 and
                // 255.
                int blink = (frameCounter & 0xF)
                    * 255 / 15;
                if (activeIndex == 8
                    || activeIndex == 9
                    || activeIndex == 10) {
                    graphics.setColor(blink, 0, 0);
                } else {
                    graphics.setColor(blink,
                        blink, 0);
                }
                drawPointer(centerX, centerY, false, false);
            } else if (activeIndex != 32) {
                // Without a focus unit, every unit in lists 0 to 2 that has bit 2048 is marked,
                // except the player. Mode 32 marks none.
                for (int group = 0;
                    group < 3; group++) {
                    for (byte unit = sideHeads[group];
                        unit
                        != -1; unit =
                        unitData[16 + unit
                        * 37]) {
                        if ((unitPositions[4 + unit
                            * 11]
                            & 2048) == 2048
                            && unit != playerIndex) {
                            // Red for any such unit in mode 10, but in mode 9 only for type-8
                            // units; yellow otherwise.
                            if (activeIndex
                                == 9
                                && unitData[19 + unit
                                * 37]
                                == 8 || activeIndex
                                == 10) {
                                graphics.setColor(
                                    16711680);
                            } else {
                                graphics.setColor(
                                    16776960);
                            }
                            int centerX =
                                unitCenterX(unit);
                            int centerY =
                                unitCenterY(unit);
                            drawMapDot((centerX
                                >> 8)
                                - cameraX2, (centerY
                                >> 8) - animStep,
                                true);
                            int blink =
                                (frameCounter
                                & 0xF) * 255 / 15;
                            if (activeIndex
                                == 9
                                && unitData[19 + unit
                                * 37]
                                == 8 || activeIndex
                                == 10) {
                                graphics.setColor(blink,
                                    0, 0);
                            } else {
                                graphics.setColor(blink,
                                    blink, 0);
                            }
                            drawPointer(centerX,
                                centerY, false, false);
                        }
                    }
                }
            }
            return;
        } else if (activeIndex != 5
            && activeIndex != 11
            && activeIndex != 1) {
            return;
        } else {
            int px =
                (cursorPixelX
                >> 8) + cameraX5;
            int py =
                (cursorPixelY
                >> 8) + cameraY2;
            if (px < 128 && px
                + cursorWidth >= 0 && py < 100 && py
                    + cursorHeight >= 12) {
                if (focusIndex2 != -1
                    && (unitPositions[4 + focusIndex2
                    * 11]
                    & 2048) == 2048
                    && focusIndex2 != playerIndex) {
                    graphics.setColor(16776960);
                } else {
                    graphics.setColor(255, 127,
                        255);
                }
                graphics.setClip(0, 12, 128, 100);
                // Mode 1 with blockFlags bit 2 set and bit 4 clear draws red chevrons instead of
                // the ring. It skips every fifth frame, so they flicker.
                if (activeIndex == 1
                    && (blockFlags
                    & 2) != 0 && (blockFlags
                    & 4) == 0) {
                    graphics.setColor(16711680);
                    if (frameCounter % 5 != 0) {
                        for (int part = 0;
                            part < 4;
                            part++) {
                            int step;
                            // cursorY 0 to 3 selects the stripe direction. Each of the four parts
                            // spans a quarter of the height or width, and step centres them; a
                            // height of 30 gives a step of 4 and bands of 7.
                            if (cursorY == 0) {
                                step = cursorHeight
                                    % 4 + 2;
                                graphics.drawLine(px,
                                    py + part * (cursorHeight
                                    / 4) + step / 2, px
                                    + cursorWidth - 1, py
                                    + part * (cursorHeight
                                    / 4) + cursorHeight
                                    / 8 - 2 + step
                                    / 2);
                                graphics.drawLine(px,
                                    py + (part + 1) * (cursorHeight
                                    / 4) - 4 + step
                                    / 2, px
                                    + cursorWidth - 1, py
                                    + part * (cursorHeight
                                    / 4) + cursorHeight
                                    / 8 - 2 + step
                                    / 2);
                            }

                            if (cursorY == 1) {
                                step = cursorWidth
                                    % 4 + 2;
                                graphics.drawLine(px
                                    + part * (cursorWidth / 4) + cursorWidth / 8
                                    - 2 + step / 2,
                                    py, px + part * (cursorWidth
                                    / 4) + step / 2, py
                                    + cursorHeight - 1);
                                graphics.drawLine(px
                                    + part * (cursorWidth / 4) + cursorWidth / 8
                                    - 2 + step / 2,
                                    py,
                                    px + (part + 1) * (cursorWidth
                                    / 4) - 4 + step
                                    / 2, py
                                    + cursorHeight - 1);
                            }

                            if (cursorY == 2) {
                                step = cursorHeight
                                    % 4 + 2;
                                graphics.drawLine(px,
                                    py + part * (cursorHeight
                                    / 4) + cursorHeight
                                    / 8 - 2 + step
                                    / 2, px + cursorWidth
                                    - 1, py + part * (cursorHeight
                                    / 4) + step / 2);
                                graphics.drawLine(px,
                                    py + part * (cursorHeight
                                    / 4) + cursorHeight
                                    / 8 - 2 + step
                                    / 2, px + cursorWidth
                                    - 1, py + (part + 1) * (cursorHeight
                                    / 4) - 4 + step
                                    / 2);
                            }

                            if (cursorY == 3) {
                                step = cursorWidth
                                    % 4 + 2;
                                graphics.drawLine(px
                                    + part * (cursorWidth / 4) + step / 2,
                                    py, px + part * (cursorWidth
                                    / 4) + cursorWidth
                                    / 8 - 2 + step
                                    / 2, py + cursorHeight
                                    - 1);
                                graphics.drawLine(px
                                    + (part + 1) * (cursorWidth / 4) - 4 + step
                                    / 2, py,
                                    px + part * (cursorWidth
                                    / 4) + cursorWidth
                                    / 8 - 2 + step
                                    / 2, py + cursorHeight
                                    - 1);
                            }
                        }
                    }
                } else {
                    for (int part = 0;
                        part < 3;
                        part++) {
                        graphics.drawArc(px - 1
                            + part, py - 1 + cursorHeight
                            / 4 + part,
                            cursorWidth + 2 - part
                            * 2, cursorHeight / 2
                            + 2 - part * 2, 0, 360);
                    }
                }
            }

            // The ghost is a white shape sized mapIndex × mapHeight. It shows on flashStage 1 and
            // 3 and is blank on 2.
            int gx =
                (ghostX
                >> 8) + cameraX5;
            int gy =
                (ghostY
                >> 8) + cameraY2;
            if (gx < 128 && gx + cursorWidth >= 0 && gy
                < 100 && gy + cursorHeight >= 12) {
                if (flashStage == 1
                    || flashStage == 3) {
                    graphics.setColor(16777215);
                    if (activeIndex
                        == 1 && (allowFlags
                        & 2) != 0
                        && (allowFlags
                            & 4) == 0) {
                        graphics.fillRect(gx,
                            gy, mapIndex, mapHeight);
                    } else {
                        graphics.fillArc(gx
                            - 1,
                            gy - 1
                            + mapHeight / 4,
                            mapIndex + 2,
                            mapHeight / 2 + 2, 0, 360);
                    }
                } else if (flashStage > 2) {
                    // After stage 3 the ghost moves to -1, -1. This happens only while it is on
                    // screen.
                    ghostX = -1;
                    ghostY = -1;
                }
                return;
            }
        }
    }

    /**
     * Reacts to event codes 1, 2 and 7 for one unit, then checks whether a unit with bit 2048 ends
     * the level. Ignored while no level runs.
     */
    private static void onUnitEvent(byte unit, int event) {
        if (levelIndex < 0) {
            return;
        }
        switch (event) {
            case 1:
                // Event 1 restarts when it comes from the mode-10 focus unit. From the player in
                // mode 4 with bit 2048, it clears the focus and advances the script.
                if (activeIndex == 10
                    && focusIndex2 == unit) {
                    restartLevel();
                    return;
                } else if (unit == playerIndex
                    && activeIndex == 4 && (unitPositions[4 + unit
                    * 11]
                    & 2048) != 0) {
                    focusIndex2 = -1;
                    advanceScript();
                    return;
                }
                break;
            case 2:
                if (unit == playerIndex) {
                    if (activeIndex == 5
                        && (unitPositions[4 + unit
                        * 11]
                        & 2048) != 0
                        && overlapsArea(unit,
                        cursorPixelX, cursorPixelY,
                        cursorPixelX + (cursorWidth
                        << 8),
                        cursorPixelY + (cursorHeight
                        << 8))) {
                        // Sets bit 4 and clears bit 2048 (-2049 is ~2048), so the check after the
                        // switch returns at once.
                        unitPositions[4 + unit
                            * 11] |= 4;
                        unitPositions[4 + unit
                            * 11] &= -2049;
                        advanceScript();
                    }
                    // Sets player byte 29 to 0 and both healthPoints and its cap to 500, sets bit
                    // 4, and returns before the check below.
                    if (activeIndex == 11
                        && (unitPositions[4 + unit
                        * 11]
                        & 8192) != 0
                        && overlapsArea(unit,
                        cursorPixelX, cursorPixelY,
                        cursorPixelX + (cursorWidth
                        << 8),
                        cursorPixelY + (cursorHeight
                        << 8))) {
                        if (heroStats[0] < 0
                            || heroStats[1] == 1) {
                            heroStats[0] = 63;
                            heroStats[1] = 1;
                        }
                        unitData[29 + unit * 37] = 0;
                        healthPoints = 500;
                        elapsedMs = 500;
                        unitPositions[4 + unit
                            * 11] |= 4;
                        return;
                    }
                }
            // Event 2 falls through to here.
            default:
                break;
            case 7:
                // Event 7 restarts the level for a unit with bit 2048 unless the mode is 9, 10 or
                // 11. It does not return, so the check below still runs.
                if (activeIndex != 10
                    && activeIndex != 9 && activeIndex != 11 && (unitPositions[4 + unit
                        * 11]
                        & 2048) != 0) {
                    restartLevel();
                }
        }

        if ((unitPositions[4 + unit
            * 11]
            & 2048) == 0) {
            return;
        } else {
            switch (activeIndex) {
                case 1:
                    return;
                default:
                    return;
                case 4:
                case 5:
                case 7:
                case 11:
                    // Modes 4, 5, 7 and 11 restart once the unit has flag bits 0 and 1 both set
                    // and byte 29 at 0 or less.
                    if ((unitPositions[4 + unit
                        * 11]
                        & 3) == 3
                        && unitData[29 + unit * 37] <= 0) {
                        if (unit == focusIndex2) {
                            focusIndex2 = -1;
                        }
                        break;
                    }
                    return;
                case 8:
                case 9:
                case 10:
                    // Modes 8, 9 and 10 restart when byte 29 reaches 0 or less, unless checkFlags
                    // passes or the level is 5.
                    if (unitData[29 + unit * 37] <= 0) {
                        if (unit == focusIndex2) {
                            focusIndex2 = -1;
                        }
                        if (!checkFlags()
                            && levelIndex != 5) {
                            break;
                        }
                    }
                    return;
            }

            restartLevel();
        }
    }

    /**
     * Starts the level in levelIndex, which must already be a valid level number because it
     * indexes levelData, levelRowsA and levelFlags.
     */
    private static void loadLevel() {
        statusText = null;
        baseHeight = cameraX;
        playSong(-1);
        levelData2 = null;
        releaseBackBuffer();
        loadTrack("/mt");
        levelData2 =
            levelData[levelIndex];
        clearTrackData();
        initBackBuffer();
        updateViewTiles();
        activeCol = 0;
        dialogState = 0;
        bonusTimer = 0;
        eventCounter = 0;
        needsRedraw = false;
        // The level's mode comes from field 1 of its row.
        activeIndex =
            levelRowsA[levelIndex][1];
        int group = levelIndex / 4;
        // Clears and then sets both of the level's flag bits; level 6, for example, sets mask 0x30
        // in byte 1.
        levelFlags[group] &= ~(3 << levelIndex
            % 4 * 2);
        levelFlags[group] |= 3 << levelIndex % 4
            * 2;
        ghostX = -128;
        ghostY = -128;
        // Every unit in list 3 starts with bit 2048 clear.
        for (byte unit = sideHeads[3];
            unit
            != -1; unit =
            unitData[16 + unit * 37]) {
            unitPositions[4 + unit * 11] &=
                -2049;
        }
    }
}
