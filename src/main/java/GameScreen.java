import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Creates a Canvas instance that performs the following tasks:
 *   1. Updates input structures.
 *   2. Forwards the game logic to COD3.gameTick().
 *   3. Renders the game (via COD3.paintScreen()).
 */
public class GameScreen extends FullCanvas implements Runnable {
    COD3 game;
    static int canvasHeight, canvasWidth;
    static int halfWidth, halfHeight;

    /**
     * digitDirection and digitKey are -1 when no digit is held.
     */
    static int keyBits = 0, digitDirection = -1, digitKey = -1;

    static long lastRepaintTime = 0;
    static int fpsValue, frameCounter;

    static boolean useAltKeyMap = false;

    /** State variables used by the key code bouncer. */
    static long lastKeyTime;
    static int lastPressedKeys;
    static boolean repeatingKey = false;

    // Direction codes for the digit keys 0-9.
    static int keyMapDefault[] = { -1, 7, 0, 1, 6, -1, 2, 5, 4, 3 };
    /**
     * Both maps are indexed by digit 0-9. A -1 in the default map means that digit gives no
     * direction.
     */
    static int keyMapAlt[] = { 0, 0, 6, 6, 4, 4, 4, 4, 2, 2 };

    static int softLeftKey = -1, softRightKey = -1;
    static int softKeyTimer = 0;
    static int softFontIndex = 0;

    static int softKeyY = 0;
    static int textColor = 0x00FFFFFF;
    static Font softKeyFont = Font.getFont(Font.FACE_SYSTEM,
            Font.STYLE_PLAIN, Font.SIZE_SMALL);

    static boolean running = true;
    static Thread gameThread;

    /** Constructor, initialises canvas dimensions and keeps a reference to the MIDlet. */
    GameScreen(COD3 game) {
        super();
        this.game = game;
        canvasWidth = getWidth();
        canvasHeight = getHeight();
        halfWidth = canvasWidth >> 1;
        halfHeight = canvasHeight >> 1;
    }

    /** This method is called every frame by the Java runtime. */
    protected void paint(Graphics graphics) {
        // Work out where the soft key bar is drawn while it slides in.
        if (softKeyTimer != -1 && softKeyTimer <= 3) {
            if (softKeyTimer != 0) {
                // While the bar slides, timer 3 puts it at height - 10 and timer 2 at height - 6.
                // Timer 1 drops to 0 before drawing, so it is never shown. Timer -1 never counts
                // down and keeps the bar fully up.
                softKeyY = (canvasHeight - 14) + ((4 - softKeyTimer) << 2);
            } else {
                softKeyY = canvasHeight;
            }
        } else {
            softKeyY = canvasHeight - 14;
        }
        if (softKeyTimer > 0) --softKeyTimer;

        // Paint the game.
        game.paintScreen(graphics);

        // Paint the toolbar.
        if (softKeyTimer == 0 || softKeyY > canvasHeight) {
            // A timer of 0 hides the bar, so only the game is painted.
            return;
        }
        graphics.setClip(0, 0, canvasWidth, canvasHeight);
        if (softLeftKey != -1) {
            game.fonts[softFontIndex].drawString(graphics, softLeftKey, 2,
                    softKeyY, Graphics.TOP | Graphics.LEFT);
        }
        if (softRightKey != -1) {
            game.fonts[softFontIndex].drawString(graphics, softRightKey,
                    canvasWidth - 2, softKeyY, Graphics.TOP | Graphics.RIGHT);
        }
    }

    /** Sets the soft key labels, the bar timer and the font used. */
    void setSoftKeys(int left, int right, int timer, int fontIndex) {
        softLeftKey = left;
        softRightKey = right;
        softKeyTimer = timer;
        softFontIndex = fontIndex;
    }

    /** Logs the current state of the keypad for efficient processing. */
    void updateKeyState() {
        game.lastKeyState = keyBits;
        // Only bits that were up last tick and are down now count as pressed, so a held key is
        // reported once.
        int pressedKeys = keyBits & ~game.prevKeyState;
        game.pressedKeys = pressedKeys;
        game.prevKeyState = keyBits;
        game.digitDirection = digitDirection;

        // We peek at the digit key bits of the bitmask to obtain a
        // single key code.
        if ((pressedKeys & COD3.KeypadTenBits) != 0) {
            // digitKey is the last digit pressed. It is reported only on the tick its bit rises,
            // and is -1 otherwise.
            game.keyCodeOut = digitKey;
        } else {
            game.keyCodeOut = -1;
        }

        // Check for key repeats.
        if (pressedKeys != 0) {
            // The same key set pressed again within 400 ms is flagged with PadRepeat. lastKeyTime
            // moves on every press, so quick taps keep chaining.
            if (pressedKeys == lastPressedKeys && (System.currentTimeMillis()
                    - lastKeyTime < 400)) {
                game.pressedKeys |= COD3.PadRepeat;
                repeatingKey = true;
            } else {
                lastPressedKeys = pressedKeys;
            }
            lastKeyTime = System.currentTimeMillis();
        }
        // The repeat flag also stays on lastKeyState while exactly the repeated set is held, and
        // drops as soon as the set changes.
        if (repeatingKey && game.lastKeyState == lastPressedKeys) {
            game.lastKeyState |= COD3.PadRepeat;
        } else {
            repeatingKey = false;
        }
    }

