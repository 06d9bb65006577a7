import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * ゲーム画面を表示する
 */
public final class GameCanvas extends Canvas implements Runnable {
	public static Graphics graphics;
	public static boolean exitPending;
	public static boolean hasPendingLoad;
	public static boolean paused;
	public static boolean dirty;
	public static boolean[] checkedFlags;
	public static long currentTime;
	public static byte gameState;
	public static long elapsedTicks;
	public static short effectTimer;
	public static int[] heroStats;
	public static long animTimer;
	public static boolean inputReady;
	public static byte animPhase;
	public static boolean debugMode = false;
	public static boolean running = true;
	public static boolean firstRun = true;
	public static byte battlePhase;
	public static byte cursorIndex;
	public static byte difficulty;
	public static boolean dirty2;
	public static int frameCounter3;
	public static int inputFlags;
	public static int tick;
	public static int baseTick;
	public static final byte[] plteType = new byte[] { 0x50, 0x4C, 0x54, 0x45 };
	public static final byte[] trnsType = new byte[] { 0x74, 0x52, 0x4E, 0x53 };
	public static final byte[] dataChunkType = new byte[] { 0x49, 0x44, 0x41, 0x54 };
	public static final byte[] imageBytes;
	public static byte[] charToIndex;
	public static int[][] mapRows2;
	public static short[][] layer1;
	public static short[][] layer2;
	public static short[][] enemySlots;
	public static short[][] layer4;
	public static short[][] layer5;
	public static short[][] layer6;
	
	/** updateAndDraw の呼び出し回数 */
	public static long frameCounter2;
	
	public static int pulseFrame;
	public static boolean flashPending;
	public static boolean actionFired;
	public static int cameraX5;
	public static int cameraY2;
	public static byte playerIndex;
	public static byte nextPhase;
	public static byte nextTile;
	public static final int[] ammoCounts;
	
	/** カメラと照準表示の対象ユニット */
	public static byte targetIndex;
	
	public static byte attackerIndex;
	public static int musicTimer;
	public static int baseHeight;
	public static int currentHeight;
	public static boolean isGameOver;
	public static int activeGroup;
	public static int animStep;
	public static int mapIndex;
	public static int viewMode;
	public static int levelIndex;
	public static int activeIndex;
	public static byte focusIndex2;
	public static int dialogState;
	public static final byte[] levelFlags;
	public static final byte[] pairFlags;
	public static byte[] drawOrder;
	public static int mapCols;
	public static int loadedCount;
	public static int groupCount;
	
	/** マップ幅（ピクセル） */
	public static int mapPixelW;
	
	/** マップ高さ（ピクセル） */
	public static int mapHeight;
	public static int cameraX3;
	public static int cameraY;
	public static int scrollX;
	public static int scrollY;
	
	/** ユニット状態保持配列（各要素サイズ37） */
	public static byte[] unitData;
	
	/** ユニット座標・状態を保持する配列（各要素サイズ11） */
	public static int[] unitPositions;
	
