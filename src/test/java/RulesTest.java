/*
 * Calls GameWorld and GameCanvas methods, including private ones through reflection, and checks
 * lives and save targets, packed scores and their text, the saved record, key masks, draw order,
 * ring catches, and what landing fish and snowballs do. Before each test every sprite is reset and
 * the shared statics are set back.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Method;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the jobs rest on, called on the MIDlet's own objects while the canvas holds every
 * sprite still (GameCanvas.suspended), so that the loop moves none of the statics meanwhile.
 */
public class RulesTest extends MidletTest {

    static GameWorld world;

    @BeforeClass
    public static void holdTheSprites() {
        // The clock is awaited first so that the loop exists before suspended is set.
        await("the loop runs", 10000, () -> midlet.clock != null);
        midlet.main_canvas.suspended = 1;
        world = midlet.main_game;
    }

    @Before
    public void freeTheSprites() {
        // The world is given slot 0 again after the reset, so it counts among the live sprites in
        // the draw-order test.
        for (GameWorld sprite : midlet.sprites) {
            sprite.resetState();
        }
        world.slot = 0;
        GameWorld.isBonusRound = 0;
        GameWorld.pauseState = 0;
        GameWorld.points = 0;
        GameWorld.roundSaves = 0;
        GameWorld.bonusSaves = 0;
        // Five lives is the base that the fish test counts from: a good fish adds one and a
        // snowball takes one away.
        GameWorld.livesLeft = 5;
    }

