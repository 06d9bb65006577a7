import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static Graphics graphics;
    public static Image bufferImage;
    public static boolean running;
    public static boolean paused;
    public static int frameCounter;
    public static byte gameState;
    public static int[] pendingNotice;
    public static boolean soundOn;
    public static byte menuIndex;
    public static boolean debugMode = false;
    public static boolean firstRun = true;
    public static boolean autoPlay = false;
    public static byte battlePhase;
    public static byte cursorIndex;
    public static boolean keyLocked;
    public static boolean needsRedraw;
    public static byte[] unitStats;
    public static boolean loading;
    public static int elapsedTime;
    public static int tick;
    public static boolean gameOver = false;
    public static boolean showHud = true;
    public static byte[][] levelData;
    public static byte[][] levelScripts;
    public static final int[][] toneTable = {{100, 30}, {100, 31}, {100, 2}, {100, 3}, {100, 4}, {100, 5}, {100, 6},
            {100, 7}, {100, 8}, {100, 9}, {100, 10}, {100, 11}};
    public static byte[][] animFrames;
    public static byte blinkState;
    public static short[][] spriteFrames;
    public static Image[][][][] spriteImages;
    public static byte[] bonusCounters;
    // PNG file signature and the IHDR, PLTE and tRNS chunk tags.
    public static final byte[] PNG_SIGNATURE = {-119, 80, 78, 71, 13, 10, 26, 10};
    public static final byte[] PNG_IHDR = {73, 72, 68, 82};
    public static final byte[] PNG_PLTE = {80, 76, 84, 69};
    public static final byte[] PNG_TRNS = {116, 82, 78, 83};
    public static int[][] mapRows2;
    public static short[][] waypointTable;
    public static boolean flashPending;
    public static int cameraX;
    public static int cameraY;
    public static byte playerIndex;
    public static int[] ammoCounts;
    public static byte attackerIndex;
    public static boolean hasHit;
    public static byte focusIndex2;
    public static byte[] sideHeads;
    public static int tileSize;
    public static byte[] drawOrder;
    public static int mapCols;
    public static int loadedCount;
    public static Random random;
    public static int[] pathBuffer;
    public static byte[] unitFlags;
    public static byte[] unitData;
    public static int[] unitPositions;

    private static void updateCombat(byte attacker, byte target) {
        byte type = unitData[25 + attacker * 37];
        if (unitData[19 + attacker * 37] == 3) type = 3;
        if (hasHit) return;
        int reloadTicks = unitStats[18 + type] * 100;
        // Reload gate: slot 8 holds the tick of the last shot, and a shot waits until more than
        // stat*100*9/1000 ticks have passed. For example, a stat of 20 gives 2000*9/1000 = 18
        // ticks.
        if (Math.abs(tick - unitPositions[8 + attacker * 11]) > reloadTicks * 9 / 1000) {
            unitPositions[8 + attacker * 11] = tick;
            if (attacker == playerIndex) {
                int ammo = ammoCounts[type];
                if (type == 1) {
                    ammo = (short) unitStats[13];
                }
                int remaining = ammo & 0xffff;
                if (--remaining < 0) {
                    // Counter exhausted: pick the next type that still has a positive count.
                    if (unitData[19 + attacker * 37] != 3) {
                        if (ammo <= 0) {
                            byte next;
                            for (next = 0; next < 4; next++) {
                                // This cycles through types 1..4, starting after the current one.
                                // With a current type of 2 it tries 3, 4 and 1, then 2 again.
                                type = (byte) ((unitData[25 + attacker * 37] + next) % 4 + 1);
                                if (ammoCounts[type] > 0) {
                                    break;
                                }
                            }
                            if (next >= 4) {
                                unitData[25 + attacker * 37] = 1;
                                playSong(-1);
                                if (pendingNotice[0] < 0 || pendingNotice[1] == 1) {
                                    pendingNotice[0] = 70;
                                    pendingNotice[1] = 1;
                                }
                                return;
                            }
                            unitData[25 + attacker * 37] = type;
                        }
                        // A positive total whose low 16 bits are zero means only the upper bits
                        // remain, and that also sets hasHit.
                        if (ammoCounts[unitData[25 + attacker * 37]] > 0
                                && (ammoCounts[unitData[25 + attacker * 37]] & 0xffff) == 0) {
                            hasHit = true;
                        }
                    }
                    return;
                }
                // The low 16 bits are the counter. The upper bits are kept unchanged and only the
                // decremented low half is written back.
                ammoCounts[type] = ammo & ~0xffff | remaining;
                // Emptying the counter stamps the reload tick and sets hasHit, which makes every
                // later call return at the hasHit check.
                if (remaining == 0) {
                    unitPositions[8 + playerIndex * 11] = tick;
                    hasHit = true;
                }
                flashPending = true;
                advancePhase(0);
            }
            // Flag 16 marks a unit that has just fired. drawUnit reads it to draw the larger white
            // ellipse.
            unitPositions[4 + attacker * 11] |= 16;
            if (target != -1) {
                int visRange = unitDistance(attacker, target);
                // Beyond distance 900, a non-blast shot does nothing when the roll falls below the
                // per-type stat at 30 + type.
                if (type != 5 && visRange > 900 && randomRange(0, 100) < unitStats[30 + type]) return;
                int dmg;
                if (target == playerIndex) dmg = unitStats[type + 6];
                else if (unitData[19 + target * 37] == 8) {
                    dmg = unitStats[type + 0];
                    if (visRange < 900) {
                        dmg += 12;
                    }
                } else dmg = unitStats[type + 0];
                unitPositions[4 + target * 11] |= 0x200000;
                // Health is only reduced while battlePhase is 0. In autoPlay the player unit takes
                // no damage.
                if (!autoPlay || (target != playerIndex))
                    if (battlePhase == 0)
                        unitData[29 + target * 37] -= dmg;
                if (type == 5) {
                    // Blast damage to every unit of both sides near the target.
                    for (int i = 0; i < 2; i++) {
                        byte p = sideHeads[2 + i];
                        while (p != -1) {
                            if (target != p) {
                                int dis = pointDistance(target, unitPositions[0 + p * 11], unitPositions[1 + p * 11]);
                                if (dis < 2000) {
                                    if ((!autoPlay || attacker != playerIndex) && battlePhase == 0)
                                        if (dis < 1000) unitData[29 + p * 37] = 0;
                                        else unitData[29 + p * 37] -= (dis / 100);
                                    if (i == 0) {
                                        removeSymbol(unitData[23 + p * 37], unitData[22 + p * 37]);
                                        unitData[22 + p * 37] = insertSymbol((byte) 0, p);
                                        unitData[23 + p * 37] = 0;
                                        unitPositions[8 + p * 11] = tick;
                                        unitData[2 + p * 37] = 9;
                                    }
                                }
                            }
                            // Each side's units form a list linked through slot 16, headed by
                            // sideHeads[2 + side] and ending at -1.
                            p = unitData[16 + p * 37];
                        }
                    }
                }
                // Kill phases are advanced only for shots by the player unit. Phase 5 is added
                // when the target carries flag 32.
                if (unitData[29 + target * 37] <= 0 && playerIndex == attacker) {
                    advancePhase(3);
                    if ((unitPositions[4 + target * 11] & 32) != 0)
                        advancePhase(5);
                }
            }
        }
    }

    private static void computeMoveDelta(byte i) {
        // The unit's current position is copied into its pathBuffer pair, at index slot 17 times
        // 2.
        pathBuffer[unitData[17 + i * 37] << 1] = unitPositions[0 + i * 11];
        pathBuffer[(unitData[17 + i * 37] << 1) + 1] = unitPositions[1 + i * 11];

        if (unitData[19 + i * 37] == 3 || unitData[19 + i * 37] == 5 ||
                unitData[19 + i * 37] == 6 || unitData[19 + i * 37] == 7) {
            // Kinds 3, 5, 6 and 7 derive both values from the difference between the heading and
            // its opposite (heading + 6). 4608>>8 = 18 and 4096>>8 = 16 are the base values before
            // that difference is added.
            unitData[31 + i * 37] = (byte) ((4608 + Math.abs(dirX((unitData[7 + i * 37] + 6) % 12, 10)
                    - dirX(unitData[7 + i * 37], 10))) >> 8);
            unitData[32 + i * 37] = (byte) ((4096 + Math.abs(dirY((unitData[7 + i * 37] + 6) % 12, 10)
                    - dirY(unitData[7 + i * 37], 10))) >> 8);
        } else {
            if (i == focusIndex2 && focusIndex2 != -1
                    && (unitPositions[4 + focusIndex2 * 11] & 2048) == 2048) {
                unitData[31 + i * 37] = (byte) (8);
                unitData[32 + i * 37] = (byte) (28);
            } else {
                unitData[31 + i * 37] = (byte) (8);
                unitData[32 + i * 37] = (byte) (7);
            }
        }
    }

    private static void drawUnit(int i) {
        int x = unitPositions[0 + i * 11];
        int y = unitPositions[1 + i * 11];
        Graphics g = graphics;
        if (!isObjectVisible(i) && unitData[2 + i * 37] != 4)
            return;
        // Positions are 8.8 fixed point. Shifting right by 8 gives pixels, and the camera offset
        // then moves them onto the screen.
        int screenX = (x >> 8) + cameraX;
        int screenY = (y >> 8) + cameraY;

        // Ellipse under the unit; larger and white right after it has fired.
        if (unitData[19 + i * 37] == 8 || unitData[19 + i * 37] == 4) {
            if ((unitPositions[4 + i * 11] & 16) == 16) {
                g.setColor(16777215);
                g.fillArc(screenX - 9, screenY, 18, 8, 0, 360);
            } else {
                g.setColor(7500402);
                g.fillArc(screenX - 8, screenY, 16, 5, 0, 360);
            }
        }

        // Headings are wrapped into the 12 directions before they are used as frame numbers.
        unitData[7 + i * 37] %= 12;
        unitData[8 + i * 37] %= 12;
        // The bonusCounters entry for this sprite holds slot 3 only while it is drawn, and it is
        // set back to -1 afterwards.
        bonusCounters[unitFlags[unitData[17 + i * 37]<<2]] = unitData[3 + i * 37];
        blinkState = 0;
        // Kind 8 draws with blink 2, but flag 32 overrides it to 1. The value is reset to 0 after
        // the draw so later sprites are unaffected.
        if (unitData[19 + i * 37] == 8)
            blinkState = 2;
        if ((unitPositions[4 + i * 11] & 32) != 0)
            blinkState = 1;
        placeUnit(i, screenX, screenY);
        blinkState = 0;

        bonusCounters[unitFlags[unitData[17 + i * 37]<<2]] = (byte) (-1);

        if (unitData[19 + i * 37] == 5 || unitData[19 + i * 37] == 6 || unitData[19 + i * 37] == 3) {
            if ((attackerIndex == i &&
                unitData[2 + i * 37] == 1) || (unitData[19 + i * 37] == 3 && (unitPositions[4 + playerIndex * 11] & 4096) != 0)) {
                int x2 = (unitPositions[0 + i * 11] >> 8) + cameraX;
                int y2 = (unitPositions[1 + i * 11] >> 8) + cameraY;
                // Headings 0-3 and 8-11 raise the bar 18 px; the others raise it 19 px.
                if ((unitData[7 + i * 37] >> 2) == 0 || (unitData[7 + i * 37] >> 2) == 2)
                    y2 -= 18;
                else
                    y2 -= 19;
                int usedTime = tick - unitPositions[9 + i * 11];

                int sl = (unitData[19 + i * 37] == 3) ? 71 : unitData[19 + i * 37] == 6 ? 72 : 73;

                // Progress bar above the unit with its label.
                usedTime = Math.min(usedTime, 18);
                g.setColor(16777215);
                g.fillRect(x2 - 18 - 1, y2 - 3, 36 + 2, 6);
                if (unitData[19 + i * 37] == 3)
                    g.setColor(255);
                else
                    g.setColor(16711680);
                g.fillRect(x2 - 18, y2 - 2, usedTime * 2, 4);
                blinkState = 0;

                layoutText(loadString(sl), x2, y2 - 4, 33);
                blinkState = 0;
            }
        }
        if (gameState == 8) {
            advanceAnimation(unitData[17 + i * 37]);
        }
    }

    private static int getUnitOffsetY(int level, int index, int corner, int placementSize) {
        int x = getUnitY(level, index);
        switch (corner) {
            case 0:
                // Each packed byte is an offset biased by 128 and scaled by 10 px, then shifted to
                // 8.8. A byte of 131 gives 30 px, which is 7680.
                return x + (((mapRows2[level][index * 7 + 3] & 0xff) - 128) * 10 << 8);
            case 3:
                // Corners 3 and 1 also shift by half the placement size; corners 0 and 2 do not.
                return x + (((mapRows2[level][index * 7 + 4] >>> 16 & 0xff) - 128) * 10 << 8) - (placementSize >> 1 << 8);
            case 2:
                return x + (((mapRows2[level][index * 7 + 3] >>> 16 & 0xff) - 128) * 10 << 8);
            case 1:
                return x + (((mapRows2[level][index * 7 + 4] & 0xff) - 128) * 10 << 8) + (placementSize >> 1 << 8);
        }
        return x;
    }

    private static void drawCross(byte y, int size, int depth, int maxDepth) {
        int x = getUnitX2(y) >> 8;
        int yy = getUnitY2(y) >> 8;
        x += cameraX;
        yy += cameraY;
        // An explicit color, or one running from red to green with the unit's health.
        if (size >= 0) {
            graphics.setColor(size);
        } else if (unitData[29 + y * 37] <= 0) {
            graphics.setColor(0);
        } else if (unitData[29 + y * 37] < unitData[30 + y * 37] / 2)
            graphics.setColor(255, unitData[29 + y * 37] * 255 / unitData[30 + y * 37], 0);
        else
            graphics.setColor(255 - ((unitData[29 + y * 37] - unitData[30 + y * 37] / 2) * 255 / unitData[30 + y * 37]), 255, 0);
        int displacement = 0;
        // Deep chains use 2 px per level. Otherwise the spread is scaled, so maxDepth 2 at depth 1
        // gives 25/6 = 4 px.
        if (maxDepth > 5)
            displacement = depth * 2;
        else
            displacement = depth * 25 / ((maxDepth + 1) * 2);
        // Three small triangles are drawn, on the left, right and top, each pushed out by the
        // displacement.
        graphics.drawLine(x - displacement + 0, yy - 3, x - displacement + 0, yy + 3);
        graphics.drawLine(x - displacement + 1, yy - 2, x - displacement + 1, yy + 2);
        graphics.drawLine(x - displacement + 2, yy - 1, x - displacement + 2, yy + 1);
        graphics.drawLine(x - displacement + 3, yy - 0, x - displacement + 3, yy + 0);

        graphics.drawLine(x + displacement - 0, yy - 3, x + displacement - 0, yy + 3);
        graphics.drawLine(x + displacement - 1, yy - 2, x + displacement - 1, yy + 2);
        graphics.drawLine(x + displacement - 2, yy - 1, x + displacement - 2, yy + 1);
        graphics.drawLine(x + displacement - 3, yy - 0, x + displacement - 3, yy + 0);

        graphics.drawLine(x - 3, yy - displacement + 0, x + 3, yy - displacement + 0);
        graphics.drawLine(x - 2, yy - displacement + 1, x + 2, yy - displacement + 1);
        graphics.drawLine(x - 1, yy - displacement + 2, x + 1, yy - displacement + 2);
        graphics.drawLine(x - 0, yy - displacement + 3, x + 0, yy - displacement + 3);
    }

    private static void drawUnitLabel(byte i) {
        pathBuffer[unitData[17 + i * 37] << 1] = unitPositions[0 + i * 11];
        pathBuffer[(unitData[17 + i * 37] << 1) + 1] = unitPositions[1 + i * 11];
        int x = getUnitX2(i) >> 8;
        int y = (getUnitY2(i) >> 8) - 4;

        x += cameraX;
        y += cameraY;
        int iRtsFrame = frameCounter & 0xff;
        // The sprite frame advances with frameCounter, wrapped by the frame count of animation 6.
        drawSpriteFrame((short) 6, 0, iRtsFrame % animFrames[6][0], x, y, 0);
    }

    // Tries to step aside to either side of unit j's heading; true if a free spot was found.
    private static boolean tryFlank(byte i, int j, boolean flag) {
        if (unitData[19 + i * 37] != 8 && unitData[19 + i * 37] != 4)
            return false;
        unitPositions[4 + i * 11] &= -4;
        int x = unitPositions[0 + i * 11];
        int y = unitPositions[1 + i * 11];
        for (int l = 0; l < 2; l++) {
            int l1;
            int i2;
            if ((l == 0 && flag) || (l == 1 && !flag)) {
                l1 = dirX((unitData[8 + j * 37] + 3) % 12, 8);
                i2 = dirY((unitData[8 + j * 37] + 3) % 12, 8);
            } else {
                l1 = dirX((unitData[8 + j * 37] + 9) % 12, 8);
                i2 = dirY((unitData[8 + j * 37] + 9) % 12, 8);
            }
            unitData[0 + i * 37] = 0;
            unitPositions[0 + i * 11] += l1 * 2;
            unitPositions[1 + i * 11] += i2 * 2;
            // The halfway point at 2 steps is checked for blocking as well as the destination at 3
            // steps.
            boolean flag1 = isBlocked(unitPositions[0 + i * 11], unitPositions[1 + i * 11]);
            unitPositions[0 + i * 11] = x + l1 * 3;
            unitPositions[1 + i * 11] = y + i2 * 3;
            // cursorIndex holds j only for the resolveCombat call and is reset to -1 straight
            // after it.
            cursorIndex = (byte) j;
            flag1 |= isBlocked(unitPositions[0 + i * 11], unitPositions[1 + i * 11]) ||
                    resolveCombat(i, sideHeads[3], true, false);
            cursorIndex = -1;
            // On success the unit is left at the 3-step offset. Otherwise its position is restored
            // before the other side is tried.
            if (!flag1)
                return true;
            unitPositions[0 + i * 11] = x;
            unitPositions[1 + i * 11] = y;
        }

        return false;
    }

    private static void placeUnit(int i, int _x, int _y) {
        pathBuffer[unitData[17 + i * 37] << 1] = _x << 8;
        pathBuffer[(unitData[17 + i * 37] << 1) + 1] = _y << 8;
        // The main sprite is drawn unless the unit has flags 3 set, has no health left, and died
        // 27 or more ticks ago.
        if ((unitPositions[4 + i * 11] & 3) != 3 || unitData[29 + i * 37] > 0 || tick - unitPositions[8 + i * 11] < 27)
            renderUnit(unitData[17 + i * 37]);
        if ((unitPositions[4 + i * 11] & 3) == 3) {
            if (unitData[29 + i * 37] <= 0) {
                if (tick - unitPositions[8 + i * 11] >= 27)
                    setSpriteAnimFrame(unitData[18 + i * 37], 12 + (unitData[8 + i * 37] >> 1));
                else
                    setSpriteAnimFrame(unitData[18 + i * 37], unitData[8 + i * 37]);
                pathBuffer[unitData[18 + i * 37] << 1] = _x << 8;
                pathBuffer[(unitData[18 + i * 37] << 1) + 1] = _y << 8;
            } else {
                // A living unit with flags 3 only shows the second sprite once its health is 20 or
                // less. That sprite is then offset along the heading.
                if (unitData[29 + i * 37] > 20)
                    return;
                setSpriteAnimFrame(unitData[18 + i * 37], 20);
                pathBuffer[unitData[18 + i * 37] << 1] = (_x << 8) + dirX(unitData[8 + i * 37], 10);
                pathBuffer[(unitData[18 + i * 37] << 1) + 1] = (_y << 8) + dirY(unitData[8 + i * 37], 10);
            }
            // blinkState and slot 3 are cleared for the second sprite and then restored. This
            // keeps the caller's values for the rest of drawUnit.
            byte blink = blinkState;
            byte dis = unitData[3 + i * 37];
            blinkState = 0;
            unitData[3 + i * 37] = 0;
            renderUnit(unitData[18 + i * 37]);
            unitData[3 + i * 37] = dis;
            blinkState = blink;
            if (gameState == 8)
                advanceAnimation(unitData[18 + i * 37]);
        }
    }

    private static void setUnitState(byte i, byte val) {
        // A state change picks a new slot 2 value and zeroes both timers. Repeating the same state
        // leaves them untouched.
        if (unitData[26 + i * 37] != val) {
            if (val == 6 || val == 7)
                unitData[2 + i * 37] = (byte) (unitData[3 + i * 37] == 0 ? 8 : 10);
            else
                unitData[2 + i * 37] = 5;
            unitData[26 + i * 37] = val;
            unitPositions[8 + i * 11] = 0;
            unitPositions[9 + i * 11] = 0;
        }
        // State 0 re-targets the nearest waypoint, except for units that have flags 3 set.
        if (unitData[26 + i * 37] == 0 && (unitPositions[4 + i * 11] & 3) != 3) {
            findNearestWaypoint(i);
        }
    }

    // Snaps the unit's position down to the corner of its tile, in 8.8 fixed point.
    private static int getCellX(byte index) {
        int x = unitPositions[0 + index * 11];
        int x0 = x >> 8;
        // Integer division drops the remainder. With tileSize 16, 42 px becomes 2*16 = 32 px.
        x0 /= tileSize;
        x0 *= tileSize;
        x = (x0) << 8;
        return x;
    }

    private static int getCellY(byte index) {
        int y = unitPositions[1 + index * 11];
        int y0 = y >> 8;
        y0 /= tileSize;
        y0 *= tileSize;
        y = (y0) << 8;
        return y;
    }

    private static int getWaypointX(int level, int index) {
        return (waypointTable[level][index * 2 + 0]) << 8;
    }

    private static int getWaypointY(int level, int index) {
        return (waypointTable[level][index * 2 + 1]) << 8;
    }

    private static void setWaypoint(byte index, int p, int v) {
        // The target is the waypoint's offset within the tile plus the corner of the unit's
        // current tile.
        unitPositions[6 + index * 11] = getWaypointX(p, v) + getCellX(index);
        unitPositions[7 + index * 11] = getWaypointY(p, v) + getCellY(index);
        // The waypoint index and tile type are stored as bytes.
        unitData[20 + index * 37] = (byte) v;
        unitData[21 + index * 37] = (byte) p;
    }

    private static void findNearestWaypoint(byte index) {
        int cellX = (unitPositions[0 + index * 11] - getCellX(index)) >> 8;
        int cellY = (unitPositions[1 + index * 11] - getCellY(index)) >> 8;
        int ref = tileTypeAt(unitPositions[0 + index * 11], unitPositions[1 + index * 11]);
        int refIndex = tileIndexAt(unitPositions[0 + index * 11], unitPositions[1 + index * 11]);
        int shortest = (1 << 28) - 1;
        int delta;
        int GridIndex = -1;

        // No waypoints on this tile: fall back to a neighbouring tile that has some.
        if (waypointTable[ref] == null) {
            // The neighbours are tried in order: right, up, left, down.
            int[] coordinates = {1, -mapCols, -1, mapCols};
            for (int i = 0; i < 4; i++) {
                int tempref = refIndex + coordinates[i];
                // A candidate is only taken when it lies in the same map row as the unit's tile
                // and below loadedCount.
                if (refIndex / mapCols != tempref / mapCols || tempref < 0 || tempref >= loadedCount)
                    continue;
                // The low five bits of drawOrder give the tile type that indexes waypointTable.
                int tempRef = drawOrder[tempref] & 31;
                if (waypointTable[tempRef] != null) {
                    ref = tempRef;
                    break;
                }
            }
            if (waypointTable[ref] == null)
                return;
        }
        short[] provList = waypointTable[ref];
        for (int i = 0; i < provList.length / 2; i++) {
            int x0 = provList[i * 2 + 0] - cellX;
            int y0 = provList[i * 2 + 1] - cellY;
            // The nearest waypoint is chosen by Manhattan distance from the unit's pixel offset
            // within its tile.
            if ((delta = Math.abs(x0) + Math.abs(y0)) < shortest) {
                shortest = delta;
                GridIndex = i;
            }
        }
        setWaypoint(index, ref, GridIndex);
    }

    private static int getUnitX(int category, int unit) {
        return mapRows2[category][unit * 7 + 0] << 8;
    }

    private static int getUnitY(int category, int unit) {
        return mapRows2[category][unit * 7 + 1] << 8;
    }

    private static int getUnitStat(int category, int unit, int stat) {
        int result = 0;
        switch (stat) {
            case 0:
                // Words 5 and 6 each pack two 16-bit stats. The high half is read with >>> so it
                // stays unsigned.
                result = (mapRows2[category][unit * 7 + 5] >>> 16);
                break;
            case 1:
                result = (mapRows2[category][unit * 7 + 5] & 0xffff);
                break;
            case 2:
                result = (mapRows2[category][unit * 7 + 6] >>> 16);
                break;
            case 3:
                result = (mapRows2[category][unit * 7 + 6] & 0xffff);
                break;
        }
        return result;
    }

    private static int getUnitOffsetX(int level, int index, int corner, int placementSize) {
        int x = getUnitX(level, index);
        switch (corner) {
            case 0:
                // Corner 0 moves left by half the placement size and corner 2 moves right by the
                // same amount.
                return x + (((mapRows2[level][7 * index + 3] >>> 8 & 0xff) - 128) * 10 << 8) - (placementSize >> 1 << 8);
            case 1:
                return x + (((mapRows2[level][7 * index + 4] >>> 8 & 0xff) - 128) * 10 << 8);
            case 2:
                return x + (((mapRows2[level][7 * index + 3] >>> 24) - 128) * 10 << 8) + (placementSize >> 1 << 8);
            case 3:
                return x + (((mapRows2[level][7 * index + 4] >>> 24) - 128) * 10 << 8);
        }
        return x;
    }

}
