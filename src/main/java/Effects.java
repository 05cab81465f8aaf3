import javax.microedition.lcdui.Graphics;

/**
 * Draws and updates the menus (main menu, about, pause and mission result),
 * and provides the text helpers used by the game: wrapped text by id, the
 * scrolling message box and the banner.
 */
public class Effects {
    // Screens.
    static final int ScreenMenu = 0;
    static final int ScreenAbout = 1;
    static final int ScreenPause = 7;
    static final int ScreenResult = 11;

    // Main menu items.
    static final int ItemMission = 0, ItemSound = 1, ItemLanguage = 2,
            ItemAbout = 3, ItemExit = 4;

    // Text ids of the menu words (in the language files).
    static final int TextSoundOn = 340, TextSoundOff = 341, TextAbout = 342,
            TextPaused = 343, TextResume = 344, TextQuit = 345,
            TextComplete = 346, TextFailed = 347, TextRetry = 348,
            TextMainMenu = 349;

    // Keys the menus react to (arrows, fire and soft keys; never the digits,
    // which are read as cheat codes while the pause menu shows).
    static final int KeyUp = 0x4, KeyDown = 0x8, KeyLeft = 0x1, KeyRight = 0x2;
    /**
     * Either of the two bits counts as select.
     */
    static final int KeySelect = 0xA00, KeyBack = 0x400;

    // The MIDlet, used to exit and to open URLs.
    static COD3 midlet;

    // Graphics of the current paint.
    static Graphics canvasGraphics;

    // The mission that is chosen or being played (a row of GameWorld.levelTable).
    static int level;

    // Number of items on the current screen (0 while nothing can be chosen).
    static int effectCount;

    // Set when the screen must be drawn whole again.
    static boolean needsRedraw;

    // Current screen and highlighted item.
    static int screen = -1, cursor;

    // Set when a mission result has not been taken into the save data yet.
    static boolean resultPending;

    // Scroll state of the message box.
    static int scrollOffset, scrollMax;

    /** Constructor, keeps a reference to the MIDlet. */
    Effects(COD3 midlet) {
        Effects.midlet = midlet;
    }

    /** Resets the menu state at boot. */
    void initialize() {
        // -1 means no screen has been shown yet.
        level = 0;
        screen = -1;
        cursor = 0;
        effectCount = 0;
        scrollOffset = 0;
        scrollMax = 0;
    }

    /** Clears the menu state before the first menu is shown. */
    void clearEffects() {
        effectCount = 0;
        scrollOffset = 0;
    }

    /**
     * Shows a screen. For the main menu, param is the language to use; for the
     * other screens it is the item highlighted first.
     */
    static void setScreen(int newScreen, int param) {
        screen = newScreen;
        cursor = param;
        needsRedraw = true;
        switch (newScreen) {
            case ScreenMenu:
                // On the menu, param is the language, so the highlight always starts on the
                // mission.
                cursor = ItemMission;
                COD3.busy = false;
                COD3.setLanguage(param);
                COD3.playMusic(0);
                COD3.gameScreen.setSoftKeys(1, 2, -1, 0);
                effectCount = 5;
                break;

            case ScreenAbout:
                COD3.gameScreen.setSoftKeys(1, -1, -1, 0);
                effectCount = 1;
                break;

            case ScreenPause:
                COD3.gameScreen.setSoftKeys(1, -1, -1, 0);
                effectCount = 2;
                break;

            case ScreenResult:
                // Cleared by update once the mission result is known.
                resultPending = true;
                COD3.gameScreen.setSoftKeys(1, -1, -1, 0);
                effectCount = 2;
                break;
        }
    }

    /** Returns true when the mission can be chosen. */
    static boolean isUnlocked(int mission) {
        // Mission 0 is always open, and mission n needs bit n of saveData[2]. Out-of-range numbers
        // give false, which ends the search in update.
        return mission >= 0 && mission < GameWorld.levelTable.length
                && (mission == 0 || (COD3.saveData[2] & (1 << mission)) != 0);
    }

    /** Starts the chosen mission. */
    static void startMission() {
        effectCount = 0;
        COD3.busy = true;
        GameWorld.startLevel();
        COD3.gameActive = true;
        COD3.gameState = COD3.StateGame;
    }

