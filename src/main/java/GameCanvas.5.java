import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {
    public static int keys;
    public static int frameTimer;
    static Unit player;
    private static int[][] clipRects;
    static int currentRegion;
    static int[] frameIndices;
    static int[] frameHeights;
    static int dirX;
    static int animStep;
    static int[][] entryBounds;
    static int[][] attackRanges;
    static int[][] entryData;
    static Unit[] actorsA;
    static int[] columnOffsets;
    static int cursor;
    static int activeIndex;
    private static Unit[] actors;
    private static int mapHeight;
    static int cameraX;
    static int cameraY;
    static int cameraX2;
    static int cameraY2;
    private static byte[][] byteTables;
    private static short[][] sfxTable;
    static int difficulty;
    private static int[][] bitMasks = {{4096, 64, 4, 256, 1024}, {4096, 1024, 4, 16, 256}, {4096, 64, 16, 256, 1024}};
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
        int regionX = (region = clipRects[currentRegion])[0];
        int regionWidth = region[2];
        int playerX = player.x;
        int playerY = player.y;
        int margin = 32768;
        if (difficulty == 0) {
            margin = 65536;
        }
        // When difficulty is 0, the horizontal margin doubles to 65536.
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
            // This cap is applied after the region clamp, so it wins over the region's right
            // limit.
            if (newX >= 30000) {
                newX = 30000;
            }
            cameraX = newX;
            cameraY = newY;
            // Scales by 8 and then by 1/4096, so 8192 becomes 16. It is recomputed only when the
            // camera moves, and sprites are repositioned after it.
            cameraX2 = cameraX << 3 >> 12;
            cameraY2 = cameraY << 3 >> 12;
            positionSprites();
        }
    }

    // Returns the index of the last region containing the point, or -1.
    private static int findRegion(int x, int y) {
        int found = -1;
        int length = clipRects.length;
        for (int index = 0; index < length; index++) {
            int left = clipRects[index][0];
            int top = clipRects[index][1];
            int width = clipRects[index][2];
            int height = clipRects[index][3];
            // Regions are half-open, so a point on the right or bottom edge is outside. A later
            // match replaces an earlier one, so overlapping regions resolve to the highest index.
            if (x >= left && x < left + width && y >= top && y < top + height) {
                found = index;
            }
        }
        return found;
    }

    static final int findEntryRegion(int index) {
        // Scales the opposite way to cameraX2, by 4096 and then by 1/8, so 8 becomes 4096. Returns
        // -1 when no region holds the point.
        return findRegion((attackRanges[index][0] << 12) / 8, (attackRanges[index][1] << 12) / 8);
    }

    static final void updateCurrentRegion() {
        // currentRegion becomes -1 when the player lies in no region.
        currentRegion = findRegion(player.x, player.y);
    }

    private static void activateNodes(int direction, int[] bounds) {
        int length = actors.length;
        for (int index = 0; index < length; index++) {
            Unit unit;
            if ((unit = actors[index]).state == 0 && unit.intersects(direction, bounds)) {
                activate(unit);
                unit.state = 1;
                activateLinked(index);
            }
        }
    }

    // Recursively activates up to three linked actors stored at data[9..11].
    private static void activateLinked(int index) {
        int[] data = actors[index].data;
        // Links stop at the first -1, so at most three are followed. Each other value must be a
        // valid index into actors.
        for (int link = 0; link < 3 && data[9 + link] != -1; link++) {
            Unit unit;
            if ((unit = actors[data[9 + link]]).state == 0) {
                activate(unit);
                // Marking the actor before recursing keeps cyclic links from recursing forever.
                unit.state = 1;
                activateLinked(data[9 + link]);
            }
        }
    }

    // Sets the direction to the axis, flipped to point the same way as the vector.
    static final void alignDirection(int vx, int vy, int axisX, int axisY) {
        int dot;
        // Dot product in 12-bit fixed point. Zero means the vector is perpendicular to the axis or
        // empty, and both outputs are cleared.
        if ((dot = (axisX * vx >> 12) + (axisY * vy >> 12)) == 0) {
            dirX = 0;
            animStep = 0;
            return;
        }
        int product = dot;
        // With axis (4096, 0) and vector (-4096, 0), dot is -4096, so dirX is -4096.
        int sign = dot < 0 ? -1 : 1;
        dirX = axisX * sign;
        animStep = axisY * sign;
    }

    static final void advanceCursor() {
        int count;
        // Counts entries up to the first negative value. The cursor wraps within that count and
        // skips activeIndex.
        for (count = 0; count < columnOffsets.length && columnOffsets[count] >= 0; count++) {}
        if (++cursor >= count) {
            cursor = 0;
        }
        if (cursor == activeIndex && ++cursor >= count) {
            cursor = 0;
        }
        if (columnOffsets[cursor] == -1) {
            cursor = 0;
        }
    }

    private static void readTable(int table, int size) {
        seekEntry(2);
        int entries = readUnsignedShort();
        byteTables[0] = new byte[readUnsignedShort() + 1];
        for (int index = 0; index < 4; index++) {
            short[] header = sfxTable[0];
            short value = (short) readUnsignedShort();
            int width = 4;
            int shift = 2;
            header[index] = value;
        }
        for (int index = 0; index < byteTables[0].length; index++) {
            byteTables[0][index] = 0;
        }
        for (int index = 0; index < entries; index++) {
            // Each slot holds the position in read order of the entry whose key it is. A key of
            // the stored size or more throws.
            byteTables[0][readUnsignedShort()] = (byte) index;
        }
    }

    // Advances through a key sequence; returns true once the whole sequence has been entered.
    private static boolean checkKeySequence(int sequence) {
        // Only the expected key advances the sequence, and any other nonzero keys restart it. With
        // no keys down, the position is kept.
        if ((keys & bitMasks[sequence][bitPositions[sequence]]) != 0) {
            bitPositions[sequence]++;
            if (bitPositions[sequence] == bitMasks[sequence].length) {
                bitPositions[sequence] = 0;
                bitDone[sequence] = true;
                return true;
            }
        } else if (keys != 0) {
            bitPositions[sequence] = 0;
        }
        return false;
    }

    private static void toggleOption(int index) {
        if (toggles[index] && isPlayerPlaying(index)) {
            stopSoundIfPlaying(index);
        }
        toggles[index] = !toggles[index];
        // The confirmation sound plays for every option except option 1 being switched off.
        if (index != 1 || toggles[index]) {
            playSound(5, 0, 1);
        }
    }
}
