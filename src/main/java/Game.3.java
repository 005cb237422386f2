/*
 * Builds and resets the runtime state of a level and manages a queue of units that wait in line at
 * marked cells. buildSpatialGrid sorts the level's edge segments into a grid of cells.
 * loadUnitTypes and loadItemTypes parse type tables through seekEntry and the read helpers.
 * resetLevel returns every unit, sprite and cell to its starting values and then calls
 * updateSpritePositions to put them on screen. Positions are fixed point with 4096 as one unit,
 * and screen offsets are those values times 8 minus the camera's pixel position. enqueueUnit,
 * removeFromQueue and layoutQueue keep bounds as a compact, -1-terminated list of unit slots.
 */
import javax.microedition.lcdui.Canvas;

public final class Game extends Canvas implements Runnable {
    static byte[][] frameData;
    static int frameCounter;
    static byte[] byteBuffer;
    static boolean paused;
    static int gameState;
    static int counter;
    static Unit hero2;
    private static Unit bonusPanel;
    private static int cursorX;
    static int currentRegion;
    static int[] tileIds;
    static int[] levelTable;
    static int mode2;
    static int coins2;
    static int hoverUnit;
    static int pageIndex2;
    static int activeEffects;
    static int bulletCount;
    /**
     * One bucket per grid cell, indexed col * bulletCount + row; each bucket holds packed segment
     * entries, with -1 marking free slots.
     */
    static int[][] cellMap;
    /**
     * Per-cell type code read by findNextCellOfType and the reset and layout loops: 0 base group,
     * 1 coin, 2 cellGrid entry, 3 ally, 4 queue anchor.
     */
    static byte[] bytes;
    static int[][] cellInfo;
    static int[][] cellScreenPos;
    /**
     * For a type-0 cell: [0] base count, [1..4] x and [5..8] y per base, [9..12] marks, [17..20]
     * queued unit slots, [21..24] per-base flags, [30] first index into bases, [31] queued count,
     * [32] bonus count, [33..36] bonus masks, [37..40] bonus values; other types use [0] and [1]
     * as shown below.
     */
    static int[][] cellData2;
    private static int damage;
    private static int[] bufferX;
    private static int[] bufferY;
    private static int[] bufferZ;
    static int cursorX2;
    static int cursorY;
    private static int[] enemyHp;
    private static boolean[] enemyAlive;
    static Unit[] enemies;
    static Unit[] units;
    private static int comboCount;
    /**
     * Queue of indices into units, filled from the front; the first negative entry ends the queue,
     * and at most cursorX2 entries are used.
     */
    static int[] bounds;
    static int countA;
    /**
     * Queue position of the unit layoutQueue skips, or -1 when none; isReachable requires it to be
     * non-negative.
     */
    static int activeIndex;
    static int bonusCount;
    static int[][] unitStats;
    private static int[][] allyIds;
    private static int[][] enemyIds;
    private static int floorFrame;
    static int[][] cellTable;
    private static Unit[] decorations;
    static Unit[] coins;
    static Unit[] allies;
    static Unit[] cellGrid;
    static Unit[] bases;
    private static int effectTimer;
    private static int effectCount;
    static int cameraX;
    static int cameraY;
    static int cameraTileX;
    static int cameraTileY;
    static int lastHit;
    private static int soundVolume;
    static int savedVolume;
    private static int lastColumn;
    static int currentValue;
    static int[] flashColors;
    private static boolean hasTarget;
    private static Unit boss;
    static Unit activeCard;
    static Tiles[] sprites2;
    static int worldIndex;
    private static byte[][] rowValues;
    static boolean busy2;
    private static int eventStage;
    private static int eventTimer;
    private static int bonus2;

