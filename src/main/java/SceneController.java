/*
 * Drives the menus and scene changes of the game: it lays out and animates the scrolling main
 * menu, options, help, about and item-slot screens, and it runs the loading screen between scenes.
 * Every field is public or package-level static state that it shares with GameEngine, GloftMDPL
 * and Sprite. Nothing is kept in instances. A scene change runs in a fixed order: enterLevel
 * records the target scene and parameters and moves to state 84. Each later stepLoading call first
 * builds a queue from the menuLayouts table, then loads two entries per frame once
 * drawLoadingProgress has drawn its intro frames, and finally jumps to the recorded state. The
 * menu screens keep a similar order: an init or enter method creates labels and sprites, a
 * per-frame update method reads edge-triggered keys through isKeyPressed, and a clear or exit
 * method hides and releases them.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * All members are static, so state persists across screens in class fields; the constructor
 * creates nothing and holds no state of its own.
 */
final class SceneController
{

    public SceneController() {}

    /** 左右两侧的四个精灵 */
    public static Sprite menuSprites[] = null;
    /** 标题精灵 */
    public static Sprite titleSprite = null;
    /** 是否正在平移动画中 */
    public static boolean slideActive = false;
    /** 平移帧计数 */
    public static int slideFrame = 0;
    /** 平移方向 */
    public static boolean slideReversed = false;
    /** 平移动画数据表（左、右位置对） */
    public static final short slideTable[] =
        {
            230, 239, 230, 237, 220, 226, 190, 226, 160, 226, 130, 226, 100, 226, 80, 
            210, 64, 190, 50, 180, 40, 170, 30, 160, 20, 150, 10, 140, 0, 130, -10, 
            120, -10, 110, -10, 100, -10, 90, -10, 80, -10, 70, -10, 60, -10, 50, -10, 
            40, -10, 30, -10, 20, -10, 10
        };
    /** 上次滑动方向 */
    public static int lastSlideDirection = 0;
    /** 弹窗精灵 */
    public static Sprite dialogSprite = null;
    /** 选项卡槽ID数组 [2][17]，每组 16 个 + 1 个计数 */
    public static int slotIds[][] = (int[][])null;
    /** 标签精灵数组 */
    public static Sprite tabSprites[] = null;
    /** 16个选项精灵数组 */
    public static Sprite itemSprites[] = null;
    /** 主菜单背景精灵 */
    public static Sprite rootSprite = null;
    public static final int scoreThresholds[] =
        {
            0, 0, 3000, 10, 4500, 20, 6000, 30, 8000, 40, 
            12000, 50
        };
    /**
     * Cleared by initMenu and set when a menu action in the 3 to 7 or 13 group is chosen, just
     * before the jump to state 201.
     */
    public static boolean exitRequested = false;
    /** 上一页/下一页按钮精灵 */
    public static Sprite prevButton = null;
    /**
     * Created together with prevButton on the first layoutHelpButtons call and set back to null by
     * exitHelp, so the next help visit creates a new pair.
     */
    public static Sprite nextButton = null;
    /**
     * Added to string ID 507 in enterHelp to pick which help text is shown; 0 selects string 507.
     */
    public static int helpPage = 0;

    /**
     * Taken from column 10 of the chosen stageData row; enterStage replaces 0 with 1, so the value
     * is at least 1 whenever that method has set it.
     */
    public static int stepSize = 1;
    /**
     * Column 8 of the chosen stageData row; it picks the animation of menuSprites[0], palette slot
     * 0 and the border colour index passed to fillColorSet.
     */
    public static int originX = 0;
    /**
     * Column 7 of the chosen stageData row; it offsets menuSprites[1]'s animation by 6 and serves
     * as the shadow colour index in fillColorSet.
     */
    public static int originY = 0;
    /**
     * Holds the chosen stage index plus one, so 0 means no stage has been chosen; initMenu reloads
     * record selectedStage - 1 only when it is positive.
     */
    public static int selectedStage = 0;

    /** 秘籍代码（# 后输入的数字按十六进制拼接） */
    public static final int actionKeys[] =
        {
            43334, 43090, 41764
        };
    /**
     * Bit set that processInput toggles when an entered code matches one of the three actionKeys;
     * bits 0, 1 and 2 correspond to actionKeys[0], [1] and [2].
     */
    public static int keyFlags = 0;

    /**
     * Zero means no code entry is in progress, so digits are ignored until '#' seeds the value
     * with 10.
     */
    public static int pendingNumber = 0;

    /**
     * Copy of entry 5 of the loaded stageTable group; startLoading and enterLoadingScreen reset it
     * to 0, and drawLoadingText compares it with a group's entry to decide whether to draw the
     * waiting text.
     */
    public static int stageSlot = 0;
    /**
     * The five panel images are fetched by loadStageImages after their resources are committed;
     * they are cleared before a new group is loaded and when a load into scene 2 starts.
     */
    public static Image panelBackground = null;
    public static Image panelTop = null;
    public static Image panelMiddle = null;
    public static Image panelBottom = null;
    public static Image panelEdge = null;
    /**
     * Ten groups of seven resource IDs; a group starts at index group * 7. Entries 0 to 6 are
     * loaded together, entry 0 also backs stageHeader, entries 1 to 4 become the panel images and
     * entry 5 is copied to stageSlot.
     */
    public static int stageTable[] =
        {
            0xbc, 0xf3, 0xf2, 0xd4, 0xd9, 0x5f, 0x68, 0xbc, 0xf3, 0xf2, 
            0xd4, 0xd9, 0x5f, 0x68, 0xbd, 0xf4, 0xfb, 0xe1, 0xda, 0x60, 
            0x69, 0xbd, 0xf4, 0xfb, 0xe1, 0xda, 0x60, 0x69, 0xbe, 0xf5, 
            0xfc, 0xe2, 0xdb, 0x61, 0x6a, 0xbf, 0xf6, 0xfd, 0xe3, 0xdc, 
            0x62, 0x6b, 0xc0, 0xf7, 0xfe, 0xe4, 0xdd, 0x63, 0x6c, 0xc1, 
            0xf8, 0xff, 0xe5, 0xde, 0x64, 0x6d, 0xc2, 0xf9, 0x100, 0xe6, 
            0xdf, 0x65, 0x6e, 0xc3, 0xfa, 0x101, 0xe7, 0xe0, 0x66, 0x6f
        };
    /**
     * Group index last passed to loadStageImages; its seven stageTable entries are the ones
     * currently loaded.
     */
    public static int currentStageGroup = 0;
    /**
     * Built by loadStageImages from resource 156 and entry 0 of the current group.
     */
    public static Sprite stageHeader = null;
    public static final int spriteLayouts[][] =
        {
            {
                -1, -1, 0, 1, 0, 0, 0, 126, 0, 3, 
                1
            }, {
                -1, 9, 0, 1, 0, 0, 0, 126, 0, 3, 
                2
            }, {
                -1, 9, 0, 1, 0, 0, 0, 126, 0, 3, 
                3
            }, {
                -1, 9, 0, 1, 0, 0, 0, 126, 0, 3, 
                2
            }, {
                -1, -1, 0, 7, 1, 0, 1, 119, 0, 2, 
                -1, 3, -1, 4, -1, 6, -1, 9, -1, 10, 
                -1, 11, -1
            }, {
                -1, -1, 0, 1, 0, 0, 0, 126, 0, 3, 
                2
            }, {
                -1, -1, 3, 5, 1, 0, 0, 119, 0, 1, 
                -1, 2, -1, 3, -1, 4, -1, 5, -1
            }, {
                -1, -1, 0, 8, 0, 0, 0, 119, 0, 1, 
                -1, 2, -1, 3, -1, 4, -1, 5, -1, 6, 
                -1, 7, -1, 8, -1
            }, {
                -1, -1, 0, 1, 0, 0, 0, 119, 0, 2, 
                -1, 3, -1
            }, {
                -1, 17, 0, 1, 0, 0, 0, 123, 0, 4, 
                -1
            }, {
                64, -1, 0, 1, 0, 0, 0, 119, 0, 1, 
                -1, 6, -1
            }, {
                -1, -1, 0, 1, 0, 0, 0, 119, 0, 2, 
                0, 3, 1
            }, {
                -1, -1, 0, 1, 0, 0, 0, 119, 0, 2, 
                3, 3, 5
            }, {
                -1, -1, 0, 5, 0, 0, 0, 119, 0, 9, 
                -1, 10, -1, 11, -1, 12, -1, 13, -1
            }, {
                -1, -1, 0, 10, 0, 0, 0, 119, 0, 1, 
                -1, 2, -1, 3, -1, 4, -1, 5, -1, 6, 
                -1, 7, -1, 9, -1, 10, -1, 13, -1
            }, {
                8, -1, 0, 1, 0, 0, 0, 126, 0, 3, 
                0
            }, {
                -1, 9, 0, 1, 0, 0, 0, 126, 0, 3, 
                -1
            }, {
                -1, 9, 0, 1, 0, 0, 0, 126, 0, 3, 
                -1
            }, {
                -1, 7, 0, 1, 0, 0, 0, 124, 0, 1, 
                -1
            }, {
                -1, 9, 0, 1, 0, 0, 0, 126, 0, 3, 
                -1
            }, {
                -1, 9, 0, 1, 0, 0, 0, 126, 0, 3, 
                -1
            }, {
                -1, -1, 0, 1, 0, 0, 0, 122, 0, 8, 
                -1
            }, {
                -1, 9, 0, 1, 0, 0, 0, 126, 0, 3, 
                -1
            }, {
                8, -1, 0, 1, 0, 0, 0, 124, 0, 1, 
                1
            }, {
                -1, -1, 0, 1, 0, 0, 0, 119, 0, 1, 
                -1, 6, -1
            }, {
                4, -1, 0, 1, 0, 0, 0, 119, 0, 1, 
                0, 2, 5
            }, {
                -1, -1, 0, 1, 0, 0, 0, 119, 0, 3, 
                -1, 5, -1
            }, {
                -1, 49, 0, 1, 0, 0, 0, 125, 0, 4, 
                -1, 5, -1
            }, {
                -1, -1, 0, 1, 0, 0, 0, 119, 0, 3, 
                -1, 4, -1, 5, -1
            }, {
                -1, -1, 0, 1, 0, 0, 0, 119, 0, 1, 
                -1, 3, -1, 6, -1
            }, {
                4, -1, 0, 1, 0, 0, 0, 119, 0, 1, 
                3, 2, 5
            }, {
                4, -1, 0, 1, 0, 0, 0, 119, 0, 1, 
                0, 2, 5
            }
        };
    public static boolean paused = false;

    /**
     * Full panel height saved by clearScrollQueue; advanceScroll caps the growing panel at it and
     * sets it back to this height when the queue ends.
     */
    public static int scrollLimit = 0;
    /**
     * Number of queued steps already revealed by advanceScroll; reset to 0 by clearScrollQueue and
     * resetScroll.
     */
    public static int scrollIndex = 0;
    /**
     * Up to 16 queued steps, each a y coordinate in [0] and a GameEngine.menuLabels index in [1];
     * values are stored as shorts.
     */
    public static short scrollSteps[][] = new short[16][2];
    /**
     * Number of valid entries at the front of scrollSteps; queueScroll appends at this index.
     */
    public static int scrollCount = 0;
    /**
     * Six RGB values; fillColorSet writes borderColors[borderIndex] into palette entries 3, 7 and
     * 11.
     */
    public static final int borderColors[] =
        {
            8357151, 16737555, 15129227, 2845896, 16683603, 9149498
        };
    /**
     * Twelve RGB values; fillColorSet writes shadowColors[shadowIndex] into palette entries 9 and
     * 13.
     */
    public static final int shadowColors[] =
        {
            15832082, 1405830, 15022592, 16676056, 15129227, 2845896, 5636092, 9542590, 12558670, 16737555, 
            13324199, 16676056
        };
    /**
     * Scene ID of the last completed load, assigned at the end of stepLoading; the values 2 and 8
     * switch behaviour in enterOptions, handleOptionInput, resumeScene and startLoading.
     */
    public static int previousScene;
    /**
     * Target scene of the current or last load; buildLoadQueue ANDs it with the second column of
     * each menuLayouts entry, and enterLevel compares it to skip reloading the same scene.
     */
    public static int sceneId;
    /**
     * [0] is a bit mask tested against the third menuLayouts column, [1] a value matched exactly
     * against the fourth column; enterLevel fills both.
     */
    public static int sceneParams[] = new int[2];
    /** 资源表：每项为（资源ID、场景掩码、队伍掩码、参数） */
    public static final int menuLayouts[] =
        {
            162, 8, -1, -1, 267, 8, -1, -1, 153, 8, -1, -1, 67, 8, -1, -1, 153, 8, -1, -1, 200, 8, -1, -1,
            153, 8, -1, -1, 196, 8, -1, -1, 153, 8, -1, -1, 197, 8, -1, -1, 153, 8, -1, -1, 201, 8, -1, -1, 153, 8,
            -1, -1, 198, 8, -1, -1, 153, 8, -1, -1, 199, 8, -1, -1, 153, 8, -1, -1, 236, 8, -1, -1, 147, 8, -1, -1,
            234, 8, -1, -1, 147, 8, -1, -1, 233, 8, -1, -1, 147, 8, -1, -1, 235, 8, -1, -1, 147, 8, -1, -1, 232, 8,
            -1, -1, 147, 8, -1, -1, 265, 8, -1, -1, 147, 8, -1, -1, 264, 8, -1, -1, 147, 8, -1, -1, 266, 8, -1, -1,
            146, 15, -1, -1, 240, 15, -1, -1, 166, 8, -1, -1, 187, 8, -1, -1, 155, 8, -1, -1, 183, 8, -1, -1, 148,
            8, -1, -1, 66, 8, -1, -1, 164, 8, -1, -1, 204, 8, -1, -1, 135, 8, -1, -1, 203, 8, -1, -1, 140, 8, -1,
            -1, 134, 8, -1, -1, 139, 8, -1, -1, 138, 8, -1, -1, 133, 8, -1, -1, 163, 8, -1, -1, 186, 8, -1, -1, 136,
            8, -1, -1, 137, 8, -1, -1, 167, 10, -1, -1, 202, 10, -1, -1, 184, 10, -1, -1, 185, 10, -1, -1, 94, 2,
            -1, -1, 103, 2, -1, -1, 157, 10, 4097, 0, 171, 10, 4097, 0, 151, 10, 4098, 1, 170, 10, 4098, 1, 160, 10,
            4100, 2, 174, 10, 4100, 2, 158, 10, 4104, 3, 175, 10, 4104, 3, 150, 10, 4112, 4, 176, 10, 4112, 4, 152,
            10, 4128, 5, 177, 10, 4128, 5, 161, 10, 4160, 6, 178, 10, 4160, 6, 149, 10, 4224, 7, 179, 10, 4224, 7,
            154, 10, 4352, 8, 180, 10, 4352, 8, 159, 10, 4608, 9, 181, 10, 4608, 9, 143, 10, -1, -1, 172, 10, -1,
            -1, 156, 8, 3, -1, 243, 8, 3, -1, 242, 8, 3, -1, 212, 8, 3, -1, 217, 8, 3, -1, 189, 8, 12, -1, 244, 8,
            12, -1, 251, 8, 12, -1, 225, 8, 12, -1, 218, 8, 12, -1, 190, 8, 48, -1, 245, 8, 48, -1, 252, 8, 48, -1,
            226, 8, 48, -1, 219, 8, 48, -1, 191, 8, 192, -1, 246, 8, 192, -1, 253, 8, 192, -1, 227, 8, 192, -1, 220,
            8, 192, -1, 192, 8, 256, -1, 247, 8, 256, -1, 254, 8, 256, -1, 228, 8, 256, -1, 221, 8, 256, -1, 193, 8,
            512, -1, 248, 8, 512, -1, 255, 8, 512, -1, 229, 8, 512, -1, 222, 8, 512, -1, 194, 8, 1024, -1, 249, 8,
            1024, -1, 256, 8, 1024, -1, 230, 8, 1024, -1, 223, 8, 1024, -1, 195, 8, 2048, -1, 250, 8, 2048, -1, 257,
            8, 2048, -1, 231, 8, 2048, -1, 224, 8, 2048, -1, 214, 8, -1, -1, 65, 14, -1, -1, 69, 8, -1, -1, 167, 2,
            -1, -1, 211, 8, -1, -1, 216, 8, -1, -1, 213, 8, -1, -1, 210, 8, -1, -1, 207, 15, -1, -1, 206, 8, -1, -1,
            209, 8, -1, -1, 208, 8, -1, -1, 261, 8, -1, -1, 259, 8, -1, -1, 262, 8, -1, -1, 263, 8, -1, -1, 258, 8,
            -1, -1, 156, 8, -1, -1, 0, 15, -1, -1, 2, 15, -1, -1, 104, 10, 4099, -1, 105, 10, 4108, -1, 106, 10,
            4144, -1, 107, 10, 4288, -1, 108, 10, 4352, -1, 109, 10, 4608, -1, 110, 10, 5120, -1, 111, 10, 6144, -1,
            165, 6, -1, -1, 68, 6, -1, -1, 83, 16, -1, -1, 84, 16, -1, -1, 85, 16, -1, -1, 86, 16, -1, -1, 87, 16,
            -1, -1, 89, 16, -1, -1, 90, 16, -1, -1, 91, 16, -1, -1, 92, 16, -1, -1, 93, 16, -1, -1, 71, 2, -1, -1,
            72, 2, -1, -1, 73, 2, -1, -1, 74, 2, -1, -1, 75, 2, -1, -1, 76, 2, -1, -1, 77, 2, -1, -1, 78, 2, -1, -1,
            79, 2, -1, -1, 80, 2, -1, -1, 268435472, 10, -1, -1, 268435472, 2, -1, -1, 268435480, 8, -1, -1,
            268435491, 15, -1, -1, 268435497, 15, -1, -1, 268435543, 15, -1, -1, 268435544, 15, -1, -1, 268435554,
            10, 4097, 0, 268435555, 10, 4098, 1, 268435556, 10, 4100, 2, 268435557, 10, 4104, 3, 268435558, 10,
            4112, 4, 268435559, 10, 4128, 5, 268435560, 10, 4160, 6, 268435561, 10, 4224, 7, 268435562, 10, 4352, 8,
            268435563, 10, 4608, 9, 268435511, 8, -1, -1, 268435514, 15, -1, -1, 268435516, 15, -1, -1, 268435656,
            15, -1, -1, 268435519, 8, -1, -1, 268435541, 15, -1, -1, 268435542, 15, -1, -1, 268435457, 8, -1, -1,
            268435458, 8, -1, -1, 268435459, 8, -1, -1, 268435460, 8, -1, -1, 268435461, 8, -1, -1, 268435462, 8,
            -1, -1, 268435463, 8, -1, -1, 268435464, 8, -1, -1, 268435465, 8, -1, -1, 268435466, 8, -1, -1,
            268435467, 8, -1, -1, 268435468, 8, -1, -1, 268435469, 8, -1, -1, 268435470, 8, -1, -1, 268435471, 8,
            -1, -1, 268435483, 8, -1, -1, 268435499, 8, -1, -1, 268435515, 8, -1, -1, 268435520, 8, -1, -1,
            268435522, 8, -1, -1, 268435523, 8, -1, -1, 268435524, 8, -1, -1, 268435525, 8, -1, -1, 268435526, 8,
            -1, -1, 268435527, 8, -1, -1, 268435528, 8, -1, -1, 268435529, 8, -1, -1, 268435532, 8, -1, -1,
            268435533, 8, -1, -1, 268435517, 8, -1, -1, 268435539, 8, -1, -1, 268435547, 8, -1, -1, 536870912, 8,
            -1, -1, 536870914, 8, -1, -1
        };
    /**
     * State that stepLoading jumps to once the queue is done, or that enterLevel sets directly
     * when the scene is unchanged.
     */
    public static int sceneArg;

