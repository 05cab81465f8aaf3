/*
 * Runs the game's top-level state machine: splash, title, loading, the menu state (StatePaused)
 * and play (StateGame). startApp builds the GameScreen, reads application properties, loads fonts,
 * sets defaults, reads saved data and starts the screen's thread. That thread calls gameTick and
 * then paintScreen on every frame. Both dispatch on the shared static gameState, and StateGame is
 * handed to GameWorld. Persistent settings live in the 20-int saveData array, which is stored as
 * one record of a record store. Text comes from the built-in textTable or from a per-locale babble
 * file read by getString.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Top-level MIDlet class. Provides global resources (which are initialised on
 * startup) and implements the per-frame game logic.
 */
public class COD3 extends MIDlet {
    // Game states.
    static final int StateBurnIn = 0;
    /**
     * onBackground tests gameState >= StatePaused, so StatePaused and StateGame must keep the two
     * highest values.
     */
    static final int StateSplash = 1;
    static final int StateTitle = 2;
    static final int StateBlank = 3;
    static final int StateLoading = 4;
    static final int StatePaused = 5;
    static final int StateGame = 6;

    // Load phases.
    static final int LoadIdle = 0, LoadBackstop = 1, LoadMain = 2, LoadDone = 3;

    // Key state bits.
    static final int FirstDigitBit = 12;
    /**
     * Ten bits, 12 through 21, one per digit key; GameScreen sets bit FirstDigitBit + digit, so
     * digit 3 is 1 << 15.
     */
    static final int KeypadTenBits = 0x3FF000;
    /**
     * Bits 9, 10 and 11 are the keys GameScreen maps from codes -6, -7 and -5, and bit 17 is digit
     * 5 (12 + 5), so any of these skips the title screen.
     */
    static final int PadAny = 0x20E00;
    /**
     * Hash, star and repeat sit at bits 22, 23 and 24, above the ten digit bits, so they never
     * collide with KeypadTenBits.
     */
    static final int PadHash = 0x400000;
    static final int PadStar = 0x800000;
    /**
     * GameScreen ORs this into pressedKeys when the same key set is pressed again within 400 ms,
     * and into lastKeyState while that repeated set stays held.
     */
    static final int PadRepeat = 0x1000000;

    // Cheat flag that unlocks everything.
    static final int CheatUnlockAll = 4;

    // Main GameScreen object, which handles input and rendering.
    static GameScreen gameScreen;

    // Effects object which draws and updates the menus.
    static Effects uiRenderer;

    // The main game logic object.
    static GameWorld gameData;

    // Values read from the application properties.
    static String vendorName, appName, appVersion;
    static String copyrightText = "(C) 2006 Example Studio";
    static String websiteText = "www.examplestudio.example";

    /**
     * StateBurnIn marks a first launch, and startApp only runs its one-time setup in this state.
     */
    static int gameState = StateBurnIn;
    /**
     * When true, resuming from suspension does not restart music track 0.
     */
    static boolean busy = false;
    static boolean gameActive = false;

    /**
     * frameDelta holds the milliseconds between consecutive ticks on the play clock; frameStamp is
     * wall time minus totalPlayTime, so time spent suspended is excluded.
     */
    static int frameDelta;
    static long frameStamp = 1, pauseStartTime, totalPlayTime;
    /**
     * 0 while running; 1 while suspended, which shows the resume banner and waits for a key.
     */
    static int suspendPhase = 0;
    static int screenHeight, screenWidth, centerX, centerY;

    /**
     * Refreshed by GameScreen.updateKeyState at the start of every tick: held bits, bits newly
     * pressed since the last tick, and the digit pressed (0 to 9, or -1).
     */
    static int lastKeyState, digitDirection, keyCodeOut, pressedKeys, prevKeyState;
    /**
     * Soft key bar settings saved when suspending and restored on resume.
     */
    static int savedSoftLeftKey, savedSoftRightKey, savedSoftKeyTimer, savedSoftFontIndex;

