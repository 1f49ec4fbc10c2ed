/*
 * Drives the game's front-end screens and the staged loader between them, entirely through static
 * methods over shared static fields. The menu, slot, language, help, settings, about and prompt
 * screens each have an enter or init method that creates RenderTarget sprites, and a leave or free
 * method that hides and releases them. Each leave call therefore expects its enter call to have
 * run first. setScreen records a target screen and resets the loader state; stepLoading then
 * builds a queue from loadTable and loads up to two entries per call, while drawLoading draws the
 * progress bar, and the last step switches to the target. All on-screen text comes from getText,
 * which needs loadTexts to have filled texts from a bundled resource, and the drawing helpers
 * paint gradients and translucent bands by blitting cached ARGB buffers through Graphics.drawRGB.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

final class ScreenManager
{
	/**
	 * Four side sprites built once by initMenu and kept: drawMenu places 0 and 1 together at
	 * offsetA and 2 and 3 at offsetB, and the second pair is drawn flipped.
	 */
	public static RenderTarget menuSprites[];
	public static RenderTarget backgroundSprite;
	/**
	 * Set by startAnimation; drawMenu advances animFrame once per call and clears animating after
	 * the last offset pair.
	 */
	public static boolean animating;
	public static int animFrame;
	public static boolean animReversed;
	/**
	 * Pairs of x offsets, one pair per drawMenu frame; the 54 values give 27 frames.
	 */
	public static final short animOffsets[];
	/**
	 * Orientation that drawMenu last settled on; onKeyPressed compares it with
	 * GameEngine.orientation to decide whether a slide is needed.
	 */
	public static int lastOrientation;
	/**
	 * Two id lists of up to 16 entries each; index 16 of each row holds that list's count, which
	 * addSlot and removeSlot keep up to date.
	 */
	public static int slotLists[][];
	public static RenderTarget panelLabels[];
	public static RenderTarget levelIcons[];
	public static RenderTarget titleSprite;
	public static final int rewardTable[];
	public static boolean pendingSwitch;
	public static RenderTarget leftArrow;
	public static RenderTarget rightArrow;
	public static int helpPage;
	public static int scale;
	public static int mapX;
	public static int mapY;
	public static int selectedLevel;
	public static final int cheatKeys[];
	public static int cheatFlags;
	/**
	 * Holds a code typed after '#', one hex digit per key; 0 means no code is being entered.
	 */
	public static int cheatBuffer;
	public static Image previewImage;
	public static Image previewImage1;
	public static Image previewImage2;
	public static Image previewImage3;
	public static Image previewImage4;
	/**
	 * Ten entries of seven resource ids each, read by collectGarbage and showLoadingNotice at
	 * index entry * 7 + field.
	 */
	public static int levelData[];
	public static int selectedIndex;
	public static RenderTarget previewSprite;
	public static final int spriteDefs[][];
	public static boolean firstRun;
	public static int scrollLimit;
	public static int shownCount;
	/**
	 * Rows of (y position, menu item index) filled by appendSequence and revealed one at a time by
	 * advanceSequence.
	 */
	public static short entryTable[][];
	public static int entryCount;
	public static final int colorsA[];
	public static final int colorsB[];
	/**
	 * currentScreen is set to nextScreen once loading finishes; both screen ids are also used as
	 * bit masks against loadTable's second column.
	 */
	public static int currentScreen;
	public static int nextScreen;
	/**
	 * [0] is a slot bit mask and [1] an exact slot, both tested by buildLoadQueue against
	 * loadTable's third and fourth columns.
	 */
	public static int transitionArgs[];
	public static final int loadTable[];
	public static int targetScreen;
	/**
	 * Ids queued by buildLoadQueue; loadCount entries are valid, and loadIndex is -1 until the
	 * queue is built.
	 */
	public static int loadQueue[];
	public static int loadCount;
	public static int loadIndex;
	public static Image progressLeft;
	public static Image progressRight;
	/**
	 * Frames drawn by drawLoading; stepLoading loads nothing until it reaches 5.
	 */
	public static int progressStep;
	public static final int progressDelays[];
	static boolean progressDone;
	public static int starCount;
	public static int pendingLevel;
	public static int lastScreenId;
	public static String[] texts;
	public static int[] languageCodes;
	public static String[] languageNames;
	public static int languageIndex;
	public static boolean forcedLanguage;
	public static boolean pendingChoose;
	/**
	 * Pairs of (text id, mode); the list shows half as many rows as there are values.
	 */
	public static int menuEntries[];
	public static boolean soundPending;
	/**
	 * chooseIndex is the centred row and desiredIndex the row being scrolled to; while they differ
	 * a scroll is in progress.
	 */
	public static int chooseIndex;
	public static int desiredIndex;
	/**
	 * Five visible rows plus the spare sprite 5 that scrollChooseMenu fills with the entry
	 * scrolling into view.
	 */
	public static RenderTarget chooseSprites[];
	public static RenderTarget cursorSprite;
	public static int fontHeight;
	public static boolean skipLock;
	public static int scrollOffset;
	public static boolean scrollDir;
	public static int scrollSpeed;
	public static int transitionStep;
	public static int wobblePhase;
	public static boolean leaving;
	public static final int[][] animTables;
	public static int animPos;
	public static boolean idleFlag;
	public static int frameCounter;
	public static int[] currentAnim;
	public static int tickCounter;
	public static int slotCounter;
	public static int spinCounter;
	public static int[] columnPixels;
	public static int columnColor;
	public static int[] rowPixels;
	public static int rowColor;
	public static int slideStage;
	public static int slideSpeed;
	public static int slideX;
	public static int backScreen;
	public static RenderTarget helpTextSprite;
	public static RenderTarget helpTitleSprite;
	public static String helpLines[];
	public static int helpLineOffset;
	/**
	 * Rows of label text, current value index, then one text per value; a row with only a label
	 * has no values to cycle.
	 */
	public static int optionTable[][];
	public static int optionCount;
	public static int visibleOptions;
	public static RenderTarget optionSprites[];
	public static RenderTarget optionArrows[];
	public static int selectedOption;
	public static boolean vibrateFlag;
	public static String aboutLines[];
	public static int aboutScroll;
	public static int leftPanelWidth;
	public static int rightPanelWidth;
	public static int stripeColors[];
	public static int titleIndex;
	public static int screenState;
	public static String lastUrl;
	public static String fullVersionUrlKey;
	public static int defaultDelay;
	public static int delayTimer;
	public static RenderTarget dialogSprite;
	public static RenderTarget settingsSprites[];
	public static RenderTarget confirmSprites[];
	public static int stateIdle;
	public static int langRecordId;
	public static int stateWait;
	public static String saveFileName;
	public static byte difficulty;
	public static RenderTarget lockSprites[];
	public static int lockCount;

	public ScreenManager()
	{
	}

	/**
	 * Creates the background and four side sprites only on the first call; later calls just
	 * refresh frames and palettes. The left pair takes frames mapX and 6 + mapY and palette row 0.
	 * The right pair follows the second selected slot: slot 7 gives frames 3 and 13, and row 1
	 * gets colorsA[3] and colorsB[7].
	 */
	public static void initMenu()
	{
		if(menuSprites == null)
		{
			if(backgroundSprite == null)
			{
				backgroundSprite = new RenderTarget();
				backgroundSprite.setup(1026, 0, 0, -99, -99, -99, 1, 1, false);
				backgroundSprite.persistent = true;
			}
			menuSprites = new RenderTarget[4];
			for(int i = 0; i < menuSprites.length; i++)
			{
				// Sprites 2 and 3 use side 1 and are flipped below, so the right pair mirrors the
				// left.
				int side = i > 1 ? 1 : 0;
				menuSprites[i] = new RenderTarget(160, 190, -1, 0, false, side);
				menuSprites[i].persistent = true;
				menuSprites[i].setOrder(2, 1);
				if(i > 1)
				{
					menuSprites[i].setFlip(true, 1);
				}
			}

		}
		menuSprites[0].setFrame(0 + mapX);
		menuSprites[1].setFrame(6 + mapY);
		setPalette(mapX, mapY, 0);
		int slot = GameEngine.selectedSlots[1];
		menuSprites[2].setFrame(slot >> 1);
		menuSprites[3].setFrame(6 + slot);
		setPalette(slot >> 1, slot, 1);
	}

	public static void updateMenu()
	{
		backgroundSprite.show();
		for(int i = 0; i < menuSprites.length; i++)
		{
			menuSprites[i].show();
		}

	}

	private static void startAnimation(boolean reverse)
	{
		animating = true;
		animFrame = 0;
		animReversed = reverse;
	}

	/**
	 * Game states 4 and 5 cancel any slide and count as done. Otherwise the slide counts as done
	 * once past frame 6, well before drawMenu uses up its 27 offset pairs, so callers may go on
	 * while the sprites still move.
	 */
	public static boolean isAnimationDone()
	{
		if(GameEngine.gameState == 5 || GameEngine.gameState == 4)
		{
			animating = false;
			return true;
		}
		return !animating || animFrame > 6;
	}

	/**
	 * In game states 4 and 5 the menu is pinned to the left layout by resetMenu. Otherwise each
	 * call reads one offset pair, turns it into x positions for both pairs and, once the slide
	 * ends, hides the pair the current orientation does not use.
	 */
	public static void drawMenu()
	{
		if(menuSprites == null)
		{
			return;
		}
		if(GameEngine.gameState == 5 || GameEngine.gameState == 4)
		{
			resetMenu();
		} else
		{
			int offsetA = 0;
			int offsetB = 0;
			if(animating)
			{
				// Reversed slides read the pair as stored; forward slides mirror it about 240 and
				// swap the halves. Forward frame 0 gives offsetA 240 - 239 = 1 and offsetB 240 -
				// 230 = 10, which become -111 and 122 after the 112 shift below.
				offsetA = animOffsets[animFrame * 2];
				offsetB = animOffsets[animFrame * 2 + 1];
				if(!animReversed)
				{
					offsetA = 240 - animOffsets[animFrame * 2 + 1];
					offsetB = 240 - animOffsets[animFrame * 2];
				}
				animFrame++;
				if(animFrame >= animOffsets.length / 2)
				{
					animating = false;
				}
			} else
			{
				// At rest the pairs sit at 230 - 112 = 118 and 10 + 112 = 122.
				offsetA = 230;
				offsetB = 10;
			}
			offsetA -= 112;
			offsetB += 112;
			menuSprites[0].setPosition(offsetA, 16);
			menuSprites[1].setPosition(offsetA, 16);
			menuSprites[2].setPosition(offsetB, 16);
			menuSprites[3].setPosition(offsetB, 16);
			updateMenu();
			// Orientation picks the visible pair only after the slide: 1 hides the left pair and 0
			// the right. Recording lastOrientation stops onKeyPressed from restarting the same
			// slide.
			if(!animating)
			{
				if(GameEngine.orientation == 1)
				{
					menuSprites[0].hide();
					menuSprites[1].hide();
				}
				if(GameEngine.orientation == 0)
				{
					menuSprites[2].hide();
					menuSprites[3].hide();
				}
				lastOrientation = GameEngine.orientation;
			}
		}
	}

	public static void hideMenu()
	{
		if(menuSprites == null)
		{
			return;
		}
		for(int i = 0; i < menuSprites.length; i++)
		{
			if(menuSprites[i] != null)
			{
				menuSprites[i].hide();
			}
		}

		backgroundSprite.hide();
	}

	/**
	 * Forces the left layout at x 118 used in game states 4 and 5 and records orientation 0, so a
	 * later key 65 with orientation 1 starts a slide.
	 */
	private static void resetMenu()
	{
		updateMenu();
		menuSprites[0].setPosition(118, 16);
		menuSprites[1].setPosition(118, 16);
		menuSprites[0].show();
		menuSprites[1].show();
		menuSprites[2].hide();
		menuSprites[3].hide();
		lastOrientation = 0;
		lastOrientation = 0;
	}

	/**
	 * Only key code 65 is handled. A slide starts only if orientation changed since drawMenu last
	 * settled, and orientation 1 starts a reversed slide.
	 */
	public static void onKeyPressed(int key)
	{
		if(key != 65)
		{
			return;
		}
		if(lastOrientation != GameEngine.orientation)
		{
			startAnimation(GameEngine.orientation == 1);
			lastOrientation = GameEngine.orientation;
		}
	}

	/**
	 * Rebuilds both slot lists with zero counts and one icon per id 0 to 15, laid out in an 8 by 2
	 * grid 24 pixels apart; icon 9 starts at x 60, y 24. refreshSlots later moves the icons that
	 * belong to a list.
	 */
	public static void initSlots()
	{
		slotLists = null;
		levelIcons = null;
		slotLists = new int[2][17];
		levelIcons = new RenderTarget[16];
		for(int i = 0; i < levelIcons.length; i++)
		{
			// In variant 1 the record kind is remapped: ids 1 to 7 share kind 1, id 8 keeps kind
			// 8, and ids 0 and 9 to 15 use kind 3. Each kind selects a 9-byte record in dataBlock
			// whose values at offsets 0 and 4 build the icon.
			int kind = i;
			if(GameEngine.variant == 1)
			{
				if(kind >= 1 && kind <= 7)
				{
					kind = 1;
				} else
				if(kind != 8)
				{
					kind = 3;
				}
			}
			int baseOffset = 9 * kind;
			int height = GameEngine.readShort(GameEngine.dataBlock, baseOffset + 4);
			int width = GameEngine.readShort(GameEngine.dataBlock, baseOffset + 0);
			levelIcons[i] = new RenderTarget(width, height, -1, 0, false, 0);
			levelIcons[i].persistent = false;
			levelIcons[i].layer = 2;
			levelIcons[i].priority = 6;
			levelIcons[i].setPosition(36 + (i % 8) * 24, (i / 8) * 24);
			levelIcons[i].setFrame(4);
		}

	}

	/**
	 * Clears the icon references but keeps the array, so initSlots must run again before
	 * refreshSlots or leaveOptions touch the icons.
	 */
	public static void disposeSlots()
	{
		if(levelIcons == null)
		{
			return;
		}
		for(int i = 0; i < levelIcons.length; i++)
		{
			levelIcons[i] = null;
		}

	}

	/**
	 * Id 0 is ignored. The search covers list 0 and then list 1 and removes only the first match,
	 * shifting later entries left and decrementing the count in slot 16; the old last value stays
	 * behind. Example: [3, 5, 7] with count 3 becomes [3, 7, 7] with count 2.
	 */
	public static void removeSlot(int id)
	{
		if(id == 0)
		{
			return;
		}
		boolean found = false;
		for(int list = 0; !found && list < 2; list++)
		{
			for(int pos = 0; !found && pos < slotLists[list][16]; pos++)
			{
				if(slotLists[list][pos] == id)
				{
					found = true;
					for(int shift = pos + 1; shift < slotLists[list][16]; shift++)
					{
						slotLists[list][shift - 1] = slotLists[list][shift];
					}

					slotLists[list][16]--;
				}
			}

		}

	}

	/**
	 * Appends at the position held in slot 16 and increments it. Id 0 is ignored, and list 1 takes
	 * no additions in game states 4 and 5, which matches refreshSlots hiding list 1's labels then.
	 */
	public static void addSlot(int list, int id)
	{
		if(id == 0)
		{
			return;
		}
		if(list == 1 && (GameEngine.gameState == 4 || GameEngine.gameState == 5))
		{
			return;
		} else
		{
			slotLists[list][slotLists[list][16]++] = id;
			return;
		}
	}

	public static GameEngine getGame()
	{
		return GloftMDPL.game;
	}

	/**
	 * Places the icons named by each list in order, list 0 from y 128 and list 1 from y 216, eight
	 * to a row; the tenth id in list 0 goes to x 60, y 152. Then shows all five labels and hides
	 * labels 1 and 3 in game states 4 and 5.
	 */
	private static void refreshSlots()
	{
		for(int i = 0; i < slotLists[0][16]; i++)
		{
			int id = slotLists[0][i];
			levelIcons[id].setPosition(36 + (i % 8) * 24, 128 + (i / 8) * 24);
			levelIcons[id].show();
		}

		for(int i = 0; i < slotLists[1][16]; i++)
		{
			int id = slotLists[1][i];
			levelIcons[id].setPosition(36 + (i % 8) * 24, 216 + (i / 8) * 24);
			levelIcons[id].show();
		}

		for(int i = 0; i < 5; i++)
		{
			panelLabels[i].show();
		}

		if(GameEngine.gameState == 4 || GameEngine.gameState == 5)
		{
			panelLabels[1].hide();
			panelLabels[3].hide();
		}
	}

	/**
	 * Builds five text labels: two list headings whose text ids depend on whether gameState is 2,
	 * two names taken from GameEngine's label tables, and a title at (120, 56).
	 */
	private static void initSettingsMenu()
	{
		panelLabels = new RenderTarget[5];
		for(int i = 0; i < panelLabels.length; i++)
		{
			panelLabels[i] = GameEngine.createSprite(null);
			panelLabels[i].setup(39, 0, 0, -99, -99, 0, 6, 2, false);
		}

		String text1 = getText(GameEngine.gameState == 2 ? 468 : 180);
		GameEngine.setText(panelLabels[0], text1);
		panelLabels[0].setPosition(24, 96);
		String text2 = getText(GameEngine.gameState == 2 ? 469 : 181);
		GameEngine.setText(panelLabels[1], text2);
		panelLabels[1].setPosition(24, 184);
		String text3 = GameEngine.labelTexts[GameEngine.sideSprites[0].animIndex];
		GameEngine.setText(panelLabels[2], text3);
		panelLabels[2].setPosition(176, 96);
		String text4 = GameEngine.labelStrings[1];
		GameEngine.setText(panelLabels[3], text4);
		panelLabels[3].setPosition(176, 184);
		GameEngine.setText(panelLabels[4], getText(240));
		panelLabels[4].pendingAnim = 1;
		panelLabels[4].setPosition(120, 56);
	}

	/**
	 * Must run after initSlots, since refreshSlots positions levelIcons. It opens the panel
	 * non-persistent, builds the labels and requests a full repaint.
	 */
	public static void enterOptions()
	{
		titleSprite = new RenderTarget();
		titleSprite.setup(1024, 0, 0, -99, -99, -99, 6, 2, false);
		titleSprite.show();
		GameEngine.openPanel(12, 238, false, true);
		GameEngine.panel.persistent = false;
		GameEngine.setSoftKeys(439, -1);
		initSettingsMenu();
		refreshSlots();
		getGame().requestRepaint(true);
	}

	/**
	 * Undoes enterOptions: restores panel persistence before closing it, hides all 16 icons and
	 * releases the five labels.
	 */
	public static void leaveOptions()
	{
		GameEngine.panel.persistent = true;
		titleSprite.hide();
		GameEngine.closePanel();
		for(int i = 0; i < 16; i++)
		{
			levelIcons[i].hide();
		}

		for(int i = 0; i < 5; i++)
		{
			panelLabels[i].hide();
			GameEngine.releaseSprite(panelLabels[i]);
		}

		getGame().requestRepaint(true);
	}

	/**
	 * Draws the rectangle's four edges without the corner pixels.
	 */
	private static void drawOutline(int x, int y, int w, int h, Graphics graphics)
	{
		graphics.drawLine(x + 1, y, x + w - 1, y);
		graphics.drawLine(x, y + 1, x, y + h - 1);
		graphics.drawLine(x + w, y + 1, x + w, y + h - 1);
		graphics.drawLine(x + 1, y + h, x + w - 1, y + h);
	}

	private static void drawGrid(int x, int y, Graphics graphics)
	{
		graphics.setClip(0, 0, GameEngine.WIDTH, GameEngine.HEIGHT);
		graphics.setColor(0x5849b2);
		for(int i = 0; i < 9; i++)
		{
			int lineX = x + i * 24;
			graphics.drawLine(lineX, y, lineX, y + 48);
		}

		for(int i = 0; i < 3; i++)
		{
			int lineY = y + i * 24;
			graphics.drawLine(x, lineY, x + 192, lineY);
		}

		graphics.setColor(0xffffff);
		drawOutline(x - 2, y - 2, 196, 52, graphics);
	}

	/**
	 * List 1's grid at y 204 is skipped in game states 4 and 5, as refreshSlots skips list 1's
	 * labels.
	 */
	public static void drawPanels(Graphics graphics)
	{
		drawGrid(24, 116, graphics);
		if(GameEngine.gameState == 4 || GameEngine.gameState == 5)
		{
			return;
		} else
		{
			drawGrid(24, 204, graphics);
			return;
		}
	}

	/**
	 * True when any key in mask is in pressedKeys and not also in releasedKeys.
	 */
	public static boolean isKeyHeld(int mask)
	{
		return (GameEngine.pressedKeys & ~GameEngine.releasedKeys & mask) != 0;
	}

	public static void confirmSelect()
	{
		if(isKeyHeld(GameEngine.keyStates[7]))
		{
			getGame().goBack();
		}
	}

	public static void drawHeaderBar(Graphics g)
	{
		g.setClip(0, 0, GameEngine.WIDTH, GameEngine.HEIGHT);
		g.setColor(0);
		g.fillRect(0, 8, 240, 16);
		g.setColor(0xffffff);
		g.drawLine(0, 8, 240, 8);
		g.drawLine(0, 24, 240, 24);
	}

	public static void drawFooter(Graphics g)
	{
		drawProgressBar(g, 0, 270, 240, 23);
	}

	/**
	 * Reads the map coordinates and scale from the level's stats row, turning a zero scale into 1,
	 * recolours palette row 0 and saves preferences. selectedLevel is stored one-based, so 0 means
	 * none; initChooseMenu relies on this.
	 */
	public static void selectLevel(int level)
	{
		mapX = GameEngine.levelStats[level][8];
		mapY = GameEngine.levelStats[level][7];
		scale = GameEngine.levelStats[level][10];
		if(scale == 0)
		{
			scale = 1;
		}
		setPalette(mapX, mapY, 0);
		selectedLevel = level + 1;
		GameEngine.levelIndex = level;
		GameEngine.savePreferences();
	}

	/**
	 * Builds a cheat code from key codes. '#' (35) seeds the buffer with 10, and each digit key 48
	 * to 57 shifts it left one hex digit and adds the digit: '#', '1', '2' gives 10, then 0xA1,
	 * then 0xA12. Digits are ignored while the buffer is 0.
	 */
	public static void inputDigit(int key)
	{
		if(key == 35)
		{
			cheatBuffer = 10;
			return;
		}
		if(key >= 48 && key <= 57 && cheatBuffer != 0)
		{
			cheatBuffer = (cheatBuffer << 4) + (key - 48);
		}
	}

	public static boolean isFlagSet(int bit)
	{
		return (cheatFlags & 1 << bit) != 0;
	}

	private static void toggleFlag(int bit)
	{
		boolean wasSet = (cheatFlags & 1 << bit) != 0;
		if(wasSet)
		{
			cheatFlags &= ~(1 << bit);
		} else
		{
			cheatFlags |= 1 << bit;
		}
	}

	/**
	 * Each matching code toggles its flag and clears the buffer, so the next code needs a new '#'.
	 * Flag effects are applied again on every call while set: flag 0 fixes the stage from
	 * orientation when no animation table is active, and flag 1 rewrites speed, mask and stat 3 of
	 * the current level.
	 */
	public static void handleCheatCodes()
	{
		if(cheatBuffer == cheatKeys[0])
		{
			toggleFlag(0);
			cheatBuffer = 0;
		}
		if(cheatBuffer == cheatKeys[1])
		{
			toggleFlag(1);
			cheatBuffer = 0;
		}
		if(cheatBuffer == cheatKeys[2])
		{
			toggleFlag(2);
			cheatBuffer = 0;
		}
		if(isFlagSet(0) && currentAnim == null)
		{
			GameEngine.stage = (byte)(GameEngine.orientation != 0 ? 3 : 2);
		}
		if(isFlagSet(1))
		{
			GameEngine.cheatSpeed = -1;
			GameEngine.cheatMask = 1023;
			GameEngine.levelStats[GameEngine.levelIndex][3] = 999999;
		}
	}

	/**
	 * Hides the character sprite and unloads the two resources named in its 9-byte record at 9 *
	 * (98 + index) in dataBlock. It then commits and clears the slot, so a later load has to
	 * rebuild it.
	 */
	public static void releaseCharacter(int index)
	{
		if(GameEngine.charSprites[index] != null)
		{
			GameEngine.charSprites[index].hide();
		}
		int offset = 9 * (98 + index);
		int height = GameEngine.readShort(GameEngine.dataBlock, offset + 4);
		int width = GameEngine.readShort(GameEngine.dataBlock, offset + 0);
		GameEngine.unloadResource(height);
		GameEngine.unloadResource(width);
		GameEngine.commitResources(-1);
		GameEngine.charSprites[index] = null;
	}

	/**
	 * Switches the preview assets to levelData entry level. If a preview is already loaded, all
	 * ten entries' resources are unloaded, and every character is released except the two selected
	 * ones and, with hasExtra, number 5. Then the chosen entry's seven resources and the second
	 * selected character are loaded in one commit.
	 */
	private static void collectGarbage(int level)
	{
		System.gc();
		Thread.yield();
		int keepA = GameEngine.selectedSlots[1];
		int keepB = GameEngine.selectedSlots[0];
		if(previewImage != null)
		{
			previewImage = null;
			previewImage1 = null;
			previewImage2 = null;
			previewImage3 = null;
			previewImage4 = null;
			for(int i = 0; i < 10; i++)
			{
				GameEngine.unloadResource(levelData[i * 7]);
				GameEngine.unloadResource(levelData[i * 7 + 1]);
				GameEngine.unloadResource(levelData[i * 7 + 2]);
				GameEngine.unloadResource(levelData[i * 7 + 3]);
				GameEngine.unloadResource(levelData[i * 7 + 4]);
				GameEngine.unloadResource(levelData[i * 7 + 5]);
				GameEngine.unloadResource(levelData[i * 7 + 6]);
			}

			for(int i = 0; i < 10; i++)
			{
				if(keepB == i || i == 5 && GameEngine.hasExtra || keepA == i)
				{
					continue;
				}

				releaseCharacter(i);
			}

			GameEngine.commitResources(-1);
		}
		selectedIndex = level;
		GameEngine.loadResource(levelData[selectedIndex * 7]);
		GameEngine.loadResource(levelData[selectedIndex * 7 + 1]);
		GameEngine.loadResource(levelData[selectedIndex * 7 + 2]);
		GameEngine.loadResource(levelData[selectedIndex * 7 + 3]);
		GameEngine.loadResource(levelData[selectedIndex * 7 + 4]);
		GameEngine.loadResource(levelData[selectedIndex * 7 + 5]);
		GameEngine.loadResource(levelData[selectedIndex * 7 + 6]);
		GameEngine.prepareCharacter(keepA);
		GameEngine.commitResources(-1);
		// Entry fields 1 to 4 name the preview images and field 5 is copied to starCount; image
		// 217 is fixed rather than taken from the entry, and field 0 sets up previewSprite.
		previewSprite = new RenderTarget(178, levelData[selectedIndex * 7], -1, 0, false, 0);
		previewImage = GameEngine.getImage(217);
		previewImage1 = GameEngine.getImage(levelData[selectedIndex * 7 + 1]);
		previewImage2 = GameEngine.getImage(levelData[selectedIndex * 7 + 2]);
		previewImage3 = GameEngine.getImage(levelData[selectedIndex * 7 + 3]);
		previewImage4 = GameEngine.getImage(levelData[selectedIndex * 7 + 4]);
		starCount = levelData[selectedIndex * 7 + 5];
	}

	/**
	 * Hides every entry, the panel and the cursor, moving the cursor to x 1024. The panel height
	 * is kept in scrollLimit so advanceSequence can grow it back.
	 */
	public static void beginSequence()
	{
		for(int i = 0; i < entryCount; i++)
		{
			GameEngine.menuItems[entryTable[i][1]].hide();
		}

		GameEngine.panel.hide();
		GameEngine.cursor.hide();
		GameEngine.cursor.x = 1024;
		shownCount = 0;
		scrollLimit = GameEngine.panel.animIndex;
	}

	/**
	 * Each forward call reveals one more entry. The panel height is set to reach the entry's
	 * stored y (first column minus panel.y), capped at the original height, and earlier entries
	 * are shown again and marked dirty. Example: entry y 150, panel.y 100 and scrollLimit 80 give
	 * height 50.
	 */
	public static void advanceSequence(boolean forward)
	{
		if(forward)
		{
			GameEngine.panel.animIndex = entryTable[shownCount][0] - GameEngine.panel.y;
			if(GameEngine.panel.animIndex > scrollLimit)
			{
				GameEngine.panel.animIndex = scrollLimit;
			}
			GameEngine.panel.show();
			GameEngine.panel.dirty = true;
			for(int i = 0; i < shownCount; i++)
			{
				RenderTarget item;
				(item = GameEngine.menuItems[entryTable[i][1]]).show();
				item.dirty = true;
			}

			shownCount++;
			// Puts the previous screen id on top of the stack for refreshState, then restores
			// screen 83.
			getGame().screenStack[getGame().stackTop] = getGame().screenStack[getGame().stackTop - 1];
			getGame().refreshState();
			getGame().screenStack[getGame().stackTop] = 83;
			// After the last entry the cursor and full height return and the screen stack is
			// popped.
			if(shownCount >= entryCount)
			{
				GameEngine.cursor.x = 0;
				GameEngine.cursor.show();
				GameEngine.cursor.dirty = true;
				GameEngine.panel.animIndex = scrollLimit;
				getGame().goBack();
			}
		}
	}

	public static void resetSequence()
	{
		entryCount = 0;
		shownCount = 0;
	}

	/**
	 * entryTable has 16 rows, so at most 16 entries fit between resetSequence calls.
	 */
	public static void appendSequence(int level, int id)
	{
		entryTable[entryCount][0] = (short)level;
		entryTable[entryCount++][1] = (short)id;
	}

	public static void setSequence(int index, int level, int id)
	{
		entryTable[index][0] = (short)level;
		entryTable[index][1] = (short)id;
	}

	/**
	 * Fills row colorB of both palette tables with the same 16 values: colorsA[kind] at 3, 7 and
	 * 11 and colorsB[colorA] at 9 and 13, with fixed numbers between. kind must be 0 to 5 and
	 * colorA 0 to 11 to stay inside the colour tables; each row's arrays are created on first use.
	 */
	public static void setPalette(int kind, int colorA, int colorB)
	{
		int index = colorB;
		if(RenderTarget.paletteA[index] == null)
		{
			RenderTarget.paletteA[index] = new int[16];
		}
		if(RenderTarget.paletteB[index] == null)
		{
			RenderTarget.paletteB[index] = new int[16];
		}
		RenderTarget.paletteA[index][0] = 1;
		RenderTarget.paletteB[index][0] = 1;
		RenderTarget.paletteA[index][1] = 0;
		RenderTarget.paletteB[index][1] = 0;
		RenderTarget.paletteA[index][2] = 2;
		RenderTarget.paletteB[index][2] = 2;
		RenderTarget.paletteA[index][3] = colorsA[kind];
		RenderTarget.paletteB[index][3] = colorsA[kind];
		RenderTarget.paletteA[index][4] = 100;
		RenderTarget.paletteB[index][4] = 100;
		RenderTarget.paletteA[index][5] = 0xffffff;
		RenderTarget.paletteB[index][5] = 0xffffff;
		RenderTarget.paletteA[index][6] = 2;
		RenderTarget.paletteB[index][6] = 2;
		RenderTarget.paletteA[index][7] = colorsA[kind];
		RenderTarget.paletteB[index][7] = colorsA[kind];
		RenderTarget.paletteA[index][8] = 40;
		RenderTarget.paletteB[index][8] = 40;
		RenderTarget.paletteA[index][9] = colorsB[colorA];
		RenderTarget.paletteB[index][9] = colorsB[colorA];
		RenderTarget.paletteA[index][10] = 30;
		RenderTarget.paletteB[index][10] = 30;
		RenderTarget.paletteA[index][11] = colorsA[kind];
		RenderTarget.paletteB[index][11] = colorsA[kind];
		RenderTarget.paletteA[index][12] = 2;
		RenderTarget.paletteB[index][12] = 2;
		RenderTarget.paletteA[index][13] = colorsB[colorA];
		RenderTarget.paletteB[index][13] = colorsB[colorA];
		RenderTarget.paletteA[index][14] = 1;
		RenderTarget.paletteB[index][14] = 1;
		RenderTarget.paletteA[index][15] = 0;
		RenderTarget.paletteB[index][15] = 0;
	}

	/**
	 * Requesting the screen that equals nextScreen skips loading and goes straight to arg1.
	 * Otherwise it stores target arg1 and the two loadTable filters, sets loadIndex to -1 so the
	 * next stepLoading builds the queue, rewinds the progress animation and switches to screen 84.
	 * Texts are loaded first if missing, because drawLoading calls getText.
	 */
	public static void setScreen(int screen, int arg1, int arg2, int arg3)
	{
		frameCounter = 0;
		if(screen == nextScreen)
		{
			getGame().switchScreen(arg1);
			return;
		}
		if(texts == null)
		{
			loadLanguages();
		}
		nextScreen = screen;
		targetScreen = arg1;
		transitionArgs[0] = arg2;
		transitionArgs[1] = arg3;
		loadIndex = -1;
		progressStep = 0;
		if(getGame().phase <= 6)
		{
			GameEngine.stopSound();
		}
		getGame().switchScreen(84);
	}

	/**
	 * Leaving screen 8 suspends and unloads the level first. Screen 2 then loads with slot mask
	 * 4096 and no exact slot, which queues each row whose third column has bit 4096 and whose
	 * screen mask includes 2.
	 */
	public static void exitToMenu()
	{
		if(currentScreen == 8)
		{
			GameEngine.suspendLevel();
			GameEngine.unloadLevel();
		}
		starCount = 0;
		GameEngine.quickMode = false;
		GameEngine.resetState();
		setScreen(2, 89, 4096, -1);
	}

	private static void enterInfoScreen()
	{
		starCount = 0;
		GameEngine.resetState();
		GameEngine.setSoftKeys(-1, -1);
		screenState = 2;
		getGame().switchScreen(88);
	}

	/**
	 * Loads screen 8 with a slot mask of one bit for the second selected slot and the first slot
	 * as the exact match. Slot 2 gives mask 4, which selects rows such as 168 with mask 4100.
	 */
	private static void startLoader()
	{
		currentAnim = null;
		idleFlag = false;
		int mask = 1 << GameEngine.selectedSlots[1];
		int slot = GameEngine.selectedSlots[0];
		setScreen(8, GameEngine.levelTarget, mask, slot);
	}

	/**
	 * Splits a loadTable id. With bit 0x10000000 set, the low 28 bits go to unloadAsset. With bit
	 * 0x20000000, the node tables and lists are reset, after unlinking the owners of nodes from
	 * headNode while typeId is at most 15. Any other value is unloaded as a plain resource.
	 */
	private static void releaseResource(int spec)
	{
		if((spec & 0x10000000) != 0)
		{
			GameEngine.unloadAsset(spec & 0xfffffff);
			return;
		}
		if((spec & 0x20000000) != 0)
		{
			GameEngine.slotA = 0;
			GameEngine.slotB = 0;
			GameEngine.slotC = 0;
			GameEngine.slotD = 0;
			GameEngine.pockets = new GameNode[6];
			GameEngine.balls = new GameNode[16];
			GameNode.poolA = new GameNode[24];
			GameNode.poolB = new GameNode[12];
			GameEngine.groupA = null;
			GameEngine.groupB = null;
			GameEngine.groupC = null;
			GameEngine.groupD = null;
			for(GameNode node = GameEngine.headNode; node != null && node.typeId <= 15; node = node.next)
			{
				node.owner.link = null;
			}

			GameEngine.headNode = null;
			GameEngine.tailNode = null;
			GameNode.registryA = null;
			GameNode.registryB = null;
			GameNode.registryC = null;
		} else
		{
			GameEngine.unloadResource(spec);
		}
	}

	/**
	 * Walks loadTable in rows of id, screen mask, slot mask and exact slot. A row applies when its
	 * screen mask shares a bit with nextScreen: mask 10 serves screens 2 and 8, mask 8 only screen
	 * 8. Applying rows are queued if the slot mask is -1 or overlaps transitionArgs[0], or if the
	 * exact slot equals transitionArgs[1]; all other rows are released at once. An id that one row
	 * releases and another queues still ends up loaded, since loading happens later in
	 * stepLoading.
	 */
	private static void buildLoadQueue()
	{
		GameEngine.setSoftKeys(-1, -1);
		GameEngine.releaseCaches();
		loadQueue = new int[loadTable.length / 4];
		int n = 0;
		// Returning to screen 2 drops the icon and preview references before loading.
		if(nextScreen == 2)
		{
			levelIcons = null;
			previewImage = null;
			previewImage1 = null;
			previewImage2 = null;
			previewImage3 = null;
			previewImage4 = null;
		}
		for(int i = 0; i < loadQueue.length; i++)
		{
			int id = loadTable[4 * i];
			int screenMask = loadTable[4 * i + 1];
			int flagA = loadTable[4 * i + 2];
			int flagB = loadTable[4 * i + 3];
			if((screenMask & nextScreen) != 0)
			{
				// entries load when either their slot mask or their exact slot matches
				if((flagA == -1 || (flagA & transitionArgs[0]) != 0) | (flagB != -1 && transitionArgs[1] == flagB))
				{
					loadQueue[n++] = id;
				} else
				{
					releaseResource(id);
				}
			} else
			{
				releaseResource(id);
			}
		}

		// For screen 8 with hasExtra or menu mode 13, three more ids are appended; the last
		// carries the 0x10000000 bit and so goes through loadAsset.
		if(nextScreen == 8 && (GameEngine.hasExtra || GameEngine.menuMode == 13))
		{
			loadQueue[n++] = 174;
			loadQueue[n++] = 196;
			loadQueue[n++] = 268435559;
		}
		loadCount = n;
	}

	private static void yieldFrame()
	{
		System.gc();
		Thread.yield();
	}

	public static void refreshScreen()
	{
		GameEngine.setSoftKeys(-1, -1);
		screenState = 2;
		getGame().requestRepaint(true);
	}

	/**
	 * Call once per frame. The first call builds the queue and commits the releases; later calls
	 * wait until drawLoading has advanced progressStep to 5, then load up to two queue entries.
	 * When the queue is used up it prepares screen 8's preview, switches to targetScreen, records
	 * currentScreen and returns true; otherwise it returns false. An empty queue completes on the
	 * first call.
	 */
	public static boolean stepLoading()
	{
		if(loadIndex == -1)
		{
			buildLoadQueue();
			GameEngine.commitResources(-1);
			loadIndex = 0;
		} else
		{
			if(progressStep < 5)
			{
				return false;
			}
			for(int i = 0; i < 2; i++)
			{
				int code;
				// Entries with 0x10000000 are loaded as assets, entries with 0x20000000 in every
				// part resourceCount reports, and the rest as single resources committed one by
				// one.
				if(((code = loadQueue[loadIndex]) & 0x10000000) != 0)
				{
					getGame().loadAsset(code & 0xfffffff);
				} else
				if((code & 0x20000000) != 0)
				{
					int id = code & 0xfffffff;
					int n = GameEngine.resourceCount(id);
					for(int j = 0; j < n; j++)
					{
						GameEngine.loadResourcePart(id, j);
					}

				} else
				{
					GameEngine.loadResource(code);
					GameEngine.commitResources(-1);
				}
				loadIndex++;
				if(loadIndex == loadCount)
				{
					break;
				}
			}

		}
		yieldFrame();
		if(loadIndex == loadCount)
		{
			if(nextScreen == 8)
			{
				// pendingLevel comes first and is consumed. Otherwise mode 2 without hasExtra
				// picks an entry next to the first selected slot: a stat of 6 gives half 3, used
				// as is when the slot is above 3 and as 4 otherwise. hasExtra or modes 4 and 13
				// use entry 0, and other modes load no preview.
				if(pendingLevel != -1)
				{
					collectGarbage(pendingLevel);
					pendingLevel = -1;
				} else
				if(!GameEngine.hasExtra && GameEngine.menuMode != 4 && GameEngine.menuMode != 13)
				{
					if(GameEngine.menuMode == 2)
					{
						int half = GameEngine.levelStats[GameEngine.levelIndex][4] >> 1;
						collectGarbage(half < GameEngine.selectedSlots[0] ? half : half + 1);
					}
				} else
				{
					collectGarbage(0);
				}
			}
			progressDone = true;
			getGame().changeScreen(targetScreen);
			currentScreen = nextScreen;
			getGame().loaded = false;
			return true;
		} else
		{
			return false;
		}
	}

	/**
	 * Draws a three-line strip at y 269 to 271 up to the given width, with two short segments in
	 * other colours near its right end.
	 */
	private static void drawBackdropPanel(Graphics graphics, int width)
	{
		graphics.setClip(0, 0, GameEngine.WIDTH, GameEngine.HEIGHT);
		graphics.setColor(0xaca8a2);
		graphics.drawLine(0, 269, width, 269);
		graphics.drawLine(0, 271, width, 271);
		graphics.setColor(0xfbf5ed);
		graphics.drawLine(0, 270, width, 270);
		graphics.setColor(0xd6b0cb);
		graphics.drawLine(width - 4, 270, width, 270);
		graphics.setColor(0);
		graphics.drawLine(width - 40, 270, width - 26, 270);
	}

	/**
	 * For the first nine frames it also draws the strip at the widths in progressDelays, advancing
	 * the progressStep that stepLoading waits on. Progress maps loadIndex from 0 to loadCount - 1
	 * onto 0 to 100 percent and 0 to 200 pixels. With 51 entries and index 25 that is 50 percent
	 * and 100 pixels, and anything from 98 percent up snaps to full.
	 */
	public static void drawLoading(Graphics graphics)
	{
		if(progressStep < progressDelays.length)
		{
			drawBackdropPanel(graphics, progressDelays[progressStep]);
			progressStep++;
		}
		// Before the queue exists loadIndex is -1, which counts as nothing done.
		int done = loadIndex > 0 ? loadIndex : 0;
		int percent = done * 100 / (loadCount - 1);
		int fillWidth = done * 200 / (loadCount - 1);
		if(percent >= 98)
		{
			fillWidth = 200;
			percent = 100;
		}
		// The two bar images are loaded on first use and then kept.
		if(progressLeft == null)
		{
			GameEngine.loadResource(209);
			GameEngine.loadResource(249);
			GameEngine.commitResources(-1);
			progressLeft = GameEngine.getImage(249);
			progressRight = GameEngine.getImage(209);
		}
		graphics.setClip(0, 0, GameEngine.WIDTH, GameEngine.HEIGHT);
		// The left image stops at x 88 and the right one starts no earlier than 108, so at fill
		// 100 they sit at 88 and 140.
		graphics.drawImage(progressLeft, Math.min(40 + fillWidth, 88), 260, 0);
		graphics.drawImage(progressRight, Math.max(40 + fillWidth, 108), 260, 0);
		if(progressDone)
		{
			// Width is measured on the text plus '...800%', so the label keeps its place while the
			// percent, right-aligned to that width, changes. 240 - w >> 1 centres it because
			// subtraction binds tighter than the shift. Once progressDone is set, the engine's
			// text drawing replaces the device font.
			String label = new StringBuffer().append(getText(424)).append("...800%").toString();
			int labelWidth = GameEngine.textWidth(label);
			GameEngine.drawText(graphics, new StringBuffer().append(getText(424)).append("...").toString(), 240 - labelWidth >> 1, 286, 0);
			String percentText;
			int x = (240 - labelWidth >> 1) + labelWidth - GameEngine.textWidth(percentText = new StringBuffer().append(percent).append("%").toString());
			GameEngine.drawText(graphics, percentText, x, 286, 0);
		} else
		{
			graphics.setColor(0xffffff);
			String label = new StringBuffer().append(getText(424)).append("...800%").toString();
			int stringWidth = graphics.getFont().stringWidth(label);
			graphics.drawString(new StringBuffer().append(getText(424)).append("...").toString(), 240 - stringWidth >> 1, 286, 0);
			String percentText = new StringBuffer().append(percent).append("%").toString();
			graphics.drawString(percentText, (240 - stringWidth >> 1) + stringWidth - graphics.getFont().stringWidth(percentText), 286, 0);
		}
	}

	/**
	 * Plays any queued effect once. Screen sounds play only when the top of the screen stack
	 * differs from the last id seen, so each fires once per entry to that screen; mode 0 adds
	 * sounds for screens 52, 63 and, in nav mode 2, 66.
	 */
	public static void playScreenSounds(int mode)
	{
		if(getGame() == null)
		{
			return;
		}
		if(GameEngine.pendingEffect != -1)
		{
			GameEngine.playEffect(GameEngine.pendingEffect);
			GameEngine.pendingEffect = -1;
		}
		int current;
		boolean changed = (current = getGame().screenStack[getGame().stackTop]) != lastScreenId;
		if(!changed)
		{
			return;
		}
		if(89 == current)
		{
			GameEngine.playEffect(3);
		}
		if(mode == 0)
		{
			if(52 == current || getGame().navMode == 2 && 66 == current)
			{
				GameEngine.playEffect(6);
			}
			if(63 == current)
			{
				GameEngine.playEffect(5);
			}
		}
		lastScreenId = current;
	}

	/**
	 * Maps each two-letter name to its file code; with EN, FR, DE, IT, SP, PT, BR the codes become
	 * 0, 2, 1, 3, 4, 6, 5, so slot 1 reads /txt_FR. A stored record r above -1 selects slot r - 1.
	 * Index 2, the starting value, loads slot 0's text while languageIndex stays 2. Exceptions are
	 * swallowed.
	 */
	public static void loadLanguages()
	{
		for(int i = 0; i < languageNames.length; i++)
		{
			if(languageNames[i].equals("EN"))
			{
				languageCodes[i] = 0;
				continue;
			}
			if(languageNames[i].equals("DE"))
			{
				languageCodes[i] = 1;
				continue;
			}
			if(languageNames[i].equals("FR"))
			{
				languageCodes[i] = 2;
				continue;
			}
			if(languageNames[i].equals("IT"))
			{
				languageCodes[i] = 3;
				continue;
			}
			if(languageNames[i].equals("SP"))
			{
				languageCodes[i] = 4;
				continue;
			}
			if(languageNames[i].equals("BR"))
			{
				languageCodes[i] = 5;
				continue;
			}
			if(languageNames[i].equals("PT"))
			{
				languageCodes[i] = 6;
			}
		}

		getGame().prepareLanguages();
		try
		{
			byte languageRecord;
			if((languageRecord = GameEngine.readRecord(langRecordId)) > -1)
			{
				languageIndex = languageRecord - 1;
			}
			if(languageIndex == 2)
			{
				System.out.println("s_crtLanguageID es NULL");
				loadTexts(0);
				languageIndex = 2;
			} else
			{
				System.out.println(new StringBuffer().append("Loading strings for ").append(languageIndex).toString());
				loadTexts(languageIndex);
				System.out.println("Strings loaded!");
			}
		}
		catch(Exception e) { }
	}

	/**
	 * Only the names at positions 0 and 1, the two the language list offers, are accepted. When a language is forced, the language
	 * row (index 3) is removed from optionTable by shifting the later rows down, which leaves the
	 * last row duplicated, and optionCount drops by one. If the property is absent, getAppProperty
	 * returns null and trim throws; the exception is caught before forcedLanguage is touched.
	 */
	public static void applyForcedLanguage()
	{
		try
		{
			String forced = ((MIDlet) GloftMDPL.instance).getAppProperty("Force-Language").trim();
			forcedLanguage = true;
			if(forced.equals(languageNames[0]))
			{
				languageIndex = 0;
			} else
			if(forced.equals(languageNames[1]))
			{
				languageIndex = 1;
			} else
			{
				forcedLanguage = false;
			}
			if(forcedLanguage)
			{
				// languageIndex already names the slot, which loadTexts would take as loaded
				texts = null;
				loadTexts(languageIndex);
				for(int i = 3; i < optionTable.length - 1; i++)
				{
					optionTable[i] = optionTable[i + 1];
				}

				optionCount--;
				System.out.println("checkForceLanguage");
				GameEngine.writeRecord(langRecordId);
			}
		}
		catch(Exception e)
		{
			return;
		}
	}

	/**
	 * Indexes outside the table give null; texts must already be loaded.
	 */
	public static String getText(int index)
	{
		if(index >= 0 && index < texts.length)
		{
			return texts[index];
		} else
		{
			return null;
		}
	}

	/**
	 * No read happens when this slot is already loaded. The resource starts with one byte and two
	 * unsigned shorts, the first being the string count, and each string follows as an
	 * unsigned-short length and that many ISO-8859-1 bytes. texts is replaced before reading, so a
	 * failure midway leaves later entries null and languageIndex unchanged; the exception reaches
	 * the caller.
	 */
	private static void loadTexts(int languageSlot) throws Exception
	{
		if(languageSlot == languageIndex && null != texts)
		{
			return;
		}
		String path = "/";
		if(languageCodes[languageSlot] == 0)
		{
			path = "/txt_EN";
		} else
		if(languageCodes[languageSlot] == 1)
		{
			path = "/txt_DE";
		} else
		if(languageCodes[languageSlot] == 2)
		{
			path = "/txt_FR";
		} else
		if(languageCodes[languageSlot] == 3)
		{
			path = "/txt_IT";
		} else
		if(languageCodes[languageSlot] == 4)
		{
			path = "/txt_SP";
		} else
		if(languageCodes[languageSlot] == 5)
		{
			path = "/txt_BR";
		} else
		if(languageCodes[languageSlot] == 6)
		{
			path = "/txt_PT";
		}
		DataInputStream stream;
		(stream = new DataInputStream(path.getClass().getResourceAsStream(path))).readByte();
		int readUnsignedShort = stream.readUnsignedShort();
		stream.readUnsignedShort();
		texts = new String[readUnsignedShort];
		for(int i = 0; i < readUnsignedShort; i++)
		{
			byte[] bytes = new byte[stream.readUnsignedShort()];
			stream.readFully(bytes);
			texts[i] = new String(bytes, "ISO-8859-1");
		}
		stream.close();

		languageIndex = languageSlot;
	}

	/**
	 * With pendingChoose, set by the settings language row, it lists two languages under title 502
	 * and sets soft key 439. Otherwise it fills the panel with two cards starting at text 495.
	 * cardIndex is reset so the first entry is highlighted.
	 */
	public static void showLanguagePicker()
	{
		GameEngine.setSoftKeys(pendingChoose ? 439 : -1, 440);
		if(pendingChoose)
		{
			showPanelsNoBack(502, 495, 2);
		} else
		{
			GameEngine.cardPage = 1026;
			GameEngine.panel.persistent = true;
			GameEngine.openPanel(3, 495, true, true);
			GameEngine.fillPanel(3, 495);
			GameEngine.cardCount = 2;
		}
		getGame().requestRepaint(true);
		GameEngine.cardIndex = 0;
	}

	/**
	 * Confirm plays an effect, loads the highlighted card's texts and saves, ignoring load errors.
	 * It then goes to screen 91 when opened with pendingChoose, or to screen 1 otherwise. The key
	 * in keyStates[7] goes to 91.
	 */
	public static void handleLanguageChoice(boolean confirmed)
	{
		getGame().updateCards(false, false);
		if(confirmed)
		{
			if(isKeyHeld(GameEngine.keyStates[6]))
			{
				try
				{
					GameEngine.playEffect(18);
					loadTexts(GameEngine.cardIndex);
					languageIndex = GameEngine.cardIndex;
					GameEngine.savePreferences();
				}
				catch(Exception e) { }
				if(pendingChoose)
				{
					getGame().changeScreen(91);
					pendingChoose = false;
				} else
				{
					getGame().changeScreen(1);
				}
			}
			if(isKeyHeld(GameEngine.keyStates[7]))
			{
				getGame().changeScreen(91);
				pendingChoose = false;
			}
		}
	}

	/**
	 * Stores the language record. When screen 8 is current, the level suspended by
	 * handleOptionInput is reloaded and resumed.
	 */
	public static void freeLanguagePicker()
	{
		System.out.println("freeChooseLangage");
		GameEngine.writeRecord(langRecordId);
		GameEngine.closePanel();
		if(currentScreen == 8)
		{
			GameEngine.reloadLevel();
			GameEngine.resumeLevel();
		}
	}

	/**
	 * When the license check fails, drops the eighth pair (indexes 14 and 15, text 214 with mode
	 * 9), turning 26 values into 24; the fixed copy lengths 14 and 10 match the 26-value table.
	 */
	public static void trimMenuEntries()
	{
		LicenseChecker.verify(GloftMDPL.instance);
		if(LicenseChecker.valid)
		{
			return;
		}
		int half = menuEntries.length >> 1;
		int[] trimmed = new int[(half - 1) << 1];
		System.arraycopy(menuEntries, 0, trimmed, 0, 14);
		System.arraycopy(menuEntries, 16, trimmed, 14, 10);
		menuEntries = trimmed;
	}

	/**
	 * Checks save slots 0 to 2 and gives the second entry text 521 only when all three are
	 * unlocked, else 515. Key state is cleared, so isKeyHeld stays false until new presses arrive,
	 * and orientation and palette row 0 are reset.
	 */
	public static void initChooseMenu()
	{
		pendingSwitch = false;
		boolean allLoaded = true;
		for(int i = 0; i < 3; i++)
		{
			getGame().loadSave(i);
			if(!GameEngine.isUnlocked(i))
			{
				allLoaded = false;
				break;
			}
		}

		menuEntries[2] = allLoaded ? 521 : 515;
		GameEngine.playCount = 1;
		GameEngine.timeStamp = -1L;
		GameEngine.prevKeys = GameEngine.defaultKeys;
		GameEngine.pressedKeys = 0;
		GameEngine.releasedKeys = 0;
		GameEngine.muteFlag = 0;
		GameEngine.pressedKeys ^= GameEngine.pressedKeys;
		GameEngine.pressedKeys &= ~GameEngine.keyStates[6];
		GameEngine.orientation = 0;
		setPalette(0, 0, GameEngine.orientation);
		GameEngine.setup(GameEngine.startupState);
		GameEngine.musicOn = false;
		GameEngine.vibrateOn = false;
		// The height of the font sprite's first module gives the font height.
		fontHeight = SpriteBank.sprites[35].moduleInfo[2] & 0xff;
		if(chooseSprites == null)
		{
			chooseSprites = new RenderTarget[6];
			for(int i = 0; i < 6; i++)
			{
				chooseSprites[i] = GameEngine.createSprite(null);
				chooseSprites[i].setup(39, 0, 0, -99, -99, 1, 6, 2, false);
			}

		}
		GameEngine.footerSprite = new RenderTarget();
		GameEngine.footerSprite.setup(82, 0, 0, -99, -99, -99, 6, 2, false);
		// clipRect holds x, y, width and height of the list window; the arrows sit 4 pixels above
		// its top and at its bottom edge, at y 203 and 296.
		GameEngine.clipRect[0] = 55;
		GameEngine.clipRect[1] = 207;
		GameEngine.clipRect[2] = 140;
		GameEngine.clipRect[3] = 89;
		GameEngine.footerSprite.show();
		GameEngine.upArrow.setPosition(120, GameEngine.clipRect[1] - 4);
		GameEngine.upArrow.priority = 7;
		GameEngine.downArrow.setPosition(120, GameEngine.clipRect[1] + GameEngine.clipRect[3]);
		GameEngine.downArrow.priority = 7;
		cursorSprite = new RenderTarget(184, 71, -1, 0, false, 0);
		cursorSprite.layer = 2;
		cursorSprite.priority = 9;
		cursorSprite.setFrame(0);
		if(!skipLock)
		{
			cursorSprite.show();
		}
		loadLockSprites();
		GameEngine.prepareMenu();
		GameEngine.setCamera(GameEngine.menuCamera, GameNode.ONE, 0);
		refreshChooseMenu();
		wobblePhase = 0;
		GameEngine.ready = true;
		GameEngine.setSoftKeys(-1, 440);
		getGame().refreshState();
		// A level chosen earlier (stored one-based) is loaded and applied again.
		if(selectedLevel > 0)
		{
			getGame().loadSave(selectedLevel - 1);
			GameEngine.applySlot(selectedLevel - 1);
		}
	}

	/**
	 * Lays out five visible rows around chooseIndex, wrapping modulo the entry count; with 13
	 * entries and chooseIndex 0 they show entries 11, 12, 0, 1, 2. Rows are 17 pixels apart around
	 * y 243, and (17 - fontHeight) >> 1 centres the text, so fontHeight 11 puts the top row at
	 * 212. Sprite 5 is the spare used only while scrolling.
	 */
	private static void refreshChooseMenu()
	{
		if(cursorSprite != null)
		{
			cursorSprite.hide();
		}
		removeLockSprites();
		int half = menuEntries.length >> 1;
		int offset = 17 - fontHeight >> 1;
		for(int i = -2; i <= 2; i++)
		{
			int index = (chooseIndex + i + half) % half;
			int kind = menuEntries[index * 2];
			GameEngine.setText(chooseSprites[i + 2], getText(kind));
			int y = 243 + i * 17 + offset;
			chooseSprites[i + 2].setPosition(120, y);
			// Text ids 208 to 212 and 218 get frame 1 and a lock icon in that row's slot; 214 and
			// 205 get frame 2, and 214 also moves cursorSprite beside its row.
			if(kind != 205)
			{
				chooseSprites[i + 2].frame = 0;
			}
			if(kind == 209 || kind == 210 || kind == 211 || kind == 212 || kind == 208 || kind == 218)
			{
				chooseSprites[i + 2].frame = 1;
				addLockSprite(i + 2, y);
			}
			if(kind == 214)
			{
				chooseSprites[i + 2].frame = 2;
				cursorSprite.setPosition(190, y + 5);
				if(!skipLock && cursorSprite != null)
				{
					cursorSprite.show();
				}
			}
			if(kind == 205)
			{
				chooseSprites[i + 2].frame = 2;
			}
			chooseSprites[i + 2].show();
		}

		chooseSprites[5].hide();
		GameEngine.highlightSprite.show();
		GameEngine.textWidth(getText(menuEntries[chooseIndex * 2]));
		GameEngine.upArrow.show();
		GameEngine.downArrow.show();
	}

	/**
	 * Lays out the current rows, then fills the spare sprite with the entry three rows away in the
	 * direction of travel, at y 243 + 51 or 243 - 51, so it slides into view as advanceScroll
	 * moves every row.
	 */
	private static void scrollChooseMenu(boolean forward)
	{
		int half = menuEntries.length >> 1;
		int offset = 17 - fontHeight >> 1;
		if(cursorSprite != null)
		{
			cursorSprite.hide();
		}
		removeLockSprites();
		refreshChooseMenu();
		int offset2 = forward ? 3 : -3;
		int index = (chooseIndex + offset2 + half) % half;
		int kind = menuEntries[index * 2];
		GameEngine.setText(chooseSprites[5], getText(kind));
		int y = 243 + offset2 * 17 + offset;
		chooseSprites[5].setPosition(120, y);
		if(kind != 205)
		{
			chooseSprites[5].frame = 0;
		} else
		{
			chooseSprites[5].frame = 2;
		}
		if(kind == 209 || kind == 210 || kind == 211 || kind == 212 || kind == 208 || kind == 218)
		{
			chooseSprites[5].frame = 1;
			addLockSprite(5, y);
		}
		if(kind == 214)
		{
			chooseSprites[5].frame = 2;
			cursorSprite.setPosition(190, y + 5);
			if(!skipLock && cursorSprite != null)
			{
				cursorSprite.show();
			}
		}
		chooseSprites[5].show();
		scrollOffset = 0;
		scrollDir = forward;
		scrollSpeed = 4;
	}

	/**
	 * Moves the rows, the cursor and the lock icons by scrollSpeed pixels per frame, upward for
	 * forward scrolls. When the next step would pass 17 pixels the scroll ends: desiredIndex is
	 * adopted and the rows are laid out again. At speed 4 the offsets run 4, 8, 12, 16 and the
	 * fifth frame snaps.
	 */
	private static void advanceScroll()
	{
		int move = scrollDir ? -scrollSpeed : scrollSpeed;
		if(scrollSpeed < 0)
		{
			scrollSpeed = 1;
		}
		if(Math.abs(scrollOffset + move) > 17)
		{
			chooseIndex = desiredIndex;
			refreshChooseMenu();
		} else
		{
			for(int i = 0; i < 6; i++)
			{
				chooseSprites[i].y += move;
			}

			cursorSprite.y += move;
			scrollLockSprites(move);
			scrollOffset += move;
		}
		if(scrollOffset >= 17)
		{
			chooseIndex = desiredIndex;
			refreshChooseMenu();
		}
	}

	/**
	 * Runs one frame of the leave animation. Step 0 puts the highlight at x 40, step 1 plays the
	 * confirm effect and centres it on the label, and later steps slide the chosen row right by 32
	 * pixels a frame. Once the row's x minus its label width passes 264 it dispatches on the
	 * entry's mode; a 100-pixel label starting at x 120 needs eight slide frames to reach 376.
	 */
	private static void updateTransition()
	{
		int labelWidth = GameEngine.textWidth(getText(menuEntries[chooseIndex * 2]));
		if(cursorSprite != null)
		{
			cursorSprite.hide();
			cursorSprite = null;
		}
		removeLockSprites();
		freeLockSprites();
		if(transitionStep == 0)
		{
			GameEngine.highlightSprite.x = 40;
		}
		if(transitionStep == 1)
		{
			GameEngine.stopSound();
			GameEngine.playEffect(18);
			GameEngine.highlightSprite.x = 240 - labelWidth >> 1;
		}
		if(transitionStep > 1)
		{
			chooseSprites[2].x += 32;
		}
		if(chooseSprites[2].x - labelWidth > 264)
		{
			leaving = false;
		}
		// Modes without a case leave the menu idle again, since leaving is already false.
		if(!leaving)
		{
			GameEngine.menuMode = menuEntries[chooseIndex * 2 + 1];
			GameEngine.lastMenuMode = GameEngine.menuMode;
			switch(GameEngine.menuMode)
			{
			case 2:
				delayTimer = defaultDelay;
				GameEngine.startFlag = true;
				GameEngine.startLevel(true, true);
				startLoader();
				return;

			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 13:
				pendingSwitch = true;
				clearChooseMenu();
				getGame().changeScreen(201);
				return;

			case 8:
				clearChooseMenu();
				getGame().changeScreen(91);
				return;

			// Mode 9 frees the menu and sets skipLock, which keeps cursorSprite hidden on later
			// visits, before the info screen and license message.
			case 9:
				if(cursorSprite != null)
				{
					cursorSprite.hide();
					cursorSprite = null;
				}
				removeLockSprites();
				freeLockSprites();
				clearChooseMenu();
				skipLock = true;
				GameEngine.savePreferences();
				enterInfoScreen();
				LicenseChecker.showMessage(getText(424), languageIndex);
				return;

			case 10:
				clearChooseMenu();
				getGame().pushScreen(29);
				return;

			case 11:
				clearChooseMenu();
				getGame().navMode = 2;
				GameEngine.bonus = false;
				getGame().pushScreen(93);
				return;

			case 12:
				clearChooseMenu();
				GameEngine.pendingScreen = 234;
				getGame().pushScreen(28);
				return;
			}
		}
		transitionStep++;
	}

	/**
	 * Labels wider than 140 pixels sway around x 120 by the sine value times the overflow, shifted
	 * down 14 bits; a value of 8192 with 40 pixels of overflow gives x 140. Narrower labels stay
	 * at 120.
	 */
	private static void updateLabelScroll()
	{
		int wave = GameEngine.sine(wobblePhase);
		for(int i = 0; i < 6; i++)
		{
			String label;
			if((label = GameEngine.labelOf(chooseSprites[i])) != null)
			{
				int extra = GameEngine.textWidth(label) - 140;
				chooseSprites[i].x = 120;
				if(extra > 0)
				{
					chooseSprites[i].x = 120 + (wave * extra >> 14);
				}
			}
		}

	}

	/**
	 * Per-frame driver. It builds the menu on first use, hands frames to updateTransition while
	 * leaving, and finishes any scroll in progress before reading keys.
	 */
	public static void updateChooseMenu(boolean pressed)
	{
		if(chooseSprites == null)
		{
			initChooseMenu();
		}
		if(leaving)
		{
			updateTransition();
			return;
		}
		int half = menuEntries.length >> 1;
		wobblePhase += 6;
		// The phase wraps only after passing 256, so 252 steps to 258 and then to 2.
		if(wobblePhase > 256)
		{
			wobblePhase -= 256;
		}
		int wobbleAmount = GameEngine.sine(wobblePhase) * 13 >> 14;
		GameEngine.highlightSprite.x = 40 + wobbleAmount;
		if(desiredIndex != chooseIndex)
		{
			advanceScroll();
			updateLabelScroll();
			return;
		}
		if(pressed)
		{
			if(isKeyHeld(GameEngine.keyStates[2]))
			{
				// Up and down set desiredIndex one step away. The direction is taken before
				// wrapping, so moving up from 0 scrolls backward and desiredIndex becomes 12 with
				// 13 entries.
				desiredIndex = chooseIndex - 1;
			}
			if(isKeyHeld(GameEngine.keyStates[3]))
			{
				desiredIndex = chooseIndex + 1;
			}
			if(desiredIndex != chooseIndex)
			{
				scrollChooseMenu(desiredIndex > chooseIndex);
				desiredIndex = (desiredIndex + half) % half;
			}
			if(isKeyHeld(GameEngine.keyStates[6]))
			{
				// Mode 0 does not start a transition. It passes the descriptor's URL named by
				// fullVersionUrlKey to platformRequest, and any failure is ignored.
				if(menuEntries[chooseIndex * 2 + 1] == 0)
				{
					GameEngine.playEffect(18);
					lastUrl = ((MIDlet) GloftMDPL.instance).getAppProperty(fullVersionUrlKey);
					try
					{
						((MIDlet) GloftMDPL.instance).platformRequest(lastUrl);
					}
					catch(Exception e) { }
					return;
				}
				transitionStep = 0;
				leaving = true;
			}
		}
		updateLabelScroll();
	}

	/**
	 * Hides and releases every choose-menu sprite and clears the references, so updateChooseMenu
	 * rebuilds through initChooseMenu on its next call; footerSprite and highlightSprite are
	 * dropped too.
	 */
	private static void clearChooseMenu()
	{
		if(cursorSprite != null)
		{
			cursorSprite.hide();
			cursorSprite = null;
		}
		removeLockSprites();
		freeLockSprites();
		if(chooseSprites != null)
		{
			for(int i = 0; i < 6; i++)
			{
				chooseSprites[i].hide();
				GameEngine.releaseSprite(chooseSprites[i]);
				chooseSprites[i] = null;
			}

		}
		chooseSprites = null;
		if(GameEngine.footerSprite != null)
		{
			GameEngine.footerSprite.hide();
			GameEngine.footerSprite = null;
		}
		if(GameEngine.highlightSprite != null)
		{
			GameEngine.highlightSprite.hide();
			GameEngine.highlightSprite = null;
		}
		GameEngine.upArrow.hide();
		GameEngine.downArrow.hide();
	}

	public static void leaveChooseMenu()
	{
		clearChooseMenu();
		GameEngine.ready = false;
	}

	/**
	 * Picks the table at index modulo the table count and rewinds to its first six-value group.
	 */
	public static void selectAnim(int index)
	{
		animPos = 0;
		int length = animTables.length;
		currentAnim = animTables[index % length];
	}

	/**
	 * Advances one six-value group and reports whether one remains, so the first group is read
	 * before the first step. A 30-value table gives true at positions 6 to 24 and false at 30.
	 */
	public static boolean stepAnim()
	{
		animPos += 6;
		if(animPos < currentAnim.length)
		{
			return true;
		} else
		{
			return false;
		}
	}

	/**
	 * Reads field offset of the current group; offset should stay within 0 to 5.
	 */
	public static int animValue(int offset)
	{
		return currentAnim[animPos + offset];
	}

	/**
	 * True when value lies between low and high inclusive, in either order: (2, 5, 3) and (5, 2,
	 * 3) both pass, while (2, 5, 6) fails.
	 */
	public static boolean isInRange(int low, int high, int value)
	{
		return high - value >= 0 && value - low >= 0 || high - value <= 0 && value - low <= 0;
	}

	/**
	 * Fills a rectangle with one ARGB colour using a 204-int buffer viewed as 4 pixels wide,
	 * refilled only when the colour changes. Each drawRGB call covers one 4-pixel column, so
	 * height may be at most 51 rows; a width of 10 draws columns of 4, 4 and 2.
	 */
	private static void fillColumns(Graphics g, int x, int y, int width, int height, int colorValue)
	{
		if(colorValue != columnColor)
		{
			if(columnPixels == null)
			{
				columnPixels = new int[204];
			}
			for(int i = 0; i < 204; i++)
			{
				columnPixels[i] = colorValue;
			}

			columnColor = colorValue;
		}
		int columns = (width + 4 - 1) / 4;
		for(int col = 0; col < columns; col++)
		{
			int w = 4;
			if((col + 1) * 4 > width)
			{
				w = width - 4 * col;
			}
			g.drawRGB(columnPixels, 0, 4, x + col * 4, y, w, height, true);
		}

	}

	/**
	 * Same scheme with a 240 by 8 buffer: strips of up to 8 rows, width at most 240. A height of
	 * 23 draws strips of 8, 8 and 7 rows.
	 */
	public static void fillRows(Graphics g, int x, int y, int width, int height, int colorValue)
	{
		if(colorValue != rowColor)
		{
			if(rowPixels == null)
			{
				rowPixels = new int[1920];
			}
			for(int i = 0; i < 1920; i++)
			{
				rowPixels[i] = colorValue;
			}

			rowColor = colorValue;
		}
		int rows = (height + 8 - 1) / 8;
		for(int row = 0; row < rows; row++)
		{
			int h = 8;
			if((row + 1) * 8 > height)
			{
				h = height - 8 * row;
			}
			g.drawRGB(rowPixels, 0, 240, x, y + row * 8, width, h, true);
		}

	}

	/**
	 * Draws a gradient in 4-pixel steps, blending each RGB channel from colorA to colorB and alpha
	 * from alphaA to alphaB. With width 240 at dx 120 the mix is 127 of 255, and alpha running
	 * from 80 to 255 gives 167. The colours are read as plain RGB and the alpha arguments supply
	 * the top byte.
	 */
	private static void fadeRect(int x, int y, int width, int height, int colorA, int colorB, int alphaA, int alphaB, boolean vertical, Graphics g)
	{
		if(!vertical)
		{
			for(int dx = 0; x + dx < x + width; dx += 4)
			{
				int mix = 255 * dx / width;
				int alpha = (alphaB - alphaA) * dx / width + alphaA;
				fillColumns(g, x + dx, y, 4, height, ((((colorA >> 16) * (255 - mix) + (colorB >> 16) * mix) / 255 << 16) + ((((colorA >> 8) & 0xff) * (255 - mix) + ((colorB >> 8) & 0xff) * mix) / 255 << 8) + ((colorA & 0xff) * (255 - mix) + (colorB & 0xff) * mix) / 255 + (alpha << 24)));
			}

		} else
		{
			// Vertical gradients draw 4-row strips, the last one shorter when height is not a
			// multiple of 4.
			for(int dy = 0; y + dy < y + height; dy += 4)
			{
				int mix = 255 * dy / height;
				int alpha = (alphaB - alphaA) * dy / height + alphaA;
				int color = ((((colorA >> 16) * (255 - mix) + (colorB >> 16) * mix) / 255 << 16) + ((((colorA >> 8) & 0xff) * (255 - mix) + ((colorB >> 8) & 0xff) * mix) / 255 << 8) + ((colorA & 0xff) * (255 - mix) + (colorB & 0xff) * mix) / 255 + (alpha << 24));
				int rowHeight;
				if((rowHeight = height - dy) > 4)
				{
					rowHeight = 4;
				}
				fillRows(g, x, y + dy, width, rowHeight, color);
			}

		}
	}

	/**
	 * Slides the two selected characters and their side labels in from opposite edges. slideX
	 * grows by slideSpeed each frame, and the speed is at least 20 after the first frame. Past 240
	 * the position holds at 240 and slideStage counts frames, reset to 8 at the start of each call
	 * once above it. Stage 1 shifts the characters by 8 pixels, stages 4 and 6 fill the screen
	 * white and stage 5 black, all before the gradients are drawn.
	 */
	public static void drawBackground(Graphics g)
	{
		g.setClip(0, 0, GameEngine.WIDTH, GameEngine.HEIGHT);
		slideX += slideSpeed;
		if(slideStage > 8)
		{
			slideStage = 8;
		}
		int drawX = slideX;
		int flash = 0;
		if(drawX > 240)
		{
			slideStage++;
			drawX = 240;
			if(slideStage == 1)
			{
				flash = 8;
			}
		}
		if(slideStage == 4 || slideStage == 6)
		{
			g.setColor(0xffffff);
			g.fillRect(0, 0, GameEngine.WIDTH, GameEngine.HEIGHT);
		}
		if(slideStage == 5)
		{
			g.setColor(0);
			g.fillRect(0, 0, GameEngine.WIDTH, GameEngine.HEIGHT);
		}
		fadeRect(0, 85, 240, 51, 0x2652ec, 0x4f2a98, 80, 255, false, g);
		fadeRect(0, 209, 240, 51, 0x550003, 0xbf2a98, 255, 80, false, g);
		int slotA = GameEngine.selectedSlots[0];
		// At drawX 240 the first character sits at x 230 and the second at x 10, each shifted by
		// the flash offset.
		GameEngine.charSprites[slotA].setPosition(drawX - 10 + flash, 136);
		GameEngine.sideSprites[0].setPosition(drawX - 240 + 30, 123);
		int slotB = GameEngine.selectedSlots[1];
		GameEngine.charSprites[slotB].setPosition(240 - drawX + 10 - flash, 260);
		int labelWidth = GameEngine.textWidth(GameEngine.labelOf(GameEngine.sideSprites[1]));
		GameEngine.sideSprites[1].setPosition(240 - drawX + 240 - 30 - labelWidth, 247);
		if(slideSpeed < 20)
		{
			slideSpeed = 20;
		}
	}

	/**
	 * The back key returns to backScreen. Down and up move the view by one line while more than
	 * ten lines remain from the offset, or while earlier lines exist.
	 */
	public static void handleHelpInput(boolean pressed)
	{
		if(pressed)
		{
			if(isKeyHeld(GameEngine.keyStates[7]))
			{
				getGame().changeScreen(backScreen);
			}
			if(isKeyHeld(GameEngine.keyStates[3]) && helpLineOffset + 10 < helpLines.length)
			{
				showHelpPage(++helpLineOffset);
			}
			if(isKeyHeld(GameEngine.keyStates[2]) && helpLineOffset > 0)
			{
				showHelpPage(--helpLineOffset);
			}
		}
	}

	/**
	 * Creates the arrows on first use and shows each only when scrolling that way is possible: the
	 * first when lines come before the view, the second when more than ten lines remain from the
	 * offset.
	 */
	private static void refreshHelpText()
	{
		if(leftArrow == null)
		{
			leftArrow = new RenderTarget(163, 192, -1, 0, false, 0);
			rightArrow = new RenderTarget(163, 192, -1, 0, false, 0);
		}
		leftArrow.hide();
		leftArrow.setPosition(120, 157);
		leftArrow.setFrame(3);
		if(helpLineOffset > 0)
		{
			leftArrow.show();
		}
		rightArrow.hide();
		rightArrow.hide();
		rightArrow.setPosition(120, 157);
		rightArrow.setFrame(4);
		if(helpLineOffset + 10 < helpLines.length)
		{
			rightArrow.show();
		}
	}

	/**
	 * Cuts text at each '|' or '\177', whichever comes first, into the number of lines countLines
	 * reports. 'ab|cd' gives 'ab' and 'cd', and the last line runs to the end of the text.
	 */
	private static String[] splitLines(String text)
	{
		int lineCount;
		String[] lines = new String[lineCount = GameEngine.countLines(text)];
		int start = 0;
		for(int i = 0; i < lineCount; i++)
		{
			int bar = text.indexOf('|', start);
			int delim = text.indexOf('\177', start);
			int end;
			if(bar != -1 && delim != -1)
			{
				end = Math.min(bar, delim);
			} else
			{
				end = Math.max(bar, delim);
			}
			if(end == -1)
			{
				end = text.length();
			}
			lines[i] = text.substring(start, end);
			start = end + 1;
		}

		return lines;
	}

	/**
	 * Joins up to ten lines from page onward, ending each with the same '\177' separator
	 * splitLines cuts on, then updates the arrows.
	 */
	private static void showHelpPage(int page)
	{
		String text = "";
		int index;
		for(int i = 0; i < 10 && (index = i + page) < helpLines.length; i++)
		{
			text = new StringBuffer().append(text).append(helpLines[index]).append('\177').toString();
		}

		GameEngine.setText(helpTextSprite, text);
		helpTextSprite.setPosition(120, 81);
		refreshHelpText();
	}

	/**
	 * Opens the scroll panel and builds the page for topic helpPage from text 507 + helpPage,
	 * wrapped to 220 pixels, under title 506.
	 */
	public static void enterHelp()
	{
		getGame().requestRepaint(true);
		GameEngine.cardPage = 1025;
		GameEngine.panel.persistent = true;
		GameEngine.openScrollPanel(11, 195, true, 21, -1);
		GameEngine.panel.y += 0;
		GameEngine.panel.animIndex -= 0;
		GameEngine.setSoftKeys(439, -1);
		helpTextSprite = GameEngine.createSprite(null);
		helpTextSprite.setup(39, 0, 0, -99, -99, 1, 6, 2, false);
		helpLines = splitLines(GameEngine.wrapText(getText(507 + helpPage), 220));
		helpLineOffset = 0;
		showHelpPage(0);
		helpTitleSprite = GameEngine.createSprite(null);
		helpTitleSprite.setup(39, 0, 0, -99, -99, 1, 6, 2, true);
		GameEngine.setText(helpTitleSprite, getText(506));
		helpTitleSprite.setPosition(120, 28);
		helpTextSprite.show();
		helpTitleSprite.show();
	}

	/**
	 * Expects enterHelp to have run, since it dereferences both arrows and both text sprites.
	 */
	public static void leaveHelp()
	{
		leftArrow.hide();
		leftArrow = null;
		rightArrow.hide();
		rightArrow = null;
		helpTextSprite.hide();
		helpTitleSprite.hide();
		GameEngine.releaseSprite(helpTextSprite);
		GameEngine.releaseSprite(helpTitleSprite);
		helpTextSprite = null;
		helpTitleSprite = null;
	}

	/**
	 * Shows all optionCount rows on screen 2 and only the first two elsewhere. Sprites 0 to n-1
	 * hold labels, n to 2n-1 the values of rows that have them, and sprite 2n a title shown only
	 * on screen 8. There the panel is 19 * (3 + n) high and centred in 320 pixels, so two rows
	 * give height 95, top 112 and first row y 162; elsewhere the height is 19 * n.
	 */
	public static void enterSettings()
	{
		visibleOptions = currentScreen == 2 ? optionCount : 2;
		if(GameEngine.vibraDevice != null && !GameEngine.vibraDevice.active)
		{
			GameEngine.vibrateEnabled = false;
		}
		// Rows 0 and 1 store 0 for on; row 2 stores 1 when vibrateFlag is set.
		optionTable[0][1] = GameEngine.soundOn ? 0 : 1;
		optionTable[1][1] = GameEngine.vibrateEnabled ? 0 : 1;
		optionTable[2][1] = vibrateFlag ? 1 : 0;
		optionSprites = new RenderTarget[visibleOptions * 2 + 1];
		optionArrows = new RenderTarget[visibleOptions];
		int panelTop;
		int rowStartY;
		if(currentScreen == 8)
		{
			int panelHeight = GameEngine.panel.animIndex = 19 * (3 + visibleOptions);
			panelTop = GameEngine.panel.y = 320 - panelHeight >> 1;
			GameEngine.panel.x = 0;
			GameEngine.panel.frame = 240;
			GameEngine.panel.show();
			rowStartY = panelTop + 12 + 38;
		} else
		{
			int panelHeight = GameEngine.panel.animIndex = 19 * visibleOptions;
			panelTop = GameEngine.panel.y = 320 - panelHeight >> 1;
			showPanels(203, 0, 0, 22, 0);
			rowStartY = panelTop + 12;
		}
		getGame().requestRepaint(true);
		for(int i = 0; i < visibleOptions * 2 + 1; i++)
		{
			optionSprites[i] = GameEngine.createSprite(null);
			optionSprites[i].setup(39, 0, 0, -99, -99, 0, 6, 2, false);
			if(i < visibleOptions)
			{
				GameEngine.setText(optionSprites[i], getText(optionTable[i][0]));
				optionSprites[i].setPosition(30, rowStartY + 19 * i);
				optionSprites[i].show();
			} else
			if(i < visibleOptions * 2)
			{
				int row = i % visibleOptions;
				if(optionTable[row].length > 1)
				{
					int value = optionTable[row][1];
					GameEngine.setText(optionSprites[i], getText(optionTable[row][value + 2]));
					int rowY = rowStartY + 19 * row;
					optionSprites[i].setPosition(180, rowY);
					optionSprites[i].pendingAnim = 1;
					optionSprites[i].show();
					optionArrows[row] = new RenderTarget();
					optionArrows[row].setup(90, 0, 0, -99, -99, 0, 6, 2, false);
					optionArrows[row].show();
					optionArrows[row].setPosition(180, rowY);
					optionArrows[row].visible = false;
				}
			}
		}

		for(int i = 0; i < visibleOptions; i++)
		{
			if(isEntryLocked(91, i))
			{
				optionSprites[i].frame = 1;
			}
		}

		GameEngine.cursor.x = optionSprites[selectedOption].x;
		GameEngine.cursor.y = optionSprites[selectedOption].y + 1;
		GameEngine.cursor.show();
		GameEngine.cursor.persistent = false;
		if(currentScreen == 8)
		{
			GameEngine.setText(optionSprites[optionSprites.length - 1], getText(203));
			optionSprites[optionSprites.length - 1].setPosition(120, panelTop + 19);
			optionSprites[optionSprites.length - 1].pendingAnim = 1;
			optionSprites[optionSprites.length - 1].show();
		}
		selectedOption = 0;
		// Row 0 has values in optionTable, so its arrow exists here.
		optionArrows[0].visible = true;
		selectOption(0);
		GameEngine.setSoftKeys(439, 441);
	}

	/**
	 * Releases what enterSettings made; visibleOptions must not change in between.
	 */
	public static void leaveSettings()
	{
		for(int i = 0; i < visibleOptions * 2 + 1; i++)
		{
			optionSprites[i].hide();
			GameEngine.releaseSprite(optionSprites[i]);
		}

		for(int i = 0; i < visibleOptions; i++)
		{
			if(optionArrows[i] != null)
			{
				optionArrows[i].hide();
				optionArrows[i] = null;
			}
		}

		optionArrows = null;
		optionSprites = null;
		GameEngine.cursor.hide();
		GameEngine.panel.hide();
	}

	/**
	 * Hides the old row's arrow, moves the cursor to the new label and shows the new arrow unless
	 * the row is locked or has no values.
	 */
	private static void selectOption(int index)
	{
		if(optionArrows[selectedOption] != null)
		{
			optionArrows[selectedOption].visible = false;
		}
		selectedOption = index;
		GameEngine.cursor.x = optionSprites[selectedOption].x;
		GameEngine.cursor.y = optionSprites[selectedOption].y + 1;
		if(!isEntryLocked(91, selectedOption) && optionArrows[selectedOption] != null)
		{
			optionArrows[selectedOption].visible = true;
		}
	}

	/**
	 * Steps a row's value index by dir modulo its value count, wrapping both ways; with two
	 * values, index 0 and dir -1 give (0 + 2 - 1) % 2 = 1. Label-only rows give a negative count
	 * and are left alone.
	 */
	private static void cycleOption(int row, int dir)
	{
		int count;
		if((count = optionTable[row].length - 2) < 0)
		{
			return;
		} else
		{
			int current = optionTable[row][1];
			int next;
			optionTable[row][1] = next = (current + count + dir) % count;
			GameEngine.setText(optionSprites[row + visibleOptions], getText(optionTable[row][next + 2]));
			return;
		}
	}

	/**
	 * Up and down move the selection with wrap, and left and right change unlocked rows that have
	 * values. Confirm asks for a forward change on any unlocked row, which lets label-only rows
	 * reach their action below. The back key goes to screen 89 from screen 2 and otherwise pops
	 * the stack.
	 */
	public static void handleOptionInput(boolean pressed)
	{
		if(pressed)
		{
			int dir = 0;
			if(isKeyHeld(GameEngine.keyStates[3]))
			{
				GameEngine.playEffect(17);
				selectOption((selectedOption + 1) % visibleOptions);
			} else
			if(isKeyHeld(GameEngine.keyStates[2]))
			{
				GameEngine.playEffect(17);
				selectOption((selectedOption + visibleOptions - 1) % visibleOptions);
			} else
			if(isKeyHeld(GameEngine.keyStates[4]))
			{
				if(!isEntryLocked(91, selectedOption) && optionTable[selectedOption].length > 1)
				{
					dir = -1;
				}
			} else
			if(isKeyHeld(GameEngine.keyStates[5]))
			{
				if(!isEntryLocked(91, selectedOption) && optionTable[selectedOption].length > 1)
				{
					dir = 1;
				}
			} else
			if(isKeyHeld(GameEngine.keyStates[6]))
			{
				if(!isEntryLocked(91, selectedOption))
				{
					dir = 1;
				}
			} else
			if(isKeyHeld(GameEngine.keyStates[7]))
			{
				if(currentScreen == 2)
				{
					getGame().changeScreen(89);
				} else
				{
					getGame().goBack();
				}
			}
			if(dir != 0)
			{
				// Row 0 with sound on is being switched off, so no effect plays; switching it on
				// plays one in case 0 instead.
				if(selectedOption != 0 || !GameEngine.soundOn)
				{
					GameEngine.playEffect(18);
				}
				cycleOption(selectedOption, dir);
				// with a forced language the language row is missing from the list
				if(forcedLanguage && selectedOption >= 3)
				{
					selectedOption++;
				}
				switch(selectedOption)
				{
				case 0:
					// Value 0 means on.
					GameEngine.soundOn = optionTable[0][1] == 0;
					GameEngine.soundActive = GameEngine.soundOn;
					if(!GameEngine.soundActive)
					{
						GameEngine.stopSound();
					} else
					{
						GameEngine.playEffect(18);
					}
					break;

				// The language row sets pendingChoose and opens screen 87; on screen 8 the level
				// is suspended first, and freeLanguagePicker resumes it.
				case 3:
					GameEngine.playEffect(18);
					pendingChoose = true;
					if(currentScreen == 8)
					{
						GameEngine.suspendLevel();
						getGame().openWindow();
					}
					getGame().changeScreen(87);
					break;
				}
				GameEngine.savePreferences();
			}
		}
	}

	/**
	 * Draws the notice centred at y 160 unless starCount already equals field 5 of the second
	 * selected slot's levelData entry, the value collectGarbage copies when it loads that entry.
	 */
	public static void showLoadingNotice()
	{
		GameEngine.setSoftKeys(-1, -1);
		GameEngine.stopSound();
		int slot = GameEngine.selectedSlots[1];
		if(starCount != levelData[slot * 7 + 5])
		{
			getGame().requestRepaint(true);
			String text;
			int textWidth = GameEngine.textWidth(text = new StringBuffer().append(getText(424)).append("......").toString());
			GameEngine.screen.setClip(0, 0, GameEngine.WIDTH, GameEngine.HEIGHT);
			GameEngine.drawText(GameEngine.screen, text, 240 - textWidth >> 1, 160, 0);
		}
	}

	/**
	 * Text 494 goes to formatText with the MIDlet-Version property for the '%s' marker, is wrapped
	 * to 220 pixels and split into lines; scrolling starts with the first line at y 301.
	 */
	public static void enterAbout()
	{
		showPanels(216, 0, 0, 0, 0);
		getGame().requestRepaint(true);
		aboutLines = splitLines(GameEngine.wrapText(GameEngine.formatText(getText(494), "%s", ((MIDlet) GloftMDPL.instance).getAppProperty("MIDlet-Version")), 220));
		aboutScroll = 301;
		GameEngine.setSoftKeys(439, -1);
		GameEngine.playEffect(6);
		updateAbout();
	}

	public static void leaveAbout()
	{
		aboutLines = null;
	}

	public static void updateAbout()
	{
		int start;
		if((start = (24 - aboutScroll) / 18 - 1) < 0)
		{
			start = 0;
		}
		int length = aboutLines.length;
		if(start >= length)
		{
			aboutScroll = 301;
			if((start = (24 - aboutScroll) / 18 - 1) < 0)
			{
				start = 0;
			}
		}
		getGame().requestRepaint(true);
		int y;
		for(int i = start; i < length && (y = aboutScroll + i * 18) <= 301; i++)
		{
			String line;
			int lineWidth = GameEngine.textWidth(line = aboutLines[i]);
			GameEngine.drawText(GameEngine.screen, line, 240 - lineWidth >> 1, y, 0);
		}

		// The two clipped repaints redraw the 19-pixel footer and the 24-pixel header over any
		// text that crossed them.
		GameEngine.useClip = true;
		GameEngine.clipRect[0] = 0;
		GameEngine.clipRect[1] = 301;
		GameEngine.clipRect[2] = 240;
		GameEngine.clipRect[3] = 19;
		getGame().requestRepaint(true);
		GameEngine.useClip = false;
		GameEngine.useClip = true;
		GameEngine.clipRect[0] = 0;
		GameEngine.clipRect[1] = 0;
		GameEngine.clipRect[2] = 240;
		GameEngine.clipRect[3] = 24;
		getGame().requestRepaint(true);
		GameEngine.useClip = false;
		aboutScroll -= 3;
		if(isKeyHeld(GameEngine.keyStates[7]))
		{
			GameEngine.stopSound();
			try
			{
				Thread.sleep(250L);
			}
			catch(Exception e) { }
			getGame().goBack();
		}
	}

	/**
	 * Builds the decimal string from the lowest digit, inserting a comma after every third digit
	 * while more remain: 1234567 gives '1,234,567' and 1000 gives '1,000'. Zero and negative
	 * values give '0'.
	 */
	public static String formatNumber(int value)
	{
		String result = "";
		int digits = 0;
		while(value > 0)
		{
			int digit = value % 10;
			result = new StringBuffer().append(digit).append(result).toString();
			value /= 10;
			digits++;
			if(digits % 3 == 0 && value > 0)
			{
				result = new StringBuffer().append(",").append(result).toString();
			}
		}

		if(result.equals(""))
		{
			result = "0";
		}
		return result;
	}

	/**
	 * Covers the 24-pixel header and the 19-pixel footer that starts at y 301.
	 */
	public static void drawBlackBars(Graphics g)
	{
		g.setColor(0);
		g.fillRect(0, 0, 240, 24);
		g.fillRect(0, 301, 240, 19);
	}

	/**
	 * Draws the tinted backdrop and the side gradients, plus the black bars and title everywhere
	 * but screen 28; a negative titleIndex leaves out the title.
	 */
	public static void drawMenuBackground(Graphics g)
	{
		drawBackdrop(g, 0xba826aaf);
		int screen;
		if((screen = GloftMDPL.game.screenStack[GloftMDPL.game.stackTop]) != 28)
		{
			drawBlackBars(g);
		}
		drawSidePanels(g);
		if(screen != 28 && titleIndex >= 0)
		{
			String title;
			int titleWidth = GameEngine.textWidth(title = getText(titleIndex));
			GameEngine.fontStyle = 0;
			GameEngine.drawText(g, title, 240 - titleWidth >> 1, 7, 0);
		}
	}

	/**
	 * Draws nothing while image 65 is not loaded; otherwise the colour is blended over it with
	 * fillRows.
	 */
	public static void drawBackdrop(Graphics g, int colorValue)
	{
		Image image;
		if((image = GameEngine.getImage(65)) == null)
		{
			return;
		} else
		{
			g.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
			fillRows(g, 0, 0, GameEngine.WIDTH, GameEngine.HEIGHT, colorValue);
			return;
		}
	}

	/**
	 * Each side panel has two vertical gradients covering y 24 to 301 (114 + 163 rows) and a
	 * stripe edge on its inner side.
	 */
	private static void drawSidePanels(Graphics g)
	{
		if(leftPanelWidth > 0)
		{
			fadeRect(0, 24, leftPanelWidth, 114, 0x110025, 0x5505b4, 127, 127, true, g);
			fadeRect(0, 138, leftPanelWidth, 163, 0x5505b4, 0xe1e1e1, 127, 127, true, g);
			drawStripeColumns(g, true, leftPanelWidth);
		}
		if(rightPanelWidth > 0)
		{
			drawStripeColumns(g, false, 240 - rightPanelWidth);
			fadeRect(240 - rightPanelWidth, 24, rightPanelWidth, 114, 0x110025, 0x5505b4, 127, 127, true, g);
			fadeRect(240 - rightPanelWidth, 138, rightPanelWidth, 163, 0x5505b4, 0xe1e1e1, 127, 127, true, g);
		}
	}

	/**
	 * One line per stripe colour, going right from start for the left panel and left for the right
	 * one.
	 */
	private static void drawStripeColumns(Graphics g, boolean fromLeft, int start)
	{
		for(int i = 0; i < stripeColors.length; i++)
		{
			int x = fromLeft ? start + i : start - i;
			g.setColor(stripeColors[i]);
			g.drawLine(x, 24, x, 300);
		}

	}

	/**
	 * Sets the title and panel widths; a positive lineCount also builds a centred menu of that
	 * many text ids. Rows are 19 pixels apart in the 277-pixel area below the header, so 3 lines
	 * give top 24 + (277 - 57 >> 1) = 134. The left panel width is then recomputed to centre the
	 * widest line, and text starts 10 pixels inside it.
	 */
	public static void showPanels(int titleId, int firstLine, int lineCount, int leftWidth, int rightWidth)
	{
		titleIndex = titleId;
		leftPanelWidth = leftWidth;
		rightPanelWidth = rightWidth;
		screenState = 1;
		if(lineCount <= 0)
		{
			return;
		}
		int maxWidth = 0;
		for(int i = 0; i < lineCount; i++)
		{
			int lineWidth = GameEngine.textWidth(getText(firstLine + i));
			if(maxWidth < lineWidth)
			{
				maxWidth = lineWidth;
			}
		}

		int top = 24 + (277 - 19 * lineCount >> 1);
		leftPanelWidth = 240 - maxWidth >> 1;
		int textX = leftPanelWidth + 10;
		for(int i = 0; i < lineCount; i++)
		{
			String text = getText(firstLine + i);
			GameEngine.menuItems[i] = GameEngine.createSprite(text);
			GameEngine.menuItems[i].setup(39, textX, 19 * i + top, -99, -99, 0, 6, 2, true);
			GameEngine.menuItems[i].show();
		}

		GameEngine.menuCount = lineCount;
		GameEngine.cursor.persistent = true;
		GameEngine.menuActive = true;
		GameEngine.cardCount = lineCount;
		GameEngine.cardIndex = 0;
		GameEngine.cursor.x = GameEngine.menuItems[0].x;
		GameEngine.cursor.y = GameEngine.menuItems[0].y + 1;
		GameEngine.cursor.show();
		screenState = 1;
	}

	/**
	 * Same as showPanels, but both widths start at zero and line i comes from firstLine +
	 * languageCodes[i]. After loadLanguages, firstLine 495 shows texts 495 and 497 for slots 0 and
	 * 1. The left width is still recomputed from the widest line.
	 */
	private static void showPanelsNoBack(int titleId, int firstLine, int lineCount)
	{
		titleIndex = titleId;
		leftPanelWidth = 0;
		rightPanelWidth = 0;
		screenState = 1;
		int maxWidth = 0;
		for(int i = 0; i < lineCount; i++)
		{
			int lineWidth = GameEngine.textWidth(getText(firstLine + languageCodes[i]));
			if(maxWidth < lineWidth)
			{
				maxWidth = lineWidth;
			}
		}

		int top = 24 + (277 - 19 * lineCount >> 1);
		leftPanelWidth = 240 - maxWidth >> 1;
		int textX = leftPanelWidth + 10;
		for(int i = 0; i < lineCount; i++)
		{
			String text = getText(firstLine + languageCodes[i]);
			GameEngine.menuItems[i] = GameEngine.createSprite(text);
			GameEngine.menuItems[i].setup(39, textX, 19 * i + top, -99, -99, 0, 6, 2, true);
			GameEngine.menuItems[i].show();
		}

		GameEngine.menuCount = lineCount;
		GameEngine.cursor.persistent = true;
		GameEngine.menuActive = true;
		GameEngine.cardCount = lineCount;
		GameEngine.cardIndex = 0;
		GameEngine.cursor.x = GameEngine.menuItems[0].x;
		GameEngine.cursor.y = GameEngine.menuItems[0].y + 1;
		GameEngine.cursor.show();
		screenState = 1;
	}

	private static void drawProgressBarStrips(Graphics g, int top)
	{
		int min = Math.min(4, stripeColors.length);
		for(int i = 0; i < min; i++)
		{
			int y = top + i;
			g.setColor(stripeColors[i]);
			g.drawLine(0, y, 240, y);
		}

	}

	/**
	 * Clips to the rectangle, darkens it with a translucent black fill and draws up to four stripe
	 * lines along its top and bottom edges.
	 */
	public static void drawProgressBar(Graphics g, int x, int y, int width, int height)
	{
		int min = Math.min(4, stripeColors.length);
		g.setClip(x, y, width, height);
		fillRows(g, x, y, width, height, 0x7f000000);
		drawProgressBarStrips(g, y);
		drawProgressBarStrips(g, y + height - min);
	}

	/**
	 * Lists the locked entries for each screen id. For screen 91 a forced language removes the
	 * language row, so entries from 3 up are moved back one before the test; entry 5 is tested as
	 * 4 and is locked.
	 */
	static boolean isEntryLocked(int screen, int entry)
	{
		if(screen == 89)
		{
			return entry == 3 || entry == 4 || entry == 5 || entry == 6 || entry == 7 || entry == 13;
		}
		if(screen == 91)
		{
			if(forcedLanguage && entry >= 3)
			{
				entry--;
			}
			return entry == 1 || entry == 2 || entry == 4;
		}
		if(screen == 26)
		{
			return entry == 2 || entry == 3;
		}
		return false;
	}

	/**
	 * Creates lockCount icons, one per choose-menu sprite, so addLockSprite can index them by row
	 * sprite 0 to 5; a failure is printed and leaves the later slots empty.
	 */
	static void loadLockSprites()
	{
		try
		{
			lockSprites = new RenderTarget[lockCount];
			for(int i = 0; i < lockCount; i++)
			{
				lockSprites[i] = new RenderTarget(187, 70, -1, 0, false, 0);
				lockSprites[i].layer = 2;
				lockSprites[i].priority = 9;
				lockSprites[i].frame = 0;
				lockSprites[i].show();
			}
		}
		catch(Exception e)
		{
			System.out.println(new StringBuffer().append("loadLockSprite: ").append(e).toString());
		}
	}

	static void freeLockSprites()
	{
		for(int i = 0; i < lockCount; i++)
		{
			lockSprites[i] = null;
		}
	}

	static void removeLockSprites()
	{
		try
		{
			for(int i = 0; i < lockCount; i++)
			{
				if(lockSprites[i] != null)
				{
					lockSprites[i].hide();
				}
			}
		}
		catch(Exception e)
		{
			System.out.println(new StringBuffer().append("removeLockSpriteFromDrawList: ").append(e).toString());
		}
	}

	/**
	 * Moves a row's icon to (190, y + 5), the spot refreshChooseMenu also uses for cursorSprite.
	 */
	static void addLockSprite(int index, int y)
	{
		try
		{
			lockSprites[index].setPosition(190, y + 5);
			if(lockSprites[index] != null)
			{
				lockSprites[index].show();
			}
		}
		catch(Exception e)
		{
			System.out.println(new StringBuffer().append("addLockSpriteToDrawList: ").append(e).toString());
		}
	}

	/**
	 * Keeps the lock icons moving with the rows during advanceScroll.
	 */
	private static void scrollLockSprites(int move)
	{
		try
		{
			for(int i = 0; i < lockCount; i++)
			{
				if(lockSprites[i] != null)
				{
					lockSprites[i].y += move;
				}
			}
		}
		catch(Exception e)
		{
			System.out.println(new StringBuffer().append("scrollLockSprite: ").append(e).toString());
		}
	}

	/**
	 * Creates three labels on first use and positions them on every call: the first at y 160, then
	 * 227 + 20 * i, giving 247 and 267. The second label gets frame 2.
	 */
	public static void initChoicePrompt()
	{
		if(settingsSprites == null)
		{
			settingsSprites = new RenderTarget[3];
		}
		int y = 160;
		for(int i = 0; i < settingsSprites.length; i++)
		{
			if(settingsSprites[i] == null)
			{
				settingsSprites[i] = GameEngine.createSprite(null);
			}
			settingsSprites[i].setup(39, 120, y + i * 20, -99, -99, 1, 6, 2, false);
			y = 227;
		}

		GameEngine.setText(settingsSprites[0], getText(522));
		GameEngine.setText(settingsSprites[1], getText(523));
		GameEngine.setText(settingsSprites[2], getText(524));
		settingsSprites[1].frame = 2;
	}

	/**
	 * Repaints, covers the header and footer, then shows the labels.
	 */
	public static void drawChoicePrompt()
	{
		getGame().requestRepaint(true);
		drawBlackBars(GameEngine.screen);
		for(int i = 0; i < settingsSprites.length; i++)
		{
			settingsSprites[i].show();
		}

	}

	/**
	 * Releases the labels and drops the array, so the next initChoicePrompt creates them again.
	 */
	public static void freeChoicePrompt()
	{
		for(int i = 0; i < settingsSprites.length; i++)
		{
			settingsSprites[i].hide();
			GameEngine.releaseSprite(settingsSprites[i]);
		}

		settingsSprites = null;
	}

	/**
	 * Two labels at y 130 and 205; the second gets frame 2.
	 */
	public static void initConfirmPrompt()
	{
		if(confirmSprites == null)
		{
			confirmSprites = new RenderTarget[2];
		}
		int y = 130;
		for(int i = 0; i < confirmSprites.length; i++)
		{
			if(confirmSprites[i] == null)
			{
				confirmSprites[i] = GameEngine.createSprite(null);
			}
			confirmSprites[i].setup(39, 120, y, -99, -99, 1, 6, 2, false);
			y = 205;
		}

		GameEngine.setText(confirmSprites[0], getText(527));
		GameEngine.setText(confirmSprites[1], getText(528));
		confirmSprites[1].frame = 2;
	}

	public static void drawConfirmPrompt()
	{
		getGame().requestRepaint(true);
		drawBlackBars(GameEngine.screen);
		for(int i = 0; i < confirmSprites.length; i++)
		{
			confirmSprites[i].show();
		}

	}

	public static void freeConfirmPrompt()
	{
		for(int i = 0; i < confirmSprites.length; i++)
		{
			confirmSprites[i].hide();
			GameEngine.releaseSprite(confirmSprites[i]);
		}

		confirmSprites = null;
	}

	static 
	{
		// 27 pairs used by drawMenu, one pair per frame.
		animOffsets = new short[] {
			230, 239, 230, 237, 220, 226, 190, 226, 160, 226, 
			130, 226, 100, 226, 80, 210, 64, 190, 50, 180, 
			40, 170, 30, 160, 20, 150, 10, 140, 0, 130, 
			-10, 120, -10, 110, -10, 100, -10, 90, -10, 80, 
			-10, 70, -10, 60, -10, 50, -10, 40, -10, 30, 
			-10, 20, -10, 10
		};
		rewardTable = new int[] {
			0, 0, 3000, 10, 4500, 20, 6000, 30, 8000, 40, 
			12000, 50
		};
		scale = 1;
		cheatKeys = new int[] {
			43334, 43090, 41764
		};
		// Ten entries of seven resource ids; entries 0 to 2, 3 to 5, 6 and 7, and 8 and 9 repeat
		// the same ids.
		levelData = new int[] {
			139, 250, 258, 219, 214, 96, 105, 139, 250, 258, 
			219, 214, 96, 105, 139, 250, 258, 219, 214, 96, 
			105, 143, 251, 259, 228, 221, 97, 106, 143, 251, 
			259, 228, 221, 97, 106, 143, 251, 259, 228, 221, 
			97, 106, 144, 252, 260, 229, 222, 98, 107, 144, 
			252, 260, 229, 222, 98, 107, 145, 253, 261, 230, 
			223, 99, 108, 145, 253, 261, 230, 223, 99, 108
		};
		spriteDefs = new int[][] {
			{-1, -1, 0, 1, 0, 0, 0, 126, 0, 3, 1}, {-1, 9, 0, 1, 0, 0, 0, 126, 0, 3, 2},
			{-1, 9, 0, 1, 0, 0, 0, 126, 0, 3, 3}, {-1, 9, 0, 1, 0, 0, 0, 126, 0, 3, 2},
			{-1, -1, 0, 7, 1, 0, 1, 119, 0, 2, -1, 3, -1, 4, -1, 6, -1, 9, -1, 10, -1, 11, -1},
			{-1, -1, 0, 1, 0, 0, 0, 126, 0, 3, 2},
			{-1, -1, 3, 5, 1, 0, 0, 119, 0, 1, -1, 2, -1, 3, -1, 4, -1, 5, -1},
			{-1, -1, 0, 8, 0, 0, 0, 119, 0, 1, -1, 2, -1, 3, -1, 4, -1, 5, -1, 6, -1, 7, -1, 8, -1},
			{-1, -1, 0, 1, 0, 0, 0, 119, 0, 2, -1, 3, -1}, {-1, 17, 0, 1, 0, 0, 0, 123, 0, 4, -1},
			{64, -1, 0, 1, 0, 0, 0, 119, 0, 1, -1, 6, -1}, {-1, -1, 0, 1, 0, 0, 0, 119, 0, 2, 0, 3, 1},
			{-1, -1, 0, 1, 0, 0, 0, 119, 0, 2, 3, 3, 5},
			{-1, -1, 0, 5, 0, 0, 0, 119, 0, 9, -1, 10, -1, 11, -1, 12, -1, 13, -1},
			{-1, -1, 0, 10, 0, 0, 0, 119, 0, 1, -1, 2, -1, 3, -1, 4, -1, 5, -1, 6, -1, 7, -1, 9, -1, 10, -1, 13, -1},
			{8, -1, 0, 1, 0, 0, 0, 126, 0, 3, 0}, {-1, 9, 0, 1, 0, 0, 0, 126, 0, 3, -1},
			{-1, 9, 0, 1, 0, 0, 0, 126, 0, 3, -1}, {-1, 7, 0, 1, 0, 0, 0, 124, 0, 1, -1},
			{-1, 9, 0, 1, 0, 0, 0, 126, 0, 3, -1}, {-1, 9, 0, 1, 0, 0, 0, 126, 0, 3, -1},
			{-1, -1, 0, 1, 0, 0, 0, 122, 0, 8, -1}, {-1, 9, 0, 1, 0, 0, 0, 126, 0, 3, -1},
			{8, -1, 0, 1, 0, 0, 0, 124, 0, 1, 1}, {-1, -1, 0, 1, 0, 0, 0, 119, 0, 1, -1, 6, -1},
			{4, -1, 0, 1, 0, 0, 0, 119, 0, 1, 0, 2, 5}, {-1, -1, 0, 1, 0, 0, 0, 119, 0, 3, -1, 5, -1},
			{-1, 49, 0, 1, 0, 0, 0, 125, 0, 4, -1, 5, -1}, {-1, -1, 0, 1, 0, 0, 0, 119, 0, 3, -1, 4, -1, 5, -1},
			{-1, -1, 0, 1, 0, 0, 0, 119, 0, 1, -1, 3, -1, 6, -1}, {4, -1, 0, 1, 0, 0, 0, 119, 0, 1, 3, 2, 5},
			{-1, -1, 0, 1, 0, 0, 0, 119, 0, 1, -1, 2, -1, 3, -1}
		};
		entryTable = new short[16][2];
		colorsA = new int[] {
			0x7f851f, 0xff6513, 0xe6da8b, 0x2b6cc8, 0xfe9253, 0x8b9c3a
		};
		colorsB = new int[] {
			0xf19412, 0x157386, 0xe53a00, 0xfe74d8, 0xe6da8b, 0x2b6cc8, 
			0x55fffc, 0x919bbe, 0xbfa14e, 0xff6513, 0xcb4fa7, 0xfe74d8
		};
		transitionArgs = new int[2];
		// Rows of four: resource id, screen mask tested against nextScreen, slot mask or -1, and
		// exact slot or -1.
		loadTable = new int[] {
			179, 8, -1, -1, 243, 8, -1, -1, 176, 8, -1, -1, 66, 8, -1, -1, 176, 8, -1, -1, 67, 8, -1, -1, 176,
			8, -1, -1, 68, 8, -1, -1, 176, 8, -1, -1, 236, 8, -1, -1, 176, 8, -1, -1, 237, 8, -1, -1, 176, 8, -1,
			-1, 235, 8, -1, -1, 176, 8, -1, -1, 238, 8, -1, -1, 176, 8, -1, -1, 239, 8, -1, -1, 164, 8, -1, -1, 205,
			8, -1, -1, 164, 8, -1, -1, 204, 8, -1, -1, 164, 8, -1, -1, 207, 8, -1, -1, 164, 8, -1, -1, 206, 8, -1,
			-1, 164, 8, -1, -1, 203, 8, -1, -1, 164, 8, -1, -1, 242, 8, -1, -1, 164, 8, -1, -1, 241, 8, -1, -1, 163,
			15, -1, -1, 192, 15, -1, -1, 183, 8, -1, -1, 138, 8, -1, -1, 177, 8, -1, -1, 202, 8, -1, -1, 165, 8, -1,
			-1, 113, 8, -1, -1, 182, 8, -1, -1, 137, 8, -1, -1, 152, 8, -1, -1, 134, 8, -1, -1, 159, 8, -1, -1, 153,
			8, -1, -1, 158, 8, -1, -1, 157, 8, -1, -1, 151, 8, -1, -1, 180, 8, -1, -1, 135, 8, -1, -1, 156, 8, -1,
			-1, 154, 8, -1, -1, 201, 2, -1, -1, 104, 2, -1, -1, 169, 10, 4097, 0, 240, 10, 4097, 0, 166, 10, 4098,
			1, 189, 10, 4098, 1, 168, 10, 4100, 2, 193, 10, 4100, 2, 170, 10, 4104, 3, 194, 10, 4104, 3, 175, 10,
			4112, 4, 195, 10, 4112, 4, 174, 10, 4128, 5, 196, 10, 4128, 5, 171, 10, 4160, 6, 197, 10, 4160, 6, 173,
			10, 4224, 7, 198, 10, 4224, 7, 172, 10, 4352, 8, 199, 10, 4352, 8, 167, 10, 4608, 9, 200, 10, 4608, 9,
			160, 10, -1, -1, 190, 10, -1, -1, 178, 8, 3, -1, 250, 8, 3, -1, 258, 8, 3, -1, 219, 8, 3, -1, 214, 8, 3,
			-1, 143, 8, 12, -1, 251, 8, 12, -1, 259, 8, 12, -1, 228, 8, 12, -1, 221, 8, 12, -1, 144, 8, 48, -1, 252,
			8, 48, -1, 260, 8, 48, -1, 229, 8, 48, -1, 222, 8, 48, -1, 145, 8, 192, -1, 253, 8, 192, -1, 261, 8,
			192, -1, 230, 8, 192, -1, 223, 8, 192, -1, 146, 8, 256, -1, 254, 8, 256, -1, 262, 8, 256, -1, 231, 8,
			256, -1, 224, 8, 256, -1, 147, 8, 512, -1, 255, 8, 512, -1, 263, 8, 512, -1, 232, 8, 512, -1, 225, 8,
			512, -1, 148, 8, 1024, -1, 256, 8, 1024, -1, 264, 8, 1024, -1, 233, 8, 1024, -1, 226, 8, 1024, -1, 149,
			8, 2048, -1, 257, 8, 2048, -1, 265, 8, 2048, -1, 234, 8, 2048, -1, 227, 8, 2048, -1, 217, 8, -1, -1, 65,
			14, -1, -1, 69, 8, -1, -1, 136, 8, -1, -1, 220, 8, -1, -1, 215, 8, -1, -1, 216, 8, -1, -1, 209, 15, -1,
			-1, 210, 8, -1, -1, 213, 8, -1, -1, 212, 8, -1, -1, 211, 8, -1, -1, 246, 8, -1, -1, 247, 8, -1, -1, 248,
			8, -1, -1, 245, 8, -1, -1, 178, 8, -1, -1, 0, 15, -1, -1, 1, 15, -1, -1, 105, 10, 4099, -1, 106, 10,
			4108, -1, 107, 10, 4144, -1, 108, 10, 4288, -1, 109, 10, 4352, -1, 110, 10, 4608, -1, 111, 10, 5120, -1,
			112, 10, 6144, -1, 184, 6, -1, -1, 71, 6, -1, -1, 72, 2, -1, -1, 73, 2, -1, -1, 74, 2, -1, -1, 75, 2,
			-1, -1, 76, 2, -1, -1, 77, 2, -1, -1, 78, 2, -1, -1, 79, 2, -1, -1, 80, 2, -1, -1, 81, 2, -1, -1,
			268435472, 10, -1, -1, 268435472, 2, -1, -1, 268435480, 8, -1, -1, 268435491, 15, -1, -1, 268435497, 15,
			-1, -1, 268435543, 15, -1, -1, 268435544, 15, -1, -1, 268435554, 10, 4097, 0, 268435555, 10, 4098, 1,
			268435556, 10, 4100, 2, 268435557, 10, 4104, 3, 268435558, 10, 4112, 4, 268435559, 10, 4128, 5,
			268435560, 10, 4160, 6, 268435561, 10, 4224, 7, 268435562, 10, 4352, 8, 268435563, 10, 4608, 9,
			268435511, 8, -1, -1, 268435514, 15, -1, -1, 268435516, 15, -1, -1, 268435656, 15, -1, -1, 268435519, 8,
			-1, -1, 268435541, 15, -1, -1, 268435542, 15, -1, -1, 268435457, 8, -1, -1, 268435458, 8, -1, -1,
			268435459, 8, -1, -1, 268435460, 8, -1, -1, 268435461, 8, -1, -1, 268435462, 8, -1, -1, 268435463, 8,
			-1, -1, 268435464, 8, -1, -1, 268435465, 8, -1, -1, 268435466, 8, -1, -1, 268435467, 8, -1, -1,
			268435468, 8, -1, -1, 268435469, 8, -1, -1, 268435470, 8, -1, -1, 268435471, 8, -1, -1, 268435483, 8,
			-1, -1, 268435499, 8, -1, -1, 268435515, 8, -1, -1, 268435522, 8, -1, -1, 268435523, 8, -1, -1,
			268435524, 8, -1, -1, 268435525, 8, -1, -1, 268435526, 8, -1, -1, 268435527, 8, -1, -1, 268435528, 8,
			-1, -1, 268435529, 8, -1, -1, 268435532, 8, -1, -1, 268435533, 8, -1, -1, 268435517, 8, -1, -1,
			268435539, 8, -1, -1, 268435547, 8, -1, -1, 536870912, 8, -1, -1, 536870913, 8, -1, -1
		};
		progressDelays = new int[] {
			10, 5, 5, 20, 40, 30, 20, 10, 0
		};
		pendingLevel = -1;
		// Indexed like languageNames; loadLanguages overwrites them with each name's file code.
		languageCodes = new int[] {
			0, 1, 2, 3, 4, 5, 6
		};
		languageNames = new String[] {
			"EN", "FR", "DE", "IT", "SP", "PT", "BR"
		};
		// Starting slot 2, which loadLanguages handles by loading slot 0's text.
		languageIndex = 2;
		forcedLanguage = false;
		// Pairs of menu text id and the mode updateTransition dispatches on; (214, 9) is the pair
		// trimMenuEntries removes.
		menuEntries = new int[] {
			205, 0, 521, 2, 208, 3, 209, 4, 210, 5, 
			211, 6, 212, 7, 214, 9, 213, 8, 215, 10, 
			216, 11, 217, 12, 218, 13
		};
		soundPending = false;
		// Read in groups of six through selectAnim, stepAnim and animValue.
		animTables = new int[][] {
			{11979, 11180, 0, 0, 0, 12760}, {12909, -10192, 0, 0, 0, 3456}, {16276, 2666, 0, 0, 0, 6539},
			{709, 16453, 0, -180224, 0, 15372},
			{-16103, -3498, 0, 0, 0, 3456, -13581, 9312, 0, 0, 0, 2579, 15102, -6409, 0, 0, 0, 4404, 13589, -9370,
			0, 0, 0, 5430, -9524, 13399, 0, 0, 0, 4907, -8050, -14327, 0, 0, 0, 5430, 12258, 11020, 0, 0, 0, 4404},
			{5141, 15621, 0, -180224, 0, 13597},
			{10002, 13024, 0, 0, 0, 16384, 16346, 2267, 0, 0, 0, 16384, -16067, 3790, 0, 0, 0, 8374, -16374, -2048,
			0, 0, 180224, 15402, -16485, -535, 0, 0, 0, 7738},
			{12601, -10592, 0, 0, 0, 8374, 6456, 15076, 0, 0, 0, 4907, -16407, 1695, 0, 0, 0, 3456, -15625, 5066, 0,
			0, 0, 8374, 14861, 7167, 0, 0, 0, 16384, -16185, 3250, 0, 0, 0, 16384, 15640, 5195, 0, 0, 0, 9035, 5482,
			15480, 0, 0, 0, 5430}, {16384, 0, 0, 0, 180224, 16384}, {12853, 10289, 1, 0, 0, 16384},
			{16479, 607, 0, 0, 0, 16313}, {16483, -499, 0, 0, 0, 16384}, {-16463, 206, 0, 0, 0, 15402},
			{-11886, -11295, 0, 0, 0, 3456, 16267, -2566, 0, 0, 0, 2579, -16418, 532, 0, 0, 0, 3921, 16118, 3028, 0,
			0, 0, 11956, 3035, -16176, 0, 0, 0, 8374},
			{16305, 2123, 0, 0, 0, 4404, -15553, 5224, 0, 0, 0, 5430, 8831, -13903, 0, 0, 0, 3456, 16305, -1897, 0,
			0, 0, 5430, 2686, 16263, 0, 0, 0, 4404, -13935, 8747, 0, 0, 0, 3921, 16279, 1937, 0, 0, 0, 5430, -10733,
			-12495, 0, 0, 0, 9723, 16430, -1202, 0, 0, 0, 13597, -15108, -6340, 0, 0, 0, 7738},
			{-6316, 15195, 0, 0, 0, 13597}, {-12920, 10197, 0, 0, 0, 16313}, {-10215, 12890, 0, 0, 0, 16313},
			{-3026, 16168, 0, 0, 0, 6539}, {15546, 5457, 1, 0, 0, 16384}, {-9813, 13191, 0, 0, 0, 16384},
			{-673, 16379, 0, 0, 0, 15372}, {-14553, 7712, 0, 0, 0, 16313}, {0, -16384, 1, 0, 0, 16313},
			{14908, -7079, 0, -11151, 179928, 15372}, {-4020, -16009, 0, 149781, -100396, 16384},
			{-7456, 14728, 0, -149787, 100389, 15402}, {16319, -2439, 0, 161416, 80420, 15402},
			{16496, 404, 0, 76120, 163485, 16313}, {-4295, 15896, 0, -131072, 0, 13597},
			{-4021, -15989, 0, -45490, 174472, 16313}, {-4118, -15974, 0, 16384, 147456, 16384}
		};
		currentAnim = null;
		// Rows 3 and 4 hold only a label; confirming row 3 opens the language picker, and
		// applyForcedLanguage removes it.
		optionTable = new int[][] {
			{
				198, 0, 422, 423
			}, {
				199, 0, 422, 423
			}, {
				208, 0, 223, 224
			}, {
				200
			}, {
				201
			}
		};
		optionCount = 5;
		stripeColors = new int[] {
			0x1c002a, 0xb41d8d, 0x71176b, 0x4a0b67
		};
		lastUrl = null;
		fullVersionUrlKey = "MIDLET-FULLVERSION-URL";
		defaultDelay = 90000;
		delayTimer = defaultDelay;
		dialogSprite = null;
		settingsSprites = null;
		confirmSprites = null;
		stateIdle = 1;
		langRecordId = 2;
		stateWait = 3;
		saveFileName = "MDPL15Demo.sav";
		difficulty = 5;
		// One lock icon per choose-menu sprite.
		lockCount = 6;
	}
}
