/*
 * Runs the game as a MIDlet: startApp reads the text lines and number tables from the jar, builds
 * the view, a stopped battle clock and the player, then starts a thread whose frame, every 50 ms
 * under this object's lock, ticks the clocks, updates the actors while a battle runs and paints.
 * Key presses arrive through the synchronized keyDown and keyUp, so they never interleave with a
 * frame. The remaining methods are small actions and tests, numbered in their comments as effects
 * and conditions, that change the player's stats, item bit sets, panel flags and saved records,
 * plus painters that draw from the same fields.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet: starts the game, runs the frame, and holds the resources, the player and the battle.
 */
public final class Main extends MIDlet implements Runnable, GameHost {
	/** First line of the item names and of the kind 1 words in the strings. */
	private static final int ITEMS = 72, ENEMY_WORDS = 115;
	/** First line of the HUD words and of the help pages (three lines a page). */
	private static final int HUD = 52, HELP = 80, HELP_PAGES = 4;
	/** Left and right soft keys of the phone. */
	private static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;
	/** Items 0..7 in the order of the strings; the first four are sold. */
	static final int POTION = 0, SWORD = 1, BOW = 2, ARMOR = 3, KEY = 4, MAP = 5;
	/** Letters of the keypad keys 0..9. */
	private static final String[] KEYS = { "", "", "ABC", "DEF", "GHI", "JKL", "MNO", "PQRS", "TUV", "WXYZ" };
	/** Steps of directions 1..8, clockwise from north; 0 stands still. */
	private static final int[] DX = { 0, 0, 1, 1, 1, 0, -1, -1, -1 }, DY = { 0, -1, -1, 0, 1, 1, 1, 0, -1 };
	/**
	 * One generator shared by every randomBelow call: shake offsets, weather and spawn rolls.
	 */
	private static final Random RANDOM = new Random();
	/**
	 * Filled once by parseTables in startApp, so lookup and rowCount need startApp to have run
	 * first.
	 */
	private static int[][][] tables;

	/**
	 * Indexed by the line numbers ITEMS, HUD and HELP and by state numbers for titles; the lines
	 * from ENEMY_WORDS to the end are the words nextText hands out.
	 */
	private String[] strings;
	private String[] labels;
	private GameView view;
	/**
	 * Set by beginFrame for the frame being drawn; line, drawBattle and endFrame draw on it, and
	 * endFrame does nothing until the first beginFrame.
	 */
	private Graphics graphics;
	/**
	 * Canvas size as last painted; isOnScreen and isNearPlayer use its half and quarter.
	 */
	private int width;
	private int height;
	/**
	 * Top of the next text line for line(); drawScreen and drawBattle reset it to 2, and
	 * drawScores and drawOver keep adding below drawScreen's lines.
	 */
	private int lineY;
	/**
	 * Checked at the top of each frame; clearing it ends the frame thread after the frame and
	 * sleep in progress.
	 */
	private boolean running;
	/**
	 * Null while no music plays; startMusic creates a player only when this is null.
	 */
	private Player music;

	int score;
	int level = 1;
	int lives = 3;
	int gold;
	int rank = 1;
	/** Bit sets over items 0..7. */
	int items;
	/**
	 * Bit set over the same items; equipItem only adds bits that items also has, and dropItem
	 * clears the bit in both sets.
	 */
	int equipped;
	/**
	 * The one item pickItem can take back; -1 means none, and each drop replaces the last.
	 */
	private int dropped = -1;
	private boolean raining;
	/**
	 * Set once showScores has entered this game's score, so showing the scores again doesn't enter
	 * it twice; cleared by resetLevel and loadGame.
	 */
	private boolean scoreEntered;
	/**
	 * Five best scores, highest first, as showScores keeps them.
	 */
	int[] best = new int[5];
	boolean menu = true;
	boolean help;
	boolean shop;
	boolean inventory;
	boolean status;
	/**
	 * 0 to 3, moved through the loop by setScroll; drawScreen shows its three lines from HELP +
	 * helpPage * 3.
	 */
	int helpPage;

	/**
	 * Live actors sit in slots 0 to actorCount - 1 in the order they were registered; type and
	 * updateActors walk them in this order.
	 */
	private final Actor[] actors = new Actor[30];
	private int actorCount;
	/**
	 * The actor whose updateByKind is running, so playerReached knows which one to remove; null
	 * outside updateActors.
	 */
	private Actor updating;
	/**
	 * Child of GameLogic's clock, created stopped and resumed only by startBattle, so currentTime
	 * counts battle time alone; it is never reset, so battle time adds up over all battles.
	 */
	private Clock battleClock;
	boolean battle;
	/**
	 * Value of GameLogic.elapsed() at which spawnEnemies spawns next.
	 */
	private int nextSpawn;
	/**
	 * Grows by one per word handed out; nextText takes it modulo the word count.
	 */
	private int wordIndex;
	/**
	 * End of slow mode, in battle time, set by spawnRing.
	 */
	private int slowUntil;
	/**
	 * Ends of the shake and the flash in GameLogic.now() time rather than battle time, so they
	 * also run out outside a battle.
	 */
	private int shakeUntil;
	private int flashUntil;
	/**
	 * Code of the key still held down, 0 after keyUp or refresh; drawBattle shows its letters.
	 */
	private int pressed;
	Actor player;
	/**
	 * Hits in a row since the last miss; rewardEnemy adds it to the score.
	 */
	int bonusCount;

