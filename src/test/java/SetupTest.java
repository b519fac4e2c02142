/*
 * Follows level 1 from the main menu's first entry to the battle. The tests cover the loading
 * screen, the story pages, and both ways of placing the player's ten units. Each test restarts
 * through Phone.newGame and uses Phone.readStory or autoPlace to skip the stages another test
 * checks in detail. gameState marks the stage: 0 is the story, 4 the placement choice, 5 placing
 * by hand, 6 the automatic layout, 7 the confirmation, 50 the briefing and 10 the battle.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** From a new game to the first shot: loading, the story, and placing the player's units. */
public class SetupTest {

    @Test
    public void newGameLoadsTheLevelAndTurnsStoryPagesOnlyWhenFullyShown() throws Exception {
        GameCanvas canvas = Phone.boot();
        Phone.menuItem(0);
        assertEquals(1, Phone.screen());
        // Fourteen frames on the loading screen 1 lay out level 1 and open the game screen 4.
        Phone.frames(14);
        assertEquals(4, Phone.screen());
        assertEquals(1, GameCanvas.level);
        assertEquals(10, GameCanvas.enemyFleetCount);
        // Every occupied cell on the enemy board is counted, and the total must match the fleet's
        // twenty cells.
        int occupied = 0;
        for (int x = 0; x < 10; x++) {
            for (int y = 0; y < 10; y++) {
                occupied += GameCanvas.enemyGrid[x][y].occupied ? 1 : 0;
            }
        }
        assertEquals("1x4 + 2x3 + 3x2 + 4x1 cells", 20, occupied);

        assertEquals(0, canvas.gameState);
        // A press made before the page is fully shown leaves introStep at 0.
        Phone.tap(Phone.KEY_5);
        assertEquals("an early press is ignored", 0, canvas.introStep);
        int pages = 0;
        // Each page plays until introEnded and is then turned, alternately with KEY_5 and FIRE, so
        // both keys are shown to turn a page. The count stops at 20 if the story never ends.
        while (canvas.gameState == 0 && pages < 20) {
            while (!canvas.introEnded) {
                Phone.frame();
            }
            Phone.tap(pages % 2 == 0 ? Phone.KEY_5 : Phone.FIRE);
            pages++;
            Phone.frame();
        }
        assertEquals("level 1 has seven story pages", 7, pages);
        assertEquals(4, canvas.gameState);
    }

    @Test
    public void automaticPlacementRedrawsOnSevenAndFireStartsTheBattleAfterTheBriefing() throws Exception {
        GameCanvas canvas = Phone.boot();
        Phone.newGame();
        Phone.readStory();
        // With menuCursorY at 119, FIRE leads to the automatic layout, state 6. The other test
        // moves to 133 for placement by hand.
        if (canvas.menuCursorY != 119) {
            Phone.tap(Phone.UP);
        }
        Phone.tap(Phone.FIRE);
        assertEquals(6, canvas.gameState);
        assertEquals(10, GameCanvas.playerFleetCount);
        String layout = layout(canvas);
        // KEY_7 draws a new layout of ten units. Positions and widths, joined as text, show that
        // the layout changed.
        Phone.tap(Phone.KEY_7);
        assertEquals(10, GameCanvas.playerFleetCount);
        assertFalse("a new layout", layout.equals(layout(canvas)));
        Phone.tap(Phone.FIRE);
        assertEquals("level 1 shows the briefing", 50, canvas.gameState);
        Phone.tap(Phone.FIRE);
        assertEquals(10, canvas.gameState);
    }

