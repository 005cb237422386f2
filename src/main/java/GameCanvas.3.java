import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;

/**
 * Game screen and per-level state. Positions are fixed point with 4096 as 1.0, and screen
 * coordinates are that value times 8 over 4096.
 */
public final class GameCanvas extends Canvas implements Runnable, CommandListener {

    public static int frameTimer;
    static Unit player;
    private static int gold;
    static int currentRegion;

    static int[] frameIndices;
    static int[] frameHeights;

    static int dirX;
    static int animStep;
    static int animCount;
    static int comboCount;
    static int cellCols;

    static byte[] packedData;

    static int[][] entryBounds;
    static int[][] attackRanges;
    static int[][] entryData;

    private static int bodyCount;
    private static int[] bodyX;
    private static int[] bodyY;

    static int difficulty2;
    static int activeCount;

    private static int[] animIds;
    private static boolean[] pathVisited;

    static Unit[] actorsA;
    static Unit[] actorsB;
    private static int actorCount;

    static int[] columnOffsets;
    static int cursor;
    static int activeIndex;

    static int angles;
    static int[][] costTable;

    private static int[][] allowedSlots;
    private static int[][] blockedSlots;

    private static int defaultFrame;

    private static Unit[] cacheB;

    static Unit[] listE;
    static Unit[] listF;
    static Unit[] listG;

    private static Unit[] decoys;
    private static int effectCount;

    static Unit[] listH;

    static int cameraX;
    static int cameraY;
    static int cameraX2;
    static int cameraY2;

    static int alertTimer;
    private static int startTime;
    static int colN;
    private static int paletteColumn;
    static int chargeLevel;

    static Sprite[] fonts;
    static int difficulty;

    private static byte[][] bytesP;

    private static void initLevel() {
        cameraX = 0;
        cameraY = 0;
        cameraX2 = 0;
        cameraY2 = 0;
        player.posX = bodyX[bodyCount];
        player.posY = bodyY[bodyCount];
        player.kind = 0;
        player.dirX = -4096;
        player.dirY = 0;
        player.moveSpeed = 0;
        player.values[8] = 0;
        player.count = 0;
        player.targetX = -1;
        player.targetY = -1;
        player.lastIndex = -1;
        resetLevelState();
        cameraX = player.posX - 32768;
        cameraY = 0;
        // Converts to screen pixels, e.g. cameraX 32768 gives cameraX2 64. The camera is set after
        // player.posX so the player starts 32768 units, or 64 pixels, right of the left edge.
        cameraX2 = cameraX << 3 >> 12;
        cameraY2 = cameraY << 3 >> 12;
        updateCamera();
        player.updateAnimation(0);
        for(int i1 = 0; i1 < 40; i1++) {
            actorsA[i1].values[1] = -1;
            actorsA[i1].parts[0].visible = false;
            actorsA[i1].parts[0].stopped = true;
        }

        for(int i1 = 0; i1 < 10; i1++) {
            Unit lb;
            (lb = actorsB[i1]).values[4] = -1;
            lb.values[6] = 0;
            lb.parts[0].tileSet = fonts[33];
            lb.parts[1].tileSet = fonts[33];
            lb.kind = 0;
        }

        for(int i1 = 0; i1 < difficulty2; i1++) {
            columnOffsets[i1] = -1;
        }

        activeIndex = -1;
        for(int i1 = 0; i1 < listE.length; i1++) {
            listE[i1].parts[0].tileSet = fonts[defaultFrame];
            listE[i1].parts[0].play(0 + i1, -1, -1);
            listE[i1].parts[0].visible = false;
            for(int i4 = 0; i4 < 10; i4++) {
                listE[i1].values[10 + i4] = -1;
                listE[i1].values[0 + i4] = 0;
            }

        }

        for(int i1 = 0; i1 < listF.length; i1++) {
            listF[i1].parts[0].tileSet = fonts[defaultFrame];
            listF[i1].parts[0].play(3 + i1, -1, -1);
            listF[i1].parts[0].visible = false;
            listF[i1].resetAll();
        }

        for(int i1 = 0; i1 < listG.length; i1++) {
            listG[i1].parts[0].tileSet = fonts[17];
            listG[i1].parts[0].layer = i1;
            listG[i1].kind = 0;
            listG[i1].parts[0].play(0, -1, -1);
            listG[i1].parts[0].visible = true;
            listG[i1].values[2] = 0;
            listG[i1].values[3] = 0;
            for(int i4 = 0; i4 < 10; i4++) {
                listG[i1].values[4 + i4] = -1;
                listG[i1].values[14 + i4] = 0;
                listG[i1].values[24 + i4] = 0;
            }

        }

        for(int i1 = 0; i1 < cacheB.length; i1++) {
            Unit lb;
            AnimatedSprite lc;
            AnimatedSprite lc1 = (lc = (lb = cacheB[i1]).parts[0]);
            lc1.tileSet = fonts[lb.values[4]];
            lc.play(lb.values[3], lb.values[5], -1);
        }

        for(int i1 = 0; i1 < packedData.length; i1++) {
            if(packedData[i1] == 0) {
                int[] is;
                // Kind-0 entry layout: [0] unit count (at most 4, the size of each per-unit
                // field), [1..4] x, [5..8] y, [9..12] type, [17..20] assigned slots, [21..24]
                // per-unit state, [30] first index in listH, [31] assigned count.
                int i2 = (is = entryData[i1])[0];
                int i3 = is[30];
                for(int i4 = 0; i4 < 4; i4++) {
                    is[17 + i4] = -1;
                }

                is[31] = 0;
                for(int i4 = 0; i4 < i2; i4++) {
                    Unit lb;
                    (lb = listH[i3 + i4]).values[1] = 0;
                    AnimatedSprite lc;
                    AnimatedSprite lc1 = (lc = lb.parts[0]);
                    lc.tileSet = fonts[defaultFrame];
                    lc1.visible = false;
                    int i5;
                    // Types 1 and 3 set mode 1, and positionSprites shifts them 4 pixels left;
                    // types 2 and 3 set values[0] to 1.
                    if((i5 = is[9 + i4]) == 1 || i5 == 3) {
                        lc1.mode = 1;
                    } else {
                        lc1.mode = 0;
                    }
                    if(i5 == 2 || i5 == 3) {
                        lb.values[0] = 1;
                    } else {
                        lb.values[0] = 0;
                    }

                    lb.values[2] = i1;
                    lb.values[3] = i4;
                    is[21 + i4] = 0;
                }

            } else if(packedData[i1] == 2) {
                Unit lb;
                (lb = listG[entryData[i1][0]]).values[0] = entryData[entryData[i1][1]][0];
            }
        }

        chargeLevel = 0;
        if(paletteColumn >= 0) {
            // Stays 0 when paletteColumn is negative.
            chargeLevel = bytesP[difficulty][paletteColumn];
        }

        gold = 0;
        actorCount = 12288;
        computeMaxCost();
        for(int i1 = 0; i1 < listE.length; i1++) {
            listE[i1].layoutGroup();
        }

        for(int i1 = 0; i1 < listF.length; i1++) {
            listF[i1].refreshFrames();
        }

        player.layoutItems();
        alertTimer = -1;
        activeCount = animIds.length;
        for(int i1 = 0; i1 < activeCount; i1++) {
            pathVisited[i1] = false;
        }

        positionSprites();
        cursor = 0;
        colN = startTime;
    }

