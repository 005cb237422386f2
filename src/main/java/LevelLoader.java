/*
 * Parses a level out of GameState's byte stream, then drives it each frame. The loaders fill
 * GameState arrays with spawn points, regions, entries, actors, gates, collision quads and monster
 * and item tables; resetLevel turns these into a fresh runtime state; scrollCamera, updateBounds,
 * the queue helpers and drawScene run during play. All state is shared through static GameState
 * fields, so call order matters: loadLevelHeader sets unitRegions and queueSize, which
 * loadMonsterTypes and loadLevel read. Records disabled by the caller's flags are still read or
 * skipped, keeping the stream aligned. Positions use pixels and world units equal to (pixels <<
 * 12) / 8, turned back with << 3 >> 12.
 */
import javax.microedition.lcdui.Graphics;

final class LevelLoader {

    /**
     * Seeks to offset, reads the level header and returns its first int. It fills queueSize, the
     * two speed limits, levelSeed, ratio, the unitRegions list (with a matching unitSeen array)
     * and the special records for the current playerType. Special records come in groups, each
     * with a type. A group whose type is -1 or equals playerType is kept. When several groups
     * match, the last one read wins, because specialCount and specialData are overwritten each
     * time.
     */
    static final int loadLevelHeader(int offset) {
        GameState.seek(offset);

        int index = GameState.readInt();
        GameState.queueSize = GameState.readInt();
        // Scales the stored value to 12-bit fixed point and adds 4 whole units when worldIndex is
        // above 2. A stored 3 gives 4096 * 3000 / 1000 = 12288, or 4096 * 7000 / 1000 = 28672 from
        // world 3 on. The result is always a multiple of 4096.
        GameState.maxSpeedX = 4096
                * (1000 * GameState.readInt() + (GameState.worldIndex > 2 ? 4000 : 0)) / 1000;
        GameState.maxSpeedY = 4096
                * (1000 * GameState.readInt() + (GameState.worldIndex > 2 ? 4000 : 0)) / 1000;
        GameState.levelSeed = GameState.readShort();
        // The short is read as thousandths and turned into 12-bit fixed point: 500 becomes 4096 *
        // 500 / 1000 = 2048, half of 4096.
        GameState.ratio = 4096 * GameState.readShort() / 1000;

        GameState.unitCount = GameState.readInt();
        GameState.unitRegions = new int[GameState.unitCount];
        GameState.unitSeen = new boolean[GameState.unitCount];
        int j = 0;
        // One region index per unit; loadMonsterTypes later loads only the monster types whose
        // index appears in this list.
        while (j < GameState.unitCount) {
            GameState.unitRegions[j] = GameState.readInt();
            j++;
        }

        int count = GameState.readInt();
        GameState.specialCount = 0;
        for (int i = 0; i < count; i++) {
            // Each group starts with a type and a record count n. The (byte) cast turns an int of
            // 255 into -1, so the -1 test below can match it.
            byte type = (byte) GameState.readInt();
            int n = GameState.readInt();
            if ((type == -1) || (type == GameState.playerType)) {
                GameState.specialCount = n;
                if (GameState.specialCount > 0) {
                    // Four ints per record (two ints and two shorts), stored at k * 4 through k *
                    // 4 + 3; record 2, for example, occupies indices 8 to 11.
                    GameState.specialData = new int[GameState.specialCount << 2];
                    for (int k = 0; k < GameState.specialCount; k++) {
                        GameState.specialData[k << 2] = GameState.readInt();
                        GameState.specialData[(k << 2) + 1] = GameState.readInt();
                        GameState.specialData[(k << 2) + 2] = GameState.readShort();
                        GameState.specialData[(k << 2) + 3] = GameState.readShort();
                    }
                }
                // The matched group's records were already consumed above, so the skip below must
                // not run for it.
                continue;
            }
            // Each unmatched record is passed over as 6 bytes, which leaves the stream on the next
            // group's header.
            GameState.skip(n * 6);
        }
        return index;
    }

