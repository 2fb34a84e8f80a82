import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts TheMidlet in MicroEmulator's Headless host, in this JVM, and drives it with key codes as
 * the phone would. The MIDlet's loop and the statics live as long as the JVM, so each test class
 * runs in a JVM of its own (see the surefire settings in pom.xml).
 */
public abstract class MidletTest {

    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;

    static TheMidlet midlet;
    static Thread host;

    @BeforeClass
    public static void startMidlet() {
        host = new Thread(() -> Headless.main(
                new String[] {"--appclassloader", "system", "--rms", "memory", "TheMidlet"}));
        host.setDaemon(true);
        host.start();
        await("the MIDlet builds its sprites", 20000, () -> {
            Object current = MIDletBridge.getCurrentMIDlet();
            return current instanceof TheMidlet && ((TheMidlet) current).sprites != null
                    && ((TheMidlet) current).sprites[47] != null;
        });
        midlet = (TheMidlet) MIDletBridge.getCurrentMIDlet();
    }

    static void await(String what, long millis, BooleanSupplier done) {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting until " + what);
            }
            pause(5);
        }
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** presses a key, holds it for a few frames and lets it go */
    static void key(int keyCode) {
        midlet.main_canvas.keyPressed(keyCode);
        pause(150);
        midlet.main_canvas.keyReleased(keyCode);
        pause(100);
    }

    static void toMenu() {
        await("the title takes keys", 30000, () -> TheMidlet.currentState == 1 && midlet.main_game.frame > 15);
        key('5');
        await("the menu takes keys", 10000, () -> TheMidlet.currentState == 2 && midlet.main_game.frame > 15);
    }

    /** from the menu, as the left soft key starts a game */
    static void startRound() {
        key(LEFT_SOFT);
        await("the round starts", 15000, () -> TheMidlet.currentState == 3 && midlet.main_game.phase == 1);
    }

    /** the one record saved in the store "penguin05" */
    static byte[] savedRecord() throws Exception {
        RecordStore store = RecordStore.openRecordStore("penguin05", false);
        assertEquals("one record", 1, store.getNumRecords());
        byte[] record = store.getRecord(store.enumerateRecords(null, null, false).nextRecordId());
        store.closeRecordStore();
        return record;
    }

    /** the live sprite of this kind, or null */
    static GameWorld find(int kind) {
        for (GameWorld sprite : midlet.sprites) {
            if (sprite.slot >= 0 && sprite.kind == kind) {
                return sprite;
            }
        }
        return null;
    }

    /** whether a live message sprite holds this text */
    static boolean shows(String text) {
        for (GameWorld sprite : midlet.sprites) {
            if (sprite.slot >= 0 && sprite.kind == 99 && text.equals(sprite.text)) {
                return true;
            }
        }
        return false;
    }
}