    /** Handles the keys of the current screen. */
    static void update() {
        int keys = COD3.pressedKeys;
        // The result is taken in once, on the first update after missionResult turns non-zero.
        // Until then render draws no words and select is ignored.
        if (screen == ScreenResult && resultPending && GameWorld.missionResult != 0) {
            // A won mission unlocks the next one.
            resultPending = false;
            // Winning the last mission unlocks nothing and leaves level as it is. Any other win
            // brings the menu back showing the next mission.
            if (GameWorld.missionResult == 2 && level + 1 < GameWorld.levelTable.length) {
                COD3.saveData[2] |= 1 << (level + 1);
                level++;
                COD3.writeSaveData();
            }
            // A win offers MAIN MENU only, a failure TRY AGAIN and MAIN MENU. The cursor wrap
            // below already uses this count.
            effectCount = GameWorld.missionResult == 2 ? 1 : 2;
        }
        if ((keys & KeyUp) != 0 && effectCount > 0) {
            // Adding effectCount keeps the remainder non-negative: with 5 items, UP from 0 gives
            // (0 + 5 - 1) % 5 = 4. The guard avoids a division by zero while nothing can be
            // chosen.
            cursor = (cursor + effectCount - 1) % effectCount;
        }
        if ((keys & KeyDown) != 0 && effectCount > 0) {
            cursor = (cursor + 1) % effectCount;
        }
        switch (screen) {
            case ScreenMenu:
                // Back acts as select on Exit. Replacing keys drops any arrow bits of the same
                // press.
                if ((keys & KeyBack) != 0) {
                    cursor = ItemExit;
                    keys = KeySelect;
                }
                int step = (keys & KeyRight) != 0 ? 1 : (keys & KeyLeft) != 0 ? -1 : 0;
                // On every item but the mission, select counts as a step of 1, so it toggles sound
                // and moves to the next language.
                if ((keys & KeySelect) != 0 && cursor != ItemMission) {
                    step = 1;
                }
                if (cursor == ItemMission) {
                    if ((keys & KeySelect) != 0) {
                        startMission();
                    } else if (step != 0) {
                        int next = level + step;
                        // Skips locked missions in the chosen direction. With missions 0 and 2
                        // unlocked and level 0, RIGHT tries 1, then takes 2. When none is found,
                        // next leaves the table, isUnlocked fails and level stays as it was.
                        while (next >= 0 && next < GameWorld.levelTable.length && !isUnlocked(next)) {
                            next += step;
                        }
                        if (isUnlocked(next)) level = next;
                    }
                } else if (step != 0 && cursor == ItemSound) {
                    COD3.saveData[0] ^= 1;
                    COD3.setAudioEnabled(COD3.saveData[0] != 0);
                    COD3.playMusic(0);
                    COD3.writeSaveData();
                } else if (step != 0 && cursor == ItemLanguage) {
                    int n = COD3.localeNames.length;
                    // Wraps both ways: with 3 locales, LEFT from 0 gives (0 + 3 - 1) % 3 = 2. The
                    // saved value is passed back as the language param whenever the menu is shown
                    // again.
                    COD3.saveData[1] = (COD3.localeIndex + n + step) % n;
                    COD3.setLanguage(COD3.saveData[1]);
                    COD3.writeSaveData();
                } else if ((keys & KeySelect) != 0 && cursor == ItemAbout) {
                    setScreen(ScreenAbout, 0);
                } else if ((keys & KeySelect) != 0 && cursor == ItemExit) {
                    if (COD3.buyOnExit) COD3.openUrlOnExit = true;
                    effectCount = 0;
                    midlet.exitGame();
                }
                break;

            case ScreenAbout:
                if ((keys & (KeySelect | KeyBack)) != 0) {
                    setScreen(ScreenMenu, COD3.saveData[1]);
                }
                break;

            case ScreenPause:
                // Back, or select on RESUME, returns to the mission. Bit 0 of cheatFlags takes
                // effect only here, on resume.
                if ((keys & KeyBack) != 0 || ((keys & KeySelect) != 0 && cursor == 0)) {
                    if ((COD3.cheatFlags & 1) != 0) GameWorld.weaponMask = 524287;
                    COD3.gameScreen.setSoftKeys(47, 32, 40, 0);
                    GameWorld.waitFireRelease = true;
                    COD3.gameState = COD3.StateGame;
                } else if ((keys & KeySelect) != 0) {
                    // gameActive is cleared before the menu is shown.
                    COD3.gameActive = false;
                    setScreen(ScreenMenu, COD3.saveData[1]);
                }
                break;

            case ScreenResult:
                if ((keys & KeySelect) != 0 && !resultPending) {
                    if (effectCount == 2 && cursor == 0) {
                        startMission();
                    } else {
                        setScreen(ScreenMenu, COD3.saveData[1]);
                    }
                }
                break;
        }
    }

