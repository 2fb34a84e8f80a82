/*
 * Follows the state of player 0 on the canvas. The title loads track 0 and starts it, the menu
 * keeps it playing, music off stops it and loud starts it again, and a new round sets
 * loaded_number to -1 with the player no longer started.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import javax.microedition.media.Player;

import org.junit.Test;

public class MusicTest extends MidletTest {

    static int playerState() {
        return midlet.main_canvas.player_array[0].getState();
    }

    @Test
    public void theTitleStartsTrackZeroOffLeavesItAndARoundStopsIt() {
        await("the title asks for track 0", 30000, () -> midlet.main_canvas.loaded_number == 0);
        await("track 0 plays", 2000, () -> playerState() == Player.STARTED);
        toMenu();
        assertEquals(Player.STARTED, playerState());
        // The first press from quiet gives off (2) and the second gives loud (0).
        key('1');
        assertEquals("music off", 2, GameWorld.musicOption);
        assertNotEquals(Player.STARTED, playerState());
        key('1');
        assertEquals("music loud", 0, GameWorld.musicOption);
        assertEquals(Player.STARTED, playerState());
        startRound();
        assertEquals(-1, midlet.main_canvas.loaded_number);
        assertNotEquals(Player.STARTED, playerState());
    }
}
