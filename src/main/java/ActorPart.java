/*
 * One drawable part whose screen position is its offset plus those of every parent in its chain.
 * Once frames is set, start and advance step through the pieces of a frame on a tick countdown.
 * paint and getBounds then pick a mode by state: a running animation when ticksLeft is at least
 * zero, else a single tile, else a sequence.
 */
import javax.microedition.lcdui.Graphics;

final class ActorPart
{

    ActorPart()
    {
        this(null, 0, 0);
    }

    /**
     * The arguments are ignored, and ticksLeft of -1 keeps paint off the animation branch until
     * start runs.
     */
    private ActorPart(Sprite sprite, int i, int j)
    {
        offsetX = 0;
        offsetY = 0;
        frames = null;
        finished = true;
        frameIndex = -1;
        sequenceIndex = -1;
        ticksLeft = -1;
        visible = true;
        parent = null;
        palette = 0;
    }

    /**
     * frames must be set first. Each piece lasts frameDuration times its attribute. Loops count
     * down when positive, so 2 plays two passes, 0 stops after one and a negative value repeats
     * forever.
     */
    final void start(int i, int j, int k)
    {
        if(k > 0)
            frameDuration = k;
        else
            frameDuration = defaultDuration;
        frameIndex = i;
        sequenceIndex = 0;
        ticksLeft = frameDuration * frames.getPieceAttr(frameIndex, sequenceIndex);
        loopsLeft = j;
        finished = false;
    }

    final void advance(int i)
    {
        if(finished)
            return;
        int j = frames.getPieceId(frameIndex);
        // A loop rather than an if, so a large step can skip several pieces in one call.
        for(ticksLeft -= i; ticksLeft <= 0; ticksLeft += frameDuration * frames.getPieceAttr(frameIndex, sequenceIndex))
        {
            sequenceIndex++;
            if(sequenceIndex >= j)
            {
                if(loopsLeft > 0)
                    loopsLeft--;
                if(loopsLeft == 0)
                {
                    finished = true;
                    // Holds the last piece with ticksLeft at 0, so paint still draws it through
                    // the animation branch.
                    sequenceIndex = j - 1;
                    ticksLeft = 0;
                    return;
                }
                sequenceIndex = 0;
            }
        }
    }

    final void paint(Graphics g)
    {
        if(frames == null)
        {
            return;
        }
        int i = offsetX;
        int j = offsetY;
        int k = frames.paletteIndex;
        // The Sprite's palette is swapped only for this draw and restored afterwards, since other
        // parts can share the same Sprite.
        frames.paletteIndex = palette;
        for(ActorPart l = parent; l != null; l = l.parent)
        {
            i += l.offsetX;
            j += l.offsetY;
        }

        if(ticksLeft >= 0)
            frames.drawPiece(g, frameIndex, sequenceIndex, i, j, anchor);
        else
        if(frameIndex >= 0)
            frames.drawTile(g, frameIndex, i, j, anchor);
        else
        if(sequenceIndex >= 0)
            frames.drawSequence(g, sequenceIndex, i, j, anchor);

        frames.paletteIndex = k;
    }

    /**
     * Returns one static buffer shared by all parts, so each call overwrites the last result, and
     * with no frames the old contents come back unchanged.
     */
    final int[] getBounds()
    {
        int i = offsetX;
        int j = offsetY;
        for(ActorPart k = parent; k != null; k = k.parent)
        {
            i += k.offsetX;
            j += k.offsetY;
        }

        if(frames == null)
            return boundsBuffer;
        if(ticksLeft >= 0)
            frames.fillPieceBounds(boundsBuffer, frameIndex, sequenceIndex, i, j, anchor);
        else
        if(frameIndex >= 0)
        {
            boundsBuffer[0] = i;
            boundsBuffer[1] = j;
            // Masking reads the stored size as unsigned, giving 0 to 255.
            boundsBuffer[2] = i + (frames.tileWidth[frameIndex] & 0xff);
            boundsBuffer[3] = j + (frames.tileHeight[frameIndex] & 0xff);
        }else
        if(sequenceIndex >= 0)
            frames.getBounds(boundsBuffer, sequenceIndex, i, j, anchor);
        return boundsBuffer;
    }

    final int getX()
    {
        int i = offsetX;
        for(ActorPart actorpart = parent; actorpart != null; actorpart = actorpart.parent)
            i += actorpart.offsetX;

        return i;
    }

    final int getY()
    {
        int i = offsetY;
        for(ActorPart actorpart = parent; actorpart != null; actorpart = actorpart.parent)
            i += actorpart.offsetY;

        return i;
    }

    int offsetX;
    int offsetY;
    int anchor;
    Sprite frames;
    int palette;
    int frameIndex;
    int sequenceIndex;
    private int ticksLeft;
    boolean finished;
    int loopsLeft;
    boolean visible;
    private int frameDuration;
    static int defaultDuration;
    static int[] boundsBuffer = new int[4];
    ActorPart parent;
}
