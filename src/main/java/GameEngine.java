import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The game's Canvas: the frame loop, keys, the screen stack that runs ScreenManager's routines,
 * painting into a back buffer, resources by id, text, label sprites, panels and lists, records,
 * sound, and the table with its match.
 */
public class GameEngine extends Canvas implements Runnable {

    static final int WIDTH = 240;
    static final int HEIGHT = 320;
    static final int LINE_HEIGHT = 18;

    // ---------------------------------------------------------------- screen and painting
    static Image buffer;
    private static Image scratch;
    static Graphics screen;
    static boolean useClip;
    static boolean clipToCurrent;
    static int[] clipRect = new int[4];
    static boolean overlayShown;
    static boolean exitRequested;
    static int blinkTick;
    static int fontStyle;
    static final int[] textColors = {0xffffff, 0x808080, 0xffe040, 0x40ff40, 0xffd0a0};
    static int softLeft = -1;
    static int softRight = -1;

    int[] screenStack = new int[16];
    int stackTop;
    int phase;
    boolean loaded;
    int navMode;
    int soundIndex;
    boolean soundPlaying;
    private boolean repainted;
    private int switchTo = -1;
    private boolean started;

    // ---------------------------------------------------------------- keys
    static int[] keyStates = {1, 2, 4, 8, 16, 32, 64, 128};
    static int pressedKeys;
    static int releasedKeys;
    static int prevKeys;
    static int defaultKeys;
    static int muteFlag;

    // ---------------------------------------------------------------- resources
    static final int RESOURCES = 320;
    static byte[][] resources = new byte[RESOURCES][];
    static Image[] images = new Image[RESOURCES];
    static boolean[] wanted = new boolean[RESOURCES];
    static boolean[] unwanted = new boolean[RESOURCES];
    static byte[][][] parts = new byte[RESOURCES][][];
    static byte[][] assets = new byte[RESOURCES][];
    static byte[] paletteData;
    static byte[] dataBlock;
    static int[] iconIds = {70, 71, 192, 190};

    // ---------------------------------------------------------------- labels, panels, lists
    static String[] labelTexts = new String[64];
    static String[] labelStrings = new String[2];
    static RenderTarget[] menuItems = new RenderTarget[16];
    static int menuCount;
    static boolean menuActive;
    static int cardCount;
    static int cardIndex;
    static int cardPage;
    static RenderTarget cursor;
    static RenderTarget panel;
    static String panelHeading;
    static RenderTarget footerSprite;
    static RenderTarget highlightSprite;
    static RenderTarget upArrow;
    static RenderTarget downArrow;
    static int dialogValue;

    // ---------------------------------------------------------------- records and sound
    static boolean soundOn = true;
    static boolean soundActive = true;
    static boolean soundEnabled = true;
    static boolean musicOn;
    static int pendingEffect = -1;
    static SoundPlayer soundPlayer;
    static boolean vibrateEnabled = true;
    static boolean vibrateOn;
    static GloftMDPL vibraDevice;
    static byte[][] saveSlots = new byte[3][];
    static int playCount;
    static long timeStamp;
    // the asset that holds each sound track, -1 where a track has none
    static final int[] trackAssets = {-1, -1, -1, 87, -1, 58, 88, -1, -1, -1, -1, -1,
            -1, -1, -1, -1, -1, 85, 86, -1, -1, -1, -1, -1};

    // ---------------------------------------------------------------- menu modes and screens
    static int menuMode;
    static int lastMenuMode;
    static int pendingScreen;
    static boolean ready;
    static boolean bonus;
    static boolean startFlag;
    static boolean quickMode;
    static boolean hasExtra;
    static int gameState;
    static int variant;
    // screens of a match: the versus slide, play, the prompts, the pocketed balls, the result
    static final int VERSUS = 52;
    static final int PLAY = 63;
    static final int CHOICE = 64;
    static final int CONFIRM = 65;
    static final int GRIDS = 67;
    static final int RESULT = 83;
    static int levelTarget = VERSUS;

    // ---------------------------------------------------------------- level and match
    static int[][] levelStats;
    static int levelIndex;
    static int[] highScore = new int[3];
    static int[] selectedSlots = {0, 1};
    static RenderTarget[] charSprites = new RenderTarget[10];
    static RenderTarget[] sideSprites = new RenderTarget[2];
    static int orientation;
    static byte stage;
    static int cheatSpeed;
    static int cheatMask;
    static int slotA;
    static int slotB;
    static int slotC;
    static int slotD;
    static GameNode[] groupA;
    static GameNode[] groupB;
    static GameNode[] groupC;
    static GameNode[] groupD;

    // ---------------------------------------------------------------- table
    static GameNode[] pockets = new GameNode[6];
    static GameNode[] balls = new GameNode[16];
    static GameNode headNode;
    static GameNode tailNode;
    static GameNode focusActor;
    static GameNode hitActor;
    static int tableX = (WIDTH - GameNode.WIDTH) >> 1;
    static int tableY = 66;
    static int[] cameraPos = {0, GameNode.ONE};
    static int[] menuCamera = {0, GameNode.ONE};
    // ball positions in pixels from the felt's top left corner, cue ball first
    static int[] startupState = {84, 190, 84, 70, 78, 59, 90, 59, 72, 48, 84, 48, 96, 48, 66, 37, 78, 37, 90, 37,
            102, 37, 60, 26, 72, 26, 84, 26, 96, 26, 108, 26};
    static int[] colorTable = {0xf8f8f0, 0xf0d020, 0x2040d0, 0xe02020, 0x702090, 0xf07010, 0x108030, 0x801818,
            0x101010, 0xf0d020, 0x2040d0, 0xe02020, 0x702090, 0xf07010, 0x108030, 0x801818};
    // the power gauge swings up to 16384 and back down over each 32768
    static int powerCycle;
    static boolean aimPending;
    static boolean matchActive;
    static boolean traceHit;
    static boolean iconDrawn;
    // the ghost ball's marker, drawn centred 2 pixels up and left of the contact point
    static int aimRadius = 4;
    static int aimX;
    static int aimY;
    static int targetX;
    static int targetY;
    static int hitX;
    static int hitY;
    static int hitCount;
    static int activeColumn;
    static int probeColor = 0xffffff;
    static int ghostBallColor = 0x80ffffff;
    static int demoShot;

    public GameEngine() {
        setFullScreenMode(true);
    }

    // ================================================================ lifecycle and frame loop

