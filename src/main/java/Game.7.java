import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * All state is static and shared by the drawing and menu helpers below. Every draw call targets
 * backBuffer, so it must be assigned before any of them runs.
 */
public final class Game extends Canvas implements Runnable {
    static byte[][] frameData;

    private static Graphics backBuffer;

    static int frameCounter;

    /**
     * Per-key state read by pollSelection. An entry equal to 1 counts as a press: index 2 moves
     * the cursor forward, index 1 moves it backward, and indexes 5 and 13 confirm.
     */
    static byte[] byteBuffer;
    static boolean paused;
    /**
     * Values 50 to 62 make the dim choice fall back to palette 0, so text that would otherwise use
     * palette 1 looks like highlighted text in the menu and on the status screen.
     */
    static int gameState;
    static int auxState;
    static int[] tileIds;
    static int[] levelTable;
    static int mode2;
    static int auxCount;
    static int x, y;
    static Unit[] units;
    static int[] bounds;
    static int countA;
    static int activeIndex;
    static int bonusCount;
    static Unit[] coins;
    static Unit[] allies;
    static Unit[] cellGrid;
    static Unit[] bases;
    static int cameraX;
    static Tiles[] sprites;
    static Tiles[] sprites2;

    /**
     * Baseline for the row of item dots. drawStatusScreen sets it to 138 and draws the dots 3
     * pixels lower.
     */
    private static int lineHeight = 0;
    /**
     * Extra vertical gap between menu lines, recomputed by drawMenuList: 2 in states 11 and 13,
     * and 7 otherwise. It also sets how far the side arrows sit from the text.
     */
    private static int keyIndex = 0;
    private static int difficulty;
    /**
     * Index of the current item within the current world. Items below it are treated as finished
     * and get rank icons. It also selects the blocked list used by isAvailable and the entry
     * checked by canAdvance.
     */
    private static int iconSpeed;
    static int worldIndex;

    /**
     * When set, the status screen treats every world and item as reached, so all paths, all world
     * icons and every rank icon are drawn.
     */
    private static boolean replayMode;
    private static int bonus;
    /**
     * Indexed by world, then item. A value up to 3 shows rank frame 24, a value of 4 shows frame
     * 25, and anything higher shows frame 26.
     */
    private static byte[][] bestRanks;

    private static Tiles currentDialog;
    private static int dialogSlot;
    /**
     * Filled in order by pushValue, with dialogTimer as the next free slot. resetState rewinds the
     * position to 0 but does not clear old values.
     */
    private static int[] dialogLengths;
    private static int dialogTimer;

    private static boolean needsRedraw2 = true;
    /**
     * Selected menu row. pollSelection keeps it within 0..menuCount-1 and wraps it at both ends.
     */
    private static int cursor;
    /**
     * One row per menu entry. Column 0 is the text id drawn (ids 13 and 23 get extra markers), and
     * column 1 is the value pollSelection returns on confirm.
     */
    private static int[][] gridCost;
    /**
     * Set by pollSelection and read by drawMenuList, so a frame must poll before drawing the list;
     * otherwise the list uses the previous count.
     */
    private static int menuCount;
    private static int[][][] layerA;
    private static int[][][] itemData;
    /**
     * Indexed by world and item. Each entry lists the indices that are not available at that item.
     */
    private static int[][][] layerD;

    private static boolean isBlocked;
    private static boolean hasBonus;
    private static boolean[] cellFlags;
    private static int[] cellCounts;
    private static boolean[] choiceEnabled;

    // per world: index, map icon frame, map x, map y, header frame
    private static int[][] levelParams = {{0, 0, 135, 56, 6}, {1, 1, 69, 81, 7}, {2, 2, 104, 37, 8}, {3, 3, 124, 88, 9},
            {4, 4, 148, 112, 10}, {5, 5, 187, 98, 11}};

    private static boolean offscreenReady;

