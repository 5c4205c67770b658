import java.io.*;
import java.util.*;
import javax.microedition.lcdui.*;
import javax.microedition.rms.*;

/**
 * The hub of the game: the state every part reads and writes (phases, the world, the hero,
 * menus, keys, the loaded tables) and the shared drawing, random and bookkeeping helpers.
 */
public final class GameState {
    // ---- canvas, screen, keys, start-up images, frame composition

    /** The canvas this state belongs to; GameCanvas.run creates the state. */
    GameCanvas canvas;
    /** Graphics of the frame being painted, set by GameCanvas.paint. */
    Graphics graphics;
    /**
     * Defaults only; the constructor replaces both with the canvas size.
     */
    int screenWidth = 240;
    int screenHeight = 320;
    Font font;
    int fontHeight;

    /**
     * Key slots: 0-9 digits, 10 *, 11 #, 12 left soft, 13 right soft, 14-17 up/down/left/right,
     * 18 fire. keysPressed holds presses since the last clearPressedKeys, keysHeld the keys still down.
     */
    boolean[] keysPressed = new boolean[19];
    /**
     * heldDirection and walkHero read this array, so a held key keeps the hero walking without
     * repeated presses.
     */
    boolean[] keysHeld = new boolean[19];
    /** One value per key slot, cleared together with the keys. */
    int[] voiceData = new int[19];
    /** Soft-key codes; the alternate pair is used by platforms 2, 3 and 10. */
    static int leftSoftKey = -6;
    static int rightSoftKey = -7;
    static int altLeftSoftKey = -21;
    static int altRightSoftKey = -22;
    /** Last key event: 1..12 pressed, -1..-12 released, 100 any event, -100 none this frame. */
    int lastKey = -100;
    /** A key is down. */
    boolean inputActive;
    /** A key went down since the last clearPressedKeys. */
    boolean inputChanged;
    /** Handset platform id (from /Var); picks soft-key codes and the MIDI volume. */
    int platform;

    /** True while GameCanvas.paint runs. */
    boolean painting;
    /** Asks paint to reset the clip to the full screen at the start of the next frame. */
    boolean clipReset;
    /** The canvas loop repaints every 100 ms while this is set. */
    boolean needsRepaint;
    /** Frames painted (GameCanvas.paint); the logic counter is tick. */
    int frameCounter;
    /** Game pause handled by the menus (pauseState). */
    boolean paused;
    /** Set when the canvas is hidden: the pause overlay shows until key 13 clears it. */
    boolean pendingStop;

    /** Holders the canvas paints through (phase 700 and phase 100). */
    GameRef startupScreen;
    GameRef2 menuScreen;
    HudRenderer hudRenderer;

    /** Start-up sound prompt (phase 700 stage 1) and the menu exit prompt (screen 800). */
    Image logoImage;
    Image barImage;
    Image dotOnImage;
    Image dotOffImage;
    Image leftSoftImage;
    Image rightSoftImage;
    Image promptImage;
    Image backSoftImage;
    Image confirmImage;
    /** Highlighted sound choice on the prompt page (0 = on). */
    int soundChoice;
    /** Splash page (phase 700 stage 2): background, three cycling frames and the final image. */
    Image splashImage;
    Image splashFinalImage;
    Image splashFrame1;
    Image splashFrame2;
    Image splashFrame3;
    int splashTick;
    /** Two-part reveal (phase 1100): images and how many rows of each are shown. */
    Image topImage;
    Image bottomImage;
    int topOffset;
    int bottomOffset;

    /** Title menu background (screen 0) and the exit-screen image (screen 1000). */
    Image menuBackground;
    Image titleImage;
    /** Title menu: whether the last save succeeded (screen 100). */
    boolean saveSucceeded;

    /** Play screen: SpriteMovers flying to the player, and floating numbers/labels (MenuItem). */
    Vector movers = new Vector();
    Vector floatingTexts = new Vector();
    /** Drifting weather effects (Offset) of the current map and the image each one uses. */
    Vector effects = new Vector();
    Image screenImage;
    boolean effectsEnabled;
    /** Six falling layers: y positions, per-layer step tables and the index into each table. */
    boolean showFalling;
    Image fallImageA;
    Image fallImageB;
    Image fallImageC;
    int[] fallY = new int[6];
    int[][] fallSteps;
    int[] fallStepIndex = new int[6];
    /** Player flash (hero.phase 2): colour 0 red, 1 blue, and the image drawn at the player. */
    int flashColor;
    Image flashImageRed;
    Image flashImageBlue;
    /** World-space highlight rectangle. */
    boolean highlightVisible;
    int highlightColor;
    int highlightX;
    int highlightY;
    int highlightWidth;
    int highlightHeight;
    /** Digit strips of the floating numbers: 8x12 glyphs (style 0) and 14x20 glyphs (style 1). */
    Image smallDigits = loadImage("/digits8x12.png");
    Image largeDigits = loadImage("/digits14x20.png");
    /** Effect sequence table (picked by variables[47]) and the frame shown. */
    short[][] effectSequences;
    int effectFrame;
    int playerEffect;
    /** Save points on the hero's cell in free play (set by refreshFrame); above 0 fire saves. */
    int savePointCount;
    /** Type id (/Sprite first short) of the save-point sprites. */
    short savePointType = 15;
    int introStage;
    /** Debug text for the top-right corner; the text "null" means none. */
    String debugText = "null";
    boolean overlayOpen;
    boolean inCutscene;
    boolean skipVisible;
    /** In-play load prompt (image over a dark shade). */
    boolean loadPromptVisible;
    Image gameOverImage;
    /** Dialog text padding left and right. */
    int paddingX;
    /** Frames painted in the last wall-clock second. */
    int fps;
    int framesThisSecond;
    long lastFpsTime;

    public GameState(GameCanvas canvas) {
        this.canvas = canvas;
        // Replaces the 240x320 defaults. The layout code reads these fields, not the canvas.
        screenWidth = canvas.getWidth();
        screenHeight = canvas.getHeight();
        // The UI uses the plain small system font; its line height is rounded up to even.
        FontSettings settings = new FontSettings();
        font = settings.smallFont;
        fontHeight = settings.lineHeight;
    }

    /**
     * The screen size changed: the dialog box keeps its height and stays at the bottom edge with
     * the full screen width, and the next frame starts with a full-screen clip.
     */
    public final void onResize() {
        // actionQueue is null until it is set. Until then only the clip reset applies.
        if (actionQueue != null) {
            actionQueue.boxWidth = screenWidth;
            actionQueue.top = screenHeight - actionQueue.boxHeight;
        }
        clipReset = true;
    }

    /**
     * Colour of the bar behind the selected dialog option: it alternates between two shades on
     * the blink counter.
     */
    public final int selectionColor() {
        // blinkFrame runs 0..3 (refreshFrame), so the shade flips every tick: frames 0 and 2 get
        // the first shade, 1 and 3 the second.
        if (blinkFrame % 2 == 0) {
            return 4330752;
        }
        return 8996608;
    }

    /**
     * The loading screen (phases 200 and 1000, map change 413): black, the loading tip, and a bar
     * that fills to loadProgress percent with "载入中" under it.
     */
    public final void drawLoadingScreen() {
        resetClip(false);
        setColor(0);
        fillRect(0, 0, screenWidth, screenHeight);
        // The bar keeps 20 pixels clear on each side and sits 40 pixels above the bottom; on a
        // 240-wide screen it is 200 pixels wide.
        int barWidth = screenWidth - 40;
        int barY = screenHeight - 40;
        // The tip sits two text lines above the bar.
        drawText(menuConfig.tipText, 999, barY - (fontHeight << 1), 0, 16777215);
        setColor(4330752);
        fillRect(20, barY, barWidth, 6);
        setColor(16769645);
        // Multiplying before dividing keeps the fill exact: 200 * 37 / 100 = 74 pixels. At 100
        // percent it covers the whole bar.
        fillRect(20, barY, barWidth * loadProgress / 100, 6);
        drawText("载入中", 999, barY + 10, 0, 16777215);
    }

    /** Visible map cells: rows firstRow..lastRow-1 and columns firstCol..lastCol-1. */
    int firstRow;
    int lastRow;
    int firstCol;
    int lastCol;

    /**
     * Play screen, before the map: the visible cell range for the camera position. The camera
     * itself is moved by the logic (centerView, setViewX/Y, shiftView).
     */
    public final void updateCamera() {
        // Integer division maps a pixel to its cell, and the +1 takes in the cell cut by the right
        // edge. Example: cameraX 20, width 240 and 16-pixel tiles give columns 1 to 16 (lastCol
        // 17).
        firstCol = Math.max(0, cameraX / tileWidth);
        lastCol = Math.min(mapCols, (cameraX + screenWidth) / tileWidth + 1);
        // Rows follow the same rule. Both ranges are clamped to the map, so a camera past an edge
        // never indexes outside it.
        firstRow = Math.max(0, cameraY / tileHeight);
        lastRow = Math.min(mapRows, (cameraY + screenHeight) / tileHeight + 1);
    }

    /**
     * Play screen, behind the map: the map backdrop (mapImage) and the sun-shine layers.
     */
    public final void drawBackground() {
        // Empty: mapImage (map1/map2) and sunShine1-3 are not drawn here.
    }

    /**
     * Play screen, after the map and the transition: foreground decoration (cloudImage).
     */
    public final void drawForeground() {
        // The cloud layer (cloudImage) and the weather are not drawn here.
        // The effect animations (spawnEffect) over the map, where the map is drawn.
        for (int i = 0; mode != 413 && !transition.paused && i < effectAnims.size(); i++) {
            int[] e = (int[]) effectAnims.elementAt(i);
            // Kind 2 ids are recolour ids; drawAnimFrameAlt resolves them to their base animation.
            if (e[1] == 2) {
                // Effect positions are world pixels; subtracting the camera gives screen pixels.
                drawAnimFrameAlt(graphics, e[0], e[5], e[2] - cameraX, e[3] - cameraY);
            } else {
                drawAnimFrame(graphics, e[0], e[5], e[2] - cameraX, e[3] - cameraY);
            }
        }
    }

    /**
     * Effect animations in play: {animation id, kind (1 animation, 2 recoloured), world x, y,
     * ticks left, frame, ticks on the frame}.
     */
    Vector effectAnims = new Vector();

    /** Steps every effect animation by a tick (frame durations as the map sprites'); ended ones go. */
    private void tickEffects() {
        // Walks backwards so that removing entry i does not shift an unvisited entry into slot i.
        for (int i = effectAnims.size() - 1; i >= 0; i--) {
            int[] e = (int[]) effectAnims.elementAt(i);
            // Recolour effects step through the frames of their base animation.
            int id = e[1] == 2 ? resolveTable(e[0]) : e[0];
            // Ticks left is decremented first, so an effect spawned for 10 ticks is removed on its
            // tenth tick. An unloaded recolour or an id outside the table is dropped before
            // frames[id] is read.
            if (--e[4] <= 0 || id < 0 || id >= animations.frames.length) {
                effectAnims.removeElementAt(i);
            } else if (++e[6] >= frameDurations[animations.frames[id][e[5]]]) {
                e[6] = 0;
                e[5] = (e[5] + 1) % animations.frames[id].length;
            }
        }
    }

    /**
     * Play screen, after the foreground: the in-play popups and messages.
     */
    public final void drawStatus() {
        // Empty: the in-play popup menu and messages (inMenu, popupY, menuIndex) are not drawn here.
    }

    /**
     * Play screen, after the dialog box: the last overlay pass before the load prompt.
     */
    public final void drawOverlay() {
        // Empty: this pass after the dialog box draws no item or notice popups.
    }

    /** Pixels the hero walks per tick while a direction key is held. */
    int walkStep = 4;

    /**
     * The direction held down (2 up, 8 down, 4 left, 6 right, as keypad digits), or 0 for none:
     * the direction slots 14-17 or the digits 2, 8, 4, 6.
     */
    final int heldDirection() {
        // Checked in this order, so with several directions held, up wins over down, down over
        // left, and left over right.
        if (keysHeld[14] || keysHeld[2]) return 2;
        if (keysHeld[15] || keysHeld[8]) return 8;
        if (keysHeld[16] || keysHeld[4]) return 4;
        if (keysHeld[17] || keysHeld[6]) return 6;
        return 0;
    }

    /**
     * Free play, each tick: a held direction turns the hero that way and walks it one step, as an
     * AI unit walks (state 1, its walk animation for the facing, moveUnit stopping at blocked
     * cells); the camera follows it. Only an idle or walking hero answers the keys.
     */
    final void walkHero() {
        int dir = heldDirection();
        // Any other action (attack, hit, death and so on) ignores the direction keys until the
        // hero is idle or walking again.
        if (dir == 0 || hero == null || (hero.actionType != 0 && hero.actionType != 1)) return;
        // The walk animation is set only when the hero starts walking or turns. setAnimation
        // restarts at frame 0, so setting it every tick would hold the walk on its first frame.
        if (hero.actionType != 1 || hero.dir != dir) {
            hero.dir = (byte) dir;
            hero.nextAction = 1;
            applyStateAnimation(hero);
        }
        // Only one axis moves per tick: walkStep pixels in the held direction. A blocked cell
        // stops the step (moveUnit with walk true).
        moveUnit(dir == 4 ? -walkStep : dir == 6 ? walkStep : 0, dir == 2 ? -walkStep : dir == 8 ? walkStep : 0, hero, true);
        // The camera follows after the move, so the hero's new position is centred in the same
        // tick.
        centerView(true, 0, 0);
    }

    /**
     * A direction key was released: once no direction is held, a walking hero stops and idles
     * facing the way it went.
     */
    public final void releaseDirection() {
        // A direction still held keeps the walk going; only a walking hero is stopped.
        if (hero == null || hero.actionType != 1 || heldDirection() != 0) return;
        // nextAction 0 picks the idle animation for the current facing, which is the last
        // direction walked.
        hero.nextAction = 0;
        applyStateAnimation(hero);
    }
    // ---- script runner, events, camera, dialog box, counters

