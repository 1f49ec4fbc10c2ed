import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite2 {

	public static Sprite2[] instances;

	static {
		instances = new Sprite2[95];
	}
	
	public short frameCount;

	public int type;

	public short sectionCount;

	public short colorCount;

	public byte[] data;

	public byte[] coords;

	public byte[] frameInfo;

	public byte[][] frameData;

	public byte[][] sections;

	private Sprite2() {
	}

	public static Sprite2 load(byte[] sprite) {

		final int type = (sprite[0] & 0xFF);
		if (type >= instances.length) {
			// grow to at least double the size, and always large enough to hold index 'type'
			final Sprite2[] spr2A = new Sprite2[type >= (instances.length << 1) ? type + 1 : instances.length << 1];
			System.arraycopy(instances, 0, spr2A, 0, instances.length);
			instances = spr2A;
		}
			
		if (instances[type] == null) {
			instances[type] = new Sprite2();
			instances[type].parse(sprite);
		}
		return instances[type];
	}

	public void drawRegion(RenderTarget sprite, int x, int y, int srcX, int srcY, int definedWidth, int definedHeight, int attr, Graphics g) {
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
				srcX = spriteImage.getWidth() - srcX - definedWidth;
				transform |= 2;
			}
			if ((attr & 2) != 0) {
				srcY = spriteImage.getHeight() - srcY - definedHeight;
				transform |= 1;
			}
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

	public void drawFrame(RenderTarget sprite, int id, int x, int y, int attr, Graphics g) {
		drawRegion(sprite, x, y, GameEngine.readShort(instances[type].coords, id << 2),
				GameEngine.readShort(instances[type].coords, (id << 2) + 2),
				instances[type].data[(id * 3) + 1] & 0xFF, instances[type].data[(id * 3) + 2] & 0xFF, attr, g);
	}

	public void parse(byte[] sprite) {
		int offset = 0;
		int pos = 0;
		type = (short) (sprite[offset + pos++] & 0xFF);
		pos++;
		colorCount = (short) (sprite[offset + pos++] & 0xFF);
		frameCount = (short) (sprite[offset + pos++] & 0xFF);
		sectionCount = (short) (sprite[offset + pos++] & 0xFF);
		data = new byte[3 * colorCount];
		coords = new byte[4 * colorCount];
		for (int i = 0; i < colorCount; i++) {
			final int colI = i * 3;
			final int j = pos;
			pos++;
			data[colI] = sprite[offset + j];
			final int k = pos;
			pos++;
			data[colI + 1] = sprite[offset + k];
			final int l = pos;
			pos++;
			data[colI + 2] = sprite[offset + l];
			System.arraycopy(sprite, offset + pos, coords, i << 2, 4);
			pos += 4;
		}
		frameData = new byte[frameCount][];
		frameInfo = new byte[frameCount << 1];
		for (int i = 0; i < frameCount; i++) {
			// the first info byte doubles as the frame type flags
			final byte frameType = sprite[offset + pos];
			frameInfo[i << 1] = sprite[offset + pos++];
			frameInfo[(i << 1) + 1] = sprite[offset + pos++];
			if ((frameType & 0x80) != 0) {
				pos += 4;
			}
			frameData[i] = new byte[(instances[type].frameInfo[(i << 1) + 1] & 0xFF) << 2];
			for (int j = 0; j < (frameInfo[(i << 1) + 1] & 0xFF); j++) {
				System.arraycopy(sprite, offset + pos, frameData[i], j << 2, 4);
				pos += 4;
			}
		}
		sections = new byte[sectionCount][];
		for (int i = 0; i < sectionCount; i++) {
			final int len = (sprite[offset + pos] & 255) + 1;
			sections[i] = new byte[len];
			System.arraycopy(sprite, offset + pos, sections[i], 0, len);
			pos += len;
		}
	}
}