    private static void positionSprites() {
        for(int i1 = 0; i1 < packedData.length; i1++) {
            if(packedData[i1] == 3) {
                Unit lb;
                AnimatedSprite lc = (lb = listF[entryData[i1][0]]).parts[0];
                lc.offsetX = attackRanges[i1][0] - cameraX2;
                lc.offsetY = attackRanges[i1][1] - cameraY2;
                continue;
            }
            if(packedData[i1] == 2) {
                Unit lb;
                AnimatedSprite lc = (lb = listG[entryData[i1][0]]).parts[0];
                // Kind-2 sprites ignore the camera and stay fixed on screen, unlike kinds 0, 1 and
                // 3.
                lc.offsetX = attackRanges[i1][0];
                lc.offsetY = attackRanges[i1][1];
                continue;
            }
            if(packedData[i1] == 1) {
                Unit lb;
                AnimatedSprite lc = (lb = listE[entryData[i1][0]]).parts[0];
                lc.offsetX = attackRanges[i1][0] - cameraX2;
                lc.offsetY = attackRanges[i1][1] - cameraY2;
                continue;
            }
            if(packedData[i1] == 0) {
                int[] is;
                int i2 = (is = entryData[i1])[0];
                int i3 = is[30];
                for(int i4 = 0; i4 < i2; i4++) {
                    AnimatedSprite lc;
                    (lc = listH[i3 + i4].parts[0]).offsetX = is[1 + i4] - cameraX2;
                    lc.offsetY = is[5 + i4] - cameraY2;
                    if(is[9 + i4] == 1 || is[9 + i4] == 3) {
                        lc.offsetX -= 4;
                    }
                    lc.offsetY -= 2;
                }

            }
        }

        // Runs after the entries so queued units are placed against the same cameraX2.
        layoutQueue();
        for(int i1 = 0; i1 < cacheB.length; i1++) {
            Unit lb;
            AnimatedSprite lc;
            (lc = (lb = cacheB[i1]).parts[0]).offsetX = lb.values[0] - cameraX2;
            lc.offsetY = lb.values[1] - cameraY2;
        }
    }

