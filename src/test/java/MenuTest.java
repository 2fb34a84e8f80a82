/*
 * In the menu, key 1 cycles the music option through quiet, off and loud, and key 2 cycles the
 * level through easy, medium and hard. Waiting on the menu shows a crossing animal (kind 1000 or
 * 1002) and then the first info page, and the left soft key starts a round.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest extends MidletTest {

    @Test
    public void cyclesTheOptionsRunsItsPagesAndStartsAGame() {
        toMenu();
        assertTrue(shows("start game") && shows("exit"));
        assertTrue(shows("1. music quiet") && shows("2. level easy"));
        key('1');
        assertTrue(shows("1. music off"));
        key('1');
        assertTrue(shows("1. music loud"));
        key('1');
        assertTrue(shows("1. music quiet"));
        key('2');
        assertTrue(shows("2. level medium"));
        key('2');
        assertTrue(shows("2. level hard"));
        key('2');
        assertTrue(shows("2. level easy"));
        await("an animal crosses", 20000, () -> find(1000) != null || find(1002) != null);
        await("the first info page", 30000, () -> shows("Zcatch those penguins"));
        startRound();
        // Three presses of key 2 bring the level back round to easy, which is stored as 0.
        assertEquals(0, GameWorld.levelOption);
    }
}
