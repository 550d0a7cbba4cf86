package app.bubbles;

import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

import z.playw.bubbles.GameMIDlet;

/**
 * Runs the MIDlet in MicroEmulator's headless device, loaded by the system class loader so that the
 * tests see its statics, with its settings pointing at the score server stand-in of stubs/.
 */
final class GameRun {

    /**
     * These are passed to keyPressed as they stand. Digit keys are passed as their characters,
     * e.g. '5'.
     */
    static final int FIRE = -5;
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int CLEAR = -8;

    static int port;
    private static Common emulator;
    private static Process server;

    private GameRun() {
    }

    /** Makes the emulator, once, with the MIDlet's settings pointing at the stand-in's port. */
    static synchronized void setUp() throws Exception {
        if (emulator != null) {
            return;
        }
        System.setProperty("java.awt.headless", "true");
        // Port 0 lets the system pick a free port. The socket is closed again so the score server
        // process can bind that port later.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        File jad = File.createTempFile("bubbles", ".jad");
        jad.deleteOnExit();
        try (FileWriter out = new FileWriter(jad)) {
            out.write("MIDlet-Name: Bubbles\nMIDlet-Vendor: Bubbles developers\nMIDlet-Version: 1.0\n"
                    + "MIDlet-1: Bubbles, , z.playw.bubbles.GameMIDlet\n"
                    + "Score-Server: http://127.0.0.1:" + port + "/score\n"
                    + "Online-Page-1: http://127.0.0.1:" + port + "/online\n");
        }
        Headless headless = new Headless();
        // The emulator is a private field of Headless, reached by reflection so the tests can
        // start the MIDlet themselves.
        Field field = Headless.class.getDeclaredField("emulator");
        field.setAccessible(true);
        emulator = (Common) field.get(headless);
        List<String> params = new ArrayList<String>();
        // The 132 x 176 size is the one showsTitle's image assumes. Record stores are kept in
        // memory, so each test run starts with none.
        String[] args = {"--rms", "memory", "--usesystemclassloader", "--resizableDevice", "132", "176",
            "z.playw.bubbles.GameMIDlet", "--propertiesjad", jad.getPath()};
        for (String arg : args) {
            params.add(arg);
        }
        emulator.initParams(params, new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
    }

    /** Starts the game afresh, as a new start of the MIDlet would, and waits for the main menu. */
    static synchronized void startToMenu() throws Exception {
        if (emulator != null) {
            // The MIDlet's statics outlive a restart within one class loader, so the ones the game
            // depends on are set back here to what a fresh start finds.
            stop();
            BubbleCanvas.state = 0;
            BubbleCanvas.nextState = 0;
            BubbleCanvas.konamiDone = false;
            BubbleCanvas.invincible = false;
            BubbleCanvas.soundOn = false;
            BubbleCanvas.screen = 0;
            BubbleCanvas.gameState = null;
            BubbleCanvas.titleText = null;
            // Emptied because readRecords appends the saved name to it.
            GameMIDlet.playerId.setLength(0);
        }
        setUp();
        emulator.initMIDlet(true);
        waitFor("the intro", () -> GameMIDlet.canvas != null && BubbleCanvas.running);
        // Keys that arrive while the game is loading pass unread, so pressUntil repeats them.
        pressUntil('5', "the sound question", () -> BubbleCanvas.state == 1 && BubbleCanvas.screen == 17);
        pressUntil(RIGHT_SOFT, "the main menu", () -> BubbleCanvas.screen == 0 && BubbleCanvas.menuItems != null);
    }

    /** Ends what waits for a key, then the MIDlet, and waits until it is gone. */
    static void stop() {
        long end = System.currentTimeMillis() + 10000L;
        // A canvas waiting in a loading screen or a dialog gets keys to move on, and a text input
        // dialog gets CLEAR. This gives up after 10 seconds, after which waitFor allows 30 more.
        while (isRunning() && System.currentTimeMillis() < end) {
            if (GameMIDlet.canvas.loading || BubbleCanvas.popup != null) {
                press(BubbleCanvas.popup != null && BubbleCanvas.popup.mode == TextDialog.MODE_TEXT_INPUT ? CLEAR : RIGHT_SOFT);
            } else {
                BubbleCanvas.running = false;
            }
            pause(20);
        }
        waitFor("the MIDlet to end", () -> !isRunning());
    }

    static boolean isRunning() {
        return MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet;
    }

    static void press(int keyCode) {
        GameMIDlet.canvas.keyPressed(keyCode);
        GameMIDlet.canvas.keyReleased(keyCode);
    }

    /** Presses the keys one after the other, each once the game has read the one before. */
    static void type(int... keyCodes) {
        for (int keyCode : keyCodes) {
            // A key pressed before the game has read the previous one would replace it unread.
            waitFor("the keys to be read", () -> !BubbleCanvas.textInput.hasKey);
            press(keyCode);
        }
        waitFor("the keys to be read", () -> !BubbleCanvas.textInput.hasKey);
    }

    /** Presses the key again while the game, busy loading, lets it pass unread, until done holds. */
    static void pressUntil(int keyCode, String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30000L;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("waited in vain for " + what);
            }
            press(keyCode);
            // Waits up to 25 x 20 ms = 0.5 s for done before pressing again, and fails after 30 s
            // in all.
            for (int i = 0; i < 25 && !done.getAsBoolean(); i++) {
                pause(20);
            }
        }
    }

    /** Holds a key down until done holds. */
    static void hold(int keyCode, BooleanSupplier done) {
        GameMIDlet.canvas.keyPressed(keyCode);
        // The key stays down for the whole wait rather than counting as a single press.
        waitFor("the held key's effect", done);
        GameMIDlet.canvas.keyReleased(keyCode);
    }

    /** Starts the MIDlet afresh with no saved game and plays level 1. */
    static void newGame() throws Exception {
        deleteStore("game.dat");
        startToMenu();
        play();
    }

    /** From the main menu, with no saved game (see deleteStore), starts level 1 and waits until it is played. */
    static void play() {
        choose(GameMIDlet.strings[19]);
        waitFor("the game", () -> BubbleCanvas.state == 2);
        untilPlaying();
    }

    /** Passes the level's title screen and waits until the chain has been laid out and the level is played. */
    static void untilPlaying() {
        pressUntil(FIRE, "the level to start", () -> BubbleCanvas.state == 2 && !GameMIDlet.canvas.loading
                && BubbleCanvas.gameState != null && BubbleCanvas.gameState.gravity != 0);
        GameEngine game = BubbleCanvas.gameState;
        holdBubble(game);
        waitFor("the chain to be laid out", () -> game.state == 2);
    }

    /**
     * Once a level has (re)started, keeps the player's bubble at the top, so that none falls into the chain by
     * itself: its bursts and items (extra life, slow down, colour blast...) would upset the tests.
     */
    static void holdBubble(GameEngine game) {
        waitFor("the level to start", () -> game.gravity != 0);
        game.gravity = 0;
        game.cursorY = 16;
    }

    /** Reaches the goal of level 1 (so many bubbles of a colour), waits for level complete and goes on with '5'. */
    static void completeLevel() {
        GameEngine game = BubbleCanvas.gameState;
        game.countedHits = game.countGoal;
        waitFor("level complete", () -> game.state == 3);
        pressUntil('5', "the next level to load", () -> GameMIDlet.canvas.loading);
    }

    /** Waits until the menu screen is shown with its items. */
    static void waitMenu(int screen) {
        waitFor("menu screen " + screen, () -> BubbleCanvas.screen == screen && BubbleCanvas.popup == null
                && BubbleCanvas.menuItems != null);
    }

    /** From the main menu, opens High scores and chooses the list item (one of GameMIDlet.strings). */
    static void openHighScores(String item) {
        choose(GameMIDlet.strings[23]);
        waitMenu(4);
        choose(item);
    }

    /** Waits until a dialog shows text. */
    static void waitDialog(String text) {
        waitFor("the dialog \"" + text + "\"", () -> {
            TextDialog dialog = BubbleCanvas.popup;
            return dialog != null && text.equals(dialog.text);
        });
    }

    /** Waits until the main menu is shown. */
    static void waitMainMenu() {
        waitFor("the main menu", () -> {
            String[] items = BubbleCanvas.menuItems;
            return BubbleCanvas.state == 1 && BubbleCanvas.screen == 0 && BubbleCanvas.popup == null && items != null
                    && items[0].equals(GameMIDlet.strings[19]);
        });
    }

    /**
     * Ends the MIDlet, which saves the progress as it ends, and deletes the record store name, if there is one;
     * closed first, as MicroEmulator deletes no open store and the game's loadProgress leaves game.dat open
     * when it can't read its record.
     */
    static synchronized void deleteStore(String name) throws Exception {
        setUp();
        stop();
        try {
            RecordStore.openRecordStore(name, false).closeRecordStore();
            RecordStore.deleteRecordStore(name);
        } catch (RecordStoreNotFoundException e) {
            // none
        }
    }

    /** Selects the menu item that starts with text (one of GameMIDlet.strings). */
    static void choose(String text) {
        // Tries at most 20 items. If none starts with text, whatever is selected at that point is
        // chosen. menuItems must be non-null.
        for (int i = 0; i < 20 && !BubbleCanvas.menuItems[BubbleCanvas.selectedItem].startsWith(text); i++) {
            type(RIGHT);
        }
        type(LEFT_SOFT);
    }

    static void waitFor(String what, BooleanSupplier condition) {
        // Polls every 10 ms. After 30 s, fail throws an AssertionError that ends the test.
        long end = System.currentTimeMillis() + 30000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("waited in vain for " + what);
            }
            pause(10);
        }
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller still sees it.
            Thread.currentThread().interrupt();
        }
    }

    /** Starts the score server stand-in of stubs/ on the settings' port. */
    static synchronized void startServer() throws Exception {
        if (server != null) {
            return;
        }
        setUp();
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // Java's single-file source launch runs the .java file without a separate compile step.
        // The path is relative to the working directory, and all output goes to
        // target/score-server.log.
        server = new ProcessBuilder(java, "stubs/ScoreServer.java", String.valueOf(port))
                .redirectErrorStream(true).redirectOutput(new File("target/score-server.log")).start();
        // The server counts as ready once the port accepts a connection.
        waitFor("the score server", () -> {
            try (java.net.Socket socket = new java.net.Socket("127.0.0.1", port)) {
                return true;
            } catch (Exception e) {
                return false;
            }
        });
    }

    static void stopServer() throws Exception {
        if (server != null) {
            server.destroy();
            // Waits for the process to end so the port is free for a later startServer.
            server.waitFor();
            server = null;
        }
    }
}