    /** 加载开始时前几帧绘制的进度线长度 */
    public static final int progressDelays[] =
        {
            10, 5, 5, 20, 40, 30, 20, 10, 0
        };
    /** 当前加载帧游标（0~{@link #progressDelays}.length） */
    public static int progressStep = 0;
    /** 加载资源队列（资源ID + 标志位打包） */
    public static int loadQueue[] = null;
    /** 加载队列长度 */
    public static int loadQueueLength = 0;
    /** 加载队列当前索引 */
    public static int loadIndex = 0;
    /**
     * Fetched lazily on the first drawLoadingProgress call from resource 260; progressRight comes
     * from resource 207 in the same step.
     */
    public static Image progressLeft;
    public static Image progressRight;

    /**
     * Set by stepLoading when the queue completes; drawLoadingProgress then draws the label
     * through GameEngine.drawString instead of the platform font.
     */
    static boolean loadFinished = false;

    /**
     * -1 means none; otherwise stepLoading passes this stage group to loadStageImages after a
     * scene-8 load and then resets it to -1.
     */
    public static int pendingSlot = -1;
    /**
     * Top state seen by the previous playSceneSound call; the state sounds play only when the top
     * state differs from it.
     */
    public static int lastSoundId;

    public static int reservedE = 0;
    public static int reservedF = 0;
    public static int reservedG = 0;
    /** 进入状态 89 时是否播放音乐 */
    public static boolean musicPending = true;

    /**
     * Null until loadStrings first succeeds; enterLevel calls loadLanguage when it is still null,
     * and getString needs it to be non-null.
     */
    public static String localizedStrings[];
    /** 当前语言索引 */
    public static int currentLanguage = 2;
    /** 选项索引到语言码转换表 */
    public static int languageCodes[] =
        {
            0, 1, 2, 3, 4, 5, 6
        };
    /** 所有支持的语言代码（字符串） */
    public static String languageNames[] =
        {
            "EN", "FR", "DE", "IT", "SP", "PT", "BR"
        };
    /**
     * Set when the Force-Language property matched a supported code; the options list then has its
     * language row removed, and option indices of 3 or more are shifted back by one.
     */
    public static boolean forcedLanguage = false;
    /**
     * When true, openSettingsMenu shows the language list with a back key, and confirming or
     * backing out of it moves to state 91.
     */
    public static boolean exitPending;

    /** 主菜单项（文字ID、菜单动作）对 */
    public static int menuItems[] =
        {
            205, 0, 521, 2, 208, 3, 209, 4, 210, 5, 
            211, 6, 212, 7, 214, 9, 213, 8, 215, 10, 
            216, 11, 217, 12, 218, 13
        };
    public static boolean menuLocked = false;

    /** 当前选中的主菜单项 */
    public static int menuSelected = 0;
    /**
     * Menu row the scroll is heading to; while it differs from menuSelected, updateMenu only steps
     * the scroll animation and ignores keys.
     */
    public static int menuTarget;
    /** 主菜单文字精灵 */
    public static Sprite menuButtons[] = null;
    /** 菜单项 214 旁的图标精灵 */
    public static Sprite menuCursor = null;
    /** 字符高度 */
    public static int fontHeight = 0;
    /**
     * Set when menu action 9 is activated; after that the cursor icon beside item 214 stays
     * hidden.
     */
    public static boolean cursorHidden;
    /**
     * Pixels the menu labels have moved in the current scroll; startMenuScroll resets it and
     * stepMenuScroll adds each step.
     */
    public static int menuScrollStep;
    /**
     * True when scrolling toward a larger row index; the labels then move up by scrollSpeed pixels
     * a frame.
     */
    public static boolean scrollForward;
    /**
     * Pixels per scroll frame, set to 4 by startMenuScroll.
     */
    public static int scrollSpeed;
    /**
     * Frame counter of the activation animation run by activateMenuItem; 0 and 1 have fixed
     * effects and later phases slide the chosen label right.
     */
    public static int menuPhase;
    /** 动画角度（0~256） */
    public static int animAngle = 0;
    /**
     * While true, updateMenu runs only activateMenuItem each frame; it is set on confirm and
     * cleared once the chosen label has slid far enough.
     */
    public static boolean transitioning;
    /**
     * Rows of six-int records; selectTrack picks a row, advanceTrack moves by one record and
     * getTrackValue reads a field of the current record.
     */
    public static final int animationTracks[][] =
        {
            {11135, 12123, 0, 0, 0, 11182}, {12905, -10186, 0, 0, 0, 3456}, {15979, 4006, 0, 0, 0, 6539},
            {196, 16450, 0, -147456, 0, 15372},
            {-15983, -3605, 0, 0, 0, 7738, 14505, -7863, 0, 0, 0, 4907, 14344, -8120, 0, 0, 0, 4907, -11760, 11451,
            0, 0, 0, 4404, -7267, -14686, 0, 0, 0, 3921, 11823, 11409, 0, 0, 0, 4404},
            {5233, 15583, 0, -147456, 0, 12760},
            {9448, 13448, 0, 0, 0, 11956, 5763, -15428, 0, 0, 0, 10438, 11695, -11535, 0, 0, 0, 7738, -16203, -3034,
            0, 0, 0, 11182, 9950, -13136, 0, 0, 0, 7127},
            {12517, -10738, 0, 0, 0, 3009, -3501, 16112, 0, 0, 0, 3921, -16204, -3016, 0, 0, 0, 3009, 12195, -10983,
            0, 0, 0, 3009, -14609, -7597, 0, 0, 0, 3921, 16421, 1371, 0, 0, 0, 6539, -15836, 4673, 0, 0, 0, 4404,
            -6365, 15217, 0, 0, 0, 3921}, {16384, 0, 0, 0, 147456, 16384}, {12662, 10430, 1, 0, 0, 16384},
            {16463, 809, 0, 0, 0, 16313}, {16490, -399, 0, 0, 0, 16384}, {-16496, 300, 0, 0, 0, 16384},
            {-11789, -11471, 0, 0, 0, 3456, 16469, -1073, 0, 0, 0, 3456, 16112, -3467, 0, 0, 0, 4404, -15108, 6341,
            0, 0, 0, 6539, -13894, -8685, 0, 0, 0, 3921},
            {15899, 4300, 0, 0, 0, 5430, -14158, 8248, 0, 0, 0, 7127, 14466, 7822, 0, 0, 0, 6539, 1925, 16333, 0, 0,
            0, 16384, -9824, 13261, 0, 0, 0, 4907, -9583, -13397, 0, 0, 0, 3921, -16431, -1186, 0, 0, 0, 4404,
            10471, -12602, 0, 0, 0, 4404, -12479, 10618, 0, 0, 0, 5430, 15392, -5947, 0, 0, 0, 7127},
            {-5627, 15511, 0, 0, 0, 12760}, {-12913, 10180, 0, 0, 0, 16384}, {-10367, 12749, 0, 0, 0, 16313},
            {-2546, 16232, 0, 0, 0, 6539}, {15859, 4193, 1, 0, 0, 16313}, {-9969, 13079, 0, 0, 0, 16384},
            {6299, 15207, 0, 0, 0, 15372}, {-14745, 7390, 0, 0, 0, 15402}, {-393, -16499, 1, 0, 0, 16384},
            {14743, -7299, 0, -100779, 107802, 13597}, {-4232, -15830, 0, 114688, -65536, 16313},
            {-8366, 14233, 0, 0, 147456, 16384}, {16315, -2310, 0, 147456, 0, 16384},
            {16463, 909, 0, 0, 147456, 16384}, {-13159, 9874, 0, -131072, 0, 15372},
            {-4232, -15830, 0, -47081, 123430, 16384}, {-4232, -15830, 0, 98304, 81920, 16384}
        };
    /**
     * Index of the first int of the current six-int record in currentTrack; it advances in steps
     * of 6.
     */
    public static int animOffset = 0;
    public static boolean animFlag = false;
    /**
     * Reset to 0 by each enterLevel call.
     */
    public static int transitionFrame = 0;
    /** 当前动画轨迹数据 */
    public static int currentTrack[] = null;
    /** 窄条填充用的像素缓冲 */
    public static int stripeColorsSmall[] = null;
    /** 窄条缓冲当前的 ARGB 颜色 */
    public static int stripeColorSmall = 0;
    /** 宽条填充用的像素缓冲 */
    public static int stripeColors[] = null;
    /** 宽条缓冲当前的 ARGB 颜色 */
    public static int stripeColor = 0;
    /** 滑动过场阶段 */
    public static int slideStage = 0;
    /** 滑动速度 */
    public static int slideSpeed = 0;
    /** 当前滑动位置（0~176 像素） */
    public static int slidePosition = 0;