    /** Shows the canvas; the first call also loads the records and starts the loop and sound. */
    public void resume() {
        GloftMDPL.paused = false;
        GloftMDPL.instance.active = true;
        Display.getDisplay(GloftMDPL.instance).setCurrent(this);
        if (started) {
            return;
        }
        started = true;
        vibraDevice = GloftMDPL.instance;
        buffer = Image.createImage(WIDTH, HEIGHT);
        screen = buffer.getGraphics();
        dataBlock = readFile("/dataBlock");
        levelStats = readLevels();
        cursor = new RenderTarget(163, 192, -1, 0, false, 0);
        cursor.setFrame(5);
        cursor.setOrder(8, 2);
        panel = new RenderTarget();
        panel.setup(1025, 0, 0, 0, 0, 0, 0, 1, true);
        upArrow = new RenderTarget(163, 192, -1, 0, false, 0);
        upArrow.setFrame(3);
        upArrow.setOrder(7, 2);
        downArrow = new RenderTarget(163, 192, -1, 0, false, 0);
        downArrow.setFrame(4);
        downArrow.setOrder(7, 2);
        focusActor = new GameNode();
        focusActor.body = new GameNode();
        soundPlayer = new SoundPlayer();
        soundPlayer.start(this);
        // the first load brings the shared resources, then the language list or the menu
        ScreenManager.trimMenuEntries();
        ScreenManager.loadLanguages();
        ScreenManager.applyForcedLanguage();
        ScreenManager.firstRun = ScreenManager.languageIndex == 2;
        ScreenManager.setScreen(4, ScreenManager.firstRun ? 87 : 1, -1, -1);
        new Thread(this).start();
    }

