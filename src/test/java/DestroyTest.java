/*
 * Waits for the clock to pass two ticks and then calls destroyApp(true). It checks that
 * TheMidlet.stateChange becomes 123, that the tick count stays the same for 400 ms, and that the
 * bridge no longer returns this MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class DestroyTest extends MidletTest {

    @Test
    public void destroyAppStopsTheClockAndNotifiesThePlatform() throws Exception {
        await("the clock runs", 10000, () -> midlet.clock != null && midlet.clock.ticks > 2);
        midlet.destroyApp(true);
        assertEquals("the loop is told to end", 123, TheMidlet.stateChange);
        int ticks = midlet.clock.ticks;
        pause(400);
        assertEquals(ticks, midlet.clock.ticks);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