    /**
     * Draws the screen in layer order: background tiles; the top bar with title and bonus value;
     * the map with walked paths and world icons; the animated cursor; a message panel when status
     * is 1; the bottom bar with one dot per item; and, when pendingBlocks is not negative, a row
     * of five slots. Status 2 means a path is being walked, and progress counts how many of its
     * points are shown.
     */
    private static void drawStatusScreen(int title, int status, int bonusParam, int progressParam, int pendingBlocks) {
        Tiles tiles = sprites[0];

        lineHeight = 138;
        cursorSprite.offsetX = 164;
        cursorSprite.offsetY = 138;
        // The cursor ends up at (164, 129), nine pixels above the dot row baseline.
        cursorSprite.offsetY -= 9;

        paintTiles();

        // The two fills make a 16-pixel bar from y 17 to 33, with a 1-pixel darker edge above and
        // below. The map below starts at y 33.
        backBuffer.setColor(2560777);
        backBuffer.fillRect(0, 17, 176, 16);
        backBuffer.setColor(10172198);
        backBuffer.fillRect(0, 18, 176, 14);

        if (title >= 0) {
            sprites[0].drawText(backBuffer, frameData[title], 88, 10, 3);
        }

        // The label is dim (palette 1) outside states 50 to 62. The palette is reset to 0 straight
        // after, so later text is unaffected.
        tiles.palette = gameState >= 50 && gameState <= 62 ? 0 : 1;
        tiles.drawText(backBuffer, frameData[25], 5, 26, 6);
        tiles.palette = 0;
        drawItem(2, 0, bonus, 171, 26, 10, 36);

        int progress = bonusParam;
        boolean bonusStatus = status == 2;

        int layout = 33;
        int padding = 0;
        Tiles icon = sprites2[62];
        drawImage(backBuffer, 8, padding, layout, 20);
        icon.drawFrame(backBuffer, levelParams[worldIndex][4], padding + imageWidth(8) - 8, layout + 15, 0);

        backBuffer.setColor(16711680);

        // paths between already reached worlds, scaled to 3/4 of the map size
        int pathCount = replayMode ? levelParams.length - 1 : worldIndex;
        // While walking, the last reached path is left out here and drawn partly below instead.
        // With worldIndex 0 this makes pathCount -1, which the later check skips.
        if (bonusStatus) {
            pathCount--;
        }

        // Each path row stores x,y pairs in map units. Every pair is scaled by 3/4, then shifted 5
        // pixels left and 33 down into the map area.
        for (int i = 0; i < pathCount; i++) {
            for (int j = 0; j < pathPoints[i].length; j += 2) {
                drawStatusText(
                        0 + pathPoints[i][j] * 3 / 4 - 5,
                        33 + pathPoints[i][j + 1] * 3 / 4);
            }
        }

        // path being walked right now, with an arrow at its current end
        if (bonusStatus && pathCount >= 0 && progress > 0) {
            // progress counts points, not ints. For example, progress 3 draws the pairs at indexes
            // 0-1, 2-3 and 4-5, and end becomes 4, so the arrow sits on the third point.
            for (int i = 0, count = progress << 1; i < count; i += 2) {
                drawStatusText(
                        0 + pathPoints[pathCount][i] * 3 / 4 - 5,
                        33 + pathPoints[pathCount][i + 1] * 3 / 4);
            }

            int end = (progress << 1) - 2;
            drawArrow(
                    0 + pathPoints[pathCount][end] * 3 / 4 - 5,
                    33 + pathPoints[pathCount][end + 1] * 3 / 4 - 5,
                    1);
        }

        int autoValue = replayMode ? levelParams.length - 1 : worldIndex;

        // The bound is inclusive, so the current world's icon is drawn too.
        for (int i = 0; i <= autoValue; i++) {
            int px = levelParams[i][2] * 3 / 4;
            int py = levelParams[i][3] * 3 / 4;

            icon.drawFrame(backBuffer, levelParams[i][1], 0 + px - 5, 33 + py, 0);

            // When nothing is being walked, the arrow marks the current world: py drops by 25 and
            // the arrow is drawn 10 lower, ending 15 pixels above the icon.
            if (!bonusStatus && i == worldIndex) {
                py -= 25;
                drawArrow(0 + px - 3, 33 + py + 10, 1);
            }
        }

        AnimationSprite cursor2 = cursorSprite;
        int priority = 6;
        cursor2.play(priority, -1, -1);
        cursorSprite.paint(backBuffer);

        // Panel height follows the wrapped text. With a measured height of 20, the panel spans y
        // 29 to 65 and the text is centred around y 46.
        if (status == 1 && progressParam >= 0) {
            int panelHeight = sprites[3].measureWrapped(frameData[progressParam], 167);
            drawPanel(0, 5, 115 - panelHeight - 16 - 50, 167, panelHeight + 16, 151);
            sprites[3].drawWrapped(backBuffer, frameData[progressParam], 88, 115 - (panelHeight + 15) / 2 - 50 - 2, 167, 3);
        }

        fillBands(0, 133, 176, 15);
        drawImage(backBuffer, 9, 88, 141, 3);

        int spacing = imageWidth(9);
        int dotSize = 9;
        int base = 176;
        int offset = 4;
        // Centre of the dot row, placed a quarter of the free width in from the right edge. With
        // an image width of 60, (176 - 60) / 4 is 29, so statusX is 147.
        int statusX = base - (176 - spacing) / offset;

        tiles = sprites[0];
        int itemCount = itemData[worldIndex].length;

        int max = replayMode ? itemCount : iconSpeed;
        // Starting half the row span left of statusX centres the dots. For example, 5 items span
        // 36 pixels, so the first dot sits 18 pixels left of centre.
        padding = statusX - ((itemCount - 1) * dotSize >> 1);

        for (int i = 0; i < itemCount; i++) {
            // The current item (i == max) keeps palette 0 like the finished ones, but rank icons
            // below are drawn only for i < max.
            tiles.palette = i <= max ? 0 : (gameState >= 50 && gameState <= 62 ? 0 : 1);
            tiles.drawFrameInSet(backBuffer, 1, i, padding, lineHeight + 3, 0);

            if (i < max) {
                byte level;
                if ((level = bestRanks[worldIndex][i]) <= 3) {
                    level = 24;
                } else if (level == 4) {
                    level = 25;
                } else {
                    level = 26;
                }
                sprites2[60].drawFrame(backBuffer, level, padding, lineHeight + 3, 0);
            }
            padding += dotSize;
        }

        if (pendingBlocks >= 0) {
            Tiles ready = sprites2[26];

            int widthPadding = 2;
            int spaceBetween = 2;

            int readyWidth = ready.moduleWidth(widthPadding) + spaceBetween;
            int readyHeight = ready.moduleHeight(widthPadding);

            int totalSlots = 5;

            // Centres the five slots a quarter of the free width in from the left. The trailing
            // gap is subtracted, so only the four inner gaps count toward the row width.
            padding = (176 - imageWidth(9)) / 4
                    - (totalSlots * readyWidth - spaceBetween) / 2;

            int y = 127;

            // The first pendingBlocks slots use module 2 and the rest use module 0. Each is
            // vertically centred in a 30-pixel band starting at y 127. With more than five pending
            // blocks, the first loop draws them all and the second draws none.
            for (int i = 0; i < pendingBlocks; i++) {
                ready.drawModule(backBuffer, 2, padding, y + (30 - readyHeight) / 2, 0);
                padding += readyWidth;
            }

            for (int i = pendingBlocks; i < totalSlots; i++) {
                ready.drawModule(backBuffer, 0, padding, y + (30 - readyHeight) / 2, 0);
                padding += readyWidth;
            }
        }
    }

