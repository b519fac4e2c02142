/*
 * Drives whole battles through Phone on the one shared canvas and the static boards in GameCanvas.
 * The tests cover the player's chain of hits on the first enemy unit, the computer's reply after a
 * miss, the air strike that becomes due on the fourth turn, and the computer's follow-up after it
 * has hit a player unit. Each test first calls Phone.battle() to lay out a new level, so no test
 * relies on the board another one left behind.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The battle: shots, hit chains, sinking, the computer's turns and the air strike. */
public class BattleTest {

    @Test(timeout = 60000)
    public void hitsKeepTheTurnAndCountTheChainSinkingRevealsTheRingAndAMissHandsOver() throws Exception {
        GameCanvas canvas = Phone.boot();
        Phone.battle();
        assertTrue(canvas.playerAttackMode);
        // The loops below treat enemyFleet[0] as a 2x2 unit, which is what its four remaining
        // cells require.
        SmallShip square = canvas.enemyFleet[0];
        assertEquals(4, square.remaining);
        int shots = 0;
        for (int x = square.gridX; x < square.gridX + 2; x++) {
            for (int y = square.gridY; y < square.gridY + 2; y++) {
                Phone.shoot(x, y);
                shots++;
                assertTrue(GameCanvas.enemyGrid[x][y].revealed);
                assertTrue("a hit keeps the turn", canvas.playerAttackMode);
                // Each hit in an unbroken chain adds one to hitCount, so after the third shot it
                // reads 3.
                assertEquals(shots, canvas.hitCount);
            }
        }
        assertEquals(0, square.remaining);
        // Hitting the fourth cell sinks the unit, and the enemy count drops from ten to nine.
        assertEquals(9, GameCanvas.enemyFleetCount);
        // The ring is the 4x4 box running from one cell before the unit to one cell after it.
        // Cells off the 10x10 board are skipped, so a unit at 0,0 checks only 0..2 on each axis.
        for (int x = square.gridX - 1; x <= square.gridX + 2; x++) {
            for (int y = square.gridY - 1; y <= square.gridY + 2; y++) {
                if (x >= 0 && x < 10 && y >= 0 && y < 10) {
                    assertTrue("ring revealed at " + x + "," + y, GameCanvas.enemyGrid[x][y].revealed);
                }
            }
        }

        int revealed = revealed(GameCanvas.playerGrid);
        // A miss breaks the chain and resets hitCount to 0. Phone.miss then lets the computer fire
        // and waits for the player's turn, so at least one more player cell is revealed.
        Phone.miss();
        assertEquals(0, canvas.hitCount);
        assertTrue("the computer fired at the player's board", revealed(GameCanvas.playerGrid) > revealed);
        assertTrue(canvas.playerAttackMode);

        // Sinking the other nine units empties the fleet and moves gameState to 20, the result
        // state that ResultTest follows.
        for (int i = 1; i < 10; i++) {
            Phone.sink(canvas.enemyFleet[i]);
        }
        assertEquals(0, GameCanvas.enemyFleetCount);
        assertEquals(20, canvas.gameState);
    }

    @Test(timeout = 60000)
    public void theAirStrikeComesOnceAfterThreeTurnsAndRevealsTheTargetsCross() throws Exception {
        GameCanvas canvas = Phone.boot();
        Phone.battle();
        // Each miss passes one turn. Below four turns the game stays in state 10, and at four it
        // enters the strike state 15 with the single charge already spent.
        while (canvas.gameTurns < 4) {
            assertEquals(10, canvas.gameState);
            Phone.miss();
        }
        assertEquals(15, canvas.gameState);
        assertEquals(0, canvas.bomberCharges);
        // The target cursor appears only after some frames, so frames are played until it is
        // active.
        while (!canvas.bombingCursorActive) {
            Phone.frame();
        }
        Phone.aim(4, 6);
        Phone.tap(Phone.FIRE);
        assertEquals(4, canvas.targetX);
        assertEquals(6, canvas.targetY);
        // The strike plays out over frames while the state stays 15. Afterwards the whole of
        // column 4 and row 6 through the target are revealed.
        while (canvas.gameState == 15) {
            Phone.frame();
        }
        for (int i = 0; i < 10; i++) {
            assertTrue(GameCanvas.enemyGrid[4][i].revealed);
            assertTrue(GameCanvas.enemyGrid[i][6].revealed);
        }

        // A later miss goes straight back to state 10, because the strike is not offered again.
        Phone.miss();
        assertEquals("used once", 10, canvas.gameState);
    }

    @Test(timeout = 60000)
    public void afterAHitTheComputerHuntsDownTheRestOfTheUnit() throws Exception {
        GameCanvas canvas = Phone.boot();
        // Each pass lays out a new level and picks a player unit of 2, 3 or 4 cells by its area.
        // When several match, the last one in fleet order is kept.
        for (int size = 2; size <= 4; size++) {
            Phone.battle();
            Ship unit = null;
            for (int i = 0; i < 10; i++) {
                if (canvas.playerFleet[i].width * canvas.playerFleet[i].height == size) {
                    unit = canvas.playerFleet[i];
                }
            }
            // the computer's last shot hit this unit's first cell
            GameCanvas.playerGrid[unit.gridX][unit.gridY].revealed = true;
            // hit() takes one cell from remaining. The three assignments below set up the
            // computer's hunt from that same cell.
            unit.hit();
            GameCanvas.computerHasTarget = true;
            GameCanvas.searchMode = 1;
            canvas.lastHitX = unit.gridX;
            canvas.lastHitY = unit.gridY;
            int turns = 0;
            // Each Phone.miss hands the move to the computer and waits until the player's turn
            // returns. So turns counts those hand-overs, not single computer shots.
            while (unit.remaining > 0) {
                Phone.miss();
                turns++;
            }
            assertTrue("a " + size + "-cell unit took " + turns + " computer turns", turns <= 6);
        }
    }

    /**
     * Counts the revealed cells on a 10x10 board, to show that the computer's turn uncovered
     * another player cell.
     */
    static int revealed(Cell[][] grid) {
        int count = 0;
        for (int x = 0; x < 10; x++) {
            for (int y = 0; y < 10; y++) {
                count += grid[x][y].revealed ? 1 : 0;
            }
        }
        return count;
    }
}
