/*
 * Runs an invader shooter and its title, menu, options, yes/no, help and pause screens through
 * static state shared across methods. initialize lays everything out from the screen size, loads
 * images and the saved high score, and sets up a demo wave; resetGame starts real play at wave 0.
 * Each paintFrameTwice call runs paintGameFrame twice. Each pass moves the cannon and may launch
 * the UFO, then runs one of: the death sequence, the game-over text, the next wave, or the normal
 * update of bombs, cannon shot, one invader step and cannon. Moving objects erase their own old
 * spot, and shields and the ground line are bit arrays that blasts carve.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All game state is static and shared. initialize() reads MainCanvas's helpers, so MainCanvas must
 * set them first.
 */
public final class InvaderGame {
    /**
     * Set by the constructor; initialize reports load progress through it and onHelpKey calls its
     * showMenu.
     */
    private static MainCanvas canvas;
    private static KeyInput keyState;
    private static Vibrator vibrator;
    private static Strings strings;
    /**
     * Time the current popup banner started; drawPopup keeps the banner still for 2500 ms after
     * it, then moves it down one pixel every 125 ms.
     */
    private static long popupShownAt;
    /**
     * 1 once drawBanner has drawn the banner, which makes later drawBanner calls return at once;
     * drawPopup and resetPopupTimer clear it to allow another draw.
     */
    public static byte popupDrawn;
    /**
     * 1 once drawBanner has measured titleWidth, subtitleWidth and boxWidth, so the widths are
     * computed once per banner.
     */
    public static byte popupSized;
    private static int subtitleWidth;
    private static int titleWidth;
    private static int boxWidth;
    private static MusicPlayer soundPlayer;
    public static int musicId;
    private static ResourceUtil resources;
    private static Random random = new Random();
    private static int screenWidth;
    private static int screenHeight;
    public static int frameDelay = 40;
    /**
     * -1 for the demo wave that startWave(-1) sets up; otherwise the wave number, which decides
     * how low the formation starts.
     */
    private static int waveIndex;
    /**
     * marginX, marginY, columnWidth and rowHeight define a 20 column by 40 row text grid that
     * drawText uses when centered is true, and that rowY and columnX convert to pixels.
     */
    private static int marginX;
    private static int marginY;
    private static int columnWidth;
    private static int rowHeight;
    private static int formationOffset;
    /**
     * Colour per band of invader height; rowColor reads it from the last entry backwards, one
     * entry per 16 + rowGap pixels.
     */
    private static final int[] rowColors = new int[] {16776960, 16776960, 16711935, 16711935, 65535, 65535, 65280, 65280, 16711935};
    /**
     * Starting value only; initialize lowers it until the formation fits the screen width.
     */
    private static int columns = 11;
    /**
     * Number of descent steps of room initialize keeps between the formation and the bottom; its
     * layout loop may lower it.
     */
    private static int rowCount = 7;
    /**
     * Vertical gap in pixels between invader rows, lowered by initialize on short screens.
     */
    private static int rowGap = 16;
    private static int columnGap = 2;
    /**
     * Extra pixels after each 10 px glyph, so a character advances 10 + fontScale; initialize sets
     * 1, 2 or 3 by screen width.
     */
    public static int fontScale = 3;
    /**
     * Calls of paintGameFrame since the formation last finished a sweep. moveFormation reads 1 as
     * a sweep of a single step, the case with one invader left. stepFormation sets fastDrop when a
     * sweep took fewer than 10.
     */
    private static int frameCounter;
    private static Sprite fontSprite;
    private static Image fontImage;
    private static Image fontWhiteImage;
    /**
     * 1 makes drawText fill each glyph cell in the text colour before drawing it; 0 skips the fill
     * and draws each glyph twice, one pixel apart, over what is already there.
     */
    private static byte eraseBackground = 1;
    /**
     * Mode 1 state in drawText: blinkTime is the next toggle time, blinkPhase whether the text is
     * showing, and blinkCount the toggles so far, 30 of which end the blink.
     */
    private static long blinkTime;
    private static int blinkPhase = 1;
    private static int blinkCount = 0;
    /**
     * Pixel position of the text being drawn. It is computed only when textPending is 1, so
     * blinking and typed text keep their place across calls.
     */
    private static int textX;
    private static int textY;
    /**
     * 1 tells drawText to recompute textX, textY and typeIndex. Mode 0 sets it back to 1 after
     * drawing; modes 1 and 2 leave it 0 until they finish. Callers starting unrelated text
     * therefore set it to 1 first.
     */
    public static byte textPending = 1;
    /**
     * Mode 2 state: typeIndex is the next character to type and typeTime the moment the last one
     * was typed.
     */
    private static long typeTime;
    private static int typeIndex;
    private static Image titleImage;
    private static Image taitoImage;
    private static Image backgroundImage;
    /**
     * Screen painted by paint; only screen 1, the title, is handled there.
     */
    public static int screenId = 1;
    /**
     * Requests a full repaint from whichever of the title, menu, yes/no and help paint methods
     * runs next.
     */
    private static byte redrawFlag;
    public static byte needsInit = 1;
    /**
     * Texts shown elsewhere: index 1 holds the high score, index 3 the last game's score and index
     * 4 the start prompt chosen by paintTitle.
     */
    public static final String[] labels = new String[] {"HI-SCORE", "00000", "SCORE", "00000", ""};
    /**
     * Only indices 8 and 9 are read here, as the x and y of the start prompt; paintTitle
     * overwrites index 9.
     */
    private static final int[] startTextPos = new int[] {3, 19, 13, 19, 6, 22, 13, 22, -1, 26};
    private static final int[] textColors = new int[] {255, 16777215, 65535, 16777215, 65280};
    private static final int[] textModes = new int[] {0, 0, 0, 0, 1};
    /**
     * 1 while a popup banner is due; paintTitle and paintMainMenu hand their frames to drawPopup
     * until it reports the banner gone.
     */
    private static byte popupPending;
    private static byte livesLeft;
    public static byte initialLives = 3;
    /**
     * Score of the first bonus life and the step between bonuses; addScore stops giving them at 4
     * times this value.
     */
    public static int extraLifeScore = 1500;
    /**
     * Index into soundNames: 0 plays music, 1 is off. The sound checks throughout also treat -1 as
     * off.
     */
    public static byte soundSetting;
    /**
     * 0 means vibration on; onOptionKey toggles it with XOR.
     */
    public static byte vibrationSetting;
    /**
     * 1 erases moving objects with black; 0 restores their background from a clipped copy of
     * groundImage drawn at backgroundY.
     */
    public static byte plainDraw = 1;
    /**
     * 1 switches colour choices to white and, in loadTitleImages and the help pages, skips loading
     * the colour images.
     */
    public static byte monochrome = 0;
    /**
     * Overrides copied in by initialize; a zero lives or extra-life value keeps the built-in
     * default.
     */
    public static int extraLifeInit;
    public static byte livesInit;
    public static byte vibrationInit;
    public static byte monoInit;
    /**
     * Label colours for the options rows; paintOptions paints the selected row red and restores
     * the previously selected one to white.
     */
    private static final int[] menuColors = new int[] {16777215, 16777215, 16777215, 16777215, 16777215};
    /**
     * Selected options row (0 sound, 1 vibration) and the one selected before it, whose highlight
     * and cursor paintOptions clears.
     */
    private static byte menuIndex = 0;
    private static byte prevMenuIndex = 1;
    /**
     * 1 when the options rows need repainting; onOptionKey sets it on every key.
     */
    private static byte optionsDirty;
    private static long cursorBlinkTime;
    public static String[] soundNames = new String[] {"INVADERS", "OFF"};
    public static byte soundInit;
    public static byte helpRedraw = 1;
    /**
     * Help page images, loaded per page and released by onHelpKey before each page change.
     */
    private static final Image[] helpImages = new Image[11];
    public static int mainMenuIndex = 0;
    private static int cursorX;
    public static int helpScreen = 0;
    /**
     * pageCount is set by paintHelp per help screen; currentPage runs from 1 to pageCount and
     * wraps both ways in onHelpKey.
     */
    private static int pageCount;
    private static int currentPage = 1;
    private static Image invaderImage;
    private static Sprite invaderSprite;
    /**
     * Frame sequence for the menu cursor sprite; drawMenuCursor steps through it to animate the
     * cursor.
     */
    private static final short[] cursorFrames = new short[] {2, 3};
    /**
     * Invaders in row-major order, five rows of columns each, row 0 at the top. A shot invader
     * becomes null and stays null until startWave, which reuses the existing sprites.
     */
    private static Sprite[] invaders;
    /**
     * Per-invader sprite kind and a 0/1 animation flag that flips each time the invader moves;
     * spriteFrame combines both with the colour band.
     */
    private static byte[] invaderKind;
    private static byte[] invaderFlip;
    /**
     * Pixels the formation drops at each edge. initialize may shrink it for short screens, and
     * moveFormation raises it back to 16 once maxDescentRows small drops have been used.
     */
    private static int descentStep;
    private static int defaultDescent;
    /**
     * Zero unless initialize took the short-screen fallback, where it becomes 5.
     */
    private static int maxDescentRows = 0;
    /**
     * Offsets of the whole formation from gridLeft and formationTop; formationY also grows by
     * descentOffset when bottom rows empty.
     */
    public static int formationX;
    public static int formationY;
    /**
     * Grid cell of the next invader to move. Steps run left to right along a row, then up a row,
     * and wrap from the top living row back to the lowest.
     */
    private static int cursorCol;
    private static int cursorRow;
    /**
     * Signed horizontal step applied once per sweep: normally +3 or -3, and +4 rightwards once a
     * sweep takes a single step.
     */
    private static int formationSpeed;
    private static int gridLeft;
    private static int formationTop;
    /**
     * 1 for the sweep after a drop, during which stepFormation also erases the strip each invader
     * left above it and dropBomb starts no bombs.
     */
    private static byte bounceFlag = 0;
    /**
     * Set by paintGameFrame once the start-of-wave score blink ends; stepFormation does nothing
     * until then.
     */
    private static byte playing = 0;
    private static int speedUnit = 3;
    /**
     * Sweep room in units of speedUnit; with speedUnit 3 the grid gets gridPadding * 3 pixels of
     * sideways travel.
     */
    private static int gridPadding;
    private static int cellX;
    private static int cellY;
    /**
     * Horizontal moves since startWave; the second one sets formationActive, which starts bombs,
     * cannon movement and firing.
     */
    private static int bounceCount;
    /**
     * Column bounds of the living invaders, recomputed at the start of each stepFormation call.
     */
    private static int maxCol;
    private static int minCol;
    /**
     * 1 once stepFormation finds no invader left; updateCannonShot turns it into waveEnding after
     * the last explosion finishes.
     */
    private static byte allGone;
    /**
     * Set by moveFormation when a one-step sweep sees an invader in row 3 or 4; it changes the
     * clip stepFormation uses when erasing.
     */
    private static byte lowRowAlive;
    private static Image groundImage;
    private static int backgroundY;
    private static Image shotImage;
    private static Sprite shotSprite;
    /**
     * Three bomb slots of six ints: kind (-1 free, else 0 to 2), x, y, target y (-1 for none),
     * pixels fallen, and animation index into the kind's frame table.
     */
    private static int[] shots = new int[18];
    /**
     * Per-kind frame offsets that updateShots cycles through, one entry per call, added to kind *
     * 9 plus a colour band times 27.
     */
    public static byte[] shotFramesA = new byte[] {3, 1, 2, 3, 4, 2, 8, 6, 7, 8, 2, 6, 7, 8, 2, 6, 7, 8, 2, 6, 7, 8, 2};
    public static byte[] shotFramesB = new byte[] {6, 7, 3, 1, 4, 7, 3, 1, 4, 2, 3, 1, 4, 2, 3, 1, 4, 2, 3, 1};
    public static byte[] shotFramesC = new byte[] {1, 3, 2, 1, 3, 2, 4, 3, 2, 4, 5, 3, 2, 4, 5, 3, 2};
    /**
     * Set by updateShots when a bomb meets the cannon shot; updateCannonShot then plays the clash
     * effect.
     */
    private static byte cannonShotHit;
    /**
     * Point where a bomb last hit a shield; drawExplosion is given it as the blast position and
     * redrawInvadersNearHit repaints invaders around it.
     */
    private static int hitX;
    private static int hitY;
    private static Image invaderExplodeImage;
    private static Image blastImage;
    private static Image blastImageRed;
    private static Image hitShotImage;
    /**
     * Toggles for the two-call effects: each call flips its toggle, 0 draws the effect and 1
     * erases and ends it.
     */
    private static byte explodeToggle = 1;
    private static byte hitActive;
    /**
     * Countdown before the shield blast at blastX, blastY is erased; paintGameFrame decrements it.
     */
    private static byte hitTimer;
    private static Image invaderSheetImage;
    private static Sprite invaderSheet;
    private static int invaderSheetPhase = 1;
    private static Image cannonImage;
    private static Sprite cannonSprite;
    private static int cannonX;
    private static int cannonY;
    private static int cannonMinX;
    private static int cannonMaxX;
    /**
     * 0 until the formation has moved sideways twice after startWave; until then the cannon cannot
     * move or fire and no bombs fall or move.
     */
    private static byte formationActive = 0;
    private static Image cannonShotImage;
    private static Sprite cannonShotSprite;
    /**
     * Cannon shot position while it flies; after a hit the explosion code reuses it as the place
     * the effect is drawn.
     */
    private static int shotX;
    private static int shotY;
    /**
     * Index into ufoScores. fireCannon advances and wraps it and a UFO launch resets it to 0, so
     * the UFO bonus depends on shots fired since it appeared.
     */
    private static int scoreIndex;
    /**
     * 1 from fireCannon until the shot's closing effect finishes; the hit flags below pick which
     * effect updateCannonShot runs.
     */
    private static byte cannonFiring = 0;
    private static byte invaderHit = 0;
    private static byte ceilingHit = 0;
    private static byte ufoHit = 0;
    private static byte shieldHit = 0;
    /**
     * Pixels above the current shot position where the shot met a shield, used to place the shield
     * blast.
     */
    private static int hitDepth;
    private static Image cannonHitImage;
    private static Image cannonBlastImage;
    private static Image cannonBlastImageRed;
    private static byte cannonBlastToggle = 1;
    private static byte hitShotToggle = 1;
    private static byte cannonHitToggle = 1;
    /**
     * Shield geometry: each shield is 44 px wide and bunkerHeight rows tall, stored as
     * bunkerColumns bytes per row, which leaves 4 unused bits per row.
     */
    private static int bunkerHeight;
    private static int bunkerTop;
    private static int bunkerStartX;
    private static int bunkerSpacing;
    private static int bunkerColumns;
    private static int bunkerCount;
    /**
     * One bit per shield pixel, shields one after another, rows top to bottom, most significant
     * bit leftmost; 1 means intact.
     */
    private static byte[] bunkerBits;
    /**
     * Per-row bit patterns, most significant bit leftmost, for the bomb blast and the shot blast;
     * the carve methods clear those pixels from shields and the erase methods repaint them.
     */
    private static byte[] blastMask;
    private static byte[] cannonBlastMask;
    private static Image ufoImage;
    private static Sprite ufoSprite;
    /**
     * UFO bonus, picked by scoreIndex when the UFO is hit.
     */
    private static final int[] ufoScores = new int[] {50, 50, 100, 150, 100, 100, 50, 300, 100, 100, 100, 50, 150, 100, 100};
    /**
     * The UFO becomes due after ufoInterval * columns * 5 calls of paintGameFrame.
     */
    private static int ufoInterval = 15;
    private static int ufoX;
    private static int ufoY;
    /**
     * ufoActive is 1 while the UFO flies; ufoState counts animateUfoScore calls after a hit;
     * ufoTimer counts frames towards the next launch.
     */
    private static byte ufoActive;
    private static int ufoState;
    private static int ufoTimer;
    /**
     * Y of the ground line, one pixel above the 16 px bottom text row.
     */
    private static int baselineY;
    /**
     * One bit per pixel of the ground line, most significant bit leftmost; a bomb that reaches the
     * ground clears its pixel.
     */
    private static byte[] groundBits;
    /**
     * 1 once drawGroundRow has drawn the line; cleared wherever the line must be drawn again.
     */
    private static byte groundDrawn;
    /**
     * Score as two spaces plus five characters, high score as five characters; both buffers are
     * rebuilt in place.
     */
    private static StringBuffer scoreText;
    private static StringBuffer hiScoreText;
    private static int score = 0;
    public static int hiScore = 0;
    public static int bestHiScore = 0;
    /**
     * Score last drawn by updateStatus; -1 forces a redraw.
     */
    private static int lastScore = -1;
    /**
     * 1 while the score blinks at the start of a wave; the play label shows and the formation
     * waits.
     */
    private static byte playLabel;
    /**
     * 1 once this game has beaten the stored high score; saveHighScore writes only when it is set.
     */
    private static byte hiScoreChanged;
    /**
     * cannonDead runs the death sequence; gameOverPending means lives are gone or the invaders
     * landed.
     */
    public static byte cannonDead;
    public static byte gameOverPending;
    /**
     * paused stops movement and firing; resumePending asks the next forced paintGameFrame to
     * redraw the field through drawResumeScreen.
     */
    private static byte paused;
    private static byte resumePending;
    /**
     * 1 after the last invader's explosion; paintGameFrame starts the next wave on its next odd
     * pass.
     */
    private static byte waveEnding;
    private static int nextExtraLife;
    /**
     * 1 in the demo wave, where no score counts, no bombs drop, the cannon stays put and the UFO
     * does not move.
     */
    private static byte demoMode;
    /**
     * Requests the full repaint in updateDeath.
     */
    private static byte frameDirty;
    /**
     * Calls of updateDeath since the cannon was hit; 80 ends the sequence.
     */
    private static int deathTimer;
    private static byte gameOverShown = 0;
    private static byte redrawNext;
    /**
     * 1 while an invader overlaps the cannon's centre at cannon height; bombs then do not kill the
     * cannon.
     */
    private static byte touchedCannon;
    /**
     * musicPlaying is 1 between starting and stopping the tune; musicLoaded latches after the
     * first loadMusic that finds sound on.
     */
    public static byte musicPlaying = 0;
    public static long musicStartTime;
    public static byte musicLoaded = 0;
    /**
     * Title screen layout, computed in paintTitle and reused by drawText and drawPopup to repaint
     * the background.
     */
    private static int titleY;
    private static int taitoY;
    private static int backgroundTextY;
    /**
     * Pairs of character code and font frame for codes 128 and above; drawText scans it for each
     * such character.
     */
    private static final int[] glyphMap = new int[] {192, 65, 193, 66, 194, 67, 196, 62, 199, 69, 200, 70, 201, 71, 202, 72, 203, 73, 204, 74, 205, 75, 206, 76, 207, 77, 209, 78, 210, 79, 211, 80, 212, 81, 213, 82, 214, 63, 217, 83, 218, 84, 219, 85, 220, 64};
    private static byte cheatActivated;
    private static final byte[][] cheatCodes = new byte[0][];
    /**
     * Last 11 key codes, oldest first, kept by recordKey.
     */
    private static byte[] keyHistory = new byte[11];
    /**
     * dropBomb waits until shotTicks, counted per pass, exceeds nextShotDelay, then picks a new
     * delay.
     */
    private static int nextShotDelay;
    private static int shotTicks;
    /**
     * Set once a sweep takes fewer than 10 steps; bombs then repaint invaders they overlap. Only
     * startWave clears it.
     */
    private static byte fastDrop;
    public static int blastX;
    public static int blastY;
    /**
     * 0 when no direction key is held, 1 otherwise.
     */
    private static int cannonSpeed = 1;
    /**
     * Topmost and lowest rows with a living invader, and the lowest row at the last drop;
     * moveFormation compares maxRow with lastRow.
     */
    private static int minRow;
    private static int maxRow;
    private static int lastRow;
    /**
     * Extra pixels added to formationY at the last drop because bottom rows emptied; stepFormation
     * erases that much more above each invader.
     */
    private static int descentOffset;
    /**
     * 1 when the current step reaches the sweep's last cell, which triggers moveFormation.
     */
    private static byte sweepDone;
    private static Sprite selectedInvader;
    private static int selectedIndex;
    /**
     * Time of the last invader kill; fireCannon waits 100 ms after it.
     */
    private static long shotCooldownTime;
    /**
     * 0 means the UFO enters at the right edge and flies left, 1 that it enters at the left and
     * flies right.
     */
    private static byte ufoDirection = 0;
    /**
     * Flips between 0 and 1 on each paintGameFrame. Bombs start on 0; explosions, the wave change
     * and the death animation advance on one parity only, which halves their speed.
     */
    private static byte frameParity = 0;
    /**
     * Cycles 1, 2, 3; the UFO moves only on 3.
     */
    private static int frameStep = 1;
    /**
     * Set by drawPopup once the banner starts leaving; stops the play banner (kind 5) from being
     * drawn again.
     */
    private static byte popupEnd;
    /**
     * Y just below the last drawn help image.
     */
    private static int helpY;

