/*
 * Runs the whole program as one state machine: updateState switches on state and, inside each
 * case, on statePhase, so each state can have entry work (phase 0), leave work (phase 1) and
 * per-frame work (phase 2). The states cover startup loading, splash, the title and main menus,
 * options, help, credits, the upgrade shop, the level map, the extras screens, and, inside a
 * level, play, the cutscene script, pause, confirmations, results and tutorial dialog. Loading
 * states queue sprite ids and call loadNext once per frame until it reports completion. States 8
 * and 10 null out large tables and sprites before moving on, so menus and a level do not hold
 * their data at the same time. Nearly all data lives in static fields shared by every state, and
 * timers count in frameDelta units, where 4096 is one unit.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements Runnable {
    /**
     * Text table indexed by text id; each entry is a raw byte string handed straight to the font
     * drawing calls. States 8 and 10 set the whole table to null to free memory, so every state
     * that draws texts[...] relies on the table having been loaded again before it runs.
     */
    static byte[][] texts;
    /**
     * Graphics target for every draw call in updateState; a clip set on it stays in force on later
     * frames, so states that narrow the clip restore the full 176 by 204 screen before a full
     * redraw.
     */
    private static Graphics gfx;
    // Time of the last frame, fixed point with 4096 as one unit.
    private static int frameDelta;
    /**
     * Running time whose low 12 bits drive blinking and swaying: (clock & 0xfff) < 2048 holds
     * during the first half of every 4096 period, so blinking prompts are visible half of the
     * time.
     */
    static long clock;
    static int lastKey;
    /**
     * Per-key input state indexed by key number; a value of 1 is what triggers an action in this
     * code. Keys 5 and 13 confirm, 14 leaves most screens, 1 and 2 step a cursor back and forward,
     * and 3 and 4 step the other cursor or the page back and forward.
     */
    static byte[] keys;
    /**
     * Read when the main menu opens: while it is set, sound 0 is not started again.
     */
    static boolean musicActive;
    private static boolean resetMenuCursor;
    /**
     * Current state id and the switch key of updateState; the cases handle ids 1 to 62, and an id
     * without a case does nothing.
     */
    static int state;
    /**
     * Follow-up target: state 8 reads it to decide which sprites survive, and state 10 hands it on
     * as the second argument of setState(7, ...), so a chain such as 10 then 7 still knows where
     * to end up.
     */
    private static int nextState = -1;
    /**
     * State that was active before the current one: state 7 queues different sprites when coming
     * from 27, and the main menu skips restarting its music when returning from 14, 15, 24, 25 or
     * 26.
     */
    private static int previousState = -1;
    // 0 = entering the state, 1 = leaving it, 2 = per-frame update.
    private static int statePhase = -1;
    /**
     * Index into sprites of the image shown on the in-level controls screen of state 61.
     */
    static int previewSprite;
    /**
     * Player entity of the running level; its animation bounds place hints and speech, and a level
     * may only end while its data[8] is 0 or 5.
     */
    static Entity player;
    /**
     * Optional entity that empties shelves: state 1 counts data[0] down and looks for a shelf with
     * items, state 2 plays animation 0 once, state 4 waits one unit then clears the shelf stored
     * in data[2], and state 3 plays animation 1 once, hides itself and reloads data[0] from
     * data[1].
     */
    private static Entity collector;
    /**
     * Points earned in the running level; together with targetScore it decides pass or fail and
     * the star rating in state 52.
     */
    private static int score;
    /**
     * Points needed to pass; it is also the divisor of the star rating in state 52, so it must not
     * be zero when that state runs.
     */
    private static int targetScore;
    private static int[][] layerOffsets;
    static int tickCount;
    static int[] mapColumns;
    static int[] mapRows;
    static int mapWidth;
    static int mapHeight;
    static int tileSize;
    static int[][] mapCells;
    static byte[] tileTypes;
    /**
     * Rectangles, four ints each, passed to player.isInside; the visitor uses the zone indexed by
     * its data[6].
     */
    static int[][] zones;
    static int[][] paths;
    /**
     * One int row per shelf: row[0] is its item count, row[21 + i] is 1 while item i is present,
     * row[25] and row[26] its position, row[27] and row[28] the sprite and frame used to find its
     * bounds, and row[30] the index of its first item in shelfItems.
     */
    static int[][] shelves;
    private static int stageLimit;
    private static int[] queueX;
    private static int[] queueY;
    private static int[] queueTimes;
    static int spawnTotal;
    private static int spawnDelayMin;
    private static int spawnDelayMax;
    /**
     * Customers still to spawn in the level; when it drops to zero a sound plays and message 383
     * is shown.
     */
    static int spawnsRemaining;
    /**
     * Candidate values passed to spawnCustomer; spawnUsed marks each point once a customer has
     * come from it, and the spawn search in state 50 skips marked points.
     */
    private static int[] spawnPoints;
    private static boolean[] spawnUsed;
    static Entity[] decorations;
    static Entity[] slots;
    /**
     * Countdown to the next spawn attempt; after a successful spawn it is refilled from
     * random(spawnDelayMin, spawnDelayMax + 1).
     */
    private static int spawnTimer;
    /**
     * Set when play starts to the inverse of tutorialMode, so state 50 spawns nothing by itself
     * during the tutorial; there the script's command 0 calls spawnCustomer instead.
     */
    private static boolean spawningEnabled;
    /**
     * Maps a selection entry to an index in slots; -1 marks an empty entry, and the tutorial tests
     * entry 0 for -1 before spawning its first customer.
     */
    static int[] slotContents;
    static int slotCount;
    /**
     * Index into slotContents, or negative; while it is non-negative and the selection type is 0,
     * state 50 retargets the selection every frame.
     */
    static int selectedSlot;
    static int itemCount;
    /**
     * Total time a worker's work animation is stretched over; state 50 divides it by the summed
     * frame durations of that animation to get the per-frame time.
     */
    static int deliveryTime;
    static int[][] spawnTable;
    private static int[][] routeStarts;
    private static int[][] routeEnds;
    /**
     * Per-type rows: entries 3 and 7 are the two animations of a shelf item of that type, and
     * entry 10 is the animation a worker plays while making it.
     */
    static int[][] objectTypes;
    private static Entity[] props;
    private static Entity[] ambientEntities;
    /**
     * Each dispenser queues up to 10 products: data[10 + i] holds a product id or a negative value
     * when free, data[i] the matching cost, and its first animation is only shown while data[10]
     * holds a product.
     */
    static Entity[] dispensers;
    /**
     * Objects with a countdown in data[10] that call expire() when it runs out; data[1] of 0 hides
     * their animation.
     */
    static Entity[] timedObjects;
    /**
     * Each worker keeps: data[0] its dispenser, data[1] an idle countdown, data[2] the current
     * task and data[3] the task it stops at, and for task t data[4 + t] the product, data[13 + t]
     * the item cost and data[22 + t] a work countdown.
     */
    static Entity[] workers;
    private static Entity[] effects;
    /**
     * Items placed on shelves: data[1] is 1 while shown, data[0] picks which of two animations of
     * its type plays, and data[4] is its row in objectTypes.
     */
    static Entity[] shelfItems;
    static int cameraMaxX;
    static int cameraMaxY;
    static int cameraX;
    static int cameraY;
    /**
     * Countdown to the end of a level; when it runs out state 50 waits while the player is busy,
     * holding it at 1, and then moves to state 60.
     */
    static int endTimer;
    private static byte[] levelName;
    private static byte[] stageName;
    /**
     * Cash a level starts with: levelInfo entry 3 plus, for each owned type-1 upgrade, its level
     * times its value.
     */
    private static int startingCash;
    /**
     * Items removed from shelves by the collector; workers spend them, so it is the stock their
     * tasks wait for.
     */
    static int collectedItems;
    /**
     * Starts at 32768 (8 units) for each level and is raised to the largest type-2 upgrade value;
     * it is never lowered below 32768 in state 8.
     */
    static int speedBonus;
    static int levelTimer;
    /**
     * -1, or the index of the highest-numbered owned type-4 upgrade, since later indices overwrite
     * earlier ones in the upgrade loop.
     */
    private static int specialUpgrade;
    static int levelTimeLimit;
    static int[] scoreTable;
    /**
     * Whether the stage script may play; a stage whose stageInfo entry 4 names an upgrade plays it
     * only once that upgrade has been bought.
     */
    private static boolean scriptEnabled;
    private static int scriptLength;
    /**
     * Flat script of the stage, four ints per step (command, target, two arguments), so step n
     * starts at index n << 2.
     */
    private static int[] script;
    /**
     * Step index, set to -1 before the script starts; the per-frame code pre-increments it, so
     * setting it to scriptLength ends the script on the next advance.
     */
    private static int scriptStep;
    private static int scriptTimer;
    /**
     * Set when the current step is done; the next frame then moves to the following step and runs
     * its setup.
     */
    private static boolean scriptAdvance;
    /**
     * Height in pixels of the black bars at top and bottom; command 4 grows them to 31 and command
     * 5 shrinks them back to 0.
     */
    private static int letterboxTop;
    private static int letterboxBottom;
    /**
     * Animation whose top centre a command-0 speech bubble is drawn from.
     */
    private static Animation scriptFocus;
    /**
     * Optional guest: state 0 waits, state 1 gives the player one unit to reach zone data[6],
     * state 2 counts a served visit for two units, and state 3 plays a one-shot animation; data[0]
     * is its timer and data[2] to data[5] the animation for each state.
     */
    private static Entity visitor;
    /**
     * Optional bonus: state 0 counts data[4] down, then shows it for 40960 (10 units) playing
     * animation data[1], after which remove() is called.
     */
    static Entity bonusEntity;
    private static byte[][] fontData;
    private static short[][] fontInfo;
    static Sprite[] fonts;
    private static boolean menuLoaded = false;
    /**
     * Shared scratch buffer of 1600 ints, also installed as Sprite.boundsBuffer; getFrameBounds
     * writes left, top, right and bottom into its first four entries, so they must be read before
     * the next bounds call.
     */
    static int[] bounds;
    /**
     * Sprites indexed by id, 72 entries; an entry is null until loaded and is set back to null
     * when states 8, 9 or 10 free it.
     */
    static Sprite[] sprites;
    private static Image[] images;
    /**
     * Time spent in the current splash step, reset to 0 when the step changes.
     */
    private static int splashTimer;
    private static int splashStep;
    /**
     * Half-unit fade (2048) counted down by state 54.
     */
    private static int fadeTimer;
    /**
     * 0 or 1, the character picked in state 20; its frame is centred at x 44 or 132.
     */
    private static int characterChoice;
    private static int stageIndex;
    static int levelIndex;
    /**
     * When set, the map adds a level picker and a stage picker (map modes 3 and 4), and the
     * options menu lets the level and stage be chosen directly.
     */
    private static boolean allLevelsUnlocked;
    private static int totalEarnings;
    /**
     * Money spent in the shop; a purchase needs cash at least equal to the price and subtracts it.
     */
    private static int cash;
    /**
     * Number of times each upgrade was bought, per level; the shop caps it at the upgrade's entry
     * 4.
     */
    private static byte[][] upgradeLevels;
    /**
     * Best star rating per level and stage, 0 to 5; state 52 only ever raises it, and finishing
     * the tutorial sets 5.
     */
    private static byte[][] stageStars;
    /**
     * Per level and upgrade, set while an upgrade has not yet been shown in the shop list; drawing
     * the row clears it.
     */
    private static boolean[][] newUpgrades;
    private static int stageCount;
    static int servedVisitors;
    /**
     * All three are cleared at startup; flag 1 adds rows 2 and 3 to the options menu and lets the
     * shop reset a maxed upgrade to 0.
     */
    private static boolean[] debugFlags = new boolean[3];
    /**
     * 1, 2 or 3, chosen in the pause menu: it selects the question text (610 to 612) and the
     * action state 59 runs on confirmation.
     */
    private static int confirmAction;
    /**
     * Counts down each reveal step of the result screen; 4096 per line, or 2867 per star during
     * the star step.
     */
    private static int resultTimer;
    private static int resultStep;
    /**
     * Star count shown on the previous frame of the result screen, -1 before the stars appear.
     */
    private static int resultStars;
    /**
     * State the pause menu resumes to; state 50 sets it to 50 before pausing.
     */
    private static int returnState;
    private static Animation highlightAnim;
    private static Animation cursorAnim;
    /**
     * Bit flags read by drawWorld; states set 0xb (bits 0, 1 and 3) whenever they redraw the world
     * under an overlay.
     */
    static int redrawFlags;
    private static int hintIndex;
    private static Animation pointerAnim;
    private static int[] particleX;
    private static int[] particleY;
    private static int[] particleSpeedX;
    private static int[] particleSpeedY;
    private static int[] particleLife;
    private static int[] particleType;
    private static int[] particleFrame;
    private static byte[][] particleData;
    private static int[] popupX;
    private static int[] popupY;
    private static int[] popupTimer;
    static int[] floaterX;
    static int[] floaterY;
    static int[] floaterValue;
    static int[] floaterTimer;
    static int[] floaterColor;
    static Animation[] floaterAnims;
    /**
     * Requests a full repaint of screens that only draw when something changed; each such state
     * clears it after drawing.
     */
    private static boolean redraw = true;
    /**
     * Pause-menu flag that repaints only the option panel, not the world behind it.
     */
    private static boolean listRedraw = true;
    /**
     * Shared menu cursor; each state resets or sets it on entry, so its value is only meaningful
     * inside the current state.
     */
    private static int cursor;
    private static int subCursor;
    /**
     * Rows read by handleMenu, drawMenu and the hand-written menus; in the tables below each row
     * is {text id, value}, where the value is a state to enter or an action code.
     */
    private static int[][] menuItems;
    private static int menuItemCount;
    /**
     * Seven categories of five entries each, holding upgrade indices or -1 for an empty place.
     */
    private static int[][] shopSlots;
    /**
     * Per category, true only while every upgrade in it is locked and not previewable, and no
     * earlier level used that category.
     */
    private static boolean[] categoryLocked;
    /**
     * One row per level: 0 name text, 1 level type, 2 music, 3 starting cash, 4 size of
     * itemStates.
     */
    private static int[][] levelInfo;
    private static int[][] levelBaseItems;
    /**
     * Per level and upgrade: 0 name text, 1 description text, 2 category, 3 price, 4 maximum
     * level, 6 effect type, 7 effect value, 8 an item to remove or a negative value.
     */
    private static int[][][] upgradeInfo;
    /**
     * Per level and stage: 0 name text, 1 stage type, 2 a value passed to drawMap, 3 stage limit,
     * 4 the upgrade required for the script or a negative value.
     */
    private static int[][][] stageInfo;
    private static int[][][] stageItems;
    private static int[][][] stageExtras;
    private static boolean introShown;
    private static boolean hasNewUpgrades;
    private static boolean[] upgradeNew;
    private static boolean[] categoryNew;
    /**
     * Map screen mode: 0 stage menu, 1 blinking prompt before the menu, 2 progress animation, 3
     * level picker, 4 stage picker.
     */
    private static int mapMode;
    /**
     * Set to request the progress animation the next time the map opens; the map clears it on
     * entry.
     */
    private static boolean showProgress;
    private static int progressTimer;
    private static int progressStep;
    private static Animation mapAnimation;
    /**
     * Sub-page counters of the help screen; keys 1 and 2 step all three together, each help page
     * reads only its own, and all are reset when the page changes.
     */
    private static int controlsPage = 0;
    private static int customersPage = 0;
    private static int tipsPage = 0;
    private static int menuTop = 0;
    /**
     * Main menu rows leading to states 13, 23, 14, 24, 25 and 15.
     */
    private static int[][] faceA = {{10, 13}, {9, 23}, {7, 14}, {12, 24}, {11, 25}, {8, 15}};
    /**
     * Main menu for a first play: the first row leads to state 20 instead of rows for 13 and 23.
     */
    private static int[][] mainMenuShort = {{6, 20}, {7, 14}, {12, 24}, {11, 25}, {8, 15}};
    /**
     * Main menu with the extras row (state 38) inserted after the first two rows.
     */
    private static int[][] groupD = {{10, 13}, {9, 23}, {13, 38}, {7, 14}, {12, 24}, {11, 25}, {8, 15}};
    /**
     * First-play main menu with the extras row (state 38).
     */
    private static int[][] mainMenuShortExtras = {{6, 20}, {13, 38}, {7, 14}, {12, 24}, {11, 25}, {8, 15}};
    /**
     * Map menu: its values are states 55 (start the stage) and 12 (shop); state 13 overwrites the
     * first row's text id every frame with the current stage's name.
     */
    private static int[][] mapMenu = {{22, 55}, {23, 12}};
    /**
     * Pause menu rows with action codes 0 to 6; the rows for codes 4 and 5 show on or off texts
     * chosen from audioSettings instead of their stored text id.
     */
    private static int[][] pauseMenu = {{404, 0}, {405, 2}, {407, 1}, {409, 4}, {411, 5}, {412, 6}, {406, 3}};
    /**
     * Options rows whose action codes 0 and 1 toggle audio settings 1 and 0.
     */
    private static int[][] quitKeyMap = {{17, 1}, {15, 0}};
    /**
     * Options rows used when debug flag 1 is set: codes 2 and 3 add the level picker (state 18)
     * and stage picker (state 19).
     */
    private static int[][] musicKeyMap = {{17, 1}, {15, 0}, {18, 2}, {19, 3}};
    /**
     * Start menu of the first stage: action 0 plays the tutorial, action 1 skips to stage 1.
     */
    private static int[][] startMenu = {{247, 0}, {248, 1}};
    /**
     * Only its length, six, is used here, as the number of levels the map's level picker cycles
     * through.
     */
    private static int[][] levelMapPoints = {{0, 0, 135, 56, 6}, {1, 1, 69, 81, 7}, {2, 2, 104, 37, 8}, {3, 3, 124, 88, 9},
            {4, 4, 148, 112, 10}, {5, 5, 187, 98, 11}};
    /**
     * Text ids of the titles of the seven shop categories, indexed by the category cursor.
     */
    private static int[] faceD = {40, 41, 43, 45, 42, 46, 47};
    private static Sprite titleSprite;
    /**
     * Scroll distance of the credits in 12-bit fixed point (4096 per pixel), measured from the top
     * of the text in creditsLine.
     */
    private static int creditsScroll;
    /**
     * Text id of the first credits text still drawn, from 291 to 321.
     */
    private static int creditsLine;

    // Runs the enter, leave or per-frame work of the current state.
    private static void updateState() {
        // break stateSwitch leaves the whole switch while a plain break inside a nested switch
        // only leaves that one; nothing follows the switch, so both, like return, end the call.
        stateSwitch: switch (state) {
            case 1:
                if (statePhase == 2) {
                    // Startup is spread over frames: each call advances loadStep by one and runs
                    // that step, so the splash image of step 0 is on screen before the allocations
                    // of step 1.
                    loadStep++;
                    gfx.setColor(0);
                    gfx.fillRect(0, 0, 176, 204);
                    switch (loadStep) {
                        case 0:
                            // Step 0 creates the shared bounds buffer, reads only image 0 from the
                            // "image" archive and closes it again at once.
                            Sprite.boundsBuffer = bounds = new int[1600];
                            images = new Image[10];
                            openArchive("image");
                            loadImage(0);
                            drawImage(gfx, 0, 88, 102, 3);
                            closeArchive();
                            break stateSwitch;
                        case 1:
                            {
                                drawImage(gfx, 0, 88, 102, 3);
                                // The sprite, font, load-queue and progress arrays are sized here
                                // (72 sprites, 5 fonts, 10 images, 10 by 10 progress tables)
                                // before resetGame and loadExtras are called.
                                sprites = new Sprite[72];
                                fonts = new Sprite[5];
                                fontData = new byte[5][];
                                fontInfo = new short[5][4];
                                spriteLoaded = new boolean[72];
                                loadQueue = new int[20];
                                spriteRefs = new int[72];
                                imageLoaded = new boolean[10];
                                upgradeLevels = new byte[10][10];
                                newUpgrades = new boolean[10][10];
                                stageStars = new byte[10][10];
                                loadFlags = new byte[20];
                                resetGame();
                                loadExtras();
                                extrasUnlocked = false;
                                // Extras count as unlocked when at least one of the seven extras
                                // pages is available.
                                for (int i = 0; i < 7; i++) {
                                    extrasUnlocked = extrasUnlocked || extrasAvailable[i];
                                }
                                refreshExtras();
                                settingsLoaded = true;
                                // 409 is about a tenth of one 4096 unit, the frame time animations
                                // get when none is given.
                                Animation.defaultFrameTime = 409;
                                for (int i = 0; i < debugFlags.length; i++) {
                                    debugFlags[i] = false;
                                }
                                characterChoice = 0;
                                setState(2, -1);
                                break;
                            }
                        default:
                            break;
                    }
                    return;
                }
                break;
            case 2:
                if (statePhase == 0) {
                    // Splash entry resets its timer and queues sprites 0, 1, 4, 2 and 10, which
                    // load during the second splash step.
                    splashTimer = 0;
                    splashStep = 0;
                    beginLoading();
                    queueSprite(0);
                    queueSprite(1);
                    queueSprite(4);
                    queueSprite(2);
                    queueSprite(10);
                    return;
                }
                if (statePhase == 2) {
                    clip(gfx, 0, 0, 176, 204);
                    // Step 0 shows image 0 for 12288 (3 units) without loading; step 1 restarts
                    // the timer and loads one queued sprite per frame.
                    splashTimer += frameDelta;
                    if (splashStep == 0) {
                        gfx.setColor(0);
                        gfx.fillRect(0, 0, 176, 204);
                        drawImage(gfx, 0, 88, 102, 3);
                        if (splashTimer > 12288) {
                            splashTimer = 0;
                            splashStep = 1;
                            return;
                        }
                        break;
                    }
                    gfx.setColor(0);
                    gfx.fillRect(0, 0, 176, 204);
                    drawImage(gfx, 0, 88, 102, 3);
                    // loadNext is called before the time test so loading goes on every frame; the
                    // state moves to 27 only when loading is done and at least 20480 (5 units)
                    // have passed in step 1, at least 8 units after the splash began.
                    if (loadNext() && splashTimer >= 20480) {
                        setState(27, -1);
                        return;
                    }
                    break;
                }
                if (statePhase == 1) {
                    // Leaving the splash drops image 0 and asks for garbage collection.
                    images[0] = null;
                    System.gc();
                    return;
                }
                break;
            case 7:
                if (statePhase == 0) {
                    beginLoading();
                    // Coming from the sound question (27) the menu load adds sprites 9 and 3,
                    // otherwise sprite 10 is queued again; the menu sprites follow in both cases.
                    if (previousState == 27) {
                        queueSprite(9);
                        queueSprite(3);
                    } else {
                        queueSprite(10);
                    }
                    queueSprite(11);
                    queueSprite(16);
                    queueSprite(17);
                    queueSprite(13);
                    queueSprite(12);
                    queueSprite(15);
                    queueSprite(14);
                    return;
                }
                if (statePhase == 2) {
                    // finishState runs on the frame loading completes, and drawLoading still draws
                    // that frame.
                    boolean done = loadNext();
                    if (done) {
                        finishState();
                    }
                    drawLoading();
                    if (done) {
                        menuLoaded = false;
                        return;
                    }
                }
                break;
            case 8:
                // Waits, frame after frame, while loadMode is 2 and isLoading(0) is true; then the
                // whole level setup happens in one frame.
                if (statePhase == 2 && (loadMode != 2 || !isLoading(0))) {
                    int level = levelIndex;
                    int stage = stageIndex;
                    // itemStates has one entry per level item: base items of the level and items
                    // of the stage are set to 1, an upgrade may set 1 or -1, and other entries
                    // stay 0.
                    itemStates = new int[levelInfo[level][4]];
                    for (int i = 0; i < levelBaseItems[level].length; i++) {
                        itemStates[levelBaseItems[level][i]] = 1;
                    }
                    for (int i = 0; i < stageItems[level][stage].length; i++) {
                        itemStates[stageItems[level][stage][i]] = 1;
                    }
                    startingCash = levelInfo[level][3];
                    speedBonus = 32768;
                    rushBonus = 0;
                    specialUpgrade = -1;
                    // Apply the bought upgrades of this level.
                    for (int i = 0; i < 10; i++) {
                        if (upgradeLevels[level][i] > 0 && !isUpgradeLocked(i)) {
                            // Effect types: 0 enables item [7] and removes item [8] by setting -1,
                            // 1 adds level times [7] to the starting cash (two levels of value 50
                            // add 100), 2 raises speedBonus to [7], 3 sets rushBonus, 4 records
                            // the upgrade index.
                            switch (upgradeInfo[level][i][6]) {
                                case 0:
                                    // An item already set to -1 is not re-enabled, so a removal
                                    // wins over an enable in either order of the upgrades.
                                    if (itemStates[upgradeInfo[level][i][7]] != -1) {
                                        itemStates[upgradeInfo[level][i][7]] = 1;
                                    }
                                    if (upgradeInfo[level][i][8] >= 0) {
                                        itemStates[upgradeInfo[level][i][8]] = -1;
                                    }
                                    break;
                                case 1:
                                    startingCash += upgradeLevels[level][i] * upgradeInfo[level][i][7];
                                    break;
                                case 2:
                                    if (speedBonus < upgradeInfo[level][i][7]) {
                                        speedBonus = upgradeInfo[level][i][7];
                                    }
                                    break;
                                case 3:
                                    rushBonus = upgradeInfo[level][i][7];
                                    break;
                                case 4:
                                    specialUpgrade = i;
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    // levelName and stageName keep references to their byte arrays, so these two
                    // texts survive texts being set to null below.
                    levelName = texts[levelInfo[level][0]];
                    stageName = texts[stageInfo[level][stage][0]];
                    levelType = levelInfo[level][1];
                    stageType = stageInfo[level][stage][1];
                    levelMusic = levelInfo[level][2];
                    stageLimit = stageInfo[level][stage][3];
                    stageCount = stageInfo[level].length;
                    scriptEnabled = true;
                    int requiredUpgrade;
                    // Only an index inside the upgrade table counts; a negative or too-large value
                    // leaves the script enabled.
                    if ((requiredUpgrade = stageInfo[level][stage][4]) >= 0 && requiredUpgrade < upgradeLevels[level].length) {
                        scriptEnabled = upgradeLevels[level][requiredUpgrade] > 0;
                    }
                    // Menu tables and texts are dropped once the needed values were copied above,
                    // so the level does not keep menu data in memory.
                    titleSprite = null;
                    menuItems = null;
                    levelInfo = null;
                    levelBaseItems = null;
                    upgradeInfo = null;
                    stageInfo = null;
                    stageExtras = null;
                    stageItems = null;
                    texts = null;
                    System.gc();
                    // Non-shared sprites are always freed; when the next state is 9, every sprite
                    // except the hero sprite is freed, shared or not.
                    for (int i = 0; i < 72; i++) {
                        if (!isSharedSprite(i) || nextState == 9 && heroSpriteIndex() != i) {
                            sprites[i] = null;
                        }
                    }
                    for (int i = 0; i < 10; i++) {
                        images[i] = null;
                    }
                    shopSlots = null;
                    categoryLocked = null;
                    upgradeNew = null;
                    categoryNew = null;
                    mapAnimation = null;
                    freeCaches();
                    stopSounds();
                    // Font 0 keeps only its first image, and font 1 drops all of its images.
                    if (fonts != null) {
                        if (fonts[0] != null) {
                            for (int i = 1; i < fonts[0].imageCount; i++) {
                                fonts[0].images[i] = null;
                            }
                        }
                        if (fonts[1] != null) {
                            for (int i = 0; i < fonts[1].imageCount; i++) {
                                fonts[1].images[i] = null;
                            }
                        }
                    }
                    finishState();
                    return;
                }
                break;
            case 9:
                if (statePhase == 0) {
                    beginLoading();
                    queueSprite(20);
                    queueSprite(24);
                    queueSprite(43);
                    queueSprite(21);
                    queueSprite(44);
                    queueSprite(22);
                    queueSprite(26);
                    queueSprite(27);
                    queueSprite(28);
                    queueSprite(29);
                    queueSprite(60);
                    queueSprite(23);
                    queueSprite(40);
                    queueSprite(41);
                    queueSprite(42);
                    queueSprite(25);
                    return;
                }
                if (statePhase == 2) {
                    boolean done = loadNext();
                    drawLoading();
                    if (done) {
                        // Sprite 4 and the loading animation are only needed while loading, so
                        // they are released before the level intro (state 51).
                        sprites[4] = null;
                        loadingAnimation.sprite = null;
                        loadingAnimation = null;
                        setState(51, -1);
                        return;
                    }
                }
                break;
            case 10:
                // Same wait as state 8; then all level data is released in one frame on the way
                // back to the menus.
                if (statePhase == 2 && (loadMode != 2 || !isLoading(0))) {
                    for (int i = 0; i < 72; i++) {
                        if (!isSharedSprite(i)) {
                            sprites[i] = null;
                        }
                    }
                    for (int i = 0; i < 10; i++) {
                        images[i] = null;
                    }
                    player = null;
                    mapColumns = null;
                    mapRows = null;
                    mapCells = null;
                    tileTypes = null;
                    zones = null;
                    paths = null;
                    shelves = null;
                    spawnPoints = null;
                    spawnUsed = null;
                    decorations = null;
                    slots = null;
                    shelfItems = null;
                    slotContents = null;
                    spawnTable = null;
                    routeStarts = null;
                    routeEnds = null;
                    objectTypes = null;
                    props = null;
                    dispensers = null;
                    timedObjects = null;
                    workers = null;
                    effects = null;
                    levelName = null;
                    stageName = null;
                    layerOffsets = null;
                    texts = null;
                    System.gc();
                    scoreTable = null;
                    script = null;
                    scriptFocus = null;
                    collector = null;
                    ambientEntities = null;
                    queueX = null;
                    queueY = null;
                    queueTimes = null;
                    visitor = null;
                    bonusEntity = null;
                    highlightAnim = null;
                    cursorAnim = null;
                    particleX = null;
                    particleY = null;
                    particleSpeedX = null;
                    particleSpeedY = null;
                    particleLife = null;
                    particleType = null;
                    particleFrame = null;
                    particleData = null;
                    popupX = null;
                    popupY = null;
                    popupTimer = null;
                    floaterX = null;
                    floaterY = null;
                    floaterValue = null;
                    floaterTimer = null;
                    floaterColor = null;
                    floaterAnims = null;
                    pointerAnim = null;
                    // Dialog state is cleared together with the level data, and the speaker and
                    // portrait go back to -1.
                    freeCaches();
                    dialogText = null;
                    dialogWidths = null;
                    dialogOffsets = null;
                    dialogLengths = null;
                    dialogColors = null;
                    dialogSpeakers = null;
                    dialogSpeaker = -1;
                    dialogPortrait = -1;
                    stopSounds();
                    // Marks that menu data must be loaded again; state 7 clears it once its
                    // loading completes.
                    menuLoaded = true;
                    System.gc();
                    // State 7 reloads menu sprites and then continues to nextState, so the menu
                    // state chosen when leaving the level is kept.
                    setState(7, nextState);
                    return;
                }
                break;
            case 11:
                {
                    int phase;
                    if ((phase = statePhase) == 0) {
                        cursor = 0;
                        // First play means no level unlock yet and the very first stage; it
                        // selects the shorter menu that starts with character choice.
                        boolean firstPlay = !allLevelsUnlocked && levelIndex == 0 && stageIndex == 0;
                        if (extrasUnlocked) {
                            menuItems = firstPlay ? mainMenuShortExtras : groupD;
                        } else {
                            menuItems = firstPlay ? mainMenuShort : faceA;
                        }
                        // Music restarts only when not returning from the title, options, quit,
                        // help or credits screens, and only while musicActive is false.
                        if (previousState != 26 && previousState != 14 && previousState != 15 && previousState != 25 && previousState != 24 && !musicActive) {
                            playSound(0, 1, 1);
                        }
                        redraw = true;
                        break;
                    }
                    if (phase == 2) {
                        // Cheat 1 sets both totalEarnings and cash to 1000000.
                        if (cheatEntered(1)) {
                            playSound(2, 0, 1);
                            totalEarnings = 1000000;
                            cash = 1000000;
                        }
                        int choice;
                        // A non-negative result is used as the next state; credits (25) receive 11
                        // as second argument so they come back to this menu.
                        if ((choice = handleMenu(menuItems.length)) >= 0) {
                            if (choice == 25) {
                                setState(choice, 11);
                            } else {
                                setState(choice, -1);
                            }
                        }
                        if (redraw) {
                            // The title sprite is loaded lazily because state 8 sets it to null
                            // when a level starts.
                            if (titleSprite == null) {
                                loadTitle();
                            }
                            drawTitle(88, 102);
                            Graphics graphics = gfx;
                            // Inside the band from y 67 to 182, lines every two pixels form a
                            // hatched background; the clip is restored to the full screen before
                            // the menu is drawn.
                            graphics.setClip(0, 67, 176, 116);
                            graphics.setColor(1212449);
                            for (int x = 0; x <= 176; x += 2) {
                                graphics.drawLine(x, 0, 176, 176 - x);
                            }
                            for (int y = 0; y <= 204; y += 2) {
                                graphics.drawLine(0, y, 204 - y, 204);
                            }
                            // Two one-pixel rules mark the top and bottom edges of the hatched
                            // band.
                            graphics.setColor(13434828);
                            graphics.fillRect(0, 67, 176, 1);
                            graphics.fillRect(0, 182, 176, 1);
                            graphics.setClip(0, 0, 176, 204);
                            drawMenu(132, 2);
                            drawSoftKey(2, true);
                            redraw = false;
                        }
                    }
                    return;
                }
            case 12:
                {
                    int phase;
                    if ((phase = statePhase) == 0) {
                        cursor = 0;
                        subCursor = 0;
                        // Every category starts locked with five empty places; the loops below
                        // unlock categories and fill places.
                        for (int i = 0; i < 7; i++) {
                            categoryLocked[i] = true;
                            for (int j = 0; j < 5; j++) {
                                shopSlots[i][j] = -1;
                            }
                        }
                        int[][] upgrades = upgradeInfo[levelIndex];
                        System.arraycopy(newUpgrades[levelIndex], 0, upgradeNew, 0, 10);
                        // Sort the upgrades into their categories, up to five each.
                        for (int i = 0; i < upgrades.length; i++) {
                            int slot = 0;
                            int category = upgrades[i][2];
                            // Finds the first free place in the category; a sixth or later upgrade
                            // in the same category gets no place and is not shown.
                            for (; slot < 5 && shopSlots[category][slot] != -1; slot++) {}
                            if (slot < 5) {
                                shopSlots[category][slot] = i;
                            }
                            // The &= keeps a category locked only while every upgrade seen so far
                            // in it is locked and not previewable.
                            categoryLocked[category] &= isUpgradeLocked(i) && !isUpgradePreviewable(i);
                        }
                        // Any category used by an earlier level is unlocked whatever its upgrades
                        // here.
                        for (int i = 0; i < levelIndex; i++) {
                            int[][] earlier = upgradeInfo[i];
                            for (int j = 0; j < earlier.length; j++) {
                                categoryLocked[earlier[j][2]] = false;
                            }
                        }
                        updateCategoryFlags();
                        redraw = true;
                        break;
                    }
                    if (phase == 2) {
                        Sprite font = fonts[0];
                        int level = levelIndex;
                        // The category cursor wraps over 0 to 6, and the row cursor goes back to
                        // the first row on each change.
                        if (keys[3] == 1) {
                            playSound(1, 0, 1);
                            if (--cursor < 0) {
                                cursor = 6;
                            }
                            subCursor = 0;
                            redraw = true;
                        }
                        if (keys[4] == 1) {
                            playSound(1, 0, 1);
                            if (++cursor == 7) {
                                cursor = 0;
                            }
                            subCursor = 0;
                            redraw = true;
                        }
                        if (keys[1] == 1) {
                            if (shopSlots[cursor][0] != -1) {
                                playSound(1, 0, 1);
                            }
                            // Going back from the first row jumps to the last filled place,
                            // scanning down from place 4.
                            if (--subCursor < 0) {
                                subCursor = 4;
                                while (subCursor > 0 && shopSlots[cursor][subCursor] == -1) {
                                    subCursor--;
                                }
                            }
                            redraw = true;
                        }
                        if (keys[2] == 1) {
                            if (shopSlots[cursor][0] != -1) {
                                playSound(1, 0, 1);
                            }
                            // Going forward past the last filled place, or past place 4, wraps to
                            // the first row.
                            if (++subCursor >= 5 || shopSlots[cursor][subCursor] == -1) {
                                subCursor = 0;
                            }
                            redraw = true;
                        }
                        // Back leaves for the map and saves the progress in the same frame.
                        if (keys[14] == 1) {
                            setState(13, -1);
                            saveGame(true);
                        }
                        int selected = shopSlots[cursor][subCursor];
                        if (keys[5] == 1 || keys[13] == 1) {
                            if (selected >= 0) {
                                int price = upgradeInfo[level][selected][3];
                                boolean locked;
                                // A purchase needs the upgrade unlocked, enough cash and its level
                                // below the maximum; it raises the level by one, takes the price
                                // and clears the new mark.
                                if (!(locked = isUpgradeLocked(selected)) && cash >= price && upgradeLevels[level][selected] < upgradeInfo[level][selected][4]) {
                                    playSound(2, 0, 1);
                                    byte[] levels = upgradeLevels[level];
                                    levels[selected] = (byte) (levels[selected] + 1);
                                    cash -= price;
                                    upgradeNew[selected] = false;
                                    updateCategoryFlags();
                                } else if (debugFlags[1] && !locked && upgradeLevels[level][selected] >= upgradeInfo[level][selected][4]) {
                                    upgradeLevels[level][selected] = 0;
                                    upgradeNew[selected] = false;
                                    updateCategoryFlags();
                                }
                            }
                            redraw = true;
                        }
                        // The shop is only repainted after an input or on entry, because redraw is
                        // cleared at the end.
                        if (redraw) {
                            gfx.setColor(0);
                            gfx.fillRect(0, 0, 176, 204);
                            drawBackground();
                            drawSoftKey(1, false);
                            if (selected >= 0) {
                                int price = upgradeInfo[level][selected][3];
                                if (!isUpgradeLocked(selected) && cash >= price && upgradeLevels[level][selected] < upgradeInfo[level][selected][4]) {
                                    drawSoftKey(2, true);
                                }
                            }
                            gfx.setColor(2560777);
                            gfx.drawLine(0, 24, 176, 24);
                            gfx.drawLine(0, 42, 176, 42);
                            gfx.setColor(10172198);
                            gfx.fillRect(0, 25, 176, 17);
                            font.palette = 0;
                            fonts[1].drawText(gfx, texts[144], 88, 12, 3);
                            // This expression is 0 only while state is a level state (50 to 62);
                            // in the shop it yields palette 1, and the same pattern recurs in
                            // other menus.
                            font.palette = state >= 50 && state <= 62 ? 0 : 1;
                            font.drawText(gfx, texts[145], 1, 35, 6);
                            font.palette = 0;
                            drawNumber(2, 0, cash, 171, 35, 10, 36);
                            gfx.setColor(4987412);
                            gfx.fillRect(0, 43, 176, 27);
                            // Seven tabs, 23 pixels apart from x 7, each 22 pixels wide; the last
                            // one covers x 146 to 167.
                            int tabX = 7;
                            for (int i = 0; i < 7; i++) {
                                if (i == cursor) {
                                    gfx.setColor(12804417);
                                } else {
                                    gfx.setColor(10172198);
                                }
                                gfx.fillRect(tabX + 1, 47, 22, 16);
                                gfx.setColor(4987412);
                                gfx.fillTriangle(tabX + 1, 47, tabX + 4 + 1, 47, tabX + 1, 51);
                                // A locked category shows icon 7 instead of its own icon.
                                sprites[60].drawFrame(gfx, categoryLocked[i] ? 7 : categoryIcons[i], tabX + 1 + 11, 55, 0);
                                if (categoryNew[i]) {
                                    drawNewBadge(tabX + 1 + 11, 47);
                                }
                                tabX += 23;
                            }
                            drawArrow(4, 54, 2);
                            drawArrow(172, 54, 3);
                            gfx.setColor(10172198);
                            gfx.fillRect(0, 66, 176, 73);
                            gfx.setColor(2560777);
                            gfx.drawLine(0, 66, 176, 66);
                            gfx.drawLine(0, 139, 176, 139);
                            gfx.fillRect(111, 66, 2, 73);
                            font.palette = state >= 50 && state <= 62 ? 0 : 1;
                            font.drawText(gfx, texts[categoryLocked[cursor] ? 147 : faceD[cursor]], 55, 77, 3);
                            gfx.setColor(2560777);
                            int current;
                            if ((current = shopSlots[cursor][subCursor]) >= 0) {
                                boolean locked = isUpgradeLocked(current);
                                boolean previewable = isUpgradePreviewable(current);
                                if (!locked || previewable) {
                                    // remaining is the number of purchases left: the maximum level
                                    // minus the owned level.
                                    int remaining = upgradeInfo[level][current][4] - upgradeLevels[level][current];
                                    if (locked && previewable) {
                                        font.drawTextOutlined(gfx, texts[149], 144, 107, 3);
                                    } else if (remaining > 0) {
                                        font.palette = 0;
                                        if (upgradeInfo[level][current][4] > 1) {
                                            // Builds a prefixed number: formatNumber writes the
                                            // digits into Sprite.numberText, one byte before them
                                            // is replaced by the first byte of text 39, and
                                            // textStart and textEnd are reset to -1 afterwards so
                                            // later drawText calls use whole strings again.
                                            Sprite.formatNumber(remaining, 20);
                                            Sprite.textStart--;
                                            Sprite.numberText[Sprite.textStart] = texts[39][0];
                                            font.drawText(gfx, Sprite.numberText, 111, 103, 40);
                                            Sprite.textStart = -1;
                                            Sprite.textEnd = -1;
                                        }
                                        font.drawText(gfx, texts[150], 144, 93, 3);
                                        // The price uses palette 1 when the cash does not cover
                                        // it, palette 0 otherwise.
                                        drawNumber(2, cash < upgradeInfo[level][current][3] ? 1 : 0, upgradeInfo[level][current][3], 144, 111, 3, 36);
                                    } else {
                                        font.drawText(gfx, texts[148], 144, 97, 3);
                                    }
                                    font.palette = 0;
                                    font.drawTextBox(gfx, texts[upgradeInfo[level][current][1]], 88, 154, 166, 17);
                                }
                            }
                            // Rows 0 to 2 of the category are drawn at 18-pixel steps from y 84.
                            for (int row = 0; row < 3; row++) {
                                gfx.setColor(2560777);
                                gfx.fillRect(0, 84 + row * 18, 111, 2);
                                font.palette = 0;
                                // A category without any upgrade shows text 146 on its first row.
                                if (shopSlots[cursor][0] == -1) {
                                    if (row == 0) {
                                        font.palette = 2;
                                        font.drawText(gfx, texts[146], 55, 84 + row * 18 + 9 + 2, 3);
                                    }
                                } else if (shopSlots[cursor][row] >= 0) {
                                    int upgrade;
                                    boolean locked = isUpgradeLocked(upgrade = shopSlots[cursor][row]);
                                    boolean previewable = isUpgradePreviewable(upgrade);
                                    int[] info = upgradeInfo[levelIndex][upgrade];
                                    font.palette = row == subCursor ? 0 : state >= 50 && state <= 62 ? 0 : 1;
                                    if (locked && !previewable) {
                                        font.drawText(gfx, texts[147], 55, 84 + row * 18 + 9 + 2, 3);
                                    } else {
                                        // Maxed upgrades and locked but previewable ones are drawn
                                        // in palette 2.
                                        if (info[4] - upgradeLevels[level][shopSlots[cursor][row]] <= 0) {
                                            font.palette = 2;
                                        }
                                        if (locked && previewable) {
                                            font.palette = 2;
                                        }
                                        // Category 4 draws its names and arrows 6 pixels further
                                        // left than the other categories.
                                        if (cursor == 4) {
                                            font.drawText(gfx, texts[info[0]], 49, 84 + row * 18 + 9 + 2, 3);
                                        } else {
                                            font.drawText(gfx, texts[info[0]], 55, 84 + row * 18 + 9 + 2, 3);
                                        }
                                    }
                                    int width = Sprite.textWidth;
                                    if (row == subCursor) {
                                        if (cursor == 4 && (!locked || previewable)) {
                                            drawArrow(55 - (width >> 1) - 5 - 6, 84 + row * 18 + 9 + 1, 3);
                                            drawArrow(55 + (width >> 1) + 5 - 6, 84 + row * 18 + 9 + 1, 2);
                                        } else {
                                            drawArrow(55 - (width >> 1) - 5, 84 + row * 18 + 9 + 1, 3);
                                            drawArrow(55 + (width >> 1) + 5, 84 + row * 18 + 9 + 1, 2);
                                        }
                                    }
                                    if (!locked || previewable) {
                                        if (upgradeNew[upgrade]) {
                                            drawNewBadge(96, 84 + row * 18 + 1);
                                        }
                                        // Drawing a visible row clears its saved new flag, while
                                        // the copy in upgradeNew keeps showing the badge until the
                                        // shop is opened again.
                                        newUpgrades[levelIndex][upgrade] = false;
                                    }
                                }
                            }
                            redraw = false;
                        }
                    }
                    return;
                }
            case 13:
                {
                    int phase;
                    if ((phase = statePhase) == 0) {
                        // The map animation shows the hero sprite playing animation 6 in a loop.
                        mapAnimation.sprite = sprites[heroSpriteIndex()];
                        mapAnimation.play(6, -1, -1);
                        // The cursor starts on the second row (shop), except on the first two
                        // stages of level 0, where only one row is offered.
                        if (stageIndex != 0 && stageIndex != 1 || levelIndex != 0) {
                            cursor = 1;
                        } else {
                            cursor = 0;
                        }
                        subCursor = max(0, stageIndex - 1);
                        hasNewUpgrades = false;
                        int count = upgradeInfo[levelIndex].length;
                        for (int i = 0; i < count; i++) {
                            if (newUpgrades[levelIndex][i] && !isUpgradeLocked(i)) {
                                hasNewUpgrades = true;
                            }
                        }
                        menuItems = mapMenu;
                        // The mode is chosen in this order: the level picker when all levels are
                        // unlocked and the map was not opened from the shop, then a pending
                        // progress animation, then the stage intro prompt, else the menu.
                        if (allLevelsUnlocked && previousState != 12) {
                            mapMode = 3;
                            showProgress = false;
                        } else if (showProgress) {
                            mapMode = 2;
                            showProgress = false;
                            progressTimer = 0;
                            progressStep = 0;
                        } else if (hasStageIntro()) {
                            mapMode = 1;
                        } else {
                            mapMode = 0;
                        }
                        random(20480, 32768);
                    } else {
                        if (phase != 2) {
                            return;
                        }
                        Sprite font = fonts[0];
                        int previousMode = mapMode;
                        // A full repaint uses the whole screen; otherwise only the strip from y
                        // 133 to the bottom is repainted.
                        if (redraw) {
                            clip(gfx, 0, 0, 176, 204);
                        } else {
                            clip(gfx, 0, 133, 176, 71);
                        }
                        drawMap(21, mapMode, progressStep, stageInfo[levelIndex][stageIndex][2], allLevelsUnlocked ? (int) stageStars[levelIndex][stageIndex] : -1);
                        // Image 8 is read from the archive the first time the map needs it after
                        // it was freed.
                        if (images[8] == null) {
                            openArchive("image");
                            loadImage(8);
                            closeArchive();
                        }
                        drawFullImage(8);
                        if (redraw) {
                            redraw = false;
                        } else {
                            clip(gfx, 0, 0, 176, 204);
                        }
                        // The prompt blinks on the 4096 clock period; confirming it shows the
                        // menu, and introShown records that it was seen.
                        if (mapMode == 1) {
                            if ((clock & 0xfffL) < 2048L) {
                                font.palette = 0;
                                font.drawText(gfx, texts[26], 88, blinkTextY, 3);
                            }
                            drawSoftKey(2, true);
                            if (keys[13] == 1 || keys[5] == 1) {
                                mapMode = 0;
                            }
                            introShown = true;
                        } else if (mapMode == 2) {
                            font.palette = 0;
                            font.drawText(gfx, texts[27], 88, progressTextY + 180, 3);
                            boolean finished = false;
                            if (keys[13] == 1) {
                                finished = true;
                            }
                            // The progress animation advances one step every 2048 (half a unit),
                            // and key 13 skips it.
                            if ((progressTimer -= frameDelta) <= 0) {
                                progressStep++;
                                progressTimer = 2048;
                                // It ends once the step exceeds half the length of the path table
                                // of the previous level, one step per pair of entries: 8 entries
                                // finish at step 5. This mode needs levelIndex of at least 1.
                                if (progressStep > progressPaths[levelIndex - 1].length >> 1) {
                                    finished = true;
                                }
                            }
                            drawSoftKey(2, true);
                            if (finished) {
                                if (hasStageIntro()) {
                                    mapMode = 1;
                                } else {
                                    mapMode = 0;
                                }
                            }
                            redraw = true;
                        } else if (mapMode == 0) {
                            boolean firstStage = stageIndex == 0 && levelIndex == 0;
                            int choice;
                            // The first two stages of level 0 offer one row instead of two, and
                            // the very first stage always goes to the start menu (state 28)
                            // whatever row is chosen.
                            if ((choice = handleMenu(firstStage | (stageIndex == 1 && levelIndex == 0) ? 1 : 2)) >= 0) {
                                if (firstStage) {
                                    setState(28, -1);
                                } else {
                                    setState(choice, -1);
                                }
                            }
                            // Writes the current stage's name into the shared mapMenu table, so
                            // its first row shows the stage.
                            mapMenu[0][0] = stageInfo[levelIndex][stageIndex][0];
                            // Centres the menu in the area below menuTop: with menuTop 0 the y is
                            // 0 + 110 + 4 = 114.
                            drawMenu(menuTop + (220 - menuTop) / 2 + 14 - 10, 2);
                            drawSoftKey(1, false);
                            drawSoftKey(2, true);
                            // Back returns to the stage picker when all levels are unlocked,
                            // otherwise to the main menu.
                            if (keys[14] == 1) {
                                if (allLevelsUnlocked) {
                                    mapMode = 4;
                                } else {
                                    setState(11, -1);
                                }
                            }
                        } else if (mapMode == 3) {
                            // Level picker: keys 3 and 4 wrap over the six levels and reset the
                            // stage to 0, and a full repaint follows.
                            if (keys[3] == 1) {
                                playSound(1, 0, 1);
                                if (--levelIndex < 0) {
                                    levelIndex = levelMapPoints.length - 1;
                                }
                                stageIndex = 0;
                                redraw = true;
                            }
                            if (keys[4] == 1) {
                                playSound(1, 0, 1);
                                if (++levelIndex >= levelMapPoints.length) {
                                    levelIndex = 0;
                                }
                                stageIndex = 0;
                                redraw = true;
                            }
                            font.palette = 0;
                            font.drawText(gfx, texts[18], 88, 170, 3);
                            font.drawText(gfx, texts[levelInfo[levelIndex][0]], 88, 190, 3);
                            // Arrows sit 10 pixels outside the name just drawn, using the width
                            // drawText left in Sprite.textWidth.
                            drawArrow(88 - (Sprite.textWidth >> 1) - 10, 188, 3);
                            drawArrow(88 + (Sprite.textWidth >> 1) + 10, 188, 2);
                            if (keys[5] == 1 || keys[13] == 1) {
                                playSound(2, 0, 1);
                                mapMode = 4;
                            }
                            drawSoftKey(1, false);
                            drawSoftKey(2, true);
                            if (keys[14] == 1) {
                                setState(11, -1);
                            }
                        } else if (mapMode == 4) {
                            // Stage picker: keys 3 and 4 wrap over the stages of the chosen level;
                            // confirming clears introShown so the stage's intro prompt can show
                            // again.
                            if (keys[3] == 1) {
                                playSound(1, 0, 1);
                                if (--stageIndex < 0) {
                                    stageIndex = stageInfo[levelIndex].length - 1;
                                }
                            }
                            if (keys[4] == 1) {
                                playSound(1, 0, 1);
                                if (++stageIndex >= stageInfo[levelIndex].length) {
                                    stageIndex = 0;
                                }
                            }
                            if (keys[5] == 1 || keys[13] == 1) {
                                playSound(2, 0, 1);
                                introShown = false;
                                if (hasStageIntro()) {
                                    mapMode = 1;
                                } else {
                                    mapMode = 0;
                                }
                            }
                            font.palette = 0;
                            font.drawText(gfx, texts[19], 88, 170, 3);
                            font.drawText(gfx, texts[stageInfo[levelIndex][stageIndex][0]], 88, 190, 3);
                            drawArrow(88 - (Sprite.textWidth >> 1) - 5, 189, 3);
                            drawArrow(88 + (Sprite.textWidth >> 1) + 5, 189, 2);
                            drawSoftKey(1, false);
                            drawSoftKey(2, true);
                            if (keys[14] == 1) {
                                mapMode = 3;
                            }
                        }
                        // The next frame is fully repainted when the mode changed or any key was
                        // pressed; otherwise only the bottom strip is.
                        if (previousMode == mapMode && !anyKeyPressed()) {
                            return;
                        }
                    }
                    // Entry also falls through to here, so the first frame of the map is a full
                    // repaint.
                    redraw = true;
                    return;
                }
            case 14:
                {
                    int phase;
                    if ((phase = statePhase) == 0) {
                        // Debug flag 1 selects the four-row options menu, otherwise the two-row
                        // one.
                        if (debugFlags[1]) {
                            menuItems = musicKeyMap;
                        } else {
                            menuItems = quitKeyMap;
                        }
                        cursor = 0;
                        break;
                    }
                    if (phase == 2) {
                        if (keys[2] == 1) {
                            playSound(1, 0, 1);
                            if (++cursor >= menuItems.length) {
                                cursor = 0;
                            }
                        }
                        if (keys[1] == 1) {
                            playSound(1, 0, 1);
                            if (--cursor < 0) {
                                cursor = menuItems.length - 1;
                            }
                        }
                        if (keys[5] == 1 || keys[13] == 1) {
                            // Action codes 0 and 1 toggle audio settings 1 and 0, codes 2 and 3
                            // open the level and stage pickers; the confirm sound plays after the
                            // action.
                            switch (menuItems[cursor][1]) {
                                case 0:
                                    toggleAudio(1);
                                    break;
                                case 1:
                                    toggleAudio(0);
                                    break;
                                case 2:
                                    setState(18, -1);
                                    break;
                                case 3:
                                    setState(19, -1);
                                    break;
                                default:
                                    break;
                            }
                            playSound(2, 0, 1);
                        }
                        if (keys[14] == 1) {
                            setState(11, -1);
                        }
                        Sprite font;
                        int lineHeight;
                        // Centres the list below the title: with a font height of 12 the line
                        // height is 22, and two rows give (204 - 34 + 40) >> 1 = 105 as the first
                        // row's y.
                        int y = 204 - ((lineHeight = (font = fonts[0]).fontMetrics[2] + 10) * menuItems.length - 10) + 40 >> 1;
                        drawBackground();
                        drawBar(0, 40, 176);
                        gfx.setColor(2560777);
                        gfx.fillRect(0, 57, 176, 147);
                        fonts[1].drawText(gfx, texts[7], 88, 20, 3);
                        font.palette = 0;
                        for (int i = 0; i < menuItems.length; i++) {
                            int textId;
                            // Audio rows show an on or off text from the current setting instead
                            // of their stored text id.
                            if (menuItems[i][1] == 0) {
                                if (audioSettings[1]) {
                                    textId = 15;
                                } else {
                                    textId = 14;
                                }
                            } else if (menuItems[i][1] == 1) {
                                if (audioSettings[0]) {
                                    textId = 17;
                                } else {
                                    textId = 16;
                                }
                            } else {
                                textId = menuItems[i][0];
                            }
                            font.palette = i == cursor ? 0 : state >= 50 && state <= 62 ? 0 : 1;
                            font.drawText(gfx, texts[textId], 88, y, 3);
                            if (i == cursor) {
                                drawArrow(88 - (Sprite.textWidth >> 1) - 10, y - 2 + 1, 3);
                                drawArrow(88 + (Sprite.textWidth >> 1) + 10, y - 2 + 1, 2);
                            }
                            y += lineHeight;
                        }
                        drawSoftKey(1, false);
                        drawSoftKey(2, true);
                    }
                    return;
                }
            case 15:
                if (statePhase == 2) {
                    // Quit confirmation: key 13 moves to state 0, key 14 returns to the main menu.
                    drawConfirm(28, 0, 1);
                    if (keys[13] == 1) {
                        setState(0, -1);
                    }
                    if (keys[14] == 1) {
                        setState(11, -1);
                        return;
                    }
                }
                break;
            case 16:
                if (statePhase == 2) {
                    // State 16 passes straight on to state 55.
                    setState(55, -1);
                    return;
                }
                break;
            case 18:
                {
                    int phase;
                    if ((phase = statePhase) == 0) {
                        menuItems = levelInfo;
                        cursor = levelIndex;
                        break;
                    }
                    if (phase == 2) {
                        // Level picker over the levelInfo rows, whose entry 0 is the name text;
                        // both confirm and back return to options.
                        int choice = handleMenu(menuItems.length);
                        drawBackground();
                        drawMenu(102, 2);
                        drawSoftKey(1, false);
                        drawSoftKey(2, true);
                        if (choice >= 0) {
                            // Changing the level sets the stage back to 0, so the stage index
                            // always belongs to the chosen level.
                            if (cursor != levelIndex) {
                                stageIndex = 0;
                                levelIndex = cursor;
                            }
                            setState(14, -1);
                        }
                        if (keys[14] == 1) {
                            setState(14, -1);
                        }
                    }
                    return;
                }
            case 19:
                {
                    int phase;
                    if ((phase = statePhase) == 0) {
                        // Stage picker over the stages of the current level, returning to options
                        // in the same way.
                        menuItems = stageInfo[levelIndex];
                        cursor = stageIndex;
                        break;
                    }
                    if (phase == 2) {
                        int choice = handleMenu(menuItems.length);
                        drawBackground();
                        drawMenu(102, 2);
                        drawSoftKey(1, false);
                        drawSoftKey(2, true);
                        if (choice >= 0) {
                            stageIndex = cursor;
                            setState(14, -1);
                        }
                        if (keys[14] == 1) {
                            setState(14, -1);
                        }
                    }
                    return;
                }
            case 20:
                {
                    int phase;
                    if ((phase = statePhase) == 0) {
                        characterChoice = 0;
                        redraw = true;
                        break;
                    }
                    if (phase == 2) {
                        // The highlight frame is centred on x 44 for character 0 and on x 132 for
                        // character 1.
                        int frameX = 0;
                        if (redraw) {
                            drawBackground();
                            fonts[0].drawText(gfx, texts[29], 88, 16, 3);
                            drawBar(0, 33, 176);
                            gfx.setColor(2560777);
                            gfx.fillRect(0, 50, 176, 104);
                            drawBar(0, 154, 176);
                            drawImage(gfx, 9, 88, 162, 3);
                            if (characterChoice == 0) {
                                frameX = 44;
                            } else if (characterChoice == 1) {
                                frameX = 132;
                            }
                            gfx.setColor(4987412);
                            gfx.fillRect(frameX - 20, 58, 40, 70);
                            gfx.setColor(10172198);
                            gfx.drawRect(frameX - 20, 58, 40, 70);
                            drawArrow(frameX - 20 - 15, 96, 2);
                            drawArrow(frameX + 20 + 15, 96, 3);
                            sprites[5].drawFrame(gfx, 0, 44, 120, 0);
                            sprites[6].drawFrame(gfx, 0, 132, 120, 1);
                            fonts[0].drawText(gfx, texts[30], 44, 143, 3);
                            fonts[0].drawText(gfx, texts[31], 132, 143, 3);
                            drawSoftKey(2, true);
                            drawSoftKey(1, false);
                            redraw = false;
                        }
                        // Either horizontal key swaps between the two characters.
                        if (keys[3] == 1 || keys[4] == 1) {
                            if (characterChoice == 0) {
                                characterChoice = 1;
                            } else {
                                characterChoice = 0;
                            }
                            redraw = true;
                        }
                        // Back and confirm both save; back returns to the main menu and confirm
                        // opens the story pages (state 22).
                        if (keys[14] == 1) {
                            setState(11, -1);
                            saveGame(true);
                        }
                        if (keys[13] == 1 || keys[5] == 1) {
                            setState(22, -1);
                            saveGame(true);
                        }
                    }
                    return;
                }
            case 22:
                {
                    int phase;
                    if ((phase = statePhase) == 0) {
                        cursor = 0;
                        redraw = true;
                        break;
                    }
                    if (phase == 2) {
                        if (keys[14] == 1) {
                            setState(11, -1);
                        }
                        if (keys[5] == 1 || keys[13] == 1) {
                            // Confirm steps through story pages 0 to 5; on page 5 it moves on to
                            // the map.
                            if (cursor == 5) {
                                playSound(2, 0, 1);
                                setState(13, -1);
                            } else {
                                cursor++;
                            }
                            redraw = true;
                        }
                        if (redraw) {
                            drawBackground();
                            drawStoryPage(cursor);
                            drawSoftKey(1, false);
                            drawSoftKey(2, true);
                            redraw = false;
                        }
                    }
                    return;
                }
            case 23:
                if (statePhase == 2) {
                    // Confirming the reset restores a new game, saves it and starts over at
                    // character choice.
                    drawConfirm(20, 0, 1);
                    if (keys[13] == 1) {
                        resetGame();
                        saveGame(true);
                        setState(20, -1);
                    }
                    if (keys[14] == 1) {
                        setState(11, -1);
                        return;
                    }
                }
                break;
            case 24:
                {
                    int phase;
                    if ((phase = statePhase) == 0) {
                        cursor = 0;
                        controlsPage = 0;
                        controlsPage = 0;
                        customersPage = 0;
                        tipsPage = 0;
                        redraw = true;
                        break;
                    }
                    if (phase == 2) {
                        Sprite font = fonts[0];
                        Sprite titleFont = fonts[1];
                        if (keys[14] == 1) {
                            setState(11, -1);
                        }
                        if (keys[3] == 1) {
                            playSound(1, 0, 1);
                            // The help page cursor wraps over 11 pages, 0 to 10.
                            if (--cursor < 0) {
                                cursor += 11;
                            }
                            controlsPage = 0;
                            customersPage = 0;
                            tipsPage = 0;
                            redraw = true;
                        }
                        if (keys[4] == 1) {
                            playSound(1, 0, 1);
                            if (++cursor >= 11) {
                                cursor -= 11;
                            }
                            controlsPage = 0;
                            customersPage = 0;
                            tipsPage = 0;
                            redraw = true;
                        }
                        // Keys 1 and 2 step all three sub-page counters, wrapping at 3, 4 and 8
                        // pages.
                        if (keys[2] == 1) {
                            playSound(1, 0, 1);
                            if (++controlsPage >= 3) {
                                controlsPage = 0;
                            }
                            if (++customersPage >= 4) {
                                customersPage = 0;
                            }
                            if (++tipsPage >= 8) {
                                tipsPage = 0;
                            }
                            redraw = true;
                        }
                        if (keys[1] == 1) {
                            playSound(1, 0, 1);
                            if (--controlsPage < 0) {
                                controlsPage = 2;
                            }
                            if (--customersPage < 0) {
                                customersPage = 3;
                            }
                            if (--tipsPage < 0) {
                                tipsPage = 7;
                            }
                            redraw = true;
                        }
                        // The controls page animates, so it is redrawn every frame.
                        if (redraw || cursor == 4) {
                            // Frames that only animate the controls page clip to a box twice the
                            // width and height of frame 0 of sprite 59 at the left edge, so the
                            // rest of the screen is kept.
                            if (!redraw && cursor == 4) {
                                sprites[59].getFrameBounds(bounds, 0, 0, 0, 0);
                                int width = bounds[2] - bounds[0];
                                int height = bounds[3] - bounds[1];
                                clip(gfx, 0, 119 - bounds[1] - (height << 1), width << 1, height << 1);
                            } else {
                                clip(gfx, 0, 0, 176, 204);
                            }
                            drawBackground();
                            drawArrow(20, 11, 2);
                            drawArrow(156, 11, 3);
                            drawBar(0, 25, 176);
                            gfx.setColor(2560777);
                            gfx.fillRect(0, 39, 176, 165);
                            switch (cursor) {
                                case 0:
                                    {
                                        titleFont.drawText(gfx, texts[249], 88, 13, 3);
                                        int y = 53;
                                        for (int i = 250; i <= 252; i++) {
                                            // drawTextBox returns the height it used, so the three
                                            // boxes stack with 10 pixels between them.
                                            y += font.drawTextBox(gfx, texts[i], 88, y, 166, 17) + 10;
                                        }
                                        break;
                                    }
                                case 1:
                                    {
                                        Sprite hero = sprites[5];
                                        titleFont.drawText(gfx, texts[253], 88, 13, 3);
                                        hero.getFrameBounds(bounds, 0, 0, 0, 0);
                                        hero.drawFrame(gfx, 0, 88, 107 + (bounds[3] - bounds[1] >> 1) - 7, 0);
                                        drawHandUp(88, 100);
                                        sprites[27].drawFrame(gfx, 71, 88, 174, 0);
                                        font.drawText(gfx, texts[254], 88, 189, 17);
                                        break;
                                    }
                                case 2:
                                    {
                                        Sprite hero = sprites[5];
                                        titleFont.drawText(gfx, texts[253], 88, 13, 3);
                                        hero.getFrameBounds(bounds, 0, 0, 0, 0);
                                        hero.drawFrame(gfx, 0, 88, 101 + (bounds[3] - bounds[1] >> 1), 0);
                                        drawHandDown(88, 101);
                                        sprites[27].drawFrame(gfx, 71, 88, 169, 0);
                                        font.drawText(gfx, texts[254], 88, 189, 17);
                                        break;
                                    }
                                case 3:
                                    {
                                        titleFont.drawText(gfx, texts[256], 88, 13, 3);
                                        font.drawTextBox(gfx, texts[257], 88, 40, 156, 17);
                                        sprites[13].getFrameBounds(bounds, 67, 0, 0, 0);
                                        // offset is three quarters of half the frame height of
                                        // frame 67 of sprite 13; it places the frame, the target
                                        // and the bubble around y 120.
                                        int offset = (bounds[3] - bounds[1] >> 1) * 3 / 4;
                                        sprites[13].drawFrame(gfx, 67, 88, 120 + offset, 0);
                                        drawTarget(88, 120 + offset, 3);
                                        int bubbleBottom = 120 - offset;
                                        byte[] label = texts[259];
                                        fonts[3].measureText(label, 0, label.length);
                                        int bubbleWidth = Sprite.textWidth + 10;
                                        int bubbleHeight = Sprite.textHeight + 20;
                                        // The bubble is centred horizontally: (176 - width) >> 1,
                                        // with width the label width plus 10.
                                        drawBubble(0, 176 - bubbleWidth >> 1, bubbleBottom - bubbleHeight, bubbleWidth, bubbleHeight - 14, 88);
                                        fonts[3].drawText(gfx, label, 88, bubbleBottom - (bubbleHeight >> 1) - 8, 3);
                                        font.drawTextBox(gfx, texts[258], 88, 148, 150, 17);
                                        break;
                                    }
                                case 4:
                                    titleFont.drawText(gfx, texts[260], 88, 13, 3);
                                    gfx.setColor(16316416);
                                    drawArrow(88, 49, 0);
                                    drawArrow(88, 189, 1);
                                    if (controlsPage == 0) {
                                        sprites[59].drawFrame(gfx, 4, 10, 119, 0);
                                        font.drawTextBox(gfx, texts[261], 98, 119, 146, 3);
                                    }
                                    if (controlsPage == 1) {
                                        // Controls page 1 switches between frames 4 and 6 every
                                        // 1024 of a 2048 clock cycle.
                                        sprites[59].drawFrame(gfx, (clock & 0x7ffL) < 1024L ? 4 : 6, 10, 119, 0);
                                        font.drawTextBox(gfx, texts[262], 98, 119, 126, 3);
                                    }
                                    if (controlsPage == 2) {
                                        sprites[59].drawFrame(gfx, 5, 10, 119, 0);
                                        font.drawTextBox(gfx, texts[263], 98, 119, 126, 3);
                                    }
                                    break;
                                case 5:
                                    titleFont.drawText(gfx, texts[264], 88, 13, 3);
                                    gfx.setColor(16316416);
                                    drawArrow(88, 49, 0);
                                    drawArrow(88, 189, 1);
                                    if (customersPage == 0) {
                                        sprites[59].getFrameBounds(bounds, 0, 0, 0, 0);
                                        int height = bounds[3] - bounds[1];
                                        // Subtracting the frame top and half its height centres
                                        // the frame on y 119: a frame from -10 to 20 (height 30)
                                        // is drawn at 119 + 10 - 15 = 114 and spans 104 to 134.
                                        sprites[59].drawFrame(gfx, 0, 15, 119 - bounds[1] - (height >> 1), 0);
                                        font.drawTextBox(gfx, texts[265], 103, 119, 146, 3);
                                    }
                                    if (customersPage == 1) {
                                        sprites[59].getFrameBounds(bounds, 1, 0, 0, 0);
                                        int height = bounds[3] - bounds[1];
                                        sprites[59].drawFrame(gfx, 1, 15, 119 - bounds[1] - (height >> 1), 0);
                                        font.drawTextBox(gfx, texts[266], 103, 119, 146, 3);
                                    }
                                    if (customersPage == 2) {
                                        sprites[59].getFrameBounds(bounds, 2, 0, 0, 0);
                                        int height = bounds[3] - bounds[1];
                                        sprites[59].drawFrame(gfx, 2, 15, 119 - bounds[1] - (height >> 1), 0);
                                        font.drawTextBox(gfx, texts[267], 103, 119, 146, 3);
                                    }
                                    if (customersPage == 3) {
                                        sprites[59].getFrameBounds(bounds, 3, 0, 0, 0);
                                        int height = bounds[3] - bounds[1];
                                        sprites[59].drawFrame(gfx, 3, 15, 119 - bounds[1] - (height >> 1), 0);
                                        font.drawTextBox(gfx, texts[268], 103, 119, 146, 3);
                                    }
                                    break;
                                case 6:
                                    {
                                        titleFont.drawText(gfx, texts[269], 88, 13, 3);
                                        int y = 62;
                                        // Four icon and text pairs at 32-pixel steps, each icon
                                        // centred on its line like the customer pages.
                                        for (int i = 0; i < 4; i++) {
                                            sprites[27].getFrameBounds(bounds, 2 + i, 0, 0, 0);
                                            int height = bounds[3] - bounds[1];
                                            sprites[27].drawFrame(gfx, 2 + i, 15, y - bounds[1] - (height >> 1), 0);
                                            font.drawTextBox(gfx, texts[270 + i], 103, y, 146, 3);
                                            y += 32;
                                        }
                                        break;
                                    }
                                case 7:
                                    {
                                        titleFont.drawText(gfx, texts[269], 88, 13, 3);
                                        int y = 57;
                                        for (int i = 0; i < 4; i++) {
                                            sprites[27].getFrameBounds(bounds, 6 + i, 0, 0, 0);
                                            int height = bounds[3] - bounds[1];
                                            sprites[27].drawFrame(gfx, 6 + i, 15, y - bounds[1] - (height >> 1), 0);
                                            font.drawTextBox(gfx, texts[274 + i], 103, y, 146, 3);
                                            y += 32;
                                        }
                                        break;
                                    }
                                case 8:
                                    {
                                        titleFont.drawText(gfx, texts[269], 88, 13, 3);
                                        int y = 62;
                                        for (int i = 0; i < 4; i++) {
                                            sprites[27].getFrameBounds(bounds, 10 + i, 0, 0, 0);
                                            int height = bounds[3] - bounds[1];
                                            sprites[27].drawFrame(gfx, 10 + i, 15, y - bounds[1] - (height >> 1), 0);
                                            font.drawTextBox(gfx, texts[278 + i], 103, y, 146, 3);
                                            // On this page the third entry gets 40 pixels instead
                                            // of 32 before the fourth.
                                            if (i == 2) {
                                                y += 40;
                                            } else {
                                                y += 32;
                                            }
                                        }
                                        break;
                                    }
                                case 9:
                                    {
                                        titleFont.drawText(gfx, texts[282], 88, 13, 3);
                                        font.drawTextBox(gfx, texts[283], 88, 44, 172, 17);
                                        sprites[27].drawFrame(gfx, 69, 88, 102, 0);
                                        fonts[2].drawText(gfx, texts[286], 144, 107, 17);
                                        fonts[0].palette = 0;
                                        fonts[0].drawText(gfx, texts[285], 58, 118, 17);
                                        font.drawTextBox(gfx, texts[284], 88, 140, 172, 17);
                                        break;
                                    }
                                case 10:
                                    {
                                        titleFont.drawText(gfx, texts[287], 88, 13, 3);
                                        int y = 58;
                                        for (int i = 288; i <= 289; i++) {
                                            y += font.drawTextBox(gfx, texts[i], 88, y, 161, 17) + 15;
                                        }
                                        break;
                                    }
                                default:
                                    break;
                            }
                            drawSoftKey(1, false);
                            redraw = false;
                        }
                    }
                    return;
                }
            case 25:
                {
                    int phase;
                    if ((phase = statePhase) == 0) {
                        creditsScroll = 0;
                        creditsLine = 291;
                        break;
                    }
                    if (phase == 2) {
                        Sprite font = fonts[0];
                        // The credits move 20 pixels per 4096 of time, since 81920 >> 12 is 20,
                        // held in 12-bit fixed point.
                        creditsScroll += frameDelta * 81920 >> 12;
                        // y is the screen row of the first line of creditsLine; the visible band
                        // runs from y 40 to 164.
                        int y = 164 - (creditsScroll >> 12);
                        int line = creditsLine;
                        int lineHeight = font.fontMetrics[2] + font.fontMetrics[3];
                        // The credits end on back or once the last text (321) is the first one
                        // drawn and its top has scrolled above the screen.
                        if (keys[14] == 1 || line == 321 && y < 0) {
                            finishState();
                        }
                        clip(gfx, 0, 0, 176, 204);
                        drawBackground();
                        drawSoftKey(1, false);
                        drawBar(0, 23, 176);
                        drawBar(0, 164, 176);
                        clip(gfx, 0, 40, 176, 124);
                        gfx.setColor(0);
                        gfx.fillRect(0, 40, 176, 124);
                        byte[] text = texts[line];
                        int start = 0;
                        // Each credits text is split at line feeds; scrolled-off texts are dropped.
                        while (y < 164) {
                            int end;
                            // Looks for the next line feed (byte 10) or the end of the text;
                            // textStart and textEnd limit drawText to that line.
                            for (end = start; end < text.length && text[end] != 10; end++) {}
                            Sprite.textStart = start;
                            Sprite.textEnd = end;
                            font.drawText(gfx, text, 88, y, 17);
                            y += lineHeight;
                            // At the end of a text, end is set to -1 so that start becomes 0 for
                            // the next text.
                            if (end >= text.length) {
                                end = -1;
                                if (++line > 321) {
                                    break;
                                }
                                // When a finished text lies wholly above the band, the next text
                                // becomes creditsLine and the scroll is rebased so it stays put:
                                // with y 36 the scroll becomes (164 - 36) << 12, giving y 36 on
                                // the next frame.
                                if (y < 40) {
                                    creditsLine = line;
                                    creditsScroll = 164 - y << 12;
                                }
                                text = texts[line];
                            }
                            start = end + 1;
                        }
                        // Resets the line limits so later drawText calls use whole strings.
                        Sprite.textStart = -1;
                        Sprite.textEnd = -1;
                        return;
                    }
                    return;
                }
            case 26:
                {
                    int phase;
                    if ((phase = statePhase) == 0) {
                        playSound(0, 1, 1);
                        break;
                    }
                    if (phase == 2) {
                        Sprite font = fonts[0];
                        if (titleSprite == null) {
                            loadTitle();
                        }
                        drawTitle(88, 102);
                        // The prompt text 1 blinks on the 4096 clock period.
                        if ((clock & 0xfffL) < 2048L) {
                            font.drawText(gfx, texts[1], 88, 153, 33);
                        }
                        // Any key confirms and opens the main menu.
                        if (anyKeyPressed()) {
                            playSound(2, 0, 1);
                            setState(11, -1);
                        }
                    }
                    return;
                }
            case 27:
                {
                    int phase;
                    if ((phase = statePhase) == 0) {
                        cursor = 0;
                        break;
                    }
                    if (phase == 2) {
                        int selectedWidth = 0;
                        int selectedY = 0;
                        Sprite font = fonts[0];
                        // Either vertical key swaps between the two answers.
                        if (keys[1] == 1 || keys[2] == 1) {
                            if (cursor == 0) {
                                cursor = 1;
                            } else {
                                cursor = 0;
                            }
                        }
                        // The first answer turns both audio settings off; the second keeps them
                        // and plays the confirm sound. Either way the menus load next and lead to
                        // the title (26).
                        if (keys[5] == 1 || keys[13] == 1) {
                            if (cursor == 1) {
                                playSound(2, 0, 1);
                            } else {
                                for (int i = 0; i < 2; i++) {
                                    audioSettings[i] = false;
                                }
                            }
                            setState(7, 26);
                        }
                        gfx.setColor(0);
                        gfx.fillRect(0, 0, 176, 204);
                        font.drawText(gfx, texts[2], 88, 62, 3);
                        font.palette = cursor == 0 ? 0 : state >= 50 && state <= 62 ? 0 : 1;
                        font.drawText(gfx, texts[4], 88, 92, 3);
                        if (cursor == 0) {
                            selectedWidth = Sprite.textWidth;
                            selectedY = 92;
                        }
                        font.palette = cursor == 1 ? 0 : state >= 50 && state <= 62 ? 0 : 1;
                        font.drawText(gfx, texts[3], 88, 112, 3);
                        if (cursor == 1) {
                            selectedWidth = Sprite.textWidth;
                            selectedY = 112;
                        }
                        // Arrows are placed around whichever answer is selected, using its width
                        // and row saved while drawing.
                        drawArrow(88 - (selectedWidth >> 1) - 10, selectedY - 2, 3);
                        drawArrow(88 + (selectedWidth >> 1) + 10, selectedY - 2, 2);
                        drawSoftKey(2, true);
                    }
                    return;
                }
            case 28:
                {
                    int phase;
                    if ((phase = statePhase) == 0) {
                        cursor = 0;
                        menuItems = startMenu;
                        break;
                    }
                    if (phase == 2) {
                        int choice = handleMenu(menuItems.length);
                        drawBackground();
                        fonts[0].drawText(gfx, texts[246], 88, 10, 17);
                        drawMenu(102, 2);
                        drawSoftKey(2, true);
                        drawSoftKey(1, false);
                        if (keys[14] == 1) {
                            setState(13, -1);
                        }
                        // Choice 0 starts the tutorial level through state 55; choice 1 skips it
                        // by moving to stage 1, saving, and going back to the map.
                        switch (choice) {
                            case 0:
                                tutorialMode = true;
                                setState(55, -1);
                                break stateSwitch;
                            case 1:
                                stageIndex = 1;
                                saveGame(true);
                                introShown = false;
                                setState(13, -1);
                                break;
                            default:
                                break;
                        }
                    }
                    return;
                }
            case 34:
                {
                    int phase;
                    if ((phase = statePhase) == 0) {
                        // The ending story uses the whole screen as viewport and shows story pages
                        // 10 to 12.
                        setViewport(0, 176, 0, 204);
                        cursor = 10;
                        break;
                    }
                    if (phase == 2) {
                        if (keys[5] == 1 || keys[13] == 1) {
                            // After page 12 the credits follow; they return to the extras map (36)
                            // when extras are unlocked, else to the main menu.
                            if (cursor == 12) {
                                playSound(2, 0, 1);
                                if (extrasUnlocked) {
                                    setState(25, 36);
                                } else {
                                    setState(25, 11);
                                }
                            } else {
                                cursor++;
                            }
                        }
                        drawBackground();
                        drawStoryPage(cursor);
                        updateParticles(frameDelta);
                        drawParticles();
                        drawSoftKey(2, true);
                    }
                    return;
                }
            case 36:
                {
                    int phase;
                    if ((phase = statePhase) == 0) {
                        mapAnimation.sprite = sprites[heroSpriteIndex()];
                        mapAnimation.play(6, -1, -1);
                        break;
                    }
                    if (phase == 2) {
                        Sprite font = fonts[0];
                        if (keys[5] == 1 || keys[13] == 1) {
                            // The extras map shows the hero and text 322 with a blinking prompt;
                            // confirming starts the extras level through states 38 and 8.
                            setState(38, -1);
                        }
                        drawMap(-1, 1, 0, 322, -1);
                        if ((clock & 0xfffL) < 2048L) {
                            font.palette = 0;
                            font.drawText(gfx, texts[26], 88, 160, 3);
                        }
                        drawSoftKey(2, true);
                    }
                    return;
                }
            case 38:
                if (statePhase == 2) {
                    // Unloads through state 8 and then continues to 39 instead of the usual level
                    // load.
                    setState(8, 39);
                    return;
                }
                break;
            case 39:
                if (statePhase == 0) {
                    beginLoading();
                    // Queues the extras sprites; when loading completes the extras screen (41)
                    // opens.
                    queueSprite(31);
                    queueSprite(32);
                    queueSprite(33);
                    queueSprite(34);
                    queueSprite(35);
                    queueSprite(38);
                    queueSprite(36);
                    queueSprite(50);
                    queueSprite(30);
                    queueSprite(37);
                    queueSprite(51);
                    queueSprite(39);
                    return;
                }
                if (statePhase == 2) {
                    if (loadNext()) {
                        setState(41, -1);
                    }
                    drawLoading();
                    return;
                }
                break;
            case 40:
                if (statePhase == 2) {
                    // Leaving extras saves a record, refreshes the extras flags and reloads the
                    // menus ending at the main menu.
                    saveRecord(1);
                    refreshExtras();
                    setState(7, 11);
                    return;
                }
                break;
            case 41:
                {
                    int phase;
                    if ((phase = statePhase) == 0) {
                        // Entry loads the extras data and starts music 0.
                        loadExtras();
                        playSound(0, 1, 1);
                        return;
                    }
                    if (phase == 2) {
                        extrasPageCount = 0;
                        boolean showSelect = false;
                        boolean select = keys[5] == 1 || keys[5] == 1 || keys[13] == 1;
                        boolean left = keys[3] == 1 || keys[3] == 1;
                        boolean right = keys[4] == 1 || keys[4] == 1;
                        // Left and right skip pages that are not available, wrapping over the
                        // seven pages.
                        if (left) {
                            do {
                                if (--extrasPage < 0) {
                                    extrasPage = 6;
                                }
                            } while (!extrasAvailable[extrasPage]);
                        } else if (right) {
                            do {
                                if (++extrasPage >= 7) {
                                    extrasPage = 0;
                                }
                            } while (!extrasAvailable[extrasPage]);
                        }
                        // After a page change the item index moves to the first unlocked item of
                        // the grid pages 4, 5 and 6, and to 0 on the other pages.
                        if (left || right) {
                            boolean[] unlocked = null;
                            extrasItem = 0;
                            if (extrasPage == 4) {
                                unlocked = galleryUnlocked;
                            } else if (extrasPage == 5) {
                                unlocked = soundsUnlocked;
                            } else if (extrasPage == 6) {
                                unlocked = bonusUnlocked;
                            }
                            if (unlocked != null) {
                                while (extrasItem < unlocked.length && !unlocked[extrasItem]) {
                                    extrasItem++;
                                }
                            }
                        }
                        if (keys[14] == 1) {
                            setState(40, -1);
                        }
                        // Pages 0 to 2 show a picture with text, page 3 an image with its caption,
                        // pages 4 and 5 grids of five items, and page 6 a list of up to three
                        // bonus entries.
                        switch (extrasPage) {
                            case 0:
                            case 1:
                            case 2:
                                {
                                    int page = extrasPage;
                                    Sprite font = fonts[4];
                                    fillGradient(201756, 35031);
                                    drawPicture(gfx, extrasImageIds[page][0], 88, 7, 17);
                                    font.palette = 0;
                                    font.drawTextBox(gfx, texts[extrasTextIds[page][0]], 88, 180, 146, 17);
                                    // An item with media gets the select hint; confirming plays
                                    // it.
                                    if (extrasMedia[extrasPage][extrasItem] != null) {
                                        if (select) {
                                            playExtra(extrasMedia[extrasPage][extrasItem]);
                                        }
                                        drawControlHint(7, 102);
                                        showSelect = true;
                                    }
                                    break;
                                }
                            case 3:
                                {
                                    int page = extrasPage;
                                    byte[] caption = extrasCaption;
                                    Sprite font = fonts[4];
                                    fillGradient(16756742, 16052737);
                                    drawImage(gfx, 0, 88, 0, 17);
                                    drawPicture(gfx, extrasImageIds[page][0], 88, 78, 3);
                                    font.palette = 0;
                                    font.drawText(gfx, texts[extrasTextIds[page][0]], 88, 78, 3);
                                    if (caption != null) {
                                        font.drawTextOutlined(gfx, caption, 88, 153, 3);
                                    }
                                    if (extrasMedia[extrasPage][extrasItem] != null) {
                                        if (select) {
                                            playExtra(extrasMedia[extrasPage][extrasItem]);
                                        }
                                        drawControlHint(8, 182);
                                        showSelect = true;
                                    }
                                    break;
                                }
                            case 4:
                                // Grid pages first clamp the item index to their five entries and
                                // unlocked items before drawing.
                                clampExtraItem(5, galleryUnlocked);
                                drawExtraGrid(0, extrasPage, 5, galleryUnlocked);
                                if (extrasMedia[extrasPage][extrasItem] != null) {
                                    if (select) {
                                        playExtra(extrasMedia[extrasPage][extrasItem]);
                                    }
                                    showSelect = true;
                                }
                                break;
                            case 5:
                                clampExtraItem(5, soundsUnlocked);
                                drawExtraGrid(1, extrasPage, 5, soundsUnlocked);
                                if (extrasMedia[extrasPage][extrasItem] != null) {
                                    if (select) {
                                        playExtra(extrasMedia[extrasPage][extrasItem]);
                                    }
                                    showSelect = true;
                                }
                                break;
                            case 6:
                                {
                                    // The bonus list shows only unlocked entries, 38 pixels apart
                                    // from y 70, framing the selected one.
                                    clampExtraItem(3, bonusUnlocked);
                                    int page = extrasPage;
                                    boolean[] unlocked = bonusUnlocked;
                                    Sprite font = fonts[4];
                                    int y = 70;
                                    int[] imageIds = extrasImageIds[page];
                                    int[] textIds = extrasTextIds[page];
                                    fillGradient(201756, 35031);
                                    drawImage(gfx, 0, 88, 0, 17);
                                    font.palette = 1;
                                    font.drawText(gfx, texts[5], 88, 30, 17);
                                    for (int i = 0; i < 3; i++) {
                                        if (unlocked[i]) {
                                            drawPicture(gfx, imageIds[i], 26, y, 6);
                                            font.drawTextBox(gfx, texts[textIds[i]], 63, y, 90, 6);
                                            if (i == extrasItem) {
                                                gfx.setColor(16777215);
                                                gfx.drawRect(22, y - 18, 131, 37);
                                            }
                                            y += 38;
                                        }
                                    }
                                    if (extrasMedia[extrasPage][extrasItem] != null) {
                                        if (select) {
                                            playExtra(extrasMedia[extrasPage][extrasItem]);
                                        }
                                        drawControlHint(8, 182);
                                        showSelect = true;
                                    }
                                    break;
                                }
                            default:
                                break;
                        }
                        // The page arrows appear only when at least two pages are available.
                        for (int i = 0; i < 7; i++) {
                            if (extrasAvailable[i]) {
                                extrasPageCount++;
                            }
                        }
                        if (extrasPageCount >= 2) {
                            // bob is 7 × sine(...) >> 12 over the low clock bits; it is added on
                            // the left arrow and subtracted on the right one, so the two sway in
                            // opposite directions.
                            int bob = 7 * sine((int) (clock & 0xfffL) - 2048) >> 12;
                            extrasSprite.drawFrame(gfx, left ? 1 : 0, 1 + bob - 3, 102, 0);
                            extrasSprite.drawFrame(gfx, right ? 3 : 2, 175 - bob + 2, 102, 0);
                        }
                        // The back module sits in the bottom-right corner and the select module,
                        // when shown, in the bottom-left corner.
                        int backWidth = extrasSprite.getModuleWidth(4);
                        int backY = 204 - extrasSprite.getModuleWidth(4);
                        extrasSprite.drawModule(gfx, 4, 176 - backWidth, backY, 0);
                        if (showSelect) {
                            int selectY = 204 - extrasSprite.getModuleWidth(6);
                            extrasSprite.drawModule(gfx, 6, 0, selectY, 0);
                        }
                    }
                    break;
                }
            case 50:
                {
                    int phase;
                    if ((phase = statePhase) == 0) {
                        // Play entry: customers only spawn automatically outside the tutorial.
                        spawningEnabled = !tutorialMode;
                        break;
                    }
                    if (phase == 2) {
                        // Key 13 pauses, with 50 as the state to resume.
                        if (keys[13] == 1) {
                            returnState = 50;
                            setState(53, -1);
                        }
                        // Cheat 0 sets the score to the target and cheat 2 sets it to 0; both end
                        // the level after 8192 (2 units).
                        if (cheatEntered(0)) {
                            score = targetScore;
                            endTimer = 8192;
                        }
                        if (cheatEntered(2)) {
                            score = 0;
                            endTimer = 8192;
                        }
                        int delta = frameDelta;
                        if (tutorialMode) {
                            // In the tutorial, dialogTimer counts down to the first dialog: when
                            // it runs out, dialog phase 1 starts in state 58 with a timer of 4.
                            if (hintTimer > 0) {
                                hintTimer -= frameDelta;
                            }
                            if (dialogPhase == 0 && dialogTimer > 0 && (dialogTimer -= delta) <= 0) {
                                dialogTimer = 4;
                                dialogPhase = 1;
                                setState(58, -1);
                            }
                        }
                        // HUD parts 0, 1 and 10 are refreshed every frame.
                        refreshHud(0);
                        refreshHud(1);
                        refreshHud(10);
                        int elapsed = frameDelta;
                        updateCamera();
                        // A spawn needs spawning enabled, the timer run out and customers left; if
                        // spawnCustomer fails the timer stays at or below 0 and the next frame
                        // tries again.
                        if (spawningEnabled && (spawnTimer -= elapsed) <= 0 && spawnsRemaining > 0) {
                            int point;
                            // Starts at a random point and steps on to the next unused one,
                            // wrapping: with 4 points, a start of 2 and points 2 and 3 used, it
                            // settles on 0.
                            for (point = random(0, spawnPoints.length); spawnUsed[point]; point = (point + 1) % spawnPoints.length) {}
                            // The second argument is true while no customer has spawned yet, that
                            // is while spawnsRemaining still equals the number of points.
                            if (spawnCustomer(spawnPoints[point], spawnsRemaining == spawnPoints.length)) {
                                spawnUsed[point] = true;
                                spawnTimer = random(spawnDelayMin, spawnDelayMax + 1);
                                if (--spawnsRemaining == 0) {
                                    playSound(-1, 0, 1);
                                    showMessage(383, -1);
                                }
                            }
                        }
                        collectorUpdate: {
                            if (collector != null) {
                                Entity entity = collector;
                                Animation anim = entity.animations[0];
                                if (entity.state == 1) {
                                    // While the level end is counting down, the waiting collector
                                    // stops looking for shelves.
                                    if (endTimer > 0) {
                                        break collectorUpdate;
                                    }
                                    int remaining;
                                    if ((remaining = entity.data[0] - elapsed) < 0) {
                                        // Look for a shelf that holds at least one item.
                                        int shelf = -1;
                                        boolean found = false;
                                        // Asks findShelf for shelves from index shelf + 1 onward
                                        // until it finds one with an item present or returns -1.
                                        while (!found && (shelf = findShelf(0, shelf + 1)) != -1) {
                                            int[] row = shelves[shelf];
                                            int count = row[0];
                                            for (int i = 0; i < count; i++) {
                                                if (row[21 + i] == 1) {
                                                    entity.data[2] = shelf;
                                                    found = true;
                                                    break;
                                                }
                                            }
                                        }
                                        if (found) {
                                            entity.state = 2;
                                            anim.visible = true;
                                            anim.play(0, 1, -1);
                                        } else {
                                            // With no full shelf the wait restarts from data[1],
                                            // keeping the overshoot: -100 left and a reload of
                                            // 8192 give 8092.
                                            remaining += entity.data[1];
                                        }
                                    }
                                    entity.data[0] = remaining;
                                } else if (entity.state == 2) {
                                    // State 2 waits for its one-shot animation, then gives the
                                    // collection one unit (4096) while animation 2 loops.
                                    anim.update(elapsed);
                                    if (anim.finished) {
                                        entity.data[0] = 4096;
                                        entity.state = 4;
                                        anim.play(2, -1, -1);
                                    }
                                } else if (entity.state == 3) {
                                    anim.update(elapsed);
                                    if (anim.finished) {
                                        entity.state = 1;
                                        entity.data[0] = entity.data[1];
                                        anim.visible = false;
                                    }
                                } else if (entity.state == 4) {
                                    anim.update(elapsed);
                                    int remaining;
                                    if ((remaining = entity.data[0] - elapsed) <= 0) {
                                        // Every present item of the chosen shelf is removed and
                                        // hidden, and each one adds to collectedItems.
                                        int[] row = shelves[entity.data[2]];
                                        int count = row[0];
                                        int firstItem = row[30];
                                        for (int i = 0; i < count; i++) {
                                            if (row[21 + i] == 1) {
                                                row[21 + i] = 0;
                                                shelfItems[firstItem + i].animations[0].visible = false;
                                                shelfItems[firstItem + i].data[1] = 0;
                                                collectedItems++;
                                            }
                                        }
                                        anim.play(1, 1, -1);
                                        entity.state = 3;
                                    } else {
                                        entity.data[0] = remaining;
                                    }
                                }
                                // A visible collector is placed at the centre of its shelf's
                                // frame, in screen coordinates, 31 pixels lower.
                                if (anim.visible) {
                                    int[] row = shelves[entity.data[2]];
                                    int shelfX = row[25];
                                    int shelfY = row[26];
                                    sprites[row[27]].getFrameBounds(bounds, row[28], shelfX, shelfY, 0);
                                    anim.x = bounds[0] + (bounds[2] - bounds[0] >> 1) - cameraX;
                                    anim.y = bounds[1] + (bounds[3] - bounds[1] >> 1) - cameraY + 31;
                                }
                            }
                        }
                        // During a tutorial dialog countdown, the player is updated without taking
                        // input.
                        player.update(elapsed, !tutorialMode || dialogTimer <= 0);
                        // With a selection of type 0 and a selected slot, the target follows the
                        // slot's data[3] and the current selection index.
                        if (Entity.selectionType == 0 && selectedSlot >= 0) {
                            selectTarget(slots[slotContents[selectedSlot]].data[3], Entity.selectionIndex);
                        }
                        for (int i = 0; i < 10; i++) {
                            slots[i].updateTimer(elapsed);
                        }
                        // Shown shelf items switch to animation [3] of their type when data[0] is
                        // 0, else to [7]; a switch starts the animation and later frames advance
                        // it.
                        for (int i = 0; i < shelfItems.length; i++) {
                            Entity item = shelfItems[i];
                            if (item.data[1] == 1) {
                                Animation anim = item.animations[0];
                                int[] type = objectTypes[item.data[4]];
                                int animation;
                                if (item.data[0] == 0) {
                                    animation = type[3];
                                } else {
                                    animation = type[7];
                                }
                                if (anim.animationId != animation) {
                                    anim.play(animation, -1, -1);
                                } else {
                                    anim.update(elapsed);
                                }
                            }
                        }
                        // A dispenser's animation runs only while its first queue entry holds a
                        // product.
                        for (int i = 0; i < dispensers.length; i++) {
                            Entity dispenser = dispensers[i];
                            if (dispenser.data[10] >= 0) {
                                dispenser.animations[0].visible = true;
                                dispenser.animations[0].update(elapsed);
                            } else {
                                dispenser.animations[0].visible = false;
                            }
                        }
                        // Timed objects count down data[10] and call expire() once it reaches 0;
                        // data[1] decides whether they are shown.
                        for (int i = 0; i < timedObjects.length; i++) {
                            Entity object = timedObjects[i];
                            if (object.data[10] > 0) {
                                object.data[10] -= elapsed;
                                if (object.data[10] <= 0) {
                                    object.expire();
                                }
                            }
                            if (object.data[1] == 0) {
                                object.animations[0].visible = false;
                            } else {
                                object.animations[0].visible = true;
                                object.animations[0].update(elapsed);
                            }
                        }
                        for (int i = 0; i < workers.length; i++) {
                            Entity worker = workers[i];
                            int task = worker.data[2];
                            int lastTask;
                            // The worker has work while its current task differs from its stop
                            // task: from task 0 with stop task 2, tasks 0 and 1 run and it stops
                            // when task reaches 2.
                            if ((lastTask = worker.data[3]) != task) {
                                // Work only proceeds once enough collected items exist for the
                                // task's cost; the task's own countdown then runs.
                                if (collectedItems >= worker.data[13 + task]) {
                                    worker.data[22 + task] -= elapsed;
                                    if (worker.data[22 + task] <= 0) {
                                        Entity dispenser = dispensers[worker.data[0]];
                                        int product = worker.data[4 + task];
                                        int cost = worker.data[13 + task];
                                        int slot;
                                        // Finds the first free entry of the dispenser's 10-entry
                                        // queue; with all entries taken the countdown stays run
                                        // out and the delivery is retried every frame.
                                        for (slot = 0; slot < 10 && dispenser.data[10 + slot] >= 0; slot++) {}
                                        boolean queued;
                                        if (slot >= 10) {
                                            queued = false;
                                        } else {
                                            dispenser.data[10 + slot] = product;
                                            dispenser.data[0 + slot] = cost;
                                            dispenser.refresh();
                                            queued = true;
                                        }
                                        // A delivered task spends its items, clears its product
                                        // and cost, and moves on to the next task, wrapping after
                                        // 9.
                                        if (queued) {
                                            collectedItems -= worker.data[13 + task];
                                            worker.data[4 + task] = -1;
                                            worker.data[13 + task] = 0;
                                            task = (task + 1) % 9;
                                            worker.data[2] = task;
                                            refreshHud(5);
                                        }
                                    }
                                    // The worker keeps the work state (2) while tasks remain, and
                                    // goes idle (0) once the stop task is reached.
                                    if (lastTask != task) {
                                        worker.state = 2;
                                    } else {
                                        worker.state = 0;
                                    }
                                } else if (worker.state != 1) {
                                    worker.state = 1;
                                    showBubble(392, worker.animations[0]);
                                }
                            } else {
                                worker.state = 0;
                            }
                            int animation = 0;
                            int loops = -1;
                            switch (worker.state) {
                                case 0:
                                case 1:
                                    {
                                        int idle;
                                        // Idle workers count data[1] down and then play animation
                                        // 2 once, re-arming the wait with random(40960, 81920), 10
                                        // to 20 units.
                                        if ((idle = worker.data[1] - elapsed) <= 0) {
                                            animation = 2;
                                            loops = 1;
                                            idle = random(40960, 81920);
                                        } else if (!worker.animations[0].finished && worker.animations[0].animationId == 2) {
                                            // A started idle animation plays on to its end.
                                            animation = 2;
                                        }
                                        worker.data[1] = idle;
                                        break;
                                    }
                                case 2:
                                    animation = objectTypes[worker.data[4 + task]][10];
                                    break;
                                default:
                                    break;
                            }
                            Animation anim;
                            // A running animation with the wanted id keeps advancing; any other
                            // case restarts it below.
                            if (!(anim = worker.animations[0]).finished && anim.animationId == animation) {
                                int frame = anim.frame;
                                anim.update(elapsed);
                                // The sound plays once per pass of animation 1, on the frame it
                                // crosses into frame 3.
                                if (animation == 1 && frame < anim.frame && frame < 3 && anim.frame >= 3) {
                                    playSound(-1, 0, 1);
                                }
                            } else {
                                int frameTime = 409;
                                // While working, the animation is stretched to last the delivery time.
                                if (worker.state == 2) {
                                    int frames = anim.sprite.getFrameCount(animation);
                                    int total = 0;
                                    for (int k = 0; k < frames; k++) {
                                        total += anim.sprite.getFrameDuration(animation, k);
                                    }
                                    if (total > 0) {
                                        // Spreads deliveryTime over the animation: 8192 over
                                        // durations summing to 4 gives 2048 per unit of duration;
                                        // with a total of 0 the default 409 is kept.
                                        frameTime = deliveryTime / total;
                                    }
                                }
                                anim.play(animation, loops, frameTime);
                            }
                        }
                        // Ambient entities count data[7] down without animating; when it runs out
                        // they advance their animation, and once that has finished they restart it
                        // (animation data[3], loops data[5]) and re-arm the wait from data[6].
                        for (int i = 0; i < ambientEntities.length; i++) {
                            Entity ambient = ambientEntities[i];
                            int wait;
                            if ((wait = ambient.data[7]) > 0) {
                                ambient.data[7] = wait - elapsed;
                            } else {
                                Animation anim;
                                if ((anim = ambient.animations[0]).finished) {
                                    ambient.data[7] = ambient.data[6];
                                    anim.play(ambient.data[3], ambient.data[5], -1);
                                } else {
                                    anim.update(elapsed);
                                }
                            }
                        }
                        // Visitor timers: state 0 runs on to state 1, which lasts one unit (4096);
                        // reaching its zone in time leads to state 2 for 8192, otherwise state 3
                        // plays once; states 2 and 3 then wait 24576 (6 units) in state 0.
                        if (visitor != null) {
                            Entity guest = visitor;
                            int timer = guest.data[0] - elapsed;
                            switch (guest.state) {
                                case 0:
                                    if (timer < 0) {
                                        guest.state = 1;
                                        timer = 4096;
                                    }
                                    break;
                                case 1:
                                    {
                                        int[] zone = zones[guest.data[6]];
                                        if (player.isInside(zone[0], zone[1], zone[2], zone[3])) {
                                            // Served visits are counted up to 5; state 62 compares
                                            // against that count.
                                            if (servedVisitors < 5) {
                                                servedVisitors++;
                                            }
                                            guest.state = 2;
                                            timer = 8192;
                                            guest.animations[1].play(8, 1, -1);
                                            break;
                                        }
                                        // Missing the visit moves to state 3, which holds its
                                        // timer at 0 until its animation finishes.
                                        if (timer < 0) {
                                            guest.state = 3;
                                            timer = 0;
                                        }
                                        break;
                                    }
                                case 2:
                                    if (timer < 0) {
                                        guest.state = 0;
                                        timer = 24576;
                                    }
                                    break;
                                case 3:
                                    if (guest.animations[0].finished) {
                                        guest.state = 0;
                                        timer = 24576;
                                        break;
                                    }
                                    timer = 0;
                                    break;
                                default:
                                    break;
                            }
                            guest.data[0] = timer;
                            // Each state plays its own animation from data[2] to data[5], the one
                            // of state 3 only once; an unchanged animation is advanced instead.
                            int animation = -1;
                            int loops = -1;
                            Animation anim = guest.animations[0];
                            switch (guest.state) {
                                case 0:
                                    animation = guest.data[2];
                                    break;
                                case 1:
                                    animation = guest.data[3];
                                    break;
                                case 2:
                                    animation = guest.data[4];
                                    break;
                                case 3:
                                    loops = 1;
                                    animation = guest.data[5];
                                    break;
                                default:
                                    break;
                            }
                            if (animation >= 0 && anim.animationId != animation) {
                                anim.play(animation, loops, -1);
                            } else {
                                anim.update(elapsed);
                            }
                            Animation effect;
                            // The second animation, started when a visit is served, advances until
                            // it finishes.
                            if (!(effect = guest.animations[1]).finished) {
                                effect.update(elapsed);
                            }
                        }
                        if (bonusEntity != null) {
                            Entity bonus = bonusEntity;
                            // The bonus waits data[4], then shows its second animation and loops
                            // animation data[1] for 40960 (10 units) before remove() is called;
                            // both animations advance every frame.
                            switch (bonus.state) {
                                case 0:
                                    {
                                        int timer;
                                        if ((timer = bonus.data[4] - elapsed) <= 0) {
                                            bonus.state = 1;
                                            bonus.animations[1].visible = true;
                                            bonus.animations[0].play(bonus.data[1], -1, -1);
                                            timer = 40960;
                                        }
                                        bonus.data[4] = timer;
                                        break;
                                    }
                                case 1:
                                    bonus.data[4] -= elapsed;
                                    if (bonus.data[4] <= 0) {
                                        bonus.remove();
                                    }
                                    break;
                                default:
                                    break;
                            }
                            bonus.animations[1].update(elapsed);
                            bonus.animations[0].update(elapsed);
                        }
                        // endTimer only counts when positive, so 0 means no end is pending.
                        if (endTimer > 0 && (endTimer -= elapsed) <= 0) {
                            int action;
                            // While the player's data[8] is neither 0 nor 5 the timer is held at
                            // 1, so the level ends on the first frame after the player is free.
                            if ((action = player.data[8]) != 0 && action != 5) {
                                endTimer = 1;
                            } else {
                                setState(60, -1);
                                endLevel();
                            }
                        }
                        // The world is updated and drawn before the HUD module, which is placed
                        // flush with the screen bottom: y is 204 minus its height.
                        updateWorld(elapsed);
                        drawWorld();
                        Graphics graphics = gfx;
                        Sprite hud;
                        int hudY = 204 - (hud = sprites[61]).getModuleHeight(1);
                        hud.drawModule(graphics, 1, 0, hudY, 0);
                        if (tutorialMode && hintTimer > 0) {
                            int[] box;
                            int x = (box = player.animations[0].getBounds())[0] + (box[2] - box[0] >> 1);
                            int y = box[1] + (box[3] - box[1] >> 1) + 12;
                            // Above 8192 the upward hand is drawn and break ends the call; below
                            // it the downward hand is drawn.
                            if (hintTimer > 8192) {
                                drawHandUp(x, y);
                                break;
                            }
                            drawHandDown(x, y);
                        }
                    }
                    return;
                }
            case 51:
                {
                    int phase;
                    if ((phase = statePhase) == 0) {
                        // Level intro entry starts the level's music.
                        playSound(levelMusic, 1, 1);
                        break;
                    }
                    if (phase == 2) {
                        redrawFlags |= 0xb;
                        drawWorld();
                        drawPanel(13, 52, 150, 130);
                        Sprite font;
                        (font = fonts[0]).palette = state >= 50 && state <= 62 ? 0 : 1;
                        font.drawText(gfx, levelName, 88, 72, 3);
                        font.drawText(gfx, stageName, 88, 92, 3);
                        // The tutorial shows text 558 instead of the target score.
                        if (tutorialMode) {
                            font.drawText(gfx, texts[558], 88, 132, 3);
                        } else {
                            font.drawText(gfx, texts[400], 13, 132, 6);
                            font.palette = 0;
                            drawNumber(2, 0, targetScore, 163, 132, 10, 393);
                        }
                        font.palette = 0;
                        font.drawText(gfx, texts[398], 88, 152, 3);
                        // Key 5 starts the stage script when it has steps and is enabled, with the
                        // step set to -1 so the first advance reaches step 0; otherwise play
                        // starts at once.
                        if (keys[5] == 1) {
                            redrawFlags |= 0xb;
                            if (scriptLength > 0 && scriptEnabled) {
                                scriptStep = -1;
                                scriptTimer = 0;
                                scriptAdvance = true;
                                letterboxTop = 0;
                                letterboxBottom = 0;
                                setState(56, -1);
                                break;
                            }
                            setState(50, -1);
                        }
                    }
                    return;
                }
            case 52:
                {
                    int phase = statePhase;
                    int earned = score;
                    int goal = targetScore;
                    // Stars are score / target in 12-bit fixed point, times 5, minus 2, then
                    // clamped to 0..5: score 600 of 600 gives 5 - 2 = 3 stars, 900 gives 7 - 2 =
                    // 5, and 300 gives 0.
                    int stars = ((earned << 12) / goal) * 5 >> 12;
                    stars -= 2;
                    if (stars < 0) {
                        stars = 0;
                    }
                    if (stars > 5) {
                        stars = 5;
                    }
                    byte rating = (byte) stars;
                    // Entry puts the failure choice on retry, starts the reveal at step 0, saves a
                    // record and plays a sound.
                    if (phase == 0) {
                        if (score < targetScore) {
                            cursor = 0;
                        }
                        resultStep = 0;
                        resultTimer = 4096;
                        saveRecord(1);
                        playSound(-1, 0, 1);
                        // Only a better rating replaces the stored best.
                        if (rating > stageStars[levelIndex][stageIndex]) {
                            stageStars[levelIndex][stageIndex] = rating;
                        }
                        resultStars = -1;
                        break;
                    }
                    if (phase == 2) {
                        redrawFlags |= 0xb;
                        drawWorld();
                        int top;
                        // The lines are placed downward from the panel top in 15- and 22-pixel
                        // steps, each drawn only once the reveal reaches its step.
                        int y = top = centerPanel(124, false);
                        drawPanel(12, top, 152, 124);
                        Sprite font;
                        (font = fonts[0]).palette = 0;
                        // The result lines appear one after another.
                        if (resultStep >= 0) {
                            font.drawText(gfx, levelName, 88, y, 3);
                        }
                        y += 15;
                        if (resultStep >= 1) {
                            font.drawText(gfx, stageName, 88, y, 3);
                        }
                        y += 15;
                        if (resultStep >= 2) {
                            font.drawText(gfx, texts[400], 15, y, 6);
                            drawNumber(2, 0, targetScore, 161, y, 10, 393);
                        }
                        y += 15;
                        if (resultStep >= 3) {
                            font.drawText(gfx, texts[420], 15, y, 6);
                            int shown = score;
                            // During step 3 the score counts up: with 600 points and 1024 of 4096
                            // left, 600 × 3072 / 4096 = 450 is shown.
                            if (resultStep == 3) {
                                shown = shown * (4096 - resultTimer) / 4096;
                            }
                            drawNumber(2, 0, shown, 161, y, 10, 393);
                        }
                        y += 22;
                        if (resultStep >= 4) {
                            drawLabel(score >= targetScore ? 401 : 421, 88, y, 3);
                        }
                        y += 22;
                        if (resultStep >= 5) {
                            font.drawText(gfx, texts[419], 15, y, 6);
                            font.drawText(gfx, texts[604 + rating], 161, y, 10);
                        }
                        y += 15;
                        if (resultStep >= 6) {
                            Sprite starSprite;
                            int starWidth = (starSprite = sprites[26]).getModuleWidth(2) + 2;
                            int starHeight = starSprite.getModuleHeight(2);
                            int star = 0;
                            int filled = rating;
                            if (resultStep == 6) {
                                // During step 6 one star fills per 2867 of time: with 3 stars the
                                // timer starts at 8601, and at 5000 left 3 - 1 = 2 stars are
                                // filled.
                                filled -= resultTimer / 2867;
                            }
                            if (filled != resultStars) {
                                resultStars = filled;
                            }
                            // Centres five stars, each module width plus 2 pixels wide, minus the
                            // last gap.
                            int x = 88 - (starWidth * 5 - 2) / 2;
                            for (; star < filled; star++) {
                                // While its time slot is running, the newest star alternates
                                // between modules 1 and 2 every 1433.
                                if (star == filled - 1 && resultStep == 6) {
                                    if (resultTimer % 2867 > 1433) {
                                        sprites[26].drawModule(gfx, 1, x, y - starHeight / 2, 0);
                                    } else {
                                        sprites[26].drawModule(gfx, 2, x, y - starHeight / 2, 0);
                                    }
                                } else {
                                    sprites[26].drawModule(gfx, 2, x, y - starHeight / 2, 0);
                                }
                                x += starWidth;
                            }
                            for (; star < 5; star++) {
                                sprites[26].drawModule(gfx, 0, x, y - starHeight / 2, 0);
                                x += starWidth;
                            }
                        }
                        y += 15;
                        if (resultStep >= 7) {
                            // On a pass, confirming goes to the stage summary (62) for stage type
                            // 22, otherwise to the next stage.
                            if (score >= targetScore) {
                                font.drawText(gfx, texts[399], 88, y, 3);
                                if (keys[5] == 1) {
                                    if (stageType == 22) {
                                        setState(62, -1);
                                    } else {
                                        nextStage();
                                    }
                                }
                            } else {
                                font.palette = cursor == 0 ? 0 : 2;
                                drawArrow(15, y, 2);
                                font.drawText(gfx, texts[402], 25, y + 2, 6);
                                font.palette = cursor == 1 ? 0 : 2;
                                drawArrow(161, y, 3);
                                font.drawText(gfx, texts[403], 146, y + 2, 10);
                                drawSoftKey(3, true);
                                font.palette = 0;
                                if (keys[3] == 1 || keys[4] == 1) {
                                    // On a fail, keys 3 and 4 toggle between retry (0) and leaving
                                    // to the menus (1).
                                    cursor = cursor + 1 & 1;
                                }
                                if (keys[5] == 1 || keys[13] == 1) {
                                    // Retry restarts and resets the level and shows the intro
                                    // again; leaving unloads through state 10 to the main menu.
                                    if (cursor == 0) {
                                        restartLevel();
                                        resetLevel();
                                        setState(51, -1);
                                    } else if (cursor == 1) {
                                        setState(10, 11);
                                    }
                                }
                            }
                        }
                        // The step advances when its timer runs out or key 5 skips it, up to step
                        // 7; that check runs after the step-7 input, so the press that reveals
                        // step 7 does not also choose there.
                        if (resultTimer > 0 && ((resultTimer -= frameDelta) <= 0 || keys[5] == 1) && resultStep < 7) {
                            // The star step gets 2867 per star, or 1433 with no stars; every other
                            // step gets 4096.
                            if (++resultStep == 6) {
                                if (rating > 0) {
                                    playSound(-1, 0, 1);
                                    resultTimer = 2867 * rating;
                                } else {
                                    resultTimer = 1433;
                                }
                            } else {
                                resultTimer = 4096;
                            }
                            // Step 4, the pass or fail label, plays sound 11.
                            if (resultStep == 4) {
                                playSound(11, 0, 1);
                            }
                        }
                    }
                    return;
                }
            case 53:
                {
                    int phase;
                    if ((phase = statePhase) == 0) {
                        // Pause entry selects the pause rows, pauses sounds and asks for a full
                        // repaint.
                        menuItemCount = (menuItems = pauseMenu).length;
                        cursor = 0;
                        pauseSounds();
                        redraw = true;
                        break;
                    }
                    if (phase == 2) {
                        Sprite font = fonts[0];
                        int action = -1;
                        // A full repaint draws the paused world once and then asks for the option
                        // panel.
                        if (redraw) {
                            redrawFlags |= 0xb;
                            drawPauseBackground();
                            redraw = false;
                            listRedraw = true;
                        }
                        if (keys[5] == 1 || keys[13] == 1) {
                            action = menuItems[cursor][1];
                            redraw = true;
                        }
                        if (action >= 0) {
                            // The sound toggle plays its confirm sound after toggling rather than
                            // before.
                            if (action != 5) {
                                playSound(2, 0, 1);
                            }
                            switch (action) {
                                case 0:
                                    redrawFlags |= 0xb;
                                    // Resume returns to returnState; the next three actions go
                                    // through the confirmation screen (59) with the chosen action
                                    // code.
                                    resumeLevel(1);
                                    setState(returnState, -1);
                                    break;
                                case 1:
                                    confirmAction = 1;
                                    setState(59, -1);
                                    break;
                                case 2:
                                    confirmAction = 2;
                                    setState(59, -1);
                                    break;
                                case 3:
                                    confirmAction = 3;
                                    setState(59, -1);
                                    break;
                                case 4:
                                    toggleAudio(1);
                                    break;
                                case 5:
                                    toggleAudio(0);
                                    playSound(2, 0, 1);
                                    break;
                                case 6:
                                    setState(61, -1);
                                    break;
                                default:
                                    break;
                            }
                        }
                        if (keys[2] == 1) {
                            playSound(1, 0, 1);
                            // The cursor wraps over the pause rows.
                            cursor = (cursor + 1) % menuItemCount;
                            listRedraw = true;
                        }
                        if (keys[1] == 1) {
                            playSound(1, 0, 1);
                            if (--cursor < 0) {
                                cursor += menuItemCount;
                            }
                            listRedraw = true;
                        }
                        if (listRedraw) {
                            font.palette = 0;
                            int lineHeight;
                            // Centres the panel: seven rows at line height 22 give a list 144
                            // high, starting at (204 - 144) >> 1 = 30.
                            int listHeight = (lineHeight = font.fontMetrics[2] + 10) * menuItemCount - 10;
                            int y = 204 - listHeight >> 1;
                            drawPanel(13, y + 8, 150, listHeight + 10 - 1);
                            drawSoftKey(3, true);
                            for (int i = 0; i < menuItems.length; i++) {
                                int textId;
                                // The sound and music rows show texts 410/411 and 408/409 from the
                                // audio settings instead of their stored text id.
                                if (menuItems[i][1] == 5) {
                                    if (audioSettings[0]) {
                                        textId = 411;
                                    } else {
                                        textId = 410;
                                    }
                                } else if (menuItems[i][1] == 4) {
                                    if (audioSettings[1]) {
                                        textId = 409;
                                    } else {
                                        textId = 408;
                                    }
                                } else {
                                    textId = menuItems[i][0];
                                }
                                font.palette = i == cursor ? 0 : state >= 50 && state <= 62 ? 0 : 1;
                                font.drawText(gfx, texts[textId], 88, y + 10, 3);
                                if (i == cursor) {
                                    drawArrow(88 - (Sprite.textWidth >> 1) - 10, y - 2 + 10 + 1, 3);
                                    drawArrow(88 + (Sprite.textWidth >> 1) + 10, y - 2 + 10 + 1, 2);
                                }
                                y += lineHeight;
                            }
                            listRedraw = false;
                        }
                    }
                    return;
                }
            case 54:
                if (statePhase == 0) {
                    // The fade lasts 2048 (half a unit) and then finishState is called; the world
                    // is drawn on every frame of it.
                    fadeTimer = 2048;
                    return;
                }
                if (statePhase == 2) {
                    if ((fadeTimer -= frameDelta) < 0) {
                        fadeTimer = 0;
                        finishState();
                    }
                    redrawFlags |= 0xb;
                    drawWorld();
                    return;
                }
                break;
            case 55:
                // Starting a stage unloads menus through state 8 with 9 as the next state, which
                // loads the level sprites and then opens the intro (51).
                setState(8, 9);
                return;
            case 56:
                {
                    int phase;
                    // Plays the stage's script: four ints per step (command, target, two arguments).
                    if ((phase = statePhase) == 2) {
                        int command = -1;
                        int softKey = -1;
                        if (scriptAdvance) {
                            // Each advance moves one step on and runs its setup; past the last
                            // step the bars are removed and play starts.
                            if (++scriptStep < scriptLength) {
                                command = script[scriptStep << 2];
                                int target = script[(scriptStep << 2) + 1];
                                if (command == 0) {
                                    Animation focus = null;
                                    int duration = script[(scriptStep << 2) + 3];
                                    // Speech targets: 0 the player, 1 the first worker, 2 the
                                    // visitor, 3 the bonus, 4 the first ambient entity using
                                    // sprite 67; a missing target falls back to the player.
                                    switch (target) {
                                        case 0:
                                            focus = player.animations[0];
                                            break;
                                        case 1:
                                            focus = workers[0].animations[0];
                                            break;
                                        case 2:
                                            if (visitor != null) {
                                                focus = visitor.animations[0];
                                            }
                                            break;
                                        case 3:
                                            if (bonusEntity != null) {
                                                focus = bonusEntity.animations[0];
                                            }
                                            break;
                                        case 4:
                                            // With no ambient entity on sprite 67, focus is left
                                            // on the last ambient entity checked.
                                            for (int i = 0; i < ambientEntities.length && (focus = ambientEntities[i].animations[0]).sprite != sprites[67]; i++) {}
                                            break;
                                        default:
                                            break;
                                    }
                                    if (focus == null) {
                                        focus = player.animations[0];
                                    }
                                    scriptFocus = focus;
                                    // The duration argument counts half units: (duration × 500 <<
                                    // 12) / 1000 turns 4 into 8192.
                                    scriptTimer = (duration * 500 << 12) / 1000;
                                } else if (command == 2) {
                                    int textId = script[(scriptStep << 2) + 2];
                                    // Dialog steps last 34816 (8.5 units) and also show bubble
                                    // text from argument 2 at the player.
                                    scriptTimer = 34816;
                                    dialogTextId = 430;
                                    dialogLine = 0;
                                    showBubble(textId, player.animations[0]);
                                } else if (command == 4) {
                                    scriptTimer = 2048;
                                } else if (command == 5) {
                                    scriptTimer = 2048;
                                }
                            } else {
                                letterboxTop = 0;
                                letterboxBottom = 0;
                                setState(50, -1);
                                hintIndex = -1;
                            }
                            scriptAdvance = false;
                        } else {
                            // Without an advance, the command of the current step is read again.
                            command = script[scriptStep << 2];
                        }
                        // Dialog step: once its timer runs out the world runs and the player moves
                        // freely; key 13 skips the rest of the script.
                        if (command == 2) {
                            if (scriptTimer > 0) {
                                scriptTimer -= frameDelta;
                            }
                            if (scriptTimer <= 0) {
                                player.update(frameDelta, false);
                                player.finishMove();
                                // A selection stays only on tiles of type 5; any other is cleared.
                                if (Entity.selectionIndex >= 0 && tileTypes[Entity.selectionIndex] != 5) {
                                    Entity.selectionIndex = -1;
                                    Entity.selectionType = -1;
                                }
                                updateWorld(frameDelta);
                            }
                            // Setting the step to scriptLength ends the script on the next frame's
                            // advance.
                            if (keys[13] == 1) {
                                scriptStep = scriptLength;
                                scriptAdvance = true;
                                command = -1;
                            }
                            softKey = 9;
                        } else if (command == 0) {
                            // A speech step ends when its time is up or on key 5 or 13; key 13
                            // also skips the remaining steps.
                            if ((scriptTimer -= frameDelta) <= 0 || keys[5] == 1 || keys[13] == 1) {
                                scriptAdvance = true;
                                if (keys[13] == 1) {
                                    scriptStep = scriptLength;
                                    command = -1;
                                }
                                // In the tutorial, from step 1 on, the first customer is spawned
                                // once while slot entry 0 is empty, and the slots are updated at
                                // once.
                                if (tutorialMode && scriptStep >= 1 && slotContents[0] == -1) {
                                    spawnCustomer(0, true);
                                    for (int i = 0; i < 10; i++) {
                                        slots[i].updateTimer(0);
                                    }
                                }
                            }
                            softKey = 7;
                        } else if (command == 4) {
                            if ((scriptTimer -= frameDelta) <= 0) {
                                scriptTimer = 0;
                                scriptAdvance = true;
                            }
                            // Bars grow as the timer falls from 2048 to 0: at 1024 left the
                            // progress is 2048 and the bars are 31 × 2048 >> 12 = 15 pixels high.
                            int progress = 4096 - (scriptTimer << 12) / 2048;
                            letterboxTop = 31 * progress >> 12;
                            letterboxBottom = 31 * progress >> 12;
                        } else if (command == 5) {
                            if ((scriptTimer -= frameDelta) <= 0) {
                                scriptAdvance = true;
                                scriptTimer = 0;
                            }
                            // The opposite of command 4: the bars shrink from 31 pixels to 0 as
                            // the timer runs out.
                            int progress = (scriptTimer << 12) / 2048;
                            letterboxTop = 31 * progress >> 12;
                            letterboxBottom = 31 * progress >> 12;
                        } else if (command == 3) {
                            // Walk step: the player moves 49920 × frameDelta >> 12 per frame,
                            // 49920 at a frameDelta of 4096.
                            int speed = 49920 * frameDelta >> 12;
                            // Arguments are eighths of a unit: 80 becomes 80 × 4096 / 8 = 40960.
                            int targetX = (script[(scriptStep << 2) + 2] << 12) / 8;
                            int targetY = (script[(scriptStep << 2) + 3] << 12) / 8;
                            int dx = targetX - player.x;
                            int dy = targetY - player.y;
                            int distance;
                            // Within one step of the target the player snaps onto it and the step
                            // ends, so it never overshoots.
                            if ((distance = sqrt((dx * dx >> 12) + (dy * dy >> 12))) <= speed) {
                                player.x = targetX;
                                player.y = targetY;
                                scriptAdvance = true;
                                Entity.moveSpeed = 0;
                            } else {
                                // The direction is scaled to 4096 by the distance; moveDirX,
                                // moveDirY and moveSpeed are published on Entity for this walk.
                                int dirX = (dx << 12) / distance;
                                int dirY = (dy << 12) / distance;
                                player.x += dirX * speed >> 12;
                                player.y += dirY * speed >> 12;
                                Entity.moveDirX = dirX;
                                Entity.moveDirY = dirY;
                                Entity.moveSpeed = speed;
                            }
                            player.animate(frameDelta);
                        } else if (command == 1 && (scriptTimer -= frameDelta) <= 0) {
                            scriptAdvance = true;
                        }
                        redrawFlags |= 0xb;
                        drawWorld();
                        gfx.setColor(0);
                        // The bars are drawn over the world in black.
                        if (letterboxTop > 0) {
                            gfx.fillRect(0, 0, 176, letterboxTop);
                        }
                        if (letterboxBottom > 0) {
                            gfx.fillRect(0, 204 - letterboxBottom, 176, letterboxBottom);
                        }
                        if (command == 0) {
                            int[] box;
                            // Speech is drawn from the top centre of the focus animation's bounds.
                            int x = (box = scriptFocus.getBounds())[0] + (box[2] - box[0] >> 1);
                            int y = box[1];
                            drawSpeech(texts[script[(scriptStep << 2) + 2]], x, y, false, true);
                        } else if (command == 2) {
                            // Timer at or below 0: the step is interactive and key 5 interacts
                            // with the current selection.
                            if (scriptTimer <= 0) {
                                hintIndex = -1;
                                if (keys[5] == 1 && Entity.selectionIndex >= 0) {
                                    player.interact(Entity.selectionIndex);
                                }
                            } else if (scriptTimer < 16384) {
                                if (keys[5] == 1 || keys[5] == 1) {
                                    scriptTimer = 0;
                                }
                                drawDialog(88);
                            } else if (scriptTimer < 18432) {
                                if (keys[5] == 1 || keys[5] == 1) {
                                    scriptTimer = 0;
                                }
                                // Between 18432 and 16384 the dialog slides in: at 18432 it is at
                                // 163 × 0 - 75 = -75, at 16384 at 163 - 75 = 88.
                                drawDialog((163 * (4096 - (scriptTimer - 16384 << 12) / 2048) >> 12) - 75);
                                hintIndex = -1;
                            } else if (keys[5] == 1 || keys[5] == 1) {
                                scriptTimer = 18432;
                            }
                        }
                        if (softKey >= 0) {
                            drawSoftKey(softKey, true);
                        }
                    }
                    return;
                }
            case 57:
                {
                    int phase;
                    if ((phase = statePhase) == 2) {
                        // Ending the tutorial gives its stage 5 stars, moves to the next stage and
                        // unloads the level to the map.
                        stageStars[levelIndex][stageIndex] = 5;
                        stageIndex++;
                        setState(10, 13);
                    }
                    return;
                }
            case 58:
                {
                    int phase;
                    if ((phase = statePhase) == 2) {
                        // dialogTimer is 4 at the start of each slide and falls by frameDelta, so
                        // each slide usually ends on its next frame.
                        if ((dialogTimer -= frameDelta) < 0) {
                            dialogTimer = 0;
                        }
                        redrawFlags |= 0xb;
                        drawWorld();
                        switch (dialogPhase) {
                            case 1:
                                {
                                    // Slide-in: at a timer of 4 the dialog is at 0 - 150 = -150,
                                    // at 0 at 238 - 150 = 88.
                                    drawDialog(((4096 - (dialogTimer << 12) / 4) * 238 >> 12) - 150);
                                    if (dialogTimer <= 0) {
                                        dialogPhase = 2;
                                        dialogTimer = 4;
                                        break stateSwitch;
                                    }
                                    break;
                                }
                            case 2:
                                // Confirm shows the next line; after the last line it starts the
                                // slide-out once the timer has run out.
                                if (keys[5] == 1 || keys[13] == 1) {
                                    if (dialogLine < dialogLineCount - 1) {
                                        dialogLine++;
                                    } else if (dialogTimer <= 0) {
                                        dialogPhase = 3;
                                        dialogTimer = 4;
                                    }
                                }
                                drawDialog(88);
                                drawSoftKey(8, true);
                                break stateSwitch;
                            case 3:
                                {
                                    // Slide-out: at a timer of 4 the dialog is at 326 - 238 = 88,
                                    // at 0 at 326.
                                    drawDialog(326 - ((dialogTimer << 12) / 4 * 238 >> 12));
                                    if (dialogTimer <= 0) {
                                        // After a tutorial dialog the tutorial is scored: a score
                                        // above 10 ends it (57), otherwise play resumes.
                                        if (tutorialMode) {
                                            scoreTutorial();
                                            if (tutorialScore > 10) {
                                                setState(57, -1);
                                                break stateSwitch;
                                            }
                                            setState(50, -1);
                                            break stateSwitch;
                                        }
                                        setState(50, -1);
                                    }
                                    break;
                                }
                            default:
                                break;
                        }
                    }
                    return;
                }
            case 59:
                {
                    int phase;
                    if ((phase = statePhase) == 0) {
                        cursor = 0;
                        redraw = true;
                        break;
                    }
                    if (phase == 2) {
                        if (redraw) {
                            clip(gfx, 0, 0, 176, 204);
                            redrawFlags |= 0xb;
                            drawWorld();
                        }
                        if (redraw) {
                            // resetMenuCursor makes each repaint put the cursor back on the first
                            // answer.
                            if (resetMenuCursor) {
                                cursor = 0;
                            }
                            int questionId = -1;
                            switch (confirmAction) {
                                case 1:
                                    questionId = 610;
                                    break;
                                case 2:
                                    questionId = 611;
                                    break;
                                case 3:
                                    questionId = 612;
                                    break;
                                default:
                                    break;
                            }
                            Sprite font;
                            short lineHeight = (font = fonts[0]).fontMetrics[2];
                            int questionHeight;
                            int panelHeight;
                            int top;
                            // Panel height is the question box plus 20, one and a half lines and
                            // 10: a 34-pixel question with 12-pixel lines gives 34 + 20 + 12 + 6 +
                            // 10 = 82.
                            int arrowY = top = centerPanel(panelHeight = (questionHeight = font.measureTextBox(texts[questionId], 146)) + 20 + lineHeight + (lineHeight >> 1) + 10, false);
                            int arrowOffset = 0;
                            drawPanel(15, top, 146, panelHeight);
                            font.palette = 0;
                            font.drawTextBox(gfx, texts[questionId], 88, top, 146, 17);
                            // The first answer sits 20 pixels below the question, the second one
                            // line plus 10 further down.
                            int yesY = top + (questionHeight + 20);
                            font.palette = cursor == 0 ? 0 : state >= 50 && state <= 62 ? 0 : 1;
                            font.drawText(gfx, texts[425], 88, yesY, 3);
                            if (cursor == 0) {
                                arrowY = yesY;
                                arrowOffset = Sprite.textWidth >> 1;
                            }
                            int noY = yesY + (lineHeight + 10);
                            font.palette = cursor == 1 ? 0 : state >= 50 && state <= 62 ? 0 : 1;
                            font.drawText(gfx, texts[424], 88, noY, 3);
                            if (cursor == 1) {
                                arrowY = noY;
                                arrowOffset = Sprite.textWidth >> 1;
                            }
                            drawArrow(88 - arrowOffset - 10, arrowY - 2, 3);
                            drawArrow(88 + arrowOffset + 10, arrowY - 2, 2);
                            drawSoftKey(5, true);
                            redraw = false;
                        }
                        if (keys[1] == 1 || keys[2] == 1) {
                            playSound(1, 0, 1);
                            if (cursor == 0) {
                                cursor = 1;
                            } else {
                                cursor = 0;
                            }
                            redraw = true;
                        }
                        if (keys[13] == 1 || keys[5] == 1) {
                            playSound(2, 0, 1);
                            // The first answer returns to the pause menu; the second carries out
                            // the chosen action.
                            if (cursor == 0) {
                                setState(53, -1);
                                break;
                            }
                            // Action 1 restarts the level at its intro, 2 unloads to the main
                            // menu, and 3 moves to state 0.
                            switch (confirmAction) {
                                case 1:
                                    restartLevel();
                                    resetLevel();
                                    setState(51, -1);
                                    break stateSwitch;
                                case 2:
                                    setState(10, 11);
                                    break stateSwitch;
                                case 3:
                                    setState(0, -1);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    return;
                }
            case 60:
                {
                    int phase;
                    if ((phase = statePhase) == 0) {
                        // Level end waits 16384 (4 units) after the player's end animation: 26
                        // when the target was met, 27 otherwise.
                        endTimer = 16384;
                        int animation;
                        if (score >= targetScore) {
                            playSound(9, 1, 1);
                            animation = 26;
                        } else {
                            playSound(10, 1, 1);
                            animation = 27;
                        }
                        player.animations[0].play(animation, 1, -1);
                        Entity.selectionIndex = -1;
                        Entity.selectionType = -1;
                        // The viewport uses the same arguments as state 34's full-screen call,
                        // except that the top starts at row 31.
                        setViewport(0, 176, 31, 204);
                        break;
                    }
                    if (phase == 2) {
                        redrawFlags |= 0xb;
                        Animation anim;
                        // The timer only runs once the end animation has finished.
                        if ((anim = player.animations[0]).finished) {
                            endTimer -= frameDelta;
                        } else {
                            anim.update(frameDelta);
                        }
                        // The fade and then the results (52) follow when the wait is over, or at
                        // once on key 5.
                        if (anim.finished && endTimer <= 0 || keys[5] == 1 || keys[5] == 1) {
                            setState(54, 52);
                        }
                        drawWorld();
                        // Particles are updated and drawn only after a pass.
                        if (score >= targetScore) {
                            updateParticles(frameDelta);
                            drawParticles();
                        }
                    }
                    return;
                }
            case 61:
                {
                    int phase;
                    if ((phase = statePhase) == 0) {
                        redraw = true;
                        break;
                    }
                    if (phase == 2) {
                        // The controls help is drawn once over the world; back returns to the
                        // pause menu.
                        if (redraw) {
                            Sprite font;
                            (font = fonts[0]).palette = 0;
                            redrawFlags |= 0xb;
                            drawWorld();
                            font.drawText(gfx, texts[412], 88, 18, 3);
                            drawPanel(13, 32, 150, 167);
                            Sprite preview;
                            (preview = sprites[previewSprite]).getFrameBounds(bounds, 0, 0, 0, 0);
                            preview.drawFrame(gfx, 0, 88, 88 + (bounds[3] - bounds[1] >> 1), 0);
                            drawHandUp(88, 88);
                            drawHandDown(88, 88);
                            sprites[27].drawFrame(gfx, 71, 88, 163, 0);
                            font.drawText(gfx, texts[413], 88, 178, 17);
                            drawSoftKey(6, false);
                            redraw = false;
                        }
                        if (keys[14] == 1) {
                            setState(53, -1);
                        }
                    }
                    return;
                }
            case 62:
                {
                    int phase;
                    if ((phase = statePhase) == 2) {
                        // The summary counts the stage as unfinished with fewer than 5 served
                        // visits.
                        boolean unfinished = servedVisitors < 5;
                        int top = centerPanel(124, false);
                        Sprite font = fonts[0];
                        int y = top;
                        redrawFlags |= 0xb;
                        drawWorld();
                        drawPanel(15, top, 146, 124);
                        y += 15;
                        font.drawText(gfx, levelName, 88, y, 3);
                        y += 15;
                        font.drawText(gfx, stageName, 88, y, 3);
                        y += 22;
                        // Unfinished and finished stages show different labels (415 or 417) and
                        // texts (416 or 418).
                        drawLabel(unfinished ? 415 : 417, 88, y, 3);
                        y += 22;
                        font.drawTextBox(gfx, texts[unfinished ? 416 : 418], 88, y, 136, 17);
                        font.drawText(gfx, texts[399], 88, top + 124 - 15, 3);
                        // Key 5 moves on to the next stage.
                        if (keys[5] == 1) {
                            nextStage();
                        }
                    }
                    return;
                }
            default:
                break;
        }
    }
}