    /**
     * Draws three nested bands, each starting 4 pixels lower and 8 pixels shorter, so the inner
     * bands stay centred. For example, height 17 gives bands of 17, 9 and 1 pixels.
     */
    private static void fillBands(int x1, int y1, int width, int height) {
        backBuffer.setColor(2560777);
        backBuffer.fillRect(x1, y1, width, height);

        backBuffer.setColor(4987412);
        y1 += 4;
        backBuffer.fillRect(x1, y1, width, height - 8);

        backBuffer.setColor(10172198);
        y1 += 4;
        backBuffer.fillRect(x1, y1, width, height - 16);
    }

    private static void fillHeaderBar(int x1, int y1, int width) {
        fillBands(x1, y1, width, 17);
    }

    private static void drawCursor(int x1, int y1) {
        sprites2[60].drawFrame(backBuffer, 17, x1, y1, 0);
    }

    /**
     * The flag is negated on entry, so false places the icon at the right edge (x 176) and true at
     * the left edge; drawTitleScreen therefore puts button 1 on the right and button 0 on the
     * left. Text cases pass 36 or 40 as the last argument, which match the MIDP anchor values for
     * bottom-left and bottom-right, with the text bottom at y 204.
     */
    private static void drawButtonIcon(int buttonType, boolean alignRight) {
        alignRight = !alignRight;
        Tiles ic = sprites2[60];

        int x1 = 0;
        int y1 = 0;

        sprites[0].palette = 0;

        switch (buttonType) {
            case 3:
                x1 = 0;
                y1 = 36;

                if (alignRight) {
                    x1 = 176;
                    y1 = 40;
                }
                sprites[0].drawText(backBuffer, frameData[422], x1, 204, y1);
                return;

            case 4:
                x1 = 0;
                y1 = 36;

                if (alignRight) {
                    x1 = 176;
                    y1 = 40;
                }
                sprites[0].drawText(backBuffer, frameData[423], x1, 204, y1);
                return;

            case 5:
                x1 = 0;
                y1 = 36;

                if (alignRight) {
                    x1 = 176;
                    y1 = 40;
                }
                sprites[0].drawText(backBuffer, frameData[422], x1, 204, y1);
                return;

            case 6:
                x1 = 0;
                y1 = 36;

                if (alignRight) {
                    x1 = 176;
                    y1 = 40;
                }
                sprites[0].drawText(backBuffer, frameData[426], x1, 204, y1);
                return;

            case 7:
                x1 = 0;
                y1 = 36;

                if (alignRight) {
                    x1 = 176;
                    y1 = 40;
                }

                sprites[0].drawText(backBuffer, frameData[423], x1, 204, y1);
                return;

            case 8:
                x1 = 0;
                y1 = 36;

                if (alignRight) {
                    x1 = 176;
                    y1 = 40;
                }
                sprites[0].drawText(backBuffer, frameData[427], x1, 204, y1);
                return;

            case 9:
                x1 = 0;
                y1 = 36;

                if (alignRight) {
                    x1 = 176;
                    y1 = 40;
                }

                sprites[0].drawText(backBuffer, frameData[428], x1, 204, y1);
                return;

            // Module variants measure the module so its bottom edge lands on y 204 and, when on
            // the right, its right edge on x 176. Cases 0 and 2 share module 1, and unknown types
            // draw nothing.
            case 1:
                x1 = 0;
                y1 = 204 - ic.moduleHeight(0);

                if (alignRight) {
                    x1 = 176 - ic.moduleWidth(0);
                }

                ic.drawModule(backBuffer, 0, x1, y1, 0);
                return;

            case 0:
            case 2:
                x1 = 0;
                y1 = 204 - ic.moduleHeight(1);

                if (alignRight) {
                    x1 = 176 - ic.moduleWidth(1);
                }

                ic.drawModule(backBuffer, 1, x1, y1, 0);
                return;

            default:
                return;
        }
    }