	// *****************************************
	// 各種レイヤーを読み込み展開する
	// レイヤー0はノード表（mapRows2）に、1〜6は short 配列の配列に格納する
	// *****************************************
	private static void loadLayers(byte[] inputBytes) {
		// レイヤーデータを一時的に格納するワークテーブル
		short[][][] layerBuf = new short[7][][];
		// The byte stream is a run of groups, and each group's index is the loop counter. A group
		// starts with its total row count, then holds records of [layer, rows, columns] followed
		// by rows × columns little-endian shorts.
		int pos = 0;
		// レイヤーごとの1行あたりの要素数
		int[] oLen = {
				-1, 3, 4, 3, 5, 2, 4
		};
		// One row is read into this buffer first, so a record may hold at most 11 columns.
		short[] table1 = new short[11];
		short layerTbl = -1;
		short len1 = -1;
		for (int mapTileNo = 0; pos < inputBytes.length; mapTileNo++) {
			// このグループに含まれる行数
			byte mapScreenNo = (byte) (inputBytes[pos++]);
			
			// j advances by whole records, so the group's row count must equal the sum of its
			// records' row counts.
			for (int j = 0; j < mapScreenNo; j += len1) {
				layerTbl = (short) (inputBytes[pos++] & 0xFF);
				len1 = (short) (inputBytes[pos++] & 0xFF);
				short len2 = (short) (inputBytes[pos++] & 0xFF);
				
				if (layerTbl == 0) {
					if (mapRows2 == null) mapRows2 = new int[loadedCount][];
				} else {
					// Group indexes must stay below groupCount, or the store below throws.
					if (layerBuf[layerTbl] == null) layerBuf[layerTbl] = new short[groupCount][];
					layerBuf[layerTbl][mapTileNo] =
							new short[len1 * oLen[layerTbl]];
				}
				
				for (short rowNo = 0; rowNo < len1; rowNo++) {
					for (int colNo = 0; colNo < len2; colNo++) {
						table1[colNo] = (short) ((inputBytes[pos++] & 0xFF) | ((inputBytes[pos++] & 0xFF) << 8));
					}
					
					if (layerTbl == 0) {
						for (int mm1 = 0; mm1 < loadedCount; mm1++) {
							// Layer 0 rows are copied into every loaded map whose drawOrder entry
							// has this group in its low 5 bits.
							if ((drawOrder[mm1] & 0x1f) == mapTileNo) {
								if (mapRows2[mm1] == null) {
									// Each node takes 7 ints: x, y, direction flags, two packed
									// words, the east/north link word and the west/south link
									// word.
									mapRows2[mm1] = new int[len1 * 7];
								}
								// A slot whose x is still 0 counts as empty, so the first group to
								// fill a node wins.
								if (mapRows2[mm1][rowNo * 7] == 0) {
									// Stored coordinates include the map's pixel offset, so nodes
									// in different maps can be compared directly.
									mapRows2[mm1][
											rowNo * 7 + 0] = table1[0] + tileToPixelX(mm1);
									mapRows2[mm1][rowNo * 7 + 1] =
											table1[1] + tileToPixelY(mm1);
									// Each value is shifted by 128 and kept to one byte. For
									// example, -1 becomes 127 and 5 becomes 133.
									mapRows2[mm1][
											rowNo * 7 + 3] = (((table1[3] + 128) & 0xFF) << 24)
													| (((table1[2] + 128) & 0xFF) << 16) | (((table1[5] + 128) & 0xFF) << 8)
													| ((table1[4] + 128) & 0xFF);
									mapRows2[mm1][
											rowNo * 7 + 4] = (((table1[6] + 128) & 0xFF) << 24)
													| (((table1[7] + 128) & 0xFF) << 16) | (((table1[8] + 128) & 0xFF) << 8)
													| ((table1[9] + 128) & 0xFF);
									mapRows2[mm1][
											rowNo * 7 + 2] = table1[10] & 0xFF;
									// -1 means no link yet. Both passes of linkNodes test for
									// this.
									mapRows2[mm1][rowNo * 7 + 5] = -1;
									mapRows2[mm1][rowNo * 7 + 6] = -1;
								}
							}
						}
						continue;
					}
					
					// In every other layer, the first two columns are copied as they are. The
					// per-layer stride in oLen sets where the row starts.
					layerBuf[layerTbl][mapTileNo][rowNo * oLen[layerTbl]] =
							table1[0];
					layerBuf[layerTbl][mapTileNo][rowNo * oLen[layerTbl] + 1] = table1[1];
					switch (layerTbl) {
						case 1:
						case 2:
						case 5:
							for (int colNo = 2; colNo < len2; colNo++) {
								layerBuf[layerTbl][mapTileNo][rowNo * oLen[layerTbl] + colNo] = table1[colNo];
							}
							break;
						case 3:
							// Layers 3, 4 and 6 join byte pairs into single shorts, so their
							// stored rows are narrower than the input.
							layerBuf[layerTbl][mapTileNo][rowNo * 3 + 2] = (short) (table1[2] & 0xFF | table1[3] << 8);
							
							break;
						case 4:
							layerBuf[layerTbl][mapTileNo][rowNo * 5 + 2] = table1[2];
							layerBuf[layerTbl][mapTileNo][rowNo * 5 + 3] = (short) (table1[3] & 0xFF | table1[4] << 8);
							layerBuf[layerTbl][mapTileNo][rowNo * 5 + 4] = (short) (table1[5] | table1[6] << 8);
							break;
						case 6:
							layerBuf[layerTbl][mapTileNo][rowNo * 4 + 2] = (short) (table1[2] | table1[3] << 8);
							layerBuf[layerTbl][mapTileNo][rowNo * 4 + 3] = table1[4];
							break;
					}
				}
			}
		}
		layer1 = layerBuf[1];
		layer2 = layerBuf[2];
		enemySlots = layerBuf[3];
		layer4 = layerBuf[4];
		layer5 = layerBuf[5];
		layer6 = layerBuf[6];
		System.gc();
		
	}
	
