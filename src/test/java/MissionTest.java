/*
 * Plays the two missions with phone key presses and checks GameWorld state, read by reflection,
 * plus screen pixels. The helpers firstContact and ridge bring the game to a mission with its
 * briefing closed. ridge reaches mission 1 by typing the cheat code that the menu test shows
 * setting saveData[2] to 0xFFFF in mission 0's pause menu, quitting to the menu and stepping
 * right. count and pixels sample the object table and the last screen image for the assertions.
 * The tests cover winning with the unlock saved, failing with a retry, weapon switching and
 * firing, movement, the ridge mission, line of sight and spawning a crowd.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.invoke.MethodHandle;
import java.nio.file.Files;

import org.junit.Test;

/** The two missions played with the phone keys in the running game (GameWorld). */
public class MissionTest {
    /**
     * Column indices into each row of GameWorld.objects, as read through phone.obj(row, column).
     */
    static final int X = 5, Y = 6, STATE = 2, ANGLE = 7, FLAGS = 11, HEALTH = 13, ZONE = 15, TARGET = 20,
        WEAPON = 23, CROUCHED = 25;

    /** Mission 0, the briefing closed: the player faces the two sentries with the Thompson. */
    static Phone firstContact() throws Exception {
        Phone phone = Phone.atMenu();
        phone.startMission();
        phone.dismissMessage();
        return phone;
    }

    /** Mission 1, unlocked with the cheat typed in mission 0's pause menu, the briefing closed. */
    static Phone ridge() throws Exception {
        Phone phone = Phone.atMenu();
        phone.startMission();
        // 477096 is the code that sets every unlock bit in saveData[2].
        phone.pause();
        phone.typeKeys("477096");
        // DOWN and FIRE choose Quit on the pause menu. The main menu then opens on ItemMission, so
        // RIGHT steps to mission 1.
        phone.press(Phone.DOWN, Phone.FIRE, Phone.RIGHT);
        assertEquals(1, phone.num("Effects", "level"));
        phone.startMission();
        phone.dismissMessage();
        return phone;
    }

    static int count(Phone phone, int type) throws Exception {
        int n = 0;
        // Rows in state 18 are not counted; a later test takes state 18 to mean dead.
        for (int[] o : (int[][]) phone.get("GameWorld", "objects")) if (o[0] == type && o[STATE] != 18) n++;
        return n;
    }

    /** Screen pixels of exactly this colour in the area. */
    static int pixels(int rgb, int x, int y, int w, int h) {
        BufferedImage image = Phone.screen();
        int n = 0;
        // The alpha byte is masked off so that only the exact RGB value is compared.
        for (int j = y; j < y + h; j++) for (int i = x; i < x + w; i++) if ((image.getRGB(i, j) & 0xFFFFFF) == rgb) n++;
        return n;
    }

    @Test
    public void firstContactIsWonAndTheNextMissionUnlockedAndSaved() throws Exception {
        // A fresh home directory, so the later check reads only what this run saved.
        File home = Files.createTempDirectory("cod3-rms").toFile();
        final Phone phone = new Phone(home.getPath());
        phone.waitForMenu();
        phone.startMission();
        // Banner text 201 appears before the briefing, while uiMode is 1.
        phone.waitFor("the banner", () -> phone.num("GameWorld", "bannerTextId") == 201, 5000);
        assertEquals("the world is frozen under the banner", 1, phone.num("GameWorld", "uiMode"));
        phone.dismissMessage();
        assertEquals(200, phone.num("GameWorld", "messageId"));
        short[][] markers = (short[][]) phone.get("GameWorld", "markers");
        // The objective marker's x becomes 240 once the briefing is closed.
        phone.waitFor("the objective marker", () -> markers[0][0] == 240, 2000);
        phone.holdUntil(Phone.FIRE, "the mission won", () -> phone.num("GameWorld", "missionResult") != 0, 20000);
        // A missionResult of 2 is the won case in Effects.update.
        assertEquals(2, phone.waitForResult(5000));
        // Once update has taken the result into the save data, it sets effectCount to 1 after a
        // win and to 2 otherwise.
        phone.waitFor("the result", () -> !(Boolean) phone.get("Effects", "resultPending"), 2000);
        assertEquals("success shows MAIN MENU only", 1, phone.num("Effects", "effectCount"));
        assertEquals(-1, markers[0][0]);
        // With effectCount 1, FIRE cannot match the retry case (effectCount 2 and cursor 0), so it
        // goes to the menu.
        phone.press(Phone.FIRE);
        assertEquals(0, phone.num("Effects", "screen"));
        // A win increments level when a next row exists, so the menu opens on mission 1.
        assertEquals("the menu shows the next mission", 1, phone.num("Effects", "level"));
        phone.midlet.notifyDestroyed();

        Phone again = new Phone(home.getPath());
        again.waitForMenu();
        // The unlock bit 1 << 1 was written to the store by writeSaveData and is read back after a
        // restart.
        assertEquals(2, ((int[]) again.get("COD3", "saveData"))[2] & 2);
    }

