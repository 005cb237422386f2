/*
 * Static state and drawing code for a 176-pixel-wide MIDP canvas game, with most positions and
 * timers in 12-bit fixed point (4096 = 1.0). advanceRow moves progress through the worlds and
 * queues the next state with setPendingState. A falling-particle band is set up by allocParticles
 * and resetSpawn, then stepped by updateParticles and painted by drawParticles. Framed boxes,
 * tiled speech panels and popups are drawn into backBuffer. A text banner armed by startScene
 * slides across the screen in phases driven by updateTransition, which also ages the effect,
 * marker, focus and animator timers; allocObjects must run before resetObjects or
 * updateTransition.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Every member shown is static, so all of this state is shared by any code that reaches the class
 * rather than held per instance.
 */
public final class Game extends Canvas implements Runnable {

    static byte[][] frameData;
    private static Graphics backBuffer;
    static int tick;
    static byte[] resourceData;
    static boolean active;
    static int gameState;
    static int subState;
    private static int roundScore;
    private static int[][] gridCells;
    static int currentRegion;
    static int[][] tileGrid;
    static int[][] objectGrid;
    static int[][] pathGrid;
    static int score;
    static Entity[] activeEntities;
    static Entity[] entityPool;
    static int[] indexTable;
    static int viewX;
    static int viewY;
    static int viewWidth;
    static int viewHeight;
    static int[][] regionTable;
    static int cameraTileX;
    private static int lastColumn;
    static int currentValue;
    static Tiles[] sprites;
    static int[] bounds2;
    static Tiles[] sprites2;
    private static int difficulty;
    private static int iconSpeed;
    static int worldIndex;
    private static boolean replayMode;
    private static int bonus;
    private static int gold;
    private static byte[][] rowValues;
    private static byte[][] bestRanks;
    private static boolean[][] dirtyRows;
    static int hitStreak;
    private static byte[] rowFlags;

    /**
     * Only the row count, six, is used here: it sets how many worlds reset clears and the last
     * worldIndex that advanceRow allows.
     */
    private static int[][] levelParams = {
        {0, 0, 135, 56, 6},
        {1, 1, 69, 81, 7},
        {2, 2, 104, 37, 8},
        {3, 3, 124, 88, 9},
        {4, 4, 148, 112, 10},
        {5, 5, 187, 98, 11}
    };

    private static final int MAX_EFFECTS = 6;

    private static final int STATE_EVENT = 10;
    private static final int STATE_INIT_BATTLE = 13;

    private static final int STATE_MSG_BATTLE = 36;
    private static final int STATE_NARRATION_CAMPAIGN = 34;

    private static final int MAX_STATUS_MARKERS = 6;
    private static final int MAX_EFFECT_ANIMATORS = 12;

    private static final int TILE_WORLD = 28;

    private static final int FRAME_BUTTON_ARROW_LEFT = 27;

    /**
     * Difficulty 1 gives six rows; 0 and any other value give five.
     */
    private static int difficultyRows() {
        if (difficulty == 0) {
            return 5;
        }
        if (difficulty == 1) {
            return 6;
        }
        return 5;
    }

    /**
     * These serve as column counts in reset, so bestRanks, rowValues and dirtyRows need at least
     * ten entries per world row.
     */
    private static final byte MAX_HEALTH = 10;
    private static final byte MAX_CASH = 10;

    static int[] floatingMessageTimer;
    static int[] floatingMessageX;
    static int[] floatingMessageY;
    static int[] floatingMessageType;
    static int[] floatingMessageStartY;

    private static int max;

    private static int rowLimit;

    /**
     * Clears all progress. bestRanks, rowValues, dirtyRows (6 x 10) and rowFlags (20) must already
     * be allocated, or this throws; every dirtyRows cell is set true rather than false.
     */
    private static void reset() {
        worldIndex = 0;
        iconSpeed = 0;
        replayMode = false;
        for (int i = 0; i < levelParams.length; i++) {
            for (int j = 0; j < MAX_HEALTH; j++) {
                bestRanks[i][j] = 0;
            }
            for (int j = 0; j < MAX_CASH; j++) {
                rowValues[i][j] = 0;
                dirtyRows[i][j] = true;
            }
        }
        for (int i = 0; i < 20; i++) {
            rowFlags[i] = 0;
        }
        bonus = 0;
        gold = 0;
        hitStreak = 0;
    }

