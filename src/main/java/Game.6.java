/*
 * Paints the game's heads-up overlay and transient on-screen effects for a MIDP canvas into the
 * shared `backBuffer` Graphics. `paintHud` redraws the 31-pixel top strip only where `dirtyFlags`
 * bits ask for it, then draws action icons, goal and step hint markers, rising text effects, value
 * popups and the marker animators over the play area, converting world positions to screen ones by
 * subtracting `cameraTileX`/`cameraTileY`. `drawUnitIcon` and `loadEffect` fill the six effect
 * slots that `paintHud` animates, and `placeMarker` drives the twelve `animators` that
 * `clearMarkers` hides again. Images are loaded lazily from the "image" archive into a ten-entry
 * cache. `Tiles.opTop`/`opCount` are shared scratch state: the code sets them before text draws
 * and puts both back to -1 afterwards.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements Runnable {
   static byte[][] frameData;
   private static Graphics backBuffer;
   static int frameCounter;
   static byte[] byteBuffer;
   static boolean paused = false;
   private static boolean needsRedraw = false;
   static Unit hero2;
   private static int cursorX;
   private static int[][] gridCells;
   static int currentRegion;
   static int[] tileIds;
   static int[] levelTable;
   static int mode2;
   static int coins2;
   static int hoverUnit;
   static byte[] bytes;
   static int[][] cellScreenPos;
   static int[][] cellData2;
   static int cursorX2;
   static int cursorY;
   static Unit[] enemies;
   static Unit[] units;
   static int[][] unitStats;
   static int[][] cellTable;
   static Unit[] coins;
   static int cameraTileX;
   static int cameraTileY;
   static int panelY;
   static int cellHeight;
   private static int lastColumn;
   static int currentValue;
   static Unit activeCard;
   static Tiles[] sprites;
   static Tiles[] sprites2;
   private static Image[] images;
   private static AnimationSprite hero;
   private static AnimationSprite boss2;
   /**
    * Bit 1 asks for the HUD background and bar frame, bit 2 for the three level slots, and bit 8
    * for the signed number; `paintHud` clears each bit once that part is drawn.
    */
   static int dirtyFlags;
   /**
    * X position where `paintHud` draws the `frameData[multiplier]` label.
    */
   private static int ammo;
   private static int kills;
   private static int multiplier;
   private static int deaths;
   private static int focusX;
   private static int focusIndex;
   private static AnimationSprite cursorAnim;
   /**
    * The effect arrays below are parallel, indexed by a slot from 0 to 5; a slot is in use while
    * its `effectTimers` entry is positive.
    */
   private static int[] effectTimers;
   private static int[] effectDurations;
   /**
    * Starting x of each effect; `bulletX` holds its starting y, `bulletY` its horizontal drift,
    * `bulletDx` its total rise and `bulletDy` its reveal mode.
    */
   private static int[] effectX;
   private static int[] bulletX;
   private static int[] bulletY;
   private static int[] bulletDx;
   private static int[] bulletDy;
   /**
    * Glyph text of each effect, with its length in `animTimes`, its font frame in `animIndex` and
    * its measured width in `animStep`.
    */
   private static byte[][] animFrames;
   private static int[] animTimes;
   private static int[] animIndex;
   private static int[] animStep;
   static int[] floatTimers;
   static int[] floatX;
   static int[] floatY;
   static int[] floatValues;
   static int[] floatIcons;
   /**
    * Twelve marker sprites: 8 and 9 are the left and right off-screen edge markers, and 10 and 11
    * point toward a cell in the current region.
    */
   static AnimationSprite[] animators;
   static boolean busy2;
   private static int eventStage;

   private static void paintHud() {
      Tiles font = sprites2[27];
      setClip(backBuffer, 0, 0, 176, 31);
      if (needsRedraw) {
         // 11 is bits 1, 2 and 8, so a full redraw repaints background, slots and number.
         dirtyFlags = dirtyFlags | 11;
      }

      if ((dirtyFlags & 1) != 0) {
         drawScreen(0, 0, 176, 31);
         sprites[2].frame = 0;
         sprites[2].drawText(backBuffer, frameData[393], 144, 1, 24);

         // Six empty bar segments 12 px apart span x 51 to 123, the 72 px that the fill bar below
         // measures against.
         for(int offset = 0; offset < 72; offset += 12) {
            font.drawSegment(backBuffer, 7, 51 + offset, 3 + 3, 0);
         }

         dirtyFlags &= ~1;
      }

      if ((dirtyFlags & 2) != 0) {
         int slot;
         // Slots below `Unit.level` get segment 3 and the remaining slots up to three get segment
         // 2.
         for(slot = 0; slot < Unit.level; ++slot) {
            font.drawSegment(backBuffer, 3, 6 + 12 * slot, 3 + 3, 0);
         }

         for(slot = Unit.level; slot < 3; ++slot) {
            font.drawSegment(backBuffer, 2, 6 + 12 * slot, 3 + 3, 0);
         }

         dirtyFlags &= ~2;
      }

      if (Unit.level > 0) {
         // The bar shows the stat for the current level, from `stats[9]` at level 1. `cellHeight`
         // is its full value and must be nonzero here.
         int statIndex = 9 + Unit.level - 1;
         // 12-bit fixed point: a stat of 50 against a `cellHeight` of 100 gives 2048, and 2048 *
         // 72 >> 12 fills 36 px.
         int ratio = (hero2.stats[statIndex] << 12) / cellHeight;
         int filled = ratio * 72 >> 12;

         // Whole filled segments start at offsets below `filled`: with `filled` 40 they sit at 0,
         // 12, 24 and 36.
         for(int offset = 0; offset < filled; offset += 12) {
            font.drawSegment(backBuffer, 6, 51 + offset, 3 + 3, 0);
         }

         int end = 72;

         // Empty segments are drawn from the right until the one holding the fill edge is reached;
         // with `filled` 40 this stops at `end` 48.
         while(end - 12 > filled) {
            end -= 12;
            font.drawSegment(backBuffer, 7, 51 + end, 3 + 3, 0);
         }

         // The clip lets only the part of the edge segment to the right of the fill receive the
         // empty graphic: with `filled` 40 it is x 91 to 99, leaving the first 4 px of the segment
         // at 87 filled.
         setClip(backBuffer, 51 + filled, 0, end - filled, 204);
         font.drawSegment(backBuffer, 7, 51 + end - 12, 3 + 3, 0);
         setClip(backBuffer, 0, 0, 204, 204);
      }

      if ((dirtyFlags & 8) != 0) {
         // `cursorX` is a signed total; its magnitude is drawn left-anchored at 144, and a
         // negative value also gets the sign glyph `frameData[395]` to its left at 132.
         boolean negative = cursorX < 0;
         Tiles digits = sprites[2];
         drawScreen(144, 1, 50, 17);
         drawScreen(120, 1, 12, 17);
         digits.frame = 0;
         if (negative) {
            digits.drawScaled(backBuffer, -cursorX, 144, 1, 20);
            digits.drawText(backBuffer, frameData[395], 132, 1, 24);
         } else {
            digits.drawScaled(backBuffer, cursorX, 144, 1, 20);
         }

         dirtyFlags &= ~8;
      }

      if (kills != 3) {
         drawScreen(0, 14, 176, 17);
         sprites[0].drawText(backBuffer, frameData[multiplier], ammo, 19, 17);
         if (deaths >= 0) {
            sprites2[27].drawGlyph(backBuffer, deaths, ammo - (Tiles.glyphWidth >> 1) - 5, 14 + (Tiles.glyphHeight >> 1), 0);
         }
      }

      // From here on, drawing is clipped to the play area below the 31-pixel strip.
      setClip(backBuffer, 0, 31, 176, 173);
      int target = Unit.chosenTarget;
      int action;
      // A pending action and target gets an icon over the target cell. Actions 10, 11 and any
      // unlisted value draw none.
      if ((action = Unit.chosenAction) >= 0 && target >= 0) {
         int icon = -1;
         int markX = cellScreenPos[target][0] - cameraTileX;
         int markY = cellScreenPos[target][1] - cameraTileY;
         switch(action) {
         case 0:
            icon = 7;
            break;
         case 1:
            icon = 5;
            break;
         case 2:
            icon = 6;
            break;
         case 3:
            icon = 4;
            break;
         case 4:
            icon = 4;
            break;
         case 5:
            icon = 9;
            break;
         case 6:
            icon = 3;
            break;
         case 7:
            icon = 3;
            break;
         case 8:
            icon = 4;
            break;
         case 9:
            icon = 4;
            break;
         case 10:
            icon = -1;
            break;
         case 12:
            icon = 1;
            break;
         case 13:
            icon = 8;
            break;
         case 14:
            icon = 1;
            break;
         case 15:
            icon = 1;
            break;
         case 16:
            icon = 1;
            break;
         case 17: {
            AnimationSprite cardSprite;
            // Action 17 marks the active card's sprite position instead of the cell.
            markX = (cardSprite = activeCard.sprites[1]).getX();
            markY = cardSprite.getY();
         }
         // falls through: the card marker uses the same icon as case 18
         case 18:
            icon = 1;
            break;
         default:
            break;
         }

         if (icon >= 0) {
            placeSprite(markX, markY, boss2, icon);
         }
      }

      // `stats[8]` selects how goal hints are marked. Mode 1 matches units by group and size, mode
      // 2 marks type-3 cells and mode 3 marks type-2 cells.
      switch(hero2.stats[8]) {
      case 1: {
         boolean found = false;
         int[] wanted = hero2.stats;

         // For each queue slot the wanted group is `wanted[slot]` and the wanted size is `wanted[4
         // + slot]`. If a matching kind-5 unit already stands on the target cell, that slot is
         // satisfied and not hinted.
         for(int slot = 0; slot < Unit.queueCount; ++slot) {
            if (target >= 0 && bytes[target] == 0) {
               int[] cell = cellData2[target];
               boolean onTarget = false;

               for(int member = 0; member < cell[31]; ++member) {
                  Unit unit = units[cell[17 + member]];
                  int type = unit.stats[3];
                  int group = unitStats[type][14];
                  int size = unitStats[type][2];
                  if (unit.kind == 5 && group == wanted[0 + slot] && size == wanted[4 + slot]) {
                     onTarget = true;
                  }
               }

               if (onTarget) {
                  found = true;
                  continue;
               }
            }

            // Otherwise every matching kind-5 unit among the first ten not on the target is
            // marked. Off-screen ones get an edge marker, type 8 for the left and type 9 for the
            // right.
            for(int index = 0; index < 10; ++index) {
               Unit unit = units[index];
               if (unit.kind == 5) {
                  int[] stats = unit.stats;
                  int type = stats[3];
                  int group = unitStats[type][14];
                  int size = unitStats[type][2];
                  if (group == wanted[0 + slot] && size == wanted[4 + slot]) {
                     found = true;
                     if (stats[4] != target) {
                        int[] pos = cellScreenPos[stats[4]];
                        int cellX = pos[0] - cameraTileX;
                        int cellY = pos[1] - cameraTileY;
                        if (cellX < 0) {
                           placeMarker(8, cellX, cellY);
                        } else if (cellX > 176) {
                           placeMarker(9, cellX, cellY);
                        } else {
                           placeSprite(cellX, cellY, hero, -1);
                        }
                     }
                  }
               }
            }
         }

         // When no slot matched any unit, every type-3 cell except the target is hinted instead.
         if (!found) {
            int cell = -1;

            while((cell = findNextCellOfType(3, cell + 1)) != -1) {
               if (cell != target) {
                  int[] pos = cellScreenPos[cell];
                  int cellX = pos[0] - cameraTileX;
                  int cellY = pos[1] - cameraTileY;
                  if (cellX < 0) {
                     placeMarker(8, cellX, cellY);
                     continue;
                  }

                  if (cellX > 176) {
                     placeMarker(9, cellX, cellY);
                     continue;
                  }

                  placeSprite(cellX, cellY, hero, -1);
               }
            }
         }
         break;
      }
      case 2: {
         boolean inRegion = false;
         int cell = -1;

         // First pass: checks whether any type-3 cell lies in the current region, so the second
         // pass can limit hints to that region and otherwise show all of them.
         while((cell = findNextCellOfType(3, cell + 1)) != -1) {
            if (findRegionOf(cell) == currentRegion) {
               inRegion = true;
            }
         }

         int next = -1;

         while((next = findNextCellOfType(3, next + 1)) != -1) {
            if (next != target && (!inRegion || inRegion && findRegionOf(next) == currentRegion)) {
               placeSprite(cellScreenPos[next][0] - cameraTileX, cellScreenPos[next][1] - cameraTileY, hero, -1);
            }
         }
         break;
      }
      case 3: {
         int cell = -1;
         boolean inRegion = false;

         while((cell = findNextCellOfType(2, cell + 1)) != -1) {
            if (findRegionOf(cell) == currentRegion) {
               inRegion = true;
            }
         }

         int next = -1;

         while((next = findNextCellOfType(2, next + 1)) != -1) {
            if (next != target && (!inRegion || inRegion && findRegionOf(next) == currentRegion)) {
               placeSprite(cellScreenPos[next][0] - cameraTileX, cellScreenPos[next][1] - cameraTileY, hero, -1);
            }
         }
         break;
      }
      default:
         break;
      }

      Graphics effectGraphics = backBuffer;
      Tiles effectFont = sprites[2];

      for(int i = 0; i < 6; ++i) {
         if (effectTimers[i] > 0) {
            // Progress runs from 0 to 4096 as the timer counts down. At half the duration it is
            // 2048, so a rise of -30 has moved the text 15 px up.
            int progress = 4096 - (effectTimers[i] << 12) / effectDurations[i];
            int offsetX = progress * bulletY[i] >> 12;
            int offsetY = progress * bulletDx[i] >> 12;
            // Reveal mode 1 shows characters in step with twice the progress, so all are visible
            // from the halfway point; 6 characters at progress 1024 show 3.
            if (bulletDy[i] == 1) {
               Tiles.opTop = 0;
               Tiles.opCount = min(animTimes[i], animTimes[i] * (progress << 1) >> 12);
            } else {
               Tiles.opTop = 0;
               Tiles.opCount = animTimes[i];
            }

            effectFont.frame = animIndex[i];
            effectFont.drawText(effectGraphics, animFrames[i], effectX[i] + offsetX - cameraTileX, bulletX[i] + offsetY - cameraTileY, 3);
         }
      }

      // Resetting the shared op range keeps later `Tiles` text draws from being cut to the
      // effect's length.
      Tiles.opTop = -1;
      Tiles.opCount = -1;
      Graphics popupGraphics = backBuffer;

      for(int i = 0; i < 6; ++i) {
         if (floatTimers[i] > 0) {
            int popupX = floatX[i] - cameraTileX;
            int popupY = floatY[i] - 30 - cameraTileY;
            // Each popup is a 34x21 panel centred on its x and raised 30 px above its point, with
            // an icon and the value inside.
            drawPanel(1, popupX - 17, popupY - 21, 34, 21, popupX);
            sprites2[26].drawGlyphAt(popupGraphics, floatIcons[i], 0, popupX + 4, popupY + 6, 0);
            sprites2[27].drawGlyphAt(popupGraphics, 24, floatValues[i], popupX, popupY - 12, 0);
         }
      }

      Graphics markerGraphics = backBuffer;

      for(int i = 0; i < 12; ++i) {
         AnimationSprite marker;
         if ((marker = animators[i]).visible) {
            marker.paint(markerGraphics);
         }
      }

      // During `busy2`, `eventStage` picks which units or cells get a pointing marker. Unit
      // markers sit at the top centre of the unit's first enemy sprite, and cell markers skip the
      // chosen target.
      if (busy2) {
         switch(eventStage) {
         case 2:
            if (Unit.chosenAction != 10) {
               for(int i = 0; i < 10; ++i) {
                  Unit unit = units[i];
                  if (unit.kind == 1) {
                     int[] bounds = enemies[unit.stats[7]].sprites[0].getBounds();
                     placeSprite(bounds[0] + (bounds[2] - bounds[0] >> 1), bounds[1], hero, -1);
                  }
               }
            }
            break;
         case 3: {
            boolean present = false;

            for(int i = 0; i < 10; ++i) {
               if (units[i].kind == 2) {
                  present = true;
               }
            }

            // Type-0 cells are marked only while at least one kind-2 unit exists.
            if (present) {
               int cell = -1;

               while((cell = findNextCellOfType(0, cell + 1)) != -1) {
                  if (Unit.chosenTarget != cell) {
                     placeSprite(cellScreenPos[cell][0] - cameraTileX, cellScreenPos[cell][1] - cameraTileY, hero, -1);
                  }
               }
            }
            break;
         }
         case 4:
            for(int i = 0; i < 10; ++i) {
               Unit unit = units[i];
               if (unit.kind == 4) {
                  int[] bounds = enemies[unit.stats[7]].sprites[0].getBounds();
                  placeSprite(bounds[0] + (bounds[2] - bounds[0] >> 1), bounds[1], hero, -1);
               }
            }
            break;
         case 6: {
            int cell = -1;

            while((cell = findNextCellOfType(1, cell + 1)) != -1) {
               Unit coin;
               // Only cells whose coin unit reports a target are marked, 10 px higher than other
               // cell markers.
               if ((coin = coins[cellData2[cell][0]]).hasTarget() && Unit.chosenTarget != cell) {
                  placeSprite(cellScreenPos[cell][0] - cameraTileX, cellScreenPos[cell][1] - cameraTileY - 10, hero, -1);
               }
            }
            break;
         }
         case 8:
            for(int i = 0; i < 10; ++i) {
               Unit unit = units[i];
               if (unit.kind == 7) {
                  int[] bounds = enemies[unit.stats[7]].sprites[0].getBounds();
                  placeSprite(bounds[0] + (bounds[2] - bounds[0] >> 1), bounds[1], hero, -1);
               }
            }
            break;
         case 9: {
            int cell = -1;

            while((cell = findNextCellOfType(0, cell + 1)) != -1) {
               boolean flagged = false;
               int[] data = cellData2[cell];

               // A cell counts when any of its first `data[0]` entries from index 21 equals 1.
               for(int i = 0; i < data[0]; ++i) {
                  if (data[21 + i] == 1) {
                     flagged = true;
                  }
               }

               if (flagged && Unit.chosenTarget != cell) {
                  placeSprite(cellScreenPos[cell][0] - cameraTileX, cellScreenPos[cell][1] - cameraTileY, hero, -1);
               }
            }
            break;
         }
         default:
            break;
         }
      }

      setClip(backBuffer, 0, 0, 176, 204);
      if (lastColumn >= 0) {
         sprites2[59].drawGlyph(backBuffer, 4, 8, 41, 0);
         sprites2[27].drawGlyphAt(backBuffer, 24, currentValue, 17, 32, 0);
      }

      int[] boundsBuffer = AnimationSprite.boundsBuffer;
      sprites2[27].measureGlyphAt(boundsBuffer, 24, panelY, 0, 0, 0);
      sprites2[26].drawSegment(backBuffer, 0, 146, 32, 0);
      sprites2[27].drawGlyphAt(backBuffer, 24, panelY, 156, 32, 0);
      // The focus text is drawn as a popup centred above `cursorAnim`, and its centre x is kept in
      // `focusX`.
      if (focusIndex >= 0) {
         byte[] text = frameData[focusIndex];
         int[] bounds;
         int centerX = (bounds = cursorAnim.getBounds())[0] + (bounds[2] - bounds[0] >> 1);
         int top = bounds[1];
         focusX = centerX;
         drawPopup(text, focusX, top, false, false);
      }
   }

   /**
    * Returns the slot used, or -1 when all six effects are active; `speedX` is not read. The text
    * is `text[start..end)`, the y is stored in `bulletX` and the drift in `bulletY` is always 0.
    */
   static int loadEffect(byte[] text, int start, int end, int frame, int x, int y, int speedX, int rise, int fadeMode, int duration) {
      int slot;
      for(slot = 0; slot < 6 && effectTimers[slot] > 0; ++slot) {
      }

      if (slot >= 6) {
         return -1;
      } else {
         System.arraycopy(text, start, animFrames[slot], 0, end - start);
         animTimes[slot] = end - start;
         effectTimers[slot] = duration;
         effectDurations[slot] = duration;
         effectX[slot] = x;
         bulletX[slot] = y;
         bulletY[slot] = 0;
         bulletDx[slot] = rise;
         bulletDy[slot] = fadeMode;
         animIndex[slot] = frame;
         // Loading the text into the digit font measures it; `Tiles.glyphWidth` is then taken as
         // the text width.
         sprites[2].loadData(animFrames[slot], 0, animTimes[slot]);
         animStep[slot] = Tiles.glyphWidth;
         int halfWidth = (animStep[slot] >> 1) + 1;
         int lineHeight = Tiles.glyphHeight;
         int regionLeft;
         // Region bounds are in 12-bit fixed-point tiles of 8 px: a left edge of 8192 is 2 tiles,
         // 16 px. The effect is clamped so its half-width stays inside.
         int regionRight = (regionLeft = gridCells[currentRegion][0]) + gridCells[currentRegion][2];
         int minX = (regionLeft << 3 >> 12) + halfWidth;
         int maxX = (regionRight << 3 >> 12) - halfWidth;
         if (effectX[slot] < minX) {
            effectX[slot] = minX;
         }

         if (effectX[slot] > maxX) {
            effectX[slot] = maxX;
         }

         int left = effectX[slot] - halfWidth;
         int right = effectX[slot] + halfWidth;

         // two passes so that an effect pushed down can still be pushed past a later one
         for(int pass = 0; pass < 2; ++pass) {
            for(int other = 0; other < 6; ++other) {
               if (slot != other && effectTimers[other] > 0) {
                  int otherHalf = (animStep[other] >> 1) + 1;
                  int otherLeft = effectX[other] - otherHalf;
                  int otherRight = effectX[other] + otherHalf;
                  // Against an active effect whose span overlaps horizontally, the current y of
                  // that effect is computed. When the two lie within one glyph height, the new
                  // effect is placed one line below it.
                  if (otherRight >= left && otherLeft <= right) {
                     int progress = 4096 - (effectTimers[other] << 12) / effectDurations[other];
                     int otherY;
                     if (abs((otherY = bulletX[other] + (progress * bulletDx[other] >> 12)) - bulletX[slot]) < lineHeight) {
                        bulletX[slot] = otherY + lineHeight;
                     }
                  }
               }
            }
         }

         return slot;
      }
   }

   /**
    * Builds the text for a change of `amount` and starts it as a rising effect at the unit. Then
    * adds `amount` to the `cursorX` total and marks the number for redraw.
    */
   static final void drawUnitIcon(int amount, int frame, Unit unit) {
      int magnitude = abs(amount);
      Tiles.pushCommand(magnitude, 20);
      // Each write at `--opTop` goes in front of what is already there, so the text reads sign
      // glyph, glyph 393, then what `pushCommand` stored. An amount of zero gets no sign.
      Tiles.opStack[--Tiles.opTop] = frameData[393][0];
      if (amount > 0) {
         Tiles.opStack[--Tiles.opTop] = frameData[394][0];
      } else if (amount < 0) {
         Tiles.opStack[--Tiles.opTop] = frameData[395][0];
      }

      int effect;
      int x;
      int y;
      // A unit already tied to an effect slot reuses that effect's position and ends it, so a new
      // change replaces the old text.
      if ((effect = unit.stats[14]) >= 0) {
         x = effectX[effect];
         y = bulletX[effect];
         effectTimers[effect] = 0;
      } else {
         int cell = unit.stats[4];
         // `averageCenter()` is in screen space, so the camera offset is added back to store world
         // coordinates.
         x = unit.averageCenter() + cameraTileX;
         if (cell >= 0) {
            y = cellScreenPos[cell][1];
         } else {
            int first = unit.stats[7];
            int count = unitStats[unit.stats[3]][2];
            int sumY = enemies[first].sprites[0].getY();
            // Kinds 1 and 2 take the y of their first enemy sprite only; other kinds average over
            // the `count` sprites of their type.
            if (unit.kind != 2 && unit.kind != 1) {
               for(int i = 1; i < count; ++i) {
                  sumY += enemies[first + i].sprites[0].getY();
               }

               sumY /= count;
            }

            y = sumY + cameraTileY;
         }
      }

      // `opCount` serves as the end index of the text. The effect lasts 4096 ticks and rises 30 px
      // without a character reveal.
      loadEffect(Tiles.opStack, Tiles.opTop, Tiles.opCount, frame, x, y, 0, -30, 0, 4096);
      Tiles.opTop = -1;
      Tiles.opCount = -1;
      cursorX += amount;
      dirtyFlags |= 8;
   }

   private static void clearMarkers() {
      for(int i = 0; i < 12; ++i) {
         animators[i].visible = false;
      }

   }

   /**
    * Marks a point at screen x, y, with y kept between 15 and 203. Inside the current region it
    * shows `animators[type]` at that y. Outside it shows a pointer toward the first type-5 cell of
    * the current region that is not the chosen target.
    */
   static void placeMarker(int type, int x, int y) {
      if (y < 15) {
         y = 15;
      }

      if (y > 203) {
         y = 203;
      }

      // Screen coordinates are turned into fixed-point tiles: the camera is added, the 31 px strip
      // removed, then scaled by 4096 / 8.
      if (findRegion((x + cameraTileX << 12) / 8, (y + cameraTileY - 31 << 12) / 8) != currentRegion) {
         boolean side = type == 8 || type == 9;
         AnimationSprite plainMarker = animators[10];
         AnimationSprite sideMarker = animators[11];
         // A pointer already visible is left alone. Side types 8 and 9 use `animators[11]` and
         // hide the plain pointer, while other types use `animators[10]`.
         if (side && !sideMarker.visible || !side && !plainMarker.visible) {
            int cell = -1;

            while((cell = findNextCellOfType(5, cell + 1)) != -1) {
               if (Unit.chosenTarget != cell && findRegionOf(cell) == currentRegion) {
                  AnimationSprite marker;
                  if (side) {
                     plainMarker.visible = false;
                     marker = sideMarker;
                  } else {
                     marker = plainMarker;
                  }

                  marker.visible = true;
                  marker.offsetX = cellScreenPos[cell][0] - cameraTileX;
                  int animationId;
                  // Cells left of the screen centre, 88 of 176 px, use the left-facing animation
                  // and are clamped to x 0; others face right and are clamped to 176.
                  if (marker.offsetX < 88) {
                     animationId = side ? 22 : 20;
                     marker.offsetX = max(marker.offsetX, 0);
                  } else {
                     animationId = side ? 23 : 21;
                     marker.offsetX = min(marker.offsetX, 176);
                  }

                  // Restarting the animation only on change keeps it from resetting every frame.
                  if (marker.animationId != animationId) {
                     marker.play(animationId, -1, -1);
                  }

                  marker.offsetY = cellScreenPos[cell][1] - cameraTileY;
                  return;
               }
            }
         }

      } else {
         AnimationSprite marker;
         // Only `offsetY` is set here, and only when the marker first becomes visible.
         if (!(marker = animators[type]).visible) {
            marker.visible = true;
            marker.offsetY = y;
         }
      }
   }

   private static void drawImage(Graphics graphics, int image, int x, int y, int anchor) {
      drawImageRegion(graphics, image, x, y, anchor, 0);
   }

   /**
    * Images are cached in a ten-entry array filled on first use from the "image" archive. The
    * whole image is drawn with the given MIDP transform and anchor.
    */
   private static void drawImageRegion(Graphics graphics, int image, int x, int y, int anchor, int transform) {
      if (images == null) {
         images = new Image[10];
      }

      if (images[image] == null) {
         openArchive("image");
         ensureImage(image);
         closeArchive();
      }

      graphics.drawRegion(images[image], 0, 0, images[image].getWidth(), images[image].getHeight(), transform, x, y, anchor);
   }

   /**
    * Assumes the image is already loaded into the cache.
    */
   private static int imageWidth(int image) {
      return images[image].getWidth();
   }

   private static int imageHeight(int image) {
      return images[image].getHeight();
   }

   private static boolean isSpecialImage(int image) {
      // True only for image ids 26, 61, 28, 59, 69 and 27.
      return image != 26 && image != 61 && image != 28 && image != 59 && image != 69 && image != 27 ? false : true;
   }

   /**
    * Tiles image 7 down the full 204-px height twice: at x 0 and mirrored with transform 2 at x
    * 88, so the 176-px screen is symmetric. The image needs a nonzero height or the loops never
    * end.
    */
   private static void paintTiles() {
      if (images == null) {
         images = new Image[10];
      }

      if (images[7] == null) {
         openArchive("image");
         ensureImage(7);
         closeArchive();
      }

      int height = imageHeight(7);

      for(int y = 0; y < 204; y += height) {
         // Anchor 20 is TOP | LEFT.
         drawImage(backBuffer, 7, 0, y, 20);
      }

      for(int y = 0; y < 204; y += height) {
         drawImageRegion(backBuffer, 7, 88, y, 20, 2);
      }

   }

   private static void drawStatusText(int x, int y) {
      // Draws glyph 18 of font sheet 60 at the given position.
      sprites2[60].drawGlyph(backBuffer, 18, x, y, 0);
   }
}
