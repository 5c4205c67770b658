/*
 * Runs the game's frame loop on its own thread: each pass waits out a pause or a pending stop,
 * advances a wrapping frame counter, keeps the current music playing outside phases 200 and 1100
 * and sub-phase 413, and dispatches on state.phase to the handler for boot, main menu, loading,
 * play, save menu, start screen, scene tick, load wait or the reveal transition. Every handler
 * reads and writes the shared GameState, and the phase it assigns picks the next frame's handler.
 * Keys in the shared SoundStateReset input are cleared at set points so that each press is acted
 * on once. After the switch the loop drops the start screen once phase 700 is left, clears pressed
 * keys, repaints the canvas and sleeps for an interval that adapts to state.tickInterval in phases
 * 300 and 400. The constructor must run first because it builds the screens, logic and music
 * player that run() uses, and phase 0 then reads the /Var resource once before moving to phase
 * 700.
 */
import java.io.DataInputStream;
import java.io.InputStream;

/**
 * 游戏主线程；负责游戏主循环。
 * GameThread
 */
public final class GameThread extends Thread
{
    /**
     * GameCanvas对象引用
     */
    GameCanvas canvas = null;
    /**
     * GameState对象引用
     */
    private GameState state = null;
    /**
     * SoundStateReset对象引用
     */
    private SoundStateReset input = null;
    /**
     * 默认执行间隔。
     */
    static int defaultDelay = 18;
    /**
     * 执行间隔。
     */
    private int delay = defaultDelay;
    /**
     * 睡眠时间。以毫秒为单位。
     */
    private int sleepMillis = 100;
    /**
     * 线程是否运行。
     */
    boolean running = true;

    /**
     * 类构造函数。
     */
    public GameThread(GameCanvas canvas, GameState state, SoundStateReset input)
    {
        // The three references are stored before anything else, because each object built below is
        // handed this thread together with this.state and this.input.
        this.canvas = canvas;//初始化游戏画布
        this.state = state;//初始化游戏状态管理器
        this.input = input;//初始化输入
        // The script runner, start screen, main menu and game logic are all stored on the shared
        // state, which is how run() reaches them later; the start screen stored here is the one
        // phase 700 uses, and it is dropped once that phase is left.
        this.state.scriptRunner = new ScriptRunner(this, this.state, this.input);//初始化脚本运行状态
        this.state.startScreen = new StartScreen(this, this.state, this.input);//初始化开始屏幕
        this.state.mainMenu = new MainMenuScreen(this, this.state, this.input);//初始化主菜单
        this.state.logic = new GameLogicDetail(this, this.state, this.input);//初始化游戏逻辑
        // The music player is built from the state alone and stored on it; run() uses state.midi
        // both for per-frame playback and for stopping all sound.
        this.state.midi = new MidiPlayer(this.state);//初始化音频播放器
    }

