/*
 * Forces a game over with 2000 points on level medium and waits for the message and the return to
 * the menu. It then checks that the score went into third place in the table.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameOverTest extends MidletTest {

    @Test
    public void withNoLivesLeftShowsGameOverAndPutsTheScoreInTheTable() {
        toMenu();
        key('2');
        int[] table = {5000, 3000, 1000, 500, 100};
        System.arraycopy(table, 0, GameWorld.highScores, 0, 5);
        startRound();
        GameWorld.points = 2000;
        GameWorld.livesLeft = 0;
        await("game over", 10000, () -> shows("Zgame over"));
        await("back to the menu", 20000, () -> TheMidlet.currentState == 2);
        // The points are read back rather than assumed, and the range keeps them between the
        // second entry (3000) and the old third (1000), so 65536 + points is medium's packed form
        // in third place.
        int points = GameWorld.points;
        assertTrue(points > 1000 && points < 3000);
        assertArrayEquals(new int[] {5000, 3000, 65536 + points, 1000, 500}, GameWorld.highScores);
    }
}
