/*
 * Runs a two-board grid battle game on a full-screen canvas. A loop thread repaints about every
 * 100 ms, and paint both advances and draws whichever screen is active, so one repaint is one
 * logic frame. The screen field picks splash, prompt, menu, loading, game, sound, help or pause;
 * inside the game screen gameState walks intro, placement choice, random or manual placement,
 * confirmation, battle, air strike and result. Key callbacks set bits in keyHeld and snapshot them
 * in keyPressed; frame logic reads them through pollKey and consumeKey, and paint clears the
 * snapshot afterwards. startLevel places the enemy, clears the player board and pre-renders the
 * scenery into GameUtil.backgroundImage, and each shot is then painted onto that image as it
 * lands.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements CommandListener, Runnable {

    /**
     * Current level, starting at 1. drawResult adds one after each win, and startLevel,
     * drawLevelBackground, drawForeground and the intro scripts branch on it; level 4 plays the
     * closing intro, which sends play back to the logo splash.
     */
    public static int level = 1;
    /**
     * Board size in cells, 10 by 10 in both the constructor and startLevel. The grid arrays are
     * sized from these at construction, and the air-strike rings use a literal 9 as the last
     * index, which matches this size.
     */
    public static int gridColumns;
    public static int gridRows;

    /**
     * Cells of the enemy board, indexed [column][row]. placeEnemyFleet replaces every cell with a
     * fresh Cell at each level start, and shots read and set the revealed, hasOverlay and burning
     * flags.
     */
    public static Cell[][] enemyGrid;
    /**
     * Cells of the player's board, with the same indexing, rebuilt by resetPlayerBoard; placement
     * reads each cell's ready flag to decide where a unit fits.
     */
    public static Cell[][] playerGrid;

    /**
     * Horizontal scroll in pixels of the wide pre-rendered background. At 0 the enemy board is in
     * view and at 224 the player's: the player board lies 224 px further right (playerBoardOriginX
     * 232 minus boardOriginX 8), so at 224 it lands on screen at x 8, exactly where the enemy
     * board sits at 0.
     */
    public static int boardScrollX;
    /**
     * Vertical jitter in pixels, set by updateShake to 2, 0, 1 and then 0, and added to the y of
     * the background and of the level-1 foreground trees.
     */
    public static int shakeOffsetY;

    /**
     * Pixel position of the enemy board's top-left cell inside the background image. Cells are 16
     * px, so column c starts at boardOriginX + c * 16; boardOriginY serves both boards.
     */
    public static int boardOriginX;
    public static int boardOriginY;
    /**
     * Pixel x of the player board: boardOriginX + (playerBoardEndColumn - gridColumns) * 16 = 8 +
     * 14 * 16 = 232.
     */
    public static int playerBoardOriginX;

    public static int gridTopMargin;

    /**
     * Enemy units in ten slots, filled by placeEnemyFleet. Shot code scans every slot and tests
     * the shot cell against each unit's gridX, gridY, width and height.
     */
    public SmallShip[] enemyFleet;
    /**
     * Player units in ten slots, filled either at once by placePlayerFleet or one at a time by
     * placementStep, and emptied by resetPlayerBoard.
     */
    public Ship[] playerFleet;

    /**
     * Units still to place by hand, per slot: 0 the 2x2 unit (1 of them), 1 three-cell units (2),
     * 2 two-cell units (3), 3 single cells (4). resetShipCounts sets these and placementStep
     * decrements them.
     */
    public byte[] shipCounts = new byte[4];

    /**
     * Unit count per side. Placement leaves each at 10, and switchTurn ends the battle when either
     * is 0.
     */
    public static byte enemyFleetCount;
    public static byte playerFleetCount;

    /**
     * Column just past the player board, in a combined column space where the enemy board holds
     * columns 0-9 and the player board columns 14-23. Drawing code subtracts gridColumns from it
     * to get the player board's first column, 14.
     */
    public short playerBoardEndColumn;
    /**
     * Number of rows the attack and air-strike cursors may reach; it is 10, the same as gridRows.
     */
    public short cursorMaxRow;
    /**
     * Board cursor in cells, shared by manual placement, the attack cursor and the air-strike
     * cursor. Each phase that hands it on resets it, to (5,5), or to (4,4) when a manual unit
     * starts.
     */
    public short cursorX;
    public short cursorY;
    /**
     * Centre cell of the air strike, copied from the cursor when Fire is pressed in
     * moveBomberCursor.
     */
    public short targetX;
    public short targetY;

    /**
     * Frame counter shared by placementStep, updatePlayerShot, updateEnemyAnim, runBomber and
     * drawResult. Each counts it up from 0 to its own cue values and sets it back to 0 at its last
     * cue, so only one of these timelines may run at a time.
     */
    public int animationTick;
    /**
     * Slide counters of the two air-strike banners. Steps 0-5 move a banner 6 px per frame and
     * step 6 adds 2 px more; at 7 the banner is fully in and its text is drawn.
     */
    public int bannerTimer;
    public int banner2Timer;
    public boolean banner1Visible;
    public boolean banner2Visible;
    public boolean banner1Dropping;
    public boolean banner2Dropping;
    public boolean bombingCursorActive;
    /**
     * Completed rounds, incremented by switchTurn when the turn comes back to the player;
     * updateTurn starts the air strike once the count exceeds 3.
     */
    public int gameTurns;
    /**
     * Air strikes still available, reset to 1 by startLevel.
     */
    public byte bomberCharges;
    /**
     * Hits in the current streak. switchTurn clears it when the turn passes, and the counter badge
     * shows it from 2 upward.
     */
    public byte hitCount;
    public boolean showHitCount;
    public boolean placementActive;
    public boolean placementConfirmed;
    /**
     * Cell on the player board that the computer fired at last.
     */
    public int enemyTargetX;
    public int enemyTargetY;
    /**
     * Cell of the computer's random hit that began its current chase; traceShipHits fires at a
     * neighbour of this cell.
     */
    public int lastHitX;
    public int lastHitY;
    /**
     * Cell of the second hit, found by huntAdjacent next to lastHitX/lastHitY; sweepAroundHit
     * works outward from it.
     */
    public int firstHitX;
    public int firstHitY;
    /**
     * Becomes true once a random computer shot hits, which switches computerFire from random shots
     * to the search modes; startLevel clears it.
     */
    public static boolean computerHasTarget = false;
    /**
     * Which computer search runs while computerHasTarget is set: 1 a neighbour of the first hit, 2
     * the line around the second hit, 3 the neighbour of the first hit in trackDirection;
     * startLevel sets it back to 0.
     */
    public static byte searchMode = 0;
    /**
     * Loop flag of the computer shot methods: each keeps choosing targets until one lands on an
     * unrevealed cell, and then sets this flag.
     */
    public boolean shotResolved = false;
    /**
     * Directions are encoded as 0 up (row - 1), 1 right (column + 1), 2 down (row + 1) and 3 left
     * (column - 1). randomDirection is the direction huntAdjacent tried last; trackDirection is
     * the one that sweepAroundHit and traceShipHits follow.
     */
    public byte randomDirection;
    public byte trackDirection;

    /**
     * Unit images, loaded once by loadStageImages in groups of six and not released by any code
     * here.
     */
    public static Image playerTankImage1;
    public static Image playerTankHorizontal2;
    public static Image playerTankVertical2;
    public static Image playerTankHorizontal3;
    public static Image playerTankVertical3;
    public static Image playerTankImage4;

    public static Image enemyTankImage1;
    public static Image enemyTankHorizontal2;
    public static Image enemyTankVertical2;
    public static Image enemyTankHorizontal3;
    public static Image enemyTankVertical3;
    public static Image enemyTankImage4;

    public static Image playerTankBImage1;
    public static Image playerTankBHorizontal2;
    public static Image playerTankBVertical2;
    public static Image playerTankBHorizontal3;
    public static Image playerTankBVertical3;
    public static Image playerTankBImage4;

    public static Image hitGroundImage;
    public Image selectorImage;
    public Image selectorNormal;
    public Image selectorDown;
    public Image selectorArrow;
    public Image selectorBottom;

    public static Image fireFrame;
    public static Image fireBackground;
    public static Image fireImage;
    public static Image bombImage;
    public static Image brushImage;
    /**
     * Four shot animation strips per side; the shot timelines pick one at random for fireFrame.
     */
    public static Image[] playerFireFrames;
    public static Image[] enemyFireFrames;
    public static Image[] craterFrames;

    public Image groundTile;
    public Image treeBackground;
    public Image treeForeground;
    public Image matrixImage;
    public Image helpImage;
    public Image unit01Image;
    public Image unit02Image;
    public Image unit03Image;
    public Image unit04Image;
    public Image pageLeftImage;
    public Image pageRightImage;
    public Image pointerConnector;
    public Image pointMarker;
    public Image pointMarker2;
    public Image planeImage;
    public Image talkImage;
    public Image speakerImage1;
    public Image speakerImage2;
    public Image mapImage;
    public Image gameAccImage;
    public Image gameFailedImage;
    public Image numberDigits;
    public Image batterImage;

    public short gameState;              // current game phase
    /**
     * True while the player shoots at the enemy board, false during the computer's turn, when the
     * view is scrolled to the player board.
     */
    public boolean playerAttackMode;
    public boolean fireAnimating;
    /**
     * Set by a shot that hit. switchTurn then leaves the turn with the same side and lets hitCount
     * keep growing.
     */
    public boolean shotPending;
    /**
     * Set when Fire is pressed on an unrevealed enemy cell. While it is set, updatePlayerShot
     * plays the shot timeline instead of moving the cursor.
     */
    public boolean fireRequested;

    /**
     * True once a game has been started from the menu. It enables the continue entry, and it is
     * cleared on defeat and after the closing intro.
     */
    public boolean canContinue = false;
    public CovertMIDlet app = null;
    public Font font;
    /**
     * Active screen: 1 loading, 2 logo splash, 3 main menu, 4 game, 7 sound settings, 8 help, 10
     * name entry, 11 pause, 12 press-any-key. paint draws nothing for screens 9 and 10; name entry
     * works from keyPressed.
     */
    private byte screen = 0;
    public long frameTime;
    /**
     * The loop thread. run keeps going only while this field still refers to it, so stop() ends
     * the loop by setting it to null and start() replaces it; volatile lets the loop see the
     * change.
     */
    private volatile Thread gameThread;

    /**
     * Bits of the keys currently down, set in keyPressed and cleared in keyReleased or by
     * clearKeys; the bit positions are listed at keyPressed.
     */
    public int keyHeld = 0;
    /**
     * Copy of keyHeld taken at each key press. pollKey and consumeKey clear single bits as they
     * use them, and paint zeroes it after every frame, so a press shorter than a frame is still
     * seen once.
     */
    public int keyPressed = 0;
    private Image logoImage = null;
    /**
     * Frame counter of the logo splash, running from 0 to 40.
     */
    private byte logoStep = 0;
    private boolean pressAnyKeyShown = false;
    private byte blinkPhase = 0;
    /**
     * Frames left before the prompt screen closes; it counts down only after a key has been
     * pressed.
     */
    private byte pressAnyKeyTimer = 16;
    private Image menuBackground = null;
    private byte menuCursor = 0;
    public boolean soundOn;
    private byte loadStep = 0;
    public boolean pendingGameStart = false;
    /**
     * High-score table of six entries. handleNameInput puts the new entry in the last slot,
     * sorting moves it into place, and loading and saving cover the first five entries.
     */
    public String[] rankNames = {"AAA", "AAA", "AAA", "AAA", "AAA", "AAA"};
    public int[] rankScores = {1000, 800, 600, 400, 200, 100};
    /**
     * The three entered characters, with '_' marking a blank; setScreen(10) creates it and it is
     * dropped after saving.
     */
    public char[] nameBuffer;
    public byte nameIndex;
    /**
     * nameIndex is the character being edited (0-2); letterIndex is the highlighted entry of the
     * letter grid (0-27).
     */
    public byte letterIndex;
    public Image frameImage;
    /**
     * Off-screen 176x208 game area. Screens 1, 4, 7 and 11 draw into it through backGraphics, and
     * drawBuffer places it at (32, 50) over frameImage on the 240x320 display.
     */
    public Image backBuffer;
    public Graphics backGraphics;
    public int screenWidth = 240;
    public int screenHeight = 320;
    public List rankList = null;
    public Form rankDetailForm = null;
    public Form helpForm = null;
    public byte introStep;            // current step in intro animation
    public Image introImage = null;
    public boolean introEnded = false;  // true when current intro page is fully shown
    public boolean introDialogue = false;
    /**
     * Layout of the current intro page: top-left corner of the text image, number of text lines
     * and text width. introRevealed counts the frames since the page began and decides how much of
     * the page is shown.
     */
    public int introX;
    public int introY;
    public int introRevealed;
    public int introLines;
    public int introTextWidth;
    public int menuCursorY = 119;      // highlight position of the two-option selectors
    public int shapeExtentX;          // grid extent X for placement shape
    public int shapeExtentY;          // grid extent Y for placement shape
    public int shapeWidth;            // width in cells for placement shape
    public int shapeHeight;           // height in cells for placement shape
    /**
     * Slot in shipCounts of the unit being placed, derived from placingShape in drawPlacement.
     */
    public short placingSlot;
    public boolean placementValid = true;    // true if current placement is legal
    public Image shipPreview;
    /**
     * Unit type highlighted in the picker, 0-3, using the same slot numbering as shipCounts.
     */
    public int selectedSlot = 0;
    public byte placingShape;         // shape of the unit being placed
    public Image[] shipPreviews = new Image[4];
    public Image[] shipIcons = new Image[4];
    public Image[] panelImages = new Image[5];
    /**
     * Frame of the shot animation. drawGameState counts it up while fireAnimating is set, and each
     * frame moves the strip up 49 px.
     */
    public byte explosionFrame = 0;
    public boolean shaking;           // true while the screen shakes after a hit
    public byte shakeStep = 0;
    /**
     * Current ring distance of the air strike: 0 at the centre cell, and set back to 0 after the
     * last ring.
     */
    public byte blastRadius = 0;
    public boolean planeFlying = false;       // plane crossing animation
    /**
     * How far each banner has slid into view, in pixels; fully in view is 38 (six steps of 6 plus
     * one of 2).
     */
    public byte banner1Offset = 0;
    public byte banner2Offset = 0;
    /**
     * Plane sprite position during the air strike; x falls by 15 each frame.
     */
    public int planeX;
    public int planeY;
    public Image soundPanelImage;
    /**
     * MIDI player, created once by initSound. It stays null if creation throws, and playMusic and
     * the sound screen then skip it.
     */
    public Player musicPlayer = null;

    /**
     * Sets up what lives across games: music, font, the first screen (the logo splash), saved high
     * scores, board sizes, empty grids and fleets, board origins and the back buffer. No level is
     * built here; startLevel does that when a new game is chosen.
     */
    public GameCanvas(CovertMIDlet app) {
        initSound();
        setFullScreenMode(true);
        this.app = app;
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

        // setScreen can run before the fields below are set, because screen 2 loads nothing and
        // only clears the key state.
        setScreen((byte) 2);
        GameUtil.soundEnabled = true;
        GameUtil.frame = 0;
        loadRanks();
        playerBoardEndColumn = 24;
        cursorMaxRow = 10;
        gridColumns = 10;
        gridRows = 10;
        // The arrays hold null cells until placeEnemyFleet and resetPlayerBoard fill them at level
        // start.
        enemyGrid = new Cell[gridColumns][gridRows];
        playerGrid = new Cell[gridColumns][gridRows];
        enemyFleet = new SmallShip[10];
        playerFleet = new Ship[10];
        enemyFleetCount = 0;
        playerFleetCount = 0;
        cursorX = 5;
        cursorY = 5;
        boardScrollX = 0;
        shakeOffsetY = 0;
        boardOriginX = 8;
        // 8 + ((24 - 10) << 4) = 8 + 224 = 232, the player board's left edge in the background
        // image.
        playerBoardOriginX = boardOriginX + ((playerBoardEndColumn - gridColumns) << 4);
        gridTopMargin = 24;
        boardOriginY = 24;
        animationTick = 0;
        bannerTimer = 0;
        banner2Timer = 0;
        gameTurns = 0;
        bomberCharges = 1;
        banner1Visible = false;
        banner2Visible = false;
        banner1Dropping = false;
        banner2Dropping = false;
        bombingCursorActive = false;
        placementActive = false;
        placementConfirmed = false;
        playerFireFrames = new Image[4];
        enemyFireFrames = new Image[4];
        craterFrames = new Image[3];
        playerAttackMode = true;
        fireAnimating = false;
        shotPending = false;
        fireRequested = false;

        // Full-screen image that drawBuffer draws first, behind the game area.
        frameImage = loadImage("/320.png");
        // 176x208 is the game area that all in-game drawing code clips to.
        backBuffer = Image.createImage(176, 208);
        backGraphics = backBuffer.getGraphics();
    }

    /**
     * Composites a frame: frameImage first, then the game area over it at (32, 50), so the 176x208
     * buffer covers x 32-207 and y 50-257 of the display.
     */
    private void drawBuffer(Graphics g) {
        g.drawImage(frameImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.drawImage(backBuffer, 32, 50, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Switches screens and does the per-screen setup. The menu and the prompt share
     * menuBackground, which is loaded only when missing, and name entry restarts with three
     * blanks.
     */
    private void setScreen(byte screen) {
        this.screen = screen;
        switch (this.screen) {
            case 3:
            case 12:
                if (menuBackground == null) {
                    menuBackground = loadImage("/menubg.png");
                }
                break;

            case 10:
                nameBuffer = new char[]{'_', '_', '_'};
                nameIndex = 0;
                letterIndex = 0;
                break;
        }
        // Clearing both key states stops the press that caused the switch from acting again on the
        // new screen.
        clearKeys();
    }

    /**
     * Called for each repaint from the loop thread; it runs the frame's logic as well as its
     * drawing, so logic advances one step per repaint. Screens 1, 4, 7 and 11 draw into the back
     * buffer and then composite it, screens 2, 3 and 12 draw straight onto the 240x320 screen, and
     * screen 8 hands the display to the help form.
     */
    public final void paint(Graphics g) {
        try {
            g.setFont(font);
            backGraphics.setFont(font);
            // The buffer clip is reset each frame because drawing code narrows it (cursor sprites,
            // digit windows, intro reveal) and may return early without restoring it.
            backGraphics.setClip(0, 0, 176, 208);
            switch (this.screen) {
                case 1:
                    drawLoading(backGraphics);
                    drawBuffer(g);
                    break;

                case 2:
                    drawLogoSplash(g);
                    break;

                case 3:
                    drawMainMenu(g);
                    break;

                case 4:
                    playGameFrame(backGraphics);
                    drawBuffer(g);
                    break;

                case 7:
                    drawSoundScreen(backGraphics);
                    drawBuffer(g);
                    break;

                case 8:
                    showHelp();
                    break;

                case 11:
                    drawPauseMenu(backGraphics);
                    drawBuffer(g);
                    break;

                case 12:
                    drawPressAnyKey(g);
                    break;
            }
        } catch (Exception exception) {
        } finally {
            // Runs even when drawing throws, so a press is offered to at most one frame; keyHeld
            // keeps the bits of keys still down.
            keyPressed = 0;
        }
    }

    /**
     * Starts a new loop thread; run exits on the old thread as soon as it sees gameThread change.
     */
    public final synchronized void start() {
        gameThread = new Thread(this);
        gameThread.start();
    }

    public final synchronized void stop() {
        gameThread = null;
    }

    /**
     * Frame loop at about 10 frames per second. Each pass advances GameUtil.frame, repaints and
     * waits for the paint when the canvas is shown, then waits out the rest of 100 ms: a 30 ms
     * frame is followed by a 70 ms wait, while a frame of 100 ms or more only yields. Exceptions
     * are swallowed so that one bad frame does not end the loop.
     */
    public final void run() {
        Thread loop = Thread.currentThread();
        while (loop == gameThread) {
            try {
                // GameUtil.frame cycles 0, 1, 2, 3. Drawing uses its parity for blinking and its
                // value for sprite strip offsets.
                if (++GameUtil.frame == 4) {
                    GameUtil.frame = 0;
                }
                frameTime = System.currentTimeMillis();
                if (isShown()) {
                    repaint();
                    // serviceRepaints blocks until paint has run, so frameTime covers the whole
                    // frame's logic and drawing.
                    serviceRepaints();
                }
                frameTime = System.currentTimeMillis() - frameTime;
                if (frameTime < 100L) {
                    synchronized (this) {
                        this.wait(100L - frameTime);
                    }
                } else {
                    Thread.yield();
                }
            } catch (Exception e) {
            }
        }
    }

    // One bit per key: digits 0-9 use bits 0-9, '*' bit 15, '#' bit 16, soft keys bits 17/18,
    // select bit 19; game actions LEFT 10, UP 11, RIGHT 12, DOWN 13, FIRE 14.
    public final void keyPressed(int keyCode) {
        // Both this key-code switch and the game-action switch below run, so a number key that the
        // device also maps to a direction sets two bits.
        switch (keyCode) {
            case KEY_NUM0:
                keyHeld |= 1;
                break;

            case KEY_NUM1:
                keyHeld |= 2;
                break;

            case KEY_NUM2:
                keyHeld |= 4;
                break;

            case KEY_NUM3:
                keyHeld |= 8;
                break;

            case KEY_NUM4:
                keyHeld |= 0x10;
                break;

            case KEY_NUM5:
                keyHeld |= 0x20;
                break;

            case KEY_NUM6:
                keyHeld |= 0x40;
                break;

            case KEY_NUM7:
                keyHeld |= 0x80;
                break;

            case KEY_NUM8:
                keyHeld |= 0x100;
                break;

            case KEY_NUM9:
                keyHeld |= 0x200;
                break;

            case KEY_STAR:
                keyHeld |= 0x8000;
                break;

            case KEY_POUND:
                keyHeld |= 0x10000;
                break;

            case -6:
                keyHeld |= 0x20000;
                break;

            case -7:
                keyHeld |= 0x40000;
                break;

            case -5:
                keyHeld |= 0x80000;
                break;
        }
        switch (getGameAction(keyCode)) {
            case UP:
                keyHeld |= 0x800;
                break;

            case DOWN:
                keyHeld |= 0x2000;
                break;

            case LEFT:
                keyHeld |= 0x400;
                break;

            case RIGHT:
                keyHeld |= 0x1000;
                break;

            case FIRE:
                keyHeld |= 0x4000;
                break;
        }

        // keyPressed receives every held bit, not only the new one. pollKey treats held keys as
        // pressed anyway, but consumeKey needs this copy.
        keyPressed = keyHeld;

        // The menu and name entry react at once in this callback; the game screen and the other
        // painted screens read their keys during the next paint.
        switch (this.screen) {
            case 3:
                handleMenuInput();
                return;

            case 4:
                return;

            case 10:
                handleNameInput();
                break;
        }
    }

    /**
     * Clears only the held bit. The bit in keyPressed stays until a frame reads it or paint ends,
     * which keeps taps shorter than a frame.
     */
    public final void keyReleased(int keyCode) {
        switch (keyCode) {
            case KEY_NUM0:
                keyHeld &= 0xfffffffe;
                break;

            case KEY_NUM1:
                keyHeld &= 0xfffffffd;
                break;

            case KEY_NUM2:
                keyHeld &= 0xfffffffb;
                break;

            case KEY_NUM3:
                keyHeld &= 0xfffffff7;
                break;

            case KEY_NUM4:
                keyHeld &= 0xffffffef;
                break;

            case KEY_NUM5:
                keyHeld &= 0xffffffdf;
                break;

            case KEY_NUM6:
                keyHeld &= 0xffffffbf;
                break;

            case KEY_NUM7:
                keyHeld &= 0xffffff7f;
                break;

            case KEY_NUM8:
                keyHeld &= 0xfffffeff;
                break;

            case KEY_NUM9:
                keyHeld &= 0xfffffdff;
                break;

            case KEY_STAR:
                keyHeld &= 0xffff7fff;
                break;

            case KEY_POUND:
                keyHeld &= 0xfffeffff;
                break;

            case -6:
                keyHeld &= 0xfffdffff;
                break;

            case -7:
                keyHeld &= 0xfffbffff;
                break;

            case -5:
                keyHeld &= 0xfff7ffff;
                break;
        }
        switch (getGameAction(keyCode)) {
            case UP:
                keyHeld &= 0xfffff7ff;
                break;

            case DOWN:
                keyHeld &= 0xffffdfff;
                break;

            case LEFT:
                keyHeld &= 0xfffffbff;
                break;

            case RIGHT:
                keyHeld &= 0xffffefff;
                break;

            case FIRE:
                keyHeld &= 0xffffbfff;
                break;
        }
    }

    // True if the key was just pressed (consuming the press) or is still held.
    private boolean pollKey(byte key) {
        // Key numbers are bit positions, so key 14 tests 0x4000, the FIRE bit. A held key keeps
        // returning true, so callers that want one step per press call clearKeys afterwards.
        if ((keyPressed >>> key & 1) == 1) {
            keyPressed &= ~(1 << key);
            return true;
        }
        if ((keyHeld >>> key & 1) == 1) {
            return true;
        }
        return false;
    }

    private void clearKeys() {
        keyPressed = 0;
        keyHeld = 0;
    }

    /**
     * Builds the help form on first use with one OK command, shows it, and switches this canvas
     * back to the menu, so the menu is what appears when the form is dismissed.
     */
    private void showHelp() {
        if (helpForm == null) {
            helpForm = new Form(GameUtil.getText(6));
            helpForm.append(GameUtil.getText(8));
            helpForm.addCommand(new Command(GameUtil.getText(20), Command.OK, 1));
            helpForm.setCommandListener(this);
        }
        app.display.setCurrent(helpForm);
        setScreen((byte) 3);
    }

    /**
     * Handles three displayables. OK on the help form returns here and drops the form, so it is
     * rebuilt next time. On the rank list, BACK returns here and any other command opens a detail
     * form for the selected entry. OK on the detail form goes back to the list.
     */
    public final void commandAction(Command c, Displayable s) {
        if (s == helpForm) {
            if (c.getCommandType() == Command.OK) {
                app.display.setCurrent(this);
                helpForm = null;
            }
        } else if (s == rankList) {
            if (c.getCommandType() == Command.BACK) {
                app.display.setCurrent(this);
                rankList = null;
            } else {
                // The selected index picks matching entries from two text groups, one for the form
                // title and one for its body.
                rankDetailForm = new Form(GameUtil.getTextGroup(GameUtil.menuGroup0)[rankList.getSelectedIndex()]);
                rankDetailForm.append(GameUtil.getTextGroup(GameUtil.menuGroup1)[rankList.getSelectedIndex()]);
                rankDetailForm.addCommand(new Command(GameUtil.getText(20), Command.OK, 1));
                rankDetailForm.setCommandListener(this);
                app.display.setCurrent(rankDetailForm);
            }
        } else if (s == rankDetailForm && c.getCommandType() == Command.OK) {
            app.display.setCurrent(rankList);
            rankDetailForm = null;
        }
    }

    /**
     * Called when the canvas stops being visible. A game in progress is left for the menu with the
     * continue entry selected, so resuming takes one key press.
     */
    public final void hideNotify() {
        if (screen == 4) {
            menuCursor = 1;
        }
        setScreen((byte) 3);
    }

    /**
     * Shows two logo images for 20 frames each, about two seconds apiece at the loop rate, then
     * frees the image and resets the prompt state before moving to screen 12.
     */
    private void drawLogoSplash(Graphics g) {
        if (logoStep == 40) {
            if (logoImage != null) {
                logoImage = null;
                System.gc();
            }
            logoStep = 0;
            pressAnyKeyTimer = 16;
            blinkPhase = 0;
            pressAnyKeyShown = false;
            setScreen((byte) 12);
            clearKeys();
            return;
        }
        // Images are loaded only at frames 0 and 20; the image held is redrawn on every frame in
        // between.
        switch (logoStep) {
            case 0:
                logoImage = loadImage("/logo_0.png");
                break;

            case 20:
                logoImage = loadImage("/logo_1.png");
                break;
        }
        if (logoImage != null) {
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.drawImage(logoImage, screenWidth >> 1, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
        }
        logoStep++;
    }

    /**
     * Shows the menu background with a prompt string. Any fresh key press starts a 16-frame
     * countdown before the menu opens; during it the prompt is drawn only on even GameUtil.frame
     * values, so it blinks. Before any key is pressed blinkPhase stays 0 and the prompt is steady.
     */
    private void drawPressAnyKey(Graphics g) {
        if (keyPressed != 0) {
            pressAnyKeyShown = true;
        }
        if (pressAnyKeyShown) {
            blinkPhase = (byte) (GameUtil.frame % 2);
            pressAnyKeyTimer--;
            if (pressAnyKeyTimer == 0) {
                setScreen((byte) 3);
                clearKeys();
                return;
            }
        }
        g.drawImage(menuBackground, screenWidth >> 1, 0, Graphics.TOP | Graphics.HCENTER);
        g.setColor(0xFFFFFF);
        if (blinkPhase == 0) {
            g.drawString("\u8bf7\u6309\u4efb\u610f\u952e\u8fdb\u5165\u6e38\u620f", screenWidth >> 1, 180, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Shows only the highlighted entry of the main menu, in a strip near the bottom edge; the text
     * index comes from GameUtil.menuTextIndexes.
     */
    private void drawMainMenu(Graphics g) {
        g.drawImage(menuBackground, screenWidth >> 1, 0, Graphics.TOP | Graphics.HCENTER);
        // 320 - 32 = 288, so the 19 px strip covers rows 288-306.
        int panelY = screenHeight - 32;
        g.setColor(0x404040);
        g.fillRect(0, panelY, screenWidth, 19);
        g.setColor(0xFFFF00);
        // "continue" is greyed out while no game has been started
        if (!canContinue && menuCursor == 1) {
            g.setColor(0x939393);
        }
        g.drawString(GameUtil.getText(GameUtil.menuTextIndexes[menuCursor]), screenWidth >> 1, panelY + 1,
                Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * FIRE (14) or left soft (17) activates only on a fresh press; LEFT/UP and RIGHT/DOWN step
     * through GameUtil.menuTextIndexes with wrap-around. Key state is cleared after every handled
     * press, so holding a key moves by one entry only.
     */
    private void handleMenuInput() {
        if (consumeKey((byte) 14) || consumeKey((byte) 17)) {
            activateMenuItem();
        } else {
            if (pollKey((byte) 10) || pollKey((byte) 11)) {
                menuCursor--;
                if (menuCursor < 0) {
                    menuCursor = (byte) (GameUtil.menuTextIndexes.length - 1);
                }
            } else if (pollKey((byte) 12) || pollKey((byte) 13)) {
                menuCursor++;
                if (menuCursor == GameUtil.menuTextIndexes.length) {
                    menuCursor = 0;
                }
            }
        }
        clearKeys();
    }

    /**
     * Acts on the highlighted entry: 0 new game, 1 continue, 2 sound settings, 3 help, 4 exit.
     */
    private void activateMenuItem() {
        switch (menuCursor) {
            case 0:
                // A new game always restarts at level 1. Clearing pendingGameStart makes the
                // loading screen run its load steps before the game begins.
                level = 1;
                pendingGameStart = false;
                clearMenuBackground();
                setScreen((byte) 1);
                return;

            case 1:
                // Continue does nothing until a game has been started; when allowed, the game
                // state and boards are left exactly as they were.
                if (canContinue) {
                    clearMenuBackground();
                    setScreen((byte) 4);
                    return;
                }
                break;

            case 2:
                // soundOn keeps the current setting so a cancelled sound screen can restore it;
                // 119 and 133 are the highlight positions for on and off.
                soundOn = GameUtil.soundEnabled;
                menuCursorY = soundOn ? 119 : 133;
                setScreen((byte) 7);
                return;

            case 3:
                setScreen((byte) 8);
                return;

            case 4:
                // The loop thread is stopped before the MIDlet is asked to exit.
                stop();
                app.exit();
                break;
        }
    }

    private void clearMenuBackground() {
        menuBackground = null;
    }

    /**
     * Drives the loading screen one step per frame. loadStageImages loads the group for the
     * current loadStep, then a progress bar of min(loadStep, 10) * 10 px is drawn, for example 40
     * px after the fourth step. Step 12 sets pendingGameStart; on the next frame the counter is
     * reset, clearResources builds the level, continue is enabled and the game screen starts.
     */
    private void drawLoading(Graphics g) {
        if (pendingGameStart) {
            loadStep = 0;
            clearResources();
            canContinue = true;
            setScreen((byte) 4);
            return;
        }
        loadStageImages();
        loadStep++;
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        g.setColor(0xFFFFFF);
        g.drawString(GameUtil.getText(18), 88, 60, Graphics.TOP | Graphics.HCENTER);
        g.fillRect(38, 100, (loadStep > 10 ? 10 : loadStep) * 10, 5);
    }

    /**
     * Returns null when the resource cannot be read, so a missing image leaves a null field rather
     * than raising an exception here.
     */
    private static Image loadImage(String resource) {
        Image img = null;
        try {
            img = Image.createImage(resource);
        } catch (Exception e) {
        }
        return img;
    }

    /**
     * Per-frame game entry. It keeps the music running when sound is on; key 18 leaves for the
     * menu with continue selected, key 17 opens the pause screen, and otherwise the current
     * gameState is stepped and drawn.
     */
    private void playGameFrame(Graphics g) {
        if (GameUtil.soundEnabled) {
            playMusic();
        }
        if (pollKey((byte) 18)) {
            setScreen((byte) 3);
            menuCursor = 1;
            return;
        }
        if (pollKey((byte) 17)) {
            setScreen((byte) 11);
            return;
        }
        drawGameState(g);
    }

    /**
     * Each case steps its phase and draws layers back to front: background, units, foreground,
     * then overlays. The placement phases fix the scroll at 224 so the player's board is in view.
     */
    private void drawGameState(Graphics g) {
        switch (gameState) {
            case 0:
                playIntro(level);
                drawIntroScene(g);
                return;

            case 4:
                boardScrollX = 224;
                drawBackground(g);
                drawForeground(g);
                drawModeSelect(g);
                return;

            case 5:
                boardScrollX = 224;
                drawBackground(g);
                if (placementActive) {
                    drawPlacement(g);
                }
                drawPlayerFleet(g);
                if (!placementActive) {
                    drawFleetPicker(g);
                }
                drawForeground(g);
                return;

            case 6:
                boardScrollX = 224;
                drawBackground(g);
                drawPlayerFleet(g);
                drawForeground(g);
                drawLayoutReview(g);
                return;

            case 7:
                drawLayoutConfirm(g);
                return;

            case 10:
                // Logic runs first, so this frame's shot, turn switch and shake offset are already
                // applied when the layers are drawn.
                updateTurn();
                drawBackground(g);
                drawEnemyFleet(g);
                drawPlayerFleet(g);
                drawForeground(g);
                if (playerAttackMode) {
                    drawCursorTarget(g);
                }
                drawBursts(g);
                // explosionFrame moves on only while the animation is shown; the shot timeline
                // resets it when the next shot starts.
                if (fireAnimating) {
                    drawFireBackdrop(g);
                    explosionFrame++;
                }
                // A single hit shows no badge; the counter appears from the second hit of a
                // streak.
                if (showHitCount && hitCount > 1) {
                    drawHitCount(g);
                }
                return;

            case 15:
                drawBackground(g);
                drawEnemyFleet(g);
                drawPlayerFleet(g);
                if (!bombingCursorActive) {
                    runBomber();
                } else {
                    moveBomberCursor();
                    drawBomberCursor(g);
                }
                drawForeground(g);
                drawBursts(g);
                if (banner1Visible) {
                    drawRequestBanner(g);
                }
                if (banner2Visible) {
                    drawReportBanner(g);
                }
                if (planeFlying) {
                    drawPlaneFlight(g);
                }
                return;

            case 20:
                drawResult(g);
                return;

            case 50:
                drawBackground(g);
                drawEnemyFleet(g);
                drawPlayerFleet(g);
                drawForeground(g);
                drawBriefingPanel(g);
                return;
        }
    }

    /**
     * Fire or key 5 turns the page only once the current page is fully revealed; otherwise the
     * level's intro script sets up or finishes the current page.
     */
    private void playIntro(int scene) {
        if ((pollKey((byte) 14) || pollKey((byte) 5)) && introEnded) {
            // resetIntro clears the page image, so on the next call the script loads the image for
            // the next page.
            resetIntro();
            introStep++;
            clearKeys();
        } else {
            switch (scene) {
                case 1:
                    runIntroA();
                    return;

                case 2:
                    runIntroB();
                    return;

                case 3:
                    runIntroC();
                    return;

                case 4:
                    runIntroD();
                    break;
            }
        }
    }

    /**
     * Clears the per-page intro state. Leaving introImage null is what makes the next script step
     * load its own image.
     */
    private void resetIntro() {
        introImage = null;
        introRevealed = 0;
        introLines = 0;
        introX = 0;
        introY = 0;
        introTextWidth = 0;
        introEnded = false;
    }

    /**
     * Level 1 script, one page per introStep. Steps 0-2 use explicit text positions; steps 3-6 use
     * the dialogue layout (introDialogue). Step 7 releases the map images and goes to the placement
     * choice (state 4).
     */
    private void runIntroA() {
        switch (introStep) {
            case 0:
                introDialogue = false;
                // The page image is loaded only when none is held, so each page loads once and
                // stays until resetIntro.
                if (introImage == null) {
                    introImage = loadImage("/intro011.png");
                }
                introX = 22;
                introY = 70;
                introLines = 5;
                introTextWidth = 132;
                return;

            case 1:
                if (introImage == null) {
                    introImage = loadImage("/intro012.png");
                }
                introX = 22;
                introY = 56;
                introLines = 7;
                introTextWidth = 132;
                return;

            case 2:
                if (introImage == null) {
                    introImage = loadImage("/intro013.png");
                }
                introX = 22;
                introY = 98;
                introLines = 1;
                introTextWidth = 132;
                return;

            case 3:
                introDialogue = true;
                if (introImage == null) {
                    introImage = loadImage("/intro014.png");
                }
                setTopDialogueLayout();
                return;

            case 4:
                if (introImage == null) {
                    introImage = loadImage("/intro015.png");
                }
                setBottomDialogueLayout();
                return;

            case 5:
                if (introImage == null) {
                    introImage = loadImage("/intro016.png");
                }
                setTopDialogueLayout();
                return;

            case 6:
                if (introImage == null) {
                    introImage = loadImage("/intro017.png");
                }
                setBottomDialogueLayout();
                return;

            // The last step drops the intro map and route markers and moves to the placement
            // choice; startLevel loads them again before the next intro.
            case 7:
                introDialogue = false;
                mapImage = null;
                pointMarker = null;
                pointMarker2 = null;
                gameState = 4;
                break;
        }
    }

    /**
     * Level 2 script: three dialogue pages (top box, top box, bottom box) and then the placement
     * choice.
     */
    private void runIntroB() {
        switch (introStep) {
            case 0:
                introDialogue = true;
                if (introImage == null) {
                    introImage = loadImage("/intro021.png");
                }
                setTopDialogueLayout();
                return;

            case 1:
                if (introImage == null) {
                    introImage = loadImage("/intro022.png");
                }
                setTopDialogueLayout();
                return;

            case 2:
                if (introImage == null) {
                    introImage = loadImage("/intro023.png");
                }
                setBottomDialogueLayout();
                return;

            case 3:
                introDialogue = false;
                mapImage = null;
                pointMarker = null;
                pointMarker2 = null;
                gameState = 4;
                break;
        }
    }

    /**
     * Level 3 script: six dialogue pages and then the placement choice.
     */
    private void runIntroC() {
        switch (introStep) {
            case 0:
                introDialogue = true;
                if (introImage == null) {
                    introImage = loadImage("/intro031.png");
                }
                setTopDialogueLayout();
                return;

            case 1:
                if (introImage == null) {
                    introImage = loadImage("/intro032.png");
                }
                setBottomDialogueLayout();
                return;

            case 2:
                if (introImage == null) {
                    introImage = loadImage("/intro033.png");
                }
                setTopDialogueLayout();
                return;

            case 3:
                if (introImage == null) {
                    introImage = loadImage("/intro034.png");
                }
                setTopDialogueLayout();
                return;

            case 4:
                if (introImage == null) {
                    introImage = loadImage("/intro035.png");
                }
                setBottomDialogueLayout();
                return;

            case 5:
                if (introImage == null) {
                    introImage = loadImage("/intro036.png");
                }
                setBottomDialogueLayout();
                return;

            case 6:
                introDialogue = false;
                mapImage = null;
                pointMarker = null;
                pointMarker2 = null;
                gameState = 4;
                break;
        }
    }

    /**
     * Closing script after the third level: two text pages, then play returns to the logo splash
     * with level 1 and continue disabled.
     */
    private void runIntroD() {
        switch (introStep) {
            case 0:
                introDialogue = false;
                if (introImage == null) {
                    introImage = loadImage("/intro041.png");
                }
                introX = 22;
                introY = 70;
                introLines = 6;
                introTextWidth = 132;
                return;

            case 1:
                if (introImage == null) {
                    introImage = loadImage("/intro042.png");
                }
                introX = 22;
                introY = 98;
                introLines = 1;
                introTextWidth = 132;
                return;

            case 2:
                level = 1;
                setScreen((byte) 2);
                menuCursor = 0;
                canContinue = false;
                break;
        }
    }

    /**
     * Puts the text in the top speech box, which drawIntroScene draws at y 0; two lines fit.
     */
    private void setTopDialogueLayout() {
        introX = 40;
        introY = 4;
        introLines = 2;
        introTextWidth = 120;
    }

    /**
     * Puts the text in the bottom speech box, which is drawn at y 170; the text starts 4 px lower,
     * at 174.
     */
    private void setBottomDialogueLayout() {
        introX = 40;
        introY = 174;
        introLines = 2;
        introTextWidth = 120;
    }

    /**
     * Draws the current intro page. The text image is revealed downward 8 px per frame through a
     * growing clip. With introDialogue set, the map, both speech boxes and the level's route
     * markers are drawn behind it.
     */
    private void drawIntroScene(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        if (introDialogue) {
            g.setClip(0, 0, 176, 208);
            g.drawImage(mapImage, 0, 38, 0);
            g.drawImage(talkImage, 0, 0, 0);
            g.drawImage(speakerImage1, 3, 3, 0);
            g.drawImage(talkImage, 0, 170, 0);
            g.drawImage(speakerImage2, 3, 173, 0);
            switch (level) {
                case 1:
                    // Route markers per level. The newest point blinks on one page (step 5 on
                    // level 1, step 0 on levels 2 and 3) by breaking out of the switch on odd
                    // frames; on even frames it falls through to the steady case. Points of
                    // earlier levels are drawn with pointMarker2.
                    switch (introStep) {
                        case 5:
                            if (GameUtil.frame % 2 != 0) {
                                break;
                            }
                        case 6:
                            g.drawImage(pointMarker, 63, 153, Graphics.VCENTER | Graphics.HCENTER);
                            break;
                    }
                    break;

                case 2:
                    g.drawImage(pointMarker2, 63, 153, Graphics.VCENTER | Graphics.HCENTER);
                    switch (introStep) {
                        case 0:
                            if (GameUtil.frame % 2 != 0) {
                                break;
                            }
                        case 1:
                        case 2:
                            g.drawImage(pointMarker, 97, 91, Graphics.VCENTER | Graphics.HCENTER);
                            break;
                    }
                    break;

                case 3:
                    g.drawImage(pointMarker2, 63, 153, Graphics.VCENTER | Graphics.HCENTER);
                    g.drawImage(pointMarker2, 97, 91, Graphics.VCENTER | Graphics.HCENTER);
                    switch (introStep) {
                        case 0:
                            if (GameUtil.frame % 2 != 0) {
                                break;
                            }
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                            g.drawImage(pointMarker, 158, 52, Graphics.VCENTER | Graphics.HCENTER);
                            break;
                    }
                    break;
            }
        }
        g.setColor(0xFFFFFF);
        // The page counts as shown once introRevealed exceeds introLines * 2. For example, 2 lines
        // finish on the 5th frame. From then on the continue pointer blinks at (introTextWidth +
        // introX, introY + introLines * 14 - 2).
        if ((++introRevealed > (introLines << 1)) && (introStep < 7)) {
            introEnded = true;
            if (GameUtil.frame % 2 == 0) {
                g.drawImage(pointerConnector, introTextWidth + introX, introY + introLines * 14 - 2, 0);
            }
        }
        // Reveals 8 px more of the text image each frame, for example 24 px on the third frame of
        // a page.
        g.setClip(0, introY, 176, introRevealed * 8);
        g.drawImage(introImage, introX, introY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Level 1 briefing, drawn over the battle scene before the first shot; Fire or key 5 frees the
     * panel and starts the battle (state 10).
     */
    private void drawBriefingPanel(Graphics g) {
        if (panelImages[0] == null) {
            panelImages[0] = loadImage("/panel011.png");
        }
        if (pollKey((byte) 14) || pollKey((byte) 5)) {
            panelImages[0] = null;
            gameState = 10;
            clearKeys();
        }
        g.setColor(0);
        g.fillRect(0, 116, 176, 80);
        g.drawImage(panelImages[0], 88, 120, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Two-choice selector before placement. The upper bar (y 119) places the fleet at random and
     * goes to state 6, where the layout can be accepted or re-rolled. The lower bar (y 133) loads
     * the manual placement images once, goes to the picker (state 5) and returns the bar to the
     * upper position. Up and down move the bar, and each handled press clears the keys.
     */
    private void drawModeSelect(Graphics g) {
        if (pollKey((byte) 14) || pollKey((byte) 5)) {
            if (menuCursorY == 119) {
                placePlayerFleet();
                gameState = 6;
                panelImages[0] = loadImage("/panel002.png");
            } else if (menuCursorY == 133) {
                if (unit01Image == null) {
                    unit01Image = loadImage("/unit01.png");
                    unit02Image = loadImage("/unit02.png");
                    unit03Image = loadImage("/unit03.png");
                    unit04Image = loadImage("/unit04.png");
                    pageLeftImage = loadImage("/pleft.png");
                    pageRightImage = loadImage("/pright.png");
                    panelImages[0] = loadImage("/panel004.png");
                    panelImages[1] = loadImage("/panel003.png");
                    panelImages[2] = loadImage("/panel005.png");
                    panelImages[3] = loadImage("/panel006.png");
                    panelImages[4] = loadImage("/panel007.png");
                    for (int i = 0; i < shipPreviews.length; i++) {
                        shipPreviews[i] = loadImage("/tanin0" + (i + 1) + "2.png");
                        shipIcons[i] = loadImage("/tanin0" + (i + 1) + "1.png");
                    }
                }
                gameState = 5;
                menuCursorY = 119;
            }
            clearKeys();
        } else {
            if (pollKey((byte) 11) && menuCursorY == 133) {
                menuCursorY = 119;
                clearKeys();
            }
            if (pollKey((byte) 13) && menuCursorY == 119) {
                menuCursorY = 133;
                clearKeys();
            }
            g.setColor(0);
            g.fillRect(0, 95, 176, 60);
            g.setColor(0x666666);
            g.fillRect(20, menuCursorY, 136, 14);
            g.setColor(0xFFFFFF);
            g.drawRect(20, menuCursorY, 136, 14);
            // Later states reuse or free panelImages[0], so the prompt panel is loaded again
            // whenever that slot is empty.
            if (panelImages[0] == null) {
                panelImages[0] = loadImage("/panel001.png");
            }
            g.drawImage(panelImages[0], 88, 100, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Shown after a random layout: Fire or key 5 starts the battle, through the briefing on level
     * 1, while key 7 wipes the board and rolls a new layout.
     */
    private void drawLayoutReview(Graphics g) {
        if (pollKey((byte) 14) || pollKey((byte) 5)) {
            panelImages[0] = null;
            // The battle starts on the enemy board with the cursor centred.
            gameState = (short) (level == 1 ? 50 : 10);
            boardScrollX = 0;
            cursorY = 5;
            cursorX = 5;
            clearKeys();
        } else {
            if (pollKey((byte) 7)) {
                resetPlayerBoard();
                placePlayerFleet();
                clearKeys();
            }
            g.drawImage(helpImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            g.drawImage(panelImages[0], 88, 2, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Confirmation dialog after manual placement; the panel shown depends on whether all ten units
     * are placed. On the upper choice, a full fleet frees the manual placement images and starts
     * the battle, and a partial fleet is wiped for a fresh start. On the lower choice, a full
     * fleet is wiped and a partial one is kept, and either way placement resumes. Only the dialog
     * box is drawn; the rest of the buffer keeps the last placement frame.
     */
    private void drawLayoutConfirm(Graphics g) {
        if (pollKey((byte) 14) || pollKey((byte) 5)) {
            if (menuCursorY == 119) {
                if (playerFleetCount == 10) {
                    if (unit01Image != null) {
                        unit01Image = null;
                        unit02Image = null;
                        unit03Image = null;
                        unit04Image = null;
                        pageLeftImage = null;
                        pageRightImage = null;
                        panelImages[0] = null;
                        panelImages[1] = null;
                        panelImages[2] = null;
                        panelImages[3] = null;
                        panelImages[4] = null;
                        for (int i = 0; i < shipPreviews.length; i++) {
                            shipPreviews[i] = null;
                            shipIcons[i] = null;
                        }
                    }
                    gameState = (short) (level == 1 ? 50 : 10);
                    boardScrollX = 0;
                    cursorY = 5;
                    cursorX = 5;
                } else {
                    resetPlayerBoard();
                    resetShipCounts();
                    placementActive = false;
                    selectedSlot = 0;
                    gameState = 5;
                }
            } else if (menuCursorY == 133) {
                if (playerFleetCount == 10) {
                    resetPlayerBoard();
                    resetShipCounts();
                    placementActive = false;
                    selectedSlot = 0;
                }
                gameState = 5;
                menuCursorY = 119;
            }
            clearKeys();
        } else {
            // Returning right after moving the bar skips drawing for that frame; the buffer still
            // holds the previous dialog.
            if (pollKey((byte) 11) && menuCursorY == 133) {
                menuCursorY = 119;
                clearKeys();
                return;
            }
            if (pollKey((byte) 13) && menuCursorY == 119) {
                menuCursorY = 133;
                clearKeys();
                return;
            }
            g.setColor(0);
            g.fillRect(0, 95, 176, 60);
            g.setColor(0x666666);
            g.fillRect(20, menuCursorY, 136, 14);
            g.setColor(0xFFFFFF);
            g.drawRect(20, menuCursorY, 136, 14);
            g.drawImage(panelImages[playerFleetCount == 10 ? 4 : 3], 88, 100, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Pause screen: key 17 resumes the game and key 18 leaves for the menu with continue selected.
     * Keys are cleared every frame so a held key acts only once, and the pause label blinks with
     * frame parity.
     */
    private void drawPauseMenu(Graphics g) {
        if (pollKey((byte) 18)) {
            setScreen((byte) 3);
            menuCursor = 1;
        } else if (pollKey((byte) 17)) {
            setScreen((byte) 4);
        }

        clearKeys();
        g.setColor(0xFFFFFF);
        g.fillRect(50, 60, 76, 25);
        g.fillRect(0, 189, 176, 1);
        g.setColor(0xBBBBBB);   // light gray
        g.fillRect(0, 190, 176, 18);
        g.setColor(0);
        if (GameUtil.frame % 2 == 0) {
            g.drawString("\u6682\u505c\u4e2d", 88, 64, Graphics.TOP | Graphics.HCENTER);
        }
        g.drawString("\u7ee7\u7eed", 0, 207, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString("\u9000\u51fa", 176, 207, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * Player units are drawn at their own positions; hit marks are shifted by playerBoardEndColumn -
     * gridColumns (14) columns because the player board lies right of the enemy board.
     */
    private void drawPlayerFleet(Graphics g) {
        for (int i = 0; i < playerFleet.length; i++) {
            if (playerFleet[i] != null) {
                playerFleet[i].paint(g);
            }
        }
        for (int j = 0; j < gridColumns; j++) {
            for (int k = 0; k < gridRows; k++) {
                if (playerGrid[j][k].revealed) {
                    playerGrid[j][k].paintFlash(g, playerBoardEndColumn - gridColumns + j, k);
                }
            }
        }
    }

    /**
     * Manual placement. Shapes: 1 single cell, 2/3 two cells horizontal/vertical, 4/5 three cells
     * horizontal/vertical, 6 a 2x2 square. placingSlot is the shape's slot in shipCounts (0
     * square ... 3 single).
     */
    private void drawPlacement(Graphics g) {
        // key 7 rotates two- and three-cell units
        if (pollKey((byte) 7)) {
            if (placingShape == 2) {
                placingShape = 3;
            } else if (placingShape == 3) {
                placingShape = 2;
            } else if (placingShape == 4) {
                placingShape = 5;
            } else if (placingShape == 5) {
                placingShape = 4;
            }
            clearKeys();
        }
        // Sets each shape's footprint. The extent is the offset of the shape's last cell from the
        // cursor cell; width and height are its size in cells.
        switch (placingShape) {
            case 1:
                placingSlot = 3;
                shapeExtentY = 0;
                shapeExtentX = 0;
                shapeHeight = 1;
                shapeWidth = 1;
                break;

            case 2:
                placingSlot = 2;
                shapeExtentX = 1;
                shapeWidth = 2;
                shapeExtentY = 0;
                shapeHeight = 1;
                break;

            case 3:
                placingSlot = 2;
                shapeExtentY = 1;
                shapeHeight = 2;
                shapeExtentX = 0;
                shapeWidth = 1;
                break;

            case 4:
                placingSlot = 1;
                shapeExtentX = 2;
                shapeWidth = 3;
                shapeExtentY = 0;
                shapeHeight = 1;
                break;

            case 5:
                placingSlot = 1;
                shapeExtentY = 2;
                shapeHeight = 3;
                shapeExtentX = 0;
                shapeWidth = 1;
                break;

            case 6:
                placingSlot = 0;
                shapeExtentY = 1;
                shapeExtentX = 1;
                shapeHeight = 2;
                shapeWidth = 2;
                break;
        }
        // Pulls the cursor back so the whole shape stays on the board after a rotation or a new
        // unit. For example, a horizontal three-cell unit has extent 2, so cursorX may be at most
        // 10 - 2 - 1 = 7.
        if (cursorY > gridRows - shapeExtentY - 1) {
            cursorY = (short) (gridRows - shapeExtentY - 1);
        }
        if (cursorX > gridColumns - shapeExtentX - 1) {
            cursorX = (short) (gridColumns - shapeExtentX - 1);
        }
        if (placementConfirmed) {
            placementStep();
        } else {
            // Fire is taken before the cursor moves, while placementValid still describes the
            // cell under it; clearKeys then stops a held arrow moving the confirmed unit.
            if (pollKey((byte) 14) || pollKey((byte) 5)) {
                if (placementValid) {
                    placementConfirmed = true;
                }
                clearKeys();
            }
            if (pollKey((byte) 11)) {
                if (cursorY > 0) {
                    cursorY--;
                }
            } else if (pollKey((byte) 13) && (cursorY < gridRows - shapeExtentY - 1)) {
                cursorY++;
            }
            if (pollKey((byte) 10)) {
                if (cursorX > 0) {
                    cursorX--;
                }
            } else if (pollKey((byte) 12) && (cursorX < gridColumns - shapeExtentX - 1)) {
                cursorX++;
            }
            // Key 1 leaves placement for the confirmation dialog, even with units still to place.
            if (pollKey((byte) 1)) {
                gameState = 7;
                clearKeys();
            }
        }
        // Recomputed every frame from the ready flag of each covered cell at the cursor's new
        // position; Fire on the next frame uses this value.
        switch (placingShape) {
            case 1:
                if (playerGrid[cursorX][cursorY].ready) {
                    placementValid = true;
                } else {
                    placementValid = false;
                }
                break;

            case 2:
                if (playerGrid[cursorX][cursorY].ready && playerGrid[cursorX + 1][cursorY].ready) {
                    placementValid = true;
                } else {
                    placementValid = false;
                }
                break;

            case 3:
                if (playerGrid[cursorX][cursorY].ready && playerGrid[cursorX][cursorY + 1].ready) {
                    placementValid = true;
                } else {
                    placementValid = false;
                }
                break;

            case 4:
                if (playerGrid[cursorX][cursorY].ready && playerGrid[cursorX + 1][cursorY].ready && playerGrid[cursorX + 2][cursorY].ready) {
                    placementValid = true;
                } else {
                    placementValid = false;
                }
                break;

            case 5:
                if (playerGrid[cursorX][cursorY].ready && playerGrid[cursorX][cursorY + 1].ready && playerGrid[cursorX][cursorY + 2].ready) {
                    placementValid = true;
                } else {
                    placementValid = false;
                }
                break;

            case 6:
                if (playerGrid[cursorX][cursorY].ready && playerGrid[cursorX + 1][cursorY].ready && playerGrid[cursorX][cursorY + 1].ready && playerGrid[cursorX + 1][cursorY + 1].ready) {
                    placementValid = true;
                } else {
                    placementValid = false;
                }
                break;
        }
        // Clips to the shape's footprint. For a horizontal two-cell unit at cursor (2,3) that is
        // 32x16 px at x 32 + 232 - 224 = 40 and y 48 + 24 = 72.
        g.setClip((cursorX << 4) + playerBoardOriginX - boardScrollX, (cursorY << 4) + boardOriginY, 16 * shapeWidth, 16 * shapeHeight);
        if (placementValid) {
            // Shifting the selector image left by GameUtil.frame (0-3 px) inside the clip animates
            // it; a legal spot and an illegal spot use different images.
            g.drawImage(selectorDown, (cursorX << 4) + playerBoardOriginX - boardScrollX - GameUtil.frame, (cursorY << 4) + boardOriginY, 0);
        } else {
            g.drawImage(selectorNormal, (cursorX << 4) + playerBoardOriginX - boardScrollX - GameUtil.frame, (cursorY << 4) + boardOriginY, 0);
        }
        g.setClip(0, 0, 176, 208);
        g.drawImage(helpImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.drawImage(panelImages[2], 88, 2, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Plays the confirmed placement of one unit over five frames. The unit is created on the first
     * frame. On the fifth, either all ten units are placed and the confirmation opens, or
     * placement ends and the picker returns showing the next type that still has units left.
     */
    private void placementStep() {
        animationTick++;
        switch (animationTick) {
            case 1:
                // playerFleetCount is the next free slot, so units fill slots 0-9 in placement
                // order; the Ship is built at the cursor with placingShape as its type.
                playerFleet[playerFleetCount] = new Ship(placingShape, cursorX, cursorY);
                shipCounts[placingSlot]--;
                playerFleetCount++;
                return;

            default:
                return;

            case 5:
                if (playerFleetCount == 10) {
                    gameState = 7;
                } else {
                    placementActive = false;
                    placementConfirmed = false;
                    // move the selection on to the next unit type that still has units left
                    if (shipCounts[selectedSlot] == 0) {
                        selectedSlot = ++selectedSlot % 4;
                    }
                    if (shipCounts[selectedSlot] == 0) {
                        selectedSlot = ++selectedSlot % 4;
                    }
                    if (shipCounts[selectedSlot] == 0) {
                        // Up to three checks step past types with none left, wrapping after type
                        // 3; for example, with types 2 and 3 empty the selection goes 2, 3, 0.
                        // This last step skips the modulo, and the line below applies it.
                        selectedSlot++;
                    }
                    selectedSlot = selectedSlot % 4;
                }
                animationTick = 0;
                break;
        }
    }

    /**
     * Unit type picker. Left and right move between types 0-3 without wrapping, and Fire or key 5
     * starts placing the shown type if any are left, with the cursor at (4,4). Keys are cleared
     * every frame, so each press moves one step.
     */
    private void drawFleetPicker(Graphics g) {
        if (pollKey((byte) 10)) {
            if (selectedSlot > 0) {
                selectedSlot--;
            }
        } else if (pollKey((byte) 12) && (selectedSlot < 3)) {
            selectedSlot++;
        }
        if ((pollKey((byte) 14) || pollKey((byte) 5)) && (shipCounts[selectedSlot] > 0)) {
            cursorY = 4;
            cursorX = 4;
            placementActive = true;
        }
        clearKeys();

        // Maps the slot to its preview image and starting shape: 0 the 2x2 (shape 6), 1 three-cell
        // (4), 2 two-cell (2), 3 single (1). Two- and three-cell shapes start horizontal, and key
        // 7 rotates them.
        switch (selectedSlot) {
            case 0:
                shipPreview = unit04Image;
                placingShape = 6;
                break;

            case 1:
                shipPreview = unit03Image;
                placingShape = 4;
                break;

            case 2:
                shipPreview = unit02Image;
                placingShape = 2;
                break;

            case 3:
                shipPreview = unit01Image;
                placingShape = 1;
                break;
        }
        g.setColor(0);
        g.fillRect(0, 40, 176, 60);
        g.fillRect(0, 110, 176, 60);
        g.drawImage(shipPreview, 20, 45, 0);
        g.setColor(0xFFFFFF);
        g.drawImage(shipIcons[selectedSlot], 90, 45, Graphics.TOP | Graphics.LEFT);
        g.drawImage(panelImages[0], 90, 62, Graphics.TOP | Graphics.LEFT);
        // 4 - selectedSlot is the number of cells in the type, 4 for the 2x2 down to 1 for the
        // single; the line below shows how many of that type are left.
        g.drawString(String.valueOf(4 - selectedSlot), 120, 59, Graphics.TOP | Graphics.HCENTER);
        g.drawString(String.valueOf(shipCounts[selectedSlot]), 145, 76, Graphics.TOP | Graphics.HCENTER);
        if (selectedSlot > 0) {
            g.drawImage(pageLeftImage, 10, 70, Graphics.VCENTER | Graphics.HCENTER);
        }
        if (selectedSlot < 3) {
            g.drawImage(pageRightImage, 166, 70, Graphics.VCENTER | Graphics.HCENTER);
        }
        g.drawImage(shipPreviews[selectedSlot], 10, 113, Graphics.TOP | Graphics.LEFT);
        g.drawImage(helpImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.drawImage(panelImages[1], 88, 2, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * One battle frame: it may start the air strike, then steps either the player's shot or the
     * computer's, then the shake.
     */
    private void updateTurn() {
        // gameTurns counts completed rounds, so the strike starts on the first frame of the
        // player's fifth turn (gameTurns 4) and uses the single charge. This frame still runs the
        // player's step, and state 15 takes over on the next.
        if (gameTurns > 3 && playerAttackMode && bomberCharges > 0) {
            gameState = 15;
            bomberCharges--;
        }
        if (playerAttackMode) {
            updatePlayerShot();
        } else {
            updateEnemyAnim();
        }
        updateShake();
    }

    /**
     * Player shot timeline once Fire is accepted, counted in animationTick. Frame 1 starts a
     * random shot animation, 7 hides it, 12 resolves the shot on the enemy board, and 22 calls
     * switchTurn and clears the request; about 2.2 s at the loop rate. Until Fire is accepted, the
     * cursor moves instead.
     */
    private void updatePlayerShot() {
        if (fireRequested) {
            animationTick++;
            switch (animationTick) {
                case 1:
                    fireFrame = playerFireFrames[GameUtil.nextRandom() % 4];
                    fireAnimating = true;
                    explosionFrame = 0;
                    return;

                default:
                    return;

                case 7:
                    fireAnimating = false;
                    return;

                case 12:
                    fireAtCell();
                    return;

                case 22:
                    switchTurn();
                    animationTick = 0;
                    fireRequested = false;
                    showHitCount = false;
                    break;
            }
        } else {
            moveAttackCursor();
        }
    }

    /**
     * Draws burning cells on both boards; player board cells are shifted 14 columns so they land
     * on the player board.
     */
    private void drawBursts(Graphics g) {
        for (int i = 0; i < gridColumns; i++) {
            for (int j = 0; j < gridRows; j++) {
                if (enemyGrid[i][j].burning) {
                    enemyGrid[i][j].paintBurst(g, i, j);
                }
                if (playerGrid[i][j].burning) {
                    playerGrid[i][j].paintBurst(g, playerBoardEndColumn - gridColumns + i, j);
                }
            }
        }
    }

    /**
     * Shows the shot animation in a 176x60 window at y 100. The strip moves up 49 px per frame, so
     * on frame 2 it is drawn from y 100 - 98 = 2 and only the part inside the window shows.
     */
    private void drawFireBackdrop(Graphics g) {
        g.setClip(0, 100, 176, 60);
        g.drawImage(fireBackground, 0, 100, 0);
        g.drawImage(fireFrame, 0, 100 - explosionFrame * 49, 0);
    }

    /**
     * Draws the streak counter above the cell just shot, rising 1 px per animation frame. The
     * player's target cell is offset by boardScrollX. The computer's target on the player board
     * uses boardOriginX directly, because the view is then scrolled by 224, which cancels the
     * board's 224 px offset.
     */
    private void drawHitCount(Graphics g) {
        int x;
        int y;
        int offset;
        if (playerAttackMode) {
            x = (cursorX << 4) + boardOriginX - boardScrollX;
            y = (cursorY << 4) + boardOriginY - animationTick;
            offset = 8;
        } else {
            x = (enemyTargetX << 4) + boardOriginX;
            y = (enemyTargetY << 4) + boardOriginY - animationTick;
            offset = 10;
        }
        y += offset;
        // Keeps the badge on screen. The tens digit's window starts 23 px left of x, so a lower
        // bound of 24 keeps that window at x 1 or more.
        if (x > 140) {
            x = 140;
        }
        if (x < 24) {
            x = 24;
        }
        g.drawImage(batterImage, x + 1, y, Graphics.VCENTER | Graphics.LEFT);
        g.setClip(x - 12, y - 7, 11, 14);
        // Shifting by digit * 11 lines up the wanted digit with the clip window; for example, a
        // count of 3 moves the strip 33 px.
        g.drawImage(numberDigits, (x - 1) + (hitCount % 10) * 11, y, Graphics.VCENTER | Graphics.RIGHT);
        // The tens digit uses a second 11 px window further left. For 12 hits, the ones window
        // shows digit 2 (a shift of 22) and this window shows digit 1 (a shift of 11).
        if (hitCount >= 10) {
            g.setClip(x - 23, y - 7, 11, 14);
            g.drawImage(numberDigits, (x - 12) + (hitCount / 10) * 11, y, Graphics.VCENTER | Graphics.RIGHT);
        }
    }

    /**
     * Computer turn timeline in animationTick. Frame 3 starts a random shot animation, 9 hides it,
     * 14 fires on the player board, and 24 calls switchTurn.
     */
    private void updateEnemyAnim() {
        animationTick++;
        switch (animationTick) {
            case 3:
                fireFrame = enemyFireFrames[GameUtil.nextRandom() % 4];
                fireAnimating = true;
                explosionFrame = 0;
                return;

            default:
                return;

            case 9:
                fireAnimating = false;
                return;

            case 14:
                computerFire();
                return;

            case 24:
                switchTurn();
                animationTick = 0;
                showHitCount = false;
                break;
        }
    }

    /**
     * Called at the end of each shot and of the air strike. An empty fleet on either side ends the
     * battle in the result state. Otherwise a miss passes the turn, scrolling to the other board
     * and clearing the streak, while a hit leaves everything as it is so the same side shoots
     * again.
     */
    private void switchTurn() {
        if (playerFleetCount == 0 || enemyFleetCount == 0) {
            gameState = 20;
            return;
        }
        // a hit gives the same side another shot
        if (!shotPending) {
            hitCount = 0;
            if (playerAttackMode) {
                playerAttackMode = false;
                boardScrollX = 224;
            } else {
                playerAttackMode = true;
                boardScrollX = 0;
                // A round is counted each time the turn returns to the player.
                gameTurns++;
            }
        }
    }

    /**
     * Moves the attack cursor over the 10x10 enemy board, one cell per frame while an arrow is
     * held. Fire or key 5 on an unrevealed cell starts a shot; on a revealed cell it is ignored,
     * but the keys are still cleared.
     */
    private void moveAttackCursor() {
        if (pollKey((byte) 11)) {
            if (cursorY > 0) {
                cursorY--;
            }
        } else if (pollKey((byte) 13) && (cursorY < cursorMaxRow - 1)) {
            cursorY++;
        }
        if (pollKey((byte) 10)) {
            if (cursorX > 0) {
                cursorX--;
            }
        } else if (pollKey((byte) 12) && (cursorX < gridColumns - 1)) {
            cursorX++;
        }
        if (pollKey((byte) 14) || pollKey((byte) 5)) {
            if (!enemyGrid[cursorX][cursorY].revealed) {
                fireRequested = true;
            }
            clearKeys();
        }
        // keep the cursor column inside the visible part of the board
        if (playerAttackMode) {
            // With 10 columns shown, scroll 0 already shows every cursorX from 0 to 9, so the
            // method returns before changing the scroll.
            int firstColumn;
            if (cursorX - (boardScrollX >> 4) < 0) {
                firstColumn = cursorX;
            } else {
                if (cursorX - (boardScrollX >> 4) < 10) {
                    return;
                }
                firstColumn = cursorX - 10 + 1;
            }
            boardScrollX = firstColumn << 4;
        }
    }

    /**
     * Resolves the player's shot at the cursor. The cell is marked revealed, overlaid and burning,
     * and its mark is painted into the pre-rendered background so it persists. Each enemy unit
     * covering the cell takes a hit, which starts the shake and grants another shot. shotPending
     * starts false so that a miss passes the turn.
     */
    private void fireAtCell() {
        shotPending = false;
        if (!enemyGrid[cursorX][cursorY].revealed) {
            enemyGrid[cursorX][cursorY].revealed = true;
            enemyGrid[cursorX][cursorY].hasOverlay = true;
            enemyGrid[cursorX][cursorY].burning = true;
            enemyGrid[cursorX][cursorY].paintBase(GameUtil.graphics, cursorX, cursorY);
            for (int i = 0; i < enemyFleet.length; i++) {
                // A unit covers columns gridX to gridX + width - 1 and rows gridY to gridY +
                // height - 1; for example, a unit at (3,4) with width 3 and height 1 covers (3,4),
                // (4,4) and (5,4).
                if (cursorX >= enemyFleet[i].gridX && cursorX <= (enemyFleet[i].gridX + enemyFleet[i].width) - 1 && cursorY >= enemyFleet[i].gridY && cursorY <= (enemyFleet[i].gridY + enemyFleet[i].height) - 1) {
                    enemyFleet[i].hit();
                    shakeStep = 0;
                    shaking = true;
                    shotPending = true;
                    hitCount++;
                    showHitCount = true;
                }
            }
        }
    }

    // Shakes the screen vertically for a few frames after a hit.
    private void updateShake() {
        // Plays offsets 2, 0, 1, 0 over four frames and then stops; fireAtCell resets shakeStep
        // before starting a new shake.
        if (shaking) {
            switch (shakeStep++) {
                case 0:
                    shakeOffsetY = 2;
                    return;

                default:
                    return;

                case 1:
                    shakeOffsetY = 0;
                    return;

                case 2:
                    shakeOffsetY = 1;
                    return;

                case 3:
                    shakeOffsetY = 0;
                    shakeStep = 0;
                    shaking = false;
                    break;
            }
        }
    }

    /**
     * Picks the computer's shot: random until a hit, then the search mode that earlier hits
     * selected.
     */
    private void computerFire() {
        if (computerHasTarget) {
            switch (searchMode) {
                case 1:
                    huntAdjacent();
                    return;

                case 2:
                    sweepAroundHit();
                    return;

                case 3:
                    traceShipHits();
                    break;
            }
        } else {
            randomEnemyShot();
        }
    }

    /**
     * Fires at random cells of the player board until it finds one not yet revealed, so at least
     * one such cell must exist. A hit remembers this cell and switches the computer to its
     * neighbour search (mode 1).
     */
    private void randomEnemyShot() {
        shotPending = false;
        shotResolved = false;
        while (!shotResolved) {
            enemyTargetX = GameUtil.nextRandom() % gridColumns;
            enemyTargetY = GameUtil.nextRandom() % gridRows;
            if (!playerGrid[enemyTargetX][enemyTargetY].revealed) {
                playerGrid[enemyTargetX][enemyTargetY].revealed = true;
                playerGrid[enemyTargetX][enemyTargetY].hasOverlay = true;
                playerGrid[enemyTargetX][enemyTargetY].burning = true;
                playerGrid[enemyTargetX][enemyTargetY].paintBase(GameUtil.graphics, enemyTargetX, enemyTargetY);
                shotResolved = true;
                for (int i = 0; i < playerFleet.length; i++) {
                    if (enemyTargetX >= playerFleet[i].gridX && enemyTargetX <= (playerFleet[i].gridX + playerFleet[i].width) - 1 && enemyTargetY >= playerFleet[i].gridY && enemyTargetY <= (playerFleet[i].gridY + playerFleet[i].height) - 1) {
                        computerHasTarget = true;
                        searchMode = 1;
                        lastHitX = enemyTargetX;
                        lastHitY = enemyTargetY;
                        playerFleet[i].hit();
                        shaking = true;
                        shotPending = true;
                        hitCount++;
                        showHitCount = true;
                    }
                }
            }
        }
    }

    /**
     * Mode 1 tries a random direction from the first hit and fires at that neighbour if it is on
     * the board and unrevealed. Otherwise the target stays on the first hit, which is already
     * revealed, and the loop draws another direction. A hit records the cell and direction and
     * moves on to mode 2; a miss keeps mode 1 for the next turn.
     */
    private void huntAdjacent() {
        shotPending = false;
        shotResolved = false;
        enemyTargetX = lastHitX;
        enemyTargetY = lastHitY;
        do {
            randomDirection = (byte) (GameUtil.nextRandom() % 4);
            switch (randomDirection) {
                default:
                    break;

                case 0:
                    if (lastHitY != 0 && !playerGrid[enemyTargetX][enemyTargetY - 1].revealed) {
                        enemyTargetY = lastHitY - 1;
                    }
                    break;

                case 1:
                    if (lastHitX != gridColumns - 1 && !playerGrid[enemyTargetX + 1][enemyTargetY].revealed) {
                        enemyTargetX = lastHitX + 1;
                    }
                    break;

                case 2:
                    if (lastHitY != gridRows - 1 && !playerGrid[enemyTargetX][enemyTargetY + 1].revealed) {
                        enemyTargetY = lastHitY + 1;
                    }
                    break;

                case 3:
                    if (lastHitX != 0 && !playerGrid[enemyTargetX - 1][enemyTargetY].revealed) {
                        enemyTargetX = lastHitX - 1;
                    }
                    break;
            }
            if (!playerGrid[enemyTargetX][enemyTargetY].revealed) {
                playerGrid[enemyTargetX][enemyTargetY].revealed = true;
                playerGrid[enemyTargetX][enemyTargetY].hasOverlay = true;
                playerGrid[enemyTargetX][enemyTargetY].paintBase(GameUtil.graphics, enemyTargetX, enemyTargetY);
                playerGrid[enemyTargetX][enemyTargetY].burning = true;
                for (int i = 0; i < playerFleet.length; i++) {
                    if (enemyTargetX >= playerFleet[i].gridX && enemyTargetX <= (playerFleet[i].gridX + playerFleet[i].width) - 1 && enemyTargetY >= playerFleet[i].gridY && enemyTargetY <= (playerFleet[i].gridY + playerFleet[i].height) - 1) {
                        searchMode = 2;
                        trackDirection = randomDirection;
                        firstHitX = enemyTargetX;
                        firstHitY = enemyTargetY;
                        playerFleet[i].hit();
                        shaking = true;
                        shotPending = true;
                        hitCount++;
                        showHitCount = true;
                    }
                }
                shotResolved = true;
            }
        } while (!shotResolved);
    }

    /**
     * Mode 2 starts from the second hit. While trackDirection still equals the direction that
     * found it, the shot goes one cell further along that line. When trackDirection is the
     * opposite direction, the shot goes two cells back, one past the first hit. Otherwise it goes
     * to the second hit's neighbour in trackDirection. Each off-board or revealed choice changes
     * trackDirection, and the loop tries again; a hit moves to mode 3.
     */
    private void sweepAroundHit() {
        shotPending = false;
        shotResolved = false;
        enemyTargetX = firstHitX;
        enemyTargetY = firstHitY;
        do {
            if (trackDirection == randomDirection) {
                switch (randomDirection) {
                    case 0:
                        if (firstHitY == 0 || playerGrid[enemyTargetX][enemyTargetY - 1].revealed) {
                            trackDirection = 2;
                        } else {
                            enemyTargetY = firstHitY - 1;
                        }
                        break;

                    case 1:
                        if (firstHitX == gridColumns - 1 || playerGrid[enemyTargetX + 1][enemyTargetY].revealed) {
                            trackDirection = 3;
                        } else {
                            enemyTargetX = firstHitX + 1;
                        }
                        break;

                    case 2:
                        if (firstHitY == gridRows - 1 || playerGrid[enemyTargetX][enemyTargetY + 1].revealed) {
                            trackDirection = 0;
                        } else {
                            enemyTargetY = firstHitY + 1;
                        }
                        break;

                    case 3:
                        if (firstHitX == 0 || playerGrid[enemyTargetX - 1][enemyTargetY].revealed) {
                            trackDirection = 1;
                        } else {
                            enemyTargetX = firstHitX - 1;
                        }
                        break;
                }
            } else if (trackDirection == (randomDirection + 2) % 4) {
                // Example: first hit (5,5), second hit (5,4), found upward (0). The first branch
                // targets (5,3); if that cell is revealed, trackDirection becomes 2 and this
                // branch targets (5,4 + 2) = (5,6).
                switch (trackDirection) {
                    case 0:
                        if (firstHitY <= 1 || playerGrid[enemyTargetX][enemyTargetY - 2].revealed) {
                            trackDirection = 1;
                        } else {
                            enemyTargetY = firstHitY - 2;
                        }
                        break;

                    case 1:
                        if (firstHitX >= gridColumns - 2 || playerGrid[enemyTargetX + 2][enemyTargetY].revealed) {
                            trackDirection = 2;
                        } else {
                            enemyTargetX = firstHitX + 2;
                        }
                        break;

                    case 2:
                        if (firstHitY >= gridRows - 2 || playerGrid[enemyTargetX][enemyTargetY + 2].revealed) {
                            trackDirection = 3;
                        } else {
                            enemyTargetY = firstHitY + 2;
                        }
                        break;

                    case 3:
                        if (firstHitX <= 1 || playerGrid[enemyTargetX - 2][enemyTargetY].revealed) {
                            trackDirection = 0;
                        } else {
                            enemyTargetX = firstHitX - 2;
                        }
                        break;
                }
            } else {
                switch (trackDirection) {
                    case 0:
                        if (firstHitY == 0 || playerGrid[enemyTargetX][enemyTargetY - 1].revealed) {
                            trackDirection = 2;
                        } else {
                            enemyTargetY = firstHitY - 1;
                        }
                        break;

                    case 1:
                        if (firstHitX == gridColumns - 1 || playerGrid[enemyTargetX + 1][enemyTargetY].revealed) {
                            trackDirection = 3;
                        } else {
                            enemyTargetX = firstHitX + 1;
                        }
                        break;

                    case 2:
                        if (firstHitY == gridRows - 1 || playerGrid[enemyTargetX][enemyTargetY + 1].revealed) {
                            trackDirection = 0;
                        } else {
                            enemyTargetY = firstHitY + 1;
                        }
                        break;

                    case 3:
                        if (firstHitX == 0 || playerGrid[enemyTargetX - 1][enemyTargetY].revealed) {
                            trackDirection = 1;
                        } else {
                            enemyTargetX = firstHitX - 1;
                        }
                        break;
                }
            }
            if (!playerGrid[enemyTargetX][enemyTargetY].revealed) {
                playerGrid[enemyTargetX][enemyTargetY].revealed = true;
                playerGrid[enemyTargetX][enemyTargetY].hasOverlay = true;
                playerGrid[enemyTargetX][enemyTargetY].paintBase(GameUtil.graphics, enemyTargetX, enemyTargetY);
                playerGrid[enemyTargetX][enemyTargetY].burning = true;
                for (int i = 0; i < playerFleet.length; i++) {
                    if (enemyTargetX >= playerFleet[i].gridX && enemyTargetX <= (playerFleet[i].gridX + playerFleet[i].width) - 1 && enemyTargetY >= playerFleet[i].gridY && enemyTargetY <= (playerFleet[i].gridY + playerFleet[i].height) - 1) {
                        searchMode = 3;
                        playerFleet[i].hit();
                        shaking = true;
                        shotPending = true;
                        hitCount++;
                        showHitCount = true;
                    }
                }
                shotResolved = true;
            }
        } while (!shotResolved);
    }

    /**
     * Mode 3 fires at the neighbour of the first hit (lastHitX, lastHitY) in trackDirection.
     */
    private void traceShipHits() {
        shotPending = false;
        shotResolved = false;
        do {
            switch (trackDirection) {
                case 0:
                    enemyTargetX = lastHitX;
                    enemyTargetY = lastHitY - 1;
                    break;

                case 1:
                    enemyTargetX = lastHitX + 1;
                    enemyTargetY = lastHitY;
                    break;

                case 2:
                    enemyTargetX = lastHitX;
                    enemyTargetY = lastHitY + 1;
                    break;

                case 3:
                    enemyTargetX = lastHitX - 1;
                    enemyTargetY = lastHitY;
                    break;
            }
            if (!playerGrid[enemyTargetX][enemyTargetY].revealed) {
                playerGrid[enemyTargetX][enemyTargetY].revealed = true;
                playerGrid[enemyTargetX][enemyTargetY].hasOverlay = true;
                playerGrid[enemyTargetX][enemyTargetY].paintBase(GameUtil.graphics, enemyTargetX, enemyTargetY);
                playerGrid[enemyTargetX][enemyTargetY].burning = true;
                for (int i = 0; i < playerFleet.length; i++) {
                    if (enemyTargetX >= playerFleet[i].gridX && enemyTargetX <= (playerFleet[i].gridX + playerFleet[i].width) - 1 && enemyTargetY >= playerFleet[i].gridY && enemyTargetY <= (playerFleet[i].gridY + playerFleet[i].height) - 1) {
                        playerFleet[i].hit();
                        shaking = true;
                        shotPending = true;
                        hitCount++;
                        showHitCount = true;
                    }
                }
                shotResolved = true;
            }
        } while (!shotResolved);
    }

    /**
     * Draws the attack cursor: a frame 1 px outside the cell and, over unrevealed cells, an
     * animated 23x23 marker whose strip shifts up 23 px per GameUtil.frame, for example 46 px on
     * frame 2.
     */
    private void drawCursorTarget(Graphics g) {
        g.drawImage(selectorImage, (cursorX << 4) + boardOriginX - boardScrollX - 1, (cursorY << 4) + boardOriginY - 1, 0);
        if (!enemyGrid[cursorX][cursorY].revealed) {
            g.setClip((cursorX << 4) + boardOriginX - boardScrollX - 3, (cursorY << 4) + boardOriginY - 3, 23, 23);
            g.drawImage(selectorArrow, (cursorX << 4) + boardOriginX - boardScrollX - 3, (cursorY << 4) + boardOriginY - 3 - GameUtil.frame * 23, 0);
        }
    }

    /**
     * Pre-renders the level's scenery and both empty boards into the 400x208 background, once per
     * level, from startLevel.
     */
    private void drawLevelBackground(Graphics g) {
        switch (level) {
            case 1:
                // 19 x 10 tiles of 22 px cover 418 x 220 px, enough for the 400x208 image.
                for (byte i = 0; i < 19; i++) {
                    for (byte l = 0; l < 10; l++) {
                        g.drawImage(groundTile, i * 22, l * 22, 0);
                    }
                }
                for (byte j = 0; j < 3; j++) {
                    g.drawImage(treeBackground, j * 176, 0, 0);
                }
                break;

            case 2:
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, 176, 208);
                for (byte k = 0; k < 3; k++) {
                    g.drawImage(treeBackground, k * 176, 0, 0);
                    g.drawImage(treeForeground, k * 176, 174, 0);
                }
                break;

            case 3:
                // Level 3 tiles are 21 px, starting 13 px left and 30 px down; 7 rows reach y 177.
                for (byte i = 0; i < 20; i++) {
                    for (byte l = 0; l < 7; l++) {
                        g.drawImage(groundTile, i * 21 - 13, l * 21 + 30, 0);
                    }
                }
                for (byte j = 0; j < 3; j++) {
                    g.drawImage(treeBackground, j * 176, 0, 0);
                    g.drawImage(treeForeground, j * 176, 174, 0);
                }
                break;

            default:
                break;
        }
        // The same board image is drawn at x 8 and at x 232, so the player board's 10 cells of 16
        // px end at 392, inside the 400 px width.
        g.drawImage(matrixImage, boardOriginX, boardOriginY, 0);
        g.drawImage(matrixImage, playerBoardOriginX, boardOriginY, 0);
    }

    /**
     * Draws the pre-rendered background shifted by the scroll and the shake; with scroll 224 the
     * player board at x 232 appears at x 8.
     */
    private static void drawBackground(Graphics g) {
        g.setColor(0xFFFFFF);
        g.drawImage(GameUtil.backgroundImage, -boardScrollX, shakeOffsetY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * On level 1 the bottom trees are drawn over the units every frame, following scroll and
     * shake, with their top at y 175. On levels 2 and 3, drawLevelBackground has already baked
     * treeForeground into the background.
     */
    private void drawForeground(Graphics g) {
        if (level == 1) {
            g.setClip(0, 0, 176, 208);
            for (byte i = 0; i < 3; i++) {
                g.drawImage(treeForeground, -boardScrollX + i * 176, shakeOffsetY + 208 - 33, 0);
            }
        }
    }

    /**
     * Draws every enemy unit through its own paint, then the hit marks on revealed enemy cells.
     */
    private void drawEnemyFleet(Graphics g) {
        for (int i = 0; i < enemyFleet.length; i++) {
            enemyFleet[i].paint(g);
        }
        for (int i = 0; i < gridColumns; i++) {
            for (int j = 0; j < gridRows; j++) {
                if (enemyGrid[i][j].revealed) {
                    enemyGrid[i][j].paintFlash(g, i, j);
                }
            }
        }
    }

    // Air strike sequence: banners, target selection, plane pass and a spreading cross of hits.
    private void runBomber() {
        // Air strike timeline in animationTick. Frame 1 slides in the first banner, 30 swaps it
        // for the second, 60 drops the second and 65 hands control to the target cursor. Frame 80
        // launches the plane and 90 hits the centre cell. Frames 92, 94, 96, 98, 102, 104, 106 and
        // 108 each hit a ring one cell further out; 96 runs two rings, so the ring at 108 has
        // radius 9. Frame 120 hands the turn on.
        updateShake();
        switch (++animationTick) {
            case 1:
                banner1Visible = true;
                return;

            case 30:
                banner1Dropping = true;
                banner2Visible = true;
                return;

            case 60:
                banner2Dropping = true;
                return;

            // While bombingCursorActive is set, drawGameState calls moveBomberCursor instead of
            // this method, so the count stays at 65 until Fire and resumes at 66.
            case 65:
                bombingCursorActive = true;
                return;

            // The plane starts at the right edge, 50 px above the target row; for target row 5, y
            // = 24 - 50 + 80 = 54.
            case 80:
                planeX = 176;
                planeY = boardOriginY - 50 + (targetY << 4);
                planeFlying = true;
                return;

            // Every cell in the blast starts burning, but only a cell not yet revealed is marked,
            // painted into the background and tested against the enemy units. Strike hits change
            // neither shotPending nor hitCount.
            case 90:
                shaking = true;
                enemyGrid[targetX][targetY].burning = true;
                if (!enemyGrid[targetX][targetY].revealed) {
                    enemyGrid[targetX][targetY].revealed = true;
                    enemyGrid[targetX][targetY].hasOverlay = true;
                    enemyGrid[targetX][targetY].paintBase(GameUtil.graphics, targetX, targetY);
                    for (byte k = 0; k < enemyFleet.length; k++) {
                        if (targetX >= enemyFleet[k].gridX && targetX <= (enemyFleet[k].gridX + enemyFleet[k].width) - 1 && targetY >= enemyFleet[k].gridY && targetY <= (enemyFleet[k].gridY + enemyFleet[k].height) - 1) {
                            enemyFleet[k].hit();
                        }
                    }
                }
                blastRadius++;
                return;

            // switchTurn runs first so that an empty fleet sets the result state; the next line
            // then either keeps that result or returns to the battle.
            case 120:
                switchTurn();
                animationTick = 0;
                bombingCursorActive = false;
                gameState = (short) ((playerFleetCount == 0 || enemyFleetCount == 0) ? 20 : 10);
                return;

            case 92:
                shaking = true;
                if (targetX - blastRadius >= 0) {
                    enemyGrid[targetX - blastRadius][targetY].burning = true;
                    if (!enemyGrid[targetX - blastRadius][targetY].revealed) {
                        enemyGrid[targetX - blastRadius][targetY].revealed = true;
                        enemyGrid[targetX - blastRadius][targetY].hasOverlay = true;
                        enemyGrid[targetX - blastRadius][targetY].paintBase(GameUtil.graphics, targetX - blastRadius, targetY);
                        for (byte l = 0; l < enemyFleet.length; l++) {
                            if (targetX - blastRadius >= enemyFleet[l].gridX && targetX - blastRadius <= (enemyFleet[l].gridX + enemyFleet[l].width) - 1 && targetY >= enemyFleet[l].gridY && targetY <= (enemyFleet[l].gridY + enemyFleet[l].height) - 1) {
                                enemyFleet[l].hit();
                            }
                        }
                    }
                }
                // 9 is the last index of a 10-cell board. Rings on both axes grow to radius 9, so
                // by the end every cell in the target's row and column has been hit, wherever the
                // target is.
                if (targetX + blastRadius <= 9) {
                    enemyGrid[targetX + blastRadius][targetY].burning = true;
                    if (!enemyGrid[targetX + blastRadius][targetY].revealed) {
                        enemyGrid[targetX + blastRadius][targetY].revealed = true;
                        enemyGrid[targetX + blastRadius][targetY].hasOverlay = true;
                        enemyGrid[targetX + blastRadius][targetY].paintBase(GameUtil.graphics, targetX + blastRadius, targetY);
                        for (byte l = 0; l < enemyFleet.length; l++) {
                            if (targetX + blastRadius >= enemyFleet[l].gridX && targetX + blastRadius <= (enemyFleet[l].gridX + enemyFleet[l].width) - 1 && targetY >= enemyFleet[l].gridY && targetY <= (enemyFleet[l].gridY + enemyFleet[l].height) - 1) {
                                enemyFleet[l].hit();
                            }
                        }
                    }
                }
                if (targetY - blastRadius >= 0) {
                    enemyGrid[targetX][targetY - blastRadius].burning = true;
                    if (!enemyGrid[targetX][targetY - blastRadius].revealed) {
                        enemyGrid[targetX][targetY - blastRadius].revealed = true;
                        enemyGrid[targetX][targetY - blastRadius].hasOverlay = true;
                        enemyGrid[targetX][targetY - blastRadius].paintBase(GameUtil.graphics, targetX, targetY - blastRadius);
                        for (byte l = 0; l < enemyFleet.length; l++) {
                            if (targetX >= enemyFleet[l].gridX && targetX <= (enemyFleet[l].gridX + enemyFleet[l].width) - 1 && targetY - blastRadius >= enemyFleet[l].gridY && targetY - blastRadius <= (enemyFleet[l].gridY + enemyFleet[l].height) - 1) {
                                enemyFleet[l].hit();
                            }
                        }
                    }
                }
                if (targetY + blastRadius <= 9) {
                    enemyGrid[targetX][targetY + blastRadius].burning = true;
                    if (!enemyGrid[targetX][targetY + blastRadius].revealed) {
                        enemyGrid[targetX][targetY + blastRadius].revealed = true;
                        enemyGrid[targetX][targetY + blastRadius].hasOverlay = true;
                        enemyGrid[targetX][targetY + blastRadius].paintBase(GameUtil.graphics, targetX, targetY + blastRadius);
                        for (byte l = 0; l < enemyFleet.length; l++) {
                            if (targetX >= enemyFleet[l].gridX && targetX <= (enemyFleet[l].gridX + enemyFleet[l].width) - 1 && targetY + blastRadius >= enemyFleet[l].gridY && targetY + blastRadius <= (enemyFleet[l].gridY + enemyFleet[l].height) - 1) {
                                enemyFleet[l].hit();
                            }
                        }
                    }
                }
                blastRadius++;
                return;

            case 94:
                shaking = true;
                if (targetX - blastRadius >= 0) {
                    enemyGrid[targetX - blastRadius][targetY].burning = true;
                    if (!enemyGrid[targetX - blastRadius][targetY].revealed) {
                        enemyGrid[targetX - blastRadius][targetY].revealed = true;
                        enemyGrid[targetX - blastRadius][targetY].hasOverlay = true;
                        enemyGrid[targetX - blastRadius][targetY].paintBase(GameUtil.graphics, targetX - blastRadius, targetY);
                        for (byte l = 0; l < enemyFleet.length; l++) {
                            if (targetX - blastRadius >= enemyFleet[l].gridX && targetX - blastRadius <= (enemyFleet[l].gridX + enemyFleet[l].width) - 1 && targetY >= enemyFleet[l].gridY && targetY <= (enemyFleet[l].gridY + enemyFleet[l].height) - 1) {
                                enemyFleet[l].hit();
                            }
                        }
                    }
                }
                if (targetX + blastRadius <= 9) {
                    enemyGrid[targetX + blastRadius][targetY].burning = true;
                    if (!enemyGrid[targetX + blastRadius][targetY].revealed) {
                        enemyGrid[targetX + blastRadius][targetY].revealed = true;
                        enemyGrid[targetX + blastRadius][targetY].hasOverlay = true;
                        enemyGrid[targetX + blastRadius][targetY].paintBase(GameUtil.graphics, targetX + blastRadius, targetY);
                        for (byte l = 0; l < enemyFleet.length; l++) {
                            if (targetX + blastRadius >= enemyFleet[l].gridX && targetX + blastRadius <= (enemyFleet[l].gridX + enemyFleet[l].width) - 1 && targetY >= enemyFleet[l].gridY && targetY <= (enemyFleet[l].gridY + enemyFleet[l].height) - 1) {
                                enemyFleet[l].hit();
                            }
                        }
                    }
                }
                if (targetY - blastRadius >= 0) {
                    enemyGrid[targetX][targetY - blastRadius].burning = true;
                    if (!enemyGrid[targetX][targetY - blastRadius].revealed) {
                        enemyGrid[targetX][targetY - blastRadius].revealed = true;
                        enemyGrid[targetX][targetY - blastRadius].hasOverlay = true;
                        enemyGrid[targetX][targetY - blastRadius].paintBase(GameUtil.graphics, targetX, targetY - blastRadius);
                        for (byte l = 0; l < enemyFleet.length; l++) {
                            if (targetX >= enemyFleet[l].gridX && targetX <= (enemyFleet[l].gridX + enemyFleet[l].width) - 1 && targetY - blastRadius >= enemyFleet[l].gridY && targetY - blastRadius <= (enemyFleet[l].gridY + enemyFleet[l].height) - 1) {
                                enemyFleet[l].hit();
                            }
                        }
                    }
                }
                if (targetY + blastRadius <= 9) {
                    enemyGrid[targetX][targetY + blastRadius].burning = true;
                    if (!enemyGrid[targetX][targetY + blastRadius].revealed) {
                        enemyGrid[targetX][targetY + blastRadius].revealed = true;
                        enemyGrid[targetX][targetY + blastRadius].hasOverlay = true;
                        enemyGrid[targetX][targetY + blastRadius].paintBase(GameUtil.graphics, targetX, targetY + blastRadius);
                        for (byte l = 0; l < enemyFleet.length; l++) {
                            if (targetX >= enemyFleet[l].gridX && targetX <= (enemyFleet[l].gridX + enemyFleet[l].width) - 1 && targetY + blastRadius >= enemyFleet[l].gridY && targetY + blastRadius <= (enemyFleet[l].gridY + enemyFleet[l].height) - 1) {
                                enemyFleet[l].hit();
                            }
                        }
                    }
                }
                blastRadius++;
                return;

            case 96:
                shaking = true;
                if (targetX - blastRadius >= 0) {
                    enemyGrid[targetX - blastRadius][targetY].burning = true;
                    if (!enemyGrid[targetX - blastRadius][targetY].revealed) {
                        enemyGrid[targetX - blastRadius][targetY].revealed = true;
                        enemyGrid[targetX - blastRadius][targetY].hasOverlay = true;
                        enemyGrid[targetX - blastRadius][targetY].paintBase(GameUtil.graphics, targetX - blastRadius, targetY);
                        for (byte l = 0; l < enemyFleet.length; l++) {
                            if (targetX - blastRadius >= enemyFleet[l].gridX && targetX - blastRadius <= (enemyFleet[l].gridX + enemyFleet[l].width) - 1 && targetY >= enemyFleet[l].gridY && targetY <= (enemyFleet[l].gridY + enemyFleet[l].height) - 1) {
                                enemyFleet[l].hit();
                            }
                        }
                    }
                }
                if (targetX + blastRadius <= 9) {
                    enemyGrid[targetX + blastRadius][targetY].burning = true;
                    if (!enemyGrid[targetX + blastRadius][targetY].revealed) {
                        enemyGrid[targetX + blastRadius][targetY].revealed = true;
                        enemyGrid[targetX + blastRadius][targetY].hasOverlay = true;
                        enemyGrid[targetX + blastRadius][targetY].paintBase(GameUtil.graphics, targetX + blastRadius, targetY);
                        for (byte l = 0; l < enemyFleet.length; l++) {
                            if (targetX + blastRadius >= enemyFleet[l].gridX && targetX + blastRadius <= (enemyFleet[l].gridX + enemyFleet[l].width) - 1 && targetY >= enemyFleet[l].gridY && targetY <= (enemyFleet[l].gridY + enemyFleet[l].height) - 1) {
                                enemyFleet[l].hit();
                            }
                        }
                    }
                }
                if (targetY - blastRadius >= 0) {
                    enemyGrid[targetX][targetY - blastRadius].burning = true;
                    if (!enemyGrid[targetX][targetY - blastRadius].revealed) {
                        enemyGrid[targetX][targetY - blastRadius].revealed = true;
                        enemyGrid[targetX][targetY - blastRadius].hasOverlay = true;
                        enemyGrid[targetX][targetY - blastRadius].paintBase(GameUtil.graphics, targetX, targetY - blastRadius);
                        for (byte l = 0; l < enemyFleet.length; l++) {
                            if (targetX >= enemyFleet[l].gridX && targetX <= (enemyFleet[l].gridX + enemyFleet[l].width) - 1 && targetY - blastRadius >= enemyFleet[l].gridY && targetY - blastRadius <= (enemyFleet[l].gridY + enemyFleet[l].height) - 1) {
                                enemyFleet[l].hit();
                            }
                        }
                    }
                }
                if (targetY + blastRadius <= 9) {
                    enemyGrid[targetX][targetY + blastRadius].burning = true;
                    if (!enemyGrid[targetX][targetY + blastRadius].revealed) {
                        enemyGrid[targetX][targetY + blastRadius].revealed = true;
                        enemyGrid[targetX][targetY + blastRadius].hasOverlay = true;
                        enemyGrid[targetX][targetY + blastRadius].paintBase(GameUtil.graphics, targetX, targetY + blastRadius);
                        for (byte l = 0; l < enemyFleet.length; l++) {
                            if (targetX >= enemyFleet[l].gridX && targetX <= (enemyFleet[l].gridX + enemyFleet[l].width) - 1 && targetY + blastRadius >= enemyFleet[l].gridY && targetY + blastRadius <= (enemyFleet[l].gridY + enemyFleet[l].height) - 1) {
                                enemyFleet[l].hit();
                            }
                        }
                    }
                }
                blastRadius++;
                // falls through: this step also runs the next ring

            case 98:
                shaking = true;
                if (targetX - blastRadius >= 0) {
                    enemyGrid[targetX - blastRadius][targetY].burning = true;
                    if (!enemyGrid[targetX - blastRadius][targetY].revealed) {
                        enemyGrid[targetX - blastRadius][targetY].revealed = true;
                        enemyGrid[targetX - blastRadius][targetY].hasOverlay = true;
                        enemyGrid[targetX - blastRadius][targetY].paintBase(GameUtil.graphics, targetX - blastRadius, targetY);
                        for (byte l = 0; l < enemyFleet.length; l++) {
                            if (targetX - blastRadius >= enemyFleet[l].gridX && targetX - blastRadius <= (enemyFleet[l].gridX + enemyFleet[l].width) - 1 && targetY >= enemyFleet[l].gridY && targetY <= (enemyFleet[l].gridY + enemyFleet[l].height) - 1) {
                                enemyFleet[l].hit();
                            }
                        }
                    }
                }
                if (targetX + blastRadius <= 9) {
                    enemyGrid[targetX + blastRadius][targetY].burning = true;
                    if (!enemyGrid[targetX + blastRadius][targetY].revealed) {
                        enemyGrid[targetX + blastRadius][targetY].revealed = true;
                        enemyGrid[targetX + blastRadius][targetY].hasOverlay = true;
                        enemyGrid[targetX + blastRadius][targetY].paintBase(GameUtil.graphics, targetX + blastRadius, targetY);
                        for (byte l = 0; l < enemyFleet.length; l++) {
                            if (targetX + blastRadius >= enemyFleet[l].gridX && targetX + blastRadius <= (enemyFleet[l].gridX + enemyFleet[l].width) - 1 && targetY >= enemyFleet[l].gridY && targetY <= (enemyFleet[l].gridY + enemyFleet[l].height) - 1) {
                                enemyFleet[l].hit();
                            }
                        }
                    }
                }
                if (targetY - blastRadius >= 0) {
                    enemyGrid[targetX][targetY - blastRadius].burning = true;
                    if (!enemyGrid[targetX][targetY - blastRadius].revealed) {
                        enemyGrid[targetX][targetY - blastRadius].revealed = true;
                        enemyGrid[targetX][targetY - blastRadius].hasOverlay = true;
                        enemyGrid[targetX][targetY - blastRadius].paintBase(GameUtil.graphics, targetX, targetY - blastRadius);
                        for (byte l = 0; l < enemyFleet.length; l++) {
                            if (targetX >= enemyFleet[l].gridX && targetX <= (enemyFleet[l].gridX + enemyFleet[l].width) - 1 && targetY - blastRadius >= enemyFleet[l].gridY && targetY - blastRadius <= (enemyFleet[l].gridY + enemyFleet[l].height) - 1) {
                                enemyFleet[l].hit();
                            }
                        }
                    }
                }
                if (targetY + blastRadius <= 9) {
                    enemyGrid[targetX][targetY + blastRadius].burning = true;
                    if (!enemyGrid[targetX][targetY + blastRadius].revealed) {
                        enemyGrid[targetX][targetY + blastRadius].revealed = true;
                        enemyGrid[targetX][targetY + blastRadius].hasOverlay = true;
                        enemyGrid[targetX][targetY + blastRadius].paintBase(GameUtil.graphics, targetX, targetY + blastRadius);
                        for (byte l = 0; l < enemyFleet.length; l++) {
                            if (targetX >= enemyFleet[l].gridX && targetX <= (enemyFleet[l].gridX + enemyFleet[l].width) - 1 && targetY + blastRadius >= enemyFleet[l].gridY && targetY + blastRadius <= (enemyFleet[l].gridY + enemyFleet[l].height) - 1) {
                                enemyFleet[l].hit();
                            }
                        }
                    }
                }
                blastRadius++;
                return;

            case 102:
                shaking = true;
                if (targetX - blastRadius >= 0) {
                    enemyGrid[targetX - blastRadius][targetY].burning = true;
                    if (!enemyGrid[targetX - blastRadius][targetY].revealed) {
                        enemyGrid[targetX - blastRadius][targetY].revealed = true;
                        enemyGrid[targetX - blastRadius][targetY].hasOverlay = true;
                        enemyGrid[targetX - blastRadius][targetY].paintBase(GameUtil.graphics, targetX - blastRadius, targetY);
                        for (byte l = 0; l < enemyFleet.length; l++) {
                            if (targetX - blastRadius >= enemyFleet[l].gridX && targetX - blastRadius <= (enemyFleet[l].gridX + enemyFleet[l].width) - 1 && targetY >= enemyFleet[l].gridY && targetY <= (enemyFleet[l].gridY + enemyFleet[l].height) - 1) {
                                enemyFleet[l].hit();
                            }
                        }
                    }
                }
                if (targetX + blastRadius <= 9) {
                    enemyGrid[targetX + blastRadius][targetY].burning = true;
                    if (!enemyGrid[targetX + blastRadius][targetY].revealed) {
                        enemyGrid[targetX + blastRadius][targetY].revealed = true;
                        enemyGrid[targetX + blastRadius][targetY].hasOverlay = true;
                        enemyGrid[targetX + blastRadius][targetY].paintBase(GameUtil.graphics, targetX + blastRadius, targetY);
                        for (byte l = 0; l < enemyFleet.length; l++) {
                            if (targetX + blastRadius >= enemyFleet[l].gridX && targetX + blastRadius <= (enemyFleet[l].gridX + enemyFleet[l].width) - 1 && targetY >= enemyFleet[l].gridY && targetY <= (enemyFleet[l].gridY + enemyFleet[l].height) - 1) {
                                enemyFleet[l].hit();
                            }
                        }
                    }
                }
                if (targetY - blastRadius >= 0) {
                    enemyGrid[targetX][targetY - blastRadius].burning = true;
                    if (!enemyGrid[targetX][targetY - blastRadius].revealed) {
                        enemyGrid[targetX][targetY - blastRadius].revealed = true;
                        enemyGrid[targetX][targetY - blastRadius].hasOverlay = true;
                        enemyGrid[targetX][targetY - blastRadius].paintBase(GameUtil.graphics, targetX, targetY - blastRadius);
                        for (byte l = 0; l < enemyFleet.length; l++) {
                            if (targetX >= enemyFleet[l].gridX && targetX <= (enemyFleet[l].gridX + enemyFleet[l].width) - 1 && targetY - blastRadius >= enemyFleet[l].gridY && targetY - blastRadius <= (enemyFleet[l].gridY + enemyFleet[l].height) - 1) {
                                enemyFleet[l].hit();
                            }
                        }
                    }
                }
                if (targetY + blastRadius <= 9) {
                    enemyGrid[targetX][targetY + blastRadius].burning = true;
                    if (!enemyGrid[targetX][targetY + blastRadius].revealed) {
                        enemyGrid[targetX][targetY + blastRadius].revealed = true;
                        enemyGrid[targetX][targetY + blastRadius].hasOverlay = true;
                        enemyGrid[targetX][targetY + blastRadius].paintBase(GameUtil.graphics, targetX, targetY + blastRadius);
                        for (byte l = 0; l < enemyFleet.length; l++) {
                            if (targetX >= enemyFleet[l].gridX && targetX <= (enemyFleet[l].gridX + enemyFleet[l].width) - 1 && targetY + blastRadius >= enemyFleet[l].gridY && targetY + blastRadius <= (enemyFleet[l].gridY + enemyFleet[l].height) - 1) {
                                enemyFleet[l].hit();
                            }
                        }
                    }
                }
                blastRadius++;
                return;

            case 104:
                shaking = true;
                if (targetX - blastRadius >= 0) {
                    enemyGrid[targetX - blastRadius][targetY].burning = true;
                    if (!enemyGrid[targetX - blastRadius][targetY].revealed) {
                        enemyGrid[targetX - blastRadius][targetY].revealed = true;
                        enemyGrid[targetX - blastRadius][targetY].hasOverlay = true;
                        enemyGrid[targetX - blastRadius][targetY].paintBase(GameUtil.graphics, targetX - blastRadius, targetY);
                        for (byte l = 0; l < enemyFleet.length; l++) {
                            if (targetX - blastRadius >= enemyFleet[l].gridX && targetX - blastRadius <= (enemyFleet[l].gridX + enemyFleet[l].width) - 1 && targetY >= enemyFleet[l].gridY && targetY <= (enemyFleet[l].gridY + enemyFleet[l].height) - 1) {
                                enemyFleet[l].hit();
                            }
                        }
                    }
                }
                if (targetX + blastRadius <= 9) {
                    enemyGrid[targetX + blastRadius][targetY].burning = true;
                    if (!enemyGrid[targetX + blastRadius][targetY].revealed) {
                        enemyGrid[targetX + blastRadius][targetY].revealed = true;
                        enemyGrid[targetX + blastRadius][targetY].hasOverlay = true;
                        enemyGrid[targetX + blastRadius][targetY].paintBase(GameUtil.graphics, targetX + blastRadius, targetY);
                        for (byte l = 0; l < enemyFleet.length; l++) {
                            if (targetX + blastRadius >= enemyFleet[l].gridX && targetX + blastRadius <= (enemyFleet[l].gridX + enemyFleet[l].width) - 1 && targetY >= enemyFleet[l].gridY && targetY <= (enemyFleet[l].gridY + enemyFleet[l].height) - 1) {
                                enemyFleet[l].hit();
                            }
                        }
                    }
                }
                if (targetY - blastRadius >= 0) {
                    enemyGrid[targetX][targetY - blastRadius].burning = true;
                    if (!enemyGrid[targetX][targetY - blastRadius].revealed) {
                        enemyGrid[targetX][targetY - blastRadius].revealed = true;
                        enemyGrid[targetX][targetY - blastRadius].hasOverlay = true;
                        enemyGrid[targetX][targetY - blastRadius].paintBase(GameUtil.graphics, targetX, targetY - blastRadius);
                        for (byte l = 0; l < enemyFleet.length; l++) {
                            if (targetX >= enemyFleet[l].gridX && targetX <= (enemyFleet[l].gridX + enemyFleet[l].width) - 1 && targetY - blastRadius >= enemyFleet[l].gridY && targetY - blastRadius <= (enemyFleet[l].gridY + enemyFleet[l].height) - 1) {
                                enemyFleet[l].hit();
                            }
                        }
                    }
                }
                if (targetY + blastRadius <= 9) {
                    enemyGrid[targetX][targetY + blastRadius].burning = true;
                    if (!enemyGrid[targetX][targetY + blastRadius].revealed) {
                        enemyGrid[targetX][targetY + blastRadius].revealed = true;
                        enemyGrid[targetX][targetY + blastRadius].hasOverlay = true;
                        enemyGrid[targetX][targetY + blastRadius].paintBase(GameUtil.graphics, targetX, targetY + blastRadius);
                        for (byte l = 0; l < enemyFleet.length; l++) {
                            if (targetX >= enemyFleet[l].gridX && targetX <= (enemyFleet[l].gridX + enemyFleet[l].width) - 1 && targetY + blastRadius >= enemyFleet[l].gridY && targetY + blastRadius <= (enemyFleet[l].gridY + enemyFleet[l].height) - 1) {
                                enemyFleet[l].hit();
                            }
                        }
                    }
                }
                blastRadius++;
                return;

            case 106:
                shaking = true;
                if (targetX - blastRadius >= 0) {
                    enemyGrid[targetX - blastRadius][targetY].burning = true;
                    if (!enemyGrid[targetX - blastRadius][targetY].revealed) {
                        enemyGrid[targetX - blastRadius][targetY].revealed = true;
                        enemyGrid[targetX - blastRadius][targetY].hasOverlay = true;
                        enemyGrid[targetX - blastRadius][targetY].paintBase(GameUtil.graphics, targetX - blastRadius, targetY);
                        for (byte l = 0; l < enemyFleet.length; l++) {
                            if (targetX - blastRadius >= enemyFleet[l].gridX && targetX - blastRadius <= (enemyFleet[l].gridX + enemyFleet[l].width) - 1 && targetY >= enemyFleet[l].gridY && targetY <= (enemyFleet[l].gridY + enemyFleet[l].height) - 1) {
                                enemyFleet[l].hit();
                            }
                        }
                    }
                }
                if (targetX + blastRadius <= 9) {
                    enemyGrid[targetX + blastRadius][targetY].burning = true;
                    if (!enemyGrid[targetX + blastRadius][targetY].revealed) {
                        enemyGrid[targetX + blastRadius][targetY].revealed = true;
                        enemyGrid[targetX + blastRadius][targetY].hasOverlay = true;
                        enemyGrid[targetX + blastRadius][targetY].paintBase(GameUtil.graphics, targetX + blastRadius, targetY);
                        for (byte l = 0; l < enemyFleet.length; l++) {
                            if (targetX + blastRadius >= enemyFleet[l].gridX && targetX + blastRadius <= (enemyFleet[l].gridX + enemyFleet[l].width) - 1 && targetY >= enemyFleet[l].gridY && targetY <= (enemyFleet[l].gridY + enemyFleet[l].height) - 1) {
                                enemyFleet[l].hit();
                            }
                        }
                    }
                }
                if (targetY - blastRadius >= 0) {
                    enemyGrid[targetX][targetY - blastRadius].burning = true;
                    if (!enemyGrid[targetX][targetY - blastRadius].revealed) {
                        enemyGrid[targetX][targetY - blastRadius].revealed = true;
                        enemyGrid[targetX][targetY - blastRadius].hasOverlay = true;
                        enemyGrid[targetX][targetY - blastRadius].paintBase(GameUtil.graphics, targetX, targetY - blastRadius);
                        for (byte l = 0; l < enemyFleet.length; l++) {
                            if (targetX >= enemyFleet[l].gridX && targetX <= (enemyFleet[l].gridX + enemyFleet[l].width) - 1 && targetY - blastRadius >= enemyFleet[l].gridY && targetY - blastRadius <= (enemyFleet[l].gridY + enemyFleet[l].height) - 1) {
                                enemyFleet[l].hit();
                            }
                        }
                    }
                }
                if (targetY + blastRadius <= 9) {
                    enemyGrid[targetX][targetY + blastRadius].burning = true;
                    if (!enemyGrid[targetX][targetY + blastRadius].revealed) {
                        enemyGrid[targetX][targetY + blastRadius].revealed = true;
                        enemyGrid[targetX][targetY + blastRadius].hasOverlay = true;
                        enemyGrid[targetX][targetY + blastRadius].paintBase(GameUtil.graphics, targetX, targetY + blastRadius);
                        for (byte l = 0; l < enemyFleet.length; l++) {
                            if (targetX >= enemyFleet[l].gridX && targetX <= (enemyFleet[l].gridX + enemyFleet[l].width) - 1 && targetY + blastRadius >= enemyFleet[l].gridY && targetY + blastRadius <= (enemyFleet[l].gridY + enemyFleet[l].height) - 1) {
                                enemyFleet[l].hit();
                            }
                        }
                    }
                }
                blastRadius++;
                return;

            case 108:
                shaking = true;
                if (targetX - blastRadius >= 0) {
                    enemyGrid[targetX - blastRadius][targetY].burning = true;
                    if (!enemyGrid[targetX - blastRadius][targetY].revealed) {
                        enemyGrid[targetX - blastRadius][targetY].revealed = true;
                        enemyGrid[targetX - blastRadius][targetY].hasOverlay = true;
                        enemyGrid[targetX - blastRadius][targetY].paintBase(GameUtil.graphics, targetX - blastRadius, targetY);
                        for (byte l = 0; l < enemyFleet.length; l++) {
                            if (targetX - blastRadius >= enemyFleet[l].gridX && targetX - blastRadius <= (enemyFleet[l].gridX + enemyFleet[l].width) - 1 && targetY >= enemyFleet[l].gridY && targetY <= (enemyFleet[l].gridY + enemyFleet[l].height) - 1) {
                                enemyFleet[l].hit();
                            }
                        }
                    }
                }
                if (targetX + blastRadius <= 9) {
                    enemyGrid[targetX + blastRadius][targetY].burning = true;
                    if (!enemyGrid[targetX + blastRadius][targetY].revealed) {
                        enemyGrid[targetX + blastRadius][targetY].revealed = true;
                        enemyGrid[targetX + blastRadius][targetY].hasOverlay = true;
                        enemyGrid[targetX + blastRadius][targetY].paintBase(GameUtil.graphics, targetX + blastRadius, targetY);
                        for (byte l = 0; l < enemyFleet.length; l++) {
                            if (targetX + blastRadius >= enemyFleet[l].gridX && targetX + blastRadius <= (enemyFleet[l].gridX + enemyFleet[l].width) - 1 && targetY >= enemyFleet[l].gridY && targetY <= (enemyFleet[l].gridY + enemyFleet[l].height) - 1) {
                                enemyFleet[l].hit();
                            }
                        }
                    }
                }
                if (targetY - blastRadius >= 0) {
                    enemyGrid[targetX][targetY - blastRadius].burning = true;
                    if (!enemyGrid[targetX][targetY - blastRadius].revealed) {
                        enemyGrid[targetX][targetY - blastRadius].revealed = true;
                        enemyGrid[targetX][targetY - blastRadius].hasOverlay = true;
                        enemyGrid[targetX][targetY - blastRadius].paintBase(GameUtil.graphics, targetX, targetY - blastRadius);
                        for (byte l = 0; l < enemyFleet.length; l++) {
                            if (targetX >= enemyFleet[l].gridX && targetX <= (enemyFleet[l].gridX + enemyFleet[l].width) - 1 && targetY - blastRadius >= enemyFleet[l].gridY && targetY - blastRadius <= (enemyFleet[l].gridY + enemyFleet[l].height) - 1) {
                                enemyFleet[l].hit();
                            }
                        }
                    }
                }
                if (targetY + blastRadius <= 9) {
                    enemyGrid[targetX][targetY + blastRadius].burning = true;
                    if (!enemyGrid[targetX][targetY + blastRadius].revealed) {
                        enemyGrid[targetX][targetY + blastRadius].revealed = true;
                        enemyGrid[targetX][targetY + blastRadius].hasOverlay = true;
                        enemyGrid[targetX][targetY + blastRadius].paintBase(GameUtil.graphics, targetX, targetY + blastRadius);
                        for (byte l = 0; l < enemyFleet.length; l++) {
                            if (targetX >= enemyFleet[l].gridX && targetX <= (enemyFleet[l].gridX + enemyFleet[l].width) - 1 && targetY + blastRadius >= enemyFleet[l].gridY && targetY + blastRadius <= (enemyFleet[l].gridY + enemyFleet[l].height) - 1) {
                                enemyFleet[l].hit();
                            }
                        }
                    }
                }
                // After the last ring blastRadius returns to 0, ready for a later strike.
                blastRadius = 0;
                return;

            default:
                return;
        }
    }

    /**
     * Moves the strike cursor the same way as the attack cursor. Fire or key 5 fixes the target
     * and ends cursor mode, and runBomber resumes its count.
     */
    private void moveBomberCursor() {
        if (pollKey((byte) 11)) {
            if (cursorY > 0) {
                cursorY--;
            }
        } else if (pollKey((byte) 13) && (cursorY < cursorMaxRow - 1)) {
            cursorY++;
        }
        if (pollKey((byte) 10)) {
            if (cursorX > 0) {
                cursorX--;
            }
        } else if (pollKey((byte) 12) && (cursorX < gridColumns - 1)) {
            cursorX++;
        }
        if (pollKey((byte) 14) || pollKey((byte) 5)) {
            targetX = cursorX;
            targetY = cursorY;
            bombingCursorActive = false;
            clearKeys();
        }
    }

    /**
     * Clips the 23x23 marker to the cursor cell, shifts its strip 23 px per GameUtil.frame, then
     * restores the full clip.
     */
    private void drawBomberCursor(Graphics g) {
        g.setClip((cursorX << 4) + boardOriginX - boardScrollX - 3, (cursorY << 4) + boardOriginY - 3, 23, 23);
        g.drawImage(selectorBottom, (cursorX << 4) + boardOriginX - boardScrollX - 3, (cursorY << 4) + boardOriginY - 3 - GameUtil.frame * 23, 0);
        g.setClip(0, 0, 176, 208);
    }

    /**
     * The first banner slides down from above: six frames of 6 px and one of 2 bring the offset to
     * 38, placing the talk box at y 0, and only then is its text drawn. When dropping, it moves up
     * 6 px per frame (38, 32, ... 2, -4) and hides once the offset is 0 or less. The timer is
     * zeroed at once, so the text vanishes as soon as the banner starts moving.
     */
    private void drawRequestBanner(Graphics g) {
        if (banner1Dropping) {
            if (banner1Offset <= 0) {
                banner1Offset = 0;
                banner1Visible = false;
                banner1Dropping = false;
            } else {
                banner1Offset -= 6;
                bannerTimer = 0;
            }
        } else {
            if (bannerTimer < 6) {
                bannerTimer++;
                banner1Offset += 6;
            } else if (bannerTimer < 7) {
                bannerTimer++;
                banner1Offset += 2;
            }
        }
        g.drawImage(talkImage, 0, banner1Offset - 38, 0);
        g.drawImage(speakerImage1, 3, banner1Offset - 35, 0);
        if (bannerTimer >= 7) {
            g.drawString("\u8bf7\u6c42\u8f70\u70b8\u652f\u63f4", 40, 5, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * The second banner uses the same timing from below; at offset 38 its talk box is at y 170,
     * where the bottom speech box sits in the intro.
     */
    private void drawReportBanner(Graphics g) {
        if (banner2Dropping) {
            if (banner2Offset <= 0) {
                banner2Offset = 0;
                banner2Visible = false;
                banner2Dropping = false;
            } else {
                banner2Offset -= 6;
                banner2Timer = 0;
            }
        } else {
            if (banner2Timer < 6) {
                banner2Timer++;
                banner2Offset += 6;
            } else if (banner2Timer < 7) {
                banner2Timer++;
                banner2Offset += 2;
            }
        }
        g.drawImage(talkImage, 0, 208 - banner2Offset, 0);
        g.drawImage(speakerImage2, 3, 208 - banner2Offset + 3, 0);
        if (banner2Timer >= 7) {
            g.drawString("\u8bf7\u62a5\u544a\u8f70\u70b8\u76ee\u6807", 40, 180, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Moves the plane 15 px left per frame from x 176 and stops after x drops below -60, which
     * takes 16 frames (176 - 240 = -64).
     */
    private void drawPlaneFlight(Graphics g) {
        planeX -= 15;
        g.drawImage(planeImage, planeX, planeY, 0);
        if (planeX < -60) {
            planeFlying = false;
        }
    }

    /**
     * Shows the defeat or victory image for 39 frames over the last battle frame. Then a defeat
     * returns to the menu with new game selected and continue disabled, while a victory builds the
     * next level and starts its intro. animationTick is 0 on entry because the turn code resets it
     * after switchTurn.
     */
    private void drawResult(Graphics g) {
        if (++animationTick < 40) {
            if (playerFleetCount == 0) {
                if (gameFailedImage == null) {
                    gameFailedImage = loadImage("/gamefailed.png");
                }
                g.drawImage(gameFailedImage, 88, 104, Graphics.VCENTER | Graphics.HCENTER);
                return;
            }
            if (gameAccImage == null) {
                gameAccImage = loadImage("/gameacc.png");
            }
            g.drawImage(gameAccImage, 88, 104, Graphics.VCENTER | Graphics.HCENTER);
            return;
        }
        if (playerFleetCount == 0) {
            setScreen((byte) 3);
            menuCursor = 0;
            canContinue = false;
        } else {
            level++;
            startLevel();
            gameState = 0;
        }
    }

    /**
     * Prepares a new game: resets the score, frees the intro page and the manual placement images,
     * then builds the current level through startLevel.
     */
    private void clearResources() {
        GameUtil.score = 0;
        introImage = null;
        for (byte i = 0; i < 4; i++) {
            shipPreviews[i] = null;
            shipIcons[i] = null;
            panelImages[i] = null;
        }
        panelImages[4] = null;
        startLevel();
    }

    /**
     * Builds a level. It places the enemy fleet, empties the player board, refills the manual
     * counts, and resets geometry, cursors, timers and the computer search. It then loads the
     * intro map and markers if they are not held, loads the level's scenery and pre-renders it.
     */
    private void startLevel() {
        introStep = 0;
        resetEnemyFleet();
        placeEnemyFleet();
        resetPlayerBoard();
        resetShipCounts();
        playerBoardEndColumn = 24;
        cursorMaxRow = 10;
        gridColumns = 10;
        gridRows = 10;
        cursorX = 5;
        cursorY = 5;
        boardScrollX = 0;
        shakeOffsetY = 0;
        boardOriginX = 8;
        playerBoardOriginX = boardOriginX + ((playerBoardEndColumn - gridColumns) << 4);
        gridTopMargin = 24;
        boardOriginY = 24;
        animationTick = 0;
        bannerTimer = 0;
        banner2Timer = 0;
        gameTurns = 0;
        bomberCharges = 1;
        hitCount = 0;
        showHitCount = false;
        banner1Visible = false;
        banner2Visible = false;
        banner1Dropping = false;
        banner2Dropping = false;
        bombingCursorActive = false;
        placementActive = false;
        placementConfirmed = false;
        playerAttackMode = true;
        fireAnimating = false;
        shotPending = false;
        fireRequested = false;
        computerHasTarget = false;
        searchMode = 0;
        if (mapImage == null) {
            mapImage = loadImage("/map.png");
            pointMarker = loadImage("/point.png");
            pointMarker2 = loadImage("/point2.png");
            pointerConnector = loadImage("/pcon.png");
        }
        // Level 2 loads no ground tile; its background is a white fill. Levels outside 1-3 load no
        // scenery here.
        switch (level) {
            case 1:
                groundTile = loadImage("/ground.png");
                treeBackground = loadImage("/treebg.png");
                treeForeground = loadImage("/treefg.png");
                break;

            case 2:
                treeBackground = loadImage("/snowup.png");
                treeForeground = loadImage("/snowdn.png");
                break;

            case 3:
                groundTile = loadImage("/ground2.png");
                treeBackground = loadImage("/baseup.png");
                treeForeground = loadImage("/basedn.png");
                break;
        }
        // pre-render both boards and the level scenery into one wide image
        GameUtil.backgroundImage = Image.createImage(400, 208);
        GameUtil.graphics = GameUtil.backgroundImage.getGraphics();
        drawLevelBackground(GameUtil.graphics);

        // The ground tile and tree background now exist only in the pre-rendered image;
        // treeForeground is kept because level 1 draws it every frame.
        groundTile = null;
        treeBackground = null;
    }

    // Loads one group of images per frame while the loading bar is shown.
    private void loadStageImages() {
        // Every group is guarded by a null check, so a second new game skips the images already
        // held. Step 12 marks the game ready and sets the intro state.
        switch (loadStep) {
            case 0:
                if (matrixImage == null) {
                    matrixImage = loadImage("/matrix.png");
                    helpImage = loadImage("/help.png");
                }
                break;

            case 1:
                if (playerTankImage1 == null) {
                    playerTankImage1 = loadImage("/ptank41.png");
                    playerTankHorizontal2 = loadImage("/ptank42h.png");
                    playerTankVertical2 = loadImage("/ptank42v.png");
                    playerTankHorizontal3 = loadImage("/ptank43h.png");
                    playerTankVertical3 = loadImage("/ptank43v.png");
                    playerTankImage4 = loadImage("/ptank44.png");
                }
                break;

            case 2:
                if (enemyTankImage1 == null) {
                    enemyTankImage1 = loadImage("/tank51.png");
                    enemyTankHorizontal2 = loadImage("/tank52h.png");
                    enemyTankVertical2 = loadImage("/tank52v.png");
                    enemyTankHorizontal3 = loadImage("/tank53h.png");
                    enemyTankVertical3 = loadImage("/tank53v.png");
                    enemyTankImage4 = loadImage("/tank54.png");
                }
                break;

            case 3:
                if (playerTankBImage1 == null) {
                    playerTankBImage1 = loadImage("/ptank51.png");
                    playerTankBHorizontal2 = loadImage("/ptank52h.png");
                    playerTankBVertical2 = loadImage("/ptank52v.png");
                    playerTankBHorizontal3 = loadImage("/ptank53h.png");
                    playerTankBVertical3 = loadImage("/ptank53v.png");
                    playerTankBImage4 = loadImage("/ptank54.png");
                }
                break;

            case 4:
                if (hitGroundImage == null) {
                    hitGroundImage = loadImage("/hitground.png");
                }
                break;

            case 5:
                if (selectorImage == null) {
                    selectorImage = loadImage("/sel.png");
                    selectorNormal = loadImage("/seln.png");
                    selectorDown = loadImage("/sely.png");
                    selectorArrow = loadImage("/sela.png");
                    loadImage("/selx.png");
                    selectorBottom = loadImage("/selb.png");
                }
                break;

            case 6:
                if (playerFireFrames[0] == null) {
                    for (byte j = 0; j < playerFireFrames.length; j++) {
                        playerFireFrames[j] = loadImage("/ptankfire0" + (j + 1) + ".png");
                        enemyFireFrames[j] = loadImage("/etankfire0" + (j + 1) + ".png");
                    }
                }
                break;

            case 7:
                if (craterFrames[0] == null) {
                    for (byte k = 0; k < craterFrames.length; k++) {
                        craterFrames[k] = loadImage("/crater0" + (k + 1) + ".png");
                    }
                }
                break;

            case 8:
                if (fireBackground == null) {
                    fireBackground = loadImage("/fireback01.png");
                    fireImage = loadImage("/fire.png");
                    bombImage = loadImage("/bomb.png");
                    brushImage = loadImage("/brush.png");
                }
                break;

            case 9:
                if (talkImage == null) {
                    talkImage = loadImage("/talk.png");
                    speakerImage1 = loadImage("/ren01.png");
                    speakerImage2 = loadImage("/ren02.png");
                    planeImage = loadImage("/plane.png");
                }
                break;

            case 10:
                break;

            case 11:
                if (numberDigits == null) {
                    numberDigits = loadImage("/num.png");
                    batterImage = loadImage("/batter.png");
                }
                break;

            case 12:
                gameState = 0;
                pendingGameStart = true;
                break;
        }
    }

    /**
     * One 2x2, two three-cell, three two-cell and four single units: 10 in all, matching the
     * length of the fleet arrays.
     */
    private void resetShipCounts() {
        shipCounts[0] = 1;
        shipCounts[1] = 2;
        shipCounts[2] = 3;
        shipCounts[3] = 4;
    }

    /**
     * Replaces every player cell with a fresh Cell and empties the fleet, so placement starts
     * over.
     */
    private void resetPlayerBoard() {
        for (int i = 0; i < gridColumns; i++) {
            for (int j = 0; j < gridRows; j++) {
                playerGrid[i][j] = new Cell();
            }
        }
        for (int k = 0; k < playerFleet.length; k++) {
            playerFleet[k] = null;
        }
        playerFleetCount = 0;
    }

    /**
     * Clears the enemy units and their count ahead of placeEnemyFleet.
     */
    private void resetEnemyFleet() {
        for (int i = 0; i < playerFleet.length; i++) {
            enemyFleet[i] = null;
        }
        enemyFleetCount = 0;
    }

    // Random layout: one 2x2 unit, two 3-cell, three 2-cell and four single-cell units.
    private void placePlayerFleet() {
        int squareCount = 0;
        int threeCellCount = 0;
        int twoCellCount = 0;
        int singleCellCount = 0;
        while (squareCount < 1) {
            // The random ranges keep each shape on the board; the 2x2 takes x and y in 0-8 so that
            // the cell at +1 exists.
            int x = GameUtil.nextRandom() % (gridColumns - 1);
            int y = GameUtil.nextRandom() % (gridRows - 1);
            if (playerGrid[x][y].ready) {
                // The first unit goes to index playerFleetCount (0) and every later one to
                // ++playerFleetCount, so the last lands at index 9 and the final increment below
                // makes the count 10. The count is expected to be 0 on entry, as it is after
                // resetPlayerBoard or startLevel.
                playerFleet[playerFleetCount] = new Ship(GameUtil.TYPE_SUPER_HEAVY_TANK, x, y);
                squareCount++;
            }
        }
        while (threeCellCount < 2) {
            // A coin flip picks horizontal or vertical, and each attempt draws a new position
            // until every cell under the shape is ready.
            if (GameUtil.nextRandom() % 2 == 0) {
                int x = GameUtil.nextRandom() % (gridColumns - 2);
                int y = GameUtil.nextRandom() % gridRows;
                if (playerGrid[x][y].ready && playerGrid[x + 1][y].ready && playerGrid[x + 2][y].ready) {
                    playerFleet[++playerFleetCount] = new Ship(GameUtil.TYPE_BATTLESHIP_HORIZONTAL, x, y);
                    threeCellCount++;
                }
            } else {
                int x = GameUtil.nextRandom() % gridColumns;
                int y = GameUtil.nextRandom() % (gridRows - 2);
                if (playerGrid[x][y].ready && playerGrid[x][y + 1].ready && playerGrid[x][y + 2].ready) {
                    playerFleet[++playerFleetCount] = new Ship(GameUtil.TYPE_BATTLESHIP_VERTICAL, x, y);
                    threeCellCount++;
                }
            }
        }
        while (twoCellCount < 3) {
            if (GameUtil.nextRandom() % 2 == 0) {
                int x = GameUtil.nextRandom() % (gridColumns - 1);
                int y = GameUtil.nextRandom() % gridRows;
                if (playerGrid[x][y].ready && playerGrid[x + 1][y].ready) {
                    playerFleet[++playerFleetCount] = new Ship(GameUtil.TYPE_HEAVY_TANK_HORIZONTAL, x, y);
                    twoCellCount++;
                }
            } else {
                int x = GameUtil.nextRandom() % gridColumns;
                int y = GameUtil.nextRandom() % (gridRows - 1);
                if (playerGrid[x][y].ready && playerGrid[x][y + 1].ready) {
                    playerFleet[++playerFleetCount] = new Ship(GameUtil.TYPE_HEAVY_TANK_VERTICAL, x, y);
                    twoCellCount++;
                }
            }
        }
        while (singleCellCount < 4) {
            int x = GameUtil.nextRandom() % gridColumns;
            int y = GameUtil.nextRandom() % gridRows;
            if (playerGrid[x][y].ready) {
                playerFleet[++playerFleetCount] = new Ship(GameUtil.TYPE_MEDIUM_TANK, x, y);
                singleCellCount++;
            }
        }
        playerFleetCount++;
    }

    private void placeEnemyFleet() {
        int squareCount = 0;
        int threeCellCount = 0;
        int twoCellCount = 0;
        int singleCellCount = 0;
        // The enemy cells are rebuilt here, just before the units are placed on them.
        for (int i = 0; i < gridColumns; i++) {
            for (int j = 0; j < gridRows; j++) {
                enemyGrid[i][j] = new Cell();
            }
        }
        while (squareCount < 1) {
            int x = GameUtil.nextRandom() % (gridColumns - 1);
            int y = GameUtil.nextRandom() % (gridRows - 1);
            if (enemyGrid[x][y].ready) {
                enemyFleet[enemyFleetCount] = new SmallShip(GameUtil.TYPE_SUPER_HEAVY_TANK, x, y);
                squareCount++;
            }
        }
        while (threeCellCount < 2) {
            if (GameUtil.nextRandom() % 2 == 0) {
                int x = GameUtil.nextRandom() % (gridColumns - 2);
                int y = GameUtil.nextRandom() % gridRows;
                if (enemyGrid[x][y].ready && enemyGrid[x + 1][y].ready && enemyGrid[x + 2][y].ready) {
                    enemyFleet[++enemyFleetCount] = new SmallShip(GameUtil.TYPE_BATTLESHIP_HORIZONTAL, x, y);
                    threeCellCount++;
                }
            } else {
                int x = GameUtil.nextRandom() % gridColumns;
                int y = GameUtil.nextRandom() % (gridRows - 2);
                if (enemyGrid[x][y].ready && enemyGrid[x][y + 1].ready && enemyGrid[x][y + 2].ready) {
                    enemyFleet[++enemyFleetCount] = new SmallShip(GameUtil.TYPE_BATTLESHIP_VERTICAL, x, y);
                    threeCellCount++;
                }
            }
        }
        while (twoCellCount < 3) {
            if (GameUtil.nextRandom() % 2 == 0) {
                int x = GameUtil.nextRandom() % (gridColumns - 1);
                int y = GameUtil.nextRandom() % gridRows;
                if (enemyGrid[x][y].ready && enemyGrid[x + 1][y].ready) {
                    enemyFleet[++enemyFleetCount] = new SmallShip(GameUtil.TYPE_HEAVY_TANK_HORIZONTAL, x, y);
                    twoCellCount++;
                }
            } else {
                int x = GameUtil.nextRandom() % gridColumns;
                int y = GameUtil.nextRandom() % (gridRows - 1);
                if (enemyGrid[x][y].ready && enemyGrid[x][y + 1].ready) {
                    enemyFleet[++enemyFleetCount] = new SmallShip(GameUtil.TYPE_HEAVY_TANK_VERTICAL, x, y);
                    twoCellCount++;
                }
            }
        }
        while (singleCellCount < 4) {
            int x = GameUtil.nextRandom() % gridColumns;
            int y = GameUtil.nextRandom() % gridRows;
            if (enemyGrid[x][y].ready) {
                enemyFleet[++enemyFleetCount] = new SmallShip(GameUtil.TYPE_MEDIUM_TANK, x, y);
                singleCellCount++;
            }
        }
        enemyFleetCount++;
    }

    /**
     * Sound settings. Left selects on and right selects off, each taking effect at once; off also
     * stops the music. Key 17 or Fire keeps the choice, and key 18 restores the setting saved in
     * soundOn. menuCursorY holds the choice: 119 for on, 133 for off.
     */
    private void drawSoundScreen(Graphics g) {
        if (pollKey((byte) 17) || pollKey((byte) 14)) {
            soundPanelImage = null;
            setScreen((byte) 3);
            clearKeys();
            return;
        }
        if (pollKey((byte) 18)) {
            soundPanelImage = null;
            GameUtil.soundEnabled = soundOn;
            setScreen((byte) 3);
            clearKeys();
            return;
        }
        if (pollKey((byte) 10)) {
            if (menuCursorY == 133) {
                GameUtil.soundEnabled = true;
                menuCursorY = 119;
                clearKeys();
            }
        }
        if (pollKey((byte) 12)) {
            if (menuCursorY == 119) {
                GameUtil.soundEnabled = false;
                if (musicPlayer != null) {
                    try {
                        musicPlayer.stop();
                    } catch (MediaException e) {
                    }
                }
                menuCursorY = 133;
                clearKeys();
            }
        }
        g.drawImage(menuBackground, 88, 104, Graphics.VCENTER | Graphics.HCENTER);
        g.setColor(0x15341C);
        g.fillRect(0, 74, 176, 60);
        g.setColor(0x56665E);
        // The marker square sits at x menuCursorY - 31, which is 88 for on and 102 for off.
        g.fillRect(menuCursorY - 31, 97, 15, 14);
        g.setColor(0xFFFFFF);
        g.drawRect(menuCursorY - 31, 97, 15, 14);
        if (soundPanelImage == null) {
            soundPanelImage = loadImage("/panel010.png");
        }
        g.drawImage(soundPanelImage, 85, 79, Graphics.TOP | Graphics.HCENTER);
        g.setColor(0);
        g.fillRect(0, 192, 176, 16);
        g.setColor(0xFFFFFF);
        g.drawString("\u786e\u5b9a", 0, 208, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString("\u53d6\u6d88", 176, 208, Graphics.BOTTOM | Graphics.RIGHT);
    }

    // Quicksort of the high score table, highest score first.
    private void sortRanks(int leftIndex, int rightIndex) {
        // Partitions around the first entry's score: higher scores gather on the left, lower on
        // the right, and equal scores are swapped, with each name moving along with its score.
        // Then each side with more than one entry is sorted the same way.
        int scanLeft = leftIndex;
        int scanRight = rightIndex;
        int pivotScore = rankScores[leftIndex];
        while (scanLeft < scanRight) {
            while (rankScores[scanLeft] > pivotScore) {
                scanLeft++;
            }
            while (rankScores[scanRight] < pivotScore) {
                scanRight--;
            }
            if (scanLeft <= scanRight) {
                int tempScore = rankScores[scanLeft];
                rankScores[scanLeft] = rankScores[scanRight];
                rankScores[scanRight] = tempScore;
                String tempName = rankNames[scanLeft];
                rankNames[scanLeft] = rankNames[scanRight];
                rankNames[scanRight] = tempName;
                scanLeft++;
                scanRight--;
            }
        }
        if (scanRight > leftIndex) {
            sortRanks(leftIndex, scanRight);
        }
        if (scanLeft < rightIndex) {
            sortRanks(scanLeft, rightIndex);
        }
    }

    /**
     * Reads the saved table from the "rank" record as five name and score pairs in DataOutput
     * format. With no record the defaults stay; if a read fails, the pairs read before the failure
     * are kept.
     */
    private void loadRanks() {
        byte[] raw;
        if ((raw = GameUtil.accessRecord(true, null, "rank")) != null) {
            try {
                ByteArrayInputStream bis = new ByteArrayInputStream(raw);
                DataInputStream dis = new DataInputStream(bis);
                for (int i = 0; i < 5; i++) {
                    rankNames[i] = dis.readUTF();
                    rankScores[i] = dis.readInt();
                }
                bis.close();
                dis.close();
            } catch (Exception exception) {
            }
        }
    }

    /**
     * Sorts all six entries and saves the top five, so the lowest drops out. For example, with
     * scores 1000, 800, 600, 400, 200 and a new 500 in the last slot, the sort gives 1000, 800,
     * 600, 500, 400, 200, and 200 is not saved.
     */
    private void saveRanks() {
        sortRanks(0, rankNames.length - 1);
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            for (int i = 0; i < 5; i++) {
                dos.writeUTF(rankNames[i]);
                dos.writeInt(rankScores[i]);
            }
            GameUtil.accessRecord(false, baos.toByteArray(), "rank");
            dos.close();
            baos.close();
        } catch (Exception exception) {
        }
    }

    // Letter grid of 28 entries, 7 per row: A-Z, blank (26) and delete (27).
    private void handleNameInput() {
        // Keys 17, 19 and 5 select the highlighted entry. A letter stores 'A' + letterIndex (65 +
        // index) and advances; the blank stores '_' and advances; delete moves back one place
        // without erasing. nameIndex stops at 2, so later letters overwrite the third character.
        if (pollKey((byte) 17) || pollKey((byte) 19) || pollKey((byte) 5)) {
            switch (letterIndex) {
                case 26:
                    nameBuffer[nameIndex] = '_';
                    if (nameIndex < 2) {
                        nameIndex++;
                    }
                    break;

                case 27:
                    if (nameIndex > 0) {
                        nameIndex--;
                    }
                    break;

                default:
                    nameBuffer[nameIndex] = (char) (letterIndex + 65);
                    if (nameIndex < 2) {
                        nameIndex++;
                    }
                    break;
            }
        } else if (pollKey((byte) 18)) {
            // Key 18 finishes: the name and GameUtil.score take the last table slot, the table is
            // sorted and saved, and the buffer is dropped.
            setScreen((byte) 9);
            rankNames[rankNames.length - 1] = String.valueOf(nameBuffer);
            rankScores[rankScores.length - 1] = GameUtil.score;
            saveRanks();
            nameBuffer = null;
        } else if (pollKey((byte) 10)) {
            letterIndex--;
            if (letterIndex < 0) {
                letterIndex = 27;
            }
        } else if (pollKey((byte) 12)) {
            letterIndex++;
            if (letterIndex >= 28) {
                letterIndex = 0;
            }
        } else if (pollKey((byte) 11)) {
            // Up and down move one row of 7 entries, with wrap: from 3, up gives -4 + 28 = 24, and
            // from 24, down gives 31 - 28 = 3.
            letterIndex -= 7;
            if (letterIndex < 0) {
                letterIndex += 28;
            }
        } else if (pollKey((byte) 13)) {
            letterIndex += 7;
            if (letterIndex >= 28) {
                letterIndex -= 28;
            }
        }
        clearKeys();
    }

    /**
     * Creates, realizes and prefetches the MIDI player at construction so that starting it later
     * is quick. Any failure is printed, and the stream is closed in every case.
     */
    private void initSound() {
        InputStream is = getClass().getResourceAsStream("/fight.mid");
        try {
            musicPlayer = Manager.createPlayer(is, "audio/midi");
            musicPlayer.realize();
            musicPlayer.prefetch();
        } catch (Exception e) {
            System.out.println("sound create fail");
        } finally {
            try {
                is.close();
            } catch (Exception closeFailure) {
            }
        }
    }

    /**
     * Called every game frame while sound is on. A player that has finished its song is no longer
     * STARTED, so it is started again and the music loops.
     */
    private void playMusic() {
        if (musicPlayer != null && musicPlayer.getState() != Player.STARTED) {
            try {
                musicPlayer.start();
            } catch (MediaException e) {
            }
        }
    }

    // True only if the key was just pressed; clears both its pressed and held state.
    private boolean consumeKey(byte bit) {
        // The menu uses this for Fire and key 17, so a key held down does not activate entries
        // over and over.
        if (((keyPressed >>> bit) & 1) == 1) {
            keyPressed &= ~(1 << bit);
            keyHeld &= ~(1 << bit);
            return true;
        }
        return false;
    }
}