    /** Draws the current screen. */
    static void render() {
        Graphics g = canvasGraphics;
        int x = COD3.centerX;
        needsRedraw = false;
        // Pause and result show the frozen mission under a panel. The other screens get the
        // background and the title.
        if (screen == ScreenPause || screen == ScreenResult) {
            // The frozen mission behind a panel.
            GameWorld.draw();
            // Resets the clip so the panel is not cut by an earlier clip.
            g.setClip(0, 0, COD3.screenWidth, COD3.screenHeight);
            g.setColor(0x001B1711);
            g.fillRect(10, 60, COD3.screenWidth - 20, 140);
            g.setColor(0x009E8A62);
            // drawRect covers width + 1 by height + 1 pixels, so the border lies on the fill's
            // edge. On a 240 wide screen both span x 10 to 229 and y 60 to 199.
            g.drawRect(10, 60, COD3.screenWidth - 21, 139);
        } else {
            COD3.fillBackground(g);
            drawMultiline(0, COD3.appName, 0, COD3.screenWidth, x, 20, Graphics.TOP | Graphics.HCENTER);
        }
        switch (screen) {
            case ScreenMenu:
                int y = 80;
                int lineHeight = COD3.fonts[0].getLineHeight() + 8;
                for (int i = 0; i < effectCount; i++) {
                    int id = i == ItemMission ? GameWorld.levelTable[level][7]
                            : i == ItemSound ? (COD3.saveData[0] != 0 ? TextSoundOn : TextSoundOff)
                            : i == ItemLanguage ? 0 : i == ItemAbout ? TextAbout : 2;
                    drawText(0, id, i == cursor ? 0 : 1, COD3.screenWidth - 40, x, y, Graphics.TOP | Graphics.HCENTER);
                    if (i == cursor && (i == ItemMission || i == ItemLanguage)) {
                        g.setColor(0x009E8A62);
                        g.fillTriangle(8, y + 5, 14, y, 14, y + 10);
                        g.fillTriangle(COD3.screenWidth - 8, y + 5, COD3.screenWidth - 14, y,
                                COD3.screenWidth - 14, y + 10);
                    }
                    y += lineHeight;
                }
                break;

            case ScreenAbout:
                drawMultiline(1, COD3.appName + " " + COD3.appVersion + "\n" + COD3.vendorName
                        + "\n\n" + COD3.copyrightText + "\n" + COD3.websiteText,
                        0, COD3.screenWidth - 20, x, 70, Graphics.TOP | Graphics.HCENTER);
                break;

            case ScreenPause:
                drawText(0, TextPaused, 0, COD3.screenWidth - 20, x, 70, Graphics.TOP | Graphics.HCENTER);
                drawText(0, TextResume, cursor == 0 ? 0 : 1, COD3.screenWidth - 20, x, 120, Graphics.TOP | Graphics.HCENTER);
                drawText(0, TextQuit, cursor == 1 ? 0 : 1, COD3.screenWidth - 20, x, 150, Graphics.TOP | Graphics.HCENTER);
                break;

            case ScreenResult:
                // Nothing is drawn until update has set effectCount for the result.
                if (resultPending) break;
                drawText(0, GameWorld.missionResult == 2 ? TextComplete : TextFailed, 0,
                        COD3.screenWidth - 20, x, 70, Graphics.TOP | Graphics.HCENTER);
                if (effectCount == 2) {
                    drawText(0, TextRetry, cursor == 0 ? 0 : 1, COD3.screenWidth - 20, x, 120, Graphics.TOP | Graphics.HCENTER);
                }
                // With one item, cursor 0 is the last item, so MAIN MENU shows highlighted.
                drawText(0, TextMainMenu, cursor == effectCount - 1 ? 0 : 1, COD3.screenWidth - 20, x, 150,
                        Graphics.TOP | Graphics.HCENTER);
                break;
        }
    }

