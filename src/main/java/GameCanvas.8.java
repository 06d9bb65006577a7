import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {

	public static Graphics g;
	public static boolean paused;
	public static boolean debugMode;
	public static byte[] dataBuffer;
	public static long frameTicks;
	public static int frameDelta;
	public static long currentTime;
	public static byte menuMode;
	public static long lastTime;
	public static int[] messageState;
	public static long pauseTime;
	public static boolean active;
	public static boolean refreshPending = false;
	public static boolean running = true;
	public static boolean gameOver = false;
	public static byte battlePhase;
	public static byte cursorIndex;
	public static boolean needsRedraw;
	public static boolean dirtyFlag;
	public static byte difficulty;
	public static byte[] unitStats;
	public static byte[] progressData;
	public static boolean dialogSkipped;
	public static int tickCount;
	public static final int[][] spawnPoints = {
			{100, 30}, {100, 31}, {100, 2}, {100, 3},
			{100, 4}, {100, 5}, {100, 6},
			{100, 7}, {100, 8}, {100, 9},
			{100, 10}, {100, 11}
	};
	public static int[][][] animations;
	public static int scriptPos;
	public static int[][] mapRows2;
	public static short[][] tileRects;
	public static long scriptTimer;
	public static byte playerIndex;
	public static byte excludedUnit;
	public static byte nextPhase;
	public static byte nextTile;
	public static int bonusValue;
	public static int bonusTotal;
	public static int scoreCounter;
	public static int currentHeight;
	public static int baseHeight;
	public static boolean aiFrozen;
	public static boolean aiDisabled;
	public static int activeGroup;
	public static int selectedGroup;
	public static final int[] allowedTags;
	public static int auxCounter;
	public static short[][] levelRowsA;
	public static short[][] eventScripts;
	public static short[][] levelRowsC;
	public static int focusX;
	public static int focusY;
	public static int focusWidth;
	public static int focusHeight;
	public static int focusFlags;
	public static short allowFlags;
	public static int prevFocusX;
	public static int prevFocusY;
	public static int prevFocusWidth;
	public static int prevFocusHeight;
	public static short blockFlags;
	public static int levelIndex;
	public static int activeCol;
	public static int activeIndex;
	public static int bonusTimer;
	public static int healthPoints;
	public static int elapsedMs;
	public static int focusProgress;
	public static byte focusIndex2;
	public static int eventCounter;
	public static int dialogState;
	public static final byte[] flags2;
	public static final byte[] flags3;
	public static byte[] freeList;
	public static int freeCount;
	public static byte[] sideHeads;
	public static byte[] slotCounts;
	public static byte[] alertCounts;
	public static int aiTimer;
	public static int eventLimit;
	public static int frameCounter;
	public static int stageVariable;
	public static byte[] tileTypes;
	public static final int[] despawnRange;
	public static byte usedUnits;
	public static int[] spriteData;
	public static byte[] unitFlags;
	public static byte usedSprites;
	/**
	 * Each slot takes 37 bytes, and byte 16 links to the next slot of the same side, with -1
	 * ending the list.
	 */
	public static byte[] unitData;
	public static short[] unitParams;
	/**
	 * Each slot takes 11 ints, where int 4 holds flag bits and int 5 the script id, -1 when unset.
	 */
	public static int[] unitInfo;

	/**
	 * Runs one event sub-script: spawns units and sets script parameters.
	 */
	private static void runEventScript(int index) {
		short[] script = eventScripts[index];
		// result and cy are not reset per entry, so a command that spawns nothing leaves the
		// previous entry's result in place for the id step at the end of the loop.
		byte result = -1;
		int cx = 0;
		int cy = 0;
		int cz = 0;
		short length;
		// Each entry is a length word followed by that many words, the first being the command.
		// For example {2, 9, 5} sets frameCounter to 5, and the next entry starts three words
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
					spawnUnit(result = allocSlot(3), (byte) 5, mx, cy, (short) 4, 0, 1, (byte) 1, 2051, 60, 0);
					unitData[6 + result * 37] = 35;
					unitFlags[unitData[18 + result * 37] << 2] = 7;
					// For example, argument 8 gives (8 >> 2) * 3 = 6, and 16 wraps to 0.
					setUnitAnim(result, (script[pc + 4] >> 2) * 3 % 12);
					unitData[0 + result * 37] = 1;
					unitData[27 + result * 37] = (byte) script[pc + 5];

					// Set trigger fire mode
					if (script[pc + 6] == 1) {
						unitInfo[4 + result * 11] |= 4;
					} else if (script[pc + 6] == 2) {
						unitInfo[4 + result * 11] |= 0x2000;
						unitData[30 + result * 37] = 85;
						unitData[29 + result * 37] = 85;
					}

					resolveCollisions(result);
					unitInfo[4 + result * 11] |= 0x80000;
					break;
				}
				case 1: {
					// x is -1, and y reuses cy from the latest earlier case 0, 2 or 3 entry, or 0
					// if there was none.
					spawnUnit(result = allocSlot(3), (byte) 6, -1, cy, (short) 4, 0, 1, (byte) 1, 2051, 60, 2);
					unitFlags[unitData[18 + result * 37] << 2] = 7;
					unitData[6 + result * 37] = 35;
					unitData[26 + result * 37] = (byte) script[pc + 6];

					short destCol = script[pc + 3];
					short destRow = script[pc + 2];
					int tileInfo = mapRows2[destCol][destRow * 7 + 2];
					// >> binds before ^, so this is (v >> 2) ^ 2, which flips bit 1 and maps 0↔2
					// and 1↔3. For example, v = 4 gives 3.
					int dir = script[pc + 4] >> 2 ^ 2;
					setUnitAnim(result, (script[pc + 4] >> 2) * 3 % 12);
					attachToLink(result, destCol, destRow, dir);
					unitData[1 + result * 37] = unitData[0 + result * 37];
					setUnitPath(result, destCol, destRow, dir);

					// << binds before &, so each direction owns two bits and this tests the upper
					// one. Direction 3 tests 0x80.
					if ((tileInfo & 2 << dir * 2) != 0) {
						// Slide towards the linked entry point until no longer overlapping
						int link;
						// The high byte of the link is the column and the low byte the row. A
						// result of -1 becomes column -1 through the byte cast, which skips the
						// slide.
						byte homeCol = (byte) ((link = findLinkedCell(destCol, destRow, dir)) >>> 8);
						int homeRow;
						int deltaX;
						int deltaY;
						int p;
						if ((homeRow = link & 0xff) >= 0 && homeCol >= 0) {
							deltaX = linkPosX(homeCol, homeRow, dir, 0) - unitInfo[0 + result * 11];
							deltaY = linkPosY((int) homeCol, homeRow, dir, 0) - unitInfo[1 + result * 11];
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
							unitInfo[0 + result * 11] += deltaX * p / 5;
							unitInfo[1 + result * 11] += deltaY * p / 5;
							blocked = false;
							for (byte nx = sideHeads[3]; nx != -1; nx = unitData[16 + nx * 37]) {
								if (nx != result && unitsOverlap(nx, result)) {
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
					spawnUnit(result, (byte) 8, mx, cy, (short) 3, 0,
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
						unitInfo[4 + result * 11] &= ~0x800;
					}
					break;
				}
				case 3: {
					int mx = (tileX(script[pc + 4], script[pc + 3]) >> 8) + tileWidth(script[pc + 4], script[pc + 3]) / 2;
					cy = (tileY(script[pc + 4], script[pc + 3]) >> 8) + tileHeight(script[pc + 4], script[pc + 3]) / 2;
					spawnUnit(result = allocSlot(0), (byte) 2, mx, cy, (short) 5,
							script[pc + 2], -1, (byte) 0, 2048, -1, -1);
					unitData[28 + result * 37] = (byte) script[pc + 5];
					break;
				}
				case 4:
					// Find the scripted unit with this id
					for (result = sideHeads[2]; result != -1; result = unitData[16 + result * 37]) {
						if ((unitInfo[4 + result * 11] & 0x800) != 0 && unitInfo[5 + result * 11] == script[pc + 1]) {
							focusIndex2 = result;
							break;
						}
					}
					if (result == -1) {
						for (result = sideHeads[3]; result != -1; result = unitData[16 + result * 37]) {
							if ((unitInfo[4 + result * 11] & 0x800) != 0 && unitInfo[5 + result * 11] == script[pc + 1]) {
								focusIndex2 = result;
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
						int cellIdx = tileIndexAt(unitInfo[0 + result * 11], unitInfo[1 + result * 11]);
						setUnitAnim(result, 3);
						unitData[1 + result * 37] = unitData[0 + result * 37];
						setUnitPath(result, cellIdx, 0, 1);
						unitData[2 + result * 37] = 2;
						unitData[19 + result * 37] = 6;
					}
					break;
				case 8:
					eventLimit = script[pc + 1];
					break;
				case 9:
					frameCounter = script[pc + 1];
					break;
				case 10:
					stageVariable = script[pc + 1];
					break;
				case 11:
					bonusValue = script[pc + 1];
					if (bonusValue > 0) {
						// A bonusValue of 2 reads unitStats[55]. Zero or negative values give 0.
						bonusTotal = unitStats[54 + bonusValue - 1] * 10;
						break;
					}
					bonusTotal = 0;
					break;
				default:
					break;
			}
			// Give scripted units a sequential id
			if (result != -1 && (unitInfo[4 + result * 11] & 0x800) != 0) {
				unitInfo[5 + result * 11] = eventCounter++;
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
					&& (unitInfo[4 + slot * 11] & 0x800) == 2048
					&& unitInfo[5 + slot * 11] == scriptId) {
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
		activeCol += levelRowsA[levelIndex][activeCol] + 1;

		// Check for end of script
		int next;
		// The script finishes only once it is past the end and the player's byte 29 is above zero.
		if ((next = activeCol + 1) >= levelRowsA[levelIndex].length
				&& unitData[29 + playerIndex * 37] > 0) {
			finishScript();
			setPopup(-1);
			return;
		}

		short[] row;
		activeIndex = (row = levelRowsA[levelIndex])[next];
		// blockFlags keeps the previous entry's first argument word. allowFlags takes this
		// entry's, or 0 when the command is the last word.
		blockFlags = allowFlags;

		// Keep reading ahead
		if (next + 1 < levelRowsA[levelIndex].length) {
			allowFlags = row[next + 1];
		} else {
			allowFlags = 0;
		}

		// needsRedraw is kept for command 32, which reads it below. Every other command clears it.
		if (activeIndex != 32) {
			if (activeIndex >= 8 && activeIndex <= 11) {
				setPopup(-1);
			}
			needsRedraw = false;
		}

		// Process event command
		switch (activeIndex) {
			case 1:
				loadTile(row[next + 3], row[next + 2]);
				focusIndex2 = -1;
				return;

			case 2:
				focusIndex2 = findUnit(0, 2, row[next + 2]);
				centerOnTarget();
				return;

			case 3:
			case 9:
				focusIndex2 = -1;
				focusX = -65535;
				focusY = -65535;
				return;

			case 4:
				focusIndex2 = findUnit(3, -1, row[next + 1]);
				centerOnTarget();
				return;

			case 5:
				loadTile(row[next + 3], row[next + 2]);
				focusIndex2 = -1;
				return;

			case 7:
				if (focusIndex2 == -1) {
					focusIndex2 = findUnit(3, -1, row[next + 2]);
				}
				unitInfo[4 + playerIndex * 11] &= ~0x800000;
				unitInfo[10 + playerIndex * 11] = 0;
				if (messageState[0] < 0 || messageState[1] == 1) {
					messageState[0] = 61;
					messageState[1] = 1;
				}
				elapsedMs = 7000;
				healthPoints = 35000;
				return;

			case 8:
				focusIndex2 = findUnit(2, -1, row[next + 2]);
				centerOnTarget();
				return;

			case 10:
				for (byte slot = sideHeads[3]; slot != -1; slot = unitData[16 + slot * 37]) {
					if ((unitInfo[4 + slot * 11] & 0x800) == 2048
							&& unitInfo[5 + slot * 11] == row[next + 2]) {
						focusIndex2 = slot;
						break;
					}
				}
				centerOnTarget();
				return;

			case 11:
				loadTile(row[next + 3], row[next + 2]);

				// The focus is kept only if it is in state 3. Otherwise the first scripted side-3
				// unit with flag 0x2000 is taken, the flag set by fire mode 2 in runEventScript.
				if (focusIndex2 == -1 || unitData[19 + focusIndex2 * 37] != 3) {
					for (byte slot = sideHeads[3]; slot != -1; slot = unitData[16 + slot * 37]) {
						if ((unitInfo[4 + slot * 11] & 0x800) == 2048
								&& (unitInfo[4 + slot * 11] & 0x2000) != 0) {
							focusIndex2 = slot;
							break;
						}
					}
				}

				healthPoints = -1;
				return;

			case 16:
				// Add to pause timer
				if (bonusTimer <= 0) {
					bonusTimer = 0;
					elapsedMs = 0;
				}
				bonusTimer += row[next + 1] * 1000;
				if (healthPoints < 0) {
					elapsedMs += row[next + 1] * 1000;
				}
				// Commands 16, 17, 64, 184 and a skipped 32 recurse into the next entry, one stack
				// frame each. finishScript sets levelIndex to -1, which ends the chain.
				advanceScript(); // Auto-advance to next
				return;

			case 17:
				bonusTimer = 0;
				healthPoints = -1;
				advanceScript(); // Auto-advance
				return;

			case 22:
				for (byte slot = sideHeads[2]; slot != -1; slot = unitData[16 + slot * 37]) {
					// This matches on id alone, without the 0x800 test used by the other lookups.
					if (unitInfo[5 + slot * 11] == row[next + 2]) {
						unitData[2 + slot * 37] = 11;
						focusIndex2 = slot;
						unitData[21 + focusIndex2 * 37] = (byte) row[next + 3];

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
				scriptTimer = 0L;
				if (needsRedraw) {
					advanceScript();
					dialogSkipped = true;
					return;
				}
				// activeCol + 3 and activeCol + 4 are the same words as next + 2 and next + 3.
				messageState[0] = row[activeCol + 3];
				messageState[1] = 0;
				messageState[2] = row[activeCol + 4];
				messageState[3] = 1;
				scriptPos = 0;
				return;

			case 42:
				if (focusIndex2 != -1) {
					releaseSlot(2, focusIndex2);
					return;
				}
				break;

			case 64:
				// Execute a sub-script
				runEventScript(row[next + 1]);
				advanceScript(); // Continue after sub-script
				return;

			case 184:
				// The amount is capped at currentHeight, so a non-negative height stops at 0. A
				// height of 2500 with argument 3 leaves 0.
				currentHeight -= Math.min(row[next + 1] * 1000, currentHeight);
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
		short[] cmds = levelRowsC[levelIndex];

		// Two completion bits per level; mark this one as completed
		int flagIndex = levelIndex / 4;
		flags2[flagIndex] &= ~(3 << levelIndex % 4 * 2);
		flags2[flagIndex] |= 2 << levelIndex % 4 * 2;

		dialogState = 1;
		int prevLevel = levelIndex;
		// levelIndex is -1 before the commands run, so advanceScript returns at once from here on.
		levelIndex = -1;

		int count = 0;
		short length;
		for (int pos = 0; pos < cmds.length; pos += length) {
			length = cmds[pos];
			pos++;
			switch (cmds[pos]) {
				case 0: {
					// Argument 25 gives applyCommand(6, 2) and dialogState 25 on level 0, but
					// applyCommand(6, 25) and dialogState 250 on later levels.
					int bonus = prevLevel > 0 ? cmds[pos + 1] * 10 : (int) cmds[pos + 1];
					applyCommand(6, bonus / 10);
					dialogState = bonus;
					break;
				}
				case 1:
					applyCommand(cmds[pos + 1], 1);
					break;
				case 2: {
					// Unlock another level
					short level = cmds[pos + 1];
					flags2[level / 4] &= ~(3 << level % 4 * 2);
					flags2[level / 4] |= 1 << level % 4 * 2;
					break;
				}
				case 3:
					flags3[cmds[pos + 1]] = 1;
					updateSymbol(activeGroup, tileIndexAt(unitInfo[0 + playerIndex * 11], unitInfo[1 + playerIndex * 11]));
					break;
				case 4:
					bonusTotal = 0;
					bonusValue = 0;
					break;
				default:
					break;
			}
		}

		// This is the height restartLevel restores.
		baseHeight = currentHeight;

		// Load next level
		if (prevLevel + 1 < levelRowsA.length) {
			nextPhase = 0;
			nextTile = (byte) levelRowsA[prevLevel + 1][4];
			persistState(true);
		} else {
			battlePhase = 1;
		}

		bonusTimer = 2000;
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
		setPopup(-1);
		currentHeight = baseHeight;
		dialogState = -1;
		bonusTimer = 2000;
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
				if ((unitInfo[4 + slot * 11] & 0x800) != 0) {
					unitInfo[4 + slot * 11] &= ~0x800;
					unitInfo[5 + slot * 11] = -1;
				}
			}
		}
		focusIndex2 = -1;
		healthPoints = -1;
		levelIndex = -1;
		eventLimit = 4;
		frameCounter = 3;
		// bonusValue comes from command 11 of runEventScript, and a value of 0 reads
		// unitStats[42]. eventLimit and frameCounter are defaults that commands 8 and 9 override.
		stageVariable = unitStats[42 + bonusValue];
	}

	/**
	 * Moves the focus to a tile, keeping the previous focus rectangle.
	 */
	private static void loadTile(int block, int tile) {
		prevFocusX = focusX;
		prevFocusY = focusY;
		prevFocusWidth = focusWidth;
		prevFocusHeight = focusHeight;
		focusProgress = 0;
		focusX = tileX(block, tile);
		focusY = tileY(block, tile);
		// Each tile has four shorts: x, y, size and flags. The size word holds width in the low
		// byte and height in the high byte, so 0x1020 gives width 32 and height 16.
		focusWidth = tileRects[tileTypes[block] & 0x1f][tile * 4 + 2] & 0xff;
		focusHeight = tileRects[tileTypes[block] & 0x1f][tile * 4 + 2] >> 8 & 0xff;
		focusFlags = tileRects[tileTypes[block] & 0x1f][tile * 4 + 3] & 0xff;
	}

	// Tile position in 8.8 fixed point
	private static int tileX(int block, int tile) {
		// Tile x 10 in a block at 20 gives 30 << 8 = 7680.
		return (tileRects[tileTypes[block] & 0x1f][tile * 4 + 0] << 8) + (blockOriginX(block) << 8);
	}

	private static int tileY(int block, int tile) {
		return (tileRects[tileTypes[block] & 0x1f][tile * 4 + 1] << 8) + (blockOriginY(block) << 8);
	}

	private static int tileWidth(int block, int tile) {
		return tileRects[tileTypes[block] & 0x1f][tile * 4 + 2] & 0xff;
	}

	private static int tileHeight(int block, int tile) {
		return tileRects[tileTypes[block] & 0x1f][tile * 4 + 2] >> 8 & 0xff;
	}

	private static void centerOnTarget() {
		if (focusIndex2 != -1) {
			focusX = unitCenterX(focusIndex2);
			focusY = unitCenterY(focusIndex2);
			focusWidth = unitData[31 + focusIndex2 * 37];
			focusHeight = unitData[32 + focusIndex2 * 37];
			// The centre moves back by half the box, so centre 100 << 8 with width 20 gives 90 <<
			// 8. Nothing changes when no unit was found.
			focusX -= unitData[31 + focusIndex2 * 37] / 2 << 8;
			focusY -= unitData[32 + focusIndex2 * 37] / 2 << 8;
		}
	}

	/**
	 * Counts alerted units, updates all units and periodically releases
	 * units that are too far away or not part of the allowed script groups.
	 */
	private static void updateEnemyAi() {
		int total = 0;
		int count = 0;
		dirtyFlag = false;
		aiTimer -= frameDelta;
		alertCounts[0] = 0;
		alertCounts[1] = 0;
		for (int side = 0; side < 5; side++) {
			byte unit = sideHeads[side];
			while (unit != -1) {
				if (unit == excludedUnit) {
					unit = unitData[16 + unit * 37];
					continue;
				}
				// Only units with flag 0x20 are counted, and none while the AI is frozen or
				// disabled. State 8 counts in slot 0 and all other states in slot 1.
				if ((unitInfo[4 + unit * 11] & 0x20) == 32 && !aiFrozen && !aiDisabled) {
					alertCounts[unitData[19 + unit * 37] == 8 ? 0 : 1]++;
					if (isAlerted(unit)) {
						dirtyFlag = true;
					}
				}
				unit = unitData[16 + unit * 37];
			}
		}
		for (int side = 0; side < 5; side++) {
			byte unit = sideHeads[side];
			while (unit != -1) {
				if (unit == excludedUnit) {
					unit = unitData[16 + unit * 37];
					continue;
				}
				// The link is read before updateUnit and releaseSlot, either of which may take the
				// unit out of its list.
				byte next = unitData[16 + unit * 37];
				updateUnit(unit);
				if (unitData[22 + unit * 37] != 0) {
					setUnitAnim(unitData[23 + unit * 37], unitData[22 + unit * 37]);
				}
				// Despawn checks run only on passes where aiTimer has run out, and they skip
				// scripted units and states 0 and 4.
				if (aiTimer <= 0 && unitData[19 + unit * 37] != 0 && unitData[19 + unit * 37] != 4
						&& (unitData[30 + unit * 37] <= 0 || unitData[29 + unit * 37] > 0)
						&& (unitInfo[4 + unit * 11] & 0x800) == 0) {
					if (unitInfo[5 + unit * 11] == -1) {
						if (unitDistance(playerIndex, unit) > despawnRange[side]) {
							releaseSlot(side, unit);
						}
					} else {
						// The top 16 bits of the id are a tag, so 0x30005 gives 3. Only a tag in
						// the four allowedTags keeps the unit.
						int tag = unitInfo[5 + unit * 11] >> 16;
						boolean allowed = false;
						for (int i = 0; !allowed && i < 4; i++) {
							if (allowedTags[i] == tag) {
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
		alertCounts = new byte[2];
		freeList = new byte[30];
		for (int i = 0; i < 30; i++) {
			freeList[i] = newSlot();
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
		int total = 0;
		int count = 0;
		for (int side = 0; side < 5; side++) {
			byte next;
			for (byte unit = sideHeads[side]; unit != -1; unit = next) {
				next = unitData[16 + unit * 37];
				releaseSlot(side, unit);
			}
			sideHeads[side] = -1;
		}
		usedUnits = 0;
		usedSprites = 0;
		spriteData = null;
		unitFlags = null;
		unitData = null;
		unitParams = null;
		unitInfo = null;
	}
}
