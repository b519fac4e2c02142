import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The exit entry of the main menu. */
public class ExitTest {

    @Test
    public void exitDestroysTheMidlet() throws Exception {
        Phone.boot();
        Phone.menuItem(4);
        // Once destroyed, the bridge no longer reports this MIDlet as current.
        assertNotSame(Phone.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