    /**
     * Stores the owner and size in static fields, so each new instance replaces them for every
     * static method.
     */
    public InvaderGame(MainCanvas owner, int width, int height) {
        canvas = owner;
        screenWidth = width;
        screenHeight = height;
    }

    /**
     * Requests a collection and then pauses 100 ms; called around loading, wave starts and help
     * page changes.
     */
    private static void collectGarbage() {
        System.gc();
        try {
            Thread.sleep(100L);
        } catch (Exception e) {
            // Ignore interruption
        }
    }

    /**
     * Changes only the stored size; the layout initialize derived from it is not recomputed.
     */
    public static void setScreenSize(int width, int height) {
        screenWidth = width;
        screenHeight = height;
    }

    /**
     * Builds every layout value, sprite, shield array and score text the other methods read, in
     * dependency order, and ends by setting up the demo wave.
     */
    public static void initialize() {
        vibrator = MainCanvas.vibrator;
        soundPlayer = MainCanvas.musicPlayer;
        strings = MainCanvas.textTable;
        keyState = MainCanvas.keyInput;
        resources = MainCanvas.resourceUtil;
        // Load progress goes 70, 80, then 100 as the steps finish.
        canvas.setLoadProgress(70);
        // Zero in the Init fields means no override.
        if (livesInit != 0) {
            initialLives = livesInit;
        }
        if (extraLifeInit != 0) {
            extraLifeScore = extraLifeInit;
        }
        monochrome = monoInit;
        soundSetting = soundInit;
        vibrationSetting = vibrationInit;
        // Loaded first because the cannon and UFO sizes feed the cannon limits, shields and ufoY
        // below.
        loadTitleImages();
        // Glyph spacing by width: up to 132 px gives 1, up to 176 gives 2, wider gives 3.
        if (screenWidth <= 132) {
            fontScale = 1;
        } else if (screenWidth <= 176) {
            fontScale = 2;
        } else {
            fontScale = 3;
        }
        // Text grid of 20 columns by 40 rows, centred. Example: 320 x 320 gives fontScale 3,
        // columnWidth 13, marginX (320 - 260) / 2 = 30, rowHeight 8 and marginY 0. On narrower
        // screens marginX can be negative.
        columnWidth = 10 + fontScale;
        // Under 128 px tall, rows are fixed at 3 px.
        if (screenHeight < 128) {
            rowHeight = 3;
        } else {
            rowHeight = screenHeight / 40;
        }
        marginX = (screenWidth - 20 * columnWidth) / 2;
        marginY = (screenHeight - 40 * rowHeight) / 2;
        // Leaves the bottom 16 px for the lives and credit row, plus one pixel.
        baselineY = screenHeight - 16 - 1;
        groundBits = new byte[screenWidth / 8];
        fontImage = ResourceUtil.loadImage("/font.png");
        if (fontImage != null) {
            fontSprite = new Sprite(fontImage, 10, 16);
        }
        fontWhiteImage = ResourceUtil.loadImage("/font_white.png");
        // Sweep room per unit of speedUnit: 8, 14 or 16 by width.
        if (screenWidth <= 120) {
            gridPadding = 8;
        } else if (screenWidth <= 132) {
            gridPadding = 14;
        } else {
            gridPadding = 16;
        }
        invaderImage = ResourceUtil.loadImage("/inv.png");
        if (invaderImage != null) {
            invaderSprite = new Sprite(invaderImage, 28, 16);
        }
        // Drops columns until 28 px invaders with 3 px gaps plus the sweep room fit. Example:
        // width 240 with gridPadding 16 and speedUnit 3 leaves 192 px, so 6 columns of 31 px (186)
        // fit and 7 do not.
        columnGap = 3;
        while (screenWidth - columns * (28 + columnGap) - gridPadding * speedUnit < 0) {
            columns--;
        }
        // Five rows per wave; the arrays are sized once here, for the final column count.
        invaders = new Sprite[columns * 5];
        invaderKind = new byte[columns * 5];
        invaderFlip = new byte[columns * 5];
        // Centres the grid, then shifts it left by half the sweep room so formationX can start
        // mid-way. Example: width 240 gives (240 - 186) / 2 - 24 = 3.
        gridLeft = (screenWidth - columns * (28 + columnGap)) / 2 - gridPadding * speedUnit / 2;
        cannonHitImage = ResourceUtil.loadImage("/canhit.png");
        descentStep = 16;
        // Shrinks the gaps until the formation top, formationTop, is at least 34. The formation is
        // 80 + 4 * rowGap tall: five 16 px rows and four gaps. The first branch reduces to
        // rowCount - 1 >= 6 + 40 / descentStep, which needs rowCount of at least 10 when
        // descentStep is 16, so starting from 7 only rowGap shrinks. Example: height 320
        // (baselineY 303) settles at rowGap 1, giving formationTop = 303 - 112 - 72 - 84 = 35.
        while (baselineY - rowCount * descentStep - (40 + 2 * descentStep) - (80 + 4 * rowGap) < 34) {
            if (baselineY - (rowCount - 1) * descentStep - (80 + 4 * rowGap) + (80 + 4 * rowGap) + 4 * descentStep <= baselineY - 8 - 32 - 2 * descentStep) {
                rowCount--;
            } else if (rowGap - 1 <= 0) {
                break;
            } else {
                rowGap--;
            }
        }
        formationTop = baselineY - rowCount * descentStep - (40 + 2 * descentStep) - (80 + 4 * rowGap);
        // Screens that are still too short fall back to small drops, which moveFormation widens
        // later. Example: height 208 (baselineY 191) gives descentStep 4 and formationTop = 191 -
        // 28 - 72 - 84 = 7.
        if (baselineY - rowCount * descentStep - (40 + 2 * descentStep) - (80 + 4 * rowGap) < 34) {
            rowGap = 1;
            if (screenHeight >= 128) {
                descentStep = 4;
            } else {
                descentStep = 1;
            }
            // moveFormation switches descentStep to 16 once the next drop would pass this many
            // small steps.
            maxDescentRows = 5;
            formationTop = baselineY - rowCount * descentStep - 72 - (80 + 4 * rowGap);
        }
        // Kept so startWave can restore the step that moveFormation may have raised.
        defaultDescent = descentStep;
        invaderSheetImage = ResourceUtil.loadImage("/inve.png");
        // Explosion sheet: one frame per sixth of the image height, chosen by colour band in
        // drawInvaderExplosion.
        invaderSheet = new Sprite(invaderSheetImage, invaderSheetImage.getWidth(), invaderSheetImage.getHeight() / 6);
        shotImage = ResourceUtil.loadImage("/shot.png");
        if (shotImage != null) {
            // Bomb frames are 3 x 7 px.
            shotSprite = new Sprite(shotImage, 3, 7);
        }
        invaderExplodeImage = ResourceUtil.loadImage("/invse.png");
        hitShotImage = ResourceUtil.loadImage("/hitshote.png");
        // One mask byte per blast row; resetShields fills them.
        blastMask = new byte[blastImage != null ? blastImage.getHeight() : 8];
        // Needs gridLeft, so it follows the column fit. At the left limit the cannon's centre sits
        // at gridLeft + 28, and cannonMaxX leaves the same gap on the right.
        if (cannonSprite != null) {
            cannonMinX = gridLeft + 28 - cannonSprite.width / 2;
            cannonMaxX = screenWidth - cannonSprite.width - cannonMinX;
            // Cannon sits 16 px above the ground line.
            cannonY = baselineY - cannonSprite.height - 16;
        }
        cannonShotImage = ResourceUtil.loadImage("/canshot.png");
        if (cannonShotImage != null) {
            // Six frames side by side, picked by colour band as the shot rises.
            cannonShotSprite = new Sprite(cannonShotImage, cannonShotImage.getWidth() / 6, cannonShotImage.getHeight());
        }
        cannonBlastMask = new byte[cannonBlastImage != null ? cannonBlastImage.getHeight() : 9];
        // Shield count by width: 2 below 120, 3 below 176, 4 below 240 or at exactly 352, else 5.
        // It is never below 2, so the spacing division never divides by zero.
        if (screenWidth < 120) {
            bunkerCount = 2;
        } else if (screenWidth < 176) {
            bunkerCount = 3;
        } else if (screenWidth < 240 || screenWidth == 352) {
            bunkerCount = 4;
        } else {
            bunkerCount = 5;
        }
        bunkerColumns = 6;
        if (cannonSprite != null) {
            // With a cannon sprite this always works out to gridLeft + 29, one pixel right of the
            // cannon's centre at its left limit.
            bunkerStartX = cannonMinX + cannonSprite.width / 2 + 1;
        }
        // Spreads the leftover width evenly between shields. Example: width 320 gives 8 columns,
        // gridLeft 12, bunkerStartX 41 and 5 shields, so spacing is 44 + (320 - 82 - 220) / 4 =
        // 48.
        bunkerSpacing = 44 + (screenWidth - 2 * bunkerStartX - 44 * bunkerCount) / (bunkerCount - 1);
        bunkerHeight = 32;
        if (cannonSprite != null) {
            // Shields end 16 px above the cannon's top.
            bunkerTop = cannonY - bunkerHeight - 16;
        }
        // Example: 5 shields x 32 rows x 6 bytes = 960 bytes.
        bunkerBits = new byte[bunkerCount * (bunkerHeight * bunkerColumns)];
        if (ufoSprite != null) {
            // The UFO flies just above the formation, but never higher than y 32, below the two
            // score text rows.
            if (formationTop - 32 < ufoSprite.height) {
                ufoY = 32;
            } else {
                ufoY = formationTop - ufoSprite.height;
            }
        }
        // The saved record is a flag byte and, when the flag is nonzero, an int; a short or
        // unreadable record leaves hiScore as it was.
        byte[] saved = ResourceUtil.loadBytes("highscore");
        // Starts as two spaces and 00000, the shape formatScore produces.
        scoreText = new StringBuffer(7).append(" ").append(" ").append(0).append(0).append(0).append(0).append(0);
        if (saved != null) {
            ByteArrayInputStream stream = new ByteArrayInputStream(saved);
            DataInputStream data = new DataInputStream(stream);
            try {
                if (data.readByte() != 0) {
                    hiScore = data.readInt();
                }
            } catch (Exception e) {
            }
        }
        canvas.setLoadProgress(80);
        loadMusic();
        // formatHiScore edits this buffer, so it must exist first.
        hiScoreText = new StringBuffer();
        formatHiScore();
        // A zero high score leaves the default label text.
        if (hiScore != 0) {
            labels[1] = hiScoreText.toString();
            bestHiScore = hiScore;
        }
        // Demo wave: the formation marches with no bombs and no scoring.
        startWave(-1);
        collectGarbage();
        canvas.setLoadProgress(100);
    }

    private static void loadTitleImages() {
        // In monochrome none of these are loaded, so cannonSprite, ufoSprite and the blast images
        // stay null unless set earlier.
        if (monochrome == 0) {
            titleImage = ResourceUtil.loadImage("/title.png");
            taitoImage = ResourceUtil.loadImage("/taito.png");
            blastImage = ResourceUtil.loadImage("/invbeb.png");
            blastImageRed = ResourceUtil.loadImage("/invber.png");
            cannonBlastImage = ResourceUtil.loadImage("/canbeb.png");
            cannonBlastImageRed = ResourceUtil.loadImage("/canber.png");
            cannonImage = ResourceUtil.loadImage("/can.png");
            ufoImage = ResourceUtil.loadImage("/ufo.png");
        }
        if (cannonImage != null) {
            cannonSprite = new Sprite(cannonImage, cannonImage.getWidth() / 6, cannonImage.getHeight());
            // The hit box trims 3 px from each side and 2 from the top, so bombs grazing the edges
            // miss.
            cannonSprite.setHitBox(3, 2, cannonSprite.width - 6, cannonSprite.height - 2);
        }
        if (ufoImage != null) {
            ufoSprite = new Sprite(ufoImage, ufoImage.getWidth() / 4, ufoImage.getHeight());
        }
    }

    /**
     * Restarts play at wave 0 with a fresh score, full lives and the first bonus threshold; the
     * high score is kept.
     */
    public static void resetGame() {
        collectGarbage();
        waveIndex = 0;
        score = 0;
        hiScoreChanged = 0;
        formatScore();
        formatHiScore();
        if (cannonSprite != null) {
            cannonSprite.setSequence((int[]) null);
        }
        nextExtraLife = extraLifeScore;
        if (waveIndex == -1) {
            livesLeft = 3;
        } else {
            livesLeft = initialLives;
        }
        // startWave resets the formation, shots, shields and per-wave flags.
        startWave(waveIndex);
        loadMusic();
        // Clears held keys so a key pressed before the restart does not move the cannon.
        KeyInput.keyStates = 0;
        resetPopupTimer();
        // With sound on, the tune restarts and the thread sleeps 200 ms after starting it.
        if (soundSetting != 1 && soundSetting != -1 && soundPlayer != null) {
            soundPlayer.play(musicId, 0);
            musicStartTime = System.currentTimeMillis();
            musicPlaying = 1;
            try {
                Thread.sleep(200L);
            } catch (Exception e) {
            }
        }
        // Restarts the UFO cycle, so its first move comes on the third normal pass.
        frameStep = 1;
        collectGarbage();
    }

    /**
     * Runs once. musicLoaded latches even when no player is available.
     */
    private static void loadMusic() {
        if (musicLoaded == 1) {
            return;
        }
        // Only sound setting 0 loads the tune; with sound off the latch stays 0, so a later call
        // after sound is switched on can still load it.
        if (soundSetting != 1 && soundSetting != -1) {
            musicLoaded = 1;
            if (soundPlayer != null && soundSetting == 0) {
                musicId = soundPlayer.load("/si.mid");
            }
        }
    }

    /**
     * Freezes play, resets the UFO to its normal frame and stops the tune if it is playing.
     */
    public static void pauseGame() {
        paused = 1;
        if (ufoSprite != null) {
            ufoSprite.setFrame(0);
        }
        if (soundSetting != 1 && soundSetting != -1 && soundPlayer != null && musicPlaying == 1) {
            musicPlaying = 0;
            soundPlayer.stop();
        }
    }

    /**
     * Unpauses and queues a full field redraw (resumePending, groundDrawn 0), clears held keys,
     * restarts the tune and shows the banner again.
     */
    public static void resumeGame() {
        resumePending = 1;
        paused = 0;
        groundDrawn = 0;
        KeyInput.keyStates = 0;
        startMusicIfIdle();
        resetPopupTimer();
    }

    /**
     * Starts the tune from the beginning whenever sound is on, a player exists and no game over is
     * pending; musicPlaying is set here but not consulted.
     */
    private static void startMusicIfIdle() {
        if (gameOverPending == 0 && soundSetting != 1 && soundSetting != -1 && soundPlayer != null) {
            loadMusic();
            soundPlayer.play(musicId, 0);
            musicStartTime = System.currentTimeMillis();
            musicPlaying = 1;
        }
    }

    /**
     * Puts every invader back and resets positions, speed, shots, shields, ground and per-wave
     * flags. Wave -1 is the demo.
     */
    private static void startWave(int wave) {
        waveIndex = wave;
        if (wave == -1) {
            demoMode = 1;
        } else {
            demoMode = 0;
        }
        for (int row = 0; row < 5; row++) {
            for (int col = 0; col < columns; col++) {
                int index = row * columns + col;
                // Sprites are created once and reused; parking them at (-28, -16) keeps them off
                // screen until stepFormation moves each into place.
                if (invaderImage != null && invaders[index] == null) {
                    invaders[index] = new Sprite(invaderImage, 28, 16);
                }
                invaders[index].setPosition(-28, -16);
                invaderFlip[index] = 0;
                // Row 0 gets kind 2, rows 1 and 2 kind 1, rows 3 and 4 kind 0.
                if (row == 0) {
                    invaderKind[index] = 2;
                } else if (row != 1 && row != 2) {
                    invaderKind[index] = 0;
                } else {
                    invaderKind[index] = 1;
                }
            }
        }
        // Undoes any descent change moveFormation made last wave.
        descentStep = defaultDescent;
        descentOffset = 0;
        lastRow = 4;
        speedUnit = 3;
        // Starts the formation mid-way through its sweep room. Example: gridPadding 16 gives 8 * 3
        // = 24.
        formationX = gridPadding / 2 * speedUnit;
        // Each wave starts one descent step lower, up to four. Example: descentStep 16 at wave 2
        // gives formationY 32; wave 7 gives 64.
        if (waveIndex == -1) {
            formationY = 0;
        } else if (waveIndex < 5) {
            formationY = waveIndex * descentStep;
        } else {
            formationY = 4 * descentStep;
        }
        cannonX = cannonMinX;
        if (cannonSprite != null) {
            cannonSprite.setPosition(cannonX, cannonY);
            cannonSprite.setSequence((int[]) null);
        }
        // The first invader to move is the bottom-left one.
        cursorCol = 0;
        cursorRow = 4;
        resetShields();
        // Every ground pixel intact.
        for (int i = 0; i < groundBits.length; i++) {
            groundBits[i] = -1;
        }
        playLabel = 1;
        // Frees all three bomb slots.
        for (int i = 0; i < shots.length; i += 6) {
            shots[i] = -1;
        }
        ufoActive = 0;
        if (ufoSprite != null) {
            ufoSprite.setFrame(0);
        }
        cannonShotHit = 0;
        formationActive = 0;
        cannonFiring = 0;
        paused = 0;
        bounceCount = 0;
        scoreIndex = 0;
        cannonX = cannonMinX;
        playing = 0;
        formationSpeed = speedUnit;
        deathTimer = 0;
        // UFO parked just off the right edge.
        ufoX = screenWidth;
        ufoTimer = 0;
        frameCounter = 0;
        shotTicks = 0;
        nextShotDelay = 0;
        soundPlayer.setVolume(100);
        collectGarbage();
        hitActive = 0;
        cannonDead = 0;
        gameOverPending = 0;
        waveEnding = 0;
        gameOverShown = 0;
        allGone = 0;
        bounceFlag = 0;
        lowRowAlive = 0;
        fastDrop = 0;
        // Makes updateStatus redraw the score once the blink ends.
        lastScore = -1;
        invaderHit = 0;
        ufoHit = 0;
        ceilingHit = 0;
        cannonShotHit = 0;
        shieldHit = 0;
        // Parks the cannon shot at the cannon's top centre, setting shotY on the way.
        cannonShotSprite.setPosition(cannonX + cannonSprite.width / 2, shotY = cannonY);
    }

    /**
     * Marks a redraw only when the screen actually changes.
     */
    public static void setScreen(int screen) {
        if (screenId == screen) {
            return;
        }
        screenId = screen;
        redrawFlag = 1;
    }