    private static void buildSpatialGrid() {
        // Grid size comes from the 12-bit fixed-point extents: an extent of 0x5800 (5.5) yields 6
        // columns, so the last partial cell is included.
        activeEffects = (effectTimer >> 12) + 1;
        bulletCount = (effectCount >> 12) + 1;
        cellMap = new int[activeEffects * bulletCount][4];

        for (int col = 0; col < activeEffects; col++) {
            for (int row = 0; row < bulletCount; row++) {
                for (int slot = 0; slot < 4; slot++) {
                    cellMap[col * bulletCount + row][slot] = -1;
                }
            }
        }

        // levelTable holds 4 ints per vertex; only the first two (x, y) are read here.
        int segmentCount = levelTable.length >> 2;
        int tileIndex = 0;

        for (int seg = 0; seg < segmentCount; seg++) {
            int segEnd;

            // tileIds lists the start vertex of each closed loop in order. When the next vertex
            // would begin a new loop, the segment closes back to the current loop's start. For
            // starts [0, 5, ...], segment 4 ends at vertex 0 instead of 5. The last loop therefore
            // needs a matching entry, or segEnd reaches past levelTable.
            if ((segEnd = seg + 1) == tileIds[tileIndex + 1]) {
                segEnd = tileIds[tileIndex];
                tileIndex++;
            }

            int x1 = levelTable[seg << 2];
            int y1 = levelTable[(seg << 2) + 1];
            int x2 = levelTable[segEnd << 2];
            int y2 = levelTable[(segEnd << 2) + 1];

            // Bounds are taken in whole cells by dropping the 12 fraction bits, so a segment is
            // registered in every cell of its bounding box, not only in the cells it actually
            // crosses.
            int minCol, maxCol, minRow, maxRow;

            if (x1 < x2) {
                minCol = x1 >> 12;
                maxCol = x2 >> 12;
            } else {
                minCol = x2 >> 12;
                maxCol = x1 >> 12;
            }

            if (y1 < y2) {
                minRow = y1 >> 12;
                maxRow = y2 >> 12;
            } else {
                minRow = y2 >> 12;
                maxRow = y1 >> 12;
            }

            // Clip to the grid so vertices outside the level extents cannot index outside cellMap.
            int startCol = max(0, minCol);
            int endCol = min(activeEffects - 1, maxCol);
            int startRow = max(0, minRow);
            int endRow = min(bulletCount - 1, maxRow);

            for (int col = startCol; col <= endCol; col++) {
                for (int row = startRow; row <= endRow; row++) {
                    int slot = 0;

                    int len = cellMap[col * bulletCount + row].length;

                    while (slot < len && cellMap[col * bulletCount + row][slot] != -1) {
                        slot++;
                    }

                    // cell is full: grow it by two free slots
                    if (slot >= len) {
                        int old[] = cellMap[col * bulletCount + row];
                        cellMap[col * bulletCount + row] = new int[len + 2];
                        System.arraycopy(old, 0, cellMap[col * bulletCount + row], 0, len);

                        for (int fill = len; fill < len + 2; fill++) {
                            cellMap[col * bulletCount + row][fill] = -1;
                        }
                    }

                    // segment start and end packed into one entry
                    cellMap[col * bulletCount + row][slot] = (seg | (segEnd << 8));
                }
            }
        }

        System.gc();
    }

