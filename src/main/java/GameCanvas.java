/*
 * Draws the game objects, plays the MIDI track and turns key events into bitmasks on the main
 * GameWorld. When the device lacks double buffering, paint draws into a 240x320 off-screen image.
 * Its layout is chosen by TheMidlet.currentState, it blacks everything out while repaintFrames is
 * positive, and it then calls updateMusic. updateMusic treats logic.musicRequest as a one-shot
 * request and clears it after each call. Key events update envkey_array and rebuild logic.keysHeld
 * and logic.keysNow from fixkey_array, and runGame must have set logic first.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

// main canvas: draws game objects, plays music and tracks key state

public class GameCanvas extends Canvas {

	/**
	 * Stays null when the platform already double-buffers, and paint then draws straight to the
	 * screen.
	 */
	private Image pic;
	public int previousKeys;
	public int suspended;
	public TheMidlet midlet;
	public GameWorld logic;
	public FrameTable data;
	public Random random_generator;
	public int repaintFrames;
	public int scroll_time;
	public int cursor;
	/**
	 * Holds object indices in back-to-front order, and entries after the last used one are -1.
	 */
	public static byte[] sort_array = new byte[48];
	Player[] player_array;
	VolumeControl vol;
	/**
	 * Each entry holds its track index when usable and -1 otherwise; initSound only ever loads
	 * track 0.
	 */
	public int[] player_loaded;
	/**
	 * The track currently started, or -1 when none is.
	 */
	public int loaded_number;
	public static int lastkey;
	/**
	 * Index 0 holds the last pressed mapped key; indices 1 to 17 hold their own number while that
	 * key is held and 0 once it is released.
	 */
	public static int[] envkey_array = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0 };
	/**
	 * Holds a bitmask per mapped key. Both key 2 and mapped key 11 give 0x08, and key 1 gives
	 * 0x0c, which is 0x08 | 0x04.
	 */
	public static int[] fixkey_array = { 0, 0x0c, 0x08, 0x09, 0x04, 0x10, 0x01,
			0x06, 0x02, 0x03, 0x10, 0x08, 0x02, 0x04, 0x01, 0x20 + 0x10,
			0x40, 0x80 };

	// construct

	public GameCanvas() {
		random_generator = new Random();

		repaintFrames = 0;
		scroll_time = 0;
		loaded_number = -1;
		player_loaded = new int[] { -1, -1, -1, -1, -1, -1 };

		setFullScreenMode(true);
		// Seeding with the time gives a different random sequence on each run.
		random_generator.setSeed(System.currentTimeMillis());

		if (!isDoubleBuffered()) {
			// The buffer is a fixed 240x320, matching the size every fill and clip below assumes.
			pic = Image.createImage(240, 320);
		}
	}

	// draw bg when necessary

	private void drawBackground(Graphics g, int kind) {
		g.setClip(0, 0, 240, 320);
		if (midlet.images[kind] != null) {
			g.drawImage(midlet.images[kind], 0, 0, Graphics.TOP | Graphics.LEFT);
		}
	}

	// fill full screen,
	// used in blank / clean up screen

	private void fillScreen(Graphics g, int R, int G, int B) {
		g.setColor(R, G, B);
		// clip, then clearClip again
		g.setClip(0, 0, 240, 320);
		// Intersecting with the same rectangle leaves the clip at the full screen.
		g.clipRect(0, 0, 240, 320);
		g.fillRect(0, 0, 240, 320);
	}

	// calculate sorted draw order, stored in sort_array[48byte]

	private void sortDrawOrder() {
		// Insertion sort by posY + delay, ascending, so objects further down are drawn later and
		// appear on top. The test is strict, so with keys 50, 30 and 50 for objects 0, 1 and 2 the
		// order is 1, 0, 2.
		int top = 0;
		sort_array[top] = 0;
		for (int i = 0; i < 48; i++) {
			// top never exceeds i, so clearing slot i never erases an entry already placed.
			sort_array[i] = -1;
			if (midlet.sprites[i].slot >= 0) {
				int compare = midlet.sprites[i].posY + midlet.sprites[i].delay;

				// compare with every exist one,
				// insert into proper position

				boolean inserted = false;
				int j = 0;
				while (j < top) {
					if (compare < midlet.sprites[sort_array[j]].posY
							+ midlet.sprites[sort_array[j]].delay) {
						// Shifts the tail right by one to open position j.
						for (int k = top - 1; k >= j; k--)
							sort_array[k + 1] = sort_array[k];
						sort_array[j] = (byte) i;
						top++;
						inserted = true;
						break;
					}
					j++;
				}

				// not insert, append in top position

				if (inserted)
					continue;
				sort_array[top] = (byte) i;
				top++;
			}
		}
	}

	// paint based on game state

	protected void paint(Graphics g) {
		// Returns early until initObjects has filled every slot.
		if (midlet.sprites == null || midlet.sprites[47] == null)
			return;

		// use double buffer, prevent flicking

		Graphics backup = g;
		if (pic != null) {
			g = pic.getGraphics();
		}

		// draw elements

		switch (TheMidlet.currentState) {
		case 0:
		case 1:
			fillScreen(g, 255, 255, 255);

			for (int i = 0; i < 48; i++) {
				if (midlet.sprites[i].slot >= 0) {
					midlet.sprites[i].paint(g);
				}
			}
			break;
		case 2:
		case 3:
			// Without background image 9, the screen is filled dark blue and no objects are drawn.
			if (midlet.images[9] != null) {
				drawBackground(g, 9);
				sortDrawOrder();
				for (int i = 0; i < 48; i++) {
					int draw = sort_array[i];
					// A -1 entry marks the unused tail of the sorted order.
					if (draw >= 0 && midlet.sprites[draw].slot >= 0)
						midlet.sprites[draw].paint(g);
				}
			} else {
				fillScreen(g, 0, 0, 100);
			}
			break;
		default:
			break;
		}

		// if fade count > 0,
		// it's drawing blank screen,
		// draw black screen

		if (repaintFrames > 0)
			fillScreen(g, 0, 0, 0);

		// draw buffer to screen

		if (g != backup)
			backup.drawImage(pic, 0, 0, Graphics.TOP | Graphics.LEFT);

		// Music requests are acted on only when a repaint happens.
		updateMusic();
	}

	// load sound

	public void initSound() {
		player_array = new Player[6];
		try {
			int sound_id = 0;
			// Slot 0 is marked before loading, and a failed load clears the mark again.
			player_loaded[sound_id] = sound_id;
			InputStream input = getClass().getResourceAsStream("/t.mid");
			player_array[sound_id] = Manager.createPlayer(input, "audio/midi");
			// realize acquires the player's resources now so that a later start has less to do.
			player_array[sound_id].realize();
		}
		catch (IOException e) {
			player_loaded[0] = -1;
		}
		catch (MediaException e1) {
			player_loaded[0] = -1;
		}
	}

	// stop sound

	public void stopMusic(int idx) {
		// Stops the track in loaded_number; the idx argument is not read.
		if (loaded_number >= 0 && player_loaded[loaded_number] >= 0) {
			try {
				player_array[loaded_number].stop();
			} catch (MediaException e) {
				;
			}
		}
		loaded_number = -1;
	}

	// update music control, keep mute / playing aligned

	public void updateMusic() {
		// A positive musicRequest n starts track n - 1 and a negative one stops playback. For
		// example, musicRequest 1 starts track 0, which loops forever.
		if (logic.musicRequest > 0) {
			if (loaded_number != (logic.musicRequest - 1)) {

				// stop current music when the requested track changes

				stopMusic(loaded_number);
				loaded_number = logic.musicRequest - 1;
				// With musicOption 2 the track becomes loaded_number but is never started.
				if (logic.musicOption != 2
						&& player_loaded[loaded_number] >= 0) {
					try {
						vol = (VolumeControl) player_array[loaded_number]
								.getControl("VolumeControl");
						if (vol != null) {

							// control max:100, min:0
							// musicOption: 0:100, 1:50, 2:0

							vol.setLevel(100 - (50 * logic.musicOption));
						}

						// start, check looping count

						if (loaded_number == 0)
							player_array[loaded_number].setLoopCount(-1);
						else
							player_array[loaded_number].setLoopCount(1);
						// A loop count of -1 repeats endlessly, so only track 0 loops while others
						// play once.
						player_array[loaded_number].start();
					}
					catch (MediaException e2) {
						;
					}
				}
			}
		}
		if (logic.musicRequest < 0)
			stopMusic(loaded_number);
		// Clearing the request means each change is handled only once.
		logic.musicRequest = 0;
	}

	// map keyCode to env key

	protected int mapKey(int keyCode) {
		// Maps digit codes 48 to 57 (the MIDP KEY_NUM0 to KEY_NUM9 values) to 10 and 1 to 9. It
		// maps -1 to -5 to 11 to 15 and -6 and -7 to 16 and 17. Any other code returns 0 and is
		// ignored.
		int keyval = 0;
		switch (keyCode) {
		case -6:
			keyval = 16;
			break;
		case -7:
			keyval = 17;
			break;
		case KEY_NUM0:
			keyval = 10;
			break;
		case KEY_NUM1:
			keyval = 1;
			break;
		case KEY_NUM2:
			keyval = 2;
			break;
		case KEY_NUM3:
			keyval = 3;
			break;
		case KEY_NUM4:
			keyval = 4;
			break;
		case KEY_NUM5:
			keyval = 5;
			break;
		case KEY_NUM6:
			keyval = 6;
			break;
		case KEY_NUM7:
			keyval = 7;
			break;
		case KEY_NUM8:
			keyval = 8;
			break;
		case KEY_NUM9:
			keyval = 9;
			break;
		case -1:
			keyval = 11;
			break;
		case -2:
			keyval = 12;
			break;
		case -3:
			keyval = 13;
			break;
		case -4:
			keyval = 14;
			break;
		case -5:
			keyval = 15;
			break;
		default:
			break;
		}

		return keyval;
	}

	// key down

	protected void keyPressed(int keyCode) {
		lastkey = keyCode;
		int mapkey = mapKey(keyCode);
		if (mapkey > 0) {

			// update key status

			envkey_array[0] = mapkey;
			// Index 0 records the most recent key, and release clears it only if that same key
			// goes up.
			envkey_array[mapkey] = mapkey;
		}

		// only need to update when key is changed

		logic.keysNow = 0;
		logic.keysHeld = 0;

		// keysHeld ORs in every held key from 1 to 17, while keysNow uses only 11 to 15. Holding
		// key 2 and mapped key 14 gives keysHeld 0x08 | 0x01 = 0x09 and keysNow 0x01.
		for (int idx = 1; idx < envkey_array.length; idx++)
			if (envkey_array[idx] > 0)
				logic.keysHeld |= fixkey_array[idx];

		for (int idx = 11; idx < 16; idx++)
			if (envkey_array[idx] > 0)
				logic.keysNow |= fixkey_array[idx];
	}

	// key up

	protected void keyReleased(int keyCode) {

		// clear if same

		if (lastkey == keyCode)
			lastkey = 0;

		int mapkey = mapKey(keyCode);
		if (mapkey > 0) {
			if (mapkey == envkey_array[0])
				envkey_array[0] = 0;
			envkey_array[mapkey] = 0;
		}
		// Both masks are rebuilt from scratch so a released key's bits drop out.
		logic.keysNow = 0;
		logic.keysHeld = 0;
		for (int idx = 1; idx < envkey_array.length; idx++) {
			if (envkey_array[idx] > 0)
				logic.keysHeld |= fixkey_array[idx];
		}
		for (int idx = 11; idx < 16; idx++) {
			if (envkey_array[idx] > 0)
				logic.keysNow |= fixkey_array[idx];
		}
	}

	// use generator to get random number

	public int random(int range) {
		// range must be positive, because 0 throws ArithmeticException. The result lies in 0 to
		// range-1, except when nextInt returns Integer.MIN_VALUE, whose absolute value is still
		// negative.
		return Math.abs(random_generator.nextInt()) % range;
	}
}