	// --- Start and frame ---

	/** Starts the game the first time, then only shows the view again. */
	protected final void startApp() {
		// view is null only on the first call; later calls, after a pause, keep all state and only
		// show the view again.
		if (view == null) {
			try {
				strings = readLines("/strings.txt");
				labels = readLines("/labels.txt");
				parseTables(readLines("/tables.txt"));
			} catch (IOException e) {
				// A missing resource becomes a RuntimeException, so the MIDlet fails to start
				// rather than running without its text.
				throw new RuntimeException(e.toString());
			}
			view = new GameView(this);
			width = view.getWidth();
			height = view.getHeight();
			// Created and stopped before any battle, so battle time stays 0 until startBattle.
			battleClock = new Clock(GameLogic.getClock());
			battleClock.stop();
			player = Actor.spawnPlayer(this);
			// Set before the thread starts, or its loop would end at once.
			running = true;
			GameLogic.initialize(this, view);
			Display.getDisplay(this).setCurrent(view);
			// The frame thread starts last, after the view is on the display.
			new Thread(this).start();
		} else {
			Display.getDisplay(this).setCurrent(view);
		}
	}

	/** Nothing to release: hiding the view stops the clock. */
	protected final void pauseApp() {
	}

	/** Ends the frame thread. */
	protected final void destroyApp(boolean unconditional) {
		// The frame loop sees this at its next check, after the frame and sleep in progress.
		running = false;
		stopMusic();
	}

	/** Leaves the program (result -1). */
	final void exitApp() {
		// In MIDP, notifyDestroyed does not make the platform call destroyApp, so it is called
		// here first to stop the loop and the music.
		destroyApp(true);
		notifyDestroyed();
	}

	/** Tells whether the game was started and not exited. */
	final boolean isRunning() {
		return running;
	}

