/*
 * Polls the intro until the state reaches the title (1). On each poll it notes, in order, each
 * res_loaded entry from 0 to 9 that turns non-negative, and while the state is still 0 it counts
 * live kind 5000 sprites whose posY is above 0.
 */
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class IntroTest extends MidletTest {

    @Test
    public void placesTheLettersAndRequestsEachImageInTurnBeforeTheTitle() {
        List<Integer> loaded = new ArrayList<>();
        int[] lettersPlaced = new int[1];
        await("the intro ends on the title", 30000, () -> {
            for (int i = 0; i < 10; i++) {
                if (TheMidlet.res_loaded[i] >= 0 && !loaded.contains(i)) {
                    loaded.add(i);
                }
            }
            if (TheMidlet.currentState == 0) {
                // The count restarts on every poll, so the value checked is the one from the last
                // poll taken in state 0.
                lettersPlaced[0] = 0;
                for (GameWorld sprite : midlet.sprites) {
                    if (sprite.slot >= 0 && sprite.kind == 5000 && sprite.posY > 0) {
                        lettersPlaced[0]++;
                    }
                }
            }
            return TheMidlet.currentState == 1;
        });
        // Only the first time each index turns non-negative is recorded, so the list gives the
        // order of the requests.
        assertEquals(Arrays.asList(1, 2, 4, 6, 7, 9), loaded);
        assertEquals("letters on their waypoints", 7, lettersPlaced[0]);
    }
}