    /**
     * Pushes a position onto the shared Tiles stack and overwrites the slot below it with the
     * first byte of frameData[flags]. It then draws the stack with the given bank and resets top
     * and base to -1, so the next user of the stack starts empty.
     */
    private static void drawItem(int j, int bank, int x, int y, int scaleX, int scaleY, int flags) {
        Tiles la;
        (la = sprites[2]).push(x, 20);
        Tiles.stack[--Tiles.top] = frameData[flags][0];
        la.bank = bank;
        la.drawStack(backBuffer, Tiles.stack, y, scaleX, scaleY);
        Tiles.top = -1;
        Tiles.base = -1;
    }

    /**
     * Loads composite frame i into the shared Tiles fields and centres it at x 88 (half the screen
     * width) and vertically on y_. Each part gets its own randomRange(-1, 2) vertical offset, so
     * the image jitters from frame to frame.
     */
    private static void drawSprite(int i, int x, int y_, int flags) {
        Tiles la;
        (la = sprites[1]).load(frameData[i], 0, -1);
        int left = 88 - (Tiles.width >> 1);
        int top = y_ - (Tiles.height >> 1);
        for (int i1 = 0; i1 < Tiles.count; i1++) {
            la.drawFrame(backBuffer, 0, Tiles.frameIdx[i1] & 255, left + Tiles.offX[i1], (top + Tiles.offY[i1]) + randomRange(-1, 2), 0);
        }
    }

    /**
     * Adds roundScore to bonus and gold unless in replay, and stores currentValue in the current
     * world's row before any world change. Example with rowLimit 5: worldIndex 2 and iconSpeed 4
     * becomes world 3, row 0, with pendingReset set and battle init queued. On world 5 the row
     * stays pinned at 4. The first time, campaign narration is queued and replayMode switches on;
     * later calls queue battle init.
     */
    private static void advanceRow() {
        if (!replayMode) {
            bonus += roundScore;
            gold += roundScore;
        }
        if (lastColumn >= 0) {
            rowValues[worldIndex][lastColumn] = (byte) currentValue;
        }
        iconSpeed++;
        // Cleared on every call, so pendingReset is true only right after a world change.
        pendingReset = false;
        if (iconSpeed >= rowLimit) {
            if (worldIndex < levelParams.length - 1) {
                iconSpeed = 0;
                worldIndex++;
                pendingReset = true;
            } else {
                worldIndex = levelParams.length - 1;
                iconSpeed = rowLimit - 1;
                if (!replayMode) {
                    setPendingState(STATE_EVENT, STATE_NARRATION_CAMPAIGN);
                    replayMode = true;
                    return;
                }
            }
        }
        setPendingState(STATE_EVENT, STATE_INIT_BATTLE);
    }

    private static final int VFX_PARTICLE_COUNT = 50;

    /**
     * 819 is about 0.2 of 4096, so at most one particle is spawned per 819 units of dt.
     */
    private static final int VFX_EFFECT_DURATION = 819;
    private static final int VFX_SPAWN_INTERVAL = 819;
    /**
     * In use, pfxViewOX and pfxViewOY are the left and right x limits, pfxViewPX the spawn y and
     * clip top, and pfxViewPY the bottom edge. All are shifted left by 12.
     */
    private static int pfxViewOX;
    private static int pfxViewOY;
    private static int pfxViewPX;
    private static int pfxViewPY;
    private static int[] particleX;
    private static int[] particleY;
    private static int[] particleVelX;
    private static int[] particleVelY;
    private static int[] particleLife;
    private static AnimationSprite[] particles;
    private static int vfxEffectTimer;

    /**
     * Must run before resetSpawn, updateParticles or drawParticles. After freeParticles those
     * methods would throw NullPointerException until this runs again.
     */
    private static void allocParticles() {
        particleX = new int[VFX_PARTICLE_COUNT];
        particleY = new int[VFX_PARTICLE_COUNT];
        particleVelX = new int[VFX_PARTICLE_COUNT];
        particleVelY = new int[VFX_PARTICLE_COUNT];
        particleLife = new int[VFX_PARTICLE_COUNT];
        particles = new AnimationSprite[VFX_PARTICLE_COUNT];
        for (int i = 0; i < VFX_PARTICLE_COUNT; i++) {
            particles[i] = new AnimationSprite();
        }
    }

