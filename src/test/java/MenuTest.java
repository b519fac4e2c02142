/*
 * Walks the main menu with key taps through Phone. The tests cover the cursor wrapping over five
 * entries, the continue entry when there is no game to continue, the keep and undo keys of the
 * sound setting, and the help form shown through the MIDlet's Display. Screen 3 is the menu, the
 * screen that Phone.toMenu waits for.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.media.Player;

import org.junit.Test;

/** The main menu and the entries that stay outside a battle: sound setting and help. */
public class MenuTest {

    @Test
    public void downAndUpStepThroughFiveEntriesWrappingAndContinueWaitsForAGame() throws Exception {
        GameCanvas canvas = Phone.boot();
        Phone.toMenu();
        // The cursor is read first so the checks hold wherever it stands. For example, five steps
        // down from entry 3 give 4, 0, 1, 2 and 3.
        int start = Phone.menuCursor();
        for (int i = 1; i <= 5; i++) {
            Phone.tap(Phone.DOWN);
            assertEquals((start + i) % 5, Phone.menuCursor());
        }
        for (int i = 1; i <= 5; i++) {
            Phone.tap(Phone.UP);
            assertEquals((start + 5 - i) % 5, Phone.menuCursor());
        }

        // With canContinue false, choosing entry 1 leaves the game on the menu after a few frames.
        canvas.canContinue = false;
        Phone.menuItem(1);
        Phone.frames(3);
        assertEquals(3, Phone.screen());
    }

    @Test
    public void soundSettingKeepsOrRestoresTheChangeAndStartsTheMusicInPlay() throws Exception {
        GameCanvas canvas = Phone.boot();
        // Starting with sound on fixes the direction of each toggle: RIGHT turns it off and LEFT
        // turns it back on.
        GameUtil.soundEnabled = true;
        Phone.menuItem(2);
        assertEquals(7, Phone.screen());
        Phone.tap(Phone.RIGHT);
        assertFalse(GameUtil.soundEnabled);
        // Leaving with RIGHT_SOFT puts back the value held on entry, while FIRE and LEFT_SOFT
        // leave the setting with the change applied.
        Phone.tap(Phone.RIGHT_SOFT);
        assertEquals(3, Phone.screen());
        assertTrue("right soft restores the old value", GameUtil.soundEnabled);

        Phone.menuItem(2);
        Phone.tap(Phone.RIGHT);
        Phone.tap(Phone.FIRE);
        assertEquals(3, Phone.screen());
        assertFalse("fire keeps the change", GameUtil.soundEnabled);

        Phone.menuItem(2);
        Phone.tap(Phone.LEFT);
        Phone.tap(Phone.LEFT_SOFT);
        assertTrue("left soft keeps the change", GameUtil.soundEnabled);

        // The player is stopped first, so a STARTED state can only come from the new game's first
        // frame with sound on.
        canvas.musicPlayer.stop();
        Phone.newGame();
        Phone.frame();
        assertEquals(Player.STARTED, canvas.musicPlayer.getState());
    }

    @Test
    public void helpShowsTheHelpTextAndOkReturnsToTheMenu() throws Exception {
        GameCanvas canvas = Phone.boot();
        Phone.menuItem(3);
        Form help = canvas.helpForm;
        assertNotNull(help);
        assertEquals(GameUtil.getText(6), help.getTitle());
        assertEquals(GameUtil.getText(8), ((StringItem) help.get(0)).getText());
        // A Display.setCurrent switch may take effect later. The checks therefore poll for up to
        // about a second, in 10 ms steps.
        for (int i = 0; i < 100 && Phone.midlet.display.getCurrent() != help; i++) {
            Thread.sleep(10);
        }
        assertSame(help, Phone.midlet.display.getCurrent());

        // An OK command is passed to commandAction directly, in place of a soft-key press on the
        // form. The canvas is then expected to drop helpForm and show the menu again.
        canvas.commandAction(new Command(GameUtil.getText(20), Command.OK, 1), help);
        for (int i = 0; i < 100 && Phone.midlet.display.getCurrent() != canvas; i++) {
            Thread.sleep(10);
        }
        assertSame(canvas, Phone.midlet.display.getCurrent());
        assertNull(canvas.helpForm);
        assertEquals(3, Phone.screen());
    }
}
