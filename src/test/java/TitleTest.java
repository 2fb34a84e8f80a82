/*
 * On the title, a key pressed before 15 frames is ignored and the press any key prompt blinks on
 * and off. By then speed has passed 15 and track 0 has been asked for. A later key -5 reaches the
 * menu, which frees title image 1 and sets its res_loaded entry to -1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TitleTest extends MidletTest {

    @Test
    public void pulsesItsPromptMeasuresTheSpeedAndLeavesOnAKeyAfterFifteenTicks() {
        await("the title", 30000, () -> TheMidlet.currentState == 1);
        // The key is pressed as soon as the title appears, while main_game.frame is still below
        // the 15 that toMenu waits for.
        key('5');
        assertEquals("a key in the first 15 ticks is ignored", 1, TheMidlet.currentState);
        await("press any key shows", 5000, () -> shows("press any key"));
        await("press any key goes", 5000, () -> !shows("press any key"));
        await("press any key shows again", 5000, () -> shows("press any key"));
        assertTrue("frames counted over ten ticks: " + GameWorld.speed, GameWorld.speed > 15);
        assertEquals("track 0 asked for", 0, midlet.main_canvas.loaded_number);
        key(-5);
        await("the menu", 5000, () -> TheMidlet.currentState == 2);
        assertNull(midlet.images[1]);
        assertEquals(-1, TheMidlet.res_loaded[1]);
    }
}
