/*
 * Runs a zoo-management game on a full-screen canvas: a background thread calls update() to
 * advance a state machine keyed by screenState, then repaint() leads to paint(), which shows three
 * timed splash images before handing over to drawFrame(). The key handlers turn key presses into
 * the navKeys and pressedKeys codes. update() reads those codes and clears them at the end of
 * every tick, so each press is acted on once. Month, funds, rating, stars, the 7x7 map, exhibit
 * slots and ads live in fields shared by update and the drawing code. saveGame persists them as
 * one 210-byte record store entry and loadGame reads them back. Dialog text is revealed one
 * character per tick from the messages table by parseMessage into dialogLines, and drawPanel shows
 * two of those lines at a time.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Calendar;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Runs its own tick loop through Runnable. update and keyPressed both lock this instance, so a key
 * press cannot replace navKeys or pressedKeys while a tick is reading them. keyRepeated and paint
 * do not take that lock.
 */
class ZooCanvas extends FullCanvas implements Runnable {

    // ---- rendering / layout ----
    boolean clipMode;           // true 时裁剪区包含顶部状态栏
    /**
     * Set in the constructor to (width - 240) / 2. toScreenX adds it plus 56 to every logical x,
     * which centres the 128-pixel play area; offsetY does the same vertically.
     */
    int offsetX;                // 全局坐标偏移 X
    int offsetY;                // 全局坐标偏移 Y
    /**
     * Shared by all instances and read only through nextRandom, which keeps results non-negative.
     */
    static Random random = new Random();

    // ---- display / ui state ----
    int drawState;              // 大于 0 时重绘对话面板
    /**
     * Value 1 also makes drawFrame redraw on every frame, which the moving walkers and cursor
     * need. With value 2 the map is shown but redrawn only on state changes or while drawState is
     * above 0.
     */
    int menuMode;               // 0 面板界面，1/2 地图界面
    int painting = 0;           // 正在绘制时为 1
    /**
     * Codes written by keyPressed: 65536 confirm (select, 5 or fire), 131072 back, 4096, 8192,
     * 16384 and 32768 for up, left, right and down, 4608 for '#' and 2048 for '*'. update resets
     * it to 0 at the end of every tick.
     */
    long pressedKeys = 0;       // 当前帧按下的键
    /**
     * Holds only the four direction codes. keyRepeated sets this field while clearing pressedKeys,
     * so a held key scrolls lists but never confirms.
     */
    long navKeys = 0;           // 方向键
    /**
     * Selects the case in update's switch and the screen drawn by drawFrame, and -1 stops the run
     * loop. Many states are left with ++, so adjacent numbers form chains. For example, 140 starts
     * message 23 and moves to 141, and the dialog machine moves on to 142 when it reaches the '＃'
     * at the end of that message.
     */
    int screenState = 0;        // 当前界面状态
    /**
     * Screen state drawn by the previous drawFrame, and a difference forces a redraw.
     * checkConfirm(0) sets it to -1 on an idle tick so that the next frame redraws as well.
     */
    int lastState = 0;
    int spareCounter = 0;

    // ---- game state ----
    int maxLevel = 10;
    /**
     * Set when a saved game resumes from the main menu. drawFrame clears it after filling the
     * whole display grey and repainting the status bar.
     */
    boolean needsFullRedraw;    // 强制整屏重绘
    byte spareByte = 0;

    // ---- images ----
    int loadedImageId;          // 当前加载的背景编号：1 bg1, 2 map1
    private Image background;   // 当前背景
    private Image fontImage;    // 数字字体/箭头
    private Image cursorImage;  // 地图光标图
    /**
     * Loaded by drawFrame when the map view opens and set back to null when the panel view is
     * drawn.
     */
    private Image[] itemImages = new Image[2]; // 0 small, 1 large
    /**
     * loadAssets fills only element [0] of rows 0..2. drawMap picks a row through pairSprites and
     * skips any null entry.
     */
    private Image[][] walkerImages = new Image[4][3]; // 跑动人物等
    private Image keeperImage;  // 饲养员图
    private Image pageImage;    // 对话页图片
    /**
     * One string per line of the message being shown. parseMessage appends to these strings, and
     * clearDialogLines resets all nine to empty strings.
     */
    private String[] dialogLines = new String[9]; // 对话文本行

    // ---- text/dialog fields ----
    int charPos;            // 当前字符位置
    int lineIndex;          // 当前行
    int cursor;             // 对话滚动行
    int savedCharPos;
    int savedLineIndex;
    int savedCursor;
    /**
     * Highest cursor value reached while revealing. In the wait-for-page state the down key may
     * scroll the two visible lines up to this value.
     */
    int maxCursor;
    /**
     * Index into messages. parseMessage advances it at the end of each entry, so one dialog covers
     * consecutive entries from its start index up to the first '＄' or '＃'.
     */
    int textIndex;          // 当前显示的消息索引
    int spareInt;
    int spareInt2;
    String[] argStrings = new String[2]; // 消息中＠和＆的替换文本

    // ---- menu / selection ----
    short menuIndex;        // 当前选中项
    short scrollOffset;     // 滚动偏移
    /**
     * State 101 stores the chosen menu position here and state 100 restores it, so the command
     * menu reopens on the same item after each sub-screen.
     */
    short pendingMenu;      // 缓存菜单索引
    short pendingScroll;    // 缓存滚动偏移
    /**
     * Map cursor column 0..6, with rows in gridY. moveCursor wraps both at the edges.
     */
    short gridX;            // 地图光标 X
    short gridY;            // 地图光标 Y
    /**
     * Also holds the ad type index in states 162..166, and serves as a scratch slot number while
     * keepers are assigned in state 581.
     */
    short selectedAnimal;   // 选中的动物
    /**
     * Shared timer: counts up to 50 in state 5, counts keeper work ticks in state 582, and holds
     * the removal animation frame (-1 meaning none) that drawMap reads in states 590..591.
     */
    short animCounter;      // 通用动画计数
    /**
     * Value -1 means no page image should be drawn. startDialog reloads the image only when the
     * requested id differs.
     */
    int loadedPage = -1;    // 当前加载的对话页编号

    int dialogState = 0;    // 对话进度：0 无, 1 逐字显示, 2 等待翻页, 3 等待输入
    /**
     * Indexed by a visitor pair's slotState (0..7) and then by walker % 2. The value is a
     * walkerImages row, and -1 hides that member of the pair. For example, state 1 shows only the
     * even member, using sprite row 2.
     */
    int[][] pairSprites = {
        {0, -1}, {2, -1}, {1, 2}, {0, 1},
        {2, -1}, {1, -1}, {0, 1}, {1, -1}
    };
    /**
     * Counts simulateVisitors calls in one viewing session. A new pair may enter on every multiple
     * of 24, and the session can end once the count passes 240.
     */
    int tickCounter;        // 地图动画计数

    // 地图上的行人/游客数据
    short[] columns = new short[12];
    short[] rows = new short[12];
    /**
     * Value 9 marks a keeper.
     */
    short[] slotState = new short[12];   // -1 空 / 0-7 / 9
    /**
     * Sub-step within the current cell, counting up to 3 - speedLevel before the walker steps. A
     * negative start makes a walker wait before moving.
     */
    short[] moveProgress = new short[12];
    short[] direction = new short[12];
    /**
     * Ticks a walker stands still in front of an exhibit. The lead member of a pair sets this
     * value for both members.
     */
    short[] delays = new short[12];
    /**
     * For visitors, an interest score that decays randomly and rises at exhibits, and satisfaction
     * on exit is derived from it. For keepers, the slot number they tend.
     */
    short[] interest = new short[12];
    /**
     * Rebuilt by drawMap on every frame from rows and progress; sortKey holds the vertical
     * position used to order each pair.
     */
    short[] drawOrder = new short[12];
    short[] sortKey = new short[12];

    // 状态栏上次绘制的数值
    short lastMonth = -1;
    short lastStarLevel;
    short lastFunds;
    short lastRating;

    // 候选动物列表
    short[] candidates = new short[28];
    short candidateCount;
    /**
     * Per exhibit slot. Set to 5 - speedLevel when a visitor looks at the exhibit and decremented
     * on each drawMap frame, and drawItem uses its parity to alternate sprite frames.
     */
    short[] flashTimers = new short[30];

    // 全局数值
    short gameMonth;
    /**
     * Saved phase: 0 instruction screen, 1 command panel, 2 viewing, 4 report, -1 game over or no
     * save. The main menu's continue entry resumes from this value.
     */
    short mode;
    /**
     * Stars 0..5. Every third month it moves one step toward the capped rating / 20, and state 91
     * runs the success ending once it reaches 5.
     */
    short starLevel;
    /**
     * Starts at 300 on a new game. It is stored in the record as a sign byte plus two base-128
     * bytes.
     */
    short funds;
    /**
     * Kept within 0..120 by simulateVisitors and lowered by some monthly events. Only values up to
     * 100 count toward the star target.
     */
    short rating;
    /**
     * Price 1..9, wrapping in state 152. Monthly income is this price times visitorsToday.
     */
    short ticketPrice;
    /**
     * Keepers 0..5, each costing 10 per month. State 581 assigns each keeper to an exhibit.
     */
    short keeperCount;
    /**
     * Consecutive months ending with negative funds. The second such month ends the game.
     */
    short failCount;
    /**
     * Reset to 0 at each month start. When it is above 0, leaving visitors gain a bonus from the
     * exhibits showing that animal id.
     */
    short zone;
    /**
     * Visitors who left through the bottom row this month. The report multiplies it by ticketPrice
     * to get income.
     */
    int visitorsToday;
    /**
     * Per animal id: 0 not imported, 1..4 importing (raised by one each month end), 5 available to
     * exhibit.
     */
    byte[] animalStatus = new byte[28];
    /**
     * Each cell is -1 where no exhibit may stand, 0 for an empty plot, or 1..29 for an exhibit
     * slot number that indexes animalSlots.
     */
    short[][] mapGrid = new short[7][7];
    /**
     * Per slot: [0] animal id, with 40 marking the removal animation; [1] a use counter that
     * visitors raise and keepers lower, and reaching 100 removes the exhibit; [2] the keeper index
     * or -1. Map code uses slots 1..29 only.
     */
    short[][] animalSlots = new short[40][3];
    /**
     * Months left for each of the four paid ad types. Index 4 holds free publicity from random
     * events and is not written by saveGame.
     */
    short[] adsRunning = new short[5];
    short musicFlag;
    /**
     * Speed 0..2. A higher value shortens walker steps and keeper shifts and lengthens the sleep
     * in run.
     */
    short speedLevel;
    /**
     * Chooses the drawPanelBox look: 0 plain blue, 1 bordered blue, any other value a bordered
     * gradient.
     */
    short frameStyle;
    Image spareImage1;
    int spareInt4;
    Image menuImage;
    Image spareImage2;
    Image indexImage;
    Image spareImage3;

    // ---- static content ----
    int helpScroll = 0;
    int aboutScroll = 0;
    String[] aboutLines = new String[]{
        "               关于",
        "发行:",
        "示例发行商",
        "客服E-MAIL：",
        "service@publisher.example",
        "客服电话：",
        "000-00000000",
        "内容提供:示例工作室 "
    };

    public static String[] helpLines = new String[]{
        "               帮助",
        " [游戏简介]",
        "        这是一个经营类",
        "的游戏，玩家要用自",
        "己的经营理念来经营",
        "动物乐园。玩家作为",
        "动物乐园的园长，五",
        "年之内以五星级的动",
        "物乐园为目标而努力。",
        " [玩法说明]",
        "        通过菜单中的",
        "“引进，展出”等指令，",
        "并通过一定的宣传，吸",
        "引游客进入动物乐园，",
        "逐渐提高知名度，提升",
        "星级。",
        " [按键信息]",
        "方向上/2键：光标向上",
        "方向左/4键：光标向左",
        "方向下/8键：光标向下",
        "方向右/6键：光标向右",
        "数字5键：确定",
        "左软键:确定,菜单",
        "右软键：返回"
    };

    public static String[] blankLines = new String[]{""};

    // 资源
    Image backIcon;
    Image okIcon;

    // 地图图块布局
    static int[][] mapLayout = new int[][]{
        {1, 2, 3, 10, 1, 2, 4},
        {9, 10, 9, 10, 9, 10, 10},
        {9, 10, 9, 10, 5, 6, 3},
        {9, 10, 9, 10, 10, 10, 9},
        {9, 10, 9, 10, 10, 10, 9},
        {9, 10, 9, 10, 1, 2, 7},
        {8, 10, 5, 6, 7, 10, 10}
    };

    // 绘制 / 显示
    Graphics graphics;
    Display display;

    // 命令
    Command[] commands = new Command[10];
    int spareInt5;
    int spareInt6;

    // 帧控制
    long nextFrameTime;
    long frameNow;
    Thread gameThread;

    // 字体排版缓存
    Font font;
    /**
     * Half the pixel width of eight Latin characters, capped at 51. drawRow uses it to place panel
     * text.
     */
    int charWidth;
    /**
     * Half the font height minus the baseline position. The text helpers add it to their
     * bottom-anchored y.
     */
    int textBaseline;

    // 日历
    int savedMonth;
    int savedDay;
    int monthIndex;
    int dayOfMonth;
    int lastPlayDay;

    // 配置表索引与配置
    static int configIndex = 23;
    /**
     * Rows of four values: [0] font choice, [1] vertical text offset used by toScreenTextY, [2]
     * music gate (above 20 enables music), [3] frame style, which also sets the starting speed as
     * 2 minus this value.
     */
    static final byte[][] configTable = {

        {
            0, 1, 0, 2
        },
        {
            1, -2, 10, 0
        },
        {
            1, -2, 10, 0
        },
        {
            2, 0, 20, 0
        },
        {
            1, -1, 20, 0
        },
        {
            1, 1, 20, 0
        },
        {
            1, 0, 20, 0
        },
        {
            1, -1, 20, 1
        },
        {
            1, -1, 20, 1
        },
        {
            2, -1, 20, 1
        },
        {
            2, 0, 20, 1
        },
        {
            1, -1, 21, 1
        },
        {
            2, 0, 25, 2
        },
        {
            1, -1, 25, 2
        },
        {
            1, 0, 25, 2
        },
        {
            1, 0, 25, 2
        },
        {
            1, 0, 25, 2
        },
        {
            1, -1, 25, 2
        },
        {
            2, 0, 25, 2
        },
        {
            2, 0, 25, 2
        },
        {
            0, 0, 30, 2
        },
        {
            0, 0, 30, 2
        },
        {
            0, -1, 30, 2
        },
        {
            0, -1, 30, 2
        }
    };

    private static GameMIDlet midlet;
    private Display displayRef;

    Image spareImage4;
    int pendingBackup = -1;
    /**
     * Splash phase fields: each of the three images is loaded once when its phase starts and
     * dropped when the phase ends.
     */
    Image mobileLogo;
    long logoStart;
    long logoNow;
    boolean needLoadLogo = true;
    boolean needLoadBox = true;
    Image boxImage;
    long boxStart;
    long boxNow;
    Image splashImage;
    long splashStart;
    long splashNow;
    boolean needLoadSplash = true;
    boolean spareFlag;
    /**
     * Goes 0, 1, 2 and then 7. Only phase 7 draws the game and accepts game keys.
     */
    int splashPhase = 0;

    static final int FIRST_SLOT = 0;
    static final int SECOND_SLOT = 1;
    static final int THIRD_SLOT = 2;
    static final int MAX_SLOT = 7;
    Graphics spareGraphics;
    /**
     * Soft key codes that keyPressed compares directly, because they fall outside the digit range.
     */
    static final int KEY_SELECT = -6;
    static final int KEY_BACK = -7;
    int loadCount;
    int saveCount;
    boolean saving = false;
    /**
     * Set by checkConfirm(1) on an idle tick. drawFrame then alternates a blinking icon at the
     * bottom while the screen state stays the same.
     */
    boolean showBlink = false;
    int blinkFrame = 0;

    // 游客行走方向表
    final byte[][] turnTable = new byte[][]{
        {3, 4, 4, 0, 3, 4, 4},
        {3, 0, 1, 0, 3, 0, 0},
        {3, 0, 1, 0, 2, 2, 3},
        {3, 0, 1, 0, 0, 0, 3},
        {3, 0, 1, 0, 0, 0, 3},
        {3, 0, 1, 0, 3, 4, 4},
        {3, 0, 1, 4, 4, 0, 0}
    };
    /**
     * Per path cell, the direction (0 up, 1 right, 2 down, 3 left) to the neighbouring plot it
     * faces. Both -1 and 9 mean no neighbouring plot.
     */
    final byte[][] stepTable = new byte[][]{
        {9, 2, 1, -1, 3, 3, 2},
        {0, -1, 1, -1, 0, -1, -1},
        {1, -1, 3, -1, 0, 0, 2},
        {1, -1, 1, -1, -1, -1, 3},
        {0, -1, 3, -1, -1, -1, 3},
        {1, -1, 0, -1, 0, 3, 2},
        {0, -1, 3, 3, 1, -1, -1}
    };

    // 菜单项目
    final String[] menuLabels = {
        "展出",
        "引进",
        "员工",
        "门票",
        "宣传",
        "预览",
        "主菜单",
        "下一步"
    };
    final String[][] menuHelp = {
        {
            "将动物展出"
        },
        {
            "从别的地方引",
            "进新的动物"
        },
        {
            "雇用员工",
            "和解雇员工"
        },
        {
            "设定门票价格"
        },
        {
            "做宣传活动"
        },
        {
            "看具体的情况"
        },
        {
            "返回主菜单"
        },
        {
            "进入下一个界面"
        }
    };
    final String[] buttonLabels = {
        "预览",
        "主菜单"
    };
    final String[][] cancelHelp = {
        {
            "看具体的情报"
        },
        {
            "返回主菜单"
        }
    };

