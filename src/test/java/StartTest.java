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
}