    @Test
    public void placementByHandRefusesTouchingUnitsAndStartsTheBattleOnlyWithTen() throws Exception {
        GameCanvas canvas = Phone.boot();
        Phone.newGame();
        Phone.readStory();
        if (canvas.menuCursorY != 133) {
            Phone.tap(Phone.DOWN);
        }
        Phone.tap(Phone.FIRE);
        assertEquals(5, canvas.gameState);

        // Slot 0 holds the 2x2 unit, which is dropped at the corner 0,0.
        place(canvas, 0, 0, 0);
        assertEquals(1, GameCanvas.playerFleetCount);
        assertEquals(2, canvas.playerFleet[0].width);
        assertEquals(2, canvas.playerFleet[0].height);
        // a vertical three-cell unit at column 2 would touch the square
        pick(canvas, 1);
        // After KEY_7 the picked unit is one cell wide and three high, as the checks further down
        // confirm.
        Phone.tap(Phone.KEY_7);
        Phone.aim(2, 0);
        // Column 2 lies next to the square's column 1, so the drop is refused and
        // placementConfirmed stays false.
        Phone.tap(Phone.FIRE);
        assertFalse(canvas.placementConfirmed);
        Phone.aim(3, 0);
        // fire pressed while LEFT is still held: the unit drops where the cursor stood, not at 2
        canvas.keyPressed(Phone.LEFT);
        Phone.tap(Phone.FIRE);
        canvas.keyReleased(Phone.LEFT);
        // Five frames let the drop finish before the fleet count is read.
        Phone.frames(5);
        assertEquals(2, GameCanvas.playerFleetCount);
        assertEquals(3, canvas.playerFleet[1].gridX);
        assertEquals(1, canvas.playerFleet[1].width);
        assertEquals(3, canvas.playerFleet[1].height);

        pick(canvas, 2);
        // KEY_1 ends placement early and opens state 7. FIRE there with only two units clears the
        // board and restarts placement.
        Phone.tap(Phone.KEY_1);
        assertEquals(7, canvas.gameState);
        Phone.tap(Phone.FIRE);
        assertEquals("fewer than ten restart placement", 5, canvas.gameState);
        assertEquals(0, GameCanvas.playerFleetCount);
        assertTrue(GameCanvas.playerGrid[0][0].ready);

        // Each row gives a slot and then the x and y of the cell aimed at.
        int[][] units = {{0, 0, 0}, {1, 3, 0}, {1, 7, 0}, {2, 0, 3}, {2, 3, 3}, {2, 6, 3}, {3, 0, 6}, {3, 2, 6}, {3, 4, 6}, {3, 6, 6}};
        for (int i = 0; i < units.length; i++) {
            place(canvas, units[i][0], units[i][1], units[i][2]);
        }
        assertEquals(10, GameCanvas.playerFleetCount);
        // Placing the tenth unit moves the game to state 7 on its own, without KEY_1.
        assertEquals(7, canvas.gameState);
        Phone.tap(Phone.FIRE);
        assertEquals(50, canvas.gameState);
        Phone.tap(Phone.FIRE);
        assertEquals(10, canvas.gameState);
    }

    /**
     * Steps the slot selection one tap at a time with RIGHT or LEFT until it reaches slot, then
     * picks that slot with FIRE.
     */
    private static void pick(GameCanvas canvas, int slot) {
        while (canvas.selectedSlot != slot) {
            Phone.tap(canvas.selectedSlot < slot ? Phone.RIGHT : Phone.LEFT);
        }
        Phone.tap(Phone.FIRE);
        assertTrue(canvas.placementActive);
    }

    /**
     * Picks a slot, moves the cursor to x,y and drops the unit there. The drop must be accepted,
     * and five frames let it settle.
     */
    private static void place(GameCanvas canvas, int slot, int x, int y) {
        pick(canvas, slot);
        Phone.aim(x, y);
        Phone.tap(Phone.FIRE);
        assertTrue(canvas.placementConfirmed);
        Phone.frames(5);
    }

    /**
     * Joins each unit's gridX, gridY and width into one string, so two layouts can be compared as
     * a whole.
     */
    private static String layout(GameCanvas canvas) {
        StringBuffer layout = new StringBuffer();
        for (int i = 0; i < canvas.playerFleet.length; i++) {
            Ship unit = canvas.playerFleet[i];
            layout.append(unit.gridX).append(',').append(unit.gridY).append(',').append(unit.width).append(' ');
        }
        return layout.toString();
    }
}