    @Test
    public void enemiesKillThePlayerUnlessNoDamageAndTheFailureOffersRetryAndMenu() throws Exception {
        final Phone phone = firstContact();
        // A drop below the starting 2000 health shows that an enemy has hit the player.
        phone.waitFor("an enemy to fire back", () -> phone.obj(0, HEALTH) < 2000, 15000);
        // Two rounds: the first fails and retries, the second fails and quits to the menu.
        for (int retry = 1; retry >= 0; retry--) {
            ((int[][]) phone.get("GameWorld", "objects"))[0][HEALTH] = 100;  // a wounded player, to die quickly
            // A missionResult of 1 is the failure, which offers two items.
            assertEquals(1, phone.waitForResult(20000));
            phone.waitFor("the result", () -> phone.num("Effects", "effectCount") == 2, 2000);
            // Entering ScreenResult with param 0 highlights the first item.
            assertEquals("TRY AGAIN is chosen first", 0, phone.num("Effects", "cursor"));
            if (retry == 1) {
                // effectCount 2 with cursor 0 calls startMission, which gives full health again
                // and returns to state 6.
                phone.press(Phone.FIRE);
                phone.waitFor("the mission again", () -> phone.num("COD3", "gameState") == 6, 5000);
                assertEquals(0, phone.num("GameWorld", "missionResult"));
                assertEquals(2000, phone.obj(0, HEALTH));
                phone.dismissMessage();
            } else {
                // DOWN moves the cursor to 1, so FIRE takes the setScreen branch to the menu.
                phone.press(Phone.DOWN, Phone.FIRE);
                assertEquals("MAIN MENU", 0, phone.num("Effects", "screen"));
                assertEquals(false, phone.get("COD3", "gameActive"));
            }
        }
        phone.startMission();
        phone.pause();
        // The code that this test's name calls no damage; the menu test shows it setting
        // cheatFlags to 2.
        phone.typeKeys("708966");
        phone.press(Phone.FIRE);
        phone.dismissMessage();
        ((int[][]) phone.get("GameWorld", "objects"))[0][HEALTH] = 100;
        // After regenDelay is cleared, a return to 30 signals that a hit landed.
        phone.set("GameWorld", "regenDelay", 0);
        phone.waitFor("a hit", () -> phone.num("GameWorld", "regenDelay") == 30, 15000);
        Thread.sleep(2000);
        // Health has not fallen below the 100 it was set to, and the player is not in state 18.
        assertTrue(phone.obj(0, HEALTH) >= 100);
        assertNotEquals(18, phone.obj(0, STATE));
        assertEquals(0, phone.num("GameWorld", "missionResult"));
    }

    /** Presses # once the weapon is ready; returns the weapon now held. */
    static int nextWeapon(Phone phone) throws Exception {
        phone.waitFor("the weapon ready", () -> phone.num("GameWorld", "cooldown") == 0, 20000);
        phone.press('#');
        return phone.obj(0, WEAPON);
    }

