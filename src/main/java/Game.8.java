/*
 * Loads and prepares the game's resources in small steps, so loading is spread across many calls
 * and a progress screen can be drawn between them. runLoadingStep is called repeatedly and runs
 * the step id found at loadSteps[loadStep] each time: it opens packs, reads entries into static
 * fields (sounds, a random table, palettes, texts, fonts, sprites, per-level tables) and advances
 * loadStep. paintLoading turns loadStep into a progress bar or animation frame. Sprites are first
 * marked with requestSprite in cellCounts and cellFlags, then loaded by loadRequestedSprites at
 * most five per call. Several steps read from a pack that an earlier step left open, so the order
 * of ids in loadSteps matters.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class Game extends Canvas implements Runnable {
    /**
     * Text entries filled by loadTexts; step 0 moves the first loaded set into levelImages, and
     * step 14 writes the version into entry 293.
     */
    static byte[][] texts;
    private static Graphics graphics;
    static int frameTick;
    static byte[] recordBuffer;
    static int gameState;
    private static Random random;
    /**
     * 4096 values read as shorts from entry 2 of the misc pack in step 0.
     */
    private static int[] randomTable;
    static int heroSpriteId;
    static Unit player;
    private static Unit bonusPanel;
    private static int levelNumber;
    static int menuSelection;
    static int[] valueTable;
    static int menuMode;
    static int scrollX;
    static int scrollY;
    static int mapWidth;
    static int mapHeight;
    static int[][] mapLayers;
    static byte[] tileFlags;
    static int[][] pathTable;
    static int[][] distanceTable;
    static int unitCount;
    static Unit[] cellGrid;
    private static boolean paused;
    static int[] tileIds;
    static int cursorX;
    static int cursorY;
    private static Unit[] buttons;
    static Unit[] bases;
    static Unit[] enemies;
    static int turnCount;
    static int viewX;
    static int viewY;
    static int score;
    static Tiles[] fonts;
    /**
     * Chooses the loading screen in paintLoading: true draws a plain filled bar, false draws a
     * frame of the animation held by cursorSprite.
     */
    private static boolean compactLoading = false;
    static Tiles[] sprites;
    private static int[][] slotData;
    private static boolean[] slotUsed;
    private static int[][] levelHeaders;
    private static int[][] levelValues;
    private static int[][][] layerA;
    private static int[][][] itemData;
    private static int[][][] layerC;
    private static int[][][] layerD;
    private static boolean isBlocked;
    private static boolean[] flagsA;
    private static boolean[] flagsB;
    private static AnimationSprite camera;
    /**
     * Column 0 of each row is the level pack entry that step 13 reads, and the row count sets the
     * size of every per-level table built there.
     */
    private static int[][] levelParams = { { 0, 0, 135, 56, 6 }, { 1, 1, 69, 81, 7 }, { 2, 2, 104, 37, 8 },
            { 3, 3, 124, 88, 9 }, { 4, 4, 148, 112, 10 }, { 5, 5, 187, 98, 11 } };
    /**
     * Value -1 makes the next call only advance to 0; values 0 to loadStepCount-1 index loadSteps;
     * reaching loadStepCount+1 means loading is finished.
     */
    private static int loadStep;
    private static int[] loadSteps;
    private static int loadStepCount;
    private static int levelIndex;
    private static int levelId;
    /**
     * Per-sprite flag telling loadRequestedSprites whether to build images after loading; the last
     * request for a sprite sets it.
     */
    private static boolean[] cellFlags;
    /**
     * Per-sprite palette bit mask of requests; -1 marks a sprite loaded by loadRequestedSprites,
     * and 0 means not requested.
     */
    private static int[] cellCounts;
    /**
     * Set in step 13 for each in-range choice byte found in any level entry, so it must be
     * allocated before that step runs.
     */
    private static boolean[] choiceEnabled;
    private static int[] choiceIds;
    private static int choiceIndex;
    private static int bonusCount2;
    private static AnimationSprite cursorSprite;
    private static byte[][] levelImages;
    private static int loadedLevel = -1;
    private static int soundCount;
    private static byte[][] musicData;
    private static byte[] introData;
    private static int currentSound = -1;
    private static int cursor2 = 0;
    private static int delay = 100;
    private static boolean[] soundLoaded;
    private static byte[] effectData;
    private static int effectId = -1;
    static boolean freshStart;
    private static int elapsedTime;
    private static int elapsedTurns;
    private static boolean stringsPending;
    private static Tiles promoSprite;
    private static Tiles extraSprite;

    // Runs one loading step per call; returns true once every step has been done.
    private static boolean runLoadingStep() {
        // The first call does no work, which gives the loading screen one frame before the first,
        // possibly slow, step.
        if (loadStep == -1) {
            loadStep++;
        } else if (loadStep < loadStepCount) {
            // loadStep++ sits inside the try, so a step that throws is not counted and runs again
            // on the next call.
            try {
                int stepId;
                switch (stepId = loadSteps[loadStep]) {
                    case 0:
                        {
                            // Step 0 resets the sound state, reads entries 0 and 1 as the intro
                            // and effect data, reads 4096 shorts from entry 2, loads palettes 0 to
                            // 3 from entries 3 to 6, and then loads two text sets.
                            openPack("misc");
                            int step = 1;
                            int offset = 0;
                            int slots = 12;
                            soundLoaded = new boolean[2];
                            cursor2 = 0;
                            delay = 100;
                            currentSound = -1;
                            effectId = -1;
                            for (int index = 0; index < 2; index++) {
                                soundLoaded[index] = true;
                            }
                            soundCount = 12;
                            musicData = new byte[12][];
                            introData = readEntry(0);
                            effectData = readEntry(1);
                            int tableEntry = 2;
                            int tableEnd = -1;
                            randomTable = new int[4096];
                            openEntry(2);
                            for (int index = 0; index < 4096; index++) {
                                randomTable[index] = readShort();
                                int[] table = randomTable;
                                table[index] = table[index];
                            }
                            random = new Random();
                            // Palette slot n is loaded from misc entry n+3, so slots 0 to 3 come
                            // from entries 3 to 6.
                            loadPalette(0, 3);
                            loadPalette(1, 4);
                            loadPalette(2, 5);
                            loadPalette(3, 6);
                            // The first text set is kept as levelImages, whose entry 0 is the
                            // caption that paintLoading draws; texts is cleared so the next
                            // loadTexts fills a new set.
                            loadTexts(7, 0, 1);
                            levelImages = texts;
                            texts = null;
                            System.gc();
                            loadTexts(9, 0, 1);
                            closePack();
                            break;
                        }
                    // Font 0 comes from sprite entry 0, and only its palette 0 frames are cached
                    // here; step 13 caches the remaining palettes. The sprite pack is left open.
                    case 1:
                        fonts[0] = new Tiles();
                        openPack("sprite");
                        fonts[0].load(readEntry(0), 0, 0, -1);
                        applyPalette(fonts[0], 0);
                        cacheFontFrames(0, 0);
                        System.gc();
                        break;
                    case 2:
                        openPack("sound");
                        loadSound(2);
                        closePack();
                        break;
                    case 3:
                        {
                            initState(false);
                            resetView();
                            break;
                        }
                    case 4:
                        {
                            // No openPack precedes this step, so the three sprites are read from
                            // whichever pack is open. With buildImages false they are loaded
                            // without images.
                            requestSprite(4, -1);
                            requestSprite(61, -1);
                            requestSprite(60, -1);
                            loadRequestedSprites(false, false);
                            Tiles loadingSprite = sprites[4];
                            int loadingFrame = -1;
                            Tiles loadingRef = loadingSprite;
                            loadingSprite.yOffset = 0;
                            Tiles hudSprite = sprites[61];
                            int hudFrame = -1;
                            Tiles hudRef = hudSprite;
                            hudSprite.yOffset = 0;
                            Tiles iconSprite = sprites[60];
                            int iconFrame = -1;
                            Tiles iconRef = iconSprite;
                            iconSprite.yOffset = 0;
                            closePack();
                            (cursorSprite = new AnimationSprite()).sprite = sprites[4];
                            break;
                        }
                    // Fonts 1 to 3 are read from sprite entries 1 to 3 and given palette slots 1
                    // to 3. Font 3 then has every palette cached before its raw data is freed.
                    case 9:
                        fonts[1] = new Tiles();
                        fonts[2] = new Tiles();
                        fonts[3] = new Tiles();
                        openPack("sprite");
                        fonts[1].load(readEntry(1), 0, 0, -1);
                        fonts[2].load(readEntry(2), 0, 0, -1);
                        fonts[3].load(readEntry(3), 0, 0, -1);
                        closePack();
                        applyPalette(fonts[1], 1);
                        applyPalette(fonts[2], 2);
                        applyPalette(fonts[3], 3);
                        cacheFontFrames(3, -1);
                        fonts[3].freeRaw();
                        fonts[3].prepare();
                        break;
                    case 10:
                        openPack("misc");
                        loadTexts(9, 0, 1);
                        closePack();
                        break;
                    case 11:
                        openPack("sprite");
                        // Sprite 4 is re-requested only if it is not yet loaded; sprite 13 is
                        // requested for palette 0 only.
                        if (sprites[4] == null) {
                            requestSprite(4, -1, false);
                        }
                        requestSprite(5, -1);
                        requestSprite(6, -1);
                        requestSprite(13, 0);
                        loadRequestedSprites(true, false);
                        break;
                    case 13:
                        // Palette 0 of font 0 was cached in step 1, so this loop starts at palette
                        // 1.
                        for (int palette = 1; palette < fonts[0].paletteCount; palette++) {
                            cacheFontFrames(0, palette);
                        }
                        cacheFontFrames(1, -1);
                        levelHeaders = new int[levelParams.length][5];
                        levelValues = new int[levelParams.length][];
                        layerA = new int[levelParams.length][][];
                        itemData = new int[levelParams.length][][];
                        layerD = new int[levelParams.length][][];
                        layerC = new int[levelParams.length][][];
                        openPack("level");
                        for (int level = 0; level < levelParams.length; level++) {
                            // Each level record holds a short and four bytes of header (stored as
                            // header fields 0, 2, 1, 3, 4 in read order), a byte-counted list of
                            // values, a byte-counted list of nine-field entries, and a
                            // byte-counted list of items.
                            openEntry(levelParams[level][0]);
                            levelHeaders[level][0] = readShort();
                            levelHeaders[level][2] = readByte();
                            levelHeaders[level][1] = readByte();
                            levelHeaders[level][3] = readByte();
                            levelHeaders[level][4] = readByte();
                            int valueCount = readByte();
                            levelValues[level] = new int[valueCount];
                            for (int index = 0; index < valueCount; index++) {
                                levelValues[level][index] = readByte();
                            }
                            int entryCount = readByte();
                            layerA[level] = new int[entryCount][9];
                            for (int index = 0; index < entryCount; index++) {
                                layerA[level][index][0] = readShort();
                                layerA[level][index][1] = readShort();
                                // The (byte) casts sign-extend, so fields 2, 5 and 8 range from
                                // -128 to 127, while uncast reads keep whatever readByte returns.
                                layerA[level][index][2] = (byte) readByte();
                                layerA[level][index][3] = readShort();
                                layerA[level][index][4] = readByte();
                                byte choice = (byte) readByte();
                                layerA[level][index][5] = choice;
                                // A negative or too-large choice is stored in the entry but does
                                // not set any flag.
                                if (choice >= 0 && choice < choiceEnabled.length) {
                                    choiceEnabled[choice] = true;
                                }
                                int kind = readByte();
                                layerA[level][index][6] = kind;
                                // The entry's kind decides how many extra bytes follow: two for
                                // kind 0, one for kinds 1 to 3, none for others. A mismatch would
                                // misalign every later read of this level.
                                switch (kind) {
                                    case 0:
                                        layerA[level][index][7] = readByte();
                                        layerA[level][index][8] = (byte) readByte();
                                        break;
                                    case 1:
                                        layerA[level][index][7] = readByte();
                                        break;
                                    case 2:
                                        // Converts the byte to 20.12 fixed point: for 3, (3 * 1000
                                        // << 12) / 1000 = 12288000 / 1000 = 12288, which is 3 *
                                        // 4096.
                                        layerA[level][index][7] = (readByte() * 1000 << 12) / 1000;
                                        break;
                                    case 3:
                                        layerA[level][index][7] = (readByte() * 1000 << 12) / 1000;
                                        break;
                                    default:
                                        break;
                                }
                            }
                            // Each item holds a short, an int, two bytes and a signed byte, stored
                            // out of index order as 0, 2, 3, 1, 4, then two byte-counted lists
                            // kept in layerD and layerC.
                            int itemCount = readByte();
                            itemData[level] = new int[itemCount][5];
                            layerD[level] = new int[itemCount][];
                            layerC[level] = new int[itemCount][];
                            for (int index = 0; index < itemCount; index++) {
                                itemData[level][index][0] = readShort();
                                itemData[level][index][2] = readInt();
                                itemData[level][index][3] = readByte();
                                itemData[level][index][1] = readByte();
                                itemData[level][index][4] = (byte) readByte();
                                int listLength = readByte();
                                layerD[level][index] = new int[listLength];
                                for (int entry = 0; entry < listLength; entry++) {
                                    layerD[level][index][entry] = readByte();
                                }
                                int otherLength = readByte();
                                layerC[level][index] = new int[otherLength];
                                for (int entry = 0; entry < otherLength; entry++) {
                                    layerC[level][index][entry] = readByte();
                                }
                            }
                        }
                        closePack();
                        break;
                    case 14:
                        {
                            // Step 14 allocates fresh slot and flag tables, starts sound 0, resets
                            // the game state and enters the menu.
                            slotData = new int[7][5];
                            slotUsed = new boolean[7];
                            flagsA = new boolean[10];
                            flagsB = new boolean[7];
                            playSound(0, 1);
                            isBlocked = false;
                            initState(true);
                            freshStart = false;
                            String appProperty;
                            // A missing or empty MIDlet-Version property falls back to "0.0.0".
                            if ((appProperty = ((MIDlet) GloftPUBM.instance).getAppProperty("MIDlet-Version")) == null
                                    || appProperty.length() == 0) {
                                appProperty = "0.0.0";
                            }
                            // The version text is right-aligned into the end of text entry 293.
                            byte[] bytes;
                            // Entry 293 must be at least as long as the version; for an entry of
                            // 10 bytes and "1.2.3" the bytes land at indices 5 to 9 and overwrite
                            // what was there.
                            System.arraycopy(bytes = appProperty.getBytes(), 0, texts[293],
                                    texts[293].length - bytes.length, bytes.length);
                            (camera = new AnimationSprite()).mode = 1;
                            enterMenu();
                            break;
                        }
                    case 15:
                        openPack("sound");
                        loadSound(0);
                        loadSound(1);
                        loadSound(2);
                        closePack();
                        break;
                    case 16:
                        // Clearing all 72 requests before marking new ones keeps earlier masks out
                        // of this batch. Loaded sprites are skipped by their non-null slot, not by
                        // their mask.
                        for (int index = 0; index < 72; index++) {
                            cellCounts[index] = 0;
                            cellFlags[index] = true;
                        }
                        requestSprite(26, -1);
                        requestSprite(27, -1);
                        requestSprite(28, -1);
                        requestSprite(59, -1);
                        requestSprite(60, -1);
                        loadRequestedSprites(true, false);
                        break;
                    case 17:
                        for (int index = 0; index < 72; index++) {
                            cellCounts[index] = 0;
                            cellFlags[index] = true;
                        }
                        requestSprite(61, -1);
                        requestSprite(62, -1);
                        requestSprite(69, -1);
                        loadRequestedSprites(true, false);
                        // Sprite 4 then gets images for every palette, ready for the loading
                        // animation.
                        closePack();
                        if (cursorSprite == null) {
                            (cursorSprite = new AnimationSprite()).sprite = sprites[4];
                        }
                        for (int palette = 0; palette < sprites[4].paletteCount; palette++) {
                            sprites[4].buildImages(palette, 0, -1, -1);
                        }
                        break;
                    case 20:
                        {
                            openPack("misc");
                            loadTexts(8, 0, 1);
                            closePack();
                            System.gc();
                            initState(true);
                            System.gc();
                            // Elapsed time and turns are reset only on a fresh start, so a resumed
                            // game keeps its totals.
                            if (freshStart) {
                                elapsedTime = 0;
                                elapsedTurns = 0;
                            }
                            enterMenu();
                            break;
                        }
                    case 21:
                        // levelNumber counts from 1 here, so level 1 loads background 0. The image
                        // pack opened next is left open for a later step.
                        loadBackground(levelNumber - 1);
                        System.gc();
                        openPack("image");
                        break;
                    case 22:
                        // Ten or eleven sprites are requested, but one call loads at most five new
                        // ones. Steps 26 to 29 and 60 call loadRequestedSprites again to finish
                        // such a batch.
                        requestSprite(heroSpriteId = selectHeroSprite(), -1, false);
                        // Sprite 25 gets every palette only when there is more than one base;
                        // otherwise it gets palette 0.
                        if (bases.length > 1) {
                            requestSprite(25, -1);
                        } else {
                            requestSprite(25, 0);
                        }
                        requestSprite(26, -1);
                        requestSprite(27, -1);
                        requestSprite(59, -1);
                        requestSprite(24, -1);
                        requestSprite(28, -1);
                        requestSprite(61, -1);
                        if (bonusCount2 > 0) {
                            requestSprite(23, -1, false);
                        }
                        requestSprite(69, -1);
                        requestSprite(70, -1);
                        openPack("sprite");
                        System.gc();
                        loadRequestedSprites(true, false);
                        break;
                    case 23:
                        buildMap();
                        buildUnits();
                        buildItems();
                        break;
                    case 24:
                        openPack("level");
                        // loadedLevel stores findLevel's result for step 43 to prepare. The level
                        // pack is left open.
                        loadedLevel = findLevel(levelId);
                        loadLevelData(levelIndex, choiceIds);
                        break;
                    case 25:
                        openPack("sound");
                        loadSound(1);
                        loadSound(2);
                        // The chosen sound goes with fixed sounds 1, 2, 9, 10 and 11, and it is
                        // the one started once the pack is closed.
                        loadSound(choiceIndex);
                        loadSound(9);
                        loadSound(10);
                        loadSound(11);
                        loadSound(-1);
                        loadSound(-1);
                        loadSound(-1);
                        loadSound(-1);
                        loadSound(-1);
                        loadSound(-1);
                        loadSound(-1);
                        closePack();
                        playSound(choiceIndex, 1);
                        break;
                    case 26:
                        loadRequestedSprites(true, false);
                        break;
                    case 27:
                        loadRequestedSprites(true, false);
                        break;
                    case 28:
                        loadRequestedSprites(true, false);
                        break;
                    case 29:
                        loadRequestedSprites(true, false);
                        break;
                    case 30:
                        loadTexts(3, 0, 1);
                        stringsPending = false;
                        break;
                    case 31:
                        // Promo images are loaded as consecutive ranges over steps 31 to 35. Only
                        // step 31 opens the igp_img pack and only step 35 closes it, so these
                        // steps must run in that order.
                        openPack("igp_img");
                        loadPromoImages(0, 1);
                        break;
                    case 32:
                        loadPromoImages(1, 2);
                        break;
                    case 33:
                        loadPromoImages(2, 7);
                        break;
                    case 34:
                        loadPromoImages(7, 12);
                        break;
                    case 35:
                        loadPromoImages(12, 16);
                        closePack();
                        break;
                    case 36:
                        (promoSprite = new Tiles()).load(readEntry(0), 0, 0, -1);
                        for (int palette = 0; palette < promoSprite.paletteCount; palette++) {
                            promoSprite.buildImages(palette, 0, -1, -1);
                        }
                        promoSprite.freeRaw();
                        break;
                    case 37:
                        closePack();
                        break;
                    case 38:
                        openPack("igp");
                        break;
                    case 39:
                        openPack("image");
                        loadImages(0);
                        closePack();
                        break;
                    case 40:
                        // The view is reset and then centred on the origin.
                        resetView();
                        viewX = 0;
                        viewY = 0;
                        centerView(viewX, viewY);
                        break;
                    case 41:
                        // Step 41 needs the hero, 25, 26 and, when bonusCount2 is above zero, 23
                        // sprites, plus every button's sprite, to be loaded already; otherwise
                        // sprites[...] is null here.
                        placeUnits();
                        placeItems();
                        sprites[heroSpriteId].prepare();
                        sprites[25].prepare();
                        for (int index = 0; index < buttons.length; index++) {
                            sprites[buttons[index].params[7]].prepare();
                        }
                        (player = new Unit(0, 12, 3)).parts[0].sprite = sprites[heroSpriteId];
                        player.parts[1].sprite = sprites[26];
                        player.parts[1].parent = player.parts[0];
                        player.parts[2].parent = player.parts[0];
                        if (bonusCount2 > 0) {
                            (bonusPanel = new Unit(8, 3, 1)).params[1] = bonusCount2;
                            bonusPanel.parts[0].sprite = sprites[23];
                        }
                        break;
                    case 42:
                        resetEffects();
                        resetHud();
                        resetMessages();
                        paused = false;
                        break;
                    case 43:
                        // After the level is prepared, data slot 56 and the choice ids are
                        // released, and the open pack is closed.
                        prepareLevel(loadedLevel);
                        System.gc();
                        freeData(56);
                        System.gc();
                        choiceIds = null;
                        closePack();
                        System.gc();
                        break;
                    case 44:
                        // Images are read from the pack left open by an earlier step, which is
                        // then closed.
                        loadImages(9);
                        System.gc();
                        closePack();
                        System.gc();
                        break;
                    case 50:
                        (extraSprite = new Tiles()).load(readEntry(1), 0, 0, -1);
                        loadPalette(4, 2);
                        applyPalette(extraSprite, 4);
                        break;
                    case 51:
                        {
                            initState(true);
                            openPack("sound");
                            loadSound(0);
                            closePack();
                            playSound(0, 1);
                            break;
                        }
                    case 60:
                        loadRequestedSprites(true, false);
                        break;
                    default:
                        break;
                }
                // Each finished step is followed by a collection, and by a 100 ms pause unless
                // gameState is 1.
                loadStep++;
                System.gc();
                if (gameState != 1) {
                    Thread.sleep(100L);
                }
            } catch (Exception exception) {
                // Prints the exception with the step index that failed.
                System.out.println(new StringBuffer().append(exception.toString()).append(" at step: ").append(loadStep).toString());
            }
        } else if (loadStep == loadStepCount) {
            loadStep++;
        }
        // True only once loadStep passes loadStepCount by one; every later call also returns true
        // without doing work.
        if (loadStep == loadStepCount + 1) {
            return true;
        }
        return false;
    }

    /**
     * Progress is loadStep divided by loadStepCount+1, kept in 20.12 fixed point. For
     * loadStepCount 9 and loadStep 5 it is 20480 / 10 = 2048, which is one half.
     */
    private static void paintLoading() {
        // Draws a black 176 by 204 screen, a white frame, and a red bar up to 88 pixels wide; at
        // progress 2048 the bar is 88 * 2048 >> 12 = 44 pixels.
        if (compactLoading) {
            // progress in 20.12 fixed point
            int progress = (loadStep << 12) / (loadStepCount + 1);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 204);
            graphics.setColor(16777215);
            graphics.fillRect(44, 102, 90, 12);
            graphics.setColor(16711680);
            graphics.fillRect(45, 103, 88 * progress >> 12, 10);
            Tiles font;
            (font = fonts[0]).currentPalette = 0;
            font.drawString(graphics, levelImages[0], 88, 122, 17);
            return;
        }
        // The animated style picks a frame of animation 0 in proportion to progress. With 9 frames
        // and progress 2048 it shows frame 2048 * 8 >> 12 = 4, so the last frame is shown only at
        // full progress.
        int progress = (loadStep << 12) / (loadStepCount + 1);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 204);
        Tiles font;
        (font = fonts[0]).currentPalette = 0;
        font.drawString(graphics, levelImages[0], 88, 154, 3);
        int frames = cursorSprite.sprite.frameCount(0);
        cursorSprite.sprite.drawAnimFrame(graphics, 0, progress * (frames - 1) >> 12, 88, 102, 0);
    }

    /**
     * Outside gameState 7 a request also asks for images to be built. In state 7 only sprites that
     * isAlwaysCached accepts get images.
     */
    private static void requestSprite(int spriteId, int palette) {
        if (gameState == 7) {
            requestSprite(spriteId, palette, false);
            return;
        }
        requestSprite(spriteId, palette, true);
    }

    // Marks a sprite for loading; a negative palette requests all palettes.
    private static void requestSprite(int spriteId, int palette, boolean cacheImages) {
        // Some sprites always get images, whatever the caller asked.
        if (isAlwaysCached(spriteId)) {
            cacheImages = true;
        }
        int mask;
        if (palette < 0) {
            mask = 65535;
        } else {
            mask = 1 << palette;
        }
        cellCounts[spriteId] |= mask;
        cellFlags[spriteId] = cacheImages;
    }

    // Loads at most five requested sprites per call, then optionally builds their images.
    private static void loadRequestedSprites(boolean buildImages, boolean unusedFlag) {
        int loaded = 0;
        // The snapshot is filled inside the loading loop, so after the fifth load the later
        // entries stay 0 and are neither loaded nor built until the next call.
        int[] requested = new int[cellCounts.length];
        for (int index = 0; index < 72; index++) {
            requested[index] = cellCounts[index];
            if (sprites[index] == null && cellCounts[index] > 0) {
                Tiles sprite;
                (sprite = new Tiles()).load(readEntry(index), 0, 0, -1);
                sprites[index] = sprite;
                // -1 marks the sprite as loaded. Its snapshot still holds the requested palette
                // mask for the build pass below.
                cellCounts[index] = -1;
                if (++loaded >= 5) {
                    break;
                }
            }
        }
        if (buildImages) {
            int[] masks = requested;
            for (int index = 0; index < masks.length; index++) {
                // Images are built only for sprites with a positive snapshot mask, a set cache
                // flag and no images yet. Only the palettes whose bits are set are built, and the
                // raw data is freed afterwards.
                if (masks[index] > 0 && cellFlags[index] && sprites[index].images == null) {
                    for (int palette = 0; palette < sprites[index].paletteCount; palette++) {
                        if ((masks[index] & 1 << palette) != 0) {
                            sprites[index].buildImages(palette, 0, -1, -1);
                        }
                    }
                    sprites[index].freeRaw();
                }
            }
        }
        System.gc();
    }

    /**
     * Builds one font palette when the index is in range; a negative or too-large palette builds
     * every palette. A missing font table or font does nothing.
     */
    private static void cacheFontFrames(int fontIndex, int palette) {
        if (fonts != null && fonts[fontIndex] != null) {
            if (palette >= 0 && palette < fonts[fontIndex].palettes.length) {
                fonts[fontIndex].buildImages(palette, 0, -1, -1);
            } else {
                for (int index = 0; index < fonts[fontIndex].paletteCount; index++) {
                    fonts[fontIndex].buildImages(index, 0, -1, -1);
                }
            }
            return;
        }
    }
}
