/*
 * Parses packed sprite descriptions into module, frame and animation tables, keeps one instance
 * per id in a shared cache, and draws single modules. load keys the cache by the first byte and
 * has parse fill a new instance. drawModule looks up a module's source origin and size and hands
 * them to drawRegion. drawRegion trims negative coordinates, sets or intersects the clip, then
 * draws either the whole image, flipped and offset so the module's rectangle lands at the target,
 * or an alpha-only silhouette.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class SpriteBank {

	/**
	 * Cache indexed by the id byte; it starts with 95 slots and load grows it, so any id from 0 to
	 * 255 fits.
	 */
	public static SpriteBank[] sprites;

	static {
		sprites = new SpriteBank[95];
	}
	
	public short frameCount;

	public int id;

	public short animationCount;

	public short moduleCount;

	/**
	 * Three bytes per module; drawModule reads bytes 1 and 2 as unsigned width and height.
	 */
	public byte[] moduleInfo;

	/**
	 * Four bytes per module, read as two shorts giving the source x and y.
	 */
	public byte[] modulePositions;

	/**
	 * Two bytes per frame; the second is the number of four-byte module entries in frameModules.
	 */
	public byte[] frameHeaders;

	public byte[][] frameModules;

	/**
	 * Each animation keeps its own length byte first, followed by that many bytes.
	 */
	public byte[][] animations;

	private SpriteBank() {
	}

	public static SpriteBank load(byte[] sprite) {

		final int id = (sprite[0] & 0xFF);
		// Example: with 95 slots, id 100 grows the cache to 190 and id 200 grows it to 201.
		if (id >= sprites.length) {
			// grow to at least double the size, and always large enough to hold index 'id'
			final SpriteBank[] grown = new SpriteBank[id >= (sprites.length << 1) ? id + 1 : sprites.length << 1];
			System.arraycopy(sprites, 0, grown, 0, sprites.length);
			sprites = grown;
		}
			
		// An id already loaded returns the cached instance, and the new bytes are not parsed.
		if (sprites[id] == null) {
			sprites[id] = new SpriteBank();
			sprites[id].parse(sprite);
		}
		return sprites[id];
	}

	public void drawRegion(RenderTarget sprite, int x, int y, int srcX, int srcY, int definedWidth, int definedHeight, int attr, Graphics g) {
		// Cutting off the part left of zero shrinks the width, so x -3 with width 10 becomes width
		// 7 at x 0. Unflipped, srcX moves right by 3. Flipped, it stays, because the flip below
		// derives the start from the narrowed width.
		if (x < 0) {
			definedWidth += x;
			if (definedWidth <= 0)
				return;
			if ((attr & 1) == 0)
				srcX -= x;
			x = 0;
		}

		if (y < 0) {
			definedHeight += y;
			if (definedHeight <= 0)
				return;
			if ((attr & 2) == 0)
				srcY -= y;
			y = 0;
		}

		// Intersects the rectangle with the clip already set. Example: clip 0,0,240,320 with x 230
		// and width 20 gives a clip 10 wide from x 230. An empty result draws nothing.
		if (GameEngine.clipToCurrent) {
			GameEngine.clipRect[0] = g.getClipX();
			GameEngine.clipRect[1] = g.getClipY();
			GameEngine.clipRect[2] = g.getClipWidth();
			GameEngine.clipRect[3] = g.getClipHeight();

			int wi = x + definedWidth;
			int hi = y + definedHeight;

			final int cx2 = GameEngine.clipRect[0] + GameEngine.clipRect[2];
			final int cy2 = GameEngine.clipRect[1] + GameEngine.clipRect[3];
			final int cx = x > GameEngine.clipRect[0] && x < cx2 ? x : GameEngine.clipRect[0];
			final int cy = y > GameEngine.clipRect[1] && y < cy2 ? y : GameEngine.clipRect[1];
			wi = wi < cx2 ? (wi - cx) : (cx2 - cx);
			hi = hi < cy2 ? (hi - cy) : (cy2 - cy);
			g.setClip(cx, cy, wi, hi);
			if (g.getClipWidth() == 0 || g.getClipHeight() == 0) {
				return;
			}
		} else {
			g.setClip(x, y, definedWidth, definedHeight);
		}
		final Image spriteImage = sprite.getImage();
		final boolean useRgb = (attr & 0x20) != 0;
		if (!useRgb) {
			int transform = 0;
			if ((attr & 1) != 0) {
				// Mirrored source start: image width 64, srcX 8 and width 16 give 40. With both
				// bits set, the transform combines mirror and mirror-rotated, which together make
				// a 180 degree rotation.
				srcX = spriteImage.getWidth() - srcX - definedWidth;
				transform |= Sprite.TRANS_MIRROR;
			}
			if ((attr & 2) != 0) {
				srcY = spriteImage.getHeight() - srcY - definedHeight;
				transform |= Sprite.TRANS_MIRROR_ROT180;
			}
			// The whole image is drawn so that source point srcX,srcY falls on x,y; the clip keeps
			// only the module's rectangle visible.
			g.drawRegion(spriteImage, 0, 0, spriteImage.getWidth(), spriteImage.getHeight(), transform,
					x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
		} else {
			// keep only the alpha channel, drawing the sprite as a black silhouette
			final int[] pixels = new int[spriteImage.getWidth() * spriteImage.getHeight()];
			spriteImage.getRGB(pixels, 0, spriteImage.getWidth(), 0, 0, spriteImage.getWidth(), spriteImage.getHeight());
			for (int i = (spriteImage.getWidth() * spriteImage.getHeight()) - 1; i >= 0; i--) {
				pixels[i] &= 0xff000000;
			}
			final Image image = Image.createRGBImage(pixels, spriteImage.getWidth(), spriteImage.getHeight(), true);
			g.drawImage(image, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
		}
	}

	public void drawModule(RenderTarget sprite, int module, int x, int y, int attr, Graphics g) {
		// Module n's origin sits at bytes 4n and 4n+2 of modulePositions, and its size at bytes
		// 3n+1 and 3n+2 of moduleInfo. Module 5 uses bytes 20, 22, 16 and 17.
		drawRegion(sprite, x, y, GameEngine.readShort(sprites[id].modulePositions, module << 2),
				GameEngine.readShort(sprites[id].modulePositions, (module << 2) + 2),
				sprites[id].moduleInfo[(module * 3) + 1] & 0xFF, sprites[id].moduleInfo[(module * 3) + 2] & 0xFF, attr, g);
	}

	public void parse(byte[] sprite) {
		int pos = 0;
		id = sprite[pos++] & 0xFF;
		// The second byte is skipped.
		pos++;
		moduleCount = (short) (sprite[pos++] & 0xFF);
		frameCount = (short) (sprite[pos++] & 0xFF);
		animationCount = (short) (sprite[pos++] & 0xFF);
		// Each count is one unsigned byte, so there are at most 255 modules, frames or animations;
		// each module takes seven input bytes.
		moduleInfo = new byte[3 * moduleCount];
		modulePositions = new byte[4 * moduleCount];
		for (int i = 0; i < moduleCount; i++) {
			final int infoIndex = i * 3;
			moduleInfo[infoIndex] = sprite[pos++];
			moduleInfo[infoIndex + 1] = sprite[pos++];
			moduleInfo[infoIndex + 2] = sprite[pos++];
			System.arraycopy(sprite, pos, modulePositions, i << 2, 4);
			pos += 4;
		}
		frameModules = new byte[frameCount][];
		frameHeaders = new byte[frameCount << 1];
		for (int i = 0; i < frameCount; i++) {
			// the first info byte doubles as the frame type flags
			final byte frameType = sprite[pos];
			frameHeaders[i << 1] = sprite[pos++];
			frameHeaders[(i << 1) + 1] = sprite[pos++];
			// A set high bit on the first header byte means four extra bytes follow, which are
			// skipped. Example: header 0x80, 0x02 advances pos by 2 + 4 + 8 = 14.
			if ((frameType & 0x80) != 0) {
				pos += 4;
			}
			frameModules[i] = new byte[(sprites[id].frameHeaders[(i << 1) + 1] & 0xFF) << 2];
			for (int j = 0; j < (frameHeaders[(i << 1) + 1] & 0xFF); j++) {
				System.arraycopy(sprite, pos, frameModules[i], j << 2, 4);
				pos += 4;
			}
		}
		animations = new byte[animationCount][];
		for (int i = 0; i < animationCount; i++) {
			// Example: a first byte of 3 copies four bytes.
			final int len = (sprite[pos] & 255) + 1;
			animations[i] = new byte[len];
			System.arraycopy(sprite, pos, animations[i], 0, len);
			pos += len;
		}
	}
}
