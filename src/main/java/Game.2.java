/*
 * Loads a level from a sequential byte stream into static tables and object pools, then derives
 * bounds and neighbour links from them. loadLevel reads a header entry (physics values, a timer,
 * enemy hit points and the path for the current difficulty). loadActors reads a second entry
 * holding flags, cells, actor templates, objects, buttons, items, decorations and shapes. Both
 * call seekEntry and then read fields strictly in order, skipping exactly the bytes of the records
 * they drop, so changing one record's layout shifts every later read. buildItemBounds,
 * buildTrapBounds, applyLayout and linkNeighbours read what loadActors built and index sprites2,
 * and linkNeighbours reads stats[6], which applyLayout sets for actor-derived units.
 */
import javax.microedition.lcdui.Canvas;

public final class Game extends Canvas implements Runnable {
    static int currentRegion;
    static int frameCounter;
    static Unit selectedUnit;
    private static int cameraX2;
    private static int cursorFrame;
    /**
     * One row per cell from loadActors: x, y, width and height, each converted with (v << 12) / 8,
     * so a raw 16 becomes 8192.
     */
    private static int[][] gridCells;
    static int bulletCount;

    // Level data tables
    static int[] tileIds;
    /**
     * Four ints per rectangle: x and y converted to fixed point, then two raw values. The level's
     * own layers come first, then every placed shape.
     */
    static int[] levelTable;
    static int viewX;
    static int viewY;
    static int viewWidth;
    static int viewHeight;
    static int[][] cellMap;
    /**
     * Object type per active object, indexed by slot; cellInfo, cellScreenPos and cellData2 use
     * the same slot index.
     */
    static byte[] bytes;
    static int[][] cellInfo;
    static int[][] cellScreenPos;
    /**
     * Per-slot payload whose layout depends on the type in bytes; types 7 and 8 and unknown types
     * leave it null.
     */
    static int[][] cellData2;
    private static int[] bufferX;
    private static int[] bufferY;
    private static int[] bufferZ;
    /**
     * Count read by loadLevel and clamped to at most 2; loadActors sizes bounds with it.
     */
    static int cursorX2;
    /**
     * Fixed point with 12 fractional bits, set by loadLevel and raised by 4 whole units when
     * worldIndex is above 2; friction is built the same way.
     */
    private static int gravity;
    private static int friction;
    /**
     * Enemy count from the level header; enemyHp and enemyAlive both have this length.
     */
    static int cursorY;
    private static int[] enemyHp;
    private static boolean[] enemyAlive;
    static Unit[] enemies;
    static Unit[] units;
    static int[] bounds;
    static int bonusTimer;
    private static Unit[] buttons;
    private static Unit[] decorations;
    private static int[] buttonXs;
    private static int[] buttonYs;
    private static int[] buttonWs;
    private static int[] buttonHs;
    private static int[][] buttonTable;
    static Unit[] coins;
    static Unit[] allies;
    static Unit[] cellGrid;
    private static int[] colorTable;
    private static int[][] colorMatrix;
    private static int[] overlayIndex;
    private static int[][] overlayBounds;
    private static Unit[] decoys;
    /**
     * One unit per actor point across all type-0 objects; each actor's actor[30] gives its first
     * index here.
     */
    static Unit[] bases;
    /**
     * Sum of all cell widths, while effectCount holds the largest cell height; both are converted
     * like cell coordinates after the loop.
     */
    private static int effectTimer;
    private static int effectCount;
    /**
     * Number of buttons entries built from type-0 actor objects. They sit at the front of buttons,
     * and applyLayout treats only these entries as actors.
     */
    private static int initialActorCount;
    static int flagMask;
    static int[] flashColors;
    private static int pathLength;
    /**
     * Four ints per step, two bytes then two shorts, from the path block chosen for the current
     * difficulty.
     */
    private static int[] pathSteps;
    private static Unit boss;
    static Unit activeCard;
    static int[] bounds2;
    static Sprite[] sprites2;
    private static int difficulty;
    static int worldIndex;