    private static void freeParticles() {
        particleX = null;
        particleY = null;
        particleVelX = null;
        particleVelY = null;
        particleLife = null;
        particles = null;
    }

    /**
     * Starts the timer at a full interval, so the first spawn comes 819 units later, and marks
     * every particle dead. The band spans x 0..176 and y h..204, so h = 31 puts the spawn line at
     * 31 << 12 = 126976.
     */
    private static void resetSpawn(int a, int b, int h, int flag) {
        vfxEffectTimer = VFX_SPAWN_INTERVAL;
        for (int i = 0; i < VFX_PARTICLE_COUNT; i++) {
            particleLife[i] = 0;
            particles[i].sequence = sprites2[69];
        }
        pfxViewPX = h << 12;
        pfxViewPY = 204 << 12;
        pfxViewOX = 0;
        pfxViewOY = 176 << 12;
    }

    /**
     * The horizontal speed is drawn from 37 << 12 to 75 << 12, and any sign draw other than 1
     * makes it negative. Life restarts at 4096, one full unit.
     */
    private static void launchParticle(int i) {
        int a = randomRange(151552, 307200);
        int b = randomRange(0, 2);
        if (b != 1) {
            b = -1;
        }
        a *= b;
        int destX = particleX[i];
        // Turn the horizontal drift back towards the visible area
        if (destX > pfxViewOY && a > 0) {
            a = -a;
        } else if (destX < pfxViewOX && a < 0) {
            a = -a;
        }
        particleVelX[i] = a;
        particleLife[i] = 4096;
    }

    /**
     * Spawns into the first dead slot each time the timer runs out. If all 50 slots are alive, the
     * method returns here and no particle moves in that call.
     */
    private static void updateParticles(int dt) {
        vfxEffectTimer -= dt;
        if (vfxEffectTimer <= 0) {
            vfxEffectTimer += VFX_EFFECT_DURATION;
            int slot = -1;
            for (int i = 0; i < VFX_PARTICLE_COUNT; i++) {
                if (particleLife[i] <= 0) {
                    slot = i;
                    break;
                }
            }
            if (slot < 0) {
                return;
            }
            // Vertical speed is 52 to 75 pixels per unit, and the start x is anywhere across the
            // band.
            particleVelY[slot] = randomRange(52 << 12, 75 << 12);
            particleX[slot] = randomRange(pfxViewOX, pfxViewOY);
            particleY[slot] = pfxViewPX;
            int step = particles[slot].sequence.data.length;
            particles[slot].play(randomRange(0, step), -1, -1);
            launchParticle(slot);
        }
        for (int i = 0; i < VFX_PARTICLE_COUNT; i++) {
            int life = particleLife[i];
            if (life <= 0) {
                continue;
            }
            int vx = particleVelX[i];
            int vy = particleVelY[i];
            // 12-bit fixed point
            int progress = (life << 12) / 4096;
            // progress equals life, falling from 4096 to 0. Sway peaks at 4096 when life is 2048
            // and is 0 at both ends, so sideways motion rises then fades. Gravity scales vertical
            // speed from 4096 (1.0) down to 3072 (0.75).
            int sway = 4096 - (abs(progress - 2048) << 1);
            int gravity = (progress >> 2) + 3072;
            // The time step is scaled first and then multiplied by the velocity, each product
            // shifted back by 12, which keeps values within int range.
            int dx = ((dt * sway >> 12) * vx) >> 12;
            int dy = ((dt * gravity >> 12) * vy) >> 12;
            particleX[i] += dx;
            particleY[i] += dy;
            int newLife = life - dt;
            // A particle that expires above the bottom edge relaunches from where it is, keeping
            // its vertical speed. One that has passed the edge stores a non-positive life and
            // frees its slot.
            if (newLife <= 0 && particleY[i] < pfxViewPY) {
                launchParticle(i);
            } else {
                particleLife[i] = newLife;
            }
        }
    }

    /**
     * Leaves the clip set to the particle band; callers restore it if needed.
     */
    private static void drawParticles() {
        setClip(backBuffer, pfxViewOX >> 12, pfxViewPX >> 12, (pfxViewOY - pfxViewOX) >> 12, (pfxViewPY - pfxViewPX) >> 12);
        for (int i = 0; i < VFX_PARTICLE_COUNT; i++) {
            if (particleLife[i] > 0) {
                particles[i].offsetX = particleX[i] >> 12;
                particles[i].offsetY = particleY[i] >> 12;
                particles[i].paint(backBuffer);
            }
        }
    }

