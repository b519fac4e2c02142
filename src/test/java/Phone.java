import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the MIDlet in MicroEmulator's headless host (once per test JVM), stops the
 * canvas loop and drives the canvas frame by frame the way the loop and the keypad would.
 */
final class Phone {

    /**
     * Negative codes are the game keys as the canvas receives them; RulesTest pins each to its
     * bit.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static final int KEY_1 = Canvas.KEY_NUM1, KEY_5 = Canvas.KEY_NUM5, KEY_7 = Canvas.KEY_NUM7;

    static CovertMIDlet midlet;
    static GameCanvas canvas;
    static Graphics graphics;

    static GameCanvas boot() throws Exception {
        // Later calls reuse the same canvas and inherit whatever state the previous test left.
        if (canvas == null) {
            // The memory record store keeps saved data from outliving the JVM.
            Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "--resizableDevice", "240", "320", "CovertMIDlet"});
            midlet = (CovertMIDlet) MIDletBridge.getCurrentMIDlet();
            while (!(midlet.display.getCurrent() instanceof GameCanvas)) {
                Thread.sleep(10);
            }
            canvas = (GameCanvas) midlet.display.getCurrent();
            halt();
            // An off-screen image the size of the 240x320 device lets paint run without the
            // display.
            graphics = Image.createImage(240, 320).getGraphics();
        }
        return canvas;
    }

    /** Stops the canvas loop thread and lets a frame in progress finish. */
    static void halt() throws InterruptedException {
        canvas.stop();
        Thread.sleep(300);
    }

    /** One pass of the loop: the frame counter steps and the canvas paints. */
    static void frame() {
        // Wraps 3 back to 0, as the loop's counter does.
        if (++GameUtil.frame == 4) {
            GameUtil.frame = 0;
        }
        canvas.paint(graphics);
    }

    static void frames(int count) {
        for (int i = 0; i < count; i++) {
            frame();
        }
    }

    /** A key pressed for one frame, then released. */
    static void tap(int key) {
        canvas.keyPressed(key);
        // keyPressed bits last one frame, so one frame runs between press and release.
        frame();
        canvas.keyReleased(key);
    }

    static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        // screen and menuCursor are private byte fields, hence the reflection and the Byte cast.
        field.setAccessible(true);
        return field.get(owner);
    }

    static int screen() throws Exception {
        return ((Byte) field(canvas, "screen")).intValue();
    }

    static int menuCursor() throws Exception {
        return ((Byte) field(canvas, "menuCursor")).intValue();
    }

    static void toMenu() throws Exception {
        // The 200-tap bound keeps a stuck screen from hanging the test.
        for (int i = 0; i < 200 && screen() != 3; i++) {
            tap(RIGHT_SOFT);
        }
    }

    static void menuItem(int entry) throws Exception {
        toMenu();
        while (menuCursor() != entry) {
            tap(DOWN);
        }
        tap(FIRE);
    }

    /** Main menu, new game, loading screen: ends at the first story page of level 1. */
    static void newGame() throws Exception {
        menuItem(0);
        for (int i = 0; i < 50 && screen() != 4; i++) {
            frame();
        }
    }

    /** Shows each story page in full and turns it, until the level leaves its story. */
    static void readStory() throws Exception {
        for (int i = 0; i < 500 && screen() == 4 && canvas.gameState == 0; i++) {
            frame();
            // A page turns only once introEnded shows it is fully displayed.
            if (canvas.gameState == 0 && canvas.introEnded) {
                tap(KEY_5);
            }
        }
    }

    /** From the placement choice: automatic layout, accepted, briefing passed: ends in battle. */
    static void autoPlace() {
        // A menuCursorY of 119 is taken to mark the automatic placement choice.
        if (canvas.menuCursorY != 119) {
            tap(UP);
        }
        tap(FIRE);
        tap(FIRE);
        // State 50 is the briefing, passed with one more FIRE.
        if (canvas.gameState == 50) {
            tap(FIRE);
        }
    }

    static void battle() throws Exception {
        newGame();
        readStory();
        autoPlace();
    }

    static void aim(int x, int y) {
        while (canvas.cursorX != x || canvas.cursorY != y) {
            // Moves along x first, then y, one cell per tap.
            tap(canvas.cursorX < x ? RIGHT : canvas.cursorX > x ? LEFT : canvas.cursorY < y ? DOWN : UP);
        }
    }

    /** Plays on until it is the player's turn in the battle. */
    static void awaitTurn() {
        for (int i = 0; i < 2000 && !canvas.playerAttackMode && canvas.gameState == 10; i++) {
            frame();
        }
    }

    /** The player fires at an enemy cell and the shot plays out. */
    static void shoot(int x, int y) {
        awaitTurn();
        if (canvas.gameState != 10) {
            return;
        }
        aim(x, y);
        tap(FIRE);
        // fireRequested stays set while the shot plays; 40 frames bound the wait.
        for (int i = 0; i < 40 && canvas.fireRequested; i++) {
            frame();
        }
    }

    /**
     * A shot at an enemy cell outside every unit, the computer's turn, and the first frame of the
     * player's next turn. An air strike that is due is played out first.
     */
    static void miss() {
        if (canvas.gameState == 15) {
            strike();
        }
        for (int x = 0; x < 100; x++) {
            // x walks the board: x / 10 is the column and x % 10 the row, e.g. 37 is column 3, row
            // 7.
            if (!GameCanvas.enemyGrid[x / 10][x % 10].revealed && !GameCanvas.enemyGrid[x / 10][x % 10].occupied) {
                shoot(x / 10, x % 10);
                awaitTurn();
                frame();
                return;
            }
        }
    }

    /** Plays the air strike out on the cell under the cursor. */
    static void strike() {
        for (int i = 0; i < 100 && !canvas.bombingCursorActive; i++) {
            frame();
        }
        tap(FIRE);
        for (int i = 0; i < 100 && canvas.gameState == 15; i++) {
            frame();
        }
    }

    /** Sinks the unit by firing at each of its cells not yet revealed. */
    static void sink(SmallShip unit) {
        for (int x = unit.gridX; x < unit.gridX + unit.width; x++) {
            for (int y = unit.gridY; y < unit.gridY + unit.height; y++) {
                // Cells already revealed are skipped.
                if (!GameCanvas.enemyGrid[x][y].revealed) {
                    shoot(x, y);
                }
            }
        }
    }

    /** Sinks the whole enemy fleet and shows the result until the next level begins. */
    static void winLevel() {
        if (canvas.gameState == 15) {
            strike();
        }
        for (int i = 0; i < canvas.enemyFleet.length; i++) {
            sink(canvas.enemyFleet[i]);
        }
        frames(40);
    }
}
