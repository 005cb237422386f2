/*
 * A single game-object class whose int slots in values change meaning with type and kind. It gives
 * Y-based ordering keys, moves a walker through wall segments with swept-circle collision, and
 * animates the walker and the items it carries. It also runs group timers and a mood level that,
 * once below zero, takes the group out of its queue and table and pays out money. Item stacks are
 * shown by rewriting frame spans of sprite sheet 18 through fillSpan. State is shared with
 * GameCanvas through its static arrays (groups, customers, plates, entryData), and the static
 * fields here hold one set of values for all units.
 */
import javax.microedition.lcdui.Graphics;

final class Unit {

    /**
     * World position in fixed point with 12 fractional bits; move shifts it right by 12 to get
     * grid cell indices, so 4096 is one cell.
     */
    int posX, posY;
    /**
     * Per-object integer slots read with a different layout by each type; for example, a group
     * keeps its timers in 1 and 2, its table row in 4 and its mood level in 5.
     */
    int[] values;
    int kind;
    int type;
    AnimatedSprite[] parts;
    /**
     * Static, so one copy of these direction, speed, carry count, action and facing values serves
     * every Unit.
     */
    static int dirX, dirY, moveSpeed, carryCount,
               actionType, actionGroup, actionZone, facing;
    static boolean active;

    Unit() { this(-1, 0, 0); }

    Unit(int type, int valueCount, int partCount) {
        this.type = type;
        if (valueCount > 0) {
            values = new int[valueCount];
        }
        if (partCount > 0) {
            parts = new AnimatedSprite[partCount];
            for (int i = 0; i < partCount; i++) {
                parts[i] = new AnimatedSprite();
            }
        }
    }

    /**
     * Returns a Y-based ordering key, or -1 for types that have none or are not currently shown;
     * most types use the main sprite's absolute Y plus cameraY2.
     */
    final int getDrawOrder() {
        switch (type) {
            default: return -1;
            case 1: return -1;
            case 6: return parts[0].getAbsoluteY() + GameCanvas.cameraY2;
            case 0: return parts[0].getAbsoluteY() + GameCanvas.cameraY2;
            case 7: return values[5] + values[6];
            case 8: return parts[0].getAbsoluteY() + values[2];
            case 5:
                return values[1] != 0 ? parts[0].getAbsoluteY() + GameCanvas.cameraY2 : -1;
            case 3:
                if (values[1] == 1) {
                    // Column 13 + values[3] of entryData row values[2] supplies the base Y for
                    // this case.
                    return GameCanvas.entryData[values[2]][13 + values[3]]
                            + parts[0].offsetY
                            + GameCanvas.cameraY2;
                }
                return -1;
            case 2:
                int order = -1;
                // A negative values[0] means no linked actor, so groups is not read.
                if (values[0] >= 0) {
                    Unit other = GameCanvas.groups[values[0]];
                    if (other.kind != 0 && parts[0].visible) {
                        int facility = other.values[4];
                        order = parts[0].getAbsoluteY()
                                + (facility >= 0 ? GameCanvas.entryData[facility][13 + values[1]] : 0)
                                + GameCanvas.cameraY2;
                    }
                }
                return order;
            case 4:
                return hasOrder() ? parts[0].getAbsoluteY() + GameCanvas.cameraY2 : -1;
        }
    }

    /**
     * The row length becomes count + offset, cast to a byte. In frameOffsets, offset + i << 2 parses as
     * (offset + i) << 2, so every fourth byte is written. With sequenceStart 10, offset 2 and i 0,
     * byte 48 is written.
     */
    private static void fillSpan(int sequence, int tile,
                                 int offset, int count) {
        // Sequences of this sheet are edited in place, so anything drawing them afterwards shows
        // the new span.
        Sprite spriteSheet = GameCanvas.sprites[18];
        spriteSheet.sequenceLength[sequence] = (byte) (count + offset);
        offset += spriteSheet.sequenceStart[sequence];
        for (int i = 0; i < count; i++) {
            spriteSheet.frameOffsets[offset + i << 2] = (byte) tile;
        }
    }