    private static void loadUnitTypes(int index) {
        seekEntry(index);
        int unitCount;
        // Only types that appear among the first cursorY entries of enemyHp are parsed; the rest
        // stay null in all three tables, so sideOf and unitStats lookups must only use types
        // present there.
        unitStats = new int[unitCount = readByte()][];
        allyIds = new int[unitCount][];
        enemyIds = new int[unitCount][];

        for (int type = 0; type < unitCount; type++) {
            int found = 0;

            for (int n = 0; n < cursorY; n++) {
                if (enemyHp[n] == type) {
                    found = 1;
                }
            }

            if (found != 0) {
                int stats[];

                (stats = new int[27])[0] = readShort();
                // stats[2] is the part count; parts fill slots 3..6 for the kind and 7..10 for the
                // value, so at most 4 fit.
                stats[1] = readSignedShort();

                stats[2] = readByte();

                for (int k = 0; k < stats[2]; k++) {
                    int kindByte = readByte();
                    int valueByte = readByte();

                    // Only kinds 18, 19 and 20 keep their value byte, and 18 is folded into 19;
                    // enqueueUnit applies the same rule again.
                    if ((19 != kindByte && 18 != kindByte && 20 != kindByte)) {
                        valueByte = 0;
                    } else if (18 == kindByte) {
                        kindByte = 19;
                    }

                    stats[3 + k] = kindByte;
                    stats[7 + k] = valueByte;

                    markSpriteNeeded(kindByte, valueByte, false);
                }

                // Converts a whole-number byte to 12-bit fixed point and adds 4 units past world
                // 2. For a byte of 3 in world 3: (3000 + 4000) << 12 / 1000 = 28672, which is 7.0.
                stats[11] = ((((readByte() * 1000) + (worldIndex > 2 ? 4000 : 0)) << 12)) / 1000;
                stats[12] = ((((readByte() * 1000) + (worldIndex > 2 ? 4000 : 0)) << 12)) / 1000;
                stats[13] = ((((readByte() * 1000) + (worldIndex > 2 ? 4000 : 0)) << 12)) / 1000;
                stats[14] = readByte();

                stats[15] = readShort();
                stats[16] = readShort();

                unitStats[type] = stats;

                int allyList[];
                int allyLen;
                int k;

                allyList = new int[allyLen = readByte()];

                for (k = 0; k < allyLen; k++) {
                    allyList[k] = readByte();
                }

                allyIds[type] = allyList;

                int enemyLen;

                int enemyList[];

                enemyList = new int[enemyLen = readByte()];

                for (k = 0; k < enemyLen; k++) {
                    enemyList[k] = readByte();
                }

                enemyIds[type] = enemyList;

                for (k = 0; k < 10; k++) {
                    unitStats[type][17 + k] = readSignedShort();
                }
            } else {
                // Skips exactly what the branch above reads: two shorts, two bytes per part, three
                // scaled bytes plus one byte plus two shorts, both id lists, and ten shorts. Both
                // paths must change together or every later type is misread.
                skipBytes(4);

                skipBytes(readByte() << 1);

                skipBytes(8);

                skipBytes(readByte());

                skipBytes(readByte());

                skipBytes(20);
            }
        }
    }

    private static void loadItemTypes(int index) {

        // Reads the fixed entry 56. Its first byte picks the sprite set that coins, allies and
        // bases later take as their sequence.
        seekEntry(56);

        requestSprite(floorFrame = readByte(), -1);

        int itemCount;
        cellTable = new int[itemCount = readByte()][];

        for (int k = 0; k < itemCount; k++) {
            int[] item;

            (item = new int[11])[8] = readByte();
            item[9] = readByte();
            item[0] = readByte();
            item[1] = readByte();
            item[2] = readByte();
            item[3] = readByte();
            item[4] = readByte();
            item[5] = readByte();
            item[6] = readByte();
            item[7] = readByte();
            item[10] = readByte();

            cellTable[k] = item;
        }
    }