    /**
     * Reads the level body at seekPos. flags is indexed by each record's type: a record is enabled
     * when its type is negative, flags is null, the type is beyond the end of flags, or
     * flags[type] > 0. The same array, indexed by position, decides which world flags join
     * flagMask. In order, the body holds spawn points, regions, sprite templates, four record
     * lists (entries, components, zones and gates), a shape library and the base collision
     * geometry. The method allocates the pools that resetLevel later initialises.
     */
    static final void loadLevel(int seekPos, int[] flags) {
        GameState.seek(seekPos);

        // flagMask starts as the first short, and world flag i is ORed in only when flags[i] > 0.
        // A first short of 1, flags {0, 1} and world flags 2 and 4 give 1 | 4 = 5. A null or short
        // flags array adds nothing.
        int ws0 = GameState.readShort();
        GameState.flagMask = 0;
        GameState.flagMask |= ws0;

        int n_world_flags = GameState.readInt();
        for (int i = 0; i < n_world_flags; i++) {
            int flag = GameState.readShort();
            if ((flags != null) && (flags.length > i) && (flags[i] > 0)) {
                GameState.flagMask |= flag;
            }
        }

        GameState.levelVariant = GameState.readInt();

        GameState.spawnX   = new int[GameState.readInt()];
        GameState.spawnY   = new int[GameState.spawnX.length];
        GameState.spawnDir = new int[GameState.spawnX.length];
        int count = GameState.spawnX.length;
        for (int i = 0; i < count; i++) {
            // Spawn coordinates become world units: a file x of 10 gives (10 << 12) / 8 = 5120,
            // and scrollPixelX's << 3 >> 12 turns that back into 10. resetLevel's switch reads
            // spawnDir.
            GameState.spawnX[i]   = (GameState.readShort() << 12) / 8;
            GameState.spawnY[i]   = (GameState.readShort() << 12) / 8;
            GameState.spawnDir[i] = GameState.readInt();
        }

        // Each region is x, y, width and height, stored in world units. mapWidth sums every width
        // and mapHeight keeps the tallest. For example, regions 176 and 200 pixels wide and 189
        // and 220 high give 376 and 220 pixels, which become 192512 and 112640 world units below.
        GameState.regions = new int[GameState.readInt()][4];
        GameState.mapWidth  = 0;
        GameState.mapHeight = 0;
        int count1 = GameState.regions.length;
        for (int i = 0; i < count1; i++) {
            int x = GameState.readShort();
            int y = GameState.readShort();
            int w = GameState.readShort();
            int h = GameState.readShort();
            GameState.regions[i][0] = (x << 12) / 8;
            GameState.regions[i][1] = (y << 12) / 8;
            GameState.regions[i][2] = (w << 12) / 8;
            GameState.regions[i][3] = (h << 12) / 8;
            GameState.mapWidth += w;
            if (h > GameState.mapHeight) GameState.mapHeight = h;
        }
        GameState.mapWidth  = (GameState.mapWidth  << 12) / 8;
        GameState.mapHeight = (GameState.mapHeight << 12) / 8;

        // Each sprite template is 21 ints. [0] is the part count. Then come four slots each for x
        // offset [1..4], y offset [5..8], a code [9..12] and a byte [13..16], followed by three
        // ints [17..19] and the shape byte [20]. hitCount must stay at or below 4, because a fifth
        // part would write into the next group of slots.
        int[][] sprites = new int[GameState.readInt()][21];
        int count2 = sprites.length;
        for (int i = 0; i < count2; i++) {
            int[] t = sprites[i];
            int hitCount = GameState.readInt();
            t[0] = hitCount;
            for (int j = 0; j < hitCount; j++) {
                t[1 + j]  = GameState.readSignedShort();
                t[5 + j]  = GameState.readSignedShort();
                t[9 + j]  = GameState.readInt();
                t[13 + j] = (byte) GameState.readInt();
            }
            t[17] = GameState.readInt();
            t[18] = GameState.readInt();
            t[19] = GameState.readInt();
            t[20] = (byte) GameState.readInt();
        }

        // These are the counts of the four record lists: entries, components, zones and gates.
        // objects gets one row per entry and per gate. Each row holds pixel x, pixel y, and either
        // a shape index into the library read later or -1 for no shape.
        int aCount = GameState.readInt();
        int bCount = GameState.readInt();
        int cCount = GameState.readInt();
        int dCount = GameState.readInt();
        int i = 0;
        int eH = aCount + dCount;
        int[][] objects = new int[eH][3];
        int enabledA = 0;
        // The first pass reads only each entry's type, to count the enabled ones. That lets the
        // packed entry arrays be sized before the full records are read; the full records repeat
        // the type.
        boolean[] aEnabled = new boolean[aCount];
        for (int i2 = 0; i2 < aEnabled.length; i2++) {
            byte type = (byte) GameState.readInt();
            aEnabled[i2] = true;
            // A record is disabled only when flags has a slot for its non-negative type and that
            // slot holds 0 or less.
            if ((type >= 0) && (flags != null) && (type < flags.length)) {
                aEnabled[i2] = flags[type] > 0;
            }
            if (aEnabled[i2]) enabledA++;
        }
        // The entry arrays are packed. i counts enabled records only, while i3 walks every record.
        // Every entry index used elsewhere in this class refers to the packed order.
        GameState.entryType = new byte[enabledA];
        GameState.entryRect = new int[GameState.entryType.length][4];
        GameState.entryPos  = new int[GameState.entryType.length][2];
        GameState.entryData = new int[GameState.entryType.length][];
        GameState.bossA = null;
        GameState.bossB = null;
        // These running counts size the segment, pickup, button and lever pools at the end of the
        // method. segmentCount also gives each block its first segment index.
        int blockCount = 0;
        int segmentCount = 0;
        int pickupCount = 0;
        int buttonCount = 0;
        int leverCount = 0;
        int i3 = 0;
        while (i3 < aEnabled.length) {
            byte type = (byte) GameState.readInt();
            // The default is no shape, so disabled records and types without a shape add nothing
            // to the collision geometry.
            objects[i3][2] = -1;
            if (aEnabled[i3]) {
                GameState.entryType[i] = type;
                // The rectangle is kept in world units. entryPos stays in pixels with 31 added to
                // y, which is the top of the scene clip used in drawScene; updateBounds subtracts
                // only the scroll from it.
                GameState.entryRect[i][0] = (GameState.readShort() << 12) / 8;
                GameState.entryRect[i][1] = (GameState.readShort() << 12) / 8;
                GameState.entryRect[i][2] = (GameState.readShort() << 12) / 8;
                GameState.entryRect[i][3] = (GameState.readShort() << 12) / 8;
                GameState.entryPos[i][0]  = GameState.readShort();
                GameState.entryPos[i][1]  = GameState.readShort() + 31;
            } else {
                // A disabled record passes over the 12 bytes that its four rectangle shorts and
                // two position shorts would take.
                GameState.skip(12);
            }
            // Each case reads its type-specific fields before checking aEnabled, or skips exactly
            // their byte count. Either way the stream stays aligned whether or not the record is
            // kept.
            switch (type) {
                case 0:
                    int ex = GameState.readShort();
                    int ey = GameState.readShort();
                    int spawn_type = GameState.readInt();
                    if (aEnabled[i3]) {
                        objects[i3][0] = ex;
                        objects[i3][1] = ey;
                        objects[i3][2] = sprites[spawn_type][20];
                        // A block is laid out in 41 ints. [0] is the part count; [1..4] and [5..8]
                        // are part pixel positions; [9..12] and [13..16] are template fields;
                        // [17..20] are the ids of unit slots on the block; [21..24] are per-part
                        // states; [25..26] is the origin; [27..29] are template ints; [30] is the
                        // first segment; [31] is the unit count; [32] is the number of kept spawn
                        // entries, with masks at [33..36] and values at [37..40].
                        int[] t = new int[41];
                        t[0] = sprites[spawn_type][0];
                        for (int j = 0; j < t[0]; j++) {
                            t[1 + j]  = ex + sprites[spawn_type][1 + j];
                            // Part positions are the origin plus the template offset, with y also
                            // moved down by 31. Origin (40, 50) with offset (-8, 4) gives (32,
                            // 85).
                            t[5 + j]  = ey + 31 + sprites[spawn_type][5 + j];
                            t[9 + j]  = sprites[spawn_type][9 + j];
                            t[13 + j] = sprites[spawn_type][13 + j];
                        }
                        t[25] = ex;
                        t[26] = ey;
                        t[27] = sprites[spawn_type][17];
                        t[28] = sprites[spawn_type][18];
                        t[29] = sprites[spawn_type][19];
                        // Blocks own consecutive runs of segments. A first block with 2 parts gets
                        // segments 0 and 1, so the next block starts at 2.
                        t[30] = segmentCount;
                        // Only spawn entries whose mask shares a bit with flagMask are kept; for
                        // the others, skip(1) passes over the value that follows. At most four may
                        // match, since t has four slots from 33 and four from 37.
                        int spawnCount = GameState.readInt();
                        int n = 0;
                        for (int j = 0; j < spawnCount; j++) {
                            int wf = GameState.readShort();
                            if ((wf & GameState.flagMask) != 0) {
                                t[33 + n] = wf;
                                t[37 + n] = GameState.readInt();
                                n++;
                            } else {
                                GameState.skip(1);
                            }
                        }
                        t[32] = n;
                        segmentCount += t[0];
                        GameState.entryData[i] = t;
                        GameState.registerUnit(GameState.entryData[i][27], -1, true);
                        blockCount++;
                        break;
                    }
                    // A disabled block still carries its spawn list. Each entry is 3 bytes, a mask
                    // short plus a value, so count * 3 bytes are skipped.
                    int skipCount = GameState.readInt();
                    GameState.skip(skipCount * 3);
                    break;
                case 1:
                    if (aEnabled[i3]) {
                        // Pickups get sequential pool indexes in entry order; updateBounds places
                        // pickups2[index] at this entry's position.
                        GameState.entryData[i] = new int[]{pickupCount};
                        pickupCount++;
                        break;
                    }
                    break;
                case 2:
                    // The stored index counts all entries, enabled or not. It is lowered by the
                    // number of disabled entries before it, to match the packed arrays: index 5
                    // with entries 1 and 3 disabled becomes 3. resetLevel then copies field 0 of
                    // that entry into the button.
                    int itemIndex = GameState.readInt();
                    if (aEnabled[i3]) {
                        int itemLimit = itemIndex;
                        for (int j = 0; j < itemLimit; j++) {
                            if (!aEnabled[j]) itemIndex--;
                        }
                        GameState.entryData[i] = new int[]{buttonCount, itemIndex};
                        buttonCount++;
                        break;
                    }
                    break;
                case 3:
                    if (aEnabled[i3]) {
                        // Levers are numbered the same way as pickups; resetLevel and updateBounds
                        // reach levers[index] through this value.
                        GameState.entryData[i] = new int[]{leverCount};
                        leverCount++;
                        break;
                    }
                    break;
                case 4:
                    // These are two signed byte steps. layoutQueuedSprites uses them as the x and
                    // y spacing of queued units, measured from this entry's position.
                    byte p1 = (byte) GameState.readInt();
                    byte p2 = (byte) GameState.readInt();
                    if (aEnabled[i3]) {
                        GameState.entryData[i] = new int[2];
                        GameState.entryData[i][0] = p1;
                        GameState.entryData[i][1] = p2;
                        break;
                    }
                    break;
                case 5:
                    // The same index remap as in case 2 is applied; px and py are converted to
                    // world units.
                    int itemDataIndex = GameState.readInt();
                    int px = GameState.readShort();
                    int py = GameState.readShort();
                    if (aEnabled[i3]) {
                        int itemLimit = itemDataIndex;
                        for (int j = 0; j < itemLimit; j++) {
                            if (!aEnabled[j]) itemDataIndex--;
                        }
                        GameState.entryData[i] = new int[3];
                        GameState.entryData[i][0] = itemDataIndex;
                        GameState.entryData[i][1] = (px << 12) / 8;
                        GameState.entryData[i][2] = (py << 12) / 8;
                        break;
                    }
                    break;
                case 6:
                    if (!aEnabled[i3]) {
                        GameState.skip(5);
                        break;
                    }
                    // Five ints: [0] is a sprite index and [1..4] are frames. Each time drawScene
                    // draws this entry, it picks frame [1 + stage] from the bonus level.
                    GameState.entryData[i] = new int[5];
                    GameState.entryData[i][0] = GameState.readInt();
                    GameState.entryData[i][1] = GameState.readInt();
                    GameState.entryData[i][2] = GameState.readInt();
                    GameState.entryData[i][3] = GameState.readInt();
                    GameState.entryData[i][4] = GameState.readInt();
                    GameState.registerUnit(GameState.entryData[i][0], -1, true);
                    GameState.registerUnit(GameState.entryData[i][4], -1, true);
                    break;
                case 7:
                    // Only one bossA is built per load. A later record keeps its entry, since it was
                    // counted, and its 6 bytes are skipped below.
                    if (aEnabled[i3] && GameState.bossA == null) {
                        // bossA.data holds [1] the sprite, [2] the animation started in
                        // resetLevel, [3..5] further ints, and [6] this entry's packed index, so
                        // updateBounds can place the boss at entryPos. Its shape is placed at the
                        // origin, because its objects row keeps x and y at 0.
                        GameState.bossA = new Actor(10, 7, 2);
                        int[] t2 = GameState.bossA.data;
                        t2[1] = GameState.readInt();
                        t2[2] = GameState.readInt();
                        t2[3] = GameState.readInt();
                        t2[4] = GameState.readInt();
                        t2[5] = GameState.readInt();
                        t2[6] = i;
                        objects[i3][0] = 0;
                        objects[i3][1] = 0;
                        objects[i3][2] = (byte) GameState.readInt();
                        GameState.registerUnit(t2[1], -1, true);
                        break;
                    }
                    GameState.skip(6);
                    break;
                case 8:
                    // Only one bossB is built per load. Later records keep their entry, since they
                    // were counted, and reach the skip below.
                    if (aEnabled[i3] && GameState.bossB == null) {
                        // bossB.data holds [0] the sprite, [1..2] further ints, [5..6] the pixel
                        // position of its second part (y moved down 31), [3] the packed entry
                        // index, and [7]. drawScene tests [7] for 1 to choose how it marks actors
                        // and whether to draw frame 0 of sprites[71] under the boss.
                        GameState.bossB = new Actor(11, 8, 2);
                        int[] t3 = GameState.bossB.data;
                        t3[0] = GameState.readInt();
                        t3[1] = GameState.readInt();
                        t3[2] = GameState.readInt();
                        t3[5] = GameState.readShort();
                        t3[6] = GameState.readShort() + 31;
                        objects[i3][0] = 0;
                        objects[i3][1] = 0;
                        objects[i3][2] = (byte) GameState.readInt();
                        t3[3] = i;
                        t3[7] = GameState.readInt();
                        GameState.registerUnit(t3[0], -1, true);
                        break;
                    }
                    GameState.skip(9);
                    break;
                default:
                    break;
            }
            if (aEnabled[i3]) i++;
            i3++;
        }

        int enabledB = 0;
        // Components use the same two-pass scheme: types first, then full records for the kept
        // ones.
        boolean[] componentsEnabled = new boolean[bCount];
        for (int c = 0; c < bCount; c++) {
            byte type = (byte) GameState.readInt();
            componentsEnabled[c] = true;
            if ((type >= 0) && (flags != null) && (type < flags.length)) {
                componentsEnabled[c] = flags[type] > 0;
            }
            if (componentsEnabled[c]) enabledB++;
        }
        // actors holds one static actor per block first, then one per kept component.
        GameState.actors = new Actor[enabledB + blockCount];
        int k = -1;
        int m = 0;
        // findNextOfType visits block entries in packed order, so actors[m] mirrors the m-th
        // block. Links data[9..11] start at -1 until linkNeighbours fills them. The position is
        // the block origin with y moved down 31. data[7], data[8] and data[12] receive the sprite
        // index and the two values that updateActors passes to computeBounds.
        while ((k = findNextOfType(0, k + 1)) != -1) {
            GameState.actors[m] = new Actor(7, 13, 0);
            for (int j = 0; j < 3; j++) {
                GameState.actors[m].data[9 + j] = -1;
            }
            int ex = GameState.entryData[k][25];
            int ey = GameState.entryData[k][26] + 31;
            GameState.actors[m].data[4]  = ex;
            GameState.actors[m].data[5]  = ey;
            GameState.actors[m].data[6]  = 0;
            GameState.actors[m].data[7]  = GameState.entryData[k][27];
            GameState.actors[m].data[8]  = GameState.entryData[k][28];
            GameState.actors[m].data[12] = GameState.entryData[k][29];
            m++;
        }
        // Actors below this index are blocks; updateActors merges a second bounds box for these
        // only.
        GameState.staticActorCount = m;
        int count3 = enabledB + blockCount;
        int i6 = m;
        // The remaining slots are created now so that the component loop below can fill existing
        // objects.
        while (i6 < count3) {
            GameState.actors[i6] = new Actor(7, 12, 0);
            for (int j = 0; j < 3; j++) {
                GameState.actors[i6].data[9 + j] = -1;
            }
            i6++;
        }

        int n2 = 0;
        // Kept components fill actors from index m, in file order. A skipped component passes over
        // 8 bytes, the space of its three shorts and two ints.
        int slot = m;
        while (n2 < componentsEnabled.length) {
            if (componentsEnabled[n2]) {
                int ex = GameState.readShort();
                int ey = GameState.readShort() + 31;
                int item_index = GameState.readShort();
                GameState.actors[slot].data[4]  = ex;
                GameState.actors[slot].data[5]  = ey;
                GameState.actors[slot].data[6]  = item_index;
                GameState.actors[slot].data[7]  = GameState.readInt();
                GameState.actors[slot].data[8]  = GameState.readInt();
                GameState.registerUnit(GameState.actors[slot].data[7], -1, true);
                slot++;
            } else {
                GameState.skip(8);
            }
            n2++;
        }

        // Zones use the same two-pass scheme. gaugeHpMax counts the kept zones and sizes the four
        // arrays that placeSprites reads.
        boolean[] zoneEnabled = new boolean[cCount];
        int gaugeHpMax = 0;
        int o = 0;
        while (o < zoneEnabled.length) {
            byte type = (byte) GameState.readInt();
            zoneEnabled[o] = true;
            if ((type >= 0) && (flags != null) && (type < flags.length)) {
                zoneEnabled[o] = flags[type] > 0;
            }
            if (zoneEnabled[o]) gaugeHpMax++;
            o++;
        }
        GameState.spriteX = new int[gaugeHpMax];
        GameState.spriteY = new int[gaugeHpMax];
        GameState.spriteIndex = new int[gaugeHpMax];
        GameState.spriteSize = new int[gaugeHpMax];
        int i11 = 0;
        for (int i12 = 0; i12 < zoneEnabled.length; i12++) {
            if (zoneEnabled[i12]) {
                GameState.spriteX[i11] = GameState.readShort();
                GameState.spriteY[i11] = GameState.readShort();
                GameState.spriteIndex[i11] = GameState.readInt();
                GameState.spriteSize[i11] = GameState.readInt();
                GameState.registerUnit(GameState.spriteIndex[i11], -1, true);
                i11++;
            } else {
                GameState.skip(6);
            }
        }

        // Gates use the same scheme. Their rows in objects start at aCount, after the entries.
        boolean[] portalEnabled = new boolean[dCount];
        int enabledPortalCount = 0;
        int p3 = 0;
        while (p3 < portalEnabled.length) {
            byte type = (byte) GameState.readInt();
            portalEnabled[p3] = true;
            if ((type >= 0) && (flags != null) && (type < flags.length)) {
                portalEnabled[p3] = flags[type] > 0;
            }
            if (portalEnabled[p3]) enabledPortalCount++;
            p3++;
        }
        int gaugeSlot = 0;
        GameState.gates = new Actor[enabledPortalCount];
        for (int i13 = 0; i13 < dCount; i13++) {
            // Rows of disabled gates keep shape -1, so they add no geometry.
            objects[aCount + i13][2] = -1;
            if (portalEnabled[i13]) {
                GameState.gates[gaugeSlot] = new Actor(9, 9, 1);
                GameState.gates[gaugeSlot].data[0] = GameState.readShort();              // x
                GameState.gates[gaugeSlot].data[1] = GameState.readShort() + 31;        // y
                GameState.gates[gaugeSlot].data[2] = GameState.readSignedShort();
                GameState.gates[gaugeSlot].data[4] = GameState.readInt();
                GameState.gates[gaugeSlot].data[3] = GameState.readInt();
                GameState.gates[gaugeSlot].data[5] = (byte) GameState.readInt();
                // A whole number is scaled to 12-bit fixed point: 2 becomes 4096 * 2000 / 1000 =
                // 8192.
                GameState.gates[gaugeSlot].data[6] = 4096
                        * (1000 * GameState.readInt()) / 1000;
                objects[aCount + i13][0] = 0;
                objects[aCount + i13][1] = 0;
                objects[aCount + i13][2] = (byte) GameState.readInt();
                GameState.gates[gaugeSlot].data[8] = GameState.readInt();
                GameState.registerUnit(GameState.gates[gaugeSlot].data[4], -1, true);
                gaugeSlot++;
            } else {
                GameState.skip(12);
            }
        }

        // Shape library. readQuads reads each shape into an offset array of pointCount + 1
        // entries, whose last entry is the shape's total quad count, and a quad array of 4 ints
        // per quad.
        int q = GameState.readInt();
        int[][] shapePoints = new int[q][];
        int[][] shapeTriangles = new int[q][];
        int r = 0;
        while (r < shapePoints.length) {
            int pointCount = GameState.readInt();
            int triangleCount = GameState.readInt();
            shapePoints[r]    = new int[pointCount + 1];
            shapeTriangles[r] = new int[triangleCount << 2];
            readQuads(pointCount, shapePoints[r], shapeTriangles[r]);
            r++;
        }
        // These are the base geometry counts, which grow below by every placed shape. A base of 10
        // groups and 30 quads, plus one shape with 3 groups (offset array length 4) and 6 quads,
        // gives 13 groups and 36 quads.
        int totalPoints    = GameState.readInt();
        int totalTriangles = GameState.readInt();
        int baseTriangles  = totalTriangles;
        int totalPoints2   = totalPoints;
        for (int s = 0; s < objects.length; s++) {
            int o2 = objects[s][2];
            if (o2 >= 0) {
                totalPoints    += shapePoints[o2].length - 1;
                totalTriangles += shapePoints[o2][shapePoints[o2].length - 1];
            }
        }
        GameState.edgeStart = new int[totalPoints + 1];
        GameState.edgeData = new int[totalTriangles << 2];
        // The base groups fill the front of both arrays. readQuads leaves edgeStart[totalPoints2]
        // equal to the base quad count, which is where the first placed shape's quads begin.
        readQuads(totalPoints2, GameState.edgeStart, GameState.edgeData);
        int pointBase = totalPoints2;
        int triangleIndex = baseTriangles;
        // Each placed shape is copied after the base. Quad x and y move by the object's pixel
        // position converted to world units, and the other two values stay as they are. Its group
        // offsets are rebased on edgeStart[pointBase]: a base ending at quad 30 with shape offsets
        // 0, 2, 4, 6 writes 32, 34 and 36.
        for (int u = 0; u < objects.length; u++) {
            int v = objects[u][2];
            if (v >= 0) {
                for (int j = 0; j < shapeTriangles[v].length; j += 4) {
                    GameState.edgeData[triangleIndex << 2]       = shapeTriangles[v][j]     + (objects[u][0] << 12) / 8;
                    GameState.edgeData[(triangleIndex << 2) + 1] = shapeTriangles[v][j + 1] + (objects[u][1] << 12) / 8;
                    GameState.edgeData[(triangleIndex << 2) + 2] = shapeTriangles[v][j + 2];
                    GameState.edgeData[(triangleIndex << 2) + 3] = shapeTriangles[v][j + 3];
                    triangleIndex++;
                }
                for (int w = 1; w < shapePoints[v].length; w++) {
                    GameState.edgeStart[pointBase + w] = GameState.edgeStart[pointBase] + shapePoints[v][w];
                }
                pointBase += shapePoints[v].length - 1;
            }
        }
        // One segment actor is made per block part, in the runs recorded by each block's t[30].
        GameState.segments = new Actor[segmentCount];
        for (int w2 = 0; w2 < segmentCount; w2++) {
            GameState.segments[w2] = new Actor(3, 5, 1);
        }
        // There are ten unit slots, each owning four consecutive fxSlots. data[7] = slot * 4 is
        // the slot's first fx slot, and each fx slot's data[0] = index / 4 names its owner, so
        // slot 3 owns fx 12 to 15.
        GameState.unitSlots = new Actor[10];
        for (int i14 = 0; i14 < GameState.unitSlots.length; i14++) {
            GameState.unitSlots[i14] = new Actor(1, 15, 2);
            GameState.unitSlots[i14].data[0] = i14;
            GameState.unitSlots[i14].data[7] = i14 << 2;
        }
        GameState.fxSlots = new Actor[40];
        for (int i15 = 0; i15 < GameState.fxSlots.length; i15++) {
            GameState.fxSlots[i15] = new Actor(2, 4, 1);
            GameState.fxSlots[i15].data[0] = i15 / 4;
        }
        // The queue size comes from the header. drawList holds up to 40 actors, sorted each frame
        // by sortInsert.
        GameState.queue = new int[GameState.queueSize];
        GameState.drawList = new Actor[40];
        GameState.pickups2 = new Actor[pickupCount];
        for (int i16 = 0; i16 < GameState.pickups2.length; i16++) {
            GameState.pickups2[i16] = new Actor(4, 20, 1);
        }
        GameState.levers = new Actor[leverCount];
        for (int i17 = 0; i17 < GameState.levers.length; i17++) {
            GameState.levers[i17] = new Actor(5, 11, 1);
        }
        GameState.buttons = new Actor[buttonCount];
        for (int i18 = 0; i18 < GameState.buttons.length; i18++) {
            GameState.buttons[i18] = new Actor(6, 31, 1);
        }
        // flagsOut is the output of computeUnitFlags: [0..3] hold one entry per unit on a block
        // and [4] holds the summary bits.
        GameState.flagsOut = new int[5];
        System.gc();
        try { Thread.sleep(10); } catch (Exception e) {}
    }

