/*
 * Holds one placed, animated use of an ASprite: its position, flags, palette and a countdown
 * through the current animation's frames. setSpriteAnim starts an animation, and updateSpriteAnim
 * advances it by elapsed time. paintSprite and getRect draw or measure the current frame at a
 * position summed up the chain of _parent instances.
 */
import javax.microedition.lcdui.Graphics;

final class ASpriteInstance {

	int _posX;
	int _posY;
	int _flags;
	ASprite _sprite;
	int _spritePalette;
	int _nCrtAnim;
	int _nCrtAFrame;
	int _nCrtTime;
	boolean _animEnded;
	int _loop;
	boolean _enabled;
	int _timePerFrame;
	static int _DefaultTimePerFrame;
	static int[] _Rect = new int[4];
	ASpriteInstance _parent;

	ASpriteInstance() {
		this(null, 0, 0);
	}

	private ASpriteInstance(ASprite aSprite, int x, int y) {
		_posX = x;
		_posY = y;
		_sprite = aSprite;
		stopSpriteAnim();
		_enabled = true;
		_parent = null;
		_spritePalette = 0;
	}

	final void setSpriteAnim(int anim, int loop, int timePerFrame) {
		// A zero or negative value falls back to _DefaultTimePerFrame, which the two-argument
		// overload relies on by passing -1.
		if (timePerFrame > 0) _timePerFrame = timePerFrame;
		else _timePerFrame = _DefaultTimePerFrame;
		_nCrtAnim = anim;
		_nCrtAFrame = 0;
		// _nCrtTime counts down in ticks; a frame time of 3 with _timePerFrame 2 gives 6.
		_nCrtTime = _sprite.getAFrameTime(_nCrtAnim, _nCrtAFrame) * _timePerFrame;
		_loop = loop;
		_animEnded = false;
	}

	final void setSpriteAnim(int anim, int loop) {
		setSpriteAnim(anim, loop, -1);
	}

	private void stopSpriteAnim() {
		_animEnded = true;
		_nCrtAnim = -1;
		_nCrtAFrame = -1;
		// Leaves _nCrtTime at -1, so painting skips paintAFrame, and with both indices at -1
		// nothing is drawn.
		_nCrtTime = _nCrtAnim;
	}

	final void updateSpriteAnim(int elapsed) {
		if (_animEnded) return;
		int nFrames = _sprite.getAFrames(_nCrtAnim);
		_nCrtTime -= elapsed;
		// One large elapsed value can step past several frames, and leftover negative time carries
		// into the next frame.
		for (; _nCrtTime <= 0; _nCrtTime += _sprite.getAFrameTime(_nCrtAnim, _nCrtAFrame) * _timePerFrame) {
			_nCrtAFrame++;
			if (_nCrtAFrame >= nFrames) {
				// a positive loop count runs down; zero stops on the last frame
				if (_loop > 0) _loop--;
				// A negative _loop never reaches zero, so the animation wraps forever.
				if (_loop == 0) {
					_animEnded = true;
					_nCrtAFrame = nFrames - 1;
					_nCrtTime = 0;
					return;
				}
				_nCrtAFrame = 0;
			}
		}
	}

	final void paintSprite(Graphics graphics) {
		if (_sprite == null) return;
		int posX = _posX;
		int posY = _posY;
		// The palette is set on the shared ASprite and restored afterwards, so other instances
		// keep their own.
		int nCrtPalOrig = _sprite._crt_pal;
		_sprite._crt_pal = _spritePalette;
		ASpriteInstance parent = _parent;
		while (parent != null) {
			posX += parent._posX;
			posY += parent._posY;
			parent = parent._parent;
		}
		// A negative time selects _nCrtAnim as a module index, or else _nCrtAFrame as a frame
		// index.
		if (_nCrtTime >= 0) _sprite.paintAFrame(graphics, _nCrtAnim, _nCrtAFrame, posX, posY, _flags);
		else if (_nCrtAnim >= 0) _sprite.paintModule(graphics, _nCrtAnim, posX, posY, _flags);
		else if (_nCrtAFrame >= 0) _sprite.paintFrame(graphics, _nCrtAFrame, posX, posY, _flags);
		_sprite._crt_pal = nCrtPalOrig;
	}

	final int[] getRect() {
		int posX = _posX;
		int posY = _posY;
		ASpriteInstance parent = _parent;
		while (parent != null) {
			posX += parent._posX;
			posY += parent._posY;
			parent = parent._parent;
		}
		if (_sprite != null) {
			if (_nCrtTime >= 0) _sprite.getAFrameRect(_Rect, _nCrtAnim, _nCrtAFrame, posX, posY, _flags);
			else if (_nCrtAnim >= 0) _sprite.getModuleRect(_Rect, _nCrtAnim, posX, posY);
			else if (_nCrtAFrame >= 0) _sprite.getFrameRect(_Rect, _nCrtAFrame, posX, posY, _flags);
		}
		// Returns the shared static array, unchanged when _sprite is null, so the next call
		// overwrites it.
		return _Rect;
	}

	final int getAbsolutePosX() {
		int posX = _posX;
		ASpriteInstance spriteInstance = _parent;
		while (spriteInstance != null) {
			posX += spriteInstance._posX;
			spriteInstance = spriteInstance._parent;
		}
		return posX;
	}

	final int getAbsolutePosY() {
		int posY = _posY;
		ASpriteInstance spriteInstance = _parent;
		while (spriteInstance != null) {
			posY += spriteInstance._posY;
			spriteInstance = spriteInstance._parent;
		}
		return posY;
	}
}