    /**
     * loadProgress is fixed point on a scale of 0 to 256, and loadIndex is the next position in
     * GameWorld.loadOrder.
     */
    static int loadPhase = LoadIdle;
    static int loadProgress = 0, loadIndex;

    /**
     * Per-channel multipliers where 256 means unchanged; loadSprite applies them as (value *
     * scale) >> 8.
     */
    static int scaleRed = 256, scaleGreen = 256, scaleBlue = 256;

    static boolean buyOnExit = false;
    static String buyUrl;
    static boolean urlFound = false;
    static boolean openUrlOnExit = false;
    static boolean exiting = false;
    static boolean saveFailed = false;
    /**
     * Slot 0 is the audio flag (0 means off), slot 1 is the locale index also passed to the menu,
     * and slot 2 becomes 0xFFFF under the unlock cheat. Slots 3 to 19 default to zero.
     */
    static int[] saveData = new int[20];
    /**
     * cheatCode keeps the last six digits entered as hex nibbles; cheatFlags bit i is set when
     * entry i of GameWorld.cheatCodes matches.
     */
    static int cheatCode = 0, cheatFlags = 0;
    static long splashStartTime;

    /**
     * Slot i is built by loadSprite from the eight sceneData entries starting at 8 * i.
     */
    static Sprite sprites[] = new Sprite[128];

    static SoundManager soundPlayer = new SoundManager();
    static SoundBank soundBank = new SoundBank();

    static Sprite fonts[];
    static Font font = Font.getFont(0, 0, 8);
    /**
     * loadNextSprite appends the index of each slot that loaded as null.
     */
    static String missingLog = "NULL=";

    static byte babbleBytes[];
    static byte localeIndex = 0;
    protected static DataInputStream babbleStream;

    public static final String localeNames[] = { "en-GB", "fr-FR", "de-DE",
        "it-IT", "es-ES", "cs-CZ" };

    /**
     * Rows are string ids and columns follow the localeNames order; getString sends ids at or
     * beyond the row count to the babble file.
     */
    static final String textTable[][] = { {"ENGLISH", "FRANÇAIS", "DEUTSCH", "ITALIANO", "ESPAÑOL", "ČESKY"},
        {"SELECT", "SÉLECT.", "AUSW.", "SELEZIONA", "SELEC.", "VYBRAT"},
        {"EXIT", "QUITT.", "BEEND.", "ESCI", "SALIR", "KONEC"},
        {"LOADING", "CHARGEMENT", "LADEN", "CARICAMENTO", "CARGANDO", "NAČÍTÁM"},
        { "Game Suspended - Press any key to resume",
                "Partie interrompue - Appuyez sur une touche pour reprendre.",
                "Spiel unterbrochen - Drücke beliebige Taste, um fortzufahren",
                "Partita Sospesa - Premi un tasto per riprendere",
                "En pausa - Pulsa cualquier tecla para reanudar",
                "Hra přerušena - K obnovení stiskněte libovolné tlačítko."} };