    /**
     * Reads count layers, each a byte count followed by that many rectangles of four signed
     * shorts, storing four ints per rectangle. offsets[i] gets the running rectangle total before
     * layer i and offsets[count] gets the grand total, so layer i spans offsets[i] up to offsets[i
     * + 1]. For example, layers of 2 and 3 rects give offsets {0, 2, 5}. offsets needs count + 1
     * entries, and rects needs four entries per rectangle.
     */
    private static void loadLayers(int count, int[] offsets, int[] rects) {
        int total = 0;

        for (int index = 0; index < count; ++index) {
            offsets[index] = total;
            int rectCount = readByte();

            for (int r = 0; r < rectCount; ++r) {
                // Positions are divided by 8 into 12-bit fixed point: a raw 24 gives 24 * 4096 / 8
                // = 12288. The two size values stay raw.
                rects[total << 2] = (readSignedShort() << 12) / 8;
                rects[(total << 2) + 1] = (readSignedShort() << 12) / 8;
                rects[(total << 2) + 2] = readSignedShort();
                rects[(total << 2) + 3] = readSignedShort();
                ++total;
            }
        }

        offsets[count] = total;
    }

    /**
     * Reads header entry index and returns its first byte. It also sets the clamped count,
     * gravity, friction, timers, enemy hit points and the path for the current difficulty.
     */
    private static int loadLevel(int index) {
        int unusedCount = 0;
        seekEntry(index);
        int result = readByte();
        // Values above 2 are cut to 2, since bounds is later sized by this count.
        if ((cursorX2 = readByte()) > 2) {
            cursorX2 = 2;
        }

        // + binds tighter than <<, so byte b gives (b * 1000 + 4000) << 12, then / 1000, which is
        // (b + 4) * 4096 when worldIndex is above 2. For example, b = 3 gives 28672. Without the
        // bonus the result is b * 4096.
        gravity = (readByte() * 1000 + (worldIndex > 2 ? 4000 : 0) << 12) / 1000;
        friction = (readByte() * 1000 + (worldIndex > 2 ? 4000 : 0) << 12) / 1000;
        cameraX2 = readShort();
        // Raw value over 1000 in 12-bit fixed point: 2500 gives 2500 * 4096 / 1000 = 10240, which
        // is 2.5.
        bonusTimer = (readShort() << 12) / 1000;
        enemyHp = new int[cursorY = readByte()];
        enemyAlive = new boolean[cursorY];

        for (int enemy = 0; enemy < cursorY; ++enemy) {
            enemyHp[enemy] = readByte();
        }

        int pathCount = readByte();
        pathLength = 0;

        // Each path block starts with a mode byte and a step count. Only blocks whose mode is -1
        // or equals difficulty are kept, and if several match, the last one read sets pathLength
        // and pathSteps.
        for (int path = 0; path < pathCount; ++path) {
            byte mode = (byte)readByte();
            int steps = readByte();
            // The cast lets a stored 0xFF compare as the wildcard -1.
            if (mode != -1 && mode != difficulty) {
                // Skips six bytes per step so the stream stays aligned with the next block.
                skipBytes(steps * 6);
            } else {
                pathLength = steps;
                // A matching block with zero steps sets pathLength to 0 but leaves pathSteps as it
                // was.
                if (steps > 0) {
                    pathSteps = new int[pathLength << 2];

                    for (int step = 0; step < pathLength; ++step) {
                        pathSteps[step << 2] = readByte();
                        pathSteps[(step << 2) + 1] = readByte();
                        pathSteps[(step << 2) + 2] = readShort();
                        pathSteps[(step << 2) + 3] = readShort();
                    }
                }
            }
        }

        return result;
    }

