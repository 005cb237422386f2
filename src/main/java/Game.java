/*
 * A full-screen canvas that drives the game's own frame loop and holds all game data in static
 * fields shared by every method. Resources are read from a packed archive: an index file gives
 * each entry's absolute offset, and the data is split across numbered chunk files that are opened,
 * rewound and skipped through on demand. Each frame, the loop takes a snapshot of key timers fed
 * by the key callbacks, switches to any queued state, paints synchronously and then waits for the
 * rest of the frame time. Pausing and resuming go through the visibility callbacks. Integer
 * fixed-point helpers cover square roots, circle hits, random ranges and rectangle overlap.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class Game extends Canvas implements Runnable {

    /**
     * The single open resource stream that every reader uses; openStream closes the previous
     * stream before replacing it.
     */
    private static InputStream dataStream;
    private static String archiveName;
    /**
     * Index of the chunk file that is open now; openArchive sets it to -1 so the first seekEntry
     * always opens a chunk.
     */
    private static int currentChunk;
    /**
     * Bytes consumed from the current stream, counted by every reader and reset when a stream is
     * reopened; seekEntry compares it with the target position to choose between skipping forward
     * and reopening.
     */
    private static int bytesRead;
    /**
     * Absolute start offset of each chunk file, followed by a sentinel holding the archive total,
     * so chunk i covers chunkBase[i] up to, but not including, chunkBase[i+1].
     */
    private static int[] chunkBase;
    /**
     * Absolute start offset of each entry, plus a final sentinel equal to the total, so an entry's
     * size is the next offset minus its own.
     */
    private static int[] entryOffsets;

    static byte[][] frameData;

    private static Graphics backBuffer;
    /**
     * Milliseconds since the previous frame, capped at 124 in run.
     */
    private static int frameDelta;
    /**
     * The frame time as seconds with 12 fractional bits, for example 62 ms gives (62<<12)/1000 =
     * 253.
     */
    private static int frameDelta2;
    static long lastFrameTime;
    private static long currentTime;
    /**
     * Running sum of frameDelta2, so it grows by about 4096 per second of play.
     */
    static long elapsedTicks;

    static int frameCounter;

    // Key state
    static byte[] byteBuffer;
    /**
     * Per-key timer indexed like mapKeyCode's result: 0 is idle, a positive value counts the
     * frames held (up to 127), and a negative value marks a release that is cleared on the next
     * frame.
     */
    private static byte[] keyPressTimer;
    /**
     * Set by keyReleased and consumed, then cleared for every key, on each pass of run.
     */
    private static boolean[] keyReleasedFlags;

    static boolean paused;
    private static boolean needsRedraw;

    /**
     * The run loop exits when this becomes 0.
     */
    static int gameState;
    /**
     * Follow-up state that applyQueuedState moves into pendingState; -1 means none.
     */
    private static int prevState = -1;
    /**
     * State applied at the start of the next unpaused frame by applyPendingState; -1 means none.
     */
    private static int pendingState = -1;
    /**
     * The state that was left by the most recent switch.
     */
    private static int pendingState2 = -1;
    /**
     * Tells updateScreen which call it is in: 1 while the old state is being left, 0 while the new
     * one is entered, and 2 for ordinary frames.
     */
    private static int eventType = -1;

    private static Random random;
    /**
     * isqrt indexes this directly with values up to 4095, so it must be filled with at least 4096
     * entries before isqrt is called.
     */
    private static int[] randomTable;

    // Game entities
    static int activeUnitIndex;
    static Unit hero2;
    private static Unit bonusPanel;
    private static int cursorX;
    private static int cameraX2;
    private static int cursorFrame;
    private static int[][] gridCells;
    static int currentRegion;
    static int[] tileIds;
    static int[] levelTable;
    static int mode2;
    static int coins2;
    static int hoverUnit;
    static int pageIndex2;
    static int activeEffects;
    static int bulletCount;
    static int[][] cellMap;
    static byte[] bytes;
    static int[][] cellInfo;
    static int[][] cellScreenPos;
    static int[][] cellData2;
    private static int cursorX2;
    private static int[] rowStarts;
    private static int[] rowEnds;
    private static int[] rowLengths;
    static int selectedX;
    private static int cursorY2;
    private static int cursorStep;
    static int cursorY;
    private static int[] unitOrder;
    private static boolean[] unitActive;
    static Unit[] enemies;
    static Unit[] units;
    private static int unitCount;
    private static boolean unitsReady;
    static int[] bounds;
    static int countA;
    static int activeIndex;
    static int bonusCount;
    static int bonusTimer;
    static int[][] unitStats;
    private static int[][] unitPositions;
    private static int[][] unitTargets;
    private static int targetCount;
    static int[][] cellTable;
    private static Unit[] unitPool;
    private static Unit[] spareUnits;
    private static int[] spawnX;
    private static int[] spawnY;
    private static int[] spawnTimers;
    private static int[] spawnTypes;
    private static int[][] spawnTable;
    static Unit[] allies;
    static Unit[] cellGrid;
    static Unit[] bases;
    private static int[] baseHealth;
    private static int[][] basePositions;
    private static int[] baseTypes;
    private static int[][] baseTable;
    private static Unit[] decoys;
    private static int drawCount;
    static Unit[] towers;
    private static int effectTimer;
    private static int effectCount;
    static int cameraX;
    static int cameraY;
    static int cameraTileX;
    static int cameraTileY;
    static int lastHit;
    private static byte[] fontData;
    private static byte[] fontWidths;
    private static int labelBottom;
    static int cellHeight;
    private static int soundVolume;
    static int flagMask;
    static int currentValue;
    private static int initialActorCount;
    static int lastColumn;
    static int[] flashColors;
    private static boolean hasTarget;
    private static int pathLength;
    private static int[] pathSteps;
    private static int pathIndex;
    private static int pathTimer;
    private static boolean pathDone;
    private static int letterboxTop;
    private static int letterboxBottom;
    private static AnimationSprite cameraTarget;
    private static Unit boss;
    static Unit focusUnit;
    private static byte[][] dialogData;
    private static short[][] dialogIndex;
    static Tiles[] spritesA;
    private static boolean compactLoading = false;
    static int[] boundsA;
    static Tiles[] spritesB;
    private static Image[] images;
    private static int imageCount;
    private static int iconX;
    private static int fadeTimer;
    private static int difficulty;
    private static int iconSpeed;
    static int worldIndex2;
    private static boolean replayMode;
    private static int bonus;
    private static int gold;
    private static byte[][] rowValues;
    private static byte[][] bestRanks;
    private static boolean[][] dirtyRows;
    private static int rowLimit;
    static int dirtyCount;
    private static int[][] stepPatterns = {
            {12, 5, 7, 9, 10},
            {12, 10, 7, 8, 9},
            {12, 5, 8, 9, 10}
    };
    /**
     * Sized to the number of rows in stepPatterns, which is three.
     */
    private static int[] stepIndex = new int[stepPatterns.length];
    private static boolean[] flags = new boolean[stepPatterns.length];
    private static int selectedAction;
    private static int shotCooldown;
    private static int reloadTime;
    private static int energy;
    private static int resumeState;
    private static int nextState;
    private static int shakeTime;
    private static int shakeX;
    private static int shakeY;
    private static int flashTime;
    private static int[] particleX;
    private static int[] particleY;
    private static int[] particleVelX;
    private static int[] particleVelY;
    private static int[] particleLife;
    private static AnimationSprite[] particles;
    private static AnimationSprite hero;
    private static AnimationSprite boss2;
    static int hiScore;
    private static int ammo;
    private static int kills;
    private static int combo;
    private static int multiplier;
    private static int deaths;
    private static int checkpoint;
    private static int focusX;
    private static int focusIndex;
    private static int focusY;
    private static AnimationSprite cursorAnim;
    private static int[] effectTimers;
    private static int[] effectDurations;
    private static int[] effectX;
    private static int[] bulletX;
    private static int[] bulletY;
    private static int[] bulletDx;
    private static int[] bulletDy;
    private static byte[][] animFrames;
    private static int[] animTimes;
    private static int[] animIndex;
    private static int[] animStep;
    static int[] overlayX;
    static int[] overlayY;
    static int[] overlayW;
    static int[] overlayH;
    static int[] overlayColors;
    static AnimationSprite[] overlaySprites;
    private static boolean needsRedraw2 = true;
    private static boolean needsListRedraw = true;
    private static int cursor;
    private static int gridH;
    private static int[][] gridCost;
    private static int menuCount;
    private static int[][] cellData;
    private static boolean[] cellVisited;
    private static int[][] gridParent;
    private static int[][] gridDist;
    private static int[][][] layerA;
    private static int[][][] itemData;
    private static int[][][] layerC;
    private static int[][][] layerD;
    private static boolean isBlocked;
    private static boolean hasBonus;
    private static boolean[] flagsA;
    private static boolean[] flagsB;
    private static int mode;
    private static boolean pendingReset;
    private static int modeTimer;
    private static int modeStep;
    private static AnimationSprite modeSprite;
    private static int selectedSlot = 0;
    private static int selectedRow = 0;
    private static int selectedCol = 0;
    private static int lineHeight = 0;
    private static int[][] menuItemsA = {
        {
            10, 13
        }, {
            9, 23
        }, {
            7, 14
        }, {
            12, 24
        }, {
            11, 25
        }, {
            8, 15
        }
    };
    private static int[][] menuItemsB = {
        {
            6, 20
        }, {
            7, 14
        }, {
            12, 24
        }, {
            11, 25
        }, {
            8, 15
        }
    };
    private static int[][] menuItemsC = {
        {
            10, 13
        }, {
            9, 23
        }, {
            13, 38
        }, {
            7, 14
        }, {
            12, 24
        }, {
            11, 25
        }, {
            8, 15
        }
    };
    private static int[][] menuItemsBExtended = {
        {
            6, 20
        }, {
            13, 38
        }, {
            7, 14
        }, {
            12, 24
        }, {
            11, 25
        }, {
            8, 15
        }
    };
    private static int[][] menuItemsD = {
        {
            22, 55
        }, {
            23, 12
        }
    };
    private static int[][] codeTable = {
        {
            404, 0
        }, {
            405, 2
        }, {
            407, 1
        }, {
            409, 4
        }, {
            411, 5
        }, {
            412, 6
        }, {
            406, 3
        }
    };
    private static int[][] keyMap = {
        {
            17, 1
        }, {
            15, 0
        }
    };
    private static int[][] softKeyMap = {
        {
            17, 1
        }, {
            15, 0
        }, {
            18, 2
        }, {
            19, 3
        }
    };
    private static int[][] overlayTable = {
        {
            247, 0
        }, {
            248, 1
        }
    };
    private static int[][] levelParams = {
        {
            0, 0, 135, 56, 6
        }, {
            1, 1, 69, 81, 7
        }, {
            2, 2, 104, 37, 8
        }, {
            3, 3, 124, 88, 9
        }, {
            4, 4, 148, 112, 10
        }, {
            5, 5, 187, 98, 11
        }
    };
    private static int[][] pathPoints = {
        {
            115, 65, 107, 66, 101, 70, 95, 74, 89, 79
        }, {
            86, 86, 80, 83, 75, 78, 72, 71, 74, 65, 77, 60, 82, 54, 86, 49, 92, 45, 99, 44
        }, {
            107, 45, 114, 47, 120, 49, 126, 51, 133, 53, 137, 57, 143, 62, 146, 68, 147, 74, 145, 81, 141, 87, 135, 92, 130, 97
        }, {
            129, 103, 132, 109, 138, 114, 144, 115, 150, 113, 157, 112
        }, {
            164, 112, 169, 107, 172, 102
        }
    };
    private static int[] defaultIcons = {
        40, 41, 43, 45, 42, 46, 47
    };
    private static int[] cellItems = {
        1, 0, 4, 5, 6, 3, 2
    };
    private static int keyIndex = 0;
    private static Tiles currentDialog;
    private static int dialogLine;
    private static int dialogColumn;
    /**
     * Static initializers run in textual order and lineHeight is already 0 here, so this evaluates
     * to 0 + 204/2 + 70 = 172.
     */
    private static int dialogX = lineHeight + (204 - lineHeight) / 2 + 70;
    private static int dialogY = lineHeight;
    private static int dialogSlot;
    private static int[] dialogLengths;
    private static int dialogTimer;
    private static int dialogFrame;
    private static int dialogCount;
    private static boolean[] cellFlags;
    private static int[] cellCounts;
    private static boolean[] choiceEnabled;
    private static int[] choiceIds;
    private static int choiceIndex;
    private static int bonusCount2;
    private static AnimationSprite camera;
    private static byte[][] levelImages;
    private static int loadedLevel = -1;
    private static int soundCount;
    private static byte[][] musicData;
    private static byte[] introData;
    private static Player currentPlayer;
    private static int currentSound = -1;
    private static int cursor2 = 0;
    private static int delay = 100;
    private static boolean[] soundLoaded;
    private static byte[] effectData;
    private static int effectId = -1;
    private static int effectChannel = -1;
    static boolean busy;
    private static int eventStage;
    private static int eventTimer;
    private static int eventFrame;
    private static int eventOffset;
    private static int eventStep;
    private static int eventSprite;
    private static int elapsed;
    private static int bonus2;
    private static byte[] rowFlags;
    private static Tiles[] layerSprites;
    private static byte[][] layerMasks;
    private static int[] layerWidths;
    private static int[] layerHeights;
    private static int[] layerSizes;
    private static byte[] layerUnpacked;
    private static int mapColumns;
    private static int mapHeight;
    private static int lastViewX;
    private static int lastViewY;
    private static int hoverX;
    private static int hoverY;
    private static int pageIndex;
    private static int clipLeft;
    private static int bonusLevel;
    private static int bonusValue;
    private static Image backBuffer2;
    private static Graphics backGraphics;
    private static boolean offscreenReady;
    private static boolean soundOn;
    private static int activeMenuIndex;
    private static int cursorIndex;
    private static byte[] promoUrlBytes;
    private static String[] characterNames;
    private static String[] unitCodes;
    private static String[] bsKeys;
    private static Tiles bonusSprite;
    private static Tiles intro;
    private static String[][] menuUrls;
    private static Image[] frameImages;
    private static int[][] groupA;
    private static int[][] groupB;
    private static boolean[] enabledA;
    private static boolean[] enabledB;
    private static boolean[] bsEnabled;
    private static boolean[] enabledD;
    private static int finalScore;

    static {
        int[] slotOrder = {0, 3, 4, 5, 6, 7, 8, 9, 10};
        characterNames = (new String[] {
            "DOND", "MMN", "BUBA"
        });
        unitCodes = (new String[] {
            "RC07", "RF07", "GANG", "DOGZ"
        });
        bsKeys = (new String[] {
            "BRBO", "BBRK", "MHMP", "MDPL"
        });
        // groupA and groupB have seven rows each, and their row lengths match pairwise (1, 1, 1,
        // 1, 5, 5, 3), so a row and column valid in one table are also valid in the other.
        groupA = new int[][] {
            {
                9
            }, {
                10
            }, {
                11
            }, {
                4
            }, {
                12, 13, 14, 15, 2
            }, {
                16, 17, 18, 19, 3
            }, {
                6, 20, 5
            }
        };
        groupB = new int[][] {
            {
                0
            }, {
                1
            }, {
                2
            }, {
                15
            }, {
                3, 4, 5, 6, 11
            }, {
                7, 8, 9, 10, 11
            }, {
                12, 13, 14
            }
        };
    }

    public Game() {
        // Starts in state 1 with eventType 2 for ordinary painting; the three key arrays have 15
        // slots to match the 0 to 14 range of mapKeyCode.
        gameState = 1;
        eventType = 2;
        byteBuffer = new byte[15];
        keyPressTimer = new byte[15];
        keyReleasedFlags = new boolean[15];
        dialogSlot = -1;
        setFullScreenMode(true);
    }

    static void setClip(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    private static int readByte() {
        try {
            // The byte is counted before the read, so bytesRead advances even when the read throws
            // and 0 is returned; at end of stream read gives -1, which the mask turns into 255.
            bytesRead++;
            return dataStream.read() & 255;
        } catch (Exception e) {
            return 0;
        }
    }

    private static int readShort() {
        // Little-endian order: the bytes 0x34 then 0x12 give 0x1234.
        return readByte() + (readByte() << 8);
    }

    private static int readSignedShort() {
        // Shifting the 16-bit value to the top of the int and arithmetically back sign-extends it:
        // bytes 0xFE, 0xFF give 0xFFFE and then -2.
        return ((readByte() | (readByte() << 8)) << 16) >> 16;
    }

    // FAT archive: .fat holds the entry count, per-entry sizes and the chunk table; .N files hold data
    private static void openArchive(String name) {
        archiveName = name;
        bytesRead = 0;
        openStream(new StringBuffer().append(name).append(".fat").toString());
        int total = 0;
        // The entry count is a single byte, and each size is a 4-byte little-endian value; offsets
        // are the running sums, so sizes 10 and 20 give offsets 0, 10 and a sentinel of 30.
        int entryCount = readByte();
        entryOffsets = new int[entryCount + 1];
        for (int i = 0; i < entryCount; i++) {
            entryOffsets[i] = total;
            total += readByte() | (readByte() << 8) | (readByte() << 16) | (readByte() << 24);
        }
        entryOffsets[entryCount] = total;
        // After the chunk count come count-1 entry indexes, each naming the first entry of chunks
        // 1 onward; with two chunks and index 1, chunkBase becomes {0, 10, 30}.
        int chunkCount = readByte();
        chunkBase = new int[chunkCount + 1];
        chunkBase[0] = 0;
        for (int i = 0; i < chunkCount - 1; i++) {
            chunkBase[i + 1] = entryOffsets[readByte()];
        }
        chunkBase[chunkCount] = total;
        // The index stream stays open until the first seekEntry replaces it with a chunk file.
        currentChunk = -1;
    }

    private static void closeArchive() {
        // Once archiveName is null, selectChunk does nothing until another archive is opened.
        closeStream();
        entryOffsets = null;
        chunkBase = null;
        archiveName = null;
    }

    private static void openStream(String resource) {
        // Resource names are made absolute by adding a leading slash.
        String full = new StringBuffer().append("/").append(resource).toString();
        try {
            closeStream();
            dataStream = full.getClass().getResourceAsStream(full);
        } catch (Exception e) { }
    }

    private static void closeStream() {
        try {
            if (dataStream != null) {
                dataStream.close();
                dataStream = null;
                // The reference is dropped before the collector is asked to run, so the old
                // stream's buffers can be reclaimed before the next load.
                System.gc();
            }
        } catch (Exception e) { }
    }

    private static void selectChunk(int chunk) {
        if (archiveName == null) {
            return;
        }
        // Streams only move forward, so reopening the same chunk here is how seekEntry rewinds;
        // the new stream starts at 0, hence the counter reset.
        currentChunk = chunk;
        openStream(new StringBuffer().append(archiveName).append(".")
                .append(currentChunk).toString());
        bytesRead = 0;
    }

    private static void seekEntry(int entry) {
        // The target offset must be below the archive total, otherwise this scan runs past the end
        // of chunkBase.
        int absOffset = entryOffsets[entry];
        int blk = 0;
        // Linear search for the chunk containing the offset: with chunkBase {0, 10, 30}, offset 10
        // stops at chunk 1 with a relative position of 0.
        while (absOffset >= chunkBase[blk + 1]) {
            blk++;
        }
        if (blk != currentChunk) {
            selectChunk(blk);
        }
        int rel = absOffset - chunkBase[currentChunk];
        // Target already passed in this chunk: reopen it so the skip below starts from 0.
        if (rel < bytesRead) {
            selectChunk(currentChunk);
        }
        skipBytes(rel - bytesRead);
    }

    private static void skipBytes(int n) {
        if (n <= 0) {
            return;
        }
        try {
            long k;
            // skip may move fewer bytes than asked, so the loop repeats; it stops when skip
            // returns 0 so it cannot spin at end of stream.
            while (n > 0 && (k = dataStream.skip(n)) > 0) {
                n -= k;
                bytesRead += k;
            }
        } catch (Exception e) { }
    }

    private static void readFully(byte[] buf) {
        try {
            int off = 0;
            int n;
            // The loop stops when read returns -1 at end of stream, and the rest of the buffer
            // stays zero; only the bytes actually read are counted.
            while (off < buf.length && (n = dataStream.read(buf, off, buf.length - off)) > 0) {
                off += n;
            }
            bytesRead += off;
        } catch (Exception e) { }
    }

    // Convenience readers built on top of the chunk/seek machinery
    private static byte[] readEntry(int entry) {
        seekEntry(entry);
        // The entry size is the gap between consecutive offsets; the sentinel lets the last entry
        // work too.
        byte[] data = new byte[entryOffsets[entry + 1] - entryOffsets[entry]];
        readFully(data);
        return data;
    }

    private static Image loadImage(int entry) {
        byte[] data = readEntry(entry);
        Image img = Image.createImage(data, 0, data.length);
        // Asks for a collection so the raw bytes, which are no longer referenced, can be freed
        // after decoding.
        System.gc();
        return img;
    }

    private static void ensureImage(int entry) {
        // Caches each decoded image by entry index; the images array must already exist.
        if (images[entry] == null) {
            images[entry] = loadImage(entry);
        }
    }

    // Byte-table resource: a record count followed by length-prefixed records
    private static void loadByteTable(int entry, int resKey, int count) {
        seekEntry(entry);
        // The record count is a little-endian short, and each record's length is one byte, so a
        // record holds at most 255 bytes.
        frameData = new byte[readShort()][];
        for (int i = 0; i < frameData.length; i++) {
            int len = readByte();
            frameData[i] = new byte[len];
            readFully(frameData[i]);
        }
    }

    public final void keyPressed(int keyCode) {
        byte key = mapKeyCode(keyCode);
        // A timer of 1 marks the first frame of a press; run counts it up from there. Unmapped
        // codes land in slot 0.
        keyPressTimer[key] = 1;
    }

    public final void keyReleased(int keyCode) {
        byte key = mapKeyCode(keyCode);
        keyReleasedFlags[key] = true;
    }

    // Maps a raw key code (sign ignored) to a key index: 0 = none, 1..14 = keys.
    private static byte mapKeyCode(int keyCode) {
        byte index = 0;
        // Because the absolute value is taken, -1 and 1 map alike; several pairs share an index,
        // such as 1 and 50 giving 1, 2 and 52 giving 3, 5 and 54 giving 4, 6 and 56 giving 2, and
        // 20 and 53 giving 5.
        switch (abs(keyCode)) {
            case 1: index = (byte) 1; break;
            case 2: index = (byte) 3; break;
            case 5: index = (byte) 4; break;
            case 6: index = (byte) 2; break;
            case 20: index = (byte) 5; break;
            case 21: index = (byte) 13; break;
            case 22: index = (byte) 14; break;
            case 35: index = (byte) 12; break; // '#' key
            case 42: index = (byte) 11; break; // '*' key
            case 48: index = (byte) 6; break;
            case 49: index = (byte) 7; break;
            case 50: index = (byte) 1; break;
            case 51: index = (byte) 8; break;
            case 52: index = (byte) 3; break;
            case 53: index = (byte) 5; break;
            case 54: index = (byte) 4; break;
            case 55: index = (byte) 9; break;
            case 56: index = (byte) 2; break;
            case 57: index = (byte) 10; break;
        }
        return index;
    }

    // True if any key other than "none" was first pressed this frame
    private static boolean hasHeldKey() {
        for (int i = 1; i < 15; i++) {
            // byteBuffer is the snapshot taken at the start of the current frame in run, so a
            // value of 1 means this frame is the key's first.
            if (byteBuffer[i] == 1) {
                return true;
            }
        }
        return false;
    }

    public static void pauseGame() {
        // The paused flag makes repeated calls do nothing. In state 50 the state is remembered in
        // resumeState and 53 is queued, but the queue is only applied once run is unpaused again.
        if (!paused) {
            paused = true;
            if (gameState == 50) {
                resumeState = 50;
                int target = 53;
                setPendingState(53, -1);
            }
            updateSoundQueue();
        }
    }

    public final void run() {
        while (gameState != 0) {
            currentTime = System.currentTimeMillis();
            // The cap stops a long stall, such as time spent paused, from turning into one huge
            // step.
            frameDelta = (int) (currentTime - lastFrameTime);
            if (frameDelta > 124) {
                frameDelta = 124;
            }
            frameDelta2 = (frameDelta << 12) / 1000;
            elapsedTicks += frameDelta2;
            if (!paused) {
                // In the snapshot, every held key reads 0 except the one with the smallest
                // positive timer, which is the most recently pressed; because of <= a tie goes to
                // the higher index. Negative release values are copied through unchanged.
                byte bestValue = 127;
                int bestKey = -1;
                for (int key = 0; key < 15; key++) {
                    byte value = keyPressTimer[key];
                    if (value > 0) {
                        if (value <= bestValue) {
                            bestValue = value;
                            bestKey = key;
                        }
                        byteBuffer[key] = 0;
                    } else {
                        byteBuffer[key] = value;
                    }
                    // Timer update after the snapshot: a pending release turns the count negative,
                    // a held key counts up to 127, and a negative value returns to 0. A tap
                    // between frames therefore reads 1 for one frame and then -1 for the next.
                    if (keyReleasedFlags[key] && value > 0) {
                        keyPressTimer[key] = (byte) (-value);
                    } else if (value > 0 && value < 127) {
                        keyPressTimer[key]++;
                    } else if (value < 0) {
                        keyPressTimer[key] = 0;
                    }
                    keyReleasedFlags[key] = false;
                }
                if (bestKey >= 0) {
                    byteBuffer[bestKey] = bestValue;
                }

                // The state switch happens before painting, so the new state draws in the same
                // frame.
                applyPendingState();

                repaint();
                // serviceRepaints waits until paint has finished, which keeps drawing inside this
                // thread's frame.
                serviceRepaints();
                needsRedraw = false;
            }

            long now = System.currentTimeMillis();
            // Holds each frame to at least 62 ms; the now >= currentTime test ends the wait if the
            // clock goes backwards.
            while (now - currentTime < 62L && now >= currentTime) {
                Thread.yield();
                now = System.currentTimeMillis();
            }
            lastFrameTime = currentTime;

            frameCounter++;
        }
        // Game state 0 ends the loop, after which record data is synced and the application is
        // destroyed.
        syncRecordStore(true);
        GloftPUBM.instance.destroyApp(true);
    }

    public final void paint(Graphics g) {
        if (paused) {
            return;
        }
        // The Graphics object is only kept for the duration of this paint call and then cleared.
        backBuffer = g;
        try {
            updateScreen();
        } catch (Exception e) {
            // Exceptions are printed and swallowed, so a failing frame does not stop the run loop.
            System.out.println(new StringBuffer().append(e.toString()).append(" catched").toString());
        }
        backBuffer = null;
    }

    public final void showNotify() {
        if (paused) {
            paused = false;
            needsRedraw = true;
            needsRedraw2 = true;
            // Resetting the frame clock keeps the first frame after resume from seeing the paused
            // time, and clearing all key timers drops keys that were held when the canvas was
            // hidden.
            lastFrameTime = System.currentTimeMillis();
            frameDelta = 0;
            frameDelta2 = (frameDelta << 12) / 1000;
            for (int k = 0; k < 15; k++) {
                keyPressTimer[k] = 0;
            }
            // Sound resumes only when neither the current nor the queued state is 53, 59 or 61;
            // pauseGame queues 53, so a pause taken in state 50 stays silent.
            if (gameState == 53 || pendingState == 53 || gameState == 59 || pendingState == 59 || gameState == 61 || pendingState == 61) {
                return;
            }
            startQueuedSound(1);
        }
    }

    public final void hideNotify() {
        pauseGame();
    }

    private static void setPendingState(int pending, int previous) {
        pendingState = pending;
        prevState = previous;
    }

    // Queues the saved follow-up state, if any
    private static void applyQueuedState() {
        if (prevState != -1) {
            int saved;
            setPendingState(saved = prevState, -1);
            prevState = -1;
        }
    }

    private static void applyPendingState() {
        // The old state gets one updateScreen call with eventType 1, the new state gets one with
        // eventType 0, and ordinary frames then use 2; a full redraw is flagged afterward.
        if (pendingState != -1) {
            eventType = 1;
            updateScreen();
            pendingState2 = gameState;
            gameState = pendingState;
            eventType = 0;
            updateScreen();
            eventType = 2;
            pendingState = -1;
            needsRedraw2 = true;
        }
    }

    // Fixed-point square root; uses a table for small values
    static final int isqrt(int value) {
        if (value < 0) {
            return 0;
        }
        // Small values come straight from the table.
        if (value < 4096) {
            return randomTable[value];
        }
        // Larger values: starting at bit 30 or 18, each step lowers shift by 2 and widens the mask
        // downward until the mask meets a set bit of the value.
        int shift = value >= 1048576 ? 30 : 18;
        int bit = 3 << shift;
        while (shift >= 0 && (value & bit) == 0) {
            bit = bit >> 1 | bit >> 2;
            shift -= 2;
        }
        // Dividing the value by 4^half and multiplying the table result by 2^half keeps the
        // square-root relation: for 16384 the loop stops at shift 14, half is 2, and the result is
        // randomTable[1024] << 2.
        int half = ((shift - 12) >> 1) + 1;
        return randomTable[value >> (half << 1)] << half;
    }

    static final int min(int a, int b) {
        return a < b ? a : b;
    }

    static final int max(int a, int b) {
        return a > b ? a : b;
    }

    static final int abs(int a) {
        return a < 0 ? -a : a;
    }

    static final int clamp(int value, int low, int high) {
        // If low is greater than high, high wins, for example clamp(5, 10, 3) gives 3.
        return min(max(value, low), high);
    }

    // Fixed-point time at which a point moving along (dirX, dirY) meets the circle
    // around (centerX, centerY) with squared radius 1764, or maxT + 1 if it never does
    static final int lineCircleHit(int x, int y, int dirX, int dirY, int maxT, int centerX, int centerY, int reserved) {
        // This solves dd*t^2 + b*t + c = 0 in 12-bit fixed point, and the inputs must be small
        // enough that products such as dirX*fx fit in 32 bits.
        int fx = x - centerX;
        int fy = y - centerY;
        int dd = ((dirX * dirX) >> 12) + ((dirY * dirY) >> 12);
        int b = (((dirX * fx) >> 12) + ((dirY * fy) >> 12)) << 1;
        int c = ((fx * fx) >> 12) + ((fy * fy) >> 12) - 1764;
        // For direction (4096, 0) and a start 8192 left of the center, dd = 4096, b = -16384, c =
        // 14620 and disc = 65536 - 58480 = 7056, so the path meets the circle.
        int disc = ((b * b) >> 12) - ((dd * c) >> 12 << 2);
        if (disc < 0) {
            return maxT + 1;
        }
        int sqDisc = isqrt(disc);
        // A zero direction with a non-negative discriminant makes this denominator 0, and the
        // division below would throw.
        int denom = dd << 1;
        int t1 = ((-b + sqDisc) << 12) / denom;
        int t2 = ((-b - sqDisc) << 12) / denom;
        // Roots behind the start point count as misses, so the result is the earliest hit at or
        // after t = 0, capped at maxT + 1.
        if (t1 < 0) t1 = maxT + 1;
        if (t2 < 0) t2 = maxT + 1;
        return min(min(t1, t2), maxT + 1);
    }

    // Random int in [low, high), or high when both are equal
    static final int randomRange(int low, int high) {
        if (low == high) {
            return high;
        }
        int r = random.nextInt();
        if (r < 0) {
            r = -r;
        }
        // With low 3, high 7 and r = 10, this gives 3 + 10 % 4 = 5; the random field must already
        // exist.
        return low + (r % (high - low));
    }

    private static boolean rectsOverlap(int[] a, int[] b) {
        // The rectangles are {left, top, right, bottom} with inclusive edges, so touching counts
        // as overlap: {0,0,10,10} and {10,5,20,20} overlap.
        return a[0] <= b[2] && a[2] >= b[0]
                && a[1] <= b[3] && a[3] >= b[1];
    }
}
