import javax.microedition.lcdui.Graphics;

// A sprite with additional state and playback attributes
final class AnimatedSprite
{
	int offsetX = 0;
	int offsetY = 0;

	// Transform mode
	int mode = 0;

	// Sprite data
	Sprite tileSet = null;

	// A customer's tail overlay (100 for none) and its mirrored set
	byte tail = 100;
	byte variant = 0;

	// Palette set on the sprite data while painting
	int palette = 0;

	// Playback control
	int tileIndex = -1;
	int sequenceIndex = -1;
	private int ticksLeft = -1;
	boolean stopped = true;
	int repeatsLeft;

	// Visibility flag
	boolean visible = true;

	// Playback speed multiplies the ticks of each frame
	private int speed;
	static int defaultSpeed; // Global default playback speed

	// Internal storage for getBounds() result
	static int[] bounds = new int[4];

	// Parent sprite, for sprite heirarchies with relative coordinates
	AnimatedSprite parent = null;

	// Constructors
	AnimatedSprite()
	{
		this(null, 0, 0);
	}

	private AnimatedSprite(Sprite tileSetArg, int tileArg, int tail)
	{
	}

	// Play an animation frame or tile; playback uses current transform mode
	final void play(int tile, int repeats, int speedIn)
	{
		// Cache animation attributes
		if (speedIn > 0)
		{
			speed = speedIn;
		}
		else
		{
			speed = defaultSpeed;
		}
		tileIndex = tile;
		sequenceIndex = 0;
		// Frame ticks are scaled by speed; for example, a 3-tick frame at speed 2 lasts 6 ticks.
		ticksLeft = tileSet.getPieceTicks(tileIndex, sequenceIndex) * speed;
		repeatsLeft = repeats;

		// Start
		stopped = false;
	}

	// Advances animation state by a number of ticks
	final void advance(int ticks)
	{
		// Do nothing if sprite animation is stopped
		if (stopped)
		{
			return;
		}

		// Number of frames in the current animation; the flag selects byte or short storage
		int frameCount = tileSet.getPieceLength(tileIndex);

		// Advance through frames while 'ticksLeft' is depleted
		ticksLeft -= ticks;
		// One large tick step can pass several frames, and the carried remainder keeps later
		// frames on schedule.
		while (ticksLeft <= 0)
		{
			// Advance frame counter
			++sequenceIndex;

			// Next animation cycle
			if (sequenceIndex >= frameCount)
			{
 				// Count down finite repeats; negative counts repeat forever
				if (repeatsLeft > 0)
				{
					// A negative count is never decremented, so it never reaches zero. A count of
					// 0 or 1 plays once.
					--repeatsLeft;
				}

				// Stop and hold last frame on completion
				if (repeatsLeft == 0)
				{
					// Setting ticksLeft to 0 rather than -1 keeps paint on the frame path, so the
					// last frame stays drawn.
					stopped = true;
					sequenceIndex = frameCount - 1;
					ticksLeft = 0;

					return;
				}

				// Wrap to beginning and continue
				sequenceIndex = 0;
			}

			// Carry leftover ticks into the next frame
			ticksLeft += tileSet.getPieceTicks(tileIndex, sequenceIndex) * speed;
		}
	}