    /**
     * Reads total groups. Each group is a count followed by that many quads of four signed shorts;
     * the first two values of each quad are converted to world units and the last two are kept as
     * read. pointindex[i] gets the first quad index of group i and pointindex[total] gets the
     * overall count, so group i spans pointindex[i] up to pointindex[i + 1]; counts 3 and 2 give
     * 0, 3, 5. Offsets always start at 0, and triangles must hold four ints per quad.
     */
    private static void readQuads(int total, int[] pointindex, int[] triangles) {
        int triangleCount = 0;
        for (int i = 0; i < total; i++) {
            pointindex[i] = triangleCount;
            int x = GameState.readInt();
            for (int j = 0; j < x; j++) {
                triangles[triangleCount << 2] = (GameState.readSignedShort() << 12) / 8;
                triangles[(triangleCount << 2) + 1] = (GameState.readSignedShort() << 12) / 8;
                triangles[(triangleCount << 2) + 2] = GameState.readSignedShort();
                triangles[(triangleCount << 2) + 3] = GameState.readSignedShort();
                triangleCount++;
            }
        }
        pointindex[total] = triangleCount;
    }

    /**
     * Computes one bounds box per zone from its sprite, its size value and its pixel position,
     * with y moved down by 31. It needs the zone arrays from loadLevel and the loaded
     * GameState.sprites.
     */
    static final void placeSprites() {
        GameState.spriteBounds = new int[GameState.spriteSize.length][4];
        int count = GameState.spriteSize.length;
        for (int i = 0; i < count; i++) {
            GameState.sprites[GameState.spriteIndex[i]].computeBounds(GameState.spriteBounds[i],
                GameState.spriteSize[i], GameState.spriteX[i], GameState.spriteY[i] + 31, 0);
        }
    }

    /**
     * Fills each actor's box in data[0..3] (minimum x and y, then maximum x and y) from sprite
     * data[7], value data[8] and position data[4..5]. For blocks, data[6] is set to the box bottom
     * minus y before the box is widened by the bounds for data[12], so that height comes from the
     * first box only. The second box is computed into the shared GameState.boundsOut array.
     */
    static final void updateActors() {
        int count = GameState.actors.length;
        for (int i = 0; i < count; i++) {
            Actor a = GameState.actors[i];
            GameState.sprites[a.data[7]].computeBounds(a.data, a.data[8], a.data[4], a.data[5], 0);
            if (i < GameState.staticActorCount) {
                a.data[6] = a.data[3] - a.data[5];
            }
            if (i < GameState.staticActorCount) {
                int[] child_bounds = GameState.boundsOut;
                GameState.sprites[a.data[7]].computeBounds(child_bounds, a.data[12], a.data[4], a.data[5], 0);
                a.data[0] = GameState.min(a.data[0], child_bounds[0]);
                a.data[1] = GameState.min(a.data[1], child_bounds[1]);
                a.data[2] = GameState.max(a.data[2], child_bounds[2]);
                a.data[3] = GameState.max(a.data[3], child_bounds[3]);
            }
        }
    }

    /**
     * Links each actor to at most three others, taken in index order, that isNear reports for the
     * key y + data[6] and the actor's data. Their indexes go in data[9..11]; unused slots stay -1.
     * This needs updateActors to have run first. propagateNeighbours follows these links while
     * drawing.
     */
    static final void linkNeighbours() {
        int numActors = GameState.actors.length;
        for (int i = 0; i < numActors; i++) {
            int links = 0;
            int[] a = GameState.actors[i].data;
            int d = GameState.actors[i].data[5] + GameState.actors[i].data[6];
            for (int j = 0; j < numActors; j++) {
                if (i != j) {
                    if (links == 3) break;
                    if (GameState.actors[j].isNear(d, a)) {
                        GameState.actors[i].data[9 + links] = j;
                        links++;
                    }
                }
            }
        }
    }

    /**
     * Buckets collision edges into a grid of 4096-unit cells, which is 8 pixels per cell, sized
     * from mapWidth and mapHeight. Each cell starts with four -1 slots and grows by two whenever
     * it is full. An edge goes into every cell its bounding box touches, clamped to the grid. Cell
     * (x, y) is stored at x * gridH + y.
     */
    static void buildSpatialGrid() {
        GameState.gridW     = (GameState.mapWidth  >> 12) + 1;
        GameState.gridH     = (GameState.mapHeight >> 12) + 1;
        GameState.gridCells = new int[GameState.gridW * GameState.gridH][4];
        for (int x = 0; x < GameState.gridW; x++) {
            for (int y = 0; y < GameState.gridH; y++) {
                for (int z = 0; z < 4; z++) {
                    GameState.gridCells[x * GameState.gridH + y][z] = -1;
                }
            }
        }

        // Each edge runs from quad j to the next quad of its group, and the last quad of a group
        // wraps back to the group's first; i tracks the current group. With groups starting at 0,
        // 3 and 5, quads 0 and 1 link to 1 and 2, quad 2 links back to 0, quad 3 links to 4, and
        // quad 4 links back to 3.
        int count = GameState.edgeData.length >> 2;
        int i = 0;
        for (int j = 0; j < count; j++) {
            int index = j + 1;
            if (index == GameState.edgeStart[i + 1]) {
                index = GameState.edgeStart[i];
                i++;
            }
            int ex = GameState.edgeData[j << 2];
            int ey = GameState.edgeData[(j << 2) + 1];
            int fx = GameState.edgeData[index << 2];
            int fy = GameState.edgeData[(index << 2) + 1];
            // The cell range of the edge's box comes from shifting each end down 12 bits, then
            // clamping to the grid.
            int j2 = ex < fx ? ex >> 12 : fx >> 12;
            int j3 = ex < fx ? fx >> 12 : ex >> 12;
            int j4 = ey < fy ? ey >> 12 : fy >> 12;
            int j5 = ey < fy ? fy >> 12 : ey >> 12;
            int k = GameState.max(0, j2);
            int l = GameState.min(GameState.gridW - 1, j3);
            int k2 = GameState.max(0, j4);
            int l2 = GameState.min(GameState.gridH - 1, j5);
            for (int i2 = k; i2 <= l; i2++) {
                for (int j6 = k2; j6 <= l2; j6++) {
                    int z2 = 0;
                    int l3 = GameState.gridCells[i2 * GameState.gridH + j6].length;
                    // Finds the first free slot; -1 marks a free slot, and slots fill from the
                    // front.
                    while (z2 < l3 && GameState.gridCells[i2 * GameState.gridH + j6][z2] != -1) {
                        z2++;
                    }
                    // A full cell is replaced by a copy two slots longer, with the new slots set
                    // to -1.
                    if (z2 >= l3) {
                        int[] newarray = GameState.gridCells[i2 * GameState.gridH + j6];
                        GameState.gridCells[i2 * GameState.gridH + j6] = new int[l3 + 2];
                        System.arraycopy(
                            newarray, 0, GameState.gridCells[i2 * GameState.gridH + j6], 0, l3);
                        for (int k3 = l3; k3 < l3 + 2; k3++) {
                            GameState.gridCells[i2 * GameState.gridH + j6][k3] = -1;
                        }
                    }
                    // Packs the edge with the start quad in the low 8 bits and the end quad above
                    // them.
                    GameState.gridCells[i2 * GameState.gridH + j6][z2] = j | (index << 8);
                }
            }
        }
        System.gc();
        try { Thread.sleep(10); } catch (Exception e) {}
    }

    /**
     * Reads the monster type table at start. Only types whose index appears in unitRegions are
     * stored; the rest are skipped using the same layout and their rows stay null. A stored type
     * is 27 ints: [0] and [1] text indexes, [2] part count (also the cost in remainingCost),
     * [3..6] part sprites with frames at [7..10], [11..13] speeds, [14], [15] a spawn mask, [16] a
     * flagMask test, and ten signed shorts at [17..26]. monsterSpawns and monsterBlocks are the
     * lists that findDirection reads.
     */
    static final void loadMonsterTypes(int start) {
        GameState.seek(start);

        GameState.monsterTypes  = new int[GameState.readInt()][];
        GameState.monsterSpawns = new int[GameState.monsterTypes.length][];
        GameState.monsterBlocks = new int[GameState.monsterTypes.length][];
        for (int i = 0; i < GameState.monsterTypes.length; i++) {
            boolean exists = false;
            for (int j = 0; j < GameState.unitCount; j++) {
                if (GameState.unitRegions[j] == i) exists = true;
            }
            if (exists) {
                int[] t = new int[27];
                t[0] = GameState.readShort();
                t[1] = GameState.readSignedShort();
                t[2] = GameState.readInt();
                // t[2] must not exceed 4. Only sprite types 19, 20 and 21 keep their frame, and 19
                // is stored as 20: (19, 2) becomes (20, 2) and (5, 3) becomes (5, 0).
                for (int j2 = 0; j2 < t[2]; j2++) {
                    int type  = GameState.readInt();
                    int frame = GameState.readInt();
                    if ((20 == type) || (19 == type) || (21 == type)) {
                        if (19 == type) type = 20;
                    } else {
                        frame = 0;
                    }
                    t[3 + j2] = type;
                    t[7 + j2] = frame;
                    GameState.registerUnit(type, frame, false);
                    if (22 == type) GameState.registerUnit(22, -1, true);
                    if (23 == type) GameState.registerUnit(23, -1, true);
                }
                // Same scaling as the header speeds, including the extra 4 units from world 3 on.
                t[11] = 4096
                        * (1000 * GameState.readInt() + (GameState.worldIndex > 2 ? 4000 : 0)) / 1000;
                t[12] = 4096
                        * (1000 * GameState.readInt() + (GameState.worldIndex > 2 ? 4000 : 0)) / 1000;
                t[13] = 4096
                        * (1000 * GameState.readInt() + (GameState.worldIndex > 2 ? 4000 : 0)) / 1000;
                t[14] = GameState.readInt();
                t[15] = GameState.readShort();
                t[16] = GameState.readShort();
                GameState.monsterTypes[i] = t;
                int[] monstersSpawn = new int[GameState.readInt()];
                for (int k = 0; k < monstersSpawn.length; k++) {
                    monstersSpawn[k] = GameState.readInt();
                }
                GameState.monsterSpawns[i] = monstersSpawn;
                int[] monstersBlock = new int[GameState.readInt()];
                for (int k2 = 0; k2 < monstersBlock.length; k2++) {
                    monstersBlock[k2] = GameState.readInt();
                }
                GameState.monsterBlocks[i] = monstersBlock;
                for (int k3 = 0; k3 < 10; k3++) {
                    GameState.monsterTypes[i][17 + k3] = GameState.readSignedShort();
                }
            } else {
                // The skip sizes follow the stored layout: 4 for the two text shorts, two per part
                // for its type and frame, 8 for the speeds and the two shorts, the spawn and block
                // lists at their stored lengths, and 20 for the ten shorts.
                GameState.skip(4);
                GameState.skip(GameState.readInt() << 1);
                GameState.skip(8);
                GameState.skip(GameState.readInt());
                GameState.skip(GameState.readInt());
                GameState.skip(20);
            }
        }

    }