    /** Clears the key state. */
    void clearKeys() {
        keyBits = 0;
        digitDirection = -1;
    }

    /** Flips key bits, such that the state is high when the key is pushed. */
    protected void keyPressed(int keyCode) {
        if (keyCode >= '0' && keyCode <= '9') {
            // Digits take bits 12 to 21, so '5' sets bit 17, 0x20000, which is also part of
            // PadAny.
            keyBits |= (1 << (COD3.FirstDigitBit + (keyCode - '0')));
            if (useAltKeyMap) {
                digitDirection = keyMapAlt[keyCode - '0'];
            } else {
                digitDirection = keyMapDefault[keyCode - '0'];
            }
            digitKey = keyCode - '0';
        } else {
            digitKey = -1;
            switch (keyCode) {
                case -7: keyBits |= 0x400; break;
                case -6: keyBits |= 0x200; break;
                case -5: keyBits |= 0x800; break;

                case KEY_POUND: keyBits |= COD3.PadHash; break;
                case KEY_STAR: keyBits |= COD3.PadStar; break;

                // Opposite directions clear each other, so at most one of bits 1/2 and one of bits
                // 4/8 is set. A release clears only its own bit.
                case -4: case 5:
                    keyBits &= ~1;
                    keyBits |= 2;
                    break;

                case -3: case 2:
                    keyBits &= ~2;
                    keyBits |= 1;
                    break;

                case -2: case 6:
                    keyBits &= ~4;
                    keyBits |= 8;
                    break;

                case -1: case 1:
                    keyBits &= ~8;
                    keyBits |= 4;
                    break;

                default:
                    break;
            }
        }
    }

    /** Clears key bits on key release. */
    protected void keyReleased(int keyCode) {
        if (keyCode >= '0' && keyCode <= '9') {
            keyBits &= ~(1 << (COD3.FirstDigitBit + (keyCode - '0')));
            // Releasing any digit clears the direction and the digit key, even while another digit
            // is still held.
            digitDirection = -1;
            digitKey = -1;
        } else {
            switch (keyCode) {
                case -7: keyBits &= ~0x400; break;
                case -6: keyBits &= ~0x200; break;
                case -5: keyBits &= ~0x800; break;

                case KEY_POUND: keyBits &= ~COD3.PadHash; break;
                case KEY_STAR: keyBits &= ~COD3.PadStar; break;

                case -4: case 5: keyBits &= ~2; break;
                case -3: case 2: keyBits &= ~1; break;
                case -2: case 6: keyBits &= ~8; break;
                case -1: case 1: keyBits &= ~4; break;

                default:
                    break;
            }
        }
    }

    /** Requests a garbage collection. */
    void collectGarbage() {
        System.gc();
    }

    /** Suspends the game when the canvas is hidden. */
    protected void hideNotify() {
        game.onBackground();
    }

    /** Called when the canvas is shown again. */
    protected void showNotify() {
        game.onForeground();
    }

    /** Empty placeholder. */
    synchronized void waitFrame() {
    }

    /** Drops the game thread and ends the MIDlet. */
    static void stopThread() {
        gameThread = null;
        GameWorld.game.notifyDestroyed();
    }

    /** Contains the bulk of the game's timing logic. */
    public void run() {
        do {
            long dt;
            long frameStart = System.currentTimeMillis();

            game.gameTick();
            repaint();
            serviceRepaints();

            // Clearing running ends the loop only after a full tick and paint.
            if (!running) {
                stopThread();
                return;
            }

            // Calculate frame rate.
            long frameEnd = System.currentTimeMillis();
            // fpsValue holds the frames counted over the last full second.
            if ((frameEnd - lastRepaintTime) >= 1000) {
                lastRepaintTime = frameEnd;
                fpsValue = frameCounter;
                frameCounter = 0;
            } else {
                ++frameCounter;
            }

            // Delay until the next frame.
            dt = frameEnd - frameStart;
            // Frames are paced to 66 ms, about 15 per second. A frame that ran longer starts the
            // next one at once.
            if (dt < 66) {
                try {
                    synchronized (this) {
                        wait(66 - dt);
                    }
                } catch (Exception e) {
                }
            }

            // Give other threads a chance to run.
            try {
                Thread.yield();
            } catch (Exception e) {
            }
        } while (running);
    }
}