    // 广告
    final String[] adTypes = {
        "海报",
        "传单",
        "报纸杂志",
        "电视广告"
    };
    /**
     * Costs written here must agree with the amounts that states 704 and 710 charge.
     */
    final String[][] adDescriptions = {
        {
            "去外面贴海报。",
            "一个月5元"
        },
        {
            "车站前面发散传单。",
            "一个月10元"
        },
        {
            "在报纸杂志上登",
            "广告。一个月30元"
        },
        {
            "电视上播放广告。",
            "一个月60元"
        }
    };

    // 地图初始矩阵
    final byte[][] initialMap = new byte[][]{
        {-1, -1, -1, 0, -1, -1, -1},
        {-1, 0, -1, 0, -1, 0, 0},
        {-1, 0, -1, 0, -1, -1, -1},
        {-1, 0, -1, 0, 0, 0, -1},
        {-1, 0, -1, 0, 0, 0, -1},
        {-1, 0, -1, 0, -1, -1, -1},
        {-1, 0, -1, -1, -1, 0, 0}
    };

    // 动物名称
    final String[] animalNames = {
        "",
        "铃兰",
        "天鹅",
        "乌龟",
        "蜥蜴",
        "孔雀",
        "穿山甲",
        "紫貂",
        "骆驼",
        "河狸",
        "藏羚羊",
        "豹",
        "鸵鸟",
        "梅花鹿",
        "松鼠",
        "斑马",
        "树袋熊",
        "猴子",
        "鳄鱼",
        "华南虎",
        "长颈鹿",
        "狼",
        "狐狸",
        "狮子",
        "河马",
        "棕熊",
        "熊猫",
        "大象",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", ""
    };

    /**
     * Per animal id: sheet (0 small, 1 large), source x, source y, and 1 when a second animation
     * frame sits 13 pixels to the right.
     */
    final int[][] itemFrames = new int[][]{
        {
            0, 0, 0, 0
        },
        {
            0, 0, 0, 0
        },
        {
            0, 13, 0, 0
        },
        {
            0, 39, 0, 0
        },
        {
            0, 52, 0, 0
        },
        {
            0, 26, 0, 0
        },
        {
            0, 65, 0, 0
        },
        {
            0, 78, 0, 0
        },
        {
            0, 91, 0, 0
        },
        {
            0, 78, 14, 1
        },
        {
            0, 0, 26, 1
        },
        {
            0, 26, 26, 1
        },
        {
            0, 0, 13, 1
        },
        {
            0, 26, 26, 1
        },
        {
            0, 0, 39, 1
        },
        {
            0, 26, 39, 1
        },
        {
            0, 52, 39, 1
        },
        {
            0, 78, 26, 1
        },
        {
            1, 0, 0, 1
        },
        {
            1, 26, 0, 1
        },
        {
            0, 52, 13, 1
        },
        {
            1, 52, 0, 1
        },
        {
            0, 52, 26, 1
        },
        {
            1, 52, 13, 1
        },
        {
            1, 78, 13, 1
        },
        {
            1, 78, 0, 1
        },
        {
            1, 0, 13, 1
        },
        {
            1, 26, 13, 1
        }
    };

    final String[][] animalDescriptions = new String[][]{
        {
            ""
        },
        {
            "用来点缀动", "物乐园的花草"
        },
        {
            "湖泊、池沼或其", "他水域中游泳自如"
        },
        {
            "一般生活在河、", "湖、沼泽、水库"
        },
        {
            "为中小型陆栖动物", ",体型一般较细长"
        },
        {
            "非常的漂亮，能", "够吸引游人的眼光"
        },
        {
            "多在山麓地带草丛", "中地方挖穴而居"
        },
        {
            "体躯细长,四肢", "短健，肉食性动物"
        },
        {
            "躯体高大,有“沙", "漠之舟”的称呼"
        },
        {
            "善游泳和潜水，", "主要在夜间活动"
        },
        {
            "中国青藏高原", "的特有动物"
        },
        {
            "体型与虎相似,为", "大中型食肉兽类"
        },
        {
            "生活在沙漠草原", "地带，嗅听觉灵敏"
        },
        {
            "毛棕黄色，遍布鲜", "明白色梅花斑点"
        },
        {
            "很可爱，", "喜欢吃松果"
        },
        {
            "全身有斑纹", "的一种脊椎动物"
        },
        {
            "又名考拉，", "长相酷似小熊"
        },
        {
            "非常机灵，喜欢", "到处乱跑乱跳"
        },
        {
            "属脊椎类两", "栖爬行动物"
        },
        {
            "我国特有的虎种，", "非常的珍贵"
        },
        {
            "哺乳动物,颈很", "长,故称长颈鹿"
        },
        {
            "凶悍、残忍的", "一种肉食动物"
        },
        {
            "属食肉目犬", "科非常狡猾"
        },
        {
            "非常凶猛的", "食肉动物"
        },
        {
            "每天大部", "分时间在水中"
        },
        {
            "主要栖息在寒", "温带针叶林中"
        },
        {
            "我国的国宝，", "喜欢吃竹叶"
        },
        {
            "主食竹笋、竹嫩", "叶、野芭蕉等"
        }
    };

    /**
     * Per animal id: [0] exhibit cost, [1] stars needed to import, [2] attraction (visitors with
     * interest up to ten times it stop to watch), [3] import price, [4] months the import takes.
     */
    final int[][] animalStats = new int[][]{
        {
            0, 0, 0, 0, 0
        },
        {
            1, 0, 0, 10, 1
        },
        {
            4, 1, 0, 20, 1
        },
        {
            8, 2, 1, 20, 1
        },
        {
            20, 3, 2, 20, 2
        },
        {
            20, 0, 2, 20, 2
        },
        {
            10, 1, 3, 20, 2
        },
        {
            15, 2, 4, 30, 2
        },
        {
            15, 3, 5, 20, 2
        },
        {
            20, 0, 3, 20, 3
        },
        {
            20, 1, 3, 20, 3
        },
        {
            20, 2, 3, 20, 3
        },
        {
            50, 0, 6, 30, 2
        },
        {
            60, 1, 6, 20, 2
        },
        {
            60, 2, 6, 20, 2
        },
        {
            30, 0, 3, 20, 2
        },
        {
            40, 2, 2, 20, 3
        },
        {
            40, 3, 2, 30, 2
        },
        {
            50, 0, 6, 30, 2
        },
        {
            60, 1, 7, 30, 2
        },
        {
            50, 0, 6, 20, 2
        },
        {
            60, 1, 7, 30, 2
        },
        {
            80, 3, 8, 30, 3
        },
        {
            70, 2, 6, 30, 3
        },
        {
            80, 3, 8, 30, 3
        },
        {
            70, 2, 8, 40, 3
        },
        {
            100, 4, 9, 40, 3
        },
        {
            100, 4, 9, 40, 3
        }
    };

    private final String[] visitorComments = new String[]{
        "不好玩",
        "没想象的好玩",
        "没什么意思",
        "不过如此",
        "没什么特别的地方",
        "就这样吧",
        "还不错",
        "感觉满好玩的",
        "下次还来玩",
        "很好玩",
        "没什么",
        "下次再来看吧",
        "还是不进去看了"
    };

    /**
     * Dialog text split into short entries, each shown as one line. Start indices passed to
     * startDialog must point at the first entry of a message, and each message must end in '＄' or
     * '＃'.
     */
    private final String[] messages = new String[]{
        "园长、我", "们的目标", "是五年之", "内把动物", "乐园变成",
        "五星级。＄", "好了，这", "个月大家努", "力点吧。＄", "已经从别",
        "的地方引", "进新动物。", "吸引更多人", "来参观。＄", "现在还",
        "不能引进新", "的动物。＄", "我们去动", "物乐园看", "看,希望",
        "有很多", "的客人", "来游玩。＄", "饲养员是", "＠人。需要几个",
        "饲养员?＃", "饲养员定为", "＠人。", "每个月", "的支出", "是＆元。＄", "现在的门票是",
        "＠元。设", "为多少?＃", "门票设为", "＠元。＄", "进行什么样的宣",
        "传活动？＃", "「＠」需要", "进行", "几个月？＃", "把「＠」进行",
        "＆个月。", "进行＠ ", "可以吸引", "游客。＄", "报告这个月", "的结果。＄",
        "这个月的游", "客是＠人。收入", "是＆元。＄", "经费等的支", "出是＠元。", "利益",
        "是＆元。＄", "恩！", "干的很好", "我们需要再", "接再厉！＄", "照情况来看，",
        "我想,我", "们还需要", "更加的", "努力", "才可以。＄", "啊！！！",
        "没有钱了。", "想点", "办法。＄", "哇、没有", "经费了。继",
        "续这样下", "去的话", "就要", "破产啊！", "怎么办？＄", "唉、这个月",
        "又亏了，要", "和动物乐园", "离别了。", "再见。＄", "干得好!",
        "评价为", "＠星的动物", "乐园!＄", "已经被评", "价为＠星的",
        "动物", "乐园。＄", "园长!", "「＠」是很", "人气的内",
        "容记载在", "杂志上。", "我们也", "引进吧!＄", "园长!这个",
        "动物乐园", "已经在", "杂志上", "介绍了!这",
        "样会来很",
        "多客人!＄", "园长、",
        "感觉到",
        "不好的",
        "传闻要",
        "扩散。＄",
        "园长、",
        "回来了!",
        "更加",
        "努力吧!＄", "园长、成",
        "了谁都能",
        "佩服的",
        "美好的动",
        "物乐园。＄", "和父亲约",
        "定总算要",
        "完成了!＄", "园长，",
        "和父亲约",
        "定5年时间已",
        "经过了。＄", "虽然没有",
        "成为５星的",
        "动物乐园但",
        "还算是",
        "好的动物",
        "乐园。＄", "有机会的话",
        "我们",
        "再一起来",
        "经营动物",
        "乐园吧。＄",
        "园长!",
        "动物乐园",
        "在电视上",
        "已经介绍!",
        "来很多",
        "客人的话",
        "多好!＄",
        "园长!有",
        "名的姐妹",
        "来看这个",
        "动物乐园",
        "成了可以",
        "宣传的",
        "话题！＄",
        "园长!",
        "我们竟然",
        "中奖了！用",
        "这笔资金",
        "建设很好",
        "的动物乐",
        "园吧！＄",
        "园长!",
        "不好了！",
        "我们的钱",
        "被偷走了！",
        "哎呀怎",
        "么办？＄"
    };

    static int spareStatic2 = -1;
    int toggleValue = 0;
    volatile int spareVolatile = 1;
    private static int spareStatic = -1;

    /**
     * 加载必要资源。
     */
    void loadAssets() {
        // Keeping painting at 1 makes paint return at once, so no frame is drawn while images are
        // half loaded.
        painting = 1;
        fontImage = loadImage("font");
        cursorImage = loadImage("cur");

        // Only the first frame of walker sheets 0..2 is loaded.
        for (int i = 0; i < 3; i++) {
            walkerImages[i][0] = loadImage("c" + i + "a");
        }
        keeperImage = loadImage("c4");
        screenState = 0;
        painting = 0;
    }

