/*
 * Holds one on-screen sprite: its position, its animation state and its mirror flags, and a link
 * into one of three static layer lists that are kept sorted by priority. The static renderLayers
 * walks those lists head to tail. With a null Graphics it only advances animations through
 * tickFrame. Otherwise it works out a per-kind argument and calls render, which either dispatches
 * on kind to a drawing helper or draws the sequence's parts through drawParts. setOrder unlinks a
 * registered sprite and links it back in, so list order keeps following priority. initPalette
 * fills the shared palette rows from resource 111, and drawAimLine runs a GameNode trace and draws
 * the resulting aim lines.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class RenderTarget {

	// =========================================================
	// Fields
	// =========================================================

	private RenderTarget next;
	/**
	 * Sort key within a layer; lower values sit nearer the head and are drawn first, and a newly
	 * inserted sprite goes ahead of existing ones with equal priority.
	 */
	int    priority;
	/**
	 * Index into layerHeads (0 to 2); removeFromLayer searches the list named here, so change it
	 * only while unlinked, as setOrder does.
	 */
	int    layer;

	/**
	 * Set by load; its id indexes SpriteBank.sprites for animation and frame data, and only
	 * resetAnimation checks it for null.
	 */
	public SpriteBank  sequence;
	/**
	 * Picks the render case and whether renderLayers ticks the animation; load copies sequence.id
	 * into it, and -1 draws nothing.
	 */
	public int      kind;
	public int      x, y;
	public Image    image;

	/**
	 * Counts tickFrame calls since the last frame advance, compared against frameDelay.
	 */
	public byte     frameTick;
	/**
	 * Row of the sequence's animations table; several kinds reuse it as a height or a style
	 * selector instead.
	 */
	public int      animIndex;
	/**
	 * -1 means no switch is queued; any other value is applied by the next tickFrame. Text kinds
	 * use 1 to select multi-line drawing, and drawHealthBar uses it as a fill colour.
	 */
	public int      pendingAnim     = -1;

	/**
	 * Position within the current animation; some kinds reuse it as a width, a number or an icon
	 * index.
	 */
	public short    frame;
	/**
	 * Bit 1 mirrors horizontally and bit 2 vertically in drawParts; bit 32 is passed through to
	 * drawModule.
	 */
	public byte     flags;
	/**
	 * Number of ticks the current frame lasts, taken from the low 7 bits of its frame header.
	 */
	public byte     frameDelay      = 1;

	/**
	 * renderLayers never tests this; tickFrame uses it to choose looping (true) or holding the
	 * last frame (false), and several draw helpers use it to choose a variant.
	 */
	public boolean  visible         = true;

	/**
	 * Persistent sprites are handled only by renderLayers passes with mode true and are skipped
	 * when mode is false.
	 */
	public boolean  persistent;
	/**
	 * Marks a persistent sprite for redraw; insertion and drawMarker set it, and a drawing pass in
	 * mode true clears it after drawing.
	 */
	public boolean  dirty;

	/**
	 * Ten rows, each built on demand by initPalette(i) from the odd-numbered words of its palette
	 * record.
	 */
	public static int[][] paletteB    = new int[10][];
	/**
	 * Same layout as paletteB but from the even-numbered words; drawCueStick reads entry 3 of a
	 * row.
	 */
	public static int[][] paletteA       = new int[10][];
	public static int     fullAlpha     = 255;
	/**
	 * Heads of the three singly linked layer lists, drawn in index order 0, 1, 2.
	 */
	public static RenderTarget[] layerHeads   = new RenderTarget[3];

	// =========================================================
	// Constructors
	// =========================================================

	public RenderTarget() {}

	/**
	 * Loads with no extra resource and keepLoaded true, so the loaded resources are unloaded again
	 * once read.
	 */
	public RenderTarget(int spriteId, int imageId) {
		load(spriteId, imageId, -1, 0, true, 0);
	}

	public RenderTarget(int spriteId, int imageId, int extra1, int extra2,
	              boolean keepLoaded, int bgColour) {
		load(spriteId, imageId, extra1, extra2, keepLoaded, bgColour);
	}

	// =========================================================
	// Init / load
	// =========================================================

	public void setup(int kind, int x, int y, int frame, int animIndex,
	                 int pendingAnim, int priority, int layer, boolean persistent) {
		// -99 keeps the current kind, frame, animIndex and pendingAnim, while x and y are always
		// overwritten.
		if (kind != -99) this.kind = (short) kind;
		this.x          = x;
		this.y          = y;
		if (frame != -99) this.frame = (short) frame;
		if (animIndex != -99) this.animIndex = animIndex;
		if (pendingAnim != -99) this.pendingAnim = pendingAnim;
		// Negative priority or layer keeps the old value; a sprite that is already registered is
		// re-sorted.
		setOrder(priority, layer);
		this.persistent     = persistent;
	}

	public void load(int spriteId, int imageId, int extra1, int extra2,
	                 boolean keepLoaded, int bgColour) {
		// Each id other than -1 is queued, and commitResources follows the loads so readResource
		// and getImage come after it.
		if (spriteId != -1) GameEngine.loadResource(spriteId);
		if (imageId  != -1) GameEngine.loadResource(imageId);
		if (extra1   != -1) GameEngine.loadResource(extra1);
		GameEngine.commitResources(-1);
		// spriteId is read without a -1 check, so it must name a sprite resource.
		sequence = SpriteBank.load(GameEngine.readResource(spriteId));
		kind     = sequence.id;
		if (imageId != -1) image = GameEngine.getImage(imageId);
		// With keepLoaded true the three resources are released in reverse order after the sprite
		// bank and image have been taken.
		if (keepLoaded) {
			if (extra1   != -1) GameEngine.unloadResource(extra1);
			if (imageId  != -1) GameEngine.unloadResource(imageId);
			if (spriteId != -1) GameEngine.unloadResource(spriteId);
			GameEngine.commitResources(-1);
		}
	}

	// =========================================================
	// Frame tick
	// =========================================================

	private void tickFrame() {
		// The counter is bumped before any test, so a queued switch still starts the new animation
		// with frameTick 0.
		frameTick++;
		// A queued animation wins over normal advancing: it jumps to frame 0 and clears the queue.
		if (pendingAnim != -1) {
			animIndex    = pendingAnim;
			frame        = 0;
			frameTick    = 0;
			pendingAnim  = -1;
		} else if (frameTick >= frameDelay) {
			frameTick = 0;
			frame++;
			// Entry 0 of an animation row (low byte) is its frame count, and entries from 1 on are
			// frame ids.
			if (frame >= (SpriteBank.sprites[sequence.id].animations[animIndex][0] & 255)) {
				// Visible sprites wrap to frame 0; hidden ones step back and stay on frame count
				// minus 1.
				if (visible) frame = 0;
				else { frame--; }
			}
		}
		// Recomputed on every call from frameHeaders[2 × frameId], low 7 bits, so each frame sets
		// its own duration; for example a header byte of 0x85 gives 5 ticks.
		frameDelay = (byte) (SpriteBank.sprites[sequence.id].frameHeaders
				[(SpriteBank.sprites[sequence.id].animations[animIndex][1 + frame] & 255) << 1] & 127);
	}

	// =========================================================
	// Animation control
	// =========================================================

	public void setFrame(int animIndex) {
		// Switches immediately, drops any queued switch, restarts at frame 0 and makes the
		// animation loop.
		this.animIndex   = (short) animIndex;
		this.pendingAnim = -1;
		resetAnimation();
		visible          = true;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public void setPosition(int x, int y) {
		this.x = (short) x;
		this.y = (short) y;
	}

	public Image getImage() { return image; }

	public void setImage(Image image) { this.image = image; }

	// =========================================================
	// Layer / linked-list
	// =========================================================

	public boolean isRegistered() {
		// Linear search of the sprite's current layer list.
		return isInLayer(this, layer);
	}

	public void show() {
		// Linked in by priority; nothing changes if the sprite is already in the list.
		insertIntoLayer(this, layer);
	}

	public void hide() {
		// Unlinks from the list named by the current layer.
		removeFromLayer(this);
	}

	// =========================================================
	// Flags / ordering
	// =========================================================

	public void setFlip(boolean set, int mask) {
		// Sets or clears every bit of mask in flags.
		if (set) flags |= mask;
		else     flags &= ~mask;
	}

	public void setOrder(int priority, int layer) {
		// Unlinking before the change and relinking after keeps the list sorted, and it makes
		// removeFromLayer search the layer the sprite is really in.
		boolean reg = isRegistered();
		if (reg) hide();
		if (priority >= 0) this.priority = priority;
		if (layer    >= 0) this.layer    = layer;
		if (reg)           show();
	}

	// =========================================================
	// Animation query
	// =========================================================

	public boolean isLastFrame() {
		// True when frame equals frame count minus 1, for example frame 4 of a 5-frame animation.
		return frame == (SpriteBank.sprites[sequence.id].animations[animIndex][0] & 255) - 1;
	}

	public void resetAnimation() {
		frame      = 0;
		// With no sequence the delay is 0.
		frameDelay = sequence != null
				? (byte) (SpriteBank.sprites[sequence.id].frameHeaders
						[(SpriteBank.sprites[sequence.id].animations[animIndex][1 + frame] & 255) << 1] & 127)
				: 0;
		// Starting frameTick at the delay means the next tickFrame without a queued switch moves
		// straight on to frame 1.
		frameTick  = frameDelay;
	}

	// =========================================================
	// Drawing helpers
	// =========================================================

	/** Draws a filled, shaded ball in the colour at the given colour-table index. */
	public static void drawOrb(Graphics g, int colourId, int x, int y, int size) {
		// The clip is 5 pixels taller than the disc.
		g.setClip(x, y, size, 5 + size);
		// tint takes each channel of the complement, shifts it right and masks it back into its
		// channel. Example: colour 0x800000 with shift 3 gives base 0x7fffff and tint 0x0f1f1f, so
		// the highlights are 0x8f1f1f and 0x9e3e3e with no carry between channels.
		int base  = 0xffffff - GameEngine.colorTable[colourId];
		// Ids above 8 use a shift of 2, which gives a stronger tint.
		int shift = colourId > 8 ? 2 : 3;
		int tint  = 0xff0000 & (0xff0000 & base) >> shift
		          | (0x00ff00 & (0x00ff00 & base) >> shift)
		          | (0x0000ff & (0x0000ff & base) >> shift);
		// Ids above 8 are drawn as a colorTable[0] disc with a 4-pixel band of their own colour
		// clipped across the middle.
		if (colourId > 8) g.setColor(GameEngine.colorTable[0]);
		else              g.setColor(GameEngine.colorTable[colourId]);
		g.fillArc(x, y, size, size, 0, 360);
		if (colourId > 8) {
			g.setClip(x, y + (size >> 1) - 2, size, 4);
			g.setColor(GameEngine.colorTable[colourId]);
			g.fillArc(x, y, size, size, 0, 360);
		}
		g.setColor(GameEngine.colorTable[colourId] + tint);
		// Two smaller highlight discs, shifted toward the top-left, lighten the ball in steps of
		// one and two tints.
		g.fillArc(x + 1, y + 1, size - 6, size - 6, 0, 360);
		g.setColor(GameEngine.colorTable[colourId] + (tint << 1));
		g.fillArc(x + 2, y + 2, size - 10, size - 10, 0, 360);
	}

	public void drawMarker(int value, int x, int y, Graphics g) {
		g.setClip(x, y, 13, 14);
		if (visible) {
			// Marks the sprite so a persistent marker is redrawn on the next mode-true pass.
			dirty = true;
			// The second argument falls from 255 to 15 in steps of 16 as the low 4 bits of
			// blinkTick cycle.
			int colorAlpha = GameEngine.dimColor(0xff0000, 255 - (GameEngine.blinkTick & 15) * 16);
			// The 13×14 clip is replaced by the full screen so the 14-pixel ring and the text can
			// extend past it.
			g.setClip(0, 0, GameEngine.WIDTH, GameEngine.HEIGHT);
			g.setColor(colorAlpha);
			g.drawArc(x - 1, y - 1, 14, 14, 0, 360);
			GameEngine.drawCenteredText(g, Integer.toString(frame), x + 6, y + 2, 0);
		} else {
			// When hidden, frame selects an icon through iconIds.
			g.drawImage(GameEngine.getImage(GameEngine.iconIds[frame]), x, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	public void drawBlackBars(Graphics g) {
		g.setColor(0);
		g.setClip(0, 0, GameEngine.WIDTH, GameEngine.HEIGHT);
		// Two 44-pixel bars fill rows 0 to 43 and 116 to 159 across a width of 128.
		g.fillRect(0, 0, 128, 44);
		g.fillRect(0, 116, 128, 44);
	}

	public void drawIndicator(int indicatorState, int x, int y, Graphics g) {
		g.setColor(0xffffff);
		g.setClip(0, 0, GameEngine.WIDTH, GameEngine.HEIGHT);
		// animIndex picks the style. In style 0, states 2 and 3 fall through to add the middle
		// ellipse, and states other than 0 to 3 return before drawing anything.
		if (animIndex == 0) {
			switch (indicatorState) {
				case 0: break;
				case 2: case 3: g.fillArc(x - 90, y - 30, 55, 40, 0, 360);
				case 1: g.fillArc(x - 45, y + 5, 10, 8, 0, 360); break;
				default: return;
			}
			// The smallest dot is drawn for states 0 to 3.
			g.fillArc(x - 30, y + 10, 5, 4, 0, 360);
		} else if (animIndex == 1) {
			g.setColor(0xffffff);
			g.fillArc(x - 90, y - 30, 55, 40, 0, 360);
			g.fillArc(x - 45, y + 5, 10, 8, 0, 360);
			g.fillArc(x - 30, y + 10, 5, 4, 0, 360);
			g.setColor(0);
			// Draws indicatorState % 3 + 1 dots 8 pixels apart; for example state 4 gives 2 dots.
			for (int i = 0; i <= indicatorState % 3; i++)
				g.fillArc(x - 71 + i * 8, y - 10, 4, 4, 0, 360);
		} else if (animIndex == 2) {
			g.setColor(0xffffff);
			g.fillArc(x - 90, y - 30, 55, 40, 0, 360);
			g.fillArc(x - 45, y + 5, 10, 8, 0, 360);
			g.fillArc(x - 30, y + 10, 5, 4, 0, 360);
			g.setColor(0xffffff);
			g.drawImage(GameEngine.getImage(26), x - 70, y - 20, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Draws the 125×81 panel and stores a 22×30 window at offset (96, 8) in GameEngine.clipRect,
	 * which render's kind 82 later reads.
	 */
	public static void drawPanel(int i, int x, int y, Graphics g) {
		g.setClip(x, y, 125, 81);
		g.setColor(0x23006c);
		g.fillRoundRect(x, y, 125, 81, 12, 12);
		g.drawImage(GameEngine.getImage(98), x, y, Graphics.TOP | Graphics.LEFT);
		g.setClip(x, y, 125, 81);
		GameEngine.clipRect[0] = x + 96;
		GameEngine.clipRect[1] = y + 8;
		GameEngine.clipRect[2] = 22;
		GameEngine.clipRect[3] = 30;
		g.setColor(0);
		g.fillRect(GameEngine.clipRect[0] - 2, GameEngine.clipRect[1] - 2, GameEngine.clipRect[2] + 4, GameEngine.clipRect[3] + 4);
		g.setColor(0xffffff);
		g.fillRect(GameEngine.clipRect[0], GameEngine.clipRect[1], GameEngine.clipRect[2], GameEngine.clipRect[3]);
		int x2 = x + 89;
		int y2 = y + 67;
		int w1 = 30;
		int h1 = 7;
		g.setColor(0xffffff);
		g.fillRect(x2, y2, w1, h1);
		g.setColor(0);
		// Stripes sit at k = 2, 5, … 26. The first two are always 2 pixels wide, and from k = 8
		// on, bit 0 of the quotient selects a 1-pixel stripe instead.
		for (int k = 2; k < w1 - 2; k += 3) {
			if (k > 7 && (1 & 16744447 / (k + GameEngine.activeColumn)) != 0)
				g.fillRect(x2 + k, y2 + 1, 1, h1 - 2);
			else
				g.fillRect(x2 + k, y2 + 1, 2, h1 - 2);
		}
	}

	public void drawGauge(int power, int x, int y, Graphics g) {
		// Shows power rows from the bottom of image 59; for example power 30 gives offset 62 and a
		// clip from y + 62 that is 30 rows high.
		int offset = 92 - power;
		g.setClip(x, y + offset, 6, 92 - offset);
		g.drawImage(GameEngine.getImage(59), x, y, Graphics.TOP | Graphics.LEFT);
	}

	/** Draws a thickened line of length 108 from (x, y) at the given rotation. */
	public void drawCueStick(int rotation, int x, int y, Graphics g) {
		int offsetX1 = 0, offsetY1 = 0, offsetX2 = 0, offsetY2 = 0;
		boolean preDraw = false;
		// Each rotation band picks a one-pixel offset for a second line to thicken the stroke; in
		// the bands that set preDraw a third offset line is added.
		if (rotation < 10 || rotation > 245) {
			offsetY1 = 1;
		} else if (rotation < 52) {
			offsetX1 = offsetX2 = 1;
			offsetY1 = 1;
			preDraw = true;
		} else if (rotation < 74) {
			offsetX1 = 1;
		} else if (rotation < 117) {
			offsetX1 = 1;
			offsetY1 = offsetY2 = -1;
			preDraw = true;
		} else if (rotation < 138) {
			offsetY1  = -1;
		} else if (rotation < 181) {
			offsetX1 = offsetX2 = -1;
			offsetY1 = -1;
			preDraw = true;
		} else if (rotation < 202) {
			offsetX1  = -1;
		} else {
			offsetX1 = -1;
			offsetY1 = offsetY2 = 1;
			preDraw = true;
		}
		// The samples are scaled by 108 and shifted right by 14, so a sample of 16384 spans the
		// full 108 pixels; y is subtracted because screen y grows downward.
		int s = rotation + 128;
		int endX = x + (GameEngine.cosSample(s) * 108 >> 14);
		int endY = y - (GameEngine.sine(s) * 108 >> 14);
		g.setClip(0, 0, GameEngine.WIDTH, GameEngine.HEIGHT);
		// The row must already be built by initPalette; entry 3 holds that row's buf[0].
		g.setColor(paletteA[GameEngine.highScore[GameEngine.levelIndex]][3]);
		g.drawLine(x + offsetX1, y + offsetY1, endX + offsetX1, endY + offsetY1);
		if (preDraw) g.drawLine(x + offsetX2, y + offsetY2, endX + offsetX2, endY + offsetY2);
		g.drawLine(x, y, endX, endY);
	}

	/** Draws the label for animIndex with colour scheme 4. */
	public void drawText(int color, int x, int y, Graphics g) {
		if (GameEngine.labelTexts[animIndex] != null && GameEngine.labelTexts[animIndex].length() > 0) {
			String text = GameEngine.labelTexts[animIndex];
			// Here pendingAnim acts as a mode: 1 draws through drawLines, and anything else
			// through drawText, both with scheme 4.
			if (pendingAnim == 1) {
				GameEngine.setColorScheme(4);
				GameEngine.drawLines(g, text, x, y, 1);
			} else {
				GameEngine.setColorScheme(4);
				GameEngine.drawText(g, text, x, y, 1);
			}
		}
	}

	/** Draws the label for animIndex, passing the current frame to the text renderer. */
	public void drawLabel(int colorVal, int x, int y, Graphics g) {
		if (GameEngine.labelTexts[animIndex] != null && GameEngine.labelTexts[animIndex].length() > 0) {
			String text = GameEngine.labelTexts[animIndex];
			// The current frame value is passed as the renderer's last argument.
			if (pendingAnim == 1) GameEngine.drawLines(g, text, x, y, frame);
			else                   GameEngine.drawText(g, text, x, y, frame);
		}
	}

	public void drawCaption(int i, int x, int y, Graphics g) {
		if (GameEngine.labelTexts[animIndex] != null && GameEngine.labelTexts[animIndex].length() > 0)
			GameEngine.drawTextLines(g, GameEngine.labelTexts[animIndex], x, y, frame, pendingAnim, 4);
	}

	public static void drawDialogAt(int i, int x, int y, Graphics g) {
		g.setClip(0, 0, GameEngine.WIDTH, GameEngine.HEIGHT);
		GameEngine.drawDialog(g, x, y);
	}

	/** Uses frame as width and animIndex as height. */
	public void drawClipped(int i, int x, int y, Graphics g) {
		// The clip and the drawn frame share the same box.
		g.setClip(x, y, frame, animIndex);
		GameEngine.drawFrame(g, x, y, frame, animIndex, 0);
	}

	public void drawBackground(int i, int x, int y, Graphics g) {
		g.setClip(x, y, frame, animIndex);
		if (visible) {
			// The frame is drawn from x 0 and 128 wide whatever x is; the clip still limits it to
			// the sprite's box.
			GameEngine.drawFrame(g, 0, y, 128, animIndex, 0);
		} else {
			GameEngine.drawRoundBox(g, x, y, frame, animIndex, 0xffffff, 0);
		}
	}

	public void drawHealthBar(Graphics g) {
		g.setClip(x, y - 1, 12, 8);
		// pendingAnim supplies the fill colour of the 11×7 box.
		g.setColor(pendingAnim);
		g.fillRect(x, y - 1, 11, 7);
		g.setColor(0x333399);
		g.drawRect(x, y - 1, 11, 7);
		// When frame is 1 the arrow marks alternate between two colours with blinkTick; otherwise
		// they keep the border colour.
		if (frame == 1) {
			g.setColor((GameEngine.blinkTick & 1) != 0 ? 0x333399 : 0xff0000);
		}
		drawArrowMarks(g, x, y - 1);
		if (visible) {
			g.setClip(0, 0, GameEngine.WIDTH, GameEngine.HEIGHT);
			g.setColor(0xffffff);
			g.fillRect(x + 3, y + 2, 6, 4);
			g.drawArc(x + 4, y, 3, 2, 0, 360);
		}
	}

	/** Draws small arrow marks to the left and right of an 11-pixel-wide box. */
	public void drawArrowMarks(Graphics g, int x, int y) {
		g.setClip(x - 5 - 2, y + 3 - 2, x - 7, y + 3);
		g.drawLine(x - 5, y + 3 - 2, x - 5, y + 3 + 2);
		g.drawLine(x - 5 - 1, y + 3 - 1, x - 6, y + 3 + 1);
		g.drawLine(x - 5 - 2, y + 3, x - 7, y + 3);
		g.setClip(x + 11 + 5, y + 3 - 2, x + 11 + 7, y + 3);
		g.drawLine(x + 11 + 5, y + 3 - 2, x + 11 + 5, y + 3 + 2);
		g.drawLine(x + 11 + 6, y + 3 - 1, x + 11 + 6, y + 3 + 1);
		g.drawLine(x + 11 + 7, y + 3, x + 11 + 7, y + 3);
	}

	public void drawHud(Graphics g) {
		// Outside an active match nothing is drawn; otherwise the probe is aimed from the focus
		// body, animIndex is forced to 1, and visible decides whether lines are drawn.
		if (GameEngine.matchActive) {
			GameNode.placeProbe();
			GameEngine.aimProbe(GameEngine.focusActor.body, true);
			animIndex = 1;
			drawAimLine(g, visible);
		}
	}

	/** Draws a full-width horizontal band with a line above and below. */
	public void drawBand(Graphics g, int fillColour, int lineColour) {
		// The band spans rows y-3 to y+7, lines included.
		g.setClip(0, y - 4, 128, 12);
		g.setColor(fillColour);
		g.fillRect(0, y - 3, 128, 11);
		g.setColor(lineColour);
		g.drawLine(0, y - 3, 128, y - 3);
		g.drawLine(0, y + 7, 128, y + 7);
	}

	/** Covers the screen with diagonal lines in the given colour. */
	public static void drawDiagonals(Graphics g, int colour) {
		// s is 160. The first loop draws anti-diagonals out from the top-left corner and the
		// second fills the opposite half of the 160×160 square, 2 pixels apart.
		int s  = Math.max(128, 160);

		g.setClip(0, 0, GameEngine.WIDTH, GameEngine.HEIGHT);
		g.setColor(colour);

		for (int k = 0; k <= s; k += 2) {
			g.drawLine(0, k, k, 0);
		}
		for (int m = s; m >= 0; m -= 2) {
			g.drawLine(s, m, m, s);
		}
	}

	public void drawLabelBar(Graphics g, int colorVal) {
		drawLabel(colorVal, x, y, g);
		// When visible the marks blink between two colours; otherwise they stay steady.
		if (visible) g.setColor((GameEngine.blinkTick & 1) != 0 ? 0x333399 : 0xff0000);
		else          g.setColor(0x333399);
		drawArrowMarks(g, x - 5, y - 1);
	}

	// =========================================================
	// Per-sprite drawing
	// =========================================================

	/**
	 * Dispatches to the draw method for this sprite's kind; sprites of any
	 * other kind are drawn from their sequence parts via drawParts.
	 */
	public void render(int i, Graphics g) {
		// i comes from renderLayers: the current frame id for sequence kinds, the gauge fill for
		// 27, dialogValue for 77, an aim angle for 24, and 0 for the other listed kinds.
		switch (kind) {
			case 81: drawHealthBar(g); break;
			case 16: drawPanel(i, x, y, g); break;
			case 89: GameEngine.drawBubble(g, frame); break;
			case 79: drawCaption(i, x, y, g); break;
			case 60: drawClipped(i, x, y, g); break;
			case 55: drawBackground(i, x, y, g); break;
			case 27: drawGauge(i, x, y, g); break;
			case 43: drawDialogAt(i, x, y, g); break;
			case 77: drawIndicator(i, x, y, g); break;
			case 83: drawHud(g); break;
			case 24: drawCueStick(i, x, y, g); break;
			case 78: drawBlackBars(g); break;
			case 39: drawLabel(i, x, y, g); break;
			case 90: drawLabelBar(g, i); break;
			case 93: drawText(i, x, y, g); break;
			case 61: drawMarker(i, x, y, g); break;
			case 92: drawDiagonals(g, 0x404040); break;
			case 82: {
				// Draws image 169 in 15-pixel strips just above and just below the window that
				// drawPanel stored.
				g.setClip(GameEngine.clipRect[0], GameEngine.clipRect[1] - 15,
						GameEngine.clipRect[2], 15);
				GameEngine.drawImageAt(169, 0, 0);
				g.setClip(GameEngine.clipRect[0], GameEngine.clipRect[1] + GameEngine.clipRect[3],
						GameEngine.clipRect[2], 15);
				GameEngine.drawImageAt(169, 0, 0);
			} break;
			case 41: drawBand(g, 0x444466, 0x9999cc); break;
			// the program's own kinds: title bar with the grids, panel box, card box
			case 1024: ScreenManager.drawHeaderBar(g); ScreenManager.drawPanels(g); break;
			// frame and animIndex act as the box width and height, and pendingAnim is the last
			// argument to drawFrame.
			case 1025: GameEngine.drawFrame(g, x, y, frame, animIndex, pendingAnim); drawHeading(g); break;
			case 1026: GameEngine.drawRoundBox(g, x, y, frame, animIndex, 0x202050, 0xffffff); drawHeading(g); break;
			case -1: break;
			default: drawParts(i, x, y, g); break;
		}
	}

	private void drawHeading(Graphics g) {
		// The heading is drawn only for the sprite that is GameEngine.panel, centred at x plus
		// half of frame, which serves as the width.
		if (this == GameEngine.panel && GameEngine.panelHeading != null)
			GameEngine.drawCenteredText(g, GameEngine.panelHeading, x + (frame >> 1), y + 4, 2);
	}

	/** Draws every part of sequence frame i, mirrored according to flags. */
	public void drawParts(int i, int x, int y, Graphics g) {
		// The part count is the low byte of frameHeaders[2i + 1]; frameModules[i] holds 4 bytes
		// per part: signed x and y offsets, a module id and the part's own flip bits.
		for (int part = 0; part < (SpriteBank.sprites[sequence.id].frameHeaders
				[(i << 1) + 1] & 255); part++) {
			byte xOff    = SpriteBank.sprites[sequence.id].frameModules[i][part << 2];
			byte yOff    = SpriteBank.sprites[sequence.id].frameModules[i][(part << 2) + 1];
			int  module  = SpriteBank.sprites[sequence.id].frameModules[i][(part << 2) + 2] & 255;
			byte parFlags= SpriteBank.sprites[sequence.id].frameModules[i][(part << 2) + 3];
			int  drawFlags = 0;
			int  drawX, drawY;
			// Mirroring reflects the part about x using the module width from moduleInfo[3m + 1]
			// and inverts the part's own flip; for example x 50, xOff 4 and width 10 give drawX
			// 36.
			if ((flags & 1) != 0) {
				drawX = x - xOff - (SpriteBank.sprites[sequence.id].moduleInfo[module * 3 + 1] & 255);
				if ((parFlags & 1) == 0) drawFlags |= 1;
			} else {
				drawX = x + xOff;
				if ((parFlags & 1) != 0) drawFlags |= 1;
			}
			// The vertical case mirrors the same way using the module height from moduleInfo[3m +
			// 2].
			if ((flags & 2) != 0) {
				drawY = y - yOff - (SpriteBank.sprites[sequence.id].moduleInfo[module * 3 + 2] & 255);
				if ((parFlags & 2) == 0) drawFlags |= 2;
			} else {
				drawY = y + yOff;
				if ((parFlags & 2) != 0) drawFlags |= 2;
			}
			if ((flags & 32) != 0) drawFlags |= 32;
			sequence.drawModule(this, module, drawX, drawY, drawFlags, g);
		}
	}

	// =========================================================
	// Layer list operations (lists kept sorted by priority)
	// =========================================================

	public static boolean isInLayer(RenderTarget s, int order) {
		// order must be 0 to 2.
		if (s == null) return false;
		for (RenderTarget node = layerHeads[order]; node != null; node = node.next) {
			if (s == node) return true;
		}
		return false;
	}

	public static void insertIntoLayer(RenderTarget s, int order) {
		if (s == null) return;
		// A second insert of the same sprite is ignored.
		for (RenderTarget node = layerHeads[order]; node != null; node = node.next) {
			if (s == node) return; // already in list
		}
		// A persistent sprite is marked dirty so the next mode-true pass draws it.
		if (s.persistent) s.dirty = true;
		if (layerHeads[order] == null) {
			s.next = null; layerHeads[order] = s; return;
		}
		if (layerHeads[order].next == null) {
			// With one node, an equal priority also goes in front.
			if (s.priority <= layerHeads[order].priority) {
				s.next = layerHeads[order]; layerHeads[order] = s;
			} else { layerHeads[order].next = s; s.next = null; }
			return;
		}
		// Walks to the first node whose priority is at least s.priority and links s before it; for
		// example inserting a 3 into 1, 3, 5 gives 1, 3 (new), 3, 5.
		if (s.priority <= layerHeads[order].priority) {
			s.next = layerHeads[order]; layerHeads[order] = s; return;
		}
		RenderTarget prev = layerHeads[order], cur = layerHeads[order].next;
		while (cur != null) {
			if (s.priority <= cur.priority) { prev.next = s; s.next = cur; return; }
			prev = cur; cur = cur.next;
		}
		// No larger priority was found, so s becomes the tail (cur is null here).
		prev.next = s; s.next = cur;
	}

	public static void removeFromLayer(RenderTarget s) {
		// s must be non-null; if it is not in its layer's list nothing changes.
		int order = s.layer;
		if (layerHeads[order] == s) {
			layerHeads[order] = s.next; s.next = null; return;
		}
		for (RenderTarget node = layerHeads[order]; node != null; node = node.next) {
			if (node.next == s) { node.next = s.next; s.next = null; return; }
		}
	}

	// =========================================================
	// Master render pass
	// =========================================================

	/**
	 * Walks all three layers. When mode is true only persistent sprites are
	 * handled, and while drawing only those that are dirty or while the
	 * overlay is shown; when mode is false persistent sprites are skipped.
	 * When g is null, animations are advanced instead of drawn.
	 */
	public static void renderLayers(Graphics g, boolean mode) {
		// Target dots are drawn before the layers; drawTargets returns at once when g is null.
		drawTargets(g, mode);

		for (int order = 0; order < 3; order++) {
			RenderTarget sprite = layerHeads[order];
			while (sprite != null) {
				boolean doRender = true;

				// In a mode-true pass with null g, every persistent sprite is ticked and its dirty
				// flag is left as it is.
				if (mode) {
					if (sprite.persistent) {
						if (g != null) {
							if (GameEngine.overlayShown || sprite.dirty) {
								doRender = true;
								// Clearing dirty after the decision means an unchanged persistent
								// sprite is drawn once and then skipped until it is marked again.
								sprite.dirty = false;
							} else {
								doRender = false;
							}
						}
					} else {
						doRender = false;
					}
				} else if (sprite.persistent) {
					doRender = false;
				}

				if (!doRender) { sprite = sprite.next; continue; }

				int renderArg = 0;

				// Kinds listed here do not use tickFrame; exitRequested halts ticking for all
				// other kinds.
				if (g == null) {
					// Advance frames only
					switch (sprite.kind) {
						// Gauge fill in pixels: for example powerCycle 8192 gives 46, and 16384
						// gives the full 92.
						case  27: sprite.frame = (short) ((92 * GameEngine.powerCycle) >> 14); break;
						case  39: case -1:
						case  16: case  43: case  89:
						case  79: case  81: case  93:
						case  77: case  83: case  78:
						case  55: case  61: case  60:
						case  41: case  90: case  92:
						case  24: case  82: case  84:
						case 1024: case 1025: case 1026:
							break;
						default:
							if (!GameEngine.exitRequested) sprite.tickFrame();
					}
				} else {
					// Determine renderArg per kind
					switch (sprite.kind) {
						case  27: renderArg = (92 * GameEngine.powerCycle) >> 14; break;
						case  77: renderArg = GameEngine.dialogValue; break;
						case  24: renderArg = GameEngine.atan2Fixed(
								  GameEngine.cameraPos[1], GameEngine.cameraPos[0]); break;
						case  39: case -1:
						case  16: case  43: case  89:
						case  79: case  81: case 93:
						case  61: case  83: case  84:
						case  78: case  55: case  60:
						case  41: case  90: case  92:
						case  82: case 1024: case 1025: case 1026:
							break;
						default:
							// For sequence sprites the argument is the frame id of the current
							// frame, which drawParts uses to pick the parts.
							renderArg = SpriteBank.sprites[sprite.sequence.id]
									.animations[sprite.animIndex][1 + sprite.frame] & 255;
					}
					sprite.render(renderArg, g);
				}

				sprite = sprite.next;
			}
		}
	}

	// =========================================================
	// Target markers
	// =========================================================

	/**
	 * Draws a small dot for each layer-0 sprite of priority 1 or 2 and masks
	 * pockets lying close to it.
	 */
	public static void drawTargets(Graphics g, boolean mode) {
		if (g == null) return;
		if (layerHeads == null) return;
		if (layerHeads[0] == null) return;

		RenderTarget sprite = layerHeads[0];
		while (sprite != null) {
			// Only priority 1 and 2 sprites in layer 0 get dots. The mode filter matches
			// renderLayers but leaves dirty set, so the layer walk that follows still draws and
			// clears it.
			if (sprite.priority == 1 || sprite.priority == 2) {
				boolean doRender = true;

				if (mode) {
					if (sprite.persistent) {
						if (!GameEngine.overlayShown && !sprite.dirty) doRender = false;
					} else {
						doRender = false;
					}
				} else if (sprite.persistent) {
					doRender = false;
				}

				// Kind 0 is drawn off-screen only while screen 20 or 21 is on top; on screen with
				// screen 9 on top it is forced on once, until iconDrawn is cleared elsewhere.
				if (sprite.kind == 0) {
					if (g != GameEngine.screen
							&& GloftMDPL.game.screenStack[GloftMDPL.game.stackTop] != 21
							&& GloftMDPL.game.screenStack[GloftMDPL.game.stackTop] != 20) {
						doRender = false;
					} else if (g == GameEngine.screen
							&& !GameEngine.iconDrawn
							&& GloftMDPL.game.screenStack[GloftMDPL.game.stackTop] == 9) {
						GameEngine.iconDrawn = true;
						doRender = true;
					}
				}

				if (doRender) {
					// Dots are clipped to a 63×125 area at offset (10, 9) from the table origin.
					g.setClip(GameEngine.tableX + 10, GameEngine.tableY + 9, 63, 125);
					g.setColor(GameEngine.probeColor);
					g.fillArc(sprite.x - 1, sprite.y - 1, 4, 4, 0, 360);

					for (int k = 0; k < 6; k++) {
						// Pocket coordinates are fixed point with 14 fractional bits, and y is
						// negated before the shift to turn it into a screen offset.
						int bx = GameEngine.tableX + (GameEngine.pockets[k].posX >> 14);
						int by = -GameEngine.pockets[k].posY >> 14;
						// A pocket within 8 pixels of the dot on both axes gets a 6×6 black disc,
						// clipped to the dot's 6×6 area so only the overlap is covered.
						if (Math.abs(sprite.x - bx) < 8 && Math.abs(sprite.y - (GameEngine.tableY + by)) < 8) {
							g.setClip(sprite.x - 1, sprite.y - 1, 6, 6);
							g.setColor(0);
							g.fillArc(bx - 3 + 1, GameEngine.tableY + (by - 3) + 1, 6, 6, 0, 360);
						}
					}
				}
			}
			sprite = sprite.next;
		}
	}

	// =========================================================
	// HUD helpers
	// =========================================================

	/** Draws images 23 and 24 to the left and right of the HUD origin. */
	public static void drawFrame() {
		GameEngine.screen.setClip(0, 0, GameEngine.WIDTH, GameEngine.HEIGHT);
		Image endCap1 = GameEngine.getImage(23);
		Image endCap2 = GameEngine.getImage(24);
		// The images sit 46 pixels left of tableX and 82 pixels right of it, both at tableY.
		GameEngine.screen.drawImage(endCap1, GameEngine.tableX - 46, GameEngine.tableY, Graphics.TOP | Graphics.LEFT);
		GameEngine.screen.drawImage(endCap2, GameEngine.tableX + 83 - 1, GameEngine.tableY, Graphics.TOP | Graphics.LEFT);
	}

	/** Clears the focus actor's motion state. */
	public static void resetPlayerState() {
		GameEngine.hitCount = 0;
		GameEngine.focusActor.body.speed    = 0;
		GameEngine.focusActor.body.sideSpin     = 0;
		GameEngine.setSpin(GameEngine.focusActor.body.cell, 0, 0);
		GameEngine.focusActor.body.topSpin = 0;
		// A path that is not yet finished is set back to the fixed value 1228800 rather than
		// cleared.
		if (GameEngine.focusActor.body.pathLeft != 0)
			GameEngine.focusActor.body.pathLeft = 1228800;
	}

	/**
	 * Resolves the aim trace when aimPending is set, then optionally draws
	 * the aim lines. Always resets the focus body's pathLeft to 0.
	 */
	public static void drawAimLine(Graphics g, boolean draw) {
		// The trace runs only once per aimPending request, and its results are cached in
		// GameEngine for the drawing below.
		if (GameEngine.aimPending) {
			int iter              = 0;
			int distance        = 1000;
			GameEngine.traceHit = false;
			resetPlayerState();
			g.setClip(0, 0, GameEngine.WIDTH, GameEngine.HEIGHT);
			GameNode.pending = 1;
			// step may set pending again. A negative result keeps iter at 0 and retries only while
			// pending is set again; any other result raises iter to at least 1 and ends the loop.
			while (GameNode.pending != 0 && iter < 1) {
				GameNode.pending = 0;
				distance    = GameNode.step(GameNode.searchRoot, distance, true);
				if (distance < 0) {
					distance = 1000;
				} else {
					if (GameNode.hitNode.kind == GameNode.BALL) {
						GameEngine.hitActor = GameNode.hitBall;
						// The hit point is the ball position plus 10 steps along its direction,
						// shifted down 14 bits, with y negated for the screen.
						GameEngine.hitX = GameEngine.hitActor.posX
								+ GameEngine.hitActor.direction[0] * 10 >> 14;
						GameEngine.hitY = -(GameEngine.hitActor.posY
								+ GameEngine.hitActor.direction[1] * 10) >> 14;
					} else {
						GameEngine.hitActor = null;
					}
					// A ball, side or end contact marks the trace as hit; any other contact only
					// sets iter to stop the loop.
					if (GameNode.hitNode.kind == GameNode.BALL
							|| GameNode.hitNode.kind == GameNode.SIDE
							|| GameNode.hitNode.kind == GameNode.END) {
						GameEngine.traceHit = true;
					} else {
						iter = 1;
					}
					iter++;
				}
			}
			GameEngine.aimPending = false;
			// The aim target is the focus body's final traced position in table pixels.
			GameEngine.targetX    = GameEngine.focusActor.body.posX >> 14;
			GameEngine.targetY    = -GameEngine.focusActor.body.posY >> 14;
			GameNode body = GameEngine.focusActor.body;
			// With more than GameNode.ONE of path left, the aim point is set 10 direction steps
			// ahead and one pixel lower; otherwise it coincides with the target.
			if (body.pathLeft > GameNode.ONE) {
				GameEngine.aimX = body.posX + body.direction[0] * 10 >> 14;
				GameEngine.aimY = (-(body.posY + body.direction[1] * 10) >> 14) + 1;
			} else {
				GameEngine.aimX = GameEngine.targetX;
				GameEngine.aimY = GameEngine.targetY;
			}
		}
		if (draw) {
			g.setClip(0, 0, GameEngine.WIDTH, GameEngine.HEIGHT);
			// Top-left of the ghost circle, 2 pixels left of the target and 3 pixels above it.
			int circleX = GameEngine.targetX - 2 + GameEngine.tableX;
			int circleY = GameEngine.targetY - 2 + GameEngine.tableY - 1;
			g.setColor(GameEngine.colorTable[0]);
			g.drawLine(GameEngine.focusActor.sprite.x, GameEngine.focusActor.sprite.y,
					GameEngine.targetX + GameEngine.tableX, GameEngine.targetY + GameEngine.tableY);
			if (GameEngine.traceHit) {
				g.setColor(GameEngine.colorTable[0]);
				g.drawLine(GameEngine.aimX + GameEngine.tableX,
						GameEngine.aimY + GameEngine.tableY,
						GameEngine.targetX + GameEngine.tableX,
						GameEngine.targetY + GameEngine.tableY);
				if (GameEngine.hitActor != null) {
					int colorIdx = GameEngine.hitActor.number;
					// On difficulty 1 every ball except 8 takes colour 1 (below 8) or 3 (above 8).
					if (ScreenManager.difficulty == 1 && colorIdx != 8)
						colorIdx = (colorIdx < 8) ? 1 : 3;
					// Indices above 15 skip the line to the hit ball.
					if (colorIdx <= 15 && draw) {
						g.setColor(GameEngine.colorTable[colorIdx]);
						g.drawLine(GameEngine.hitX + GameEngine.tableX,
								GameEngine.hitY + GameEngine.tableY,
								GameEngine.hitActor.sprite.x, GameEngine.hitActor.sprite.y);
					}
				}
				g.setClip(0, 0, GameEngine.WIDTH, GameEngine.HEIGHT);
				g.setColor(GameEngine.ghostBallColor);
				g.fillArc(circleX, circleY, GameEngine.aimRadius, GameEngine.aimRadius, 0, 360);
				g.setColor(0xffffff);
				g.drawArc(circleX, circleY, GameEngine.aimRadius, GameEngine.aimRadius, 0, 360);
			}
		}
		// Runs on every call, drawn or not, and after the trace has read pathLeft.
		GameEngine.focusActor.body.pathLeft = 0;
	}

	// =========================================================
	// Initialise paletteA
	// =========================================================

	/**
	 * Builds paletteA[i] and paletteB[i] from six ints read at offset
	 * i * 24 of resource 111.
	 */
	public static void initPalette(int i) {
		// A row is built only once, and resource 111 is read into paletteData only on first use.
		if (paletteA[i] != null && paletteB[i] != null) return;

		if (GameEngine.paletteData == null) {
			GameEngine.loadResource(111);
			GameEngine.commitResources(-1);
			GameEngine.paletteData = GameEngine.readResource(111);
		}

		// Each record is 24 bytes, six big-endian ints; for example i = 2 reads bytes 48 to 71.
		int offset = i * 24;
		int[] buf  = new int[6];
		for (int word = 0; word < 6; word++) {
			buf[word] = GameEngine.readIntBE(GameEngine.paletteData, offset);
			offset += 4;
		}

		paletteA[i]    = new int[10];
		paletteB[i] = new int[10];

		// Both rows share fixed values at even positions, while paletteA takes words 4, 0, 4, 2, 4
		// and paletteB takes words 5, 1, 5, 3, 5 at the odd positions.
		int k = 0;
		paletteA[i][k] = 1;      paletteB[i][k++] = 1;
		paletteA[i][k] = buf[4]; paletteB[i][k++] = buf[5];
		paletteA[i][k] = 71;     paletteB[i][k++] = 71;
		paletteA[i][k] = buf[0]; paletteB[i][k++] = buf[1];
		paletteA[i][k] = 1;      paletteB[i][k++] = 1;
		paletteA[i][k] = buf[4]; paletteB[i][k++] = buf[5];
		paletteA[i][k] = 34;     paletteB[i][k++] = 34;
		paletteA[i][k] = buf[2]; paletteB[i][k++] = buf[3];
		paletteA[i][k] = 1;      paletteB[i][k++] = 1;
		paletteA[i][k] = buf[4]; paletteB[i][k++] = buf[5];
	}
}