	// /////////////////////////////////////
	// マップ上のノードデータを構造化する
	// /////////////////////////////////////
	
	private static void linkNodes() {
		// The first pass links nodes within the same map. It must finish first, because
		// linkDirection only fills the directions still -1 after it.
		for (int j = 0; j < mapRows2.length; j++) {
			if (mapRows2[j] == null) continue;
			for (int ii = 0; ii < mapRows2[j].length; ii += 7) {
				// 各ノードの4方向の直近ノードを探索・リンクさせる
				short w = findNearestNode(j, ii, 0);
				short e = findNearestNode(j, ii, 1);
				// A link holds the node number in its low 8 bits and the map number in its high 8
				// bits. For example, node 3 of map 2 is 0x0203.
				mapRows2[j][ii + 5] = ((w & 0xFFFF) << 16) | (e & 0xFFFF);
				
				short n = findNearestNode(j, ii, 2);
				short s = findNearestNode(j, ii, 3);
				mapRows2[j][ii + 6] = ((n & 0xFFFF) << 16) | (s & 0xFFFF);
				
			}
		}
		// 同じマップ内でリンク先が見つからなかった方向を隣接マップのノードとつなぐ
		for (int j = 0; j < mapRows2.length; j++) {
			if (mapRows2[j] == null) {
				continue;
			}
			for (int ii = 0; ii < mapRows2[j].length; ii += 7) {
				linkDirection(j, ii);
				
			}
		}
		
	}
	
	/**
	 * 方向(dir)で直近のノードを見つける
	 * 
	 * @param mapboin マップ番号
	 * @param nowPoint ノードの先頭インデックス
	 * @param dir 方向(0〜3)
	 * @return 下位8ビットがノード番号、上位8ビットがマップ番号。見つからなければ -1
	 */
	private static short findNearestNode(int mapboin, int nowPoint, int dir) {
		// Bit dir*2 of the flags enables a direction. Without it, the node gets no link that way.
		if ((mapRows2[mapboin][nowPoint + 2] & (1 << (dir * 2))) == 0) {
			return -1;
		}
		int x = mapRows2[mapboin][nowPoint + 0];
		int y = mapRows2[mapboin][nowPoint + 1];
		int len = 0xfffffff;
		byte newPoint = -1;
		byte boin = (byte) mapboin;
		for (int i = 0; i < mapRows2[mapboin].length; i += 7) {
			if (i == nowPoint) {
				continue;
			}
			switch (dir) {
				case 0:
					// Direction 0 looks along the same y at larger x, 1 along the same x at
					// smaller y, 2 at smaller x, and 3 at larger y.
					if (mapRows2[mapboin][i + 1] != y || mapRows2[mapboin][i + 0] < x) {
						continue;
					}
					break;
				case 1:
					if (mapRows2[mapboin][i + 0] != x || mapRows2[mapboin][i + 1] > y) {
						continue;
					}
					break;
				case 2:
					if (mapRows2[mapboin][i + 1] != y || mapRows2[mapboin][i + 0] > x) {
						continue;
					}
					break;
				case 3:
					if (mapRows2[mapboin][i + 0] != x || mapRows2[mapboin][i + 1] < y) {
						continue;
					}
					break;
				default:
					break;
			}
			// Distances are squared, so they must stay below the 0xfffffff starting value to
			// count.
			int tlen = (mapRows2[mapboin][i + 0] - x) * (mapRows2[mapboin][i + 0] - x)
					+ (mapRows2[mapboin][i + 1] - y) * (mapRows2[mapboin][i + 1] - y);
			if (tlen < len) {
				len = tlen;
				newPoint = (byte) (i / 7);
			}
		}
		
		if (newPoint == -1) {
			return -1;
		}
		return (short) ((newPoint & 0xFF) | ((boin & 0xFF) << 8));
	}
	