    /** In-game mode: 401 free play, 403 dialog, 411 choice, 412/414 scripted moves, 413 map change, 415 bubble. */
    int mode;
    /** The script runner; created by GameThread. */
    ScriptRunner scriptRunner;
    /** The dialog box layout. */
    ActionQueue actionQueue;
    /** The player actor, built by MapLoader.loadSpriteRoles. */
    PlayerController hero;
    /** Placed sprites of the current map (loadMap). */
    Sprite[] entities;
    /** Script variables; the save stores them as shorts. Indices up to 49 are used. */
    int[] variables = new int[50];
    /** Event id (ChannelState.eventId) to its slot in channels. */
    int[] channelIndex;
    /** Per layer, cell row * mapCols + col holds the sprite index in entities, or -1. */
    short[][] occupancy;
    /** World on/off flags: [0] set at start, [4] stops the scripts, [14] shows the particles. */
    boolean[] flags = new boolean[16];
    /** The task list read from /Task; linkState -1 not offered, 0 started, 1 reached, 2 done. */
    TaskEntry[] tasks;
    /** Camera origin in world pixels. */
    int cameraX;
    int cameraY;
    /** Camera bounds in world pixels; the camera stays in [boundMin, boundMax - screen]. */
    int boundMinX;
    int boundMinY;
    int boundMaxX;
    int boundMaxY;

    // ---- script queue and waits
    /** Ring buffer of queued event ids; created lazily at queueSize entries and grown by it. */
    short[] queue;
    int queueHead;
    int queueCount;
    /**
     * Both the first capacity and the growth step: 8, then 16, 24 and so on.
     */
    int queueSize = 8;
    /** Quiet ticks in mode 401, capped at 4; above 3 the keys 12 and 13 act. */
    int idleCount;
    /** A pending script wait in ms, and the time it ends. */
    long waitDuration;
    long waitUntil;
    /** Key conditions: 1 once a key condition matched, 2 blocks every key condition. */
    int conditionState;
    /** State trigger awaited by a channel's stateTrigger; -1 none. */
    int expectedState = -1;
    /** Set by a map change so that the next completion does not run its end hook. */
    boolean skipNext;
    /** Entity the hero faces in the last passed proximity condition; -1 none. */
    int targetEntity = -1;
    /** Event queued for the next run from outside the script; -1 none. */
    short pendingSource = -1;
    /** Picture ids requested by opcode 13. */
    int[] pendingIds;
    /** Time scale hint set by the dialog opcodes. */
    int timeScale;
    /** Set when key 12 restarts the scene music. */
    int resumeFlag;
    /** Screen to go to once the frame ends (600 menu, 900 boards), with pendingAction -2. */
    int pendingAction;
    /** In-game menu open, and input suspended. */
    boolean locked;
    boolean suspended;

    // ---- scripted moves (modes 412/414), one slot per mover
    int unitCount;
    /**
     * Parallel arrays indexed by mover slot. All hold 8 entries, so at most 8 movers can be
     * scripted at once.
     */
    short[] targetKind = new short[8];
    int[] targetXs = new int[8];
    int[] targetYs = new int[8];
    int[] moveSpeeds = new int[8];
    boolean[] hasTarget = new boolean[8];
    boolean[] isWalking = new boolean[8];
    byte[] moveFlags = new byte[8];

    // ---- spawn waves
    boolean spawning;
    int spawnTimer;
    byte leaderIndex;
    /** Entities whose definition is a unit type. */
    int[] unitIndexes;
    short[] unitTypes = new short[0];
    short[] staticUnitTypes = new short[0];
    short[][] linkTable;
    int playerType;
    int playerSide = -1;
    int lastSlot = -1;
    int moveCount;

    // ---- bubble text (mode 415) and cinema bars
    boolean bubbleAnchored;
    int bubbleEntity;
    byte bubbleType;
    short bubbleX;
    short bubbleY;
    short bubbleW;
    short bubbleH;
    short bubbleTextY;
    int bubbleState;
    /** Zoom-in step of the bubble box (0..7; text shows from 7). */
    int zoomStep;
    StringBuffer message;
    boolean cinemaOn;
    short cinemaX;
    short cinemaY;
    short cinemaW;
    short cinemaH;
    int cinemaTimer;

    // ---- map change and items
    String dialogTarget = "";
    String dialogName = "";
    int nextMap = -1;
    Object pendingItem;
    int itemSlot;
    boolean itemFlag;
    boolean exitFlag;
    boolean wFlag;
    boolean xFlag;

    // ---- dialog box layout (ActionQueue)
    /** Dialog box height in text lines. */
    int boxLines = 3;
    int lineSpacing = 2;
    int padding = 4;
    int textMargin = 6;
    int dumpType = -100;

    // ---- counters
    int[] counters;

    /**
     * Centres the camera on the hero (onHero) or on (x, y), clamped to the bounds.
     */
    public final void centerView(boolean onHero, int x, int y) {
        // Without a hero, the given point is used even when onHero is set.
        if (onHero && hero != null) {
            x = hero.baseX;
            y = hero.baseY;
        }
        // The upper bound is applied first and the lower one last, so on a map narrower than the
        // screen the camera pins to boundMinX. Example: x 100 with a 240-wide screen gives 100 -
        // 120 = -20, clamped to 0.
        setViewX(Math.max(boundMinX, Math.min(boundMaxX - screenWidth, x - (screenWidth >> 1))));
        setViewY(Math.max(boundMinY, Math.min(boundMaxY - screenHeight, y - (screenHeight >> 1))));
    }

    public final void setViewX(int x) {
        cameraX = x;
    }

    public final void setViewY(int y) {
        cameraY = y;
    }

    /** Moves the camera by a delta; the caller clamps it. */
    public final void shiftView(int dx, int dy) {
        // No clamping here; the camera can leave the bounds until a caller clamps it.
        cameraX += dx;
        cameraY += dy;
    }

    /** After a camera move or a sprite change: the visible cell range follows the camera at once. */
    public final void refreshLayout() {
        // Does not move the camera; only the visible cell range is recomputed.
        updateCamera();
    }

    /**
     * Recomputes the draw data of map sprite idx after its position or picture changed: it is
     * drawn at its pixel position (posX, posY), and width and height hold the width and
     * height renderMap culls with (the picture's, or the animation's for kinds 1 and 2).
     */
    public final void refreshEntity(int idx) {
        Sprite s = entities[idx];
        StateSnapshot a = s.animation;
        // The draw position equals the map position, with no anchor offset.
        s.drawX = s.posX;
        s.drawY = s.posY;
        int id = a.picId;
        // Kind 0 with no picture (picId below 0) keeps its previous width and height.
        if (a.picKind == 0 && id >= 0) {
            s.width = picCache.clipWidth[id];
            s.height = picCache.clipHeight[id];
        } else if (a.picKind == 2) {
            // An unloaded recolour resolves to -1 and leaves the size unchanged.
            id = resolveTable(id);
        }
        if (a.picKind != 0 && id >= 0) {
            // Kinds 1 and 2 take the animation's table size rather than a frame's size, so culling
            // uses one box for every frame.
            s.width = animations.widths[id];
            s.height = animations.heights[id];
        }
    }

    /**
     * Draws a map sprite's picture at x, y: kind 0 is a whole picture (top-left at x, y), kind 1
     * the current frame of an animation, kind 2 of a recoloured animation.
     */
    public final void drawSprite(Graphics g, StateSnapshot a, int x, int y) {
        // Kind 0 always draws picture variant 0. A picture that is not loaded draws nothing.
        if (a.picKind == 0 && a.picId >= 0 && picCache.images[a.picId] != null && picCache.images[a.picId][0] != null) {
            g.drawImage(picCache.images[a.picId][0], x, y, Graphics.TOP | Graphics.LEFT);
        } else if (a.picKind == 1) {
            drawAnimFrame(g, a.picId, a.frameIndex, x, y);
        } else if (a.picKind == 2) {
            drawAnimFrameAlt(g, a.picId, a.frameIndex, x, y);
        }
    }

    /** Per-tick world update in free play: the hero walks and attacks by the keys, then every unit steps. */
    public final void refreshWorld() {
        // The hero moves and attacks first, so the units react to its position in this tick.
        walkHero();
        heroAct();
        if (units != null) {
            for (int i = 0; i < units.length; i++) {
                if (units[i] != null) {
                    units[i].update();
                }
            }
        }
    }

    /** Seeds the particle layer inside the camera view. */
    public final void initParticles() {
        // 20 particles per seeding; each call replaces the previous set.
        particles = new short[20][3];
        for (int i = 0; i < particles.length; i++) {
            // randomRange includes both ends, so a particle may land exactly on the right or
            // bottom edge of the view.
            particles[i][0] = (short) randomRange(cameraX, cameraX + screenWidth);
            particles[i][1] = (short) randomRange(cameraY, cameraY + screenHeight);
            // Shape kind is 0, 1 or 2.
            particles[i][2] = (short) randomInt(3);
        }
    }

    /** Key 13 while the in-game menu is open closes it. */
    public final void closeMenu() {
        locked = false;
    }

    public final void setHudVisible(boolean visible) {
        // Empty: the HUD is not hidden or shown here (callers pass false before the scene music restarts).
    }

    public final void showPanel() {
        // Empty: no item panel opens for pendingItem.
    }

    /** Variable 48's number in the large digits (style 1) over the hero, for 10 ticks. */
    public final void showStatNumber(int value) {
        // hero must be set; the number starts at the hero's base point.
        spawnEffect(value, 0, hero.baseX, hero.baseY, 1, 10);
    }

    /**
     * An effect at world (x, y) for frames ticks: kind 0 is the number id floating up as a label
     * (MenuItem, layer is its style); kinds 1 and 2 play animation id (2 recoloured) there and
     * have no use for layer.
     */
    public final void spawnEffect(int id, int kind, int x, int y, int layer, int frames) {
        if (kind == 0) {
            MenuItem label = new MenuItem();
            label.label = String.valueOf(id);
            label.worldX = x;
            label.worldY = y;
            label.style = (byte) layer;
            label.ticksLeft = frames;
            floatingTexts.addElement(label);
        } else {
            // Frame (index 5) and ticks on the frame (index 6) start at 0; tickEffects advances
            // them.
            effectAnims.addElement(new int[] {id, kind, x, y, frames, 0, 0});
        }
    }

    /**
     * Recomputes the hero's level-derived values from /Profession entry 0 (stats in /Att order:
     * 0 hp, 1 mp, 2 attack, 3 defense, 4 dodge, 5 crit, each base + growth * (level - 1)) and the
     * experience the next level needs from /Var (level * growth + 10, as GameThread computes it).
     * Current hp and mp are only held under their new maxima.
     */
    public final void refreshStats() {
        // Without the profession table nothing changes, so the hero's values stay as loaded.
        if (hero == null || professions == null || professions[0] == null) {
            return;
        }
        hero.upgradeTimes = level;
        hero.hp[0] = statAt(0, level);
        // Current values are only lowered. With a new maximum of 40, a hero at 50 drops to 40 and
        // one at 30 keeps 30.
        hero.hp[1] = Math.min(hero.hp[1], hero.hp[0]);
        hero.mp[0] = statAt(1, level);
        hero.mp[1] = Math.min(hero.mp[1], hero.mp[0]);
        attack = statAt(2, level);
        defense = statAt(3, level);
        dodge = statAt(4, level);
        crit = statAt(5, level);
        // Uses the /Var growth, not the profession's: level 3 with growth 5 needs 3 * 5 + 10 = 25
        // experience.
        hero.experience[0] = level * growth + 10;
    }

    /** Stat k of profession 0 at level lvl; 0 when /Att has fewer stats. */
    private int statAt(int k, int lvl) {
        Profession p = professions[0];
        // Example: base 100 and growth 20 at level 3 give 100 + 20 * 2 = 140; level 1 gives the
        // base. growth must have at least as many entries as base.
        return k < p.base.length ? p.base[k] + p.growth[k] * (lvl - 1) : 0;
    }

    /** Fires a state trigger: channels whose stateTrigger equals id pass once. */
    public final void triggerEvent(int id) {
        // Only records the id, for the channels to compare their stateTrigger with.
        expectedState = id;
    }

    public final void checkTriggers() {
        // Empty: the map triggers around the player are not tested here, so neither pendingTrigger
        // is set nor a cut-scene started.
    }

    /** While the game-over prompt holds the script and unit updates, the units keep animating. */
    public final void animateUnits() {
        for (int i = 0; units != null && i < units.length; i++) {
            if (units[i] != null) {
                // Only the animations play; no AI or movement runs while the prompt is up.
                units[i].playAnimation();
            }
        }
    }

    /**
     * End of a play update: the frame tick, the blink counter (0..3, as the title menu's), the
     * effects and the shake advance.
     */
    public final void refreshFrame() {
        tick++;
        // Wraps 3 back to 0, giving the four-step cycle that selectionColor reads.
        blinkFrame = (byte) (blinkFrame >= 3 ? 0 : blinkFrame + 1);
        // Effects advance once per play update, so their tick counts are in updates, not painted
        // frames.
        tickEffects();
        // shakeFrames (the intro scene, the special move's bounces) holds the play screen's shake
        // (flags[3]) until it runs out.
        if (shakeFrames > 0) {
            // The decrement comes first: shakeFrames 3 keeps flags[3] on for two updates and
            // clears it on the third. While shakeFrames is 0, flags[3] is left alone.
            flags[3] = --shakeFrames > 0;
        }
        countSavePoints();
        // The in-game menu asked for this frame (key 13 or opcode 14) opens at its loading page.
        if (nextScreen == 600) {
            // nextScreen is cleared so the request opens the menu only once; menuState -2 starts
            // the menu at its loading page.
            nextScreen = 0;
            menuState = -2;
            phase = 600;
        }
    }

    /**
     * savePointCount = visible save-point sprites on the hero's cell in free play; off a save point
     * the save prompt can be started again.
     */
    private void countSavePoints() {
        savePointCount = 0;
        // Counted only in free play; during dialogs and scenes the count stays 0.
        for (int k = 0; mode == 401 && entities != null && k < entities.length; k++)
            if (entities[k].visible && entities[k].animation.typeId == savePointType && isOnHeroCell(k))
                savePointCount++;
        // effectTriggered is released only when the hero is off every save point, no save menu is
        // open and no menu delay is pending. Standing on the point therefore does not restart the
        // effect.
        if (savePointCount == 0 && !inMenu && saveMenuDelay <= 0)
            effectTriggered = false;
    }