    public void run() {
        while (!GloftMDPL.exiting) {
            long start = System.currentTimeMillis();
            if (!GloftMDPL.paused) {
                try {
                    frame();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
            long spent = System.currentTimeMillis() - start;
            try {
                Thread.sleep(Math.max(10L, 50L - spent));
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** One frame: a pending switch, the top screen's routine, then the picture. */
    void frame() {
        if (switchTo != -1) {
            int id = switchTo;
            switchTo = -1;
            while (stackTop > 0) {
                leave(screenStack[stackTop--]);
            }
            changeScreen(id);
        }
        synchronized (keyStates) {
            pressedKeys = keyLatch;
            releasedKeys = releaseLatch;
            keyLatch = 0;
            releaseLatch = 0;
        }
        boolean pressed = pressedKeys != 0;
        repainted = false;
        blinkTick++;
        update(screenStack[stackTop], pressed);
        ScreenManager.handleCheatCodes();
        // the unlock code's speed and mask last while it is on
        if (!ScreenManager.isFlagSet(1)) {
            cheatSpeed = 0;
            cheatMask = 0;
        }
        ScreenManager.playScreenSounds(0);
        RenderTarget.renderLayers(null, false);
        RenderTarget.renderLayers(null, true);
        if (!repainted) {
            requestRepaint(true);
        }
        repaint();
        serviceRepaints();
    }

    protected void paint(Graphics g) {
        if (buffer != null) {
            g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    protected void hideNotify() {
        GloftMDPL.instance.active = false;
    }

    protected void showNotify() {
        GloftMDPL.instance.active = true;
    }

    // ================================================================ keys

    private int keyBit(int keyCode) {
        // soft keys: the left one goes back, the right one selects
        if (keyCode == -6) {
            return keyStates[7];
        }
        if (keyCode == -7 || keyCode == -5) {
            return keyStates[6];
        }
        int action = 0;
        try {
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return 0;
        }
        switch (action) {
        case UP: return keyStates[2];
        case DOWN: return keyStates[3];
        case LEFT: return keyStates[4];
        case RIGHT: return keyStates[5];
        case FIRE: return keyStates[6];
        }
        return 0;
    }

    // keys gathered between frames; the frame takes them all at once
    private static int keyLatch;
    private static int releaseLatch;

    protected void keyPressed(int keyCode) {
        if (keyCode == '#' || keyCode >= '0' && keyCode <= '9') {
            ScreenManager.inputDigit(keyCode);
        }
        synchronized (keyStates) {
            keyLatch |= keyBit(keyCode);
        }
    }

    protected void keyReleased(int keyCode) {
        // a key pressed and let go within one frame still counts as pressed for that frame
        synchronized (keyStates) {
            releaseLatch |= keyBit(keyCode) & ~keyLatch;
        }
    }

    // ================================================================ screen stack

    /** Makes id the only screen, at the start of the next frame. */
    public void switchScreen(int id) {
        switchTo = id;
    }

    /** Replaces the top screen now; going to the screen just below returns to it. */
    public void changeScreen(int id) {
        if (stackTop > 0 && screenStack[stackTop - 1] == id) {
            goBack();
            return;
        }
        leave(screenStack[stackTop]);
        screenStack[stackTop] = id;
        enter(id);
    }

    public void pushScreen(int id) {
        stackTop++;
        screenStack[stackTop] = id;
        enter(id);
    }

    /** Returns to the screen below; at the bottom of the stack that is the main menu. */
    public void goBack() {
        if (stackTop == 0) {
            changeScreen(89);
            return;
        }
        leave(screenStack[stackTop]);
        stackTop--;
        requestRepaint(true);
    }

    /** Draws the top screen again, whole. */
    public void refreshState() {
        requestRepaint(true);
    }

    private void enter(int id) {
        switch (id) {
        case 87: ScreenManager.showLanguagePicker(); break;
        case 91: ScreenManager.enterSettings(); break;
        case 29:
            ScreenManager.backScreen = screenStack[stackTop - 1];
            ScreenManager.enterHelp();
            break;
        case 93: ScreenManager.enterAbout(); break;
        case 28:
            setSoftKeys(439, -1);
            break;
        case VERSUS: enterVersus(); break;
        case PLAY: enterPlay(); break;
        case CHOICE:
            showHud(false);
            ScreenManager.initChoicePrompt();
            choice = 1;
            setSoftKeys(439, 440);
            break;
        case CONFIRM:
            ScreenManager.initConfirmPrompt();
            setSoftKeys(439, 440);
            break;
        case GRIDS:
            ScreenManager.showPanels(-1, 0, 0, 0, 0);
            ScreenManager.enterOptions();
            break;
        case 201:
            // a locked mode: its own name over the entry that leads to the full version
            ScreenManager.showPanels(ScreenManager.menuEntries[ScreenManager.chooseIndex * 2], 205, 1, 0, 0);
            setSoftKeys(439, -1);
            break;
        }
    }

    private void leave(int id) {
        switch (id) {
        case 87: ScreenManager.freeLanguagePicker(); break;
        case 89: ScreenManager.leaveChooseMenu(); break;
        case 91: ScreenManager.leaveSettings(); break;
        case 29:
            ScreenManager.leaveHelp();
            closePanel();
            break;
        case 93: ScreenManager.leaveAbout(); break;
        case 201: closePanel(); break;
        case PLAY: showHud(false); break;
        case CHOICE: ScreenManager.freeChoicePrompt(); break;
        case CONFIRM: ScreenManager.freeConfirmPrompt(); break;
        case GRIDS: ScreenManager.leaveOptions(); break;
        }
    }

    private void update(int id, boolean pressed) {
        switch (id) {
        case 84: ScreenManager.stepLoading(); break;
        case 87: ScreenManager.handleLanguageChoice(pressed); break;
        case 1: ScreenManager.setScreen(2, 89, 4096, -1); break;
        case 89:
            if (ScreenManager.chooseSprites == null) {
                // no title and no side panels behind the menu
                ScreenManager.showPanels(-1, 0, 0, 0, 0);
            }
            if (highlightSprite == null) {
                highlightSprite = new RenderTarget(163, 192, -1, 0, false, 0);
                highlightSprite.setFrame(2);
                highlightSprite.setOrder(1, 2);
                highlightSprite.y = 243;
            }
            playDemo();
            ScreenManager.updateChooseMenu(pressed);
            break;
        case 91: ScreenManager.handleOptionInput(pressed); break;
        case 29: ScreenManager.handleHelpInput(pressed); break;
        case 93: ScreenManager.updateAbout(); break;
        case 28:
        case 201: ScreenManager.confirmSelect(); break;
        case VERSUS:
            // the slide ends at its last stage; a key skips it
            if (ScreenManager.slideStage >= 8 || pressed) {
                changeScreen(PLAY);
            }
            break;
        case PLAY: updatePlay(pressed); break;
        case CHOICE: updateChoice(pressed); break;
        case CONFIRM:
            ScreenManager.drawConfirmPrompt();
            if (ScreenManager.isKeyHeld(keyStates[6])) {
                ScreenManager.showLoadingNotice();
                ScreenManager.exitToMenu();
            } else if (ScreenManager.isKeyHeld(keyStates[7])) {
                changeScreen(CHOICE);
            }
            break;
        case GRIDS:
            if (ScreenManager.isKeyHeld(keyStates[6] | keyStates[7])) {
                ScreenManager.showLoadingNotice();
                ScreenManager.exitToMenu();
            }
            break;
        case RESULT:
            // one more line of the result every few frames
            if ((blinkTick & 7) == 0) {
                ScreenManager.advanceSequence(true);
            }
            break;
        }
    }

    // ================================================================ painting

    /**
     * Draws into the back buffer: with full set the screen's background first and every sprite,
     * else only the sprites that move. The loop shows the buffer at the end of the frame.
     */
    public void requestRepaint(boolean full) {
        Graphics g = screen;
        if (g == null) {
            return;
        }
        repainted = true;
        if (full && useClip) {
            // the emulator's drawRGB ignores the clip: the background is drawn apart and only
            // its clipped part copied
            if (scratch == null) {
                scratch = Image.createImage(WIDTH, HEIGHT);
            }
            drawBackground(scratch.getGraphics(), screenStack[stackTop]);
            setClip(g);
            g.drawImage(scratch, 0, 0, Graphics.TOP | Graphics.LEFT);
            overlayShown = true;
        } else if (full) {
            setClip(g);
            drawBackground(g, screenStack[stackTop]);
            overlayShown = true;
        }
        // persistent sprites (panels, lists) lie under the ones that change every frame
        setClip(g);
        RenderTarget.renderLayers(g, true);
        RenderTarget.renderLayers(g, false);
        overlayShown = false;
        setClip(g);
        drawSoftKeys(g);
    }

    private static void setClip(Graphics g) {
        if (useClip) {
            g.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
        } else {
            g.setClip(0, 0, WIDTH, HEIGHT);
        }
    }

    private void drawBackground(Graphics g, int id) {
        g.setColor(0);
        g.fillRect(0, 0, WIDTH, HEIGHT);
        switch (id) {
        case 84:
            ScreenManager.drawLoading(g);
            return;
        case VERSUS:
            ScreenManager.drawBackground(g);
            return;
        case CHOICE:
        case CONFIRM:
            drawTable(g);
            ScreenManager.drawBlackBars(g);
            return;
        case GRIDS:
            ScreenManager.drawMenuBackground(g);
            return;
        case 89:
            // the emulator's drawRGB writes its pixels without blending, so the menu's
            // translucent backdrop would hide the demo: the table goes on top of it instead
            ScreenManager.drawMenuBackground(g);
            drawTable(g);
            return;
        }
        if (ScreenManager.currentScreen == 8) {
            drawTable(g);
            if (id == PLAY || id == RESULT) {
                return;
            }
        }
        ScreenManager.drawMenuBackground(g);
        if (id == 28) {
            // screen 28 is the picture that pendingScreen names, under no bars and no title
            Image picture = getImage(pendingScreen);
            if (picture != null) {
                g.drawImage(picture, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    private static void drawSoftKeys(Graphics g) {
        if (softLeft >= 0) {
            drawText(g, ScreenManager.getText(softLeft), 4, HEIGHT - LINE_HEIGHT, 0);
        }
        if (softRight >= 0) {
            String text = ScreenManager.getText(softRight);
            drawText(g, text, WIDTH - 4 - textWidth(text), HEIGHT - LINE_HEIGHT, 0);
        }
    }

    static void setSoftKeys(int left, int right) {
        softLeft = left;
        softRight = right;
    }

    static void drawImageAt(int id, int x, int y) {
        Image image = getImage(id);
        if (image != null) {
            screen.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** A framed box, translucent inside: style 0 dark, any other style lighter. */
    static void drawFrame(Graphics g, int x, int y, int width, int height, int style) {
        if (width <= 0 || height <= 0) {
            return;
        }
        ScreenManager.fillRows(g, x, y, Math.min(width, WIDTH), height, style == 0 ? 0xb0000020 : 0xb0404060);
        g.setColor(0xffffff);
        g.drawRect(x, y, width - 1, height - 1);
    }

    static void drawRoundBox(Graphics g, int x, int y, int width, int height, int fill, int border) {
        g.setColor(fill);
        g.fillRoundRect(x, y, width, height, 12, 12);
        g.setColor(border);
        g.drawRoundRect(x, y, width - 1, height - 1, 12, 12);
    }

    /** A speech bubble whose size follows frame, above the middle of the screen. */
    static void drawBubble(Graphics g, int frame) {
        int size = 20 + (frame & 7) * 4;
        drawRoundBox(g, (WIDTH - size * 2) >> 1, 60 - size, size * 2, size, 0xffffff, 0);
    }

    static void drawDialog(Graphics g, int x, int y) {
        drawFrame(g, x, y, WIDTH - 2 * x, 5 * LINE_HEIGHT, 0);
        if (dialogValue > 0) {
            drawCenteredText(g, ScreenManager.getText(dialogValue), WIDTH >> 1, y + LINE_HEIGHT, 0);
        }
    }

    /** Fades a colour towards black: alpha 255 keeps it, 0 gives black. */
    static int dimColor(int color, int alpha) {
        int r = ((color >> 16) & 0xff) * alpha / 255;
        int gr = ((color >> 8) & 0xff) * alpha / 255;
        int b = (color & 0xff) * alpha / 255;
        return (r << 16) | (gr << 8) | b;
    }

    // ================================================================ text

    static Font font() {
        return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    }

    static int textWidth(String text) {
        if (text == null) {
            return 0;
        }
        int widest = 0;
        String[] lines = lines(text);
        for (int i = 0; i < lines.length; i++) {
            widest = Math.max(widest, font().stringWidth(lines[i]));
        }
        return widest;
    }

    static void setColorScheme(int scheme) {
        fontStyle = scheme;
    }

    /** Draws text from its top left corner; style 0 takes the colour scheme, 1 is dimmed, 2 lit. */
    static void drawText(Graphics g, String text, int x, int y, int style) {
        if (text == null) {
            return;
        }
        // a sprite drawn before may have left its own clip
        setClip(g);
        g.setFont(font());
        g.setColor(textColors[(style != 0 ? style : fontStyle) % textColors.length]);
        String[] lines = lines(text);
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], x, y + i * LINE_HEIGHT, Graphics.TOP | Graphics.LEFT);
        }
    }

    static void drawCenteredText(Graphics g, String text, int x, int y, int style) {
        drawText(g, text, x - (textWidth(text) >> 1), y, style);
    }

    /** Draws each line centred on x. */
    static void drawLines(Graphics g, String text, int x, int y, int style) {
        drawTextLines(g, text, x, y, style, 1, 0);
    }

    static void drawTextLines(Graphics g, String text, int x, int y, int style, int align, int spacing) {
        String[] lines = lines(text);
        for (int i = 0; i < lines.length; i++) {
            int lineX = align == 1 ? x - (font().stringWidth(lines[i]) >> 1) : x;
            drawText(g, lines[i], lineX, y + i * (LINE_HEIGHT + spacing), style);
        }
    }

    /** Lines end at '|' or '\177'; a trailing separator opens no empty line. */
    static int countLines(String text) {
        int count = 1;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if ((c == '|' || c == '\177') && i < text.length() - 1) {
                count++;
            }
        }
        return count;
    }

    private static String[] lines(String text) {
        String[] result = new String[countLines(text)];
        int start = 0;
        for (int i = 0; i < result.length; i++) {
            int end = start;
            while (end < text.length() && text.charAt(end) != '|' && text.charAt(end) != '\177') {
                end++;
            }
            result[i] = text.substring(start, end);
            start = end + 1;
        }
        return result;
    }

    /** Breaks text at spaces with '|' so that no line is wider than width. */
    static String wrapText(String text, int width) {
        StringBuffer out = new StringBuffer();
        StringBuffer line = new StringBuffer();
        int i = 0;
        while (i <= text.length()) {
            int end = i;
            while (end < text.length() && " |\177".indexOf(text.charAt(end)) < 0) {
                end++;
            }
            String word = text.substring(i, end);
            String tried = line.length() == 0 ? word : new StringBuffer().append(line).append(' ').append(word).toString();
            if (line.length() > 0 && font().stringWidth(tried) > width) {
                out.append(line).append('|');
                line.setLength(0);
                line.append(word);
            } else {
                line.setLength(0);
                line.append(tried);
            }
            if (end >= text.length() || text.charAt(end) != ' ') {
                out.append(line);
                if (end < text.length()) {
                    out.append('|');
                }
                line.setLength(0);
            }
            i = end + 1;
        }
        return out.toString();
    }

    static String formatText(String text, String key, String value) {
        int at = text.indexOf(key);
        if (at < 0) {
            return text;
        }
        return new StringBuffer().append(text.substring(0, at)).append(value)
                .append(text.substring(at + key.length())).toString();
    }

    // ================================================================ label sprites

    /** A text sprite (kind 39) whose text lives in labelTexts; slot 0 stays empty. */
    static RenderTarget createSprite(String text) {
        RenderTarget sprite = new RenderTarget();
        int slot = 1;
        while (slot < labelTexts.length - 1 && labelTexts[slot] != null) {
            slot++;
        }
        labelTexts[slot] = text != null ? text : "";
        sprite.setup(39, 0, 0, 0, slot, 0, 6, 2, false);
        return sprite;
    }

    static void releaseSprite(RenderTarget sprite) {
        if (sprite != null && sprite.animIndex > 0) {
            labelTexts[sprite.animIndex] = null;
        }
    }

    static void setText(RenderTarget sprite, String text) {
        labelTexts[sprite.animIndex] = text != null ? text : "";
        sprite.dirty = true;
    }

    static String labelOf(RenderTarget sprite) {
        return labelTexts[sprite.animIndex];
    }

    // ================================================================ panels and lists

    private static void clearMenu() {
        for (int i = 0; i < menuCount; i++) {
            if (menuItems[i] != null) {
                menuItems[i].hide();
                releaseSprite(menuItems[i]);
                menuItems[i] = null;
            }
        }
        menuCount = 0;
        menuActive = false;
    }

    /**
     * Opens the panel for rows of text with the text id as its heading, centred on the screen or
     * under the title bar. cardPage, when set, is the panel's kind for this opening.
     */
    static void openPanel(int rows, int textId, boolean centered, boolean clear) {
        if (clear) {
            clearMenu();
        }
        panel.kind = cardPage != 0 ? cardPage : 1025;
        cardPage = 0;
        panel.animIndex = rows * (LINE_HEIGHT + 1) + 12;
        panel.frame = WIDTH - 20;
        panel.x = 10;
        panel.y = centered ? (HEIGHT - panel.animIndex) >> 1 : 32;
        panelHeading = ScreenManager.getText(textId);
        panel.show();
        panel.dirty = true;
    }

    static void openScrollPanel(int rows, int textId, boolean centered, int rowHeight, int color) {
        openPanel(rows, textId, centered, true);
        panel.animIndex = rows * rowHeight + 12;
        panel.y = centered ? (HEIGHT - panel.animIndex) >> 1 : 32;
        if (color != -1) {
            panel.pendingAnim = color;
        }
    }

    /**
     * Lists rows in the open panel, in the order of the language codes, as the language card
     * wants; rows without text are left out.
     */
    static void fillPanel(int rows, int firstText) {
        panelHeading = null;
        int top = panel.y + 8;
        for (int i = 0; i < rows; i++) {
            String text = ScreenManager.getText(firstText + ScreenManager.languageCodes[i]);
            if (text == null || text.length() == 0) {
                continue;
            }
            menuItems[menuCount] = createSprite(text);
            menuItems[menuCount].setup(39, panel.x + 20, top + menuCount * (LINE_HEIGHT + 1), -99, -99, 0, 6, 2, true);
            menuItems[menuCount].show();
            menuCount++;
        }
        menuActive = true;
        cardIndex = 0;
        cursor.x = menuItems[0].x;
        cursor.y = menuItems[0].y + 1;
        cursor.persistent = true;
        cursor.show();
    }

    static void closePanel() {
        clearMenu();
        panelHeading = null;
        panel.hide();
        cursor.hide();
    }

    /** Moves the list cursor with up and down (left and right when horizontal). */
    public void updateCards(boolean horizontal, boolean wrap) {
        if (cardCount <= 0 || !menuActive) {
            return;
        }
        int before = cardIndex;
        if (ScreenManager.isKeyHeld(keyStates[horizontal ? 4 : 2])) {
            cardIndex--;
        }
        if (ScreenManager.isKeyHeld(keyStates[horizontal ? 5 : 3])) {
            cardIndex++;
        }
        if (wrap) {
            cardIndex = (cardIndex + cardCount) % cardCount;
        } else {
            cardIndex = Math.max(0, Math.min(cardCount - 1, cardIndex));
        }
        if (cardIndex != before) {
            playEffect(17);
        }
        if (menuItems[cardIndex] != null) {
            cursor.x = menuItems[cardIndex].x;
            cursor.y = menuItems[cardIndex].y + 1;
            cursor.dirty = true;
        }
    }

    // ================================================================ resources

    static byte[] readFile(String path) {
        try {
            InputStream in = GameEngine.class.getResourceAsStream(path);
            if (in == null) {
                return null;
            }
            DataInputStream data = new DataInputStream(in);
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] chunk = new byte[1024];
            int n;
            while ((n = data.read(chunk)) > 0) {
                out.write(chunk, 0, n);
            }
            data.close();
            return out.toByteArray();
        } catch (java.io.IOException e) {
            return null;
        }
    }

    private static int[][] readLevels() {
        byte[] data = readFile("/levels");
        int count = data[0];
        int[][] levels = new int[count][11];
        for (int i = 0; i < count; i++) {
            for (int j = 0; j < 11; j++) {
                levels[i][j] = readIntBE(data, 1 + (i * 11 + j) * 4);
            }
        }
        return levels;
    }

    /** /res/ then the prefix and the id, and .part where part is not -1. */
    private static String path(String prefix, int id, int part) {
        StringBuffer path = new StringBuffer("/res/").append(prefix).append(id);
        if (part != -1) {
            path.append('.').append(part);
        }
        return path.toString();
    }

    /** Marks a resource to be loaded by the next commitResources. */
    static void loadResource(int id) {
        if (id >= 0 && id < RESOURCES) {
            wanted[id] = true;
            unwanted[id] = false;
        }
    }

    static void unloadResource(int id) {
        if (id >= 0 && id < RESOURCES) {
            unwanted[id] = true;
            wanted[id] = false;
        }
    }

    /** Carries out the marked loads and releases; limit caps the loads, -1 for all. */
    static void commitResources(int limit) {
        for (int id = 0; id < RESOURCES; id++) {
            if (unwanted[id]) {
                resources[id] = null;
                images[id] = null;
                unwanted[id] = false;
            }
            if (wanted[id] && limit != 0) {
                if (resources[id] == null) {
                    resources[id] = readFile(path("", id, -1));
                }
                wanted[id] = false;
                limit--;
            }
        }
    }

    static byte[] readResource(int id) {
        if ((id & 0x10000000) != 0) {
            return assets[id & 0xfffffff];
        }
        if (resources[id] == null) {
            resources[id] = readFile(path("", id, -1));
        }
        return resources[id];
    }

    static Image getImage(int id) {
        if (images[id] == null) {
            byte[] data = readResource(id);
            if (data != null) {
                images[id] = Image.createImage(data, 0, data.length);
            }
        }
        return images[id];
    }

    /** Counts the parts /res/id.0, /res/id.1, ... that a resource is split into. */
    static int resourceCount(int id) {
        int count = 0;
        while (readFile(path("", id, count)) != null) {
            count++;
        }
        return count;
    }

    static void loadResourcePart(int id, int part) {
        if (parts[id] == null || parts[id].length <= part) {
            byte[][] grown = new byte[part + 1][];
            if (parts[id] != null) {
                System.arraycopy(parts[id], 0, grown, 0, parts[id].length);
            }
            parts[id] = grown;
        }
        parts[id][part] = readFile(path("", id, part));
    }

    /** Drops decoded images; they are made again from their bytes when next asked for. */
    static void releaseCaches() {
        for (int id = 0; id < RESOURCES; id++) {
            images[id] = null;
        }
        System.gc();
    }

    /**
     * An asset is sprite data, parsed at once, or a sound (MIDI or WAV) that a track plays
     * through lookupIndex.
     */
    void loadAsset(int id) {
        byte[] data = readFile(path("a", id, -1));
        assets[id] = data;
        if (data != null && !isSound(data)) {
            SpriteBank.load(data);
        }
    }

    private static boolean isSound(byte[] data) {
        return data.length > 4 && (data[0] == 'M' && data[1] == 'T' || data[0] == 'R' && data[1] == 'I');
    }

    static void unloadAsset(int id) {
        if (assets[id] != null && !isSound(assets[id]) && assets[id][0] == id) {
            SpriteBank.sprites[id] = null;
        }
        assets[id] = null;
    }

    static int readShort(byte[] data, int offset) {
        return (short) ((data[offset] & 0xff) | (data[offset + 1] << 8));
    }

    static int readIntBE(byte[] data, int offset) {
        return (data[offset] << 24) | ((data[offset + 1] & 0xff) << 16) | ((data[offset + 2] & 0xff) << 8)
                | (data[offset + 3] & 0xff);
    }

    // ================================================================ records

    private static RecordStore open() throws Exception {
        return RecordStore.openRecordStore(ScreenManager.saveFileName, true);
    }

    private static byte[] getRecord(int id) {
        try {
            RecordStore store = open();
            byte[] data = id <= store.getNumRecords() ? store.getRecord(id) : null;
            store.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    /** Writes record id, adding empty records before it where the store is shorter. */
    private static void setRecord(int id, byte[] data) {
        try {
            RecordStore store = open();
            while (store.getNumRecords() < id) {
                store.addRecord(new byte[0], 0, 0);
            }
            store.setRecord(id, data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The first byte of a record, -1 when there is none. */
    static byte readRecord(int id) {
        byte[] data = getRecord(id);
        return data != null && data.length > 0 ? data[0] : -1;
    }

    /** The language record keeps the chosen slot plus one. */
    static void writeRecord(int id) {
        setRecord(id, new byte[] {(byte) (ScreenManager.languageIndex + 1)});
    }

    /** Reads the preferences (record 1) before the language record is looked at. */
    public void prepareLanguages() {
        byte[] prefs = getRecord(1);
        if (prefs == null || prefs.length < 4) {
            return;
        }
        soundOn = prefs[0] != 0;
        soundActive = soundOn;
        soundEnabled = soundOn;
        vibrateEnabled = prefs[1] != 0;
        ScreenManager.selectedLevel = prefs[2];
        ScreenManager.skipLock = prefs[3] != 0;
    }

    static void savePreferences() {
        soundEnabled = soundOn;
        setRecord(1, new byte[] {(byte) (soundOn ? 1 : 0), (byte) (vibrateEnabled ? 1 : 0),
                (byte) ScreenManager.selectedLevel, (byte) (ScreenManager.skipLock ? 1 : 0)});
        writeRecord(ScreenManager.langRecordId);
    }

    /** Save slot i (record 3 + i): unlocked flag, then the level's money as an int. */
    public void loadSave(int slot) {
        saveSlots[slot] = getRecord(3 + slot);
    }

    /** A level won before, or one that the unlock code opens. */
    static boolean isUnlocked(int slot) {
        return (cheatMask & 1 << slot) != 0
                || saveSlots[slot] != null && saveSlots[slot].length > 0 && saveSlots[slot][0] != 0;
    }

    static void applySlot(int slot) {
        levelIndex = slot;
        if (saveSlots[slot] != null && saveSlots[slot].length >= 5) {
            levelStats[slot][3] = readIntBE(saveSlots[slot], 1);
        }
    }

    // ================================================================ sound

    /** The player takes one request at a time; one made meanwhile waits in pendingEffect. */
    static void playEffect(int track) {
        if (soundOn && soundActive) {
            if (SoundPlayer.pendingTrack != -1 && SoundPlayer.pendingTrack != track) {
                pendingEffect = track;
            }
            SoundPlayer.requestTrack(track);
        }
    }

    /** Vibrates for ms milliseconds where the setting and the device allow it. */
    static void vibrate(int ms) {
        if (vibrateEnabled && vibraDevice != null && vibraDevice.active) {
            vibrateOn = Display.getDisplay(vibraDevice).vibrate(ms);
        }
    }

    static void stopSound() {
        if (soundPlayer != null) {
            soundPlayer.releaseAll();
        }
    }

    static int lookupIndex(int track) {
        int asset = track >= 0 && track < trackAssets.length ? trackAssets[track] : -1;
        if (asset < 0 || assets[asset] == null) {
            return -1;
        }
        return 0x10000000 | asset;
    }

    // ================================================================ fixed point

    /** Sine of an angle in 256ths of a turn, as a 14-bit fraction. */
    static int sine(int angle) {
        return (int) (Math.sin(angle * Math.PI / 128) * GameNode.ONE);
    }

    static int cosSample(int angle) {
        return sine(angle + 64);
    }

    /** Angle of (x, y) in 256ths of a turn, 0 to 255: the one whose direction lies closest. */
    static int atan2Fixed(int y, int x) {
        // CLDC's Math has no atan2
        int best = 0;
        long closest = Long.MIN_VALUE;
        for (int angle = 0; angle < 256; angle++) {
            long along = (long) cosSample(angle) * x + (long) sine(angle) * y;
            if (along > closest) {
                closest = along;
                best = angle;
            }
        }
        return best;
    }

    // ================================================================ table

    /** Lays the balls from pixel pairs, and the pockets, and links them (balls first) for step. */
    static void setup(int[] state) {
        headNode = null;
        tailNode = null;
        for (int i = 0; i < 16; i++) {
            GameNode ball = new GameNode();
            ball.kind = GameNode.BALL;
            ball.number = i;
            ball.typeId = i;
            ball.cell = i;
            ball.posX = state[i * 2] << 14;
            ball.posY = -(state[i * 2 + 1] << 14);
            ball.sprite = new RenderTarget();
            balls[i] = ball;
            link(ball);
        }
        for (int i = 0; i < 6; i++) {
            GameNode pocket = new GameNode();
            pocket.kind = GameNode.POCKET;
            pocket.typeId = 16 + i;
            pocket.posX = (i % 2) * GameNode.WIDTH << 14;
            pocket.posY = -((i / 2) * GameNode.HEIGHT / 2 << 14);
            pockets[i] = pocket;
            link(pocket);
        }
        GameNode.searchRoot = headNode;
        focusActor.sprite = balls[0].sprite;
    }

    private static void link(GameNode node) {
        if (tailNode == null) {
            headNode = node;
        } else {
            tailNode.next = node;
        }
        tailNode = node;
    }

    static void setCamera(int[] direction, int scale, int offset) {
        cameraPos[0] = (direction[0] * scale >> 14) + offset;
        cameraPos[1] = (direction[1] * scale >> 14) + offset;
    }

    /** The demo behind the main menu starts again from its first shot. */
    static void prepareMenu() {
        demoShot = 0;
        ScreenManager.selectAnim(demoShot);
        shotTaken = false;
    }

    static boolean shotTaken;

    /** Sets the probe on the cue ball, aimed along cameraPos, for the next prediction. */
    static void aimProbe(GameNode probe, boolean predict) {
        GameNode.placeProbe();
        int[] u = GameNode.unit(cameraPos[0], cameraPos[1]);
        probe.direction[0] = u[0];
        probe.direction[1] = u[1];
        probe.pathLeft = predict ? 1 : 0;
        aimPending = predict;
    }

    static boolean ballsMoving() {
        for (int i = 0; i < 16; i++) {
            if (balls[i] != null && !balls[i].pocketed && balls[i].speed > 0) {
                return true;
            }
        }
        return false;
    }

    /** Shoots the cue ball along (dx, dy) with power, a 14-bit fraction of the strongest shot. */
    static void shoot(int dx, int dy, int power) {
        GameNode cue = balls[0];
        int[] u = GameNode.unit(dx, dy);
        cue.direction[0] = u[0];
        cue.direction[1] = u[1];
        cue.speed = power * 12;
        GameNode.hitBall = null;
    }

    /**
     * Plays the menu's demo: the shots of animTables, one after another as the balls rest. A shot
     * is six ints: the direction (a 14-bit unit vector), a 0 or 1 that the demo
     * does not read, where the cue strikes the ball (side and top spin, 14-bit pixels) and the
     * power (a 14-bit fraction).
     */
    private static void playDemo() {
        if (balls[0] == null) {
            return;
        }
        if (ballsMoving()) {
            GameNode.step(GameNode.searchRoot, 0, false);
            return;
        }
        if (shotTaken && !ScreenManager.stepAnim()) {
            ScreenManager.selectAnim(++demoShot);
        }
        shotTaken = true;
        int left = 0;
        for (int i = 1; i < 16; i++) {
            if (!balls[i].pocketed) {
                left++;
            }
        }
        if (balls[0].pocketed || left < 4) {
            setup(startupState);
        }
        // the shots' x runs along the table's length, which is up the screen here
        setSpin(0, ScreenManager.animValue(4), ScreenManager.animValue(3));
        shoot(ScreenManager.animValue(1), ScreenManager.animValue(0), ScreenManager.animValue(5));
    }

    /** A ball reached a pocket: it leaves the table. */
    static void onPocketed(GameNode ball) {
        if (ScreenManager.currentAnim == null) {
            playEffect(18);
            vibrate(200);
            if (GloftMDPL.game.phase == ROLLING) {
                potted(ball);
            }
        }
    }

    static void drawTable(Graphics g) {
        if (balls[0] == null) {
            return;
        }
        // felt inside wooden cushions, six pockets on the corners and the long sides' middles
        int w = GameNode.WIDTH, h = GameNode.HEIGHT, pocket = GameNode.POCKET_RADIUS;
        g.setClip(0, 0, WIDTH, HEIGHT);
        g.setColor(0x5a3a1a);
        g.fillRect(tableX - 10, tableY - 10, w + 20, h + 20);
        g.setColor(0x107030);
        g.fillRect(tableX, tableY, w, h);
        g.setColor(0);
        for (int i = 0; i < 6; i++) {
            int px = tableX + (i % 2) * w;
            int py = tableY + (i / 2) * h / 2;
            g.fillArc(px - pocket / 2 - 2, py - pocket / 2 - 2, pocket + 4, pocket + 4, 0, 360);
        }
        int r = GameNode.RADIUS;
        for (int i = 0; i < 16; i++) {
            GameNode ball = balls[i];
            if (ball.pocketed) {
                continue;
            }
            ball.sprite.x = tableX + (ball.posX >> 14);
            ball.sprite.y = tableY + (-ball.posY >> 14);
            RenderTarget.drawOrb(g, ball.number, ball.sprite.x - r, ball.sprite.y - r, r * 2 + 1);
        }
        g.setClip(0, 0, WIDTH, HEIGHT);
    }

    /** Sets where the cue strikes ball cell: x the side spin, y the top (or back) spin. */
    static void setSpin(int cell, int x, int y) {
        if (balls[cell] != null) {
            balls[cell].sideSpin = x;
            balls[cell].topSpin = y;
        }
    }

    // ================================================================ match

    /** A new match: side 0 shoots first, no result yet, no groups, the table laid again. */
    static void startLevel(boolean fresh, boolean rack) {
        if (fresh) {
            stage = 0;
            orientation = 0;
            gameState = 1;
            groups[0] = -1;
            groups[1] = -1;
        }
        if (rack) {
            setup(startupState);
        }
    }

    /** Loads (at the next commit) the sprite and image of a character, dataBlock record 98 + slot. */
    static void prepareCharacter(int slot) {
        int offset = 9 * (98 + slot);
        loadResource(readShort(dataBlock, offset));
        loadResource(readShort(dataBlock, offset + 4));
    }

    /** Holds the match while another screen is shown over it. */
    static void suspendLevel() {
        stopSound();
        matchActive = false;
    }

    static void resumeLevel() {
        matchActive = true;
        aimPending = true;
    }

    /** Frees the match's table and characters. */
    static void unloadLevel() {
        for (int i = 0; i < charSprites.length; i++) {
            if (charSprites[i] != null) {
                charSprites[i].hide();
                charSprites[i] = null;
            }
        }
        balls = new GameNode[16];
        pockets = new GameNode[6];
        headNode = null;
        tailNode = null;
        GameNode.searchRoot = null;
    }

    /** Reads the match's names again from the string table after the language changed. */
    static void reloadLevel() {
        for (int side = 0; side < 2; side++) {
            labelStrings[side] = ScreenManager.getText(readShort(dataBlock, 9 * (98 + selectedSlots[side]) + 2));
            if (sideSprites[side] != null) {
                setText(sideSprites[side], labelStrings[side]);
            }
        }
    }

    /** Back to the state of a fresh start: no match, no keys held. */
    static void resetState() {
        GloftMDPL.game.phase = 0;
        ScreenManager.hideMenu();
        gameState = 0;
        stage = 0;
        orientation = 0;
        matchActive = false;
        pressedKeys = 0;
        releasedKeys = 0;
        prevKeys = defaultKeys;
    }

    /** Opens the window that a screen over the match is drawn in. */
    public void openWindow() {
        panel.kind = 1025;
        panel.x = 0;
        panel.frame = WIDTH;
        panel.show();
        requestRepaint(true);
    }

    // ================================================================ play

    // each side's group: 0 the solids (1-7), 1 the stripes (9-15), -1 until the first pot
    static int[] groups = {-1, -1};
    static RenderTarget aimHud;
    static RenderTarget cueStick;
    static RenderTarget powerGauge;
    static int aimAngle = 64;
    static int choice;
    private static int waitFrames;
    private static int potsThisShot;
    private static boolean foul;
    private static boolean eightPotted;
    static final int AIM = 1, POWER = 2, ROLLING = 3, OVER = 4;

    /** The versus slide: both characters and their names come in from the sides. */
    private void enterVersus() {
        ScreenManager.selectLevel(levelIndex);
        for (int side = 0; side < 2; side++) {
            int slot = selectedSlots[side];
            int record = 9 * (98 + slot);
            charSprites[slot] = new RenderTarget(readShort(dataBlock, record), readShort(dataBlock, record + 4), -1, 0, false, 0);
            charSprites[slot].setFrame(slot % 6);
            charSprites[slot].setOrder(2, 1);
            charSprites[slot].show();
            labelStrings[side] = ScreenManager.getText(readShort(dataBlock, record + 2));
            if (sideSprites[side] == null) {
                sideSprites[side] = createSprite(labelStrings[side]);
            }
            setText(sideSprites[side], labelStrings[side]);
            sideSprites[side].show();
        }
        ScreenManager.slideX = 0;
        ScreenManager.slideSpeed = 20;
        ScreenManager.slideStage = 0;
        setSoftKeys(-1, -1);
    }

    /** The first time the table of a match shows: portraits, lists and the aim HUD. */
    private void enterPlay() {
        for (int side = 0; side < 2; side++) {
            charSprites[selectedSlots[side]].hide();
            sideSprites[side].hide();
        }
        // the first time after the match's scene has loaded
        if (!loaded) {
            loaded = true;
            ScreenManager.initMenu();
            ScreenManager.initSlots();
            aimHud = new RenderTarget();
            aimHud.setup(83, 0, 0, 0, 0, -99, 5, 2, false);
            cueStick = new RenderTarget();
            cueStick.setup(24, 0, 0, 0, 0, -99, 4, 2, false);
            powerGauge = new RenderTarget();
            powerGauge.setup(27, WIDTH - 10, 120, 0, 0, -99, 5, 2, false);
            matchActive = true;
            phase = AIM;
        }
    }

    static void showHud(boolean show) {
        RenderTarget[] hud = {aimHud, cueStick, powerGauge};
        for (int i = 0; i < hud.length; i++) {
            if (hud[i] != null) {
                if (show) {
                    hud[i].show();
                } else {
                    hud[i].hide();
                }
            }
        }
    }

    private static void aimAt(int angle) {
        aimAngle = angle & 255;
        cameraPos[0] = cosSample(aimAngle);
        cameraPos[1] = sine(aimAngle);
        aimPending = true;
    }

    private void updatePlay(boolean pressed) {
        ScreenManager.drawMenu();
        if (stage != 0 && phase != OVER) {
            endMatch();
            return;
        }
        GameNode cue = balls[0];
        cueStick.setPosition(tableX + (cue.posX >> 14), tableY + (-cue.posY >> 14));
        // a screen over the match may have changed these
        showHud(phase == AIM || phase == POWER);
        setSoftKeys(phase == OVER ? -1 : 439, 440);
        switch (phase) {
        case AIM:
            if (orientation == 1) {
                playOpponent();
            } else if (ScreenManager.isKeyHeld(keyStates[4])) {
                aimAt(aimAngle + 2);
            } else if (ScreenManager.isKeyHeld(keyStates[5])) {
                aimAt(aimAngle - 2);
            } else if (ScreenManager.isKeyHeld(keyStates[6])) {
                powerCycle = 0;
                phase = POWER;
            } else if (ScreenManager.isKeyHeld(keyStates[7])) {
                pushScreen(CHOICE);
            }
            break;
        case POWER:
            // the gauge rises and falls until select shoots; the speed cheat holds it full
            powerCycle = cheatSpeed != 0 ? 16384 : (powerCycle + 700) % 32768;
            if (ScreenManager.isKeyHeld(keyStates[6])) {
                int power = powerCycle > 16384 ? 32768 - powerCycle : powerCycle;
                takeShot(Math.max(power, 1500));
            } else if (ScreenManager.isKeyHeld(keyStates[7])) {
                phase = AIM;
                powerCycle = 0;
            }
            break;
        case ROLLING:
            if (GameNode.step(GameNode.searchRoot, 0, false) == 0 && !ballsMoving()) {
                endShot();
            }
            break;
        case OVER:
            if (ScreenManager.isKeyHeld(keyStates[6])) {
                closePanel();
                changeScreen(GRIDS);
            }
            break;
        }
    }

    /** The opponent aims at the nearest ball it may pot and shoots after a short wait. */
    private static void playOpponent() {
        if (++waitFrames < 20) {
            return;
        }
        waitFrames = 0;
        GameNode cue = balls[0];
        GameNode target = null;
        long best = Long.MAX_VALUE;
        for (int i = 1; i < 16; i++) {
            GameNode ball = balls[i];
            if (ball.pocketed || !mayPot(1, i)) {
                continue;
            }
            long dx = ball.posX - cue.posX;
            long dy = ball.posY - cue.posY;
            if (dx * dx + dy * dy < best) {
                best = dx * dx + dy * dy;
                target = ball;
            }
        }
        if (target != null) {
            aimAt(atan2Fixed(target.posY - cue.posY, target.posX - cue.posX));
        }
        takeShot(11000);
    }

    /** Whether side may aim at ball: its group, or the 8-ball once the group is cleared. */
    static boolean mayPot(int side, int ball) {
        if (ball == 8) {
            return groups[side] != -1 && cleared(side);
        }
        return groups[side] == -1 || groupOf(ball) == groups[side];
    }

    static int groupOf(int ball) {
        return ball < 8 ? 0 : 1;
    }

    static boolean cleared(int side) {
        for (int i = 1; i < 16; i++) {
            if (i != 8 && groupOf(i) == groups[side] && !balls[i].pocketed) {
                return false;
            }
        }
        return true;
    }

    static void takeShot(int power) {
        setSpin(0, 0, 0);
        shoot(cameraPos[0], cameraPos[1], power);
        potsThisShot = 0;
        foul = false;
        eightPotted = false;
        powerCycle = 0;
        showHud(false);
        GloftMDPL.game.phase = ROLLING;
    }

    /** A ball dropped during a match: it goes to the list of the side whose group it is. */
    private static void potted(GameNode ball) {
        int id = ball.number;
        if (id == 0) {
            foul = true;
            return;
        }
        if (id == 8) {
            eightPotted = true;
            return;
        }
        int side = orientation;
        if (groups[side] == -1) {
            groups[side] = groupOf(id);
            groups[1 - side] = 1 - groups[side];
        }
        ScreenManager.addSlot(side, id);
        if (groupOf(id) != groups[side]) {
            // the opponent's ball: it moves to their list
            ScreenManager.removeSlot(id);
            ScreenManager.addSlot(1 - side, id);
        } else {
            potsThisShot++;
        }
    }

    /** The balls rest: the 8-ball ends the match, a pot of one's own keeps the turn. */
    private void endShot() {
        GameNode cue = balls[0];
        if (eightPotted) {
            boolean won = !foul && groups[orientation] != -1 && cleared(orientation);
            stage = (byte) (won == (orientation == 0) ? 2 : 3);
            endMatch();
            return;
        }
        if (cue.pocketed) {
            cue.pocketed = false;
            cue.posX = startupState[0] << 14;
            cue.posY = -(startupState[1] << 14);
        }
        if (foul || potsThisShot == 0) {
            orientation = 1 - orientation;
            ScreenManager.onKeyPressed(65);
        }
        phase = AIM;
        aimPending = true;
        showHud(true);
    }

    /** The result: kept in the level's stats and saved, then revealed line by line. */
    private void endMatch() {
        phase = OVER;
        matchActive = false;
        showHud(false);
        int reward = stage == 2 ? ScreenManager.rewardTable[2 * Math.min(levelIndex + 1, 5)] : 0;
        levelStats[levelIndex][3] += reward;
        if (stage == 2) {
            byte[] slot = new byte[5];
            slot[0] = 1;
            int money = levelStats[levelIndex][3];
            slot[1] = (byte) (money >> 24);
            slot[2] = (byte) (money >> 16);
            slot[3] = (byte) (money >> 8);
            slot[4] = (byte) money;
            setRecord(3 + levelIndex, slot);
            saveSlots[levelIndex] = slot;
        }
        String[] lines = {ScreenManager.getText(stage == 2 ? 470 : 471),
                new StringBuffer(ScreenManager.getText(472)).append(' ').append(ScreenManager.formatNumber(reward)).toString(),
                new StringBuffer(ScreenManager.getText(473)).append(' ')
                        .append(ScreenManager.formatNumber(levelStats[levelIndex][3])).toString()};
        openPanel(lines.length + 1, 474, true, true);
        ScreenManager.resetSequence();
        for (int i = 0; i < lines.length; i++) {
            menuItems[i] = createSprite(lines[i]);
            int y = panel.y + 24 + i * (LINE_HEIGHT + 1);
            menuItems[i].setup(39, panel.x + 16, y, -99, -99, 0, 6, 2, true);
            ScreenManager.appendSequence(y + LINE_HEIGHT + 4, i);
        }
        // each line shows one step after the panel reaches it, so a last step shows the last
        ScreenManager.appendSequence(panel.y + panel.animIndex, lines.length - 1);
        menuCount = lines.length;
        ScreenManager.beginSequence();
        setSoftKeys(-1, 440);
        pushScreen(RESULT);
    }

    /** Select takes the highlighted row; up and down move between the two. */
    private void updateChoice(boolean pressed) {
        ScreenManager.drawChoicePrompt();
        if (ScreenManager.isKeyHeld(keyStates[2] | keyStates[3])) {
            choice = 3 - choice;
            ScreenManager.settingsSprites[choice].frame = 2;
            ScreenManager.settingsSprites[3 - choice].frame = 0;
        } else if (ScreenManager.isKeyHeld(keyStates[7])) {
            goBack();
        } else if (ScreenManager.isKeyHeld(keyStates[6])) {
            if (choice == 1) {
                changeScreen(91);
            } else {
                changeScreen(CONFIRM);
            }
        }
    }
}
