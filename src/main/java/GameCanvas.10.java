import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class GameCanvas extends Canvas implements Runnable {
	
	/**
	 * Ids kept on stage 0 even without a forced load.
	 */
	private static int[] alwaysLoadIds = { 12, 8, 9, 6, 11 };
	/**
	 * Ids that always take the forced load path.
	 */
	private static int[] excludedIds = new int[0];			// exclude from unload
	static Vector effects = new Vector();
	static boolean gameOver = false;
	private static String[] labels;	// image file names
	public static Image[] images;		// image resources
	static LogoPart[] items2;
	static byte[] cachedData;
	static int xx;
	private static int tickCount;
	private static short[] groupIds;
	private static byte[] cacheBytes;
	private static short[][] groupItemIds;
	static byte[][][] groupItemData;
	static int activeGroup;
	static int cameraX;
	static int cameraY;
	static Action activeEntity;
	private static boolean groupReady;
	private static short[] slotCounts = new short[4];
	private static int actorSlots;
	static int[] actorFlags;
	static short cursorX3 = (short) -1;
	static short cursorY2 = (short) -1;
	static boolean dirty = false;
	static int hasMap = 0;
	static int lastKey = 0;
	static short[] actorSlotMap;
	private static int animTick;
	private static boolean inputLocked = false;
	private static int speed = 4;
	private static long lastTime;
	static Image hpImage;
	static byte stateByte;
	static byte playerLevel;
	static Image cursorImage2;
	static Action currentLevel2;
	private static Button hud;
	private static int menuIndex = 0;
	private static int cursorOffset;
	private static int loadStep;
	static int screenId;			// current screen
	private static int frameDelay;
	static Graphics screenGraphics;		// graphic handle
	private int cursorIndex;
	private static int endTimer;
	private static int flagMask;
	private static int animTick2;
	private static int bgOffsetX;
	private static int menuPage;
	private static Image bgImage3;
	private static Image okMainTitle;
	private static Image btnOk;
	private static Image btnBack;
	private static Image frameImage;	// UI frame
	private static Image arrowImage2;
	static Image iconSheet;
	private static Image barFill;
	private static Image barFrame;
	private static Image panelBackground;
	private static Image buttonSheet;
	private static Image buttonSheet2;
	static Vector entries;
	static Fighter[] items;
	private static Image[] cornerImages;
	private static Image boxImage;
	private static Image[] infoBarImages;
	private static Image addIconImage;
	private static Image cardImage;
	private static Image[] buttonImages;
	private static Image[] boxImages;
	private static Image[] arrowImages;
	private static Image gaugeImage;
	private static Image[] portraitImages;
	static Image bottomStr2;
	private static Image bgImage2;
	private static Image headerImage;
	private static Image footerImage;
	private static Image dialogImage;
	private static Image[] barImages;
	private static Image bottomStr;
	private static Image cursorImage;
	private static Image[] barImages2;
	private static Image itemSheet;
	private static boolean soundEnabled;
	private static byte[] stageSizes;
	private static int currentLevel;
	private static byte[] indexData;
	private static int[] unloadIds;
	static boolean player1Reset;
	static boolean player2Reset;
	static boolean needsRefresh;
	private static int nextStageId;
	private static int nextStageLevel;
	private static short[][] layoutTable;
	static byte[][][] fontData;
	static byte[][][] loadingFont;
	private static int currentTrack;
	private static Player musicPlayer;
	private static String[] trackNames;
	private static int volume;
	private static Image[] sprites;
	private static boolean clipDirty;
	private static Image boxImage2;
	private static Image blueArrowImage;
	private static Image scoreImage;
	private static Image sideImage;
	private static Image checkIcon;
	private static boolean firstChoice;
	private static Image hudBarImage;
	private static Image cellSheet;
	private static Image iconImage;
	private static Image exitImage;
	
	/**
	 * Runs one loading step per call so the loading screen can repaint between steps; the returned
	 * loadStep is the progress number drawn on screen. Image steps run from 3 to 3+images.length,
	 * two images per call, then jump to 90.
	 */
	private int advanceLoading() {
		// A pending stage from setPendingStage is copied in before any step so every step sees the
		// new stage.
		if (needsRefresh) {
			hasMap = nextStageId;
			lastKey = nextStageLevel;
		}
		needsRefresh = false;

		try {
	        if (loadStep <= 0 ) {

	            loadStep = 1;

	        } else if (loadStep < 2) {

	            resetGame(false);
	            loadStep = 2;

	        } else if (loadStep < 3) {

	            // Must run after resetGame, which zeroes currentLevel, and before any image step,
	            // which tests level masks against currentLevel.
	            addLoadProgress();

	            loadStep = 3;

	        } else if (loadStep < 3 + images.length) {

	            loadImageFor(loadStep - 3);

	            loadStep++;

	            if (loadStep < 3 + images.length) {
	            
	                loadImageFor(loadStep - 3);

	            }

	            loadStep++;

	        } else if (loadStep < 3 + images.length + 2) {
	        
	            loadStep = 90;

	        } else if (loadStep == 90) {

	        	if (hasMap != 0) {
	                loadLevelData2();
	            }

	            loadLevelData();

	            loadStep = 92;

	        } else if (loadStep == 92) {

	            parseLevelData();

	            loadStep = 93;

	        } else if (loadStep == 93) {

	            // Sized from actorSlots as it stands after parsing, so this step must stay after
	            // parseLevelData.
	            actorSlotMap = new short[actorSlots];

	            prepareLevel();

	            loadStep = 100;

	        } else if (loadStep == 100) {

	            initHud();

	            updateStep();

	            updateFrame();

	            updateStep();

	            initPlayers(false);

		        changeScreen(8);
	        }
		} catch(Exception ex) {
			System.out.print("loadingScrene:" + loadStep);
			ex.printStackTrace();
		}
		return loadStep;
	}
	
	private static void drawLoadingScreen(Graphics gr) {
		gr.setColor(0);
		gr.fillRect(0, 0, 240, 320);
		screenGraphics.setColor(0xffffff);
        // Anchor 0x11 is HCENTER|TOP, centred on the 240x320 screen.
        screenGraphics.drawString("\u8f7d\u5165..." + loadStep, 120, 160, 0x11);
	}

	private static void clearBackgroundImages() {
		bgImage3 = null;
		okMainTitle = null;
		btnOk = null;
		btnBack = null;
		frameImage = null;
	}

	private static void releaseAllImages() {
		entries.removeAllElements();
		hudBarImage = null;
		cellSheet = null;
		iconImage = null;
		exitImage = null;
		boxImage2 = null;
		blueArrowImage = null;
		scoreImage = null;
		sideImage = null;
		buttonSheet = null;
		buttonSheet2 = null;
		panelBackground = null;
		checkIcon = null;
		arrowImage2 = null;
		iconSheet = null;
		barFill = null;
		barFrame = null;
		clearArray(cornerImages);
		cornerImages = null;
		boxImage = null;
		infoBarImages = null;
		clearArray((Object[]) null);
		infoBarImages = null;
		dialogImage = null;
		addIconImage = null;
		cardImage = null;
		clearArray(buttonImages);
		buttonImages = null;
		clearArray(boxImages);
		boxImages = null;
		clearArray(arrowImages);
		gaugeImage = null;
		clearArray(portraitImages);
		bottomStr2 = null;
		bgImage2 = null;
		headerImage = null;
		footerImage = null;
		clearArray(barImages);
		barImages = new Image[1];
		bottomStr = null;
		clearArray(barImages2);
		cursorImage = null;
		itemSheet = null;
		// Runs after all references are nulled so the collector can reclaim the images.
		System.gc();
	}

	/**
	 * Ids 8, 6 and 20, excluded ids, bonus types and ids in unloadIds take the forced path; every
	 * other id is loaded or dropped by its level mask.
	 */
	private static void loadImageFor(int id) {
		// load only level-relevant gli resources
		try {
			if (id != 8 && id != 6 && id != 20) {
				boolean found = false;
				
				int target = id;
				for (int i = 0; i < excludedIds.length; i++) {
					if (target == excludedIds[i]) {
						found = true;
						break;
					}
				}
				if (!found && !isBonusType(id) ) {
					found = false;
					target = id;
					for (int i = 0; i < unloadIds.length; i++) {
						if (target == unloadIds[i]) {
							found = true;
							break;
						}
					}
					if (!found) {
						updateImage(id, false);
						return;
					}
				}
			}
			
			// On stage 0 only this fixed set is forced; other ids reaching here stay as they are.
			if (hasMap == 0) {
				if (id == 8 || id == 6 || id == 20 || id == 12 || id == 11) {
					updateImage(id, true);
				}
			}
			else {
				updateImage(id, true);
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	private void initPlayers(final boolean refill) {
		if (Action.player == null) {
			// Positions are shifted left 8 into fixed point: cursor 10 becomes 2560.
			final Action created = Action.create(8, 0, GameCanvas.cursorX3 << 8, GameCanvas.cursorY2 << 8, GameCanvas.dirty);
			created.setAction(0);
			created.flipped = GameCanvas.dirty;
		}
		// Follows on from Action.player being set by create above when it was null.
		Action.player.fighter = null;

		Action.player.fighter = items[0];
		Action.player.fighter.updateExpBar();
		if (Settings.ally1Enabled) {
			// Refill restores full hp and mp and clears the reset flag, which lets ally2 be
			// created again below.
			if (refill) {
				items[1].hp = items[1].hpLimit;
				items[1].mp = items[1].mpLimit;
				player1Reset = false;
			}
			if (Action.ally1 != null) {
				Action.ally1.fighter = null;

				Action.ally1.fighter = items[1];
				Action.ally1.actionFrame = 0;
				Action.ally1.refreshStats();
			}
		}
		if (Settings.ally2Enabled) {
			if (refill) {
				items[2].hp = items[2].hpLimit;
				items[2].mp = items[2].mpLimit;
				player2Reset = false;
			}
			if (!player2Reset && Action.ally2 == null) {
				Action.create(6, 0, Action.player.x, Action.player.y, false).setAction(0);
				Action.ally2.active = false;
			}
			if (Action.ally2 != null) {
				Action.ally2.fighter = null;

				Action.ally2.fighter = items[2];
				Action.ally2.actionFrame = 0;
				Action.ally2.refreshStats();
			}
		}
		
		return;
	}

	public static void setPendingStage(final int nextStageId, final int nextStageLevel) {
		// Reads hasMap before it changes, so re-entering the current stage picks screen 23 and
		// leaving stage 0 refills both allies.
		if (nextStageId == GameCanvas.hasMap) {
			changeScreen(23);
		} else {
			changeScreen(7);
		}
		GameCanvas.nextStageId = nextStageId;
		GameCanvas.nextStageLevel = nextStageLevel;
		needsRefresh = true;
		if (hasMap == 0) {
			items[1].hp = items[1].hpLimit;
			items[1].mp = items[1].mpLimit;
			items[2].hp = items[2].hpLimit;
			items[2].mp = items[2].mpLimit;
		}
	}

	private static void loadProperties() {
		// read properties.bin
		try {
			final DataInputStream stream = new DataInputStream("/properties.bin".getClass().getResourceAsStream("/properties.bin"));
			// Format: an unsigned 16-bit row count, then per row a 16-bit length and that many
			// 16-bit values; values over 32767 become negative shorts.
			final int n = (GameCanvas.layoutTable = new short[stream.readUnsignedShort()][]).length;
			for (int i = 0; i < n; ++i) {
				final int n2 = stream.readUnsignedShort();
				GameCanvas.layoutTable[i] = new short[n2];
				for (int j = 0; j < n2; ++j) {
					GameCanvas.layoutTable[i][j] = (short)stream.readUnsignedShort();
				}
			}
			stream.close();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static short[] getProperty(final int n) {
		return GameCanvas.layoutTable[n];
	}

	public static short getPropertyValue(final int n, final int n2) {
		return GameCanvas.layoutTable[n][n2];
	}

	public static short getPropertyHead(final int n) {
		return GameCanvas.layoutTable[n][0];
	}

	/**
	 * Any later lookup of row n throws until the table is reloaded.
	 */
	public static void clearProperty(final int n) {
		GameCanvas.layoutTable[n] = null;
	}

	private static void loadFontData() {
		try {
			loadingFont = null;
			
			final DataInputStream stream = new DataInputStream("/loadingfont.bin".getClass().getResourceAsStream("/loadingfont.bin"));
			// Format: a short count, then per entry a count byte and that many 18-byte glyphs; the
			// count byte is signed, so an entry holds at most 127 glyphs.
			loadingFont = new byte[stream.readShort()][][];
			
			for (int i = loadingFont.length, j = 0; j < i; ++j) {
				final byte value = stream.readByte();
				loadingFont[j] = new byte[value][18];
				for (int n3 = 0; n3 < value; ++n3) {
					stream.read(loadingFont[j][n3], 0, 18);
				}
			}
			stream.close();
		}
		catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	private static void loadFontFromResource(String name) {
		try {
			fontData = null;
			
			final DataInputStream stream = new DataInputStream(name.getClass().getResourceAsStream(name));
			fontData = new byte[stream.readShort()][][];
			for (int i = 0; i < fontData.length; ++i) {
				final byte value = stream.readByte();
				fontData[i] = new byte[value][18];
				for (int n3 = 0; n3 < value; ++n3) {
					stream.read(fontData[i][n3], 0, 18);
				}
			}
			stream.close();
		}
		catch (IOException ex) {
			
		}
	}

	private static int drawNumber(int a, Graphics gr, int ax, int ay, int color) {
		int n7 = ax;
		int i = 0;
		// Each decimal digit indexes loadingFont, so the font needs at least ten entries and a
		// must not be negative. Returns the x after the last digit: 305 at x 0 gives 36.
		for (String str = a + ""; i < str.length(); ++i) {
			drawTextBlock(loadingFont[Integer.parseInt(str.substring(i, i + 1))], gr, n7, ay, -1, 0, 16713914);
			n7 += 12;
		}
		return n7;
	}

	static int drawTextBlock(byte[][] data, Graphics gr, int ax, int ay, int pivotX, int align, int color) {
		if (align == 0) {
			final int n7 = ax;
			for (int i = 0; i < data.length; ++i) {
				drawGlyph(data[i], gr, ax, ay, color);
				// Wraps when the next glyph would pass pivotX; -1 turns wrapping off. Example:
				// pivotX 36 fits three glyphs per line.
				if ((ax += 12) - n7 + 12 > pivotX && pivotX != -1) {
					ay += 14;
					ax = n7;
				}
			}
		}
		else if (align == 2) {
			// pivotX must be at least 12 or this divides by zero. Example: pivotX 48 and 10 glyphs
			// give two full rows of 4, then 2 glyphs centred starting at ax - 12.
			final int n9 = pivotX / 12;
			final int n10 = data.length / n9;
			final int remainder = data.length % n9;
			int n11 = 0;
			final int startX = ax - (pivotX >> 1);
			for (int j = 0; j < n10; ++j) {
				int n12 = startX;
				for (int k = 0; k < n9; ++k) {
					drawGlyph(data[k + n11 * n9], gr, n12, ay, color);
					n12 += 12;
				}
				ay += 14;
				++n11;
			}
			if (remainder != 0) {
				int n13 = ax - (remainder * 12 >> 1);
				for (int i = data.length - remainder; i < data.length; ++i) {
					drawGlyph(data[i], gr, n13, ay, color);
					n13 += 12;
				}
			}
		}
		return ay;
	}

	/**
	 * Repeats the align 0 wrap rule of drawTextBlock without drawing, so both must change
	 * together.
	 */
	static int measureTextHeight(final byte[][] array, int n, int n2, final int n3, final int n4) {
		final int n5 = n;
		for (int i = 0; i < array.length; ++i) {
			if ((n += 12) - n5 + 12 > n3 && n3 != -1) {
				n2 += 14;
				n = n5;
			}
		}
		return n2;
	}

	private static void drawGlyph(final byte[] glyph, final Graphics gr, final int ax, final int ay, final int color) {
		if (ax < 240) {
			if (ay < 320) {
				gr.setColor(color);
				int n2 = 7;
				int n3 = 0;
				int n4 = ax;
				int n5 = ay;
				// 12x12 bitmap, one bit per pixel, high bit first
				for (int i = 0; i < 12; ++i) {
					for (int j = 0; j < 12; ++j) {
						final int n6;
						// Glyphs are 12x12 bits read high bit first as one continuous stream of 18
						// bytes, so rows cross byte edges: row 0 uses byte 0 and the high four
						// bits of byte 1.
						if (((n6 = (glyph[n3] & 0xFF)) & 1 << n2) != 0x0) {
							gr.drawLine(n4, n5, n4, n5);
						}
						--n2;
						if (n2 < 0) {
							n2 = 7;
							++n3;
						}
						++n4;
					}
					++n5;
					n4 = ax;
				}
			}
		}
	}

	private static void resetGame(boolean cacheFlag) {
		gameOver = false;
		Action.frameCount = 0;
		Action.clearAll();
		// Keeps only kind 10 effects; the index steps back after a removal so the element shifted
		// into place is still checked.
		for (short i = 0; i < effects.size(); ++i) {
			final Bubble bubble;
			if ((bubble = (Bubble) effects.elementAt(i)).kind != 10) {
				effects.removeElementAt(i);
				--i;
			}
		}
		currentLevel = 0;

		actorFlags = null;
		actorSlotMap = null;
		groupIds = null;
		cacheBytes = null;
		groupItemIds = null;
		groupItemData = null;
		activeGroup = -1;
		cameraX = -1;
		cameraY = -1;
		groupReady = false;
		resetInputState();
		clipDirty = true;
		resetActors();
		Action.player = null;
		Action.ally2 = null;
		Action.ally1 = null;
		currentLevel2 = null;
		hud = null;
		animTick = 0;

		activeGroup = -1;
		cameraX = -1;
		cameraY = -1;
		activeEntity = null;
		groupReady = false;
		resetCamera();
		inputLocked = false;
		slotCounts[0] = 0;
		slotCounts[1] = 0;
		slotCounts[2] = 0;
		slotCounts[3] = 0;
		System.gc();
		// Only a full reset drops loaded images and cached data; a normal stage load keeps them
		// for reuse.
		if (cacheFlag) {
			if (sprites != null) {
				for (byte i = 0; i < sprites.length; ++i) {
					sprites[i] = null;
				}
			}
			sprites = null;
			for (int j = 0; j < images.length; ++j) {
				images[j] = null;
			}
			for (int k = 0; k < GameCanvas.items2.length; ++k) {
				GameCanvas.items2[k].data = null;
			}
			GameCanvas.cachedData = null;
		}
		System.gc();
	}

	private static void updateImage(int id, boolean force) {
		boolean wanted = false;
		final int target = id;
		if (hasMap == 0) {
			for (short i = 0; i < alwaysLoadIds.length; ++i) {
				if (alwaysLoadIds[i] == target) {
					wanted = true;
					break;
				}
			}
		} else {
			wanted = true;
		}
		// On stage 0 only alwaysLoadIds pass unless forced; id 10 is never loaded here.
		if (!wanted && !force) {
			return;
		}
		if (id == 10) {
			return;
		}
		try {
			if (force) {
				if (images[id] == null) {
					 if (id == 23) {
	                        images[id] = Image.createImage(
	                        		"/baifenbi.img");
					 } else {
						 images[id] = Image.createImage("/" + labels[id]);
					 }
				}
			}
			else {
				// each image carries a bit mask of the levels that use it
				if ((LogoPart.levelMasks[id] & 1L << currentLevel) != 0L) {
					if (images[id] == null) {
						 if (id == 23) {
		                        images[id] = Image.createImage(
		                        		"/baifenbi.img");
						 } else {
							 images[id] = Image.createImage("/" + labels[id]);
						 }
					}
				}
				else if (images[id] != null) {
					images[id] = null;
				}
			}
		}
		catch (IOException ex) {
		}
		new StringBuffer().append("loadGli : ").append(id).toString();
	}

	/**
	 * Turns stage and sub-level into one global level index, which updateImage uses as a bit
	 * position in a 64-bit mask. Example: stageSizes {3,4,5}, hasMap 2, lastKey 1 gives 3+4+1 = 8.
	 */
	private static void addLoadProgress() {
		for (int i = 0; i < GameCanvas.stageSizes.length; ++i) {
			if (i < hasMap) {
				currentLevel += GameCanvas.stageSizes[i];
			}
		}
		currentLevel += lastKey;
	}

	/**
	 * Big-endian read of n bytes. Example: 0x01 0x02 gives 258; with n = 4 a set top bit gives a
	 * negative int.
	 */
	static int readUnsigned(final byte[] data, final int offset, final int n) {
		int n2 = 0;
		for (int i = 0; i < n; ++i) {
			n2 = (n2 << 8 | (data[offset + i] & 0xFF));
		}
		return n2;
	}

	/**
	 * The high byte keeps its sign, so 0xFF 0xFF gives -1.
	 */
	static short toShort(final byte b, final byte b2) {
		return (short)(b << 8 | (b2 & 0xFF));
	}

	/**
	 * indexData holds 4-byte big-endian cumulative end offsets, so entry n's size is its end minus
	 * the previous end; entry 0 starts at 0. Example: ends 100 and 250 give 150 for entry 1.
	 */
	private static int getOffsetDelta(final int n) {
		int readUnsigned;
		if (n > 0) {
			readUnsigned = readUnsigned(indexData, n - 1 << 2, 4);
		}
		else {
			readUnsigned = 0;
		}
		return readUnsigned(indexData, n << 2, 4) - readUnsigned;
	}

	private static void updateMusic() {
		if (GameCanvas.firstChoice) {
			int n = -1;
			switch (screenId) {
			case 1:
			case 4:
			case 5:
			case 11:
			case 12:
			case 37:
			case 47: {
				n = 1;
				break;
			}
			case 7: case 8: case 9: case 10: case 23: case 24: case 25: case 26: case 27:
			case 28: case 29: case 30: case 31: case 32: case 33: case 34: case 35:
			case 36: case 38: case 39: case 40: case 41: case 42: case 43: case 44:
			case 45: case 46: case 48: {
				if (hasMap == 0) {
					n = 3;
					break;
				}
				switch (hasMap) {
				case 0: n = 4; break;
				case 1: n = 4; break;
				case 2: n = 6; break;
				case 3: n = 4; break;
				case 4: n = 7; break;
				case 5: n = 8; break;
				case 6: n = 4; break;
				case 7: {
					if (gameOver && lastKey == 2) {
						n = 2;
						break;
					}
					if (gameOver && lastKey == 0) {
						n = 0;
						break;
					}
					n = 5;
					break;
				}
				case 8: n = 7; break;
				case 9: n = 6; break;
				case 10: n = 4; break;
				case 11: n = 8; break;
				case 12: {
					n = 8;
					break;
				}
				default:
					break;
				}
				break;
			}
			case 49: {
				n = 0;
				break;
			}
			}
			if (n != -1) {
				final int track = n;
				if (!GameCanvas.soundEnabled) {
					return;
				}
				try {
					// The player restarts only when the track changes, so this can run every frame
					// without restarting the music.
					if (track >= 0 && GameCanvas.currentTrack != track) {
						stopMusic();
						GameCanvas.currentTrack = track;
						String resourceName = trackNames[track] + ".mid";
						InputStream in = "".getClass().getResourceAsStream(resourceName);
						(GameCanvas.musicPlayer = Manager.createPlayer(in, "audio/midi")).realize();
						GameCanvas.musicPlayer.prefetch();
						GameCanvas.currentTrack = track;
						int vol = GameCanvas.volume;
						GameCanvas.musicPlayer.setLoopCount(-1);
						GameCanvas.musicPlayer.start();
						VolumeControl control = (VolumeControl) GameCanvas.musicPlayer.getControl("VolumeControl");
						// VolumeControl takes 0 to 100, so volume runs 0 to 5.
						control.setLevel(vol * 20);
					}
				}
				catch (Exception ex) {
					System.out.println("playsound=" + ex.toString());
					return;
				}
			}
			else {
				stopMusic();
			}
			return;
		}
		stopMusic();
	}

	public static void stopMusic() {
		// Resetting to -1 makes the next updateMusic call start its track anew.
		GameCanvas.currentTrack = -1;
		try {
			if (GameCanvas.musicPlayer != null) {
				GameCanvas.musicPlayer.stop();
				GameCanvas.musicPlayer.close();
				GameCanvas.musicPlayer = null;
				System.gc();
			}
		}
		catch (Exception ex) {}
	}

	static byte signed(DataInputStream dis) {
		try {
			return (byte)dis.readByte();
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	static byte unsigned(DataInputStream dis) {
		try {
			return (byte)(dis.readByte() & 255);
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	/**
	 * Big-endian unsigned 16-bit value: 0x12 0x34 gives 4660.
	 */
	static int u16(DataInputStream dis) {
		try {
			return (dis.readByte() & 255) << 8 |
				   (dis.readByte() & 255);
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}
}
