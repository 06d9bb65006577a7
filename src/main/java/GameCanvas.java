import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {
    public static GameCanvas instance;
    public static int gameState;
    public static Graphics bufferGraphics;
    public static Graphics hudGraphics;
    public static Image bufferImage;
    public static boolean paused;
    public static Image hudImage;
    public static boolean running;
    public static boolean soundOn;
    public static short menuSelection;
    public static boolean vibrationOn;
    public static byte[] defaultSettings = {2, 25, 5, 20, 100};
    public static boolean[] unlockedFlags;
    public static byte[] textBank;
    public static byte[] altTextBank;
    public static String fullMessage;
    public static long startTime;
    public static int loadStep;
    // Frame counter
    public static int frameCounter;
    public static long lastFrameTime;
    public static byte loadStage;
    public static long popupTime;
    public static short levelTime;
    public static int[] message;
    public static long messageStartTick;
    public static boolean gameOver;
    public static int selectedItem;
    public static byte menuPage;
    public static boolean inMenu = false;
    public static boolean firstRun = true;
    public static boolean loading = false;
    public static boolean cheatsOn = false;
    public static boolean showIntro = true;
    public static byte popupState;
    public static byte popupType;
    public static boolean skipMessages;
    public static boolean levelComplete;
    public static byte displayedHealth;
    public static byte[] weaponData;
    public static byte[] enemyData;
    public static byte[] itemData;
    public static int[] hudCache;
    public static boolean hudDirty;
    public static int lastLowHealth = 0;
    public static byte[] levelData;
    public static int keyState;
    public static int inputFlags;
    public static int keysReleased;
    public static int lastKey;
    public static byte[] tileData;
    public static byte[] collisionData;
    public static int tickCount;
    public static int lastTick;
    public static byte screenMode;
    public static byte nextScreen;
    public static byte previousScreen;
    public static byte menuIndex;
    public static byte menuCount;
    public static short scrollOffset;
    public static boolean repaintNeeded = false;
    public static boolean musicOn = true;
    public static byte volume;
    public static Image fontImage;
    public static byte[] fontWidths;
    public static byte[] fontOffsets;
    public static byte[] charMap;
    public static byte fontHeight;
    public static int textColor;
    public static int[] palette;
    public static byte[][] soundData;
    public static Player soundPlayer;
    public static byte[][] musicData;
    public static int currentSound = -1;
    public static final int[][] soundParams = {{100, 30}, {100, 31}, {100, 2}, {100, 3}, {100, 4}, {100, 5}, {100, 6},
            {100, 7}, {100, 8}, {100, 9}, {100, 10}, {100, 11}};
    public static byte[] spriteFlags;
    public static short[] spriteOffsets;
    public static byte[][] spriteWidths;
    public static byte[][] spriteHeights;
    public static byte[][] spriteOffsetsX;
    public static byte[][] spriteOffsetsY;
    public static byte[][] framePieces;
    public static byte[][] frameData;
    public static int[][][] animations;
    public static byte[] imageFlags;
    public static byte textStyle;
    public static boolean[] imageLoaded;
    public static int[] imageWidths;
    public static int[] imageHeights;
    public static short[] moduleX;
    public static short[] moduleY;
    public static byte[][] moduleData;
    public static short[][] moduleRects;
    public static Image[][][][] spriteImages;
    public static byte[][] imageData;
    public static byte[][] paletteData;
    public static byte[] pngBuffer;
    public static final byte[] PNG_SIGNATURE = {-119, 80, 78, 71, 13, 10, 26, 10};
    public static final byte[] IHDR_TYPE = {73, 72, 68, 82};
    public static final byte[] PLTE_TYPE = {80, 76, 84, 69};
    public static final byte[] TRNS_TYPE = {116, 82, 78, 83};
    public static final byte[] IDAT_TYPE = {73, 68, 65, 84};
    public static final byte[] IHDR_PALETTE_TAIL;
    public static final byte[] IEND_CHUNK;
    public static final byte[] ZLIB_HEADER;
    public static byte[] chunkBuffer;
    public static int chunkLength;
    public static int chunkOffset;
    public static int[] crcTable;
    public static int crc;
    public static short viewX;
    public static short viewY;
    public static short viewWidth;
    public static short viewHeight;
    public static boolean textShadow;
    public static boolean redrawFrame;
    public static boolean textWrap;
    public static short[] pageBreaks;
    public static int pageCount;
    public static int pageIndex;
    public static int textWidth;
    public static int textHeight;
    public static int textLines;
    public static byte[] textBuffer;
    public static boolean hasSave;
    public static boolean saveLoaded;
    public boolean painting;
    public static boolean mapVisible;
    public static int[][] entities;
    public static short[][] layerTiles;
    public static short[][] layerFlags;
    public static short[][] tileAnims;
    public static short[][] objectsX;
    public static short[][] objectsY;
    public static short[][] objectTypes;
    public static long levelStartTime;
    public static int levelNumber;
    public static boolean scrolling;
    public static boolean shaking;
    public static int cameraX;
    public static int cameraY;
    public static int cameraTargetX;
    public static int cameraTargetY;
    public static short[] effectIds;
    public static byte playerCharacter;
    public static byte targetCharacter;
    public static byte selectedCharacter;
    public static byte characterCount;
    public static final int[] ammo;
    public static byte pickupType;
    public static byte pickupIndex;
    public static int timeLeft;
    public static int timeLimit;
    public static int timeStep;
    public static int money;
    public static int score;
    public static boolean bossActive;
    public static boolean alarmOn;
    public static boolean exitOpen;
    public static int levelExit;
    public static int activeDoor;
    public static final int[] corners;
    public static final int[] cornerX;
    public static final int[] cornerY;
    public static final int[] cornerState;
    public static int mapOriginX;
    public static int mapOriginY;
    public static short[][] pathX;
    public static short[][] pathY;
    public static short[][] pathLinks;
    public static int worldWidth;
    public static int worldHeight;
    public static int tileSize;
    public static int layerCount;
    public static int objectCount;
    public static short spawnTimer;
    public static int doorX;
    public static int doorY;
    public static int doorWidth;
    public static int doorHeight;
    public static short alertTimer;
    public static int levelIndex;
    public static int stageIndex;
    public static int killCount;
    public static int enemyCount;
    public static int bonusCount;
    public static int secretCount;
    public static int deathCount;
    public static byte missionState;
    public static int missionTarget;
    public static final int[] objectiveIds;
    public static int endState;
    public static final byte[] inventory;
    public static final byte[] keys;
    public static byte[] shopItems;
    public static int shopIndex;
    public static byte[] upgradeLevels;
    public static byte[] upgradeCosts;
    public static byte[] upgradeMax;
    public static int cursorX;
    public static int menuScroll;
    public static int menuTop;
    public static int menuBottom;
    public static int menuWidth;
    public static int menuHeight;
    public static int menuItems;
    public static byte[] enemyTypes;
    public static byte[] enemyHealth;
    public static byte[] enemyStates;
    public static int mapCellWidth;
    public static int mapCellHeight;
    public static int mapCellCount;
    public static int radarRangeX;
    public static int radarRangeY;
    public static byte[] mapCells;
    public static int mapColumns;
    public static int mapRows;
    public static int mapLeft;
    public static int mapTop;
    public static int mapRight;
    public static int mapBottom;
    public static byte[] visitedCells;
    public static int visitedCount;
    public static short[] itemPositions;
    public static byte[] itemStates;
    public static Image mapImage;
    public static Graphics mapGraphics;
    public static int mapImageWidth;
    public static int mapImageHeight;
    public static int mapScaleX;
    public static int mapScaleY;
    public static final short[] damageTable;
    public static byte[] effectData;
    public static int effectX;
    public static int effectY;
    public static int effectTimer;
    public static int effectType;
    public static Random random;
    public static final short[] delayTable;
    public static final int[] rangeSquares;
    public static byte activeSlot;
    public static int[] characterTimers;
    public static byte[] characterStates;
    public static byte characterTotal;
    public static byte[] characterStats;
    public static short[] characterPaths;
    public static int[] characterData;
    public static final int[] bulletX;
    public static final int[] bulletY;
    public static final int[] bulletDX;
    public static final int[] bulletDY;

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
        chunkBuffer = new byte[1024];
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
        textLines = 0;
        mapVisible = false;
        effectIds = new short[]{91, 92, 93, 94, 98, 99, 76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 24, 70, 60,
                61, 62, 63, 64, 59};
        // -1 means no character. It must be set before drawHud runs.
        playerCharacter = -1;
        targetCharacter = -1;
        ammo = new int[6];
        pickupType = -1;
        pickupIndex = -1;
        activeDoor = -1;
        // Four x,y corner pairs of a 128x100 area: (0,0), (128,0), (0,100), (128,100).
        corners = new int[]{0, 0, 128, 0, 0, 100, 128, 100};
        cornerX = new int[4];
        cornerY = new int[4];
        cornerState = new int[4];
        missionState = -1;
        objectiveIds = new int[2];
        inventory = new byte[10];
        keys = new byte[2];
        menuScroll = 0;
        menuTop = 0;
        menuBottom = 0;
        damageTable = new short[]{0, 0, 0, 0, 0, 0, 2730, 2730, 2255, 0, 2730, 0, 2255, 0, 2255, 2255};
        delayTable = new short[]{5, 5, 2, 0, 0, 3, 3, 4, 4, 5, 5, 5, 3, 0, 0, 5, 5, 5, 0, 0, 2, 2, 2, 2, 0, 15, 15, 15, 15, 15,
                120, 20, 20, 10, 0, 0, 5, 5, 5, 5, 120, 200, 480, 600, 875};
        // Each value is a perfect square: 256², 725², 250², 350² and 725².
        rangeSquares = new int[]{65536, 525625, 62500, 122500, 525625};
        short[] directionTable = {256, 0, 236, -98, 181, -181, 98, -236, 0, -256, -98, -236, -181, -181, -236, -98, -256, 0, -236,
                98, -181, 181, -98, 236, 0, 256, 98, 236, 181, 181, 236, 98};
        bulletX = new int[3];
        bulletY = new int[3];
        bulletDX = new int[3];
        bulletDY = new int[3];
    }

    /**
     * Redraws only the HUD regions whose source value differs from hudCache, or all of them when
     * hudDirty is set. The cache slots are 0 time, 1 health, 2 weapon slot, 3 status message id, 4
     * ammo, 5 the meter stat, 6 money. playerCharacter must be a valid index, since it has strides
     * of 37 into characterStats and 11 into characterData.
     */
    private static void drawHud() {
        hudGraphics.setClip(0, 0, 128, 128);
        // A non-zero endState replaces any message with an end message. Positive and negative
        // values pick different texts, and a dead player gets a dialog that has no level label
        // (message[2] = -2).
        if (endState != 0) {
            message[1] = 2;
            if (endState > 0) {
                message[0] = 103;
            } else if (characterStats[29 + playerCharacter * 37] <= 0) {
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
            hudGraphics.setColor(0);
            hudGraphics.fillRect(0, 0, 128, 12);
            hudGraphics.fillRect(0, 112, 128, 16);

            textStyle = 0;
            layoutText(loadString(69), 126, 120, 24);
            if (message[1] != 2) {
                if (message[1] == 0 && message[2] != -2) {
                    layoutText(loadString(68) + " " + (levelIndex + 1), 10, 3, 20);
                }
                layoutText(loadString(58), 64, 120, 3);
            }
        } else {
            if (hudDirty) {
                drawLayer(0);
            }
            // blink is true on alternate frames only while a countdown runs, which means timeLeft
            // above 0 and timeStep below 0. It forces the time to redraw on those frames.
            boolean blink = timeLeft > 0 && timeStep < 0 && frameCounter % 2 == 0;
            if (hudDirty || blink || timeLeft != hudCache[0]) {
                // The clip confines both the background restore and the new digits to the 48x12
                // time area, so old digits are overwritten.
                hudGraphics.setClip(0, 0, 48, 12);
                drawLayer(0);
                hudGraphics.setClip(0, 0, 128, 128);
                int cursor = 0;
                drawMenuItems(1, 2, timeLeft, blink);
                hudCache[0] = timeLeft;
            }
            if (hudDirty || characterStats[29 + playerCharacter * 37] != hudCache[1]
                    || characterStats[13 + playerCharacter * 37] != hudCache[5]) {
                hudGraphics.setClip(27, 114, 41, 14);
                drawLayer(0);
                hudGraphics.setClip(0, 0, 128, 128);
                // When bits 0 and 1 are both set, a five-bar meter for stat 13 replaces the health
                // number.
                if ((characterData[4 + playerCharacter * 11] & 3) == 3) {
                    hudGraphics.setColor(0xffffff);
                    hudGraphics.drawLine(42, 120, 42, 124);
                    for (int index = 0; index < 5; index++) {
                        hudGraphics.setColor(0xffffff);
                        hudGraphics.drawRect(43 + index * 5, 120 - index - 1, 5, 4 + index + 1);
                        // A bar is lit only when stat 13 is non-zero, the bar is not the last one,
                        // and its index is at most stat13*5/stat6. The last bar lights only when
                        // stat13 equals stat6. For example, stat6=20 and stat13=10 give 10*5/20=2,
                        // so bars 0 to 2 are lit.
                        if (characterStats[13 + playerCharacter * 37] != 0
                                && (index + 1 < characterStats[6 + playerCharacter * 37] * 5 / characterStats[6 + playerCharacter * 37]
                                && index <= characterStats[13 + playerCharacter * 37] * 5 / characterStats[6 + playerCharacter * 37]
                                || characterStats[13 + playerCharacter * 37] == characterStats[6 + playerCharacter * 37])) {
                            if (index > 2) {
                                // Red from Yellow
                                hudGraphics.setColor(255, (5 - index - 1) * 2 * 255 / 5, 0);
                            } else {
                                // yellow from Green
                                hudGraphics.setColor(255 - (2 - index) * 255 / 5, 255, 0);
                            }
                        } else {
                            hudGraphics.setColor(0x000000);
                        }
                        hudGraphics.fillRect(43 + index * 5, 120 - index, 5, 4 + index);
                    }
                    layoutText("" + characterStats[13 + playerCharacter * 37] * 5, 41, 118, 24);
                    hudCache[5] = characterStats[13 + playerCharacter * 37];
                } else {
                    // lastLowHealth makes this fire once per distinct health value of 20 or below,
                    // instead of on every frame.
                    if (characterStats[29 + playerCharacter * 37] <= 20 && lastLowHealth != characterStats[29 + playerCharacter * 37]) {
                        lastLowHealth = characterStats[29 + playerCharacter * 37];
                        playSong(-1);
                    }
                    drawPiece((short) 5, 15, 33, 115, 0);
                    textStyle = 0;
                    redrawFrame = true;
                    // Negative health is shown and stored as 0.
                    layoutText("" + Math.max(characterStats[29 + playerCharacter * 37], 0), 54, 121, 3);
                    textStyle = 0;
                    redrawFrame = false;
                    hudCache[1] = characterStats[29 + playerCharacter * 37];
                    displayedHealth = (byte) Math.max(characterStats[29 + playerCharacter * 37], 0);
                }
            }
            // The weapon area redraws when the slot or its ammo changes. The slot must lie within
            // 0 to 5 because ammo has six entries.
            if (hudDirty || characterStats[25 + playerCharacter * 37] != hudCache[2]
                    || characterStats[25 + playerCharacter * 37] > 0 && ammo[characterStats[25 + playerCharacter * 37]] != hudCache[4]) {
                byte weaponSlot = characterStats[25 + playerCharacter * 37];
                if (characterStats[19 + playerCharacter * 37] == 3) {
                    weaponSlot = 3;
                }
                if (weaponSlot > 0) {
                    hudGraphics.setClip(69, 113, 59, 18);
                    drawLayer(0);
                    drawSpriteFrame((short) 5, 0 + weaponSlot - 1, 0, weaponSlot == 4 ? 84 : 90, 121, 0);
                    int ammoValue;
                    // An ammo value of -1 means no counter is drawn.
                    if ((ammoValue = ammo[weaponSlot]) != -1) {
                        textStyle = 0;
                        redrawFrame = true;
                        // The ammo value is packed: the high 16 bits divided by
                        // weaponData[12+slot], then the low 16 bits. For example, (60<<16)|90 with
                        // a divisor of 6 shows "10-90". Slot 1 shows "~" further left, at x 119.
                        layoutText(weaponSlot == 1 ? "~"
                                : "" + (ammoValue >> 16) / weaponData[12 + weaponSlot] + "-" + (ammoValue & 0xffff),
                                weaponSlot == 1 ? 119 : 128, 121, 10);
                        textStyle = 0;
                        redrawFrame = false;
                    }
                    hudCache[4] = ammo[weaponSlot];
                }
                hudCache[2] = weaponSlot;
            }
            drawMapFrame();
            drawMinimap(true);
        }
        hudGraphics.setClip(0, 0, 128, 128);
        hudGraphics.setClip(0, 0, 128, 128);
        if (message[0] < 0) {
            if (hudDirty || money != hudCache[6]) {
                hudGraphics.setClip(48, 0, 80, 12);
                drawLayer(0);
                hudGraphics.setClip(0, 0, 128, 12);
                textStyle = 0;
                redrawFrame = true;
                // Money is capped at seven digits.
                money = Math.min(money, 9999999);
                layoutText("$" + money, 126, 6, 10);
                textStyle = 0;
                redrawFrame = false;
                hudCache[6] = money;
            }
            // While no message is up, this keeps moving forward, so a new message's timeout counts
            // from its first frame.
            messageStartTick = tickCount;
        }
        // hudDirty stays set while a dialog or boxed message is shown, so the whole HUD repaints
        // after it closes.
        if (message[0] <= 0 || message[1] != 0 && message[1] != 2) {
            hudDirty = false;
        }
        if (message[0] >= 0) {
            if (message[1] == 1) {
                // The status line is drawn only when its id changes. Money shares this strip, so
                // hudCache[6] = -1 forces it to repaint afterwards.
                if (message[0] != hudCache[3]) {
                    hudGraphics.setClip(48, 0, 80, 12);
                    drawLayer(0);
                    textStyle = 0;
                    drawText(describeState(message[0]), 88, 6, 3);
                    textStyle = 0;
                    hudCache[6] = -1;
                    hudCache[3] = message[0];
                }
            } else {
                if (message[1] != 2) {
                    drawBand(38, 90);
                }
                int lineIndex = 0;
                Object pending = null;
                String which;
                if (message[3] == 1) {
                    // Read the message from the alternative text bank
                    byte[] savedBank = textBank;
                    // The alternative bank is swapped in only for this lookup and restored at
                    // once, so later lookups read the main bank.
                    textBank = altTextBank;
                    which = describeState(message[0]);
                    textBank = savedBank;
                } else {
                    which = describeState(message[0]);
                }
                if (message[1] == 2) {
                    hudGraphics.setColor(0xff);
                    hudGraphics.fillRect(25, 52, 78, 24);
                    textStyle = 0;
                    drawText(which, 64, 64, 3);
                    textStyle = 0;
                } else {
                    if (message[2] >= 0) {
                        fullMessage = which;
                        fullMessage = wrapText(fullMessage, 2, 2, 120, 128);
                        String wrapped;
                        // pageBreaks[pageIndex] and pageBreaks[pageIndex + 1] bound the current
                        // page, so both indexes must be valid.
                        String page = (wrapped = wrapText(which, 2, 2, 120, 40)).substring(pageBreaks[pageIndex], pageBreaks[pageIndex + 1]);
                        // A speaker line, string 100+message[2], is put above the page text.
                        which = " " + loadString(100 + message[2]) + "\n" + page;
                        fullMessage = " " + loadString(100 + message[2]) + "\n" + fullMessage;
                    }
                    textStyle = 0;
                    if (message[2] == -2) {
                        drawText(which, 64, 67, 3);
                    } else {
                        layoutText(which, 2, 40, 20);
                    }
                }
            }
            // Status and boxed messages close by themselves after 27 ticks. Dialogs wait for an
            // input bit in 0x1020, and bit 0x1000 also skips the remaining pages.
            if ((message[1] == 1 || message[1] == 2) && tickCount - messageStartTick > 27L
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
                    hudCache[3] = -1;
                    // Closing a dialog or boxed message clears endState and resumes play.
                    if (message[1] == 0 || message[1] == 2) {
                        endState = 0;
                        resumeGame();
                        hudDirty = true;
                    }
                    // A pending popup moves to state 2, timed from this moment.
                    if (popupState > 0) {
                        popupTime = System.currentTimeMillis();
                        popupState = 2;
                    }
                }
            }
        }
        hudGraphics.setClip(0, 0, 128, 128);
        // Show triangle to be able to continue the dialog
        if (message[0] < 0 || message[1] != 0 && message[1] != 2) {
            hudGraphics.setColor(0xffffff);
            hudGraphics.drawLine(2, 123, 6, 123);
            hudGraphics.drawLine(3, 124, 5, 124);
            hudGraphics.drawLine(4, 123, 4, 125);
        }
    }

    /**
     * Repaints the bottom-left radar box: a 16x16 border, a 14x14 inner area, and a crosshair
     * through (17,120).
     */
    private static void drawMapFrame() {
        hudGraphics.setClip(0, 112, 27, 16);
        drawLayer(0);
        hudGraphics.setColor(11665597);
        hudGraphics.fillRect(9, 112, 16, 16);
        hudGraphics.setColor(723209);
        hudGraphics.fillRect(10, 113, 14, 14);
        hudGraphics.setColor(7154035);
        hudGraphics.drawLine(17, 113, 17, 126);
        hudGraphics.drawLine(10, 120, 23, 120);
    }

    private static void drawMapDot(int x, int y, boolean clampToEdge) {
        int dotX;
        int dotY;
        if (screenMode == 11) {
            // Full-screen map
            int mapX = x + mapOriginX;
            int mapY = y + mapOriginY;
            // Map coordinates are scaled by mapScale/10 in 1/256 units. The map is then centred
            // horizontally in the 128-pixel width, and the -1 centres the 3x3 dot on the point.
            dotX = (mapX * mapScaleX / 10 >> 8) + (128 - (mapColumns * mapCellWidth * mapScaleX >> 8)) / 2 - 1;
            dotY = (mapY * mapScaleY / 10 >> 8) + 0 - 1;
        } else {
            // Radar relative to the current character
            int offsetX = x + mapOriginX - (characterData[0 + playerCharacter * 11] >> 8);
            int offsetY = y + mapOriginY - (characterData[1 + playerCharacter * 11] >> 8);
            dotX = offsetX * 17 / radarRangeX;
            dotY = offsetY * 17 / radarRangeY;
            int distanceSquared;
            if ((distanceSquared = dotX * dotX + dotY * dotY) >= 49) {
                if (!clampToEdge) {
                    return;
                }
                // A dot at or beyond radius 7 (7*7=49) is hidden unless clampToEdge is set, in
                // which case it is scaled onto radius 6. For example, (10,0) has a squared
                // distance of 100 and a root of 10, so it lands at (6,0).
                dotX = dotX * 6 / squareRoot((long) distanceSquared);
                dotY = dotY * 6 / squareRoot((long) distanceSquared);
            }
            dotX += 0;
            dotY += 0;
            // The 3x3 dot at offset 16,119 is centred on the crosshair that drawMapFrame draws at
            // x 17 and y 120.
            dotX += 16;
            dotY += 119;
        }
        hudGraphics.fillRect(dotX, dotY, 3, 3);
    }
}