    /**
     * Clamps first, so a shrunken menu never leaves cursor out of range, then applies forward and
     * backward presses with wraparound. With count 3, forward from 2 gives 0 and backward from 0
     * gives 2; both presses in one call cancel out. Confirm reads column 1 at the cursor after
     * these moves; otherwise the result is -1. Every change sets needsRedraw2.
     */
    private static int pollSelection(int count) {
        int result = -1;
        menuCount = count;

        if (cursor < 0) {
            cursor = 0;
        }

        if (cursor >= count) {
            cursor = count - 1;
        }

        if (byteBuffer[2] == 1) {
            playSound(1, 0, 1);
            cursor = (cursor + 1) % count;
            needsRedraw2 = true;
        }

        if (byteBuffer[1] == 1) {
            playSound(1, 0, 1);
            if (--cursor < 0)
                cursor += count;

            needsRedraw2 = true;
        }

        if (byteBuffer[5] == 1 || byteBuffer[13] == 1) {
            playSound(2, 0, 1);
            result = gridCost[cursor][1];
            needsRedraw2 = true;
        }

        return result;
    }

    private static void drawMenuList(int centerY, int y1) {
        keyIndex = (13 == gameState) || (11 == gameState) ? 2 : 7;

        Tiles tiles = sprites[0];

        // The list is centred on centerY, and total leaves out the gap after the last line. With a
        // line height of 12 and gap 7, step is 19 and three entries span 50 pixels, so drawing
        // starts 25 above centerY. The y1 argument is overwritten.
        int step = tiles.lineMetrics[2] + keyIndex;
        int total = step * menuCount - keyIndex;
        y1 = centerY - (total >> 1);
        tiles.palette = 0;

        for (int i = 0; i < menuCount; i++) {
            // Entry 13 always uses palette 3, even when selected. Otherwise the cursor row uses
            // palette 0 and the other rows follow the state-dependent choice.
            tiles.palette = gridCost[i][0] == 13
                    ? 3
                    : (i == cursor
                            ? 0
                            : (gameState >= 50 && gameState <= 62 ? 0 : 1));

            tiles.drawText(backBuffer, frameData[gridCost[i][0]], 88, y1, 3);

            if (i == cursor) {
                // Relies on Tiles.lastTextWidth left by the drawText just above, so the arrows sit
                // keyIndex + 3 pixels outside each end of the actual text. The markers below read
                // the width the same way.
                int arrowX = 88 - (Tiles.lastTextWidth >> 1) - keyIndex - 3;
                int arrowY = y1 - 2;
                drawArrow(arrowX, arrowY, 3);

                arrowX = 88 + (Tiles.lastTextWidth >> 1) + keyIndex + 3;
                arrowY = y1 - 2;
                drawArrow(arrowX, arrowY, 2);
            }

            if (offscreenReady && gridCost[i][0] == 13) {
                drawCursor(88 + (Tiles.lastTextWidth >> 1) + (keyIndex << 1) / 3 + 15 + 3,
                        y1 - 3);
            }

            if (gridCost[i][0] == 23 && hasBonus) {
                drawCursor(88 + (Tiles.lastTextWidth >> 1) + keyIndex + 18, y1 - 3);
            }

            y1 += step;
        }
    }