    // Sums the direction bits of the mask and clamps the result to -1..2
    static final int seatingModifier(int mask) {
        // Bits 1, 8 and 16 subtract and bits 2 and 4 add, so the raw sum lies in -3..2; mask 0x19
        // sums to -3 and clamps to -1, while mask 6 gives 2.
        int direction = 0;
        if ((mask & 1) != 0) {
            direction--;
        }
        if ((mask & 2) != 0) {
            direction++;
        }
        if ((mask & 8) != 0) {
            direction--;
        }
        if ((mask & 4) != 0) {
            direction++;
        }
        if ((mask & 0x10) != 0) {
            direction--;
        }
        return GameCanvas.clamp(direction, -1, 2);
    }

    // Swept-circle collision (radius 1790) against the wall segments stored in
    // the world cell grid; after a hit the move continues along the wall, at
    // most twice.
    final void move(int dx, int dy, int distance) {
        // dx and dy are directions in which 4096 means 1.0. Each pass stops 600 short of the
        // nearest hit, so once 600 or less remains the loop ends. passes caps the sliding passes at
        // two.
        int passes = 0;
        while (distance > 600 && (dx != 0 || dy != 0) && passes < 2) {
            GameCanvas.hitX = dx;
            GameCanvas.hitY = dy;

            int startX = posX;
            int startY = posY;
            // A pass looks at most 8192 ahead, which is two cells.
            int scale = GameCanvas.min(distance, 8192);

            int curDy = dy;
            int curDx = dx;
            int baseY = startY;
            int baseX = startX;
            // GameCanvas.rect is reused as scratch with one int per segment: the low byte holds
            // the partner segment index and bit 0x100 marks an end point already tested.
            int[] segments = GameCanvas.rect;
            // Reset the segment table; 255 marks an unused entry
            int last = GameCanvas.edgeStart.length - 1;
            // The last edgeStart entry holds the total segment count.
            int count = GameCanvas.edgeStart[last];
            for (int k = 0; k < count; k++)
                segments[k] = 255;

            int x0, x1, y0, y1;
            // Bounding box of the swept path, ordered so that x0 <= x1 and y0 <= y1.
            if (curDx < 0) { x0 = baseX + (curDx * scale >> 12); x1 = baseX; }
            else           { x0 = baseX; x1 = baseX + (curDx * scale >> 12); }
            if (curDy < 0) { y0 = baseY + (curDy * scale >> 12); y1 = baseY; }
            else           { y0 = baseY; y1 = baseY + (curDy * scale >> 12); }

            int radius = 1790;
            // Precedence makes this (x0 - radius) >> 12, a cell index; for example, x0 10000 gives
            // (10000 - 1790) >> 12 = 2.
            int minX = x0 - radius >> 12;
            int maxX = x1 + radius >> 12;
            int minY = y0 - radius >> 12;
            int maxY = y1 + radius >> 12;

            // Clamped to the grid so the cell loops never index outside cellIndex.
            int cellMinX = GameCanvas.max(0, minX);
            int cellMaxX = GameCanvas.min(GameCanvas.cellCols - 1, maxX);
            int cellMinY = GameCanvas.max(0, minY);
            int cellMaxY = GameCanvas.min(GameCanvas.cellRows - 1, maxY);

            for (int cx = cellMinX; cx <= cellMaxX; cx++) {
                for (int cy = cellMinY; cy <= cellMaxY; cy++) {
                    short[] cell = GameCanvas.cellIndex[cx][cy];
                    int length = cell.length;
                    for (int j = 0; j < length; j++) {
                        if (cell[j] == -1) break;   // sentinel = end of cell
                        // Only segments listed in a covered cell get a partner; all others stay
                        // 255 and are skipped below.
                        segments[cell[j] & 0xFF] = cell[j] >> 8 & 0xFF;
                    }
                }
            }

            // With no hit, best stays at scale and the pass moves scale - 600.
            int best = scale;

            for (int s = 0; s < count; s++) {
                int b = segments[s] & 0xFF;
                if (b == 255) continue;

                // end points not yet tested by a neighbouring segment
                int sideA = (segments[s] & 0x100) == 0 ? 1 : 0;
                int sideB = (segments[b] & 0x100) == 0 ? 1 : 0;

                int end = scale;

                int idxS = s << 2;
                int idxO = b << 2;

                // edgeData holds four ints per segment: start x, start y, direction x,
                // direction y. The partner segment's start is this segment's end point.
                int ax    = GameCanvas.edgeData[idxS    ];
                int ay    = GameCanvas.edgeData[idxS + 1];
                int bx    = GameCanvas.edgeData[idxO    ];
                int by    = GameCanvas.edgeData[idxO + 1];
                int segDx = GameCanvas.edgeData[idxS + 2];
                int segDy = GameCanvas.edgeData[idxS + 3];

                // cross is the move's component across the wall and dist is the signed distance of
                // the start from the wall's line, both in 4096 units; cross 0 means moving
                // parallel to the wall.
                int cross = (segDy * curDx >> 12) - (segDx * curDy >> 12);
                int dist  = (segDx * (ay - baseY) >> 12) - ((ax - baseX) * segDy >> 12);
                int hit;

                computeHit: {
                    if (cross != 0 && GameCanvas.abs(dist) > radius) {
                        // These are the times at which the circle's distance to the line equals
                        // +radius or -radius. With dist 5000 and cross -2048, t1 = (1790 - 5000) *
                        // 4096 / -2048 = 6420 and t2 = 13580, so the nearer 6420 is used. Negative
                        // times lie behind the start and are pushed past end.
                        int t1 = (radius - dist << 12) / cross;
                        int t2 = (-radius - dist << 12) / cross;
                        if (t1 < 0) {
                            t1 = end + 1;
                        }
                        if (t2 < 0) {
                            t2 = end + 1;
                        }

                        int tMin = GameCanvas.min(t1, t2);

                        if (tMin <= end) {
                            int ix = baseX + (curDx * tMin >> 12);
                            int iy = baseY + (curDy * tMin >> 12);

                            int ex, ey;
                            if (dist > 0) {
                                // Steps from the circle centre by the radius along the wall
                                // normal, toward the line, to get the touch point ex, ey.
                                ex = ix - (segDy * 1790 >> 12);
                                ey = iy + (segDx * 1790 >> 12);
                            } else {
                                ex = ix + (segDy * 1790 >> 12);
                                ey = iy - (segDx * 1790 >> 12);
                            }

                            // sA and sB give the touch point's position along the segment, with
                            // 4096 at its far end. For an axis-aligned segment the one defined
                            // value is copied to the other. A midpoint outside 0..4096 means the
                            // face missed, and the end points are tested instead.
                            int sA = -1, sB = -1;
                            if (ax != bx) {
                                sA = (ex - ax << 12) / (bx - ax);
                                if (ay == by) sB = sA;
                            }
                            if (ay != by) {
                                sB = (ey - ay << 12) / (by - ay);
                                if (ax == bx) sA = sB;
                            }

                            int mid = sA + sB >> 1;
                            if (mid >= 0 && mid <= 4096) {
                                GameCanvas.alignDirection(curDx, curDy, segDx, segDy);
                                hit = tMin;
                                break computeHit;
                            }
                        }
                    } else if (cross == 0 && GameCanvas.abs(dist) >= radius) {
                        hit = end + 1;
                        break computeHit;
                    }

                    // test against the segment's end points
                    int endA = scale + 1;
                    int endB = scale + 1;

                    if (sideA != 0) {
                        endA = GameCanvas.circleHit(ax, ay, -curDx, -curDy,
                                                    scale, baseX, baseY, radius);
                    }
                    if (sideB != 0) {
                        endB = GameCanvas.circleHit(bx, by, -curDx, -curDy,
                                                    scale, baseX, baseY, radius);
                    }
                    // Keeps the nearer end point, moving its coordinates into ax, ay for the slide
                    // direction.
                    if (endB < endA) { endA = endB; ax = bx; ay = by; }

                    if (endA <= scale) {
                        int centreY = baseY + (curDy * endA >> 12);
                        // The vector from the end point to the circle centre, turned a quarter
                        // turn, is passed as the wall direction, so the slide follows the tangent
                        // around the corner.
                        GameCanvas.alignDirection(
                                curDx,
                                curDy,
                                (ay - centreY << 12) / radius,
                                (baseX + (curDx * endA >> 12) - ax << 12) / radius
                        );
                        hit = endA;
                    } else {
                        hit = end + 1;
                    }
                }

                // Marks both entries so the shared end point is not retested: b's start is s's
                // end, and any segment whose partner is s ends at s's start.
                segments[s] |= 0x100;
                segments[b] |= 0x100;

                // alignDirection runs for every hit, but only the nearest hit's slide vector becomes
                // the next direction. hitX and hitY keep dx and dy when nothing is hit.
                if (hit < best) {
                    GameCanvas.hitX = GameCanvas.slideX;
                    GameCanvas.hitY = GameCanvas.slideY;
                    best = hit;
                }
            }

            int bestEnd = best;
            // Stops 600 short of the nearest hit. For example, distance 10000 with no hit gives
            // best 8192, so 7592 is moved and 2408 remains for the next pass.
            int consumed = bestEnd - 600;
            distance -= consumed;
            posX += consumed * dx >> 12;
            posY += consumed * dy >> 12;

            // The next pass follows the slide vector of the nearest hit, or keeps the old
            // direction if nothing was hit.
            dx = GameCanvas.hitX;
            dy = GameCanvas.hitY;
            passes += 1;
        }
    }