    /**
     * Reads from the fixed byte offset 56. First comes the start sprite index, which resetLevel
     * assigns to pickups, levers and block segments. Then comes a count of 11-int item records:
     * each record's first two ints go to [8] and [9], the next eight to [0..7], and the last to
     * [10].
     */
    static final void loadItemTypes(int start) {
        GameState.seek(56);

        int i = GameState.readInt();
        GameState.startSprite = i;
        GameState.registerUnit(i, -1, true);

        GameState.itemTypes = new int[GameState.readInt()][];

        int k3 = 0;
        while (k3 < GameState.itemTypes.length) {
            int[] t = new int[11];

            t[8] = GameState.readInt();
            t[9] = GameState.readInt();

            t[0] = GameState.readInt();
            t[1] = GameState.readInt();
            t[2] = GameState.readInt();
            t[3] = GameState.readInt();
            t[4] = GameState.readInt();
            t[5] = GameState.readInt();
            t[6] = GameState.readInt();
            t[7] = GameState.readInt();
            t[10] = GameState.readInt();

            GameState.itemTypes[k3] = t;
            k3++;
        }
    }

    /**
     * Returns the loaded level to its starting state: player at a spawn point, camera, the fx and
     * unit pools, queue, pickups, levers, buttons, gates, blocks and segments, bonus, score and
     * bosses. It needs loadLevel, loadItemTypes and the sprites to be in place. It ends with
     * updateBounds, so every part gets a screen position for the new scroll.
     */
    static final void resetLevel() {
        Sprite.resetPalette();

        int i1 = 0;
        // Spawn startSlot is used only when hasStart is set; otherwise spawn 0 is used.
        if (GameState.hasStart) i1 = GameState.startSlot;

        GameState.scrollX = 0;
        GameState.scrollY = 0;
        GameState.scrollPixelX = 0;
        GameState.scrollPixelY = 0;
        GameState.player.x = GameState.spawnX[i1];
        GameState.player.y = GameState.spawnY[i1];
        GameState.player.state = 0;
        Actor.moveSpeed = 24576;
        Actor.accel = GameState.randRange(8192, 32768);
        Actor.shieldTime = 0;
        Actor.stunTime = 0;
        Actor.jumping = false;
        // The spawn direction maps to a unit vector of 4096: 0 faces -x, 1 faces +x, 2 faces -y,
        // and any other value faces +y.
        switch (GameState.spawnDir[i1]) {
            case 0:
                Actor.dirX = -4096;
                Actor.dirY = 0;
                break;
            case 1:
                Actor.dirX = 4096;
                Actor.dirY = 0;
                break;
            case 2:
                Actor.dirX = 0;
                Actor.dirY = -4096;
                break;
            default:
                Actor.dirX = 0;
                Actor.dirY = 4096;
                break;
        }
        Actor.resetInput();
        Actor.lives    = 0;
        Actor.selectedCommand    = -1;
        Actor.moveMode    = 0;
        GameState.player.data[8]   = 0;
        Actor.pushCount   = 0;
        Actor.command     = -1;
        Actor.targetIndex = -1;
        updateCurrentRegion();
        // 45056 world units is 88 pixels, half the 176-pixel width the clips use, so the player
        // starts centred before scrollCamera clamps to the region. updateCurrentRegion must run
        // first, because scrollCamera reads currentRegion.
        GameState.scrollX = GameState.player.x - 45056;
        GameState.scrollY = 0;
        GameState.scrollPixelX = GameState.scrollX << 3 >> 12;
        GameState.scrollPixelY = GameState.scrollY << 3 >> 12;
        scrollCamera();
        GameState.player.setState(0);
        // Hides all 40 fx parts and puts all 10 unit slots back in state 0, which is the state
        // tryAddUnit looks for.
        for (int i2 = 0; i2 < 40; i2++) {
            GameState.fxSlots[i2].data[1] = -1;
            GameState.fxSlots[i2].parts[0].enabled = false;
            GameState.fxSlots[i2].parts[0].hidden = true;
        }
        for (int i3 = 0; i3 < 10; i3++) {
            GameState.unitSlots[i3].data[4] = -1;
            GameState.unitSlots[i3].data[6] = 0;
            GameState.unitSlots[i3].parts[0].sprite = GameState.sprites[60];
            GameState.unitSlots[i3].parts[1].sprite = GameState.sprites[60];
            GameState.unitSlots[i3].state = 0;
        }
        // An empty queue is all -1; the queue helpers count entries up to the first -1.
        for (int i4 = 0; i4 < GameState.queue.length; i4++) {
            GameState.queue[i4] = -1;
        }
        GameState.pendingIndex = -1;
        for (int i5 = 0; i5 < GameState.pickups2.length; i5++) {
            GameState.pickups2[i5].parts[0].sprite = GameState.sprites[GameState.startSprite];
            // Pickup i plays animation i of the start sprite, and lever i plays animation 3 + i.
            GameState.pickups2[i5].parts[0].play(0 + i5, -1, -1);
            GameState.pickups2[i5].parts[0].enabled = false;
            for (int i6 = 0; i6 < 10; i6++) {
                GameState.pickups2[i5].data[10 + i6] = -1;
                GameState.pickups2[i5].data[0 + i6] = 0;
            }
        }
        for (int i7 = 0; i7 < GameState.levers.length; i7++) {
            GameState.levers[i7].parts[0].sprite = GameState.sprites[GameState.startSprite];
            GameState.levers[i7].parts[0].play(3 + i7, -1, -1);
            GameState.levers[i7].parts[0].enabled = false;
            GameState.levers[i7].reset();
        }
        for (int i8 = 0; i8 < GameState.buttons.length; i8++) {
            GameState.buttons[i8].state = 0;
            GameState.buttons[i8].parts[0].sprite = GameState.sprites[26];
            GameState.buttons[i8].parts[0].variant = 0;
            GameState.buttons[i8].parts[0].play(0, -1, -1);
            GameState.buttons[i8].parts[0].enabled = true;
            GameState.buttons[i8].data[2] = 0;
            GameState.buttons[i8].data[3] = 0;
            for (int i9 = 0; i9 < 9; i9++) {
                GameState.buttons[i8].data[4 + i9] = -1;
                GameState.buttons[i8].data[13 + i9] = 0;
                GameState.buttons[i8].data[22 + i9] = 0;
            }
            // Each button's links [4..12] are reset to -1 and [13..30] to 0, and data[1] gets a
            // fresh value from randRange(40960, 81920).
            GameState.buttons[i8].data[1] = GameState.randRange(40960, 81920);
        }
        for (int i10 = 0; i10 < GameState.gates.length; i10++) {
            GameState.gates[i10].parts[0].sprite = GameState.sprites[GameState.gates[i10].data[4]];
            GameState.gates[i10].parts[0].play(
                GameState.gates[i10].data[3], GameState.gates[i10].data[5], -1);
        }
        // Blocks clear their unit list ([17..20] to -1 and count [31] to 0) and their part states.
        // Each part's code c sets two things: 1 or 3 flips the segment, and 2 or 3 sets its
        // data[0], so c = 3 does both. Segment data[2] and data[3] point back to the entry and the
        // part.
        for (int i11 = 0; i11 < GameState.entryType.length; i11++) {
            if (GameState.entryType[i11] == 0) {
                int[] t = GameState.entryData[i11];
                int i12 = t[0];
                int i13 = t[30];
                for (int i14 = 0; i14 < 4; i14++) {
                    t[17 + i14] = -1;
                }
                t[31] = 0;
                for (int i15 = 0; i15 < i12; i15++) {
                    GameState.segments[i13 + i15].data[1] = 0;
                    GameState.segments[i13 + i15].parts[0].sprite = GameState.sprites[GameState.startSprite];
                    GameState.segments[i13 + i15].parts[0].enabled = false;
                    int c = t[9 + i15];
                    if ((c == 1) || (c == 3)) {
                        GameState.segments[i13 + i15].parts[0].flip = 1;
                    } else {
                        GameState.segments[i13 + i15].parts[0].flip = 0;
                    }
                    if ((c == 2) || (c == 3)) {
                        GameState.segments[i13 + i15].data[0] = 1;
                    } else {
                        GameState.segments[i13 + i15].data[0] = 0;
                    }
                    GameState.segments[i13 + i15].data[2] = i11;
                    GameState.segments[i13 + i15].data[3] = i15;
                    t[21 + i15] = 0;
                }
            } else if (GameState.entryType[i11] == 2) {
                // A button takes field 0 of the entry it refers to; loadLevel already remapped
                // that reference to the packed index.
                GameState.buttons[GameState.entryData[i11][0]].data[0] = GameState.entryData[GameState.entryData[i11][1]][0];
            }
        }
        GameState.bonusLevel = 0;
        // bonusLevel is the table value for the current world and stage, or 0 when stageIndex is
        // negative.
        if (GameState.stageIndex >= 0)
            GameState.bonusLevel = GameState.bonusTable[GameState.worldIndex][GameState.stageIndex];
        GameState.score = 0;
        GameState.cameraHeight = 12288;
        // This runs after the block unit lists are cleared, so maxRemaining becomes the largest
        // block part count: blocks of 2 and 4 parts give 4.
        updateMaxPending();
        for (int i16 = 0; i16 < GameState.pickups2.length; i16++) {
            GameState.pickups2[i16].spawn();
        }
        for (int i17 = 0; i17 < GameState.levers.length; i17++) {
            GameState.levers[i17].activate();
        }

        GameState.player.initParts();
        GameState.lastHitUnit = -1;
        // Restores unitCount to the full region list and clears every seen mark.
        GameState.unitCount = GameState.unitRegions.length;
        for (int i18 = 0; i18 < GameState.unitCount; i18++) {
            GameState.unitSeen[i18] = false;
        }
        if (GameState.bossA != null) {
            GameState.bossA.parts[0].sprite = GameState.sprites[GameState.bossA.data[1]];
            GameState.bossA.parts[0].play(GameState.bossA.data[2], -1, -1);
            GameState.bossA.parts[0].enabled = true;
            GameState.bossA.parts[0].x = 0;
            GameState.bossA.parts[0].y = 0;
            // bossA's second part hangs from its first at x 0 and at the top of the first part's
            // bounds.
            int[] bounds = GameState.bossA.parts[0].bounds();

            GameState.bossA.parts[1].enabled = true;
            GameState.bossA.parts[1].hidden = true;
            GameState.bossA.parts[1].sprite = GameState.sprites[60];
            GameState.bossA.parts[1].parent = GameState.bossA.parts[0];
            GameState.bossA.parts[1].x = 0;
            GameState.bossA.parts[1].y = bounds[1];
            GameState.bossA.data[0] = 24576;
            GameState.bossA.state = 0;
        }
        if (GameState.bossB != null) {
            GameState.bossB.parts[0].sprite = GameState.sprites[GameState.bossB.data[0]];
            GameState.bossB.resetPose();
            GameState.bossB.parts[0].x = 0;
            GameState.bossB.parts[0].y = 0;

            GameState.bossB.parts[1].enabled = false;
            GameState.bossB.parts[1].sprite = GameState.sprites[28];
            GameState.bossB.parts[1].play(25, -1, -1);
        }
        updateBounds();
        GameState.queueHead = 0;
        GameState.bannerTarget = GameState.displayScore;
        // An active event has only its type, step and timer reset.
        if (GameState.eventActive) {
            GameState.eventType = 0;
            GameState.eventStep = 0;
            GameState.eventTimer = 0;
        }
        if (GameState.companion != null) {
            GameState.companion.parts[0].enabled = false;
            // A companion with a positive data[1] starts in state 1 with data[0] copied from
            // data[1]; otherwise it starts in state 0.
            if (GameState.companion.data[1] > 0) {
                GameState.companion.data[0] = GameState.companion.data[1];
                GameState.companion.state = 1;
            } else {
                GameState.companion.state = 0;
            }
        }
    }

    /**
     * Moves every placed part to screen coordinates by subtracting the pixel scroll from its
     * stored pixel position. Levers, buttons and pickups use entryPos; block segments use their
     * block's part positions; queued units go through layoutQueuedSprites; gates use data[0..1];
     * bosses use their entry's position. scrollCamera calls this whenever the scroll changes.
     */
    private static void updateBounds() {
        for (int i1 = 0; i1 < GameState.entryType.length; i1++) {
            if (GameState.entryType[i1] == 3) {
                GameState.levers[GameState.entryData[i1][0]].parts[0].x = GameState.entryPos[i1][0] - GameState.scrollPixelX;
                GameState.levers[GameState.entryData[i1][0]].parts[0].y = GameState.entryPos[i1][1] - GameState.scrollPixelY;
            } else if (GameState.entryType[i1] == 2) {
                GameState.buttons[GameState.entryData[i1][0]].parts[0].x = GameState.entryPos[i1][0] - GameState.scrollPixelX;
                GameState.buttons[GameState.entryData[i1][0]].parts[0].y = GameState.entryPos[i1][1] - GameState.scrollPixelY;
            } else if (GameState.entryType[i1] == 1) {
                GameState.pickups2[GameState.entryData[i1][0]].parts[0].x = GameState.entryPos[i1][0] - GameState.scrollPixelX;
                GameState.pickups2[GameState.entryData[i1][0]].parts[0].y = GameState.entryPos[i1][1] - GameState.scrollPixelY;
            } else if (GameState.entryType[i1] == 0) {
                int[] t = GameState.entryData[i1];
                int p = t[0];
                int k = t[30];
                for (int l = 0; l < p; l++) {
                    GameState.segments[k + l].parts[0].x = t[1 + l] - GameState.scrollPixelX;
                    GameState.segments[k + l].parts[0].y = t[5 + l] - GameState.scrollPixelY;
                }
            }
        }
        layoutQueuedSprites();
        for (int k1 = 0; k1 < GameState.gates.length; k1++) {
            GameState.gates[k1].parts[0].x = GameState.gates[k1].data[0] - GameState.scrollPixelX;
            GameState.gates[k1].parts[0].y = GameState.gates[k1].data[1] - GameState.scrollPixelY;
        }
        if (GameState.bossA != null) {
            GameState.bossA.parts[0].x = GameState.entryPos[GameState.bossA.data[6]][0] - GameState.scrollPixelX;
            GameState.bossA.parts[0].y = GameState.entryPos[GameState.bossA.data[6]][1] - GameState.scrollPixelY;
        }
        if (GameState.bossB != null) {
            GameState.bossB.parts[0].x = GameState.entryPos[GameState.bossB.data[3]][0] - GameState.scrollPixelX;
            GameState.bossB.parts[0].y = GameState.entryPos[GameState.bossB.data[3]][1] - GameState.scrollPixelY;
            GameState.bossB.parts[1].x = GameState.bossB.data[5] - GameState.scrollPixelX;
            GameState.bossB.parts[1].y = GameState.bossB.data[6] - GameState.scrollPixelY;
        }
    }

