/*
 * Drives the menus in Effects with phone key presses and reads the resulting static state by
 * reflection through the Phone helper. Each test starts its own Phone at the main menu, so no
 * state carries over between tests except the save store that the restart test shares on purpose.
 * The tests check mission unlocking through the bit mask in saveData[2], the sound toggle in
 * saveData[0] and the language index in saveData[1]. They also cover the about, exit and pause
 * screens, cheat codes typed while paused, the suspend banner, message box scrolling and
 * persistence of settings.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** The menus (Effects) driven with the phone keys in the running game. */
public class MenuTest {
    /**
     * Cursor positions on the main menu; they match Effects.ItemMission through ItemExit.
     */
    static final int MISSION = 0, SOUND = 1, LANGUAGE = 2, ABOUT = 3, EXIT = 4;

    @Test
    public void mainMenuIsEnteredWithTheLanguageLoaded() throws Exception {
        Phone phone = Phone.atMenu();
        // Entering ScreenMenu always sets the cursor to ItemMission, whatever param was passed.
        assertEquals(MISSION, phone.num("Effects", "cursor"));
        assertEquals(0, phone.num("Sprite", "lang"));
        assertTrue(phone.get("COD3", "babbleStream") != null);
        // Id 340 is Effects.TextSoundOn, so this checks that the English texts were loaded.
        assertEquals("SOUND: ON", phone.type("COD3").getMethod("getString", int.class).invoke(null, 340));
    }

    @Test
    public void startsOnlyUnlockedMissions() throws Exception {
        Phone phone = Phone.atMenu();
        phone.press(Phone.RIGHT);
        // With bit 1 of saveData[2] clear, the search in update steps past the last table row, and
        // isUnlocked fails there, so level keeps 0.
        assertEquals("mission 1 is locked", 0, phone.num("Effects", "level"));
        ((int[]) phone.get("COD3", "saveData"))[2] = 1 << 1;
        // Bit 1 is now set, so the first step right lands on mission 1.
        phone.press(Phone.RIGHT);
        assertEquals(1, phone.num("Effects", "level"));
        // Mission 0 is unlocked without any save bit.
        phone.press(Phone.LEFT);
        assertEquals(0, phone.num("Effects", "level"));
        phone.startMission();
        assertTrue((Boolean) phone.get("COD3", "gameActive"));
        assertEquals(0, phone.num("GameWorld", "missionResult"));
        assertEquals(phone.cell("GameWorld", "levelTable", 0, 3), phone.num("GameWorld", "friendlySpriteBase"));
    }

    @Test
    public void soundIsSwitchedOffAndOn() throws Exception {
        Phone phone = Phone.atMenu();
        // DOWN moves the cursor from 0 to 1. FIRE on any item but the mission forces step to 1,
        // which flips saveData[0] from 1 to 0.
        phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals(SOUND, phone.num("Effects", "cursor"));
        assertEquals(0, ((int[]) phone.get("COD3", "saveData"))[0]);
        Object sound = phone.get("COD3", "soundPlayer");
        // audioEnabled is private to the sound player, so the test opens it by reflection to see
        // what setAudioEnabled did.
        java.lang.reflect.Field enabled = sound.getClass().getDeclaredField("audioEnabled");
        enabled.setAccessible(true);
        assertFalse(enabled.getBoolean(sound));
        // A step right toggles the sound again, from 0 back to 1.
        phone.press(Phone.RIGHT);
        assertEquals(1, ((int[]) phone.get("COD3", "saveData"))[0]);
        assertTrue(enabled.getBoolean(sound));
    }

    @Test
    public void languageSwitchReloadsTheTexts() throws Exception {
        Phone phone = Phone.atMenu();
        // The English text for id 349 (TextMainMenu) is read before the switch, so it can be
        // compared afterwards.
        Object english = phone.type("COD3").getMethod("getString", int.class).invoke(null, 349);
        // On LANGUAGE, RIGHT computes (localeIndex + n + 1) % n, which turns 0 into 1 whenever
        // there are at least two locales.
        phone.press(Phone.DOWN, Phone.DOWN, Phone.RIGHT);
        assertEquals(1, ((int[]) phone.get("COD3", "saveData"))[1]);
        assertEquals(1, phone.num("COD3", "localeIndex"));
        assertEquals(1, phone.num("Sprite", "lang"));
        assertNotEquals(english, phone.type("COD3").getMethod("getString", int.class).invoke(null, 349));
        // Going left wraps around: with n locales, 1 becomes 0 and 0 becomes n − 1, the last name
        // in the list.
        phone.press(Phone.LEFT, Phone.LEFT);
        assertEquals("cs-CZ", ((String[]) phone.get("COD3", "localeNames"))[phone.num("COD3", "localeIndex")]);
    }

    @Test
    public void aboutShowsAndReturns() throws Exception {
        Phone phone = Phone.atMenu();
        // UP from item 0 wraps around: (0 + 5 − 1) % 5 = 4 (EXIT), then 3 (ABOUT). FIRE then opens
        // screen 1.
        phone.press(Phone.UP, Phone.UP, Phone.FIRE);
        assertEquals(1, phone.num("Effects", "screen"));
        // The pause gives the canvas time to paint before the about text area is sampled.
        Thread.sleep(200);
        assertTrue(Phone.litPixels(0, 60, 240, 80) > 200);
        assertEquals("COD3", phone.get("COD3", "appName"));
        assertEquals("v1.0.0", phone.get("COD3", "appVersion"));
        assertEquals("Example Games", phone.get("COD3", "vendorName"));
        phone.press(Phone.FIRE);
        assertEquals(0, phone.num("Effects", "screen"));
    }