    private static AnimationSprite hero;
    private static AnimationSprite boss2;
    static int dirtyFlags;
    /**
     * During a banner transition, hiScore holds the text width, ammo its moving centre x, kills
     * the phase (3 meaning idle), combo the hold time and deaths the second startScene argument.
     */
    private static int hiScore;
    private static int ammo;
    private static int kills;
    private static int combo;
    private static int deaths;
    /**
     * Countdown for the current focus; cursorX of -1 means nothing is focused.
     */
    private static int checkpoint;
    private static int cursorX;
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
    static AnimationSprite[] animators;
    /**
     * True only between a world change in advanceRow and its next call.
     */
    private static boolean pendingReset;

    /**
     * Every sprite made here uses sprites2[27], so sprites2 must be loaded first.
     */
    private static void allocObjects() {
        hero = new AnimationSprite();
        hero.sequence = sprites2[FRAME_BUTTON_ARROW_LEFT];
        boss2 = new AnimationSprite();
        boss2.sequence = sprites2[FRAME_BUTTON_ARROW_LEFT];
        effectTimers = new int[MAX_EFFECTS];
        effectDurations = new int[MAX_EFFECTS];
        effectX = new int[MAX_EFFECTS];
        bulletX = new int[MAX_EFFECTS];
        bulletY = new int[MAX_EFFECTS];
        bulletDx = new int[MAX_EFFECTS];
        bulletDy = new int[MAX_EFFECTS];
        animFrames = new byte[MAX_EFFECTS][10];
        animTimes = new int[MAX_EFFECTS];
        animIndex = new int[MAX_EFFECTS];
        animStep = new int[MAX_EFFECTS];
        floatingMessageTimer = new int[MAX_STATUS_MARKERS];
        floatingMessageX = new int[MAX_STATUS_MARKERS];
        floatingMessageY = new int[MAX_STATUS_MARKERS];
        floatingMessageType = new int[MAX_STATUS_MARKERS];
        floatingMessageStartY = new int[MAX_STATUS_MARKERS];
        animators = new AnimationSprite[MAX_EFFECT_ANIMATORS];
        for (int i = 0; i < MAX_EFFECT_ANIMATORS; i++) {
            animators[i] = new AnimationSprite();
        }
    }

    /**
     * Setting kills to 3 leaves the banner idle, so the next startScene is accepted whatever max
     * holds. 0x0B sets dirty bits 0, 1 and 3.
     */
    private static void resetObjects() {
        hero.play(0, -1, -1);
        boss2.play(1, -1, -1);
        dirtyFlags |= 0x0B;
        kills = 3;
        cursorX = -1;
        checkpoint = 0;
        for (int i = 0; i < MAX_EFFECTS; i++) {
            effectTimers[i] = 0;
        }
        for (int i = 0; i < MAX_STATUS_MARKERS; i++) {
            floatingMessageTimer[i] = 0;
        }
        clearMarkers();
        for (int i = 0; i < MAX_EFFECT_ANIMATORS; i++) {
            AnimationSprite lc = animators[i];
            // Animators alternate between the left edge (0) and the right edge (176). Example: i =
            // 3 sits at 176 and plays animation 13.
            lc.offsetX = (i & 1) == 0 ? 0 : 176;
            lc.sequence = sprites2[FRAME_BUTTON_ARROW_LEFT];
            lc.play(10 + i, -1, -1);
        }
    }

    private static int rowHeight(int h, boolean flag) {
        // Centres a box of height h + 15 in the band from 31 to 204, then adds 15 to skip its
        // header. Example: h = 50 gives 31 + 54 + 15 = 100. flag does not affect the result.
        return 31 + ((173 - (h + 15)) >> 1) + 15;
    }

