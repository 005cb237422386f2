// MakeData: writes the game's placeholder data files (the packs read by GameCanvas, and
// /splash.png) into the classpath root. Everything is placeholder: flat-colour or transparent
// art, texts "T" + id, one-note MIDI files, and two small playable rooms: the first chapter's levels
// play in one room, the second chapter's in two rooms joined by a pair of doors.
// Output is deterministic: the same bytes on every run (no time stamps, no randomness, PNGs use
// uncompressed deflate blocks so no zlib version is involved).
//
// Run from the repository root (Java 17, single-file launch):
//     java tools/datagen/MakeData.java src/main/resources
//
// Pack format (".fat" + ".0"): u8 entry count, u16 LE size per entry, u8 chunk count (1);
// "NAME.0" is the entries concatenated. Every entry is at least 1 byte.
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.Adler32;
import java.util.zip.CRC32;

public class MakeData {

    /** Little-endian byte writer. */
    static final class Buf {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        Buf u8(int v) { if (v < -128 || v > 255) throw new IllegalArgumentException("u8 " + v); out.write(v & 0xFF); return this; }
        Buf s8(int v) { return u8(v); }
        Buf u16(int v) { if (v < 0 || v > 0xFFFF) throw new IllegalArgumentException("u16 " + v); out.write(v & 0xFF); out.write(v >> 8); return this; }
        Buf s16(int v) { if (v < -32768 || v > 32767) throw new IllegalArgumentException("s16 " + v); out.write(v & 0xFF); out.write((v >> 8) & 0xFF); return this; }
        Buf u32be(long v) { for (int s = 24; s >= 0; s -= 8) out.write((int) (v >> s) & 0xFF); return this; }
        Buf bytes(byte[] b) { out.write(b, 0, b.length); return this; }
        byte[] get() { return out.toByteArray(); }
    }

    static final int TEXT_COUNT = 220;          // text ids 0..219 in misc 6 and 7

    // Level pack entry indices.
    static final int LV_CHAPTER0 = 0, LV_CHAPTER1 = 1, LV_LAYOUT = 2, LV_HEADER = 3, LV_MONSTERS = 4,
            LV_FIRST_HEADER = 5, LV_FIRST_MONSTERS = 6, LV_TWO_ROOMS = 7, LV_DISHES = 17;

    public static void main(String[] args) throws Exception {
        Path dir = Path.of(args.length > 0 ? args[0] : "src/main/resources");
        Files.createDirectories(dir);
        writePack(dir, "image", imagePack());
        writePack(dir, "misc", miscPack());
        writePack(dir, "sprite", spritePack());
        writePack(dir, "level", levelPack());
        writePack(dir, "sound", soundPack());
        Files.write(dir.resolve("splash.png"), png(128, 128, 0x203060));
    }

    static void writePack(Path dir, String name, List<byte[]> entries) throws Exception {
        if (entries.size() > 255) throw new IllegalStateException(name + ": too many entries");
        Buf fat = new Buf().u8(entries.size());
        Buf data = new Buf();
        for (byte[] e : entries) {
            if (e.length < 1 || e.length > 0xFFFF) throw new IllegalStateException(name + ": bad entry size " + e.length);
            fat.u16(e.length);
            data.bytes(e);
        }
        fat.u8(1); // one chunk file, NAME.0
        Files.write(dir.resolve(name + ".fat"), fat.get());
        Files.write(dir.resolve(name + ".0"), data.get());
    }

    // ---------------------------------------------------------------- image pack
    // 0 logo (loading screen), 1 level background for imageSet 1 (128x149), 2 the one for imageSet 2
    // (192x142), 3..11 1x1 fillers.
    static List<byte[]> imagePack() {
        List<byte[]> l = new ArrayList<>();
        l.add(png(64, 32, 0xC08030));
        l.add(png(128, 149, 0x505050));
        l.add(png(192, 142, 0x404858));
        for (int i = 3; i < 12; i++) l.add(png(1, 1, 0x000000));
        return l;
    }

