/*
 * Plays the first rounds on level easy. The sled moves with key 4 and code -4, key -1 throws the
 * ring, and reaching the save target ends a round. After round index 1 comes a bonus round with
 * fewer lives, where keys 5 and 2 put out extra rings while the sled keeps its own, and moving
 * startTime back a minute ends it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RoundTest extends MidletTest {

    /** sets the saves to the round's target and waits for the next round to start */
    static void completeRound(String message) {
        // Setting bonusSaves to the shown target is enough to end the round. The helper then waits
        // for the message and for phase 1 of the next round.
        GameWorld.bonusSaves = GameWorld.shownTarget;
        await(message, 10000, () -> shows(message));
        await("the next round", 20000, () -> midlet.main_game.phase == 1);
    }

    static int rings() {
        int count = 0;
        for (GameWorld sprite : midlet.sprites) {
            count += sprite.slot >= 0 && sprite.kind == 1005 ? 1 : 0;
        }
        return count;
    }

    @Test
    public void movesTheSledThrowsTheRingAndRunsRoundsAndBonusRounds() {
        toMenu();
        startRound();
        assertEquals(10, GameWorld.livesLeft);
        assertEquals(8, GameWorld.shownTarget);
        GameWorld sled = midlet.sprites[1];
        int x = sled.posX;
        midlet.main_canvas.keyPressed('4');
        pause(300);
        midlet.main_canvas.keyReleased('4');
        assertTrue("moves left", sled.posX < x);
        x = sled.posX;
        midlet.main_canvas.keyPressed(-4);
        pause(300);
        midlet.main_canvas.keyReleased(-4);
        assertTrue("moves right", sled.posX > x);
        // Key -1 throws the ring, and the sled's phase is 1 while the ring flies.
        key(-1);
        assertEquals("the ring flies", 1, sled.phase);

        completeRound("Zround complete");
        assertEquals(1, GameWorld.roundIndex);
        assertEquals(9, GameWorld.livesLeft);
        assertEquals(9, GameWorld.shownTarget);
        completeRound("Zround complete");
        // After round index 1, which is odd, the bonus round comes before round index 2.
        assertEquals("an odd round is followed by a bonus round", 1, GameWorld.isBonusRound);
        assertEquals(5, GameWorld.livesLeft);
        key('5');
        key('2');
        assertTrue("several rings", rings() >= 3);
        assertEquals("the sled keeps its own ring", 0, sled.phase);
        // Moving startTime back 60 seconds makes the bonus round's time run out at once instead of
        // after a minute of waiting.
        GameWorld.startTime -= 60000;
        await("the bonus round ends after 60 seconds", 5000, () -> midlet.main_game.phase == 2);
        await("the next round", 20000, () -> midlet.main_game.phase == 1);
        assertEquals(2, GameWorld.roundIndex);
        assertEquals(0, GameWorld.isBonusRound);
    }
}