    /** Value of counter id; an unset counter is 0. */
    public final int getCounter(int id) {
        // Missing or out-of-range ids read as 0 instead of failing.
        if (counters == null || id < 0 || id >= counters.length) {
            return 0;
        }
        return counters[id];
    }

    /**
     * Stats share the counter store.
     */
    public final int statValue(int id) {
        return getCounter(id);
    }

    public final void setCounter(int id, int value) {
        if (counters == null || id >= counters.length) {
            // Grows to exactly id + 1 entries; old values are kept and new entries start at 0.
            // Setting id 9 on a 4-entry array gives 10 entries.
            int[] grown = new int[id + 1];
            if (counters != null) {
                System.arraycopy(counters, 0, grown, 0, counters.length);
            }
            counters = grown;
        }
        counters[id] = value;
    }

    /** Chance roll: true with probability num / den (den 1000 or 1000000 for per-mille rules). */
    public final boolean rollChance(int num, int den) {
        // A zero or negative denominator never succeeds, so there is no division by zero.
        if (den <= 0) {
            return false;
        }
        // num at or above den always succeeds; num 0 or below never does.
        return randomInt(den) < num;
    }

    /** Indices of the tasks started and not yet done; null when there are none. */
    public final int[] getTaskIds() {
        if (tasks == null) {
            return null;
        }
        // Counts first so the array is sized exactly. Linked states 0 and 1 count as open.
        int n = 0;
        for (int i = 0; i < tasks.length; i++) {
            if (tasks[i] != null && (tasks[i].linkState == 0 || tasks[i].linkState == 1)) {
                n++;
            }
        }
        // With no open task the result is null, not an empty array, so callers must test for it.
        if (n == 0) {
            return null;
        }
        int[] ids = new int[n];
        n = 0;
        for (int i = 0; i < tasks.length; i++) {
            if (tasks[i] != null && (tasks[i].linkState == 0 || tasks[i].linkState == 1)) {
                ids[n++] = i;
            }
        }
        return ids;
    }

    public static void fillBytes(byte[] a, byte v) {
        for (int i = 0; i < a.length; i++) {
            a[i] = v;
        }
    }

    public static void fillShorts(short[] a, short v) {
        for (int i = 0; i < a.length; i++) {
            a[i] = v;
        }
    }
    // ---- picture cache, loaded tables, current map, save/load (filled by MapLoader)

    /** The /Pic index and the decoded pictures, one entry per picture id. */
    SpriteSheet picCache = new SpriteSheet();
    /** The /ani table; frames[i] lists the /af frame ids of animation i. */
    AnimationTable animations = new AnimationTable();
    /** The /af frames; only frames marked in frameUsed are decoded. */
    TileData[] tiles;
    /** The duration byte of every /af frame. */
    byte[] frameDurations;
    boolean[] frameUsed;
    /** The /clips rectangles; picId is the /Pic id. */
    ClipInfo[] clips;
    /** The /changeColorAni recolour animations. */
    Buffers colorAniData = new Buffers();
    boolean[] colorAniUsed;
    /** The /MenuUI config; it also holds the loading tip text. */
    MenuConfig menuConfig;
    /** The /Profession table, read once. */
    Profession[] professions;
    /** The /mixAni entries; only used ones are decoded. */
    Column[] mixAnis;
    boolean[] mixAniUsed;
    /** The /Sprite definitions, read once. */
    StateSnapshot[] spriteDefs;
    LevelHeader[] spriteScenes;
    MenuLayout[] spriteOthers;
    /** One entry per category-4 sprite of the current map; entityIndex holds the sprite index. */
    PlayerStats[] stats;
    /** The /SpriteEnemy templates; map units are built from them. */
    UnitAgent[] spriteEnemies;
    /** The /VisMongen orders; loadMap builds a unit for each order of the current map. */
    MoveOrder[] moveOrders;
    /** The /AI behaviours. */
    FrameData[] aiBehaviours;
    /** The event records: the global ones first, then those of the current map. */
    ChannelState[] channels;
    /** Number of global events at the head of channels. */
    int channelCount;
    /** Per event id: 0 never started, 1 started, 2 completed. */
    byte[] eventFlags = new byte[0];
    /** Pending sprite changes (MapTrigger) of every map; they are applied on loading and saved. */
    Vector triggers = new Vector();

    /** Map tiles are 16 pixels square. */
    int tileWidth = 16;
    int tileHeight = 16;
    int currentMap;
    /** The map resource name, "" + currentMap. */
    String mapKey = "";
    String mapTitle = "";
    /** The map note; the save slot shows it as the location. */
    String mapNote = "";
    String stageName = "";
    String stageNameCopy = "";
    int layerCount;
    int mapRows;
    int mapCols;
    /** Map size in pixels, tile size times tile count. */
    int mapWidth;
    int mapHeight;
    int scrollX;
    int scrollY;
    int maxScrollX;
    int maxScrollY;
    boolean useBits;
    int mapFlagMask0;
    int mapFlagMask1;
    /** Events queued for the map; a map with useBits drops them. */
    Vector pendingEvents = new Vector();
    Vector mapEntities = new Vector();
    /** Walk grid, row * mapCols + col: -1 and 0 free, 1 and 2 blocked. */
    byte[] collisionFlags;
    /** The enemy units of the current map. */
    UnitAgent[] units;
    /** Sprite ids of the sprites whose definition is one of specialSpriteIds. */
    short[][] spriteGroups;
    /** Indices of the sprites whose type id is in lockedIds. */
    short[] lockedSprites;
    boolean[] visitedSprites = new boolean[0];
    /** Dropped on every map load and rebuilt from the new map. */
    Image sceneBuffer;
    /** The sky image of maps listed in tileLayers; mapLayer is one more than the listing row. */
    Image mapImage;
    int mapLayer;
    boolean hasSunShine;
    Image sunShine1;
    Image sunShine2;
    Image sunShine3;
    Image cloudImage;
    int weather;
    /** Per-row map flags; entries 1 and up are saved, and readBits packs them into masks. */
    byte[][] mapFlags = {new byte[16], new byte[4]};
    /** Number of scene flags; the save holds this many. */
    int flagCount = 16;

    // Asset ids every map marks as needed; -1 means none.
    short frameRes = -1;
    short frameResB = -1;
    short bgRes = -1;
    short tileRes = -1;
    short skyRes = -1;
    short roleSpritePic = -1;
    short bgSprite = -1;
    short extraResA = -1;
    short extraResB = -1;
    boolean hasExtras;
    short pendingScene = -1;
    short blockSpriteId = -1;
    short[] spriteRefs = new short[0];
    short[] extraSprites = new short[0];
    short[] tileSprites = {-1, -1};
    /** Picture per unit type (UnitAgent.unitType); -1 marks none (nothing fills the table). */
    short[] unitSprites = new short[16];
    {
        // Instance initializer: runs with the field initializers, so every unit type starts with
        // no picture.
        fillShorts(unitSprites, (short) -1);
    }
    short[] specialSpriteIds = {-1, -1, -1};
    short[] lockedIds = new short[0];
    short[][] mixIds = new short[0][];
    /** Maps with a sky image, one row per image (/map1.png, /map2.png). */
    short[][] tileLayers = new short[0][];
    short[] sunIds = new short[0];
    short[] cloudIds = new short[0];

    /** Save slot data read by loadSaveSlot; slot 0 is the one restored. */
    int saveSlotCount = 0;
    /**
     * Sized saveSlotCount + 1 for slots 0..saveSlotCount; with the count at 0 there is exactly one
     * slot.
     */
    byte[][] saveBuffers = new byte[saveSlotCount + 1][];
    int[] saveSizes = new int[saveSlotCount + 1];
    /** Set to restore save slot 0 on the next map load. */
    boolean pendingLoad;
    /** While set, restoreGame does nothing. */
    boolean busy;

    /** The record store holding the saves; slot k is record k + 1. */
    static final String SAVE_STORE = "save";

    /**
     * Loads the world for a game that is not new: the save or the current map, then the
     * pictures it needs, in the order SaveSlotMenu uses.
     */
    public final void initWorld() {
        // A fresh loader for each world load; it reads and writes this state.
        MapLoader loader = new MapLoader(this);
        // While busy is set (after leaving the in-game menu), this keeps the current map and only
        // the picture steps below run.
        loader.restoreGame();
        loader.loadMixAnimations();
        loader.loadAnimationFrames();
        loader.prepareColorAni();
        loader.markNeededPics();
        loader.loadPicFrames();
    }

    /**
     * Map change (mode 413): loads map nextMap, where the script has placed the hero already;
     * the new map's units stand idle, as a load leaves them. Returns 1 once the new map is in
     * place, and 0 while loading is blocked.
     */
    public final int changeMap() {
        // While a restore holds busy, loading is blocked and currentMap stays unchanged.
        if (busy)
            return 0;
        // nextMap is copied before initWorld, which loads currentMap.
        currentMap = nextMap;
        initWorld();
        // The rebuilt units idle in their facing, as GameLogicDetail.load sets them up.
        for (int i = 0; units != null && i < units.length; i++) {
            // Sets the idle animation for the unit's facing. Every entry of units must be set
            // here.
            setAnimation(units[i].idleAnims[directionIndex(units[i].dir)], units[i]);
        }
        return 1;
    }

    /**
     * Runs after a save or a map has been loaded.
     */
    public final void afterRestore() {
        // The hero is not registered on the grid of the new map; the camera just follows it.
        boundMinX = 0;
        boundMinY = 0;
        // The whole map is the camera range, so the camera stays within 0..mapWidth - screenWidth.
        boundMaxX = mapWidth;
        boundMaxY = mapHeight;
        // Centring comes after the bounds are set; with the old bounds the camera would be clamped
        // to the previous map.
        centerView(true, 0, 0);
        // A continued or loaded game has no intro scene: it is in play at once.
        if (!newGame) {
            // A new game keeps the intro state set by prepareNewGame, and startScene shows its
            // scene.
            finishScene();
        }
    }

    /**
     * Drops the world of the last game before the start screen: the map, its units, the recorded
     * sprite changes and the event states.
     */
    public final void clearWorld() {
        // Dropped before the title; the next load builds them anew.
        entities = null;
        occupancy = null;
        collisionFlags = null;
        stats = null;
        units = null;
        // The recorded sprite changes belong to the finished game and would otherwise be saved
        // into the next one.
        triggers.removeAllElements();
        mapEntities.removeAllElements();
        pendingEvents.removeAllElements();
        // An empty array, not null, so code that reads eventFlags.length (the save) keeps working.
        eventFlags = new byte[0];
    }

    /**
     * Re-initialises the restored hero at the tile of its saved position, facing dir (2, 4, 6 or 8).
     */
    public final void initPlayer(PlayerController player, byte dir) {
        player.init(player.tileRow, player.tileCol, 30);
        // Set after init, so the saved facing is the one that remains.
        player.dir = dir;
    }

    /**
     * Per-map setup after the units are rebuilt and before the map triggers are applied. The
     * map's closing string (stageName) names its music, which GameThread starts when the load or
     * the map change ends.
     */
    public final void enterMap(int mapId) {
        // No per-map weather or npc indices are set for map mapId.
        titleMusic = stageName;
    }

    /**
     * Per placed sprite while a map loads, after the triggers are applied.
     */
    public final void updateSprite(int index) {
        refreshEntity(index);
    }

    /**
     * Packs the map flags mapFlags[src][1..count] into a mask, bit k - 1 for entry k.
     */
    public final int readBits(int src, int count) {
        int bits = 0;
        // Entry 0 is skipped and entry k sets bit k - 1. Example: count 3 with entries 1..3 = 1,
        // 0, 1 gives 0b101 = 5.
        for (int k = 1; k <= count; k++)
            if (mapFlags[src][k] != 0)
                bits |= 1 << (k - 1);
        return bits;
    }

    /**
     * Stored recolour ids are -(id + 1): -1 is recolour animation 0. Gives its base animation.
     */
    public final int resolveSprite(short storedId) {
        // Example: stored -1 is recolour 0, and stored -5 is recolour 4.
        return resolveTable(-storedId - 1);
    }

    /**
     * Keeps the map's picture marks in savedPicFlags and savedColorAniUsed, so leaving the menu
     * can restore them, then marks the menu animations as needed on a loader about to load pictures.
     */
    public final void attachLoader(MapLoader loader) {
        // Copies, not references: the loader can change picCache.needed for the menu without
        // touching the kept marks.
        savedPicFlags = new boolean[picCache.needed.length][];
        for (int k = 0; k < picCache.needed.length; k++) {
            savedPicFlags[k] = new boolean[picCache.needed[k].length];
            System.arraycopy(picCache.needed[k], 0, savedPicFlags[k], 0, savedPicFlags[k].length);
        }
        if (colorAniUsed != null) {
            savedColorAniUsed = new boolean[colorAniUsed.length];
            System.arraycopy(colorAniUsed, 0, savedColorAniUsed, 0, savedColorAniUsed.length);
        }
        // With no menu config only the copies are made. A picture id of 0 counts as none.
        if (menuConfig == null || menuConfig.pictureIds == null)
            return;
        for (int k = 0; k < menuConfig.pictureIds.length; k++)
            if (menuConfig.pictureIds[k] != 0)
                loader.requireAnimation(menuConfig.pictureIds[k]);
    }