	// Draw sprite state
	final void paint(Graphics g)
	{
		// No sprite
		if (tileSet == null)
		{
			return;
		}

		// Build and set absolute transform for relative coordinates
		int x = offsetX;
		int y = offsetY;
		int priorPalette = tileSet.paletteIndex;
		tileSet.paletteIndex = palette;
		for (AnimatedSprite s = parent; s != null; s = s.parent)
		{
			x += s.offsetX;
			y += s.offsetY;
		}

		// Build and internally store absolute bounds
		getBounds();

		// Skip painting to the main graphics when the bounds lie outside the 128x128 area
		if (g == GameCanvas.graphics && (bounds[2] < 0 || bounds[0] > 128 || bounds[3] < 0 || bounds[1] > 128))
		{
			tileSet.paletteIndex = priorPalette;
			return;
		}

		// Customers are drawn 3 pixels further left
		if (AnimatedSprite.this.tileSet == GameCanvas.sprites[6])
		{
			x -= 3;
		}

		boolean customer = false;
		if (tileSet == GameCanvas.sprites[6])
		{
			// Use the alternate tiles for the first ten tiles in transform mode 1
			customer = true;
			if (mode == 1 && tileIndex >= 0 && tileIndex < 10)
			{
				// This changes the field itself. The result is at least 18, so later paints do not
				// shift it again.
				tileIndex += 18;
			}
		}
		else
		{
			customer = false;
		}

		// Paint current tile or sequence
		if (ticksLeft >= 0)
		{
			// Before play, ticksLeft is -1 and the sprite draws a static tile, or failing that a
			// sequence. A customer always draws its frames untransformed.
			tileSet.drawPiece(g, tileIndex, sequenceIndex, x, y, customer ? 0 : mode);
		}
		else if (tileIndex >= 0)
		{
			tileSet.drawTile(g, tileIndex, x, y, mode);
		}
		else if (sequenceIndex >= 0)
		{
			tileSet.drawSequence(g, sequenceIndex, x, y, mode);
		}

		// Paint a customer's tail overlay
		if (tileSet == GameCanvas.sprites[6] && tail != 100)
		{
			// Adjust x by the frame's x offset
			x += GameCanvas.sprites[14].pieceInfo[GameCanvas.sprites[14].pieceStart[tileIndex] * 5 + 2];
			// Adjust y by the frame's y offset
			y += GameCanvas.sprites[14].pieceInfo[GameCanvas.sprites[14].pieceStart[tileIndex] * 5 + 3];

			// Select the second set of tails for some tiles and variants
			int tailFix = 0;
			if (tileIndex == 11 || tileIndex == 14 || tileIndex == 15)
			{
				tailFix = 8;
			}
			else if (variant == 1 && tileIndex != 12 && tileIndex != 13 && tileIndex != 16 && tileIndex != 17)
			{
				tailFix = 8;
			}

			// Shift the tail down depending on which tail it is
			if (tail == 2 || tail == 3)
			{
				++y;
			}
			else if (tail == 1 || tail == 4 || tail == 6 || tail == 5)
			{
				y += 2;
			}

			// Paint tails
			GameCanvas.sprites[15].drawSequence(g, tail + tailFix, x, y, 0);
		}

		// Restore prior palette
		tileSet.paletteIndex = priorPalette;
	}

	// Get absolute bounds-rect coordinates		
	final int[] getBounds()
	{
		// Compute absolute transform coordinates
		int x = offsetX;
		int y = offsetY;
		for (AnimatedSprite s = parent; s != null; s = s.parent)
		{
			x += s.offsetX;
			y += s.offsetY;
		}

		// Calculate absolute collision bounds and store internally
		if (tileSet != null)
		{
			if (ticksLeft >= 0)
			{
				tileSet.fillPieceBounds(bounds, tileIndex, sequenceIndex, x, y, mode);
			}
			else if (tileIndex >= 0)
			{
				// The layout is left, top, right, bottom. Sizes are unsigned bytes, 0 to 255.
				bounds[0] = x;
				bounds[1] = y;
				bounds[2] = x + (tileSet.tileWidth[tileIndex] & 0xff);
				bounds[3] = y + (tileSet.tileHeight[tileIndex] & 0xff);
			}
			else if (sequenceIndex >= 0)
			{
				tileSet.getBounds(bounds, sequenceIndex, x, y, mode);
			}
		}

		// Return last collision result
		return bounds;
	}

	// Absolute coordinates summed over the parent chain
	final int getAbsoluteX()
	{
		int x = offsetX;
		for (AnimatedSprite s = parent; s != null; s = s.parent)
		{
			x += s.offsetX;
		}

		return x;
	}

	final int getAbsoluteY()
	{
		int y = offsetY;
		for (AnimatedSprite s = parent; s != null; s = s.parent)
		{
			y += s.offsetY;
		}

		return y;
	}
}
