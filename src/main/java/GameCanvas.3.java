import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

// Game canvas
final public class GameCanvas extends Canvas implements Runnable
{
	static public Graphics mainGraphics;
	static public Graphics graphics;
	
	static public boolean exitPending;
	static public Image backgroundImage;
	static public boolean paused;
	static public short currentState;
	static public boolean dirty;
	
	// Upgrade costs in hundreds, indexed by nextState - 1
	static public byte counts[] = { 2, 25, 5, 20, 100 };
	
	static public boolean checkedFlags[];
	
	static public String statusText;
	
	static public byte gameState;
	static public long elapsedTicks;
	static public long animTimer;
	
	static public boolean inputReady;
	
	static public boolean debugMode = false;
	static public boolean gameOver = false;
	static public boolean firstRun = true;
	
	static public byte battlePhase;
	
	static public boolean needsRedraw;
	
	static public boolean dirtyFlag;
	
	static public byte unitStats[];
	static public boolean dirty2;
	
	static public int frameCounter3;
	
	static public int inputFlags;
	
	static public int cameraX4;
	
	static public byte itemOffsets[];
	
	static public byte argTable[];
	
	static public int tick;
	static public int baseTick;
	
	static public byte defaultLevel;
	static public byte nextState;
	
	static public byte actionPhase;
	
	static public byte animPeriod;
	static public short animBase;
	
	static public byte selectedIndex;
	
	/** Number of Tracks */
	static public int trackCount;
	static public int trackOffsets[];
	static public byte levelData[][];
	
	static public Player music;
	
	/** MIDI data of the loaded songs */
	static public byte levelTiles[][];
	
	/** Which song is currently playing, if any at all.. */
	static public int currentSong = -1;
	
	/**
	 * Song priorities. A song does not interrupt the current one
	 * if its second value is lower than the current song's.
	 */
	static public final int spawnPoints[][] = {
		{ 100, 30},
		{ 100, 31},
		{ 100, 2},
		{ 100, 3},
		{ 100, 4},
		{ 100, 5},
		{ 100, 6},
		{ 100, 7},
		{ 100, 8},
		{ 100, 9},
		{ 100,10},
		{ 100,11},
	};
	
	/** Scratch buffer for decoded module pixels */
	static public byte decodedFrame[];
	
	static public short sequenceLengths[];		// Module count of each sprite
	static public byte frameData[][];			// Width of each module
	static public byte[][] frameHeights    ;	// Height of each module
	static public byte[][] glyphTableA     ;	// Number of modules in each frame
	static public byte[][] colorTable      ;	// Frame modules: id, x, y, flags
	static public byte[][] animFrames      ;	// Number of frames in each animation
	static public byte[][] groupRefs       ;	// Animation frames: frame id and flags
	static public int[][][] animations     ;	// Palettes, expanded to ARGB
	static public byte[] paletteCount    ;	// Number of palettes
	/** Current Palette ID */
	static public byte blinkState;
	/** Does this sprite use transparency? */
	static public boolean hasAlpha[];
	static public int indexMasks[];
	static public int indexBits[];
	/** Mask and shift used to split a run-length byte into a palette index and a run length. */
	static public short bankX[];
	static public short bankY[];
	
	static public byte[][] cellData;
	static public short[][] frameOffsets;
	
	static public Image[][][][] cachedImages;
	static public byte[][] decodedPixels;
	
	static public byte charWidths[][];
	
	static public byte bonusCounters[];
	// PNG chunk type
	static public final byte trnsType[] = { 't', 'R', 'N', 'S' };
	static public byte outputBuffer[];
	static public int outputPos;
	static public int outputMark;
	
	static public boolean gameOver2;
	
	static public byte playerIndex;
	static public int ammoCounts[];
	
	static public int bonusValue;
	
	static public int baseHeight;
	static public int cameraX2;
	
	static public int cursorPixelY;
	static public int cursorWidth;
	static public int cursorY;
	
	static public int ghostY;
	static public int levelIndex;
	
	static public byte extraSliceIndex[];
	static public byte extraSliceBits[];
	
	static public int tilePixelW, tileHeight, mapCols, mapRows;
	static public int lastTileX, lastTileY;
	
