import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Base MIDlet that drives the whole game.
 *
 * <p>Owns the main {@link MainCanvas}, the main loop thread, the start-up
 * language and sound menus, the sound player, and all timing/state-switching
 * logic.  Concrete subclasses supply game-specific behaviour by implementing
 * the abstract hook methods.  The main game loop runs in {@link #run()} on a
 * dedicated thread, and input arrives through {@link #keyPressed(int)},
 * {@link #keyRepeated(int)}, {@link #keyReleased(int)} and
 * {@link #commandAction(Command, Displayable)}.</p>
 */
public abstract class GameMidlet extends MIDlet
        implements Runnable, CommandListener, CanvasHandler {

    // -------------------------------------------------------------------------
    // Timing
    // -------------------------------------------------------------------------

    /** Cumulative game time in ms since the timer was last reset. */
    private int elapsedMillis = 0;

    /** System timestamp of the last {@link #updateFrameTimer()} call. */
    private long lastFrameMillis = 0;

    /** Circular buffer index into {@link #frameSamples}. */
    private int sampleIndex = 0;

    /** Rolling buffer of recent frame intervals for delta smoothing. */
    private int[] frameSamples = null;

    /** Sum of all entries in {@link #frameSamples}. */
    private int frameSum = 0;

    // -------------------------------------------------------------------------
    // State machine
    // -------------------------------------------------------------------------

    /** The {@link CanvasHandler} currently receiving ticks and rendering. */
    private CanvasHandler currentState = null;

    // -------------------------------------------------------------------------
    // Canvas and screens
    // -------------------------------------------------------------------------

    /** The MIDP canvas all rendering and input flows through. */
    protected MainCanvas canvas = null;

    /** Sound/MIDI player. */
    protected MidiPlayer musicPlayer = null;

    /** The {@link CanvasHandler} used while the player is in the menu. */
    protected ScriptRunner menu = null;

    // -------------------------------------------------------------------------
    // Application flags
    // -------------------------------------------------------------------------

    /** Set to {@code true} to terminate the game loop and exit. */
    private boolean terminated = false;

    /** Set to {@code true} after {@link #startApp()} has been called once. */
    private boolean started = false;

    /** Set to {@code true} when {@link #destroyApp(boolean)} is running. */
    private boolean destroying = false;

    /** Stops the game loop while {@code true}. */
    private boolean paused = false;

    /** Set to {@code true} once {@link #ensureInitialized()} has run. */
    private boolean initialized = false;

    /** Passed to {@link #paint(Graphics, boolean)} and the canvas. */
    private boolean fullRepaint = false;

    /** {@code true} while a repaint is being serviced. */
    private boolean painting = false;

    /** {@code true} while the start-up menu sequence is running. */
    private boolean menuMode = false;

    // -------------------------------------------------------------------------
    // Async menu sequence
    // -------------------------------------------------------------------------

    /** Current step in the menu sequence; see {@link #updateMenuState}. */
    public int menuStep = 0;

    /** The {@link Command} most recently delivered by the system. */
    private Command pendingCommand = null;

    /** {@code true} once the step-2 menu has been built. */
    private boolean menuBuilt = false;

    /** The command showing the currently selected language. */
    private Command selectCommand = null;

    /** The "Back" command. */
    private Command backCommand = null;

    /** Index of the currently selected language. */
    private int selectedIndex = 0;

    /** Number of available language options. */
    private int itemCount = 0;

    /** Display names for each language option. */
    String[] itemNames = null;

    /** {@code true} once language names have been loaded. */
    private boolean itemsLoaded = false;

    /** Main game thread. */
    private Thread gameThread = null;

    // -------------------------------------------------------------------------
    // Globals
    // -------------------------------------------------------------------------

    /** Cached screen width in pixels. */
    public static int screenWidth = 0;

    /** Cached screen height in pixels. */
    public static int screenHeight = 0;

    /** Singleton instance; set by the constructor. */
    private static GameMidlet instance = null;

    /**
     * When {@code true} the game renders a pause prompt instead of the normal
     * frame, and only the '*' key is processed.
     */
    public boolean suspended = false;

    /** 0 while the suspended prompt is drawn, 1 while the main loop runs. */
    int loopPhase = 0;

    /** While {@code true} the main loop sleeps 100 ms each pass. */
    boolean throttle = false;

    // =========================================================================
    // Construction
    // =========================================================================

    /**
     * Constructs the MIDlet and initialises all subsystems.
     *
     * <p>Sets the singleton reference, allocates timing buffers, creates the
     * canvas and audio player, and loads persisted settings.</p>
     */
    public GameMidlet() {
        System.out.println("GameMIDlet construction.");

        elapsedMillis = -1;
        lastFrameMillis = -1L;
        sampleIndex = -1;
        frameSamples = null;
        frameSum = -1;
        currentState = null;
        canvas = null;
        musicPlayer = null;
        menu = null;
        terminated = false;
        started = false;
        destroying = false;
        paused = false;
        initialized = false;
        fullRepaint = false;
        painting = false;
        menuMode = false;
        menuStep = -1;
        pendingCommand = null;
        menuBuilt = false;
        selectCommand = null;
        backCommand = null;
        itemNames = null;
        itemsLoaded = false;
        gameThread = null;

        instance = this;

        try {
            frameSamples = new int[8];
            resetTimer();
            canvas = new MainCanvas();
            screenWidth = 240;
            screenHeight = 320;

            musicPlayer = new MidiPlayer();

            SettingsStore.setItemType(10, 1);

            menu = new ScriptRunner(canvas);

            SettingsStore.loadSettings();
            ResourceLoader.init();

            String[] langs = ResourceLoader.loadLabels();
            if (langs.length == 1) {
                SettingsStore.setItemType(12, 1);
            }

            Renderer.initialize(menu.getHeader());

            SettingsStore.setItemType(13, 1);
            SettingsStore.setItemType(14, 1);
        } catch (Throwable t) {
            System.out.println(t);
        }

        System.out.println("return from GameMIDlet construction");
    }

    /** Returns the singleton {@link GameMidlet} instance. */
    public static GameMidlet getInstance() {
        return instance;
    }

    /**
     * Runs {@link #initResources()} and closes the resource streams, once.
     */
    private void ensureInitialized() {
        if (!initialized) {
            initResources();
            ResourceLoader.closeStreams();
            initialized = true;
        }
    }

    // =========================================================================
    // MIDlet lifecycle
    // =========================================================================

    /**
     * Called by the MIDP runtime to start (or resume) the application.
     *
     * <p>On first launch: enables menu mode, loads the saved game, calls
     * {@link #startGame()}, wires the canvas, and spawns the game thread.
     * On later calls: delegates to {@link #updateFrameTimer()} and
     * {@link #resume()}.</p>
     */
    protected void startApp() {
        try {
            if (started) {
                updateFrameTimer();
                resume();
            } else {
                menuMode = true;
                SettingsStore.setItemType(11, 1);
                loadSavedGame();
                startGame();
                canvas.setGame(this);
                canvas.setVisible(true);
                if (gameThread == null) {
                    gameThread = new Thread(this);
                    gameThread.start();
                }
                started = true;
            }
        } catch (Throwable t) {
        }
    }

    /**
     * Called when the device interrupts the game.  Pauses the sound player,
     * resets engine flags and switches to the suspended prompt.
     */
    protected void pauseApp() {
        musicPlayer.pause();
        Maya.active = false;
        Maya.resetPending = true;
        Maya.keyDown = false;
        Maya.keyState = 0;
        suspended = true;
        menuBuilt = false;
        Maya.redrawHud = true;
        Maya.redrawScene = true;
        SettingsStore.redrawBackground = true;
    }

    /**
     * Resumes after a pause: resets the frame clock, resumes the sound player,
     * and restarts the game thread if needed.
     */
    protected void resume() {
        try {
            lastFrameMillis = System.currentTimeMillis();
            paused = false;
            musicPlayer.resume();
            if (gameThread == null) {
                gameThread = new Thread(this);
                gameThread.start();
            }
            if (menuStep != -1) {
                Renderer.scroll(0);
            }
        } catch (Throwable t) {
        }
    }

    /**
     * Shuts down the application: stops audio, waits for the game thread to
     * finish, saves state, and releases all resources.
     *
     * @param unconditional ignored.
     */
    protected void destroyApp(boolean unconditional) {
        try {
            destroying = true;
            terminated = true;
            musicPlayer.stopMusic();
            if (gameThread != null) {
                try {
                    gameThread.join();
                    gameThread = null;
                } catch (InterruptedException ie) {
                }
            }
            saveState();
            releaseResources();
            ensureInitialized();
        } catch (Throwable t) {
        }
    }

    // =========================================================================
    // Main game loop
    // =========================================================================

    /**
     * Main game loop; runs on a dedicated thread.
     *
     * <p>Each pass updates the frame timer, lets the active
     * {@link CanvasHandler} tick, switches handlers when the mode changes,
     * then updates and repaints.  While no handler is active in menu mode,
     * the start-up menu sequence is advanced instead.</p>
     */
    public void run() {
        try {
            if (suspended) {
                loopPhase = 0;
                repaintScreen();
            } else {
                while (!terminated && !paused) {
                    loopPhase = 1;
                    int delta = updateFrameTimer();

                    currentState = pickState();
                    if (currentState != null) {
                        currentState.tick();
                        CanvasHandler next = pickState();
                        if (currentState != next) {
                            if (next != null) {
                                next.show();
                                resetTimer();
                            }
                            currentState = next;
                        } else if (currentState == menu) {
                            onMenuPass();
                        }
                        if (!terminated && !paused) {
                            if (currentState != this) {
                                updateFrame(delta, elapsedMillis);
                            }
                            currentState.update(delta, elapsedMillis);
                            repaintScreen();
                        }
                    } else if (menuMode) {
                        boolean drawn = updateMenuState(delta, elapsedMillis);
                        if (!terminated && !paused && drawn) {
                            repaintScreen();
                        }
                    }

                    if (throttle) {
                        try {
                            Thread.sleep(100L);
                        } catch (InterruptedException ie) {
                        }
                    }
                    Thread.yield();
                }
            }
            if (terminated && !destroying) {
                gameThread = null;
                destroyApp(true);
                notifyDestroyed();
            }
        } catch (Throwable t) {
        }
    }

    // =========================================================================
    // Rendering
    // =========================================================================

    /**
     * Forces the canvas to process a repaint immediately.
     */
    public void repaintScreen() {
        painting = true;
        canvas.repaint();
        canvas.serviceRepaints();
        painting = false;
    }

    /**
     * Renders the current frame.
     *
     * <p>If suspended, draws a pause prompt.  Otherwise draws only while
     * {@link #repaintScreen()} is running.  When {@link SettingsStore#redrawBackground}
     * is set, {@link #paintOverlay} is drawn before the active
     * {@link CanvasHandler}; any exception from the handler is caught and
     * logged.</p>
     *
     * @param g Destination graphics context.
     */
    public void paintGame(Graphics g) {
        if (suspended) {
            g.setColor(0x000000);
            g.setClip(0, 0, screenWidth, screenHeight);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(0xFFFFFF);
            g.drawString("*\u952e\u8fd4\u56de\u6e38\u620f",
                    screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.TOP);
        } else if (painting) {
            if (currentState != null) {
                if (currentState != this) {
                    if (SettingsStore.redrawBackground) {
                        paintOverlay(g);
                        SettingsStore.redrawBackground = false;
                        SettingsStore.dirty = true;
                    }
                }
                try {
                    currentState.paint(g, fullRepaint);
                } catch (Exception e) {
                    System.out.println(e);
                }
            } else if (menuMode) {
                paintMenuState(g);
            }
        }
    }

    // =========================================================================
    // Input
    // =========================================================================

    /**
     * Routes raw key-press events from the canvas to the active handler or
     * menu sequence.
     *
     * <p>When suspended, only '*' is handled to resume.
     * In menu mode, {@link #navigateMenu} handles the key.  Otherwise both the
     * raw key code and the derived {@code GameAction} are passed to the active
     * {@link CanvasHandler}.</p>
     *
     * @param keyCode Raw MIDP key code.
     */
    public void keyPressed(int keyCode) {
        if (suspended) {
            if (keyCode == '*') {
                suspended = false;
            }
        } else if (currentState != null) {
            currentState.onKeyPressed(keyCode, canvas.getGameAction(keyCode));
        } else if (menuMode) {
            navigateMenu(keyCode, canvas.getGameAction(keyCode));
        }
    }

    /**
     * Routes key-repeat events to the active {@link CanvasHandler}.
     * Ignored when no handler is active.
     */
    public void keyRepeated(int keyCode) {
        if (currentState != null) {
            currentState.onKeyRepeated(keyCode, canvas.getGameAction(keyCode));
        }
    }

    /**
     * Routes key-release events to the active {@link CanvasHandler}.
     * Ignored when no handler is active.
     */
    public void keyReleased(int keyCode) {
        if (currentState != null) {
            currentState.onKeyReleased(keyCode, canvas.getGameAction(keyCode));
        }
    }

    /**
     * Receives a {@link Command} event from the system.
     * Forwards it to the active {@link CanvasHandler}, or stores it in
     * {@link #pendingCommand} while in menu mode, for picking up in
     * {@link #updateMenuState}.
     *
     * @param cmd The command that was activated.
     * @param d   The displayable that generated the command (unused).
     */
    public void commandAction(Command cmd, Displayable d) {
        if (currentState != null) {
            currentState.handleCommand(cmd);
        } else if (menuMode) {
            pendingCommand = cmd;
        }
    }

    // =========================================================================
    // Abstract hooks
    // =========================================================================

    /** Called once from {@link #ensureInitialized()}. */
    protected abstract void initResources();

    /** Called from {@link #startApp()} on the first launch, before {@link #startGame()}. */
    protected abstract void loadSavedGame();

    protected abstract void onLoad();

    protected abstract void onStart();

    /** Called during {@link #destroyApp(boolean)} to free game objects/resources. */
    protected abstract void releaseResources();

    /** Called from {@link #startApp()} on the first launch. */
    protected abstract void startGame();

    /** Called during {@link #destroyApp(boolean)}, before {@link #releaseResources()}. */
    protected abstract void saveState();

    /** Called when the menu sequence starts. */
    protected abstract void prepareMenu();

    /** Called when the menu sequence ends and menu mode is left. */
    protected abstract void resetMenu();

    /**
     * Runs one pass of menu step 3 (the title).
     *
     * @param frameDelta Smoothed frame interval.
     * @param totalTime  Total elapsed game time in ms.
     * @return {@code true} to keep the sequence alive; {@code false} to end it.
     */
    protected abstract boolean updateTitle(int frameDelta, int totalTime);

    /**
     * Paints menu step 3 (the title).
     *
     * @param g Graphics context to draw into.
     */
    protected abstract void paintTitle(Graphics g);

    /**
     * Paints before the active handler while {@link SettingsStore#redrawBackground} is set.
     *
     * @param g Graphics context to draw into.
     */
    protected abstract void paintOverlay(Graphics g);

    /**
     * Advances normal game logic each frame.
     *
     * @param frameDelta Frame interval in game units.
     * @param totalTime  Total elapsed game time in ms.
     */
    protected abstract void updateFrame(int frameDelta, int totalTime);

    /** Called each pass while the menu handler stays active. */
    protected abstract void onMenuPass();

    /**
     * Handles a key press while this MIDlet is the active handler, and in
     * menu step 3.
     *
     * @param keyCode    Raw key code.
     * @param gameAction Mapped game action for the key.
     */
    public abstract void onKeyPressed(int keyCode, int gameAction);

    /** Called when the menu sequence starts, after {@link #prepareMenu()}. */
    protected abstract void onSequenceStart();

    /** Called when the 40-pass wait of menu step 4 (the splash) ends. */
    protected abstract void onSplashEnd();

    /**
     * Runs one pass of menu step 4 (the splash).
     *
     * @param frameDelta Smoothed frame interval.
     * @param timeout    Timeout value in milliseconds.
     * @return {@code true} to keep the sequence alive; {@code false} to end it.
     */
    protected abstract boolean updateSplash(int frameDelta, int timeout);

    /**
     * Paints menu step 4 (the splash).
     *
     * @param g Graphics context to draw into.
     */
    protected abstract void paintSplash(Graphics g);

    /**
     * Handles a key press in menu step 4 (the splash).
     *
     * @param keyCode    Raw key code.
     * @param gameAction Mapped game action.
     */
    public abstract void onSplashKeyPressed(int keyCode, int gameAction);

    // =========================================================================
    // Async menu sequence
    // =========================================================================

    /** Calls {@link #onSequenceStart()}. */
    private void startSequence() {
        onSequenceStart();
    }

    /** Calls {@link #onSplashEnd()}. */
    private void finishSplash() {
        onSplashEnd();
    }

    /** Calls {@link #prepareMenu()}. */
    private void onStateStart() {
        prepareMenu();
    }

    /** Calls {@link #resetMenu()}. */
    private void endSequence() {
        resetMenu();
    }

    /**
     * Handles key input during menu mode; called from
     * {@link #keyPressed(int)} when {@link #menuMode} is true.
     *
     * <ul>
     *   <li>Step 1 (language selection): up/down change the language;
     *       select picks it.</li>
     *   <li>Step 3: delegates to {@link #onKeyPressed}.</li>
     *   <li>Step 4: delegates to {@link #onSplashKeyPressed}.</li>
     * </ul>
     *
     * @param keyCode    Raw key code.
     * @param gameAction Mapped game action.
     */
    private void navigateMenu(int keyCode, int gameAction) {
        switch (menuStep) {
            case 1:
                if (keyCode == '8' || gameAction == Canvas.DOWN) {
                    // Key down — scroll to next language.
                    if (selectedIndex < itemCount - 1) {
                        SettingsStore.selectedItem++;
                        Renderer.scroll(1);
                        selectedIndex++;
                        canvas.setVisible(fullRepaint);
                        selectCommand = new Command(itemNames[selectedIndex], Command.OK, 1);
                        canvas.setCommand(selectCommand, null);
                    }
                } else if (keyCode == '2' || gameAction == Canvas.UP) {
                    // Key up — scroll to previous language.
                    if (selectedIndex > 0) {
                        SettingsStore.selectedItem--;
                        Renderer.scroll(-1);
                        selectedIndex--;
                        canvas.setVisible(fullRepaint);
                        selectCommand = new Command(itemNames[selectedIndex], Command.OK, 1);
                        canvas.setCommand(selectCommand, null);
                    }
                } else if (keyCode == '5' || gameAction == Canvas.FIRE) {
                    // Select — confirm language choice.
                    pendingCommand = selectCommand;
                }
                break;
            case 3:
                onKeyPressed(keyCode, gameAction);
                break;
            case 4:
                onSplashKeyPressed(keyCode, gameAction);
                break;
        }
    }

    /**
     * Advances the start-up menu sequence by one pass.
     *
     * <p>Runs from {@link #run()} while no {@link CanvasHandler} is active;
     * the return value tells {@link #run()} whether a repaint is needed.</p>
     *
     * @param frameDelta Frame interval in game units.
     * @param totalTime  Total elapsed game time in ms.
     * @return {@code true} if a repaint should be triggered.
     */
    private boolean updateMenuState(int frameDelta, int totalTime) {
        boolean needRepaint = true;
        switch (menuStep) {
            case -1:
                onStateStart();
                startSequence();
                menuStep = 4;
                needRepaint = updateMenuState(frameDelta, totalTime);
                break;
            case 1:
                if (!SettingsStore.firstRun) {
                    menuStep = 2;
                } else if (!itemsLoaded) {
                    String[] labels = ResourceLoader.loadLabels();
                    itemCount = labels.length;
                    itemNames = new String[itemCount];
                    for (int i = 0; i < itemCount; i++) {
                        ResourceLoader.loadLanguage(i);
                        itemNames[i] = ResourceLoader.getString(1);
                    }
                    selectedIndex = ResourceLoader.findLocaleIndex();
                    if (selectedIndex == -1) {
                        selectedIndex = 0;
                    }
                    selectCommand = new Command(itemNames[selectedIndex], Command.OK, 1);
                    canvas.setCommand(selectCommand, null);
                    Renderer.showList(labels.length, null,
                            -1, 1, 0, 0, screenWidth, screenHeight);
                    for (int i = 0; i < labels.length; i++) {
                        Renderer.setItem(i, null, labels[i], 0);
                        System.out.println("GameMIDlet");
                    }
                    SettingsStore.selectedItem = selectedIndex;
                    itemsLoaded = true;
                } else if (pendingCommand != null) {
                    if (pendingCommand == selectCommand) {
                        ResourceLoader.loadLanguage(selectedIndex);
                        Renderer.reset();
                        canvas.removeCommand(selectCommand);
                        selectCommand = null;
                        menuStep = 2;
                    }
                    pendingCommand = null;
                }
                break;
            case 2:
                if (!menuBuilt) {
                    selectCommand = new Command(ResourceLoader.getString(15), Command.OK, 1);
                    backCommand = new Command(ResourceLoader.getString(5), Command.BACK, 1);
                    canvas.setCommand(selectCommand, null);
                    canvas.setCommand(backCommand, null);
                    Renderer.showMessage(
                            ResourceLoader.getImage(43, true),
                            -1, 1, 0, 0, screenWidth, screenHeight);
                    Renderer.setText(ResourceLoader.getString(19));
                    SettingsStore.dirty = true;
                    menuBuilt = true;
                } else if (pendingCommand != null) {
                    if (pendingCommand == selectCommand) {
                        SettingsStore.setSetting(9, 0);
                        if (musicPlayer != null) {
                            musicPlayer.setEnabled(true);
                        }
                    } else if (pendingCommand == backCommand) {
                        SettingsStore.setSetting(9, 1);
                        if (musicPlayer != null) {
                            musicPlayer.setEnabled(false);
                        }
                    }
                    Renderer.reset();
                    canvas.removeCommand(selectCommand);
                    canvas.removeCommand(backCommand);
                    selectCommand = null;
                    backCommand = null;
                    menuStep = 3;
                    SettingsStore.firstRun = false;
                }
                break;
            case 3:
                selectCommand = new Command(" ", Command.OK, 1);
                backCommand = new Command(" ", Command.BACK, 1);
                canvas.setCommand(selectCommand, null);
                canvas.setCommand(backCommand, null);
                if (!updateTitle(frameDelta, totalTime)) {
                    endSequence();
                    menuStep = -1;
                    menuMode = false;
                    needRepaint = false;
                    SettingsStore.setMode(0);
                }
                break;
            case 4:
                throttle = true;
                if (++Maya.waitTicks >= 40) {
                    Maya.waitTicks = 0;
                    finishSplash();
                    throttle = false;
                    menuStep = 1;
                }
                if (!updateSplash(frameDelta, 15000)) {
                    endSequence();
                    menuStep = -1;
                    menuMode = false;
                    needRepaint = false;
                    SettingsStore.setMode(0);
                }
                break;
        }
        return needRepaint;
    }

    /**
     * Renders the current menu-mode step into the given graphics context.
     *
     * @param g Destination graphics context.
     */
    private void paintMenuState(Graphics g) {
        switch (menuStep) {
            case 1:
                SettingsStore.redrawBackground = true;
                SettingsStore.dirty = true;
                Renderer.paint(g);
                break;
            case 2:
                Renderer.paint(g);
                break;
            case 3:
                paintTitle(g);
                break;
            case 4:
                paintSplash(g);
                break;
        }
    }

    // =========================================================================
    // Timing
    // =========================================================================

    /**
     * Resets the frame-time tracker.  Called on every handler switch.
     */
    protected void resetTimer() {
        elapsedMillis = 0;
        lastFrameMillis = System.currentTimeMillis();
        sampleIndex = 0;
        for (int i = 0; i < 8; i++) {
            frameSamples[i] = 40; // ~25 fps at game speed
        }
        frameSum = 320; // 8 * 40
    }

    /**
     * Advances the smoothed frame timer and returns the current frame delta.
     *
     * <p>Each interval is capped at 500 ms, then the last 8 intervals are
     * averaged.</p>
     *
     * @return Smoothed frame interval in ms.
     */
    private int updateFrameTimer() {
        long now = System.currentTimeMillis();
        int raw = (int) (now - lastFrameMillis);
        elapsedMillis += raw;
        lastFrameMillis = now;

        int delta;
        if (raw > 500) {
            delta = 500;
        } else {
            delta = raw;
        }

        frameSum -= frameSamples[sampleIndex];
        frameSum += delta;
        frameSamples[sampleIndex] = delta;
        sampleIndex = (sampleIndex + 1) & 7;

        return frameSum >> 3;
    }

    // =========================================================================
    // State machine
    // =========================================================================

    /**
     * Chooses the {@link CanvasHandler} that should own the canvas each tick
     * based on the current {@link SettingsStore#getMode()} value.
     *
     * <ul>
     *   <li>Mode 0 → {@link #menu}</li>
     *   <li>Mode 1 → {@code this} (the MIDlet acts as the canvas handler)</li>
     *   <li>Mode 2 → current state (no change)</li>
     *   <li>Mode 3 → current state (no change)</li>
     *   <li>Mode 4 → sets {@link #terminated} and returns null</li>
     *   <li>Any other → current state (no change)</li>
     * </ul>
     *
     * If {@link #menuMode} is true, returns {@code null} so the menu sequence
     * takes priority.
     *
     * @return The {@link CanvasHandler} to use this tick, or {@code null}.
     */
    private CanvasHandler pickState() {
        if (menuMode) {
            return null;
        }
        int mode = SettingsStore.getMode();
        switch (mode) {
            case 0: return menu;
            case 1: return this;
            case 2: return currentState;
            case 3: return currentState;
            case 4:
                terminated = true;
                return null;
            default:
                return currentState;
        }
    }

    // =========================================================================
    // CanvasHandler methods — subclasses implement these
    // =========================================================================

    public abstract void handleCommand(Command command);
    public abstract void onKeyReleased(int keyCode, int gameAction);
    public abstract void onKeyRepeated(int keyCode, int gameAction);
    public abstract void paint(Graphics g, boolean fullRepaint);
    public abstract void update(int frameDelta, int totalTime);
    public abstract void show();
    public abstract void tick();
}