    /**
     * Reads the save slots into saveBuffers; an empty or missing slot has size 0.
     */
    public final void loadSaveSlot() {
        RecordStore store = null;
        for (int k = 0; k <= saveSlotCount; k++) {
            // Cleared first, so a failed read leaves every slot reported empty.
            saveBuffers[k] = null;
            saveSizes[k] = 0;
        }
        try {
            // true creates the store when it is missing, so a first run reads nothing instead of
            // failing.
            store = RecordStore.openRecordStore(SAVE_STORE, true);
            // Record ids below getNextRecordID are the ones ever added; slot k is record k + 1.
            for (int k = 0; k <= saveSlotCount && k + 1 < store.getNextRecordID(); k++) {
                saveBuffers[k] = store.getRecord(k + 1);
                // An empty record reads as null, so its size stays 0.
                if (saveBuffers[k] != null)
                    saveSizes[k] = saveBuffers[k].length;
            }
        } catch (Exception e) {
            // A read error is only logged; slots read before it are kept.
            System.out.println("error at loadSaveSlot " + e.toString());
        } finally {
            // Closed in every case, so the store is never left open.
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Writes the game into save slot slot, in exactly the order MapLoader.restoreGame reads it.
     * Returns false when writing fails.
     */
    public final boolean saveToSlot(int slot) {
        RecordStore store = null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Level and save time, shown by the slot screen; restoreGame steps past the time.
            out.writeInt(level);
            out.writeLong(System.currentTimeMillis());
            // The note is written as an int length followed by one char per character; restoreGame
            // must read it the same way.
            out.writeInt(mapNote.length());
            for (int k = 0; k < mapNote.length(); k++)
                out.writeChar(mapNote.charAt(k));
            out.writeShort(hero.baseX);
            out.writeShort(hero.baseY);
            out.writeByte(hero.dir);
            // hp is written as an int and the other gauges as shorts, so gauge values outside the
            // short range are cut. Keep each width in step with restoreGame.
            out.writeInt(hero.hp[1]);
            out.writeShort(hero.mp[1]);
            out.writeShort(hero.energyGauge[1]);
            out.writeShort(hero.experience[1]);
            // variables[49] is written again below with the other variables; the reader expects
            // both copies.
            out.writeByte(variables[49]);
            out.writeShort(currentMap);
            // The count comes first so the reader knows how many 11-field trigger records follow.
            out.writeShort(triggers.size());
            for (int k = 0; k < triggers.size(); k++) {
                MapTrigger trigger = (MapTrigger) triggers.elementAt(k);
                out.writeShort(trigger.mapId);
                out.writeShort(trigger.target);
                out.writeByte(trigger.picKind);
                out.writeShort(trigger.picId);
                out.writeShort(trigger.defId);
                out.writeBoolean(trigger.isMove);
                out.writeShort(trigger.destMap);
                out.writeShort(trigger.posX);
                out.writeShort(trigger.posY);
                out.writeShort(trigger.hintAnim);
                out.writeBoolean(trigger.visible);
            }
            // One byte per task, with no count: the task list must have the same length when the
            // save is read.
            for (int k = 0; k < tasks.length; k++)
                out.writeByte(tasks[k].linkState);
            // No count here either: all 50 variables are written as shorts, so the array length is
            // part of the format.
            for (int k = 0; k < variables.length; k++)
                out.writeShort(variables[k]);
            // The event flags carry their length, because their number depends on the events
            // loaded.
            out.writeInt(eventFlags.length);
            for (int k = 0; k < eventFlags.length; k++)
                out.writeByte(eventFlags[k]);
            out.writeShort(cameraX);
            out.writeShort(cameraY);
            // Writes flagCount flags, not flags.length, so flagCount must not exceed the 16
            // entries of flags.
            for (int k = 0; k < flagCount; k++)
                out.writeBoolean(flags[k]);
            out.writeByte(weather);
            // Entry 0 of each row is skipped, as readBits skips it. With rows of 16 and 4 entries
            // this writes 15 + 3 = 18 bytes.
            for (int r = 0; r < mapFlags.length; r++)
                for (int k = 1; k < mapFlags[r].length; k++)
                    out.writeByte(mapFlags[r][k]);
            // Closing flushes the stream before the bytes are taken.
            out.close();

            byte[] data = bytes.toByteArray();
            store = RecordStore.openRecordStore(SAVE_STORE, true);
            // Record ids start at 1 and are never reused, so missing slots are added empty first.
            while (store.getNextRecordID() <= slot + 1)
                store.addRecord(null, 0, 0);
            store.setRecord(slot + 1, data, 0, data.length);
            return true;
        } catch (Exception e) {
            System.out.println("error at saveToSlot " + e.toString());
            // Any exception, from building the data or from the store, is logged and reported as
            // false.
            return false;
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception ex) {
                }
            }
        }
    }
    // ---- phases, boot (/Var), start-up screens, title menu, text panels, transition state

    /**
     * Top-level phase: 0 boot, 100 title menu, 200 loading a game, 300 play, 600 in-game menu,
     * 700 start-up, 900 scripted screen, 1000 loading back to the title, 1100 title reveal.
     */
    int phase = 0;
    /**
     * Phase at the start of the current frame.
     */
    int prevPhase = 0;
    /**
     * Start-up stage in phase 700: 1 sound prompt, 2 splash, 3 alternate sound prompt.
     */
    int stage = 0;
    StartScreen startScreen = null;
    MainMenuScreen mainMenu = null;
    GameLogicDetail logic = null;
    ScreenTransition transition = null;

    /**
     * Music replayed every frame; nextMusic is the title/menu music from /Var; titleMusic is the
     * music started when a load or a map change ends.
     */
    String currentMusic = "";
    String nextMusic = "";
    String titleMusic = "";
    /**
     * Start-up music choice: 0 on, 1 off.
     */
    int musicMode = 0;
    /**
     * Frames held after the 1100 reveal has fully opened.
     */
    int waitCount = 0;
    /**
     * Demo build: the start-up goes straight into loading a new game.
     */
    boolean demo = false;
    int pendingSlot = 0;
    int savedSlot = 0;
    /**
     * Result of GameLogicDetail.load(); -1 while no load has started.
     */
    int loadResult = -1;
    /**
     * Loading progress 0..100; 100 ends a loading phase.
     */
    int loadProgress = 0;
    /**
     * A synchronous load is running (paint shows a plain screen).
     */
    boolean loading = false;
    /**
     * Set when boot has finished, cleared on entering the title menu.
     */
    boolean bootFinished = false;
    /**
     * Target frame interval used by the adaptive sleep; 0 turns it off.
     */
    int tickInterval = 0;
    /**
     * A new game was chosen on the title menu (continue leaves it false).
     */
    boolean newGame = false;

    // ---- values read from /Var by GameThread.boot
    int platformOffset = 0;
    int baseA = 0;
    int curA = 0;
    int nextLevelExp = 0;
    int level = 0;
    int attack = 0;
    int growth = 0;
    int startCoins = 0;
    int coins = 0;
    int startX = 0;
    int startY = 0;
    boolean bonusEnabled = false;
    int[] varValues = null;
    int[] statA = new int[34];
    short statB = 0;
    short[] shortsA = new short[2];
    short[] shortsB = new short[11];
    short value47, value48, value49, value50, value51, value52;
    short[] shortsC = new short[7];
    short[] shortsD = new short[13];
    short value73, value74, value75, value76, value79, value80, value89, value90, value91;
    short[] shortsE = null;
    short[][] shortTable = new short[3][];
    int firstValue = 0;
    int secondValue = 0;
    int extraValue = 0;
    int startRow = 0;
    int startCol = 0;
    /**
     * Attribute names read from /Att.
     */
    String[] attNames = null;

    // ---- title menu
    /**
     * Title-menu sub-screen: 0 menu, 10 slide-out, 100 load, 200 sound, 300 help, 400 about,
     * 500/600/620/630/900 link boards, 800 exit prompt, 1000 exit page.
     */
    int screenId = 0;
    int menuIndex = 0;
    /** Row of the in-game menu's settings page (0 sound, 1 help, 2 back to the title). */
    int subIndex = 0;
    /**
     * 0 list, 1 confirm, 2 message.
     */
    int subState = 0;
    int saveIndex = 0;
    byte blinkFrame = 0;
    /**
     * A save exists, so Continue can be chosen.
     */
    boolean continueEnabled = false;
    /**
     * Phase requested by the menu or a script (200, 600, 900); 0 when none.
     */
    int nextScreen = 0;
    /**
     * Slide-in of the title menu: bar y rises to screenHeight - 50, then the arrows move in to
     * panelTop = (screenWidth - 90) >> 1; slideOffset is 9 once it has finished and is the
     * offset of the screen-10 slide-out.
     */
    int menuY = 320;
    int panelTop = 0;
    int panelVelocity = 0;
    int panelAccel = 0;
    int slideOffset = 0;
    int slideStep = 0;
    int pauseState = 0;
    /**
     * Rows shown per page of the text list.
     */
    int pageRows = 0;
    /**
     * Text ids of the help and about panels (index into panelTexts).
     */
    int helpTextId = 1;
    int aboutTextId = 0;
    /**
     * Dialog opened by 开始游戏 on map 54: y, target y and offsets; currentDialog is dropped
     * before the exit page.
     */
    int dialogY = 0;
    int dialogTargetY = 0;
    int dialogOffsetX = 0;
    int dialogOffsetY = 0;
    String currentDialog = null;
    String[] urls = new String[2];
    int urlIndex = 0;
    boolean useQqUrl = false;

    /**
     * Texts of the about (0, after the game title from /MenuUI) and help (1) panels; '\n' starts
     * a new line.
     */
    static final String[] panelTexts = {
        "\u52a8\u4f5c\u89d2\u8272\u626e\u6f14\u6e38\u620f",
        "\u65b9\u5411\u952e\uff1a\u79fb\u52a8\n\u786e\u8ba4\u952e\uff1a\u653b\u51fb/\u5bf9\u8bdd\n\u5de6\u8f6f\u952e\uff1a\u786e\u5b9a\n\u53f3\u8f6f\u952e\uff1a\u83dc\u5355/\u8fd4\u56de"
    };

    // ---- wrapped text (showText) and the text list built from it
    String[] textLines = new String[0];
    int lineCount = 0;
    Image[] itemImages = new Image[0];
    int itemCount = 0;
    int scrollOffset = 0;
    Image currentItemImage = null;
    /**
     * Save slot labels ("空存档" when empty); one slot.
     */
    String[] saveNames = {"\u7a7a\u5b58\u6863"};

    // ---- ScreenTransition state
    int fadeStep = 0;
    Image snapshot = null;
    int snapshotStep = 0;
    int snapshotTick = 0;
    int waveTick = 0;
    /**
     * Row offsets of the wave effects (index 0..9).
     */
    int[] waveTable = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
    /**
     * Particles of flag 14: x, y (world) and shape kind 0..2.
     */
    short[][] particles = null;

    /**
     * Default values of the session state; runs before /Var is read and again at the start-up.
     */
    public final void reset() {
        loadResult = -1;
        loadProgress = 0;
        nextScreen = 0;
        waitCount = 0;
        topOffset = 0;
        bottomOffset = 0;
        splashTick = 0;
        screenId = 0;
        menuIndex = 0;
        rowIndex = 0;
        subState = 0;
        saveIndex = 0;
        pauseState = 0;
        paused = false;
        newGame = false;
        // Uses screenHeight, so the slide starts below the current screen.
        resetMenuSlide();
        fadeStep = 0;
        snapshotStep = 0;
        snapshotTick = 0;
        particles = null;
        scrollOffset = 0;
        itemCount = 0;
        lineCount = 0;
    }

    /**
     * The title menu slides in again the next time it is shown.
     */
    private void resetMenuSlide() {
        // The bar starts at the bottom edge and rises from there.
        menuY = screenHeight;
        panelTop = 0;
        panelVelocity = 0;
        panelAccel = 0;
        slideOffset = 0;
        slideStep = 0;
    }

    /**
     * Applies the values just read from /Var.
     */
    public final void applyVarValues() {
        // startLevel keeps the /Var level, because level changes during play and each new game
        // starts from this value.
        startLevel = level;
        initPlayer();
    }

    /**
     * Player start values from /Var: nextLevelExp from level and growth, starting coins and curA.
     */
    public final void initPlayer() {
        curA = baseA;
        // Example: level 1 with growth 5 needs 1 * 5 + 10 = 15.
        nextLevelExp = level * growth + 10;
        coins = startCoins;
    }

    /**
     * After the picture header: reads the save slot and loads the sound-prompt images.
     */
    public final void initSession() {
        refreshSaveSlots();
        // 0 means sound on.
        musicMode = 0;
        logoImage = loadImage("/logo.png");
        barImage = loadImage("/bar.png");
        dotOnImage = loadImage("/dotOn.png");
        dotOffImage = loadImage("/dotOff.png");
        promptImage = loadImage("/prompt.png");
        leftSoftImage = loadImage("/softLeft.png");
        rightSoftImage = loadImage("/softRight.png");
    }

    /**
     * Image from the JAR, or null when it cannot be read.
     */
    static Image loadImage(String name) {
        try {
            // Any failure is logged and gives null; drawImage, drawRegion and the strip drawFrame
            // then draw nothing.
            return Image.createImage(name);
        } catch (Exception e) {
            System.out.println(name + " " + e.toString());
            return null;
        }
    }

    /**
     * Start-up stage; the splash counter starts again.
     */
    public final void setStage(int n) {
        stage = n;
        // Each stage restarts its splash timing from 0.
        splashTick = 0;
    }

    /**
     * After the sound choice: loads the splash page (stage 2).
     */
    public final void loadSplash() {
        splashTick = 0;
        splashImage = loadImage("/splash.png");
        splashFrame1 = loadImage("/splash1.png");
        splashFrame2 = loadImage("/splash2.png");
        splashFrame3 = loadImage("/splash3.png");
        splashFinalImage = loadImage("/splashEnd.png");
    }

    /**
     * End of the splash: frees its images and loads the two reveal images of phase 1100.
     */
    public final void closeScene() {
        splashImage = null;
        splashFrame1 = null;
        splashFrame2 = null;
        splashFrame3 = null;
        splashFinalImage = null;
        topImage = loadImage("/revealTop.png");
        bottomImage = loadImage("/revealBottom.png");
        topOffset = 0;
        bottomOffset = 0;
    }

    /**
     * Drops the start-up and reveal images and loads the title-menu images.
     */
    public final void clearSprites() {
        logoImage = null;
        barImage = null;
        dotOnImage = null;
        dotOffImage = null;
        // promptImage and leftSoftImage are kept, because loadMenuImages only loads images that
        // are null.
        rightSoftImage = null;
        splashImage = null;
        splashFrame1 = null;
        splashFrame2 = null;
        splashFrame3 = null;
        splashFinalImage = null;
        topImage = null;
        bottomImage = null;
        loadMenuImages();
        // Asks for the dropped start-up images to be reclaimed before the menu runs.
        System.gc();
    }

    /**
     * Title-menu images (menu background, exit prompt and its soft keys).
     */
    private void loadMenuImages() {
        // Each image is loaded only when missing, so returning to the title reuses the ones
        // already held.
        if (menuBackground == null) {
            menuBackground = loadImage("/menuBg.png");
        }
        if (confirmImage == null) {
            confirmImage = loadImage("/exitConfirm.png");
        }
        if (promptImage == null) {
            promptImage = loadImage("/prompt.png");
        }
        if (leftSoftImage == null) {
            leftSoftImage = loadImage("/softLeft.png");
        }
        if (backSoftImage == null) {
            backSoftImage = loadImage("/softBack.png");
        }
        resetMenuSlide();
    }

    /**
     * Demo build: the start-up goes on to a new game instead of the title menu.
     */
    public final void prepareDemoGame() {
        prepareNewGame();
    }

    /**
     * Called after /Att (the attribute names) is read.
     */
    public final void rebuildText() {
        // Empty: no text embeds attNames.
    }

    /**
     * Phase 900 (entered by script opcodes 22/23 through nextScreen).
     */
    public final void tickScene() {
        // Empty: phase 900 has no logic and no paint case.
    }

    /**
     * Pause state 6 on the title menu: leave the pause and go on.
     */
    public final void resumeGame() {
        paused = false;
        pauseState = 0;
    }

    /**
     * 开始游戏: the next load starts a new game with the /Var start values.
     */
    public final void prepareNewGame() {
        newGame = true;
        // Its intro scene has not run yet (startScene, finishScene): no HUD, hero tick or unit AI.
        introStage = 0;
        playState = 0;
        // The script variables start empty: nothing of a game played before in this session carries over.
        variables = new int[variables.length];
        initPlayer();
        level = startLevel;
        if (hero != null) {
            // With experience[0] at 0, heroAct recomputes the level values and fills hp and mp on
            // the first play update.
            hero.experience[0] = 0;
        }
        // The intro banner that the new-game load centres (GameLogicDetail.load).
        if (rightImage == null) {
            rightImage = loadImage("/introBanner.png");
        }
        // The intro scene's two walkers (PlayerController.updateScript step 9), which the narration
        // of a new game steps; nothing else builds them, so they are plain actors.
        guide = new Actor(this);
        npcs = new Actor[] {new Actor(this)};
    }

    /** The level /Var starts a new game at. */
    int startLevel = 1;

    /**
     * Starts a loading screen at value (out of max). From the title menu it enters the phase
     * asked for in nextScreen; from play (except a map change, mode 413) or the in-game menu it
     * goes to phase 1000 and loads the title back.
     */
    public final void startLoading(int max, int value) {
        // Example: startLoading(100, 25) shows 25 percent. max must be above 0.
        loadProgress = value * 100 / max;
        if (phase == 100) {
            transition.setPaused(false);
            loadResult = -1;
            // Continue (not a new game) restores save slot 0.
            pendingLoad = !newGame;
            // nextScreen is taken and cleared, so it cannot fire again.
            phase = nextScreen;
            nextScreen = 0;
        } else if (phase == 600 || phase == 300 && mode != 413) {
            phase = 1000;
            // loadTitle runs to completion within this call and ends at 100.
            loadTitle();
        }
    }

    /**
     * Phase-1000 loader: drops the world and prepares the title menu; ends at loadProgress 100.
     */
    private void loadTitle() {
        // loading makes paint show a plain screen while the steps run.
        loading = true;
        clearWorld();
        loadProgress = 50;
        newGame = false;
        screenId = 0;
        subState = 0;
        rowIndex = 0;
        refreshSaveSlots();
        loadProgress = 75;
        loadMenuImages();
        loading = false;
        loadProgress = 100;
    }

    /**
     * Help or about panel: wraps panelTexts[textId] at width into the list lines (one image per
     * line). flag is 1 for the help lists; the layout does not depend on it.
     */
    public final void openSubPanel(int textId, int width, int flag) {
        String text = panelTexts[textId];
        // Only the about panel gets the game title as its first line; without menuConfig it shows
        // the text alone.
        if (textId == aboutTextId && menuConfig != null) {
            text = menuConfig.title + "\n" + text;
        }
        showText(text, width);
        itemImages = new Image[lineCount];
        for (int i = 0; i < lineCount; i++) {
            // One opaque image per line, fontHeight + 2 pixels high, with the text 1 pixel down.
            Image line = Image.createImage(width, fontHeight + 2);
            Graphics g = line.getGraphics();
            g.setColor(0);
            g.fillRect(0, 0, width, fontHeight + 2);
            g.setFont(font);
            g.setColor(16762218);
            g.drawString(textLines[i], 0, 1, Graphics.TOP | Graphics.LEFT);
            itemImages[i] = line;
        }
        itemCount = lineCount;
        scrollOffset = 0;
    }

    public final void openSubPanel(int textId, int width) {
        openSubPanel(textId, width, 0);
    }

    /**
     * Wraps text at maxWidth pixels into textLines/lineCount ('\n' breaks a line) and scrolls
     * to the top.
     */
    public final void showText(String text, int maxWidth) {
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // A '\n' ends the line even when it is empty, so "a\n\nb" gives three lines with an
            // empty one in the middle.
            if (c == '\n') {
                lines.addElement(line.toString());
                line = new StringBuffer();
                continue;
            }
            // Wraps per character, not per word. A line always takes at least one character, so a
            // glyph wider than maxWidth still gets a line of its own.
            if (line.length() > 0 && font.stringWidth(line.toString() + c) > maxWidth) {
                lines.addElement(line.toString());
                line = new StringBuffer();
            }
            line.append(c);
        }
        // A trailing '\n' adds no empty last line.
        if (line.length() > 0) {
            lines.addElement(line.toString());
        }
        textLines = new String[lines.size()];
        lines.copyInto(textLines);
        lineCount = textLines.length;
        scrollOffset = 0;
    }

    public final void scrollUp() {
        if (scrollOffset > 0) {
            scrollOffset--;
        }
    }

    public final void scrollDown() {
        // Stops once the last page is full: 10 lines with 4 rows per page allow offsets 0 to 6.
        if (scrollOffset + pageRows < lineCount) {
            scrollOffset++;
        }
    }

    public final boolean canScrollUp() {
        return scrollOffset > 0;
    }

    public final boolean canScrollDown() {
        return scrollOffset + pageRows < lineCount;
    }

    /**
     * Reads save slot 0: its label goes to saveNames[0] ("空存档" when empty) and Continue is
     * enabled when it holds a save. The title's load page calls it every frame of its list
     * (subState 0), where confirm on a saved slot asks "是否读取？" (subState 1); MainMenuScreen
     * handles the empty slot and the confirm box itself. So do the in-game menu's slot pages.
     */
    public final void refreshSaveSlots() {
        loadSaveSlot();
        // Only a record of more than 4 bytes counts as a save, so an empty record (size 0) leaves
        // Continue off.
        continueEnabled = saveSizes[0] > 4;
        saveNames[0] = continueEnabled ? "\u5b58\u6863" : "\u7a7a\u5b58\u6863";
        // The title's load page opens the yes/no box only while its list shows, with menuIndex 2,
        // a save present and confirm pressed.
        if (phase == 100 && screenId == 100 && subState == 0 && menuIndex == 2 && continueEnabled
                && (keysPressed[12] || keysPressed[18])) {
            subState = 1;
            rowIndex = 0;
        } else if (phase == 600 && subState == 0 && (keysPressed[12] || keysPressed[18])) {
            // The in-game menu's slot card (pages 4 and 6): confirm opens its yes/no box, whose
            // 是 on an empty slot then shows "空存档".
            subState = 1;
            rowIndex = 0;
        }
    }

    /**
     * Before the exit page 1000: the current dialog is gone; loads the page image.
     */
    public final void loadExitPage() {
        titleImage = loadImage("/exitPage.png");
    }

    /**
     * Keeps the frame shown (fade-to-black and paused transition): the canvas loop repaints.
     */
    public final void flushScreen() {
        // Only sets the flag; the canvas loop does the repaint.
        needsRepaint = true;
    }

    /**
     * Set-up for the flag 9/10 fade (ScreenTransition.startFadeOut).
     */
    public final void prepareFadeOut() {
        // Empty; its only caller (startFadeOut) is never called.
    }

    /**
     * One-pixel horizontal line of width w in the current colour (transition bars).
     */
    public final void drawHorizontalLine(int x, int y, int w) {
        // drawLine includes both end points, hence x + w - 1; w 1 draws a single pixel.
        graphics.drawLine(x, y, x + w - 1, y);
    }
    // ---- drawing primitives (all draw on graphics)

    /** Sets the current drawing colour (0xRRGGBB). */
    public final void setColor(int rgb) {
        graphics.setColor(rgb);
    }

    /** Narrows drawing to the given rectangle. */
    public final void setClip(int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);
    }

    /**
     * Restores the full-screen clip. With deferred true the reset is only requested, and paint
     * performs it at the start of the next frame.
     */
    public final void resetClip(boolean deferred) {
        if (deferred) {
            clipReset = true;
        } else {
            // The immediate reset needs graphics, so it only works during paint.
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }
    }

    /** Fills a rectangle with the current colour. */
    public final void fillRect(int x, int y, int w, int h) {
        graphics.fillRect(x, y, w, h);
    }

    /**
     * Fills a rectangle with a translucent ARGB colour (for example 0xB2000000), blending it over
     * what is already drawn.
     */
    public final void fillRectColor(int x, int y, int w, int h, int argb) {
        // Allocates w * h ints on every call; a full 240x320 fill takes 76800 ints.
        int[] pixels = new int[w * h];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = argb;
        }
        // processAlpha true blends each pixel by its alpha instead of overwriting.
        graphics.drawRGB(pixels, 0, w, x, y, w, h, true);
    }

    /** Width of a string in the UI font. */
    public final int textWidth(String s) {
        return font.stringWidth(s);
    }

    /** Draws a string in the current colour. */
    public final void drawString(String s, int x, int y, int anchor) {
        graphics.drawString(s, x, y, anchor);
    }

    /** Outlined text anchored at its top-left corner; an x of 999 centres it on the screen. */
    public final void drawText(String s, int x, int y, int outlineColor, int textColor) {
        drawText(s, x, y, outlineColor, textColor, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws s in outlineColor one pixel up, down, left and right of (x, y), then in textColor at
     * (x, y). An x of 999 centres the text horizontally on the screen, keeping the vertical
     * anchor.
     */
    public final void drawText(String s, int x, int y, int outlineColor, int textColor, int anchor) {
        if (x == 999) {
            x = screenWidth >> 1;
            // The caller's horizontal bits are replaced by HCENTER at the middle of the screen.
            anchor = (anchor & ~(Graphics.LEFT | Graphics.RIGHT)) | Graphics.HCENTER;
            // drawString needs a vertical anchor too, so TOP is added when the caller gave none.
            if ((anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE)) == 0) {
                anchor |= Graphics.TOP;
            }
        }
        // The outline is drawn first; the text drawn last covers its middle.
        graphics.setColor(outlineColor);
        graphics.drawString(s, x - 1, y, anchor);
        graphics.drawString(s, x + 1, y, anchor);
        graphics.drawString(s, x, y - 1, anchor);
        graphics.drawString(s, x, y + 1, anchor);
        graphics.setColor(textColor);
        graphics.drawString(s, x, y, anchor);
    }

    /** Left soft-key label: white text on a black box in the bottom-left corner. */
    public final void drawLeftKey(String label) {
        int w = textWidth(label);
        graphics.setColor(0);
        // The box is fontHeight + 4 high and 4 pixels wider than the label, leaving 2 pixels
        // around the text.
        graphics.fillRect(0, screenHeight - fontHeight - 4, w + 4, fontHeight + 4);
        graphics.setColor(16777215);
        graphics.drawString(label, 2, screenHeight - fontHeight - 2, Graphics.TOP | Graphics.LEFT);
    }

    /** Right soft-key label: white text on a black box in the bottom-right corner. */
    public final void drawRightKey(String label) {
        int w = textWidth(label);
        graphics.setColor(0);
        // The right edge is reached by subtracting the width, so the box and the text share the
        // same x arithmetic.
        graphics.fillRect(screenWidth - w - 4, screenHeight - fontHeight - 4, w + 4, fontHeight + 4);
        graphics.setColor(16777215);
        graphics.drawString(label, screenWidth - w - 2, screenHeight - fontHeight - 2, Graphics.TOP | Graphics.LEFT);
    }

    /** Draws a whole image; callers pass null for pictures that are not loaded, which draws nothing. */
    public final void drawImage(Image img, int x, int y, int anchor) {
        if (img == null) {
            return;
        }
        graphics.drawImage(img, x, y, anchor);
    }

    /** Copies the region (sx, sy, w, h) of img to (dx, dy), untransformed. */
    public final void drawRegion(int sx, int sy, int w, int h, int dx, int dy, Image img) {
        if (img == null) {
            return;
        }
        graphics.drawRegion(img, sx, sy, w, h, javax.microedition.lcdui.game.Sprite.TRANS_NONE, dx, dy, Graphics.TOP | Graphics.LEFT);
    }

    /** Copies the region (sx, sy, w, h) of img to (dx, dy) with the given anchor. */
    public final void drawRegion(int sx, int sy, int w, int h, int dx, int dy, Image img, int anchor) {
        if (img == null) {
            return;
        }
        graphics.drawRegion(img, sx, sy, w, h, javax.microedition.lcdui.game.Sprite.TRANS_NONE, dx, dy, anchor);
    }

    /** Draws frame number frame of a horizontal strip of cellW x cellH cells. */
    public final void drawFrame(int x, int y, int cellW, int cellH, int frame, Image strip) {
        if (strip == null) {
            return;
        }
        graphics.drawRegion(strip, frame * cellW, 0, cellW, cellH, javax.microedition.lcdui.game.Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** Copies the region (sx, sy, w, h) of img to (x, y) with a Sprite transform. */
    public final void drawFrame(Graphics g, Image img, int x, int y, int w, int h, int sx, int sy, int transform) {
        g.drawRegion(img, sx, sy, w, h, transform, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** Draws a whole image with a Sprite transform (2 mirrors it), top-left at (x, y). */
    public static void drawSpriteAt(Graphics g, Image img, int x, int y, int transform) {
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** Draws a whole image mirrored left to right. */
    public final void drawImageFlipped(Image img, int x, int y) {
        drawSpriteAt(graphics, img, x, y, javax.microedition.lcdui.game.Sprite.TRANS_MIRROR);
    }

    /**
     * Draws value with the glyphs of a digit strip (1 to 9, then 0, each glyphW x glyphH) from
     * (x, y) rightward and returns the drawn width.
     */
    public final int drawNumber(Image digits, int value, int x, int y, int glyphW, int glyphH) {
        String s = String.valueOf(value);
        int dx = x;
        for (int i = 0; i < s.length(); i++) {
            // Characters other than digits, such as a minus sign, are skipped: -25 draws as 25,
            // and the width covers only the digits.
            int digit = s.charAt(i) - '0';
            if (digit < 0 || digit > 9) {
                continue;
            }
            // The strip starts at 1, so 0 is cell 9; 30 draws cells 2 and 9 and returns 2 *
            // glyphW.
            graphics.drawRegion(digits, (digit == 0 ? 9 : digit - 1) * glyphW, 0, glyphW, glyphH,
                    javax.microedition.lcdui.game.Sprite.TRANS_NONE, dx, y, Graphics.TOP | Graphics.LEFT);
            dx += glyphW;
        }
        return dx - x;
    }

    /**
     * Dialog box background: a translucent dark fill with a light border; style 0 is the speech
     * box (its pointer is drawn by the caller), 1 the bottom box and 2 the centred box, all
     * already placed by the caller.
     */
    public final void drawBox(int x, int y, int w, int h, int style) {
        fillRectColor(x, y, w, h, -1308622848);
        graphics.setColor(style == 0 ? 15269888 : 16764490);
        graphics.drawRect(x, y, w - 1, h - 1);
    }

    /**
     * Draws the wrapped text lines (textLines, from scrollOffset) inside a box whose text starts
     * at (x, y) and is h pixels high; lines are fontHeight + 2 apart.
     */
    public final void drawTextLines(int x, int y, int h) {
        // The clip keeps an equal margin of x on both sides; the last row may be cut off at height
        // h.
        graphics.setClip(x, y, screenWidth - (x << 1), h);
        graphics.setColor(16762218);
        int rowH = fontHeight + 2;
        // Rows that start at or below h are not drawn.
        for (int i = scrollOffset; i < lineCount && (i - scrollOffset) * rowH < h; i++) {
            graphics.drawString(textLines[i], x, y + (i - scrollOffset) * rowH, Graphics.TOP | Graphics.LEFT);
        }
        // Restores the full-screen clip, replacing any clip the caller had set.
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /** Same blit with the position given first (ScreenPainter.showSaveInfo). */
    public final void drawImage(int x, int y, Image img, int anchor) {
        drawImage(img, x, y, anchor);
    }

    // ---- instances

    /** The SaveSlotMenu: in-game menu logic, ticked in phase 600. */
    SaveSlotMenu saveMenu;
    /** The ScreenPainter: menu screens and dialogs (created by ManagerSetup). */
    ScreenPainter uiPainter;

    // ---- in-game menu (phase 600)

    /** In-game menu page: -2 loading, -1 hub, 0 level slots, 1 tasks, 2 status, 3 settings, 4 load, 6 save. */
    int menuState = -2;
    /** Hub cursor 0..4 (the page opened by confirm); also picks the header tile of the open page. */
    int menuPos;
    /** Row cursor: slot 0..7 on menu page 0, and the yes/no or on/off choice of every confirm box. */
    int rowIndex;

    /** Arrow bob phase 0..3, advanced every tick on the detail pages. */
    byte animPhase;
    /** Bob offsets of the selected hub icon, one per tick. */
    byte[] slotBobOffsets = {0, -1, -2, -3, -2, -1};
    /** Index into slotBobOffsets, advanced every tick in the hub. */
    int slotBobIndex;
    /** Generic menu cursor wrapped over 0..maxSlot by keys 16/17 on every page. */
    int selectedSlot;
    /** Highest selectedSlot value. */
    int maxSlot = 3;
    /** Menu ticks since the menu finished loading. */
    int stateTicks;
    /** Ticks since the last cursor key in the menu. */
    int idleTicks;
    /** Menu action timer, cleared when a page opens. */
    int actionTimer;
    /** Ids (indices into tasks) of the tasks shown on the task page. */
    int[] taskIds;
    /** The title is shown; cleared when a slot is loaded from the menu. */
    boolean showTitle = true;
    /** Frames left of a menu-driven screen change (200 on a load, 300 when leaving the menu). */
    int screenTimer;
    /** Y of the HUD sliding back in after the menu closes (-100 = off screen). */
    int introY;

    /** Global frame tick, read for blinking and bobbing by the HUD and the menus. */
    int tick;

    /**
     * Leaves the in-game menu: play resumes through a short load (phase 200) that puts back the
     * map pictures saved when the menu opened (loadedSave). The world stays as it is: busy keeps
     * that load's initWorld from reloading the map, until finishRestoreLoad. The menu starts at its
     * loading page again the next time it opens.
     */
    public final void leaveGameMenu() {
        menuState = -2;
        // Only when the map's picture marks were kept (attachLoader) does the load skip the map;
        // otherwise busy stays false and the load runs in full.
        loadedSave = savedPicFlags != null;
        busy = loadedSave;
        loadResult = -1;
        loadProgress = 0;
        // Phase 200 with loadResult -1 starts a new load.
        phase = 200;
    }

    /** While busy, the in-game menu tick and the map restore do nothing. */
    public final void setBusy(boolean b) {
        busy = b;
    }

    // ---- menu images and tables (ScreenPainter)

    Image selectorImage = loadImage("/menuSelector.png");
    Image arrowImage = loadImage("/menuArrows.png");
    Image coinIcon = loadImage("/menuCoin.png");
    Image[] statusIcons = {loadImage("/menuStatus0.png")};
    Image backgroundImage = loadImage("/menuTile.png");
    Image headerIcon = loadImage("/menuHeader.png");
    Image slotsImage = loadImage("/menuSlots.png");
    Image itemIcon = loadImage("/menuItem.png");
    Image dividerImage = loadImage("/menuDivider.png");
    Image frameTop = loadImage("/frameTop.png");
    Image frameBottom = loadImage("/frameBottom.png");
    Image frameCell = loadImage("/frameCell.png");
    Image frameSide = loadImage("/frameSide.png");
    Image statBarFrame = loadImage("/statBar.png");
    Image digitsImage = loadImage("/digits8x12.png");
    Image numberImage = loadImage("/digits7x11.png");
    Image slotBackground = loadImage("/slotBack.png");
    Image slotHighlight = loadImage("/slotHighlight.png");
    Image slotOverlay = loadImage("/slotPictures.png");
    /** Arrow x offsets per animPhase: the left arrow moves left, the right one right. */
    int[] leftArrowOffsets = {0, -1, -2, -1};
    int[] rightArrowOffsets = {0, 1, 2, 1};
    /** Page 0: slot names, hero level needed per slot, and animation ids (0 the frame, 1.. per slot). */
    /** Nothing sets slot names: the page draws empty ones. */
    String[] screenTitles = {"", "", "", "", "", "", "", ""};
    int[] levelRequirements = new int[8];
    short[] frameSprites = new short[9];
    /** Page 0 / status page: big hero animation id. */
    short bigIcon;
    /** slotOverlay regions per slot: source x, y, width, height, then x and y offset in the slot. */
    int[][] slotSprites = {
        {0, 0, 40, 40, 11, 12}, {40, 0, 40, 40, 11, 12}, {80, 0, 40, 40, 11, 12}, {120, 0, 40, 40, 11, 12},
        {160, 0, 40, 40, 11, 12}, {200, 0, 40, 40, 11, 12}, {240, 0, 40, 40, 11, 12}, {280, 0, 40, 40, 11, 12}};
    /** Status page values: defense, dodge and critical rate (per mille). */
    int defense;
    int dodge;
    int crit;

    // ---- HUD (HudRenderer)

    Image gaugeBackImage = loadImage("/gaugeBack.png");
    Image gaugeFrameImage = loadImage("/gaugeFrame.png");
    Image gaugeLabelImage = loadImage("/gaugeLabels.png");
    Image expFrameImage = loadImage("/expFrame.png");
    Image barBackImage = loadImage("/barBack.png");
    Image expMarkerImage = loadImage("/expMarker.png");
    Image iconBackImage = loadImage("/iconBack.png");
    Image skillFrameImage = loadImage("/skillFrame.png");
    Image keyHintImage = loadImage("/keyHints.png");
    Image skillIconImage = loadImage("/skillIcons.png");
    Image cornerImage = loadImage("/corner.png");
    Image cornerLabelImage = loadImage("/cornerLabels.png");
    Image hpBarEdgeImage = loadImage("/hpBarEdge.png");
    Image bossImage = loadImage("/boss.png");
    /** Animation ids: marker icons, portrait per unit group, countdown digits 0-9 and glyph 10, skill glow. */
    short[] iconAnims = new short[13];
    short[] portraitAnims = new short[16];
    short[] digitAnims = new short[11];
    short skillGlowAnim;
    /**
     * Unit bars, reset on every map load (MapLoader.loadMap): unit index shown in slots 0..2, or
     * -1; partner unit index (slot 3) or -1.
     */
    byte[] targetIndices = {-1, -1, -1};
    int partnerIndex = -1;
    /** Per bar slot: y, fall velocity, bounce (-1 falling); frames left on screen (slots 0..2). */
    int[] barY = {-26, -26, -26, -26};
    int[] barVelocity = {20, 20, 20, 20};
    int[] barBounce = {-1, -1, -1, -1};
    /**
     * Three entries only: the partner slot 3 has no timer.
     */
    int[] barTimer = {30, 30, 30};
    /** Countdown shown top right while above 0, and its digit animation frame. */
    int countdown;
    int countdownFrame;
    /** Background behind the map: 0 none, 1 scrolled by backgroundScroll, 2 fixed. */
    int backgroundMode;
    int backgroundScroll;
    /** Story (intro) mode: the map background stops after scene step 2. */
    boolean storyMode;
    /** Zone the hero is drawn in on layer 0; otherwise on its own layer. */
    int currentZone;
    /** Narration overlay: text colour, skip label hidden. */
    int textColor = 16777215;
    boolean skipHidden;
    /** Boss wave effect (scene 19): step 0..20, delay, row offsets. */
    int waveStep;
    int waveDelay;
    int[] waveOffsets = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};


    // ---- cut-scene data drawn by HudRenderer.drawStateScreen (most lines there)

    /** Y of the left portrait animation. */
    int introAnimY;
    /** Top y of the lower letterbox bar. */
    int letterboxBottom;
    /** X offsets of the three strips in scene 101; step 101 ends once strip 0 is off screen. */
    int[] slideOffsets = new int[3];
    /** Y of the boss picture in scenes 107-109. */
    int bossImageY;
    // ---- random numbers, direction index, array helpers, actor animation, battle/level-up flow

    /** Shared random number source. */
    java.util.Random random = new java.util.Random();

    /** Keypad directions (2 up, 4 left, 6 right, 8 down) a wandering unit may turn to. */
    byte[] dirTable = {2, 4, 6, 8};

    /** Play state; above 3 the world runs on screen 401 (set to 4 when an action sequence ends). */
    int playState;

    /** Set when the hero's death animation has run out; stops the hero's own animation. */
    boolean gameOver;

    /** Step of the menu table chosen by variables[47] while the hero holds its last frame. */
    int menuStep;

    /** Menu tables, indexed by variables[47]. */
    short[][] menuTables;

    /** Set to let the hero's held last frame go on to the next menu step. */
    boolean pendingSkip;

    /** Animation id of the effect steps that follow the hit actor instead of drifting. */
    int hitPushAnimId = -1;

    /** Animation ids of the two drops a dying actor leaves (0 plain, 1 the hp drop); nothing loads them, so both are 0. */
    int[] dropAnims = new int[2];

    /** Animation id the hero gets through playEvent when the game is lost. */
    short gameOverAnimId = -1;

    // Cut-scene state stepped by PlayerController.updateScript (HudRenderer.drawStateScreen draws it;
    // introAnimY, letterboxBottom, slideOffsets and bossImageY are declared with the HUD members).
    int sceneStep;
    int sceneTimer;
    int barTop;
    int leftX;
    int rightX;
    int rightY;
    int logoX;
    int logoY;
    int extraX;
    int extraY;
    int bgX;
    int slideSpeed;
    int dropSpeed;
    int scrollPos;
    int bgScrollSpeed;
    int walkSpeed;
    int portraitA;
    int portraitB;
    int portraitC;
    /** Per-tick x, y jolts after a slide lands, and the per-tick moves of steps 107/108; both tables are empty. */
    int[][] shakeOffsets = new int[0][];
    int[][] moveOffsets = new int[0][];
    Image rightImage;
    Image panelImage;
    Actor guide;
    Actor[] npcs;

    // Hero tick state read by PlayerController.update; keyHoldTicks counts the ticks each
    // key slot (keysHeld) has been held.
    int[] keyHoldTicks = new int[19];
    int pendingTrigger = -100;
    boolean cutsceneActive;
    boolean triggerLocked;
    Object selectedObject;
    boolean dialogOpen;
    int dialogId = -1;
    int gameType;
    boolean confirmPressed;
    boolean[] uiFlags = new boolean[15];
    int flashType;
    int flashTimer;
    int flashValue;
    int shakeType;
    int shakeFrames;
    int layoutIndex;
    int attackResult;
    Object attackInfo;

    /** Random int in [lo, hi], both ends included. */
    public final int randomRange(int lo, int hi) {
        // Example: randomRange(3, 5) gives 3, 4 or 5.
        return lo + randomInt(hi - lo + 1);
    }

    /** Random int in [0, n). */
    public final int randomInt(int n) {
        // n must be above 0, since the remainder of a division by 0 throws.
        return Math.abs(random.nextInt()) % n;
    }

    /** True with a probability of perMille in 1000. */
    public final boolean chance(int perMille) {
        // 0 never succeeds; 1000 or more always does.
        return randomInt(1000) < perMille;
    }

    /** A random entry of a direction table. */
    public final int randomDir(byte[] table) {
        return table[randomInt(table.length)];
    }

    /** Keypad direction 2, 8, 4, 6 to the index 0, 1, 2, 3 of the per-direction arrays; else -1. */
    public static int directionIndex(int dir) {
        // The indices follow the order 2, 8, 4, 6 of idleAnims and the other per-direction tables.
        // Any other value gives -1, which callers test before indexing.
        switch (dir) {
            case 2:
                return 0;
            case 8:
                return 1;
            case 4:
                return 2;
            case 6:
                return 3;
        }
        return -1;
    }

    /** Copy of a with v appended; a null array counts as empty. */
    public static int[] appendInt(int[] a, int v) {
        int n = a == null ? 0 : a.length;
        // Always a new array one entry longer; the input is left unchanged.
        int[] r = new int[n + 1];
        if (n > 0) {
            System.arraycopy(a, 0, r, 0, n);
        }
        r[n] = v;
        return r;
    }

    /** Copy of a with v appended; a null array counts as empty. */
    public static short[] appendShort(short[] a, short v) {
        int n = a == null ? 0 : a.length;
        short[] r = new short[n + 1];
        if (n > 0) {
            System.arraycopy(a, 0, r, 0, n);
        }
        r[n] = v;
        return r;
    }

    /** Copy of a without row idx. */
    public static int[][] removeRow(int[][] a, int idx) {
        // idx must be a valid index of a. The rows themselves are shared, not copied.
        int[][] r = new int[a.length - 1][];
        System.arraycopy(a, 0, r, 0, idx);
        System.arraycopy(a, idx + 1, r, idx, a.length - idx - 1);
        return r;
    }

    /** Copy of a without element idx. */
    public static int[] removeInt(int[] a, int idx) {
        int[] r = new int[a.length - 1];
        System.arraycopy(a, 0, r, 0, idx);
        System.arraycopy(a, idx + 1, r, idx, a.length - idx - 1);
        return r;
    }

    /** The decimal digits of s read as a number; other characters are skipped. */
    public static int toDigits(String s) {
        int v = 0;
        for (int i = 0; i < s.length(); ++i) {
            char c = s.charAt(i);
            if (c >= '0' && c <= '9') {
                // Example: "a1b2" gives 12, and "-7" gives 7 because the sign is skipped too.
                v = v * 10 + (c - '0');
            }
        }
        return v;
    }

    /** Sets every entry of a to value. */
    public static void fillBooleans(boolean[] a, boolean value) {
        for (int i = 0; i < a.length; ++i) {
            a[i] = value;
        }
    }

    /** Recolour id to its base animation id, or -1 when that recolour is not loaded. */
    public final int resolveTable(int colorAniId) {
        // Any id outside the loaded recolours gives -1 instead of an index error.
        if (colorAniId < 0 || colorAniUsed == null || colorAniId >= colorAniUsed.length || !colorAniUsed[colorAniId]) {
            return -1;
        }
        return colorAniData.baseAnims[colorAniId];
    }

    /**
     * Draws frame number frame of animation aniId at x, y: each clip of the frame is a region of
     * its picture, placed at the clip's offset.
     */
    public final void drawAnimFrame(Graphics g, int aniId, int frame, int x, int y) {
        // An out-of-range frame or an empty entry draws nothing.
        if (aniId < 0 || animations.frames[aniId] == null || frame < 0 || frame >= animations.frames[aniId].length) {
            return;
        }
        drawFrameClips(g, animations.frames[aniId][frame], null, x, y);
    }

    /** As drawAnimFrame for a recoloured animation; the colour map picks each clip's picture variant. */
    public final void drawAnimFrameAlt(Graphics g, int colorAniId, int frame, int x, int y) {
        int aniId = resolveTable(colorAniId);
        if (aniId < 0 || frame >= animations.frames[aniId].length) {
            return;
        }
        // The colour map holds one row per frame and one variant byte per clip.
        drawFrameClips(g, animations.frames[aniId][frame], colorAniData.colorMaps[colorAniId][frame], x, y);
    }

    /** Frame 0 of animation spriteId: a still sprite. */
    public final void drawSprite(Graphics g, int spriteId, int x, int y) {
        drawAnimFrame(g, spriteId, 0, x, y);
    }

    /** Draws the clips of frame record fid; variants (may be null) gives each clip's picture variant. */
    private void drawFrameClips(Graphics g, int fid, byte[] variants, int x, int y) {
        if (fid < 0 || fid >= tiles.length || tiles[fid] == null) {
            return;
        }
        TileData t = tiles[fid];
        for (int k = 0; k < t.clipIds.length; ++k) {
            // A negative clip id marks an empty slot in the frame.
            if (t.clipIds[k] < 0) continue;
            ClipInfo c = clips[t.clipIds[k]];
            if (c == null || picCache.images[c.picId] == null) continue;
            // Without a colour map every clip uses variant 0.
            Image img = picCache.images[c.picId][variants == null ? 0 : variants[k]];
            if (img == null) continue;
            g.drawRegion(img, c.srcX, c.srcY, c.srcW, c.srcH, t.transforms[k], x + t.clipXs[k], y + t.clipYs[k], Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Hit test of the key frame of owner's current step (kind 0 body at owner's base, 1 overlay
     * step at x, y). A key frame with its extra block (hasAttack) carries an attack box:
     * attackBox (x, y, w, h from the anchor), power, hitState the state the target is put in
     * (3 or 8), pushX/pushY the push. It hits every living opponent whose body box (the four
     * bodyBox shorts of its own current key frame) it overlaps, once per action (lastHitAction
     * holds the lockId of the action that hit last): the hero hits units, units hit the hero.
     */
    public final void applyHits(Actor owner, ImageData img, int kind, int x, int y) {
        // Hits land only in free play, while the round is running and the owner is alive.
        if (img == null || !img.hasAttack || img.attackBox == null || mode != 401 || gameOver || owner.hp[1] <= 0) {
            return;
        }
        // Kind 0 places the box at the owner's base; kind 1 at the given overlay position.
        int ax = (kind == 0 ? owner.baseX : x) + img.attackBox[0];
        int ay = (kind == 0 ? owner.baseY : y) + img.attackBox[1];
        // Side 0 is the hero's side and hits every live unit of another side. Any other attacker
        // only tests the hero, so units never hit each other.
        if (owner.side == 0) {
            for (int i = 0; units != null && i < units.length; ++i) {
                UnitAgent u = units[i];
                if (u != null && u.active && u.side != 0 && u.hp[1] > 0 && u.actionType != 7 && u.lastHitAction != owner.lockId
                        && overlaps(u, ax, ay, img.attackBox[2], img.attackBox[3])) {
                    // Recording lockId stops the same action from hitting this target again on
                    // later frames; a new action gets a new lockId.
                    u.lastHitAction = owner.lockId;
                    strike(owner, u, img.power, img.hitState, img.pushX, img.pushY);
                }
            }
        } else if (hero.hp[1] > 0 && hero.actionType != 7 && hero.lastHitAction != owner.lockId
                && overlaps(hero, ax, ay, img.attackBox[2], img.attackBox[3])) {
            hero.lastHitAction = owner.lockId;
            strike(owner, hero, img.power, img.hitState, img.pushX, img.pushY);
        }
    }

    /** True when the body box of t's current key frame overlaps the box x, y, w, h. */
    private boolean overlaps(Actor t, int x, int y, int w, int h) {
        // An actor with no action set cannot be hit.
        if (t.selectedId < 0 || mixAnis[t.selectedId] == null) {
            return false;
        }
        AnimStep step = mixAnis[t.selectedId].units[mixAnis[t.selectedId].mainStep];
        if (t.frame < 0 || t.frame >= step.items.length) {
            return false;
        }
        short[] b = step.items[t.frame].bodyBox;
        int bx = t.baseX + b[0];
        int by = t.baseY + b[1];
        // The comparisons are strict, so boxes that only touch at an edge do not overlap, and a
        // box of zero width or height is never hit.
        return b[2] > 0 && b[3] > 0 && bx < x + w && x < bx + b[2] && by < y + h && y < by + b[3];
    }

    /**
     * Attacker att hits t with power: the hero adds its attack and doubles the damage by its crit
     * chance (per mille); a unit's hit is lowered by the hero's defense (at least 1) and missed by
     * its dodge chance. The damage rises as a number over t, t's hp drops, t is pushed by px, py
     * and put in state react; a hit unit shows its hp bar. Returns the damage.
     */
    private int strike(Actor att, Actor t, int power, int react, int px, int py) {
        int dmg;
        if (att.side == 0) {
            dmg = power + attack;
            if (chance(crit)) {
                // Example: power 5 with attack 10 gives 15, or 30 on a critical hit. The target's
                // defense is not applied.
                dmg <<= 1;
            }
        } else {
            if (chance(dodge)) {
                // A dodge returns before any effect: no number, no push and no reaction.
                return 0;
            }
            // Example: power 8 against defense 10 still deals 1.
            dmg = Math.max(1, power - defense);
        }
        // hp never goes below 0.
        t.hp[1] = Math.max(0, t.hp[1] - dmg);
        // The number rises from 20 pixels above the target's base, in the small digits, for 10
        // ticks.
        spawnEffect(dmg, 0, t.baseX, t.baseY - 20, 0, 10);
        t.pushX = (short) px;
        t.pushY = (short) py;
        t.nextAction = (byte) react;
        applyStateAnimation(t);
        // Only units get an hp bar; a hit also clears the unit's idle flag.
        if (t.side != 0) {
            t.idle = false;
            showTarget(t);
        }
        return dmg;
    }

    /** Shows unit t's hp bar for 30 more frames, in its slot or the first free one. */
    private void showTarget(Actor t) {
        int index = -1;
        for (int i = 0; i < units.length; ++i) {
            // Stays -1 when t is not in units.
            if (units[i] == t) index = i;
        }
        int free = -1;
        for (int s = 0; s < 3; ++s) {
            if (targetIndices[s] == index) {
                // A unit already shown only gets its timer renewed.
                barTimer[s] = 30;
                return;
            }
            if (free < 0 && targetIndices[s] == -1) free = s;
        }
        // When all three slots are taken, no bar is shown.
        if (free >= 0 && index >= 0) {
            targetIndices[free] = (byte) index;
            barTimer[free] = 30;
        }
    }

    /** Serial of the last action started by setAnimation; an actor's lockId names its action. */
    int actionSerial = 0;

    /**
     * The hero's keys in free play: fire (or 5) attacks, in the hero's attack animation for its
     * facing, while it stands or walks. An ended attack or hit animation, or a special move whose
     * result has landed (subPhase 1, or 4 with no target), puts the hero back to idle. A hero
     * without its level values yet (experience[0] 0: a new game; a load sets them) gets them, full
     * for a new game.
     */
    private void heroAct() {
        if (hero == null || mode != 401 || gameOver) {
            return;
        }
        // A new game's hero arrives with experience[0] at 0 (prepareNewGame), so its values are
        // filled in here once.
        if (hero.experience[0] == 0 && professions != null) {
            refreshStats();
            if (newGame) {
                hero.hp[1] = hero.hp[0];
                hero.mp[1] = hero.mp[0];
                hero.experience[1] = 0;
            }
        }
        int d = directionIndex(hero.dir);
        // A facing other than 2, 4, 6 or 8 leaves the hero's actions alone.
        if (d < 0) {
            return;
        }
        // && binds tighter than ||: states 2, 3 and 8 need their animation to have ended, while
        // state 6 ends on any subPhase above 0.
        if ((hero.actionType == 2 || hero.actionType == 3 || hero.actionType == 8) && animationEnded(hero)
                || hero.actionType == 6 && hero.subPhase > 0) {
            hero.nextAction = 0;
            setAnimation(hero.idleAnims[d], hero);
            // The units the special move held (reachedGoal, Actor.playAnimation) go on.
            for (int i = 0; units != null && i < units.length; i++) {
                units[i].reachedGoal = false;
            }
        }
        // Attacking needs play to have started (playState above 3) and variables 47 and 49 at 0. A
        // press during an attack does nothing, since only an idle or walking hero can attack.
        if ((keysPressed[18] || keysPressed[5]) && playState > 3 && variables[49] == 0 && variables[47] == 0
                && hero.hp[1] > 0 && (hero.actionType == 0 || hero.actionType == 1)) {
            hero.nextAction = 2;
            setAnimation(hero.attackAnims[d], hero);
        }
    }

    /** a's animation has played all its loops (never for a looping one). */
    private boolean animationEnded(Actor a) {
        int aid = a.drawMode == 2 ? resolveTable(a.aniId) : a.aniId;
        // An unloaded recolour (-1) never ends either; otherwise the animation ends once loopCount
        // reaches its loop count.
        return aid >= 0 && animations.loops[aid] != -1 && a.loopCount >= animations.loops[aid];
    }

    /**
     * Switches actor a to action animId (a mixAnis entry): its body step gives the draw mode and
     * animation, the action's path restarts, and a requested state becomes its action type.
     */
    public final void setAnimation(int animId, Actor a) {
        if (animId < 0 || animId >= mixAnis.length || mixAnis[animId] == null) {
            return;
        }
        Column c = mixAnis[animId];
        AnimStep body = c.units[c.mainStep];
        a.selectedId = animId;
        // Step type 0 gives draw mode 1 and type 1 gives 2, which animationEnded treats as a
        // recolour id.
        a.drawMode = (byte) (body.type + 1);
        a.aniId = body.index;
        a.frame = 0;
        a.loopCount = 0;
        a.animTick = 0;
        // The action's path restarts at its first step.
        a.pathSteps = new int[][] {{animId, 0}};
        a.activeUnits.removeAllElements();
        // A negative nextAction keeps the current action type.
        if (a.nextAction >= 0) {
            a.actionType = a.nextAction;
        }
        // Every call issues a fresh lockId, so hits recorded for the previous action no longer
        // block this one.
        a.lockId = ++actionSerial;
        // a unit goes back to its idle animation when an action ends (Actor, UnitAgent)
        if (a.side != 0 && directionIndex(a.dir) >= 0) {
            a.returnAnim = a.idleAnims[directionIndex(a.dir)];
        }
    }

    /** Sets the animation of a's requested state (nextAction 0 idle .. 14 jump) for its facing. */
    public final void applyStateAnimation(Actor a) {
        int d = directionIndex(a.dir);
        if (d < 0) {
            return;
        }
        short[][] table = {a.idleAnims, a.walkAnims, a.attackAnims, a.skillAnims, a.fallAnims, a.riseAnims, a.specialAnims, a.hitAnims, a.deathAnims, a.castAnims, a.itemAnims, a.sightAnims, a.guardAnims, a.summonAnims, a.jumpAnims};
        // A nextAction outside 0..14 falls back to mixAnis entry 0.
        setAnimation(a.nextAction >= 0 && a.nextAction < table.length ? table[a.nextAction][d] : 0, a);
    }

    /** Called once actor a's tile (tileRow = row, tileCol = column) is set, with its actor slot index. */
    public final void placeActor(Actor a, int index) {
        // Empty: a is not put into an actor slot (index) for the draw order or the triggers.
    }

    /** Called after placeActor with the same actor and slot index; the walk grid stays as it is. */
    public final void loadActor(Actor a, int index) {
        // Empty: a's tile (row tileRow, column tileCol) is not marked occupied.
    }

    /**
     * Moves actor a by dx, dy pixels and updates its tile; a walking unit (walk true) stops at
     * tiles the walk grid blocks (1 and 2) and at the map edge.
     */
    public final void moveUnit(int dx, int dy, Actor a, boolean walk) {
        int nx = a.baseX + dx;
        int ny = a.baseY + dy;
        int col = nx / tileWidth;
        int row = ny / tileHeight;
        if (walk) {
            // Checked before col and row are used: division truncates toward zero, so x -1 would
            // otherwise read as column 0.
            if (nx < 0 || ny < 0 || col >= mapCols || row >= mapRows) {
                return;
            }
            byte cell = collisionFlags[row * mapCols + col];
            // Only the destination cell is tested, and the unit's own cell never blocks, so a unit
            // standing on a blocked cell can still walk off it.
            if ((cell == 1 || cell == 2) && (row != a.tileRow || col != a.tileCol)) {
                return;
            }
        }
        // A move that is not a walk skips every check, including the map edge.
        a.baseX = (short) nx;
        a.baseY = (short) ny;
        a.tileRow = (byte) row;
        a.tileCol = (byte) col;
    }

    /**
     * The hero's wait is over: a pending level-up (levelUpPending set by onActorDeath; Actor has
     * already taken the level's experience off experience[1]) raises the level, refills hp and mp
     * and recomputes the stats. Another level is pending if the experience still suffices.
     */
    public final void applyLevelUp() {
        if (hero.levelUpPending <= 0) {
            return;
        }
        // setHp also raises this.level to level + 1, so setMp(hero, level) reads the new level;
        // keep this order.
        setHp(hero, level + 1);
        setMp(hero, level);
        // Recomputes experience[0] for the new level before the next pending level is judged.
        refreshStats();
        hero.levelUpPending = hero.experience[1] >= hero.experience[0] ? 1 : 0;
    }

    /**
     * Closes the round once the hero's death animation ended: for a lost round the scene dims
     * and the game-over prompt opens (GameLogicDetail reads its keys, GameCanvas draws it).
     */
    public final void endRound(boolean lost) {
        if (!lost) {
            return;
        }
        // Refreshes continueEnabled and the slot label.
        refreshSaveSlots();
        if (gameOverImage == null) {
            gameOverImage = loadImage("/gameOver.png");
        }
        menuIndex = 0;
        gameOverTicks = 0;
        loadPromptVisible = true;
    }

    /**
     * Actor a has no hp left: it plays its death animation (state 7). A dead enemy gives the hero
     * its experience (/SpriteEnemy's second short, expReward); when experience[1] reaches
     * experience[0] the level-up waits for the end of the hero's current animation
     * (levelUpPending, Actor).
     */
    public final void onActorDeath(Actor a) {
        applyStateAnimation(a);
        if (a.side != 0) {
            // The cast assumes every actor of another side is a UnitAgent.
            hero.experience[1] += ((UnitAgent) a).expReward;
            // A level-up that is already pending is not raised again here; applyLevelUp checks
            // again after each level.
            if (hero.experience[1] >= hero.experience[0] && hero.levelUpPending == 0) {
                hero.levelUpPending = 1;
            }
        }
    }

    /**
     * A unit whose death animation ended: it stays in units, inactive, so its drops still fly to
     * the hero (UnitAgent.update/draw), a map unit can respawn, and the wave sees it gone; its
     * target bar is freed.
     */
    public final void removeUnit(UnitAgent u) {
        for (int s = 0; s < targetIndices.length; ++s) {
            // The bounds test keeps a stale index from reading past units.
            if (targetIndices[s] >= 0 && targetIndices[s] < units.length && units[targetIndices[s]] == u) {
                targetIndices[s] = -1;
                // The slot gets back its start values (timer 30, y -26, velocity 20, no bounce),
                // as in the field initializers.
                barTimer[s] = 30;
                barY[s] = -26;
                barVelocity[s] = 20;
                barBounce[s] = -1;
            }
        }
    }

    /** True once the hero is alive in the tick but has no hp left. */
    public final boolean checkGameOver() {
        // Becomes false once the death state (7) has begun, so death starts only once.
        return hero.hp[1] <= 0 && hero.actionType != 7;
    }

    /**
     * The hero's special attack lands on the targets tickSpecial gathered into info (a Vector of
     * units), each hit with the hero's attack as power; returns the damage dealt in total.
     */
    public final int strikeSpecialTargets(Object info) {
        int total = 0;
        Vector targets = (Vector) info;
        for (int i = 0; targets != null && i < targets.size(); ++i) {
            Actor t = (Actor) targets.elementAt(i);
            if (t.active && t.hp[1] > 0 && t.actionType != 7) {
                // Power 0 with reaction 3: the damage is the hero's attack, doubled on a critical
                // hit.
                total += strike(hero, t, 0, 3, 0, 0);
            }
        }
        return total;
    }

    /**
     * One tick of the special attack intro (phase 1 of action 6): the living units in view are
     * its targets (attackInfo), targetCount how many.
     */
    public final void tickSpecial() {
        Vector targets = new Vector();
        for (int i = 0; units != null && i < units.length; ++i) {
            UnitAgent u = units[i];
            // The view range is half-open: a unit exactly at cameraX + screenWidth counts as out
            // of view.
            if (u != null && u.active && u.hp[1] > 0 && u.actionType != 7
                    && u.baseX >= cameraX && u.baseX < cameraX + screenWidth
                    && u.baseY >= cameraY && u.baseY < cameraY + screenHeight) {
                targets.addElement(u);
            }
        }
        attackInfo = targets;
        hero.targetCount = targets.size();
        // The result (phase 3) lands when the hero's delay, counting down from the end of phase 1,
        // reaches targetCount: 20 ticks on, past the slide-in and its ten bounces.
        hero.delayFrames = hero.targetCount + 20;
    }

    /**
     * Ends the scripted scene and returns to play: the game it leads into starts, so the HUD
     * shows (introStage) and the hero's tick, its triggers and the units' AI run (playState),
     * as advanceSequence's play state 4.
     */
    public final void finishScene() {
        overlayOpen = false;
        inCutscene = false;
        skipVisible = false;
        introStage = 4;
        playState = 4;
    }

    /**
     * A new game's narration steps the intro scene (PlayerController.updateScript): until
     * finishScene ends it (introStage 4), GameCanvas draws it (HudRenderer.drawStateScreen) over
     * the play screen, without the HUD, with the skip label of the right soft key (skipNarration).
     */
    public final void startScene() {
        // A finished intro (introStage 4) is not shown again.
        if (introStage < 4) {
            overlayOpen = true;
            inCutscene = true;
            skipVisible = true;
        }
    }

    /** True while the hero may touch triggers: no dialog is open. */
    public final boolean canTrigger() {
        return !dialogOpen && dialogId == -1;
    }

    /** Moves the looping background of the scripted scene by dx steps of bgScrollSpeed (dy is unused). */
    public final void scroll(int dx, int dy) {
        // Example: dx 1 with bgScrollSpeed 2 lowers scrollPos by 2.
        scrollPos -= bgScrollSpeed * dx;
    }

    /**
     * Sets hp from the level: max and current hp from /Profession's hp stat; for the hero the
     * level becomes the game's level.
     */
    public final void setHp(Actor a, int level) {
        if (a == hero) {
            // The level changes even without the profession table; only hp is then left as it was.
            this.level = level;
            hero.upgradeTimes = level;
        }
        if (professions == null || professions[0] == null) {
            return;
        }
        a.hp[0] = statAt(0, level);
        // Current hp is set to full.
        a.hp[1] = a.hp[0];
    }

    /** Sets mp from the level: the mp bottle (mp) from /Profession's mp stat, full. */
    public final void setMp(Actor a, int level) {
        if (professions == null || professions[0] == null) {
            return;
        }
        a.mp[0] = statAt(1, level);
        a.mp[1] = a.mp[0];
    }
    // ---- sound, GameLogicDetail load sequence, in-play prompts, map-sprite animation

    /** The music player; GameThread only plays through it, so it exists from the start. */
    MidiPlayer midi = new MidiPlayer(this);

    /** Loop count of the last midi.play; GameThread replays currentMusic with it every frame. */
    int lastLoops = -1;

    // ---- load sequence (GameLogicDetail.load)

    /**
     * The next load only restores the pictures kept in savedPicFlags/savedColorAniUsed (return
     * from the in-game menu) and then calls finishRestoreLoad.
     */
    boolean loadedSave = false;

    /** Kept copy of picCache.needed, one row per picture; used once by load() and dropped. */
    boolean[][] savedPicFlags = null;

    /** Kept colour-animation marks; on platforms 3 and 7 their pictures are required again. */
    boolean[] savedColorAniUsed = null;

    /** Set by the game-over load choice; load() then takes the loading pause off the transition. */
    boolean restartRequested = false;

    /** In-play messages; emptied after every load. */
    Vector messages = new Vector();

    /**
     * Ends a load that only restored the kept pictures: loading is complete, so GameThread goes
     * back to play on this frame; the map may be restored again.
     */
    public final void finishRestoreLoad() {
        loadedSave = false;
        busy = false;
        loadProgress = 100;
    }

    /**
     * One loading step: the bar advances by a quarter (three steps after startLoading(100, 25)
     * reach 100) and the loading screen is drawn at once, since load() runs in one frame.
     */
    public final void advanceLoading() {
        // Capped at 100: 25 becomes 50, then 75, then 100.
        loadProgress = Math.min(100, loadProgress + 25);
        // serviceRepaints paints before it returns, so the bar shows even though load() holds the
        // frame.
        canvas.repaint();
        canvas.serviceRepaints();
    }

    /** Puts the camera back at the map origin before a map is loaded. */
    public final void resetView() {
        cameraX = 0;
        cameraY = 0;
    }

    /**
     * Clears the in-play prompt state: the save-point menu is closed and hidden, the game-over
     * timer and the narration skip are reset, and the cursor returns to the first entry.
     */
    public final void resetState() {
        inMenu = false;
        choice = -1;
        popupY = -100;
        saveMenuDelay = -1;
        effectTriggered = false;
        gameOverTicks = 0;
        narrationSkipped = false;
        menuIndex = 0;
    }

    // ---- narration (mode 415)

    /** Narration scroll speed in pixels per tick, 1 to 10 (keys 15 and 14). */
    int scrollSpeed = 1;

    /** The narration was skipped (skipNarration); the next key 13 leaves it. */
    boolean narrationSkipped = false;

    /** Key 13 during the narration of a new game: the narration is skipped. */
    public final void skipNarration() {
        narrationSkipped = true;
        // Skipping the narration skips the intro scene it steps, so play starts as at its end.
        finishScene();
    }

    // ---- save-point prompt and game-over prompt

    /** The save-point menu is open (menuIndex 0 save, 1 cancel). */
    boolean inMenu = false;

    /** Result of the save-point menu: -1 none yet, 1 saved, 2 saving failed. */
    int choice = -1;

    /** Y position of the save-point popup; -100 hides it. */
    int popupY = -100;

    /** Ticks left until the save-point menu opens after its effect; -1 when none is pending. */
    int saveMenuDelay = -1;

    /** The save-point effect has been started; key 18 cannot start it again. */
    boolean effectTriggered = false;

    /** Ticks since the game-over prompt opened. */
    int gameOverTicks = 0;

    /** Save-point menu entry slot: saves the game into that slot; true when it was written. */
    public final boolean saveAtSavePoint(int slot) {
        return saveToSlot(slot);
    }

    /**
     * Leaves play for the title: music stops, the prompts are cleared and the loading screen to
     * the title starts; pause also pauses the transition until the title is loaded. The caller
     * then plays nextMusic.
     */
    public final void quitToTitle(boolean pause) {
        gameOver = false;
        // Music stops before the loading screen; the caller starts nextMusic afterwards.
        midi.stopAll();
        resetState();
        loadPromptVisible = false;
        newGame = false;
        // From play this goes to phase 1000 and loads the title at once.
        startLoading(100, 25);
        // Set after startLoading, so this call decides whether the transition stays paused.
        transition.setPaused(pause);
    }

    /** Reloads the game from save slot 0: the next load restores the slot (phase 200). */
    public final void reloadSave() {
        gameOver = false;
        pendingLoad = true;
        newGame = false;
        loadPromptVisible = false;
        loadResult = -1;
        loadProgress = 0;
        // Phase 200 with loadResult -1 starts a load, and pendingLoad makes it restore slot 0.
        phase = 200;
    }

    // ---- map-sprite animation (GameLogicDetail.update)

    /** When a map sprite finishes this animation, event chainEventId is played on it; -1 none. */
    short chainAnimId = -1;

    /** Animation played on a sprite that finished chainAnimId. */
    short chainEventId = -1;

    /** Edge zone (0..15, clockwise from the top) that drifting effects enter from. */
    int zoneType = 0;

    /** Variant of the drifting effects (third Offset argument). */
    int effectVariant = 0;

    /**
     * A sprite of one of the special groups (hidden when the map loads, shown by events); its
     * animation is played once and the sprite is hidden again when it ends.
     */
    public final boolean isLinkedSprite(int index) {
        if (spriteGroups == null) {
            return false;
        }
        // Compared against every group; null groups are skipped.
        short id = entities[index].spriteId;
        for (int g = 0; g < spriteGroups.length; g++) {
            if (spriteGroups[g] == null) {
                continue;
            }
            for (int k = 0; k < spriteGroups[g].length; k++) {
                if (spriteGroups[g][k] == id) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The sprite stands on the hero's cell (row and col equal to tileRow and tileCol). */
    public final boolean isOnHeroCell(int index) {
        Sprite sprite = entities[index];
        // hero must be set.
        return sprite.row == hero.tileRow && sprite.col == hero.tileCol;
    }

    /** Called for each animated map sprite in view before its frame advances. */
    public final void triggerSprite(int index) {
        // Empty: the sprite's contact with the hero fires nothing here.
    }
}