    /**
     * Returns 1 if unit_type is on unit_index's spawn list, -1 if it is on its block list, and 0
     * otherwise. The spawn list is checked first, so a type on both lists gives 1. The row for
     * unit_index must have been loaded.
     */
    private static int findDirection(int unit_index, int unit_type) {
        int[] spawns = GameState.monsterSpawns[unit_index];
        for (int k = 0, k2 = spawns.length; k < k2; k++) {
            if (spawns[k] == unit_type) return 1;
        }
        int[] blocks = GameState.monsterBlocks[unit_index];
        for (int k2 = 0, k22 = blocks.length; k2 < k22; k2++) {
            if (blocks[k2] == unit_type) return -1;
        }
        return 0;
    }

    /**
     * Returns the first packed entry index at or after pos that has the given type, or -1.
     * Starting from -1 and passing k + 1 each time, as the loops here do, visits every such entry
     * once, in order.
     */
    static final int findNextOfType(int type, int pos) {
        for (int k = pos, k2 = GameState.entryRect.length; k < k2; k++) {
            if (GameState.entryType[k] == type) return k;
        }
        return -1;
    }

    /**
     * Counts queued units up to the first -1. Then, for each type-4 entry, it places every queued
     * unit except the pending one on a line from that entry's position. Unit k sits (count - k -
     * 1) steps of (data[0], data[1]) away, so 3 units with a step of 12 land at +24, +12 and +0
     * pixels. Each unit's world position is set back from its screen spot, undoing the scroll and
     * the 31 offset. With several type-4 entries, the last one decides.
     */
    static final void layoutQueuedSprites() {
        int count = 0;
        for (int i = 0; (i < GameState.queue.length) && (GameState.queue[i] >= 0); i++) {
            count++;
        }
        int bi = -1;
        while ((bi = findNextOfType(4, bi + 1)) != -1) {
            int bx = GameState.entryPos[bi][0];
            int by = GameState.entryPos[bi][1];
            int spx = GameState.entryData[bi][0];
            int spy = GameState.entryData[bi][1];
            for (int k = 0; k < count; k++) {
                if (k != GameState.pendingIndex) {
                    int i3 = GameState.queue[k];
                    int i4 = GameState.unitSlots[i3].data[7];
                    ActorPart part = GameState.fxSlots[i4].parts[0];
                    part.x = bx + spx * (count - k - 1) - GameState.scrollPixelX;
                    part.y = by + spy * (count - k - 1) - GameState.scrollPixelY;
                    GameState.unitSlots[i3].x = ((part.x + GameState.scrollPixelX) << 12) / 8;
                    GameState.unitSlots[i3].y = ((part.y + GameState.scrollPixelY - 31) << 12) / 8;
                    GameState.unitSlots[i3].data[9] = 4096;
                    GameState.unitSlots[i3].data[10] = 0;
                    GameState.unitSlots[i3].data[11] = 0;
                }
            }
        }
    }

    /**
     * Appends a unit of monster type param to the queue. It returns false when the queue has no -1
     * slot or no unit slot is in state 0. Otherwise it resets the first free slot and its four fx
     * parts from the type, enters state 1, stores the slot id at the first free queue position and
     * lays the queue out again. flag is stored in data[8] as 1 or 0.
     */
    static final boolean tryAddUnit(int param, boolean flag) {
        int i = 0;
        while ((i < GameState.queue.length) &&
               (GameState.queue[i] >= 0)) {
            i++;
        }
        if (i >= GameState.queue.length) return false;
        int slot = -1;
        for (int k = 0; k < 10; k++) {
            if (GameState.unitSlots[k].state == 0) {
                slot = k;
                break;
            }
        }
        if (slot >= 0) {
            GameState.unitSlots[slot].data[3] = param;
            GameState.unitSlots[slot].data[5] = 8;
            GameState.unitSlots[slot].data[1] = GameState.monsterTypes[param][11];
            GameState.unitSlots[slot].data[4] = -1;
            GameState.unitSlots[slot].data[6] = 0;
            GameState.unitSlots[slot].data[8] = flag ? 1 : 0;
            GameState.unitSlots[slot].data[9] = 4096;
            GameState.unitSlots[slot].data[10] = 0;
            GameState.unitSlots[slot].data[11] = 0;
            GameState.unitSlots[slot].data[12] = 0;
            GameState.unitSlots[slot].data[13] = 0;
            GameState.unitSlots[slot].data[14] = -1;
            GameState.unitSlots[slot].parts[0].hidden = true;
            GameState.unitSlots[slot].parts[0].enabled = false;
            GameState.unitSlots[slot].parts[1].hidden = true;
            GameState.unitSlots[slot].parts[1].enabled = false;

            // Parts beyond the type's part count get no sprite. The type row is normalised in
            // place, as loadMonsterTypes does: only sprites 19 to 21 keep their frame, and 19
            // becomes 20.
            int n = GameState.monsterTypes[param][2];
            for (int i4 = 0; i4 < 4; i4++) {
                GameState.fxSlots[GameState.unitSlots[slot].data[7] + i4].data[2] = 0;
                GameState.fxSlots[GameState.unitSlots[slot].data[7] + i4].data[1] = -1;
                if (i4 < n) {
                    if ((19 != GameState.monsterTypes[param][3 + i4]) && (20 != GameState.monsterTypes[param][3 + i4]) && (21 != GameState.monsterTypes[param][3 + i4])) {
                        GameState.monsterTypes[param][7 + i4] = 0;
                    }
                    if (19 == GameState.monsterTypes[param][3 + i4]) {
                        GameState.monsterTypes[param][3 + i4] = 20;
                    }
                    GameState.fxSlots[GameState.unitSlots[slot].data[7] + i4].parts[0].sprite = GameState.sprites[GameState.monsterTypes[param][3 + i4]];
                    GameState.fxSlots[GameState.unitSlots[slot].data[7] + i4].parts[0].variant = GameState.monsterTypes[param][7 + i4];
                } else {
                    GameState.fxSlots[GameState.unitSlots[slot].data[7] + i4].parts[0].sprite = null;
                }
                GameState.fxSlots[GameState.unitSlots[slot].data[7] + i4].parts[0].flip = 0;
                GameState.fxSlots[GameState.unitSlots[slot].data[7] + i4].parts[0].enabled = false;
                GameState.fxSlots[GameState.unitSlots[slot].data[7] + i4].parts[0].hidden = true;
                GameState.fxSlots[GameState.unitSlots[slot].data[7] + i4].parts[0].parent = null;
            }

            GameState.unitSlots[slot].enterState(1);
        }
        if (slot < 0) return false;
        GameState.queue[i] = slot;
        layoutQueuedSprites();
        // The head may not rest on the pending unit, so it is moved past it.
        if (GameState.queueHead == GameState.pendingIndex) advanceQueueIndex();
        return true;
    }

    /**
     * Removes the queue entry at index by shifting later entries down one place and writing -1 at
     * the end. A pendingIndex after the removed entry moves down with its unit.
     */
    static final void removeQueuedAt(int index) {
        for (int k = index; k < GameState.queue.length - 1; k++) {
            GameState.queue[k] = GameState.queue[k + 1];
        }
        GameState.queue[GameState.queue.length - 1] = -1;
        if (GameState.pendingIndex > index) GameState.pendingIndex--;
        layoutQueuedSprites();
        // Steps back one place, and advances only if that falls below 0 or on an empty slot.
        // Example: head 2, remove 2: the head becomes 1, the unit before the removed one.
        GameState.queueHead--;
        if ((GameState.queueHead < 0) || (GameState.queue[GameState.queueHead] < 0)) advanceQueueIndex();
    }

    static final boolean hasSelection() {
        if (GameState.pendingIndex >= 0) return true;
        return false;
    }

    /**
     * Compares the pending unit's part count with block i's remaining capacity. pendingIndex must
     * be valid, so call hasSelection first. A 4-part block holding a cost-3 unit has 1 left, so a
     * cost-2 unit gives false and a cost-1 unit gives true.
     */
    static final boolean hasEnoughSupply(int i) {
        int ui = GameState.queue[GameState.pendingIndex];
        int ut = GameState.unitSlots[ui].data[3];
        if (GameState.monsterTypes[ut][2] > remainingCost(i)) return false;
        return true;
    }

    /**
     * The maximum starts at 0, so negative remainders and a level without blocks both leave 0.
     */
    static final void updateMaxPending() {
        GameState.maxRemaining = 0;
        int bi = -1;
        while ((bi = findNextOfType(0, bi + 1)) != -1) {
            int remaining = remainingCost(bi);
            if (remaining > GameState.maxRemaining) GameState.maxRemaining = remaining;
        }
    }

    /**
     * Rates placing unit_type on block bi, writing into flagsOut. For each unit already on the
     * block, flagsOut[j] gets 1 when that unit's block list holds unit_type and 2 when its spawn
     * list does. flagsOut[4] gets 1 or 2 from the sign of the sum of direction times cost over
     * those units; 8 or 4 from the sign of the block's spawn values whose masks meet the type's
     * [15]; and 16 when any part state is 1. Entries j at or beyond the unit count keep their
     * earlier values.
     */
    static final void computeUnitFlags(int unit_type, int bi) {
        int nf = GameState.entryData[bi][31];

        boolean gray = false;
        int bmask = GameState.monsterTypes[unit_type][15];

        int total = GameState.entryData[bi][0];
        int group = 0;
        int left = 0;
        for (int j = 0; j < nf; j++) {
            int ui = GameState.entryData[bi][17 + j];
            int type_other = GameState.unitSlots[ui].data[3];

            // For example, if the candidate's spawn list holds the type of a cost-2 unit on the
            // block, group gains 1 * 2; a cost-3 unit on its block list would subtract 3.
            group += findDirection(unit_type, type_other) * GameState.monsterTypes[type_other][2];

            int safe = findDirection(type_other, unit_type) * nf;
            GameState.flagsOut[j] = 0;
            if (safe < 0)
                GameState.flagsOut[j] = GameState.flagsOut[j]
                        | 1;
            else if (safe > 0)
                GameState.flagsOut[j] = GameState.flagsOut[j]
                        | 0x2;
        }
        GameState.flagsOut[4] = 0;
        if (group < 0) {
            GameState.flagsOut[4] = GameState.flagsOut[4] | 1;
        } else if (group > 0) {
            GameState.flagsOut[4] = GameState.flagsOut[4] | 2;
        }
        for (int j = 0; j < GameState.entryData[bi][32]; j++) {
            if ((bmask & GameState.entryData[bi][33 + j]) != 0) {
                left += GameState.entryData[bi][37 + j];
            }
        }
        if (left < 0) {
            GameState.flagsOut[4] = GameState.flagsOut[4] | 8;
        } else if (left > 0) {
            GameState.flagsOut[4] = GameState.flagsOut[4] | 4;
        }
        for (int j = 0; j < total; j++) {
            if (GameState.entryData[bi][21 + j] == 1) gray = true;
        }
        if (gray)
            GameState.flagsOut[4] =
                GameState.flagsOut[4] | 16;
    }

    /**
     * Returns the block's part count minus the part counts of the unit types on it: 4 parts
     * holding a unit of cost 3 leave 1.
     */
    private static int remainingCost(int bi) {
        int nf = GameState.entryData[bi][31];
        int rem = GameState.entryData[bi][0];
        for (int j = 0; j < nf; j++) {
            rem -= GameState.monsterTypes[
                        GameState.unitSlots[GameState.entryData[bi][17 + j]].data[3]][2];
        }
        return rem;
    }

    /**
     * Inserts a into drawList in ascending sortKey order, after any items with an equal key, by
     * shifting the tail right. A negative key leaves the actor out. drawCount must stay below
     * drawList's 40 slots.
     */
    static final void sortInsert(Actor a) {
        int key = a.sortKey();
        if (key < 0) return;
        int i = 0;
        while ((i < GameState.drawCount) && (GameState.drawList[i].sortKey() <= key)) i++;
        for (int k = GameState.drawCount; k > i; k--) {
            GameState.drawList[k] = GameState.drawList[k - 1];
        }
        GameState.drawList[i] = a;
        GameState.drawCount++;
    }

