/*
 * Runs one level of the game through static state. It loads data tables and map resources, steps
 * the player, soldiers, vehicles, projectiles and effects each frame, interprets a per-level
 * command script, and draws tiles, objects, particles and the HUD. Every object is a row of 32
 * ints in a 140-row array, and rows are kept on four singly linked lists (active, dormant, free,
 * dead) threaded through column 4, so spawning and removing objects only relinks rows. The
 * constructor loads the tables and startLevel builds the level and runs the script once; after
 * that, update and draw are the per-frame entry points, and draw needs the shared graphics field
 * set first. Positions are 8.8 fixed point over a map of 1024 by 960 world pixels, and screen
 * positions are world pixels times 1.5 minus the camera.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameWorld {
    /**
     * Owner passed to the constructor; openResource uses its class to look up the map and path
     * resources.
     */
    static COD3 game;
    /**
     * Drawing surface used by every draw method here; it must be set before draw, or anything that
     * calls resetClip, runs.
     */
    static Graphics graphics;
    static Random random = new Random();
    /**
     * Pool of 256 random bytes filled once in the constructor. Callers read
     * randomTable[randomIndex++ & 0xff], so the sequence repeats every 256 draws, and each byte is
     * signed (-128 to 127) until a caller masks it.
     */
    static byte[] randomTable = new byte[256];
    static int randomIndex;
    static int screenHeight;
    static int screenWidth;
    /**
     * Half the canvas size, copied from GameScreen; camera code subtracts them so its target lands
     * in the middle of the screen.
     */
    static int centerX;
    static int centerY;
    /**
     * Tile numbers indexed [column][row], one per 16 world pixels (24 screen pixels). Negative
     * bytes stand for tiles 128 to 255, which drawTile draws mirrored.
     */
    static byte[][] tileMap = new byte[64][64];
    /**
     * Collision cells of 8 world pixels, indexed by fixed-point position >> 11. The low two bits
     * are an obstacle height: 0 is free, any nonzero value blocks movement, and 3 also blocks
     * findNearestVisible.
     */
    static byte[][] collisionMap = new byte[128][128];
    /**
     * Zone codes per 16-pixel cell, indexed by position >> 12. The whole byte drives per-object
     * effects (deadly ground, slow ground, ledges), while the upper nibble is read as a region
     * number by script command 131, spawnSoldier and updateWeather.
     */
    static byte[][] zoneMap = new byte[64][64];
    /**
     * Walking distance from the player's cell, used by navigate. A value of 0 is blocked and 16 is
     * unreached or too far; 1 to 15 count steps. updateDistanceMap rebuilds it over several
     * frames.
     */
    static byte[][] distanceMap = new byte[64][64];
    /**
     * Heads of 80 draw-order lists, one for each 4-pixel band of screen height, linked through
     * object column 18 by sortByDepth; -1 marks an empty band.
     */
    static short[] depthBuckets = new short[80];
    /**
     * The dirty flag is set when a map loads or the camera enters a new cell. distanceMapState
     * then steps through 0 (idle), 1 (reset) and 2 (flood), so the rebuild is spread over three
     * frames.
     */
    static boolean distanceMapDirty;
    static int distanceMapState;
    /**
     * Top-left of the view in screen-scale pixels (world pixels times 1.5), kept inside the map by
     * updateCamera.
     */
    static int cameraX;
    static int cameraY;
    /**
     * Screen-scale pixel of the top-left tile held in the ring buffer. It starts at 0 and only
     * ever moves by 24, so it is always a whole tile; scrollTiles moves it to follow the camera.
     */
    static int tileOriginX;
    static int tileOriginY;
    static int reservedValue;
    static int reservedCount;
    /**
     * World-pixel point the camera follows instead of the player while neither value is -1; set by
     * script commands 114 and 132.
     */
    static int focusX;
    static int focusY;
    /**
     * Camera easing style set by script command 140. Mode 0 moves a quarter of the gap, capped at
     * 64; modes 1 and 2 step with caps of 16 and 128; mode 3 pans at 4 pixels per frame.
     */
    static int cameraMode;
    /**
     * Frames of screen shake left. update turns the count into an offset on one axis per frame,
     * alternating axes, with a size equal to the count that remains.
     */
    static short shakeTimer;
    static short shakeX;
    static short shakeY;
    /**
     * Weather bits set and cleared by script commands 118 and 119. Bit 1 makes falling streak
     * particles, bit 2 random explosion flashes, and 0x10 and 0x20 two kinds of debris.
     */
    static short weatherFlags;
    // Object slots: column 0 is the type, 4 links the lists, 5/6 hold the position in 8.8 fixed point, 7 the facing angle.
    static int[][] objects = new int[140][32];
    /**
     * Row of the controlled soldier. startLevel sets it to 0, which is the first row spawnObject
     * hands out after initObjectLists.
     */
    static int playerIndex;
    /**
     * List heads threaded through column 4. Active rows are updated, drawn and collide. Dormant
     * rows are parked far from the view. Free rows are ready for spawnObject. Dead rows belong to
     * a group that still has living members, so group events can still count them.
     */
    static int activeHead;
    static int dormantHead;
    static int freeHead;
    static int deadHead;
    /**
     * Cover points stored as x, y, type, facing angle and occupant row (-1 when free). Type 0
     * marks an unused entry. Slots 0 to 7 are for friendlies and 8 to 15 for enemies.
     */
    static short[][] coverPoints = new short[16][5];
    /**
     * Formation offsets from the player for each of eight facings and eight slots, in world
     * pixels. loadTables rotates them once from formationTable.
     */
    static short[][][] formationOffsets = new short[8][8][2];
    static int frameCounter;
    /**
     * Camera cell key from the previous update; the starting value of -1 makes the first update
     * rebucket objects.
     */
    static int lastBucketKey;
    /**
     * Squared pixel distance from the last lineOfSight call, set even when the call fails.
     */
    static int lastSightDistance;
    static short portraitFrame;
    static short messageId;
    /**
     * Time the current message opened; update ignores the dismiss keys for 500 ms after it.
     */
    static long messageTime;
    /**
     * When set, closing the current message ends the mission with result 1; script command 150
     * sets it.
     */
    static boolean endAfterMessage;
    /**
     * Queue of up to ten pop-up alerts: text id, portrait frame (-1 for none) and frames to show.
     * Entry 0 is on screen, and the rest move up a place when its timer runs out.
     */
    static short[] alertTexts = new short[10];
    static short[] alertFrames = new short[10];
    static short[] alertTimers = new short[10];
    /**
     * Message panel rectangle laid out by initScreen: full width less a 5-pixel margin on each
     * side, in the lower half of the screen.
     */
    static int panelX;
    static int panelY;
    static int panelWidth;
    static int panelHeight;
    static int missionResult;
    /**
     * UI mode: 0 runs the world and 2 shows a message panel with objects frozen. savedUiMode holds
     * the mode to restore when the panel closes.
     */
    static short uiMode;
    static short savedUiMode;
    /**
     * Player flag bits used here: 1 draws the aim line, 2 kills anyone outside zone 3, 4 marks a
     * script error, 8 runs a cutscene (letterbox, no aiming), 0x10 means a strike is under way,
     * 0x20 means the player is on a mounted gun, 0x40 means the player is in zone 2, and 0x80
     * means the player is on a ledge. Bits 8, 0x20 and 0x100 freeze player control, and bits 8 and
     * 0x100 cancel damage to the player.
     */
    static short playerFlags;
    /**
     * Sum of COD3.frameDelta over frames spent in play mode.
     */
    static int playTime;
    static int viewCols;
    static int viewRows;
    /**
     * Off-screen ring of tiles made of whole 24-pixel tiles with two spare per axis, so it is
     * always more than one tile larger than the screen. drawBackground tiles it four times so its
     * wrap-around seam never shows.
     */
    static Image bufferImage;
    static Graphics bufferGraphics;
    static int bufferWidth;
    static int bufferHeight;
    static int bufferCols;
    static int bufferRows;
    /**
     * 32 particles of 8 ints each: type, frames of life, x and y in 8.8 fixed point, and a
     * direction byte. particleHead is the next slot to overwrite, so the 33rd particle replaces
     * the oldest one.
     */
    static int[] particles = new int[256];
    static int particleHead;
    /**
     * Side result shared by several searches (findCoverPoint, findNearestVisible, findAimedTarget,
     * followPath). Each caller reads it straight after its own call, before another search
     * overwrites it.
     */
    static int lastDistance;
    /**
     * Soldier tallies for each side. updateObjects rebuilds them, and spawnSoldier and
     * dismissSoldier adjust them so script commands 125 and 126 can loop toward a target count.
     */
    static int friendlyCount;
    static int enemyCount;
    /**
     * Frames of alarm left after any damage, sighting or scatter; soldiers at cover of type 2
     * react to it.
     */
    static int alarmTimer;
    /**
     * Current script, its length and the next read position; each command's operands follow it
     * inline.
     */
    static short[] script;
    static short scriptLength;
    static short scriptPos;
    /**
     * Ring of 16 pending script jumps (target position and mode). queueEvent fills it and
     * dispatchEvent takes one per wait; a target of -1 marks an empty entry.
     */
    static short[] eventTargets = new short[16];
    static short[] eventModes = new short[16];
    static int eventHead;
    /**
     * Script return stack of 8 levels shared by calls, loop bodies and event handlers. savedWaits
     * holds the wait mode to restore when a level returns, and loopCounters holds the repeats left
     * for a loop.
     */
    static short[] callStack = new short[8];
    static short[] loopCounters = new short[8];
    static short[] savedWaits = new short[8];
    static short stackDepth;
    /**
     * Group given to objects the script spawns. Group 0 means no group, so such objects raise no
     * events.
     */
    static short scriptGroup;
    /**
     * Row that most script commands act on: normally the last object spawned or selected.
     */
    static short scriptObject;
    /**
     * What the script is paused for. 0 runs, 1 or 167 wait for a queued event, 128 waits for group
     * flags, 256 waits for a key, and any other value waits for matching eventFlags bits.
     */
    static short waitMode;
    /**
     * Bits raised for the script between runs: 2 when the timer expires, 8 when a message closes,
     * 0x40 when the camera is at rest. runScript clears them at the end of each run.
     */
    static short eventFlags;
    /**
     * Counts down once per runScript; reaching 0 raises event bit 2.
     */
    static short waitTimer;
    /**
     * Text shown as a banner, which takes the place of alerts and the aim cursor; -1 hides it.
     */
    static short bannerTextId;
    /**
     * Bit n set means weapon n (0 to 18) can be selected.
     */
    static int weaponMask;
    /**
     * Frames left to show the current weapon's name under its icon.
     */
    static int weaponNameTimer;
    /**
     * Cursor aiming stage for weapon kinds 3 and 6: 0 off, 1 cursor opened with the key still
     * down, 2 cursor active, 3 waiting for release. While it is above 0 the player stands still
     * and the camera follows the cursor.
     */
    static int aimMode;
    /**
     * Consecutive frames the fire key mask 0x20800 has been down; 5 or more counts as a hold.
     * Mounting and leaving guns use the same count.
     */
    static int holdCount;
    /**
     * Phase of the spread wave that oscillate reads; it grows while the key is held, by the
     * weapon's spread speed times 16.
     */
    static int spreadPhase;
    /**
     * Frames until the current weapon can act again. A frame that ends with it above 0 has fired,
     * so it also spends a round of clipRounds.
     */
    static int cooldown;
    static int clipRounds;
    /**
     * Aim cursor position in world pixels, with its per-frame speed and the angle from the player
     * to the cursor.
     */
    static int cursorX = 0;
    static int cursorY = 0;
    static int cursorSpeed = 0;
    static int cursorAngle;
    /**
     * Picks the crosshair sprite: the strike designator shows sprite 19 at all times, and other
     * cursor weapons show sprite 18 when ready.
     */
    static boolean lockedAim;
    /**
     * Lock-on state for weapon kinds 0 and 2: the locked object (-1 for none), the stage (0 pick,
     * 1 holding, 2 ready) and frames since the lock last moved.
     */
    static int aimTarget;
    static int fireState;
    static int aimTicks;
    /**
     * Set when a message is closed so the confirming key press does not also fire the weapon;
     * cleared once the fire keys are up.
     */
    static boolean waitFireRelease;
    /**
     * Debug view: freezes the world, frees the camera to freeCamX and freeCamY, and draws markers
     * and labels on objects.
     */
    static boolean debugDraw = false;
    static int freeCamX = 0;
    static int freeCamY = 0;
    static int debugCounter = 0;
    static int reservedState;
    /**
     * Per-level sprite numbers copied from levelTable in startLevel: soldier sheets for each side,
     * weapon icons and portraits.
     */
    static int friendlySpriteBase;
    static int enemySpriteBase;
    static int weaponSprite;
    static int portraitSprite;
    /**
     * Fixed-point point where the last lineOfSight call was stopped by a wall, or -1; used to
     * place a spark when a shot misses.
     */
    static int blockedX;
    static int blockedY;
    /**
     * Frames between shots for engaging soldiers of each side. Script command 152 sets them and
     * both start at 4.
     */
    static short friendlyFireInterval;
    static short enemyFireInterval;
    static int levelParam;
    /**
     * Frames until health starts to regenerate; each hit on the player resets it to 30.
     */
    static int regenDelay;
    /**
     * Frames of health bar blinking while the player regenerates.
     */
    static short healthFlash;
    /**
     * Per group: column 0 gathers every event bit raised by any member, and column 1 the bits that
     * every member has raised.
     */
    static short[][] groupFlags = new short[16][2];
    /**
     * Eight condition slots, each holding a clause count, a mode, a script target, then up to
     * three clauses of group, mask and flag column. conditionIndex is the slot that 166 commands
     * add clauses to.
     */
    static short[][] conditions = new short[8][12];
    static int conditionIndex;
    /**
     * Letterbox bar size that grows while a cutscene runs and shrinks after; the bars are drawn
     * 1.5 times this tall.
     */
    static int letterboxSize;
    /**
     * Members of each group on the active and dormant lists, counted afresh each frame by
     * countGroups.
     */
    static short[] groupCounts = new short[16];
    /**
     * Group, mask and flag column that wait mode 128 watches (script command 167).
     */
    static short watchGroup;
    static short watchMask;
    static short watchColumn;
    /**
     * Three objective markers in world pixels; an x of -1 hides one.
     */
    static short[][] markers = new short[3][2];
    /**
     * Eight one-shot trigger boxes as left, top, right and bottom in world pixels; a left of -1
     * disables a box.
     */
    static short[][] triggerBoxes = new short[8][4];
    /**
     * 24 paths of up to 16 points, each point holding x and y in world pixels and a flag byte; an
     * x of -1 ends a path.
     */
    static short[][][] pathPoints = new short[24][16][3];
    static short[][] scripts;
    /**
     * Open only while loadTables runs, then dropped.
     */
    static InputStream tabStream;
    static DataInputStream tabReader;
    /**
     * Decoder state for each of three input streams: byte buffers and read positions for streams
     * other than 0, plus the pending run length and repeated value for each stream.
     */
    static byte[][] buffers = new byte[3][];
    static int[] bufferPos = new int[3];
    static int[] runCount = new int[3];
    static int[] runValue = new int[3];
    static InputStream resourceStream = null;
    static DataInputStream resourceReader = null;
    /**
     * Packed RGB colours chosen by health bar length / 4; five entries cover bar lengths 0 to 16.
     */
    static final int[] healthColors = {16711680, 16744448, 65280, 65280, 65280};
    /**
     * Small facing nudges for soldiers looking around in state 2, indexed over a 16-frame cycle.
     */
    static byte[] wanderOffsets = {0, 0, 0, 0, 1, 1, 1, 1, 1, 0, 0, -1, -1, -1, -1, 0};
    /**
     * Cumulative x, y steps that walk the eight neighbours of a cell in a ring; see navigate.
     */
    static final int[] neighbourOffsets = {0, -1, 1, 0, 0, 1, 0, 1, -1, 0, -1, 0, 0, -1, 0, -1};
    /**
     * Debris sprite numbers indexed by column 1 of a type 11 object.
     */
    static int[] debrisSprites = {28, 27, 14, 15};
    /**
     * Types that spawnObject may overwrite, in order of preference, when no row is free.
     */
    static int[] sacrificeTypes = {10, 11, 9};
    /**
     * Ten triples of debris variant and x, y offset in world pixels, read by type 9 bursts.
     */
    static int[] burstTable = {2, 0, 0, 3, -12, 4, 3, 8, -12, 3, -11, -16, 2, 11, 14, 3, -6, 8, 3, 12, 6, 3, 16, -8, 3,
            9, 8, 3, -6, -4};
    /**
     * Eight direction steps in 8.8 fixed point. Entry d is the x step and entry d + 2 the y step,
     * which is why the table has ten entries.
     */
    static final int[] particleVelocities = {0, 181, 256, 181, 0, -181, -256, -181, 0, 181};
    /**
     * Facing index for each mix of the four low direction key bits (1, 2, 4, 8); -1 for no keys or
     * for opposing keys.
     */
    static final int[] directionTable = {-1, 6, 2, -1, 0, 7, 1, -1, 4, 5, 3, -1, -1, -1, -1, -1};
    static final int[] cheatCodes = {1607218, 7375206, 4681878};
    /**
     * Packed RGB colour for each particle type.
     */
    static final int[] particleColors = {12632319, 255, 65280, 16776960, 12632256, 8421504, 12632256, 8421472,
            9474160, 9113093, 16777024};
    /**
     * Pixels to lift a dying soldier's sprite on each death frame.
     */
    static int[] deathOffsets = {2, 4, 6, 7, 8, 7, 6, 4, 2};
    /**
     * Tables loaded from /tab by loadTables in a fixed order: levels, the quarter wave table,
     * formation slots, unit stats, tint data, weapons and sprite numbers.
     */
    static int[][] levelTable;
    static short[] sineTable;
    static short[] formationTable;
    static int[][] unitTable;
    static short[] sceneData;
    static int[] loadOrder;
    static int[] weaponTable;
    static short[] spriteTable;

    /**
     * Reads /tab first, because everything after it, including the formation rotation at the end
     * of loadTables, depends on those tables. The random pool is filled here once, so every level
     * in a session draws from the same 256 bytes.
     */
    GameWorld(COD3 owner) {
        loadTables();
        game = owner;
        initScreen();
        bufferImage = null;
        for (int i = 0; i < 256; i++) {
            randomTable[i] = (byte) random.nextInt();
        }
        randomIndex = 0;
        reservedValue = 0;
        reservedCount = 0;
        tileOriginX = 0;
        tileOriginY = 0;
    }

    /**
     * Takes the view size from the GameScreen canvas and lays out the message panel across the
     * lower half of the screen, starting at the vertical centre with a 5-pixel side margin.
     */
    static void initScreen() {
        screenHeight = GameScreen.canvasHeight;
        screenWidth = GameScreen.canvasWidth;
        centerX = GameScreen.halfWidth;
        centerY = GameScreen.halfHeight;
        viewCols = screenWidth / 16 + 2;
        viewRows = screenHeight / 16 + 2;
        panelX = 5;
        panelY = centerY;
        panelWidth = screenWidth - 10;
        panelHeight = centerY - 15;
    }

    static void resetClip() {
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    static void pauseWorld() {}

    /**
     * Resets per-level state and builds the level for Effects.level. The order matters: levelTable
     * values come first, then map and paths, then fresh object lists, because the script run below
     * spawns objects and uses paths. That first script run places the player and the opening
     * objects before centerCamera reads the player's row.
     */
    static void startLevel() {
        COD3.stopMusic();
        uiMode = 0;
        missionResult = 0;
        playerFlags = 0;
        frameCounter = 0;
        lastBucketKey = -1;
        playTime = 0;
        shakeTimer = 0;
        weatherFlags = 0;
        alarmTimer = 0;
        cameraMode = 0;
        // Cheat bit 1 unlocks all 19 weapons, since 524287 has bits 0 to 18 set.
        if ((COD3.cheatFlags & 1) != 0) {
            weaponMask = 524287;
        } else {
            weaponMask = 0;
        }
        weaponNameTimer = 30;
        endAfterMessage = false;
        aimMode = 0;
        holdCount = 0;
        spreadPhase = 0;
        cooldown = 0;
        clipRounds = 0;
        aimTarget = -1;
        fireState = 0;
        aimTicks = 0;
        waitFireRelease = false;
        blockedX = -1;
        blockedY = -1;
        friendlyFireInterval = 4;
        enemyFireInterval = 4;
        regenDelay = 0;
        letterboxSize = 0;
        // levelTable row columns read here: 13 a level parameter, 3 and 4 the first friendly and
        // enemy soldier sheets, 5 the weapon icon sheet, 6 the portrait sheet. loadMap, loadPaths
        // and drawTile read columns 0, 1 and 2.
        levelParam = levelTable[Effects.level][13];
        friendlySpriteBase = levelTable[Effects.level][3];
        enemySpriteBase = levelTable[Effects.level][4];
        weaponSprite = levelTable[Effects.level][5];
        portraitSprite = levelTable[Effects.level][6];
        loadMap();
        loadPaths();
        initObjectLists();
        // A type of 0 marks all sixteen cover slots unused; markers and trigger boxes are disabled
        // by -1 in their first column.
        for (int i = 0; i < 16; i++) {
            coverPoints[i][2] = 0;
        }
        for (int i = 0; i < 3; i++) {
            markers[i][0] = -1;
        }
        for (int i = 0; i < 8; i++) {
            triggerBoxes[i][0] = -1;
        }
        // Column 8 picks which script from /tab drives this level.
        loadScript(scripts[levelTable[Effects.level][8]]);
        // Row 0 is the first row spawnObject takes after initObjectLists, so the script's first
        // spawn must be the player.
        playerIndex = 0;
        focusX = -1;
        focusY = -1;
        // Runs the script once so its opening commands spawn the player and the first objects
        // before the camera is placed.
        runScript();
        centerCamera();
        updateCamera();
        // The tile buffer is fully repainted because the camera jumped; scrollTiles only handles
        // moves of a few tiles.
        redrawTiles();
        // Zeroing each particle's life field, at offset 1 of each 8-int slot, hides all 32
        // particles.
        for (int i = 0; i < 32; i++) {
            particles[i * 8 + 1] = 0;
        }
        COD3.gameScreen.setSoftKeys(47, 32, 40, 0);
        COD3.gameScreen.clearKeys();
        // Set again after the opening script run, which can change the mode.
        uiMode = 0;
    }

    /**
     * Advances the world one frame. While a message panel is open (uiMode 2), objects stay frozen
     * but the script, shake, weather, camera and pause key keep running; closing the panel uses up
     * the frame. Order: cursor, group counts, script, shake, alarm, then objects, collisions and
     * the distance map, then weather and camera.
     */
    static void update() {
        // frameCounter stops while a message is shown, so behaviours timed by frame phase pick up
        // where they paused.
        if (uiMode != 2) {
            frameCounter++;
        }
        if (uiMode == 2) {
            Effects.animate(4, false);
            // The 500 ms guard stops a key still held from the previous screen from closing the
            // message at once.
            if ((COD3.pressedKeys & 0x20a00) != 0 && System.currentTimeMillis() - messageTime >= 500L) {
                COD3.playSound(2);
                uiMode = savedUiMode;
                COD3.gameScreen.setSoftKeys(47, 32, 40, 0);
                // Event bit 8 wakes a script waiting in mode 8. waitFireRelease stops the
                // confirming key press from also firing the weapon.
                eventFlags |= 8;
                waitFireRelease = true;
                // Set by script command 150: once its closing message is read, the mission ends
                // with result 1.
                if (endAfterMessage) {
                    COD3.gameActive = false;
                    Effects.setScreen(Effects.ScreenResult, 0);
                    COD3.gameState = COD3.StatePaused;
                    missionResult = 1;
                }
                return;
            }
        }
        // The cursor only moves with no banner up and no cutscene (player flag 8); updateCamera
        // uses the same test to follow it.
        if (aimMode > 0 && bannerTextId == -1 && (playerFlags & 8) == 0) {
            moveCursor();
        }
        // Group counts are refreshed before the script runs, so spawners and script checks see
        // this frame's numbers.
        countGroups();
        if (!debugDraw) {
            runScript();
        }
        shakeX = 0;
        shakeY = 0;
        // Shake alternates axes. With a timer of 5, the view shifts 4 pixels vertically, then 3
        // horizontally, then 2 vertically, and so on down to 0.
        if (shakeTimer > 0) {
            shakeTimer--;
            if ((shakeTimer & 1) == 0) {
                shakeY = shakeTimer;
            } else {
                shakeX = shakeTimer;
            }
        }
        if (alarmTimer > 0) {
            alarmTimer--;
        }
        // World simulation only runs in play mode. debugDraw also freezes it so the free camera
        // can look around.
        if (uiMode == 0 && !debugDraw) {
            playTime = playTime + COD3.frameDelta;
            updateObjects();
            resolveCollisions();
            updateDistanceMap();
        }
        updateWeather();
        updateCamera();
        // The key bit 0x400 opens the pause screen and silences audio; world state is kept as is.
        if ((COD3.pressedKeys & 0x400) != 0) {
            Effects.setScreen(Effects.ScreenPause, 0);
            COD3.silenceAudio();
            COD3.gameState = COD3.StatePaused;
        }
    }

    /**
     * Draws one frame back to front: depth lists are rebuilt for the current camera, then the
     * background, objects and particles. HUD parts only draw in the game state. The overlays
     * exclude each other: a banner hides alerts and the aim cursor, and an alert hides the cursor.
     */
    static void draw() {
        sortByDepth();
        drawBackground();
        drawObjects();
        drawParticles();
        if (COD3.gameState == COD3.StateGame) {
            // A dead player (state 18) gets no health bar.
            if (objects[playerIndex][2] != 18) {
                drawHealthBar(playerIndex);
            }
            // Objective markers are hidden while aiming so the cursor stays clear.
            if (aimMode == 0) {
                drawMarkers();
            }
            if (uiMode != 2) {
                if (bannerTextId != -1) {
                    drawBanner(bannerTextId);
                } else if (alertTimers[0] > 0) {
                    drawAlert();
                } else if (aimMode == 1 || aimMode == 2) {
                    // The ellipse shows the cursor's reach. moveCursor keeps the cursor within
                    // sqrt(43072), about 207 world pixels, of the player; that is about 311 screen
                    // pixels, hence a 624-pixel diameter around the player's screen position.
                    resetClip();
                    graphics.setColor(16711680);
                    drawEllipse((objects[playerIndex][5] + (objects[playerIndex][5] >> 1) >> 8) - cameraX,
                            (objects[playerIndex][6] + (objects[playerIndex][6] >> 1) >> 8) - cameraY, 624, 624, false);
                    // Cursor world pixels become screen pixels by the same 1.5 scale used for
                    // objects.
                    int screenCursorX = cursorX + (cursorX >> 1) - cameraX;
                    int screenCursorY = cursorY + (cursorY >> 1) - cameraY;
                    // The strike designator (weapon kind 6) always shows crosshair 19; other
                    // cursor weapons show crosshair 18 only once the cooldown is over.
                    if (lockedAim) {
                        Sprite.draw(graphics, COD3.sprites[19], screenCursorX, screenCursorY, 768);
                    } else if (cooldown == 0) {
                        Sprite.draw(graphics, COD3.sprites[18], screenCursorX, screenCursorY, 768);
                    }
                }
            }
            // While a cutscene runs, the letterbox grows by 8 per frame up to 24 and shrinks the
            // same way afterwards. Each bar is 1.5 times that tall, so 36 pixels at full size,
            // with a one-pixel line on its inner edge.
            if ((playerFlags & 8) != 0) {
                if (letterboxSize < 24) {
                    letterboxSize += 8;
                }
            } else if (letterboxSize > 0) {
                letterboxSize -= 8;
            }
            int barHeight = letterboxSize + (letterboxSize >> 1);
            if (barHeight > 0) {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, barHeight);
                graphics.fillRect(0, screenHeight - barHeight, screenWidth, barHeight);
                graphics.setColor(16777215);
                graphics.fillRect(0, barHeight, screenWidth, 1);
                graphics.fillRect(0, screenHeight - barHeight, screenWidth, 1);
            } else {
                // The HUD only shows when there is no letterbox, so the two never overlap.
                drawHud();
            }
            // Low-health warning: text 119 of text set 1 appears once health falls below a quarter
            // of the player type's maximum.
            if (objects[playerIndex][13] < unitTable[1][1] >> 2) {
                Effects.drawText(1, 119, 0, screenWidth, centerX, screenHeight - 2 - COD3.sprites[25].getHeight(),
                        Graphics.BOTTOM | Graphics.HCENTER);
            }
            // Message panel: a filled box with an inset frame, the text clipped to the inner area
            // and scrolled by Effects.scrollOffset, a scroll bar, and the speaker portrait above
            // the box. Portrait frame 3 skips the portrait.
            if (uiMode == 2) {
                resetClip();
                graphics.setColor(0);
                graphics.fillRect(panelX, panelY, panelWidth + 6, panelHeight);
                graphics.setColor(6320224);
                graphics.drawRect(panelX + 2, panelY + 2, panelWidth - 4 + 6, panelHeight - 4);
                graphics.setClip(panelX + 5, panelY + 14, panelWidth - 10, panelHeight - 24);
                Effects.drawText(0, messageId, 0, panelWidth - 20, panelX + 5, panelY + 14 - Effects.scrollOffset,
                        Graphics.TOP | Graphics.LEFT);
                resetClip();
                Effects.drawScrollBar(screenWidth - 10, panelY + 14, panelHeight - 24);
                if (portraitFrame != 3) {
                    drawSpriteFrame(portraitSprite, panelX, panelY - COD3.sprites[portraitSprite].cellHeightAt(0),
                            portraitFrame, 0, 0);
                }
            }
        }
    }

    static void drawDebugText(String text, int x, int y) {
        resetClip();
        COD3.fonts[0].drawString(graphics, text, x, y, 0);
    }

    /**
     * Draws a text as a banner centred at a quarter of the screen height, wrapped to the screen
     * width less 4.
     */
    static void drawBanner(int textId) {
        resetClip();
        Effects.drawText(0, textId, 0, screenWidth - 4, centerX, centerY >> 1, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Rebuilds the draw-order lists from the active list. An object's band is its screen y minus
     * 1.5 times its unitTable height (column 3), divided by 4 and clamped to 0..79; flag 8 forces
     * the first band and flag 0x10 the last. Example: world y 100, height 10, cameraY 30 gives 150
     * - 30 - 15 = 105, band 26. Each object is pushed onto the front of its band's list, so within
     * a band the later active objects are drawn first.
     */
    static void sortByDepth() {
        for (int i = 0; i < 80; i++) {
            depthBuckets[i] = -1;
        }
        for (int obj = activeHead; obj != -1; obj = objects[obj][4]) {
            int bucket = (objects[obj][6] >> 8) + (objects[obj][6] >> 9) - cameraY - unitTable[objects[obj][0]][3]
                    - (unitTable[objects[obj][0]][3] >> 1) >> 2;
            if (bucket < 0) {
                bucket = 0;
            }
            if (bucket >= 80) {
                bucket = 79;
            }
            if ((objects[obj][11] & 8) != 0) {
                bucket = 0;
            } else if ((objects[obj][11] & 0x10) != 0) {
                bucket = 79;
            }
            objects[obj][18] = depthBuckets[bucket];
            depthBuckets[bucket] = (short) obj;
        }
    }

    /**
     * Moves the aim cursor in world pixels. Its speed grows by 1 each frame a key is held and
     * resets to 0 when none is; each direction key adds or subtracts the speed, and a digit
     * direction adds a table-scaled step. If the move would leave the circle of squared radius
     * 43072 around the player, the cursor is put back and the speed halved, and the move is
     * retried until it fits or the speed reaches 0. Example: speed 6 overshoots, 3 still
     * overshoots, 1 fits.
     */
    static void moveCursor() {
        int oldX = cursorX;
        int oldY = cursorY;
        boolean searching = true;
        if (COD3.lastKeyState == 0) {
            cursorSpeed = 0;
        } else {
            cursorSpeed++;
        }
        while (searching) {
            // Key masks 0x4004, 0x100008, 0x10001 and 0x40002 move the cursor up, down, left and
            // right; updatePlayer uses the same masks for ledge jumps.
            if ((COD3.lastKeyState & 0x4004) != 0) {
                cursorY -= cursorSpeed;
            }
            if ((COD3.lastKeyState & 0x100008) != 0) {
                cursorY += cursorSpeed;
            }
            if ((COD3.lastKeyState & 0x10001) != 0) {
                cursorX -= cursorSpeed;
            }
            if ((COD3.lastKeyState & 0x40002) != 0) {
                cursorX += cursorSpeed;
            }
            if (COD3.digitDirection != -1) {
                cursorX = cursorX + (cosTable(COD3.digitDirection << 5) * cursorSpeed >> 8);
                cursorY = cursorY + (sinTable(COD3.digitDirection << 5) * cursorSpeed >> 8);
            }
            // Clamped to the 1024-pixel map on both axes.
            if (cursorX < 0) {
                cursorX = 0;
            }
            if (cursorX >= 1024) {
                cursorX = 1023;
            }
            if (cursorY < 0) {
                cursorY = 0;
            }
            if (cursorY >= 1024) {
                cursorY = 1023;
            }
            int dx = cursorX - (objects[playerIndex][5] >> 8);
            int dy = cursorY - (objects[playerIndex][6] >> 8);
            // cursorAngle is updated on every try so weapon code can turn the player toward the
            // final cursor position.
            cursorAngle = angleOf(dx, dy);
            if (dx * dx + dy * dy > 43072) {
                cursorX = oldX;
                cursorY = oldY;
                cursorSpeed >>= 1;
            } else {
                searching = false;
            }
            if (cursorSpeed == 0) {
                searching = false;
            }
        }
    }

    /**
     * Sizes the ring buffer in whole 24-pixel tiles with two spare per axis. For a 176-pixel-wide
     * screen that is 9 columns, 216 pixels.
     */
    static void createBuffer() {
        bufferCols = screenWidth / 24 + 2;
        bufferRows = screenHeight / 24 + 2;
        bufferWidth = bufferCols * 24;
        bufferHeight = bufferRows * 24;
        bufferImage = Image.createImage(bufferWidth, bufferHeight);
        bufferGraphics = bufferImage.getGraphics();
    }

    /**
     * Draws the ring buffer so that each buffer pixel, which holds screen-scale world position
     * modulo the buffer size, lands at its place on screen. One copy anchored top-left and one
     * anchored right at the same point cover the wrap seam horizontally, and the bottom anchors do
     * the same vertically. Example: bufferWidth 216 and cameraX 300 give drawX 132; the
     * right-anchored copy spans -84..132 and shows buffer x 84, world 300, at screen 0.
     */
    static void drawBackground() {
        if (bufferImage == null) {
            createBuffer();
        }
        int drawX = bufferWidth - cameraX % bufferWidth + shakeX;
        int drawY = bufferHeight - cameraY % bufferHeight + shakeY;
        resetClip();
        graphics.drawImage(bufferImage, drawX, drawY, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(bufferImage, drawX, drawY, Graphics.TOP | Graphics.RIGHT);
        graphics.drawImage(bufferImage, drawX, drawY, Graphics.BOTTOM | Graphics.LEFT);
        graphics.drawImage(bufferImage, drawX, drawY, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * Draws one tile from the level's tile sheet (levelTable column 2). Map bytes are signed, so
     * 256 is added to get 0..255 before the mirror test; e.g. byte -126 becomes 130 and is drawn
     * as tile 2 with flag 1.
     */
    static final void drawTile(Graphics target, int tile, int x, int y) {
        int tileSprite = levelTable[Effects.level][2];
        if (tile < 0) {
            tile += 256;
        }
        // Tiles from 128 up are the mirrored versions of the lower ones.
        if (tile >= 128) {
            tile -= 128;
            COD3.sprites[tileSprite].drawFrame(target, x, y, tile, 1);
        } else {
            COD3.sprites[tileSprite].drawFrame(target, x, y, tile, 0);
        }
    }

    /**
     * Repaints the whole ring buffer from the tile origin, one column at a time. Each tile goes to
     * its wrapped buffer position, so later scrollTiles steps line up with it. Rows and columns
     * past 63 repeat the last map row or column instead of going off the map.
     */
    static void redrawTiles() {
        int col = tileOriginX / 24;
        int startRow = tileOriginY / 24;
        int bufX = tileOriginX % bufferWidth;
        int startBufY = tileOriginY % bufferHeight;
        for (int c = 0; c < bufferCols; c++) {
            int row = startRow;
            int bufY = startBufY;
            for (int r = 0; r < bufferRows; r++) {
                drawTile(bufferGraphics, tileMap[col][row], bufX, bufY);
                bufY = (bufY + 24) % bufferHeight;
                if (row < 63) {
                    row++;
                }
            }
            bufX = (bufX + 24) % bufferWidth;
            if (col < 63) {
                col++;
            }
        }
    }

    /**
     * Keeps the ring buffer in step with the camera by painting only the tiles that come into
     * view. Each loop handles one axis and direction and repeats, one tile per pass, until the
     * origin's tile matches the camera's, so camera moves of several tiles are covered. A new
     * column on the right is painted into the buffer position the leftmost column held, which is
     * free because the buffer holds exactly bufferCols columns. Each loop stops at the map edge.
     */
    static void scrollTiles() {
        if (bufferImage == null) {
            createBuffer();
        }
        while (cameraX / 24 > tileOriginX / 24) {
            // The column coming in on the right lies bufferCols tiles past the origin.
            int col = tileOriginX / 24 + bufferCols;
            int row = tileOriginY / 24;
            int bufX = tileOriginX % bufferWidth;
            int bufY = tileOriginY % bufferHeight;
            if (col >= 64) {
                break;
            }
            for (int n = 0; n < bufferRows; n++) {
                drawTile(bufferGraphics, tileMap[col][row], bufX, bufY);
                bufY = (bufY + 24) % bufferHeight;
                if (++row >= 64) {
                    break;
                }
            }
            tileOriginX += 24;
        }
        while (cameraX / 24 < tileOriginX / 24) {
            // Moving left, the column just before the origin is painted into the position that
            // held the rightmost column, one tile before the origin's position in wrap order.
            int col = tileOriginX / 24 - 1;
            int row = tileOriginY / 24;
            int bufX = (tileOriginX + bufferWidth - 24) % bufferWidth;
            int bufY = tileOriginY % bufferHeight;
            if (col < 0) {
                break;
            }
            for (int n = 0; n < bufferRows; n++) {
                drawTile(bufferGraphics, tileMap[col][row], bufX, bufY);
                bufY = (bufY + 24) % bufferHeight;
                if (++row >= 64) {
                    break;
                }
            }
            tileOriginX -= 24;
        }
        while (cameraY / 24 > tileOriginY / 24) {
            // Vertical moves paint a whole row across bufferCols columns in the same way.
            int row = tileOriginY / 24 + bufferRows;
            int col = tileOriginX / 24;
            int bufY = tileOriginY % bufferHeight;
            int bufX = tileOriginX % bufferWidth;
            if (row >= 64) {
                break;
            }
            for (int n = 0; n < bufferCols; n++) {
                drawTile(bufferGraphics, tileMap[col][row], bufX, bufY);
                bufX = (bufX + 24) % bufferWidth;
                if (++col >= 64) {
                    break;
                }
            }
            tileOriginY += 24;
        }
        while (cameraY / 24 < tileOriginY / 24) {
            int row = tileOriginY / 24 - 1;
            int col = tileOriginX / 24;
            int bufY = (tileOriginY + bufferHeight - 24) % bufferHeight;
            int bufX = tileOriginX % bufferWidth;
            if (row < 0) {
                break;
            }
            for (int n = 0; n < bufferCols; n++) {
                drawTile(bufferGraphics, tileMap[col][row], bufX, bufY);
                bufX = (bufX + 24) % bufferWidth;
                if (++col >= 64) {
                    break;
                }
            }
            tileOriginY -= 24;
        }
    }

    /**
     * Draws each active objective marker. On screen it is frame 5 of sheet 29; off screen it
     * becomes an arrow clamped to a 12-pixel margin (plus the letterbox) on the line from the
     * player, with each edge clamp sliding the point along that line by similar triangles.
     * Example: player at screen (100, 80) and marker at (-40, 20): the left clamp gives y = 80 +
     * (12 - 100) * (20 - 80) / (-40 - 100) = 43 with integer division, and x = 12.
     */
    static void drawMarkers() {
        int right = screenWidth - 12;
        int top = 12 + letterboxSize;
        int bottom = screenHeight - 12 - letterboxSize;
        int px = (objects[playerIndex][5] + (objects[playerIndex][5] >> 1) >> 8) - cameraX;
        int py = (objects[playerIndex][6] + (objects[playerIndex][6] >> 1) >> 8) - cameraY;
        for (int m = 0; m < 3; m++) {
            if (markers[m][0] != -1) {
                int mx = markers[m][0] + (markers[m][0] >> 1);
                int my = markers[m][1] + (markers[m][1] >> 1);
                boolean onScreen = true;
                // The arrow points along the world-pixel bearing from player to marker, rounded to
                // one of eight directions.
                int dir = angleIndex(angleOf(markers[m][0] - (objects[playerIndex][5] >> 8),
                        markers[m][1] - (objects[playerIndex][6] >> 8)));
                int sx = mx - cameraX;
                int sy = my - cameraY;
                // Clamp off-screen markers to the screen edge along the line from the player.
                if (sx < 12) {
                    if (sx != px) {
                        sy = py + (12 - px) * (sy - py) / (sx - px);
                    }
                    sx = 12;
                    onScreen = false;
                }
                if (sx > right) {
                    if (sx != px) {
                        sy = py + (right - px) * (sy - py) / (sx - px);
                    }
                    sx = right;
                    onScreen = false;
                }
                if (sy < top) {
                    if (sy != py) {
                        sx = px + (top - py) * (sx - px) / (sy - py);
                    }
                    sy = top;
                    onScreen = false;
                }
                if (sy > bottom) {
                    if (sy != py) {
                        sx = px + (bottom - py) * (sx - px) / (sy - py);
                    }
                    sy = bottom;
                    onScreen = false;
                }
                if (onScreen) {
                    drawSpriteFrame(29, sx, sy, 5, 0, 768);
                } else {
                    drawDirectional(29, sx, sy, dir, 0, 768);
                }
            }
        }
    }

    /**
     * Draws the player's HUD: the aim line while a throw or launch is being held (player flag 1),
     * the weapon icon with its clip bar and name, frame column 25 of sheet 25 at the bottom left,
     * and a ledge marker from sheet 26 while player flag 0x80 is set.
     */
    static void drawHud() {
        int px = (objects[playerIndex][5] + (objects[playerIndex][5] >> 1) >> 8) - cameraX;
        int py = (objects[playerIndex][6] + (objects[playerIndex][6] >> 1) >> 8) - cameraY;
        if ((playerFlags & 1) != 0) {
            drawAimLine(px, py - 3, objects[playerIndex][24], 65280);
        }
        // Weapon icons are one column with a row per weapon number modulo 6; weapon 18 has its own
        // row, 6.
        if (objects[playerIndex][23] != -1) {
            if (objects[playerIndex][23] != 18) {
                drawSpriteFrame(weaponSprite, 2, 2, 0, objects[playerIndex][23] % 6, 0);
            } else {
                drawSpriteFrame(weaponSprite, 2, 2, 0, 6, 0);
            }
            resetClip();
            int iconWidth = COD3.sprites[weaponSprite].getWidth();
            int barY = COD3.sprites[weaponSprite].cellHeightAt(0) + 4;
            // Clip bar fill = (icon width - 2) * rounds left / clip size; e.g. a 30-pixel icon
            // with 3 of 6 rounds fills 14 pixels. Only the empty frame shows during a cooldown.
            if (clipRounds > 0) {
                graphics.setColor(0);
                graphics.fillRect(1, barY, iconWidth, 4);
                if (cooldown == 0) {
                    graphics.setColor(49152);
                    int fill = (iconWidth - 2) * clipRounds / weaponTable[objects[playerIndex][23] * 8 + 3];
                    graphics.fillRect(2, barY + 1, fill, 2);
                }
            }
            if (weaponNameTimer > 0) {
                weaponNameTimer--;
                // Name text ids start at 321, one per weapon number.
                COD3.fonts[0].drawString(graphics, 321 + objects[playerIndex][23], 2, barY + 5,
                        Graphics.TOP | Graphics.LEFT);
            }
        }
        int bottom = GameScreen.softKeyY - 2;
        drawSpriteFrame(25, 2, bottom, objects[playerIndex][25], 0, 65536);
        if ((playerFlags & 0x80) != 0) {
            // Ledge zones 6 to 9 map to frames 0 to 3 of the ledge sheet.
            drawSpriteFrame(26, centerX, bottom, objects[playerIndex][15] - 6, 0, 65792);
        }
    }

    /**
     * Draws an aiming segment from one to two steps of the table value / 16 along angle, with the
     * vertical part squashed to three quarters. It draws a black shadow at ground level, then a
     * darker copy (colour >> 1 & 0xefefef) 26 pixels up and the full colour one pixel above that.
     */
    static void drawAimLine(int x, int y, int angle, int color) {
        int dx = cosTable(angle) >> 4;
        int dy = sinTable(angle) >> 4;
        resetClip();
        int squashedY = (dy >> 1) + (dy >> 2);
        int endX = dx << 1;
        int endY = squashedY << 1;
        graphics.setColor(0);
        graphics.drawLine(x + dx, y + squashedY, x + endX, y + endY);
        y -= 26;
        graphics.setColor(color >> 1 & 0xefefef);
        graphics.drawLine(x + dx, y + squashedY, x + endX, y + endY);
        y--;
        graphics.setColor(color);
        graphics.drawLine(x + dx, y + squashedY, x + endX, y + endY);
    }

    /**
     * Draws a 16-pixel health bar under the object: length = health * 16 / the player type's
     * maximum, at least 1. Its colour is healthColors[length / 4]; e.g. half health gives length 8
     * and entry 2. While healthFlash is counting, or the bar is 4 pixels or shorter, even frames
     * draw it white, which makes it blink.
     */
    static void drawHealthBar(int index) {
        int length = (objects[index][13] << 4) / unitTable[1][1];
        if (length == 0) {
            length = 1;
        }
        if (healthFlash > 0) {
            healthFlash--;
        }
        resetClip();
        int x = (objects[index][5] + (objects[index][5] >> 1) >> 8) - cameraX;
        int y = (objects[index][6] + (objects[index][6] >> 1) >> 8) - cameraY + 4;
        int height = 4;
        graphics.setColor(0);
        graphics.drawRect(x - 9, y, 17, height);
        if (healthFlash <= 0 && length > 4 || (frameCounter & 1) != 0) {
            graphics.setColor(healthColors[length >> 2]);
        } else {
            graphics.setColor(16777215);
        }
        graphics.fillRect(x - 8, y + 1, length, height - 1);
    }

    /**
     * Chooses the camera target in priority order: debug free camera, aim cursor, script focus
     * point, or the player with a lead along its facing, raised 15 pixels. It turns the target
     * into a desired top-left in screen-scale pixels and moves toward it according to cameraMode.
     * After clamping to the map it scrolls the tile buffer, rebuckets objects and marks the
     * distance map when the camera enters a new 16-pixel cell, and sets event bit 0x40 when the
     * camera did not move.
     */
    static void updateCamera() {
        int oldX = cameraX;
        int oldY = cameraY;
        int maxStep = 16;
        int maxX = 1536 - screenWidth;
        int maxY = 1536 - screenHeight - 64 - 32;
        int targetX;
        int targetY;
        if (debugDraw) {
            targetX = freeCamX;
            targetY = freeCamY;
        } else if (aimMode > 0 && bannerTextId == -1 && (playerFlags & 8) == 0) {
            targetX = cursorX;
            targetY = cursorY;
        } else if (focusX != -1 && focusY != -1) {
            targetX = focusX;
            targetY = focusY;
        } else {
            int angle = objects[playerIndex][7];
            targetX = (objects[playerIndex][5] >> 8) + (cosTable(angle) >> 3);
            targetY = (objects[playerIndex][6] >> 8) - 15 + (sinTable(angle) >> 3);
        }
        // target * 1.5 converts world pixels to screen scale, and subtracting half the screen
        // centres the target.
        int desiredX = targetX + (targetX >> 1) - centerX;
        int desiredY = targetY + (targetY >> 1) - centerY;
        int deltaX = cameraX - desiredX;
        int deltaY = cameraY - desiredY;
        switch (cameraMode) {
            case 0:
                // Mode 0 moves a quarter of the gap, at most 64 per frame. Example: camera 100
                // with desired 300 goes to 150, then 187.
                cameraX += desiredX - cameraX >> 2;
                if (cameraX > oldX + 64) {
                    cameraX = oldX + 64;
                } else if (cameraX < oldX - 64) {
                    cameraX = oldX - 64;
                }
                cameraY += desiredY - cameraY >> 2;
                if (cameraY > oldY + 64) {
                    cameraY = oldY + 64;
                } else if (cameraY < oldY - 64) {
                    cameraY = oldY - 64;
                }
                break;
            case 1:
            case 2:
                if (cameraMode == 2) {
                    maxStep = 128;
                }
                // Modes 1 and 2 move a quarter of the gap with a minimum of 1, so the camera
                // settles exactly, capped at 16, or 128 in mode 2. Negative gaps round toward
                // minus infinity when shifted: -10 >> 2 is -3.
                if (deltaX > 0) {
                    if (deltaX < 4) {
                        deltaX = 1;
                    } else {
                        deltaX >>= 2;
                    }
                    if (deltaX > maxStep) {
                        deltaX = maxStep;
                    }
                } else if (deltaX < 0) {
                    if (deltaX > -4) {
                        deltaX = -1;
                    } else {
                        deltaX >>= 2;
                    }
                    if (deltaX < -maxStep) {
                        deltaX = -maxStep;
                    }
                }
                cameraX -= deltaX;
                if (deltaY > 0) {
                    if (deltaY < 4) {
                        deltaY = 1;
                    } else {
                        deltaY >>= 2;
                    }
                    if (deltaY > maxStep) {
                        deltaY = maxStep;
                    }
                } else if (deltaY < 0) {
                    if (deltaY > -4) {
                        deltaY = -1;
                    } else {
                        deltaY >>= 2;
                    }
                    if (deltaY < -maxStep) {
                        deltaY = -maxStep;
                    }
                }
                cameraY -= deltaY;
                break;
            case 3:
                // Mode 3 pans at a fixed 4 pixels per axis and stops within 4 of the target.
                if (desiredX > cameraX + 4) {
                    cameraX += 4;
                }
                if (desiredX < cameraX - 4) {
                    cameraX -= 4;
                }
                if (desiredY > cameraY + 4) {
                    cameraY += 4;
                }
                if (desiredY < cameraY - 4) {
                    cameraY -= 4;
                }
                break;
            default:
                break;
        }
        // Map limits in screen scale: 1536 is 1024 * 1.5 wide. The bottom limit leaves out a
        // further 96, so 1440 = 960 * 1.5, the height that moveObject allows.
        if (cameraX < 0) {
            cameraX = 0;
        }
        if (cameraX > maxX) {
            cameraX = maxX;
        }
        if (cameraY < 0) {
            cameraY = 0;
        }
        if (cameraY > maxY) {
            cameraY = maxY;
        }
        scrollTiles();
        // The key changes by 1 for every 16 pixels of x and by 16 for every 16 pixels of y, so
        // crossing a 16-pixel boundary on either axis triggers a rebucket and a distance map
        // rebuild.
        int bucketKey = (cameraY & ~0xf) + (cameraX >> 4);
        if (bucketKey != lastBucketKey) {
            rebucketObjects();
            distanceMapDirty = true;
            lastBucketKey = bucketKey;
        }
        // Event bit 0x40 lets a script wait for a camera pan to finish.
        if (oldX == cameraX && oldY == cameraY) {
            eventFlags |= 0x40;
        } else {
            eventFlags &= ~0x40;
        }
    }

    /**
     * Snaps the camera straight onto the player-follow target that updateCamera would otherwise
     * ease toward; startLevel uses it so the first frame does not pan in.
     */
    static void centerCamera() {
        int angle = objects[playerIndex][7];
        cameraX = (objects[playerIndex][5] + (objects[playerIndex][5] >> 1) >> 8) - centerX + (cosTable(angle) >> 3);
        cameraY = (objects[playerIndex][6] + (objects[playerIndex][6] >> 1) >> 8) - centerY - 15
                + (sinTable(angle) >> 3);
    }

    /**
     * Chains every row into the free list in index order, row 0 first, and empties the other three
     * lists.
     */
    static void initObjectLists() {
        activeHead = -1;
        dormantHead = -1;
        freeHead = 0;
        deadHead = -1;
        for (int i = 0; i < 140; i++) {
            objects[i][4] = i + 1;
        }
        objects[139][4] = -1;
    }

    /**
     * Takes a row for a new object and sets it up from unitTable[type]: column 1 of the table is
     * health, 4 the flag bits, 5 and 6 the attack and hit masks. A free row goes to the front of
     * the active list. With no free rows it reuses, in place, the first active row flagged 4, else
     * the first active row of type 10, 11 or 9 in that order, else row 1; these reused rows are
     * not relinked. Column 4 survives the wipe so the row stays on its list.
     */
    static short spawnObject(int type, int x, int y) {
        int slot = -1;
        if (freeHead == -1) {
            for (int obj = activeHead; obj != -1; obj = objects[obj][4]) {
                if ((objects[obj][11] & 4) != 0) {
                    slot = obj;
                    break;
                }
            }
            if (slot == -1) {
                System.out.println("Sacrificing an object");
                for (int t = 0; t < sacrificeTypes.length; t++) {
                    for (int obj = activeHead; obj != -1; obj = objects[obj][4]) {
                        if (objects[obj][0] == sacrificeTypes[t]) {
                            slot = obj;
                            // Pushing t past the end ends the outer loop once the inner loop
                            // breaks.
                            t = sacrificeTypes.length;
                            break;
                        }
                    }
                }
                if (slot == -1) {
                    System.out.println("Run out of objects");
                    slot = 1;
                }
            }
        } else {
            slot = freeHead;
            freeHead = objects[slot][4];
            objects[slot][4] = activeHead;
            activeHead = slot;
        }
        int next = objects[slot][4];
        // All 32 columns are wiped, so fields not set below start at 0; -1 marks no weapon, no
        // cover, no target and no path.
        for (int i = 0; i < 32; i++) {
            objects[slot][i] = 0;
        }
        objects[slot][4] = next;
        objects[slot][0] = type;
        objects[slot][5] = x;
        objects[slot][6] = y;
        objects[slot][13] = unitTable[type][1];
        objects[slot][11] = unitTable[type][4];
        objects[slot][23] = -1;
        objects[slot][17] = -1;
        objects[slot][20] = -1;
        objects[slot][27] = -1;
        objects[slot][29] = unitTable[type][5];
        objects[slot][30] = unitTable[type][6];
        return (short) slot;
    }

    /**
     * Unlinks a row from the active list by searching for the row before it. The row is freed if
     * it has no group; otherwise retireObject keeps it on the dead list so group events can still
     * count it. Only rows on the active list may be passed in.
     */
    static void releaseObject(int index) {
        if (index != activeHead) {
            for (int obj = activeHead; obj != -1; obj = objects[obj][4]) {
                if (objects[obj][4] == index) {
                    objects[obj][4] = objects[index][4];
                    break;
                }
            }
        } else {
            activeHead = objects[index][4];
        }
        if (objects[index][19] == 0) {
            objects[index][4] = freeHead;
            freeHead = index;
        } else {
            retireObject(index);
        }
    }

    /**
     * Moves a grouped row onto the dead list and raises event bit 1 for it. The row goes on the
     * dead list first so raiseEvent's all-members test counts it. If no active or dormant member
     * of the group is left, every dead member is freed at once.
     */
    static void retireObject(int index) {
        int group = objects[index][19];
        objects[index][4] = deadHead;
        deadHead = index;
        raiseEvent(index, 1);
        for (int obj = activeHead; obj != -1; obj = objects[obj][4]) {
            if (objects[obj][19] == group) {
                return;
            }
        }
        for (int obj = dormantHead; obj != -1; obj = objects[obj][4]) {
            if (objects[obj][19] == group) {
                return;
            }
        }
        freeGroup(group);
    }

    /**
     * Moves every dead row of a group to the free list. next is read before the row is relinked so
     * the walk stays on the dead list, and each removal searches again from the head for the row
     * before it.
     */
    static void freeGroup(int group) {
        int next;
        for (int obj = deadHead; obj != -1; obj = next) {
            next = objects[obj][4];
            if (objects[obj][19] == group) {
                if (obj != deadHead) {
                    for (int prev = deadHead; prev != -1; prev = objects[prev][4]) {
                        if (objects[prev][4] == obj) {
                            objects[prev][4] = objects[obj][4];
                            break;
                        }
                    }
                } else {
                    deadHead = objects[obj][4];
                }
                objects[obj][4] = freeHead;
                freeHead = obj;
            }
        }
    }

    /**
     * Splits objects by distance from the view centre. Dormant rows within 300 world pixels on
     * both axes move to the active list. Active rows outside that box move to the dormant list, or
     * straight to the free list if flagged 4; rows flagged 2 stay active anywhere. The view centre
     * is in screen-scale pixels, so (v << 9) / 3 = v * 256 / 1.5 turns it into a fixed-point world
     * position, and 76800 is 300 << 8.
     */
    static void rebucketObjects() {
        int viewX = cameraX + centerX;
        int viewY = cameraY + centerY;
        int dormant = dormantHead;
        int dormantPrev = dormantHead;
        int dormantNext;
        for (; dormant != -1; dormant = dormantNext) {
            dormantNext = objects[dormant][4];
            int dx = objects[dormant][5] - (viewX << 9) / 3;
            int dy = objects[dormant][6] - (viewY << 9) / 3;
            if (dx > -76800 && dx < 76800 && dy > -76800 && dy < 76800) {
                // prev trails the last row kept on the list. When the head is removed, prev moves
                // to the new head so the next kept row still links correctly.
                if (dormant == dormantHead) {
                    dormantHead = objects[dormant][4];
                    dormantPrev = dormantHead;
                } else {
                    objects[dormantPrev][4] = objects[dormant][4];
                }
                // Woken rows go on the front of the active list; the active pass below sees them
                // but keeps them, since they are in range.
                objects[dormant][4] = activeHead;
                activeHead = dormant;
            } else {
                dormantPrev = dormant;
            }
        }
        int active = activeHead;
        int activePrev = activeHead;
        int activeNext;
        for (; active != -1; active = activeNext) {
            activeNext = objects[active][4];
            int dx = objects[active][5] - (viewX << 9) / 3;
            int dy = objects[active][6] - (viewY << 9) / 3;
            if ((objects[active][11] & 2) == 0 && (dx <= -76800 || dx >= 76800 || dy <= -76800 || dy >= 76800)) {
                if (active == activeHead) {
                    activeHead = objects[active][4];
                    activePrev = activeHead;
                } else {
                    objects[activePrev][4] = objects[active][4];
                }
                if ((objects[active][11] & 4) != 0) {
                    objects[active][4] = freeHead;
                    freeHead = active;
                } else {
                    objects[active][4] = dormantHead;
                    dormantHead = active;
                }
            } else {
                activePrev = active;
            }
        }
    }

    /**
     * Removes dormant rows flagged for removal (flag 1), freeing ungrouped ones and retiring
     * grouped ones. Script commands 141 and 177 call it because they can flag rows parked off
     * screen, and updateObjects only visits active rows.
     */
    static void purgeDormant() {
        int next;
        for (int obj = dormantHead; obj != -1; obj = next) {
            next = objects[obj][4];
            if ((objects[obj][11] & 1) != 0) {
                if (obj != dormantHead) {
                    for (int prev = dormantHead; prev != -1; prev = objects[prev][4]) {
                        if (objects[prev][4] == obj) {
                            objects[prev][4] = objects[obj][4];
                            break;
                        }
                    }
                } else {
                    dormantHead = objects[obj][4];
                }
                if (objects[obj][19] == 0) {
                    objects[obj][4] = freeHead;
                    freeHead = obj;
                } else {
                    retireObject(obj);
                }
            }
        }
    }

    /**
     * Runs one simulation step. It removes active rows flagged 1, updates the player, then handles
     * every remaining active row by type while counting soldiers on each side. Rows taken from the
     * free list during the walk go on the front of the list, so they are first handled next frame.
     */
    static void updateObjects() {
        int next;
        for (int obj = activeHead; obj != -1; obj = next) {
            // next is read first because releaseObject relinks the row.
            next = objects[obj][4];
            if ((objects[obj][11] & 1) != 0) {
                releaseObject(obj);
            }
        }
        updatePlayer();
        friendlyCount = 0;
        enemyCount = 0;
        for (int obj = activeHead; obj != -1; obj = objects[obj][4]) {
            switch (objects[obj][0]) {
                case 2:
                    friendlyCount++;
                    updateSoldier(obj, true);
                    break;
                case 3:
                    enemyCount++;
                    updateSoldier(obj, false);
                    break;
                // Type 4 is a spawner. Column 2 is its mode (0 off; 2 also removes itself when the
                // player comes close), 22 the group it fills and 14 that group's limit, 12 a timer
                // checked against the interval in 25, 23 and 24 squared outer and inner player
                // ranges, 21 the type to spawn, 27 an optional path, and 9 the spawns left.
                case 4:
                    {
                        // Nothing happens while the spawner is off or the group is full. The timer
                        // only advances once those tests pass, and a spawn needs it to have
                        // reached the interval.
                        if (objects[obj][2] == 0 || groupCounts[objects[obj][22]] >= objects[obj][14]
                                || objects[obj][12]++ < objects[obj][25]) {
                            break;
                        }
                        int dx = objects[playerIndex][5] - objects[obj][5] >> 8;
                        int dy = objects[playerIndex][6] - objects[obj][6] >> 8;
                        int distSq = dx * dx + dy * dy;
                        // With the player inside the inner radius, a mode 2 spawner removes itself
                        // and raises event 16; other modes just wait.
                        if (distSq < objects[obj][24]) {
                            if (objects[obj][2] == 2) {
                                objects[obj][11] |= 1;
                                raiseEvent(obj, 16);
                            }
                            break;
                        }
                        if (distSq > objects[obj][23]) {
                            break;
                        }
                        // The timer restarts at a random value from -15 to 16 so spawns are spread
                        // out. Byte 3 gives -12, so with interval 20 the next spawn comes 32
                        // frames later. A restart at or past the interval becomes 0.
                        objects[obj][12] = (randomTable[randomIndex++ & 0xff] & 0x1f) - 15;
                        if (objects[obj][12] >= objects[obj][25]) {
                            objects[obj][12] = 0;
                        }
                        short spawned = spawnObject(objects[obj][21], objects[obj][5], objects[obj][6]);
                        objects[spawned][19] = objects[obj][22];
                        objects[spawned][7] = objects[obj][7];
                        // With a path set, the spawned object starts following it from point 0 in
                        // state 13.
                        if (objects[obj][27] != -1) {
                            objects[spawned][27] = objects[obj][27];
                            objects[spawned][28] = 0;
                            objects[spawned][2] = 13;
                        }
                        // A starting count of 0 goes negative and never reaches 0 here, so such a
                        // spawner never ends by count.
                        objects[obj][9]--;
                        if (objects[obj][9] == 0) {
                            objects[obj][11] |= 1;
                            raiseEvent(obj, 16);
                        }
                        break;
                    }
                // Type 6 is a delayed blast: on its 40th frame it explodes at its own position and
                // is removed.
                case 6:
                    objects[obj][9]++;
                    if (objects[obj][9] == 40) {
                        objects[obj][11] |= 1;
                        explode(objects[obj][5], objects[obj][6], 448);
                    }
                    break;
                // Type 7 is a called strike. From frame 50 it drops flashes within 32 pixels of
                // itself each frame. On frames 50 and 55 it explodes at offsets (-50, -30) and
                // (60, 40) pixels. On frame 60 it destroys its target outright, explodes at its
                // own position and clears player flag 0x10 so another strike can be called.
                case 7:
                    objects[obj][9]++;
                    if (objects[obj][9] >= 50) {
                        spawnObject(10, objects[obj][5] + ((randomTable[randomIndex++ & 0xff] & 0x3f) - 32 << 8),
                                objects[obj][6] + ((randomTable[randomIndex++ & 0xff] & 0x3f) - 32 << 8));
                    }
                    if (objects[obj][9] == 50) {
                        explode(objects[obj][5] - 12800, objects[obj][6] - 7680, 448);
                    }
                    if (objects[obj][9] == 55) {
                        explode(objects[obj][5] + 15360, objects[obj][6] + 10240, 448);
                    }
                    if (objects[obj][9] == 60) {
                        playerFlags &= ~0x10;
                        objects[obj][11] |= 1;
                        damageObject(objects[obj][20], 99999, 511);
                        explode(objects[obj][5], objects[obj][6], 448);
                    }
                    break;
                // Type 8 is the strike set off by contact (see resolveCollisions): on frame 40 it
                // destroys its target and explodes.
                case 8:
                    objects[obj][9]++;
                    if (objects[obj][9] == 40) {
                        playerFlags &= ~0x10;
                        objects[obj][11] |= 1;
                        damageObject(objects[obj][20], 99999, 448);
                        explode(objects[obj][5], objects[obj][6], 448);
                    }
                    break;
                // Type 9 bursts for 10 frames, each frame dropping one debris object whose variant
                // and pixel offset come from a burstTable triple. The starting triple depends on
                // the row number, so bursts started together differ.
                case 9:
                    {
                        objects[obj][9]++;
                        if (objects[obj][9] >= 10) {
                            objects[obj][11] |= 1;
                            break;
                        }
                        int entry = (objects[obj][9] + (obj << 2)) % 10 * 3;
                        short debris = spawnObject(11, objects[obj][5] + (burstTable[entry + 1] << 8),
                                objects[obj][6] + (burstTable[entry + 2] << 8));
                        objects[debris][1] = burstTable[entry];
                        break;
                    }
                // Type 10 is a short flash: a sound on frame 1, then two rising particles per
                // frame, 8 pixels higher each frame, until it is removed once the counter was 8.
                case 10:
                    if (objects[obj][9] == 1) {
                        COD3.playSound(0);
                    }
                    if (objects[obj][9]++ == 8) {
                        objects[obj][11] |= 1;
                        break;
                    }
                    spawnParticle(7, objects[obj][5], objects[obj][6] - (objects[obj][9] << 11));
                    spawnParticle(8, objects[obj][5], objects[obj][6] - (objects[obj][9] << 11));
                    break;
                // Type 11 debris plays 8 animation steps; variants 2 and up play twice as fast.
                case 11:
                    if (objects[obj][1] >= 2) {
                        objects[obj][9] += 2;
                    } else {
                        objects[obj][9]++;
                    }
                    if (objects[obj][9] >= 8) {
                        objects[obj][11] |= 1;
                    }
                    break;
                // Type 12 is a thrown grenade: 18 frames at 5 table units per frame, 4 frames
                // slowing from 4 to 1, then it lies still. On frame 22 nearby soldiers scatter,
                // and on frame 40 it explodes.
                case 12:
                    {
                        int step = objects[obj][9]++;
                        if (step == 40) {
                            objects[obj][11] |= 1;
                            explode(objects[obj][5], objects[obj][6], 448);
                            break;
                        }
                        if (step < 18) {
                            objects[obj][5] += cosTable(objects[obj][7]) * 5;
                            objects[obj][6] += sinTable(objects[obj][7]) * 5;
                            break;
                        }
                        if (step < 22) {
                            objects[obj][5] += cosTable(objects[obj][7]) * (22 - step);
                            objects[obj][6] += sinTable(objects[obj][7]) * (22 - step);
                            break;
                        }
                        if (step == 22) {
                            scatterFrom(obj);
                        }
                        break;
                    }
                // Type 13 is a shell. Each frame it leaves debris and moves 16 table units along
                // its angle, as long as the collision cell ahead is no taller than its height in
                // column 14. A taller cell stops it with a flash, leaving the map removes it, and
                // it is removed after its ninth step in any case. Hits on objects are handled in
                // resolveCollisions.
                case 13:
                    {
                        int nextX = objects[obj][5] + (cosTable(objects[obj][7]) << 4);
                        int nextY = objects[obj][6] + (sinTable(objects[obj][7]) << 4);
                        if (nextX >= 0 && nextX < 262144 && nextY >= 0 && nextY < 245760) {
                            spawnObject(11, objects[obj][5], objects[obj][6]);
                            if ((collisionMap[nextX >> 11][nextY >> 11] & 3) <= objects[obj][14]) {
                                objects[obj][5] = nextX;
                                objects[obj][6] = nextY;
                            } else {
                                objects[obj][11] |= 1;
                                spawnObject(10, objects[obj][5], objects[obj][6]);
                            }
                            if (objects[obj][9]++ == 8) {
                                objects[obj][11] |= 1;
                            }
                            break;
                        }
                        objects[obj][11] |= 1;
                        break;
                    }
                // Types 20 and 21 are tanks. Once destroyed (state 18) they explode on frames 8
                // and 24 and disappear on 24. In state 13 they follow their path, gaining 32 speed
                // per frame up to 768; in state 2 they stop for 30 frames and then take up the
                // path again.
                case 20:
                case 21:
                    {
                        if (objects[obj][2] == 18) {
                            objects[obj][9]++;
                            if (objects[obj][9] == 8 || objects[obj][9] == 24) {
                                explode(objects[obj][5], objects[obj][6], 448);
                            }
                            if (objects[obj][9] == 24) {
                                objects[obj][11] |= 1;
                            }
                            break;
                        }
                        if (objects[obj][2] == 13) {
                            if (objects[obj][8] < 768) {
                                objects[obj][8] += 32;
                            }
                            followPath(obj, objects[obj][8]);
                            objects[obj][11] |= 0x100000;
                        } else {
                            objects[obj][8] = 0;
                            objects[obj][11] &= ~0x100000;
                            if (objects[obj][2] == 2 && objects[obj][12]++ >= 30) {
                                objects[obj][2] = 13;
                                objects[obj][12] = 0;
                            }
                        }
                        if (objects[obj][2] == 0) {
                            objects[obj][20] = -1;
                            break;
                        }
                        // Column 24 is the turret angle. With no target it drifts back to the hull
                        // facing while scanning up to squared range 20000; with a target it turns
                        // an eighth of the gap toward it each frame.
                        int target = objects[obj][20];
                        if (target == -1) {
                            objects[obj][24] = turnToward(objects[obj][24], objects[obj][7], 3);
                            pickTarget(obj, 20000);
                            break;
                        }
                        int aim = objects[obj][24] = turnToward(objects[obj][24], angleBetween(target, obj), 3);
                        if ((frameCounter & 0x1f) == (obj << 2 & 0x1f)) {
                            objects[obj][11] |= 0x20000;
                            shakeTimer = 4;
                            short shell = spawnObject(13, objects[obj][5] + (cosTable(aim) << 5),
                                    objects[obj][6] + (sinTable(aim) << 5));
                            if (objects[obj][0] == 20) {
                                objects[shell][29] = 16;
                            } else {
                                objects[shell][29] = 32;
                            }
                            objects[shell][7] = aim;
                            objects[shell][14] = 2;
                        }
                        break;
                    }
                case 22:
                    {
                        if (objects[obj][14] > 0) {
                            objects[obj][14]--;
                        }
                        int rider = objects[obj][20];
                        if (rider != -1) {
                            objects[rider][25] = 1;
                            switch (objects[rider][0]) {
                                case 1:
                                    {
                                        if ((COD3.lastKeyState & 0x20800) != 0 && ++holdCount >= 5
                                                && objects[obj][14] == 0) {
                                            if (rider == playerIndex) {
                                                playerFlags &= ~0x20;
                                            }
                                            objects[obj][20] = -1;
                                            holdCount = 0;
                                            objects[rider][25] = 0;
                                            objects[obj][14] = 25;
                                            raiseEvent(obj, 16);
                                        }
                                        if ((COD3.lastKeyState & 0x40002) != 0) {
                                            objects[obj][7] = objects[obj][7] - 4 & 0xff;
                                        }
                                        if ((COD3.lastKeyState & 0x10001) != 0) {
                                            objects[obj][7] = objects[obj][7] + 4 & 0xff;
                                        }
                                        break;
                                    }
                                case 2:
                                case 3:
                                    pickTarget(rider, 10000);
                                    if (objects[rider][20] == -1) {
                                        break;
                                    }
                                    objects[obj][7] = turnToward(objects[obj][7], angleBetween(objects[rider][20], obj), 3);
                                    break;
                                default:
                                    break;
                            }
                            objects[obj][24] = objects[obj][7];
                            fireShot(obj, 100);
                            if ((frameCounter & 0xf) == 5) {
                                COD3.playSound(4);
                            }
                            // Keep the gunner seated behind the gun.
                            int seatAngle = objects[obj][7] + 16 & 0xe0;
                            objects[rider][5] = objects[obj][5] - cosTable(seatAngle) * 20;
                            objects[rider][6] = objects[obj][6] - sinTable(seatAngle) * 20;
                            objects[rider][7] = seatAngle;
                        }
                        break;
                    }
                case 23:
                    if ((frameCounter & 0x1f) == (obj << 2 & 0x1f)) {
                        int angle = objects[obj][7];
                        objects[obj][11] |= 0x20000;
                        shakeTimer = 4;
                        short shell = spawnObject(13, objects[obj][5] + (cosTable(angle) << 5),
                                objects[obj][6] + (sinTable(angle) << 5) - 4096);
                        objects[shell][29] = 32;
                        objects[shell][7] = angle;
                        objects[shell][14] = 2;
                    }
                    break;
                case 24:
                    if (objects[obj][2] == 0) {
                        int angle = objects[obj][7];
                        for (int side = 0; side < 2; side++) {
                            int slot = 8;
                            while (slot < 16) {
                                if (coverPoints[slot][2] != 0) {
                                    slot++;
                                    continue;
                                }
                                int forward = 5;
                                int lateral;
                                if (side == 0) {
                                    lateral = -10;
                                    coverPoints[slot][3] = 224;
                                } else {
                                    lateral = 10;
                                    coverPoints[slot][3] = 32;
                                }
                                int offsetX = lateral * sinTable(angle) - forward * cosTable(angle) >> 8;
                                int offsetY = -(lateral * cosTable(angle) + forward * sinTable(angle) >> 8);
                                coverPoints[slot][0] = (short) (offsetX + (objects[obj][5] >> 8));
                                coverPoints[slot][1] = (short) (offsetY + (objects[obj][6] >> 8));
                                coverPoints[slot][3] = (short) (coverPoints[slot][3] + angle & 0xff);
                                coverPoints[slot][2] = 4;
                                coverPoints[slot][4] = -1;
                                break;
                            }
                        }
                        objects[obj][2] = 1;
                    }
                    if ((frameCounter & 0x7f) == (obj << 2 & 0x7f)) {
                        for (int other = activeHead; other != -1; other = objects[other][4]) {
                            if (objects[other][0] == 3) {
                                int dx = objects[obj][5] - objects[other][5] >> 8;
                                int dy = objects[obj][6] - objects[other][6] >> 8;
                                if (dx > -30 && dx < 30 && dy > -30 && dy < 30 && distanceSq(playerIndex, obj) > 3000) {
                                    spawnObject(10, objects[obj][5], objects[obj][6]);
                                    scatterFrom(spawnObject(6, objects[playerIndex][5], objects[playerIndex][6]));
                                    shakeTimer = 4;
                                    break;
                                }
                            }
                        }
                    }
                    break;
                case 55:
                    if (objects[obj][9] != 0 && ++objects[obj][9] >= 14) {
                        objects[obj][11] |= 1;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    static void updatePlayer() {
        int player = playerIndex;
        int speed = 0;
        int runSpeed = 1280;
        int oldState = objects[player][2];
        int maxHealth = unitTable[1][1];
        if (regenDelay > 0) {
            regenDelay--;
        }
        if (regenDelay == 0 && objects[player][13] < maxHealth) {
            healthFlash = 12;
            objects[player][13] += 32;
            if (objects[player][13] > maxHealth) {
                objects[player][13] = maxHealth;
            }
        }
        objects[player][12]++;
        objects[player][11] &= ~0x128010;
        objects[player][10] = -1;
        if ((playerFlags & 8) != 0) {
            aimMode = 0;
        }
        if ((playerFlags & 0x128) != 0 && objects[player][2] != 18) {
            return;
        }
        switch (objects[player][2]) {
            case 0:
                {
                    if ((COD3.pressedKeys & 0x200) != 0) {
                        objects[player][25] = 1 - objects[player][25];
                        COD3.playSound(2);
                    }
                    if ((COD3.pressedKeys & COD3.PadRepeat) != 0 && (COD3.pressedKeys & 0x3de00f) != 0) {
                        int zone = objects[player][15];
                        int jumpAngle = -1;
                        // Zones 6 to 9 are ledges that can be jumped down in one direction.
                        if (zone == 6 && (COD3.pressedKeys & 0x4004) != 0) {
                            jumpAngle = 0;
                        } else if (zone == 7 && (COD3.pressedKeys & 0x40002) != 0) {
                            jumpAngle = 64;
                        } else if (zone == 8 && (COD3.pressedKeys & 0x100008) != 0) {
                            jumpAngle = 128;
                        } else if (zone == 9 && (COD3.pressedKeys & 0x10001) != 0) {
                            jumpAngle = 192;
                        }
                        if (jumpAngle != -1) {
                            objects[player][2] = 16;
                            objects[player][7] = jumpAngle;
                            COD3.playSound(3);
                            break;
                        }
                    }
                    if (aimMode > 0) {
                        speed = 0;
                    } else {
                        if ((COD3.lastKeyState & 0xf) != 0) {
                            int dir = directionTable[COD3.lastKeyState & 0xf];
                            if (dir != -1) {
                                objects[player][7] = dir << 5;
                            }
                            speed = runSpeed;
                        }
                        if (COD3.digitDirection != -1) {
                            objects[player][7] = COD3.digitDirection << 5;
                            speed = runSpeed;
                        }
                        if (speed == 0) {
                            objects[player][11] &= ~0x140000;
                        }
                        if ((COD3.pressedKeys & COD3.PadRepeat) != 0 && (COD3.pressedKeys & 0x3de00f) != 0
                                && objects[player][25] == 0) {
                            objects[player][11] |= 0x40000;
                        }
                    }
                    switch (objects[player][25]) {
                        case 1:
                            speed -= speed >> 2;
                            break;
                        default:
                            break;
                    }
                    if (objects[player][15] == 4) {
                        speed >>= 1;
                    }
                    approachSpeed(player, speed, 1024);
                    if ((objects[player][11] & 0x40000) != 0) {
                        moveObject(player, objects[player][8] + (objects[player][8] >> 2), objects[player][7]);
                    } else {
                        moveObject(player, objects[player][8], objects[player][7]);
                    }
                    objects[player][9] += objects[player][8] >> 3;
                    if (objects[player][9] >= 2048) {
                        objects[player][9] -= 2048;
                    }
                    if (objects[player][9] < 0) {
                        objects[player][9] += 2048;
                    }
                    if (speed == 0) {
                        objects[player][11] &= ~0x100000;
                    } else {
                        objects[player][11] |= 0x100000;
                        checkTriggerBoxes();
                    }
                    updateWeapon();
                    break;
                }
            case 16:
                objects[player][5] += cosTable(objects[player][7]) * 10;
                objects[player][6] += sinTable(objects[player][7]) * 10;
                objects[player][11] |= 0x10;
                objects[player][10] = objects[player][12] + 4;
                if (objects[player][10] > 6) {
                    objects[player][10] = 6;
                }
                if (objects[player][12] >= 2 && (collisionMap[objects[player][5] >> 11][objects[player][6] >> 11] & 3) == 0) {
                    objects[player][2] = 0;
                }
                break;
            case 18:
                aimMode = 0;
                fireState = 0;
                objects[player][9]++;
                if (objects[player][9] >= 20) {
                    COD3.gameActive = false;
                    Effects.setScreen(Effects.ScreenResult, 0);
                    COD3.gameState = COD3.StatePaused;
                    missionResult = 1;
                }
                break;
            default:
                break;
        }
        if (oldState != objects[player][2]) {
            objects[player][12] = 0;
        }
        int cover = findCoverPoint(player, true);
        if (lastDistance < 2000) {
            objects[player][17] = cover;
        } else {
            objects[player][17] = -1;
        }
        playerFlags &= ~0xc0;
        if (objects[player][2] != 18) {
            byte zone = zoneMap[objects[player][5] >> 12][objects[player][6] >> 12];
            objects[player][15] = zone;
            switch (zone) {
                case 1:
                    {
                        spawnObject(9, objects[player][5], objects[player][6]);
                        killObject(player);
                        break;
                    }
                case 2:
                    playerFlags |= 0x40;
                    break;
                case 4:
                    if (speed > 0) {
                        spawnParticle(0, objects[player][5], objects[player][6]);
                    }
                    break;
                case 6:
                case 7:
                case 8:
                case 9:
                    playerFlags |= 0x80;
                    break;
                default:
                    break;
            }
            if ((playerFlags & 2) != 0 && zone != 3) {
                killObject(player);
            }
        }
    }

    static void updateWeapon() {
        int player = playerIndex;
        if ((playerFlags & 0x20) == 0) {
            mountNearbyGun(playerIndex);
        }
        if ((playerFlags & 0x20) != 0) {
            return;
        }
        if (objects[player][23] == -1) {
            if ((COD3.lastKeyState & 0x20800) != 0) {
                holdCount++;
            } else {
                holdCount = 0;
            }
            return;
        }
        if (waitFireRelease) {
            if ((COD3.lastKeyState & 0x20800) == 0) {
                waitFireRelease = false;
            }
            return;
        }
        int weapon = objects[player][23] << 3;
        boolean wasHeld;
        if (holdCount >= 5) {
            wasHeld = true;
        } else {
            wasHeld = false;
        }
        boolean released = false;
        if ((COD3.lastKeyState & 0x20800) != 0) {
            holdCount++;
            spreadPhase += weaponTable[weapon + 6] << 4;
        } else {
            if (holdCount > 0) {
                released = true;
            }
            holdCount = 0;
        }
        boolean held;
        if (holdCount >= 5) {
            held = true;
        } else {
            held = false;
        }
        if (cooldown > 0) {
            cooldown--;
            return;
        }
        if (holdCount == 5 && weaponTable[weapon] != 1) {
            spreadPhase = 128;
        }
        int spread = weaponTable[weapon + 7];
        int spreadAngle = objects[player][7] + oscillate(-spread, spread, spreadPhase) & 0xff;
        playerFlags &= ~1;
        int tapDamage = weaponTable[weapon + 4] << 3;
        int aimedDamage = weaponTable[weapon + 5] << 3;
        switch (weaponTable[weapon]) {
            case 0:
            case 2:
                switch (fireState) {
                    case 0:
                        objects[player][7] = objects[player][7] + 16 & 0xe0;
                        objects[player][24] = objects[player][7];
                        if (released) {
                            fireShot(player, tapDamage);
                            cooldown = weaponTable[weapon + 1];
                            COD3.playSound(6);
                        }
                        if (held) {
                            cycleAimTarget();
                            if (aimTarget != -1) {
                                fireState = 1;
                            }
                        }
                        break;
                    case 1:
                        {
                            if (aimTarget == -1) {
                                fireState = 0;
                                break;
                            }
                            aimTicks++;
                            if (aimTicks >= 10) {
                                cycleAimTarget();
                            }
                            if ((COD3.lastKeyState & 0x20800) == 0) {
                                fireState = 2;
                            }
                            break;
                        }
                    case 2:
                        if (aimTarget == -1) {
                            fireState = 0;
                            break;
                        }
                        if (lineOfSight(playerIndex, objects[player][7], aimTarget, 10000, 64, -1) == -1) {
                            aimTarget = -1;
                            fireState = 0;
                            break;
                        }
                        if (held) {
                            fireState = 1;
                            break;
                        }
                        if (released) {
                            int dx = objects[aimTarget][5] - objects[player][5] >> 8;
                            int dy = objects[aimTarget][6] - objects[player][6] >> 8;
                            objects[player][24] = angleOf(dx, dy);
                            fireShot(player, aimedDamage);
                            COD3.playSound(6);
                            cooldown = weaponTable[weapon + 1];
                            aimTarget = -1;
                            fireState = 0;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                {
                    if ((COD3.lastKeyState & 0x20800) != 0) {
                        if (wasHeld) {
                            objects[player][24] = spreadAngle;
                        } else {
                            spreadPhase = 128;
                            objects[player][24] = objects[player][7];
                        }
                        fireShot(player, tapDamage);
                        cooldown = weaponTable[weapon + 1];
                        COD3.playSound(4);
                    }
                    break;
                }
            case 3:
                lockedAim = false;
                switch (aimMode) {
                    case 0:
                        objects[player][7] = objects[player][7] + 16 & 0xe0;
                        objects[player][24] = objects[player][7];
                        if (released) {
                            fireShot(player, tapDamage);
                            cooldown = weaponTable[weapon + 1];
                            COD3.playSound(7);
                        }
                        if (held) {
                            aimMode = 1;
                            cursorX = (objects[player][5] >> 8) + (cosTable(objects[player][7]) >> 2);
                            cursorY = (objects[player][6] >> 8) + (sinTable(objects[player][7]) >> 2) - 5;
                            cursorSpeed = 0;
                            cursorAngle = objects[player][7];
                        }
                        break;
                    case 1:
                        {
                            if ((COD3.lastKeyState & 0x20800) == 0) {
                                aimMode = 2;
                            }
                            break;
                        }
                    case 2:
                        objects[player][7] = cursorAngle;
                        if (released) {
                            objects[player][11] |= 0x20000;
                            objects[player][24] = cursorAngle;
                            int target = findAimedTarget();
                            if (target != -1) {
                                damageObject(target, aimedDamage, 1);
                            }
                            cooldown = weaponTable[weapon + 1];
                            COD3.playSound(7);
                        }
                        if (held) {
                            aimMode = 3;
                        }
                        if ((playerFlags & 8) != 0) {
                            aimMode = 0;
                        }
                        break;
                    case 3:
                        if (released) {
                            aimMode = 0;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 4:
                if (wasHeld) {
                    objects[player][24] = spreadAngle;
                } else {
                    objects[player][24] = objects[player][7];
                }
                if (released) {
                    short shell = spawnObject(13, objects[player][5], objects[player][6]);
                    objects[shell][7] = objects[player][24];
                    objects[shell][14] = 2 - objects[player][25];
                    objects[shell][29] = 16;
                    cooldown = weaponTable[weapon + 1];
                    COD3.playSound(0);
                }
                if (held) {
                    playerFlags |= 1;
                }
                break;
            case 5:
                if (wasHeld) {
                    objects[player][24] = spreadAngle;
                } else {
                    objects[player][24] = objects[player][7];
                }
                if (released) {
                    short grenade = spawnObject(12, objects[player][5], objects[player][6]);
                    objects[grenade][7] = objects[player][24];
                    cooldown = weaponTable[weapon + 1];
                    objects[player][10] = 1;
                    break;
                }
                if (held) {
                    playerFlags |= 1;
                    objects[player][10] = 0;
                }
                break;
            case 6:
                lockedAim = true;
                switch (aimMode) {
                    case 0:
                        {
                            if ((COD3.lastKeyState & 0x20800) != 0) {
                                aimMode = 1;
                                cursorX = (objects[player][5] >> 8) + (cosTable(objects[player][7]) >> 2);
                                cursorY = (objects[player][6] >> 8) + (sinTable(objects[player][7]) >> 2) - 5;
                                cursorSpeed = 0;
                                cursorAngle = objects[player][7];
                            }
                            break;
                        }
                    case 1:
                        {
                            if ((COD3.lastKeyState & 0x20800) == 0) {
                                aimMode = 2;
                            }
                            break;
                        }
                    case 2:
                        {
                            objects[player][7] = cursorAngle;
                            if ((COD3.lastKeyState & 0x20800) != 0) {
                                int target = -1;
                                for (int obj = activeHead; obj != -1; obj = objects[obj][4]) {
                                    if ((objects[obj][11] & 0x200) != 0) {
                                        int dx = cursorX - (objects[obj][5] >> 8);
                                        int dy = cursorY + 16 - (objects[obj][6] >> 8);
                                        if (dx * dx + dy * dy < 1024) {
                                            target = obj;
                                        }
                                    }
                                }
                                if (target != -1) {
                                    callStrike(target, 7);
                                }
                                cooldown = weaponTable[weapon + 1];
                                aimMode = 0;
                            }
                            break;
                        }
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        if (cooldown > 0) {
            clipRounds--;
            if (clipRounds == 0) {
                cooldown += weaponTable[weapon + 2];
                clipRounds = weaponTable[weapon + 3];
            }
        }
        if ((COD3.pressedKeys & COD3.PadHash) != 0) {
            nextWeapon();
        }
    }

    static void callStrike(int target, int type) {
        if ((playerFlags & 0x10) == 0) {
            short strike = spawnObject(type, objects[target][5],
                    objects[target][6] - (unitTable[objects[target][0]][3] << 8));
            objects[strike][20] = target;
            playerFlags |= 0x10;
            COD3.playSound(6);
        }
    }

    static void nextWeapon() {
        weaponNameTimer = 30;
        aimTarget = -1;
        aimMode = 0;
        if (weaponMask == 0) {
            objects[playerIndex][23] = -1;
            return;
        }
        do {
            objects[playerIndex][23]++;
            if (objects[playerIndex][23] >= 19) {
                objects[playerIndex][23] = 0;
            }
        } while ((weaponMask & 1 << objects[playerIndex][23]) == 0);
        reloadWeapon();
        COD3.playSound(2);
    }

    static void reloadWeapon() {
        clipRounds = weaponTable[objects[playerIndex][23] * 8 + 3];
    }

    static void mountNearbyGun(int index) {
        int x = objects[index][5];
        int y = objects[index][6];
        if (index == playerIndex && holdCount < 4) {
            return;
        }
        for (int gun = activeHead; gun != -1; gun = objects[gun][4]) {
            if (objects[gun][0] == 22) {
                int dx = x - objects[gun][5] >> 8;
                int dy = y - objects[gun][6] >> 8;
                if (dx * dx + dy * dy < 500 && objects[gun][20] == -1 && objects[gun][14] == 0) {
                    if (index == playerIndex) {
                        playerFlags |= 0x20;
                    } else {
                        objects[index][2] = 15;
                    }
                    objects[gun][20] = index;
                    objects[gun][29] = objects[index][29];
                    objects[gun][7] = angleBetween(gun, index);
                    objects[gun][14] = 25;
                    holdCount = 0;
                    raiseEvent(gun, 8);
                    aimTarget = -1;
                    aimMode = 0;
                    return;
                }
            }
        }
    }

    static void updateSoldier(int index, boolean friendly) {
        int speed = 640 + ((index & 7) << 7);
        int oldState = objects[index][2];
        int oldMove = objects[index][3];
        objects[index][12]++;
        objects[index][11] &= ~0x128010;
        objects[index][25] = 0;
        objects[index][3] = 0;
        objects[index][10] = -1;
        if (objects[index][31] > 0) {
            objects[index][31]--;
        }
        switch (objects[index][2]) {
            case 0:
                objects[index][2] = 4;
                break;
            case 1:
                if ((index & 7) == (frameCounter & 7)) {
                    int target = findBestTarget(index, objects[index][7], 10000, 50, objects[index][29], 2 - objects[index][25]);
                    if (target != -1) {
                        alertEnemies(index);
                        objects[index][2] = 3;
                        objects[index][20] = target;
                        raiseEvent(index, 8);
                    }
                }
                break;
            case 2:
                if (objects[index][12] >= 60) {
                    objects[index][2] = 1;
                    raiseEvent(index, 16);
                }
                if ((index & 7) == (frameCounter & 7)) {
                    int target = findBestTarget(index, objects[index][7], 10000, 110, objects[index][29], 2 - objects[index][25]);
                    if (target != -1) {
                        alertEnemies(index);
                        objects[index][2] = 3;
                        objects[index][20] = target;
                    }
                }
                objects[index][25] = 1;
                break;
            case 3:
                if (!engageTarget(index, friendly)) {
                    objects[index][2] = 2;
                }
                objects[index][25] = 1;
                break;
            case 4:
                if (findThreat(index) || seekCover(index, friendly)) {
                    break;
                }
                if (distanceSq(playerIndex, index) > 20000) {
                    objects[index][2] = 9;
                    break;
                }
                if ((randomTable[randomIndex++ & 0xff] & 3) == 0) {
                    objects[index][2] = 6;
                    break;
                }
                objects[index][2] = 10;
                break;
            case 5:
                if (engageTarget(index, friendly) && (randomTable[randomIndex++ & 0xff] & 0xf) != 4) {
                    break;
                }
                objects[index][31] = 25;
                if (objects[index][17] != -1) {
                    objects[index][2] = 7;
                    break;
                }
                objects[index][2] = 4;
                break;
            case 6:
                if (findThreat(index) || objects[index][12] <= 16) {
                    break;
                }
                objects[index][2] = 4;
                break;
            case 7:
                {
                    int cover = objects[index][17];
                    if ((objects[index][11] & 0x80000) != 0) {
                        objects[index][2] = 8;
                        objects[index][7] = coverPoints[cover][3];
                        objects[index][11] &= ~0x80000;
                        break;
                    }
                    if ((objects[index][11] & 0x200000) != 0) {
                        coverPoints[cover][4] = -1;
                        objects[index][17] = -1;
                        objects[index][2] = 12;
                        break;
                    }
                    int dx = coverPoints[cover][0] - (objects[index][5] >> 8);
                    int dy = coverPoints[cover][1] - (objects[index][6] >> 8);
                    objects[index][7] = angleOf(dx, dy);
                    int distSq = dx * dx + dy * dy;
                    moveObject(index, speed + (speed >> 1), objects[index][7]);
                    if (distSq < 100) {
                        objects[index][11] |= 0x80000;
                    }
                    objects[index][11] |= 0x100000;
                    break;
                }
            case 8:
                {
                    int phase = frameCounter + (index << 2) + index & 0x1f;
                    int cover = objects[index][17];
                    short coverType = coverPoints[cover][2];
                    short coverAngle = coverPoints[cover][3];
                    switch (coverType) {
                        case 1:
                            findThreat(index);
                            break;
                        case 2:
                            if (findThreat(index) || alarmTimer <= 0 || phase > 20) {
                                break;
                            }
                            objects[index][25] = 1;
                            break;
                        case 3:
                            objects[index][2] = 1;
                            break;
                        case 4:
                            objects[index][25] = 1;
                            objects[index][7] = coverAngle;
                            break;
                        case 5:
                            objects[index][7] = coverAngle;
                            coverAction(index, false, phase, 12);
                            break;
                        case 6:
                            coverAction(index, true, phase, 12);
                            break;
                        case 7:
                            mountNearbyGun(index);
                            break;
                        case 8:
                            coverAction(index, true, phase, 13);
                            break;
                        case 9:
                            objects[index][11] |= 1;
                            break;
                        default:
                            break;
                    }
                    break;
                }
            case 9:
                navigate(index, speed, false);
                if (distanceSq(playerIndex, index) <= 20000) {
                    objects[index][2] = 4;
                }
                break;
            case 10:
                {
                    if (findThreat(index) || seekCover(index, friendly)) {
                        break;
                    }
                    int slot = index & 7;
                    int facing = objects[playerIndex][7] >> 5;
                    int dx = (objects[playerIndex][5] >> 8) + formationOffsets[facing][slot][0] - (objects[index][5] >> 8);
                    int dy = (objects[playerIndex][6] >> 8) + formationOffsets[facing][slot][1] - (objects[index][6] >> 8);
                    int distSq = dx * dx + dy * dy;
                    objects[index][11] &= ~0x100000;
                    if (distSq > 4000) {
                        objects[index][7] = angleOf(dx, dy);
                        moveObject(index, speed, objects[index][7]);
                        objects[index][11] |= 0x100000;
                    }
                    if (distSq < 100) {
                        objects[index][7] = angleOf(dx, dy);
                        moveObject(index, -speed, objects[index][7]);
                        objects[index][11] |= 0x100000;
                    }
                    break;
                }
            case 11:
                objects[index][11] |= 4;
                navigate(index, speed, true);
                break;
            case 12:
                if (objects[index][12] >= 30) {
                    objects[index][2] = 4;
                    break;
                }
                navigate(index, speed, false);
                break;
            case 13:
            case 14:
                if (objects[index][2] == 14) {
                    if (objects[index][20] == -1 && (frameCounter & 7) == (index & 7)) {
                        objects[index][20] = findBestTarget(index, objects[index][7], 10000, 50, objects[index][29],
                                2 - objects[index][25]);
                        if (objects[index][20] != -1) {
                            raiseEvent(index, 8);
                        }
                    }
                    if (engageTarget(index, friendly)) {
                        break;
                    }
                    objects[index][20] = -1;
                }
                followPath(index, speed);
                // Path point flags: normal, half or quarter speed.
                if ((objects[index][11] & 0xf800000) != 0) {
                    if ((objects[index][11] & 0x800000) != 0) {
                        objects[index][11] &= 0xefffff7f;
                    }
                    if ((objects[index][11] & 0x1000000) != 0) {
                        objects[index][11] &= 0xefffffff;
                        objects[index][11] |= 0x80;
                    }
                    if ((objects[index][11] & 0x2000000) != 0) {
                        objects[index][11] &= ~0x80;
                        objects[index][11] |= 0x10000000;
                    }
                    objects[index][11] &= 0xf07fffff;
                }
                break;
            case 16:
                objects[index][5] += cosTable(objects[index][7]) * 10;
                objects[index][6] += sinTable(objects[index][7]) * 10;
                objects[index][11] |= 0x10;
                objects[index][10] = objects[index][12] + 4;
                if (objects[index][10] > 6) {
                    objects[index][10] = 6;
                }
                if (objects[index][12] >= 2 && (collisionMap[objects[index][5] >> 11][objects[index][6] >> 11] & 3) == 0) {
                    objects[index][2] = 4;
                }
                break;
            case 17:
                if (objects[index][12] <= 12 && objects[index][20] != -1) {
                    objects[index][7] = angleBetween(index, objects[index][20]);
                    moveObject(index, speed, objects[index][7]);
                    break;
                }
                objects[index][20] = -1;
                objects[index][2] = 4;
                break;
            case 18:
                objects[index][9]++;
                if (objects[index][9] == 7) {
                    objects[index][11] |= 1;
                }
                break;
            default:
                break;
        }
        if (objects[index][25] == 1) {
            speed -= speed >> 2;
        }
        if (objects[index][15] == 4) {
            speed >>= 1;
        }
        switch (objects[index][3]) {
            case 2:
                {
                    moveObject(index, speed, objects[index][7]);
                    objects[index][11] |= 0x100000;
                    break;
                }
            case 3:
                if (alarmTimer > 0) {
                    moveObject(index, speed + (speed >> 1), objects[index][7]);
                } else {
                    moveObject(index, speed, objects[index][7]);
                }
                objects[index][11] |= 0x100000;
                break;
            default:
                break;
        }
        if (objects[index][2] != 18) {
            objects[index][8] = speed;
            objects[index][9] = objects[index][9] + speed & 0x7ff;
        }
        if (objects[index][2] != oldState || objects[index][3] != oldMove) {
            objects[index][12] = 0;
            objects[index][11] &= ~0x80000;
        }
        if (objects[index][2] != 18) {
            byte zone = zoneMap[objects[index][5] >> 12][objects[index][6] >> 12];
            objects[index][15] = zone;
            switch (zone) {
                case 1:
                    {
                        spawnObject(9, objects[index][5], objects[index][6]);
                        killObject(index);
                        break;
                    }
                case 4:
                    if (speed > 0) {
                        spawnParticle(0, objects[index][5], objects[index][6]);
                    }
                    break;
                case 6:
                case 7:
                case 8:
                case 9:
                    if (objects[index][2] != 13 && objects[index][2] != 14 && (objects[index][11] & 0x8000) != 0) {
                        objects[index][12] = 0;
                        objects[index][2] = 16;
                        objects[index][7] = zone - 6 << 6;
                    }
                    break;
                default:
                    break;
            }
            if (friendly && (playerFlags & 2) != 0 && zone != 3) {
                killObject(index);
            }
        }
    }

    static boolean engageTarget(int index, boolean friendly) {
        int target = objects[index][20];
        if (target == -1) {
            return false;
        }
        if (distanceSq(target, index) > 10000) {
            return false;
        }
        if ((frameCounter & 0x1f) == (index & 0x1f)
                && lineOfSight(index, objects[index][7], target, 10000, 64, 2 - objects[index][25]) == -1) {
            return false;
        }
        objects[index][24] = objects[index][7] = turnToward(objects[index][7], angleBetween(objects[index][20], index), 2);
        if (friendly) {
            if ((frameCounter + index) % friendlyFireInterval == 0) {
                fireShot(index, 80);
            }
            COD3.playSound(4);
        } else {
            if ((frameCounter + index) % enemyFireInterval == 0) {
                fireShot(index, 80);
            }
            COD3.playSound(5);
        }
        return true;
    }

    static boolean seekCover(int index, boolean friendly) {
        int cover = findCoverPoint(index, friendly);
        if (cover != -1) {
            objects[index][17] = cover;
            if (coverPoints[cover][2] != 9) {
                coverPoints[cover][4] = (short) index;
            }
            objects[index][2] = 7;
            return true;
        }
        return false;
    }

    static boolean findThreat(int index) {
        if (objects[index][31] > 0) {
            return false;
        }
        pickTarget(index, 10000);
        if (objects[index][20] != -1) {
            objects[index][2] = 5;
            return true;
        }
        return false;
    }

    static void coverAction(int index, boolean aimed, int phase, int projectile) {
        if (phase < 12) {
            objects[index][25] = 0;
            if (projectile == 13) {
                objects[index][10] = 2;
            } else {
                objects[index][10] = phase >> 2;
            }
            if (phase == 9) {
                if (aimed) {
                    if (projectile == 13) {
                        pickTarget(index, 20000);
                    } else {
                        pickTarget(index, 10000);
                    }
                    int target = objects[index][20];
                    if (target != -1) {
                        objects[index][7] = turnToward(objects[index][7], angleBetween(target, index), 0);
                        short shot = spawnObject(projectile, objects[index][5], objects[index][6]);
                        objects[shot][7] = objects[index][7];
                        objects[shot][14] = 2;
                        if (projectile == 13) {
                            if (objects[index][0] == 3) {
                                objects[shot][29] |= 0x20;
                            } else {
                                objects[shot][29] |= 0x10;
                            }
                        }
                    }
                } else {
                    short shot = spawnObject(projectile, objects[index][5], objects[index][6]);
                    objects[shot][7] = objects[index][7];
                    objects[shot][14] = 2;
                }
            }
        } else if (projectile == 13) {
            objects[index][25] = 0;
        } else {
            objects[index][25] = 1;
        }
    }

    static void navigate(int index, int speed, boolean away) {
        int cellX = objects[index][5] >> 12;
        int cellY = objects[index][6] >> 12;
        byte best = distanceMap[cellX][cellY];
        if (best != 0 && best != 16 && cellX > 0 && cellX < 63 && cellY > 0 && cellY < 63) {
            int offset = 0;
            int bestDir = -1;
            for (int dir = 0; dir < 8; dir++) {
                cellX += neighbourOffsets[offset++];
                cellY += neighbourOffsets[offset++];
                if (distanceMap[cellX][cellY] < best && distanceMap[cellX][cellY] != 0) {
                    bestDir = dir;
                    best = distanceMap[cellX][cellY];
                }
            }
            if (bestDir == -1) {
                objects[index][7] = turnToward(objects[index][7], angleBetween(playerIndex, index), 0);
            } else {
                objects[index][7] = bestDir << 5;
            }
        } else {
            objects[index][7] = turnToward(objects[index][7], angleBetween(playerIndex, index), 0);
        }
        if (away) {
            moveObject(index, speed, objects[index][7] + 128 & 0xff);
        } else {
            moveObject(index, speed, objects[index][7]);
        }
        objects[index][11] |= 0x100000;
    }

    static void followPath(int index, int speed) {
        int path = objects[index][27];
        int point = objects[index][28];
        int dx = pathPoints[path][point][0] - (objects[index][5] >> 8);
        int dy = pathPoints[path][point][1] - (objects[index][6] >> 8);
        objects[index][7] = angleOf(dx, dy);
        lastDistance = dx * dx + dy * dy;
        moveObject(index, speed, objects[index][7]);
        objects[index][11] |= 0x100000;
        if (lastDistance < 100) {
            short pointFlags = pathPoints[path][point][2];
            if ((pointFlags & 4) != 0) {
                raiseEvent(index, 128);
            }
            objects[index][11] |= (pointFlags & 0xf8) << 20;
            if (pathPoints[path][point + 1][0] == -1) {
                raiseEvent(index, 64);
                if ((pointFlags & 1) != 0) {
                    if (objects[index][0] != 20 && objects[index][0] != 21) {
                        objects[index][2] = 0;
                    } else {
                        objects[index][2] = 1;
                    }
                    return;
                }
                if ((pointFlags & 2) != 0) {
                    objects[index][28]--;
                    objects[index][11] |= 0x400000;
                    return;
                }
                objects[index][28] = 0;
                return;
            }
            if ((objects[index][11] & 0x400000) == 0) {
                point++;
            } else if (point == 0) {
                point = 1;
                objects[index][11] &= ~0x400000;
                raiseEvent(index, 32);
            } else {
                point--;
            }
            objects[index][28] = point;
        }
    }

    static void checkTriggerBoxes() {
        int x = objects[playerIndex][5] >> 8;
        int y = objects[playerIndex][6] >> 8;
        for (int box = 0; box < 8; box++) {
            if (triggerBoxes[box][0] != -1 && x >= triggerBoxes[box][0] && x <= triggerBoxes[box][2]
                    && y >= triggerBoxes[box][1] && y <= triggerBoxes[box][3]) {
                triggerBoxes[box][0] = -1;
                raiseEvent(playerIndex, 256 << box);
            }
        }
    }

    static void countGroups() {
        for (int i = 0; i < 16; i++) {
            groupCounts[i] = 0;
        }
        for (int obj = activeHead; obj != -1; obj = objects[obj][4]) {
            groupCounts[objects[obj][19]]++;
        }
        for (int obj = dormantHead; obj != -1; obj = objects[obj][4]) {
            groupCounts[objects[obj][19]]++;
        }
    }

    static void pickTarget(int index, int range) {
        objects[index][20] = -1;
        int target = findNearestVisible(index, objects[index][29]);
        if (lastDistance < range && target != -1 && objects[target][2] != 18) {
            objects[index][20] = target;
        }
    }

    static void fireShot(int index, int damage) {
        objects[index][11] |= 0x20000;
        int target = findBestTarget(index, objects[index][24], 10000, 5, objects[index][29], 2 - objects[index][25]);
        if (target != -1) {
            damageObject(target, damage, 511);
        } else if (blockedX != -1) {
            spawnParticle(10, blockedX, blockedY);
        }
    }

    static int findAimedTarget() {
        int best = -1;
        lastDistance = 80;
        for (int obj = activeHead; obj != -1; obj = objects[obj][4]) {
            if (objects[obj][0] == 3) {
                int dx = cursorX - (objects[obj][5] >> 8);
                int dy = cursorY + 12 - (objects[obj][6] >> 8);
                int distSq = dx * dx + dy * dy;
                if (distSq < lastDistance) {
                    lastDistance = distSq;
                    best = obj;
                }
            }
        }
        if (best == -1) {
            return -1;
        }
        if (lineOfSight(playerIndex, objects[playerIndex][7], best, Integer.MAX_VALUE, 64, 2) == -1) {
            if (blockedX != -1) {
                spawnParticle(10, blockedX, blockedY);
            }
            return -1;
        }
        return best;
    }

    static void explode(int x, int y, int mask) {
        COD3.playSound(0);
        for (int obj = activeHead; obj != -1; obj = objects[obj][4]) {
            if ((objects[obj][30] & mask) != 0) {
                int dx = x - objects[obj][5] >> 8;
                int dy = y - objects[obj][6] >> 8;
                if (dx * dx + dy * dy < 2000) {
                    damageObject(obj, 4000, mask);
                }
            }
        }
        spawnObject(9, x, y);
    }

    static int findCoverPoint(int index, boolean friendly) {
        int best = -1;
        int x = objects[index][5] >> 8;
        int y = objects[index][6] >> 8;
        int first;
        if (friendly) {
            first = 0;
        } else {
            first = 8;
        }
        lastDistance = 83886080;
        for (int slot = first; slot < first + 8; slot++) {
            if (coverPoints[slot][4] == -1 && coverPoints[slot][2] != 0) {
                int dx = x - coverPoints[slot][0];
                int dy = y - coverPoints[slot][1];
                int distSq = dx * dx + dy * dy;
                if (distSq < lastDistance) {
                    lastDistance = distSq;
                    best = slot;
                }
            }
        }
        return best;
    }

    static void cycleAimTarget() {
        int best = -1;
        int bestDist = 8388607;
        for (int obj = activeHead; obj != -1; obj = objects[obj][4]) {
            if ((objects[obj][30] & 1) != 0 && objects[obj][2] != 18) {
                int dist = lineOfSight(playerIndex, objects[playerIndex][7], obj, 10000, 64, -1);
                if (dist != -1 && dist < bestDist && obj != aimTarget) {
                    best = obj;
                    bestDist = dist;
                }
            }
        }
        if (best != -1) {
            aimTarget = best;
        }
        aimTicks = 0;
    }

    static int findNearestVisible(int index, int mask) {
        int best = -1;
        int x = objects[index][5];
        int y = objects[index][6];
        lastDistance = 16777215;
        for (int obj = activeHead; obj != -1; obj = objects[obj][4]) {
            if ((objects[obj][30] & mask) != 0) {
                int dx = x - objects[obj][5] >> 8;
                int dy = y - objects[obj][6] >> 8;
                int distSq = dx * dx + dy * dy;
                if (distSq < lastDistance) {
                    int stepX = dx << 5;
                    int stepY = dy << 5;
                    int rayX = x;
                    int rayY = y;
                    boolean blocked = false;
                    for (int step = 0; step < 7; step++) {
                        if ((collisionMap[rayX >> 11][rayY >> 11] & 3) == 3) {
                            blocked = true;
                            break;
                        }
                        rayX -= stepX;
                        rayY -= stepY;
                    }
                    if (!blocked) {
                        lastDistance = distSq;
                        best = obj;
                    }
                }
            }
        }
        return best;
    }

    static int findBestTarget(int from, int angle, int range, int arc, int mask, int height) {
        int best = -1;
        int bestDist = 8388607;
        for (int obj = activeHead; obj != -1; obj = objects[obj][4]) {
            if ((objects[obj][30] & mask) != 0) {
                int dist = lineOfSight(from, angle, obj, range, arc, height);
                if (dist != -1 && dist < bestDist) {
                    best = obj;
                    bestDist = dist;
                }
            }
        }
        return best;
    }

    static int lineOfSight(int from, int angle, int target, int range, int arc, int height) {
        int dx = objects[target][5] - objects[from][5] >> 8;
        int dy = objects[target][6] - objects[from][6] >> 8;
        int rayX = objects[from][5];
        int rayY = objects[from][6];
        blockedY = -1;
        blockedX = -1;
        lastSightDistance = dx * dx + dy * dy;
        if (lastSightDistance > range) {
            return -1;
        }
        if (lastSightDistance < range >> 2) {
            arc <<= 1;
        }
        int diff = angle - angleOf(dx, dy) & 0xff;
        if (diff < 256 - arc && diff > arc) {
            return -1;
        }
        if (height == -1) {
            height = 3;
        } else {
            int targetHeight = 2 - objects[target][25];
            if (targetHeight < height) {
                height = targetHeight;
            }
        }
        int stepX = dx << 5;
        int stepY = dy << 5;
        for (int step = 0; step < 7; step++) {
            if ((collisionMap[rayX >> 11][rayY >> 11] & 3) > height) {
                blockedX = rayX;
                blockedY = rayY;
                return -1;
            }
            rayX += stepX;
            rayY += stepY;
        }
        return lastSightDistance;
    }

    static int distanceSq(int first, int second) {
        int dx = objects[first][5] - objects[second][5] >> 8;
        int dy = objects[first][6] - objects[second][6] >> 8;
        return dx * dx + dy * dy;
    }

    static void approachSpeed(int index, int target, int step) {
        if (objects[index][8] == target) {
            return;
        }
        if (target >= 0) {
            if (objects[index][8] > target) {
                objects[index][8] -= step << 1;
                if (objects[index][8] < 0) {
                    objects[index][8] = 0;
                }
            } else {
                objects[index][8] += step;
                if (objects[index][8] > target) {
                    objects[index][8] = target;
                }
            }
        } else if (objects[index][8] < target) {
            objects[index][8] += step << 1;
            if (objects[index][8] > 0) {
                objects[index][8] = 0;
            }
        } else {
            objects[index][8] -= step;
            if (objects[index][8] < target) {
                objects[index][8] = target;
            }
        }
    }

    static boolean moveObject(int index, int speed, int angle) {
        int x = objects[index][5];
        int y = objects[index][6];
        int radius = unitTable[objects[index][0]][0] << 8;
        boolean blocked = false;
        if (speed == 0) {
            return false;
        }
        if (speed < 0) {
            speed = -speed;
            angle = angle + 128 & 0xff;
        }
        if ((objects[index][11] & 0x80) != 0) {
            speed >>= 1;
        } else if ((objects[index][11] & 0x10000000) != 0) {
            speed >>= 2;
        }
        int moveX = cosTable(angle) * speed;
        int moveY = sinTable(angle) * speed;
        int newX = x + (moveX >> 8);
        int edgeX;
        if (moveX > 0) {
            edgeX = newX + radius;
            if (edgeX >= 262144) {
                newX = edgeX = objects[index][5];
            }
        } else {
            edgeX = newX - radius;
            if (edgeX < 0) {
                newX = edgeX = objects[index][5];
            }
        }
        if ((collisionMap[edgeX >> 11][y >> 11] & 3) != 0) {
            newX = objects[index][5];
            blocked = true;
        }
        int newY = y + (moveY >> 8);
        int edgeY;
        if (moveY > 0) {
            edgeY = newY + radius;
            if (edgeY >= 245760) {
                newY = edgeY = objects[index][6];
            }
        } else {
            edgeY = newY - radius;
            if (edgeY < 0) {
                newY = edgeY = objects[index][6];
            }
        }
        if ((collisionMap[newX >> 11][edgeY >> 11] & 3) != 0) {
            newY = objects[index][6];
            blocked = true;
        }
        int movedX = newX - objects[index][5];
        int movedY = newY - objects[index][6];
        if (movedX > -64 && movedX < 64 && movedY > -64 && movedY < 64) {
            objects[index][11] |= 0x200000;
        } else {
            objects[index][11] &= ~0x200000;
        }
        objects[index][5] = newX;
        objects[index][6] = newY;
        objects[index][11] |= 0x8000;
        return blocked;
    }

    static int turnToward(int current, int target, int shift) {
        int diff = current - target;
        int snap = 1 << shift;
        if (diff >= -snap && diff <= snap) {
            return target;
        }
        if (diff > 128) {
            target += 256;
        }
        if (diff < -128) {
            target -= 256;
        }
        return current - (current >> shift) + (target >> shift) & 0xff;
    }

    static void resolveCollisions() {
        int first = activeHead;
        while (first != -1) {
            if ((objects[first][11] & 0x400) != 0) {
                first = objects[first][4];
                continue;
            }
            int second = objects[first][4];
            while (second != -1) {
                if ((objects[second][11] & 0x400) != 0) {
                    second = objects[second][4];
                    continue;
                }
                int reach = unitTable[objects[first][0]][0] + unitTable[objects[second][0]][0] << 8;
                int dx = objects[first][5] - objects[second][5];
                if (dx > -reach && dx < reach) {
                    int dy = objects[first][6] - objects[second][6];
                    if (dy > -reach && dy < reach) {
                        int low;
                        int high;
                        if (objects[first][0] < objects[second][0]) {
                            low = first;
                            high = second;
                        } else {
                            low = second;
                            high = first;
                        }
                        if (objects[low][0] == 1) {
                            switch (objects[high][0]) {
                                case 2:
                                    second = objects[second][4];
                                    continue;
                                case 3:
                                    alertEnemies(high);
                                    break;
                                default:
                                    break;
                            }
                            if ((objects[high][11] & 0x100) != 0 && (playerFlags & 0x10) == 0) {
                                objects[high][11] &= ~0x100;
                                callStrike(high, 8);
                                raiseEvent(high, 8);
                            }
                        }
                        if (objects[low][0] == 2 && objects[high][0] == 2 || objects[low][0] == 3 && objects[high][0] == 3) {
                            second = objects[second][4];
                            continue;
                        }
                        if (objects[low][0] == 13 && (objects[low][29] & objects[high][30]) != 0) {
                            objects[low][11] |= 1;
                            damageObject(high, 99999, 511);
                            explode(objects[low][5], objects[low][6], 448);
                            second = objects[second][4];
                            continue;
                        }
                        if (objects[high][0] == 13 && (objects[high][29] & objects[low][30]) != 0) {
                            objects[high][11] |= 1;
                            damageObject(low, 99999, 511);
                            explode(objects[high][5], objects[high][6], 448);
                            second = objects[second][4];
                            continue;
                        }
                        if ((objects[low][11] & objects[high][11] & 0x800) != 0) {
                            // Push both objects apart from their midpoint until they no longer overlap.
                            int iterations = 0;
                            int separation;
                            do {
                                int lowX = objects[low][5];
                                int lowY = objects[low][6];
                                int highX = objects[high][5];
                                int highY = objects[high][6];
                                int midX = lowX + highX >> 1;
                                int midY = lowY + highY >> 1;
                                if ((objects[low][11] & 0x1000) == 0) {
                                    int shift = unitTable[objects[low][0]][2];
                                    int pushedX = lowX + (lowX - midX >> shift);
                                    if (pushedX < 0) {
                                        pushedX = 0;
                                    }
                                    if (pushedX >= 262144) {
                                        pushedX = 262143;
                                    }
                                    if ((collisionMap[pushedX >> 11][lowY >> 11] & 3) != 0) {
                                        pushedX = lowX;
                                    }
                                    int pushedY = lowY + (lowY - midY >> shift);
                                    if (pushedY < 0) {
                                        pushedY = 0;
                                    }
                                    if (pushedY >= 245760) {
                                        pushedY = 245759;
                                    }
                                    if ((collisionMap[pushedX >> 11][pushedY >> 11] & 3) != 0) {
                                        pushedY = lowY;
                                    }
                                    objects[low][5] = pushedX;
                                    objects[low][6] = pushedY;
                                }
                                if ((objects[high][11] & 0x1000) == 0) {
                                    int shift = unitTable[objects[high][0]][2];
                                    int pushedX = highX + (highX - midX >> shift);
                                    if (pushedX < 0) {
                                        pushedX = 0;
                                    }
                                    if (pushedX >= 262144) {
                                        pushedX = 262143;
                                    }
                                    if ((collisionMap[pushedX >> 11][highY >> 11] & 3) != 0) {
                                        pushedX = highX;
                                    }
                                    int pushedY = highY + (highY - midY >> shift);
                                    if (pushedY < 0) {
                                        pushedY = 0;
                                    }
                                    if (pushedY >= 245760) {
                                        pushedY = 245759;
                                    }
                                    if ((collisionMap[pushedX >> 11][pushedY >> 11] & 3) != 0) {
                                        pushedY = highY;
                                    }
                                    objects[high][5] = pushedX;
                                    objects[high][6] = pushedY;
                                }
                                int gapX = objects[low][5] - objects[high][5];
                                if (gapX < 0) {
                                    gapX = -gapX;
                                }
                                int gapY = objects[low][6] - objects[high][6];
                                if (gapY < 0) {
                                    gapY = -gapY;
                                }
                                if (gapX > gapY) {
                                    separation = gapX + (gapY >> 2);
                                } else {
                                    separation = gapY + (gapX >> 2);
                                }
                                iterations++;
                            } while (separation < reach && iterations < 10);
                        }
                    }
                }
                second = objects[second][4];
            }
            first = objects[first][4];
        }
    }

    static void damageObject(int index, int damage, int mask) {
        if ((objects[index][30] & mask) == 0) {
            return;
        }
        if ((objects[index][11] & 0x2001) != 0) {
            return;
        }
        if (objects[index][0] == 14) {
            raiseEvent(index, 16384);
            return;
        }
        if (objects[index][17] != -1) {
            damage >>= 1;
        }
        if (objects[index][25] == 1) {
            damage -= damage >> 2;
        }
        objects[index][13] -= damage;
        alarmTimer = 60;
        if ((objects[index][11] & 0x40) != 0) {
            spawnParticle(9, objects[index][5], objects[index][6] - 4608);
            objects[index][11] |= 0x4000;
        }
        if ((playerFlags & 0x108) != 0 || (COD3.cheatFlags & 2) != 0) {
            if (objects[index][0] == 1) {
                objects[index][13] += damage;
            }
        }
        if (objects[index][0] == 1) {
            regenDelay = 30;
        }
        if (objects[index][13] <= 0) {
            objects[index][11] |= 0x20000000;
            switch (objects[index][0]) {
                case 1:
                    if (objects[index][2] != 18) {
                        killObject(index);
                    }
                    break;
                case 2:
                case 3:
                    if (objects[index][2] != 18) {
                        killObject(index);
                    }
                    break;
                case 20:
                case 21:
                    if (objects[index][2] != 18) {
                        raiseEvent(index, 16);
                        objects[index][2] = 18;
                        objects[index][9] = 0;
                    }
                    break;
                case 55:
                    if (objects[index][9] == 0) {
                        objects[index][9] = 1;
                    }
                    break;
                default:
                    objects[index][11] |= 1;
                    break;
            }
            clearTargeting(index);
        }
    }

    static void updateDistanceMap() {
        switch (distanceMapState) {
            case 0:
                if (!distanceMapDirty) {
                    return;
                }
                distanceMapDirty = false;
                distanceMapState = 1;
                break;
            case 1:
                if (distanceMap[objects[playerIndex][5] >> 12][objects[playerIndex][6] >> 12] == 0) {
                    distanceMapState = 0;
                    return;
                }
                for (int y = 0; y < 64; y++) {
                    for (int x = 0; x < 64; x++) {
                        if (distanceMap[x][y] != 0) {
                            distanceMap[x][y] = 16;
                        }
                    }
                }
                distanceMapState = 2;
                break;
            case 2:
                floodDistance(objects[playerIndex][5] >> 12, objects[playerIndex][6] >> 12, (byte) 1);
                distanceMapState = 0;
                break;
            default:
                break;
        }
    }

    static void floodDistance(int x, int y, byte distance) {
        if (distanceMap[x][y] > distance) {
            distanceMap[x][y] = distance;
            if (x > 0) {
                if (y > 0) {
                    floodDistance(x - 1, y - 1, (byte) (distance + 1));
                }
                floodDistance(x - 1, y, (byte) (distance + 1));
                if (y < 63) {
                    floodDistance(x - 1, y + 1, (byte) (distance + 1));
                }
            }
            if (y > 0) {
                floodDistance(x, y - 1, (byte) (distance + 1));
            }
            floodDistance(x, y, (byte) (distance + 1));
            if (y < 63) {
                floodDistance(x, y + 1, (byte) (distance + 1));
            }
            if (x < 63) {
                if (y > 0) {
                    floodDistance(x + 1, y - 1, (byte) (distance + 1));
                }
                floodDistance(x + 1, y, (byte) (distance + 1));
                if (y < 63) {
                    floodDistance(x + 1, y + 1, (byte) (distance + 1));
                }
            }
        }
    }

    static void drawObjects() {
        int viewX = cameraX - shakeX;
        int viewY = cameraY - shakeY;
        for (int bucket = 0; bucket < 80; bucket++) {
            for (int obj = depthBuckets[bucket]; obj != -1; obj = objects[obj][18]) {
                int x = (objects[obj][5] >> 8) + (objects[obj][5] >> 9) - viewX;
                int y = (objects[obj][6] >> 8) + (objects[obj][6] >> 9) - viewY;
                int anchor;
                if ((objects[obj][11] & 0x20) != 0) {
                    anchor = 65793;
                } else {
                    anchor = 65792;
                }
                resetClip();
                switch (objects[obj][0]) {
                    case 1:
                    case 2:
                    case 3:
                        {
                            boolean enemy;
                            if (objects[obj][0] == 3) {
                                enemy = true;
                            } else {
                                enemy = false;
                            }
                            y += 3;
                            if (objects[obj][2] == 18) {
                                int frame = objects[obj][9];
                                if (frame > 7) {
                                    frame = 7;
                                }
                                drawSoldier(36, enemy, x, y - deathOffsets[frame], frame, 0);
                                break;
                            }
                            int dir = objects[obj][7] + 16 >> 5 & 7;
                            if (objects[obj][10] != -1) {
                                if (objects[obj][10] > 3) {
                                    y -= 8;
                                }
                                drawSoldier(35, enemy, x, y, objects[obj][10], dir);
                                break;
                            }
                            if (objects[obj][2] == 1) {
                                drawSoldier(33, enemy, x, y, 0, dir);
                                break;
                            }
                            if (objects[obj][2] == 2) {
                                drawSoldier(33, enemy, x, y, 8, dir + wanderOffsets[frameCounter + obj & 0xf] & 7);
                                break;
                            }
                            if ((objects[obj][11] & 0x100000) == 0) {
                                switch (objects[obj][25]) {
                                    case 0:
                                        drawSoldier(33, enemy, x, y, 8, dir);
                                        break;
                                    case 1:
                                        drawSoldier(34, enemy, x, y, 0, dir);
                                        break;
                                    default:
                                        break;
                                }
                            } else {
                                switch (objects[obj][25]) {
                                    case 0:
                                        drawSoldier(33, enemy, x, y, frameCounter & 7, dir);
                                        break;
                                    case 1:
                                        drawSoldier(34, enemy, x, y, frameCounter % 6, dir);
                                        break;
                                    default:
                                        break;
                                }
                            }
                            if ((objects[obj][11] & 0x20000) != 0) {
                                objects[obj][11] &= ~0x20000;
                                drawMuzzleFlash(obj, x, y - 26 + (objects[obj][25] << 2));
                            }
                            break;
                        }
                    case 6:
                        if (objects[obj][9] > 10) {
                            graphics.setColor(16711680);
                            int size = objects[obj][9] & 3;
                            drawEllipse(x, y, 24 * size, 24 * size, false);
                        }
                        break;
                    case 7:
                        if (objects[obj][9] < 50) {
                            if ((frameCounter & 2) != 0) {
                                graphics.setColor(16777215);
                            } else {
                                graphics.setColor(16711680);
                            }
                            drawEllipse(x, y, 48, 32, false);
                            drawEllipse(x, y, 24, 16, false);
                            graphics.fillRect(x, y - 18, 1, 36);
                            graphics.fillRect(x - 26, y, 52, 1);
                        }
                        break;
                    case 8:
                        {
                            int target = objects[obj][20];
                            if (target != -1) {
                                x = (objects[target][5] >> 8) + (objects[target][5] >> 9) - viewX;
                                y = (objects[target][6] >> 8) + (objects[target][6] >> 9) - viewY - 22;
                                if (objects[obj][9] >= 30) {
                                    drawSpriteFrame(30, x, y, frameCounter & 1, 0, 768);
                                    break;
                                }
                                drawSpriteFrame(30, x, y, frameCounter >> 1 & 1, 0, 768);
                            }
                            break;
                        }
                    case 10:
                        drawSpriteFrame(17, x, y, objects[obj][9] >> 1, 0, 65792);
                        break;
                    case 11:
                        drawSpriteFrame(debrisSprites[objects[obj][1]], x, y, objects[obj][9] >> 1, 0, 65792);
                        break;
                    case 12:
                        {
                            graphics.setColor(0);
                            graphics.fillRect(x, y, 2, 2);
                            int step = objects[obj][9];
                            if (step < 18) {
                                y -= 18 + (cosTable(step << 3) >> 3);
                            } else {
                                graphics.setColor(16711680);
                                int size = step & 3;
                                drawEllipse(x, y, 24 * size, 16 * size, false);
                            }
                            graphics.setColor(13684944);
                            graphics.fillRect(x - 1, y - 1, 3, 4);
                            graphics.setColor(6316128);
                            graphics.fillRect(x, y, 2, 3);
                            break;
                        }
                    case 20:
                    case 21:
                        {
                            int hullSprite;
                            int turretSprite;
                            if (objects[obj][0] == 20) {
                                hullSprite = 53;
                                turretSprite = 54;
                            } else {
                                hullSprite = 55;
                                turretSprite = 56;
                            }
                            if ((frameCounter & 1) != 0 && (objects[obj][11] & 0x100000) != 0) {
                                y--;
                            }
                            int hullY = y + 48;
                            int turretY = y + 27;
                            int turretOffset = 12;
                            drawRotated(hullSprite, x, hullY, angleIndex(objects[obj][7]), 65792);
                            if (objects[obj][2] == 18) {
                                drawSpriteFrame(turretSprite, x + 8, turretY, 5, 0, 65792);
                                break;
                            }
                            drawDirectional(turretSprite, x, turretY, angleIndex(objects[obj][24]), turretOffset, 65792);
                            break;
                        }
                    case 22:
                        {
                            Sprite.draw(graphics, COD3.sprites[57], x, y, 768);
                            drawSpriteFrame(58, x + 3, y - 11, angleIndex(objects[obj][7]), 0, 768);
                            if ((objects[obj][11] & 0x20000) != 0) {
                                objects[obj][11] &= ~0x20000;
                                drawMuzzleFlash(obj, x + 1, y - 8);
                            }
                            break;
                        }
                    case 23:
                        {
                            int gunY = y - 22;
                            int gunOffset = 16;
                            Sprite.draw(graphics, COD3.sprites[59], x, y, 768);
                            drawDirectional(60, x, gunY, angleIndex(objects[obj][7]), gunOffset, 768);
                            break;
                        }
                    case 37:
                        if ((playerFlags & 0x40) == 0) {
                            Sprite.draw(graphics, COD3.sprites[76], x, y, anchor);
                        }
                        break;
                    case 55:
                        drawSpriteFrame(92, x, y, objects[obj][9] >> 1, 0, 65792);
                        break;
                    default:
                        {
                            short sprite = spriteTable[objects[obj][0] << 1];
                            if (sprite != -1) {
                                Sprite.draw(graphics, COD3.sprites[sprite], x, y, anchor);
                            }
                            break;
                        }
                }
                if (debugDraw) {
                    resetClip();
                    graphics.setColor(255);
                    graphics.fillRect(x, y - 3, 1, 7);
                    graphics.fillRect(x - 3, y, 7, 1);
                }
                if ((objects[obj][11] & 0x100) != 0) {
                    y -= 22;
                    drawSpriteFrame(30, x, y, 1, 0, 768);
                }
                if (obj == aimTarget) {
                    if (objects[obj][0] == 56) {
                        y -= 4;
                    } else {
                        y -= 26;
                    }
                    x++;
                    int pulse = frameCounter >> 1 & 3;
                    if (pulse == 3) {
                        pulse = 1;
                    }
                    drawSpriteFrame(12, x - pulse - 3, y - pulse - 3, 0, 0, 98304);
                    drawSpriteFrame(12, x + pulse + 3, y - pulse - 3, 1, 0, 65536);
                    drawSpriteFrame(12, x - pulse - 3, y + pulse + 3, 0, 1, 32768);
                    drawSpriteFrame(12, x + pulse + 3, y + pulse + 3, 1, 1, 0);
                }
                if (debugDraw && objects[obj][0] >= 1 && objects[obj][0] <= 3) {
                    drawDebugText(new StringBuffer().append("").append(obj).append(",").append(objects[obj][19]).append(",")
                            .append(objects[obj][2]).toString(), x, y + 3);
                    resetClip();
                    if (objects[obj][17] != -1) {
                        if (objects[obj][17] < 8) {
                            graphics.setColor(65280);
                        } else {
                            graphics.setColor(16711680);
                        }
                        graphics.drawLine(x, y, coverPoints[objects[obj][17]][0] - cameraX,
                                coverPoints[objects[obj][17]][1] - cameraY);
                    }
                }
            }
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    static void drawMuzzleFlash(int index, int x, int y) {
        int length = (randomTable[randomIndex++ & 0xff] & 0x3f) + 20;
        int aim = objects[index][24];
        int dir = angleIndex(objects[index][7]);
        int dx = cosTable(aim);
        int rawDy = sinTable(aim);
        int dy = (rawDy >> 1) + (rawDy >> 2);
        int startX = dx * length >> 9;
        int startY = dy * length >> 9;
        int tipX = dx >> 4;
        int tipY = dy >> 4;
        resetClip();
        graphics.setColor(16776960);
        graphics.drawLine(x + startX, y + startY, x + startX + tipX, y + startY + tipY);
        int flashCos = cosTable(aim);
        int flashX = (flashCos >> 5) + (flashCos >> 6);
        int flashSin = sinTable(aim);
        int flashY = (flashSin >> 5) + (flashSin >> 6);
        if (dir > 4) {
            drawSpriteFrame(16, x + flashX, y + flashY, frameCounter % 3, 8 - dir, 769);
        } else {
            drawSpriteFrame(16, x + flashX, y + flashY, frameCounter % 3, dir, 768);
        }
    }

    static void drawEllipse(int x, int y, int width, int height, boolean filled) {
        if (filled) {
            graphics.fillArc(x - (width >> 1), y - (height >> 1), width, height, 0, 360);
        } else {
            graphics.drawArc(x - (width >> 1), y - (height >> 1), width, height, 0, 360);
        }
    }

    static void drawSoldier(int sprite, boolean enemy, int x, int y, int frame, int dir) {
        int spriteIndex;
        if (enemy) {
            spriteIndex = sprite - 33 + enemySpriteBase;
        } else {
            spriteIndex = sprite - 33 + friendlySpriteBase;
        }
        Sprite.resetRenderState();
        int tint = spriteIndex << 3;
        Sprite.setColor(sceneData[tint + 1] * COD3.scaleRed >> 8, sceneData[tint + 2] * COD3.scaleGreen >> 8,
                sceneData[tint + 3] * COD3.scaleBlue >> 8);
        if (dir > 4) {
            drawSpriteFrame(spriteIndex, x, y, frame, 8 - dir, 65793);
        } else {
            drawSpriteFrame(spriteIndex, x, y, frame, dir, 65792);
        }
        Sprite.resetRenderState();
    }

    static void drawSpriteFrame(int sprite, int x, int y, int column, int row, int flags) {
        int frame = row * COD3.sprites[sprite].columns + column;
        COD3.sprites[sprite].drawFrame(graphics, x, y, frame, flags);
    }

    static void drawDirectional(int sprite, int x, int y, int dir, int offset, int flags) {
        // Directions 5 to 7 reuse frames 3 to 1 mirrored.
        if (dir < 5) {
            COD3.sprites[sprite].drawFrame(graphics, x + offset, y, dir, flags);
        } else {
            COD3.sprites[sprite].drawFrame(graphics, x - offset, y, 8 - dir, flags ^ 1);
        }
    }

    static void drawRotated(int sprite, int x, int y, int dir, int flags) {
        int frame = dir & 3;
        if (frame < 3) {
            COD3.sprites[sprite].drawFrame(graphics, x, y, frame, flags);
        } else {
            COD3.sprites[sprite].drawFrame(graphics, x, y, 1, flags ^ 1);
        }
    }

    static void spawnParticle(int type, int x, int y) {
        int life = 16;
        switch (type) {
            case 0:
                particles[particleHead + 4] = randomTable[randomIndex++ & 0xff] & 7;
                break;
            case 1:
            case 2:
            case 3:
                life = 20;
                break;
            case 4:
                x += (randomTable[randomIndex++ & 0xff] & 7) - 3 << 8;
                life += randomTable[randomIndex++ & 0xff] & 7;
                break;
            case 5:
            case 6:
                life = 999;
                break;
            case 7:
            case 8:
            case 9:
            case 10:
                particles[particleHead + 4] = randomTable[randomIndex++ & 0xff] & 7;
                break;
            default:
                break;
        }
        particles[particleHead] = type;
        particles[particleHead + 1] = life;
        particles[particleHead + 2] = x;
        particles[particleHead + 3] = y;
        particleHead = particleHead + 8 & 0xff;
    }

    static void drawParticles() {
        int slot = particleHead;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        for (int n = 0; n < 32; n++) {
            if (particles[slot + 1] > 0) {
                int x = (particles[slot + 2] + (particles[slot + 2] >> 1) >> 8) - cameraX;
                int y = (particles[slot + 3] + (particles[slot + 3] >> 1) >> 8) - cameraY;
                graphics.setColor(particleColors[particles[slot]]);
                switch (particles[slot]) {
                    case 0:
                        {
                            graphics.fillRect(x, y, 1, 1);
                            int dir = particles[slot + 4] & 7;
                            particles[slot + 2] += particleVelocities[dir];
                            particles[slot + 3] += (particleVelocities[dir + 2] << 1) + (18 - particles[slot + 1] << 6);
                            break;
                        }
                    case 1:
                    case 2:
                    case 3:
                        graphics.fillRect(x, y, particles[slot + 1] >> 3, particles[slot + 1] >> 3);
                        particles[slot + 3] -= 1024;
                        break;
                    case 4:
                        if (particles[slot + 1] > 8) {
                            graphics.fillRect(x, y, 2, 2);
                        } else {
                            graphics.fillRect(x, y, 1, 1);
                        }
                        particles[slot + 3] -= 128;
                        break;
                    case 5:
                    case 6:
                        graphics.fillRect(x, y, 1, 8);
                        particles[slot + 2] -= 512;
                        particles[slot + 3] += 6144;
                        if (x < 0) {
                            particles[slot + 2] += screenWidth << 8;
                        }
                        if (x > screenWidth) {
                            particles[slot + 2] -= screenWidth << 8;
                        }
                        if (y > screenHeight) {
                            particles[slot + 1] = 1;
                        }
                        break;
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                        {
                            if (particles[slot + 1] > 8) {
                                graphics.fillRect(x, y, 2, 2);
                            } else {
                                graphics.fillRect(x, y, 1, 1);
                            }
                            int dir = particles[slot + 4] & 7;
                            particles[slot + 2] += particleVelocities[dir] << 1;
                            if (particles[slot] == 7) {
                                particles[slot + 3] += (particleVelocities[dir + 2] << 1) + (18 - particles[slot + 1] << 7);
                                break;
                            }
                            particles[slot + 3] += (particleVelocities[dir + 2] << 1) + (16 - particles[slot + 1] << 7);
                            break;
                        }
                    default:
                        break;
                }
                particles[slot + 1]--;
            }
            slot = slot + 8 & 0xff;
        }
    }

    static void updateWeather() {
        int viewX = cameraX;
        int viewY = cameraY;
        if ((weatherFlags & 1) != 0) {
            spawnParticle(5 + (randomTable[randomIndex++ & 0xff] & 1), viewX + randomTable[randomIndex++ & 0xff] << 8,
                    viewY << 8);
        }
        int originX = viewX + 128;
        int originY = viewY + 128;
        if (uiMode == 0 && !debugDraw) {
            if ((weatherFlags & 2) != 0 && (frameCounter & 3) == (randomTable[randomIndex++ & 0xff] & 3)) {
                int x = originX + randomTable[randomIndex++ & 0xff];
                if (x < 1024) {
                    int y = originY + randomTable[randomIndex++ & 0xff];
                    if (y < 1024 && (collisionMap[x >> 3][y >> 3] & 3) == 0 && zoneMap[x >> 4][y >> 4] >> 4 != 3) {
                        shakeTimer = 8;
                        spawnObject(10, x << 8, y << 8);
                    }
                }
            }
            if ((weatherFlags & 0x10) != 0 && (randomTable[randomIndex++ & 0xff] & 3) == 1) {
                int x = originX + randomTable[randomIndex++ & 0xff];
                if (x < 1024) {
                    int y = originY + randomTable[randomIndex++ & 0xff];
                    if (y < 1024) {
                        short debris = spawnObject(11, x << 8, y << 8);
                        objects[debris][1] = 1;
                    }
                }
            }
            if ((weatherFlags & 0x20) != 0 && (randomTable[randomIndex++ & 0xff] & 3) == 1) {
                int x = originX + randomTable[randomIndex++ & 0xff];
                if (x < 1024) {
                    int y = originY + randomTable[randomIndex++ & 0xff];
                    if (y < 1024) {
                        spawnObject(11, x << 8, y << 8);
                    }
                }
            }
        }
    }

    static void loadScript(short[] newScript) {
        script = newScript;
        scriptLength = (short) script.length;
        scriptPos = 0;
        stackDepth = 0;
        scriptGroup = 0;
        waitMode = 0;
        eventFlags = 0;
        waitTimer = 0;
        bannerTextId = -1;
        eventHead = 0;
        for (int i = 0; i < 16; i++) {
            eventTargets[i] = -1;
        }
        for (int i = 0; i < 8; i++) {
            conditions[i][0] = 0;
        }
        clearAlerts();
    }

    static void runScript() {
        boolean halted = false;
        if (waitTimer > 0) {
            waitTimer--;
            if (waitTimer == 0) {
                eventFlags |= 2;
            }
        }
        if (waitMode == 256 && (COD3.pressedKeys & 0x800) != 0) {
            waitMode = 0;
        }
        if (waitMode == 128 && (groupFlags[watchGroup][watchColumn] & watchMask) == watchMask) {
            waitMode = 0;
        }
        if ((eventFlags & waitMode) != 0) {
            waitMode = 0;
        }
        if (waitMode == 1 || waitMode == 167) {
            dispatchEvent();
        }
        while (!halted && scriptPos < scriptLength && waitMode == 0) {
            short command = script[scriptPos++];
            // Commands below 79 spawn an object of that type.
            if (command < 79) {
                if (scriptGroup != 0) {
                    freeGroup(scriptGroup);
                }
                scriptObject = spawnObject(command, script[scriptPos++] << 8, script[scriptPos++] << 8);
                if (command == 1) {
                    objects[scriptObject][19] = 1;
                    continue;
                }
                objects[scriptObject][19] = scriptGroup;
                continue;
            }
            switch (command) {
                case 100:
                    {
                        short value = script[scriptPos++];
                        short angle = script[scriptPos++];
                        short state = script[scriptPos++];
                        if ((objects[scriptObject][11] & 0x20000000) != 0) {
                            continue;
                        }
                        if (value != -1) {
                            objects[scriptObject][1] = value;
                        }
                        if (angle != -1) {
                            objects[scriptObject][7] = angle;
                        }
                        if (state != -1) {
                            objects[scriptObject][2] = state;
                        }
                        continue;
                    }
                case 101:
                    scriptGroup = script[scriptPos++];
                    continue;
                case 102:
                    waitTimer = script[scriptPos++];
                    continue;
                case 103:
                    playerFlags |= script[scriptPos++];
                    continue;
                case 104:
                    playerFlags &= ~script[scriptPos++];
                    continue;
                case 105:
                    objects[scriptObject][11] |= script[scriptPos++];
                    continue;
                case 106:
                    objects[scriptObject][11] &= ~script[scriptPos++];
                    continue;
                case 107:
                    waitMode = script[scriptPos++];
                    eventFlags &= ~waitMode;
                    continue;
                case 108:
                    waitTimer = script[scriptPos++];
                    waitMode = 2;
                    continue;
                case 110:
                    shakeTimer = script[scriptPos++];
                    continue;
                case 111:
                    {
                        portraitFrame = script[scriptPos++];
                        messageId = script[scriptPos++];
                        messageTime = System.currentTimeMillis();
                        layoutMessage();
                        savedUiMode = uiMode;
                        uiMode = 2;
                        COD3.gameScreen.setSoftKeys(10, -1, -1, 0);
                        waitMode = 8;
                        continue;
                    }
                case 112:
                    bannerTextId = script[scriptPos++];
                    continue;
                case 114:
                    focusX = script[scriptPos++];
                    focusY = script[scriptPos++];
                    continue;
                case 115:
                    {
                        COD3.gameActive = false;
                        Effects.setScreen(Effects.ScreenResult, 0);
                        COD3.gameState = COD3.StatePaused;
                        missionResult = 2;
                        continue;
                    }
                case 116:
                    {
                        COD3.gameActive = false;
                        Effects.setScreen(Effects.ScreenResult, 0);
                        COD3.gameState = COD3.StatePaused;
                        missionResult = 1;
                        continue;
                    }
                case 117:
                    uiMode = script[scriptPos++];
                    continue;
                case 118:
                    weatherFlags |= script[scriptPos++];
                    continue;
                case 119:
                    weatherFlags &= ~script[scriptPos++];
                    continue;
                case 120:
                    {
                        short group = script[scriptPos++];
                        for (int obj = activeHead; obj != -1; obj = objects[obj][4]) {
                            if (objects[obj][19] == group) {
                                scriptObject = (short) obj;
                                break;
                            }
                        }
                        continue;
                    }
                case 121:
                    {
                        short x = script[scriptPos++];
                        short y = script[scriptPos++];
                        short type = script[scriptPos++];
                        short angle = script[scriptPos++];
                        for (int slot = 0; slot < 8; slot++) {
                            if (coverPoints[slot][2] == 0) {
                                coverPoints[slot][0] = x;
                                coverPoints[slot][1] = y;
                                coverPoints[slot][2] = type;
                                coverPoints[slot][3] = angle;
                                coverPoints[slot][4] = -1;
                                break;
                            }
                        }
                        continue;
                    }
                case 122:
                    {
                        short x = script[scriptPos++];
                        short y = script[scriptPos++];
                        short type = script[scriptPos++];
                        short angle = script[scriptPos++];
                        for (int slot = 8; slot < 16; slot++) {
                            if (coverPoints[slot][2] == 0) {
                                coverPoints[slot][0] = x;
                                coverPoints[slot][1] = y;
                                coverPoints[slot][2] = type;
                                coverPoints[slot][3] = angle;
                                coverPoints[slot][4] = -1;
                                break;
                            }
                        }
                        continue;
                    }
                case 123:
                    for (int slot = 0; slot < 8; slot++) {
                        coverPoints[slot][2] = 0;
                    }
                    for (int obj = activeHead; obj != -1; obj = objects[obj][4]) {
                        if (objects[obj][0] == 2 && objects[obj][17] != -1) {
                            objects[obj][17] = -1;
                            if ((objects[obj][11] & 0x20000000) == 0) {
                                objects[obj][2] = 0;
                            }
                        }
                    }
                    continue;
                case 124:
                    for (int slot = 8; slot < 16; slot++) {
                        coverPoints[slot][2] = 0;
                    }
                    for (int obj = activeHead; obj != -1; obj = objects[obj][4]) {
                        if (objects[obj][0] == 3 && objects[obj][17] != -1) {
                            objects[obj][17] = -1;
                            if ((objects[obj][11] & 0x20000000) == 0) {
                                objects[obj][2] = 0;
                            }
                        }
                    }
                    continue;
                case 125:
                    {
                        short minimum = script[scriptPos++];
                        short maximum = script[scriptPos++];
                        while (friendlyCount < minimum) {
                            spawnSoldier(true);
                        }
                        while (friendlyCount > maximum) {
                            dismissSoldier(true);
                        }
                        continue;
                    }
                case 126:
                    {
                        short minimum = script[scriptPos++];
                        short maximum = script[scriptPos++];
                        while (enemyCount < minimum) {
                            spawnSoldier(false);
                        }
                        while (enemyCount > maximum) {
                            dismissSoldier(false);
                        }
                        continue;
                    }
                case 127:
                    System.out.println(new StringBuffer().append("Script Marker ").append(script[scriptPos++]).toString());
                    continue;
                case 128:
                    {
                        short x = script[scriptPos++];
                        short y = script[scriptPos++];
                        tileMap[x][y] = (byte) script[scriptPos++];
                        redrawTiles();
                        continue;
                    }
                case 129:
                    // Six arguments are read and ignored.
                    for (int skip = 0; skip < 6; skip++) {
                        short ignored = script[scriptPos++];
                    }
                    continue;
                case 130:
                    for (int obj = activeHead; obj != -1; obj = objects[obj][4]) {
                        if ((objects[obj][0] == 3 || objects[obj][0] == 2 || objects[obj][0] == 1) && objects[obj][17] == -1) {
                            killObject(obj);
                        }
                    }
                    continue;
                case 131:
                    {
                        short zone = script[scriptPos++];
                        for (int obj = activeHead; obj != -1; obj = objects[obj][4]) {
                            if ((objects[obj][0] == 3 || objects[obj][0] == 2 || objects[obj][0] == 1)
                                    && zoneMap[objects[obj][5] >> 12][objects[obj][6] >> 12] >> 4 != zone) {
                                killObject(obj);
                            }
                        }
                        continue;
                    }
                case 132:
                    focusX = cameraX + centerX;
                    focusY = cameraY + centerY;
                    continue;
                case 133:
                    focusX = -1;
                    focusY = -1;
                    continue;
                case 138:
                    {
                        short weapon = script[scriptPos++];
                        weaponMask |= 1 << weapon;
                        objects[playerIndex][23] = weapon;
                        weaponNameTimer = 30;
                        reloadWeapon();
                        aimTarget = -1;
                        aimMode = 0;
                        continue;
                    }
                case 139:
                    {
                        short weapon = script[scriptPos++];
                        weaponMask &= ~(1 << weapon);
                        if (objects[playerIndex][23] == weapon) {
                            nextWeapon();
                        }
                        continue;
                    }
                case 140:
                    cameraMode = script[scriptPos++];
                    continue;
                case 141:
                    {
                        short group = script[scriptPos++];
                        for (int i = 0; i < 140; i++) {
                            if (objects[i][19] == group) {
                                objects[i][11] |= 1;
                                clearTargeting(i);
                            }
                        }
                        purgeDormant();
                        continue;
                    }
                case 145:
                    objects[scriptObject][8] = script[scriptPos++];
                    continue;
                case 146:
                    {
                        short group = script[scriptPos++];
                        short value = script[scriptPos++];
                        short angle = script[scriptPos++];
                        short state = script[scriptPos++];
                        for (int i = 0; i < 140; i++) {
                            if (objects[i][19] == group && (objects[i][11] & 0x20000000) == 0) {
                                if (value != -1) {
                                    objects[i][1] = value;
                                }
                                if (angle != -1) {
                                    objects[i][7] = angle;
                                }
                                if (state != -1) {
                                    objects[i][2] = state;
                                }
                            }
                        }
                        continue;
                    }
                case 147:
                    {
                        short group = script[scriptPos++];
                        short speed = script[scriptPos++];
                        for (int i = 0; i < 140; i++) {
                            if (objects[i][19] == group) {
                                objects[i][8] = speed;
                            }
                        }
                        continue;
                    }
                case 148:
                    {
                        short group = script[scriptPos++];
                        short flags = script[scriptPos++];
                        for (int i = 0; i < 140; i++) {
                            if (objects[i][19] == group) {
                                objects[i][11] |= flags;
                            }
                        }
                        continue;
                    }
                case 149:
                    {
                        short group = script[scriptPos++];
                        short flags = script[scriptPos++];
                        for (int i = 0; i < 140; i++) {
                            if (objects[i][19] == group) {
                                objects[i][11] &= ~flags;
                            }
                        }
                        continue;
                    }
                case 150:
                    {
                        short group = script[scriptPos++];
                        short frame = script[scriptPos++];
                        short text = script[scriptPos++];
                        int found = -1;
                        for (int obj = activeHead; obj != -1; obj = objects[obj][4]) {
                            if (objects[obj][19] == group) {
                                found = obj;
                                break;
                            }
                        }
                        if (found != -1) {
                            continue;
                        }
                        for (int obj = dormantHead; obj != -1; obj = objects[obj][4]) {
                            if (objects[obj][19] == group) {
                                found = obj;
                                break;
                            }
                        }
                        if (found != -1) {
                            continue;
                        }
                        portraitFrame = frame;
                        messageId = text;
                        messageTime = System.currentTimeMillis();
                        layoutMessage();
                        savedUiMode = uiMode;
                        uiMode = 2;
                        COD3.gameScreen.setSoftKeys(10, -1, -1, 0);
                        waitMode = 8;
                        endAfterMessage = true;
                        continue;
                    }
                case 151:
                    {
                        short group = script[scriptPos++];
                        short path = script[scriptPos++];
                        short point = script[scriptPos++];
                        for (int i = 0; i < 140; i++) {
                            if (objects[i][19] == group && (objects[i][11] & 0x20000000) == 0) {
                                objects[i][27] = path;
                                objects[i][28] = point;
                                objects[i][2] = 13;
                            }
                        }
                        continue;
                    }
                case 152:
                    friendlyFireInterval = script[scriptPos++];
                    enemyFireInterval = script[scriptPos++];
                    continue;
                case 153:
                    {
                        short srcX = script[scriptPos++];
                        short srcY = script[scriptPos++];
                        short width = script[scriptPos++];
                        short height = script[scriptPos++];
                        short dstX = script[scriptPos++];
                        short dstY = script[scriptPos++];
                        for (short row = 0; row < height; row++) {
                            for (short col = 0; col < width; col++) {
                                tileMap[dstX + col][dstY + row] = tileMap[srcX + col][srcY + row];
                            }
                        }
                        // The collision map has twice the resolution of the tile map.
                        short cellSrcX = (short) (srcX << 1);
                        short cellSrcY = (short) (srcY << 1);
                        short cellDstX = (short) (dstX << 1);
                        short cellDstY = (short) (dstY << 1);
                        short cellWidth = (short) (width << 1);
                        short cellHeight = (short) (height << 1);
                        for (short row = 0; row < cellHeight; row++) {
                            for (short col = 0; col < cellWidth; col++) {
                                collisionMap[cellDstX + col][cellDstY + row] = collisionMap[cellSrcX + col][cellSrcY + row];
                            }
                        }
                        redrawTiles();
                        continue;
                    }
                case 154:
                    {
                        short path = script[scriptPos++];
                        short point = script[scriptPos++];
                        if ((objects[scriptObject][11] & 0x20000000) == 0) {
                            objects[scriptObject][27] = path;
                            objects[scriptObject][28] = point;
                            objects[scriptObject][2] = 13;
                            releaseCoverPoint(scriptObject);
                        }
                        continue;
                    }
                case 155:
                    {
                        short attackMask = script[scriptPos++];
                        short hitMask = script[scriptPos++];
                        if (attackMask != -1) {
                            objects[scriptObject][29] = attackMask;
                        }
                        if (hitMask != -1) {
                            objects[scriptObject][30] = hitMask;
                        }
                        continue;
                    }
                case 156:
                    {
                        short group = script[scriptPos++];
                        short attackMask = script[scriptPos++];
                        short hitMask = script[scriptPos++];
                        for (int i = 0; i < 140; i++) {
                            if (objects[i][19] == group) {
                                if (attackMask != -1) {
                                    objects[i][29] = attackMask;
                                }
                                if (hitMask != -1) {
                                    objects[i][30] = hitMask;
                                }
                            }
                        }
                        continue;
                    }
                case 157:
                    waitMode = 1;
                    continue;
                case 158:
                    scriptPos = script[scriptPos];
                    savedWaits[stackDepth] = 0;
                    continue;
                case 159:
                    {
                        short target = script[scriptPos++];
                        callStack[stackDepth] = scriptPos;
                        savedWaits[stackDepth] = 0;
                        stackDepth++;
                        scriptPos = target;
                        continue;
                    }
                case 160:
                    stackDepth--;
                    scriptPos = callStack[stackDepth];
                    waitMode = savedWaits[stackDepth];
                    continue;
                case 161:
                    loopCounters[stackDepth] = script[scriptPos++];
                    callStack[stackDepth] = scriptPos;
                    stackDepth++;
                    continue;
                case 162:
                    stackDepth--;
                    if (--loopCounters[stackDepth] > 0) {
                        scriptPos = callStack[stackDepth];
                        stackDepth++;
                    }
                    continue;
                case 163:
                    continue;
                case 164:
                    conditionIndex = script[scriptPos++];
                    conditions[conditionIndex][1] = script[scriptPos++];
                    conditions[conditionIndex][2] = script[scriptPos++];
                    conditions[conditionIndex][0] = 0;
                    continue;
                case 165:
                    conditionIndex = script[scriptPos++];
                    conditions[conditionIndex][0] = 0;
                    continue;
                case 166:
                    {
                        int offset = conditions[conditionIndex][0]++ * 3;
                        short group = script[scriptPos++];
                        short mask = script[scriptPos++];
                        short column = script[scriptPos++];
                        conditions[conditionIndex][3 + offset] = group;
                        conditions[conditionIndex][4 + offset] = mask;
                        conditions[conditionIndex][5 + offset] = column;
                        groupFlags[group][column] &= ~mask;
                        continue;
                    }
                case 167:
                    watchGroup = script[scriptPos++];
                    watchMask = script[scriptPos++];
                    watchColumn = script[scriptPos++];
                    groupFlags[watchGroup][watchColumn] &= ~watchMask;
                    waitMode = 128;
                    continue;
                case 168:
                    scriptObject = spawnObject(4, script[scriptPos++] << 8, script[scriptPos++] << 8);
                    objects[scriptObject][19] = scriptGroup;
                    objects[scriptObject][7] = script[scriptPos++] << 5;
                    objects[scriptObject][2] = script[scriptPos++];
                    objects[scriptObject][21] = script[scriptPos++];
                    objects[scriptObject][22] = script[scriptPos++];
                    objects[scriptObject][27] = script[scriptPos++];
                    objects[scriptObject][9] = script[scriptPos++];
                    objects[scriptObject][14] = script[scriptPos++];
                    objects[scriptObject][23] = script[scriptPos++];
                    objects[scriptObject][24] = script[scriptPos++];
                    objects[scriptObject][25] = script[scriptPos++];
                    objects[scriptObject][23] = objects[scriptObject][23] * objects[scriptObject][23];
                    objects[scriptObject][24] = objects[scriptObject][24] * objects[scriptObject][24];
                    continue;
                case 169:
                    {
                        short marker = script[scriptPos++];
                        markers[marker][0] = script[scriptPos++];
                        markers[marker][1] = script[scriptPos++];
                        COD3.playSound(2);
                        continue;
                    }
                case 170:
                    {
                        short marker = script[scriptPos++];
                        markers[marker][0] = -1;
                        continue;
                    }
                case 171:
                    {
                        short box = script[scriptPos++];
                        triggerBoxes[box][0] = script[scriptPos++];
                        triggerBoxes[box][1] = script[scriptPos++];
                        triggerBoxes[box][2] = (short) (triggerBoxes[box][0] + script[scriptPos++]);
                        triggerBoxes[box][3] = (short) (triggerBoxes[box][1] + script[scriptPos++]);
                        continue;
                    }
                case 172:
                    {
                        short box = script[scriptPos++];
                        triggerBoxes[box][0] = -1;
                        continue;
                    }
                case 173:
                    {
                        queueAlert(script[scriptPos++], script[scriptPos++], script[scriptPos++]);
                        COD3.playSound(2);
                        continue;
                    }
                case 174:
                    clearAlerts();
                    continue;
                case 175:
                    alertEnemies(-1);
                    continue;
                case 176:
                    {
                        short angle = script[scriptPos++];
                        short state = script[scriptPos++];
                        if ((objects[scriptObject][11] & 0x20000000) != 0) {
                            continue;
                        }
                        if (angle != -1) {
                            objects[scriptObject][7] = angle;
                        }
                        if (state != -1) {
                            objects[scriptObject][2] = state;
                        }
                        continue;
                    }
                case 177:
                    {
                        short group = script[scriptPos++];
                        int found = -1;
                        for (int obj = activeHead; obj != -1; obj = objects[obj][4]) {
                            if (objects[obj][19] == group) {
                                found = obj;
                                break;
                            }
                        }
                        if (found == -1) {
                            for (int obj = dormantHead; obj != -1; obj = objects[obj][4]) {
                                if (objects[obj][19] == group) {
                                    found = obj;
                                    break;
                                }
                            }
                        }
                        if (found != -1) {
                            objects[found][11] |= 1;
                            clearTargeting(found);
                            purgeDormant();
                        }
                        continue;
                    }
                case 178:
                    objects[scriptObject][5] = script[scriptPos++] << 8;
                    objects[scriptObject][6] = script[scriptPos++] << 8;
                    continue;
                case 179:
                    {
                        COD3.playSound(script[scriptPos++]);
                        continue;
                    }
                case 180:
                    waitMode = 256;
                    continue;
                default:
                    playerFlags |= 4;
                    System.out.println("Script Error!");
                    continue;
            }
        }
        eventFlags = 0;
    }

    static void releaseCoverPoint(int index) {
        int cover = objects[index][17];
        if (cover != -1) {
            coverPoints[cover][4] = -1;
            objects[index][17] = -1;
        }
    }

    static void layoutMessage() {
        Effects.layoutText(messageId, 0, panelWidth - 20, panelHeight - 24);
    }

    static void alertEnemies(int index) {
        // An index of -1 alerts every enemy.
        if (index != -1) {
            if (objects[index][2] == 1) {
                objects[index][2] = 2;
            }
            objects[index][12] = 0;
        }
        alarmTimer = 60;
        for (int obj = activeHead; obj != -1; obj = objects[obj][4]) {
            if (objects[obj][0] == 3) {
                if (index == -1) {
                    objects[obj][2] = 2;
                    objects[obj][12] = 0;
                } else if (index != obj && objects[obj][2] == 1 && distanceSq(obj, index) < 15000) {
                    objects[obj][2] = 2;
                    objects[obj][12] = 0;
                }
            }
        }
    }

    static void scatterFrom(int source) {
        alarmTimer = 60;
        for (int obj = activeHead; obj != -1; obj = objects[obj][4]) {
            if ((objects[obj][0] == 2 || objects[obj][0] == 3) && objects[obj][2] != 13 && objects[obj][2] != 14
                    && objects[obj][2] != 18 && distanceSq(obj, source) < 2000) {
                objects[obj][2] = 17;
                objects[obj][12] = 0;
                objects[obj][20] = source;
                releaseCoverPoint(obj);
            }
        }
    }

    static void killObject(int index) {
        objects[index][9] = 0;
        objects[index][2] = 18;
        objects[index][3] = 1;
        objects[index][11] |= 0x400;
        if (index != playerIndex) {
            releaseCoverPoint(index);
        }
        if (aimTarget == index) {
            aimTarget = -1;
        }
        alertEnemies(index);
        clearTargeting(index);
        COD3.playSound(9);
    }

    static void clearTargeting(int index) {
        for (int obj = activeHead; obj != -1; obj = objects[obj][4]) {
            if (objects[obj][20] == index) {
                objects[obj][20] = -1;
            }
        }
    }

    static void spawnSoldier(boolean friendly) {
        int y;
        if (friendly) {
            y = cameraY + screenHeight + 50;
            if (y >= 1024) {
                y = 1023;
            }
        } else {
            y = cameraY - 50;
            if (y < 0) {
                y = 0;
            }
        }
        int cellY = y >> 4;
        int x = randomTable[randomIndex++ & 0xff] + 128 & 0xff;
        int zone = zoneMap[x >> 4][cellY] >> 4;
        while (true) {
            if ((collisionMap[x >> 3][y >> 3] & 3) == 0 && zone != 5 && zone != 1) {
                if (friendly) {
                    scriptObject = spawnObject(2, x << 8, y << 8);
                } else {
                    scriptObject = spawnObject(3, x << 8, y << 8);
                }
                objects[scriptObject][19] = scriptGroup;
                if (friendly) {
                    friendlyCount++;
                } else {
                    enemyCount++;
                }
                return;
            }
            x = randomTable[randomIndex++ & 0xff] + 128 & 0xff;
            zone = zoneMap[x >> 4][cellY] >> 4;
        }
    }

    static void dismissSoldier(boolean friendly) {
        for (int obj = activeHead; obj != -1; obj = objects[obj][4]) {
            if ((objects[obj][0] == 2 && friendly || objects[obj][0] == 3 && !friendly) && objects[obj][2] != 18
                    && objects[obj][2] != 11) {
                objects[obj][2] = 11;
                if (friendly) {
                    friendlyCount--;
                } else {
                    enemyCount--;
                }
                return;
            }
        }
    }

    static void drawAlert() {
        if (alertTimers[0] > 0) {
            resetClip();
            graphics.setColor(16777215);
            if (alertFrames[0] == -1) {
                Effects.drawText(0, alertTexts[0], 0, screenWidth, centerX, 60, Graphics.TOP | Graphics.HCENTER);
            } else {
                drawSpriteFrame(portraitSprite, 0, 60, alertFrames[0], 0, 0);
                Effects.drawText(0, alertTexts[0], 0, screenWidth - 16, 16,
                        60 + COD3.sprites[portraitSprite].getHeight() + 4, Graphics.TOP | Graphics.LEFT);
            }
            alertTimers[0]--;
            if (alertTimers[0] == 0) {
                for (int i = 0; i < 9; i++) {
                    alertFrames[i] = alertFrames[i + 1];
                    alertTexts[i] = alertTexts[i + 1];
                    alertTimers[i] = alertTimers[i + 1];
                }
            }
        }
    }

    static void queueAlert(short frame, short text, short duration) {
        for (int i = 0; i < 10; i++) {
            if (alertTimers[i] == 0) {
                alertFrames[i] = frame;
                alertTexts[i] = text;
                alertTimers[i] = duration;
                return;
            }
        }
    }

    static void clearAlerts() {
        for (int i = 0; i < 10; i++) {
            alertTimers[i] = 0;
        }
    }

    static void raiseEvent(int index, int flag) {
        int group = objects[index][19];
        boolean allDone = true;
        if (group == 0) {
            return;
        }
        objects[index][26] |= flag;
        groupFlags[group][0] |= flag;
        for (int obj = activeHead; obj != -1; obj = objects[obj][4]) {
            if (objects[obj][19] == group && (objects[obj][26] & flag) == 0) {
                allDone = false;
                break;
            }
        }
        if (allDone) {
            for (int obj = dormantHead; obj != -1; obj = objects[obj][4]) {
                if (objects[obj][19] == group && (objects[obj][26] & flag) == 0) {
                    allDone = false;
                    break;
                }
            }
        }
        if (allDone) {
            for (int obj = deadHead; obj != -1; obj = objects[obj][4]) {
                if (objects[obj][19] == group && (objects[obj][26] & flag) == 0) {
                    allDone = false;
                    break;
                }
            }
        }
        if (allDone) {
            groupFlags[group][1] |= flag;
        }
        checkConditions();
    }

    static void checkConditions() {
        for (int slot = 0; slot < 8; slot++) {
            if (conditions[slot][0] != 0) {
                boolean met = true;
                int offset = 0;
                for (int k = 0; k < conditions[slot][0]; k++) {
                    short mask = conditions[slot][4 + offset];
                    if (conditions[slot][5 + offset] == 1) {
                        if ((groupFlags[conditions[slot][3 + offset]][1] & mask) != mask) {
                            met = false;
                        }
                    } else if ((groupFlags[conditions[slot][3 + offset]][0] & mask) != mask) {
                        met = false;
                    }
                    offset += 3;
                }
                if (met) {
                    queueEvent(conditions[slot][2], conditions[slot][1]);
                    if (conditions[slot][1] == 1) {
                        int clearOffset = 0;
                        for (int k = 0; k < conditions[slot][0]; k++) {
                            groupFlags[conditions[slot][3 + clearOffset]][conditions[slot][5 + clearOffset]] &= ~conditions[slot][4 + clearOffset];
                            clearOffset += 3;
                        }
                    } else {
                        conditions[slot][0] = 0;
                    }
                }
            }
        }
    }

    static void queueEvent(short target, short mode) {
        eventTargets[eventHead] = target;
        eventModes[eventHead] = mode;
        eventHead = eventHead + 1 & 0xf;
    }

    static void dispatchEvent() {
        int slot = eventHead;
        for (int n = 0; n < 16; n++) {
            if (eventTargets[slot] != -1) {
                if (eventModes[slot] == 1) {
                    savedWaits[stackDepth] = waitMode;
                    waitMode = 0;
                    callStack[stackDepth] = scriptPos;
                    stackDepth++;
                    scriptPos = eventTargets[slot];
                } else {
                    waitMode = 0;
                    scriptPos = eventTargets[slot];
                }
                eventTargets[slot] = -1;
                return;
            }
            slot = slot + 1 & 0xf;
        }
    }

    static int cosTable(int angle) {
        int index = angle & 0xff;
        if (index < 64) {
            return sineTable[index];
        }
        if (index < 128) {
            return sineTable[127 - index];
        }
        if (index < 192) {
            return -sineTable[index - 128];
        }
        return -sineTable[255 - index];
    }

    static int sinTable(int angle) {
        return cosTable(angle + 192);
    }

    static int angleIndex(int angle) {
        return angle + 16 >> 5 & 7;
    }

    static int oscillate(int from, int to, int phase) {
        return from + ((to - from) * (sinTable(phase >> 1) + 256 >> 1) >> 8);
    }

    static int angleBetween(int first, int second) {
        return angleOf(objects[first][5] - objects[second][5], objects[first][6] - objects[second][6]);
    }

    static int angleOf(int dx, int dy) {
        return arcTangent(dy, dx);
    }

    static int arcTangent(int dy, int dx) {
        int absY = Math.abs(dy);
        int absX = Math.abs(dx);
        if (dy == 0 && dx == 0) {
            return 0;
        }
        int base;
        int fraction;
        if (dy < 0) {
            if (dx > 0) {
                if (absY < absX) {
                    base = 256;
                    fraction = 256 - ratio(absY, absX);
                } else {
                    base = 0;
                    fraction = ratio(absX, absY);
                }
            } else if (absY < absX) {
                base = 1536;
                fraction = ratio(absY, absX);
            } else {
                base = 1792;
                fraction = 256 - ratio(absX, absY);
            }
        } else if (dx > 0) {
            if (absY < absX) {
                base = 512;
                fraction = ratio(absY, absX);
            } else {
                base = 768;
                fraction = 256 - ratio(absX, absY);
            }
        } else if (absY < absX) {
            base = 1280;
            fraction = 256 - ratio(absY, absX);
        } else {
            base = 1024;
            fraction = ratio(absX, absY);
        }
        return (fraction + base) * 32 >> 8 & 0xff;
    }

    static int ratio(int numerator, int denominator) {
        long value = numerator;
        if (denominator == 0) {
            denominator = 1;
        }
        return (int) ((value << 8) / denominator);
    }

    static void loadTables() {
        String path = "/tab";
        try {
            tabStream = path.getClass().getResourceAsStream(path);
            tabReader = new DataInputStream(tabStream);
            tabReader.read();
            sceneData = readShortArray();
            loadOrder = readIntArray();
            weaponTable = readIntArray();
            spriteTable = readShortArray();
            scripts = readShortTable();
            unitTable = readIntTable();
            formationTable = readShortArray();
            sineTable = readShortArray();
            levelTable = readIntTable();
        } catch (Exception e) {}
        try {
            tabReader.close();
        } catch (Exception e) {}
        tabReader = null;
        tabStream = null;
        // Rotate the formation slots for each of the eight facings.
        for (int facing = 0; facing < 8; facing++) {
            int angle = facing << 5;
            for (int slot = 0; slot < 8; slot++) {
                short side = formationTable[slot << 1];
                short back = formationTable[(slot << 1) + 1];
                formationOffsets[facing][slot][0] = (short) -(side * sinTable(angle) + back * cosTable(angle) >> 8);
                formationOffsets[facing][slot][1] = (short) (side * cosTable(angle) - back * sinTable(angle) >> 8);
            }
        }
    }

    static final short readShort() {
        try {
            return (short) (tabReader.read() + (tabReader.read() << 8));
        } catch (Exception e) {
            return 0;
        }
    }

    static final int readInt() {
        try {
            return tabReader.read() + (tabReader.read() << 8) + (tabReader.read() << 16) + (tabReader.read() << 24);
        } catch (Exception e) {
            return 0;
        }
    }

    static final short[] readShortArray() {
        short[] values = new short[readShort()];
        for (int i = 0; i < values.length; i++) {
            values[i] = (short) readInt();
        }
        return values;
    }

    static final int[] readIntArray() {
        int[] values = new int[readShort()];
        for (int i = 0; i < values.length; i++) {
            values[i] = readInt();
        }
        return values;
    }

    static final short[][] readShortTable() {
        short[][] rows = new short[readShort()][];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = new short[readShort()];
            for (int j = 0; j < rows[i].length; j++) {
                rows[i][j] = (short) readInt();
            }
        }
        return rows;
    }

    static final int[][] readIntTable() {
        int[][] rows = new int[readShort()][];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = new int[readShort()];
            for (int j = 0; j < rows[i].length; j++) {
                rows[i][j] = readInt();
            }
        }
        return rows;
    }

    static void loadMap() {
        openResource("/maps.dat", levelTable[Effects.level][0]);
        for (int i = 0; i < 4; i++) {
            readRle(0);
        }
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                tileMap[x][y] = (byte) readRle(0);
            }
        }
        for (int y = 0; y < 128; y++) {
            for (int x = 0; x < 128; x++) {
                collisionMap[x][y] = (byte) readRle(0);
            }
        }
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                zoneMap[x][y] = (byte) readRle(0);
            }
        }
        // A distance map cell is walkable only if all four collision cells under it are free.
        for (int y = 0; y < 64; y++) {
            int cellY = y << 1;
            for (int x = 0; x < 64; x++) {
                int cellX = x << 1;
                if ((collisionMap[cellX][cellY] & 3) == 0 && (collisionMap[cellX + 1][cellY] & 3) == 0
                        && (collisionMap[cellX][cellY + 1] & 3) == 0 && (collisionMap[cellX + 1][cellY + 1] & 3) == 0) {
                    distanceMap[x][y] = 1;
                } else {
                    distanceMap[x][y] = 0;
                }
            }
        }
        distanceMapDirty = true;
        distanceMapState = 0;
        closeResource();
    }

    static void loadPaths() {
        for (int path = 0; path < 24; path++) {
            for (int point = 0; point < 16; point++) {
                pathPoints[path][point][0] = -1;
            }
        }
        openResource("/paths.dat", levelTable[Effects.level][1]);
        int count = readWord(0);
        for (int path = 0; path < count; path++) {
            int baseX = readWord(0);
            int baseY = readWord(0);
            int points = readWord(0);
            for (int point = 0; point < points; point++) {
                pathPoints[path][point][0] = (short) (readWord(0) + baseX);
                pathPoints[path][point][1] = (short) (readWord(0) + baseY);
                pathPoints[path][point][2] = (short) readRle(0);
            }
        }
        closeResource();
    }

    static void openResource(String name, int entry) {
        runCount[0] = 0;
        runValue[0] = 0;
        try {
            resourceStream = game.getClass().getResourceAsStream(name);
            resourceReader = new DataInputStream(resourceStream);
            int tableOffset = entry << 2;
            resourceReader.skip(tableOffset);
            int dataOffset = resourceReader.read() | resourceReader.read() << 8 | resourceReader.read() << 16
                    | resourceReader.read() << 24;
            resourceReader.skip(dataOffset - tableOffset - 4);
        } catch (Exception e) {}
    }

    static void closeResource() {
        try {
            resourceReader.close();
        } catch (Exception e) {}
        resourceReader = null;
        resourceStream = null;
    }

    static int readWord(int stream) {
        return readRle(stream) << 8 | readRle(stream);
    }

    // Run-length decoding: a header h >= 128 repeats the next byte h - 125 times, else h + 1 literal bytes follow.
    static int readRle(int stream) {
        if (runCount[stream] == 0) {
            int header = readByte(stream);
            if (header >= 128) {
                runCount[stream] = header - 128 + 3;
                runValue[stream] = readByte(stream);
            } else {
                runCount[stream] = -header - 1;
            }
        }
        if (runCount[stream] > 0) {
            runCount[stream]--;
            return runValue[stream];
        }
        runCount[stream]++;
        return readByte(stream);
    }

    static int readByte(int stream) {
        int value = 0;
        if (stream == 0 && resourceReader != null) {
            try {
                value = resourceReader.read();
            } catch (Exception e) {}
        } else {
            value = buffers[stream][bufferPos[stream]];
            bufferPos[stream]++;
        }
        if (value < 0) {
            return value + 256;
        }
        return value;
    }
}