    @Test
    public void weaponsSwitchOverThoseHeldAndEachClassFires() throws Exception {
        final Phone phone = firstContact();
        assertEquals(1, phone.obj(0, WEAPON));
        // With only the rifle and the Thompson held, # wraps from weapon 1 to weapon 0.
        assertEquals("only the rifle and the Thompson", 0, nextWeapon(phone));
        Thread.sleep(100);
        assertTrue(phone.num("GameWorld", "weaponNameTimer") > 0);
        // White pixels in the HUD strip under the icon show the weapon name while weaponNameTimer
        // runs.
        assertTrue("the HUD names the weapon", pixels(0xFFFFFF, 2, 23, 100, 11) > 20);
        assertEquals(1, nextWeapon(phone));
        assertTrue("the HUD shows the weapon's icon", pixels(0x99AABB, 2, 2, 32, 14) > 300);

        phone.pause();
        phone.typeKeys("188632708966");                                 // all weapons; no damage, for the time this takes
        phone.press(Phone.FIRE);
        // Cheat bit 0 makes the resume in Effects.update set weaponMask to 524287.
        assertEquals(524287, phone.num("GameWorld", "weaponMask"));
        phone.press(Phone.LEFT);                                        // away from the enemies
        phone.hold(Phone.FIRE, 500);                                     // automatic: fires while held
        // Fewer than 28 rounds left in the clip shows that shots were fired while FIRE was held.
        assertTrue(phone.num("GameWorld", "clipRounds") < 28);

        assertEquals(2, nextWeapon(phone));
        assertEquals(3, nextWeapon(phone));                              // sniper
        // aimMode goes from 1 (scope) to 2 (movable cursor) and later to 3 when the scope is left.
        phone.holdUntil(Phone.FIRE, "the scope", () -> phone.num("GameWorld", "aimMode") == 1, 3000);
        phone.waitFor("the cursor", () -> phone.num("GameWorld", "aimMode") == 2, 2000);
        int cursorX = phone.num("GameWorld", "cursorX");
        phone.hold(Phone.RIGHT, 300);
        assertTrue(phone.num("GameWorld", "cursorX") > cursorX);
        phone.press(Phone.FIRE);
        // One scoped shot leaves 4 rounds in the clip.
        assertEquals("a scoped shot", 4, phone.num("GameWorld", "clipRounds"));
        phone.holdUntil(Phone.FIRE, "the scope left", () -> phone.num("GameWorld", "aimMode") == 3, 3000);

        // Weapon 4 is paired with shell type 13 and weapon 5 with type 12. Each has to show an aim
        // line (bit 0 of playerFlags) before its shell object appears.
        for (int weapon = 4, type = 13; weapon <= 5; weapon++, type--) {   // launcher, grenade: aim line, then a shell
            assertEquals(weapon, nextWeapon(phone));
            phone.holdUntil(Phone.FIRE, "the aim line", () -> (phone.num("GameWorld", "playerFlags") & 1) != 0, 3000);
            final int t = type;
            phone.waitFor("the shot", () -> count(phone, t) > 0, 3000);
        }

        assertEquals(6, nextWeapon(phone));                              // radio: cursor, then a call
        phone.press(Phone.FIRE);
        phone.waitFor("the strike cursor", () -> phone.num("GameWorld", "aimMode") == 2, 2000);
        phone.press(Phone.FIRE);
        // The second FIRE makes the call and ends the aim mode.
        assertEquals(0, phone.num("GameWorld", "aimMode"));

        assertEquals(7, nextWeapon(phone));                              // carbine, a rifle: tap, and lock-on
        phone.press(Phone.RIGHT);
        phone.press(Phone.FIRE);
        // One tap leaves 14 rounds in the clip.
        assertEquals("a tap shot", 14, phone.num("GameWorld", "clipRounds"));
        phone.waitFor("the weapon ready", () -> phone.num("GameWorld", "cooldown") == 0, 5000);
        phone.holdUntil(Phone.FIRE, "a lock-on", () -> phone.num("GameWorld", "aimTarget") != -1, 3000);
        final int target = phone.num("GameWorld", "aimTarget");
        // Type 3 is the enemy type, the one spawnSoldier counts in enemyCount.
        assertEquals(3, phone.obj(target, 0));
        phone.press(Phone.FIRE);
        phone.waitFor("the aimed shot", () -> phone.obj(target, HEALTH) <= 0, 3000);
    }

