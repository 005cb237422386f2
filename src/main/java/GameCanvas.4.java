import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen space here is a fixed 128 by 128 pixels. World positions become screen positions by
 * subtracting cameraX2 and cameraY2.
 */
public final class GameCanvas extends Canvas implements Runnable, CommandListener {
    static byte[][] imageData;

    static Graphics graphics;

    public static int frameTimer;

    static Unit player;

    private static int funds;

    private static Image background;

    static int currentRegion;

    static byte[] packedData;

    static int[][] attackRanges;

    static int[][] entryData;

    static Unit[] actorsA;

    static Unit[] actorsB;

    static int[] columnOffsets;

    static int cursor;

    static int[][] costTable;

    private static Unit[] actors;

    private static Unit[] cacheB;

    static Unit[] listE;

    static Unit[] listF;

    static Unit[] listG;

    private static Unit[] decoys;

    private static int effectCount;

    static Unit[] listH;

    private static int cursorX;

    private static int mapHeight;

    static int cameraX2;

    static int cameraY2;

    static int hudCount;

    static int flagMask;

    private static int paletteColumn;

    static int chargeLevel;

    static int[] attackFlags;

    static Sprite[] rect;

    static int[] textBounds;

    static Sprite[] fonts;

    static int difficulty;

    private static byte[][] chargeRates;

    private static AnimatedSprite targetMarker;

    private static AnimatedSprite actionMarker;

    private static int dirtyFlags;

    private static int scrollY;

    private static int hudState;

    private static int cameraTargetX;

    private static int focusId;

    private static AnimatedSprite focusSprite;

    private static int popupValue;

    private static int popupTimer;

    private static int popupX;

    private static int popupY;