    /** MIDlet entry point. Sets up the GameScreen and begins the game loop. */
    protected void startApp() throws MIDletStateChangeException {
        // When the app is resumed, this method may be invoked a second time.
        // We don't need to do anything apart from revealing the GameScreen.
        if (gameState == StateBurnIn) {
            // One-time setup: the canvas is built first because its size fields feed the static
            // screen dimensions.
            gameScreen = new GameScreen(this);
            screenWidth = gameScreen.canvasWidth;
            screenHeight = gameScreen.canvasHeight;
            centerX = gameScreen.halfWidth;
            centerY = gameScreen.halfHeight;
            totalPlayTime = 0;

            // Read MIDlet-specific properties (defined in Manifest.mf, or the
            // JAD file.)
            vendorName = getAppProperty("MIDlet-Vendor");
            appName = getAppProperty("MIDlet-Name");
            // The version string gets a "v" prefix for display.
            appVersion = "v" + getAppProperty("MIDlet-Version");

            // Read spec-specific properties.
            try {
                // If the BuyOnExit property is absent, getAppProperty returns null and toLowerCase
                // throws; the empty catch then leaves buyOnExit false.
                String prefix = "HandsOn_";
                buyOnExit = getAppProperty(prefix + "BuyOnExit")
                        .toLowerCase().startsWith("yes");
                // localeIndex is still 0 here because readSaveData has not run, so the first
                // locale's URL property is read.
                buyUrl = getAppProperty(prefix + localeNames[localeIndex]
                        + "_URL");
                // Without a URL the exit purchase option is turned off; otherwise urlFound records
                // that one exists.
                if (buyUrl == null) buyOnExit = false;
                else urlFound = true;
            } catch (Exception e) {
            }

            // Initialise the loaded-from-ROM image library.
            uiRenderer = new Effects(this);
            // Order matters: uiRenderer and gameData must exist before initGame, and initGame's
            // defaults must come before readSaveData so stored values replace them.
            gameData = new GameWorld(this);
            Sprite.setInputStream("/i", 0, 766338);
            Sprite.nop();
            Sprite.truncated = true;
            loadFonts();
            initGame();
            readSaveData();
            soundPlayer.setResources(soundBank);
            soundPlayer.stopAll();
            // Setup ends in the splash state with no suspension active.
            gameState = StateSplash;
            suspendPhase = 0;
            gameScreen.waitFrame();
        }

        // This runs on every startApp call, so resuming only shows the canvas again.
        Display.getDisplay(this).setCurrent(gameScreen);

        // The thread is created once and started only if it is not already running.
        if (gameScreen.gameThread == null) {
            gameScreen.gameThread = new Thread(gameScreen);
        }
        if (!gameScreen.gameThread.isAlive()) {
            gameScreen.gameThread.start();
        }
    }

    /** Called when the MIDlet is destroyed. */
    protected void destroyApp(boolean unconditional) {
        // The null check covers teardown before startApp has created the screen.
        if (gameScreen != null) {
            gameScreen.collectGarbage();
        }
    }

    /** Shuts the game down, opening the buy URL first when requested. */
    void exitGame() {
        // The flag is set before teardown, and the buy URL is opened before notifyDestroyed ends
        // the MIDlet.
        exiting = true;
        destroyApp(false);
        if (openUrlOnExit) {
            Effects.openUrl(buyUrl);
        }
        notifyDestroyed();
    }

    /** Called when the host environment wants to pause the MIDlet. */
    protected void pauseApp() {
    }

    /** Called by GameScreen when the MIDlet returns to the foreground. */
    static void onForeground() {
    }

    /** Called by GameScreen when the app is interrupted. */
    static void onBackground() {
        // A mission still in progress (missionResult 0) is switched to the pause menu so play
        // stops. In either branch all players and the music are stopped.
        if (gameState == StateGame && GameWorld.missionResult == 0) {
            uiRenderer.setScreen(Effects.ScreenPause, 0);
            gameState = StatePaused;
            silenceAudio();
            stopMusic();
        } else {
            silenceAudio();
            stopMusic();
        }
        // The suspend banner is entered only once (phase 0), only in the menu or play states, and
        // only when the UI has effects. The pause start time is recorded and the soft keys are
        // saved, then hidden with -1 labels.
        if (suspendPhase == 0 && gameState >= StatePaused
                && uiRenderer.effectCount != 0) {
            suspendPhase = 1;
            pauseStartTime = System.currentTimeMillis();
            savedSoftLeftKey = gameScreen.softLeftKey;
            savedSoftRightKey = gameScreen.softRightKey;
            savedSoftKeyTimer = gameScreen.softKeyTimer;
            savedSoftFontIndex = gameScreen.softFontIndex;
            gameScreen.setSoftKeys(-1, -1, 0, 0);
            pressedKeys = 0;
        }
    }

