import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable
{
	
	public static Graphics mainGraphics;
	public static Graphics graphics;
	public static boolean canvasReady;
	public static byte[] counts = {2,25,5,20,100};
	public static short effectTimer = 0;
	public static boolean musicPlaying;
	public static boolean firstRun = true;
	public static byte cursorIndex;
	public static byte difficulty = 0;
	public static boolean keypad;
	public static byte[] keyMap;
	public static int tickCount;
	public static int menuCount;
	public static boolean hasImages = true;
	public static byte[][] levelData;
	public static Player music;
	public static final int[][] spawnPoints = { {100, 30}, {100, 31}, {100, 2}, {100, 3}, {100, 4}, {100, 5},
						{100, 6}, {100, 7}, {100, 8}, {100, 9}, {100, 10}, {100, 11} };
	
	public static byte[][] animFrames;
	public static byte playerIndex;
	public static byte nextPhase;
	public static byte nextTile;
	
	public static final int[] ammoCounts;

	public static int baseHeight;
	public static int currentHeight;
	public static int cursorHeight;
	public static int cursorY;
	public static int ghostX;
	public static int ghostY;
	public static int mapIndex;
	public static int spareWidth;
	public static int levelIndex;
	public static int activeCol;
	public static int activeIndex;
	public static int bonusTimer;
	public static final byte[] levelFlags;
	public static byte[] thumbnailPixels;
	public static byte[] extraSliceIndex;
	public static int tilePixelW;
	public static int tileHeight;
	public static int frameStride;
	public static byte[] drawOrder;
	public static int mapCols;
	public static int mapRows;
	
	public static int mapPixelW;
	public static int mapHeight;
	public static byte[] heads;

	public static int freeList2;
	// Each entry packs the previous node in the high byte and the next node in the low byte.
	public static short[] layerNext;
	public static byte[] layerTiles;
	
	public static Image backBuffer;
	public static Graphics backGraphics;
	public static int lastTileX;
	public static int lastTileY;
	public static int scaleX;
	public static int scaleY;
	public static final short[] palette;
	public static byte[] pathData;
	
	public static int cameraX3;
	public static int cameraY;
	public static int scrollX;
	public static int scrollY;
	public static Random random;
	
	public static byte[] unitFlags;
	public static byte[] unitData;
	public static int[] unitPositions;
	
	private static void initCodeTree() {
		if (heads == null) {
			heads = new byte[3];
		}
		for (int i = 0; i < 3; i++) {
			heads[i] = 0;
		}
		if (layerNext == null) {
			layerNext = new short[255];
			layerTiles = new byte[255];
		}
		// Slot 0 is the null link and is never handed out, so the free list chains slots 1 to 254
		// and ends in 0.
		freeList2 = 1;
		for (int i = 1; i < 254; i++) {
			layerNext[i] = (short) (i + 1);
		}
		layerNext[254] = 0;
	}

	private static void freeCodeTree() {
		heads = null;
		layerNext = null;
		layerTiles = null;
	}

	// Takes a slot from the free list and inserts it into the circular list, ordered by weight.
	private static byte insertSymbol(byte head, byte symbol) {
		if (freeList2 == 0) {
			return 0;
		}
		int slot = freeList2;
		freeList2 = layerNext[slot];
		layerTiles[slot] = symbol;
		byte first;
		if ((first = heads[head]) != 0) {
			int weight = symbolWeight(symbol);
			int node = first;
			do {
				if (symbolWeight(layerTiles[node]) >= weight) {
					if (node == first) {
						heads[head] = (byte) slot;
					}
					break;
				}
			} while ((node = layerNext[node] & 0xFF) != first);
			// If no node weighs at least as much, the loop stops back at first, so the new slot
			// goes in before the head, at the tail of the circle.
			int prev = layerNext[node] >>> 8;
			layerNext[prev] = (short) ((layerNext[prev] & 0xFF00) | slot);
			layerNext[node] = (short) ((slot << 8) | (layerNext[node] & 0xFF));
			layerNext[slot] = (short) ((prev << 8) | node);
		} else {
			heads[head] = (byte) slot;
			layerNext[slot] = (short) ((slot << 8) | slot);
		}
		return (byte) (slot & 0xFF);
	}

	// Moves a node backwards or forwards until the list is ordered by weight again.
	private static void updateSymbol(byte head, byte symbol) {
		short entry;
		int next = (entry = layerNext[symbol]) & 0xFF;
		int prev;
		// With one node both links point to itself, and with two both point to the other node, so
		// lists of one or two nodes are never reordered.
		if ((prev = entry >>> 8) == next) {
			return;
		}
		int weight = symbolWeight(layerTiles[symbol]);
		int headNode = heads[head];
		// A unit whose byte 2 in its 37-byte unitData record is 12 gets this fixed weight instead
		// of symbolWeight.
		if (unitData[2 + layerTiles[symbol] * 37] == 12) {
			weight = 2559744;
		}
		if (symbol != headNode && symbolWeight(layerTiles[prev]) > weight) {
			layerNext[prev] = (short) ((layerNext[prev] & 0xFF00) | next);
			layerNext[next] = (short) ((prev << 8) | (layerNext[next] & 0xFF));
			for (; symbolWeight(layerTiles[prev]) > weight; prev = layerNext[prev] >>> 8) {
				// Walking past the head means the node is lightest, so it becomes the new head and
				// is linked after the old tail.
				if (prev == headNode) {
					heads[head] = symbol;
					prev = layerNext[prev] >>> 8;
					break;
				}
			}
			int after = layerNext[prev] & 0xFF;
			layerNext[prev] = (short) ((layerNext[prev] & 0xFF00) | symbol);
			layerNext[after] = (short) ((symbol << 8) | (layerNext[after] & 0xFF));
			layerNext[symbol] = (short) ((prev << 8) | after);
			return;
		}
		if (next != headNode && symbolWeight(layerTiles[next]) < weight) {
			layerNext[prev] = (short) ((layerNext[prev] & 0xFF00) | next);
			layerNext[next] = (short) ((prev << 8) | (layerNext[next] & 0xFF));
			// A head that moves forward hands the head to its successor, and the walk then stops
			// on reaching that new head.
			if (symbol == heads[head]) {
				heads[head] = (byte) next;
				headNode = next;
			}
			while (symbolWeight(layerTiles[next]) < weight && (next = layerNext[next] & 0xFF) != headNode) {}
			int after = layerNext[next] >>> 8;
			layerNext[after] = (short) ((layerNext[after] & 0xFF00) | symbol);
			layerNext[next] = (short) ((symbol << 8) | (layerNext[next] & 0xFF));
			layerNext[symbol] = (short) ((after << 8) | next);
		}
	}

	// Unlinks a node and returns its slot to the free list.
	private static void removeSymbol(byte head, byte symbol) {
		if (head < 0 || symbol == 0) {
			return;
		}
		short entry;
		int next = (entry = layerNext[symbol]) & 0xFF;
		int prev;
		// A node linked to itself is the only one, so the list becomes empty.
		if ((prev = entry >>> 8) == symbol) {
			heads[head] = 0;
		} else {
			layerNext[prev] = (short) ((layerNext[prev] & 0xFF00) | next);
			layerNext[next] = (short) ((prev << 8) | (layerNext[next] & 0xFF));
			if (symbol == heads[head]) {
				heads[head] = (byte) next;
			}
		}
		// The freed slot is pushed on the front of the free list.
		layerNext[symbol] = (short) freeList2;
		freeList2 = symbol;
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
		int tileX = cameraX3 / 10;
		int tileY = cameraY / 10;
		int prevX = lastTileX;
		int prevY = lastTileY;
		int unusedX = 0;
		int unusedY = 0;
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
		int index = (packed = pixelColorAt(tileX, tileY)) & 0xFFFF;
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
		graphics = mainGraphics;
	}
	
	// Draws the wrapping back buffer in four quadrants.
	private static void drawWrappedView() {
		// For example, cameraX3 = 150 gives offX = 10 and restX = 130. Buffer columns 10..139 fill
		// screen x 0..129, and columns 0..9 follow at x 130, cut off by the 128 px view clip.
		int offX = cameraX3 % 140;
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
		// Map width on screen is mapCols * tilePixelW * scaleX >> 8, with scale in 8.8 fixed
		// point. For example, 20 columns of 10 px at scaleX 128 give 100 px and a 14 px margin on
		// each side.
		graphics.fillRect((128 - ((mapCols * tilePixelW * scaleX) >> 8)) / 2, 0, 128 - 2 * ((128 - ((mapCols * tilePixelW * scaleX) >> 8)) / 2), 128);
		drawTiledMap();
		graphics.setClip(0, 0, 128, 128);
		renderScene(true);
		graphics.setColor(8847360);
		// Unit records are 11 ints with x and y in 8.8 fixed point, and the 3 by 3 marker is
		// centred on the player.
		graphics.fillRect(((unitPositions[0 + playerIndex * 11] >> 8) * scaleX / 10 >> 8) + (128 - ((mapCols * tilePixelW * scaleX) >> 8)) / 2 - 1,
				((unitPositions[1 + playerIndex * 11] >> 8) * scaleY / 10 >> 8) + 0 - 1, 3, 3);
	}

	private static void drawTiledMap() {
		graphics.setClip(0, 0, 128, 128);
		graphics.setColor(8701183);
		graphics.fillRect(0, 0, 128, 128);
		int tileW = tilePixelW * scaleX / 256;
		int tileH = tileHeight * scaleY / 256;
		// tileW must be at least 1, which means tilePixelW * scaleX must be at least 256, or this
		// divides by zero.
		int cols = 140 / tileW;
		int cellW = scaleX * tilePixelW >> 8;
		int cellH = scaleY * tileHeight >> 8;
		int stepX = scaleX * tilePixelW >> 8;
		int stepY = scaleY * tileHeight >> 8;
		for (int x = 0; x < mapCols; x++) {
			for (int y = 0; y < mapRows; y++) {
				// The low 5 bits choose one of up to 32 scaled tiles, which drawTileSprites lays
				// out cols per row.
				int tile = drawOrder[x + y * mapCols] & 0x1F;
				int px = 0 + x * stepX;
				int py = 0 + y * stepY;
				graphics.setClip((128 - ((mapCols * tilePixelW * scaleX) >> 8)) / 2 + px, 0 + py, cellW, cellH);
				graphics.drawImage(backBuffer, (128 - ((mapCols * tilePixelW * scaleX) >> 8)) / 2 + px - tile % cols * tileW,
						0 + py - tile / cols * tileH, 20);
			}
		}
	}

	// Unpacks 4-bit palette indices into single pixels at the bottom of the back buffer.
	private static void drawPaletteThumb() {
		backGraphics.setClip(0, 0, 140, 110);
		for (int i = 0; i < thumbnailPixels.length * 2; i++) {
			// Each byte holds two pixels, high nibble first.
			backGraphics.setColor(expandColor(palette[thumbnailPixels[i / 2] >> (1 - (i & 0x1)) * 4 & 0xF]));
			int x = i % 14;
			// Pixel i goes to x = i % 14 on rows counting up from 109, so i = 15 lands at (1,
			// 108). drawTileSprites reads pixels back with this layout, so it must run after this.
			int y = 109 - i / 14;
			backGraphics.fillRect(x, y, 1, 1);
		}
		setProgress(30);
	}

	private static void drawTileSprites() {
		int tileW = tilePixelW * scaleX / 256;
		int tileH = tileHeight * scaleY / 256;
		int cols = 140 / tileW;
		int length = extraSliceIndex.length;
		backGraphics.setClip(0, 0, 140, 110);
		// frameStride must be at least tilePixelW * tileHeight so each tile's indices stay inside
		// its own frame.
		for (int s = 0; s < length / frameStride; s++) {
			int baseX = s % cols * tileW;
			int baseY = s / cols * tileH;
			for (int cx = 0; cx < tilePixelW; cx++) {
				for (int cy = 0; cy < tileHeight; cy++) {
					// Each source pixel is a 1 by 1 copy from the thumbnail strip. With a scale
					// below 256, several copies land on one target pixel and the last one wins.
					int idx = extraSliceIndex[s * frameStride + cx + cy * tilePixelW] & 0xFF;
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
				if (currentHeight > 999999999) {
					currentHeight = 999999999;
				}
				// Record layout: bytes 0-3 hold the height big-endian, 4-13 levelFlags, 14-37 six
				// ammo ints, 38 nextPhase, 39 nextTile, 40 difficulty and 41 the image flag.
				// pathData needs at least 42 bytes, and levelFlags at most 10.
				pathData[0] = (byte) (currentHeight >>> 24);
				pathData[1] = (byte) (currentHeight >>> 16);
				pathData[2] = (byte) (currentHeight >>> 8);
				pathData[3] = (byte) (currentHeight & 0xFF);
				for (int i = 0; i < levelFlags.length; i++) {
					pathData[4 + i] = levelFlags[i];
				}
				for (int i = 0; i < 6; i++) {
					pathData[14 + i * 4] = (byte) (ammoCounts[i] >>> 24);
					pathData[14 + i * 4 + 1] = (byte) (ammoCounts[i] >>> 16);
					pathData[14 + i * 4 + 2] = (byte) (ammoCounts[i] >>> 8);
					pathData[14 + i * 4 + 3] = (byte) (ammoCounts[i] & 0xFF);
				}
				pathData[38] = nextPhase;
				pathData[39] = nextTile;
				pathData[40] = difficulty;
				pathData[41] = (byte) (hasImages ? 1 : 0);
				// The first save creates record 1, and later saves overwrite it.
				if (store.getNumRecords() == 0) {
					store.addRecord(pathData, 0, pathData.length);
				}
				else {
					store.setRecord(1, pathData, 0, pathData.length);
				}
			}
			else {
				if (store.getNumRecords() < 1) {
					return;
				}
				// Loading fills baseHeight, not currentHeight, and replaces pathData with the
				// stored array.
				pathData = store.getRecord(1);
				baseHeight = ((pathData[0] & 0xFF) << 24) | ((pathData[1] & 0xFF) << 16)
						| ((pathData[2] & 0xFF) << 8) | (pathData[3] & 0xFF);
				for (int i = 0; i < levelFlags.length; i++) {
					levelFlags[i] = pathData[4 + i];
				}
				for (int i = 0; i < 6; i++) {
					ammoCounts[i] = ((pathData[14 + i * 4] & 0xFF) << 24)
							| ((pathData[14 + i * 4 + 1] & 0xFF) << 16)
							| ((pathData[14 + i * 4 + 2] & 0xFF) << 8)
							| (pathData[14 + i * 4 + 3] & 0xFF);
				}
				nextPhase = pathData[38];
				nextTile = pathData[39];
				difficulty = pathData[40];
				hasImages = pathData[41] == 1;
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
		scrollY = Math.min(scrollY, (mapHeight - 100 - 1) << 8);
		cameraX3 = scrollX >> 8;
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
			long trial = (result << 1) + bit << (int) s;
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
		unitFlags[index << 2] = (byte)type;
		unitFlags[(index << 2) + 1] = 0;
		unitFlags[(index << 2) + 2] = 0;
		unitFlags[(index << 2) + 3] = 0;
	}
	
	private static void setSpriteAnimFrame(int index, int frame)
	{
		// Setting the frame already playing leaves its counters alone, so it does not restart.
		if (frame != (unitFlags[(index << 2) + 1] & 0xFF))
		{
			unitFlags[(index  << 2) + 1] = (byte)frame;
			unitFlags[(index  << 2) + 2] = 0;
			unitFlags[(index  << 2) + 3] = 0;
		}
	}
	
	private static boolean isSpriteFrameDone(int index)
	{
		// A frame index past the end is pinned to the last frame.
		if ((unitFlags[(index << 2) + 1] & 0xFF) >= animFrames[unitFlags[index << 2]].length)
		{
			unitFlags[(index << 2) + 1] = (byte)(animFrames[unitFlags[index << 2]].length - 1);
		}
		if (animFrames[unitFlags[index << 2]] == null)
		{
			return true;
		}
		// The frame is done once byte 2 equals the frame's animFrames entry minus 1.
		if (unitFlags[(index << 2) + 2] != animFrames[unitFlags[index << 2]][unitFlags[(index << 2) + 1] & 0xFF] - 1)
		{
			return false;
		}
		return true;
	}
	
}
