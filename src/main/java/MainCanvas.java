/*
 * Runs the whole game screen: the constructor loads the splash images, builds the InvaderGame
 * engine and starts a thread whose run loop handles one stored key, paints the current screen and
 * sleeps to hold the frame rate until exitRequested is set. The integer state picks both the
 * painter in paint and the key handler in processKey. setState is the gateway that swaps soft-key
 * commands, pauses the engine, prepares promo text and sets the frame delay. System key events are
 * only stored in pendingKey and acted on by the game thread, with the busy and painting flags
 * keeping key handling and drawing apart. Language, sound and vibration settings persist in a
 * small "Cfg" record through loadConfig and saveConfig.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import com.spl.core.AppRoot;

public final class MainCanvas extends GameCanvas implements Runnable, CommandListener {
    /**
     * Set at the start of every paint call, even one that returns early, and again after a flush;
     * run compares it with the clock to detect stalled painting.
     */
    private static long lastPaintTime;
    public static Init midlet;
    public static ResourceUtil resourceUtil;
    public static InvaderGame engine;
    /**
     * Single-slot key buffer: keyPressed overwrites it, so when two keys arrive within one frame
     * only the later one is handled. Zero means empty, which is why keyPressed never stores code
     * 0.
     */
    private static int pendingKey;
    public static Thread gameThread;
    private static Font mainFont;
    public static Font smallFont;
    public static int smallFontHeight;
    public static int pauseLabelWidth;
    public static int returnLabelWidth;
    public static int titleLabelWidth;
    public static KeyInput keyInput;
    public static Vibrator vibrator;
    public static MusicPlayer musicPlayer;
    public static Strings textTable;
    /**
     * Advanced by one on each paintPromo frame and wrapped with the array length, so it stays a
     * valid index into cycleColors.
     */
    private static int colorCycleIndex;
    public static boolean promoDisabled;
    private static String alterText;
    private static String alterImage;
    private static long promoShownTime;
    private static long promoScrollTime;
    private static String promoUrl;
    private static String promoText;
    private static String promoImage;
    public static byte[] promoOptions;
    /**
     * True when the gmg-url property is absent; it chooses between the link promo (paintPromo with
     * a yes/no choice) and the alternate text and image screen.
     */
    private static boolean noPromoUrl;
    private static Image promoPicture;
    public static TextBox2 promoTextBox;
    private static Display display;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Target milliseconds per loop pass: 40 outside play, so at most 25 frames per second, and
     * InvaderGame.frameDelay while state is 5.
     */
    private static int frameDelay;
    /**
     * Stays in 0..100 and only grows; paintLoading uses it to size the visible part of the
     * progress bar.
     */
    private static int loadProgress;
    public static int[] cycleColors;
    public static int languageIndex;
    /**
     * Index drawn last, so paintLanguageMenu can skip redrawing the list until the selection
     * moves.
     */
    private static int shownLanguageIndex;
    private static int languageListTop;
    private static int languageLineGap;
    /**
     * Index into promoOptions; handlePromoKey opens the URL when the selected entry is 47 and
     * returns to state 12 when it is 48.
     */
    public static int promoSelection;
    public static String pauseLabel;
    public static String exitLabel;
    public static String returnLabel;
    public static String titleLabel;
    public static String menuLabel;
    public static String backLabel;
    public static String startLabel;
    public static String retryLabel;
    private static Command pauseCommand;
    private static Command exitCommand;
    private static Command returnCommand;
    private static Command titleCommand;
    private static Command menuCommand;
    private static Command backCommand;
    private static Command startCommand;
    private static Command retryCommand;
    private static Command blankCommand;
    /**
     * Current screen; the values handled here are 0, 2, 3, 4, 5, 6, 8, 10, 11, 12, 13, 46 and 49,
     * and any other value paints and handles keys as nothing.
     */
    public static int state;
    private static byte initialized;
    private static byte painting;
    private static byte enginePaused;
    private static byte musicOn;
    private static byte vibrationOn;
    private static byte configLoaded;
    /**
     * Language switching takes two frames: handleLanguageKey sets both flags, the next
     * language-menu paint shows the loading message, and the one after applies the language,
     * saves, reloads labels and leaves.
     */
    private static byte showLanguageLoading;
    private static byte languageChangePending;
    /**
     * True from class setup until run has read the screen size, so early system paints only
     * forward to GameCanvas.paint; processKey also holds it while a handler runs.
     */
    public static boolean busy;
    public static boolean fullRepaint;
    private static Image logoImage;
    private static Image barImage;
    private static long loadFinishedTime;
    /**
     * -1 means finishLoading starts no music track.
     */
    private static int startMusicTrack;
    public static int pauseLabelX;
    public static int pauseLabelY;
    private static Graphics screenGraphics;
    /**
     * Set when state 8 is painted or receives a key; the run loop then ends, stops music and calls
     * midlet.quit.
     */
    private static byte exitRequested;
    /**
     * Set to 1 when the canvas is hidden or shown during play or pause, and cleared on every entry
     * to state 5.
     */
    public static byte interrupted;
    private static Graphics paintGraphics;
    /**
     * State entered after a language is confirmed: 3 during first start, then 12 once the title
     * has been reached from the loading or language screens.
     */
    private static byte stateAfterLanguage;
    /**
     * Set to 1 while settings are written so menu and settings keys are ignored; setState clears
     * it on entry to states 10 and 12.
     */
    private static byte saving;

    static {
        promoTextBox = new TextBox2();
        frameDelay = 40;
        // Sixteen values that rise to a peak and fall back, so stepping colorCycleIndex through
        // them walks up and down the ramp without a jump at the wrap.
        cycleColors = new int[]{2105376, 4210752, 6316128, 8421504, 10526880, 12632256, 14737632, 15790320, 16777215, 15790320,
                14737632, 12632256, 10526880, 8421504, 6316128, 4210752};
        languageLineGap = -1;
        promoSelection = 1;
        state = 0;
        // Holds paint back to plain forwarding until run has measured the full-screen size.
        busy = true;
        fullRepaint = true;
        startMusicTrack = -1;
        stateAfterLanguage = 3;
    }

    /**
     * Switches to full-screen mode before anything reads the size, and starts the game thread last
     * so run finds the engine and splash images already built.
     */
    public MainCanvas(Init init, Display display) {
        super(false);
        this.setFullScreenMode(true);
        resourceUtil = new ResourceUtil(this);
        midlet = init;
        MainCanvas.display = display;
        AppRoot.init();
        AppRoot.attach(this);
        // Both splash images are reloaded by paintLoading if missing and dropped by finishLoading
        // once loading ends.
        logoImage = ResourceUtil.loadImage("/de1.png");
        barImage = ResourceUtil.loadImage("/de2.png");
        engine = new InvaderGame(this, 0, 0);
        System.gc();
        gameThread = new Thread(this);
        gameThread.start();
    }

    public final void run() {
        if (screenGraphics == null) {
            screenGraphics = this.getGraphics();
        }
        // Forces one system paint; because busy is still true, paint only passes it on to
        // GameCanvas.paint.
        this.repaint();
        this.serviceRepaints();
        screenWidth = getWidth();
        screenHeight = getHeight();
        InvaderGame.setScreenSize(screenWidth, screenHeight);
        busy = false;
        pauseLabelX = screenWidth;
        pauseLabelY = screenHeight;
        // Runs on the game thread with busy already false, so each setLoadProgress call inside it
        // repaints the loading screen of state 0.
        this.initialize();
        interrupted = 0;
        lastPaintTime = System.currentTimeMillis();
        // Each pass handles at most one key, then paints, then sleeps the rest of the frame: with
        // frameDelay 40 a pass taking 15 ms sleeps 25 ms, and a pass over 40 ms does not sleep.
        while (exitRequested == 0) {
            long frameStart = System.currentTimeMillis();
            this.processKey();
            // Painting has stalled for six seconds: stop the music
            if (lastPaintTime < System.currentTimeMillis() - 6000L) {
                musicPlayer.stop();
            }
            this.paint(screenGraphics);
            long elapsed = System.currentTimeMillis() - frameStart;
            if (elapsed < frameDelay) {
                try {
                    Thread.sleep(frameDelay - elapsed);
                } catch (Exception e) {
                }
            }
        }
        if (musicPlayer != null) {
            musicPlayer.stop();
        }
        midlet.quit(false);
    }

    /**
     * Guarded by initialized, so the body runs once even if called again.
     */
    private void initialize() {
        if (initialized == 1) {
            return;
        }
        // Font size depends on the screen size
        if (screenHeight > 120 && screenWidth > 120) {
            // Both sides must pass each threshold: 240x320 gets large bold, 176x208 and 128x128
            // get medium bold, and 120x160 gets small plain because its width is not above 120.
            if (screenHeight > 230 && screenWidth > 230) {
                mainFont = ResourceUtil.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
            } else {
                mainFont = ResourceUtil.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
            }
        } else {
            mainFont = ResourceUtil.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        }
        setLoadProgress(0);
        // Read before the music player and vibrator are built so that saved settings can decide
        // whether to enable them.
        configLoaded = loadConfig();
        setLoadProgress(5);
        musicPlayer = new MusicPlayer(19);
        musicPlayer.setVolume(60);
        if (configLoaded == 1 && musicOn == 1) {
            musicPlayer.setEnabled(true);
        }
        setLoadProgress(10);
        vibrator = new Vibrator(display);
        if (configLoaded == 1 && vibrationOn == 1) {
            Vibrator.setEnabled(true);
        }
        setLoadProgress(14);
        setLoadProgress(17);
        keyInput = new KeyInput(this);
        // Promo stays enabled only when gmg-enabled is exactly "true" and at least one of the
        // alternate text, alternate image or URL properties is present.
        if (!"true".equals(midlet.property("gmg-enabled"))) {
            promoDisabled = true;
        }
        alterText = midlet.property("gmg-alter-text");
        alterImage = midlet.property("gmg-alter-image");
        promoUrl = midlet.property("gmg-url");
        promoText = midlet.property("gmg-text");
        promoImage = midlet.property("gmg-image");
        if (alterText == null && alterImage == null && promoUrl == null) {
            promoDisabled = true;
        }
        if (promoUrl == null) {
            noPromoUrl = true;
        } else {
            // Built only when a URL exists; handlePromoKey reads it only in that case.
            promoOptions = new byte[]{-1, 47, 48, -1};
        }
        setLoadProgress(42);
        textTable = new Strings("t");
        setLoadProgress(49);
        // Restores the saved language only when its index fits the current list; otherwise
        // finishLoading later offers the language menu.
        if (configLoaded == 1 && languageIndex < Strings.languageCount()) {
            Strings.setLanguage((String) Strings.languages().elementAt(languageIndex));
        }
        setLoadProgress(56);
        setLoadProgress(63);
        setLoadProgress(70);
        try {
            // Exceptions from engine setup are dropped so loading still reaches 100 and the loop
            // starts.
            InvaderGame.initialize();
        } catch (Exception e) {
        }
        // Runs after the language is set, so soft-key labels and their widths come from the
        // restored language.
        loadLabels();
        ResourceUtil.prepareFont(mainFont, '>');
        setCommandListener(this);
        setLoadProgress(100);
        System.gc();
        // paintLoading waits one second past this moment before leaving the loading screen.
        loadFinishedTime = System.currentTimeMillis();
        initialized = 1;
    }

    /**
     * Record layout: a flag byte (nonzero means valid), an int language index, then sound and
     * vibration bytes. Returns 1 only when the record exists, the flag is nonzero and every read
     * succeeds; fields read before a failure keep their new values.
     */
    private static byte loadConfig() {
        int result = 0;
        byte[] data = ResourceUtil.loadBytes("Cfg");
        if (data == null) {
            return 0;
        }
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
        DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
        try {
            if (dataInputStream.readByte() != 0) {
                languageIndex = dataInputStream.readInt();
                InvaderGame.soundInit = dataInputStream.readByte();
                InvaderGame.vibrationInit = dataInputStream.readByte();
                result = 1;
            }
        } catch (Exception e) {
        }
        try {
            dataInputStream.close();
        } catch (Exception e) {
        }
        try {
            byteArrayInputStream.close();
        } catch (Exception e) {
        }
        return (byte) result;
    }

    /**
     * Writes the layout loadConfig reads, with flag 1, taking the current sound and vibration
     * settings. configLoaded becomes 1 only when saveBytes returns without an exception, and all
     * errors are ignored.
     */
    private static void saveConfig() {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            dataOutputStream.writeByte(1);
            dataOutputStream.writeInt(languageIndex);
            dataOutputStream.writeByte(InvaderGame.soundSetting);
            dataOutputStream.writeByte(InvaderGame.vibrationSetting);
            ResourceUtil.saveBytes("Cfg", byteArrayOutputStream.toByteArray());
            configLoaded = 1;
        } catch (Exception e) {
        }
        try {
            dataOutputStream.close();
        } catch (Exception e) {
        }
        try {
            byteArrayOutputStream.close();
        } catch (Exception e) {
        }
    }

    public final void setLoadProgress(int progress) {
        // Non-increasing values are ignored: the calls with 14 and then 17 both repaint, but a
        // repeated 17 would not. Values above 100 are clamped to 100.
        if (progress <= loadProgress) {
            return;
        }
        if (progress > 100) {
            loadProgress = 100;
        } else {
            loadProgress = progress;
        }
        // serviceRepaints blocks until the pending repaint is done, so the bar visibly advances
        // while initialize keeps the game thread busy.
        repaint();
        serviceRepaints();
    }

    /**
     * The engine is told first so its layout follows the new size; fullRepaint makes the next
     * frame redraw everything.
     */
    public final void sizeChanged(int width, int height) {
        if (engine != null) {
            InvaderGame.setScreenSize(width, height);
        }
        screenWidth = width;
        screenHeight = height;
        fullRepaint = true;
    }

    /**
     * Commands either change state directly or call keyPressed, which only stores the code, so the
     * current state's key handler acts on it during the next loop pass.
     */
    public final void commandAction(Command command, Displayable displayable) {
        // Pause by command is ignored within 2 s of the music starting. The right soft key
        // path in handleGameKey waits 3.5 s instead.
        if (command == pauseCommand && InvaderGame.musicStartTime < System.currentTimeMillis() - 2000L) {
            setState(11);
            return;
        }
        if (command == returnCommand) {
            this.keyPressed(262144);
            return;
        }
        if (command == titleCommand) {
            // Title works only from states 11 and 5; in state 3 it is passed on as a key, and
            // other states ignore it.
            if (state != 11 && state != 5) {
                if (state == 3) {
                    this.keyPressed(131072);
                }
                return;
            }
            if (InvaderGame.cannonDead == 1 || InvaderGame.gameOverPending == 1) {
                InvaderGame.cannonDead = 0;
            }
            // Leaving pause restores hiScore from bestHiScore, as handlePauseKey does for the left
            // soft key.
            if (state == 11) {
                InvaderGame.hiScore = InvaderGame.bestHiScore;
            }
            InvaderGame.setScreen(1);
            setState(3);
            return;
        }
        if (command == startCommand) {
            this.keyPressed(16);
            return;
        }
        if (command == menuCommand) {
            setState(12);
            return;
        }
        if (command == backCommand) {
            if (state == 13) {
                setState(12);
                InvaderGame.helpScreen = 0;
                return;
            }
            if (state == 4 || state == 46) {
                setState(12);
                InvaderGame.helpRedraw = 1;
                return;
            }
            // Back from settings or the main menu is turned into a key press, but not while a save
            // is in progress.
            if (state == 10 || state == 12) {
                if (saving == 1) {
                    return;
                }
                this.keyPressed(8);
            }
        }
        if (command == retryCommand) {
            // updateCommands is called directly because setState returns at once when the state is
            // already 5, which it is while retry is offered; without this the soft keys would not
            // be rebuilt. fullRepaint is set for the same reason.
            startGame();
            updateCommands(5);
            fullRepaint = true;
            return;
        }
        if (command == exitCommand) {
            setState(8);
        }
    }

    private void startGame() {
        beginNewGame();
    }

    private final void beginNewGame() {
        InvaderGame.resetGame();
        setState(5);
        enginePaused = 0;
    }

    private void returnToTitle() {
        showTitle();
    }

    private final void showTitle() {
        setState(3);
    }

    /**
     * Commands are recreated on every change so their labels follow the current language. All are
     * at priority 1.
     */
    private void updateCommands(int newState) {
        // In play there are two layouts: title and retry once the game is over, otherwise an
        // empty-label command on BACK beside pause on EXIT.
        if (newState == 5) {
            if (InvaderGame.gameOverPending == 1) {
                if (pauseCommand != null) {
                    this.removeCommand(pauseCommand);
                }
                if (blankCommand != null) {
                    this.removeCommand(blankCommand);
                }
                titleCommand = new Command(titleLabel, Command.BACK, 1);
                retryCommand = new Command(retryLabel, Command.EXIT, 1);
                this.addCommand(titleCommand);
                this.addCommand(retryCommand);
            } else {
                if (titleCommand != null) {
                    this.removeCommand(titleCommand);
                }
                if (returnCommand != null) {
                    this.removeCommand(returnCommand);
                }
                if (retryCommand != null) {
                    this.removeCommand(retryCommand);
                }
                if (exitCommand != null) {
                    this.removeCommand(exitCommand);
                }
                if (menuCommand != null) {
                    this.removeCommand(menuCommand);
                }
                if (startCommand != null) {
                    this.removeCommand(startCommand);
                }
                blankCommand = new Command("", Command.BACK, 1);
                this.addCommand(blankCommand);
                pauseCommand = new Command(pauseLabel, Command.EXIT, 1);
                this.addCommand(pauseCommand);
            }
        }
        if (newState == 11) {
            if (pauseCommand != null) {
                this.removeCommand(pauseCommand);
            }
            if (blankCommand != null) {
                this.removeCommand(blankCommand);
            }
            titleCommand = new Command(titleLabel, Command.BACK, 1);
            returnCommand = new Command(returnLabel, Command.EXIT, 1);
            this.addCommand(titleCommand);
            this.addCommand(returnCommand);
        }
        // Removes every command the earlier screens could have left before adding the pair for the
        // current title screen: exit and menu on screen 1, title and start on the other screens.
        if (newState == 3) {
            if (titleCommand != null) {
                this.removeCommand(titleCommand);
            }
            if (returnCommand != null) {
                this.removeCommand(returnCommand);
            }
            if (startCommand != null) {
                this.removeCommand(startCommand);
            }
            if (retryCommand != null) {
                this.removeCommand(retryCommand);
            }
            if (exitCommand != null) {
                this.removeCommand(exitCommand);
            }
            if (menuCommand != null) {
                this.removeCommand(menuCommand);
            }
            if (blankCommand != null) {
                this.removeCommand(blankCommand);
            }
            if (InvaderGame.screenId == 1) {
                exitCommand = new Command(exitLabel, Command.BACK, 1);
                menuCommand = new Command(menuLabel, Command.EXIT, 1);
                this.addCommand(exitCommand);
                this.addCommand(menuCommand);
            } else {
                titleCommand = new Command(titleLabel, Command.BACK, 1);
                startCommand = new Command(startLabel, Command.EXIT, 1);
                this.addCommand(titleCommand);
                this.addCommand(startCommand);
            }
        }
        if (newState == 12) {
            if (exitCommand != null) {
                this.removeCommand(exitCommand);
            }
            if (menuCommand != null) {
                this.removeCommand(menuCommand);
            }
            if (backCommand != null) {
                this.removeCommand(backCommand);
            }
            if (blankCommand != null) {
                this.removeCommand(blankCommand);
            }
            blankCommand = new Command("", Command.BACK, 1);
            this.addCommand(blankCommand);
            exitCommand = new Command(exitLabel, Command.BACK, 1);
            this.addCommand(exitCommand);
        }
        // Help, settings, help menu and promo screens share one layout: an empty-label command
        // plus back.
        if (newState == 13 || newState == 10 || newState == 4 || newState == 46) {
            if (backCommand != null) {
                this.removeCommand(backCommand);
            }
            if (exitCommand != null) {
                this.removeCommand(exitCommand);
            }
            if (blankCommand != null) {
                this.removeCommand(blankCommand);
            }
            backCommand = new Command(backLabel, Command.BACK, 1);
            blankCommand = new Command("", Command.BACK, 1);
            this.addCommand(blankCommand);
            this.addCommand(backCommand);
        }
        // The language menu adds no commands; it only removes exit and the empty-label command
        // left by the main menu.
        if (newState == 2) {
            if (exitCommand != null) {
                this.removeCommand(exitCommand);
            }
            if (blankCommand != null) {
                this.removeCommand(blankCommand);
            }
        }
    }

    private void setState(int newState) {
        // Repeating the current state does nothing, not even a full repaint, so callers that must
        // refresh in place set fullRepaint themselves.
        if (state == newState) {
            return;
        }
        if (newState == 5) {
            enginePaused = 0;
            interrupted = 0;
        }
        // Soft-key commands are swapped only when KeyInput does not hide them.
        if (!KeyInput.hidesCommands()) {
            updateCommands(newState);
        }
        if (newState == 3 && (state == 0 || state == 2 || state == 1)) {
            stateAfterLanguage = 12;
        }
        // enginePaused stops a second pauseGame call when pause is entered after the engine was
        // already paused by hideNotify or showNotify.
        if (newState == 11 && enginePaused == 0) {
            InvaderGame.pauseGame();
            enginePaused = 1;
        }
        if (newState == 2) {
            languageChangePending = 0;
        }
        if (newState != 10 && newState != 12) {
            if (newState == 46) {
                promoShownTime = System.currentTimeMillis();
                int fontHeight = ResourceUtil.fontHeight(mainFont);
                // The picture is loaded once per promo visit: the promo image when a URL exists,
                // otherwise the alternate image. It is cleared again when the promo is left.
                if (promoPicture == null) {
                    if (!noPromoUrl) {
                        if (promoImage != null) {
                            promoPicture = ResourceUtil.loadImage(promoImage);
                        }
                    } else if (alterImage != null) {
                        promoPicture = ResourceUtil.loadImage(alterImage);
                    }
                }
                // A URL with neither text nor image opens the link at once; the return leaves
                // state unchanged, so openPromoUrl decides where to go next.
                if (!noPromoUrl && promoText == null && promoImage == null) {
                    openPromoUrl();
                    return;
                }
                if ((noPromoUrl && alterText != null) || (!noPromoUrl && promoText != null)) {
                    promoTextBox.clear();
                    if (!noPromoUrl) {
                        promoText = midlet.property("gmg-text");
                        // A property value of "true" means use the built-in string from Strings;
                        // any other value is unescaped and shown as written.
                        if ("true".equals(promoText)) {
                            promoText = Strings.lookup("gmt");
                        } else {
                            promoText = ResourceUtil.unescape(promoText);
                        }
                        promoTextBox.setText(promoText);
                    } else {
                        alterText = midlet.property("gmg-alter-text");
                        if ("true".equals(alterText)) {
                            alterText = Strings.lookup("gma");
                        } else {
                            alterText = ResourceUtil.unescape(alterText);
                        }
                        promoTextBox.setText(alterText);
                    }
                    // The text box starts below the picture and, when a URL exists, leaves one and
                    // a half font heights at the bottom for the yes/no choice: with font height 16
                    // that is 24 px.
                    promoTextBox.setBounds(8, promoPicture == null ? 0 : promoPicture.getHeight(), screenWidth - 8, screenHeight - (!noPromoUrl ? fontHeight * 3 / 2 : 0), 0);
                }
                promoSelection = 1;
            } else if (newState == 49) {
                promoShownTime = System.currentTimeMillis();
                if (alterImage != null) {
                    promoPicture = ResourceUtil.loadImage(alterImage);
                }
                promoTextBox.clear();
                alterText = midlet.property("gmg-alter-text");
                if ("true".equals(alterText)) {
                    alterText = Strings.lookup("gma");
                } else {
                    alterText = ResourceUtil.unescape(alterText);
                }
                promoTextBox.setText(alterText);
                promoTextBox.setBounds(8, promoPicture == null ? 0 : promoPicture.getHeight() + 5, screenWidth - 8, screenHeight - 5, 0);
            }
        } else {
            saving = 0;
        }
        // Clearing these makes the engine size and draw its popups again for the new screen.
        InvaderGame.popupSized = 0;
        InvaderGame.popupDrawn = 0;
        state = newState;
        fullRepaint = true;
        // Play runs at the engine's own frame delay; every other screen uses 40 ms.
        if (state == 5) {
            frameDelay = InvaderGame.frameDelay;
        } else {
            frameDelay = 40;
        }
        System.gc();
    }

    /**
     * Holds the text still for two seconds, then scrolls one step per second and, at the end,
     * rewinds and holds again. While holding, promoScrollTime is kept current, so the first step
     * comes about three seconds after the screen opens.
     */
    private static void scrollPromoText() {
        if (System.currentTimeMillis() - promoShownTime > 2000L) {
            if (System.currentTimeMillis() - promoScrollTime > 1000L) {
                if (promoTextBox.atEnd()) {
                    promoTextBox.rewind();
                    promoShownTime = System.currentTimeMillis();
                } else {
                    promoTextBox.scroll(1);
                }
                promoScrollTime = System.currentTimeMillis();
            }
        } else {
            promoScrollTime = System.currentTimeMillis();
        }
    }

    /**
     * Clears the screen, draws the yes/no choice, then the picture centred across; the picture
     * sits at the top when there is text and is centred down the screen when there is none. For
     * example, a 200 px picture on a 240 px screen is drawn at x = 20.
     */
    private static void paintPromo(Graphics graphics) {
        scrollPromoText();
        ResourceUtil.setColor(graphics, 0);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        ResourceUtil.fillArea(graphics, 0, 0, screenWidth, screenHeight);
        InvaderGame.paintYesNo(graphics, true);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (promoPicture != null) {
            ResourceUtil.drawImage(graphics, promoPicture, (screenWidth - promoPicture.getWidth()) / 2,
                    (noPromoUrl && alterText != null) || (!noPromoUrl && promoText != null) ? 0 : (screenHeight - promoPicture.getHeight()) / 2, 0);
        }
        ResourceUtil.setColor(graphics, 16777215);
        if (promoText != null) {
            promoTextBox.paint(graphics, true, true);
        }
        colorCycleIndex++;
        colorCycleIndex %= cycleColors.length;
    }

    /**
     * Like paintPromo without the yes/no choice; with text the picture sits 5 px from the top,
     * matching the text box bounds set for state 49.
     */
    private static void paintAlternatePromo(Graphics graphics) {
        scrollPromoText();
        ResourceUtil.setColor(graphics, 0);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        ResourceUtil.fillArea(graphics, 0, 0, screenWidth, screenHeight);
        if (promoPicture != null) {
            ResourceUtil.drawImage(graphics, promoPicture, (screenWidth - promoPicture.getWidth()) / 2, alterText != null ? 5 : (screenHeight - promoPicture.getHeight()) / 2, 0);
        }
        if (alterText != null) {
            ResourceUtil.setColor(graphics, 16777215);
            promoTextBox.paint(graphics, true, true);
        }
    }

    /**
     * Saves settings first because success leads straight to state 8, which ends the loop on its
     * next paint. If opening fails, it falls back to state 49 when alternate content exists,
     * otherwise to the title.
     */
    private void openPromoUrl() {
        try {
            saveConfig();
            midlet.openUrl(ResourceUtil.unescape(promoUrl).trim());
        } catch (Exception e) {
            if (alterImage == null && alterText == null) {
                promoSelection = 2;
                promoTextBox.clear();
                promoPicture = null;
                setState(3);
                return;
            }
            setState(49);
            return;
        }
        promoPicture = null;
        setState(8);
    }

    private void handlePromoKey(int key) {
        if (state == 46) {
            // With a URL, keys other than the left soft key and fire move the yes/no choice; those
            // two act on the selected option. Without a URL only fire leaves, back to the main
            // menu.
            if (!KeyInput.isLeftSoftKey(key) && !KeyInput.isFire(key)) {
                if (!noPromoUrl) {
                    InvaderGame.changeYesNo(key);
                }
            } else if (!noPromoUrl) {
                if (promoOptions[promoSelection] == 48) {
                    promoSelection = 2;
                    promoTextBox.clear();
                    promoPicture = null;
                    setState(12);
                    return;
                }
                if (promoOptions[promoSelection] == 47) {
                    openPromoUrl();
                }
            } else if (KeyInput.isFire(key)) {
                promoSelection = 2;
                promoTextBox.clear();
                promoPicture = null;
                setState(12);
            }
        } else if (state == 49 && (KeyInput.isFire(key) || KeyInput.isRightSoftKey(key))) {
            promoSelection = 2;
            promoTextBox.clear();
            promoPicture = null;
            setState(12);
        }
    }

    /**
     * Hiding during play pauses the engine once and marks the interruption; held keys are cleared
     * so none stay pressed after return.
     */
    public final void hideNotify() {
        fullRepaint = true;
        if (state == 5 || state == 11) {
            interrupted = 1;
        }
        if (state == 5 && enginePaused == 0) {
            if (engine != null) {
                InvaderGame.pauseGame();
            }
            enginePaused = 1;
        }
        if (keyInput != null) {
            KeyInput.keyStates = 0;
        }
        if (state == 3 && engine != null) {
            InvaderGame.needsInit = 1;
        }
    }

    public final void showNotify() {
        fullRepaint = true;
        if (state == 11 || state == 5) {
            interrupted = 1;
        }
        // Returning to play never resumes directly: it goes to state 11, or to the title if the
        // game was already over.
        if (state == 5) {
            if (enginePaused == 0) {
                if (engine != null) {
                    InvaderGame.pauseGame();
                }
                enginePaused = 1;
            }
            if (InvaderGame.gameOverPending == 0) {
                setState(11);
            } else {
                setState(3);
            }
        }
        // The title screen is flagged so the engine reinitialises it on return.
        if (state == 3 && engine != null) {
            InvaderGame.needsInit = 1;
        }
        if (keyInput != null) {
            KeyInput.keyStates = 0;
        }
    }

    public final void paint(Graphics graphics) {
        try {
            lastPaintTime = System.currentTimeMillis();
            // painting blocks nested draws, such as a serviceRepaints call made while the game
            // thread is already painting.
            if (painting == 1 || busy) {
                // The emulator's flushGraphics shows the off-screen buffer by calling paint with
                // the screen's Graphics.
                if (graphics != screenGraphics) {
                    super.paint(graphics);
                }
                return;
            }
            painting = 1;
            if (screenGraphics == null) {
                screenGraphics = this.getGraphics();
            }
            // Every screen draws into the off-screen buffer and is shown by the single
            // flushGraphics below.
            paintGraphics = screenGraphics;
            if (mainFont != null) {
                ResourceUtil.setFont(paintGraphics, mainFont);
            }
            paintGraphics.setClip(0, 0, screenWidth, screenHeight);
            switch (state) {
                case 0:
                    paintLoading(paintGraphics);
                    break;
                case 2:
                    paintLanguageMenu(paintGraphics);
                    break;
                case 3:
                    InvaderGame.paint(paintGraphics, fullRepaint);
                    fullRepaint = false;
                    break;
                case 4:
                    InvaderGame.paintHelp(paintGraphics, fullRepaint);
                    fullRepaint = false;
                    break;
                case 5:
                    if (enginePaused == 0) {
                        paintGame(paintGraphics);
                    }
                    break;
                case 6:
                    paintSoftKeys(paintGraphics);
                    break;
                case 8:
                    // Blanks the screen once, then requests exit; the run loop ends after this
                    // pass.
                    if (fullRepaint) {
                        ResourceUtil.setColor(paintGraphics, 0, 0, 0);
                        paintGraphics.fillRect(0, 0, screenWidth, screenHeight);
                    }
                    exitRequested = 1;
                    break;
                case 10:
                    InvaderGame.paintOptions(paintGraphics, fullRepaint);
                    fullRepaint = false;
                    break;
                case 11:
                    InvaderGame.paintPause(paintGraphics, fullRepaint);
                    paintSoftKeys(paintGraphics);
                    fullRepaint = false;
                    break;
                case 12:
                    InvaderGame.paintMainMenu(paintGraphics, fullRepaint);
                    fullRepaint = false;
                    break;
                case 13:
                    InvaderGame.paintHelpMenu(paintGraphics, fullRepaint);
                    fullRepaint = false;
                    break;
                case 46:
                    if (!noPromoUrl) {
                        paintPromo(paintGraphics);
                        break;
                    }
                    paintAlternatePromo(paintGraphics);
                    break;
                case 49:
                    paintAlternatePromo(paintGraphics);
                    break;
                default:
                    break;
            }
            this.flushGraphics();
            lastPaintTime = System.currentTimeMillis();
            painting = 0;
        } catch (Throwable e) {
            painting = 0;
        }
    }

    // Soft key labels drawn in the bottom corners of the pause screen
    private static void paintSoftKeys(Graphics graphics) {
        if (state == 11) {
            int boxWidth;
            // With label widths 54 and 43, boxWidth is 54, each box is 74 px wide, and the
            // narrower label is offset (54 - 43) / 2 = 5 px inside its box. The left box starts at
            // x = -1 so its left border falls off screen.
            if (titleLabelWidth > returnLabelWidth) {
                boxWidth = titleLabelWidth;
            } else {
                boxWidth = returnLabelWidth;
            }
            ResourceUtil.setColor(graphics, 0);
            // The box is as wide as the wider of the two labels plus 20 px, and 16 + 2 *
            // fontScale high. Each label is centred in it by half the width difference.
            graphics.fillRect(screenWidth - boxWidth - 20, screenHeight - 16 - 2 * InvaderGame.fontScale, boxWidth + 20, 16 + 2 * InvaderGame.fontScale);
            ResourceUtil.setColor(graphics, 16777215);
            graphics.drawRect(screenWidth - boxWidth - 20, screenHeight - 16 - 2 * InvaderGame.fontScale, boxWidth + 20, 16 + 2 * InvaderGame.fontScale);
            ResourceUtil.setColor(graphics, 16777215);
            InvaderGame.textPending = 1;
            InvaderGame.drawText(graphics, returnLabel, screenWidth - boxWidth - 10 + (boxWidth - returnLabelWidth) / 2, screenHeight - 16, 65535, 0, false);
            ResourceUtil.setColor(graphics, 0);
            graphics.fillRect(-1, screenHeight - 16 - 2 * InvaderGame.fontScale, boxWidth + 20, 16 + 2 * InvaderGame.fontScale);
            ResourceUtil.setColor(graphics, 16777215);
            graphics.drawRect(-1, screenHeight - 16 - 2 * InvaderGame.fontScale, boxWidth + 20, 16 + 2 * InvaderGame.fontScale);
            ResourceUtil.setColor(graphics, 16777215);
            InvaderGame.textPending = 1;
            InvaderGame.drawText(graphics, titleLabel, 10 + (boxWidth - titleLabelWidth) / 2, screenHeight - 16, 65535, 0, false);
        }
    }

    private static void paintGame(Graphics graphics) {
        // Copying frameDelay on each frame lets a speed change in the engine take effect on the
        // next loop pass.
        InvaderGame.paintFrameTwice(graphics, fullRepaint);
        if (state == 5) {
            fullRepaint = false;
            frameDelay = InvaderGame.frameDelay;
        }
    }

    private final void paintLoading(Graphics graphics) {
        ResourceUtil.setFont(graphics, ResourceUtil.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        ResourceUtil.setColor(graphics, 16777215);
        int width = getWidth();
        int height = getHeight();
        // Leaves the loading screen one second after initialize has finished.
        if (loadFinishedTime != 0L && loadFinishedTime + 1000L < System.currentTimeMillis()) {
            finishLoading();
            return;
        }
        graphics.fillRect(0, 0, width, height);
        if (logoImage == null) {
            logoImage = ResourceUtil.loadImage("/de1.png");
        }
        if (barImage == null) {
            barImage = ResourceUtil.loadImage("/de2.png");
        }
        if (logoImage != null) {
            ResourceUtil.drawImage(graphics, logoImage, 0, (height - (logoImage.getHeight() + barImage.getHeight() + 3)) / 2, 1);
        }
        if (barImage != null && loadProgress != 0) {
            // Width still covered on each side of the progress bar
            int hiddenWidth = (barImage.getWidth() - barImage.getWidth() * loadProgress / 100) / 2;
            int barY = (height - (logoImage.getHeight() + barImage.getHeight() + 3)) / 2 + logoImage.getHeight() + 3;
            int barX = (width - barImage.getWidth()) / 2;
            ResourceUtil.drawImage(graphics, barImage, barX, barY, 0);
            if (loadProgress < 100) {
                ResourceUtil.setColor(graphics, 16777215);
                graphics.fillRect(barX, barY, hiddenWidth, barImage.getHeight());
                ResourceUtil.setColor(graphics, 16777215);
                graphics.fillRect(barX + barImage.getWidth() - hiddenWidth, barY, hiddenWidth, barImage.getHeight());
            }
        }
    }

    private void paintLanguageMenu(Graphics graphics) {
        Font font = ResourceUtil.currentFont(graphics);
        // First frame after a selection: shows the loading message for the chosen language, or
        // "..." when it has none.
        if (showLanguageLoading == 1) {
            showLanguageLoading = 0;
            ResourceUtil.setColor(graphics, 0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            ResourceUtil.setColor(graphics, -1);
            String message = Strings.loadingText(languageIndex);
            if (message == null) {
                message = "...";
            }
            ResourceUtil.drawString(graphics, message, (screenWidth - font.stringWidth(message)) / 2, (screenHeight - font.getHeight()) / 2, 0);
            return;
        }
        // Second frame: applies the language, saves it, reloads labels and leaves for
        // stateAfterLanguage.
        if (languageChangePending == 1) {
            languageChangePending = 0;
            Strings.setLanguage((String) Strings.languages().elementAt(languageIndex));
            saveConfig();
            loadLabels();
            setState(stateAfterLanguage);
            return;
        }
        if (fullRepaint || languageIndex != shownLanguageIndex) {
            int count = Strings.languageCount();
            Vector names = Strings.languages();
            shownLanguageIndex = languageIndex;
            fullRepaint = false;
            if (languageLineGap < 0) {
                // The row gap is computed once; -1 means not computed yet. Rows are 16 px high and
                // the gap is clamped to 0..8. For example, height 160 with 4 languages gives (160
                // - 64) / 3 = 32, clamped to 8, so the list top is (160 - 64 - 24) / 2 = 36.
                languageLineGap = (screenHeight - 16 * count) / (count - 1);
                if (languageLineGap > 8) {
                    languageLineGap = 8;
                } else if (languageLineGap < 0) {
                    languageLineGap = 0;
                }
                languageListTop = (screenHeight - 16 * count - (count - 1) * languageLineGap) / 2;
                if (languageListTop < 0) {
                    languageListTop = 0;
                }
            }
            ResourceUtil.setColor(graphics, 0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            ResourceUtil.setColor(graphics, -1);
            for (int i = 0; i < count; i++) {
                String name = (String) names.elementAt(i);
                if (i == languageIndex) {
                    // The 28 px cursor ends fontScale px before the name, as in the game's menus.
                    InvaderGame.moveMenuCursor(screenWidth / 2 - name.length() * (10 + InvaderGame.fontScale) / 2 + 28 - InvaderGame.fontScale, languageListTop + i * (16 + languageLineGap));
                } else {
                    ResourceUtil.setColor(graphics, -1);
                    InvaderGame.drawText(graphics, name, -1, languageListTop + i * (16 + languageLineGap), 65280, 0, false);
                }
                ResourceUtil.setColor(graphics, -1);
                InvaderGame.drawText(graphics, name, -1, languageListTop + i * (16 + languageLineGap), 65280, 0, false);
            }
        }
        // The cursor is drawn on every frame, even when the list is not redrawn.
        InvaderGame.drawMenuCursor(graphics);
    }

    public final void showMenu() {
        setState(12);
    }

    /**
     * Runs on the system event thread and only records the key; processKey acts on it during the
     * next loop pass.
     */
    public final void keyPressed(int keyCode) {
        if (keyInput != null) {
            KeyInput.pressed(keyCode);
        }
        if (keyCode != 0) {
            pendingKey = keyCode;
        }
    }

    public final void keyReleased(int keyCode) {
        if (keyInput != null) {
            KeyInput.released(keyCode);
        }
    }

    private void processKey() {
        // When skipped, the key stays stored and is tried again next frame; busy is held during
        // the handler so a system paint meanwhile only forwards.
        if (pendingKey == 0 || initialized == 0 || painting == 1 || busy) {
            return;
        }
        int key = pendingKey;
        pendingKey = 0;
        busy = true;
        switch (state) {
            case 0:
                handleLoadingKey();
                break;
            case 2:
                handleLanguageKey(key);
                break;
            case 3:
                handleTitleKey(key);
                break;
            case 4:
                InvaderGame.onHelpKey(key);
                break;
            case 5:
                handleGameKey(key);
                break;
            case 8:
                exitRequested = 1;
                break;
            case 10:
                handleSettingsKey(key);
                break;
            case 11:
                handlePauseKey(key);
                break;
            case 12:
                handleMenuKey(key);
                break;
            case 13:
                handleHelpMenuKey(key);
                break;
            case 46:
            case 49:
                handlePromoKey(key);
                break;
            default:
                break;
        }
        busy = false;
    }

    private void finishLoading() {
        // Offers the language menu when there is more than one language and no valid saved choice:
        // with 3 languages and no record, or with a saved index of 5, the menu opens at index 0.
        if (Strings.languageCount() > 1 && (configLoaded != 1 || languageIndex >= Strings.languageCount())) {
            languageIndex = 0;
            setState(2);
        } else {
            setState(3);
        }
        logoImage = null;
        barImage = null;
        if (startMusicTrack >= 0) {
            musicPlayer.play(startMusicTrack);
        }
        System.gc();
    }

    private void handleLoadingKey() {
        // A key skips the one-second wait, but only once initialisation has finished.
        if (initialized == 1) {
            finishLoading();
        }
    }

    private void handleLanguageKey(int key) {
        if (languageChangePending == 1) {
            return;
        }
        // Up and down move the selection and are clamped to the first and last languages.
        if (KeyInput.isUp(key)) {
            if (languageIndex > 0) {
                languageIndex--;
            }
        } else if (KeyInput.isDown(key)) {
            if (++languageIndex >= Strings.languageCount()) {
                languageIndex = Strings.languageCount() - 1;
            }
        } else if (KeyInput.isLeftSoftKey(key) || KeyInput.isFire(key)) {
            // Confirming the language already in use just leaves; another language is drawn at
            // once through getGraphics and flushGraphics, because the paint-driven switch only
            // happens on later frames.
            if (Strings.currentLanguage() != null && Strings.currentLanguage().compareTo((String) Strings.languages().elementAt(languageIndex)) == 0) {
                setState(stateAfterLanguage);
            } else {
                Strings.setLanguage((String) Strings.languages().elementAt(languageIndex));
                showLanguageLoading = 1;
                languageChangePending = 1;
                paintLanguageMenu(this.getGraphics());
                this.flushGraphics();
            }
            loadLabels();
        }
    }

    private void handleTitleKey(int key) {
        // The right soft key, or the key-state bit tested with mask 0x80, opens the main menu on
        // screen 1 and starts a game on any other screen. The left soft key goes back to screen 1,
        // or exits when already there.
        if (!KeyInput.isRightSoftKey(key) && (KeyInput.keyStates & 0x80) == 0) {
            if (KeyInput.isLeftSoftKey(key)) {
                if (InvaderGame.screenId != 1) {
                    InvaderGame.setScreen(1);
                    InvaderGame.popupDrawn = 0;
                    InvaderGame.popupSized = 0;
                    fullRepaint = true;
                    return;
                }
                setState(8);
                return;
            }
            if (KeyInput.isFire(key)) {
                startGame();
            }
            return;
        }
        if (InvaderGame.screenId != 1) {
            startGame();
            return;
        }
        setState(12);
    }

    private void handleGameKey(int key) {
        // After game over the right soft key retries and the left returns to the title; other keys
        // fall through to the usual play handling.
        if (InvaderGame.gameOverPending == 1) {
            if (KeyInput.isRightSoftKey(key)) {
                startGame();
                fullRepaint = true;
                return;
            }
            if (KeyInput.isLeftSoftKey(key)) {
                returnToTitle();
                return;
            }
        }
        if (KeyInput.isRightSoftKey(key) && InvaderGame.musicStartTime < System.currentTimeMillis() - 3500L) {
            setState(11);
            return;
        }
        // When KeyInput remaps the left soft key, the engine receives the remapped code.
        if (KeyInput.isLeftSoftKey(key) && KeyInput.remapsLeftSoftKey()) {
            key = KeyInput.remappedKey();
        }
        InvaderGame.handleKey(key);
    }

    private void handlePauseKey(int key) {
        if (KeyInput.isRightSoftKey(key)) {
            // The engine is resumed before setState(5), which clears enginePaused and interrupted.
            InvaderGame.resumeGame();
            setState(5);
            return;
        }
        if (KeyInput.isLeftSoftKey(key)) {
            if (InvaderGame.cannonDead == 1 || InvaderGame.gameOverPending == 1) {
                InvaderGame.cannonDead = 0;
            }
            InvaderGame.hiScore = InvaderGame.bestHiScore;
            setState(3);
        }
    }

    private void handleSettingsKey(int key) {
        if (saving == 1) {
            return;
        }
        if (!KeyInput.isRightSoftKey(key) && !KeyInput.isFire(key)) {
            InvaderGame.onOptionKey(key);
            return;
        }
        // Sound and vibration are compared with the values loaded or last saved, so settings are
        // written only when something changed; afterwards the loaded values are brought level with
        // the new ones.
        if (InvaderGame.soundSetting != InvaderGame.soundInit) {
            stopMusic();
        }
        if (InvaderGame.soundSetting != InvaderGame.soundInit || InvaderGame.vibrationSetting != InvaderGame.vibrationInit) {
            saving = 1;
            saveConfig();
            InvaderGame.soundInit = InvaderGame.soundSetting;
            InvaderGame.vibrationInit = InvaderGame.vibrationSetting;
            saving = 0;
        }
        setState(12);
    }

    private static final void stopMusic() {
        // -1 stops playback; the short sleep gives the player time before anything else runs.
        musicPlayer.play(-1);
        InvaderGame.musicId = 0;
        System.gc();
        try {
            Thread.sleep(100L);
        } catch (Exception e) {
        }
    }

    private void handleMenuKey(int key) {
        if (saving == 1) {
            return;
        }
        if (KeyInput.isFire(key)) {
            // Menu index 0 opens settings, 1 help, 2 the language menu, 3 the promo, and 4 returns
            // to the title after saving a changed sound setting.
            if (InvaderGame.mainMenuIndex == 0) {
                setState(10);
                return;
            }
            if (InvaderGame.mainMenuIndex == 1) {
                setState(4);
                return;
            }
            if (InvaderGame.mainMenuIndex == 2) {
                setState(2);
                return;
            }
            if (InvaderGame.mainMenuIndex == 3) {
                setState(46);
                return;
            }
            if (InvaderGame.mainMenuIndex == 4) {
                if (InvaderGame.soundSetting != InvaderGame.soundInit) {
                    saving = 1;
                    stopMusic();
                    saveConfig();
                    InvaderGame.soundInit = InvaderGame.soundSetting;
                    saving = 0;
                }
                InvaderGame.mainMenuIndex = 0;
                setState(3);
            }
            return;
        }
        if (KeyInput.isRightSoftKey(key)) {
            setState(8);
            return;
        }
        InvaderGame.changeMenuIndex(key);
    }

    private void handleHelpMenuKey(int key) {
        if (KeyInput.isFire(key)) {
            setState(4);
            return;
        }
        if (KeyInput.isRightSoftKey(key)) {
            setState(12);
            InvaderGame.helpScreen = 0;
            return;
        }
        // Keys other than fire and the right soft key go to the engine.
        InvaderGame.markRedraw(key);
    }

    /**
     * Runs after every language change, so soft-key texts, their pixel widths and the pause label
     * position follow the new text; clearing popupSized makes the engine size its popups again.
     */
    private static void loadLabels() {
        exitLabel = Strings.lookup("exit");
        returnLabel = Strings.lookup("return");
        pauseLabel = Strings.lookup("pause");
        titleLabel = Strings.lookup("title");
        menuLabel = Strings.lookup("menu");
        backLabel = Strings.lookup("back");
        startLabel = Strings.lookup("start");
        retryLabel = Strings.lookup("retry");
        smallFont = ResourceUtil.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        ResourceUtil.prepareFont(smallFont, ' ');
        smallFontHeight = smallFont.getHeight();
        // Label width assumes a fixed 10 px glyph cell plus spacing between letters, with none
        // after the last one. For example, "Pause" with spacing 1 gives 5 * 11 - 1 = 54 px.
        returnLabelWidth = returnLabel.length() * (10 + InvaderGame.fontScale) - InvaderGame.fontScale;
        titleLabelWidth = titleLabel.length() * (10 + InvaderGame.fontScale) - InvaderGame.fontScale;
        pauseLabelWidth = pauseLabel.length() * (10 + InvaderGame.fontScale) - InvaderGame.fontScale;
        // Places the pause label 20 px in from the right edge, 16 px above the bottom.
        pauseLabelX = screenWidth - pauseLabelWidth - 20;
        pauseLabelY = screenHeight - 16;
        InvaderGame.popupSized = 0;
    }
}