    private static void resetLevel() {
        Tiles.resetAll();

        // Spawn index: the stored damage entry when hasTarget is set, otherwise spawn 0; it picks
        // the hero's position and facing from the three parallel buffers.
        int baseIdx = hasTarget ? damage : 0;

        cameraX = 0;
        cameraY = 0;
        cameraTileX = 0;
        cameraTileY = 0;

        hero2.posX = bufferX[baseIdx];
        hero2.posY = bufferY[baseIdx];

        hero2.kind = 0x00;
        Unit.cooldown = 24576;
        Unit.timer = randomRange(8192, 32768);
        Unit.messageTimer = 0x00;
        Unit.pauseTimer = 0x00;
        Unit.stalled = false;

        // Facing code 0 points left, 1 right and 2 up (negative y); any other value points down,
        // each as a one-unit vector.
        switch (bufferZ[baseIdx]) {
            case 0x00:
                Unit.dirX = -4096;
                Unit.dirY = 0;

                break;

            case 0x01:
                Unit.dirX = 4096;
                Unit.dirY = 0;

                break;

            case 0x02:
                Unit.dirX = 0;
                Unit.dirY = -4096;

                break;

            default:
                Unit.dirX = 0;
                Unit.dirY = 4096;

                break;
        }

        Unit.updateFacing();

        Unit.level = 0;
        Unit.lastCommand = -1;
        Unit.moveStep = 0;
        hero2.stats[8] = 0;
        Unit.queueCount = 0;
        Unit.chosenAction = -1;
        Unit.chosenTarget = -1;

        updatePlayerRegion();

        // Puts the hero 11 units (45056) right of the camera's left edge. Pixel scroll is world *
        // 8 >> 12: a hero at 65536 gives cameraX 20480 and cameraTileX 40.
        cameraX = hero2.posX - 45056;
        cameraY = 0;
        cameraTileX = cameraX << 3 >> 12;
        cameraTileY = cameraY << 3 >> 12;

        updateCamera();

        hero2.updateAnimation(0x00);

        // Frees all 40 part sprites; enqueueUnit later hands out four consecutive ones per unit,
        // starting at its stats[7].
        for (int i = 0; i < 40; i++) {

            enemies[i].stats[1] = -1;

            enemies[i].sprites[0].visible = false;
            enemies[i].sprites[0].finished = true;
        }

        for (int i = 0; i < 10; i++) {
            Unit unit;
            (unit = units[i]).stats[4] = -1;
            unit.stats[6] = 0x00;
            unit.sprites[0].sequence = sprites2[59];
            unit.sprites[1].sequence = sprites2[59];
            unit.kind = 0x00;
        }

        // Empties the queue; activeIndex -1 then means no queued unit is active.
        for (int i = 0; i < cursorX2; i++) {
            bounds[i] = -1;
        }

        activeIndex = -1;

        for (int i = 0; i < coins.length; i++) {
            Unit unit;

            (unit = coins[i]).sprites[0].sequence = sprites2[floorFrame];
            // Each coin shows frame i of the floor sprite set, and each ally shows frame 3 + i.
            unit.sprites[0].play(0 + i, -1, -1);
            unit.sprites[0].visible = false;

            for (int k = 0; k < 10; k++) {
                unit.stats[10 + k] = -1;
                unit.stats[0 + k] = 0x00;
            }
        }

        for (int i = 0; i < allies.length; i++) {
            Unit unit;
            (unit = allies[i]).sprites[0].sequence = sprites2[floorFrame];
            unit.sprites[0].play(3 + i, -1, -1);
            unit.sprites[0].visible = false;
            unit.resetQueue();
        }

        for (int i = 0; i < cellGrid.length; i++) {
            Unit unit;

            (unit = cellGrid[i]).kind = 0x00;
            AnimationSprite sprite;
            (sprite = unit.sprites[0]).sequence = sprites2[25];
            sprite.colorIndex = 0x00;
            sprite.play(0x00, -1, -1);
            sprite.visible = true;

            int stats[];
            (stats = unit.stats)[2] = 0x00;
            stats[3] = 0x00;

            for (int k = 0; k < 9; k++) {
                stats[4 + k] = -1;
                stats[13 + k] = 0x00;
                stats[22 + k] = 0x00;
            }

            // Random start timer between 10 and 20 units (40960 to 81920 in 12-bit fixed point).
            stats[1] = randomRange(40960, 81920);
        }

        for (int i = 0; i < decorations.length; i++) {
            Unit unit;
            AnimationSprite sprite;
            (sprite = (unit = decorations[i]).sprites[0]).sequence = sprites2[unit.stats[4]];

            int x = unit.stats[3];
            int y = unit.stats[5];

            sprite.play(x, y, -1);
        }

        for (int i = 0; i < bytes.length; i++) {
            if (bytes[i] == 0x00) {
                int cell[];

                int count;
                int startIdx;

                // Type-0 cells own a run of count entries in bases, starting at cell[30]. Here
                // their queue slots, queued count and per-base flags are cleared.
                count = (cell = cellData2[i])[0];
                startIdx = cell[30];

                for (int k = 0; k < 4; k++) {
                    cell[17 + k] = -1;
                }

                cell[31] = 0x00;

                for (int k = 0; k < count; k++) {

                    Unit unit;
                    (unit = bases[startIdx + k]).stats[1] = 0x00;
                    AnimationSprite sprite;
                    (sprite = unit.sprites[0]).sequence = sprites2[floorFrame];
                    sprite.visible = false;

                    int mark;
                    // The mark is two flags: bit 0 sets the sprite mode, and bit 1 sets
                    // stats[0].
                    if (((mark = cell[9 + k]) == 0x01) || (mark == 0x03)) {
                        sprite.mode = 0x01;
                    } else {
                        sprite.mode = 0x00;
                    }

                    if ((mark == 0x02) || (mark == 0x03)) {
                        unit.stats[0] = 0x01;
                    } else {
                        unit.stats[0] = 0x00;
                    }

                    unit.stats[2] = i;
                    unit.stats[3] = k;
                    cell[21 + k] = 0x00;
                }
            } else if (bytes[i] == 0x02) {
                (cellGrid[cellData2[i][0]]).stats[0] = cellData2[cellData2[i][1]][0];
            }
        }

        currentValue = 0x00;

        if (lastColumn >= 0) {
            currentValue = rowValues[worldIndex][lastColumn];
        }

        cursorX = 0x00;
        comboCount = 12288;

        // Recomputed only after the base cells above are cleared, so bonusCount reflects the reset
        // state.
        computeMaxReach();

        for (int i = 0; i < coins.length; i++) {
            coins[i].advanceSlot();
        }

        for (int i = 0; i < allies.length; i++) {
            allies[i].drawQueue();
        }

        hero2.layoutQueue();

        lastHit = -1;

        // Also sets how many enemyHp entries loadUnitTypes scans for needed types.
        cursorY = enemyHp.length;

        for (int i = 0; i < cursorY; i++) {
            enemyAlive[i] = false;
        }

        if (boss != null) {
            AnimationSprite sprite;
            (sprite = boss.sprites[0]).sequence = sprites2[boss.stats[1]];
            sprite.play(boss.stats[2], -1, -1);
            sprite.visible = true;
            sprite.offsetX = 0x00;
            sprite.offsetY = 0x00;

            // Bounds are read after play so they reflect the frame just chosen; the attached
            // sprite is then hung from the boss at that vertical bound.
            int spriteBounds[] = sprite.getBounds();
            AnimationSprite attached;

            (attached = boss.sprites[1]).visible = true;
            attached.finished = true;
            attached.sequence = sprites2[59];
            attached.parent = boss.sprites[0];
            attached.offsetX = 0x00;
            attached.offsetY = spriteBounds[1];

            // Boss counter restarts at 6.0 in 12-bit fixed point.
            boss.stats[0] = 24576;
            boss.kind = 0x00;
        }

        if (activeCard != null) {
            AnimationSprite sprite;
            (sprite = activeCard.sprites[0]).sequence = sprites2[activeCard.stats[0]];
            activeCard.reset();
            sprite.offsetX = 0x00;
            sprite.offsetY = 0x00;

            AnimationSprite overlay;
            (overlay = activeCard.sprites[1]).visible = false;
            overlay.sequence = sprites2[27];
            overlay.play(25, -1, -1);
        }

        // Runs last so every sprite reset above gets its on-screen offset from the new camera
        // position.
        updateSpritePositions();

        countA = 0x00;
        savedVolume = soundVolume;

        if (busy2) {
            eventStage = 0;
            eventTimer = 0x00;
            bonus2 = 0x00;
        }

        if (bonusPanel != null) {
            bonusPanel.sprites[0].visible = false;

            // A positive stats[1] reloads the panel's stats[0] and marks it kind 1; otherwise the
            // panel stays kind 0.
            if (bonusPanel.stats[1] > 0) {
                bonusPanel.stats[0] = bonusPanel.stats[1];
                bonusPanel.kind = 0x01;
            } else {
                bonusPanel.kind = 0x00;
            }
        }
    }