    @Test
    public void thePlayerMovesSprintsCrouchesIsStoppedByTheCliffAndJumpsDownTheLedge() throws Exception {
        final Phone phone = ridge();
        Object[] keys = {Phone.UP, Phone.RIGHT, Phone.DOWN, Phone.LEFT, '2', '6', '8', '4', '3', '9', '7', '1'};
        // Each key maps to a direction in eighths of a turn, and the angle is dir << 5, so a full
        // turn is 256. For example, RIGHT is 2, which gives 64.
        int[] dirs = {0, 2, 4, 6, 0, 2, 4, 6, 1, 3, 5, 7};
        for (int i = 0; i < keys.length; i++) {
            int x = phone.obj(0, X), y = phone.obj(0, Y);
            phone.hold(keys[i] instanceof Character ? (Character) keys[i] : (Integer) keys[i], 250);
            assertEquals("facing after " + keys[i], dirs[i] << 5, phone.obj(0, ANGLE));
            double a = dirs[i] * Math.PI / 4;
            // Positions are 8.8 fixed point, so 256 is one pixel. The movement is projected onto
            // the facing direction; for UP (a = 0) this reduces to the y coordinate decreasing by
            // more than one pixel.
            assertTrue("moved by " + keys[i], (phone.obj(0, X) - x) * Math.sin(a) - (phone.obj(0, Y) - y) * Math.cos(a) > 256);
        }
        phone.press(Phone.LEFT);                                          // double tap: sprint
        // The press above, followed by this hold, forms the double tap that sets sprint flag
        // 0x40000.
        phone.holdUntil(Phone.LEFT, "a sprint", () -> (phone.obj(0, FLAGS) & 0x40000) != 0, 2000);
        // The left soft key toggles CROUCHED between 1 and 0.
        phone.press(Phone.SOFT_LEFT);
        assertEquals(1, phone.obj(0, CROUCHED));
        phone.press(Phone.SOFT_LEFT);
        assertEquals(0, phone.obj(0, CROUCHED));

        phone.hold(Phone.DOWN, 2500);                                     // to the ledge; the cliff below stops walking
        assertEquals(8, phone.obj(0, ZONE));
        // The walk stops in the 16-pixel band from 368 to 383, in zone 8.
        assertTrue(phone.obj(0, Y) >> 8 >= 368 && phone.obj(0, Y) >> 8 < 384);
        assertTrue("the jump icon shows", (phone.num("GameWorld", "playerFlags") & 0x80) != 0);
        // Two DOWN presses at the ledge make the jump, which lands at y 400 or below in state 0.
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        phone.waitFor("the landing below the cliff", () -> phone.obj(0, Y) >> 8 >= 400 && phone.obj(0, STATE) == 0, 3000);
    }

    @Test
    public void theRidgeIsWonWithArtilleryTheMountedGunAndTheSquad() throws Exception {
        final Phone phone = ridge();
        short[][] markers = (short[][]) phone.get("GameWorld", "markers");
        // The first marker's x of 160 marks the bunker objective.
        assertEquals(160, markers[0][0]);
        assertEquals(6, nextWeapon(phone));                              // radio: cursor onto the bunker
        phone.press(Phone.FIRE);
        phone.waitFor("the strike cursor", () -> phone.num("GameWorld", "aimMode") == 2, 2000);
        // A short hold moves the strike cursor down onto the bunker.
        phone.hold(Phone.DOWN, 200);
        phone.press(Phone.FIRE);
        // Done when the marker is cleared and no type-15 objects are left.
        phone.waitFor("the bunker destroyed", () -> markers[0][0] == -1 && count(phone, 15) == 0, 10000);

        int friendX = phone.obj(1, X);
        phone.holdUntil(Phone.RIGHT, "the gun reached", () -> phone.obj(0, X) >> 8 > 218, 3000);
        // 2560 is ten pixels in 8.8 units, enough to show the friendlies moving after the player.
        phone.waitFor("the friendlies following", () -> phone.obj(1, X) > friendX + 2560, 5000);
        // playerFlags bit 0x20 is set while the gun is manned; object 3 is the gun.
        phone.holdUntil(Phone.FIRE, "the gun manned", () -> (phone.num("GameWorld", "playerFlags") & 0x20) != 0, 3000);
        phone.holdUntil(Phone.LEFT, "the gun turned south-west", () -> phone.obj(3, ANGLE) >= 150, 3000);
        phone.waitFor("the gun hitting the squad", () -> {
            // Rows 5 to 8 are the squad; any health below 600 counts as a hit from the gun.
            for (int i = 5; i < 9; i++) if (phone.obj(i, HEALTH) < 600) return true;
            return false;
        }, 15000);
        phone.holdUntil(Phone.FIRE, "the gun left", () -> (phone.num("GameWorld", "playerFlags") & 0x20) == 0, 3000);
        assertEquals(0, nextWeapon(phone));
        phone.hold(Phone.DOWN, 2500);                                     // down the ledge, to the squad
        phone.press(Phone.DOWN, Phone.DOWN);
        phone.waitFor("the landing", () -> phone.obj(0, Y) >> 8 >= 400 && phone.obj(0, STATE) == 0, 3000);
        phone.waitFor("a friendly fighting", () -> phone.obj(1, TARGET) != -1 || phone.obj(2, TARGET) != -1, 15000);
        long end = System.currentTimeMillis() + 60000;
        // For up to a minute, a held FIRE locks on and a press fires the aimed shot, until a
        // result is set.
        while (phone.num("GameWorld", "missionResult") == 0 && System.currentTimeMillis() < end) {
            phone.hold(Phone.FIRE, 300);                                  // lock on, then the aimed shot
            if (phone.num("GameWorld", "missionResult") == 0) phone.press(Phone.FIRE);
        }
        assertEquals("won", 2, phone.num("GameWorld", "missionResult"));
        // The finished mission clears gameActive.
        assertEquals(false, phone.get("COD3", "gameActive"));
    }

