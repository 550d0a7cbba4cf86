/*
 * Checks single rules of the game by calling the code that applies them directly. This covers a
 * GameEngine on a straight test path with hand-built Sprite2 chains, TextInput's multi-tap and key
 * queue, wrapLines, palette copies of a PNG and the .aej animation reader. Chain tests first need
 * the MIDlet waiting in the main menu, through menu(), and then take over GameEngine's static
 * head, path and state. @Before records the level, the pending-load flag and the score; @After
 * restores them and drops the test chain. The private handleSpriteEvent is reached by reflection.
 */
package app.bubbles;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Method;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import z.playw.bubbles.GameMIDlet;

/** The game's rules, each through the code that applies it. */
public class RulesTest {

    private int savedLevel;
    private boolean savedPending;
    private long savedScore;

    /** Starts the MIDlet unless it already waits in the main menu. */
    static void menu() throws Exception {
        // A start is made if the MIDlet is not running, the state is not 1, the screen is not 0, a
        // popup is open or a level is loading.
        if (!GameRun.isRunning() || BubbleCanvas.state != 1 || BubbleCanvas.screen != 0
                || BubbleCanvas.popup != null || GameMIDlet.canvas.loading) {
            GameRun.startToMenu();
        }
    }

    @Before
    public void save() {
        savedLevel = GameEngine.levelIndex;
        savedPending = GameEngine.loadPending;
        savedScore = BubbleCanvas.score;
    }

    @After
    public void restore() {
        GameEngine.levelIndex = savedLevel;
        GameEngine.loadPending = savedPending;
        BubbleCanvas.score = savedScore;
        GameEngine.headSprite = null;
    }

    // ---- the chain (an engine of the test's own while the MIDlet waits in the menu) ----

    /** An engine in state 2 on a straight path at y 100, six path units a segment. */
    private static GameEngine engine() throws Exception {
        menu();
        GameEngine.loadPending = false;
        GameEngine.headSprite = null;
        GameEngine e = new GameEngine();
        // Forty points, x at 0, 6, ..., 234 and y at 100, form the straight path; trackLength 234
        // is the last point's x.
        GameEngine.pathPoints = new int[80];
        for (int i = 0; i < 40; i++) {
            GameEngine.pathPoints[2 * i] = 6 * i;
            GameEngine.pathPoints[2 * i + 1] = 100;
        }
        GameEngine.trackLength = 39 * 6;
        e.state = 2;
        GameEngine.nextState = 2;
        e.levelType = 4;
        // Level type 4 finishes only when chainHits reaches chainGoal, so 99 keeps the few combos
        // of these tests from ending the level.
        e.chainGoal = 99;
        return e;
    }

    /** A chain of the colours, pathPos 16, 24, ..., linked from GameEngine.headSprite. */
    private static Sprite2[] chain(int... colors) {
        Sprite2[] s = new Sprite2[colors.length];
        for (int i = 0; i < s.length; i++) {
            // Bubbles sit 8 path units apart, as in 16, 24, 32, and are linked both ways through
            // prev and next.
            s[i] = new Sprite2(0, colors[i], 16 + 8 * i, 0, 0, -1);
            s[i].placeOnPath();
            if (i > 0) {
                s[i].prev = s[i - 1];
                s[i - 1].next = s[i];
            }
        }
        GameEngine.headSprite = s[0];
        return s;
    }

    private static void event(GameEngine e, Sprite2 s) throws Exception {
        // handleSpriteEvent is private, so it is opened and called with the flag false.
        Method m = GameEngine.class.getDeclaredMethod("handleSpriteEvent", Sprite2.class, boolean.class);
        m.setAccessible(true);
        m.invoke(e, s, false);
    }