    /**
     * Draws one frame: the map, stage frames for type-6 entries, every visible actor in sortKey
     * order, the HUD strip, target and hint icons, floating texts and labels, popups, event hints
     * and the footer. Block actors enter drawList only through notifyActors, when an item already
     * being drawn is near them. That is why their state is cleared to 0 at the start of each
     * frame.
     */
    static final void drawScene() {
        // The scene area spans y 31 to 220 and x 0 to 176; the strip above y 31 is the HUD, drawn
        // later.
        GameState.setClip(GameState.screen, 0, 31, 176, 189);
        Graphics g = GameState.screen;
        GameState.setScroll(GameState.scrollPixelX, GameState.scrollPixelY);
        GameState.drawMap();
        GameState.setClip(g, 0, 31, 176, 189);
        int gi = -1;
        while ((gi = findNextOfType(6, gi + 1)) != -1) {
            int[] gd = GameState.entryData[gi];
            int stage = 0;
            int stageBonus = 0;
            if (GameState.stageIndex >= 0)
                stageBonus = GameState.bonusTable[GameState.worldIndex][GameState.stageIndex];
            // stage is 0 without a bonus level; otherwise it is bonusLevel * 2 / (stageBonus + 1)
            // + 1. With stageBonus 3 and bonusLevel 3 that gives 6 / 4 + 1 = 2, so frame gd[3] is
            // drawn. The result must stay at or below 3 to index gd.
            if (GameState.bonusLevel > 0) stage = (GameState.bonusLevel << 1) / (stageBonus + 1) + 1;
            int fr = gd[1 + stage];
            int gx = GameState.entryPos[gi][0];
            int gy = GameState.entryPos[gi][1];
            gx -= GameState.scrollPixelX;
            gy -= GameState.scrollPixelY;
            GameState.sprites[gd[0]].draw(GameState.screen, fr, gx, gy, 0);
        }
        for (int k2 = 0; k2 < GameState.actors.length; k2++) {
            GameState.actors[k2].state = 0;
        }

        GameState.drawCount = 0;
        // fxSlots with a negative key are left out by sortInsert.
        for (int i2 = 0, i22 = GameState.fxSlots.length; i2 < i22; i2++) {
            sortInsert(GameState.fxSlots[i2]);
        }
        for (int i3 = 0, i32 = GameState.unitSlots.length; i3 < i32; i3++) {
            // Units in state 2 pull in nearby block actors, which follow the drawY box of the
            // unit's first fx part.
            if (GameState.unitSlots[i3].state == 2) {
                notifyActors(GameState.fxSlots[GameState.unitSlots[i3].data[7]].sortKey(),
                             GameState.fxSlots[GameState.unitSlots[i3].data[7]].drawY(0));
            }
        }
        for (int i4 = 0, i42 = GameState.segments.length; i4 < i42; i4++) {
            sortInsert(GameState.segments[i4]);
        }
        for (int i5 = 0, i52 = GameState.buttons.length; i5 < i52; i5++) {
            sortInsert(GameState.buttons[i5]);
        }
        for (int i6 = 0, i62 = GameState.pickups2.length; i6 < i62; i6++) {
            sortInsert(GameState.pickups2[i6]);
        }
        for (int i7 = 0, i72 = GameState.levers.length; i7 < i72; i7++) {
            sortInsert(GameState.levers[i7]);
        }
        for (int i8 = 0, i82 = GameState.gates.length; i8 < i82; i8++) {
            sortInsert(GameState.gates[i8]);
            if (GameState.gates[i8].data[8] == 1) {
                notifyActors(GameState.gates[i8].sortKey(), GameState.gates[i8].drawY(0));
            } else {
                notifyActors(GameState.gates[i8].sortKey(),
                             GameState.gates[i8].parts[0].bounds());
            }
        }
        if (GameState.bossA != null) {
            sortInsert(GameState.bossA);
            notifyActors(GameState.bossA.sortKey(), GameState.bossA.drawY(0));
        }
        if (GameState.bossB != null) {
            sortInsert(GameState.bossB);
            if (GameState.bossB.data[7] == 1) {
                notifyActors(GameState.bossB.sortKey(), GameState.bossB.drawY(0));
            } else {
                notifyActors(GameState.bossB.sortKey(),
                             GameState.bossB.parts[0].bounds());
            }
        }
        sortInsert(GameState.player);
        notifyActors(GameState.player.sortKey(), GameState.player.drawY(0));
        if (GameState.companion != null) sortInsert(GameState.companion);
        if ((GameState.companion != null) && (GameState.companion.sortKey() != -1)) {
            notifyActors(GameState.companion.sortKey(),
                         GameState.companion.parts[0].bounds());
        }
        for (int are = 0; are < GameState.drawCount; are++) {
            Actor a = GameState.drawList[are];
            Graphics g2 = GameState.screen;
            switch (a.kind) {
                case 0:
                    Graphics me = g2;
                    Actor a2 = a;
                    // Frame 0 of sprites[71] is drawn under the actor first. In phase 3, parts 1
                    // and 2 are drawn behind part 0; otherwise they are drawn in front. drawShadow
                    // is applied over part 0 while shieldTime is positive.
                    int atx = a2.parts[0].screenX();
                    int aty = a2.parts[0].screenY();
                    GameState.sprites[71].draw(me, 0, atx, aty, 0);
                    if (Actor.phase == 3) {
                        if (a2.parts[1].enabled) a2.parts[1].draw(me);
                        if (a2.parts[2].enabled) a2.parts[2].draw(me);
                        a2.parts[0].draw(me);
                        if (Actor.shieldTime > 0) {
                            Actor.drawShadow(me, atx, aty, a2.parts[0].anim, a2.parts[0].animFrame);
                        }
                    } else {
                        a2.parts[0].draw(me);
                        if (Actor.shieldTime > 0) {
                            Actor.drawShadow(me, atx, aty, a2.parts[0].anim, a2.parts[0].animFrame);
                        }
                        if (a2.parts[1].enabled) a2.parts[1].draw(me);
                        if (a2.parts[2].enabled) a2.parts[2].draw(me);
                    }
                    // With command 0 and bit 16 of flagsOut[4] set, a marker is drawn at the top
                    // centre of the body and event 6 is raised.
                    if ((Actor.command == 0) && ((GameState.flagsOut[4] & 16) != 0)) {
                        int[] bs = a2.parts[0].bounds();
                        GameState.sprites[60].draw(me, 7, bs[0] + ((
                                                                       bs[2] - bs[0]) >> 1), bs[1], 0);
                        GameState.setEvent(6);
                    }
                    // When data[8] is 5, bossB's second part is borrowed: it is drawn at the top
                    // centre of this body and then put back at its old position. bossB must exist
                    // in that case.
                    if (a2.data[8] == 5) {
                        int[] bs = a2.parts[0].bounds();
                        int ox = GameState.bossB.parts[1].x;
                        int oy = GameState.bossB.parts[1].y;
                        GameState.bossB.parts[1].x = bs[0] + ((
                                                                 bs[2] - bs[0]) >> 1);
                        GameState.bossB.parts[1].y = bs[1];
                        GameState.bossB.parts[1].draw(me);
                        GameState.bossB.parts[1].x = ox;
                        GameState.bossB.parts[1].y = oy;
                    }
                    break;
                case 2:
                    Graphics me2 = g2;
                    Actor a3 = a;
                    // data[0] is read as an index into unitSlots; a negative value draws nothing.
                    int ui = a3.data[0];
                    boolean host = a3.data[3] == 1;
                    if (ui >= 0) {
                        int ust = GameState.unitSlots[ui].state;
                        int e_front = GameState.unitSlots[ui].data[4];
                        int[] bs = a3.parts[0].bounds();
                        // Unit states 4, 7 and 1 pick effect bases 0, 6 and 2. A unit whose top
                        // centre is past the right edge spawns base + 1, and one past the left
                        // edge spawns base. A top centre above y 0 or below y 205 is handled in
                        // world 0 only.
                        int e_type  = -1;
                        if (ust == 4) e_type = 0;
                        else if (ust == 7) e_type = 6;
                        else if (ust == 1) e_type = 2;
                        int ex = bs[0] + ((bs[2] - bs[0]) >> 1);
                        int ey = bs[1];
                        if (e_type >= 0) {
                            if (ex > 176)
                                GameState.spawnEffect(e_type + 1, a3.parts[0].screenX(), a3.parts[0].screenY());
                            else if (ex < 0)
                                GameState.spawnEffect(e_type, a3.parts[0].screenX(), a3.parts[0].screenY());
                            else if ((ey < 0) || (ey > 205)) {
                                if (GameState.worldIndex == 0) {
                                    int exscr = a3.parts[0].screenX();
                                    int eyscr = a3.parts[0].screenY();
                                    if (eyscr < 15) eyscr = 15;
                                    if (eyscr > 219) eyscr = 219;
                                    // The unit's screen spot, with y clamped to 15..219, is mapped
                                    // back to world units to find its region.
                                    int er = regionAt(((exscr + GameState.scrollPixelX) << 12) / 8,
                                                      ((eyscr + GameState.scrollPixelY - 31) << 12) / 8);
                                    if (er != GameState.currentRegion) {
                                        boolean e_type1 = (e_type == 8) || (e_type == 9);
                                        ActorPart grab = GameState.popups[10];
                                        ActorPart drop = GameState.popups[11];
                                        // When the unit is in another region and the grab popup
                                        // (popups[10]) is not showing, that popup points at the
                                        // first type-5 entry in the current region other than the
                                        // target. It plays animation 20 with y clamped to at least
                                        // 0 when the entry is above y 94; otherwise it plays 21
                                        // with y clamped to at most 189.
                                        if ((e_type1 && !drop.enabled) || (!e_type1 && !grab.enabled)) {
                                            int ei = -1;
                                            while ((ei = findNextOfType(5, ei + 1)) !=
                                                   -1) {
                                                if (Actor.targetIndex == ei) continue;
                                                if (regionOfObject(ei) == GameState.currentRegion) {
                                                    ActorPart act = null;
                                                    if (e_type1) {
                                                        grab.enabled = false;
                                                        act = drop;
                                                    } else {
                                                        act = grab;
                                                    }
                                                    act.enabled = true;
                                                    act.y = GameState.entryPos[ei][1] - GameState.scrollPixelY;
                                                    int pf = 0;
                                                    if (act.y < 94) {
                                                        pf = e_type1 ? 22 : 20;
                                                        act.y = GameState.max(act.y, 0);
                                                    } else {
                                                        pf = e_type1 ? 23 : 21;
                                                        act.y = GameState.min(act.y, 189);
                                                    }
                                                    if (act.anim != pf) {
                                                        act.play(pf, -1, -1);
                                                    }
                                                    act.x = GameState.entryPos[ei][0] - GameState.scrollPixelX;
                                                    break;
                                                }
                                            }
                                        }
                                    } else {
                                        // In the same region, popups[e_type] is shown at the
                                        // unit's screen spot unless it is already up.
                                        ActorPart pop = GameState.popups[e_type];
                                        if (!pop.enabled) {
                                            pop.enabled = true;
                                            pop.y = eyscr;
                                            pop.x = exscr;
                                        }
                                    }
                                }
                            }
                        }
                        // The body is drawn only when its box overlaps the 176-pixel screen width.
                        if ((bs[0] <= 176) && (bs[2] >= 0)) {
                            if (ust == 9) {
                                Sprite pat = GameState.sprites[25];
                                int es1 = a3.parts[0].animStep;
                                // The state 9 frame is min(3, data[5] / 3) minus the part's
                                // animStep, capped at 2, plus 3 for a host. data[5] 8 with step 1
                                // gives frame 1, or 4 for a host. Nothing is drawn when the value
                                // is below 0.
                                int ek = GameState.min(3, GameState.unitSlots[ui].data[5] / 3);
                                int ef = host ? 3 : 0;
                                if ((ek -= es1) > 2) ek = 2;
                                if (ek >= 0) pat.draw(me2, ef + ek, a3.parts[0].screenX(), a3.parts[0].screenY(), a3.parts[0].flip);
                            }
                            // e_front is drawn behind the body for host units and in front of it
                            // otherwise.
                            if (host && (e_front >= 0)) {
                                a3.drawPart(me2, e_front);
                            }
                            if ((ust == 1) || (ust == 2)) {
                                GameState.sprites[71].draw(me2, 0, a3.parts[0].screenX(),
                                                           a3.parts[0].screenY(), 0);
                            }
                            a3.parts[0].draw(me2);
                            if ((ust == 1) || (ust == 2)) {
                                // States 1 and 2 show the type's part count above the unit. The
                                // queue head in state 1, under command 10, also shows its name:
                                // text [1] when [16] meets flagMask, otherwise [0].
                                int cnt = GameState.monsterTypes[GameState.unitSlots[ui].data[3]][2];
                                int dw = GameState.fonts[0].bounds[2] + 8;
                                int cntx = a3.parts[0].screenX();
                                int cnty = a3.parts[0].screenY() - 5 - dw;
                                int rby = bs[1];
                                GameState.drawUnitCount(cntx, cnty + (dw >> 1) + 15, cnt);
                                if ((ust == 1) && (Actor.command == 10) &&
                                    (GameState.unitSlots[ui].data[0] == GameState.queue[GameState.queueHead])) {
                                    int[] first_type = GameState.monsterTypes[GameState.unitSlots[ui].data[3]];
                                    int tix = -1;
                                    if ((first_type[16] & GameState.flagMask) != 0)
                                        tix = first_type[1];
                                    if (tix == -1) tix = first_type[0];
                                    GameState.drawMessage(GameState.texts[tix], cntx, rby, true, false);
                                }
                            }
                            if (!host && (e_front >= 0)) {
                                a3.drawPart(me2, e_front);
                            }
                            // Part 1 of the unit slot takes precedence over part 0, and is placed
                            // at the body's top centre.
                            if (GameState.unitSlots[ui].parts[1].enabled) {
                                GameState.unitSlots[ui].parts[1].x = ex;
                                GameState.unitSlots[ui].parts[1].y = ey;
                                GameState.unitSlots[ui].parts[1].draw(me2);
                            } else if (GameState.unitSlots[ui].parts[0].enabled) {
                                GameState.unitSlots[ui].parts[0].x = ex;
                                GameState.unitSlots[ui].parts[0].y = ey;
                                GameState.unitSlots[ui].parts[0].draw(me2);
                            }
                        }
                    }
                    break;
                case 3:
                    Graphics me3 = g2;
                    Actor a4 = a;
                    a4.parts[0].draw(me3);
                    break;
                case 4:
                    Graphics me4 = g2;
                    Actor a5 = a;
                    int[] ebs = a5.parts[0].bounds();
                    // A box lying wholly past x 176, or ending before x 0, is replaced by an edge
                    // effect at the part's position.
                    if (ebs[0] > 176) {
                        GameState.spawnEffect(5,
                                              a5.parts[0].x, a5.parts[0].y);
                    } else if (ebs[2] < 0) {
                        GameState.spawnEffect(4,
                                              a5.parts[0].x, a5.parts[0].y);
                    } else a5.parts[0].draw(me4);
                    break;
                case 5:
                    Graphics me5 = g2;
                    Actor a6 = a;
                    a6.parts[0].draw(me5);
                    break;
                case 6:
                    Graphics me6 = g2;
                    Actor a7 = a;
                    a7.parts[0].draw(me6);
                    // A positive pendingCount is drawn as digits, placed using a third of the part
                    // box's width and height.
                    int lives = a7.pendingCount();
                    if (lives > 0) {
                        int[] vbs = a7.parts[0].bounds();
                        int vx = vbs[0] - ((vbs[2] - vbs[0]) / 3);
                        int vy = 31 + ((vbs[3] - vbs[1]) / 3) - GameState.scrollPixelY;
                        GameState.sprites[28].drawDigits(
                            me6, 24, lives, vx,
                            vy, 0);
                    }
                    break;
                case 7:
                    Graphics me7 = g2;
                    Actor a8 = a;
                    a8.draw(me7, GameState.scrollPixelX, GameState.scrollPixelY, false);
                    break;
                case 8:
                    Graphics me8 = g2;
                    Actor a9 = a;
                    a9.parts[0].draw(me8);
                    break;
                case 9:
                    Graphics me9 = g2;
                    Actor a10 = a;
                    ActorPart ap = a10.parts[0];
                    if (a10.data[8] == 1) {
                        GameState.sprites[71].draw(me9, 0, ap.screenX(),
                                                   ap.screenY(), 0);
                    }
                    ap.draw(me9);
                    break;
                case 10:
                    Graphics me10 = g2;
                    Actor a11 = a;
                    ActorPart ap2 = a11.parts[0];
                    GameState.sprites[71].draw(me10, 0, ap2.screenX(),
                                               ap2.screenY(), 0);
                    ap2.draw(me10);
                    ActorPart up = a11.parts[1];
                    if (!up.hidden) up.draw(me10);
                    break;
                case 11:
                    Graphics me11 = g2;
                    Actor a12 = a;
                    ActorPart ap3 = a12.parts[0];
                    if (a12.data[7] == 1) {
                        GameState.sprites[71].draw(me11, 0, ap3.screenX(),
                                                   ap3.screenY(), 0);
                    }
                    ap3.draw(me11);
                    // The second part is not drawn while targetIndex equals data[3].
                    if (a12.parts[1].enabled && (Actor.targetIndex != a12.data[3])) {
                        a12.parts[1].draw(me11);
                    }
                    break;
                default:
                    break;
            }
        }
        Sprite fnt2 = GameState.sprites[28];

        GameState.setClip(GameState.screen, 0, 0, 176, 31);
        // refreshHud forces all three HUD sections (bits 1, 2 and 8) to redraw; each section
        // clears its own bit once drawn.
        if (GameState.refreshHud) GameState.dirtyFlags = GameState.dirtyFlags | (8 | 2)
                    | 1;
        if ((GameState.dirtyFlags & 1) != 0) {
            GameState.clearRect(0, 0, 176, 31);
            GameState.fonts[2].left = 0;
            GameState.fonts[2].drawText(GameState.screen,
                                  GameState.texts[393],
                                  144, 1, 24);
            // Six empty bar cells at x 51, 63, ... 111, 72 pixels in all.
            for (int i10 = 0; i10 < 72; i10 += 12) {
                fnt2.drawFrame(GameState.screen, 7, 51 + i10, 6, 0);
            }
            GameState.dirtyFlags = GameState.dirtyFlags & (~1);
        }
        if ((GameState.dirtyFlags & 2) != 0) {
            // Each life shows as frame 3, and the remaining slots up to three show as frame 2.
            for (int i10 = 0; i10 < Actor.lives; i10++) {
                fnt2.drawFrame(GameState.screen, 3, 6 + (12 * i10), 6 + 0, 0);
            }
            for (int ari = Actor.lives; ari < 3; ari++) {
                fnt2.drawFrame(GameState.screen, 2, 6 + (12 * ari), 6 + 0, 0);
            }
            GameState.dirtyFlags = GameState.dirtyFlags & (~2);
        }
        // The power bar is player.data[9 + lives - 1] divided by barDivisor, scaled to 72 pixels.
        // Full cells are drawn up to the bar length and empty cells back from the end. The cell
        // crossing the length is then redrawn empty inside a clip that starts at the length. At 30
        // pixels, full cells go at 51, 63 and 75, empties at 111, 99 and 87, and 81..87 is
        // repainted empty.
        if (Actor.lives > 0) {
            int lb = 9 + Actor.lives - 1;
            int pwr = (GameState.player.data[lb] << 12) / GameState.barDivisor;
            int pwr2 = (pwr * 72) >> 12;
            for (int i10 = 0; i10 < pwr2; i10 += 12) {
                fnt2.drawFrame(GameState.screen, 6, 51 + i10, 6, 0);
            }
            int ari = 72;
            while (ari - 12 > pwr2) {
                ari -= 12;
                fnt2.drawFrame(GameState.screen, 7, 51 + ari, 6, 0);
            }
            GameState.setClip(GameState.screen, 51 + pwr2, 0, ari - pwr2, 220);
            fnt2.drawFrame(GameState.screen, 7, 51 + ari - 12, 6, 0);
            GameState.setClip(GameState.screen, 0, 0, 220, 220);
        }
        if ((GameState.dirtyFlags & 8) != 0) {
            // A negative score is drawn as its magnitude, with text 395 placed to its left.
            boolean n_negative = GameState.score < 0;
            Sprite fnt = GameState.fonts[2];
            GameState.clearRect(144, 1, 50, 17);
            GameState.clearRect(120, 1, 12, 17);
            fnt.left = 0;
            if (n_negative) {
                fnt.drawNumber(GameState.screen, -GameState.score, 144, 1, 20);
                fnt.drawText(GameState.screen, GameState.texts[395], 132, 1, 24);
            } else fnt.drawNumber(GameState.screen, GameState.score, 144, 1, 20);
            GameState.dirtyFlags = GameState.dirtyFlags & (~8);
        }
        // Unless hudMode is 3, the lower HUD line is cleared and redrawn every frame, with an
        // optional hudSub frame to the left of its text.
        if (GameState.hudMode != 3) {
            GameState.clearRect(0, 14, 176, 17);
            GameState.fonts[0].drawText(GameState.screen, GameState.texts[GameState.hudIcon], GameState.hudX, 19, 17);
            if (GameState.hudSub >= 0)
                fnt2.draw(GameState.screen, GameState.hudSub, GameState.hudX - (Sprite.glyphWidth >> 1) -
                                 5, 14 + (Sprite.glyphHeight >> 1), 0);
        }
        GameState.setClip(GameState.screen, 0, 31, 176, 189);
        int hit = Actor.targetIndex;
        int next = Actor.command;
        // A target marker is drawn at the targeted entry while a command is active. The switch
        // maps each command to an icon frame; command 10 and commands without a case draw no
        // marker.
        if ((next >= 0) && (hit >= 0)) {
            int ico = -1;
            int ex = GameState.entryPos[hit][0];
            int ey = GameState.entryPos[hit][1];
            ex -= GameState.scrollPixelX;
            ey -= GameState.scrollPixelY;

            switch (next) {
                case 0:
                    ico = 7;
                    break;
                case 1:
                    ico = 5;
                    break;
                case 2:
                    ico = 6;
                    break;
                case 3:
                    ico = 4;
                    break;
                case 4:
                    ico = 4;
                    break;
                case 5:
                    ico = 9;
                    break;
                case 6:
                    ico = 3;
                    break;
                case 7:
                    ico = 3;
                    break;
                case 8:
                    ico = 4;
                    break;
                case 9:
                    ico = 4;
                    break;
                case 10:
                    ico = -1;
                    break;
                case 12:
                    ico = 1;
                    break;
                case 13:
                    ico = 8;
                    break;
                case 14:
                    ico = 1;
                    break;
                case 15:
                    ico = 1;
                    break;
                case 16:
                    ico = 1;
                    break;
                case 17:
                    // the marker follows the second part of bossB, then uses the same icon as 18
                    ex = GameState.bossB.parts[1].screenX();
                    ey = GameState.bossB.parts[1].screenY();
                case 18:
                    ico = 1;
                    break;
                default:
                    break;
            }
            if (ico >= 0)
                GameState.drawIcon(ex, ey, GameState.markerFrame,
                                   ico);
        }
        // player.data[8] selects which entries get hint icons.
        switch (GameState.player.data[8]) {
            case 1:
                boolean dim = false;
                int[] plt = GameState.player.data;
                // Mode 1 walks each pushed pair: plt[i] is matched against a type's [14] and plt[4
                // + i] against its part count. A matching state-5 unit on the targeted block
                // suppresses hints for that pair. Otherwise, each matching state-5 unit elsewhere
                // gets an icon at its entry, or edge effect 8 or 9 when that entry is off screen.
                for (int i1 = 0; i1 < Actor.pushCount; i1++) {
                    if ((hit >= 0) && (GameState.entryType[hit] == 0)) {
                        int[] blk = GameState.entryData[hit];
                        boolean pos = false;
                        for (int i11 = 0; i11 < blk[31]; i11++) {
                            int ui1 = blk[17 + i11];
                            int e_inst = GameState.unitSlots[ui1].data[3];

                            int e_cost = GameState.monsterTypes[e_inst][14];
                            int e_pop_cost = GameState.monsterTypes[e_inst][2];
                            if ((GameState.unitSlots[ui1].state == 5) && (e_cost == plt[0 + i1]) &&
                                    (e_pop_cost == plt[4 + i1])) {
                                pos = true;
                            }
                        }
                        if (pos) {
                            dim = true;
                            continue;
                        }
                    }
                    for (int i12 = 0; i12 < 10; i12++) {
                        if (GameState.unitSlots[i12].state != 5) continue;
                        int e_instx = GameState.unitSlots[i12].data[3];

                        int e_costx = GameState.monsterTypes[e_instx][14];
                        int e_pop_costx = GameState.monsterTypes[e_instx][2];
                        if ((e_costx != plt[0 + i1]) || (e_pop_costx != plt[4 + i1]))
                            continue;
                        dim = true;
                        if (GameState.unitSlots[i12].data[4] == hit) continue;

                        int rpx = GameState.entryPos[GameState.unitSlots[i12].data[4]][0];
                        int rpy = GameState.entryPos[GameState.unitSlots[i12].data[4]][1];
                        rpx -= GameState.scrollPixelX;
                        rpy -= GameState.scrollPixelY;
                        if (rpx < 0) GameState.spawnEffect(8, rpx, rpy);
                        else if (rpx > 176) GameState.spawnEffect(9, rpx, rpy);
                        else GameState.drawIcon(rpx, rpy, GameState.iconFrame,
                                                    -1);
                    }

                }
                // If no pair matched any unit, every type-3 entry except the target is marked.
                if (!dim) {
                    int dj = -1;
                    while ((dj = findNextOfType(3, dj + 1)) != -1) {
                        if (dj == hit) continue;
                        int spx = GameState.entryPos[dj][0];
                        int spy = GameState.entryPos[dj][1];
                        spx -= GameState.scrollPixelX;
                        spy -= GameState.scrollPixelY;
                        if (spx < 0) GameState.spawnEffect(8, spx, spy);
                        else if (spx > 176) GameState.spawnEffect(9, spx, spy);
                        else GameState.drawIcon(spx, spy, GameState.iconFrame, -1);
                    }
                }
                break;
            case 2:
                // Modes 2 and 3 mark type-3 or type-2 entries respectively. If any of them lies in
                // the current region, only those are marked; otherwise all are, and the target is
                // always skipped.
                boolean sarg = false;
                int sli = -1;
                while ((sli = findNextOfType(3, sli + 1)) != -1) {
                    int src = regionOfObject(sli);
                    if (src == GameState.currentRegion) sarg = true;
                }
                int sj = -1;
                while ((sj = findNextOfType(3, sj + 1)) != -1) {
                    if (sj == hit) continue;
                    int tx = -1;
                    if (!sarg) tx = 1;
                    else if (sarg &&
                                 (regionOfObject(sj) == GameState.currentRegion)) tx = 1;
                    if (tx < 0) continue;
                    int ex = GameState.entryPos[sj][0];
                    int ey = GameState.entryPos[sj][1];
                    ex -= GameState.scrollPixelX;
                    ey -= GameState.scrollPixelY;
                    GameState.drawIcon(ex, ey, GameState.iconFrame, -1);
                }
                break;
            case 3:
                boolean ydis = false;
                int bti = -1;
                while ((bti = findNextOfType(2, bti + 1)) != -1) {
                    int bre = regionOfObject(bti);
                    if (bre == GameState.currentRegion) ydis = true;
                }
                int btj = -1;
                while ((btj = findNextOfType(2, btj + 1)) != -1) {
                    if (btj == hit) continue;
                    int toy = -1;
                    if (!ydis) toy = 1;
                    else if (ydis &&
                                 (regionOfObject(btj) == GameState.currentRegion)) toy = 1;
                    if (toy < 0) continue;
                    int ox = GameState.entryPos[btj][0];
                    int oy = GameState.entryPos[btj][1];
                    ox -= GameState.scrollPixelX;
                    oy -= GameState.scrollPixelY;
                    GameState.drawIcon(ox, oy, GameState.iconFrame, -1);
                }
                break;
            default:
                break;
        }
        Graphics me3 = GameState.screen;
        Sprite pi = GameState.fonts[2];
        // Six floating texts. f rises from 0 to 4096 as effectTime runs down, and the text moves
        // by f times its amplitude: 5 of 20 left gives f 3072, three quarters of the way. In mode
        // 1 the tint climbs to its full amount by the halfway point.
        for (int bi = 0; bi < 6; bi++) {
            if (GameState.effectTime[bi] > 0) {
                int f = 4096;
                f -= (GameState.effectTime[bi] << 12) / GameState.effectDuration[bi];
                int x = (f * GameState.effectAmpX[bi]) >> 12;
                int y = (f * GameState.effectAmpY[bi]) >> 12;
                if (GameState.effectMode[bi] == 1) {
                    Sprite.tintFrom = 0;
                    Sprite.tintTo = GameState.min(GameState.effectAmp[bi], (GameState.effectAmp[bi] * (f << 1)) >> 12);
                } else {
                    Sprite.tintFrom = 0;
                    Sprite.tintTo = GameState.effectAmp[bi];
                }
                pi.left = GameState.effectFrame[bi];
                pi.drawText(me3, GameState.effectText[bi], GameState.effectBaseX[bi] + x - GameState.scrollPixelX, GameState.effectBaseY[bi] + y - GameState.scrollPixelY, 3);
            }
        }
        Sprite.tintFrom = -1;
        Sprite.tintTo = -1;
        Graphics me4 = GameState.screen;
        // Labels are drawn 30 pixels above their stored point, with a 34 by 21 bar centred on
        // their x.
        for (int ti = 0; ti < 6; ti++) {
            if (GameState.labelActive[ti] > 0) {
                int tx = GameState.labelX[ti];
                int ty = GameState.labelY[ti] - 30;
                tx -= GameState.scrollPixelX;
                ty -= GameState.scrollPixelY;
                GameState.drawBar(1, tx - 17, ty - 21, 34, 21, tx);
                GameState.sprites[27].drawDigits(me4, GameState.labelIcon[ti], 0, tx + 4, ty + 6, 0);
                GameState.sprites[28].drawDigits(me4, 24, GameState.labelText[ti], tx, ty - 12, 0);
            }
        }
        Graphics me5 = GameState.screen;
        for (int pi2 = 0; pi2 < 12; pi2++) {
            if (GameState.popups[pi2].enabled) GameState.popups[pi2].draw(me5);
        }
        if (GameState.eventActive) {
            // Event hints: 2 marks units in state 1 unless command 10 is active; 3 marks blocks
            // other than the target while any unit is in state 2; 4 and 8 mark units in states 4
            // and 7; 6 marks live pickups 10 pixels above their position; 9 marks blocks with a
            // part in state 1.
            switch (GameState.eventType) {
                case 2:
                    if (Actor.command == 10) {
                        break;
                    }
                    for (int ai = 0; ai < 10; ai++) {
                        if (GameState.unitSlots[ai].state != 1) continue;
                        int[] ebs = GameState.fxSlots[GameState.unitSlots[ai].data[7]].parts[0].bounds();
                        GameState.drawIcon(ebs[0] + ((
                                                         ebs[2] - ebs[0]) >> 1), ebs[1], GameState.iconFrame, -1);
                    }
                    break;
                case 3:
                    boolean fds = false;
                    for (int si = 0; si < 10; si++) {
                        if (GameState.unitSlots[si].state == 2) fds = true;
                    }
                    if (fds) {
                        int ri = -1;
                        while ((ri = findNextOfType(0, ri + 1)) != -1) {
                            if (Actor.targetIndex == ri) continue;
                            int rx = GameState.entryPos[ri][0];
                            int ry = GameState.entryPos[ri][1];
                            rx -= GameState.scrollPixelX;
                            ry -= GameState.scrollPixelY;
                            GameState.drawIcon(rx, ry, GameState.iconFrame, -1);
                        }
                    }
                    break;
                case 4:
                    for (int wi = 0; wi < 10; wi++) {
                        if (GameState.unitSlots[wi].state != 4) continue;
                        int[] vbs = GameState.fxSlots[GameState.unitSlots[wi].data[7]].parts[0].bounds();
                        GameState.drawIcon(vbs[0] + ((
                                                         vbs[2] - vbs[0]) >> 1), vbs[1], GameState.iconFrame, -1);
                    }
                    break;
                case 6:
                    int fei = -1;
                    while ((fei = findNextOfType(1, fei + 1)) != -1) {
                        int pid = GameState.entryData[fei][0];
                        if (GameState.pickups2[pid].isAlive()) {
                            if (Actor.targetIndex != fei) {
                                int px = GameState.entryPos[fei][0];
                                int py = GameState.entryPos[fei][1] - 10;
                                px -= GameState.scrollPixelX;
                                py -= GameState.scrollPixelY;
                                GameState.drawIcon(px, py, GameState.iconFrame, -1);
                            }
                        }
                    }
                    break;
                case 8:
                    for (int gij = 0; gij < 10; gij++) {
                        if (GameState.unitSlots[gij].state != 7) continue;
                        int[] gbb = GameState.fxSlots[GameState.unitSlots[gij].data[7]].parts[0].bounds();
                        GameState.drawIcon(gbb[0] + ((
                                                         gbb[2] - gbb[0]) >> 1), gbb[1], GameState.iconFrame, -1);
                    }
                    break;
                case 9:
                    int hbi = -1;
                    while ((hbi = findNextOfType(0, hbi + 1)) != -1) {
                        boolean hbg = false;
                        int[] gt = GameState.entryData[hbi];
                        for (int ik = 0; ik < gt[0]; ik++) {
                            if (gt[21 + ik] == 1) hbg = true;
                        }
                        if (!hbg) continue;
                        if (Actor.targetIndex == hbi) continue;
                        int ipx = GameState.entryPos[hbi][0];
                        int ipy = GameState.entryPos[hbi][1];
                        ipx -= GameState.scrollPixelX;
                        ipy -= GameState.scrollPixelY;
                        GameState.drawIcon(ipx, ipy, GameState.iconFrame, -1);
                    }
                    break;
                default:
                    break;
            }
        }
        GameState.setClip(GameState.screen, 0, 0, 176, 220);
        // The bonus counter is shown only when a stage is set; the banner number is always shown
        // at the right.
        if ((GameState.stageIndex >= 0)) {
            GameState.sprites[60].draw(GameState.screen, 4, 8, 41, 0);

            fnt2.drawDigits(GameState.screen, 24, GameState.bonusLevel,
                      17, 32, 0);
        }
        int[] lt = ActorPart.scratchBounds;
        fnt2.measureDigits(lt, 24, GameState.bannerTarget, 0, 0, 0);
        GameState.sprites[27].drawFrame(GameState.screen, 0, 146, 32, 0);
        fnt2.drawDigits(GameState.screen, 24, GameState.bannerTarget, 156, 32, 0);
        // The speech text is centred over the top edge of its anchor.
        if (GameState.speechIndex >= 0) {
            byte[] mg = GameState.texts[GameState.speechIndex];
            int[] img = GameState.speechAnchor.bounds();
            int mx     = img[0] + ((img[2] - img[0]) >> 1);
            GameState.speechX = mx;
            GameState.drawMessage(mg, GameState.speechX, img[1],
                                  false, false);
        }
    }

