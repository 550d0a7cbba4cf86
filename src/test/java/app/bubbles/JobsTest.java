/*
 * Drives the running game end to end through GameRun helpers, which start the MIDlet under
 * MicroEmulator, press keys and poll static fields of BubbleCanvas, GameEngine and GameMIDlet
 * until a condition holds. Each test reaches one job, such as the sound toggle, a saved game, a
 * lost chain, the pause menu, help, high scores, the online page, exit or the cheat keys. It then
 * checks menu items, state codes, scores and saved records. All tests share the MIDlet's static
 * state and record stores, so several delete stores or set the player name first, and the @After
 * method clears the name again.
 */
package app.bubbles;

import static app.bubbles.GameRun.DOWN;
import static app.bubbles.GameRun.FIRE;
import static app.bubbles.GameRun.LEFT_SOFT;
import static app.bubbles.GameRun.RIGHT_SOFT;
import static app.bubbles.GameRun.UP;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;
import org.microemu.app.ui.Message;

import z.playw.bubbles.GameMIDlet;

/** One short test for each job of the game, through the MIDlet as MicroEmulator runs it. */
public class JobsTest {

    /** Leaves no registered name in the records for the tests after. */
    @After
    public void forgetName() {
        // Empties the shared name buffer in place and then saves it, so the stored records hold no
        // name either; clearing the buffer alone would leave the saved name for the next start.
        GameMIDlet.playerId.setLength(0);
        GameMIDlet.saveRecords();
    }

    @Test
    public void startLeadsThroughTheSoundQuestionToTheMainMenu() throws Exception {
        GameRun.startToMenu();
        String[] s = GameMIDlet.strings;
        // The second item joins s[30] and s[32] with a space; soundItemTurnsTheSoundOnAndOff shows
        // the same item becoming s[30] and s[31] once soundOn is true.
        assertArrayEquals(new String[] {s[19], s[30] + " " + s[32], s[23], s[24], s[25], s[29], s[2]},
                BubbleCanvas.menuItems);
        // State 1 with screen 0 is also what RulesTest.menu takes as the MIDlet waiting in the
        // main menu.
        assertEquals(1, BubbleCanvas.state);
    }