    private static void updateSpritePositions() {
        // Every offset is a world pixel position minus the camera's pixel scroll, so this must run
        // again whenever cameraTileX or cameraTileY changes.
        for (int idx = 0; idx < bytes.length; idx++) {

            if (bytes[idx] == 0x03) {
                Unit unit;
                (unit = allies[cellData2[idx][0]]).sprites[0].offsetX = cellScreenPos[idx][0] - cameraTileX;
                unit.sprites[0].offsetY = cellScreenPos[idx][1] - cameraTileY;
            } else if (bytes[idx] == 0x02) {
                Unit unit;
                (unit = cellGrid[cellData2[idx][0]]).sprites[0].offsetX = cellScreenPos[idx][0] - cameraTileX;
                unit.sprites[0].offsetY = cellScreenPos[idx][1] - cameraTileY;
            } else if (bytes[idx] == 0x01) {
                Unit unit;
                (unit = coins[cellData2[idx][0]]).sprites[0].offsetX = cellScreenPos[idx][0] - cameraTileX;
                unit.sprites[0].offsetY = cellScreenPos[idx][1] - cameraTileY;
            } else if (bytes[idx] == 0x00) {
                int cell[];

                int count;
                int startIdx;

                count = (cell = cellData2[idx])[0];
                startIdx = cell[30];

                for (int k = 0; k < count; k++) {
                    AnimationSprite sprite;
                    (sprite = bases[startIdx + k].sprites[0]).offsetX = cell[1 + k] - cameraTileX;
                    sprite.offsetY = cell[5 + k] - cameraTileY;
                }
            }
        }

        layoutQueue();

        for (int idx = 0; idx < decorations.length; idx++) {
            Unit unit;
            AnimationSprite sprite;
            (sprite = (unit = decorations[idx]).sprites[0]).offsetX = unit.stats[0] - cameraTileX;
            sprite.offsetY = unit.stats[1] - cameraTileY;
        }

        if (boss != null) {
            (boss.sprites[0]).offsetX = cellScreenPos[boss.stats[6]][0] - cameraTileX;
            (boss.sprites[0]).offsetY = cellScreenPos[boss.stats[6]][1] - cameraTileY;
        }

        if (activeCard != null) {
            (activeCard.sprites[0]).offsetX = cellScreenPos[activeCard.stats[3]][0] - cameraTileX;
            (activeCard.sprites[0]).offsetY = cellScreenPos[activeCard.stats[3]][1] - cameraTileY;
            (activeCard.sprites[1]).offsetX = activeCard.stats[5] - cameraTileX;
            (activeCard.sprites[1]).offsetY = activeCard.stats[6] - cameraTileY;
        }
    }