    /**
     * Item ids sit in values[0..] and amounts in values[4..]. Returns the last slot among the
     * first carryCount that matches both, or -1.
     */
    final int findCarried(int id, int amount) {
        int slot = -1;
        for (int i = 0; i < carryCount; i++) {
            if (values[0 + i] == id &&
                    values[4 + i] == amount) {
                slot = i;
            }
        }
        return slot;
    }

    /**
     * Sums the amounts in the first carryCount slots; the result is 0 when carryCount is 0.
     */
    final int carriedLoad() {
        int total = 0;
        for (int i = 0; i < carryCount; i++) {
            total += values[4 + i];
        }
        return total;
    }

    final void updateAnimation(int elapsed) {
        // Player offset from the camera divided by 512, so a difference of 8192 gives 16.
        int offX = (GameCanvas.player.posX - GameCanvas.cameraX) << 3 >> 12;
        int offY = (GameCanvas.player.posY - GameCanvas.cameraY) << 3 >> 12;
        int speed = moveSpeed;
        int carry = values[8];
        // Horizontal direction wins over vertical; with both zero, facing keeps its last value.
        if ( dirX > 0) {
            facing = 0;
        } else if (dirX < 0) {
            facing = 2;
        } else if (dirY > 0) {
            facing = 1;
        } else if (dirY < 0) {
            facing = 3;
        }
        // Six animations per facing: +4 for carry 3, +2 for carry 1, 2 and 4, and +1 while
        // moving. Facing 2 with carry 3 while moving gives 17.
        int anim = facing * 6;
        boolean hasTray = carry == 1 || carry == 2;
        boolean hasGift = carry == 4;
        if (carry == 3) {
            anim += 4;
        } else if (hasTray || hasGift) {
            anim += 2;
        }
        if (speed > 0) {
            anim++;
        }
        AnimatedSprite sprite = parts[0];
        // Restarts only when the animation changes; otherwise the current one keeps advancing by
        // the elapsed time.
        if (anim != sprite.tileIndex) {
            sprite.play(anim, -1, -1);
        } else {
            sprite.advance(elapsed);
        }
        sprite.offsetX = offX;
        sprite.offsetY = offY;
        sprite = parts[1];
        // Overlay 1 is shown for carry 1 and 2, with two animations per facing starting at 6.
        if (hasTray) {
            sprite.visible = true;
            anim = 6 + (facing << 1);
            if (speed > 0) {
                anim++;
            }
            if (anim != sprite.tileIndex) {
                sprite.play(anim, -1, -1);
            } else {
                sprite.advance(elapsed);
            }
        } else {
            sprite.visible = false;
        }
        sprite = parts[2];
        // Overlay 2 is shown for carry 4, using animations facing * 2 and facing * 2 + 1.
        if (hasGift) {
            sprite.visible = true;
            anim = facing << 1;
            if (speed > 0) {
                anim++;
            }
            if (anim != sprite.tileIndex) {
                sprite.play(anim, -1, -1);
                return;
            }
            sprite.advance(elapsed);
            return;
        }
        sprite.visible = false;
    }