    /**
     * Draws one frame in this order: ground, tile entries of kind 6 and kind 0, queued units in
     * decoys order, HUD counters, action and goal markers, the focus label, the floating number,
     * and the charge readout. Later layers cover earlier ones.
     */
    private static void drawWorld() {
        int i = 0;
        graphics.setClip(0, 0, 128, 128);

        // Shifting left 3 and then right 12 divides by 512, as long as the value stays under 2^28.
        // For example, 65536 gives 128 pixels.
        int j = cursorX << 3 >> 12;
        int k = mapHeight << 3 >> 12;

        // On difficulty 0 the ground is a base fill with 3-pixel stripes every 5 rows. Other
        // difficulties use one flat fill. The background image is then drawn over the ground with
        // anchor 0, which is top-left.
        if (difficulty == 0) {
            graphics.setColor(4658706);
            graphics.fillRect(0 - cameraX2, 0 - cameraY2, j, k);
            graphics.setColor(5579283);
            for (i = 0; i < k; i += 5)
                graphics.fillRect(0 - cameraX2, i - cameraY2, j, 3);
        } else {
            graphics.setColor(16128);
            graphics.fillRect(0 - cameraX2, 0 - cameraY2, j, k);
        }
        graphics.drawImage(background, 0 - cameraX2, 0 - cameraY2, 0);

        // For kind 6 entries the frame advances with charge. The offset is
        // chargeLevel*2/(rate+1)+1, so chargeLevel 3 with rate 1 gives 4 and reads entry[5]. At
        // zero charge entry[1] is used. With no palette column, rate stays 0 and the divisor is 1.
        byte byte0 = 6;
        k = -1;
        while ((k = findTileKind(byte0, k + 1)) != -1) {
            int i1 = k;
            int[] entry = entryData[i1];
            int frameOffset = 0;
            int rate = 0;
            if (paletteColumn >= 0)
                rate = chargeRates[difficulty][paletteColumn];
            if (chargeLevel > 0)
                frameOffset = (chargeLevel << 1) / (rate + 1) + 1;
            int k1 = entry[1 + frameOffset];
            int l1 = (attackRanges[i1])[0] - cameraX2;
            int j2 = (attackRanges[i1])[1] - cameraY2;
            fonts[entry[0]].draw(graphics, k1, l1, j2, 0);
        }

        byte0 = 0;
        // The paint loop below draws decoys[0..effectCount). The count is therefore cleared before
        // this frame's units are queued.
        effectCount = 0;
        k = -1;
        while ((k = findTileKind(byte0, k + 1)) != -1) {
            int[] ai = entryData[k];
            int l2 = ai[25];
            int k3 = ai[26];
            int k4 = ai[27];
            fonts[k4].draw(graphics, ai[29], l2 - cameraX2, k3 - cameraY2, 0);
        }
        for (i = 0; i < actors.length; i++)
            insertSorted(actors[i]);
        for (i = 0; i < actorsA.length; i++)
            insertSorted(actorsA[i]);
        for (i = 0; i < listH.length; i++)
            insertSorted(listH[i]);
        for (i = 0; i < listG.length; i++)
            insertSorted(listG[i]);
        for (i = 0; i < listE.length; i++)
            insertSorted(listE[i]);
        for (i = 0; i < listF.length; i++)
            insertSorted(listF[i]);
        // Units from cacheB and the player also register their x position and first-part bounds.
        for (i = 0; i < cacheB.length; i++) {
            Unit unit = cacheB[i];
            insertSorted(unit);
            registerBounds(unit.posX(), unit.parts[0].getBounds());
        }
        insertSorted(player);
        registerBounds(player.posX(), player.parts[0].getBounds());

        for (i = 0; i < effectCount; i++) {
            Unit unit = decoys[i];
            Graphics g = graphics;
            switch (unit.type) {

                case 0:
                    Graphics g1 = g;
                    Unit unit1 = unit;
                    AnimatedSprite animatedsprite = unit1.parts[0];
                    fonts[41].draw(g1, 0, animatedsprite.getAbsoluteX(), animatedsprite.getAbsoluteY(), 0);
                    // With facing 3, parts 1 and 2 are drawn under the body. Otherwise they are
                    // drawn on top of it.
                    if (Unit.facing != 3) {
                        animatedsprite.paint(g1);
                        if (unit1.parts[1].visible) {
                            // Part 1 is nudged 2 up, and 3 right when dirX is negative, just for
                            // this paint. It is then moved back so its stored offsets are
                            // unchanged next frame.
                            if (Unit.dirX < 0)
                                unit1.parts[1].offsetX += 3;
                            unit1.parts[1].offsetY -= 2;
                            unit1.parts[1].paint(g1);
                            unit1.parts[1].offsetY += 2;
                            if (Unit.dirX < 0)
                                unit1.parts[1].offsetX -= 3;
                        }
                        if (unit1.parts[2].visible)
                            unit1.parts[2].paint(g1);
                    } else {
                        if (unit1.parts[1].visible)
                            unit1.parts[1].paint(g1);
                        if (unit1.parts[2].visible)
                            unit1.parts[2].paint(g1);
                        animatedsprite.paint(g1);
                    }
                    // Frame 7 is centred over the top of the body: left edge plus half the width.
                    if (Unit.targetX == 0 && (attackFlags[4] & 0x10) != 0) {
                        int ai[] = unit1.parts[0].getBounds();
                        fonts[33].draw(g1, 7, ai[0] + (ai[2] - ai[0] >> 1), ai[1], 0);
                        break;
                    }
                    break;

                case 8:
                    Graphics g2 = g;
                    Unit unit2 = unit;
                    unit2.parts[0].paint(g2);

                    break;

                case 6:
                    Graphics g3 = g;
                    Unit unit3 = unit;

                    // The offsets are saved, shifted into screen space, painted, then restored.
                    // Stored offsets therefore stay in world coordinates, and the extra 5-pixel
                    // shift on difficulty 1 is undone as well.
                    int j3 = unit3.parts[0].offsetX;
                    if (difficulty == 1)
                        unit3.parts[0].offsetX -= 5;
                    int i4 = unit3.parts[0].offsetY;
                    unit3.parts[0].offsetX -= cameraX2;
                    unit3.parts[0].offsetY -= cameraY2;
                    unit3.parts[0].paint(g3);
                    unit3.parts[0].offsetY = i4;
                    unit3.parts[0].offsetX = j3;
                    Unit.active = true;
                    Graphics g4 = graphics;

                    // The difference wraps by adding 10. For example, values 2 and 8 give 4.
                    // Nothing is drawn when the result is 0.
                    int i7 = unit3.values[3] - unit3.values[2];
                    if (i7 < 0)
                        i7 += 10;
                    if (i7 > 0) {
                        int aj1[] = unit3.parts[0].getBounds();
                        int i8 = aj1[0] - (aj1[2] - aj1[0]) / 3;
                        int l9 = i8 - cameraX2;
                        int j10 = 0 + (aj1[3] - aj1[1]) / 3 - cameraY2;
                        fonts[19].render(g4, 23, i7, l9, j10, 0);
                    }
                    break;

                case 7:
                    Graphics g5 = g;
                    Unit unit4 = unit;

                    int l = unit4.values[4] - cameraX2;
                    int i9 = unit4.values[5] - cameraY2;
                    // Culling applies only when drawing to the screen graphics. values[0..3] are
                    // treated as left, top, right and bottom, and the unit is skipped when that
                    // box lies wholly outside the 128-pixel screen.
                    if (g5 == graphics && (unit4.values[2] < 0 || unit4.values[0] > 128 || unit4.values[3] < 0 || unit4.values[1] > 128))
                        break;
                    fonts[unit4.values[7]].draw(g5, unit4.values[8], l, i9, 0);
                    break;

                case 3:
                    unit.parts[0].paint(g);

                    break;

                case 4:
                    Graphics g6 = g;
                    int at[];
                    // Off the right edge, cursor 5 is shown. Off the left edge, cursor 4 is shown.
                    // Otherwise the sprite is painted.
                    if ((at = (unit.parts[0]).getBounds())[0] > 128)
                        showCursorAt(5, (unit.parts[0]).offsetX, (unit.parts[0]).offsetY);
                    else if (at[2] < 0)
                        showCursorAt(4, (unit.parts[0]).offsetX, (unit.parts[0]).offsetY);
                    else
                        (unit.parts[0]).paint(g6);
                    break;

                case 2:
                    Graphics g7 = g;
                    Unit touch1 = unit;
                    // values[0] indexes actorsB, and a negative value draws nothing. When
                    // values[3] is 1, the k12 overlay goes under the body. Otherwise it goes over
                    // the body.
                    int byte3 = touch1.values[0];
                    int j8 = touch1.values[3] == 1 ? 1 : 0;
                    if (byte3 >= 0) {
                        Unit owner = actorsB[byte3];
                        int ownerType = owner.values[3];
                        int kind = owner.kind;
                        int k12 = owner.values[4];
                        AnimatedSprite part = touch1.parts[0];
                        int[] bounds = part.getBounds();
                        int dir = -1;
                        // Only kinds 4, 7 and 1 get an edge cursor. The cursor is dir past the
                        // left edge and dir+1 past the right edge.
                        if (kind == 4)
                            dir = 0;
                        else if (kind == 7)
                            dir = 6;
                        else if (kind == 1)
                            dir = 2;
                        int centerX = bounds[0] + (bounds[2] - bounds[0] >> 1);
                        int top = bounds[1];
                        if (dir >= 0) {
                            if (centerX > 128)
                                showCursorAt(dir + 1, part.getAbsoluteX(), part.getAbsoluteY());
                            else if (centerX < 0)
                                showCursorAt(dir, part.getAbsoluteX(), part.getAbsoluteY());
                        }
                        // The rest is drawn only when the bounds overlap the screen horizontally.
                        if (bounds[0] <= 128 && bounds[2] >= 0) {
                            if (kind == 9) {
                                Sprite sprite = fonts[16];
                                int repeats = touch1.parts[0].repeatsLeft;
                                int steps = stepIndex(3, owner.values[5] / 3);
                                // Frames 3 and up are used when the overlay is drawn underneath. A
                                // negative frame skips the draw.
                                int frameBase = j8 != 0 ? 3 : 0;
                                int frame;
                                if ((frame = stepIndex(steps - repeats, 2)) >= 0)
                                    sprite.draw(g7, frameBase + frame, part.getAbsoluteX(), part.getAbsoluteY(), part.mode);
                            }
                            if (j8 != 0 && k12 >= 0)
                                touch1.paint(g7, k12);
                            if (kind == 1 || kind == 2)
                                fonts[41].draw(g7, 0, part.getAbsoluteX(), part.getAbsoluteY(), 0);
                            part.paint(g7);
                            if (kind == 1 || kind == 2) {
                                int rank = costTable[ownerType][5];
                                int headlineHeight = rect[0].fontMetrics[2] + 8;
                                int labelX = part.getAbsoluteX();
                                int labelY = part.getAbsoluteY() - headlineHeight + 14;
                                int markerY = bounds[1];
                                // Owner type 10 always shows rank 3. A box is drawn only for rank
                                // 2 or more, with the value clamped to 0..30.
                                boolean highlighted = ownerType == 10;
                                if (highlighted)
                                    rank = 3;
                                int boxBottom = labelY + 10;
                                int st[] = textBounds;
                                Sprite digits = fonts[19];

                                if (rank >= 2) {
                                    int value = clamp(rank, 0, 30);
                                    digits.measure(st, 23, value, 0, 0, 0);
                                    // The box is the text bounds plus 4 pixels each side, centred
                                    // on labelX, with its bottom at labelY+10. The border, inset
                                    // by 1 and drawn 3 pixels smaller, leaves a one-pixel black
                                    // margin.
                                    int boxW = st[2] - st[0] + 8;
                                    int boxH = st[3] - st[1] + 8;
                                    int boxX = labelX - (boxW >> 1);
                                    int boxY = boxBottom - boxH;
                                    graphics.setColor(0);
                                    graphics.fillRect(boxX, boxY, boxW, boxH);
                                    graphics.setColor(15319204);
                                    graphics.drawRect(boxX + 1, boxY + 1, boxW - 3, boxH - 3);
                                    digits.render(graphics, 23, value, boxX - st[0] + 4, boxY - st[1] + 4, 0);
                                }
                                // The text label appears only for kind 1 while action 10 is active
                                // on the column under the cursor, and only if the type's flag word
                                // shares a bit with flagMask.
                                if (kind == 1 && Unit.targetX == 10 && owner.values[0] == columnOffsets[cursor]) {
                                    int costs[] = costTable[owner.values[3]];
                                    int textId = -1;
                                    if ((costs[19] & flagMask) != 0)
                                        textId = costs[4];
                                    if (textId != -1) {
                                        drawSprite(imageData[textId], labelX, markerY, false);
                                    }
                                }
                            }
                            if (j8 == 0 && k12 >= 0)
                                touch1.paint(g7, k12);
                            // The icon in part 1 takes precedence over the badge in part 0. Both
                            // sit 15 pixels above the top unless the tile index lowers that lift.
                            if (owner.parts[1].visible) {
                                AnimatedSprite icon = owner.parts[1];
                                icon.offsetX = centerX - 2;
                                int lift = 15;
                                if (touch1.parts[0].tileIndex == 2 || touch1.parts[0].tileIndex == 8)
                                    lift = 2;
                                icon.offsetY = top - lift;
                                icon.paint(g7);
                            } else if (owner.parts[0].visible) {
                                AnimatedSprite badge = owner.parts[0];
                                badge.offsetX = centerX - 6;
                                int lift = 15;
                                if (touch1.parts[0].tileIndex == 2 || touch1.parts[0].tileIndex == 8 || touch1.parts[0].tileIndex == 20 || touch1.parts[0].tileIndex == 26)
                                    lift = 0;
                                badge.offsetY = top;
                                badge.offsetY -= lift;
                                badge.paint(g7);
                            }
                        }
                    }
                    break;

                case 5:
                    unit.parts[0].paint(g);
                    break;
            }
        }

        if (hudState != 3) {
            graphics.setClip(0, 10, 128, -10);
            graphics.setClip(0, 0, 128, 128);
            rect[0].drawText(graphics, imageData[0], scrollY, 12, 17);
            fonts[19].draw(graphics, 0, scrollY - (Sprite.width >> 1) - 5, 9 + (Sprite.height >> 1) + 2, 0);
        }

        // The count is measured first so that its right edge lands at x 116. AnimatedSprite.bounds
        // serves as scratch space.
        int[] countBounds = AnimatedSprite.bounds;
        fonts[19].measure(countBounds, 23, hudCount, 0, 0, 0);
        int countWidth = countBounds[2];
        fonts[18].render(graphics, 0, 117, 12, 0);
        fonts[19].render(graphics, 23, hudCount, 116 - countWidth, 12, 0);
        Sprite gold = rect[0];
        gold.textStyle = 0;
        // The prefix byte is written before each use; the popup below writes it too.
        imageData[16][0] = 112;
        // Anchor 24 is right and top, so the funds text ends at x 126. The prefix is then placed
        // using Sprite.width as it stands after that call, so the two calls must stay in this
        // order.
        gold.drawText(graphics, String.valueOf(funds).getBytes(), 126, 1, 24);
        int prefixOffset = Sprite.width;
        gold.drawText(graphics, imageData[16], 126 - prefixOffset, 1, 24);
        // Bit 8 shows the debt for a single frame. Only bit 8 is cleared, and only negative funds
        // are drawn.
        if ((dirtyFlags & 8) != 0) {
            boolean flag = false;
            if (funds < 0)
                flag = true;
            Sprite sprite2 = rect[0];
            sprite2.textStyle = 0;
            if (flag) {
                Sprite.setFrame(-funds);
                sprite2.drawText(graphics, Sprite.frame, 75, 1, 20);

                Sprite.pivotX = -1;
                Sprite.pivotY = -1;
                sprite2.drawText(graphics, imageData[18], 93, 1, 24);
            }
            dirtyFlags &= 0xfffffff7;
        }
        graphics.setClip(0, 0, 128, 128);

        i = Unit.lastIndex;
        int action = Unit.targetX;
        // Each action maps to a marker frame. Action 10, and any action not listed, leaves -1 and
        // places nothing.
        if (action >= 0 && i >= 0) {
            int l3 = -1;
            int i4 = (attackRanges[i])[0] - cameraX2;
            int j4 = (attackRanges[i])[1] - cameraY2;
            switch (action) {

                case 14:
                    l3 = 1;
                    break;

                case 16:
                    l3 = 1;
                    break;

                case 15:
                    l3 = 1;
                    break;

                case 6:
                    l3 = 2;
                    break;

                case 7:
                    l3 = 2;
                    break;

                case 0:
                    l3 = 6;
                    break;

                case 2:
                    l3 = 5;
                    break;

                case 3:
                    l3 = 3;
                    break;

                case 4:
                    l3 = 3;
                    break;

                case 5:
                    l3 = 8;
                    break;

                case 8:
                    l3 = 3;
                    break;

                case 9:
                    l3 = 3;
                    break;

                case 1:
                    l3 = 4;
                    break;

                case 12:
                    l3 = 1;
                    break;

                case 13:
                    l3 = 7;
                    break;

                case 10:
                    l3 = -1;
                    break;
            }
            if (l3 >= 0)
                placeActor(i4, j4, actionMarker, l3);
        }

        // The goal in player.values[8] picks which tiles get target markers. Tile i, taken from
        // Unit.lastIndex, is never marked.
        int goal = player.values[8];
        switch (goal) {

            case 1:
                int found = 0;
                int is1[] = player.values;
                for (int n = 0; n < Unit.count; n++) {
                    // Requirement n pairs player.values[n] with player.values[4 + n]. It counts as
                    // met when tile i is kind 0 and holds a kind-5 member of that id and rank. In
                    // that case no search is made.
                    if (i >= 0 && packedData[i] == 0) {
                        int entry[] = entryData[i];
                        int matched = 0;
                        for (int l5 = 0; l5 < entry[31]; l5++) {
                            Unit member = actorsB[entry[17 + l5]];
                            int memberType = member.values[3];
                            int wantedId = costTable[memberType][17];
                            int wantedRank = costTable[memberType][5];
                            if (member.kind == 5 && wantedId == is1[0 + n] && wantedRank == is1[4 + n])
                                matched = 1;
                        }
                        if (matched != 0) {
                            found = 1;
                            continue;
                        }
                    }
                    // Only the first 10 entries of actorsB are searched. A matching unit is marked
                    // at its own tile unless that tile is i.
                    for (int i5 = 0; i5 < 10; i5++) {
                        Unit candidate = actorsB[i5];
                        if (candidate.kind == 5) {
                            int candidateType = candidate.values[3];
                            int wantedId = costTable[candidateType][17];
                            int wantedRank = costTable[candidateType][5];
                            if (wantedId == is1[0 + n] && wantedRank == is1[4 + n]) {
                                found = 1;
                                if (candidate.values[4] != i) {
                                    int pos[] = attackRanges[candidate.values[4]];
                                    int is3 = pos[0] - cameraX2;
                                    int is4 = pos[1] - cameraY2;
                                    // off-screen targets get an edge cursor instead of a marker
                                    if (is3 < 0)
                                        showCursorAt(8, is3, is4);
                                    else if (is3 > 128)
                                        showCursorAt(9, is3, is4);
                                    else
                                        placeActor(is3, is4, targetMarker, -1);
                                }
                            }
                        }
                    }

                }
                // If no requirement matched anywhere, every kind-3 tile except i is marked
                // instead.
                if (found == 0) {
                    int tile = -1;
                    while ((tile = findTileKind(3, tile + 1)) != -1)
                        if (tile != i) {
                            int pos[] = attackRanges[tile];
                            int i6 = pos[0] - cameraX2;
                            int j6 = pos[1] - cameraY2;
                            if (i6 < 0)
                                showCursorAt(8, i6, j6);
                            else if (i6 > 128)
                                showCursorAt(9, i6, j6);
                            else
                                placeActor(i6, j6, targetMarker, -1);
                        }

                }
                break;

            case 2:
                // If any kind-3 tile lies in currentRegion, only tiles in that region are marked.
                // Otherwise all of them are.
                int inRegion = 0;
                int i4 = -1;
                while ((i4 = findTileKind(3, i4 + 1)) != -1)
                    if (findRegionAt(i4) == currentRegion)
                        inRegion = 1;

                i4 = -1;
                while ((i4 = findTileKind(3, i4 + 1)) != -1)
                    if (i4 != i && (inRegion == 0 || inRegion != 0 && findRegionAt(i4) == currentRegion)) {
                        int pos[] = attackRanges[i4];
                        placeActor(pos[0] - cameraX2, pos[1] - cameraY2, targetMarker, -1);
                    }

                break;

            case 3:
                // This applies the same region rule to kind-2 tiles. Markers shift left 7 pixels
                // on difficulty 1 and 3 pixels otherwise.
                int inRegion2 = 0;
                int i7 = -1;
                while ((i7 = findTileKind(2, i7 + 1)) != -1)
                    if (findRegionAt(i7) == currentRegion)
                        inRegion2 = 1;

                i7 = -1;
                while ((i7 = findTileKind(2, i7 + 1)) != -1) {
                    int shift = 0;
                    if (difficulty == 1)
                        shift = 7;
                    else
                        shift = 3;
                    if (i7 != i && (inRegion2 == 0 || inRegion2 != 0 && findRegionAt(i7) == currentRegion)) {
                        int pos[] = attackRanges[i7];
                        int i9 = pos[0] - cameraX2 - shift;
                        int j9 = pos[1] - cameraY2;
                        placeActor(i9, j9, targetMarker, -1);
                    }
                }
                break;
        }
        // The focus label sits at the top centre of focusSprite. Drawing it also updates
        // cameraTargetX every frame.
        if (focusId >= 0) {
            byte focusText[] = imageData[focusId];

            int bbt[] = focusSprite.getBounds();
            int bbet = bbt[0] + (bbt[2] - bbt[0] >> 1);
            int bbet1 = bbt[1];
            cameraTargetX = bbet;
            drawSprite(focusText, cameraTargetX, bbet1, false);
        }

        // floating number that rises while its timer runs down
        if (popupTimer > 0) {
            // The sign is built separately and the digits come from the absolute value. The text
            // rises 1 pixel per frame for as long as popupTimer runs.
            String s = "";
            imageData[16][0] = 112;
            if (popupValue < 0)
                s = "-";
            gold.drawText(graphics, String.valueOf(new StringBuffer().append(s).append(Math.abs(popupValue)).toString()).getBytes(), popupX, popupY - 20, 0);
            gold.drawText(graphics, imageData[16], popupX, popupY - 20, 24);
            popupTimer--;
            popupY--;
        }

        drawHits(graphics);

        drawActors(graphics);
        // The full clip is restored before the charge readout.
        graphics.setClip(0, 0, 128, 128);
        // The readout shows only while a palette column is chosen, the same condition that gates
        // the rate lookup above.
        if (paletteColumn >= 0) {
            fonts[33].draw(graphics, 4, 8, 18, 0);
            fonts[19].render(graphics, 23, chargeLevel, 17, 11, 0);
        }
    }
}