    /**
     * Reads actor entry index and rebuilds all per-level object tables and pools. flags may be
     * null. A record whose flag byte is 0 or more and below flags.length is kept only when that
     * flag is positive, and every other record is kept. Inactive records are still read or skipped
     * in full so the stream stays aligned, and active objects are packed into consecutive slots.
     */
    private static void loadActors(int index, int[] flags) {
        seekEntry(index);
        int unusedFlag = 0;
        // flagMask starts from a stored short and gains the bit of each listed flag that is set.
        // Type-0 triggers are kept only if their mask shares a bit with it.
        flagMask = readShort();
        int flagCount = readByte();

        for (int flag = 0; flag < flagCount; ++flag) {
            // The bit is read even when flags is null, so the stream keeps its place.
            int bit = readShort();
            if (flags != null && flags.length > flag && flags[flag] > 0) {
                flagMask |= bit;
            }
        }

        cursorFrame = readByte();
        int bufferCount = readByte();
        bufferX = new int[bufferCount];
        bufferY = new int[bufferCount];
        bufferZ = new int[bufferCount];

        for (int buffer = 0; buffer < bufferCount; ++buffer) {
            bufferX[buffer] = (readShort() << 12) / 8;
            bufferY[buffer] = (readShort() << 12) / 8;
            bufferZ[buffer] = readByte();
        }

        int cellCount = readByte();
        gridCells = new int[cellCount][4];
        effectTimer = 0;
        effectCount = 0;
        int unusedX = 0;
        int unusedY = 0;
        int unusedZ = 0;

        for (int cell = 0; cell < cellCount; ++cell) {
            int x = readShort();
            int y = readShort();
            int width = readShort();
            int height = readShort();
            gridCells[cell][0] = (x << 12) / 8;
            gridCells[cell][1] = (y << 12) / 8;
            gridCells[cell][2] = (width << 12) / 8;
            gridCells[cell][3] = (height << 12) / 8;
            // Widths are summed and the tallest height kept in raw units, then converted once
            // after the loop; widths 10 and 6 give 16, then 8192.
            effectTimer += width;
            if (height > effectCount) {
                effectCount = height;
            }
        }

        effectTimer = (effectTimer << 12) / 8;
        effectCount = (effectCount << 12) / 8;
        int coinCount = 0;
        int gridCount = 0;
        int allyCount = 0;
        int templateCount = readByte();
        // Template layout: [0] is the point count, then four groups of four slots at 1, 5, 9 and
        // 13 for the points, then 17 to 19, and a signed shape index at 20. Each group fits at
        // most four points.
        int[][] templates = new int[templateCount][21];

        for (int t = 0; t < templateCount; ++t) {
            int[] template = templates[t];
            int points = readByte();
            template[0] = points;

            for (int p = 0; p < points; ++p) {
                template[1 + p] = readSignedShort();
                template[5 + p] = readSignedShort();
                template[9 + p] = readByte();
                template[13 + p] = (byte)readByte();
            }

            template[17] = readByte();
            template[18] = readByte();
            template[19] = readByte();
            template[20] = (byte)readByte();
        }

        int objectCount = readByte();
        int buttonCount = readByte();
        int itemCount = readByte();
        int decorationCount = readByte();
        // Per placed object: x, y and shape index (or -1)
        int[][] placements = new int[objectCount + decorationCount][3];
        int activeObjects = 0;
        // Flag pass: one flag byte per object, all read before any object body.
        boolean[] objectActive = new boolean[objectCount];

        for (int o = 0; o < objectCount; ++o) {
            byte flag = (byte)readByte();
            boolean active = true;
            if (flag >= 0 && flags != null && flag < flags.length) {
                active = flags[flag] > 0;
            }

            objectActive[o] = active;
            if (active) {
                ++activeObjects;
            }
        }

        // Active-object tables are sized by the flag pass, so slot runs from 0 to activeObjects -
        // 1.
        bytes = new byte[activeObjects];
        cellInfo = new int[activeObjects][4];
        cellScreenPos = new int[activeObjects][2];
        cellData2 = new int[activeObjects][];
        boss = null;
        activeCard = null;
        int actorObjects = 0;
        int actorPoints = 0;
        int slot = 0;

        for (int o = 0; o < objectCount; ++o) {
            // Every object body starts with a type byte and twelve bytes of cell data: four shorts
            // converted into cellInfo and two raw shorts into cellScreenPos, with y shifted by 31.
            byte type = (byte)readByte();
            // -1 marks no shape; types 0, 7 and 8 may overwrite it.
            placements[o][2] = -1;
            if (objectActive[o]) {
                bytes[slot] = type;
                cellInfo[slot][0] = (readShort() << 12) / 8;
                cellInfo[slot][1] = (readShort() << 12) / 8;
                cellInfo[slot][2] = (readShort() << 12) / 8;
                cellInfo[slot][3] = (readShort() << 12) / 8;
                cellScreenPos[slot][0] = readShort();
                cellScreenPos[slot][1] = readShort() + 31;
            } else {
                skipBytes(12);
            }

            switch(type) {
                // Actor body: origin x, origin y and a template index, then a trigger list of one
                // short mask and one byte each, three bytes per trigger.
                case 0: {
                    int x = readShort();
                    int y = readShort();
                    int templateIndex = readByte();
                    if (!objectActive[o]) {
                        int triggerCount = readByte();
                        skipBytes(triggerCount * 3);
                        break;
                    }

                    placements[o][0] = x;
                    placements[o][1] = y;
                    placements[o][2] = templates[templateIndex][20];
                    // Actor layout: [0] point count; 1-4 and 5-8 point x and y shifted to the
                    // origin, with y also shifted by 31; 9-16 copied from the template; 25-26
                    // origin; 27-29 template values; 30 first index into bases; 32 kept trigger
                    // count; 33-36 masks; 37-40 their bytes.
                    int[] actor = new int[41];
                    actor[0] = templates[templateIndex][0];

                    for (int p = 0; p < actor[0]; ++p) {
                        actor[1 + p] = templates[templateIndex][1 + p] + x;
                        actor[5 + p] = templates[templateIndex][5 + p] + y + 31;
                        actor[9 + p] = templates[templateIndex][9 + p];
                        actor[13 + p] = templates[templateIndex][13 + p];
                    }

                    actor[25] = x;
                    actor[26] = y;
                    actor[27] = templates[templateIndex][17];
                    actor[28] = templates[templateIndex][18];
                    actor[29] = templates[templateIndex][19];
                    // Running point total: with actors of 3 and 2 points, the first gets 0, the
                    // second gets 3, and bases ends up with 5 units.
                    actor[30] = actorPoints;
                    int triggerCount = readByte();
                    int kept = 0;

                    for (int trigger = 0; trigger < triggerCount; ++trigger) {
                        int mask = readShort();
                        // Triggers whose mask misses flagMask skip their byte. Kept ones are
                        // packed from slot 33, and at most four fit.
                        if ((mask & flagMask) != 0) {
                            actor[33 + kept] = mask;
                            actor[37 + kept] = readByte();
                            ++kept;
                        } else {
                            skipBytes(1);
                        }
                    }

                    actor[32] = kept;
                    actorPoints += actor[0];
                    cellData2[slot] = actor;
                    requestSprite(cellData2[slot][27], -1);
                    ++actorObjects;
                    break;
                }
                case 1:
                    // Types 1 and 3 store only a running count, which stays below coinCount or
                    // allyCount, the sizes later given to coins and allies.
                    if (objectActive[o]) {
                        int[] data = new int[1];
                        data[0] = coinCount;
                        cellData2[slot] = data;
                        ++coinCount;
                    }
                    break;
                case 2: {
                    // target is a raw object index. Subtracting one for each inactive object
                    // before it gives that object's slot: target 5 with objects 1 and 3 inactive
                    // gives slot 3.
                    int target = readByte();
                    if (objectActive[o]) {
                        int original = target;

                        // Turn the raw object index into an index among active objects
                        for (int k = 0; k < original; ++k) {
                            if (!objectActive[k]) {
                                --target;
                            }
                        }

                        int[] data = new int[2];
                        data[0] = gridCount;
                        data[1] = target;
                        cellData2[slot] = data;
                        ++gridCount;
                    }
                    break;
                }
                case 3:
                    if (objectActive[o]) {
                        int[] data = new int[1];
                        data[0] = allyCount;
                        cellData2[slot] = data;
                        ++allyCount;
                    }
                    break;
                case 4: {
                    // Both bytes are read whatever the flag, then stored signed.
                    byte first = (byte)readByte();
                    byte second = (byte)readByte();
                    if (objectActive[o]) {
                        cellData2[slot] = new int[2];
                        cellData2[slot][0] = first;
                        cellData2[slot][1] = second;
                    }
                    break;
                }
                case 5: {
                    // Same target remapping as type 2, plus an offset converted to fixed point
                    // like the positions.
                    int target = readByte();
                    int dx = readShort();
                    int dy = readShort();
                    if (objectActive[o]) {
                        int original = target;

                        for (int k = 0; k < original; ++k) {
                            if (!objectActive[k]) {
                                --target;
                            }
                        }

                        cellData2[slot] = new int[3];
                        cellData2[slot][0] = target;
                        cellData2[slot][1] = (dx << 12) / 8;
                        cellData2[slot][2] = (dy << 12) / 8;
                    }
                    break;
                }
                case 6:
                    // Five byte values; the first and last are used as sprite indices.
                    if (!objectActive[o]) {
                        skipBytes(5);
                        break;
                    }

                    cellData2[slot] = new int[5];
                    cellData2[slot][0] = readByte();
                    cellData2[slot][1] = readByte();
                    cellData2[slot][2] = readByte();
                    cellData2[slot][3] = readByte();
                    cellData2[slot][4] = readByte();
                    requestSprite(cellData2[slot][0], -1);
                    requestSprite(cellData2[slot][4], -1);
                    break;
                case 7:
                    // Only one boss is built while boss is null. Later type 7 objects keep their
                    // slot, since they were counted active, and their 6 bytes are skipped as an
                    // inactive object's are.
                    if (boss != null || !objectActive[o]) {
                        skipBytes(6);
                        break;
                    }

                    // stats[6] records the boss's slot. Its placement uses origin 0,0, so its
                    // shape is appended unshifted.
                    boss = new Unit(10, 7, 2);
                    boss.stats[1] = readByte();
                    boss.stats[2] = readByte();
                    boss.stats[3] = readByte();
                    boss.stats[4] = readByte();
                    boss.stats[5] = readByte();
                    boss.stats[6] = slot;
                    placements[o][0] = 0;
                    placements[o][1] = 0;
                    placements[o][2] = (byte)readByte();
                    requestSprite(boss.stats[1], -1);
                    break;
                case 8:
                    // Only the first active type 8 builds activeCard. Its nine bytes are three
                    // bytes, two shorts, a shape byte and one more byte.
                    if (activeCard != null || !objectActive[o]) {
                        skipBytes(9);
                        break;
                    }

                    activeCard = new Unit(11, 8, 2);
                    activeCard.stats[0] = readByte();
                    activeCard.stats[1] = readByte();
                    activeCard.stats[2] = readByte();
                    activeCard.stats[5] = readShort();
                    activeCard.stats[6] = readShort() + 31;
                    placements[o][0] = 0;
                    placements[o][1] = 0;
                    placements[o][2] = (byte)readByte();
                    activeCard.stats[3] = slot;
                    activeCard.stats[7] = readByte();
                    requestSprite(activeCard.stats[0], -1);
                    break;
                default:
                    break;
            }

            // slot advances only for active objects, matching the tables sized in the flag pass.
            if (objectActive[o]) {
                ++slot;
            }
        }

        int activeButtons = 0;
        boolean[] buttonActive = new boolean[buttonCount];

        for (int b = 0; b < buttonCount; ++b) {
            byte flag = (byte)readByte();
            boolean active = true;
            if (flag >= 0 && flags != null && flag < flags.length) {
                active = flags[flag] > 0;
            }

            buttonActive[b] = active;
            if (active) {
                ++activeButtons;
            }
        }

        // Actor-derived units come first, one per type-0 slot, then one unit per active button
        // record.
        buttons = new Unit[activeButtons + actorObjects];
        int cell = -1;
        int button = 0;

        // Walks type-0 cells with findNextCellOfType, each search starting one past the last cell
        // found; -1 ends the walk.
        while ((cell = findNextCellOfType(0, cell + 1)) != -1) {
            buttons[button] = new Unit(7, 13, 0);

            for (int k = 0; k < 3; ++k) {
                // -1 marks an empty neighbour link; linkNeighbours fills up to three.
                buttons[button].stats[9 + k] = -1;
            }

            Unit unit = buttons[button];
            int[] actor = cellData2[cell];
            // y gets the +31 shift here because actor[26] keeps the raw origin.
            unit.stats[4] = actor[25];
            unit.stats[5] = actor[26] + 31;
            unit.stats[6] = 0;
            unit.stats[7] = actor[27];
            unit.stats[8] = actor[28];
            unit.stats[12] = actor[29];
            ++button;
        }

        initialActorCount = button;

        // The remaining entries are for buttons and use a different Unit setup; the next loop
        // fills them in order.
        for (int b = button; b < activeButtons + actorObjects; ++b) {
            buttons[b] = new Unit(7, 12, 0);

            for (int k = 0; k < 3; ++k) {
                buttons[b].stats[9 + k] = -1;
            }
        }

        for (int b = 0; b < buttonCount; ++b) {
            if (buttonActive[b]) {
                // button continues from initialActorCount, so active button records fill the tail
                // in file order.
                Unit unit = buttons[button];
                unit.stats[4] = readShort();
                unit.stats[5] = readShort() + 31;
                unit.stats[6] = readShort();
                unit.stats[7] = readByte();
                unit.stats[8] = readByte();
                requestSprite(unit.stats[7], -1);
                ++button;
            } else {
                // Eight bytes per dropped button: three shorts and two bytes, as the active branch
                // reads.
                skipBytes(8);
            }
        }

        int activeItems = 0;
        boolean[] itemActive = new boolean[itemCount];

        for (int i = 0; i < itemCount; ++i) {
            byte flag = (byte)readByte();
            boolean active = true;
            if (flag >= 0 && flags != null && flag < flags.length) {
                active = flags[flag] > 0;
            }

            itemActive[i] = active;
            if (active) {
                ++activeItems;
            }
        }

        // Item positions and two byte values per active item; buttonWs is used as a sprite index.
        buttonXs = new int[activeItems];
        buttonYs = new int[activeItems];
        buttonWs = new int[activeItems];
        buttonHs = new int[activeItems];
        int item = 0;

        for (int i = 0; i < itemCount; ++i) {
            if (itemActive[i]) {
                buttonXs[item] = readShort();
                buttonYs[item] = readShort();
                buttonWs[item] = readByte();
                buttonHs[item] = readByte();
                requestSprite(buttonWs[item], -1);
                ++item;
            } else {
                // Six bytes per dropped item: two shorts and two bytes.
                skipBytes(6);
            }
        }

        int activeDecorations = 0;
        boolean[] decorationActive = new boolean[decorationCount];

        for (int i = 0; i < decorationCount; ++i) {
            byte flag = (byte)readByte();
            boolean active = true;
            if (flag >= 0 && flags != null && flag < flags.length) {
                active = flags[flag] > 0;
            }

            decorationActive[i] = active;
            if (active) {
                ++activeDecorations;
            }
        }

        int decoration = 0;
        decorations = new Unit[activeDecorations];

        for (int i = 0; i < decorationCount; ++i) {
            // Decorations use the placement rows after the objects; each row stays -1 unless its
            // decoration is active.
            placements[objectCount + i][2] = -1;
            if (decorationActive[i]) {
                decorations[decoration] = new Unit(9, 9, 1);
                decorations[decoration].stats[0] = readShort();
                decorations[decoration].stats[1] = readShort() + 31;
                decorations[decoration].stats[2] = readSignedShort();
                decorations[decoration].stats[4] = readByte();
                decorations[decoration].stats[3] = readByte();
                decorations[decoration].stats[5] = (byte)readByte();
                // (b * 1000 << 12) / 1000 is b * 4096, so b ends up in 12-bit fixed point.
                decorations[decoration].stats[6] = (readByte() * 1000 << 12) / 1000;
                placements[objectCount + i][0] = 0;
                placements[objectCount + i][1] = 0;
                placements[objectCount + i][2] = (byte)readByte();
                decorations[decoration].stats[8] = readByte();
                requestSprite(decorations[decoration].stats[4], -1);
                ++decoration;
            } else {
                // Twelve bytes per dropped decoration: three shorts and six bytes.
                skipBytes(12);
            }
        }

        int shapeCount = readByte();
        int[][] shapeOffsets = new int[shapeCount][];
        int[][] shapeRects = new int[shapeCount][];

        // Each shape has a part count and a rectangle count, then its layers; offsets inside a
        // shape start at 0.
        for (int s = 0; s < shapeCount; ++s) {
            int parts = readByte();
            int rectCount = readByte();
            shapeOffsets[s] = new int[parts + 1];
            shapeRects[s] = new int[rectCount << 2];
            loadLayers(parts, shapeOffsets[s], shapeRects[s]);
        }

        // The level's own part and rect counts are read first, then grown by every placed shape,
        // so both tables are allocated once.
        int totalParts = readByte();
        int totalRects;
        int rectIndex = totalRects = readByte();
        int partIndex = totalParts;

        for (int p = 0; p < placements.length; ++p) {
            int shape = placements[p][2];
            if (shape >= 0) {
                totalParts += shapeOffsets[shape].length - 1;
                totalRects += shapeOffsets[shape][shapeOffsets[shape].length - 1];
            }
        }

        tileIds = new int[totalParts + 1];
        levelTable = new int[totalRects << 2];
        // Base layers go first, and tileIds[partIndex] ends as their rect total, which the
        // appended shapes count from. The header rect count must equal this total for rectIndex to
        // start in the right place.
        loadLayers(partIndex, tileIds, levelTable);

        // Append the shapes of placed objects, shifted to their positions
        for (int p = 0; p < placements.length; ++p) {
            int shape = placements[p][2];
            if (shape >= 0) {
                for (int r = 0; r < shapeRects[shape].length; r += 4) {
                    // Shape rectangles shift by the placement origin, converted like other
                    // positions; 0,0 origins leave them unshifted.
                    levelTable[rectIndex << 2] = shapeRects[shape][r] + (placements[p][0] << 12) / 8;
                    levelTable[(rectIndex << 2) + 1] = shapeRects[shape][r + 1] + (placements[p][1] << 12) / 8;
                    levelTable[(rectIndex << 2) + 2] = shapeRects[shape][r + 2];
                    levelTable[(rectIndex << 2) + 3] = shapeRects[shape][r + 3];
                    ++rectIndex;
                }

                for (int q = 1; q < shapeOffsets[shape].length; ++q) {
                    // Rebases shape offsets: a base total of 20 and shape offsets {0, 3, 5} give
                    // tileIds entries of 23 and 25 after it.
                    tileIds[partIndex + q] = tileIds[partIndex] + shapeOffsets[shape][q];
                }

                partIndex += shapeOffsets[shape].length - 1;
            }
        }

        bases = new Unit[actorPoints];

        for (int k = 0; k < actorPoints; ++k) {
            bases[k] = new Unit(3, 5, 1);
        }

        units = new Unit[10];

        for (int k = 0; k < 10; ++k) {
            units[k] = new Unit(1, 15, 2);
            // Ten units: stats[0] is k and stats[7] is k * 4.
            units[k].stats[0] = k;
            units[k].stats[7] = k << 2;
        }

        enemies = new Unit[40];

        for (int k = 0; k < 40; ++k) {
            enemies[k] = new Unit(2, 4, 1);
            // Forty enemies in groups of four sharing stats[0]: k = 9 gives 2.
            enemies[k].stats[0] = k / 4;
        }

        bounds = new int[cursorX2];
        // decoys holds 40 null entries; nothing here fills it.
        decoys = new Unit[40];
        coins = new Unit[coinCount];

        for (int k = 0; k < coinCount; ++k) {
            coins[k] = new Unit(4, 20, 1);
        }

        allies = new Unit[allyCount];

        for (int k = 0; k < allyCount; ++k) {
            allies[k] = new Unit(5, 11, 1);
        }

        cellGrid = new Unit[gridCount];

        for (int k = 0; k < gridCount; ++k) {
            cellGrid[k] = new Unit(6, 31, 1);
        }

        flashColors = new int[5];
        // Asks for a collection after the large reallocations above.
        System.gc();
    }