    /**
     * Takes the first method with this name that is declared on the target's own class, whatever
     * its access. Overloads are not told apart, and a method that is only inherited gives
     * NoSuchMethodException.
     */
    static Object call(Object target, String name, Object... args) throws Exception {
        for (Method method : target.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                return method.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static int livesAndTarget(int level, int round, int bonus) throws Exception {
        GameWorld.levelOption = level;
        GameWorld.roundIndex = round;
        GameWorld.isBonusRound = bonus;
        // Lives times 100 plus saves, so for example 10 * 100 + 8 reads as 10 lives and 8 saves.
        return (Integer) call(world, "getRoundLives") * 100 + (Integer) call(world, "getTargetSaves");
    }

    @Test
    public void livesAndSaveTargetsFollowTheLevelAndTheRound() throws Exception {
        // Lives fall with level and round, down to a floor of 3, and the save target rises up to a
        // cap of 32. Easy round 0 gives 10 lives and 8 saves.
        assertEquals(10 * 100 + 8, livesAndTarget(0, 0, 0));
        assertEquals(6 * 100 + 14, livesAndTarget(1, 2, 0));
        assertEquals(4 * 100 + 18, livesAndTarget(2, 1, 0));
        assertEquals("at least three lives", 3 * 100 + 20, livesAndTarget(2, 2, 0));
        assertEquals("at most 32 saves", 3 * 100 + 32, livesAndTarget(2, 10, 0));
        assertEquals(5 * 100 + 9, livesAndTarget(0, 1, 1));
        assertEquals(3 * 100 + 22, livesAndTarget(2, 3, 2));
    }

    @Test
    public void aScoreGoesInItsPlaceInThePackedFormWithTheLevelsName() throws Exception {
        // The first entry is 5000 points on hard (2).
        int[] table = {(2 << 16) + 5000, 3000, 2000, 1000, 500};
        System.arraycopy(table, 0, GameWorld.highScores, 0, 5);
        GameWorld.levelOption = 1;
        GameWorld.points = 2000;
        // The comparison uses the points alone, so 2000 on medium goes after the existing 2000,
        // which pushes 1000 down and drops 500.
        call(world, "insertScore");
        int[] expected = {(2 << 16) + 5000, 3000, 2000, (1 << 16) + 2000, 1000};
        assertArrayEquals("after an equal score, compared without the level", expected, GameWorld.highScores);

        // The points are padded to five digits and followed by the name of the level held above
        // bit 16.
        assertEquals("02000 medium", call(world, "scoreToString", GameWorld.highScores[3]));
        assertEquals("05000 hard", call(world, "scoreToString", GameWorld.highScores[0]));
        assertEquals("03000 easy", call(world, "scoreToString", GameWorld.highScores[1]));
        assertEquals("no level for no points", "00000", call(world, "scoreToString", 1 << 16));
        assertEquals("the current score", "02000", call(world, "expandTokens", "ZH"));
    }

    @Test
    public void theRecordIsWrittenAsBigEndianIntsAndReadBack() throws Exception {
        int[] table = {(2 << 16) + 500, 400, -1, 200, 100};
        System.arraycopy(table, 0, GameWorld.highScores, 0, 5);
        GameWorld.musicOption = 1;
        GameWorld.levelOption = 2;
        // Saving twice still leaves one record, which savedRecord asserts, so a save replaces the
        // record rather than adding one.
        midlet.saveRecord();
        midlet.saveRecord();

        byte[] record = savedRecord();
        // The first 28 bytes are two option ints and five score ints, and only these are read
        // back.
        assertEquals(168, record.length);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
        assertEquals(1, in.readInt());
        assertEquals(2, in.readInt());
        for (int score : table) {
            assertEquals(score, in.readInt());
        }

        GameWorld.musicOption = 0;
        GameWorld.levelOption = 0;
        Arrays.fill(GameWorld.highScores, 0);
        // loadRecord returns 1 and fills the options and the table when a record exists. With the
        // store deleted it returns 0 and leaves musicOption as it was.
        assertEquals(1, midlet.loadRecord());
        assertEquals(1, GameWorld.musicOption);
        assertEquals(2, GameWorld.levelOption);
        assertArrayEquals(table, GameWorld.highScores);

        RecordStore.deleteRecordStore("penguin05");
        GameWorld.musicOption = 0;
        assertEquals("no save", 0, midlet.loadRecord());
        assertEquals(0, GameWorld.musicOption);
    }

    @Test
    public void keyCodesBecomeMasksWhenPressedHeldAndReleased() {
        GameCanvas canvas = midlet.main_canvas;
        canvas.keyPressed('1');
        canvas.keyPressed(-3);
        // Releasing key 1 leaves 0x04, the bit of -3, while keysNow takes only the direction and
        // fire keys.
        assertEquals("key 1 sets two bits", 0x0c, GameWorld.keysHeld);
        assertEquals("only the direction and fire keys", 0x04, GameWorld.keysNow);
        canvas.keyReleased('1');
        assertEquals(0x04, GameWorld.keysHeld);
        canvas.keyReleased(-3);
        canvas.keyPressed('#');
        assertEquals("unmapped", 0, GameWorld.keysHeld | GameWorld.keysNow);

        // Two frames later key 5 still shows in keysHeld, but keysPressed is clear because a held
        // key counts as pressed only once.
        canvas.keyPressed('5');
        int frame = GameWorld.frameCount;
        await("two frames", 1000, () -> GameWorld.frameCount > frame + 1);
        assertEquals("held", 0x10, GameWorld.keysHeld);
        assertEquals("held, not pressed again", 0, GameWorld.keysPressed);
        canvas.keyReleased('5');
        assertEquals(0, GameWorld.keysHeld);

        // The soft key drops out of keysHeld while still held, and entry 16 of envkey_array is 0
        // again.
        canvas.keyPressed(LEFT_SOFT);
        await("a soft key acts once though held", 1000, () -> GameWorld.keysHeld == 0);
        assertEquals(0, GameCanvas.envkey_array[16]);
        canvas.keyReleased(LEFT_SOFT);
    }

    static GameWorld place(int index, int kind, int x, int y) {
        GameWorld sprite = midlet.sprites[index];
        sprite.slot = index;
        sprite.kind = kind;
        sprite.posX = x;
        sprite.posY = y;
        sprite.firstFrame = false;
        sprite.cooldown = 0;
        sprite.hits = 0;
        return sprite;
    }

    @Test
    public void spritesAreDrawnByDepthWithTiesInIndexOrder() throws Exception {
        // The expected order matches a key of posY plus delay: 5 at 30, 3 and 7 both at 50, the
        // world at 60 and 9 at 110. Index order puts 3 before 7, and -1 ends the list.
        place(3, 99, 0, 50);
        place(5, 99, 0, 30);
        place(7, 99, 0, 40).delay = 10;
        place(9, 99, 0, 10).delay = 100;
        world.posY = 60;
        call(midlet.main_canvas, "sortDrawOrder");
        assertArrayEquals(new byte[] {5, 3, 7, 0, 9, -1}, Arrays.copyOf(GameCanvas.sort_array, 6));
    }

    static GameWorld animal(int index, int kind, int rise) {
        GameWorld sprite = place(index, kind, 84, 103);
        sprite.phase = 1;
        sprite.targetY = rise;
        return sprite;
    }

    @Test
    public void aRingCatchesOneAnimalOnItsWayDownPerCall() throws Exception {
        GameWorld ring = place(1, 1005, 80, 100);
        GameWorld rising = animal(2, 1000, -1);
        GameWorld first = animal(3, 1000, 0);
        GameWorld second = animal(4, 1000, 5);
        // The call catches only the first falling animal. That animal gets cooldown 1 and phase 2,
        // each save counter gains one, the points reach 10, a kind 1007 marker is put at posY 3,
        // and the ring's phase becomes -1.
        call(ring, "checkCollisions");
        assertEquals(0, rising.cooldown);
        assertEquals(1, first.cooldown);
        assertEquals(2, first.phase);
        assertEquals("one catch per call", 0, second.cooldown);
        assertEquals(1, GameWorld.roundSaves);
        assertEquals(1, GameWorld.bonusSaves);
        assertEquals(10, GameWorld.points);
        assertEquals("score marker over the catch", 3, find(1007).posY);
        assertEquals(-1, ring.phase);

        ring.phase = 1;
        // The bear raises the points from 10 to 35 but adds no round save, because this is not a
        // bonus round.
        GameWorld bear = animal(6, 1001, 0);
        second.slot = -1;
        call(ring, "checkCollisions");
        assertEquals(1, bear.cooldown);
        assertEquals(35, GameWorld.points);
        assertEquals("a bear counts as a save in bonus rounds only", 1, GameWorld.roundSaves);

        ring.phase = 1;
        bear.slot = -1;
        GameWorld fish = animal(8, 1003, 0);
        call(ring, "checkCollisions");
        assertEquals(2, fish.phase);
        assertEquals("a caught fish leaves the ring flying", 1, ring.phase);
    }

    @Test
    public void fallingFishAndSnowballsChangeThePointsAndLives() {
        // A good fish (hits 0, frameIndex 138) adds 100 points and a life. A bad fish (hits 1)
        // takes 25 points and frees its slot.
        GameWorld good = place(2, 1003, 50, 100);
        good.phase = 2;
        good.frameIndex = 138;
        good.runFish();
        assertEquals(100, GameWorld.points);
        assertEquals(6, GameWorld.livesLeft);

        GameWorld bad = place(3, 1003, 50, 100);
        bad.phase = 2;
        bad.hits = 1;
        bad.runFish();
        assertEquals(75, GameWorld.points);
        assertEquals("a bad fish goes", -1, bad.slot);

        // The snowball at (110, 190) hits the sled at (100, 200), taking 25 points and a life and
        // setting the sled's phase to -1. The second call scores nothing.
        GameWorld sled = place(1, 1005, 100, 200);
        GameWorld.player = sled;
        GameWorld snowball = place(4, 1008, 110, 190);
        snowball.phase = 2;
        snowball.runSnowball();
        assertEquals(50, GameWorld.points);
        assertEquals(5, GameWorld.livesLeft);
        assertEquals("the sled restarts", -1, sled.phase);
        snowball.runSnowball();
        assertEquals("no second hit for ten ticks", 50, GameWorld.points);
    }
}