    /**
     * Writes each carried slot's tile count times into sequences 0 and 1, one slot after another.
     * Slots with counts 2 and 1 fill positions 0..1 and then 2, leaving a length of 3. Carry 2
     * takes column 7 of orderTypes; other carry values take column 6.
     */
    final void refreshCarry() {
        int count, tile, item, sum = 0;
        int carry = values[8];
        for (int i = 0;
             i < Unit.carryCount; i++) {
            count = values[4 + i];
            item = values[0 + i];
            tile = carry == 2 ?
                    GameCanvas.orderTypes[item][7]
                            : GameCanvas.orderTypes[item][6];
            fillSpan(0, tile, sum, count);
            fillSpan(1, tile, sum, count);
            sum += count;
        }
    }

    final void paint(Graphics graphics, int slot) {
        // Column 30 of the entry row is the first index of its block in plates, and values[1]
        // picks the plate within that block.
        int idx = GameCanvas.entryData[slot][30] + values[1];
        AnimatedSprite sprite = GameCanvas.plates[idx].parts[0];
        if (sprite.visible) {
            sprite.paint(graphics);
        }
    }

    final void showMood(int mask, boolean dash) {
        int action = -1;
        // A seatingModifier result of -1, 1 or 2 picks animation 5, 4 or 6, or 8, 7 or 9 with
        // dash; dash plays pass 1 instead of -1 as the second argument. A result of 0 hides and
        // stops the sprite.
        switch (seatingModifier(mask)) {
            case -1:
                action = dash ? 8 : 5;
                break;
            case  1:
                action = dash ? 7 : 4;
                break;
            case  2:
                action = dash ? 9 : 6;
                break;
            default:
                break;
        }
        AnimatedSprite sprite = parts[1];
        if (action >= 0) {
            // Restarts only if the sprite is hidden, stopped or showing another animation, so
            // repeated calls leave a running animation alone.
            if (!sprite.visible ||
                    sprite.stopped || sprite.tileIndex != action) {
                sprite.play(action, dash ? 1 : -1, -1);
                sprite.visible = true;
            }
            return;
        }
        sprite.stopped = true;
        sprite.visible = false;
    }