	static public int scaleX, scaleY;
	
	static public byte unitData[];
	
	private static void handleCommand( int command )
	{
		// Empty command.
		if ( (command & 0xffff) == 0x0000 )
			return;
		
		int command16 = command & 0xFFFF;
		
		// Leaving stopMusic ends in playSong(-1); leaving resumeSave first tries to continue a saved game.
		stopMusic:
		{
			resumeSave:
			{
				// A plain break, used by 0x2f and 0x30, goes on to the defaultLevel switch. break
				// resumeSave skips that switch.
				switch( command16 )
				{
				case 0x0001:
					if( defaultLevel != 6 && defaultLevel != 7 )
					{
						pushState();
						setState( (byte)0x01, (byte)0x02 );
						break stopMusic;
					}
					if( battlePhase != 2 )
					{
						popState();
					}
					break stopMusic;
				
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
							break stopMusic;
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
					animBase = 0x00;
					animPeriod = 0x0B;
					pushState();
					setState( (byte)0x06, (byte)0x01 );
					break stopMusic;
				
				case 0x0007:
					animBase = 0x0B;
					animPeriod = 0x02;
					pushState();
					if( exitPending )
					{
						setState( (byte)0x08, (byte)0x01 );
						break stopMusic;
					}
					setState( (byte)0x07, (byte)0x01 );
					break stopMusic;
				
				case 0x0008:
					pushState();
					setState( (byte)0x00, (byte)0x02 );
					break stopMusic;
				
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
					if( defaultLevel != 4 && defaultLevel != 5 && defaultLevel != 14 && defaultLevel != 15 )
					{
						break stopMusic;
					}
					playSong( 0 );
					return;
				
				case 0x000c:
				case 0x002e:
					popState();
					
					if( gameState == 0x08 )
					{
						dirty2 = true;
						dirty = false;
						currentState = -1;
						
						// This reads tick before it is reset to baseTick below, so the order
						// matters.
						animTimer = tick - 27;
						
						lastTileX = -1;
						lastTileY = -1;
						
						tick = baseTick;
						
						exitPending = false;
						frameCounter3 = 0;
						inputFlags = 0;
						cameraX4 = 0;
					}
					break stopMusic;
				
				case 0x000d:
					pushState();
					// Both products must be non-zero, or the division throws. For 64 columns of 16
					// pixels, 32768 / 1024 = 32. The cap applies once the product is below 128.
					scaleX = 32768 / ( mapCols * tilePixelW );
					scaleY = 30208 / ( mapRows * tileHeight );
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
					break stopMusic;
				
				case 0x000e:
					if( levelIndex >= 0 && statusText != null )
					{
						pushState();
						setState( (byte)0x09, (byte)0x01 );
					}
					break stopMusic;
				
				case 0x0010:
				case 0x0011:
				case 0x0012:
				case 0x0013:
				case 0x0014:
					// A purchase takes two calls. The first validates and sets dirty. The second
					// applies the item and charges counts[nextState - 1] * 100, unless actionPhase
					// is 0x01, which cancels.
					if( dirty )
					{
						if( actionPhase == 0x01 )
						{
							dirty = false;
							break stopMusic;
						}
						
						if( command16 == 0x0010 )
						{
							// unitData has 37 bytes per player, so playerIndex 2 uses byte 103.
							// The value 100 is what the first-call check treats as full.
							unitData[ 29 + playerIndex * 37 ] = 100;
						}
						
						if( command16 == 0x0011 )
						{
							--bonusValue;
						}
						
						if( command16 == 0x0012 )
						{
							// Each entry packs a count in the high 16 bits and unitStats in the
							// low 16. A purchase adds 4 * unitStats up to 50 * unitStats. With
							// unitStats[14] = 3 and count 140, min(152, 150) = 150 is stored as
							// 150 << 16 | 3.
							if( ( ammoCounts[2] >> 16 & 0xFFFF ) >= 50 * unitStats[14] )
							{
								currentState = 37;
								// Returning here skips the charge and leaves dirty set.
								return;
							}
							ammoCounts[2] = (Math.min((ammoCounts[2] >> 16) + 4 * unitStats[14], 50 * unitStats[14]) << 16);
							ammoCounts[2] &= 0xFFFF0000;
							ammoCounts[2] += unitStats[14];
						}
						
						if( command16 == 0x0013 )
						{
							if( ( ammoCounts[3] >> 16 & 0xFFFF ) >= 50 * unitStats[15] )
							{
								currentState = 37;
								return;
							}
							ammoCounts[3] = (Math.min((ammoCounts[3] >> 16) + 4 * unitStats[15], 50 * unitStats[15]) << 16);
							ammoCounts[3] &= 0xFFFF0000;
							ammoCounts[3] += unitStats[15];
						}
						
						if( command16 == 0x0014 )
						{
							if( ( ammoCounts[5] >> 16 & 0xFFFF ) >= 50 * unitStats[17] )
							{
								currentState = 37;
								return;
							}
							ammoCounts[5] = (Math.min((ammoCounts[5] >> 16) + 4 * unitStats[17], 50 * unitStats[17]) << 16);
							ammoCounts[5] &= 0xFFFF0000;
							ammoCounts[5] += unitStats[17];
						}
						
						// nextState must be 1 to 5. For example, nextState 2 charges 25 * 100 =
						// 2500.
						baseHeight -= counts[ nextState - 1 ] * 100;
						dirty = false;
						break stopMusic;
					}
					
					if( command16 == 0x0010
					 && unitData[ 29 + playerIndex * 37 ] >= 100 )
					{
						currentState = 35;
						return;
					}
					if( command16 == 0x0011
					 && bonusValue < 1 )
					{
						currentState = 36;
						return;
					}
					if( baseHeight < counts[ nextState - 1 ] * 100 )
					{
						currentState = 34;
						break stopMusic;
					}
					
					currentState = -1;
					dirty = true;
					actionPhase = 0x00;
					tick = 0;
					resetKeys();
					break stopMusic;
				
				case 0x002f:
					break;
				
				case 0x0030:
					switch( defaultLevel )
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
						
						exitPending = false;
						
						selectedIndex = -1;
						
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
						releaseArrays();
						// These releases run before Image.createImage so the background has room.
						// If loading fails, backgroundImage keeps its previous value.
						clearState();
						freeCodeTree();
						clearTileData();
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
					handleCommand( argTable[ nextState + ( itemOffsets[ defaultLevel ] & 0xFF ) ] );
					break stopMusic;
				
				default:
					break stopMusic;
				}
				
				// Commands 0x2f and 0x30
				switch( defaultLevel )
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
					elapsedTicks = System.currentTimeMillis();
					break;
				
				default:
					setState( (byte)0x04, (byte)0x01 );
					break;
				}
				break stopMusic;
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

			levelData = new byte[trackCount][];
			for (int j = 0; j < trackCount - 1; ++j) {
				final int size;
				// Entries are read in sequence without seeking, so only offset differences matter.
				// A size of zero or less leaves the entry null and consumes nothing.
				if ((size = trackOffsets[j + 1] - trackOffsets[j]) > 0) {
					levelData[j] = new byte[size];
					in.read(levelData[j]);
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
		levelData = null;
		System.gc();
	}

	private static void loadMidiSongs() {
		loadTrack("/s");

		try {
			// Only track 0 is kept, and only while slot 0 is empty. The slot keeps its reference
			// after clearTrackData drops levelData.
			if (GameCanvas.levelTiles == null) {
				GameCanvas.levelTiles = new byte[1][];
			}

			for (int i = 0; i < 1; i++) {
				if (GameCanvas.levelTiles[0] == null) {
					GameCanvas.levelTiles[0] = GameCanvas.levelData[0];
				}
			}
		} catch (Exception ex) {
		}

		clearTrackData();
	}

	static private void playSong(int i) {
		try {
			// Only index 0 plays, and only while checkedFlags[0] is true.
			if (!checkedFlags[0x00] || i < 0 || i >= 1 || GameCanvas.levelTiles[i] == null) {
				return;
			}
			if (currentSong > -1 && spawnPoints[i][1] < spawnPoints[currentSong][1]) {
				return;
			}
			stopSong();
			currentSong = i;
			System.currentTimeMillis();
			GameCanvas.music = Manager
					.createPlayer((new ByteArrayInputStream(GameCanvas.levelTiles[i])), "audio/midi");
			GameCanvas.music.start();
		} catch (Exception ex) {
			System.out.println("SOUND ERROR: SoundPlay(" + i + "); --->" + ex);
		}
	}

	static private void stopSong() {
		try {
			if (currentSong > -1 && currentSong < 1) {
				if (GameCanvas.levelTiles != null) {
					if (GameCanvas.levelTiles[currentSong] != null && GameCanvas.music != null) {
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
	
	static private void drawSpriteFrame( short iSubGroup, int iModuleID, int iSpriteID, int parentX, int parentY, int parentF )
	{
		// Entry of this frame within the sprite's animation data
		int listIndex = sumPartCounts( iSubGroup, iModuleID ) + iSpriteID;
		// Frame ids take ten bits. The first half of groupRefs holds the low eight, and the second
		// half holds flags whose 0xC0 bits become bits 8–9. Low byte 0x05 with flags 0x40 gives
		// 0x105 = 261.
		int sprIndex = (int) groupRefs[iSubGroup][listIndex] & 0xFF;
		
		// The upper two bits of the frame id are stored with the flags
		sprIndex |= ( groupRefs[ iSubGroup ][ listIndex + ( groupRefs[ iSubGroup ].length >> 1 ) ] & 0xC0 ) << 2;
		
		// & binds tighter than ^, so only the low four flag bits are XORed into the parent
		// transform.
		drawSpriteParts( iSubGroup, sprIndex, parentX, parentY, parentF ^ groupRefs[ iSubGroup ][listIndex + ( groupRefs[ iSubGroup ].length >> 1 ) ] & 0x0F );
	}
	
	static private void drawSpriteParts( short iSubGroup, int iModuleID, int parentX, int parentY, int parentF )
	{
		int listIndex = glyphTableA[ iSubGroup ][ iModuleID ] & 0xFF;
		
		for( int i = 0; i < listIndex; i++ )
			drawSpriteModule( iSubGroup, iModuleID, i, parentX, parentY, parentF );
	}
	
	static private void drawSpriteModule( short iSubGroup, int b, int iParts, int parentX, int parentY, int parentF )
	{
		int offset = sumFrameSizes( iSubGroup, b ) + iParts;
		// colorTable is four planes of len bytes each: module ids, x offsets, y offsets, then
		// flags. The offsets are signed bytes.
		int len = colorTable[ iSubGroup ].length >> 2;
		int flags = colorTable[ iSubGroup ][ offset + ( len << 1 ) + len ] & 0xFF;
		int spriteIID = ( colorTable[ iSubGroup ][ offset ] & 0xFF ) | ( ( flags & 0xC0 ) << 2 );
		int spriteW = 0;
		
		int cW = 0;
		int cH = 0;
		
		// Flag 0x10 marks a nested frame instead of a module
		if( ( flags & 0x10 ) == 0 )
		{
			cW = frameData[ iSubGroup ][ spriteIID ] & 0xFF;
			cH = frameHeights[ iSubGroup ][ spriteIID ] & 0xFF;
		}
		
		// Mirroring subtracts the offset and the part's own width: parentX 100, offset 4 and width
		// 10 give 86. Nested frames use width 0 here.
		if( ( parentF & 0x01 ) != 0 )
			spriteW = parentX - ( colorTable[ iSubGroup ][ offset + len ] + cW );
		else
			spriteW = parentX + colorTable[ iSubGroup ][ offset + len ];
		
		int spriteH = 0;
		
		if( ( parentF & 0x02 ) != 0 )
			spriteH = parentY - ( colorTable[ iSubGroup ][ offset + ( len << 1 ) ] + cH );
		else
			spriteH = parentY + colorTable[ iSubGroup ][ offset + ( len << 1 ) ];
		
		// Nested frames pass on all four transform bits, while a module takes only the two flip
		// bits.
		if( ( flags & 0x10 ) != 0 )
			drawSpriteParts( iSubGroup, spriteIID, spriteW, spriteH, parentF ^ flags & 0x0F );
		else
			drawPiece( iSubGroup, spriteIID, spriteW, spriteH, parentF ^ flags & 0x03 );
	}
	
	static private void drawPiece( short iSubGroup, int module, int px, int py, int transform )
	{
		// A non-negative bonusCounters value remaps the module through that charWidths row.
		// loadSprite sets -1, meaning no remap.
		if( bonusCounters[ iSubGroup ] >= 0 )
			module = (int) charWidths[ bonusCounters[ iSubGroup ] ][ module ] & 0xFF;
		
		int index = frameOffsets[ iSubGroup ][ module ];
		
		// A module with five bytes of data is a filled rectangle
		if( frameOffsets[ iSubGroup ][ module + 1 ] - index == 5 )
		{
			// Pre-increment skips the first of the five bytes. The next three are blue, green and
			// red.
			int b = ( int ) cellData[ iSubGroup ][ ++index ] & 0xFF;
			int g = ( int ) cellData[ iSubGroup ][ ++index ] & 0xFF;
			int r = ( int ) cellData[ iSubGroup ][ ++index ] & 0xFF;
			
			graphics.setColor( r, g, b );
			graphics.fillRect( px, py, frameData[ iSubGroup ][ module ] & 0xFF, frameHeights[ iSubGroup ][ module ] & 0xFF );
			return;
		}
		
		try
		{
			byte palette = blinkState;
			
			// While another palette is active, sprite 3 modules above 34 draw with palette 0.
			if( iSubGroup == 3
			 && blinkState > 0
			 && module > 34 )
			{
				palette = 0;
			}
			
			int maskX = 0;
			int maskY = 0;
			
			graphics.drawImage( cachedImages[ iSubGroup ][ palette ][ module ][ transform ], px, py, 0 );
		}
		catch( Exception e )
		{
			System.out.println("Err spriteId "+iSubGroup+" _cur_pal: "+blinkState+" module: "+module+" flags: "+transform);
		}
	}
	
	static private byte[] decodePixels( short iSubGroup, int module )
	{
		int dataPos = 0;
		int totalW = (int) frameData[ iSubGroup ][ module ] & 0xFF;
		int totalH = (int) frameHeights[ iSubGroup ][ module ] & 0xFF;
		byte cSpriteData[] = cellData[ iSubGroup ];
		int sliceStart = (int) frameOffsets[iSubGroup][module] & 0xFFFF;
		int boo = totalW * totalH;
		
		// Run-length decoding: low bits are the palette index, high bits the run length
		while( dataPos < boo )
		{
			int sliceDataIndex = (int) cSpriteData[ sliceStart++ ] & 0xFF;
			int pixelIndex = (int) ( sliceDataIndex & bankX[ iSubGroup ] );
			sliceDataIndex >>= bankY[ iSubGroup ];
			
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
		if( gameOver2 )
			return;
		
		int pos = 0;
		
		// Modules
		short moduleCount = (short) ( ( source[ pos++ ] & 0xFF ) + ( ( source[ pos++ ] & 0xFF ) << 0x08 ) );
		
		sequenceLengths[ spriteId ] = moduleCount;
		
		if( moduleCount > 0 )
		{
			frameData[ spriteId ] = new byte[ moduleCount ];
			frameHeights[ spriteId ] = new byte[ moduleCount ];
			
			System.arraycopy( source, 2, frameData[ spriteId ], 0, moduleCount );
			System.arraycopy( source, 2 + moduleCount, frameHeights[ spriteId ], 0, moduleCount );
			
			pos = 2 + 2 * moduleCount;
		}
		
		// Frame modules, four bytes each
		int partCount = ( source[ pos++ ] & 0xFF ) + ( ( source[ pos++ ] & 0xFF ) << 0x08 );
		
		if( partCount > 0 )
		{
			colorTable[ spriteId ] = new byte[ ( partCount << 2 ) ];
			
			System.arraycopy( source, pos, colorTable[ spriteId ], 0, ( partCount << 2 ) );
			pos += ( partCount << 2 );
		}
		
		// Frames
		int frameCount = ( source[ pos++ ] & 0xFF ) + ( ( source[ pos++ ] & 0xFF ) << 0x08 );
		
		if( frameCount > 0 )
		{
			glyphTableA[ spriteId ] = new byte[ frameCount ];
			
			System.arraycopy( source, pos, glyphTableA[ spriteId ], 0, frameCount );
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
			animations[ spriteId ] = new int[ 4 ][ ];
			
			for( int i = 0; i < paletteCount[ spriteId ]; i++ )
			{
				animations[ spriteId ][i] = new int[paletteSize];
				
				for( int ii = 0; ii < paletteSize; ii++ )
				{
					temp = (short)
					( ( source[ pos++ ] & 0xFF )
					| ( ( source[ pos++ ] & 0xFF ) << 8 )
					);
					
					if( ( temp & 0xF000 ) != 0xF000 )
						hasAlpha[ spriteId ] = true;
					
					// Expand ARGB4444 to ARGB8888
					animations[ spriteId ][ i ][ ii ] = ( temp & 0xF000 ) << 16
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
			for( indexMasks[ spriteId ] = 1, indexBits[ spriteId ] = 0, bankX[ spriteId ] = 1, bankY[ spriteId ] = 0; maskSize != 0; maskSize >>= 1, indexMasks[ spriteId ] <<= 1, ++indexBits[ spriteId ], bankX[ spriteId ] <<= 1, ++bankY[ spriteId ] );
			indexMasks[ spriteId ]--;
			bankX[ spriteId ]--;
		}
		
		if( moduleCount > 0 )
		{
			if( spriteId == 2 )
			{
				decodedPixels[spriteId] = buildPixelMap(spriteId);
				
				for( int i = 0; i < extraSliceIndex.length; i++ )
				{
					int index = extraSliceIndex[ i ] & 0xFF;
					
					if( index < frameCount )
						markPixels( spriteId, index, ( extraSliceBits[ i / 4 ] >>> ( 3 - ( i % 4 ) ) * 2 ) & 0x03, decodedPixels[ spriteId ] );
				}
			}
			else
			{
				decodedPixels[spriteId] = buildPixelMap(spriteId);
			}
			
			// The extra entry holds the total, so a module's size is the next offset minus its
			// own, as drawPiece relies on.
			frameOffsets[ spriteId ] = new short[ moduleCount + 1 ];
			
			// Offsets of each module's data within cellData
			int totalFrameCellDataSize = 0;
			int i, ii;
			for( i = pos, ii = 0; ii < moduleCount; ii++ )
			{
				int cSize = ( source[ i++ ] & 0xFF ) + ( ( source[ i++ ] & 0xFF ) << 8 );
				
				// Offsets are stored as shorts and read with & 0xFFFF, which allows totals up to
				// 65535.
				frameOffsets[ spriteId ][ ii ] = (short) totalFrameCellDataSize;
				
				i += cSize;
				totalFrameCellDataSize += cSize;
			}
			
			frameOffsets[ spriteId ][ ii ] = (short) totalFrameCellDataSize;
			
			cellData[ spriteId ] = new byte[ totalFrameCellDataSize ];
			
			// Copy each module's data into place
			for( i = pos, ii = 0; ii < moduleCount; ii++ )
			{
				int cSize = ( source[ i++ ] & 0xFF ) + ( ( source[ i++ ] & 0xFF ) << 8 );
				System.arraycopy( source, i, cellData[ spriteId ], frameOffsets[ spriteId ][ ii ] & 0xFFFF, cSize );
				
				i += cSize;
			}
		}
		
		bonusCounters[ spriteId] = -1;
		buildImages( spriteId, 0, -1 );
		clearPalettes( spriteId );
	}
	
	/**
	 * This sums the module counts of earlier frames to give the frame's start in colorTable.
	 * moduleId equal to the length gives the total, and a larger value returns -1.
	 */
	private static int sumFrameSizes( int iSubGroup, int moduleId )
	{
		if( moduleId > glyphTableA[ iSubGroup ].length )
			return -1;
		
		int sum = 0;
		
		for( int i = 0; i < moduleId; i++ )
			sum += glyphTableA[ iSubGroup ][ i ];
		
		return sum;
	}
	
	private static int sumPartCounts( int iModuleID, int sprIndex )
	{
		if( sprIndex > animFrames[ iModuleID ].length )
			return -1;
		
		int sum = 0;
		
		for( int i = 0; i < sprIndex; i++ )
			sum += animFrames[ iModuleID ][ i ];
		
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
	
}