    /**
     * Returns 1 if value is in index's ally list, -1 if it is in the enemy list, else 0. The ally
     * list is checked first, so an id in both lists counts as an ally. Both lists of index must
     * have been loaded.
     */
    private static int sideOf(int index, int value) {

        int ally[] = allyIds[index];

        for (int k = 0, allyLen = ally.length; k < allyLen; k++) {
            if (ally[k] == value) {
                return 1;
            }
        }

        int enemy[] = enemyIds[index];

        for (int k = 0, enemyLen = enemy.length; k < enemyLen; k++) {
            if (enemy[k] == value) {
                return -1;
            }
        }

        return 0;
    }

    /**
     * Linear scan from from; callers start with -1 and pass the last hit plus one to visit every
     * cell of a kind in order. bytes must have at least cellInfo.length entries.
     */
    final static int findNextCellOfType(int kind, int from) {

        for (int len = cellInfo.length, k = from; k < len; k++) {
            if (bytes[k] == kind) {
                return k;
            }
        }

        return -1;
    }

    final static void layoutQueue() {
        int idx = -1;
        int count;

        // Queue length is the prefix of bounds before the first negative entry.
        for (count = 0; count < cursorX2; count++) {
            if (bounds[count] < 0) {
                break;
            }
        }

        // Each type-4 cell is an anchor with a pixel base in cellScreenPos and a per-step pixel
        // offset in its first two data slots. With several anchors, each one overwrites the
        // previous positions, so the last one wins.
        while ((idx = findNextCellOfType(4, idx + 1)) != -1) {

            int baseX = cellScreenPos[idx][0];
            int baseY = cellScreenPos[idx][1];
            int[] dir = cellData2[idx];

            int stepX = dir[0];
            int stepY = dir[1];

            for (int k = 0; k < count; k++) {
                // The active unit is left where it is, but its slot still counts in the spacing.
                if (k != activeIndex) {

                    int unitIdx = bounds[k];
                    Unit unit;

                    int slot = (unit = units[unitIdx]).stats[7];

                    AnimationSprite sprite;

                    (sprite = enemies[slot].sprites[0]).offsetX = baseX + stepX * (count - k - 1) - cameraTileX;
                    sprite.offsetY = baseY + stepY * (count - k - 1) - cameraTileY;
                    // Converts pixels back to world fixed point (+ binds before <<): pixel 80
                    // gives 80 << 12 / 8 = 40960, or 10.0; posY also drops a 31-pixel rise.
                    unit.posX = ((sprite.offsetX + cameraTileX << 0xc) / (8));
                    unit.posY = ((sprite.offsetY + cameraTileY - (31) << 0xc) / (8));
                    unit.stats[9] = 4096;
                    unit.stats[10] = 0;
                    unit.stats[11] = 0;
                }
            }
        }
    }

