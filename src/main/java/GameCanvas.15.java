import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {

    public static Graphics graphics;
    public static boolean stateFlag;
    public static boolean modeFlag;
    public static boolean running = true;

    public static boolean autoPlay = false;

    public static byte battlePhase;
    public static byte cursorIndex;

    public static int frameCounter3, tick;

    public static short animBase;

    public static byte[][] levelData;

    // PNG chunk type names "PLTE" and "tRNS"
    public static final byte[] plteChunk = {80, 76, 84, 69};
    public static final byte[] trnsChunk = {116, 82, 78, 83};

    public static byte playerIndex;

    public static byte emptyUnit;

    public static int bonusValue;

    public static byte[] unitData;

    public static short[] pixelCodes;

    public static int[] unitPositions;

    /**
     * Shared scratch buffers that computeCorners overwrites on every call.
     */
    public static final int[] cornerX;

    public static final int[] cornerY;

    public static final int[] otherCornerX;

    public static final int[] otherCornerY;

    /**
     * Walks the defender and, when followChain is set, each unit linked after it through field 16,
     * testing the attacker's parts against theirs. It returns true on the first overlap, except
     * where the timed state change returns false. It returns false when nothing overlaps.
     */
    private static boolean resolveCombat(byte attacker, byte defender, boolean followChain, boolean fight) {
        // While running is false, the player never collides.
        if (!running && attacker == playerIndex) {
            return false;
        }
        int stepCount = 0;
        int hitCount = 0;
        if (defender == -1) {
            return false;
        }

        computeCorners(attacker, cornerX, cornerY);

        // Field 16 links to the next unit, and -1 ends the chain. The emptyUnit and cursorIndex
        // entries are passed over, but their links are still followed.
        while (defender != -1) {

            if (defender == emptyUnit || defender == cursorIndex) {
                defender = unitData[16 + defender * 37];
            } else {

                // Meeting the attacker itself is skipped when following the chain. Otherwise it
                // ends the test with no hit.
                if (defender == attacker) {
                    if (followChain) {
                        defender = unitData[16 + defender * 37];
                    } else {
                        return false;
                    }
                } else {

                    computeCorners(defender, otherCornerX, otherCornerY);

                    for (int attackPart = unitData[33 + attacker * 37] - 1; attackPart >= 0; attackPart--) {

                        for (int defensePart = unitData[33 + defender * 37] - 1; defensePart >= 0; defensePart--) {

                            // Inclusive box test, so parts whose edges only touch still count.
                            // Sizes in fields 34 and 35 are shifted left by 8 to match the
                            // coordinate scale, so a width of 3 spans 768.
                            if (otherCornerX[defensePart] <= cornerX[attackPart] + (unitData[34 + attacker * 37] << 8) && otherCornerX[defensePart] + (unitData[34 + defender * 37] << 8) >= cornerX[attackPart] && otherCornerY[defensePart] <= cornerY[attackPart] + (unitData[35 + attacker * 37] << 8) && otherCornerY[defensePart] + (unitData[35 + defender * 37] << 8) >= cornerY[attackPart]) {

                                if (fight) {

                                    // Trading blows only happens when both units have the two low
                                    // flag bits set. Each side loses 5 only while its value is
                                    // above zero.
                                    if ((unitPositions[4 + attacker * 11] & 3) == 3 && (unitPositions[4 + defender * 11] & 3) == 3) {

                                        if (unitData[13 + attacker * 37] > 0) {
                                            unitData[13 + attacker * 37] -= 5;

                                            if (attacker == playerIndex) {
                                                // The player's value never drops below 5 here, so 7
                                                // becomes 2 and is then raised to 5. Other units
                                                // stop at 0.
                                                unitData[13 + attacker * 37] = (byte) Math.max(unitData[13 + attacker * 37], 5);

                                            } else {
                                                unitData[13 + attacker * 37] = (byte) Math.max(unitData[13 + attacker * 37], 0);
                                            }

                                            // The defender's field 12 becomes three quarters of
                                            // the attacker's reduced value. For example, 25 drops
                                            // to 20, and 3*20>>2 gives 15.
                                            unitData[12 + defender * 37] = (byte) (3 * unitData[13 + attacker * 37] >> 2);
                                            // When field 0 is not 1, the direction in field 7 is
                                            // turned half way round a 12-step wheel, so 3 becomes
                                            // 9 and 8 becomes 2.
                                            pixelCodes[8 + defender * 10] = (short) offsetX(unitData[0 + attacker * 37] == 1 ? (int) unitData[7 + attacker * 37] : (unitData[7 + attacker * 37] + 6) % 12, 8);
                                            pixelCodes[9 + defender * 10] = (short) offsetY(unitData[0 + attacker * 37] == 1 ? (int) unitData[7 + attacker * 37] : (unitData[7 + attacker * 37] + 6) % 12, 8);
                                            unitData[14 + defender * 37] = attacker;

                                            if (playerIndex == attacker && (unitPositions[4 + defender * 11] & 32) != 0) {
                                                playSound(11);
                                            }
                                        }
                                        if (unitData[13 + defender * 37] > 0) {
                                            unitData[13 + defender * 37] -= 5;
                                            if (defender == playerIndex) {
                                                unitData[13 + defender * 37] = (byte) Math.max(unitData[13 + defender * 37], 5);

                                            } else {
                                                unitData[13 + defender * 37] = (byte) Math.max(unitData[13 + defender * 37], 0);
                                            }
                                            unitData[12 + attacker * 37] = (byte) (3 * unitData[13 + defender * 37] >> 2);
                                            pixelCodes[8 + attacker * 10] = (short) offsetX(unitData[0 + defender * 37] == 1 ? (int) unitData[7 + defender * 37] : (unitData[7 + defender * 37] + 6) % 12, 8);
                                            pixelCodes[9 + attacker * 10] = (short) offsetY(unitData[0 + defender * 37] == 1 ? (int) unitData[7 + defender * 37] : (unitData[7 + defender * 37] + 6) % 12, 8);
                                            unitData[14 + attacker * 37] = defender;

                                            if (playerIndex == defender && (unitPositions[4 + attacker * 11] & 32) != 0) {
                                                playSound(11);
                                            }
                                        }
                                    }

                                    // This branch applies when the attacker lacks those two bits
                                    // but the defender has them.
                                    if ((unitPositions[4 + attacker * 11] & 3) != 3 && (unitPositions[4 + defender * 11] & 3) == 3) {

                                        if ((defender == playerIndex && unitData[13 + defender * 37] != 0 && 0 <= unitData[13 + defender * 37] * 5 / unitData[6 + defender * 37]) || (defender != playerIndex && unitData[13 + defender * 37] > unitData[6 + defender * 37] >> 2)) {

                                            if ((!autoPlay || attacker != playerIndex) && battlePhase == 0) {

                                                // If the defender's field 13 equals its field 6,
                                                // field 29 is cleared. Otherwise it drops by half of
                                                // field 13, for example by 4 when field 13 is 9.
                                                if (unitData[13 + defender * 37] == unitData[6 + defender * 37]) {
                                                    unitData[29 + attacker * 37] = 0;
                                                } else {
                                                    unitData[29 + attacker * 37] -= unitData[13 + defender * 37] >> 1;
                                                }
                                            }

                                            linkDirection(unitData[23 + attacker * 37], unitData[22 + attacker * 37]);
                                            unitData[22 + attacker * 37] = insertSymbol((byte) 0, attacker);
                                            unitData[23 + attacker * 37] = 0;
                                            unitPositions[8 + attacker * 11] = tick;
                                            unitData[2 + attacker * 37] = 9;

                                        } else if (unitData[2 + attacker * 37] != 12) {

                                            if (unitData[19 + attacker * 37] == 4 && frameCounter3 != 0) {

                                                // A stored tick more than 8 away in either direction
                                                // is reset to now, so the delay of more than 4 ticks
                                                // below counts from this contact.
                                                if (Math.abs(tick - unitPositions[8 + attacker * 11]) > 8) {
                                                    unitPositions[8 + attacker * 11] = tick;
                                                }
                                                if (tick - unitPositions[8 + attacker * 11] > 4 && isAnimReady(attacker)) {
                                                    // Switching to state 12 makes the branch above skip
                                                    // this unit until that state changes.
                                                    unitData[2 + attacker * 37] = 12;
                                                    return false;
                                                }
                                            }
                                            return true;
                                        }
                                    }
                                    if (attacker == playerIndex) {
                                        if ((unitPositions[4 + attacker * 11] & 3) != 3 && unitData[19 + defender * 37] == 2) {
                                            // not applicable right now: keep checking the remaining parts
                                            if ((unitData[24 + defender * 37] == 8 && bonusValue == 0) || (unitData[24 + defender * 37] == 9 && unitData[29 + playerIndex * 37] == 100)) {
                                                continue;
                                            }
                                            // Masking with 255 reads the stored byte as 0..255, so
                                            // -1 is passed as 255.
                                            applyCommand(unitData[24 + defender * 37], unitData[28 + defender * 37] & 255);
                                            releaseSlot(0, defender);
                                        }
                                    }
                                }
                                // The first overlapping pair of parts decides the result; later
                                // parts and later units in the chain are never examined.
                                return true;
                            }
                        }
                    }

                    // Without followChain, only the first defender is tested.
                    if (followChain) {
                        defender = unitData[16 + defender * 37];

                    } else {
                        defender = -1;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Boxes are centred on the stored position, with half size (size<<8)>>1, so a size of 4 gives
     * 1024 wide and 512 either side. Strict comparisons mean boxes that only touch do not overlap.
     */
    private static boolean unitsOverlap(byte unit, byte other) {
        int leftA = unitPositions[0 + unit * 11] - (unitData[31 + unit * 37] << 8 >> 1);
        int topA = unitPositions[1 + unit * 11] - (unitData[32 + unit * 37] << 8 >> 1);
        int rightA = leftA + (unitData[31 + unit * 37] << 8);
        int bottomA = topA + (unitData[32 + unit * 37] << 8);
        int leftB = unitPositions[0 + other * 11] - (unitData[31 + other * 37] << 8 >> 1);
        int topB = unitPositions[1 + other * 11] - (unitData[32 + other * 37] << 8 >> 1);
        int rightB = leftB + (unitData[31 + other * 37] << 8);
        int bottomB = topB + (unitData[32 + other * 37] << 8);

        if (leftA < rightB && rightA > leftB && topA < bottomB && bottomA > topB) {
            return true;
        }
        return false;
    }

    /**
     * Uses the same centred box as unitsOverlap against a given rectangle, with edges that touch
     * not counting.
     */
    private static boolean overlapsArea(byte unit, int left, int top, int right, int bottom) {
        int leftU = unitPositions[0 + unit * 11] - (unitData[31 + unit * 37] << 8 >> 1);
        int topU = unitPositions[1 + unit * 11] - (unitData[32 + unit * 37] << 8 >> 1);
        int rightU = leftU + (unitData[31 + unit * 37] << 8);
        int bottomU = topU + (unitData[32 + unit * 37] << 8);

        if (leftU < right && rightU > left && topU < bottom && bottomU > top) {
            return true;
        }
        return false;
    }

}