    /**
     * Keeps the player inside a moving window of 176 by 189 pixels (90112 by 96768 world units).
     * The window is clamped to the current region horizontally and to the map vertically. The
     * scroll fields and screen positions change only when the window actually moves.
     */
    static final void scrollCamera() {
        int left = GameState.scrollX;
        int top = GameState.scrollY;
        int mw = 90112;
        int mh = 96768;
        int[] r0 = GameState.regions[GameState.currentRegion];
        int rw = r0[2];
        int px = GameState.player.x;
        int py = GameState.player.y;
        // ex is the player's 12-bit fraction of the way across the region. The left margin grows
        // from a tenth of the region width to 42240 (82.5 pixels) as ex goes from 409 to about
        // 2457, and the right margin does the same from the other side. Near a region edge, the
        // player may therefore come close to that side of the screen.
        int ex = (px - r0[0]) << 12;
        ex /= rw;
        int kx = 409;
        int pl = GameState.clamp((ex - kx) << 1, 0, 4096);
        int pr = GameState.clamp((4096 - ex - kx) << 1, 0, 4096);
        int il2 = rw / 10;
        int ix1 = il2 + ((42240 - il2) * pl >> 12);
        int ix2 = il2 + ((42240 - il2) * pr >> 12);
        if (px - GameState.scrollX < ix1) left = px - ix1;
        else if (GameState.scrollX + mw - px < ix2) left = px + ix2 - mw;
        if (left < r0[0]) left = r0[0];
        else if (left > r0[0] + rw - mw) left = r0[0] + rw - mw;
        // Vertically, the player stays at least 113 pixels (57856) below the top of the window and
        // 37 pixels (18944) above its bottom.
        if (py - GameState.scrollY < 57856) {
            top = py - 57856;
        } else if (GameState.scrollY + mh - py < 18944) {
            top = py + 18944 - mh;
        }
        if (top < 0) top = 0;
        else if (top > GameState.mapHeight - mh) top = GameState.mapHeight - mh;
        if ((left != GameState.scrollX) || (top != GameState.scrollY)) {
            GameState.scrollX = left;
            GameState.scrollY = top;
            GameState.scrollPixelX = GameState.scrollX << 3 >> 12;
            GameState.scrollPixelY = GameState.scrollY << 3 >> 12;
            updateBounds();
        }
    }