    /**
     * A forced call or the first call clears to black and resets to the title screen with three
     * lives. Only screen 1 paints anything, and the return is always 0.
     */
    public static int paint(Graphics graphics, boolean force) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (force || needsInit == 1) {
            ResourceUtil.setColor(graphics, 0);
            fillRect(graphics, 0, 0, screenWidth, screenHeight);
            setScreen(1);
            needsInit = 0;
            redrawFlag = 1;
            playLabel = 0;
            livesLeft = 3;
            MainCanvas.interrupted = 0;
        }
        switch (screenId) {
            case 1:
                paintTitle(graphics);
                break;
            default:
                break;
        }
        return 0;
    }

    /**
     * Draws the title screen once per redrawFlag, then on each call either runs the popup banner
     * or blinks the start prompt.
     */
    private static void paintTitle(Graphics graphics) {
        if (redrawFlag == 1) {
            ResourceUtil.setColor(graphics, 1118244);
            fillRect(graphics, 0, 0, screenWidth, screenHeight);
            if (backgroundImage == null) {
                backgroundImage = ResourceUtil.loadImage("/tbg.png");
            }
            if (titleImage == null) {
                titleImage = ResourceUtil.loadImage("/title.png");
            }
            if (taitoImage == null) {
                taitoImage = ResourceUtil.loadImage("/taito.png");
            }
            // Example: height 320 with a 60 px title and a 20 px bottom logo gives titleY 12 and
            // the logo at 320 - 20 - 16 = 284; the gap from 72 to 284 has its middle at 178, so
            // the prompt's top is 170.
            titleY = screenHeight / 25;
            taitoY = screenHeight - taitoImage.getHeight() - screenHeight / 20;
            backgroundTextY = titleY + titleImage.getHeight() + (taitoY - (titleY + titleImage.getHeight())) / 2 - backgroundImage.getHeight() / 2;
            startTextPos[9] = titleY + titleImage.getHeight() + (taitoY - (titleY + titleImage.getHeight())) / 2 - 8;
            ResourceUtil.drawImage(graphics, backgroundImage, 0, backgroundTextY, 1);
            ResourceUtil.drawImage(graphics, titleImage, 0, titleY, 1);
            ResourceUtil.drawImage(graphics, taitoImage, 0, taitoY, 1);
            textPending = 1;
            // Switches to the short prompt when the full one is wider than the screen at 10 +
            // fontScale per character. Example: 16 characters at fontScale 2 take 192 px, more
            // than 176.
            if (Strings.lookup("firestart").length() * (10 + fontScale) > screenWidth) {
                labels[4] = Strings.lookup("firestartshort");
            } else {
                labels[4] = Strings.lookup("firestart");
            }
            // White font drawn without erasing so the background image shows through; the flags
            // are restored at once because other text relies on them.
            fontSprite.setImage(fontWhiteImage, 10, 16);
            eraseBackground = 0;
            drawText(graphics, labels[4], startTextPos[8], startTextPos[9], textColors[4], 0, false);
            eraseBackground = 1;
            fontSprite.setImage(fontImage, 10, 16);
            redrawFlag = 0;
            // Starts the banner, so the prompt only blinks after drawPopup reports the banner
            // gone.
            resetPopupTimer();
            blinkCount = 0;
        }
        if (popupPending == 1) {
            if (drawPopup(graphics, 3) == 1) {
                popupPending = 0;
            }
            return;
        }
        fontSprite.setImage(fontWhiteImage, 10, 16);
        eraseBackground = 0;
        // Mode 1 keeps its position across calls because drawText leaves textPending 0 until the
        // 30 toggles end.
        drawText(graphics, labels[4], startTextPos[8], startTextPos[9], textColors[4], textModes[4], false);
        fontSprite.setImage(fontImage, 10, 16);
        eraseBackground = 1;
    }

    /**
     * On force, draws everything: title, a header with an invader on each side, and both current
     * values. Afterwards only changed rows are repainted, followed by the banner and the cursor.
     */
    public static void paintOptions(Graphics graphics, boolean force) {
        if (force) {
            textPending = 1;
            ResourceUtil.setColor(graphics, 0);
            fillRect(graphics, 0, 0, screenWidth, screenHeight);
            int top = 0;
            int headerY = 0;
            if (titleImage != null) {
                // Splits the space above row 23, less the title and one text row, into thirds: the
                // title sits one third down and the header one more third below the title.
                top = (rowY(23) - titleImage.getHeight() - 16) / 3;
                headerY = 2 * top + titleImage.getHeight();
            }
            if (titleImage != null) {
                ResourceUtil.drawImage(graphics, titleImage, screenWidth / 2, top, 1);
            }
            if (monochrome == 0) {
                ResourceUtil.setColor(graphics, 65280);
            } else {
                ResourceUtil.setColor(graphics, 16777215);
            }
            if (invaderSprite != null) {
                invaderSprite.setSequence((int[]) null);
                invaderSprite.setFrame(4);
            }
            // The two icons sit just outside the header text's width, each on a box filled in the
            // header colour.
            fillRect(graphics, screenWidth / 2 - Strings.lookup("option").length() * (10 + fontScale) / 2 - invaderSprite.width, headerY, invaderSprite.width, invaderSprite.height);
            invaderSprite.setPosition(screenWidth / 2 - Strings.lookup("option").length() * (10 + fontScale) / 2 - invaderSprite.width, headerY);
            invaderSprite.paint(graphics);
            fillRect(graphics, screenWidth / 2 + Strings.lookup("option").length() * (10 + fontScale) / 2 - fontScale, headerY, invaderSprite.width, invaderSprite.height);
            invaderSprite.setPosition(screenWidth / 2 + Strings.lookup("option").length() * (10 + fontScale) / 2 - fontScale, headerY);
            invaderSprite.paint(graphics);
            drawText(graphics, Strings.lookup("option"), -1, headerY, 65535, 0, false);
            // The second sound name becomes the localised word for off.
            soundNames[1] = Strings.lookup("off");
            if (invaderSprite != null) {
                invaderSprite.setSequence(cursorFrames);
            }
            // Column -2 with centered true right-aligns the value to grid column 20.
            drawText(graphics, soundNames[soundSetting], -2, 23, 16777215, 0, true);
            if (vibrationSetting == 0) {
                drawText(graphics, Strings.lookup("on"), -2, 26, 16777215, 0, true);
            } else {
                drawText(graphics, Strings.lookup("off"), -2, 26, 16777215, 0, true);
            }
            // Zero makes the cursor draw on the next call.
            cursorBlinkTime = 0L;
            optionsDirty = 1;
            resetPopupTimer();
        }
        if (optionsDirty == 1) {
            // Highlights the selected label and restores the previous one, then moves the cursor
            // box from the old row to the new one; rows are 3 grid rows apart, starting at row 23.
            menuColors[menuIndex] = 16711680;
            menuColors[prevMenuIndex] = 16777215;
            drawText(graphics, Strings.lookup("sound"), 0, 23, menuColors[0], 0, true);
            drawText(graphics, Strings.lookup("vibration"), 0, 26, menuColors[1], 0, true);
            ResourceUtil.setColor(graphics, 0);
            if (invaderSprite != null) {
                fillRect(graphics, marginX - invaderSprite.width, (23 + prevMenuIndex * 3) * rowHeight + marginY, invaderSprite.width, invaderSprite.height);
                invaderSprite.setPosition(marginX - invaderSprite.width, (23 + menuIndex * 3) * rowHeight + marginY);
            }
            switch (menuIndex) {
                case 0:
                    ResourceUtil.setColor(graphics, 0);
                    // Clears the value area before drawing the new value.
                    fillRect(graphics, marginX + 6 * columnWidth, 23 * rowHeight + marginY, 20 * columnWidth, 16);
                    drawText(graphics, soundNames[soundSetting], -2, 23, 16777215, 0, true);
                    break;
                case 1:
                    ResourceUtil.setColor(graphics, 0);
                    fillRect(graphics, 17 * columnWidth + marginX, 26 * rowHeight + marginY, 3 * columnWidth, 16);
                    if (vibrationSetting == 0) {
                        drawText(graphics, Strings.lookup("on"), -2, 26, 16777215, 0, true);
                    } else {
                        drawText(graphics, Strings.lookup("off"), -2, 26, 16777215, 0, true);
                    }
                    break;
                default:
                    break;
            }
            optionsDirty = 0;
        }
        drawPopup(graphics, 10);
        // The cursor is drawn only when it fits left of the grid margin.
        if (marginX - invaderSprite.width >= 0) {
            drawMenuCursor(graphics);
        }
    }

    /**
     * Up and down move between the two rows with wrap-around; left and right cycle the sound names
     * or toggle vibration. Any key marks the options dirty.
     */
    public static void onOptionKey(int key) {
        if (KeyInput.isDown(key)) {
            prevMenuIndex = menuIndex;
            menuIndex++;
            if (menuIndex > 1) {
                menuIndex = 0;
            }
        } else if (KeyInput.isUp(key)) {
            prevMenuIndex = menuIndex;
            menuIndex--;
            if (menuIndex < 0) {
                menuIndex = 1;
            }
        } else if (KeyInput.isRight(key)) {
            switch (menuIndex) {
                case 0:
                    soundSetting++;
                    if (soundSetting >= soundNames.length) {
                        soundSetting = 0;
                    }
                    break;
                case 1:
                    vibrationSetting ^= 1;
                    break;
                default:
                    break;
            }
        } else if (KeyInput.isLeft(key)) {
            switch (menuIndex) {
                case 0:
                    soundSetting--;
                    if (soundSetting <= -1) {
                        soundSetting = (byte) (soundNames.length - 1);
                    }
                    break;
                case 1:
                    vibrationSetting ^= 1;
                    break;
                default:
                    break;
            }
        }
        optionsDirty = 1;
    }

    /**
     * Draws text in the bitmap font at a grid or pixel position and returns 1 when the text is
     * complete. Mode 0 draws at once; mode 1 blinks it for 30 toggles 100 ms apart; mode 2 types
     * one character per call. For modes 1 and 2 the caller keeps calling until 1 comes back.
     */
    public static byte drawText(Graphics graphics, String text, int column, int row, int color, int mode, boolean centered) {
        if (textPending == 1) {
            // While the cannon is dead, outside state 11 and in colour, all text turns red.
            if (cannonDead == 1 && MainCanvas.state != 11 && monochrome == 0) {
                color = 16711680;
            }
            // Grid placement: column -1 centres, -2 right-aligns to column 20, -3 is the left
            // margin, anything else a grid column. Row -2 is the last grid row, -1 sits 12 px
            // below the margin, -3 is the top margin. Example: "ON" at column -2 with columnWidth
            // 13 and marginX 30 starts at 18 * 13 + 30 = 264.
            if (centered) {
                if (column == -1) {
                    textX = (screenWidth - text.length() * columnWidth) / 2;
                } else if (column == -2) {
                    textX = (20 - text.length()) * columnWidth + marginX;
                } else if (column == -3) {
                    textX = marginX;
                } else {
                    textX = column * columnWidth + marginX;
                }
                if (row == -2) {
                    textY = marginY + 40 * rowHeight - 16;
                } else if (row == -1) {
                    textY = marginY + 20 - 8;
                } else if (row == -3) {
                    textY = marginY;
                } else {
                    textY = row * rowHeight + marginY;
                }
            } else {
                if (column == -1) {
                    textX = (screenWidth - text.length() * (10 + fontScale)) / 2;
                } else if (column == -2) {
                    textX = screenWidth - text.length() * (10 + fontScale);
                } else if (column == -3) {
                    textX = 0;
                } else {
                    textX = column;
                }
                if (row == -2) {
                    textY = screenHeight - 16;
                } else if (row == -1) {
                    textY = screenHeight / 2 - 8;
                } else if (row == -3) {
                    textY = 0;
                } else {
                    textY = row;
                }
            }
            typeIndex = 0;
            textPending = 0;
        }
        // Monochrome forces white except while the options rows are repainting, so the red
        // highlight still shows.
        if (monochrome != 0 && optionsDirty != 1) {
            ResourceUtil.setColor(graphics, 16777215);
        } else {
            ResourceUtil.setColor(graphics, color);
        }
        switch (mode) {
            case 0:
                for (int charIndex = 0; charIndex < text.length(); charIndex++) {
                    if (eraseBackground == 1) {
                        fillRect(graphics, textX + charIndex * (10 + fontScale), textY, 10, 16);
                    }
                    // Codes 128 and above go through glyphMap; anything lower maps to frame code -
                    // 32, so the font starts at the space character. Example: 'A', code 65, is
                    // frame 33.
                    if ((short) text.charAt(charIndex) >= 128) {
                        for (int g = 0; g < glyphMap.length; g += 2) {
                            if (glyphMap[g] == (short) text.charAt(charIndex) && fontSprite != null) {
                                fontSprite.setFrame(glyphMap[g + 1]);
                            }
                        }
                    } else if (fontSprite != null) {
                        fontSprite.setFrame((byte) text.charAt(charIndex) - 32);
                    }
                    if (fontSprite != null) {
                        fontSprite.setPosition(textX + charIndex * (10 + fontScale), textY);
                        fontSprite.paint(graphics);
                        // With no background fill, the glyph is drawn twice, one pixel apart,
                        // which thickens it.
                        if (eraseBackground == 0) {
                            fontSprite.setPosition(textX + charIndex * (10 + fontScale) + 1, textY);
                            fontSprite.paint(graphics);
                        }
                    }
                }
                // Mode 0 is complete after one call.
                textPending = 1;
                return 1;
            case 1:
                // Every 100 ms the phase flips. Phase 0 blanks the text, repainting the title
                // background on the title screen in state 3; phase 1 draws it. blinkPhase starts
                // at 1, so the 30th toggle leaves the text drawn.
                if (blinkTime < System.currentTimeMillis()) {
                    blinkPhase ^= 1;
                    switch (blinkPhase) {
                        case 0:
                            ResourceUtil.setColor(graphics, 0);
                            fillRect(graphics, textX, textY, text.length() * (10 + fontScale), 16);
                            if (MainCanvas.state == 3 && screenId == 1) {
                                graphics.setClip(textX, textY, text.length() * (10 + fontScale), 16);
                                ResourceUtil.drawImage(graphics, backgroundImage, 0, backgroundTextY, 1);
                                graphics.setClip(0, 0, screenWidth, screenHeight);
                            }
                            break;
                        case 1:
                            if (monochrome == 0) {
                                ResourceUtil.setColor(graphics, color);
                            } else {
                                ResourceUtil.setColor(graphics, 16777215);
                            }
                            for (int charIndex = 0; charIndex < text.length(); charIndex++) {
                                if (eraseBackground == 1) {
                                    fillRect(graphics, textX + charIndex * (10 + fontScale), textY, 10, 16);
                                }
                                if ((short) text.charAt(charIndex) >= 128) {
                                    for (int g = 0; g < glyphMap.length; g += 2) {
                                        if (glyphMap[g] == (short) text.charAt(charIndex)) {
                                            fontSprite.setFrame(glyphMap[g + 1]);
                                        }
                                    }
                                } else if (fontSprite != null) {
                                    fontSprite.setFrame((byte) text.charAt(charIndex) - 32);
                                }
                                if (fontSprite != null) {
                                    fontSprite.setPosition(textX + charIndex * (10 + fontScale), textY);
                                    fontSprite.paint(graphics);
                                    if (eraseBackground == 0) {
                                        fontSprite.setPosition(textX + charIndex * (10 + fontScale) + 1, textY);
                                        fontSprite.paint(graphics);
                                    }
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    blinkTime = System.currentTimeMillis() + 100L;
                    blinkCount++;
                }
                // Ends after 30 toggles, about 3 seconds, and resets for the next blink.
                if (blinkCount == 30) {
                    blinkCount = 0;
                    textPending = 1;
                    return 1;
                }
                return 0;
            case 2:
                // Types one character whenever the clock has moved on since the last one, because
                // typeTime is set to the current time; the call after the last character returns
                // 1.
                if (typeTime < System.currentTimeMillis()) {
                    if (typeIndex < text.length()) {
                        if (eraseBackground == 1) {
                            fillRect(graphics, textX + typeIndex * (10 + fontScale), textY, 10, 16);
                        }
                        if ((short) text.charAt(typeIndex) >= 128) {
                            for (int g = 0; g < glyphMap.length; g += 2) {
                                if (glyphMap[g] == (short) text.charAt(typeIndex) && fontSprite != null) {
                                    fontSprite.setFrame(glyphMap[g + 1]);
                                }
                            }
                        } else if (fontSprite != null) {
                            fontSprite.setFrame((byte) text.charAt(typeIndex) - 32);
                        }
                        if (fontSprite != null) {
                            fontSprite.setPosition(textX + typeIndex * (10 + fontScale), textY);
                            fontSprite.paint(graphics);
                        }
                        typeIndex++;
                        typeTime = System.currentTimeMillis();
                        return 0;
                    }
                    textPending = 1;
                    return 1;
                }
                break;
            default:
                break;
        }
        return 0;
    }

    /**
     * Grid row to pixel y. Example: row 23 with rowHeight 8 and marginY 0 is 184.
     */
    private static int rowY(int row) {
        return row * rowHeight + marginY;
    }

    private static int columnX(int column) {
        return column * columnWidth + marginX;
    }

    /**
     * Shifts the history left and appends the key as a byte, then compares the tail of the history
     * with each entry of cheatCodes. A match of entry 1 sets cheatActivated, which stops bombs
     * from killing the cannon.
     */
    private static void recordKey(int key) {
        int i;
        for (i = 0; i < keyHistory.length - 1; i++) {
            keyHistory[i] = keyHistory[i + 1];
        }
        keyHistory[i] = (byte) key;
        for (int codeIndex = 0; codeIndex < cheatCodes.length; codeIndex++) {
            int pos;
            for (pos = 0; pos < cheatCodes[codeIndex].length; pos++) {
                if (cheatCodes[codeIndex][pos] != keyHistory[keyHistory.length - cheatCodes[codeIndex].length + pos]) {
                    break;
                }
            }
            if (pos == cheatCodes[codeIndex].length) {
                switch (codeIndex) {
                    case 1:
                        cheatActivated = 1;
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Records every key, and fires on fire or up only during active, unpaused play with a live
     * cannon.
     */
    public static void handleKey(int key) {
        recordKey(key);
        if (formationActive != 0 && cannonDead != 1 && gameOverPending != 1 && paused != 1) {
            if (KeyInput.isFire(key) || KeyInput.isUp(key)) {
                fireCannon();
            }
        }
    }

    /**
     * Starts a bomb once the delay has passed. -1 for type, column or startRow picks a random
     * kind, a random column, and the y of that column's lowest invader; targetRow -1 means the
     * bomb falls until it hits something.
     */
    private static void dropBomb(int type, int column, int startRow, int targetRow) {
        // No bombs before the formation is active or during the sweep after a drop.
        if (formationActive == 0 || bounceFlag == 1) {
            return;
        }
        int startY = 0;
        if (shotTicks > nextShotDelay) {
            int kind;
            if (type != -1) {
                kind = type;
            } else {
                // Rejects 3 so the kind is 0, 1 or 2 with equal odds.
                while ((kind = random.nextInt() & 3) == 3) {
                }
            }
            int col;
            if (column != -1) {
                col = column;
            } else if (demoMode == 1) {
                col = column;
            } else {
                // Draws 0 to 15 and retries until it names an existing column.
                while ((col = random.nextInt() & 0xf) >= columns || col < 0) {
                }
            }
            if (startRow == -1) {
                // Starts at that column in row 4 and walks up one row per step. Example: 6
                // columns, column 2 visits indexes 26, 20, 14, 8, 2. An empty column returns
                // without resetting the timer, so the next pass tries again.
                for (int k = invaders.length - (columns - col); k >= 0; k -= columns) {
                    if (invaders[k] != null) {
                        startY = invaders[k].y;
                        break;
                    }
                }
                if (startY == 0) {
                    return;
                }
            } else {
                startY = startRow;
            }
            int slot = 0;
            // The first free slot takes the bomb; with all three busy nothing is added, though the
            // delay is still re-rolled.
            while (slot < shots.length) {
                if (shots[slot] != -1) {
                    slot += 6;
                    continue;
                }
                shots[slot] = kind;
                if (column != -1 && demoMode == 0) {
                    // A given column is a text-grid column, centred for a 3 px bomb; otherwise x
                    // is the centre of the formation cell. Example: formationX 24, column 2,
                    // gridLeft 3 gives 24 + 62 + 3 + 15 = 104.
                    shots[slot + 1] = marginX + col * columnWidth + (columnWidth - 3) / 2;
                } else {
                    shots[slot + 1] = formationX + col * (28 + columnGap) + gridLeft + (28 + columnGap) / 2;
                }
                if (startRow != -1) {
                    shots[slot + 2] = marginY + startY * rowHeight;
                } else {
                    shots[slot + 2] = startY;
                }
                if (targetRow != -1) {
                    targetRow = marginY + targetRow * rowHeight;
                }
                shots[slot + 3] = targetRow;
                shots[slot + 4] = 0;
                shots[slot + 5] = 0;
                break;
            }
            // New delay of 0 to 31, retried until it is above bunkerHeight / 2 + 3 and at most 30;
            // with 32 px shields that is 20 to 30 passes.
            do {
                nextShotDelay = random.nextInt() & 0x1f;
            } while (nextShotDelay <= bunkerHeight / 2 + 3 || nextShotDelay > 30);
            shotTicks = 0;
        }
    }

    /**
     * Moves each live bomb 3 px, one pixel at a time, testing at each pixel its target row, the
     * cannon shot, the shields, the cannon and the ground. A bomb that ends returns from the whole
     * method, so later slots wait for the next call. Returns 1 only when a bomb's ground blast
     * finished.
     */
    private static byte updateShots(Graphics graphics) {
        if (formationActive == 0) {
            return 0;
        }
        for (int i = 0; i < shots.length; i += 6) {
            int kind;
            if ((kind = shots[i]) == -1) {
                continue;
            }
            int sx = shots[i + 1];
            int sy = shots[i + 2];
            int limitY = shots[i + 3];
            int age;
            // Bombs are neither drawn nor erased for their first 20 px of fall. Once visible, the
            // 7 px box from sy - 3 covers the image drawn on the previous call, 3 px higher.
            if ((age = shots[i + 4]) > 19) {
                if (plainDraw == 1) {
                    ResourceUtil.setColor(graphics, 0);
                    fillRect(graphics, sx, sy - 3, 3, 7);
                } else if (sy < backgroundY + 3) {
                    ResourceUtil.setColor(graphics, 0);
                    fillRect(graphics, sx, sy - 3, 3, 7);
                } else {
                    graphics.setClip(sx, sy - 3, 3, 7);
                    ResourceUtil.drawImage(graphics, groundImage, 0, backgroundY, 1);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                }
            }
            // After a drop, repaints any invader the bomb overlaps so the erase does not cut into
            // it.
            if (bounceFlag == 1) {
                for (int k = 0; k < invaders.length; k++) {
                    if (invaders[k] != null && shotSprite.collidesWith(invaders[k])) {
                        invaders[k].setFrame(invaders[k].frame);
                        invaders[k].paint(graphics);
                    }
                }
            }
            shotSprite.setPosition(sx, sy);
            int frameBase = 0;
            // The colour band at the bomb's height picks a block of 27 frames.
            switch (rowColor(sy)) {
                case 65280:
                    frameBase = 0;
                    break;
                case 65535:
                    frameBase = 0;
                    break;
                case 16711680:
                    frameBase = 3;
                    break;
                case 16711935:
                    frameBase = 2;
                    break;
                case 16776960:
                    frameBase = 1;
                    break;
                case 16777215:
                    frameBase = 4;
                    break;
                default:
                    break;
            }
            // Frame = kind * 9 + band * 27 + table entry. Example: kind 1 in a yellow band (1)
            // with entry 7 gives 9 + 27 + 7 = 43.
            if (kind == 0) {
                shotSprite.setFrame(kind * 9 + frameBase * 27 + shotFramesA[shots[i + 5]]);
                if (++shots[i + 5] >= shotFramesA.length) {
                    shots[i + 5] = 0;
                }
            } else if (kind == 1) {
                shotSprite.setFrame(kind * 9 + frameBase * 27 + shotFramesB[shots[i + 5]]);
                if (++shots[i + 5] >= shotFramesB.length) {
                    shots[i + 5] = 0;
                }
            } else {
                shotSprite.setFrame(kind * 9 + frameBase * 27 + shotFramesC[shots[i + 5]]);
                if (++shots[i + 5] >= shotFramesC.length) {
                    shots[i + 5] = 0;
                }
            }
            if (age > 19) {
                shotSprite.paint(graphics);
            }
            // Steps y and age together until the bomb has moved 3 px.
            int nextY = sy + 3;
            while (shots[i + 2] < nextY) {
                int stepY = shots[i + 2];
                int stepAge = shots[i + 4];
                shotSprite.setPosition(sx, stepY);
                // A bomb with a target bursts there. drawGroundHit needs two calls, the first
                // drawing the blast and the second erasing it, so the slot frees on the second.
                if (limitY != -1) {
                    if (stepY >= limitY) {
                        if (drawGroundHit(graphics, sx, limitY) == 1) {
                            ResourceUtil.setColor(graphics, 0);
                            fillRect(graphics, sx - 5, limitY, 10, 16);
                            shots[i] = -1;
                            return 1;
                        }
                        return 0;
                    }
                } else {
                    // After fast sweeps, repaints invaders a bomb overlaps once it has fallen 18
                    // px.
                    if (fastDrop == 1) {
                        for (int k = 0; k < columns * 5; k++) {
                            if (invaders[k] != null && stepAge > 17 && shotSprite.collidesWith(invaders[k])) {
                                invaders[k].setFrame(invaders[k].frame);
                                invaders[k].paint(graphics);
                            }
                        }
                    }
                    // A bomb past 16 px that meets the cannon shot: both are erased, the slot
                    // frees and updateCannonShot plays the clash.
                    if (cannonFiring == 1 && stepAge > 16 && shotSprite.collidesWith(cannonShotSprite)) {
                        if (plainDraw == 1 || nextY - 3 < backgroundY) {
                            ResourceUtil.setColor(graphics, 0);
                            fillRect(graphics, sx, nextY - 3, 3, 7);
                            fillRect(graphics, cannonShotSprite.x, cannonShotSprite.y, cannonShotSprite.width, cannonShotSprite.height);
                        } else {
                            graphics.setClip(sx, nextY - 3, 3, 7);
                            ResourceUtil.drawImage(graphics, groundImage, 0, backgroundY, 1);
                            graphics.setClip(0, 0, screenWidth, screenHeight);
                            graphics.setClip(cannonShotSprite.x, cannonShotSprite.y, cannonShotSprite.width, cannonShotSprite.height);
                            ResourceUtil.drawImage(graphics, groundImage, 0, backgroundY, 1);
                            graphics.setClip(0, 0, screenWidth, screenHeight);
                        }
                        // Parked off screen so it collides with nothing until reused.
                        shotSprite.setPosition(-10, -10);
                        shots[i] = -1;
                        cannonShotHit = 1;
                        return 0;
                    }
                    // Tests the three pixels under the bomb's bottom edge. A shield hit carves it,
                    // starts a blast centred on the pixel, erases the bomb if it was visible and
                    // frees the slot.
                    for (int p = 0; p < 3; p++) {
                        if (checkBombHitShield(sx + p, stepY + 7) == 1) {
                            hitX = sx + p - blastImage.getWidth() / 2;
                            hitY = stepY + 7 - 4;
                            drawExplosion(graphics, hitX, hitY);
                            if (stepAge > 16) {
                                if (plainDraw == 1) {
                                    ResourceUtil.setColor(graphics, 0);
                                    fillRect(graphics, sx, nextY - 3, 3, 7);
                                } else if (nextY < backgroundY + 3) {
                                    ResourceUtil.setColor(graphics, 0);
                                    fillRect(graphics, sx, nextY - 3, 3, 7);
                                } else {
                                    graphics.setClip(sx, nextY - 3, 3, 7);
                                    ResourceUtil.drawImage(graphics, groundImage, 0, backgroundY, 1);
                                    graphics.setClip(0, 0, screenWidth, screenHeight);
                                }
                            }
                            shotSprite.setPosition(-10, -10);
                            shots[i] = -1;
                            return 0;
                        }
                    }
                    // Kills the cannon unless cheatActivated is set or an invader already overlaps
                    // the cannon. The slot stays in use; updateDeath later frees every slot.
                    if (cheatActivated == 0 && stepY >= cannonY - 7 && shotSprite.collidesWith(cannonSprite) && cannonDead == 0 && touchedCannon == 0) {
                        if (vibrationSetting == 0) {
                            Vibrator.vibrate(500);
                        }
                        cannonDead = 1;
                        frameDirty = 1;
                        shotSprite.setPosition(-10, -10);
                        return 0;
                    }
                    // Ground hit: after the two-call blast, removes the ground pixel at sx + 1
                    // from the screen and from groundBits. Example: sx 20 gives pixel 21, byte 2,
                    // bit 7 - 5 = 2.
                    if (stepY >= baselineY - 7) {
                        if (drawGroundHit(graphics, sx, stepY - 1) == 1) {
                            if (plainDraw == 1) {
                                ResourceUtil.setColor(graphics, 0);
                                fillRect(graphics, sx + 1, baselineY, 1, 1);
                            } else {
                                graphics.setClip(sx + 1, baselineY, 1, 1);
                                ResourceUtil.drawImage(graphics, groundImage, 0, backgroundY, 1);
                                graphics.setClip(0, 0, screenWidth, screenHeight);
                            }
                            groundBits[(sx + 1) / 8] &= ~(1 << 7 - (sx + 1 - (sx + 1) / 8 * 8));
                            shotSprite.setPosition(-10, -10);
                            shots[i] = -1;
                            return 1;
                        }
                        return 0;
                    }
                }
                shots[i + 2]++;
                shots[i + 4]++;
            }
        }
        return 0;
    }

    /**
     * Repaints only the pixels the blast mask marks, one per set bit; bit 7 is leftmost, so bit b
     * maps to x + 7 - b. At or below backgroundY the pixel comes from groundImage, above it from
     * black.
     */
    private static void eraseBlast(Graphics graphics, int x, int y) {
        for (int i = 0; i < blastMask.length; i++) {
            for (int bit = 0; bit < 8; bit++) {
                if ((blastMask[i] >> bit & 1) == 1) {
                    if (y >= backgroundY) {
                        graphics.setClip(x + 8 - bit - 1, y + i, 1, 1);
                        ResourceUtil.drawImage(graphics, groundImage, 0, backgroundY, 1);
                    } else {
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        ResourceUtil.setColor(graphics, 0);
                        fillRect(graphics, x + 8 - bit - 1, y + i, 1, 1);
                    }
                }
            }
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Erases any blast still showing, then, for x of 0 or more, draws a new red blast at (x, y)
     * that lasts until hitTimer runs out. Called with -1 only to erase. Both steps repaint
     * invaders near the hit.
     */
    private static void drawExplosion(Graphics graphics, int x, int y) {
        if (hitActive == 1) {
            hitActive = 0;
            if (plainDraw == 1) {
                ResourceUtil.drawImage(graphics, blastImage, blastX, blastY, 0);
            } else {
                eraseBlast(graphics, blastX, blastY);
            }
            redrawInvadersNearHit(graphics);
        }
        if (x >= 0) {
            blastX = x;
            blastY = y;
            hitActive = 1;
            hitTimer = 4;
            ResourceUtil.drawImage(graphics, blastImageRed, blastX, blastY, 0);
            redrawInvadersNearHit(graphics);
        }
    }

    /**
     * Draws the ground line pixel by pixel from groundBits, once until groundDrawn is cleared: set
     * bits red (white in monochrome), clear bits black.
     */
    private static void drawGroundRow(Graphics graphics) {
        if (groundDrawn == 0) {
            groundDrawn = 1;
            for (int i = 0; i < groundBits.length; i++) {
                for (int bit = 0; bit < 8; bit++) {
                    if ((groundBits[i] >> bit & 1) == 0) {
                        ResourceUtil.setColor(graphics, 0);
                    } else if (monochrome == 0) {
                        ResourceUtil.setColor(graphics, 16711680);
                    } else {
                        ResourceUtil.setColor(graphics, 16777215);
                    }
                    graphics.drawLine(i * 8 + (7 - bit), baselineY, i * 8 + (7 - bit), baselineY);
                }
            }
        }
    }

    /**
     * Two-call effect shared by all bombs: the first call draws the red blast and returns 0; the
     * next waits 30 ms, erases an area the size of invaderExplodeImage and returns 1.
     * explodeToggle starts at 1, so the first call draws.
     */
    private static byte drawGroundHit(Graphics graphics, int x, int y) {
        switch (explodeToggle ^= 1) {
            case 0:
                if (monochrome == 0) {
                    ResourceUtil.setColor(graphics, 16711680);
                } else {
                    ResourceUtil.setColor(graphics, 16777215);
                }
                ResourceUtil.drawImage(graphics, blastImageRed, x - fontScale, y, 0);
                return 0;
            case 1:
                try {
                    Thread.sleep(30L);
                } catch (Exception e) {
                }
                if (plainDraw == 1) {
                    ResourceUtil.setColor(graphics, 0);
                    fillRect(graphics, x - fontScale, y, invaderExplodeImage.getWidth(), invaderExplodeImage.getHeight());
                } else {
                    graphics.setClip(x - fontScale, y, invaderExplodeImage.getWidth(), invaderExplodeImage.getHeight());
                    ResourceUtil.drawImage(graphics, groundImage, 0, backgroundY, 1);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                }
                return 1;
            default:
                return 1;
        }
    }

    /**
     * Two-call effect for a bomb meeting the cannon shot; with no image it ends at once. Only
     * plain drawing paints or clears anything, but both calls still happen, and the second parks
     * the shot on the cannon.
     */
    private static byte drawShotClash(Graphics graphics, int x, int y) {
        if (hitShotImage == null) {
            return 1;
        }
        switch (hitShotToggle ^= 1) {
            case 0:
                if (plainDraw == 1) {
                    ResourceUtil.setColor(graphics, rowColor(y));
                    fillRect(graphics, x, y, hitShotImage.getWidth(), hitShotImage.getHeight());
                    ResourceUtil.drawImage(graphics, hitShotImage, x, y, 0);
                }
                return 0;
            case 1:
                if (plainDraw == 1) {
                    ResourceUtil.setColor(graphics, 0);
                    fillRect(graphics, x, y, hitShotImage.getWidth(), hitShotImage.getHeight());
                }
                cannonShotSprite.setPosition(cannonX + cannonSprite.width / 2, shotY = cannonY);
                return 1;
            default:
                return 1;
        }
    }

    /**
     * Runs only on odd passes, so each phase spans two paintGameFrame calls. Phase 0 erases the
     * invader's cell and draws the explosion frame for its colour band; phase 1 waits 30 ms,
     * erases it and parks the shot. checkInvaderHit sets the phase to 1, so the first flip gives
     * 0.
     */
    private static byte drawInvaderExplosion(Graphics graphics, int x, int y) {
        if (frameParity != 1) {
            return 0;
        }
        switch (invaderSheetPhase ^= 1) {
            case 0:
                if (plainDraw == 1 || y < backgroundY) {
                    ResourceUtil.setColor(graphics, 0);
                    fillRect(graphics, x, y, invaderSheet.width, invaderSheet.height);
                } else {
                    graphics.setClip(x, y, invaderSheet.width, invaderSheet.height);
                    ResourceUtil.drawImage(graphics, groundImage, 0, backgroundY, 1);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                }
                int frameColor = 0;
                switch (rowColor(y)) {
                    case 65280:
                        frameColor = 4;
                        break;
                    case 65535:
                        frameColor = 3;
                        break;
                    case 16711680:
                        frameColor = 0;
                        break;
                    case 16711935:
                        frameColor = 2;
                        break;
                    case 16776960:
                        frameColor = 1;
                        break;
                    case 16777215:
                        frameColor = 5;
                        break;
                    default:
                        break;
                }
                invaderSheet.setFrame(frameColor);
                invaderSheet.setPosition(x, y);
                invaderSheet.paint(graphics);
                return 0;
            case 1:
                try {
                    Thread.sleep(30L);
                } catch (Exception e) {
                }
                if (plainDraw == 1 || y < backgroundY) {
                    ResourceUtil.setColor(graphics, 0);
                    fillRect(graphics, x, y, invaderSheet.width, invaderSheet.height);
                } else {
                    graphics.setClip(x, y, invaderSheet.width, invaderSheet.height);
                    ResourceUtil.drawImage(graphics, groundImage, 0, backgroundY, 1);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                }
                cannonShotSprite.setPosition(cannonX + cannonSprite.width / 2, shotY = cannonY);
                return 1;
            default:
                return 1;
        }
    }

    /**
     * Same pixel repaint as eraseBlast, driven by the shot blast mask.
     */
    private static void eraseCannonBlast(Graphics graphics, int x, int y) {
        for (int i = 0; i < cannonBlastMask.length; i++) {
            for (int bit = 0; bit < 8; bit++) {
                if ((cannonBlastMask[i] >> bit & 1) == 1) {
                    if (y >= backgroundY) {
                        graphics.setClip(x + 8 - bit - 1, y + i, 1, 1);
                        ResourceUtil.drawImage(graphics, groundImage, 0, backgroundY, 1);
                    } else {
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        ResourceUtil.setColor(graphics, 0);
                        fillRect(graphics, x + 8 - bit - 1, y + i, 1, 1);
                    }
                }
            }
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Odd passes only: phase 0 draws the red shot blast; phase 1 covers it (plain drawing) or
     * repaints its masked pixels, then parks the shot.
     */
    private static byte drawShieldHit(Graphics graphics, int x, int y) {
        if (frameParity != 1) {
            return 0;
        }
        switch (cannonBlastToggle ^= 1) {
            case 0:
                if (cannonBlastImageRed != null) {
                    ResourceUtil.drawImage(graphics, cannonBlastImageRed, x, y, 0);
                }
                return 0;
            case 1:
                if (plainDraw == 1) {
                    if (cannonBlastImage != null) {
                        ResourceUtil.drawImage(graphics, cannonBlastImage, x, y, 0);
                    }
                } else {
                    eraseCannonBlast(graphics, x, y);
                }
                cannonShotSprite.setPosition(cannonX + cannonSprite.width / 2, shotY = cannonY);
                return 1;
            default:
                return 1;
        }
    }

    /**
     * Odd passes only: phase 0 draws the top-of-screen hit image on a box of the local band
     * colour; phase 1 clears the box and parks the shot. Both offset x by fontScale.
     */
    private static byte drawCeilingHit(Graphics graphics, int x, int y) {
        if (frameParity != 1) {
            return 0;
        }
        switch (cannonHitToggle ^= 1) {
            case 0:
                ResourceUtil.setColor(graphics, rowColor(y));
                fillRect(graphics, x - fontScale, y, cannonHitImage.getWidth(), cannonHitImage.getHeight());
                ResourceUtil.drawImage(graphics, cannonHitImage, x - fontScale, y, 0);
                return 0;
            case 1:
                ResourceUtil.setColor(graphics, 0);
                fillRect(graphics, x - fontScale, y, cannonHitImage.getWidth(), cannonHitImage.getHeight());
                cannonShotSprite.setPosition(cannonX + cannonSprite.width / 2, shotY = cannonY);
                return 1;
            default:
                return 1;
        }
    }

    /**
     * Repaints each invader whose horizontal span contains hitX and whose bottom reaches hitY or
     * lower, so a blast drawn over it does not leave a gap.
     */
    private static void redrawInvadersNearHit(Graphics graphics) {
        for (int i = 0; i < invaders.length; i++) {
            if (invaders[i] != null && invaders[i].y + 16 >= hitY && invaders[i].x <= hitX && invaders[i].x + 28 >= hitX) {
                invaders[i].setFrame(invaders[i].frame);
                invaders[i].paint(graphics);
            }
        }
    }

    /**
     * Bit 4 of KeyInput.keyStates moves left and bit 8 moves right, at cannonSpeed, which never
     * exceeds 1. Reaching either limit clears the pressed bits, so a held key stops at the edge.
     */
    private static void moveCannon() {
        // Frozen in the demo, before the formation activates, while dead, after game over and when
        // paused.
        if (formationActive == 0 || cannonDead == 1 || gameOverPending == 1 || paused == 1 || demoMode == 1) {
            return;
        }
        if ((KeyInput.keyStates & 4) != 0) {
            if (cannonSpeed < 1) {
                cannonSpeed++;
            }
            if (cannonX - cannonSpeed > cannonMinX - 1) {
                cannonX -= cannonSpeed;
            }
        } else if ((KeyInput.keyStates & 8) != 0) {
            if (cannonSpeed < 1) {
                cannonSpeed++;
            }
            if (cannonX + cannonSpeed < cannonMaxX + 1) {
                cannonX += cannonSpeed;
            }
        } else {
            cannonSpeed = 0;
        }
        if (cannonX == cannonMinX || cannonX == cannonMaxX) {
            KeyInput.keyStates = 0;
        }
    }

    /**
     * Redraws the header, the bottom row and the lives. Real scores show only in state 5 outside
     * the demo; otherwise zeros.
     */
    private static byte drawScoreBar(Graphics graphics) {
        textPending = 1;
        drawText(graphics, "SCORE (1)", -3, 0, 65535, 0, false);
        drawText(graphics, "HI-SCORE", -2, 0, 255, 0, false);
        if (MainCanvas.state == 5 && demoMode == 0) {
            drawText(graphics, new StringBuffer().append(hiScoreText.toString()).append(" ").toString(), -2, 16, 255, 0, false);
            drawText(graphics, scoreText.toString(), -3, 16, 16777215, 0, false);
        } else {
            drawText(graphics, "00000 ", -2, 16, 255, 0, false);
            drawText(graphics, "  00000", -3, 16, 16777215, 0, false);
        }
        if (playLabel == 1 && demoMode == 0) {
            drawText(graphics, "PLAY PLAYER (1)", -1, -1, 65280, 0, false);
        }
        // Both texts right-align to the edge, so the "1" lands on the last of the two trailing
        // spaces of "CREDIT  " in its own colour.
        drawText(graphics, "CREDIT  ", -2, -2, 16711935, 0, false);
        drawText(graphics, "1", -2, -2, 65535, 0, false);
        drawLives(graphics);
        return 0;
    }

    /**
     * Borrows the cannon sprite, saving its position and frame sequence. Draws livesLeft - 1 icons
     * starting at x = 3 glyph widths. Clears the remaining slots up to initialLives + 2 or half
     * the screen, then restores the sprite.
     */
    private static void drawLives(Graphics graphics) {
        short savedX = 0;
        short savedY = 0;
        short[] savedSequence = null;
        if (cannonSprite != null) {
            savedX = cannonSprite.x;
            savedY = cannonSprite.y;
            savedSequence = cannonSprite.sequence;
            cannonSprite.setSequence((short[]) null);
        }
        drawText(graphics, String.valueOf(livesLeft), -3, -2, 65535, 0, false);
        // Icons use frame 2 while the cannon is dead, else frame 0.
        if (cannonDead == 1) {
            if (cannonSprite != null) {
                cannonSprite.setFrame(2);
            }
        } else if (cannonSprite != null) {
            cannonSprite.setFrame(0);
        }
        int i = 0;
        while (i < initialLives - 1 + 3) {
            if (cannonSprite != null && 3 * (10 + fontScale) + i * cannonSprite.width > screenWidth / 2) {
                break;
            }
            if (i < livesLeft - 1) {
                if (cannonSprite != null) {
                    cannonSprite.setPosition(3 * (10 + fontScale) + i * cannonSprite.width, baselineY + 1);
                    cannonSprite.paint(graphics);
                }
            } else {
                ResourceUtil.setColor(graphics, 0);
                if (cannonSprite != null) {
                    fillRect(graphics, 3 * (10 + fontScale) + i * cannonSprite.width, baselineY + 1, cannonSprite.width, cannonSprite.height);
                }
            }
            i++;
        }
        if (cannonSprite != null) {
            // A null saved sequence leaves the sprite with the null sequence set above.
            if (savedSequence != null) {
                cannonSprite.setSequence(savedSequence);
            }
            cannonSprite.setPosition(savedX, savedY);
        }
    }

    /**
     * Runs once, when the score blink ends: clears the middle text row where the play label
     * showed, then redraws the ground line and every shield.
     */
    private static void drawStatusBand(Graphics graphics) {
        ResourceUtil.setColor(graphics, 0);
        fillRect(graphics, 0, screenHeight / 2 - 8, screenWidth, 16);
        groundDrawn = 0;
        drawGroundRow(graphics);
        drawBunkers(graphics, -1);
    }

    /**
     * With from -1, draws every pixel of every shield; with a shield index, only blanks the
     * cleared pixels of that one shield. Pixels are read most significant bit first, 44 per row.
     */
    private static void drawBunkers(Graphics graphics, int from) {
        int rowIndex = 0;
        int start;
        int end;
        if (from != -1) {
            end = (start = from * (bunkerColumns * bunkerHeight)) + bunkerColumns * bunkerHeight;
        } else {
            start = 0;
            end = bunkerBits.length;
        }
        // Each row spans 6 bytes but only 44 bits are read: the inner loop advances start 5 times,
        // leaving it on the row's last byte, and the loop's start++ moves to the next row.
        // rowIndex restarts every bunkerHeight rows, in step with the next shield.
        for (; start < end; start++) {
            int x = bunkerStartX + start / (bunkerColumns * bunkerHeight) * bunkerSpacing;
            int y = bunkerTop + rowIndex;
            int bit = 7;
            for (int col = 0; col < 44; col++) {
                if (bit == -1) {
                    bit = 7;
                    start++;
                }
                if (from == -1) {
                    if (plainDraw == 1) {
                        if ((bunkerBits[start] >> bit & 1) == 0) {
                            ResourceUtil.setColor(graphics, 0);
                        } else if (monochrome == 0) {
                            ResourceUtil.setColor(graphics, 16711680);
                        } else {
                            ResourceUtil.setColor(graphics, 16777215);
                        }
                        graphics.drawLine(x + col, y, x + col, y);
                    } else if ((bunkerBits[start] >> bit & 1) == 0) {
                        // With the ground image behind, cleared pixels at or below backgroundY are
                        // repainted from it.
                        if (y >= backgroundY) {
                            graphics.setClip(x + col, y, 1, 1);
                            ResourceUtil.drawImage(graphics, groundImage, 0, backgroundY, 1);
                        } else {
                            ResourceUtil.setColor(graphics, 0);
                            graphics.drawLine(x + col, y, x + col, y);
                        }
                    } else {
                        ResourceUtil.setColor(graphics, 16711680);
                        graphics.drawLine(x + col, y, x + col, y);
                    }
                } else if (plainDraw == 1) {
                    ResourceUtil.setColor(graphics, 0);
                    if ((bunkerBits[start] >> bit & 1) == 0) {
                        graphics.drawLine(x + col, y, x + col, y);
                    }
                } else if (y >= backgroundY) {
                    graphics.setClip(x + col, y, 1, 1);
                    ResourceUtil.drawImage(graphics, groundImage, 0, backgroundY, 1);
                } else {
                    ResourceUtil.setColor(graphics, 0);
                    if ((bunkerBits[start] >> bit & 1) == 0) {
                        graphics.drawLine(x + col, y, x + col, y);
                    }
                }
                graphics.setClip(0, 0, screenWidth, screenHeight);
                bit--;
            }
            rowIndex++;
            if (rowIndex >= bunkerHeight) {
                rowIndex = 0;
            }
        }
    }

    /**
     * Rebuilds every shield as a full block with rounded top corners and an arch in the bottom 8
     * rows, then ORs fixed patterns into both blast masks, which leaves them unchanged on later
     * calls.
     */
    private static void resetShields() {
        // shift shrinks by one each row, narrowing the corner cut and widening the arch. Example,
        // height 32: row 0 clears 8 px at each side; arch row 0 (shield row 24) clears columns 15
        // to 27; arch row 7 (shield row 31) clears 8 to 34.
        int shift = 8;
        for (int i = 0; i < bunkerBits.length; i++) {
            bunkerBits[i] = -1;
        }
        for (int b = 0; b < bunkerCount; b++) {
            int idx = 0;
            int bit = 7;
            for (int row = 0; row < 8; row++) {
                int col = 0;
                while (col < 44) {
                    // rounded top corners
                    if (col < shift || col >= 44 - shift) {
                        bunkerBits[idx + b * (bunkerHeight * bunkerColumns)] &= ~(1 << bit);
                    }
                    // arch cut out of the bottom rows
                    if (col > 8 + shift - 2 && col < 44 - (8 + shift)) {
                        bunkerBits[idx + (bunkerHeight * bunkerColumns - 8 * bunkerColumns) + b * (bunkerHeight * bunkerColumns)] &= ~(1 << bit);
                    }
                    // After 8 bits the byte index moves on; the extra idx++ after each row skips
                    // the row's partly used last byte.
                    if (bit == 0) {
                        bit = 8;
                        idx++;
                    }
                    col++;
                    bit--;
                }
                bit = 7;
                shift--;
                idx++;
            }
            shift = 8;
        }
        blastMask[0] |= 0x20;
        blastMask[1] |= 0x80;
        blastMask[1] |= 8;
        blastMask[2] |= 0x20;
        blastMask[2] |= 0x10;
        blastMask[2] |= 4;
        blastMask[3] |= 0x40;
        blastMask[3] |= 0x20;
        blastMask[3] |= 0x10;
        blastMask[3] |= 8;
        blastMask[4] |= 0x80;
        blastMask[4] |= 0x20;
        blastMask[4] |= 0x10;
        blastMask[4] |= 8;
        blastMask[5] |= 0x40;
        blastMask[5] |= 0x20;
        blastMask[5] |= 0x10;
        blastMask[5] |= 8;
        blastMask[5] |= 4;
        blastMask[6] |= 0x80;
        blastMask[6] |= 0x20;
        blastMask[6] |= 0x10;
        blastMask[6] |= 8;
        blastMask[7] |= 0x40;
        blastMask[7] |= 0x10;
        blastMask[7] |= 4;
        cannonBlastMask[0] |= 0x80;
        cannonBlastMask[0] |= 8;
        cannonBlastMask[0] |= 1;
        cannonBlastMask[1] |= 0x20;
        cannonBlastMask[1] |= 2;
        cannonBlastMask[2] |= 0x40;
        cannonBlastMask[2] |= 0x20;
        cannonBlastMask[2] |= 0x10;
        cannonBlastMask[2] |= 8;
        cannonBlastMask[2] |= 4;
        cannonBlastMask[2] |= 2;
        cannonBlastMask[3] = -1;
        cannonBlastMask[4] = -1;
        cannonBlastMask[5] = -1;
        cannonBlastMask[6] |= 0x40;
        cannonBlastMask[6] |= 0x20;
        cannonBlastMask[6] |= 0x10;
        cannonBlastMask[6] |= 8;
        cannonBlastMask[6] |= 4;
        cannonBlastMask[6] |= 2;
        cannonBlastMask[7] |= 0x20;
        cannonBlastMask[7] |= 4;
        cannonBlastMask[8] |= 0x80;
        cannonBlastMask[8] |= 0x10;
        cannonBlastMask[8] |= 1;
    }

    /**
     * When an invader's bottom reaches the shields, clears whole bytes of shield rows from the top
     * down to that bottom. For each of three points on the invader (offsets 0, 14 and 28) that
     * falls inside a shield, every byte column from the one holding the point rightwards is
     * cleared. Example: a point 10 px into a shield clears bytes 1 to 5 of each row.
     */
    private static void clearShieldColumn(int invader) {
        int bottom = invaders[invader].y + 16 - bunkerTop;
        for (int b = 0; b < bunkerCount; b++) {
            int left = bunkerStartX + b * bunkerSpacing;
            for (int offset = 0; offset <= 28; offset += 14) {
                if (invaders[invader].x + offset >= left && invaders[invader].x + offset <= left + 44) {
                    for (int band = 1; band <= bunkerColumns; band++) {
                        if (invaders[invader].x + offset - left < band * 8) {
                            for (int idx = band - 1; idx < bottom * bunkerColumns + (band - 1); idx += bunkerColumns) {
                                bunkerBits[idx + b * (bunkerColumns * bunkerHeight)] = 0;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Finds the shield whose 0 to 44 px span holds x, with 44 folded onto 43, and tests that
     * pixel's bit. Example: 19 px in is byte 2, bit 7 - 3 = 4. A hit carves the bomb blast
     * starting 4 rows above the pixel and returns 1.
     */
    private static byte checkBombHitShield(int x, int y) {
        int bitIndex = 0;
        int byteBase = 0;
        int hit = 0;
        if (y >= bunkerTop && y <= bunkerTop + bunkerHeight - 1) {
            int b;
            for (b = 0; b < bunkerCount; b++) {
                if (x <= bunkerStartX + b * bunkerSpacing + 44 && x >= bunkerStartX + b * bunkerSpacing) {
                    bitIndex = x - (bunkerStartX + b * bunkerSpacing);
                    byteBase = b * (bunkerColumns * bunkerHeight);
                    hit = 1;
                    break;
                }
            }
            if (hit == 0) {
                return 0;
            }
            if (bitIndex == 44) {
                bitIndex--;
            }
            int rowBase = byteBase + (y - bunkerTop) * bunkerColumns;
            if ((bunkerBits[rowBase + bitIndex / 8] >> 7 - (bitIndex - bitIndex / 8 * 8) & 1) == 1) {
                carveShield(rowBase - 4 * bunkerColumns, bitIndex, b + 1);
                return 1;
            }
            return 0;
        }
        return 0;
    }

    /**
     * Same test with the span limited to 0 to 43; a hit carves the shot blast starting 5 rows
     * above the pixel.
     */
    private static byte checkShotHitShield(int x, int y) {
        int bitIndex = 0;
        int byteBase = 0;
        int hit = 0;
        if (y >= bunkerTop && y <= bunkerTop + bunkerHeight - 1) {
            int b;
            for (b = 0; b < bunkerCount; b++) {
                if (x <= bunkerStartX + b * bunkerSpacing + 44 - 1 && x >= bunkerStartX + b * bunkerSpacing) {
                    bitIndex = x - (bunkerStartX + b * bunkerSpacing);
                    byteBase = b * (bunkerColumns * bunkerHeight);
                    hit = 1;
                    break;
                }
            }
            if (hit == 0) {
                return 0;
            }
            if (bitIndex == 44) {
                bitIndex--;
            }
            int rowBase = byteBase + (y - bunkerTop) * bunkerColumns;
            if ((bunkerBits[rowBase + bitIndex / 8] >> 7 - (bitIndex - bitIndex / 8 * 8) & 1) == 1) {
                carveShotShield(rowBase - 5 * bunkerColumns, bitIndex, b + 1);
                return 1;
            }
            return 0;
        }
        return 0;
    }

    /**
     * Clears the blast mask from the shield bits, one mask row per shield row from byte start,
     * with the mask's left edge at shield column x after centring. Bytes outside the target shield
     * are skipped, so blasts near its top or bottom are cut off. A negative x starts at mask bit 7
     * + x. Example: x -3 maps shield columns 0 to 4 to mask bits 4 to 0.
     */
    private static void carveShield(int start, int x, int bunker) {
        if (blastImage != null) {
            x -= blastImage.getWidth() / 2;
        }
        int bitPos = 0;
        int bitNo = 7;
        if (x < 0) {
            bitNo = 7 + x;
        }
        for (int row = 0; row < blastMask.length; row++) {
            for (int col = 0; col < 44; col++) {
                if (start >= (bunker - 1) * (bunkerColumns * bunkerHeight) && start < bunker * (bunkerColumns * bunkerHeight)) {
                    if (col >= x && col < x + 8) {
                        if ((blastMask[row] >> bitNo & 1) == 1) {
                            bunkerBits[start] &= ~(1 << 7 - bitPos);
                        }
                        bitNo--;
                    }
                    if (bitNo == -1) {
                        bitNo = 7;
                    }
                }
                bitPos++;
                if (bitPos == 8) {
                    start++;
                    bitPos = 0;
                }
            }
            bitPos = 0;
            bitNo = 7;
            if (x < 0) {
                bitNo = 7 + x;
            }
            // Steps off the row's partly used last byte onto the next row, as in drawBunkers.
            start++;
        }
    }

    /**
     * Same carve with the shot blast mask, centred using the shot blast image.
     */
    private static void carveShotShield(int start, int x, int bunker) {
        if (cannonBlastImage != null) {
            x -= cannonBlastImage.getWidth() / 2;
        }
        int bitPos = 0;
        int bitNo = 7;
        if (x < 0) {
            bitNo = 7 + x;
        }
        for (int row = 0; row < cannonBlastMask.length; row++) {
            for (int col = 0; col < 44; col++) {
                if (start >= (bunker - 1) * (bunkerColumns * bunkerHeight) && start < bunker * (bunkerColumns * bunkerHeight)) {
                    if (col >= x && col < x + 8) {
                        if ((cannonBlastMask[row] >> bitNo & 1) == 1) {
                            bunkerBits[start] &= ~(1 << 7 - bitPos);
                        }
                        bitNo--;
                    }
                    if (bitNo == -1) {
                        bitNo = 7;
                    }
                }
                bitPos++;
                if (bitPos == 8) {
                    start++;
                    bitPos = 0;
                }
            }
            bitPos = 0;
            bitNo = 7;
            if (x < 0) {
                bitNo = 7 + x;
            }
            start++;
        }
    }

    /**
     * During the start-of-wave label, blinks the score until drawText completes and returns 1,
     * which starts play; the demo returns 1 at once. Later, redraws the score when it changed and,
     * when it passes the high score, updates and redraws the high score in formatHiScore's format.
     */
    private static byte updateStatus(Graphics graphics) {
        if (playLabel == 1) {
            if (demoMode == 1) {
                playLabel = 0;
                return 1;
            }
            if (drawText(graphics, scoreText.toString(), -3, 16, 16777215, 1, false) == 1) {
                playLabel = 0;
                return 1;
            }
        } else {
            if (demoMode == 1) {
                return 0;
            }
            if (score != lastScore) {
                lastScore = score;
                formatScore();
                drawText(graphics, scoreText.toString(), -3, 16, 16777215, 0, false);
                if (score > hiScore) {
                    hiScoreChanged = 1;
                    hiScore = score;
                    hiScoreText.delete(0, 5);
                    if (hiScore >= 100000) {
                        hiScoreText.append(hiScore / 1000).append("K");
                    } else {
                        hiScoreText.append(hiScore);
                    }
                    int length = hiScoreText.length();
                    for (int i = 0; i < 5 - length; i++) {
                        hiScoreText.insert(i, 0);
                    }
                    drawText(graphics, new StringBuffer().append(hiScoreText.toString()).append(" ").toString(), -2, 16, 255, 0, false);
                }
            }
        }
        return 0;
    }

    /**
     * Rebuilds scoreText: 100000 and above as thousands plus K, padded with leading zeros to 5
     * characters, then prefixed with two spaces. Examples: 1234 becomes "  01234"; 123456 becomes
     * "  0123K".
     */
    private static void formatScore() {
        scoreText.delete(0, 7);
        if (score >= 100000) {
            scoreText.append(score / 1000).append("K");
        } else {
            scoreText.append(score);
        }
        int length = scoreText.length();
        for (int i = 0; i < 5 - length; i++) {
            scoreText.insert(i, 0);
        }
        scoreText.insert(0, " ");
        scoreText.insert(1, " ");
    }

    /**
     * Same zero padding and K form, without the leading spaces.
     */
    private static void formatHiScore() {
        // Example: 950 becomes "00950".
        hiScoreText.delete(0, 5);
        if (hiScore >= 100000) {
            hiScoreText.append(hiScore / 1000).append("K");
        } else {
            hiScoreText.append(hiScore);
        }
        int length = hiScoreText.length();
        for (int i = 0; i < 5 - length; i++) {
            hiScoreText.insert(i, 0);
        }
    }

    /**
     * Moves one invader per call, the one at the cursor, by placing it in its cell for the current
     * formationX and formationY. Once the sweep's last cell moves, moveFormation shifts the
     * formation for the next sweep. It also eats shields, detects invasion and computes the bounds
     * moveFormation uses.
     */
    private static void stepFormation(Graphics graphics) {
        if (playing == 0 || cannonDead == 1) {
            return;
        }
        maxCol = -1;
        minCol = columns;
        touchedCannon = 0;
        minRow = -1;
        maxRow = -1;
        // Scans the grid: maxCol, minRow and maxRow from a forward pass, minCol from a backward
        // pass per row. touchedCannon is set for any invader that, one drop lower, would reach the
        // cannon while spanning its centre.
        for (int row = 0; row < 5; row++) {
            for (int col = 0; col < columns; col++) {
                int index = row * columns + col;
                if (invaders[index] != null) {
                    if (col > maxCol) {
                        maxCol = col;
                    }
                    if (invaders[index].y + 16 + descentStep - 1 >= cannonY && cannonSprite != null && invaders[index].x < cannonX + cannonSprite.width / 2
                            && invaders[index].x + 28 > cannonX + cannonSprite.width / 2) {
                        touchedCannon = 1;
                    }
                    if (minRow == -1) {
                        minRow = index / columns;
                    }
                    maxRow = index / columns;
                }
            }
            for (int col = columns - 1; col >= 0; col--) {
                if (invaders[row * columns + col] != null && col < minCol) {
                    minCol = col;
                }
            }
        }
        // No invader left: flags the wave as cleared and moves nothing.
        if (maxCol == -1) {
            allGone = 1;
            return;
        }
        sweepDone = 0;
        // Skips empty cells in step order; the loop ends because at least one invader exists.
        // Passing the sweep's last cell, the top row's maxCol, still ends the sweep.
        while (invaders[cursorRow * columns + cursorCol] == null) {
            if (cursorRow == minRow && cursorCol == maxCol) {
                sweepDone = 1;
            }
            cursorCol++;
            if (cursorCol >= columns) {
                cursorRow--;
                if (cursorRow < minRow) {
                    cursorRow = maxRow;
                }
                cursorCol = 0;
            }
        }
        if (cursorRow == minRow && cursorCol == maxCol) {
            sweepDone = 1;
        }
        // Example: formationOffset 0, formationX 24, gridLeft 3, columnGap 3 and cursorCol 2 give
        // cellX = 24 + 2 * 31 + 3 = 89. With formationY 0, rowGap 1, formationTop 35 and cursorRow
        // 4, cellY = 4 * 17 + 35 = 103.
        cellX = formationOffset + formationX + cursorCol * (28 + columnGap) + gridLeft;
        cellY = formationY + cursorRow * (16 + rowGap) + formationTop;
        // After a drop the invader's old image lies above its new cell; this clears the
        // descentStep + descentOffset rows above it.
        if (bounceFlag == 1) {
            if (plainDraw == 1 || cellY - descentStep < backgroundY) {
                graphics.setColor(0);
                fillRect(graphics, cellX, cellY - descentStep - descentOffset, 28, descentStep + descentOffset);
            } else {
                graphics.setClip(cellX, cellY - descentStep - descentOffset, 28, descentStep + descentOffset);
                ResourceUtil.drawImage(graphics, groundImage, 0, backgroundY, 1);
                graphics.setClip(0, 0, screenWidth, screenHeight);
            }
        }
        selectedIndex = cursorRow * columns + cursorCol;
        selectedInvader = invaders[selectedIndex];
        // The new cell's bottom is tested against the shield band, while clearShieldColumn
        // measures the invader at its current spot.
        if (cellY + 16 > bunkerTop && cellY + 16 <= bunkerTop + bunkerHeight) {
            clearShieldColumn(selectedIndex);
        }
        // Erases the old image. With the ground image and lowRowAlive set, the repainted area is
        // 26 px wide, leaving out 2 px at the left when moving right and at the right when moving
        // left.
        if (plainDraw == 1 || cellY < backgroundY) {
            ResourceUtil.setColor(graphics, 0);
            fillRect(graphics, selectedInvader.x, selectedInvader.y, 28, 16);
        } else {
            if (lowRowAlive == 0) {
                graphics.setClip(selectedInvader.x, selectedInvader.y, 28, 16);
            } else if (formationSpeed < 0) {
                graphics.setClip(selectedInvader.x, selectedInvader.y, 26, 16);
            } else {
                graphics.setClip(selectedInvader.x + 2, selectedInvader.y, 26, 16);
            }
            ResourceUtil.drawImage(graphics, groundImage, 0, backgroundY, 1);
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }
        // Position first: spriteFrame reads the new y to pick the colour band.
        selectedInvader.setPosition(cellX, cellY);
        selectedInvader.setFrame(spriteFrame(selectedIndex));
        invaderFlip[selectedIndex] ^= 1;
        selectedInvader.paint(graphics);
        // An invader whose bottom passes the cannon's top kills the cannon; updateDeath then ends
        // the game because the last moved cell is within 28 px of the cannon.
        if (cellY + 16 > cannonY) {
            frameDirty = 1;
            cannonDead = 1;
            if (vibrationSetting == 0) {
                Vibrator.vibrate(500);
            }
        }
        // A sweep shorter than 10 steps turns fastDrop on for the rest of the wave.
        if (sweepDone == 1) {
            moveFormation();
            if (frameCounter < 10) {
                fastDrop = 1;
            }
            frameCounter = 0;
        }
        // Next cell: rightwards to maxCol, then minCol of the row above, wrapping from minRow back
        // to maxRow.
        cursorCol++;
        if (cursorCol > maxCol) {
            cursorCol = minCol;
            cursorRow--;
            if (cursorRow < minRow) {
                cursorRow = maxRow;
            }
        }
    }

    /**
     * Called once per finished sweep: shifts the formation sideways by formationSpeed or, when
     * that would cross an edge, reverses, drops it and sets bounceFlag. frameCounter of 1 marks a
     * one-step sweep, which switches to the fast speeds.
     */
    private static void moveFormation() {
        if (frameCounter == 1 && lowRowAlive == 0) {
            for (int i = 0; i < invaders.length; i++) {
                if (invaders[i] != null && i >= columns * 3) {
                    lowRowAlive = 1;
                    break;
                }
            }
        }
        if (bounceFlag == 1) {
            bounceFlag = 0;
        }
        if (frameCounter == 1 && formationSpeed > 0 && formationSpeed != 4) {
            formationSpeed = 4;
            speedUnit = 4;
        }
        // Moves sideways while the leftmost living column stays at or right of gridLeft and the
        // rightmost ends by screenWidth - gridLeft - 28. Example: width 240, 6 columns, gridLeft 3
        // give a right limit of 209, so moves continue while formationX + speed stays at most 51.
        if (formationOffset + formationX + minCol * (28 + columnGap) + gridLeft + formationSpeed >= gridLeft
                && formationOffset + formationX + maxCol * (28 + columnGap) + gridLeft + formationSpeed <= screenWidth - gridLeft - 28) {
            formationX += formationSpeed;
            bounceCount++;
            if (bounceCount == 2) {
                formationActive = 1;
            }
            return;
        }
        // Edge reached: reverse. A one-step sweep sets the fast pair, +4 and -3.
        formationSpeed *= -1;
        if (frameCounter == 1) {
            if (formationSpeed > 0) {
                speedUnit = 4;
                formationSpeed = 4;
            } else {
                speedUnit = 3;
                formationSpeed = -3;
            }
        }
        // Example: descentStep 4 and formationY 20 give (20 + 4) / 4 = 6, over 5, so drops become
        // 16 px.
        if (descentStep != 16 && (formationY + descentStep) / descentStep > maxDescentRows) {
            descentStep = 16;
        }
        descentOffset = 0;
        // When bottom rows have emptied since the last drop, moves the formation down rowGap per
        // emptied row. Example: lastRow 4, maxRow 3, rowGap 1 adds 1 px. Skipped when
        // defaultDescent equals rowGap.
        if (defaultDescent != rowGap && maxRow != lastRow) {
            descentOffset = (lastRow - maxRow) * rowGap;
            formationY += descentOffset;
            lastRow = maxRow;
        }
        formationY += descentStep;
        bounceFlag = 1;
    }

    /**
     * Maps a y coordinate to one of six RGB colours, so sprites tint by height. The rules in
     * order: all white in monochrome; all red (0xFF0000) while the cannon is dead; magenta above
     * formationTop; then bands one invader row tall (16 + rowGap) taken from the end of rowColors
     * downwards; red from bunkerTop down; yellow for any gap left. Callers switch on exactly these
     * six values, so a new colour here needs a case in each switch.
     */
    private static int rowColor(int y) {
        if (monochrome == 1) {
            return 16777215;
        }
        if (cannonDead == 1) {
            return 16711680;
        }
        if (y < formationTop) {
            return 16711935;
        }
        // Example: formationTop 35 and rowGap 1 give limits 19, 36, 53; y 40 passes the first two
        // and returns rowColors[6].
        int limit = formationTop - 16;
        int colorIndex = rowColors.length - 1;
        for (; limit < bunkerTop && colorIndex >= 0; limit += rowGap + 16, colorIndex--) {
            if (y <= limit) {
                return rowColors[colorIndex];
            }
        }
        if (y >= bunkerTop) {
            return 16711680;
        }
        return 16776960;
    }

    /**
     * Erases the cannon's last drawn spot and paints it at cannonX; does nothing until the
     * formation is active.
     */
    private static void drawCannon(Graphics graphics) {
        if (formationActive == 0) {
            return;
        }
        if (plainDraw == 1) {
            ResourceUtil.setColor(graphics, 0);
            fillRect(graphics, cannonSprite.x, cannonSprite.y, cannonSprite.width, cannonSprite.height);
        } else {
            graphics.setClip(cannonSprite.x, cannonSprite.y, cannonSprite.width, cannonSprite.height);
            ResourceUtil.drawImage(graphics, groundImage, 0, backgroundY, 1);
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }
        cannonSprite.setPosition(cannonX, cannonY);
        cannonSprite.paint(graphics);
    }

    /**
     * Starts a shot from the cannon's top centre when none is flying and 100 ms have passed since
     * the last invader kill, and clears the previous shot's hit flags.
     */
    private static void fireCannon() {
        if (cannonFiring != 1 && shotCooldownTime + 100L <= System.currentTimeMillis()) {
            scoreIndex++;
            if (scoreIndex >= ufoScores.length) {
                scoreIndex = 0;
            }
            if (cannonSprite != null) {
                shotX = cannonX + cannonSprite.width / 2;
            }
            cannonShotSprite.setPosition(cannonX + cannonSprite.width / 2, shotY = cannonY);
            invaderHit = 0;
            ceilingHit = 0;
            shieldHit = 0;
            cannonFiring = 1;
        }
    }

    /**
     * Runs the shot as a small state machine. A set hit flag plays its effect until the effect
     * reports done, which ends the shot. With no flag the shot flies 6 px up, testing invaders
     * before and after the move, then the shields pixel by pixel, the UFO and the top of the play
     * area.
     */
    private static void updateCannonShot(Graphics graphics) {
        if (cannonFiring == 0) {
            return;
        }
        if (invaderHit == 1) {
            if (drawInvaderExplosion(graphics, shotX, shotY) == 1) {
                // Clearing the last invader ends the wave only after its explosion finishes.
                if (allGone == 1) {
                    waveEnding = 1;
                }
                shotCooldownTime = System.currentTimeMillis();
                cannonFiring = 0;
                invaderHit = 0;
            }
        } else if (ufoHit == 1) {
            if (animateUfoScore(graphics) == 1) {
                cannonFiring = 0;
                ufoHit = 0;
            }
        } else if (ceilingHit == 1) {
            // When 32 plus the hit image's height passes the formation's current top, the shot
            // ends without the effect.
            if (32 + cannonHitImage.getHeight() > formationTop + formationY) {
                cannonFiring = 0;
                ceilingHit = 0;
                cannonShotSprite.setPosition(cannonX + cannonSprite.width / 2, shotY = cannonY);
                return;
            }
            if (drawCeilingHit(graphics, shotX, shotY) == 1) {
                cannonFiring = 0;
                ceilingHit = 0;
            }
        } else if (cannonShotHit == 1) {
            if (drawShotClash(graphics, shotX, shotY) == 1) {
                cannonFiring = 0;
                cannonShotHit = 0;
            }
        } else if (shieldHit == 1) {
            // The blast is centred on the shot, 5 px plus hitDepth above its current position.
            if (cannonBlastImage != null && drawShieldHit(graphics, shotX - cannonBlastImage.getWidth() / 2, shotY - 5 - hitDepth) == 1) {
                cannonFiring = 0;
                shieldHit = 0;
            }
        } else {
            // Erases the 1 x 4 strip where the previous call drew the shot, before it moved up 6.
            if (plainDraw == 1 || shotY + 6 <= backgroundY) {
                ResourceUtil.setColor(graphics, 0);
                fillRect(graphics, shotX, shotY + 6, 1, 4);
            } else {
                graphics.setClip(shotX, shotY + 6, 1, 4);
                ResourceUtil.drawImage(graphics, groundImage, 0, backgroundY, 1);
                graphics.setClip(0, 0, screenWidth, screenHeight);
            }
            if (checkInvaderHit(graphics) == 1) {
                return;
            }
            int colorIndex = 0;
            switch (rowColor(shotY)) {
                case 65280:
                    colorIndex = 4;
                    break;
                case 65535:
                    colorIndex = 3;
                    break;
                case 16711680:
                    colorIndex = 0;
                    break;
                case 16711935:
                    colorIndex = 2;
                    break;
                case 16776960:
                    colorIndex = 1;
                    break;
                case 16777215:
                    colorIndex = 5;
                    break;
                default:
                    break;
            }
            // Frame chosen by the colour band at the shot's height.
            cannonShotSprite.setFrame(colorIndex);
            cannonShotSprite.setPosition(shotX, shotY);
            cannonShotSprite.paint(graphics);
            shotY -= 6;
            // Tests each of the 6 pixels just crossed; hitDepth records how far up the hit was.
            for (int i = 0; i < 6; i++) {
                if (checkShotHitShield(shotX, shotY - i) == 1) {
                    hitDepth = i;
                    ResourceUtil.setColor(graphics, 0);
                    if (plainDraw == 1) {
                        if (cannonShotSprite != null) {
                            fillRect(graphics, shotX, shotY + 6, cannonShotSprite.width, cannonShotSprite.height);
                        }
                    } else {
                        graphics.setClip(shotX, shotY + 6, cannonShotSprite.width, cannonShotSprite.height);
                        ResourceUtil.drawImage(graphics, groundImage, 0, backgroundY, 1);
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                    }
                    cannonBlastToggle = 1;
                    shieldHit = 1;
                    return;
                }
            }
            if (checkInvaderHit(graphics) == 1) {
                return;
            }
            if (ufoActive == 1 && ufoSprite != null && cannonShotSprite != null && cannonShotSprite.collidesWith(ufoSprite)) {
                ResourceUtil.setColor(graphics, 0);
                fillRect(graphics, shotX, shotY + 6, 1, 4);
                ufoHit = 1;
                ufoActive = 0;
                return;
            }
            // Coming within 6 px of the UFO's line ends the shot with the ceiling effect.
            if (shotY - 6 <= ufoY) {
                ceilingHit = 1;
                cannonHitToggle = 1;
                ResourceUtil.setColor(graphics, 0);
                fillRect(graphics, shotX, shotY + 6, 1, 4);
            }
        }
    }

    /**
     * Finds the first invader the shot overlaps, removes it, moves shotX and shotY to it for the
     * explosion and scores by row. Example: with 6 columns, index 8 is row 1 and scores 20.
     */
    private static final byte checkInvaderHit(Graphics graphics) {
        for (int i = 0; i < columns * 5; i++) {
            if (invaders[i] != null && cannonShotSprite != null && cannonShotSprite.collidesWith(invaders[i])) {
                invaderHit = 1;
                invaderSheetPhase = 1;
                if (plainDraw == 1 || shotY + 6 < backgroundY) {
                    ResourceUtil.setColor(graphics, 0);
                    fillRect(graphics, shotX, shotY + 6, 1, 4);
                } else {
                    graphics.setClip(shotX, shotY + 6, 1, 4);
                    ResourceUtil.drawImage(graphics, groundImage, 0, backgroundY, 1);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                }
                shotX = invaders[i].x;
                shotY = invaders[i].y;
                invaders[i] = null;
                if (i < columns) {
                    addScore(30, graphics);
                } else if (i < 3 * columns) {
                    addScore(20, graphics);
                } else {
                    addScore(10, graphics);
                }
                return 1;
            }
        }
        return 0;
    }

    /**
     * Moves the UFO 2 px per call towards its exit edge; paintGameFrame calls it every third
     * normal pass. Leaving the screen ends the flight and restarts the launch timer.
     */
    private static void updateUfo(Graphics graphics) {
        if (ufoActive == 0 || cannonDead == 1) {
            return;
        }
        if (ufoDirection == 0) {
            if (ufoSprite != null) {
                ufoX -= 2;
                if (ufoX <= -ufoSprite.width) {
                    ufoActive = 0;
                    ufoTimer = 0;
                }
            }
        } else if (ufoSprite != null) {
            ufoX += 2;
            if (ufoX >= screenWidth) {
                ufoActive = 0;
                ufoTimer = 0;
            }
        }
        if (ufoSprite != null) {
            if (cannonDead == 1) {
                ufoSprite.setFrame(1);
            } else {
                ufoSprite.setFrame(0);
            }
            ufoSprite.setPosition(ufoX, ufoY);
            ufoSprite.paint(graphics);
        }
    }

    /**
     * Counts calls in ufoState: at 1 it shows the explosion frame, at 9 erases it, at 10 shows and
     * scores the bonus, at 19 erases it, resets and returns 1. The text x is clamped to 0 when the
     * UFO is partly off the left edge.
     */
    private static byte animateUfoScore(Graphics graphics) {
        if (ufoState != 0) {
            if (ufoState == 1) {
                if (ufoSprite != null) {
                    if (cannonDead == 1) {
                        ufoSprite.setFrame(3);
                    } else {
                        ufoSprite.setFrame(2);
                    }
                    ufoSprite.paint(graphics);
                }
            } else if (ufoState == 9) {
                ResourceUtil.setColor(graphics, 0);
                if (ufoSprite != null) {
                    fillRect(graphics, ufoX, ufoY, ufoSprite.width, ufoSprite.height);
                }
            } else if (ufoState == 10) {
                if (ufoSprite != null) {
                    textPending = 1;
                    if (ufoSprite.x < 0) {
                        drawText(graphics, String.valueOf(ufoScores[scoreIndex]), 0, ufoY, 16711935, 0, false);
                    } else {
                        drawText(graphics, String.valueOf(ufoScores[scoreIndex]), ufoSprite.x, ufoY, 16711935, 0, false);
                    }
                }
                addScore(ufoScores[scoreIndex], graphics);
            } else if (ufoState == 19) {
                ResourceUtil.setColor(graphics, 0);
                if (ufoSprite != null) {
                    if (ufoSprite.x < 0) {
                        // Erases a box the width of the bonus text, clamped to x 0 like the text.
                        fillRect(graphics, 0, ufoSprite.y, String.valueOf(ufoScores[scoreIndex]).length() * (10 + fontScale), 16);
                    } else {
                        fillRect(graphics, ufoSprite.x, ufoSprite.y, String.valueOf(ufoScores[scoreIndex]).length() * (10 + fontScale), 16);
                    }
                }
                ufoState = 0;
                ufoX = screenWidth;
                if (ufoSprite != null) {
                    ufoSprite.setPosition(ufoX, ufoY);
                    ufoSprite.setFrame(0);
                }
                ufoTimer = 0;
                return 1;
            }
        }
        ufoState++;
        return 0;
    }

    /**
     * Called each pass while the cannon is dead. The first call repaints the field in death
     * colours and starts the two-frame death animation. The 80th takes a life, decides on game
     * over, clears cannonDead, repaints in normal colours and returns the cannon to the left edge.
     */
    private static void updateDeath(Graphics graphics) {
        deathTimer++;
        if (deathTimer >= 80) {
            livesLeft--;
            // Game over when no lives remain or when the last moved invader is within 28 px of the
            // cannon's top.
            if (livesLeft == 0 || cellY + 28 >= cannonY) {
                gameOverPending = 1;
            }
            frameDirty = 1;
            cannonDead = 0;
            deathTimer = 0;
            if (cannonSprite != null) {
                cannonSprite.setSequence((int[]) null);
            }
            // Fills with the current colour; the frameDirty repaint below clears the screen again.
            graphics.fillRect(0, 0, screenWidth, screenHeight);
        }
        if (frameDirty == 1) {
            frameDirty = 0;
            ResourceUtil.setColor(graphics, 0);
            fillRect(graphics, 0, 0, screenWidth, screenHeight);
            if (plainDraw == 0) {
                ResourceUtil.drawImage(graphics, groundImage, 0, backgroundY, 1);
            }
            drawScoreBar(graphics);
            drawBunkers(graphics, -1);
            // An active UFO is passed to updateUfo once and then cancelled; one being scored jumps
            // to its explosion or score step, runs once and stops.
            if (ufoActive == 1) {
                updateUfo(graphics);
                ufoActive = 0;
                ufoTimer = 0;
            } else if (ufoHit == 1) {
                if (ufoState < 9) {
                    ufoState = 1;
                } else if (ufoState < 19) {
                    ufoState = 10;
                }
                animateUfoScore(graphics);
                ufoState = 0;
                ufoHit = 0;
            } else {
                ResourceUtil.setColor(graphics, 0);
                if (ufoSprite != null) {
                    fillRect(graphics, ufoX, ufoY, ufoSprite.width, ufoSprite.height);
                    ufoX = screenWidth;
                    ufoSprite.setPosition(ufoX, ufoY);
                }
            }
            for (int i = 0; i < invaders.length; i++) {
                if (invaders[i] != null) {
                    invaders[i].setFrame(spriteFrame(i));
                    invaders[i].paint(graphics);
                }
            }
            drawLives(graphics);
            groundDrawn = 0;
            drawGroundRow(graphics);
            // Only on the first repaint of a death: frees every bomb slot, resets the cannon-shot
            // flags and sets the two-frame death animation.
            if (cannonDead == 1) {
                for (int i = 0; i < shots.length; i += 6) {
                    if (shots[i] != -1) {
                        shotSprite.setPosition(-10, -10);
                        shots[i] = -1;
                    }
                }
                cannonShotSprite.setPosition(cannonX + cannonSprite.width / 2, shotY = cannonY);
                hitActive = 0;
                invaderHit = 0;
                ceilingHit = 0;
                shieldHit = 0;
                cannonFiring = 0;
                int[] sequence = {3, 4};
                if (cannonSprite != null) {
                    cannonSprite.setSequence(sequence);
                    cannonSprite.setPosition(cannonX, cannonY);
                }
            }
        }
        if (cannonDead == 1) {
            if (cannonSprite != null) {
                if (plainDraw == 1) {
                    ResourceUtil.setColor(graphics, 0);
                    fillRect(graphics, cannonSprite.x, cannonSprite.y, cannonSprite.width, cannonSprite.height);
                } else {
                    graphics.setClip(cannonSprite.x, cannonSprite.y, cannonSprite.width, cannonSprite.height);
                    ResourceUtil.drawImage(graphics, groundImage, 0, backgroundY, 1);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                }
                cannonSprite.paint(graphics);
                // The animation advances on even passes only.
                if (frameParity == 0) {
                    cannonSprite.nextFrame();
                    return;
                }
            }
        } else {
            if (plainDraw == 1) {
                ResourceUtil.setColor(graphics, 0);
                if (cannonSprite != null) {
                    fillRect(graphics, cannonX, cannonY, cannonSprite.width, cannonSprite.height);
                }
            } else {
                graphics.setClip(cannonX, cannonY, cannonSprite.width, cannonSprite.height);
                ResourceUtil.drawImage(graphics, groundImage, 0, backgroundY, 1);
                graphics.setClip(0, 0, screenWidth, screenHeight);
            }
            if (gameOverPending == 0) {
                cannonX = cannonMinX;
            }
        }
    }

    /**
     * Frame = colour index * 6 + kind * 2 + flip. Example: yellow (2), kind 1, flip 1 gives 12 + 2
     * + 1 = 15.
     */
    private static final byte spriteFrame(int index) {
        int colorIndex = 0;
        switch (rowColor(invaders[index].y)) {
            case 65280:
                colorIndex = 5;
                break;
            case 65535:
                colorIndex = 4;
                break;
            case 16711680:
                colorIndex = 1;
                break;
            case 16711935:
                colorIndex = 3;
                break;
            case 16776960:
                colorIndex = 2;
                break;
            case 16777215:
                colorIndex = 6;
                break;
            default:
                break;
        }
        return (byte) (colorIndex * 6 + invaderKind[index] * 2 + invaderFlip[index]);
    }

    /**
     * Draws only when forced. After an interruption it first repaints the header, lives and, once
     * play has begun, the field; then it covers the screen with the dimming pattern.
     */
    public static void paintPause(Graphics graphics, boolean force) {
        if (!force) {
            return;
        }
        if (MainCanvas.interrupted == 1) {
            ResourceUtil.setColor(graphics, 0);
            fillRect(graphics, 0, 0, screenWidth, screenHeight);
            if (plainDraw == 0) {
                ResourceUtil.drawImage(graphics, groundImage, 0, backgroundY, 1);
            }
            textPending = 1;
            drawText(graphics, "SCORE (1)", -3, 0, 65535, 0, false);
            drawText(graphics, "HI-SCORE", -2, 0, 255, 0, false);
            if (MainCanvas.state == 5 && demoMode == 0) {
                drawText(graphics, new StringBuffer().append(hiScoreText.toString()).append(" ").toString(), -2, 16, 255, 0, false);
                drawText(graphics, scoreText.toString(), -3, 16, 16777215, 0, false);
            } else {
                drawText(graphics, "00000 ", -2, 16, 255, 0, false);
                drawText(graphics, "  00000", -3, 16, 16777215, 0, false);
            }
            drawText(graphics, "CREDIT  ", -2, -2, 16711935, 0, false);
            drawText(graphics, "1", -2, -2, 65535, 0, false);
            drawLives(graphics);
            if (playing == 1) {
                groundDrawn = 0;
                drawGroundRow(graphics);
                for (int i = 0; i < invaders.length; i++) {
                    if (invaders[i] != null) {
                        invaders[i].setFrame(invaders[i].frame);
                        invaders[i].paint(graphics);
                    }
                }
                drawBunkers(graphics, -1);
            }
            MainCanvas.interrupted = 0;
        }
        // dim the screen with a pattern of diagonal lines
        ResourceUtil.setColor(graphics, 0);
        int width = screenWidth;
        int height = screenHeight;
        short diagonal;
        // Example: at 240 x 320 the three loops draw the diagonals where x + y is even, from 0 up
        // to 558, so every pixel with an even x + y turns black, a checkerboard.
        for (diagonal = 0; diagonal < width && diagonal < height; diagonal += 2) {
            graphics.drawLine(diagonal, 0, 0, diagonal);
        }
        short right = (short) (width - 1);
        short bottom = (short) (height - 1);
        if (height >= width) {
            short end = (short) (height / 2 * 2 == height ? height - 1 : height);
            short span = (short) (width - 1);
            short lineY;
            for (lineY = diagonal; lineY < end; lineY += 2) {
                graphics.drawLine(0, lineY, right, lineY - span);
            }
            short last = (short) (width - 1);
            short shift = (short) (height - width);
            for (short lineX = (short) (height - lineY + 1); lineX <= last; lineX += 2) {
                graphics.drawLine(lineX, bottom, right, shift + lineX);
            }
        } else {
            short end = (short) width;
            short span = (short) (height - 1);
            short lineX;
            for (lineX = diagonal; lineX < end; lineX += 2) {
                graphics.drawLine(lineX, 0, lineX - span, bottom);
            }
            short last = (short) (width - 1);
            short shift = (short) (width - height);
            for (short startX = (short) (lineX - height + 1); startX <= last; startX += 2) {
                graphics.drawLine(startX, bottom, right, startX - shift);
            }
        }
    }

    /**
     * Types "GAME OVER" one character per call while showing the cannon in frame 6. When typing
     * ends it saves the high score, redraws the text plainly and shows the banner, once per game.
     */
    private static void drawGameOver(Graphics graphics) {
        if (gameOverShown == 1) {
            return;
        }
        if (drawText(graphics, "GAME OVER", -1, formationTop, 255, 2, false) == 0) {
            if (cannonSprite != null) {
                cannonSprite.setFrame(6);
                cannonSprite.setPosition(cannonX, cannonY);
                cannonSprite.paint(graphics);
                cannonSprite.setFrame(0);
            }
        } else {
            saveHighScore(graphics);
            ResourceUtil.setColor(graphics, 0);
            fillRect(graphics, 0, formationTop, screenWidth, 16);
            drawText(graphics, "GAME OVER", -1, formationTop, 255, 0, false);
            resetPopupTimer();
            drawPopup(graphics, 5);
            gameOverShown = 1;
        }
    }

    /**
     * Repaints the field after a resume: ground, shields and invaders once play has begun, plus
     * the game-over text and banner if pending. resumePending stays set only in state 11.
     */
    private static void drawResumeScreen(Graphics graphics) {
        if (MainCanvas.state != 11) {
            resumePending = 0;
        }
        if (playing == 1) {
            groundDrawn = 0;
            drawGroundRow(graphics);
            drawBunkers(graphics, -1);
            for (int i = 0; i < invaders.length; i++) {
                if (invaders[i] != null) {
                    invaders[i].setFrame(invaders[i].frame);
                    invaders[i].paint(graphics);
                }
            }
        }
        if (gameOverPending == 1) {
            ResourceUtil.setColor(graphics, 0);
            fillRect(graphics, 0, formationTop, screenWidth, 16);
            drawText(graphics, "GAME OVER", -1, formationTop, 255, 0, false);
            drawPopup(graphics, 5);
        }
    }

    /**
     * Adds points outside the demo and gives a life at each threshold below 4 * extraLifeScore.
     * Example: 1500 gives lives at 1500, 3000 and 4500, none at 6000. One call grants at most one
     * life.
     */
    private static void addScore(int points, Graphics graphics) {
        if (demoMode == 1) {
            return;
        }
        score += points;
        if (score >= nextExtraLife && score < extraLifeScore * 4) {
            livesLeft++;
            nextExtraLife += extraLifeScore;
            drawLives(graphics);
        }
    }

    /**
     * Runs two game passes per call, the second unforced; stops after the first if it returns
     * false, and always returns false.
     */
    public static boolean paintFrameTwice(Graphics graphics, boolean force) {
        if (!paintGameFrame(graphics, force)) {
            return false;
        }
        for (int i = 0; i < 1; i++) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            paintGameFrame(graphics, false);
        }
        return false;
    }

    /**
     * One game pass, in order: cannon input, the full redraw if asked, timers, UFO launch, score
     * blink, then one branch by state. Within normal play the shot updates before bombs and
     * invaders, and the cannon is drawn last so it stays on top.
     */
    private static boolean paintGameFrame(Graphics graphics, boolean force) {
        frameParity++;
        if (frameParity > 1) {
            frameParity = 0;
        }
        moveCannon();
        if (force || redrawNext == 1) {
            ResourceUtil.setColor(graphics, 0);
            fillRect(graphics, 0, 0, screenWidth, screenHeight);
            if (plainDraw == 0) {
                ResourceUtil.drawImage(graphics, groundImage, 0, backgroundY, 1);
            }
            drawScoreBar(graphics);
            if (resumePending == 1) {
                drawResumeScreen(graphics);
            }
            redrawNext = 0;
        }
        frameCounter++;
        shotTicks++;
        // The UFO launches when ufoTimer reaches ufoInterval * columns * 5 and it fits above the
        // formation; otherwise the timer restarts. Example: 8 columns gives 600 passes.
        if (ufoSprite != null && ++ufoTimer == ufoInterval * (columns * 5) && gameOverPending == 0) {
            if (ufoY + ufoSprite.height < formationTop + formationY) {
                do {
                    // Masking with 1 always yields 0 or 1, so this runs once.
                    ufoDirection = (byte) (random.nextInt() & 1);
                } while (ufoDirection != 0 && ufoDirection != 1);
                if (ufoDirection == 0) {
                    ufoX = screenWidth;
                } else {
                    ufoX = -ufoSprite.width;
                }
                ufoSprite.setPosition(ufoX, ufoY);
                scoreIndex = 0;
                ufoActive = 1;
            } else {
                ufoTimer = 0;
            }
        }
        // Score blink over: clears the label row and lets the formation start.
        if (updateStatus(graphics) == 1) {
            drawStatusBand(graphics);
            playing = 1;
        }
        // Death takes priority over game over, and both over the wave change.
        if (cannonDead == 1) {
            updateDeath(graphics);
        } else if (gameOverPending == 1) {
            drawGameOver(graphics);
        } else if (waveEnding == 1 && frameParity == 1) {
            // Next wave, a 1 s pause, then a full redraw on the next pass.
            startWave(++waveIndex);
            try {
                Thread.sleep(1000L);
            } catch (Exception exception) {
            }
            redrawNext = 1;
        } else {
            // Bomb attempts on even passes only, never in the demo.
            if (frameParity == 0 && demoMode == 0) {
                dropBomb(-1, -1, -1, -1);
            }
            updateCannonShot(graphics);
            updateShots(graphics);
            stepFormation(graphics);
            drawCannon(graphics);
            // hitTimer starts at 4 and is decremented on each check, so the blast is erased on the
            // fifth check.
            if (hitActive == 1 && hitTimer-- <= 0) {
                drawExplosion(graphics, -1, -1);
            }
            if (demoMode == 0 && frameStep == 3) {
                updateUfo(graphics);
            }
            frameStep++;
            if (frameStep > 3) {
                frameStep = 1;
            }
        }
        // Play banner during real play only.
        if (demoMode == 0 && gameOverPending == 0) {
            drawPopup(graphics, 5);
        }
        return true;
    }

    /**
     * Animates the popup banner for one screen and returns 1 once it has fully gone. Callers pass
     * 3 for the title, 4 for help pages, 5 for play, 10 for options, 12 for the main menu and 13
     * for the help menu. The offset is 0 for 2500 ms, then grows 1 px per 125 ms; at 3000 ms it is
     * 4.
     */
    private static byte drawPopup(Graphics graphics, int popupKind) {
        int offset = 0;
        long elapsed;
        if ((elapsed = System.currentTimeMillis() - popupShownAt) > 2500L) {
            offset = (int) ((elapsed - 2500L) / 125L);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (offset != 0) {
            // Once moving, the bottom row under the banner is cleared and its normal contents
            // repainted: on every call until offset reaches smallFontHeight, and whenever the
            // banner was drawn.
            if (offset < MainCanvas.smallFontHeight || popupDrawn == 1) {
                popupDrawn = 0;
                if (popupKind == 5) {
                    ResourceUtil.setColor(graphics, 0);
                    fillRect(graphics, MainCanvas.pauseLabelX, MainCanvas.pauseLabelY - 2 * fontScale, MainCanvas.pauseLabelWidth + 20, 16 + 2 * fontScale);
                    if (monochrome == 0) {
                        ResourceUtil.setColor(graphics, 16711680);
                    } else {
                        ResourceUtil.setColor(graphics, 16777215);
                    }
                    if (plainDraw == 0) {
                        graphics.setClip(MainCanvas.pauseLabelX, MainCanvas.pauseLabelY - 2 * fontScale, MainCanvas.pauseLabelWidth + 20, 16 + 2 * fontScale);
                        ResourceUtil.drawImage(graphics, groundImage, 0, backgroundY, 1);
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                    }
                    if (playing == 1) {
                        graphics.setClip(MainCanvas.pauseLabelX, MainCanvas.pauseLabelY - 2 * fontScale, MainCanvas.pauseLabelWidth + 20, 16 + 2 * fontScale);
                        graphics.drawLine(0, baselineY, screenWidth, baselineY);
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                    }
                    textPending = 1;
                    drawText(graphics, "CREDIT  ", -2, -2, 16711935, 0, false);
                    drawText(graphics, "1", -2, -2, 65535, 0, false);
                } else if (popupKind != 10 && popupKind != 13 && popupKind != 12) {
                    if (popupKind == 3) {
                        if (screenId != 1) {
                            ResourceUtil.setColor(graphics, 0);
                            fillRect(graphics, 0, screenHeight - 16 - 2 * fontScale, screenWidth, 16 + 2 * fontScale);
                            drawLives(graphics);
                            drawText(graphics, "CREDIT  ", -2, -2, 16711935, 0, false);
                            drawText(graphics, "1", -2, -2, 65535, 0, false);
                        } else {
                            ResourceUtil.setColor(graphics, 1118244);
                            fillRect(graphics, 0, screenHeight - 16 - 2 * fontScale, screenWidth, 16 + 2 * fontScale);
                            graphics.setClip(0, screenHeight - 16 - 2 * fontScale, screenWidth, 16 + 2 * fontScale);
                            ResourceUtil.drawImage(graphics, backgroundImage, 0, backgroundTextY, 1);
                            ResourceUtil.drawImage(graphics, taitoImage, 0, taitoY, 1);
                        }
                    } else if (popupKind == 4) {
                        ResourceUtil.setColor(graphics, 0);
                        fillRect(graphics, 0, screenHeight - 16 - 2 * fontScale, screenWidth, 16 + 2 * fontScale);
                        drawText(graphics, "%", columnX(0), screenHeight - 16, 65280, 0, false);
                        drawText(graphics, "&", columnX(19), screenHeight - 16, 65280, 0, false);
                        drawText(graphics, new StringBuffer().append("<").append(currentPage).append("/").append(pageCount).append(">").toString(), -1, screenHeight - 16, 65280, 0, false);
                    }
                } else {
                    ResourceUtil.setColor(graphics, 0);
                    fillRect(graphics, 0, screenHeight - 16 - 2 * fontScale, screenWidth, 16 + 2 * fontScale);
                    if (popupKind == 12) {
                        if (!MainCanvas.promoDisabled) {
                            if (rowY(36) + 16 >= screenHeight - 16 - 2 * fontScale) {
                                drawText(graphics, Strings.lookup("title"), -1, 36, 65280, 0, true);
                            }
                        } else if (rowY(33) + 16 >= screenHeight - 16 - 2 * fontScale) {
                            drawText(graphics, Strings.lookup("title"), -1, 33, 65280, 0, true);
                        }
                    }
                }
                groundDrawn = 0;
            }
            // Gone once the offset passes the banner height. Example: fontScale 2 gives 20, so
            // offset 21 arrives 5125 ms after the start.
            if (offset > 16 + 2 * fontScale) {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                if (popupKind == 5) {
                    drawGroundRow(graphics);
                }
                popupSized = 0;
                return 1;
            }
            // For play, the banner is not drawn again after this point.
            popupEnd = 1;
        }
        if (popupKind == 5 && popupEnd == 1) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            return 0;
        }
        // Banner text per screen: play shows pause, or title and retry after game over; 12 shows
        // exit; 3 shows exit and menu on the title screen, else title and start; 4, 10 and 13 show
        // back.
        if (popupKind == 5) {
            if (gameOverPending == 0) {
                drawBanner(graphics, null, MainCanvas.pauseLabel, offset);
            } else {
                drawBanner(graphics, MainCanvas.titleLabel, MainCanvas.retryLabel, offset);
            }
        } else if (popupKind != 10 && popupKind != 13 && popupKind != 4) {
            if (popupKind == 12) {
                drawBanner(graphics, null, MainCanvas.exitLabel, offset);
            } else if (popupKind == 3) {
                if (screenId == 1) {
                    drawBanner(graphics, MainCanvas.exitLabel, MainCanvas.menuLabel, offset);
                } else {
                    drawBanner(graphics, MainCanvas.titleLabel, MainCanvas.startLabel, offset);
                }
            }
        } else {
            drawBanner(graphics, null, MainCanvas.backLabel, offset);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        return 0;
    }

    /**
     * Draws the banner once per popupDrawn reset: the title box at bottom-right and, when given,
     * the subtitle box at bottom-left, both boxWidth + 20 wide and moved down by offset. Example:
     * a 5 character title at fontScale 2 is 58 px, so its box starts at screenWidth - 78.
     */
    private static void drawBanner(Graphics graphics, String subtitle, String title, int offset) {
        if (popupDrawn == 1) {
            return;
        }
        if (title == null) {
            return;
        }
        if (popupSized == 0) {
            titleWidth = title.length() * (10 + fontScale) - fontScale;
            subtitleWidth = titleWidth;
            boxWidth = titleWidth;
            if (subtitle != null && (subtitleWidth = subtitle.length() * (10 + fontScale) - fontScale) > boxWidth) {
                boxWidth = subtitleWidth;
            }
            popupSized = 1;
        }
        ResourceUtil.setColor(graphics, 0);
        graphics.fillRect(screenWidth - boxWidth - 20, screenHeight - 16 + offset - 2 * fontScale, boxWidth + 20, 16 + 2 * fontScale);
        if (cannonDead == 1 && MainCanvas.state != 11 && monochrome == 0) {
            ResourceUtil.setColor(graphics, 16711680);
        } else {
            ResourceUtil.setColor(graphics, 16777215);
        }
        graphics.drawRect(screenWidth - boxWidth - 20, screenHeight - 16 + offset - 2 * fontScale, boxWidth + 20, 16 + 2 * fontScale);
        textPending = 1;
        drawText(graphics, title, screenWidth - boxWidth - 10 + (boxWidth - titleWidth) / 2, screenHeight - 16 + offset, 65535, 0, false);
        if (subtitle != null) {
            ResourceUtil.setColor(graphics, 0);
            graphics.fillRect(-1, screenHeight - 16 + offset - 2 * fontScale, boxWidth + 20, 16 + 2 * fontScale);
            ResourceUtil.setColor(graphics, 16777215);
            graphics.drawRect(-1, screenHeight - 16 + offset - 2 * fontScale, boxWidth + 20, 16 + 2 * fontScale);
            textPending = 1;
            drawText(graphics, subtitle, 10 + (boxWidth - subtitleWidth) / 2, screenHeight - 16 + offset, 65535, 0, false);
        }
        popupDrawn = 1;
    }

    /**
     * Restarts the banner's timer and its sizing and drawn flags, and marks it pending.
     */
    private static void resetPopupTimer() {
        popupShownAt = System.currentTimeMillis();
        popupEnd = 0;
        popupDrawn = 0;
        popupSized = 0;
        popupPending = 1;
    }

    /**
     * When forced or flagged, draws the title, a header with invaders on each side, the entries
     * every 3 grid rows from row 24, and places the cursor beside the selected entry. Every call
     * then animates the cursor and runs the banner.
     */
    public static void paintMainMenu(Graphics graphics, boolean force) {
        if (force || redrawFlag == 1) {
            textPending = 1;
            redrawFlag = 0;
            ResourceUtil.setColor(graphics, 0);
            fillRect(graphics, 0, 0, screenWidth, screenHeight);
            int top = 0;
            int lineY = 0;
            if (titleImage != null) {
                top = (rowY(23) - titleImage.getHeight() - 16) / 3;
                lineY = 2 * top + titleImage.getHeight();
            }
            if (titleImage != null) {
                ResourceUtil.drawImage(graphics, titleImage, screenWidth / 2, top, 1);
            }
            if (monochrome == 0) {
                ResourceUtil.setColor(graphics, 65280);
            } else {
                ResourceUtil.setColor(graphics, 16777215);
            }
            if (invaderSprite != null) {
                invaderSprite.setSequence((int[]) null);
                invaderSprite.setFrame(0);
            }
            fillRect(graphics, screenWidth / 2 - Strings.lookup("menu").length() * (10 + fontScale) / 2 - invaderSprite.width, lineY, invaderSprite.width, invaderSprite.height);
            invaderSprite.setPosition(screenWidth / 2 - Strings.lookup("menu").length() * (10 + fontScale) / 2 - invaderSprite.width, lineY);
            invaderSprite.paint(graphics);
            fillRect(graphics, screenWidth / 2 + Strings.lookup("menu").length() * (10 + fontScale) / 2 - fontScale, lineY, invaderSprite.width, invaderSprite.height);
            invaderSprite.setPosition(screenWidth / 2 + Strings.lookup("menu").length() * (10 + fontScale) / 2 - fontScale, lineY);
            invaderSprite.paint(graphics);
            drawText(graphics, Strings.lookup("menu"), -1, lineY, 65535, 0, false);
            if (invaderSprite != null) {
                invaderSprite.setSequence(cursorFrames);
            }
            textPending = 1;
            drawText(graphics, Strings.lookup("option"), -1, 24, 65280, 0, true);
            drawText(graphics, Strings.lookup("gthh"), -1, 27, 65280, 0, true);
            drawText(graphics, Strings.lookup("lang"), -1, 30, 65280, 0, true);
            // With promoDisabled the extra entry is dropped and the last one moves up to row 33.
            if (!MainCanvas.promoDisabled) {
                drawText(graphics, Strings.lookup("gmg"), -1, 33, 65280, 0, true);
                drawText(graphics, Strings.lookup("title"), -1, 36, 65280, 0, true);
            } else {
                drawText(graphics, Strings.lookup("title"), -1, 33, 65280, 0, true);
            }
            resetPopupTimer();
            switch (mainMenuIndex) {
                case 0:
                    cursorX = screenWidth / 2 - Strings.lookup("option").length() * (10 + fontScale) / 2;
                    break;
                case 1:
                    cursorX = screenWidth / 2 - Strings.lookup("gthh").length() * (10 + fontScale) / 2;
                    break;
                case 2:
                    cursorX = screenWidth / 2 - Strings.lookup("lang").length() * (10 + fontScale) / 2;
                    break;
                case 3:
                    cursorX = screenWidth / 2 - Strings.lookup("gmg").length() * (10 + fontScale) / 2;
                    break;
                case 4:
                    cursorX = screenWidth / 2 - Strings.lookup("title").length() * (10 + fontScale) / 2;
                    break;
                default:
                    cursorX = 0;
                    break;
            }
            if (invaderSprite != null) {
                invaderSprite.setSequence(cursorFrames);
                // Example: promoDisabled with index 4 puts the cursor at row 24 + 3 * 3 = 33.
                if (MainCanvas.promoDisabled && mainMenuIndex > 3) {
                    invaderSprite.setPosition(cursorX - invaderSprite.width - fontScale, rowY(24 + (mainMenuIndex - 1) * 3));
                } else {
                    invaderSprite.setPosition(cursorX - invaderSprite.width - fontScale, rowY(24 + mainMenuIndex * 3));
                }
            }
        }
        drawMenuCursor(graphics);
        if (popupPending == 1 && drawPopup(graphics, 12) == 1) {
            popupPending = 0;
        }
    }

    /**
     * Draws yes at row 33 and no at row 36, and puts the cursor at row 33 + (promoSelection - 1) *
     * 3, its x taken from the label whose option value is selected.
     */
    public static void paintYesNo(Graphics graphics, boolean force) {
        if (force || redrawFlag == 1) {
            textPending = 1;
            redrawFlag = 0;
            if (monochrome == 0) {
                ResourceUtil.setColor(graphics, 65280);
            } else {
                ResourceUtil.setColor(graphics, 16777215);
            }
            if (invaderSprite != null) {
                invaderSprite.setSequence((int[]) null);
            }
            if (invaderSprite != null) {
                invaderSprite.setSequence(cursorFrames);
            }
            textPending = 1;
            drawText(graphics, Strings.lookup("yes"), -1, 33, 65280, 0, true);
            drawText(graphics, Strings.lookup("no"), -1, 36, 65280, 0, true);
            resetPopupTimer();
            switch (MainCanvas.promoOptions[MainCanvas.promoSelection]) {
                case 47:
                    cursorX = screenWidth / 2 - Strings.lookup("yes").length() * (10 + fontScale) / 2;
                    break;
                case 48:
                    cursorX = screenWidth / 2 - Strings.lookup("no").length() * (10 + fontScale) / 2;
                    break;
                default:
                    cursorX = 0;
                    break;
            }
            if (invaderSprite != null) {
                invaderSprite.setSequence(cursorFrames);
                invaderSprite.setPosition(cursorX - invaderSprite.width - fontScale, rowY(33 + (MainCanvas.promoSelection - 1) * 3));
            }
        }
        drawMenuCursor(graphics);
    }

    /**
     * Places the cursor two sprite widths left of x.
     */
    public static void moveMenuCursor(int x, int y) {
        if (invaderSprite != null) {
            invaderSprite.setSequence(cursorFrames);
            invaderSprite.setPosition(x - 2 * invaderSprite.width, y);
        }
    }

    /**
     * In state 46 the cursor switches frame by the clock, using frame 1 in the second half of each
     * 300 ms; elsewhere it steps its frame sequence every 100 ms. It fills its box first to cover
     * the previous frame.
     */
    public static void drawMenuCursor(Graphics graphics) {
        if (invaderSprite == null) {
            return;
        }
        if (MainCanvas.state == 46) {
            if (monochrome == 0) {
                ResourceUtil.setColor(graphics, 65535);
            } else {
                ResourceUtil.setColor(graphics, 16777215);
            }
            fillRect(graphics, invaderSprite.x, invaderSprite.y, invaderSprite.width, invaderSprite.height);
            if (System.currentTimeMillis() % 300L > 150L && System.currentTimeMillis() % 300L < 300L) {
                invaderSprite.setFrame(1);
            } else {
                invaderSprite.setFrame(0);
            }
            invaderSprite.paint(graphics);
            return;
        }
        if (cursorBlinkTime < System.currentTimeMillis()) {
            if (monochrome == 0) {
                ResourceUtil.setColor(graphics, 65535);
            } else {
                ResourceUtil.setColor(graphics, 16777215);
            }
            fillRect(graphics, invaderSprite.x, invaderSprite.y, invaderSprite.width, invaderSprite.height);
            invaderSprite.nextFrame();
            invaderSprite.paint(graphics);
            cursorBlinkTime = System.currentTimeMillis() + 100L;
        }
    }

    /**
     * Relies on MainCanvas.promoOptions holding -1 at indices 0 and 3, so the choice wraps
     * between 1 and 2.
     */
    public static void changeYesNo(int key) {
        if (KeyInput.isUp(key)) {
            if (MainCanvas.promoOptions[--MainCanvas.promoSelection] == -1) {
                MainCanvas.promoSelection = 2;
            }
        } else if (KeyInput.isDown(key) && MainCanvas.promoOptions[++MainCanvas.promoSelection] == -1) {
            MainCanvas.promoSelection = 1;
        }
        redrawFlag = 1;
    }

    /**
     * Moves through 5 entries with wrap-around, skipping index 3 when promoDisabled is set.
     * Example: down from 2 goes to 4.
     */
    public static void changeMenuIndex(int key) {
        if (KeyInput.isUp(key)) {
            if (--mainMenuIndex == -1) {
                mainMenuIndex = 4;
            } else if (mainMenuIndex == 3 && MainCanvas.promoDisabled) {
                mainMenuIndex--;
            }
        } else if (KeyInput.isDown(key)) {
            if (++mainMenuIndex == 5) {
                mainMenuIndex = 0;
            } else if (mainMenuIndex == 3 && MainCanvas.promoDisabled) {
                mainMenuIndex++;
            }
        }
        redrawFlag = 1;
    }

    /**
     * When forced or flagged, places the cursor beside the heading for helpScreen and redraws the
     * menu; the banner and cursor update on every call.
     */
    public static void paintHelpMenu(Graphics graphics, boolean force) {
        if (force || redrawFlag == 1) {
            redrawFlag = 0;
            if (invaderSprite != null) {
                if (helpScreen == 0) {
                    invaderSprite.setPosition(screenWidth / 2 - Strings.lookup("gthi").length() * (10 + fontScale) / 2 - invaderSprite.width - fontScale, rowY(9));
                } else if (helpScreen == 1) {
                    invaderSprite.setPosition(screenWidth / 2 - Strings.lookup("gtsd12").length() * (10 + fontScale) / 2 - invaderSprite.width - fontScale, rowY(25));
                } else if (helpScreen == 2) {
                    invaderSprite.setPosition(screenWidth / 2 - Strings.lookup("gtspi2").length() * (10 + fontScale) / 2 - invaderSprite.width - fontScale, rowY(34));
                }
            }
            ResourceUtil.setColor(graphics, 0);
            fillRect(graphics, 0, 0, screenWidth, screenHeight);
            drawText(graphics, Strings.lookup("gthh"), -1, 3, 65280, 0, true);
            drawText(graphics, Strings.lookup("gthi"), -1, 9, 16776960, 0, true);
            resetPopupTimer();
        }
        drawPopup(graphics, 13);
        drawMenuCursor(graphics);
    }

    /**
     * The key is ignored.
     */
    public static void markRedraw(int key) {
        redrawFlag = 1;
    }

    /**
     * helpRedraw turns this call into a forced one that picks the page count for helpScreen and
     * returns to page 1. Only help screen 0 draws pages here; page 1 also runs the banner.
     */
    public static void paintHelp(Graphics graphics, boolean force) {
        if (helpRedraw == 1) {
            helpRedraw = 0;
            force = true;
            switch (helpScreen) {
                case 0:
                    pageCount = 8;
                    break;
                case 1:
                    // Two more than the number ResourceUtil.getInt returns for "draw".
                    pageCount = ResourceUtil.getInt("draw", 1, "") + 2;
                    break;
                case 2:
                    pageCount = 6;
                    break;
                default:
                    break;
            }
        }
        ResourceUtil.setColor(graphics, 0);
        if (force) {
            fillRect(graphics, 0, 0, screenWidth, screenHeight);
            ResourceUtil.setColor(graphics, 16777215);
            currentPage = 1;
            redrawFlag = 1;
        }
        switch (helpScreen) {
            case 0:
                paintHelpPage(graphics);
                break;
            default:
                break;
        }
        if (currentPage == 1) {
            drawPopup(graphics, 4);
        }
    }

    /**
     * Draws the current page once per redrawFlag. Each page loads its images only in colour;
     * wrapped text decides where the image goes, and helpY records where it ends. The arrows and
     * page number are drawn last on every page.
     */
    private static void paintHelpPage(Graphics graphics) {
        if (redrawFlag == 0) {
            return;
        }
        redrawFlag = 0;
        ResourceUtil.setColor(graphics, 0);
        fillRect(graphics, 0, 0, screenWidth, screenHeight);
        switch (currentPage) {
            case 1:
                if (monochrome == 0) {
                    helpImages[0] = ResourceUtil.loadImage("/help1.png");
                    helpImages[1] = ResourceUtil.loadImage("/help2.png");
                }
                if (helpImages[0] != null) {
                    ResourceUtil.drawImage(graphics, helpImages[0], screenWidth / 2, rowY(18), 1);
                }
                if (helpImages[1] != null) {
                    ResourceUtil.drawImage(graphics, helpImages[1], screenWidth / 2, rowY(29), 1);
                    helpY = rowY(29) + helpImages[1].getHeight();
                }
                drawText(graphics, Strings.lookup("gtcl1"), -1, 2, 65280, 0, true);
                // Lines that would exceed the 20 grid columns switch to their short string.
                if (Strings.lookup("gtcl2").length() * (10 + fontScale) >= 20 * columnWidth) {
                    drawText(graphics, Strings.lookup("gtcl2s"), -1, 6, 16776960, 0, true);
                } else {
                    drawText(graphics, Strings.lookup("gtcl2"), -1, 6, 16776960, 0, true);
                }
                drawText(graphics, Strings.lookup("gtcr1"), -1, 10, 65280, 0, true);
                if (Strings.lookup("gtcr2").length() * (10 + fontScale) >= 20 * columnWidth) {
                    drawText(graphics, Strings.lookup("gtcr2s"), -1, 14, 16776960, 0, true);
                } else {
                    drawText(graphics, Strings.lookup("gtcr2"), -1, 14, 16776960, 0, true);
                }
                drawText(graphics, Strings.lookup("gtcf1"), -1, 22, 65280, 0, true);
                drawText(graphics, Strings.lookup("gtcf2"), -1, 26, 16776960, 0, true);
                break;
            case 2:
                if (monochrome == 0) {
                    helpImages[2] = ResourceUtil.loadImage("/help3.png");
                }
                if (helpImages[2] != null) {
                    ResourceUtil.drawImage(graphics, helpImages[2], screenWidth / 2, helpY = rowY(wrapText(graphics, Strings.lookup("gtg"), 65280, 2)), 1);
                    helpY += helpImages[2].getHeight() + 16;
                }
                break;
            case 3:
                if (monochrome == 0) {
                    helpImages[3] = ResourceUtil.loadImage("/help4.png");
                }
                if (helpImages[3] != null) {
                    ResourceUtil.drawImage(graphics, helpImages[3], screenWidth / 2, helpY = rowY(wrapText(graphics, Strings.lookup("gtr"), 65280, 2)), 1);
                    helpY += helpImages[3].getHeight() + 16;
                }
                break;
            case 4:
                if (monochrome == 0) {
                    helpImages[4] = ResourceUtil.loadImage("/help5.png");
                }
                if (helpImages[4] != null) {
                    ResourceUtil.drawImage(graphics, helpImages[4], screenWidth / 2, helpY = rowY(wrapText(graphics, Strings.lookup("gtu"), 65280, 2)), 1);
                    helpY += helpImages[4].getHeight() + 24;
                }
                break;
            case 5:
                if (monochrome == 0) {
                    helpImages[5] = ResourceUtil.loadImage("/help6.png");
                }
                if (helpImages[5] != null) {
                    ResourceUtil.drawImage(graphics, helpImages[5], screenWidth / 2, helpY = rowY(wrapText(graphics, Strings.lookup("gtn"), 65280, 2)), 1);
                    helpY += helpImages[5].getHeight() + 16;
                }
                break;
            case 6:
                if (monochrome == 0) {
                    helpImages[6] = ResourceUtil.loadImage("/help7.png");
                }
                if (helpImages[6] != null) {
                    ResourceUtil.drawImage(graphics, helpImages[6], screenWidth / 2, helpY = rowY(wrapText(graphics, Strings.lookup("gtl"), 65280, 2)), 1);
                    helpY += helpImages[6].getHeight() + 16;
                }
                break;
            case 7:
                if (monochrome == 0) {
                    helpImages[7] = ResourceUtil.loadImage("/help8.png");
                    helpImages[8] = ResourceUtil.loadImage("/help9.png");
                    helpImages[9] = ResourceUtil.loadImage("/help10.png");
                    helpImages[10] = ResourceUtil.loadImage("/help11.png");
                }
                if (helpImages[7] != null) {
                    ResourceUtil.drawImage(graphics, helpImages[7], columnX(0), rowY(8), 0);
                }
                if (helpImages[8] != null) {
                    ResourceUtil.drawImage(graphics, helpImages[8], columnX(0), rowY(12), 0);
                }
                if (helpImages[9] != null) {
                    ResourceUtil.drawImage(graphics, helpImages[9], columnX(0), rowY(16), 0);
                }
                if (helpImages[10] != null) {
                    ResourceUtil.drawImage(graphics, helpImages[10], columnX(0), rowY(20), 0);
                }
                drawText(graphics, Strings.lookup("gts"), -1, 2, 16776960, 0, true);
                // Score lines sit at grid column 3, every 4 rows from row 8.
                drawText(graphics, new StringBuffer().append("10 ").append(Strings.lookup("gtp")).toString(), 3, 8, 65280, 0, true);
                drawText(graphics, new StringBuffer().append("20 ").append(Strings.lookup("gtp")).toString(), 3, 12, 65280, 0, true);
                drawText(graphics, new StringBuffer().append("30 ").append(Strings.lookup("gtp")).toString(), 3, 16, 65280, 0, true);
                drawText(graphics, "050,100,", 3, 20, 65280, 0, true);
                drawText(graphics, new StringBuffer().append("150,200 ").append(Strings.lookup("gtp")).toString(), 2, 24, 65280, 0, true);
                helpY = rowY(24);
                break;
            case 8:
                drawText(graphics, "ABOUT", -1, screenHeight / 5, 16777215, 0, false);
                drawText(graphics, "SPACE INVADERS", -1, screenHeight / 5 * 2, 16777215, 0, false);
                drawText(graphics, "(C) 2005,2006 TAITO", -1, screenHeight / 5 * 3, 16777215, 0, false);
                drawText(graphics, "V 1.6.3", -1, screenHeight / 5 * 4, 16777215, 0, false);
                break;
            default:
                break;
        }
        drawText(graphics, "%", columnX(0), screenHeight - 16, 65280, 0, false);
        drawText(graphics, "&", columnX(19), screenHeight - 16, 65280, 0, false);
        drawText(graphics, new StringBuffer().append("<").append(currentPage).append("/").append(pageCount).append(">").toString(), -1, screenHeight - 16, 65280, 0, false);
    }

    /**
     * Draws text centred, 4 grid rows per line, breaking at the last space within charsPerLine of
     * the line start; the next line begins at that space. Returns the row after the last line.
     * Example: width 240 and fontScale 3 give 18 characters a line, and two lines from row 2
     * return 10.
     */
    private static int wrapText(Graphics graphics, String text, int color, int row) {
        int lineCount = 0;
        int length = text.length();
        int charsPerLine = screenWidth / (10 + fontScale);
        int start = 0;
        while (start < length) {
            int breakAt;
            // No space within reach after the line start: the rest goes on one line.
            if (length <= start + charsPerLine || (breakAt = text.lastIndexOf(32, start + charsPerLine)) <= start) {
                drawText(graphics, text.substring(start), -1, lineCount * 4 + row, color, 0, true);
                lineCount++;
                break;
            }
            drawText(graphics, text.substring(start, breakAt), -1, lineCount * 4 + row, color, 0, true);
            start = breakAt;
            lineCount++;
        }
        return lineCount * 4 + row;
    }

    /**
     * Up and right advance a page, down and left go back, both wrapping. Fire and select leave
     * through showMenu. Images are released and collected on every key.
     */
    public static void onHelpKey(int key) {
        redrawFlag = 1;
        switch (helpScreen) {
            case 0:
                // Drops the page image references so the collection below can reclaim them; the
                // next page reloads its own.
                for (int i = 0; i < helpImages.length; i++) {
                    helpImages[i] = null;
                }
                break;
            default:
                break;
        }
        collectGarbage();
        if (!KeyInput.isUp(key) && !KeyInput.isRight(key)) {
            if (!KeyInput.isDown(key) && !KeyInput.isLeft(key)) {
                if (KeyInput.isFire(key) || KeyInput.isSelect(key)) {
                    canvas.showMenu();
                    helpRedraw = 1;
                }
            } else {
                currentPage--;
                if (currentPage == 0) {
                    currentPage = pageCount;
                }
            }
        } else {
            currentPage++;
            if (currentPage == pageCount + 1) {
                currentPage = 1;
            }
        }
        // Arriving on page 1 restarts the banner.
        if (currentPage == 1) {
            resetPopupTimer();
        }
    }

    /**
     * Stops the music and stores this game's score in labels[3] without its two leading spaces. If
     * the high score changed, it shows the message and writes the record initialize reads: flag
     * byte 1, then the int. scoreText stays shortened until formatScore rebuilds it.
     */
    private static void saveHighScore(Graphics graphics) {
        if (soundSetting != 1 && soundSetting != -1 && soundPlayer != null) {
            soundPlayer.stop();
        }
        scoreText.delete(0, 2);
        labels[3] = scoreText.toString();
        if (hiScore > bestHiScore) {
            bestHiScore = hiScore;
        }
        if (hiScoreChanged == 1) {
            drawText(graphics, Strings.lookup("w"), -1, formationTop, 255, 0, false);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(stream);
            try {
                data.writeByte(1);
                data.writeInt(hiScore);
            } catch (Exception exception) {
            }
            ResourceUtil.saveBytes("highscore", stream.toByteArray());
            // The game's score is the new high score here, since updateStatus raised hiScore to
            // each score above it.
            labels[1] = scoreText.toString();
        }
    }

    /**
     * Every rectangle fill in this class goes through here.
     */
    private static void fillRect(Graphics graphics, int x, int y, int w, int h) {
        graphics.fillRect(x, y, w, h);
    }
}