    private static void drawFrame(int x, int y, int w, int h) {
        backBuffer.setColor(0x271309);
        backBuffer.fillRect(x, y - 15, w, h + 15);
        int h_padded = h + 15;
        int w_padded = w;
        int y_padded = y - 15;
        int x_padded = x;

        fillShadowRect(x, y_padded - 17, w_padded);
        fillShadowRect(x_padded, y_padded + h_padded, w_padded);

        // Grows the span by 17 at each end so the side borders also cover the top and bottom
        // strips.
        y_padded -= 17;
        h_padded += 34;
        backBuffer.setColor(0x271309);
        backBuffer.fillRect(x_padded - 17, y_padded, 17, h_padded);
        backBuffer.fillRect(x_padded + w_padded, y_padded, 17, h_padded);
        backBuffer.setColor(0x4C1A14);
        backBuffer.fillRect(x_padded - 17 + 4, y_padded + 4, 9, h_padded - 8);
        backBuffer.fillRect(x_padded + w_padded + 4, y_padded + 4, 9, h_padded - 8);
        backBuffer.fillRect(x_padded - 17 + 4, y_padded + 4, 13, 9);
        backBuffer.fillRect(x_padded + w_padded, y_padded + 4, 13, 9);
        backBuffer.fillRect(x_padded - 17 + 4, y_padded + h_padded - 17 + 4, 13, 9);
        backBuffer.fillRect(x_padded + w_padded, y_padded + h_padded - 17 + 4, 13, 9);
        backBuffer.setColor(0x9B3726);
        backBuffer.fillRect(x_padded - 17 + 8, y_padded + 8, 1, h_padded - 16);
        backBuffer.fillRect(x_padded + w_padded + 8, y_padded + 8, 1, h_padded - 16);
        backBuffer.fillRect(x_padded - 17 + 8, y_padded + 8, 9, 1);
        backBuffer.fillRect(x_padded + w_padded, y_padded + 8, 9, 1);
        backBuffer.fillRect(x_padded - 17 + 8, y_padded + h_padded - 17 + 8, 9, 1);
        backBuffer.fillRect(x_padded + w_padded, y_padded + h_padded - 17 + 8, 9, 1);

        drawImage(backBuffer, 9, x + (w >> 1), y - 15 - 8, 3);
    }

    /**
     * ani is the centre x and fid2 the bottom y. Frames below 2 draw nothing, so after the clamp
     * only 2..10 appear. frameBounds overwrites the shared bounds2 array. Example: bounds (-10,
     * -5, 10, 5) at (88, 100) gives a 28 x 18 box at (74, 82), with the frame's left edge 4 pixels
     * inside.
     */
    static final void drawBox(int ani, int fid2, int fid) {
        int[] bounds = bounds2;
        Tiles la = sprites2[FRAME_BUTTON_ARROW_LEFT];
        if (fid < 2) {
            return;
        }
        fid = clamp(fid, 0, 10);
        la.frameBounds(bounds, 24, fid, 0, 0, 0);
        int w = bounds[2] - bounds[0] + 8;
        int h = bounds[3] - bounds[1] + 8;
        int x1 = ani - (w >> 1);
        int y1 = fid2 - h;
        backBuffer.setColor(0x000000);
        backBuffer.fillRect(x1, y1, w, h);
        backBuffer.setColor(0xE9C0A4);
        backBuffer.drawRect(x1 + 1, y1 + 1, w - 3, h - 3);
        la.drawFrame(backBuffer, 24, fid, (x1 - bounds[0]) + 4, (y1 - bounds[1]) + 4, 0);
    }

