import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state is static, and every draw helper paints through the shared graphics field, which must
 * be set before any of them runs. Layouts assume a 128 by 128 screen.
 */
public final class GameCanvas extends Canvas implements Runnable, CommandListener {
    static byte[][] imageData;
    static Graphics graphics;

    private static boolean redraw;
    public static int keys;
    public static int frameTimer;
    private static int screen;
    /**
     * -1 means no previous screen, so the first entry into screen 11 counts as coming from
     * outside.
     */
    private static int prevScreen = -1;
    static Unit player;        // player unit
        private static int gold;
        static int currentRegion;
        static int[] frameIndices;
        static int dirX;
        static int animStep;
        static byte[] dataBuffer;
    static int[][] attackRanges;
        static int[][] entryData;
        static int difficulty2;
        static int activeCount;
        static Unit[] actorsA;
        static Unit[] actorsB;
        static int[] columnOffsets;
        static int cursor;
        static int cameraX2;
        static int cameraY2;
        private static boolean hardMode;
        static Sprite[] sprites;
        static Sprite[] fonts;
        private static int bestLevel;
        private static int clipL;
        static int difficulty;
        private static boolean busy;
        private static int idleTimeout;
        private static int idleLimit;
        private static byte[][] progressValues;
        private static byte[][] progressStates;
        private static boolean[][] progressFlags;
        private static int lastPage;
        private static AnimatedSprite firstActor;
        private static AnimatedSprite secondActor;
        private static int dirtyFlags;
        private static int hudState;
        private static int cameraSpeed;
        private static int cameraTargetX;
        private static int focusId;
        private static AnimatedSprite focusActor;
        static int[] slotTimers;
        static int[] slotX;
        static int[] slotY;
        static int[] slotFrame;
        static int[] slotImage;
        private static AnimatedSprite[] actorList;
        private static int rewardAmount;
        private static int rewardTimer;
        private static int rewardX;
        private static int rewardY;
        private static int menuIndex;
        private static int[][] menuItems;
        private static int menuCount;
        private static int arrowOffset;
        private static int[][] gameMenuItems;
        private static int[][] optionItems, hardOptionItems;
        private static int[][] groupItems;
    private static Image cachedImage;
        private static int enabledCount;
        private static boolean[] optionFlags;


    private static void resetProgress() {
        difficulty = 0;
        bestLevel = 0;
        clipL = 0;
        busy = false;
        // Each of the first groupItems.length rows needs at least 10 entries in all three progress
        // tables.
        for (int i = 0; i < groupItems.length; i++) {
            for (int j = 0; j < 10; j++) {
                progressStates[i][j] = 0;
            }
            for (int j = 0; j < 10; j++) {
                progressValues[i][j] = 0;
                progressFlags[i][j] = true;
            }
        }
        idleTimeout = 0;
        idleLimit = 0;
    }

    // left, top and style are not used
    private static void drawLabel(int left, int top, int value,
        int x, int y, int style) {
        Sprite font = sprites[0];
        Sprite.formatNumber(value);
        // This inserts glyph 112 in front of the formatted digits, so formatNumber must leave
        // textStart at 1 or more.
        Sprite.textStart--;
        Sprite.numberText[Sprite.textStart] = 112;
        font.mode = 0;
        font.drawText(graphics, Sprite.numberText, x, y, 10);
        // The shared number buffer range is cleared so later text calls don't pick up these
        // digits.
        Sprite.textStart = -1;
        Sprite.textEnd = -1;
    }

    private static void initActors() {
        // This must run before resetActors, clearActorFlags, showCursorAt or drawHits, which index
        // these arrays. fonts[19] must already be loaded.
        firstActor = new AnimatedSprite();
        firstActor.tileSet = fonts[19];
        secondActor = new AnimatedSprite();
        secondActor.tileSet = fonts[19];
        slotTimers = new int[6];
        slotX = new int[6];
        slotY = new int[6];
        slotFrame = new int[6];
        slotImage = new int[6];
        actorList = new AnimatedSprite[12];
        for (int i = 0; i < 12; i++) {
            actorList[i] = new AnimatedSprite();
        }
    }

