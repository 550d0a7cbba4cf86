package app.bubbles;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import z.playw.bubbles.GameMIDlet;

/** The score client's answers, through the menu's flows against a fake server of the test's own. */
public class ScoreAnswersTest {

    /**
     * Filled by the test and read on the server's thread, one answer used per request in order.
     */
    private final Queue<byte[]> answers = new ConcurrentLinkedQueue<byte[]>();
    private final List<byte[]> requests = new CopyOnWriteArrayList<byte[]>();
    private HttpServer server;
    /** While set, the fake holds its answers back. */
    private volatile boolean hold;

    @Before
    public void startFake() throws Exception {
        RulesTest.menu();
        GameRun.stopServer(); // the stand-in must not hold the port
        GameRun.waitFor("the port", () -> {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", GameRun.port), 0);
                return true;
            } catch (IOException e) {
                return false;
            }
        });
        server.createContext("/score", ex -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            for (int b; (b = ex.getRequestBody().read()) >= 0; ) {
                body.write(b);
            }
            requests.add(body.toByteArray());
            // Holding the answer keeps the client waiting, so its wait dialog can be checked.
            GameRun.waitFor("the answer to be let go", () -> !hold);
            byte[] answer = answers.poll();
            // An empty array in the queue stands for no answer and gets HTTP 500.
            if (answer == null || answer.length == 0) { // no answer: HTTP 500
                ex.sendResponseHeaders(500, -1);
            } else {
                ex.sendResponseHeaders(200, answer.length);
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(answer);
                }
            }
            ex.close();
        });
        server.start();
    }

    @After
    public void stopFake() {
        if (server != null) {
            server.stop(0);
        }
        // leave no registered name in the records for the tests after
        GameMIDlet.playerId.setLength(0);
        GameMIDlet.saveRecords();
    }

    private static byte[] bytes(int status, String text) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // One status byte, then, when there is text, a one-byte length and the text.
        b.write(status);
        if (text != null) {
            b.write(text.length());
            b.write(text.getBytes(), 0, text.length());
        }
        return b.toByteArray();
    }

    /** Waits for the dialog, checks its mode and closes it with key. */
    private static void answer(String text, int mode, int key) {
        GameRun.waitDialog(text);
        TextDialog dialog = BubbleCanvas.popup;
        assertEquals(text, mode, dialog.mode);
        GameRun.type(key);
        GameRun.waitFor("the dialog to close", () -> BubbleCanvas.popup != dialog);
    }

    /** Types a name into the name dialog and confirms it with the left soft key. */
    private static void enterName(int... keys) {
        TextInput in = BubbleCanvas.textInput;
        // Waiting for an active, empty name field keeps the typed keys out of the previous dialog.
        GameRun.waitFor("the name dialog", () -> BubbleCanvas.popup != null && BubbleCanvas.popup.mode == 3
                && GameMIDlet.dialogStrings[5].equals(BubbleCanvas.popup.text) && in.active
                && in.inputText.length() == 0);
        GameRun.type(keys);
        GameRun.type(GameRun.LEFT_SOFT);
    }

    /** The request's type, name and body as text, e.g. "2||ADG". */
    private String request(int i) {
        byte[] r = requests.get(i);
        // Byte 0 is the request type, byte 1 the name's length, then the name and the body.
        int n = r[1];
        return r[0] + "|" + new String(r, 2, n) + "|" + new String(r, 2 + n, r.length - 2 - n);
    }

    @Test
    public void registrationAnswersThenTheListWithTheOwnRowMarked() throws Exception {
        String[] d = GameMIDlet.dialogStrings;
        GameMIDlet.playerId.setLength(0);
        answers.add(bytes(0, null)); // registration open
        answers.add(bytes(2, null)); // bad name
        answers.add(bytes(3, "adg1")); // taken, suggestion
        answers.add(bytes(4, "adg1")); // registered
        ByteArrayOutputStream list = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(list);
        // Status 0, 6 rows, then the player's own rank, 12, which the last row takes.
        out.writeByte(0);
        out.writeByte(6);
        out.writeInt(12);
        String[] names = {"ZED", "MAX", "ANN", "BOB", "KIM", "ADG1"};
        for (int i = 0; i < 6; i++) {
            out.writeByte(names[i].length());
            out.writeBytes(names[i]);
            // Each row is a length byte, the name, a 3-character code and a long score.
            out.writeBytes("00" + i);
            out.writeLong(900 - 100 * i);
        }
        answers.add(list.toByteArray());
        GameRun.openHighScores(GameMIDlet.strings[69]);
        hold = true;
        answer(d[2], 1, GameRun.LEFT_SOFT);
        GameRun.waitDialog(d[8]);
        assertEquals("waiting, with no soft keys", TextDialog.MODE_WAIT, BubbleCanvas.popup.mode);
        hold = false;
        // One tap each of 2, 3 and 4 gives "ADG"; it is sent twice, refused as bad and then as
        // taken.
        enterName('2', '3', '4');
        answer(d[10], 0, GameRun.LEFT_SOFT);
        enterName('2', '3', '4');
        // Accepting the server's suggestion registers it in upper case.
        answer(d[11] + " ADG1", 1, GameRun.LEFT_SOFT);
        answer(d[13] + " ADG1", 0, GameRun.LEFT_SOFT);
        BubbleCanvas canvas = GameMIDlet.canvas;
        // the title comes last, after the list is read
        GameRun.waitFor("the list", () -> canvas.highScores != null && BubbleCanvas.menuTitle != null);
        assertEquals("ADG1", GameMIDlet.playerId.toString());
        String[] sent = new String[requests.size()];
        for (int i = 0; i < sent.length; i++) {
            sent[i] = request(i);
        }
        // Registration opens with type 3; the list request carries the registered name.
        assertArrayEquals(new String[] {"3||", "2||ADG", "2||ADG", "2||ADG1", "1|ADG1|\2\1\5"}, sent);
        String[] rows = new String[canvas.highScores.length];
        for (int i = 0; i < rows.length; i++) {
            BubbleCanvas.HighScore h = canvas.highScores[i];
            rows[i] = h.rank + " " + h.name + " " + h.code + " " + h.score;
        }
        assertArrayEquals(new String[] {"1 ZED 000 900", "2 MAX 001 800", "3 ANN 002 700", "4 BOB 003 600",
            "5 KIM 004 500", "12 ADG1 005 400"}, rows);
        // drawn: the own row (scrolled to the top after ". . .") marked, the first not
        assertEquals(0x993399, rowColour(canvas, 48 * 6));
        assertNotEquals(0x993399, rowColour(canvas, 0));
        GameRun.type(GameRun.RIGHT_SOFT);
        GameRun.waitMainMenu();
    }

    /** The colour inside the rank box of the row drawn at the list's top when scrolled so far. */
    private static int rowColour(BubbleCanvas canvas, int scroll) throws Exception {
        Image image = Image.createImage(132, 176);
        canvas.scrollY = scroll;
        Method draw = BubbleCanvas.class.getDeclaredMethod("drawHighScores", Graphics.class);
        draw.setAccessible(true);
        draw.invoke(canvas, image.getGraphics());
        int[] px = new int[1];
        image.getRGB(px, 0, 1, 8, 34 + 43, 1, 1);
        return px[0] & 0xffffff;
    }

    @Test
    public void refusalsErrorsAndUnknownPlayerLeadBackToTheMenu() throws Exception {
        String[] d = GameMIDlet.dialogStrings;
        GameMIDlet.playerId.setLength(0);
        GameMIDlet.playerId.append("ANNA");
        // 1 the list is closed, 5 the name is blocked: a notice, then the menu
        int[][] refusals = {{1, 9}, {5, 12}};
        for (int[] r : refusals) {
            answers.add(bytes(r[0], null));
            GameRun.openHighScores(GameMIDlet.strings[69]);
            answer(d[r[1]], 0, GameRun.LEFT_SOFT);
            GameRun.waitMainMenu();
        }
        // no answer, then 6 with its error code: try again (yes) each; no answer: give up (no)
        answers.add(new byte[0]);
        // Status 6 carries an error code, shown ahead of the message as "3: ".
        answers.add(new byte[] {6, 3});
        answers.add(new byte[0]);
        GameRun.openHighScores(GameMIDlet.strings[69]);
        answer(d[7] + ". " + d[14], 1, GameRun.LEFT_SOFT);
        answer("3: " + d[7] + ". " + d[14], 1, GameRun.LEFT_SOFT);
        answer(d[7] + ". " + d[14], 1, GameRun.RIGHT_SOFT);
        GameRun.waitMainMenu();
        // 2 refusals and 3 tries; the stored name survives all of them.
        assertEquals(5, requests.size());
        assertEquals("ANNA", GameMIDlet.playerId.toString());
        // 7 not known: register again (yes) clears the name and asks for one
        answers.add(bytes(7, null));
        GameRun.openHighScores(GameMIDlet.strings[69]);
        // Agreeing clears the name; cancelling the name dialog goes back to the menu without a
        // further request.
        answer(d[1], 1, GameRun.LEFT_SOFT);
        GameRun.waitFor("the name dialog", () -> BubbleCanvas.popup != null && BubbleCanvas.popup.mode == 3);
        assertEquals(d[5], BubbleCanvas.popup.text);
        assertEquals("", GameMIDlet.playerId.toString());
        GameRun.type(GameRun.CLEAR);
        GameRun.waitMainMenu();
        assertEquals(6, requests.size());
    }
}