    /** Called by GameScreen, performs one frame of game logic. */
    static void gameTick() {
        // Get fresh keypad information.
        gameScreen.updateKeyState();

        // While suspended, wait for any key press to resume.
        if (suspendPhase > 0) {
            // Any newly pressed key resumes play. The time spent suspended is added to
            // totalPlayTime, so after a 5000 ms pause the next frameStamp continues as if no time
            // had passed.
            if (pressedKeys != 0) {
                totalPlayTime += System.currentTimeMillis() - pauseStartTime;
                suspendPhase = 0;
                gameScreen.setSoftKeys(savedSoftLeftKey, savedSoftRightKey, savedSoftKeyTimer,
                        savedSoftFontIndex);
                uiRenderer.needsRedraw = true;
                // Soft keys are restored and a redraw is forced; music track 0 restarts unless
                // busy is set.
                if (!busy) playMusic(0);
            }
            // No game logic runs while suspended.
            return;
        }

        // Execute a frame of game logic.
        long previousStamp = frameStamp;
        // With ticks 66 ms apart on the play clock, frameDelta comes out as 66. StateBlank has no
        // case, so nothing updates in it.
        frameStamp = System.currentTimeMillis() - totalPlayTime;
        frameDelta  = (int) (frameStamp - previousStamp);
        switch (gameState) {
            case StateBurnIn:
                break;

            case StateSplash:
                updateSplash();
                break;

            case StateTitle:
                updateTitle();
                break;

            case StateLoading:
                updateLoading();
                break;

            case StateGame:
                gameData.update();
                break;

            case StatePaused:
                // Handle cheat code entry.
                if (uiRenderer.effectCount != 0 && keyCodeOut != -1) {
                    // Each digit is appended as a hex nibble and the value is masked to 24 bits.
                    // Keys 1, 2, 3 give 0x123, and a seventh digit pushes the oldest out. A match
                    // with entry 2 (bit value 4) also unlocks slot 2 of saveData.
                    cheatCode = ((cheatCode << 4) + keyCodeOut) & 0x00FFFFFF;
                    for (int i = 0; i < gameData.cheatCodes.length; ++i) {
                        if (cheatCode == gameData.cheatCodes[i]) {
                            cheatFlags |= (1 << i);
                            if ((1 << i) == CheatUnlockAll) {
                                saveData[2] = 0xFFFF;
                            }
                        }
                    }
                }
                // The menu updates every tick, whether or not a digit was entered.
                uiRenderer.update();
                break;
        }
    }

    /** Called by GameScreen, clears the screen and re-renders the game objects. */
    static void paintScreen(Graphics graphics) {
        // Configure the game renderers to use the new canvas DirectGraphics.
        gameData.graphics = graphics;
        // Both renderers draw through the Graphics passed to this paint call, so the reference is
        // refreshed every frame.
        uiRenderer.canvasGraphics = graphics;

        if (suspendPhase > 0) {
            // Only phase 1 draws the banner, and the return skips all normal rendering while
            // suspended.
            if (suspendPhase == 1) {
                fillBackground(graphics);
                uiRenderer.drawBanner(3, 4, 1,
                        screenWidth - 10,
                        centerX, 70, Graphics.TOP | Graphics.HCENTER);
            }
            return;
        }

        switch (gameState) {
            case StateSplash:
                drawSplash(graphics);
                break;

            case StateTitle:
                drawTitle(graphics);
                break;

            case StateBlank:
                drawEmpty(graphics);
                break;

            case StateLoading:
                drawLoading(graphics);
                break;

            case StateGame:
                gameData.draw();
                break;

            case StatePaused:
                uiRenderer.render();
                break;

            default:
                break;
        }
    }

    /** Plays a sound. */
    static void playSound(int index) {
        soundPlayer.playSound(index);
    }

    /** Plays a music track. */
    static void playMusic(int index) {
        soundPlayer.playMusic(index);
    }

    /** Stops the background music. */
    static void stopMusic() {
        soundPlayer.stopMusic();
    }

