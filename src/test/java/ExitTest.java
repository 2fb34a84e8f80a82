/*
 * Changes the menu options, fills the score table and presses the right soft key, then reads back
 * the saved record. Its first two ints are the music and level options and the next five are the
 * packed scores.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

public class ExitTest extends MidletTest {

    @Test
    public void rightSoftInTheMenuSavesTheSettingsAndScoresAndEnds() throws Exception {
        toMenu();
        // From the starting quiet and easy, one press of key 1 gives music off (2) and one press
        // of key 2 gives level medium (1), which are the two ints read back first.
        key('1');
        key('2');
        // Each entry holds the level shifted 16 bits up, added to the points, so the first entry
        // is 900 points on hard (2).
        int[] table = {(2 << 16) + 900, 800, 700, (1 << 16) + 600, 500};
        System.arraycopy(table, 0, GameWorld.highScores, 0, 5);
        key(RIGHT_SOFT);
        midlet.loop.join(5000);
        assertFalse("the loop ends", midlet.loop.isAlive());

        DataInputStream in = new DataInputStream(new ByteArrayInputStream(savedRecord()));
        assertEquals("music off", 2, in.readInt());
        assertEquals("level medium", 1, in.readInt());
        for (int score : table) {
            assertEquals(score, in.readInt());
        }
    }
}
