/*
 * A stand-in for Bubbles' score server, which cannot be had. It speaks the game's protocol (see
 * app.bubbles.ScoreRequest) for real, keeping the names and scores in memory until it stops.
 *
 * Run:   java stubs/ScoreServer.java [port]        (default port 8765, listens on 127.0.0.1 only)
 * Game:  set the MIDlet's "Score-Server" to http://127.0.0.1:<port>/score
 *
 * Each request is a POST to /score whose body is one type byte, the player's registered name as a
 * string (empty when none), then that type's body:
 *   0 submit: byte 1, byte clientVersion, byte clientType, long deviceId, byte entries wanted,
 *             byte name length, name bytes, long score        -> status, then the all-time list
 *   1 list:   byte 2, byte mode (1 all time, 2 last seven days), byte entries wanted -> status, list
 *   2 register: the name's bytes                                -> status (3: + free suggestion)
 *   3 check that registration is open: no body                 -> status 0
 * The answer is a status byte, then:
 *   list:  byte count, int rank of the player's best (1-based, 0 if none), count times
 *          (string name, 3 bytes code, long score); a string is a length byte and the bytes.
 * Statuses: 0 ok, 2 bad name, 3 name taken (+ suggestion), 6 error (+ error code byte),
 *           7 name not registered. Error codes: 1 unknown type, 2 body too short or too long,
 *           3 bad value in the body.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.BufferUnderflowException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public final class ScoreServer {

    static final int OK = 0;
    static final int BAD_NAME = 2;
    static final int NAME_TAKEN = 3;
    static final int ERROR = 6;
    static final int NOT_REGISTERED = 7;

    static final int ERR_UNKNOWN_TYPE = 1;
    static final int ERR_LENGTH = 2;
    static final int ERR_VALUE = 3;

    static final int MAX_BODY = 1024;
    static final int MAX_ENTRIES = 50;
    static final Duration WEEK = Duration.ofDays(7);

    /** A submitted score. */
    record Score(String name, String code, long score, Instant time, long seq) {
    }

    /** Thrown for a body that cannot be parsed; carries the error code. */
    static final class BadRequest extends Exception {
        final int code;

        BadRequest(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** An answer and the line to log for it. */
    record Answer(byte[] bytes, String log) {
    }

    /** Registered names: upper-case key -> name as stored. */
    private final Map<String, String> names = new HashMap<>();
    private final List<Score> scores = new ArrayList<>();
    private long nextSeq;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        ScoreServer state = new ScoreServer();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/score", state::handle);
        CountDownLatch stopped = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            server.stop(0);
            System.out.println("score server stopped");
            stopped.countDown();
        }));
        server.start();
        System.out.println("score server on http://127.0.0.1:" + port + "/score");
        stopped.await();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String time = LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss"));
            String who = exchange.getRemoteAddress().getAddress().getHostAddress();
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            if (!path.equals("/score")) {
                reply(exchange, 404, new byte[0]);
                System.out.println(time + " " + who + " " + method + " " + path + " -> 404");
                return;
            }
            if (!method.equals("POST")) {
                exchange.getResponseHeaders().set("Allow", "POST");
                reply(exchange, 405, new byte[0]);
                System.out.println(time + " " + who + " " + method + " " + path + " -> 405");
                return;
            }
            byte[] body = readBody(exchange.getRequestBody());
            Answer answer;
            if (body == null) {
                answer = error(ERR_LENGTH, "body longer than " + MAX_BODY + " bytes");
            } else {
                synchronized (this) {
                    answer = answer(body);
                }
            }
            reply(exchange, 200, answer.bytes());
            System.out.println(time + " " + who + " " + answer.log());
        }
    }

    private static byte[] readBody(InputStream in) throws IOException {
        byte[] body = in.readNBytes(MAX_BODY + 1);
        return body.length > MAX_BODY ? null : body;
    }

    private static void reply(HttpExchange exchange, int code, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    private Answer answer(byte[] body) {
        if (body.length == 0) {
            return error(ERR_LENGTH, "empty request");
        }
        int type = body[0] & 0xff;
        ByteBuffer in = ByteBuffer.wrap(body, 1, body.length - 1);
        try {
            byte[] player = new byte[in.get() & 0xff];
            in.get(player);
            switch (type) {
                case 0:
                    return submit(in);
                case 1:
                    return list(in, names.get(new String(player, StandardCharsets.ISO_8859_1).toUpperCase(Locale.ROOT)));
                case 2:
                    return register(in);
                case 3:
                    end(in);
                    return new Answer(new byte[] {OK}, "check -> 0 (registration open)");
                default:
                    return error(ERR_UNKNOWN_TYPE, "unknown type " + type);
            }
        } catch (BadRequest e) {
            return error(e.code, "type " + type + ": " + e.getMessage());
        } catch (BufferUnderflowException e) {
            return error(ERR_LENGTH, "type " + type + ": body too short");
        }
    }

    private static Answer error(int code, String why) {
        return new Answer(new byte[] {ERROR, (byte) code}, why + " -> 6/" + code);
    }

    private static void end(ByteBuffer in) throws BadRequest {
        if (in.hasRemaining()) {
            throw new BadRequest(ERR_LENGTH, in.remaining() + " bytes too many");
        }
    }

    private Answer register(ByteBuffer in) {
        byte[] bytes = new byte[in.remaining()];
        in.get(bytes);
        String name = new String(bytes, StandardCharsets.ISO_8859_1);
        if (!validName(name)) {
            return new Answer(new byte[] {BAD_NAME}, "register \"" + name + "\" -> 2 (bad name)");
        }
        String upper = name.toUpperCase(Locale.ROOT);
        if (names.containsKey(upper)) {
            String suggestion = suggest(upper);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(NAME_TAKEN);
            writeString(out, suggestion);
            return new Answer(out.toByteArray(), "register " + name + " -> 3 (taken, suggest " + suggestion + ")");
        }
        names.put(upper, upper);
        return new Answer(new byte[] {OK}, "register " + name + " -> 0 (stored as " + upper + ")");
    }

    static boolean validName(String name) {
        if (name.length() < 3 || name.length() > 8) {
            return false;
        }
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (!(c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9')) {
                return false;
            }
        }
        return true;
    }

    /** Returns a free name like upper: its trailing digits replaced by a number, cut to 8 characters. */
    private String suggest(String upper) {
        String stem = upper;
        while (!stem.isEmpty() && Character.isDigit(stem.charAt(stem.length() - 1))) {
            stem = stem.substring(0, stem.length() - 1);
        }
        if (stem.length() < 2) {
            stem = upper;
        }
        for (long n = 1; ; n++) {
            String suffix = Long.toString(n);
            String candidate = stem.substring(0, Math.min(stem.length(), 8 - suffix.length())) + suffix;
            if (!names.containsKey(candidate)) {
                return candidate;
            }
        }
    }

    private Answer submit(ByteBuffer in) throws BadRequest {
        int marker = in.get() & 0xff;
        int version = in.get() & 0xff;
        int clientType = in.get() & 0xff;
        long deviceId = in.getLong();
        int wanted = in.get() & 0xff;
        byte[] nameBytes = new byte[in.get() & 0xff];
        in.get(nameBytes);
        long value = in.getLong();
        end(in);
        if (marker != 1) {
            throw new BadRequest(ERR_VALUE, "submit marker " + marker + ", not 1");
        }
        if (wanted < 1 || wanted > MAX_ENTRIES) {
            throw new BadRequest(ERR_VALUE, "entries wanted " + wanted);
        }
        if (value < 0) {
            throw new BadRequest(ERR_VALUE, "negative score " + value);
        }
        String name = new String(nameBytes, StandardCharsets.ISO_8859_1);
        String stored = names.get(name.toUpperCase(Locale.ROOT));
        String client = "v" + version + "/t" + clientType;
        if (stored == null) {
            return new Answer(new byte[] {NOT_REGISTERED},
                    "submit \"" + name + "\" " + value + " (" + client + ") -> 7 (not registered)");
        }
        String code = String.format("%03d", Math.abs(deviceId % 1000));
        scores.add(new Score(stored, code, value, Instant.now(), nextSeq++));
        List<Score> board = board(null);
        byte[] list = list(board, wanted, stored);
        return new Answer(list, "submit " + stored + " " + value + " code " + code + " (" + client + ") -> 0, "
                + "rank " + rank(board, stored) + " of " + board.size());
    }

    private Answer list(ByteBuffer in, String player) throws BadRequest {
        int marker = in.get() & 0xff;
        int mode = in.get() & 0xff;
        int wanted = in.get() & 0xff;
        end(in);
        if (marker != 2) {
            throw new BadRequest(ERR_VALUE, "list marker " + marker + ", not 2");
        }
        if (mode != 1 && mode != 2) {
            throw new BadRequest(ERR_VALUE, "list mode " + mode);
        }
        if (wanted < 1 || wanted > MAX_ENTRIES) {
            throw new BadRequest(ERR_VALUE, "entries wanted " + wanted);
        }
        List<Score> board = board(mode == 2 ? Instant.now().minus(WEEK) : null);
        return new Answer(list(board, wanted, player), "list " + (mode == 1 ? "all time" : "this week")
                + " -> 0, " + Math.min(board.size(), wanted) + " of " + board.size() + " players");
    }

    /** Returns each player's best score since since (all when null), best first, ties earlier first. */
    private List<Score> board(Instant since) {
        Comparator<Score> order = Comparator.comparingLong(Score::score).reversed()
                .thenComparing(Score::time).thenComparingLong(Score::seq);
        Map<String, Score> best = new HashMap<>();
        for (Score s : scores) {
            if (since != null && s.time().isBefore(since)) {
                continue;
            }
            best.merge(s.name(), s, (a, b) -> order.compare(a, b) <= 0 ? a : b);
        }
        List<Score> board = new ArrayList<>(best.values());
        board.sort(order);
        return board;
    }

    /** Writes status 0 and the list: the top wanted entries, plus player's own best when it ranks lower. */
    private static byte[] list(List<Score> board, int wanted, String player) {
        int rank = rank(board, player);
        List<Score> rows = new ArrayList<>(board.subList(0, Math.min(wanted, board.size())));
        if (rank > wanted) {
            rows.add(board.get(rank - 1));
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeByte(OK);
            out.writeByte(rows.size());
            out.writeInt(rank);
            for (Score s : rows) {
                writeString(out, s.name());
                out.write(s.code().getBytes(StandardCharsets.ISO_8859_1));
                out.writeLong(s.score());
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return bytes.toByteArray();
    }

    /** Returns player's 1-based place on board, or 0 when the player (or null) has none. */
    private static int rank(List<Score> board, String player) {
        for (int i = 0; i < board.size(); i++) {
            if (board.get(i).name().equals(player)) {
                return i + 1;
            }
        }
        return 0;
    }

    private static void writeString(OutputStream out, String s) {
        byte[] bytes = s.getBytes(StandardCharsets.ISO_8859_1);
        try {
            out.write(bytes.length);
            out.write(bytes);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }
}