    /**
     * Draws a strip x wide and c tall at (mjr, b): tile id on the left, id again with flag top | 1
     * on the right, and rid repeated in the middle. The caller's clip is saved and restored.
     * Example with tile width 12: x = 40 gives ends 12 wide and a 16-pixel middle; x = 15 gives
     * halves of 7 and a 1-pixel middle.
     */
    private static void drawTiled(int mjr, int b, int x, int c, boolean rgh, int id, int rid) {
        int dx = backBuffer.getClipX();
        int dy = backBuffer.getClipY();
        int dw = backBuffer.getClipWidth();
        int dh = backBuffer.getClipHeight();
        Tiles la = sprites2[TILE_WORLD];
        int w = la.frameWidth(id);
        int top = 0;
        int top_o = 0;
        // When rgh is set, the tile is drawn with flag 2 and shifted so its bottom lines up with
        // the strip's bottom edge.
        if (rgh) {
            top = 2;
            top_o = c - la.frameHeight(id);
        }
        if (x <= 0) {
            return;
        }
        int xl, xr;
        if (x < (w << 1)) {
            xl = x >> 1;
            xr = x & 1;
        } else {
            xl = w;
            xr = x - (w << 1);
        }
        backBuffer.clipRect(mjr, b, xl, c);
        la.drawTile(backBuffer, id, mjr, b + top_o, top);
        int mjr1 = mjr + xl;
        setClip(backBuffer, dx, dy, dw, dh);
        backBuffer.clipRect(mjr1 + xr, b, xl, c);
        la.drawTile(backBuffer, id, mjr1 + xr, b + top_o, top | 1);
        if (xr > 0) {
            int tw3 = 0;
            int tw2 = la.frameWidth(rid);
            setClip(backBuffer, dx, dy, dw, dh);
            backBuffer.clipRect(mjr1, b, xr, c);
            while (tw3 + tw2 < xr) {
                la.drawTile(backBuffer, rid, mjr1 + tw3, b + top_o, top);
                tw3 += tw2;
            }
            int rem = (xr - tw3);
            if (rem > 0) {
                backBuffer.clipRect(mjr1 + tw3, b, rem, c);
                la.drawTile(backBuffer, rid, mjr1 + tw3, b + top_o, top);
            }
        }
        setClip(backBuffer, dx, dy, dw, dh);
    }

    /**
     * Stacks a top strip, a bottom strip and a middle of repeated rows to make a panel mn tall,
     * then draws the tail at tx below it. The bank is left set on the shared sprite. If mn is
     * smaller than two end strips, they shrink: z = 8, mn = 13 gives ends of 7 and 6 with no
     * middle.
     */
    private static void drawPanel(int idd, int mjr, int id, int d, int mn, int tx) {
        Tiles la = sprites2[TILE_WORLD];
        la.bank = idd;
        int x = la.frameHeight(1);
        int y = 0;
        int z = la.frameHeight(0);
        int imh = 0;
        if (mn <= 0) {
            return;
        }
        if ((mn -= (z << 1)) < 0) {
            z += (mn >> 1);
            imh = -mn & 1;
            mn = 0;
        }
        drawTiled(mjr, id, d, z + imh, false, 0, 2);
        id += (z + imh);
        drawTiled(mjr, id + mn, d, z, true, 0, 2);
        while (y + x < mn) {
            drawTiled(mjr, id + y, d, x, false, 1, 3);
            y += x;
        }
        if (mn - y > 0) {
            drawTiled(mjr, id + y, d, mn - y, false, 1, 3);
        }
        // Keeps the tail at least 10 pixels inside each side edge.
        if (tx < mjr + 10) {
            tx = mjr + 10;
        }
        if (tx > mjr + d - 10) {
            tx = mjr + d - 10;
        }
        // In state 13 (battle init) or the battle message state, the tail shifts 10 pixels right.
        if (13 != gameState && STATE_MSG_BATTLE != gameState) {
            la.drawAt(backBuffer, 0, tx, id + z + mn, 1);
        } else {
            la.drawAt(backBuffer, 0, tx + 10, id + z + mn, 1);
        }
    }

    /**
     * y is the popup's bottom. The half-width comes from Tiles.width as measureText leaves it,
     * plus 10. Without allowOffset, the top is pushed down to row 31 or lower. The box is kept
     * inside the screen, or with useMap inside the current region's span in camera space.
     */
    static final void drawPopup(byte[] txt, int x, int y, boolean useMap, boolean allowOffset) {
        Tiles la = sprites[3];
        int hgt = la.measureText(txt, 136);
        int w = (Tiles.width >> 1) + 10;
        hgt += 10;
        int old_x = x;
        int x1 = 0;
        int x2 = 176;
        if (useMap) {
            int[] mapInfo = gridCells[currentRegion];
            x1 = (mapInfo[0] << 3) >> 12;
            x2 = x1 + ((mapInfo[2] << 3) >> 12);
            x1 -= cameraTileX;
            x2 -= cameraTileX;
        }
        if (!allowOffset) {
            if (y - hgt < 31) {
                y = 31 + hgt;
            }
        }
        if (x - w < x1) {
            x = x1 + w;
        }
        if (x + w > x2) {
            x = x2 - w;
        }
        // The tail is aimed at the original x, so it still points at the speaker after the box is
        // moved. Example: x = 170 and w = 40 move the box centre to 136, and drawPanel pulls the
        // tail in to 166.
        drawPanel(0, x - w, y - hgt, w << 1, hgt, old_x);
        la.drawText(backBuffer, txt, x - 2, (y - (hgt >> 1)) - 2, 136, 3);
    }