	/** The frame: clock, timers, battle and paint, about every 50 ms. */
	public final void run() {
		while (running) {
			// The whole frame holds this object's lock, the same one keyDown and keyUp take, so
			// keys never change state halfway through a frame; the sleep is outside it so keys get
			// in between frames.
			synchronized (this) {
				// Ticked before battleClock.tick, which reads the time of GameLogic's clock as its
				// source.
				GameLogic.tickClock();
				battleClock.tick();
				GameLogic.updateTimers();
				if (battle) {
					updateActors();
				}
				view.paintFrame();
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** Paints the current state. */
	final void paint(Graphics g, int w, int h) {
		// Keeps the size the canvas paints with for the drawing code and the screen tests.
		width = w;
		height = h;
		GameLogic.render(g);
	}

	/** Clears the screen and applies the shake offset. */
	final void beginFrame(Graphics g) {
		graphics = g;
		g.setColor(0);
		g.fillRect(0, 0, width, height);
		g.setFont(Font.getDefaultFont());
		if (GameLogic.now() < shakeUntil) {
			// Each axis moves by randomBelow(5) - 2, that is -2 to 2 pixels, drawn anew every
			// frame until shakeUntil.
			g.translate(randomBelow(5) - 2, randomBelow(5) - 2);
			GameLogic.markDirty(false);
		}
	}

	/** Draws the flash and the soft key labels, and undoes the shake offset. */
	public final void endFrame() {
		Graphics g = graphics;
		if (g == null) {
			return;
		}
		// Undoes any translation, the shake included, so the flash and the labels stay still.
		g.translate(-g.getTranslateX(), -g.getTranslateY());
		// For 150 after flashScreen the whole frame is covered in white.
		if (GameLogic.now() < flashUntil) {
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, width, height);
			GameLogic.markDirty(false);
		}
		g.setColor(0x80FF80);
		// Slot 0 is drawn bottom left and slot 1 bottom right; a null text leaves that corner
		// empty.
		String text = GameLogic.slotText(0);
		if (text != null) {
			g.drawString(text, 2, height - 2, Graphics.BOTTOM | Graphics.LEFT);
		}
		text = GameLogic.slotText(1);
		if (text != null) {
			g.drawString(text, width - 2, height - 2, Graphics.BOTTOM | Graphics.RIGHT);
		}
	}

	/** Starts afresh what Main keeps for one screen. */
	final void refresh() {
		// Clears the held key so no letters from an earlier screen are drawn.
		pressed = 0;
	}

	/** The view is shown: the clock runs. */
	final void onShow() {
		GameLogic.resumeClock();
	}

	/** The view is hidden: the clock stops. */
	final void onHide() {
		GameLogic.stopClock();
	}

	/** The select sound of a pending slot. */
	final void onPendingDone() {
		playEffect(1);
	}

	/** Returns the host that binding kind 1 attaches. */
	final GameHost getActivePanel() {
		return this;
	}

	// --- Keys ---

	/** A key went down: soft keys, typing in the battle, the list cursor or a game action. */
	final synchronized void keyDown(int key) {
		// Kept so drawBattle can show the letters of the held key.
		pressed = key;
		if (key == SOFT_LEFT || key == SOFT_RIGHT) {
			// Soft keys go straight to slots 0 and 1 in every state, before any game action is
			// read.
			GameLogic.activateSlot(key == SOFT_LEFT ? 0 : 1);
		} else if (battle && key >= Canvas.KEY_NUM2 && key <= Canvas.KEY_NUM9) {
			// KEY_NUM0 is '0', so key - KEY_NUM0 is the digit; e.g. key 5 gives JKL.
			type(KEYS[key - Canvas.KEY_NUM0]);
		} else {
			int action = view.getGameAction(key);
			if (action == Canvas.UP || action == Canvas.DOWN) {
				// Up and down move the list cursor through a loop; e.g. on a list of 5, up from 0
				// gives 4.
				GameLogic.setStateIndex(scrollStep(GameLogic.stateIndex(), GameLogic.queueLength(), action == Canvas.DOWN));
			} else if (action != 0) {
				// Action 0 means the key has no game action, and it is ignored.
				GameLogic.handleKey(action);
			}
		}
	}

	/** A key went up: ends what the press shows. */
	final synchronized void keyUp(int key) {
		pressed = 0;
	}

	/** Gives a key's letters to the first actor that takes one; a miss hurries them all. */
	private final void type(String letters) {
		// Only the first actor, in registration order, that takes the letters gets the press; a
		// hit adds one to the streak.
		for (int i = 0; i < actorCount; i++) {
			if (actors[i].matchText(letters)) {
				bonusCount++;
				return;
			}
		}
		// A miss resets the streak and calls markTime on every actor.
		bonusCount = 0;
		for (int i = 0; i < actorCount; i++) {
			actors[i].markTime();
		}
	}

	// --- Resources ---

	/** Reads a UTF-8 resource as lines. */
	private static final String[] readLines(String name) throws IOException {
		// Throws IOException naming the resource when the jar has no such resource.
		InputStream in = Main.class.getResourceAsStream(name);
		if (in == null) {
			throw new IOException(name);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		// Reads the whole stream into memory before decoding, so a UTF-8 character split across
		// two reads stays whole.
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		in.close();
		String text = new String(out.toByteArray(), "UTF-8");
		// One line more than there are newlines, so text ending in a newline yields a final empty
		// line.
		int count = 1;
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == '\n') {
				count++;
			}
		}
		String[] lines = new String[count];
		for (int i = 0, start = 0, n = 0; i <= text.length(); i++) {
			if (i == text.length() || text.charAt(i) == '\n') {
				// A line ends before a newline or at the end of the text, and a carriage return
				// just before it is dropped; e.g. a, CR, LF, b, LF gives "a", "b" and "".
				lines[n++] = text.substring(start, i > start && text.charAt(i - 1) == '\r' ? i - 1 : i);
				start = i + 1;
			}
		}
		return lines;
	}

	/** Parses the tables: rows of integers, tables apart by a blank line, # starts a comment. */
	private static final void parseTables(String[] lines) {
		// At most four tables, 64 rows a table and eight numbers a row; none of the arrays grows.
		tables = new int[4][][];
		// Scratch list reused by every table; arraycopy below moves its rows into an array of
		// exactly count rows.
		int[][] rows = new int[64][];
		int count = 0;
		int table = 0;
		// Runs one step past the end with an empty line, so the last table closes without a
		// trailing blank line.
		for (int i = 0; i <= lines.length; i++) {
			String line = i < lines.length ? lines[i] : "";
			// A line starting with # is skipped and does not end a table.
			if (line.startsWith("#")) {
				continue;
			}
			if (line.length() == 0) {
				// Blank lines in a row end only one table, since count is 0 after the first.
				if (count > 0) {
					tables[table] = new int[count][];
					System.arraycopy(rows, 0, tables[table++], 0, count);
					count = 0;
				}
				continue;
			}
			// Numbers not given stay 0, so lookup reads 0 in any unwritten column up to 7; e.g. "3
			// -1 # hp" gives 3, -1 and six zeros.
			int[] row = new int[8];
			int n = 0;
			int comment = line.indexOf('#');
			line = comment < 0 ? line : line.substring(0, comment);
			for (int c = 0, start = -1; c <= line.length(); c++) {
				// Any character up to ' ' (space, tab, carriage return) separates numbers; the
				// step at c == length closes the last number.
				boolean space = c == line.length() || line.charAt(c) <= ' ';
				if (!space && start < 0) {
					start = c;
				} else if (space && start >= 0) {
					// Each token must be a decimal integer, as Integer.parseInt needs.
					row[n++] = Integer.parseInt(line.substring(start, c));
					start = -1;
				}
			}
			rows[count++] = row;
		}
	}

	/** Returns a cell of a table. */
	static final int lookup(int table, int row, int column) {
		// Table, row and column must lie within what parseTables read.
		return tables[table][row][column];
	}

	/** Returns the number of rows of a table. */
	static final int rowCount(int table) {
		return tables[table].length;
	}

	/** Returns line i of the strings. */
	final String getString(int i) {
		return strings[i];
	}

	/** Returns the label of slot i. */
	final String getLabel(int i) {
		return labels[i];
	}

	/** Hands out the words of kind 1 in turn. */
	final String nextText() {
		// Cycles through the lines from ENEMY_WORDS to the end; e.g. with 5 such lines, wordIndex
		// 7 gives line ENEMY_WORDS + 2.
		return strings[ENEMY_WORDS + wordIndex++ % (strings.length - ENEMY_WORDS)];
	}

	/** Tells whether a key can type the character. */
	final boolean isTypable(char c) {
		// Only upper case A to Z count, the letters KEYS holds.
		return c >= 'A' && c <= 'Z';
	}

	/** Returns the character as a key types it. */
	final char toKeyChar(char c) {
		// Maps a to z onto A to Z and leaves every other character as it is.
		return c >= 'a' && c <= 'z' ? (char) (c - 'a' + 'A') : c;
	}

	// --- Geometry ---

	/** Returns the absolute value. */
	static final int abs(int value) {
		return value < 0 ? -value : value;
	}

	/** Returns the x step of a direction. */
	static final int dx(int direction) {
		return DX[direction];
	}

	/** Returns the y step of a direction; y grows downwards. */
	static final int dy(int direction) {
		return DY[direction];
	}

	/** Returns the next direction clockwise. */
	static final int turn(int direction) {
		// Directions run 1 to 8, so 8 wraps to 1: 3 % 8 + 1 = 4 and 8 % 8 + 1 = 1.
		return direction % 8 + 1;
	}

	/** Returns the opposite direction. */
	static final int opposite(int direction) {
		// Four steps on, wrapping: 1 gives 5, 5 gives 1 and 8 gives (8 + 3) % 8 + 1 = 4.
		return (direction + 3) % 8 + 1;
	}

	/** Returns the direction in which an actor coming from side d walks and faces. */
	static final int spriteOf(int direction) {
		return opposite(direction);
	}

	/** Returns a random number from 0 to n - 1. */
	static final int randomBelow(int n) {
		// n must be positive, as Random.nextInt requires.
		return RANDOM.nextInt(n);
	}

	/** Tells whether the offset from the player lies on the screen. */
	final boolean isOnScreen(int cx, int cy) {
		// Offsets are from the screen centre; e.g. on a screen 176 wide, |cx| must be under 88
		// here and under 44 in isNearPlayer.
		return abs(cx) < width / 2 && abs(cy) < height / 2;
	}

	/** Tells whether the offset from the player lies in the inner half of the screen. */
	final boolean isNearPlayer(int cx, int cy) {
		return abs(cx) < width / 4 && abs(cy) < height / 4;
	}

	// --- Scroll loop ---

	/** Steps a position through a loop of the given length. */
	final int scrollStep(int position, int length, boolean down) {
		// Up adds length - 1, one step back modulo length; an empty list gives 0.
		return length <= 0 ? 0 : (position + (down ? 1 : length - 1)) % length;
	}

	/** Number of help pages. */
	final int getLoopLength() {
		return HELP_PAGES;
	}

	/** The help page shown. */
	final int getLoopPosition() {
		return helpPage;
	}

	/** Shows a help page. */
	final void setScroll(int position) {
		helpPage = position;
	}

	// --- The battle ---

	/** Adds a live actor; more than 30 are dropped. */
	final void register(Actor actor) {
		// Past 30 actors the call does nothing, so that actor is never updated or drawn.
		if (actorCount < actors.length) {
			actors[actorCount++] = actor;
		}
	}

	/** Removes an actor, keeping the order of the others. */
	final void unregister(Actor actor) {
		for (int i = 0; i < actorCount; i++) {
			if (actors[i] == actor) {
				// --actorCount - i is the number of actors after slot i; e.g. removing slot 1 of 4
				// copies slots 2 and 3 down and clears slot 3. An actor not in the list changes
				// nothing.
				System.arraycopy(actors, i + 1, actors, i, --actorCount - i);
				actors[actorCount] = null;
				return;
			}
		}
	}

	/** Number of live actors. */
	final int actorCount() {
		return actorCount;
	}

	/** Battle time, which runs only while the battle runs. */
	final int currentTime() {
		return battleClock.time();
	}

	/** Updates every actor once. */
	private final void updateActors() {
		// Stops early once battle turns false during an update, leaving the rest for a later
		// battle frame; actors registered meanwhile are reached in this frame.
		for (int i = 0; i < actorCount && battle; i++) {
			updating = actors[i];
			updating.updateByKind();
			// The actor removed itself, so the next one has shifted into slot i; i-- visits it
			// instead of skipping it.
			if (actors[i] != updating) {
				i--;
			}
		}
		updating = null;
	}

	/** Starts the battle (effect 26). */
	final void startBattle() {
		battle = true;
		// 0 makes the first spawnEnemies call spawn at once.
		nextSpawn = 0;
		// Resumes rather than resets, so battle time and slowUntil carry on from the last battle.
		battleClock.resume();
	}

	/** Stops the battle (effect 27). */
	final void endBattle() {
		battle = false;
		// The actors stay registered; only clearEnemies removes them.
		battleClock.stop();
	}

	/** Spawns by the battle's elapsed time (effect 5). */
	final void spawnEnemies() {
		int elapsed = GameLogic.elapsed();
		if (!battle || elapsed < nextSpawn) {
			return;
		}
		// The gap shrinks by 200 a level up to level 10: 2800 at level 1, 2400 at level 3, 1000
		// from level 10 on.
		nextSpawn = elapsed + 3000 - 200 * Math.min(level, 10);
		// Out of ten rolls, 0 spawns a boss, 1 and 2 a carrier while some item has no carrier, and
		// anything else a common enemy with 16 + 2 * level, e.g. 22 at level 3.
		int roll = randomBelow(10);
		if (roll == 0) {
			Actor.spawnBoss(this);
		} else if (roll < 3 && anyItemFree()) {
			Actor.spawnCarrier(this);
		} else {
			Actor.spawnEnemy(this, 16 + 2 * level);
		}
	}

	/** Tells whether some item has no carrier alive. */
	private final boolean anyItemFree() {
		for (int item = 0; item < 8; item++) {
			if (isItemFree(item)) {
				return true;
			}
		}
		return false;
	}

	/** Tells whether no carrier of the item is alive. */
	final boolean isItemFree(int item) {
		for (int i = 0; i < actorCount; i++) {
			// A kind 5 actor whose param is the item carries it.
			if (actors[i].kind == 5 && actors[i].param == item) {
				return false;
			}
		}
		return true;
	}

	/** Every actor but the player leaves (effect 6). */
	final void clearEnemies() {
		// Walks down from the end, so removing an actor and shifting those above it skips none.
		for (int i = actorCount - 1; i >= 0; i--) {
			if (actors[i] != player) {
				actors[i].emitAndRemove();
			}
		}
	}

	/** The actor being updated reached the player. */
	final void playerReached() {
		// Uses updating, so it is only valid while updateActors runs; the actor leaves before the
		// player is hurt.
		updating.emitAndRemove();
		hurtPlayer();
	}

	/** A kind 1 was destroyed: score and gold. */
	final void rewardEnemy() {
		// e.g. after two hits in a row bonusCount is 2 and the score gains 12.
		score += 10 + bonusCount;
		gold += 2;
	}

	/** A kind 5 was destroyed: its item is gained. */
	final void spawnBurst(int item) {
		// The item is gained whether or not it was held; the burst starts at the player's
		// position.
		items |= 1 << item;
		Actor.spawnBurstPart(this, player.x, player.y);
	}

	/** A kind 9 was destroyed: a ring around the player and slow mode. */
	final void spawnRing() {
		for (int d = 1; d <= 8; d++) {
			// Eight parts 600 out along each direction, the diagonal ones at 600 on both axes.
			Actor.spawnRingPart(this, dx(d) * 600, dy(d) * 600);
		}
		// Measured on the battle clock, so slow mode pauses while the battle is stopped.
		slowUntil = currentTime() + 5000;
	}

	/** Tells whether slow mode is on. */
	final boolean isSlow() {
		return currentTime() < slowUntil;
	}

	/** Shakes the screen for a time. */
	final void shake(int ms) {
		shakeUntil = GameLogic.now() + ms;
	}

	/** Flashes the screen (effect 33). */
	final void flashScreen() {
		flashUntil = GameLogic.now() + 150;
		GameLogic.markDirty(true);
	}

	/** Plays a short tone; without a sound line it fails quietly. */
	final void playEffect(int n) {
		try {
			// Manager.playTone takes a MIDI note, a length in ms and a volume: note 60 + n for 60
			// ms at volume 60.
			Manager.playTone(60 + n, 60, 60);
		} catch (Exception e) {
			// No sound line.
		}
	}

	/** Restores a life (effect 28). */
	final void healPlayer() {
		// Lives are capped at 5.
		if (lives < 5) {
			lives++;
		}
	}

	/** Costs a life (effect 29); at no lives the battle ends at once. */
	final void hurtPlayer() {
		// Lives never fall below 0, but the shake plays on every hit.
		if (lives > 0) {
			lives--;
		}
		shake(300);
		// At no lives during a battle, slot 29 runs at once, within the same call.
		if (lives == 0 && battle) {
			GameLogic.runSlot(29);
		}
	}

	// --- Player, items and panels ---

	/** Shows the list (effect 1). */
	final void showMenu() {
		menu = true;
	}

	/** Hides the list (effect 2). */
	final void hideMenu() {
		menu = false;
	}

	/** Plays the music, looping (effect 3). */
	final void startMusic() {
		try {
			// Created only once; any failure leaves music null, so the next call tries again.
			if (music == null) {
				music = Manager.createPlayer(Main.class.getResourceAsStream("/music.mid"), "audio/midi");
				// A loop count of -1 repeats without end.
				music.setLoopCount(-1);
				music.start();
			}
		} catch (Exception e) {
			music = null;
		}
	}

	/** Stops the music (effect 4). */
	final void stopMusic() {
		if (music != null) {
			// close frees the player; null lets startMusic create a new one.
			music.close();
			music = null;
		}
	}

	/** The level bonus (effect 7). */
	final void addScore() {
		// e.g. 300 points at level 3.
		score += 100 * level;
	}

	/** The next level, with new weather (effect 8). */
	final void nextLevel() {
		level++;
		// One level in three, on average, is rainy; night follows from isNight's even levels.
		raining = randomBelow(3) == 0;
		GameLogic.restartState();
	}

	/** A new game (effect 9). */
	final void resetLevel() {
		score = 0;
		level = 1;
		lives = 3;
		// A new game starts with 30 gold, not the field's 0.
		gold = 30;
		rank = 1;
		items = 0;
		equipped = 0;
		dropped = -1;
		raining = false;
		scoreEntered = false;
		GameLogic.restartState();
	}

	/** Saves the game to the record store (effect 10). */
	final void saveGame() {
		// The order of the eight values must match loadGame's; dropped, best and the panel flags
		// are not saved.
		writeInts("save", new int[] { score, level, lives, gold, rank, items, equipped, raining ? 1 : 0 });
		GameLogic.restartState();
	}

	/** Loads the saved game (effect 11). */
	final void loadGame() {
		int[] saved = readInts("save", 8);
		// Without a save nothing changes and the state is not restarted.
		if (saved != null) {
			score = saved[0];
			level = saved[1];
			lives = saved[2];
			gold = saved[3];
			rank = saved[4];
			items = saved[5];
			equipped = saved[6];
			raining = saved[7] != 0;
			scoreEntered = false;
			GameLogic.restartState();
		}
	}

	/** Opens the help panel (effect 12). */
	final void showHelp() {
		help = true;
	}

	/** Closes the help panel (effect 13). */
	final void hideHelp() {
		help = false;
	}

	/** Reads the best five and enters the current score once a game (effect 14). */
	final void showScores() {
		int[] saved = readInts("scores", 5);
		// Falls back to five zeros when no scores are stored.
		best = saved != null ? saved : new int[5];
		if (score > 0 && !scoreEntered) {
			scoreEntered = true;
			// Inserts by carrying the replaced value down: best 90, 50, 40, 0, 0 with score 60
			// becomes 90, 60, 50, 40, 0, and the last value drops off.
			for (int i = 0, value = score; i < 5; i++) {
				if (value > best[i]) {
					int lower = best[i];
					best[i] = value;
					value = lower;
				}
			}
			writeInts("scores", best);
		}
	}

	/** Empties the best scores (effect 15). */
	final void clearScores() {
		try {
			// Deleting a store that doesn't exist throws; that only means there is nothing to
			// clear.
			RecordStore.deleteRecordStore("scores");
		} catch (Exception e) {
			// Nothing stored yet.
		}
		// Like every record store access here, followed by GameLogic.pauseClock.
		GameLogic.pauseClock();
		best = new int[5];
		GameLogic.markDirty(true);
	}

	/** Opens the shop panel (effect 16). */
	final void openShop() {
		shop = true;
	}

	/** Closes the shop panel (effect 17). */
	final void closeShop() {
		shop = false;
	}

	/** Returns the price of an item. */
	static final int price(int item) {
		// Item 0 costs 10, item 1 costs 20, item 3 costs 40.
		return 10 + 10 * item;
	}

	/** Buys the item under the list cursor, with enough gold (effect 18). */
	final void buyItem() {
		// The list cursor is taken as the item number, so the shop list must list items in item
		// order.
		int item = GameLogic.stateIndex();
		// An item already held is not bought again and costs nothing.
		if (gold >= price(item) && !has(item)) {
			gold -= price(item);
			items |= 1 << item;
			GameLogic.restartState();
		}
	}

	/** Drinks a potion, which heals (effect 19). */
	final void useItem() {
		if (hasPotion()) {
			// Clears the potion bit, so one potion heals once.
			items &= ~(1 << POTION);
			healPlayer();
		}
	}

	/** Equips the item under the list cursor, if held (effect 20). */
	final void equipItem() {
		// 1 << binds before &, so only the cursor's bit from items is added; an item not held adds
		// nothing.
		equipped |= items & 1 << GameLogic.stateIndex();
	}

	/** Takes off the item under the list cursor (effect 21). */
	final void unequipItem() {
		equipped &= ~(1 << GameLogic.stateIndex());
	}

	/** Drops the item under the list cursor, if held (effect 22). */
	final void dropItem() {
		int item = GameLogic.stateIndex();
		if (has(item)) {
			items &= ~(1 << item);
			// Dropping also takes the item off.
			equipped &= ~(1 << item);
			dropped = item;
		}
	}

	/** Takes the last dropped item back (effect 23). */
	final void pickItem() {
		// Only the last drop can come back; -1 afterwards makes a second pick do nothing.
		if (dropped >= 0) {
			items |= 1 << dropped;
			dropped = -1;
		}
	}

	/** Opens the inventory panel (effect 24). */
	final void showInventory() {
		inventory = true;
	}

	/** Closes the inventory panel (effect 25). */
	final void hideInventory() {
		inventory = false;
	}

	/** Raises the player's rank (effect 30). */
	final void levelUp() {
		rank++;
	}

	/** Opens the status panel (effect 31). */
	final void showStatus() {
		status = true;
	}

	/** Closes the status panel (effect 32). */
	final void hideStatus() {
		status = false;
	}

	// --- Record stores ---

	/** Reads record 1 of a store as integers, or null where there is none. */
	private static final int[] readInts(String name, int count) {
		try {
			// false: a missing store throws, and the catch returns null.
			RecordStore store = RecordStore.openRecordStore(name, false);
			// Record ids start at 1, so this is the first record writeInts adds.
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
			store.closeRecordStore();
			int[] values = new int[count];
			// A record with fewer than count integers throws EOFException, which also gives null.
			for (int i = 0; i < count; i++) {
				values[i] = in.readInt();
			}
			return values;
		} catch (Exception e) {
			return null;
		} finally {
			// Runs on every path, also when null is returned.
			GameLogic.pauseClock();
		}
	}

	/** Writes integers as record 1 of a store. */
	private static final void writeInts(String name, int[] values) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			for (int i = 0; i < values.length; i++) {
				out.writeInt(values[i]);
			}
			byte[] data = bytes.toByteArray();
			RecordStore store = RecordStore.openRecordStore(name, true);
			// An empty store gets the data as its first record, id 1; afterwards record 1 is
			// overwritten.
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
			store.closeRecordStore();
		} catch (Exception e) {
			// The game goes on unsaved.
		} finally {
			GameLogic.pauseClock();
		}
	}

	// --- Conditions ---

	/** Tells whether the item is held. */
	private final boolean has(int item) {
		// 1 << item is taken before &, testing the one bit.
		return (items & 1 << item) != 0;
	}

	/** Condition 1. */
	final boolean hasKey() {
		return has(KEY);
	}

	/** Condition 2. */
	final boolean hasMap() {
		return has(MAP);
	}

	/** Condition 3. */
	final boolean hasSword() {
		return has(SWORD);
	}

	/** Condition 4: even levels are nights. */
	final boolean isNight() {
		// Level 1 is day, level 2 night, and so on.
		return level % 2 == 0;
	}

	/** Condition 5: the level's weather. */
	final boolean isRaining() {
		return raining;
	}

	/** Condition 6: a kind 9 is alive. */
	final boolean isBoss() {
		for (int i = 0; i < actorCount; i++) {
			if (actors[i].kind == 9) {
				return true;
			}
		}
		return false;
	}

	/** Condition 7. */
	final boolean isAlive() {
		return lives > 0;
	}

	/** Condition 8: the battle runs. */
	final boolean canMove() {
		return battle;
	}

	/** Condition 9. */
	final boolean hasGold() {
		return gold > 0;
	}

	/** Condition 10. */
	final boolean isDay() {
		return !isNight();
	}

	/** Condition 11. */
	final boolean hasPotion() {
		return has(POTION);
	}

	/** Condition 12. */
	final boolean hasBow() {
		return has(BOW);
	}

	/** Condition 13: no saved game to load. */
	final boolean isLocked() {
		// Reading one integer is enough to find a save; each call opens the store again.
		return readInts("save", 1) == null;
	}

	/** Condition 14. */
	final boolean hasArmor() {
		return has(ARMOR);
	}

	// --- Drawing ---

	/** Draws a line of text below the previous one. */
	private final void line(String text, int color) {
		graphics.setColor(color);
		graphics.drawString(text, 4, lineY, Graphics.TOP | Graphics.LEFT);
		// Steps down by the current font's height.
		lineY += graphics.getFont().getHeight();
	}

	/** The shared painter: the title, the list with its cursor when shown, and the open panels. */
	private final void drawScreen() {
		lineY = 2;
		// The title is the string whose line number is the current state.
		line(strings[GameLogic.currentState()], 0xFFFF00);
		// The list shows only while menu is set; the cursor entry is drawn white and marked with
		// >.
		for (int i = 0; menu && i < GameLogic.queueLength(); i++) {
			boolean cursor = i == GameLogic.stateIndex();
			line((cursor ? "> " : "  ") + GameLogic.queuedText(i), cursor ? 0xFFFFFF : 0x909090);
		}
		if (shop) {
			line(strings[HUD + 3] + gold, 0xFFC040);
		}
		if (inventory) {
			for (int i = 0; i < 8; i++) {
				if (has(i)) {
					// Held items in item order, with * after the equipped ones.
					line(strings[ITEMS + i] + ((equipped & 1 << i) != 0 ? " *" : ""), 0x80C0FF);
				}
			}
		}
		if (status) {
			line(strings[HUD] + score + " " + strings[HUD + 2] + level, 0x80FF80);
			line(strings[HUD + 1] + lives + " " + strings[HUD + 3] + gold + " " + strings[HUD + 4] + rank, 0x80FF80);
			// Night or day from HUD + 6 or HUD + 5, with the rain word appended while raining.
			line(strings[HUD + (isNight() ? 6 : 5)] + (raining ? strings[HUD + 7] : ""), 0x80FF80);
		}
		for (int i = 0; help && i < 3; i++) {
			// Page p shows lines HELP + 3p to HELP + 3p + 2.
			line(strings[HELP + helpPage * 3 + i], 0xFFFFFF);
		}
	}

	/** The battle: the actors with their words, and the HUD. */
	final void drawBattle() {
		Graphics g = graphics;
		Font font = g.getFont();
		for (int i = 0; i < actorCount; i++) {
			Actor actor = actors[i];
			// Actor positions are offsets from the screen centre.
			int x = width / 2 + actor.screenX();
			// Odd step counts lift the actor by one pixel, so it bobs as stepCount alternates.
			int y = height / 2 + actor.screenY() - (actor.stepCount & 1);
			// Kinds 0, 1, 5 and 9 each get their own colour; all other kinds share one.
			g.setColor(actor.kind == 0 ? 0x4080FF : actor.kind == 1 ? 0xFF4040 : actor.kind == 5 ? 0x40FF40 : actor.kind == 9 ? 0xFF40FF : 0xFFFF80);
			g.fillRect(x - 3, y - 3, 6, 6);
			if (actor.carriesWord()) {
				String done = actor.text.substring(0, actor.textPos);
				// The whole word is centred on the actor; the typed part is drawn first in one
				// colour and the rest right after it in white.
				int left = x - font.stringWidth(actor.text) / 2;
				g.setColor(0xFF8000);
				g.drawString(done, left, y - 4, Graphics.BOTTOM | Graphics.LEFT);
				g.setColor(0xFFFFFF);
				g.drawString(actor.text.substring(actor.textPos), left + font.stringWidth(done), y - 4, Graphics.BOTTOM | Graphics.LEFT);
			}
		}
		lineY = 2;
		// The HUD's last value is GameLogic.remaining() divided by 1000.
		line(strings[HUD] + score + " " + strings[HUD + 1] + lives + " " + strings[HUD + 8] + GameLogic.remaining() / 1000, 0xFFFF00);
		// While a number key is held, its letters show at the bottom centre.
		if (pressed >= Canvas.KEY_NUM0 && pressed <= Canvas.KEY_NUM9) {
			g.drawString(KEYS[pressed - Canvas.KEY_NUM0], width / 2, height - 2, Graphics.BOTTOM | Graphics.HCENTER);
		}
	}

	/** The best scores below the shared screen. */
	final void drawScores() {
		drawScreen();
		// The five ranked lines continue below drawScreen's, since lineY is not reset.
		for (int i = 0; i < 5; i++) {
			line((i + 1) + ". " + best[i], 0xFFFFFF);
		}
	}

	/** The game over screen with the final score. */
	final void drawOver() {
		drawScreen();
		line(strings[HUD] + score, 0xFFFFFF);
	}

	/** State 1. */
	final void drawTitle() {
		// The state painters from here on all draw the same shared screen; only the title and the
		// list differ by state, through GameLogic.
		drawScreen();
	}

	/** State 2. */
	final void drawMenu() {
		drawScreen();
	}

	/** State 3. */
	final void drawMap() {
		drawScreen();
	}

	/** State 4. */
	final void drawHud() {
		drawScreen();
	}

	/** State 6. */
	final void drawShop() {
		drawScreen();
	}

	/** State 7. */
	final void drawDialog() {
		drawScreen();
	}

	/** State 8. */
	final void drawInventory() {
		drawScreen();
	}

	/** State 10. */
	final void drawStatus() {
		drawScreen();
	}

	/** State 11. */
	final void drawHelp() {
		drawScreen();
	}

	/** State 12. */
	final void drawCredits() {
		drawScreen();
	}

	/** State 13. */
	final void drawPause() {
		drawScreen();
	}

	/** State 15. */
	final void drawCursor() {
		drawScreen();
	}

	/** State 16. */
	final void drawIcons() {
		drawScreen();
	}

	/** State 17. */
	final void drawBars() {
		drawScreen();
	}

	/** State 18. */
	final void drawTips() {
		drawScreen();
	}

	/** State 19. */
	final void drawEffects() {
		drawScreen();
	}

	/** State 20. */
	final void drawTown() {
		drawScreen();
	}

	/** State 21. */
	final void drawForest() {
		drawScreen();
	}

	/** State 22. */
	final void drawCave() {
		drawScreen();
	}

	/** State 23. */
	final void drawTower() {
		drawScreen();
	}

	/** State 24. */
	final void drawBridge() {
		drawScreen();
	}

	/** State 25. */
	final void drawSea() {
		drawScreen();
	}

	/** State 26. */
	final void drawPort() {
		drawScreen();
	}

	/** State 27. */
	final void drawFire() {
		drawScreen();
	}

	/** State 28. */
	final void drawIce() {
		drawScreen();
	}

	/** State 29. */
	final void drawSnow() {
		drawScreen();
	}

	/** State 30. */
	final void drawRain() {
		drawScreen();
	}

	/** State 31. */
	final void drawFog() {
		drawScreen();
	}

	/** State 32. */
	final void drawLava() {
		drawScreen();
	}

	/** State 33. */
	final void drawSky() {
		drawScreen();
	}

	/** State 34. */
	final void drawRoad() {
		drawScreen();
	}

	/** State 35. */
	final void drawRuins() {
		drawScreen();
	}

	/** State 36. */
	final void drawGate() {
		drawScreen();
	}

	/** State 37. */
	final void drawWall() {
		drawScreen();
	}

	/** State 38. */
	final void drawTrap() {
		drawScreen();
	}

	/** State 39. */
	final void drawPit() {
		drawScreen();
	}

	/** State 40. */
	final void drawRiver() {
		drawScreen();
	}

	/** State 41. */
	final void drawBoss() {
		drawScreen();
	}

	/** State 42. */
	final void drawLoot() {
		drawScreen();
	}

	/** State 43. */
	final void drawChest() {
		drawScreen();
	}

	/** State 44. */
	final void drawSign() {
		drawScreen();
	}

	/** State 45. */
	final void drawNpc() {
		drawScreen();
	}

	/** State 46. */
	final void drawPortal() {
		drawScreen();
	}

	/** State 47. */
	final void drawAltar() {
		drawScreen();
	}

	/** State 48. */
	final void drawStone() {
		drawScreen();
	}

	/** State 49. */
	final void drawTree() {
		drawScreen();
	}

	/** State 50. */
	final void drawPlant() {
		drawScreen();
	}

	/** State 51. */
	final void drawFlag() {
		// State 51 is the one the game starts in, as the test checks.
		drawScreen();
	}
}
