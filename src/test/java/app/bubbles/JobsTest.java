package app.bubbles;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import z.playw.bubbles.GameMIDlet;

/** One short test for each job of the game, through the MIDlet as MicroEmulator runs it. */
public class JobsTest {

    @Test
    public void startLeadsThroughTheSoundQuestionToTheMainMenu() throws Exception {
        GameRun.startToMenu();
        String[] s = GameMIDlet.strings;
        assertArrayEquals(new String[] {s[19], s[30] + " " + s[32], s[23], s[24], s[25], s[29], s[2]},
                BubbleCanvas.menuItems);
        assertEquals(1, BubbleCanvas.state);
    }
}
