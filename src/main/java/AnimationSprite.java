/*
 * Positions and draws one sprite from a Sprite, with its screen position found by adding its own
 * offset to the offset of every ancestor along the parent links. play starts a timed piece
 * sequence and advance counts its ticks down, stepping frames and loops. paint and getBounds then
 * pick what to use from the state: a piece frame while ticksLeft is non-negative, else a tile if
 * animationId is set, else a sequence chosen by frameIndex. paint swaps the Sprite's paletteIndex
 * only for the length of the draw, and getBounds writes into one static buffer shared by all
 * instances.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A sprite drawn from a Sprite sequence at an offset summed up its parent chain.
 */
final class AnimationSprite
{
    int offsetX = 0, offsetY = 0, mode, colorIndex;
    Sprite sequence = null;
    int animationId, frameIndex;
    /**
     * Starts at -1, which keeps paint and getBounds off the piece-frame branch until play is
     * called.
     */
    private int ticksLeft;
    boolean finished = true, visible = true;
    AnimationSprite parent = null;
    private int speed;
    int loopsLeft;

    static int defaultSpeed;
    /**
     * Shared by every instance, so a caller must use one getBounds result before the next call
     * overwrites it.
     */
    static int[] boundsBuffer = new int[4]; 

    AnimationSprite()
    {
        this(null, 0, 0);
    }

    /**
     * The arguments are ignored; the -1 values mean nothing is drawn until the fields are
     * assigned.
     */
    private AnimationSprite(Sprite seq, int seqId, int speed)
    {
        animationId = frameIndex = ticksLeft = -1;
        colorIndex = 0;
    }

    final void play(int aId, int loops, int overrideSpeed)
    {
        // Only a positive override replaces defaultSpeed; zero or a negative value falls back to
        // it.
        speed = (overrideSpeed > 0) ? overrideSpeed : defaultSpeed;
        animationId = aId;
        frameIndex = 0;
        // sequence must already be set. Each piece's tick count is scaled by speed, e.g. 3 ticks
        // at speed 2 gives 6.
        ticksLeft = sequence.getPieceTicks(animationId, frameIndex) * speed;
        loopsLeft = loops;
        finished = false;
    }

    final void advance(int elapsed)
    {
        if (finished)  return;
        int numFrames = sequence.getPieceLength(animationId);
        ticksLeft -= elapsed;
        // Leftover time carries over, so a large elapsed value can skip several frames. For
        // example, ticksLeft 2 with elapsed 5 gives -3, and the next frame's duration is added to
        // -3.
        while (ticksLeft <= 0)
        {
            if (++frameIndex >= numFrames)
            {
                // loops counts total passes: with 2, the first pass ends at 1 and the second
                // finishes. With 0, it finishes after one pass. A negative value never reaches 0,
                // so the sequence repeats forever.
                if (loopsLeft > 0)  loopsLeft--;
                if (loopsLeft == 0)
                {
                    finished = true;
                    // Holds the last frame, and ticksLeft 0 keeps paint on the piece branch.
                    frameIndex = numFrames - 1;
                    ticksLeft = 0;
                    return;
                }
                frameIndex = 0;
            }
            ticksLeft += sequence.getPieceTicks(animationId, frameIndex) * speed;
        }
    }

    final void paint(Graphics g)
    {
        // Must be defined
        if (sequence == null) return;
        // Offset the x/y values
        int drawX = offsetX, drawY = offsetY;
        int priorPalette = sequence.paletteIndex;
        // The old value is restored after drawing, so other sprites that use this Sprite keep
        // their own palette.
        sequence.paletteIndex = colorIndex;
        for (AnimationSprite currParent = parent; currParent != null; currParent = currParent.parent)
        {   // Apply any offset accumulated by parents
            drawX += currParent.offsetX;
            drawY += currParent.offsetY;
        }
        // Determine what to paint
        if (ticksLeft >= 0)
        {   // Draw frame in animation sequence
            sequence.drawPiece(g, animationId, frameIndex, drawX, drawY, mode);
        }
        else if (animationId >= 0)
        {   // Draw complete animation
            sequence.drawTile(g, animationId, drawX, drawY, mode);
        }
        else if (frameIndex >= 0)
        {   // Draw tile
            sequence.drawSequence(g, frameIndex, drawX, drawY, mode);
        }
        sequence.paletteIndex = priorPalette;
    }

    final int[] getBounds()
    {
        int drawX = offsetX, drawY = offsetY;
        for (AnimationSprite currParent = parent; currParent != null; currParent = currParent.parent)
        {
            drawX += currParent.offsetX;
            drawY += currParent.offsetY;
        }

        if (sequence != null)
        {
            if (ticksLeft >= 0)
            {
                sequence.fillPieceBounds(boundsBuffer, animationId, frameIndex, drawX, drawY, mode);
            }
            else if (animationId >= 0)
            {
                // The mask reads the stored sizes as unsigned values, from 0 to 255.
                int tileW = sequence.tileWidth[animationId] & 255, tileH = sequence.tileHeight[animationId] & 255;
                boundsBuffer[0] = drawX;
                boundsBuffer[1] = drawY;
                boundsBuffer[2] = drawX + tileW;
                boundsBuffer[3] = drawY + tileH;
            }
            else if (frameIndex >= 0)
            {
                sequence.getBounds(boundsBuffer, frameIndex, drawX, drawY, mode);
            }
        }
        // If sequence is null, the buffer still holds the previous call's values.
        return boundsBuffer;
    }

    final int getX()
    {
        int x = offsetX;
        for (AnimationSprite p = parent; p != null; p = p.parent)  x += p.offsetX;
        return x;
    }

    final int getY()
    {
        int y = offsetY;
        for (AnimationSprite p = parent; p != null; p = p.parent)  y += p.offsetY;
        return y;
    }
}