    private static boolean enqueueUnit(int unitType, boolean flagged) {
        int count;

        // Counts queued entries; no room is left once cursorX2 are used.
        for (count = 0; count < cursorX2 && bounds[count] >= 0; count++) {
        }

        if (count >= cursorX2) {
            return false;
        }

        int free;

        // A unit slot is free when its kind is 0; resetLevel clears all 10, and setKind(0x01)
        // below claims one.
        for (free = 0; free < 10 && units[free].kind != 0x00; free++) {
        }

        int found;

        if (free < 10) {
            Unit unit = units[free];
            int[] typeStats = unitStats[unitType];
            int[] stats;
            (stats = unit.stats)[3] = unitType;
            stats[5] = 8;
            // Starts from the first scaled stat of the type (slot 11).
            stats[1] = typeStats[11];

            stats[4] = -1;
            stats[6] = 0x00;
            stats[8] = (flagged ? 0x01 : 0x00);

            stats[9] = 4096;
            stats[10] = 0x00;
            stats[11] = 0x00;
            stats[12] = 0x00;
            stats[13] = 0x00;
            stats[14] = -1;

            unit.sprites[0].finished = true;
            unit.sprites[0].visible = false;

            unit.sprites[1].finished = true;
            unit.sprites[1].visible = false;

            int typeLen = typeStats[2];

            // Sets up the unit's four part sprites starting at stats[7]; parts past the type's
            // count get no sequence, so they cannot be drawn.
            for (int k = 0; k < 4; k++) {
                Unit sub;

                (sub = enemies[unit.stats[7] + k]).stats[2] = 0x00;
                sub.stats[1] = -1;

                AnimationSprite sprite = sub.sprites[0];

                if (k < typeLen) {
                    if (18 != typeStats[3 + k] && 19 != typeStats[3 + k] && 20 != typeStats[3 + k]) {
                        typeStats[7 + k] = 0;
                    }

                    if (18 == typeStats[3 + k]) {
                        typeStats[3 + k] = 19;
                    }

                    sprite.sequence = sprites2[typeStats[3 + k]];
                    sprite.colorIndex = typeStats[7 + k];
                } else {
                    sprite.sequence = null;
                }

                sprite.mode = 0x00;
                sprite.visible = false;
                sprite.finished = true;
                sprite.parent = null;
            }

            unit.setKind(0x01);
            found = free;
        } else {
            found = -1;
        }

        int slotFound = found;

        if (found < 0) {
            return false;
        }

        // Appends at the first free queue position and then re-lays the line so the new unit
        // appears at the anchor.
        bounds[count] = slotFound;
        layoutQueue();

        if (countA == activeIndex) {
            advanceSlot();
        }

        return true;
    }