    /**
     * For each item, hands a new four-int row to computeBounds, along with the item's sprite from
     * buttonWs, its buttonHs value and its position, with y shifted by 31. It runs after
     * loadActors and needs each item's entry in sprites2.
     */
    private static void buildItemBounds() {
        buttonTable = new int[buttonHs.length][4];

        for (int item = 0; item < buttonHs.length; ++item) {
            sprites2[buttonWs[item]].computeBounds(buttonTable[item], buttonHs[item], buttonXs[item], buttonYs[item] + 31, 0);
        }
    }

    /**
     * Builds bounds rows for type-2 cells with sprite 25 and for type-6 cells with the sprite in
     * their cellData2[0]. Each row's cell index is kept in colorTable or overlayIndex. colorMatrix
     * is sized by cellGrid, which has one unit per active type-2 object.
     */
    private static void buildTrapBounds() {
        colorMatrix = new int[cellGrid.length][4];
        colorTable = new int[cellGrid.length];
        int cell = -1;
        int count = 0;

        while ((cell = findNextCellOfType(2, cell + 1)) != -1) {
            colorTable[count] = cell;
            sprites2[25].computeBounds(colorMatrix[count], 0, cellScreenPos[cell][0], cellScreenPos[cell][1], 0);
            ++count;
        }

        int[] found = new int[4];
        int overlayCount = 0;

        // The first walk leaves cell at -1, so this search starts again from 0. found has four
        // entries, so at most four active type-6 objects fit.
        while ((cell = findNextCellOfType(6, cell + 1)) != -1) {
            found[overlayCount] = cell;
            ++overlayCount;
        }

        overlayBounds = new int[overlayCount][4];
        overlayIndex = new int[overlayCount];

        for (int overlay = 0; overlay < overlayCount; ++overlay) {
            overlayIndex[overlay] = found[overlay];
            sprites2[cellData2[found[overlay]][0]].computeBounds(overlayBounds[overlay], 2, cellScreenPos[found[overlay]][0], cellScreenPos[found[overlay]][1], 0);
        }
    }