    private static void resetActors() {
        firstActor.play(0, -1, -1);
        secondActor.play(1, -1, -1);
        // Actors are hidden before their animations restart. Even-indexed actors start at x 0 and
        // odd ones at x 128, and actor i plays animation 9 + i, so 9..20.
        dirtyFlags |= 8 | 2 | 1;
        hudState = 3;
        focusId = -1;
        cameraSpeed = 0;
        for (int i = 0; i < 6; i++) {
            slotTimers[i] = 0;
        }
        clearActorFlags();
        for (int i = 0; i < 12; i++) {
            final AnimatedSprite anim = actorList[i];
            if ((i & 1) == 0) {
                anim.offsetX = 0;
            } else {
                anim.offsetX = 128;
            }
            anim.tileSet = fonts[19];
            anim.play(9 + i, -1, -1);
        }
    }

    // Fills a box and surrounds it with a bordered frame.
    private static void drawFramedBox(int x, int y, int width, int height) {
        graphics.setColor(0x271309);
        // The fill starts 15 px above y. Bars 12 px high then go above and below it, and 12-px
        // side columns span the whole height. For example y 40 and height 20 fill y 25..60, with
        // bars at 13..25 and 60..72 and sides at 13..72.
        graphics.fillRect(x, y - 15, width, height + 15);

        int i2 = height + 15;
        int k = width;
        int j1 = y - 15;
        int k1 = x;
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

    private static void drawPanel(int x, int y, int i1, int j1, int k1) {
        // The caller's colour is saved and restored. The tail frame from fonts[20] is drawn at x
        // k1 on the panel's bottom edge.
        int l1 = graphics.getColor();
        graphics.setColor(0x4c1a14);
        graphics.fillRoundRect(x, y - 2, i1, j1, 3, 3);
        graphics.setColor(0x271309);
        graphics.fillRoundRect(x + 1, (y - 2) + 1, i1 - 2, j1 - 2, 3, 3);
        Sprite fontP = fonts[20];
        fontP.drawFrameAt(graphics, 0, k1, y + j1 - 2, 0);
        graphics.setColor(l1);
    }

    static final void drawSprite(byte[] message, int x, int y, boolean found) {
        Sprite sprite1 = sprites[0];
        int i1 = 88; // text box width
        int j1 = sprite1.wrappedHeight(message, i1);
        int k1;
        // Single-line text gets a box fitted to its width, with half-width = text width / 2 + 7.
        // Text that wraps uses a fixed half-width of 51, which gives a 96-px panel around the
        // 88-px wrap width.
        if (j1 <= sprite1.metrics[2]) {
            sprite1.measure(message, 0, message.length);
            k1 = (Sprite.lastWidth >> 1) + 7;
        } else {
            k1 = 51;
        }
        j1 += 6;
        byte byte0 = 0;
        final int boxX = x;
        // The box is pushed down so its top is at least 0, and sideways so it stays inside the
        // 128-px width. The bottom is never clamped.
        if ((y - j1) + byte0 < 0) {
            y = j1;
        }
        if (x - k1 < 0) {
            x = k1;
        }
        if (x + k1 > byte0 + 128) {
            x = (byte0 + 128) - k1;
        }
        // drawPanel receives boxX, the x before clamping, so the tail still points at the original
        // position after the box is pushed inside the screen.
        drawPanel((x - k1) + 3, (y - j1) + byte0, (k1 << 1) - 6, j1, boxX);
        int oldAttr = sprite1.mode;
        sprite1.mode = 0;
        sprite1.drawWrapped(graphics, message, x, ((y - (j1 >> 1)) - 4) + byte0, i1, 3);
        sprite1.mode = oldAttr;
    }

    static final void setFocus(int j, AnimatedSprite animationsprite) {
        focusActor = animationsprite;
        focusId = j;
        final int[] frameBox = focusActor.bounds();
        // The camera target is the horizontal middle of the actor's bounds. For example bounds 20
        // to 50 give 35.
        cameraTargetX = frameBox[0] + (frameBox[2] - frameBox[0] >> 1);
        cameraSpeed = 6144;
    }

    private static void placeActor(int i, int j, AnimatedSprite ainmsprite, int aoff) {
        if (j < 10) {
            // y is clamped to 10..127, the same range showCursorAt uses.
            j = 10;
        }
        if (j > 127) {
            j = 127;
        }
        ainmsprite.offsetX = i;
        ainmsprite.offsetY = j;
        // The animation restarts only when it changes, so calling this every frame keeps it
        // running. A negative aoff keeps the current one.
        if (aoff >= 0 && ainmsprite.currentAnimation != aoff) {
            ainmsprite.play(aoff, -1, -1);
        }
        ainmsprite.paint(graphics);
    }

    private static void drawHits(final Graphics g) {
        for (int i = 0; i < 6; i++) {
            if (slotTimers[i] > 0) {
                final int scrollX = slotX[i] - cameraX2; // screen position
                // Slot positions are world coordinates. The popup is drawn 20 px above the slot
                // point, shifted by the camera.
                final int scrollY = (slotY[i] - 20) - cameraY2; // screen position
                drawPanel(scrollX - 11, scrollY - 14, 24, 18, scrollX);
                fonts[18].drawAnimFrame(g, slotImage[i], 0, scrollX + 3 - 1,
                        (scrollY + 4) + 1, 0);
                fonts[19].drawAnimFrame(g, 23, slotFrame[i], scrollX + 2, scrollY - 8, 0);
            }
        }
    }

    static final void startMessage(int i, Unit creature) {
        // values[7] indexes actorsA, so it must be a valid index. Gold is added at once, while the
        // popup position and 15-tick timer only drive the display.
        final int unitIndex = creature.values[7];
        final AnimatedSprite anmsprite = actorsA[unitIndex].parts[0];
        final int l = anmsprite.getX();
        final int i1 = anmsprite.getY();
        rewardAmount = i;
        rewardTimer = 15;
        rewardX = l;
        rewardY = i1;
        gold += i;
        dirtyFlags |= 8;
    }

    private static void clearActorFlags() {
        for (int i = 0; i < 12; i++) {
            actorList[i].visible = false;
        }
    }

    static void showCursorAt(int index, int x, int y) {
        if (y < 10) {
            y = 10;
        }
        if (y > 127) {
            y = 127;
        }
        int i1 = 0;
        if ((i1 = findRegion((x + cameraX2 << 12) / 8,
                (y + cameraY2 << 12) / 8)) != currentRegion) {
            final boolean flag = index == 8 || index == 9;
            AnimatedSprite anmsprite = actorList[10];
            AnimatedSprite anmsprite1 = actorList[11];
            // Indices 8 and 9 use actor 11 and the rest use actor 10. This returns early when the
            // marker chosen for this index is already showing.
            if ((!flag || anmsprite1.visible) && (flag || anmsprite.visible)) {
                return;
            }
            int j1 = -1;
            // Only the first kind-5 tile in the current region, other than Unit.activeIndex, gets
            // the marker, because of the break below. The scan resumes from j1 + 1 each time.
            for (int k2 = 0; (j1 = findTileKind(5, (j1 + 1))) != -1;) {
                if (Unit.activeIndex != j1 && findRegionAt(j1) == currentRegion) {
                    if (flag) {
                        anmsprite.visible = false;
                        anmsprite = anmsprite1;
                    }
                    anmsprite.visible = true;
                    anmsprite.offsetX = attackRanges[j1][0] - cameraX2;
                    int k1 = 0;
                    // A marker on the left half of the 128-px screen plays animation 19 or 21. One
                    // on the right half plays 20 or 22.
                    if (anmsprite.offsetX < 64) {
                        k1 = flag ? 21 : 19;
                        anmsprite.offsetX = abs(anmsprite.offsetX, 0);
                    } else {
                        k1 = flag ? 22 : 20;
                        anmsprite.offsetX = max(anmsprite.offsetX, 128);
                    }
                    if (anmsprite.currentAnimation != k1) {
                        anmsprite.play(k1, -1, -1);
                    }
                    anmsprite.offsetY = attackRanges[j1][1] - cameraY2;
                    break;
                }
            }
        } else {
            // In the same region, only y is set. x keeps the value resetActors gave it: 0 for even
            // indices, 128 for odd ones.
            final AnimatedSprite anmsprite2 = actorList[index];
            if (!anmsprite2.visible) {
                anmsprite2.visible = true;
                anmsprite2.offsetY = y;
            }
        }
    }

    private static void drawActors(Graphics g) {
        for (int i = 0; i < 12; i++) {
            AnimatedSprite anim = actorList[i];
            if (anim.visible) {
                anim.paint(g);
            }
        }
    }

    private static void clearScreen() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 128);
    }

    private static void drawBar(int i, int j, int k, int delta) {
        graphics.setColor(0x271309); // dark brownish red
        graphics.fillRect(i, j, k, delta);
        graphics.setColor(0x4c1a14); // medium brownish red
        // Each band is inset 4 px top and bottom. For example delta 30 at j 10 gives dark 10..40,
        // medium 14..36 and light 18..32.
        graphics.fillRect(i, j + 4, k, delta - 8);
        graphics.setColor(0x9b3726); // lighter brownish red
        graphics.fillRect(i, j + 4 + 4, k, delta - 8 - 8);
    }

    private static void drawBarShort(int i, int j, int k) {
        drawBar(i, j, k, 12);
    }

    private static void showMenuItems(final int rightIndex, final int leftIndex) {
        // The first argument is drawn in the bottom-right corner and the second in the
        // bottom-left. An index with no case, such as -1, draws nothing there.
        drawMenuIcon(rightIndex, false);
        drawMenuIcon(leftIndex, true);
    }

    private static void drawMenuIcon(int icon, boolean left) {
        final Sprite fontP = fonts[34];
        final Sprite view = sprites[0];
        view.mode = 0;
        int y = 0;
        int x = 0;
        int anchor = 0;
        switch (icon) {
            case 0:
            case 2:
                // Icons 0 and 2 share frame 1. Text icons 3 and 5 share string 42, and 4 and 7
                // share string 43.
                y = 128 - fontP.frameHeight(1);
                if (!left) {
                    x = 128 - fontP.frameWidth(1);
                }
                fontP.drawFrame(graphics, 1, x, y, 0);
                break;
            case 1:
                y = 128 - fontP.frameHeight(0);
                if (!left) {
                    x = 128 - fontP.frameWidth(0);
                }
                fontP.drawFrame(graphics, 0, x, y, 0);
                break;
            case 3:
                // 36 = BOTTOM | LEFT, 40 = BOTTOM | RIGHT
                x = 0;
                anchor = 36;
                if (!left) {
                    x = 128;
                    anchor = 40;
                }
                sprites[0].drawText(graphics, imageData[42],
                    x, 128, anchor);
                break;
            case 4:
                x = 0;
                anchor = 36;
                if (!left) {
                    x = 128;
                    anchor = 40;
                }
                sprites[0].drawText(graphics, imageData[43],
                    x, 128, anchor);
                break;
            case 5:
                x = 0;
                anchor = 36;
                if (!left) {
                    x = 128;
                    anchor = 40;
                }
                sprites[0].drawText(graphics, imageData[42],
                    x, 128, anchor);
                break;
            case 6:
                x = 0;
                anchor = 36;
                if (!left) {
                    x = 128;
                    anchor = 40;
                }
                sprites[0].drawText(graphics, imageData[46],
                    x, 128, anchor);
                break;
            case 7:
                x = 0;
                anchor = 36;
                if (!left) {
                    x = 128;
                    anchor = 40;
                }
                sprites[0].drawText(graphics, imageData[43],
                    x, 128, anchor);
                break;
            case 8:
                x = 0;
                anchor = 36;
                if (!left) {
                    x = 128;
                    anchor = 40;
                }
                sprites[0].drawText(graphics, imageData[47],
                    x, 128, anchor);
                break;
            case 9:
                x = 0;
                anchor = 36;
                if (!left) {
                    x = 128;
                    anchor = 40;
                }
                sprites[0].drawText(graphics, imageData[48],
                    x, 128, anchor);
                break;
        }
    }

    // returns menu selection
    private static int handleMenuInput(int i, int j) {
        int k = -1;
        menuCount = i;
        if (menuIndex < 0) {
            menuIndex = 0;
        }
        if (menuIndex >= i) {
            menuIndex = i - 1;
        }
        if ((keys & 0x200) != 0) {
            playSound(4, 0, 1);
            if (j != -1) {
                // Wrapping uses j, the enabled count, when given. Rows at or past j are then never
                // reached, so disabled rows must come after the enabled ones. A j of 0 here makes
                // % throw ArithmeticException.
                menuIndex = (menuIndex + 1) % j;
            } else {
                menuIndex = (menuIndex + 1) % i;
            }
            redraw = true;
        }
        if ((keys & 8) != 0) {
            playSound(4, 0, 1);
            menuIndex--;
            if (menuIndex < 0) {
                if (j != -1) {
                    menuIndex += j;
                } else {
                    menuIndex += i;
                }
            }
            redraw = true;
        }
        if ((keys & 0x40) != 0
                || (keys & 0x2000) != 0) {
            playSound(5, 0, 1);
            // The returned action is column 1 of the row, except screens 13 and 19 always return
            // 19 and 20. Screen 6 records the row in lastPage for screen 31.
            k = menuItems[menuIndex][1];
            if (screen == 13) {
                k = 19;
            } else if (screen == 19) {
                k = 20;
            } else if (screen == 6) {
                lastPage = menuIndex;
            }
            // Screen 14 applies the option right away and returns -1, so the menu stays open.
            // updateMenu skips selectMenuItem for this screen so it isn't applied twice.
            if (screen == 14) {
                k = -1;
                selectMenuItem();
            }
        }
        if ((keys & 0x4000) != 0) {
            // Back leads to 11 or 6 on screens 13 and 14, depending on hardMode, and to 13 from
            // screen 19. Other screens return -1.
            if (screen == 13 || screen == 14) {
                if (!hardMode) {
                    k = 11;
                } else {
                    k = 6;
                }
            } else if (screen == 19) {
                k = 13;
            }

        }
        return k;
    }

    private static void drawTitle(int titleIndex, int icon,
            int indentAmount) {
        clearScreen();
        final Sprite view1 = sprites[0];
        view1.mode = 0;
        view1.drawWrapped(graphics, imageData[titleIndex], 64, 64, 118, 3);
        view1.drawWrapped(graphics, imageData[titleIndex], 64, 64, 118, 3);
        showMenuItems(1, icon);
    }

    private static void updateMenu(int i, int ai[][], int j,
            boolean flag, final int indentAmount) {
        // i selects the phase: 0 initialises on entry and 2 runs each frame. Dropping cachedImage
        // before gc frees its memory for the new menu.
        if (i == 0) { // init
            if (cachedImage != null) {
                cachedImage = null;
                System.gc();
            }
            menuIndex = 0;
            menuItems = ai;
            if (screen == 19) {
                if (!busy) {
                    clipL = bestLevel;
                }
                menuIndex = bestLevel;
                if (!busy) {
                    // When not busy, rows after bestLevel get label -1. They then count as
                    // disabled in enabledCount and draw as string 122.
                    for (int j2 = 0; j2 < menuItems[0].length; j2++) {
                        if (j2 > bestLevel) {
                            menuItems[j2][0] = -1;
                        }
                    }
                }
            }
            // Sound 0 starts only when screen 11 is entered from a screen outside this list, so
            // returning from those screens does not restart it.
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
        } else if (i == 2) {
            if (updateBits(1)) {
                playSound(5, 0, 1);
                idleTimeout = 1000000;
                idleLimit = 1000000;
            }
            int k = 0;
            if (13 != screen) {
                k = handleMenuInput(menuItems.length, enabledCount);
            } else if (!busy) {
                k = handleMenuInput(1, -1);
                // While screen 13 is not busy, only one row is navigable, and bestLevel can only
                // rise to clipL, never fall.
                if (clipL > bestLevel) {
                    bestLevel = clipL;
                }
            } else {
                k = handleMenuInput(menuItems.length, enabledCount);
            }

            if (k >= 0) { // something chosen
                if (screen != 14) {
                    selectMenuItem();
                }
                // Action 11 chosen on screen 31 is routed through screen 10 with 11 as the second
                // argument. Every other action goes directly.
                if (k == 11 && screen == 31) {
                    setPendingScreen(10, k);
                } else {
                    setPendingScreen(k, -1);
                }
                // Returning skips this frame's redraw once a screen change is pending.
                return;
            }
            if (redraw) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 128, 128);
                if (flag) {
                    drawBar(0, 0 + 10, 128, 30);
                }
                if (j != -1) {
                    sprites[0].drawText(graphics, imageData[j], 64, 0 + 27,
                            3);
                }
                int j1 = indentAmount;
                final Sprite fontVar = sprites[0];
                fontVar.mode = 0;
                if (redraw) {
                    // Row pitch is metrics[2] + 2, and the list is centred on y 64. For example a
                    // height of 10 with 3 rows gives pitch 12 and (36 - 5) / 2 = 15, so rows sit
                    // at 49, 61 and 73, plus indentAmount.
                    int l1 = fontVar.metrics[2] + 5;
                    l1 -= 3;
                    int k2 = (l1 * menuCount - 5) / 2;
                    k2 = 0 + 64 - k2;
                    k2 += j1;
                    for (int j2 = 0; j2 < menuCount; j2++) {
                        int k1 = menuItems[j2][0];
                        if (13 != screen) {
                            if (k1 == -1) {
                                k1 = 122;
                            }
                        } else if (!busy) {
                            if (difficulty == 0) {
                                k1 = 130;
                            } else {
                                k1 = 131;
                            }
                        }
                        fontVar.drawText(graphics, imageData[k1], 64,
                                k2, 3);
                        if (j2 == menuIndex) { // highlighted row
                            // Arrows sit 8 px beyond each side of the row's text. They are placed
                            // from Sprite.lastWidth read right after drawing that row.
                            drawArrow(
                                    64 - (Sprite.lastWidth >> 1) - 5 - 3,
                                    k2 - 2, 3);
                            drawArrow(
                                    64 + (Sprite.lastWidth >> 1) + 5 + 3,
                                    k2 - 2, 2);
                        }
                        k2 += l1;
                    }

                    redraw = false;
                }
                if (screen == 11
                        || screen == 6
                        || screen == 31
                        || screen == 26) {
                    showMenuItems(-1, 2);
                } else if (screen == 13 || screen == 19 || screen == 14) {
                    showMenuItems(1, 2);
                }

                redraw = false;
            }
        }
    }

    // What to do when a selection is chosen
    private static void selectMenuItem() {
        switch (screen) {
            case 19:
                bestLevel = menuIndex;
                break;
            case 13:
                if (busy) {
                    difficulty = menuIndex;
                }
                break;
            case 26:
                switch (menuIndex) {
                    case 0:
                        optionFlags[0] = false;
                        optionFlags[1] = false;
                        // Both the normal and hard option tables get their label ids updated, so
                        // whichever table is shown matches the flags. The pairs 16/17 and 14/15
                        // (normal) and 33/34 and 31/32 (hard) must match the ones in case 14.
                        hardOptionItems[0][0] = 33;
                        hardOptionItems[1][0] = 31;
                        optionItems[0][0] = 16;
                        optionItems[1][0] = 14;
                        break;
                    case 1:
                        optionFlags[0] = true;
                        optionFlags[1] = true;
                        playSound(5, 0, 1);
                        hardOptionItems[0][0] = 34;
                        hardOptionItems[1][0] = 32;
                        optionItems[0][0] = 17;
                        optionItems[1][0] = 15;
                        break;
                }
                break;
            case 31:
                // lastPage comes from the row confirmed on screen 6. Row 1 on page 2 restarts the
                // level, and row 1 on the last page goes to screen 0.
                if (lastPage == 2) {
                    if (menuIndex == 1) {
                        initLevel();
                        resetActors();
                    }
                } else if (lastPage == gameMenuItems.length - 1) {
                    if (menuIndex == 1) {
                        setPendingScreen(0, -1);
                    }
                }
                break;
            case 14:
                int k1 = -1;
                int l1 = -1;
                int i2 = -1;
                int j2 = -1;
                switch (menuIndex) {
                    case 0:
                        toggleFlag(0);
                        if (optionFlags[0]) {
                            i2 = 34;
                            k1 = 17;
                        } else {
                            i2 = 33;
                            k1 = 16;
                        }
                        break;
                    case 1:
                        toggleFlag(1);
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
                    optionItems[0][0] = k1;
                }
                if (l1 != -1) {
                    optionItems[1][0] = l1;
                }
                if (i2 != -1) {
                    hardOptionItems[0][0] = i2;
                }
                if (j2 != -1) {
                    hardOptionItems[1][0] = j2;
                }
                // menuItems is reset to the table for the current mode so the changed label shows
                // on the forced redraw.
                menuItems = hardMode ? hardOptionItems : optionItems;
                redraw = true;
                break;
        }
    }

    private static void drawArrow(int i, int j, int k) {
        int l = -1;
        // Frame index equals k. Types 2 and 3 shift by arrowOffset toward the text they flank, and
        // types 0 and 1 shift vertically.
        switch (k) {
            case 1:
                j += arrowOffset;
                l = 1;
                break;
            case 0:
                j -= arrowOffset;
                l = 0;
                break;
            case 2:
                i -= arrowOffset;
                l = 2;
                break;
            case 3:
                i += arrowOffset;
                l = 3;
                break;
        }
        final Sprite arrows = fonts[35];
        arrows.drawFrameAt(graphics, l, i, j - 1, 0);
    }
}
