/*
 * Starts Main in a headless MicroEmulator with record stores kept in memory, takes the running
 * MIDlet, and plays it by calling keyDown and keyUp from the test thread. The tests run in name
 * order, a_ to z_, on one shared game, each starting from the state the one before left, so
 * renaming or reordering them changes what they test. Transitions driven by time are awaited by
 * polling, and checks on the actors hold the game's lock so the frame thread can't update actors
 * in between.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Drives the real MIDlet in MicroEmulator with the phone's keys, through the shipped tables.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public final class GameTest {
	private static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
	private static final String[] KEYS = { "", "", "ABC", "DEF", "GHI", "JKL", "MNO", "PQRS", "TUV", "WXYZ" };
	private static Main game;
	private static int firstState;

	@BeforeClass
	public static void start() {
		// Headless AWT, so the emulator needs no display.
		System.setProperty("java.awt.headless", "true");
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "Main" });
		game = (Main) MIDletBridge.getCurrentMIDlet();
		// Read before any key is pressed: the state the game starts in.
		firstState = GameLogic.currentState();
	}

	/**
	 * Each press is a full down and up, both under the game's lock, so the key has acted before
	 * press returns.
	 */
	private static void press(int... keys) {
		for (int key : keys) {
			game.keyDown(key);
			game.keyUp(key);
		}
	}

	/**
	 * Polls up to 200 times 25 ms, about five seconds, for the frame thread to reach the state,
	 * then asserts it.
	 */
	private static void waitFor(int state) throws InterruptedException {
		for (int i = 0; i < 200 && GameLogic.currentState() != state; i++) {
			Thread.sleep(25);
		}
		assertEquals(state, GameLogic.currentState());
	}

	/** Moves the list cursor down to an entry and selects it with Fire. */
	private static void select(int entry) {
		// Only moves down, relying on the list wrapping; the entry must be in the list or this
		// never ends.
		for (int i = GameLogic.stateIndex(); i != entry; i = GameLogic.stateIndex()) {
			press(DOWN);
		}
		press(FIRE);
	}

	private static void typeWord(String word) {
		for (char c : word.toCharArray()) {
			for (int key = 2; key < 10; key++) {
				if (KEYS[key].indexOf(c) >= 0) {
					// '0' + key is the key code of that digit, as Canvas.KEY_NUM0 is '0'; e.g. C
					// presses key 2.
					press('0' + key);
				}
			}
		}
	}

	private static void closeIn(Actor enemy) {
		// Puts the enemy at (100, 0) relative to the player, close enough for the frame thread to
		// bring it in.
		enemy.x = 100;
		enemy.y = 0;
	}

	@Test
	public void a_startsOnTheSplashAndMovesOnInTime() throws InterruptedException {
		// 51 is the first state; the game then moves on to state 1 by time alone.
		assertEquals(51, firstState);
		assertTrue(game.isRunning());
		waitFor(1);
		assertEquals("Play", GameLogic.slotText(0));
		assertEquals("Exit", GameLogic.slotText(1));
	}

	@Test
	public void b_softKeysCursorAndGameActions() throws InterruptedException {
		press(SOFT_RIGHT);
		assertEquals(48, GameLogic.currentState());
		press(SOFT_RIGHT, SOFT_LEFT);
		assertEquals(3, GameLogic.currentState());
		assertEquals(5, GameLogic.queueLength());
		// On the list of 5, down twice gives 2, then up three times gives 1, 0 and, wrapping, 4.
		press(DOWN, DOWN);
		assertEquals(2, GameLogic.stateIndex());
		press(UP, UP, UP);
		assertEquals(4, GameLogic.stateIndex());
		press(RIGHT);
		assertEquals(9, GameLogic.currentState());
		press(LEFT);
		assertEquals(3, GameLogic.currentState());
		select(3);
		assertEquals(11, GameLogic.currentState());
		assertTrue(game.help);
	}

	@Test
	public void c_helpPagesLoopAndFireHidesTheStatus() {
		int page = game.helpPage;
		press(LEFT);
		// Each LEFT moves one help page on modulo the 4 pages, so four presses return to the
		// start.
		assertEquals((page + 1) % 4, game.helpPage);
		press(LEFT, LEFT, LEFT);
		assertEquals(page, game.helpPage);
		press(SOFT_LEFT);
		assertFalse(game.help);
		select(4);
		assertEquals(8, GameLogic.currentState());
		press(SOFT_RIGHT);
		assertTrue(game.status && game.inventory);
		press(FIRE);
		assertFalse(game.status);
		press(SOFT_LEFT);
		assertEquals(3, GameLogic.currentState());
		assertFalse(game.inventory);
	}

	@Test
	public void d_clockStopsRunsAndDrops() throws InterruptedException {
		Clock parent = new Clock(null);
		Clock clock = new Clock(parent);
		// Stopped: the parent's 30 ms pass but the child gains nothing.
		clock.stop();
		Thread.sleep(30);
		parent.tick();
		clock.tick();
		assertEquals(0, clock.time());
		// Running again: the next 30 ms are added, and none of the stopped span.
		clock.resume();
		Thread.sleep(30);
		parent.tick();
		clock.tick();
		assertTrue(clock.time() >= 30);
		int time = parent.time();
		Thread.sleep(30);
		// pause drops the 30 ms since the last tick, so the next tick adds almost nothing.
		parent.pause();
		parent.tick();
		assertTrue(parent.time() - time < 10);
	}

	@Test
	public void e_continueBranchesOnTheSavedGame() throws InterruptedException {
		select(1);
		assertEquals(3, GameLogic.currentState());
		select(0);
		assertEquals(22, GameLogic.currentState());
		assertEquals(30, game.gold);
		press(SOFT_LEFT, SOFT_RIGHT);
		// Setting gold to 5 and seeing 30 afterwards shows the saved game was loaded.
		game.gold = 5;
		select(1);
		waitFor(13);
		assertEquals(30, game.gold);
	}

	@Test
	public void f_scoresAreEnteredAndCleared() {
		press(FIRE);
		assertEquals(3, GameLogic.currentState());
		// A score of 70 is entered when the scores show, then cleared; shown again it is not
		// entered anew, since this game's score was already entered once.
		game.score = 70;
		press(RIGHT);
		assertEquals(9, GameLogic.currentState());
		assertEquals(70, game.best[0]);
		select(0);
		assertEquals(0, game.best[0]);
		press(LEFT, RIGHT);
		assertEquals(0, game.best[0]);
		press(SOFT_LEFT);
	}

	@Test
	public void g_armouryBuysUsesEquipsAndDrops() {
		select(2);
		assertEquals(6, GameLogic.currentState());
		assertTrue(game.shop);
		// 15 gold buys no sword, which costs 20, but buys a potion for 10, leaving 5.
		game.gold = 15;
		select(1);
		assertEquals(0, game.items);
		select(0);
		assertEquals(5, game.gold);
		assertEquals(1 << Main.POTION, game.items);
		game.lives = 1;
		// Fire drinks the potion, so lives 1 become 2.
		press(FIRE);
		assertEquals(0, game.items);
		assertEquals(2, game.lives);
		game.gold = 100;
		select(1);
		select(1);
		assertEquals(1 << Main.SWORD, game.equipped);
		press(LEFT);
		assertEquals(0, game.equipped);
		press(RIGHT);
		assertEquals(0, game.items);
		press(SOFT_LEFT, RIGHT, RIGHT, RIGHT, RIGHT);
		assertEquals(16, GameLogic.currentState());
		press(SOFT_LEFT);
		assertEquals(1 << Main.SWORD, game.items);
		assertFalse(game.shop);
	}

	@Test
	public void h_battleTypingMissesAndRewards() throws InterruptedException {
		select(0);
		press(LEFT, LEFT, SOFT_RIGHT);
		assertEquals(5, GameLogic.currentState());
		// Waits until the frame thread has advanced the battle clock.
		while (game.currentTime() == 0) {
			Thread.sleep(10);
		}
		// Holding the lock keeps the frame thread from moving or removing actors during the
		// checks.
		synchronized (game) {
			assertTrue(game.battle);
			game.clearEnemies();
			Actor enemy = Actor.spawnEnemy(game, 0);
			enemy.text = "CAB";
			// 9 types WXYZ, none of which starts CAB: a miss resets the streak and marks the
			// enemy.
			press('9');
			assertEquals(0, game.bonusCount);
			assertTrue(enemy.isRecent());
			// C and A are two hits, a streak of 2; B finishes the word for 10 plus 2 points, and
			// gold goes from 30 to 32.
			typeWord("CA");
			assertEquals(2, game.bonusCount);
			int score = game.score;
			typeWord("B");
			assertEquals(score + 12, game.score);
			assertEquals(32, game.gold);

			// Typing a carrier's word gains its item; typing the boss's word starts slow mode and
			// removes the boss.
			Actor carrier = Actor.spawnCarrier(game);
			typeWord(carrier.text);
			assertTrue((game.items & 1 << carrier.param) != 0);
			Actor boss = Actor.spawnBoss(game);
			assertTrue(game.isBoss());
			typeWord(boss.text);
			assertTrue(game.isSlow());
			assertFalse(game.isBoss());
		}
	}

	@Test
	public void i_anEnemyReachingThePlayerCostsALifeAndTheLastEndsTheBattle() throws InterruptedException {
		// Set up under the lock, then released so the frame thread can move the enemy in.
		synchronized (game) {
			game.lives = 2;
			game.clearEnemies();
			closeIn(Actor.spawnEnemy(game, 10));
		}
		for (int i = 0; i < 100 && game.lives == 2; i++) {
			Thread.sleep(20);
		}
		assertEquals(1, game.lives);
		synchronized (game) {
			game.clearEnemies();
			closeIn(Actor.spawnEnemy(game, 10));
		}
		// The last life ends the battle through state 14, then the game reaches state 9.
		waitFor(14);
		assertFalse(game.battle);
		waitFor(9);
	}

	@Test
	public void j_victoryLeadsThroughTheLevelsBackToCamp() throws InterruptedException {
		select(2);
		waitFor(13);
		game.lives = 3;
		game.items = 1 << Main.KEY | 1 << Main.MAP;
		press(SOFT_RIGHT);
		assertEquals(5, GameLogic.currentState());
		int level = game.level;
		synchronized (game) {
			game.clearEnemies();
			// Running slot 29 with lives left leads to state 42 with only the player still
			// registered.
			GameLogic.runSlot(29);
		}
		assertEquals(42, GameLogic.currentState());
		assertEquals(1, game.actorCount());
		press(SOFT_LEFT);
		assertEquals(43, GameLogic.currentState());
		assertEquals(level + 1, game.level);
		press(SOFT_LEFT);
		assertEquals(2, game.rank);
		press(SOFT_LEFT);
		// The state after the rank rises depends on the level's night and rain.
		assertEquals(game.isNight() ? 34 : game.isRaining() ? 36 : 40, GameLogic.currentState());
		press(SOFT_LEFT);
		assertEquals(13, GameLogic.currentState());
	}

	@Test
	public void z_exitLeavesTheMidlet() {
		// Exit ends the frame loop, and the slot text is null afterwards.
		press(FIRE, SOFT_LEFT, SOFT_RIGHT, SOFT_LEFT);
		assertFalse(game.isRunning());
		assertNull(GameLogic.slotText(0));
	}
}