    // 1 if the value is listed as allowed for the slot, -1 if listed as blocked, else 0
    private static int slotState(int slot, int value) {
        int[] is;
        // The allowed list is checked first, so a value in both lists gives 1.
        int length = (is = allowedSlots[slot]).length;
        int i3 = 0;
        do {
            if(i3 >= length) {
                int[] is1;
                int i4 = 0;
                length = (is1 = blockedSlots[slot]).length;
                do {
                    if(i4 >= length) {
                        return 0;
                    }
                    if(is1[i4] == value) {
                        return -1;
                    }
                    i4++;
                } while(true);
            }
            if(is[i3] == value) {
                return 1;
            }
            i3++;
        } while(true);
    }

    private static int findTileKind(int kind, int start) {
        int length = entryBounds.length;
        // Entries are scanned up to entryBounds.length, so packedData must be at least that long.
        // A start at or past the end gives -1.
        for(int i3 = start; i3 < length; i3++) {
            if(packedData[i3] == kind) {
                return i3;
            }
        }

        return -1;
    }

    // Lines the queued units up along the direction stored in each kind-4 entry
    static final void layoutQueue() {
        int index = -1;
        int count;
        // Counts the leading non-negative offsets. The queue stays packed at the front with -1
        // after it.
        for(count = 0; count < difficulty2 && columnOffsets[count] >= 0; count++) {
        }
        while((index = findTileKind(4, index + 1)) != -1) {
            int[] is;
            int ax = (is = attackRanges[index])[0];
            int ay = is[1];
            int[] is1;
            int dx = (is1 = entryData[index])[0];
            int dy = is1[1];
            for(int j = 0; j < count; j++) {
                // The selected unit is skipped and keeps its own position.
                if(j != activeIndex) {
                    int slot = columnOffsets[j];
                    Unit lb;
                    int actor = (lb = actorsB[slot]).values[7];
                    AnimatedSprite lc;
                    (lc = actorsA[actor].parts[0]).offsetX = ax + dx * (count - j - 1) - cameraX2;
                    lc.offsetY = ay + dy * (count - j - 1) - cameraY2;
                    // Inverse of the pixel conversion, e.g. world pixel 10 gives 10*4096/8 = 5120.
                    lb.posX = (lc.offsetX + cameraX2 << 12) / 8;
                    lb.posY = (lc.offsetY + cameraY2 << 12) / 8;
                    lb.values[9] = 4096;
                    lb.values[10] = 0;
                    lb.values[11] = 0;
                }
            }

        }

    }

    static final void removeQueueAt(int index) {
        for(int j = index; j < difficulty2 - 1; j++) {
            columnOffsets[j] = columnOffsets[j + 1];
        }

        columnOffsets[difficulty2 - 1] = -1;
        // Keeps activeIndex on the same unit after the shift.
        if(activeIndex > index) {
            activeIndex--;
        }
        layoutQueue();
        // If the cursor drops below 0 or lands on an empty slot, advanceQueue picks the next one.
        if(--cursor < 0 || columnOffsets[cursor] < 0) {
            advanceQueue();
        }
    }

    static final boolean hasSelection() {
        if(activeIndex >= 0) {
            return true;
        } else {
            return false;
        }
    }

    static final boolean hasBudget(int index) {
        // Requires activeIndex >= 0; check with hasSelection first. An exact match of cost and
        // remaining counts as affordable.
        int slot = columnOffsets[activeIndex];
        Unit lb;
        int type = (lb = actorsB[slot]).values[3];
        if(costTable[type][5] > remainingCost(index)) {
            return false;
        } else {
            return true;
        }
    }

    static final void computeMaxCost() {
        int index = -1;
        // Stays 0 when there are no kind-0 entries or none has a positive remainder.
        angles = 0;
        while((index = findTileKind(0, index + 1)) != -1) {
            int cost;
            if((cost = remainingCost(index)) > angles) {
                angles = cost;
            }
        }
    }

    private static int remainingCost(int index) {
        int[] is;
        // Field 0 minus the field-5 cost of every assigned unit. It can go negative when assigned
        // costs exceed it.
        int count = (is = entryData[index])[31];
        int cost = is[0];
        for(int i4 = 0; i4 < count; i4++) {
            int type = actorsB[is[17 + i4]].values[3];
            cost -= costTable[type][5];
        }

        return cost;
    }

    // Inserts the unit into decoys, kept in ascending order of getRange(); negative ranges are skipped
    private static void insertSorted(Unit lb) {
        int index = 0;
        int rank;
        if((rank = lb.getRange()) < 0) {
            return;
        }
        // Using <= places a new unit after others with the same range, so equal ranks keep
        // insertion order.
        while(index < effectCount && decoys[index].getRange() <= rank) {
            index++;
        }
        // decoys must have room for effectCount + 1 entries.
        for(int k = effectCount; k > index; k--) {
            decoys[k] = decoys[k - 1];
        }

        decoys[index] = lb;
        effectCount++;
    }
}
