package app.bubbles;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import z.playw.bubbles.GameMIDlet;

/**
 * One request to the score server, run on its own thread, and the online client's values.
 * <p>
 * The request is an HTTP POST to the address in the MIDlet's setting "Score-Server": one byte type
 * (0 submit a score, 1 get a list, 2 register the name, 3 check that registration is open), the
 * registered name (a length byte and the bytes), then the body that the caller wrote into
 * {@link #output}. The answer starts with a status byte (0..7); the rest is left in {@link #input}.
 * A status of -1 means the server could not be reached.
 */
public final class ScoreRequest implements Runnable {

    public static String userName = "";
    public static long deviceId;
    /** The time played: the sum of GameEngine.tickCount (milliseconds of game time) over the games. */
    public static long playTime;
    public static int clientVersion;
    public static int clientType;
    public static boolean scoresEnabled;
    public static boolean onlineEnabled;
    /** Three decimal digits, then deviceId as 16 hex digits: what the Online page is sent. */
    public static String playerCode = "";

    /** The request body, written by the caller before the thread starts. */
    public ByteArrayOutputStream output;
    /** The answer's status byte, or -1 when there was no answer. */
    public int status = -1;
    /** The rest of the answer after the status byte; null when there was no answer. */
    public InputStream input;
    /** The open connection; null when there was no answer. */
    public HttpConnection connection;

    /**
     * The first byte sent. ScoreRequest itself does not check it against the four values.
     */
    private final int type;

    public ScoreRequest(int type, ByteArrayOutputStream output) {
        this.type = type;
        this.output = output;
    }

    public void run() {
        try {
            // Without the setting nothing is sent. status stays -1, and input and connection stay
            // null, just as after a failure.
            String url = setting("Score-Server");
            if (url == null) {
                return;
            }
            byte[] body = output.toByteArray();
            // The third argument asks for timeout exceptions, so a server that never answers ends
            // in the catch below and does not hold the thread.
            connection = (HttpConnection) Connector.open(url, Connector.READ_WRITE, true);
            connection.setRequestMethod(HttpConnection.POST);
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            OutputStream out = connection.openOutputStream();
            // The name goes out in the platform's default encoding, which readString also uses.
            // The name must be at most 255 bytes, since write(int) sends only the low eight bits
            // of its length.
            byte[] name = GameMIDlet.playerId.toString().getBytes();
            out.write(type);
            out.write(name.length);
            out.write(name);
            out.write(body);
            out.close();
            // Any HTTP code other than 200 is handled as no answer, with status -1.
            if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
                throw new IOException();
            }
            // On success, input and the connection stay open, positioned after the status byte.
            // The caller reads the rest and closes both.
            input = connection.openInputStream();
            int answer = input.read();
            if (answer < 0) {
                throw new EOFException();
            }
            status = answer;
        } catch (Exception e) {
            close();
        }
    }

    /** Closes what is open and leaves status at -1. */
    private void close() {
        status = -1;
        try {
            if (input != null) {
                input.close();
            }
        } catch (IOException e) {
            // already broken
        }
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (IOException e) {
            // already broken
        }
        input = null;
        connection = null;
    }

    /** Reads a length byte, then that many bytes as a String. */
    public static String readString(InputStream in) throws IOException {
        // The length byte gives 0..255 bytes, and 0 gives the empty string. A stream that ends
        // early makes readFully throw EOFException.
        int length = in.read();
        if (length < 0) {
            throw new EOFException();
        }
        byte[] bytes = new byte[length];
        new DataInputStream(in).readFully(bytes);
        return new String(bytes);
    }

    /**
     * Takes the player's name, makes the device id the first time (and saves it), and reads which
     * online parts the MIDlet's settings allow.
     */
    public static void init() {
        userName = GameMIDlet.playerId.toString();
        // 0 means no id yet, which is what readRecords leaves when there are no records. The loop
        // draws again until the id is non-zero, so it is made and saved only once.
        if (deviceId == 0) {
            while (deviceId == 0) {
                deviceId = GameMIDlet.random.nextLong() ^ System.currentTimeMillis();
            }
            GameMIDlet.saveRecords();
        }
        clientVersion = 1;
        clientType = 2;
        scoresEnabled = setting("Score-Server") != null;
        onlineEnabled = setting("Online-Page-1") != null;
        playerCode = makePlayerCode(deviceId);
    }

    /** Returns the address of the web page number page, or null when the settings have none. */
    public static String onlinePageUrl(int page) {
        return setting("Online-Page-" + page);
    }

    /** Adds a game's GameEngine.tickCount to the play time and saves it. */
    public static void saveTime(long ticks) {
        // Zero or negative ticks add nothing, but the records are written either way.
        if (ticks > 0) {
            playTime += ticks;
        }
        GameMIDlet.saveRecords();
    }

    /** Returns |id| % 1000 as three digits, then the eight bytes of id as 16 hex digits. */
    private static String makePlayerCode(long id) {
        // Java's % keeps the dividend's sign, so this is -999..999. For example, id -1234567 gives
        // -567, which becomes 567. Even Long.MIN_VALUE stays in range here.
        long prefix = id % 1000;
        if (prefix < 0) {
            prefix = -prefix;
        }
        StringBuffer sb = new StringBuffer(19);
        // Pads to three digits: 5 gives "005" and 42 gives "042".
        if (prefix < 100) {
            sb.append('0');
        }
        if (prefix < 10) {
            sb.append('0');
        }
        sb.append(prefix);
        // Takes sixteen nibbles from the top with an unsigned shift, so negative ids print in
        // two's complement. Id 5 gives "0050000000000000005" and id -1 gives
        // "001FFFFFFFFFFFFFFFF".
        for (int shift = 60; shift >= 0; shift -= 4) {
            sb.append("0123456789ABCDEF".charAt((int) (id >>> shift) & 15));
        }
        return sb.toString();
    }

    /** Returns the MIDlet's setting key, or null when it is missing or empty. */
    private static String setting(String key) {
        // While BubbleCanvas.midlet is null no setting can be read, so every online part counts as
        // off.
        if (BubbleCanvas.midlet == null) {
            return null;
        }
        String value = BubbleCanvas.midlet.getAppProperty(key);
        // A value of only blanks counts as missing. Values that are returned come back trimmed.
        if (value == null || value.trim().length() == 0) {
            return null;
        }
        return value.trim();
    }
}
