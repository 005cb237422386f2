import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas that runs the whole game as one screen state machine. Every field is static, so only one
 * game can exist at a time. updateState dispatches on screen and on event. Coordinates use fixed
 * point with 4096 as 1.0.
 */
public final class GameCanvas
     extends Canvas
     implements Runnable, CommandListener {
  static byte[][] imageData;
  static Graphics graphics;
  private static int frameDelta;
  private static long clockTicks;
  private static boolean needsFlush;
  public static int keys;
  public static int heldKeys;
  private static int screen;
  private static int pendingScreen = -1;
  private static int event = -1;
  static Unit player;
  private static int gold;
  private static int goal;
  private static Image background;
  private static int[][] clipRects;
  static int currentRegion;
  static int[] regionTable;
  static int[] regionLinks;
  static int dirX;
  static int cycleIndex;
  static int cycleCount;
  static int comboCount;
  static int cellCols;
  static int cellRows;
  static short[][][] cellIndex;
  static byte[] packedData;
  static int[][] entryBounds;
  static int[][] zones;
  static int[][] entryData;
  private static int bodyCount;
  private static int[] bodyX;
  private static int[] bodyY;
  static int difficulty2;
  private static int spawnDelayMin;
  private static int spawnDelayMax;
  static int activeCount;
  private static int[] enemyTypes;
  private static boolean[] spawnUsed;
  static Unit[] actorsA;
  static Unit[] actorsB;
  private static int actorCount;
  private static boolean flagLoaded;
  static int[] columnOffsets;
  static int cursor;
  static int activeIndex;
  static int angles;
  static int prepTime;
  static int[][] costTable;
  private static int[][] seats;
  private static int[][] adjacency;
  static int[][] animTable;
  private static Unit[] actors;
  private static Unit[] cacheB;
  static Unit[] listE;
  static Unit[] listF;
  static Unit[] listG;
  private static Unit[] decoys;
  static Unit[] listH;
  static int cameraX;
  static int cameraY;
  static int alertTimer;
  private static byte[] portraitA;
  private static byte[] portraitB;
  private static int startTime;
  static int colN;
  static int flagMask;
  private static int paletteColumn;
  static int chargeLevel;
  static int[] attackFlags;
  private static int[] dataD;
  private static boolean hardMode;
  private static byte[][] byteTables;
  private static short[][] sfxTable;
  static Sprite[] sprites;
  static int[] rect;
  static Sprite[] fonts;
  private static Image[] images;
  private static int animTime;
  private static int fadeTime;
  private static int bestLevel;
  private static int clipL;
  static int difficulty;
  private static boolean busy;
  private static int earnedGold;
  private static int idleTimeout;
  private static byte[][] bytesP;
  private static byte[][] bytesQ;
  private static boolean[][] flagsR;
  private static int countS;
  private static boolean[] bitDone = new boolean[3];
  private static int lastPage;
  private static int modeX;
  private static int modeY;
  private static AnimatedSprite bannerAnim;
  private static AnimatedSprite cursorAnim;
  private static int dirtyFlags;
  private static int scrollY;
  private static int hudState;
  private static int scrollTimer;
  private static int cameraSpeed;
  private static int focusId;
  private static AnimatedSprite effectAnim;
  static int[] effectLife;
  static int[] effectType;
  static int[] effectA;
  static int[] effectB;
  static int[] effectC;
  private static AnimatedSprite[] actorList;
  private static int menuIndex;
  private static int[][] chapterHeaders;
  private static int[][] chapterInfo;
  private static int[][] chapterUnlocks;
  private static int[][][] chapterTables;
  private static int[][][] levelInfo;
  private static int[][][] levelUnlocks;
  private static int[][][] levelTables;
  private static int blinkPhase;
  private static int blinkOffset;
  private static AnimatedSprite menuAnim;
  private static int creatureTip = 0;
  private static int pickupTip = 0;
  private static int extraTip = 0;
  private static int[][] mainMenuItems = {{10, 13}, {9, 22}, {7, 14}, {12, 23}, {11, 24}, {8, 15}};
  private static int[][] firstMenuItems = {{6, 13}, {7, 14}, {12, 23}, {11, 24}, {8, 15}};
  private static int[][] pauseMenuItems;
  private static int[][] optionsMenuItems;
  private static int[][] pauseOptionsItems;
  private static int[][] settingsMenuItems;
  private static int[][] resetConfirmItems;
  private static int[][] menuConfirmItems;
  private static int[][] exitConfirmItems;
  private static int[][] chapters;
  private static Image splashImage;
  private static int[] slotTable;
  private static int chapterParam;
  private static int levelParam;
  private static boolean[] fontLoaded;
  private static int[] fontRefs;
  private static boolean[] imageLoaded;
  private static int[] unlockFlags;
  private static int chapterMusic;

  // event: 0 = entering the screen, 1 = leaving it, 2 = per-frame update
  private static void updateState() {
    switch (screen) {
      case 1:
        if (event == 2) {
          // Screen 1 allocates the long-lived buffers once and then moves straight on to screen 2.
          rect = new int[100];
          fonts = new Sprite[42];
          images = new Image[12];
          sprites = new Sprite[4];
          byteTables = new byte[4][];
          sfxTable = new short[4][4];
          fontLoaded = new boolean[42];
          slotTable = new int[20];
          fontRefs = new int[42];
          imageLoaded = new boolean[12];
          bytesP = new byte[10][10];
          flagsR = new boolean[10][10];
          bytesQ = new byte[10][10];
          resetProgress();
          AnimatedSprite.defaultSpeed = 409;
          loadArchive("image");
          cacheImage(0);
          unloadArchive();
          for (int i = 0; i < bitDone.length; i++) {
            bitDone[i] = false;
          }
          setPendingScreen(2, -1);
        }
        break;

      case 2:
        if (event == 0) {
          animTime = 0;
          resetLoadQueue();
          queueLoadStep(0);
          queueLoadStep(1);
          queueLoadStep(2);
        } else if (event == 2) {
          animTime += frameDelta;
          graphics.setColor(0);
          graphics.fillRect(0, 0, 128, 128);
          // images can be null when this screen is entered without screen 1, so it is created here
          // on demand.
          if (images == null) {
            images = new Image[12];
          }
          if (images[0] == null) {
            loadArchive("image");
            cacheImage(0);
            unloadArchive();
          }
          // Anchor 3 is HCENTER | VCENTER, which centres the image on the 128x128 screen.
          graphics.drawImage(images[0], 64, 64, 3);
          // The splash stays up until every queued load step has finished and at least 20480 ticks
          // have passed.
          if (processLoadStep() && animTime >= 20480) {
            setPendingScreen(7, 26);
          }
        } else if (event == 1) {
          // The image is dropped when leaving, and gc is requested to free the memory.
          images[0] = null;
          System.gc();
        }
        break;

      // in-game update
      case 3:
        if (event == 0) {
          flagLoaded = true;
        } else if (event == 2) {
          // 0x2000 opens screen 6 and stops sound channels 0 and 1.
          if ((keys & 0x2000) != 0) {
            setPendingScreen(6, -1);
            for (int j = 0; j < 2; j++) {
              stopSoundIfPlaying(j);
            }
          }
          // updateBits(0) sets gold to the goal, and updateBits(2) sets it to 0. Both end the
          // level 2048 ticks later through alertTimer.
          if (updateBits(0)) {
            gold = goal;
            alertTimer = 2048;
          }
          if (updateBits(2)) {
            gold = 0;
            alertTimer = 2048;
          }
          int delta = frameDelta;
          updateWorld();

          // spawn the next waiting group
          if (flagLoaded && (actorCount -= delta) <= 0 && activeCount > 0) {
            int slot;
            // Starts at a random slot and walks forward to the first slot not yet used. The loop
            // ends only if some spawnUsed entry is still false. The activeCount > 0 guard stands
            // for that, so activeCount and spawnUsed must be changed together, as they are further
            // down.
            for (slot = randomRange(0, enemyTypes.length); spawnUsed[slot]; slot = (slot + 1) % enemyTypes.length) {}
            int type = enemyTypes[slot];
            // isFirst is 1 only for the first group of the level, while no slot has been used yet.
            int isFirst = activeCount == enemyTypes.length ? 1 : 0;
            int queueSlot;
            // This finds the first free queue slot. difficulty2 is the queue length, and a full
            // queue makes the spawn fail.
            for (queueSlot = 0; queueSlot < difficulty2 && columnOffsets[queueSlot] >= 0; queueSlot++) {}
            boolean spawned;
            if (queueSlot >= difficulty2) {
              spawned = false;
            } else {
              int unitIndex;
              // actorsB is a pool of 10 groups, and kind 0 marks a free one.
              for (unitIndex = 0; unitIndex < 10 && actorsB[unitIndex].kind != 0; unitIndex++) {}
              if (unitIndex < 10) {
                Unit group = actorsB[unitIndex];
                int[] info = costTable[type];
                group.values[3] = type;
                group.values[5] = 8;
                group.values[1] = info[14];
                group.values[4] = -1;
                group.values[6] = 0;
                group.values[8] = isFirst;
                group.values[9] = 4096;
                group.values[10] = 0;
                group.values[11] = 0;
                group.values[12] = 0;
                group.parts[0].stopped = true;
                group.parts[0].visible = false;
                group.parts[1].stopped = true;
                group.parts[1].visible = false;
                int members = info[5];
                for (int m = 0; m < 4; m++) {
                  // Each group owns 4 member units at actorsA[values[7]] and after. Members beyond
                  // the type's size (info[5]) get no sprite.
                  Unit member = actorsA[group.values[7] + m];
                  member.values[2] = 0;
                  member.values[1] = -1;
                  AnimatedSprite anim = member.parts[0];
                  if (m < members) {
                    anim.sprite = fonts[6];
                    anim.palette = (byte) (info[6 + m] - 5);
                    anim.variant = info[10 + m];
                  } else {
                    anim.sprite = null;
                  }
                  anim.flip = 0;
                  anim.visible = false;
                  anim.stopped = true;
                  anim.parent = null;
                }
                group.setMode(1);
                columnOffsets[queueSlot] = unitIndex;
                layoutQueue();
                if (cursor == activeIndex) {
                  advanceQueue();
                }
                spawned = true;
              } else {
                spawned = false;
              }
            }
            if (spawned) {
              spawnUsed[slot] = true;
              actorCount = randomRange(spawnDelayMin, spawnDelayMax + 1);
              if (--activeCount == 0) {
                playSound(-1, 0, 1);
              }
            }
          }

          // find the action the player can take at the nearest zone
          Unit hero = player;
          int moveX = 0;
          int moveY = 0;
          int zoneCount = packedData.length;
          // This starts far above any real score, so the first zone offering an action always
          // wins. A zone wins over the current best only with a strictly smaller distance, so on
          // ties the lower zone index is kept.
          int bestDistance = 4096000;
          Unit.lastIndex = -1;
          Unit.targetX = -1;
          Unit.actionTarget = -1;
          int lookX = 0;
          int lookY = 0;
          // Facing values 0 to 3 become a unit step of +x, +y, -x or -y.
          switch (Unit.facing) {
            case 0:
              lookX = 4096;
              break;
            case 1:
              lookY = 4096;
              break;
            case 2:
              lookX = -4096;
              break;
            case 3:
              lookY = -4096;
              break;
            default:
              break;
          }
          for (int zone = 0; zone < zoneCount; zone++) {
            if (zoneRegion(zone) == currentRegion) {
              int[] bounds = entryBounds[zone];
              int zoneX = bounds[0];
              int zoneY = bounds[1];
              int zoneW = bounds[2];
              int zoneH = bounds[3];
              boolean near = false;
              // A zone counts as near when the hero stands inside it. Otherwise it counts as near
              // when the hero faces it, lies within its span on the other axis, and is less than
              // 10240 from its edge.
              if (hero.posX >= zoneX && hero.posX <= zoneX + zoneW && hero.posY >= zoneY && hero.posY <= zoneY + zoneH) {
                near = true;
              } else {
                int right = zoneX + zoneW;
                int bottom = zoneY + zoneH;
                int gap = 10240;
                if (lookX != 0 && hero.posY >= zoneY && hero.posY <= bottom) {
                  if (hero.posX < zoneX && lookX > 0) {
                    gap = zoneX - hero.posX;
                  } else if (hero.posX > right && lookX < 0) {
                    gap = hero.posX - right;
                  }
                }
                if (lookY != 0 && hero.posX >= zoneX && hero.posX <= right) {
                  if (hero.posY < zoneY && lookY > 0) {
                    gap = zoneY - hero.posY;
                  } else if (hero.posY > bottom && lookY < 0) {
                    gap = hero.posY - bottom;
                  }
                }
                // gap keeps its initial 10240 when no facing test matched, so only a gap that was
                // actually measured can pass.
                if (min(gap, 10240) < 10240) {
                  near = true;
                }
              }
              if (near) {
                byte zoneType = packedData[zone];
                int[] data = entryData[zone];
                int action = -1;
                int target = -1;
                // The action is overwritten by later checks, so the order of the checks is the
                // priority. Seating (0/13) is overridden by 15, then by 6, then by the per-group
                // actions 1, 4 and 5.
                switch (zoneType) {
                  case 0: {
                    boolean occupied = false;
                    if (isLeading()) {
                      if (canSeat(zone)) {
                        action = 0;
                      } else {
                        action = 13;
                      }
                    }
                    for (int n = 0; n < data[31]; n++) {
                      if (data[17 + n] >= 0) {
                        occupied = true;
                      }
                    }
                    if (occupied && hero.values[8] == 4) {
                      action = 15;
                    }
                    // && binds tighter than ||: plates can be cleared with empty hands, or while
                    // already carrying plates with room left under the load limit of 4.
                    if (hero.values[8] == 0 || hero.values[8] == 2 && hero.carriedLoad() < 4) {
                      for (int n = 0; n < data[0]; n++) {
                        if (data[21 + n] == 1) {
                          action = 6;
                        }
                      }
                    }
                    for (int n = 0; n < data[31]; n++) {
                      int groupIndex = data[17 + n];
                      Unit group = actorsB[groupIndex];
                      int state = group.kind;
                      int groupType = group.values[3];
                      int wanted = costTable[groupType][17];
                      int members = costTable[groupType][5];
                      switch (state) {
                        case 4:
                          // action != 5 refers to a bill found at an earlier seated group. With
                          // empty hands, a bill therefore keeps priority over taking another
                          // group's order. Orders are capped at 4 carried.
                          if (Unit.carryCount != 4 && (hero.values[8] != 0 || action != 5)
                              && (hero.values[8] == 3 || hero.values[8] == 0)) {
                            boolean waiting = false;
                            // An order is offered only when no member's seat still has a dirty
                            // plate (data[21 + seat] != 0).
                            for (int m = 0; m < members; m++) {
                              if (data[21 + actorsA[group.values[7] + m].values[1]] != 0) {
                                waiting = true;
                              }
                            }
                            if (!waiting) {
                              action = 1;
                              target = groupIndex;
                            }
                          }
                          break;
                        case 5:
                          if (hero.values[8] == 1 && hero.findCarried(wanted, members) >= 0) {
                            action = 4;
                            target = groupIndex;
                          }
                          break;
                        case 7:
                          if (hero.values[8] == 0) {
                            action = 5;
                            target = groupIndex;
                          }
                          break;
                        default:
                          break;
                      }
                    }
                    break;
                  }
                  case 1: {
                    Unit counter = listE[data[0]];
                    if (counter.hasItems()) {
                      if (hero.values[8] == 0) {
                        action = 3;
                        break;
                      }
                      if (hero.values[8] == 1 && hero.carriedLoad() + counter.values[0] <= 4) {
                        action = 3;
                      }
                    }
                    break;
                  }
                  case 2:
                    if (hero.values[8] == 3) {
                      action = 2;
                    }
                    break;
                  case 3: {
                    Unit sink = listF[data[0]];
                    if (hero.values[8] == 2) {
                      action = 7;
                      break;
                    }
                    if (hero.values[8] == 1) {
                      boolean needed = false;
                      for (int n = 0; n < 10; n++) {
                        Unit group = actorsB[n];
                        if (group.kind == 5) {
                          int[] info = costTable[group.values[3]];
                          if (hero.findCarried(info[17], info[5]) >= 0) {
                            needed = true;
                            break;
                          }
                        }
                      }
                      if (!needed) {
                        action = 8;
                      }
                      break;
                    }
                    if (sink.values[1] == 1 && hero.values[8] == 0) {
                      action = 9;
                    }
                    break;
                  }
                  case 4:
                    // Precedence reads as (cursor == activeIndex && difficulty2 > 1 &&
                    // columnOffsets[1] >= 0) || columnOffsets[cursor] >= 0.
                    if (cursor == activeIndex && difficulty2 > 1 && columnOffsets[1] >= 0 || columnOffsets[cursor] >= 0) {
                      action = 10;
                    }
                    break;
                  case 5:
                    action = 12;
                    break;
                  case 6:
                    if (chargeLevel > 0 && hero.values[8] == 0) {
                      action = 14;
                      break;
                    }
                    if (hero.values[8] == 4) {
                      action = 16;
                    }
                    break;
                  default:
                    break;
                }
                // rect is shared scratch space. Here it carries the candidate action and target,
                // and case 0 below reuses it as the free-seat map.
                rect[0] = action;
                rect[1] = target;
                if (rect[0] >= 0) {
                  // The distance to the zone centre is measured in units of the zone's own width
                  // and height, so large and small zones compete fairly. For example, with zoneW
                  // 8192 and the hero 2048 from the centre, scaledX = 1024 and its square
                  // contributes 256. A zone with zero width or height would throw
                  // ArithmeticException here.
                  int dx = zoneX + (zoneW >> 1) - hero.posX;
                  int scaledX = (dx << 12) / zoneW;
                  int dy = zoneY + (zoneH >> 1) - hero.posY;
                  int scaledY = (dy << 12) / zoneH;
                  int distance = (scaledX * scaledX >> 12) + (scaledY * scaledY >> 12);
                  if (distance < bestDistance) {
                    Unit.targetX = rect[0];
                    Unit.actionTarget = rect[1];
                    Unit.lastIndex = zone;
                    bestDistance = distance;
                  }
                }
              }
            }
          }

          if ((keys & 0x40) != 0) {
            if (Unit.targetX >= 0) {
              Unit targetGroup = null;
              int targetType = -1;
              int targetWanted = -1;
              int targetMembers = -1;
              if (Unit.actionTarget >= 0) {
                targetGroup = actorsB[Unit.actionTarget];
                targetType = targetGroup.values[3];
                targetWanted = costTable[targetType][17];
                targetMembers = costTable[targetType][5];
              }
              switch (Unit.targetX) {
                // seat the leading group
                case 0: {
                  int zone = Unit.lastIndex;
                  int[] data = entryData[zone];
                  int groupIndex = columnOffsets[activeIndex];
                  Unit group = actorsB[groupIndex];
                  int groupType = group.values[3];
                  int members = costTable[groupType][5];
                  if (!canSeat(zone)) {
                    break;
                  }
                  removeQueueAt(activeIndex);
                  group.setMode(3);
                  group.values[4] = zone;
                  int remaining = members;
                  // rect must have at least data[0] entries. It holds 100, and the per-table
                  // layout uses only data[9..16] for seat kinds.
                  int[] freeSeats = rect;
                  for (int seat = 0; seat < data[0]; seat++) {
                    freeSeats[seat] = 1;
                  }
                  int n = 0;
                  while (n < data[31]) {
                    Unit other = actorsB[data[17 + n]];
                    int otherType = other.values[3];
                    for (int m = 0; m < costTable[otherType][5]; m++) {
                      freeSeats[actorsA[other.values[7] + m].values[1]] = 0;
                    }
                    other.showMood(attackFlags[n], true);
                    other.showIcon(Unit.iconForFlags(attackFlags[n]));
                    if (other.kind != 0) {
                      n++;
                    }
                  }
                  // The new group is appended only after the scan, so its own members are not
                  // counted as occupying seats. data[17..20] holds up to 4 seated groups, and
                  // data[31] is their count.
                  data[17 + data[31]] = groupIndex;
                  data[31]++;
                  // Members are placed from the last one backwards, so the highest-numbered member
                  // gets the lowest free seat.
                  for (int seat = 0; remaining > 0 && seat < data[0]; seat++) {
                    if (freeSeats[seat] == 1) {
                      remaining--;
                      Unit member = actorsA[group.values[7] + remaining];
                      member.values[1] = seat;
                      int seatKind = data[9 + seat];
                      AnimatedSprite anim = member.parts[0];
                      anim.offsetX = 0;
                      anim.offsetY = 0;
                      anim.flipState = 0;
                      // Seat kinds 1 and 3 mirror the member and shift it 4 pixels right. Kinds 2
                      // and 3 set values[3] = 1, which later selects the flipped seated
                      // animations.
                      if (seatKind != 1 && seatKind != 3) {
                        anim.flip = 0;
                      } else {
                        anim.flip = 1;
                        anim.flipState = 1;
                      }
                      anim.parent = listH[data[30] + seat].parts[0];
                      anim.visible = false;
                      if (seatKind != 2 && seatKind != 3) {
                        member.values[3] = 0;
                      } else {
                        member.values[3] = 1;
                      }
                      if (seatKind == 1 || seatKind == 3) {
                        anim.offsetX += 4;
                      }
                      anim.offsetY += 2;
                    }
                  }
                  group.showMood(attackFlags[4], true);
                  group.showIcon(Unit.iconForFlags(attackFlags[4]));
                  activeIndex = -1;
                  computeMaxCost();
                  playSound(-1, 0, 1);
                  break;
                }
                // take an order
                case 1: {
                  hero.values[8] = 3;
                  // The hero's carried items sit in values[0..3] with their counts in
                  // values[4..7]. Unit.carryCount is the number in use, and values[8] says what is
                  // carried. It is 0 with empty hands, 1 for dishes, 2 for plates, 3 for orders,
                  // and 4 after case 14.
                  hero.values[Unit.carryCount] = targetWanted;
                  hero.values[4 + Unit.carryCount] = targetMembers;
                  Unit.carryCount++;
                  targetGroup.setMode(5);
                  int popX = zones[Unit.lastIndex][0];
                  int popY = zones[Unit.lastIndex][1];
                  int icon = animTable[targetWanted][1];
                  int count = costTable[targetType][5];
                  int fx;
                  // There are 6 effect slots. When all are live, the popup is dropped without a
                  // sound change.
                  for (fx = 0; fx < 6 && effectLife[fx] > 0; fx++) {}
                  if (fx < 6) {
                    effectLife[fx] = 8192;
                    effectType[fx] = popX;
                    effectA[fx] = popY;
                    effectB[fx] = count;
                    effectC[fx] = icon;
                  }
                  playSound(-1, 0, 1);
                  break;
                }
                // hand the orders to the kitchen
                case 2: {
                  // Each kitchen keeps a ring of 10 pending orders. values[2] is the head and
                  // values[3] the tail, and head == tail means empty. values[4 + i] is the dish,
                  // values[14 + i] the count, and values[24 + i] the remaining time, equal to
                  // count * prepTime.
                  Unit kitchen = listG[entryData[Unit.lastIndex][0]];
                  for (int n = 0; n < Unit.carryCount; n++) {
                    int dish = hero.values[n];
                    int count = hero.values[4 + n];
                    int tail = kitchen.values[3];
                    kitchen.values[4 + tail] = dish;
                    kitchen.values[14 + tail] = count;
                    kitchen.values[24 + tail] = count * prepTime;
                    kitchen.values[3] = (tail + 1) % 10;
                  }
                  Unit.carryCount = 0;
                  hero.values[8] = 0;
                  break;
                }
                // pick up ready dishes
                case 3: {
                  Unit counter = listE[entryData[Unit.lastIndex][0]];
                  int carrying = hero.values[8];
                  if (carrying == 1 || carrying == 0) {
                    hero.values[8] = 1;
                    int load = hero.carriedLoad();
                    // The counter keeps counts in values[0..9] and dishes in values[10..19], with
                    // -1 marking an empty slot. Taking a dish shifts both halves left by one. The
                    // hero's load never exceeds 4.
                    while (counter.hasItems() && load + counter.values[0] <= 4) {
                      load += counter.values[0];
                      hero.values[Unit.carryCount] = counter.values[10];
                      hero.values[4 + Unit.carryCount] = counter.values[0];
                      Unit.carryCount++;
                      for (int n = 0; n < 9; n++) {
                        counter.values[10 + n] = counter.values[10 + n + 1];
                        counter.values[n] = counter.values[n + 1];
                      }
                      counter.values[19] = -1;
                      counter.values[19] = -1;
                      counter.refreshStack();
                    }
                    hero.refreshCarry();
                  }
                  playSound(-1, 0, 1);
                  break;
                }
                // serve a dish
                case 4: {
                  // The served entry is removed by shifting the later entries down, and the freed
                  // last slot is cleared to -1 and 0.
                  int slot = hero.findCarried(targetWanted, targetMembers);
                  if (slot >= 0) {
                    for (int n = slot; n < 3; n++) {
                      hero.values[n] = hero.values[n + 1];
                      hero.values[4 + n] = hero.values[4 + n + 1];
                    }
                    hero.values[3] = -1;
                    hero.values[7] = 0;
                    if (--Unit.carryCount == 0) {
                      hero.values[8] = 0;
                    }
                    targetGroup.values[6] = 1;
                    targetGroup.setMode(6);
                    hero.refreshCarry();
                    spawnPopup(11, hero.parts[0]);
                    playSound(-1, 0, 1);
                  }
                  break;
                }
                // collect the bill
                case 5:
                  // For non-negative values, values[5] / 3 == 0 means values[5] is below 3. That
                  // value picks popup 12 instead of 13.
                  if (targetGroup.values[5] / 3 == 0) {
                    spawnPopup(12, hero.parts[0]);
                  } else {
                    spawnPopup(13, hero.parts[0]);
                  }
                  targetGroup.setMode(9);
                  playSound(3, 0, 1);
                  break;
                // clear dirty plates
                case 6: {
                  // Switching to plates clears the carry list. This action is offered only with
                  // empty hands or while already carrying plates.
                  if (hero.values[8] != 2) {
                    hero.values[8] = 2;
                    Unit.carryCount = 0;
                  }
                  int[] data = entryData[Unit.lastIndex];
                  int seatCount = data[0];
                  int firstSeat = data[30];
                  int room = 4 - hero.carriedLoad();
                  for (int n = 0; n < seatCount && room > 0; n++) {
                    if (data[21 + n] == 1) {
                      data[21 + n] = 0;
                      Unit plate = listH[firstSeat + n];
                      plate.parts[0].visible = false;
                      plate.values[1] = 0;
                      hero.values[4 + Unit.carryCount] = 1;
                      hero.values[Unit.carryCount] = plate.values[4];
                      Unit.carryCount++;
                      room--;
                    }
                  }
                  hero.refreshCarry();
                  break;
                }
                case 7:
                case 8: {
                  Unit sink = listF[entryData[Unit.lastIndex][0]];
                  // A sink stores the carried kind in values[1], up to 4 items in values[2..5]
                  // with counts in values[6..9], the fill count in values[0], and a timer in
                  // values[10].
                  sink.setContent(hero.values[8]);
                  for (int n = 0; n < Unit.carryCount; n++) {
                    int item = hero.values[n];
                    int count = hero.values[4 + n];
                    int filled = sink.values[0];
                    sink.values[2 + filled] = item;
                    sink.values[6 + filled] = count;
                    sink.values[0] = filled + 1;
                    sink.values[10] = 8192;
                  }
                  sink.beginProcessing();
                  hero.values[8] = 0;
                  Unit.carryCount = 0;
                  hero.refreshCarry();
                  break;
                }
                case 9: {
                  Unit sink = listF[entryData[Unit.lastIndex][0]];
                  int filled = sink.values[0];
                  for (int n = 0; n < filled; n++) {
                    hero.values[n] = sink.values[2 + n];
                    hero.values[4 + n] = sink.values[6 + n];
                  }
                  Unit.carryCount = filled;
                  // The hero takes back whatever kind the sink held. Action 9 is offered only when
                  // that kind is 1, so the hero always ends up carrying dishes.
                  hero.values[8] = sink.values[1];
                  sink.clearStation();
                  break;
                }
                // pick the group at the cursor from the queue
                case 10: {
                  Unit group = actorsB[columnOffsets[cursor]];
                  int groupType = group.values[3];
                  // A group larger than angles is refused with popup 14. advanceQueue runs in both
                  // cases.
                  if (costTable[groupType][5] <= angles) {
                    spawnPopup(10, hero.parts[0]);
                    int picked = cursor;
                    int pickedIndex = columnOffsets[picked];
                    if (pickedIndex >= 0 && picked != activeIndex) {
                      if (activeIndex >= 0) {
                        actorsB[columnOffsets[activeIndex]].setMode(1);
                        activeIndex = -1;
                        layoutQueue();
                      }
                      activeIndex = picked;
                      Unit leader = actorsB[pickedIndex];
                      leader.setMode(2);
                      // values[13] makes the icon and bubble appear only the first time the group
                      // is picked.
                      if (leader.values[13] == 0) {
                        leader.values[13] = 1;
                        int[] info = costTable[leader.values[3]];
                        if ((flagMask & info[19]) != 0) {
                          leader.showIcon(1);
                          AnimatedSprite bubble = leader.parts[1];
                          bubble.play(7, 1, -1);
                          bubble.visible = true;
                        }
                      }
                    }
                  } else {
                    spawnPopup(14, hero.parts[0]);
                  }
                  advanceQueue();
                  break;
                }
                // go through a door
                case 12: {
                  // A door zone stores its exit zone in data[0], and the exit zone's data[1] and
                  // data[2] are the arrival point. The hero then faces +y, and a leading group is
                  // moved along with the hero.
                  int exit = entryData[Unit.lastIndex][0];
                  hero.posX = entryData[exit][1];
                  hero.posY = entryData[exit][2];
                  Unit.lastDirX = 0;
                  Unit.lastDirY = 4096;
                  if (isLeading()) {
                    Unit leader = actorsB[columnOffsets[activeIndex]];
                    leader.posX = hero.posX;
                    leader.posY = hero.posY;
                  }
                  enterRegion();
                  break;
                }
                case 14: {
                  int[] data = entryData[Unit.lastIndex];
                  hero.values[8] = 4;
                  hero.parts[2].sprite = fonts[data[4]];
                  hero.parts[2].visible = false;
                  hero.parts[2].stopped = true;
                  hero.parts[2].animId = -1;
                  chargeLevel--;
                  break;
                }
                case 15:
                  hero.values[8] = 0;
                  for (int n = 0; n < entryData[Unit.lastIndex][31]; n++) {
                    Unit group = actorsB[entryData[Unit.lastIndex][17 + n]];
                    if (group.values[12] == 0) {
                      group.showIcon(2);
                      AnimatedSprite bubble = group.parts[1];
                      bubble.play(9, 1, -1);
                      bubble.visible = true;
                      group.values[12] = 1;
                    }
                  }
                  break;
                case 16:
                  hero.values[8] = 0;
                  chargeLevel++;
                  break;
                default:
                  break;
              }
            }
          } else {
            // 2896 is 4096 / sqrt(2) for diagonal moves
            int diagonal = 2896;
            if ((heldKeys & 0x20) != 0) {
              moveX = -4096;
              moveY = 0;
            } else if ((heldKeys & 0x80) != 0) {
              moveX = 4096;
              moveY = 0;
            } else if ((heldKeys & 8) != 0) {
              moveX = 0;
              moveY = -4096;
            } else if ((heldKeys & 0x200) != 0) {
              moveX = 0;
              moveY = 4096;
            } else if ((heldKeys & 4) != 0) {
              moveX = -diagonal;
              moveY = -diagonal;
            } else if ((heldKeys & 0x10) != 0) {
              moveX = diagonal;
              moveY = -diagonal;
            } else if ((heldKeys & 0x100) != 0) {
              moveX = -diagonal;
              moveY = diagonal;
            } else if ((heldKeys & 0x400) != 0) {
              moveX = diagonal;
              moveY = diagonal;
            }
            int speed = 0;
            if (moveX != 0 || moveY != 0) {
              // The first frame in a new direction only turns the hero. Speed applies from the
              // second frame on. For example, delta 100 gives 35446 * 100 >> 12 = 865. delta must
              // stay at or below 60584, or the product overflows an int.
              if (Unit.lastDirX == moveX && Unit.lastDirY == moveY) {
                speed = 35446 * delta >> 12;
              } else {
                Unit.lastDirX = moveX;
                Unit.lastDirY = moveY;
              }
            }
            Unit.speed = speed;
            hero.move(moveX, moveY, speed);
          }
          resolveCollisions();
          hero.step(delta);

          // moods shown while the leading group is offered a table
          if (Unit.targetX == 0 && activeIndex >= 0) {
            int groupType = actorsB[columnOffsets[activeIndex]].values[3];
            int[] data = entryData[Unit.lastIndex];
            int seated = data[31];
            boolean dirty = false;
            int tastes = costTable[groupType][18];
            int featureCount = data[32];
            int comfort = 0;
            int mood = 0;
            for (int n = 0; n < seated; n++) {
              int otherType = actorsB[data[17 + n]].values[3];
              mood += affinity(groupType, otherType) * costTable[otherType][5];
              // Multiplying by seated, which is at least 1 inside this loop, leaves the sign
              // unchanged, and only the sign is used.
              int reaction = affinity(otherType, groupType) * seated;
              attackFlags[n] = 0;
              if (reaction < 0) {
                attackFlags[n] |= 1;
              } else if (reaction > 0) {
                attackFlags[n] |= 2;
              }
            }
            attackFlags[4] = 0;
            if (mood < 0) {
              attackFlags[4] |= 1;
            } else if (mood > 0) {
              attackFlags[4] |= 2;
            }
            // data[32] is the feature count. data[33 + n] holds feature bits tested against the
            // group's tastes, and data[37 + n] holds their signed weight.
            for (int n = 0; n < featureCount; n++) {
              if ((tastes & data[33 + n]) != 0) {
                comfort += data[37 + n];
              }
            }
            if (comfort < 0) {
              attackFlags[4] |= 8;
            } else if (comfort > 0) {
              attackFlags[4] |= 4;
            }
            for (int n = 0; n < data[0]; n++) {
              if (data[21 + n] == 1) {
                dirty = true;
              }
            }
            if (dirty) {
              attackFlags[4] |= 0x10;
            }
          }

          for (int index = 0; index < 10; index++) {
            Unit group = actorsB[index];
            if (group.kind != 0) {
              int firstMember = group.values[7];
              int groupType = group.values[3];
              int[] info = costTable[groupType];
              int members = info[5];
              int zone = group.values[4];
              if (group.kind == 1 || group.kind == 2) {
                members = 1;
              }
              for (int m = 0; m < members; m++) {
                Unit member = actorsA[firstMember + m];
                Unit owner = actorsB[member.values[0]];
                int ownerZone = owner.values[4];
                int ownerType = owner.values[3];
                int ownerState = owner.kind;
                int[] ownerInfo = costTable[ownerType];
                AnimatedSprite body = member.parts[0];
                AnimatedSprite plate = null;
                // A plate exists only for a member who has a seat (values[1] >= 0). States 6, 7
                // and 9 use plate, so they require seated members.
                if (member.values[1] >= 0) {
                  plate = listH[entryData[ownerZone][30] + member.values[1]].parts[0];
                }
                // values[5] / 3 gives a size class from 0 to 2. A group spawns with values[5] = 8,
                // which gives class 2. The same field, capped at 9, later indexes the payout
                // table.
                int size = min(owner.values[5] / 3, 2);
                if (ownerZone >= 0) {
                  boolean flipped = member.values[3] == 1;
                  boolean ready = member.values[2] <= 0;
                  if (!ready) {
                    member.values[2] -= delta;
                  }
                  if (body.stopped && ready) {
                    int dish = ownerInfo[17];
                    int servedAnim = animTable[dish][1];
                    int servedAnimFlipped = animTable[dish][3];
                    int emptyAnim = animTable[dish][4];
                    int emptyAnimFlipped = animTable[dish][5];
                    // The next idle animation is scheduled 8192 to 24576 ticks later. The timer is
                    // added to rather than replaced, so any overshoot below zero carries over.
                    member.values[2] += randomRange(8192, 24576);
                    switch (ownerState) {
                      case 3:
                        body.visible = true;
                        if (flipped) {
                          body.play(6, -1, -1);
                          break;
                        }
                        body.play(3, -1, -1);
                        break;
                      case 4:
                        body.visible = true;
                        if (flipped) {
                          body.play(8, -1, -1);
                          break;
                        }
                        body.play(2, -1, -1);
                        break;
                      case 5:
                        body.visible = true;
                        if (flipped) {
                          body.play(5, 1, -1);
                          break;
                        }
                        body.play(0, 1, -1);
                        break;
                      case 6:
                        body.visible = true;
                        plate.visible = true;
                        if (flipped) {
                          body.play(5, 1, -1);
                          plate.play(servedAnimFlipped, 1, -1);
                          break;
                        }
                        body.play(0, 1, -1);
                        plate.play(servedAnim, 1, -1);
                        break;
                      case 7:
                        body.visible = true;
                        plate.visible = true;
                        if (flipped) {
                          body.play(8, -1, -1);
                          plate.play(emptyAnimFlipped, -1, -1);
                          break;
                        }
                        body.play(2, -1, -1);
                        plate.play(emptyAnim, -1, -1);
                        break;
                      case 9:
                        body.visible = true;
                        plate.visible = true;
                        if (flipped) {
                          body.play(9, size + 1, -1);
                          plate.play(emptyAnimFlipped, -1, -1);
                          break;
                        }
                        body.play(4, size + 1, -1);
                        plate.play(emptyAnim, -1, -1);
                        break;
                      default:
                        break;
                    }
                  } else {
                    body.advance(delta);
                    if (plate != null && plate.visible) {
                      plate.advance(delta);
                    }
                  }
                } else if (ownerState != 1 && ownerState != 2) {
                  body.visible = false;
                } else {
                  int headingX = owner.values[9];
                  int headingY = owner.values[10];
                  boolean moving = owner.values[11] != 0;
                  body.visible = true;
                  int anim;
                  if (headingX == 0 && headingY == 0) {
                    anim = 12 + size;
                  } else if (abs(headingX) > abs(headingY)) {
                    if (headingX < 0) {
                      anim = moving ? 13 : 12;
                    } else {
                      anim = moving ? 11 : 14;
                    }
                  } else if (headingY < 0) {
                    anim = moving ? 17 : 16;
                  } else {
                    anim = moving ? 15 : 14;
                  }
                  if (body.animId != anim) {
                    body.play(anim, -1, -1);
                  } else {
                    body.advance(delta);
                  }
                }
              }
              switch (group.kind) {
                case 1:
                  group.animate(delta);
                  break;
                // the leading group follows the player
                case 2: {
                  // Each axis is clamped to 12288 before squaring. 12288 * 12288 = 150,994,944
                  // fits in an int, but an unclamped gap of 50000 would overflow when squared. The
                  // clamp only matters for distances well beyond the follow range.
                  int dx = player.posX - group.posX;
                  int dy = player.posY - group.posY;
                  if (abs(dx) > 12288) {
                    dx = (dx < 0 ? -1 : 1) * 12288;
                  }
                  if (abs(dy) > 12288) {
                    dy = (dy < 0 ? -1 : 1) * 12288;
                  }
                  int distance = isqrt((dx * dx >> 12) + (dy * dy >> 12));
                  if (distance > 6744) {
                    int oldX = group.posX;
                    int oldY = group.posY;
                    // distance is above 6744 here, so this division never has a zero divisor.
                    int stepX = (dx << 12) / distance;
                    int stepY = (dy << 12) / distance;
                    // The group starts moving only beyond 6744 and moves at most distance - 6144,
                    // so it stops 6144 from the player. The 600-wide band between the two values
                    // keeps it from starting and stopping on alternate frames. For example, at
                    // distance 8000 the step is at most 1856.
                    int step = min(distance - 6144, 35446 * delta >> 12);
                    group.values[9] = stepX;
                    group.values[10] = stepY;
                    group.values[11] = step;
                    group.move(stepX, stepY, step);
                    int newDx = player.posX - group.posX;
                    int newDy = player.posY - group.posY;
                    if (abs(newDx) > 12288) {
                      newDx = (newDx < 0 ? -1 : 1) * 12288;
                    }
                    if (abs(newDy) > 12288) {
                      newDy = (newDy < 0 ? -1 : 1) * 12288;
                    }
                    // If the move ended farther from the player than before, it is undone, so the
                    // group never drifts away while following.
                    if (isqrt((newDx * newDx >> 12) + (newDy * newDy >> 12)) > distance) {
                      group.posX = oldX;
                      group.posY = oldY;
                    }
                  } else {
                    group.values[11] = 0;
                  }
                  AnimatedSprite body = actorsA[firstMember].parts[0];
                  // Shifts bind looser than minus, so the camera-relative difference is scaled by
                  // 8/4096. Two positions 4096 apart end up 8 pixels apart.
                  body.offsetX = group.posX - cameraX << 3 >> 12;
                  body.offsetY = group.posY - cameraY << 3 >> 12;
                  group.animate(delta);
                  break;
                }
                case 3:
                  if (group.tickTimer(delta)) {
                    group.setMode(4);
                  }
                  break;
                case 4:
                case 5:
                case 7:
                  group.animate(delta);
                  break;
                case 6:
                  if (group.tickTimer(delta)) {
                    group.setMode(7);
                  }
                  break;
                case 9:
                  if (group.tickTimer(delta)) {
                    int tip = group.values[5];
                    if (tip > 9) {
                      tip = 9;
                    }
                    // The payout index is values[5] capped at 9, so it reads info[20..29],
                    // multiplied by the group size. For example, with values[5] = 8 and 3 members,
                    // the payout is info[28] * 3.
                    awardGold(info[20 + tip] * members, group);
                    group.release();
                    group.despawn();
                  }
                  break;
                default:
                  break;
              }
              AnimatedSprite main = group.parts[0];
              if (main.visible) {
                if (main.stopped) {
                  main.visible = false;
                } else {
                  main.advance(delta);
                }
              }
              AnimatedSprite bubble = group.parts[1];
              // Mood bubbles (4, 5, 6) belong only to the table offer and are cleared as soon as
              // the player's action is anything other than seating.
              if (bubble.visible && Unit.targetX != 0) {
                if (bubble.animId == 4 || bubble.animId == 6 || bubble.animId == 5) {
                  bubble.stopped = true;
                  bubble.visible = false;
                }
              } else if (Unit.targetX == 0 && activeIndex >= 0) {
                if (group.kind == 2) {
                  group.showMood(attackFlags[4], false);
                } else if (zone == Unit.lastIndex) {
                  int[] data = entryData[zone];
                  int n;
                  // If the group is not found among the four seated slots, n ends at 4 and the
                  // newcomer's own flags in attackFlags[4] are shown. attackFlags must therefore
                  // hold at least 5 entries.
                  for (n = 0; n < 4 && data[17 + n] != group.values[0]; n++) {}
                  group.showMood(attackFlags[n], false);
                } else {
                  bubble.stopped = true;
                  bubble.visible = false;
                }
              }
              if (bubble.visible) {
                bubble.advance(delta);
                if (bubble.stopped) {
                  bubble.visible = false;
                }
              }
            }
          }
          for (int n = 0; n < listH.length; n++) {
            Unit plate = listH[n];
            // values[1] == 1 marks a plate left at a seat. values[0] picks the normal or mirrored
            // empty-plate animation.
            if (plate.values[1] == 1) {
              AnimatedSprite anim = plate.parts[0];
              int[] dishAnims = animTable[plate.values[4]];
              int wantedAnim;
              if (plate.values[0] == 0) {
                wantedAnim = dishAnims[4];
              } else {
                wantedAnim = dishAnims[5];
              }
              if (anim.animId != wantedAnim) {
                anim.play(wantedAnim, -1, -1);
              } else {
                anim.advance(delta);
              }
            }
          }
          for (int n = 0; n < listE.length; n++) {
            Unit counter = listE[n];
            if (counter.values[10] >= 0) {
              counter.parts[0].visible = true;
              counter.parts[0].advance(delta);
            } else {
              counter.parts[0].visible = false;
            }
          }
          for (int n = 0; n < listF.length; n++) {
            Unit sink = listF[n];
            // When the sink's timer runs out, clearStation is called.
            if (sink.values[10] > 0) {
              sink.values[10] -= delta;
              if (sink.values[10] <= 0) {
                sink.clearStation();
              }
            }
            if (sink.values[1] == 0) {
              sink.parts[0].visible = false;
            } else {
              sink.parts[0].visible = true;
              sink.parts[0].advance(delta);
            }
          }
          // kitchens cook queued orders while stock lasts
          for (int n = 0; n < listG.length; n++) {
            Unit kitchen = listG[n];
            int head = kitchen.values[2];
            if (kitchen.values[3] != head) {
              // Cooking advances only while the stock colN covers the order's count. The stock is
              // consumed when the order completes, and the head moves on.
              if (colN >= kitchen.values[14 + head]) {
                kitchen.values[24 + head] -= delta;
                if (kitchen.values[24 + head] <= 0) {
                  colN -= kitchen.values[14 + head];
                  Unit counter = listE[kitchen.values[0]];
                  int dish = kitchen.values[4 + head];
                  int count = kitchen.values[14 + head];
                  int free;
                  for (free = 0; free < 10 && counter.values[10 + free] >= 0; free++) {}
                  if (free < 10) {
                    counter.values[10 + free] = dish;
                    counter.values[free] = count;
                    counter.refreshStack();
                  }
                  kitchen.values[4 + head] = -1;
                  kitchen.values[14 + head] = 0;
                  kitchen.values[2] = (head + 1) % 10;
                }
                kitchen.kind = 0;
              } else if (kitchen.kind != 1) {
                kitchen.kind = 1;
                spawnPopup(15, kitchen.parts[0]);
              }
            } else {
              kitchen.kind = 0;
            }
            AnimatedSprite anim = kitchen.parts[0];
            // The idle animation 0 is restarted whenever it has stopped or a different animation
            // is playing.
            if (!anim.stopped && anim.animId == 0) {
              anim.advance(delta);
            } else {
              anim.play(0, -1, 409);
            }
          }
          for (int n = 0; n < cacheB.length; n++) {
            Unit deco = cacheB[n];
            // Decorations wait values[7] ticks, then play animation values[3] values[5] times,
            // then wait values[6] again.
            int wait = deco.values[7];
            if (wait > 0) {
              deco.values[7] = wait - delta;
            } else {
              AnimatedSprite anim = deco.parts[0];
              if (anim.stopped) {
                deco.values[7] = deco.values[6];
                anim.play(deco.values[3], deco.values[5], -1);
              } else {
                anim.advance(delta);
              }
            }
          }
          // When the timer ends, the level finishes only with empty hands. Otherwise the timer is
          // set to 1 so the check runs again on every frame.
          if (alertTimer > 0 && (alertTimer -= delta) <= 0) {
            if (player.values[8] == 0) {
              setPendingScreen(32, -1);
            } else {
              alertTimer = 1;
            }
          }
          // The banner slides down 100 * delta >> 12 pixels per frame until y = 64. It holds there
          // for 12288 ticks, then continues past 158 and stops updating in state 3.
          switch (hudState) {
            case 0:
              if ((scrollY += 100 * delta >> 12) >= 64) {
                scrollY = 64;
                scrollTimer = 12288;
                hudState = 1;
              }
              break;
            case 1:
              if ((scrollTimer -= delta) <= 0) {
                scrollTimer = 0;
                hudState = 2;
              }
              break;
            case 2:
              if (scrollY >= 158) {
                hudState = 3;
              }
              scrollY += 100 * delta >> 12;
              break;
            default:
              break;
          }
          bannerAnim.advance(delta);
          cursorAnim.advance(delta);
          for (int n = 0; n < 6; n++) {
            if (effectLife[n] > 0) {
              effectLife[n] -= delta;
            }
          }
          if (cameraSpeed > 0 && (cameraSpeed -= delta) <= 0) {
            focusId = -1;
          }
          for (int n = 0; n < 12; n++) {
            actorList[n].advance(delta);
          }
          renderActors();
          Sprite hud = fonts[35];
          // This draws the HUD frame flush with the bottom edge of the 128-pixel screen.
          hud.drawPart(graphics, 2, 0, 128 - hud.frameHeight(2), 0);
        }
        break;

      case 4:
        if (event == 0) {
          initLevel(-1, -1);
          playSound(chapterMusic, 1, -1);
        } else if (event == 2) {
          dirtyFlags |= 0xb;
          if (needsFlush) {
            renderActors();
            drawFrame(9, 39, 110, 50);
            Sprite font = sprites[0];
            font.state = 0;
            font.paint(graphics, portraitA, 64, 39, 3);
            font.paint(graphics, portraitB, 64, 49, 3);
            font.paint(graphics, imageData[23], 29, 69, 6);
            font.state = 0;
            drawNumber(0, 0, goal, 99, 69, 10);
            font.state = 0;
            font.paint(graphics, imageData[21], 64, 79, 3);
            needsFlush = false;
          }
          if ((keys & 0x40) != 0) {
            dirtyFlags |= 0xb;
            setPendingScreen(3, -1);
          }
        }
        break;

      // level results
      case 5:
        if (event == 0) {
          initLevel(-1, -1);
          if (gold < goal) {
            menuIndex = 1;
          }
          modeY = 0;
          modeX = 4096;
          stopSoundIfPlaying(1);
          playSound(-1, 0, 1);

          // star rating from the earned share of the goal
          byte[] stars = bytesQ[difficulty];
          int level = bestLevel;
          int earned = gold;
          int target = goal;
          // With 4096 as 1.0, earned/target becomes a 4.12 fraction that is scaled by 5 and
          // truncated. For example, 120 of 100 gives (120<<12)/100 = 4915, then *5 = 24575, then
          // >>12 = 5, and the decrement leaves 4. For 100 of 100 the result drops to 3 because
          // earned <= target. For 150 of 100 the value 7 becomes 6, gains the bonus to reach 7,
          // and is clamped to 5. For 60 of 100 it ends at 0. A goal of 0 makes this division throw
          // ArithmeticException, and earnings of 524288 or more overflow the << 12.
          int rating = ((earned << 12) / target) * 5 >> 12;
          rating--;
          // A bonus star is given only when earnings exceed the goal by more than a third. Meeting
          // the goal exactly counts as underperforming at the next check.
          if (earned - target > target / 3) {
            rating++;
          }
          if (earned <= target) {
            rating--;
          }
          if (rating < 0) {
            rating = 0;
          }
          if (rating > 5) {
            rating = 5;
          }
          stars[level] = (byte) rating;
          needsFlush = true;
        } else if (event == 2) {
          dirtyFlags |= 0xb;
          int lineY = 18;
          Sprite font = sprites[0];
          font.state = 0;
          if (needsFlush) {
            graphics.setColor(2560777);
            drawFrame(10, 25, 108, 91);
            lineY += 10;
            if (modeY >= 0) {
              font.paint(graphics, portraitA, 64, 28, 3);
            }
            lineY += 10;
            if (modeY >= 1) {
              font.paint(graphics, portraitB, 64, 38, 3);
            }
            lineY += 10;
            if (modeY >= 2) {
              font.paint(graphics, imageData[23], 19, 48, 6);
              drawNumber(0, 0, goal, 109, 48, 10);
            }
            lineY += 10;
            if (modeY >= 3) {
              font.paint(graphics, imageData[40], 19, 58, 6);
              int shown = gold;
              if (modeY == 3) {
                shown = shown * (4096 - modeX) / 4096;
              }
              drawNumber(0, 0, shown, 109, 58, 10);
            }
            lineY += 15;
            if (modeY >= 4) {
              if (gold >= goal) {
                font.paint(graphics, imageData[24], 64, 73, 3);
              } else {
                font.paint(graphics, imageData[41], 64, 73, 3);
              }
            }
            lineY += 15;
            if (modeY >= 5) {
              byte rating = bytesQ[difficulty][bestLevel];
              font.paint(graphics, imageData[39], 19, 88, 6);
              font.paint(graphics, imageData[155 + rating], 111, 88, 10);
            }
            lineY += 10;
            if (modeY >= 6) {
              Sprite stars = fonts[18];
              int starW = stars.frameWidth(2) + 1;
              int starH = stars.frameHeight(2);
              int lit = 5;
              int n = 0;
              byte rating = bytesQ[difficulty][bestLevel];
              if (modeY == 6) {
                // modeX counts down from 2867 while the stars light one by one. At 2867, 6 gives
                // lit = -1 (none lit). At 1434 the quotient is 3, so lit = 2. At 0 all 5 are lit.
                // Lit stars never exceed the stored rating.
                lit = 5 - modeX * 6 / 2867;
              }
              // This centres five stars on x = 64.
              int starX = 64 - starW * 5 / 2;
              for (; n < lit && n < rating; n++) {
                if (n == lit - 1 && modeY == 6) {
                  // The star being lit shows frame 1 for the first half of its interval and frame
                  // 2 for the second.
                  if (modeX * 6 % 2867 > 1433) {
                    fonts[18].drawPart(graphics, 1, starX, 98 - starH / 2, 0);
                  } else {
                    fonts[18].drawPart(graphics, 2, starX, 98 - starH / 2, 0);
                  }
                } else {
                  fonts[18].drawPart(graphics, 2, starX, 98 - starH / 2, 0);
                }
                starX += starW;
              }
              for (; n < 5; n++) {
                fonts[18].drawPart(graphics, 0, starX, 98 - starH / 2, 0);
                starX += starW;
              }
            }
            lineY += 10;
          }
          if (modeY >= 7) {
            if (gold >= goal) {
              if (needsFlush) {
                font.paint(graphics, imageData[22], 64, lineY + 2, 3);
                needsFlush = false;
              }
              if ((keys & 0x40) != 0) {
                needsFlush = true;
                earnedGold += gold;
                idleTimeout += gold;
                // paletteColumn is set to -1 when a level is set up, and in that case nothing is
                // stored.
                if (paletteColumn >= 0) {
                  bytesP[difficulty][paletteColumn] = (byte) chargeLevel;
                }
                // countS is the number of levels in the current chapter. After the last level of
                // the last chapter, the indices stay clamped, and screen 33 is shown only once
                // because busy is then set.
                if (++bestLevel >= countS) {
                  if (difficulty < chapters.length - 1) {
                    bestLevel = 0;
                    clipL = 0;
                    difficulty++;
                    setPendingScreen(10, 13);
                  } else {
                    difficulty = chapters.length - 1;
                    bestLevel = countS - 1;
                    if (busy) {
                      setPendingScreen(10, 13);
                    } else {
                      setPendingScreen(10, 33);
                      busy = true;
                    }
                  }
                } else {
                  setPendingScreen(10, 13);
                }
              }
            } else {
              if (needsFlush) {
                blinkPhase -= frameDelta;
                while (blinkPhase < 0) {
                  blinkPhase += 2048;
                }
                // blinkPhase cycles from 0 to 2047, which gives blinkOffset a range of 0 to 2
                // (1024 * 10 >> 12 = 2).
                blinkOffset = abs(blinkPhase - 1024) * 10 >> 12;
                font.state = 0;
                font.state = 0;
                font.paint(graphics, imageData[36], 0, 128, 36);
                font.state = 0;
                drawArrow(menuIndex == 1 ? 11 : 77, lineY - 2 + 4, 2);
                font.paint(graphics, imageData[25], 19, lineY + 4, 6);
                font.state = 0;
                drawArrow(menuIndex == 1 ? 53 : 116, lineY - 2 + 4, 3);
                font.paint(graphics, imageData[26], 109, lineY + 4, 10);
                needsFlush = false;
              }
              if ((keys & 0x20) != 0 || (keys & 0x80) != 0) {
                needsFlush = true;
                // + binds before &, so this toggles menuIndex between 0 and 1.
                menuIndex = menuIndex + 1 & 1;
              }
              // 0x2000 alone always triggers a retry, whatever menuIndex is.
              if (menuIndex == 1 && (keys & 0x40) != 0 || (keys & 0x2000) != 0) {
                needsFlush = true;
                retryLevel();
                resetLevelState();
                setPendingScreen(4, -1);
              } else if (menuIndex == 0 && (keys & 0x40) != 0 || (keys & 0x2000) != 0) {
                needsFlush = true;
                setPendingScreen(10, 11);
              }
              font.state = 0;
            }
          }
          // reveal the next result line when its timer runs out or fire is pressed
          if (modeX > 0 && ((modeX -= frameDelta) <= 0 || (keys & 0x40) != 0) && modeY < 7) {
            needsFlush = true;
            if (++modeY == 6) {
              modeX = 2867;
              menuIndex = 1;
            } else {
              modeX = 4096;
            }
          }
        }
        break;

      case 6:
        runMenu(event, pauseMenuItems, -1, false, 10);
        break;

      case 7:
        if (event == 0) {
          resetLoadQueue();
          queueLoadStep(10);
          queueLoadStep(11);
          queueLoadStep(13);
          queueLoadStep(12);
          queueLoadStep(15);
          queueLoadStep(14);
        } else if (event == 2) {
          if (processLoadStep()) {
            resetAll();
          }
          drawLoadingProgress();
        }
        break;

      case 8:
        if (event == 2) {
          int diffIndex = difficulty;
          int levelIndex = bestLevel;

          // unlockFlags is sized from the chapter entry. Chapter and level unlocks then set their
          // listed indices to 1.
          unlockFlags = new int[chapterInfo[diffIndex][4]];
          for (int i = 0; i < chapterUnlocks[diffIndex].length; i++) {
            unlockFlags[chapterUnlocks[diffIndex][i]] = 1;
          }
          for (int i = 0; i < levelUnlocks[diffIndex][levelIndex].length; i++) {
            unlockFlags[levelUnlocks[diffIndex][levelIndex][i]] = 1;
          }

          startTime = chapterInfo[diffIndex][3];
          paletteColumn = -1;

          portraitA = imageData[chapterInfo[diffIndex][0]];
          portraitB = imageData[levelInfo[diffIndex][levelIndex][0]];
          chapterParam = chapterInfo[diffIndex][1];
          levelParam = levelInfo[diffIndex][levelIndex][1];
          chapterMusic = chapterInfo[diffIndex][2];
          bodyCount = levelInfo[diffIndex][levelIndex][3];
          countS = levelInfo[diffIndex].length;

          // Every needed field is copied out above before the tables are released. Any later read
          // of chapterInfo, levelInfo or imageData needs them reloaded, for example through screen
          // 7.
          chapterHeaders = null;
          chapterInfo = null;
          chapterUnlocks = null;
          chapterTables = null;
          levelInfo = null;
          levelTables = null;
          levelUnlocks = null;
          imageData = null;
          System.gc();

          for (int i = 0; i < 42; i++) {
            fonts[i] = null;
          }
          for (int i = 0; i < 12; i++) {
            images[i] = null;
          }
          menuAnim = null;

          stopAllSounds();
          resetAll();
        }
        drawLoadingBlank();
        break;

      case 9:
        if (event == 0) {
          resetLoadQueue();
          queueLoadStep(20);
          queueLoadStep(24);
          queueLoadStep(21);
          queueLoadStep(22);
          queueLoadStep(26);
          queueLoadStep(27);
          queueLoadStep(28);
          queueLoadStep(23);
          queueLoadStep(25);
        } else if (event == 2) {
          if (processLoadStep()) {
            setPendingScreen(4, -1);
          }
          drawLoadingProgress();
        }
        break;

      // release the level's resources
      case 10:
        // Everything the level allocated is dropped here before control moves on to screen 7, with
        // pendingScreen passed along.
        if (event == 2) {
          hardMode = false;

          for (int i = 0; i < 42; i++) {
            fonts[i] = null;
          }
          for (int i = 0; i < 12; i++) {
            images[i] = null;
          }

          player = null;
          background = null;
          Unit.active = false;
          regionTable = null;
          regionLinks = null;
          cellIndex = null;
          packedData = null;
          entryBounds = null;
          zones = null;
          entryData = null;
          enemyTypes = null;
          spawnUsed = null;
          actorsA = null;
          actorsB = null;
          listH = null;
          columnOffsets = null;
          costTable = null;
          seats = null;
          adjacency = null;
          animTable = null;
          actors = null;
          listE = null;
          listF = null;
          listG = null;
          decoys = null;
          portraitA = null;
          portraitB = null;
          clipRects = null;
          imageData = null;
          System.gc();
          attackFlags = null;
          dataD = null;
          cacheB = null;
          bodyX = null;
          bodyY = null;
          bannerAnim = null;
          cursorAnim = null;
          effectLife = null;
          effectType = null;
          effectA = null;
          effectB = null;
          effectC = null;
          actorList = null;
          effectAnim = null;

          stopAllSounds();
          System.gc();

          setPendingScreen(7, pendingScreen);
        }
        drawLoadingBlank();
        break;

      case 11:
        // The shorter first menu is used only while no progress exists.
        if (!busy && difficulty == 0 && bestLevel == 0) {
          runMenu(event, firstMenuItems, 0, true, 25);
        } else {
          runMenu(event, mainMenuItems, 0, true, 25);
        }
        break;

      case 13:
        runMenu(event, chapterInfo, 132, true, 20);
        break;

      case 14:
        if (hardMode) {
          runMenu(event, pauseOptionsItems, 38, true, 20);
        } else {
          runMenu(event, optionsMenuItems, 7, true, 20);
        }
        break;

      case 15:
        if (event == 2) {
          drawTitle(28, 2, 1);

          if ((keys & 0x2000) != 0) {
            setPendingScreen(0, -1);
          }
          if ((keys & 0x4000) != 0) {
            setPendingScreen(11, -1);
          }
        }
        break;

      case 16:
        if (event == 2) {
          setPendingScreen(20, -1);
        }
        break;

      case 17:
        if (event == 0) {
          fadeTime = 2048;
        } else if (event == 2) {
          fadeTime -= frameDelta;
          if (fadeTime < 0) {
            fadeTime = 0;
            resetAll();
          }
          dirtyFlags |= 0xb;
        }
        break;

      case 19:
        runMenu(event, levelInfo[difficulty], 136, true, 20);
        break;

      case 20:
        setPendingScreen(8, 9);
        drawLoadingBlank();
        break;

      case 22:
        if (event == 2) {
          drawTitle(20, 0, 1);

          if ((keys & 0x2000) != 0) {
            resetProgress();
            accessRecordStore(true);
            setPendingScreen(13, -1);
          }
          if ((keys & 0x4000) != 0) {
            setPendingScreen(11, -1);
          }
        }
        break;

      // help pages
      case 23:
        if (event == 0) {
          if (hardMode) {
            menuIndex = 1;
          } else {
            menuIndex = 0;
          }
        } else if (event == 2) {
          if ((keys & 0x4000) != 0) {
            if (!hardMode) {
              setPendingScreen(11, -1);
            } else {
              setPendingScreen(6, -1);
            }
          } else if ((keys & 0x80) == 0 && (keys & 0x40) == 0 && (keys & 0x2000) == 0) {
            if ((keys & 0x20) != 0) {
              if (!hardMode) {
                if (--menuIndex < 0) {
                  menuIndex = 4;
                }
                creatureTip = 0;
                pickupTip = 0;
                extraTip = 0;
              }
            } else if ((keys & 0x200) != 0) {
              if (++creatureTip >= 3) {
                creatureTip = 0;
              }
              if (++pickupTip >= 3) {
                pickupTip = 0;
              }
              if (++extraTip >= 4) {
                extraTip = 0;
              }
            } else if ((keys & 8) != 0) {
              if (--creatureTip < 0) {
                creatureTip = 2;
              }
              if (--pickupTip < 0) {
                pickupTip = 2;
              }
              if (--extraTip < 0) {
                extraTip = 3;
              }
            }
          } else if (!hardMode) {
            menuIndex = (menuIndex + 1) % 5;
            creatureTip = 0;
            pickupTip = 0;
            extraTip = 0;
          }
          graphics.setColor(0);
          graphics.fillRect(0, 0, 128, 128);
          drawArrow(30, 12, 2);
          drawArrow(98, 12, 3);
          switch (menuIndex) {
            case 0: {
              sprites[0].paint(graphics, imageData[169], 64, 14, 3);
              int lineY = 25;
              for (int n = 170; n <= 172; n++) {
                lineY += sprites[0].paint(graphics, imageData[n], 64, lineY, 118, 17) + 10;
              }
              break;
            }
            case 1: {
              Sprite icons = fonts[4];
              if (!hardMode) {
                sprites[0].paint(graphics, imageData[173], 64, 14, 3);
              } else {
                sprites[0].paint(graphics, imageData[35], 64, 14, 3);
              }
              // clockTicks & 0xfff cycles from 0 to 4095, so pulse swings from 0 to 5 and back
              // (2048 * 10 >> 12 = 5).
              int pulse = abs((int) (clockTicks & 0xfffL) - 2048) * 10 >> 12;
              icons.getBounds(rect, 18, 0, 0, 0);
              icons.drawSprite(graphics, 18, 64, 62 + (rect[3] - rect[1] >> 1), 0);
              Sprite arrows = fonts[19];
              fonts[19].drawSprite(graphics, 63, 49, 113, 0);
              if (!hardMode) {
                sprites[0].paint(graphics, imageData[31], 66, 113, 20);
              } else {
                sprites[0].paint(graphics, imageData[36], 66, 113, 20);
              }
              arrows.drawSprite(graphics, 21, 42 - pulse, 64, 0);
              arrows.drawSprite(graphics, 22, 86 + pulse, 64, 0);
              arrows.drawSprite(graphics, 23, 64, 42 - pulse, 0);
              arrows.drawSprite(graphics, 24, 64, 86 + pulse, 0);
              arrows.drawSprite(graphics, 25, 42 - pulse, 42 - pulse, 0);
              arrows.drawSprite(graphics, 26, 86 + pulse, 42 - pulse, 0);
              arrows.drawSprite(graphics, 27, 42 - pulse, 86 + pulse, 0);
              arrows.drawSprite(graphics, 28, 86 + pulse, 86 + pulse, 0);
              initLevel(1, -1);
              break;
            }
            case 2: {
              Sprite font = sprites[0];
              font.paint(graphics, imageData[176], 64, 14, 3);
              graphics.setColor(16316416);
              drawArrow(64, 35, 0);
              drawArrow(64, 116, 1);
              if (creatureTip == 0) {
                fonts[33].drawSprite(graphics, 4, 10, 76, 0);
                font.paint(graphics, imageData[177], 74, 76, 98, 3);
              }
              if (creatureTip == 1) {
                fonts[33].drawSprite(graphics, 6, 10, 76, 0);
                font.paint(graphics, imageData[178], 74, 76, 98, 3);
              }
              if (creatureTip == 2) {
                fonts[33].drawSprite(graphics, 5, 10, 76, 0);
                font.paint(graphics, imageData[179], 74, 76, 98, 3);
              }
              break;
            }
            case 3: {
              Sprite font = sprites[0];
              font.paint(graphics, imageData[180], 64, 14, 3);
              graphics.setColor(16316416);
              drawArrow(64, 40, 0);
              drawArrow(64, 113, 1);
              if (pickupTip == 0) {
                fonts[33].getBounds(rect, 1, 0, 0, 0);
                int h = rect[3] - rect[1];
                fonts[33].drawSprite(graphics, 1, 10, 76 - rect[1] - (h >> 1), 0);
                font.paint(graphics, imageData[182], 74, 76, 108, 3);
              }
              if (pickupTip == 1) {
                fonts[33].getBounds(rect, 2, 0, 0, 0);
                int h = rect[3] - rect[1];
                fonts[33].drawSprite(graphics, 2, 10, 76 - rect[1] - (h >> 1), 0);
                font.paint(graphics, imageData[183], 74, 76, 108, 3);
              }
              if (pickupTip == 2) {
                fonts[33].getBounds(rect, 3, 0, 0, 0);
                int h = rect[3] - rect[1];
                fonts[33].drawSprite(graphics, 3, 10, 76 - rect[1] - (h >> 1), 0);
                font.paint(graphics, imageData[184], 74, 76, 108, 3);
              }
              break;
            }
            case 4: {
              Sprite font = sprites[0];
              font.paint(graphics, imageData[185], 64, 14, 3);
              for (int i = 0; i < 4; i++) {
                if (i == 0) {
                  fonts[19].getBounds(rect, 1, 0, 0, 0);
                  int h = rect[3] - rect[1];
                  fonts[19].drawSprite(graphics, 1, 10, 37 - rect[1] - (h >> 1), 0);
                  font.paint(graphics, imageData[186], 74, 39, 108, 3);
                }
                if (i == 1) {
                  fonts[19].getBounds(rect, 2, 0, 0, 0);
                  int h = rect[3] - rect[1];
                  fonts[19].drawSprite(graphics, 2, 10, 58 - rect[1] - (h >> 1), 0);
                  font.paint(graphics, imageData[187], 74, 63, 108, 3);
                }
                if (i == 2) {
                  fonts[19].getBounds(rect, 3, 0, 0, 0);
                  int h = rect[3] - rect[1];
                  fonts[19].drawSprite(graphics, 3, 10, 85 - rect[1] - (h >> 1), 0);
                  font.paint(graphics, imageData[188], 74, 84, 108, 3);
                }
                if (i == 3) {
                  fonts[19].getBounds(rect, 4, 0, 0, 0);
                  int h = rect[3] - rect[1];
                  fonts[19].drawSprite(graphics, 4, 10, 102 - rect[1] - (h >> 1), 0);
                  font.paint(graphics, imageData[189], 74, 110, 108, 3);
                }
              }
              break;
            }
            default:
              break;
          }
          if (hardMode) {
            initLevel(1, -1);
          } else {
            initLevel(1, 2);
          }
        }
        break;

      case 24:
        if (event == 2) {
          if ((keys & 0x4000) != 0) {
            sprites[0].state = 0;
            setPendingScreen(11, -1);
          }
          clearScreen();
          Sprite font = sprites[0];
          font.state = 0;
          for (int i = 0; i < 8; i++) {
            if (i + 194 != 200 && i + 194 != 201) {
              font.paint(graphics, imageData[i + 194], 64, 35 + 10 * i, 17);
            }
          }
          initLevel(1, -1);
        }
        break;

      // splash screen
      case 25:
        if (event == 0) {
          playSound(0, 1, 1);
        } else if (event == 2) {
          if (splashImage == null) {
            // If loading fails, splashImage stays null, and the load is tried again on the next
            // frame.
            try {
              splashImage = Image.createImage("/splash.png");
            } catch (Exception ignored) { }
          }
          // Anchor 20 is TOP | LEFT.
          graphics.drawImage(splashImage, 0, 0, 20);
          // The prompt is drawn on 3 out of every 6 clock ticks.
          if (clockTicks % 6L > 2L) {
            sprites[0].paint(graphics, imageData[1], 64, 121, 33);
            sprites[0].paint(graphics, imageData[1], 64, 121, 33);
          }
          if (keys != 0) {
            setPendingScreen(11, -1);
          }
        }
        break;

      case 26:
        runMenu(event, settingsMenuItems, 2, false, 10);
        break;

      case 31:
        if (lastPage == 1) {
          runMenu(event, resetConfirmItems, 162, false, 20);
        } else if (lastPage == 2) {
          runMenu(event, menuConfirmItems, 161, false, 20);
        } else if (lastPage == pauseMenuItems.length - 1) {
          runMenu(event, exitConfirmItems, 163, false, 20);
        }
        break;

      // end-of-level animation of the player
      case 32:
        if (event == 0) {
          // alertTimer is reused as the wait after the animation ends. Fire skips that wait.
          alertTimer = 16384;
          int actionType;
          if (gold >= goal) {
            actionType = 26;
          } else {
            actionType = 27;
          }
          player.parts[0].play(actionType, 1, -1);
          Unit.lastIndex = -1;
          Unit.targetX = -1;
        } else if (event == 2) {
          AnimatedSprite body = player.parts[0];
          if (body.stopped) {
            if ((alertTimer -= frameDelta) <= 0 || (keys & 0x40) != 0 || (keys & 0x40) != 0) {
              setPendingScreen(17, 5);
            }
          } else {
            body.advance(frameDelta);
          }
          renderActors();
        }
        break;

      case 33:
        if (event == 2) {
          if ((keys & 0x40) != 0 || (keys & 0x2000) != 0) {
            playSound(5, 0, 1);
            setPendingScreen(24, 11);
          }
          clearScreen();
          sprites[0].paint(graphics, imageData[203], 64, 64, 17);
          initLevel(-1, 2);
        }
        break;

      case 34:
        if (event == 2) {
          Sprite font = sprites[0];
          font.state = 0;
          dirtyFlags |= 0xb;
          renderActors();
          font.paint(graphics, imageData[35], 64, 24, 3);
          drawFrame(15, 34, 98, 73);
          Sprite icons = fonts[4];
          icons.getBounds(rect, 18, 0, 0, 0);
          icons.drawSprite(graphics, 18, 64, 67 + (rect[3] - rect[1] >> 1), 0);
          fonts[19].drawSprite(graphics, 63, 64, 120, 0);
          font.paint(graphics, imageData[36], 64, 130, 17);
          initLevel(6, -1);
          if ((keys & 0x4000) != 0) {
            setPendingScreen(6, -1);
          }
        }
        break;

      default:
        break;
    }
  }

}