    final void setMode(int kind) {
        // Sets values[1] to the type's interval from column 14 for updateHappiness, and values[2]
        // to the kind's timer for tickTimer. That timer is column 16 for kind 6, 20480 or column
        // 15 for kind 3, 10240 for kind 9, and 0 otherwise, which leaves tickTimer idle.
        this.kind = kind;
        int typeIdx = values[3];
        int[] costs = GameCanvas.groupTypes[typeIdx];
        values[1] = costs[14];
        if (this.kind == 6) {
            values[2] = costs[16];
        } else if (this.kind == 3) {
            values[2] = values[8] == 1 ? 20480 : costs[15];
        } else if (this.kind == 9) {
            values[2] = 10240;
            if (parts[1].repeatsLeft < 0) {
                parts[1].visible = false;
                parts[1].stopped = true;
            }
        } else {
            values[2] = 0;
        }
        refreshAll();
    }

    final void changeHappiness(int delta) {
        int oldValue;
        int newValue = (oldValue = values[5]) + delta;
        // Kind 9 keeps its level unchanged.
        if (kind == 9) {
            return;
        }
        values[5] = newValue;
        AnimatedSprite sprite = parts[0];
        // A drop crossing 5, 3 or 1 starts icon 2, 1 or 0. Only the highest crossing is handled,
        // so a drop from 6 to 2 plays icon 2. Crossing 1 also plays a sound.
        if (delta < 0) {
            if (oldValue > 5 && newValue <= 5) {
                sprite.play(2, 3, -1);
                sprite.visible = true;
            } else if (oldValue > 3 && newValue <= 3) {
                sprite.play(1, -1, -1);
                sprite.visible = true;
            } else if (oldValue > 1 && newValue <= 1) {
                sprite.play(0, -1, -1);
                sprite.visible = true;
                GameCanvas.playSound(-1, 0, 1);
            }
        } else if (delta > 0) {
            // A rise from 3 or less to above 3 hides the icon, and a rise from 1 or less to 2 or 3
            // shows icon 1. For example, 1 to 2 shows icon 1, while 2 to 5 hides it.
            if (oldValue > 3 || newValue <= 3) {
                if (oldValue <= 1 && newValue > 1) {
                    if (newValue <= 3) {
                        sprite.play(1, -1, -1);
                        sprite.visible = true;
                    } else {
                        sprite.visible = false;
                        sprite.stopped = true;
                    }
                }
            } else {
                sprite.visible = false;
                sprite.stopped = true;
            }
        }
        // A level below zero removes the unit. leavePlates must run before leaveTable, which sets
        // values[4] to -1.
        if (newValue < 0) {
            // The payout is column 20 times column 5 of the group type; column 5 is also the
            // member count used by refreshAll and leavePlates.
            int cost = GameCanvas.groupTypes[values[3]][20];
            int amount = GameCanvas.groupTypes[values[3]][5];
            if (kind == 1 || kind == 2) {
                int index = 0;
                if (kind == 2) {
                    // Kind 2 is taken from activeIndex, which is then cleared; kind 1 is found by
                    // searching the queue for its id in values[0].
                    index = GameCanvas.activeIndex;
                    GameCanvas.activeIndex = -1;
                    if (actionType == 0) {
                        actionType =
                                actionZone = -1;
                    }
                } else {
                    while (index < GameCanvas.queueSize &&
                            GameCanvas.queue[index] != values[0]) {
                        index++;
                    }
                }
                GameCanvas.removeQueueAt(index);
                // Drops action 10 if the queue entry under the cursor is now empty.
                if (actionType == 10 &&
                        GameCanvas.queue[GameCanvas.cursor] == -1) {
                    actionType = -1;
                }
            }
            GameCanvas.addMoney(cost * amount, this);
            if (values[6] != 0) {
                leavePlates();
            }
            leaveTable();
        }
    }

