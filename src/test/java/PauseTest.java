/*
 * Checks that the left soft key in a round toggles pauseState and the leave prompt with its kind
 * 3010 bar, and that the round's startTime moves forward during the pause. It then pauses again
 * and uses the right soft key to leave, ending on the menu with the points at the top of the
 * table.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest extends MidletTest {

    static final String PROMPT = "no        leave game?         yes";

    @Test
    public void leftSoftPausesAndResumesAndRightSoftLeavesWithTheScore() {
        toMenu();
        startRound();
        key(LEFT_SOFT);
        assertEquals(1, GameWorld.pauseState);
        assertTrue(shows(PROMPT));
        assertNotNull("the prompt's bar", find(3010));
        long startTime = GameWorld.startTime;
        pause(500);
        // startTime grows while paused, so the time counted from it leaves out the pause.
        assertTrue("the round's clock holds", GameWorld.startTime > startTime);
        key(LEFT_SOFT);
        assertEquals(0, GameWorld.pauseState);
        assertFalse(shows(PROMPT));
        // Pausing again brings the prompt back, and on it the right soft key leaves the round with
        // the 300 points set here.
        key(LEFT_SOFT);
        GameWorld.points = 300;
        key(RIGHT_SOFT);
        await("back to the menu", 10000, () -> TheMidlet.currentState == 2);
        assertEquals(GameWorld.points, GameWorld.highScores[0]);
    }
}