    @Test
    public void exitOpensTheBuyUrl() throws Exception {
        Phone phone = Phone.atMenu();
        // On the main menu, KeyBack turns into KeySelect on ItemExit. With buyOnExit set, exiting
        // records one platform request.
        phone.press(Phone.SOFT_RIGHT);
        assertTrue((Boolean) phone.get("COD3", "exiting"));
        assertEquals("[http://localhost/cod3/buy]", Phone.requests.toString());
    }

    @Test
    public void pauseResumesAndQuits() throws Exception {
        Phone phone = Phone.atMenu();
        phone.startMission();
        phone.pause();
        // Pause opens with cursor 0 (Resume), so FIRE goes back to the game, state 6.
        phone.press(Phone.FIRE);
        assertEquals(6, phone.num("COD3", "gameState"));
        phone.pause();
        // DOWN moves to Quit; selecting it clears gameActive and shows the main menu.
        phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals(0, phone.num("Effects", "screen"));
        assertFalse((Boolean) phone.get("COD3", "gameActive"));
    }

    @Test
    public void cheatCodesTakeEffectWhilePaused() throws Exception {
        Phone phone = Phone.atMenu();
        phone.startMission();
        phone.pause();
        phone.typeKeys("123456");
        assertEquals("an unknown code changes nothing", 0, phone.num("COD3", "cheatFlags"));
        // Set flags add up across codes: 2 after this one, 7 after the two that follow.
        phone.typeKeys("708966");
        assertEquals(2, phone.num("COD3", "cheatFlags"));
        phone.typeKeys("477096");
        assertEquals(0xFFFF, ((int[]) phone.get("COD3", "saveData"))[2]);
        phone.typeKeys("188632");
        assertEquals(7, phone.num("COD3", "cheatFlags"));
        // The digits carry none of the KeyUp or KeyDown bits, so the cursor stays on Resume.
        assertEquals("digits do not move the menu", 0, phone.num("Effects", "cursor"));
        // Resuming while bit 0 of cheatFlags is set makes update widen weaponMask to 524287.
        phone.press(Phone.FIRE);
        assertEquals(6, phone.num("COD3", "gameState"));
        assertEquals(524287, phone.num("GameWorld", "weaponMask"));
    }

    @Test
    public void hiddenGameShowsTheSuspendBannerAndResumesOnAnyKey() throws Exception {
        final Phone phone = Phone.atMenu();
        phone.startMission();
        Object canvas = phone.get("COD3", "gameScreen");
        // hideNotify is called by reflection, as the platform would call it when the canvas is
        // hidden.
        java.lang.reflect.Method hide = canvas.getClass().getDeclaredMethod("hideNotify");
        hide.setAccessible(true);
        hide.invoke(canvas);
        assertEquals(1, phone.num("COD3", "suspendPhase"));
        // While suspended, the pause screen (7) is shown behind the banner.
        assertEquals(7, phone.num("Effects", "screen"));
        Thread.sleep(200);
        assertTrue("the banner shows", Phone.litPixels(0, 60, 240, 40) > 100);
        // A digit key is enough to end the suspend phase.
        phone.press('0');
        assertEquals(0, phone.num("COD3", "suspendPhase"));
        assertEquals(5, phone.num("COD3", "gameState"));
    }

    @Test
    public void messageBoxScrollsWithUpAndDown() throws Exception {
        final Phone phone = Phone.atMenu();
        ((int[]) phone.get("COD3", "saveData"))[2] = 1 << 1;
        // Mission 1 is unlocked and chosen because its briefing is longer than the message box.
        phone.press(Phone.RIGHT);
        phone.startMission();
        phone.waitFor("the briefing", new Phone.Check() { public boolean ok() throws Exception {
            return phone.num("GameWorld", "uiMode") == 2;
        } }, 15000);
        // layoutText sets scrollMax to the text height minus the box height, floored at 0.
        int max = phone.num("Effects", "scrollMax");
        assertTrue("the briefing is longer than its box", max > 0);
        // animate moves scrollOffset by a step each frame while the key is held, and clamps it to
        // 0..scrollMax. A long hold therefore stops exactly at either end.
        phone.hold(Phone.DOWN, 400);
        int offset = phone.num("Effects", "scrollOffset");
        assertTrue(offset > 0 && offset <= max);
        phone.hold(Phone.DOWN, 3000);
        assertEquals(max, phone.num("Effects", "scrollOffset"));
        phone.hold(Phone.UP, 3000);
        assertEquals(0, phone.num("Effects", "scrollOffset"));
        phone.press(Phone.FIRE);
        assertEquals(0, phone.num("GameWorld", "uiMode"));
    }

    @Test
    public void settingsAndProgressSurviveARestart() throws Exception {
        // A fresh temporary home gives an empty record store, which the second Phone then reads.
        File home = Files.createTempDirectory("cod3-rms").toFile();
        Phone phone = new Phone(home.getPath());
        phone.waitForMenu();
        // FIRE on SOUND flips saveData[0] from 1 to 0, and RIGHT on LANGUAGE sets saveData[1] to
        // 1. Each change calls writeSaveData.
        phone.press(Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.RIGHT);
        // The first instance ends before the second one opens the same store.
        phone.midlet.notifyDestroyed();

        Phone again = new Phone(home.getPath());
        again.waitForMenu();
        assertEquals(0, ((int[]) again.get("COD3", "saveData"))[0]);
        assertEquals(1, ((int[]) again.get("COD3", "saveData"))[1]);
        // At boot the language is taken from saveData[1].
        assertEquals(1, again.num("Sprite", "lang"));
    }
}
