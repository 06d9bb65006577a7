import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {
   public static Graphics graphics;
   public static Graphics screenGraphics;
   public static boolean initialized;
   public static short currentScreen;
   public static boolean loaded;
   public static boolean[] optionFlags;
   public static long frameTime;
   public static int frameDelta;
   public static int frameCounter;
   public static long lastTickTime;
   public static byte gameState;
   public static long startTime;
   public static int[] timerState;
   public static boolean cheatsActive;
   public static int cheatProgress;
   public static byte debugPage;
   public static boolean showDebug = false;
   public static boolean debugOverlay = false;
   public static boolean debugCollision = false;
   public static boolean debugDraw = true;
   public static boolean paused;
   public static boolean muted;
   public static byte[] gameConfig;
   public static int[] hudValues;
   public static boolean needsRepaint;
   public static int previousKeys;
   public static int pressedKeys;
   public static int heldKeys;
   public static int keyResetPending;
   public static int initPhase;
   public static byte speedLevel;
   public static boolean demoMode = false;
   public static byte[] slotTypes;
   public static byte[] slotStates;
   public static byte[] slotFlags;
   public static byte selectedSlot;
   public static byte[][] mapLayers;
   public static byte[] tileBuffer;
   public static short[] spriteIds;
   public static byte[][] spriteModules;
   public static byte[][] spriteFrames;
   public static byte[][] spriteFrameModules;
   public static byte[][] spriteAnims;
   public static byte[][] animFrameCounts;
   public static byte[][] spriteAnimFrames;
   public static int[][][] spritePalettes;
   public static byte[] paletteCounts;
   public static boolean[] spriteLoaded;
   public static int[] spriteWidths;
   public static int[] spriteHeights;
   public static short[] moduleCounts;
   public static short[] frameCounts;
   public static byte[][] spriteFlags;
   public static short[][] spriteOffsets;
   public static Image[][][][] spriteImages;
   public static byte[][] spriteRawData;
   public static byte[][] textBuffers;
   public static byte[] spriteRefCounts;
   public static final byte[] PNG_SIGNATURE = {-119, 80, 78, 71, 13, 10, 26, 10};
   public static final byte[] TRNS_CHUNK = {116, 82, 78, 83};
   public static short currentMusic;
   public static short currentSound;
   public static short queuedSound;
   public static boolean soundPlaying;
   public static short[] soundQueue;
   public static byte heroIndex;
   public static final int[] weaponAmmo;
   public static int cameraX;
   public static int cameraY;
   public static int money;
   public static short[][] dialogScripts;
   public static int currentDialog;
   public static int dialogLine;
   public static byte[] levelFlags;
   public static byte nextDrawableId;
   // two entries (x, y) per drawable, 8.8 fixed point
   public static int[] drawablePositions;
   // four entries per drawable: sprite, animation, frame, frame timer
   public static byte[] drawableAnims;
   public static byte entityCount;
   // entity records: 37 bytes, 10 shorts and 11 ints per entity
   public static byte[] entityBytes;
   public static short[] entityShorts;
   public static int[] entityInts;

   private static void drawDrawable(int index) {
      if(drawableAnims[index << 2] != -1) {
         int posX = drawablePositions[index << 1];
         int posY = drawablePositions[(index << 1) + 1];
         // Positions are 8.8 fixed point: 0x1280 becomes pixel 18.
         int screenX = posX >> 8;
         int screenY = posY >> 8;
         // Sprite 4 is always drawn as parts, whatever its frame timer holds. A non-negative timer
         // means an animated drawable.
         if(drawableAnims[index << 2] == 4) {
            drawSpriteParts((short)drawableAnims[index << 2], drawableAnims[(index << 2) + 1] & 255, screenX, screenY, 0);
         } else if(drawableAnims[(index << 2) + 3] >= 0) {
            drawSpriteFrame((short)drawableAnims[index << 2], drawableAnims[(index << 2) + 1] & 255, drawableAnims[(index << 2) + 2], screenX, screenY, 0);
         } else if((drawableAnims[(index << 2) + 1] & 255) >= 0) {
            drawPiece((short)drawableAnims[index << 2], drawableAnims[(index << 2) + 1] & 255, screenX, screenY, 0);
         } else if(drawableAnims[(index << 2) + 2] >= 0) {
            drawSpriteParts((short)drawableAnims[index << 2], (int)drawableAnims[(index << 2) + 2], screenX, screenY, 0);
         }
      }

   }

   private static void updateDrawableAnim(int index) {
      // Sprite 4 and hidden drawables (-1) are never animated. Others advance only while
      // timerState[0] is negative or timerState[1] is non-zero.
      if(drawableAnims[index << 2] != -1 && drawableAnims[index << 2] != 4 && (timerState[0] < 0 || timerState[1] != 0)) {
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
         if(drawableAnims[(index << 2) + 2] >= (animFrameCounts[drawableAnims[index << 2]][drawableAnims[(index << 2) + 1] & 255] & 255)) {
            drawableAnims[(index << 2) + 2] = 0;
         }
      }

   }

   public final void run() {
      levelFlags = new byte[42];
      currentMusic = -1;
      currentSound = -1;
      queuedSound = -1;
      tileBuffer = new byte[512];
      spriteIds = new short[8];
      spriteModules = new byte[8][];
      spriteFrames = new byte[8][];
      textBuffers = new byte[4][140];
      spriteRefCounts = new byte[8];
      spriteFrameModules = new byte[8][];
      spriteAnims = new byte[8][];
      animFrameCounts = new byte[8][];
      spriteAnimFrames = new byte[8][];
      spritePalettes = new int[8][][];
      spriteLoaded = new boolean[8];
      paletteCounts = new byte[8];
      spriteImages = new Image[8][][][];
      spriteRawData = new byte[8][];
      spriteWidths = new int[8];
      spriteHeights = new int[8];
      moduleCounts = new short[8];
      frameCounts = new short[8];
      spriteFlags = new byte[8][];
      spriteOffsets = new short[8][];
      timerState = new int[4];
      currentScreen = -1;
      slotTypes = new byte[8];
      slotStates = new byte[8];
      slotFlags = new byte[8];
      selectedSlot = -1;
      speedLevel = 4;
      soundQueue = new short[10];
      hudValues = new int[7];
      optionFlags = new boolean[2];
      optionFlags[1] = true;
      soundPlaying = false;
      resetState();
      startTime = System.currentTimeMillis();
      frameTime = startTime;
      gameState = 0;
      initPhase = 0;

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
         if(System.currentTimeMillis() - lastTickTime >= 1500L && initPhase > 3) {
            showNotify();
         }

         lastTickTime = System.currentTimeMillis();
         frameDelta = (int)(lastTickTime - frameTime);
         // frameTime now equals lastTickTime, so the wait below paces from this tick.
         frameTime += (long)frameDelta;
         ++frameCounter;
         // Keeps the counter in 0..254.
         frameCounter %= 255;
         repaint();
         // Must run before the cheat checks: pressedKeys for this frame is computed inside paint.
         serviceRepaints();

         // Busy-yields until 100 ms have passed since the tick, capping the loop at about 10
         // frames per second.
         while(System.currentTimeMillis() - frameTime < 100L) {
            Thread.yield();
         }

         // the cheat code is a sequence of four key bits, packed one per byte
         if(cheatProgress < 4) {
            cheatsActive = false;
            if(pressedKeys != 0) {
               // Progress 0 reads the top byte of the constant (shift 24) and progress 3 reads the
               // low byte (shift 0). Any press that lacks the expected bit restarts the sequence
               // at zero.
               if((pressedKeys & 1 << (int)(167971079L >> (4 - cheatProgress - 1 << 3) & 255L)) != 0) {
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
            if((pressedKeys & 1) != 0) {
               showDebug = !showDebug;
               debugPage = 0;
               cheatProgress = 0;
            }

            if((pressedKeys & 128) != 0) {
               if(currentDialog >= 0) {
                  // Jumps to the last line of the current script and lets updateDialog process it.
                  dialogLine = dialogScripts[currentDialog].length - 1;
                  updateDialog();
               }

               cheatProgress = 0;
            }

            if((pressedKeys & 256) != 0) {
               if(currentDialog >= 0) {
                  endDialog();
               }

               cheatProgress = 0;
            }

            if((pressedKeys & 512) != 0) {
               skipLevel();
               cheatProgress = 0;
            }

            if((pressedKeys & 16) != 0) {
               // Refills weapons 1 to 5 from gameConfig[13..17].
               for(int weapon = 1; weapon < 6; weapon++) {
                  weaponAmmo[weapon] = gameConfig[12 + weapon];
               }

               cheatProgress = 0;
            }

            if((pressedKeys & 32) != 0) {
               money += 10000;
               cheatProgress = 0;
            }

            if((pressedKeys & 64) != 0) {
               byte slot;
               spawnEntity(slot = findFreeEntity(3), (byte)5, (entityInts[0 + heroIndex * 11] >> 8) + randomRange(-10, 11),
                     (entityInts[1 + heroIndex * 11] >> 8) + randomRange(10, 20), (short)4, 0, 1, (byte)1, 3, 60, 1);
               // Uses the entity's second drawable (byte 18) for sprite 7.
               drawableAnims[entityBytes[18 + slot * 37] << 2] = 7;
               entityBytes[0 + slot * 37] = (byte)(randomRange(0, 4) * 4);
               cheatProgress = 0;
            }

            if((pressedKeys & 2) != 0) {
               debugOverlay = !debugOverlay;
               cheatProgress = 0;
            }

            if((pressedKeys & 4) != 0) {
               debugCollision = !debugCollision;
               cheatProgress = 0;
            }

            if((pressedKeys & 8) != 0) {
               debugDraw = !debugDraw;
               cheatProgress = 0;
            }
         }
      }

      GLoftGANG.instance.destroyApp(true);
   }

   public static void clearDisplay() {
      // In MIDP, a null displayable asks for the application to go to the background.
      Display.getDisplay(GLoftGANG.instance).setCurrent(null);
   }

   public final void paint(Graphics g) {
      // Keys 4096 and 8192 are dropped from heldKeys one frame after their press, so they count as
      // a single press and must be pressed again to fire again.
      if((pressedKeys & 4096) != 0) {
         heldKeys &= -4097;
      }

      if((pressedKeys & 8192) != 0) {
         heldKeys &= -8193;
      }

      // keys that went down since the last frame
      pressedKeys = ~previousKeys & heldKeys;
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

   private static byte allocSlot() {
      byte slot = entityCount++;
      // Each entity owns two consecutive drawable ids, at bytes 17 and 18. Neither counter is ever
      // decremented here.
      entityBytes[17 + slot * 37] = nextDrawableId++;
      entityBytes[18 + slot * 37] = nextDrawableId++;
      // Must follow the id assignment because resetEntity hides the drawable at byte 17.
      resetEntity(slot);
      return slot;
   }

   private static void spawnEntity(byte slot, byte type, int x, int y, short anim, int behavior, int facing, byte resourceType, int z, int health, int faction) {
      entityBytes[19 + slot * 37] = type;
      entityBytes[30 + slot * 37] = (byte)health;
      entityBytes[2 + slot * 37] = (byte)faction;
      entityBytes[24 + slot * 37] = (byte)behavior;
      entityBytes[3 + slot * 37] = (byte)facing;
      entityBytes[7 + slot * 37] = 0;
      entityBytes[8 + slot * 37] = 0;
      entityBytes[36 + slot * 37] = 0;
      entityBytes[13 + slot * 37] = 0;
      entityBytes[4 + slot * 37] = 0;

      // Only shorts 0..7 are cleared; shorts 8 and 9 keep their previous values.
      for(int n = 0; n < 8; n++) {
         entityShorts[0 + n + slot * 10] = -1;
      }

      entityInts[6 + slot * 11] = -1;
      // x and y are passed in whole pixels and stored as 8.8 fixed point.
      entityInts[0 + slot * 11] = x << 8;
      entityInts[1 + slot * 11] = y << 8;
      entityInts[4 + slot * 11] = z;
      // Current health starts equal to the value just written at byte 30.
      entityBytes[29 + slot * 37] = entityBytes[30 + slot * 37];
      // Must come after the positions are stored, since it copies them into the drawable.
      setEntityDrawable(slot, anim);
      // Pool index 0 means no pool slot; resetEntity frees the slot only when the index is
      // positive.
      entityBytes[22 + slot * 37] = allocPoolSlot(resourceType, slot);
      entityBytes[23 + slot * 37] = resourceType;
      activateEntity(slot);
   }

   private static void copyEntityPosition(byte from, byte to) {
      // Only x, y and z are copied. The drawable position is updated only when setEntityDrawable
      // runs.
      entityInts[0 + to * 11] = entityInts[0 + from * 11];
      entityInts[1 + to * 11] = entityInts[1 + from * 11];
      entityInts[4 + to * 11] = entityInts[4 + from * 11];
   }

   private static void resetEntity(byte slot) {
      entityBytes[19 + slot * 37] = 0;
      entityInts[0 + slot * 11] = 0;
      entityInts[1 + slot * 11] = 0;
      entityInts[5 + slot * 11] = -1;
      entityBytes[20 + slot * 37] = -1;
      entityBytes[24 + slot * 37] = 0;
      // -1 hides the drawable, because drawDrawable skips that sprite value.
      setDrawableAnim((int)entityBytes[17 + slot * 37], (short)-1);
      if(entityBytes[22 + slot * 37] > 0) {
         freePoolSlot(entityBytes[23 + slot * 37], entityBytes[22 + slot * 37]);
      }

      entityBytes[22 + slot * 37] = 0;
      entityBytes[23 + slot * 37] = -1;
      entityBytes[31 + slot * 37] = 1;
      entityBytes[32 + slot * 37] = 1;
      entityInts[4 + slot * 11] = 0;
      entityBytes[15 + slot * 37] = -1;
      entityBytes[16 + slot * 37] = -1;
      entityBytes[0 + slot * 37] = 0;
      entityBytes[5 + slot * 37] = 0;
      entityBytes[6 + slot * 37] = 0;
      entityInts[8 + slot * 11] = 0;
      entityBytes[26 + slot * 37] = 0;
      entityBytes[25 + slot * 37] = -1;
      entityBytes[27 + slot * 37] = -1;
      entityBytes[7 + slot * 37] = 0;
   }

   private static void setEntityDrawable(byte slot, short anim) {
      setDrawableAnim((int)entityBytes[17 + slot * 37], anim);
      drawablePositions[entityBytes[17 + slot * 37] << 1] = entityInts[0 + slot * 11];
      drawablePositions[(entityBytes[17 + slot * 37] << 1) + 1] = entityInts[1 + slot * 11];
   }

}