    /** The indices of the bubbles that burst (status or kind 5). */
    private static String bursting(Sprite2[] s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length; i++) {
            // A bubble counts as burst if either its status or its kind is 5.
            if (s[i].status == 5 || s[i].kind == 5) {
                sb.append(i);
            }
        }
        return sb.toString();
    }

    @Test
    public void wildcardTakesTheColourOfWhicheverNeighbourMakesARun() throws Exception {
        GameEngine e = engine();
        // the next one's colour (2) makes no run, the previous one's (1) does
        Sprite2[] s = chain(0, 1, 1, -1, 2, 3);
        long score = BubbleCanvas.score;
        event(e, s[3]);
        // Bubbles 1 and 2 of colour 1 and the wildcard, which takes colour 1, burst. That is 3
        // points for three bubbles, and the combo count is 1.
        assertEquals("123", bursting(s));
        assertEquals(1, s[3].color);
        assertEquals(score + 3, BubbleCanvas.score);
        assertEquals(1, e.comboCount);
        // no run either way: nothing bursts, the wildcard stays one
        s = chain(0, -1, 2);
        event(e, s[1]);
        assertEquals("", bursting(s));
        assertEquals(-1, s[1].color);
    }

    @Test
    public void gapClosingBackIntoItsColourBurstsAgainAsCombo() throws Exception {
        GameEngine e = engine();
        e.scrollBase = -4 << 10; // the pull back: 4 path units a tick
        // 1 1 _ _ 1 2: the gap's far side matches
        Sprite2[] s = chain(1, 1, 1, 2);
        // Moving the last two to 48 and 56 leaves path units 32 and 40 empty behind the bubble at
        // 24.
        s[2].pathPos = 48;
        s[3].pathPos = 56;
        long score = BubbleCanvas.score;
        e.update();
        // After one update the far side's first bubble has kind 3 and the bubble behind it kind 4.
        assertEquals(3, s[2].kind);
        assertEquals(4, s[3].kind);
        // The loop updates at most 50 times, until the gap closes and comboCount leaves 1.
        for (int i = 0; i < 50 && e.comboCount == 1; i++) {
            e.update();
        }
        assertEquals(2, e.comboCount);
        assertEquals(1, e.chainHits);
        assertEquals("012", bursting(s));
        // Three bubbles at combo 2 give 3 * 2 = 6 points.
        assertEquals(score + 3 * 2, BubbleCanvas.score);
        // 1 1 _ _ 2 1: no match, the far side stops and never closes
        e = engine();
        e.scrollBase = -4 << 10;
        s = chain(1, 1, 2, 1);
        s[2].pathPos = 48;
        s[3].pathPos = 56;
        for (int i = 0; i < 20; i++) {
            e.update();
        }
        assertEquals(2, s[2].kind);
        // The far side's first bubble doesn't match, so after 20 updates it keeps kind 2 and stays
        // at pathPos 48.
        assertEquals(48, s[2].pathPos);
        assertEquals(1, e.comboCount);
        assertEquals("", bursting(s));
    }

    @Test
    public void bombBurstsWithinRadius30AndColourBlastItsTargetColour() throws Exception {
        GameEngine e = engine();
        Sprite2[] s = chain(0, 1, 2, -2, 3, 4, 0);
        // on screen, the bomb at (60, 100): the others 30, 29, 29, 29, 30 and 30 away
        int[][] at = {{30, 100}, {31, 100}, {60, 71}, {60, 100}, {89, 100}, {90, 100}, {60, 130}};
        for (int i = 0; i < s.length; i++) {
            s[i].x = at[i][0];
            s[i].y = at[i][1];
        }
        event(e, s[3]);
        // Bubbles 1, 2 and 4 are 29 away and the bomb itself bursts. Bubbles 0, 5 and 6, exactly
        // 30 away, stay, so the reach is below 30.
        assertEquals("1234", bursting(s));
        // the colour blast bursts itself and every bubble of the targeted colour
        s = chain(2, 0, 2, 1, -3, 2, 0);
        e.targetType = 2;
        event(e, s[4]);
        // With targetType 2 the blast at index 4 bursts itself and bubbles 0, 2 and 5, which are
        // of colour 2.
        assertEquals("0245", bursting(s));
    }

    @Test
    public void eachLevelTypeReachesItsGoalWithProgressCappedAt100() throws Exception {
        GameEngine e = engine();
        GameEngine.levelIndex = 0;
        // type 0: bursts of the counted colour
        e.levelType = 0;
        e.countGoal = 4;
        // Worked values: type 0 gives 2 of 4 = 50%. Type 1 gives 980 + 20 = 1000 of 2000 = 50%.
        // Type 2 gives (10 - 4) / 10 = 60% and 9 / 10 = 90%. Type 3 gives (1050 - 1000) / (1100 -
        // 1000) = 50%. Type 4 gives 1 / 3, truncated to 33%. Values past the goal stay at 100.
        goal(e, 2, 50, () -> e.countedHits = 2);
        goal(e, 3, 100, () -> e.countedHits = 4);
        goal(e, 3, 100, () -> e.countedHits = 6);
        // type 1: hold out for timeGoal ms of game time (update adds 20)
        e.levelType = 1;
        e.timeGoal = 2000;
        goal(e, 2, 50, () -> GameEngine.startTime = GameEngine.tickCount - 980);
        goal(e, 3, 100, () -> GameEngine.startTime = GameEngine.tickCount - 1980);
        goal(e, 3, 100, () -> GameEngine.startTime = GameEngine.tickCount - 5000);
        // type 2: all maxCount bubbles spawned and none left
        e.levelType = 2;
        e.maxCount = 10;
        goal(e, 2, 60, () -> spawned(10, 4));
        goal(e, 2, 90, () -> spawned(9, 0));
        goal(e, 3, 100, () -> spawned(10, 0));
        // type 3: points since the level's start
        e.levelType = 3;
        e.startValue = 1000;
        e.goalValue = 1100;
        goal(e, 2, 50, () -> BubbleCanvas.score = 1050);
        goal(e, 3, 100, () -> BubbleCanvas.score = 1100);
        goal(e, 3, 100, () -> BubbleCanvas.score = 1400);
        // type 4: combos
        e.levelType = 4;
        e.chainGoal = 3;
        goal(e, 2, 33, () -> e.chainHits = 1);
        goal(e, 3, 100, () -> e.chainHits = 3);
        goal(e, 3, 100, () -> e.chainHits = 5);
    }

    private static void spawned(int spawned, int active) {
        Sprite2.spawnedCount = spawned;
        Sprite2.activeCount = active;
    }

    /** One update in state 2 after set; checks GameEngine.nextState and progressPercent. */
    private static void goal(GameEngine e, int next, int percent, Runnable set) {
        // State and nextState go back to 2 before each case, so a goal reached by the case before
        // (nextState 3) does not carry over.
        e.state = 2;
        GameEngine.nextState = 2;
        set.run();
        e.update();
        assertEquals("next state", next, GameEngine.nextState);
        assertEquals("progress", percent, e.progressPercent);
    }

    // ---- multi-tap and the key queue ----

    @Test
    public void multiTapCyclesAppendsAndQueuesKeyEvents() throws Exception {
        // Groups are separated by '^' and indexed by digit, so '2' maps to "ABC2".
        TextInput in = new TextInput("0^1^ABC2^DEF3^GHI4^JKL5^MNO6^PQRS7^TUV8^WXYZ9");
        in.pressKey('2');
        assertEquals("", in.inputText.toString()); // not active: only queued
        in.reset();
        in.setActive(true);
        String[] seen = new String[5];
        for (int i = 0; i < 5; i++) {
            in.pressKey('2');
            seen[i] = in.inputText.toString();
        }
        // Repeated presses of one key cycle through A, B, C and 2 and then back to A, replacing
        // the last character rather than appending.
        assertArrayEquals(new String[] {"A", "B", "C", "2", "A"}, seen);
        in.pressKey('3');
        assertEquals("AD", in.inputText.toString());
        in.pressKey(-5); // another key ends the cycle
        in.pressKey('3');
        assertEquals("ADD", in.inputText.toString());
        in.inputText.setLength(0); // as the dialog's clear does
        in.pressKey('3');
        assertEquals("D", in.inputText.toString());
        // After more than 1100 ms, the same key starts a new character instead of cycling.
        long t = System.currentTimeMillis();
        GameRun.waitFor("the tap time", () -> System.currentTimeMillis() - t > 1100);
        in.pressKey('3');
        assertEquals("DD", in.inputText.toString());
        // the queue: presses (state 0) and releases (state 1) in order, unknown codes dropped
        in.reset();
        // The codes -6, -7, -5, -3, -4, -1, -2 and -8 come out as 0, 1, 2, 3, 4, 5, 6 and 9, while
        // '*', '#' and '7' keep their values. 'a' and -10 are dropped.
        int[] codes = {-6, -7, -5, -3, -4, -1, -2, -8, '*', '#', '7', 'a', -10};
        for (int code : codes) {
            in.pressKey(code);
            in.releaseKey(code);
        }
        int[] keys = {0, 1, 2, 3, 4, 5, 6, 9, '*', '#', '7'};
        for (int key : keys) {
            assertEquals(key, in.nextChar());
            assertEquals(0, in.state);
            assertEquals(key, in.nextChar());
            assertEquals(1, in.state);
        }
        assertTrue(!in.hasKey);
        // An empty queue gives (char) -1.
        assertEquals((char) -1, in.nextChar());
        // Forty releases are queued but only 32 are read back.
        for (int i = 0; i < 40; i++) {
            in.releaseKey('1');
        }
        int n = 0;
        while (in.hasKey) {
            in.nextChar();
            n++;
        }
        assertEquals(32, n);
    }

    // ---- wrapping ----

    @Test
    public void wrapLinesBreaksAtSpacesNewlinesAndInsideLongWords() throws Exception {
        menu();
        // the font of GameMIDlet.textRenderer
        Font f = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // Width exactly that of "aaa bbb", so "ccc" has to go to the next row.
        int w = f.stringWidth("aaa bbb");
        assertRows(f, "aaa bbb ccc", w, "aaa bbb", "ccc");
        assertRows(f, "aaa\nbbb ccc", 500, "aaa", "bbb ccc");
        w = f.stringWidth("abcd");
        assertRows(f, "abcdefghij", w, "abcd", "efgh", "ij");
        // "ab" ends its row and the long word starts a new row, broken every four characters,
        // rather than filling the space after "ab".
        assertRows(f, "ab abcdefgh", w, "ab", "abcd", "efgh");
    }

    private static void assertRows(Font f, String text, int width, String... lines) {
        // Each row is {start, length, width}; the width must equal the font's stringWidth of that
        // substring and not exceed the limit.
        short[][] rows = GameMIDlet.textRenderer.wrapLines(text.toCharArray(), width);
        String[] got = new String[rows.length];
        for (int i = 0; i < rows.length; i++) {
            got[i] = text.substring(rows[i][0], rows[i][0] + rows[i][1]);
            assertEquals(f.stringWidth(got[i]), rows[i][2]);
            assertTrue(got[i] + " wider than " + width, rows[i][2] <= width);
        }
        assertArrayEquals(text, lines, got);
    }

    // ---- the palette copy of a PNG ----

    @Test
    public void paletteCopyReplacesTheEntriesAndMakesTheCrcAnew() throws Exception {
        byte[] png = ResourceLoader.getInstance().readBytes("blueBubble.png");
        byte[] original = png.clone();
        short[] row = GameMIDlet.bubblePalettes[0];
        for (int k = 0; k < 3; k++) {
            short[] rgb = {row[3 * k], row[3 * k + 1], row[3 * k + 2]};
            // Palette entries 1 to 3 of the PNG match the three RGB triples of bubblePalettes row
            // 0; a colour that is not there gives -1.
            assertEquals(k + 1, GameMIDlet.findPaletteIndex(png, rgb));
        }
        assertEquals(-1, GameMIDlet.findPaletteIndex(png, new short[] {1, 2, 3}));
        // entries 1 and 3 (the last) replaced, 0 and 2 left
        byte[] copy = GameMIDlet.buildImageData(png, new short[][] {{1, 160, 0, 0}, {3, 255, 200, 200}});
        assertArrayEquals(original, png);
        // 8 signature bytes, then 25 for IHDR (4 length, 4 type, 13 data, 4 CRC), then PLTE's own
        // length and type.
        int plte = 8 + 25 + 8; // the PLTE data: after the signature and IHDR
        byte[] want = png.clone();
        System.arraycopy(new byte[] {(byte) 160, 0, 0}, 0, want, plte + 3, 3);
        System.arraycopy(new byte[] {(byte) 255, (byte) 200, (byte) 200}, 0, want, plte + 9, 3);
        // Entry 1 starts at plte + 3 and entry 3 at plte + 9, so four 3-byte entries end at plte +
        // 12, where the CRC begins.
        System.arraycopy(copy, plte + 12, want, plte + 12, 4); // the CRC, checked next
        assertArrayEquals(want, copy);
        CRC32 crc = new CRC32();
        // The CRC covers the chunk type (from plte - 4) and its 12 data bytes, and is stored
        // big-endian.
        crc.update(copy, plte - 4, 16);
        long stored = ((copy[plte + 12] & 0xffL) << 24) | ((copy[plte + 13] & 0xff) << 16)
                | ((copy[plte + 14] & 0xff) << 8) | (copy[plte + 15] & 0xff);
        assertEquals(crc.getValue(), stored);
        BufferedImage before = ImageIO.read(new ByteArrayInputStream(png));
        BufferedImage after = ImageIO.read(new ByteArrayInputStream(copy));
        int replaced = 0;
        for (int y = 0; y < 9; y++) {
            for (int x = 0; x < 9; x++) {
                int a = before.getRGB(x, y) & 0xffffff;
                int b = after.getRGB(x, y) & 0xffffff;
                // 0x0020a0 must become 0xa00000, that is (160, 0, 0), and 0xc0e0ff must become
                // 0xffc8c8, that is (255, 200, 200). Every other pixel is unchanged.
                int expected = a == 0x0020a0 ? 0xa00000 : a == 0xc0e0ff ? 0xffc8c8 : a;
                assertEquals(expected, b);
                replaced += a != b ? 1 : 0;
            }
        }
        assertTrue(replaced > 0);
        // Index 4, past the last entry, and index -1 both give null instead of a copy.
        assertNull(GameMIDlet.buildImageData(png, new short[][] {{4, 1, 2, 3}}));
        assertNull(GameMIDlet.buildImageData(png, new short[][] {{-1, 1, 2, 3}}));
    }

    // ---- the .aej animation format ----

    @Test
    public void aejAnimationPicksTheFrameForTheTimeAndLoopsOrEnds() throws Exception {
        menu();
        // A 6 x 2 sheet holds three 2 x 2 frames: red, green and blue.
        BufferedImage sheet = new BufferedImage(6, 2, BufferedImage.TYPE_INT_RGB);
        int[] colors = {0xff0000, 0x00ff00, 0x0000ff};
        for (int x = 0; x < 6; x++) {
            for (int y = 0; y < 2; y++) {
                sheet.setRGB(x, y, colors[x / 2]);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The layout is a frame count and x, y, width and height per frame as shorts. An animation
        // count byte follows, then per animation a step count byte and (frame byte, duration
        // short) pairs, then the PNG.
        out.writeShort(3);
        for (int f = 0; f < 3; f++) {
            out.writeShort(2 * f);
            out.writeShort(0);
            out.writeShort(2);
            out.writeShort(2);
        }
        out.writeByte(2);
        // Animation 0 shows frames 0, 1 and 2 for 100, 50 and 100 ms, 250 in all. Animation 1
        // shows frames 2 and 0 for 30 ms each, 60 in all.
        int[][] anims = {{0, 100, 1, 50, 2, 100}, {2, 30, 0, 30}};
        for (int[] anim : anims) {
            out.writeByte(anim.length / 2);
            for (int i = 0; i < anim.length; i += 2) {
                out.writeByte(anim[i]);
                out.writeShort(anim[i + 1]);
            }
        }
        ImageIO.write(sheet, "png", out);
        Sprite sprite = new Sprite(bytes.toByteArray(), null, false, 10000);
        Image target = Image.createImage(2, 2);
        Graphics g = target.getGraphics();
        // {anim, time, loop (1), frame}
        int[][] cases = {{0, 0, 1, 0}, {0, 99, 1, 0}, {0, 100, 1, 1}, {0, 150, 1, 2}, {0, 249, 0, 2},
            {0, 250, 1, 0}, {0, 600, 1, 1}, {0, 250, 0, -1}, {1, 0, 0, 2}, {1, 30, 0, 0}, {1, 60, 0, -1}};
        // When looping, 250 wraps to 0, showing frame 0, and 600 is 600 - 500 = 100, showing frame
        // 1. Without looping, 250 or later gives -1 and nothing is drawn. The pixel at (0, 0) must
        // have the returned frame's colour.
        for (int[] c : cases) {
            String what = "anim " + c[0] + " at " + c[1] + (c[2] == 1 ? " looping" : "");
            assertEquals(what, c[3], sprite.draw(g, c[0], c[1], 0, 0, c[2] == 1));
            if (c[3] >= 0) {
                int[] px = new int[1];
                target.getRGB(px, 0, 1, 0, 0, 1, 1);
                assertEquals(what + " drawn", colors[c[3]], px[0] & 0xffffff);
            }
        }
        // speed 20000 plays twice as fast
        Sprite fast = new Sprite(bytes.toByteArray(), null, false, 20000);
        assertEquals(1, fast.draw(g, 0, 50, 0, 0, false));
    }
}
