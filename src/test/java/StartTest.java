/*
 * Follows start-up frame by frame from the logo on screen 2, through the press-any-key screen 12,
 * to the main menu on screen 3.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Start-up and the MIDlet's life cycle. */
public class StartTest {

    @Test
    public void logoThenPressAnyKeyThenMainMenu() throws Exception {
        GameCanvas canvas = Phone.boot();
        assertEquals(2, Phone.screen());
        int logoFrames = 0;
        while (Phone.screen() == 2 && logoFrames < 100) {
            Phone.frame();
            logoFrames++;
        }
        assertTrue("logo shown for about 40 frames, was " + logoFrames, logoFrames > 30 && logoFrames <= 41);
        assertEquals(12, Phone.screen());
        Phone.frames(20);
        assertEquals("the prompt waits for a key", 12, Phone.screen());
        // The key is pressed and released before any frame runs, yet it is still seen. Sixteen
        // frames later the menu shows with its first entry selected.
        canvas.keyPressed(Phone.KEY_7);
        canvas.keyReleased(Phone.KEY_7);
        Phone.frames(16);
        assertEquals(3, Phone.screen());
        assertEquals(0, Phone.menuCursor());
    }
}