    final static void removeFromQueue(int from) {

        // Shifts later entries down one place to keep the queue compact: [4, 7, 2, -1] with from 1
        // becomes [4, 2, -1, -1].
        for (int k = from; k < cursorX2 - 1; k++) {
            bounds[k] = bounds[k + 1];
        }
        bounds[cursorX2 - 1] = -1;

        // Keeps activeIndex on the same unit after the shift; if the removed entry was before it,
        // its position drops by one.
        if (activeIndex > from) {
            activeIndex--;
        }

        layoutQueue();

        // countA always steps back one; if that leaves it before the start or on an empty entry,
        // advanceSlot picks the next slot.
        if ((--countA < 0) || (bounds[countA] < 0)) {
            advanceSlot();
        }
    }

    final static boolean hasQueuedUnit() {

        if (activeIndex >= 0) {
            return true;
        }

        return false;
    }

    /**
     * Requires an active queued unit, since bounds[-1] would throw. True when the active unit's
     * part count is no larger than the cell's capacity, so an exact fit is allowed.
     */
    final static boolean isReachable(int kind) {

        int idx = bounds[activeIndex];
        Unit unit;
        int typeIdx = (unit = units[idx]).stats[3];

        if (unitStats[typeIdx][2] > availableCapacity(kind)) {
            return false;
        }

        return true;
    }

    final static void computeMaxReach() {
        int idx = -1;
        bonusCount = 0;

        // bonusCount becomes the largest capacity over all type-0 cells, and stays 0 when there
        // are none or none is positive.
        while ((idx = findNextCellOfType(0, idx + 1)) != -1) {
            int capacity;

            if ((capacity = availableCapacity(idx)) > bonusCount) {
                bonusCount = capacity;
            }
        }
    }

    /**
     * unitIdx is used as a type index into unitStats and the side lists, and cellIdx names a
     * type-0 cell whose slots 17..20 hold the queued units. Results go to flashColors[0..count-1]
     * and a summary in flashColors[4], so that array needs at least 5 entries.
     */
    final static void computeAttackFlags(int unitIdx, int cellIdx) {
        int cell[];

        int count = (cell = cellData2[cellIdx])[31];
        int anyMarked = 0;
        int flagsMask = unitStats[unitIdx][15];

        int bonusLen = cell[32];
        int bonusSum = 0;

        int diffSum = 0;

        // per queued unit: bit 1 if it is hostile to this unit type, bit 2 if friendly
        for (int k = 0; k < count; k++) {
            Unit unit;
            int typeIdx = (unit = units[cell[17 + k]]).stats[3];

            // Weights each queued unit by its part count in the chosen type's view: an ally with 2
            // parts and an enemy with 3 sum to -1, which sets flag 1 below.
            diffSum += sideOf(unitIdx, typeIdx) * unitStats[typeIdx][2];

            // Multiplying by count keeps the sign, since count is at least 1 inside the loop; it
            // is the queued type's view of the chosen type that decides here.
            int side = sideOf(typeIdx, unitIdx) * count;

            flashColors[k] = 0;

            if (side < 0) {
                flashColors[k] |= 1;
            } else if (side > 0) {
                flashColors[k] |= 2;
            }
        }

        // summary entry: 1/2 for the overall side, 8/4 for the bonus sum, 0x10 if any base is marked
        flashColors[4] = 0;

        if (diffSum < 0) {
            flashColors[4] |= 1;
        } else if (diffSum > 0) {
            flashColors[4] |= 2;
        }

        // A bonus entry counts only when its mask shares a bit with the type's mask in stats[15]:
        // mask 0b0100 matches 0b0101.
        for (int k = 0; k < bonusLen; k++) {
            if ((flagsMask & cell[33 + k]) != 0) {
                bonusSum += cell[37 + k];
            }
        }

        if (bonusSum < 0) {
            flashColors[4] |= 8;
        } else if (bonusSum > 0) {
            flashColors[4] |= 4;
        }

        // Scans only the first cell[0] base flags, those that resetLevel cleared to 0.
        for (int k = 0; k < cell[0]; k++) {
            if (cell[21 + k] == 1) {
                anyMarked = 1;
            }
        }

        if (anyMarked != 0) {
            flashColors[4] |= 0x10;
        }
    }
}
