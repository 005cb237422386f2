import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {

	private Command loopSounds = null, loopPainting2 = null;
	
	private static final int NULL = -1;	
	
	private static final int
	EVENT_BEFORE = 0,
	EVENT_LOADRESOURCE = 1,
	EVENT_AFTER = 2;

	private static InputStream dataStream;
	private static String archiveName;	
	private static int chunkIndex;	
	private static int chunkPos;	
	private static int[] chunkStarts;	
	private static int[] entryOffsets;
	
	static byte[][] imageData;
	
	static Graphics graphics;
	
	private static int frameTime;
	private static int frameDelta;
	private static long lastFrameMillis;
	private static long nowMillis;
	private static long clockTicks;
	
	private static boolean paused;
	private static boolean redraw;
	
	private static int keysDown;
	private static int keysUp;
	private static int lastKeyMask;
	private static int keyRepeatCount;
	
	public static int keys;
	public static int frameTimer;
	
	private static boolean painting = false;
	
	private static int screen;
	/**
	 * NULL means no screen is queued.
	 */
	private static int pendingScreen = NULL;
	private static int nextScreen = NULL;
	private static int prevScreen = NULL;
	private static int event = NULL;

	private static Random random;
	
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
	static int scrollY;
	static int scrollDir;
	static int scrollSpeed;
	static short[][][] frameData;
	static byte[] tileFlags;
	static int[][] collisionRects;
	static int[][] hitRects;
	static int[][] spawnPoints;
	private static int actorCount;
	
    private static int[] actorOrder,
    actorDepth;
    
	static int difficulty;
	private static int levelSpeed;
	private static int levelAcceleration;
	static int activeCount;
	private static int[] activeTypes;
	private static boolean[] activeFlags;
	static Unit[] actorsAll;
	static Unit[] allies;

	private static int activeActor;
	private static boolean bossActive;
	
	static int[] columnOffsets;
	static int cursor;
	static int angles;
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
    
    static Sprite[] sprites;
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
    /**
     * Each row is a key sequence made of keyCodeToMask bits; for example 4096 is '#' and 64 is
     * '5'. comboProgress and comboReady need one slot per row.
     */
    private static int[][] comboKeys = {{4096, 64, 4, 256, 1024}, {4096, 1024, 4, 16, 256}, {4096, 64, 16, 256, 1024}};
    private static int[] comboProgress = new int[3];
    private static boolean[] comboReady = new boolean[3];
    private static int comboTimer;
    private static int comboIndex;
    private static int comboLength;
    private static Effect leftEffect;
    private static Effect rightEffect;
    private static int effectX,
    		effectY,
    		effectFrame,
    		effectTimer,
    		effectType,
    		effectCount,
    		effectState;
    private static Effect hitEffect;
    static int[] particleX;
    static int[] particleY;
    static int[] particleVX;
    static int[] particleVY;
    static int[] particleLife;
    private static Effect[] particleEffects;
    private static int cameraMode,
    		cameraTimer,
    		cameraTargetX,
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
    private static Effect storyEffect;
    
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
    
	private static Player[] soundPlayers;
	private static boolean soundLoaded;
	private static Player currentPlayer;
	private static int currentSound;
	private static int soundState;
	private static boolean[] soundLooping;
	private static byte[] soundVolumes;
	private static int queuedSound;

	static 
	{
		(new int[1][])[0] = new int[] { 22, 20 };
		optionButtons = new int[][] { { 27, 3 }, { 28, 31 }, { 30, 31 }, { 38, 14 }, { 35, 23 }, { 29, 31 } };
		confirmButtons = new int[][] { { 16, 1 }, { 14, 0 } };
		confirmButtonsAlt = new int[][] { { 33, 1 }, { 31, 0 } };
		final int[][] helpButtons = { { 17, 1 }, { 15, 0 }, { 18, 2 }, { 19, 3 } };
		languageButtons = new int[][] { { 4, 25 }, { 3, 25 } };
		dieButtons = new int[][] { { 45, 6 }, { 44, 11 } };
		finishButtons = new int[][] { { 45, 6 }, { 44, 4 } };
		loseButtons = new int[][] { { 45, 6 }, { 44, 0 } };
		logoLayout = new int[][] { { 0, -1, 135, 56, -1 }, { 1, -1, 69, 81, -1 } };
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
	
	public final void commandAction(Command c, Displayable d) {
	    if(c == null)
	      return;
		if (c == loopSounds) {
			// Each command acts as a full press and release of the matching soft-key code in one
			// step. lastKeyMask returns to -1, so it never counts as held.
			keysDown |=  keyCodeToMask(-6);
			lastKeyMask = keyCodeToMask(-6);
			keysUp |=  keyCodeToMask(-6);
			lastKeyMask = -1;
		} else if (c == loopPainting2) {
			keysDown |=  keyCodeToMask(-7);
			lastKeyMask = keyCodeToMask(-7);
			keysUp |=  keyCodeToMask(-7);
			lastKeyMask = -1;
		}		
		return;
	}
	
	public GameCanvas() {
		screen = 1;

		event = EVENT_AFTER;
		
		loopSounds = new Command(" ", Command.SCREEN, 1);
		loopPainting2 = new Command("  ", Command.SCREEN, 1);
		addCommand(loopSounds);
		addCommand(loopPainting2);
		setCommandListener(this);
	}
	
	private static int readByte() {
		try		
		{
			// chunkPos counts every byte requested, failed reads included, so the forward skip in
			// seekEntry stays in step with the stream. A failed read yields 0.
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
		// Java evaluates the left read first, so the low byte comes first: 0x34 then 0x12 gives
		// 0x1234.
		return readByte() + (readByte() << 8);
	}
	
	// little-endian, sign-extended to 16 bits
	private static int readShort() {		
		// The shifts copy bit 15 into the upper bits: 0xFE, 0xFF give 0xFFFE, which becomes -2.
		return (readByte() | readByte() << 8) << 16 >> 16;
	}
	
	// Reads the ".fat" index: entry sizes, then the first entry of each chunk file.
	private static void loadArchive(final String archiveName) {
		
		GameCanvas.archiveName = archiveName;
		chunkPos = 0;
		GameCanvas.openResource(new StringBuffer().append(archiveName).append(".fat").toString());
		int offs = 0;
		// chunkIndex briefly holds the entry count. The array has one slot more than there are
		// entries, so the last slot holds the total size and entry i spans entryOffsets[i] to
		// entryOffsets[i+1]. Sizes 10, 20, 5 give 0, 10, 30, 35.
		GameCanvas.entryOffsets = new int[(GameCanvas.chunkIndex = readByte()) + 1];
		for (int i = 0; i < GameCanvas.chunkIndex; ++i) {
			GameCanvas.entryOffsets[i] = offs;
			offs += readUnsignedShort();
		}
		GameCanvas.entryOffsets[GameCanvas.chunkIndex] = offs;
		// chunkIndex now holds the chunk count. Each later chunk is named by the index of its
		// first entry, and the last slot gets the total size as an end sentinel.
		GameCanvas.chunkStarts = new int[(GameCanvas.chunkIndex = readByte()) + 1];
		GameCanvas.chunkStarts[0] = 0;
		for (int i = 0; i < GameCanvas.chunkIndex - 1; ++i) {
			GameCanvas.chunkStarts[i + 1] = GameCanvas.entryOffsets[readByte()];
		}
		GameCanvas.chunkStarts[GameCanvas.chunkIndex] = offs;
		// -1 matches no chunk, so the first seekEntry always opens a chunk file.
		GameCanvas.chunkIndex = -1;
	}
	
	private static void unloadArchive() {			
		closeStream();
		GameCanvas.entryOffsets = null;
		GameCanvas.chunkStarts = null;
		GameCanvas.archiveName = null;
	}	
	
	private static void openResource(final String file) {
		final String fullpath = new StringBuffer().append("/").append(file).toString();
		try
		{
			closeStream();
			// Paths are absolute from the resource root. Closing first means at most one stream is
			// held, and a failed open leaves dataStream null.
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
				System.gc();
			}
		}
		catch (final Exception ex) {}
	}
	
	private static void openChunk(final int i) {
		if (GameCanvas.archiveName == null) {
			return;
		}
		// Chunk files are named after the archive plus "." and the chunk number. chunkIndex
		// records which one is open, and chunkPos restarts at 0.
		GameCanvas.openResource(new StringBuffer().append(GameCanvas.archiveName).append(".").append(GameCanvas.chunkIndex = i).toString());
		chunkPos = 0;
	}
	
	private static void seekEntry(int i) {
		int offs;
		// Finds the chunk holding the entry: the first i whose next chunk start lies beyond the
		// offset. The end sentinel in chunkStarts stops the loop for any valid entry; starts 0,
		// 30, 35 and offset 32 give chunk 1, local offset 2.
		for (offs = GameCanvas.entryOffsets[i], i = 0; offs >= GameCanvas.chunkStarts[i + 1]; ++i) {
		}
		if (i != GameCanvas.chunkIndex) {
			GameCanvas.openChunk(i);
		}
		offs -= GameCanvas.chunkStarts[GameCanvas.chunkIndex];
		if (offs < chunkPos) {
			// streams cannot seek backwards, so reopen the chunk
			GameCanvas.openChunk(GameCanvas.chunkIndex);
		}
		skipBytes(offs - chunkPos);
	}
	
	private static void skipBytes(final int n) {
		// A zero or negative count does nothing.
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
        	chunkPos += GameCanvas.dataStream.read(buffer, 0, buffer.length);
        }
		catch (Exception ex)
		{}
	}
	
	private static byte[] readEntry(final int i) {
		seekEntry(i);
		// The entry size comes from consecutive offsets, so this relies on the trailing total set
		// in loadArchive.
		final byte[] array = new byte[GameCanvas.entryOffsets[i + 1] - GameCanvas.entryOffsets[i]];
		readFully(array);
		return array;
	}
	
	private static Image loadImage(final int i) {
		final byte[] imageData = readEntry(i);
		final Image image = Image.createImage(imageData, 0, imageData.length);
		System.gc();
		return image;
	}
	
	private static void cacheImage(final int n) {
		int read_index = n;
		
		// Each image is decoded once, and later calls reuse it.
		if (GameCanvas.images[read_index] == null) {
			GameCanvas.images[read_index] = loadImage(read_index);
		}
	
	}
	
	private static void loadSections(final int i, final int n, final int n2) {
		seekEntry(i);
		// The section count is 16 bits. Each section then has a one-byte length of at most 255,
		// and a zero length leaves its slot null.
		GameCanvas.imageData = new byte[readUnsignedShort()][];
		for (int j = 0; j < GameCanvas.imageData.length; ++j) {
			int len;
			if ((len = readByte()) != 0) {
				GameCanvas.imageData[j] = new byte[len];
				readFully(GameCanvas.imageData[j]);
			}
		}
	}
	
	protected final void keyPressed(final int keyCode) {		
		keysDown |= keyCodeToMask(keyCode);
		lastKeyMask = keyCodeToMask(keyCode);
	}
	
	protected final void keyReleased(final int keyCode) {		
		keysUp |= keyCodeToMask(keyCode);
		lastKeyMask = -1;
	}
	
	/**
	 * Arrow and fire codes share bits with the digit keys 2, 4, 5, 6 and 8; for example -2 and 56
	 * both give 1 << 9, so game code cannot tell them apart. Unknown codes give 0.
	 */
	private static int keyCodeToMask(final int i) {
		switch (i) {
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
	
	public final void run() {

			lastFrameMillis  = System.currentTimeMillis();	
		
			clockTicks = 0;		
	
		paused = false;
		while (screen != 0) {			
		    // The counter wraps to 0 after passing 10000, so it never overflows.
		    frameCounter = (frameCounter > 10000) ? 0 : (frameCounter + 1);
			
			nowMillis = System.currentTimeMillis();
			final int td = (int)(nowMillis - lastFrameMillis);
			
			frameTime = td;	
					
			// milliseconds to 12-bit fixed-point seconds
			frameDelta = td << 12;

			
			// 100 ms gives 409600 / 1000 = 409, about 0.1 in 12-bit fixed point.
			frameDelta = frameDelta / 1000;

			clockTicks += frameDelta;

			if (!paused) {
				try {
					repaint();
					
					// repaint only queues a request. Waiting for paint to clear the flag keeps one
					// update per loop pass.
					while (painting) {
						Thread.yield();		
					}
				} catch (final Exception e) {			
					e.printStackTrace();
				}
			}
			
			// Every pass lasts at least 100 ms, so the loop runs at most ten frames a second.
			while (System.currentTimeMillis() - nowMillis < 100) {				
				Thread.yield();
			}

			Thread.yield();
			lastFrameMillis  = nowMillis;
		}
		
		// Reaching screen 0 ends the loop and the application.
		GloftPUBM.instance.destroyApp(true);
		
	}
	
	public final void paint(final Graphics graphics) {
		// Skips a paint that arrives while one is still running.
		if (painting) {		
			return;
		}
		painting = true;				
		
  		// keys takes this frame's presses unless they include the key already held as a repeat.
  		if ((frameTimer & keysDown) == 0) {
			keys = keysDown;
		}
		// A key held across more than one paint goes into frameTimer as the held mask. It clears
		// on release, when lastKeyMask becomes -1.
		if (lastKeyMask != -1) {
	  		if (++keyRepeatCount > 1) {
				frameTimer = lastKeyMask; 
	  		} else {
	  			frameTimer = 0;
	  		}
		} else {
  			keyRepeatCount = 0;	
  			frameTimer = 0;
  		}	 		
		// The key callbacks collect presses between paints, so several presses in one frame are
		// OR-ed together. They are cleared here once used.
		keysDown = 0;
		keysUp = 0;
		
		// Screen change order: the old screen gets EVENT_LOADRESOURCE, then the new one gets
		// EVENT_BEFORE, and regular updates run with EVENT_AFTER.
		if (nextScreen != NULL) {
			event = EVENT_LOADRESOURCE;
			updateState();
			prevScreen = screen;
			screen = nextScreen;
			event = EVENT_BEFORE;
			updateState();
			event = EVENT_AFTER;
			nextScreen = NULL;
		}	
		
		// graphics is set only while updateState runs inside paint and is null otherwise.
		GameCanvas.graphics = graphics;
		updateState();
		GameCanvas.graphics = null;
		painting = false;
	}
	
	public final void showNotify() {
		if (paused) {
			paused = false;
			if (screen == 3) {
				setPendingScreen(6, NULL);				
			}

	            // Player 1 resumes except on screens 34, 6 and 31, or while heading to 6 or 31.
	            if (screen != 34 && screen != 6
	                    && nextScreen != 6 && screen != 31
	                    && nextScreen != 31) {
				resumePlayer(1);
			}
		}
		redraw = true;
	}
	
	public final void hideNotify() {
		paused = true;

		for (int i=0; i<2; i++) {
			// soundState becomes 3 when a player exists and slot i is not looping or is playing.
			// Only looping slots are stopped.
			if (currentPlayer != null && (!soundLooping[i] || isPlayerPlaying(i))) {
				soundState = 3;
					
				if (soundLooping[i]) {
					stopPlayer(i);
				}
			}
		}

			
		if (screen == 26 || screen == 31) {
			cameraStep = 0;
		}
	}

	/**
	 * The next screen takes effect on the next paint. pendingScreen waits behind it until
	 * applyPendingScreen promotes it.
	 */
	private static void setPendingScreen(final int nextScreen, final int pendingScreen) {
		redraw = true;
		GameCanvas.nextScreen = nextScreen;
		GameCanvas.pendingScreen = pendingScreen;
	}
	
	private static void applyPendingScreen() {
		if (pendingScreen != NULL) {
			setPendingScreen(pendingScreen, NULL);
			pendingScreen = NULL;
		}
	}		

	static final int isqrt(final int n) {
	    if (n < 0) {
	        return 0;
	    }
	    // Inputs of 131072 or more overflow this shift.
	    final int value = n << 14;
	    int root = value;

	    if (value < 0) {
	        throw new IllegalArgumentException("wrong argument to sqrt");
	    }
	    // Newton iteration on the value scaled by 2^14
	    if (value != 0) {
	        int prev;
	        // Starting from the value itself, each step lowers the estimate. The loop ends once it
	        // stops falling or turns non-positive.
	        do {
	            prev = root;
	        } while ((root = root + value / prev >> 1) < prev && root > 0);
	    }
	    // Scaling the input by 2^14 scales the root by 2^7. Dropping that and scaling by 2^6 gives
	    // a 12-bit fixed-point root: 16384 (4.0) gives 8192 (2.0).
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
	
	static final int clamp(final int a, final int minimum, final int maximum) {
		return min(max(a, minimum), maximum);
	}
	
	// Time (fixed point) until the moving point reaches the fixed collision radius around (bx, by), capped at maxTime + 1.
	static final int circleHit(final int ax, final int ay, final int vx, final int vy, final int maxTime, final int bx, final int by, final int br) {
		final int x = ax - bx;
		final int y = ay - by;
		// These are the coefficients of the quadratic in time for the squared distance. Each
		// product is shifted back to 12-bit fixed point, and D is b squared minus 4ac.
		final int a = (vx * vx >> 12) + (vy * vy >> 12);
		final int b = (vx * x >> 12) + (vy * y >> 12) << 1;
		final int D = (b * b >> 12) - (a * ((x * x >> 12) + (y * y >> 12) - 782) >> 12 << 2);
		if (D < 0) {
			return maxTime + 1;
		}
		
		final int sqrtD = isqrt(D);
		final int dbAV = a << 1;
		int dt = (-b + sqrtD << 12) / dbAV;
		int dt2 = (-b - sqrtD << 12) / dbAV;
		// A negative root lies in the past and counts as a miss, like no real root, so any result
		// above maxTime means no hit in the window.
		if (dt < 0) {
			dt = maxTime + 1;
		}
		if (dt2 < 0 ) {
			dt2 = maxTime + 1;
		}
		return min(min(dt, dt2), maxTime + 1);
	}
	
	static final int randomRange(final int min, final int max) {
	    if(min == max)
	      return max;
		int rand = random.nextInt();
		if(rand < 0)
		  rand = -rand;
		// For min < max the result lies in [min, max). Equal bounds return max.
		return min + rand % (max - min);
	}
	
    private static int loadHeader(final int i) {
        headerLoaded = true;
        // Fields must be read in this order, because the stream only moves forward. Difficulty
        // above 2 is clamped to 2.
        seekEntry(i);
        final int modifiedIndex = readByte();
        if ((difficulty = readByte()) > 2) {
            difficulty = 2;
        }
        // Multiplying by 1000 and then dividing by 1000 leaves byte << 12: 3 gives 12288 (3.0).
        levelSpeed = (readByte() * 1000 << 12) / 1000;
        levelAcceleration = (readByte() * 1000 << 12) / 1000;
        levelLength = readUnsignedShort(); 
        // Divides by 1000 into 12-bit fixed point: 500 gives 2048 (0.5).
        levelDistance = (readUnsignedShort() << 12) / 1000;
        activeTypes = new int[activeCount = readByte()]; 
        activeFlags = new boolean[activeCount]; 
        for (int j = 0; j < activeCount; j++) {
            activeTypes[j] = readByte();
        }
        // triggers is replaced only when the count is positive; with zero, the previous array
        // stays.
        if ((triggerCount = readByte()) > 0) {
            // four values per trigger: two bytes, then two shorts
            triggers = new int[triggerCount << 2]; 
            for (int j = 0; j < triggerCount; j++) {
                triggers[j << 2] = readByte(); 
                triggers[(j << 2) + 1] = readByte();
                triggers[(j << 2) + 2] = readUnsignedShort();
                triggers[(j << 2) + 3] = readUnsignedShort();
            }
        }
        return modifiedIndex;
    }

}