    /**
     * Only title is used. The text is wrapped to 166 pixels and centred at (88, 102), then button
     * 1 goes at the bottom right and button 0 at the bottom left.
     */
    private static void drawTitleScreen(int title, int bg, int platform) {

        paintTiles();
        Tiles tiles = sprites[0];

        tiles.palette = 0;
        tiles.drawWrapped(backBuffer, frameData[title], 88, 102, 166, 3);

        drawButtonIcon(1, false);
        drawButtonIcon(0, true);
    }

    /**
     * difficulty 0 or 1 picks the frame pair par8/par7, and other values leave both at frame 0.
     * States outside the switch draw only the frame, because textId stays -1 and no text is drawn.
     */
    private static void drawDialog(int state) {
        fillHeaderBar(0, 26, 176);
        backBuffer.setColor(2560777);
        backBuffer.fillRect(0, 41, 176, 88);

        backBuffer.setColor(4987412);
        backBuffer.fillRect(22, 46, 132, 68);

        backBuffer.setColor(10172198);
        backBuffer.drawRect(22, 46, 132, 68);

        int textId = -1;
        int par8 = 0, par7 = 0;

        if (difficulty == 0) {
            par8 = 11;
            par7 = 22;
        } else if (difficulty == 1) {
            par8 = 12;
            par7 = 23;
        }

        switch (state) {
            case 10:
                drawSprite(290, 88, 20, 3);
                textId = 243;

                sprites2[difficultyRows()].drawFrame(backBuffer, 0, 35, 112, 0);

                sprites2[60].drawFrame(backBuffer, 20, 22, 112, 0);
                break;

            case 11:
                drawSprite(290, 88, 20, 3);
                textId = 244;

                sprites2[60].drawFrame(backBuffer, par7, 144, 112, 0);
                break;

            case 12:
                drawSprite(290, 88, 20, 3);
                textId = 245;

                sprites2[60].drawFrame(backBuffer, par7, 144, 112, 0);
                sprites2[60].drawFrame(backBuffer, 21, 22, 112, 0);
                break;

            case 1:
                sprites2[60].drawFrame(backBuffer, par8, 35, 112, 0);
                sprites2[60].drawFrame(backBuffer, 13, 35, 112, 0);

                sprites2[60].drawFrame(backBuffer, 14, 35, 112, 0);
                textId = 238;
                break;

            case 0:
                sprites2[60].drawFrame(backBuffer, par8, 35, 112, 0);
                textId = 237;
                break;

            case 2:
                sprites2[60].drawFrame(backBuffer, par8, 35, 112, 0);
                sprites2[60].drawFrame(backBuffer, 13, 35, 112, 0);

                sprites2[60].drawFrame(backBuffer, 15, 35, 112, 0);
                textId = 239;
                break;

            case 3:
                sprites2[60].drawFrame(backBuffer, par8, 35, 112, 0);
                sprites2[60].drawFrame(backBuffer, 13, 35, 112, 0);

                sprites2[60].drawFrame(backBuffer, 16, 35, 112, 0);
                textId = 240;
                break;

            case 4:
                sprites2[60].drawFrame(backBuffer, par8, 35, 112, 0);
                textId = 241;
                break;

            case 5:
                sprites2[60].drawFrame(backBuffer, par8, 35, 112, 0);
                textId = 242;
                break;
        }

        fillHeaderBar(0, 124, 176);
        drawImage(backBuffer, 9, 88, 131, 3);
        Tiles tiles = sprites[0];

        if (textId >= 0) {
            tiles.drawWrapped(backBuffer, frameData[textId], 88, 152, 152, 17);
        }
    }

