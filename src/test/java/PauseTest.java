/*
 * Checks that leaving the battle keeps the same canvas, enemy fleet and turn count. The ways out
 * are the pause key, the main menu, and the MIDlet's pauseApp and startApp calls. The game is then
 * resumed through the continue entry.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Pausing inside the game and the MIDlet's own life cycle. */
public class PauseTest {

    @Test
    public void leftSoftPausesAndResumesRightSoftLeavesAndContinueReturns() throws Exception {
        GameCanvas canvas = Phone.boot();
        Phone.battle();
        SmallShip firstUnit = canvas.enemyFleet[0];
        Phone.tap(Phone.LEFT_SOFT);
        assertEquals(11, Phone.screen());
        // Frames played during the pause leave screen 11 in place. A second LEFT_SOFT returns to
        // the game screen 4.
        Phone.frames(5);
        assertEquals(11, Phone.screen());
        Phone.tap(Phone.LEFT_SOFT);
        assertEquals(4, Phone.screen());

        Phone.tap(Phone.RIGHT_SOFT);
        assertEquals(3, Phone.screen());
        assertEquals("continue is selected", 1, Phone.menuCursor());
        Phone.tap(Phone.FIRE);
        assertEquals(4, Phone.screen());
        assertEquals(10, canvas.gameState);
        assertSame(firstUnit, canvas.enemyFleet[0]);
    }

    @Test
    public void pauseAppThenStartAppKeepTheCanvasAndLosingTheDisplayParksTheGame() throws Exception {
        GameCanvas canvas = Phone.boot();
        Phone.battle();
        SmallShip firstUnit = canvas.enemyFleet[0];
        Phone.miss();
        int turns = canvas.gameTurns;

        Phone.midlet.pauseApp();
        Phone.midlet.startApp();
        // halt stops the loop thread again, so after startApp only the test drives the frames.
        Phone.halt();
        assertSame(canvas, Phone.midlet.display.getCurrent());
        Phone.menuItem(1);
        assertEquals(4, Phone.screen());
        assertSame(firstUnit, canvas.enemyFleet[0]);
        assertEquals(turns, canvas.gameTurns);

        // hideNotify, which MIDP calls when the canvas leaves the display, sends the game to the
        // menu with entry 1 selected.
        canvas.hideNotify();
        assertEquals(3, Phone.screen());
        assertEquals(1, Phone.menuCursor());
    }
}