    /**
     * Draws text by id with a font, wrapped to the width, at the anchor. A
     * non-zero style draws it dimmed.
     */
    static int drawText(int font, int textId, int style, int width, int x, int y, int anchor) {
        return drawBytes(font, Sprite.text(textId), style, width, x, y, anchor);
    }

    /** Draws a string with a font, wrapped to the width; '\n' breaks a line. */
    static int drawMultiline(int font, String text, int style, int width, int x, int y, int anchor) {
        return drawBytes(font, Sprite.encode(text), style, width, x, y, anchor);
    }

    /** Draws encoded text, wrapped to the width. */
    static int drawBytes(int font, byte[] text, int style, int width, int x, int y, int anchor) {
        if (style != 0) Sprite.dimGlyphColor();
        COD3.fonts[font].wrap(text, width);
        int result = COD3.fonts[font].drawString(canvasGraphics, text, x, y, -1, -1, 0, anchor);
        // Always reset, so text drawn afterwards is not dimmed.
        Sprite.normalGlyphColor();
        return result;
    }

    /** Draws text by id in a box with a border, padding pixels around the text. */
    void drawBanner(int padding, int textId, int font, int width, int x, int y, int anchor) {
        byte[] text = Sprite.text(textId);
        // Padding is taken from both sides. Width 200 with padding 6 wraps at 188, and the box is
        // the text height + 12 high.
        COD3.fonts[font].wrap(text, width - 2 * padding);
        int height = COD3.fonts[font].textHeight(text) + 2 * padding;
        // The left edge follows the horizontal anchor: HCENTER at x 120 with width 200 starts at
        // 20. The box starts padding above y, where the text is drawn.
        int left = (anchor & Graphics.HCENTER) != 0 ? x - (width >> 1)
                : (anchor & Graphics.RIGHT) != 0 ? x - width : x;
        canvasGraphics.setColor(0x001B1711);
        canvasGraphics.fillRect(left, y - padding, width, height);
        canvasGraphics.setColor(0x009E8A62);
        canvasGraphics.drawRect(left, y - padding, width - 1, height - 1);
        COD3.fonts[font].drawString(canvasGraphics, text, x, y, -1, -1, 0, anchor);
    }

    /** Wraps a text box and resets its scroll position. */
    static void layoutText(int textId, int font, int width, int height) {
        byte[] text = Sprite.text(textId);
        COD3.fonts[font].wrap(text, width);
        scrollOffset = 0;
        // Zero when the text fits. Text 300 high in a 200 high box can scroll 100 pixels.
        scrollMax = Math.max(0, COD3.fonts[font].textHeight(text) - height);
    }

    /** Scrolls the text box by step pixels while up or down is held. */
    static void animate(int step, boolean unused) {
        if ((COD3.lastKeyState & 0x4004) != 0) scrollOffset -= step;
        if ((COD3.lastKeyState & 0x100008) != 0) scrollOffset += step;
        // Keeps the offset in 0..scrollMax. With scrollMax 0 it stays 0.
        scrollOffset = Math.max(0, Math.min(scrollOffset, scrollMax));
    }

    /** Draws the scroll bar of the text box, when the text does not fit. */
    static void drawScrollBar(int x, int y, int height) {
        // Also keeps the division by scrollMax below from seeing zero.
        if (scrollMax <= 0) return;
        // The thumb shrinks as the hidden part grows. A box 100 high with scrollMax 100 gives a 50
        // pixel thumb, whose top moves from y to y + 50.
        int thumb = height * height / (height + scrollMax);
        canvasGraphics.setColor(0x001B1711);
        canvasGraphics.fillRect(x, y, 4, height);
        canvasGraphics.setColor(0x009E8A62);
        canvasGraphics.fillRect(x, y + (height - thumb) * scrollOffset / scrollMax, 4, thumb);
    }

    /** Asks the phone to open a URL. */
    static void openUrl(String url) {
        try {
            midlet.platformRequest(url);
        } catch (Exception e) {
        }
    }
}
