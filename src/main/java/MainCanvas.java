/*
 * Runs the whole game screen as one state machine. currentState picks what paint draws and how
 * keyPressed reacts, and setState is the usual way to change it: it zeroes stepCounter and
 * remembers the previous state. On each paint, the draw method for the current state advances
 * stepCounter as its frame clock and may call setState when its animation ends; paint then flushes
 * the Engine draw queue in depth order. Play itself is handed to GameModel: a level is built over
 * several level-intro paints, then curtain animations open and close around play. Taps on two
 * soft-key areas become soft-key presses, and one completion flag is saved to and loaded from a
 * record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// MainCanvas.java - primary game canvas: renders the screens, handles key input, menus and state transitions
public final class MainCanvas
    extends Canvas
{

    static public byte mode = 0;
    public final static int SCREEN_WIDTH = 240;
    public final static int SCREEN_HEIGHT = 320;
    protected final static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    protected final static Font mediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    protected final static Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);

    // 键值定义 - 可以使用数字键、方向键或游戏键
    public static final int KEY_UP = -1;
    public static final int KEY_DOWN = -2;
    public static final int KEY_LEFT = -3;
    public static final int KEY_RIGHT = -4;
    public static final int KEY_SOFT_LEFT = -6;
    public static final int KEY_SOFT_RIGHT = -7;
    public static final int KEY_FIRE = -5;
    /**
     * Number-key codes equal the character codes '0' to '9', matching the MIDP Canvas.KEY_NUM0 to
     * KEY_NUM9 values, while the negative codes above are the device codes this class compares
     * against directly.
     */
    public static final byte KEY_NUM0 = 48;
    public static final byte KEY_NUM1 = 49;
    public static final byte KEY_NUM2 = 50;
    public static final byte KEY_NUM3 = 51;
    public static final byte KEY_NUM4 = 52;
    public static final byte KEY_NUM5 = 53;
    public static final byte KEY_NUM6 = 54;
    public static final byte KEY_NUM7 = 55;
    public static final byte KEY_NUM8 = 56;
    public static final byte KEY_NUM9 = 57;

    // 游戏状态定义
    protected final static byte STATE_INTRO_A = -3;
    /**
     * The intro states are negative and the menu states are small, so the numeric test in
     * pointerPressed (state greater than STATE_MAIN_MENU) leaves them out; renumbering states
     * changes which screens accept soft-key taps.
     */
    protected final static byte STATE_INTRO_B = -2;
    protected final static byte STATE_INTRO_C = -1;
    protected final static byte STATE_TITLE = 0;
    protected final static byte STATE_LEVEL_START = 1;
    protected final static byte STATE_MAIN_MENU = 2;
    protected final static byte STATE_PAUSE_MENU = 3;
    protected final static byte STATE_SOUND_SETTINGS = 4;
    protected final static byte STATE_HELP = 5;
    protected final static byte STATE_ABOUT = 6;
    protected final static byte STATE_PLAY = 7;
    protected final static byte STATE_GAME_OVER = 8;
    protected final static byte STATE_PAUSED = 9;
    protected final static byte STATE_DIALOGUE = 10;
    protected final static byte STATE_CONTINUE = 11;
    protected final static byte STATE_LOAD_LEVEL = 13;
    protected final static byte STATE_CURTAIN_OPEN = 14;
    protected final static byte STATE_CURTAIN_CLOSE = 15;
    protected final static byte STATE_LEVEL_TRANSITION = 16;
    protected final static byte STATE_LEVEL_END = 17;
    protected final static byte STATE_VICTORY = 18;
    protected final static byte STATE_SPLASH = 19;
    protected final static byte STATE_PAUSE_SCREEN = 20;
    protected final static byte STATE_LEVEL_INTRO = 21;
    protected final static byte STATE_SERVICE = 22;
    protected final static byte STATE_LOADING = 23;
    protected final static byte STATE_EXIT = 99;
    protected final static byte STATE_SAVE = 100;

    // 游戏循环控制
    static byte currentState = STATE_INTRO_B;
    /**
     * setState stores the state being left here; help, about and sound settings return to it when
     * closed with a soft key or fire.
     */
    static byte previousState = STATE_INTRO_A;
    static int animFrame = 0;
    /**
     * Shared by every state: setState zeroes it, most draw methods advance it once per paint as an
     * animation clock, and menu screens reuse it as the selected entry or the help page index.
     */
    static int stepCounter = 0;  //步骤计数
    static int tempCounter = 0;
    static int bottomMargin = 37;
    static boolean soundOn = true;

    static boolean isRunning = true;
    /**
     * Advanced only by paints in STATE_PLAY, STATE_DIALOGUE and STATE_CONTINUE, so it does not
     * count frames spent in menus.
     */
    public static int frameCount = 0;
    public static boolean debugMode = false;

    public static boolean isLoading = false;


    GameModel game; // 游戏主逻辑对象

    public static final int MAX_ITEMS = 16;

    //---- UI元素 ----
    static MainCanvas instance; // 单例实例引用

    int currentState2 = 0;

    byte moveMode = 0;
    int moveTimer = 0;
    int currentIndex = 0;

    //菜单的按钮
    short[][] buttonFrames = {
    //sx   sy   w     h
     {1,   0,   48,   21},    {1,  21,   39,   13},    {1,  34,   39,   13},    {1,  47,   39,   13},    {1,  60,   38,   13},    {1,  73,   39,   13},
     {1,  86,   39,   13},    {4,  99,   8,    8},     {13, 99,   8,    8},     {24,100,   6,    6},     {31,100,   6,    6},      {0,  107,  52, 13}
    };

    static boolean spareFlag;
    int pressTime;
    boolean leftHeld = false;
    boolean rightHeld = false;
    int lineCount;

    byte[][] iconRects = {
        {0,0,44,13},{44,0,32,13},{0,13,33,24},{33,13,41,19},{0,37,30,19},{77,0,9,15},
        {74,17,21,15},{33,32,30,15},{64,32,26,14},{71,46,24,13},{57,46,13,13},{34,50,7,7}
    };

    short forwardPath[][] = {
        {43,121,11,0},{29,128,10,1},{6,137,6,0},{-12,155,9,1},{30,162,1,1},{63,157,3,1},{95,152,2,1},{122,143,0,1},{146,128,4,1},{156,92,7,1},{143,78,5,1}
    };
    short returnPath[][] = {
        {141,93,10,0},{150,108,6,1},{134,119,1,0},{87,115,3,0},{58,120,2,0},{25,111,0,0},{10,101,4,0},{0,67,7,0},{21,53,5,0},{-100,-100,11,0},{-100,-100,11,0}
    };

    short poseFrames[][] ={{86,17,0,0,0},{88,17,1,0,1},{91,17,2,0,-1},{88,17,1,1,-1},{87,17,0,1,1},{88,17,1,1,0},{91,17,2,0,-1},{88,17,1,0,1},{86,17,0,0,0},{87,17,1,1,1},{86,17,0,1,0}};

    short[][] poseOffsets = {{84,10,3},{87,13,4}};

    public int lastTick;
    int charCounter;

    short flipFlags[] = {
        1,0,1,0,0,0,1,0,1,0,1
    };

    int scratch;

    int levelNumber = 0;

    //---- 对话引擎 ----
    byte textScroll;         // 当前滚动位置
    byte storyIndex;           // 当前对话索引
    String[] storyText;        //剧情文本
    boolean storyDone = false;       // 文本是否完全显示
    boolean hasChoice = true;      // 是否有选择项
    byte choiceIndex;          // 当前选择项

    private static final String[] aboutLines = {
        "关于:",
        "游戏名称:",
        "小罗莉大冒险",
        "客服电话:",
        "010-00000000",
        "客服邮箱:",
        "support@mail.example",
        };

    /**
     * Shown eight lines per page by drawHelpScreen, so 25 lines give four pages and the last page
     * holds a single line.
     */
    static final String[] helpLines = {
    "游戏描述",
    "这是很久很久以",
    "前，在某个遥远，",
    "的地方发生的故",
    "事。从朝露中诞",
    "生的众多精灵里",
    "，有一个不可思",
    "议的异类--她",
    "向精灵女王说出",
    "了她的梦想：“",
    "我想变成一个人",
    "间的女孩子而且",
    "，我想当一位公",
    "主！”",
    "按键说明",
    "导航左右键或数",
    "字键4，6左右",
    "移动导航上下键",
    "或数字键2，8",
    "上下移动导航上",
    "键或数字键2为",
    "跳跃导航中间键",
    "或数字键5为攻",
    "击在高处时按7",
    "号键观察下方”"
    };

    /**
     * Recomputed on every help paint. keyPressed reads it to stop the right key on the last page.
     */
    private int helpPageCount;

    // 音乐设置画面变量
    int soundSelection = 0;        //声音

    /**
     * Set by showNotify when the canvas returns to view. The next STATE_PLAY paint runs one update
     * and render, then switches straight back to STATE_PAUSED.
     */
    boolean resumePending = false;  //恢复标志
    /**
     * Removes the whole store so that saveProgress can rebuild it with exactly one record. If the
     * store does not exist, the RMS exception is only printed and the caller carries on.
     */
    public void deleteSave() {
    	try {
    		RecordStore.deleteRecordStore("xlldmx");
    	}catch (Exception e) {
            e.printStackTrace();
        }
    }
    // source rectangles of the composite sprite parts (x, y, w, h)
    short[][] partRects = {
        {1,0,93,95},{2,100,62,51},{100,2,63,70},{168,2,47,70},{218,1,53,71},{85,74,79,75},{169,74,76,75}
    };

    short[][] effectRects = {{0,0,13,13},{15,0,27,27},{45,0,25,24},{72,0,29,27}};

    // touch areas of the two soft keys (x, y, w, h)
    int[][] softKeyAreas = {{0,308,36,12},{204,308,36,12}};

    byte spareByte;

    //构造器
    public MainCanvas()
    {

        this.setFullScreenMode(true);
        instance=this;
        // The completion flag is loaded before GameModel is created, so the first New Game choice
        // already knows whether to skip the service screens.
        loadProgress();

        game = new GameModel();
    }

    /**
     * Every state change made this way restarts stepCounter at 0. That is why a draw method can
     * use stepCounter values such as 1 or 34 as fixed points in its animation.
     */
    public static void setState(byte s) {
        stepCounter = 0;
        previousState = currentState; // Always remember current as previous
        currentState = s;
    }

    /**
     * Draws resource 21 at the current Viewport origin. Menus that show it on screen reset
     * Viewport to 0,0 first.
     */
    private void drawBackground()
    {
        Engine.draw(
            21, 
            Viewport.x,
            Viewport.y, 
            20,
            (byte)0,
            10
        );

    }

    /**
     * The middle image shows the entry selected by stepCounter (0 to 3). The side images are the
     * left and right arrows, which switch to their pressed frames while leftHeld or rightHeld is
     * true.
     */
    private void drawMainMenu(Graphics g)
    { 
        // Maps menu entry 0..3 to a row of buttonFrames. For example, entry 1 uses row 3, and
        // entry 3 uses row 4, which is drawn 8 px further left than the others.
        byte[] frames={1,3,2,4};
        drawBackground();                                       //底图
        Engine.draw(22,stepCounter==3?92:100,286,buttonFrames[frames[stepCounter]],36,(byte)0,101);
        // Rows 7 and 8 are the idle arrows and rows 9 and 10 the pressed ones; keyReleased clears
        // both flags, so the pressed look lasts only while the key is held.
        Engine.draw(22,82,286,buttonFrames[leftHeld?9:7],36,(byte)0,101);
        Engine.draw(22,150,286,buttonFrames[rightHeld?10:8],36,(byte)0,101);
    }

    /**
     * Three entries (0 resume, 1 help, 2 main menu) picked by stepCounter, drawn in the same
     * arrow-and-label layout as the main menu.
     */
    private void drawPauseMenu(Graphics g,int x,int y)
    {      
        drawBackground();    
        byte frames[]={5,3,6};
        fillBackground(g,0);
        // paint passes Viewport.y+100 after translating g by minus the viewport, so the row lands
        // 286 px below the top of the visible screen, matching the main menu row.
        y+=186;           
        //功能图片
        x+=SCREEN_WIDTH/2;
        Engine.draw(22,stepCounter==2?x-28:x-20,y,buttonFrames[frames[stepCounter]],36,(byte)0,101);
        //左侧按钮
        Engine.draw(22,x-30-8,y,buttonFrames[leftHeld?9:7],36,(byte)0,101);
        //右侧按钮
        Engine.draw(22,x+30,y,buttonFrames[rightHeld?10:8],36,(byte)0,101);
    }      

    /**
     * Fills at the Viewport position, not 0,0, because scrolled states translate g by minus the
     * viewport first; the rectangle then still covers the visible 240x320 area.
     */
    public void fillBackground(Graphics g, int color) {
        g.setColor(color);
        g.fillRect(Viewport.x,Viewport.y,SCREEN_WIDTH,SCREEN_HEIGHT);
    }

    private void drawVictory()
    { 
        // 25 frames of falling text (reaching y 125), then back to the main menu.
        if(++stepCounter > 25) {
            setState(STATE_MAIN_MENU);
            return;
        } 
        
        Engine.draw(Engine.TEXT,"恭喜通关",120,Math.min(stepCounter*5,160), Graphics.TOP | Graphics.HCENTER,0x123456,0);
    }

    /**
     * Shows the state's image centred on a white screen for nine paints. On the tenth, it feeds a
     * synthetic key press into keyPressed so the state moves on without user input.
     */
    private void drawSplashImage(Graphics g,int s) {
        Image image=null;

        switch (s){
            case STATE_INTRO_A:
                image = Engine.loadImage(23);
                break;
            case STATE_INTRO_B:
                image = Engine.loadImage(40);
                break;
            case STATE_LEVEL_END:
                image = Engine.loadImage(21);
                break;
            default:
                break;

        }
        // stepCounter starts at 0 after setState, so counts 1 to 9 draw the image and count 10
        // triggers the advance.
        if(++stepCounter < 10 ) {
            fillBackground(g, 0xffffff);
            g.drawImage(
                image, 
                120, 
                160, 
                Graphics.VCENTER | Graphics.HCENTER
            );
        } else {
            // For STATE_INTRO_A this moves to STATE_INTRO_B, and for STATE_INTRO_B it preloads
            // resource 40 and moves to the title, just as a real key press would.
            keyPressed(KEY_NUM0);
        }
    }   

    /**
     * 游戏的渲染核心（Canvas.paint 回调）：
     * 根据 currentState 绘制不同场景（开场/菜单/战斗/结算等），
     * 末尾统一调用 flushDrawQueue(g) 将绘制队列按深度排序输出。
     */
    protected void paint(Graphics g)
    {
        // Dispatch on currentState. Each case draws directly with g or adds to the Engine queue,
        // and the queue is always drained once at the end of the method.
        final int centerX = SCREEN_WIDTH / 2;

        g.setFont(largeFont);

        switch(currentState){
            case STATE_INTRO_A:
            case STATE_INTRO_B:
            case STATE_INTRO_C:
                drawSplashImage(g,currentState);
                break;
            case STATE_TITLE:
                drawBackground();
                drawContinuePrompt(g,centerX,315);
                break;
            case STATE_LEVEL_START:
                drawLevelIntro(g);
                break;
            case STATE_MAIN_MENU:
                fillBackground(g, 0);
                Viewport.set(0, 0);
                drawMainMenu(g);
                break;
            case STATE_PAUSE_MENU:
                // Scrolled screens shift g back by the viewport offset so that their
                // Viewport-relative coordinates map to screen pixels.
                g.translate(-Viewport.x, -Viewport.y);
                drawPauseMenu(g, Viewport.x, Viewport.y+100);
                break;
            case STATE_SOUND_SETTINGS:  //【音乐设置】
                g.translate(-Viewport.x, -Viewport.y);
                fillBackground(g, 0);
                drawSoundSettings(g);
                break;
            case STATE_HELP:  
                g.translate(-Viewport.x, -Viewport.y);
                fillBackground(g, 0);
                drawHelpScreen(g);
                drawNavButtons(1);
                break;
            case STATE_ABOUT:
                fillBackground(g, 0);
                drawAboutScreen(g);
                drawNavButtons(1);
                break;
            case STATE_PLAY:
                game.update();
                game.render(g,true);
                frameCount++;
                // Assigned directly rather than via setState, so stepCounter and previousState
                // stay as they were when the resumed game drops back into the pause screen.
                if(resumePending) currentState=STATE_PAUSED;
                drawNavButtons(0);
                break;
            case STATE_PAUSED:
                g.setColor(0x123456);
                g.drawString("暂停", 120, 160, Graphics.TOP | Graphics.HCENTER);
                // Clearing the flag here lets a later return to STATE_PLAY run normally instead of
                // bouncing straight back to pause.
                resumePending = false;
                break;
            case STATE_GAME_OVER:
                fillBackground(g, 0);
                drawGameOverMenu();
                break;
            case STATE_DIALOGUE:
                game.render(g, true);
                drawStoryText(g,Viewport.x,Viewport.y);
                frameCount++;
                break;
            case STATE_CONTINUE:
                game.render(g, false);
                frameCount++;
                break;
            case STATE_CURTAIN_OPEN:
                game.render(g, false);
                drawCurtainOpen(g);
                break;
            case STATE_CURTAIN_CLOSE:
                drawCurtainClose(g);
                break;
            case STATE_LEVEL_TRANSITION:
                drawLevelTransition(g);
                break;
            case STATE_LEVEL_END:
                drawSplashImage(g,STATE_LEVEL_END);
                break;
            case STATE_VICTORY:
                fillBackground(g, 0);
                drawVictory();
                break;
            case STATE_SPLASH:
                fillBackground(g, 0);
                break;
            case STATE_LEVEL_INTRO:
                drawLoadingIcon();    //加载提示
                break;
            case STATE_SERVICE:
                drawServiceInfo(g,loadAttempts);
                break;
            case STATE_LOADING:
                drawLoadingScreen(g);
                break;
            case STATE_SAVE:
                drawBackground();
                drawContinuePrompt(g,0,0);
                break;
            case STATE_EXIT:
                drawIntroTiles(g);
                break;
        }
        flushDrawQueue(g);    //将队列中的内容依序取出并在屏幕上呈现，同时清空队列以备下一轮使用
    }

    /**
     * Holds the player in phase 1 for a few paints after the curtain opens, while still updating
     * and rendering the level. It then unlocks controls and starts play.
     */
    private void drawLevelTransition(Graphics g) {
        final int STAGE_DURATION_FRAMES = 5; // how long to wait before play resumes

        Player player=game.player;
        player.hitFlag=false;

        if(player.phase != 1) player.setState((byte)1);

        // Entered at 1 from drawCurtainOpen, the counter reads 2 to 5 on the first four paints and
        // 6 on the fifth, which hands over to play when levelIndex is 0 through 6.
        if(++stepCounter > STAGE_DURATION_FRAMES) {
            switch(game.levelIndex) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                    game.player.controlsLocked=false;
                    player.setState((byte)9);
                    setState(STATE_PLAY);
                    break;
            }
        }

        // The player and camera keep moving during the wait, so the level is visible and animated
        // behind the transition.
        player.update();
        Viewport.set(game.viewport.x, game.viewport.y);
        game.render(g ,true);
    }

    /**
     * Used by the title screen and STATE_SAVE. Each call advances stepCounter, so the prompt
     * blinks in step with the paint rate.
     */
    private void drawContinuePrompt(Graphics g, int x, int y) {
        g.setFont(smallFont);
        // Counts 1 and 2 draw the text and count 3 skips it, so the prompt is visible two paints
        // out of three.
        if((++stepCounter) % 3 != 0) { // text blink pattern
            Engine.draw(Engine.TEXT,"按任意键继续", x,y,Graphics.BOTTOM|Graphics.HCENTER,0,999);
        }
    } 

    /**
     * Covers the screen with 21 rows of 17 black bars that widen by 2 px per paint, with odd rows
     * offset half a tile, then moves to STATE_SAVE.
     */
    private void drawIntroTiles(Graphics g) {

        final int tilesHigh = 21;
        final int tilesWide = 17;
        final int tileWidth = 16;

        Viewport.set(0, 0);

        if(stepCounter <= 8) {
            for(int y = 0; y < tilesHigh; ++y) {
                for(int x = 0; x < tilesWide; ++x) {
                    // Worked example: at stepCounter 4, row 1, column 2, x = 32 - 8 + 4 = 28 and
                    // width 8. At stepCounter 8 the width reaches 16, a full tile, so the bars
                    // meet.
                    Engine.draw(
                        Engine.RECT, 
                        tileWidth * x - (y % 2) * (tileWidth / 2) + (8- stepCounter), 
                        tileWidth * y,
                        stepCounter * 2,
                        tileWidth,
                        true,
                        Graphics.TOP | Graphics.LEFT,
                        0,
                        200
                    );
                }
            }
            ++stepCounter;
        } else {
            // Reached on the tenth call, when stepCounter is 9. STATE_SAVE then draws the
            // background with the blinking prompt.
            setState(STATE_SAVE);
        }
    } 
    /*关于页：滚动显示文字
    */
    private void drawAboutScreen(Graphics g) {
        // The about text scrolls up 2 px per paint from the bottom of the screen, one line every
        // 20 px. The cycle restarts once every line has left the top.
        fillBackground(g, 0);

        g.setFont(smallFont);
        for (int i = 0; i < aboutLines.length; i++) {
            Engine.draw(
                Engine.TEXT,aboutLines[i],
                (Viewport.x + SCREEN_WIDTH) >>> 1, 
                Viewport.y + SCREEN_HEIGHT - stepCounter * 2 + i * 20, //动画
                Graphics.TOP | Graphics.HCENTER,
                0xffffff,
                1
            ); 
        }
        // With 7 lines the limit is (320 + 140) / 2 + 10 = 240. At count 240 the last line sits at
        // y = 320 - 480 + 120 = -40, off screen, and count 241 resets to 0.
        if(++stepCounter > (SCREEN_HEIGHT + aboutLines.length * 20)/2+10) {
            stepCounter = 0;
        }
    }
    /**
     * stepCounter is the page number here. The screen draws a title, up to eight lines from
     * helpLines, and "<<" or ">>" markers that show whether earlier or later pages exist.
     */
    private void drawHelpScreen(Graphics g) {
        final int pageSize = 8;
        // Ceiling division: 25 lines give (25 - 1) / 8 + 1 = 4 pages, and a list of exactly 24
        // lines would give 3.
        helpPageCount =(helpLines.length -1) / pageSize +1;
        // Brings any out-of-range page number back into range. For example, -1 becomes (-1 + 4) %
        // 4 = 3, the last page. keyPressed itself clamps and never produces such values.
        if(stepCounter >= helpPageCount || stepCounter < 0) {
            stepCounter = (stepCounter + helpPageCount) % helpPageCount;
        }
        final int startLine = stepCounter * pageSize;
        fillBackground(g, 0);

        g.setFont(smallFont);
        Engine.draw(Engine.TEXT,
            "游戏帮助",
            Viewport.x + 121,
            Viewport.y + 30,
            Graphics.TOP| Graphics.HCENTER,
            0xf0f0ff,
            111
        );

        for(int i = 0; i < pageSize && startLine+i < helpLines.length; ++i) {
            Engine.draw(Engine.TEXT,
                helpLines[startLine+i],
                Viewport.x + 120,
                Viewport.y +  (55 + (i*25)),
                Graphics.TOP| Graphics.HCENTER,
                0xf0f0ff,
                111
            );
        }

        if(stepCounter != 0) { //有上页
            Engine.draw(Engine.TEXT,
                "<<",
                Viewport.x + 119,
                Viewport.y + 280,
                Graphics.TOP| Graphics.RIGHT,
                0xf0f0ff,
                111
            );
        }

        if(stepCounter != helpPageCount-1) { //有下页
            Engine.draw(Engine.TEXT,
                ">>",
                Viewport.x + 121,
                Viewport.y + 280,
                Graphics.TOP| Graphics.LEFT,
                0xf0f0ff,
                111
            );
        }
    }

    /**
     * Draws the single "音乐" row with its current value. The value shown follows soundSelection,
     * which only keyPressed changes.
     */
    private void drawSoundSettings(Graphics g) {
        g.setFont(smallFont);
        Engine.draw(Engine.TEXT,
            "音乐设置",
            Viewport.x + 121,
            Viewport.y + 30,
            Graphics.TOP| Graphics.HCENTER,
            0xf0f0ff,
            1000
        );
        String[] labels = {"音乐"};
        String[] values = {"开", "关"};
        for(int i = 0; i < labels.length; ++i) {
            Engine.draw(Engine.TEXT,
                labels[i],
                Viewport.x + 70,
                Viewport.y + 90 + 30 * i,
                Graphics.TOP| Graphics.HCENTER,
                0xf5c5c5,
                1000
            );
            Engine.draw(Engine.TEXT,
                values[soundSelection],
                Viewport.x + 150,
                Viewport.y + 90 + 30 * i,
                Graphics.TOP| Graphics.HCENTER,
                0xf5c5c5,
                1000
            );
        }
    }

    /**
     * Builds a level over several paints, one GameModel call per paint in a fixed order:
     * startLevel, loadLevel, initPlay, reset, setup, begin. This order is needed because each step
     * may depend on the one before.
     */
    private void drawLevelIntro(Graphics g) {

        int y=75;

        // The title and loading text are drawn directly on g only on the first counted paint.
        // Later paints draw nothing new here, so that image stays on screen while the loading
        // steps run.
        if(stepCounter == 1) {
            fillBackground(g, 0);
            levelNumber =game.levelIndex+1;
            String title="第   "+levelNumber+"   关";
            Engine.draw(g,title, Viewport.x+ 120,Viewport.y+y,Graphics.TOP|Graphics.HCENTER,0xffffff);

            Engine.draw(g,"加载中", Viewport.x+ 120,Viewport.y+105,Graphics.TOP|Graphics.HCENTER,0xffffff);

        }
        // Each step fires on exactly one count. Arriving at 0 from the main menu or at 1 from
        // drawCurtainClose both reach count 2 on a later paint, so every step still runs once.
        if(stepCounter == 2) {
            game.startLevel();
        }
        if(stepCounter == 3) {
            game.loadLevel();
        }

        if(stepCounter == 4) {
            game.initPlay();
        }
            if(stepCounter == 5) {
                game.reset();
            }

            if(stepCounter == 6) {
                game.setup();
            }

            if(stepCounter == 7) {
                game.begin();
                // The ++ below makes the curtain-open state begin at stepCounter 1. drawCurtainOpen
                // then starts with each bar exactly 120 wide, covering half the screen.
                setState(STATE_CURTAIN_OPEN);
            }
        ++stepCounter;

    }

    /**
     * For the first 25 paints the failure text falls 5 px per paint, stopping at y 160. After that
     * the three-option menu appears with a cursor driven by stepCounter.
     */
    private void drawGameOverMenu() { 

        Viewport.set(0, 0);

        // game.timer is advanced here on every game-over paint and is the only clock this screen
        // reads; stepCounter is left free for the menu selection.
        if(++game.timer > 25){
            // The cursor's y is 42 + 30 * stepCounter, so entries 0, 1 and 2 sit beside the text
            // rows at 40, 70 and 100.
            Engine.draw(14, 15, 42+30*stepCounter,  0,0, 17, 17, 20, (byte)0, 1);
            Engine.draw(Engine.TEXT,
                "继续游戏", 
                120, 
                40,
                Graphics.TOP | Graphics.HCENTER,
                0xffffff,
                1
            );
            Engine.draw(Engine.TEXT,
                "回主菜单", 
                120, 
                70,
                Graphics.TOP | Graphics.HCENTER,
                0xffffff,
                1
            );
            Engine.draw(Engine.TEXT,
                "退出游戏", 
                120, 
                100,
                Graphics.TOP | Graphics.HCENTER,
                0xffffff,
                1
            );
        } else {
            Engine.draw(Engine.TEXT,
                 "游戏失败", 
                120, 
                Math.min(game.timer*5,160),
                Graphics.TOP | Graphics.HCENTER,
                0xffffff,
                0
            );

        }
    }

    /**
     * A panel grows up from the bottom of the screen, shows storyText seven characters per line,
     * two lines at a time, and shrinks again once storyDone is set. It then returns to play.
     */
    private void drawStoryText(Graphics g,int x,int y) {

        g.setFont(largeFont);
        
        if(!storyDone) {
            // Growth phase: at stepCounter 0 to 3 the panel height is 0, 10, 20 and 30, and the
            // scroll and choice are reset so every dialogue starts at the top.
            if(stepCounter < 4) {
                drawPanel(g,x,
                    y+ SCREEN_HEIGHT-8-8*stepCounter,
                    239, stepCounter*10
                );
                textScroll = 0;
                choiceIndex = 0;
            } else {
                drawPanel(g,x,
                    y+ SCREEN_HEIGHT-8-32,
                    239,
                    40
                );

                    // Each storyIndex picks its text and, for indices 0 to 9, turns off the yes/no
                    // choice; other indices keep the previous text and choice setting.
                    switch(storyIndex) { 
                        case 0:
                            hasChoice = false;
                            storyText = new String[] {"按1号键使用技能"};
                            break;
                        case 1:
                            hasChoice = false;
                            storyText = new String[] {"按3号键使用技能"};
                            break;
                        case 2:
                            hasChoice = false;
                            storyText = new String[] {"可恶的卡洛特，他把世界弄成了这个模样，我要恢复这世界的和平，听说这里有2颗宝石，我要找到它们，要是找不到我会后悔的！"};
                            break;
                        case 3:
                            hasChoice = false;
                            storyText = new String[] {""};
                            break;
                        case 4:
                            hasChoice = false;
                            storyText = new String[] {""};
                            break;
                        case 5:
                            hasChoice = false;
                            storyText = new String[] {""};
                            break;
                        case 6:
                            hasChoice = false;
                            storyText = new String[] {""};
                            break;
                        case 7:
                            hasChoice = false;
                            storyText = new String[] {""};
                            break;
                        case 8:
                            hasChoice = false;
                            storyText = new String[] {""};
                            break;
                        case 9:
                            hasChoice = false;
                            storyText = new String[] {""};
                            break;
                        default:
                            break;
                    } 

                if(!hasChoice) {
                    // seven characters per line, two lines at a time
                    for(int i = textScroll; i < 2+textScroll; ++i) { 
                        if(i>=(storyText[0].length()+6)/7-1){
                            Engine.draw(Engine.TEXT,
                                storyText[0].substring((i)*7),
                                x+120,
                                y+ SCREEN_HEIGHT-36+19*(i-textScroll),
                                Graphics.TOP| Graphics.HCENTER,
                                0xffffff,
                                103
                            );
                            break;
                        } else 
                        Engine.draw(Engine.TEXT,
                            storyText[0].substring((i)*7,7+(i)*7),
                            x+120,
                            y+ SCREEN_HEIGHT-36+19*(i-textScroll),
                            Graphics.TOP| Graphics.HCENTER,
                            0xffffff,
                            103
                        );
                    }
                } else {
                    Engine.draw(Engine.TEXT,
                        storyText[0],
                        x+120,
                        y+ SCREEN_HEIGHT-36,
                        Graphics.TOP| Graphics.HCENTER,
                        0xffffff,
                        103
                    );
                    Engine.draw(Engine.TEXT,
                        "是          否",
                        x+120,
                        y+ SCREEN_HEIGHT-36+19,
                        Graphics.TOP| Graphics.HCENTER,
                        0xffffff,
                        103
                    );
                }
            }
        } else if(stepCounter < 4) {
             // Shrink phase after storyDone: keyPressed set stepCounter to 0, so the height drops
             // 40, 30, 20, 10 while the panel slides down.
             drawPanel(g,x,
                y+ SCREEN_HEIGHT-20-5*(4-stepCounter),
                239,
                (4-stepCounter)*10
            );
        } else {
            // At count 4 of the shrink, play resumes, the player is put into state 9, and
            // storyDone is cleared for the next dialogue.
            setState(STATE_PLAY);
            game.player.setState((byte)9);
            storyDone = false;
        }
        // Capping at 5 keeps the counter above 4, so the full panel stays up during long reads
        // without the byte-sized text state or the int ever wrapping.
        stepCounter=stepCounter>100?5:stepCounter+1;
    }

    /**
     * Two black bars close in from the left and right edges, 4 px wider per paint; at count 30
     * each is 120 px wide and they meet in the centre. At count 34 the next state is chosen.
     */
    private void drawCurtainClose(Graphics g) {
        Viewport.set(0, 0);
        if(stepCounter < 34) {
            Engine.draw(
                Engine.RECT,
                0,
                0,
                stepCounter*4,
                SCREEN_HEIGHT,
                true, 
                Graphics.TOP | Graphics.LEFT, 0,200
            );
            Engine.draw(
                Engine.RECT,
                SCREEN_WIDTH - stepCounter*4,
                0,
                stepCounter*4,
                SCREEN_HEIGHT,
                true, 
                Graphics.TOP | Graphics.LEFT, 0, 200
            );

        } else if(game.levelIndex == 7) {
            // levelIndex 7 is checked before health, so passing the last level goes to the victory
            // screen whatever the health.
            setState(STATE_VICTORY);
        } else {
            // Zero or negative health ends the run; otherwise the next level is built through
            // STATE_LEVEL_START.
            if(game.health <= 0) {
                setState(STATE_GAME_OVER);
            } else {
                setState(STATE_LEVEL_START);
            }
        }
        // Runs after the setState above as well, so the next state begins with stepCounter 1, not
        // 0.
        stepCounter++;
    }

    /**
     * Reverse of drawCurtainClose, drawn in viewport coordinates over the rendered level. The bars
     * start at half width each and shrink toward the edges, and at count 34 control passes to the
     * level transition.
     */
    private void drawCurtainOpen(Graphics g) {
        if(stepCounter < 34) {

            // At stepCounter 1 the width is 120, covering the left half. It drops by 4 per paint,
            // so it reaches 0 at count 31.
            Engine.draw(
                Engine.RECT,
                Viewport.x,
                Viewport.y,
                120-(stepCounter - 1) * 4,

                SCREEN_HEIGHT,
                true,
                Graphics.TOP | Graphics.LEFT,
                0,200
                );

            // The right bar starts at x 120 and moves right as it narrows, so its right edge stays
            // at the screen edge.
            Engine.draw(
                Engine.RECT,
                Viewport.x + 120 + (stepCounter - 1) * 4,
                Viewport.y,
                120-(stepCounter - 1) * 4,
                SCREEN_HEIGHT,
                true,
                Graphics.TOP | Graphics.LEFT,
                0,201
                );

        }  else {
            setState(STATE_LEVEL_TRANSITION);
        }
        stepCounter++;
    }

    /**
     * 按键处理：根据 currentState 切换菜单选项、状态与游戏输入。
     */
    public void keyPressed(int key)
    {
        // Each state reads only the keys it handles and ignores the rest. Menu states use
        // stepCounter as the selected entry and wrap it at both ends.
        switch(currentState){
            case STATE_INTRO_A:
                setState(STATE_INTRO_B);
                break;
            case STATE_INTRO_B:
                // Resource 40 is preloaded just as the title appears, so it is ready before any
                // later screen draws it.
                Engine.preload(40);
                setState(STATE_TITLE);

                break;
            case STATE_TITLE:
                setState(STATE_MAIN_MENU);
                break;
            case STATE_MAIN_MENU:
                // Any key on the main menu resets the level index, so New Game always starts from
                // the first level.
                game.levelIndex=0;
                switch(key) {
                    case KEY_FIRE:
                    case KEY_SOFT_RIGHT:
                    case KEY_NUM5:
                                          // KEY_FIRE, soft-right and 5 all confirm. Entry 0 starts
                                          // a game, 1 opens help, 2 opens about, and 3 quits
                                          // through GameMIDlet.exit.
                                          switch (stepCounter) {
                                            case 0:
                                              // 新游戏
                                              Engine.preload(21);
                                              // Once the saved flag is set, New Game goes straight
                                              // to level building; otherwise it goes through the
                                              // loading icon and service screens first.
                                              if (this.gameCompleted)
                                                this.setState(STATE_LEVEL_START);
                                              else
                                                this.setState(STATE_LEVEL_INTRO);
                                            
                                              break;
                                            case 1:
                                              // 帮助
                                              setState(STATE_HELP);
                                              stepCounter = 0;
                                              break;
                                            case 2:
                                              setState(STATE_ABOUT);break;
                                            case 3:
                                              GameMIDlet.exit();
                                              break;
                                          }
                                          break;
                    case KEY_LEFT:
                    case KEY_NUM4:
                        leftHeld=true;
                        // Wraps around, so from entry 0 the left key goes to entry 3 and, below,
                        // from entry 3 the right key goes to entry 0.
                        if(stepCounter<=0)stepCounter=3;
                        else stepCounter-=1;
                        break;
                    case KEY_RIGHT:
                    case KEY_NUM6:
                        rightHeld=true;
                        if(stepCounter>=3)stepCounter=0;
                        else stepCounter+=1;
                        break;
                }
                break;
                case STATE_PAUSE_MENU:
                        switch(key) {
                        case KEY_FIRE:
                        case KEY_SOFT_RIGHT:
                        case KEY_NUM5: {

                                // Resume returns to play with a fresh stepCounter, help starts on
                                // page 0, and main menu also resets the viewport so the menu draws
                                // at the screen origin.
                                switch(stepCounter){
                                case 0: //返回游戏
                                    setState(STATE_PLAY); break;
                                case 1: //游戏帮助
                                  setState(STATE_HELP);
                                  stepCounter = 0;
                                  break;
                                case 2: //返回主菜单
                                    setState(STATE_MAIN_MENU);
                                    Viewport.set(0, 0);
                                    break;
                                }
                                break;
                        }
                        case KEY_RIGHT:
                        case KEY_NUM6:
                            rightHeld=true;
                            if(stepCounter >=2) {
                                stepCounter=0;
                            }else stepCounter+=1;
                            break;
                        case KEY_LEFT:
                        case KEY_NUM4:
                            leftHeld=true;
                            if(stepCounter <= 0) {
                                stepCounter=2;
                            } else stepCounter -=1;
                            break;
                        }
                        break;
                
                //音乐设置
                case STATE_SOUND_SETTINGS:            
                    switch (key) {
                        case KEY_FIRE:
                        case KEY_SOFT_RIGHT:
                        case KEY_SOFT_LEFT:  
                            // Any soft key or fire closes the screen and returns to whichever
                            // state opened it.
                            setState(previousState);             
                            break;
                        case KEY_LEFT:
                            soundOn=true;
                            if(soundSelection == 1) {
                                soundSelection = 0;
                            }
                            break;
                        case KEY_RIGHT:
                            soundOn=false;
                            if(soundSelection == 0) {
                                soundSelection = 1;
                            }                            
                            break;
                    }    
                    break;     
            case STATE_HELP:
                switch (key) {
                    case KEY_SOFT_RIGHT:
                    case KEY_FIRE:
                    case KEY_SOFT_LEFT:
                        // stepCounter is zeroed before and again inside setState, so the help page
                        // number never leaks back into the menu's selection.
                        stepCounter = 0;
                        setState(previousState);break;
                        
                    case KEY_LEFT:
                        // Paging is clamped here, not wrapped, so pressing left on page 0 or right
                        // on the last page does nothing.
                        if(stepCounter > 0) {
                            --stepCounter;
                        }
                        break;
                        
                    case KEY_RIGHT:
                        if(stepCounter < helpPageCount - 1) {
                            ++stepCounter;
                        }
                        break;
                }
                break;
            case STATE_ABOUT:
                switch (key) {
                    case KEY_SOFT_RIGHT:
                    case KEY_FIRE:
                    case KEY_SOFT_LEFT:
                        setState(previousState);break;
                        
                }  
                break;
            case STATE_PLAY:
                // Every key goes to GameModel first, so soft keys also reach the game before they
                // open the pause menu or pause.
                game.handleKey(key);
                switch(key){
                // Soft-left resets the move fields and opens the three-entry pause menu.
                // Soft-right pauses until soft-right is pressed again.
                case KEY_SOFT_LEFT: moveMode=4;moveTimer=0;currentIndex=0;
                                setState(STATE_PAUSE_MENU); break;
                case KEY_SOFT_RIGHT: setState(STATE_PAUSED); break;
                }
                break;
            case STATE_GAME_OVER:
                    switch(key) {
                    case KEY_FIRE:
                    case KEY_SOFT_RIGHT: 
                      // Confirm with fire or soft-right only. Entry 0 rebuilds the current level,
                      // 1 returns to the main menu at level 0, and 2 quits.
                      switch(stepCounter){
                      case 0: 
                          setState(STATE_LEVEL_START); break;
                      case 1: 
                          game.levelIndex=0;
                          setState(STATE_MAIN_MENU); break;
                      case 2:           
                          GameMIDlet.exit();break;
                      }
                      break;
                    case KEY_UP:
                        // Up and down wrap through three entries: up from 0 gives 2, and down from
                        // 2 gives 0.
                        stepCounter = stepCounter-1<=-1?2:stepCounter-1;break;
                    case KEY_DOWN:
                        stepCounter = stepCounter+1>=3?0:stepCounter+1;break;
                    }
                    break;
            case STATE_PAUSED:
                switch(key){
                case KEY_SOFT_RIGHT:
                                setState(STATE_PLAY); break;
                }
                break;
            case STATE_DIALOGUE:
                switch(key){
                case KEY_NUM5: case KEY_FIRE:
                    // Fire or 5 does nothing during the growth phase. Past count 4 it scrolls one
                    // line per press, and a press on the last line sets storyDone and zeroes
                    // stepCounter so the panel shrinks.
                    if(!storyDone) {
                        if (!hasChoice) {
                            if(stepCounter>4) {
                                if(textScroll<(storyText[0].length()+6)/7-1)textScroll++;
                                else {storyDone = true;stepCounter=0;}
                            }
                        } else {
                            switch(storyIndex) {
                                case 0: storyDone = true;stepCounter=0; break;
                                case 1: storyDone = true;stepCounter=0; break;
                                case 2: storyDone = true;stepCounter=0; break;
                            }
                        }
                    } 
                    break;
                case KEY_RIGHT:
                        // Both arrows toggle between the two choices, since only two exist.
                        if(hasChoice)choiceIndex = choiceIndex == 0 ? (byte) 1 : (byte) 0;
                        break;
                    case KEY_LEFT:
                        if(hasChoice)choiceIndex = choiceIndex == 0 ? (byte) 1 : (byte) 0;
                        break;
                } 
                break;
            case STATE_LEVEL_INTRO:
                // -6 is the KEY_SOFT_LEFT code; only that key leaves the loading icon for the
                // service screen.
                if(key == -6) {
                    setState(STATE_SERVICE);
                }    
                break;
            case STATE_SERVICE:
                        // -5 is the KEY_FIRE code. Pressing it requests the load and starts one
                        // ResourceLoader thread. The screen advances only if a press finds
                        // ResourceLoader.loaded already set, so another press is needed if loading
                        // is still running.
                        if(key == -5) { // 中间键触发加载
                            ResourceLoader.loadRequested = true;
                            // The static flag stops repeated presses from starting more loader
                            // threads; it is cleared once loading is seen as finished.
                            if(!loaderStarted) {
                                loaderStarted = true;
                                new ResourceLoader().start();
                            }
                            
                            if(ResourceLoader.loaded) {
                                loaderStarted = false;    // 重置标志
                                setState(STATE_LOADING); // 切换到加载状态
                            }
                        }               
                break;
        }
    }

    /**
     * Any key release clears both arrow highlights, whichever key was let go, and in play it
     * forwards the release to GameModel.
     */
    public void keyReleased(int key) {
        leftHeld = false;
        rightHeld = false;
        if(currentState == STATE_PLAY) game.releaseKey();
    }

    /**
     * Draws three rounded rectangles, each inset 1 px more than the last: a white outline, a grey
     * outline, then a dark blue fill. Increasing depths 100 to 102 keep them in that order after
     * sorting.
     */
    public void drawPanel(Graphics g,int x, int y, int w, int h) {
            Engine.draw(Engine.ROUND_RECT,
        x,
        y,
        w,
        h,
        3,
        3, 
        false,
        Graphics.TOP| Graphics.LEFT,
        0xffffff,
        100
        );
            Engine.draw(Engine.ROUND_RECT,
        x+ 1,
        y+ 1,
        w-2,
        h-2,
        3,
        3,
        false,
        Graphics.TOP| Graphics.LEFT,
        0x8a8a8a,
        101
        );
            Engine.draw(Engine.ROUND_RECT,
        x+ 2,
        y+ 2,
        w-3,
        h-3,
        3,
        3,
        true,
        Graphics.TOP| Graphics.LEFT,
        0x124f70,
        102
        );
    } 

    /**
     * Sorts the queued entries by depth, draws them in that order, then sets the count to zero so
     * the next paint starts with an empty queue.
     */
    private void flushDrawQueue(Graphics g)
    {
        sortDrawQueue();

        // draw sorted elements to screen
        for(int i = 0; i < Engine.count ; ++i) {
            Engine.draw(
                g,
                Engine.order[i]
            ); 
        }

        Engine.count = 0;
    }

    /**
     * Insertion sort of the draw queue by depth.
     */
    private void sortDrawQueue()
    {
        // Sorts Engine.order, a list of queue slots, by each slot's depth. The strict less-than
        // keeps equal depths in the order they were queued. For example, if slots 0, 1 and 2 have
        // depths 5, 1 and 3, the order becomes 1, 2, 0.
        int i, j;
            for (i = 1; i < Engine.count; ++i) {
                // Entries already in order are skipped; otherwise larger entries shift right until
                // the insertion point is found.
                if(Engine.depth[Engine.order[i]] < Engine.depth[Engine.order[i-1]]) {
                    int key = Engine.order[i];
                    j = i - 1;
                    do {
                        Engine.order[j+1] = Engine.order[j];
                    } while (--j >= 0 && Engine.depth[key] < Engine.depth[Engine.order[j]]);
                    Engine.order[j+1] = key;
                }
            }     
    }

    /**
     * Only a game paused by hideNotify or soft-right is resumed here, and resumePending makes the
     * next paint render one frame and then show the pause screen again.
     */
    public void showNotify() {

        if(currentState == STATE_PAUSED) {
            setState(STATE_PLAY);
            resumePending = true;
            repaint();
        }
    }

    /**
     * Losing visibility during play pauses the game, so it does not run while hidden.
     */
    public void hideNotify() {
        if(currentState == STATE_PLAY) {
            setState(STATE_PAUSED);
        }
    }

    /**
     * Draws a figure from several image parts listed in the byte array, five values per part. Only
     * sprite ids 0 to 2 have part lists.
     */
    public void drawCompositeSprite(int x, int y, int sprite, boolean flip, int mode) {
        // each part: part index, x offset, y offset, mirrored x offset, transform
        byte[] sprites = null;
        switch(sprite) {
            case 0:
                sprites = new byte[] {0,5,-51,  0,0,   1,0,0, 36,0};
                break;
            case 1:
                sprites = new byte[] {2,0,-75, 47,0,    3,63,-75,
                                0,0,5,
                                12,0,19,
                                0}; 
                break;
            case 2:
                sprites = new byte[] {6,13,0,   27,0,   2,0, -75,   53,0,    4,63,-75,   0,0};
                break;
        }
        // Each part uses image 1000 plus its part index, with its width and height taken from
        // partRects. For example, sprite 0's first part is image 1000 drawn at x+5, y-51.
        for(int i = 0; i < sprites.length; i += 5) {
           // When flip is set, the mirrored x offset is used instead and bit 0 of the transform is
           // toggled. For example, sprite 0's second part moves from x+0 to x+36.
           Engine.draw(
                1000+sprites[i], 
                x+ sprites[i+(flip?3:1)],
                y + sprites[i+2],
                0,0,partRects[sprites[i]][2],partRects[sprites[i]][3],
                36,
                flip ? (byte)(sprites[i+4] ^ 1) : sprites[i+4],
                30

            );
        }
    }

    /**
     * Tests the tap against each soft-key rectangle. The bounds are inclusive, so each area is 37
     * by 13 pixels. A tap at (210, 315) falls in area 1 and acts as a soft-right press.
     */
    public void pointerPressed(int x, int y) {

        for (int n=0;n<softKeyAreas.length;n++)
            if(x>=softKeyAreas[n][0]&&x<=softKeyAreas[n][0]+softKeyAreas[n][2]&&y>=softKeyAreas[n][1]&&y<=softKeyAreas[n][1]+softKeyAreas[n][3]){
                switch(currentState) {
                    case STATE_SOUND_SETTINGS:
                    case STATE_HELP:
                    case STATE_ABOUT:
                        switch(n){
                        case 0: keyPressed(KEY_SOFT_LEFT);break;
                        case 1: keyPressed(KEY_SOFT_RIGHT);break;
                        }
                        break;
                    default:
                        // Outside the three menu screens, taps map to soft keys only in states
                        // numerically above STATE_MAIN_MENU. Intro, title and main menu ignore
                        // taps.
                        if(currentState > STATE_MAIN_MENU) switch(n){
                        case 0: keyPressed(KEY_SOFT_LEFT);break;
                        case 1: keyPressed(KEY_SOFT_RIGHT);break;
                        }
                }
            }
    }

    byte[][] softKeyFrames = {
        {0,0,36,12},{0,12,36,12},
        {0,24,36,12},{0,36,35,12}
    };

    /**
     * State 0 draws the in-game soft-key labels (frames 0 and 1) and state 1 draws the back labels
     * used on help and about (frames 2 and 3), over the same spots the touch areas use.
     */
    public void drawNavButtons(int state) {
        if(state==0) {
            Engine.draw(47, Viewport.x + 1, Viewport.y + 308, softKeyFrames[0], 20, (byte)0, 50);
            Engine.draw(47, Viewport.x + 204, Viewport.y + 308, softKeyFrames[1], 20, (byte)0, 50);
        } else if(state==1) { 
            Engine.draw(47, Viewport.x + 1, Viewport.y + 308, softKeyFrames[2], 20, (byte)0, 50);
            Engine.draw(47, Viewport.x + 204, Viewport.y + 308, softKeyFrames[3], 20, (byte)0, 50);
        }
    }

    /**
     * Draws resource 48 at the origin; this is all that STATE_LEVEL_INTRO shows until soft-left is
     * pressed.
     */
    private void drawLoadingIcon() {
        Engine.draw(48, 0, 0,
              20, (byte)0, 0);

    }

    /**
     * Shared across canvas instances because the loader it guards uses static ResourceLoader
     * flags.
     */
    static boolean loaderStarted = false;

    /**
     * Counts finished rounds of the service and loading screens. It is also shown on the service
     * screen, so the first round reads entry 1.
     */
    int loadAttempts = 0;
    /**
     * Written to the record store by saveProgress and read back in the constructor, so once set it
     * survives restarts.
     */
    boolean gameCompleted = false; // 游戏完成标志

    /**
     * A text-only screen: entry number, notes and the prompt for the middle key, which keyPressed
     * handles as KEY_FIRE.
     */
    private void drawServiceInfo(Graphics g, int entryIndex) {
        fillBackground(g, 0x000000);
        
        // 绘制条目标题
        Engine.draw(Engine.TEXT, 
            "发送第" + (entryIndex + 1) + "条",
            120, 100, 
            Graphics.BOTTOM | Graphics.HCENTER,
            0xffffff, 20);
        
        // 绘制费用信息
        Engine.draw(Engine.TEXT,
            "不含通信费",
            120, 130,
            Graphics.BOTTOM | Graphics.HCENTER,
            0xffffff, 20);
        
        // 绘制电话信息
        Engine.draw(Engine.TEXT,
            "客服电话",
            120, 160, 
            Graphics.TOP | Graphics.HCENTER,
            0xffffff, 20);
        Engine.draw(Engine.TEXT,
            "010-00000000",
            120, 190,
            Graphics.TOP | Graphics.HCENTER,
            0xffffff, 20);
        
        // 绘制操作提示
        Engine.draw(Engine.TEXT,
            "导航中间键发送",
            120, 220,
            Graphics.TOP | Graphics.HCENTER,
            0xffffff, 20);
    }

    /**
     * Counts paints on the loading screen; every tenth paint decides what happens next.
     */
    int loadTimer = 0;

    /**
     * After each 10 paints it either finishes the sequence or returns to the service screen for
     * another round, clearing ResourceLoader.loaded so the next round has to load again.
     */
    private void drawLoadingScreen(Graphics g) {
      fillBackground(g, 0x000000);
      
      // 绘制加载中文字
      Engine.draw(Engine.TEXT,
          "请稍等...",
          120, 160,
          Graphics.BOTTOM | Graphics.HCENTER,
          0xffffff, 20);
      
      // 加载计时
      if(++loadTimer >= 10) {
          loadTimer = 0;
          
          // With loadAttempts starting at 0, the first two visits raise it to 1 and then 2 and go
          // back. The third visit sets the completion flag, saves it, and starts level building.
          if(loadAttempts > 1) {
              gameCompleted = true;
              try {
                  saveProgress();
              } catch(Exception e) {}
              setState(STATE_LEVEL_START);
          } else {
              // 返回加载请求界面
              loadAttempts++;
              ResourceLoader.loaded = false;
              setState(STATE_SERVICE);
          }
      }
    }


    RecordStore recordStore; // 存档记录

    /**
     * Opens the store, creating it if needed, and keeps the handle in recordStore; failures are
     * only printed and leave the previous handle in place.
     */
    private void openSaveStore() {
        try {
          recordStore = RecordStore.openRecordStore("xlldmx", true);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
      
      private Object lock;
      /**
       * 保存游戏（只保存一个进度）
       * @throws Exception
       */
      public void saveProgress() throws Exception {
          // 删除原有存储，创建新存储  
          deleteSave();
          // Because the store was just deleted and recreated, the record added below is the only
          // one in it and receives record id 1, the id that loadProgress reads.
          openSaveStore();
          ByteArrayOutputStream bytes = new ByteArrayOutputStream();
          DataOutputStream output = new DataOutputStream(bytes);
          // The saved data is a single boolean.
          output.writeBoolean(this.gameCompleted);
          byte[] buf = bytes.toByteArray();
          bytes.close();
          output.close();
          recordStore.addRecord(buf, 0, buf.length);
          recordStore.closeRecordStore();
      }
      
      /**
       * 加载游戏
       */
      public boolean loadProgress() {
        boolean flag;
        openSaveStore();
        try {
          // Record ids in a MIDP record store start at 1, so this reads the single record written
          // by saveProgress.
          ByteArrayInputStream bais = new ByteArrayInputStream(recordStore.getRecord(1));
          DataInputStream dis = new DataInputStream(bais);
          bais.close();
          dis.close();
          this.gameCompleted = dis.readBoolean();
          recordStore.closeRecordStore();
          flag = true;
        } catch (Exception e) {
            // Any failure, such as a new store with no records yet, leaves the flag false and
            // makes the method return false.
            gameCompleted = false;
          e.printStackTrace();
          flag = false;
        }
        return flag;
      }

}
