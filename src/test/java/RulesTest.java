/*
 * Checks the rules that play rests on directly through GameCanvas statics rather than through
 * play. The tests cover how a Ship on the player's board or a SmallShip on the enemy's marks
 * cells, how hits count down, how key codes map to bits in keyHeld and keyPressed, and how a new
 * GameCanvas reads ranks saved in the record store named rank. Before each test a new game is
 * started and both boards get fresh Cells, so layouts and counts start from empty.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** The rules that play rests on: unit layout on the boards, hits, key masks and the saved ranks. */
public class RulesTest {

    @Before
    public void emptyBoards() throws Exception {
        Phone.boot();
        Phone.newGame();
        // Fresh Cells replace the level just laid out, so a unit built in a test is the only one
        // on its board.
        for (int x = 0; x < 10; x++) {
            for (int y = 0; y < 10; y++) {
                GameCanvas.playerGrid[x][y] = new Cell();
                GameCanvas.enemyGrid[x][y] = new Cell();
            }
        }
    }

    @Test
    public void aUnitOccupiesItsCellsAndClosesTheRingAroundItOnEitherBoard() {
        // Building a unit places it on a board: a Ship goes on playerGrid and a SmallShip on
        // enemyGrid. The tank at 8,8 fills 8..9 on each axis, so its ring is cut off at the board
        // edge.
        new Ship(GameUtil.TYPE_BATTLESHIP_HORIZONTAL, 2, 3);
        assertLayout(GameCanvas.playerGrid, 2, 3, 3, 1);
        new SmallShip(GameUtil.TYPE_SUPER_HEAVY_TANK, 8, 8);
        assertLayout(GameCanvas.enemyGrid, 8, 8, 2, 2);
    }

    @Test
    public void hitsCountDownAndOnlyTheLastOneSinksTheUnit() {
        // The count is set by hand so that the single sinking shows as a drop from 10 to 9.
        GameCanvas.enemyFleetCount = 10;
        // The vertical heavy tank at 0,0 covers 0,0 and 0,1, as the two hits that empty it show.
        // Its ring includes 1,0 and 0,2.
        SmallShip enemy = new SmallShip(GameUtil.TYPE_HEAVY_TANK_VERTICAL, 0, 0);
        enemy.hit();
        assertEquals(1, enemy.remaining);
        assertEquals(10, GameCanvas.enemyFleetCount);
        assertFalse(GameCanvas.enemyGrid[1][0].revealed);
        enemy.hit();
        assertEquals(0, enemy.remaining);
        assertEquals(9, GameCanvas.enemyFleetCount);
        assertTrue(GameCanvas.enemyGrid[1][0].revealed);
        assertTrue(GameCanvas.enemyGrid[0][2].revealed);
        // On sinking, the unit's own cell 0,1 is set flashing.
        assertTrue(GameCanvas.enemyGrid[0][1].flashing);
        // A hit on a unit already sunk does not lower the count again.
        enemy.hit();
        assertEquals(9, GameCanvas.enemyFleetCount);

        GameCanvas.playerFleetCount = 10;
        GameCanvas.computerHasTarget = true;
        GameCanvas.searchMode = 3;
        // The medium tank at 5,5 sinks on its first hit and reveals its diagonal ring cell 4,6.
        // Sinking a player unit also resets the computer's hunt.
        Ship player = new Ship(GameUtil.TYPE_MEDIUM_TANK, 5, 5);
        player.hit();
        assertEquals(9, GameCanvas.playerFleetCount);
        assertFalse("the computer searches afresh", GameCanvas.computerHasTarget);
        assertEquals(0, GameCanvas.searchMode);
        assertTrue(GameCanvas.playerGrid[4][6].revealed);
    }