    @Test
    public void enemiesLoseSightOfThePlayerBehindAWall() throws Exception {
        final Phone phone = firstContact();
        // State 3 is the firing state that both sentries must reach first.
        phone.waitFor("the sentries firing", () -> phone.obj(1, STATE) == 3 && phone.obj(2, STATE) == 3, 10000);
        byte[][] collision = (byte[][]) phone.get("GameWorld", "collisionMap");
        // Collision cells are 8 pixels wide (x >> 11 in 8.8 units), so cell 24 spans x 192 to 199.
        // Value 3 is written down rows 60 to 70.
        for (int y = 60; y <= 70; y++) collision[24][y] = 3;          // a wall at x 192-199, between them and the player
        phone.waitFor("the sentries losing sight", () -> phone.obj(1, STATE) != 3 && phone.obj(2, STATE) != 3, 5000);
    }

    @Test
    public void reinforcementsStandOnOpenGroundAndACrowdIsDrawn() throws Throwable {
        final Phone phone = firstContact();
        // Pausing freezes the world while soldiers are spawned directly.
        phone.pause();
        MethodHandle spawnSoldier = phone.method("GameWorld", "spawnSoldier", boolean.class);
        byte[][] collision = (byte[][]) phone.get("GameWorld", "collisionMap");
        for (int i = 0; i < 16; i++) {
            int enemies = phone.num("GameWorld", "enemyCount");
            // Even rounds spawn a friendly (type 2) and odd rounds an enemy (type 3); only enemies
            // raise enemyCount.
            spawnSoldier.invoke(i % 2 == 0);                              // as opcodes 125 / 126 raise the counts
            int soldier = phone.num("GameWorld", "scriptObject");
            assertEquals(i % 2 == 0 ? 2 : 3, phone.obj(soldier, 0));
            assertEquals(enemies + i % 2, phone.num("GameWorld", "enemyCount"));
            // The low two bits of the collision cell under the new soldier must be 0.
            assertEquals("on open ground", 0, collision[phone.obj(soldier, X) >> 11][phone.obj(soldier, Y) >> 11] & 3);
        }
        MethodHandle spawnObject = phone.method("GameWorld", "spawnObject", int.class, int.class, int.class);
        int slot = 0;
        while (slot < 130) slot = (short) spawnObject.invoke(9, 200 << 8, 500 << 8);
        ByteArrayOutputStream errors = new ByteArrayOutputStream();
        PrintStream err = System.err;
        // System.err is captured while the crowd is drawn and restored in the finally block.
        System.setErr(new PrintStream(errors, true));
        try {
            phone.press(Phone.SOFT_RIGHT);                                 // resume: the crowd is drawn
            Thread.sleep(1000);
        } finally {
            System.setErr(err);
        }
        // Any exception printed during drawing would show up in the captured text.
        assertFalse(errors.toString(), errors.toString().contains("Exception"));
    }
}