    private static int focusX;

    private static AnimationSprite cursorAnim;

    /**
     * focusX is the horizontal midpoint of the sprite's bounds. The focus lasts 6144 units (1.5 x
     * 4096) before updateTransition clears cursorX.
     */
    static final void setFocus(int b, AnimationSprite lc) {
        cursorAnim = lc;
        cursorX = b;
        int[] r = cursorAnim.getBounds();
        focusX = r[0] + (r[2] - r[0] >> 1);
        checkpoint = 6144;
    }

    /**
     * y is clamped to 15..203. The animation restarts only when it differs, so drawing each frame
     * does not reset it.
     */
    private static void placeSprite(int x, int y, AnimationSprite lc, int ai) {
        if (y < 15) {
            y = 15;
        }
        if (y > 203) {
            y = 203;
        }
        lc.offsetX = x;
        lc.offsetY = y;
        if (ai >= 0) {
            if (lc.animationId != ai) {
                lc.play(ai, -1, -1);
            }
        }
        lc.paint(backBuffer);
    }

    /**
     * While a banner runs, only a higher lifeTime replaces it; max records the last accepted one.
     * The centre starts at minus half the width, so a 60-pixel text begins at -30, just off the
     * left edge.
     */
    static final void startScene(int lifeTime, int gradientEnd) {
        if (kills != 3) {
            if (lifeTime <= max) {
                return;
            }
        }
        byte[] text = frameData[lifeTime];
        sprites[0].load(text, 0, text.length);
        hiScore = Tiles.width;
        max = lifeTime;
        ammo = -(hiScore / 2);
        kills = 0;
        combo = 0;
        deaths = gradientEnd;
    }

    /**
     * Draws frame 0 of animation 2 clipped to the given rectangle, then restores the full 176 x
     * 204 clip.
     */
    private static void drawScreen(int x, int y, int w, int h) {
        setClip(backBuffer, x, y, w, h);
        sprites2[FRAME_BUTTON_ARROW_LEFT].drawFrame(backBuffer, 2, 0, 88, 0, 0);
        setClip(backBuffer, 0, 0, 176, 204);
    }

    /**
     * Phase 0 slides the banner 150 pixels per 4096 units: dt 100 moves it 3 pixels, so -30 to the
     * centre at 88 takes about 40 such steps. Phase 1 holds for 12288 units. Phase 2 checks its
     * exit before moving, going idle once the text is 30 pixels past the right edge.
     */
    private static void updateTransition(int elapsedTime) {
        switch (kills) {
            case 0:
                ammo += (150 * elapsedTime) >> 12;
                if (ammo >= 88) {
                    ammo = 88;
                    combo = 3 << 12;
                    kills = 1;
                }
                break;

            case 1:
                combo -= elapsedTime;
                if (combo <= 0) {
                    combo = 0;
                    kills = 2;
                }
                break;

            case 2:
                if (ammo >= 176 + hiScore / 2 + 30) {
                    kills = 3;
                }
                ammo += (150 * elapsedTime) >> 12;
                break;
        }

        hero.advance(elapsedTime);
        boss2.advance(elapsedTime);

        for (int i = 0, dt = elapsedTime; i < MAX_EFFECTS; i++) {
            if (effectTimers[i] > 0) {
                effectTimers[i] -= dt;
                if (effectTimers[i] < 0) {
                    effectTimers[i] = 0;
                }
            }
        }

        // These timers are not clamped and can drop below zero; the > 0 test still treats them as
        // expired.
        for (int fi = 0, dt = elapsedTime; fi < MAX_STATUS_MARKERS; fi++) {

            if (floatingMessageTimer[fi] > 0) {
                floatingMessageTimer[fi] = floatingMessageTimer[fi] - dt;
            }
        }

        if (checkpoint > 0) {
            checkpoint -= elapsedTime;
            if (checkpoint <= 0) {
                cursorX = -1;
            }
        }

        for (int i = 0, dt = elapsedTime; i < MAX_EFFECT_ANIMATORS; i++) {
            AnimationSprite lc = animators[i];
            lc.advance(dt);
        }
    }
}