    /**
     * Returns the index of the region whose half-open box holds the world point, or -1. The loop
     * does not stop at a hit, so where regions overlap the last one wins.
     */
    static final int regionAt(int px, int py) {
        int found = -1;
        int r = GameState.regions.length;
        for (int i = 0; i < r; i++) {
            int rx = GameState.regions[i][0];
            int ry = GameState.regions[i][1];
            int rw = GameState.regions[i][2];
            int rh = GameState.regions[i][3];
            if ((px < rx) || (px >= (rx + rw)) || (py < ry) ||
                    (py >= (ry + rh))) continue;
            found = i;
        }
        return found;
    }

    /**
     * Converts an entry's pixel position to world units. Subtraction binds tighter than <<, so y
     * becomes ((y - 31) << 12) / 8, which undoes the 31 added at load.
     */
    static final int regionOfObject(int index) {
        return regionAt(
                   ((GameState.entryPos[index][0] << 12) / 8), ((GameState.entryPos[index][1] - 31 << 12) / 8));
    }

    static final void updateCurrentRegion() {
        GameState.currentRegion = regionAt(GameState.player.x, GameState.player.y);
    }

    /**
     * Every actor that isNear the key and box follows the box. An actor not yet drawn this frame
     * (state 0) is inserted into drawList, marked 1, and its linked neighbours are pulled in too.
     * The mark keeps each actor inserted only once and stops the recursion on cyclic links.
     */
    private static void notifyActors(int key, int[] b) {
        int j = GameState.actors.length;
        for (int i = 0; i < j; i++) {
            if (GameState.actors[i].isNear(key, b)) {
                GameState.actors[i].follow(b, false);
                if (GameState.actors[i].state == 0) {
                    sortInsert(GameState.actors[i]);
                    GameState.actors[i].state = 1;
                    propagateNeighbours(i, true);
                }
            }
        }
    }

    /**
     * Walks the links in data[9..11] until the first -1. Each neighbour follows this actor's data
     * when updateTarget is true. An undrawn neighbour is inserted, marked 1 and recursed into;
     * setting the mark before recursing bounds the depth by the actor count.
     */
    static final void propagateNeighbours(int actorIndex, boolean updateTarget) {
        int[] data = GameState.actors[actorIndex].data;
        for (int i = 0; (i < 3) && (data[9 + i] != -1); i++) {
            if (updateTarget) GameState.actors[data[9 + i]].follow(data, true);
            if (GameState.actors[data[9 + i]].state == 0) {
                sortInsert(GameState.actors[data[9 + i]]);
                GameState.actors[data[9 + i]].state = 1;
                propagateNeighbours(data[9 + i], updateTarget);
            }
        }
    }

    /**
     * Sets moveX and moveY to (fx, fy) times the sign of the 12-bit dot product of the offset and
     * (fx, fy), or to 0 when that product rounds to 0. With fx 4096, fy 0 and off_x -100 the
     * product is -100, so moveX becomes -4096. The >> 12 floors each term, so a small positive
     * term such as 2048 * 1 gives 0 while a small negative one gives -1.
     */
    static final void drawIconAt(int off_x, int off_y, int fx, int fy) {
        int a = fx * off_x;
        int b = fy * off_y;
        a = a >> 12;
        b = b >> 12;
        int ab = a + b;
        if (ab == 0) {
            GameState.moveX = 0;
            GameState.moveY = 0;
            return;
        }
        int abs = ab;
        if (ab < 0) abs = -ab;
        int res = ab / abs;
        GameState.moveX = fx * res;
        GameState.moveY = fy * res;
    }

    /**
     * Moves queueHead to the next queued unit, wrapping to 0 past the last, and steps once more to
     * get past pendingIndex. If the resulting slot is empty, as with an empty queue, the head goes
     * back to 0. With 3 queued, head 2 and pending 0, the head wraps to 0 and then moves on to 1.
     */
    static final void advanceQueueIndex() {
        int count = 0;
        while ((count < GameState.queue.length) && (GameState.queue[count] >= 0)) {
            count++;
        }
        GameState.queueHead++;
        if (GameState.queueHead >= count) GameState.queueHead = 0;
        if (GameState.queueHead == GameState.pendingIndex) {
            GameState.queueHead++;
            if (GameState.queueHead >= count) GameState.queueHead = 0;
        }
        if (GameState.queue[GameState.queueHead] == -1) GameState.queueHead = 0;
    }
}