    @Test
    public void aPressSetsItsBitForOneFrameAndAReleaseClearsOnlyItsOwn() throws Exception {
        GameCanvas canvas = Phone.canvas;
        Phone.menuItem(0);
        // On screen 1 nothing acts on the presses, so only the mask bits change until a frame
        // runs.
        assertEquals("loading screen, which reads no keys", 1, Phone.screen());
        // Each pair is a key code and its bits. Digits take bits 0..9 (KEY_5 is 1 << 5 = 32), the
        // directions take 10..13, star 15, pound 16, the soft keys 17 and 18, and FIRE sets both
        // 19 and 14.
        int[][] keys = {{Canvas.KEY_NUM0, 1}, {Phone.KEY_5, 1 << 5}, {Canvas.KEY_NUM9, 1 << 9}, {Canvas.KEY_STAR, 1 << 15},
            {Canvas.KEY_POUND, 1 << 16}, {Phone.LEFT_SOFT, 1 << 17}, {Phone.RIGHT_SOFT, 1 << 18}, {Phone.FIRE, 1 << 19 | 1 << 14},
            {Phone.LEFT, 1 << 10}, {Phone.UP, 1 << 11}, {Phone.RIGHT, 1 << 12}, {Phone.DOWN, 1 << 13}};
        int held = 0;
        for (int i = 0; i < keys.length; i++) {
            canvas.keyPressed(keys[i][0]);
            held |= keys[i][1];
            // Both masks gather every new bit. For example, after KEY_NUM0 and KEY_5 both read 1 |
            // 32 = 33.
            assertEquals(held, canvas.keyHeld);
            assertEquals(held, canvas.keyPressed);
        }
        // A single frame clears keyPressed but leaves keyHeld as it is.
        Phone.frame();
        assertEquals("a press lasts one frame", 0, canvas.keyPressed);
        assertEquals("held keys stay", held, canvas.keyHeld);
        for (int i = 0; i < keys.length; i++) {
            canvas.keyReleased(keys[i][0]);
            // Releasing a key clears only its own bits. Releasing FIRE removes bits 19 and 14
            // together and leaves every other held key set.
            held &= ~keys[i][1];
            assertEquals(held, canvas.keyHeld);
        }
    }

    @Test
    public void theSavedRanksAreReadAtStartAndAShortRecordKeepsTheRestOfTheDefaults() throws Exception {
        // Two saved pairs fill slots 0 and 1, while slot 2 keeps its default, AAA with 600.
        saveRanks(new String[] {"BOB", "EVE"}, new int[] {5000, 4000});
        GameCanvas canvas = new GameCanvas(Phone.midlet);
        assertEquals("BOB", canvas.rankNames[0]);
        assertEquals(4000, canvas.rankScores[1]);
        assertEquals("AAA", canvas.rankNames[2]);
        assertEquals(600, canvas.rankScores[2]);

        // Five pairs fill slots 0..4, and slot 5 keeps its default score.
        saveRanks(new String[] {"A", "B", "C", "D", "E"}, new int[] {9, 8, 7, 6, 5});
        canvas = new GameCanvas(Phone.midlet);
        assertEquals("E", canvas.rankNames[4]);
        assertEquals(5, canvas.rankScores[4]);
        assertEquals("the sixth slot keeps its default", 100, canvas.rankScores[5]);
    }

    /**
     * Writes the name and score pairs with writeUTF and writeInt into one record of a new rank
     * store. Any old store is deleted first, and a failed delete, such as when no store exists, is
     * ignored.
     */
    private static void saveRanks(String[] names, int[] scores) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int i = 0; i < names.length; i++) {
            out.writeUTF(names[i]);
            out.writeInt(scores[i]);
        }
        try {
            RecordStore.deleteRecordStore("rank");
        } catch (Exception ex) {
        }
        RecordStore store = RecordStore.openRecordStore("rank", true);
        store.addRecord(bytes.toByteArray(), 0, bytes.size());
        store.closeRecordStore();
    }

    /**
     * Checks every cell of a 10x10 board. Cells inside the width x height block must be occupied,
     * cells on the one-cell ring around it marked, and all others ready, so each cell carries
     * exactly one of the three flags.
     */
    private static void assertLayout(Cell[][] grid, int gridX, int gridY, int width, int height) {
        for (int x = 0; x < 10; x++) {
            for (int y = 0; y < 10; y++) {
                boolean inside = x >= gridX && x < gridX + width && y >= gridY && y < gridY + height;
                boolean ring = !inside && x >= gridX - 1 && x <= gridX + width && y >= gridY - 1 && y <= gridY + height;
                assertEquals(inside, grid[x][y].occupied);
                assertEquals(ring, grid[x][y].marked);
                assertEquals(!inside && !ring, grid[x][y].ready);
            }
        }
    }
}
