/*
 * Wins whole levels by sinking every enemy unit, or loses one after nine player units are sunk by
 * hand. Either way the tests follow gameState 20 for about 40 frames to what comes next: the next
 * level's story, the logo, or the menu. The level number and the computer's hunt flags are statics
 * in GameCanvas that outlive a level, and the second test checks that a new level resets the hunt.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The end of a battle: victory leads through the levels to the ending, defeat to the menu. */
public class ResultTest {

    @Test(timeout = 120000)
    public void victoriesLeadThroughTheThreeLevelsToTheEndingAndTheLogo() throws Exception {
        GameCanvas canvas = Phone.boot();
        Phone.battle();
        // Each pass wins one level. The third win runs through the ending story to the logo, and
        // no placement follows it.
        for (int level = 1; level <= 3; level++) {
            assertEquals(level, GameCanvas.level);
            assertEquals(10, canvas.gameState);
            for (int i = 0; i < 10; i++) {
                Phone.sink(canvas.enemyFleet[i]);
            }
            assertEquals(20, canvas.gameState);
            // After 39 more frames the result picture is still shown. One frame more moves to the
            // next level and its first story page.
            Phone.frames(39);
            assertNotNull("the victory picture", canvas.gameAccImage);
            assertEquals(20, canvas.gameState);
            Phone.frame();
            assertEquals(level + 1, GameCanvas.level);
            assertEquals("the next story", 0, canvas.gameState);
            assertEquals(0, canvas.introStep);
            Phone.readStory();
            if (level < 3) {
                assertEquals(4, canvas.gameState);
                Phone.autoPlace();
            }
        }
        assertEquals("the ending returns to the logo", 2, Phone.screen());
        assertEquals(1, GameCanvas.level);
        assertFalse(canvas.canContinue);
    }

    @Test(timeout = 60000)
    public void aLevelStartedWhileTheComputerWasHuntingBeginsWithAFreshSearch() throws Exception {
        GameCanvas canvas = Phone.boot();
        Phone.battle();
        // Misses repeat until the computer has a hit and is hunting, so winLevel ends the level
        // with that hunt still set.
        while (!GameCanvas.computerHasTarget) {
            Phone.miss();
        }
        Phone.winLevel();
        assertEquals(2, GameCanvas.level);
        // The new level clears the hunt, and a miss in its battle still returns the turn to the
        // player.
        assertFalse(GameCanvas.computerHasTarget);
        assertEquals(0, GameCanvas.searchMode);
        Phone.readStory();
        Phone.autoPlace();
        Phone.miss();
        assertEquals(10, canvas.gameState);
        assertTrue(canvas.playerAttackMode);
    }

    @Test(timeout = 60000)
    public void defeatReturnsToTheMenuWithContinueOff() throws Exception {
        GameCanvas canvas = Phone.boot();
        Phone.battle();
        // the computer has already found and sunk all but the last unit
        for (int i = 0; i < 9; i++) {
            // Every cell is revealed and hit, so remaining reaches 0 and the unit counts as sunk.
            // After nine units, one player unit is left.
            Ship unit = canvas.playerFleet[i];
            for (int x = unit.gridX; x < unit.gridX + unit.width; x++) {
                for (int y = unit.gridY; y < unit.gridY + unit.height; y++) {
                    GameCanvas.playerGrid[x][y].revealed = true;
                    unit.hit();
                }
            }
        }
        assertEquals(1, GameCanvas.playerFleetCount);
        // Misses continue until the computer's shots sink the last unit and the state turns to 20.
        while (canvas.gameState != 20) {
            Phone.miss();
        }
        Phone.frames(39);
        assertNotNull("the defeat picture", canvas.gameFailedImage);
        Phone.frame();
        // A defeat lands on the menu with the cursor on the first entry.
        assertEquals(3, Phone.screen());
        assertEquals(0, Phone.menuCursor());
        assertFalse(canvas.canContinue);
    }
}