    final void updateHappiness(int elapsed) {
        // values[1] counts down. When it reaches zero or below, the column 14 interval is added so
        // the overshoot is kept: 100 left with elapsed 150 reloads to interval - 50. The mood then
        // drops by one.
        if (values[1] > 0) {
            values[1] -= elapsed;
            if (values[1] <= 0) {
                int typeIdx = values[3];
                int[] costs = GameCanvas.groupTypes[typeIdx];
                values[1] += costs[14];
                refreshAll();
                changeHappiness(-1);
            }
        }
    }

    final boolean tickTimer(int elapsed) {
        // Returns true once, on the tick that takes values[2] to zero or below, and false
        // afterwards until setMode sets it again. Starting from 100, three ticks of 40 return true
        // on the third.
        if (values[2] > 0) {
            values[2] -= elapsed;
            return values[2] <= 0;
        }
        return false;
    }

    final void leavePlates() {
        int n;
        // values[4] is the entry row. Each of the group's members, starting at
        // customers[values[7]], sets its seat flag entryData[21 + seat] and gives its plate state
        // 1 and the order type from column 17.
        if ((n = values[4]) >= 0) {
            int orderType, id, idx;
            int[] entryData = GameCanvas.entryData[n];
            int typeIdx = values[3];
            n = GameCanvas.groupTypes[typeIdx][5];
            orderType = GameCanvas.groupTypes[typeIdx][17];
            idx = entryData[30];
            for (int k = 0; k < n; k++) {
                id = GameCanvas.customers[values[7] + k].values[1];
                entryData[21 + id] = 1;
                GameCanvas.plates[idx + id].values[1] = 1;
                GameCanvas.plates[idx + id].values[4] = orderType;
            }
        }
    }

    final void leaveTable() {
        if (values[4] >= 0) {
            // Keys of the row's occupants start at column 17, with their count in column 31.
            // values[0] is expected to be among them, and the scan stops at its first match.
            int[] entry = GameCanvas.entryData[values[4]];
            int key = values[0];

            int i = 0;
            for (; entry[17 + i] != key; i++) {
            }
            // shift the remaining keys down over the removed one
            while (i < entry[31] - 1) {
                entry[17 + i] = entry[17 + i + 1];
                i++;
            }
            entry[31]--;
        }
        // setMode runs before values[4] is cleared because refreshAll reads the group's values[4]
        // to find the plates of seated members.
        setMode(0);
        values[4] = -1;
        GameCanvas.updateMaxFreeSeats();
        // This check runs only once no spawns remain.
        if (GameCanvas.spawnsRemaining == 0) {
            int done = 1;
            // The alert starts only when all ten groups entries have kind 0.
            for (int i = 0; i < 10; i++) {
                done = done != 0 && GameCanvas.groups[i].kind == 0 ? 1 : 0;
            }
            if (done != 0) {
                GameCanvas.endGameTimer = 12288;
            }
        }
    }