    /**
     * Opens the archive, reads entry 71, closes it, then builds images and drops the raw data. Any
     * exception is swallowed and currentDialog keeps its previous value, which drawLogo then uses.
     */
    private static void loadLogoSprite() {
        Tiles tiles;
        try {
            openArchive("sprite");

            (tiles = new Tiles()).load(readEntry(71),
                    0,
                    0,
                    -1);
            closeArchive();

            tiles.buildImages(0, 0, -1, -1);
            tiles.releaseData();
            currentDialog = tiles;
        } catch (Exception ignored) {
        }
    }

    private static void drawLogo(int title, int bg) {
        int[] rect = new int[4];
        // rect[2] and rect[3] serve as the frame's width and height, so frame 0 is centred on (88,
        // 102).
        currentDialog.getFrameRect(rect, 0, 0, 0, 0);

        int y = 102 - (rect[3] >> 1);
        int x = 88 - (rect[2] >> 1);

        currentDialog.drawFrame(backBuffer, 0, x, y, 0);
    }

    /**
     * Refuses to advance when the current item's third value is negative or when isBlocked is set.
     */
    private static boolean canAdvance() {
        if (itemData[worldIndex][iconSpeed][2] < 0 || isBlocked) {
            return false;
        }
        return true;
    }

    /**
     * Clears the seven flagsB slots, then marks slot ts[j][2] for each entry j that is set in
     * flagsA but listed as unavailable for the current item. ts[j][2] must stay within 0..6, and
     * flagsA must be at least as long as ts.
     */
    private static void updateBlockedFlags() {
        int[][] ts = layerA[worldIndex];

        for (int i = 0; i < 7; i++) {
            flagsB[i] = false;
        }

        for (int j = 0; j < ts.length; j++) {
            int i = ts[j][2];

            if (flagsA[j]) {
                if (!isAvailable(j)) {
                    flagsB[i] = true;
                }
            }
        }
    }

    /**
     * Types 0 to 3 map to the frame with the same number. Any other type passes frame -1 to
     * drawFrame.
     */
    private static void drawArrow(int x1, int y1, int type) {
        int frameIndex = -1;
        switch (type) {
            case 0:
                frameIndex = 0;
                break;
            case 1:
                frameIndex = 1;
                break;
            case 2:
                frameIndex = 2;
                break;
            case 3:
                frameIndex = 3;
                break;
        }

        sprites2[61].drawFrame(backBuffer, frameIndex, x1, y1, 0);
    }

    /**
     * A linear scan of the current item's list. An empty list makes every index available.
     */
    private static boolean isAvailable(int n) {
        int[] blocked = layerD[worldIndex][iconSpeed];

        for (int i = 0; i < blocked.length; i++) {
            if (blocked[i] == n) {
                return false;
            }
        }

        return true;
    }

    /**
     * Checks only the items before the current one (0 to iconSpeed - 1). An index listed only at
     * the current item therefore returns false, and with iconSpeed 0 the result is always false.
     */
    private static boolean isUsedAnywhere(int index) {
        int world = worldIndex;
        int speed = iconSpeed;

        for (int i = 0; i < speed; i++) {
            int[] blocked = layerD[world][i];

            for (int j = 0; j < blocked.length; j++) {
                if (blocked[j] == index) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * cellCounts and cellFlags must hold at least 72 entries and choiceEnabled at least 10.
     * Setting dialogSlot to -1 marks that no slot is in use.
     */
    private static void resetState() {
        dialogSlot = -1;
        dialogTimer = 0;

        for (int i = 0; i < 72; i++) {
            cellCounts[i] = 0;
            cellFlags[i] = true;
        }

        for (int i = 0; i < 10; i++) {
            choiceEnabled[i] = false;
        }

        Tiles.reset();
    }

    /**
     * Has no bounds check: pushing more values than dialogLengths has slots since the last
     * resetState throws ArrayIndexOutOfBoundsException.
     */
    private static void pushValue(int value) {
        dialogLengths[dialogTimer] = value;
        dialogTimer++;
    }

    /**
     * flagsA is read once per layerA entry of the current world. flagsB has one slot per group
     * 0..6 and is rebuilt by updateBlockedFlags.
     */
    private static boolean[] flagsA;
    private static boolean[] flagsB;

    /**
     * Repositioned, played and painted by drawStatusScreen each time it runs.
     */
    private static AnimationSprite cursorSprite;
}