    /** Sets the audio state. */
    static void setAudioEnabled(boolean state) {
        soundPlayer.setAudioEnabled(state);
    }

    /** Stops all players. */
    static void silenceAudio() {
        soundPlayer.stopAllPlayers();
    }

    /** Fills the canvas with black. */
    static void fillBackground(Graphics graphics) {
        // The clip is reset before filling, so the whole screen is cleared whatever clip earlier
        // drawing left.
        graphics.setColor(0);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * The first call loads slot 0 and stamps the time. After 2000 ms the slot is freed and the
     * state moves to the title, which reuses splashStartTime.
     */
    static void updateSplash() {
        if (sprites[0] == null) {
            loadSprite(0);
            splashStartTime = System.currentTimeMillis();
        }
        if (System.currentTimeMillis() - splashStartTime > 2000) {
            unloadSprite(0);
            gameState = StateTitle;
        }
    }

    /** Renders the splash logo. */
    static void drawSplash(Graphics graphics) {
        if (sprites[0] != null) {
            graphics.setColor(0);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            Sprite.draw(graphics, sprites[0], centerX, centerY, 768);
        }
    }

    /** Updates the title screen. */
    static void updateTitle() {
        // Same pattern as the splash with slot 2, but any PadAny key also ends it early.
        if (sprites[2] == null) {
            loadSprite(2);
            splashStartTime = System.currentTimeMillis();
        }
        if (System.currentTimeMillis() - splashStartTime > 2000
                || (pressedKeys & PadAny) != 0) {
            unloadSprite(2);
            // Loading is configured before the state switch so the first loading tick finds
            // loadPhase set.
            beginLoad();
            gameState = StateLoading;
        }
    }

    /** Renders the title screen. */
    static void drawTitle(Graphics graphics) {
        int y = centerY - 60;
        if (sprites[2] != null) {
            fillBackground(graphics);
            Sprite.draw(graphics, sprites[2], centerX, y, 256);
            uiRenderer.drawMultiline(0, "(C) 2006\nExample Games\nAll rights reserved.",
                    0, screenWidth, centerX, y + 40, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /** Renders nothing. */
    static void drawEmpty(Graphics graphics) {
    }

    /** Configures the asset load process. */
    static void beginLoad() {
        // Slots 3 and 5 are the background and the image drawLoading shows beside the soft key
        // bar, so they load before any queued sprite.
        loadSprite(3);
        loadSprite(5);
        loadPhase = LoadBackstop;
        loadProgress = 0;
        loadIndex = 0;
    }

    /** Updates the load state. This function will be called several times. */
    static void updateLoading() {
        // The first two phases behave the same. Once progress passes 128 (half), the loading
        // graphics are freed and loading continues in LoadDone. With 40 entries, the 21st load
        // gives 21 * 256 / 40 = 134 and ends that phase.
        switch (loadPhase) {
            case LoadBackstop:
            case LoadMain:
                loadProgress = loadNextSprite();
                if (loadProgress > 128) {
                    unloadSprite(3);
                    unloadSprite(5);
                    uiRenderer.clearEffects();
                    loadPhase = LoadDone;
                }
                break;

            case LoadDone:
                loadProgress = loadNextSprite();
                // Progress reaches exactly 256 only when loadIndex equals loadOrder.length,
                // because (n << 8) / n is 256. The menu then opens with saveData[1] in the menu
                // state.
                if (loadProgress == 256) {
                    Sprite.closeStream();
                    uiRenderer.setScreen(Effects.ScreenMenu, saveData[1]);
                    gameState = StatePaused;
                }
                break;
        }
    }

    /** Renders the loading screen. */
    static void drawLoading(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // After the halfway point slot 3 is null, so the rest of loading shows a white background.
        if (sprites[3] != null) {
            Sprite.draw(graphics, sprites[3], 0, 0, 0);
        } else {
            graphics.setColor(0x00FFFFFF);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
        }
        if (sprites[5] != null) {
            Sprite.draw(graphics, sprites[5], screenWidth / 2, gameScreen.softKeyY - 2,
                    0x00010100);
        }
        drawProgressBar(graphics, loadProgress);
    }

    /** Renders the progress bar using the small font. */
    static void drawProgressBar(Graphics graphics, int progress) {
        // The fill width is (width * progress) >> 8, because * binds tighter than >>. On a 176 px
        // screen at progress 128 that is 156 * 128 >> 8 = 78 px, and the label reads 128 * 100 >>
        // 8 = 50%.
        int width = screenWidth - 20;
        int y = screenHeight / 3;
        int height = fonts[1].getLineHeight() + 1;

        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0x001B1711);
        graphics.fillRect(10, y, width, height);
        graphics.setColor(0x004C422E);
        graphics.fillRect(10, y, width * progress >> 8, height);
        graphics.setColor(0x009E8A62);
        // The lighter inner strip is inset 2 px at the top and bottom.
        graphics.fillRect(10, y + 2, width * progress >> 8, height - 4);
        graphics.setColor(0);
        graphics.drawRect(10, y, width, height);

        String percent = (progress * 100 >> 8) + "%";
        fonts[1].drawString(graphics, percent, centerX, y + (height >> 3),
                Graphics.TOP | Graphics.HCENTER);
    }

    /** Imports a sprite definition from the ROM blob and creates an object. */
    static void loadSprite(int spriteIndex) {
        // Each sprite has eight sceneData shorts: [0] source, [1..3] colour scaled by the channel
        // multipliers (red 200 at scale 128 gives 100), [4] flags, [5] and [6] parameters, [7]
        // mode. Flags of 1 or less load a plain image. Bit 0x1000 builds a sheet from the low 12
        // bits with mode bit 0x40000 added and columns from [5]. Otherwise getSprite receives [0],
        // [4], [5] and [6].
        int base = spriteIndex << 3;
        Sprite.setColor((gameData.sceneData[base + 1] * scaleRed) >> 8,
                (gameData.sceneData[base + 2] * scaleGreen) >> 8,
                (gameData.sceneData[base + 3] * scaleBlue) >> 8);
        Sprite.setMode(gameData.sceneData[base + 7]);
        short flags = gameData.sceneData[base + 4];
        if (flags <= 1) {
            sprites[spriteIndex] = Sprite.loadImage(gameData.sceneData[base]);
        } else if ((flags & 0x1000) > 0) {
            Sprite.setMode(gameData.sceneData[base + 7] | 0x00040000);
            sprites[spriteIndex] = Sprite.newSprite(gameData.sceneData[base], (flags & 0xFFF), true);
            sprites[spriteIndex].loadSheet((flags & 0xFFF));
            sprites[spriteIndex].columns = gameData.sceneData[base + 5];
        } else {
            sprites[spriteIndex] = Sprite.getSprite(gameData.sceneData[base],
                    gameData.sceneData[base + 4],
                    gameData.sceneData[base + 5],
                    gameData.sceneData[base + 6]);
        }
        // Render state is reset so colour and mode do not carry over to later loads.
        Sprite.resetRenderState();
    }

    /** Deletes a sprite object by its array index. */
    static void unloadSprite(int spriteIndex) {
        // Freeing slot 3 also calls Sprite.idle.
        if (spriteIndex == 3) Sprite.idle();
        sprites[spriteIndex] = null;
    }

    /** Scales the colour channels of all sprites that are loaded from now. */
    static void setScale(int red, int green, int blue) {
        scaleRed = red;
        scaleGreen = green;
        scaleBlue = blue;
    }

    /** Creates sprites for each supported font. */
    static void loadFonts() {
        // Fonts 0 and 1 differ only in leading (3 against 5); drawProgressBar uses font 1.
        Sprite.initCMAP("/font");
        Sprite.setTableData(textTable);
        Sprite.setCacheSize(0);
        fonts = new Sprite[2];
        fonts[0] = Sprite.loadFont(0, 40);
        fonts[0].setFont(font);
        fonts[0].setExtraSpacing(0);
        fonts[0].setLeading(3);
        fonts[1] = Sprite.loadFont(1, 40);
        fonts[1].setFont(font);
        fonts[1].setExtraSpacing(0);
        fonts[1].setLeading(5);
    }

    /** Invokes loadSprite() for the next entry in GameWorld.loadOrder. */
    static int loadNextSprite() {
        // Exceptions are swallowed so one bad entry does not stop loading, and loadIndex advances
        // either way. The result is progress on the 0 to 256 scale.
        int index = gameData.loadOrder[loadIndex];
        try {
            loadSprite(index);
            if (sprites[index] == null) {
                missingLog += index + ",";
            }
        } catch (Exception e) {
        }
        ++loadIndex;
        return (loadIndex << 8) / gameData.loadOrder.length;
    }

    /** Initialises global states. */
    static void initGame() {
        resetSaveDefaults();
        cheatFlags = 0;
        setScale(256, 256, 256);
        uiRenderer.initialize();
    }

    /** Sets persistent data to defaults. */
    static void resetSaveDefaults() {
        // The defaults turn audio on and select locale 0.
        saveData[0] = 1;
        saveData[1] = 0;
        if ((cheatFlags & CheatUnlockAll) != 0) {
            saveData[2] = 0xFFFF;
        } else {
            saveData[2] = 0;
        }
        // Seventeen entries cover slots 3 to 19, so all 20 slots are set.
        for (int i = 0; i < 17; ++i) {
            saveData[3 + i] = 0;
        }
        setAudioEnabled(true);
    }

    /** Loads persistent data from flash. */
    static void readSaveData() {
        RecordStore database = null;
        try {
            // Opening without create fails when no store exists yet; defaults are then applied and
            // saveFailed is set.
            database = RecordStore.openRecordStore("coddata", false);
        } catch (Exception e) {
            resetSaveDefaults();
            saveFailed = true;
            return;
        }
        try {
            // An empty store returns here: finally still closes it, but the locale and audio
            // restore below is skipped.
            if (database.getNumRecords() == 0) return;
            byte rawData[] = database.getRecord(1);
            ByteArrayInputStream inputStream = new ByteArrayInputStream(rawData);
            DataInputStream reader = new DataInputStream(inputStream);
            // Reads 20 big-endian ints. A shorter record throws EOFException, which is swallowed,
            // so slots already read keep their stored values and the rest keep their defaults.
            for (int i = 0; i < saveData.length; ++i) {
                saveData[i] = reader.readInt();
            }
        } catch (Exception e) {
        } finally {
            try {
                database.closeRecordStore();
            } catch (Exception e) {
            }
        }

        // Restore the locale and the audio setting.
        localeIndex = (byte) saveData[1];
        if (saveData[0] == 0) {
            setAudioEnabled(false);
        } else {
            setAudioEnabled(true);
        }
        if ((cheatFlags & CheatUnlockAll) != 0) {
            saveData[2] = 0xFFFF;
        }
    }

    /** Saves persistent data into flash. */
    static void writeSaveData() {
        RecordStore database = null;
        try {
            // Opening with create makes the store on first save.
            database = RecordStore.openRecordStore("coddata", true);
        } catch (Exception e) {
            return;
        }
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        DataOutputStream writer = new DataOutputStream(outputStream);
        try {
            // Twenty ints serialise to an 80-byte record.
            for (int i = 0; i < saveData.length; ++i) {
                writer.writeInt(saveData[i]);
            }
        } catch (IOException e) {
            return;
        }
        byte rawData[] = outputStream.toByteArray();
        try {
            // The record is replaced when one exists; otherwise it is added, and the first record
            // in a record store gets ID 1, which readSaveData reads.
            if (database.getNumRecords() > 0) {
                database.setRecord(1, rawData, 0, rawData.length);
            } else {
                database.addRecord(rawData, 0, rawData.length);
            }
        } catch (RecordStoreException e) {
        } finally {
            try {
                database.closeRecordStore();
            } catch (RecordStoreException e) {
            }
        }
    }

    /**
     * Instructs the game to load a string file for the specified standard locale.
     */
    static void setLanguage(int localeIndex) {
        // The babble file is loaded first because Sprite.setTable receives the babbleStream that
        // loadBabble creates.
        loadBabble("/language", null, localeIndex);
        Sprite.setLang(localeIndex);
        Sprite.setTable(babbleStream);
    }

    /**
     * Returns the index of the given locale in the localeNames list, the index
     * of a language-only match with bit 0x8000 set, or -1.
     */
    public static int findLocaleIndex(String locale) {
        // Matching ignores case. "fr-fr" gives 1 exactly, and "de-AT" matches only by language,
        // giving 2 | 0x8000 = 0x8002. A null locale falls back to the microedition.locale system
        // property.
        int index = -1;

        try {
            if (locale == null) {
                locale = System.getProperty("microedition.locale");
            }
        } catch (Exception e) {
            locale = null;
        }

        if (locale != null) {
            for (int i = 0; i < localeNames.length; ++i) {
                if (localeNames[i].toLowerCase().compareTo(locale.toLowerCase()) == 0) {
                    index = i;
                    break;
                }
            }
            if (index == -1) {
                for (int i = 0; i < localeNames.length; ++i) {
                    if (localeNames[i].toLowerCase().substring(0, 2).compareTo(
                            locale.toLowerCase().substring(0, 2)) == 0) {
                        index = i | 0x8000;
                        break;
                    }
                }
            }
        }

        return index;
    }

    /** Loads a babble file for the specified locale. */
    public static void loadBabble(String babblePrefix, String locale, int localeIndex) {
        try {
            // A negative index asks for a lookup and an unmatched locale falls back to 0. The
            // 0x7FFF mask strips the language-only flag, so 0x8002 selects "/language.de-DE".
            if (localeIndex < 0) {
                localeIndex = findLocaleIndex(locale);
                if (localeIndex == -1) {
                    localeIndex = 0;
                }
            }
            COD3.localeIndex = (byte) (localeIndex & 0x7FFF);
            InputStream inputStream = Runtime.getRuntime().getClass().getResourceAsStream(
                    babblePrefix + "." + localeNames[COD3.localeIndex]);
            DataInputStream reader = new DataInputStream(inputStream);
            // The file begins with a 4-byte length. The loop repeats because one read call may
            // return fewer bytes than requested.
            int length = reader.readInt();
            babbleBytes = new byte[length];
            int read = 0;
            while (read < length) {
                read += reader.read(babbleBytes, read, length - read);
            }
        } catch (IOException e) {
            System.out.println("ERROR: Couldn't load babble file." + e);
        }
        // The stream wraps the whole buffer, and ByteArrayInputStream's default mark is 0, so
        // reset() in getString returns to its start.
        babbleStream = new DataInputStream(new ByteArrayInputStream(babbleBytes));
    }

    /** Returns a string by id, from the built-in table or the babble file. */
    public static String getString(int id) {
        try {
            // Ids below the table's row count, currently 5, come from textTable. For the others,
            // the id minus that count selects a 4-byte offset entry: id 7 uses the int at bytes 8
            // to 11. The offset is skipped from just after that entry, then 2 more bytes, before
            // readUTF.
            if (id < textTable.length) {
                return textTable[id][localeIndex];
            } else {
                id -= textTable.length;
                babbleStream.reset();
                babbleStream.skip(id << 2);
                babbleStream.skip(babbleStream.readInt());
                babbleStream.skip(2);
                return babbleStream.readUTF();
            }
        } catch (IOException e) {
            // The printed id is the adjusted one, after textTable.length has been subtracted.
            System.out.println("Couldn't find word " + id + " " + e);
        }
        return null;
    }
}