    @Test
    public void soundItemTurnsTheSoundOnAndOff() throws Exception {
        GameRun.startToMenu();
        String[] s = GameMIDlet.strings;
        GameRun.choose(s[30]);
        // Polls until soundOn flips and menuItems is set again, because the check below reads
        // menuItems[1].
        GameRun.waitFor("sound on", () -> BubbleCanvas.soundOn && BubbleCanvas.menuItems != null);
        assertEquals(s[30] + " " + s[31], BubbleCanvas.menuItems[1]);
        GameRun.choose(s[30]);
        GameRun.waitFor("sound off", () -> !BubbleCanvas.soundOn && BubbleCanvas.menuItems != null);
        assertEquals(s[30] + " " + s[32], BubbleCanvas.menuItems[1]);
        // a tune stopped mid-play and played again starts from its beginning
        List<String> calls = new Vector<String>();
        // The proxy records each call's name and arguments. For methods returning long it returns
        // 0L, because a null would fail when unboxed to the primitive result. Every other call,
        // such as getControl, gets null.
        Player tune = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class<?>[] {Player.class},
                (proxy, method, args) -> {
                    calls.add(method.getName() + (args == null ? "" : Arrays.toString(args)));
                    return method.getReturnType() == long.class ? 0L : null;
                });
        // Reads SoundManager's private static arrays; slot 0 takes the proxy with type 2. The
        // saved player and type are put back before the assertion so later tests play the real
        // sound.
        Player[] players = (Player[]) field("mediaPlayers").get(null);
        int[] types = (int[]) field("playerTypes").get(null);
        Player saved = players[0];
        int savedType = types[0];
        players[0] = tune;
        types[0] = 2;
        SoundManager.getInstance().play(0, false);
        SoundManager.getInstance().play(0, false);
        SoundManager.getInstance().stopAll();
        players[0] = saved;
        types[0] = savedType;
        // The first play gives getControl, setMediaTime[0] and start. The second play first stops
        // the running tune and then repeats those three calls, and stopAll adds the last stop. The
        // restart therefore rewinds to 0 instead of resuming.
        assertEquals(Arrays.asList("getControl[VolumeControl]", "setMediaTime[0]", "start", "stop",
                "getControl[VolumeControl]", "setMediaTime[0]", "start", "stop"), calls);
    }

    /**
     * get(null) on the returned field works only because the looked-up fields are static.
     */
    private static Field field(String name) throws Exception {
        Field field = SoundManager.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    @Test
    public void savedGameCanBeContinuedOrDroppedForANewGame() throws Exception {
        GameRun.newGame();
        GameRun.completeLevel(); // level 2 loads and is saved
        // Lives and score after the first level are kept to compare with what choosing s[0] later
        // restores.
        int lives = GameEngine.lives;
        long score = BubbleCanvas.score;
        String[] s = GameMIDlet.strings;

        GameRun.startToMenu();
        // s[19] opens a two-item menu; s[0] resumes the saved game and s[20] starts anew after a
        // warning screen.
        GameRun.choose(s[19]);
        GameRun.waitMenu(1);
        assertArrayEquals(new String[] {s[0], s[20]}, BubbleCanvas.menuItems);
        GameRun.choose(s[0]);
        // Level numbers shown in the title are one higher than the zero-based levelIndex, so the
        // title "s[39] 2" goes with index 1.
        GameRun.waitFor("level 2", () -> GameMIDlet.canvas.loading && (s[39] + " 2").equals(BubbleCanvas.titleText));
        assertEquals(1, GameEngine.levelIndex);
        assertEquals(lives, GameEngine.lives);
        assertEquals(score, BubbleCanvas.score);

        GameRun.startToMenu();
        GameRun.choose(s[19]);
        GameRun.waitMenu(1);
        GameRun.choose(s[20]);
        // Screen 2 is the warning; LEFT_SOFT accepts it, and the new game is expected at index 0
        // with 3 lives and score 0.
        GameRun.waitFor("the new game warning", () -> BubbleCanvas.screen == 2);
        GameRun.type(LEFT_SOFT);
        GameRun.waitFor("level 1", () -> GameMIDlet.canvas.loading && (s[39] + " 1").equals(BubbleCanvas.titleText));
        assertEquals(0, GameEngine.levelIndex);
        assertEquals(3, GameEngine.lives);
        assertEquals(0, BubbleCanvas.score);
    }

    @Test
    public void droppedBubbleMakingThreeOfAColourBurstsThemAndScores() throws Exception {
        GameRun.newGame();
        GameEngine game = BubbleCanvas.gameState;
        GameRun.type(RIGHT_SOFT);
        GameRun.waitFor("the pause", () -> game.paused);
        // while paused: two touching bubbles of a colour in the top row, the player's bubble of that colour above
        // the first
        Sprite2 a = GameEngine.headSprite;
        // Walks the chain for the first bubble at pathPos 40 or more whose kind is 0 and whose
        // next bubble is also kind 0 and at most 12 path units ahead. For example, pathPos 48
        // followed by 56 qualifies, and 48 followed by 64 does not.
        while (a.pathPos < 40 || a.kind != 0 || a.next.kind != 0 || a.next.pathPos - a.pathPos > 12) {
            a = a.next;
        }
        Sprite2 first = a;
        Sprite2 second = a.next;
        // Both bubbles get one colour and the cursor gets it too, placed at the first bubble's x
        // and at y 16, so the bubble that DOWN drops lands on the first and makes a run of three.
        second.color = first.color;
        game.cursorColor = first.color;
        game.cursorX = first.x;
        game.cursorY = 16;
        long score = BubbleCanvas.score;
        GameRun.type(FIRE); // Continue
        GameRun.hold(DOWN, () -> first.status >= 5 && second.status >= 5); // bursting (5), then idle (6)
        // The test checks for at least 3 more points rather than exactly 3, because points from
        // elsewhere may arrive during the hold; RulesTest shows a run of three adding 3.
        assertTrue("the score of three bubbles", BubbleCanvas.score >= score + 3);
    }

    @Test
    public void reachingTheGoalCompletesTheLevelAndLoadsTheNext() throws Exception {
        GameRun.newGame();
        GameRun.completeLevel(); // reaches the goal, waits for the state 3 of level complete, presses '5'
        String title = GameMIDlet.strings[39] + " 2";
        GameRun.waitFor("the next level's title", () -> title.equals(BubbleCanvas.titleText));
        assertTrue(GameMIDlet.canvas.loading);
        assertEquals(1, GameEngine.levelIndex);
        // After the level has loaded and play resumes, the index must still be 1, so reaching the
        // goal does not skip a level.
        GameRun.untilPlaying();
        assertEquals(1, GameEngine.levelIndex);
    }

    @Test
    public void chainReachingThePenguinCostsALifeAndTheLastEndsTheGame() throws Exception {
        GameRun.newGame();
        GameEngine game = BubbleCanvas.gameState;
        // Raises chainSpeed so the chain soon reaches state 4, which the waits in this file call
        // the chain being lost.
        game.chainSpeed = 3000;
        GameRun.waitFor("the chain to be lost", () -> game.state == 4);
        GameRun.type('5'); // skips the falling chain
        GameRun.holdBubble(game);
        assertEquals(2, GameEngine.lives);
        assertEquals(0, GameEngine.levelIndex);
        // all a level's bubbles spawned, the last one alone reaches the penguin
        GameRun.waitFor("the chain to be laid out", () -> game.state == 2);
        GameRun.type(RIGHT_SOFT);
        GameRun.waitFor("the pause", () -> game.paused);
        // maxCount equal to the count already spawned marks every bubble of the level as spawned.
        // Releasing each bubble behind the head leaves the head alone on the track.
        game.maxCount = Sprite2.spawnedCount;
        while (GameEngine.headSprite.next != null) {
            GameEngine.headSprite.next.release();
        }
        GameRun.type(FIRE); // Continue
        GameRun.waitFor("the last bubble to be lost", () -> game.state == 4);
        // Set back to -1 after the loss, before the level restarts.
        game.maxCount = -1;
        GameRun.type('5');
        GameRun.holdBubble(game);
        assertEquals(1, GameEngine.lives);
        // Forcing one life makes the next loss the last, which shows the dialog d[0]. After the
        // dialog, nextState 5, levelIndex -1 and 3 lives are expected.
        GameEngine.lives = 1;
        GameRun.waitFor("the chain to be lost again", () -> game.state == 4);
        GameRun.type('5');
        String[] d = GameMIDlet.dialogStrings;
        GameRun.waitDialog(d[0]);
        GameRun.type(RIGHT_SOFT);
        GameRun.waitMainMenu();
        assertEquals(5, GameEngine.nextState);
        assertEquals(-1, GameEngine.levelIndex);
        assertEquals(3, GameEngine.lives);
    }

    @Test
    public void pauseMenuContinuesOrExitsToTheMainMenu() throws Exception {
        GameRun.newGame();
        GameEngine game = BubbleCanvas.gameState;
        String[] s = GameMIDlet.strings;
        GameRun.type(RIGHT_SOFT);
        // waitMenu(13) is the pause menu; its items are s[0], the sound item, s[25] and s[2].
        GameRun.waitMenu(13);
        assertTrue(game.paused);
        assertArrayEquals(new String[] {s[0], s[30] + " " + s[32], s[25], s[2]}, BubbleCanvas.menuItems);
        // A growing tickCount shows that the engine updates again after FIRE picks the first item.
        long ticks = GameEngine.tickCount;
        GameRun.type(FIRE);
        GameRun.waitFor("the game to go on", () -> GameEngine.tickCount > ticks);
        assertFalse(game.paused);
        GameRun.type(RIGHT_SOFT);
        GameRun.waitMenu(13);
        // UP from the first item wraps the selection round to the last item, s[2], which LEFT_SOFT
        // then picks.
        GameRun.type(UP);
        assertEquals(s[2], BubbleCanvas.menuItems[BubbleCanvas.selectedItem]);
        GameRun.type(LEFT_SOFT);
        GameRun.waitMainMenu();
    }

    @Test
    public void helpPagesAndAboutShowTheirTexts() throws Exception {
        GameRun.setUp();
        GameMIDlet.playerId.setLength(0);
        // The stored name takes the place of the "~" in the about text s[36] checked below.
        GameMIDlet.playerId.append("ZOE");
        GameMIDlet.saveRecords();
        GameRun.startToMenu();
        String[] s = GameMIDlet.strings;
        GameRun.choose(s[25]);
        GameRun.waitMenu(8);
        assertArrayEquals(new String[] {s[26], s[27], s[28]}, BubbleCanvas.menuItems);
        // Pages 0 and 1 open s[26] and s[27], whose dialogs show s[33] and s[34]. LEFT_SOFT
        // returns to the help menu each time.
        for (int page = 0; page < 2; page++) {
            GameRun.choose(s[26 + page]);
            GameRun.waitDialog(s[33 + page]);
            GameRun.type(LEFT_SOFT);
            GameRun.waitMenu(8);
        }
        GameRun.choose(s[28]);
        GameRun.waitFor("the item guide", () -> BubbleCanvas.screen == 11);
        assertEquals(0, GameMIDlet.canvas.scrollY);
        // One DOWN moves the item guide's scrollY from 0 to 10.
        GameRun.type(DOWN);
        assertEquals(10, GameMIDlet.canvas.scrollY);
        // The first RIGHT_SOFT leaves the guide for the help menu; the second leaves help for the
        // main menu.
        GameRun.type(RIGHT_SOFT);
        GameRun.waitMenu(8);
        GameRun.type(RIGHT_SOFT);
        GameRun.waitMainMenu();
        GameRun.choose(s[29]);
        GameRun.waitFor("the about box", () -> BubbleCanvas.popup != null);
        assertEquals(s[36].replace("~", "ZOE"), BubbleCanvas.popup.text);
        assertTrue("titled About", showsTitle(s[29]));
        GameRun.type(LEFT_SOFT);
        GameRun.waitMainMenu();
    }

    @Test
    public void highScoresRegisterTheNameListAndTakeTheScoreAfterAGame() throws Exception {
        GameRun.startServer();
        try {
            // six players with better scores than the player's will be
            String[] others = {"ANN", "CAT", "DAN", "EVE", "FOX", "GUS"};
            // Each name is registered by a type 2 post with an empty player and the name as body.
            // It then submits the score 10000 * (i + 1), giving 10000 for the first name up to
            // 60000 for the sixth.
            for (int i = 0; i < others.length; i++) {
                post(2, "", others[i].getBytes());
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(body);
                // submit: marker, client version and type, device id, entries wanted, the name, the score
                out.write(new byte[] {1, 1, 2, 0, 0, 0, 0, 0, 0, 0, 1, 5, 3});
                out.writeBytes(others[i]);
                out.writeLong(10000 * (i + 1));
                post(0, others[i], body.toByteArray());
            }
            // Without these stores the game starts with no registered name, so opening the list
            // first shows the dialog d[2] and then the name entry (mode 3).
            GameRun.deleteStore("player");
            GameRun.deleteStore("game.dat");
            GameRun.startToMenu();
            String[] s = GameMIDlet.strings;
            String[] d = GameMIDlet.dialogStrings;
            GameRun.openHighScores(s[69]);
            GameRun.waitDialog(d[2]);
            GameRun.type(LEFT_SOFT);
            GameRun.waitFor("the name entry", () -> {
                TextDialog dialog = BubbleCanvas.popup;
                return dialog != null && dialog.mode == 3 && BubbleCanvas.textInput.active;
            });
            GameRun.type('2', '2', '3', '3', '6', '6'); // multi-tap
            assertEquals("BEN", BubbleCanvas.textInput.inputText.toString());
            GameRun.type(LEFT_SOFT);
            GameRun.waitFor("the list", () -> BubbleCanvas.screen == 15 && s[23].equals(BubbleCanvas.menuTitle));
            assertEquals("BEN", GameMIDlet.playerId.toString());
            // Only five rows come back: the top five of the six scores, so 10000 falls off, and
            // the player has no score yet.
            assertArrayEquals(new String[] {"1 GUS 60000", "2 FOX 50000", "3 EVE 40000", "4 DAN 30000", "5 CAT 20000"},
                    rows());

            GameRun.type(RIGHT_SOFT);
            GameRun.waitMainMenu();
            GameRun.play();
            GameEngine game = BubbleCanvas.gameState;
            // With one life and a fast chain the game ends at once. The score is read after the
            // dialog appears, because the game can add points before the end.
            BubbleCanvas.score = 5000;
            GameEngine.lives = 1;
            game.chainSpeed = 3000;
            GameRun.waitFor("the chain to be lost", () -> game.state == 4);
            GameRun.type('5');
            GameRun.waitDialog(d[0]);
            long mine = BubbleCanvas.score;
            GameRun.type(LEFT_SOFT);
            // the top five, then the player's own row
            String[] expected = {"1 GUS 60000", "2 FOX 50000", "3 EVE 40000", "4 DAN 30000", "5 CAT 20000",
                "7 BEN " + mine};
            GameRun.waitFor("the list", () -> BubbleCanvas.state == 1 && BubbleCanvas.screen == 15
                    && s[23].equals(BubbleCanvas.menuTitle));
            assertArrayEquals(expected, rows());
            GameRun.type(RIGHT_SOFT);
            GameRun.waitMainMenu();
            GameRun.openHighScores(s[70]);
            // Screen 16 is the second list, reached by s[70]; with only these scores on the server
            // it must equal the first.
            GameRun.waitFor("this week's list", () -> BubbleCanvas.screen == 16
                    && s[23].equals(BubbleCanvas.menuTitle));
            assertArrayEquals(expected, rows());
            GameRun.type(RIGHT_SOFT);
            GameRun.waitMainMenu();

            // With the server stopped, the next request fails and the popup must contain d[7]. The
            // finally block also stops the server so a failed assertion doesn't leave it running.
            GameRun.stopServer();
            GameRun.openHighScores(s[69]);
            GameRun.waitFor("the connection error", () -> {
                TextDialog dialog = BubbleCanvas.popup;
                return dialog != null && dialog.text.contains(d[7]);
            });
            GameRun.type(RIGHT_SOFT);
            GameRun.waitMainMenu();
        } finally {
            GameRun.stopServer();
            GameRun.stop(); // and the list read in the canvas
        }
    }

    @Test
    public void onlineOpensThePageWithTheEncryptedPlayerCodeAndEnds() throws Exception {
        // headless MicroEmulator's platformRequest only reports the address through Message (no removeListener)
        List<String> messages = new Vector<String>();
        Message.addListener((level, title, text, throwable) -> messages.add(text));
        GameRun.startToMenu();
        // Saving level index 2 and then calling resetSave leaves a game that ends as game over;
        // loadProgress after the MIDlet ends must find no game to continue.
        GameEngine.levelIndex = 2;
        GameEngine.saveProgress();
        GameEngine.resetSave(); // a saved game that ends as game over ends it
        GameRun.choose(GameMIDlet.strings[24]);
        GameRun.waitDialog(GameMIDlet.dialogStrings[16]);
        GameRun.type(LEFT_SOFT);
        String page = "http://127.0.0.1:" + GameRun.port + "/online?dat=";
        GameRun.waitFor("the page to be opened", () -> messages.toString().contains(page));
        GameRun.waitFor("the MIDlet to end", () -> !GameRun.isRunning());
        GameEngine.loadProgress();
        assertEquals("no game to continue", -1, GameEngine.levelIndex);
        String hex = null;
        // Copies the list before iterating because the listener may still add to it. The last
        // message holding the address wins.
        for (String text : new ArrayList<String>(messages)) {
            if (text.contains(page)) {
                hex = text.substring(text.indexOf(page) + page.length());
            }
        }
        // 32 upper-case hex digits make 16 bytes, which are the two 8-byte blocks decrypt undoes.
        assertTrue(hex, hex.matches("[0-9A-F]{32}"));
        byte[] data = new byte[16];
        for (int i = 0; i < data.length; i++) {
            // Each pair of digits is read in base 16; the cast wraps values above 127 to negative
            // bytes, so "FF" becomes -1.
            data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        // openOnlinePage's data: the player code's number and device id, then 68, 1 and 1001
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(plain);
        // The plain data is 2 + 8 + 2 + 4 = 16 bytes, matching the two blocks. Math.abs of
        // deviceId % 1000 lies in 0..999; for example -12345 gives -345 and then 345.
        out.writeShort((int) Math.abs(ScoreRequest.deviceId % 1000));
        out.writeLong(ScoreRequest.deviceId);
        out.write(new byte[] {68, 1});
        out.writeInt(1001);
        assertArrayEquals(plain.toByteArray(), decrypt(data));
    }

    @Test
    public void exitEndsTheMidletAndSavesTheProgress() throws Exception {
        GameRun.deleteStore("game.dat");
        GameRun.startToMenu();
        // the progress as a game leaves it
        GameEngine.levelIndex = 4;
        GameEngine.lives = 2;
        BubbleCanvas.score = 1234;
        GameRun.choose(GameMIDlet.strings[2]);
        GameRun.waitFor("the MIDlet to end", () -> !GameRun.isRunning());
        // false opens the store without creating it. The first record is read as a setting byte,
        // the level byte, the lives byte and the score as a long.
        RecordStore store = RecordStore.openRecordStore("game.dat", false);
        byte[] record = store.enumerateRecords(null, null, false).nextRecord();
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
        store.closeRecordStore();
        in.readByte(); // a setting
        assertEquals(4, in.readByte());
        assertEquals(2, in.readByte());
        assertEquals(1234, in.readLong());
    }

    @Test
    public void cheatCodeOnTheMainMenuTurnsOnTheCheatKeys() throws Exception {
        GameRun.deleteStore("game.dat");
        GameRun.startToMenu();
        // Each digit of the code is typed as its character, '0' + digit.
        for (int digit : BubbleCanvas.KONAMI_CODE) {
            GameRun.type('0' + digit);
        }
        assertTrue(BubbleCanvas.konamiDone);
        GameRun.play();
        GameEngine game = BubbleCanvas.gameState;
        int lives = GameEngine.lives; // a bubble falling by itself after the restart may burst an extra life
        GameRun.type('9'); // the cheat key that loses the chain
        GameRun.waitFor("the chain to be lost", () -> game.state == 4);
        GameRun.type('5');
        GameRun.waitFor("the level to restart", () -> game.state == 2);
        // The test only checks that lives didn't drop: losing the chain with the cheat key costs
        // no life, unlike the chain test where lives go from 3 to 2.
        assertTrue(GameEngine.lives >= lives);
    }

    /** Sends the stand-in a request as the game would, and checks that it was answered with status 0. */
    private static void post(int type, String player, byte[] body) throws Exception {
        // The request body is the type byte, the name's length as one byte, the name's bytes and
        // then the body. The reply's first byte must be 0.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + GameRun.port + "/score")
                .openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(type);
            out.write(player.length());
            out.write(player.getBytes());
            out.write(body);
        }
        assertEquals(0, connection.getInputStream().read());
    }

    /**
     * Whether the open dialog, over the menu background, shows title in the title box: the box as the dialog paints
     * it and as drawTextBox draws it alone on that background.
     */
    private static boolean showsTitle(String title) {
        // Both captures take the 87 x 20 box at (22, 3) of a 132 x 176 image. The second redraws
        // the box alone over the dialog's painting, so the arrays match only if the dialog had
        // already drawn those very pixels there.
        Image image = Image.createImage(132, 176);
        int[][] pixels = new int[2][87 * 20];
        BubbleCanvas.popup.paint(image.getGraphics());
        image.getRGB(pixels[0], 0, 87, 22, 3, 87, 20);
        BubbleCanvas.drawTextBox(image.getGraphics(), title, 22, 3, 87, 20, true, true, true);
        image.getRGB(pixels[1], 0, 87, 22, 3, 87, 20);
        return Arrays.equals(pixels[0], pixels[1]);
    }

    private static String[] rows() {
        // Each row is rank, name and score joined by single spaces, as the expected arrays in the
        // high-score test spell them.
        BubbleCanvas.HighScore[] list = GameMIDlet.canvas.highScores;
        String[] rows = new String[list.length];
        for (int i = 0; i < list.length; i++) {
            rows[i] = list[i].rank + " " + list[i].name + " " + list[i].score;
        }
        return rows;
    }

    /**
     * Undoes BubbleCanvas.xteaBlock: XTEA with the zero key on little-endian words, but with the signed shifts
     * (>> 5) that the game has where standard XTEA shifts unsigned.
     */
    private static byte[] decrypt(byte[] data) {
        // Every 8-byte block is read as two little-endian ints and written back in place, so the
        // argument array itself is returned decrypted.
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        for (int at = 0; at < data.length; at += 8) {
            int v0 = buffer.getInt(at);
            int v1 = buffer.getInt(at + 4);
            // The sum starts at 32 times the constant, wrapping in int arithmetic, and goes down
            // once per round. This replays the encryption rounds in reverse, undoing v1 before v0
            // because encryption changes v0 first.
            int sum = 0x9E3779B9 * 32;
            for (int round = 0; round < 32; round++) {
                v1 -= (v0 << 4 ^ v0 >> 5) + v0 ^ sum;
                sum -= 0x9E3779B9;
                v0 -= (v1 << 4 ^ v1 >> 5) + v1 ^ sum;
            }
            buffer.putInt(at, v0).putInt(at + 4, v1);
        }
        return data;
    }
}