    /**
     * 主逻辑 tick：处理输入并推进界面/模拟。
     */
    public synchronized void update() {
        if (dialogState > 0 && dialogState < 3) {
            switch (dialogState) {
                case 1: {
                    drawState = 1;
                    // One character per tick. A return of 3 means '＃': the next state takes input
                    // while the text stays visible. A return of 2 means '＄', and 1 means a third
                    // or later line started, so the panel redraws scrolled.
                    short messageStatus = this.parseMessage();
                    if (messageStatus == 3) {
                        dialogState = 3;
                        ++this.screenState;
                        break;
                    }
                    if (messageStatus == 2) {
                        dialogState = 2;
                        break;
                    }
                    if (messageStatus == 1) {
                        drawState = 2;
                    }

                    // Confirm during reveal only forces a redraw; the text keeps appearing one
                    // character per tick.
                    if (this.pressedKeys == 65536L) {
                        drawState = 2;
                    }
                    break;
                }
                case 2:
                    // Up and down scroll the two visible lines between 0 and maxCursor. Confirm
                    // closes the dialog and steps to the next state, for example 90 to 91.
                    this.checkConfirm(1);
                    if (this.navKeys == 4096L) {
                        if (this.cursor > 0) {
                            --this.cursor;
                            this.drawState = 2;
                        }
                    } else if (this.navKeys == 32768L) {
                        if (this.cursor < this.maxCursor) {
                            ++this.cursor;
                            this.drawState = 2;
                        }
                    } else if (this.pressedKeys == 65536L) {
                        this.drawState = 1;
                        this.dialogState = 0;
                        ++this.screenState;
                    }
                    break;
                default:
                    break;
            }
        } else {
            switch (this.screenState) {
                case 0:
                    if (this.loadGame() == 1) {
                        this.screenState = 20;
                    } else {
                        this.screenState = 2;
                    }
                    break;
                case 2:
                    // Six main menu entries: new game (10), continue, settings (117), help (119),
                    // about (116) and quit.
                    if (this.navigateList(6, 0) == 1) {
                        switch (this.menuIndex) {
                            case 0:
                                this.screenState = 10;
                                resetPanel(1);
                                break;
                            case 1:
                                // Continue resumes only when loadGame returns 2, meaning the
                                // record's mode is 0 or above, and it jumps to the screen matching
                                // the saved mode. A finished game or a store error keeps the main
                                // menu.
                                if (this.loadGame() == 2) {
                                    this.drawState = 2;
                                    this.needsFullRedraw = true;
                                    switch (this.mode) {
                                        case 0:
                                            this.screenState = 50;
                                            break;
                                        case 1:
                                            this.startDialog(1, 108);
                                            this.screenState = 90;
                                            resetPanel(1);
                                            break;
                                        case 2:
                                            this.screenState = 490;
                                            break;
                                        case 4:
                                            this.screenState = 690;
                                    }
                                } else {
                                    this.screenState = 2;
                                }
                                break;
                            case 2:
                                this.menuIndex = 0;
                                this.drawState = 0;
                                this.screenState = 117;
                                break;
                            case 3:
                                this.drawState = 0;
                                this.screenState = 119;
                                break;
                            case 4:
                                this.drawState = 0;
                                this.screenState = 116;
                                break;
                            case 5:
                                GameMIDlet.quit();
                        }
                    }
                    break;
                case 5:
                    // Times out after 50 ticks. Keys pressed in the first 10 ticks are dropped so
                    // that a held key does not skip the screen.
                    if (this.animCounter < 50) {
                        ++this.animCounter;
                    }

                    if (this.animCounter < 10) {
                        this.pressedKeys = 0;
                    }

                    if (this.pressedKeys == 65536L || this.animCounter == 50) {
                        this.screenState = 2;
                        this.resetView();
                    }
                    break;
                case 10:
                    this.prepareState(0, 0);
                    // A new game starts at 300 funds, rating 15 and price 1, with animals 1, 5 and
                    // 20 already available to exhibit.
                    if (this.pressedKeys == 65536L) {
                        this.gameMonth = 0;
                        this.mode = 0;
                        this.starLevel = 0;
                        this.keeperCount = 0;
                        this.failCount = 0;
                        this.funds = 300;
                        this.rating = 15;
                        this.ticketPrice = 1;
                        this.zone = 0;

                        for (short animal = 0; animal < 28; ++animal) {
                            this.animalStatus[animal] = 0;
                        }

                        this.animalStatus[20] = 5;
                        this.animalStatus[5] = 5;
                        this.animalStatus[1] = 5;

                        for (short row = 0; row < 7; ++row) {
                            for (short col = 0; col < 7; ++col) {
                                this.mapGrid[row][col] = this.initialMap[row][col];
                            }
                        }

                        // Slots 0..29 are cleared, which is the range saveGame writes.
                        for (short slot = 0; slot < 30; ++slot) {
                            for (short field = 0; field < 3; ++field) {
                                this.animalSlots[slot][field] = 0;
                            }
                        }

                        for (short ad = 0; ad < 5; ++ad) {
                            this.adsRunning[ad] = 0;
                        }

                        this.screenState = 50;
                    }
                    break;
                case 20:
                    prepareState(5, 0);
                    if (pressedKeys == 65536L || pressedKeys == 131072L) {
                        screenState++;
                    }
                    break;
                case 21:
                    prepareState(4, 3);
                    if (pressedKeys == 131072L) {
                        pendingBackup = -1;
                        screenState = 20;
                    }
                    break;
                case 50: {
                    if (this.checkConfirm(1)) {
                        this.zone = 0;
                        // Event 0..8, with 1 remapped to 7. Cases 0 and 2..5 have effects, while
                        // 6, 7 and 8 fall to the default message.
                        short event = (short) (this.nextRandom() % 9);
                        if (event == 1) {
                            event = 7;
                        }

                        // Capping the rating at 100 limits the star target below to 100 / 20 = 5.
                        short cappedRating = this.rating;
                        if (cappedRating > 100) {
                            cappedRating = 100;
                        }

                        // Month 0 opens with message 0. Months divisible by 3 draw a random event,
                        // months with remainder 2 re-rate the stars, and the rest show the plain
                        // greeting.
                        if (this.gameMonth == 0) {
                            this.startDialog(0, 0);
                        } else if (this.gameMonth % 3 == 0) {
                            switch (event) {
                                case 0:
                                    // The bad-rumour event costs 20 rating only above 2 stars.
                                    // Below that the plain greeting is shown.
                                    if (this.starLevel > 2) {
                                        this.rating -= 20;
                                        if (this.rating < 0) {
                                            this.rating = 0;
                                        }
                                        this.startDialog(7, 103);
                                    } else {
                                        this.startDialog(0, 6);
                                    }
                                    break;
                                case 2:
                                    // Events 2, 3 and 4 add 1, 2 and 3 months of free publicity in
                                    // adsRunning[4], which adds 30 to the gate appeal while above
                                    // 0.
                                    ++adsRunning[4];
                                    this.startDialog(11, 96);
                                    break;
                                case 3:
                                    adsRunning[4] += 2;
                                    this.startDialog(8, 135);
                                    break;
                                case 4:
                                    adsRunning[4] += 3;
                                    this.startDialog(9, 142);
                                    break;
                                case 5:
                                    // Event 5 is the lottery win below 600 in funds, and the theft
                                    // of 300 otherwise.
                                    if (this.funds < 600) {
                                        this.funds += 300;
                                        this.startDialog(10, 149);
                                    } else {
                                        this.funds -= 300;
                                        this.startDialog(12, 156);
                                    }
                                    break;
                                default:
                                    this.startDialog(0, 6);
                            }
                        } else if (this.gameMonth % 3 == 2) {
                            // For example, rating 65 gives 65 / 20 = 3, so a zoo at 2 stars rises
                            // to 3. Only one step is taken per evaluation, so larger gaps take
                            // several quarters.
                            if (cappedRating / 20 > starLevel) {
                                ++this.starLevel;
                                this.argStrings[0] = "" + this.starLevel;
                                this.startDialog(4, 81);
                            } else if (cappedRating / 20 < starLevel) {
                                --this.starLevel;
                                this.argStrings[0] = "" + this.starLevel;
                                this.startDialog(5, 85);
                            } else {
                                this.startDialog(0, 6);
                            }
                        } else {
                            this.startDialog(0, 6);
                        }

                        // State 90 has no case of its own. Confirming the message's '＄' moves it
                        // to 91.
                        this.screenState = 90;
                    }
                    break;
                }
                case 91:
                    // The command panel is offered only while starLevel is below 5. At 5 the
                    // success ending dialogs run instead.
                    if (this.starLevel < 5) {
                        // Page image 0 is loaded as the backdrop for the command panel.
                        if (this.loadedPage != 0) {
                            this.loadedPage = 0;
                            this.pageImage = this.loadImage("0");
                        }

                        clearDialogLines();
                        this.screenState = 100;
                    } else {
                        this.screenState = 771;
                    }
                    break;
                case 100:
                    // Restores the menu position saved in state 101 and marks the saved phase as
                    // the command panel.
                    this.menuIndex = this.pendingMenu;
                    this.scrollOffset = this.pendingScroll;
                    clearDialogLines();
                    this.prepareState(0, 0);
                    this.mode = 1;
                    this.drawState = 2;
                    this.screenState = 101;
                    break;
                case 101:
                    // Four of the eight commands are visible at once, so scrollOffset runs 0..4.
                    if (this.navigateList(4, 8) == 1) {
                        this.pendingMenu = this.menuIndex;
                        this.pendingScroll = this.scrollOffset;
                        switch (this.menuIndex + this.scrollOffset) {
                            case 0:
                                this.screenState = 110;
                                break;
                            case 1:
                                this.screenState = 130;
                                break;
                            case 2:
                                this.screenState = 140;
                                break;
                            case 3:
                                this.screenState = 150;
                                break;
                            case 4:
                                this.screenState = 160;
                                break;
                            case 5:
                                this.screenState = 170;
                                break;
                            case 6:
                                this.screenState = 180;
                                // Leaving for the main menu resets the saved menu position so the
                                // next month starts at the top. State 180 is handled in drawFrame,
                                // which saves the game.
                                this.pendingMenu = 0;
                                this.menuIndex = 0;
                                this.pendingScroll = 0;
                                this.scrollOffset = 0;
                                break;
                            case 7:
                                this.screenState = 190;
                        }
                    }
                    break;
                case 110:
                    // Builds the exhibit list from animals with status 5.
                    for (short i = 0; i < 28; ++i) {
                        this.candidates[i] = 0;
                    }

                    this.candidateCount = 0;

                    for (short animal = 1; animal < 28; ++animal) {
                        if (this.animalStatus[animal] == 5) {
                            this.candidates[this.candidateCount] = animal;
                            ++this.candidateCount;
                        }
                    }

                    this.scrollOffset = 0;
                    this.menuIndex = 0;
                    ++this.screenState;
                    break;
                case 111: {
                    short visibleCount;
                    // The list window shows at most four rows. Fewer candidates shrink it so
                    // navigateList never highlights an empty row.
                    if (this.candidateCount < 4) {
                        visibleCount = this.candidateCount;
                    } else {
                        visibleCount = 4;
                    }

                    switch (this.navigateList(visibleCount, this.candidateCount)) {
                        case -1:
                            this.drawState = 2;
                            prepareState(0, 0);
                            this.screenState = 100;
                            break;
                        case 1:
                            this.selectedAnimal = this.candidates[this.scrollOffset + this.menuIndex];
                            // Confirm on an animal the player cannot afford is ignored, and the
                            // list stays open.
                            if (this.animalStats[this.selectedAnimal][0] <= this.funds) {
                                this.screenState = 120;
                            }
                    }
                    break;
                }
                case 116:
                    if (this.pressedKeys == 131072L) {
                        this.screenState = 2;
                        this.aboutScroll = 0;
                    }
                    break;
                case 117:
                    // Settings: left and right change speed 0..2. Confirm saves the record, which
                    // stores speedLevel, and back leaves without saving.
                    if (this.navigateList(1, 0) == -1) {
                        if (this.pressedKeys == 131072L) {
                            // Back puts the highlight on the settings entry of the main menu.
                            this.menuIndex = 2;
                        }

                        this.screenState = 2;
                        this.resetView();
                    } else {
                        if (this.navKeys == 8192L) {
                            if (this.speedLevel > 0) {
                                --this.speedLevel;
                            }
                        } else if (this.navKeys == 16384L && this.speedLevel < 2) {
                            ++this.speedLevel;
                        }

                        if (this.pressedKeys == 65536L) {
                            try {
                                this.saveGame();
                            } catch (Exception e) {
                            }

                            this.menuIndex = 2;
                            this.screenState = 2;
                            this.resetView();
                        }
                    }
                    break;
                case 119:
                    if (this.pressedKeys == 131072L) {
                        this.screenState = 2;
                        this.helpScroll = 0;
                    }

                    if (this.navKeys == 4096L) {
                        if (this.helpScroll > 0) {
                            --this.helpScroll;
                        } else {
                            this.helpScroll = 0;
                        }
                    }

                    if (this.navKeys == 32768L) {
                        // Six lines fit, so the last window starts at length - 6, which is 18 for
                        // the 24 help lines.
                        if (this.helpScroll < helpLines.length - 6) {
                            ++this.helpScroll;
                        } else {
                            this.helpScroll = helpLines.length - 6;
                        }
                    }
                    break;
                case 120:
                    // menuMode 1 switches drawFrame to the map, redrawn every frame for the moving
                    // cursor.
                    this.menuMode = 1;
                    ++this.screenState;
                    break;
                case 121:
                    this.moveCursor();
                    if (this.pressedKeys == 131072L) {
                        this.menuMode = 0;
                        this.drawState = 2;
                        this.screenState = 110;
                    } else if (this.pressedKeys == 65536L && this.mapGrid[this.gridY][this.gridX] >= 0) {
                        if (this.mapGrid[this.gridY][this.gridX] > 0) {
                            ++this.screenState;
                        } else {
                            this.screenState = 129;
                        }
                    }
                    break;
                case 122:
                    this.menuIndex = 0;
                    ++this.screenState;
                    break;
                case 123:
                    // Yes replaces the exhibit; no, or back, returns to the cursor.
                    switch (this.navigateYesNo()) {
                        case -1:
                            this.screenState = 120;
                            break;
                        case 1:
                            this.screenState = 129;
                    }
                    break;
                case 129: {
                    // An empty plot takes the lowest slot 1..29 whose animal id is below 1. When
                    // none is free, slot stays 0 and nothing is placed.
                    short slot = this.mapGrid[this.gridY][this.gridX];
                    if (slot == 0) {
                        // 找一个空的展位编号
                        for (short candidate = 1; candidate < 30; ++candidate) {
                            if (this.animalSlots[candidate][0] < 1) {
                                slot = candidate;
                                // Setting candidate to 30 ends the search at the first free slot.
                                candidate = 30;
                                this.mapGrid[this.gridY][this.gridX] = slot;
                            }
                        }
                    }

                    if (slot > 0 && slot < 30) {
                        // Placing resets the slot's use counter and charges the exhibit cost.
                        // Replacing an occupied slot charges the same amount.
                        this.animalSlots[slot][0] = this.selectedAnimal;
                        this.animalSlots[slot][1] = 0;
                        this.funds -= this.animalStats[this.selectedAnimal][0];
                    }

                    // If another copy of the same animal is unaffordable, the list reopens.
                    // Otherwise the cursor stays on the map for more placements.
                    if (this.funds < this.animalStats[this.selectedAnimal][0]) {
                        this.menuMode = 0;
                        this.drawState = 2;
                        this.screenState = 110;
                    } else {
                        this.screenState = 120;
                    }
                    break;
                }
                case 130:
                    for (short i = 0; i < 28; ++i) {
                        this.candidates[i] = 0;
                    }

                    this.candidateCount = 0;

                    // Import candidates gathered in the loop below.
                    for (short animal = 1; animal < 28; ++animal) {
                        // Imports are listed only for animals not yet imported (status below 5)
                        // whose star requirement, stats field 1, is met.
                        if (this.animalStatus[animal] < 5 && this.animalStats[animal][1] <= this.starLevel) {
                            this.candidates[this.candidateCount] = animal;
                            ++this.candidateCount;
                        }
                    }

                    // With nothing to import, message 14 says no new animal can be imported yet.
                    if (this.candidateCount > 0) {
                        this.scrollOffset = 0;
                        this.menuIndex = 0;
                        ++this.screenState;
                    } else {
                        this.startDialog(2, 14);
                        this.screenState = 90;
                    }
                    break;
                case 131: {
                    short visibleCount;
                    if (this.candidateCount < 4) {
                        visibleCount = this.candidateCount;
                    } else {
                        visibleCount = 4;
                    }

                    switch (this.navigateList(visibleCount, this.candidateCount)) {
                        case -1:
                            this.drawState = 2;
                            prepareState(0, 0);
                            this.screenState = 100;
                            break;
                        case 1:
                            this.selectedAnimal = this.candidates[this.scrollOffset + this.menuIndex];
                            // Only affordable animals with status 0 can be imported. Status
                            // becomes 5 minus the months needed, so a 3-month import starts at 2
                            // and reaches 5 after three month ends.
                            if (this.animalStats[this.selectedAnimal][3] <= this.funds && this.animalStatus[this.selectedAnimal] == 0) {
                                this.funds -= this.animalStats[this.selectedAnimal][3];
                                this.animalStatus[this.selectedAnimal] = (byte) (5 - this.animalStats[this.selectedAnimal][4]);
                                this.argStrings[0] = this.animalNames[this.selectedAnimal];
                                this.startDialog(1, 9);
                                this.screenState = 90;
                            }
                    }
                    break;
                }
                case 140:
                    this.prepareState(0, 0);
                    // The current keeper count fills the '＠' in message 23, whose '＃' then moves
                    // on to state 142.
                    this.argStrings[0] = "" + this.keeperCount;
                    this.startDialog(0, 23);
                    ++this.screenState;
                    break;
                case 142: {
                    this.checkConfirm(0);
                    // The count wraps 0..5 in both directions. Confirm shows the new count and its
                    // monthly cost of 10 per keeper, so 3 keepers show 30.
                    if (this.navKeys == 4096L) {
                        if (this.keeperCount > 0) {
                            --this.keeperCount;
                        } else {
                            this.keeperCount = 5;
                        }
                    } else if (this.navKeys == 32768L) {
                        if (this.keeperCount < 5) {
                            ++this.keeperCount;
                        } else {
                            this.keeperCount = 0;
                        }
                    } else if (this.pressedKeys == 65536L) {
                        this.argStrings[0] = "" + this.keeperCount;
                        this.argStrings[1] = "" + this.keeperCount * 10;
                        this.startDialog(0, 26);
                        this.screenState = 90;
                    }
                    break;
                }
                case 150:
                    this.prepareState(0, 0);
                    this.argStrings[0] = "" + this.ticketPrice;
                    this.startDialog(0, 31);
                    ++this.screenState;
                    break;
                case 152: {
                    this.checkConfirm(0);
                    // The price wraps 1..9 in both directions.
                    if (this.navKeys == 4096L) {
                        if (this.ticketPrice > 1) {
                            --this.ticketPrice;
                        } else {
                            this.ticketPrice = 9;
                        }
                    } else if (this.navKeys == 32768L) {
                        if (this.ticketPrice < 9) {
                            ++this.ticketPrice;
                        } else {
                            this.ticketPrice = 1;
                        }
                    } else if (this.pressedKeys == 65536L) {
                        this.argStrings[0] = "" + this.ticketPrice;
                        this.startDialog(0, 34);
                        this.screenState = 90;
                    }
                    break;
                }
                case 160:
                    this.menuIndex = 0;
                    this.startDialog(0, 36);
                    ++this.screenState;
                    break;
                case 162:
                    // Only ad types not already running can be picked. selectedAnimal then holds
                    // the ad index, and menuIndex is reused as the month count, starting at 1.
                    switch (this.navigateList(4, 0)) {
                        case -1:
                            this.drawState = 2;
                            prepareState(0, 0);
                            this.screenState = 100;
                            break;
                        case 1:
                            if (adsRunning[menuIndex] == 0) {
                                selectedAnimal = menuIndex;
                                prepareState(2, 0);
                                this.argStrings[0] = this.adTypes[this.selectedAnimal];
                                this.startDialog(0, 38);
                                this.menuIndex = 1;
                                // State 165 has no case. The '＃' at the end of message entries
                                // 38..40 moves it to 166.
                                this.screenState = 165;
                            }
                    }
                    break;
                case 166: {
                    this.checkConfirm(0);
                    if (this.navKeys == 4096L) {
                        // Months wrap 0..9. Confirming 0 stores 0, which leaves the ad type free
                        // to pick again.
                        if (this.menuIndex > 0) {
                            --this.menuIndex;
                        } else {
                            this.menuIndex = 9;
                        }
                    } else if (this.navKeys == 32768L) {
                        if (this.menuIndex < 9) {
                            ++this.menuIndex;
                        } else {
                            this.menuIndex = 0;
                        }
                    } else if (this.pressedKeys == 65536L) {
                        if (this.adsRunning[this.selectedAnimal] != 0) {
                            break;
                        }

                        this.argStrings[0] = this.adTypes[this.selectedAnimal];
                        this.argStrings[1] = "" + this.menuIndex;
                        this.startDialog(0, 41);
                        this.adsRunning[this.selectedAnimal] = this.menuIndex;
                        this.screenState = 90;
                    } else if (this.pressedKeys == 131072L) {
                        this.drawState = 2;
                        this.menuIndex = 0;
                        this.screenState = 160;
                    }
                    break;
                }
                case 170:
                    this.menuMode = 1;
                    ++this.screenState;
                    break;
                case 171:
                    this.moveCursor();
                    if (this.pressedKeys == 131072L) {
                        this.menuMode = 0;
                        this.drawState = 2;
                        this.prepareState(0, 0);
                        this.screenState = 100;
                    }
                    break;
                case 190:
                    // Asks whether to start the viewing phase. A yes shows message 17, and its '＄'
                    // moves state 192 on to 193.
                    this.prepareState(2, 0);
                    this.menuIndex = 0;
                    ++this.screenState;
                    break;
                case 191:
                    switch (this.navigateYesNo()) {
                        case -1:
                            this.drawState = 2;
                            this.prepareState(0, 0);
                            this.menuIndex = 3;
                            this.screenState = 100;
                            break;
                        case 1:
                            this.prepareState(0, 0);
                            this.startDialog(1, 17);
                            ++this.screenState;
                    }
                    break;
                case 193:
                    // Viewing phase: mode 2 is saved so that continue resumes at state 490.
                    clearDialogLines();
                    this.mode = 2;
                    this.screenState = 490;
                    break;
                case 490:
                    // The viewing title waits for confirm, and the cleared lastMonth makes the
                    // status bar repaint.
                    if (this.checkConfirm(1)) {
                        this.menuMode = 1;
                        this.screenState = 500;
                        this.lastMonth = -1;
                    }
                    break;
                case 500:
                    // Clears all 12 walkers and the monthly visitor count before the simulation.
                    this.prepareState(1, 0);

                    for (short i = 0; i < 12; ++i) {
                        this.slotState[i] = -1;
                    }

                    this.visitorsToday = 0;
                    this.tickCounter = 0;
                    this.menuMode = 1;
                    ++this.screenState;
                    break;
                case 501:
                    // Each tick advances the visitors. Confirm pauses into the 510 menu, and
                    // simulateVisitors itself moves to 580 when the session ends.
                    if (this.pressedKeys == 65536L) {
                        this.menuIndex = 0;
                        this.screenState = 510;
                    } else {
                        this.simulateVisitors();
                    }
                    break;
                case 510:
                    this.prepareState(2, 0);
                    this.menuMode = 2;
                    ++this.screenState;
                    break;
                case 511:
                    // Two options: preview the map (520), or save and return to the main menu
                    // (180). Back resumes the simulation.
                    switch (this.navigateList(2, 0)) {
                        case -1:
                            this.screenState = 501;
                            this.menuMode = 1;
                            break;
                        case 1:
                            switch (this.menuIndex) {
                                case 0:
                                    this.screenState = 520;
                                    break;
                                case 1:
                                    this.pendingMenu = 0;
                                    this.menuIndex = 0;
                                    this.pendingScroll = 0;
                                    this.scrollOffset = 0;
                                    this.menuMode = 0;
                                    this.screenState = 180;
                            }
                    }
                    break;
                case 520:
                    this.prepareState(2, 0);
                    this.menuMode = 1;
                    ++this.screenState;
                    break;
                case 521:
                    this.moveCursor();
                    if (this.pressedKeys == 131072L) {
                        this.screenState = 510;
                    }
                    break;
                case 570:
                    this.prepareState(2, 0);
                    this.menuIndex = 0;
                    ++this.screenState;
                    break;
                case 571:
                    // Yes moves to 572, which runs the rest of the session without drawing.
                    switch (this.navigateYesNo()) {
                        case -1:
                            this.prepareState(1, 0);
                            this.menuIndex = 1;
                            this.screenState = 510;
                            break;
                        case 1:
                            this.prepareState(0, 0);
                            this.menuMode = 1;
                            ++this.screenState;
                    }
                    break;
                case 572:
                    // Calls simulateVisitors inside one tick until it sets state 580 after all
                    // walkers have left.
                    while (this.screenState != 580) {
                        this.simulateVisitors();
                    }
                    break;
                case 580:
                    // Clears flash timers for slots 1..29 so the keeper phase shows exhibits
                    // steadily.
                    for (short slot = 1; slot < 30; ++slot) {
                        this.flashTimers[slot] = 0;
                    }

                    this.menuMode = 1;
                    ++this.screenState;
                    break;
                case 581:
                    // Without keepers, the removal check at 590 runs next.
                    if (this.keeperCount == 0) {
                        this.screenState = 590;
                    } else {
                        // Clears the keeper assignment for every slot before keepers choose.
                        for (short slot = 1; slot < 30; ++slot) {
                            this.animalSlots[slot][2] = -1;
                        }

                        // 每个饲养员分配到一个相邻的展位
                        for (short keeper = 0; keeper < this.keeperCount; ++keeper) {
                            short lastSlot = 0;

                            // Each keeper scans every cell and looks at the plot its stepTable
                            // direction faces. It claims the first unclaimed exhibit whose use
                            // counter is above 0. A later cell switches it to an exhibit with a
                            // higher counter and frees the earlier claim.
                            for (short row = 0; row < 7; ++row) {
                                for (short col = 0; col < 7; ++col) {
                                    short targetCol = col;
                                    short targetRow = row;
                                    switch (this.stepTable[row][col]) {
                                        case 0:
                                            targetRow--;
                                            break;
                                        case 1:
                                            targetCol++;
                                            break;
                                        case 2:
                                            targetRow++;
                                            break;
                                        case 3:
                                            targetCol--;
                                            break;
                                        default:
                                            targetCol = 99;
                                    }

                                    if (targetCol < 99) {
                                        this.selectedAnimal = this.mapGrid[targetRow][targetCol];
                                    } else {
                                        this.selectedAnimal = -1;
                                    }

                                    if (this.selectedAnimal > 0 && this.selectedAnimal < 30 && this.animalSlots[this.selectedAnimal][2] == -1 && this.animalSlots[this.selectedAnimal][1] > 0) {
                                        if (keeper < 11 && keeper >= 0) {
                                            if (this.slotState[keeper] < 0) {
                                                this.animalSlots[this.selectedAnimal][2] = keeper;
                                                this.slotState[keeper] = 9;
                                                this.columns[keeper] = col;
                                                this.rows[keeper] = row;
                                                if (row >= 0 && row < 7 && col >= 0 && col < 7) {
                                                    this.direction[keeper] = this.stepTable[row][col];
                                                }

                                                this.interest[keeper] = this.selectedAnimal;
                                                lastSlot = this.selectedAnimal;
                                            } else if (lastSlot >= 0 && lastSlot < 30 && this.animalSlots[this.selectedAnimal][1] > this.animalSlots[lastSlot][1]) {
                                                this.animalSlots[lastSlot][2] = -1;
                                                this.animalSlots[this.selectedAnimal][2] = keeper;
                                                this.columns[keeper] = col;
                                                this.rows[keeper] = row;
                                                if (row >= 0 && row < 7 && col >= 0 && col < 7) {
                                                    this.direction[keeper] = this.stepTable[row][col];
                                                }

                                                this.interest[keeper] = this.selectedAnimal;
                                                lastSlot = this.selectedAnimal;
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        this.animCounter = 0;
                        ++this.screenState;
                    }
                    break;
                case 582:
                    // Keepers work for 30 - 10 * speedLevel ticks, so 10 ticks at speed 2. Each
                    // tick every keeper lowers its exhibit's counter by 2 for each of 1 +
                    // speedLevel steps, while the counter is above 0.
                    if (this.animCounter < 30 - this.speedLevel * 10) {
                        for (short keeper = 0; keeper < this.keeperCount; ++keeper) {
                            if (this.keeperCount < 11 && this.slotState[keeper] == 9) {
                                this.moveProgress[keeper] = (short) (this.moveProgress[keeper] + 1);
                                this.moveProgress[keeper] = (short) (this.moveProgress[keeper] % 2);
                                this.selectedAnimal = this.interest[keeper];

                                for (short step = 0; step < 1 + this.speedLevel; ++step) {
                                    if (this.selectedAnimal > 0 && this.selectedAnimal < 30 && this.animalSlots[this.selectedAnimal][1] > 0) {
                                        this.animalSlots[this.selectedAnimal][1] = (short) (this.animalSlots[this.selectedAnimal][1] - 2);
                                    }
                                }
                            }
                        }

                        ++this.animCounter;
                    } else {
                        this.screenState = 590;
                    }
                    break;
                case 590:
                    // Exhibits whose counter reached 100 get id 40 for the removal animation.
                    // animCounter 0 plays it in state 591, and -1 skips to 592.
                    this.animCounter = -1;

                    for (short slot = 1; slot < 30; ++slot) {
                        if (this.animalSlots[slot][1] >= 100) {
                            this.animalSlots[slot][0] = 40;
                            this.animCounter = 0;
                        }
                    }

                    if (this.animCounter == 0) {
                        ++this.screenState;
                    } else {
                        this.screenState += 2;
                    }
                    break;
                case 591:
                    // After 5 animation frames, each worn exhibit on the map is removed, its cell
                    // becomes an empty plot, and any slot still marked 40 is freed.
                    if (this.animCounter < 5) {
                        ++this.animCounter;
                    } else {
                        for (short row = 0; row < 7; ++row) {
                            for (short col = 0; col < 7; ++col) {
                                short slot = this.mapGrid[row][col];
                                if (slot > 0 && slot < 30 && this.animalSlots[slot][1] >= 100) {
                                    this.animalSlots[slot][0] = 0;
                                    this.mapGrid[row][col] = 0;
                                }
                            }
                        }

                        for (short slot = 1; slot < 30; ++slot) {
                            if (this.animalSlots[slot][0] == 40) {
                                this.animalSlots[slot][0] = 0;
                            }
                        }

                        ++this.screenState;
                    }
                    break;
                case 592:
                    // Confirm ends the viewing phase and saves mode 4 for the report.
                    if (this.checkConfirm(1)) {
                        this.mode = 4;
                        this.screenState = 690;
                    }
                    break;
                case 690:
                    // menuMode 1 makes drawFrame redraw the report title on every frame until
                    // confirm.
                    this.menuMode = 1;
                    if (this.checkConfirm(1)) {
                        this.menuMode = 0;
                        this.lastMonth = -1;
                        this.screenState = 700;
                    }
                    break;
                case 700:
                    this.menuMode = 0;
                    this.drawState = 2;
                    this.prepareState(0, 0);
                    // Message 46 ends in '＄', which moves 701 to 702. The next steps follow the
                    // same pattern.
                    this.startDialog(0, 46);
                    ++this.screenState;
                    break;
                case 702:
                    this.argStrings[0] = "" + this.visitorsToday;
                    // Income is price times visitors, so 3 × 40 = 120.
                    this.argStrings[1] = "" + this.ticketPrice * this.visitorsToday;
                    this.startDialog(1, 48);
                    ++this.screenState;
                    break;
                case 704: {
                    // Monthly costs are 10 per keeper plus 5, 10, 30 or 60 for each running paid
                    // ad. For example, 2 keepers with posters and newspaper ads cost 20 + 5 + 30 =
                    // 55.
                    short expenses = (short) (this.keeperCount * 10);
                    if (this.adsRunning[0] > 0) {
                        expenses += 5;
                    }

                    if (this.adsRunning[1] > 0) {
                        expenses += 10;
                    }

                    if (this.adsRunning[2] > 0) {
                        expenses += 30;
                    }

                    if (this.adsRunning[3] > 0) {
                        expenses += 60;
                    }

                    this.argStrings[0] = "" + expenses;
                    this.argStrings[1] = "" + (this.ticketPrice * this.visitorsToday - expenses);
                    this.startDialog(1, 51);
                    ++this.screenState;
                    break;
                }
                case 706:
                    // State 706 is reached when message 51 ends.
                    this.screenState = 710;
                    break;
                case 710: {
                    // Repeats the expense rule of state 704. Both must change together, or the
                    // shown profit differs from the one applied to funds.
                    short expenses = (short) (this.keeperCount * 10);
                    if (this.adsRunning[0] > 0) {
                        expenses += 5;
                    }

                    if (this.adsRunning[1] > 0) {
                        expenses += 10;
                    }

                    if (this.adsRunning[2] > 0) {
                        expenses += 30;
                    }

                    if (this.adsRunning[3] > 0) {
                        expenses += 60;
                    }

                    short profit = (short) (this.ticketPrice * this.visitorsToday - expenses);
                    // A profit above 10 gives praise (55) and a loss beyond 10 a warning (65).
                    // Anything between gives message 59.
                    if (profit > 10) {
                        this.startDialog(1, 55);
                    } else if (profit < -10) {
                        this.startDialog(2, 65);
                    } else {
                        this.startDialog(0, 59);
                    }

                    this.funds = (short) (this.funds + profit);
                    ++this.screenState;
                    break;
                }
                case 712:
                    // The first month with negative funds warns with message 69. A second month in
                    // a row, when failCount is already 1, shows the farewell at 76. Non-negative
                    // funds reset the count.
                    if (this.funds < 0) {
                        if (this.failCount == 0) {
                            this.startDialog(2, 69);
                        } else {
                            this.startDialog(3, 76);
                        }

                        ++this.screenState;
                    } else {
                        this.failCount = 0;
                        this.screenState = 750;
                    }
                    break;
                case 714:
                    // The second consecutive negative month sets mode -1, so continue is refused,
                    // and leads to the new-game screen.
                    ++this.failCount;
                    if (this.failCount < 2) {
                        this.screenState = 750;
                    } else {
                        this.mode = -1;
                        this.screenState = 800;
                    }
                    break;
                case 750:
                    // Advances the month, counts running ads down, moves each import one step, and
                    // resets the month's lists. At month 59 the five-year ending runs instead.
                    if (this.gameMonth < 59) {
                        ++this.gameMonth;

                        for (short ad = 0; ad < 5; ++ad) {
                            if (this.adsRunning[ad] > 0) {
                                --this.adsRunning[ad];
                            }
                        }

                        for (short animal = 0; animal < 28; ++animal) {
                            if (this.animalStatus[animal] > 0 && this.animalStatus[animal] < 5) {
                                ++this.animalStatus[animal];
                            }
                        }

                        this.visitorsToday = 0;
                        this.menuIndex = 0;
                        this.scrollOffset = 0;
                        this.pendingMenu = 0;
                        this.pendingScroll = 0;
                        this.mode = 0;
                        this.screenState = 50;
                    } else {
                        // Ending chain: message 120 in 760, then 761 starts 124, 763 starts 130,
                        // and 765 marks the game over. Each dialog's '＄' advances one state.
                        this.startDialog(2, 120);
                        this.screenState = 760;
                    }
                    break;
                case 761:
                    this.startDialog(0, 124);
                    ++this.screenState;
                    break;
                case 763:
                    this.startDialog(1, 130);
                    ++this.screenState;
                    break;
                case 765:
                    this.mode = -1;
                    this.screenState = 800;
                    break;
                case 771:
                    // Success chain: message 112, then 117, then state 775 marks the game
                    // finished.
                    this.startDialog(0, 112);
                    ++this.screenState;
                    break;
                case 773:
                    this.startDialog(1, 117);
                    ++this.screenState;
                    break;
                case 775:
                    this.mode = -1;
                    this.screenState = 850;
                    break;
                case 800:
                case 850:
                    // Both endings return to the new-game screen.
                    pendingBackup = -1;
                    this.screenState = 10;
                    break;
                default:
                    break;
            }
        }

        // Each key code is used by one tick only. Presses between ticks overwrite one another, so
        // only the last one counts.
        this.navKeys = 0;
        this.pressedKeys = 0;
    }

    /**
     * 渲染完整屏幕。
     */
    public void drawFrame() {
        if (this.screenState == 116) {
            setColorRgb(0, 0, 0);
            clearScreen();
            fillScreenRect(0, 0, 128, 128);

            setColorRgb(251, 220, 48);
            // Text positions go through toScreenTextY, whose offset is 57 below toScreenY's, so
            // text y 80 aligns with drawing y 23.
            for (int line = 0; line < this.aboutLines.length - this.aboutScroll; ++line) {
                this.drawTextLine(this.aboutLines[line + this.aboutScroll], 1, 64 + 16 * (line + 1));
            }

            this.drawImageAt(this.backIcon, 118, 118);
        }

        if (this.screenState == 119) {
            clearScreen();
            setColorRgb(0, 0, 0);
            fillScreenRect(0, 0, 128, 128);

            setColorRgb(251, 220, 48);
            for (int line = 0; line < helpLines.length - this.helpScroll; ++line) {
                this.drawTextLine(helpLines[line + this.helpScroll], 4, 64 + 16 * (line + 1));
            }

            this.drawImageAt(this.backIcon, 118, 118);
        }

        if (this.screenState == 117) {
            clearScreen();
            setColorRgb(0, 0, 0);
            fillScreenRect(0, 0, 128, 128);

            drawPanelBox(0, 0, 128, 128);

            setColor(16711680);
            // Settings has a single row, so the highlight stays at y 34.
            fillScreenRect(2, 34 + this.menuIndex * 40, 124, 22);

            setColorRgb(251, 220, 48);
            this.drawText(" 设置 ", 80, 20);
            drawText(" 速度  ", 10, 114);
            if (this.speedLevel == 0) {
                this.drawText("  慢 >", 80, 114);
            }

            if (this.speedLevel == 1) {
                this.drawText("< 中 >", 80, 114);
            }

            if (this.speedLevel == 2) {
                this.drawText("< 快  ", 80, 114);
            }

            this.drawImageAt(this.backIcon, 115, 115);
            this.drawImageAt(this.okIcon, 5, 115);
        }

        // The main menu and the two end states take the else branch below.
        if (this.screenState != this.lastState || this.menuMode == 1 || this.drawState > 0) {
            if (this.screenState != 2 && this.screenState != 850 && this.screenState != 800) {
                if (this.screenState == 10 || this.screenState == 20 || this.screenState == 21) {
                    clearScreen();
                    // bg1 and the page image are loaded once for these screens. Setting loadedPage
                    // to -1 makes the next startDialog reload its page image.
                    if (this.loadedImageId != 1) {
                        this.background = this.loadImage("bg1");
                        this.loadedImageId = 1;
                        this.pageImage = this.loadImage("maruC");
                        this.loadedPage = -1;
                    }

                    this.drawImageAt(this.background, 0, 25);

                    for (int i = 0; i < 2; ++i) {
                        if (i == 1) {
                            setColor(16777215);
                        } else {
                            setColor(4210752);
                        }

                        if (this.screenState == 10) {
                            graphics.setColor(16776960);
                            graphics.setFont(this.font);
                            graphics.drawString("重 新 开 始", 64, 45, Graphics.TOP | Graphics.HCENTER);
                        }
                    }
                } else if (this.screenState == 50 || this.screenState == 490 || this.screenState == 690) {
                    // Month title screens draw a 60-band gradient tinted by state, reddish for 50,
                    // green for 490 and blue for 690, with the year and month. Month 14 shows year
                    // 2, month 3.
                    setColor(8421504);
                    this.graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
                    // clipMode is on only for this call, so the clip covers the whole 128x128 area
                    // including the status bar.
                    this.clipMode = true;
                    this.setClipRect(0, 0, 128, 128);
                    this.clipMode = false;

                    for (int i = 0; i < 60; ++i) {
                        switch (this.screenState) {
                            case 50:
                                setColorRgb(255 - 4 * i, 160 - 2 * i, 200 - 3 * i);
                                break;
                            case 490:
                                setColorRgb(160 - 2 * i, 255 - 4 * i, 200 - 3 * i);
                                break;
                            case 690:
                                setColorRgb(160 - 2 * i, 200 - 3 * i, 255 - 4 * i);
                        }

                        fillScreenRect(0, i * 4, 128, 4);
                    }

                    setColor(16777215);
                    this.drawText("第" + (this.gameMonth / 12 + 1) + "年" + (this.gameMonth % 12 + 1) + "月", 44, 116);
                    switch (this.screenState) {
                        case 50:
                            this.drawText("指示界面", 44, 136);
                            break;
                        case 490:
                            this.drawText("阅览界面", 44, 136);
                            break;
                        case 690:
                            this.drawText("报告界面", 44, 136);
                    }

                    // Forces the status bar to repaint when the game screen returns.
                    this.lastMonth = -1;
                } else if (this.screenState >= 90 && this.screenState != 116 && this.screenState != 117 && this.screenState != 119) {
                    // menuMode above 0 draws the map once both item sheets are loaded. Otherwise
                    // the sheets are released and the panel is drawn.
                    if (this.menuMode > 0) {
                        if (this.itemImages[0] == null) {
                            this.itemImages[0] = this.loadImage("item_s");
                        }

                        if (this.itemImages[1] == null) {
                            this.itemImages[1] = this.loadImage("item_l");
                        }

                        if (this.itemImages[0] != null && this.itemImages[1] != null) {
                            this.drawMap();
                        }
                    } else {
                        this.itemImages[0] = null;
                        this.itemImages[1] = null;
                        this.drawPanel();
                    }

                    // Repaints the status bar only when a shown value changed, during the running
                    // simulation (501), or on a full redraw.
                    if (lastMonth != gameMonth || lastStarLevel != starLevel || lastFunds != funds || lastRating != rating || this.screenState == 501 || this.needsFullRedraw) {
                        if (this.needsFullRedraw) {
                            setColor(8421504);
                            this.graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
                        }

                        // 顶部状态栏
                        this.clipMode = true;
                        this.setClipRect(0, 0, 128, 128);
                        for (int i = 0; i < 8; i++) {
                            setColorRgb((160 - i * 22), (200 - i * 14), 255);
                            this.fillScreenRect(0, i * 2 - 2, 128, 2);
                        }
                        // Draws the year digit, the month as two digits, then stars and funds.
                        drawDigit(1, 1, gameMonth / 12 + 1);
                        drawSprite(fontImage, 10, 1, 9, 12, 91, 0);
                        drawTwoDigits(gameMonth % 12 + 1, 20, 1);
                        drawSprite(fontImage, 35, 1, 8, 12, 109, 0);

                        drawSprite(fontImage, 50, 1, 11, 12, 156, 0);
                        drawDigit(63, 1, starLevel);
                        drawNumber(funds, 67, 1);
                        drawSprite(fontImage, 113, 1, 10, 12, 130, 0);

                        this.lastMonth = gameMonth;
                        this.lastStarLevel = starLevel;
                        this.lastFunds = funds;
                        this.lastRating = rating;
                        this.clipMode = false;
                        if (this.needsFullRedraw) {
                            this.needsFullRedraw = false;
                            // After a full redraw, viewing states 490..689 switch to map mode 2
                            // and the others redraw the panel.
                            if (this.screenState >= 490 && this.screenState < 690) {
                                this.menuMode = 2;
                            } else {
                                this.drawState = 2;
                            }

                            this.setClipRect(0, 0, 128, 128);
                        }
                    }

                    if (this.screenState == 511) {
                        drawPanelBox(0, 14, 42, 38);
                        setColor(16711680);
                        fillScreenRect(2, 16 + this.menuIndex * 16, 38, 18);
                        setColor(16777215);

                        for (int i = 0; i < 2; ++i) {
                            this.drawText(buttonLabels[i], 3, 37 + 17 * i + 58);
                        }

                        this.drawPanelBox(0, 90, 128, 38);
                        int lineCount = this.cancelHelp[this.menuIndex].length;

                        for (int line = 0; line < lineCount; ++line) {
                            this.drawRow(this.cancelHelp[this.menuIndex][line], line);
                        }

                        this.drawImageAt(this.backIcon, 115, 115);
                        this.drawImageAt(this.okIcon, 3, 115);
                    } else if (this.screenState == 123) {
                        this.drawConfirm(1);
                    } else if (this.screenState == 571) {
                        this.drawConfirm(0);
                    } else if (this.screenState == 180 || this.screenState == 530) {
                        // Saving on these states happens during drawing. A failed save is ignored
                        // and the main menu still opens.
                        try {
                            this.saveGame();
                        } catch (Exception e) {
                        }

                        this.menuIndex = 0;
                        this.screenState = 2;
                        this.resetView();
                    }
                }
            } else {
                clearScreen();
                setColor(16777215);
                if (this.screenState == 2) {
                    if (menuImage == null) {
                        menuImage = loadImage("menu");
                    }

                    drawImageAt(menuImage, 0, 0);

                    if (indexImage == null) {
                        indexImage = loadImage("index");
                    }
                    drawImageAt(indexImage, 31, 16 + 13 * this.menuIndex);
                } else {
                    this.screenState = 2;
                    this.resetView();
                }
            }
        }

        // Blinks only while the state is unchanged, so the icon does not flash during a screen
        // change.
        if (this.showBlink && this.screenState == this.lastState) {
            ++this.blinkFrame;
            this.blinkFrame %= 2;
            if (this.blinkFrame == 0) {
                this.drawSprite(this.fontImage, 64, 115, 12, 12, 200, 0);
            } else {
                this.drawSprite(this.fontImage, 64, 115, 12, 12, 186, 0);
            }
        }
        lastState = screenState;
    }

    /**
     * Draws animal id item's 13x13 sprite from the sheet named in itemFrames. Large-sheet sprites
     * move up 4 and then down 3, a net 1 pixel up. An odd frame uses the second frame 13 pixels to
     * the right when the animal has one.
     */
    public void drawItem(int x, int y, int item, int frame) {
        int sheet = this.itemFrames[item][0];
        int srcX = this.itemFrames[item][1];
        int srcY = this.itemFrames[item][2];
        if (sheet == 1) {
            y -= 4;
        }

        if (frame > 0 && this.itemFrames[item][3] > 0) {
            srcX += 13 * (frame % 2);
        }

        if (sheet > -1 && sheet < 2) {
            this.drawSprite(this.itemImages[sheet], x + 2, y + 3 * sheet, 13, 13, srcX, srcY);
        }

    }

    /**
     * 地图光标移动，越界时回绕。
     */
    void moveCursor() {
        // checkConfirm(0) forces a redraw on idle ticks so the map keeps updating.
        this.checkConfirm(0);
        if (this.navKeys == 4096L) {
            if (this.gridY > 0) {
                --this.gridY;
            } else {
                this.gridY = 6;
            }
        } else if (this.navKeys == 32768L) {
            if (this.gridY < 6) {
                ++this.gridY;
            } else {
                this.gridY = 0;
            }
        } else if (this.navKeys == 8192L) {
            if (this.gridX > 0) {
                --this.gridX;
            } else {
                this.gridX = 6;
            }
        } else if (this.navKeys == 16384L) {
            if (this.gridX < 6) {
                ++this.gridX;
            } else {
                this.gridX = 0;
            }
        }

    }

    /**
     * 绘制地图、展位与游客。
     */
    public void drawMap() {
        // Fills the side margins beside the 7x7 grid.
        setColor(255);
        fillScreenRect(0, 14, 10, 105);
        fillScreenRect(115, 14, 13, 105);

        // map1 replaces bg1 in the shared background field, and loadedImageId records the switch.
        if (this.loadedImageId != 2) {
            this.background = null;
            this.background = this.loadImage("map1");
            this.loadedImageId = 2;
        }

        // Cell (row, col) is drawn at x 10 + 15 * col, y 14 + 15 * row. For example, code 6 uses
        // the tile at source (15, 15).
        for (int col = 0; col < 7; ++col) {
            for (int row = 0; row < 7; ++row) {
                switch (mapLayout[row][col]) {
                    case 1:
                        this.drawSprite(this.background, 10 + 15 * col, 14 + 15 * row, 15, 15, 0, 0);
                        break;
                    case 2:
                        this.drawSprite(this.background, 10 + 15 * col, 14 + 15 * row, 15, 15, 15, 0);
                        break;
                    case 3:
                        this.drawSprite(this.background, 10 + 15 * col, 14 + 15 * row, 15, 15, 30, 0);
                        break;
                    case 4:
                        this.drawSprite(this.background, 10 + 15 * col, 14 + 15 * row, 15, 15, 45, 0);
                        break;
                    case 5:
                        this.drawSprite(this.background, 10 + 15 * col, 14 + 15 * row, 15, 15, 0, 15);
                        break;
                    case 6:
                        this.drawSprite(this.background, 10 + 15 * col, 14 + 15 * row, 15, 15, 15, 15);
                        break;
                    case 7:
                        this.drawSprite(this.background, 10 + 15 * col, 14 + 15 * row, 15, 15, 30, 15);
                        break;
                    case 8:
                        this.drawSprite(this.background, 10 + 15 * col, 14 + 15 * row, 15, 15, 45, 15);
                        break;
                    case 9:
                        this.drawSprite(this.background, 10 + 15 * col, 14 + 15 * row, 15, 15, 0, 30);
                        break;
                    case 10:
                        this.drawSprite(this.background, 10 + 15 * col, 14 + 15 * row, 15, 15, 15, 30);
                        break;
                    default:
                        break;
                }
            }
        }

        // Gradient strip along the bottom, below the grid.
        for (int i = 0; i < 8; i++) {
            setColorRgb((160 - i * 22), (200 - i * 14), 255);
            fillScreenRect(0, i + 119, 128, 2);
        }

        // The cursor shows while placing and previewing (states below 500) and in the paused map
        // preview (521).
        if (this.screenState < 500 || this.screenState == 521) {
            short cursorX = (short) (this.gridX * 15 + 5);
            short cursorY = (short) (this.gridY * 15 + 16);
            this.drawSprite(this.cursorImage, cursorX + 2, cursorY - 3, 20, 20, 0, 1);
        }

        for (short row = 0; row < 7; ++row) {
            for (short col = 0; col < 7; ++col) {
                short slot = this.mapGrid[row][col];
                if (slot > 0 && slot < 30) {
                    // Id 40 draws removal frame animCounter from row 52 of the small sheet, and -1
                    // hides it. Other exhibits alternate frames while their flash timer runs.
                    if (this.animalSlots[slot][0] == 40) {
                        if (this.animCounter > -1) {
                            this.drawSprite(this.itemImages[0], col * 13 + 13, row * 13 + 16, 13, 13, this.animCounter * 13, 52);
                        }
                    } else if (this.animalSlots[slot][0] > -1 && this.flashTimers[slot] > -1) {
                        this.drawItem(col * 15 + 9, row * 15 + 16, this.animalSlots[slot][0], this.flashTimers[slot]);
                        if (this.flashTimers[slot] > 0) {
                            --this.flashTimers[slot];
                        }
                    }
                }
            }
        }

        // Walkers are drawn during and after the simulation, except in the paused preview.
        if (this.screenState > 500 && this.screenState != 521) {
            for (short i = 0; i < 12; ++i) {
                this.drawOrder[i] = i;
                // The sort key is row * 16 adjusted by vertical progress, so the lower member of a
                // pair is drawn last.
                this.sortKey[i] = (short) (this.rows[i] * 16);
                short offset = (short) (this.moveProgress[i] * 16 / (4 - this.speedLevel));
                switch (this.direction[i]) {
                    case 0:
                        this.sortKey[i] -= offset;
                        break;
                    case 2:
                        this.sortKey[i] += offset;
                        break;
                    default:
                        break;
                }
            }

            // 每对游客按纵向位置排序绘制顺序
            for (short i = 0; i < 12; i += 2) {
                if (this.sortKey[i] > this.sortKey[i + 1]) {
                    short swap = this.drawOrder[i];
                    this.drawOrder[i] = this.drawOrder[i + 1];
                    this.drawOrder[i + 1] = swap;
                }
            }

            for (short i = 0; i < 12; ++i) {
                short walker = this.drawOrder[i];
                if (this.slotState[walker] >= 0) {
                    short posX = (short) (this.columns[walker] * 15 + 6);
                    short posY = (short) (this.rows[walker] * 15);
                    // Keepers use a 14x18 keeper frame. The step parity picks one of two frames,
                    // and each direction spans 28 pixels of the sheet.
                    if (this.slotState[walker] == 9) {
                        this.drawSprite(this.keeperImage, posX + 3, posY + 15, 14, 18, 14 * (this.moveProgress[walker] % 2) + 28 * this.direction[walker], 0);
                    } else if (this.slotState[walker] >= 0 && this.slotState[walker] < 8 && this.pairSprites[this.slotState[walker]][walker % 2] >= 0) {
                        // Interpolates between cells. At speed 0, progress 2 moves the sprite 2 *
                        // 15 / 4 = 7 pixels.
                        short offset = (short) (this.moveProgress[walker] * 15 / (4 - this.speedLevel));
                        switch (this.direction[walker]) {
                            case 0:
                                posY -= offset;
                                break;
                            case 1:
                                posX += offset;
                                break;
                            case 2:
                                posY += offset;
                                break;
                            case 3:
                                posX -= offset;
                                break;
                            default:
                                break;
                        }

                        short frameX = (short) (14 * (this.moveProgress[walker] % 2) + 28 * this.direction[walker]);
                        if (frameX > 256) {
                            frameX = 0;
                        }

                        if (posY + 20 < 115 && walker >= 0 && walker < 12 && this.slotState[walker] >= 0 && this.slotState[walker] < 8 && this.pairSprites[this.slotState[walker]][walker % 2] >= 0 && this.pairSprites[this.slotState[walker]][walker % 2] < 4 && this.walkerImages[this.pairSprites[this.slotState[walker]][walker % 2]][0] != null) {
                            this.drawSprite(this.walkerImages[this.pairSprites[this.slotState[walker]][walker % 2]][0], posX + 5, posY + 8, 14, 18, frameX, 0);
                        }
                    }
                }
            }

            // From the keeper phase on, each exhibit shows a red bar with a green part for 100
            // minus the counter, so a counter of 25 leaves 9 of 12 pixels green.
            if (this.screenState > 580) {
                for (short row = 0; row < 7; ++row) {
                    for (short col = 0; col < 7; ++col) {
                        short slot = this.mapGrid[row][col];
                        if (slot > 0 && slot < 30) {
                            setColor(16711680);
                            fillScreenRect(col * 15 + 11, row * 15 + 28, 12, 2);
                            setColor(65280);
                            fillScreenRect(col * 15 + 11, row * 15 + 28, 12 * (100 - this.animalSlots[slot][1]) / 100, 2);
                        }
                    }
                }
            }

            // The confirm icon blinks during the simulation and pause menus, before the state
            // reaches 571.
            if (this.screenState < 571) {
                ++this.blinkFrame;
                this.blinkFrame %= 2;
                if (this.blinkFrame == 0) {
                    this.drawSprite(this.fontImage, 64, 115, 12, 12, 200, 0);
                } else {
                    this.drawSprite(this.fontImage, 64, 115, 12, 12, 186, 0);
                }
            }
        } else {
            // The cursor's cell info box opens in the quadrant away from the cursor: right for
            // columns 0..2, left otherwise, and likewise for rows.
            short slot = mapGrid[gridY][gridX];
            if (slot >= 0) {
                if (slot > 0 && slot < 30) {
                    int boxX = this.gridX < 3 ? 120 : 0;
                    int boxY = this.gridY < 3 ? 188 : 16;

                    if (this.gridX < 3 && this.gridY >= 3) {
                        drawPanelBox(boxX - 50 + 7 - 12, boxY - 1, 50, 27);
                    }

                    if (this.gridX >= 3 && this.gridY >= 3) {
                        drawPanelBox(boxX + 10, boxY - 1, 50, 27);
                    }

                    if (this.gridX < 3 && this.gridY < 3) {
                        drawPanelBox(boxX - 40 - 14, boxY - 100 + 4, 50, 27);
                    }

                    if (this.gridX >= 3 && this.gridY < 3) {
                        drawPanelBox(boxX + 10, boxY - 100 + 4, 50, 27);
                    }

                    if (this.gridX >= 3 && this.gridY >= 3) {
                        this.drawText(this.animalNames[this.animalSlots[slot][0]], boxX + 10 + 10, boxY + 77);
                        setColor(16711680);
                        fillScreenRect(boxX + 11 + 10, boxY + 15, 27, 4);
                        setColor(65535);
                        fillScreenRect(boxX + 11 + 10, boxY + 15, 27 * (100 - this.animalSlots[slot][1]) / 100, 4);
                    }

                    if (this.gridX < 3 && this.gridY >= 3) {
                        this.drawText(this.animalNames[this.animalSlots[slot][0]], boxX - 20 - 11 - 12, boxY + 77);
                        setColor(16711680);
                        fillScreenRect(boxX - 28 - 3 - 12, boxY + 15, 27, 4);
                        setColor(65535);
                        fillScreenRect(boxX - 28 - 3 - 12, boxY + 15, 27 * (100 - this.animalSlots[slot][1]) / 100, 4);
                    }

                    if (this.gridX >= 3 && this.gridY < 3) {
                        this.drawText(this.animalNames[this.animalSlots[slot][0]], boxX + 20, boxY - 17);
                        setColor(16711680);
                        fillScreenRect(boxX + 11 + 10, boxY - 80, 27, 4);
                        setColor(65535);
                        fillScreenRect(boxX + 11 + 10, boxY - 80, 27 * (100 - this.animalSlots[slot][1]) / 100, 4);
                    }

                    if (this.gridX < 3 && this.gridY < 3) {
                        this.drawText(this.animalNames[this.animalSlots[slot][0]], boxX - 42, boxY - 17);
                        setColor(16711680);
                        fillScreenRect(boxX - 43, boxY - 80, 27, 4);
                        setColor(65535);
                        fillScreenRect(boxX - 43, boxY - 80, 27 * (100 - this.animalSlots[slot][1]) / 100, 4);
                    }
                }

                // While placing, the selected animal is previewed next to the cursor on the side
                // facing the grid centre.
                if (this.screenState == 121) {
                    short cursorX = (short) (this.gridX * 15 + 5);
                    short cursorY = (short) (this.gridY * 15 + 16);
                    if (this.gridX < 3) {
                        if (this.gridY < 3) {
                            this.drawSprite(this.cursorImage, cursorX + 16, cursorY - 3 + 14, 20, 20, 80, 0);
                            this.drawItem(cursorX + 19, cursorY + 15, this.selectedAnimal, 0);
                        } else {
                            this.drawSprite(this.cursorImage, cursorX + 16, cursorY - 20, 20, 20, 40, 0);
                            this.drawItem(cursorX + 19, cursorY - 16, this.selectedAnimal, 0);
                        }
                    } else if (this.gridY < 3) {
                        this.drawSprite(this.cursorImage, cursorX - 13, cursorY + 9, 20, 20, 60, 0);
                        this.drawItem(cursorX - 12, cursorY + 13, this.selectedAnimal, 0);
                    } else {
                        this.drawSprite(this.cursorImage, cursorX - 12, cursorY - 20, 20, 20, 20, 0);
                        this.drawItem(cursorX - 11, cursorY - 16, this.selectedAnimal, 0);
                    }

                    for (int i = 0; i < 8; i++) {
                        setColorRgb((160 - i * 22), (200 - i * 14), 255);
                        fillScreenRect(32, i * 2 + 16 + 185, 240, 15);
                    }

                    ++this.blinkFrame;
                    this.blinkFrame %= 2;
                    if (this.blinkFrame == 0) {
                        this.drawSprite(this.fontImage, 64, 115, 12, 12, 200, 0);
                    } else {
                        this.drawSprite(this.fontImage, 64, 115, 12, 12, 186, 0);
                    }
                }
            }

            drawImageAt(this.backIcon, 116, 110);
            drawImageAt(this.okIcon, 0, 110);
        }

    }

    /**
     * Draws the panel view: the background and page image, a dialog box showing two lines from
     * cursor, then the list or selector for the current state. drawFrame calls it only when
     * menuMode is 0.
     */
    public void drawPanel() {
        if (this.drawState > 0) {
            // "bg1.png" already has an extension, so loadImage adds none.
            if (this.loadedImageId != 1) {
                this.background = null;
                this.background = this.loadImage("bg1.png");
                this.loadedImageId = 1;
            }

            this.drawImageAt(this.background, 0, 14);
            if (this.loadedPage >= 0) {
                this.drawImageAt(this.pageImage, 35, 25);
            }
        }

        if (this.drawState > 0) {
            this.drawPanelBox(0, 90, 128, 38);
            if (this.dialogState > 0) {
                this.savedCharPos = this.charPos;
                this.savedLineIndex = this.lineIndex;
                this.savedCursor = this.cursor;
                setColor(16777215);
                // Two lines are visible starting at cursor. dialogLines has 9 entries, which
                // limits a message to 9 lines.
                for (int line = 0; line < 2; ++line) {
                    this.drawRow(this.dialogLines[this.cursor + line], line);
                }
            }

            if (this.dialogState == 2) {
                // Up and down markers appear only when the dialog can scroll that way.
                if (this.cursor > 0) {
                    this.drawArrow(5, 90);
                }

                if (this.cursor < this.maxCursor) {
                    this.drawMarker(5, 115);
                }
            }
        }

        // Command menu: four labels starting at scrollOffset, with help text for the highlighted
        // one.
        if (this.screenState == 101) {
            this.drawPanelBox(0, 14, 52, 78);
            setColor(16711680);
            this.fillScreenRect(3, 17 + this.menuIndex * 18, 47, 18);
            setColor(16777215);

            for (int i = 0; i < 4; ++i) {
                this.drawText(this.menuLabels[this.scrollOffset + i], 14, 95 + 18 * i);
            }

            int lineCount = this.menuHelp[this.scrollOffset + this.menuIndex].length;

            for (int line = 0; line < lineCount; ++line) {
                this.drawRow(this.menuHelp[this.scrollOffset + this.menuIndex][line], line);
            }

            if (this.scrollOffset > 0) {
                this.drawArrow(2, 15);
            }

            // With eight items and four rows, scrollOffset tops out at 4.
            if (this.scrollOffset < 4) {
                this.drawMarker(2, 80);
            }

            this.drawImageAt(this.okIcon, 5, 115);
        } else if (this.screenState == 111 || this.screenState == 131) {
            short visibleCount;
            if (this.candidateCount < 4) {
                visibleCount = this.candidateCount;
            } else {
                visibleCount = 4;
            }

            // The box grows by 20 pixels per visible row, minus 5.
            this.drawPanelBox(0, 14, 128, 20 * visibleCount - 5);
            setColor(16711680);
            fillScreenRect(2, this.menuIndex * 18 + 16, 124, 15);

            for (int i = 0; i < 4; ++i) {
                short animal;
                if (this.scrollOffset + i < 28) {
                    animal = this.candidates[this.scrollOffset + i];
                } else {
                    animal = 0;
                }

                if (animal > 0) {
                    setColor(8421504);
                    // Rows the player can afford are white and the rest grey, using the import
                    // rule in 131 and the exhibit cost in 111.
                    if (this.screenState == 131) {
                        if (this.animalStats[animal][3] <= this.funds && this.animalStatus[animal] == 0) {
                            setColor(16777215);
                        }
                    } else if (this.animalStats[animal][0] <= this.funds) {
                        setColor(16777215);
                    }

                    // drawRow gets text y 91 + 18 * i. Being 3 or more, it is used directly. The
                    // price digits land at drawing y 18 + 18 * i, in line with the highlight at 16
                    // + 18 * i.
                    int rowY = 70 + 18 * i + 7;
                    drawRow(this.animalNames[animal], rowY + 14);
                    rowY -= 8;
                    if (this.screenState == 131) {
                        drawSmallNumber(this.animalStats[animal][3], 75, rowY - 51);
                    } else {
                        drawSmallNumber(this.animalStats[animal][0], 75, rowY - 51);
                    }

                    drawSprite(this.fontImage, 113, rowY - 51, 10, 12, 129, 0);
                }
            }

            this.drawPanelBox(32, 158, 176, 75);
            // The description box shows the highlighted animal. In the import list, an animal
            // already importing shows 5 - status months left, so status 3 shows 2.
            short selected = this.candidates[this.scrollOffset + this.menuIndex];
            if (this.animalStatus[selected] > 0 && this.screenState == 131) {
                this.drawRow("引进之中", 0);
                this.drawRow("还有" + (5 - this.animalStatus[selected]) + "个月。", 1);
            } else {
                int lineCount = this.animalDescriptions[selected].length;

                for (int line = 0; line < lineCount; ++line) {
                    this.drawRow(this.animalDescriptions[selected][line], line);
                }

                if (this.screenState == 131) {
                    this.drawRow("还有" + this.animalStats[selected][4] + "个月完成", 2);
                }
            }

            if (this.candidateCount >= 4) {
                if (this.scrollOffset > 0) {
                    this.drawArrow(2, 15);
                }

                if (this.scrollOffset < this.candidateCount - 4) {
                    this.drawMarker(2, 80);
                }
            }

            this.drawImageAt(this.backIcon, 115, 115);
            this.drawImageAt(this.okIcon, 3, 115);
        } else if (this.screenState == 142) {
            this.drawPanelBox(0, 14, 40, 32);
            setColor(16777215);
            // Markers show whether the count can still go down or up without wrapping.
            this.drawText(this.keeperCount + "人", 15, 100);
            if (this.keeperCount > 0) {
                this.drawArrow(3, 15);
            }

            if (this.keeperCount < 5) {
                this.drawMarker(3, 34);
            }

            this.drawImageAt(this.okIcon, 3, 115);
        } else if (this.screenState == 152) {
            this.drawPanelBox(0, 14, 40, 32);
            setColor(16777215);
            this.drawText(this.ticketPrice + "元", 15, 100);
            if (this.ticketPrice > 1) {
                this.drawArrow(3, 15);
            }

            if (this.ticketPrice < 9) {
                this.drawMarker(3, 34);
            }

            this.drawImageAt(this.okIcon, 3, 115);
        } else if (this.screenState == 162) {
            this.drawPanelBox(0, 14, 54, 76);
            setColor(16711680);
            this.fillScreenRect(3, 16 + this.menuIndex * 18, 49, 17);

            for (int i = 0; i < 4; ++i) {
                if (this.adsRunning[i] == 0) {
                    setColor(16777215);
                } else {
                    setColor(8421504);
                }

                this.drawText(this.adTypes[i], 5, 95 + 18 * i);
            }

            this.drawPanelBox(0, 90, 128, 38);
            // A free ad type shows its description and cost. A running one shows the months
            // remaining.
            if (this.adsRunning[this.menuIndex] <= 0) {
                int lineCount = this.adDescriptions[this.menuIndex].length;

                for (int line = 0; line < lineCount; ++line) {
                    this.drawRow(this.adDescriptions[this.menuIndex][line], line);
                }
            } else {
                this.drawRow("还有" + this.adsRunning[this.menuIndex] + "个月", 0);
                this.drawRow("来宣传。", 1);
            }

            this.drawImageAt(this.backIcon, 115, 115);
            this.drawImageAt(this.okIcon, 3, 115);
        } else if (this.screenState == 166) {
            this.drawPanelBox(0, 14, 42, 32);
            setColor(16777215);
            this.drawText(this.menuIndex + "个月", 12, 100);
            if (this.menuIndex > 0) {
                this.drawArrow(3, 15);
            }

            if (this.menuIndex < 9) {
                this.drawMarker(3, 34);
            }

            this.drawImageAt(this.backIcon, 115, 115);
            this.drawImageAt(this.okIcon, 3, 115);
        } else if (this.screenState == 191) {
            this.drawConfirm(0);
        }

    }

    /**
     * 模拟游客在地图中的移动与消费。
     */
    void simulateVisitors() {
        // Every 24 ticks a new pair takes the first pair of walkers that are both free. It enters
        // at column 7, row 0, heading left. slotState becomes tickCounter / 24 % 8, which picks
        // the sprites through pairSprites.
        if (this.tickCounter % 24 == 0) {
            short freePair = -1;

            for (short i = 0; i < 12; i += 2) {
                if (this.slotState[i] == -1 && this.slotState[i + 1] == -1) {
                    freePair = i;
                    i = 12;
                }
            }

            if (freePair >= 0) {
                for (int i = freePair; i < freePair + 2; ++i) {
                    if (i < 12) {
                        this.slotState[i] = (short) (this.tickCounter / 24 % 8);
                        this.columns[i] = 7;
                        this.rows[i] = 0;
                        // The second member starts at -(3 - speedLevel), so it trails its partner
                        // by that many ticks.
                        this.moveProgress[i] = (short) (-(3 - this.speedLevel) * (i - freePair));
                        this.direction[i] = 3;
                        this.delays[i] = 0;
                        this.interest[i] = 0;
                    }
                }
            }
        }

        // Each active walker first waits out any delay, then advances progress, and on the step
        // after that moves one cell.
        for (int i = 0; i < 12; ++i) {
            if (this.slotState[i] >= 0) {
                if (this.delays[i] > 0) {
                    --this.delays[i];
                } else if (this.moveProgress[i] < 3 - this.speedLevel) {
                    ++this.moveProgress[i];
                } else {
                    this.moveProgress[i] = 0;
                    switch (this.direction[i]) {
                        case 0:
                            this.rows[i]--;
                            break;
                        case 1:
                            this.columns[i]++;
                            break;
                        case 2:
                            this.rows[i]++;
                            break;
                        case 3:
                            this.columns[i]--;
                            break;
                        default:
                            break;
                    }

                    if (this.rows[i] > 6) {
                        // 游客离园，根据满意度调整人气
                        if (i % 2 == 0) {
                            short zoneBonus = 0;
                            if (this.zone > 0) {
                                for (int slot = 1; slot < 30; ++slot) {
                                    if (this.animalSlots[slot][0] == this.zone) {
                                        ++zoneBonus;
                                    }
                                }

                                // The bonus is (1 + matching exhibits) / 3, so 5 matching exhibits
                                // give 2.
                                zoneBonus = (short) ((1 + zoneBonus) / 3);
                            }

                            // For example, with zone 0, interest 20 and 1 star, 20 / 4 - 1 plus
                            // a random 0..2 gives 4..6, clamped to 0..9.
                            short satisfaction = (short) (zoneBonus + (this.interest[i] / ((this.starLevel + 1) * 2) - 1 + this.nextRandom() % 3));
                            if (satisfaction < 0) {
                                satisfaction = 0;
                            }

                            if (satisfaction > 9) {
                                satisfaction = 9;
                            }

                            // With 1 star, a satisfaction of 6 adds (6 - 2) / 2 = 2 to the
                            // rating. A satisfaction below 2 lowers it. The rating is kept within
                            // 0..120.
                            short change = (short) ((satisfaction - this.starLevel - 1) / 2);
                            this.rating += change;
                            if (this.rating < 0) {
                                this.rating = 0;
                            }

                            if (this.rating > 120) {
                                this.rating = 120;
                            }
                        }

                        ++this.visitorsToday;
                        this.slotState[i] = -1;
                    } else if (this.columns[i] == 7) {
                        if (i % 2 == 0) {
                            if (this.rating > this.starLevel * 20 + 20 && this.starLevel > 0) {
                                --this.rating;
                            }

                            this.slotState[i + 1] = -1;
                        }

                        this.slotState[i] = -1;
                    } else {
                        if (this.rows[i] >= 0 && this.rows[i] < 7 && this.columns[i] >= 0 && this.columns[i] < 7) {
                            // Direction comes from turnTable for the new cell, so the path is
                            // fixed by the table and not by choice.
                            this.direction[i] = (short) (this.turnTable[this.rows[i]][this.columns[i]] - 1);
                        }

                        // Interest drops by one on roughly a third of steps.
                        if (this.interest[i] > 0 && this.nextRandom() % 3 == 2) {
                            --this.interest[i];
                        }

                        if (i % 2 == 0) {
                            // 在门口决定是否入园
                            if (this.columns[i] == 6 && this.rows[i] == 0) {
                                // Each price unit above stars + 1 lowers the staying threshold
                                // by 20. For example, a price of 3 with 1 star gives a penalty
                                // of 1.
                                short pricePenalty = (short) (this.ticketPrice - this.starLevel - 1);
                                if (pricePenalty < 0) {
                                    pricePenalty = 0;
                                }

                                // Appeal is stars * 20 + 10 minus 0..9, plus the ad boosts.
                                short appeal = (short) (this.starLevel * 20 + 10 - this.nextRandom() % 10);
                                if (this.adsRunning[0] > 0) {
                                    appeal += 5;
                                }

                                if (this.adsRunning[1] > 0) {
                                    appeal += 10;
                                }

                                if (this.adsRunning[2] > 0) {
                                    appeal += 20;
                                }

                                if (this.adsRunning[3] > 0) {
                                    appeal += 30;
                                }

                                if (this.adsRunning[4] > 0) {
                                    appeal += 30;
                                }

                                short bonus = (short) (appeal - this.starLevel * 9);
                                if (bonus < 0) {
                                    bonus = 0;
                                }

                                // The pair turns back when a 0..99 roll exceeds 50 + bonus - 20 *
                                // penalty. At 1 star with posters and no penalty, appeal is 26..35
                                // and bonus 17..26, so rolls above 67..76 turn them away.
                                if (this.nextRandom() % 100 > 50 + bonus - pricePenalty * 20 && i >= 0 && i < 11) {
                                    this.direction[i] = 1;
                                    this.direction[i + 1] = 1;
                                    this.columns[i + 1] = this.columns[i];
                                }
                            }

                            // The lead looks at the plot its cell faces through stepTable. Each
                            // look flashes that exhibit and raises its use counter by one, up to
                            // 100.
                            short targetRow = this.rows[i];
                            short targetCol = this.columns[i];
                            if (this.rows[i] >= 0 && this.rows[i] < 7 && this.columns[i] >= 0 && this.columns[i] < 7) {
                                switch (this.stepTable[this.rows[i]][this.columns[i]]) {
                                    case 0:
                                        --targetRow;
                                        break;
                                    case 1:
                                        ++targetCol;
                                        break;
                                    case 2:
                                        ++targetRow;
                                        break;
                                    case 3:
                                        --targetCol;
                                        break;
                                    default:
                                        break;
                                }
                            }

                            short slot;
                            if (targetCol >= 0 && targetCol < 7 && targetRow >= 0 && targetRow < 7) {
                                slot = this.mapGrid[targetRow][targetCol];
                            } else {
                                slot = 0;
                            }

                            if (slot > 0 && slot < 30) {
                                this.flashTimers[slot] = (short) (5 - this.speedLevel);
                                if (this.animalSlots[slot][1] < 100) {
                                    ++this.animalSlots[slot][1];
                                }

                                short animal = this.animalSlots[slot][0];
                                // A walker with interest at or below ten times the exhibit's third
                                // stat pauses both pair members for 5 - speedLevel ticks.
                                if (animal >= 0 && animal < 28 && this.interest[i] <= this.animalStats[animal][2] * 10) {
                                    if (i < 11) {
                                        short pause = (short) (5 - this.speedLevel);
                                        this.delays[i + 1] = pause;
                                        this.delays[i] = pause;
                                    }

                                    // Gain is (attraction + 1) >> 2, at least 1. Attraction 6
                                    // gives 1, and 9 gives 2.
                                    short gain = (short) (this.animalStats[animal][2] + 1 >> 2);
                                    if (gain <= 0) {
                                        gain = 1;
                                    }

                                    for (int j = 0; j < 4; ++j) {
                                        if (this.interest[j] <= this.animalStats[animal][2] * 10) {
                                            this.interest[j] = (short) (this.interest[j] + gain);
                                            if (this.animalSlots[j][1] < 100) {
                                                ++this.animalSlots[j][1];
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Past 240 the counter stays at 241, not a multiple of 24, so no new pairs arrive. The
        // session ends once every walker has gone, or at once outside state 501.
        if (this.tickCounter > 240) {
            short activeCount = 0;

            for (int i = 0; i < 12; ++i) {
                if (this.slotState[i] >= 0) {
                    ++activeCount;
                }
            }

            if (activeCount == 0 || this.screenState != 501) {
                for (int i = 0; i < 12; ++i) {
                    this.slotState[i] = -1;
                }

                this.screenState = 580;
            }
        } else {
            ++this.tickCounter;
        }

    }

    /**
     * Yes/no box, with the highlight following menuIndex. Kind 0 titles it for entering the
     * viewing screen, and state 123 relabels the buttons replace and keep.
     */
    void drawConfirm(int kind) {
        this.drawPanelBox(0, 40, 128, 70);
        setColor(16777215);
        if (kind == 0) {
            this.drawText("进入阅览界面？", 30, 126);
        } else {
            this.drawText("", 44, 136);
        }

        for (int option = 0; option < 2; ++option) {
            if (this.menuIndex == option) {
                setColor(16776960);
            } else {
                setColor(16777215);
            }

            fillScreenRect(4 + option * 65, 70, 54, 26);
            if (this.menuIndex == option) {
                setColor(16711680);
            } else {
                setColor(255);
            }

            fillScreenRect(5 + option * 65, 71, 52, 24);
            setColor(16777215);
            if (this.screenState == 123) {
                if (option == 0) {
                    this.drawText("替换", 22, 153);
                } else {
                    this.drawText("不替换", 82, 153);
                }
            } else if (option == 0) {
                this.drawText("是", 25, 153);
            } else {
                this.drawText("不是", 85, 153);
            }
        }

        this.drawImageAt(this.okIcon, 3, 115);
        this.drawImageAt(this.backIcon, 115, 115);
    }

    /**
     * Starts revealing messages[messageIndex] on the next tick. It clears the lines, loads page
     * image pageId when the id changed, resets the reveal position and sets dialogState 1 so
     * update passes ticks to parseMessage.
     */
    public void startDialog(int pageId, int messageIndex) {
        clearDialogLines();
        if (this.loadedPage != pageId) {
            this.loadedPage = pageId;
            this.pageImage = this.loadImage("" + pageId);
        }

        this.charPos = 0;
        this.lineIndex = 0;
        this.textIndex = messageIndex;
        this.cursor = 0;
        this.maxCursor = 0;
        this.dialogState = 1;
        this.drawState = 2;
    }

    public void clearDialogLines() {
        for (int i = 0; i < 9; i++) {
            dialogLines[i] = "";
        }
    }

    /**
     * 逐字追加当前消息：＠/＆ 替换参数，＄ 结束并等待翻页，＃ 结束并等待输入。
     */
    short parseMessage() {
        // Handles one character per call and returns 0 normally, 1 when a third or later line
        // starts, 2 at '＄' and 3 at '＃'. The markers are not consumed, so update changes
        // dialogState before calling again.
        int length = this.messages[this.textIndex].length();
        String ch = this.messages[this.textIndex].substring(this.charPos, this.charPos + 1);
        if (ch.equals("＠")) {
            // '＠' and '＆' insert the whole argument string in a single tick.
            this.dialogLines[this.lineIndex] += this.argStrings[0];
            ++this.charPos;
        } else if (ch.equals("＆")) {
            this.dialogLines[this.lineIndex] += this.argStrings[1];
            ++this.charPos;
        } else {
            if (ch.equals("＄")) {
                return 2;
            }

            if (ch.equals("＃")) {
                return 3;
            }

            this.dialogLines[this.lineIndex] += ch;
            if (this.charPos < length - 1) {
                ++this.charPos;
            } else {
                this.charPos = 0;
                ++this.textIndex;
                if (this.lineIndex >= 1) {
                    ++this.lineIndex;
                    ++this.cursor;
                    this.maxCursor = this.cursor;
                    return 1;
                }

                ++this.lineIndex;
            }
        }

        return 0;
    }

    /**
     * Fills a panel box in the look chosen by frameStyle, then leaves the colour white for the
     * text that follows.
     */
    void drawPanelBox(int x, int y, int width, int height) {
        if (frameStyle == 0) {
            setColor(255);
            fillScreenRect(x, y, width, height);
        } else {
            setColor(0);
            fillScreenRect(x, y, width, height);
            setColor(16777215);
            fillScreenRect(x + 1, y + 1, width - 2, height - 2);
            if (frameStyle != 1) {
                for (int i = 0; i < 32; ++i) {
                    setColorRgb(160 - i * 5, 200 - i * 6, 255);
                    // 32 bands: each starts at y + 2 + i * (height - 4) / 32 and is (height - 4) /
                    // 32 + 1 tall, so rounding leaves no gaps. An inner height of 34 gives bands 2
                    // pixels tall.
                    fillScreenRect(x + 2, y + 2 + i * (height - 4) / 32, width - 4, (height - 4) / 32 + 1);
                }
            } else {
                setColor(255);
                fillScreenRect(x + 2, y + 2, width - 4, height - 4);
            }
        }

        setColor(16777215);
    }

    /**
     * Draws up to five digits right-aligned at x + 36 in 9-pixel columns, without leading zeros. A
     * minus sign goes left of the leading digit, and raising negative past 1 keeps it to one sign.
     * For example, -250 draws 2, 5 and 0 at x + 18, x + 27 and x + 36, with the sign at x + 6.
     */
    void drawNumber(int value, int x, int y) {
        int negative = 0;
        int abs = value;
        if (value < 0) {
            negative = 1;
            value *= -1;
            abs = value;
        }

        if (value >= 10000) {
            this.drawDigit(x, y, abs / 10000);
            if (negative == 1) {
                this.drawSprite(this.fontImage, x - 12, y, 6, 14, 180, 0);
                ++negative;
            }
        }

        int rest = abs % 10000;
        if (value >= 1000) {
            this.drawDigit(x + 9, y, rest / 1000);
            if (negative == 1) {
                this.drawSprite(this.fontImage, x - 2, y, 8, 12, 80, 0);
                ++negative;
            }
        }

        rest %= 1000;
        if (value >= 100) {
            this.drawDigit(x + 18, y, rest / 100);
            if (negative == 1) {
                this.drawSprite(this.fontImage, x + 6, y, 8, 12, 80, 0);
                ++negative;
            }
        }

        rest %= 100;
        if (value >= 10) {
            this.drawDigit(x + 27, y, rest / 10);
            if (negative == 1) {
                this.drawSprite(this.fontImage, x + 15, y, 8, 12, 80, 0);
                ++negative;
            }
        }

        this.drawDigit(x + 36, y, rest % 10);
        if (negative == 1) {
            this.drawSprite(this.fontImage, x + 24, y, 8, 12, 80, 0);
        }

    }

    /**
     * Up to three digits at 12-pixel spacing, without leading zeros. For example, 40 draws at x +
     * 12 and x + 24.
     */
    void drawSmallNumber(int value, int x, int y) {
        int rest = value;

        if (value >= 100) {
            this.drawDigit(x, y, rest / 100);
        }

        rest %= 100;
        if (value >= 10) {
            this.drawDigit(x + 12, y, rest / 10);
        }

        this.drawDigit(x + 24, y, rest % 10);
    }

    /**
     * Values above 100 become 99. A single-digit value draws only at x + 6, so month 7 leaves the
     * tens place blank.
     */
    void drawTwoDigits(int value, int x, int y) {
        if (value > 100) {
            value = 99;
        }

        int rest = value;
        if (value >= 10) {
            this.drawDigit(x, y, rest / 10);
        }

        this.drawDigit(x + 6, y, rest % 10);
    }

    /**
     * Digit sprites are 8 pixels wide and start at the left of the font sheet, so digit d sits at
     * source x 8 * d.
     */
    void drawDigit(int x, int y, int digit) {
        this.drawSprite(this.fontImage, x, y, 8, 12, digit * 8, 0);
    }

    void drawArrow(int x, int y) {
        this.drawSprite(this.fontImage, x, y, 7, 12, 178, 0);
    }

    void drawMarker(int x, int y) {
        this.drawSprite(this.fontImage, x, y, 7, 12, 170, 0);
    }

    /**
     * Moves a highlight over visible rows of a list of total items, scrolling through
     * scrollOffset. Returns 1 on confirm, -1 on back and 0 otherwise. With total above 0, up from
     * the very top wraps to the last window: 7 items with 4 rows give scrollOffset 3 and menuIndex
     * 3.
     */
    int navigateList(int visible, int total) {
        int result = 0;
        // A menuIndex left over from a longer list is reset to the first row.
        if (menuIndex >= visible) {
            menuIndex = 0;
        }

        this.checkConfirm(0);
        if (this.navKeys == 4096L) {
            if (this.menuIndex > 0) {
                --this.menuIndex;
            } else if (total > 0 && this.scrollOffset > 0) {
                --this.scrollOffset;
            } else {
                this.scrollOffset = (short) (total - visible);
                this.menuIndex = (short) (visible - 1);
            }
        } else if (this.navKeys == 32768L) {
            if (this.menuIndex < visible - 1) {
                ++this.menuIndex;
            } else if (total > 0 && this.scrollOffset < total - visible) {
                ++this.scrollOffset;
            } else {
                this.scrollOffset = 0;
                this.menuIndex = 0;
            }
        } else if (this.pressedKeys == 65536L) {
            result = 1;
        } else if (this.pressedKeys == 131072L) {
            result = -1;
        }

        return result;
    }

    /**
     * Flips toggleValue between 0 and 1 and leaves any other value as it is. saveGame stores it in
     * byte 190.
     */
    void toggleFlag() {
        if (toggleValue == 0) {
            toggleValue = 1;
        } else if (toggleValue == 1) {
            toggleValue = 0;
        }

    }

    /**
     * Grey fills the whole display, then the 128x128 play area is cleared to black.
     */
    void clearScreen() {
        setColor(8421504);
        graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
        setColor(0);
        fillScreenRect(0, 0, 128, 128);
    }

    /**
     * Left and right move between yes (0) and no (1) without wrapping. Confirm returns 1 for yes
     * and -1 for no, and back always returns -1.
     */
    int navigateYesNo() {
        int result = 0;
        this.checkConfirm(0);
        if (this.navKeys == 8192L) {
            if (this.menuIndex > 0) {
                --this.menuIndex;
            }
        } else if (this.navKeys == 16384L) {
            if (this.menuIndex < 1) {
                ++this.menuIndex;
            }
        } else if (this.pressedKeys == 131072L) {
            result = -1;
        } else if (this.pressedKeys == 65536L) {
            if (this.menuIndex == 0) {
                result = 1;
            } else {
                result = -1;
            }
        }

        return result;
    }

    ZooCanvas(GameMIDlet midlet) {
        // This loop always leaves configIndex at 22, so every lookup into configTable uses that
        // row.
        for (int i = 0; i < 23; ++i) {
            configIndex = i;
        }

        // All three font choices give the same small system font.
        switch (configTable[configIndex][0]) {
            case 0:
                this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                break;
            case 1:
                this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                break;
            case 2:
                this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        }

        // Roughly four characters' width, capped at 51.
        this.charWidth = this.font.stringWidth("abcdefgh") / 2;
        if (this.charWidth > 51) {
            this.charWidth = 51;
        }

        this.textBaseline = (this.font.getHeight() >> 1) - this.font.getBaselinePosition();

        // With the row chosen above, speed starts at 0 and frameStyle at 2 (gradient boxes), and
        // musicFlag becomes 0 because that row's gate value is 30.
        this.speedLevel = (short) (2 - configTable[configIndex][3]);
        this.frameStyle = configTable[configIndex][3];
        Calendar calendar = Calendar.getInstance();
        // Counts months from a fixed base year, so it fits in the single byte saveGame writes only
        // for a limited span of years.
        this.monthIndex = 12 * (calendar.get(Calendar.YEAR) - 2004) + calendar.get(Calendar.MONTH);
        this.dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
        if (configTable[configIndex][2] > 20) {
            this.musicFlag = 0;
        } else {
            this.musicFlag = -1;
        }

        // Together with the +56 in toScreenX and toScreenY, this centres the 128x128 play area:
        // (width - 240) / 2 + 56 = (width - 128) / 2.
        this.offsetX = (this.getWidth() - 240) / 2;
        this.offsetY = (this.getHeight() - 240) / 2;
        if (this.backIcon == null) {
            this.backIcon = loadImage("back");
        }

        if (this.okIcon == null) {
            this.okIcon = loadImage("ok");
        }

        // Assets load before the thread starts, so the first tick already has the font and walker
        // images.
        loadAssets();
        this.setMidlet(midlet);
        startThread();
    }

    /**
     * Stores the owner in a static field shared by every instance, and keeps the owner's Display.
     */
    void setMidlet(GameMIDlet owner) {
        midlet = owner;
        this.displayRef = Display.getDisplay(owner);
    }

    /**
     * 启动主循环线程。
     */
    void startThread() {
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * 主循环：时间片控制、更新与重绘。
     */
    public void run() {
        while (this.screenState != -1) {
            // Aims for one tick every 100 ms after the previous sleep. When already late it still
            // sleeps a full frameDelay (100, 150 or 200 ms by speed). A computed wait outside
            // 0..100 ms is also replaced by frameDelay.
            int frameDelay = 100 + this.speedLevel * 50;

            this.frameNow = System.currentTimeMillis();
            if (this.frameNow > this.nextFrameTime) {
                try {
                    Thread.sleep(frameDelay);
                } catch (Exception e) {
                }
            } else {
                long wait = this.nextFrameTime - this.frameNow;
                if (wait > 100L) {
                    wait = frameDelay;
                } else if (wait < 0L) {
                    wait = frameDelay;
                }

                try {
                    Thread.sleep(wait);
                } catch (Exception e) {
                }
            }

            // nextFrameTime is set before update runs, so the time spent in update counts against
            // the next wait.
            this.nextFrameTime = System.currentTimeMillis() + 100L;
            this.update();
            System.gc();
            this.repaint();
        }

    }

    /**
     * 依次显示启动画面，之后绘制游戏画面。
     */
    public void paint(Graphics g) {
        // The painting flag rejects re-entrant calls and calls made during loadAssets. keyPressed
        // also resets it to 0 when it finishes.
        if (this.painting == 1) {
            return;
        }

        this.painting = 1;
        this.graphics = g;
        // Phases 0, 1 and 2 each show a centred image on white for over 2 seconds, then phase 7
        // draws the game. Each image reference is dropped when its phase ends.
        switch (this.splashPhase) {
            case 0:
                if (this.needLoadLogo) {
                    if (this.mobileLogo == null) {
                        this.mobileLogo = loadImage("mobile");
                    }

                    this.logoStart = System.currentTimeMillis();
                    this.needLoadLogo = false;
                }

                this.logoNow = System.currentTimeMillis();
                if (this.mobileLogo != null) {
                    this.graphics.setColor(255, 255, 255);
                    this.graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
                    this.graphics.drawImage(this.mobileLogo, this.getWidth() / 2, this.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
                }

                if (this.logoNow - this.logoStart > 2000L) {
                    this.splashPhase = 1;
                    this.mobileLogo = null;
                }
                break;
            case 1:
                if (this.needLoadBox) {
                    if (this.boxImage == null) {
                        this.boxImage = this.loadImage("box");
                    }

                    this.boxStart = System.currentTimeMillis();
                    this.needLoadBox = false;
                }

                this.boxNow = System.currentTimeMillis();
                if (this.boxImage != null) {
                    this.graphics.setColor(255, 255, 255);
                    this.graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
                    this.graphics.drawImage(this.boxImage, this.getWidth() / 2, this.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
                }

                if (this.boxNow - this.boxStart > 2000L) {
                    this.splashPhase = 2;
                    this.boxImage = null;
                }
                break;
            case 2:
                if (this.needLoadSplash) {
                    if (this.splashImage == null) {
                        this.splashImage = this.loadImage("splash");
                    }

                    this.splashStart = System.currentTimeMillis();
                    this.needLoadSplash = false;
                }

                this.splashNow = System.currentTimeMillis();
                if (this.splashImage != null) {
                    this.graphics.setColor(255, 255, 255);
                    this.graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
                    this.graphics.drawImage(this.splashImage, this.getWidth() / 2, this.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
                }

                if (this.splashNow - this.splashStart > 2000L) {
                    this.splashPhase = 7;
                    this.splashImage = null;
                }
                break;
            case 7:
                this.drawFrame();
        }

        this.painting = 0;
    }

    public void keyRepeated(int keyCode) {
        this.navKeys = 0;
        this.pressedKeys = 0;
        // Digit, '*' and '#' codes lie in this range. Only 2, 4, 6 and 8 repeat, as directions,
        // and pressedKeys stays 0, so holding a key never confirms.
        if (keyCode >= KEY_POUND && keyCode <= KEY_NUM9) {
            switch (keyCode) {
                case KEY_NUM2:
                    this.navKeys = 4096L;
                    break;
                case KEY_NUM4:
                    this.navKeys = 8192L;
                    break;
                case KEY_NUM6:
                    this.navKeys = 16384L;
                    break;
                case KEY_NUM8:
                    this.navKeys = 32768L;
            }
        } else if (keyCode != 0) {
            switch (this.getGameAction(keyCode)) {
                case UP:
                    this.navKeys = 4096L;
                    break;
                case LEFT:
                    this.navKeys = 8192L;
                    break;
                case RIGHT:
                    this.navKeys = 16384L;
                    break;
                case DOWN:
                    this.navKeys = 32768L;
            }
        }

    }

    public synchronized void keyPressed(int keyCode) {
        this.navKeys = 0;
        this.pressedKeys = 0;

        // Game keys are mapped only once the splash screens are over. Each press first clears any
        // earlier codes.
        if (this.splashPhase == 7) {
            if (keyCode >= KEY_POUND && keyCode <= KEY_NUM9 || keyCode == KEY_BACK || keyCode == KEY_SELECT) {
                switch (keyCode) {
                    case KEY_SELECT:
                    case KEY_NUM5:
                        this.pressedKeys = 65536L;
                        break;
                    case KEY_POUND:
                        // The '#' key toggles musicFlag only between 0 and 1. A flag of -1, set
                        // when the config row disables music, stays -1.
                        this.pressedKeys = 4608L;
                        if (this.musicFlag == 0) {
                            this.musicFlag = 1;
                        } else if (this.musicFlag == 1) {
                            this.musicFlag = 0;
                        }
                        break;
                    case KEY_STAR:
                        this.pressedKeys = 2048L;
                        break;
                    case KEY_NUM2:
                        this.navKeys = 4096L;
                        this.pressedKeys = 4096L;
                        break;
                    case KEY_NUM4:
                        this.navKeys = 8192L;
                        this.pressedKeys = 8192L;
                        break;
                    case KEY_NUM6:
                        this.navKeys = 16384L;
                        this.pressedKeys = 16384L;
                        break;
                    case KEY_NUM8:
                        this.navKeys = 32768L;
                        this.pressedKeys = 32768L;
                }
            } else if (keyCode != 0) {
                switch (this.getGameAction(keyCode)) {
                    case UP:
                        this.navKeys = 4096L;
                        this.pressedKeys = 4096L;
                        break;
                    case LEFT:
                        this.navKeys = 8192L;
                        this.pressedKeys = 8192L;
                        break;
                    case RIGHT:
                        this.navKeys = 16384L;
                        this.pressedKeys = 16384L;
                        break;
                    case DOWN:
                        this.navKeys = 32768L;
                        this.pressedKeys = 32768L;
                        break;
                    // FIRE confirms like '5'.
                    case FIRE:
                        this.pressedKeys = 65536L;
                }
            }

            // Back is ORed in after the switch, which has no case for it, so the code is exactly
            // 131072.
            if (keyCode == KEY_BACK) {
                this.pressedKeys |= 131072L;
                this.repaint();
            }

            if (keyCode == KEY_SELECT) {
                this.pressedKeys = 65536L;
                this.repaint();
            }
        }

        // A key during a splash phase skips to the next one. Phase 2 also resets the main menu
        // highlight.
        switch (this.splashPhase) {
            case 0:
                this.mobileLogo = null;
                this.splashPhase = 1;
                this.repaint();
                break;
            case 1:
                this.boxImage = null;
                this.splashPhase = 2;
                this.repaint();
                break;
            case 2:
                this.splashPhase = 7;
                this.splashImage = null;
                this.menuIndex = 0;
                this.repaint();
        }

        // Clears the paint guard in case a paint was cut short, then requests a repaint.
        this.painting = 0;
        this.repaint();
    }

    short nextRandom() {
        // The unsigned shift by 17 leaves 15 random bits, so callers get 0..32767 and can use %
        // without a negative result.
        short value = (short) (random.nextInt() >>> 17);
        if (value < 0) {
            value = 0;
        }

        return value;
    }

    /**
     * Appends ".png" when the name has no dot after its first character, and loads it from
     * /images/. Returns null if loading fails, and drawImageAt skips null images.
     */
    Image loadImage(String imageName) {
        Image image = null;
        int length = imageName.length();

        int pos;
        for (pos = 1; pos < length; ++pos) {
            if (imageName.substring(pos, pos + 1).equals(".")) {
                // Setting pos to 100 ends the search and records that an extension was found.
                pos = 100;
            }
        }

        // 没有扩展名时补上 .png
        if (pos < 100) {
            imageName = imageName + ".png";
        }

        try {
            image = Image.createImage("/images/" + imageName);
        } catch (Exception e) {
        }

        return image;
    }

    /**
     * Converts a logical play-area x to a device x. The 56 pairs with the constructor's offsetX to
     * centre the area.
     */
    int toScreenX(int x) {
        return x + offsetX + 56;
    }

    int toScreenY(int y) {
        return y + offsetY + 56;
    }

    int toScreenTextY(int y) {
        // Text uses the config table row's second value as its vertical offset instead of 56. For
        // the row chosen in the constructor, that value is -1.
        return y + offsetY + configTable[configIndex][1];
    }

    /**
     * Reads record 1 of store "ghostl" in the layout saveGame writes. Returns 2 for a resumable
     * game and 0 when the saved mode is negative. Store errors return -1 or -2, and a missing
     * store raises RecordStoreNotFoundException, which is a RecordStoreException, giving -2.
     */
    short loadGame() {
        int result;

        try {
            RecordStore store = RecordStore.openRecordStore("ghostl", false);
            byte[] record;
            try {
                record = store.getRecord(1);
            } finally {
                store.closeRecordStore();
            }

            this.gameMonth = record[0];
            this.mode = record[1];
            this.starLevel = record[2];
            // Funds are the sign byte times (high * 128 + low), so -1, 2 and 44 give -300.
            this.funds = (short) (record[3] * (record[4] * 128 + record[5]));
            this.rating = record[6];
            this.ticketPrice = record[7];
            this.keeperCount = record[8];
            this.failCount = record[9];
            this.zone = record[10];
            this.visitorsToday = record[11];

            for (short animal = 0; animal < 28; ++animal) {
                this.animalStatus[animal] = record[12 + animal];
            }

            for (short row = 0; row < 7; ++row) {
                for (short col = 0; col < 7; ++col) {
                    // Map bytes sit at 40 + row * 7 + col, 49 bytes ending at index 88.
                    this.mapGrid[row][col] = record[40 + col + row * 7];
                }
            }

            for (short slot = 0; slot < 30; ++slot) {
                for (short field = 0; field < 3; ++field) {
                    // Slot bytes sit at 90 + 3 * slot + field, 90 bytes ending at 179.
                    this.animalSlots[slot][field] = record[90 + field + 3 * slot];
                }
            }

            for (short ad = 0; ad < 4; ++ad) {
                this.adsRunning[ad] = record[180 + ad];
            }

            this.toggleValue = record[190];
            this.speedLevel = record[191];
            this.frameStyle = record[192];
            // lastPlayDay is read from eight decimal digit bytes at 200..207.
            this.lastPlayDay = readNumber(record, 200);
            result = 2;
            if (mode < 0) {
                result = 0;
            }

            this.savedMonth = record[193];
            this.savedDay = record[194];
            short savedDate = (short) (record[193] * 30 + record[194]);
        } catch (RecordStoreNotOpenException e) {
            result = -1;
        } catch (RecordStoreException e) {
            result = -2;
        }

        // After a failed load, today's day and the calendar values are stored, and a record with
        // mode -1 is written so a later load finds it and returns 0.
        if (result < 0) {
            this.lastPlayDay = this.daysFromMillis(System.currentTimeMillis());
            this.savedMonth = this.monthIndex;
            this.savedDay = this.dayOfMonth;
            this.mode = -1;
            this.saveGame();
        }

        ++this.loadCount;
        return (short) result;
    }

    /**
     * Writes one 210-byte record: scalars at 0..11, animal status at 12..39, the map at 40..88,
     * slots 0..29 at 90..179, ads 0..3 at 180..183, settings and calendar at 190..194, lastPlayDay
     * at 200..207. The first save adds the record and later saves overwrite record 1. Returns 0,
     * or -1 or -2 on store errors.
     */
    int saveGame() {
        int result = 0;
        byte[] data = new byte[210];
        data[0] = (byte) this.gameMonth;
        data[1] = (byte) this.mode;
        data[2] = (byte) this.starLevel;
        int absFunds = this.funds;
        if (this.funds < 0) {
            absFunds = -this.funds;
            // The sign byte plus two base-128 bytes give 300 as 1, 2 and 44. Magnitudes up to
            // 16383 keep the high byte below 128.
            data[3] = -1;
        } else {
            data[3] = 1;
        }

        data[4] = (byte) (absFunds / 128);
        data[5] = (byte) (absFunds % 128);
        data[6] = (byte) this.rating;
        data[7] = (byte) this.ticketPrice;
        data[8] = (byte) this.keeperCount;
        data[9] = (byte) this.failCount;
        data[10] = (byte) this.zone;
        data[11] = (byte) this.visitorsToday;

        for (int animal = 0; animal < 28; ++animal) {
            data[12 + animal] = this.animalStatus[animal];
        }

        for (int row = 0; row < 7; ++row) {
            for (int col = 0; col < 7; ++col) {
                data[40 + col + row * 7] = (byte) this.mapGrid[row][col];
            }
        }

        for (int slot = 0; slot < 30; ++slot) {
            for (int field = 0; field < 3; ++field) {
                data[90 + field + 3 * slot] = (byte) this.animalSlots[slot][field];
            }
        }

        for (int ad = 0; ad < 4; ++ad) {
            data[180 + ad] = (byte) this.adsRunning[ad];
        }

        data[190] = (byte) this.toggleValue;
        data[191] = (byte) this.speedLevel;
        data[192] = (byte) this.frameStyle;
        data[193] = (byte) this.monthIndex;
        data[194] = (byte) this.dayOfMonth;
        writeNumber(data, 200, this.lastPlayDay);
        this.saving = true;

        try {
            RecordStore store = RecordStore.openRecordStore("ghostl", true);
            try {
                if (store.getNumRecords() == 0) {
                    store.addRecord(data, 0, data.length);
                } else {
                    store.setRecord(1, data, 0, data.length);
                }
            } finally {
                store.closeRecordStore();
            }
        } catch (RecordStoreNotOpenException e) {
            result = -1;
        } catch (RecordStoreException e) {
            result = -2;
        }

        this.saving = false;
        ++this.saveCount;
        return result;
    }

    void prepareState(int state, int arg) {
    }

    /**
     * Anchors the image's top-left at logical coordinates, and skips null images.
     */
    void drawImageAt(Image image, int x, int y) {
        if (image != null) {
            this.graphics.drawImage(image, this.toScreenX(x), this.toScreenY(y), Graphics.TOP | Graphics.LEFT);
        }

    }

    /**
     * With clipMode set, the clip is exactly this rectangle. Otherwise it is intersected with the
     * area from y 14 to 126, below the status bar, so map and panel drawing cannot overwrite the
     * bar.
     */
    void setClipRect(int x, int y, int width, int height) {
        if (this.clipMode) {
            this.graphics.setClip(this.toScreenX(x), this.toScreenY(y), width, height);
        } else {
            this.graphics.setClip(this.toScreenX(0), this.toScreenY(14), 128, 113);
            this.graphics.clipRect(this.toScreenX(x), this.toScreenY(y), width, height);
        }

    }

    /**
     * Restores either the whole area or the area from y 14 down, matching the mode setClipRect
     * used.
     */
    void resetClip() {
        if (this.clipMode) {
            this.graphics.setClip(this.toScreenX(0), this.toScreenY(0), 128, 128);
        } else {
            this.graphics.setClip(this.toScreenX(0), this.toScreenY(14), 128, 128);
        }

    }

    /**
     * Draws a width x height region at (srcX, srcY) of a sheet at (x, y) by clipping to the target
     * and drawing the whole sheet shifted by the source offset. Digit 3 clips 8x12 at (x, y) and
     * draws the font sheet at (x - 24, y).
     */
    void drawSprite(Image image, int x, int y, int width, int height, int srcX, int srcY) {
        this.setClipRect(x, y, width, height);
        this.drawImageAt(image, x - srcX, y - srcY);
        this.resetClip();
    }

    void setColor(int rgb) {
        this.graphics.setColor(rgb);
    }

    void setColorRgb(int red, int green, int blue) {
        this.graphics.setColor(red, green, blue);
    }

    /**
     * Bottom-left anchored at the text coordinate system, 57 below the sprite one: text y 95
     * aligns with drawing y 38 before the baseline and -6 adjustments.
     */
    void drawText(String text, int x, int y) {
        this.graphics.setFont(this.font);
        this.graphics.drawString(text, this.toScreenX(x), this.toScreenTextY(y) + this.textBaseline - 6, Graphics.BOTTOM | Graphics.LEFT);
    }

    /**
     * Same placement as drawText.
     */
    void drawTextLine(String text, int x, int y) {
        this.graphics.setFont(this.font);
        this.graphics.drawString(text, this.toScreenX(x), this.toScreenTextY(y) + this.textBaseline - 6, Graphics.BOTTOM | Graphics.LEFT);
    }

    /**
     * Like drawText but without the 6-pixel lift.
     */
    void drawTextBase(String text, int x, int y) {
        this.graphics.setFont(this.font);
        this.graphics.drawString(text, this.toScreenX(x), this.toScreenTextY(y) + this.textBaseline, Graphics.BOTTOM | Graphics.LEFT);
    }

    void drawRow(String text, int row) {
        this.graphics.setFont(this.font);
        // 小于 3 的值是面板内的行号
        if (row < 3) {
            // Panel rows 0, 1 and 2 become text y 168, 185 and 202. x sits left of centre by
            // charWidth plus 25 pixels.
            row = 17 * row + 168;
        }

        this.graphics.drawString(text, this.toScreenX(64 - this.charWidth) - 25, this.toScreenTextY(row) + this.textBaseline - 2, Graphics.BOTTOM | Graphics.LEFT);
    }

    /**
     * Fills a rectangle given in logical play-area coordinates.
     */
    void fillScreenRect(int x, int y, int width, int height) {
        this.graphics.fillRect(this.toScreenX(x), this.toScreenY(y), width, height);
    }

    /**
     * Draws the four edges as lines, with the far corner at (x + width, y + height).
     */
    void drawRectOutline(int x, int y, int width, int height) {
        this.graphics.drawLine(this.toScreenX(x), this.toScreenY(y), this.toScreenX(x + width), this.toScreenY(y));
        this.graphics.drawLine(this.toScreenX(x + width), this.toScreenY(y), this.toScreenX(x + width), this.toScreenY(y + height));
        this.graphics.drawLine(this.toScreenX(x + width), this.toScreenY(y + height), this.toScreenX(x), this.toScreenY(y + height));
        this.graphics.drawLine(this.toScreenX(x), this.toScreenY(y + height), this.toScreenX(x), this.toScreenY(y));
    }

    /**
     * Returns true when this tick's key code is confirm. On an idle tick it either enables the
     * blink icon (blinkWhenIdle 1) or sets lastState to -1 so the next frame redraws. showBlink is
     * cleared on every call.
     */
    boolean checkConfirm(int blinkWhenIdle) {
        boolean confirmed = false;
        this.showBlink = false;
        if (this.pressedKeys + this.navKeys == 0L) {
            if (blinkWhenIdle == 1) {
                this.showBlink = true;
            } else {
                this.lastState = -1;
            }
        }

        if (this.pressedKeys == 65536L) {
            confirmed = true;
        }

        return confirmed;
    }

    /**
     * 把数值按十进制逐位写入 8 个字节。
     */
    void writeNumber(byte[] data, int offset, int value) {
        data[offset + 0] = 0;
        data[offset + 1] = 0;
        data[offset + 2] = 0;
        data[offset + 3] = 0;
        data[offset + 4] = 0;
        data[offset + 5] = 0;
        data[offset + 6] = 0;
        data[offset + 7] = 0;
        // Digits go from ten-millions down, so 12345 is stored as 0, 0, 0, 1, 2, 3, 4, 5, and
        // readNumber sums them back.
        data[offset] = (byte) (value / 10000000);
        int rest = value - data[offset] * 10000000;
        offset++;
        data[offset] = (byte) (rest / 1000000);
        rest -= data[offset] * 1000000;
        offset++;
        data[offset] = (byte) (rest / 100000);
        rest -= data[offset] * 100000;
        offset++;
        data[offset] = (byte) (rest / 10000);
        rest -= data[offset] * 10000;
        offset++;
        data[offset] = (byte) (rest / 1000);
        rest -= data[offset] * 1000;
        offset++;
        data[offset] = (byte) (rest / 100);
        rest -= data[offset] * 100;
        offset++;
        data[offset] = (byte) (rest / 10);
        rest -= data[offset] * 10;
        offset++;
        data[offset] = (byte) rest;
    }

    /**
     * Rebuilds the value from the eight decimal digit bytes writeNumber stores.
     */
    int readNumber(byte[] data, int offset) {
        return data[offset + 0] * 10000000 + data[offset + 1] * 1000000 + data[offset + 2] * 100000 + data[offset + 3] * 10000 + data[offset + 4] * 1000 + data[offset + 5] * 100 + data[offset + 6] * 10 + data[offset + 7];
    }

    /**
     * Whole days since the epoch: millis / 60000 gives minutes, then / 60 gives hours and / 24
     * gives days.
     */
    int daysFromMillis(long millis) {
        return (int) (millis / 60000L / 60L / 24L);
    }

    /**
     * Days between today and the given day number.
     */
    int daysSince(int day) {
        return (int) ((long) this.daysFromMillis(System.currentTimeMillis()) - day);
    }

    /**
     * Thirty minus the days since the last recorded play day, so a day 12 days back gives 18.
     */
    int daysLeft() {
        return 30 - this.daysSince(this.lastPlayDay);
    }

    void resetPanel(int panel) {
    }

    private final void resetView() {
    }

    protected void showNotify() {
    }

    protected void hideNotify() {
    }

}