	/**
	 * ノードのリンク情報を補正(再登録)する
	 * 
	 * @param mapboin マップ番号
	 * @param nowPoint ノードの先頭インデックス
	 */
	private static void linkDirection(int mapboin, int nowPoint) {
		if (mapRows2[mapboin] == null) {
			return;
		}
		// Maps form a grid mapCols wide. These offsets give the neighbouring map for directions 0
		// to 3.
		int[] add = new int[] {
				1, -mapCols, -1, mapCols
		};
		
		for (int i = 0; i < 4; i++) {
			if ((mapRows2[mapboin][nowPoint + 2] & (1 << (i * 2))) == 0) {
				continue;
			}
			switch (i) {
				case 0:
					if ((short) (mapRows2[mapboin][nowPoint + 5] >> 16) >= 0) {
						continue;
					}
					break;
				case 1:
					if ((short) (mapRows2[mapboin][nowPoint + 5]) >= 0) {
						continue;
					}
					break;
				case 2:
					if ((short) (mapRows2[mapboin][nowPoint + 6] >> 16) >= 0) {
						continue;
					}
					break;
				case 3:
					if ((short) (mapRows2[mapboin][nowPoint + 6]) >= 0) {
						continue;
					}
					break;
				default:
					break;
			}
			int l = mapboin + add[i];
			if (l < 0 || l >= loadedCount) {
				// With no neighbouring map, both bits of the direction are cleared, so later code
				// treats it as closed.
				mapRows2[mapboin][nowPoint + 2] = mapRows2[mapboin][nowPoint + 2] & ~(3 << (i * 2));
				continue;
			}
			if (mapRows2[l] == null) {
				mapRows2[mapboin][nowPoint + 2] = mapRows2[mapboin][nowPoint + 2] & ~(3 << (i * 2));
				continue;
			}
			// This stops the last map in one row from joining the first map of the next row.
			if ((i == 0 && mapboin % mapCols == (mapCols - 1))
					|| (i == 2 && mapboin % mapCols == 0)) {
				mapRows2[mapboin][nowPoint + 2] = mapRows2[mapboin][nowPoint + 2] & ~(3 << (i * 2));
				continue;
			}
			int x = mapRows2[mapboin][nowPoint + 0];
			int y = mapRows2[mapboin][nowPoint + 1];
			short tno = (short) (((nowPoint / 7) & 0xFF) | ((mapboin & 0xFF) << 8));
			
			boolean found = false;
			// Unlike findNearestNode, this takes the first match, not the nearest one.
			for (int j = 0; !found && j < mapRows2[l].length; j += 7) {
				switch (i) {
					case 0:
						if (mapRows2[l][j + 1] != y || mapRows2[l][j + 0] < x) {
							continue;
						}
						break;
					case 1:
						if (mapRows2[l][j + 0] != x || mapRows2[l][j + 1] > y) {
							continue;
						}
						break;
					case 2:
						if (mapRows2[l][j + 1] != y || mapRows2[l][j + 0] > x) {
							continue;
						}
						break;
					case 3:
						if (mapRows2[l][j + 0] != x || mapRows2[l][j + 1] < y) {
							continue;
						}
						break;
					default:
						break;
				}
				// i^2 gives the opposite direction. The candidate must have the upper bit of that
				// direction set before it accepts the link.
				if ((mapRows2[l][j + 2] & (2 << ((i ^ 2) * 2))) != 0) {
					short rno = (short) (((j / 7) & 0xFF) | ((l & 0xFF) << 8));
					switch (i) {
						case 0:
							// The link is written both ways, so the neighbour points back to this
							// node.
							mapRows2[mapboin][nowPoint + 5] = (rno << 16) | (mapRows2[mapboin][nowPoint + 5] & 0xFFFF);
							mapRows2[l][j + 6] = (tno << 16) | (mapRows2[l][j + 6] & 0xFFFF);
							break;
						case 1:
							mapRows2[mapboin][nowPoint + 5] = (mapRows2[mapboin][nowPoint + 5] & (~0xFFFF)) | rno;
							mapRows2[l][j + 6] &= (mapRows2[l][j + 6] & (~0xFFFF)) | tno;
							break;
						case 2:
							mapRows2[mapboin][nowPoint + 6] = (rno << 16) | (mapRows2[mapboin][nowPoint + 6] & 0xFFFF);
							mapRows2[l][j + 5] = (tno << 16) | (mapRows2[l][j + 5] & 0xFFFF);
							break;
						case 3:
							mapRows2[mapboin][nowPoint + 6] = (mapRows2[mapboin][nowPoint + 6] & (~0xFFFF)) | rno;
							mapRows2[l][j + 5] = (mapRows2[l][j + 5] & (~0xFFFF)) | tno;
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
			mapRows2[mapboin][nowPoint + 2] = mapRows2[mapboin][nowPoint + 2] & ~(3 << (i * 2));
			continue;
		}
	}
	
	// /////////////////////////////////////
	// 長さ付きの short 配列の表を読み込む
	// /////////////////////////////////////
	
	private static short[][] parseShortTable(byte[] indx) {
		int pos = 0;
		Object dummyObject1 = null;
		pos++;
		pos++;
		// Byte 0 is skipped and byte 1 gives the row count. Each row is a length byte followed by
		// little-endian shorts. For example, {?,1,2,0x34,0x12,0xFF,0xFF} gives {{0x1234,-1}}.
		int ii = indx[1] & 0xFF;
		short[][] ss = new short[ii][];
		for (ii = 0; ii < ss.length; ii++) {
			int fc = indx[pos++] & 0xFF;
			ss[ii] = new short[fc];
			for (int j = 0; j < ss[ii].length; j++) {
				ss[ii][j] = (short) (indx[pos++] & 0xFF | (indx[pos++] & 0xFF) << 8);
			}
		}
		return ss;
	}
	
	private static void resetState() {
		baseHeight = 20;
		currentHeight = baseHeight;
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
		difficulty = 100;
		nextTile = 35;
		nextPhase = 0;
	}
	
	// /////////////////////////////////////
	// アクションバトル画面のアニメーション処理
	// /////////////////////////////////////
	
	private static void updateAndDraw() {
		frameCounter2++;
		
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
		
		
		if (focusIndex2 != -1 && levelIndex >= 0) {
			// With activeIndex 22, the camera follows focusIndex2 instead of the player.
			if (activeIndex == 22) {
				unitId = focusIndex2;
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
		scrollY = Math.min(scrollY, (mapHeight - 100 - 5) << 8);
		
		// カメラ位置を目標位置へ補間する
		if (gameState != 8) {
			// Outside state 8, tick stays at the value saved on leaving, so battle time does not
			// advance.
			tick = baseTick;
		} else {
			if ((unitPositions[4 + unitId * 11] & 3) != 3
					|| ((unitPositions[4 + unitId * 11] & 3) == 3
							&& unitData[13 + unitId * 37] > 0)) {
				if (heroStats[0] < 0 || heroStats[1] != 0) {
					// The camera moves part of the way to its target each frame. With unitData[13]
					// at 0 it moves 1/15 of the gap; at 9 it moves 4/15.
					cameraX3 = ((scrollX >> 8)
							* (1 + unitData[13 + unitId * 37] / 3)
							+ cameraX3 * (14 - unitData[13 + unitId * 37] / 3)) / 15;
					cameraY = ((scrollY >> 8)
							* (1 + unitData[13 + unitId * 37] / 3)
							+ cameraY * (14 - unitData[13 + unitId * 37] / 3)) / 15;
				}
			}
		}
		
		updateViewTiles();
		
		
		// These are screen offsets. The 12 leaves room for the top strip.
		cameraX5 = -cameraX3 + 0;
		cameraY2 = -cameraY + 12;
		
		// 戦闘中の更新処理
		if (gameState == 8
				&& (heroStats[0] < 0 || heroStats[1] != 0)) {
			
			updateTimers();
			updateTick();
			updateFrame();
			
			actionFired = false;
			updateUnits();
			
			if (actionFired) {
				// Bit 0x1000 marks that firing has begun and slot 9 keeps its start tick. Firing
				// for 18 ticks in a row ends the game.
				if ((unitPositions[4 + playerIndex * 11] & 0x1000) == 0) {
					unitPositions[9 + playerIndex * 11] = tick;
					unitPositions[4 + playerIndex * 11] |= 0x1000;
				} else {
					if (tick - unitPositions[9 + playerIndex * 11] >= 18) {
						isGameOver = true;
						
						heroStats[0] = 71;
						if (levelIndex >= 0) {
							restartLevel();
							heroStats[0] = 67;
							dialogState = 0;
						}
						heroStats[1] = 0;
						heroStats[2] = -2;
						heroStats[3] = 0;
					}
				}
			} else {
				// Any frame without firing clears the bit, so the 18-tick count starts again.
				unitPositions[4 + playerIndex * 11] &= ~0x1000;
			}
		}
		
		// --------------- //
		// マップ描画処理  //
		// --------------- //
		graphics.translate(0, 12);
		
		drawWorld();
		
		graphics.translate(0, -12);
		graphics.setClip(0, 12, 128, 100);
		if (dialogState == 0) renderScene(false);
		
		
		// プレイヤーがいるタイルのエリア表示と進入判定
		int tileIdx = tileIndexAt(unitPositions[0 + playerIndex * 11],
				unitPositions[1 + playerIndex * 11]);
		
		// A layer 4 record is [x, y, tile, packed signed offset (x in the low byte, y in the high
		// byte), packed size (width in the low byte, height in the high byte)].
		if (layer4[activeGroup] != null) {
			for (int j = 0; j < layer4[activeGroup].length; j += 5) {
				if (layer4[activeGroup][j + 2] == tileIdx) {
					int mx = tileToPixelX(tileIdx);
					int my = tileToPixelY(tileIdx);
					graphics.setColor(0, 120, 120);
					
					int xx = cameraX5
							+ layer4[activeGroup][j + 0]
							+ mx
							+ (byte) (layer4[activeGroup][j + 3] & 0xff);
					int yy = cameraY2
							+ layer4[activeGroup][j + 1]
							+ my
							+ (layer4[activeGroup][j + 3] >> 8);
					
					// This draws three ellipses, each 1 pixel further in and 2 pixels smaller, to
					// give a 3-pixel ring.
					for (int r = 0; r < 3; r++) {
						graphics.drawArc(xx + r, yy + r,
								(layer4[activeGroup][j + 4] & 0xff) - r * 2,
								(layer4[activeGroup][j + 4] >> 8) - r * 2, 0, 360);
					}
					
					getPM((short) 5, 6,
							xx + (layer4[activeGroup][j + 4] & 0xff) / 2, yy, 0);
					
					// These flags are reset for every matching record, so only the last matching
					// area decides them.
					hasPendingLoad = false;
					paused = false;
					if (((unitPositions[4 + playerIndex * 11] & 3) != 3)
							&& xx <= (unitPositions[0 + playerIndex * 11] >> 8)
									+ cameraX5
							&& xx + (layer4[activeGroup][j + 4] & 0xff) >= (unitPositions[0
									+ playerIndex * 11] >> 8)
									+ cameraX5
							&& yy <= (unitPositions[1 + playerIndex * 11] >> 8)
									+ cameraY2
							&& yy + (layer4[activeGroup][j + 4] >> 8) >= (unitPositions[1
									+ playerIndex * 11] >> 8) + cameraY2) {
						hasPendingLoad = true;
						if (gameState == 8 && (inputFlags & 1) != 0 && unitData[2 + playerIndex * 37] == 5) {
							if (heroStats[0] < 0 || (heroStats[1] != 0 && heroStats[1] != 2)) {
								paused = true;
							}
						}
						if (heroStats[0] < 0 || heroStats[1] == 1) {
							heroStats[0] = 59;
							heroStats[1] = 1;
						}
					} else {
						if (heroStats[0] == 59) {
							animTimer = tick - 27 - 1;
						}
					}
				}
			}
		}
		
		drawLayer2(0);
		drawLayer2(1);
		
		// ----------------------- //
		// プレイヤー周囲の方向矢印を描画する
		// ----------------------- //
		
		if ((heroStats[0] < 0 || heroStats[1] != 0)
				&& (!(focusIndex2 != -1 && levelIndex >= 0
						&& activeIndex == 22))) {
			if (unitData[19 + playerIndex * 37] == 4
					&& (levelFlags[0] & 3) != 2) {
				if (effectTimer < 60) {
					for (int j = 0; j < 9; j++) {
						// Cell 4 is the player's own cell in the 3×3 grid. Arrow j uses bit j+1 of
						// frameCounter3 for its red flash.
						if (j == 4) { continue; }
						
						int cor = 0xff00;
						
						if (gameState == 8 && (frameCounter3 & (1 << (j + 1))) != 0) {
							cor = 0xff0000;
						}
						
						drawArrow((j % 3 - 1) * 5, ((j) / 3 - 1) * 5,
								(getCellPixelX(playerIndex) >> 8) + cameraX5,
								(getCellPixelY(playerIndex) >> 8) + cameraY2 - 5, cor, 22, 12, 7, j + 1);
					}
					// Arrows show for the first 60 frames after effectTimer was reset.
					effectTimer++;
				}
			} else if (unitData[19 + playerIndex * 37] == 3
					&& (levelFlags[0] >> 2 & 3) != 2 && effectTimer < 120) {
				int vx = rotateX(unitData[7 + playerIndex * 37], 10);
				int vy = rotateY(unitData[7 + playerIndex * 37], 10);
				// Odd j gives the four edge cells. These are rotated by the facing vector, and the
				// pair along dy is drawn at 26 instead of 13.
				for (int j = 1; j < 8; j += 2) {
					int cor = 0xff00;
					
					if (gameState == 8 && (frameCounter3 & (1 << (j + 1))) != 0) {
						cor = 0xff0000;
					}
					int dx = -(j % 3) + 1;
					int dy = -(j / 3) + 1;
					int w = 13 + (j + 6) % 8 / 4 * 13;
					drawArrow(dy * vx + dx * vy, dy * vy - dx * vx,
							(getCellPixelX(playerIndex) >> 8) + cameraX5,
							(getCellPixelY(playerIndex) >> 8) + cameraY2, cor, w, w, 7, j + 1);
					
				}
				effectTimer++;
			}
		}
		drawLayer2(2);
		if (debugMode) {
			graphics.setColor(0);
			graphics.fillRect(0, 49, 128, 30);
			layoutText("MISSION < " + animPhase + " >", 64, 64, 3);
		}
		
		// ターゲットの十字表示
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
		
		if ((heroStats[0] < 0 || (heroStats[1] != 0 && heroStats[1] != 2))
				&& attackerIndex != -1
				&& unitData[2 + attackerIndex * 37] != 1) {
			graphics.setClip(0, 12, 128, 100);
			drawUnitLabel(attackerIndex);
		}
		drawHud();
		
		
		if (heroStats[0] >= 0 && heroStats[1] == 2 && (inputFlags & 0x1000) != 0) {
			animTimer = tick - 27;
			resetKeys();
		}
		// The pause path returns before the exit check, so one frame never pushes two states.
		if (paused) {
			playSong(-1);
			pushState();
			gameState = 2;
			setState((byte) 12, (byte) 1);
			return;
		}
		if (gameState == 8 && ((inputFlags & 0x2000) != 0 || GameCanvas.exitPending) && (heroStats[0] < 0 || (heroStats[1] != 0 && heroStats[1] != 2))) {
			// Saving tick here lets it continue from the same value when play resumes.
			baseTick = tick;
			dirty2 = true;
			GameCanvas.exitPending = true;
			pushState();
			gameState = 2;
			setState((byte) 10, (byte) 1);
		}
		
	}
	
}
