/*
 * Runs the MIDlet lifecycle and a busy-wait game loop. startApp shows the canvas and starts
 * runGame on a thread of its own; runGame builds 48 GameWorld objects, loads sound and the first
 * image, resets to stage 0 and starts the clock. It then calls onFrame on object 0 roughly every
 * 31 ms until stateChange becomes 123. Object 0 is both main_game and the canvas's logic. The
 * static fields currentState, stateChange and save_time are shared state, and currentState
 * chooses what the canvas paints. Settings and five high scores are persisted as big-endian ints
 * in a record store.
 */
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

// midlet class

public class TheMidlet extends MIDlet {
	/**
	 * Created by startTimer and cancelled by stopTimer; both may be null if startTimer never ran.
	 */
	public Timer timer;
	public Clock clock;
	public Thread loop;
	public GameCanvas main_canvas;
	public FrameTable frame_table = new FrameTable();
	/**
	 * Holds 48 entries, with index 0 being main_game; the canvas paints nothing until sprites[47]
	 * is filled.
	 */
	public GameWorld[] sprites;
	/**
	 * Indexed by the loadImage index; slot 9 is the background that paint needs for stages 2 and
	 * 3.
	 */
	public Image[] images;
	public GameWorld main_game;
	/**
	 * Holds an index once loadImage has run for it, or -1 otherwise; a non-negative entry makes
	 * later loadImage calls return at once.
	 */
	public static int[] res_loaded = { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
	/**
	 * Non-null only while loadRecord or saveRecord is running.
	 */
	public byte[] save_cache;

	/**
	 * Holds the current stage, set by resetStage and read by paint. Stages 0–1 draw in index
	 * order, and stages 2–3 draw a background plus a depth-sorted order.
	 */
	public static int currentState;
	public static int nextState;
	/**
	 * The main loop ends when this equals 123; resetStage sets it back to 0.
	 */
	public static int stateChange;
	public static int save_time;
	public static long last_tick = 0;

	// construct main class

	public TheMidlet() {
		// The canvas keeps a back-reference because paint reads objects and images from this
		// MIDlet.
		main_canvas = new GameCanvas();
		main_canvas.midlet = this;
	}

	// main game loop

	protected void runGame() {

		// allocate instances

		images = new Image[10];
		sprites = new GameWorld[48];
		// Wiring game into canvas.logic lets key events and updateMusic write directly into the
		// main game object.
		GameWorld game = new GameWorld(this, main_canvas, frame_table);
		sprites[0] = game;
		main_canvas.logic = game;
		main_canvas.data = frame_table;
		main_game = game;

		// init data

		initObjects();

		// load sound and image

		main_canvas.initSound();

		// Only image 1 is loaded up front; other images load on demand. If it fails, loadImage has
		// ended the application and no stage is set up.
		loadImage(1);
		if (res_loaded[1] < 0)
			return;

		// reset stage, then wait 200ms

		resetStage(0);
		try {
			Thread.sleep(200);
		} catch (Exception e) {
			;
		}

		// start the clock, ten ticks per second

		startTimer();

		// main loop

		while (stateChange != 123) {
			long elapsed;

			// wait and reset timer

			do {
				// Spins while 0 to 30 ms have passed, so frames are at least 31 ms apart. For
				// example, with last_tick at 1000 the loop exits at 1031. A negative difference,
				// caused by the clock moving back, exits at once.
				elapsed = System.currentTimeMillis() - last_tick;
			} while (elapsed >= 0 && elapsed <= 30);
			last_tick = System.currentTimeMillis();

			// main game tick

			game.onFrame();
		}
		// shutdown runs only after the loop ends.
		shutdown();
	}

	// begin game, prepare to enter main game loop

	protected void startApp() {
		Display.getDisplay(this).setCurrent(main_canvas);
		// runGame loops on a thread of its own until stateChange reaches 123, so startApp returns
		// and the platform goes on delivering paint and key events. A second startApp, on resume,
		// finds that thread and starts no other.
		if (loop == null) {
			loop = new Thread() {
				public void run() {
					runGame();
				}
			};
			loop.start();
		}
	}

	protected void pauseApp() {
	}

	// call by system, ready to end application

	protected void destroyApp(boolean unconditional)
			throws MIDletStateChangeException {
		shutdown();
	}

	// stop timer and exit

	public void shutdown() {
		// ends the main loop, and cancels the timer before notifying the platform so its thread is
		// no longer scheduled.
		stateChange = 123;
		stopTimer();
		notifyDestroyed();
	}

	// load image, use when necessary

	public void loadImage(int index) {
		// Collects garbage before decoding and again after, to leave the most free heap for the
		// new image.
		System.gc();
		// Indices of 10 or more are ignored, while a negative index throws at res_loaded.
		if (index >= 10)
			return;
		if (res_loaded[index] >= 0)
			return;

		try {
			switch (index) {
			case 1:
				images[index] = Image.createImage("/001.png");
				break;
			case 2:
				images[index] = Image.createImage("/002.png");
				break;
			case 3:
				images[index] = Image.createImage("/003.png");
				break;
			case 4:
				images[index] = Image.createImage("/004.png");
				break;
			case 5:
				images[index] = Image.createImage("/005.png");
				break;
			case 6:
				images[index] = Image.createImage("/006.png");
				break;
			case 7:
				images[index] = Image.createImage("/007.png");
				break;
			case 9:
				images[index] = Image.createImage("/back.png");
				break;
			default:
				break;
			}
			// Indices with no file (0 and 8) fall to the default case yet are still marked loaded,
			// leaving images[index] null.
			res_loaded[index] = index;
		} catch (IOException e2) {
			// A missing or unreadable image ends the application.
			shutdown();
			return;
		}
		try {
			Thread.sleep(50);
		} catch (Exception e) {
			;
		}
		System.gc();
	}

	// init game objects

	public void initObjects() {
		// Starts at 1 because runGame already created object 0.
		for (int i = 1; i < 48; i++) {
			GameWorld sprite = new GameWorld(this, main_canvas, frame_table);
			sprite.resetState();
			sprites[i] = sprite;
		}
	}

	// write Int via byte[]

	private void writeInt(byte[] data, int save, int index) {
		// index counts ints, not bytes. Index 2 writes bytes 8 to 11, most significant first, so
		// 0x01020304 becomes 01 02 03 04.
		int offset = index * 4;
		data[offset + 0] = (byte) ((save >> 24) & 0xff);
		data[offset + 1] = (byte) ((save >> 16) & 0xff);
		data[offset + 2] = (byte) ((save >> 8) & 0xff);
		data[offset + 3] = (byte) ((save >> 0) & 0xff);
	}

	// read Int via byte[]

	public int readInt(byte[] data, int index) {
		int offset = index * 4;
		// Masking with 0xff stops sign extension, so a stored byte 0xFF adds 255 rather than -1.
		return ((data[offset + 0] & 0xff) << 24 | (data[offset + 1] & 0xff) << 16
				| (data[offset + 2] & 0xff) << 8 | (data[offset + 3] & 0xff) << 0);
	}

	// load save data

	public int loadRecord() {

		RecordStore recordstore = null;
		try {
			// Opening with create=false throws if no save exists; the exception is swallowed and
			// the method returns 0.
			recordstore = RecordStore.openRecordStore("penguin05", false);

			RecordEnumeration enumerator = recordstore
					.enumerateRecords(null, null, false);

			// Only the first 28 bytes (7 ints) are read. getRecord throws if the stored record is
			// longer than this buffer.
			save_cache = new byte[176];

			// read data from save,
			// load and assign to variables

			recordstore.getRecord(enumerator.nextRecordId(), save_cache, 0);
			enumerator.destroy();

			// Layout: int 0 is musicOption, int 1 is levelOption, and ints 2 to 6 are the five
			// high scores.
			main_game.musicOption = readInt(save_cache, 0);
			main_game.levelOption = readInt(save_cache, 1);
			for (int i = 0; i < 5; i++) {
				main_game.highScores[i] = readInt(save_cache, i + 2);
			}

			save_cache = null;
		} catch (Exception e) {
			;
		}
		// Returns 1 whenever the store was opened, even if reading failed part way.
		if (recordstore != null) {
			try {
				recordstore.closeRecordStore();
			} catch (Exception e1) {
				;
			}
			return 1;
		}
		return 0;
	}

	// save record data

	public void saveRecord() {

		RecordStore recordstore = null;
		save_cache = new byte[176];

		// write variables into save

		writeInt(save_cache, main_game.musicOption, 0);
		writeInt(save_cache, main_game.levelOption, 1);
		for (int i = 0; i < 5; i++)
			writeInt(save_cache, main_game.highScores[i], i + 2);

		try {
			// Deleting the whole store first leaves exactly one record, which loadRecord reads as
			// the first enumerated one. A failure because no store exists is ignored.
			RecordStore.deleteRecordStore("penguin05");
		} catch (Exception e1) {
			;
		}
		try {
			// The record written is 21 * 8 = 168 bytes of the 176-byte buffer; only the first 28
			// carry values.
			recordstore = RecordStore.openRecordStore("penguin05", true);
			// addRecord(data, offset, numBytes)
			recordstore.addRecord(save_cache, 0, 21 * 8);
		} catch (Exception e4) {
			;
		}
		if (recordstore != null) {
			try {
				// close
				recordstore.closeRecordStore();
			} catch (Exception e5) {
				;
			}
		}
		save_cache = null;
	}

	// reset to specified stage

	public void resetStage(int newStage) {
		// Clearing stateChange keeps the main loop running. Every object is reset and given slot -1,
		// which paint and sortDrawOrder skip. Only main_game is then made visible with kind set to
		// the new stage.
		stateChange = 0;
		currentState = newStage;
		main_canvas.cursor = 0;
		save_time = 0;

		for (int i = 0; i < 48; i++) {
			sprites[i].resetState();
			sprites[i].slot = -1;
		}

		main_game.slot = 0;
		main_game.kind = newStage;

	}

	// start timer

	public void startTimer() {
		// Stopping first means repeated calls never leave two timers running.
		stopTimer();

		// The task only counts ticks. Scheduling with a 100 ms delay and a 100 ms period runs it
		// about ten times per second.
		clock = new Clock();
		timer = new Timer();

		// run 10 times per sec.
		// schedule (task, delay, period)
		timer.schedule(clock, 100, 100);
	}

	// stop timer

	public void stopTimer() {
		// Null checks cover the case where startTimer was never called.
		if (clock != null)
			clock.cancel();
		if (timer != null)
			timer.cancel();
	}

	// clock task, counts the ticks that onFrame and runLevel read

	public static class Clock extends TimerTask {
		public int ticks = 0;

		public void run() {
			ticks++;
		}
	}
}
