package z.playw.bubbles;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import app.bubbles.BubbleCanvas;
import app.bubbles.GameEngine;
import app.bubbles.ResourceLoader;
import app.bubbles.ScoreRequest;
import app.bubbles.TextRenderer;

/**
 * The start of the game: loads the texts, fonts and records, then runs the canvas.
 */
public final class GameMIDlet extends MIDlet {

    public static Random random = new Random();
    public static String[] strings;
    public static String[] dialogStrings;
    /** Dialogs, help, loading screen and high-score rows. */
    public static TextRenderer textRenderer;
    /** Menus, score, level titles and the texts over the bubbles. */
    public static TextRenderer font;
    public static BubbleCanvas canvas;
    /** The registered online name. */
    public static StringBuffer playerId = new StringBuffer();

    /**
     * Row 0: the RGB triples of blueBubble.png's palette that are replaced; each further row: the triples
     * that replace them for one colour. The last row is the grey of a lost chain.
     */
    public static short[][] bubblePalettes = {
        {0, 32, 160, 48, 112, 255, 192, 224, 255},
        {160, 0, 0, 255, 48, 48, 255, 200, 200},
        {0, 128, 0, 48, 208, 48, 200, 255, 200},
        {176, 144, 0, 255, 224, 0, 255, 255, 200},
        {112, 0, 144, 192, 64, 255, 240, 208, 255},
        {192, 80, 0, 255, 144, 32, 255, 224, 176},
        {64, 64, 64, 136, 136, 136, 216, 216, 216}
    };

    /** The player's name from the records, shown on the About screen. */
    public String playerName = "";

