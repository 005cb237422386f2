/*
 * Loads a packed sprite or font resource from a byte array and draws it through MIDP Graphics.
 * parseData fills tile sizes, four-byte frame records grouped into sequences, five-byte piece
 * records and either palette-indexed compressed pixels or a packed image blob with per-palette
 * chunks. buildImages or drawTile then turn tiles into Images. Drawing runs piece → sequence →
 * tile, and each level adds its offsets and XORs its transform bits into the caller's. The text
 * routines reuse piece 0 as a glyph table and share static layout arrays and clipStart/clipEnd, so
 * calls must not interleave.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Sprite
{

	/**
	 * Shared decode target of 4096 ints, allocated lazily by buildImages. decodePixels returns
	 * this same array when a tile fits, so each decode overwrites the previous result.
	 */
	public static int[] pixelBuffer;

	private int state = 0;

	private byte[][] blockData = null;

	private int tileCount;

	/**
	 * Per-tile source position inside the packed sheet. It is read from the data only when flag
	 * bit 2 is set.
	 */
	private byte[] srcX;

	private byte[] srcY;

	/**
	 * An entry of -1 (255 unsigned) marks an empty tile; buildImages skips it and drawTile returns
	 * at once.
	 */
	byte[] tileWidth;

	byte[] tileHeight;

	/**
	 * Number of frame records in each sequence. sequenceStart holds the index of each sequence's
	 * first record in frameOffsets.
	 */
	byte[] sequenceLength;

	short[] sequenceStart;

	/**
	 * One {left, top, right, bottom} per sequence, filled by computeBounds. While it is null,
	 * getBounds recomputes the union on every call.
	 */
	private int[][] cachedBounds;

	/**
	 * Four bytes per frame record: byte 0 is the tile index, bytes 1 and 2 are signed x and y
	 * offsets, and the low nibble of byte 3 is XORed into the transform.
	 */
	byte[] frameOffsets;

	/**
	 * Piece table: pieceStart indexes the first five-byte record in pieceInfo. Each record holds a
	 * sequence index, an attribute byte, signed x and y offsets and a transform nibble.
	 */
	byte[] pieceLength;

	short[] pieceStart;

	byte[] pieceInfo;

	/**
	 * ARGB colors per palette. paletteIndex picks the one used by decodePixels and drawTile; the
	 * text code switches it temporarily.
	 */
	int[][] palettes;

	int paletteCount;

	int paletteIndex;

	/**
	 * Set by parseData when any palette entry has its top bit clear and therefore gets alpha 0.
	 */
	private boolean hasAlpha;

	private int colorCount;

	/**
	 * paletteCount chunks of 4 + 3*colorCount + 4 + colorCount bytes each. buildImages splices one
	 * chunk into pixelData before decoding the sheet.
	 */
	private byte[] paletteChunks;

	private int flags;

	private short pixelFormat;

	/**
	 * Used for format 25840: the low indexShift bits of each byte select the color, and indexMask
	 * keeps those bits.
	 */
	private int indexMask;

	private int indexShift;

	private byte[] pixelData;

	/**
	 * Start of each tile's bytes in pixelData. The values are stored as short and read with &
	 * 0xffff, so offsets up to 65535 work.
	 */
	private short[] pixelOffsets;

	/**
	 * Indexed by [palette][tile]. In packed mode only [palette][0] is used, and it holds the whole
	 * sheet.
	 */
	Image[][] images;

	/**
	 * Maps the 3-bit transform (bit 0 horizontal flip, bit 1 vertical flip) to MIDP Sprite
	 * transform codes for drawRegion. For example, 1 maps to 2 (TRANS_MIRROR) and 3 maps to 3
	 * (TRANS_ROT180).
	 */
	private static int[] transformOrder;

	static 
	{
		transformOrder = new int[]
			{
				0, 2, 1, 3, 5, 7, 4, 6
			};
	}

	/**
	 * Results of layoutText: widest line, total height and glyph count. The 50-entry arrays below
	 * hold each glyph's x, y and frame index.
	 */
	static int maxLineWidth;

	static int totalHeight;

	static int glyphCount;

	static int[] glyphX = new int[50];

	static int[] glyphY = new int[50];

	static byte[] lineGlyphs = new byte[50];

	/**
	 * glyphPalettes[i] is a palette to switch to before glyph i, or -1 for none. The entry at index
	 * glyphCount holds any switch that follows the last glyph.
	 */
	private static byte[] glyphPalettes = new byte[50];

	/**
	 * Maps a character byte to a frame index within piece 0.
	 */
	byte[] charGlyphs;

	/**
	 * [0] is the gap after each glyph, [1] the space width, and [2] plus [3] the advance for each
	 * newline.
	 */
	short[] fontMetrics;

	/**
	 * Range of the text that drawLines handles; -1 means from 0 or to the array's end. drawText,
	 * drawInt and formatInt set it.
	 */
	static int clipStart = -1;

	static int clipEnd = -1;

	/**
	 * Palette in effect after the last drawLines. drawText uses it to carry a color change across
	 * wrapped lines.
	 */
	private static int lastPalette;

	/**
	 * Digits are written right-aligned so that they end just before a chosen index.
	 */
	static byte[] digitBuffer = new byte[20];

	/**
	 * Ring buffers, one set per cacheSlot, of 40 (sprite, palette, tile) entries. They record
	 * images that drawTile created on the fly so those images can be dropped later.
	 */
	private static Sprite[][] recentSprites;

	private static int[][] recentFrames;

	private static int[][] recentPalettes;

	private static int[] recentCursor; //循环队列的头指针

	/**
	 * The header is read at absolute indices 2–7 while offset advances by 8, so the block must
	 * start at index 0 of data. Any exception ends parsing silently and keeps whatever fields were
	 * already filled.
	 */
	final void parseData(byte[] data, int offset, int base, int handle)
	{
		try
		{
			System.gc();
			try
			{
				Thread.sleep(10);
			}
			catch (Exception e)
			{}

			offset++;
			offset++;
			offset++;
			// flags = byte 5 << 24 plus the 24-bit little-endian value in bytes 2–4. For example,
			// bytes 02 00 00 01 give 0x01000002.
			int lo3 = data[2] & 0xff;
			offset++;
			lo3 += (data[3] & 0xff) << 8;
			offset++;
			lo3 += (data[4] & 0xff) << 0x10;

			offset++;
			int sh3 = data[5] & 0xff;
			flags = (sh3 << 24) + lo3;

			offset++;
			int lo = data[6] & 0xff;
			offset++;
			int sh = data[7] & 0xff;
			tileCount = lo + (sh << 8);
			int lastTile = tileCount - 1;

			if (tileCount > 0) 
			{
				if ((flags & 0x22) != 0)
				{
					srcX = new byte[tileCount];
					srcY = new byte[tileCount];
				}
				tileWidth = new byte[tileCount];
				tileHeight = new byte[tileCount];
				for (int i = 0; i < tileCount; i++)
				{
					if ((flags & 2) != 0)
					{
						srcX[i] = data[offset++];
						srcY[i] = data[offset++];
					}
					tileWidth[i] = data[offset++];
					if (tileWidth[i] == -1)
					{
						// empty tile: skip the rest of its entry
						offset += 6;
					}
					else
					{
						tileHeight[i] = data[offset++];
					}
				}
			}

			int cnt1;
			int byteVal;

			cnt1 = data[offset++] & 0xff;
			byteVal = data[offset++] & 0xff;
			cnt1 += byteVal << 8;
			if (cnt1 > 0)
			{
				// Each frame record is 4 bytes, so the count is shifted left by 2.
				frameOffsets = new byte[cnt1 << 2];
				System.arraycopy(data, offset, frameOffsets, 0, frameOffsets.length);
				offset += frameOffsets.length;
			}

			cnt1 = data[offset++] & 0xff;
			byteVal = data[offset++] & 0xff;
			cnt1 += byteVal << 8;
			if (cnt1 > 0)
			{
				int tempOffset = 0;
				sequenceLength = new byte[cnt1];
				sequenceStart = new short[cnt1];
				for (int i = 0; i < cnt1; i++)
				{
					// Each sequence entry is a length, one skipped byte and a little-endian 16-bit
					// start index.
					sequenceLength[i] = data[offset++];
					offset++;
					sequenceStart[i] = (short) ((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));
					tempOffset += 4;
				}
				offset += tempOffset;
			}

			cnt1 = data[offset++] & 0xff;
			byteVal = data[offset++] & 0xff;
			cnt1 += byteVal << 8;
			if (cnt1 > 0)
			{
				pieceInfo = new byte[cnt1 * 5];
				System.arraycopy(data, offset, pieceInfo, 0, this.pieceInfo.length);
				offset += pieceInfo.length;
			}

			cnt1 = data[offset++] & 0xff;
			byteVal = data[offset++] & 0xff;
			cnt1 += byteVal << 8;
			if (cnt1 > 0)
			{
				pieceLength = new byte[cnt1];
				pieceStart = new short[cnt1];
				for (int i = 0; i < cnt1; i++)
				{
					// Piece index entries use the same layout: a record count, one skipped byte
					// and a 16-bit start into pieceInfo.
					pieceLength[i] = data[offset++];
					offset++;
					pieceStart[i] = (short) ((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));
				}
			}

			// Without tiles there is no pixel block, so parsing stops after the tables.
			if (tileCount <= 0)
			{
				System.gc();
				try
				{
					Thread.sleep(10);
				}
				catch (Exception localException)
				{}
				return;
			}

			// palette-indexed pixel data
			if ((this.flags & 0x1000000) != 0)
			{
				// Palette block: a 16-bit type, then a palette count, then colors per palette,
				// where 0 means 256. Only type 21781 fills the colors; any other type leaves them
				// zero.
				cnt1 = data[offset++] & 0xff;
				byteVal = data[offset++] & 0xff;
				cnt1 += (byteVal << 8);
				this.paletteCount = (data[offset++] & 0xff);
				int colorsPerPalette;
				if ((colorsPerPalette = data[offset++] & 0xff) == 0)
					colorsPerPalette = 256;
				this.palettes = new int[this.paletteCount][];
				for (int pal = 0; pal < this.paletteCount; pal++)
				{
					this.palettes[pal] = new int[colorsPerPalette];
					int colorIdx;
					if (cnt1 == 21781)
					{
						colorIdx = 0;
						while (colorIdx < colorsPerPalette)
						{
							byteVal = data[offset++] & 0xff;
							int rgb555 = data[offset++] & 0xff;
							// 15-bit color expanded to 24 bits, with bit 15 choosing opaque. For
							// example, 0xFC00 has the top bit set and red 31, so it becomes
							// 0xFF000000 | 0xF80000 = 0xFFF80000.
							rgb555 = byteVal + (rgb555 << 8);
							int alpha = -16777216;
							if ((rgb555 & 0x8000) != 32768)
							{
								alpha = 0;
								this.hasAlpha = true;
							}
							this.palettes[pal][colorIdx] = (alpha | ((rgb555 & 0x7c00) << 9)
									| ((rgb555 & 0x3e0) << 6) | ((rgb555 & 0x1f) << 3));
							colorIdx++;
						}
					}
				}

				cnt1 = data[offset++] & 0xff;
				byteVal = data[offset++] & 0xff;
				this.pixelFormat = (short) (cnt1 + (byteVal << 8));
				if (this.pixelFormat == 25840)
				{
					// The mask grows to cover every index below colorsPerPalette. For 16 colors,
					// 15 needs four shifts, giving indexShift 4 and indexMask 15.
					int index = colorsPerPalette - 1;
					this.indexMask = 1;
					this.indexShift = 0;
					while (index != 0)
					{
						index = index >> 1;
						this.indexMask <<= 1;
						this.indexShift += 1;
					}
					this.indexMask -= 1;
				}
				if (tileCount > 0)
				{
					// Two passes over the length-prefixed tile chunks. The first records each
					// tile's offset and the total size, and the second copies the bytes into one
					// compact pixelData array.
					this.pixelOffsets = new short[tileCount];
					int tempOffset = 0;
					int ptrN = offset;
					int tile = 0;
					while (tile <= lastTile)
					{
						byteVal = data[ptrN] & 0xff;
						cnt1 = data[ptrN + 1] & 0xff;
						byteVal += cnt1 << 8;
						ptrN += 2;

						this.pixelOffsets[tile++] = (short) tempOffset;
						ptrN += byteVal;
						tempOffset += byteVal;
					}
					while (tile < tileCount)
					{
						this.pixelOffsets[tile++] = -1;
					}
					this.pixelData = new byte[tempOffset];
					tile = 0;
					while (tile < tileCount)
					{
						cnt1 = data[offset] & 0xff;
						byteVal = data[offset + 1] & 0xff;
						cnt1 += byteVal << 8;
						offset += 2;
						if (this.pixelOffsets[tile] != -1)
						{
							System.arraycopy(data, offset, this.pixelData, this.pixelOffsets[tile] & 0xffff,
									cnt1);
						}
						offset += cnt1;
						tile++;
					}
				}
			}

			// packed image data with per-palette chunks
			if ((this.flags & 0x20000000) != 0)
			{
				// Packed mode: pixelData receives a complete encoded image of 16-bit length,
				// followed by the palette chunks. For example, colorCount 16 gives chunks of
				// 4+48+4+16 = 72 bytes.
				cnt1 = data[offset++] & 0xff;
				byteVal = data[offset++] & 0xff;
				int pixelDataLength = cnt1 + (byteVal << 8);
				this.pixelData = new byte[pixelDataLength];
				System.arraycopy(data, offset, this.pixelData, 0, pixelDataLength);
				offset += pixelDataLength;

				this.paletteCount = (data[offset++] & 0xff);
				this.colorCount = (data[offset++] & 0xff);
				if (this.colorCount == 0)
				{
					this.colorCount = 256;
				}
				int imageDataSize = 4 + (this.colorCount * 3) + 4 + this.colorCount;
				this.paletteChunks = new byte[this.paletteCount * imageDataSize];
				System.arraycopy(data, offset, this.paletteChunks, 0, this.paletteCount * imageDataSize);
			}

			System.gc();
			try
			{
				Thread.sleep(10);
			}
			catch (Exception localException2)
			{}
			return;

		}
		catch (Exception x)
		{}
	}

	/**
	 * Fills cachedBounds once, so later getBounds calls copy from it instead of recomputing. It
	 * needs sequenceLength to have been parsed.
	 */
	public final void computeBounds()
	{
		if (this.cachedBounds != null)
		{
			return;
		}

		int seqCount = this.sequenceLength.length;
		this.cachedBounds = new int[seqCount][4];
		for (int i = 0; i < seqCount; i++)
		{
			computeSequenceBounds(this.cachedBounds[i], i);
		}

		return;
	}

	/**
	 * Decodes every non-empty tile for one palette into an Image up front, or builds the packed
	 * sheet. paletteIndex is swapped in around the loop because decodePixels reads it, and it is
	 * restored afterwards.
	 */
	public final void buildImages(int paletteIdx, int reserved1, int reserved2, int reserved3)
	{
		if (this.tileCount == 0)
		{
			return;
		}

		int frameEnd = this.tileCount - 1;
		if (this.images == null)
		{
			// The outer array is sized by paletteCount once, so paletteIdx must be below that
			// count.
			this.images = new Image[this.paletteCount][];
		}
		if ((this.flags & 0x1000000) != 0)
		{
			if (this.images[paletteIdx] == null)
			{
				this.images[paletteIdx] = new Image[this.tileCount];
			}

			if (pixelBuffer == null)
			{
				pixelBuffer = new int[4096];
			}

			int frame = 0;
			int width;
			int height;
			boolean hasAlpha = false;
			int oldPalette = this.paletteIndex;
			this.paletteIndex = paletteIdx;

			System.gc();
			try
			{
				Thread.sleep(10);
			}
			catch (Exception e)
			{}

			for (;;)
			{
				if (frame > frameEnd)
					break;

				if (this.tileWidth[frame] != -1)
				{
					width = this.getTileWidth(frame);

					height = this.getTileHeight(frame);

					if ((width > 0) && (height > 0))
					{
						int pixels[] = this.decodePixels(frame, 0);
						if (pixels != null)
						{
							int pixelCount = width * height;
							for (int offset = 0; offset < pixelCount; offset++)
							{
								// hasAlpha is not reset per tile, so once one tile has a
								// non-opaque pixel, every later tile in this loop is also created
								// with alpha.
								if ((pixels[offset] & -16777216) != -16777216)
								{
									hasAlpha = true;
									break;
								}
							}
							this.images[paletteIdx][frame] = Image.createRGBImage(pixels, width, height, hasAlpha);
						}
					}
				}
				
				frame++;
			}

			System.gc();
			try
			{
				Thread.sleep(10);
			}
			catch (Exception localException2)
			{}

			this.paletteIndex = oldPalette;
		}

		if ((this.flags & 0x20000000) != 0)
		{
			try
			{
				if (this.images[paletteIdx] == null)
				{
					this.images[paletteIdx] = new Image[1];
				}
				int paletteDataSize = 4 + (this.colorCount * 3);
				int imageDataSize = 4 + this.colorCount;
				// The chosen palette chunk is copied into pixelData at fixed position 41. The rest
				// of the chunk goes 8 bytes after the palette part, and then the whole blob is
				// decoded by createImage.
				System.arraycopy(this.paletteChunks, (paletteIdx * (paletteDataSize + imageDataSize)), this.pixelData, 41,
						paletteDataSize);
				System.arraycopy(this.paletteChunks, ((paletteIdx * (paletteDataSize + imageDataSize)) + paletteDataSize),
						this.pixelData, 41 + paletteDataSize + 8, imageDataSize);
				this.images[paletteIdx][0] = Image.createImage(this.pixelData, 0, this.pixelData.length);
			}
			catch (Exception localException3)
			{}
		}

		System.gc();
		try
		{
			Thread.sleep(10);
		}
		catch (Exception localException4)
		{}
		return;
	}

	/**
	 * After this, decodePixels returns null, so only tiles already held in images can still be
	 * drawn.
	 */
	final void releaseBuffers()
	{
		this.palettes = null;
		this.pixelData = null;
		this.pixelOffsets = null;
		System.gc();
		try
		{
			Thread.sleep(10);
		}
		catch (Exception e)
		{}

		return;
	}

	final int getPieceTicks(int pieceId, int frameIdx)
	{
		// Reads byte 1 of the piece record, unsigned.
		return this.pieceInfo[(this.pieceStart[pieceId] + frameIdx) * 5 + 1] & 0xff;
	}

	final int getPieceLength(int piece)
	{
		return this.pieceLength[piece] & 0xff;
	}

	final int getTileWidth(int tile)
	{
		return this.tileWidth[tile] & 0xff;
	}

	final int getTileHeight(int tile)
	{
		return this.tileHeight[tile] & 0xff;
	}

	final int getFrameTile(int sequence, int frame)
	{
		int index = (this.sequenceStart[sequence] + frame) << 2;
		return this.frameOffsets[index] & 0xff;
	}

	final int getFrameX(int sequence, int frame)
	{
		int index = (this.sequenceStart[sequence] + frame) << 2;
		// Unlike getFrameTile, bytes 1–3 are returned signed.
		return this.frameOffsets[index + 1];
	}

	final int getFrameY(int sequence, int frame)
	{
		int index = (this.sequenceStart[sequence] + frame) << 2;
		return this.frameOffsets[index + 2];
	}

	final int getFrameTransform(int sequence, int frame)
	{
		int index = (this.sequenceStart[sequence] + frame) << 2;
		return this.frameOffsets[index + 3];
	}

	final int getPieceSequence(int piece, int p)
	{
		int index = (this.pieceStart[piece] + p) * 5;
		return this.pieceInfo[index] & 0xff;
	}

	/**
	 * Offsets are applied only when bit 0x20 is set. They are added when the matching flip bit is
	 * set and subtracted otherwise; then the record's transform nibble is XORed in.
	 */
	final void fillPieceBounds(int[] bounds, int piece, int p, int x, int y, int transform)
	{
		int offset = (this.pieceStart[piece] + p) * 5;
		int sequence = this.pieceInfo[offset] & 0xff;
		if ((transform & 0x20) != 0)
		{
			if ((transform & 0x1) != 0)
			{
				x += this.pieceInfo[offset + 2];
			}
			else
			{
				x -= this.pieceInfo[offset + 2];
			}
			
			if ((transform & 0x2) != 0)
			{
				y += this.pieceInfo[offset + 3];
			}
			else
			{
				y -= this.pieceInfo[offset + 3];
			}
		}
		
		this.getBounds(bounds, sequence, x, y, transform ^ (this.pieceInfo[offset + 4] & 0xf));
	}

	/**
	 * A flip mirrors the rectangle about the origin before translating. For example, left -3 and
	 * right 5 under bit 0 become left -5 and right 3; then x is added to both.
	 */
	final void getBounds(int[] bounds, int sequence, int x, int y, int transform)
	{
		if (this.cachedBounds == null)
		{
			computeSequenceBounds(bounds, sequence);
		}
		else
		{
			System.arraycopy(this.cachedBounds[sequence], 0, bounds, 0, 4);
		}

		if ((transform & 0x1) != 0)
		{
			int left = bounds[0];
			bounds[0] = -bounds[2];
			bounds[2] = -left;
		}

		if ((transform & 0x2) != 0)
		{
			int top = bounds[1];
			bounds[1] = -bounds[3];
			bounds[3] = -top;
		}

		bounds[0] += x;
		bounds[2] += x;
		bounds[1] += y;
		bounds[3] += y;
	}

	/**
	 * Union of the rectangles of all frames in the sequence, using bounds as scratch. An empty
	 * sequence yields an all-zero rectangle.
	 */
	private void computeSequenceBounds(int[] bounds, int sequence)
	{
		if (this.sequenceLength[sequence] == 0)
		{
			bounds[0] = 0;
			bounds[1] = 0;
			bounds[2] = 0;
			bounds[3] = 0;
			return;
		}

		computeFrameRect(bounds, sequence, 0);
		int count = this.sequenceLength[sequence] & 0xff;
		int minX = bounds[0];
		int minY = bounds[1];
		int maxX = bounds[2];
		int maxY = bounds[3];
		for (int i = 1; i < count; i++)
		{
			computeFrameRect(bounds, sequence, i);
			if (bounds[0] < minX)
			{
				minX = bounds[0];
			}

			if (bounds[1] < minY)
			{
				minY = bounds[1];
			}

			if (bounds[2] > maxX)
			{
				maxX = bounds[2];
			}

			if (bounds[3] > maxY)
			{
				maxY = bounds[3];
			}
		}

		bounds[0] = minX;
		bounds[1] = minY;
		bounds[2] = maxX;
		bounds[3] = maxY;
	}

	private void computeFrameRect(int[] bounds, int sequence, int frame)
	{
		// Rectangle from the record's signed x and y offsets (bytes 1 and 2) plus the size of the
		// tile named in byte 0.
		bounds[0] = getFrameX(sequence, frame);
		bounds[1] = getFrameY(sequence, frame);
		bounds[2] = bounds[0] + (this.tileWidth[(this.frameOffsets[(this.sequenceStart[sequence] + frame) << 2] & 0xff)] & 0xff);
		bounds[3] = bounds[1] + (this.tileHeight[(this.frameOffsets[(this.sequenceStart[sequence] + frame) << 2] & 0xff)] & 0xff);
		return;
	}

	/**
	 * Offsets are subtracted when flipped so the piece mirrors around its anchor. The record's
	 * nibble is XORed into the caller's transform.
	 */
	final void drawPiece(Graphics g, int piece, int p, int x, int y, int transform)
	{
		int offset = (this.pieceStart[piece] + p) * 5;
		int sequence = this.pieceInfo[offset] & 0xff;
		if ((transform & 0x1) != 0)
		{
			x -= this.pieceInfo[offset + 2];
		}
		else
		{
			x += this.pieceInfo[offset + 2];
		}
		if ((transform & 0x2) != 0)
		{
			y -= this.pieceInfo[offset + 3];
		}
		else
		{
			y += this.pieceInfo[offset + 3];
		}
		drawSequence(g, sequence, x, y, transform ^ (this.pieceInfo[offset + 4] & 0xf));
	}

	final void drawSequence(Graphics g, int sequence, int x, int y, int transform)
	{
		int len = sequenceLength[sequence] & 0xff;
		for (int k = 0; k < len; k++)
		{
			int x1, y1;
			x1 = x;
			y1 = y;
			int tile = this.getFrameTile(sequence, k);
			if ((transform & 0x1) != 0)
			{
				// Under a horizontal flip the tile moves left by its offset plus its width. For
				// example, x=100, offset 4 and width 10 draw at 104..114 unflipped and at 86..96
				// flipped, a mirror image about 100.
				x1 -= (this.tileWidth[tile] & 0xff) + this.getFrameX(sequence, k);
			}
			else
			{
				x1 += this.getFrameX(sequence, k);
			}
			if ((transform & 0x2) != 0)
			{
				y1 -= (this.tileHeight[tile] & 0xff) + this.getFrameY(sequence, k);
			}
			else
			{
				y1 += this.getFrameY(sequence, k);
			}
			// & binds tighter than ^, so only the low nibble of byte 3 is XORed in.
			this.drawTile(g, tile, x1, y1, transform ^ this.getFrameTransform(sequence, k) & 0xf);
		}
	}

	/**
	 * Anchor 0 is treated by MIDP as top-left. In indexed mode a missing image is decoded and
	 * cached here; clearCache must have run first, and it allocates ring arrays only for cacheSlot
	 * 0.
	 */
	final void drawTile(Graphics g, int frameId, int x, int y, int transform)
	{
		int width = this.tileWidth[frameId] & 0xff;
		int height = this.tileHeight[frameId] & 0xff;
		if (width == 255)
		{
			return;
		}

		Image img = null;
		if ((this.flags & 0x1000000) != 0)
		{
			if ((this.images != null) && (this.images[this.paletteIndex] != null))
			{
				img = this.images[this.paletteIndex][frameId];
			}

			if (img == null)
			{
				int pixels[] = decodePixels(frameId, 0);
				if (pixels == null)
				{
					return;
				}
				img = Image.createRGBImage(pixels, width, height, this.hasAlpha);
				// The entry at the cursor is evicted by nulling its image before the new one is
				// stored. After the cursor advances, the next entry is evicted too, so at most 39
				// images per slot stay alive.
				if (recentSprites[this.cacheSlot][recentCursor[this.cacheSlot]] != null)
				{
					recentSprites[this.cacheSlot][recentCursor[this.cacheSlot]].images[recentPalettes[this.cacheSlot][recentCursor[this.cacheSlot]]][recentFrames[this.cacheSlot][recentCursor[this.cacheSlot]]] = null;
				}

				if (this.images == null)
				{
					this.images = new Image[this.paletteCount][];
				}

				if (this.images[this.paletteIndex] == null)
				{
					this.images[this.paletteIndex] = new Image[this.tileCount];
				}

				this.images[this.paletteIndex][frameId] = img;
				recentSprites[this.cacheSlot][recentCursor[this.cacheSlot]] = this;
				recentPalettes[this.cacheSlot][recentCursor[this.cacheSlot]] = this.paletteIndex;
				recentFrames[this.cacheSlot][recentCursor[this.cacheSlot]] = frameId;
				recentCursor[this.cacheSlot] += 1;
				if (recentCursor[this.cacheSlot] >= 40)
				{
					recentCursor[this.cacheSlot] = 0;
				}

				if (recentSprites[this.cacheSlot][recentCursor[this.cacheSlot]] != null)
				{
					recentSprites[this.cacheSlot][recentCursor[this.cacheSlot]].images[recentPalettes[this.cacheSlot][recentCursor[this.cacheSlot]]][recentFrames[this.cacheSlot][recentCursor[this.cacheSlot]]] = null;
					recentSprites[this.cacheSlot][recentCursor[this.cacheSlot]] = null;
				}
			}

			g.drawRegion(img, 0, 0, width, height, transformOrder[(transform & 7)], x, y, 0);
		}

		if ((this.flags & 0x20000000) != 0)
		{
			// A palette with no built sheet falls back to palette 0.
			if (this.paletteIndex >= this.images.length)
			{
				this.paletteIndex = 0;
			}
			if (this.images[this.paletteIndex] == null)
			{
				this.paletteIndex = 0;
			}
			g.drawRegion((this.images[this.paletteIndex])[0], this.srcX[frameId] & 0xff, this.srcY[frameId] & 0xff,
					width, height, transformOrder[(transform & 7)], x, y, 0);
		}

		return;
	}

	/**
	 * Returns the shared pixelBuffer when the tile fits in 4096 pixels, otherwise a new array. It
	 * returns null when the data was released or the palette slot is null. An unrecognized format
	 * returns the buffer unchanged.
	 */
	private int[] decodePixels(int frameId, int unused)
	{
		if ((this.pixelData == null) || (this.pixelOffsets == null))
			return null;
		int width = this.tileWidth[frameId] & 0xff;
		int height = this.tileHeight[frameId] & 0xff;
		int pixels[] = null;
		if (width * height > pixelBuffer.length)
		{
			pixels = new int[width * height];
		}
		else
		{
			pixels = pixelBuffer;
		}

		int palette[];
		if ((palette = this.palettes[this.paletteIndex]) == null)
		{
			return null;
		}

		byte[] data = this.pixelData;
		int ptr = this.pixelOffsets[frameId] & 0xffff;
		
		int out = 0;
		int end = out + (width * height);
		if (this.pixelFormat == 25840)
		{
			String indexMaskStr = Integer.toBinaryString(this.indexMask);
			while (indexMaskStr.length() < 8)
			{
				indexMaskStr = "0" + indexMaskStr;
			}

			int pos = out;

			while (pos < end)
			{
				int flag = data[ptr++] & 0xff;
				String flagStr = Integer.toBinaryString(flag);
				while (flagStr.length() < 8)
				{
					flagStr = "0" + flagStr;
				}

				String iStr = Integer.toHexString(palette[flag & this.indexMask]);
				while (iStr.length() < 8)
				{
					iStr = "0" + iStr;
				}
				// low bits select the color, high bits hold the run length minus one
				int color = palette[flag & this.indexMask];
				// The run length minus one sits in the high bits. With shift 4, byte 0x23 gives
				// color 3 and times 2, so three pixels are written.
				int times = flag >> this.indexShift;
				while (times-- >= 0)
				{
					pixels[pos++] = color;
				}
			}
		}
		else if (this.pixelFormat == 10225) //8bit,run
		{
			while (out < end)
			{
				int header = data[ptr++] & 0xff;
				// For example, bytes 0x83 0x05 write palette color 5 three times, and a byte of
				// 127 or less is itself a single pixel's index.
				if (header > 127)
				{ //repeat mode
					int col = data[ptr++] & 0xff;
					col = palette[col];
					header -= 128;
					while (header-- > 0)
					{
						pixels[out++] = col;
					}
				}
				else
				{ //literal pixel
					
					pixels[out++] = palette[header];
				}
			}
		}
		else if (this.pixelFormat == 22258)
		{
			int header;
			while (out < end)
			{
				//当前数据块为 header
				header = data[ptr++] & 0xff;
				if (header > 127)
				{
					// Here the roles swap: a high header is followed by header-128 literal
					// indices, and a low header repeats the next index. A header of 0 consumes one
					// index and writes nothing.
					header -= 128;
					while (header-- > 0)
					{
						pixels[out++] = palette[(data[ptr++] & 0xff)];
					}
				}
				else
				{
					int color = palette[(data[ptr++] & 0xff)];
					while (header-- > 0)
					{
						pixels[out++] = color;
					}
				}
			}
		}

		else if (this.pixelFormat == 5632) //4bit
		{
			// Two pixels per byte, high nibble first. With an odd count, such as 3x3 = 9 with
			// evenEnd 8, the last byte supplies only its high nibble.
			int evenEnd = end >> 1 << 1;
			while (out < evenEnd)
			{
				pixels[out++] = palette[(data[ptr] >> 4 & 0xf)];
				pixels[out++] = palette[(data[ptr] & 0xf)];
				ptr++;
			}
			if (evenEnd != end)
			{
				pixels[out] = palette[(data[ptr] >> 4 & 0xf)];
			}
		}

		else if (this.pixelFormat == 1024) //2bit
		{
			while (out < end)
			{
				// Four pixels per byte, most significant pair first.
				pixels[out++] = palette[(data[ptr] >> 6 & 0x3)];
				pixels[out++] = palette[(data[ptr] >> 4 & 0x3)];
				pixels[out++] = palette[(data[ptr] >> 2 & 0x3)];
				pixels[out++] = palette[(data[ptr] & 0x3)];
				ptr++;
			}
		}
		else if (this.pixelFormat == 512) //1bit
		{
			while (out < end)
			{
				// Eight pixels per byte, most significant bit first.
				pixels[out++] = palette[(data[ptr] >> 7 & 0x1)];
				pixels[out++] = palette[(data[ptr] >> 6 & 0x1)];
				pixels[out++] = palette[(data[ptr] >> 5 & 0x1)];
				pixels[out++] = palette[(data[ptr] >> 4 & 0x1)];
				pixels[out++] = palette[(data[ptr] >> 3 & 0x1)];
				pixels[out++] = palette[(data[ptr] >> 2 & 0x1)];
				pixels[out++] = palette[(data[ptr] >> 1 & 0x1)];
				pixels[out++] = palette[(data[ptr] & 0x1)];
				ptr++;
			}
		}
		
		else if (this.pixelFormat == 22018)
		{
			while (out < end)
			{
				pixels[out++] = palette[(data[ptr++] & 0xff)];
			}
		}
		return pixels;
	}

	/**
	 * Bytes above 32 are glyphs, advanced by their right edge from fillPieceBounds plus the gap
	 * [0]. Space adds [1], and newline records the widest line and moves y down. Two glyphs of
	 * width 6 and 7 with gap 1 give 15, trimmed to 14 at the end.
	 */
	final void layoutText(byte[] text, int start, int end)
	{
		int lineWidth = 0;
		int[] bounds = AnimatedSprite.bounds;
		if (end < 0)
			end = text.length;
		maxLineWidth = 0;
		totalHeight = 0;
		int count = 0;
		glyphPalettes[0] = -1;
		int pos = start;
		while (pos < end)
		{
			int num = text[pos] & 0xff;
			if (num > 32)
			{
				int glyph;
				if (num >= this.charGlyphs.length)
				{
					glyph = 0;
				}
				else
				{
					glyph = this.charGlyphs[num] & 0xff;
				}

				glyphX[count] = lineWidth;
				glyphY[count] = totalHeight;
				lineGlyphs[count] = (byte) glyph;
				count++;
				glyphPalettes[count] = -1;
				fillPieceBounds(bounds, 0, glyph, 0, 0, 0);
				lineWidth += bounds[2];
				lineWidth += this.fontMetrics[0];
			}
			else if (num == 32)
			{
				lineWidth += this.fontMetrics[1];
			}
			else if (num == 10)
			{
				if (lineWidth > maxLineWidth)
				{
					maxLineWidth = lineWidth;
				}
				lineWidth = 0;
				totalHeight += this.fontMetrics[3] + this.fontMetrics[2];
			}
			else
			{
				// control code: palette switch for the following glyphs
				if ((GameCanvas.screen != 25) && (num == 1))
				{
					num = 0;
				}
				glyphPalettes[count] = (byte) num;
			}
			pos++;
		}

		if (lineWidth > maxLineWidth)
		{
			maxLineWidth = lineWidth;
		}
		if (maxLineWidth > 0)
		{
			maxLineWidth -= this.fontMetrics[0];
		}
		// Only [2] is added for the last line, because newlines already added [3]+[2] for the
		// earlier ones.
		totalHeight += this.fontMetrics[2];
		glyphCount = count;

		return;
	}

	final void drawLines(Graphics g, byte[] text, int x, int y, int transform)
	{
		int start = clipStart >= 0 ? clipStart : 0;
		int end = clipEnd >= 0 ? clipEnd : text.length;
		int savedPalette = this.paletteIndex;
		layoutText(text, start, end);
		// Bit 8 right-aligns and bit 1 centers horizontally; bit 0x20 bottom-aligns and bit 2
		// centers vertically.
		if ((transform & 8) != 0)
		{
			x -= maxLineWidth;
		}
		else if ((transform & 1) != 0)
		{
			x -= maxLineWidth >> 1;
		}
		if ((transform & 0x20) != 0)
		{
			y -= totalHeight;
		}
		else if ((transform & 2) != 0)
		{
			y -= totalHeight >> 1;
		}
		
		for (int i = 0; i < glyphCount; i++)
		{
			if (glyphPalettes[i] >= 0)
			{
				this.paletteIndex = glyphPalettes[i];
			}
		
			drawPiece(g, 0, lineGlyphs[i] & 0xff, x + glyphX[i], y + glyphY[i], 0);
		}

		// Records the palette in effect after this text so the next wrapped line starts with it.
		if ((lastPalette = glyphPalettes[glyphCount]) < 0)
		{
			lastPalette = this.paletteIndex;
		}
		this.paletteIndex = savedPalette;

		return;
	}

	/**
	 * Measures word by word with layoutText and adds a space width per gap. It returns the end of
	 * the text or line when that fits, else the last space before the width ran out. If the first
	 * word already fails it returns start, and callers then take the rest of the text.
	 */
	private int findLineBreak(byte[] text, int start, int maxWidth)
	{
		int off = start;
		int textEnd = text.length;
		boolean inWord = true;
		int width = 0;
		int lastBreak = off;
		int wordStart = off;
		while (width < maxWidth)
		{
			if ((off == textEnd) || (text[off] == 10))
			{
				if (inWord)
				{
					layoutText(text, wordStart, off);
					width += maxLineWidth;
				}
				if (width < maxWidth)
					return off;
				return lastBreak;
			}
			else if (inWord)
			{
				if (text[off] == 32)
				{
					layoutText(text, wordStart, off);
					width += maxLineWidth;
					if (width >= maxWidth)
					{
						return lastBreak;
					}
					lastBreak = off;
					inWord = false;
				}
				else
				{
					off++;
				}
			}
			else if (text[off] == 32)
			{
				width += this.fontMetrics[1];
				off++;
			}
			else
			{
				wordStart = off;
				inWord = true;
			}
		}

		return lastBreak;
	}

	/**
	 * Each line adds three quarters of [3]+[2], starting from -[3]. With [3]=4 and [2]=12, two
	 * lines give -4+24 = 20. maxLineWidth is left holding the widest line.
	 */
	final int measureHeight(byte[] text, int maxWidth)
	{
		int off = 0;
		int rawHeight = -this.fontMetrics[3];
		int maxLen = 0;
		while (off < text.length)
		{
			int brkPt = findLineBreak(text, off, maxWidth);
			if (brkPt == off)
			{
				brkPt = text.length;
			}
			else
			{
				layoutText(text, off, brkPt);
				if (maxLen < maxLineWidth)
				{
					maxLen = maxLineWidth;
				}
			}
			rawHeight += (this.fontMetrics[3] + this.fontMetrics[2]) * 3 / 4;
			off = brkPt + 1;
		}
		maxLineWidth = maxLen;
		return rawHeight;
	}

	final int drawText(Graphics g, byte[] text, int x, int y, int width, int transform)
	{
		int off = 0;
		int rawHeight = measureHeight(text, width);
		int adjX = x;
		int adjY = y;
		if ((transform & 2) == 0)
		{
			if ((transform & 0x20) != 0)
			{
				adjY -= rawHeight;
			}
		}
		else
		{
			adjY -= rawHeight >> 1;
		}
		// Clears bits 2 and 0x20 and sets 0x10, so drawLines keeps the horizontal alignment but
		// does not re-align each line vertically.
		int newTrans = transform & 0xffffffdd | 0x10;
		int cachedPal;
		int savedPal = cachedPal = this.paletteIndex;
		while (off < text.length)
		{
			int brkPt = findLineBreak(text, off, width);
			if (brkPt == off)
			{
				brkPt = text.length;
			}
			clipStart = off;
			clipEnd = brkPt;
			this.paletteIndex = cachedPal;
			drawLines(g, text, adjX, adjY, newTrans);
			cachedPal = lastPalette;
			off = brkPt + 1;
			adjY += (this.fontMetrics[3] + this.fontMetrics[2]) * 3 / 4;
		}
		clipStart = -1;
		clipEnd = -1;
		this.paletteIndex = savedPal;

		return rawHeight;
	}

	/**
	 * Writes digits right to left so they end just before index end, and leaves clipStart..clipEnd
	 * spanning the result. For -42 with end 20: '2' goes at 19, '4' at 18 and '-' at 17, so the
	 * range is 17..20.
	 */
	static void formatInt(int val, int end)
	{
		int i = val;
		boolean neg = false;
		if (i < 0)
		{
			i = -i;
			neg = true;
		}
		clipStart = end;
		clipEnd = end;
		do
		{
			digitBuffer[(--clipStart)] = (byte) (48 + i % 10);
			i /= 10;
			
		}
		while ((clipStart > 0) && (i != 0));
		if ((neg) && (clipStart > 0))
		{
			digitBuffer[(--clipStart)] = 45;
		}
	}

	/**
	 * Formats val the same way ending at index 20. It then draws at the fixed point (144, 1) with
	 * transform 20, which has none of the alignment bits drawLines checks, so the text is drawn
	 * from the top-left.
	 */
	final void drawInt(Graphics g, int val, int maxWidth, int places, int transform)
	{
		int i = val;
		boolean neg = false;
		if (i < 0)
		{
			i = -i;
			neg = true;
		}
		int start = 20;
		clipStart = start;
		clipEnd = start;
		do
		{
			digitBuffer[(--clipStart)] = (byte) (48 + i % 10);
			i /= 10;
		}
		while ((clipStart > 0) && (i != 0));
		if ((neg) && (clipStart > 0))
		{
			digitBuffer[(--clipStart)] = 45;
		}

		drawLines(g, digitBuffer, 144, 1, 20);
		clipStart = -1;
		clipEnd = -1;
		return;
	}

	/**
	 * Drops every image still referenced by slot 0's ring, then allocates three slot tables. Only
	 * slot 0 gets its 40-entry arrays, and all its cursors start at 0.
	 */
	public static void clearCache()
	{
		if (recentSprites != null)
		{
			int slot = 0;
			if (recentSprites[slot] != null)
			{
				for (int i = 0; i < 40; i++)
				{
					if (recentSprites[slot][i] == null)
					{
						continue;
					}
					//释放缓存的图像
					recentSprites[slot][i].images[(recentPalettes[slot][i])][(recentFrames[slot][i])] = null;
				}
				recentSprites[slot] = null;
			}
			recentSprites = null;
			recentPalettes = null;
			recentFrames = null;
			recentCursor = null;
		}
		
		recentSprites = new Sprite[3][];
		recentPalettes = new int[3][];
		recentFrames = new int[3][];
		recentCursor = new int[3];
		recentSprites[0] = new Sprite[40];
		recentPalettes[0] = new int[40];
		recentFrames[0] = new int[40];

		return;
	}

	/**
	 * Selects which ring buffer drawTile records on-the-fly images in.
	 */
	int cacheSlot = 0;
}
