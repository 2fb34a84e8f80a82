/*
 * Checks that the host thread returns within ten seconds while the game goes on. The intro must
 * reach the title with images 1 and 9 loaded, the clock must gain at least three ticks in half a
 * second, and the world must then count title frames as kind 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends MidletTest {

    @Test
    public void runsTheIntroAndReachesTheTitleWithTheClockTicking() throws Exception {
        host.join(10000);
        assertFalse("startApp returns; the game runs on", host.isAlive());
        await("the intro ends on the title", 30000, () -> TheMidlet.currentState == 1);
        assertNotNull("title image", midlet.images[1]);
        assertNotNull("background", midlet.images[9]);
        int ticks = midlet.clock.ticks;
        pause(500);
        // Ten ticks a second would give five in 500 ms, and asking for three leaves room for
        // scheduling delay.
        assertTrue("the clock ticks ten times a second", midlet.clock.ticks - ticks >= 3);
        await("the title counts ticks", 5000, () -> midlet.main_game.frame > 3);
        assertEquals(1, midlet.main_game.kind);
    }
}