    private void refreshAll() {
        // Stops each member's sprite and, for seated members (seat >= 0), its plate sprite, then
        // clears the member's values[2].
        int n = GameCanvas.groupTypes[values[3]][5];
        for (int i = 0; i < n; i++) {
            Unit member;
            AnimatedSprite sprite = (member = GameCanvas.customers[values[7] + i]).parts[0];
            int facility;
            sprite.stopped = true;
            if (member.values[1] >= 0) {
                Unit group = GameCanvas.groups[member.values[0]];
                facility = group.values[4];
                int idx = GameCanvas.entryData[facility][30] + member.values[1];
                AnimatedSprite slotSprite = GameCanvas.plates[idx].parts[0];
                slotSprite.stopped = true;
            }
            member.values[2] = 0;
        }
    }

    final boolean hasOrder() {
        // values[10] holds the first order entry, and -1 marks no order.
        return values[10] != -1;
    }

    final void layoutGroup() {
        AnimatedSprite sprite = parts[0];
        // Order items go into this sprite's first piece sequence from position 1. Entries stop at
        // a negative type, after 10 entries, or when the total would pass 4. Counts 2, 2 and 1
        // fill positions 1..2 and 3..4 and drop the last.
        int sequence = sprite.tileSet.getPieceSequence(sprite.tileIndex, 0);
        if (hasOrder()) {
            int offset = 0;
            int i = 0;
            while (i < 10 &&
                    values[10 + i] >= 0
                    && offset + values[0 + i] <= 4) {
                fillSpan(sequence, GameCanvas.orderTypes[values[10 + i]][6], offset + 1,
                        values[0 + i]);
                offset += values[0 + i];
                i++;
            }
        } else {
            // With no order the length becomes 1 and nothing is written.
            fillSpan(sequence, 0, 1, 0);
        }
    }

    final void reset(int value) {
        int count;
        // Returns the first values[0] stack sizes to glassCount, so sizes 3 and 1 add 4; values[0]
        // and values[10] are then cleared.
        int prevN = GameCanvas.glassCount;
        count = 0;

        for (int i = 0, n = values[0]; i < n; i++) {
            count += values[6 + i];
        }

        GameCanvas.glassCount = prevN + count;
        values[1] = value;
        values[0] =
                values[10] = 0;
    }

    final void resetAll() {
        // reset sets the stack count to 0, so refreshFrames writes an empty span.
        reset(0);
        refreshFrames();
    }

    final void refreshFrames() {
        int count = values[0];
        // State 2 draws stacks with column 7 tiles of orderTypes, other states with column 6.
        // Stacks are written back to back from position 0.
        boolean empties = values[1] == 2;
        AnimatedSprite sprite = parts[0];
        int sequence = sprite.tileSet.getPieceSequence(sprite.tileIndex, 0);
        int offset = 0;
        if (count == 0) {
            fillSpan(sequence, 0, 0, 0);
            return;
        }
        for (int i = 0; i < count; i++) {
            int size = values[6 + i];
            int typeIdx = values[2 + i];
            int tile = empties ?
                    GameCanvas.orderTypes[typeIdx][7]
                    : GameCanvas.orderTypes[typeIdx][6];
            fillSpan(sequence, tile, offset, size);
            offset += size;
        }
    }

    final boolean overlaps(int threshold, int[] bounds) {
        // values[0..3] is a world box (left, top, right, bottom) tested in camera-relative
        // coordinates against bounds in the same order, with strict edges. values[5] + values[6],
        // the key getDrawOrder gives type 7, must also exceed threshold.
        return values[5] + values[6] > threshold &&
                values[2] - GameCanvas.cameraX2 > bounds[0] &&
                values[0] - GameCanvas.cameraX2 < bounds[2] &&
                values[3] - GameCanvas.cameraY2 > bounds[1] &&
                values[1] - GameCanvas.cameraY2 < bounds[3];
    }
}