    /**
     * For every unit in buttons, computeBounds gets the unit's own stats as its row, stats[7] as
     * sprite, stats[8] and the position in stats 4-5. Actor-derived units, below
     * initialActorCount, then widen stats 0-3 to also cover the bounds from stats[12]. Slots 0-1
     * take the minimum and 2-3 the maximum, so they act as low and high corners.
     */
    private static void applyLayout() {
        int count = buttons.length;

        for (int index = 0; index < count; ++index) {
            Unit unit = buttons[index];
            sprites2[unit.stats[7]].computeBounds(unit.stats, unit.stats[8], unit.stats[4], unit.stats[5], 0);
            if (index < initialActorCount) {
                // Taken before the union below, so stats[6] reflects the first bounds only; button
                // units keep the value read from the file.
                unit.stats[6] = unit.stats[3] - unit.stats[5];
            }

            int current = index;
            if ((index < initialActorCount ? 1 : 0) != 0) {
                // bounds2 must be non-null with at least four entries, and it is overwritten for
                // each actor unit.
                int[] extra = bounds2;
                sprites2[unit.stats[7]].computeBounds(extra, unit.stats[12], unit.stats[4], unit.stats[5], 0);
                unit.stats[0] = min(unit.stats[0], extra[0]);
                unit.stats[1] = min(unit.stats[1], extra[1]);
                unit.stats[2] = max(unit.stats[2], extra[2]);
                unit.stats[3] = max(unit.stats[3], extra[3]);
            }
        }
    }

    /**
     * For each unit, stores in stats[9..11] the indices of up to three other units, in index
     * order, that pass the overlaps check. The check uses this unit's stats[5] plus stats[6] and
     * its stats. Unused slots keep the -1 set by loadActors, and a unit is never linked to itself.
     */
    private static void linkNeighbours() {
        int count = buttons.length;

        for (int index = 0; index < count; ++index) {
            int linked = 0;
            int[] stats = buttons[index].stats;
            int bottom = buttons[index].stats[5] + buttons[index].stats[6];

            for (int other = 0; other < count; ++other) {
                if (index != other) {
                    // Stops once three links are stored, filling the slots 9 to 11 set up in
                    // loadActors.
                    if (linked == 3) {
                        break;
                    }

                    if (buttons[other].overlaps(bottom, stats)) {
                        buttons[index].stats[9 + linked] = other;
                        ++linked;
                    }
                }
            }
        }
    }
}
