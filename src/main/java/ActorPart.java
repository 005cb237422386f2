/*
 * One drawable part whose screen position is its offset plus those of every parent in its chain.
 * Once tileSet is set, start and advance step through the pieces of a frame on a tick countdown.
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
        tileSet = null;
        finished = true;
        tileIndex = -1;
        sequenceIndex = -1;
        ticksLeft = -1;
        visible = true;
        parent = null;
        palette = 0;
    }

    /**
     * tileSet must be set first. Each piece lasts frameDuration times its attribute. Loops count
     * down when positive, so 2 plays two passes, 0 stops after one and a negative value repeats
     * forever.
     */
    final void start(int tile, int loops, int duration)
    {
        if(duration > 0)
            frameDuration = duration;
        else
            frameDuration = defaultDuration;
        tileIndex = tile;
        sequenceIndex = 0;
        ticksLeft = frameDuration * tileSet.getPieceTicks(tileIndex, sequenceIndex);
        loopsLeft = loops;
        finished = false;
    }

    final void advance(int ticks)
    {
        if(finished)
            return;
        int frameCount = tileSet.getPieceLength(tileIndex);
        // A loop rather than an if, so a large step can skip several pieces in one call.
        for(ticksLeft -= ticks; ticksLeft <= 0; ticksLeft += frameDuration * tileSet.getPieceTicks(tileIndex, sequenceIndex))
        {
            sequenceIndex++;
            if(sequenceIndex >= frameCount)
            {
                if(loopsLeft > 0)
                    loopsLeft--;
                if(loopsLeft == 0)
                {
                    finished = true;
                    // Holds the last piece with ticksLeft at 0, so paint still draws it through
                    // the animation branch.
                    sequenceIndex = frameCount - 1;
                    ticksLeft = 0;
                    return;
                }
                sequenceIndex = 0;
            }
        }
    }

    final void paint(Graphics g)
    {
        if(tileSet == null)
        {
            return;
        }
        int x = offsetX;
        int y = offsetY;
        int priorPalette = tileSet.paletteIndex;
        // The Sprite's palette is swapped only for this draw and restored afterwards, since other
        // parts can share the same Sprite.
        tileSet.paletteIndex = palette;
        for(ActorPart s = parent; s != null; s = s.parent)
        {
            x += s.offsetX;
            y += s.offsetY;
        }

        if(ticksLeft >= 0)
            tileSet.drawPiece(g, tileIndex, sequenceIndex, x, y, mode);
        else
        if(tileIndex >= 0)
            tileSet.drawTile(g, tileIndex, x, y, mode);
        else
        if(sequenceIndex >= 0)
            tileSet.drawSequence(g, sequenceIndex, x, y, mode);

        tileSet.paletteIndex = priorPalette;
    }

    /**
     * Returns one static buffer shared by all parts, so each call overwrites the last result, and
     * with no tileSet the old contents come back unchanged.
     */
    final int[] getBounds()
    {
        int x = offsetX;
        int y = offsetY;
        for(ActorPart s = parent; s != null; s = s.parent)
        {
            x += s.offsetX;
            y += s.offsetY;
        }

        if(tileSet == null)
            return boundsBuffer;
        if(ticksLeft >= 0)
            tileSet.fillPieceBounds(boundsBuffer, tileIndex, sequenceIndex, x, y, mode);
        else
        if(tileIndex >= 0)
        {
            boundsBuffer[0] = x;
            boundsBuffer[1] = y;
            // Masking reads the stored size as unsigned, giving 0 to 255.
            boundsBuffer[2] = x + (tileSet.tileWidth[tileIndex] & 0xff);
            boundsBuffer[3] = y + (tileSet.tileHeight[tileIndex] & 0xff);
        }else
        if(sequenceIndex >= 0)
            tileSet.getBounds(boundsBuffer, sequenceIndex, x, y, mode);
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
    int mode;
    Sprite tileSet;
    int palette;
    int tileIndex;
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
