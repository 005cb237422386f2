/*
 * Reads a packed little-endian sprite blob into modules (rectangular images), frames (modules
 * placed at offsets) and animations (timed frames with offsets and flags), along with palettes and
 * run-length or bit-packed pixel data. It then paints these with MIDP Graphics, combining flip
 * bits at each level down to drawRegion. Module images are either prebuilt per palette by
 * buildCacheImages or decoded on demand and kept in a shared static ring pool, which InitPool must
 * set up before any uncached module is painted. Text is drawn as a bitmap font whose glyphs are
 * the frames of animation 0. The text methods share the static s_index1/s_index2 range and
 * s_text_* measurements, so each caller sets and resets them around drawString.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class ASprite {

    // Maps the sprite's flip/rotate flags (0..7) to MIDP drawRegion transforms
    static int[] transform = {0, 2, 1, 3, 5, 7, 4, 6};
    /**
     * Shared decode buffer reused by decodeImage for modules with fewer than temp.length pixels;
     * it must be allocated before any module is decoded.
     */
    static int[] temp;
    int _nModules;
    /**
     * Per-module signed offsets, filled only when flag bit 2 is set; the arrays exist whenever bit
     * 0x20 or bit 2 is set.
     */
    byte[] _modules_x;
    byte[] _modules_y;
    /**
     * Width and height in pixels, read back with & 0xFF; a width byte of -1 (255) marks a module
     * with no image, and its height is left 0.
     */
    byte[] _modules_w;
    byte[] _modules_h;
    /**
     * Per frame: the fmodule count and the index of its first 4-byte record in _fmodules.
     */
    byte[] _frames_nfm;
    short[] _frames_fm_start;
    /**
     * Cached bounding box per frame as [left, top, right, bottom], filled by precalcFramesRect and
     * copied by getFrameRect.
     */
    int[][] _frames_rc;
    /**
     * 4 bytes per frame-module: module index, signed x, signed y, flip flags.
     */
    byte[] _fmodules;
    byte[] _anims_naf;
    short[] _anims_af_start;
    /**
     * 5 bytes per animation frame: frame index, time, signed x offset, signed y offset, flags.
     */
    byte[] _aframes;
    /**
     * One ARGB table per palette; _crt_pal selects the table that decodeImage and the module image
     * cache use.
     */
    int[][] _pal;
    int _palettes;
    int _crt_pal;
    /**
     * Set when any palette entry has a clear alpha bit; images decoded on demand use it as their
     * alpha flag.
     */
    boolean _alpha;
    short _data_format;
    /**
     * For the 25840 format, mask and shift that split a byte into colour index and run length.
     */
    int _i64rle_color_mask;
    int _i64rle_color_bits;
    byte[] _modules_data;
    short[] _modules_data_off;
    /**
     * Cached images indexed [palette][module], shared between buildCacheImages and the pool.
     */
    Image[][] _modules_image;
    static int s_text_w;
    static int s_text_h;
    static int s_text_length;
    /**
     * Glyph layout from the last updateStringSize call; s_text_char_pal[i] is the palette to
     * switch to before glyph i, or -1 to keep the current one.
     */
    static int[] s_text_char_pos_x = new int[50];
    static int[] s_text_char_pos_y = new int[50];
    static byte[] s_text_char_aframe = new byte[50];
    static byte[] s_text_char_pal = new byte[50];
    byte[] _map_char;
    /**
     * Font spacing read by the text code: [0] gap after each glyph, [1] space width, [2] line
     * height, [3] extra space between lines.
     */
    short[] _font_param;
    /**
     * Optional [start, end) byte range that drawString uses instead of the whole string; -1 means
     * unset.
     */
    static int s_index1 = -1;
    static int s_index2 = -1;
    static int s_lastPalette;
    static byte[] _DrawValBuffer = new byte[20];
    /**
     * Pool rows indexed by _poolType, each a 100-slot ring recording which sprite, palette and
     * module owns each cached image.
     */
    static ASprite[][] s_poolSprs;
    static int[][] s_poolModuleIndexs;
    static int[][] s_palIndexs;
    static int[] s_poolPos;
    int _poolType = 0;

    /**
     * Reads, in order: flags, module sizes, frame-module records, frames, animation frames,
     * animations, then palettes and pixel data if present; only modules moduleFrom..moduleTo keep
     * pixel data, and moduleTo of -1 means the last module.
     */
    final void load(byte[] src, int offset, int moduleFrom, int moduleTo) {
        try {
            System.gc();
            // The first two bytes of the blob are skipped without being checked.
            offset += 2;
            int i, j;

            // The 32-bit flag word is little-endian, like every other multi-byte field here.
            int flag = (src[offset++] & 0xff) + ((src[offset++] & 0xff) << 8)
                    + ((src[offset++] & 0xff) << 16) + ((src[offset++] & 0xff) << 24);

            _nModules = (src[offset++] & 0xFF) + ((src[offset++] & 0xFF) << 8);
            if (moduleTo == -1) {
                moduleTo = _nModules - 1;
            }

            if (_nModules > 0) {
                if ((flag & 0x22) != 0) {
                    _modules_x = new byte[_nModules];
                    _modules_y = new byte[_nModules];
                }

                _modules_w = new byte[_nModules];
                _modules_h = new byte[_nModules];

                for (i = 0; i < _nModules; i++) {
                    if ((flag & 2) != 0) {
                        _modules_x[i] = src[offset++];
                        _modules_y[i] = src[offset++];
                    }

                    // A width byte of -1 is followed by 6 bytes that are skipped rather than a
                    // height byte.
                    if ((_modules_w[i] = src[offset++]) == -1) {
                        offset += 3 * 2;
                    } else {
                        _modules_h[i] = src[offset++];
                    }
                }
            }

            int nfm;

            if ((nfm = (src[offset++] & 0xFF) + ((src[offset++] & 0xFF) << 8)) > 0) {
                // Each frame-module record is 4 bytes, so the raw block is copied unchanged.
                _fmodules = new byte[nfm << 2];
                System.arraycopy(src, offset, _fmodules, 0, _fmodules.length);
                offset += _fmodules.length;
            }

            int nf;

            if ((nf = (src[offset++] & 0xFF) + ((src[offset++] & 0xFF) << 8)) > 0) {
                _frames_nfm = new byte[nf];
                _frames_fm_start = new short[nf];

                for (i = 0; i < nf; i++) {
                    _frames_nfm[i] = src[offset++];
                    // The second byte of each 4-byte frame header is skipped.
                    offset++;
                    _frames_fm_start[i] = (short) ((src[offset++] & 0xFF) + ((src[offset++] & 0xFF) << 8));
                }

                // A further 4 bytes per frame follow the frame headers and are skipped.
                offset += nf << 2;
            }

            int naf;

            if ((naf = (src[offset++] & 0xFF) + ((src[offset++] & 0xFF) << 8)) > 0) {
                _aframes = new byte[naf * 5];
                System.arraycopy(src, offset, _aframes, 0, _aframes.length);
                offset += _aframes.length;
            }

            int na;

            if ((na = (src[offset++] & 0xFF) + ((src[offset++] & 0xFF) << 8)) > 0) {
                _anims_naf = new byte[na];
                _anims_af_start = new short[na];

                for (i = 0; i < na; i++) {
                    _anims_naf[i] = src[offset++];
                    offset++;
                    _anims_af_start[i] = (short) ((src[offset++] & 0xFF) + ((src[offset++] & 0xFF) << 8));
                }
            }

            if (_nModules <= 0) {
                System.gc();
                return;
            }

            // Without palette/image data there is nothing more to read
            if ((flag & 0x1000000) == 0) {
                return;
            }

            // The image format decides how the palette bytes are read; for any value other than
            // 21781 the tables stay zero-filled.
            short img_format = (short) ((src[offset++] & 0xFF) + ((src[offset++] & 0xFF) << 8));
            _palettes = src[offset++] & 0xFF;
            int ncolors = src[offset++] & 0xFF;

            if (ncolors == 0) {
                // A stored colour count of 0 stands for 256, because the count is held in one
                // byte.
                ncolors = 256;
            }

            _pal = new int[_palettes][];

            for (i = 0; i < _palettes; i++) {
                _pal[i] = new int[ncolors];

                // 16-bit palette entries: 1 alpha bit + 5:5:5 RGB
                if (img_format == 21781) {
                    for (j = 0; j < ncolors; j++) {
                        int r16 = (src[offset++] & 0xff)
                                + ((src[offset++] & 0xff) << 8);

                        int a32 = 0xff << 24;

                        // A clear top bit makes that entry fully transparent, so its alpha byte
                        // becomes 0.
                        if ((r16 & 0x8000) == 0) {
                            _alpha = true;
                            a32 = 0;
                        }

                        // Each 5-bit channel moves to the top of its 8-bit byte; for example
                        // 0xFFFF becomes 0xFFF8F8F8.
                        _pal[i][j] = a32 | (((r16 & 0x7c00) << 9) | ((r16 & 0x03e0) << 6)
                                | ((r16 & 0x001f) << 3));
                    }
                }
            }

            _data_format = (short) ((src[offset++] & 0xFF) + ((src[offset++] & 0xFF) << 8));

            // Run-length format: colour index in the low bits, run length in the high bits
            if (_data_format == 25840) {
                // Counts the bits needed for ncolors-1: 16 colours give 4 colour bits and mask 15,
                // leaving the high 4 bits of each byte for the run length.
                int max = ncolors - 1;
                _i64rle_color_mask = 1;
                _i64rle_color_bits = 0;

                while (max != 0) {
                    max >>= 1;
                    _i64rle_color_mask <<= 1;
                    _i64rle_color_bits++;
                }

                _i64rle_color_mask--;
            }

            if (_nModules > 0) {
                // Two passes over the length-prefixed module records: the first computes kept
                // offsets and total size, the second copies the kept bytes into one compact array.
                _modules_data_off = new short[_nModules];
                int data_len = 0;
                int doffset = offset;

                i = 0;

                // Only modules in [moduleFrom, moduleTo] keep their pixel data
                while (i < moduleFrom) {
                    int len = (src[doffset] & 0xFF) + ((src[doffset + 1] & 0xFF) << 8);
                    doffset += 2;
                    doffset += len;
                    // An offset of -1 marks a module whose pixels were not loaded.
                    _modules_data_off[i] = -1;
                    i++;
                }
                while (i <= moduleTo) {
                    int len = (src[doffset] & 0xFF) + ((src[doffset + 1] & 0xFF) << 8);
                    doffset += 2;
                    // Offsets are stored as shorts and read back with & 0xFFFF, so the kept data
                    // can span up to 65535 bytes.
                    _modules_data_off[i] = (short) data_len;
                    doffset += len;
                    data_len += len;
                    i++;
                }

                while (i < _nModules) {
                    _modules_data_off[i] = -1;
                    i++;
                }

                _modules_data = new byte[data_len];

                for (i = 0; i < _nModules; i++) {
                    int len = (src[offset] & 0xFF) + ((src[offset + 1] & 0xFF) << 8);
                    offset += 2;

                    if (_modules_data_off[i] != -1) {
                        System.arraycopy(src, offset, _modules_data, _modules_data_off[i] & 0xFFFF, len);
                    }

                    offset += len;
                }
            }

            // Any exception, such as reading past the end of src, is caught and loading stops with
            // the fields filled so far.
            System.gc();
        } catch (Exception ex) {
        }
    }

    /**
     * Computes every frame's bounding box once; later getFrameRect calls copy it instead of
     * rescanning frame modules.
     */
    public final void precalcFramesRect() {
        if (_frames_rc != null) {
            return;
        }

        int nf = _frames_nfm.length;
        _frames_rc = new int[nf][4];

        for (int i = 0; i < nf; i++) {
            getFrameRectSub(_frames_rc[i], i);
        }
    }

    /**
     * Builds images for modules moduleFrom..moduleTo (moduleTo -1 means the last one) under
     * palette; with paletteImage >= 0 it shares that palette's existing images instead of
     * decoding.
     */
    final void buildCacheImages(int palette, int moduleFrom, int moduleTo, int paletteImage) {
        if (_nModules == 0) {
            return;
        }

        if (moduleTo == -1) {
            moduleTo = _nModules - 1;
        }
        if (_modules_image == null) {
            _modules_image = new Image[_palettes][];
        }

        if (_modules_image[palette] == null) {
            _modules_image[palette] = new Image[_nModules];
        }
        if (paletteImage >= 0) {
            for (int im = moduleFrom; im <= moduleTo; im++) {
                // The source palette's images must already be built for this range; otherwise
                // nulls are copied and those modules decode later on demand.
                _modules_image[palette][im] = _modules_image[paletteImage][im];
            }
        } else {
            int oldPal = _crt_pal;
            // decodeImage always reads _pal[_crt_pal], so the current palette is switched for the
            // decode and restored afterwards.
            _crt_pal = palette;

            System.gc();

            for (int im = moduleFrom; im <= moduleTo; im++) {
                if (_modules_w[im] == -1) {
                    continue;
                }

                int w = _modules_w[im] & 0xFF;
                int h = _modules_h[im] & 0xFF;

                if ((w == 0) || (h == 0)) {
                    continue;
                }

                int[] argb;
                if ((argb = decodeImage(im, 0)) == null) {
                    continue;
                }

                // Use alpha only if some pixel is not fully opaque
                boolean alpha = false;
                // The alpha flag is set per module here, unlike paintModule, which uses the
                // sprite-wide _alpha.
                int n = w * h;
                for (int p = 0; p < n; p++) {
                    if ((argb[p] & 0xFF000000) != 0xFF000000) {
                        alpha = true;
                        break;
                    }
                }

                // Cached images are not registered in the pool, so eviction never drops them.
                _modules_image[palette][im] = Image.createRGBImage(argb, w, h, alpha);
            }

            System.gc();

            _crt_pal = oldPal;
        }

        System.gc();
    }

    /**
     * After this, modules without cached images decode to null and paintModule draws nothing for
     * them.
     */
    final void freeData() {
        _pal = null;
        _modules_data = null;
        _modules_data_off = null;
        System.gc();
    }

    final int getAFrameTime(int anim, int aframe) {
        return _aframes[(_anims_af_start[anim] + aframe) * 5 + 1] & 0xFF;
    }

    final int getAFrameFlags(int anim, int aframe) {
        return _aframes[(_anims_af_start[anim] + aframe) * 5 + 4] & 0xFF;
    }

    final int getAFrames(int anim) {
        return _anims_naf[anim] & 0xFF;
    }

    final int getFModules(int frame) {
        return _frames_nfm[frame] & 0xFF;
    }

    final int getModuleWidth(int module) {
        return _modules_w[module] & 0xFF;
    }

    final int getModuleHeight(int module) {
        return _modules_h[module] & 0xFF;
    }

    final int getFrameModule(int frame, int fmodule) {
        // Addition binds tighter than the shift, so the record index is (start + fmodule) * 4.
        int offset = _frames_fm_start[frame] + fmodule << 2;
        return _fmodules[offset] & 0xFF;
    }

    final int getFrameModuleX(int frame, int fmodule) {
        int offset = _frames_fm_start[frame] + fmodule << 2;
        return _fmodules[offset + 1];
    }

    final int getFrameModuleY(int frame, int fmodule) {
        int offset = _frames_fm_start[frame] + fmodule << 2;
        return _fmodules[offset + 2];
    }

    final int getFrameModuleFlags(int frame, int fmodule) {
        int offset = _frames_fm_start[frame] + fmodule << 2;
        return _fmodules[offset + 3] & 0xFF;
    }

    private int getFrameModuleWidth(int frame, int fmodule) {
        int offset = _frames_fm_start[frame] + fmodule << 2;
        int module = _fmodules[offset] & 0xFF;
        return _modules_w[module] & 0xFF;
    }

    private int getFrameModuleHeight(int frame, int fmodule) {
        int offset = _frames_fm_start[frame] + fmodule << 2;
        int module = _fmodules[offset] & 0xFF;
        return _modules_h[module] & 0xFF;
    }

    final int getAnimFrame(int anim, int aframe) {
        int offset = (_anims_af_start[anim] + aframe) * 5;
        return _aframes[offset] & 0xFF;
    }

    /**
     * Computes the screen rectangle of an animation frame; frame offsets are applied only when
     * trans has bit 0x20, with signs opposite to paintAFrame.
     */
    final void getAFrameRect(int[] rect, int anim, int aframe, int x, int y, int trans) {
        int aoffset = (_anims_af_start[anim] + aframe) * 5;
        int frame = _aframes[aoffset] & 0xFF;

        if ((trans & 0x20) != 0) {
            if ((trans & 1) != 0) {
                x += _aframes[aoffset + 2];
            } else {
                x -= _aframes[aoffset + 2];
            }

            if ((trans & 2) != 0) {
                y += _aframes[aoffset + 3];
            } else {
                y -= _aframes[aoffset + 3];
            }
        }

        // & binds tighter than ^, so only the low 4 flag bits of the animation frame toggle the
        // caller's flips.
        getFrameRect(rect, frame, x, y, trans ^ _aframes[aoffset + 4] & 0xf);
    }

    /**
     * Output is [left, top, right, bottom]; a horizontal flip mirrors the box about x = 0 before
     * translating, so 2..10 becomes -10..-2.
     */
    final void getFrameRect(int[] rect, int frame, int x, int y, int trans) {
        if (_frames_rc == null) {
            getFrameRectSub(rect, frame);
        } else {
            System.arraycopy(_frames_rc[frame], 0, rect, 0, 4);
        }

        if ((trans & 1) != 0) {
            int tmp = rect[0];
            rect[0] = -rect[2];
            rect[2] = -tmp;
        }

        if ((trans & 2) != 0) {
            int tmp = rect[1];
            rect[1] = -rect[3];
            rect[3] = -tmp;
        }

        rect[0] += x;
        rect[1] += y;
        rect[2] += x;
        rect[3] += y;
    }

    /**
     * Unions the boxes of all frame modules; a frame with no modules gives an empty box at the
     * origin.
     */
    private void getFrameRectSub(int[] rect, int frame) {
        if (_frames_nfm[frame] == 0) {
            rect[0] = 0;
            rect[1] = 0;
            rect[2] = 0;
            rect[3] = 0;
            return;
        }

        getFModuleRect(rect, frame, 0);

        int nfm = _frames_nfm[frame] & 0xFF;

        int gx = rect[0];
        int gy = rect[1];
        int right = rect[2];
        int bottom = rect[3];

        for (int fm = 1; fm < nfm; fm++) {
            getFModuleRect(rect, frame, fm);

            if (rect[0] < gx) {
                gx = rect[0];
            }
            if (rect[1] < gy) {
                gy = rect[1];
            }
            if (rect[2] > right) {
                right = rect[2];
            }
            if (rect[3] > bottom) {
                bottom = rect[3];
            }
        }

        rect[0] = gx;
        rect[1] = gy;
        rect[2] = right;
        rect[3] = bottom;
    }

    private void getFModuleRect(int[] rect, int frame, int fmodule) {
        rect[0] = getFrameModuleX(frame, fmodule);
        rect[1] = getFrameModuleY(frame, fmodule);
        rect[2] = rect[0] + getFrameModuleWidth(frame, fmodule);
        rect[3] = rect[1] + getFrameModuleHeight(frame, fmodule);
    }

    final void getModuleRect(int[] rect, int module, int x, int y) {
        rect[0] = x;
        rect[1] = y;
        rect[2] = x + (_modules_w[module] & 0xFF);
        rect[3] = y + (_modules_h[module] & 0xFF);
    }

    /**
     * Draws one animation frame; with a flip bit set, that axis's frame offset is subtracted
     * instead of added.
     */
    final void paintAFrame(Graphics g, int anim, int aframe, int x, int y, int trans) {
        int aoffset = (_anims_af_start[anim] + aframe) * 5;
        int frame = _aframes[aoffset] & 0xFF;

        int xf;

        if ((trans & 1) != 0) {
            xf = x - _aframes[aoffset + 2];
        } else {
            xf = x + _aframes[aoffset + 2];
        }

        int yf;

        if ((trans & 2) != 0) {
            yf = y - _aframes[aoffset + 3];
        } else {
            yf = y + _aframes[aoffset + 3];
        }

        paintFrame(g, frame, xf, yf, trans ^ _aframes[aoffset + 4] & 0xf);

    }

    final void paintFrame(Graphics g, int frame, int x, int y, int trans) {
        int nfm = _frames_nfm[frame] & 0xFF;

        for (int fm = 0; fm < nfm; fm++) {
            paintFModule(g, frame, fm, x, y, trans);
        }
    }

    /**
     * When flipped, the module's far edge must land at -offset, so x becomes x - (width + offset);
     * for offset 3 and width 8 the module covers x-11..x-3.
     */
    private void paintFModule(Graphics g, int frame, int fmodule, int x, int y, int trans) {
        int fm_offset = _frames_fm_start[frame] + fmodule << 2;

        int fm_flags = _fmodules[fm_offset + 3] & 0xFF;

        int module = _fmodules[fm_offset] & 0xFF;

        int xf;

        if ((trans & 1) != 0) {
            xf = x - ((_modules_w[module] & 0xFF) + _fmodules[fm_offset + 1]);
        } else {
            xf = x + _fmodules[fm_offset + 1];
        }

        int yf;

        if ((trans & 2) != 0) {
            yf = y - ((_modules_h[module] & 0xFF) + _fmodules[fm_offset + 2]);
        } else {
            yf = y + _fmodules[fm_offset + 2];
        }

        paintModule(g, module, xf, yf, trans ^ fm_flags & 0xf);
    }

    final void paintModule(Graphics g, int module, int x, int y, int trans) {
        int w = _modules_w[module] & 0xFF;
        int h = _modules_h[module] & 0xFF;

        // A width byte of 255 marks a module with no image to draw.
        if (w == 255) {
            return;
        }

        Image image = null;
        if (_modules_image != null && _modules_image[_crt_pal] != null) {
            image = _modules_image[_crt_pal][module];
        }

        // Without a cached image the module is decoded now and pooled, so repeated draws reuse it
        // until the pool evicts it.
        if (image == null) {
            int[] argb;

            if ((argb = decodeImage(module, 0)) == null) {
                return;
            }

            image = Image.createRGBImage(argb, w, h, _alpha);

            PoolImage(module, image);
        }

        // The low 3 flip/rotate bits select the drawRegion transform; anchor 0 means the top-left
        // corner is at (x, y).
        g.drawRegion(image, 0, 0, w, h, transform[trans & 7], x, y, 0);

    }

    /**
     * Expands one module's packed pixels into ARGB values starting at index dx; the result may be
     * the shared temp buffer, valid only until the next decode, and null is returned if the pixel
     * data or current palette is missing.
     */
    private int[] decodeImage(int module, int dx) {
        if ((_modules_data == null) || (_modules_data_off == null)) {
            return null;
        }
        int w = _modules_w[module] & 0xFF;
        int h = _modules_h[module] & 0xFF;
        int[] argb = null;

        int n = w * h;

        if (n >= temp.length) {
            argb = new int[n];
        } else {
            argb = temp;
        }

        int[] pal = _pal[_crt_pal];

        if (pal == null) {
            return null;
        }

        byte[] data = _modules_data;
        int offset = _modules_data_off[module] & 0xFFFF;
        n = dx;
        int end = dx + w * h;
        int len, b1;

        if (_data_format == 25840) {
            // Run-length: colour index in the low bits, run length in the high bits
            String s = Integer.toBinaryString(_i64rle_color_mask);

            while (s.length() < 8) {
                s = "0" + s;
            }

            int color;

            while (n < end) {
                b1 = data[offset++] & 0xff;
                s = Integer.toBinaryString(b1);

                while (s.length() < 8) {
                    s = "0" + s;
                }

                s = Integer.toHexString(pal[b1 & _i64rle_color_mask]);

                while (s.length() < 8) {
                    s = "0" + s;
                }

                // The low bits index the palette and the high bits hold the run length.
                color = pal[b1 & _i64rle_color_mask];

                len = b1 >> _i64rle_color_bits;

                // A run value k writes k+1 pixels: with 4 colour bits, byte 0x35 writes pal[5]
                // four times.
                while (len-- >= 0) {
                    argb[n++] = color;
                }
            }
        } else if (_data_format == 10225) {
            // Bytes above 0x7f start a run of one colour, others are single indices
            while (n < end) {
                b1 = data[offset++] & 0xff;

                // For example, bytes 0x83 0x05 write pal[5] three times.
                if (b1 > 0x7f) {
                    b1 -= 0x80;
                    int color = pal[data[offset++] & 0xff];

                    while (b1-- > 0) {
                        argb[n++] = color;
                    }
                    continue;
                }

                argb[n++] = pal[b1];
            }
        } else if (_data_format == 22258) {
            // Bytes above 0x7f start a run of raw indices, others a run of one colour
            while (n < end) {
                b1 = data[offset++] & 0xff;

                // For example, 0x82 followed by two index bytes writes those two colours; 0x04
                // 0x07 writes pal[7] four times.
                if (b1 > 0x7f) {
                    b1 -= 0x80;

                    while (b1-- > 0) {
                        argb[n++] = pal[data[offset++] & 0xff];
                    }
                } else {
                    int color = pal[data[offset++] & 0xff];

                    while (b1-- > 0) {
                        argb[n++] = color;
                    }
                }
            }
        } else if (_data_format == 5632) {
            // 4 bits per pixel
            while (n < end) {
                b1 = data[offset] & 0xff;
                argb[n++] = pal[b1 >> 4 & 0xf];
                // With an odd pixel count the last byte holds only its high nibble's pixel.
                if (n < end) {
                    argb[n++] = pal[b1 & 0xf];
                }
                offset++;
            }
        } else if (_data_format == 1024) {
            // 2 bits per pixel
            while (n < end) {
                // The high pair of bits comes first; masking with & 3 discards the sign extension
                // of the byte.
                argb[n++] = pal[data[offset] >> 6 & 3];
                argb[n++] = pal[data[offset] >> 4 & 3];
                argb[n++] = pal[data[offset] >> 2 & 3];
                argb[n++] = pal[data[offset] & 3];
                offset++;
            }
        } else if (_data_format == 512) {
            // 1 bit per pixel
            while (n < end) {
                // The most significant bit is the leftmost pixel.
                argb[n++] = pal[data[offset] >> 7 & 1];
                argb[n++] = pal[data[offset] >> 6 & 1];
                argb[n++] = pal[data[offset] >> 5 & 1];
                argb[n++] = pal[data[offset] >> 4 & 1];
                argb[n++] = pal[data[offset] >> 3 & 1];
                argb[n++] = pal[data[offset] >> 2 & 1];
                argb[n++] = pal[data[offset] >> 1 & 1];
                argb[n++] = pal[data[offset] & 1];
                offset++;
            }
        } else if (_data_format == 22018) {
            // 8 bits per pixel
            while (n < end) {
                argb[n++] = pal[data[offset++] & 0xff];
            }
        }

        return argb;
    }

    /**
     * Lays out glyph positions for str[index1..index2) (index2 < 0 means the end) into the
     * s_text_* statics and sets the total width and height; the 50-entry arrays limit one call to
     * 49 drawn glyphs, because the palette slot after the last glyph is also written.
     */
    final void updateStringSize(byte[] str, int index1, int index2) {
        int x = 0;
        int y = 0;
        // The rectangle buffer is shared with ASpriteInstance and overwritten for each glyph.
        int[] rect = ASpriteInstance._Rect;

        if (index2 < 0) {
            index2 = str.length;
        }
        s_text_w = 0;
        s_text_h = 0;

        int nchar = 0;
        s_text_char_pal[0] = -1;

        for (int i = index1; i < index2; i++) {
            int c = str[i];

            if ((c &= 0xff) > 32) {
                int aFrame;
                // Characters outside _map_char use animation frame 0.
                if (c >= _map_char.length) {
                    aFrame = 0;
                } else {
                    aFrame = _map_char[c] & 0xff;
                }

                s_text_char_pos_x[nchar] = x;
                s_text_char_pos_y[nchar] = y;
                s_text_char_aframe[nchar] = (byte) aFrame;
                nchar++;

                // The slot after the glyph is reset so that a later control byte applies to the
                // next glyph, not to this one.
                s_text_char_pal[nchar] = -1;

                getAFrameRect(rect, 0, aFrame, 0, 0, 0);

                // Advance is the glyph's right edge plus the glyph gap: glyphs with right edges 6
                // and 7 and gap 1 put the next glyph at 15.
                x += rect[2];
                x += _font_param[0];
            } else if (c == 32) {
                x += _font_param[1];
            } else if (c == 10) {
                if (x > s_text_w) {
                    s_text_w = x;
                }

                x = 0;
                y += _font_param[3] + _font_param[2];
            } else {
                // Control characters below 32 select the palette for the following text
                s_text_char_pal[nchar] = (byte) c;
            }
        }

        if (x > s_text_w) {
            s_text_w = x;
        }

        if (s_text_w > 0) {
            // The gap after the last glyph is not counted, so the example above measures 14.
            s_text_w -= _font_param[0];
        }
        // Height counts one line height per line plus the line spacing between lines.
        s_text_h = y + _font_param[2];
        s_text_length = nchar;
    }

    /**
     * Draws one line, or the s_index1/s_index2 range when set, aligned by the Graphics anchor
     * bits; palette switches embedded in the text last only for this call.
     */
    final void drawString(Graphics g, byte[] str, int x, int y, int anchor) {
        int index1 = 0;
        int index2 = str.length;
        if (s_index1 >= 0) {
            index1 = s_index1;
        }
        if (s_index2 >= 0) {
            index2 = s_index2;
        }

        int oldPal = _crt_pal;
        updateStringSize(str, index1, index2);

        if ((anchor & Graphics.RIGHT) != 0) {
            x -= s_text_w;
        } else if ((anchor & Graphics.HCENTER) != 0) {
            x -= s_text_w >> 1;
        }

        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= s_text_h;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= s_text_h >> 1;
        }

        // Palette switches take effect before the glyph they precede and stay active until the
        // next switch.
        for (int i = 0; i < s_text_length; i++) {
            if (s_text_char_pal[i] >= 0) {
                _crt_pal = s_text_char_pal[i];
            }

            paintAFrame(g, 0, s_text_char_aframe[i] & 0xFF, x + s_text_char_pos_x[i], y + s_text_char_pos_y[i], 0);

        }

        // Records the palette in effect after the last glyph, so drawStringFixedWidth can carry it
        // into the next line.
        s_lastPalette = s_text_char_pal[s_text_length];

        if (s_lastPalette < 0) {
            s_lastPalette = _crt_pal;
        }

        _crt_pal = oldPal;
    }

    /**
     * Draws newline-separated lines one below another by setting the shared index range for each
     * drawString call; no more than 100 lines fit map_line.
     */
    final void drawPage(Graphics g, byte[] str, int x, int y, int anchor) {
        int nlines = 0;
        int nchar = str.length;
        int[] map_line = new int[100];
        int i;

        for (i = 0; i < nchar; i++) {
            if (str[i] == 10) {
                map_line[nlines++] = i;
            }
        }
        map_line[nlines++] = nchar;

        int line_h = _font_param[2];
        int line_space = _font_param[3];
        // For example, 3 lines of height 10 with spacing 2 take 3*10 + 2*2 = 34 pixels.
        int h = line_h * nlines + line_space * (nlines - 1);

        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= h;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= h >> 1;
        }

        // Keeps only the horizontal anchor bits and forces TOP,
        // since the vertical shift is already applied.
        anchor = Graphics.TOP | anchor & (Graphics.HCENTER | Graphics.LEFT | Graphics.RIGHT);

        for (i = 0; i < nlines; i++) {
            // Each line starts just after the previous newline and ends before the next one.
            s_index1 = ((i > 0) ? map_line[i - 1] + 1 : 0);
            s_index2 = map_line[i];
            drawString(g, str, x, y + i * (line_h + line_space), anchor);

        }

        s_index1 = -1;
        s_index2 = -1;
    }

    static void valToStr(int val) {
        valToStr(val, 20);
    }

    /**
     * Writes the decimal digits right to left, ending just before bufferIndex, and leaves
     * s_index1..s_index2 on the text: -42 with index 20 fills bytes 17..19 with '-', '4', '2'.
     */
    static void valToStr(int val, int bufferIndex) {
        boolean sign = false;

        if (val < 0) {
            val = -val;
            sign = true;
        }
        s_index1 = bufferIndex;
        s_index2 = bufferIndex;

        do {
            _DrawValBuffer[--s_index1] = (byte) (48 + val % 10);

            val /= 10;
        } while ((s_index1 > 0) && (val != 0));

        if ((sign) && (s_index1 > 0)) {
            _DrawValBuffer[--s_index1] = (byte) 45;
        }
    }

    /**
     * The range set by valToStr is cleared after drawing so it does not affect later drawString
     * calls.
     */
    final void drawVal(Graphics g, int val, int x, int y, int anchor) {
        valToStr(val);
        drawString(g, _DrawValBuffer, x, y, anchor);
        s_index1 = -1;
        s_index2 = -1;
    }

    // Returns the index where the line starting at index has to break to fit stringWidth
    private int getStringNextLineIndex(byte[] str, int index, int stringWidth) {
        // Walks words and spaces, adding measured word widths and space widths; wordIndex2 holds
        // the last space where a break still fit.
        int w = 0;
        int wordIndex1 = index;
        int wordIndex2 = index;
        int len = str.length;
        boolean inWord = true;

        while (w < stringWidth) {
            if ((index != len) && (str[index] != 10)) {
                if (inWord) {
                    if (str[index] == 32) {
                        // updateStringSize overwrites the shared s_text_* layout, so callers must
                        // measure again before drawing.
                        updateStringSize(str, wordIndex1, index);
                        w += s_text_w;
                        if (w >= stringWidth) {
                            // If the first word alone is too wide, this returns the start index,
                            // which callers treat as taking the rest of the string.
                            return wordIndex2;
                        }
                        wordIndex2 = index;
                        inWord = false;
                    } else {
                        index++;
                    }
                } else if (str[index] == 32) {
                    w += _font_param[1];
                    index++;
                } else {
                    wordIndex1 = index;
                    inWord = true;
                }
            } else {
                if (inWord) {
                    updateStringSize(str, wordIndex1, index);
                    w += s_text_w;
                }
                // Reaching a newline or the string end while under the width makes that position
                // the break.
                if (w < stringWidth) {
                    return index;
                }
                return wordIndex2;
            }
        }

        return wordIndex2;
    }

    /**
     * Counts the wrapped lines and returns their total height, and leaves the widest measured line
     * in s_text_w.
     */
    final int getStringFixedWidthHeight(byte[] str, int stringWidth) {
        // Starting at minus the line spacing makes n lines total n heights plus n-1 spacings.
        int h = -_font_param[3];
        int maxW = 0;
        int index1 = 0;

        while (index1 < str.length) {
            int index2 = getStringNextLineIndex(str, index1, stringWidth);

            if (index2 == index1) {
                // When no break fits, the rest of the string becomes one line and its width is not
                // measured.
                index2 = str.length;
            } else {
                updateStringSize(str, index1, index2);

                if (maxW < s_text_w) {
                    maxW = s_text_w;
                }

            }

            h += _font_param[3];
            h += _font_param[2];
            // The break byte, a space or newline, is skipped and not drawn on either line.
            index1 = index2 + 1;
        }

        s_text_w = maxW;

        return h;
    }

    /**
     * Wraps str into lines no wider than stringWidth, positions the block by the vertical anchor
     * bits and draws each line with the horizontal ones; returns the block height.
     */
    final int drawStringFixedWidth(Graphics g, byte[] str, int x, int y, int stringWidth, int anchor) {
        int index1 = 0;
        int h = getStringFixedWidthHeight(str, stringWidth);

        if ((anchor & Graphics.VCENTER) != 0) {
            y -= h >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= h;
        }
        // This clears VCENTER and BOTTOM, and TOP is forced since the vertical shift is already
        // applied.
        anchor &= ~(Graphics.VCENTER | Graphics.BOTTOM);
        anchor |= Graphics.TOP;

        int old_pal = _crt_pal;
        int pal = old_pal;

        while (index1 < str.length) {
            int index2 = getStringNextLineIndex(str, index1, stringWidth);

            if (index2 == index1) {
                index2 = str.length;
            }
            s_index1 = index1;
            s_index2 = index2;
            _crt_pal = pal;
            drawString(g, str, x, y, anchor);
            // A palette switch made inside one line is carried on to the next, because each line
            // starts with the palette the previous one ended with.
            pal = s_lastPalette;
            index1 = index2 + 1;
            y += _font_param[3];
            y += _font_param[2];
        }

        s_index1 = -1;
        s_index2 = -1;
        _crt_pal = old_pal;

        return h;
    }

    // Caches the image in a ring of 100 entries, dropping the oldest cached module image
    private void PoolImage(int image, Image img) {
        if (s_poolSprs[_poolType][s_poolPos[_poolType]] != null) {
            // The slot being reused still refers to another sprite's image, so that sprite's cache
            // entry is cleared before the slot is overwritten.
            s_poolSprs[_poolType][s_poolPos[_poolType]]._modules_image[s_palIndexs[_poolType][s_poolPos[_poolType]]][s_poolModuleIndexs[_poolType][s_poolPos[_poolType]]] = null;
        }

        if (_modules_image == null) {
            _modules_image = new Image[_palettes][];
        }

        if (_modules_image[_crt_pal] == null) {
            _modules_image[_crt_pal] = new Image[_nModules];
        }

        _modules_image[_crt_pal][image] = img;
        s_poolSprs[_poolType][s_poolPos[_poolType]] = this;
        s_palIndexs[_poolType][s_poolPos[_poolType]] = _crt_pal;
        s_poolModuleIndexs[_poolType][s_poolPos[_poolType]] = image;

        s_poolPos[_poolType]++;

        if (s_poolPos[_poolType] >= 100) {
            s_poolPos[_poolType] = 0;
        }

        if (s_poolSprs[_poolType][s_poolPos[_poolType]] != null) {
            s_poolSprs[_poolType][s_poolPos[_poolType]]._modules_image[s_palIndexs[_poolType][s_poolPos[_poolType]]][s_poolModuleIndexs[_poolType][s_poolPos[_poolType]]] = null;
            s_poolSprs[_poolType][s_poolPos[_poolType]] = null;
        }
    }

    /**
     * Frees any existing pool, dropping its images from their sprites, then allocates 100-slot
     * ring arrays; the loop fills only row 0, so a sprite's _poolType must refer to a row that has
     * arrays.
     */
    public static void InitPool() {
        FreePool();

        s_poolSprs = new ASprite[2][];
        s_palIndexs = new int[2][];
        s_poolModuleIndexs = new int[2][];
        s_poolPos = new int[2];

        for (int i = 0; i < 1; i++) {
            s_poolSprs[i] = new ASprite[100];
            s_palIndexs[i] = new int[100];
            s_poolModuleIndexs[i] = new int[100];
        }
    }

    /**
     * Clears every pooled image from the sprite that owns it before dropping the pool arrays, so
     * those modules decode again on their next draw.
     */
    private static void FreePool() {
        if (s_poolSprs == null) {
            return;
        }

        for (int i = 0; i < 1; i++) {
            if (s_poolSprs[i] != null) {
                for (int j = 0; j < 100; j++) {
                    if (s_poolSprs[i][j] != null) {
                        s_poolSprs[i][j]._modules_image[s_palIndexs[i][j]][s_poolModuleIndexs[i][j]] = null;
                    }
                }
                s_poolSprs[i] = null;
            }
        }
        s_poolSprs = null;
        s_palIndexs = null;
        s_poolModuleIndexs = null;
        s_poolPos = null;
    }
}