    /** 帮助界面返回时进入的状态 */
    public static int menuAction = 0;
    /** 帮助正文精灵 */
    public static Sprite helpText = null;
    /** 帮助标题精灵 */
    public static Sprite helpTitle = null;
    /** 帮助正文各行 */
    public static String helpLines[] = null;
    /**
     * Index of the first help line shown; handleHelpInput keeps it at 0 or more, and lowers no
     * further, and only raises it while helpOffset + 10 is below the line count.
     */
    public static int helpOffset = 0;
    /** 选项信息 */
    public static int optionValues[][] =
        {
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
    /** 选项信息 */
    public static int optionCount = 5;
    /** 选项信息 */
    public static int visibleOptions = 0;
    /** 选项信息 */
    public static Sprite optionSprites[] = null;
    /** 选项信息 */
    public static Sprite optionMarkers[] = null;
    /** 选项信息 */
    public static int selectedOption = 0;
    /**
     * Seeds optionValues[2][1] in enterOptions; true shows the second choice text of that row.
     */
    public static boolean hasExtra = false;
    /** 关于界面文字行 */
    public static String aboutLines[] = null;
    /** 关于界面滚动位置 */
    public static int aboutScroll = 0;
    /** 左侧色带宽度 */
    public static int leftBandWidth = 0;
    /** 右侧色带宽度 */
    public static int rightBandWidth = 0;
    /** 色带边线颜色 */
    public static final int bandColors[] =
        {
            1835050, 11804045, 7411563, 4852583
        };
    /** 标题文字ID */
    public static int titleIndex = 0;
    /**
     * Set to 1 by setBands and setMenuItems and to 2 by enterLoadingScreen and restartLevel.
     */
    public static int needsRedraw = 0;

    /**
     * Set from fullVersionKey just before it is passed to MIDlet.platformRequest by the menu's
     * action 0.
     */
    public static String platformUrl = null;
    public static String fullVersionKey = "MIDLET-FULLVERSION-URL";
    /**
     * Copied into scoreCap when menu action 2 starts a game.
     */
    public static int fullVersionSize = 90000;
    public static int scoreCap = 90000;
    public static Sprite spareSprite = null;

    /**
     * Three labels built by createLevelButtons; they are reused across calls until
     * destroyLevelButtons sets the array to null.
     */
    public static Sprite levelSprites[] = null;

    /**
     * Two labels built by createGameButtons; they are reused until destroyGameButtons sets the
     * array to null.
     */
    public static Sprite extraSprites[] = null;
    /**
     * Passed to GameEngine.setMode when detectForcedLanguage accepts a forced language.
     */
    public static int defaultLanguage = 2;

    public static int lastMode = 3;

    public static String saveFileName = "MDPL15Demo.sav";

    /** 锁形图标精灵 */
    public static Sprite lockSprites[];
    /**
     * Number of lock icons; it matches the six menu label slots, because addLockSprite uses the
     * label slot (0 to 5) as the lock index.
     */
    public static int lockSpriteCount = 6;
    /**
     * Set by handleOptionInput when it leaves the options through state 201 for rows 1, 2 or 4
     * (row 4 only outside a match).
     */
    public static boolean leavingSetup = false;

    /** 初始化主菜单精灵 */
    public static void initMenuSprites()
    {
        // The null check keeps sprite creation to the first call; titleSprite is made inside it,
        // so later methods can rely on titleSprite whenever menuSprites exists.
        if(menuSprites == null)
        {
            if(titleSprite == null)
            {
                titleSprite = new Sprite();
                titleSprite.init(1026, 0, 0, -99, -99, -99, 1, 1, false);
                titleSprite.persistent = true;
            }
            menuSprites = new Sprite[4];
            int i = 0;
            while(i < 4)
            {
                // Sprites 0 and 1 use image 0 for the left side; sprites 2 and 3 use image 1 and
                // are mirrored below to face the other way.
                int img = i <= 1 ? 0 : 1;
                menuSprites[i] = new Sprite(143, 172, -1, 0, false, img);
                menuSprites[i].persistent = true;
                menuSprites[i].setFlags(2, 1);
                if(i > 1)
                    menuSprites[i].setFlip(true, 1);
                i++;
            }
        }
        // Sprite 1 is offset by 6, so the pair draws two layers of the same left-side figure;
        // palette slot 0 gets the origin pair.
        menuSprites[0].setAnimation(0 + originX);
        menuSprites[1].setAnimation(6 + originY);
        Sprite.selectPalette(originX, originY, 0);
        // Right-side figure: team >> 1 picks sprite 2's animation and 6 + team picks sprite 3's,
        // matching the palette call into slot 1.
        int team = GameEngine.teamIndices[1];
        menuSprites[2].setAnimation(team >> 1);
        menuSprites[3].setAnimation(6 + team);
        Sprite.selectPalette(team >> 1, team, 1);
    }

    /**
     * Shows the title and all four side sprites; it needs initMenuSprites to have run, since
     * titleSprite and menuSprites are dereferenced without checks.
     */
    public static void updateMenuSprites()
    {
        titleSprite.show();
        for(int i = 0; i < 4; i++)
            menuSprites[i].show();

    }

    /** 开始/继续平移动画 */
    private static void startSlide(boolean flag)
    {
        slideActive = true;
        slideFrame = 0;
        slideReversed = flag;
    }

    /**
     * Tells the caller whether it may move on. It returns true in game types 4 and 5 (and also
     * stops any slide), when no slide runs, or once slideFrame has passed 6, which is after seven
     * slide frames have been drawn.
     */
    public static boolean canAdvanceSlide()
    {
        if(GameEngine.gameType == 5 || GameEngine.gameType == 4)
        {
            slideActive = false;
            return true;
        }
        if(!slideActive || slideFrame > 6)
            return true;
        else
            return false;
    }

    /** 更新每帧平移动画 */
    public static void updateSlide()
    {
        // Before initMenuSprites has run there is nothing to place.
        if(menuSprites == null)
            return;
        // Game types 4 and 5 skip the animation and use the fixed one-sided layout from
        // resetSprites.
        if(GameEngine.gameType == 5 || GameEngine.gameType == 4)
        {
            resetSprites();
            return;
        }
        int xLeft = 0;
        int xRight = 0;
        if(slideActive)
        {
            xLeft = slideTable[slideFrame * 2];
            xRight = slideTable[slideFrame * 2 + 1];
            if(!slideReversed)
            {
                xLeft = 176 - slideTable[slideFrame * 2 + 1];
                xRight = 176 - slideTable[slideFrame * 2];
            }
            slideFrame++;
            // The 54-entry table gives 27 frames; after the last pair the slide stops and the rest
            // positions apply on later calls.
            if(slideFrame >= slideTable.length / 2)
                slideActive = false;
        } else
        {
            xLeft = 166;
            xRight = 10;
        }
        // Both positions are shifted 77 pixels outward from their table values; the rest values
        // 166 and 10 become 89 and 87.
        xLeft -= 77;
        xRight += 77;
        menuSprites[0].setPosition(xLeft, 7);
        menuSprites[1].setPosition(xLeft, 7);
        menuSprites[2].setPosition(xRight, 7);
        menuSprites[3].setPosition(xRight, 7);
        updateMenuSprites();
        // Once idle, only the active side stays visible: side 1 hides the left pair and side 0
        // hides the right pair. The side is recorded so that handleSoftKey does not restart a
        // slide for it.
        if(!slideActive)
        {
            if(GameEngine.activeSide == 1)
            {
                menuSprites[0].hide();
                menuSprites[1].hide();
            }
            if(GameEngine.activeSide == 0)
            {
                menuSprites[2].hide();
                menuSprites[3].hide();
            }
            lastSlideDirection = GameEngine.activeSide;
        }
    }

    /** 隐藏全部菜单精灵 */
    public static void hideAllSprites()
    {
        if(null == menuSprites)
            return;
        for(int i = 0; i < 4; i++)
            if(menuSprites[i] != null)
                menuSprites[i].hide();

        titleSprite.hide();
    }

    /** 重置四个精灵到原始位置 */
    private static void resetSprites()
    {
        updateMenuSprites();
        menuSprites[0].setPosition(89, 7);
        menuSprites[1].setPosition(89, 7);
        menuSprites[0].show();
        menuSprites[1].show();
        menuSprites[2].hide();
        menuSprites[3].hide();
        lastSlideDirection = 0;
        lastSlideDirection = 0;
    }

    /** 在状态 65 下一方切换时开始平移 */
    public static void handleSoftKey(int i)
    {
        if(i == 65 && lastSlideDirection != GameEngine.activeSide)
        {
            startSlide(GameEngine.activeSide == 1);
            lastSlideDirection = GameEngine.activeSide;
        }
    }

    /** 显示弹窗 */
    public static void showDialogSprite()
    {
        if(dialogSprite == null)
        {
            GameEngine.loadResource(141);
            GameEngine.loadResource(169);
            GameEngine.commitResources(-1);
            dialogSprite = new Sprite(141, 169);
            dialogSprite.setPosition(88, 128);
        }
        dialogSprite.show();
    }

    /** 处理弹窗按键 */
    public static void handleDialogKey(int i)
    {
        if(i == 74)
            showDialogSprite();
        else
            hideDialog();
    }

    /** 隐藏弹窗 */
    public static void hideDialog()
    {
        if(dialogSprite == null)
            return;
        dialogSprite.hide();
        dialogSprite = null;
        GameEngine.unloadResource(141);
        GameEngine.unloadResource(169);
        GameEngine.commitResources(-1);
        System.gc();
    }

    /**
     * Rebuilds the two slot groups and the 16 item sprites from spriteTable rows of nine entries:
     * column 0 and column 4 feed the Sprite constructor. Element 16 of each slotIds row is that
     * group's count. With itemVariant 1, items 1 to 7 share row 1, item 8 keeps row 8 and items 0
     * and 9 to 15 use row 3; item 9 therefore reads row 27 instead of 81.
     */
    public static void initItemSlots()
    {
        slotIds = (int[][])null;
        itemSprites = null;
        slotIds = new int[2][17];
        itemSprites = new Sprite[16];
        for(int i = 0; i < 16; i++)
        {
            int slot = i;
            if(GameEngine.itemVariant == 1)
            {
                if(slot >= 1 && slot <= 7)
                    slot = 1;
                else
                if(slot != 8)
                    slot = 3;
            }
            int row = 9 * slot;
            int i1 = GameEngine.tableEntry(GameEngine.spriteTable, row + 4);
            int i2 = GameEngine.tableEntry(GameEngine.spriteTable, row + 0);
            itemSprites[i] = new Sprite(i2, i1, -1, 0, false, 0);
            itemSprites[i].persistent = false;
            itemSprites[i].layer = 2;
            itemSprites[i].anchor = 6;
            // Initial grid placement with eight 19-pixel cells per row; layoutSlots later moves
            // only the sprites placed in a group.
            itemSprites[i].setPosition(22 + (i % 8) * 19, (i / 8) * 19);
            itemSprites[i].setAnimation(4);
        }

    }

    /** 释放选项精灵 */
    public static void clearItemSprites()
    {
        if(null == itemSprites)
            return;
        for(int i = 0; i < 16; i++)
            itemSprites[i] = null;

    }

    /**
     * Removes the first occurrence of slotId, searching group 0 before group 1, shifts the later
     * entries left and lowers that group's count. Group [4, 7, 9] with count 3 becomes [4, 9] with
     * count 2. Id 0 is ignored, and the search stops after one removal, so a copy in the other
     * group stays.
     */
    public static void removeSlot(int slotId)
    {
        if(slotId == 0)
            return;
        boolean flag = false;
        for(int group = 0; group < 2; group++)
        {
            for(int pos = 0; pos < slotIds[group][16]; pos++)
                if(slotIds[group][pos] == slotId)
                {
                    flag = true;
                    for(int j = pos + 1; j < slotIds[group][16]; j++)
                        slotIds[group][j - 1] = slotIds[group][j];

                    slotIds[group][16]--;
                    break;
                }

            if(flag)
                break;
        }

    }

    /** 添加槽位到指定组 */
    public static void addSlot(int i, int idx)
    {
        if(idx == 0)
            return;
        if(i == 1 && (GameEngine.gameType == 4 || GameEngine.gameType == 5))
            return;
        slotIds[i][slotIds[i][16]++] = idx;
    }

    /** 获取 GameEngine 单例 */
    public static GameEngine getCanvas()
    {
        return GloftMDPL.engine;
    }

    /**
     * Places the item sprites listed in each group in rows of eight 19-pixel cells, group 0 from y
     * 85 and group 1 from y 154, then shows the five labels. The tenth entry of group 0 (i = 9)
     * lands at (41, 104). Game types 4 and 5 hide the second group's labels 1 and 3, matching
     * drawSlotGrids, which draws only one grid for them.
     */
    private static void layoutSlots()
    {
        for(int i = 0; i < slotIds[0][16]; i++)
        {
            int idx = slotIds[0][i];
            itemSprites[idx].setPosition(22 + (i % 8) * 19, 85 + (i / 8) * 19);
            itemSprites[idx].show();
        }

        for(int i = 0; i < slotIds[1][16]; i++)
        {
            int idx = slotIds[1][i];
            itemSprites[idx].setPosition(22 + (i % 8) * 19, 154 + (i / 8) * 19);
            itemSprites[idx].show();
        }

        for(int i = 0; i < 5; i++)
            tabSprites[i].show();

        if(GameEngine.gameType == 4 || GameEngine.gameType == 5)
        {
            tabSprites[1].hide();
            tabSprites[3].hide();
        }
    }

    /**
     * Builds the five labels of the slot screen. Game type 2 uses strings 468 and 469 instead of
     * 180 and 181 for the two group headings. Labels 2 and 3 show the first team's name and player
     * 1's name, and label 4 is a centred heading at (88, 41).
     */
    private static void createButtons()
    {
        tabSprites = new Sprite[5];
        for(int i = 0; i < 5; i++)
        {
            tabSprites[i] = GameEngine.createLabel(((String) (null)));
            tabSprites[i].init(39, 0, 0, -99, -99, 0, 6, 2, false);
        }

        String addresses = getString(GameEngine.gameType != 2 ? 180 : 468);
        GameEngine.setLabelText(tabSprites[0], addresses);
        tabSprites[0].setPosition(12, 65);
        addresses = getString(GameEngine.gameType != 2 ? 181 : 469);
        GameEngine.setLabelText(tabSprites[1], addresses);
        tabSprites[1].setPosition(12, 135);
        addresses = GameEngine.teamNames[GameEngine.teamLabels[0].value];
        GameEngine.setLabelText(tabSprites[2], addresses);
        tabSprites[2].setPosition(132, 65);
        addresses = GameEngine.playerNames[1];
        GameEngine.setLabelText(tabSprites[3], addresses);
        tabSprites[3].setPosition(132, 135);
        GameEngine.setLabelText(tabSprites[4], getString(240));
        tabSprites[4].align = 1;
        tabSprites[4].setPosition(88, 41);
    }

    /**
     * Opens the slot screen: a background sprite, the panel, soft keys, the labels and the grid
     * contents. initItemSlots must have run first, because layoutSlots reads itemSprites and
     * slotIds.
     */
    public static void enterMainMenu()
    {
        rootSprite = new Sprite();
        rootSprite.init(1024, 0, 0, -99, -99, -99, 6, 2, false);
        rootSprite.show();
        GameEngine.setupPanel(10, 238, false, true);
        GameEngine.panelBox.persistent = false;
        GameEngine.setSoftKeys(439, -1);
        createButtons();
        layoutSlots();
        getCanvas().requestRepaint(true);
    }

    /**
     * Undoes enterMainMenu: it makes the panel persistent again, hides the background and all 16
     * item sprites, and hides and releases each label.
     */
    public static void exitMainMenu()
    {
        GameEngine.panelBox.persistent = true;
        rootSprite.hide();
        GameEngine.closePanel();
        for(int i = 0; i < 16; i++)
            itemSprites[i].hide();

        for(int i = 0; i < 5; i++)
        {
            tabSprites[i].hide();
            GameEngine.releaseLabel(tabSprites[i]);
        }

        getCanvas().requestRepaint(true);
    }

    /**
     * Draws a k-by-l outline whose corner pixels are left out, giving the frame slightly rounded
     * corners.
     */
    private static void drawRectOutline(int i, int j, int k, int l, Graphics g)
    {
        g.drawLine(i + 1, j, i + k - 1, j);
        g.drawLine(i, j + 1, i, j + l - 1);
        g.drawLine(i + k, j + 1, i + k, j + l - 1);
        g.drawLine(i + 1, j + l, i + k - 1, j + l);
    }

    /**
     * Draws an 8-by-2 grid of 19-pixel cells from (i, j): nine vertical and three horizontal
     * lines. It then draws a white outline 2 pixels outside the grid, so the frame is 156 by 42
     * pixels.
     */
    private static void drawGrid(int i, int j, Graphics g)
    {
        g.setClip(0, 0, 176, 220);
        g.setColor(5786034);
        for(int k = 0; k < 9; k++)
        {
            int l = i + k * 19;
            g.drawLine(l, j, l, j + 38);
        }

        for(int k = 0; k < 3; k++)
        {
            int l = j + k * 19;
            g.drawLine(i, l, i + 19 * 8, l);
        }

        g.setColor(16777215);
        drawRectOutline(i - 2, j - 2, 19 * 8 + 4, 19 * 2 + 4, g);
    }

    /**
     * The second grid at y 145 appears only outside game types 4 and 5, matching the single group
     * that layoutSlots fills for those types.
     */
    public static void drawSlotGrids(Graphics g)
    {
        drawGrid(12, 75, g);
        if(GameEngine.gameType != 4 && GameEngine.gameType != 5)
            drawGrid(12, 145, g);
    }

    /**
     * Edge-triggered key test: it is true only for bits in keyMask that are down now and were not
     * down on the previous frame. With keyState 0110, lastKeyState 0100 and mask 0010, it returns
     * true, while mask 0100 returns false because that key was already held.
     */
    public static boolean isKeyPressed(int keyMask)
    {
        if((GameEngine.keyState & ~GameEngine.lastKeyState & keyMask) != 0)
            return true;
        else
            return false;
    }

    /**
     * Pops the current state when the key in keyMasks[7] is newly pressed.
     */
    public static void confirmSelection()
    {
        if(isKeyPressed(GameEngine.keyMasks[7]))
        {
            getCanvas().popState();
            return;
        }
    }

    /**
     * Black 13-pixel strip across the top with white lines at y 0 and y 13.
     */
    public static void drawTopBar(Graphics g)
    {
        g.setClip(0, 0, 176, 220);
        g.setColor(0);
        g.fillRect(0, 0, 176, 13);
        g.setColor(0xffffff);
        g.drawLine(0, 0, 176, 0);
        g.drawLine(0, 13, 176, 13);
    }

    /**
     * Translucent frame from y 178 to 200; drawFrame leaves the clip set to that rectangle.
     */
    public static void drawBottomBar(Graphics g)
    {
        drawFrame(g, 0, 178, 176, 23);
    }

    /**
     * Applies stage row stageIndex: origin values, step size (at least 1) and palette slot 0
     * colours. It stores the choice as stageIndex + 1 so 0 can mean none, then saves.
     */
    public static void enterStage(int stageIndex)
    {
        originX = GameEngine.stageData[stageIndex][8];
        originY = GameEngine.stageData[stageIndex][7];
        stepSize = GameEngine.stageData[stageIndex][10];
        if(stepSize == 0)
            stepSize = 1;
        fillColorSet(originX, originY, 0);
        selectedStage = stageIndex + 1;
        GameEngine.currentStage = stageIndex;
        GameEngine.saveData();
    }

    /** 按 # 开始输入秘籍，之后的数字键按十六进制逐位拼接 */
    public static void appendDigit(int keyCode)
    {
        if(keyCode == 35)
        {
            pendingNumber = 10;
            return;
        }
        if(keyCode >= 48 && keyCode <= 57 && pendingNumber != 0)
            pendingNumber = (pendingNumber << 4) + (keyCode - 48);
    }

    /**
     * True when bit index of keyFlags is set.
     */
    public static boolean isFlagSet(int index)
    {
        if((keyFlags & 1 << index) != 0)
            return true;
        else
            return false;
    }

    /**
     * Flips bit index of keyFlags, clearing it when set and setting it when clear.
     */
    private static void toggleFlag(int index)
    {
        boolean flag = false;
        if((keyFlags & 1 << index) != 0)
            flag = true;
        else
            flag = false;
        if(flag)
            keyFlags &= ~(1 << index);
        else
            keyFlags |= 1 << index;
    }

    /**
     * Compares the digits entered so far against each of the three actionKeys; a match toggles the
     * matching flag bit and clears the entry so it is not matched again. It then applies the
     * effects of the bits that are set, and it does this on every call while they stay set.
     */
    public static void processInput()
    {
        if(pendingNumber == actionKeys[0])
        {
            toggleFlag(0);
            pendingNumber = 0;
        }
        if(pendingNumber == actionKeys[1])
        {
            toggleFlag(1);
            pendingNumber = 0;
        }
        if(pendingNumber == actionKeys[2])
        {
            toggleFlag(2);
            pendingNumber = 0;
        }
        // Bit 0 forces the match result for the active side, but only while no animation track is
        // selected.
        if(isFlagSet(0))
            if(currentTrack == null)
                GameEngine.forcedResult = (byte)(GameEngine.activeSide != 0 ? 3 : 2);
        // Bit 1 sets every bit of unlockedItems, the low ten bits of unlockedStages, and column 3
        // of the current stage row, and it repeats this on each call.
        if(isFlagSet(1))
        {
            GameEngine.unlockedItems = -1;
            GameEngine.unlockedStages = 1023;
            GameEngine.stageData[GameEngine.currentStage][3] = 0xf423f;
        }
    }

    /**
     * Hides and drops the team sprite of group groupIndex and unloads its two resources, read from
     * spriteTable row (groupIndex + 98) * 9, columns 4 and 0; group 2 reads row 900. The unloads
     * are committed at once.
     */
    public static void releaseSlot(int groupIndex)
    {
        if(GameEngine.teamSprites[groupIndex] != null)
            GameEngine.teamSprites[groupIndex].hide();
        int h = (groupIndex + 98) * 9;
        int h2 = GameEngine.tableEntry(GameEngine.spriteTable, h + 4);
        int h1 = GameEngine.tableEntry(GameEngine.spriteTable, h + 0);
        GameEngine.unloadResource(h2);
        GameEngine.unloadResource(h1);
        GameEngine.commitResources(-1);
        GameEngine.teamSprites[groupIndex] = null;
    }

    /**
     * Swaps in the seven stageTable resources of stageIndex together with the second team. When
     * images are already held, it first unloads every group's resources and releases team slots
     * not in use. It commits before calling getImage, because the images come from the committed
     * resources. For stageIndex 3, entries 21 to 27 are loaded and entry 26 becomes stageSlot.
     */
    private static void loadStageImages(int stageIndex)
    {
        System.gc();
        Thread.yield();
        int secondTeam = GameEngine.teamIndices[1];
        int firstTeam = GameEngine.teamIndices[0];
        if(panelBackground != null)
        {
            panelBackground = null;
            panelTop = null;
            panelMiddle = null;
            panelBottom = null;
            panelEdge = null;
            for(int i = 0; i < 10; i++)
            {
                GameEngine.unloadResource(stageTable[i * 7]);
                GameEngine.unloadResource(stageTable[i * 7 + 1]);
                GameEngine.unloadResource(stageTable[i * 7 + 2]);
                GameEngine.unloadResource(stageTable[i * 7 + 3]);
                GameEngine.unloadResource(stageTable[i * 7 + 4]);
                GameEngine.unloadResource(stageTable[i * 7 + 5]);
                GameEngine.unloadResource(stageTable[i * 7 + 6]);
            }

            // Keeps the slots of both active teams, and slot 5 during a special match; every other
            // team slot is released.
            for(int i = 0; i < 10; i++)
                if(firstTeam != i && (i != 5 || !GameEngine.specialMatch) && secondTeam != i)
                    releaseSlot(i);

            GameEngine.commitResources(-1);
        }
        currentStageGroup = stageIndex;
        GameEngine.loadResource(stageTable[currentStageGroup * 7]);
        GameEngine.loadResource(stageTable[currentStageGroup * 7 + 1]);
        GameEngine.loadResource(stageTable[currentStageGroup * 7 + 2]);
        GameEngine.loadResource(stageTable[currentStageGroup * 7 + 3]);
        GameEngine.loadResource(stageTable[currentStageGroup * 7 + 4]);
        GameEngine.loadResource(stageTable[currentStageGroup * 7 + 5]);
        GameEngine.loadResource(stageTable[currentStageGroup * 7 + 6]);
        // The second team is loaded in the same batch, so one commit covers the stage images and
        // the team.
        GameEngine.loadTeam(secondTeam);
        GameEngine.commitResources(-1);
        stageHeader = new Sprite(156, stageTable[currentStageGroup * 7], -1, 0, false, 0);
        panelBackground = GameEngine.getImage(214);
        panelTop = GameEngine.getImage(stageTable[currentStageGroup * 7 + 1]);
        panelMiddle = GameEngine.getImage(stageTable[currentStageGroup * 7 + 2]);
        panelBottom = GameEngine.getImage(stageTable[currentStageGroup * 7 + 3]);
        panelEdge = GameEngine.getImage(stageTable[currentStageGroup * 7 + 4]);
        stageSlot = stageTable[currentStageGroup * 7 + 5];
    }

    /**
     * Prepares the reveal run by advanceScroll: it hides the queued labels, the panel and the
     * selection bar (moved off to x 1024), and it saves the panel's full height in scrollLimit
     * before the panel shrinks.
     */
    public static void clearScrollQueue()
    {
        for(int i = 0; i < scrollCount; i++)
            GameEngine.menuLabels[scrollSteps[i][1]].hide();

        GameEngine.panelBox.hide();
        GameEngine.selectionBar.hide();
        GameEngine.selectionBar.x = 1024;
        scrollIndex = 0;
        scrollLimit = GameEngine.panelBox.value;
    }

    /**
     * Each call with flag true reveals one more queued step. The panel grows to the step's y minus
     * the panel top, capped at scrollLimit. With steps at y 60 and 76, a panel top of 40 and a
     * limit of 50, the heights are 20 and then 36. When the last step is reached, the bar returns
     * at x 0, the panel gets its full height and state 83 is popped.
     */
    public static void advanceScroll(boolean flag)
    {
        if(flag)
        {
            GameEngine.panelBox.value = scrollSteps[scrollIndex][0] - GameEngine.panelBox.y;
            if(GameEngine.panelBox.value > scrollLimit)
                GameEngine.panelBox.value = scrollLimit;
            GameEngine.panelBox.show();
            GameEngine.panelBox.dirty = true;
            // Labels of the steps before the current one are shown again and marked dirty so they
            // are redrawn over the growing panel.
            for(int i = 0; i < scrollIndex; i++)
            {
                Sprite sprite;
                (sprite = GameEngine.menuLabels[scrollSteps[i][1]]).show();
                sprite.dirty = true;
            }

            scrollIndex++;
            // The top of the state stack is temporarily replaced by the state below it so
            // updateState runs that screen for this frame; 83 is then put back so the stack is
            // unchanged afterwards.
            getCanvas().stateStack[getCanvas().stateTop] = getCanvas().stateStack[getCanvas().stateTop - 1];
            getCanvas().updateState();
            getCanvas().stateStack[getCanvas().stateTop] = 83;
            if(scrollIndex >= scrollCount)
            {
                GameEngine.selectionBar.x = 0;
                GameEngine.selectionBar.show();
                GameEngine.selectionBar.dirty = true;
                GameEngine.panelBox.value = scrollLimit;
                getCanvas().popState();
            }
        }
    }

    /**
     * Empties the step queue before new queueScroll calls.
     */
    public static void resetScroll()
    {
        scrollCount = 0;
        scrollIndex = 0;
    }

    /**
     * Appends one (y, label index) step; both values are narrowed to short, and scrollSteps holds
     * at most 16 steps.
     */
    public static void queueScroll(int i, int j)
    {
        scrollSteps[scrollCount][0] = (short)i;
        scrollSteps[scrollCount++][1] = (short)j;
    }

    /**
     * Overwrites step i in place without changing scrollCount.
     */
    public static void setScrollEntry(int i, int j, int k)
    {
        scrollSteps[i][0] = (short)j;
        scrollSteps[i][1] = (short)k;
    }

    /**
     * Fills palette slot idx, in both the primary and secondary tables, with the same 16-int
     * record, allocating the arrays on first use. Entries 3, 7 and 11 get the border colour,
     * entries 9 and 13 the shadow colour, and the rest get fixed values. borderIndex 1 with
     * shadowIndex 0 puts 16737555 at 3, 7 and 11 and 15832082 at 9 and 13.
     */
    public static void fillColorSet(int borderIndex, int shadowIndex, int idx)
    {
        int i = idx;
        if(Sprite.primaryPalettes[i] == null)
            Sprite.primaryPalettes[i] = new int[16];
        if(Sprite.secondaryPalettes[i] == null)
            Sprite.secondaryPalettes[i] = new int[16];
        Sprite.primaryPalettes[i][0] = 1;
        Sprite.secondaryPalettes[i][0] = 1;
        Sprite.primaryPalettes[i][1] = 0;
        Sprite.secondaryPalettes[i][1] = 0;
        Sprite.primaryPalettes[i][2] = 2;
        Sprite.secondaryPalettes[i][2] = 2;
        Sprite.primaryPalettes[i][3] = borderColors[borderIndex];
        Sprite.secondaryPalettes[i][3] = borderColors[borderIndex];
        Sprite.primaryPalettes[i][4] = 40;
        Sprite.secondaryPalettes[i][4] = 40;
        Sprite.primaryPalettes[i][5] = 0xffffff;
        Sprite.secondaryPalettes[i][5] = 0xffffff;
        Sprite.primaryPalettes[i][6] = 2;
        Sprite.secondaryPalettes[i][6] = 2;
        Sprite.primaryPalettes[i][7] = borderColors[borderIndex];
        Sprite.secondaryPalettes[i][7] = borderColors[borderIndex];
        Sprite.primaryPalettes[i][8] = 40;
        Sprite.secondaryPalettes[i][8] = 40;
        Sprite.primaryPalettes[i][9] = shadowColors[shadowIndex];
        Sprite.secondaryPalettes[i][9] = shadowColors[shadowIndex];
        Sprite.primaryPalettes[i][10] = 30;
        Sprite.secondaryPalettes[i][10] = 30;
        Sprite.primaryPalettes[i][11] = borderColors[borderIndex];
        Sprite.secondaryPalettes[i][11] = borderColors[borderIndex];
        Sprite.primaryPalettes[i][12] = 2;
        Sprite.secondaryPalettes[i][12] = 2;
        Sprite.primaryPalettes[i][13] = shadowColors[shadowIndex];
        Sprite.secondaryPalettes[i][13] = shadowColors[shadowIndex];
        Sprite.primaryPalettes[i][14] = 1;
        Sprite.secondaryPalettes[i][14] = 1;
        Sprite.primaryPalettes[i][15] = 0;
        Sprite.secondaryPalettes[i][15] = 0;
    }

    /**
     * Requests a scene change. If the scene is already loaded, it only switches to state type.
     * Otherwise it stores the scene, the target state and the two load parameters, sets loadIndex
     * to -1 so that the next stepLoading builds the queue, restarts the progress intro and enters
     * loading state 84.
     */
    public static void enterLevel(int newScene, int type, int lockFlag, int previousCoins)
    {
        transitionFrame = 0;
        if(newScene == sceneId)
        {
            getCanvas().setState(type);
            return;
        }
        // Strings are needed by the loading text, so the language table is loaded here if nothing
        // has loaded it yet.
        if(localizedStrings == null)
            loadLanguage();
        sceneId = newScene;
        sceneArg = type;
        sceneParams[0] = lockFlag;
        sceneParams[1] = previousCoins;
        loadIndex = -1;
        progressStep = 0;
        // Sound is stopped only when soundStatus is 6 or less; higher values keep playing during
        // the load.
        if(getCanvas().soundStatus <= 6)
            getCanvas().stopSound();
        getCanvas().setState(84);
    }

    /**
     * Leaves the current scene for scene 2, then state 89, with parameter mask 4096 and no
     * exact-match value. A match is stopped and released first when it was the last loaded scene.
     * With mask 4096, an entry such as 157, 10, 4097, 0 is queued, because 10 & 2 and 4097 & 4096
     * are both non-zero.
     */
    public static void startLoading()
    {
        if(previousScene == 8)
        {
            GameEngine.stopMatch();
            GameEngine.releaseMatch();
        }
        stageSlot = 0;
        GameEngine.matchRunning = false;
        GameEngine.resetState();
        enterLevel(2, 89, 4096, -1);
    }

    /**
     * Clears the stage slot, resets engine state, removes the soft keys and enters state 88 with a
     * redraw level of 2.
     */
    private static void enterLoadingScreen()
    {
        stageSlot = 0;
        GameEngine.resetState();
        GameEngine.setSoftKeys(-1, -1);
        needsRedraw = 2;
        getCanvas().setState(88);
    }

    /**
     * Starts a scene-8 load for the current teams. The parameter mask is the bit of the second
     * team and the exact value is the first team's index. With teams {3, 5}, the mask is 32: entry
     * 152, 10, 4128, 5 passes the mask, and entry 158, 10, 4104, 3 passes through its exact value
     * 3.
     */
    private static void openOptions()
    {
        currentTrack = null;
        animFlag = false;
        int lockFlag = 1 << GameEngine.teamIndices[1];
        int previousCoins = GameEngine.teamIndices[0];
        enterLevel(8, GameEngine.nextScene, lockFlag, previousCoins);
    }

    /**
     * Handles a table entry that the coming scene does not need. Bit 28 marks a sound to unload;
     * bit 29 drops all entity pools, caches and shared entity data; any other value is a plain
     * resource to unload.
     */
    private static void loadResourceEntry(int resourceId)
    {
        if((resourceId & 0x10000000) != 0)
        {
            GameEngine.unloadSound(resourceId & 0xfffffff);
            return;
        }
        if((resourceId & 0x20000000) != 0)
        {
            GameEngine.activeEntities = 0;
            GameEngine.spawnedEntities = 0;
            GameEngine.removedEntities = 0;
            GameEngine.pendingEntities = 0;
            GameEngine.teamEntities = new Entity[6];
            GameEngine.fieldEntities = new Entity[16];
            Entity.pool = new Entity[24];
            Entity.reservePool = new Entity[12];
            GameEngine.pathCache = null;
            GameEngine.shadowCache = null;
            GameEngine.effectCache = null;
            GameEngine.trailCache = null;
            // Clears the attachment target of each leading entity whose type is 15 or less before
            // the list heads are dropped; the walk stops at the first entity of a higher type.
            for(Entity k = GameEngine.firstEntity; k != null && k.type <= 15; k = k.next)
                k.attachment.target = null;

            GameEngine.firstEntity = null;
            GameEngine.lastEntity = null;
            Entity.sharedImages = null;
            Entity.sharedFrames = null;
            Entity.sharedData = null;
            return;
        } else
        {
            GameEngine.unloadResource(resourceId);
            return;
        }
    }

    /**
     * Walks menuLayouts in groups of four (ID, scene mask, parameter mask, exact value). It queues
     * the IDs the new scene needs and unloads every other ID at once, so memory is freed before
     * loading starts. The queue is sized to the number of entries in the table.
     */
    private static void buildLoadQueue()
    {
        GameEngine.setSoftKeys(-1, -1);
        GameEngine.prepareLoading();
        int count = menuLayouts.length / 4;
        loadQueue = new int[count];
        int qIdx = 0;
        // Loading scene 2 drops the item sprites and stage images so they can be reclaimed.
        if(sceneId == 2)
        {
            itemSprites = null;
            panelBackground = null;
            panelTop = null;
            panelMiddle = null;
            panelBottom = null;
            panelEdge = null;
        }
        for(int i = 0; i < count; i++)
        {
            int entrySceneMask = menuLayouts[i * 4];
            int flag1 = menuLayouts[i * 4 + 1];
            int flag2 = menuLayouts[i * 4 + 2];
            int flag3 = menuLayouts[i * 4 + 3];
            // An entry applies when its scene mask shares a bit with sceneId; it is then queued
            // when its parameter mask is -1 or shares a bit with sceneParams[0], or when its exact
            // value matches sceneParams[1].
            if((flag1 & sceneId) != 0)
            {
                boolean flag = flag2 == -1 || (flag2 & sceneParams[0]) != 0;
                flag = flag | (flag3 != -1 && sceneParams[1] == flag3);
                if(flag)
                    loadQueue[qIdx++] = entrySceneMask;
                else
                    loadResourceEntry(entrySceneMask);
            } else
            {
                loadResourceEntry(entrySceneMask);
            }
        }

        // A special match, or menu choice 13, appends three fixed entries after the table walk.
        if(sceneId == 8 && (GameEngine.specialMatch || GameEngine.menuChoice == 13))
        {
            loadQueue[qIdx++] = 152;
            loadQueue[qIdx++] = 177;
            loadQueue[qIdx++] = 268435559;
        }
        loadQueueLength = qIdx;
    }

    /**
     * Runs the collector and yields so other threads get time between loading steps.
     */
    private static void runGc()
    {
        System.gc();
        Thread.yield();
    }

    /**
     * Removes the soft keys and requests a full repaint with redraw level 2.
     */
    public static void restartLevel()
    {
        GameEngine.setSoftKeys(-1, -1);
        needsRedraw = 2;
        getCanvas().requestRepaint(true);
    }

    /**
     * Advances the load by one frame and returns true once the scene is ready. The first call
     * after enterLevel (loadIndex -1) builds the queue and commits the unloads. Later calls wait
     * until drawLoadingProgress has run five frames, then load up to two queued entries. An empty
     * queue finishes in the same call that built it.
     */
    public static boolean stepLoading()
    {
        if(loadIndex != -1)
        {
            if(progressStep < 5)
                return false;
            for(int i = 0; i < 2; i++)
            {
                int qi = loadQueue[loadIndex];
                // Bit 28 marks a sound; bit 29 marks a resource loaded part by part; any other
                // value is loaded and committed immediately.
                if((qi & 0x10000000) != 0)
                    getCanvas().loadSound(qi & 0xfffffff);
                else
                if((qi & 0x20000000) != 0)
                {
                    int resourceType = qi & 0xfffffff;
                    int j = GameEngine.resourceCount(resourceType);
                    for(int k = 0; k < j; k++)
                        GameEngine.loadResourcePart(resourceType, k);

                } else
                {
                    GameEngine.loadResource(qi);
                    GameEngine.commitResources(-1);
                }
                loadIndex++;
                if(loadIndex == loadQueueLength)
                    break;
            }

        } else
        {
            buildLoadQueue();
            GameEngine.commitResources(-1);
            loadIndex = 0;
        }
        // Collecting after each step keeps peak memory low while resources are swapped.
        runGc();
        if(loadIndex == loadQueueLength)
        {
            // A scene-8 load also needs stage images. An explicit pendingSlot wins; a special
            // match, or choice 4 or 13, uses group 0; choice 2 derives the group from the current
            // stage.
            if(sceneId == 8)
            {
                if(pendingSlot != -1)
                {
                    loadStageImages(pendingSlot);
                    pendingSlot = -1;
                } else
                if(GameEngine.specialMatch || GameEngine.menuChoice == 4 || GameEngine.menuChoice == 13)
                    loadStageImages(0);
                else
                if(GameEngine.menuChoice == 2)
                {
                    // Column 4 halved gives a team order that skips the first team: 6 >> 1 = 3,
                    // and with teamIndices[0] = 2, 3 is not below 2, so group 4 is loaded.
                    int i = GameEngine.stageData[GameEngine.currentStage][4] >> 1;
                    int j = i < GameEngine.teamIndices[0] ? i : i + 1;
                    loadStageImages(j);
                }
            }
            // previousScene is assigned after gotoState, so code run synchronously by gotoState
            // still sees the scene that was active before this load.
            loadFinished = true;
            getCanvas().gotoState(sceneArg);
            previousScene = sceneId;
            getCanvas().loadingBusy = false;
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Draws a three-line bar from x 0 to i on rows 175 to 177, with a 4-pixel tip in another
     * colour and a black gap from i - 40 to i - 26.
     */
    private static void drawProgressBar(Graphics g, int i)
    {
        g.setClip(0, 0, 176, 220);
        g.setColor(11315362);
        g.drawLine(0, 175, i, 175);
        g.drawLine(0, 177, i, 177);
        g.setColor(16512493);
        g.drawLine(0, 176, i, 176);
        g.setColor(14069963);
        g.drawLine(i - 4, 176, i, 176);
        g.setColor(0);
        g.drawLine(i - 40, 176, i - 26, 176);
    }

    /**
     * Draws one loading frame. The first nine frames also draw the intro bar with lengths taken
     * from progressDelays, and stepLoading waits for five of them. Progress is loadIndex relative
     * to loadQueueLength - 1: with 51 entries and index 25, that is 50 percent and a bar of 70
     * pixels. Values of 98 percent or more snap to 100 percent and 140 pixels.
     */
    public static void drawLoadingProgress(Graphics g)
    {
        int screenWidth = 176;

        if(progressStep < progressDelays.length)
        {
            drawProgressBar(g, progressDelays[progressStep]);
            progressStep++;
        }
        // loadIndex is -1 before the queue exists, so it is counted as 0.
        int currentPos = loadIndex > 0 ? loadIndex : 0;
        int percentage = (currentPos * 100) / (loadQueueLength - 1);
        int barWidth = (140 * currentPos) / (loadQueueLength - 1);
        if(percentage >= 98)
        {
            barWidth = 140;
            percentage = 100;
        }
        if(progressLeft == null)
        {
            GameEngine.loadResource(207);
            GameEngine.loadResource(260);
            GameEngine.commitResources(-1);
            progressLeft = GameEngine.getImage(260);
            progressRight = GameEngine.getImage(207);
        }
        g.setClip(0, 0, 176, 220);
        // Both end images follow the bar tip but cannot cross the centre: with a bar of 70, the
        // left image sits at min(106, 84) = 84 and the right at 106.
        g.drawImage(progressLeft, Math.min(36 + barWidth, 84), 170, 0);
        g.drawImage(progressRight, Math.max(36 + barWidth, 97), 170, 0);
        if(loadFinished)
        {
            // The width is measured on the text with "...800%" appended, so the percentage is
            // right-aligned inside a block of fixed width and does not shift as its digits change.
            String widest = (new StringBuffer()).append(getString(424)).append("...800%").toString();
            int textWidth = GameEngine.stringWidth(widest);
            String text = (new StringBuffer()).append(getString(424)).append("...").toString();
            GameEngine.drawString(g, text, (screenWidth - textWidth >> 1), 196, 0);
            text = (new StringBuffer()).append("").append(percentage).append("%").toString();
            GameEngine.drawString(g, text, ((screenWidth - textWidth >> 1) + textWidth) - GameEngine.stringWidth(text), 196, 0);
        } else
        {
            g.setColor(0xffffff);
            String widest = (new StringBuffer()).append(getString(424)).append("...800%").toString();
            int textWidth = g.getFont().stringWidth(widest);
            String s = (new StringBuffer()).append(getString(424)).append("...").toString();
            g.drawString(s, screenWidth - textWidth >> 1, 196, 0);
            s = (new StringBuffer()).append("").append(percentage).append("%").toString();
            g.drawString(s, (screenWidth - textWidth >> 1) + textWidth - g.getFont().stringWidth(s), 196, 0);
        }
    }

    /** 按当前状态的变化播放相应的音效/音乐 */
    public static void playSceneSound(int i)
    {
        if(getCanvas() == null)
            return;
        if(GameEngine.pendingSound != -1)
        {
            getCanvas().playSound(GameEngine.pendingSound, true);
            GameEngine.pendingSound = -1;
        }
        int state = getCanvas().stateStack[getCanvas().stateTop];
        boolean flag = state != lastSoundId;
        if(flag)
        {
            if(89 == state)
            {
                if(musicPending)
                    GloftMDPL.engine.playSound(3, true);
                musicPending = true;
            }
            if(i == 0)
            {
                if(52 == state || getCanvas().playMode == 2 && 66 == state)
                    GloftMDPL.engine.playSound(6, true);
                if(63 == state)
                    GloftMDPL.engine.playSound(5, true);
            }
            lastSoundId = state;
            return;
        } else
        {
            return;
        }
    }

    /**
     * Maps each language name position to a text-file code, loads the saved configuration and then
     * the strings. After the mapping, positions EN, FR, DE, IT, SP, PT and BR hold codes 0, 2, 1,
     * 3, 4, 6 and 5, so position 1 reads txt_FR. A failed load returns quietly and leaves the
     * previous table.
     */
    public static void loadLanguage()
    {
        for(int i = 0; i < languageNames.length; i++)
            if(languageNames[i].equals("EN"))
                languageCodes[i] = 0;
            else
            if(languageNames[i].equals("DE"))
                languageCodes[i] = 1;
            else
            if(languageNames[i].equals("FR"))
                languageCodes[i] = 2;
            else
            if(languageNames[i].equals("IT"))
                languageCodes[i] = 3;
            else
            if(languageNames[i].equals("SP"))
                languageCodes[i] = 4;
            else
            if(languageNames[i].equals("BR"))
                languageCodes[i] = 5;
            else
            if(languageNames[i].equals("PT"))
                languageCodes[i] = 6;

        getCanvas().loadConfig();
        try
        {
            // Language index 2 loads the table for index 0 and then puts currentLanguage back to
            // 2, because loadStrings overwrites it with the index it loaded.
            if(currentLanguage == 2)
            {
                loadStrings(0);
                currentLanguage = 2;
            } else
            {
                loadStrings(currentLanguage);
            }
        }
        catch(Exception _ex)
        {
            return;
        }
    }

    /**
     * Reads the Force-Language application property. "EN" selects index 0 and "DE" index 2; any
     * other value leaves the language unforced. A missing property makes trim throw, and the catch
     * returns with nothing forced.
     */
    public static void detectForcedLanguage()
    {
        try
        {
            String sLanguage = ((MIDlet)GloftMDPL.midlet).getAppProperty("Force-Language");
            sLanguage = sLanguage.trim();
            forcedLanguage = true;
            if(sLanguage.equals(languageNames[0]))
            {
                currentLanguage = 0;
            } else
            if(sLanguage.equals(languageNames[2]))
            {
                currentLanguage = 2;
            } else
            {
                forcedLanguage = false;
            }
            if(forcedLanguage)
            {
                // A forced language removes option row 3 by moving row 4 up and lowering
                // optionCount; the row array keeps its length, so its last slot still holds row 4.
                loadStrings(currentLanguage);
                // 去掉语言选项
                for(int i = 3; i < optionValues.length - 1; i++)
                    optionValues[i] = optionValues[i + 1];

                optionCount--;
                GameEngine.setMode(defaultLanguage);
            }
        }
        catch(Exception exception)
        {
            return;
        }
    }

    /**
     * Returns the string with ID i, or null for an ID outside the table; localizedStrings must be
     * loaded before the first call.
     */
    public static String getString(int i)
    {
        if(i >= 0 && i < localizedStrings.length)
            return localizedStrings[i];
        else
            return null;
    }

    /**
     * Reads the text file for language position idx: one byte, an unsigned-short count, a second
     * unsigned short, then count strings, each an unsigned-short length followed by ISO-8859-1
     * bytes. Loading the position already loaded is skipped. currentLanguage changes only after
     * the whole table has been read, and a read failure is thrown to the caller.
     */
    private static void loadStrings(int idx)
        throws Exception
    {
        if(idx == currentLanguage && null != localizedStrings)
            return;
        String sFile = "/";
        if(languageCodes[idx] == 0)
            sFile = "/txt_EN";
        else
        if(languageCodes[idx] == 1)
            sFile = "/txt_DE";
        else
        if(languageCodes[idx] == 2)
            sFile = "/txt_FR";
        else
        if(languageCodes[idx] == 3)
            sFile = "/txt_IT";
        else
        if(languageCodes[idx] == 4)
            sFile = "/txt_SP";
        else
        if(languageCodes[idx] == 5)
            sFile = "/txt_BR";
        else
        if(languageCodes[idx] == 6)
            sFile = "/txt_PT";
        // String's class resolves the absolute path from the root of the application's resources.
        DataInputStream inputStream = new DataInputStream(sFile.getClass().getResourceAsStream(sFile));
        inputStream.readByte();
        int count = inputStream.readUnsignedShort();
        inputStream.readUnsignedShort();
        localizedStrings = new String[count];
        for(int i = 0; i < count; i++)
        {
            int length = inputStream.readUnsignedShort();
            byte bytes[] = new byte[length];
            inputStream.readFully(bytes);
            localizedStrings[i] = new String(bytes, "ISO-8859-1");
        }
        inputStream.close();

        currentLanguage = idx;
    }

    /**
     * With exitPending set, it shows a two-row language list titled 502 with a back key. Otherwise
     * it opens a styled panel menu built from string 495 with two items and no back key. The
     * selection starts on the first row in both cases.
     */
    public static void openSettingsMenu()
    {
        int i = exitPending ? 439 : -1;
        GameEngine.setSoftKeys(i, 440);
        if(exitPending)
        {
            setMenuItems(502, 495, 2);
        } else
        {
            GameEngine.panelStyle = 1026;
            GameEngine.panelBox.persistent = true;
            GameEngine.setupPanel(3, 495, true, true);
            GameEngine.createMenu(3, 495);
            GameEngine.menuItemCount = 2;
        }
        getCanvas().requestRepaint(true);
        GameEngine.menuSelection = 0;
    }

    /**
     * Runs the menu input and, when flag is true, acts on edge-triggered keys. Confirm loads and
     * saves the selected language, then goes to state 91 when exitPending was set, or to state 1
     * otherwise. Back works only in the exitPending case. A language that fails to load is
     * ignored, and the state change still happens.
     */
    public static void onMenuUpdate(boolean flag)
    {
        getCanvas().updateMenuInput(false, false);
        if(flag)
        {
            if(isKeyPressed(GameEngine.keyMasks[6]))
            {
                try
                {
                    getCanvas().playSound(18, true);
                    loadStrings(GameEngine.menuSelection);
                    currentLanguage = GameEngine.menuSelection;
                    GameEngine.saveData();
                }
                catch(Exception _ex) { }
                if(exitPending)
                {
                    getCanvas().gotoState(91);
                    exitPending = false;
                } else
                {
                    getCanvas().gotoState(1);
                }
            }
            if(isKeyPressed(GameEngine.keyMasks[7]) && exitPending)
            {
                getCanvas().gotoState(91);
                exitPending = false;
            }
        }
    }

    /**
     * Closes the panel and, when the last loaded scene was the match scene 8, resumes and restores
     * the match.
     */
    public static void resumeScene()
    {
        GameEngine.closePanel();
        if(previousScene == 8)
        {
            GameEngine.resumeMatch();
            GameEngine.restoreMatch();
        }
    }

    /** 不支持时从主菜单中去掉第 8 项（214） */
    public static void trimMenuItems()
    {
        ScreenUtil.init(GloftMDPL.midlet, GloftMDPL.engine, 176, 220);
        if(ScreenUtil.isSupported())
            return;
        int[] as = new int[(menuItems.length >> 1) - 1 << 1];
        System.arraycopy(menuItems, 0, as, 0, 14);
        System.arraycopy(menuItems, 16, as, 14, 10);
        menuItems = as;
    }

    /**
     * Builds the main menu. It sets the second item's text by whether all three records exist,
     * resets frame timing and key state so a key held from the previous screen does not count as a
     * new press, and creates the labels (once), background, clip window, arrows, cursor and lock
     * icons. It then lays out the rows and reselects the last chosen stage.
     */
    public static void initMenu()
    {
        exitRequested = false;
        boolean flag = true;
        for(int i = 0; i < 3; i++)
        {
            getCanvas().loadRecord(i);
            if(!GameEngine.hasRecord(i))
            {
                flag = false;
                break;
            }
        }

        // menuItems[2] is the text ID of the second pair: 521 when records 0 to 2 all exist, 515
        // as soon as one is missing.
        menuItems[2] = flag ? 521 : 515;
        GameEngine.frameSkip = 1;
        GameEngine.lastTime = -1L;
        GameEngine.previousTicks = GameEngine.ticks;
        GameEngine.keyState = 0;
        GameEngine.lastKeyState = 0;
        GameEngine.keyRepeat = 0;
        GameEngine.keyState ^= GameEngine.keyState;
        GameEngine.keyState &= ~GameEngine.keyMasks[6];
        GameEngine.activeSide = 0;
        Sprite.selectPalette(0, 0, GameEngine.activeSide);
        GameEngine.startMusic(GameEngine.menuMusic);
        GameEngine.inGame = false;
        GameEngine.gameOver = false;
        // Row spacing is 13 pixels; the font height read here centres each label in its row in
        // layoutMenuItems.
        fontHeight = ResourceTable.fonts[35].metrics[2] & 0xff;
        if(menuButtons == null)
        {
            menuButtons = new Sprite[6];
            for(int j = 0; j < 6; j++)
            {
                menuButtons[j] = GameEngine.createLabel(((String) (null)));
                menuButtons[j].init(39, 0, 0, -99, -99, 1, 6, 2, false);
            }

        }
        GameEngine.menuBackground = new Sprite();
        GameEngine.menuBackground.init(82, 0, 0, -99, -99, -99, 6, 2, false);
        // Window for the visible rows: x 40, y 122, 96 wide and 71 high; the arrows are placed
        // just above it (y 118) and at its bottom edge (y 193).
        GameEngine.clipRect[0] = 40;
        GameEngine.clipRect[1] = 122;
        GameEngine.clipRect[2] = 96;
        GameEngine.clipRect[3] = 71;
        GameEngine.menuBackground.show();
        GameEngine.upArrow.setPosition(88, GameEngine.clipRect[1] - 4);
        GameEngine.upArrow.anchor = 7;
        GameEngine.downArrow.setPosition(88, GameEngine.clipRect[1] + GameEngine.clipRect[3]);
        GameEngine.downArrow.anchor = 7;
        menuCursor = new Sprite(165, 68, -1, 0, false, 0);
        menuCursor.layer = 2;
        menuCursor.anchor = 9;
        menuCursor.setAnimation(0);
        if(!cursorHidden)
            menuCursor.show();
        createLockSprites();
        GameEngine.initMenuScreen();
        GameEngine.playTrack(GameEngine.titleTrack, 0x4000, 0);
        layoutMenuItems();
        animAngle = 0;
        GameEngine.menuShown = true;
        GameEngine.setSoftKeys(-1, 440);
        getCanvas().updateState();
        if(selectedStage > 0)
        {
            getCanvas().loadRecord(selectedStage - 1);
            GameEngine.selectStage(selectedStage - 1);
        }
    }

    /** 排列当前选中项前后各两项的菜单文字 */
    private static void layoutMenuItems()
    {
        if(menuCursor != null)
            menuCursor.hide();
        removeLockSprites();
        int i = menuItems.length >> 1;
        int j = 13 - fontHeight >> 1;
        for(int k = -2; k <= 2; k++)
        {
            int l = (menuSelected + k + i) % i;
            int i1 = menuItems[l * 2];
            GameEngine.setLabelText(menuButtons[k + 2], getString(i1));
            int j1 = 154 + k * 13 + j;
            menuButtons[k + 2].setPosition(88, j1);
            if(i1 != 205)
                menuButtons[k + 2].style = 0;
            // These text IDs are drawn in style 1 with a lock icon in the same label slot; 214
            // gets style 2 and the cursor icon at x 137; 205 gets style 2; all others style 0.
            if(i1 == 209 || i1 == 210 || i1 == 211 || i1 == 212 || i1 == 208 || i1 == 218)
            {
                menuButtons[k + 2].style = 1;
                addLockSprite(k + 2, j1);
            }
            if(i1 == 214)
            {
                menuButtons[k + 2].style = 2;
                menuCursor.setPosition(137, j1 + 2);
                if(!cursorHidden && menuCursor != null)
                    menuCursor.show();
            }
            if(i1 == 205)
                menuButtons[k + 2].style = 2;
            menuButtons[k + 2].show();
        }

        menuButtons[5].hide();
        GameEngine.menuTitle.show();
        GameEngine.stringWidth(getString(menuItems[menuSelected * 2]));
        GameEngine.upArrow.show();
        GameEngine.downArrow.show();
    }

    /**
     * Lays out the rows again, then fills slot 5 with the row three steps beyond the selection in
     * the scroll direction (k = 3 below when moving forward, -3 above when moving back). As the
     * labels slide, that row moves into view. The scroll then restarts from 0 at 4 pixels a frame.
     */
    private static void startMenuScroll(boolean flag)
    {
        int i = menuItems.length >> 1;
        int j = 13 - fontHeight >> 1;
        if(menuCursor != null)
            menuCursor.hide();
        removeLockSprites();
        layoutMenuItems();
        int k = flag ? 3 : -3;
        int l = (menuSelected + k + i) % i;
        int i1 = menuItems[l * 2];
        GameEngine.setLabelText(menuButtons[5], getString(i1));
        int j1 = 154 + k * 13 + j;
        menuButtons[5].setPosition(88, j1);
        if(i1 != 205)
            menuButtons[5].style = 0;
        else
            menuButtons[5].style = 2;
        if(i1 == 209 || i1 == 210 || i1 == 211 || i1 == 212 || i1 == 208 || i1 == 218)
        {
            menuButtons[5].style = 1;
            addLockSprite(5, j1);
        }
        if(i1 == 214)
        {
            menuButtons[5].style = 2;
            menuCursor.setPosition(137, j1 + 2);
            if(!cursorHidden && menuCursor != null)
                menuCursor.show();
        }
        menuButtons[5].show();
        menuScrollStep = 0;
        scrollForward = flag;
        scrollSpeed = 4;
    }

    /** 菜单滚动步进帧 */
    private static void stepMenuScroll()
    {
        int i = scrollForward ? -scrollSpeed : scrollSpeed;
        int step = i;
        if(scrollSpeed < 0)
            scrollSpeed = 1;
        if(Math.abs(menuScrollStep + step) > 13)
        {
            menuSelected = menuTarget;
            layoutMenuItems();
        } else
        {
            for(int k = 0; k < 6; k++)
                menuButtons[k].y += step;

            menuCursor.y += step;
            scrollLockSprites(step);
            menuScrollStep += step;
        }
        if(menuScrollStep >= 13)
        {
            menuSelected = menuTarget;
            layoutMenuItems();
        }
    }

    /**
     * Runs one frame of the activation animation. Phase 0 puts the title at x 25, and phase 1
     * plays the confirm sound and centres the title. Each later phase moves the centre label 32
     * pixels right. When the label's x minus its width exceeds 193, the action is dispatched. A
     * 60-pixel label starting at 88 reaches 280 on phase 7, where 220 > 193 triggers the dispatch.
     */
    private static void activateMenuItem()
    {
        int menuItemWidth = GameEngine.stringWidth(getString(menuItems[menuSelected * 2]));
        if(menuCursor != null)
        {
            menuCursor.hide();
            menuCursor = null;
        }
        removeLockSprites();
        clearLockSprites();
        if(menuPhase == 0)
            GameEngine.menuTitle.x = 25;
        if(menuPhase == 1)
        {
            GloftMDPL.engine.stopSound();
            getCanvas().playSound(18, true);
            GameEngine.menuTitle.x = 176 - menuItemWidth >> 1;
        }
        if(menuPhase > 1)
            menuButtons[2].x += 32;
        if((menuButtons[2].x - menuItemWidth) > 193)
            transitioning = false;
        if(!transitioning)
        {
            // The action number comes from the second int of the selected pair, and it is also
            // kept as the last menu choice.
            GameEngine.menuChoice = menuItems[menuSelected * 2 + 1];
            GameEngine.lastMenuChoice = GameEngine.menuChoice;
            switch(GameEngine.menuChoice)
            {
            // Action 9: tears the menu down fully, hides the cursor icon for later visits, saves,
            // enters loading state 88 and opens ScreenUtil with the loading text and the current
            // language.
            case 9: // '\t'
                if(menuCursor != null)
                {
                    menuCursor.hide();
                    menuCursor = null;
                }
                removeLockSprites();
                clearLockSprites();
                clearMenu();
                cursorHidden = true;
                GameEngine.saveData();
                enterLoadingScreen();
                ScreenUtil.open(getString(424), currentLanguage);
                return;

            // Action 2: starts a fresh game, resetting the match and then loading the match scene
            // through openOptions.
            case 2: // '\002'
                scoreCap = fullVersionSize;
                GameEngine.freshStart = true;
                GameEngine.resetMatch(true, true);
                openOptions();
                return;

            // These actions are the set that isValidAction(89, ...) accepts; they flag the exit
            // and go to state 201.
            case 3: // '\003'
            case 4: // '\004'
            case 5: // '\005'
            case 6: // '\006'
            case 7: // '\007'
            case 13: // '\r'
                exitRequested = true;
                clearMenu();
                getCanvas().gotoState(201);
                return;

            case 11: // '\013'
                clearMenu();
                getCanvas().playMode = 2;
                GameEngine.quickPlay = false;
                getCanvas().pushState(93);
                return;

            case 8: // '\b'
                clearMenu();
                getCanvas().gotoState(91);
                return;

            case 12: // '\f'
                clearMenu();
                musicPending = false;
                GameEngine.infoTextId = 234;
                getCanvas().pushState(28);
                return;

            case 10: // '\n'
                clearMenu();
                musicPending = false;
                getCanvas().pushState(29);
                return;

            // Any other action leaves transitioning false, so the next updateMenu frame returns to
            // normal menu input.
            default:
                break;
            }
        }
        menuPhase++;
    }

    /** 过宽的菜单文字随动画角度左右摆动 */
    private static void updateMenuColors()
    {
        int h = GameEngine.sin(animAngle);
        for(int i = 0; i < 6; i++)
        {
            String s;
            if((s = GameEngine.getLabelText(menuButtons[i])) != null)
            {
                int j = GameEngine.stringWidth(s);
                int k = j - 96;
                menuButtons[i].x = 88;
                if(k > 0)
                {
                    int k1 = k * h;
                    menuButtons[i].x = menuButtons[i].x + (k1 >> 14);
                }
            }
        }
    }

    /** 每帧更新菜单状态 */
    public static void updateMenu(boolean active)
    {
        if(menuButtons == null)
            initMenu();
        if(transitioning)
        {
            activateMenuItem();
            return;
        }
        int i = menuItems.length >> 1;
        animAngle += 6;
        if(animAngle > 256)
            animAngle -= 256;
        int h = GameEngine.sin(animAngle);
        int motionOffset = (h * 13) >> 14;
        GameEngine.menuTitle.x = 25 + motionOffset;
        if(menuTarget != menuSelected)
        {
            stepMenuScroll();
            updateMenuColors();
            return;
        }
        if(active)
        {
            // When both keys are newly pressed, keyMasks[3] wins, since it is checked second. The
            // direction comes from the unwrapped target, and the target is wrapped afterwards:
            // moving up from row 0 scrolls backward toward row -1, stored as 12 with 13 rows.
            if(isKeyPressed(GameEngine.keyMasks[2]))
                menuTarget = menuSelected - 1;
            if(isKeyPressed(GameEngine.keyMasks[3]))
                menuTarget = menuSelected + 1;
            if(menuTarget != menuSelected)
            {
                startMenuScroll(menuTarget > menuSelected);
                menuTarget = (menuTarget + i) % i;
            }
            if(isKeyPressed(GameEngine.keyMasks[6]))
            {
                int menuItemId = menuItems[menuSelected * 2 + 1];
                // Action 0 has no animation: it passes fullVersionKey to platformRequest and asks
                // the engine to exit. A failing request only returns, with the menu already
                // cleared.
                if(menuItemId == 0)
                {
                    getCanvas().playSound(18, true);
                    clearMenu();
                    platformUrl = fullVersionKey;
                    try
                    {
                        ((MIDlet)GloftMDPL.midlet).platformRequest(platformUrl);
                        GameEngine.exitRequested = true;
                        return;
                    }
                    catch(Exception _ex)
                    {
                        return;
                    }
                } else
                {
                    menuPhase = 0;
                    transitioning = true;
                }
            }
        }
        updateMenuColors();
    }

    /**
     * Hides and releases the cursor, the lock icons, the six labels, the background and the title
     * and clears their references; the arrows are only hidden, since they are reused.
     */
    private static void clearMenu()
    {
        if(menuCursor != null)
        {
            menuCursor.hide();
            menuCursor = null;
        }
        removeLockSprites();
        clearLockSprites();
        if(menuButtons != null)
        {
            for(int i = 0; i < 6; i++)
            {
                menuButtons[i].hide();
                GameEngine.releaseLabel(menuButtons[i]);
                menuButtons[i] = null;
            }

        }
        menuButtons = null;
        if(GameEngine.menuBackground != null)
        {
            GameEngine.menuBackground.hide();
            GameEngine.menuBackground = null;
        }
        if(GameEngine.menuTitle != null)
        {
            GameEngine.menuTitle.hide();
            GameEngine.menuTitle = null;
        }
        GameEngine.upArrow.hide();
        GameEngine.downArrow.hide();
    }

    /**
     * Clears the menu and marks it as no longer shown.
     */
    public static void exitMenu()
    {
        clearMenu();
        GameEngine.menuShown = false;
    }

    /** 初始化动画追踪数据 */
    public static void selectTrack(int idx)
    {
        animOffset = 0;
        int n = animationTracks.length;
        currentTrack = animationTracks[idx % n];
    }

    /**
     * Moves to the next six-int record and reports whether one exists: a 36-int track gives true
     * for offsets 6 to 30 and false at 36.
     */
    public static boolean advanceTrack()
    {
        animOffset += 6;
        if(animOffset < currentTrack.length)
            return true;
        else
            return false;
    }

    /**
     * Returns field i of the current six-int record.
     */
    public static int getTrackValue(int i)
    {
        return currentTrack[animOffset + i];
    }

    /**
     * True when k lies between i and j inclusive, whichever of the two is larger: isBetween(10, 2,
     * 5) is true through the second clause, and isBetween(2, 10, 11) is false.
     */
    public static boolean isBetween(int i, int j, int k)
    {
        if((j - k >= 0 && k - i >= 0) || (j - k <= 0 && k - i <= 0))
            return true;
        else
            return false;
    }

    /**
     * Fills a w-by-h area with one ARGB colour using drawRGB with alpha, in columns 4 pixels wide;
     * the last column is narrower when w is not a multiple of 4 (w 10 gives 4, 4, 2). The buffer
     * is 4 pixels by 36 rows and is refilled only when the colour changes, so h must not exceed
     * 36.
     */
    private static void fillStripe(Graphics g, int x, int y, int w, int h, int color)
    {
        if(color != stripeColorSmall)
        {
            if(stripeColorsSmall == null)
                stripeColorsSmall = new int[36 << 2];
            for(int l = 0; l < 36 << 2; l++)
                stripeColorsSmall[l] = color;

            stripeColorSmall = color;
        }
        int i1 = ((w + 4) - 1) / 4;
        for(int j1 = 0; j1 < i1; j1++)
        {
            int width = 4;
            if(((j1 + 1) * 4) > w)
                width = w - (4 * j1);
            g.drawRGB(stripeColorsSmall, 0, 4, x + j1 * 4, y, width, h, true);
        }
    }

    /**
     * Same technique for wide areas: a buffer 176 pixels wide and 8 rows high, refilled on a
     * colour change, is drawn in bands of 8 rows with a shorter last band (h 20 gives 8, 8, 4). w
     * must not exceed 176.
     */
    public static void fillStripeBlock(Graphics g, int x, int y, int w, int h, int color)
    {
        if(color != stripeColor)
        {
            if(stripeColors == null)
                stripeColors = new int[176 << 3];
            for(int l = 0; l < 176 << 3; l++)
                stripeColors[l] = color;

            stripeColor = color;
        }
        int i1 = ((h + 8) - 1) / 8;
        for(int j1 = 0; j1 < i1; j1++)
        {
            int j = 8;
            if(((j1 + 1) * 8) > h)
                j = h - (8 * j1);
            g.drawRGB(stripeColors, 0, 176, x, y + j1 * 8, w, j, true);
        }

    }

    /**
     * Blends two 24-bit RGB colours and two alpha values linearly across w (horizontal) or h
     * (vertical) in 4-pixel steps. Each channel is (a * (255 - r) + b * r) / 255, where r goes
     * from 0 to 255. Across 176 pixels at offset 88, r is 127, and alpha 80 to 255 gives 80 + 88 *
     * 175 / 176 = 167.
     */
    private static void drawGradient(int x, int y, int w, int h, int colorA, int colorB, int alphaA, int alphaB, boolean drawVertical, Graphics g)
    {
        if(!drawVertical)
        {
            int iv = 4;
            for(int i1 = 0; x + i1 < x + w; i1 += iv)
            {
                int ratio = (255 * i1) / w;
                int opacity = alphaA + ((i1 * (alphaB - alphaA)) / w);
                int j1 = (((((colorA >> 16) * (255 - ratio)) + ((colorB >> 16) * ratio)) / 255) << 16) + (((((colorA >> 8) & 0xff) * (255 - ratio)) + (((colorB >> 8) & 0xff) * ratio)) / 255 << 8) + (((colorA & 0xff) * (255 - ratio)) + ((colorB & 0xff) * ratio)) / 255 + (opacity << 24);
                fillStripe(g, x + i1, y, iv, h, j1);
            }

        } else
        {
            int iv = 4;
            for(int j1 = 0; y + j1 < y + h; j1 += iv)
            {
                int ratio = (255 * j1) / h;
                int alpha = alphaA + ((j1 * (alphaB - alphaA)) / h);
                int color = (((((colorA >> 16) * (255 - ratio)) + ((colorB >> 16) * ratio)) / 255) << 16) + (((((colorA >> 8) & 0xff) * (255 - ratio)) + (((colorB >> 8) & 0xff) * ratio)) / 255 << 8) + (((colorA & 0xff) * (255 - ratio)) + ((colorB & 0xff) * ratio)) / 255 + (alpha << 24);
                // The last vertical band is clipped to the rows left in h so the fill does not
                // spill below the area.
                int j = h - j1;
                if(j > iv)
                    j = iv;
                fillStripeBlock(g, x, y + j1, w, j, color);
            }

        }
    }

    /**
     * Per-frame slide-in of the two teams. slidePosition grows by slideSpeed, at least 20 after
     * the first frame. Once it passes 176, it is clamped and slideStage counts up each frame,
     * capped at 8. The first team and its label enter from the left and the second from the right;
     * at position 100, the first sprite is at x 90 and the second at x 86.
     */
    public static void drawSlide(Graphics g)
    {
        g.setClip(0, 0, 176, 220);
        slidePosition += slideSpeed;
        if(slideStage > 8)
            slideStage = 8;
        int j = slidePosition;
        int k = 0;
        if(j > 176)
        {
            slideStage++;
            j = 176;
            // On the frame that first reaches stage 1, both team sprites are nudged 8 pixels
            // further.
            if(slideStage == 1)
                k = 8;
        }
        // Stages 4 and 6 flash the screen white and stage 5 black, before the bands and sprites
        // are placed.
        if(slideStage == 4 || slideStage == 6)
        {
            g.setColor(16777215);
            g.fillRect(0, 0, 176, 220);
        }
        if(slideStage == 5)
        {
            g.setColor(0);
            g.fillRect(0, 0, 176, 220);
        }
        // The bands are 36 pixels high, which matches the 36-row limit of fillStripe.
        drawGradient(0, 50, 176, 36, 2511596, 5188248, 80, 255, false, g);
        drawGradient(0, 149, 176, 36, 5570563, 12528280, 255, 80, false, g);
        int k1 = GameEngine.teamIndices[0];
        GameEngine.teamSprites[k1].setPosition(j - 10 + k, 86);
        GameEngine.teamLabels[0].setPosition(j - 176 + 30, 66);
        int l1 = GameEngine.teamIndices[1];
        GameEngine.teamSprites[l1].setPosition(176 - j + 10 - k, 185);
        int i1 = GameEngine.stringWidth(GameEngine.getLabelText(GameEngine.teamLabels[1]));
        GameEngine.teamLabels[1].setPosition((176 - j + 176 - 30) - i1, 165);
        if(slideSpeed < 20)
            slideSpeed = 20;
    }

    /**
     * Back goes to the state in menuAction; down and up scroll the help text one line at a time,
     * and down stops once the last line is within the 10-line page.
     */
    public static void handleHelpInput(boolean flag)
    {
        if(flag)
        {
            if(isKeyPressed(GameEngine.keyMasks[7]))
                getCanvas().gotoState(menuAction);
            if(isKeyPressed(GameEngine.keyMasks[3]))
                if(helpOffset + 10 < helpLines.length)
                    showHelpPage(++helpOffset);
            if(isKeyPressed(GameEngine.keyMasks[2]))
                if(helpOffset > 0)
                    showHelpPage(--helpOffset);
        }
    }

    /**
     * Creates the two arrow sprites on first use, then shows the up arrow only when lines are
     * hidden above and the down arrow only when lines remain below the 10-line page.
     */
    private static void layoutHelpButtons()
    {
        if(prevButton == null)
        {
            prevButton = new Sprite(146, 240, -1, 0, false, 0);
            nextButton = new Sprite(146, 240, -1, 0, false, 0);
        }
        prevButton.hide();
        prevButton.setPosition(88, 103);
        prevButton.setAnimation(3);
        if(helpOffset > 0)
            prevButton.show();
        nextButton.hide();
        nextButton.hide();
        nextButton.setPosition(88, 133);
        nextButton.setAnimation(4);
        if(helpOffset + 10 < helpLines.length)
            nextButton.show();
    }

    /**
     * Splits s into GameEngine.countLines(s) pieces at '|' or '\177', whichever comes first; a
     * piece with no separator after it runs to the end. "ab|cd\177e" with a count of 3 gives "ab",
     * "cd" and "e".
     */
    private static String[] splitLines(String s)
    {
        int i = GameEngine.countLines(s);
        String as[] = new String[i];
        int j = 0;
        int k = 0;
        int l = 0;
        int i1 = 0;
        for(int j1 = 0; j1 < i; j1++)
        {
            int k1 = s.indexOf('|', j);
            int l1 = s.indexOf('\177', j);
            if(k1 != -1 && l1 != -1)
                l1 = Math.min(k1, l1);
            else
                l1 = Math.max(k1, l1);
            if(l1 == -1)
                l1 = s.length();
            as[j1] = s.substring(j, l1);
            j = l1 + 1;
        }

        return as;
    }

    /** 显示从 offset 开始的至多 10 行帮助文字 */
    private static void showHelpPage(int offset)
    {
        String s = "";
        for(int i = 0; i < 10; i++)
        {
            int j = i + offset;
            if(j < helpLines.length)
                s = (new StringBuffer()).append(s).append(helpLines[j]).append('\177').toString();
            else
                break;
        }

        GameEngine.setLabelText(helpText, s);
        helpText.setPosition(88, 56);
        layoutHelpButtons();
    }

    /**
     * Opens the help screen. The text of string 507 + helpPage is wrapped to 161 pixels and split
     * into lines, and the first page is shown under title 506. helpText must exist before
     * showHelpPage, which sets its text and needs helpLines for the arrows.
     */
    public static void enterHelp()
    {
        getCanvas().requestRepaint(true);
        GameEngine.panelStyle = 1025;
        GameEngine.panelBox.persistent = true;
        GameEngine.setupScrollPanel(8, 195, true, 8, 165);
        GameEngine.panelBox.y += 0;
        GameEngine.panelBox.value -= 0;
        GameEngine.setSoftKeys(439, -1);
        helpText = GameEngine.createLabel(((String) (null)));
        helpText.init(39, 0, 0, -99, -99, 1, 6, 2, false);
        String s = getString(507 + helpPage);
        s = GameEngine.wrapText(s, 161);
        helpLines = splitLines(s);
        helpOffset = 0;
        showHelpPage(helpOffset);
        helpTitle = GameEngine.createLabel(((String) (null)));
        helpTitle.init(39, 0, 0, -99, -99, 1, 6, 2, true);
        GameEngine.setLabelText(helpTitle, getString(506));
        helpTitle.setPosition(88, 18);
        helpText.show();
        helpTitle.show();
    }

    /**
     * Hides and releases everything enterHelp and showHelpPage created; it assumes they both ran,
     * since the buttons are not null-checked.
     */
    public static void exitHelp()
    {
        prevButton.hide();
        prevButton = null;
        nextButton.hide();
        nextButton = null;
        helpText.hide();
        helpTitle.hide();
        GameEngine.releaseLabel(helpText);
        GameEngine.releaseLabel(helpTitle);
        helpText = null;
        helpTitle = null;
    }

    /**
     * Builds the options list. From the main-menu scene 2, all optionCount rows are shown;
     * elsewhere, only the first two. Each optionValues row holds a name ID, the current choice
     * index and choice text IDs. The sprite array has the names first, then the values, then one
     * title slot.
     */
    public static void enterOptions()
    {
        visibleOptions = previousScene != 2 ? 2 : optionCount;
        if(GameEngine.soundIcon != null && !GameEngine.soundIcon.highlighted)
            GameEngine.vibrationOn = false;
        // Index 0 means on: sound and vibration rows show their first choice text when enabled.
        optionValues[0][1] = GameEngine.soundOn ? 0 : 1;
        optionValues[1][1] = GameEngine.vibrationOn ? 0 : 1;
        optionValues[2][1] = hasExtra ? 1 : 0;
        optionSprites = new Sprite[(visibleOptions * 2) + 1];
        optionMarkers = new Sprite[visibleOptions];
        int top;
        int y;
        // Inside a match, the panel is three rows taller and holds a title: two rows give a height
        // of 80, a top of 70 and a first row at y 114. Elsewhere, the height is 32, the top 94 and
        // the first row at 106, with the left colour band drawn instead.
        if(previousScene == 8)
        {
            int height = 16 * (3 + visibleOptions);
            GameEngine.panelBox.value = height;
            top = GameEngine.panelBox.y = 220 - height >> 1;
            GameEngine.panelBox.x = 0;
            GameEngine.panelBox.style = 176;
            GameEngine.panelBox.show();
            y = top + 12 + 32;
        } else
        {
            int height = 16 * visibleOptions;
            GameEngine.panelBox.value = height;
            top = GameEngine.panelBox.y = 220 - height >> 1;
            setBands(203, 0, 0, 7, 0);
            y = top + 12;
        }
        getCanvas().requestRepaint(true);
        for(int i = 0; i < (visibleOptions * 2) + 1; i++)
        {
            optionSprites[i] = GameEngine.createLabel(((String) (null)));
            optionSprites[i].init(39, 0, 0, -99, -99, 0, 6, 2, false);
            if(i < visibleOptions)
            {
                GameEngine.setLabelText(optionSprites[i], getString(optionValues[i][0]));
                optionSprites[i].setPosition(15, y + (16 * i));
                optionSprites[i].show();
                continue;
            }
            // Value labels are right-aligned at x 133, with a marker sprite, only for rows that
            // have choice texts; rows holding only a name get neither.
            if(i < visibleOptions * 2)
            {
                int k = i % visibleOptions;
                if(optionValues[k].length > 1)
                {
                    int l = optionValues[k][1];
                    GameEngine.setLabelText(optionSprites[i], getString(optionValues[k][l + 2]));
                    int j1 = y + (16 * k);
                    optionSprites[i].setPosition(133, j1);
                    optionSprites[i].align = 1;
                    optionSprites[i].show();
                    optionMarkers[k] = new Sprite();
                    optionMarkers[k].init(90, 0, 0, -99, -99, 0, 6, 2, false);
                    optionMarkers[k].show();
                    optionMarkers[k].setPosition(133, j1);
                    optionMarkers[k].highlighted = false;
                }
            }
        }
        // Rows accepted by isValidAction(91, ...) are actions rather than values and are drawn in
        // style 1.
        for(int i = 0; i < visibleOptions; i++)
            if(isValidAction(91, i))
                optionSprites[i].style = 1;
        GameEngine.selectionBar.x = optionSprites[selectedOption].x;
        GameEngine.selectionBar.y = optionSprites[selectedOption].y + 1;
        GameEngine.selectionBar.show();
        GameEngine.selectionBar.persistent = false;
        // The last sprite slot becomes a centred title only inside a match; outside it, the slot
        // is created but left hidden.
        if(previousScene == 8)
        {
            GameEngine.setLabelText(optionSprites[optionSprites.length - 1], getString(203));
            optionSprites[optionSprites.length - 1].setPosition(88, top + 16);
            optionSprites[optionSprites.length - 1].align = 1;
            optionSprites[optionSprites.length - 1].show();
        }
        // Row 0 always has choices, so its marker exists; setSelectedOption then places the
        // selection bar on it.
        selectedOption = 0;
        optionMarkers[0].highlighted = true;
        setSelectedOption(0);
        GameEngine.setSoftKeys(439, 441);
        musicPending = false;
    }

    /**
     * Hides and releases the name and value labels, the title slot and the markers, then hides the
     * selection bar and panel.
     */
    public static void exitOptions()
    {
        for(int i = 0; i < (visibleOptions * 2) + 1; i++)
        {
            optionSprites[i].hide();
            GameEngine.releaseLabel(optionSprites[i]);
        }

        for(int i = 0; i < visibleOptions; i++)
            if(optionMarkers[i] != null)
            {
                optionMarkers[i].hide();
                optionMarkers[i] = null;
            }

        optionMarkers = null;
        optionSprites = null;
        GameEngine.selectionBar.hide();
        GameEngine.panelBox.hide();
    }

    /**
     * Clears the old row's marker highlight, moves the selection bar to the new row and highlights
     * its marker only when the row holds a value rather than an action.
     */
    private static void setSelectedOption(int i)
    {
        if(optionMarkers[selectedOption] != null)
            optionMarkers[selectedOption].highlighted = false;
        selectedOption = i;
        GameEngine.selectionBar.x = optionSprites[selectedOption].x;
        GameEngine.selectionBar.y = optionSprites[selectedOption].y + 1;
        if(!isValidAction(91, selectedOption) && optionMarkers[selectedOption] != null)
            optionMarkers[selectedOption].highlighted = true;
    }

    /**
     * Cycles the row's choice by delta, wrapping over length - 2 choices, and updates its value
     * label. Row 0 at choice 0 with delta -1 gives (0 + 2 - 1) % 2 = 1. Rows holding only a name
     * give a negative count and are left unchanged.
     */
    private static void changeOption(int selectedOption, int delta)
    {
        int count;
        if((count = optionValues[selectedOption].length - 2) < 0)
            return;
        int i = optionValues[selectedOption][1];
        optionValues[selectedOption][1] = (i + count + delta) % count;
        GameEngine.setLabelText(optionSprites[selectedOption + visibleOptions], getString(optionValues[selectedOption][optionValues[selectedOption][1] + 2]));
    }

    /**
     * Handles edge-triggered keys. Down and up cycle the rows with wrap, left and right change a
     * value row, and confirm always applies delta 1. Back returns to state 89 from the main-menu
     * scene, or pops otherwise. A change plays the confirm sound, except when the row being
     * changed is row 0 with sound still on.
     */
    public static void handleOptionInput(boolean flag)
    {
        if(flag)
        {
            int delta = 0;
            if(isKeyPressed(GameEngine.keyMasks[3]))
            {
                getCanvas().playSound(17, true);
                setSelectedOption((selectedOption + 1) % visibleOptions);
            } else
            if(isKeyPressed(GameEngine.keyMasks[2]))
            {
                getCanvas().playSound(17, true);
                setSelectedOption((selectedOption + visibleOptions - 1) % visibleOptions);
            } else
            if(isKeyPressed(GameEngine.keyMasks[4]))
            {
                if(optionValues[selectedOption].length > 1)
                    delta = -1;
            } else
            if(isKeyPressed(GameEngine.keyMasks[5]))
            {
                if(optionValues[selectedOption].length > 1)
                    delta = 1;
            }
            else
            if(isKeyPressed(GameEngine.keyMasks[6]))
            {
                delta = 1;
            } else
            if(isKeyPressed(GameEngine.keyMasks[7]))
            {
                if(previousScene == 2)
                    getCanvas().gotoState(89);
                else
                    getCanvas().popState();
            }
            if(delta != 0)
            {
                if(selectedOption != 0 || !GameEngine.soundOn)
                    getCanvas().playSound(18, true);
                changeOption(selectedOption, delta);
                // 语言项被隐藏时，后面的选项编号后移一位
                if(forcedLanguage && selectedOption >= 3)
                    selectedOption++;
                switch(selectedOption)
                {
                // Row 0 switches sound on when its choice index is 0, stops sound when switched
                // off and plays the confirm sound when switched on.
                case 0: // '\0'
                    GameEngine.soundOn = optionValues[0][1] == 0;
                    GameEngine.soundWanted = GameEngine.soundOn;
                    if(!GameEngine.soundWanted)
                        getCanvas().stopSound();
                    else
                        getCanvas().playSound(18, true);
                    break;

                // The language row stops any running match, arms exitPending so the language list
                // shows its back key, and moves to state 87.
                case 3: // '\003'
                    getCanvas().playSound(18, true);
                    exitPending = true;
                    if(previousScene == 8)
                    {
                        GameEngine.stopMatch();
                        getCanvas().quitMatch();
                    }
                    getCanvas().gotoState(87);
                    break;

                case 4: // '\004'
                    if(previousScene != 8)
                        leavingSetup = true;
                    clearMenu();
                    getCanvas().gotoState(201);
                    return;

                case 1: // '\001'
                case 2: // '\002'
                    leavingSetup = true;
                    clearMenu();
                    getCanvas().gotoState(201);
                    return;
                }
                GameEngine.saveData();
            }
        }
    }

    /**
     * Silences sound and removes the soft keys. Then, when stageSlot does not hold entry 5 of the
     * stageTable group indexed by the second team, it draws the loading text centred at y 110
     * straight to the engine's graphics.
     */
    public static void drawLoadingText()
    {
        GameEngine.setSoftKeys(-1, -1);
        getCanvas().stopSound();
        int i = GameEngine.teamIndices[1];
        if(stageSlot != stageTable[i * 7 + 5])
        {
            getCanvas().requestRepaint(true);
            String s = (new StringBuffer()).append(getString(424)).append("......").toString();
            int k = GameEngine.stringWidth(s);
            GameEngine.graphics.setClip(0, 0, 176, 220);
            GameEngine.drawString(GameEngine.graphics, s, 176 - k >> 1, 110, 0);
        }
    }

    /**
     * Opens the about screen: title 216 with no colour bands, and string 494 with "%s" replaced by
     * the MIDlet-Version property and wrapped to 156 pixels. The text starts scrolling from y 207,
     * the bottom of the text area, with sound 6 playing.
     */
    public static void enterAbout()
    {
        setBands(216, 0, 0, 0, 0);
        getCanvas().requestRepaint(true);
        String s = getString(494);
        s = GameEngine.replace(s, "%s", ((MIDlet)GloftMDPL.midlet).getAppProperty("MIDlet-Version"));
        s = GameEngine.wrapText(s, 156);
        aboutLines = splitLines(s);
        aboutScroll = 207;
        GameEngine.setSoftKeys(439, -1);
        GloftMDPL.engine.playSound(6, true);
        scrollAbout();
        musicPending = false;
    }

    public static void exitAbout()
    {
        aboutLines = null;
    }

    public static void scrollAbout()
    {
        int i = (15 - aboutScroll) / 18 - 1;
        if(i < 0)
            i = 0;
        int l = aboutLines.length;
        if(i >= l)
        {
            aboutScroll = 207;
            i = (15 - aboutScroll) / 18 - 1;
            if(i < 0)
                i = 0;
        }
        getCanvas().requestRepaint(true);
        for(int j = i; j < l; j++)
        {
            int i1;
            if((i1 = aboutScroll + j * 18) > 207)
                break;
            String s = aboutLines[j];
            int k = GameEngine.stringWidth(s);
            GameEngine.drawString(GameEngine.graphics, s, 176 - k >> 1, i1, 0);
        }

        // Repaints the bottom strip (y 207, 13 high) and then the top strip (15 high) under a
        // clip, so text drawn over them is covered again.
        GameEngine.clipEnabled = true;
        GameEngine.clipRect[0] = 0;
        GameEngine.clipRect[1] = 207;
        GameEngine.clipRect[2] = 176;
        GameEngine.clipRect[3] = 13;
        getCanvas().requestRepaint(true);
        GameEngine.clipEnabled = false;
        GameEngine.clipEnabled = true;
        GameEngine.clipRect[0] = 0;
        GameEngine.clipRect[1] = 0;
        GameEngine.clipRect[2] = 176;
        GameEngine.clipRect[3] = 15;
        getCanvas().requestRepaint(true);
        GameEngine.clipEnabled = false;
        aboutScroll -= 2;
        // Back stops the music, waits 250 ms and pops the about state.
        if(isKeyPressed(GameEngine.keyMasks[7]))
        {
            GloftMDPL.engine.stopSound();
            try
            {
                Thread.sleep(250L);
            }
            catch(Exception _ex) { }
            getCanvas().popState();
        }
    }

    /**
     * Builds the decimal string of i from its last digit forward and puts a comma after every
     * third digit while digits remain: 1234567 gives "1,234,567". Zero and negative values give
     * "0".
     */
    public static String formatNumber(int i)
    {
        String s = "";
        int j = 0;
        while(i > 0) 
        {
            int k = i % 10;
            s = (new StringBuffer()).append(k).append(s).toString();
            i /= 10;
            if(++j % 3 == 0 && i > 0)
                s = (new StringBuffer()).append(",").append(s).toString();
        }
        if(s.equals(""))
            s = "0";
        return s;
    }

    /**
     * Paints the top 15 rows and the bottom rows from 207 to 220 black.
     */
    public static void clearBars(Graphics g)
    {
        int i = 15;
        int j = 207;
        g.setColor(0);
        g.fillRect(0, 0, 176, i);
        g.fillRect(0, j, 176, 220 - j);
    }

    /** 绘制菜单背景、上下黑边、色带和标题 */
    public static void drawMenuScreen(Graphics g)
    {
        drawBackdrop(g, -1165858129);
        int state;
        if((state = GloftMDPL.engine.stateStack[GloftMDPL.engine.stateTop]) != 28)
            clearBars(g);
        drawBands(g);
        if(state != 28 && titleIndex >= 0)
        {
            String s;
            int k = GameEngine.stringWidth(s = getString(titleIndex));
            GameEngine.fontColor = 0;
            GameEngine.drawString(g, s, 176 - k >> 1, 6, 0);
        }
    }

    /**
     * Draws image 65 at the top-left (anchor 20 is Graphics.TOP | Graphics.LEFT) and covers the
     * whole screen with the translucent ARGB colour i; without the image, nothing is drawn.
     */
    public static void drawBackdrop(Graphics g, int i)
    {
        Image image;
        if((image = GameEngine.getImage(65)) == null)
            return;
        else
        {
            g.drawImage(image, 0, 0, 20);
            fillStripeBlock(g, 0, 0, 176, 220, i);
            return;
        }
    }

    /**
     * A band of width leftBandWidth from x 0, or rightBandWidth from the right edge, is drawn as
     * two vertical gradients (rows 15 to 96 and 96 to 207), with four coloured edge lines on the
     * side facing the screen centre.
     */
    private static void drawBands(Graphics g)
    {
        if(leftBandWidth > 0)
        {
            drawGradient(0, 15, leftBandWidth, 81, 1114149, 5572020, 127, 127, true, g);
            drawGradient(0, 96, leftBandWidth, 111, 5572020, 14803425, 127, 127, true, g);
            drawBandLines(g, true, leftBandWidth);
        }
        if(rightBandWidth > 0)
        {
            drawBandLines(g, false, 176 - rightBandWidth);
            drawGradient(176 - rightBandWidth, 15, rightBandWidth, 81, 1114149, 5572020, 127, 127, true, g);
            drawGradient(176 - rightBandWidth, 96, rightBandWidth, 111, 5572020, 14803425, 127, 127, true, g);
        }
    }

    /**
     * Draws one vertical line per bandColors entry from y 15 to 206, stepping right from x i when
     * flag is set and left otherwise.
     */
    private static void drawBandLines(Graphics g, boolean flag, int i)
    {
        for(int j = 0; j < bandColors.length; j++)
        {
            int k;
            if(flag)
                k = i + j;
            else
                k = i - j;
            g.setColor(bandColors[j]);
            g.drawLine(k, 15, k, 206);
        }

    }

    /**
     * Sets the title and band widths. With lineCount above 0, it also builds a menu from string
     * IDs textOffset to textOffset + lineCount - 1, on 16-pixel rows centred in 192 pixels from y
     * 21. The left band width is recomputed to centre the widest line. Three lines with a widest
     * of 100 give y 93, a band of 38 and text at x 45.
     */
    public static void setBands(int id, int textOffset, int lineCount, int left, int right)
    {
        titleIndex = id;
        leftBandWidth = left;
        rightBandWidth = right;
        needsRedraw = 1;
        if(lineCount <= 0)
            return;
        int width = 0;
        for(int i = 0; i < lineCount; i++)
        {
            String s;
            int maxW = GameEngine.stringWidth(s = getString(textOffset + i));
            if(width < maxW)
                width = maxW;
        }

        int h = 16;
        int y = 21 + ((192 - h * lineCount) >> 1);
        leftBandWidth = (176 - width) >> 1;
        int x = leftBandWidth + 7;
        for(int i = 0; i < lineCount; i++)
        {
            String s;
            GameEngine.menuLabels[i] = GameEngine.createLabel(s = getString(textOffset + i));
            GameEngine.menuLabels[i].init(39, x, y + h * i, -99, -99, 0, 6, 2, true);
            GameEngine.menuLabels[i].show();
        }

        GameEngine.menuLabelCount = lineCount;
        GameEngine.selectionBar.persistent = true;
        GameEngine.menuActive = true;
        GameEngine.menuItemCount = lineCount;
        GameEngine.menuSelection = 0;
        GameEngine.selectionBar.x = GameEngine.menuLabels[0].x;
        GameEngine.selectionBar.y = GameEngine.menuLabels[0].y + 1;
        GameEngine.selectionBar.show();
        needsRedraw = 1;
    }

    /**
     * Same layout as setBands, but row i reads string textOffset + languageCodes[i], so the
     * language list follows the order set by loadLanguage; both bands start at 0 before the left
     * width is recomputed.
     */
    private static void setMenuItems(int id, int textOffset, int lineCount)
    {
        titleIndex = id;
        leftBandWidth = 0;
        rightBandWidth = 0;
        needsRedraw = 1;
        int width=0,i,maxW;
        int h,y,x;
        for(i = 0; i < lineCount; i++)
        {
            String s;
            maxW = GameEngine.stringWidth(s = getString(textOffset + languageCodes[i]));
            if(width < maxW) width = maxW;
        }
        h = 16;
        y = 21 + ((192 - h * lineCount) >> 1);
        leftBandWidth = (176 - width) >> 1;
        x = leftBandWidth + 7;
        for(int i2 = 0; i2 < lineCount; i2++)
        {
            String s;
            GameEngine.menuLabels[i2] = GameEngine.createLabel(s = getString(textOffset + languageCodes[i2]));
            GameEngine.menuLabels[i2].init(39, x, y + h * i2, -99, -99, 0, 6, 2, true);
            GameEngine.menuLabels[i2].show();
        }
        GameEngine.menuLabelCount = lineCount;
        GameEngine.selectionBar.persistent = true;
        GameEngine.menuActive = true;
        GameEngine.menuItemCount = lineCount;
        GameEngine.menuSelection = 0;
        GameEngine.selectionBar.x = GameEngine.menuLabels[0].x;
        GameEngine.selectionBar.y = GameEngine.menuLabels[0].y + 1;
        GameEngine.selectionBar.show();
        needsRedraw = 1;
    }

    /**
     * Draws up to four horizontal lines from row y down, one per bandColors entry.
     */
    private static void drawTopLines(Graphics g, int y)
    {
        int min = Math.min(4, bandColors.length);
        for(int i = 0; i < min; i++)
        {
            g.setColor(bandColors[i]);
            g.drawLine(0, y+ i, 176, y + i);
        }
    }

    /**
     * Clips to the rectangle, fills it with black at alpha 0x7f and draws the four coloured lines
     * along its top and bottom edges; the clip stays set when the method returns.
     */
    public static void drawFrame(Graphics g, int x, int y, int w, int h)
    {
        int min = Math.min(4, bandColors.length);
        g.setClip(x, y, w, h);
        fillStripeBlock(g, x, y, w, h, 0x7f000000);
        drawTopLines(g, y);
        drawTopLines(g, y + h - min);
    }

    /**
     * Tells whether row or action i is an action in context id. For 89 that is actions 3 to 7 and
     * 13; for 91, option rows 1, 2 and 4, after undoing the language-row shift; for 26, values 2
     * and 3. Any other id gives false.
     */
    static boolean isValidAction(int id, int i)
    {
        if(id == 89)
        {
            if(i != 3 && i != 4 && i != 5 && i != 6 && i != 7 && i != 13)
                return false;
            else
                return true;
        }
        if(id == 91)
        {
            if(forcedLanguage && i >= 3)
                i--;
            if(i != 1 && i != 2 && i != 4)
                return false;
            else
                return true;
        }
        if(id == 26)
            if(i != 2 && i != 3)
                return false;
            else
                return true;
        else
            return false;
    }

    /** 加载锁形精灵图标 */
    private static void createLockSprites()
    {
        try
        {
            lockSprites = new Sprite[lockSpriteCount];
            for(int i = 0; i < lockSpriteCount; i++)
            {
                lockSprites[i] = new Sprite(168, 70, -1, 0, false, 0);
                lockSprites[i].layer = 2;
                lockSprites[i].anchor = 9;
                lockSprites[i].style = 0;
                lockSprites[i].show();
            }
            return;
        }
        catch(Exception exception)
        {
            System.out.println((new StringBuffer()).append("loadLockSprite: ").append(exception).toString());
            return;
        }
    }

    /**
     * Drops the lock references; the array must exist, which createLockSprites ensures before the
     * menu is used.
     */
    static void clearLockSprites()
    {
        for(int i = 0; i < lockSpriteCount; i++)
            lockSprites[i] = null;

    }

    /**
     * Hides each existing lock icon; a failure, such as the array not yet existing, is logged
     * instead of thrown.
     */
    static void removeLockSprites()
    {
        try
        {
            for(int i = 0; i < lockSpriteCount; i++)
                if(lockSprites[i] != null)
                    lockSprites[i].hide();

            return;
        }
        catch(Exception exception)
        {
            System.out.println((new StringBuffer()).append("removeLockSpriteFromDrawList: ").append(exception).toString());
            return;
        }
    }

    /**
     * Places lock i beside label slot i at x 137, two pixels below the row's y, the same spot the
     * cursor icon uses, and shows it.
     */
    private static void addLockSprite(int i, int j)
    {
        try
        {
            lockSprites[i].setPosition(137, j + 2);
            if(lockSprites[i] != null)
                lockSprites[i].show();
        }
        catch(Exception exception)
        {
            System.out.println((new StringBuffer()).append("addLockSpriteToDrawList: ").append(exception).toString());
            return;
        }
    }

    /**
     * Moves every existing lock icon by i pixels so they follow the labels during a menu scroll.
     */
    private static void scrollLockSprites(int i)
    {
        try
        {
            for(int k = 0; k < lockSpriteCount; k++)
                if(lockSprites[k] != null)
                    lockSprites[k].y += i;

            return;
        }
        catch(Exception exception)
        {
            System.out.println((new StringBuffer()).append("scrollLockSprite: ").append(exception).toString());
            return;
        }
    }

    /**
     * Creates the three labels once and re-initialises them on each call. The first sits at y 90;
     * after it, y becomes 120 and i * 20 is added, placing the others at 140 and 160. The middle
     * label gets style 2.
     */
    public static void createLevelButtons()
    {
        if(levelSprites == null)
            levelSprites = new Sprite[3];
        int y = 90;
        for(int i = 0; i < levelSprites.length; i++)
        {
            if(levelSprites[i] == null)
                levelSprites[i] = GameEngine.createLabel(((String) (null)));
            levelSprites[i].init(39, 88, y + i * 20, -99, -99, 1, 6, 2, false);
            y = 120;
        }

        GameEngine.setLabelText(levelSprites[0], getString(522));
        GameEngine.setLabelText(levelSprites[1], getString(523));
        GameEngine.setLabelText(levelSprites[2], getString(524));
        levelSprites[1].style = 2;
    }

    /**
     * Repaints, clears the top and bottom bars and shows the three labels; createLevelButtons must
     * have run first.
     */
    public static void showLevelButtons()
    {
        getCanvas().requestRepaint(true);
        clearBars(GameEngine.graphics);
        for (Sprite levelSprite : levelSprites) {
            levelSprite.show();
        }
    }

    /**
     * Hides and releases the three labels and drops the array, so the next createLevelButtons
     * builds new ones.
     */
    public static void destroyLevelButtons()
    {
        for(int i = 0; i < levelSprites.length; i++)
        {
            levelSprites[i].hide();
            GameEngine.releaseLabel(levelSprites[i]);
        }

        levelSprites = null;
    }

    /**
     * Same as createLevelButtons for two labels, placed at y 80 and 130 without a per-index step;
     * the second gets style 2.
     */
    public static void createGameButtons()
    {
        if(extraSprites == null)
            extraSprites = new Sprite[2];
        int y = 80;
        for(int i = 0; i < extraSprites.length; i++)
        {
            if(extraSprites[i] == null)
                extraSprites[i] = GameEngine.createLabel(((String) (null)));
            extraSprites[i].init(39, 88, y, -99, -99, 1, 6, 2, false);
            y = 130;
        }

        GameEngine.setLabelText(extraSprites[0], getString(527));
        GameEngine.setLabelText(extraSprites[1], getString(528));
        extraSprites[1].style = 2;
    }

    /**
     * Repaints, clears the bars and shows both labels; createGameButtons must have run first.
     */
    public static void showGameButtons()
    {
        getCanvas().requestRepaint(true);
        clearBars(GameEngine.graphics);
        for (Sprite extraSprite : extraSprites) {
            extraSprite.show();
        }
    }

    /**
     * Hides and releases both labels and drops the array.
     */
    public static void destroyGameButtons()
    {
        for(int i = 0; i < extraSprites.length; i++)
        {
            extraSprites[i].hide();
            GameEngine.releaseLabel(extraSprites[i]);
        }
        extraSprites = null;
    }
}