    protected void startApp() {
        // Once BubbleCanvas.midlet is this MIDlet, everything has been loaded, so a later startApp
        // (after pauseApp) returns at once instead of loading again.
        if (BubbleCanvas.midlet == this) {
            return;
        }
        strings = readStrings("strings.txt");
        dialogStrings = readStrings("dialogs.txt");
        font = new TextRenderer(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL), 0xffffff);
        textRenderer = new TextRenderer(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0xffffcc);
        // This must come before ScoreRequest.init. init makes a new device id only while the id is
        // 0, and then writes the records. Reading the records after that would lose the saved id,
        // name and play time.
        readRecords();
        playerName = playerId.toString();
        GameEngine.loadProgress();
        BubbleCanvas.loadCommonImages();
        canvas = new BubbleCanvas(this);
        // Runs after the canvas is made, because ScoreRequest.setting finds no settings while
        // BubbleCanvas.midlet is null.
        ScoreRequest.init();
        canvas.enterState();
        Display.getDisplay(this).setCurrent(canvas);
        // The game loop runs on its own thread so that startApp can return. When canvas.run
        // returns, the progress is saved and the MIDlet ends itself.
        new Thread() {
            public void run() {
                canvas.run();
                destroyApp(true);
                notifyDestroyed();
            }
        }.start();
    }

    protected void pauseApp() {
        if (canvas != null) {
            canvas.hideNotify();
        }
    }

    protected void destroyApp(boolean unconditional) {
        GameEngine.saveProgress();
    }

    /** Reads a text resource: one string a line, "\n" standing for a line break. */
    private static String[] readStrings(String name) {
        String text;
        try {
            text = new String(ResourceLoader.getInstance().readBytes(name), "UTF-8");
        } catch (Exception e) {
            return null;
        }
        Vector lines = new Vector();
        int start = 0;
        // The test is <= so that the text after the last newline also becomes a line. A trailing
        // newline gives an empty last line, and empty text gives one empty string. Callers index
        // these lines, e.g. strings[19], so lines must not shift. A "\r" before a newline stays
        // part of the line.
        while (start <= text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            // Replaces the two characters backslash and n with a real line break.
            lines.addElement(replaceToken(text.substring(start, end), "\\n", "\n"));
            start = end + 1;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /** Returns text with every token replaced by value. */
    public static String replaceToken(String text, String token, String value) {
        StringBuffer sb = new StringBuffer();
        int start = 0;
        int at;
        // token must not be empty. An empty token is found at start every time, so start never
        // moves.
        while ((at = text.indexOf(token, start)) >= 0) {
            sb.append(text.substring(start, at)).append(value);
            start = at + token.length();
        }
        return sb.append(text.substring(start)).toString();
    }

    /**
     * The layout must match saveRecords: UTF name, device id, then play time. With no store or no
     * record, the exception leaves the name empty and deviceId at 0.
     */
    private static void readRecords() {
        try {
            RecordStore store = RecordStore.openRecordStore("player", false);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            // Appends, so playerId must be empty beforehand to end up holding just the saved name.
            playerId.append(in.readUTF());
            ScoreRequest.deviceId = in.readLong();
            ScoreRequest.playTime = in.readLong();
            store.closeRecordStore();
        } catch (Exception e) {
            // no records yet
        }
    }

    /**
     * Writes the player's name and the online client's values to the record store "player"; the name is
     * the running MIDlet's playerName from then on.
     */
    public static void saveRecords() {
        if (BubbleCanvas.midlet != null) {
            BubbleCanvas.midlet.playerName = playerId.toString();
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(playerId.toString());
            out.writeLong(ScoreRequest.deviceId);
            out.writeLong(ScoreRequest.playTime);
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("player", true);
            // The store holds one record. It gets id 1 because it is the first added, and
            // readRecords reads it back by that id.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            // Failures are only printed. The values stay in memory, unsaved.
            e.printStackTrace();
        }
    }

    /** Returns the index of the colour rgb in the PLTE chunk of png, or -1. */
    public static short findPaletteIndex(byte[] png, short[] rgb) {
        int plte = findChunk(png, "PLTE");
        // The chunk's length field sits 8 bytes before the data offset that findChunk returns. png
        // must have a PLTE chunk.
        int length = readInt(png, plte - 8);
        for (int i = 0; i < length; i += 3) {
            if ((png[plte + i] & 0xff) == rgb[0] && (png[plte + i + 1] & 0xff) == rgb[1]
                    && (png[plte + i + 2] & 0xff) == rgb[2]) {
                // Entries are three bytes each, so byte offset 9 is entry 3.
                return (short) (i / 3);
            }
        }
        return -1;
    }

    /**
     * Returns a copy of png whose palette entries palette[k][0] get the colours palette[k][1..3],
     * with the PLTE chunk's CRC made anew.
     */
    public static byte[] buildImageData(byte[] png, short[][] palette) {
        byte[] copy = new byte[png.length];
        System.arraycopy(png, 0, copy, 0, png.length);
        int plte = findChunk(copy, "PLTE");
        int length = readInt(copy, plte - 8);
        for (int k = 0; k < palette.length; k++) {
            // palette[k][0] is an entry index, so entry 4 starts 12 bytes into the data.
            int at = plte + palette[k][0] * 3;
            // Returns null, with no partial result, when an entry lies outside the palette. For
            // example, with 16 entries (48 bytes), index 16 gives at + 2 = plte + 50.
            if (palette[k][0] < 0 || at + 2 >= plte + length) {
                return null;
            }
            for (int c = 0; c < 3; c++) {
                copy[at + c] = (byte) palette[k][c + 1];
            }
        }
        // This is CRC-32 as PNG uses it: reflected polynomial 0xedb88320, all-ones start and a
        // final inversion. It covers the chunk type (from plte - 4) and the data, but not the
        // length.
        int crc = 0xffffffff;
        for (int i = plte - 4; i < plte + length; i++) {
            crc ^= copy[i] & 0xff;
            for (int bit = 0; bit < 8; bit++) {
                // -(crc & 1) is all ones when the low bit is set and 0 otherwise, so the
                // polynomial is xored in only when that bit is set.
                crc = (crc >>> 1) ^ (0xedb88320 & -(crc & 1));
            }
        }
        crc = ~crc;
        for (int i = 0; i < 4; i++) {
            // The CRC follows the data, most significant byte first.
            copy[plte + length + i] = (byte) (crc >>> (24 - 8 * i));
        }
        return copy;
    }

    /** Returns the offset of the data of the chunk named type. */
    private static int findChunk(byte[] png, String type) {
        // Chunks start after the 8-byte PNG signature. Each chunk is length (4), type (4), data,
        // then CRC (4), so the next one is length + 12 further on.
        int at = 8;
        while (at + 8 <= png.length) {
            if (new String(png, at + 4, 4).equals(type)) {
                return at + 8;
            }
            at += readInt(png, at) + 12;
        }
        return -1;
    }

    private static int readInt(byte[] data, int at) {
        // Big-endian, as PNG stores its integers.
        return (data[at] & 0xff) << 24 | (data[at + 1] & 0xff) << 16 | (data[at + 2] & 0xff) << 8 | data[at + 3] & 0xff;
    }
}
