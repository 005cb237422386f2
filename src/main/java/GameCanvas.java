/*
 * Runs a whole MIDP game from one canvas. A worker thread asks for a repaint about every 100 ms,
 * and paint turns key events into bit masks, applies any screen change and calls updateState, a
 * large switch over screen numbers that both updates and draws each screen. Resources come from
 * packs read through a ".fat" index plus numbered chunk files, which fill static fields with
 * texts, sprites, images, MIDI players and level layouts. In play, groups spawn into a short
 * queue; the player leads one to a table entry, carries its order to a kitchen, takes cooked
 * dishes from a counter, serves them, collects payment and takes plates to a sink, and the gold
 * earned is compared with a goal at the end. Progress is kept in one record store record, and
 * sound goes through a single current Player chosen by channel and priority. Nearly all state is
 * static and shared, so screens depend on the order in which load steps and setPendingScreen calls
 * fill and release it.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {

	/**
	 * Two soft-key commands with blank labels; commandAction turns them into the same key bits as
	 * device key codes -6 and -7, so screens treat them like hardware soft keys.
	 */
	private Command leftSoftCommand = null, rightSoftCommand = null;
	
	/**
	 * Marks "no screen" in nextScreen, pendingScreen, prevScreen and event. It has the same value
	 * as the -1 that callers pass to setPendingScreen.
	 */
	private static final int NULL = -1;	
	
	/**
	 * updateState branches on these. Screens with no EVENT_ENTER branch do their set-up on the
	 * first EVENT_UPDATE instead, as screens 1, 8 and 10 do.
	 */
	private static final int
	EVENT_ENTER = 0,
	EVENT_LEAVE = 1,
	EVENT_UPDATE = 2;

	/**
	 * The one open resource stream. closeStream closes it before any other file opens, so only one
	 * pack file is read at a time.
	 */
	private static InputStream dataStream;
	/**
	 * Base name of the loaded pack, such as "sprite"; while it is null, openChunk does nothing.
	 */
	private static String archiveName;	
	/**
	 * Number of the chunk file now open. loadArchive leaves it at -1 so the first seekEntry opens
	 * a chunk, and while reading the index it briefly holds the entry and chunk counts.
	 */
	private static int chunkIndex;	
	/**
	 * Bytes consumed from the open chunk. readByte, skipBytes and readFully keep it in step, so
	 * seekEntry can tell whether it must reopen the chunk to go backwards.
	 */
	private static int chunkPos;	
	/**
	 * Byte offset in the joined pack at which each chunk file begins, with one extra slot holding
	 * the total size.
	 */
	private static int[] chunkStarts;	
	/**
	 * Start offset of each entry in the joined pack; entry i is entryOffsets[i + 1] -
	 * entryOffsets[i] bytes long.
	 */
	private static int[] entryOffsets;
	
	/**
	 * Current text table indexed by text id. Each entry holds raw glyph bytes, or null when its
	 * stored length was 0. Menu and level texts replace each other here.
	 */
	static byte[][] texts;
	
	static Graphics graphics;
	
	private static int frameTime;
	/**
	 * Last frame's length in 12-bit fixed-point seconds, where 4096 is one second; every timer in
	 * updateState counts down by it.
	 */
	private static int frameDelta;
	private static long lastFrameMillis;
	private static long nowMillis;
	/**
	 * Sum of frameDelta since run started; screens use its low bits for blinking and pulsing.
	 */
	private static long clockTicks;
	
	/**
	 * Set by hideNotify. While it is true, run stops calling repaint but keeps its timing loop
	 * going.
	 */
	private static boolean paused;
	private static boolean redraw;
	
	/**
	 * Key bits pressed since the last paint; paint hands them to keys and clears them.
	 */
	private static int keysDown;
	/**
	 * Key bits released since the last paint; paint clears them each frame.
	 */
	private static int keysUp;
	/**
	 * Mask of the key last pressed, or -1 after any release. paint counts how many paints it stays
	 * set to detect a held key.
	 */
	private static int lastKeyMask;
	private static int keyRepeatCount;
	
	/**
	 * Keys newly pressed this frame, read by every screen for one-shot actions: 0x40 is fire,
	 * 0x2000 the left soft key and 0x4000 the right.
	 */
	public static int keys;
	public static int frameTimer;
	
	/**
	 * Set for the duration of paint. run spins on it so the next pass waits for the current paint,
	 * and a nested paint returns at once.
	 */
	private static boolean painting = false;
	
	/**
	 * Screen number that updateState switches on; when it becomes 0, run leaves its loop and
	 * destroys the application.
	 */
	static int screen;
	/**
	 * Screen to go to after a loading or transit screen finishes, applied by applyPendingScreen.
	 */
	private static int pendingScreen = NULL;
	/**
	 * Screen to switch to at the start of the next paint; it is set only through setPendingScreen.
	 */
	private static int nextScreen = NULL;
	/**
	 * Screen shown before the current one; updateMenu reads it to decide whether to restart the
	 * menu music.
	 */
	private static int prevScreen = NULL;
	private static int event = NULL;

	/**
	 * Created in load step 0. randomRange needs it, so no group can spawn before that step has
	 * run.
	 */
	private static Random random;
	
	/**
	 * The controlled unit. Its values[0..3] hold carried item ids, values[4..7] their counts, and
	 * values[8] which kind of load is carried: 0 nothing, 1 dishes, 2 plates, 3 orders, 4 an item
	 * from a kind-6 entry.
	 */
	static Unit player;
	
	private static int gameTick;
	private static int levelLength;
	private static int levelWidth;
	private static Image backgroundImage;
	private static int[][] tileMap;
	static int mapWidth;
	static int[] mapRowOffsets;
	static int[] mapColumnOffsets;
	static int mapX;
	static int mapY;
	static int scrollX;
	static int bannerX;
	static int scrollDir;
	static int scrollSpeed;
	static short[][][] frameData;
	static byte[] tileFlags;
	static int[][] collisionRects;
	static int[][] hitRects;
	static int[][] spawnPoints;
	private static int spawnTimer;
	
    private static int[] actorOrder,
    actorDepth;
    
	static int chapter;
	private static int levelSpeed;
	private static int levelAcceleration;
	static int spawnsRemaining;
	private static int[] activeTypes;
	private static boolean[] activeFlags;
	static Unit[] actorsAll;
	static Unit[] allies;

	private static int activeActor;
	private static boolean bossActive;
	
	/**
	 * Waiting line of indices into groups, filled from slot 0 with -1 for empty slots. Its length
	 * is queueSize, which loadHeader caps at 2.
	 */
	static int[] queue;
	/**
	 * Queue slot that the queue entry (kind 4) picks next; advanceCursor keeps it on an occupied
	 * slot other than activeIndex where it can.
	 */
	static int cursor;
	/**
	 * Largest number of free seats at any table entry, refreshed by updateMaxFreeSeats. A group
	 * with more members than this cannot be picked from the queue.
	 */
	static int maxFreeSeats;
	static int cameraY;
	static int levelDistance;
	static int[][] pathPoints;
	private static int[][] pathStarts;
	private static int[][] pathEnds;
	private static int pathCount;
	static int[][] bulletData;
	private static Unit[] bullets;
	private static Unit[] enemyBullets;
	static Unit[] items;
	static Unit[] effects;
	static Unit[] obstacles;
	private static Unit[] decorations;
	private static int decorationCount;
	static Unit[] bosses;
	private static int bossIndex;
	private static int bossTimer;
	static int scoreValue;
	static int comboValue;
	static int furyValue;
	static int hpValue;
	static int lives;
	private static byte[] saveData;
	private static byte[] settingsData;
	private static int menuIndex;
	static int menuCount;
	private static int menuOffset;
	static int selectedCharacter;
	private static int talkIndex;
	static int talkCount;
	static int[] talkLines;
	
    private static int triggerCount;
    private static int[] triggers;
    
    private static boolean headerLoaded;

	private static byte[][] textData;
	private static short[][] textOffsets;
    
    static Sprite[] fonts;
    static int[] spriteIds;
    static Sprite[] uiSprites;
    private static Image[] images;
    private static int loadStep;
    private static int loadTotal;
    private static int loadTimer;
    private static int loadProgress;
    static int language;
    private static boolean soundEnabled;
    private static int optionIndex;
    private static int optionCount;
    private static byte[][] unlockData;
    private static byte[][] comboData;
    private static boolean[][] unlocked;
    private static int unlockCount;
    private static int[][] comboKeys = {{4096, 64, 4, 256, 1024}, {4096, 1024, 4, 16, 256}, {4096, 64, 16, 256, 1024}};
    private static int[] comboProgress = new int[3];
    private static boolean[] comboReady = new boolean[3];
    private static int comboTimer;
    private static int comboIndex;
    private static int comboLength;
    private static AnimatedSprite leftAnimatedSprite;
    private static AnimatedSprite rightAnimatedSprite;
    /**
     * drawCount is the number of units queued in drawList for the current frame; drawWorld resets
     * it before queuing.
     */
    private static int effectX,
    		effectY,
    		effectFrame,
    		effectTimer,
    		drawCount,
    		effectState;
    private static AnimatedSprite hitAnimatedSprite;
    static int[] particleX;
    static int[] particleY;
    static int[] particleVX;
    static int[] particleVY;
    static int[] particleLife;
    private static AnimatedSprite[] particleEffects;
    /**
     * speechX holds the screen x of the centre of the speech anchor; showSpeech and drawWorld both
     * update it.
     */
    private static int cameraMode,
    		cameraTimer,
    		speechX,
    		cameraTargetY,
    		cameraStep;
    private static int[][] cameraPath;
    private static int cameraPathIndex;
    private static int[][] shopItems;
    private static int[][] shopPrices;
    private static int[][][] storyFrames;
    private static int[][][] storyTexts;
    private static int[][][] creditsFrames;
    private static int[][][] creditsTexts;
    private static int storyIndex;
    private static int storyTimer;
    private static AnimatedSprite storyAnimatedSprite;
    
    private static int
    messageIndex = 0,
    messageTimer = 0,
    messageType = 0;
    
    private static int[][] menuButtons = {{10, 13}, {9, 22}, {7, 14}, {12, 23}, {11, 24}, {8, 15}};
    private static int[][] pauseButtons = {{6, 13}, {7, 14}, {12, 23}, {11, 24}, {8, 15}};
    private static int[][] optionButtons;
    private static int[][] confirmButtons;
    private static int[][] confirmButtonsAlt;
    private static int[][] languageButtons;
    private static int[][] dieButtons;
    private static int[][] finishButtons;
    private static int[][] loseButtons;
    private static int[][] logoLayout;
    private static Image logoImage;
    private static int logoTimer;
    private static int logoFrame;
    private static int[] loadQueue;
    private static int loadQueueCount;
    private static int loadQueueIndex;
    private static int loadDelay;
    private static boolean[] featureUnlocked;
    private static int[] featureLevels;
    private static boolean[] comboUnlocked;
    private static int[] comboLevels;
    private static int points;
    private static int frameCounter;
    private static int vibrationTimer;
    
	/**
	 * One MIDI Player per sound slot, indexed by sound number; a slot left null cannot play.
	 */
	private static Player[] soundPlayers;
	private static boolean soundLoaded;
	/**
	 * The only Player that may be started. Switching sound stops it and takes another one from
	 * soundPlayers.
	 */
	private static Player currentPlayer;
	/**
	 * Sound slot loaded into currentPlayer, or -1 when there is none.
	 */
	private static int currentSound;
	/**
	 * 0 nothing ready, 1 prefetched or stopped, 2 started, 3 stopped by hideNotify and waiting for
	 * resumePlayer.
	 */
	private static int soundState;
	private static boolean[] soundLooping;
	private static byte[] soundVolumes;
	private static int queuedSound;

	/**
	 * Fills the menu tables. In each row, column 0 is a text id and column 1 is the screen that
	 * row leads to. For pauseMenuItems, handleMenuInput also stores the row number in
	 * confirmAction, which screen 31 reads.
	 */
	static 
	{
		(new int[1][])[0] = new int[] { 22, 20 };
		pauseMenuItems = new int[][] { { 27, 3 }, { 28, 31 }, { 30, 31 }, { 38, 14 }, { 35, 23 }, { 29, 31 } };
		optionsMenuItems = new int[][] { { 16, 1 }, { 14, 0 } };
		pauseOptionsItems = new int[][] { { 33, 1 }, { 31, 0 } };
		final int[][] helpButtons = { { 17, 1 }, { 15, 0 }, { 18, 2 }, { 19, 3 } };
		settingsMenuItems = new int[][] { { 4, 25 }, { 3, 25 } };
		resetConfirmItems = new int[][] { { 45, 6 }, { 44, 11 } };
		menuConfirmItems = new int[][] { { 45, 6 }, { 44, 4 } };
		exitConfirmItems = new int[][] { { 45, 6 }, { 44, 0 } };
		// Each chapter row starts with the level-pack entry that holds that chapter's header. The
		// number of rows is the chapter count used by loading, menus and resetProgress.
		chapters = new int[][] { { 0, -1, 135, 56, -1 }, { 1, -1, 69, 81, -1 } };
		final int[][] mapPath = { { 115, 65, 107, 66, 101, 70, 95, 74, 89, 79 }, { 86, 86, 80, 83, 75, 78, 72, 71, 74, 65, 77, 60, 82, 54, 86, 49, 92, 45, 99, 44 }, { 107, 45, 114, 47, 120, 49, 126, 51, 133, 53, 137, 57, 143, 62, 146, 68, 147, 74, 145, 81, 141, 87, 135, 92, 130, 97 }, { 129, 103, 132, 109, 138, 114, 144, 115, 150, 113, 157, 112 }, { 164, 112, 169, 107, 172, 102 } };
		final int[] imageIds = { 39, 40, 42, 44, 41, 45, 46 };
		final int[] imageOrder = { 1, 0, 4, 5, 6, 3, 2 };
		frameCounter = 0;
		soundLoaded = false;
		currentSound = -1;
		soundState = 0;
		queuedSound = -1;
		final int[] characterChoices = { 0, 1 };
	}
	
	/**
	 * Turns a soft-key command into a full press and release within one call. The key bit goes
	 * into keysDown and keysUp, and lastKeyMask ends at -1, so paint never treats it as held. Any
	 * other command is ignored.
	 */
	public final void commandAction(Command c, Displayable d) {
	    if(c == null)
	      return;
		if (c == leftSoftCommand) {
			keysDown |=  keyCodeToMask(-6);
			lastKeyMask = keyCodeToMask(-6);
			keysUp |=  keyCodeToMask(-6);
			lastKeyMask = -1;
		} else if (c == rightSoftCommand) {
			keysDown |=  keyCodeToMask(-7);
			lastKeyMask = keyCodeToMask(-7);
			keysUp |=  keyCodeToMask(-7);
			lastKeyMask = -1;
		}		
		return;
	}
	
	/**
	 * Starts on screen 1 with event already EVENT_UPDATE, so the first paint runs screen 1's
	 * one-time set-up without an enter step.
	 */
	public GameCanvas() {
		screen = 1;

		event = EVENT_UPDATE;
		
		leftSoftCommand = new Command(" ", Command.BACK, 1);
		rightSoftCommand = new Command("  ", Command.SCREEN, 1);
		addCommand(leftSoftCommand);
		addCommand(rightSoftCommand);
		setCommandListener(this);
	}
	
	/**
	 * Returns one byte as 0..255 and counts it in chunkPos. An exception gives 0. At end of
	 * stream, read returns -1, which the mask turns into 255, so callers must stay within the
	 * entry size.
	 */
	private static int readByte() {
		try		
		{
			chunkPos++;
			return dataStream.read() & 0xff;
		}
		catch (final Exception ex)
		{
			return 0;
		}
	}
	
	// little-endian, unsigned
	private static int readUnsignedShort() {		
		// Java evaluates the left readByte first, which keeps the byte order: bytes 0x34 then 0x12
		// give 0x1234 (4660).
		return readByte() + (readByte() << 8);
	}
	
	// little-endian, sign-extended to 16 bits
	private static int readShort() {		
		// Shifting left 16 and then arithmetically right 16 copies bit 15 upward: bytes 0xFE, 0xFF
		// give 0xFFFE, which is returned as -2.
		return (readByte() | readByte() << 8) << 16 >> 16;
	}
	
	// Reads the ".fat" index: entry sizes, then the first entry of each chunk file.
	private static void loadArchive(final String archiveName) {
		
		GameCanvas.archiveName = archiveName;
		chunkPos = 0;
		GameCanvas.openResource(new StringBuffer().append(archiveName).append(".fat").toString());
		// Example: sizes 10, 20 and 30, then chunk count 2 with first-entry byte 2, give
		// entryOffsets {0, 10, 30, 60} and chunkStarts {0, 30, 60}, so entry 2 is byte 0 of chunk
		// file 1.
		int offs = 0;
		GameCanvas.entryOffsets = new int[(GameCanvas.chunkIndex = readByte()) + 1];
		for (int i = 0; i < GameCanvas.chunkIndex; ++i) {
			GameCanvas.entryOffsets[i] = offs;
			offs += readUnsignedShort();
		}
		GameCanvas.entryOffsets[GameCanvas.chunkIndex] = offs;
		GameCanvas.chunkStarts = new int[(GameCanvas.chunkIndex = readByte()) + 1];
		GameCanvas.chunkStarts[0] = 0;
		for (int i = 0; i < GameCanvas.chunkIndex - 1; ++i) {
			GameCanvas.chunkStarts[i + 1] = GameCanvas.entryOffsets[readByte()];
		}
		GameCanvas.chunkStarts[GameCanvas.chunkIndex] = offs;
		// No chunk number equals -1, so the next seekEntry always opens a chunk file first.
		GameCanvas.chunkIndex = -1;
	}
	
	/**
	 * After this call, openChunk does nothing until loadArchive runs again; every load step pairs
	 * the two calls around its reads.
	 */
	private static void unloadArchive() {			
		closeStream();
		GameCanvas.entryOffsets = null;
		GameCanvas.chunkStarts = null;
		GameCanvas.archiveName = null;
	}	
	
	private static void openResource(final String file) {
		// Paths are absolute inside the application JAR, so "sprite.0" becomes "/sprite.0". If an
		// exception occurs, dataStream stays null after the old stream has been closed.
		final String fullpath = new StringBuffer().append("/").append(file).toString();
		try
		{
			closeStream();
			GameCanvas.dataStream = fullpath.getClass().getResourceAsStream(fullpath);
		}
		catch (final Exception ex) {}
	}

	
	private static void closeStream() {
		try
		{
			if (GameCanvas.dataStream != null) {
				GameCanvas.dataStream.close();
				GameCanvas.dataStream = null;
				// A collection runs after each close, so every file switch also frees the old
				// stream's buffers.
				System.gc();
			}
		}
		catch (final Exception ex) {}
	}
	
	private static void openChunk(final int i) {
		if (GameCanvas.archiveName == null) {
			return;
		}
		// Chunk files are named base name, dot, chunk number, for example "level.1"; chunkIndex
		// records which one is open.
		GameCanvas.openResource(new StringBuffer().append(GameCanvas.archiveName).append(".").append(GameCanvas.chunkIndex = i).toString());
		chunkPos = 0;
	}
	
	private static void seekEntry(int i) {
		int offs;
		// The empty loop walks i up to the chunk whose range holds the entry's offset. It relies
		// on the last chunkStarts value being the total size, which stops it for any valid entry.
		// The parameter i is reused to hold the chunk number.
		for (offs = GameCanvas.entryOffsets[i], i = 0; offs >= GameCanvas.chunkStarts[i + 1]; ++i) {
		}
		if (i != GameCanvas.chunkIndex) {
			GameCanvas.openChunk(i);
		}
		// offs becomes the position inside the chunk. With chunkStarts {0, 30, 60}, entry offset
		// 40 lies in chunk 1 at byte 10.
		offs -= GameCanvas.chunkStarts[GameCanvas.chunkIndex];
		if (offs < chunkPos) {
			// streams cannot seek backwards, so reopen the chunk
			GameCanvas.openChunk(GameCanvas.chunkIndex);
		}
		// skipBytes ignores zero or negative counts, so landing exactly on chunkPos costs nothing.
		skipBytes(offs - chunkPos);
	}
	
	/**
	 * Skips by reading single bytes. chunkPos grows by n only when no exception is thrown.
	 */
	private static void skipBytes(final int n) {
		if (n <= 0) {
			return;
		}
		try
		{
			for (int i = 0; i < n; ++i) {
				GameCanvas.dataStream.read();
			}
			chunkPos += n;
		}
		catch (final Exception ex) {}
	}
	
	private static void readFully(final byte[] buffer) {

        try {
        	// One read may return fewer bytes than asked: read on until the buffer is full or the stream ends.
        	int done = 0, n;
        	while (done < buffer.length && (n = GameCanvas.dataStream.read(buffer, done, buffer.length - done)) > 0) {
        		done += n;
        	}
        	// chunkPos grows by what was actually read, so after a short read at end of stream the
        	// rest of the buffer stays zero and chunkPos still matches the stream.
        	chunkPos += done;
        }
		catch (Exception ex)
		{}
	}
	
	/**
	 * Seeks to entry i and returns a new array holding exactly its bytes, sized from the
	 * difference of neighbouring entryOffsets.
	 */
	private static byte[] readEntry(final int i) {
		seekEntry(i);
		final byte[] array = new byte[GameCanvas.entryOffsets[i + 1] - GameCanvas.entryOffsets[i]];
		readFully(array);
		return array;
	}
	
	/**
	 * Decodes entry i of the open pack with Image.createImage; the pack must be open and i a valid
	 * entry.
	 */
	private static Image loadImage(final int i) {
		final byte[] imageData = readEntry(i);
		final Image image = Image.createImage(imageData, 0, imageData.length);
		System.gc();
		return image;
	}
	
	/**
	 * Loads image entry index into images[index] only when that slot is empty, so the same number
	 * is both the pack entry and the cache slot. The "image" pack must be open.
	 */
	private static void cacheImage(final int index) {
		
		if (GameCanvas.images[index] == null) {
			GameCanvas.images[index] = loadImage(index);
		}
	
	}
	
	/**
	 * Replaces texts with entry i, which holds a 16-bit count and then, for each text, a length
	 * byte followed by that many bytes. A length of 0 leaves the slot null, and no text can exceed
	 * 255 bytes.
	 */
	private static void loadTexts(final int i, final int n, final int n2) {
		seekEntry(i);
		GameCanvas.texts = new byte[readUnsignedShort()][];
		for (int j = 0; j < GameCanvas.texts.length; ++j) {
			int len;
			if ((len = readByte()) != 0) {
				GameCanvas.texts[j] = new byte[len];
				readFully(GameCanvas.texts[j]);
			}
		}
	}
	
	/**
	 * Called on the platform's event thread; the bits are only collected here and reach the game
	 * at the next paint.
	 */
	protected final void keyPressed(final int keyCode) {		
		keysDown |= keyCodeToMask(keyCode);
		lastKeyMask = keyCodeToMask(keyCode);
	}
	
	/**
	 * Any release ends the held state, even when another key is still down.
	 */
	protected final void keyReleased(final int keyCode) {		
		keysUp |= keyCodeToMask(keyCode);
		lastKeyMask = -1;
	}
	
	/**
	 * Maps device key codes to one bit each. 48 to 57 are the digit keys 0 to 9 (bits 1 to 10), 35
	 * is # (bit 12) and 42 is * (bit 11). Several negative codes share bits with digits: -1 with
	 * 2, -2 with 8, -3 with 4, -4 with 6 and -5 with 5, so both sets steer alike. Unknown codes
	 * give 0.
	 */
	private static int keyCodeToMask(final int keyCode) {
		switch (keyCode) {
		case -6:	{ return 1 << 13; }
		case -7:	{ return 1 << 14; }
		case -5:	{ return 0x40; }
		case -1:	{ return 0x8; }
		case -4:	{ return 0x80; }
		case -2:	{ return 1 << 9; }
		case -3:	{ return 0x20; }
		case 48:	{ return 1 << 1; }
		case 49: 	{ return 1 << 2; }
		case 50: 	{ return 1 << 3; }
		case 51: 	{ return 1 << 4; }
		case 52: 	{ return 1 << 5; }
		case 53:	{ return 1 << 6; }
		case 54:	{ return 1 << 7; }
		case 55:	{ return 1 << 8; }
		case 56:	{ return 1 << 9; }
		case 57:	{ return 1 << 10; }
		case 35:	{ return 1 << 12; }
		case 42:	{ return 1 << 11; }
		}
		return 0;	
	}	
	
	/**
	 * Game loop on its own thread. It measures the time since the last pass, asks for a repaint,
	 * waits for paint to finish and holds each pass to at least 100 ms. When a screen sets screen
	 * to 0, the loop ends and the application is destroyed.
	 */
	public final void run() {

			lastFrameMillis  = System.currentTimeMillis();	
		
			clockTicks = 0;		
	
		paused = false;
		while (screen != 0) {			
		    frameCounter = (frameCounter > 10000) ? 0 : (frameCounter + 1);
			
			nowMillis = System.currentTimeMillis();
			final int elapsed = (int)(nowMillis - lastFrameMillis);
			
			frameTime = elapsed;	
					
			// milliseconds to 12-bit fixed-point seconds
			frameDelta = elapsed << 12;

			
			// Example: a 100 ms frame gives 409600 / 1000 = 409, the same step as
			// AnimatedSprite.defaultSpeed. Because every pass lasts at least 100 ms, frameDelta is
			// normally 409 or more.
			frameDelta = frameDelta / 1000;

			clockTicks += frameDelta;

			if (!paused) {
				try {
					repaint();
					
					// repaint only queues a paint, so the loop yields until paint has run and
					// cleared painting before starting the next pass.
					while (painting) {
						Thread.yield();		
					}
				} catch (final Exception e) {			
					e.printStackTrace();
				}
			}
			
			// Holds the loop to about ten passes per second; a slower paint simply makes the next
			// elapsed time larger.
			while (System.currentTimeMillis() - nowMillis < 100) {				
				Thread.yield();
			}

			Thread.yield();
			lastFrameMillis  = nowMillis;
		}
		
		GloftPUBM.instance.destroyApp(true);
		
	}
	
	/**
	 * Each paint is one game frame. It converts the collected key bits, applies a pending screen
	 * change, then runs updateState with the platform Graphics stored in the static graphics
	 * field. That field is cleared afterwards, so drawing is only valid inside paint.
	 */
	public final void paint(final Graphics graphics) {
		if (painting) {		
			return;
		}
		painting = true;				
		
  		// keys receives the new presses unless one of them is the key already held; in that case
  		// keys keeps the previous frame's value.
  		if ((heldKeys & keysDown) == 0) {
			keys = keysDown;
		}
		// A key held across more than one paint goes into heldKeys as the held mask. It clears
		// on release, when lastKeyMask becomes -1.
		if (lastKeyMask != -1) {
	  		// Example: a press sets lastKeyMask. The first paint raises keyRepeatCount to 1 and
	  		// leaves heldKeys 0, and the second raises it to 2 and sets heldKeys, so movement
	  		// starts on the second frame of a hold.
	  		if (++keyRepeatCount > 1) {
				heldKeys = lastKeyMask; 
	  		} else {
	  			heldKeys = 0;
	  		}
		} else {
  			keyRepeatCount = 0;	
  			heldKeys = 0;
  		}	 		
		keysDown = 0;
		keysUp = 0;
		
		// Screen change order: the old screen gets EVENT_LEAVE, then the new one gets
		// EVENT_ENTER, and regular updates run with EVENT_UPDATE.
		if (nextScreen != NULL) {
			event = EVENT_LEAVE;
			updateState();
			prevScreen = screen;
			screen = nextScreen;
			event = EVENT_ENTER;
			updateState();
			event = EVENT_UPDATE;
			nextScreen = NULL;
		}	
		
		GameCanvas.graphics = graphics;
		updateState();
		GameCanvas.graphics = null;
		painting = false;
	}
	
	/**
	 * Called when the canvas is shown again after hideNotify. An interrupted game (screen 3) is
	 * sent to the pause menu. Music on channel 1 resumes except on the pause, confirmation and
	 * paused-hint screens or when going to them, so an interrupted game does not resume music.
	 * needsFlush makes the screen redraw fully.
	 */
	public final void showNotify() {
		if (paused) {
			paused = false;
			if (screen == 3) {
				setPendingScreen(6, NULL);				
			}

	            if (screen != 34 && screen != 6
	                    && nextScreen != 6 && screen != 31
	                    && nextScreen != 31) {
				resumePlayer(1);
			}
		}
		needsFlush = true;
	}
	
	/**
	 * For each channel, when a player exists and the channel is switched off or playing,
	 * soundState becomes 3 so resumePlayer can restart it; the player is stopped only when the
	 * channel is on. On screens 26 and 31, cameraStep is cleared.
	 */
	public final void hideNotify() {
		paused = true;

		for (int i=0; i<2; i++) {
			if (currentPlayer != null && (!optionFlags[i] || isPlayerPlaying(i))) {
				soundState = 3;
					
				if (optionFlags[i]) {
					stopPlayer(i);
				}
			}
		}

			
		if (screen == 26 || screen == 31) {
			cameraStep = 0;
		}
	}

	/**
	 * Schedules nextScreen for the next paint and stores pendingScreen for a later
	 * applyPendingScreen. Both are overwritten, so the last call in a frame wins. needsFlush asks
	 * the new screen to redraw its layout.
	 */
	private static void setPendingScreen(final int nextScreen, final int pendingScreen) {
		needsFlush = true;
		GameCanvas.nextScreen = nextScreen;
		GameCanvas.pendingScreen = pendingScreen;
	}
	
	/**
	 * Used by loading and transit screens (7, 8 and 17) to go on to the screen chosen before them;
	 * pendingScreen is reset so it is applied only once.
	 */
	private static void applyPendingScreen() {
		if (pendingScreen != NULL) {
			setPendingScreen(pendingScreen, NULL);
			pendingScreen = NULL;
		}
	}		

	/**
	 * Square root in 12-bit fixed point. The input is scaled by 2^14, so the integer root carries
	 * 7 fraction bits, and >> 7 << 6 turns it into 12-bit form with the low 6 bits cleared.
	 * Example: n = 16384 (4.0) gives value 2^28 and root 16384, and 16384 >> 7 << 6 = 8192 (2.0).
	 * Negative input gives 0.
	 */
	static final int isqrt(final int n) {
	    if (n < 0) {
	        return 0;
	    }
	    final int value = n << 14;
	    int root = value;

	    // n must stay below 131072 (32.0) for the shift to fit; where the shifted value comes out
	    // negative, this throws.
	    if (value < 0) {
	        throw new IllegalArgumentException("wrong argument to sqrt");
	    }
	    // Newton iteration on the value scaled by 2^14
	    if (value != 0) {
	        int prev;
	        // Newton steps start from value itself and continue while each step makes root smaller
	        // and keeps it positive.
	        do {
	            prev = root;
	        } while ((root = root + value / prev >> 1) < prev && root > 0);
	    }
	    return root >> 7 << 6;
	}
	
	static final int min(final int a, final int b) {
		return (a < b)? a: b;
	}
	
	static final int max(final int a, final int b) {
		return (a > b)? a: b;
	}
	
	static final int abs(final int a) {
		return (a < 0)? -a: a;
	}
	
	/**
	 * If minimum exceeds maximum, the result is maximum.
	 */
	static final int clamp(final int a, final int minimum, final int maximum) {
		return min(max(a, minimum), maximum);
	}
	
	// Time (fixed point) until the moving point reaches the fixed collision radius around (bx, by), capped at maxTime + 1.
	static final int circleHit(final int ax, final int ay, final int vx, final int vy, final int maxTime, final int bx, final int by, final int br) {
		// Solves |p + v t|^2 = r^2 as a t^2 + b t + c = 0 in 12-bit fixed point, with p the offset
		// from (bx, by); the squared-radius term in c is the constant 782.
		final int x = ax - bx;
		final int y = ay - by;
		final int a = (vx * vx >> 12) + (vy * vy >> 12);
		final int b = (vx * x >> 12) + (vy * y >> 12) << 1;
		final int D = (b * b >> 12) - (a * ((x * x >> 12) + (y * y >> 12) - 782) >> 12 << 2);
		// Without motion (a is 0) the distance never changes, so there is no hit either.
		if (D < 0 || a == 0) {
			return maxTime + 1;
		}
		
		final int sqrtD = isqrt(D);
		final int twoA = a << 1;
		// A negative root means a crossing in the past, so it is replaced by maxTime + 1. The
		// smaller remaining root, capped at maxTime + 1, is returned.
		int dt = (-b + sqrtD << 12) / twoA;
		int dt2 = (-b - sqrtD << 12) / twoA;
		if (dt < 0) {
			dt = maxTime + 1;
		}
		if (dt2 < 0 ) {
			dt2 = maxTime + 1;
		}
		return min(min(dt, dt2), maxTime + 1);
	}
	
	/**
	 * Returns a value from min up to max - 1, because the remainder of max - min never reaches it;
	 * callers pass max + 1 to include max, as the spawn timer does. Example: randomRange(8192,
	 * 24576) gives 8192 to 24575. Equal bounds return that bound.
	 */
	static final int randomRange(final int min, final int max) {
	    if(min == max)
	      return max;
		int rand = random.nextInt();
		if(rand < 0)
		  rand = -rand;
		return min + rand % (max - min);
	}
	
    /**
     * Reads a level header from the open "level" pack and returns the entry that holds its group
     * types, which load step 24 then passes to loadGroupTypes. It sets the queue size, the spawn
     * delay range, the gold goal, the preparation time per member, the list of group types to
     * spawn and the trigger table.
     */
    private static int loadHeader(final int i) {
        levelLoaded = true;
        // Fields must be read in this order, because the stream only moves forward. A queue size
        // above 2 is clamped to 2.
        seekEntry(i);
        final int typesEntry = readByte();
        if ((queueSize = readByte()) > 2) {
            queueSize = 2;
        }
        // Whole seconds become fixed point: (b * 1000 << 12) / 1000 equals b << 12, so 3 gives
        // 12288.
        spawnDelayMin = (readByte() * 1000 << 12) / 1000;
        spawnDelayMax = (readByte() * 1000 << 12) / 1000;
        goal = readUnsignedShort(); 
        // Milliseconds become fixed point: 2000 gives 8192, two seconds.
        prepTime = (readUnsignedShort() << 12) / 1000;
        // spawnsRemaining doubles here as the length of the spawn list; initLevel later resets it
        // from spawnTypes.length.
        spawnTypes = new int[spawnsRemaining = readByte()]; 
        spawnUsed = new boolean[spawnsRemaining]; 
        for (int j = 0; j < spawnsRemaining; j++) {
            spawnTypes[j] = readByte();
        }
        // dataD is replaced only when the count is positive; with zero, the previous array
        // stays.
        if ((triggerCount = readByte()) > 0) {
            // four values per trigger: two bytes, then two shorts
            dataD = new int[triggerCount << 2]; 
            for (int j = 0; j < triggerCount; j++) {
                dataD[j << 2] = readByte(); 
                dataD[(j << 2) + 1] = readByte();
                dataD[(j << 2) + 2] = readUnsignedShort();
                dataD[(j << 2) + 3] = readUnsignedShort();
            }
        }
        return typesEntry;
    }

	private static int imageSet;

	private static int[][] regions;

	static int currentRegion;

	static int[] edgeStart;
	static int[] edgeData;

	static int slideX;

	static int cellCols;
	static int cellRows;
	static short[][][] cellIndex;

	static byte[] entryTypes;
	static int[][] entryBounds;

	static int[][] entryPos;
	static int[][] entryData;

	private static int[] spawnX;
	private static int[] spawnY;

	static int queueSize;

	private static int[] animIds;

	static Unit[] customers;
	static Unit[] groups;

	static int[][] groupTypes;
	private static int[][] likedTypes;
	private static int[][] dislikedTypes;
	private static int drinkSprite;

	static int[][] orderTypes;

	private static Unit[] actors;

	private static Unit[] animatedProps;

	static Unit[] counters;
	static Unit[] sinks;
	static Unit[] kitchens;
	private static Unit[] drawList;
	static Unit[] plates;

	private static int worldWidth;
	private static int mapHeight;
	private static int staticActorCount;

	static int flagMask;

	static int[] seatingModifiers;

	static Sprite[] sprites;

	/**
	 * Reads the level layout entry from the open "level" pack and keeps only items whose kind byte
	 * is switched on in enabled. Dropped items are still consumed, either into locals or by
	 * skipBytes of their exact size, so the stream stays aligned. It fills spawn points, regions,
	 * the entry tables, static and animated props and the collision outlines, allocates the unit
	 * pools and requests every sprite the level uses.
	 */
	private static void loadLevel(int entry, int[] enabled)
	{
		seekEntry(entry);

		int pending = 0;
		// flagMask starts from a base value, and each following 16-bit mask is ORed in when
		// enabled holds a positive value at the same position. Kept sprite lists and group bonuses
		// are tested against the result.
		flagMask = readUnsignedShort();

		int maskCount = readByte();
		for (int k = 0; k < maskCount; k++)
		{
			int val = readUnsignedShort();
			if (enabled != null && enabled.length > k && enabled[k] > 0)
				flagMask |= val;
		}
		imageSet = readByte();
		// Spawn points, like all positions read here, are stored in pixels and scaled by (v << 12)
		// / 8 into world units, 4096 per 8 pixels, so pixel 16 becomes 8192. The trailing byte of
		// each point is read and dropped.
		spawnX = new int[readByte()];
		spawnY = new int[spawnX.length];
		for (int k = 0; k < spawnX.length; k++)
		{
			spawnX[k] = (readUnsignedShort() << 12) / 8;
			spawnY[k] = (readUnsignedShort() << 12) / 8;
			readByte();
		}
		// Regions are rectangles of x, y, width and height in world units; findRegion picks one by
		// containment.
		regions = new int[readByte()][4];
		for (int k = 0; k < regions.length; k++)
		{
			regions[k][0] = (readUnsignedShort() << 12) / 8;
			regions[k][1] = (readUnsignedShort() << 12) / 8;
			regions[k][2] = (readUnsignedShort() << 12) / 8;
			regions[k][3] = (readUnsignedShort() << 12) / 8;
		}
		int listECount = 0;
		int listGCount = 0;
		int listFCount = 0;
		int nodeTotal = 0;
		int chunkTotal = 0;
		// Section templates hold up to 4 nodes each in a 20-int row (count, x, y, two per-node
		// bytes, three tail bytes) plus outline lists. Placed kind-0 entries copy them, shifted by
		// their own offset.
		int[][] sectionNodes = new int[readByte()][20];
		int[][] sectionPoints = new int[sectionNodes.length][];
		int[][] sectionPaths = new int[sectionNodes.length][];
		for (int s1 = 0; s1 < sectionNodes.length; s1++)
		{
			int[] section = sectionNodes[s1];
			int nodeCount = readByte();
			section[0] = nodeCount;
			for (int n1 = 0; n1 < nodeCount; n1++)
			{
				section[1 + n1] = readShort();
				section[5 + n1] = readShort();
				section[9 + n1] = readByte();
				// The fourth per-node value is cast to byte so it keeps its sign.
				section[13 + n1] = (byte) readByte();
			}
			section[17] = readByte();
			section[18] = readByte();
			section[19] = readByte();
			// sectionPoints holds, per outline, the index where its points start in sectionPaths;
			// each point takes 4 ints (x, y and two further shorts). The second count byte gives
			// the total number of points for the allocation.
			sectionPoints[s1] = new int[readByte()];
			sectionPaths[s1] = new int[readByte() << 2];
			int p1 = 0;
			for (int q1 = 0; q1 < sectionPoints[s1].length; q1++)
			{
				sectionPoints[s1][q1] = p1;
				int pathCount = readByte();
				for (int r1 = 0; r1 < pathCount; r1++)
				{
					sectionPaths[s1][p1] = readShort();
					sectionPaths[s1][p1 + 1] = readShort();
					sectionPaths[s1][p1 + 2] = readShort();
					sectionPaths[s1][p1 + 3] = readShort();
					p1 += 4;
				}
			}
		}
		// Entries are stored twice over: first every kind byte, used only to count the kept ones,
		// then each entry again with its kind byte and data. A negative kind, a kind beyond
		// enabled, or a null enabled keeps the entry.
		int entryCount = readByte();
		int enabledCount = 0;
		boolean[] entryEnabled = new boolean[entryCount];
		for (int e = 0; e < entryCount; e++)
		{
			byte kind = (byte) readByte();
			boolean enabledFlag = true;
			if (kind >= 0 && enabled != null && kind < enabled.length)
				enabledFlag = enabled[kind] > 0;
			entryEnabled[e] = enabledFlag;
			if (enabledFlag)
				enabledCount++;
		}
		entryTypes = new byte[enabledCount];
		entryBounds = new int[enabledCount][4];
		entryPos = new int[enabledCount][2];
		entryData = new int[enabledCount][];
		int sectionCount = 0;
		int seatTotal = 0;
		// links[i] holds a placed section's dx, dy and template index for kept entry i; [2] stays
		// -1 when the entry is not a placed section. The outline pass at the end reads it.
		int[][] links = new int[enabledCount][3];
		int enabledIndex = 0;
		for (int e = 0; e < entryCount; e++)
		{
			byte kind = (byte) readByte();
			if (entryEnabled[e])
			{
				links[enabledIndex][2] = -1;
				entryTypes[enabledIndex] = kind;
				entryBounds[enabledIndex][0] = (readUnsignedShort() << 12) / 8;
				entryBounds[enabledIndex][1] = (readUnsignedShort() << 12) / 8;
				entryBounds[enabledIndex][2] = (readUnsignedShort() << 12) / 8;
				entryBounds[enabledIndex][3] = (readUnsignedShort() << 12) / 8;
				entryPos[enabledIndex][0] = readUnsignedShort();
				entryPos[enabledIndex][1] = readUnsignedShort();
			}
			else
			{
				// A dropped entry still has its 12 bytes of bounds and position skipped, so its
				// kind-specific data follows as usual.
				skipBytes(12);
			}
			switch (kind)
			{
				case 0:
				{
					// A placed section stores its offset and template index, then a list of 3-byte
					// sprite records, each a 16-bit flag mask and one byte.
					int dx = readUnsignedShort();
					int dy = readUnsignedShort();
					int sourceIndex = readByte();
					if (!entryEnabled[e])
					{
						skipBytes(readByte() * 3);
						break;
					}
					links[enabledIndex][0] = dx;
					links[enabledIndex][1] = dy;
					links[enabledIndex][2] = sourceIndex;
					// Layout: [0] node count (at most 4), [1..4] x, [5..8] y, [9..16] per-node
					// bytes, [25..26] offset, [27..29] section tail bytes, [30] first index into
					// plates, [32] kept sprite count, [33..36] flag bits, [37..40] sprite bytes.
					int[] node = new int[41];
					node[0] = sectionNodes[sourceIndex][0];
					for (int m1 = 0; m1 < node[0]; m1++)
					{
						node[1 + m1] = sectionNodes[sourceIndex][1 + m1] + dx;
						node[5 + m1] = sectionNodes[sourceIndex][5 + m1] + dy;
						node[9 + m1] = sectionNodes[sourceIndex][9 + m1];
						node[13 + m1] = sectionNodes[sourceIndex][13 + m1];
					}
					node[25] = dx;
					node[26] = dy;
					node[27] = sectionNodes[sourceIndex][17];
					node[28] = sectionNodes[sourceIndex][18];
					node[29] = sectionNodes[sourceIndex][19];
					node[30] = seatTotal;

					// Only sprites whose flag bits match the active mask are kept
					int spriteCount = readByte();
					int usedCount = 0;
					for (int u1 = 0; u1 < spriteCount; u1++)
					{
						int flagBits = readUnsignedShort();
						if ((flagBits & flagMask) != 0)
						{
							node[33 + usedCount] = flagBits;
							node[37 + usedCount] = readByte();
							usedCount++;
						}
						else
						{
							skipBytes(1);
						}
					}
					node[32] = usedCount;
					seatTotal += node[0];
					entryData[enabledIndex] = node;
					requestSprite(entryData[enabledIndex][27], -1, true);
					sectionCount++;
					// nodeTotal counts the points and chunkTotal the outlines that the edge arrays
					// must hold.
					nodeTotal += sectionPaths[sourceIndex].length >> 2;
					chunkTotal += sectionPoints[sourceIndex].length;
					break;
				}

				case 1:
					if (entryEnabled[e])
					{
						int[] one = new int[1];
						one[0] = listECount;
						entryData[enabledIndex] = one;
						listECount++;
					}
					break;

				case 2:
				{
					int pairCount = readByte();
					// The byte is an index into the raw entry list. Subtracting the dropped
					// entries before it turns it into an index among kept entries. Example: raw
					// index 5 with entries 1 and 3 dropped gives 3. initLevel reads the linked
					// counter entry through it.
					if (entryEnabled[e])
					{
						int limit = pairCount;
						for (int j = 0; j < limit; j++)
							if (!entryEnabled[j])
								pairCount--;
						int[] pair = new int[2];
						pair[0] = listGCount;
						pair[1] = pairCount;
						entryData[enabledIndex] = pair;
						listGCount++;
					}
					break;
				}

				case 3:
					if (entryEnabled[e])
					{
						int[] three = new int[1];
						three[0] = listFCount;
						entryData[enabledIndex] = three;
						listFCount++;
					}
					break;

				case 4:
				{
					// Kind 4 holds a signed step in pixels that layoutQueue uses to space queued
					// groups.
					byte fieldA = (byte) readByte();
					byte fieldB = (byte) readByte();
					if (entryEnabled[e])
					{
						entryData[enabledIndex] = new int[2];
						entryData[enabledIndex][0] = fieldA;
						entryData[enabledIndex][1] = fieldB;
					}
					break;
				}

				case 5:
				{
					// Kind 5: the first byte is remapped like kind 2 and names another entry, and
					// the two shorts become a world position. The door action moves the player to
					// the position stored in the entry that this index names.
					int pairCount = readByte();
					int valueA = readUnsignedShort();
					int valueB = readUnsignedShort();
					if (entryEnabled[e])
					{
						int limit = pairCount;
						for (int j = 0; j < limit; j++)
							if (!entryEnabled[j])
								pairCount--;
						entryData[enabledIndex] = new int[3];
						entryData[enabledIndex][0] = pairCount;
						entryData[enabledIndex][1] = (valueA << 12) / 8;
						entryData[enabledIndex][2] = (valueB << 12) / 8;
					}
					break;
				}

				// Kind 6 holds five bytes: [0] and [4] are sprite numbers, and [1..3] are frames
				// that drawWorld picks from.
				case 6:
					if (!entryEnabled[e])
					{
						skipBytes(5);
						break;
					}
					entryData[enabledIndex] = new int[5];
					entryData[enabledIndex][0] = readByte();
					entryData[enabledIndex][1] = readByte();
					entryData[enabledIndex][2] = readByte();
					entryData[enabledIndex][3] = readByte();
					entryData[enabledIndex][4] = readByte();
					requestSprite(entryData[enabledIndex][0], -1, true);
					requestSprite(entryData[enabledIndex][4], -1, true);
					break;

				default:
					break;
			}
			if (entryEnabled[e])
				enabledIndex++;
		}
		int propCount = readByte();
		int enabledCount2 = 0;
		boolean[] secondEnabled = new boolean[propCount];
		for (int e = 0; e < propCount; e++)
		{
			byte kind = (byte) readByte();
			boolean enabledFlag = true;
			if (kind >= 0 && enabled != null && kind < enabled.length)
				enabledFlag = enabled[kind] > 0;
			secondEnabled[e] = enabledFlag;
			if (enabledFlag)
				enabledCount2++;
		}
		// The actors array holds one slot per placed section first, then the kept props, so
		// listHBase slots come before the props.
		int listHBase = sectionCount;
		actors = new Unit[enabledCount2 + listHBase];
		for (int e = 0; e < enabledCount2 + listHBase; e++)
		{
			// Links in values[9..11] start at -1, so linkNeighbors and activateLinked see no links
			// until they are filled.
			actors[e] = new Unit(7, 12, 0);
			for (int q = 0; q < 3; q++)
				actors[e].values[9 + q] = -1;
		}
		// Placed sections fill the leading actor slots; staticActorCount records how many, and
		// computeActorBounds recomputes values[6] only for those.
		int eIndex = -1;
		int eFill = 0;
		while ((eIndex = findNextOfType(0, eIndex + 1)) != -1)
		{
			Unit unit = actors[eFill];
			int[] node = entryData[eIndex];
			unit.values[4] = node[25];
			unit.values[5] = node[26];
			unit.values[6] = 0;
			unit.values[7] = node[27];
			unit.values[8] = node[28];
			eFill++;
		}
		staticActorCount = eFill;
		for (int e = 0; e < propCount; e++)
		{
			if (secondEnabled[e])
			{
				Unit unit = actors[eFill];
				// Props read x, y and a third 16-bit value into values[4..6], then a sprite and a
				// frame; unlike placed sections, their values[6] is not recomputed by
				// computeActorBounds.
				unit.values[4] = readUnsignedShort();
				unit.values[5] = readUnsignedShort();
				unit.values[6] = readUnsignedShort();
				unit.values[7] = readByte();
				unit.values[8] = readByte();
				requestSprite(unit.values[7], -1, true);
				eFill++;
			}
			else
			{
				skipBytes(8);
			}
		}
		int spriteCount2 = readByte();
		int enabledCount3 = 0;
		boolean[] thirdEnabled = new boolean[spriteCount2];
		for (int e = 0; e < spriteCount2; e++)
		{
			byte kind = (byte) readByte();
			boolean enabledFlag = true;
			if (kind >= 0 && enabled != null && kind < enabled.length)
				enabledFlag = enabled[kind] > 0;
			thirdEnabled[e] = enabledFlag;
			if (enabledFlag)
				enabledCount3++;
		}
		int fIndex = 0;
		animatedProps = new Unit[enabledCount3];
		for (int e = 0; e < spriteCount2; e++)
		{
			if (thirdEnabled[e])
			{
				// Animated props store x, y, a signed short, the sprite in values[4], the
				// animation in values[3], a signed byte in values[5] passed to play, and a wait in
				// whole seconds turned into fixed point in values[6].
				animatedProps[fIndex] = new Unit(8, 8, 1);
				animatedProps[fIndex].values[0] = readUnsignedShort();
				animatedProps[fIndex].values[1] = readUnsignedShort();
				animatedProps[fIndex].values[2] = readShort();
				animatedProps[fIndex].values[4] = readByte();
				animatedProps[fIndex].values[3] = readByte();
				animatedProps[fIndex].values[5] = (byte) readByte();
				animatedProps[fIndex].values[6] = ((readByte() * 1000) << 12) / 1000;
				requestSprite(animatedProps[fIndex].values[4], -1, true);
				fIndex++;
			}
			else
			{
				skipBytes(10);
			}
		}
		// Free-standing outlines are read first and placed sections' outlines are appended after
		// them, so edgeStart gets one start per outline followed by the final total.
		int extraNodes = readByte();
		int extraPaths = readByte();
		int pointCursor = 0;
		int nodeLimit = chunkTotal + extraNodes;
		int pathLimit = nodeTotal + extraPaths;
		edgeStart = new int[nodeLimit + 1];
		edgeData = new int[pathLimit << 2];
		for (int e = 0; e < extraNodes; e++)
		{
			int pathCountX = readByte();
			edgeStart[e] = pointCursor;
			for (int j = 0; j < pathCountX; j++)
			{
				int px = readShort();
				int py = readShort();
				// Outline points are converted from pixels to world units; the two further shorts
				// are kept as read.
				edgeData[pointCursor << 2] = (px << 12) / 8;
				edgeData[(pointCursor << 2) + 1] = (py << 12) / 8;
				edgeData[(pointCursor << 2) + 2] = readShort();
				edgeData[(pointCursor << 2) + 3] = readShort();
				pointCursor++;
			}
		}
		// Append the outlines of placed sections, shifted by their offsets
		for (int e = 0; e < links.length; e++)
		{
			if (links[e][2] >= 0)
			{
				for (int j = 0; j < sectionPoints[links[e][2]].length; j++)
				{
					edgeStart[extraNodes] = pointCursor;
					// Outline j's points run up to the next outline's start, the last one's to the end.
					int outlineEnd = j + 1 < sectionPoints[links[e][2]].length ? sectionPoints[links[e][2]][j + 1] : sectionPaths[links[e][2]].length;
					for (int q = sectionPoints[links[e][2]][j]; q < outlineEnd; q += 4)
					{
						int ox = links[e][0] + sectionPaths[links[e][2]][q];
						int oy = links[e][1] + sectionPaths[links[e][2]][q + 1];
						edgeData[pointCursor << 2] = (ox << 12) / 8;
						edgeData[(pointCursor << 2) + 1] = (oy << 12) / 8;
						edgeData[(pointCursor << 2) + 2] = sectionPaths[links[e][2]][q + 2];
						edgeData[(pointCursor << 2) + 3] = sectionPaths[links[e][2]][q + 3];
						pointCursor++;
					}
					extraNodes++;
				}
			}
		}
		// The closing start lets buildCellGrid find where the last outline ends.
		edgeStart[extraNodes] = pointCursor;
		// One plate unit per seat of every placed section; an entry's seats begin at its node[30].
		plates = new Unit[seatTotal];
		for (int e = 0; e < seatTotal; e++)
			plates[e] = new Unit(3, 5, 1);
		// Ten groups, each owning four customer units; with 40 customers, customer e belongs to
		// group e / 4.
		groups = new Unit[10];
		for (int e = 0; e < 10; e++)
		{
			groups[e] = new Unit(1, 14, 2);
			groups[e].values[0] = e;
			// e * 4 is the index of the first of the four units in customers whose values[0] is e.
			groups[e].values[7] = e << 2;
		}
		customers = new Unit[40];
		for (int e = 0; e < 40; e++)
		{
			customers[e] = new Unit(2, 4, 1);
			customers[e].values[0] = e / 4;
		}
		// queueSize comes from loadHeader, so the header must be read before this entry.
		queue = new int[queueSize];
		drawList = new Unit[40];
		counters = new Unit[listECount];
		for (int e = 0; e < listECount; e++)
			counters[e] = new Unit(4, 20, 1);
		sinks = new Unit[listFCount];
		for (int e = 0; e < listFCount; e++)
			sinks[e] = new Unit(5, 11, 1);
		kitchens = new Unit[listGCount];
		for (int e = 0; e < listGCount; e++)
			kitchens[e] = new Unit(6, 34, 1);
		seatingModifiers = new int[5];
		System.gc();
	}

	/**
	 * getBounds writes each actor's frame box at its position into values[0..3] as left, top,
	 * right and bottom; sprite 22 is raised by 2. For placed sections, values[6] becomes the
	 * distance from y down to the bottom of the box, which linkNeighbors uses as reach. Sprites
	 * must already be loaded, which load step 23 ensures by running after the sprite steps.
	 */
	private static void computeActorBounds()
	{
		int length = actors.length;
		for (int e = 0; e < length; e++)
		{
			Unit unit = actors[e];
			sprites[unit.values[7]].getBounds(unit.values, unit.values[8], unit.values[4], unit.values[5], 0);
			if (unit.values[7] == 22)
				unit.values[1] -= (2);
			if (e < staticActorCount)
				unit.values[6] = unit.values[3] - unit.values[5];
		}
	}

	/**
	 * For each actor, records up to three other actors that Unit.overlaps reports against its box,
	 * using y plus values[6] as depth. activateLinked follows these links when drawing.
	 */
	private static void linkNeighbors()
	{
		int length = actors.length;
		for (int e = 0; e < length; e++)
		{
			int found = 0;
			int[] own = actors[e].values;
			int reach = actors[e].values[5] + actors[e].values[6];
			for (int j = 0; j < length; j++)
			{
				if (e != j)
				{
					if (found == 3)
						break;
					if (actors[j].overlaps(reach, own))
					{
						actors[e].values[9 + found] = j;
						found++;
					}
				}
			}
		}
	}

	/**
	 * Builds a grid of 4096-unit cells (8 pixels) listing which outline segments cross each cell's
	 * box. The first index comes from a segment's x, bounded by cellCols - 1, where cellCols is
	 * derived from mapHeight; the second comes from y, bounded by cellRows - 1 from worldWidth.
	 * Each cell starts with 4 slots of -1 and grows by 2 when full.
	 */
	private static void buildCellGrid()
	{
		cellCols = (mapHeight >> 12) + 1;
		cellRows = (worldWidth >> 12) + 1;
		cellIndex = new short[cellCols][cellRows][4];
		for (int c = 0; c < cellCols; c++)
			for (int r = 0; r < cellRows; r++)
				for (int k = 0; k < 4; k++)
					cellIndex[c][r][k] = -1;

		int segCount = edgeData.length >> 2;
		int segPos = 0;
		for (int k = 0; k < segCount; k++)
		{
			int nextPos;
			// Each point joins the next one. At an outline's last point, nextPos would equal the
			// next outline's start, so it wraps to this outline's first point. Example: an outline
			// of points 0, 1 and 2 gives segments 0-1, 1-2 and 2-0.
			if ((nextPos = k + 1) == edgeStart[segPos + 1])
			{
				nextPos = edgeStart[segPos];
				segPos++;
			}
			int ax = edgeData[k << 2];
			int ay = edgeData[(k << 2) + 1];
			int bx = edgeData[nextPos << 2];
			int by = edgeData[(nextPos << 2) + 1];
			int minCol, maxCol;
			if (ax < bx)
			{
				minCol = ax >> 12;
				maxCol = bx >> 12;
			}
			else
			{
				minCol = bx >> 12;
				maxCol = ax >> 12;
			}
			int minRow, maxRow;
			if (ay < by)
			{
				minRow = ay >> 12;
				maxRow = by >> 12;
			}
			else
			{
				minRow = by >> 12;
				maxRow = ay >> 12;
			}
			// Segments partly outside the grid are clipped to it; a segment wholly outside gives
			// an empty range and is not stored.
			int colFrom = max(0, minCol);
			int colTo = min(cellCols - 1, maxCol);
			int rowFrom = max(0, minRow);
			int rowTo = min(cellRows - 1, maxRow);
			for (int c = colFrom; c <= colTo; c++)
			{
				for (int r = rowFrom; r <= rowTo; r++)
				{
					int slot = 0;
					int length = cellIndex[c][r].length;
					// The first -1 slot is free; filled slots stay packed at the front.
					for (; slot < length && cellIndex[c][r][slot] != -1; slot++)
					{
						;
					}
					// Grow the cell's slot list when it is full
					if ((slot) >= length)
					{
						short[] old = cellIndex[c][r];
						cellIndex[c][r] = new short[length + 2];
						System.arraycopy(old, 0, cellIndex[c][r], 0, length);
						for (int x = length; x < length + 2; x++)
							cellIndex[c][r][x] = -1;
					}
					// Segment stored as start index in the low byte, end index above it
					cellIndex[c][r][slot] = (short) (k | (nextPos << 8));
				}
			}
		}
		System.gc();
	}

	/**
	 * Reads one record per group type. Types named in the spawn list are parsed into groupTypes,
	 * likedTypes and dislikedTypes, and the sprites they use are requested; the other records are
	 * skipped and their rows stay null. A row holds a text id at [4], the member count (up to 4)
	 * at [5], member sprite numbers at [6..9] and palettes at [10..13], three fixed-point times at
	 * [14..16], the dish at [17], a taste mask at [18], a bonus mask at [19] and payouts for
	 * happiness 0 to 9 at [20..29].
	 */
	private static void loadGroupTypes(int entry)
	{
		seekEntry(entry);
		groupTypes = new int[readByte()][];
		likedTypes = new int[groupTypes.length][];
		dislikedTypes = new int[groupTypes.length][];
		for (int m = 0; m < groupTypes.length; m++)
		{
			int used = 0;
			// Only the group types among the first spawnsRemaining spawnTypes are parsed; the rest are
			// skipped by size.
			for (int j = 0; j < spawnsRemaining; j++)
				if (spawnTypes[j] == m)
					used = 1;

			if (used != 0)
			{
				int[] monster = new int[30];
				monster[4] = readShort();
				monster[5] = readByte();
				for (int j = 0; j < monster[5]; j++)
				{
					int actionId = readByte();
					readByte();
					int special = 0;
					int mode = 0;
					// Sprites 6, 7, 10 and 11 get mode 1 and the rest mode 0. requestSprite marks
					// only that frame bit, and the spawn code later uses the same value as the
					// member's palette.
					if (actionId == 6 || actionId == 7 || actionId == 10 || actionId == 11)
						mode = 1;
					monster[6 + j] = actionId;
					monster[10 + j] = mode;
					requestSprite(actionId, mode, true);
				}
				requestSprite(15, 0, true);
				requestSprite(14, 0, true);
				monster[14] = ((readByte() * 1000) << 12) / 1000;
				monster[15] = ((readByte() * 1000) << 12) / 1000;
				monster[16] = ((readByte() * 1000) << 12) / 1000;
				monster[17] = readByte();
				monster[18] = readUnsignedShort();
				monster[19] = readUnsignedShort();
				groupTypes[m] = monster;
				int[] allowed = new int[readByte()];
				for (int j = 0; j < allowed.length; j++)
					allowed[j] = readByte();
				likedTypes[m] = allowed;
				int[] blocked = new int[readByte()];
				for (int j = 0; j < blocked.length; j++)
					blocked[j] = readByte();
				dislikedTypes[m] = blocked;
				for (int j = 0; j < 10; j++)
					groupTypes[m][20 + j] = readShort();
			}
			else
			{
				// The skipped sizes match the parsed layout: a 2-byte short, 2 bytes per member, 8
				// bytes of times, dish and masks, the two type lists, and 20 bytes of payouts.
				skipBytes(2);
				skipBytes(readByte() << 1);
				skipBytes(8);
				skipBytes(readByte());
				skipBytes(readByte());
				skipBytes(20);
			}
		}
	}

	/**
	 * Reads the dish table from entry 17: first the sprite used for dishes, counters and sinks,
	 * then 9 bytes per dish stored in a shuffled order. [1] and [3] are the served animations for
	 * normal and mirrored seats, and [4] and [5] the emptied ones; [1] also selects the order
	 * popup icon.
	 */
	private static void loadOrderTypes(int entry)
	{
		seekEntry(17);
		requestSprite(drinkSprite = readByte(), -1, true);
		orderTypes = new int[readByte()][];
		for (int s = 0; s < orderTypes.length; s++)
		{
			int[] spawn = new int[9];
			spawn[6] = readByte();
			spawn[7] = readByte();
			spawn[0] = readByte();
			spawn[1] = readByte();
			spawn[4] = readByte();
			spawn[2] = readByte();
			spawn[3] = readByte();
			spawn[5] = readByte();
			spawn[8] = readByte();
			orderTypes[s] = spawn;
		}
	}
    private static int gold;
    static int slideY;
    static int hitX, hitY;
    static int animCount;
    static int comboCount;

    private static int startSlot;
    private static boolean[] pathVisited;
    static int activeIndex;

    static int cameraX;
    static int cameraX2;
    static int cameraY2;

    static int endGameTimer;
    private static int startGlasses;
    static int glassCount;
    private static int paletteColumn;
    static int complimentaryCount;

    private static byte[][] bytesP;

    /**
     * Puts the loaded level into its starting state. The player is placed at the chosen spawn
     * point facing left with the camera on it, customers are hidden, groups are freed, the queue
     * is emptied, counters, sinks and kitchens are cleared, and seats and plates are reset from
     * the table entries. It also restarts a level from the results and confirmation screens, so it
     * only resets state and allocates nothing.
     */
    private static void initLevel() {
        cameraX = 0;
        cameraY = 0;
        cameraX2 = 0;
        cameraY2 = 0;
        player.posX = spawnX[startSlot];
        player.posY = spawnY[startSlot];
        player.kind = 0;
        player.dirX = -4096;
        player.dirY = 0;
        player.moveSpeed = 0;
        player.values[8] = 0;
        player.carryCount = 0;
        player.actionType = -1;
        player.actionGroup = -1;
        player.actionZone = -1;
        updateCurrentRegion();
        // Places the player 64 pixels (32768 units) from the camera's left edge; updateCamera then
        // clamps the camera to the region.
        cameraX = player.posX - 32768;
        cameraY = 0;
        cameraX2 = cameraX << 3 >> 12;
        cameraY2 = cameraY << 3 >> 12;
        updateCamera();
        player.updateAnimation(0);
        for(int i1 = 0; i1 < 40; i1++) {
            customers[i1].values[1] = -1;
            customers[i1].parts[0].visible = false;
            customers[i1].parts[0].stopped = true;
        }

        for(int i1 = 0; i1 < 10; i1++) {
            Unit group;
            (group = groups[i1]).values[4] = -1;
            group.values[6] = 0;
            group.parts[0].tileSet = sprites[33];
            group.parts[1].tileSet = sprites[33];
            group.kind = 0;
        }

        for(int i1 = 0; i1 < queueSize; i1++) {
            queue[i1] = -1;
        }

        activeIndex = -1;
        for(int i1 = 0; i1 < counters.length; i1++) {
            counters[i1].parts[0].tileSet = sprites[drinkSprite];
            // Counters use animations from 0 and sinks from 3 upward by their own index, all in
            // the dish sprite.
            counters[i1].parts[0].play(0 + i1, -1, -1);
            counters[i1].parts[0].visible = false;
            for(int i4 = 0; i4 < 10; i4++) {
                counters[i1].values[10 + i4] = -1;
                counters[i1].values[0 + i4] = 0;
            }

        }

        for(int i1 = 0; i1 < sinks.length; i1++) {
            sinks[i1].parts[0].tileSet = sprites[drinkSprite];
            sinks[i1].parts[0].play(3 + i1, -1, -1);
            sinks[i1].parts[0].visible = false;
            sinks[i1].resetAll();
        }

        for(int i1 = 0; i1 < kitchens.length; i1++) {
            kitchens[i1].parts[0].tileSet = sprites[17];
            // Each kitchen gets its own palette from its index.
            kitchens[i1].parts[0].palette = i1;
            kitchens[i1].kind = 0;
            kitchens[i1].parts[0].play(0, -1, -1);
            kitchens[i1].parts[0].visible = true;
            kitchens[i1].values[2] = 0;
            kitchens[i1].values[3] = 0;
            for(int i4 = 0; i4 < 10; i4++) {
                kitchens[i1].values[4 + i4] = -1;
                kitchens[i1].values[14 + i4] = 0;
                kitchens[i1].values[24 + i4] = 0;
            }

        }

        for(int i1 = 0; i1 < animatedProps.length; i1++) {
            Unit deco;
            AnimatedSprite sprite = (deco = animatedProps[i1]).parts[0];
            sprite.tileSet = sprites[deco.values[4]];
            sprite.play(deco.values[3], deco.values[5], -1);
        }

        for(int i1 = 0; i1 < entryTypes.length; i1++) {
            if(entryTypes[i1] == 0) {
                int[] table;
                // Kind-0 entry layout: [0] unit count (at most 4, the size of each per-unit
                // field), [1..4] x, [5..8] y, [9..12] type, [17..20] assigned slots, [21..24]
                // per-unit state, [30] first index in plates, [31] assigned count.
                int seatCount = (table = entryData[i1])[0];
                int firstSeat = table[30];
                // [17..20] list the seated group indices; -1 marks a free slot.
                for(int i4 = 0; i4 < 4; i4++) {
                    table[17 + i4] = -1;
                }

                table[31] = 0;
                for(int i4 = 0; i4 < seatCount; i4++) {
                    Unit seat;
                    (seat = plates[firstSeat + i4]).values[1] = 0;
                    AnimatedSprite sprite = seat.parts[0];
                    sprite.tileSet = sprites[drinkSprite];
                    sprite.visible = false;
                    int seatKind;
                    // Seat types 1 and 3 mirror the seat's sprite, and types 2 and 3 set
                    // values[0], which later selects the mirrored empty-dish animation for the
                    // plate.
                    if((seatKind = table[9 + i4]) == 1 || seatKind == 3) {
                        sprite.mode = 1;
                    } else {
                        sprite.mode = 0;
                    }
                    if(seatKind == 2 || seatKind == 3) {
                        seat.values[0] = 1;
                    } else {
                        seat.values[0] = 0;
                    }

                    seat.values[2] = i1;
                    seat.values[3] = i4;
                    table[21 + i4] = 0;
                }

            } else if(entryTypes[i1] == 2) {
                // A kitchen's values[0] is the number of its counter: the kitchen entry names a
                // counter entry, whose own entryData[0] is that counter's index.
                kitchens[entryData[i1][0]].values[0] = entryData[entryData[i1][1]][0];
            }
        }

        complimentaryCount = 0;
        // complimentaryCount starts from the stock saved for this chapter in bytesP, which the
        // results screen writes back after a pass.
        if(paletteColumn >= 0) {
            complimentaryCount = bytesP[chapter][paletteColumn];
        }

        gold = 0;
        // The first group spawns three seconds into the level.
        spawnTimer = 12288;
        updateMaxFreeSeats();
        for(int i1 = 0; i1 < counters.length; i1++) {
            counters[i1].layoutGroup();
        }

        for(int i1 = 0; i1 < sinks.length; i1++) {
            sinks[i1].refreshFrames();
        }

        player.refreshCarry();
        endGameTimer = -1;
        // Restores the full spawn list; screen 3 decrements spawnsRemaining and marks spawnUsed as
        // groups appear.
        spawnsRemaining = spawnTypes.length;
        for(int i1 = 0; i1 < spawnsRemaining; i1++) {
            spawnUsed[i1] = false;
        }

        positionSprites();
        cursor = 0;
        // glassCount is the stock the kitchens draw from, restored to the chapter's starting
        // value.
        glassCount = startGlasses;
    }

    /**
     * Converts world pixel positions into screen offsets for the placed sprites after the camera
     * moves. Sinks, counters, seats and animated props subtract cameraX2 and cameraY2 here, while
     * kitchen sprites keep world offsets because drawWorld shifts them while painting. Seats of
     * types 1 and 3 move 4 pixels left, and every seat moves 2 pixels up.
     */
    private static void positionSprites() {
        for(int i1 = 0; i1 < entryTypes.length; i1++) {
            if(entryTypes[i1] == 3) {
                AnimatedSprite sprite = sinks[entryData[i1][0]].parts[0];
                sprite.offsetX = entryPos[i1][0] - cameraX2;
                sprite.offsetY = entryPos[i1][1] - cameraY2;
                continue;
            }
            if(entryTypes[i1] == 2) {
                AnimatedSprite sprite = kitchens[entryData[i1][0]].parts[0];
                sprite.offsetX = entryPos[i1][0];
                sprite.offsetY = entryPos[i1][1];
                continue;
            }
            if(entryTypes[i1] == 1) {
                AnimatedSprite sprite = counters[entryData[i1][0]].parts[0];
                sprite.offsetX = entryPos[i1][0] - cameraX2;
                sprite.offsetY = entryPos[i1][1] - cameraY2;
                continue;
            }
            if(entryTypes[i1] == 0) {
                int[] table;
                int seatCount = (table = entryData[i1])[0];
                int firstSeat = table[30];
                for(int i4 = 0; i4 < seatCount; i4++) {
                    AnimatedSprite sprite;
                    (sprite = plates[firstSeat + i4].parts[0]).offsetX = table[1 + i4] - cameraX2;
                    sprite.offsetY = table[5 + i4] - cameraY2;
                    if(table[9 + i4] == 1 || table[9 + i4] == 3) {
                        sprite.offsetX -= 4;
                    }
                    sprite.offsetY -= 2;
                }

            }
        }

        layoutQueue();
        for(int i1 = 0; i1 < animatedProps.length; i1++) {
            Unit deco;
            AnimatedSprite sprite;
            (sprite = (deco = animatedProps[i1]).parts[0]).offsetX = deco.values[0] - cameraX2;
            sprite.offsetY = deco.values[1] - cameraY2;
        }
    }

    // 1 if otherType is listed as allowed for type, -1 if listed as blocked, else 0
    private static int affinity(int type, int otherType) {
        int[] allowed;
        // The liked list is searched first, so a type found in both lists counts as liked.
        int length = (allowed = likedTypes[type]).length;
        int i3 = 0;
        do {
            if(i3 >= length) {
                int[] blocked;
                int i4 = 0;
                length = (blocked = dislikedTypes[type]).length;
                do {
                    if(i4 >= length) {
                        return 0;
                    }
                    if(blocked[i4] == otherType) {
                        return -1;
                    }
                    i4++;
                } while(true);
            }
            if(allowed[i3] == otherType) {
                return 1;
            }
            i3++;
        } while(true);
    }

    /**
     * Callers loop with index = findNextOfType(kind, index + 1) until it returns -1, visiting the
     * entries of one kind in index order.
     */
    private static int findNextOfType(int kind, int start) {
        int length = entryBounds.length;
        // Entries are scanned up to entryBounds.length, so entryTypes must be at least that long.
        // A start at or past the end gives -1.
        for(int i3 = start; i3 < length; i3++) {
            if(entryTypes[i3] == kind) {
                return i3;
            }
        }

        return -1;
    }

    // Lines the queued units up along the direction stored in each kind-4 entry
    static final void layoutQueue() {
        int index = -1;
        int count;
        // The count stops at the first empty slot, so the queue must stay packed from slot 0.
        for(count = 0; count < queueSize && queue[count] >= 0; count++) {
        }
        while((index = findNextOfType(4, index + 1)) != -1) {
            int[] anchor;
            int ax = (anchor = entryPos[index])[0];
            int ay = anchor[1];
            int[] step;
            int dx = (step = entryData[index])[0];
            int dy = step[1];
            // Each queued group's first customer stands at the anchor plus the step times the
            // number of groups behind it; with two groups, slot 0 stands one step out and slot 1
            // at the anchor. The group's world position follows from that offset, and its heading
            // is reset to facing right and standing still. The active group is skipped because it
            // follows the player.
            for(int j = 0; j < count; j++) {
                if(j != activeIndex) {
                    int slot = queue[j];
                    Unit group;
                    int actor = (group = groups[slot]).values[7];
                    AnimatedSprite sprite;
                    (sprite = customers[actor].parts[0]).offsetX = ax + dx * (count - j - 1) - cameraX2;
                    sprite.offsetY = ay + dy * (count - j - 1) - cameraY2;
                    group.posX = (sprite.offsetX + cameraX2 << 12) / 8;
                    group.posY = (sprite.offsetY + cameraY2 << 12) / 8;
                    group.values[9] = 4096;
                    group.values[10] = 0;
                    group.values[11] = 0;
                }
            }

        }

    }

    /**
     * Shifts later slots forward so the queue stays packed, and moves activeIndex along with the
     * group it points at. cursor steps back once because the slots after index have moved down.
     */
    static final void removeQueueAt(int index) {
        for(int j = index; j < queueSize - 1; j++) {
            queue[j] = queue[j + 1];
        }

        queue[queueSize - 1] = -1;
        if(activeIndex > index) {
            activeIndex--;
        }
        layoutQueue();
        // If the cursor drops below 0 or lands on an empty slot, advanceCursor picks the next one.
        if(--cursor < 0 || queue[cursor] < 0) {
            advanceCursor();
        }
    }

    static final boolean hasSelection() {
        if(activeIndex >= 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Needs an active group; compares its member count with the free seats of table entry index.
     */
    static final boolean canSeat(int index) {
        int slot = queue[activeIndex];
        int type = groups[slot].values[3];
        if(groupTypes[type][5] > freeSeatCount(index)) {
            return false;
        } else {
            return true;
        }
    }

    static final void updateMaxFreeSeats() {
        int index = -1;
        maxFreeSeats = 0;
        while((index = findNextOfType(0, index + 1)) != -1) {
            int cost;
            if((cost = freeSeatCount(index)) > maxFreeSeats) {
                maxFreeSeats = cost;
            }
        }
    }

    /**
     * Seats of the entry minus the member counts of the groups seated there; [31] is how many
     * groups are seated and [17..] their indices. Example: 4 seats with one group of 3 leaves 1.
     */
    private static int freeSeatCount(int index) {
        int[] table;
        int count = (table = entryData[index])[31];
        int cost = table[0];
        for(int i4 = 0; i4 < count; i4++) {
            int type = groups[table[17 + i4]].values[3];
            cost -= groupTypes[type][5];
        }

        return cost;
    }

    // Inserts the unit into drawList, kept in ascending order of getDrawOrder(); negative ranges are skipped
    private static void insertSorted(Unit unit) {
        int index = 0;
        int rank;
        if((rank = unit.getDrawOrder()) < 0) {
            return;
        }
        // Equal ranks go after those already in the list, so units keep their insertion order
        // among ties.
        while(index < drawCount && drawList[index].getDrawOrder() <= rank) {
            index++;
        }
        // drawList must have room for drawCount + 1 entries.
        for(int k = drawCount; k > index; k--) {
            drawList[k] = drawList[k - 1];
        }

        drawList[index] = unit;
        drawCount++;
    }

    private static int funds;

    private static Image background;

    static int hudCount;

    static int[] textBounds;

    private static byte[][] chargeRates;

    private static AnimatedSprite targetMarker;

    private static AnimatedSprite actionMarker;

    private static int dirtyFlags;

    private static int bannerState;

    private static int speechIndex;

    private static AnimatedSprite focusSprite;

    private static int popupValue;

    private static int popupTimer;

    private static int popupX;

    private static int popupY;

    /**
     * Draws one frame in this order: ground, tile entries of kind 6 and kind 0, queued units in
     * drawList order, HUD counters, action and goal markers, the focus label, the floating number,
     * and the charge readout. Later layers cover earlier ones.
     */
    private static void drawWorld() {
        int i = 0;
        graphics.setClip(0, 0, 128, 128);

        // Map size in pixels: world units times 8 over 4096.
        int j = worldWidth << 3 >> 12;
        int k = mapHeight << 3 >> 12;

        // On chapter 0 the ground is a base fill with 3-pixel stripes every 5 rows. Other
        // difficulties use one flat fill. The background image is then drawn over the ground with
        // anchor 0, which is top-left.
        if (chapter == 0) {
            graphics.setColor(4658706);
            graphics.fillRect(0 - cameraX2, 0 - cameraY2, j, k);
            graphics.setColor(5579283);
            for (i = 0; i < k; i += 5)
                graphics.fillRect(0 - cameraX2, i - cameraY2, j, 3);
        } else {
            graphics.setColor(16128);
            graphics.fillRect(0 - cameraX2, 0 - cameraY2, j, k);
        }
        // The background image is drawn over the ground fill at the map's top-left corner.
        graphics.drawImage(background, 0 - cameraX2, 0 - cameraY2, 0);

        // For kind 6 entries the frame advances with charge. The offset is
        // complimentaryCount*2/(rate+1)+1, so complimentaryCount 3 with rate 1 gives 4 and reads entry[5]. At
        // zero charge entry[1] is used. With no palette column, rate stays 0 and the divisor is 1.
        byte tileKind = 6;
        k = -1;
        while ((k = findNextOfType(tileKind, k + 1)) != -1) {
            int i1 = k;
            int[] entry = entryData[i1];
            int frameOffset = 0;
            int rate = 0;
            if (paletteColumn >= 0)
                rate = chargeRates[chapter][paletteColumn];
            if (complimentaryCount > 0)
                frameOffset = (complimentaryCount << 1) / (rate + 1) + 1;
            int frame = entry[1 + frameOffset];
            int screenX = (entryPos[i1])[0] - cameraX2;
            int screenY = (entryPos[i1])[1] - cameraY2;
            sprites[entry[0]].drawSequence(graphics, frame, screenX, screenY, 0);
        }

        tileKind = 0;
        // The paint loop below draws drawList[0..drawCount). The count is therefore cleared before
        // this frame's units are queued.
        drawCount = 0;
        k = -1;
        while ((k = findNextOfType(tileKind, k + 1)) != -1) {
            int[] entry = entryData[k];
            int entryX = entry[25];
            int entryY = entry[26];
            int spriteId = entry[27];
            sprites[spriteId].drawSequence(graphics, entry[29], entryX - cameraX2, entryY - cameraY2, 0);
        }
        // Every unit pool goes through insertSorted; units with a negative draw order are left
        // out.
        for (i = 0; i < actors.length; i++)
            insertSorted(actors[i]);
        for (i = 0; i < customers.length; i++)
            insertSorted(customers[i]);
        for (i = 0; i < plates.length; i++)
            insertSorted(plates[i]);
        for (i = 0; i < kitchens.length; i++)
            insertSorted(kitchens[i]);
        for (i = 0; i < counters.length; i++)
            insertSorted(counters[i]);
        for (i = 0; i < sinks.length; i++)
            insertSorted(sinks[i]);
        // Units from animatedProps and the player also register their x position and first-part bounds.
        for (i = 0; i < animatedProps.length; i++) {
            Unit unit = animatedProps[i];
            insertSorted(unit);
            activateNodes(unit.getDrawOrder(), unit.parts[0].getBounds());
        }
        insertSorted(player);
        activateNodes(player.getDrawOrder(), player.parts[0].getBounds());

        // Units are painted in draw order by unit.type, each type from its own parts and values.
        for (i = 0; i < drawCount; i++) {
            Unit unit = drawList[i];
            Graphics g = graphics;
            switch (unit.type) {

                case 0:
                    Graphics g1 = g;
                    Unit unit1 = unit;
                    AnimatedSprite body = unit1.parts[0];
                    sprites[41].drawSequence(g1, 0, body.getAbsoluteX(), body.getAbsoluteY(), 0);
                    // When Unit.facing is 3 the carried parts are painted before the body, so they
                    // appear behind it; otherwise the body goes first. With a negative dirX, the
                    // carried part moves 3 pixels right while painted and is put back afterwards.
                    if (Unit.facing != 3) {
                        body.paint(g1);
                        if (unit1.parts[1].visible) {
                            if (Unit.dirX < 0)
                                unit1.parts[1].offsetX += 3;
                            unit1.parts[1].offsetY -= 2;
                            unit1.parts[1].paint(g1);
                            unit1.parts[1].offsetY += 2;
                            if (Unit.dirX < 0)
                                unit1.parts[1].offsetX -= 3;
                        }
                        if (unit1.parts[2].visible)
                            unit1.parts[2].paint(g1);
                    } else {
                        if (unit1.parts[1].visible)
                            unit1.parts[1].paint(g1);
                        if (unit1.parts[2].visible)
                            unit1.parts[2].paint(g1);
                        body.paint(g1);
                    }
                    // While a seat is offered (action 0) and dirty seats are flagged (0x10 in
                    // seatingModifiers[4]), a marker is drawn at the top centre of the player.
                    if (Unit.actionType == 0 && (seatingModifiers[4] & 0x10) != 0) {
                        int bounds[] = unit1.parts[0].getBounds();
                        sprites[33].drawSequence(g1, 7, bounds[0] + (bounds[2] - bounds[0] >> 1), bounds[1], 0);
                        break;
                    }
                    break;

                case 8:
                    unit.parts[0].paint(g);

                    break;

                case 6:

                    // The offsets are saved, shifted into screen space, painted, then restored.
                    // Stored offsets therefore stay in world coordinates, and the extra 5-pixel
                    // shift on chapter 1 is undone as well.
                    int savedX = unit.parts[0].offsetX;
                    if (chapter == 1)
                        unit.parts[0].offsetX -= 5;
                    int savedY = unit.parts[0].offsetY;
                    unit.parts[0].offsetX -= cameraX2;
                    unit.parts[0].offsetY -= cameraY2;
                    unit.parts[0].paint(g);
                    unit.parts[0].offsetY = savedY;
                    unit.parts[0].offsetX = savedX;
                    Unit.active = true;
                    Graphics g4 = graphics;

                    // Orders waiting in a kitchen: the ring distance from head values[2] to tail
                    // values[3] in a 10-slot buffer. Example: head 8 and tail 1 give -7 + 10 = 3.
                    int pending = unit.values[3] - unit.values[2];
                    if (pending < 0)
                        pending += 10;
                    if (pending > 0) {
                        int bounds[] = unit.parts[0].getBounds();
                        int worldX = bounds[0] - (bounds[2] - bounds[0]) / 3;
                        int digitsX = worldX - cameraX2;
                        int digitsY = 0 + (bounds[3] - bounds[1]) / 3 - cameraY2;
                        sprites[19].drawPiece(g4, 23, pending, digitsX, digitsY, 0);
                    }
                    break;

                case 7:

                    int screenX = unit.values[4] - cameraX2;
                    int screenY = unit.values[5] - cameraY2;
                    // Actors are skipped when values[0..3] lie outside 0 to 128.
                    if (g == graphics && (unit.values[2] < 0 || unit.values[0] > 128 || unit.values[3] < 0 || unit.values[1] > 128))
                        break;
                    sprites[unit.values[7]].drawSequence(g, unit.values[8], screenX, screenY, 0);
                    break;

                case 3:
                    unit.parts[0].paint(g);

                    break;

                case 4:
                    int partBounds[];
                    // A counter whose sprite lies off screen is replaced by an edge arrow: 5 past
                    // the right edge, 4 past the left.
                    if ((partBounds = (unit.parts[0]).getBounds())[0] > 128)
                        showEdgeArrow(5, (unit.parts[0]).offsetX, (unit.parts[0]).offsetY);
                    else if (partBounds[2] < 0)
                        showEdgeArrow(4, (unit.parts[0]).offsetX, (unit.parts[0]).offsetY);
                    else
                        (unit.parts[0]).paint(g);
                    break;

                case 2:
                    Graphics g7 = g;
                    // values[0] indexes groups, and a negative value draws nothing. When
                    // values[3] is 1, the overlay part goes under the body. Otherwise it goes over
                    // the body.
                    int ownerIndex = unit.values[0];
                    int overlayUnder = unit.values[3] == 1 ? 1 : 0;
                    if (ownerIndex >= 0) {
                        Unit owner = groups[ownerIndex];
                        int ownerType = owner.values[3];
                        int kind = owner.kind;
                        int overlay = owner.values[4];
                        AnimatedSprite part = unit.parts[0];
                        int[] bounds = part.getBounds();
                        int dir = -1;
                        // Groups in states 4, 7 and 1 get edge arrows when off screen. The pair is
                        // picked by state (0 and 1, 6 and 7, 2 and 3), with the higher number for
                        // the right edge.
                        if (kind == 4)
                            dir = 0;
                        else if (kind == 7)
                            dir = 6;
                        else if (kind == 1)
                            dir = 2;
                        int centerX = bounds[0] + (bounds[2] - bounds[0] >> 1);
                        int top = bounds[1];
                        if (dir >= 0) {
                            if (centerX > 128)
                                showEdgeArrow(dir + 1, part.getAbsoluteX(), part.getAbsoluteY());
                            else if (centerX < 0)
                                showEdgeArrow(dir, part.getAbsoluteX(), part.getAbsoluteY());
                        }
                        if (bounds[0] <= 128 && bounds[2] >= 0) {
                            if (kind == 9) {
                                Sprite sprite = sprites[16];
                                int repeats = unit.parts[0].repeatsLeft;
                                // In state 9 a short payment animation shows: steps is happiness /
                                // 3 capped at 3, and the frame is steps minus the part's remaining
                                // repeats, capped at 2.
                                int steps = min(3, owner.values[5] / 3);
                                int frameBase = overlayUnder != 0 ? 3 : 0;
                                int frame;
                                if ((frame = min(steps - repeats, 2)) >= 0)
                                    sprite.drawSequence(g7, frameBase + frame, part.getAbsoluteX(), part.getAbsoluteY(), part.mode);
                            }
                            if (overlayUnder != 0 && overlay >= 0)
                                unit.paint(g7, overlay);
                            if (kind == 1 || kind == 2)
                                sprites[41].drawSequence(g7, 0, part.getAbsoluteX(), part.getAbsoluteY(), 0);
                            part.paint(g7);
                            if (kind == 1 || kind == 2) {
                                int rank = groupTypes[ownerType][5];
                                // A member-count label in a framed box appears for groups of two
                                // or more members; type 10 always shows 3.
                                int headlineHeight = fonts[0].fontMetrics[2] + 8;
                                int labelX = part.getAbsoluteX();
                                int labelY = part.getAbsoluteY() - headlineHeight + 14;
                                int markerY = bounds[1];
                                boolean highlighted = ownerType == 10;
                                if (highlighted)
                                    rank = 3;
                                int boxBottom = labelY + 10;
                                int textBounds[] = rect;
                                Sprite digits = sprites[19];

                                if (rank >= 2) {
                                    int value = clamp(rank, 0, 30);
                                    digits.fillPieceBounds(textBounds, 23, value, 0, 0, 0);
                                    int boxW = textBounds[2] - textBounds[0] + 8;
                                    int boxH = textBounds[3] - textBounds[1] + 8;
                                    int boxX = labelX - (boxW >> 1);
                                    int boxY = boxBottom - boxH;
                                    graphics.setColor(0);
                                    graphics.fillRect(boxX, boxY, boxW, boxH);
                                    graphics.setColor(15319204);
                                    graphics.drawRect(boxX + 1, boxY + 1, boxW - 3, boxH - 3);
                                    digits.drawPiece(graphics, 23, value, boxX - textBounds[0] + 4, boxY - textBounds[1] + 4, 0);
                                }
                                // While the player stands at the queue entry (action 10), the
                                // group under the cursor shows its text when its bonus mask
                                // matches flagMask.
                                if (kind == 1 && Unit.actionType == 10 && owner.values[0] == queue[cursor]) {
                                    int costs[] = groupTypes[owner.values[3]];
                                    int textId = -1;
                                    if ((costs[19] & flagMask) != 0)
                                        textId = costs[4];
                                    if (textId != -1) {
                                        drawMessage(texts[textId], labelX, markerY, false);
                                    }
                                }
                            }
                            if (overlayUnder == 0 && overlay >= 0)
                                unit.paint(g7, overlay);
                            if (owner.parts[1].visible) {
                                AnimatedSprite icon = owner.parts[1];
                                icon.offsetX = centerX - 2;
                                int lift = 15;
                                if (unit.parts[0].tileIndex == 2 || unit.parts[0].tileIndex == 8)
                                    lift = 2;
                                icon.offsetY = top - lift;
                                icon.paint(g7);
                            } else if (owner.parts[0].visible) {
                                AnimatedSprite badge = owner.parts[0];
                                badge.offsetX = centerX - 6;
                                int lift = 15;
                                if (unit.parts[0].tileIndex == 2 || unit.parts[0].tileIndex == 8 || unit.parts[0].tileIndex == 20 || unit.parts[0].tileIndex == 26)
                                    lift = 0;
                                badge.offsetY = top;
                                badge.offsetY -= lift;
                                badge.paint(g7);
                            }
                        }
                    }
                    break;

                case 5:
                    unit.parts[0].paint(g);
                    break;
            }
        }

        // Until bannerState reaches 3, the level banner is drawn at bannerX.
        if (bannerState != 3) {
            graphics.setClip(0, 10, 128, -10);
            graphics.setClip(0, 0, 128, 128);
            fonts[0].drawLines(graphics, texts[0], bannerX, 12, Graphics.TOP | Graphics.HCENTER);
            sprites[19].drawSequence(graphics, 0, bannerX - (Sprite.maxLineWidth >> 1) - 5, 9 + (Sprite.totalHeight >> 1) + 2, 0);
        }

        // Top-right HUD: the stock count right-aligned against the icon at x 117, then the gold
        // figure with glyph 112 drawn before it.
        int[] countBounds = AnimatedSprite.bounds;
        sprites[19].fillPieceBounds(countBounds, 23, glassCount, 0, 0, 0);
        int countWidth = countBounds[2];
        sprites[18].drawTile(graphics, 0, 117, 12, 0);
        sprites[19].drawPiece(graphics, 23, glassCount, 116 - countWidth, 12, 0);
        Sprite font = fonts[0];
        font.paletteIndex = 0;
        texts[16][0] = 112;
        font.drawLines(graphics, String.valueOf(GameCanvas.gold).getBytes(), 126, 1, Graphics.RIGHT | Graphics.TOP);
        int prefixOffset = Sprite.maxLineWidth;
        font.drawLines(graphics, texts[16], 126 - prefixOffset, 1, Graphics.RIGHT | Graphics.TOP);
        // Dirty bit 8 is set by addMoney and the intro screens. When gold is negative, the amount
        // owed is drawn, and the bit is then cleared.
        if ((dirtyFlags & 8) != 0) {
            boolean negative = false;
            if (GameCanvas.gold < 0)
                negative = true;
            Sprite debtFont = fonts[0];
            debtFont.paletteIndex = 0;
            if (negative) {
                Sprite.formatInt(-GameCanvas.gold, 20);
                debtFont.drawLines(graphics, Sprite.digitBuffer, 75, 1, Graphics.TOP | Graphics.LEFT);

                Sprite.clipStart = -1;
                Sprite.clipEnd = -1;
                debtFont.drawLines(graphics, texts[18], 93, 1, Graphics.RIGHT | Graphics.TOP);
            }
            dirtyFlags &= 0xfffffff7;
        }
        graphics.setClip(0, 0, 128, 128);

        // i is reused as the chosen zone. The action marker uses secondActor with a frame picked
        // per action, and action 10 shows none.
        i = Unit.actionZone;
        int action = Unit.actionType;
        if (action >= 0 && i >= 0) {
            int markerFrame = -1;
            int markerX = (entryPos[i])[0] - cameraX2;
            int markerY = (entryPos[i])[1] - cameraY2;
            switch (action) {

                case 14:
                    markerFrame = 1;
                    break;

                case 16:
                    markerFrame = 1;
                    break;

                case 15:
                    markerFrame = 1;
                    break;

                case 6:
                    markerFrame = 2;
                    break;

                case 7:
                    markerFrame = 2;
                    break;

                case 0:
                    markerFrame = 6;
                    break;

                case 2:
                    markerFrame = 5;
                    break;

                case 3:
                    markerFrame = 3;
                    break;

                case 4:
                    markerFrame = 3;
                    break;

                case 5:
                    markerFrame = 8;
                    break;

                case 8:
                    markerFrame = 3;
                    break;

                case 9:
                    markerFrame = 3;
                    break;

                case 1:
                    markerFrame = 4;
                    break;

                case 12:
                    markerFrame = 1;
                    break;

                case 13:
                    markerFrame = 7;
                    break;

                case 10:
                    markerFrame = -1;
                    break;
            }
            if (markerFrame >= 0)
                placeActor(markerX, markerY, secondActor, markerFrame);
        }

        // The goal in player.values[8] picks which tiles get target markers. Tile i, taken from
        // Unit.actionZone, is never marked.
        int goal = player.values[8];
        switch (goal) {

            case 1:
                // For each carried dish: when the current zone's table has a group in state 5 that
                // wants that dish and size, nothing more is marked for it; otherwise every group
                // in state 5 that matches is marked. When no dish matched anywhere, the sinks
                // (kind 3) are marked.
                int found = 0;
                int required[] = player.values;
                for (int n = 0; n < Unit.carryCount; n++) {
                    if (i >= 0 && entryTypes[i] == 0) {
                        int entry[] = entryData[i];
                        int matched = 0;
                        for (int l5 = 0; l5 < entry[31]; l5++) {
                            Unit member = groups[entry[17 + l5]];
                            int memberType = member.values[3];
                            int wantedId = groupTypes[memberType][17];
                            int wantedRank = groupTypes[memberType][5];
                            if (member.kind == 5 && wantedId == required[0 + n] && wantedRank == required[4 + n])
                                matched = 1;
                        }
                        if (matched != 0) {
                            found = 1;
                            continue;
                        }
                    }
                    // Only the first 10 entries of groups are searched. A matching unit is marked
                    // at its own tile unless that tile is i.
                    for (int i5 = 0; i5 < 10; i5++) {
                        Unit candidate = groups[i5];
                        if (candidate.kind == 5) {
                            int candidateType = candidate.values[3];
                            int wantedId = groupTypes[candidateType][17];
                            int wantedRank = groupTypes[candidateType][5];
                            if (wantedId == required[0 + n] && wantedRank == required[4 + n]) {
                                found = 1;
                                if (candidate.values[4] != i) {
                                    int pos[] = entryPos[candidate.values[4]];
                                    int markX = pos[0] - cameraX2;
                                    int markY = pos[1] - cameraY2;
                                    // off-screen targets get an edge cursor instead of a marker
                                    if (markX < 0)
                                        showEdgeArrow(8, markX, markY);
                                    else if (markX > 128)
                                        showEdgeArrow(9, markX, markY);
                                    else
                                        placeActor(markX, markY, firstActor, -1);
                                }
                            }
                        }
                    }

                }
                if (found == 0) {
                    int tile = -1;
                    while ((tile = findNextOfType(3, tile + 1)) != -1)
                        if (tile != i) {
                            int pos[] = entryPos[tile];
                            int markX = pos[0] - cameraX2;
                            int markY = pos[1] - cameraY2;
                            if (markX < 0)
                                showEdgeArrow(8, markX, markY);
                            else if (markX > 128)
                                showEdgeArrow(9, markX, markY);
                            else
                                placeActor(markX, markY, firstActor, -1);
                        }

                }
                break;

            case 2:
                // Carrying plates marks the sinks other than the current zone, limited to the
                // player's region when that region has one.
                int inRegion = 0;
                int i4 = -1;
                while ((i4 = findNextOfType(3, i4 + 1)) != -1)
                    if (findEntryRegion(i4) == currentRegion)
                        inRegion = 1;

                i4 = -1;
                while ((i4 = findNextOfType(3, i4 + 1)) != -1)
                    if (i4 != i && (inRegion == 0 || inRegion != 0 && findEntryRegion(i4) == currentRegion)) {
                        int pos[] = entryPos[i4];
                        placeActor(pos[0] - cameraX2, pos[1] - cameraY2, firstActor, -1);
                    }

                break;

            case 3:
                // This applies the same region rule to kind-2 tiles. Markers shift left 7 pixels
                // on chapter 1 and 3 pixels otherwise.
                int inRegion2 = 0;
                int i7 = -1;
                while ((i7 = findNextOfType(2, i7 + 1)) != -1)
                    if (findEntryRegion(i7) == currentRegion)
                        inRegion2 = 1;

                i7 = -1;
                while ((i7 = findNextOfType(2, i7 + 1)) != -1) {
                    int shift = 0;
                    if (chapter == 1)
                        shift = 7;
                    else
                        shift = 3;
                    if (i7 != i && (inRegion2 == 0 || inRegion2 != 0 && findEntryRegion(i7) == currentRegion)) {
                        int pos[] = entryPos[i7];
                        int markX = pos[0] - cameraX2 - shift;
                        int markY = pos[1] - cameraY2;
                        placeActor(markX, markY, firstActor, -1);
                    }
                }
                break;
        }
        // The focus label sits at the top centre of speechAnchor. Drawing it also updates
        // speechX every frame.
        if (speechIndex >= 0) {
            byte focusText[] = texts[speechIndex];

            int focusBounds[] = speechAnchor.getBounds();
            int centerX = focusBounds[0] + (focusBounds[2] - focusBounds[0] >> 1);
            int top = focusBounds[1];
            speechX = centerX;
            drawMessage(focusText, speechX, top, false);
        }

        // floating number that rises while its timer runs down
        if (popupTimer > 0) {
            String sign = "";
            texts[16][0] = 112;
            if (popupValue < 0)
                sign = "-";
            font.drawLines(graphics, String.valueOf(new StringBuffer().append(sign).append(Math.abs(popupValue)).toString()).getBytes(), popupX, popupY - 20, 0);
            font.drawLines(graphics, texts[16], popupX, popupY - 20, Graphics.RIGHT | Graphics.TOP);
            popupTimer--;
            popupY--;
        }

        drawOrderPopups(graphics);

        drawEdgeArrows(graphics);
        graphics.setClip(0, 0, 128, 128);
        // With a stock column, the stock icon and count are drawn at the top left.
        if (paletteColumn >= 0) {
            sprites[33].drawSequence(graphics, 4, 8, 18, 0);
            sprites[19].drawPiece(graphics, 23, complimentaryCount, 17, 11, 0);
        }
    }
    private static byte[][] charMaps;
    private static short[][] metricsTables;
    /**
     * Key sequences for checkKeySequence, one row per sequence of key bits.
     */
    private static int[][] bitMasks = {{4096, 64, 4, 256, 1024}, {4096, 1024, 4, 16, 256}, {4096, 64, 16, 256, 1024}};
    /**
     * Next step expected in each sequence.
     */
    private static int[] bitPositions = new int[3];
    private static boolean[] bitDone = new boolean[3];
    private static boolean[] toggles;

    // Keeps the player inside the view margins and clamps the camera to the current region.
    static final void updateCamera() {
        int newX = cameraX;
        int newY = cameraY;
        int viewWidth = 65536;
        int viewHeight = 65536;
        int[] region;
        int regionX = (region = regions[currentRegion])[0];
        int regionWidth = region[2];
        int playerX = player.posX;
        int playerY = player.posY;
        // Example on chapter 1: with cameraX 0 and the player at 20000, 20000 - 0 < 32768, so newX
        // becomes -12768 and is then clamped to the region's left edge.
        int margin = 32768;
        if (chapter == 0) {
            margin = 65536;
        }
        // When chapter is 0, the horizontal margin doubles to 65536.
        if (playerX - cameraX < margin) {
            newX = playerX - margin;
        } else if (cameraX + viewWidth - playerX < margin) {
            newX = playerX + margin - viewWidth;
        }
        if (newX < regionX) {
            newX = regionX;
        } else if (newX > regionX + regionWidth - viewWidth) {
            newX = regionX + regionWidth - viewWidth;
        }
        // Vertically the player stays at least 76 pixels (38912) below the top of the view and 25
        // pixels (12800) above its bottom.
        if (playerY - cameraY < 38912) {
            newY = playerY - 38912;
        } else if (cameraY + viewHeight - playerY < 12800) {
            newY = playerY + 12800 - viewHeight;
        }
        if (newY < 0) {
            newY = 0;
        } else if (newY > mapHeight - viewHeight) {
            newY = mapHeight - viewHeight;
        }
        if (newX != cameraX || newY != cameraY) {
            // The camera never shows past the map's right edge (worldWidth is the map width).
            if (newX >= worldWidth - viewWidth) {
                newX = worldWidth - viewWidth;
            }
            cameraX = newX;
            cameraY = newY;
            // The pixel camera is derived once per move, and positionSprites reapplies it to all
            // placed sprites, so that work happens only when the camera actually changes.
            cameraX2 = cameraX << 3 >> 12;
            cameraY2 = cameraY << 3 >> 12;
            positionSprites();
        }
    }

    // Returns the index of the last region containing the point, or -1.
    private static int findRegion(int x, int y) {
        int found = -1;
        int length = regions.length;
        // Left and top edges are inside and right and bottom outside, so touching regions never
        // both contain one point.
        for (int index = 0; index < length; index++) {
            int left = regions[index][0];
            int top = regions[index][1];
            int width = regions[index][2];
            int height = regions[index][3];
            if (x >= left && x < left + width && y >= top && y < top + height) {
                found = index;
            }
        }
        return found;
    }

    static final int findEntryRegion(int index) {
        // Entry positions are in pixels and are scaled to world units before the test.
        return findRegion((entryPos[index][0] << 12) / 8, (entryPos[index][1] << 12) / 8);
    }

    static final void updateCurrentRegion() {
        currentRegion = findRegion(player.posX, player.posY);
    }

    /**
     * Called with the draw order and bounds of the player and each animated prop. Each actor still
     * in kind 0 that overlaps is added to drawList and set to kind 1, so this path adds it once,
     * and its linked actors follow through activateLinked.
     */
    private static void activateNodes(int depth, int[] bounds) {
        int length = actors.length;
        for (int index = 0; index < length; index++) {
            Unit unit;
            if ((unit = actors[index]).kind == 0 && unit.overlaps(depth, bounds)) {
                insertSorted(unit);
                unit.kind = 1;
                activateLinked(index);
            }
        }
    }

    // Recursively activates up to three linked actors stored at data[9..11].
    private static void activateLinked(int index) {
        // Links end at the first -1. A linked actor is switched to kind 1 before its own links are
        // followed, so a cycle of links stops instead of recursing endlessly.
        int[] data = actors[index].values;
        for (int link = 0; link < 3 && data[9 + link] != -1; link++) {
            Unit unit;
            if ((unit = actors[data[9 + link]]).kind == 0) {
                insertSorted(unit);
                unit.kind = 1;
                activateLinked(data[9 + link]);
            }
        }
    }

    // Sets the direction to the axis, flipped to point the same way as the vector.
    static final void alignDirection(int vx, int vy, int axisX, int axisY) {
        int dot;
        if ((dot = (axisX * vx >> 12) + (axisY * vy >> 12)) == 0) {
            slideX = 0;
            slideY = 0;
            return;
        }
        // With axis (4096, 0) and vector (-4096, 0), dot is -4096, so slideX is -4096.
        int sign = dot < 0 ? -1 : 1;
        slideX = axisX * sign;
        slideY = axisY * sign;
    }

    /**
     * Moves cursor to the next queued group, skipping the active one and wrapping to 0 at the
     * first empty slot. Example: two groups with activeIndex 1 and cursor 0: cursor goes to 1,
     * which equals activeIndex, then to 2, which is past the count, so it returns to 0.
     */
    static final void advanceCursor() {
        int count;
        for (count = 0; count < queue.length && queue[count] >= 0; count++) {}
        if (++cursor >= count) {
            cursor = 0;
        }
        if (cursor == activeIndex && ++cursor >= count) {
            cursor = 0;
        }
        if (queue[cursor] == -1) {
            cursor = 0;
        }
    }

    /**
     * Builds font 0's character table from entry 2 of "misc": the glyph count, the highest code,
     * four metric values, then one code per glyph. charMaps[0][code] gives the glyph index, and
     * codes not listed map to glyph 0.
     */
    private static void loadFontTables(int table, int size) {
        seekEntry(2);
        int entries = readUnsignedShort();
        charMaps[0] = new byte[readUnsignedShort() + 1];
        for (int index = 0; index < 4; index++) {
            short[] header = metricsTables[0];
            short value = (short) readUnsignedShort();
            header[index] = value;
        }
        for (int index = 0; index < charMaps[0].length; index++) {
            charMaps[0][index] = 0;
        }
        for (int index = 0; index < entries; index++) {
            charMaps[0][readUnsignedShort()] = (byte) index;
        }
    }

    // Advances through a key sequence; returns true once the whole sequence has been entered.
    private static boolean checkKeySequence(int sequence) {
        if ((keys & bitMasks[sequence][bitPositions[sequence]]) != 0) {
            bitPositions[sequence]++;
            if (bitPositions[sequence] == bitMasks[sequence].length) {
                bitPositions[sequence] = 0;
                bitDone[sequence] = true;
                return true;
            }
        } else if (keys != 0) {
            // A frame with no new key keeps the progress, and any other key restarts the sequence
            // from its first step.
            bitPositions[sequence] = 0;
        }
        return false;
    }

    /**
     * Flips channel index, stopping the current sound first if it plays on that channel. A confirm
     * sound follows unless channel 1 was just switched off.
     */
    private static void toggleOption(int index) {
        if (optionFlags[index] && isPlayerPlaying(index)) {
            stopSoundIfPlaying(index);
        }
        optionFlags[index] = !optionFlags[index];
        if (index != 1 || optionFlags[index]) {
            playSound(5, 0, 1);
        }
    }
  /**
   * Set when a screen must redraw its static layout; menus and result screens draw only while it
   * is true and then clear it.
   */
  private static boolean needsFlush;
  /**
   * Bit of a key held for more than one paint, or 0; screen 3 moves the player from it.
   */
  public static int heldKeys;
  /**
   * Gold needed to pass the level, read by loadHeader.
   */
  private static int goal;
  static int[] regionTable;
  static int[] regionLinks;
  static int cycleIndex;
  static int cycleCount;
  static int[][] zones;
  /**
   * Fixed-point seconds between spawns; the next delay is drawn from min to max inclusive.
   */
  private static int spawnDelayMin;
  private static int spawnDelayMax;
  /**
   * Group types to spawn, one per entry; spawnUsed marks entries already spawned.
   */
  private static int[] spawnTypes;
  private static boolean[] spawnUsed;
  private static boolean spawningEnabled;
  /**
   * Kitchen time per member in fixed point.
   */
  static int prepTime;
  private static int[][] seats;
  private static int[][] adjacency;
  private static byte[] chapterName;
  private static byte[] levelName;
  /**
   * Four values per header trigger, filled by loadHeader.
   */
  private static int[] dataD;
  /**
   * True from loadHeader until screen 10 releases the level. Help, options and back navigation
   * check it to tell in-game menus from the main ones.
   */
  private static boolean levelLoaded;
  /**
   * Shared 100-int scratch array for bounds and for per-seat free flags; its contents are only
   * valid right after the call that fills it.
   */
  static int[] rect;
  private static int splashTimer;
  private static int fadeTime;
  private static int currentLevel;
  /**
   * Highest level reached while not every level is open; the level menu and saving raise
   * currentLevel to it.
   */
  private static int reachedLevel;
  /**
   * Set after the last level of the last chapter is passed; it opens every row of the chapter and
   * level menus.
   */
  private static boolean allLevelsUnlocked;
  private static int earnedGold;
  private static int totalEarnings;
  /**
   * Star rating from 0 to 5 per chapter and level, saved in the record.
   */
  private static byte[][] levelStars;
  private static boolean[][] flagsR;
  private static int levelCount;
  /**
   * Row chosen in the pause menu; screen 31 reads it to pick which confirmation to show and what
   * it does.
   */
  private static int confirmAction;
  private static int resultTimer;
  private static int resultStep;
  private static AnimatedSprite bannerAnim;
  private static AnimatedSprite cursorAnim;
  private static int bannerTimer;
  /**
   * Time left for the speech text; when it runs out, speechIndex returns to -1.
   */
  private static int speechTimer;
  private static AnimatedSprite effectAnim;
  static int[] effectLife;
  static int[] effectType;
  static int[] effectA;
  static int[] effectB;
  static int[] effectC;
  /**
   * Twelve edge markers. Even indices sit at the left edge and odd ones at the right; 8 and 9 mark
   * sinks, and 10 and 11 point at a door.
   */
  private static AnimatedSprite[] edgeArrows;
  private static int[][] chapterHeaders;
  /**
   * chapterInfo rows hold a name text id, the layout entry, the music sound, the starting stock
   * and the size of the unlock array.
   */
  private static int[][] chapterInfo;
  private static int[][] chapterUnlocks;
  private static int[][][] chapterTables;
  /**
   * levelInfo rows hold a name text id, the header entry, a 16-bit value, the spawn slot and a
   * signed byte.
   */
  private static int[][][] levelInfo;
  private static int[][][] levelUnlocks;
  private static int[][][] levelTables;
  private static int blinkPhase;
  private static int blinkOffset;
  private static AnimatedSprite menuAnim;
  /**
   * Tip page positions inside help pages 2, 3 and 4.
   */
  private static int creatureTip = 0;
  private static int pickupTip = 0;
  private static int extraTip = 0;
  private static int[][] mainMenuItems = {{10, 13}, {9, 22}, {7, 14}, {12, 23}, {11, 24}, {8, 15}};
  private static int[][] firstMenuItems = {{6, 13}, {7, 14}, {12, 23}, {11, 24}, {8, 15}};
  private static int[][] pauseMenuItems;
  private static int[][] optionsMenuItems;
  private static int[][] pauseOptionsItems;
  private static int[][] settingsMenuItems;
  private static int[][] resetConfirmItems;
  private static int[][] menuConfirmItems;
  private static int[][] exitConfirmItems;
  private static int[][] chapters;
  private static Image splashImage;
  private static int[] slotTable;
  private static int chapterParam;
  private static int levelParam;
  private static boolean[] fontLoaded;
  private static int[] fontRefs;
  private static boolean[] imageLoaded;
  private static int[] unlockFlags;
  private static int chapterMusic;

  // event: 0 = entering the screen, 1 = leaving it, 2 = per-frame update
  private static void updateState() {
    // One switch both updates and draws each screen. paint calls it once per frame with
    // EVENT_UPDATE, plus EVENT_LEAVE and EVENT_ENTER calls on a screen change. The usual flow is 1
    // set-up, 2 splash loading, 7 menu assets, 26 sound choice, 25 title, 11 main menu, 13
    // chapters, 19 levels, 20 and 8 release, 9 level loading, 4 intro, 3 play, 32 end animation,
    // 17 wait, 5 results, then 10 releases the level and returns through 7.
    switch (screen) {
      case 1:
        if (event == EVENT_UPDATE) {
          // Allocates the shared tables once and resets progress to defaults. Load step 2 later
          // reads the record store, which overwrites these defaults when a valid record exists.
          rect = new int[100];
          sprites = new Sprite[42];
          images = new Image[12];
          fonts = new Sprite[4];
          charMaps = new byte[4][];
          metricsTables = new short[4][4];
          releaseAfterLoad = new boolean[42];
          loadQueue = new int[20];
          spriteMasks = new int[42];
          imageNeeded = new boolean[12];
          bytesP = new byte[10][10];
          flagsR = new boolean[10][10];
          levelStars = new byte[10][10];
          resetProgress();
          AnimatedSprite.defaultSpeed = 409;
          Sprite.clearCache();
          // Only image entry 0 is loaded here, for the splash of screen 2.
          loadArchive("image");
          cacheImage(0);
          unloadArchive();
          for (int i = 0; i < bitDone.length; i++) {
            bitDone[i] = false;
          }
          setPendingScreen(2, NULL);
        }
        break;

      case 2:
        if (event == EVENT_ENTER) {
          // Loads misc data, font 0 and the saved progress one step per frame while image 0 is
          // shown. It moves on only when loading is done and at least 20480 (five seconds) have
          // passed.
          splashTimer = 0;
          resetLoadQueue();
          addLoadStep(0);
          addLoadStep(1);
          addLoadStep(2);
        } else if (event == EVENT_UPDATE) {
          splashTimer += frameDelta;
          graphics.setColor(0);
          graphics.fillRect(0, 0, 128, 128);
          if (images == null) {
            images = new Image[12];
          }
          if (images[0] == null) {
            loadArchive("image");
            cacheImage(0);
            unloadArchive();
          }
          // This centres the image on the 128x128 screen.
          graphics.drawImage(images[0], 64, 64, Graphics.HCENTER | Graphics.VCENTER);
          if (runLoadStep() && splashTimer >= 20480) {
            // Screen 7 loads the menu resources, then applyPendingScreen goes to 26.
            setPendingScreen(7, 26);
          }
        } else if (event == EVENT_LEAVE) {
          // The splash image is dropped on leaving to free memory.
          images[0] = null;
          System.gc();
        }
        break;

      // in-game update
      case 3:
        if (event == EVENT_ENTER) {
          spawningEnabled = true;
        } else if (event == EVENT_UPDATE) {
          // The left soft key opens the pause menu and stops sound on both channels.
          if ((keys & 0x2000) != 0) {
            setPendingScreen(6, NULL);
            for (int j = 0; j < 2; j++) {
              stopSoundIfPlaying(j);
            }
          }
          // checkKeySequence(0) sets gold to the goal, and checkKeySequence(2) sets it to 0. Both end the
          // level 2048 ticks later through endGameTimer.
          if (checkKeySequence(0)) {
            gold = goal;
            endGameTimer = 2048;
          }
          if (checkKeySequence(2)) {
            gold = 0;
            endGameTimer = 2048;
          }
          // delta is this frame's fixed-point time; every timer below counts down by it.
          int delta = frameDelta;
          updateCamera();

          // spawn the next waiting group
          if (spawningEnabled && (spawnTimer -= delta) <= 0 && spawnsRemaining > 0) {
            int slot;
            // Starts at a random slot and walks forward to the first slot not yet used. The loop
            // ends only if some spawnUsed entry is still false. The spawnsRemaining > 0 guard stands
            // for that, so spawnsRemaining and spawnUsed must be changed together, as they are further
            // down.
            for (slot = randomRange(0, spawnTypes.length); spawnUsed[slot]; slot = (slot + 1) % spawnTypes.length) {}
            int type = spawnTypes[slot];
            // isFirst marks the level's first group in values[8].
            int isFirst = spawnsRemaining == spawnTypes.length ? 1 : 0;
            int queueSlot;
            // This finds the first free queue slot. queueSize is the queue length, and a full
            // queue makes the spawn fail.
            for (queueSlot = 0; queueSlot < queueSize && queue[queueSlot] >= 0; queueSlot++) {}
            boolean spawned;
            if (queueSlot >= queueSize) {
              spawned = false;
            } else {
              int unitIndex;
              // groups is a pool of 10 groups, and kind 0 marks a free one.
              for (unitIndex = 0; unitIndex < 10 && groups[unitIndex].kind != 0; unitIndex++) {}
              if (unitIndex < 10) {
                Unit group = groups[unitIndex];
                int[] info = groupTypes[type];
                group.values[3] = type;
                // A new group starts with happiness 8, its timer from the type's [14] time, no
                // table (values[4] is -1), facing right and standing still.
                group.values[5] = 8;
                group.values[1] = info[14];
                group.values[4] = -1;
                group.values[6] = 0;
                group.values[8] = isFirst;
                group.values[9] = 4096;
                group.values[10] = 0;
                group.values[11] = 0;
                group.values[12] = 0;
                group.parts[0].stopped = true;
                group.parts[0].visible = false;
                group.parts[1].stopped = true;
                group.parts[1].visible = false;
                int members = info[5];
                for (int m = 0; m < 4; m++) {
                  // Each group owns 4 member units at customers[values[7]] and after. Members beyond
                  // the type's size (info[5]) get no sprite.
                  Unit member = customers[group.values[7] + m];
                  member.values[2] = 0;
                  member.values[1] = -1;
                  AnimatedSprite anim = member.parts[0];
                  if (m < members) {
                    anim.tileSet = sprites[6];
                    // tail is the member's sprite number minus 5, and its palette comes from the
                    // type's [10..13].
                    anim.tail = (byte) (info[6 + m] - 5);
                    anim.palette = info[10 + m];
                  } else {
                    anim.tileSet = null;
                  }
                  anim.mode = 0;
                  anim.visible = false;
                  anim.stopped = true;
                  anim.parent = null;
                }
                // The group is set to mode 1, takes the free queue slot, and layoutQueue places
                // it; if the cursor sat on the active slot, it moves on.
                group.setMode(1);
                queue[queueSlot] = unitIndex;
                layoutQueue();
                if (cursor == activeIndex) {
                  advanceCursor();
                }
                spawned = true;
              } else {
                spawned = false;
              }
            }
            if (spawned) {
              spawnUsed[slot] = true;
              // The next delay includes spawnDelayMax, because randomRange excludes its upper
              // bound.
              spawnTimer = randomRange(spawnDelayMin, spawnDelayMax + 1);
              if (--spawnsRemaining == 0) {
                playSound(-1, 0, 1);
              }
            }
          }

          // find the action the player can take at the nearest zone
          Unit hero = player;
          int moveX = 0;
          int moveY = 0;
          int zoneCount = entryTypes.length;
          // The search keeps the zone whose centre lies closest to the player relative to the
          // zone's size; bestDistance starts high so the first candidate wins.
          int bestDistance = 4096000;
          Unit.actionZone = -1;
          Unit.actionType = -1;
          Unit.actionGroup = -1;
          int lookX = 0;
          int lookY = 0;
          // facing 0 to 3 gives a look direction of right, down, left or up, used to reach zones
          // just in front of the player.
          switch (Unit.facing) {
            case 0:
              lookX = 4096;
              break;
            case 1:
              lookY = 4096;
              break;
            case 2:
              lookX = -4096;
              break;
            case 3:
              lookY = -4096;
              break;
            default:
              break;
          }
          // Only zones in the player's region count.
          for (int zone = 0; zone < zoneCount; zone++) {
            if (findEntryRegion(zone) == currentRegion) {
              int[] bounds = entryBounds[zone];
              int zoneX = bounds[0];
              int zoneY = bounds[1];
              int zoneW = bounds[2];
              int zoneH = bounds[3];
              boolean near = false;
              if (hero.posX >= zoneX && hero.posX <= zoneX + zoneW && hero.posY >= zoneY && hero.posY <= zoneY + zoneH) {
                near = true;
              } else {
                int right = zoneX + zoneW;
                int bottom = zoneY + zoneH;
                // A zone the player is not inside is still near when it lies in the look direction
                // within 10240 units (20 pixels) and the player is level with it. Example: facing
                // right, 4096 units left of a zone and within its height gives a gap of 4096, so
                // the zone is near.
                int gap = 10240;
                if (lookX != 0 && hero.posY >= zoneY && hero.posY <= bottom) {
                  if (hero.posX < zoneX && lookX > 0) {
                    gap = zoneX - hero.posX;
                  } else if (hero.posX > right && lookX < 0) {
                    gap = hero.posX - right;
                  }
                }
                if (lookY != 0 && hero.posX >= zoneX && hero.posX <= right) {
                  if (hero.posY < zoneY && lookY > 0) {
                    gap = zoneY - hero.posY;
                  } else if (hero.posY > bottom && lookY < 0) {
                    gap = hero.posY - bottom;
                  }
                }
                if (min(gap, 10240) < 10240) {
                  near = true;
                }
              }
              if (near) {
                byte zoneType = entryTypes[zone];
                int[] data = entryData[zone];
                int action = -1;
                int target = -1;
                // Each zone yields at most one action. Within a kind, later tests overwrite
                // earlier ones, so their order sets their priority.
                switch (zoneType) {
                  // On a table: seat the active group (0) or show that it does not fit (13); hand
                  // the carried item to seated groups (15); clear dirty seats (6) when
                  // empty-handed, or when carrying plates with room. Then, per seated group: take
                  // an order (1) in state 4 when none of its members' seats is dirty, serve (4) in
                  // state 5 when the dish is carried, or collect the bill (5) in state 7.
                  case 0: {
                    boolean occupied = false;
                    if (hasSelection()) {
                      if (canSeat(zone)) {
                        action = 0;
                      } else {
                        action = 13;
                      }
                    }
                    for (int n = 0; n < data[31]; n++) {
                      if (data[17 + n] >= 0) {
                        occupied = true;
                      }
                    }
                    if (occupied && hero.values[8] == 4) {
                      action = 15;
                    }
                    if (hero.values[8] == 0 || hero.values[8] == 2 && hero.carriedLoad() < 4) {
                      for (int n = 0; n < data[0]; n++) {
                        if (data[21 + n] == 1) {
                          action = 6;
                        }
                      }
                    }
                    for (int n = 0; n < data[31]; n++) {
                      int groupIndex = data[17 + n];
                      Unit group = groups[groupIndex];
                      int state = group.kind;
                      int groupType = group.values[3];
                      int wanted = groupTypes[groupType][17];
                      int members = groupTypes[groupType][5];
                      switch (state) {
                        case 4:
                          if (Unit.carryCount != 4 && (hero.values[8] != 0 || action != 5)
                              && (hero.values[8] == 3 || hero.values[8] == 0)) {
                            boolean waiting = false;
                            for (int m = 0; m < members; m++) {
                              if (data[21 + customers[group.values[7] + m].values[1]] != 0) {
                                waiting = true;
                              }
                            }
                            if (!waiting) {
                              action = 1;
                              target = groupIndex;
                            }
                          }
                          break;
                        case 5:
                          if (hero.values[8] == 1 && hero.findCarried(wanted, members) >= 0) {
                            action = 4;
                            target = groupIndex;
                          }
                          break;
                        case 7:
                          if (hero.values[8] == 0) {
                            action = 5;
                            target = groupIndex;
                          }
                          break;
                        default:
                          break;
                      }
                    }
                    break;
                  }
                  // On a counter with a finished dish: pick it up when empty-handed, or when
                  // already carrying dishes and the load stays within 4.
                  case 1: {
                    Unit counter = counters[data[0]];
                    if (counter.hasOrder()) {
                      if (hero.values[8] == 0) {
                        action = 3;
                        break;
                      }
                      if (hero.values[8] == 1 && hero.carriedLoad() + counter.values[0] <= 4) {
                        action = 3;
                      }
                    }
                    break;
                  }
                  case 2:
                    if (hero.values[8] == 3) {
                      action = 2;
                    }
                    break;
                  // On a sink: drop plates (7); drop dishes (8) only when no group in state 5
                  // wants a carried dish; take back what the sink holds (9) when its values[1] is
                  // 1 and the player is empty-handed.
                  case 3: {
                    Unit sink = sinks[data[0]];
                    if (hero.values[8] == 2) {
                      action = 7;
                      break;
                    }
                    if (hero.values[8] == 1) {
                      boolean needed = false;
                      for (int n = 0; n < 10; n++) {
                        Unit group = groups[n];
                        if (group.kind == 5) {
                          int[] info = groupTypes[group.values[3]];
                          if (hero.findCarried(info[17], info[5]) >= 0) {
                            needed = true;
                            break;
                          }
                        }
                      }
                      if (!needed) {
                        action = 8;
                      }
                      break;
                    }
                    if (sink.values[1] == 1 && hero.values[8] == 0) {
                      action = 9;
                    }
                    break;
                  }
                  case 4:
                    // Precedence reads as (cursor == activeIndex && queueSize > 1 &&
                    // queue[1] >= 0) || queue[cursor] >= 0.
                    if (cursor == activeIndex && queueSize > 1 && queue[1] >= 0 || queue[cursor] >= 0) {
                      action = 10;
                    }
                    break;
                  case 5:
                    action = 12;
                    break;
                  case 6:
                    if (complimentaryCount > 0 && hero.values[8] == 0) {
                      action = 14;
                      break;
                    }
                    if (hero.values[8] == 4) {
                      action = 16;
                    }
                    break;
                  default:
                    break;
                }
                rect[0] = action;
                rect[1] = target;
                if (rect[0] >= 0) {
                  // Distance is measured relative to the zone: each offset is divided by the
                  // zone's size, so a player half a zone away on one axis scores 2048 there (0.5),
                  // and its square adds 1024, whatever the zone's size.
                  int dx = zoneX + (zoneW >> 1) - hero.posX;
                  int scaledX = (dx << 12) / zoneW;
                  int dy = zoneY + (zoneH >> 1) - hero.posY;
                  int scaledY = (dy << 12) / zoneH;
                  int distance = (scaledX * scaledX >> 12) + (scaledY * scaledY >> 12);
                  if (distance < bestDistance) {
                    Unit.actionType = rect[0];
                    Unit.actionGroup = rect[1];
                    Unit.actionZone = zone;
                    bestDistance = distance;
                  }
                }
              }
            }
          }

          // Fire performs the chosen action; without fire the player moves instead, so acting and
          // moving never happen in the same frame.
          if ((keys & 0x40) != 0) {
            if (Unit.actionType >= 0) {
              Unit targetGroup = null;
              int targetType = -1;
              int targetWanted = -1;
              int targetMembers = -1;
              if (Unit.actionGroup >= 0) {
                targetGroup = groups[Unit.actionGroup];
                targetType = targetGroup.values[3];
                targetWanted = groupTypes[targetType][17];
                targetMembers = groupTypes[targetType][5];
              }
              switch (Unit.actionType) {
                // seat the leading group
                case 0: {
                  int zone = Unit.actionZone;
                  int[] data = entryData[zone];
                  int groupIndex = queue[activeIndex];
                  Unit group = groups[groupIndex];
                  int groupType = group.values[3];
                  int members = groupTypes[groupType][5];
                  if (!canSeat(zone)) {
                    break;
                  }
                  // The group leaves the queue first; activeIndex still names its old slot until
                  // it is set to -1 after seating.
                  removeQueueAt(activeIndex);
                  group.setMode(3);
                  group.values[4] = zone;
                  int remaining = members;
                  // rect is reused as per-seat free flags: all seats start free, and each seated
                  // group's members clear theirs.
                  int[] freeSeats = rect;
                  for (int seat = 0; seat < data[0]; seat++) {
                    freeSeats[seat] = 1;
                  }
                  int n = 0;
                  // Groups already at the table react to the newcomer with the moods worked out
                  // for them earlier. n advances only while the group is still present (kind not
                  // 0); otherwise the same slot is examined again.
                  while (n < data[31]) {
                    Unit other = groups[data[17 + n]];
                    int otherType = other.values[3];
                    for (int m = 0; m < groupTypes[otherType][5]; m++) {
                      freeSeats[customers[other.values[7] + m].values[1]] = 0;
                    }
                    other.showMood(seatingModifiers[n], true);
                    other.changeHappiness(Unit.seatingModifier(seatingModifiers[n]));
                    if (other.kind != 0) {
                      n++;
                    }
                  }
                  data[17 + data[31]] = groupIndex;
                  data[31]++;
                  // Members take the free seats from the lowest seat number, filling from the last
                  // member backwards. Each is parented to its seat's plate sprite and takes the
                  // seat's mirroring, flip flag and 4-pixel and 2-pixel nudges.
                  for (int seat = 0; remaining > 0 && seat < data[0]; seat++) {
                    if (freeSeats[seat] == 1) {
                      remaining--;
                      Unit member = customers[group.values[7] + remaining];
                      member.values[1] = seat;
                      int seatKind = data[9 + seat];
                      AnimatedSprite anim = member.parts[0];
                      anim.offsetX = 0;
                      anim.offsetY = 0;
                      anim.variant = 0;
                      if (seatKind != 1 && seatKind != 3) {
                        anim.mode = 0;
                      } else {
                        anim.mode = 1;
                        anim.variant = 1;
                      }
                      anim.parent = plates[data[30] + seat].parts[0];
                      anim.visible = false;
                      if (seatKind != 2 && seatKind != 3) {
                        member.values[3] = 0;
                      } else {
                        member.values[3] = 1;
                      }
                      if (seatKind == 1 || seatKind == 3) {
                        anim.offsetX += 4;
                      }
                      anim.offsetY += 2;
                    }
                  }
                  group.showMood(seatingModifiers[4], true);
                  group.changeHappiness(Unit.seatingModifier(seatingModifiers[4]));
                  activeIndex = -1;
                  updateMaxFreeSeats();
                  playSound(-1, 0, 1);
                  break;
                }
                // take an order
                case 1: {
                  // Taking an order: the player now carries orders (state 3) and records the dish
                  // and the member count. A popup with the dish icon and the count opens in the
                  // first free of 6 slots for 8192, two seconds.
                  hero.values[8] = 3;
                  hero.values[Unit.carryCount] = targetWanted;
                  hero.values[4 + Unit.carryCount] = targetMembers;
                  Unit.carryCount++;
                  targetGroup.setMode(5);
                  int popX = entryPos[Unit.actionZone][0];
                  int popY = entryPos[Unit.actionZone][1];
                  int icon = orderTypes[targetWanted][1];
                  int count = groupTypes[targetType][5];
                  int fx;
                  for (fx = 0; fx < 6 && orderPopupTimers[fx] > 0; fx++) {}
                  if (fx < 6) {
                    orderPopupTimers[fx] = 8192;
                    orderPopupX[fx] = popX;
                    orderPopupY[fx] = popY;
                    orderPopupCounts[fx] = count;
                    orderPopupIcons[fx] = icon;
                  }
                  playSound(-1, 0, 1);
                  break;
                }
                // hand the orders to the kitchen
                case 2: {
                  // Every carried order is appended at the tail of the kitchen's 10-slot ring with
                  // a cooking time of count times prepTime. Example: 3 members with prepTime 8192
                  // take 24576, six seconds.
                  Unit kitchen = kitchens[entryData[Unit.actionZone][0]];
                  for (int n = 0; n < Unit.carryCount; n++) {
                    int dish = hero.values[n];
                    int count = hero.values[4 + n];
                    int tail = kitchen.values[3];
                    kitchen.values[4 + tail] = dish;
                    kitchen.values[14 + tail] = count;
                    kitchen.values[24 + tail] = count * prepTime;
                    kitchen.values[3] = (tail + 1) % 10;
                  }
                  Unit.carryCount = 0;
                  hero.values[8] = 0;
                  break;
                }
                // pick up ready dishes
                case 3: {
                  // Dishes are taken from the front of the counter's list while they fit within a
                  // load of 4. Each taken dish shifts the other nine forward and frees the last
                  // slot.
                  Unit counter = counters[entryData[Unit.actionZone][0]];
                  int carrying = hero.values[8];
                  if (carrying == 1 || carrying == 0) {
                    hero.values[8] = 1;
                    int load = hero.carriedLoad();
                    while (counter.hasOrder() && load + counter.values[0] <= 4) {
                      load += counter.values[0];
                      hero.values[Unit.carryCount] = counter.values[10];
                      hero.values[4 + Unit.carryCount] = counter.values[0];
                      Unit.carryCount++;
                      for (int n = 0; n < 9; n++) {
                        counter.values[10 + n] = counter.values[10 + n + 1];
                        counter.values[n] = counter.values[n + 1];
                      }
                      counter.values[19] = -1;
                      counter.values[9] = 0;
                      counter.layoutGroup();
                    }
                    hero.refreshCarry();
                  }
                  playSound(-1, 0, 1);
                  break;
                }
                // serve a dish
                case 4: {
                  // Serving removes the matching dish from the carried list by shifting the rest
                  // down; values[6] marks the group as served.
                  int slot = hero.findCarried(targetWanted, targetMembers);
                  if (slot >= 0) {
                    for (int n = slot; n < 3; n++) {
                      hero.values[n] = hero.values[n + 1];
                      hero.values[4 + n] = hero.values[4 + n + 1];
                    }
                    hero.values[3] = -1;
                    hero.values[7] = 0;
                    if (--Unit.carryCount == 0) {
                      hero.values[8] = 0;
                    }
                    targetGroup.values[6] = 1;
                    targetGroup.setMode(6);
                    hero.refreshCarry();
                    showSpeech(11, hero.parts[0]);
                    playSound(-1, 0, 1);
                  }
                  break;
                }
                // collect the bill
                case 5:
                  // The reply depends on happiness: below 3 gives text 12, otherwise text 13.
                  if (targetGroup.values[5] / 3 == 0) {
                    showSpeech(12, hero.parts[0]);
                  } else {
                    showSpeech(13, hero.parts[0]);
                  }
                  targetGroup.setMode(9);
                  playSound(3, 0, 1);
                  break;
                // clear dirty plates
                case 6: {
                  // Clearing plates: each dirty seat's dish id is carried with a count of 1 until
                  // 4 items are held.
                  if (hero.values[8] != 2) {
                    hero.values[8] = 2;
                    Unit.carryCount = 0;
                  }
                  int[] data = entryData[Unit.actionZone];
                  int seatCount = data[0];
                  int firstSeat = data[30];
                  int room = 4 - hero.carriedLoad();
                  for (int n = 0; n < seatCount && room > 0; n++) {
                    if (data[21 + n] == 1) {
                      data[21 + n] = 0;
                      Unit plate = plates[firstSeat + n];
                      plate.parts[0].visible = false;
                      plate.values[1] = 0;
                      hero.values[4 + Unit.carryCount] = 1;
                      hero.values[Unit.carryCount] = plate.values[4];
                      Unit.carryCount++;
                      room--;
                    }
                  }
                  hero.refreshCarry();
                  break;
                }
                case 7:
                case 8: {
                  // The sink takes everything carried along with the kind of load and keeps it for
                  // 8192 (two seconds); after that, screen 3 clears it with resetAll.
                  Unit sink = sinks[entryData[Unit.actionZone][0]];
                  sink.reset(hero.values[8]);
                  for (int n = 0; n < Unit.carryCount; n++) {
                    int item = hero.values[n];
                    int count = hero.values[4 + n];
                    int filled = sink.values[0];
                    sink.values[2 + filled] = item;
                    sink.values[6 + filled] = count;
                    sink.values[0] = filled + 1;
                    sink.values[10] = 8192;
                  }
                  sink.refreshFrames();
                  hero.values[8] = 0;
                  Unit.carryCount = 0;
                  hero.refreshCarry();
                  break;
                }
                // Takes back the sink's items and load kind and empties it.
                case 9: {
                  Unit sink = sinks[entryData[Unit.actionZone][0]];
                  int filled = sink.values[0];
                  for (int n = 0; n < filled; n++) {
                    hero.values[n] = sink.values[2 + n];
                    hero.values[4 + n] = sink.values[6 + n];
                  }
                  Unit.carryCount = filled;
                  hero.values[8] = sink.values[1];
                  sink.resetAll();
                  break;
                }
                // pick the group at the cursor from the queue
                case 10: {
                  Unit group = groups[queue[cursor]];
                  int groupType = group.values[3];
                  // A group larger than maxFreeSeats is refused with popup 14. advanceCursor runs in both
                  // cases.
                  if (groupTypes[groupType][5] <= maxFreeSeats) {
                    showSpeech(10, hero.parts[0]);
                    int picked = cursor;
                    int pickedIndex = queue[picked];
                    // Picking another group sends the previously active one back into the queue
                    // line. A group's first pick may give a happiness bonus and a bubble;
                    // values[13] makes this happen once.
                    if (pickedIndex >= 0 && picked != activeIndex) {
                      if (activeIndex >= 0) {
                        groups[queue[activeIndex]].setMode(1);
                        activeIndex = -1;
                        layoutQueue();
                      }
                      activeIndex = picked;
                      Unit leader = groups[pickedIndex];
                      leader.setMode(2);
                      if (leader.values[13] == 0) {
                        leader.values[13] = 1;
                        int[] info = groupTypes[leader.values[3]];
                        if ((flagMask & info[19]) != 0) {
                          leader.changeHappiness(1);
                          AnimatedSprite bubble = leader.parts[1];
                          bubble.play(7, 1, -1);
                          bubble.visible = true;
                        }
                      }
                    }
                  } else {
                    showSpeech(14, hero.parts[0]);
                  }
                  advanceCursor();
                  break;
                }
                // go through a door
                case 12: {
                  // A door moves the player to the linked entry's position and faces it down. The
                  // active group jumps along, then the region is refreshed.
                  int exit = entryData[Unit.actionZone][0];
                  hero.posX = entryData[exit][1];
                  hero.posY = entryData[exit][2];
                  Unit.dirX = 0;
                  Unit.dirY = 4096;
                  if (hasSelection()) {
                    Unit leader = groups[queue[activeIndex]];
                    leader.posX = hero.posX;
                    leader.posY = hero.posY;
                  }
                  updateCurrentRegion();
                  break;
                }
                // Takes one unit of stock into the player's hand (state 4) with the entry's
                // sprite. Action 16 puts it back, and 15 gives it to a seated table.
                case 14: {
                  int[] data = entryData[Unit.actionZone];
                  hero.values[8] = 4;
                  hero.parts[2].tileSet = sprites[data[4]];
                  hero.parts[2].visible = false;
                  hero.parts[2].stopped = true;
                  hero.parts[2].tileIndex = -1;
                  complimentaryCount--;
                  break;
                }
                case 15:
                  hero.values[8] = 0;
                  for (int n = 0; n < entryData[Unit.actionZone][31]; n++) {
                    Unit group = groups[entryData[Unit.actionZone][17 + n]];
                    // Each group gains this bonus once, guarded by values[12].
                    if (group.values[12] == 0) {
                      group.changeHappiness(2);
                      AnimatedSprite bubble = group.parts[1];
                      bubble.play(9, 1, -1);
                      bubble.visible = true;
                      group.values[12] = 1;
                    }
                  }
                  break;
                case 16:
                  hero.values[8] = 0;
                  complimentaryCount++;
                  break;
                default:
                  break;
              }
            }
          } else {
            // 2896 is 4096 / sqrt(2) for diagonal moves
            int diagonal = 2896;
            // Only one direction applies, tested in this order, so straight keys take precedence
            // over diagonals.
            if ((heldKeys & 0x20) != 0) {
              moveX = -4096;
              moveY = 0;
            } else if ((heldKeys & 0x80) != 0) {
              moveX = 4096;
              moveY = 0;
            } else if ((heldKeys & 8) != 0) {
              moveX = 0;
              moveY = -4096;
            } else if ((heldKeys & 0x200) != 0) {
              moveX = 0;
              moveY = 4096;
            } else if ((heldKeys & 4) != 0) {
              moveX = -diagonal;
              moveY = -diagonal;
            } else if ((heldKeys & 0x10) != 0) {
              moveX = diagonal;
              moveY = -diagonal;
            } else if ((heldKeys & 0x100) != 0) {
              moveX = -diagonal;
              moveY = diagonal;
            } else if ((heldKeys & 0x400) != 0) {
              moveX = diagonal;
              moveY = diagonal;
            }
            int speed = 0;
            if (moveX != 0 || moveY != 0) {
              // A new direction first only turns the player. Speed 35446 * delta >> 12 applies
              // from the next frame in the same direction: about 3539 units, or 7 pixels, at delta
              // 409.
              if (Unit.dirX == moveX && Unit.dirY == moveY) {
                speed = 35446 * delta >> 12;
              } else {
                Unit.dirX = moveX;
                Unit.dirY = moveY;
              }
            }
            Unit.moveSpeed = speed;
            hero.move(moveX, moveY, speed);
          }
          updateCamera();
          hero.updateAnimation(delta);

          // moods shown while the leading group is offered a table
          if (Unit.actionType == 0 && activeIndex >= 0) {
            int groupType = groups[queue[activeIndex]].values[3];
            int[] data = entryData[Unit.actionZone];
            int seated = data[31];
            boolean dirty = false;
            int tastes = groupTypes[groupType][18];
            int featureCount = data[32];
            int comfort = 0;
            int mood = 0;
            // mood sums, over the seated groups, the newcomer's attitude to each group times that
            // group's size. Each seated group's own reaction goes into seatingModifiers[n] as bit
            // 1 (negative) or bit 2 (positive).
            for (int n = 0; n < seated; n++) {
              int otherType = groups[data[17 + n]].values[3];
              mood += affinity(groupType, otherType) * groupTypes[otherType][5];
              int reaction = affinity(otherType, groupType) * seated;
              seatingModifiers[n] = 0;
              if (reaction < 0) {
                seatingModifiers[n] |= 1;
              } else if (reaction > 0) {
                seatingModifiers[n] |= 2;
              }
            }
            seatingModifiers[4] = 0;
            if (mood < 0) {
              seatingModifiers[4] |= 1;
            } else if (mood > 0) {
              seatingModifiers[4] |= 2;
            }
            // Table features whose flag matches the group's taste mask add their values. Bit 4
            // marks a positive total, 8 a negative one, and 0x10 marks dirty seats.
            for (int n = 0; n < featureCount; n++) {
              if ((tastes & data[33 + n]) != 0) {
                comfort += data[37 + n];
              }
            }
            if (comfort < 0) {
              seatingModifiers[4] |= 8;
            } else if (comfort > 0) {
              seatingModifiers[4] |= 4;
            }
            for (int n = 0; n < data[0]; n++) {
              if (data[21 + n] == 1) {
                dirty = true;
              }
            }
            if (dirty) {
              seatingModifiers[4] |= 0x10;
            }
          }

          // Per-group update: member animations first, then the group's own state timer and
          // bubbles.
          for (int index = 0; index < 10; index++) {
            Unit group = groups[index];
            if (group.kind != 0) {
              int firstMember = group.values[7];
              int groupType = group.values[3];
              int[] info = groupTypes[groupType];
              int members = info[5];
              int zone = group.values[4];
              // Groups in states 1 and 2 show only their first member.
              if (group.kind == 1 || group.kind == 2) {
                members = 1;
              }
              for (int m = 0; m < members; m++) {
                Unit member = customers[firstMember + m];
                Unit owner = groups[member.values[0]];
                int ownerZone = owner.values[4];
                int ownerType = owner.values[3];
                int ownerState = owner.kind;
                int[] ownerInfo = groupTypes[ownerType];
                AnimatedSprite body = member.parts[0];
                AnimatedSprite plate = null;
                if (member.values[1] >= 0) {
                  plate = plates[entryData[ownerZone][30] + member.values[1]].parts[0];
                }
                // values[5] is the happiness, and values[5] / 3 gives a level from 0 to 2. A group spawns
                // with values[5] = 8, which gives level 2. The same field, capped at 9, later indexes the
                // payout table.
                int happyLevel = min(owner.values[5] / 3, 2);
                if (ownerZone >= 0) {
                  boolean flipped = member.values[3] == 1;
                  boolean ready = member.values[2] <= 0;
                  if (!ready) {
                    member.values[2] -= delta;
                  }
                  // Seated members replay an animation for their group's state whenever the last
                  // one has stopped and their random wait of 2 to 6 seconds is over; seats flagged
                  // in values[3] use the mirrored animations.
                  if (body.stopped && ready) {
                    int dish = ownerInfo[17];
                    int servedAnim = orderTypes[dish][1];
                    int servedAnimFlipped = orderTypes[dish][3];
                    int emptyAnim = orderTypes[dish][4];
                    int emptyAnimFlipped = orderTypes[dish][5];
                    member.values[2] += randomRange(8192, 24576);
                    switch (ownerState) {
                      case 3:
                        body.visible = true;
                        if (flipped) {
                          body.play(6, -1, -1);
                          break;
                        }
                        body.play(3, -1, -1);
                        break;
                      case 4:
                        body.visible = true;
                        if (flipped) {
                          body.play(8, -1, -1);
                          break;
                        }
                        body.play(2, -1, -1);
                        break;
                      case 5:
                        body.visible = true;
                        if (flipped) {
                          body.play(5, 1, -1);
                          break;
                        }
                        body.play(0, 1, -1);
                        break;
                      case 6:
                        body.visible = true;
                        plate.visible = true;
                        if (flipped) {
                          body.play(5, 1, -1);
                          plate.play(servedAnimFlipped, 1, -1);
                          break;
                        }
                        body.play(0, 1, -1);
                        plate.play(servedAnim, 1, -1);
                        break;
                      case 7:
                        body.visible = true;
                        plate.visible = true;
                        if (flipped) {
                          body.play(8, -1, -1);
                          plate.play(emptyAnimFlipped, -1, -1);
                          break;
                        }
                        body.play(2, -1, -1);
                        plate.play(emptyAnim, -1, -1);
                        break;
                      case 9:
                        body.visible = true;
                        plate.visible = true;
                        if (flipped) {
                          body.play(9, happyLevel + 1, -1);
                          plate.play(emptyAnimFlipped, -1, -1);
                          break;
                        }
                        body.play(4, happyLevel + 1, -1);
                        plate.play(emptyAnim, -1, -1);
                        break;
                      default:
                        break;
                    }
                  } else {
                    body.advance(delta);
                    if (plate != null && plate.visible) {
                      plate.advance(delta);
                    }
                  }
                } else if (ownerState != 1 && ownerState != 2) {
                  body.visible = false;
                } else {
                  // Walking members pick their animation from the heading in values[9..10] and
                  // whether values[11] is non-zero; with no heading, the animation reflects
                  // happiness.
                  int headingX = owner.values[9];
                  int headingY = owner.values[10];
                  boolean moving = owner.values[11] != 0;
                  body.visible = true;
                  int anim;
                  if (headingX == 0 && headingY == 0) {
                    anim = 12 + happyLevel;
                  } else if (abs(headingX) > abs(headingY)) {
                    if (headingX < 0) {
                      anim = moving ? 13 : 12;
                    } else {
                      anim = moving ? 11 : 14;
                    }
                  } else if (headingY < 0) {
                    anim = moving ? 17 : 16;
                  } else {
                    anim = moving ? 15 : 14;
                  }
                  if (body.tileIndex != anim) {
                    body.play(anim, -1, -1);
                  } else {
                    body.advance(delta);
                  }
                }
              }
              switch (group.kind) {
                case 1:
                  group.updateHappiness(delta);
                  break;
                // the leading group follows the player
                case 2: {
                  int dx = player.posX - group.posX;
                  int dy = player.posY - group.posY;
                  // Each axis is clamped to 12288 (24 pixels), so the sum passed to isqrt stays at
                  // most 73728, under its 131072 limit. The group moves while farther than 6744
                  // and stops 6144 from the player; a step that ends farther away than before is
                  // undone.
                  if (abs(dx) > 12288) {
                    dx = (dx < 0 ? -1 : 1) * 12288;
                  }
                  if (abs(dy) > 12288) {
                    dy = (dy < 0 ? -1 : 1) * 12288;
                  }
                  int distance = isqrt((dx * dx >> 12) + (dy * dy >> 12));
                  if (distance > 6744) {
                    int oldX = group.posX;
                    int oldY = group.posY;
                    int stepX = (dx << 12) / distance;
                    int stepY = (dy << 12) / distance;
                    // Example: distance 8192 with delta 409 gives min(2048, 3539) = 2048, so the
                    // group stops exactly at 6144.
                    int step = min(distance - 6144, 35446 * delta >> 12);
                    group.values[9] = stepX;
                    group.values[10] = stepY;
                    group.values[11] = step;
                    group.move(stepX, stepY, step);
                    int newDx = player.posX - group.posX;
                    int newDy = player.posY - group.posY;
                    if (abs(newDx) > 12288) {
                      newDx = (newDx < 0 ? -1 : 1) * 12288;
                    }
                    if (abs(newDy) > 12288) {
                      newDy = (newDy < 0 ? -1 : 1) * 12288;
                    }
                    if (isqrt((newDx * newDx >> 12) + (newDy * newDy >> 12)) > distance) {
                      group.posX = oldX;
                      group.posY = oldY;
                    }
                  } else {
                    group.values[11] = 0;
                  }
                  AnimatedSprite body = customers[firstMember].parts[0];
                  body.offsetX = group.posX - cameraX << 3 >> 12;
                  body.offsetY = group.posY - cameraY << 3 >> 12;
                  group.updateHappiness(delta);
                  break;
                }
                case 3:
                  // tickTimer reports the end of the state's timer: state 3 then turns into 4, 6
                  // into 7, and state 9 pays and leaves.
                  if (group.tickTimer(delta)) {
                    group.setMode(4);
                  }
                  break;
                case 4:
                case 5:
                case 7:
                  group.updateHappiness(delta);
                  break;
                case 6:
                  if (group.tickTimer(delta)) {
                    group.setMode(7);
                  }
                  break;
                case 9:
                  if (group.tickTimer(delta)) {
                    int happiness = group.values[5];
                    if (happiness > 9) {
                      happiness = 9;
                    }
                    // The payout is the type's value for the capped happiness times the member
                    // count. Example: happiness 12 is capped to 9 and reads [29].
                    addMoney(info[20 + happiness] * members, group);
                    group.leavePlates();
                    group.leaveTable();
                  }
                  break;
                default:
                  break;
              }
              AnimatedSprite heart = group.parts[0];
              if (heart.visible) {
                if (heart.stopped) {
                  heart.visible = false;
                } else {
                  heart.advance(delta);
                }
              }
              // Mood bubbles 4, 5 and 6 show only while a seat is being offered (action 0) and are
              // hidden otherwise.
              AnimatedSprite bubble = group.parts[1];
              if (bubble.visible && Unit.actionType != 0) {
                if (bubble.tileIndex == 4 || bubble.tileIndex == 6 || bubble.tileIndex == 5) {
                  bubble.stopped = true;
                  bubble.visible = false;
                }
              } else if (Unit.actionType == 0 && activeIndex >= 0) {
                if (group.kind == 2) {
                  group.showMood(seatingModifiers[4], false);
                } else if (zone == Unit.actionZone) {
                  int[] data = entryData[zone];
                  int n;
                  // If the group is not found among the four seated slots, n ends at 4 and the
                  // newcomer's own flags in seatingModifiers[4] are shown. seatingModifiers must therefore
                  // hold at least 5 entries.
                  for (n = 0; n < 4 && data[17 + n] != group.values[0]; n++) {}
                  group.showMood(seatingModifiers[n], false);
                } else {
                  bubble.stopped = true;
                  bubble.visible = false;
                }
              }
              if (bubble.visible) {
                bubble.advance(delta);
                if (bubble.stopped) {
                  bubble.visible = false;
                }
              }
            }
          }
          // Plates marked dirty (values[1] is 1) play the empty-dish animation, mirrored when the
          // seat is.
          for (int n = 0; n < plates.length; n++) {
            Unit plate = plates[n];
            if (plate.values[1] == 1) {
              AnimatedSprite anim = plate.parts[0];
              int[] dishAnims = orderTypes[plate.values[4]];
              int wantedAnim;
              if (plate.values[0] == 0) {
                wantedAnim = dishAnims[4];
              } else {
                wantedAnim = dishAnims[5];
              }
              if (anim.tileIndex != wantedAnim) {
                anim.play(wantedAnim, -1, -1);
              } else {
                anim.advance(delta);
              }
            }
          }
          // A counter is visible while its first slot holds a dish.
          for (int n = 0; n < counters.length; n++) {
            Unit counter = counters[n];
            if (counter.values[10] >= 0) {
              counter.parts[0].visible = true;
              counter.parts[0].advance(delta);
            } else {
              counter.parts[0].visible = false;
            }
          }
          for (int n = 0; n < sinks.length; n++) {
            Unit sink = sinks[n];
            // When the sink's timer runs out, resetAll is called.
            if (sink.values[10] > 0) {
              sink.values[10] -= delta;
              if (sink.values[10] <= 0) {
                sink.resetAll();
              }
            }
            if (sink.values[1] == 0) {
              sink.parts[0].visible = false;
            } else {
              sink.parts[0].visible = true;
              sink.parts[0].advance(delta);
            }
          }
          // kitchens cook queued orders while stock lasts
          for (int n = 0; n < kitchens.length; n++) {
            Unit kitchen = kitchens[n];
            int head = kitchen.values[2];
            if (kitchen.values[3] != head) {
              // Cooking advances only while the stock glassCount covers the order's count. The stock is
              // consumed when the order completes, and the head moves on.
              if (glassCount >= kitchen.values[14 + head]) {
                kitchen.values[24 + head] -= delta;
                if (kitchen.values[24 + head] <= 0) {
                  glassCount -= kitchen.values[14 + head];
                  Unit counter = counters[kitchen.values[0]];
                  int dish = kitchen.values[4 + head];
                  int count = kitchen.values[14 + head];
                  int free;
                  for (free = 0; free < 10 && counter.values[10 + free] >= 0; free++) {}
                  if (free < 10) {
                    counter.values[10 + free] = dish;
                    counter.values[free] = count;
                    counter.layoutGroup();
                  }
                  kitchen.values[4 + head] = -1;
                  kitchen.values[14 + head] = 0;
                  kitchen.values[2] = (head + 1) % 10;
                }
                // kind 1 marks a kitchen stalled for lack of stock; message 15 shows once, when it
                // stalls.
                kitchen.kind = 0;
              } else if (kitchen.kind != 1) {
                kitchen.kind = 1;
                showSpeech(15, kitchen.parts[0]);
              }
            } else {
              kitchen.kind = 0;
            }
            AnimatedSprite anim = kitchen.parts[0];
            // The kitchen sprite loops animation 0, restarted at speed 409 when it stops.
            if (!anim.stopped && anim.tileIndex == 0) {
              anim.advance(delta);
            } else {
              anim.play(0, -1, 409);
            }
          }
          // Animated props wait values[6] between plays; values[7] counts that wait down.
          for (int n = 0; n < animatedProps.length; n++) {
            Unit deco = animatedProps[n];
            int wait = deco.values[7];
            if (wait > 0) {
              deco.values[7] = wait - delta;
            } else {
              AnimatedSprite anim = deco.parts[0];
              if (anim.stopped) {
                deco.values[7] = deco.values[6];
                anim.play(deco.values[3], deco.values[5], -1);
              } else {
                anim.advance(delta);
              }
            }
          }
          // The level ends when endGameTimer runs out, but only once the player carries nothing;
          // otherwise it waits one unit and checks again next frame.
          if (endGameTimer > 0 && (endGameTimer -= delta) <= 0) {
            if (player.values[8] == 0) {
              setPendingScreen(32, NULL);
            } else {
              endGameTimer = 1;
            }
          }
          // bannerState 0 slides the banner in by 100 * delta >> 12 (9 pixels at delta 409) until
          // x 64, state 1 holds it for 12288 (three seconds), state 2 slides it out to x 158, and
          // state 3 hides it.
          switch (bannerState) {
            case 0:
              if ((bannerX += 100 * delta >> 12) >= 64) {
                bannerX = 64;
                bannerTimer = 12288;
                bannerState = 1;
              }
              break;
            case 1:
              if ((bannerTimer -= delta) <= 0) {
                bannerTimer = 0;
                bannerState = 2;
              }
              break;
            case 2:
              if (bannerX >= 158) {
                bannerState = 3;
              }
              bannerX += 100 * delta >> 12;
              break;
            default:
              break;
          }
          firstActor.advance(delta);
          secondActor.advance(delta);
          for (int n = 0; n < 6; n++) {
            if (orderPopupTimers[n] > 0) {
              orderPopupTimers[n] -= delta;
            }
          }
          if (speechTimer > 0 && (speechTimer -= delta) <= 0) {
            speechIndex = -1;
          }
          for (int n = 0; n < 12; n++) {
            edgeArrows[n].advance(delta);
          }
          drawWorld();
          Sprite hud = sprites[35];
          // The HUD tile is drawn at the bottom after the world.
          hud.drawTile(graphics, 2, 0, 128 - hud.getTileHeight(2), 0);
        }
        break;

      case 4:
        // Level intro: starts the chapter music, then draws the world under a framed box with the
        // chapter and level names and the goal. Fire starts play.
        if (event == EVENT_ENTER) {
          drawSoftKeys(-1, -1);
          playSound(chapterMusic, 1, -1);
        } else if (event == EVENT_UPDATE) {
          dirtyFlags |= 0xb;
          if (needsFlush) {
            drawWorld();
            drawFramedBox(9, 39, 110, 50);
            Sprite font = fonts[0];
            font.paletteIndex = 0;
            font.drawLines(graphics, chapterName, 64, 39, Graphics.HCENTER | Graphics.VCENTER);
            font.drawLines(graphics, levelName, 64, 49, Graphics.HCENTER | Graphics.VCENTER);
            font.drawLines(graphics, texts[23], 29, 69, Graphics.LEFT | Graphics.VCENTER);
            font.paletteIndex = 0;
            drawLabel(0, 0, goal, 99, 69, 10);
            font.paletteIndex = 0;
            font.drawLines(graphics, texts[21], 64, 79, Graphics.HCENTER | Graphics.VCENTER);
            needsFlush = false;
          }
          if ((keys & 0x40) != 0) {
            dirtyFlags |= 0xb;
            setPendingScreen(3, NULL);
          }
        }
        break;

      // level results
      case 5:
        if (event == EVENT_ENTER) {
          drawSoftKeys(-1, -1);
          if (gold < goal) {
            menuIndex = 1;
          }
          resultStep = 0;
          resultTimer = 4096;
          stopSoundIfPlaying(1);
          playSound(-1, 0, 1);

          // star rating from the earned share of the goal
          byte[] stars = levelStars[chapter];
          int level = currentLevel;
          int earned = gold;
          int target = goal;
          // Example with goal 100: gold 150 gives (150 << 12) / 100 = 6144, times 5 is 30720, >>
          // 12 is 7; minus 1 is 6, plus 1 because 50 > 33 is 7, clamped to 5. Gold 100 gives 5 - 1
          // - 1 = 3, and gold 80 gives 3 - 1 - 1 = 1.
          int rating = ((earned << 12) / target) * 5 >> 12;
          rating--;
          if (earned - target > target / 3) {
            rating++;
          }
          if (earned <= target) {
            rating--;
          }
          if (rating < 0) {
            rating = 0;
          }
          if (rating > 5) {
            rating = 5;
          }
          stars[level] = (byte) rating;
          needsFlush = true;
        } else if (event == EVENT_UPDATE) {
          dirtyFlags |= 0xb;
          int lineY = 18;
          Sprite font = fonts[0];
          font.paletteIndex = 0;
          // The panel is redrawn whenever the step changes; each line appears once resultStep
          // reaches it.
          if (needsFlush) {
            graphics.setColor(2560777);
            drawFramedBox(10, 25, 108, 91);
            lineY += 10;
            if (resultStep >= 0) {
              font.drawLines(graphics, chapterName, 64, 28, Graphics.HCENTER | Graphics.VCENTER);
            }
            lineY += 10;
            if (resultStep >= 1) {
              font.drawLines(graphics, levelName, 64, 38, Graphics.HCENTER | Graphics.VCENTER);
            }
            lineY += 10;
            if (resultStep >= 2) {
              font.drawLines(graphics, texts[23], 19, 48, Graphics.LEFT | Graphics.VCENTER);
              drawLabel(0, 0, goal, 109, 48, 10);
            }
            lineY += 10;
            if (resultStep >= 3) {
              font.drawLines(graphics, texts[40], 19, 58, Graphics.LEFT | Graphics.VCENTER);
              int shown = gold;
              if (resultStep == 3) {
                // During step 3 the gold figure counts up as resultTimer runs from 4096 to 0; at
                // 1024 left it shows three quarters.
                shown = shown * (4096 - resultTimer) / 4096;
              }
              drawLabel(0, 0, shown, 109, 58, 10);
            }
            lineY += 15;
            if (resultStep >= 4) {
              if (gold >= goal) {
                font.drawLines(graphics, texts[24], 64, 73, Graphics.HCENTER | Graphics.VCENTER);
              } else {
                font.drawLines(graphics, texts[41], 64, 73, Graphics.HCENTER | Graphics.VCENTER);
              }
            }
            lineY += 15;
            if (resultStep >= 5) {
              byte rating = levelStars[chapter][currentLevel];
              font.drawLines(graphics, texts[39], 19, 88, Graphics.LEFT | Graphics.VCENTER);
              // Text ids 155 to 160 name the ratings 0 to 5.
              font.drawLines(graphics, texts[155 + rating], 111, 88, Graphics.RIGHT | Graphics.VCENTER);
            }
            lineY += 10;
            if (resultStep >= 6) {
              Sprite stars = sprites[18];
              int starW = stars.getTileWidth(2) + 1;
              int starH = stars.getTileHeight(2);
              int lit = 5;
              int n = 0;
              byte rating = levelStars[chapter][currentLevel];
              if (resultStep == 6) {
                // resultTimer counts down from 2867 while the stars light one by one. At 2867, 6 gives
                // lit = -1 (none lit). At 1434 the quotient is 3, so lit = 2. At 0 all 5 are lit.
                // Lit stars never exceed the stored rating.
                lit = 5 - resultTimer * 6 / 2867;
              }
              int starX = 64 - starW * 5 / 2;
              for (; n < lit && n < rating; n++) {
                // The newest lit star blinks between tiles 1 and 2 while step 6 runs.
                if (n == lit - 1 && resultStep == 6) {
                  if (resultTimer * 6 % 2867 > 1433) {
                    sprites[18].drawTile(graphics, 1, starX, 98 - starH / 2, 0);
                  } else {
                    sprites[18].drawTile(graphics, 2, starX, 98 - starH / 2, 0);
                  }
                } else {
                  sprites[18].drawTile(graphics, 2, starX, 98 - starH / 2, 0);
                }
                starX += starW;
              }
              for (; n < 5; n++) {
                sprites[18].drawTile(graphics, 0, starX, 98 - starH / 2, 0);
                starX += starW;
              }
            }
            lineY += 10;
          }
          if (resultStep >= 7) {
            if (gold >= goal) {
              if (needsFlush) {
                font.drawLines(graphics, texts[22], 64, lineY + 2, Graphics.HCENTER | Graphics.VCENTER);
                needsFlush = false;
              }
              if ((keys & 0x40) != 0) {
                needsFlush = true;
                // A pass adds gold to both the lifetime total and cash, writes the stock back into
                // bytesP and moves to the next level or chapter through screen 10.
                totalEarnings += gold;
                cash += gold;
                if (paletteColumn >= 0) {
                  bytesP[chapter][paletteColumn] = (byte) complimentaryCount;
                }
                // levelCount is the number of levels in the current chapter. After the last level of
                // the last chapter, the indices stay clamped, and screen 33 is shown only once
                // because allLevelsUnlocked is then set.
                if (++currentLevel >= levelCount) {
                  if (chapter < chapters.length - 1) {
                    currentLevel = 0;
                    reachedLevel = 0;
                    chapter++;
                    setPendingScreen(10, 13);
                  } else {
                    chapter = chapters.length - 1;
                    currentLevel = levelCount - 1;
                    if (allLevelsUnlocked) {
                      setPendingScreen(10, 13);
                    } else {
                      setPendingScreen(10, 33);
                      allLevelsUnlocked = true;
                    }
                  }
                } else {
                  setPendingScreen(10, 13);
                }
              }
            } else {
              if (needsFlush) {
                blinkPhase -= frameDelta;
                while (blinkPhase < 0) {
                  blinkPhase += 2048;
                }
                // blinkPhase cycles from 0 to 2047, which gives arrowOffset a range of 0 to 2
                // (1024 * 10 >> 12 = 2).
                arrowOffset = abs(blinkPhase - 1024) * 10 >> 12;
                font.paletteIndex = 0;
                font.paletteIndex = 0;
                font.drawLines(graphics, texts[36], 0, 128, Graphics.LEFT | Graphics.BOTTOM);
                font.paletteIndex = 0;
                drawArrow(menuIndex == 1 ? 11 : 77, lineY - 2 + 4, 2);
                font.drawLines(graphics, texts[25], 19, lineY + 4, Graphics.LEFT | Graphics.VCENTER);
                font.paletteIndex = 0;
                drawArrow(menuIndex == 1 ? 53 : 116, lineY - 2 + 4, 3);
                font.drawLines(graphics, texts[26], 109, lineY + 4, Graphics.RIGHT | Graphics.VCENTER);
                needsFlush = false;
              }
              // After a failure, left or right toggles between the two choices. Row 1 or the left
              // soft key retries the level, and row 0 returns to the main menu through screen 10.
              if ((keys & 0x20) != 0 || (keys & 0x80) != 0) {
                needsFlush = true;
                menuIndex = menuIndex + 1 & 1;
              }
              if (menuIndex == 1 && (keys & 0x40) != 0 || (keys & 0x2000) != 0) {
                needsFlush = true;
                initLevel();
                resetActors();
                setPendingScreen(4, NULL);
              } else if (menuIndex == 0 && (keys & 0x40) != 0 || (keys & 0x2000) != 0) {
                needsFlush = true;
                setPendingScreen(10, 11);
              }
              font.paletteIndex = 0;
            }
          }
          // reveal the next result line when its timer runs out or fire is pressed
          if (resultTimer > 0 && ((resultTimer -= frameDelta) <= 0 || (keys & 0x40) != 0) && resultStep < 7) {
            needsFlush = true;
            if (++resultStep == 6) {
              resultTimer = 2867;
              menuIndex = 1;
            } else {
              resultTimer = 4096;
            }
          }
        }
        break;

      case 6:
        // Pause menu; handleMenuInput stores the chosen row in confirmAction for screen 31.
        updateMenu(event, pauseMenuItems, -1, false, 10);
        break;

      case 7:
        // Loads texts, UI sprites, chapter tables, images, sound players and the title sprite, one
        // step per frame behind a progress bar, then goes on to pendingScreen.
        if (event == EVENT_ENTER) {
          resetLoadQueue();
          addLoadStep(10);
          addLoadStep(11);
          // Step 13 runs before step 12 because it marks the images that step 12 loads.
          addLoadStep(13);
          addLoadStep(12);
          addLoadStep(15);
          addLoadStep(14);
        } else if (event == EVENT_UPDATE) {
          if (runLoadStep()) {
            applyPendingScreen();
          }
          drawLoadingScreen();
        }
        break;

      case 8:
        if (event == EVENT_UPDATE) {
          int chapterIndex = chapter;
          int levelIndex = currentLevel;

          // Builds the enabled flags for loadLevel from the chapter's and the level's unlock
          // lists. The array is sized by the chapter's [4] value, and every listed index must be
          // below it.
          unlockFlags = new int[chapterInfo[chapterIndex][4]];
          for (int i = 0; i < chapterUnlocks[chapterIndex].length; i++) {
            unlockFlags[chapterUnlocks[chapterIndex][i]] = 1;
          }
          for (int i = 0; i < levelUnlocks[chapterIndex][levelIndex].length; i++) {
            unlockFlags[levelUnlocks[chapterIndex][levelIndex][i]] = 1;
          }

          startGlasses = chapterInfo[chapterIndex][3];
          paletteColumn = -1;

          chapterName = texts[chapterInfo[chapterIndex][0]];
          levelName = texts[levelInfo[chapterIndex][levelIndex][0]];
          chapterParam = chapterInfo[chapterIndex][1];
          levelParam = levelInfo[chapterIndex][levelIndex][1];
          chapterMusic = chapterInfo[chapterIndex][2];
          startSlot = levelInfo[chapterIndex][levelIndex][3];
          levelCount = levelInfo[chapterIndex].length;

          // Every needed field is copied out above before the tables are released. Any later read
          // of chapterInfo, levelInfo or texts needs them reloaded, for example through screen
          // 7.
          chapterHeaders = null;
          chapterInfo = null;
          chapterUnlocks = null;
          chapterTables = null;
          levelInfo = null;
          levelTables = null;
          levelUnlocks = null;
          texts = null;
          System.gc();

          for (int i = 0; i < 42; i++) {
            sprites[i] = null;
          }
          for (int i = 0; i < 12; i++) {
            images[i] = null;
          }
          titleSprite = null;

          stopAllSounds();
          applyPendingScreen();
        }
        drawBlankLoading();
        break;

      case 9:
        if (event == EVENT_ENTER) {
          // Level loading with dependencies: 20 loads level texts, 24 reads the header and layout
          // and requests sprites, 21 picks the background and map size from imageSet, 22 and 26 to
          // 28 load sprites, 23 builds collision data and the player once sprites exist, and 25
          // loads sounds.
          resetLoadQueue();
          addLoadStep(20);
          addLoadStep(24);
          addLoadStep(21);
          addLoadStep(22);
          addLoadStep(26);
          addLoadStep(27);
          addLoadStep(28);
          addLoadStep(23);
          addLoadStep(25);
        } else if (event == EVENT_UPDATE) {
          if (runLoadStep()) {
            setPendingScreen(4, NULL);
          }
          drawLoadingScreen();
        }
        break;

      // release the level's resources
      case 10:
        // Releases everything the level allocated, then goes to screen 7 to reload menu data,
        // keeping pendingScreen as the final target.
        if (event == EVENT_UPDATE) {
          levelLoaded = false;

          for (int i = 0; i < 42; i++) {
            sprites[i] = null;
          }
          for (int i = 0; i < 12; i++) {
            images[i] = null;
          }

          player = null;
          background = null;
          Unit.active = false;
          regionTable = null;
          regionLinks = null;
          cellIndex = null;
          entryTypes = null;
          entryBounds = null;
          entryPos = null;
          entryData = null;
          spawnTypes = null;
          spawnUsed = null;
          customers = null;
          groups = null;
          plates = null;
          queue = null;
          groupTypes = null;
          seats = null;
          adjacency = null;
          orderTypes = null;
          actors = null;
          counters = null;
          sinks = null;
          kitchens = null;
          drawList = null;
          chapterName = null;
          levelName = null;
          regions = null;
          texts = null;
          System.gc();
          seatingModifiers = null;
          dataD = null;
          animatedProps = null;
          spawnX = null;
          spawnY = null;
          firstActor = null;
          secondActor = null;
          orderPopupTimers = null;
          orderPopupX = null;
          orderPopupY = null;
          orderPopupCounts = null;
          orderPopupIcons = null;
          edgeArrows = null;
          speechAnchor = null;

          stopAllSounds();
          System.gc();

          setPendingScreen(7, pendingScreen);
        }
        drawBlankLoading();
        break;

      case 11:
        // On a fresh game the main menu uses the five-row list; afterwards it uses the six-row
        // one.
        if (!allLevelsUnlocked && chapter == 0 && currentLevel == 0) {
          updateMenu(event, firstMenuItems, 0, true, 25);
        } else {
          updateMenu(event, mainMenuItems, 0, true, 25);
        }
        break;

      case 13:
        // Chapter menu: rows come from chapterInfo, whose column 0 is the name text;
        // handleMenuInput returns 19 for any row.
        updateMenu(event, chapterInfo, 132, true, 20);
        break;

      case 14:
        // Options in game and from the menus differ only in title and text ids; both lists hold
        // the two sound toggles.
        if (levelLoaded) {
          updateMenu(event, pauseOptionsItems, 38, true, 20);
        } else {
          updateMenu(event, optionsMenuItems, 7, true, 20);
        }
        break;

      case 15:
        // Exit confirmation: the left soft key quits, since screen 0 ends run, and the right soft
        // key goes back.
        if (event == EVENT_UPDATE) {
          drawTitle(28, 2, 1);

          if ((keys & 0x2000) != 0) {
            setPendingScreen(0, NULL);
          }
          if ((keys & 0x4000) != 0) {
            setPendingScreen(11, NULL);
          }
        }
        break;

      case 16:
        if (event == EVENT_UPDATE) {
          setPendingScreen(20, NULL);
        }
        break;

      case 17:
        if (event == EVENT_ENTER) {
          // Waits 2048 (half a second) before going on to pendingScreen.
          fadeTime = 2048;
        } else if (event == EVENT_UPDATE) {
          fadeTime -= frameDelta;
          if (fadeTime < 0) {
            fadeTime = 0;
            applyPendingScreen();
          }
          dirtyFlags |= 0xb;
        }
        break;

      case 19:
        // Level menu built from the chapter's levelInfo rows; any choice leads to 20.
        updateMenu(event, levelInfo[chapter], 136, true, 20);
        break;

      case 20:
        // Passes straight on to screen 8, which prepares the level parameters and then goes to 9.
        setPendingScreen(8, 9);
        drawBlankLoading();
        break;

      case 22:
        if (event == EVENT_UPDATE) {
          drawTitle(20, 0, 1);

          if ((keys & 0x2000) != 0) {
            // Resets progress and saves it at once, then opens the chapter menu.
            resetProgress();
            accessRecordStore(true);
            setPendingScreen(13, NULL);
          }
          if ((keys & 0x4000) != 0) {
            setPendingScreen(11, NULL);
          }
        }
        break;

      // help pages
      case 23:
        // Help pages. From the menus there are five pages: left moves back, and fire or right
        // moves forward. In game only page 1 is shown. Up and down step through the tips of pages
        // 2 to 4.
        if (event == EVENT_ENTER) {
          if (levelLoaded) {
            menuIndex = 1;
          } else {
            menuIndex = 0;
          }
        } else if (event == EVENT_UPDATE) {
          if ((keys & 0x4000) != 0) {
            if (!levelLoaded) {
              setPendingScreen(11, NULL);
            } else {
              setPendingScreen(6, NULL);
            }
          } else if ((keys & 0x80) == 0 && (keys & 0x40) == 0 && (keys & 0x2000) == 0) {
            if ((keys & 0x20) != 0) {
              if (!levelLoaded) {
                if (--menuIndex < 0) {
                  menuIndex = 4;
                }
                creatureTip = 0;
                pickupTip = 0;
                extraTip = 0;
              }
            } else if ((keys & 0x200) != 0) {
              if (++creatureTip >= 3) {
                creatureTip = 0;
              }
              if (++pickupTip >= 3) {
                pickupTip = 0;
              }
              if (++extraTip >= 4) {
                extraTip = 0;
              }
            } else if ((keys & 8) != 0) {
              if (--creatureTip < 0) {
                creatureTip = 2;
              }
              if (--pickupTip < 0) {
                pickupTip = 2;
              }
              if (--extraTip < 0) {
                extraTip = 3;
              }
            }
          } else if (!levelLoaded) {
            menuIndex = (menuIndex + 1) % 5;
            creatureTip = 0;
            pickupTip = 0;
            extraTip = 0;
          }
          graphics.setColor(0);
          graphics.fillRect(0, 0, 128, 128);
          drawArrow(30, 12, 2);
          drawArrow(98, 12, 3);
          switch (menuIndex) {
            case 0: {
              fonts[0].drawLines(graphics, texts[169], 64, 14, Graphics.HCENTER | Graphics.VCENTER);
              int lineY = 25;
              for (int n = 170; n <= 172; n++) {
                lineY += fonts[0].drawText(graphics, texts[n], 64, lineY, 118, Graphics.HCENTER | Graphics.TOP) + 10;
              }
              break;
            }
            case 1: {
              Sprite icons = sprites[4];
              if (!levelLoaded) {
                fonts[0].drawLines(graphics, texts[173], 64, 14, Graphics.HCENTER | Graphics.VCENTER);
              } else {
                fonts[0].drawLines(graphics, texts[35], 64, 14, Graphics.HCENTER | Graphics.VCENTER);
              }
              // pulse swings from 5 to 0 and back over 4096 ticks, moving the direction arrows in
              // and out.
              int pulse = abs((int) (clockTicks & 0xfffL) - 2048) * 10 >> 12;
              icons.getBounds(rect, 18, 0, 0, 0);
              icons.drawSequence(graphics, 18, 64, 62 + (rect[3] - rect[1] >> 1), 0);
              Sprite arrows = sprites[19];
              sprites[19].drawSequence(graphics, 63, 49, 113, 0);
              if (!levelLoaded) {
                fonts[0].drawLines(graphics, texts[31], 66, 113, Graphics.TOP | Graphics.LEFT);
              } else {
                fonts[0].drawLines(graphics, texts[36], 66, 113, Graphics.TOP | Graphics.LEFT);
              }
              arrows.drawSequence(graphics, 21, 42 - pulse, 64, 0);
              arrows.drawSequence(graphics, 22, 86 + pulse, 64, 0);
              arrows.drawSequence(graphics, 23, 64, 42 - pulse, 0);
              arrows.drawSequence(graphics, 24, 64, 86 + pulse, 0);
              arrows.drawSequence(graphics, 25, 42 - pulse, 42 - pulse, 0);
              arrows.drawSequence(graphics, 26, 86 + pulse, 42 - pulse, 0);
              arrows.drawSequence(graphics, 27, 42 - pulse, 86 + pulse, 0);
              arrows.drawSequence(graphics, 28, 86 + pulse, 86 + pulse, 0);
              drawSoftKeys(1, -1);
              break;
            }
            case 2: {
              Sprite font = fonts[0];
              font.drawLines(graphics, texts[176], 64, 14, Graphics.HCENTER | Graphics.VCENTER);
              graphics.setColor(16316416);
              drawArrow(64, 35, 0);
              drawArrow(64, 116, 1);
              if (creatureTip == 0) {
                sprites[33].drawSequence(graphics, 4, 10, 76, 0);
                font.drawText(graphics, texts[177], 74, 76, 98, Graphics.HCENTER | Graphics.VCENTER);
              }
              if (creatureTip == 1) {
                sprites[33].drawSequence(graphics, 6, 10, 76, 0);
                font.drawText(graphics, texts[178], 74, 76, 98, Graphics.HCENTER | Graphics.VCENTER);
              }
              if (creatureTip == 2) {
                sprites[33].drawSequence(graphics, 5, 10, 76, 0);
                font.drawText(graphics, texts[179], 74, 76, 98, Graphics.HCENTER | Graphics.VCENTER);
              }
              break;
            }
            case 3: {
              Sprite font = fonts[0];
              font.drawLines(graphics, texts[180], 64, 14, Graphics.HCENTER | Graphics.VCENTER);
              graphics.setColor(16316416);
              drawArrow(64, 40, 0);
              drawArrow(64, 113, 1);
              if (pickupTip == 0) {
                sprites[33].getBounds(rect, 1, 0, 0, 0);
                int h = rect[3] - rect[1];
                sprites[33].drawSequence(graphics, 1, 10, 76 - rect[1] - (h >> 1), 0);
                font.drawText(graphics, texts[182], 74, 76, 108, Graphics.HCENTER | Graphics.VCENTER);
              }
              if (pickupTip == 1) {
                sprites[33].getBounds(rect, 2, 0, 0, 0);
                int h = rect[3] - rect[1];
                sprites[33].drawSequence(graphics, 2, 10, 76 - rect[1] - (h >> 1), 0);
                font.drawText(graphics, texts[183], 74, 76, 108, Graphics.HCENTER | Graphics.VCENTER);
              }
              if (pickupTip == 2) {
                sprites[33].getBounds(rect, 3, 0, 0, 0);
                int h = rect[3] - rect[1];
                sprites[33].drawSequence(graphics, 3, 10, 76 - rect[1] - (h >> 1), 0);
                font.drawText(graphics, texts[184], 74, 76, 108, Graphics.HCENTER | Graphics.VCENTER);
              }
              break;
            }
            case 4: {
              Sprite font = fonts[0];
              font.drawLines(graphics, texts[185], 64, 14, Graphics.HCENTER | Graphics.VCENTER);
              for (int i = 0; i < 4; i++) {
                if (i == 0) {
                  sprites[19].getBounds(rect, 1, 0, 0, 0);
                  int h = rect[3] - rect[1];
                  sprites[19].drawSequence(graphics, 1, 10, 37 - rect[1] - (h >> 1), 0);
                  font.drawText(graphics, texts[186], 74, 39, 108, Graphics.HCENTER | Graphics.VCENTER);
                }
                if (i == 1) {
                  sprites[19].getBounds(rect, 2, 0, 0, 0);
                  int h = rect[3] - rect[1];
                  sprites[19].drawSequence(graphics, 2, 10, 58 - rect[1] - (h >> 1), 0);
                  font.drawText(graphics, texts[187], 74, 63, 108, Graphics.HCENTER | Graphics.VCENTER);
                }
                if (i == 2) {
                  sprites[19].getBounds(rect, 3, 0, 0, 0);
                  int h = rect[3] - rect[1];
                  sprites[19].drawSequence(graphics, 3, 10, 85 - rect[1] - (h >> 1), 0);
                  font.drawText(graphics, texts[188], 74, 84, 108, Graphics.HCENTER | Graphics.VCENTER);
                }
                if (i == 3) {
                  sprites[19].getBounds(rect, 4, 0, 0, 0);
                  int h = rect[3] - rect[1];
                  sprites[19].drawSequence(graphics, 4, 10, 102 - rect[1] - (h >> 1), 0);
                  font.drawText(graphics, texts[189], 74, 110, 108, Graphics.HCENTER | Graphics.VCENTER);
                }
              }
              break;
            }
            default:
              break;
          }
          if (levelLoaded) {
            drawSoftKeys(1, -1);
          } else {
            drawSoftKeys(1, 2);
          }
        }
        break;

      case 24:
        if (event == EVENT_UPDATE) {
          if ((keys & 0x4000) != 0) {
            fonts[0].paletteIndex = 0;
            setPendingScreen(11, NULL);
          }
          clearScreen();
          Sprite font = fonts[0];
          font.paletteIndex = 0;
          for (int i = 0; i < 8; i++) {
            if (i + 194 != 200 && i + 194 != 201) {
              font.drawLines(graphics, texts[i + 194], 64, 35 + 10 * i, Graphics.HCENTER | Graphics.TOP);
            }
          }
          drawSoftKeys(1, -1);
        }
        break;

      // splash screen
      case 25:
        if (event == EVENT_ENTER) {
          playSound(0, 1, 1);
        } else if (event == EVENT_UPDATE) {
          if (splashImage == null) {
            try {
              splashImage = Image.createImage("/splash.png");
            } catch (Exception ignored) { }
          }
          graphics.drawImage(splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
          // The prompt shows when clockTicks modulo 6 is above 2; any key goes to the main menu.
          if (clockTicks % 6L > 2L) {
            fonts[0].drawLines(graphics, texts[1], 64, 121, Graphics.HCENTER | Graphics.BOTTOM);
            fonts[0].drawLines(graphics, texts[1], 64, 121, Graphics.HCENTER | Graphics.BOTTOM);
          }
          if (keys != 0) {
            setPendingScreen(11, NULL);
          }
        }
        break;

      case 26:
        updateMenu(event, settingsMenuItems, 2, false, 10);
        break;

      case 31:
        // The confirmation matches the pause row in confirmAction: row 1 confirms leaving for the
        // main menu, row 2 restarting the level, and the last row quitting. Row 0 of each list
        // returns to the pause menu.
        if (confirmAction == 1) {
          updateMenu(event, resetConfirmItems, 162, false, 20);
        } else if (confirmAction == 2) {
          updateMenu(event, menuConfirmItems, 161, false, 20);
        } else if (confirmAction == pauseMenuItems.length - 1) {
          updateMenu(event, exitConfirmItems, 163, false, 20);
        }
        break;

      // end-of-level animation of the player
      case 32:
        if (event == EVENT_ENTER) {
          // endGameTimer is reused as the wait after the animation ends. Fire skips that wait.
          endGameTimer = 16384;
          int animation;
          if (gold >= goal) {
            animation = 26;
          } else {
            animation = 27;
          }
          // Animation 26 plays after a pass and 27 after a failure, once each; the results follow
          // through screen 17.
          player.parts[0].play(animation, 1, -1);
          Unit.actionZone = -1;
          Unit.actionType = -1;
        } else if (event == EVENT_UPDATE) {
          AnimatedSprite body = player.parts[0];
          if (body.stopped) {
            if ((endGameTimer -= frameDelta) <= 0 || (keys & 0x40) != 0 || (keys & 0x40) != 0) {
              setPendingScreen(17, 5);
            }
          } else {
            body.advance(frameDelta);
          }
          drawWorld();
        }
        break;

      case 33:
        // Shown once after the final level; it continues to screen 24 and then the main menu.
        if (event == EVENT_UPDATE) {
          if ((keys & 0x40) != 0 || (keys & 0x2000) != 0) {
            playSound(5, 0, 1);
            setPendingScreen(24, 11);
          }
          clearScreen();
          fonts[0].drawLines(graphics, texts[203], 64, 64, Graphics.HCENTER | Graphics.TOP);
          drawSoftKeys(-1, 2);
        }
        break;

      case 34:
        // Paused hint drawn over the world; the right soft key opens the pause menu.
        if (event == EVENT_UPDATE) {
          Sprite font = fonts[0];
          font.paletteIndex = 0;
          dirtyFlags |= 0xb;
          drawWorld();
          font.drawLines(graphics, texts[35], 64, 24, Graphics.HCENTER | Graphics.VCENTER);
          drawFramedBox(15, 34, 98, 73);
          Sprite icons = sprites[4];
          icons.getBounds(rect, 18, 0, 0, 0);
          icons.drawSequence(graphics, 18, 64, 67 + (rect[3] - rect[1] >> 1), 0);
          sprites[19].drawSequence(graphics, 63, 64, 120, 0);
          font.drawLines(graphics, texts[36], 64, 130, Graphics.HCENTER | Graphics.TOP);
          drawSoftKeys(6, -1);
          if ((keys & 0x4000) != 0) {
            setPendingScreen(6, NULL);
          }
        }
        break;

      default:
        break;
    }
  }
        static byte[] dataBuffer;
        private static int cash;
        private static byte[][] progressValues;
        private static byte[][] progressStates;
        private static boolean[][] progressFlags;
        /**
         * firstActor marks targets and secondActor the current action; initActors gives both
         * sprite 19.
         */
        private static AnimatedSprite firstActor;
        private static AnimatedSprite secondActor;
        private static AnimatedSprite speechAnchor;
        /**
         * Six popup slots for taken orders; a slot is free when its timer is 0 or less.
         */
        static int[] orderPopupTimers;
        static int[] orderPopupX;
        static int[] orderPopupY;
        static int[] orderPopupCounts;
        static int[] orderPopupIcons;
        private static int rewardAmount;
        private static int rewardTimer;
        private static int rewardX;
        private static int rewardY;
        private static int[][] menuItems;
        /**
         * Shift of 0 to 2 pixels for menu arrows, set on the results screen.
         */
        private static int arrowOffset;
        private static int[][] gameMenuItems;
        private static int[][] optionItems, hardOptionItems;
        private static int[][] groupItems;
    private static Image cachedImage;
        private static int enabledCount;
        /**
         * Channel switches: [0] for channel 0 and [1] for channel 1. playSound does nothing on a
         * channel that is off.
         */
        private static boolean[] optionFlags;


    /**
     * Sets up a new game: first chapter and level, no stars, no stock, all flags true and no
     * money. It writes nothing to storage; callers save separately.
     */
    private static void resetProgress() {
        chapter = 0;
        currentLevel = 0;
        reachedLevel = 0;
        allLevelsUnlocked = false;
        // Each of the first chapters.length rows needs at least 10 entries in all three progress
        // tables.
        for (int i = 0; i < chapters.length; i++) {
            for (int j = 0; j < 10; j++) {
                levelStars[i][j] = 0;
            }
            for (int j = 0; j < 10; j++) {
                bytesP[i][j] = 0;
                flagsR[i][j] = true;
            }
        }
        totalEarnings = 0;
        cash = 0;
    }

    // left, top and style are not used
    private static void drawLabel(int left, int top, int value,
        int x, int y, int style) {
        Sprite font = fonts[0];
        // Anchor 10 is RIGHT | VCENTER; clipStart and clipEnd return to -1 afterwards, as they do
        // after the debt text in drawWorld.
        Sprite.formatInt(value, 20);
        // This inserts glyph 112 in front of the formatted digits, so formatInt must leave
        // clipStart at 1 or more.
        Sprite.clipStart--;
        Sprite.digitBuffer[Sprite.clipStart] = 112;
        font.paletteIndex = 0;
        font.drawLines(graphics, Sprite.digitBuffer, x, y, 10);
        Sprite.clipStart = -1;
        Sprite.clipEnd = -1;
    }

    private static void initActors() {
        // This must run before resetActors, hideEdgeArrows, showEdgeArrow or drawOrderPopups, which index
        // these arrays. sprites[19] must already be loaded.
        firstActor = new AnimatedSprite();
        firstActor.tileSet = sprites[19];
        secondActor = new AnimatedSprite();
        secondActor.tileSet = sprites[19];
        orderPopupTimers = new int[6];
        orderPopupX = new int[6];
        orderPopupY = new int[6];
        orderPopupCounts = new int[6];
        orderPopupIcons = new int[6];
        edgeArrows = new AnimatedSprite[12];
        for (int i = 0; i < 12; i++) {
            edgeArrows[i] = new AnimatedSprite();
        }
    }

    /**
     * Restarts the HUD state for a level: markers restarted, popups and edge arrows hidden, banner
     * done and no speech. The 12 edge arrows are placed on alternating left and right edges with
     * animations 9 to 20.
     */
    private static void resetActors() {
        firstActor.play(0, -1, -1);
        secondActor.play(1, -1, -1);
        dirtyFlags |= 8 | 2 | 1;
        bannerState = 3;
        speechIndex = -1;
        speechTimer = 0;
        for (int i = 0; i < 6; i++) {
            orderPopupTimers[i] = 0;
        }
        hideEdgeArrows();
        for (int i = 0; i < 12; i++) {
            final AnimatedSprite anim = edgeArrows[i];
            if ((i & 1) == 0) {
                anim.offsetX = 0;
            } else {
                anim.offsetX = 128;
            }
            anim.tileSet = sprites[19];
            anim.play(9 + i, -1, -1);
        }
    }

    // Fills a box and surrounds it with a bordered frame.
    private static void drawFramedBox(int x, int y, int width, int height) {
        graphics.setColor(0x271309);
        graphics.fillRect(x, y - 15, width, height + 15);

        int i2 = height + 15;
        int k = width;
        int j1 = y - 15;
        int k1 = x;
        // The box extends 15 pixels above y. Bars 12 pixels high are drawn above and below it, and
        // 12-pixel side columns with shaded insets frame both sides.
        drawBarShort(k1, j1 - 12, k);
        drawBarShort(k1, j1 + i2, k);
        j1 -= 12;
        i2 += 24;
        graphics.setColor(0x271309);
        graphics.fillRect(k1 - 12, j1, 12, i2);
        graphics.fillRect(k1 + k, j1, 12, i2);
        graphics.setColor(0x4c1a14);
        graphics.fillRect((k1 - 12) + 4, j1 + 4, 4, i2 - 8);
        graphics.fillRect((k1 + k) + 4, j1 + 4, 4, i2 - 8);
        graphics.fillRect((k1 - 12) + 4, j1 + 4, 8, 4);
        graphics.fillRect(k1 + k, j1 + 4, 8, 4);
        graphics.fillRect((k1 - 12) + 4, (j1 + i2) - 12 + 4, 8, 4);
        graphics.fillRect(k1 + k, (j1 + i2) - 12 + 4, 8, 4);
        graphics.setColor(0x9b3726);
        graphics.fillRect((k1 - 12) + 8, j1 + 8, -4, i2 - 16);
        graphics.fillRect((k1 + k) + 8, j1 + 8, -4, i2 - 16);
        graphics.fillRect((k1 - 12) + 8, j1 + 8, 4, -4);
        graphics.fillRect(k1 + k, j1 + 8, 4, -4);
        graphics.fillRect((k1 - 12) + 8, (j1 + i2) - 12 + 8, 4, -4);
        graphics.fillRect(k1 + k, (j1 + i2) - 12 + 8, 4, -4);
    }

    private static void drawPanel(int x, int y, int width, int height, int tailX) {
        // The caller's colour is saved and restored. The tail frame from sprites[20] is drawn at x
        // tailX on the panel's bottom edge.
        int savedColor = graphics.getColor();
        graphics.setColor(0x4c1a14);
        graphics.fillRoundRect(x, y - 2, width, height, 3, 3);
        graphics.setColor(0x271309);
        graphics.fillRoundRect(x + 1, (y - 2) + 1, width - 2, height - 2, 3, 3);
        Sprite tailSprite = sprites[20];
        tailSprite.drawSequence(graphics, 0, tailX, y + height - 2, 0);
        graphics.setColor(savedColor);
    }

    /**
     * Draws text in a speech panel above (x, y) with its tail at the original x. A single line
     * gets a panel about 8 pixels wider than the text, and longer text wraps at 88 pixels in a
     * 96-pixel panel. The panel is pushed inside the 128-pixel screen, while the tail stays at the
     * speaker.
     */
    static final void drawMessage(byte[] message, int x, int y, boolean found) {
        Sprite font = fonts[0];
        int wrapWidth = 88; // text box width
        int height = font.measureHeight(message, wrapWidth);
        int halfWidth;
        if (height <= font.fontMetrics[2]) {
            font.layoutText(message, 0, message.length);
            halfWidth = (Sprite.maxLineWidth >> 1) + 7;
        } else {
            halfWidth = 51;
        }
        height += 6;
        byte origin = 0;
        final int boxX = x;
        if ((y - height) + origin < 0) {
            y = height;
        }
        if (x - halfWidth < 0) {
            x = halfWidth;
        }
        if (x + halfWidth > origin + 128) {
            x = (origin + 128) - halfWidth;
        }
        drawPanel((x - halfWidth) + 3, (y - height) + origin, (halfWidth << 1) - 6, height, boxX);
        int oldAttr = font.paletteIndex;
        font.paletteIndex = 0;
        font.drawText(graphics, message, x, ((y - (height >> 1)) - 4) + origin, wrapWidth, 3);
        font.paletteIndex = oldAttr;
    }

    /**
     * Shows text textId above actor for 6144 ticks (1.5 seconds); a newer call replaces it.
     */
    static final void showSpeech(int textId, AnimatedSprite actor) {
        speechAnchor = actor;
        speechIndex = textId;
        final int[] frameBox = speechAnchor.getBounds();
        speechX = frameBox[0] + (frameBox[2] - frameBox[0] >> 1);
        speechTimer = 6144;
    }

    private static void placeActor(int x, int y, AnimatedSprite actor, int animation) {
        if (y < 10) {
            // y is clamped to 10..127, the same range showEdgeArrow uses.
            y = 10;
        }
        if (y > 127) {
            y = 127;
        }
        actor.offsetX = x;
        actor.offsetY = y;
        // The animation restarts only when it changes, so calling this every frame keeps it
        // running. A negative animation keeps the current one.
        if (animation >= 0 && actor.tileIndex != animation) {
            actor.play(animation, -1, -1);
        }
        actor.paint(graphics);
    }

    /**
     * Each active popup is a small panel 20 pixels above its zone with the dish icon and the
     * member count.
     */
    private static void drawOrderPopups(final Graphics g) {
        for (int i = 0; i < 6; i++) {
            if (orderPopupTimers[i] > 0) {
                final int scrollX = orderPopupX[i] - cameraX2; // screen position
                final int scrollY = (orderPopupY[i] - 20) - cameraY2; // screen position
                drawPanel(scrollX - 11, scrollY - 14, 24, 18, scrollX);
                sprites[18].drawPiece(g, orderPopupIcons[i], 0, scrollX + 3 - 1,
                        (scrollY + 4) + 1, 0);
                sprites[19].drawPiece(g, 23, orderPopupCounts[i], scrollX + 2, scrollY - 8, 0);
            }
        }
    }

    static final void addMoney(int amount, Unit creature) {
        // values[7] indexes customers, so it must be a valid index. Gold is added at once, while the
        // popup position and 15-tick timer only drive the display.
        final int unitIndex = creature.values[7];
        final AnimatedSprite part = customers[unitIndex].parts[0];
        final int x = part.getAbsoluteX();
        final int y = part.getAbsoluteY();
        popupValue = amount;
        popupTimer = 15;
        popupX = x;
        popupY = y;
        gold += amount;
        dirtyFlags |= 8;
    }

    private static void hideEdgeArrows() {
        for (int i = 0; i < 12; i++) {
            edgeArrows[i].visible = false;
        }
    }

    /**
     * Shows edge arrow index at height y. When the point lies outside the player's region, a door
     * arrow (10, or 11 for indices 8 and 9) instead points at the first door entry (kind 5) in the
     * current region other than the action zone. It is clamped to the screen edge and animated 19
     * to 22 by side, and nothing changes while that arrow already shows.
     */
    static void showEdgeArrow(int index, int x, int y) {
        if (y < 10) {
            y = 10;
        }
        if (y > 127) {
            y = 127;
        }
        if (findRegion((x + cameraX2 << 12) / 8,
                (y + cameraY2 << 12) / 8) != currentRegion) {
            final boolean flag = index == 8 || index == 9;
            AnimatedSprite marker = edgeArrows[10];
            AnimatedSprite altMarker = edgeArrows[11];
            if ((!flag || altMarker.visible) && (flag || marker.visible)) {
                return;
            }
            int j1 = -1;
            for (; (j1 = findNextOfType(5, (j1 + 1))) != -1;) {
                if (Unit.actionZone != j1 && findEntryRegion(j1) == currentRegion) {
                    if (flag) {
                        marker.visible = false;
                        marker = altMarker;
                    }
                    marker.visible = true;
                    marker.offsetX = entryPos[j1][0] - cameraX2;
                    int k1 = 0;
                    if (marker.offsetX < 64) {
                        k1 = flag ? 21 : 19;
                        marker.offsetX = max(marker.offsetX, 0);
                    } else {
                        k1 = flag ? 22 : 20;
                        marker.offsetX = min(marker.offsetX, 128);
                    }
                    if (marker.tileIndex != k1) {
                        marker.play(k1, -1, -1);
                    }
                    marker.offsetY = entryPos[j1][1] - cameraY2;
                    break;
                }
            }
        } else {
            // Inside the region, the arrow keeps its edge x from resetActors and takes y only when
            // it first appears.
            final AnimatedSprite actor = edgeArrows[index];
            if (!actor.visible) {
                actor.visible = true;
                actor.offsetY = y;
            }
        }
    }

    private static void drawEdgeArrows(Graphics g) {
        for (int i = 0; i < 12; i++) {
            AnimatedSprite anim = edgeArrows[i];
            if (anim.visible) {
                anim.paint(g);
            }
        }
    }

    private static void clearScreen() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 128);
    }

    private static void drawBar(int x, int y, int width, int height) {
        graphics.setColor(0x271309); // dark brownish red
        graphics.fillRect(x, y, width, height);
        graphics.setColor(0x4c1a14); // medium brownish red
        // Each band is inset 4 px top and bottom. For example height 30 at y 10 gives dark 10..40,
        // medium 14..36 and light 18..32.
        graphics.fillRect(x, y + 4, width, height - 8);
        graphics.setColor(0x9b3726); // lighter brownish red
        graphics.fillRect(x, y + 4 + 4, width, height - 8 - 8);
    }

    private static void drawBarShort(int x, int y, int width) {
        drawBar(x, y, width, 12);
    }

    /**
     * Draws the right soft-key label, then the left one; -1 matches no case and draws nothing.
     */
    private static void drawSoftKeys(final int rightIndex, final int leftIndex) {
        drawSoftKey(rightIndex, false);
        drawSoftKey(leftIndex, true);
    }

    /**
     * Icons 0 and 2 share one tile and 1 uses another; 3 to 9 draw text labels in the bottom
     * corner.
     */
    private static void drawSoftKey(int icon, boolean left) {
        final Sprite icons = sprites[34];
        final Sprite view = fonts[0];
        view.paletteIndex = 0;
        int y = 0;
        int x = 0;
        int anchor = 0;
        switch (icon) {
            case 0:
            case 2:
                y = 128 - icons.getTileHeight(1);
                if (!left) {
                    x = 128 - icons.getTileWidth(1);
                }
                icons.drawTile(graphics, 1, x, y, 0);
                break;
            case 1:
                y = 128 - icons.getTileHeight(0);
                if (!left) {
                    x = 128 - icons.getTileWidth(0);
                }
                icons.drawTile(graphics, 0, x, y, 0);
                break;
            case 3:
                // 36 = BOTTOM | LEFT, 40 = BOTTOM | RIGHT
                x = 0;
                anchor = 36;
                if (!left) {
                    x = 128;
                    anchor = 40;
                }
                fonts[0].drawLines(graphics, texts[42],
                    x, 128, anchor);
                break;
            case 4:
                x = 0;
                anchor = 36;
                if (!left) {
                    x = 128;
                    anchor = 40;
                }
                fonts[0].drawLines(graphics, texts[43],
                    x, 128, anchor);
                break;
            case 5:
                x = 0;
                anchor = 36;
                if (!left) {
                    x = 128;
                    anchor = 40;
                }
                fonts[0].drawLines(graphics, texts[42],
                    x, 128, anchor);
                break;
            case 6:
                x = 0;
                anchor = 36;
                if (!left) {
                    x = 128;
                    anchor = 40;
                }
                fonts[0].drawLines(graphics, texts[46],
                    x, 128, anchor);
                break;
            case 7:
                x = 0;
                anchor = 36;
                if (!left) {
                    x = 128;
                    anchor = 40;
                }
                fonts[0].drawLines(graphics, texts[43],
                    x, 128, anchor);
                break;
            case 8:
                x = 0;
                anchor = 36;
                if (!left) {
                    x = 128;
                    anchor = 40;
                }
                fonts[0].drawLines(graphics, texts[47],
                    x, 128, anchor);
                break;
            case 9:
                x = 0;
                anchor = 36;
                if (!left) {
                    x = 128;
                    anchor = 40;
                }
                fonts[0].drawLines(graphics, texts[48],
                    x, 128, anchor);
                break;
        }
    }

    // returns menu selection
    private static int handleMenuInput(int rowCount, int wrapCount) {
        // Returns the screen to go to, or -1 when nothing was chosen. menuIndex is first clamped
        // into the rows, then down and up move it with wrap-around, and fire or the left soft key
        // choose the row.
        int choice = -1;
        menuCount = rowCount;
        if (menuIndex < 0) {
            menuIndex = 0;
        }
        if (menuIndex >= rowCount) {
            menuIndex = rowCount - 1;
        }
        if ((keys & 0x200) != 0) {
            playSound(4, 0, 1);
            if (wrapCount != -1) {
                // Wrapping uses wrapCount, the enabled count, when given. Rows at or past it are then
                // never reached, so disabled rows must come after the enabled ones. A wrapCount of 0
                // here makes % throw ArithmeticException.
                menuIndex = (menuIndex + 1) % wrapCount;
            } else {
                menuIndex = (menuIndex + 1) % rowCount;
            }
            needsFlush = true;
        }
        if ((keys & 8) != 0) {
            playSound(4, 0, 1);
            menuIndex--;
            if (menuIndex < 0) {
                if (wrapCount != -1) {
                    menuIndex += wrapCount;
                } else {
                    menuIndex += rowCount;
                }
            }
            needsFlush = true;
        }
        if ((keys & 0x40) != 0
                || (keys & 0x2000) != 0) {
            playSound(5, 0, 1);
            // The returned action is column 1 of the row, except screens 13 and 19 always return
            // 19 and 20. Screen 6 records the row in confirmAction for screen 31.
            choice = menuItems[menuIndex][1];
            if (screen == 13) {
                choice = 19;
            } else if (screen == 19) {
                choice = 20;
            } else if (screen == 6) {
                confirmAction = menuIndex;
            }
            if (screen == 14) {
                choice = -1;
                selectMenuItem();
            }
        }
        if ((keys & 0x4000) != 0) {
            // Back leads to 11 or 6 on screens 13 and 14, depending on levelLoaded, and to 13 from
            // screen 19. Other screens return -1.
            if (screen == 13 || screen == 14) {
                if (!levelLoaded) {
                    choice = 11;
                } else {
                    choice = 6;
                }
            } else if (screen == 19) {
                choice = 13;
            }

        }
        return choice;
    }

    /**
     * Clears the screen, draws a centred question text wrapped at 118 pixels, and draws the right
     * and left soft keys.
     */
    private static void drawTitle(int titleIndex, int icon,
            int indentAmount) {
        clearScreen();
        final Sprite view1 = fonts[0];
        view1.paletteIndex = 0;
        view1.drawText(graphics, texts[titleIndex], 64, 64, 118, 3);
        view1.drawText(graphics, texts[titleIndex], 64, 64, 118, 3);
        drawSoftKeys(1, icon);
    }

    private static void updateMenu(int phase, int rows[][], int titleText,
            boolean showBar, final int indentAmount) {
        // EVENT_ENTER initialises on entry and EVENT_UPDATE runs each frame. Dropping cachedImage
        // before gc frees its memory for the new menu.
        if (phase == EVENT_ENTER) { // init
            if (cachedImage != null) {
                cachedImage = null;
                System.gc();
            }
            // menuItems keeps the rows array itself, so edits such as disabling levels or renaming
            // sound rows change the shared table.
            menuIndex = 0;
            menuItems = rows;
            if (screen == 19) {
                if (!allLevelsUnlocked) {
                    reachedLevel = currentLevel;
                }
                menuIndex = currentLevel;
                if (!allLevelsUnlocked) {
                    // When not allLevelsUnlocked, rows after currentLevel get label -1. They then count as
                    // disabled in enabledCount and draw as string 122.
                    for (int j2 = 0; j2 < menuItems.length; j2++) {
                        if (j2 > currentLevel) {
                            menuItems[j2][0] = -1;
                        }
                    }
                }
            }
            // The menu music restarts on entering the main menu, except when coming back from one
            // of its own sub-screens or from the title.
            if (screen == 11 && prevScreen != 25
                    && prevScreen != 14
                    && prevScreen != 15
                    && prevScreen != 24 && prevScreen != 23 && prevScreen != 13
                    && prevScreen != 22) {
                playSound(0, 1, 1);
            }
            enabledCount = 0;
            for (int l = 0; l < menuItems.length; l++) {
                if (menuItems[l][0] != -1) {
                    enabledCount++;
                }
            }
        } else if (phase == EVENT_UPDATE) {
            // checkKeySequence(1) sets both the lifetime total and cash to 1000000.
            if (checkKeySequence(1)) {
                playSound(5, 0, 1);
                totalEarnings = 1000000;
                cash = 1000000;
            }
            int k = 0;
            if (13 != screen) {
                k = handleMenuInput(menuItems.length, enabledCount);
            } else if (!allLevelsUnlocked) {
                k = handleMenuInput(1, -1);
                // On screen 13 while not allLevelsUnlocked, only one row is navigable, and currentLevel can only
                // rise to reachedLevel, never fall.
                if (reachedLevel > currentLevel) {
                    currentLevel = reachedLevel;
                }
            } else {
                k = handleMenuInput(menuItems.length, enabledCount);
            }

            if (k >= 0) { // something chosen
                if (screen != 14) {
                    selectMenuItem();
                }
                // Confirming the main menu on screen 31 goes through screen 10, so the level is
                // released first.
                if (k == 11 && screen == 31) {
                    setPendingScreen(10, k);
                } else {
                    setPendingScreen(k, -1);
                }
                return;
            }
            if (needsFlush) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 128, 128);
                if (showBar) {
                    drawBar(0, 0 + 10, 128, 30);
                }
                if (titleText != -1) {
                    fonts[0].drawLines(graphics, texts[titleText], 64, 0 + 27,
                            3);
                }
                final Sprite fontVar = fonts[0];
                fontVar.paletteIndex = 0;
                if (needsFlush) {
                    // Rows are spaced by the font height plus 2, centred on y 64, then shifted by
                    // indentAmount. Example: height 8 and 6 rows give (60 - 5) / 2 = 27, so rows
                    // start at 37 plus the indent.
                    int l1 = fontVar.fontMetrics[2] + 5;
                    l1 -= 3;
                    int k2 = (l1 * menuCount - 5) / 2;
                    k2 = 0 + 64 - k2;
                    k2 += indentAmount;
                    for (int j2 = 0; j2 < menuCount; j2++) {
                        int textId = menuItems[j2][0];
                        if (13 != screen) {
                            if (textId == -1) {
                                textId = 122;
                            }
                        } else if (!allLevelsUnlocked) {
                            // Locked chapter menus show one row with a placeholder text for the
                            // current chapter.
                            if (chapter == 0) {
                                textId = 130;
                            } else {
                                textId = 131;
                            }
                        }
                        fontVar.drawLines(graphics, texts[textId], 64,
                                k2, 3);
                        if (j2 == menuIndex) { // highlighted row
                            // Arrows sit 8 px beyond each side of the row's text. They are placed
                            // from Sprite.maxLineWidth read right after drawing that row.
                            drawArrow(
                                    64 - (Sprite.maxLineWidth >> 1) - 5 - 3,
                                    k2 - 2, 3);
                            drawArrow(
                                    64 + (Sprite.maxLineWidth >> 1) + 5 + 3,
                                    k2 - 2, 2);
                        }
                        k2 += l1;
                    }

                    needsFlush = false;
                }
                if (screen == 11
                        || screen == 6
                        || screen == 31
                        || screen == 26) {
                    drawSoftKeys(-1, 2);
                } else if (screen == 13 || screen == 19 || screen == 14) {
                    drawSoftKeys(1, 2);
                }

                needsFlush = false;
            }
        }
    }

    // What to do when a selection is chosen
    private static void selectMenuItem() {
        switch (screen) {
            case 19:
                currentLevel = menuIndex;
                break;
            case 13:
                if (allLevelsUnlocked) {
                    chapter = menuIndex;
                }
                break;
            case 26:
                // Switches sound on or off for both channels at once and updates the text ids of
                // both option menus to match.
                switch (menuIndex) {
                    case 0:
                        optionFlags[0] = false;
                        optionFlags[1] = false;
                        pauseOptionsItems[0][0] = 33;
                        pauseOptionsItems[1][0] = 31;
                        optionsMenuItems[0][0] = 16;
                        optionsMenuItems[1][0] = 14;
                        break;
                    case 1:
                        optionFlags[0] = true;
                        optionFlags[1] = true;
                        playSound(5, 0, 1);
                        pauseOptionsItems[0][0] = 34;
                        pauseOptionsItems[1][0] = 32;
                        optionsMenuItems[0][0] = 17;
                        optionsMenuItems[1][0] = 15;
                        break;
                }
                break;
            case 31:
                // confirmAction comes from the row confirmed on screen 6. Row 1 on page 2 restarts the
                // level, and row 1 on the last page goes to screen 0.
                if (confirmAction == 2) {
                    if (menuIndex == 1) {
                        initLevel();
                        resetActors();
                    }
                } else if (confirmAction == pauseMenuItems.length - 1) {
                    if (menuIndex == 1) {
                        setPendingScreen(0, -1);
                    }
                }
                break;
            // Toggles one channel and swaps that row's text id in both option tables; menuItems
            // points back at the active table and is redrawn.
            case 14:
                int k1 = -1;
                int l1 = -1;
                int i2 = -1;
                int j2 = -1;
                switch (menuIndex) {
                    case 0:
                        toggleOption(0);
                        if (optionFlags[0]) {
                            i2 = 34;
                            k1 = 17;
                        } else {
                            i2 = 33;
                            k1 = 16;
                        }
                        break;
                    case 1:
                        toggleOption(1);
                        if (optionFlags[1]) {
                            j2 = 32;
                            l1 = 15;
                        } else {
                            j2 = 31;
                            l1 = 14;
                        }
                        break;
                }
                if (k1 != -1) {
                    optionsMenuItems[0][0] = k1;
                }
                if (l1 != -1) {
                    optionsMenuItems[1][0] = l1;
                }
                if (i2 != -1) {
                    pauseOptionsItems[0][0] = i2;
                }
                if (j2 != -1) {
                    pauseOptionsItems[1][0] = j2;
                }
                menuItems = levelLoaded ? pauseOptionsItems : optionsMenuItems;
                needsFlush = true;
                break;
        }
    }

    private static void drawArrow(int x, int y, int type) {
        int frame = -1;
        // The frame is the type. Types 2 and 3 shift by arrowOffset toward the text they flank, and
        // types 0 and 1 shift vertically.
        switch (type) {
            case 1:
                y += arrowOffset;
                frame = 1;
                break;
            case 0:
                y -= arrowOffset;
                frame = 0;
                break;
            case 2:
                x -= arrowOffset;
                frame = 2;
                break;
            case 3:
                x += arrowOffset;
                frame = 3;
                break;
        }
        final Sprite arrows = sprites[35];
        arrows.drawSequence(graphics, frame, x, y - 1, 0);
    }

    static byte[] mapBytes;
    static int bossY;
    static Sprite[] activeSprites;
	private static int[][] levelValues;
	private static int[][][] levelObjects;
	private static int[][][] levelGroups;
	private static int[][][] groupMembers;
	private static int[][][] groupLinks;
	private static AnimatedSprite titleSprite;
    private static int[][] levelRefs;
	private static int loadCount;
	private static int sectionIndex;
	private static int levelNumber;
	private static boolean[] releaseAfterLoad;
	private static int[] spriteMasks;
	private static boolean[] imageNeeded;
	private static int[] sectionOffsets;
	private static int levelMusic;
	private static int soundCount;
	private static boolean soundDisabled;
	private static boolean[] channelEnabled;
	private static byte[] soundPriority;
	private static int currentChannel;

    /**
     * Empties the step list and clears all sprite requests and image marks; releaseAfterLoad
     * returns to true.
     */
    private static void resetLoadQueue() {
        loadStep = -1;
        loadCount = 0;
        for (int index = 0; index < 42; index++) {
            spriteMasks[index] = 0;
            releaseAfterLoad[index] = true;
        }
        for (int index = 0; index < 12; index++) {
            imageNeeded[index] = false;
        }
    }

    /**
     * loadQueue holds at most 20 steps.
     */
    private static void addLoadStep(int step) {
        loadQueue[loadCount] = step;
        loadCount++;
    }

    /**
     * Runs the next queued loading step; returns true once every queued step has been run.
     */
    private static boolean runLoadStep() {
        // The first call only advances from -1, so the loading screen draws once before any work.
        // After that, one step runs per call, and one more call after the last step returns true.
        // Example: three steps return true on the fifth call.
        if (loadStep == -1) {
            loadStep++;
        } else if (loadStep < loadCount) {
            switch (loadQueue[loadStep]) {
                case 0:
                    loadArchive("misc");
                    // Sets up sound bookkeeping with 6 player slots, reads the sound priorities
                    // from entry 1, creates random and loads the font table.
                    optionFlags = new boolean[2];
                    soundState = 0;
                    currentSound = -1;
                    currentChannel = -1;
                    soundCount = 6;
                    soundPlayers = new Player[6];
                    readEntry(0);
                    soundPriority = readEntry(1);
                    random = new Random();
                    loadFontTables(0, 2);
                    unloadArchive();
                    break;
                case 1:
                    {
                        // Sprite 0 becomes font 0 with the character map and metrics from step 0,
                        // so step 0 must run first.
                        sprites[0] = new Sprite();
                        sprites[2] = new Sprite();
                        loadArchive("sprite");
                        sprites[0].parseData(readEntry(0), 0, 0, 0);
                        unloadArchive();
                        Sprite sprite = sprites[0];
                        fonts[0] = sprite;
                        fonts[0].charGlyphs = charMaps[0];
                        fonts[0].fontMetrics = metricsTables[0];
                        System.gc();
                        break;
                    }
                case 2:
                    // Reads saved progress over the defaults set on screen 1.
                    accessRecordStore(false);
                    break;
                case 10:
                    // Menu texts come from misc entry 7.
                    loadArchive("misc");
                    loadTexts(7, 0, 1);
                    unloadArchive();
                    break;
                case 11:
                    requestSprite(34, -1, true);
                    requestSprite(35, -1, true);
                    requestSprite(20, -1, true);
                    requestSprite(4, -1, true);
                    requestSprite(40, -1, true);
                    requestSprite(19, -1, true);
                    requestSprite(33, -1, true);
                    loadRequestedSprites(true);
                    break;
                case 12:
                    // Clears the marks for images 7 to 11, so only lower images marked by step 13
                    // load.
                    imageNeeded[7] = false;
                    imageNeeded[8] = false;
                    imageNeeded[9] = false;
                    imageNeeded[10] = false;
                    imageNeeded[11] = false;
                    loadRequestedImages();
                    break;
                case 13:
                    // Reads each chapter's header from the level pack; fields are read in stored
                    // order into the columns described at chapterInfo and levelInfo.
                    chapterInfo = new int[chapters.length][5];
                    chapterUnlocks = new int[chapters.length][];
                    chapterTables = new int[chapters.length][][];
                    levelInfo = new int[chapters.length][][];
                    levelTables = new int[chapters.length][][];
                    levelUnlocks = new int[chapters.length][][];
                    loadArchive("level");
                    for (int level = 0; level < chapters.length; level++) {
                        seekEntry(chapters[level][0]);
                        chapterInfo[level][0] = readShort();
                        chapterInfo[level][2] = readByte();
                        chapterInfo[level][1] = readByte();
                        chapterInfo[level][3] = readByte();
                        chapterInfo[level][4] = readByte();
                        int valueCount = readByte();
                        chapterUnlocks[level] = new int[valueCount];
                        for (int index = 0; index < valueCount; index++) {
                            chapterUnlocks[level][index] = readByte();
                        }
                        int objectCount = readByte();
                        chapterTables[level] = new int[objectCount][9];
                        for (int index = 0; index < objectCount; index++) {
                            chapterTables[level][index][0] = readShort();
                            chapterTables[level][index][1] = readShort();
                            chapterTables[level][index][2] = (byte) readByte();
                            chapterTables[level][index][3] = readShort();
                            chapterTables[level][index][4] = readByte();
                            // A row's image byte marks that image for step 12.
                            byte image = (byte) readByte();
                            chapterTables[level][index][5] = image;
                            if (image >= 0 && image < imageNeeded.length) {
                                imageNeeded[image] = true;
                            }
                            int kind = readByte();
                            chapterTables[level][index][6] = kind;
                            switch (kind) {
                                case 0:
                                    chapterTables[level][index][7] = readByte();
                                    chapterTables[level][index][8] = (byte) readByte();
                                    break;
                                case 1:
                                    chapterTables[level][index][7] = readByte();
                                    break;
                                case 2:
                                    // Kinds 2 and 3 store whole seconds in fixed point, as the
                                    // level header does.
                                    chapterTables[level][index][7] = (readByte() * 1000 << 12) / 1000;
                                    break;
                                case 3:
                                    chapterTables[level][index][7] = (readByte() * 1000 << 12) / 1000;
                                    break;
                                default:
                                    break;
                            }
                        }
                        int groupCount = readByte();
                        levelInfo[level] = new int[groupCount][5];
                        levelTables[level] = new int[groupCount][];
                        levelUnlocks[level] = new int[groupCount][];
                        for (int index = 0; index < groupCount; index++) {
                            levelInfo[level][index][0] = readShort();
                            levelInfo[level][index][2] = readUnsignedShort();
                            levelInfo[level][index][3] = readByte();
                            levelInfo[level][index][1] = readByte();
                            levelInfo[level][index][4] = (byte) readByte();
                            int linkCount = readByte();
                            levelTables[level][index] = new int[linkCount];
                            for (int item = 0; item < linkCount; item++) {
                                levelTables[level][index][item] = readByte();
                            }
                            int memberCount = readByte();
                            levelUnlocks[level][index] = new int[memberCount];
                            for (int item = 0; item < memberCount; item++) {
                                levelUnlocks[level][index][item] = readByte();
                            }
                        }
                    }
                    unloadArchive();
                    break;
                case 14:
                    {
                        // Prepares the title music, saves the progress read earlier and creates
                        // the title sprite.
                        prepareSound(0, 1);
                        accessRecordStore(true);
                        String version = "1.2.8";
                        if (version.length() == 0) {
                            version = "0.0.0";
                        }
                        // the version text goes at the end of text entry 196
                        byte[] bytes = version.getBytes();
                        System.arraycopy(bytes, 0, texts[196], texts[196].length - bytes.length, bytes.length);
                        titleSprite = new AnimatedSprite();
                        titleSprite.tileSet = sprites[4];
                        titleSprite.play(6, -1, -1);
                        titleSprite.mode = 1;
                        break;
                    }
                case 15:
                    // Creates players for sound entries 0, 3, 4 and 5 of the sound pack.
                    loadArchive("sound");
                    createMidiPlayer(0);
                    createMidiPlayer(4);
                    createMidiPlayer(5);
                    createMidiPlayer(3);
                    unloadArchive();
                    break;
                case 20:
                    loadArchive("misc");
                    // Level texts from misc entry 6 replace the menu texts, and progress is saved.
                    loadTexts(6, 0, 1);
                    unloadArchive();
                    accessRecordStore(true);
                    break;
                case 21:
                    loadArchive("image");
                    // imageSet from the layout picks both the background and the map size: 1 gives
                    // 128 by 149 pixels, any other value 192 by 142.
                    background = loadImage(imageSet);
                    if (imageSet == 1) {
                        worldWidth = 65536;
                        mapHeight = 76288;
                    } else {
                        worldWidth = 98304;
                        mapHeight = 72704;
                    }
                    unloadArchive();
                    break;
                case 22:
                    // With more than one entry in kitchens, every frame of sprite 17 is requested;
                    // otherwise only frame 0.
                    if (kitchens.length > 1) {
                        requestSprite(17, -1, false);
                    } else {
                        requestSprite(17, 0, false);
                    }
                    requestSprite(18, -1, true);
                    loadRequestedSprites(true);
                    break;
                case 23:
                    // Needs the layout and the sprites: the grid uses edgeData and the map size,
                    // and the bounds use sprites. initLevel, initActors and resetActors must run
                    // in that order before the first frame, and spawning starts only on entering
                    // screen 3.
                    buildCellGrid();
                    computeActorBounds();
                    linkNeighbors();
                    player = new Unit(0, 12, 3);
                    player.parts[0].tileSet = sprites[4];
                    player.parts[1].tileSet = sprites[18];
                    player.parts[1].parent = player.parts[0];
                    player.parts[2].parent = player.parts[0];
                    initLevel();
                    initActors();
                    resetActors();
                    spawningEnabled = false;
                    break;
                case 24:
                    {
                        loadArchive("level");
                        // The header must be read first, because it sets queueSize and the spawn
                        // list that loadLevel and loadGroupTypes use.
                        int levelData = loadHeader(levelParam);
                        loadLevel(chapterParam, unlockFlags);
                        loadGroupTypes(levelData);
                        loadOrderTypes(17);
                        unlockFlags = null;
                        unloadArchive();
                        requestSprite(34, -1, false);
                        break;
                    }
                case 25:
                    loadArchive("sound");
                    createMidiPlayer(4);
                    createMidiPlayer(5);
                    // chapterMusic is both a pack entry and a slot in soundPlayers, so it must be 0
                    // to 5.
                    createMidiPlayer(chapterMusic);
                    createMidiPlayer(3);
                    createMidiPlayer(-1);
                    createMidiPlayer(-1);
                    createMidiPlayer(-1);
                    createMidiPlayer(-1);
                    createMidiPlayer(-1);
                    createMidiPlayer(-1);
                    createMidiPlayer(-1);
                    unloadArchive();
                    prepareSound(chapterMusic, 1);
                    break;
                case 26:
                    requestSprite(19, -1, true);
                    requestSprite(33, -1, true);
                    loadRequestedSprites(true);
                    break;
                case 27:
                    requestSprite(16, -1, true);
                    requestSprite(20, -1, true);
                    loadRequestedSprites(true);
                    break;
                case 28:
                    requestSprite(4, -1, true);
                    requestSprite(35, -1, true);
                    requestSprite(40, -1, true);
                    requestSprite(41, -1, true);
                    loadRequestedSprites(true);
                    break;
                default:
                    break;
            }
            System.gc();
            loadStep++;
        } else if (loadStep == loadCount) {
            loadStep++;
        }
        if (loadStep == loadCount + 1) {
            return true;
        }
        return false;
    }

    /**
     * Blank black frame for transit screens; it returns at once when called outside paint.
     */
    private static void drawBlankLoading() {
        if (graphics == null) {
            return;
        }
        int barColor = 16776960;
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 128);
        graphics.setColor(barColor);
        graphics.drawLine(0, 64, 0, 64);
        drawSoftKeys(-1, -1);
    }

    private static void drawLoadingScreen() {
        int barColor = 16776960;
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 128);
        // progress in 12-bit fixed point, scaled to the 128 pixel width
        int progress = (loadStep << 12) / (loadCount + 1);
        graphics.setColor(barColor);
        // Example: loadStep 3 with 6 steps gives (3 << 12) / 7 = 1755, and 1755 << 7 >> 12 = 54
        // pixels.
        graphics.drawLine(0, 64, progress << 7 >> 12, 64);
        Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        graphics.setFont(font);
        graphics.setColor(16777215);
        String text = "loading.";
        // The dots cycle with frameCounter; remainders 0 to 2 keep one dot.
        if (frameCounter % 8 > 6) {
            text = "loading.";
        } else if (frameCounter % 8 > 4) {
            text = "loading..";
        } else if (frameCounter % 8 > 2) {
            text = "loading...";
        }
        graphics.drawString(text, 64, 59, Graphics.HCENTER | Graphics.BOTTOM);
        drawSoftKeys(-1, -1);
    }

    /**
     * Marks a sprite for loading; a negative frame requests all frames.
     */
    private static void requestSprite(int index, int frame, boolean release) {
        int mask;
        if (frame < 0) {
            mask = 65535;
        } else {
            mask = 1 << frame;
        }
        // Requests build up until loadRequestedSprites runs; the last caller's release flag wins.
        spriteMasks[index] |= mask;
        releaseAfterLoad[index] = release;
    }

    /**
     * Loads every requested sprite that is not already in memory, then builds images for each
     * palette of the newly loaded ones and drops their raw data. Sprites already present are left
     * as they are, and all requests are cleared.
     */
    private static void loadRequestedSprites(boolean reload) {
        loadArchive("sprite");
        for (int index = 0; index < 42; index++) {
            if (spriteMasks[index] > 0) {
                if (sprites[index] != null) {
                    releaseAfterLoad[index] = false;
                } else {
                    Sprite sprite = new Sprite();
                    sprite.parseData(readEntry(index), 0, 0, 0);
                    sprites[index] = sprite;
                }
            }
        }
        unloadArchive();
        // newly loaded sprites build their frames and drop the raw data
        for (int index = 0; index < 42; index++) {
            if (spriteMasks[index] > 0 && releaseAfterLoad[index]) {
                for (int frame = 0; frame < sprites[index].paletteCount; frame++) {
                    sprites[index].buildImages(frame, 0, -1, 0);
                }
                sprites[index].releaseBuffers();
                System.gc();
            }
        }
        for (int index = 0; index < 42; index++) {
            if (spriteMasks[index] > 0) {
                spriteMasks[index] = 0;
            }
        }
        System.gc();
    }

    /**
     * Loads every image marked in imageNeeded that is not yet cached.
     */
    private static void loadRequestedImages() {
        loadArchive("image");
        for (int index = 0; index < 12; index++) {
            if (imageNeeded[index]) {
                cacheImage(index);
            }
        }
        unloadArchive();
    }

	 /**
	  * Saves (save true) or loads progress in a single record, opening and closing the store each
	  * time. A load returns false when there is no record or its marker byte is not 16, leaving
	  * the current values unchanged.
	  */
	 private static boolean accessRecordStore(boolean save) {
        RecordStore store = null;
        RecordEnumeration enumeration = null;

        byte[] data;

		try {
			store = RecordStore.openRecordStore("rms_pubdash", true);
			enumeration = store.enumerateRecords(null, null, false);
			int pos = 0;
			if (save) {
				// Record layout: marker 16, chapter, currentLevel, allLevelsUnlocked flag, totalEarnings and
				// cash as 4 little-endian bytes each, then 100 bytes of bytesP, 100 flag
				// bytes and 100 bytes of levelStars. That totals 312 bytes; the last byte of the 313
				// stays 0.
				data = new byte[313];
				data[pos++] = 16;
				data[pos++] = (byte) chapter;
				// The saved level only rises to reachedLevel, and only while allLevelsUnlocked is false.
				if (!allLevelsUnlocked && reachedLevel > currentLevel) {
					currentLevel = reachedLevel;
				}

				data[pos++] = (byte) currentLevel;
				data[pos++] = allLevelsUnlocked ? (byte) 1 : 0;
				data[pos++] = (byte) totalEarnings;
				data[pos++] = (byte) (totalEarnings >> 8);
				data[pos++] = (byte) (totalEarnings >> 16);
				data[pos++] = (byte) (totalEarnings >> 24);
				data[pos++] = (byte) cash;
				data[pos++] = (byte) (cash >> 8);
				data[pos++] = (byte) (cash >> 16);
				data[pos++] = (byte) (cash >> 24);

				int row;
				for (row = 0; row < 10; ++row) {
					System.arraycopy(bytesP[row], 0, data, pos + row * 10, 10);
				}

				pos += 100;

				for (row = 0; row < 10; ++row) {
					for (int col = 0; col < 10; ++col) {
						data[pos++] = flagsR[row][col] ? (byte) 1 : 0;
					}
				}

				for (row = 0; row < 10; ++row) {
					System.arraycopy(levelStars[row], 0, data, pos + row * 10, 10);
				}

				// The first record is overwritten when present, so the store keeps one record.
				if (enumeration.hasNextElement()) {
					store.setRecord(enumeration.nextRecordId(), data, 0, data.length);
				} else {
					store.addRecord(data, 0, data.length);
				}

				return true;
			}

			try {
				// Only the first record is read; an empty store ends here with false.
				data = store.getRecord(enumeration.nextRecordId());
			} catch (InvalidRecordIDException e) {
				enumeration.reset();
				return false;
			}

			// A record whose first byte is not 16 is ignored. chapter and currentLevel come back
			// as signed bytes, so saved values above 127 read back negative.
			if (data[pos++] == 16) {
				chapter = data[pos++];
				currentLevel = data[pos++];
				allLevelsUnlocked = data[pos++] == 1;
				totalEarnings = data[pos++] & 255;
				totalEarnings |= (data[pos++] & 255) << 8;
				totalEarnings |= (data[pos++] & 255) << 16;
				totalEarnings |= (data[pos++] & 255) << 24;
				cash = data[pos++] & 255;
				cash |= (data[pos++] & 255) << 8;
				cash |= (data[pos++] & 255) << 16;
				cash |= (data[pos++] & 255) << 24;

				int row;
				for (row = 0; row < 10; ++row) {
					System.arraycopy(data, pos + row * 10, bytesP[row], 0, 10);
				}

				pos += 100;

				for (row = 0; row < 10; ++row) {
					for (int col = 0; col < 10; ++col) {
						flagsR[row][col] = data[pos++] == 1;
					}
				}

				for (row = 0; row < 10; ++row) {
					System.arraycopy(data, pos + row * 10, levelStars[row], 0, 10);
				}

				return true;
			}

			return false;
		} catch (RecordStoreException e) {
			return false;
		} finally {
			// The enumeration and the store are released in every case, including the early
			// returns.
			if (enumeration != null) {
				enumeration.destroy();
			}

			if (store != null) {
				try {
					store.closeRecordStore();
				} catch (RecordStoreException e) {
					;
				}
			}

			System.gc();
		}
    }

    /**
     * Plays sound on channel with loops repeats, -1 meaning forever. While something plays, a
     * request on a lower channel, or a sound with a higher priority byte, is refused. A
     * switched-off channel returns true without playing, and a negative sound returns false.
     */
    static final boolean playSound(int sound, int channel, int loops) {
        if (sound < 0) {
            return false;
        }

        if (currentSound >= 0 && (isPlayerPlaying(1) || isPlayerPlaying(0))) {
            if (currentChannel > channel) {
                return false;
            }

            if (soundPriority[sound] > soundPriority[currentSound]) {
                return false;
            }
        }

        if (soundDisabled) {
            return false;
        }

		if (!optionFlags[channel]) {
			return true;
        }

        // The player is prepared again unless the same sound is already prefetched or playing;
        // prepareSound stops the previous one.
        if (currentSound != sound || soundState != 1 && soundState != 2) {
            prepareSound(sound, channel);
        }

		if (currentPlayer == null) {
            return false;
        }

        try {
            currentPlayer.setLoopCount(loops);
            currentPlayer.start();
        } catch (Exception e) {
            return false;
        }

        currentChannel = channel;
	    soundState = 2;
        return true;
	}

    /**
     * True only when this channel owns the started player.
     */
    private static boolean isPlayerPlaying(int channel) {
        if (currentPlayer == null) {
            return false;
        } else if (soundState != 2) {
            return false;
        } else if (channel != currentChannel) {
            return false;
        } else {
            return currentPlayer.getState() == Player.STARTED;
        }
    }

    /**
     * Restarts a player that hideNotify stopped (state 3) when it belongs to channel 1 and that
     * channel is on.
     */
    private static void resumePlayer(int channel) {
       if (currentPlayer != null && soundState == 3 && 1 == currentChannel && optionFlags[1]) {
           try {
               currentPlayer.start();
			   soundState = 2;
            } catch (Exception e) {
               ;
			}
		}
   }

    /**
     * Stops and drops the current player when it belongs to channel; a failed stop disables sound
     * inside stopPlayer.
     */
    private static void stopMusic(int channel) {
        if (soundDisabled) {
            return;
        } else if (channel != currentChannel) {
            return;
        } else {
            soundState = 0;
            if (currentPlayer != null && stopPlayer(channel)) {
                try {
                    currentPlayer = null;
                } catch (Exception e) {
                    ;
                }

               currentSound = -1;
               System.gc();
           }
        }
    }

       /**
        * Any exception from stop disables sound for the rest of the run and clears the current
        * sound.
        */
       private static final boolean stopPlayer(int channel) {
           if (channel != currentChannel) {
               return false;
           } else {
           try {
			    currentPlayer.stop();
                return true;
            } catch (Exception e) {
                currentPlayer = null;
				soundState = 0;
                currentSound = -1;
                soundDisabled = true;
                currentChannel = -1;
				System.gc();
                return false;
            }
        }
    }

	/**
	 * Marks the player as stopped but kept (state 1), so playSound can restart the same sound
	 * without preparing it again.
	 */
	private static void stopSoundIfPlaying(int channel) {
		if (soundDisabled) {
            return;
        } else if (currentPlayer == null) {
            return;
        } else {
            if (isPlayerPlaying(channel)) {
                soundState = 1;
                stopPlayer(channel);
            }

        }
    }

    /**
     * Stops both channels and drops every player, so a load step must create them again before
     * they are used.
     */
    private static void stopAllSounds() {
        for (int channel = 0; channel < 2; ++channel) {
            stopMusic(channel);
        }

        for (int index = 0; index < soundCount; ++index) {
            int slot = index < 0 ? -1 : index;
            soundPlayers[slot] = null;
            System.gc();
        }

    }

	/**
	 * Stops whatever plays, then prefetches soundPlayers[sound] as the current player.
	 */
	private static void prepareSound(int sound, int channel) {
		if (sound < 0) {
            return;
        } else if (soundDisabled) {
            return;
        } else {
            stopMusic(currentChannel);
			if (prefetchPlayer(sound, channel)) {
                currentSound = sound;
				soundState = 1;
            }
        }
    }

    /**
     * A prefetch failure stops the player and disables sound for the rest of the run.
     */
    private static final boolean prefetchPlayer(int sound, int channel) {
        try {
            currentPlayer = null;
			currentPlayer = soundPlayers[sound];
			if (currentPlayer == null) {
                return false;
            }

           currentPlayer.prefetch();
           return true;
		} catch (Exception e) {
            e.printStackTrace();

		    try {
                if (currentPlayer != null) {
                    currentPlayer.stop();
                }
            } catch (Exception stopError) {
                ;
			}

			soundState = 0;
			currentSound = -1;
            currentChannel = -1;
           currentPlayer = null;
           soundDisabled = true;
           return false;
			}
	}

    /**
     * Creates and realizes a MIDI player from entry sound of the open "sound" pack, stored in the
     * slot with the same number; on failure the slot is left as it was.
     */
    private static void createMidiPlayer(int sound) {
       if (sound < 0) {
            return;
        }

        byte[] data = readEntry(sound);

        try {
		    soundPlayers[sound] = Manager.createPlayer(new ByteArrayInputStream(data), "audio/midi");
            soundPlayers[sound].realize();
        } catch (Exception e) {
            ;
		}
    }
}