    /** A flat one-colour PNG: 1-bit palette image with one palette entry, stored (uncompressed) deflate. */
    static byte[] png(int w, int h, int rgb) {
        byte[] raw = new byte[(1 + (w + 7) / 8) * h]; // filter byte 0 + all-zero index bits per row
        Buf z = new Buf().u8(0x78).u8(0x01);
        for (int pos = 0; pos < raw.length; pos += 65535) {     // stored blocks of at most 65535 bytes
            int n = Math.min(65535, raw.length - pos);
            z.u8(pos + n == raw.length ? 1 : 0).u16(n).u16(n ^ 0xFFFF);
            z.out.write(raw, pos, n);
        }
        Adler32 adler = new Adler32();
        adler.update(raw);
        z.u32be(adler.getValue());
        Buf p = new Buf().bytes(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        chunk(p, "IHDR", new Buf().u32be(w).u32be(h).u8(1).u8(3).u8(0).u8(0).u8(0).get());
        chunk(p, "PLTE", new Buf().u8(rgb >> 16 & 0xFF).u8(rgb >> 8 & 0xFF).u8(rgb & 0xFF).get());
        chunk(p, "IDAT", z.get());
        chunk(p, "IEND", new byte[0]);
        return p.get();
    }

    static void chunk(Buf p, String type, byte[] data) {
        byte[] t = type.getBytes();
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        p.u32be(data.length).bytes(t).bytes(data).u32be(crc.getValue());
    }

    // ---------------------------------------------------------------- misc pack
    static List<byte[]> miscPack() {
        List<byte[]> l = new ArrayList<>();
        l.add(new byte[] {0});                       // 0: read and discarded
        l.add(new byte[6]);                          // 1: sound priority, one s8 per sound 0..5
        // 2: font char map: u16 K=0 keys, u16 M=255 (map size 256), metrics gap 1, space 3,
        //    line height 6, line spacing 2. With K=0 every character maps to glyph 0.
        l.add(new Buf().u16(0).u16(255).u16(1).u16(3).u16(6).u16(2).get());
        l.add(new byte[] {0});                       // 3..5: not read
        l.add(new byte[] {0});
        l.add(new byte[] {0});
        l.add(texts());                              // 6: in-game texts
        l.add(texts());                              // 7: menu texts
        return l;
    }

    /** u16 count; count x {u8 len; len bytes}. Text i = "T" + i; id 196 is "T0196" (the 5-byte version goes over its end). */
    static byte[] texts() {
        Buf b = new Buf().u16(TEXT_COUNT);
        for (int i = 0; i < TEXT_COUNT; i++) {
            String s = "T" + (i == 196 ? "0196" : Integer.toString(i));
            b.u8(s.length()).bytes(s.getBytes());
        }
        return b.get();
    }

    // ---------------------------------------------------------------- sprite pack
    // Every slot 0..41 gets the same layout: 64 tiles (all one size), 64 frames (frame f = tile f,
    // one part; sprite 18: 5 parts per frame, 4 spare for Unit.fillSpan), 64 animations with one
    // record each (ticks 1), except animation 23 with 32 records (digits). 8 palettes of
    // 2 colours {transparent, colour}; pixel format 0x27F1 (run-length).
    static List<byte[]> spritePack() {
        List<byte[]> l = new ArrayList<>();
        for (int id = 0; id < 42; id++) l.add(sprite(id));
        return l;
    }

    static byte[] sprite(int id) {
        // {tile w, tile h, ARGB1555 colour, visible (pixels use colour 1), centred}
        int w = 8, h = 8, colour = 0xC210;
        boolean visible = false, centred = false;
        switch (id) {
            case 0:  w = 4;  h = 6;  colour = 0xFFFF; visible = true; break;                  // font: white blocks
            case 4:  w = 10; h = 14; colour = 0x801F; visible = true; centred = true; break;  // hero: blue
            case 6:  w = 8;  h = 12; colour = 0x83E0; visible = true; centred = true; break;  // customers: green
            case 17: w = 16; h = 16; colour = 0xFC00; visible = true; centred = true; break;  // kitchen: red
            case 18: w = 6;  h = 6;  colour = 0xFFE0; visible = true; centred = true; break;  // dishes/counter/sink/tray/stars: yellow
            case 21: w = 24; h = 12; colour = 0xD144; visible = true; centred = true; break;  // table: brown
            default: break;                                                                   // blank (transparent)
        }
        final int tiles = 64, frames = 64, anims = 64;
        int partsPerFrame = id == 18 ? 5 : 1;
        int dx = centred ? -(w / 2) : 0, dy = centred ? -(h / 2) : 0;

        Buf b = new Buf().u16(0).u8(0).u8(0).u8(0).u8(0x01);   // magic, flags 0x01000000 (indexed)
        b.u16(tiles);
        for (int t = 0; t < tiles; t++) b.u8(w).u8(h);
        b.u16(frames * partsPerFrame);                         // part records: tile, dx, dy, transform
        for (int f = 0; f < frames; f++)
            for (int p = 0; p < partsPerFrame; p++) b.u8(p == 0 ? f : 0).s8(dx).s8(dy).u8(0);
        b.u16(frames);                                         // frames: part count, pad, first part
        for (int f = 0; f < frames; f++) b.u8(1).u8(0).u16(f * partsPerFrame);
        b.bytes(new byte[4 * frames]);                         // filler the reader skips
        int records = 0;
        for (int a = 0; a < anims; a++) records += recordCount(a);
        b.u16(records);                                        // animation records: frame, ticks, dx, dy, transform
        for (int a = 0; a < anims; a++)
            for (int r = 0; r < recordCount(a); r++) b.u8(animFrame(id, a)).u8(1).u8(0).u8(0).u8(0);
        b.u16(anims);                                          // animations: record count, pad, first record
        for (int a = 0, first = 0; a < anims; first += recordCount(a), a++) b.u8(recordCount(a)).u8(0).u16(first);
        b.u16(0x5515).u8(8).u8(2);                             // palettes: 8 x {transparent, colour}
        for (int p = 0; p < 8; p++) b.u16(0x0000).u16(colour);
        b.u16(0x27F1);                                         // pixel format: byte>127 = run of (b-128) x next index
        for (int t = 0; t < tiles; t++) {
            Buf px = new Buf();
            for (int n = w * h; n > 0; n -= Math.min(n, 127)) px.u8(0x80 + Math.min(n, 127)).u8(visible ? 1 : 0);
            b.u16(px.get().length).bytes(px.get());
        }
        return b.get();
    }

    static int recordCount(int anim) {
        return anim == 23 ? 32 : 1;
    }

    /** Frame shown by animation a. Sprite 18: counters (anims 0-2) and sinks (3-5) get frames 20-25 and the
     *  tray (6-13) frames 0/1, the frames Unit.fillSpan rewrites; everything else shows frame a. */
    static int animFrame(int id, int a) {
        if (id == 18 && a < 6) return 20 + a;
        if (id == 18 && a < 14) return a & 1;
        return a;
    }

    // ---------------------------------------------------------------- level pack
    static List<byte[]> levelPack() {
        List<byte[]> l = new ArrayList<>();
        for (int i = 0; i <= LV_DISHES; i++) l.add(new byte[] {0});   // unread entries: 1 byte
        l.set(LV_CHAPTER0, chapter(50, 1, LV_LAYOUT));
        l.set(LV_CHAPTER1, chapter(60, 2, LV_TWO_ROOMS));
        l.set(LV_LAYOUT, layout());
        l.set(LV_TWO_ROOMS, twoRooms());
        l.set(LV_HEADER, header(LV_MONSTERS, 40, 3));
        l.set(LV_MONSTERS, monsters(15));
        l.set(LV_FIRST_HEADER, header(LV_FIRST_MONSTERS, 20, 1));
        l.set(LV_FIRST_MONSTERS, monsters(4));
        l.set(LV_DISHES, dishes());
        return l;
    }

    /** Chapter table: name text, music, layout entry, plate stock, 1 flag, 0 unlocks, 0 objects, 6 levels;
     *  every level but the first sets flag 0, which enables the layout entries marked with it. */
    static byte[] chapter(int nameText, int music, int layout) {
        Buf b = new Buf().s16(nameText).u8(music).u8(layout).u8(10).u8(1);
        b.u8(0);   // chapter unlock indices
        b.u8(0);   // chapter objects
        b.u8(6);   // levels (more than a level row's 5 columns)
        for (int lv = 0; lv < 6; lv++) {
            b.s16(nameText + 1 + lv);  // level name text
            b.u16(0);                  // [2], unused
            b.u8(0);                   // [3] player start point
            b.u8(lv == 0 ? LV_FIRST_HEADER : LV_HEADER);  // [1] header entry
            b.s8(-1);                  // [4], unused
            b.u8(0);                   // level tables
            if (lv == 0) b.u8(0); else b.u8(1).u8(0);  // level unlocks: flag 0 from the second level on
        }
        return b.get();
    }

    /** Level header: monsters entry, queue 2, spawn every 2-4 s, the goal in gold, 1000 ms per dish, groups of type 0.
     *  The first level of a chapter has one group and goal 20 (one group served wins), the others 3 groups and goal 40. */
    static byte[] header(int monstersEntry, int goal, int groups) {
        Buf b = new Buf().u8(monstersEntry).u8(2).u8(2).u8(4).u16(goal).u16(1000).u8(groups);
        for (int i = 0; i < groups; i++) b.u8(0);
        return b.u8(0).get();   // no triggers
    }

    /**
     * Layout (pixels). Walls: rectangle (8,16)-(120,104). Start (64,64). Zones touch the walls, so
     * holding a direction from the start ends inside the zone: up = table, down = counter,
     * left = queue, right = kitchen, up-left = sink (corner). A second table, the last entry, is
     * enabled by flag 0: from a chapter's second level on.
     */
    static byte[] layout() {
        Buf b = new Buf().u16(0).u8(0);           // flag mask 0, no optional flags
        b.u8(1);                                  // imageSet 1: background image 1, map 128x149
        b.u8(1).u16(64).u16(64).u8(0);            // start point 0
        b.u8(1).u16(0).u16(0).u16(128).u16(149);  // one camera region covering the map
        tableTemplate(b);
        b.u8(6);                                  // 6 entries: 5 always enabled, the last by flag 0
        for (int i = 0; i < 5; i++) b.u8(0xFF);
        b.u8(0);
        zone(b, 0, 48, 16, 32, 26, 64, 30).u16(64).u16(30).u8(0).u8(0);  // 0 table at (64,30), template 0, no features
        zone(b, 4, 8, 48, 34, 32, 30, 64).s8(0).s8(-12);                 // 1 queue, next group 12 px up
        zone(b, 1, 48, 86, 32, 18, 64, 96);                              // 2 counter
        zone(b, 2, 86, 48, 34, 32, 98, 64).u8(2);                        // 3 kitchen -> counter entry 2
        zone(b, 3, 8, 16, 32, 26, 30, 30);                               // 4 sink
        zone(b, 0, 86, 16, 34, 26, 98, 30).u16(98).u16(30).u8(0).u8(0);  // 5 second table at (98,30)
        b.u8(0);                                  // props
        b.u8(0);                                  // decorations
        return walls(b, new int[] {8, 16, 120, 104});
    }

    /** The table templates of both layouts: one template, whose two legs are collision outlines. */
    static void tableTemplate(Buf b) {
        b.u8(1);
        b.u8(2).s16(-12).s16(0).u8(0).s8(0).s16(12).s16(0).u8(1).s8(0);  // 2 seats, left and mirrored right
        b.u8(21).u8(0).u8(1);                     // sprite 21, top frame 0, base frame 1
        b.u8(2).u8(8);                            // 2 outlines, 8 points: 4x4 legs under the table's ends
        for (int x : new int[] {-12, 8}) {                   // each a closed square: corners, direction to the next
            b.u8(4).s16(x).s16(2).s16(4096).s16(0).s16(x + 4).s16(2).s16(0).s16(4096);
            b.s16(x + 4).s16(6).s16(-4096).s16(0).s16(x).s16(6).s16(0).s16(-4096);
        }
    }

    /**
     * Layout of two rooms (pixels), imageSet 2: map 192x142. Room A, walls (8,16)-(48,104): the queue at
     * the bottom, a door at the top. Room B, walls (64,16)-(176,104): the room above shifted 56 px right,
     * with a door where the queue was. Start (120,64) in room B. Each room is a camera region; regions
     * are half-open and a later one wins where they overlap, so region 1 (56,0,136,142) holds room B and
     * region 0 (0,0,128,142) the rest. A region as wide as the screen pins the camera: x 0 in room A;
     * in room B, 8 px wider, the camera follows the hero from x 56 to x 64. Door B leads to door A's
     * arrival point (28,48), below door A; door A leads to door B's, the start.
     */
    static byte[] twoRooms() {
        Buf b = new Buf().u16(0).u8(0);           // flag mask 0, no optional flags
        b.u8(2);                                  // imageSet 2: background image 2, map 192x142
        b.u8(1).u16(120).u16(64).u8(0);           // start point 0
        b.u8(2).u16(0).u16(0).u16(128).u16(142).u16(56).u16(0).u16(136).u16(142);  // regions 0 (room A) and 1 (room B)
        tableTemplate(b);
        b.u8(7);                                  // 7 entries, all always enabled
        for (int i = 0; i < 7; i++) b.u8(0xFF);
        zone(b, 0, 104, 16, 32, 26, 120, 30).u16(120).u16(30).u8(0).u8(0);  // 0 table (room B)
        zone(b, 5, 64, 48, 16, 32, 72, 64).u8(6).u16(120).u16(64);          // 1 door B -> door A
        zone(b, 1, 104, 86, 32, 18, 120, 96);                               // 2 counter
        zone(b, 2, 142, 48, 34, 32, 154, 64).u8(2);                         // 3 kitchen -> counter entry 2
        zone(b, 3, 64, 16, 32, 26, 86, 30);                                 // 4 sink
        zone(b, 4, 8, 72, 40, 32, 28, 92).s8(0).s8(-12);                    // 5 queue (room A)
        zone(b, 5, 8, 16, 40, 20, 28, 24).u8(1).u16(28).u16(48);            // 6 door A -> door B
        b.u8(0);                                  // props
        b.u8(0);                                  // decorations
        return walls(b, new int[] {8, 16, 48, 104}, new int[] {64, 16, 176, 104});
    }

    /**
     * Collision outlines: one closed outline per room, each given as {left, top, right, bottom}. The walls
     * are cut into 8-px segments: the collision test squares the distance to a segment's end points in
     * 32-bit fixed point, which overflows for end points far away.
     */
    static byte[] walls(Buf b, int[]... rooms) {
        List<List<int[]>> outlines = new ArrayList<>();
        int points = 0;
        for (int[] r : rooms) {
            int[][] corners = {{r[0], r[1]}, {r[2], r[1]}, {r[2], r[3]}, {r[0], r[3]}};
            List<int[]> wall = new ArrayList<>();
            for (int i = 0; i < corners.length; i++) {
                int[] p = corners[i], q = corners[(i + 1) % corners.length];
                int sx = Integer.signum(q[0] - p[0]), sy = Integer.signum(q[1] - p[1]);
                for (int x = p[0], y = p[1]; x != q[0] || y != q[1]; x += 8 * sx, y += 8 * sy) {
                    wall.add(new int[] {x, y, 4096 * sx, 4096 * sy});
                }
            }
            outlines.add(wall);
            points += wall.size();
        }
        b.u8(outlines.size()).u8(points);
        for (List<int[]> wall : outlines) {
            b.u8(wall.size());
            for (int[] p : wall) b.s16(p[0]).s16(p[1]).s16(p[2]).s16(p[3]);
        }
        return b.get();
    }

    static Buf zone(Buf b, int kind, int x, int y, int w, int h, int ax, int ay) {
        return b.u8(kind).u16(x).u16(y).u16(w).u16(h).u16(ax).u16(ay);
    }

    /** One group type: 2 members (ids 5 and 6: palette 0 and 1 of body sprite 6), patience in seconds per
     *  mood step (4 s on a chapter's first level, so an unserved group leaves within a minute),
     *  order 2 s, eating 2 s, dish 0; payout 10 per member at mood 1..9, 0 at mood 0 / leaving. */
    static byte[] monsters(int patience) {
        Buf b = new Buf().u8(1);
        b.s16(70).u8(2).u8(5).u8(0).u8(6).u8(0);
        b.u8(patience).u8(2).u8(2).u8(0).u16(0).u16(0);
        b.u8(0).u8(0);
        b.s16(0);
        for (int i = 1; i < 10; i++) b.s16(10);
        return b.get();
    }

    /** Dish table: sprite 18, one dish. Stream order [6] tray tile, [7] plate tile, [0], [1] served anim,
     *  [4] empty anim, [2], [3] served anim flipped, [5] empty anim flipped, [8]. */
    static byte[] dishes() {
        return new Buf().u8(18).u8(1).u8(2).u8(3).u8(0).u8(14).u8(15).u8(0).u8(16).u8(17).u8(0).get();
    }

    // ---------------------------------------------------------------- sound pack
    /** Six one-note SMF (format 0) files, note 60+i: the music (0 title, 1 and 2 the chapters' music) lasts 30 s,
     *  so a test can see it playing; the effects (3 bill, 4 move, 5 select) half a second. */
    static List<byte[]> soundPack() {
        List<byte[]> l = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            byte[] length = i < 3 ? new byte[] {(byte) 0xAD, 0x00} : new byte[] {0x60};   // 5760 or 96 ticks
            Buf b = new Buf().bytes(new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 0x60, 'M', 'T', 'r', 'k', 0, 0, 0});
            b.u8(11 + length.length);
            b.bytes(new byte[] {0x00, (byte) 0x90, (byte) (60 + i), 0x40});             // note on
            b.bytes(length).bytes(new byte[] {(byte) 0x80, (byte) (60 + i), 0x00});     // note off
            b.bytes(new byte[] {0x00, (byte) 0xFF, 0x2F, 0x00});                         // end of track
            l.add(b.get());
        }
        return l;
    }
}
