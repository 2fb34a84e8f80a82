/*
 * Runs the game's objects from the midlet's array of 48 records: each record's kind selects a
 * behaviour (the intro, title, menu or level controller, animals, rings, fish, markers, text,
 * overlays) and its mode selects how it is painted. Each frame, onFrame turns raw key masks into
 * newly pressed bits, ticks every allocated record in index order, repaints, and only then applies
 * a state change requested by setting stateChange to -1. Records work together through static
 * fields (score, lives, round, pause state, key masks, values shown in text) and through shared
 * records that allocSprite hands out and clearSprite, freeSprite or removeMessages give back.
 * Motion uses 16.16 fixed point, and steps pass through scale so movement per clock tick stays
 * about the same at whatever frame rate the title screen measured.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * Represents an object within the game world.
 */
public class GameWorld {

    /**
     * Shared by every instance and set by each constructor call; the static allocation helpers
     * reach the sprite array through these references too.
     */
    private static GameCanvas canvas;
    private static TheMidlet midlet;
    /**
     * Packed frame records, two ints per frame, addressed by 1-based frame number; read by
     * paintSprite, getFrameWidth and the text layout in paintMessages.
     */
    private static FrameTable frames;
    /**
     * Position in design units unless useNativeScale is set. For text a negative x selects
     * centring or right alignment, and several kinds receive a parameter through posX or posY at
     * allocation, such as a signed spawn delay, a letter index, a marker type or a part index.
     */
    public int posX;
    public int posY;
    public int delay;
    /**
     * True from resetState until the end of the record's first tick; behaviours test it to run
     * their one-time setup.
     */
    public boolean firstFrame;
    /**
     * When false, paint scales x by 240/176 and y by 320/220 onto the 240 by 320 screen; when
     * true, positions are already screen pixels.
     */
    public boolean useNativeScale;
    public boolean visible;
    /**
     * The record's own index while allocated and -1 while free; onFrame ticks only records with
     * slot 0 or above, and the ring code uses slot 1 to tell the main ring from extra rings.
     */
    public int slot;
    /**
     * Behaviour selector dispatched by tick; 99 marks text records.
     */
    public int kind;
    /**
     * Step of the behaviour's state machine; for text records it holds the message id that
     * removeMessages matches.
     */
    public int phase;
    /**
     * Tick counter within the current phase; controllers drive scripted timing from it and the
     * ground uses its low three bits to pick an image band.
     */
    public int frame;
    public int timer;
    public int facing;
    /**
     * Meaning depends on kind: vertical speed in 16.16 fixed point for jumping animals, rings and
     * fish, the landing line in pixels for title parts, and the moving position for bouncing text,
     * where zero means the bounce has not started.
     */
    public int targetY;
    /**
     * Vertical position in 16.16 fixed point; posY is derived from it by shifting right 16.
     */
    public int posYFixed;
    /**
     * Meaning depends on kind: x position in 16.16 fixed point for arcing animals, vertical speed
     * for title parts and bouncing text, and a counter for the ring's throw animation.
     */
    public int velocity;
    /**
     * Meaning depends on kind: set to 1 when an animal or fish is caught, a hit cooldown for
     * snowballs, the part index for title parts and a tick count toward the next spawn in the
     * menu.
     */
    public int cooldown;
    /**
     * Meaning depends on kind: the sled x in 16.16 fixed point, the horizontal arc step, a landing
     * count for bounces, the fish type, or the signed delay before the next spawn in the menu.
     */
    public int hits;
    /**
     * 1-based frame to draw, where zero or less draws nothing; allocSprite seeds it from the mode
     * argument.
     */
    public int frameIndex;
    /**
     * Paint selector: -2 text, -3 flash, -6 filled rectangle, -7 ground, and any other value a
     * frame sprite.
     */
    public int mode;
    public int extra;
    /**
     * Message text that may hold tokens; paintMessages expands it on every paint, so substituted
     * values stay current.
     */
    public String text;
    /**
     * Right and bottom edges of the rectangle filled by paintBackground and paintFlash; shared by
     * all records, so the last writer decides them.
     */
    public static int clipRight;
    public static int clipBottom;
    public static int maxSpeed = 30;
    /**
     * Clock tick count stored when the level starts to leave, for the 40-tick wait in runLevel.
     */
    public static int stateStart;
    /**
     * lastTicks is the clock count seen by the previous onFrame; ticked is true only on frames
     * where that count changed, and tick-based counters advance only then.
     */
    public static int lastTicks;
    public static boolean ticked;
    public static int designWidth;
    public static int designHeight;
    public static int allocStart = 0;
    /**
     * Values substituted for the tokens G, Y and X when a message is expanded.
     */
    public static int shownValue;
    public static int shownTarget;
    public static int shownLives;
    /**
     * Set to record 1 when the intro ends; snowballs test their hits against this record.
     */
    public static GameWorld player;
    /**
     * keysHeld is the current key bit mask and keysPressed the bits that went down this frame;
     * keysNow, altKeysPressed and altKeysPrevious apply the same edge detection to a second mask.
     */
    public static int keysHeld;
    public static int keysPressed;
    public static int keysNow;
    public static int altKeysPressed;
    public static int altKeysPrevious;
    public static int lastTime = 0;
    /**
     * 0 while playing, 1 while the leave prompt is shown, 2 while waiting to leave the level;
     * animals freeze while it is above 0.
     */
    public static int pauseState;
    /**
     * Frames painted since the last reset; runTitle samples it over 10 clock ticks to set speed.
     */
    public static int frameCount;
    /**
     * Frames per 10 clock ticks as measured on the title screen; getSpeed clamps it to 10 to 30
     * before scaling.
     */
    public static int speed;
    /**
     * textMoving is set by paintMessages while bouncing text still moves and cleared at the start
     * of each frame; bounceText and textNative are flags for one paint, set by the Z and W tokens
     * or by native scale; spaceWidth is the advance for a space.
     */
    public static int textMoving;
    public static int bounceText;
    public static int spaceWidth;
    public static int textNative;
    /**
     * Per-character table indexed by char code and read only through glyphIndex.
     */
    public static byte[] GLYPHS = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -13, -1, -1, -1, -1, -1, -1, -1, -1,
            -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 37, -1, 38, 41, 42, 43, -1, 39, 40, 44, 45, -1, 46, 36, -1, 26,
            27, 28, 29, 30, 31, 32, 33, 34, 35, -1, -1, -1, -1, -1, 47, -2, -5, -6, -7, -8, -9, -10, 6, 7, 8, 9, 10, 11,
            12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, -1, -1, -1, -1, -1, -1, 0, 1, 2, 3, 4, 5, 6, 7, 8,
            9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, -14, -1, -1, -1, -1};
    /**
     * Fill colour used by paintBackground and paintFlash; runPause sets it to black.
     */
    public static int colorR;
    public static int colorG;
    public static int colorB;
    /**
     * Set to 1 on the title and menu and to -1 when a level starts; the menu also sets it to -1
     * around updateMusic when musicOption changes.
     */
    public static int musicRequest = 0;
    /**
     * Cycled 0, 1, 2 in the menu and shown as loud, quiet and off.
     */
    public static int musicOption = 1;
    public static int unusedCountInit = 0;
    /**
     * Difficulty 0, 1 or 2; it sets round lives, save targets, spawn delays, bonus-round odds and
     * the suffix stored with a high score.
     */
    public static int levelOption = 0;
    /**
     * points is the score; roundSaves counts saves over the whole game; bonusSaves counts saves
     * since the current round began; livesLeft is what remains of the round's lives.
     */
    public static int points = 0;
    public static int roundSaves = 0;
    public static int bonusSaves = 0;
    public static int livesLeft = 0;
    /**
     * Nonzero stops runLevel's phase logic while the leave prompt is up.
     */
    public static int paused = 0;
    /**
     * Nonzero blocks ring throws; runLevel clears it only in its play phase.
     */
    public static int throwBlocked;
    /**
     * Zero-based round number; isBonusRound is 0 for a normal round, 1 for a penguin bonus round
     * and 2 for a bear bonus round.
     */
    public static int roundIndex;
    public static int isBonusRound;
    /**
     * currentTimeMillis when play in the round began; bonus rounds end 60000 ms after it.
     */
    public static long startTime;
    public static int sequence;
    public static int counter;
    /**
     * Packed entries, difficulty shifted left 16 plus points in the low 16 bits, best first;
     * tokens C to F show the first four.
     */
    public static int highScores[] = new int[]{0, 0, 0, 0, 0};
    /**
     * Triples of x offset, y offset and letter index, read by moveToWaypoint and checkWaypoint.
     */
    public static byte waypoints[] = {-45, -51, 0, -40, -51, 0, -34, -49, 0, -29, -46, 0, -22, -43, 1, -16, -39, 1, -10, -35, 1, -3, -30, 2, 4, -25, 2, 9, -18, 2, 13, -11, 3, 19, -16, 3, 26, -21, 3, 33, -24, 4, 41, -27, 4, 50, -29, 4, 57, -30, 5, 63, -28, 5, 69, -25, 5, 73, -22, 5, 78, -18, 6, 83, -14, 6, 88, -8, 6, 93, 1, 7, -1};
    /**
     * Wall-clock time of the last intro frame step in milliseconds.
     */
    public static long timerValue;
    /**
     * Frame tables indexed by a phase's tick counter; entries are offsets from a base frame, and a
     * -1 either ends the sequence or loops it back 4 entries depending on the caller, while -2
     * loops bearFallFrames.
     */
    public static int jumpFrames[] = new int[]{0, 1, 2, 2, 3, 3, 2, 2, 3, 4, 5, 6, -1, -1};
    public static int penguinSavedFrames[] = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 9, 8, -1};
    public static int bearDieFrames[] = new int[]{0, 1, 2, 2, 3, 3, 2, 2, 3, 4, -1, -1};
    public static int bearWalkFrames[] = new int[]{0, 1, 2, 3, 4, 5, 5, 6, 6, 6, 6, 6, 6, -1};
    public static int bearFallFrames[] = new int[]{0, 0, 1, 1, 2, 2, 3, 3, -2};

    /**
     * Creates a new GameWorld
     */
    public GameWorld(TheMidlet main, GameCanvas canvasSet, FrameTable frameSet) {
        // The references go into static fields so that the static allocators and every record
        // share them.
        midlet = main;
        canvas = canvasSet;
        frames = frameSet;

        //setup design size
        designWidth = 220;
        designHeight = 176;
    }

    /**
     * returns the sprites to idle state
     */
    public void resetState() {
        facing = 0;
        velocity = 0;
        posYFixed = 0;
        targetY = 0;
        delay = 0;
        posY = 0;
        posX = 0;
        extra = 0;
        frameIndex = 0;
        timer = 0;
        frame = 0;
        phase = 0;
        // mode and slot end at -1, so a reset record stays free until allocSprite gives it a slot,
        // and firstFrame true makes its behaviour run its setup on the next tick.
        mode = -1;
        slot = -1;
        text = null;
        firstFrame = true;
        useNativeScale = false;
        visible = false;
    }

    /**
     * called on game paint - executes gameworld sprite code
     */
    public void onFrame() {
        // Cleared here and set again by paintMessages during this frame's repaint, so logic that
        // reads it while ticking sees the result of the previous paint.
        textMoving = 0;
        frameCount++;
        ticked = true;
        // With no clock every frame counts as a tick; with one, ticked is true only on the frame
        // the count changes, so tick counters run at clock rate, not frame rate.
        if (midlet.clock != null) {
            if (lastTicks != midlet.clock.ticks) {
                ticked = true;
                lastTicks = midlet.clock.ticks;
            } else {
                ticked = false;
            }
        }

        // Soft keys 128 and 64 act once: after a frame in which they registered as pressed, they
        // are dropped from the held mask and their envkey_array entries are cleared.
        if ((keysPressed & 128) > 0) {
            // These tests read keysPressed from the previous frame, because it is recomputed only
            // below.
            keysHeld &= 127;
            GameCanvas.envkey_array[17] = 0;
        }

        if ((keysPressed & 64) > 0) {
            keysHeld &= 191;
            GameCanvas.envkey_array[16] = 0;
        }

        // keys that went down since the previous frame
        keysPressed = keysHeld & (keysHeld ^ canvas.previousKeys);
        // Example of the edge detection above: previous 0101 and held 0110 give xor 0011 and
        // pressed 0010, so a bit counts as pressed once however long it is held.
        canvas.previousKeys = keysHeld;

        altKeysPressed = keysNow & (keysNow ^ altKeysPrevious);
        altKeysPrevious = keysNow;

        // Records tick in index order, so each one sees changes made earlier this frame by
        // lower-numbered records, and a record allocated this frame at a higher index ticks in the
        // same frame.
        for (int sprite_number = 0; sprite_number < 48; sprite_number++) {
            if (midlet.sprites[sprite_number].slot >= 0) {
                midlet.sprites[sprite_number].tick();
            }
        }

        //Paint if canvas is shown
        if (canvas != null && canvas.isShown() && midlet != null) {
            canvas.repaint();
            canvas.serviceRepaints();
            if (canvas.repaintFrames > 0) {
                canvas.repaintFrames--;
            }
        }
        //Checkout the application state
        if (TheMidlet.stateChange == -1) {
            canvas.repaintFrames = 2;
            TheMidlet.currentState = TheMidlet.nextState;
            midlet.resetStage(TheMidlet.currentState);
            canvas.repaint();
            TheMidlet.stateChange = 0;
            canvas.repaintFrames = 2;
        }
    }

    public int randomRange(int range) {
        return canvas.random(range);
    }

    /**
     * allocates a new sprite drawn at native scale
     */
    public static int addSprite(int kindSet, int modeSet, int xSet, int ySet) {
        int sprite_number = allocSprite(kindSet, modeSet, xSet, ySet);
        if (sprite_number >= 0) {
            // Native scale means posX and posY are screen pixels and paint does not rescale them.
            midlet.sprites[sprite_number].useNativeScale = true;
        }
        return sprite_number;
    }

    /**
     * allocates a new sprite and initialises it
     */
    public static int allocSprite(int kindSet, int modeSet, int xSet, int ySet) {
        // Scans from allocStart for the first record with a negative slot; allocStart is put back
        // to 0 on every exit, so a raised start lasts for one call. Returns -1 when all 48 records
        // are taken, which callers check before indexing.
        for (int sprite_number = allocStart; sprite_number < 48; sprite_number++) {
            if (midlet.sprites[sprite_number].slot < 0) {
                midlet.sprites[sprite_number].resetState();
                midlet.sprites[sprite_number].slot = sprite_number;
                midlet.sprites[sprite_number].posX = xSet;
                midlet.sprites[sprite_number].posY = ySet;
                midlet.sprites[sprite_number].kind = kindSet;
                midlet.sprites[sprite_number].mode = modeSet;
                // frameIndex starts equal to mode, so a caller can pass a starting frame through
                // mode; a mode that is not a paint code makes the record paint as a frame sprite.
                midlet.sprites[sprite_number].frameIndex = modeSet;
                midlet.sprites[sprite_number].text = null;
                allocStart = 0;
                return sprite_number;
            }
        }
        allocStart = 0;
        return -1;
    }

    /**
     * disable all sprites with a given kind
     */
    public void removeSprites(int kindSet) {
        // Matches every record of that kind, allocated or not; kind is cleared too, so freed
        // records stop matching later kind scans.
        for (int sprite_number = 0; sprite_number < 48; sprite_number++) {
            if (midlet.sprites[sprite_number].kind == kindSet) {
                midlet.sprites[sprite_number].slot = -1;
                midlet.sprites[sprite_number].kind = -1;
                midlet.sprites[sprite_number].frameIndex = -1;
            }
        }
    }

    /**
     * disable a sprite
     */
    public void freeSprite(int spriteNo) {
        // A negative number, as returned by a failed allocation, is ignored.
        if (spriteNo >= 0) {
            midlet.sprites[spriteNo].slot = -1;
            midlet.sprites[spriteNo].kind = -1;
            midlet.sprites[spriteNo].frameIndex = -1;
        }
    }

    /**
     * disable this sprite
     */
    public void clearSprite() {
        // Frees this record from inside its own behaviour; the rest of the current tick still runs
        // on its old field values.
        slot = -1;
        kind = -1;
        frameIndex = -1;
    }

    public int getFrameData(int index) {
        return frames.data[index];
    }

    /**
     * Reads index 1 + (frameNo - 1) * 2, so frame 3 uses data[5]; frame numbers below 1 are not
     * valid here.
     */
    public int getFrameWidth(int frameNo) {
        // Frame data holds two ints per frame and frameNo is 1-based. The width is the top byte of
        // the second int.
        return (((frames.data[1 + (frameNo - 1) * 2] >> 24) & 0xff));
    }

    /**
     * Decodes the packed frame, clips it against the left and top screen edges and draws the image
     * region, mirrored when facing is negative.
     */
    public void paintSprite(Graphics g) {
        // Frame 0 and below mean there is nothing to draw.
        if (frameIndex <= 0) {
            return;
        }
        int startX;
        int destX;
        int destY;
        int startY;
        int endY;

        int offset = (frameIndex - 1) * 2;

        // First int: bits 24 to 30 image index, bits 12 to 23 source x, bits 0 to 11 source y.
        // Second int: bits 24 to 31 width, 16 to 23 height, 8 to 15 x anchor, 0 to 7 y anchor.
        int data = frames.data[offset];
        int data2 = frames.data[1 + offset];

        startX = ((data >> 12) & 0xfff);
        int endX = (startX + ((data2 >> 24) & 0xff));

        startY = (data & 0xfff);
        endY = (startY + ((data2 >> 16) & 0xff));

        int img = ((data >> 24) & 0x7f);

        // Mirrored, the anchor is measured from the right edge, so destX = posX + anchor - width;
        // the image is flipped, so a left overhang trims the end of the source. Example: posX 10,
        // anchor 4, width 20 give destX -6, so endX shrinks by 6 and drawing starts at 0.
        if (facing < 0) {
            destX = ((posX + ((data2 >> 8) & 0xff)) - (((data2 >> 24) & 0xff)));
            if (destX < 0) {
                endX += destX;
                destX = 0;
            }
        } else {
            // Unmirrored, a left overhang moves the source start right. Example: posX 2 and anchor
            // 8 give destX -6, so startX grows by 6.
            destX = (posX - ((data2 >> 8) & 0xff));
            if (destX < 0) {
                startX -= destX;
                destX = 0;
            }
        }
        // Top clipping works the same way for both facings.
        destY = (posY - ((data2) & 0xff));
        if (destY < 0) {
            startY -= destY;
            destY = 0;
        }

        // Regions starting past the 240 by 320 screen or clipped to nothing are skipped, as are
        // frames whose image is not loaded.
        if (destX >= 240 || startX >= endX) {
            return;
        }

        if (destY >= 320 || startY >= endY) {
            return;
        }
        if (midlet.images[img] == null) {
            return;
        }
        if (facing >= 0) {
            g.drawRegion(midlet.images[img], startX, startY, (endX - startX), (endY - startY), Sprite.TRANS_NONE, destX, destY, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawRegion(midlet.images[img], startX, startY, (endX - startX), (endY - startY), Sprite.TRANS_MIRROR, destX, destY, Graphics.TOP | Graphics.LEFT);
        }
    }


    /**
     * calls the relevant painting logic depending on the mode
     */
    public void paint(Graphics g) {
        // Only the frame-sprite case rescales, and it restores posX and posY after drawing so the
        // stored position stays in design units.
        switch (mode) {
            default:
                //Backup current position
                int posY_original = posY;
                if (!useNativeScale) {
                    // Design units to screen pixels, rounded up: posY 110 gives (35200 + 319) /
                    // 220 = 161 and posX 88 gives (21120 + 239) / 176 = 121.
                    posY = (posY * 320 + 319) / 220;
                }

                int posX_original = posX;
                //shift to device width if default display mode
                if (!useNativeScale) {
                    posX = (posX * 240 + 239) / 176;
                }

                //set clipping area
                g.setClip(0, 0, 240, 320);

                //Sprite paint logic gets called here
                paintSprite(g);

                //Restore current position
                posY = posY_original;

                //restore sprite to origin
                posX = posX_original;
                break;
            case -6:
                paintBackground(g);
                break;
            case -3:
                paintFlash(g);
                break;
            case -2:
                paintMessages(g);
                break;
            case -7:
                paintGround(g);
                break;
        }
    }

    /**
     * draws a ground graphic
     */
    public void paintGround(Graphics g) {
        // Clips to the bottom 44 rows and offsets the image so band frame & 7 of its 44-pixel
        // bands fills them. Example: frame 3 draws the image at y 144, so image rows 132 to 175
        // land on rows 276 to 319.
        g.setClip(0, 276, 240, 44);
        if (midlet.images[8] != null) {
            g.drawImage(midlet.images[8], 0, 320 - ((frame & 7) * 44) - 44, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * draws screen background
     */
    public void paintBackground(Graphics g) {
        g.setColor(colorR, colorG, colorB);
        g.setClip(0, 0, 240, 320);
        // Fills from (posX, posY) to the shared clipRight and clipBottom; for the pause overlay
        // this is a full-width strip at the bottom of the screen.
        g.fillRect(posX, posY, clipRight - posX, clipBottom - posY);
    }

    /**
     * draws a solid colour for screen flashing
     */
    public void paintFlash(Graphics g) {
        g.setColor(colorR, colorG, colorB);
        g.setClip(0, 0, 240, 320);
        int y = posY;
        // Design y below 220 is mapped to the screen around a 15-pixel offset and the bottom edge
        // moved 18 below it. Example: posY 100 gives 115 * 320 / 220 = 167, so y 152 and
        // clipBottom 170; larger y keeps its value and the current clipBottom.
        if (posY < 220) {
            y += 15;
            y = (y * 320) / 220;
            y -= 15;
            clipBottom = y + 18;
        }
        g.fillRect(posX, y, clipRight - posX, clipBottom - y);
    }

    /**
     * adds a new message drawn at native scale
     */
    public int addText(int idSet, String messageSet, int xSet, int ySet) {
        // Same as addMessage, but the position is in screen pixels.
        int sprite_number = addMessage(idSet, messageSet, xSet, ySet);
        if (sprite_number >= 0) {
            midlet.sprites[sprite_number].useNativeScale = true;
        }
        return sprite_number;
    }

    /**
     * creates a new message
     */
    public int addMessage(int idSet, String messageSet, int xSet, int ySet) {
        // Text records use kind 99, whose tick keeps them off the frame-sprite path, mode -2 so
        // paint lays out the text, and phase as the id for removeMessages. Index 0 fails the > 0
        // test and is left unset, though it is still returned.
        int sprite_number = allocSprite(99, -1, xSet, ySet);
        if (sprite_number > 0) {
            // Id 10 expands tokens once now, freezing the values; other ids keep the raw text,
            // which paintMessages expands on every paint.
            if (idSet == 10) {
                midlet.sprites[sprite_number].text = expandTokens(messageSet);
            } else {
                midlet.sprites[sprite_number].text = messageSet;
            }
            midlet.sprites[sprite_number].mode = -2;
            midlet.sprites[sprite_number].phase = idSet;
        }
        return sprite_number;
    }

    /**
     * Entries of 0 and above become frames 10 and up, -1 becomes 0, which the painter treats as a
     * space, and other negative entries are negated to pick low frame numbers directly.
     */
    private int glyphIndex(char c) {
        byte glyph = GLYPHS[c];
        if (glyph >= 0) {
            return glyph + 10;
        }
        if (glyph == -1) {
            return 0;
        }
        return -glyph;
    }

    /**
     * converts an integer to a string
     */
    private String intToString(int r) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(r);
        return new String(buffer);
    }

    /**
     * converts a packed score to a zero padded string followed by its level
     */
    private String scoreToString(int score) {
        // Splits the packed entry into difficulty in the high 16 bits and points in the low 16.
        // Example: 65536 + 1234 gives 01234 medium; a difficulty outside 0 to 2, such as the 4
        // used for token H, gives the digits alone.
        StringBuffer buffer = new StringBuffer();
        int lvl = score >> 16;
        int pointsVal = score & 0xFFFF;
        int val = pointsVal;
        // Exactly five digits are written. The level suffix is added only for nonzero points.
        int v = 10000;
        // Points taken from 16 bits reach at most 65535, which fits in the five digits written
        // here.
        for (int n = 0; n < 5; n++) {
            buffer.append(val / v);
            val = val % v;
            v = v / 10;
        }
        String txt = new String(buffer);
        if (pointsVal > 0) {
            switch (lvl) {
                case 0:
                    txt += " easy";
                    break;
                case 1:
                    txt += " medium";
                    break;
                case 2:
                    txt += " hard";
                    break;
            }
        }
        return txt;
    }

    /**
     * converts a text string with special tokens
     */
    private String expandTokens(String messageSet) {
        // Each uppercase letter handled below is a token, so message text is written in lower
        // case. A and B show bonusSaves and livesLeft, C to F the first four high scores, G, X and
        // Y the shown values, H the current points with no suffix; W and Z print nothing and set
        // the textNative and bounceText flags that paintMessages reads after this call.
        if (messageSet == null) {
            return messageSet;
        }
        int len = messageSet.length();
        // Other characters, including lower case and symbols, are copied through unchanged.
        String str = "";
        for (int searchSpot = 0; searchSpot < len; searchSpot++) {
            char c = messageSet.charAt(searchSpot);
            switch (c) {
                case 'A':
                    str += intToString(bonusSaves);
                    break;
                case 'B':
                    str += intToString(livesLeft);
                    break;
                case 'C':
                    str += scoreToString(highScores[0]);
                    break;
                case 'D':
                    str += scoreToString(highScores[1]);
                    break;
                case 'E':
                    str += scoreToString(highScores[2]);
                    break;
                case 'F':
                    str += scoreToString(highScores[3]);
                    break;
                case 'G':
                    str += intToString(shownValue);
                    break;
                case 'H':
                    str += scoreToString(65536 * 4 + points);
                    break;
                case 'W':
                    textNative = 1;
                    break;
                case 'X':
                    str += intToString(shownLives);
                    break;
                case 'Y':
                    str += intToString(shownTarget);
                    break;
                case 'Z':
                    bounceText = 1;
                    break;
                default:
                    str += messageSet.charAt(searchSpot);
                    break;
            }
        }
        return str;
    }

    /**
     * draws a message
     */
    private void paintMessages(Graphics g) {
        // charOffset shifts glyph frames only in the width measurement and is zero here.
        int charOffset = 0;

        int maxWidth = 240;
        // The flags are reset before expandTokens runs, since W or Z in the text may set them
        // again.
        spaceWidth = 3;
        bounceText = 0;
        textNative = 0;
        // Layout width in the record's own units: 176 design units, or 240 pixels at native scale.
        if (!useNativeScale) {
            maxWidth = 176;
        } else {
            textNative = 1;
        }
        if (text == null) {
            return;
        }
        String messageSet = expandTokens(text);
        int len = messageSet.length();
        int xOrigin = posX;
        // negative x: -1 centres the text, other values align it to the right
        if (posX < 0) {
            // Spaces add spaceWidth and glyph frames of 10 and up add their width, except for ^.
            // Example: text 100 wide at native scale gives x (240 - 100) >> 1 = 70 for code -1,
            // and 240 - 3 - 100 = 137 for code -3, leaving a 3-pixel margin.
            int totalWidth = 0;
            for (int n = 0; n < len; n++) {
                char c = messageSet.charAt(n);
                int findSpot = glyphIndex(c);
                if (findSpot == 0) {
                    totalWidth += spaceWidth;
                } else if (findSpot >= 10 && c != '^') {
                    int wide = getFrameData(1 + (findSpot + charOffset - 1) * 2) >> 24;
                    totalWidth += wide;
                }
            }
            if (posX == -1) {
                posX = (maxWidth - totalWidth) >> 1;
            } else {
                posX = maxWidth + posX - totalWidth;
            }
        }
        // bounce the text into place
        if (bounceText > 0) {
            // A targetY of 0 marks a bounce not yet started: the resting line goes into posYFixed,
            // the text starts 122 units above it, and the downward start speed is 8388608 / speed,
            // which at speed 20 is 419430, about 6.4 pixels per frame.
            if (targetY == 0) {

                posYFixed = posY << 16;
                targetY = ((posY - 110) - 12) << 16;
                velocity = 8388608 / getSpeed();
                hits = 0;
            }
            if (velocity != 0) {
                // Gravity is 524320 / speed per frame, about 0.4 pixels at speed 20; once velocity
                // is 0 it stays 0 and the text rests.
                velocity += 524320 / getSpeed();
            }
            targetY += velocity;
            // Passing the line puts the text on it and reverses power/70 of its speed, so
            // getJumpPower 35 at speed 20 halves it; on the seventh landing velocity is zeroed
            // before the reversal, which ends the bounce.
            if (targetY > posYFixed) {
                targetY = posYFixed;
                if (hits++ > 5) {
                    velocity = 0;
                }
                velocity = -((velocity * getJumpPower()) / 70);
            }
            // posY is written back and kept between paints, so the bounce continues from where the
            // last paint left it.
            posY = targetY >> 16;
            if (velocity != 0) {
                textMoving = 1;
            }
        }
        for (int n = 0; n < len; n++) {
            char c = messageSet.charAt(n);
            // frameIndex is borrowed for each character so paintSprite draws the glyph; the next
            // kind 99 tick sets it back to -1.
            frameIndex = glyphIndex(c);
            switch (frameIndex) {
                default:
                    //Extract current frame data
                    int data2 = getFrameData((((frameIndex - 1) * 2) + 1));

                    //Backup current sprite position
                    int posY_original = posY;
                    int posX_original = posX;

                    //shift to device width if default display mode
                    if (textNative == 0 && posY < 220) {
                        // Only non-native text with y below 220 is scaled, and without the
                        // rounding used in paint.
                        posY = posY * 320;
                        posY = posY / 220;

                        posX = posX * 240;
                        posX = posX / 176;
                    }
                    paintSprite(g);

                    //restore sprite to origin
                    posY = posY_original;
                    posX = posX_original;

                    // ^ is drawn at the current pen position without advancing, so it overlays the
                    // next glyph.
                    if (c != '^') {
                        posX = posX + (data2 >> 24);
                    }
                    break;
                case 0:
                    posX += spaceWidth;
                    break;
            }
        }
        // Restoring the origin keeps a negative alignment code in posX for the next paint, which
        // measures again.
        posX = xOrigin;
    }

    private void unloadImage(int index) {
        // Drops the midlet's reference, marks the resource as not loaded in res_loaded and asks
        // for a garbage collection.
        midlet.images[index] = null;
        TheMidlet.res_loaded[index] = -1;
        System.gc();
    }

    /**
     * disable all messages with the given id
     */
    public void removeMessages(int idSet) {
        // Starts at index 1 and frees only slot, leaving kind 99 and phase set; allocSprite still
        // reuses such records because it tests slot alone.
        for (int sprite_number = 1; sprite_number < 48; sprite_number++) {
            if (midlet.sprites[sprite_number].kind == 99 && midlet.sprites[sprite_number].phase == idSet) {
                midlet.sprites[sprite_number].slot = -1;
            }
        }
    }

    /**
     * positions the sprite at a waypoint relative to the first sprite
     */
    private void moveToWaypoint(int spot) {
        // Table offsets are scaled by 240/704 and added to the position of record 0. Example: an
        // offset of 89 becomes 88 * 240 / 704 = 30 pixels.
        int dx = waypoints[spot];
        int dy = waypoints[spot + 1];
        dx = ((dx - 1) * 240) / 704;
        dy = ((dy - 1) * 240) / 704;
        posX = midlet.sprites[0].posX + dx;
        posY = midlet.sprites[0].posY + dy;
    }

    /**
     * checks for waypoints
     */
    private void checkWaypoint() {
        // Only records still above the screen are checked. Record 0's frame, while below 24, picks
        // a triple; when its third byte equals this record's posX, which holds the letter index
        // passed at allocation, the letter jumps to that waypoint.
        if (posY < 0) {
            int frameNo = midlet.sprites[0].frame;
            if (frameNo < 24) {
                frameNo = frameNo * 3;
                if (waypoints[frameNo + 2] == posX) {
                    moveToWaypoint(frameNo);
                }
            }
        }
    }

    /**
     * resets the current waypoint
     */
    private void resetWaypoint() {
        // Unlike checkWaypoint, this follows the current frame's waypoint on every tick while the
        // frame is below 24, with no index test.
        int frameNo = midlet.sprites[0].frame;
        if (frameNo < 24) {
            moveToWaypoint(frameNo * 3);
        }
    }

    /**
     * at the given frame waits until the image is loaded by stepping back one frame,
     * then requests the next image
     */
    private void stepBack(int frameNo, int nextImage, int waitImage) {
        // The decrement undoes the frame++ that runIntro performs next, so the frame stays at
        // frameNo and is tried again 50 ms later. Example: at frame 37 with image 2 not loaded,
        // frame goes 37, 36, 37; once image 2 is present, image 4 is requested and the frame moves
        // on to 38.
        if (frame == frameNo) {
            if ((waitImage < 0) || (midlet.images[waitImage] != null)) {
                if (nextImage >= 0) {
                    midlet.loadImage(nextImage);
                }
            } else {
                frame--;
            }
        }
    }

    /**
     * introduction code for title intro animation
     */
    private void runIntro() {

        // on first run
        if (firstFrame) {
            // spawn letters
            addSprite(5000, 2 + 0, 0, -100);
            // Each letter gets its frame through the mode argument and its index through posX;
            // starting at y -100 keeps it off screen until checkWaypoint moves it.
            addSprite(5000, 2 + 1, 1, -100);
            addSprite(5000, 2 + 2, 2, -100);
            addSprite(5000, 2 + 3, 3, -100);
            addSprite(5000, 2 + 4, 4, -100);
            addSprite(5000, 2 + 5, 5, -100);
            addSprite(5000, 2 + 6, 6, -100);
            addSprite(5001, 2 + 7, 0, -100);

            // reset sequences timer
            frame = 0;
            // A start time of -1000 makes the first 50 ms test pass at once.
            timerValue = -1000;
        }

        // use full screen format
        useNativeScale = true;

        // display logo
        frameIndex = 1;

        // center text
        posX = (240 - getFrameWidth(frameIndex)) >> 1;

        //set Y pos
        posY = 80;

        // ensure title ready
        if ((midlet.images[1] == null)) {
            // keep repainting until the title image is ready
            canvas.repaintFrames = 2;
        } else {
            // increment frame every 50 milliseconds
            if ((System.currentTimeMillis() - timerValue) > 50) {
                // update timer variable
                timerValue = System.currentTimeMillis();

                // wait for each image before requesting the next one
                stepBack(36, 2, -1);
                stepBack(37, 4, 2);
                stepBack(38, 6, 4);
                stepBack(39, 7, 6);
                stepBack(40, 9, 7);
                stepBack(41, -1, 9);

                // The frame advances at most once per 50 ms of wall-clock time, not per clock
                // tick.
                frame++;
            }

            // on end of sequence
            if (frame > 47) {

                // zero high score table
                for (timer = 0; timer < 5; timer++) {
                    // The table starts from zeros before loadRecord runs.
                    highScores[timer] = 0;
                }

                // read back the saved settings and high scores
                midlet.loadRecord();

                // request the next state
                TheMidlet.stateChange = -1;
                // stateChange -1 asks onFrame to switch to nextState once this frame is done.
                TheMidlet.nextState = TheMidlet.currentState + 1;

                canvas.initSound();

                // speed starts at 20 until the title screen measures it; player is set to record
                // 1, the record snowballs test against.
                speed = 20;
                player = midlet.sprites[1];
            }
        }
    }

    public int getSpeed() {
        // Clamping to 10 to 30 keeps the factor in scale between 3 and 1.
        int speed2 = speed;
        if (speed2 < 10) {
            speed2 = 10;
        }
        if (speed2 > 30) {
            speed2 = 30;
        }
        return speed2;
    }

    /**
     * returns the current jump power
     */
    private int getJumpPower() {
        // Integer division: speed 10 gives 30, 20 gives 35 and 30 gives 40, and bounces keep
        // power/70 of their speed.
        return 40 - (30 - getSpeed()) / 2;
    }

    /**
     * puts the menu text into the display list
     */
    private void refreshMenu() {
        // Old option lines (id 46) are removed first, so repeated refreshes do not stack copies.
        removeMessages(46);
        addText(46, "1. music " + pick("loud", "quiet", "off", musicOption), -1, 268 + 14);
        addText(46, "2. level " + pick("easy", "medium", "hard", levelOption), -1, 268 + 30);
    }

    /**
     * returns the second or third string for 1 or 2, else the first
     */
    private String pick(String s1, String s2, String s3, int a) {
        String str;
        if (a == 1) {
            str = s2;
        } else if (a == 2) {
            str = s3;
        } else {
            str = s1;
        }
        return str;
    }

    /**
     * logic for the title screen
     */
    private void runTitle() {
        if (firstFrame) {
            //Reset sprite state to default
            phase = 0;

            // Blocks throws and clears pause and sequence values left from an earlier game.
            throwBlocked = 1;
            paused = 0;
            sequence = 0;

            //setup sprite
            frameIndex = 152;
            // Frame 152 is shown at screen position (120, 53).
            posX = 120;
            posY = 53;
            frame = 0;
            timer = 0;
            mode = -1;
            useNativeScale = true;

            //Setup description halfMsg
            addText(88, "#2002 and #2006 ", -1, 302);
            addText(88, "frostline games", -1, 318);
        }

        // The press-key line cycles every 13 ticks: added at 10, removed at 18, and at 22 the
        // timer drops to 9 so the next tick adds it again.
        if (ticked) {
            frame++;
            timer++;
            //pulse press key msg
            if (timer == 10) {
                addText(98, "press any key", -1, 268);
                useNativeScale = true;
            }
            if (timer == 10 + 8) {
                removeMessages(98);
            }
            if (timer == 10 + 12) {
                timer = 10 - 1;
            }
            if (frame == 2) {
                musicRequest = 1;
            }

            //measure speed
            if (frame == 4) {
                // frameCount is reset at frame 4 and read at frame 14, so speed becomes the frames
                // painted over 10 ticks. Example: 20 frames gives speed 20, and scale then
                // multiplies steps by 30/20.
                frameCount = 0;
            }

            if (frame == 14) {
                speed = frameCount;
            }
        }

        //on player key press start game
        if (frame > 15) {
            // After frame 15, any newly pressed key moves to the next state.
            if (keysPressed > 0) {
                // request the next state
                TheMidlet.stateChange = -1;
                TheMidlet.nextState = TheMidlet.currentState + 1;

                //Unload the title image
                unloadImage(1);
            }
        }
    }

    /**
     * drops a title graphic and lets it bounce
     */
    private void runTitlePart() {
        //On sprite activation
        if (firstFrame) {
            // The allocating call passes the part index, 0 or 1, in posY; it is kept in cooldown
            // and picks the frame, a start delay of index * 20 ticks and the landing line, 101 for
            // part 0 and 160 for part 1.
            cooldown = posY;

            //Setup sprite
            frameIndex = 153 + cooldown;
            posX = 120;
            posY = -40;
            phase = 0;
            frame = cooldown * 20;
            if (cooldown == 0) {
                targetY = 240 - 139;
            } else {
                targetY = 240 - 80;
            }
            // The fall starts at y -20 in fixed point with a scaled downward speed; at speed 30
            // the part gains 17665 per frame, about a quarter pixel.
            posYFixed = -20 << 16;
            velocity = scale(286720);
            delay = 9000;
            hits = 0;

        }
        switch (phase) {
            case 0:
                if (ticked) {
                    // Part 0 starts at frame 0, so it drops on its first tick; part 1 waits 20
                    // ticks.
                    frame--;
                    //start falling after delay
                    if (frame <= 0) {
                        phase++;
                    }
                }
                break;
            case 1:
                // Once velocity is 0 it stays 0, which runMenu detects by summing the parts'
                // velocities.
                if (velocity != 0) {
                    velocity += scale(17665);
                }
                posYFixed += velocity;
                //bounce on the target line
                if (posYFixed > (targetY * 0x10000)) {
                    // Same bounce rule as bouncing text: power/70 of the speed is kept, and the
                    // seventh landing stops the part.
                    posYFixed = targetY * 0x10000;
                    if (hits++ > 5) {
                        velocity = 0;
                    }
                    velocity = -((velocity * getJumpPower()) / 70);
                }
                posY = posYFixed >> 16;
                break;
        }
    }

    /**
     * control game title menu
     */
    public void runMenu() {
        //On state activation
        if (firstFrame) {
            //Reset sprite state to default
            phase = -1;

            //Reset sprite state counter
            cooldown = 0;
            // hits holds the signed spawn delay from randomDelay, and cooldown counts ticks on
            // which isClear allowed a spawn.
            hits = randomDelay();
            throwBlocked = 0;

            //Setup control buttons
            allocSprite(1004, -1, 0, 0);
            addText(55, "start game", 2, 318);
            addText(55, "exit", -2, 318);
            // Round values are reset so the next game starts from round 0 with no pause and no
            // time limit running.
            pauseState = 0;
            musicRequest = 1;
            roundIndex = 0;
            isBonusRound = 0;
            startTime = 0;

            //free the title image and load the menu images
            unloadImage(6);
            midlet.loadImage(3);
            midlet.loadImage(5);
        }
        if (ticked) {
            //count while the sides are clear
            if (isClear()) {
                cooldown++;
            }
        }
        //spawn an animal when the delay has passed
        if (cooldown * cooldown > hits * hits) {
            // Squaring compares sizes, since hits may be negative: a delay of -7 spawns once
            // cooldown reaches 8. The delay becomes the animal's posX, whose sign picks the side
            // it enters from.
            int n = randomRange(8);
            if (n < 6) {
                allocSprite(1000, -1, hits, 0);
            }
            if (n >= 6) {
                allocSprite(1002, -1, hits, 0);
            }
            hits = randomDelay();
            cooldown = 0;
        }
        if (ticked) {
            frame++;
        }
        if (ticked) {
            // The demo runs only on ticked frames: phase -1 drops the two title parts, 0 waits for
            // them to settle, 1 runs the caption script.
            switch (phase) {
                default:
                    break;
                case -1:
                    int part1 = addSprite(1006, 0, 0, 0);
                    setRender(part1, 99999);
                    int part2 = addSprite(1006, 0, 1, 1);
                    setRender(part2, 99999);
                    phase++;
                    timer = 0;
                    break;
                case 0:
                    int count = 0;
                    // The summed velocity of allocated title parts is 0 only when both have
                    // stopped bouncing; only then does timer count, and after 31 such ticks the
                    // parts are removed.
                    for (int sprite_number = 1; sprite_number < 48; sprite_number++) {
                        if (midlet.sprites[sprite_number].kind == 1006) {
                            if (midlet.sprites[sprite_number].slot > 0) {
                                count += midlet.sprites[sprite_number].velocity;
                            }
                        }
                    }
                    if (count == 0) {
                        if (ticked) {
                            timer++;
                        }
                    }
                    if (timer > 30) {
                        phase++;
                        timer = 0;
                        removeSprites(1006);
                    }
                    break;
                case 1:
                    // Captions are keyed to timer values: each pair is added, held at the next
                    // check point while text still bounces, removed 10 ticks later, and at 510 the
                    // script restarts from the title parts.
                    timer++;
                    int y1 = 98;
                    int y2 = 157;
                    int delay = 10000;
                    switch (timer) {
                        case 30:
                            int id1 = addText(66, "Zcatch those penguins", -1, y1);
                            setRender(id1, delay);
                            int id2 = addText(66, "Zwith your ring.", -1, y2);
                            setRender(id2, delay);
                            break;
                        case 60:
                        case 130:
                        case 200:
                        case 270:
                        case 340:
                        case 410:
                        case 480:
                            // hold while the text is still bouncing
                            if (textMoving != 0) {
                                // textMoving comes from the last frame's paint; the decrement
                                // cancels this tick's increment, so the script stays on this value
                                // until every bouncing caption has stopped.
                                timer--;
                            }
                            break;
                        case 70:
                        case 140:
                        case 210:
                        case 280:
                        case 350:
                        case 420:
                        case 490:
                            removeMessages(66);
                            break;
                        case 100:
                            int id3 = addText(66, "Zpress up or fire", -1, y1);
                            setRender(id3, delay);
                            int id4 = addText(66, "Z+ to throw the ring up. +", -1, y2);
                            setRender(id4, delay);
                            break;
                        case 170:
                            int id5 = addText(66, "Zbest scores", -1, y1);
                            setRender(id5, delay);
                            // C to F expand to the first four entries of the high score table.
                            int id6 = addText(66, "ZC", -1, y1 + 16);
                            setRender(id6, delay);
                            int id7 = addText(66, "ZD", -1, y1 + 16 * 2);
                            setRender(id7, delay);
                            int id8 = addText(66, "ZE", -1, y1 + 16 * 3);
                            setRender(id8, delay);
                            int id9 = addText(66, "ZF", -1, y1 + 16 * 4);
                            setRender(id9, delay);
                            break;
                        case 240:
                            int id10 = addText(66, "Zsave these", -1, y1);
                            setRender(id10, delay);
                            int id11 = addText(66, "Z(( penguins %%", -1, y2);
                            setRender(id11, delay);
                            break;
                        case 310:
                            int id12 = addText(66, "Zextra bonus", -1, y1);
                            setRender(id12, delay);
                            int id13 = addText(66, "Z* polar bears *", -1, y2);
                            setRender(id13, delay);
                            break;
                        case 380:
                            int id14 = addText(66, "Zbonus lives", -1, y1);
                            setRender(id14, delay);
                            int id15 = addText(66, "Z&& fish &&", -1, y2);
                            setRender(id15, delay);
                            break;
                        case 450:
                            int id16 = addText(66, "Zwatch out!", -1, y1);
                            setRender(id16, delay);
                            int id17 = addText(66, "Z-- bad fish --", -1, y2);
                            setRender(id17, delay);
                            break;
                        case 510:
                            timer = 0;
                            phase = -1;
                            removeMessages(66);
                            break;
                    }
                    break;
            }
        }
        //show the menu
        if (frame == 15) {
            // The option lines are built once at frame 15; later changes rebuild them through
            // refreshMenu.
            refreshMenu();
        }
        if (frame > 15) {
            // music option
            if (GameCanvas.envkey_array[1] == 1) {
                // An option changes only when its envkey_array entry holds the expected value and
                // some key went down this frame.
                if (keysPressed != 0) {
                    musicOption++;
                    // musicOption cycles 0, 1, 2 and back to 0.
                    if (musicOption > 2) {
                        musicOption = 0;
                    }
                    refreshMenu();
                    //reapply the music setting
                    musicRequest = -1;

                    canvas.updateMusic();
                    musicRequest = 1;
                }
            }
            // difficulty option
            if (GameCanvas.envkey_array[2] == 2) {
                if (keysPressed != 0) {
                    levelOption++;
                    if (levelOption > 2) {
                        levelOption = 0;
                    }
                    refreshMenu();
                }
            }

            // start game
            if (keysPressed == 64) {
                // These tests are exact: 64 or 128 must be the only bit newly pressed in the
                // frame.
                TheMidlet.stateChange = -1;
                TheMidlet.nextState = TheMidlet.currentState + 1;

                //Unload the title image
                unloadImage(1);
            }

            // exit game
            if (keysPressed == 128) {
                midlet.saveRecord();
                // 123 asks for exit after the record is saved; it is not the -1 change that
                // onFrame applies.
                TheMidlet.stateChange = 123;
                return;
            }
        }
    }

    /**
     * turn off the appearance so the sprite is skipped
     */
    private void clearMode() {
        mode = -1;
        frameIndex = -1;
    }

    /**
     * initialise the delay of another sprite
     */
    private void setRender(int no, int delaySet) {
        // Negative numbers from failed allocations are ignored.
        if (no >= 0) {
            midlet.sprites[no].delay = delaySet;
        }
    }

    /**
     * returns the number of lives for the round
     */
    private int getRoundLives() {
        // Normal rounds give 10, 8 or 6 lives minus the round number (twice it on hard), never
        // below 3. Example: hard round index 2 gives 6 - 4 = 2, raised to 3. Bonus rounds give 5
        // on easy and medium and 3 on hard.
        int lives;
        if (isBonusRound == 0) {
            switch (levelOption) {
                case 0:
                    lives = 10 - roundIndex;
                    break;
                case 1:
                    lives = 8 - roundIndex;
                    break;
                default:
                    lives = 6 - roundIndex * 2;
                    break;
            }
            if (lives < 3) {
                lives = 3;
            }
        } else {
            switch (levelOption) {
                case 0:
                    lives = 5;
                    break;
                case 1:
                    lives = 5;
                    break;
                default:
                    lives = 3;
                    break;
            }
            if (lives < 1) {
                lives = 1;
            }
        }

        return lives;
    }

    /**
     * returns adjusted save target
     */
    private int getTargetSaves() {
        // Example: medium round index 4 needs 16 saves; hard round index 9 gives 34, capped at 32.
        int saves;
        switch (levelOption) {
            case 0:
                saves = 8 + roundIndex;
                break;
            case 1:
                saves = 12 + roundIndex;
                break;
            default:
                saves = 16 + roundIndex * 2;
                break;
        }
        if (saves > 32) {
            saves = 32;
        }
        return saves;
    }

    /**
     * inserts new score into high score table
     */
    private void insertScore() {
        // Compares points against the low 16 bits of the first four entries; at the first one
        // beaten, entries shift down a place, the old index 4 falls off, and the new packed entry
        // goes in. Example: 300 against 500, 200, 100, 0 lands at index 1. A score no higher than
        // all four is not inserted.
        for (int n = 0; n < 4; n++) {
            if (points > (highScores[n] & 0xffff)) {
                for (int m = 4; m > n; m--) {
                    highScores[m] = highScores[m - 1];
                }
                highScores[n] = (((levelOption) * 65536) + points);
                break;
            }
        }
    }

    /**
     * moves the sled horizontally within its limits
     */
    private void moveSled(int speed) {
        // hits is the sled x in 16.16 fixed point; the step in pixels per frame at speed 30 is
        // scaled and added, then x is clamped to 32 to 144 and hits reset to match, so it cannot
        // build up past a limit. Example: step 4 at speed 20 adds scale(262144) = 393216, 6
        // pixels.
        if (speed != 0) {
            hits += scale(speed << 16);
        }
        posX = hits >> 16;

        if (posX < 32) {
            posX = 32;
            hits = posX << 16;
        }

        if (posX > 144) {
            posX = 144;
            hits = posX << 16;
        }
    }

    /**
     * mirror movement for opposite side of screen
     */
    public int mirror(int n) {
        // Reflects x across the 176-unit width for left-facing records: mirror(-8) is 184 and
        // mirror(32) is 144, so the same distances work from either side.
        int result;
        if (facing >= 0) {
            result = n;
        } else {
            result = 176 - n;
        }
        return result;
    }

    /**
     * updates image
     */
    public void updateFrame() {
        // Drives the penguin's jump frames from 104: a caught penguin shows 112 on each call;
        // otherwise the frame advances once per tick and holds at 111, and in phase 2 becomes 113,
        // which then stays.
        if (cooldown > 0) {
            frameIndex = 112;
            return;
        }
        if (frameIndex == 113) {
            return;
        }

        // update frame when cycle complete
        if (ticked) {
            frameIndex++;
        }
        // hold on the last frame
        if (frameIndex >= 104 + 7) {
            frameIndex = 104 + 7;

            if (phase == 2) {
                frameIndex = 113;
            }
        }
    }

    /**
     * scales a value by the measured frame speed
     */
    public int scale(int n) {
        // Converts a per-frame step set for speed 30 to the measured rate, so motion per tick
        // stays about the same. Example: at speed 20, scale(8192) = 12288.
        return ((n * 30) / getSpeed());
    }

    public void runPenguin() {
        if (firstFrame) {
            // The allocating call's posX is the signed spawn delay, so a negative value makes the
            // penguin face left and enter from the right.
            if (posX < 0) {
                facing = -1;
            } else {
                facing = 1;
            }

            frameIndex = 91;
            posX = mirror(-8);
            posY = 64;
            phase = 0;
            frame = 0;
            delay = 1000;
            if (TheMidlet.currentState == 2) {
                delay = -100;
            }
        }

        // Frozen while the game is paused or leaving the level.
        if (pauseState > 0) {
            return;
        }

        switch (phase) {
            case 0:
                if (ticked) {
                    frame++;
                }
                // Walks 1 unit per frame through the 8-frame cycle from 91 until it is 32 units in
                // from its side.
                posX += (1 * facing);
                frameIndex = 91 + (frame & 7);
                if (mirror(posX) > 32) {
                    posX = mirror(32);
                    phase++;
                    // Jump strength 2 + randomRange(6) sets an upward start speed of 6 + jump
                    // pixels and a horizontal step of jump * 131072 >> 3. Example: jump 4 gives
                    // targetY -(10 << 16) and a step of 65536, one pixel per frame.
                    int jump = randomRange(6) + 2;
                    targetY = -((6 + jump) << 16);
                    hits = (jump * 131072) >> 3;
                    posYFixed = posY << 16;
                    // From here velocity holds x in 16.16 fixed point.
                    velocity = posX << 16;
                    frameIndex = 104;
                    cooldown = 0;
                }
                break;
            case 1:

            // animate until out of water then stop
                updateFrame();
                // The arc starts only after frame 107, so the leap frames play in place first.
                if (frameIndex > 104 + 3) {
                    // arc movement
                    posYFixed += ((targetY * 7) / getSpeed());
                    // Each frame adds 7/speed of the vertical speed and scaled gravity, while x
                    // moves one step toward the centre less a scaled drift of 2048; falling back
                    // below y 64 starts the dive.
                    targetY += scale((36 * 1024));
                    velocity += facing * hits;
                    velocity -= scale((2 * 1024));
                    posY = posYFixed >> 16;
                    posX = velocity >> 16;

                    if (posY > 64) {
                        phase++;
                    }
                }
                break;
            case 2:

            // blast downwards
                updateFrame();
                // The dive speed is capped at scale(256 * 1024); at y 208 a penguin not caught
                // goes to phase 3 with frames from 114, and a caught one skips to phase 4 with
                // frames from 121.
                posYFixed += ((targetY * 15) / getSpeed());
                targetY += scale((8 * 1024));
                if (targetY > scale((256 * 1024))) {
                    targetY = scale(256 * 1024);
                }
                posY = posYFixed >> 16;
                if (posY > 208) {
                    phase++;
                    posY = 208;
                    if (cooldown == 0) {
                        frameIndex = 114;
                    } else {
                        frameIndex = 121;
                        phase++;
                    }
                    frame = 0;
                }
                break;
            case 3:

            // die by jumping off
                if (ticked) {
                    frame++;
                }
                // jumpFrames is indexed by the tick count; its -1 frees the record and costs a
                // life.
                frameIndex = jumpFrames[frame];

                if (frameIndex == -1) {
                    // remove sprite off boundaries
                    clearSprite();
                    if (livesLeft > 0) {
                        livesLeft--;
                    }
                } else {
                    frameIndex += 114;
                }

                // After frame 1 the penguin drifts away from x 88 on the side it is on.
                if (frame > 1) {
                    if (posX < (28 + 60)) {
                        posX--;
                    } else {
                        posX++;
                    }
                }
                break;
            case 4:

            // saved
                if (ticked) {
                    frame++;
                }
                // Example: frame 13 reads -1, so frame becomes 9 and entries 9 to 12 repeat while
                // the penguin walks off; it is freed beyond x -8 or 328.
                frameIndex = penguinSavedFrames[frame];
                if (frameIndex == -1) {
                    frame -= 4;
                    frameIndex = penguinSavedFrames[frame];
                }
                frameIndex += 121;
                if (frame > 4) {
                    if (posX < (28 + 60)) {
                        posX--;
                    } else {
                        posX++;
                    }
                }
                if ((posX < -8) || (posX > 328)) {
                    clearSprite();
                }
                break;

        }
    }

    public void runBear() {
        if (firstFrame) {
            if (posX < 0) {
                facing = -1;
            } else {
                facing = 1;
            }

            frameIndex = 62;
            posX = mirror(-8);
            posY = 64;
            phase = 0;
            frame = 0;
        }

        if (pauseState > 0) {
            return;
        }

        switch (phase) {
            case 0:
                if (ticked) {
                    frame++;
                }
                if (frame > 4) {
                    frame = 0;
                }
                // Bears walk 2 units per frame with a 5-frame cycle from 62 and leap with a start
                // speed of 4 + jump, two less than penguins.
                posX += (2 * facing);
                frameIndex = 62 + frame;
                if (mirror(posX) > 32) {
                    posX = mirror(32);
                    phase++;
                    int jump = randomRange(6) + 2;
                    targetY = -((4 + jump) << 16);
                    hits = (jump * 131072) >> 3;
                    posYFixed = posY << 16;
                    velocity = posX << 16;
                    frameIndex = 67;
                    cooldown = 0;
                    frame = 0;
                }
                break;
            case 1:

            // flip over in an arc
                frameIndex = 67;
                // The arc starts at once, with vertical factor 5/speed and gravity scale(28 *
                // 1024); frame 81 shows while caught.
                if (cooldown > 0) {
                    frameIndex = 81;
                }
                posYFixed += ((targetY * 5) / getSpeed());
                targetY += scale((28 * 1024));
                velocity += facing * hits;
                velocity -= scale((2 * 1024));
                posY = posYFixed >> 16;
                posX = velocity >> 16;
                if (posY > 64) {
                    phase++;
                    frame = 0;
                }
                break;
            case 2:

            // blast down
                if (ticked) {
                    frame++;
                }
                // At the -2 entry (index 8) frame drops by 4, so entries 4 to 7 repeat.
                frameIndex = bearFallFrames[frame];
                if (frameIndex == -2) {
                    frame -= 4;
                    frameIndex = bearFallFrames[frame];
                }
                frameIndex += 67;
                if (cooldown > 0) {
                    frameIndex = 81;
                }
                posYFixed += ((targetY * 15) / getSpeed());
                targetY += scale((8 * 1024));
                if (targetY > scale((256 * 1024))) {
                    targetY = scale(256 * 1024);
                }
                posY = posYFixed >> 16;
                // At 208 the bear briefly shows frame 114 or 121 until its next tick in phase 3 or
                // 4 sets its own frame.
                if (posY > 208) {
                    phase++;
                    posY = 208;
                    if (cooldown == 0) {
                        frameIndex = 114;
                    } else {
                        frameIndex = 121;
                        phase++;
                    }
                    frame = 0;
                }
                break;
            case 3:

            // die by jumping
                if (ticked) {
                    frame++;
                }
                frameIndex = bearDieFrames[frame];

                // Losing a bear costs a life only in bonus rounds.
                if (frameIndex == -1) {
                    // remove sprite off boundaries
                    if (isBonusRound > 0) {
                        if (livesLeft > 0) {
                            livesLeft--;
                        }
                    }
                    clearSprite();
                } else {
                    frameIndex += 71;
                }

                if (frame > 1) {
                    if (posX < (28 + 60)) {
                        posX--;
                    } else {
                        posX++;
                    }
                }
                break;
            case 4:

            // waddle away
                if (ticked) {
                    frame++;
                }
                // Walking off repeats entries 9 to 12 of bearWalkFrames from base 76.
                frameIndex = bearWalkFrames[frame];
                if (frameIndex == -1) {
                    frame -= 4;
                    frameIndex = bearWalkFrames[frame];
                }
                frameIndex += 76;
                if (frame > 4) {
                    if (posX < (28 + 60)) {
                        posX--;
                    } else {
                        posX++;
                    }
                }
                if ((posX < -8) || (posX > 328)) {
                    clearSprite();
                }
                break;

        }
    }

    public void runSnowball() {
        if (firstFrame) {
            if (posX < 0) {
                facing = -1;
            } else {
                facing = 1;
            }
            posX = mirror(-8);
            // Snowballs roll at y 47, one of the two heights isClear treats as an animal on the
            // path.
            posY = 47;
            phase = 0;
            frame = 0;
            cooldown = 0;
        }
        if (pauseState > 0) {
            return;
        }
        if (ticked) {
            // cooldown counts down every tick and may go negative; hits are tested whenever it is
            // 0 or below.
            frame++;
            cooldown--;
        }
        // 4-frame roll cycle from frame 148.
        frameIndex = 148 + (frame & 3);
        switch (phase) {
            case 0:

            // on top of water
                if (ticked) {
                    posX += (4 * facing);
                }
                // Snowballs run along the surface to 48 pixels in and then arc once. They are
                // removed below y 224.
                if (mirror(posX) > 48) {
                    posX = mirror(48);
                    phase++;
                    // targetY 1 gives almost no start speed, so the arc is a fall with a one-pixel
                    // horizontal step.
                    targetY = 1;
                    hits = (1 << 16);
                    posYFixed = posY << 16;
                    velocity = posX << 16;
                    frame = 0;
                }
                break;
            case 1:

            // arcing
                velocity += facing * hits;
                velocity -= scale((2 * 1024));
                posX = velocity >> 16;
                posYFixed += ((targetY * 15) / getSpeed());
                targetY += scale((8 * 1024));

                if (targetY > scale((256 * 1024))) {
                    targetY = scale(256 * 1024);
                }

                posY = posYFixed >> 16;
                // Below y 224 the record is freed and moved past the arc phase; the collision
                // tests below still run on this tick.
                if (posY > 224) {
                    clearSprite();
                    phase++;
                }
                break;

        }
        // A hit on the main ring within 24 units across and 20 down costs 25 points (not below 0)
        // and a life, shows marker type 3 above this record, resets the ring through phase -1 and
        // blocks repeat hits for 10 ticks.
        int dx = posX - player.posX;
        int dy = posY - player.posY;
        if (cooldown <= 0) {

            // check range
            if ((dx * dx) < (24 * 24)) {
                if ((dy * dy) < ((20 * 20))) {
                    points -= 25;
                    if (livesLeft > 0) {
                        livesLeft--;
                    }
                    if (points < 0) {
                        points = 0;
                    }
                    allocSprite(1007, -1, 3, slot);
                    player.phase = -1;
                    cooldown = 10;
                }
            }
        }

        // check for interaction with ring
        if (isBonusRound > 0) {

            // check each ring
            for (int n = 2; n < 48; n++) {
                // In bonus rounds a snowball also frees extra rings, index 2 and up, that it
                // touches.
                if (midlet.sprites[n].slot > 0) {
                    if (midlet.sprites[n].kind == 1005) {
                        dx = posX - midlet.sprites[n].posX;
                        dy = posY - midlet.sprites[n].posY;

                        // check range
                        if ((dx * dx) < (24 * 24)) {
                            if ((dy * dy) < (20 * 20)) {
                                freeSprite(n);
                            }
                        }
                    }
                }
            }
        }
    }

    public void runBird() {
        if (firstFrame) {
            if (posX < 0) {
                facing = -1;
            } else {
                facing = 1;
            }

            // Birds fly at y 16 with a 5-frame cycle from 132, 2 units per frame, and leave once
            // 184 units from their start side.
            frameIndex = 132;
            posX = mirror(-8);
            posY = 16;
            phase = 0;
            frame = 0;
            hits = 0;
            delay = 999999;
            if (TheMidlet.currentState == 2) {
                delay = -10;
            }
        }

        if (pauseState > 0) {
            return;
        }

        switch (phase) {
            case 0:
                if (ticked) {
                    frame++;
                }
                if (frame > 4) {
                    frame = 0;
                }
                posX += (2 * facing);
                frameIndex = 132 + frame;
                if (mirror(posX) > 184) {
                    phase++;
                }
                // A bird may drop one fish while between x 48 and 128, with a 1 in 16 chance
                // per frame and never in state 2.
                if (posX > 48) {
                    if (posX < 128) {
                        if (hits == 0) {
                            if (randomRange(16) == 2) {
                                if (TheMidlet.currentState != 2) {
                                    hits = 1;
                                    allocSprite(1003, -1, posX, posY + 4);
                                }
                            }
                        }
                    }
                }
                break;
            case 1:
                //disable sprite
                slot = -1;
                break;
        }
    }

    /**
     * floating marker shown above another sprite for a moment
     */
    public void runMarker() {
        if (firstFrame) {
            // The allocating call passes the marker type in posX (frame 58 + type) and the index
            // of the record to mark in posY; the marker starts 20 above that record, rises one
            // unit per frame and is freed on its eleventh tick.
            frameIndex = 58 + posX;
            frame = posY;
            posX = midlet.sprites[frame].posX;
            posY = midlet.sprites[frame].posY - 20;
            frame = 0;
        }

        if (pauseState > 0) {
            return;
        }

        if (ticked) {
            frame++;
            // show a moment then remove
            if (frame > 10) {
                clearSprite();
            }
        }
        posY--;
    }

    public void runFish() {
        if (firstFrame) {
            // Fish fall at once with start speed scale(32768) and gravity scale(8192), capped at
            // scale(262144); hits 1 makes a bad fish with frames 146 and 147, otherwise frames 138
            // and 139.
            phase = 1;
            targetY = scale((1024 * 32));
            posYFixed = posY << 16;
            cooldown = 0;
            hits = randomRange(2);
        }

        if (pauseState > 0) {
            return;
        }

        switch (phase) {
            case 1:
                if (ticked) {
                    frame++;
                }
                if (hits != 1) {
                    frameIndex = 138;
                } else {
                    frameIndex = 146;
                }
                frameIndex += (frame & 1);
                targetY += scale((1024 << 3));
                if (targetY > scale((1024 << 8))) {
                    targetY = scale(262144);
                }
                posYFixed += targetY;
                posY = posYFixed >> 16;
                // Fish not caught are freed below y 208.
                if (posY > 208) {
                    clearSprite();
                }
                break;
            case 2:
                // Phase 2 is set by checkCollisions. A bad fish costs 25 points (not below 0),
                // shows marker 3 and is freed.
                if (hits == 1) {
                    points -= 25;
                    if (points < 0) {
                        points = 0;
                    }
                    allocSprite(1007, -1, 3, slot);
                    clearSprite();
                    return;
                }
                // On its first caught tick a good fish is still on a frame below 140, so it gives
                // 100 points, a life outside bonus rounds and marker 2; it then plays frames 140
                // to 145, one per tick, and is freed.
                if (frameIndex < 140) {
                    frameIndex = 140;
                    points += 100;
                    if (isBonusRound == 0) {
                        livesLeft++;
                    }
                    allocSprite(1007, -1, 2, slot);
                } else {
                    if (ticked) {
                        frameIndex++;
                        if (frameIndex > 140 + 5) {
                            clearSprite();
                        }
                    }
                }
                break;
        }
    }

    /**
     * check for ring collisions
     */
    private void checkCollisions() {
        int count = 0;

        // check each sprite for interaction
        for (int n = 2; n < 48; n++) {
            // Looks at records 2 and up for penguins, bears and fish within 13 units across and 8
            // down of this ring; only animals past their walk (phase above 0), not rising (targetY
            // 0 or more) and not already caught count.
            if (midlet.sprites[n].slot > 0) {
                switch (midlet.sprites[n].kind) {
                    case 1000:
                    case 1001:
                    case 1003:
                        int dx = posX - midlet.sprites[n].posX;
                        int dy = posY - midlet.sprites[n].posY;

                        // check range
                        if (dx * dx < (13 * 13)) {
                            if (dy * dy < (8 * 8)) {
                                if (midlet.sprites[n].phase > 0) {
                                    if (midlet.sprites[n].targetY >= 0) {
                                        if (midlet.sprites[n].cooldown == 0) {
                                            // mark as caught
                                            midlet.sprites[n].cooldown = 1;

                                            // A penguin or bear caught mid-arc goes straight to
                                            // its dive.
                                            if (midlet.sprites[n].phase == 1) {
                                                midlet.sprites[n].phase++;
                                            }

                                            switch (midlet.sprites[n].kind) {
                                                case 1000:

                                                    // add to collected penguins
                                                    roundSaves++;
                                                    bonusSaves++;
                                                    points += 10;

                                                    // spawn score marker
                                                    allocSprite(1007, -1, 0, n);

                                                    break;
                                                case 1001:
                                                    if (isBonusRound > 0) {
                                                        roundSaves++;
                                                        bonusSaves++;
                                                    }
                                                    points += 25;

                                                    // spawn score marker
                                                    allocSprite(1007, -1, 1, n);
                                                    break;
                                                case 1003:
                                                    // A fish cancels the increment below, so catching
                                                    // it does not end this ring's throw.
                                                    count--;
                                                    break;
                                            }

                                            // Ends the scan after the first catch, so a ring
                                            // catches at most one thing per call.
                                            n = 48;
                                            count++;
                                        }
                                    }
                                }
                            }
                        }
                        break;
                }
            }
        }

        // something was caught
        if (count > 0) {
            // A penguin or bear ends the throw: an extra ring is freed, and the main ring resets
            // through phase -1 on its next tick.
            if (slot > 1) {
                clearSprite();
            }
            phase = -1;
            frameIndex = -1;
        }

    }

    /**
     * action sequence for player
     */
    private void runPlayer() {
        if (firstFrame) {
            phase = 0;
            // hits keeps the sled x in 16.16 fixed point; the last line of this method copies it
            // to posX, so x changes only through hits.
            hits = posX << 16;
            delay = 10000;
        }

        int direction = 0;

        if (pauseState > 0) {
            return;
        }

        switch (phase) {
            case -1:
                // Reached after a catch or a snowball hit: frame 86, the sled recentred at 117,
                // and the throw animation counted down again.
                frameIndex = 83 + 3;
                posX = 120 - 3;
                hits = posX << 16;
                posY = 200;
                phase++;
                velocity = 0;
                break;
            case 0:

            // wait for the throw
                if (ticked) {
                    // velocity counts ticks here; every second tick the frame steps back one until
                    // it reaches 83, and only then can the sled move or throw.
                    velocity++;
                    if ((velocity & 1) == 0) {
                        frameIndex--;
                    }
                }
                if (frameIndex <= 83) {
                    frameIndex = 83;

                    // read control buttons and move sled
                    if ((keysHeld & 4) > 0) {
                        direction = -4;
                    }
                    // With both direction bits held, this later test wins and the sled moves
                    // right.
                    if ((keysHeld & 1) > 0) {
                        direction = 4;
                    }
                    moveSled(direction);

                    // player attempting to throw ring
                    if (throwBlocked == 0 && (((keysPressed & 0x30) > 0) || ((keysPressed & 8) > 0))) {
                        // set velocity to shoot ring into the sky
                        targetY = -(6 * 65536);
                        // A throw needs throwBlocked at 0 and a newly pressed 0x30 or 8 bit. The
                        // start speed is 6 pixels per frame upward: at speed 30 with gravity 8192
                        // per frame it rises for 48 frames, about 144 pixels, from 200 to about
                        // 56.
                        posYFixed = posY << 16;

                        if (isBonusRound > 0) {
                            // create a new ring
                            int newRing = allocSprite(1005, frameIndex, posX, posY);

                            // In bonus rounds a separate ring is launched from the sled's frame
                            // and position, already in phase 1 and with firstFrame false so its
                            // setup is skipped; the main ring stays in phase 0 and can throw again
                            // on the next press.
                            if (newRing > 0) {
                                midlet.sprites[newRing].firstFrame = false;
                                midlet.sprites[newRing].phase = 1;
                                midlet.sprites[newRing].targetY = targetY;
                                midlet.sprites[newRing].posYFixed = posYFixed;
                                midlet.sprites[newRing].hits = hits;
                            }
                        } else {
                            // launch and watch ring
                            phase++;
                        }
                    }

                    // Collisions are also tested in phase 0, so the ring can catch while resting
                    // on the sled.
                    checkCollisions();
                } else {
                    // still animating, position is left unchanged
                    return;
                }
                break;
            case 1:
                if ((keysHeld & 4) > 0) {
                    direction = -1;
                }
                if ((keysHeld & 1) > 0) {
                    direction = 1;
                }
                // Only the main ring, slot 1, steers the sled; extra rings keep the x they
                // launched at.
                if (slot == 1) {
                    moveSled(direction);
                }

                // calculate parabolic arc and fall
                posYFixed += scale(targetY);
                targetY += scale((8 * 1024));

                // speed up fall
                if ((keysHeld & 2) > 0) {
                    // Holding bit 2 triples the gravity for the main ring.
                    if (slot == 1) {
                        targetY += scale((16 * 1024));
                    }
                }

                posY = posYFixed >> 16;

                // Landing at y 200 starts the landing frames 84 to 90.
                if (posY > 200) {
                    posY = 200;
                    phase++;
                    frameIndex = 84;
                }
                checkCollisions();
                break;
            case 2:

            // return to idle state unless control buttons pressed
                if ((keysHeld & 4) > 0) {
                    direction = -2;
                }
                if ((keysHeld & 1) > 0) {
                    direction = 2;
                }
                if (slot == 1) {
                    moveSled(direction);
                }

                // throw the ring again while landing
                if (isBonusRound == 0 && throwBlocked == 0) {
                    // In normal rounds a new press while landing throws again at once from y 200.
                    if (((keysPressed & 0x30) > 0) || ((keysPressed & 8) > 0)) {
                        // set velocity to shoot ring into the sky
                        targetY = -(6 * 65536);
                        posYFixed = posY << 16;
                        frameIndex = 83;
                        phase = 1;
                        return;
                    }
                }

                // animate end sequence
                if (ticked) {
                    frameIndex++;
                }

                // reset to idle state when sequence complete
                if (frameIndex > 84 + 6) {
                    // An extra ring is freed when its landing ends; the main ring goes back to
                    // waiting at frame 83.
                    if (slot > 1) {
                        clearSprite();
                    }
                    phase = 0;
                    frameIndex = 83;
                }
                break;

        }

        // x only controled by cursor keys
        posX = hits >> 16;
    }

    /**
     * returns the delay before the next animal, its sign gives the side it starts from
     */
    private int randomDelay() {
        // The base delay is 17, 11 or 5 ticks for easy, medium and hard, less 3 per round, plus
        // randomRange(10), never below 5, then negated half the time. Example: medium round 2 with
        // a random 4 gives 11 - 6 + 4 = 9. Bonus rounds return 1 or -1, so animals come as soon as
        // the path is clear.
        int minimum = (2 - levelOption) * 6 + 5;
        if (isBonusRound > 0) {
            int n = randomRange(2);
            if (n > 0) {
                return 1;
            } else {
                return -1;
            }
        }

        int delay = minimum;

        // reduce delay as level increases
        delay = (delay - roundIndex * 3);

        // increase delay randomly
        delay += randomRange(10);

        // set a minimum delay
        if (delay < 5) {
            delay = 5;
        }

        // invert delay on reverse pass left to right
        if (randomRange(2) > 0) {
            delay = -delay;
        }

        return delay;
    }

    /**
     * checks if either direction is clear
     */
    private boolean isClear() {
        // Animals still at walking height, 64 or 47, block a spawn on the side given by this
        // record's timer: with timer above 0 any walker left of 88 blocks, otherwise any walker
        // right of 88.
        for (int n = 1; n < 48; n++) {
            if (midlet.sprites[n].slot > 0) {
                // these heights are the walking animals
                if ((midlet.sprites[n].posY == 64) || (midlet.sprites[n].posY == 47)) {
                    // found animal on side
                    if (timer > 0) {
                        if (midlet.sprites[n].posX < 28 + 60) {
                            return false;
                        }
                    } else {
                        if (midlet.sprites[n].posX > 28 + 60) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * controlling logic for level sequencer
     */
    private void runLevel() {
        // init logic on sprite activation
        if (firstFrame) {
            // The ring is allocated first here, so it takes the lowest free index at this point,
            // and frame 83 reaches it through mode; the kind 1004 record hides itself on each
            // tick.
            musicRequest = -1;

            // create player ring
            allocSprite(1005, 83, 88, 200);

            // create penguin counter
            allocSprite(1004, -1, 0, 0);

            // create score displays
            int sprite_number;
            // Live score line: $A at x 2, H centred and B+ right-aligned 3 units from the edge;
            // tokens are expanded again on every paint.
            sprite_number = addText(0, "$A", 2, 18);
            setRender(sprite_number, 10000);
            sprite_number = addText(0, "H", -1, 18);
            setRender(sprite_number, 10000);
            sprite_number = addText(0, "B+", -2 - 1, 18);
            setRender(sprite_number, 10000);

            // The level controller itself draws nothing.
            frameIndex = -1;

            // start sequence from beginning
            roundIndex = 0;
            isBonusRound = 0;
            livesLeft = 0;
            pauseState = 0;
            phase = 0;
            paused = 0;
            roundSaves = 0;
            bonusSaves = 0;
            points = 0;
            livesLeft = getRoundLives();
            frame = 0;
            throwBlocked = 1;
            counter = 0;
            sequence = 0;

            hits = posX << 16;
        }

        if (paused == 0) {
            int y1 = 116;
            int y2 = y1 + 22;
            int y3 = y2 + 22;
            int y4 = y3 + 21;
            int y5 = y4 + 22;

            // Phases: 0 round intro, 1 play, 2 end of round or bonus round, 3 game over.
            switch (phase) {
                case 0:
                    livesLeft = getRoundLives();
                    bonusSaves = 0;
                    throwBlocked = 1;

                    // calculate intialise timer
                    startTime = System.currentTimeMillis();

                    // startTime is reset on every frame of phase 0, so the 60-second bonus limit
                    // counts from the start of play.
                    if (ticked) {
                        frame++;
                        if (frame == 10) {
                            // add level message
                            shownValue = roundIndex + 1;
                            shownTarget = getTargetSaves();
                            shownLives = getRoundLives();

                            switch (isBonusRound) {
                                case 0:
                                    int id1 = addText(66, "Zround G", -1, y1);
                                    setRender(id1, 10000);
                                    int id2 = addText(66, "Z+ X lives +", -1, y2);
                                    setRender(id2, 10000);
                                    int saveId = addText(66, "Z( save Y penguins %", -1, y3);
                                    setRender(saveId, 10000);
                                    break;
                                case 1:
                                    int id3 = addText(66, "Zbonus round", -1, y1);
                                    setRender(id3, 10000);
                                    int id4 = addText(66, "Z+ multi rings! +", -1, y2);
                                    setRender(id4, 10000);

                                    int id5 = addText(66, "Z% save the penguins %", -1, y3);
                                    setRender(id5, 10000);
                                    int id6 = addText(66, "ZX lives or 60 seconds", -1, y4);
                                    setRender(id6, 10000);
                                    int id7 = addText(66, "Zavoid the snowballs!", -1, y5);
                                    setRender(id7, 10000);
                                    break;
                                case 2:
                                    int id8 = addText(66, "Zbonus round", -1, y1);
                                    setRender(id8, 10000);
                                    int id9 = addText(66, "Z+ multi rings! +", -1, y2);
                                    setRender(id9, 10000);
                                    int id10 = addText(66, "Z* save the bears *", -1, y3);
                                    setRender(id10, 10000);
                                    int id11 = addText(66, "ZX lives or 60 seconds", -1, y4);
                                    setRender(id11, 10000);
                                    int id12 = addText(66, "Zavoid the snowballs!", -1, y5);
                                    setRender(id12, 10000);
                                    break;
                            }
                        }
                        if (frame == 50) {
                            removeMessages(66);
                        }

                        if (frame == 55) {
                            // start add penguins immediately
                            frame = 100;
                            // Setting frame to 100 makes the first spawn immediate, since 100
                            // squared is larger than the square of any delay randomDelay can
                            // return.
                            phase++;
                            timer = randomDelay();
                        }
                    }
                    targetY = 0;
                    break;
                case 1:
                    // add penguins and wait for completion
                    throwBlocked = 0;

                    // check if finished
                    if (isBonusRound == 0) {
                        // check penguin count reached
                        if (bonusSaves >= getTargetSaves()) {
                            // Normal rounds end at the save target; running out of lives ends the
                            // game in a normal round but only ends the bonus round in a bonus
                            // round.
                            phase++;
                            frame = 3;
                        }
                    }

                    // check if player out of lives
                    if (livesLeft == 0) {
                        phase = 3;
                        frame = 3;
                        if (isBonusRound > 0) {
                            phase = 2;
                        }
                    }

                    if (ticked) {
                        if (isBonusRound > 0) {
                            // Bonus rounds also end 60000 ms after startTime.
                            if ((System.currentTimeMillis() - startTime) > 60000) {
                                phase = 2;
                                frame = 3;
                            }
                        }
                    }

                    // add penguins
                    if (ticked) {
                        if (isClear()) {
                            // delay incrementing counter until clear to walk across
                            frame++;
                        }
                    }

                    // adding animals
                    if ((frame * frame) > (timer * timer)) {
                        // In bonus rounds, chance in 8 spawns the round's animal and the rest are
                        // snowballs: 6, 5 or 4 in 8 by difficulty.
                        int chance = 6 - levelOption;
                        // In normal rounds values below 5 spawn penguins, 5 birds, 6 bears and 7
                        // snowballs. Example: a hard bonus round has chance 4, so values 4 to 7
                        // give snowballs.
                        int n = randomRange(8);
                        switch (isBonusRound) {
                            case 0:
                                if (n < 5) {
                                    allocSprite(1000, -1, timer, 0);
                                }
                                if (n == 5) {
                                    allocSprite(1002, -1, timer, 0);
                                }
                                if (n == 6) {
                                    allocSprite(1001, -1, timer, 0);
                                }
                                if (n == 7) {
                                    allocSprite(1008, -1, timer, 0);
                                }
                                break;

                            case 1:
                                if (n < chance) {
                                    allocSprite(1000, -1, timer, 0);
                                } else {
                                    //add snowballs
                                    allocSprite(1008, -1, timer, 0);
                                }
                                break;

                            case 2:
                                if (n < chance) {
                                    allocSprite(1001, -1, timer, 0);
                                } else {
                                    //add snowballs
                                    allocSprite(1008, -1, timer, 0);
                                }
                                break;
                        }

                        timer = randomDelay();
                        frame = 0;
                    }
                    break;

                case 2:
                    throwBlocked = 1;

                    //add score msg
                    if (ticked) {
                        frame++;
                        if (frame == 10) {
                            // add level message
                            if (isBonusRound == 0) {
                                int id1 = addText(66, "Zround complete", -1, y1);
                                setRender(id1, 10000);
                                // add score message
                                shownValue = roundSaves;
                                // shownValue is set before the G message is added, and because
                                // text is expanded on each paint, the message shows it until
                                // removed.
                                int id2 = addText(66, "Z( total saved G %", -1, y2);
                                setRender(id2, 10000);
                            } else {
                                int id1 = addText(66, "Zbonus over", -1, y1);
                                setRender(id1, 10000);
                                // add score message
                                shownValue = bonusSaves;
                                int id2 = addText(66, "Z( bonus saves G %", -1, y2);
                                setRender(id2, 10000);
                            }
                        }
                        if (frame == 50) {
                            removeMessages(66);
                            removeMessages(188);
                            counter = 0;
                            sequence = 0;
                        }

                        if (frame == 55) {
                            // next level
                            phase = 0;
                            frame = 0;


                            // After each odd round index comes a bonus round with the same index,
                            // of type 1 + ((index >> 1) & 1): index 1 gives penguins, 3 bears, 5
                            // penguins. After a bonus round or an even round the index moves on.
                            if ((roundIndex & 1) > 0) {
                                if (isBonusRound == 0) {
                                    //become bonus round
                                    isBonusRound = 1 + ((roundIndex >> 1) & 1);
                                    startTime = 0;
                                } else {
                                    roundIndex++;
                                    isBonusRound = 0;
                                }
                            } else {
                                roundIndex++;
                                isBonusRound = 0;
                            }
                        }
                    }
                    break;
                case 3:

                    // game over
                    throwBlocked = 1;
                    removeMessages(188);

                    // add game over msg
                    if (ticked) {
                        frame++;
                        if (frame == 10) {
                            // add level message
                            int id1 = addText(66, "Zgame over", -1, y1);
                            setRender(id1, 10000);

                            // add score message
                            shownValue = roundSaves;
                            int id2 = addText(66, "Z( G saved %", -1, y2);
                            setRender(id2, 10000);

                            // add high score
                            int id3 = addText(66, "Z++ score ++", -1, y4);
                            setRender(id3, 10000);
                            int id4 = addText(66, "ZH", -1, y5);
                            setRender(id4, 10000);
                        }
                        if (frame == 50) {
                            removeMessages(66);
                        }

                        if (frame == 55) {
                            // pauseState 2 starts the 40-tick wait below.
                            pauseState = 2;
                            stateStart = midlet.clock.ticks;
                        }
                    }
                    break;
            }
        }

        // Waits 40 clock ticks from stateStart, treating a negative difference as done; then the
        // score is ranked and the game returns to state 2.
        if (pauseState > 1) {
            int n = midlet.clock.ticks - stateStart;
            if (n >= 0) {
                if (n < 40) {
                    return;
                }
            }
            // calculate new high scores
            insertScore();

            // exit to title
            TheMidlet.stateChange = -1;
            TheMidlet.nextState = 2;
        }

        // Soft key 64 opens the leave prompt, the overlay record at y 320 and its text; returning
        // here skips the pause handling below in the same frame, so the press is not also read as
        // resume.
        if ((keysPressed & 64) > 0) {
            if (pauseState == 0) {
                paused = 1;
                pauseState = 1;

                // display prompt
                setRender(allocSprite(3010, 0, 0, 320), 20000);

                // add text
                int id1 = addText(55, "no        leave game?         yes", -1, 318);
                setRender(id1, 21000);
                return;
            }
        }

        if (pauseState == 1) {
            // keep the round timer from running while paused
            if (ticked) {
                // Each tick while paused moves startTime 100 ms later, which extends a bonus
                // round's time limit.
                startTime += 100;
            }

            // 64 resumes play, and 128 leaves through the 40-tick wait; both remove the prompt
            // text.
            if ((keysPressed & 64) > 0) {
                paused = 0;
                pauseState = 0;

                removeMessages(55);
            }

            if ((keysPressed & 128) > 0) {
                pauseState = 2;
                stateStart = midlet.clock.ticks;

                removeMessages(55);
            }
            return;

        }
    }

    /**
     * handles the pause overlay
     */
    public void runPause() {
        // init overlay
        if (firstFrame) {
            // Set up from the allocation position: clipBottom takes y, mode -6 paints a rectangle,
            // and y moves 18 up, giving a black full-width strip 18 high, from 302 to 320 for the
            // level's overlay.
            clipBottom = posY;
            mode = -6;
            posY -= 18;
        }

        // set left to right
        posX = 0;
        clipRight = 240;

        colorR = 0;
        colorG = 0;
        colorB = 0;

        // Frees itself once no longer paused, except in state 1.
        if (pauseState == 0) {

            if (TheMidlet.currentState != 1) {
                slot = -1;
            }
        }
    }

    private void hideMessage() {
        // Text draws through mode -2; frameIndex, borrowed while drawing glyphs, is put back to -1
        // on each tick.
        mode = -2;
        frameIndex = -1;
    }

    private void resetStateNoop() {
    }

    /**
     * on update frame
     */
    private void tick() {
        // Dispatches on kind only while the canvas is not suspended. firstFrame is cleared after
        // this either way, so setup code runs only if the record's first tick is not suspended.
        if (canvas.suspended == 0) {
            switch (kind) {
                case 0:
                    runIntro();
                    break;
                case 1:
                    runTitle();
                    break;
                case 2:
                    runMenu();
                    break;
                case 3:
                    runLevel();
                    break;
                case 99:
                    hideMessage();
                    break;
                case 100:
                    resetStateNoop();
                    break;
                case 1000:
                    runPenguin();
                    break;
                case 1001:
                    runBear();
                    break;
                case 1002:
                    runBird();
                    break;
                case 1003:
                    runFish();
                    break;
                case 1004:
                    // Kind 1004 only hides itself.
                    clearMode();
                    break;
                case 1005:
                    runPlayer();
                    break;
                case 1006:
                    runTitlePart();
                    break;
                case 1007:
                    runMarker();
                    break;
                case 1008:
                    runSnowball();
                    break;
                case 3010:
                    runPause();
                    break;
                case 5000:
                    checkWaypoint();
                    break;
                case 5001:
                    resetWaypoint();
                    break;
            }
        }

        // flag that creation logic complete
        firstFrame = false;
    }
}
