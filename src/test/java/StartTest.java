import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The game starts in the phone and passes the splash, the title and the loading bar to the main menu. */
public class StartTest {
    @Test
    public void passesSplashTitleAndLoadingToTheMainMenu() throws Exception {
        Phone phone = new Phone(null);
        List<Integer> states = new ArrayList<Integer>();
        boolean copyrightSeen = false;
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end
                && !(phone.num("COD3", "gameState") == 5 && phone.num("Effects", "screen") == 0)) {
            int state = phone.num("COD3", "gameState");
            // State is an int, so != unboxes the stored Integer and compares values. Only changes
            // are recorded, so each state appears once per visit.
            if (states.isEmpty() || states.get(states.size() - 1) != state) states.add(state);
            // the title's copyright lines, under the title picture
            copyrightSeen |= state == 2 && Phone.litPixels(0, 140, 240, 40) > 100;
            Thread.sleep(10);
        }
        states.add(phone.num("COD3", "gameState"));
        // splash, title, loading, menus
        assertEquals("[1, 2, 4, 5]", states.toString());
        assertTrue(copyrightSeen);
        assertEquals(256, phone.num("COD3", "loadProgress"));
        assertEquals("NULL=", phone.get("COD3", "missingLog"));
        Thread.sleep(300);
        assertTrue("the menu shows text", Phone.litPixels(0, 60, 240, 200) > 200);
    }

    @Test
    public void spritePixelsThatBeginWithARawBlockUnpackBehindTheirHeader() {
        // a 7-byte sprite header, then a raw block: marker 255, 24-bit length 3, the three bytes (as loadGfx keeps them)
        byte[] gfx = {1, 2, 3, 4, 5, 6, 7, (byte) 255, 3, 0, 0, 10, 20, 30};
        short[] pixels = new short[3];
        // This Sprite comes from the test classpath, not from the MIDlet's loader, so it shares no
        // statics with the running game.
        assertEquals(3, Sprite.unpackRle(gfx, null, 7, 0, -1, pixels, null, 0));
        assertArrayEquals(new short[] {10, 20, 30}, pixels);
    }
}