    /**
     * 游戏主循环体。
     */
    public final void run()
    {
        // Only OutOfMemoryError is caught around the whole loop; it ends run(), and so the thread,
        // without output, while any other exception from a handler escapes the loop.
        try
        {
            // running is checked once per frame at the top, so clearing it lets the current frame
            // finish, sleep included; the inner wait loop below does not check it.
            while (running)
            {
                // While paused or waiting for a stop to be acknowledged, the frame work is held
                // back: the loop polls every millisecond, and no frame counting, music, phase
                // handling, repaint or end-of-frame key clearing happens.
                while (state.paused || state.pendingStop)
                {
                    if (state.pendingStop)
                    {
                        // stopAll is repeated on every poll for as long as pendingStop stays set,
                        // not only once.
                        state.midi.stopAll();
                    }
                    // Only key 13 clears a pending stop; the keys are cleared at once so the
                    // same press is not seen again by the phase logic this frame.
                    if (state.pendingStop && this.input.isKeyPressed((byte)13))
                    {
                        state.pendingStop = false;
                        this.input.clearAllKeys();
                    }
                    long delayMs = 1L;
                    try
                    {
                        sleep(delayMs);
                    }
                    catch (Exception e)
                    {
                        // An interrupted poll sleep is only printed; the wait loop then checks its
                        // conditions again.
                        e.printStackTrace();
                    }
                }
                /* 执行计数器 */
                if(state.frameCounter < 2147483646)
                {
                    state.frameCounter += 1;
                }
                else
                {
                    state.frameCounter = 0;
                }
                /* 阶段检测用 */
                state.prevPhase = state.phase;

                /**
                 * 非200阶段、非413子阶段、非1100阶段时，持续播放当前音乐
                 */
                if (state.phase != 200 && state.mode != 413 && state.phase != PHASE_REVEAL && state.midi != null)
                {
                    MidiPlayer midi = state.midi;
                    // The track and loop count are taken from midi.host, so what is kept playing
                    // is whatever the player's host currently records.
                    midi.play(midi.host.currentMusic, midi.host.lastLoops);
                }
                // Each case handles one phase, and a handler moves the game on by assigning
                // state.phase, which takes effect on the next frame. Phases with no case, such as
                // 400, do nothing here but still clear keys, repaint and sleep.
                switch (state.phase)
                {
                    /**
                     * PHASE_BOOT(0)启动，从JAR包中读取 Var 配置数据
                     */
                    case PHASE_BOOT://0
                        // 游戏启动逻辑（PHASE_BOOT）
                        boot();
                        break;
                    /**
                     * 主菜单
                     */
                    case 100:
                        // The main menu updates first and the pressed keys are cleared straight
                        // after, so the menu sees each press once; the general clear after the
                        // switch does the same again.
                        state.mainMenu.update();
                        this.input.clearPressedKeys();
                        break;
                    case 200:
                        // loadResult -1 means no load has started yet; load() is called only once,
                        // and its result is kept until loading reaches 100.
                        if (state.loadResult == -1)
                        {
                            state.loadResult = state.logic.load();
                        }
                        // A loadProgress of 100 marks the end of loading; loadResult is reset to -1
                        // so the next entry into phase 200 starts a fresh load.
                        if (state.loadProgress == 100)
                        {
                            state.loadResult = -1;
                            // When loading finishes, play starts in phase 300 with sub-phase 401,
                            // so the logic update runs from the next frame, and the title track is
                            // stored as current and started.
                            state.phase = 300;
                            state.mode = 401;
                            state.currentMusic = state.titleMusic;
                            MidiPlayer midi = state.midi;
                            midi.play(state.titleMusic, -1);
                        }
                        break;
                    case 300:
                        // Sub-phase 413 pauses the normal logic update and waits for the map;
                        // only result 1 resumes at sub-phase 401 with the title music.
                        if (state.mode != 413)
                        {
                            state.logic.update();
                            break;
                        }
                        // changeMap is polled once per frame while in sub-phase 413; any result
                        // other than 1 leaves the sub-phase unchanged, so it is tried again next
                        // frame.
                        if (state.changeMap() == 1)
                        {
                            state.currentMusic = state.titleMusic;
                            MidiPlayer midi = state.midi;
                            midi.play(state.titleMusic, -1);
                            state.transition.setPaused(false);
                            state.mode = 401;
                        }
                        break;
                    case 600:
                        // Phase 600 ticks the save menu when one exists; with saveMenu null the
                        // phase idles, still repainting and sleeping, until something else changes
                        // the phase.
                        if (state.saveMenu != null)
                        {
                            state.saveMenu.tick();
                            break;
                        }
                        break;
                    /**
                     * 游戏开始界面
                     */
                    case PHASE_START_SCREEN:
                        // The start screen runs in two parts: a one-time load guarded by
                        // needsLoad, then a per-frame stage machine on start.game.stage, where
                        // stage 1 picks music on or off, stage 2 shows the splash for a fixed
                        // number of frames, and stage 3 picks music again before leaving for the
                        // menu or the demo.
                        StartScreen start = state.startScreen;
                        // 初始化
                        if (start.needsLoad)
                        {
                            // loading stays true for the whole load and is cleared only after the
                            // last picture frames are read.
                            start.game.loading = true;
                            // The loader works on start.game, and the game is reset, its world
                            // cleared, its stage set to 0 and its player created before any
                            // animation data is read.
                            MapLoader loader = new MapLoader(start.game);
                            // 重置游戏数据
                            start.game.reset();
                            // 清除世界数据
                            start.game.clearWorld();
                            // 设置默认状态
                            start.game.setStage(0);
                            // 初始化玩家
                            start.game.initPlayer();
                            // 加载动画配置
                            loader.loadAnimations();
                            // 加载动画帧数配置
                            loader.loadAnimationFrames();
                            // 加载动画片段配置
                            loader.loadClips();
                            // 加载颜色配置
                            loader.loadColorAni();
                            // 加载文字数据
                            if (loader.game.attNames == null)
                            {
                                // /Att is parsed only while attNames is still null, so a later
                                // pass through this load keeps the names already read. Its layout
                                // is one signed byte giving the name count, then for each name one
                                // byte giving its length, followed by that many two-byte chars.
                                // For example a count of 2 followed by lengths 3 and 1 gives two
                                // names of three chars and one char.
                                try
                                {
                                    DataInputStream stream = null;
                                    InputStream in;
                                    // A missing resource leaves stream null, so attNames stays
                                    // null and nothing else in this block runs.
                                    if ((in = loader.getClass().getResourceAsStream("/Att")) != null)
                                    {
                                        stream = new DataInputStream(in);
                                    }
                                    if (stream != null)
                                    {
                                        // The count is a signed byte, so a value above 127 reads
                                        // as negative; the array creation then throws, the
                                        // exception is swallowed below, and attNames stays null.
                                        loader.game.attNames = new String[stream.readByte()];
                                        for (int nameIndex = 0; nameIndex < loader.game.attNames.length; ++nameIndex)
                                        {
                                            // Each entry becomes an empty string before its chars
                                            // are appended, so if a read fails part way, earlier
                                            // names are complete, the current one is partial,
                                            // later ones stay null, and rebuildText is not called.
                                            loader.game.attNames[nameIndex] = "";
                                            // A length of zero or less adds no chars and leaves
                                            // the name empty.
                                            byte count = stream.readByte();
                                            for (int sub = 0; sub < count; ++sub)
                                            {
                                                StringBuffer buffer = new StringBuffer();
                                                String[] names = loader.game.attNames;
                                                names[nameIndex] = buffer.append(names[nameIndex]).append(stream.readChar()).toString();
                                            }
                                        }
                                        // rebuildText runs only after every name has been read,
                                        // and the stream is closed only on that path.
                                        loader.game.rebuildText();
                                        stream.close();
                                    }
                                }
                                catch (Exception e)
                                {
                                    // swallowed
                                }
                            }
                            // 加载菜单UI
                            loader.loadMenuUi();
                            // 加载场景图片
                            if (start.game.varValues[1] != 0)
                            {
                                loader.requireAnimation(start.game.varValues[1]);
                            }
                            // 加载动画帧数配置
                            loader.loadAnimationFrames();
                            // 加载颜色配置
                            loader.prepareColorAni();
                            // 标记需要加载的图片
                            loader.markNeededPics();
                            // 加载动画帧
                            loader.loadPicFrames();
                            // needsLoad is cleared so this block runs once per start screen
                            // object, and setting stage 1 lets the same frame go straight into the
                            // music choice, which cannot fire yet because the keys were just
                            // cleared.
                            start.needsLoad = false;
                            start.game.loading = false;
                            // Clearing the keys makes sure a key held during the load does not
                            // count as a choice in stage 1.
                            start.input.clearAllKeys();
                            start.game.stage = 1;
                        }
                        switch (start.game.stage)
                        {
                            case 1:
                                // choiceA stays 0 until key 12 (music off) or key 13 (music on) is
                                // pressed; either choice loads the splash and goes on to stage 2.
                                int choiceA = 0;
                                // 游戏逻辑（关闭音乐）
                                if (start.input.isKeyPressed((byte)12))
                                {
                                    choiceA = 2;
                                    if (start.game.midi != null)
                                    {
                                        if (start.game.midi == null)
                                        {
                                            start.game.midi = new MidiPlayer(start.game);
                                        }
                                        start.game.midi.enabled = false;
                                        start.game.musicMode = 1;
                                    }
                                }
                                // 游戏逻辑（播放音乐）
                                else if (start.input.isKeyPressed((byte)13))
                                {
                                    // Choosing music on stores sound1.mid as the current track,
                                    // starts it with a loop count of 1 and sets musicMode 0;
                                    // choosing off only disables the player and sets musicMode 1.
                                    choiceA = 1;
                                    if (start.game.midi != null)
                                    {
                                        if (start.game.midi == null)
                                        {
                                            start.game.midi = new MidiPlayer(start.game);
                                        }
                                        start.game.midi.enabled = true;
                                        start.game.currentMusic = "sound1.mid";
                                        start.game.midi.play(start.game.currentMusic, 1);
                                        start.game.musicMode = 0;
                                    }
                                }
                                if (choiceA > 0)
                                {
                                    // The splash is loaded once, on the frame the choice is made,
                                    // and stage 2 counts on from whatever splashTick already
                                    // holds.
                                    start.game.loadSplash();
                                    start.game.stage = 2;
                                }
                                break;
                            case 2:
                                // Stage 2 waits 46 frames (splashTick 0 to 46) before the scene
                                // closes and the 1100 transition begins.
                                ++start.game.splashTick;
                                if (start.game.splashTick > 45)
                                {
                                    // When the count runs out, all sound stops, the scene closes
                                    // and the game moves to the 1100 reveal; in demo mode a demo
                                    // game is prepared on the same frame.
                                    start.game.midi.stopAll();
                                    start.game.closeScene();
                                    start.game.phase = PHASE_REVEAL;
                                    if (start.game.demo)
                                    {
                                        start.game.prepareDemoGame();
                                    }
                                }
                                break;
                            case 3:
                                // Stage 3 uses the keys the other way round from stage 1: key 13
                                // turns music off, while key 12 or key 18 turns it on.
                                int choiceB = 0;
                                // 游戏逻辑（关闭音乐）
                                if (start.input.isKeyPressed((byte)13))
                                {
                                    choiceB = 2;
                                    if (start.game.midi != null)
                                    {
                                        if (start.game.midi == null)
                                        {
                                            start.game.midi = new MidiPlayer(start.game);
                                        }
                                        start.game.midi.enabled = false;
                                        start.game.musicMode = 1;
                                    }
                                }
                                // 游戏逻辑（开启音乐）
                                else if (start.input.isKeyPressed((byte)12) || start.input.isKeyPressed((byte)18))
                                {
                                    choiceB = 1;
                                    if (start.game.midi != null)
                                    {
                                        if (start.game.midi == null)
                                        {
                                            start.game.midi = new MidiPlayer(start.game);
                                        }
                                        start.game.midi.enabled = true;
                                        // Turning music on here only stores nextMusic as the
                                        // current track; this stage plays nothing itself.
                                        start.game.currentMusic = start.game.nextMusic;
                                        start.game.musicMode = 0;
                                    }
                                }
                                // Either choice leaves the start screen: demo mode goes to the
                                // reveal with a demo game prepared, and otherwise sprites are
                                // cleared, bootFinished is reset and main menu phase 100 begins.
                                if (choiceB > 0)
                                {
                                    if (start.game.demo)
                                    {
                                        start.game.phase = PHASE_REVEAL;
                                        start.game.prepareDemoGame();
                                    }
                                    else
                                    {
                                        start.game.clearSprites();
                                        start.game.bootFinished = false;
                                        start.game.phase = 100;
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                        // Keys are cleared every frame in phase 700, whether or not a stage
                        // consumed them.
                        this.input.clearAllKeys();
                        break;
                    /**
                     * 场景更新阶段
                     */
                    case PHASE_QUICK_BOOT://900
                        // Phase 900 only calls tickScene each frame; this loop never leaves phase
                        // 900 by itself.
                        state.tickScene();
                        break;
                    
                    case 1000:
                        // Phase 1000 waits for loading to reach 100, then opens the main menu at
                        // its first item and unpauses the transition.
                        if (state.loadProgress == 100)
                        {
                            state.phase = 100;
                            state.menuIndex = 0;
                            state.transition.setPaused(false);
                        }
                        break;
                    /**
                     * 上下图片展开的过场阶段
                     */
                    case PHASE_REVEAL://1100
                        // 检测游戏动作键触发
                        if (this.input.isKeyPressed((byte)13))
                        {
                            // Key 13 skips the reveal: demo mode clears waitCount and goes to
                            // loading phase 200, and otherwise the saved slot takes the pending
                            // slot, bootFinished is reset, and the main menu starts with
                            // nextMusic.
                            if (state.demo)
                            {
                                state.waitCount = 0;
                                state.phase = 200;
                                state.clearSprites();
                            }
                            else
                            {
                                state.clearSprites();
                                state.savedSlot = state.pendingSlot;
                                state.bootFinished = false;
                                state.phase = 100;
                                state.currentMusic = state.nextMusic;
                                MidiPlayer midi = state.midi;
                                midi.play(state.nextMusic, -1);
                            }
                            // Both offsets are zeroed so the next reveal starts closed; the
                            // continue that follows also skips the end-of-frame clearPressedKeys
                            // and the phase-change check.
                            state.bottomOffset = 0;
                            state.topOffset = 0;
                            // 跳过本帧剩余的刷新与休眠
                            continue;
                        }
                        // The top image opens first: topOffset grows by 4 per frame, clamped to
                        // the image height, and the bottom image does not move until the top is
                        // fully open. For example a top height of 10 takes three frames: 4, 8,
                        // then 10.
                        if (state.topOffset != state.topImage.getHeight())
                        {
                            state.topOffset += 4;
                            state.topOffset = Math.min(state.topImage.getHeight(), state.topOffset);
                            break;
                        }
                        state.bottomOffset += 4;
                        state.bottomOffset = Math.min(state.bottomImage.getHeight(), state.bottomOffset);
                        // Once the bottom image is fully open, waitCount counts frames, and the
                        // phase changes on the frame where it passes 10, the 11th such frame; both
                        // exits below reset waitCount and the offsets.
                        if (state.bottomOffset == state.bottomImage.getHeight())
                        {
                            ++state.waitCount;
                            if (state.waitCount > 10)
                            {
                                state.waitCount = 0;
                                if (state.demo)
                                {
                                    state.phase = 200;
                                    state.clearSprites();
                                }
                                else
                                {
                                    state.clearSprites();
                                    state.savedSlot = state.pendingSlot;
                                    state.bootFinished = false;
                                    state.phase = 100;
                                    state.currentMusic = state.nextMusic;
                                    MidiPlayer midi = state.midi;
                                    midi.play(state.nextMusic, -1);
                                }
                                state.bottomOffset = 0;
                                state.topOffset = 0;
                            }
                        }
                        break;
                    default:
                        break;
                }
                if (state.prevPhase != state.phase)
                {
                    // Leaving phase 700 drops the start screen object from state; other phase
                    // changes need no cleanup here.
                    switch (state.prevPhase)
                    {
                        case PHASE_START_SCREEN://700
                            state.startScreen = null;
                            break;
                        default:
                            break;
                    }
                }
                // Pressed keys are cleared for every phase at the end of the frame, then the
                // canvas is asked to repaint and to service that repaint, so the drawing follows
                // this frame's updates before the thread sleeps.
                this.input.clearPressedKeys();
                canvas.repaint();
                canvas.serviceRepaints();
                // The for statement acts as an if, since every path breaks after one pass. It
                // adjusts sleepMillis only in phases 300 and 400, only when tickInterval is
                // positive, and only on frames where frameCounter is a multiple of tickInterval.
                // delay is reset to defaultDelay first, so excess is 18 minus tickInterval.
                for (delay = delay = defaultDelay; (state.phase == 300 || state.phase == 400) && state.tickInterval > 0 && state.frameCounter % state.tickInterval == 0; )
                {
                    int excess;
                    // A positive excess shortens the sleep by a step that grows with the gap,
                    // never below 1 ms. For example tickInterval 8 gives excess 10, which quarters
                    // sleepMillis from 100 to 25; excess 3 takes a quarter off, 100 to 75; excess
                    // 1 subtracts 1.
                    if ((excess = delay - state.tickInterval) > 0)
                    {
                        if (excess > 8)
                        {
                            sleepMillis = Math.max(1, sleepMillis >> 2);
                            break;
                        }
                        if (excess > 4)
                        {
                            sleepMillis = Math.max(1, sleepMillis >> 1);
                            break;
                        }
                        if (excess > 1)
                        {
                            sleepMillis = Math.max(1, sleepMillis - (sleepMillis >> 2));
                            break;
                        }
                        sleepMillis = Math.max(1, sleepMillis - excess);
                        break;
                    }
                    // An excess below -1 lengthens the sleep. For example tickInterval 30 gives
                    // excess -12, and since excess is negative the max picks sleepMillis, which
                    // doubles from 100 to 200. Excess -7 adds half, -4 adds a quarter (at least
                    // 1), and -2 adds 1; excess 0 or -1 leaves the sleep unchanged.
                    if (excess < -1)
                    {
                        if (excess < -8)
                        {
                            sleepMillis = Math.max(excess, sleepMillis) << 1;
                            break;
                        }
                        if (excess < -5)
                        {
                            sleepMillis += Math.max(1, sleepMillis >> 1);
                            break;
                        }
                        if (excess < -2)
                        {
                            sleepMillis += Math.max(1, sleepMillis >> 2);
                            break;
                        }
                        ++sleepMillis;
                        break;
                    }
                    break;
                }
                // Demo mode and hero action 6 override the adaptive value with a fixed 50 ms
                // sleep; the adapted value is lost.
                if (state.demo || state.hero != null && state.hero.actionType == 6)
                {
                    sleepMillis = 50;
                }
                try
                {
                    // An interrupted frame sleep is only printed, and the next frame starts at
                    // once.
                    sleep(sleepMillis);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
        catch (OutOfMemoryError e)
        {
            return;
        }
    }

    /**
     * 游戏启动逻辑（PHASE_BOOT）
     */
    private void boot() {
        // boot runs from phase 0: it resets the state, reads the /Var resource field by field into
        // the game, loads the picture header, and then moves to the start screen.
        MapLoader loader = new MapLoader(state);
        //游戏状态初始化
        state.reset();

        // 从JAR包中读取 Var 配置数据
        try
        {
            // If /Var is missing, getResourceAsStream returns null and the first read throws. The
            // exception is only printed, boot carries on with the reset defaults, and
            // applyVarValues() is skipped.
            InputStream varFileInStream = loader.getClass().getResourceAsStream("/Var");
            DataInputStream varFileStream = new DataInputStream(varFileInStream);
            // The platform is read as a four-byte int and narrowed to a byte; the read is still
            // needed to move the stream past those four bytes, even though the value is replaced
            // below.
            byte intPlat = (byte)varFileStream.readInt();

            // 平台值固定为0，忽略文件中的值
            intPlat = 0;

            loader.game.platform = intPlat;
            System.out.println("### intPlat:" + loader.game.platform);
            // With the platform fixed at 0, only case 0 is reached, so platformOffset is lowered
            // by 3.
            switch (loader.game.platform)
            {
                case 0:
                case 11:
                    loader.game.platformOffset -= 3;
                    break;
                case 2:
                    loader.game.platformOffset -= 2;
                    break;
                case 5:
                    loader.game.platformOffset -= 4;
                    break;
                case 6:
                case 7:
                    loader.game.platformOffset -= 3;
                    break;
                case 8:
                    loader.game.platformOffset -= 3;
                    break;
                case 10:
                    loader.game.platformOffset -= 2;
                    break;
                default:
                    break;
            }
            // /Var is a fixed sequence of fields, and each readIntFromString or readString call
            // advances the stream whether or not its result is kept, so every discarded read must
            // stay in place and in order for later fields to line up.
            loader.readIntFromString(varFileStream);
            loader.readIntFromString(varFileStream);
            loader.readIntFromString(varFileStream);
            loader.readString(varFileStream);
            loader.readString(varFileStream);
            loader.readString(varFileStream);
            loader.readString(varFileStream);
            loader.readString(varFileStream);
            loader.readString(varFileStream);
            loader.readString(varFileStream);
            loader.readString(varFileStream);
            loader.readString(varFileStream);
            // baseA is read once and also copied into curA as the starting current value.
            loader.game.baseA = loader.readIntFromString(varFileStream);
            loader.game.curA = loader.game.baseA;
            loader.readIntFromString(varFileStream);   //This method will increase stream pointer, must put here
            loader.readIntFromString(varFileStream);
            loader.readIntFromString(varFileStream);
            loader.game.nextLevelExp = loader.readIntFromString(varFileStream);
            loader.game.level = loader.readIntFromString(varFileStream);
            loader.game.attack = loader.readIntFromString(varFileStream);
            loader.game.growth = loader.readIntFromString(varFileStream);
            // The nextLevelExp read from the file is overwritten here: level * growth + 10.
            // For example level 5 and growth 20 give 110.
            loader.game.nextLevelExp = loader.game.level * loader.game.growth + 10;
            loader.game.startCoins = loader.readIntFromString(varFileStream);
            // coins starts equal to startCoins.
            loader.game.coins = loader.game.startCoins;
            loader.readIntFromString(varFileStream);
            loader.readIntFromString(varFileStream);
            loader.readIntFromString(varFileStream);
            loader.readIntFromString(varFileStream);
            loader.readString(varFileStream);
            loader.readString(varFileStream);
            loader.readString(varFileStream);
            loader.readString(varFileStream);
            // These reads compare the text with "1" but keep no result; only their effect on the
            // stream position matters.
            loader.readString(varFileStream).equals("1");
            loader.readString(varFileStream).equals("1");
            loader.readString(varFileStream).equals("1");
            loader.readString(varFileStream).equals("1");
            loader.readIntFromString(varFileStream);
            loader.readIntFromString(varFileStream);
            loader.readIntFromString(varFileStream);
            loader.readIntFromString(varFileStream);
            loader.readIntFromString(varFileStream);
            loader.readIntFromString(varFileStream);
            loader.readIntFromString(varFileStream);
            loader.readString(varFileStream).equals("1");
            loader.readString(varFileStream).equals("1");
            loader.readIntFromString(varFileStream);
            loader.readIntFromString(varFileStream);
            loader.readIntFromString(varFileStream);
            loader.readIntFromString(varFileStream);
            // readIntArray consumes a whole array field, discarded here, before the start
            // coordinates are read.
            loader.readIntArray(varFileStream);
            loader.game.startX = loader.readIntFromString(varFileStream);
            loader.game.startY = loader.readIntFromString(varFileStream);
            // The flag field is consumed here, but bonusEnabled is set false right after the
            // branch, whatever value was read.
            if (loader.readIntFromString(varFileStream) == 1)
            {
                loader.game.bonusEnabled = true;
            }
            else
            {
                loader.game.bonusEnabled = false;
            }
            loader.game.bonusEnabled = false;
            loader.readIntFromString(varFileStream);
            loader.readIntFromString(varFileStream);
            loader.readIntFromString(varFileStream);
            loader.readIntFromString(varFileStream);
            loader.readString(varFileStream);
            // varValues keeps this array; the start screen checks its index 1 when choosing an
            // animation to request.
            loader.game.varValues = loader.readIntArray(varFileStream);
            loader.readIntArray(varFileStream);
            loader.readIntArray(varFileStream);
            // The stats array is spread by index over several fields: 0 to 32 go to statA at the
            // same index, 33 to statB, 34 and 35 to shortsA at index minus 34, 36 to 46 to shortsB
            // at minus 36, 53 to 59 to shortsC at minus 53, 60 to 72 to shortsD at minus 60, and
            // 92 to statA[33]. The other listed indexes go to single fields. For example index 40
            // lands in shortsB[4].
            int[] stats = loader.readIntArray(varFileStream);
            for (int i = 0; i < stats.length; ++i)
            {
                // Indexes 77, 78, 81 to 88 and any above 92 match no branch and are dropped.
                if (i <= 32)
                {
                    loader.game.statA[i] = stats[i];
                }
                else if (i == 33)
                {
                    loader.game.statB = (short)stats[i];
                }
                else if (i <= 35)
                {
                    loader.game.shortsA[i - 34] = (short)stats[i];
                }
                else if (i <= 46)
                {
                    loader.game.shortsB[i - 36] = (short)stats[i];
                }
                else if (i == 47)
                {
                    loader.game.value47 = (short)stats[i];
                }
                else if (i == 48)
                {
                    loader.game.value48 = (short)stats[i];
                }
                else if (i == 49)
                {
                    loader.game.value49 = (short)stats[i];
                }
                else if (i == 50)
                {
                    loader.game.value50 = (short)stats[i];
                }
                else if (i == 51)
                {
                    loader.game.value51 = (short)stats[i];
                }
                else if (i == 52)
                {
                    loader.game.value52 = (short)stats[i];
                }
                else if (i <= 59)
                {
                    loader.game.shortsC[i - 53] = (short)stats[i];
                }
                else if (i <= 72)
                {
                    loader.game.shortsD[i - 60] = (short)stats[i];
                }
                else if (i == 73)
                {
                    loader.game.value73 = (short)stats[i];
                }
                else if (i == 74)
                {
                    loader.game.value74 = (short)stats[i];
                }
                else if (i == 75)
                {
                    loader.game.value75 = (short)stats[i];
                }
                else if (i == 76)
                {
                    loader.game.value76 = (short)stats[i];
                }
                else if (i == 79)
                {
                    loader.game.value79 = (short)stats[i];
                }
                else if (i == 80)
                {
                    loader.game.value80 = (short)stats[i];
                }
                else if (i == 89)
                {
                    loader.game.value89 = (short)stats[i];
                }
                else if (i == 90)
                {
                    loader.game.value90 = (short)stats[i];
                }
                else if (i == 91)
                {
                    loader.game.value91 = (short)stats[i];
                }
                else if (i == 92)
                {
                    loader.game.statA[33] = (short)stats[i];
                }
            }
            loader.readIntArray(varFileStream);
            loader.readIntArray(varFileStream);
            loader.game.shortsE = loader.readShortArray(varFileStream);
            loader.game.shortTable[1] = loader.readShortArray(varFileStream);
            // firstValue takes the first element of the table at index 1; an empty array there
            // throws, and the outer catch then stops the remaining reads and skips applyVarValues.
            loader.game.firstValue = loader.game.shortTable[1][0];
            // The second element is copied only when present, so a one-element array leaves
            // secondValue unchanged.
            if (loader.game.shortTable[1].length > 1)
            {
                loader.game.secondValue = loader.game.shortTable[1][1];
            }
            loader.game.shortTable[2] = loader.readShortArray(varFileStream);
            loader.readIntFromString(varFileStream);
            loader.readIntFromString(varFileStream);
            loader.readIntFromString(varFileStream);
            loader.readIntFromString(varFileStream);
            loader.readIntFromString(varFileStream);
            loader.readIntFromString(varFileStream);
            loader.readIntFromString(varFileStream);
            loader.readIntFromString(varFileStream);
            loader.readIntFromString(varFileStream);
            loader.readIntFromString(varFileStream);
            loader.readIntFromString(varFileStream);
            loader.game.extraValue = loader.readIntFromString(varFileStream);
            loader.readIntFromString(varFileStream);
            loader.readIntFromString(varFileStream);
            loader.readIntFromString(varFileStream);
            loader.readIntFromString(varFileStream);
            // nextMusic is the track stored as current when the start screen turns music back on,
            // and the one played after the reveal.
            loader.game.nextMusic = loader.readString(varFileStream);
            loader.readIntFromString(varFileStream);
            loader.game.startRow = loader.readIntFromString(varFileStream);
            loader.game.startCol = loader.readIntFromString(varFileStream);
            loader.readIntFromString(varFileStream);
            // applyVarValues runs only when every field above was read without an exception.
            loader.game.applyVarValues();
            varFileStream.close();

        }
        catch (Exception e)
        {
            System.out.println(e.toString());
        }
        // The picture header is loaded whether or not /Var was read.
        loader.loadPicHeader();

        // The session is set up and phase 700 is set last, so the next frame runs the start
        // screen's one-time load; bootFinished records that boot has completed.
        state.initSession();
        state.phase = PHASE_START_SCREEN;//700
        state.bootFinished = true;
        System.currentTimeMillis();
    }

    /**
     * 游戏启动阶段
     */
    private static final int PHASE_BOOT = 0;
    /**
     * 游戏启动界面
     */
    private static final int PHASE_START_SCREEN = 700;
    /**
     * 游戏场景更新阶段
     */
    private static final int PHASE_QUICK_BOOT = 900;
    /**
     * 过场阶段
     */
    private static final int PHASE_REVEAL = 1100;
}
