import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
    public static GameCanvas instance;
    public static int loadProgress;
    public static Graphics screenGraphics;
    public static Graphics graphics;
    public static Image splashImage;
    public static boolean gamePaused;
    public static Image backgroundImage;
    public static boolean inShopZone;
    public static boolean shopRequested;
    public static short refusalTextId;
    public static boolean purchasePending;
    // Upgrade costs in hundreds, indexed by menuCursor - 1
    public static byte[] shopPrices = {2, 25, 5, 20, 100};
    public static boolean[] checkedFlags;
    public static byte[] textBank;
    public static byte[] altTextBank;
    public static String statusText;
    public static long frameTime;
    public static int frameDelta;
    // Frame counter
    public static int frameCounter;
    public static long lastTickTime;
    public static byte gameState;
    public static long startTime;
    public static short effectTimer;
    // Index 0 holds a value and index 1 its state. Writers here replace index 0 only while it is negative or the state is 1, and they set the state to 1.
    public static int[] message;
    public static long messageStartTick;
    public static boolean cheatsActive;
    public static int cheatProgress;
    public static byte debugPage;
    public static boolean debugMode = false;
    public static boolean playerCollides = true;
    public static boolean godMode = false;
    public static boolean debugCollision = false;
    public static boolean wantedEnabled = true;
    public static byte endingPhase;
    public static byte ignoredUnit;
    public static boolean skipMessages;
    public static boolean policeAlerted;
    public static byte displayedHealth;
    public static byte[] gameConfig;
    public static byte[] enemyData;
    public static byte[] itemData;
    public static int[] lastDrawn;
    public static boolean hudDirty;
    public static int lastLowHealth = 0;
    public static byte[] keyMap;
    public static int previousKeys;
    public static int inputFlags;
    public static int heldKeys;
    public static int keyResetPending;
    public static byte[] itemOffsets;
    public static byte[] argTable;
    public static int tick;
    public static int baseTick;
    public static byte screenMode;
    public static byte menuCursor;
    public static byte confirmChoice;
    public static byte screenPage;
    public static byte screenPageCount;
    public static short pageTextOffset;
    public static boolean isMenuOpen = false;
    public static boolean showBadge = true;
    public static byte previousScreenId;
    public static Image badgeImage;
    public static byte[] stackGameStates;
    public static byte[] stackScreenModes;
    public static byte[] stackCursors;
    public static byte stackTop;
    // Number of Tracks
    public static int trackCount;
    public static int[] trackOffsets;
    public static byte[][] trackData;
    public static Player music;
    // MIDI data of the loaded songs
    public static byte[][] musicData;
    // Which song is currently playing, if any at all..
    public static int currentSong = -1;
    // Song priorities. A song does not interrupt the current one if its second value is lower than the current song's.
    public static final int[][] soundParams = {{100, 30}, {100, 31}, {100, 2}, {100, 3}, {100, 4}, {100, 5}, {100, 6},
            {100, 7}, {100, 8}, {100, 9}, {100, 10}, {100, 11}};
    // Scratch buffer for decoded module pixels
    public static byte[] decodedFrame;
    // Module count of each sprite
    public static short[] moduleCounts;
    // Width of each module
    public static byte[][] spriteWidths;
    // Height of each module
    public static byte[][] spriteHeights;
    // Number of modules in each frame
    public static byte[][] spriteFrameModules;
    // Frame modules: id, x, y, flags
    public static byte[][] frameParts;
    // Number of frames in each animation
    public static byte[][] animFrames;
    // Animation frames: frame id and flags
    public static byte[][] groupRefs;
    // Palettes, expanded to ARGB
    public static int[][][] spritePalettes;
    // Number of palettes
    public static byte[] paletteCount;
    // Current Palette ID
    public static byte currentPalette;
    // Does this sprite use transparency?
    public static boolean[] hasAlpha;
    public static int[] indexMasks;
    public static int[] indexBits;
    // Mask and shift used to split a run-length byte into a palette index and a run length.
    public static short[] runIndexMasks;
    public static short[] runLengthShifts;
    public static byte[][] cellData;
    public static short[][] spriteOffsets;
    public static Image[][][][] cachedImages;
    public static byte[][] flipUsage;
    public static byte[][] moduleRemap;
    public static byte[] spriteRemap;
    // PNG file signature and the IHDR, PLTE and tRNS chunk tags.
    public static final byte[] pngSignature = {-119, 80, 78, 71, 13, 10, 26, 10};
    public static final byte[] ihdrType = {73, 72, 68, 82};
    // PNG chunk type names "PLTE" and "tRNS"
    public static final byte[] plteType = {80, 76, 84, 69};
    // PNG chunk type
    public static final byte[] trnsType = {116, 82, 78, 83};
    public static final byte[] dataChunkType = {73, 68, 65, 84};
    public static final byte[] IHDR_PALETTE_TAIL;
    public static final byte[] IEND_CHUNK;
    public static final byte[] ZLIB_HEADER;
    public static byte[] outputBuffer;
    public static int outputPos;
    public static int outputMark;
    public static int[] crcTable;
    public static int chunkCount;
    public static short totalWidth;
    public static short totalHeight;
    public static short lineStart;
    public static short lineEnd;
    public static boolean measuringOnly;
    public static boolean wideSpacing;
    public static boolean wrapping;
    public static short[] pageBreaks;
    public static int pageCount;
    public static int pageIndex;
    public static int wrapWidth;
    public static int wrapHeight;
    public static int lineGap;
    public static byte[] charToIndex;
    public static boolean redrawProgress;
    public static boolean busy;
    public boolean exitRequested;
    public static boolean mapVisible;
    public static int[][] mapNodes;
    public static short[][] playerSpawns;
    public static short[][] propSpawns;
    public static short[][] vehicleSpawns;
    public static short[][] shopZones;
    // Waypoint coordinates per cell type, stored as x/y pairs
    public static short[][] waypoints;
    public static short[][] missionAreas;
    // tick of the last fire key: the aim target drops 45 ticks after it
    public static long lastFireTick;
    public static int pulseFrame;
    public static boolean flashPending;
    public static boolean actionFired;
    public static int screenOffsetX;
    public static int screenOffsetY;
    public static int cameraTargetX;
    public static int cameraTargetY;
    public static short[] effectIds;
    public static byte playerIndex;
    // Receives the previous player index on takeover, and -1 when a state-3 player unit finishes dying.
    public static byte hiddenUnit;
    public static byte spawnIndex;
    public static byte spawnTile;
    // Each entry packs a count in the high 16 bits and a unit size in the low 16 bits. Entries 1 to 5 are written by applyCommand.
    public static final int[] ammoCounts;
    // Target unit of the camera and the aim display
    public static byte targetIndex;
    public static byte selectedUnit;
    public static int wantedLevel;
    public static int wantedPoints;
    public static int wantedDecayTimer;
    public static int money;
    public static int savedMoney;
    public static boolean playerDied;
    public static boolean reloading;
    public static boolean isGameOver;
    public static int activeGroup;
    public static int lastDistrict;
    public static final int[] corners;
    // Read as the cell types of the four neighbouring cells, parallel to neighborIds.
    public static final int[] neighborTypes;
    public static final int[] prevNeighbor;
    // Tile indices of the four neighbouring cells searched for waypoints.
    public static final int[] neighborIds;
    public static int mapOriginX;
    public static int mapOriginY;
    public static short[][] levelScripts;
    public static short[][] eventScripts;
    public static short[][] levelEndScripts;
    public static int focusX;
    public static int focusY;
    public static int focusWidth;
    public static int focusHeight;
    public static int focusFlags;
    public static short blockFlags;
    public static int prevFocusX;
    public static int prevFocusY;
    public static int prevFocusWidth;
    public static int prevFocusHeight;
    public static short prevBlockFlags;
    public static int levelIndex;
    public static int scriptPos;
    public static int missionMode;
    public static int missionTimer;
    public static int healthPoints;
    public static int healthPointsMax;
    public static int focusProgress;
    public static byte focusUnit;
    public static int eventCounter;
    public static final int[] objectiveIds;
    public static int endState;
    // two bits per level, four levels to a byte
    public static final byte[] levelFlags;
    public static final byte[] pairFlags;
    public static byte[] freeList;
    public static int freeCount;
    // First unit of each list, or -1 for an empty list. Lists 0 to 4 are walked through unitData byte 16.
    public static byte[] sideHeads;
    public static byte[] slotCounts;
    public static byte[] eliteCounts;
    public static int aiTimer;
    public static int nextFlyerTimer;
    public static int nextWaveTimer;
    public static int eliteTimer;
    public static int flyerLimit;
    public static int waveLimit;
    public static int elitePercent;
    public static byte[] tileDepths;
    public static byte[] tileCells;
    public static byte[] tileFlips;
    public static int floorSize;
    public static int floorH;
    public static int floorArea;
    public static int tileSize;
    public static int floorPixelHeight;
    public static byte[] mapBlocks;
    public static int mapCols;
    public static int mapRows;
    public static int blockCount;
    public static int blockTypeCount;
    // Map width (pixels)
    public static int mapPixelW;
    // Map height (pixels)
    public static int mapPixelH;
    public static byte[] drawListHeads;
    public static int drawListFree;
    // Each entry packs the previous node in the high byte and the next node in the low byte.
    public static short[] drawListLinks;
    public static byte[] drawListUnits;
    public static Image backBuffer;
    public static Graphics backGraphics;
    public static int lastTileX;
    public static int lastTileY;
    public static int scaleX;
    public static int scaleY;
    public static final short[] palette;
    public static byte[] saveBuffer;
    public static int cameraX;
    public static int cameraY;
    public static int scrollX;
    public static int scrollY;
    public static Random random;
    public static final short[] deltaTable;
    public static final int[] rangeSquares;
    public static byte nextDrawableId;
    // two entries (x, y) per drawable, 8.8 fixed point
    public static int[] drawablePositions;
    // four entries per drawable: sprite, animation, frame, frame timer
    public static byte[] drawableAnims;
    public static byte entityCount;
    // Per-unit records of 37 bytes, with unit u starting at u * 37. Byte 16 links to the next unit in the same list, and -1 ends the list.
    public static byte[] unitData;
    public static short[] entityShorts;
    // Per-unit records of 11 ints, with unit u starting at u * 11. Int 4 holds the flag bits tested throughout, such as 2048, 8192 and 8388608.
    public static int[] unitPositions;
    // Shared scratch buffers that computeCorners overwrites on every call.
    public static final int[] cornerX;
    public static final int[] cornerY;
    public static final int[] otherCornerX;
    public static final int[] otherCornerY;
    // Byte stride of one unit record in unitData; many lines write the literal 37, so change both together.
    private static final int UNIT_STRIDE = 37;

    static {
        byte[] iendType = {73, 69, 78, 68};
        byte[] ihdrRgbaTail = {8, 6, 0, 0, 0};
        IHDR_PALETTE_TAIL = new byte[]{8, 3, 0, 0, 0};
        // This is a complete IEND chunk: a zero length, the type, and a constant CRC. The CRC can
        // be constant because IEND carries no data.
        IEND_CHUNK = new byte[]{0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
        // The zlib header is followed by a deflate block header byte of 1, which marks a final
        // stored block. By the deflate format, the block's length fields and raw data must come
        // next.
        ZLIB_HEADER = new byte[]{120, -100, 1};
        crcTable = new int[256];
        outputBuffer = new byte[1024];
        // CRC-32 lookup table for PNG chunks
        for (int index = 0; index < 256; index++) {
            int n = index;
            for (int bit = 8; bit > 0; bit--) {
                if ((n & 1) == 1) {
                    // The reflected CRC-32 polynomial. The unsigned shift keeps the sign bit from
                    // spreading once an XOR has set the top bit.
                    n = (n >>> 1) ^ 0xedb88320;
                } else {
                    n = n >>> 1;
                }
            }
            crcTable[index] = n;
        }
        lineGap = 0;
        mapVisible = false;
        effectIds = new short[]{91, 92, 93, 94, 98, 99, 76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 24, 70, 60,
                61, 62, 63, 64, 59};
        // -1 means no character. It must be set before drawHud runs.
        playerIndex = -1;
        hiddenUnit = -1;
        ammoCounts = new int[6];
        targetIndex = -1;
        selectedUnit = -1;
        lastDistrict = -1;
        // Four x,y corner pairs of a 128x100 area: (0,0), (128,0), (0,100), (128,100).
        corners = new int[]{0, 0, 128, 0, 0, 100, 128, 100};
        neighborTypes = new int[4];
        prevNeighbor = new int[4];
        neighborIds = new int[4];
        focusUnit = -1;
        objectiveIds = new int[2];
        levelFlags = new byte[10];
        pairFlags = new byte[2];
        nextFlyerTimer = 0;
        nextWaveTimer = 0;
        eliteTimer = 0;
        palette = new short[]{0, 0, 0, 0, 0, 0, 2730, 2730, 2255, 0, 2730, 0, 2255, 0, 2255, 2255};
        deltaTable = new short[]{5, 5, 2, 0, 0, 3, 3, 4, 4, 5, 5, 5, 3, 0, 0, 5, 5, 5, 0, 0, 2, 2, 2, 2, 0, 15, 15, 15, 15, 15,
                120, 20, 20, 10, 0, 0, 5, 5, 5, 5, 120, 200, 480, 600, 875};
        // Each value is a perfect square: 256², 725², 250², 350² and 725².
        rangeSquares = new int[]{65536, 525625, 62500, 122500, 525625};
        short[] directionTable = {256, 0, 236, -98, 181, -181, 98, -236, 0, -256, -98, -236, -181, -181, -236, -98, -256, 0, -236,
                98, -181, 181, -98, 236, 0, 256, 98, 236, 181, 181, 236, 98};
        cornerX = new int[3];
        cornerY = new int[3];
        otherCornerX = new int[3];
        otherCornerY = new int[3];
    }

    /**
     * Redraws only the HUD regions whose source value differs from lastDrawn, or all of them when
     * hudDirty is set. The cache slots are 0 wanted level, 1 health, 2 weapon slot, 3 status message id, 4
     * ammo, 5 the meter stat, 6 money. playerIndex must be a valid index, since it has strides
     * of 37 into unitData and 11 into unitPositions.
     */
    private static void drawHud() {
        graphics.setClip(0, 0, 128, 128);
        // A non-zero endState replaces any message with an end message. Positive and negative
        // values pick different texts, and a dead player gets a dialog that has no level label
        // (message[2] = -2).
        if (endState != 0) {
            message[1] = 2;
            if (endState > 0) {
                message[0] = 103;
            } else if (unitData[29 + playerIndex * 37] <= 0) {
                message[0] = 66;
                message[1] = 0;
                message[2] = -2;
            } else {
                message[0] = 104;
            }
            message[3] = 0;
        }
        // Dialog (type 0) and boxed (type 2) messages blank the top and bottom bars. hudDirty
        // makes every region repaint once the message closes.
        if (message[0] >= 0 && (message[1] == 0 || message[1] == 2)) {
            hudDirty = true;
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 12);
            graphics.fillRect(0, 112, 128, 16);

            currentPalette = 0;
            layoutText(loadString(69), 126, 120, 24);
            if (message[1] != 2) {
                if (message[1] == 0 && message[2] != -2) {
                    layoutText(loadString(68) + " " + (levelIndex + 1), 10, 3, 20);
                }
                layoutText(loadString(58), 64, 120, 3);
            }
        } else {
            if (hudDirty) {
                drawHudBars(0);
            }
            // blink is true on alternate frames only while a countdown runs, which means wantedLevel
            // above 0 and wantedDecayTimer below 0. It forces the wanted level to redraw on those frames.
            boolean blink = wantedLevel > 0 && wantedDecayTimer < 0 && frameCounter % 2 == 0;
            if (hudDirty || blink || wantedLevel != lastDrawn[0]) {
                // The clip confines both the background restore and the new icons to the 48x12
                // wanted level area, so old icons are overwritten.
                graphics.setClip(0, 0, 48, 12);
                drawHudBars(0);
                graphics.setClip(0, 0, 128, 128);
                drawWantedLevel(1, 2, wantedLevel, blink);
                lastDrawn[0] = wantedLevel;
            }
            if (hudDirty || unitData[29 + playerIndex * 37] != lastDrawn[1]
                    || unitData[13 + playerIndex * 37] != lastDrawn[5]) {
                graphics.setClip(27, 114, 41, 14);
                drawHudBars(0);
                graphics.setClip(0, 0, 128, 128);
                // When bits 0 and 1 are both set, a five-bar meter for stat 13 replaces the health
                // number.
                if ((unitPositions[4 + playerIndex * 11] & 3) == 3) {
                    graphics.setColor(0xffffff);
                    graphics.drawLine(42, 120, 42, 124);
                    for (int index = 0; index < 5; index++) {
                        graphics.setColor(0xffffff);
                        graphics.drawRect(43 + index * 5, 120 - index - 1, 5, 4 + index + 1);
                        // A bar is lit only when stat 13 is non-zero, the bar is not the last one,
                        // and its index is at most stat13*5/stat6. The last bar lights only when
                        // stat13 equals stat6. For example, stat6=20 and stat13=10 give 10*5/20=2,
                        // so bars 0 to 2 are lit.
                        if (unitData[13 + playerIndex * 37] != 0
                                && (index + 1 < unitData[6 + playerIndex * 37] * 5 / unitData[6 + playerIndex * 37]
                                && index <= unitData[13 + playerIndex * 37] * 5 / unitData[6 + playerIndex * 37]
                                || unitData[13 + playerIndex * 37] == unitData[6 + playerIndex * 37])) {
                            if (index > 2) {
                                // Red from Yellow
                                graphics.setColor(255, (5 - index - 1) * 2 * 255 / 5, 0);
                            } else {
                                // yellow from Green
                                graphics.setColor(255 - (2 - index) * 255 / 5, 255, 0);
                            }
                        } else {
                            graphics.setColor(0x000000);
                        }
                        graphics.fillRect(43 + index * 5, 120 - index, 5, 4 + index);
                    }
                    layoutText("" + unitData[13 + playerIndex * 37] * 5, 41, 118, 24);
                    lastDrawn[5] = unitData[13 + playerIndex * 37];
                } else {
                    // lastLowHealth makes this fire once per distinct health value of 20 or below,
                    // instead of on every frame.
                    if (unitData[29 + playerIndex * 37] <= 20 && lastLowHealth != unitData[29 + playerIndex * 37]) {
                        lastLowHealth = unitData[29 + playerIndex * 37];
                        playSong(-1);
                    }
                    drawPiece((short) 5, 15, 33, 115, 0);
                    currentPalette = 0;
                    wideSpacing = true;
                    // Negative health is shown and stored as 0.
                    layoutText("" + Math.max(unitData[29 + playerIndex * 37], 0), 54, 121, 3);
                    currentPalette = 0;
                    wideSpacing = false;
                    lastDrawn[1] = unitData[29 + playerIndex * 37];
                    displayedHealth = (byte) Math.max(unitData[29 + playerIndex * 37], 0);
                }
            }
            // The weapon area redraws when the slot or its ammo changes. The slot must lie within
            // 0 to 5 because ammoCounts has six entries.
            if (hudDirty || unitData[25 + playerIndex * 37] != lastDrawn[2]
                    || unitData[25 + playerIndex * 37] > 0 && ammoCounts[unitData[25 + playerIndex * 37]] != lastDrawn[4]) {
                byte weaponSlot = unitData[25 + playerIndex * 37];
                if (unitData[19 + playerIndex * 37] == 3) {
                    weaponSlot = 3;
                }
                if (weaponSlot > 0) {
                    graphics.setClip(69, 113, 59, 18);
                    drawHudBars(0);
                    drawSpriteFrame((short) 5, 0 + weaponSlot - 1, 0, weaponSlot == 4 ? 84 : 90, 121, 0);
                    int ammoValue;
                    // An ammo value of -1 means no counter is drawn.
                    if ((ammoValue = ammoCounts[weaponSlot]) != -1) {
                        currentPalette = 0;
                        wideSpacing = true;
                        // The ammo value is packed: the high 16 bits divided by
                        // gameConfig[12+slot], then the low 16 bits. For example, (60<<16)|90 with
                        // a divisor of 6 shows "10-90". Slot 1 shows "~" further left, at x 119.
                        layoutText(weaponSlot == 1 ? "~"
                                : "" + (ammoValue >> 16) / gameConfig[12 + weaponSlot] + "-" + (ammoValue & 0xffff),
                                weaponSlot == 1 ? 119 : 128, 121, 10);
                        currentPalette = 0;
                        wideSpacing = false;
                    }
                    lastDrawn[4] = ammoCounts[weaponSlot];
                }
                lastDrawn[2] = weaponSlot;
            }
            drawMapFrame();
            drawMarkers(true);
        }
        graphics.setClip(0, 0, 128, 128);
        if (message[0] < 0) {
            if (hudDirty || money != lastDrawn[6]) {
                graphics.setClip(48, 0, 80, 12);
                drawHudBars(0);
                graphics.setClip(0, 0, 128, 12);
                currentPalette = 0;
                wideSpacing = true;
                // Money is capped at seven digits.
                money = Math.min(money, 9999999);
                layoutText("$" + money, 126, 6, 10);
                currentPalette = 0;
                wideSpacing = false;
                lastDrawn[6] = money;
            }
            // While no message is up, this keeps moving forward, so a new message's timeout counts
            // from its first frame.
            messageStartTick = tick;
        }
        // hudDirty stays set while a dialog or boxed message is shown, so the whole HUD repaints
        // after it closes.
        if (message[0] <= 0 || message[1] != 0 && message[1] != 2) {
            hudDirty = false;
        }
        if (message[0] >= 0) {
            if (message[1] == 1) {
                // The status line is drawn only when its id changes. Money shares this strip, so
                // lastDrawn[6] = -1 forces it to repaint afterwards.
                if (message[0] != lastDrawn[3]) {
                    graphics.setClip(48, 0, 80, 12);
                    drawHudBars(0);
                    currentPalette = 0;
                    drawText(formatString(message[0]), 88, 6, 3);
                    currentPalette = 0;
                    lastDrawn[6] = -1;
                    lastDrawn[3] = message[0];
                }
            } else {
                if (message[1] != 2) {
                    drawBand(38, 90);
                }
                String text;
                if (message[3] == 1) {
                    // Read the message from the alternative text bank
                    byte[] savedBank = textBank;
                    // The alternative bank is swapped in only for this lookup and restored at
                    // once, so later lookups read the main bank.
                    textBank = altTextBank;
                    text = formatString(message[0]);
                    textBank = savedBank;
                } else {
                    text = formatString(message[0]);
                }
                if (message[1] == 2) {
                    graphics.setColor(0xff);
                    graphics.fillRect(25, 52, 78, 24);
                    currentPalette = 0;
                    drawText(text, 64, 64, 3);
                    currentPalette = 0;
                } else {
                    if (message[2] >= 0) {
                        statusText = text;
                        statusText = wrapText(statusText, 2, 2, 120, 128);
                        // pageBreaks[pageIndex] and pageBreaks[pageIndex + 1] bound the current
                        // page, so both indexes must be valid.
                        String page = wrapText(text, 2, 2, 120, 40).substring(pageBreaks[pageIndex], pageBreaks[pageIndex + 1]);
                        // A speaker line, string 100+message[2], is put above the page text.
                        text = " " + loadString(100 + message[2]) + "\n" + page;
                        statusText = " " + loadString(100 + message[2]) + "\n" + statusText;
                    }
                    currentPalette = 0;
                    if (message[2] == -2) {
                        drawText(text, 64, 67, 3);
                    } else {
                        layoutText(text, 2, 40, 20);
                    }
                }
            }
            // Status and boxed messages close by themselves after 27 ticks. Dialogs wait for an
            // input bit in 0x1020, and bit 0x1000 also skips the remaining pages.
            if ((message[1] == 1 || message[1] == 2) && tick - messageStartTick > 27L
                    || message[1] == 0 && (inputFlags & 0x1020) != 0) {
                if (message[1] != 1 && (inputFlags & 0x1000) != 0) {
                    skipMessages = true;
                    resetKeys();
                }
                if (message[1] != 1 && message[1] != 2) {
                    resetKeys();
                }
                // Pages advance one per trigger. The message closes on the last page or when
                // skipping.
                if (pageIndex < pageCount - 1 && !skipMessages) {
                    pageIndex++;
                } else {
                    pageIndex = 0;
                    pageCount = 0;
                    message[0] = -1;
                    lastDrawn[3] = -1;
                    // Closing a dialog or boxed message clears endState and resumes play.
                    if (message[1] == 0 || message[1] == 2) {
                        endState = 0;
                        advanceScript();
                        hudDirty = true;
                    }
                    // A pending popup moves to state 2, timed from this moment.
                    if (endingPhase > 0) {
                        startTime = System.currentTimeMillis();
                        endingPhase = 2;
                    }
                }
            }
        }
        graphics.setClip(0, 0, 128, 128);
        // Show triangle to be able to continue the dialog
        if (message[0] >= 0 && message[1] == 0) {
            graphics.setColor(0xffffff);
            graphics.drawLine(2, 123, 6, 123);
            graphics.drawLine(3, 124, 5, 124);
            graphics.drawLine(4, 123, 4, 125);
        }
    }

    // Repaints the static background of the two HUD bars under the clip the caller has set.
    private static void drawHudBars(int layer) {
        drawGradientBar(0, 0, 128, 11);
        drawGradientBar(0, 112, 128, 127);
    }

    /**
     * Repaints the bottom-left radar box: a 16x16 border, a 14x14 inner area, and a crosshair
     * through (17,120).
     */
    private static void drawMapFrame() {
        graphics.setClip(0, 112, 27, 16);
        drawHudBars(0);
        graphics.setColor(11665597);
        graphics.fillRect(9, 112, 16, 16);
        graphics.setColor(723209);
        graphics.fillRect(10, 113, 14, 14);
        graphics.setColor(7154035);
        graphics.drawLine(17, 113, 17, 126);
        graphics.drawLine(10, 120, 23, 120);
    }

    private static void drawMapDot(int x, int y, boolean clampToEdge) {
        int dotX;
        int dotY;
        if (screenMode == 11) {
            // Full-screen map
            int mapX = x + mapOriginX;
            int mapY = y + mapOriginY;
            // Map coordinates are scaled by scaleX/10 and scaleY/10 in 1/256 units. The map is then centred
            // horizontally in the 128-pixel width, and the -1 centres the 3x3 dot on the point.
            dotX = (mapX * scaleX / 10 >> 8) + (128 - (mapCols * floorSize * scaleX >> 8)) / 2 - 1;
            dotY = (mapY * scaleY / 10 >> 8) + 0 - 1;
        } else {
            // Radar relative to the current character
            int offsetX = x + mapOriginX - (unitPositions[0 + playerIndex * 11] >> 8);
            int offsetY = y + mapOriginY - (unitPositions[1 + playerIndex * 11] >> 8);
            dotX = offsetX * 17 / tileSize;
            dotY = offsetY * 17 / floorPixelHeight;
            int distanceSquared;
            if ((distanceSquared = dotX * dotX + dotY * dotY) >= 49) {
                if (!clampToEdge) {
                    return;
                }
                // A dot at or beyond radius 7 (7*7=49) is hidden unless clampToEdge is set, in
                // which case it is scaled onto radius 6. For example, (10,0) has a squared
                // distance of 100 and a root of 10, so it lands at (6,0).
                dotX = dotX * 6 / integerSqrt(distanceSquared);
                dotY = dotY * 6 / integerSqrt(distanceSquared);
            }
            // The 3x3 dot at offset 16,119 is centred on the crosshair that drawMapFrame draws at
            // x 17 and y 120.
            dotX += 16;
            dotY += 119;
        }
        graphics.fillRect(dotX, dotY, 3, 3);
    }

	private static void drawPointer(int origX, int origY, boolean isSolid, boolean isNeedle) {
       
        if (screenMode == 11) {
            return;
        }
        
    	int hero_x = (cameraX << 8) + 16384;
    	int hero_y = (cameraY << 8) + 12800;
    	
    	int offsetX = origX - hero_x;
    	int offsetY = origY - hero_y;
        
        graphics.setClip(0, 12, 128, 100);
        
        if (Math.abs(offsetX) < 16384 && Math.abs(offsetY) < 12800) 
        {
       	 int x = (origX >> 8) + screenOffsetX;
       	 int y = (origY - 0 >> 8) + screenOffsetY - 12;
       	 
   		int len;
   		if(isNeedle){
   			
   			drawSpriteParts((short)6, 11, x, y + 5, 0);
   			return;
   		}else if(isSolid)
         {
   			if(missionMode != 1 
   					|| ((blockFlags & 2) == 0) 
   					|| ((blockFlags & 4) != 0)
   					)
   			{
	             for (int i=0; i<6; i++) {
	                  len = (6 - i) / 3;
	                  
	                  graphics.setColor(10027161);
	                  graphics.drawLine(x - len, y + i, x, y + i);
	                  graphics.setColor(13369565);
	                  graphics.drawLine(x + 1, y + i, x + 1 + len, y + i);
	                  
	                  graphics.setColor(14483660);
	                  graphics.drawLine(x - len, y - i, x, y - i);
	                  graphics.setColor(16738047);
	                  graphics.drawLine(x + 1, y - i, x + 1 + len, y - i);
	               }
   			}
         }
         else {
        	 
        	 y -= 11;
        	 
             for (int i=0; i<9; i++) {
                  len = (9 - i) / 3;
                  graphics.drawLine(x - len, y + i, x + len, y + i);
              }
         }
        }
       
        else 
        {
       	 // target outside the view: arrow on the nearest edge
       	 if(Math.abs(offsetX  / 100) <  Math.abs(offsetY  / 128))
       	 {
       		 int arrowX = (int)(64L + 58L * offsetX * 128L / Math.abs(offsetY * 100));
       		 int edgeY;
       		 int dir;
       		 if(offsetY > 0)
       		 {
       		    edgeY = 105;
       		    dir = 1;
       		 }
       		 else{
       			edgeY = 18;
       			dir = -1;
       		 }
       		 
	   	        for (int i=0; i<6; i++) {
	   	             graphics.drawLine(arrowX - (6 - i), edgeY + i * dir, arrowX + (6 - i), edgeY + i * dir);
	   	        }
	   	        
	   	        graphics.setColor(16777215);
	   	        graphics.drawLine(arrowX - 6, edgeY, arrowX, edgeY + 6 * dir);
	   	        graphics.drawLine(arrowX + 6, edgeY, arrowX, edgeY + 6 * dir);
	   	        graphics.drawLine(arrowX - 6, edgeY, arrowX + 6, edgeY);
       	 }
       	else{
     		 int arrowY = (int)(62 + (long)44 * offsetY * 100 / Math.abs(offsetX * 128));
     		 int edgeX;
     		 int dir;
          	
     		 if(offsetX > 0)
     		 {
     		    edgeX = 121;
     		    dir = 1;
     		 }
     		 else{
     			edgeX = 6;
     			dir = -1;
     		 }
       		 
	   	        for (int i=0; i<6; i++) {
	   	             graphics.drawLine(edgeX + i * dir, arrowY - (6 - i), edgeX + i * dir, arrowY + (6 - i));
	   	        }
	   	        
	   	        graphics.setColor(16777215);
	   	        graphics.drawLine(edgeX, arrowY - 6, edgeX + 6 * dir, arrowY);
	   	        graphics.drawLine(edgeX, arrowY + 6, edgeX + 6 * dir, arrowY);
	   	        graphics.drawLine(edgeX, arrowY - 6, edgeX, arrowY + 6);
       	}
       	
        }
    }

	private static void drawBand(int top, int bottom) {
		
		graphics.setColor(0);
		graphics.fillRect(0, top, 128, bottom - top);
		
		graphics.setColor(0xFF00FF);
		graphics.drawLine(0, top + 1, 128, top + 1);
		
		graphics.setColor(0xB400FC);
		graphics.drawLine(0, bottom-2, 128, bottom-2);
	}
	
	private static void drawWantedLevel(int x, int y, int litCount, boolean blink) 
	{
		boolean isBonusItem = (litCount >= -1);
		
		int itemCount = isBonusItem ? 5 : 4;
		// once an item is turned off, the following ones stay off
		boolean lit = isBonusItem;
		for(int i = 0; i < itemCount; i++)
		{
			if(i == litCount || 
			   	(Math.abs(wantedDecayTimer) >= 200 && (i == wantedLevel - 1) && blink && ((frameCounter / 2) % 2 == 0))
			   )
			{
				lit = false;
			}
			
			int module = 13;
			if(lit)
			{
				module = 12;
			}
			drawPiece((short)5, module, x, y, 0);
			
			x += 9;
		}
	}
	
	private static void drawArrow(int deltaX, int deltaY, int anchorX, int anchorY, int color, int offsetX, int offsetY, int widthScale, int keyNumber) 
	{
	   int deltaSum = Math.abs(deltaX) + Math.abs(deltaY);
       int normalizedY = (100 * deltaY) / deltaSum;
       int normalizedX = (100 * deltaX) / deltaSum;
       
       deltaX = normalizedX;
       deltaY = normalizedY; 
       int dirSum = Math.abs(deltaX) + Math.abs(deltaY);
       
       if(dirSum == 0)
       {
    	   dirSum = 1;
       }
       int vertLen = (Math.abs(deltaY) * 2 - 1) / (dirSum + 1);
       int horizLen = (Math.abs(deltaX) * 2) / (dirSum + 1);
       
       int sqrNormalizedX = (normalizedX * Math.abs(normalizedX));
       int sqrNormalizedY = (normalizedY * Math.abs(normalizedY));   
       int normSum = Math.abs(sqrNormalizedX) + Math.abs(sqrNormalizedY);
       
       if(normSum == 0)
       {
    	   normSum = 1;
       }
		
       int finalX1 = (100 * deltaX * dirSum) / (normSum + 1);
       int finalY1 = (100 * deltaY * dirSum) / (normSum + 1);
       
       int finalX2 = finalX1 + (100 * deltaX) / dirSum;
       int finalY2 = finalY1 + (100 * deltaY) / dirSum;
       
       int lineX = finalX2 / 2;
       int lineY = finalY2 / 2;
       
       graphics.setColor(0);
       
       int leftX = anchorX + (-(lineY * -widthScale) / 2 + lineX * (offsetX + 5)) / 100;
       int leftY = anchorY + (lineX * -widthScale / 2 + lineY * (offsetY + 5)) / 100;
       int rightX = anchorX + (-(lineY * widthScale) / 2 + lineX * (offsetX + 5)) / 100;
       int rightY = anchorY + (lineX * widthScale / 2 + lineY * (offsetY + 5)) / 100;
       int tipX = anchorX + lineX * (offsetX + 5 + (widthScale + 1)) / 100;
       int tipY = anchorY + lineY * (offsetY + 5 + (widthScale + 1)) / 100;
       
       // shadow first, then the arrow one pixel up and left
       graphics.drawLine(tipX, tipY, leftX, leftY);
       graphics.drawLine(tipX, tipY, rightX, rightY);
       graphics.drawLine(tipX + vertLen, tipY + horizLen, leftX + vertLen, leftY + horizLen);
       graphics.drawLine(tipX + vertLen, tipY + horizLen, rightX + vertLen, rightY + horizLen);
       
       graphics.setColor(color);
       tipX--;
       tipY--;
       leftX--;
       leftY--;
       rightX--;
       rightY--;
       graphics.drawLine(tipX, tipY, leftX, leftY);
       graphics.drawLine(tipX, tipY, rightX, rightY);
       graphics.drawLine(tipX + vertLen, tipY + horizLen, leftX + vertLen, leftY + horizLen);
       graphics.drawLine(tipX + vertLen, tipY + horizLen, rightX + vertLen, rightY + horizLen);
       
       if(keyNumber != -1)
       {
    	   int anchor;
    	   if(deltaX == 0)
    	   {
    		   anchor = 1;
    	   }
    	   else if(deltaX < 0)
    	   {
    		   tipX -= 2;
    		   anchor = 8;
    	   }
    	   else
    	   {
    		   tipX += 2;
    		   anchor = 4;
    	   }
    	   
    	   if(deltaY == 0)
    	   {
    		   anchor |= 2;
    	   }
    	   else if(deltaY < 0)
    	   {
    		   anchor |= 0x20;
    	   }
    	   else
    	   {
    		   tipY += 2;
    		   anchor |= 0x10;
    	   }
    	   layoutText(new StringBuffer().append("").append(keyNumber).toString(), tipX, tipY, anchor);
       }
	}
	
	public final void keyPressed(int keyCode) 
	{
		try {
        
        if(keyCode == -6 || keyCode == -7)
        {
        	heldKeys |= 1 << (keyCode + 19);
        }
        else{
        
        	 int code = keyMap[Math.abs(keyCode)];
        	 heldKeys |= (1 << code);
        }
        
		}
		catch(Exception e)
		{
			// unmapped key codes are ignored
		}
      
    }

    public final void keyRepeated(int keyCode) 
    {
    	try {
   	         int code = keyMap[Math.abs(keyCode)];
   	         heldKeys |= (1 << code);
	    } catch (Exception ex) {
	         // unmapped key codes are ignored
	    }
    }

    public final void keyReleased(int keyCode) 
    {
    	try {
    		int shift = keyMap[Math.abs(keyCode)];
    		shift = (1 << shift);
		    if ((previousKeys & shift) != 0) {
		         heldKeys &= ~shift;
		    } else {
		         keyResetPending |= shift;
		    }
    } catch (Exception ex) {
         // unmapped key codes are ignored
    }
    }

	private static void resetKeys() 
	{
		previousKeys=0; 
		inputFlags=0; 
		heldKeys=0;
		
	}
	
	private static void pushState()
	{
		stackTop++;
		stackGameStates[stackTop] = gameState;
		stackScreenModes[stackTop] = screenMode;
		stackCursors[stackTop] = menuCursor;
		
		menuCursor =1;
		tick = 0;
	}
	
	private static void popState()
	{
		if(stackTop <= -1)
		{
			return;
		}
		gameState = stackGameStates[stackTop];
		if(stackScreenModes[stackTop] >= 0 && stackGameStates[stackTop] != 8)
		{
			setState(stackScreenModes[stackTop], stackCursors[stackTop]);
		}
		stackTop--;
		tick = 0;
		
	}

	private static String formatString(final int stringId)
    {
		String ret;
		
		switch(stringId)
		{
		      case 9:
		         ret  = loadString(stringId);
		         final int onOff = checkedFlags[stringId - 9] ? 1 : 0;
		         return ret + " " + loadString(43 + onOff);
		      
		      case 25:
		    	  return "$" + money;
			   
		      case 26:
		      case 27:
		      case 28:
		      case 29:
		      case 30:
		         
		         final int price = shopPrices[stringId - 26] * 100;
		         ret = "$" + price;
		         
		         return ret;
		         
		      case 31:
		         
		         return new StringBuffer().append("\u0001").append(loadString(68)).append(" ").append(levelIndex + 1).append("\n\u0002").append(statusText).toString();
		      
		      case 32:
		         
		         return loadString(refusalTextId);
		      
		      case 38:
		         if(purchasePending)
		         {
		            ret = new StringBuffer().append(loadString(33)).append(shopPrices[menuCursor - 1] * 100).append("?\n").append(confirmChoice == 0 ? "(" : "").append(loadString(48)).append(confirmChoice == 0 ? ")" : "").append("          ").append(confirmChoice == 1 ? "(" : "").append(loadString(47))
		            		.append(confirmChoice == 1 ? ")" : "").toString();
		            
		         	return ret;
		         }
		         else{
		         	ret = loadString(38 + (menuCursor - 1));
		         	
		         	return ret;
		         }
		         
		      case 103:
		         ret = loadString(stringId);
		         
		         ret += new StringBuffer().append("\n\u0003+ $").append(endState).append("\u0002").toString();
		         return ret;
		         
		      default:
				return loadString(stringId);
		   }
	
	   }

	private static void setState(final byte mode, final byte cursor) {
		
		tick=0; 
		screenMode = mode; 
		menuCursor =cursor; 
		
		confirmChoice=0; 
		screenPage=0;
	}
	
	private static void drawGradientBar(final int x, int top, final int right, final int bottom) {
		
		top++;
		final int height = bottom - top;
		
		for(int column = x; column < right; column += 3)
		{
			final int g = 0x29 + 0x50 * column / 128;
			final int b = 0x73 + 0x1E * column / 128;
			final int r = 0x7F + column;
			graphics.setColor(r, g, b);
			graphics.fillRect(column, top, 3, height);
		}
		top--;
		
		graphics.setColor(0xED9BB2);
		graphics.drawLine(x, top, right, top);
		
		graphics.setColor(0x361439);
		graphics.drawLine(x, bottom, right, bottom);
		
	}
	
	private static void drawHeader() {
		
		graphics.setColor(0x7996A2);
		graphics.fillRect(24, 30, 80, 9);
		
		graphics.setColor(0x8EABB8);
		graphics.drawLine(24, 30, 103, 30);
		
		graphics.setColor(0x567480);
		graphics.drawLine(24, 39, 103, 39);

	}
	
	private static void drawItemList(final int layout)
	{
		// high 16 bits: optional text position, low byte: vertical center
		final int textPos = layout >> 16;
		final int y = (0xFF & layout);
		int lineHeight = 8;
		if(screenMode == 12)
		{
			lineHeight += 3;
		}
		int listTop = y - ((0xFF & itemOffsets[screenMode + 1]) - (0xFF & itemOffsets[screenMode]) - 3) * lineHeight / 2;
		
		int baseY;
		if(gamePaused && (screenMode == 0|| screenMode == 1) )
		{
			listTop += 10;
			
			baseY = listTop - (lineHeight - 3 - 3 - 1);
			
			drawText(loadString(0xFFFF & argTable[0xFF & itemOffsets[screenMode]]), 64, 61, 3);
			
		}
		else if((screenMode == 0 && !gamePaused)
				||screenMode == 2
				|| screenMode == 14
				|| screenMode == 15
				|| screenMode == 4
				|| screenMode == 5
				)
		{
			baseY = 32;
			
			if(screenMode == 0)
			{	
				if((0xFFFF & argTable[0xFF & itemOffsets[screenMode]]) != 0)
				{	
					drawHeader();
					drawText(loadString(0xFFFF & argTable[0xFF & itemOffsets[screenMode]]), 64, 35, 3);
				}
				
			}
			else
			if(screenMode != 4 && screenMode != 5)
			{	
				if((0xFFFF & argTable[0xFF & itemOffsets[screenMode]]) != 0)
				{	
					drawHeader();
					drawText(loadString(0xFFFF & argTable[0xFF & itemOffsets[screenMode]]), 64, 35, 3);
				}
				
			}else
			{
				if((0xFFFF & argTable[0xFF & itemOffsets[screenMode]]) != 0)
				{	
					drawText(loadString(0xFFFF & argTable[0xFF & itemOffsets[screenMode]]), 33, 35, 6);
				}
				
			}
		}
		else{
			
			if((0xFFFF & argTable[0xFF & itemOffsets[screenMode]]) != 0)
			{
				listTop += 10;
				currentPalette = 0;
				if(screenMode != 4 && screenMode != 12)
				{
					drawText(loadString(0xFFFF & argTable[0xFF & itemOffsets[screenMode]]), 64, 10, 3);
				}
				
				 currentPalette = 0;
			}
			
			baseY = listTop - (lineHeight - 3);
		}
		
		final int BORDER = 23;
		
		for(int i = 1, row = 1; i <= (0xFF & itemOffsets[screenMode + 1]) - (0xFF & itemOffsets[screenMode]) - 3; i++)
		{
		
			final int[] xOfs = {0, -6, -6, -7, -7, -8, -8, -8, -9, -9};
			final int[] widths = {0, 100, 98, 99, 97, 97, 97, 95, 95, 95};
			final byte itemCode = argTable[i + (0xFF & itemOffsets[screenMode])];
			if(itemCode == 4)
			{
				graphics.setColor(0xFF2222);
				graphics.fillRect(BORDER + row * 2 + xOfs[i], baseY + row * (lineHeight + 3) - 1, widths[i], 9);
			}
			
			if(menuCursor == i)
			{
				graphics.setColor(0xFFAA00);
				
				if(screenMode != 4
						&& screenMode != 5
						&& screenMode != 2 
						&& screenMode != 14 
		    			&& screenMode != 15 
		    			&& (screenMode != 0 || gamePaused)
						)
	    		{
					if(screenMode == 3)
					{
						graphics.fillRect(56, baseY - 1 + row * lineHeight, 18, 9);
					}
					else if(screenMode == 12)
		    		{
						if(row == 1)
						{
							graphics.fillRect(3, baseY + 9 + row * (lineHeight - 1), 40, 9);
						}
						else{
							graphics.fillRect(3, baseY - 1 + row * (lineHeight - 1), 40, 9);
						}
		    		}
		    		else 
		    		if(screenMode == 10 || screenMode == 1 || screenMode == 0)
		    		{
						graphics.fillRect(29, baseY - 1 + row * lineHeight, 72, 8);
		    		}
	    		}
				else{
					graphics.fillRect(BORDER + row * 2 + xOfs[i], baseY + row * (lineHeight + 3) - 1, widths[i], 9);
				}
				
				if(itemCode == 14)
				{
					if(levelIndex < 0 || statusText == null)
					{
						currentPalette = 0;
					}
				}
			}
			else
			if(screenMode == 12)
			{
				currentPalette = 0;
			}
			
			int x = 64;
			
			final String text = formatString(itemCode & 0xFFFF);
			
			int anchor = 17;
			
			if(textPos != 0)
			{
				x = (textPos >> 8) & 0xFF;
				baseY = (0xFF & textPos);
				anchor = 20;
			}
			
			if((itemCode & 0xFFFF) == 31)
			{
				drawText(text, 64, 64, 3);
				
				return;
			}
			
			if((screenMode == 0 && !gamePaused) || screenMode == 2 || screenMode == 14 || screenMode == 15 || screenMode == 4 || screenMode == 5)
			{
				layoutText(text, BORDER + row * 2, baseY + row * (lineHeight + 3), 20);
			}
			else 
			if(screenMode == 12)
			{
				drawText(text, x, baseY + row * (lineHeight - 1), anchor);
			}
			else{
				drawText(text, x, baseY + row * lineHeight, anchor);
			}
			
			currentPalette = 0;
			
			if(itemCode == 4 && showBadge && (frameCounter & 8) != 0)
			{
				if(badgeImage == null)
				{
					try {
						badgeImage = Image.createImage("/np");
					}
					catch(final Exception e)
					{
						
					}
					
				}
				
				graphics.drawImage(badgeImage, 9, screenMode == 14 ? baseY + row * lineHeight + 9 : baseY + row * lineHeight + 12, 0);
			}
			
			row++;
		}
	}
	
	private static void updateInput() {
	
		   if((inputFlags & 0x2020) != 0 && (screenMode == 15 || screenMode == 14) && menuCursor == (3+screenMode-14))
		   {
			   if(showBadge)
			   {
				   showBadge = false;
				   badgeImage = null;
				   
				   persistState(true);
				   
			   }
			   
			   backgroundImage = null;
			   
			   releaseBackBuffer();
			   
			   previousScreenId = screenMode;
			   GameData.openScreen("", 0);
			   screenMode = 13;
		   }
		   
		   if(screenMode == 13 && (inputFlags & 0x2020) != 0)
		   {
			   	isMenuOpen = GameData.pollMenu(5);
		   }
		   
		   if(screenMode == 13 && (inputFlags & 4) != 0)
		   {
			   	isMenuOpen = GameData.pollMenu(1);
		   }
		   
		   if(screenMode == 13 && (inputFlags & 0x100) != 0)
		   {
			   isMenuOpen = GameData.pollMenu(2);
		   }
		   
		   if(screenMode == 13 && (inputFlags & 0x1000) != 0)
		   {
			   isMenuOpen = GameData.pollMenu(6);
		   }
		   
		   if(screenMode == 13 && (inputFlags & 0x10) != 0)
		   {
			   isMenuOpen = GameData.pollMenu(3);
		   }
		   
		   if(screenMode == 13 && (inputFlags & 0x40) != 0)
		   {
			   	isMenuOpen = GameData.pollMenu(4);
		   }
		   
		   if(screenMode == 13)
		   {
			   return;
		   }
		   
		 final byte itemCount = (byte)((0xFF & itemOffsets[screenMode + 1]) - (0xFF & itemOffsets[screenMode]) - 3);
		 
		 if(inputFlags != 0 && refusalTextId < 0)
		 {
			 tick = 1;
		 }
		 
	    if(itemCount > 0 && !purchasePending && (inputFlags & 0x104) != 0)
	    {
	    		if((inputFlags & 4) != 0)
	    		{
		            menuCursor--;
		            if (menuCursor <= 0) {
		               menuCursor = itemCount;
		            }
	    		}else{
	    			menuCursor = (byte)(menuCursor % itemCount + 1);
	    		}
	    }
	
		if(((purchasePending && refusalTextId < 0) | (screenMode == 13)) && (inputFlags & 0x50) != 0)
		{
			if((inputFlags & 0x10) != 0){
				confirmChoice--;
				if (confirmChoice < 0) {
					confirmChoice = 1;
				}
			}
			else 
			{
				confirmChoice = (byte)((confirmChoice + 1) % 2);
			}
		}
	 	
        if((inputFlags & 0x2000) != 0)
        {
            hudDirty = true;
            refusalTextId = -1;
            
    		if(screenMode != 6 
    				&& screenMode != 7
    				&& screenMode != 8)
    		{
    			handleCommand(argTable[(0xFF & itemOffsets[screenMode + 1]) - 2]);
    		}
    		else 
    		{
    			tick=0;
    			if(screenPage < screenPageCount - 1)
				 {
				 screenPage++;
				 }else if(endingPhase == 2)
				 {
					 handleCommand(46);
					 endingPhase = 0;
					 
					 resetKeys();
				 }
    		}
            
        }
        
        if((inputFlags & 0x1000) != 0)
        {
            hudDirty = true;
            if(endingPhase != 2)
            {
	            if((inputFlags & 0x10) == 0)
	            {
		            screenPage = 0;
	            }
	            if(screenPage == 0)
	            {
	               handleCommand(argTable[(0xFF & itemOffsets[screenMode + 1]) - 1]);
	            }
	            else
	            if(screenPage > 0)
	            {
	            	tick=0;
	            	screenPage--;
	            }
            }
        }
   		
        if(refusalTextId < 0 && (inputFlags & 0x20) != 0)
        {
            handleCommand(argTable[menuCursor + (0xFF & itemOffsets[screenMode])]);
        }
	}
	
	private static void handleCommand( int command )
	{
		// Empty command.
		if ( (command & 0xffff) == 0x0000 )
			return;
		
		int command16 = command & 0xFFFF;
		
		// A break to done ends in playSong(-1); a break to resumeSave first tries to continue a saved game.
		done:
		{
			resumeSave:
			{
				// A plain break, used by 0x2f and 0x30, goes on to the screenMode switch. break
				// resumeSave skips that switch.
				switch( command16 )
				{
				case 0x0001:
					if( screenMode != 6 && screenMode != 7 )
					{
						pushState();
						setState( (byte)0x01, (byte)0x02 );
						break done;
					}
					if( endingPhase != 2 )
					{
						popState();
					}
					break done;
				
				case 0x0002:
					try
					{
						// Any record counts as a save, and the store is created when absent.
						// Exceptions are swallowed and fall to resumeSave, which opens the store
						// again.
						if( RecordStore.openRecordStore( "GLoftGANG", true ).getNumRecords() >= 1 )
						{
							pushState();
							setState( (byte)0x02, (byte)0x02 );
							break done;
						}
						// With no records, the game is reset and persisted. resumeSave then
						// rechecks the store before continuing.
						resetState();
						persistState( true );
					}
					catch( Exception e )
					{
					}
					break resumeSave;
				
				case 0x0003:
					break resumeSave;
				
				case 0x0006:
					pageTextOffset = 0x00;
					screenPageCount = 0x0B;
					pushState();
					setState( (byte)0x06, (byte)0x01 );
					break done;
				
				case 0x0007:
					pageTextOffset = 0x0B;
					screenPageCount = 0x02;
					pushState();
					if( gamePaused )
					{
						setState( (byte)0x08, (byte)0x01 );
						break done;
					}
					setState( (byte)0x07, (byte)0x01 );
					break done;
				
				case 0x0008:
					pushState();
					setState( (byte)0x00, (byte)0x02 );
					break done;
				
				case 0x0009:
					tick = 0;
					// command16 is 9 here, so this toggles checkedFlags[0], which playSong
					// requires before starting anything.
					checkedFlags[ command16 - 9 ] = !checkedFlags[ command16 - 9 ];
					if( !checkedFlags[0] )
					{
						stopSong();
					}
					// On other levels, turning music on starts nothing, because playSong(-1) does
					// nothing.
					if( screenMode != 4 && screenMode != 5 && screenMode != 14 && screenMode != 15 )
					{
						break done;
					}
					playSong( 0 );
					return;
				
				case 0x000c:
				case 0x002e:
					popState();
					
					if( gameState == 0x08 )
					{
						hudDirty = true;
						purchasePending = false;
						refusalTextId = -1;
						
						// This reads tick before it is reset to baseTick below, so the order
						// matters.
						messageStartTick = tick - 27;
						
						lastTileX = -1;
						lastTileY = -1;
						
						tick = baseTick;
						
						gamePaused = false;
						previousKeys = 0;
						inputFlags = 0;
						heldKeys = 0;
					}
					break done;
				
				case 0x000d:
					pushState();
					// Both products must be non-zero, or the division throws. For 64 columns of 16
					// pixels, 32768 / 1024 = 32. The cap applies once the product is below 128.
					scaleX = 32768 / ( mapCols * floorSize );
					scaleY = 30208 / ( mapRows * floorH );
					if( scaleX > 256 )
					{
						scaleX = 256;
					}
					if( scaleY > 256 )
					{
						scaleY = 256;
					}
					tick = 0;
					gameState = 0x04;
					break done;
				
				case 0x000e:
					if( levelIndex >= 0 && statusText != null )
					{
						pushState();
						setState( (byte)0x09, (byte)0x01 );
					}
					break done;
				
				case 0x0010:
				case 0x0011:
				case 0x0012:
				case 0x0013:
				case 0x0014:
					// A purchase takes two calls. The first validates and sets purchasePending. The second
					// applies the item and charges shopPrices[menuCursor - 1] * 100, unless confirmChoice
					// is 0x01, which cancels.
					if( purchasePending )
					{
						if( confirmChoice == 0x01 )
						{
							purchasePending = false;
							break done;
						}
						
						if( command16 == 0x0010 )
						{
							// unitData has 37 bytes per player, so playerIndex 2 uses byte 103.
							// The value 100 is what the first-call check treats as full.
							unitData[ 29 + playerIndex * 37 ] = 100;
						}
						
						if( command16 == 0x0011 )
						{
							--wantedLevel;
						}
						
						if( command16 == 0x0012 )
						{
							// Each entry packs a count in the high 16 bits and gameConfig in the
							// low 16. A purchase adds 4 * gameConfig up to 50 * gameConfig. With
							// gameConfig[14] = 3 and count 140, min(152, 150) = 150 is stored as
							// 150 << 16 | 3.
							if( ( ammoCounts[2] >> 16 & 0xFFFF ) >= 50 * gameConfig[14] )
							{
								refusalTextId = 37;
								// Returning here skips the charge and leaves purchasePending set.
								return;
							}
							ammoCounts[2] = (Math.min((ammoCounts[2] >> 16) + 4 * gameConfig[14], 50 * gameConfig[14]) << 16);
							ammoCounts[2] &= 0xFFFF0000;
							ammoCounts[2] += gameConfig[14];
						}
						
						if( command16 == 0x0013 )
						{
							if( ( ammoCounts[3] >> 16 & 0xFFFF ) >= 50 * gameConfig[15] )
							{
								refusalTextId = 37;
								return;
							}
							ammoCounts[3] = (Math.min((ammoCounts[3] >> 16) + 4 * gameConfig[15], 50 * gameConfig[15]) << 16);
							ammoCounts[3] &= 0xFFFF0000;
							ammoCounts[3] += gameConfig[15];
						}
						
						if( command16 == 0x0014 )
						{
							if( ( ammoCounts[5] >> 16 & 0xFFFF ) >= 50 * gameConfig[17] )
							{
								refusalTextId = 37;
								return;
							}
							ammoCounts[5] = (Math.min((ammoCounts[5] >> 16) + 4 * gameConfig[17], 50 * gameConfig[17]) << 16);
							ammoCounts[5] &= 0xFFFF0000;
							ammoCounts[5] += gameConfig[17];
						}
						
						// menuCursor must be 1 to 5. For example, menuCursor 2 charges 25 * 100 =
						// 2500.
						money -= shopPrices[ menuCursor - 1 ] * 100;
						purchasePending = false;
						break done;
					}
					
					if( command16 == 0x0010
					 && unitData[ 29 + playerIndex * 37 ] >= 100 )
					{
						refusalTextId = 35;
						return;
					}
					if( command16 == 0x0011
					 && wantedLevel < 1 )
					{
						refusalTextId = 36;
						return;
					}
					if( money < shopPrices[ menuCursor - 1 ] * 100 )
					{
						refusalTextId = 34;
						break done;
					}
					
					refusalTextId = -1;
					purchasePending = true;
					confirmChoice = 0x00;
					tick = 0;
					resetKeys();
					break done;
				
				case 0x002f:
					break;
				
				case 0x0030:
					switch( screenMode )
					{
					case 0:
						try
						{
							if( RecordStore.openRecordStore( "GLoftGANG", true ).getNumRecords() >= 1 )
							{
								persistState( true );
							}
						}
						catch( Exception e )
						{
						}
						stopSong();
						gameState = 0x0B;
						return;
					
					case 1:
						persistState( true );
						
						// Memory is compared in kilobytes, so this collects whenever less than
						// 40000 KB is free.
						if( ( Runtime.getRuntime().freeMemory() / 1024L ) < 40000L )
						{
							System.gc();
						}
						
						gamePaused = false;
						
						stackTop = -1;
						
						try
						{
							if( RecordStore.openRecordStore( "GLoftGANG", true ).getNumRecords() >= 1 )
							{
								if( GameData.hasProgress )
								{
									setState( (byte)0x0f, (byte)0x02 );
								}
								else
								{
									setState( (byte)0x05, (byte)0x02 );
								}
							}
							else if( GameData.hasProgress )
							{
								setState( (byte)0x0e, (byte)0x01 );
							}
							else
							{
								setState( (byte)0x04, (byte)0x01 );
							}
						}
						catch( Exception exc )
						{
						}
						
						// Free memory before loading new graphics
						releaseAllUnits();
						// These releases run before Image.createImage so the background has room.
						// If loading fails, backgroundImage keeps its previous value.
						clearState();
						freeDrawLists();
						unloadMap();
						unloadTiles();
						releaseBackBuffer();
						System.gc();
						
						try
						{
							backgroundImage = Image.createImage( "/mb" );
						}
						catch( Exception exc )
						{
						}
						
						loadMidiSongs();
						playSong( 0 );
						return;
					
					case 2:
						resetState();
						persistState( true );
						// Re-entering with 0x0003 goes straight to the saved-game check.
						handleCommand( 0x0003 );
						return;
					
					default:
						break;
					}
					break;
				
				case 0x0036:
					// argTable holds bytes, so a negative entry sign-extends and its low 16 bits
					// land in 0xFF80–0xFFFF, which reach the default case. An entry of 0x36
					// re-enters this case.
					handleCommand( argTable[ menuCursor + ( itemOffsets[ screenMode ] & 0xFF ) ] );
					break done;
				
				default:
					break done;
				}
				
				// Commands 0x2f and 0x30
				switch( screenMode )
				{
				case 0:
				case 1:
				case 2:
					popState();
					return;
				
				case 3:
					checkedFlags[0] = command16 == 0x0030;
					playSong( 0 );
					gameState = 0x01;
					startTime = System.currentTimeMillis();
					break;
				
				default:
					setState( (byte)0x04, (byte)0x01 );
					break;
				}
				break done;
			}
			
			// Continue from the saved game, if there is one
			try
			{
				if( RecordStore.openRecordStore( "GLoftGANG", true ).getNumRecords() >= 1 )
				{
					tick = 0;
					gameState = 0x03;
					persistState( false );
					return;
				}
			}
			catch( Exception e )
			{
			}
		}
		
		// playSong returns at once for a negative index, so the current song is left as it is.
		playSong( -1 );
	}
	
	/**
	 * The format is a little-endian 16-bit count, that many little-endian 32-bit offsets, then the
	 * entries back to back. Offsets {0, 500, 1200} give two entries of 500 and 700 bytes, with the
	 * last offset only marking the end.
	 */
	private static boolean loadTrack(String trackDataPath) {
		clearTrackData();

		try {
			InputStream in;
			// Any failure, including a missing resource, returns false and leaves the fields as
			// far as they got.
			trackCount = (in = "a".getClass().getResourceAsStream(trackDataPath)).read() & 0xFF;
			trackCount += (in.read() & 0xFF) << 8;
			trackOffsets = new int[trackCount];
			for (int i = 0; i < trackCount; ++i) {
				trackOffsets[i] = (in.read() & 0xFF);
				trackOffsets[i] = trackOffsets[i] + ((in.read() & 0xFF) << 8);
				trackOffsets[i] = trackOffsets[i] + ((in.read() & 0xFF) << 16);
				trackOffsets[i] = trackOffsets[i] + ((in.read() & 0xFF) << 24);
			}

			trackData = new byte[trackCount][];
			for (int j = 0; j < trackCount - 1; ++j) {
				final int size;
				// Entries are read in sequence without seeking, so only offset differences matter.
				// A size of zero or less leaves the entry null and consumes nothing.
				if ((size = trackOffsets[j + 1] - trackOffsets[j]) > 0) {
					trackData[j] = new byte[size];
					new DataInputStream(in).readFully(trackData[j]);
				}
			}
			in.close();
			System.gc();
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	private static void clearTrackData() {
		trackCount = 0;
		trackOffsets = null;
		trackData = null;
		System.gc();
	}

	private static void loadMidiSongs() {
		loadTrack("/s");

		try {
			// Only track 0 is kept, and only while slot 0 is empty. The slot keeps its reference
			// after clearTrackData drops trackData.
			if (GameCanvas.musicData == null) {
				GameCanvas.musicData = new byte[1][];
			}

			for (int i = 0; i < 1; i++) {
				if (GameCanvas.musicData[0] == null) {
					GameCanvas.musicData[0] = GameCanvas.trackData[0];
				}
			}
		} catch (Exception ex) {
		}

		clearTrackData();
	}

	static private void playSong(int songIndex) {
		try {
			// Only index 0 plays, and only while checkedFlags[0] is true.
			if (!checkedFlags[0x00] || songIndex < 0 || songIndex >= 1 || GameCanvas.musicData[songIndex] == null) {
				return;
			}
			if (currentSong > -1 && soundParams[songIndex][1] < soundParams[currentSong][1]) {
				return;
			}
			stopSong();
			currentSong = songIndex;
			GameCanvas.music = Manager
					.createPlayer((new ByteArrayInputStream(GameCanvas.musicData[songIndex])), "audio/midi");
			GameCanvas.music.start();
		} catch (Exception ex) {
			System.out.println("SOUND ERROR: SoundPlay(" + songIndex + "); --->" + ex);
		}
	}

	static private void stopSong() {
		try {
			if (currentSong > -1 && currentSong < 1) {
				if (GameCanvas.musicData != null) {
					if (GameCanvas.musicData[currentSong] != null && GameCanvas.music != null) {
						GameCanvas.music.close();
						GameCanvas.music = null;
					}
				}
			}
			currentSong = -1;
		} catch (Exception ex) {
			System.out.println("SOUND ERROR: StopSound(); --->" + ex);
		}
	}
	
	static private void drawSpriteFrame( short spriteId, int animId, int animFrame, int parentX, int parentY, int parentF )
	{
		// Entry of this frame within the sprite's animation data
		int listIndex = sumAnimLengths( spriteId, animId ) + animFrame;
		// Frame ids take ten bits. The first half of groupRefs holds the low eight, and the second
		// half holds flags whose 0xC0 bits become bits 8–9. Low byte 0x05 with flags 0x40 gives
		// 0x105 = 261.
		int frameId = groupRefs[spriteId][listIndex] & 0xFF;
		
		// The upper two bits of the frame id are stored with the flags
		frameId |= ( groupRefs[ spriteId ][ listIndex + ( groupRefs[ spriteId ].length >> 1 ) ] & 0xC0 ) << 2;
		
		// & binds tighter than ^, so only the low four flag bits are XORed into the parent
		// transform.
		drawSpriteParts( spriteId, frameId, parentX, parentY, parentF ^ groupRefs[ spriteId ][listIndex + ( groupRefs[ spriteId ].length >> 1 ) ] & 0x0F );
	}
	
	static private void drawSpriteParts( short spriteId, int frameId, int parentX, int parentY, int parentF )
	{
		int partCount = spriteFrameModules[ spriteId ][ frameId ] & 0xFF;
		
		for( int i = 0; i < partCount; i++ )
			drawSpriteModule( spriteId, frameId, i, parentX, parentY, parentF );
	}
	
	static private void drawSpriteModule( short spriteId, int frameId, int iParts, int parentX, int parentY, int parentF )
	{
		int offset = sumFrameSizes( spriteId, frameId ) + iParts;
		// frameParts is four planes of len bytes each: module ids, x offsets, y offsets, then
		// flags. The offsets are signed bytes.
		int len = frameParts[ spriteId ].length >> 2;
		int flags = frameParts[ spriteId ][ offset + ( len << 1 ) + len ] & 0xFF;
		int moduleId = ( frameParts[ spriteId ][ offset ] & 0xFF ) | ( ( flags & 0xC0 ) << 2 );
		int partX = 0;
		
		int cW = 0;
		int cH = 0;
		
		// Flag 0x10 marks a nested frame instead of a module
		if( ( flags & 0x10 ) == 0 )
		{
			cW = spriteWidths[ spriteId ][ moduleId ] & 0xFF;
			cH = spriteHeights[ spriteId ][ moduleId ] & 0xFF;
		}
		
		// Mirroring subtracts the offset and the part's own width: parentX 100, offset 4 and width
		// 10 give 86. Nested frames use width 0 here.
		if( ( parentF & 0x01 ) != 0 )
			partX = parentX - ( frameParts[ spriteId ][ offset + len ] + cW );
		else
			partX = parentX + frameParts[ spriteId ][ offset + len ];
		
		int partY = 0;
		
		if( ( parentF & 0x02 ) != 0 )
			partY = parentY - ( frameParts[ spriteId ][ offset + ( len << 1 ) ] + cH );
		else
			partY = parentY + frameParts[ spriteId ][ offset + ( len << 1 ) ];
		
		// Nested frames pass on all four transform bits, while a module takes only the two flip
		// bits.
		if( ( flags & 0x10 ) != 0 )
			drawSpriteParts( spriteId, moduleId, partX, partY, parentF ^ flags & 0x0F );
		else
			drawPiece( spriteId, moduleId, partX, partY, parentF ^ flags & 0x03 );
	}
	
	static private void drawPiece( short spriteId, int module, int px, int py, int transform )
	{
		// A non-negative spriteRemap value remaps the module through that moduleRemap row.
		// loadSprite sets -1, meaning no remap.
		if( spriteRemap[ spriteId ] >= 0 )
			module = moduleRemap[ spriteRemap[ spriteId ] ][ module ] & 0xFF;
		
		int index = spriteOffsets[ spriteId ][ module ] & 0xFFFF;
		
		// A module with five bytes of data is a filled rectangle
		if( ( spriteOffsets[ spriteId ][ module + 1 ] & 0xFFFF ) - index == 5 )
		{
			// Pre-increment skips the first of the five bytes. The next three are blue, green and
			// red.
			int b = cellData[ spriteId ][ ++index ] & 0xFF;
			int g = cellData[ spriteId ][ ++index ] & 0xFF;
			int r = cellData[ spriteId ][ ++index ] & 0xFF;
			
			graphics.setColor( r, g, b );
			graphics.fillRect( px, py, spriteWidths[ spriteId ][ module ] & 0xFF, spriteHeights[ spriteId ][ module ] & 0xFF );
			return;
		}
		
		try
		{
			byte palette = currentPalette;
			
			// While another palette is active, sprite 3 modules above 34 draw with palette 0.
			if( spriteId == 3
			 && currentPalette > 0
			 && module > 34 )
			{
				palette = 0;
			}
			
			
			graphics.drawImage( cachedImages[ spriteId ][ palette ][ module ][ transform ], px, py, 0 );
		}
		catch( Exception e )
		{
			System.out.println("Err spriteId "+spriteId+" _cur_pal: "+currentPalette+" module: "+module+" flags: "+transform);
		}
	}
	
	static private byte[] decodePixels( short spriteId, int module )
	{
		int dataPos = 0;
		int totalW = spriteWidths[ spriteId ][ module ] & 0xFF;
		int totalH = spriteHeights[ spriteId ][ module ] & 0xFF;
		byte cSpriteData[] = cellData[ spriteId ];
		int sliceStart = spriteOffsets[spriteId][module] & 0xFFFF;
		int pixelCount = totalW * totalH;
		
		// Run-length decoding: low bits are the palette index, high bits the run length
		while( dataPos < pixelCount )
		{
			int sliceDataIndex = cSpriteData[ sliceStart++ ] & 0xFF;
			int pixelIndex = sliceDataIndex & runIndexMasks[ spriteId ];
			sliceDataIndex >>= runLengthShifts[ spriteId ];
			
			// The high bits hold the run length minus one, since the post-decrement test writes
			// count + 1 pixels. With 16 colours (shift 4), byte 0x23 gives index 3 three times.
			while( sliceDataIndex-- >= 0 )
				decodedFrame[ dataPos++ ] = (byte) pixelIndex;
		}
		
		// This is the shared decodedFrame, overwritten by the next call. It must hold at least
		// totalW * totalH bytes.
		return decodedFrame;
	}
	
	static private void loadSprite( short spriteId, byte source[] )
	{
		if( mapVisible )
			return;
		
		int pos = 0;
		
		// Modules
		short moduleCount = (short) ( ( source[ pos++ ] & 0xFF ) + ( ( source[ pos++ ] & 0xFF ) << 0x08 ) );
		
		moduleCounts[ spriteId ] = moduleCount;
		
		if( moduleCount > 0 )
		{
			spriteWidths[ spriteId ] = new byte[ moduleCount ];
			spriteHeights[ spriteId ] = new byte[ moduleCount ];
			
			System.arraycopy( source, 2, spriteWidths[ spriteId ], 0, moduleCount );
			System.arraycopy( source, 2 + moduleCount, spriteHeights[ spriteId ], 0, moduleCount );
			
			pos = 2 + 2 * moduleCount;
		}
		
		// Frame modules, four bytes each
		int partCount = ( source[ pos++ ] & 0xFF ) + ( ( source[ pos++ ] & 0xFF ) << 0x08 );
		
		if( partCount > 0 )
		{
			frameParts[ spriteId ] = new byte[ ( partCount << 2 ) ];
			
			System.arraycopy( source, pos, frameParts[ spriteId ], 0, ( partCount << 2 ) );
			pos += ( partCount << 2 );
		}
		
		// Frames
		int frameCount = ( source[ pos++ ] & 0xFF ) + ( ( source[ pos++ ] & 0xFF ) << 0x08 );
		
		if( frameCount > 0 )
		{
			spriteFrameModules[ spriteId ] = new byte[ frameCount ];
			
			System.arraycopy( source, pos, spriteFrameModules[ spriteId ], 0, frameCount );
			pos += frameCount;
		}
		
		// Animation frames, two bytes each
		int animFrameCount = ( source[ pos++ ] & 0xFF ) + ( ( source[ pos++ ] & 0xFF ) << 0x08 );
		
		if( animFrameCount > 0 )
		{
			groupRefs[ spriteId ] = new byte[ ( animFrameCount << 1 ) ];
			
			System.arraycopy( source, pos, groupRefs[ spriteId ], 0, ( animFrameCount << 1 ) );
			pos += ( animFrameCount << 1 );
		}
		
		// Animations
		int animCount = ( source[ pos++ ] & 0xFF ) + ( ( source[ pos++ ] & 0xFF ) << 0x08 );
		
		if( animCount > 0 )
		{
			animFrames[ spriteId ] = new byte[ animCount ];
			System.arraycopy( source, pos, animFrames[ spriteId ], 0, animCount );
			pos+=animCount;
		}
		
		// Palettes
		paletteCount[ spriteId ] = source[ pos++ ];
		int paletteSize = source[ pos++ ] & 0xFF;
		{
			short temp;
			// At most four palettes fit.
			spritePalettes[ spriteId ] = new int[ 4 ][ ];
			
			for( int i = 0; i < paletteCount[ spriteId ]; i++ )
			{
				spritePalettes[ spriteId ][i] = new int[paletteSize];
				
				for( int ii = 0; ii < paletteSize; ii++ )
				{
					temp = (short)
					( ( source[ pos++ ] & 0xFF )
					| ( ( source[ pos++ ] & 0xFF ) << 8 )
					);
					
					if( ( temp & 0xF000 ) != 0xF000 )
						hasAlpha[ spriteId ] = true;
					
					// Expand ARGB4444 to ARGB8888
					spritePalettes[ spriteId ][ i ][ ii ] = ( temp & 0xF000 ) << 16
																							| ( temp & 0xF000 ) << 12
																							| ( temp & 0x0F00 ) << 12
																							| ( temp & 0x0F00 ) << 8
																							| ( temp & 0x00F0 ) << 8
																							| ( temp & 0x00F0 ) << 4
																							| ( temp & 0x000F ) << 4
																							| ( temp & 0x000F );
				}
			}
		}
		pos+=2;
		
		// Bits needed to hold a palette index
		{
			int maskSize = paletteSize - 1;
			// 16 colours give mask 15 and shift 4, and 5 colours give mask 7 and shift 3.
			// paletteSize must be at least 1, because with 0 maskSize starts at -1 and never
			// shifts to zero.
			for( indexMasks[ spriteId ] = 1, indexBits[ spriteId ] = 0, runIndexMasks[ spriteId ] = 1, runLengthShifts[ spriteId ] = 0; maskSize != 0; maskSize >>= 1, indexMasks[ spriteId ] <<= 1, ++indexBits[ spriteId ], runIndexMasks[ spriteId ] <<= 1, ++runLengthShifts[ spriteId ] );
			indexMasks[ spriteId ]--;
			runIndexMasks[ spriteId ]--;
		}
		
		if( moduleCount > 0 )
		{
			if( spriteId == 2 )
			{
				flipUsage[spriteId] = buildFlipUsage(spriteId);
				
				for( int i = 0; i < tileCells.length; i++ )
				{
					int index = tileCells[ i ] & 0xFF;
					
					if( index < frameCount )
						markFlipUsage( spriteId, index, ( tileFlips[ i / 4 ] >>> ( 3 - ( i % 4 ) ) * 2 ) & 0x03, flipUsage[ spriteId ] );
				}
			}
			else
			{
				flipUsage[spriteId] = buildFlipUsage(spriteId);
			}
			
			// The extra entry holds the total, so a module's size is the next offset minus its
			// own, as drawPiece relies on.
			spriteOffsets[ spriteId ] = new short[ moduleCount + 1 ];
			
			// Offsets of each module's data within cellData
			int totalFrameCellDataSize = 0;
			int i, ii;
			for( i = pos, ii = 0; ii < moduleCount; ii++ )
			{
				int cSize = ( source[ i++ ] & 0xFF ) + ( ( source[ i++ ] & 0xFF ) << 8 );
				
				// Offsets are stored as shorts and read with & 0xFFFF, which allows totals up to
				// 65535.
				spriteOffsets[ spriteId ][ ii ] = (short) totalFrameCellDataSize;
				
				i += cSize;
				totalFrameCellDataSize += cSize;
			}
			
			spriteOffsets[ spriteId ][ ii ] = (short) totalFrameCellDataSize;
			
			cellData[ spriteId ] = new byte[ totalFrameCellDataSize ];
			
			// Copy each module's data into place
			for( i = pos, ii = 0; ii < moduleCount; ii++ )
			{
				int cSize = ( source[ i++ ] & 0xFF ) + ( ( source[ i++ ] & 0xFF ) << 8 );
				System.arraycopy( source, i, cellData[ spriteId ], spriteOffsets[ spriteId ][ ii ] & 0xFFFF, cSize );
				
				i += cSize;
			}
		}
		
		spriteRemap[ spriteId] = -1;
		buildImages( spriteId, 0, -1 );
		clearPalettes( spriteId );
	}
	
	/**
	 * This sums the module counts of earlier frames to give the frame's start in frameParts.
	 * frameId equal to the length gives the total, and a larger value returns -1.
	 */
	private static int sumFrameSizes( int spriteId, int frameId )
	{
		if( frameId > spriteFrameModules[ spriteId ].length )
			return -1;
		
		int sum = 0;
		
		for( int i = 0; i < frameId; i++ )
			sum += spriteFrameModules[ spriteId ][ i ];
		
		return sum;
	}
	
	private static int sumAnimLengths( int spriteId, int animId )
	{
		if( animId > animFrames[ spriteId ].length )
			return -1;
		
		int sum = 0;
		
		for( int i = 0; i < animId; i++ )
			sum += animFrames[ spriteId ][ i ];
		
		return sum;
	}
	
	/** Appends the bytes to the output buffer. */
	static private void writeBytes( byte[] data )
	{
		System.arraycopy( data, 0, outputBuffer, outputPos, data.length );
		outputPos += data.length;
	}
	
	/**
	 * The value is written big-endian, as PNG requires: 13 becomes 00 00 00 0D.
	 */
	static private void writeInt( int data )
	{
		outputBuffer[ outputPos++ ] = (byte) ( data >> 24 & 0xFF );
		outputBuffer[ outputPos++ ] = (byte) ( data >> 16 & 0xFF );
		outputBuffer[ outputPos++ ] = (byte) ( data >> 8 & 0xFF );
		outputBuffer[ outputPos++ ] = (byte) ( data & 0xFF );
	}
	
	static private void writeChunk( byte[] data, int len )
	{
		writeInt( len );
		
		// save pos for the crc32 section
		outputMark = outputPos;
		
		writeBytes( data );
	}
	
	/** Get the CRC32 of the current chunk */
	static private void writeCrc()
	{
		// Call this only after the chunk data is written, since the CRC spans up to the current
		// end.
		writeInt( crc32( outputBuffer, outputMark, outputPos - outputMark, 0 ) );
	}

    // CRC-32 over data[offset .. offset + length), continuing from crc
    private static int crc32(byte[] data, int offset, int length, int crc) {
        // The register is complemented on entry and on return, so the returned value can be passed
        // back in as crc to continue over more data; starting from 0 gives the plain CRC-32.
        int out = ~crc;
        while (true) {
            int in = length;
            length = in - 1;
            if (in == 0) {
                return ~out;
            }
            out = (crcTable[(out ^ data[offset++]) & 255] ^ (out >>> 8));
        }
    }

    // Adler-32 checksum as used by the zlib stream of the PNG data chunk
    private static long adler32(long s, byte[] b, int off, int len) {
        long a = s & 65535;
        long a2 = (s >> 16) & 65535;
        while (len > 0) {
            // Both sums are reduced modulo 65521 at least every 5552 bytes, the block size zlib
            // uses so the sums stay small.
            int tlen = len < 5552 ? len : 5552;
            len -= tlen;
            while (true) {
                int in = tlen;
                tlen--;
                if (in <= 0) {
                    break;
                }
                a += b[off++] & 255;
                a2 += a;
            }
            a %= 65521;
            a2 %= 65521;
        }
        return (a2 << 16) | a;
    }

    // Builds an indexed-colour PNG for one module. When the palette chunks were
    // written by an earlier call, they are skipped and left in the buffer as they are.
    private static Image createModuleImage(short seq, int palette, int module, byte[] pixels, int imageWidth, int imageHeight, boolean reusePalette, int flip) {
        int width = spriteWidths[seq][module] & 255;
        int height = spriteHeights[seq][module] & 255;
        chunkCount = 0;
        if (imageWidth == 0 || imageHeight == 0) {
            return null;
        }
        outputPos = 0;
        writeBytes(pngSignature);
        writeChunk(ihdrType, 13);
        writeInt(imageWidth);
        writeInt(imageHeight);
        writeBytes(IHDR_PALETTE_TAIL);
        writeCrc();
        if (!reusePalette) {
            writeChunk(plteType, 3 * spritePalettes[seq][palette].length);
            for (int b = 0; b < spritePalettes[seq][palette].length; b++) {
                int c = spritePalettes[seq][palette][b];
                outputBuffer[outputPos++] = (byte) ((c & 16711680) >>> 16);
                outputBuffer[outputPos++] = (byte) ((c & 65280) >>> 8);
                outputBuffer[outputPos++] = (byte) (c & 255);
            }
            writeCrc();
            if (hasAlpha[seq]) {
                writeChunk(trnsType, spritePalettes[seq][palette].length);
                for (int b = 0; b < spritePalettes[seq][palette].length; b++) {
                    outputBuffer[outputPos++] = (byte) ((spritePalettes[seq][palette][b] & -16777216) >>> 24);
                }
                writeCrc();
            }
        } else {
            // Skips the PLTE chunk (4 length, 4 type and 4 CRC bytes plus 3 per colour) and the
            // tRNS chunk (12 bytes plus 1 per colour). This relies on the previous call having
            // left the same palette at the same offsets, which holds because the header before
            // them always has the same length.
            outputPos += 12 + 3 * spritePalettes[seq][palette].length;
            if (hasAlpha[seq]) {
                outputPos += 12 + spritePalettes[seq][palette].length;
            }
            // chunkCount is advanced as if the skipped chunks had been written.
            chunkCount++;
            chunkCount++;
        }
        // one filter byte per row plus the row pixels
        int size = imageWidth * imageHeight + imageHeight;
        // The length covers the 3 bytes from ZLIB_HEADER, 4 stored-block length bytes, the pixel
        // data and the 4-byte Adler-32, hence size + 11. A 3x2 frame gives size 8 and a chunk
        // length of 19.
        writeChunk(dataChunkType, size + 11);
        System.arraycopy(ZLIB_HEADER, 0, outputBuffer, outputPos, 3);
        outputPos += 3;
        // The stored block length is written low byte first and then repeated as its one's
        // complement. Only 16 bits are written, so imageWidth * imageHeight + imageHeight must not
        // exceed 65535.
        outputBuffer[outputPos++] = (byte) (size & 255);
        outputBuffer[outputPos++] = (byte) ((size & 65280) >> 8);
        outputBuffer[outputPos++] = (byte) (255 & (~size));
        outputBuffer[outputPos++] = (byte) ((65280 & (~size)) >> 8);
        int dataStart = outputPos;
        // This skips the filter byte of the first row; each row is imageWidth + 1 bytes long.
        outputPos++;
        int offset = outputPos;
        // bit 0 mirrors horizontally, bit 1 flips vertically
        switch (flip & 3) {
            case 0:
                for (int y = 0; y < height; y++) {
                    System.arraycopy(pixels, 0 + (width * y), outputBuffer, offset, width);
                    offset += imageWidth + 1;
                }
                break;
            case 1:
                for (int y = 0; y < height; y++) {
                    // Each row is read from its last pixel backwards, which mirrors it
                    // horizontally.
                    int srcIndex = 0 + (width * (y + 1));
                    for (int x = 0; x < width; x++) {
                        outputBuffer[offset + x] = pixels[--srcIndex];
                    }
                    offset += imageWidth + 1;
                }
                break;
            case 2:
                for (int y = 0; y < height; y++) {
                    System.arraycopy(pixels, 0 + (width * ((height - y) - 1)), outputBuffer, offset, width);
                    offset += imageWidth + 1;
                }
                break;
            case 3:
                for (int y = 0; y < height; y++) {
                    // This starts at the end of the last row and reads backwards, so both axes are
                    // flipped.
                    int srcIndex = 0 + (width * (height - y));
                    for (int x = 0; x < width; x++) {
                        outputBuffer[offset + x] = pixels[--srcIndex];
                    }
                    offset += imageWidth + 1;
                }
                break;
            default:
                break;
        }
        // Every row gets filter byte 0, so the pixel bytes go into the image unfiltered.
        for (int y = 0; y < imageHeight; y++) {
            outputBuffer[dataStart + (y * (imageWidth + 1))] = 0;
        }
        outputPos = dataStart + size;
        // Adler-32 starts at 1 and covers only the filter and pixel bytes.
        writeInt((int) adler32(1L, outputBuffer, dataStart, size));
        writeCrc();
        writeBytes(IEND_CHUNK);
        return Image.createImage(outputBuffer, 0, outputPos);
    }

    private static void buildImages(short seq, int first, int last) {
        if (moduleCounts[seq] == 0) {
            return;
        }
        // A last value of -1 means the range runs through the final module of the sequence.
        if (last == -1) {
            last = moduleCounts[seq] - 1;
        }
        if (cachedImages[seq] == null) {
            cachedImages[seq] = new Image[paletteCount[seq]][][];
        }
        byte savedPalette = currentPalette;
        for (int i = 0; i < paletteCount[seq]; i++) {
            // currentPalette carries the palette index while images are built and is put back
            // afterwards.
            currentPalette = (byte) i;
            if (cachedImages[seq][i] == null) {
                cachedImages[seq][i] = new Image[moduleCounts[seq]][];
            }
            boolean reusePalette = false;
            // For sequence 3, every palette after the first builds only up to module 34.
            if (seq == 3 && i > 0) {
                last = 34;
            }
            for (int module = first; module <= last; module++) {
                int width = spriteWidths[seq][module] & 255;
                int height = spriteHeights[seq][module] & 255;
                if (decodePixels(seq, module) != null) {
                    // Modules whose offset span is exactly 5 get no images and keep a null slot.
                    if ((spriteOffsets[seq][module + 1] & 0xFFFF) - (spriteOffsets[seq][module] & 0xFFFF) != 5) {
                        // highest flip variant in use decides the array size
                        int variantCount = 1;
                        int bit = 3;
                        while (true) {
                            if (bit < 0) {
                                break;
                            }
                            if ((flipUsage[seq][module] & (1 << bit)) != 0) {
                                // The array is sized by the highest flip bit set. For example,
                                // mask 0101 gives 3 slots, and slot 1 stays null.
                                variantCount = bit + 1;
                                break;
                            }
                            bit--;
                        }
                        cachedImages[seq][i][module] = new Image[variantCount];
                        for (int q = 0; q < 4; q++) {
                            if ((flipUsage[seq][module] & (1 << q)) != 0) {
                                cachedImages[seq][i][module][q] = createModuleImage(seq, i, module, decodedFrame, width, height, reusePalette, q);
                                // Every image after the first one for this palette reuses the
                                // palette chunks already in outputBuffer.
                                reusePalette = true;
                            }
                        }
                    } else {
                        continue;
                    }
                } else {
                    return;
                }
            }
        }
        currentPalette = savedPalette;
    }

    private static byte[] buildFlipUsage(short seq) {
        int frameCount;
        int animCount;
        byte[] map = new byte[moduleCounts[seq]];
        if (spriteFrameModules[seq] != null) {
            frameCount = spriteFrameModules[seq].length;
        } else {
            frameCount = 0;
        }
        if (animFrames[seq] != null) {
            animCount = animFrames[seq].length;
        } else {
            animCount = 0;
        }
        for (int i = 0; i < frameCount; i++) {
            markFlipUsage(seq, i, 0, map);
        }
        for (int anim = 0; anim < animCount; anim++) {
            int groupStart = sumAnimLengths(seq, anim);
            int groupCount = getGroupCount(seq, anim);
            for (int j = 0; j < groupCount; j++) {
                int refIndex = groupStart + j;
                int flags = groupRefs[seq][refIndex + (groupRefs[seq].length >> 1)] & 15;
                // A reference index is 10 bits wide: the low byte comes from the first half of
                // groupRefs and bits 8-9 come from the top two bits of a byte in the second half.
                markFlipUsage(seq, (groupRefs[seq][refIndex] & 255) | ((groupRefs[seq][refIndex + (groupRefs[seq].length >> 1)] & 192) << 2), flags, map);
            }
        }
        return map;
    }

    // Sets the flip bit for every module used by the given frame, following nested frames
    private static void markFlipUsage(short seq, int index, int parentF, byte[] map) {
        int first = sumFrameSizes(seq, index);
        int len = frameParts[seq].length >> 2;
        int partCount = getPartCount(seq, index);
        for (int i = 0; i < partCount; i++) {
            int offset = first + i;
            int flags = frameParts[seq][offset + (3 * len)] & 255;
            // frameParts is split into four equal quarters, and the last quarter holds the flags.
            // Bits 6-7 give bits 8-9 of the index, so low byte 0x12 with flags 0xC0 gives index
            // 0x312 (786). Bit 4 marks a nested part. Bits 0-2 are combined by XOR with the
            // caller's parentF value, so flips accumulate down the nesting.
            int moduleId = (frameParts[seq][offset] & 255) | ((flags & 192) << 2);
            if (((flags ^ parentF) & 16) == 0) {
                map[moduleId] = (byte) (map[moduleId] | (1 << ((flags ^ parentF) & 7)));
            } else {
                // The recursion has no depth limit, so parts must not refer to each other in a
                // cycle.
                markFlipUsage(seq, moduleId, parentF ^ flags & 15, map);
            }
        }
    }

    private static int getPartCount(short seq, int i) {
        return sumFrameSizes(seq, i + 1) - sumFrameSizes(seq, i);
    }

    private static int getGroupCount(short seq, int i) {
        return sumAnimLengths(seq, i + 1) - sumAnimLengths(seq, i);
    }

    private static void clearPalettes(short seq) {
        spritePalettes[seq] = null;
    }

    // Draws the text with the font sprite; with measuringOnly set it only measures,
    // with wrapping set it breaks lines at spaces
    private static String layoutText(String text, int left, int top, int anchor) {
        int len = frameParts[0].length >> 2;
        int y = top - frameParts[0][2 * len];
        // Anchor bits follow Graphics: 8 RIGHT, 1 HCENTER, 32 BOTTOM, 2 VCENTER, so 43 covers all
        // of them. Any of these bits triggers a measuring pass first, which fills totalWidth
        // (width) and totalHeight.
        if ((anchor & 43) != 0) {
            measuringOnly = true;
            layoutText(text, 0, 0, 0);
            if ((anchor & 8) != 0) {
                left -= totalWidth;
            } else if ((anchor & 1) != 0) {
                left -= totalWidth >> 1;
            }
            if ((anchor & 32) != 0) {
                y -= totalHeight;
            } else if ((anchor & 2) != 0) {
                y -= totalHeight >> 1;
            }
            measuringOnly = false;
        }

        int startX = left;
        int startY = y;
        if (measuringOnly) {
            totalWidth = 0;
            totalHeight = spriteHeights[0][0];
        }
        int x = startX;
        int lineY = startY;
        // A negative lineStart or lineEnd means the whole text is laid out.
        int begin = lineStart >= 0 ? lineStart : 0;
        int end = lineEnd >= 0 ? lineEnd : text.length();
        for (int k = begin; k < end; k++) {
            char ch = text.charAt(k);
            if (ch > ' ') {
                // charToIndex is indexed by the character code, so every printable character must
                // be below its length.
                int glyph = charToIndex[ch] & 255;
                int module = frameParts[0][glyph] & 255;
                if (!(measuringOnly || wrapping)) {
                    drawSpriteModule((short) 0, 0, glyph, x, lineY, 0);
                }
                // The advance is the glyph's module width minus its x offset plus the font
                // spacing, less 1 unless wideSpacing is set.
                x += (spriteWidths[0][module] - frameParts[0][glyph + len]) + frameParts[0][len] - (wideSpacing ? 0 : 1);
                if (wrapping) {
                    if (x >= startX + wrapWidth) {
                        // When the line overflows, the last space recorded in
                        // pageBreaks[pageCount] becomes a newline and layout resumes just after
                        // it.
                        text = new StringBuffer().append(text.substring(0, pageBreaks[pageCount])).append("\n").append(text.substring(pageBreaks[pageCount] + 1, text.length())).toString();
                        x = startX;
                        lineY += 0 + spriteHeights[0][0];
                        k = pageBreaks[pageCount];
                    }
                    if (lineY >= startY + wrapHeight) {
                        pageBreaks[pageCount] = (short) (pageBreaks[pageCount] + 1);
                        pageCount++;
                        lineY = startY;
                    }
                }
            } else if (ch == ' ') {
                if (wrapping) {
                    // Records the latest break candidate for the current line.
                    pageBreaks[pageCount] = (short) k;
                }
                x += spriteWidths[0][0] + frameParts[0][len] + (wideSpacing ? 0 : -1);
            } else if (ch == '\n') {
                if (measuringOnly) {
                    if (x > totalWidth) {
                        totalWidth = (short) x;
                    }
                    totalHeight = (short) (totalHeight + 0 + spriteHeights[0][0]);
                }
                x = startX;
                lineY += 0 + spriteHeights[0][0];
            } else {
                // Character codes 1 to 3 reset currentPalette; any other control character is skipped
                // without advancing.
                switch (ch) {
                    case 1:
                        currentPalette = 0;
                        break;
                    case 2:
                        currentPalette = 0;
                        break;
                    case 3:
                        currentPalette = 0;
                        break;
                    default:
                        break;
                }
            }
        }
        pageBreaks[pageCount] = (short) text.length();
        if (measuringOnly) {
            if (x > totalWidth) {
                totalWidth = (short) x;
            }
            if (totalWidth > 0) {
                // Removes the spacing added after the last glyph from the measured width.
                totalWidth = (short) (totalWidth - frameParts[0][len]);
            }
        }
        return text;
    }

    private static String wrapText(String text, int x, int y, int width, int height) {
        wrapping = true;
        pageCount = 1;
        // Existing newlines become spaces so that only the width decides where lines break. The
        // call with anchor 0 draws nothing while wrapping is set and returns the text with the
        // inserted newlines.
        pageBreaks[0] = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\n') {
                StringBuffer prefix = new StringBuffer().append(text.substring(0, i)).append(" ");
                if (i < text.length() - 1) {
                    text = prefix.append(text.substring(i + 1, text.length())).toString();
                } else {
                    text = prefix.append("").toString();
                }
            }
        }
        wrapWidth = width;
        wrapHeight = height;
        String wrapped = layoutText(text, x, y, 0);
        wrapping = false;
        return wrapped;
    }

    private static void drawText(String text, int x, int y, int anchor) {
        int lineCount = 0;
        // This holds at most 99 newlines plus the end marker.
        int[] lineEnds = new int[100];
        for (int j = 0; j < text.length(); j++) {
            if (text.charAt(j) == '\n') {
                lineEnds[lineCount++] = j;
            }
        }
        lineEnds[lineCount++] = text.length();
        int lineHeight = lineGap + spriteHeights[0][0];
        if ((anchor & 32) != 0) {
            // The vertical anchor is applied to the whole block. For example, 3 lines with a pitch
            // of 12 moves bottom-anchored text up 24.
            y -= lineHeight * (lineCount - 1);
        } else if ((anchor & 2) != 0) {
            y -= (lineHeight * (lineCount - 1)) >> 1;
        }
        for (int j = 0; j < lineCount; j++) {
            lineStart = (short) (j > 0 ? lineEnds[j - 1] + 1 : 0);
            lineEnd = (short) lineEnds[j];
            layoutText(text, x, y + (j * lineHeight), anchor);
        }
        lineStart = -1;
        lineEnd = -1;
    }

    // Returns the n-th zero-separated string; "~" is replaced with the MIDlet version
    private static String loadString(int n) {
        if (n == -1) return "";
        int len = 0;
        int start = -1;
        int ln = 0;
        for (int i = 0; i < textBank.length; i++) {
            if (start == -1 && ln == n) start = i;
            if (ln == n + 1 || i == textBank.length - 1) {
                len = i - start;
                break;
            }
            if (textBank[i] == 0) ln++;
        }
        // The bytes are decoded with the platform default encoding.
        String s = new String(textBank, start, len);
        if (s.indexOf("~") != -1) {
            s = s.substring(0, s.indexOf("~")) + ((MIDlet) GLoftGANG.instance).getAppProperty("MIDlet-Version") + s.substring(s.indexOf("~") + 1, s.length());
        }
        return s;
    }

    private static void drawOptions(int left, int right) {
        currentPalette = 0;
        if (endingPhase != 2) {
            if (screenPage == screenPageCount - 1) {
                if (left == 45) {
                    left = 0;
                }
            }
        }
        if (endingPhase == 2) {
            right = 0;
        }
        if (refusalTextId > 0) {
            left = 0;
        }
        // Anchor 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT, which places the two soft-key labels in
        // the bottom corners.
        layoutText(loadString(left), 0, 129, 36);
        layoutText(loadString(right), 127, 129, 40);
    }

    public GameCanvas() {
        // Only the first canvas becomes the shown display and starts the game thread; any later
        // instance does neither.
        if (instance == null) {
            instance = this;
            Display.getDisplay(GLoftGANG.instance).setCurrent(this);
            setFullScreenMode(true);
            new Thread(this).start();
        }
    }

    public final void hideNotify() {
        // The tick is saved here so that showNotify can restore it in state 8.
        baseTick = tick;
    }

    public final void showNotify() {
        if (gameState == 0 || gameState == 3) {
            return;
        }
        if (exitRequested) {
            // While an exit is requested, resuming only refreshes the clock.
            lastTickTime = System.currentTimeMillis();
            return;
        }
        if (gameState == 8) {
            if (message[0] < 0 || (message[1] != 0 && message[1] != 2)) {
                gamePaused = true;
            }
        }
        if (gameState == 2) {
            hudDirty = true;
        }
        if (gameState == 1 || (gameState == 2 && (screenMode == 4 || screenMode == 5 || screenMode == 14 || screenMode == 15))) {
            playSong(0);
        }
        if ((gameState == 0 && tick >= 1 && splashImage != null)) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 128);
            graphics.drawImage(splashImage, 9, 50, 0);
        }
        if ((gameState == 0 && tick >= 1) || gameState == 3) {
            redrawProgress = true;
            setProgress(0);
            drawLoading();
        }
        if (gameState == 8) {
            tick = baseTick;
        } else {
            tick = 0;
        }
        if (screenMode <= 3) {
            menuCursor = 2;
        }
        previousKeys = 0;
        inputFlags = 0;
        heldKeys = 0;
        // Resetting frameTime keeps the time spent hidden out of the next frame's elapsed time.
        frameTime = System.currentTimeMillis();
    }

    private static void drawLoading() {
        graphics.setClip(0, 0, 128, 128);
        // The full screen is redrawn only on tick 1 when not busy, or when state 3 forces it.
        if ((tick == 1 && !busy) || (redrawProgress && gameState == 3)) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 128);
            layoutText(loadString(56), 64, 112 + (gameState == 3 ? 0 : -5), 17);
            if (gameState == 3) {
                drawText(wrapText(loadString(74), 2, 2, 120, 110), 64, 64, 3);
            }
        }
        graphics.setColor(8684676);
        graphics.drawRect(30, 120, 67, 5);
        // A forced redraw also restarts the bar from empty.
        if (redrawProgress) {
            loadProgress = 0;
        }
        // progress bar, 64 pixels at 100
        int barWidth = (loadProgress * 64) / 100;
        graphics.setColor(16754771);
        graphics.drawLine(64 - (barWidth >> 1), 122, 64 + (barWidth >> 1) - 1, 122);
        graphics.setColor(16730112);
        graphics.drawLine(64 - (barWidth >> 1), 123, 64 + (barWidth >> 1) - 1, 123);
        if (redrawProgress) {
            redrawProgress = false;
        }
    }

    private static void setProgress(int progressValue) {
        loadProgress = progressValue;
        // A collection is requested when free memory is below 40000 KB.
        if (Runtime.getRuntime().freeMemory() / 1024 < 40000) {
            System.gc();
        }
    }
	
	// *****************************************
	// Reads and expands the various layers
	// Layer 0 is stored in the node table (mapNodes), layers 1 to 6 in arrays of short arrays
	// *****************************************
	private static void loadLayers(byte[] inputBytes) {
		// Work table that temporarily holds the layer data
		short[][][] layerBuf = new short[7][][];
		// The byte stream is a run of groups, and each group's index is the loop counter. A group
		// starts with its total row count, then holds records of [layer, rows, columns] followed
		// by rows × columns little-endian shorts.
		int pos = 0;
		// Number of elements per row for each layer
		int[] rowStride = {
				-1, 3, 4, 3, 5, 2, 4
		};
		// One row is read into this buffer first, so a record may hold at most 11 columns.
		short[] rowBuf = new short[11];
		short layer = -1;
		short rowCount = -1;
		for (int mapTileNo = 0; pos < inputBytes.length; mapTileNo++) {
			// Number of rows in this group
			byte groupRows = inputBytes[pos++];
			
			// j advances by whole records, so the group's row count must equal the sum of its
			// records' row counts.
			for (int j = 0; j < groupRows; j += rowCount) {
				layer = (short) (inputBytes[pos++] & 0xFF);
				rowCount = (short) (inputBytes[pos++] & 0xFF);
				short colCount = (short) (inputBytes[pos++] & 0xFF);
				
				if (layer == 0) {
					if (mapNodes == null) mapNodes = new int[blockCount][];
				} else {
					// Group indexes must stay below blockTypeCount, or the store below throws.
					if (layerBuf[layer] == null) layerBuf[layer] = new short[blockTypeCount][];
					layerBuf[layer][mapTileNo] =
							new short[rowCount * rowStride[layer]];
				}
				
				for (short rowNo = 0; rowNo < rowCount; rowNo++) {
					for (int colNo = 0; colNo < colCount; colNo++) {
						rowBuf[colNo] = (short) ((inputBytes[pos++] & 0xFF) | ((inputBytes[pos++] & 0xFF) << 8));
					}
					
					if (layer == 0) {
						for (int mapIndex = 0; mapIndex < blockCount; mapIndex++) {
							// Layer 0 rows are copied into every loaded map whose mapBlocks entry
							// has this group in its low 5 bits.
							if ((mapBlocks[mapIndex] & 0x1f) == mapTileNo) {
								if (mapNodes[mapIndex] == null) {
									// Each node takes 7 ints: x, y, direction flags, two packed
									// words, the east/north link word and the west/south link
									// word.
									mapNodes[mapIndex] = new int[rowCount * 7];
								}
								// A slot whose x is still 0 counts as empty, so the first group to
								// fill a node wins.
								if (mapNodes[mapIndex][rowNo * 7] == 0) {
									// Stored coordinates include the map's pixel offset, so nodes
									// in different maps can be compared directly.
									mapNodes[mapIndex][
											rowNo * 7 + 0] = rowBuf[0] + tileToPixelX(mapIndex);
									mapNodes[mapIndex][rowNo * 7 + 1] =
											rowBuf[1] + tileToPixelY(mapIndex);
									// Each value is shifted by 128 and kept to one byte. For
									// example, -1 becomes 127 and 5 becomes 133.
									mapNodes[mapIndex][
											rowNo * 7 + 3] = (((rowBuf[3] + 128) & 0xFF) << 24)
													| (((rowBuf[2] + 128) & 0xFF) << 16) | (((rowBuf[5] + 128) & 0xFF) << 8)
													| ((rowBuf[4] + 128) & 0xFF);
									mapNodes[mapIndex][
											rowNo * 7 + 4] = (((rowBuf[6] + 128) & 0xFF) << 24)
													| (((rowBuf[7] + 128) & 0xFF) << 16) | (((rowBuf[8] + 128) & 0xFF) << 8)
													| ((rowBuf[9] + 128) & 0xFF);
									mapNodes[mapIndex][
											rowNo * 7 + 2] = rowBuf[10] & 0xFF;
									// -1 means no link yet. Only the second pass of linkNodes (linkDirection) tests for
									// this.
									mapNodes[mapIndex][rowNo * 7 + 5] = -1;
									mapNodes[mapIndex][rowNo * 7 + 6] = -1;
								}
							}
						}
						continue;
					}
					
					// In every other layer, the first two columns are copied as they are. The
					// per-layer stride in rowStride sets where the row starts.
					layerBuf[layer][mapTileNo][rowNo * rowStride[layer]] =
							rowBuf[0];
					layerBuf[layer][mapTileNo][rowNo * rowStride[layer] + 1] = rowBuf[1];
					switch (layer) {
						case 1:
						case 2:
						case 5:
							for (int colNo = 2; colNo < colCount; colNo++) {
								layerBuf[layer][mapTileNo][rowNo * rowStride[layer] + colNo] = rowBuf[colNo];
							}
							break;
						case 3:
							// Layers 3, 4 and 6 join byte pairs into single shorts, so their
							// stored rows are narrower than the input.
							layerBuf[layer][mapTileNo][rowNo * 3 + 2] = (short) (rowBuf[2] & 0xFF | rowBuf[3] << 8);
							
							break;
						case 4:
							layerBuf[layer][mapTileNo][rowNo * 5 + 2] = rowBuf[2];
							layerBuf[layer][mapTileNo][rowNo * 5 + 3] = (short) (rowBuf[3] & 0xFF | rowBuf[4] << 8);
							layerBuf[layer][mapTileNo][rowNo * 5 + 4] = (short) (rowBuf[5] | rowBuf[6] << 8);
							break;
						case 6:
							layerBuf[layer][mapTileNo][rowNo * 4 + 2] = (short) (rowBuf[2] | rowBuf[3] << 8);
							layerBuf[layer][mapTileNo][rowNo * 4 + 3] = rowBuf[4];
							break;
					}
				}
			}
		}
		playerSpawns = layerBuf[1];
		propSpawns = layerBuf[2];
		vehicleSpawns = layerBuf[3];
		shopZones = layerBuf[4];
		waypoints = layerBuf[5];
		missionAreas = layerBuf[6];
		System.gc();
		
	}
	
	// /////////////////////////////////////
	// Structures the node data of the map
	// /////////////////////////////////////
	
	private static void linkNodes() {
		// The first pass links nodes within the same map. It must finish first, because
		// linkDirection only fills the directions still -1 after it.
		for (int j = 0; j < mapNodes.length; j++) {
			if (mapNodes[j] == null) continue;
			for (int ii = 0; ii < mapNodes[j].length; ii += 7) {
				// Finds and links the nearest node in each of the 4 directions of every node
				short east = findNearestNode(j, ii, 0);
				short north = findNearestNode(j, ii, 1);
				// A link holds the node number in its low 8 bits and the map number in its high 8
				// bits. For example, node 3 of map 2 is 0x0203.
				mapNodes[j][ii + 5] = ((east & 0xFFFF) << 16) | (north & 0xFFFF);
				
				short west = findNearestNode(j, ii, 2);
				short south = findNearestNode(j, ii, 3);
				mapNodes[j][ii + 6] = ((west & 0xFFFF) << 16) | (south & 0xFFFF);
				
			}
		}
		// Links each direction with no target in the same map to a node of the adjacent map
		for (int j = 0; j < mapNodes.length; j++) {
			if (mapNodes[j] == null) {
				continue;
			}
			for (int ii = 0; ii < mapNodes[j].length; ii += 7) {
				linkDirection(j, ii);
				
			}
		}
		
	}
	
	/**
	 * Finds the nearest node in direction dir
	 * 
	 * @param mapIndex map number
	 * @param nowPoint start index of the node
	 * @param dir direction (0 to 3)
	 * @return the node number in the low 8 bits and the map number in the high 8 bits, or -1 if none is found
	 */
	private static short findNearestNode(int mapIndex, int nowPoint, int dir) {
		// Bit dir*2 of the flags enables a direction. Without it, the node gets no link that way.
		if ((mapNodes[mapIndex][nowPoint + 2] & (1 << (dir * 2))) == 0) {
			return -1;
		}
		int x = mapNodes[mapIndex][nowPoint + 0];
		int y = mapNodes[mapIndex][nowPoint + 1];
		int bestDist = 0xfffffff;
		byte newPoint = -1;
		byte mapByte = (byte) mapIndex;
		for (int i = 0; i < mapNodes[mapIndex].length; i += 7) {
			if (i == nowPoint) {
				continue;
			}
			switch (dir) {
				case 0:
					// Direction 0 looks along the same y at larger x, 1 along the same x at
					// smaller y, 2 at smaller x, and 3 at larger y.
					if (mapNodes[mapIndex][i + 1] != y || mapNodes[mapIndex][i + 0] < x) {
						continue;
					}
					break;
				case 1:
					if (mapNodes[mapIndex][i + 0] != x || mapNodes[mapIndex][i + 1] > y) {
						continue;
					}
					break;
				case 2:
					if (mapNodes[mapIndex][i + 1] != y || mapNodes[mapIndex][i + 0] > x) {
						continue;
					}
					break;
				case 3:
					if (mapNodes[mapIndex][i + 0] != x || mapNodes[mapIndex][i + 1] < y) {
						continue;
					}
					break;
				default:
					break;
			}
			// Distances are squared, so they must stay below the 0xfffffff starting value to
			// count.
			int dist = (mapNodes[mapIndex][i + 0] - x) * (mapNodes[mapIndex][i + 0] - x)
					+ (mapNodes[mapIndex][i + 1] - y) * (mapNodes[mapIndex][i + 1] - y);
			if (dist < bestDist) {
				bestDist = dist;
				newPoint = (byte) (i / 7);
			}
		}
		
		if (newPoint == -1) {
			return -1;
		}
		return (short) ((newPoint & 0xFF) | ((mapByte & 0xFF) << 8));
	}
	
	/**
	 * Corrects (registers again) the link information of a node
	 * 
	 * @param mapIndex map number
	 * @param nowPoint start index of the node
	 */
	private static void linkDirection(int mapIndex, int nowPoint) {
		if (mapNodes[mapIndex] == null) {
			return;
		}
		// Maps form a grid mapCols wide. These offsets give the neighbouring map for directions 0
		// to 3.
		int[] mapStep = new int[] {
				1, -mapCols, -1, mapCols
		};
		
		for (int i = 0; i < 4; i++) {
			if ((mapNodes[mapIndex][nowPoint + 2] & (1 << (i * 2))) == 0) {
				continue;
			}
			switch (i) {
				case 0:
					if ((short) (mapNodes[mapIndex][nowPoint + 5] >> 16) >= 0) {
						continue;
					}
					break;
				case 1:
					if ((short) (mapNodes[mapIndex][nowPoint + 5]) >= 0) {
						continue;
					}
					break;
				case 2:
					if ((short) (mapNodes[mapIndex][nowPoint + 6] >> 16) >= 0) {
						continue;
					}
					break;
				case 3:
					if ((short) (mapNodes[mapIndex][nowPoint + 6]) >= 0) {
						continue;
					}
					break;
				default:
					break;
			}
			int neighborMap = mapIndex + mapStep[i];
			if (neighborMap < 0 || neighborMap >= blockCount) {
				// With no neighbouring map, both bits of the direction are cleared, so later code
				// treats it as closed.
				mapNodes[mapIndex][nowPoint + 2] = mapNodes[mapIndex][nowPoint + 2] & ~(3 << (i * 2));
				continue;
			}
			if (mapNodes[neighborMap] == null) {
				mapNodes[mapIndex][nowPoint + 2] = mapNodes[mapIndex][nowPoint + 2] & ~(3 << (i * 2));
				continue;
			}
			// This stops the last map in one row from joining the first map of the next row.
			if ((i == 0 && mapIndex % mapCols == (mapCols - 1))
					|| (i == 2 && mapIndex % mapCols == 0)) {
				mapNodes[mapIndex][nowPoint + 2] = mapNodes[mapIndex][nowPoint + 2] & ~(3 << (i * 2));
				continue;
			}
			int x = mapNodes[mapIndex][nowPoint + 0];
			int y = mapNodes[mapIndex][nowPoint + 1];
			short thisLink = (short) (((nowPoint / 7) & 0xFF) | ((mapIndex & 0xFF) << 8));
			
			boolean found = false;
			// Unlike findNearestNode, this takes the first match, not the nearest one.
			for (int j = 0; !found && j < mapNodes[neighborMap].length; j += 7) {
				switch (i) {
					case 0:
						if (mapNodes[neighborMap][j + 1] != y || mapNodes[neighborMap][j + 0] < x) {
							continue;
						}
						break;
					case 1:
						if (mapNodes[neighborMap][j + 0] != x || mapNodes[neighborMap][j + 1] > y) {
							continue;
						}
						break;
					case 2:
						if (mapNodes[neighborMap][j + 1] != y || mapNodes[neighborMap][j + 0] > x) {
							continue;
						}
						break;
					case 3:
						if (mapNodes[neighborMap][j + 0] != x || mapNodes[neighborMap][j + 1] < y) {
							continue;
						}
						break;
					default:
						break;
				}
				// i^2 gives the opposite direction. The candidate must have the upper bit of that
				// direction set before it accepts the link.
				if ((mapNodes[neighborMap][j + 2] & (2 << ((i ^ 2) * 2))) != 0) {
					short otherLink = (short) (((j / 7) & 0xFF) | ((neighborMap & 0xFF) << 8));
					switch (i) {
						case 0:
							// The link is written both ways, so the neighbour points back to this
							// node.
							mapNodes[mapIndex][nowPoint + 5] = (otherLink << 16) | (mapNodes[mapIndex][nowPoint + 5] & 0xFFFF);
							mapNodes[neighborMap][j + 6] = (thisLink << 16) | (mapNodes[neighborMap][j + 6] & 0xFFFF);
							break;
						case 1:
							mapNodes[mapIndex][nowPoint + 5] = (mapNodes[mapIndex][nowPoint + 5] & (~0xFFFF)) | otherLink;
							mapNodes[neighborMap][j + 6] = (mapNodes[neighborMap][j + 6] & (~0xFFFF)) | thisLink;
							break;
						case 2:
							mapNodes[mapIndex][nowPoint + 6] = (otherLink << 16) | (mapNodes[mapIndex][nowPoint + 6] & 0xFFFF);
							mapNodes[neighborMap][j + 5] = (thisLink << 16) | (mapNodes[neighborMap][j + 5] & 0xFFFF);
							break;
						case 3:
							mapNodes[mapIndex][nowPoint + 6] = (mapNodes[mapIndex][nowPoint + 6] & (~0xFFFF)) | otherLink;
							mapNodes[neighborMap][j + 5] = (mapNodes[neighborMap][j + 5] & (~0xFFFF)) | thisLink;
							break;
						default:
							break;
					}
					found = true;
				}
			}
			if (found) {
				continue;
			}
			mapNodes[mapIndex][nowPoint + 2] = mapNodes[mapIndex][nowPoint + 2] & ~(3 << (i * 2));
			continue;
		}
	}
	
	// /////////////////////////////////////
	// Reads a table of short arrays, each with its length
	// /////////////////////////////////////
	
	private static short[][] parseShortTable(byte[] inputBytes) {
		int pos = 0;
		pos++;
		pos++;
		// Byte 0 is skipped and byte 1 gives the row count. Each row is a length byte followed by
		// little-endian shorts. For example, {?,1,2,0x34,0x12,0xFF,0xFF} gives {{0x1234,-1}}.
		int ii = inputBytes[1] & 0xFF;
		short[][] table = new short[ii][];
		for (ii = 0; ii < table.length; ii++) {
			int rowLen = inputBytes[pos++] & 0xFF;
			table[ii] = new short[rowLen];
			for (int j = 0; j < table[ii].length; j++) {
				table[ii][j] = (short) (inputBytes[pos++] & 0xFF | (inputBytes[pos++] & 0xFF) << 8);
			}
		}
		return table;
	}
	
	private static void resetState() {
		money = 20;
		savedMoney = money;
		effectTimer = 0;
		
		// Everything is cleared first, so that only the listed slots start with non-zero values.
		for (int i = 0; i < levelFlags.length; i++) {
			levelFlags[i] = 0;
		}
		levelFlags[0] = 1;
		for (int i = 0; i < 2; i++) {
			pairFlags[i] = 0;
		}
		for (int i = 0; i < 6; i++) {
			ammoCounts[i] = 0;
		}
		ammoCounts[0] = -1;
		displayedHealth = 100;
		spawnTile = 35;
		spawnIndex = 0;
	}
	
	// /////////////////////////////////////
	// Animation of the action screen
	// /////////////////////////////////////
	
	private static void updateAndDraw() {
		// A unit record takes 37 bytes in unitData and 11 ints in unitPositions. Positions carry 8
		// fraction bits, so >>8 gives pixels.
		byte unitId = playerIndex;
		
		int angle = 0;
		if (unitData[19 + playerIndex * 37] == 4) {
			angle = unitData[0 + playerIndex * 37];
		} else if (unitData[0 + playerIndex * 37] == 1) {
			angle = unitData[7 + playerIndex * 37];
		} else {
			// Angles run from 0 to 11, and adding 6 turns one around. For example, 2 becomes 8.
			angle = (unitData[7 + playerIndex * 37] + 6) % 12;
		}
		
		
		if (focusUnit != -1 && levelIndex >= 0) {
			// With missionMode 22, the camera follows focusUnit instead of the player.
			if (missionMode == 22) {
				unitId = focusUnit;
				angle = unitData[0 + unitId * 37];
			}
		}
		
		if ((unitPositions[4 + unitId * 11] & 8) == 0
				|| (unitPositions[4 + unitId * 11] & 3) == 3 || targetIndex == -1) {
			// The view leads toward where the unit faces. Angles 3 and 9 give 64, which centres
			// the unit in the 128-pixel width.
			scrollX = unitPositions[0 + unitId * 11] - (angle > 9 || angle < 3 ? 25 * 256
					: (angle > 3 && angle < 9 ? 102 * 256 : 64 * 256));
			scrollY = unitPositions[1 + unitId * 11]
					- (angle > 0 && angle < 6 ? 80 * 256 : (angle > 6 && angle < 12 ? 20 * 256 : 50 * 256));
		} else {
			
			scrollX = (unitPositions[0 + unitId * 11]
					+ unitPositions[0 + targetIndex * 11] >> 1) - 64 * 256;
			scrollY = (unitPositions[1 + unitId * 11]
					+ unitPositions[1 + targetIndex * 11] >> 1) - 64 * 256;
		}
		
		// The upper limit is applied last. If the map is smaller than the 128×100 view, the scroll
		// goes negative.
		scrollX = Math.max(0, scrollX);
		scrollY = Math.max(0, scrollY);
		scrollX = Math.min(scrollX, (mapPixelW - 128 - 5) << 8);
		scrollY = Math.min(scrollY, (mapPixelH - 100 - 5) << 8);
		
		// Moves the camera position toward the target position
		if (gameState != 8) {
			// Outside state 8, tick stays at the value saved on leaving, so battle time does not
			// advance.
			tick = baseTick;
		} else {
			if ((unitPositions[4 + unitId * 11] & 3) != 3
					|| ((unitPositions[4 + unitId * 11] & 3) == 3
							&& unitData[13 + unitId * 37] > 0)) {
				if (message[0] < 0 || message[1] != 0) {
					// The camera moves part of the way to its target each frame. With unitData[13]
					// at 0 it moves 1/15 of the gap; at 9 it moves 4/15.
					cameraX = ((scrollX >> 8)
							* (1 + unitData[13 + unitId * 37] / 3)
							+ cameraX * (14 - unitData[13 + unitId * 37] / 3)) / 15;
					cameraY = ((scrollY >> 8)
							* (1 + unitData[13 + unitId * 37] / 3)
							+ cameraY * (14 - unitData[13 + unitId * 37] / 3)) / 15;
				}
			}
		}
		
		updateViewTiles();
		
		
		// These are screen offsets. The 12 leaves room for the top strip.
		screenOffsetX = -cameraX + 0;
		screenOffsetY = -cameraY + 12;
		
		// Update during play
		if (gameState == 8
				&& (message[0] < 0 || message[1] != 0)) {
			
			updateTimers();
			updateTick();
			updateFrame();
			
			actionFired = false;
			updateEnemyAi();
			
			if (actionFired) {
				// Bit 0x1000 marks that firing has begun and slot 9 keeps its start tick. Firing
				// for 18 ticks in a row ends the game.
				if ((unitPositions[4 + playerIndex * 11] & 0x1000) == 0) {
					unitPositions[9 + playerIndex * 11] = tick;
					unitPositions[4 + playerIndex * 11] |= 0x1000;
				} else {
					if (tick - unitPositions[9 + playerIndex * 11] >= 18) {
						isGameOver = true;
						
						message[0] = 71;
						if (levelIndex >= 0) {
							restartLevel();
							message[0] = 67;
							endState = 0;
						}
						message[1] = 0;
						message[2] = -2;
						message[3] = 0;
					}
				}
			} else {
				// Any frame without firing clears the bit, so the 18-tick count starts again.
				unitPositions[4 + playerIndex * 11] &= ~0x1000;
			}
		}
		
		// --------------- //
		// Map drawing  //
		// --------------- //
		graphics.translate(0, 12);
		
		drawWrappedView();
		
		graphics.translate(0, -12);
		graphics.setClip(0, 12, 128, 100);
		if (endState == 0) drawMarkers(false);
		
		
		// Area display and entry check for the tile the player is on
		int tileIdx = tileIndexAt(unitPositions[0 + playerIndex * 11],
				unitPositions[1 + playerIndex * 11]);
		
		// A layer 4 record is [x, y, tile, packed signed offset (x in the low byte, y in the high
		// byte), packed size (width in the low byte, height in the high byte)].
		if (shopZones[activeGroup] != null) {
			for (int j = 0; j < shopZones[activeGroup].length; j += 5) {
				if (shopZones[activeGroup][j + 2] == tileIdx) {
					int mx = tileToPixelX(tileIdx);
					int my = tileToPixelY(tileIdx);
					graphics.setColor(0, 120, 120);
					
					int xx = screenOffsetX
							+ shopZones[activeGroup][j + 0]
							+ mx
							+ (byte) (shopZones[activeGroup][j + 3] & 0xff);
					int yy = screenOffsetY
							+ shopZones[activeGroup][j + 1]
							+ my
							+ (shopZones[activeGroup][j + 3] >> 8);
					
					// This draws three ellipses, each 1 pixel further in and 2 pixels smaller, to
					// give a 3-pixel ring.
					for (int r = 0; r < 3; r++) {
						graphics.drawArc(xx + r, yy + r,
								(shopZones[activeGroup][j + 4] & 0xff) - r * 2,
								(shopZones[activeGroup][j + 4] >> 8) - r * 2, 0, 360);
					}
					
					drawSpriteParts((short) 5, 6,
							xx + (shopZones[activeGroup][j + 4] & 0xff) / 2, yy, 0);
					
					// These flags are reset for every matching record, so only the last matching
					// area decides them.
					inShopZone = false;
					shopRequested = false;
					if (((unitPositions[4 + playerIndex * 11] & 3) != 3)
							&& xx <= (unitPositions[0 + playerIndex * 11] >> 8)
									+ screenOffsetX
							&& xx + (shopZones[activeGroup][j + 4] & 0xff) >= (unitPositions[0
									+ playerIndex * 11] >> 8)
									+ screenOffsetX
							&& yy <= (unitPositions[1 + playerIndex * 11] >> 8)
									+ screenOffsetY
							&& yy + (shopZones[activeGroup][j + 4] >> 8) >= (unitPositions[1
									+ playerIndex * 11] >> 8) + screenOffsetY) {
						inShopZone = true;
						if (gameState == 8 && (inputFlags & 1) != 0 && unitData[2 + playerIndex * 37] == 5) {
							if (message[0] < 0 || (message[1] != 0 && message[1] != 2)) {
								shopRequested = true;
							}
						}
						if (message[0] < 0 || message[1] == 1) {
							message[0] = 59;
							message[1] = 1;
						}
					} else {
						if (message[0] == 59) {
							messageStartTick = tick - 27 - 1;
						}
					}
				}
			}
		}
		
		drawUnitLayer(0);
		drawUnitLayer(1);
		
		// ----------------------- //
		// Draws the direction arrows around the player
		// ----------------------- //
		
		if ((message[0] < 0 || message[1] != 0)
				&& (!(focusUnit != -1 && levelIndex >= 0
						&& missionMode == 22))) {
			if (unitData[19 + playerIndex * 37] == 4
					&& (levelFlags[0] & 3) != 2) {
				if (effectTimer < 60) {
					for (int j = 0; j < 9; j++) {
						// Cell 4 is the player's own cell in the 3×3 grid. Arrow j uses bit j+1 of
						// previousKeys for its red flash.
						if (j == 4) { continue; }
						
						int color = 0xff00;
						
						if (gameState == 8 && (previousKeys & (1 << (j + 1))) != 0) {
							color = 0xff0000;
						}
						
						drawArrow((j % 3 - 1) * 5, ((j) / 3 - 1) * 5,
								(getUnitX(playerIndex) >> 8) + screenOffsetX,
								(getUnitY(playerIndex) >> 8) + screenOffsetY - 5, color, 22, 12, 7, j + 1);
					}
					// Arrows show for the first 60 frames after effectTimer was reset.
					effectTimer++;
				}
			} else if (unitData[19 + playerIndex * 37] == 3
					&& (levelFlags[0] >> 2 & 3) != 2 && effectTimer < 120) {
				int vx = dirDeltaX(unitData[7 + playerIndex * 37], 10);
				int vy = dirDeltaY(unitData[7 + playerIndex * 37], 10);
				// Odd j gives the four edge cells. These are rotated by the facing vector, and the
				// pair along dy is drawn at 26 instead of 13.
				for (int j = 1; j < 8; j += 2) {
					int color = 0xff00;
					
					if (gameState == 8 && (previousKeys & (1 << (j + 1))) != 0) {
						color = 0xff0000;
					}
					int dx = -(j % 3) + 1;
					int dy = -(j / 3) + 1;
					int w = 13 + (j + 6) % 8 / 4 * 13;
					drawArrow(dy * vx + dx * vy, dy * vy - dx * vx,
							(getUnitX(playerIndex) >> 8) + screenOffsetX,
							(getUnitY(playerIndex) >> 8) + screenOffsetY, color, w, w, 7, j + 1);
					
				}
				effectTimer++;
			}
		}
		drawUnitLayer(2);
		if (debugMode) {
			graphics.setColor(0);
			graphics.fillRect(0, 49, 128, 30);
			layoutText("MISSION < " + debugPage + " >", 64, 64, 3);
		}
		
		// Cross on the target
		if (targetIndex != -1
				&& (unitPositions[4 + playerIndex * 11] & 8) != 0) {
			pulseFrame++;
			if (flashPending) {
				// A flash caps the pulse at 8, so the cross shrinks back.
				pulseFrame = Math.min(8, pulseFrame);
				drawCross(targetIndex, 0xffffff, 6, pulseFrame);
				flashPending = false;
			} else {
				drawCross(targetIndex, -1, 6, pulseFrame);
			}
		} else {
			pulseFrame = 0;
		}
		
		if ((message[0] < 0 || (message[1] != 0 && message[1] != 2))
				&& selectedUnit != -1
				&& unitData[2 + selectedUnit * 37] != 1) {
			graphics.setClip(0, 12, 128, 100);
			drawUnitLabel(selectedUnit);
		}
		drawHud();
		
		
		if (message[0] >= 0 && message[1] == 2 && (inputFlags & 0x1000) != 0) {
			messageStartTick = tick - 27;
			resetKeys();
		}
		// The shop path returns before the pause check, so one frame never pushes two states.
		if (shopRequested) {
			playSong(-1);
			pushState();
			gameState = 2;
			setState((byte) 12, (byte) 1);
			return;
		}
		if (gameState == 8 && ((inputFlags & 0x2000) != 0 || GameCanvas.gamePaused) && (message[0] < 0 || (message[1] != 0 && message[1] != 2))) {
			// Saving tick here lets it continue from the same value when play resumes.
			baseTick = tick;
			hudDirty = true;
			GameCanvas.gamePaused = true;
			pushState();
			gameState = 2;
			setState((byte) 10, (byte) 1);
		}
		
	}

    private static void resetRound() {
        // The low nibble of levelFlags[0] holds two-bit entries 0 and 1, so below 2 means entry 1
        // is 0 and entry 0 is at most 1; then the round starts from tile 35, spawn point 0.
        if (!playerDied && !isGameOver && (levelFlags[0] & 255 & 15) < 2) {
            spawnTile = 35;
            spawnIndex = 0;
        }
        playerDied = false;
        reloading = false;
        isGameOver = false;
        hiddenUnit = -1;
        wantedLevel = 0;
        wantedPoints = 0;
        lastFireTick = 0L;
        byte tile = spawnTile;
        int group = mapBlocks[tile] & 31;
        short[] spawnPoints = playerSpawns[group];
        short offsetX = spawnPoints[(spawnIndex * 3) + 0];
        short offsetY = spawnPoints[(spawnIndex * 3) + 1];
        // playerSpawns rows hold triples per spawn point: x offset, y offset, and a value whose upper bits
        // give the facing; for example 8 gives (8 >> 2) * 3 = 6, and 6 % 12 = 6.
        int facing = ((spawnPoints[(spawnIndex * 3) + 2] >> 2) * 3) % 12;
        int nextTileX =  tileToPixelX(tile) + offsetX;
        int nextTileY = tileToPixelY(tile) + offsetY;
        for (int side = 0; side < 5; side++) {
            byte next;
            // the link is read before the slot is released
            for (byte unit = sideHeads[side]; unit != -1; unit = next) {
                next = unitData[16 + (unit * 37)];
                releaseSlot(side, unit);
            }
        }
        // Every side list is emptied above, so the player is allocated into a cleared pool.
        byte playerSlot = allocSlot(2);
        playerIndex = playerSlot;
        persistState(false);
        spawnEntity(playerSlot, (byte) 4, nextTileX, nextTileY, (short) 3, 0, -1, (byte) 1, 2, 100, 5);
        setUnitFacing(playerIndex, facing);
        setSpriteAnimFrame(unitData[17 + (playerIndex * 37)], 0 + unitData[0 + (playerIndex * 37)] % 12 / 3 * 16);
        unitData[29 + (playerIndex * 37)] = displayedHealth;
        unitData[6 + (playerIndex * 37)] = 8;
        unitData[25 + (playerIndex * 37)] = 1;
        // Offsets of 16384 and 12800 are 64 and 50 pixels in 1/256 units; the scroll is set before
        // refreshTiles reads the view and set again after it.
        setScrollPosition(unitPositions[0 + (playerIndex * 11)] - 16384, unitPositions[1 + (playerIndex * 11)] - 12800);
        // With every id at -1, the first refreshTiles counts each neighbour as changed, so objects
        // are spawned around the new position.
        for (int i = 0; i < 4; i++) {
            neighborIds[i] = -1;
            prevNeighbor[i] = -1;
        }
        refreshTiles();
        setScrollPosition(unitPositions[0 + (playerIndex * 11)] - 16384, unitPositions[1 + (playerIndex * 11)] - 12800);
        flyerLimit = 4;
        waveLimit = 3;
        elitePercent = gameConfig[42];
        levelIndex = -1;
        healthPoints = -1;
        endState = 0;
        objectiveIds[0] = 0;
    }

    private static void refreshTiles() {
        activeGroup = tileTypeAt(unitPositions[0 + (playerIndex * 11)], unitPositions[1 + (playerIndex * 11)]);
        // Snapped down to the tile grid; for example x = 1000 pixels with tileSize 16 gives 992.
        mapOriginX = ((unitPositions[0 + (playerIndex * 11)] >> 8) / tileSize) * tileSize;
        mapOriginY = ((unitPositions[1 + (playerIndex * 11)] >> 8) / floorPixelHeight) * floorPixelHeight;
        for (int i = 0; i < 4; i++) {
            neighborTypes[i] = tileTypeAt(((corners[i * 2] + cameraX) << 8), ((corners[(i * 2) + 1] + cameraY) << 8));
            prevNeighbor[i] = neighborIds[i];
            neighborIds[i] = tileIndexAt(((corners[i * 2] + cameraX) << 8), ((corners[(i * 2) + 1] + cameraY) << 8));
            // Objects are spawned only for an id that is new to this slot and not in the previous
            // set or in another current slot. Slots later in the loop still hold earlier values in
            // both arrays.
            if (prevNeighbor[i] != neighborIds[i]) {
                boolean seen = false;
                for (int j = 0; !seen && j < 4; j++) {
                    if (prevNeighbor[j] == neighborIds[i] || (j != i && neighborIds[j] == neighborIds[i])) {
                        seen = true;
                    }
                }
                if (!seen) {
                    spawnMapObjects(neighborTypes[i], neighborIds[i]);
                }
            }
        }
    }

    private static void updateFrame() {
        // Level select: inputs 16 and 64 step the selection through 0..19 with wrap-around, 32
        // stores it, and 1 leaves. Every path returns, so no game update runs this frame.
        if (debugMode) {
            if ((inputFlags & 16) != 0) {
                debugPage--;
                if (debugPage < 0) {
                    debugPage = 19;
                    return;
                }
                return;
            } else if ((inputFlags & 64) != 0) {
                debugPage++;
                debugPage %= 20;
                return;
            } else if ((inputFlags & 32) != 0) {
                // two bits per entry: 2 before the selection, 1 at it, 0 after it
                for (int i = 0; i < 20; i++) {
                    int bits = i < debugPage ? 2 : i == debugPage ? 1 : 0;
                    // Entry i is in byte i / 4 at bit (i % 4) * 2; for example entry 5 is in byte
                    // 1 at bits 2-3.
                    levelFlags[i / 4] &= (byte) ~(3 << (i % 4 * 2));
                    levelFlags[i / 4] |= (byte) (bits << (i % 4 * 2));
                }
                debugMode = false;
                debugPage = 0;
                return;
            } else if ((inputFlags & 1) != 0) {
                debugMode = false;
                debugPage = 0;
                return;
            } else {
                return;
            }
        }
        if (wantedLevel > 0) {
            // Each 800 units of frame time lower wantedPoints by 1. raiseWanted sets wantedDecayTimer to
            // -2000, so a new level holds for 2800 units before the first decay.
            wantedDecayTimer += frameDelta;
            while (wantedDecayTimer >= 800) {
                decayWanted(1);
                wantedDecayTimer -= 800;
            }
        }
        // Both end flags choose a restart point from gameConfig (83/84 or 81/82); resetRound clears
        // both flags.
        if (playerDied || isGameOver) {
            targetIndex = -1;
            selectedUnit = -1;
            displayedHealth = 100;
            persistState(true);
            playSong(-1);
            if (playerDied) {
                spawnIndex = (byte) (gameConfig[84] & 255);
                spawnTile = (byte) (gameConfig[83] & 255);
            } else if (isGameOver) {
                spawnIndex = (byte) (gameConfig[82] & 255);
                spawnTile = (byte) (gameConfig[81] & 255);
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
        if (levelIndex >= 0 && endState == 0 && canPerformAction()) {
            advanceScript();
        }
        // Control runs only in unit states 0, 4 or 5, and in state 4 only within 27 ticks of the
        // stamp in slot 8.
        if (unitData[2 + (playerIndex * 37)] != 5 && unitData[2 + (playerIndex * 37)] != 0 && unitData[2 + (playerIndex * 37)] != 4
                || unitData[2 + (playerIndex * 37)] == 4 && tick - unitPositions[8 + (playerIndex * 11)] >= 27 || missionMode == 22) {
            return;
        }
        int dirCode = 0;
        // Input 2048 steps forward and 1024 back through slots 1..5 with wrap-around. Empty slots
        // are skipped, but slot 1 always stops the loop, so it ends even when every count is 0.
        if ((inputFlags & 3072) != 0 && !reloading) {
            int step = (inputFlags & 2048) != 0 ? 1 : -1;
            do {
                unitData[25 + (playerIndex * UNIT_STRIDE)] += step;
                if (unitData[25 + (playerIndex * 37)] > 5) {
                    unitData[25 + (playerIndex * 37)] = 1;
                }
                if (unitData[25 + (playerIndex * 37)] <= 0) {
                    unitData[25 + (playerIndex * 37)] = 5;
                }
            } while (ammoCounts[unitData[(playerIndex * UNIT_STRIDE) + 25]] == 0 && unitData[(playerIndex * UNIT_STRIDE) + 25] != 1);
        }
        if (unitData[19 + (playerIndex * 37)] == 4) {
            if (unitData[29 + (playerIndex * 37)] <= 0) {
                return;
            }
            byte slot = unitData[(playerIndex * UNIT_STRIDE) + 25];
            // The wait is gameConfig[85 + slot] * 4.5 ticks; for example 10 gives 45.
            if (reloading && tick - unitPositions[8 + (playerIndex * 11)] > gameConfig[85 + slot] * 500 * 9 / 1000) {
                // packed as (reserve << 16) | clip: refill the clip from the reserve
                int ammo = ammoCounts[slot];
                // Slot 1 is never refilled. If the reserve is under a full clip, the shift leaves
                // the whole reserve as the clip with 0 left over: clip size 6 and reserve 4 stores
                // 4, and reserve 10 stores 6 | (4 << 16).
                if (slot > 1 && (ammo >>= 16) >= gameConfig[12 + slot]) {
                    ammo = gameConfig[12 + slot] | ((ammo - gameConfig[12 + slot]) << 16);
                }
                reloading = false;
                ammoCounts[slot] = ammo;
            }
            // The order of these tests sets priority when several bits are set. Facing is in
            // twelfths (0, 3, 6, 9), and dirCode is the direction code written to slot 7.
            if ((previousKeys & 4) != 0) {
                unitData[0 + (playerIndex * UNIT_STRIDE)] = 3;
                dirCode = 2;
            } else if ((previousKeys & 256) != 0) {
                unitData[0 + (playerIndex * 37)] = 9;
                dirCode = 8;
            } else if ((previousKeys & 16) != 0) {
                unitData[0 + (playerIndex * 37)] = 6;
                dirCode = 4;
            } else if ((previousKeys & 64) != 0) {
                unitData[0 + (playerIndex * 37)] = 0;
                dirCode = 1;
            } else if ((previousKeys & 2) != 0) {
                unitData[0 + (playerIndex * 37)] = 6;
                dirCode = 6;
            } else if ((previousKeys & 8) != 0) {
                unitData[0 + (playerIndex * 37)] = 0;
                dirCode = 3;
            } else if ((previousKeys & 128) != 0) {
                unitData[0 + (playerIndex * 37)] = 6;
                dirCode = 12;
            } else if ((previousKeys & 512) != 0) {
                unitData[0 + (playerIndex * 37)] = 0;
                dirCode = 9;
            }
            boolean hasMoved = false;
            if (dirCode != 0) {
                // Speed rises by 2 each frame a direction is held and is clamped below to 0..slot
                // 6.
                unitData[13 + (playerIndex * 37)] = (byte)(unitData[13 + (playerIndex * 37)] + 2);
                // -4194305 is ~(1 << 22), and -9 and -17 clear bits 8 and 16.
                unitPositions[4 + (playerIndex * 11)] &= -4194305;
                targetIndex = -1;
                unitPositions[4 + (playerIndex * 11)] &= -9;
                unitData[7 + (playerIndex * 37)] = (byte) dirCode;
                hasMoved = moveUnit(playerIndex, 4, false, false);
                if (hasMoved) {
                    resolveCombat(playerIndex, sideHeads[0], true, true);
                }
            } else {
                unitData[13 + (playerIndex * 37)] = 0;
            }
            unitData[13 + (playerIndex * 37)] = (byte) Math.min(unitData[13 + (playerIndex * 37)], unitData[6 + (playerIndex * 37)]);
            unitData[13 + (playerIndex * 37)] = (byte) Math.max(unitData[13 + (playerIndex * 37)], 0);
            int frame = 0;
            if (dirCode != 0 && hasMoved) {
                frame = 2;
            }
            if ((unitPositions[4 + (playerIndex * 11)] & 8) != 0 || (unitPositions[4 + (playerIndex * 11)] & 4194304) != 0) {
                // The frame pair for the selected slot is 3 + (slot - 1) * 2, plus 1 when bit 16
                // is set; for example slot 3 with bit 16 gives 8.
                frame = 3 + ((unitData[(playerIndex * UNIT_STRIDE) + 25] - 1) << 1) + ((unitPositions[4 + (playerIndex * 11)] & 16) == 16 ? 1 : 0);
            }
            if (frame > 2) {
                byte faceUnit = targetIndex;
                if ((unitPositions[4 + (playerIndex * 11)] & 4194304) != 0) {
                    faceUnit = selectedUnit;
                }
                if (faceUnit != -1) {
                    // Turns to face the chosen unit along the axis with the larger distance.
                    if (Math.abs(unitPositions[0 + (playerIndex * 11)] - unitPositions[0 + (faceUnit * 11)]) < Math.abs(unitPositions[1 + (playerIndex * 11)] - unitPositions[1 + (faceUnit * 11)])) {
                        unitData[0 + (playerIndex * 37)] = 3;
                        if (unitPositions[1 + (playerIndex * 11)] < unitPositions[1 + (faceUnit * 11)]) {
                            unitData[0 + (playerIndex * 37)] = 9;
                        }
                    } else {
                        unitData[0 + (playerIndex * 37)] = 6;
                        if (unitPositions[0 + (playerIndex * 11)] < unitPositions[0 + (faceUnit * 11)]) {
                            unitData[0 + (playerIndex * 37)] = 0;
                        }
                    }
                }
            }
            boolean replaceFrame = true;
            // The bit-16 frame of the pair is left to finish before another frame replaces it.
            if ((frame == 3 +  ((unitData[(playerIndex * UNIT_STRIDE) + 25] - 1) << 1) + 1) && !isSpriteFrameDone(unitData[17 + (playerIndex * UNIT_STRIDE)])) {
                replaceFrame = false;
            }
            if (replaceFrame) {
                // Facing % 12 / 3 picks the row of 16 frames; for example facing 9 starts at 48.
                setSpriteAnimFrame(unitData[17 + (playerIndex * UNIT_STRIDE)], frame + ((0 + unitData[0 + (playerIndex * UNIT_STRIDE)]) % 12) / 3 * 16);
                unitPositions[4 + (playerIndex * 11)] &= -17;
            }
            if ((unitPositions[4 + (playerIndex * 11)] & 4194304) == 0) {
                selectedUnit = pickNearest(3, 5184);
            }
        } else {
            short requestedDir = 0;
            selectedUnit = -1;
            // Same refill rule as above for slot 3 alone: when the reserve is under gameConfig[15],
            // it all becomes the clip.
            if (reloading && Math.abs(tick - unitPositions[8 + (playerIndex * 11)]) > gameConfig[88] * 500 * 9 / 1000) {
                int ammo = ammoCounts[3] >> 16;
                if (ammo >= gameConfig[15]) {
                    ammo = gameConfig[15] | ((ammo - gameConfig[15]) << 16);
                }
                reloading = false;
                ammoCounts[3] = ammo;
            }
            if ((previousKeys & 4) != 0) {
                requestedDir = 1;
                startTime = System.currentTimeMillis();
            }
            // When both 4 and 256 are set, 256 wins because it is tested later.
            if ((previousKeys & 256) != 0) {
                requestedDir = 2;
                startTime = System.currentTimeMillis();
            }
            if ((previousKeys & 2048) != 0) {
                unitData[13 + (playerIndex * 37)] = (byte)(unitData[13 + (playerIndex * 37)] - 5);
                unitData[13 + (playerIndex * 37)] = (byte) Math.max(unitData[13 + (playerIndex * 37)], 0);
            }
            // Holding the current direction adds 3 to speed. Holding the other one takes 5 and
            // keeps the current direction until speed reaches 0.
            if (requestedDir != 0) {
                if (unitData[0 + (playerIndex * 37)] == requestedDir) {
                    unitData[13 + (playerIndex * 37)] = (byte)(unitData[13 + (playerIndex * 37)] + 3);
                } else if (unitData[13 + (playerIndex * 37)] > 0) {
                    unitData[13 + (playerIndex * UNIT_STRIDE)] = (byte)(unitData[13 + (playerIndex * UNIT_STRIDE)] - 5);
                    requestedDir = (short) (requestedDir == 1 ? 2 : 1);
                }
            }
            // Speed is capped at slot 6 when facing 1 and at slot 6 minus 7 otherwise.
            unitData[13 + (playerIndex * 37)] = (byte) Math.min(unitData[13 + (playerIndex * 37)], unitData[(playerIndex * 37) + 0] == 1 ? unitData[6 + (playerIndex * 37)] : unitData[6 + (playerIndex * 37)] - 7);
            unitData[13 + (playerIndex * 37)] = (byte) Math.max(unitData[13 + (playerIndex * 37)], 0);
            // Turning stays possible for 200 ms after the last direction input even at speed 0.
            if (unitData[13 + (playerIndex * 37)] > 0 || System.currentTimeMillis() - startTime <= 200) {
                int turnDelay = 0;
                if (unitData[13 + (playerIndex * 37)] > 0) {
                    turnDelay = 2;
                } else {
                    startTime = 0;
                }
                if (unitData[0 + (playerIndex * UNIT_STRIDE)] == 1 && frameCounter - (unitData[36 + (playerIndex * UNIT_STRIDE)] & 255) >= turnDelay) {
                    if ((previousKeys & 16) != 0) {
                        unitData[36 + (playerIndex * UNIT_STRIDE)] = (byte) frameCounter;
                        // Heading in slot 7 is in twelfths; adding 11 is one step back modulo 12.
                        // Facing 2 swaps the two turn inputs.
                        unitData[7 + (playerIndex * 37)] = (byte)(unitData[7 + (playerIndex * 37)] + 1);
                        unitData[7 + (playerIndex * UNIT_STRIDE)] = (byte)(unitData[7 + (playerIndex * UNIT_STRIDE)] % 12);
                        unitData[13 + (playerIndex * 37)] = (byte)(unitData[13 + (playerIndex * 37)] - 1);
                    }
                    if ((previousKeys & 64) != 0) {
                        unitData[36 + (playerIndex * 37)] = (byte) frameCounter;
                        unitData[7 + (playerIndex * 37)] = (byte)(unitData[7 + (playerIndex * 37)] + 11);
                        unitData[7 + (playerIndex * UNIT_STRIDE)] = (byte)(unitData[7 + (playerIndex * UNIT_STRIDE)] % 12);
                        unitData[13 + (playerIndex * 37)] = (byte)(unitData[13 + (playerIndex * 37)] - 1);
                    }
                }
                if (unitData[0 + (playerIndex * 37)] == 2 && frameCounter - (unitData[36 + (playerIndex * 37)] & 255) >= 3) {
                    if ((previousKeys & 16) != 0) {
                        unitData[36 + (playerIndex * UNIT_STRIDE)] = (byte) frameCounter;
                        unitData[7 + (playerIndex * 37)] = (byte)(unitData[7 + (playerIndex * 37)] + 11);
                        unitData[7 + (playerIndex * UNIT_STRIDE)] = (byte)(unitData[7 + (playerIndex * UNIT_STRIDE)] % 12);
                        unitData[13 + (playerIndex * 37)] = (byte)(unitData[13 + (playerIndex * 37)] - 1);
                    }
                    if ((previousKeys & 64) != 0) {
                        unitData[36 + (playerIndex * UNIT_STRIDE)] = (byte) frameCounter;
                        unitData[7 + (playerIndex * 37)] = (byte)(unitData[7 + (playerIndex * 37)] + 1);
                        unitData[7 + (playerIndex * UNIT_STRIDE)] = (byte)(unitData[7 + (playerIndex * UNIT_STRIDE)] % 12);
                        unitData[13 + (playerIndex * UNIT_STRIDE)] = (byte)(unitData[13 + (playerIndex * UNIT_STRIDE)] - 1);
                    }
                }
            }
            // When resolveCombat reports true, slot 7 is restored from 10, and slot 8 then copies slot 7.
            unitData[8 + (playerIndex * UNIT_STRIDE)] = unitData[7 + (playerIndex * UNIT_STRIDE)];
            if (resolveCombat(playerIndex, sideHeads[3], true, false)) {
                unitData[7 + (playerIndex * UNIT_STRIDE)] = unitData[10 + (playerIndex * UNIT_STRIDE)];
                unitData[8 + (playerIndex * UNIT_STRIDE)] = unitData[11 + (playerIndex * UNIT_STRIDE)];
                unitData[8 + (playerIndex * 37)] = unitData[7 + (playerIndex * 37)];
            }
            if (requestedDir != 0) {
                if (unitData[0 + (playerIndex * 37)] != requestedDir) {
                    unitData[13 + (playerIndex * 37)] = 0;
                }
                unitData[0 + (playerIndex * UNIT_STRIDE)] = (byte) requestedDir;
                unitData[5 + (playerIndex * 37)] = 10;
                resolveCombat(playerIndex, sideHeads[0], true, true);
            }
            if ((inputFlags & 1) != 0) {
                unitData[19 + (playerIndex * 37)] = 5;
                if (unitData[2 + (playerIndex * 37)] != 4) {
                    unitData[2 + (playerIndex * 37)] = 0;
                }
                copyEntityPosition(playerIndex, hiddenUnit);
                if (tryFlank(hiddenUnit, playerIndex, true)) {
                    lastDrawn[1] = -1;
                    unitData[23 + (hiddenUnit * UNIT_STRIDE)] = 1;
                    unitData[22 + (hiddenUnit * UNIT_STRIDE)] = insertDrawNode((byte) 1, hiddenUnit);
                    onUnitEvent(playerIndex, 2);
                    // Speed is read before playerIndex moves to hiddenUnit. Above a quarter of the
                    // new unit's slot 6 it costs half of it from slot 29; for example speed 12
                    // takes 6.
                    byte speed = unitData[13 + (playerIndex * 37)];
                    playerIndex = hiddenUnit;
                    unitPositions[4 + (playerIndex * 11)] = 1;
                    unitData[19 + (playerIndex * 37)] = 4;
                    if (speed > unitData[6 + (playerIndex * 37)] >> 2) {
                        unitData[29 + (playerIndex * UNIT_STRIDE)] = (byte)(unitData[29 + (playerIndex * UNIT_STRIDE)] - (speed >> 1));
                        removeDrawNode(unitData[(playerIndex * UNIT_STRIDE) + 23], unitData[(playerIndex * UNIT_STRIDE) + 22]);
                        unitData[22 + (playerIndex * UNIT_STRIDE)] = insertDrawNode((byte) 0, playerIndex);
                        unitData[23 + (playerIndex * UNIT_STRIDE)] = 0;
                        unitPositions[8 + (playerIndex * 11)] = tick;
                        unitData[2 + (playerIndex * 37)] = 9;
                    } else {
                        unitData[2 + (playerIndex * UNIT_STRIDE)] = 5;
                        setSpriteAnimFrame(unitData[17 + (playerIndex * UNIT_STRIDE)], 0 + (unitData[0 + (playerIndex * UNIT_STRIDE)] % 12) / 3 * 16);
                    }
                    hiddenUnit = -1;
                }
                resetKeys();
            }
        }
        if ((unitPositions[4 + (playerIndex * 11)] & 8) != 0) {
            unitPositions[4 + (playerIndex * 11)] &= -4194305;
            // Bit 22 is cleared before choosing a target, so facing follows targetIndex and not
            // selectedUnit.
            targetIndex = pickTarget(playerIndex, 0, 12100);
            if (targetIndex != -1 && (unitPositions[4 + (targetIndex * 11)] & 32) == 32) {
                raiseWanted(10);
            }
            if ((previousKeys & 32) != 0) {
                lastFireTick = tick;
                if (targetIndex != -1) {
                    updateCombat(playerIndex, targetIndex);
                    if (missionMode == 10 && levelIndex == 5 && focusUnit == targetIndex) {
                        restartLevel();
                    }
                    if ((unitPositions[4 + (targetIndex * 11)] & 3) != 3) {
                        if (unitData[2 + (targetIndex * 37)] != 10) {
                            unitData[(targetIndex * UNIT_STRIDE) + 2] = 7;
                        }
                        raiseWanted(2);
                        if ((unitPositions[4 + (targetIndex * 11)] & 32) != 0) {
                            unitData[2 + (targetIndex * 37)] = 8;
                        }
                    } else {
                        raiseWanted(1);
                    }
                    if ((unitPositions[4 + (targetIndex * 11)] & 32) != 0) {
                        raiseWanted(4);
                    }
                }
            }
            // The target is dropped 45 ticks after the last input 32.
            if (tick - lastFireTick >= 45L) {
                targetIndex = -1;
                unitPositions[4 + (playerIndex * 11)] &= -9;
            }
        } else if ((previousKeys & 32) != 0) {
            lastFireTick = tick;
            unitPositions[4 + (playerIndex * 11)] |= 8;
            unitPositions[4 + (playerIndex * 11)] &= -4194305;
        }
        // Speed is zeroed on touching the top edge before the position is clamped.
        if (unitPositions[1 + (playerIndex * 11)] < unitData[32 + (playerIndex * 37)] << 8) {
            unitData[13 + (playerIndex * 37)] = 0;
        }
        // Keeps the unit inside the map with a margin of slot 31 pixels on x, slot 32 at the top,
        // and half of slot 32 at the bottom, all in 1/256 units.
        unitPositions[0 + (playerIndex * 11)] = Math.max(unitData[31 + (playerIndex * 37)] << 8, unitPositions[0 + (playerIndex * 11)]);
        unitPositions[0 + (playerIndex * 11)] = Math.min(unitPositions[0 + (playerIndex * 11)], ((mapPixelW - 1) << 8) - (unitData[31 + (playerIndex * 37)] << 8));
        unitPositions[1 + (playerIndex * 11)] = Math.max(unitData[32 + (playerIndex * 37)] << 8, unitPositions[1 + (playerIndex * 11)]);
        unitPositions[1 + (playerIndex * 11)] = Math.min(unitPositions[1 + (playerIndex * 11)], ((mapPixelH - 1) << 8) - ((unitData[32 + (playerIndex * 37)] << 8) / 2));
        refreshTiles();
        // Every 32 frames the tile flags under the player are checked. A message is set only when
        // message[0] < 0 (free) or message[1] == 1 (replaceable).
        if ((frameCounter & 31) == 0) {
            int district = tileFlagsAt(unitPositions[0 + (playerIndex * 11)], unitPositions[1 + (playerIndex * 11)]);
            if (lastDistrict != district && (message[0] < 0 || message[1] == 1)) {
                message[0] = 76 + district;
                message[1] = 1;
            }
            lastDistrict = district;
        }
    }

    private static void raiseWanted(int kind) {
        if (!wantedEnabled) {
            return;
        }
        // Any gain cancels progress toward the next decay step (wantedDecayTimer > 0 becomes 0). Level 5
        // takes no more gains.
        if (!policeAlerted) {
            return;
        }
        if (wantedDecayTimer > 0) {
            wantedDecayTimer = 0;
        }
        if (wantedLevel == 5) {
            return;
        }
        // Inputs of 8 and above other than 12 only lift level 0 to 1 with total 140. Input 12
        // moves up one level, capped at 4, and sets the total to that level's gameConfig[54 +
        // level] * 10.
        if (kind >= 8) {
            if (kind != 12) {
                if (wantedLevel == 0) {
                    playSong(-1);
                    wantedLevel = 1;
                    wantedDecayTimer = -2000;
                    wantedPoints = 140;
                    if (message[0] < 0) {
                        message[0] = 64;
                        message[1] = 1;
                    } else if (message[1] == 1) {
                        message[0] = 64;
                    }
                    elitePercent = gameConfig[42 + wantedLevel];
                    return;
                }
                return;
            }
            playSong(-1);
            wantedLevel += 1;
            wantedDecayTimer = -2000;
            wantedLevel = Math.min(wantedLevel, 4);
            wantedPoints = gameConfig[54 + wantedLevel] * 10;
        } else {
            // deltaTable has 5 entries per input, one per level 0..4; for example input 2 at level
            // 3 reads entry 13. The level rises when the total reaches gameConfig[54 + level] * 10.
            wantedPoints += deltaTable[(kind * 5) + wantedLevel];
            if (wantedPoints < gameConfig[54 + wantedLevel] * 10) {
                return;
            }
            playSong(-1);
            wantedLevel += 1;
            wantedDecayTimer = -2000;
            if (message[0] < 0) {
                message[0] = 64;
                message[1] = 1;
            } else if (message[1] == 1) {
                message[0] = 64;
            }
        }
        elitePercent = gameConfig[42 + wantedLevel];
    }

    private static void decayWanted(int amount) {
        if (wantedLevel <= 0) {
            wantedPoints = 0;
            wantedLevel = 0;
            return;
        }
        wantedPoints -= amount;
        // A level's floor is the threshold of the level below it, and each call drops at most one
        // level.
        if (wantedPoints < gameConfig[54 + (wantedLevel - 1)] * 10) {
            wantedLevel--;
            elitePercent = gameConfig[42 + wantedLevel];
        }
    }

    private static void lowerWanted() {
        // Drops one level and puts the total at that level's floor, or at 0 when level 0 is
        // reached.
        wantedLevel--;
        if (wantedLevel <= 0) {
            wantedPoints = 0;
            wantedLevel = 0;
        } else {
            wantedPoints = gameConfig[54 + (wantedLevel - 1)] * 10;
        }
        elitePercent = gameConfig[42 + wantedLevel];
    }

    /**
     * Commands 0 to 4 add to ammo slots 1 to 5, 6 adds to money, 8 lowers the wanted level, and 9
     * copies the player's byte 30 into byte 29. Every command except 6 then calls playSong(-1) and
     * offers 90 + command to message.
     */
    private static void applyCommand(int command, int amount) {
        int messageId = 90 + command;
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
                    * gameConfig[12 + slot];

                int next;
                if (current == 0) {
                    next =
                        delta
                        - gameConfig[12 + slot] << 16
                        | gameConfig[12 + slot];

                    // Filling the player's selected slot stamps the current tick into the player's
                    // position record and sets reloading.
                    if (slot == unitData[25 + playerIndex * 37]) {
                        unitPositions[8 + playerIndex
                            * 11] = tick;
                        reloading = true;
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
                        50 * gameConfig[12 + slot], sum);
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
                money += amount * 10;
                if (message[0] < 0
                    || message[1] == 1) {
                    message[0] = 96;
                    message[1] = 1;
                }
                // Returns early, so command 6 skips playSong(-1) and the write of 90 + command
                // below.
                return;
            case 8:
                lowerWanted();
                break;
            case 9:
                unitData[29 + playerIndex * 37] =
                    unitData[30 + playerIndex * 37];
                break;
            default:
                break;
        }
        playSong(-1);
        if (message[0] < 0
            || message[1] == 1) {
            message[0] = messageId;
            message[1] = 1;
        }
    }

    /**
     * Returns the highest level index, from 19 down, whose flag bit 0 is set and whose 24-pixel
     * box the player overlaps, or -1 if none. It searches only while no level runs and no dialog
     * is open.
     */
    private static int findReadySlot() {
        int slot;
        if (levelIndex >= 0 || endState != 0) {
            return -1;
        }
        for (slot = 19; slot >= 0; slot--) {
            // Level 6, for example, reads byte 1 shifted right by 4; only bit 0 is tested.
            if (((
                (levelFlags[slot / 4]
                & 0xFF) >> slot % 4 * 2 & 3) & 1)
                == 1) {
                int cx =
                    tileX(levelScripts[slot][4],
                    levelScripts[slot][3]);
                int cy =
                    tileY(levelScripts[slot][4],
                    levelScripts[slot][3]);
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
     * Applies the running level's per-frame rules for the mode in missionMode. Outside a level or
     * during a dialog it only copies money to savedMoney.
     */
    private static void updateTick() {
        if (levelIndex < 0 || endState != 0) {
            savedMoney = money;
            return;
        }
        int distance;
        // A positive missionTimer counts down by frameDelta and restarts the level when it runs out.
        // Zero means no timer.
        if (missionTimer > 0) {
            missionTimer -= frameDelta;
            if (missionTimer <= 0) {
                restartLevel();
                return;
            }
        }
        switch (missionMode) {
            case 7:
                // Distances are squared. 2500, 5625 and 22500 are 50, 75 and 150 squared, so no
                // square root is needed.
                if ((distance =
                    getDistanceBetweenUnits(playerIndex, focusUnit)) < 2500) {
                    // Within 50, a type-3 player loses 1.5 × frameDelta (75 at frameDelta 50) and
                    // gets bit 8388608 set.
                    if (unitData[19 + playerIndex * 37]
                        == 3) {
                        healthPoints -=
                            frameDelta * 3 / 2;
                        unitPositions[4 + playerIndex
                            * 11] |= 8388608;
                        if (message[0] < 0
                            || message[1] == 1) {
                            message[0] = 60;
                            message[1] = 1;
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
                    // capped at healthPointsMax. The division truncates, so a frameDelta below 3 regains
                    // nothing.
                    if ((unitPositions[4 + playerIndex
                        * 11]
                        & 8388608) == 0) {
                        if (message[0] < 0
                            || message[1] == 1) {
                            message[0] = 61;
                            message[1] = 1;
                        }
                        healthPoints -=
                            frameDelta;
                    } else {
                        unitPositions[10 + playerIndex
                            * 11]++;
                        healthPoints +=
                            frameDelta / 3;
                        healthPoints =
                            Math.min(healthPoints, healthPointsMax);
                        if (message[0] < 0
                            || message[1] == 1) {
                            message[0] = 62;
                            message[1] = 1;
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
                        if (message[0] < 0
                            || message[1] == 1) {
                            message[0] = 61;
                            message[1] = 1;
                        }
                    } else {
                        unitPositions[10 + playerIndex
                            * 11]++;
                        if (message[0] < 0
                            || message[1] == 1) {
                            message[0] = 62;
                            message[1] = 1;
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
                if (focusUnit == -1) {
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
                    if (overlapsArea(focusUnit,
                        focusX, focusY,
                        focusX + (focusWidth
                        << 8),
                        focusY + (focusHeight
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
                } else if (unitData[29 + focusUnit
                    * 37] < unitData[30 + focusUnit
                    * 37]) {
                    // For other player types, the focused unit's bytes 29 and 30 become
                    // healthPoints and its cap healthPointsMax, but only while byte 29 is below byte 30.
                    healthPoints =
                        unitData[29 + focusUnit * 37];
                    healthPointsMax =
                        unitData[30 + focusUnit * 37];
                }
            default:
                return;
        }
    }

    private static boolean canPerformAction() {
        granted:
        {
            switch (missionMode) {
                case 1:
                    if (checkFlags()
                        && overlapsArea(playerIndex,
                        focusX, focusY,
                        focusX + (focusWidth
                        << 8),
                        focusY + (focusHeight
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
                        && focusUnit == -1) {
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
                        && levelIndex != 5 || focusUnit != -1
                        || unitData[29 + playerIndex * 37]
                        <= 0) {
                        return false;
                    }
                    break granted;
                case 22:
                    // Range is unit byte 21 shifted left by 8, compared with getDistance's squared pixels.
                    if (checkFlags()
                        && getDistance(playerIndex,
                        unitPositions[0 + focusUnit
                        * 11], unitPositions[1 + focusUnit
                        * 11]) < unitData[21 + focusUnit
                        * 37] << 8) {
                        // Granting has side effects: the focused unit's byte 2 becomes 6, and a
                        // sprite frame is picked from byte 0. Values 0 to 11 map in threes to
                        // frames 1, 17, 33 and 49.
                        unitData[2 + focusUnit
                            * 37] = 6;
                        setSpriteAnimFrame(unitData[17 + focusUnit
                            * 37],
                            1 + unitData[0 + focusUnit
                            * 37] % 12 / 3
                            * 16);
                        break granted;
                    }
                    return false;
            }
        }
        return true;
    }

    /**
     * Each set bit of blockFlags adds a rule. 2 refuses a type-4 player, 1 refuses a type-3
     * player, 4 refuses a nonzero player byte 13, 8 refuses a positive wantedLevel, and 16 requires
     * a type-3 player with bit 2048. Bits 1 and 16 together therefore always refuse.
     */
    private static boolean checkFlags() {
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
                        && wantedLevel > 0) {
                        return false;
                    }

                    if ((blockFlags & 16) == 16
                        && (unitData[19 + playerIndex
                        * 37] != 3 || (unitPositions[4 + playerIndex
                        * 11]
                        & 2048) == 0)) {
                        return false;
                    }

                    break checks;
                }
                return false;
            }
            return false;
        }

        return true;
    }

    /**
     * Draws markers for the current mode. With overlay true it draws on the full 128 × 128 screen.
     * Otherwise it clips to the play area starting at y 12, 100 tall, and advances focusProgress.
     */
    private static void drawMarkers(boolean overlay) {
        // Nothing is drawn while message holds a value in state 0 or 2.
        if (message[0] >= 0
            && (message[1] == 0 || message[1]
            == 2)) {
            return;
        }
        if (shopZones != null) {
            for (int order = 0; order < mapBlocks.length; order++) {
                // Only the low five bits of a mapBlocks entry pick the layer.
                int layer = mapBlocks[order] & 0x1F;
                if (shopZones[layer] != null) {
                    short[] points = shopZones[layer];
                    // entries of five: x, y, draw order index, ...
                    for (int p = 0; p < points.length; p += 5) {
                        // A point is drawn only in the pass whose order index matches its third
                        // field.
                        if (points[p + 2] == order) {
                            int dotX = points[p + 0] + tileToPixelX(order);
                            int dotY = points[p + 1] + tileToPixelY(order);
                            graphics.setColor(65535);
                            drawMapDot(dotX - mapOriginX,
                                dotY - mapOriginY, false);
                        }
                    }
                }
            }
        }
        if (!overlay) {
            focusProgress++;
        }
        if (levelIndex < 0) {
            if (overlay) {
                graphics.setClip(0, 0, 128, 128);
            }
            for (int index = 0; index < 20; index++) {
                if (((
                    (levelFlags[index / 4]
                    & 0xFF) >> index % 4 * 2)
                    & 1) == 1) {
                    short col = levelScripts[index][4];
                    short row = levelScripts[index][3];
                    // >> 8 turns tileX and tileY into pixels.
                    int px = tileX(col, row) >> 8;
                    int py = tileY(col, row) >> 8;
                    graphics.setColor(41215);
                    if (overlay) {
                        drawMapDot(px - mapOriginX,
                            py - mapOriginY, true);
                        // px + 12 is the middle of the 24-pixel marker, shifted back left by 8 for
                        // drawPointer.
                        drawPointer(px + 12
                            << 8, py + 12 << 8, false, true);
                    } else {
                        if (px + screenOffsetX
                            > 128
                            || px + screenOffsetX + 24
                            + 2 < 0
                            || py + screenOffsetY
                            > 100
                            || py + screenOffsetY + 12
                            + 2 < 12) {
                            continue;
                        }

                        graphics.setColor(127, 191, 255);
                        graphics.setClip(0, 12, 128, 100);
                        // Three ellipses, each 1 pixel further in and 2 pixels smaller, make a
                        // ring 3 pixels thick and at most 26 × 14.
                        for (int k = 0; k < 3; k++) {
                            graphics.drawArc(px + screenOffsetX + k,
                                py + screenOffsetY + k + 6,
                                26 - k * 2, 14 - k * 2, 0, 360);
                        }
                    }
                }
            }
            return;
        } else if (endState != 0) {
            return;
        } else if (overlay) {
            graphics.setClip(0, 0, 128, 128);
            if (missionMode == 5
                || missionMode == 11
                || missionMode == 1) {
                graphics.setColor(16711935);
                drawMapDot((focusX
                    >> 8) - mapOriginX + focusWidth / 2,
                    (focusY
                    >> 8) - mapOriginY + focusHeight
                    / 2, true);
                if (levelIndex != 2) {
                    drawPointer(focusX + (focusWidth
                        / 2
                        << 8),
                        focusY + (focusHeight / 2
                        << 8), true, false);
                }
            } else if (focusUnit != -1) {
                if (missionMode == 8
                    || missionMode == 9
                    || missionMode == 10) {
                    // Red in modes 8, 9 and 10, yellow otherwise. The blinking pointer below makes
                    // the same choice.
                    graphics.setColor(16711680);
                } else {
                    graphics.setColor(16776960);
                }
                int centerX = getUnitX(focusUnit);
                int centerY = getUnitY(focusUnit);
                drawMapDot((centerX
                    >> 8)
                    - mapOriginX, (centerY
                    >> 8)
                    - mapOriginY, true);
                // Ramps from 0 to 255 over 16 frames and wraps; counts 0, 8 and 15 give 0, 136 and
                // 255.
                int blink = (frameCounter & 0xF)
                    * 255 / 15;
                if (missionMode == 8
                    || missionMode == 9
                    || missionMode == 10) {
                    graphics.setColor(blink, 0, 0);
                } else {
                    graphics.setColor(blink,
                        blink, 0);
                }
                drawPointer(centerX, centerY, false, false);
            } else if (missionMode != 32) {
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
                            if (missionMode
                                == 9
                                && unitData[19 + unit
                                * 37]
                                == 8 || missionMode
                                == 10) {
                                graphics.setColor(
                                    16711680);
                            } else {
                                graphics.setColor(
                                    16776960);
                            }
                            int centerX =
                                getUnitX(unit);
                            int centerY =
                                getUnitY(unit);
                            drawMapDot((centerX
                                >> 8)
                                - mapOriginX, (centerY
                                >> 8) - mapOriginY,
                                true);
                            int blink =
                                (frameCounter
                                & 0xF) * 255 / 15;
                            if (missionMode
                                == 9
                                && unitData[19 + unit
                                * 37]
                                == 8 || missionMode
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
        } else if (missionMode != 5
            && missionMode != 11
            && missionMode != 1) {
            return;
        } else {
            int px =
                (focusX
                >> 8) + screenOffsetX;
            int py =
                (focusY
                >> 8) + screenOffsetY;
            if (px < 128 && px
                + focusWidth >= 0 && py < 100 && py
                    + focusHeight >= 12) {
                if (focusUnit != -1
                    && (unitPositions[4 + focusUnit
                    * 11]
                    & 2048) == 2048
                    && focusUnit != playerIndex) {
                    graphics.setColor(16776960);
                } else {
                    graphics.setColor(255, 127,
                        255);
                }
                graphics.setClip(0, 12, 128, 100);
                // Mode 1 with blockFlags bit 2 set and bit 4 clear draws red chevrons instead of
                // the ring. It skips every fifth frame, so they flicker.
                if (missionMode == 1
                    && (blockFlags
                    & 2) != 0 && (blockFlags
                    & 4) == 0) {
                    graphics.setColor(16711680);
                    if (frameCounter % 5 != 0) {
                        for (int part = 0;
                            part < 4;
                            part++) {
                            int step;
                            // focusFlags 0 to 3 selects the stripe direction. Each of the four parts
                            // spans a quarter of the height or width, and step centres them; a
                            // height of 30 gives a step of 4 and bands of 7.
                            if (focusFlags == 0) {
                                step = focusHeight
                                    % 4 + 2;
                                graphics.drawLine(px,
                                    py + part * (focusHeight
                                    / 4) + step / 2, px
                                    + focusWidth - 1, py
                                    + part * (focusHeight
                                    / 4) + focusHeight
                                    / 8 - 2 + step
                                    / 2);
                                graphics.drawLine(px,
                                    py + (part + 1) * (focusHeight
                                    / 4) - 4 + step
                                    / 2, px
                                    + focusWidth - 1, py
                                    + part * (focusHeight
                                    / 4) + focusHeight
                                    / 8 - 2 + step
                                    / 2);
                            }

                            if (focusFlags == 1) {
                                step = focusWidth
                                    % 4 + 2;
                                graphics.drawLine(px
                                    + part * (focusWidth / 4) + focusWidth / 8
                                    - 2 + step / 2,
                                    py, px + part * (focusWidth
                                    / 4) + step / 2, py
                                    + focusHeight - 1);
                                graphics.drawLine(px
                                    + part * (focusWidth / 4) + focusWidth / 8
                                    - 2 + step / 2,
                                    py,
                                    px + (part + 1) * (focusWidth
                                    / 4) - 4 + step
                                    / 2, py
                                    + focusHeight - 1);
                            }

                            if (focusFlags == 2) {
                                step = focusHeight
                                    % 4 + 2;
                                graphics.drawLine(px,
                                    py + part * (focusHeight
                                    / 4) + focusHeight
                                    / 8 - 2 + step
                                    / 2, px + focusWidth
                                    - 1, py + part * (focusHeight
                                    / 4) + step / 2);
                                graphics.drawLine(px,
                                    py + part * (focusHeight
                                    / 4) + focusHeight
                                    / 8 - 2 + step
                                    / 2, px + focusWidth
                                    - 1, py + (part + 1) * (focusHeight
                                    / 4) - 4 + step
                                    / 2);
                            }

                            if (focusFlags == 3) {
                                step = focusWidth
                                    % 4 + 2;
                                graphics.drawLine(px
                                    + part * (focusWidth / 4) + step / 2,
                                    py, px + part * (focusWidth
                                    / 4) + focusWidth
                                    / 8 - 2 + step
                                    / 2, py + focusHeight
                                    - 1);
                                graphics.drawLine(px
                                    + (part + 1) * (focusWidth / 4) - 4 + step
                                    / 2, py,
                                    px + part * (focusWidth
                                    / 4) + focusWidth
                                    / 8 - 2 + step
                                    / 2, py + focusHeight
                                    - 1);
                            }
                        }
                    }
                } else {
                    for (int part = 0;
                        part < 3;
                        part++) {
                        graphics.drawArc(px - 1
                            + part, py - 1 + focusHeight
                            / 4 + part,
                            focusWidth + 2 - part
                            * 2, focusHeight / 2
                            + 2 - part * 2, 0, 360);
                    }
                }
            }

            // The ghost is a white shape sized prevFocusWidth × prevFocusHeight. It shows on focusProgress 1 and
            // 3 and is blank on 2.
            int gx =
                (prevFocusX
                >> 8) + screenOffsetX;
            int gy =
                (prevFocusY
                >> 8) + screenOffsetY;
            if (gx < 128 && gx + focusWidth >= 0 && gy
                < 100 && gy + focusHeight >= 12) {
                if (focusProgress == 1
                    || focusProgress == 3) {
                    graphics.setColor(16777215);
                    if (missionMode
                        == 1 && (prevBlockFlags
                        & 2) != 0
                        && (prevBlockFlags
                            & 4) == 0) {
                        graphics.fillRect(gx,
                            gy, prevFocusWidth, prevFocusHeight);
                    } else {
                        graphics.fillArc(gx
                            - 1,
                            gy - 1
                            + prevFocusHeight / 4,
                            prevFocusWidth + 2,
                            prevFocusHeight / 2 + 2, 0, 360);
                    }
                } else if (focusProgress > 2) {
                    // After stage 3 the ghost moves to -1, -1. This happens only while it is on
                    // screen.
                    prevFocusX = -1;
                    prevFocusY = -1;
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
                if (missionMode == 10
                    && focusUnit == unit) {
                    restartLevel();
                    return;
                } else if (unit == playerIndex
                    && missionMode == 4 && (unitPositions[4 + unit
                    * 11]
                    & 2048) != 0) {
                    focusUnit = -1;
                    advanceScript();
                    return;
                }
                break;
            case 2:
                if (unit == playerIndex) {
                    if (missionMode == 5
                        && (unitPositions[4 + unit
                        * 11]
                        & 2048) != 0
                        && overlapsArea(unit,
                        focusX, focusY,
                        focusX + (focusWidth
                        << 8),
                        focusY + (focusHeight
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
                    if (missionMode == 11
                        && (unitPositions[4 + unit
                        * 11]
                        & 8192) != 0
                        && overlapsArea(unit,
                        focusX, focusY,
                        focusX + (focusWidth
                        << 8),
                        focusY + (focusHeight
                        << 8))) {
                        if (message[0] < 0
                            || message[1] == 1) {
                            message[0] = 63;
                            message[1] = 1;
                        }
                        unitData[29 + unit * 37] = 0;
                        healthPoints = 500;
                        healthPointsMax = 500;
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
                if (missionMode != 10
                    && missionMode != 9 && missionMode != 11 && (unitPositions[4 + unit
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
            switch (missionMode) {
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
                        if (unit == focusUnit) {
                            focusUnit = -1;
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
                        if (unit == focusUnit) {
                            focusUnit = -1;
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
     * indexes trackData, levelScripts and levelFlags.
     */
    private static void loadLevel() {
        statusText = null;
        savedMoney = money;
        playSong(-1);
        altTextBank = null;
        releaseBackBuffer();
        loadTrack("/mt");
        altTextBank =
            trackData[levelIndex];
        clearTrackData();
        initBackBuffer();
        updateViewTiles();
        scriptPos = 0;
        endState = 0;
        missionTimer = 0;
        eventCounter = 0;
        skipMessages = false;
        // The level's mode comes from field 1 of its row.
        missionMode =
            levelScripts[levelIndex][1];
        int group = levelIndex / 4;
        // Clears and then sets both of the level's flag bits; level 6, for example, sets mask 0x30
        // in byte 1.
        levelFlags[group] &= ~(3 << levelIndex
            % 4 * 2);
        levelFlags[group] |= 3 << levelIndex % 4
            * 2;
        prevFocusX = -128;
        prevFocusY = -128;
        // Every unit in list 3 starts with bit 2048 clear.
        for (byte unit = sideHeads[3];
            unit
            != -1; unit =
            unitData[16 + unit * 37]) {
            unitPositions[4 + unit * 11] &=
                -2049;
        }
    }

	/**
	 * Runs one event sub-script: spawns units and sets script parameters.
	 */
	private static void runEventScript(int index) {
		short[] script = eventScripts[index];
		// result and cy are not reset per entry, so a command that spawns nothing leaves the
		// previous entry's result in place for the id step at the end of the loop.
		byte result = -1;
		int cy = 0;
		short length;
		// Each entry is a length word followed by that many words, the first being the command.
		// For example {2, 9, 5} sets waveLimit to 5, and the next entry starts three words
		// later.
		for (int pc = 0; pc < script.length; pc += length) {
			length = script[pc];
			pc++;
			switch (script[pc]) {
				case 0: {
					// tileX is 8.8 fixed point, so >> 8 gives whole units, and half the width is
					// added to reach the centre. Left edge 30 and width 16 give 38.
					int mx = (tileX(script[pc + 3], script[pc + 2]) >> 8) + tileWidth(script[pc + 3], script[pc + 2]) / 2;
					cy = (tileY(script[pc + 3], script[pc + 2]) >> 8) + tileHeight(script[pc + 3], script[pc + 2]) / 2;
					spawnEntity(result = allocSlot(3), (byte) 5, mx, cy, (short) 4, 0, 1, (byte) 1, 2051, 60, 0);
					unitData[6 + result * 37] = 35;
					drawableAnims[unitData[18 + result * 37] << 2] = 7;
					// For example, argument 8 gives (8 >> 2) * 3 = 6, and 16 wraps to 0.
					setUnitFacing(result, (script[pc + 4] >> 2) * 3 % 12);
					unitData[0 + result * 37] = 1;
					unitData[27 + result * 37] = (byte) script[pc + 5];

					// Set trigger fire mode
					if (script[pc + 6] == 1) {
						unitPositions[4 + result * 11] |= 4;
					} else if (script[pc + 6] == 2) {
						unitPositions[4 + result * 11] |= 0x2000;
						unitData[30 + result * 37] = 85;
						unitData[29 + result * 37] = 85;
					}

					resolveCollisions(result);
					unitPositions[4 + result * 11] |= 0x80000;
					break;
				}
				case 1: {
					// x is -1, and y reuses cy from the latest earlier case 0, 2 or 3 entry, or 0
					// if there was none.
					spawnEntity(result = allocSlot(3), (byte) 6, -1, cy, (short) 4, 0, 1, (byte) 1, 2051, 60, 2);
					drawableAnims[unitData[18 + result * 37] << 2] = 7;
					unitData[6 + result * 37] = 35;
					unitData[26 + result * 37] = (byte) script[pc + 6];

					short destCol = script[pc + 3];
					short destRow = script[pc + 2];
					int tileInfo = mapNodes[destCol][destRow * 7 + 2];
					// >> binds before ^, so this is (v >> 2) ^ 2, which flips bit 1 and maps 0↔2
					// and 1↔3. For example, v = 4 gives 3.
					int dir = script[pc + 4] >> 2 ^ 2;
					setUnitFacing(result, (script[pc + 4] >> 2) * 3 % 12);
					setPositionAtNode(result, destCol, destRow, dir);
					unitData[1 + result * 37] = unitData[0 + result * 37];
					setTargetNode(result, destCol, destRow, dir);

					// << binds before &, so each direction owns two bits and this tests the upper
					// one. Direction 3 tests 0x80.
					if ((tileInfo & 2 << dir * 2) != 0) {
						// Slide towards the linked entry point until no longer overlapping
						int link;
						// The high byte of the link is the column and the low byte the row. A
						// result of -1 becomes column -1 through the byte cast, which skips the
						// slide.
						byte homeCol = (byte) ((link = getNodeLink(destCol, destRow, dir)) >>> 8);
						int homeRow;
						int deltaX;
						int deltaY;
						int p;
						if ((homeRow = link & 0xff) >= 0 && homeCol >= 0) {
							deltaX = getNodeOffsetX(homeCol, homeRow, dir, 0) - unitPositions[0 + result * 11];
							deltaY = getNodeOffsetY(homeCol, homeRow, dir, 0) - unitPositions[1 + result * 11];
							p = 0;
						} else {
							deltaX = 0;
							deltaY = 0;
							p = 5;
						}
						boolean blocked;
						// With p = 0 the first pass only tests the current position. Each later
						// pass adds delta * p / 5, so deltaX 50 moves by 10, then 20, and so on,
						// until nothing on side 3 overlaps or p passes 5. With no link p starts at
						// 5, so one pass runs and nothing moves.
						do {
							unitPositions[0 + result * 11] += deltaX * p / 5;
							unitPositions[1 + result * 11] += deltaY * p / 5;
							blocked = false;
							for (byte other = sideHeads[3]; other != -1; other = unitData[16 + other * 37]) {
								if (other != result && unitsOverlap(other, result)) {
									blocked = true;
									break;
								}
							}
						} while (++p <= 5 && blocked);
					}

					unitData[27 + result * 37] = (byte) script[pc + 5];
					resolveCollisions(result);
					break;
				}
				case 2: {
					int mx = (tileX(script[pc + 4], script[pc + 3]) >> 8) + tileWidth(script[pc + 4], script[pc + 3]) / 2;
					cy = (tileY(script[pc + 4], script[pc + 3]) >> 8) + tileHeight(script[pc + 4], script[pc + 3]) / 2;
					result = allocSlot(2);

					// 2049 is 0x801 and 2081 is 0x821. They differ only in bit 0x20, the bit
					// updateEnemyAi tests when counting alerted units.
					int triggerFlag = 2049;
					if (script[pc + 2] != 0) {
						triggerFlag = 2081;
					}
					spawnEntity(result, (byte) 8, mx, cy, (short) 3, 0,
							script[pc + 2] == 0 ? -1 : 0, (byte) 1, triggerFlag, 35, 5);

					unitData[25 + result * 37] = (byte) script[pc + 5];
					unitData[6 + result * 37] = 4;
					if (unitData[25 + result * 37] > 0) {
						unitData[27 + result * 37] = (byte) (unitData[25 + result * 37] - 1);
					}

					// Set entry state
					setUnitState(result, (byte) script[pc + 6]);
					// Clearing 0x800 keeps this unit out of the id step below, out of findUnit and
					// out of clearState.
					if (script[pc + 6] == 3) {
						unitPositions[4 + result * 11] &= ~0x800;
					}
					break;
				}
				case 3: {
					int mx = (tileX(script[pc + 4], script[pc + 3]) >> 8) + tileWidth(script[pc + 4], script[pc + 3]) / 2;
					cy = (tileY(script[pc + 4], script[pc + 3]) >> 8) + tileHeight(script[pc + 4], script[pc + 3]) / 2;
					spawnEntity(result = allocSlot(0), (byte) 2, mx, cy, (short) 5,
							script[pc + 2], -1, (byte) 0, 2048, -1, -1);
					unitData[28 + result * 37] = (byte) script[pc + 5];
					break;
				}
				case 4:
					// Find the scripted unit with this id
					for (result = sideHeads[2]; result != -1; result = unitData[16 + result * 37]) {
						if ((unitPositions[4 + result * 11] & 0x800) != 0 && unitPositions[5 + result * 11] == script[pc + 1]) {
							focusUnit = result;
							break;
						}
					}
					if (result == -1) {
						for (result = sideHeads[3]; result != -1; result = unitData[16 + result * 37]) {
							if ((unitPositions[4 + result * 11] & 0x800) != 0 && unitPositions[5 + result * 11] == script[pc + 1]) {
								focusUnit = result;
								break;
							}
						}
					}

					// An id with no matching unit restarts the level and drops the rest of this
					// script.
					if (result < 0) {
						restartLevel();
						return;
					}
					if (unitData[19 + result * 37] == 5) {
						int cellIdx = tileIndexAt(unitPositions[0 + result * 11], unitPositions[1 + result * 11]);
						setUnitFacing(result, 3);
						unitData[1 + result * 37] = unitData[0 + result * 37];
						setTargetNode(result, cellIdx, 0, 1);
						unitData[2 + result * 37] = 2;
						unitData[19 + result * 37] = 6;
					}
					break;
				case 8:
					flyerLimit = script[pc + 1];
					break;
				case 9:
					waveLimit = script[pc + 1];
					break;
				case 10:
					elitePercent = script[pc + 1];
					break;
				case 11:
					wantedLevel = script[pc + 1];
					if (wantedLevel > 0) {
						// A wantedLevel of 2 reads gameConfig[55]. Zero or negative values give 0.
						wantedPoints = gameConfig[54 + wantedLevel - 1] * 10;
						break;
					}
					wantedPoints = 0;
					break;
				default:
					break;
			}
			// Give scripted units a sequential id
			if (result != -1 && (unitPositions[4 + result * 11] & 0x800) != 0) {
				unitPositions[5 + result * 11] = eventCounter++;
			}
		}
	}

	/**
	 * Finds a scripted unit (flag 0x800) on one side by script id, where a negative stateGroup
	 * accepts any state. Returns -1 when nothing matches.
	 */
	private static byte findUnit(int side, int stateGroup, int scriptId) {
		for (byte slot = sideHeads[side]; slot != -1; slot = unitData[16 + slot * 37]) {
			if ((stateGroup < 0 || unitData[19 + slot * 37] == stateGroup)
					&& (unitPositions[4 + slot * 11] & 0x800) == 2048
					&& unitPositions[5 + slot * 11] == scriptId) {
				return slot;
			}
		}
		return -1;
	}

	/**
	 * Advance event script to the next entry.
	 * Handles the various event commands: focus, spawn, timers, dialogs, etc.
	 */
	private static void advanceScript() {
		if (levelIndex < 0) {
			return; // No script loaded
		}

		// Advance to next entry (current entry size + 1)
		int entry = scriptPos;
		scriptPos += levelScripts[levelIndex][scriptPos] + 1;

		// Check for end of script
		int next;
		// Past the end, the script finishes only while the player's byte 29 is above zero. For a
		// dead player it stays on its last entry, and the restart runs it again.
		if ((next = scriptPos + 1) >= levelScripts[levelIndex].length) {
			if (unitData[29 + playerIndex * 37] > 0) {
				finishScript();
				playSong(-1);
			} else {
				scriptPos = entry;
			}
			return;
		}

		short[] row;
		missionMode = (row = levelScripts[levelIndex])[next];
		// prevBlockFlags keeps the previous entry's first argument word. blockFlags takes this
		// entry's, or 0 when the command is the last word.
		prevBlockFlags = blockFlags;

		// Keep reading ahead
		if (next + 1 < levelScripts[levelIndex].length) {
			blockFlags = row[next + 1];
		} else {
			blockFlags = 0;
		}

		// skipMessages is kept for command 32, which reads it below. Every other command clears it.
		if (missionMode != 32) {
			if (missionMode >= 8 && missionMode <= 11) {
				playSong(-1);
			}
			skipMessages = false;
		}

		// Process event command
		switch (missionMode) {
			case 1:
				focusTile(row[next + 3], row[next + 2]);
				focusUnit = -1;
				return;

			case 2:
				focusUnit = findUnit(0, 2, row[next + 2]);
				centerOnTarget();
				return;

			case 3:
			case 9:
				focusUnit = -1;
				focusX = -65535;
				focusY = -65535;
				return;

			case 4:
				focusUnit = findUnit(3, -1, row[next + 1]);
				centerOnTarget();
				return;

			case 5:
				focusTile(row[next + 3], row[next + 2]);
				focusUnit = -1;
				return;

			case 7:
				if (focusUnit == -1) {
					focusUnit = findUnit(3, -1, row[next + 2]);
				}
				unitPositions[4 + playerIndex * 11] &= ~0x800000;
				unitPositions[10 + playerIndex * 11] = 0;
				if (message[0] < 0 || message[1] == 1) {
					message[0] = 61;
					message[1] = 1;
				}
				healthPointsMax = 7000;
				healthPoints = 35000;
				return;

			case 8:
				focusUnit = findUnit(2, -1, row[next + 2]);
				centerOnTarget();
				return;

			case 10:
				for (byte slot = sideHeads[3]; slot != -1; slot = unitData[16 + slot * 37]) {
					if ((unitPositions[4 + slot * 11] & 0x800) == 2048
							&& unitPositions[5 + slot * 11] == row[next + 2]) {
						focusUnit = slot;
						break;
					}
				}
				centerOnTarget();
				return;

			case 11:
				focusTile(row[next + 3], row[next + 2]);

				// The focus is kept only if it is in state 3. Otherwise the first scripted side-3
				// unit with flag 0x2000 is taken, the flag set by fire mode 2 in runEventScript.
				if (focusUnit == -1 || unitData[19 + focusUnit * 37] != 3) {
					for (byte slot = sideHeads[3]; slot != -1; slot = unitData[16 + slot * 37]) {
						if ((unitPositions[4 + slot * 11] & 0x800) == 2048
								&& (unitPositions[4 + slot * 11] & 0x2000) != 0) {
							focusUnit = slot;
							break;
						}
					}
				}

				healthPoints = -1;
				return;

			case 16:
				// Add to the mission timer
				if (missionTimer <= 0) {
					missionTimer = 0;
					healthPointsMax = 0;
				}
				missionTimer += row[next + 1] * 1000;
				if (healthPoints < 0) {
					healthPointsMax += row[next + 1] * 1000;
				}
				// Commands 16, 17, 64, 184 and a skipped 32 recurse into the next entry, one stack
				// frame each. finishScript sets levelIndex to -1, which ends the chain.
				advanceScript(); // Auto-advance to next
				return;

			case 17:
				missionTimer = 0;
				healthPoints = -1;
				advanceScript(); // Auto-advance
				return;

			case 22:
				for (byte slot = sideHeads[2]; slot != -1; slot = unitData[16 + slot * 37]) {
					// This matches on id alone, without the 0x800 test used by the other lookups.
					if (unitPositions[5 + slot * 11] == row[next + 2]) {
						unitData[2 + slot * 37] = 11;
						focusUnit = slot;
						unitData[21 + focusUnit * 37] = (byte) row[next + 3];

						if (unitData[19 + playerIndex * 37] == 4) {
							setSpriteAnimFrame(unitData[17 + playerIndex * 37],
									0 + unitData[0 + playerIndex * 37] % 12 / 3 * 16);
							return;
						}
						return;
					}
				}
				return;

			case 32:
				// Show a message unless it was already shown
				lastFireTick = 0L;
				if (skipMessages) {
					advanceScript();
					hudDirty = true;
					return;
				}
				// scriptPos + 3 and scriptPos + 4 are the same words as next + 2 and next + 3.
				message[0] = row[scriptPos + 3];
				message[1] = 0;
				message[2] = row[scriptPos + 4];
				message[3] = 1;
				pageIndex = 0;
				return;

			case 42:
				if (focusUnit != -1) {
					releaseSlot(2, focusUnit);
					return;
				}
				break;

			case 64:
				// Execute a sub-script
				runEventScript(row[next + 1]);
				advanceScript(); // Continue after sub-script
				return;

			case 184:
				// The amount is capped at money, so non-negative money stops at 0. A
				// money of 2500 with argument 3 leaves 0.
				money -= Math.min(row[next + 1] * 1000, money);
				advanceScript(); // Auto-advance
				break;

			default:
				break;
		}
	}

	/**
	 * Marks the current level complete, applies its end commands
	 * and queues the next level.
	 */
	private static void finishScript() {
		short[] cmds = levelEndScripts[levelIndex];

		// Two completion bits per level; mark this one as completed
		int flagIndex = levelIndex / 4;
		levelFlags[flagIndex] &= ~(3 << levelIndex % 4 * 2);
		levelFlags[flagIndex] |= 2 << levelIndex % 4 * 2;

		endState = 1;
		int prevLevel = levelIndex;
		// levelIndex is -1 before the commands run, so advanceScript returns at once from here on.
		levelIndex = -1;

		short length;
		for (int pos = 0; pos < cmds.length; pos += length) {
			length = cmds[pos];
			pos++;
			switch (cmds[pos]) {
				case 0: {
					// Argument 25 gives applyCommand(6, 2) and endState 25 on level 0, but
					// applyCommand(6, 25) and endState 250 on later levels.
					int bonus = prevLevel > 0 ? cmds[pos + 1] * 10 : cmds[pos + 1];
					applyCommand(6, bonus / 10);
					endState = bonus;
					break;
				}
				case 1:
					applyCommand(cmds[pos + 1], 1);
					break;
				case 2: {
					// Unlock another level
					short level = cmds[pos + 1];
					levelFlags[level / 4] &= ~(3 << level % 4 * 2);
					levelFlags[level / 4] |= 1 << level % 4 * 2;
					break;
				}
				case 3:
					pairFlags[cmds[pos + 1]] = 1;
					spawnMapObjects(activeGroup, tileIndexAt(unitPositions[0 + playerIndex * 11], unitPositions[1 + playerIndex * 11]));
					break;
				case 4:
					wantedPoints = 0;
					wantedLevel = 0;
					break;
				default:
					break;
			}
		}

		// This is the money restartLevel restores.
		savedMoney = money;

		// Load next level
		if (prevLevel + 1 < levelScripts.length) {
			spawnIndex = 0;
			spawnTile = (byte) levelScripts[prevLevel + 1][4];
			persistState(true);
		} else {
			endingPhase = 1;
		}

		missionTimer = 2000;
		clearState();
	}

	/**
	 * Releases every unit of sides 2 and 3 that overlaps the given unit.
	 */
	private static void resolveCollisions(byte unit) {
		for (int side = 0; side < 2; side++) {
			byte next;
			for (byte other = sideHeads[2 + side]; other != -1; other = next) {
				// The link is read ahead because releaseSlot may unlink this unit.
				next = unitData[16 + other * 37];
				if (unit != other && unitsOverlap(unit, other)) {
					releaseSlot(2 + side, other);
				}
			}
		}
	}

	private static void restartLevel() {
		playSong(-1);
		money = savedMoney;
		endState = -1;
		missionTimer = 2000;
		clearState();
	}

	/**
	 * Clears the script marks of all units and resets the script state.
	 */
	private static void clearState() {
		if (sideHeads == null) {
			return;
		}
		for (int side = 0; side <= 3; side++) {
			for (byte slot = sideHeads[side]; slot != -1; slot = unitData[16 + slot * 37]) {
				if ((unitPositions[4 + slot * 11] & 0x800) != 0) {
					unitPositions[4 + slot * 11] &= ~0x800;
					unitPositions[5 + slot * 11] = -1;
				}
			}
		}
		focusUnit = -1;
		healthPoints = -1;
		levelIndex = -1;
		flyerLimit = 4;
		waveLimit = 3;
		// wantedLevel comes from command 11 of runEventScript, and a value of 0 reads
		// gameConfig[42]. flyerLimit and waveLimit are defaults that commands 8 and 9 override.
		elitePercent = gameConfig[42 + wantedLevel];
	}

	/**
	 * Moves the focus to a tile, keeping the previous focus rectangle.
	 */
	private static void focusTile(int block, int tile) {
		prevFocusX = focusX;
		prevFocusY = focusY;
		prevFocusWidth = focusWidth;
		prevFocusHeight = focusHeight;
		focusProgress = 0;
		focusX = tileX(block, tile);
		focusY = tileY(block, tile);
		// Each tile has four shorts: x, y, size and flags. The size word holds width in the low
		// byte and height in the high byte, so 0x1020 gives width 32 and height 16.
		focusWidth = missionAreas[mapBlocks[block] & 0x1f][tile * 4 + 2] & 0xff;
		focusHeight = missionAreas[mapBlocks[block] & 0x1f][tile * 4 + 2] >> 8 & 0xff;
		focusFlags = missionAreas[mapBlocks[block] & 0x1f][tile * 4 + 3] & 0xff;
	}

	// Tile position in 8.8 fixed point
	private static int tileX(int block, int tile) {
		// Tile x 10 in a block at 20 gives 30 << 8 = 7680.
		return (missionAreas[mapBlocks[block] & 0x1f][tile * 4 + 0] << 8) + (tileToPixelX(block) << 8);
	}

	private static int tileY(int block, int tile) {
		return (missionAreas[mapBlocks[block] & 0x1f][tile * 4 + 1] << 8) + (tileToPixelY(block) << 8);
	}

	private static int tileWidth(int block, int tile) {
		return missionAreas[mapBlocks[block] & 0x1f][tile * 4 + 2] & 0xff;
	}

	private static int tileHeight(int block, int tile) {
		return missionAreas[mapBlocks[block] & 0x1f][tile * 4 + 2] >> 8 & 0xff;
	}

	private static void centerOnTarget() {
		if (focusUnit != -1) {
			focusX = getUnitX(focusUnit);
			focusY = getUnitY(focusUnit);
			focusWidth = unitData[31 + focusUnit * 37];
			focusHeight = unitData[32 + focusUnit * 37];
			// The centre moves back by half the box, so centre 100 << 8 with width 20 gives 90 <<
			// 8. Nothing changes when no unit was found.
			focusX -= unitData[31 + focusUnit * 37] / 2 << 8;
			focusY -= unitData[32 + focusUnit * 37] / 2 << 8;
		}
	}

	// A police unit witnesses the player while it is alive and near the view, which follows him.
	private static boolean isAlerted(byte unit) {
		return unitData[29 + unit * 37] > 0 && isObjectVisible(unit);
	}

	/**
	 * Counts alerted units, updates all units and periodically releases
	 * units that are too far away or not part of the allowed script groups.
	 */
	private static void updateEnemyAi() {
		policeAlerted = false;
		aiTimer -= frameDelta;
		eliteCounts[0] = 0;
		eliteCounts[1] = 0;
		for (int side = 0; side < 5; side++) {
			byte unit = sideHeads[side];
			while (unit != -1) {
				if (unit == hiddenUnit) {
					unit = unitData[16 + unit * 37];
					continue;
				}
				// Only units with flag 0x20 are counted, and none while the AI is frozen or
				// disabled. State 8 counts in slot 0 and all other states in slot 1.
				if ((unitPositions[4 + unit * 11] & 0x20) == 32 && !playerDied && !isGameOver) {
					eliteCounts[unitData[19 + unit * 37] == 8 ? 0 : 1]++;
					if (isAlerted(unit)) {
						policeAlerted = true;
					}
				}
				unit = unitData[16 + unit * 37];
			}
		}
		for (int side = 0; side < 5; side++) {
			byte unit = sideHeads[side];
			while (unit != -1) {
				if (unit == hiddenUnit) {
					unit = unitData[16 + unit * 37];
					continue;
				}
				// The link is read before updateUnit and releaseSlot, either of which may take the
				// unit out of its list.
				byte next = unitData[16 + unit * 37];
				updateUnit(unit);
				if (unitData[22 + unit * 37] != 0) {
					updateDrawNode(unitData[23 + unit * 37], unitData[22 + unit * 37]);
				}
				// Despawn checks run only on passes where aiTimer has run out, and they skip
				// scripted units and states 0 and 4.
				if (aiTimer <= 0 && unitData[19 + unit * 37] != 0 && unitData[19 + unit * 37] != 4
						&& (unitData[30 + unit * 37] <= 0 || unitData[29 + unit * 37] > 0)
						&& (unitPositions[4 + unit * 11] & 0x800) == 0) {
					if (unitPositions[5 + unit * 11] == -1) {
						if (getDistanceBetweenUnits(playerIndex, unit) > rangeSquares[side]) {
							releaseSlot(side, unit);
						}
					} else {
						// The top 16 bits of the id are a tag, so 0x30005 gives 3. Only a tag in
						// the four neighborIds keeps the unit.
						int tag = unitPositions[5 + unit * 11] >> 16;
						boolean allowed = false;
						for (int i = 0; !allowed && i < 4; i++) {
							if (neighborIds[i] == tag) {
								allowed = true;
							}
						}
						if (!allowed) {
							releaseSlot(side, unit);
						}
					}
				}
				unit = next;
			}
		}
		if (aiTimer <= 0) {
			// The reset comes after the loop, so every unit gets the check in the same pass.
			aiTimer = 300;
		}
	}

	private static void initSlots() {
		sideHeads = new byte[5];
		slotCounts = new byte[5];
		eliteCounts = new byte[2];
		freeList = new byte[30];
		for (int i = 0; i < 30; i++) {
			freeList[i] = createEntity();
		}
		for (int i = 0; i < 5; i++) {
			sideHeads[i] = -1;
			slotCounts[i] = 0;
		}
		freeCount = 30;
	}

	private static void releaseAllUnits() {
		if (sideHeads == null) {
			return;
		}
		for (int side = 0; side < 5; side++) {
			byte next;
			for (byte unit = sideHeads[side]; unit != -1; unit = next) {
				next = unitData[16 + unit * 37];
				releaseSlot(side, unit);
			}
			sideHeads[side] = -1;
		}
		nextDrawableId = 0;
		entityCount = 0;
		drawablePositions = null;
		drawableAnims = null;
		unitData = null;
		entityShorts = null;
		unitPositions = null;
	}

    /**
     * Takes a unit slot from the free stack and links it at the head of the given side's list.
     * Returns -1 if no slot is free.
     */
    private static byte allocSlot(int side) {
        if (freeCount <= 0) {
            return -1;
        }
        // freeList is a stack with its top at freeCount - 1. The taken entry is reset to -1,
        // so only indices below freeCount hold free units.
        freeCount--;
        slotCounts[side]++;
        byte unit = freeList[freeCount];
        freeList[freeCount] = -1;
        // Link the new unit in front of the old head: its next (offset 16) becomes the old head,
        // and the old head's previous (offset 15) becomes the new unit.
        unitData[16 + unit * 37] = sideHeads[side];
        sideHeads[side] = unit;
        if (unitData[16 + unit * 37] != -1) {
            unitData[15 + unitData[16 + unit * 37] * 37] = unit;
        }
        return unit;
    }

    /**
     * Unlinks a unit from the given side's list and returns its slot to the free stack.
     */
    private static void releaseSlot(int side, byte unit) {
        // Clear every global reference to this unit first, so that none of them points at the slot
        // once it is reused.
        if (unit == targetIndex) {
            targetIndex = -1;
        }
        if (unit == selectedUnit) {
            selectedUnit = -1;
        }
        if (unit == focusUnit) {
            focusUnit = -1;
        }
        // The unit must be in the list of this side. Unlinking it from another side's list would
        // corrupt both lists and slotCounts.
        if (unit == sideHeads[side]) {
            sideHeads[side] = unitData[16 + unit * 37];
            if (sideHeads[side] != -1) {
                unitData[15 + sideHeads[side] * 37] = -1;
            }
        } else {
            // A middle or tail node: prev.next becomes next, and next.prev becomes prev when there
            // is a next.
            unitData[16 + unitData[15 + unit * 37] * 37] = unitData[16 + unit * 37];
            if (unitData[16 + unit * 37] != -1) {
                unitData[15 + unitData[16 + unit * 37] * 37] = unitData[15 + unit * 37];
            }
        }
        resetEntity(unit);
        slotCounts[side]--;
        freeList[freeCount] = unit;
        freeCount++;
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
            if ((unitPositions[4 + curr * 11] & 4) == 0 && unitData[2 + curr * 37] != 4) {
                if ((unitPositions[4 + curr * 11] & 0x800) == 0 && flaggedOnly != 0) {
                    curr = unitData[16 + curr * 37];
                    continue;
                }
                int distance = getDistanceBetweenUnits(curr, playerIndex);
                if (flaggedOnly == 0 && (unitPositions[4 + curr * 11] & 0x800) != 0 && isObjectVisible(curr) && distance > 0) {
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
            curr = unitData[16 + curr * 37];
        }
        return closest;
    }

    /**
     * Returns true if unit target lies on the side of unit origin given by direction facing (0–11),
     * tested as a half-plane on the offset between them.
     */
    private static boolean isInDirection(byte origin, byte target, int facing) {
        int dx, dy;

        dx = unitPositions[0 + target * 11] - unitPositions[0 + origin * 11];
        dy = unitPositions[1 + target * 11] - unitPositions[1 + origin * 11];

        // The boundaries use a slope of 2 (dy against dx). For example, with facing 1 and an offset of
        // (1, 1), 1 < 2 holds, so the test is true. A point exactly on a boundary fails both
        // opposite tests, and any facing outside 0–11 returns false.
        switch (facing) {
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
        byte facing = unitData[0 + attacker * 37];
        int firstSide;
        int step;
        int endSide;

        if (unitData[19 + attacker * 37] == 3) {
            firstSide = 3;
            step = -1;
            endSide = 1;
        } else {
            firstSide = 2;
            step = 1;
            endSide = 4;
        }

        for (int side = firstSide; side != endSide; side += step) {
            for (byte target = sideHeads[side]; target != -1; target = unitData[16 + target * 37]) {
                if (unitData[29 + target * 37] > 0 && target != attacker) {
                    int flags = unitPositions[4 + target * 11];
                    // At wantedLevel 0, targets with flag 0x20 are skipped once the current best is
                    // a target without that flag.
                    if (wantedLevel != 0 || (flags & 0x20) == 0 || best == -1 || (unitPositions[4 + best * 11] & 0x20) != 0) {
                        int heavy = unitData[2 + target * 37] != 11 && unitData[2 + target * 37] != 10 && unitData[2 + target * 37] != 8 ? 0 : 1;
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
                        if (isInDirection(attacker, target, facing) && (distance = getDistanceBetweenUnits(target, playerIndex)) > 0
                                && distance < maxDistance && (distance < bestDistance || heavy != 0)) {
                            if (wantedLevel != 0 && (flags & 0x20) != 0) {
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
        nextFlyerTimer -= frameDelta;
        if (nextFlyerTimer <= 0) {
            // Each spawner runs at most three times per expiry, and stops at its first false
            // result.
            for (int i = 0; i < 3 && trySpawnEnemy(); i++) {}
            nextFlyerTimer = 500 + randomRange(0, 500);
        }
        nextWaveTimer -= frameDelta;
        if (nextWaveTimer <= 0) {
            for (int i = 0; i < 3 && trySpawnWave(); i++) {}
            nextWaveTimer = 300 + randomRange(0, 1000);
        }
        eliteTimer -= frameDelta;
        // eliteTimer cycles from +N*1000 down to -N*1000, where N = gameConfig[48 + wantedLevel]. Elites
        // may spawn only while it is positive. For example, with N 5 that is the first 5000 of
        // every 10000 time units.
        if (eliteTimer < -gameConfig[48 + wantedLevel] * 1000) {
            eliteTimer = gameConfig[48 + wantedLevel] * 1000;
        }
    }

    /**
     * Spawns one side-2 unit at a random spawn point of a neighbouring map cell that is out of view.
     */
    private static boolean trySpawnEnemy() {

        if ((flyerLimit - slotCounts[2]) <= 0) return false;

        int attempts = 0;
        int pick = randomRange(0, 4);

        // neighborTypes and neighborIds share the same index. If the neighbour has no spawn points,
        // activeGroup's points are used instead, still offset from the block neighborIds[pick].
        int group = neighborTypes[pick];
        if (waypoints[group] == null) {
            group = activeGroup;
            if (waypoints[group] == null) return false;
        }
        int baseX = tileToPixelX(neighborIds[pick]) << 8;
        int baseY = tileToPixelY(neighborIds[pick]) << 8;
        int pointCount;
        if ((pointCount = waypoints[group].length / 2) == 0) return false;

        int point = randomRange(0, pointCount);
        int distance;
        // Starting after a random point, each point is tried at most once. A point is rejected
        // when it is inside the view, has a negative cost, or is at least rangeSquares[2] away.
        do {
            point++;
            point %= pointCount;
            distance = getDistance(playerIndex, getWaypointX(group, point) + baseX, getWaypointY(group, point) + baseY);
        } while (attempts++ < pointCount
                && (isInsideView(getWaypointX(group, point) + baseX, getWaypointY(group, point) + baseY)
                || distance < 0 || distance >= rangeSquares[2]));

        if (attempts >= pointCount) return false;

        int x = getWaypointX(group, point) + baseX;
        int y = getWaypointY(group, point) + baseY;

        // Checking slotCounts[2] != 0 avoids dividing by zero. For example, 2 elites among 10
        // units is 20%, which allows another elite when elitePercent is 25.
        boolean elite = eliteTimer > 0 && slotCounts[2] != 0 && eliteCounts[0] * 100 / slotCounts[2] <= elitePercent;
        // Offsets are in 8.8 fixed point, so this jitter spans roughly -3 to +4 pixels.
        int spawnX = x + randomRange(-768, 1024);
        int spawnY = y + randomRange(-768, 1024);
        byte unit;
        if ((unit = allocSlot(2)) == -1) return false;
        initUnit(unit, spawnX, spawnY, elite, 6);
        // Maps 30–79 onto 1–3. For example, 50 gives 200 / 100 = 2.
        unitData[6 + unit * 37] = (byte) ((randomRange(30, 80) << 2) / 100);
        setWaypoint(unit, group, point);
        unitData[0 + unit * 37] = (byte) (randomRange(0, 4) << 2);
        return false;
    }

    /**
     * Sets up a freshly allocated side-2 unit; elite units get a rank from wantedLevel,
     * others a random rank from the gameConfig table.
     */
    private static void initUnit(byte unit, int x, int y, boolean elite, int action) {
        int remap = -1;
        if (elite) remap = 0;
        // spawnEntity takes whole pixels, so the 8.8 position is shifted down.
        spawnEntity(unit, (byte) 8, x >> 8, y >> 8, (short) 3, 0, remap, (byte) 1, 1, 35, action);
        if (elite) {
            unitPositions[4 + unit * 11] |= 0x20;
            if (wantedLevel < 3) unitData[25 + unit * 37] = 1;
            else if (wantedLevel == 3) unitData[25 + unit * 37] = 2;
            else unitData[25 + unit * 37] = 4;
            if (wantedLevel > 0) unitData[2 + unit * 37] = 8;
            unitData[27 + unit * 37] = (byte) (unitData[25 + unit * 37] - 1);
            return;
        }
        int chance = randomRange(0, 100);
        byte rank = 0;
        // A cumulative-weight walk over gameConfig[36..]: the rank is the first entry whose running sum
        // exceeds chance. For example, with weights 50 and 30, a chance of 60 yields magnitude 1.
        // The weights must sum past 99, or the loop reads beyond them.
        while (chance >= 0) {
            chance -= gameConfig[36 + rank];
            rank++;
        }
        byte magnitude = (byte) (rank - 1);
        unitData[25 + unit * 37] = magnitude;
        // About 5% of units (25% × 20%) get magnitude - 1 at offset 27. The rest of that 25% get
        // randomRange(6, 7).
        if (randomRange(0, 100) < 25) {
            if (randomRange(0, 100) < 20) {
                unitData[27 + unit * 37] = (byte) (magnitude - 1);
                return;
            }
            unitData[27 + unit * 37] = (byte) randomRange(6, 7);
        }
    }

    /**
     * Spawns one side-3 unit on the path node of a neighbouring map cell nearest to the player.
     * Returns true when the attempt failed and may be retried.
     */
    private static boolean trySpawnWave() {
        if ((waveLimit - slotCounts[3]) > 0) {
            int cell = neighborIds[randomRange(0, 4)];
            if (mapNodes != null && mapNodes[cell] != null) {
                int nodeCount;
                if ((nodeCount = mapNodes[cell].length / 7) == 0) return false;
                // Large starting value, so that any positive cost is lower.
                int bestDistance = 268435455;
                int bestNode = -1;
                for (int n = 0; n < nodeCount; n++) {
                    int distance;
                    if ((distance = getDistance(playerIndex, getNodeX(cell, n), getNodeY(cell, n))) < bestDistance && distance > 0) {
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
                if (eliteTimer > 0 && slotCounts[3] != 0 && eliteCounts[1] * 100 / slotCounts[3] < elitePercent) {
                    level = 1;
                    hp = 40;
                }
                byte unit = spawnUnitGroup(4, level);
                if (unit == -1) return false;
                // Overrides the hit points that spawnUnitGroup set for the level.
                unitData[6 + unit * 37] = (byte) hp;
                unitData[3 + unit * 37] = (byte) level;
                int dir = randomRange(0, 4);
                // Each path node takes 7 ints. Int 2 is a link mask with one bit per direction at
                // 2 << (dir * 2).
                int links = mapNodes[cell][node * 7 + 2];
                int tries = 0;
                int step = 5;
                do {
                    dir++;
                    dir %= 4;
                    if ((links & (2 << (dir * 2))) != 0) {
                        setUnitFacing(unit, dir * 3);
                        setPositionAtNode(unit, cell, node, dir);
                        int link;
                        // dir ^ 2 is the opposite direction. The link packs cell << 8 | node, and
                        // a negative cell or node means there is no link.
                        byte nextCell = (byte) ((link = getNodeLink(cell, node, dir ^ 2)) >>> 8);
                        int nextNode;
                        int dx;
                        int dy;
                        if ((nextNode = link & 0xff) >= 0 && nextCell >= 0) {
                            dx = getNodeOffsetX(nextCell, nextNode, dir, 0) - unitPositions[0 + unit * 11];
                            dy = getNodeOffsetY(nextCell, nextNode, dir, 0) - unitPositions[1 + unit * 11];
                            step = 0;
                        } else {
                            dx = 0;
                            dy = 0;
                            step = 5;
                        }
                        boolean blocked;
                        // Moves the unit in growing steps toward the linked node until it neither
                        // collides nor is visible, or until step passes 5.
                        do {
                            unitPositions[0 + unit * 11] += dx * step / 5;
                            unitPositions[1 + unit * 11] += dy * step / 5;
                            blocked = resolveCombat(unit, sideHeads[3], true, false);
                        } while (++step <= 5 && (blocked || isObjectVisible(unit)));
                    }
                } while (tries++ < 4 && step >= 5);
                // Four directions tried without finding a free, hidden spot: the slot is returned
                // and a retry is requested.
                if (tries >= 4) {
                    releaseSlot(3, unit);
                    return true;
                }
                unitPositions[6 + unit * 11] = getNodeOffsetX(cell, node, dir, unitData[31 + unit * 37]);
                unitPositions[7 + unit * 11] = getNodeOffsetY(cell, node, dir, unitData[32 + unit * 37]);
                unitData[20 + unit * 37] = (byte) node;
                unitData[21 + unit * 37] = (byte) cell;
                // A final collision check. The unit is released here, but the attempt is not
                // retried.
                if (resolveCombat(unit, sideHeads[3], true, false)) {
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
        spawnEntity(unit, (byte) 6, unitPositions[0 + playerIndex * 11] >> 8, unitPositions[1 + playerIndex * 11] >> 8, (short) unitType, 0, level, (byte) 1, 3, 60, 2);
        // drawableAnims holds 4 bytes per entry, indexed by unitData[18].
        drawableAnims[unitData[18 + unit * 37] << 2] = 7;
        if (level == 1) {
            unitData[6 + unit * 37] = 40;
            unitPositions[4 + unit * 11] |= 0x20;
            unitData[27 + unit * 37] = 1;
        } else {
            unitData[6 + unit * 37] = 35;
            if (randomRange(0, 100) < 5) unitData[27 + unit * 37] = 0;
            else if (randomRange(0, 100) - 5 < 10)
                unitData[27 + unit * 37] = (byte) randomRange(6, 7);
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
        if (vehicleSpawns != null && vehicleSpawns[group] != null) {
            short[] placements = vehicleSpawns[group];
            // First pass: mark the table entries whose unit still exists with 0x4000, so they are
            // not spawned twice. The second pass clears the mark again, which leaves the table
            // unmarked for the next call.
            for (byte unit = sideHeads[3]; unit != -1; unit = unitData[16 + unit * 37]) {
                if (unitData[19 + unit * 37] == 5 && (unitPositions[4 + unit * 11] & 0x800) == 0 && unitPositions[5 + unit * 11] != -1
                        && unitPositions[5 + unit * 11] >> 16 == cell) {
                    placements[(unitPositions[5 + unit * 11] >> 8 & 0xff) * 3 + 2] |= 0x4000;
                }
            }
            for (int i = 0; i < placements.length; i += 3) {
                if ((placements[i + 2] & 0x4000) == 0) {
                    byte unit;
                    if ((unit = allocSlot(3)) != -1) {
                        spawnEntity(unit, (byte) 5, placements[i + 0] + baseX, placements[i + 1] + baseY, (short) 4, 0, 1, (byte) 1, 3, 60, 0);
                        unitData[6 + unit * 37] = 35;
                        drawableAnims[unitData[18 + unit * 37] << 2] = 7;
                        // Placement entries are 3 shorts: x, y and flags. The frame is taken from the
                        // flags' high byte.
                        setUnitFacing(unit, (placements[i + 2] >> 8 >> 2) * 3 % 12);
                        // unitPositions[5] packs group | entry << 8 | cell << 16, so entry and cell
                        // must fit in 0–255. The value -1 means the unit did not come from a
                        // table.
                        unitPositions[5 + unit * 11] = group & 0xff | (i / 3 & 0xff) << 8 | (cell & 0xff) << 16;
                    }
                } else {
                    placements[i + 2] &= ~0x4000;
                }
            }
        }
        if (propSpawns != null && propSpawns[group] != null) {
            short[] props = propSpawns[group];
            for (byte unit = sideHeads[0]; unit != -1; unit = unitData[16 + unit * 37]) {
                if (unitData[19 + unit * 37] == 2 && (unitPositions[4 + unit * 11] & 0x800) == 0 && unitPositions[5 + unit * 11] != -1
                        && unitPositions[5 + unit * 11] >> 16 == cell) {
                    props[(unitPositions[5 + unit * 11] >> 8 & 0xff) * 4 + 2] |= 0x100;
                }
            }
            for (int i = 0; i < props.length; i += 4) {
                // Prop entries are 4 shorts: x, y, flags and a cell filter, where a negative
                // filter matches any cell.
                if (props[i + 3] < 0 || props[i + 3] == cell) {
                    if ((props[i + 2] & 0x100) == 0) {
                        byte unit;
                        if ((unit = allocSlot(0)) != -1) {
                            spawnEntity(unit, (byte) 2, props[i + 0] + baseX, props[i + 1] + baseY, (short) 5, props[i + 2], -1,
                                    (byte) 0, 0, -1, -1);
                            unitPositions[5 + unit * 11] = group & 0xff | (i / 4 & 0xff) << 8 | (cell & 0xff) << 16;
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
            // Each block is 32×32 cells of 10 pixels, that is 320 by 320 pixels. mapCols and
            // mapRows must already be loaded, or the world size is 0.
            floorSize = 32;
            floorH = 32;
            tileSize = floorSize * 10;
            floorPixelHeight = floorH * 10;
            floorArea = floorSize * floorH;
            tileCells = trackData[0];
            tileFlips = trackData[1];
            tileDepths = trackData[2];
            mapPixelW = tileSize * mapCols;
            mapPixelH = floorPixelHeight * mapRows;
        }
    }

    /**
     * Reads the map header (columns, rows, attribute) and the block bytes that follow it.
     */
    private static void loadMap(byte[] data) {
        int pos = 0;
        // The header is 4 bytes: columns, rows, one unused byte, then the attribute, followed by
        // columns × rows block bytes. The map loads only once until unloadMap.
        if (mapBlocks == null) {
            pos++;
            mapCols = data[0] & 0xff;
            pos++;
            mapRows = data[1] & 0xff;
            pos++;
            blockCount = mapCols * mapRows;
            pos++;
            blockTypeCount = data[3] & 0xff;
            mapBlocks = new byte[blockCount];
            for (int i = 0; i < blockCount; i++) {
                mapBlocks[i] = data[pos++];
            }
        }
    }

    private static void unloadTiles() {
        if (tileCells != null) {
            tileCells = null;
            tileFlips = null;
            tileDepths = null;
        }
    }

    private static void unloadMap() {
        mapBlocks = null;
    }

    /**
     * Returns pixel-X of the left edge of map block cell.
     */
    private static int tileToPixelX(int cell) {
        return cell % mapCols * tileSize;
    }

    /**
     * Returns pixel-Y of the top edge of map block cell.
     */
    private static int tileToPixelY(int cell) {
        return cell / mapCols * floorPixelHeight;
    }

    /**
     * Converts a fixed-point (8.8) world position to a linear map block index.
     */
    private static int tileIndexAt(int x, int y) {
        // Divides first and then drops the 8 fraction bits. For example, x = 700 << 8 gives 179200
        // / 320 = 560, and 560 >> 8 = 2, which is column 2.
        return (x / tileSize >> 8) + (y / floorPixelHeight >> 8) * mapCols;
    }

    /**
     * Returns the tile ID stored in the low 5 bits of mapBlocks[].
     */
    private static int tileTypeAt(int x, int y) {
        return (mapBlocks[tileIndexAt(x, y)] & 0x001F);
    }

    /**
     * Returns the flags stored in bits 5–7 of the mapBlocks[] byte.
     */
    private static int tileFlagsAt(int x, int y) {
        return ((mapBlocks[tileIndexAt(x, y)] & 0x00E0) >> 5);
    }

    /**
     * Returns (cellValue | flips<<16) for map cell (cellX, cellY): cellValue 0–255 from tileCells[],
     * flips 0–3 from the 2-bit packed tileFlips[].
     */
    private static int tileCellAt(int cellX, int cellY) {
        int tx = cellX / floorSize;
        int ty = cellY / floorH;
        int inSX = cellX % floorSize;
        int inSY = cellY % floorH;
        int tileType = (mapBlocks[tx + ty * mapCols] & 0x001F);
        int pixOff = inSX + inSY * floorSize;
        int flipsOff = tileType * (floorArea / 4);

        int cellIndex = (tileCells[tileType * floorArea + pixOff] & 0x00FF);
        int rawFlips = (tileFlips[flipsOff + pixOff / 4] & 0x00FF);
        // Four 2-bit values per byte, with the first in the top bits. For example, pixOff 5 reads
        // byte 1, shifted by 4.
        int flips = (rawFlips >>> ((3 - (pixOff % 4)) * 2)) & 0x03;
        return (cellIndex | (flips << 16));
    }

    /**
     * Returns the depth nibble at a fixed-point (8.8) world position.
     */
    private static int getHeightAt(int x, int y) {
        // Converts 8.8 pixels to cells of 10 pixels.
        return getHeightAtCell((x >> 8) / 10, (y >> 8) / 10);
    }

    /**
     * Returns the 4-bit depth from tileDepths[] at map cell (cellX, cellY); 15 outside the map.
     */
    private static int getHeightAtCell(int cellX, int cellY) {
        if (cellX >= 0 && cellY >= 0 && cellX < floorSize * mapCols && cellY < floorH * mapRows) {
            int tx = cellX / floorSize;
            int ty = cellY / floorH;
            int inSX = cellX % floorSize;
            int inSY = cellY % floorH;
            int tileType = (mapBlocks[tx + ty * mapCols] & 0x001F);
            int pixOff = inSX + inSY * floorSize;
            int colorIndex = (tileCells[tileType * floorArea + pixOff] & 0x00FF);
            // Two nibbles per tileDepths byte, with the even index in the high nibble. For example,
            // index 7 is the low nibble of tileDepths[3].
            return (tileDepths[colorIndex / 2] >> ((1 - (colorIndex % 2)) * 4)) & 0x0F;
        }
        return 15;
    }

    /**
     * Draws the units in the circular draw list of the given layer, skipping hiddenUnit.
     */
    private static void drawUnitLayer(int layer) {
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
        } while ((cur = drawListLinks[cur] & 0xff) != head);
    }
	
	private static void initDrawLists() {
		if (drawListHeads == null) {
			drawListHeads = new byte[3];
		}
		for (int i = 0; i < 3; i++) {
			drawListHeads[i] = 0;
		}
		if (drawListLinks == null) {
			drawListLinks = new short[255];
			drawListUnits = new byte[255];
		}
		// Slot 0 is the null link and is never handed out, so the free list chains slots 1 to 254
		// and ends in 0.
		drawListFree = 1;
		for (int i = 1; i < 254; i++) {
			drawListLinks[i] = (short) (i + 1);
		}
		drawListLinks[254] = 0;
	}

	private static void freeDrawLists() {
		drawListHeads = null;
		drawListLinks = null;
		drawListUnits = null;
	}

	// Takes a slot from the free list and inserts it into the circular list, ordered by weight.
	private static byte insertDrawNode(byte layer, byte unit) {
		if (drawListFree == 0) {
			return 0;
		}
		int slot = drawListFree;
		drawListFree = drawListLinks[slot];
		drawListUnits[slot] = unit;
		byte first;
		if ((first = drawListHeads[layer]) != 0) {
			int weight = getUnitY(unit);
			int node = first;
			do {
				if (getUnitY(drawListUnits[node]) >= weight) {
					if (node == first) {
						drawListHeads[layer] = (byte) slot;
					}
					break;
				}
			} while ((node = drawListLinks[node] & 0xFF) != first);
			// If no node weighs at least as much, the loop stops back at first, so the new slot
			// goes in before the head, at the tail of the circle.
			int prev = drawListLinks[node] >>> 8;
			drawListLinks[prev] = (short) ((drawListLinks[prev] & 0xFF00) | slot);
			drawListLinks[node] = (short) ((slot << 8) | (drawListLinks[node] & 0xFF));
			drawListLinks[slot] = (short) ((prev << 8) | node);
		} else {
			drawListHeads[layer] = (byte) slot;
			drawListLinks[slot] = (short) ((slot << 8) | slot);
		}
		return (byte) (slot & 0xFF);
	}

	// Moves a node backwards or forwards until the list is ordered by weight again.
	private static void updateDrawNode(byte layer, byte slot) {
		short entry;
		int next = (entry = drawListLinks[slot]) & 0xFF;
		int prev;
		// With one node both links point to itself, and with two both point to the other node, so
		// lists of one or two nodes are never reordered.
		if ((prev = entry >>> 8) == next) {
			return;
		}
		int weight = getUnitY(drawListUnits[slot]);
		int headNode = drawListHeads[layer];
		// A unit whose byte 2 in its 37-byte unitData record is 12 gets this fixed weight instead
		// of getUnitY.
		if (unitData[2 + drawListUnits[slot] * 37] == 12) {
			weight = 2559744;
		}
		if (slot != headNode && getUnitY(drawListUnits[prev]) > weight) {
			drawListLinks[prev] = (short) ((drawListLinks[prev] & 0xFF00) | next);
			drawListLinks[next] = (short) ((prev << 8) | (drawListLinks[next] & 0xFF));
			for (; getUnitY(drawListUnits[prev]) > weight; prev = drawListLinks[prev] >>> 8) {
				// Walking past the head means the node is lightest, so it becomes the new head and
				// is linked after the old tail.
				if (prev == headNode) {
					drawListHeads[layer] = slot;
					prev = drawListLinks[prev] >>> 8;
					break;
				}
			}
			int after = drawListLinks[prev] & 0xFF;
			drawListLinks[prev] = (short) ((drawListLinks[prev] & 0xFF00) | slot);
			drawListLinks[after] = (short) ((slot << 8) | (drawListLinks[after] & 0xFF));
			drawListLinks[slot] = (short) ((prev << 8) | after);
			return;
		}
		if (next != headNode && getUnitY(drawListUnits[next]) < weight) {
			drawListLinks[prev] = (short) ((drawListLinks[prev] & 0xFF00) | next);
			drawListLinks[next] = (short) ((prev << 8) | (drawListLinks[next] & 0xFF));
			// A head that moves forward hands the head to its successor, and the walk then stops
			// on reaching that new head.
			if (slot == drawListHeads[layer]) {
				drawListHeads[layer] = (byte) next;
				headNode = next;
			}
			while (getUnitY(drawListUnits[next]) < weight && (next = drawListLinks[next] & 0xFF) != headNode) {}
			int after = drawListLinks[next] >>> 8;
			drawListLinks[after] = (short) ((drawListLinks[after] & 0xFF00) | slot);
			drawListLinks[next] = (short) ((slot << 8) | (drawListLinks[next] & 0xFF));
			drawListLinks[slot] = (short) ((after << 8) | next);
		}
	}

	// Unlinks a node and returns its slot to the free list.
	private static void removeDrawNode(byte layer, byte slot) {
		if (layer < 0 || slot == 0) {
			return;
		}
		short entry;
		int next = (entry = drawListLinks[slot]) & 0xFF;
		int prev;
		// A node linked to itself is the only one, so the list becomes empty.
		if ((prev = entry >>> 8) == slot) {
			drawListHeads[layer] = 0;
		} else {
			drawListLinks[prev] = (short) ((drawListLinks[prev] & 0xFF00) | next);
			drawListLinks[next] = (short) ((prev << 8) | (drawListLinks[next] & 0xFF));
			if (slot == drawListHeads[layer]) {
				drawListHeads[layer] = (byte) next;
			}
		}
		// The freed slot is pushed on the front of the free list.
		drawListLinks[slot] = (short) drawListFree;
		drawListFree = slot;
	}

	private static void initBackBuffer() {    		
		if (backBuffer == null) {
			// freeMemory counts bytes, so a collection runs when less than 40000 KB is free.
			if (Runtime.getRuntime().freeMemory() / 1024L < 40000L) {
				System.gc();
			}    			
			// 140 by 110 is one 10 px tile more than the 128 by 100 view each way, so a partly
			// scrolled column and row still fit.
			backBuffer = Image.createImage(140, 110);
			backGraphics = backBuffer.getGraphics();
		}
		// -1 forces the next updateViewTiles to redraw the whole buffer.
		lastTileX = -1;
		lastTileY = -1;
	}
    	
	private static void releaseBackBuffer() {
		backGraphics = null;
		backBuffer = null;
	}

	// Redraws only the rows and columns of tiles that scrolled into view.
	private static void updateViewTiles() {
		int tileX = cameraX / 10;
		int tileY = cameraY / 10;
		int prevX = lastTileX;
		int prevY = lastTileY;
		if (tileX != lastTileX || tileY != lastTileY) {
			// On the first call, or after a jump of a full buffer width or height, the view is
			// treated as coming from 11 rows above, so every buffer row is redrawn.
			if ((lastTileX == -1 && lastTileY == -1) || Math.abs(tileX - prevX) >= 14 || Math.abs(tileY - prevY) >= 11) {
				prevX = tileX;
				prevY = tileY - 11;
			}
			int dx = tileX - prevX;
			int dy = tileY - prevY;
			// New columns lie just past the old edge: moving right by one draws tileX + 13, moving
			// left by one draws tileX.
			int startX = (dx == 0) ? prevX : ((dx > 0) ? prevX + 14 : prevX - 1);
			int startY = (dy == 0) ? prevY : ((dy > 0) ? prevY + 11 : prevY - 1);
			int stepX = (dx > 0) ? 1 : -1;
			int stepY = (dy > 0) ? 1 : -1;
			for (int y = startY; y != startY + dy; y += stepY) {
				for (int x = 0; x < 14; x++) {
					drawTile(x + tileX, y);
				}
			}
			for (int x = startX; x != startX + dx; x += stepX) {
				for (int y = 0; y < 11; y++) {
					drawTile(x, y + tileY);
				}
			}
		}
		lastTileX = tileX;
		lastTileY = tileY;
	}

	private static void drawTile(int tileX, int tileY) {
		int packed;
		int index = (packed = tileCellAt(tileX, tileY)) & 0xFFFF;
		int flags = packed >> 16;
		// The buffer is a ring of 14 by 11 tiles of 10 px, and each tile lands at its coordinates
		// modulo that size, overwriting old tiles in place.
		int px = (tileX % 14) * 10;
		int py = (tileY % 11) * 10;
		// drawSpriteParts draws into graphics, so graphics is pointed at the back buffer and
		// restored afterwards.
		graphics = backGraphics;
		backGraphics.setClip(0, 0, 140, 110);
		// Flag bits 0 and 1 move the draw origin one tile right or down.
		if ((flags & 0x1) != 0) {
			px += 10;
		}
		if ((flags & 0x2) != 0) {
			py += 10;
		}
		drawSpriteParts((short) 2, index, px, py, flags);
		graphics = screenGraphics;
	}
	
	// Draws the wrapping back buffer in four quadrants.
	private static void drawWrappedView() {
		// For example, cameraX = 150 gives offX = 10 and restX = 130. Buffer columns 10..139 fill
		// screen x 0..129, and columns 0..9 follow at x 130, cut off by the 128 px view clip.
		int offX = cameraX % 140;
		int offY = cameraY % 110;
		int restX = 140 - offX;
		int wrapW = 140 - restX;
		int restY = 110 - offY;
		int wrapH = 110 - restY;
		// Each quadrant is intersected with the 128 by 100 view clip before drawing.
		graphics.setClip(0, 0, 128, 100);
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		int left = 0;
		int top = 0;
		int right = left + restX;
		int bottom = top + restY;
		if (left < clipX) {
			left = clipX;
		}
		if (top < clipY) {
			top = clipY;
		}
		if (right > clipX + clipWidth) {
			right = clipX + clipWidth;
		}
		if (bottom > clipY + clipHeight) {
			bottom = clipY + clipHeight;
		}
		if (0 + restX >= clipX && 0 + restY >= clipY && 0 < clipX + clipWidth && 0 < clipY + clipHeight) {
			graphics.setClip(left, top, right - left, bottom - top);
		}
		graphics.drawImage(backBuffer, -offX, -offY, 20);
		graphics.setClip(0, 0, 128, 100);
		int clipX2 = graphics.getClipX();
		int clipY2 = graphics.getClipY();
		int clipWidth2 = graphics.getClipWidth();
		int clipHeight2 = graphics.getClipHeight();
		int left2 = restX;
		int top2 = 0;
		int right2 = left2 + wrapW;
		int bottom2 = top2 + restY;
		if (left2 < clipX2) {
			left2 = clipX2;
		}
		if (top2 < clipY2) {
			top2 = clipY2;
		}
		if (right2 > clipX2 + clipWidth2) {
			right2 = clipX2 + clipWidth2;
		}
		if (bottom2 > clipY2 + clipHeight2) {
			bottom2 = clipY2 + clipHeight2;
		}
		if (restX + wrapW >= clipX2 && 0 + restY >= clipY2 && restX < clipX2 + clipWidth2 && 0 < clipY2 + clipHeight2) {
			graphics.setClip(left2, top2, right2 - left2, bottom2 - top2);
		}
		graphics.drawImage(backBuffer, restX - (offX - wrapW), -offY, 20);
		graphics.setClip(0, 0, 128, 100);
		int clipX3 = graphics.getClipX();
		int clipY3 = graphics.getClipY();
		int clipWidth3 = graphics.getClipWidth();
		int clipHeight3 = graphics.getClipHeight();
		int left3 = 0;
		int top3 = restY;
		int right3 = left3 + restX;
		int bottom3 = top3 + wrapH;
		if (left3 < clipX3) {
			left3 = clipX3;
		}
		if (top3 < clipY3) {
			top3 = clipY3;
		}
		if (right3 > clipX3 + clipWidth3) {
			right3 = clipX3 + clipWidth3;
		}
		if (bottom3 > clipY3 + clipHeight3) {
			bottom3 = clipY3 + clipHeight3;
		}
		if (0 + restX >= clipX3 && restY + wrapH >= clipY3 && 0 < clipX3 + clipWidth3 && restY < clipY3 + clipHeight3) {
			graphics.setClip(left3, top3, right3 - left3, bottom3 - top3);
		}
		graphics.drawImage(backBuffer, -offX, restY - (offY - wrapH), 20);
		graphics.setClip(0, 0, 128, 100);
		int clipX4 = graphics.getClipX();
		int clipY4 = graphics.getClipY();
		int clipWidth4 = graphics.getClipWidth();
		int clipHeight4 = graphics.getClipHeight();
		int left4 = restX;
		int top4 = restY;
		int right4 = left4 + wrapW;
		int bottom4 = top4 + wrapH;
		if (left4 < clipX4) {
			left4 = clipX4;
		}
		if (top4 < clipY4) {
			top4 = clipY4;
		}
		if (right4 > clipX4 + clipWidth4) {
			right4 = clipX4 + clipWidth4;
		}
		if (bottom4 > clipY4 + clipHeight4) {
			bottom4 = clipY4 + clipHeight4;
		}
		if (restX + wrapW >= clipX4 && restY + wrapH >= clipY4 && restX < clipX4 + clipWidth4 && restY < clipY4 + clipHeight4) {
			graphics.setClip(left4, top4, right4 - left4, bottom4 - top4);
		}
		graphics.drawImage(backBuffer, restX - (offX - wrapW), restY - (offY - wrapH), 20);
		graphics.setClip(0, 0, 128, 128);
	}

	private static void drawMinimap() {
		updateViewTiles();
		graphics.setClip(0, 0, 128, 128);
		graphics.setColor(8701183);
		graphics.fillRect(0, 0, 128, 128);
		graphics.setColor(8701183);
		// Map width on screen is mapCols * floorSize * scaleX >> 8, with scale in 8.8 fixed
		// point. For example, 5 columns of 32 cells at scaleX 160 give 100 px and a 14 px margin on
		// each side.
		graphics.fillRect((128 - ((mapCols * floorSize * scaleX) >> 8)) / 2, 0, 128 - 2 * ((128 - ((mapCols * floorSize * scaleX) >> 8)) / 2), 128);
		drawTiledMap();
		graphics.setClip(0, 0, 128, 128);
		drawMarkers(true);
		graphics.setColor(8847360);
		// Unit records are 11 ints with x and y in 8.8 fixed point, and the 3 by 3 marker is
		// centred on the player.
		graphics.fillRect(((unitPositions[0 + playerIndex * 11] >> 8) * scaleX / 10 >> 8) + (128 - ((mapCols * floorSize * scaleX) >> 8)) / 2 - 1,
				((unitPositions[1 + playerIndex * 11] >> 8) * scaleY / 10 >> 8) + 0 - 1, 3, 3);
	}

	private static void drawTiledMap() {
		graphics.setClip(0, 0, 128, 128);
		graphics.setColor(8701183);
		graphics.fillRect(0, 0, 128, 128);
		int tileW = floorSize * scaleX / 256;
		int tileH = floorH * scaleY / 256;
		// tileW must be at least 1, which means floorSize * scaleX must be at least 256, or this
		// divides by zero.
		int cols = 140 / tileW;
		int cellW = scaleX * floorSize >> 8;
		int cellH = scaleY * floorH >> 8;
		int stepX = scaleX * floorSize >> 8;
		int stepY = scaleY * floorH >> 8;
		for (int x = 0; x < mapCols; x++) {
			for (int y = 0; y < mapRows; y++) {
				// The low 5 bits choose one of up to 32 scaled tiles, which drawTileSprites lays
				// out cols per row.
				int tile = mapBlocks[x + y * mapCols] & 0x1F;
				int px = 0 + x * stepX;
				int py = 0 + y * stepY;
				graphics.setClip((128 - ((mapCols * floorSize * scaleX) >> 8)) / 2 + px, 0 + py, cellW, cellH);
				graphics.drawImage(backBuffer, (128 - ((mapCols * floorSize * scaleX) >> 8)) / 2 + px - tile % cols * tileW,
						0 + py - tile / cols * tileH, 20);
			}
		}
	}

	// Expands a 12-bit 0x0RGB colour to 0xRRGGBB.
	private static int expandColor(int rgb) {
		return (rgb >> 8 & 15) * 0x110000 | (rgb >> 4 & 15) * 0x1100 | (rgb & 15) * 0x11;
	}

	// Unpacks 4-bit palette indices into single pixels at the bottom of the back buffer.
	private static void drawPaletteThumb() {
		backGraphics.setClip(0, 0, 140, 110);
		for (int i = 0; i < tileDepths.length * 2; i++) {
			// Each byte holds two pixels, high nibble first.
			backGraphics.setColor(expandColor(palette[tileDepths[i / 2] >> (1 - (i & 0x1)) * 4 & 0xF]));
			int x = i % 14;
			// Pixel i goes to x = i % 14 on rows counting up from 109, so i = 15 lands at (1,
			// 108). drawTileSprites reads pixels back with this layout, so it must run after this.
			int y = 109 - i / 14;
			backGraphics.fillRect(x, y, 1, 1);
		}
		setProgress(30);
	}

	private static void drawTileSprites() {
		int tileW = floorSize * scaleX / 256;
		int tileH = floorH * scaleY / 256;
		int cols = 140 / tileW;
		int length = tileCells.length;
		backGraphics.setClip(0, 0, 140, 110);
		// floorArea must be at least floorSize * floorH so each tile's indices stay inside
		// its own frame.
		for (int s = 0; s < length / floorArea; s++) {
			int baseX = s % cols * tileW;
			int baseY = s / cols * tileH;
			for (int cx = 0; cx < floorSize; cx++) {
				for (int cy = 0; cy < floorH; cy++) {
					// Each source pixel is a 1 by 1 copy from the thumbnail strip. With a scale
					// below 256, several copies land on one target pixel and the last one wins.
					int idx = tileCells[s * floorArea + cx + cy * floorSize] & 0xFF;
					backGraphics.setClip(baseX + cx * scaleX / 256, baseY + cy * scaleY / 256, 1, 1);
					backGraphics.drawImage(backBuffer, baseX + cx * scaleX / 256 - idx % 14,
							baseY + cy * scaleY / 256 - (109 - idx / 14), 0);
				}
			}
		}
		setProgress(70);
	}
	
	private static void persistState(boolean save)
	{		
		// Record store errors are swallowed, so a load that fails part way keeps the fields read
		// so far.
		try
		{
			RecordStore store = RecordStore.openRecordStore("GLoftGANG", true);
			if (save) {
				if (savedMoney > 999999999) {
					savedMoney = 999999999;
				}
				// Record layout: bytes 0-3 hold savedMoney big-endian, 4-13 levelFlags, 14-37 six
				// ammo ints, 38 spawnIndex, 39 spawnTile, 40 displayedHealth and 41 the image flag.
				// saveBuffer needs at least 42 bytes, and levelFlags at most 10.
				saveBuffer[0] = (byte) (savedMoney >>> 24);
				saveBuffer[1] = (byte) (savedMoney >>> 16);
				saveBuffer[2] = (byte) (savedMoney >>> 8);
				saveBuffer[3] = (byte) (savedMoney & 0xFF);
				for (int i = 0; i < levelFlags.length; i++) {
					saveBuffer[4 + i] = levelFlags[i];
				}
				for (int i = 0; i < 6; i++) {
					saveBuffer[14 + i * 4] = (byte) (ammoCounts[i] >>> 24);
					saveBuffer[14 + i * 4 + 1] = (byte) (ammoCounts[i] >>> 16);
					saveBuffer[14 + i * 4 + 2] = (byte) (ammoCounts[i] >>> 8);
					saveBuffer[14 + i * 4 + 3] = (byte) (ammoCounts[i] & 0xFF);
				}
				saveBuffer[38] = spawnIndex;
				saveBuffer[39] = spawnTile;
				saveBuffer[40] = displayedHealth;
				saveBuffer[41] = (byte) (showBadge ? 1 : 0);
				// The first save creates record 1, and later saves overwrite it.
				if (store.getNumRecords() == 0) {
					store.addRecord(saveBuffer, 0, saveBuffer.length);
				}
				else {
					store.setRecord(1, saveBuffer, 0, saveBuffer.length);
				}
			}
			else {
				if (store.getNumRecords() < 1) {
					store.closeRecordStore();
					return;
				}
				// Loading fills money, not savedMoney, and replaces saveBuffer with the
				// stored array.
				saveBuffer = store.getRecord(1);
				money = ((saveBuffer[0] & 0xFF) << 24) | ((saveBuffer[1] & 0xFF) << 16)
						| ((saveBuffer[2] & 0xFF) << 8) | (saveBuffer[3] & 0xFF);
				for (int i = 0; i < levelFlags.length; i++) {
					levelFlags[i] = saveBuffer[4 + i];
				}
				for (int i = 0; i < 6; i++) {
					ammoCounts[i] = ((saveBuffer[14 + i * 4] & 0xFF) << 24)
							| ((saveBuffer[14 + i * 4 + 1] & 0xFF) << 16)
							| ((saveBuffer[14 + i * 4 + 2] & 0xFF) << 8)
							| (saveBuffer[14 + i * 4 + 3] & 0xFF);
				}
				spawnIndex = saveBuffer[38];
				spawnTile = saveBuffer[39];
				displayedHealth = saveBuffer[40];
				showBadge = saveBuffer[41] == 1;
			}
			store.closeRecordStore();   
		}
		catch (Exception ex) {}
	}
	
	private static boolean isInsideView(int x, int y) {
        // 32768 and 25600 are 128 and 100 shifted left by 8, the view size in the fixed point of
        // scrollX. The edges themselves count as outside.
        if (x < scrollX + 32768 && y < scrollY + 25600 && x > scrollX && y > scrollY) {
        	return true;
        }
        return false;
    }

    private static boolean isObjectVisible(int index) {
    	// The margins are 76 px (19456 >> 8) before the view and 114 px (29184 >> 8) past it.
    	if (unitPositions[0 + index * 11] + 19456 > scrollX && unitPositions[1 + index * 11] + 19456 > scrollY
				&& unitPositions[0 + index * 11] - 29184 < scrollX + 32768
				&& unitPositions[1 + index * 11] - 29184 < scrollY + 25600)
    		return true;
    	return false;
    }
    
    private static void setScrollPosition(int newX, int newY) {
		scrollX = newX;
		scrollY = newY;
		// The upper bound is applied last, so a map narrower or shorter than the view yields a
		// negative scroll.
		scrollX = Math.max(0, scrollX);
		scrollY = Math.max(0, scrollY);
		scrollX = Math.min(scrollX, (mapPixelW - 128 - 1) << 8);
		scrollY = Math.min(scrollY, (mapPixelH - 100 - 1) << 8);
		cameraX = scrollX >> 8;
		cameraY = scrollY >> 8;
		lastTileX = -1;
		lastTileY = -1;
		updateViewTiles();
	}

	private static int randomRange(int min, int max) {
		if (max != min) {
			int r;
			if ((r = random.nextInt()) < 0) {
				r *= -1;
			}
			// The result lies in [min, max) when max > min, and equal bounds return max.
			return min + r % (max - min);
		}
		return max;
	}

	/**
	 * Returns the floor square root, one result bit per step from bit 15 down, for values below
	 * 2^32. For example, 10 gives 3.
	 */
	private static int integerSqrt(long value) {
		long result = 0L;
		long bit = 32768L;
		long shift = 15L;
		do {
			long s = shift;
			shift = s - 1L;
			// trial equals (result + bit)^2 - result^2, since bit = 1 << s.
			long trial = (result << 1) + bit << s;
			if (value >= trial) {
				result += bit;
				value -= trial;
			}
		} while ((bit >>= 1) > 0L);
		return (int) result;
	}
	
	private static void setSpriteType(int index, short type)
	{
		// Each unit has four bytes: type, animation frame and two counters, which are cleared
		// here.
		drawableAnims[index << 2] = (byte)type;
		drawableAnims[(index << 2) + 1] = 0;
		drawableAnims[(index << 2) + 2] = 0;
		drawableAnims[(index << 2) + 3] = 0;
	}
	
	private static void setSpriteAnimFrame(int index, int frame)
	{
		// Setting the frame already playing leaves its counters alone, so it does not restart.
		if (frame != (drawableAnims[(index << 2) + 1] & 0xFF))
		{
			drawableAnims[(index  << 2) + 1] = (byte)frame;
			drawableAnims[(index  << 2) + 2] = 0;
			drawableAnims[(index  << 2) + 3] = 0;
		}
	}
	
	private static boolean isSpriteFrameDone(int index)
	{
		// A frame index past the end is pinned to the last frame.
		if (animFrames[drawableAnims[index << 2]] != null && (drawableAnims[(index << 2) + 1] & 0xFF) >= animFrames[drawableAnims[index << 2]].length)
		{
			drawableAnims[(index << 2) + 1] = (byte)(animFrames[drawableAnims[index << 2]].length - 1);
		}
		if (animFrames[drawableAnims[index << 2]] == null)
		{
			return true;
		}
		// The frame is done once byte 2 equals the frame's animFrames entry minus 1.
		if (drawableAnims[(index << 2) + 2] != animFrames[drawableAnims[index << 2]][drawableAnims[(index << 2) + 1] & 0xFF] - 1)
		{
			return false;
		}
		return true;
	}

   private static void drawDrawable(int index) {
      if(drawableAnims[index << 2] != -1) {
         // Positions are 8.8 fixed point: 0x1280 becomes pixel 18.
         int screenX = drawablePositions[index << 1] >> 8;
         int screenY = drawablePositions[(index << 1) + 1] >> 8;
         // Sprite 4 is always drawn as parts, whatever its frame timer holds. A non-negative timer
         // means an animated drawable.
         if(drawableAnims[index << 2] == 4) {
            drawSpriteParts(drawableAnims[index << 2], drawableAnims[(index << 2) + 1] & 255, screenX, screenY, 0);
         } else if(drawableAnims[(index << 2) + 3] >= 0) {
            drawSpriteFrame(drawableAnims[index << 2], drawableAnims[(index << 2) + 1] & 255, drawableAnims[(index << 2) + 2], screenX, screenY, 0);
         } else if((drawableAnims[(index << 2) + 1] & 255) >= 0) {
            drawPiece(drawableAnims[index << 2], drawableAnims[(index << 2) + 1] & 255, screenX, screenY, 0);
         } else if(drawableAnims[(index << 2) + 2] >= 0) {
            drawSpriteParts(drawableAnims[index << 2], drawableAnims[(index << 2) + 2], screenX, screenY, 0);
         }
      }

   }

   private static void updateDrawableAnim(int index) {
      // Sprite 4 and hidden drawables (-1) are never animated. Others advance only while
      // message[0] is negative or message[1] is non-zero.
      if(drawableAnims[index << 2] != -1 && drawableAnims[index << 2] != 4 && (message[0] < 0 || message[1] != 0)) {
         // A negative frame timer marks a static frame that never advances.
         if(drawableAnims[(index << 2) + 3] < 0) {
            return;
         }

         int frameDelay = 1;
         // Holds the first frame of every sixteenth animation of sprite 3 for 120 ticks (at least
         // 12 s at the 100 ms frame pace). The timer is a byte, so any delay must stay at or below
         // 127 or the timer wraps negative and the animation freezes.
         if(drawableAnims[index << 2] == 3 && drawableAnims[(index << 2) + 1] % 16 == 0 && drawableAnims[(index << 2) + 2] == 0) {
            frameDelay = 120;
         }

         drawableAnims[(index << 2) + 3]++;
         if(frameDelay > drawableAnims[(index << 2) + 3]) {
            return;
         }

         drawableAnims[(index << 2) + 3] = 0;
         drawableAnims[(index << 2) + 2]++;
         // Wraps to frame 0 once the frame index reaches the animation's frame count, read as
         // unsigned.
         if(drawableAnims[(index << 2) + 2] >= (animFrames[drawableAnims[index << 2]][drawableAnims[(index << 2) + 1] & 255] & 255)) {
            drawableAnims[(index << 2) + 2] = 0;
         }
      }

   }

   public final void run() {
      saveBuffer = new byte[42];
      totalHeight = -1;
      lineStart = -1;
      lineEnd = -1;
      decodedFrame = new byte[512];
      moduleCounts = new short[8];
      spriteWidths = new byte[8][];
      spriteHeights = new byte[8][];
      moduleRemap = new byte[4][140];
      spriteRemap = new byte[8];
      spriteFrameModules = new byte[8][];
      frameParts = new byte[8][];
      animFrames = new byte[8][];
      groupRefs = new byte[8][];
      spritePalettes = new int[8][][];
      hasAlpha = new boolean[8];
      paletteCount = new byte[8];
      cachedImages = new Image[8][][][];
      flipUsage = new byte[8][];
      indexMasks = new int[8];
      indexBits = new int[8];
      runIndexMasks = new short[8];
      runLengthShifts = new short[8];
      cellData = new byte[8][];
      spriteOffsets = new short[8][];
      message = new int[4];
      refusalTextId = -1;
      stackGameStates = new byte[8];
      stackScreenModes = new byte[8];
      stackCursors = new byte[8];
      stackTop = -1;
      screenMode = 4;
      pageBreaks = new short[10];
      lastDrawn = new int[7];
      checkedFlags = new boolean[2];
      checkedFlags[1] = true;
      measuringOnly = false;
      resetState();
      startTime = System.currentTimeMillis();
      frameTime = startTime;
      gameState = 0;
      tick = 0;

      while(gameState != 11) {
         Thread.yield();
         if(GameData.pendingUrl != null) {
            try {
               // Under MIDP, a true result means the request can only be served after the MIDlet
               // exits.
               if(((MIDlet)GLoftGANG.instance).platformRequest(GameData.pendingUrl)) {
                  GLoftGANG.instance.destroyApp(true);
               }
            } catch (Exception e) {
            }

            // Cleared even when the request fails or throws, so each URL is attempted only once.
            GameData.pendingUrl = null;
         }

         // After init, a gap of 1.5 s or more between ticks is treated as a resume from
         // suspension.
         if(System.currentTimeMillis() - lastTickTime >= 1500L && tick > 3) {
            showNotify();
         }

         lastTickTime = System.currentTimeMillis();
         frameDelta = (int)(lastTickTime - frameTime);
         // frameTime now equals lastTickTime, so the wait below paces from this tick.
         frameTime += frameDelta;
         ++frameCounter;
         // Keeps the counter in 0..254.
         frameCounter %= 255;
         repaint();
         // Must run before the cheat checks: inputFlags for this frame is computed inside paint.
         serviceRepaints();

         // Busy-yields until 100 ms have passed since the tick, capping the loop at about 10
         // frames per second.
         while(System.currentTimeMillis() - frameTime < 100L) {
            Thread.yield();
         }

         // the cheat code is a sequence of four key bits, packed one per byte
         if(cheatProgress < 4) {
            cheatsActive = false;
            if(inputFlags != 0) {
               // Progress 0 reads the top byte of the constant (shift 24) and progress 3 reads the
               // low byte (shift 0). Any press that lacks the expected bit restarts the sequence
               // at zero.
               if((inputFlags & 1 << (int)(167971079L >> (4 - cheatProgress - 1 << 3) & 255L)) != 0) {
                  ++cheatProgress;
               } else {
                  cheatProgress = 0;
               }
            }
         } else {
            // Stays true until one of the cheat keys below is used. Each of them resets the
            // progress, so the sequence must be entered again for the next cheat.
            cheatsActive = true;
         }

         if(cheatsActive) {
            if((inputFlags & 1) != 0) {
               debugMode = !debugMode;
               debugPage = 0;
               cheatProgress = 0;
            }

            if((inputFlags & 128) != 0) {
               if(levelIndex >= 0) {
                  // Jumps to the last line of the current script and lets advanceScript process it.
                  scriptPos = levelScripts[levelIndex].length - 1;
                  advanceScript();
               }

               cheatProgress = 0;
            }

            if((inputFlags & 256) != 0) {
               if(levelIndex >= 0) {
                  restartLevel();
               }

               cheatProgress = 0;
            }

            if((inputFlags & 512) != 0) {
               skipLevel();
               cheatProgress = 0;
            }

            if((inputFlags & 16) != 0) {
               // Refills weapons 1 to 5 from gameConfig[13..17].
               for(int weapon = 1; weapon < 6; weapon++) {
                  ammoCounts[weapon] = gameConfig[12 + weapon];
               }

               cheatProgress = 0;
            }

            if((inputFlags & 32) != 0) {
               money += 10000;
               cheatProgress = 0;
            }

            if((inputFlags & 64) != 0) {
               byte slot;
               spawnEntity(slot = allocSlot(3), (byte)5, (unitPositions[0 + playerIndex * 11] >> 8) + randomRange(-10, 11),
                     (unitPositions[1 + playerIndex * 11] >> 8) + randomRange(10, 20), (short)4, 0, 1, (byte)1, 3, 60, 1);
               // Uses the entity's second drawable (byte 18) for sprite 7.
               drawableAnims[unitData[18 + slot * 37] << 2] = 7;
               unitData[0 + slot * 37] = (byte)(randomRange(0, 4) * 4);
               cheatProgress = 0;
            }

            if((inputFlags & 2) != 0) {
               godMode = !godMode;
               cheatProgress = 0;
            }

            if((inputFlags & 4) != 0) {
               debugCollision = !debugCollision;
               cheatProgress = 0;
            }

            if((inputFlags & 8) != 0) {
               wantedEnabled = !wantedEnabled;
               cheatProgress = 0;
            }
         }
      }

      GLoftGANG.instance.destroyApp(true);
   }

   // Debug cheat: completes the running mission, if any.
   private static void skipLevel() {
      if(levelIndex >= 0) {
         finishScript();
      }
   }

   public static void clearDisplay() {
      // In MIDP, a null displayable asks for the application to go to the background.
      Display.getDisplay(GLoftGANG.instance).setCurrent(null);
   }

   public final void paint(Graphics g) {
      // Keys 4096 and 8192 are dropped from heldKeys one frame after their press, so they count as
      // a single press and must be pressed again to fire again.
      if((inputFlags & 4096) != 0) {
         heldKeys &= -4097;
      }

      if((inputFlags & 8192) != 0) {
         heldKeys &= -8193;
      }

      // keys that went down since the last frame
      inputFlags = ~previousKeys & heldKeys;
      previousKeys = heldKeys;
      screenGraphics = g;
      graphics = g;

      try {
         paintGame();
      } catch (Exception e) {
         e.printStackTrace();
      }

      // A pending reset clears every held key once this frame's presses have been handled.
      if(keyResetPending != 0) {
         heldKeys = 0;
      }

      keyResetPending = 0;
   }

   // Runs one frame of the current game state.
   private static void paintGame() {
      tick++;
      graphics.setClip(0, 0, 128, 128);
      if(gameState == 0) {
         bootStep();
      } else if(gameState == 1) {
         // Title with music, until a key or 3 s have passed.
         graphics.setColor(0);
         graphics.fillRect(0, 0, 128, 128);
         if(backgroundImage != null) {
            graphics.drawImage(backgroundImage, 0, 0, 20);
         }
         if(inputFlags != 0 || System.currentTimeMillis() - startTime >= 3000L) {
            gameState = 2;
            stackTop = -1;
            try {
               boolean saved = RecordStore.openRecordStore("GLoftGANG", true).getNumRecords() >= 1;
               setState((byte)(saved ? (GameData.hasProgress ? 15 : 5) : (GameData.hasProgress ? 14 : 4)), (byte)(saved ? 2 : 1));
            } catch(Exception e) {
            }
         }
      } else if(gameState == 3) {
         loadStep();
      } else if(gameState == 8) {
         updateAndDraw();
         if(gameState == 8) {
            baseTick = tick;
            // The last mission's closing message starts the ending pages; their last page ends
            // them with command 46.
            if(endingPhase == 2) {
               pushState();
               gameState = 2;
               pageTextOffset = 13;
               screenPageCount = 1;
               setState((byte)7, (byte)1);
            }
         }
      } else if(gameState == 2 || gameState == 4) {
         menuFrame();
      }
   }

   // One frame of the menus (state 2) or of the full-screen map (state 4, menu row 11).
   private static void menuFrame() {
      if(gameState == 4 && screenMode != 11) {
         screenMode = 11;
         menuCursor = 1;
         drawPaletteThumb();
         drawTileSprites();
      }
      int state = gameState;
      updateInput();
      if(gameState != state) {
         if(state == 4) {
            // The map reused the back buffer, so the view tiles are redrawn.
            lastTileX = -1;
            lastTileY = -1;
         }
         return;
      }
      if(screenMode == 13) {
         graphics.setColor(0);
         graphics.fillRect(0, 0, 128, 128);
         if(!isMenuOpen) {
            screenMode = previousScreenId;
            try {
               backgroundImage = Image.createImage("/mb");
            } catch(Exception e) {
            }
            return;
         }
         layoutText(loadString(4), 64, 64, 3);
         drawOptions(0, 12);
         return;
      }
      if(gameState == 4) {
         drawMinimap();
      } else if(gamePaused || screenMode == 12) {
         // In-game menus show the frozen game behind a panel.
         hudDirty = true;
         updateAndDraw();
         drawBand(14, 110);
      } else {
         graphics.setColor(0);
         graphics.fillRect(0, 0, 128, 128);
         if(backgroundImage != null) {
            graphics.drawImage(backgroundImage, 0, 0, 20);
         }
      }
      if(gameState == 2 && endingPhase != 2) {
         // Shop: items from y 35 at x 4; the centre 40 puts drawItemList's first-row highlight on them.
         drawItemList(screenMode == 12 ? (((4 << 8) | 25) << 16) | 40 : 64);
      }
      if(screenMode >= 6 && screenMode <= 8) {
         drawText(wrapText(loadString(105 + pageTextOffset + screenPage), 4, 20, 120, 88), 64, 64, 3);
      }
      if(screenMode == 12) {
         // The shop: money, the item's price, its description or the Yes/No prompt, and a refusal
         // in a box.
         drawText(formatString(25), 124, 17, 24);
         drawText(formatString(25 + menuCursor), 124, 29, 24);
         drawText(formatString(38), 64, 96, 3);
         if(refusalTextId >= 0) {
            graphics.setColor(0xff);
            graphics.fillRect(14, 48, 100, 32);
            drawText(formatString(32), 64, 64, 3);
         }
      }
      drawOptions(argTable[(itemOffsets[screenMode + 1] & 255) - 2], argTable[(itemOffsets[screenMode + 1] & 255) - 1]);
   }

   // Boot, one step a frame: the main pack "/d", the sprites, the songs, the background and the
   // save, then the sound prompt.
   private static void bootStep() {
      if(tick == 1) {
         loadTrack("/d");
         textBank = trackData[9];
         charToIndex = trackData[10];
         keyMap = trackData[11];
         random = new Random();
         message[0] = -1;
         loadSprite((short)0, trackData[16]);
      } else if(tick == 2) {
         itemOffsets = trackData[12];
         argTable = trackData[13];
         gameConfig = trackData[14];
         for(int row = 0; row < 4; row++) {
            System.arraycopy(trackData[15], row * 140, moduleRemap[row], 0, 140);
         }
      } else if(tick < 8) {
         // sprites 3..7 are entries 17..21
         loadSprite((short)tick, trackData[tick + 14]);
      } else if(tick == 8) {
         clearTrackData();
         loadMidiSongs();
         try {
            backgroundImage = Image.createImage("/mb");
            if(RecordStore.openRecordStore("GLoftGANG", true).getNumRecords() >= 1) {
               persistState(false);
               // A title-side save writes savedMoney, so it must hold the loaded money.
               savedMoney = money;
            }
         } catch(Exception e) {
         }
      } else {
         gameState = 2;
         setState((byte)3, (byte)1);
         return;
      }
      setProgress(tick * 12);
      drawLoading();
   }

   // Level loading (new game and continue), one step a frame: the world from "/d", the unit
   // tables, the first spawn, then play.
   private static void loadStep() {
      if(tick == 2) {
         loadTrack("/d");
         loadMap(trackData[3]);
         initTiles();
         loadSprite((short)2, trackData[5]);
         mapNodes = null;
         loadLayers(trackData[4]);
         linkNodes();
         levelScripts = parseShortTable(trackData[6]);
         eventScripts = parseShortTable(trackData[7]);
         levelEndScripts = parseShortTable(trackData[8]);
         clearTrackData();
         setProgress(50);
      } else if(tick == 3) {
         // 30 units of 37 bytes, 10 shorts and 11 ints; two drawables per unit
         unitData = new byte[30 * 37];
         entityShorts = new short[30 * 10];
         unitPositions = new int[30 * 11];
         drawablePositions = new int[60 * 2];
         drawableAnims = new byte[60 * 4];
         entityCount = 0;
         nextDrawableId = 0;
         initDrawLists();
         initSlots();
         initBackBuffer();
         resetRound();
         setProgress(100);
      } else if(tick > 3) {
         message[0] = -1;
         pageIndex = 0;
         hudDirty = true;
         gamePaused = false;
         stackTop = -1;
         missionMode = 0;
         endingPhase = 0;
         gameState = 8;
         return;
      }
      drawLoading();
   }

   private static byte createEntity() {
      byte slot = entityCount++;
      // Each entity owns two consecutive drawable ids, at bytes 17 and 18. Neither counter is ever
      // decremented here.
      unitData[17 + slot * 37] = nextDrawableId++;
      unitData[18 + slot * 37] = nextDrawableId++;
      // Must follow the id assignment because resetEntity hides the drawable at byte 17.
      resetEntity(slot);
      return slot;
   }

   private static void spawnEntity(byte slot, byte type, int x, int y, short anim, int behavior, int remap, byte layer, int flags, int health, int action) {
      unitData[19 + slot * 37] = type;
      unitData[30 + slot * 37] = (byte)health;
      unitData[2 + slot * 37] = (byte)action;
      unitData[24 + slot * 37] = (byte)behavior;
      unitData[3 + slot * 37] = (byte)remap;
      unitData[7 + slot * 37] = 0;
      unitData[8 + slot * 37] = 0;
      unitData[36 + slot * 37] = 0;
      unitData[13 + slot * 37] = 0;
      unitData[4 + slot * 37] = 0;

      // Only shorts 0..7 are cleared; shorts 8 and 9 keep their previous values.
      for(int n = 0; n < 8; n++) {
         entityShorts[0 + n + slot * 10] = -1;
      }

      unitPositions[6 + slot * 11] = -1;
      // x and y are passed in whole pixels and stored as 8.8 fixed point.
      unitPositions[0 + slot * 11] = x << 8;
      unitPositions[1 + slot * 11] = y << 8;
      unitPositions[4 + slot * 11] = flags;
      // Current health starts equal to the value just written at byte 30.
      unitData[29 + slot * 37] = unitData[30 + slot * 37];
      // Must come after the positions are stored, since it copies them into the drawable.
      setEntityDrawable(slot, anim);
      // Pool index 0 means no pool slot; resetEntity frees the slot only when the index is
      // positive.
      unitData[22 + slot * 37] = insertDrawNode(layer, slot);
      unitData[23 + slot * 37] = layer;
      updateUnitBounds(slot);
   }

   private static void copyEntityPosition(byte from, byte to) {
      // Only x, y and flags are copied. The drawable position is not updated
      // here.
      unitPositions[0 + to * 11] = unitPositions[0 + from * 11];
      unitPositions[1 + to * 11] = unitPositions[1 + from * 11];
      unitPositions[4 + to * 11] = unitPositions[4 + from * 11];
   }

   private static void resetEntity(byte slot) {
      unitData[19 + slot * 37] = 0;
      unitPositions[0 + slot * 11] = 0;
      unitPositions[1 + slot * 11] = 0;
      unitPositions[5 + slot * 11] = -1;
      unitData[20 + slot * 37] = -1;
      unitData[24 + slot * 37] = 0;
      // -1 hides the drawable, because drawDrawable skips that sprite value.
      setSpriteType(unitData[17 + slot * 37], (short)-1);
      if(unitData[22 + slot * 37] > 0) {
         removeDrawNode(unitData[23 + slot * 37], unitData[22 + slot * 37]);
      }

      unitData[22 + slot * 37] = 0;
      unitData[23 + slot * 37] = -1;
      unitData[31 + slot * 37] = 1;
      unitData[32 + slot * 37] = 1;
      unitPositions[4 + slot * 11] = 0;
      unitData[15 + slot * 37] = -1;
      unitData[16 + slot * 37] = -1;
      unitData[0 + slot * 37] = 0;
      unitData[5 + slot * 37] = 0;
      unitData[6 + slot * 37] = 0;
      unitPositions[8 + slot * 11] = 0;
      unitData[26 + slot * 37] = 0;
      unitData[25 + slot * 37] = -1;
      unitData[27 + slot * 37] = -1;
      unitData[7 + slot * 37] = 0;
   }

   private static void setEntityDrawable(byte slot, short anim) {
      setSpriteType(unitData[17 + slot * 37], anim);
      drawablePositions[unitData[17 + slot * 37] << 1] = unitPositions[0 + slot * 11];
      drawablePositions[(unitData[17 + slot * 37] << 1) + 1] = unitPositions[1 + slot * 11];
   }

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
            message[0] = 65;
            if (levelIndex >= 0) {
                restartLevel();
                message[0] = 66;
                endState = 0;
            }
            message[1] = 0;
            message[2] = -2;
            message[3] = 0;
            playerDied = true;
            return;
        }
        enemyUpdate:
        {
            // A unit of state 8 or 4 with no health is forced into action 9 once. The timestamp
            // restarts the 9-tick wait.
            if (unitData[19 + index * 37] == 8 || unitData[19 + index * 37] == 4) {
                if (unitData[29 + index * 37] <= 0 && unitData[2 + index * 37] != 9) {
                    // Offsets 22 and 23 hold the draw-list node and its list. The old entry is
                    // removed before the unit is re-inserted into list 0.
                    removeDrawNode(unitData[23 + index * 37], unitData[22 + index * 37]);
                    unitData[22 + index * 37] = insertDrawNode((byte)0, index);
                    unitData[23 + index * 37] = 0;
                    unitPositions[8 + index * 11] = tick;
                    unitData[2 + index * 37] = 9;
                    unitData[29 + index * 37] = 0;
                }
                // Cases that end in a plain break leave only the switch and drop into the chase
                // code below: action 8 while wantedLevel is above 0, and actions 10 and 11. A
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
                        // Flag 32 together with a positive wantedLevel switches to action 8 and
                        // skips movement this tick.
                        if (wantedLevel > 0 && (unitPositions[4 + index * 11] & 32) != 0x0) {
                            unitData[2 + index * 37] = 8;
                            return;
                        }
                        // Within 256 of the target, the target counts as reached. The value -1 at
                        // offset 6 means no target.
                        if (unitPositions[6 + index * 11] != -1 && getDistance(index, unitPositions[6 + index * 11], unitPositions[7 + index * 11]) < 256) {
                            unitPositions[6 + index * 11] = -1;
                        }
                        if (unitPositions[6 + index * 11] == -1) {
                            int pathEntry = -1;
                            int pathTile = -1;
                            int fallbackEntry = -1;
                            int fallbackTile = -1;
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
                                    cellType = neighborTypes[t - 1];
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
                                                if (entityShorts[0 + j + index * 10] == (i | cellType << 8)) {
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
                                                if ((distance = getDistance(index, getWaypointX(cellType, i) + tx, getWaypointY(cellType, i) + ty)) < minDist && randomRange(0, 10) < 7) {
                                                    minDist = distance;
                                                    // A waypoint more than 1280 (5 whole units) away on
                                                    // both axes, or one that loses the roll, becomes
                                                    // only the fallback. The primary choice is preferred
                                                    // at the pick below.
                                                    if (Math.abs(getWaypointX(cellType, i) + tx - unitPositions[0 + index * 11]) > 1280 && Math.abs(getWaypointY(cellType, i) + ty - unitPositions[1 + index * 11]) > 1280 || randomRange(0, 10) >= 5) {
                                                        fallbackEntry = (i | cellType << 8);
                                                        fallbackTile = tileIdx;
                                                    }
                                                    else {
                                                        pathEntry = (i | cellType << 8);
                                                        pathTile = tileIdx;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            if (pathEntry == -1) {
                                pathEntry = fallbackEntry;
                                pathTile = fallbackTile;
                            }
                            if (pathEntry != -1) {
                                unitPositions[6 + index * 11] = getWaypointX(pathEntry >> 8 & 255, pathEntry & 255) + (tileToPixelX(pathTile) << 8);
                                unitPositions[7 + index * 11] = getWaypointY(pathEntry >> 8 & 255, pathEntry & 255) + (tileToPixelY(pathTile) << 8);
                                // The slots at offsets 0..7 of entityShorts form an 8-entry ring,
                                // and unitData offset 4 is its write cursor. The slot after the cursor is
                                // blanked to -1, so at most 7 recent waypoints stay excluded.
                                // Packed codes are never negative, so -1 never matches one.
                                // Example: cursor 7 blanks slot 0, writes slot 7, then wraps to 0.
                                entityShorts[0 + (unitData[4 + index * 37] + 8 + 1) % 8 + index * 10] = -1;
                                entityShorts[0 + unitData[4 + index * 37] + index * 10] = (short)pathEntry;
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
                                if (!(moved |= moveTowardTargetX(index))) {
                                    moved |= moveTowardTargetY(index);
                                }
                            }
                            else if (!(moved |= moveTowardTargetY(index))) {
                                moved |= moveTowardTargetX(index);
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
                        if (wantedLevel > 0) {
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
                                    raiseWanted(5);
                                }
                                else {
                                    raiseWanted(3);
                                }
                                if (unitData[27 + index * 37] > 1) {
                                    final byte spawned = allocSlot(0);
                                    copyEntityPosition(index, spawned);
                                    unitData[19 + spawned * 37] = 2;
                                    unitPositions[4 + spawned * 11] = 0;
                                    unitData[28 + spawned * 37] = 1;
                                    // A dropped unit gets an amount of 5..49 when offset 27 is 6,
                                    // otherwise 1..4.
                                    if (unitData[27 + index * 37] == 6) {
                                        unitData[28 + spawned * 37] = (byte)randomRange(5, 50);
                                    }
                                    else {
                                        unitData[28 + spawned * 37] = (byte)randomRange(1, 5);
                                    }
                                    setEntityDrawable(spawned, (short)5);
                                    unitData[3 + spawned * 37] = -1;
                                    unitData[24 + spawned * 37] = unitData[27 + index * 37];
                                    setSpriteAnimFrame(unitData[17 + spawned * 37], unitData[24 + spawned * 37]);
                                    unitData[22 + spawned * 37] = insertDrawNode((byte)0, spawned);
                                    unitData[23 + spawned * 37] = 0;
                                    // Setting offset 27 to -1 makes the drop happen only once.
                                    unitData[27 + index * 37] = -1;
                                }
                                releaseSlot(2, index);
                            }
                            else {
                                removeDrawNode(unitData[23 + index * 37], unitData[22 + index * 37]);
                                unitData[22 + index * 37] = insertDrawNode((byte)1, index);
                                unitData[23 + index * 37] = 1;
                                if (index == playerIndex) {
                                    unitData[2 + index * 37] = 5;
                                }
                                else if (resolveCombat(index, sideHeads[3], true, false)) {
                                    if (endingPhase == 0) {
                                        // Health is deducted only while endingPhase is 0, and the
                                        // stun timer restarts either way.
                                        unitData[29 + index * 37] -= 5;
                                    }
                                    unitPositions[8 + index * 11] = tick;
                                    unitData[2 + index * 37] = 9;
                                }
                                else if (levelIndex > 0 && (unitPositions[4 + index * 11] & 2048) != 0x0) {
                                    // With flag 2048 on a level above 0, missionMode 22 selects
                                    // action 11 and any other value selects action 10.
                                    if (missionMode == 22) {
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
                int playerDist = getDistance(index, unitPositions[0 + playerIndex * 11], unitPositions[1 + playerIndex * 11]);
                // Action 11 always approaches. Other actions act only within 16384: beyond 1600
                // they approach, at 1600 or less they attack.
                if (unitData[2 + index * 37] == 11 || playerDist < 16384) {
                    if (unitData[2 + index * 37] == 11 || playerDist > 1600) {
                        unitData[7 + index * 37] = 0;
                        // Chasing speed is the base speed at offset 6, but never below 2.
                        unitData[5 + index * 37] = (byte)Math.max(unitData[6 + index * 37], 2);
                        if (Math.abs(unitPositions[0 + index * 11] - unitPositions[6 + index * 11]) < Math.abs(unitPositions[1 + index * 11] - unitPositions[7 + index * 11])) {
                            if (!moveTowardTargetX(index)) {
                                moveTowardTargetY(index);
                            }
                        }
                        else {
                            if (!moveTowardTargetY(index)) {
                                moveTowardTargetX(index);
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
                    // Flag 32 with wantedLevel above 1 switches the unit to state 5 only if
                    // spawnUnit finds a slot.
                    if (wantedLevel > 1 && (unitPositions[4 + index * 11] & 32) != 0x0 && spawnUnit(index) != -1) {
                        unitData[19 + index * 37] = 5;
                        unitData[2 + index * 37] = 0;
                        return;
                    }
                    if (unitPositions[6 + index * 11] == -1) {
                        snapToFirstNode(index);
                    }
                    if (hasReachedTarget(index)) {
                        // Each map entry spans 7 ints, and the third holds the exit flags. The row
                        // comes from offset 21 and the column from offset 20.
                        final int flags = mapNodes[unitData[21 + index * 37]][unitData[20 + index * 37] * 7 + 2];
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
                            // 0..3. A turn from gameConfig is added to it, and bonus 0..3 picks a
                            // row of four. Up to five entries are read, so gameConfig is indexed up
                            // to 59 + 3*4 + 4 = 75.
                            if ((newDir = unitData[9 + index * 37] / 3 + gameConfig[59 + bonus * 4 + tries++]) < 0) {
                                // Only turns of -1..-4 are repaired by adding 4, while larger
                                // values wrap with & 3. Example: heading 0 plus -1 gives 3, and
                                // heading 3 plus 1 gives 0.
                                newDir += 4;
                            }
                            else {
                                newDir &= 0x3;
                            }
                        } while ((flags & 1 << newDir * 2) == 0x0 && tries <= 4);
                        final int link;
                        // getNodeLink returns the next cell packed into one int. The low byte goes
                        // to offset 20 and the next byte to offset 21.
                        unitData[20 + index * 37] = (byte)((link = getNodeLink(unitData[21 + index * 37], unitData[20 + index * 37], newDir)) & 0xFF);
                        unitData[21 + index * 37] = (byte)(link >>> 8);
                        unitPositions[6 + index * 11] = getNodeOffsetX(unitData[21 + index * 37], unitData[20 + index * 37], newDir, unitData[31 + index * 37]);
                        unitPositions[7 + index * 11] = getNodeOffsetY(unitData[21 + index * 37], unitData[20 + index * 37], newDir, unitData[32 + index * 37]);
                        unitData[9 + index * 37] = (byte)(newDir * 3);
                    }
                    // Offset 0 was just set to 1, so the probe below always steps forward.
                    unitData[0 + index * 37] = 1;
                    int playerDist = getDistance(index, unitPositions[0 + playerIndex * 11], unitPositions[1 + playerIndex * 11]);
                    // Probe one step ahead for collisions, then restore the position
                    final int savedX = unitPositions[0 + index * 11];
                    final int savedY = unitPositions[1 + index * 11];
                    // The probe moves 8 steps along the heading at offset 8, checks both sides for
                    // contact, then puts the position back.
                    unitPositions[0 + index * 11] += ((unitData[0 + index * 37] == 1) ? 1 : -1) * dirDeltaX(unitData[8 + index * 37], 4) * 8;
                    unitPositions[1 + index * 11] += ((unitData[0 + index * 37] == 1) ? 1 : -1) * dirDeltaY(unitData[8 + index * 37], 4) * 8;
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
                        if (playerDist <= 2560 && unitData[8 + index * 37] != unitData[7 + index * 37]) {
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
                            unitData[8 + index * 37] %= 12;
                        }
                    }
                    moveUnit(index, 8, true, true);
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
                    // Boarding needs key bit 1, inShopZone clear, this unit as selectedUnit, the
                    // player in action 5 and bit 4194304 clear on the player. The distance must be
                    // within 1280. The tick at offset 9 starts the hold timer.
                    if ((inputFlags & 0x1) != 0x0 && !inShopZone && selectedUnit == index && unitData[2 + playerIndex * 37] == 5 && (unitPositions[4 + playerIndex * 11] & 4194304) == 0x0 && playerDist <= 1280) {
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
                    moveUnit(index, 8, true, true);
                    if (selectedUnit != index) {
                        return;
                    }
                    --unitData[13 + index * 37];
                    unitData[13 + index * 37] = (byte)Math.min(unitData[13 + index * 37], unitData[6 + index * 37] >> 1);
                    unitData[13 + index * 37] = (byte)Math.max(unitData[13 + index * 37], 0);
                    if (getDistance(index, unitPositions[0 + playerIndex * 11], unitPositions[1 + playerIndex * 11]) > 1280) {
                        unitData[2 + index * 37] = (byte)((unitData[19 + index * 37] == 6) ? 2 : 0);
                        // Moving beyond 1280 cancels boarding and clears bit 4194304.
                        unitPositions[4 + playerIndex * 11] &= 0xFFBFFFFF;
                        return;
                    }
                    // Takeover happens after more than 18 ticks of holding. In state 6 it also
                    // needs a target slot, and the check is retried each tick.
                    if (tick - unitPositions[9 + index * 11] > 18) {
                        if (unitData[19 + index * 37] == 6) {
                            if (spawnUnit(index) == -1) {
                                return;
                            }
                            raiseWanted(7);
                            if ((unitPositions[4 + index * 11] & 32) == 0x20) {
                                raiseWanted(9);
                            }
                            unitPositions[4 + playerIndex * 11] &= 0xFFBFFFFF;
                            lastDrawn[1] = -1;
                            unitData[7 + index * 37] = unitData[8 + index * 37];
                        }
                        // The player takes control of this unit
                        removeDrawNode(unitData[23 + playerIndex * 37], unitData[22 + playerIndex * 37]);
                        unitData[22 + playerIndex * 37] = 0;
                        unitData[23 + playerIndex * 37] = -1;
                        hiddenUnit = playerIndex;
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
                    moveUnit(index, unitData[5 + index * 37], true, index != playerIndex || !resolveCombat(index, sideHeads[3], true, false));
                    if (index != playerIndex) {
                        --unitData[13 + index * 37];
                        // Unlike action 2, this clamps to the full offset 6 rather than half.
                        unitData[13 + index * 37] = (byte)Math.min(unitData[13 + index * 37], unitData[6 + index * 37]);
                        unitData[13 + index * 37] = (byte)Math.max(unitData[13 + index * 37], 0);
                    }
                    if ((inputFlags & 0x1) != 0x0 && !inShopZone && selectedUnit == index && unitData[2 + playerIndex * 37] == 5 && getDistance(index, unitPositions[0 + playerIndex * 11], unitPositions[1 + playerIndex * 11]) <= 1280) {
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
                    moveUnit(index, unitData[5 + index * 37], true, index != playerIndex || !resolveCombat(index, sideHeads[3], true, false));
                    // Before 27 ticks, only state 6 acts, by spawning a unit.
                    if (tick - unitPositions[8 + index * 11] >= 27) {
                        unitData[5 + index * 37] = 0;
                        // The blast runs every tick until sprite slot 18 reports frame 12 +
                        // offset8/2. Then the removal events fire once the animation is done.
                        if (drawableAnims[1 + (unitData[18 + index * 37] << 2)] == 12 + (unitData[8 + index * 37] >> 1)) {
                            if (isSpriteFrameDone(unitData[18 + index * 37])) {
                                if (unitData[19 + index * 37] == 3) {
                                    playerDied = true;
                                    hiddenUnit = -1;
                                }
                                onUnitEvent(index, 7);
                                releaseSlot(3, index);
                            }
                        }
                        else {
                            // Damage and stun every unit within range
                            for (int side = 0; side < 2; ++side) {
                                // Each side is a linked list headed at sideHeads[2 + side] and
                                // chained through offset 16, ending at -1.
                                for (byte other = sideHeads[2 + side]; other != -1; other = unitData[16 + other * 37]) {
                                    final int dist;
                                    if ((dist = getDistance(index, unitPositions[0 + other * 11], unitPositions[1 + other * 11])) < 6000) {
                                        if ((!godMode || other != playerIndex) && endingPhase == 0) {
                                            // Damage is 30 below distance 2000, then falls to 0 at
                                            // 6000. Example: dist 4000 deducts 15. Health never
                                            // stays below 0.
                                            if (dist < 2000) {
                                                unitData[29 + other * 37] -= 30;
                                            }
                                            else {
                                                unitData[29 + other * 37] -= (6000 - dist) * 30 / 4000;
                                            }
                                            if (unitData[29 + other * 37] <= 0) {
                                                unitData[29 + other * 37] = 0;
                                            }
                                        }
                                        // Only side-0 units are stunned into action 9.
                                        if (side == 0) {
                                            removeDrawNode(unitData[23 + other * 37], unitData[22 + other * 37]);
                                            unitData[22 + other * 37] = insertDrawNode((byte)0, other);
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
                        // Base speed is 4 * (30..79) / 100. Example: a roll of 50 gives 2.
                        unitData[6 + spawned * 37] = (byte)(4 * randomRange(30, 80) / 100);
                        unitPositions[8 + spawned * 11] = tick;
                        // If flanking fails the spawned unit is removed, and the source stays in
                        // state 6 to try again next tick.
                        if (!tryFlank(spawned, index, true)) {
                            releaseSlot(2, spawned);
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

    private static void updateCombat(byte attacker, byte target) {
        byte type = unitData[25 + attacker * 37];
        if (unitData[19 + attacker * 37] == 3) type = 3;
        if (reloading) return;
        int reloadTicks = gameConfig[18 + type] * 100;
        // Reload gate: slot 8 holds the tick of the last shot, and a shot waits until more than
        // stat*100*9/1000 ticks have passed. For example, a stat of 20 gives 2000*9/1000 = 18
        // ticks.
        if (Math.abs(tick - unitPositions[8 + attacker * 11]) > reloadTicks * 9 / 1000) {
            unitPositions[8 + attacker * 11] = tick;
            if (attacker == playerIndex) {
                int ammo = ammoCounts[type];
                if (type == 1) {
                    ammo = gameConfig[13];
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
                                if (message[0] < 0 || message[1] == 1) {
                                    message[0] = 70;
                                    message[1] = 1;
                                }
                                return;
                            }
                            unitData[25 + attacker * 37] = type;
                        }
                        // A positive total whose low 16 bits are zero means only the upper bits
                        // remain, and that also sets reloading.
                        if (ammoCounts[unitData[25 + attacker * 37]] > 0
                                && (ammoCounts[unitData[25 + attacker * 37]] & 0xffff) == 0) {
                            reloading = true;
                        }
                    }
                    return;
                }
                // The low 16 bits are the counter. The upper bits are kept unchanged and only the
                // decremented low half is written back.
                ammoCounts[type] = ammo & ~0xffff | remaining;
                // Emptying the counter stamps the reload tick and sets reloading, which makes every
                // later call return at the reloading check.
                if (remaining == 0) {
                    unitPositions[8 + playerIndex * 11] = tick;
                    reloading = true;
                }
                flashPending = true;
                raiseWanted(0);
            }
            // Flag 16 marks a unit that has just fired. drawUnit reads it to draw the larger white
            // ellipse.
            unitPositions[4 + attacker * 11] |= 16;
            if (target != -1) {
                int targetDist = getDistanceBetweenUnits(attacker, target);
                // Beyond distance 900, a non-blast shot does nothing when the roll falls below the
                // per-type stat at 30 + type.
                if (type != 5 && targetDist > 900 && randomRange(0, 100) < gameConfig[30 + type]) return;
                int dmg;
                if (target == playerIndex) dmg = gameConfig[type + 6];
                else if (unitData[19 + target * 37] == 8) {
                    dmg = gameConfig[type + 0];
                    if (targetDist < 900) {
                        dmg += 12;
                    }
                } else dmg = gameConfig[type + 0];
                unitPositions[4 + target * 11] |= 0x200000;
                // Health is only reduced while endingPhase is 0. In godMode the player unit takes
                // no damage.
                if (!godMode || (target != playerIndex))
                    if (endingPhase == 0)
                        unitData[29 + target * 37] -= dmg;
                if (type == 5) {
                    // Blast damage to every unit of both sides near the target.
                    for (int i = 0; i < 2; i++) {
                        byte p = sideHeads[2 + i];
                        while (p != -1) {
                            if (target != p) {
                                int dis = getDistance(target, unitPositions[0 + p * 11], unitPositions[1 + p * 11]);
                                if (dis < 2000) {
                                    if ((!godMode || p != playerIndex) && endingPhase == 0)
                                        if (dis < 1000) unitData[29 + p * 37] = 0;
                                        else unitData[29 + p * 37] -= (dis / 100);
                                    if (i == 0) {
                                        removeDrawNode(unitData[23 + p * 37], unitData[22 + p * 37]);
                                        unitData[22 + p * 37] = insertDrawNode((byte) 0, p);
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
                // Only the player unit's kills raise the wanted level: by kind 3, and by kind 5
                // as well when the target carries flag 32.
                if (unitData[29 + target * 37] <= 0 && playerIndex == attacker) {
                    raiseWanted(3);
                    if ((unitPositions[4 + target * 11] & 32) != 0)
                        raiseWanted(5);
                }
            }
        }
    }

    private static void updateUnitBounds(byte i) {
        // The unit's current position is copied into its drawablePositions pair, at index slot 17 times
        // 2.
        drawablePositions[unitData[17 + i * 37] << 1] = unitPositions[0 + i * 11];
        drawablePositions[(unitData[17 + i * 37] << 1) + 1] = unitPositions[1 + i * 11];

        if (unitData[19 + i * 37] == 3 || unitData[19 + i * 37] == 5 ||
                unitData[19 + i * 37] == 6 || unitData[19 + i * 37] == 7) {
            // Kinds 3, 5, 6 and 7 derive both values from the difference between the heading and
            // its opposite (heading + 6). 4608>>8 = 18 and 4096>>8 = 16 are the base values before
            // that difference is added.
            unitData[31 + i * 37] = (byte) ((4608 + Math.abs(dirDeltaX((unitData[7 + i * 37] + 6) % 12, 10)
                    - dirDeltaX(unitData[7 + i * 37], 10))) >> 8);
            unitData[32 + i * 37] = (byte) ((4096 + Math.abs(dirDeltaY((unitData[7 + i * 37] + 6) % 12, 10)
                    - dirDeltaY(unitData[7 + i * 37], 10))) >> 8);
        } else {
            if (i == focusUnit && focusUnit != -1
                    && (unitPositions[4 + focusUnit * 11] & 2048) == 2048) {
                unitData[31 + i * 37] = 8;
                unitData[32 + i * 37] = 28;
            } else {
                unitData[31 + i * 37] = 8;
                unitData[32 + i * 37] = 7;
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
        int screenX = (x >> 8) + screenOffsetX;
        int screenY = (y >> 8) + screenOffsetY;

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
        // The spriteRemap entry for this sprite holds slot 3 only while it is drawn, and it is
        // set back to -1 afterwards.
        spriteRemap[drawableAnims[unitData[17 + i * 37]<<2]] = unitData[3 + i * 37];
        currentPalette = 0;
        // Kind 8 draws with palette 2, but flag 32 overrides it to 1. The value is reset to 0 after
        // the draw so later sprites are unaffected.
        if (unitData[19 + i * 37] == 8)
            currentPalette = 2;
        if ((unitPositions[4 + i * 11] & 32) != 0)
            currentPalette = 1;
        placeUnit(i, screenX, screenY);
        currentPalette = 0;

        spriteRemap[drawableAnims[unitData[17 + i * 37]<<2]] = -1;

        if (unitData[19 + i * 37] == 5 || unitData[19 + i * 37] == 6 || unitData[19 + i * 37] == 3) {
            if ((selectedUnit == i &&
                unitData[2 + i * 37] == 1) || (unitData[19 + i * 37] == 3 && (unitPositions[4 + playerIndex * 11] & 4096) != 0)) {
                int barX = (unitPositions[0 + i * 11] >> 8) + screenOffsetX;
                int barY = (unitPositions[1 + i * 11] >> 8) + screenOffsetY;
                // Headings 0-3 and 8-11 raise the bar 18 px; the others raise it 19 px.
                if ((unitData[7 + i * 37] >> 2) == 0 || (unitData[7 + i * 37] >> 2) == 2)
                    barY -= 18;
                else
                    barY -= 19;
                int usedTime = tick - unitPositions[9 + i * 11];

                int labelId = (unitData[19 + i * 37] == 3) ? 71 : unitData[19 + i * 37] == 6 ? 72 : 73;

                // Progress bar above the unit with its label.
                usedTime = Math.min(usedTime, 18);
                g.setColor(16777215);
                g.fillRect(barX - 18 - 1, barY - 3, 36 + 2, 6);
                if (unitData[19 + i * 37] == 3)
                    g.setColor(255);
                else
                    g.setColor(16711680);
                g.fillRect(barX - 18, barY - 2, usedTime * 2, 4);
                currentPalette = 0;

                layoutText(loadString(labelId), barX, barY - 4, 33);
                currentPalette = 0;
            }
        }
        if (gameState == 8) {
            updateDrawableAnim(unitData[17 + i * 37]);
        }
    }

    private static int getNodeOffsetY(int cell, int node, int dir, int placementSize) {
        int y = getNodeY(cell, node);
        switch (dir) {
            case 0:
                // Each packed byte is an offset biased by 128 and scaled by 10 px, then shifted to
                // 8.8. A byte of 131 gives 30 px, which is 7680.
                return y + (((mapNodes[cell][node * 7 + 3] & 0xff) - 128) * 10 << 8);
            case 3:
                // Directions 3 and 1 also shift by half the placement size; directions 0 and 2 do not.
                return y + (((mapNodes[cell][node * 7 + 4] >>> 16 & 0xff) - 128) * 10 << 8) - (placementSize >> 1 << 8);
            case 2:
                return y + (((mapNodes[cell][node * 7 + 3] >>> 16 & 0xff) - 128) * 10 << 8);
            case 1:
                return y + (((mapNodes[cell][node * 7 + 4] & 0xff) - 128) * 10 << 8) + (placementSize >> 1 << 8);
        }
        return y;
    }

    private static void drawCross(byte unit, int color, int spread, int frame) {
        int x = getUnitX(unit) >> 8;
        int y = getUnitY(unit) >> 8;
        x += screenOffsetX;
        y += screenOffsetY;
        // An explicit color, or one running from red to green with the unit's health.
        if (color >= 0) {
            graphics.setColor(color);
        } else if (unitData[29 + unit * 37] <= 0) {
            graphics.setColor(0);
        } else if (unitData[29 + unit * 37] < unitData[30 + unit * 37] / 2)
            graphics.setColor(255, unitData[29 + unit * 37] * 255 / (unitData[30 + unit * 37] / 2), 0);
        else
            graphics.setColor(255 - ((unitData[29 + unit * 37] - unitData[30 + unit * 37] / 2) * 255 / (unitData[30 + unit * 37] - unitData[30 + unit * 37] / 2)), 255, 0);
        int displacement = 0;
        // Past frame 5 the displacement is spread * 2 px. Otherwise it shrinks as frame grows, so
        // spread 6 at frame 2 gives 150/6 = 25 px.
        if (frame > 5)
            displacement = spread * 2;
        else
            displacement = spread * 25 / ((frame + 1) * 2);
        // Three small triangles are drawn, on the left, right and top, each pushed out by the
        // displacement.
        graphics.drawLine(x - displacement + 0, y - 3, x - displacement + 0, y + 3);
        graphics.drawLine(x - displacement + 1, y - 2, x - displacement + 1, y + 2);
        graphics.drawLine(x - displacement + 2, y - 1, x - displacement + 2, y + 1);
        graphics.drawLine(x - displacement + 3, y - 0, x - displacement + 3, y + 0);

        graphics.drawLine(x + displacement - 0, y - 3, x + displacement - 0, y + 3);
        graphics.drawLine(x + displacement - 1, y - 2, x + displacement - 1, y + 2);
        graphics.drawLine(x + displacement - 2, y - 1, x + displacement - 2, y + 1);
        graphics.drawLine(x + displacement - 3, y - 0, x + displacement - 3, y + 0);

        graphics.drawLine(x - 3, y - displacement + 0, x + 3, y - displacement + 0);
        graphics.drawLine(x - 2, y - displacement + 1, x + 2, y - displacement + 1);
        graphics.drawLine(x - 1, y - displacement + 2, x + 1, y - displacement + 2);
        graphics.drawLine(x - 0, y - displacement + 3, x + 0, y - displacement + 3);
    }

    private static void drawUnitLabel(byte i) {
        drawablePositions[unitData[17 + i * 37] << 1] = unitPositions[0 + i * 11];
        drawablePositions[(unitData[17 + i * 37] << 1) + 1] = unitPositions[1 + i * 11];
        int x = getUnitX(i) >> 8;
        int y = (getUnitY(i) >> 8) - 4;

        x += screenOffsetX;
        y += screenOffsetY;
        // The sprite frame advances with frameCounter, wrapped by the frame count of animation 6.
        drawSpriteFrame((short) 6, 0, (frameCounter & 0xff) % animFrames[6][0], x, y, 0);
    }

    // Tries to step aside to either side of unit j's heading; true if a free spot was found.
    private static boolean tryFlank(byte i, int j, boolean flag) {
        if (unitData[19 + i * 37] != 8 && unitData[19 + i * 37] != 4)
            return false;
        unitPositions[4 + i * 11] &= -4;
        int x = unitPositions[0 + i * 11];
        int y = unitPositions[1 + i * 11];
        for (int l = 0; l < 2; l++) {
            int dx;
            int dy;
            if ((l == 0 && flag) || (l == 1 && !flag)) {
                dx = dirDeltaX((unitData[8 + j * 37] + 3) % 12, 8);
                dy = dirDeltaY((unitData[8 + j * 37] + 3) % 12, 8);
            } else {
                dx = dirDeltaX((unitData[8 + j * 37] + 9) % 12, 8);
                dy = dirDeltaY((unitData[8 + j * 37] + 9) % 12, 8);
            }
            unitData[0 + i * 37] = 0;
            unitPositions[0 + i * 11] += dx * 2;
            unitPositions[1 + i * 11] += dy * 2;
            // The halfway point at 2 steps is checked for blocking as well as the destination at 3
            // steps.
            boolean blocked = isBlockedTile(unitPositions[0 + i * 11], unitPositions[1 + i * 11]);
            unitPositions[0 + i * 11] = x + dx * 3;
            unitPositions[1 + i * 11] = y + dy * 3;
            // ignoredUnit holds j only for the resolveCombat call and is reset to -1 straight
            // after it.
            ignoredUnit = (byte) j;
            blocked |= isBlockedTile(unitPositions[0 + i * 11], unitPositions[1 + i * 11]) ||
                    resolveCombat(i, sideHeads[3], true, false);
            ignoredUnit = -1;
            // On success the unit is left at the 3-step offset. Otherwise its position is restored
            // before the other side is tried.
            if (!blocked)
                return true;
            unitPositions[0 + i * 11] = x;
            unitPositions[1 + i * 11] = y;
        }

        return false;
    }

    private static void placeUnit(int i, int screenX, int screenY) {
        drawablePositions[unitData[17 + i * 37] << 1] = screenX << 8;
        drawablePositions[(unitData[17 + i * 37] << 1) + 1] = screenY << 8;
        // The main sprite is drawn unless the unit has flags 3 set, has no health left, and died
        // 27 or more ticks ago.
        if ((unitPositions[4 + i * 11] & 3) != 3 || unitData[29 + i * 37] > 0 || tick - unitPositions[8 + i * 11] < 27)
            drawDrawable(unitData[17 + i * 37]);
        if ((unitPositions[4 + i * 11] & 3) == 3) {
            if (unitData[29 + i * 37] <= 0) {
                if (tick - unitPositions[8 + i * 11] >= 27)
                    setSpriteAnimFrame(unitData[18 + i * 37], 12 + (unitData[8 + i * 37] >> 1));
                else
                    setSpriteAnimFrame(unitData[18 + i * 37], unitData[8 + i * 37]);
                drawablePositions[unitData[18 + i * 37] << 1] = screenX << 8;
                drawablePositions[(unitData[18 + i * 37] << 1) + 1] = screenY << 8;
            } else {
                // A living unit with flags 3 only shows the second sprite once its health is 20 or
                // less. That sprite is then offset along the heading.
                if (unitData[29 + i * 37] > 20)
                    return;
                setSpriteAnimFrame(unitData[18 + i * 37], 20);
                drawablePositions[unitData[18 + i * 37] << 1] = (screenX << 8) + dirDeltaX(unitData[8 + i * 37], 10);
                drawablePositions[(unitData[18 + i * 37] << 1) + 1] = (screenY << 8) + dirDeltaY(unitData[8 + i * 37], 10);
            }
            // currentPalette and slot 3 are cleared for the second sprite and then restored. This
            // keeps the caller's values for the rest of drawUnit.
            byte savedPalette = currentPalette;
            byte savedRemap = unitData[3 + i * 37];
            currentPalette = 0;
            unitData[3 + i * 37] = 0;
            drawDrawable(unitData[18 + i * 37]);
            unitData[3 + i * 37] = savedRemap;
            currentPalette = savedPalette;
            if (gameState == 8)
                updateDrawableAnim(unitData[18 + i * 37]);
        }
    }

    private static void setUnitState(byte i, byte state) {
        // A state change picks a new slot 2 value and zeroes both timers. Repeating the same state
        // leaves them untouched.
        if (unitData[26 + i * 37] != state) {
            if (state == 6 || state == 7)
                unitData[2 + i * 37] = (byte) (unitData[3 + i * 37] == 0 ? 8 : 10);
            else
                unitData[2 + i * 37] = 5;
            unitData[26 + i * 37] = state;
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

    private static int getWaypointX(int group, int index) {
        return (waypoints[group][index * 2 + 0]) << 8;
    }

    private static int getWaypointY(int group, int index) {
        return (waypoints[group][index * 2 + 1]) << 8;
    }

    private static void setWaypoint(byte index, int group, int point) {
        // The target is the waypoint's offset within the tile plus the corner of the unit's
        // current tile.
        unitPositions[6 + index * 11] = getWaypointX(group, point) + getCellX(index);
        unitPositions[7 + index * 11] = getWaypointY(group, point) + getCellY(index);
        // The waypoint index and tile type are stored as bytes.
        unitData[20 + index * 37] = (byte) point;
        unitData[21 + index * 37] = (byte) group;
    }

    private static void findNearestWaypoint(byte index) {
        int cellX = (unitPositions[0 + index * 11] - getCellX(index)) >> 8;
        int cellY = (unitPositions[1 + index * 11] - getCellY(index)) >> 8;
        int ref = tileTypeAt(unitPositions[0 + index * 11], unitPositions[1 + index * 11]);
        int refIndex = tileIndexAt(unitPositions[0 + index * 11], unitPositions[1 + index * 11]);
        int shortest = (1 << 28) - 1;
        int delta;
        int nearestPoint = -1;

        // No waypoints on this tile: fall back to a neighbouring tile that has some.
        if (waypoints[ref] == null) {
            // The neighbours are tried in order: right, up, left, down.
            int[] offsets = {1, -mapCols, -1, mapCols};
            for (int i = 0; i < 4; i++) {
                int neighborId = refIndex + offsets[i];
                // A candidate is only taken below blockCount, and a left or right one only when it
                // lies in the same map row as the unit's tile.
                if (i % 2 == 0 && refIndex / mapCols != neighborId / mapCols || neighborId < 0 || neighborId >= blockCount)
                    continue;
                // The low five bits of mapBlocks give the tile type that indexes waypoints.
                int neighborType = mapBlocks[neighborId] & 31;
                if (waypoints[neighborType] != null) {
                    ref = neighborType;
                    break;
                }
            }
            if (waypoints[ref] == null)
                return;
        }
        short[] points = waypoints[ref];
        for (int i = 0; i < points.length / 2; i++) {
            int x0 = points[i * 2 + 0] - cellX;
            int y0 = points[i * 2 + 1] - cellY;
            // The nearest waypoint is chosen by Manhattan distance from the unit's pixel offset
            // within its tile.
            if ((delta = Math.abs(x0) + Math.abs(y0)) < shortest) {
                shortest = delta;
                nearestPoint = i;
            }
        }
        setWaypoint(index, ref, nearestPoint);
    }

    private static int getNodeX(int cell, int node) {
        return mapNodes[cell][node * 7 + 0] << 8;
    }

    private static int getNodeY(int cell, int node) {
        return mapNodes[cell][node * 7 + 1] << 8;
    }

    private static int getNodeLink(int cell, int node, int dir) {
        int result = 0;
        switch (dir) {
            case 0:
                // Words 5 and 6 each pack two 16-bit links. The high half is read with >>> so it
                // stays unsigned.
                result = (mapNodes[cell][node * 7 + 5] >>> 16);
                break;
            case 1:
                result = (mapNodes[cell][node * 7 + 5] & 0xffff);
                break;
            case 2:
                result = (mapNodes[cell][node * 7 + 6] >>> 16);
                break;
            case 3:
                result = (mapNodes[cell][node * 7 + 6] & 0xffff);
                break;
        }
        return result;
    }

    private static int getNodeOffsetX(int cell, int node, int dir, int placementSize) {
        int x = getNodeX(cell, node);
        switch (dir) {
            case 0:
                // Direction 0 moves left by half the placement size and direction 2 moves right by the
                // same amount.
                return x + (((mapNodes[cell][7 * node + 3] >>> 8 & 0xff) - 128) * 10 << 8) - (placementSize >> 1 << 8);
            case 1:
                return x + (((mapNodes[cell][7 * node + 4] >>> 8 & 0xff) - 128) * 10 << 8);
            case 2:
                return x + (((mapNodes[cell][7 * node + 3] >>> 24) - 128) * 10 << 8) + (placementSize >> 1 << 8);
            case 3:
                return x + (((mapNodes[cell][7 * node + 4] >>> 24) - 128) * 10 << 8);
        }
        return x;
    }

	private static void setPositionAtNode(byte id, int cell, int node, int dir) {
		  unitPositions[(0+ id * 11)] = getNodeOffsetX(cell, node, dir, unitData[(31 + id * 37)]);
		  unitPositions[(1+ id * 11)] = getNodeOffsetY(cell, node, dir, unitData[(32 + id * 37)]);
	}

	private static void setTargetNode(byte id, int cell, int node, int dir)
	{
		  // Writes the target in slots 6 and 7, and stores node and cell truncated to bytes in fields 20
		  // and 21.
		  unitPositions[(6 + id * 11)] = getNodeOffsetX(cell, node, dir, unitData[(31 + id * 37)]);
		  unitPositions[(7 + id * 11)] = getNodeOffsetY(cell, node, dir, unitData[(32 + id * 37)]);
		  unitData[(20 + id * 37)] = ((byte)node);
		  unitData[(21 + id * 37)] = ((byte)cell);
	}
	
	private static boolean snapToFirstNode(byte u) {
		  // Reads the tile at the current position before setPositionAtNode overwrites it.
		  int cell = tileIndexAt(unitPositions[(0+ u * 11)], unitPositions[(1 + u * 11)]);
		  setUnitFacing(u, 0);
		  setPositionAtNode(u, cell, 0, 0);
		  // setUnitFacing has just set field 0 to 0, so field 1 becomes 0.
		  unitData[(1 + u * 37)] = unitData[(0 + u * 37)];
		  setTargetNode(u, cell, 0, 0);
		  return true;
		}
	
	private static boolean hasReachedTarget(byte u) {
		  // Acts only when the reference point (slots 2, 3) is more than 8192 (32 units) from the
		  // position on some axis.
		  if ((Math.abs(unitPositions[(2 + u * 11)] - unitPositions[(0+ u * 11)]) > 8192) || (Math.abs(unitPositions[(3 + u * 11)] - unitPositions[(1+ u * 11)]) > 8192))
		  {
		   if ((Math.abs(unitPositions[(2+ u * 11)] - unitPositions[(0+ u * 11)]) > 8192) && (Math.abs(unitPositions[(3 + u * 11)] - unitPositions[(1 + u * 11)]) > 8192))
		   {
		    // When both axes are far, the reference is zeroed and stays zero unless the position
		    // is near the target.
		    unitPositions[(3 + u * 11)] = (unitPositions[(2 + u * 11)] =0);         
		   }
		   // If the position is strictly within 8192 of the target (slots 6, 7) on both axes, the
		   // reference takes the position and the result is true.
		   if ((unitPositions[(0 + u * 11)] > unitPositions[(6 + u * 11)] - 8192) && (unitPositions[(0 + u * 11)] < unitPositions[(6 + u * 11)] + 8192) && (unitPositions[(1 + u * 11)] > unitPositions[(7 + u * 11)] - 8192) && (unitPositions[(1 + u * 11)] < unitPositions[(7 + u * 11)] + 8192))
		   {
		    unitPositions[(2 + u * 11)] =unitPositions[(0 + u * 11)];
		    unitPositions[(3 + u * 11)] = unitPositions[(1 + u * 11)];
		    return true;
		   }
		   return false;
		  }
		  return false;
		}
	   
	   private static int getUnitX(byte u) {
	     return unitPositions[(0 + u * 11)];
	   }

	   private static int getUnitY(byte u) {
	     return unitPositions[(1 + u * 11)];
	   }
	   
	   // Horizontal step for one of 12 directions, in 8.8 fixed point
	   private static int dirDeltaX(int heading, int step) {
		// Direction 0 gives +step, 3 and 9 give 0, and 6 gives -step. Directions above 6 mirror 1..5, so
		// 1 and 11 share the same x.
		int k = 3 - (heading >= 6 && heading % 6 == 0 ? 6 : heading % 6);
		int q = k * step;
		q *= (heading > 6 ? -1 : 1);
		k = q / 3;
		// A nonzero step that would truncate to zero is kept as one whole unit instead. So
		// dirDeltaX(1, 10) = 1536 and dirDeltaX(1, 1) = 256.
		if (k == 0) {
			return (q > 0 ? 1 : q == 0 ? 0 : -1) << 8;
		} else
			return ((q / 3) << 8);
	}
	   
	   // Vertical step for one of 12 directions, in 8.8 fixed point
	   private static int dirDeltaY(int heading, int step) {
			int k;

			int p = 0;
			// Direction 3 gives -step, 0 and 6 give 0, and 9 gives +step. So dirDeltaY(9, 10) = 2560 and
			// dirDeltaY(1, 10) = -768.
			if (heading >= 3 && heading <= 9) {
				p = (heading - 6) * step;
			} else if (heading < 3) {
				p = -heading * step;
			} else {
				p = (3 - heading % 3) * step;
			}
			k = p / 3;
			// Uses the same minimum-step rule as dirDeltaX.
			if (k == 0) {
				return (p > 0 ? 1 : p == 0 ? 0 : -1) << 8;
			} else
				return ((p / 3) << 8);
		}
	   
	   private static boolean hasClearPath(byte u) {
	     boolean clear = true;
	     int savedX = unitPositions[(0 + u * 11)];
	     int savedY = unitPositions[(1 + u * 11)];


	     // Steps 1024 along field 0 (0 is +x, 3 is -y, 6 is -x, 9 is +y) while resolveCombat reports an overlap.
	     // Then the probe fails if any neighbour at ±1024 x or ±768 y is blocked.
	     for (; resolveCombat(u, sideHeads[(3)], true, false);)
	     {
	      if (unitData[(0 + u * 37)] == 3)
	      {
	    	  unitPositions[(1 + u * 11)] -= 1024;
	      }
	      if (unitData[(0 + u * 37)] == 9)
	      {
	    	  unitPositions[(1 + u * 11)] += 1024;
	      }
	      if (unitData[(0 + u * 37)] == 6)
	      {
	    	  unitPositions[(0 + u * 11)] -= 1024;
	      }
	      if (unitData[(0 + u * 37)] == 0)
	      {
	    	  unitPositions[(0 + u * 11)] += 1024;
	      }
	     }

	     if ((isBlockedTile(unitPositions[(0 + u * 11)] - 1024, unitPositions[(1 + u * 11)])) || (isBlockedTile(unitPositions[(0 + u * 11)] + 1024, unitPositions[(1+ u * 11)])) || (isBlockedTile(unitPositions[(0 + u * 11)], unitPositions[(1 + u * 11)] - 768)) || (isBlockedTile(unitPositions[(0 + u * 11)], unitPositions[(1 + u * 11)] + 768)))
	     {
	      clear = false;
	     }
	     // Only the position is restored. Fields that resolveCombat writes, such as fields 33 to 35, keep the
	     // probe's values.
	     unitPositions[(0 + u * 11)] = savedX;
	     unitPositions[(1 + u * 11)] = savedY;

	     return clear;
	   }

	   private static boolean moveUnit(byte u, int speed, boolean byHeading,  boolean checkUnits) {
		   
		 unitData[(5 + u * 37)] = (byte)speed;
	     if (byHeading)
	     {
	       if((unitData[( 13 + u * 37)] > 0) || (unitData[(12 + u * 37)]  > 0))
	       {
	    	  int savedX = unitPositions[(0 + u * 11)];
	    	  int savedY = unitPositions[(1 + u * 11)];
	
	    	 // Mode 1 moves forward along field 7 and every other mode moves backward. That is why
	    	 // mode 2 probes the opposite heading (+6) below.
	    	 int k = unitData[(0 + u * 37)] == 1? 1 : -1;
	
	         if (unitData[(12 + u * 37)] > 0)
	         {
	        	 unitData[(12 + u * 37)]--;
	        	 // This is a decaying push from entityShorts 8 and 9. With entityShorts 8 = 512, field 12
	        	 // = 3 after the decrement and field 6 = 2, x moves by 768. Field 6 must be
	        	 // nonzero here.
	        	 unitPositions[(0 + u * 11)] += entityShorts[(8 + u * 10)] * unitData[(12 + u * 37)] / unitData[(6 + u * 37)];
	        	 unitPositions[(1 + u * 11)] += entityShorts[(9 + u * 10)] * unitData[(12 + u * 37)] / unitData[(6 + u * 37)];
	             boolean hitUnit = resolveCombat(u, sideHeads[(3)], true, true);
	             if(isBlockedAt(u, unitData[(8 + u * 37)], unitPositions[(0 + u * 11)], unitPositions[(1 + u * 11)])|| hitUnit)
	             {
	               // This clears field 13 on the unit indexed by field 14, not on u.
	               unitData[(13 + unitData[(14 + u * 37)] * 37)] = 0;
	               unitPositions[(0 + u * 11)] = savedX;
	               unitPositions[(1 + u * 11)] = savedY;
	               unitData[(7 + u * 37)] = unitData[(10 + u * 37)];
	               unitData[(8 + u * 37)] = unitData[(11 + u * 37)];
	               unitData[(12 + u * 37)] = 0;
	             }

	             // This runs on every push step, blocked or not, and also charges field 29 of the
	             // unit indexed by field 14.
	             if (((!godMode) || (u != playerIndex)) && (endingPhase == 0))
	             {
	               unitData[(29 + u * 37)] -= 2;
	               unitData[(29 + unitData[(14 + u * 37)] * 37)]--; 
	             }
	         }

	         savedX = unitPositions[(0 + u * 11)];
	  	     savedY = unitPositions[(1 + u * 11)];

	  	     if(unitData[(13 + u * 37)] > 0)
	    	 {
	  	       // The step scales with field 13 / 40. For example, dirDeltaX(0, 4) = 1024 with
	  	       // field 13 = 20 and k = -1 gives x -= 512.
	  	       unitPositions[(0 + u * 11)] += k * dirDeltaX(unitData[(7) + u * 37], speed) * unitData[(13 + u * 37)] / 40;
	  	       unitPositions[(1 + u * 11)] += k * dirDeltaY(unitData[(7) + u * 37], speed) * unitData[(13 + u * 37)] / 40;

	  	       // isBlockedAt halves field 13 when it reports a block, so the damage test on the
	  	       // next line compares the already halved value.
	  	       boolean blocked = isBlockedAt(u, unitData[(8 + u * 37)], unitPositions[(0 + u * 11)], unitPositions[(1 + u * 11)]);
	  	       if ((blocked) && ((!godMode) || (u != playerIndex)) && (unitData[(13 + u * 37)] > unitData[(6 + u * 37)] >> 2) && (endingPhase == 0))
	  	       {
	  	    	 unitData[(29 + u * 37)] -= 5;
	  	       }

	  	       if( (blocked) || ((checkUnits) && (resolveCombat(u, sideHeads[(3)], true, true))) )
	  	       {
	  	    	 unitPositions[(0 + u * 11)] = savedX;
	  	    	 unitPositions[(1 + u * 11)] = savedY;
	  	    	 unitData[(7 + u * 37)] = unitData[(10 + u * 37)];
	  	    	 unitData[(8 + u * 37)] = unitData[(11 + u * 37)];
	  	    	 if(blocked)
	  	    	 {
	  	    		// Try turning one step either way around the obstacle
	  	    		int plusDx = dirDeltaX((unitData[(7 + u * 37)] + 1) % 12, 10);
	  	    		int plusDy = dirDeltaY((unitData[(7 + u * 37)] + 1) % 12, 10);
	  	    		int backPlusDx = dirDeltaX((unitData[(7 + u * 37)] + 6 + 1) % 12, 10);
	  	    	    int backPlusDy = dirDeltaY((unitData[(7 + u * 37)] + 6 + 1) % 12, 10);
	  	    	    int minusDx = dirDeltaX((unitData[(7 + u * 37)] + 12 - 1) % 12, 10);
	  	    	    int minusDy = dirDeltaY((unitData[(7 + u * 37)] + 12 - 1) % 12, 10);
	  	    	    int backMinusDx = dirDeltaX((unitData[(7 + u * 37)] + 18 - 1) % 12, 10);
	  	    	    int backMinusDy = dirDeltaY((unitData[(7 + u * 37)] + 18 - 1) % 12, 10);
	  	    	    
	  	    	    if(unitData[(0 + u * 37)] == 1)
	  	    	    {
	  	    	         // The four probes are the corners of an 18 by 16 box (±2304, ±2048 in
	  	    	         // 8.8), shifted one step along the candidate heading. The turn is taken
	  	    	         // only if all four corners are free.
	  	    	         if ((!isBlockedTile(unitPositions[(0 + u * 11)] + plusDx - 2304, unitPositions[(1 + u * 11)] + plusDy - 2048)) && (!isBlockedTile(unitPositions[(0 + u * 11)] + plusDx - 2304, unitPositions[(1 + u * 11)] + plusDy + 2048)) && (!isBlockedTile(unitPositions[(0 + u * 11)] + plusDx + 2304, unitPositions[(1 + u * 11)] + plusDy + 2048)) && (!isBlockedTile(unitPositions[(0 + u * 11)] + plusDx + 2304, unitPositions[(1 + u * 11)] + plusDy - 2048)))

	  	    	          unitData[(7 + u * 37)] = ((byte)((unitData[(7 + u * 37)] + 1) % 12));
	  	    	         else if ((!isBlockedTile(unitPositions[(0 + u * 11)] + minusDx - 2304, unitPositions[(1 + u * 11)] + minusDy - 2048)) && (!isBlockedTile(unitPositions[(0 + u * 11)] + minusDx - 2304, unitPositions[(1 + u * 11)] + minusDy + 2048)) && (!isBlockedTile(unitPositions[(0 + u * 11)] + minusDx + 2304, unitPositions[(1 + u * 11)] + minusDy + 2048)) && (!isBlockedTile(unitPositions[(0 + u * 11)] + minusDx + 2304, unitPositions[(1 + u * 11)] + minusDy - 2048)))

	  	    	          unitData[(7 + u * 37)] = ((byte)((unitData[(7 + u * 37)] + 12 - 1) % 12));
	  	    	    }
	  	    	    else if(unitData[(0 + u * 37)] == 2)
	  	    	    {
	  	    	    	
	  	    	         if ((!isBlockedTile(unitPositions[(0 + u * 11)] + backPlusDx - 2304, unitPositions[(1 + u * 11)] + backPlusDy - 2048)) && (!isBlockedTile(unitPositions[(0 + u * 11)] + backPlusDx - 2304, unitPositions[(1 + u * 11)] + backPlusDy + 2048)) && (!isBlockedTile(unitPositions[(0 + u * 11)] + backPlusDx + 2304, unitPositions[(1 + u * 11)] + backPlusDy + 2048)) && (!isBlockedTile(unitPositions[(0 + u * 11)] + backPlusDx + 2304, unitPositions[(1 + u * 11)] + backPlusDy - 2048)))

	  	    	          unitData[(7 + u * 37)] = ((byte)((unitData[(7 + u * 37)] + 1) % 12));
	  	    	         else if ((!isBlockedTile(unitPositions[(0 + u * 11)] + backMinusDx - 2304, unitPositions[(1 + u * 11)] + backMinusDy - 2048)) && (!isBlockedTile(unitPositions[(0 + u * 11)] + backMinusDx - 2304, unitPositions[(1 + u * 11)] + backMinusDy + 2048)) && (!isBlockedTile(unitPositions[(0 + u * 11)] + backMinusDx + 2304, unitPositions[(1 + u * 11)] + backMinusDy + 2048)) && (!isBlockedTile(unitPositions[(0 + u * 11)] + backMinusDx + 2304, unitPositions[(1 + u * 11)] + backMinusDy - 2048)))

	  	    	          unitData[(7 + u * 37)] = ((byte)((unitData[(7 + u * 37)] + 12 - 1) % 12)); 
	  	    	    }
	  	    		
	  	    	 }
	  	    	 // The position and headings have already been restored. A turn chosen above only
	  	    	 // takes effect on the next call.
	  	    	 return false;
	  	     }
	    	  
	       }
	       resolveCombat(u, sideHeads[(2)], true, true);
	       // Saves the headings that the collision branches restore from.
	       unitData[(10 + u * 37)] = unitData[(7 + u * 37)];
	       unitData[(11 + u * 37)] = unitData[(8 + u * 37)];
	     }
	     setSpriteAnimFrame(unitData[(17 + u * 37)], unitData[(8 + u * 37)] % 12);
	     return true;
	   }
	   else {
		   
	 	     int savedX = unitPositions[(0 + u * 11)];
	 	     int savedY = unitPositions[(1 + u * 11)];
	 	     
	 	     // In this branch field 7 is read as bit flags: 1 is +x, 2 is -y, 4 is -x, 8 is +y.
	 	     // Flags 1|8 with speed = 2 move x and y by 512 each.
	 	     if ((unitData[(7 + u * 37)] & 2) != 0)
	 	     {
	 	    	 unitPositions[(1 + u * 11)] -= (speed << 8);
	 	     }
	 	     if ((unitData[(7 + u * 37)] & 8) != 0)
	 	     {
	 	    	 unitPositions[(1 + u * 11)] += (speed << 8);
	 	     }
	 	     if ((unitData[(7 + u * 37)] & 4) != 0)
	 	     {
	 	    	 unitPositions[(0 + u * 11)] -= (speed << 8);
	 	     }
	 	     if ((unitData[(7 + u * 37)] & 1) != 0)
	 	     {
	 	    	 unitPositions[(0 + u * 11)] += (speed << 8);
	 	     }
	
	 	     // Snap to the target once within one step of it
	 	     if (unitPositions[(6 + u * 11)] != -1)
	 	     {
	 	       // A target x of -1 disables snapping. Each axis snaps on its own when within field
	 	       // 6 << 8.
	 	       if (Math.abs(unitPositions[(0 + u * 11)] - unitPositions[(6 + u * 11)]) <= unitData[(6 + u * 37)] << 8)
	 	    	 unitPositions[(0 + u * 11)] = unitPositions[(6 + u * 11)];

	 	       if (Math.abs(unitPositions[(1 + u * 11)] - unitPositions[(7 + u * 11)]) <= unitData[(6 + u * 37)] << 8)
	 	    	 unitPositions[(1 + u * 11)] = unitPositions[(7 + u * 11)];
	 	     }

	 	    // For the player's unit while playerCollides is false, collisions are skipped. By
	 	    // short-circuit, so is the recursive probe.
	 	    if (((playerCollides) || (u != playerIndex)) && (  
	 	         (isBlockedTile(unitPositions[(0 + u * 11)] - 1024, unitPositions[(1 + u * 11)])) || 
	 	         (isBlockedTile(unitPositions[(0 + u * 11)] + 1024, unitPositions[(1 + u * 11)])) || 
	 	         (isBlockedTile(unitPositions[(0 + u * 11)], unitPositions[(1 + u * 11)] - 768)) || 
	 	         (isBlockedTile(unitPositions[(0 + u * 11)], unitPositions[(1 + u * 11)] + 768)) || 
	 	         (resolveCombat(u, sideHeads[(3)], true, true)) ))
	 	     {
	 	    	 unitPositions[(0 + u * 11)] = savedX;
	 	    	 unitPositions[(1 + u * 11)] = savedY;
	 	       return false;
	 	     }
	 	     unitData[(10 + u * 37)] = unitData[(7 + u * 37)];
	   }
	
	   return true;
	 }

	   private static byte spawnUnit(byte source) {
		     byte spawned = allocSlot(2);
		     unitData[(19 + spawned * 37)] = 8;
		     unitPositions[(4 + spawned * 11)] = 1;
		     initUnit(spawned, unitPositions[(0 + source * 11)], unitPositions[(1 + source * 11)], (unitPositions[(4 + source * 11)] & 0x20) == 32, 6);
		     // On failure the slot is released and -1 is returned, so callers must check for -1
		     // before indexing.
		     if (!tryFlank(spawned, source, true))
		     {
		    	 releaseSlot(2, spawned);
		    	 spawned = -1;
		     }
		     else
		     {
		     // 4 * 30 / 100 = 1 and 4 * 79 / 100 = 3. So for results from 30 to 79, field 6 lands
		     // in 1..3, which keeps moveUnit's division nonzero.
		     unitData[(6 + spawned * 37)] = (byte)(4 * randomRange(30,80) / 100);
		     if (resolveCombat(spawned, sideHeads[(3)], true, false))
		     {
		       if(endingPhase ==0) {
		       unitData[(29 + spawned * 37)] -= 5;
		       }
		       unitPositions[(8 + spawned * 11)] = tick;
		       unitData[(2 + spawned * 37)] = 9;
		     }
		     else
		     {
		       // The same 0x20 flag of source that was passed to initUnit picks state 7 or 8.
		       if( (unitPositions[(4 + source * 11)] & 32) == 0)
		         unitData[(2 + spawned * 37)] = 7;
		       else
		    	 unitData[(2 + spawned * 37)] = 8;
		     }
		     }
		    return spawned;
		   }
	
	   private static boolean moveTowardTargetX(byte u) {
	     // Steps along x toward the target x in slot 6. Returns false when already aligned.
	     if (unitPositions[(0 + u * 11)] < unitPositions[(6 + u * 11)]) {
	       unitData[(7 + u * 37)] = 1;
	       unitData[(0 + u * 37)] = 0;
	       return moveUnit(u, unitData[(5 + u * 37)], false, true);
	     }
	     if (unitPositions[(0 + u * 11)] > unitPositions[(6 + u * 11)]) {
	       unitData[(7 + u * 37)] = 4;
	       unitData[(0 + u * 37)] = 6;
	       return moveUnit(u, unitData[(5 + u * 37)], false, true);
	     }
	
	     return false;
	   }
	   private static boolean moveTowardTargetY(byte u) {
		     // Steps along y toward the target y in slot 7, using flag 8 with mode 9 or flag 2
		     // with mode 3.
		     if (unitPositions[(1 + u * 11)] < unitPositions[(7 + u * 11)])
		     {
		    	 unitData[(7 + u * 37)] = 8;
		    	 unitData[(0 + u * 37)] = 9;
		       return moveUnit(u, unitData[(5 + u * 37)], false, true);
		     }
		     if (unitPositions[(1 + u * 11)] > unitPositions[(7 + u * 11)])
		     {
		    	 unitData[(7 + u * 37)] = 2;
		    	 unitData[(0 + u * 37)] = 3;
		       return moveUnit(u, unitData[(5 + u * 37)], false, true);
		     }

		     return false;
		   }
	
	   private static int getDistanceBetweenUnits(byte u1, byte u2) {
	     // The shift applies after subtraction, giving squared whole units: dx = 2560 and dy = 0
	     // give 100. Shifting before squaring keeps the result within int range.
	     int dx = getUnitX(u2) - getUnitX(u1) >> 8;
	     int dy = getUnitY(u2) - getUnitY(u1) >> 8;
	     return dx * dx + dy * dy;
	   }
	   
	   private static int getDistance(byte u, int x, int y) {
		    int dx = x - getUnitX(u) >> 8;
			int dy = y - getUnitY(u) >> 8;
			return dx * dx + dy * dy;
		}
	   
	   private static void setUnitFacing(byte id, int f) {
		     // Also writes field 0, which moveUnit and isBlockedAt read as the movement mode. f =
		     // 0 is neither mode 1 nor mode 2.
		     unitData[(7 + id * 37)] = (byte)f;
		     unitData[(9 + id * 37)] = (byte)f;
		     unitData[(8 + id * 37)] = (byte)f;
		     unitData[(0 + id * 37)] = (byte)f;
		   }
	   

	   
	   private static void computeCorners(int id, int[] boxX, int[] boxY) { 
		   // Field 33 is 1 or 3, matching how many entries of boxX and boxY are filled. Both arrays
		   // need length 3 when flags & 3 == 3.
		   unitData[(33 + id * 37)] = 1;
		   unitData[(34 + id * 37)] = 8;
		   unitData[(35 + id * 37)] = 7;
		
		   if ((unitPositions[(4 + id * 11)] & 3) == 3)
		   {
			   unitData[(33 + id * 37)] = 3;
			   unitData[(34 + id * 37)] = 18;
			   unitData[(35 + id * 37)] = 16;
		
			   // Entries 1 and 2 shift that corner 8 units forward and backward along heading
			   // field 8.
			   boxX[1] = (unitPositions[(0 + id * 11)] - (unitData[(34 + id * 37)] << 8 >> 1) + dirDeltaX(unitData[(8 + id * 37)], 8));
			   boxY[1] = (unitPositions[(1 + id * 11)] - (unitData[(35 + id * 37)] << 8 >> 1) + dirDeltaY(unitData[(8 + id * 37)], 8));
			   boxX[2] = (unitPositions[(0 + id * 11)] - (unitData[(34+ id * 37)] << 8 >> 1) + dirDeltaX((unitData[(8 + id * 37)] + 6) % 12, 8));
			   boxY[2] = (unitPositions[(1 + id * 11)] - (unitData[(35 + id * 37)] << 8 >> 1) + dirDeltaY((unitData[(8 + id * 37)] + 6) % 12, 8));
		   }
		   // Entry 0 is the box's top-left corner. For width 18, 18 << 8 >> 1 = 2304 is half the
		   // width in 8.8.
		   boxX[0] = (unitPositions[(0 + id * 11)] - (unitData[(34+ id * 37)] << 8 >> 1));
		   boxY[0] = (unitPositions[(1 + id * 11)] - (unitData[(35 + id * 37)] << 8 >> 1));
	   }
	   
	   private static boolean isBlockedAt(int u, int heading, int x, int y) {
	     // For the player's unit while playerCollides is false, nothing blocks and field 13 is left
	     // alone.
	     if ((!playerCollides) && (u == playerIndex)) {
	       return false;
	     }

	     int aheadDx = dirDeltaX(heading, 10);
	     int behindDx = dirDeltaX((heading + 6) % 12, 10);
	     int aheadDy = dirDeltaY(heading, 10);
	     int behindDy = dirDeltaY((heading + 6) % 12, 10);

	     // Mode 1 probes box corners one step ahead along heading, and mode 2 one step behind (heading + 6).
	     // Other modes test only the centre tile. The +4096 and +4608 terms land on the same ±2048
	     // and ±2304 corners.
	     if ((!isBlockedTile(x, y)) && ((unitData[(0+u* 37)] != 1) || 
	       (!isBlockedTile(x + aheadDx - 2304, y + aheadDy - 2048))) && ((unitData[(0 + u * 37)] != 1) || 
	       (!isBlockedTile(x + aheadDx - 2304, y + aheadDy + 2048))) && ((unitData[(0+u * 37)] != 1) || 
	       (!isBlockedTile(x + aheadDx + 2304, y + aheadDy + 2048))) && ((unitData[(0+u * 37)] != 1) || 
	       (!isBlockedTile(x + aheadDx + 2304, y + aheadDy - 2048))) && ((unitData[(0+u * 37)] != 2) || 
	       (!isBlockedTile(x + behindDx - 2304, y + behindDy - 2048))) && ((unitData[(0+u * 37)] != 2) || 
	       (!isBlockedTile(x + behindDx - 2304, y + behindDy - 2048 + 4096))) && ((unitData[(0+ u* 37)] != 2) || 
	       (!isBlockedTile(x + behindDx - 2304 + 4608, y + behindDy - 2048 + 4096))) && ((unitData[(0+ u* 37)] != 2) || 
	       (!isBlockedTile(x + behindDx - 2304 + 4608, y + behindDy - 2048)))) {
	    	 return false;
	     }

	     // Halving is a side effect that callers see. A value of 1 becomes 0, which stops the
	     // push.
	     unitData[(13 + u* 37)] = (byte)(unitData[(13 + u*37)] >> 1);
	     return        true;
	   }
	   
	   // Tile types 12, 14 and 15 block movement
	   private static boolean isBlockedTile(int x, int y) {
		int i = getHeightAt(x, y);

		if ((i == 12) || (i == 14) || (i == 15))
		{
		 return true;
		}
		return false;
	}

    /**
     * Walks the defender and, when followChain is set, each unit linked after it through field 16,
     * testing the attacker's parts against theirs. It returns true on the first overlap, except
     * where the timed state change returns false. It returns false when nothing overlaps.
     */
    private static boolean resolveCombat(byte attacker, byte defender, boolean followChain, boolean fight) {
        // While playerCollides is false, the player never collides.
        if (!playerCollides && attacker == playerIndex) {
            return false;
        }
        if (defender == -1) {
            return false;
        }

        computeCorners(attacker, cornerX, cornerY);

        // Field 16 links to the next unit, and -1 ends the chain. The hiddenUnit and ignoredUnit
        // entries are passed over, but their links are still followed.
        while (defender != -1) {

            if (defender == hiddenUnit || defender == ignoredUnit) {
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
                                            entityShorts[8 + defender * 10] = (short) dirDeltaX(unitData[0 + attacker * 37] == 1 ? unitData[7 + attacker * 37] : (unitData[7 + attacker * 37] + 6) % 12, 8);
                                            entityShorts[9 + defender * 10] = (short) dirDeltaY(unitData[0 + attacker * 37] == 1 ? unitData[7 + attacker * 37] : (unitData[7 + attacker * 37] + 6) % 12, 8);
                                            unitData[14 + defender * 37] = attacker;

                                            if (playerIndex == attacker && (unitPositions[4 + defender * 11] & 32) != 0) {
                                                playSong(11);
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
                                            entityShorts[8 + attacker * 10] = (short) dirDeltaX(unitData[0 + defender * 37] == 1 ? unitData[7 + defender * 37] : (unitData[7 + defender * 37] + 6) % 12, 8);
                                            entityShorts[9 + attacker * 10] = (short) dirDeltaY(unitData[0 + defender * 37] == 1 ? unitData[7 + defender * 37] : (unitData[7 + defender * 37] + 6) % 12, 8);
                                            unitData[14 + attacker * 37] = defender;

                                            if (playerIndex == defender && (unitPositions[4 + attacker * 11] & 32) != 0) {
                                                playSong(11);
                                            }
                                        }
                                    }

                                    // This branch applies when the attacker lacks those two bits
                                    // but the defender has them.
                                    if ((unitPositions[4 + attacker * 11] & 3) != 3 && (unitPositions[4 + defender * 11] & 3) == 3) {

                                        if ((defender == playerIndex && unitData[13 + defender * 37] != 0 && 0 <= unitData[13 + defender * 37] * 5 / unitData[6 + defender * 37]) || (defender != playerIndex && unitData[13 + defender * 37] > unitData[6 + defender * 37] >> 2)) {

                                            if ((!godMode || attacker != playerIndex) && endingPhase == 0) {

                                                // If the defender's field 13 equals its field 6,
                                                // the attacker's field 29 is cleared. Otherwise it drops by half of
                                                // the defender's field 13, for example by 4 when field 13 is 9.
                                                if (unitData[13 + defender * 37] == unitData[6 + defender * 37]) {
                                                    unitData[29 + attacker * 37] = 0;
                                                } else {
                                                    unitData[29 + attacker * 37] -= unitData[13 + defender * 37] >> 1;
                                                }
                                            }

                                            removeDrawNode(unitData[23 + attacker * 37], unitData[22 + attacker * 37]);
                                            unitData[22 + attacker * 37] = insertDrawNode((byte) 0, attacker);
                                            unitData[23 + attacker * 37] = 0;
                                            unitPositions[8 + attacker * 11] = tick;
                                            unitData[2 + attacker * 37] = 9;

                                        } else if (unitData[2 + attacker * 37] != 12) {

                                            if (unitData[19 + attacker * 37] == 4 && previousKeys != 0) {

                                                // A stored tick more than 8 away in either direction
                                                // is reset to now, so the delay of more than 4 ticks
                                                // below counts from this contact.
                                                if (Math.abs(tick - unitPositions[8 + attacker * 11]) > 8) {
                                                    unitPositions[8 + attacker * 11] = tick;
                                                }
                                                if (tick - unitPositions[8 + attacker * 11] > 4 && hasClearPath(attacker)) {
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
                                            if ((unitData[24 + defender * 37] == 8 && wantedLevel == 0) || (unitData[24 + defender * 37] == 9 && unitData[29 + playerIndex * 37] == 100)) {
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
