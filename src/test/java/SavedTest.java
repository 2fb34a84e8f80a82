/*
 * While the intro runs, writes a record into the memory store in the layout that a save uses: two
 * option ints, then five packed scores, padded to 168 bytes. It then checks that the menu has read
 * back music off, level hard and the table, and that the best scores page later appears.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SavedTest extends MidletTest {

    @Test
    public void theNextStartReadsTheSavedSettingsAndScoresBack() throws Exception {
        // what an earlier run's exit left, written while this run's intro plays
        int[] table = {(2 << 16) + 4321, (1 << 16) + 1234, 99, 0, 0};
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(2);
        out.writeInt(2);
        for (int score : table) {
            out.writeInt(score);
        }
        // The 28 bytes of ints are padded out to the 168 that saveRecord writes and that the
        // savedRecord test checks.
        out.write(new byte[168 - 28]);
        RecordStore store = RecordStore.openRecordStore("penguin05", true);
        store.addRecord(bytes.toByteArray(), 0, 168);
        store.closeRecordStore();

        toMenu();
        assertEquals(2, GameWorld.musicOption);
        assertEquals(2, GameWorld.levelOption);
        assertArrayEquals(table, GameWorld.highScores);
        // The option lines take their text from the loaded values, so they show off and hard
        // without any key being pressed.
        assertTrue(shows("1. music off") && shows("2. level hard"));
        await("the best scores page", 60000, () -> shows("Zbest scores"));
        // The score lines are matched as their unexpanded texts ZC to ZF, not as the expanded
        // scores.
        assertTrue(shows("ZC") && shows("ZD") && shows("ZE") && shows("ZF"));
    }
}
