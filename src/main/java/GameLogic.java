import javax.microedition.lcdui.Graphics;

/**
 * State progression and rendering state machine driven by the data tables.
 */
final class GameLogic {
	/**
	 * One mask per slot, indexed by slot number. Bit n set means the slot belongs to state n, so
	 * states must stay below 64. For example, flagBits[12] |= 2L puts slot 12 in state 1.
	 */
	private static long[] flagBits = new long[29];
	/**
	 * Scroll index per state, indexed by state number 0..51. Result codes of 52 and above name
	 * sequences, not states.
	 */
	private static int[] scrollIndex = new int[52];
	private static Main game;

	private static final Clock clock = new Clock(null);

	/**
	 * Active state (0 by default).
	 */
	private static int state = 0;

	/**
	 * Bucket → registered slot, or -1.
	 */
	private static int[] bucketSlot = new int[4];

	/**
	 * Slots registered in bucket 2, in slot order.
	 */
	private static int[] queue = new int[16];

	/**
	 * Number of slots in queue[].
	 */
	private static int queueSize;

	private static int startTime;
	/**
	 * Integer.MAX_VALUE means no limit, because now() > deadline can then never hold.
	 */
	private static int deadline = Integer.MAX_VALUE;

	/**
	 * Pending repaint request.
	 */
	private static boolean dirty;
	/**
	 * Set by markDirty(true) and cleared only after a completed paint.
	 */
	private static boolean pendingChange;

	/**
	 * Host object notified before each slot action.
	 */
	private static GameHost pendingAction;

	private static int loopLength;
	private static int loopPos;
	/**
	 * Whether the state's entry effect (column 0) has run during this visit. Reset on every
	 * enterState.
	 */
	private static boolean entryEffectRun;
	private static boolean wasDrawn;

	/**
	 * Returns the current clock time.
	 */
	static final int now() {
		return clock.time();
	}

	static final int elapsed() {
		return now() - startTime;
	}

	static final int remaining() {
		return deadline - now();
	}

	static final int currentState() {
		return state;
	}

	/**
	 * Returns the shared clock.
	 */
	static final Clock getClock() {
		return clock;
	}

	/**
	 * Returns the text of the slot registered in a bucket, or null.
	 */
	static final String slotText(int bucket) {
		int entry = bucketSlot[bucket];
		if (entry == -1) {
			return null;
		}
		return game.getLabel(entry);
	}

	/**
	 * Runs the slot registered in a bucket, if any.
	 */
	static final void activateSlot(int bucket) {
		int entry = bucketSlot[bucket];
		if (entry == -1) {
			return;
		}
		runSlot(entry);
	}

	/**
	 * Number of queued slots.
	 */
	static final int queueLength() {
		return queueSize;
	}

	/**
	 * Returns the scroll index of the current state.
	 */
	static final int stateIndex() {
		return scrollIndex[state];
	}

	/**
	 * Updates the scroll index of the current state and requests a redraw.
	 */
	static final void setStateIndex(int value) {
		scrollIndex[state] = value;
		markDirty(false);
	}

	/**
	 * Returns the text of a queued slot by its queue position.
	 */
	static final String queuedText(int index) {
		return game.getLabel(queue[index]);
	}

	/**
	 * Marks the screen for redrawing.
	 */
	static final void markDirty(boolean force) {
		dirty = true;
		// A forced request is never downgraded by a later unforced one before the paint.
		pendingChange = pendingChange || force;
	}

	/**
	 * Tells whether the next paint should re-render the screen.
	 */
	static final boolean needsRedraw() {
		// A nonzero column 2 makes the state repaint on every paint, whatever dirty says.
		return dirty || Main.lookup(0, state, 2) != 0;
	}

	/**
	 * Tells whether a forced change was requested since the last paint.
	 */
	static final boolean isPendingChange() {
		return pendingChange;
	}

	// --- Clocking ---

	/**
	 * Ticks the clock.
	 */
	static final void tickClock() {
		clock.tick();
	}

	static final void resumeClock() {
		if (!game.isRunning()) {
			return;
		}
		clock.resume();
	}

	static final void stopClock() {
		if (!game.isRunning()) {
			return;
		}
		clock.stop();
	}

	// --- State machine ---

	/**
	 * Enters the startup state.
	 */
	private static final void enterStartState() {
		changeState(51);
	}

	/**
	 * Leaves the current state, enters the new one and requests a redraw.
	 */
	private static final void changeState(int newState) {
		int previousState = state;
		// leaveState must run while state still holds the old value, because it reads the old
		// row's effects. enterState then reads the new row.
		leaveState();
		state = newState;
		enterState();
		game.refresh();
		// Forced only on a real change. Re-entering the same state still reruns its hooks.
		markDirty(previousState != newState);
	}

	/**
	 * Runs the current state's pending slot, if any, and notifies the host.
	 */
	private static final boolean activatePending() {
		// Column 3 of the state row names the slot. -1 means there is none.
		int entry = Main.lookup(0, state, 3);
		if (entry != -1) {
			runSlot(entry);
			game.onPendingDone();
			return true;
		}
		return false;
	}

	// --- Input dispatch ---

	/**
	 * Dispatches a pressed key to the current state's registered slots.
	 */
	static final boolean handleKey(int key) {
		// Key 8 first tries the current state's pending slot.
		if (key == 8) {
			// Without a pending slot, key 8 falls through to the per-state switch.
			if (activatePending()) {
				return true;
			}
		}

		switch (state) {
		case 3:
			switch (key) {
			case 5:
				runSlot(5);
				return true;
			default:
				break;
			}
			break;
		case 6:
			switch (key) {
			case 2:
				runSlot(7);
				return true;
			case 5:
				runSlot(5);
				return true;
			default:
				break;
			}
			break;
		case 8:
			switch (key) {
			case 8:
				applyEffect(32);
				return true;
			default:
				break;
			}
			break;
		case 9:
			switch (key) {
			case 2:
				runSlot(7);
				return true;
			case 5:
				runSlot(5);
				return true;
			default:
				break;
			}
			break;
		case 11:
			switch (key) {
			case 2:
				runSlot(8);
				return true;
			default:
				break;
			}
			break;
		case 16:
			switch (key) {
			case 8:
				applyEffect(32);
				return true;
			default:
				break;
			}
			break;
		case 18:
			switch (key) {
			case 2:
				runSlot(7);
				return true;
			case 5:
				runSlot(5);
				return true;
			default:
				break;
			}
			break;
		case 20:
			switch (key) {
			case 2:
				runSlot(7);
				return true;
			case 5:
				runSlot(5);
				return true;
			default:
				break;
			}
			break;
		case 22:
			switch (key) {
			case 2:
				runSlot(8);
				return true;
			default:
				break;
			}
			break;
		case 24:
			switch (key) {
			case 2:
				runSlot(8);
				return true;
			default:
				break;
			}
			break;
		case 34:
			switch (key) {
			case 8:
				applyEffect(32);
				return true;
			default:
				break;
			}
			break;
		case 36:
			switch (key) {
			case 8:
				applyEffect(32);
				return true;
			default:
				break;
			}
			break;
		case 40:
			switch (key) {
			case 8:
				applyEffect(32);
				return true;
			default:
				break;
			}
			break;
		default:
			break;
		}
		return false;
	}

	// --- Action execution ---
	// A slot entry carries a condition (column 4), an effect (column 3) and a result (column 2).

	/**
	 * Executes one slot action of the current state.
	 */
	static final void runSlot(int slot) {
		if (!game.isRunning()) {
			return;
		}

		// Notified before the condition check, so a rejected action still notifies the panel.
		if (pendingAction != null) {
			pendingAction.endFrame();
		}

		// The scroll loop also steps before the condition check, so a rejected action still moves
		// it.
		if (loopLength > 0) {
			int previousPos = loopPos;
			loopPos = game.scrollStep(loopPos, loopLength, true);
			if (loopPos != previousPos) {
				markDirty(false);
				game.setScroll(loopPos);
			}
		}

		int previousState = state;

		// 0 means unconditional. Unknown condition codes reject the action, because checkCondition
		// returns false.
		int condition = entryCondition(slot);
		if (condition != 0) {
			if (!checkCondition(condition)) {
				return;
			}
		}

		// Column 3 of the slot table row, applied as an effect code.
		int effect = entryEffect(slot);
		if (effect != 0) {
			applyEffect(effect);
		}

		// Skip the result if the action switched the state.
		if (previousState == state) {
			// Column 2 of the slot table row, dispatched as a result code.
			dispatchResult(entryResult(slot));
		}
	}

	/**
	 * Evaluates one action code.
	 */
	private static final void applyEffect(int effect) {
		switch (effect) {
		case 1:
			game.showMenu();
			break;
		case 2:
			game.hideMenu();
			break;
		case 3:
			game.startMusic();
			break;
		case 4:
			game.stopMusic();
			break;
		case 5:
			game.spawnEnemies();
			break;
		case 6:
			game.clearEnemies();
			break;
		case 7:
			game.addScore();
			break;
		case 8:
			game.nextLevel();
			break;
		case 9:
			game.resetLevel();
			break;
		case 10:
			game.saveGame();
			break;
		case 11:
			game.loadGame();
			break;
		case 12:
			game.showHelp();
			break;
		case 13:
			game.hideHelp();
			break;
		case 14:
			game.showScores();
			break;
		case 15:
			game.clearScores();
			break;
		case 16:
			game.openShop();
			break;
		case 17:
			game.closeShop();
			break;
		case 18:
			game.buyItem();
			break;
		case 19:
			game.useItem();
			break;
		case 20:
			game.equipItem();
			break;
		case 21:
			game.unequipItem();
			break;
		case 22:
			game.dropItem();
			break;
		case 23:
			game.pickItem();
			break;
		case 24:
			game.showInventory();
			break;
		case 25:
			game.hideInventory();
			break;
		case 26:
			game.startBattle();
			break;
		case 27:
			game.endBattle();
			break;
		case 28:
			game.healPlayer();
			break;
		case 29:
			game.hurtPlayer();
			break;
		case 30:
			game.levelUp();
			break;
		case 31:
			game.showStatus();
			break;
		case 32:
			game.hideStatus();
			break;
		case 33:
			game.flashScreen();
			break;
		default:
			break;
		}
	}

	/**
	 * Runs the queued slot addressed by the current scroll index (result value -2).
	 */
	static final void runCurrentSlot() {
		if (!game.isRunning()) {
			return;
		}
		int slot = scrollIndex[state];
		// An empty queue leaves no entry under the cursor.
		if (slot < queueSize) {
			runSlot(queue[slot]);
		}
	}

	/**
	 * Applies a slot action result.
	 */
	private static final void dispatchResult(int result) {
		// Both 0 and -3 leave everything unchanged.
		if (result == 0) {
			return;
		}

		if (result == -3) {
			return;
		}

		if (result == -2) {
			runCurrentSlot();
		} else if (result == -1) {
			exitGame();
		} else if (result >= 52) {
			runSequence(result);
		} else {
			changeState(result);
		}
	}

	/**
	 * Returns to state 0 and leaves the program (result value -1).
	 */
	private static final void exitGame() {
		// The state is set directly, so the old state's exit effect does not run and state 0's
		// enter hooks are not applied.
		state = 0;
		clearSlots();
		game.exitApp();
	}

	/**
	 * Executes a result sequence (chain): its condition selects a hook execution then one of its two results,
	 * dispatched recursively.
	 */
	private static final void runSequence(int code) {
		// Sequence row: column 0 is the condition, columns 3/4 the effect on true/false, columns
		// 1/2 the result on true/false. A result of 52 or above nests another sequence.
		int index = code - 52;
		boolean ok = checkCondition(Main.lookup(2, index, 0));
		applyEffect(Main.lookup(2, index, ok ? 3 : 4));
		dispatchResult(Main.lookup(2, index, ok ? 1 : 2));
	}

	/**
	 * Evaluates a condition code (unknown codes yield false).
	 */
	private static final boolean checkCondition(int condition) {
		switch (condition) {
		case 1:
			return game.hasKey();
		case 2:
			return game.hasMap();
		case 3:
			return game.hasSword();
		case 4:
			return game.isNight();
		case 5:
			return game.isRaining();
		case 6:
			return game.isBoss();
		case 7:
			return game.isAlive();
		case 8:
			return game.canMove();
		case 9:
			return game.hasGold();
		case 10:
			return game.isDay();
		case 11:
			return game.hasPotion();
		case 12:
			return game.hasBow();
		case 13:
			return game.isLocked();
		case 14:
			return game.hasArmor();
		default:
			return false;
		}
	}

	// --- Repaint and lifecycle ---

	/**
	 * Paints the current frame on the graphics context.
	 */
	static final void render(Graphics graphics) {
		if (!game.isRunning()) {
			return;
		}
		if (!needsRedraw()) {
			return;
		}
		// Cleared before drawing, so a markDirty raised by the draw calls survives to the next
		// paint.
		dirty = false;

		game.beginFrame(graphics);
		switch (state) {
		case 1:
			game.drawTitle();
			break;
		case 2:
			game.drawMenu();
			break;
		case 3:
			game.drawMap();
			break;
		case 4:
			game.drawHud();
			break;
		case 5:
			game.drawBattle();
			break;
		case 6:
			game.drawShop();
			break;
		case 7:
			game.drawDialog();
			break;
		case 8:
			game.drawInventory();
			break;
		case 9:
			game.drawScores();
			break;
		case 10:
			game.drawStatus();
			break;
		case 11:
			game.drawHelp();
			break;
		case 12:
			game.drawCredits();
			break;
		case 13:
			game.drawPause();
			break;
		case 14:
			game.drawOver();
			break;
		case 15:
			game.drawCursor();
			break;
		case 16:
			game.drawIcons();
			break;
		case 17:
			game.drawBars();
			break;
		case 18:
			game.drawTips();
			break;
		case 19:
			game.drawEffects();
			break;
		case 20:
			game.drawTown();
			break;
		case 21:
			game.drawForest();
			break;
		case 22:
			game.drawCave();
			break;
		case 23:
			game.drawTower();
			break;
		case 24:
			game.drawBridge();
			break;
		case 25:
			game.drawSea();
			break;
		case 26:
			game.drawPort();
			break;
		case 27:
			game.drawFire();
			break;
		case 28:
			game.drawIce();
			break;
		case 29:
			game.drawSnow();
			break;
		case 30:
			game.drawRain();
			break;
		case 31:
			game.drawFog();
			break;
		case 32:
			game.drawLava();
			break;
		case 33:
			game.drawSky();
			break;
		case 34:
			game.drawRoad();
			break;
		case 35:
			game.drawRuins();
			break;
		case 36:
			game.drawGate();
			break;
		case 37:
			game.drawWall();
			break;
		case 38:
			game.drawTrap();
			break;
		case 39:
			game.drawPit();
			break;
		case 40:
			game.drawRiver();
			break;
		case 41:
			game.drawBoss();
			break;
		case 42:
			game.drawLoot();
			break;
		case 43:
			game.drawChest();
			break;
		case 44:
			game.drawSign();
			break;
		case 45:
			game.drawNpc();
			break;
		case 46:
			game.drawPortal();
			break;
		case 47:
			game.drawAltar();
			break;
		case 48:
			game.drawStone();
			break;
		case 49:
			game.drawTree();
			break;
		case 50:
			game.drawPlant();
			break;
		case 51:
			game.drawFlag();
			break;
		default:
			break;
		}
		game.endFrame();

		pendingChange = false;
		// Lets updateTimers run the entry effect, which waits for the first paint of the state.
		wasDrawn = true;
	}

	/**
	 * Pauses the clock.
	 */
	static final void pauseClock() {
		clock.pause();
	}

	// --- Timing ---
	// Past the deadline, slot 29 runs instead of the per-update effects. The state's entry effect
	// (column 0) runs once, after the state has been drawn.

	/**
	 * Checks the state deadline and runs the state's per-update effects.
	 */
	static final void updateTimers() {
		// If slot 29 leaves the state unchanged, the deadline stays in the past and slot 29 runs
		// again on every update.
		if (now() > deadline) {
			runSlot(29);
			return;
		}

		// Per-update effect (column 6).
		applyEffect(Main.lookup(0, state, 6));

		int effect = Main.lookup(0, state, 0);

		// Execute the entry effect after the state has been drawn.
		if (wasDrawn && !entryEffectRun && effect != 0) {
			// Set before applying, so the effect runs at most once per visit even if it re-enters
			// here.
			entryEffectRun = true;
			applyEffect(effect);
		}
	}

	// --- Slot table ---

	/**
	 * Restarts the current state (reinitializes its slots).
	 */
	static final void restartState() {
		// Re-registers slots only. Hooks do not rerun and the deadline is kept.
		clearSlots();
		checkSlots();
		game.refresh();
		markDirty(true);
	}

	/**
	 * Enters a state: runs the enterHook, hooks the host (pending action or scroll loop), registers its slots
	 * and sets the deadline.
	 */
	private static final void enterState() {
		entryEffectRun = false;
		wasDrawn = false;

		applyEffect(Main.lookup(0, state, 5)); // enterHook

		int kind = Main.lookup(0, state, 4); // host binding kind
		// Binding kind 1 attaches the active panel. Kind 2 attaches a scroll loop. Other values
		// bind nothing.
		if (kind == 1) {
			pendingAction = game.getActivePanel();
		} else if (kind == 2) {
			loopLength = game.getLoopLength();
			loopPos = game.getLoopPosition();
			// For example, with a length of 5, position 7 becomes 4. A length of 0 gives -1, but
			// runSlot never steps the loop then.
			if (loopPos >= loopLength) {
				loopPos = loopLength - 1;
			}
		}

		checkSlots();
		updateDeadline();
	}

	/**
	 * Leaves the current state: runs the entry effect if it has not run yet, then the exit effect (column 7),
	 * releases the host binding and clears the slots.
	 */
	private static final void leaveState() {
		int effect = Main.lookup(0, state, 0);
		// If the state is left before it is drawn, its entry effect runs here instead, so a
		// nonzero one runs exactly once per visit.
		if (!entryEffectRun && effect != 0) {
			applyEffect(effect);
			entryEffectRun = true;
		}

		applyEffect(Main.lookup(0, state, 7)); // exitHook

		// Dropped so the next state neither notifies the old panel nor steps the old loop.
		pendingAction = null;
		loopLength = 0;
		loopPos = 0;

		clearSlots();
	}

	/**
	 * Returns the index of the slot table entry bound to the current state and slot, or -1.
	 */
	private static final int findEntry(int slot) {
		// The first matching row wins. Each entry* helper scans the whole table again.
		int count = Main.rowCount(3);
		for (int i = 0; i < count; i++) {
			if (Main.lookup(3, i, 0) == state && Main.lookup(3, i, 1) == slot) {
				return i;
			}
		}
		return -1;
	}

	private static final int entryResult(int slot) {
		int entry = findEntry(slot);
		if (entry == -1) {
			return 0;
		}
		return Main.lookup(3, entry, 2);
	}

	private static final int entryEffect(int slot) {
		int entry = findEntry(slot);
		if (entry == -1) {
			return 0;
		}
		return Main.lookup(3, entry, 3);
	}

	private static final int entryCondition(int slot) {
		int entry = findEntry(slot);
		if (entry == -1) {
			return 0;
		}
		return Main.lookup(3, entry, 4);
	}

	static void initialize(Main game, GameView view) {
		GameLogic.game = game;
		// Buckets must hold -1 before enterStartState registers the first slots.
		clearSlots();

		// Each slot's bitmask holds one bit per state the slot belongs to.
		flagBits[12] |= 2L;
		flagBits[13] |= 2L;
		flagBits[9] |= 8L;
		flagBits[2] |= 8L;
		flagBits[19] |= 8L;
		flagBits[20] |= 8L;
		flagBits[21] |= 8L;
		flagBits[22] |= 8L;
		flagBits[23] |= 8L;
		flagBits[5] |= 8L;
		flagBits[24] |= 0x40L;
		flagBits[25] |= 0x40L;
		flagBits[26] |= 0x40L;
		flagBits[27] |= 0x40L;
		flagBits[7] |= 0x40L;
		flagBits[2] |= 0x40L;
		flagBits[5] |= 0x40L;
		flagBits[0] |= 0x100L;
		flagBits[11] |= 0x100L;
		flagBits[18] |= 0x200L;
		flagBits[19] |= 0x200L;
		flagBits[20] |= 0x200L;
		flagBits[7] |= 0x200L;
		flagBits[2] |= 0x200L;
		flagBits[5] |= 0x200L;
		flagBits[11] |= 0x800L;
		flagBits[8] |= 0x800L;
		flagBits[2] |= 0x800L;
		flagBits[28] |= 0x2000L;
		flagBits[10] |= 0x2000L;
		flagBits[0] |= 0x10000L;
		flagBits[11] |= 0x10000L;
		flagBits[5] |= 0x40000L;
		flagBits[7] |= 0x40000L;
		flagBits[2] |= 0x40000L;
		flagBits[5] |= 0x100000L;
		flagBits[7] |= 0x100000L;
		flagBits[2] |= 0x100000L;
		flagBits[11] |= 0x400000L;
		flagBits[8] |= 0x400000L;
		flagBits[2] |= 0x400000L;
		flagBits[11] |= 0x1000000L;
		flagBits[8] |= 0x1000000L;
		flagBits[2] |= 0x1000000L;
		flagBits[0] |= 0x400000000L;
		flagBits[11] |= 0x400000000L;
		flagBits[0] |= 0x1000000000L;
		flagBits[11] |= 0x1000000000L;
		flagBits[0] |= 0x10000000000L;
		flagBits[11] |= 0x10000000000L;
		flagBits[0] |= 0x40000000000L;
		flagBits[0] |= 0x80000000000L;
		flagBits[0] |= 0x100000000000L;
		flagBits[10] |= 0x100000000000L;
		flagBits[14] |= 0x1000000000000L;
		flagBits[15] |= 0x1000000000000L;

		enterStartState();
	}

	/**
	 * Registers the current state's slots whose condition holds, then clamps the scroll index.
	 */
	private static final void checkSlots() {
		// Covers slots 0..28, matching flagBits. Slot 29 is only used through runSlot(29) and
		// entryCondition(29).
		for (int i = 0; i < 29; i++) {
			if ((flagBits[i] & (1L << state)) != 0) {
				int condition = entryCondition(i);
				if (condition == 0 || checkCondition(condition)) {
					loadSlot(i);
				}
			}
		}
		int current = scrollIndex[state];
		// For example, index 5 with 3 queued becomes 2, and with none queued 0. Index 0 is never changed.
		if (current > 0 && current > queueSize - 1) {
			scrollIndex[state] = Math.max(queueSize - 1, 0);
		}
	}

	/**
	 * Registers a slot in its bucket (bucket 2 appends to the queue, other buckets set bucketSlot).
	 */
	static final void loadSlot(int slot) {
		// Column 0 of the slot's row in table 1 picks the bucket. Buckets other than 2 must be
		// 0..3.
		int target = Main.lookup(1, slot, 0);
		if (target == 2) {
			// Slots are registered in ascending slot number, so queue order follows slot order.
			queue[queueSize++] = slot;
		} else {
			bucketSlot[target] = slot;
		}
	}

	private static final void updateDeadline() {
		// The clock is paused before the start time is taken.
		clock.pause();
		startTime = now();

		// Slot 29's condition gates the deadline. If it fails, the deadline keeps its previous
		// value.
		int condition = entryCondition(29);
		if (condition == 0 || checkCondition(condition)) {
			// Column 1 is the time limit. For example, a start of 1000 with a limit of 3000 gives
			// a deadline of 4000. 0 or less means no limit.
			int limit = Main.lookup(0, state, 1);
			if (limit > 0) {
				deadline = startTime + limit;
			} else {
				deadline = Integer.MAX_VALUE;
			}
		}
	}

	private static final void clearSlots() {
		queueSize = 0;
		for (int i = 0; i < bucketSlot.length; i++) {
			bucketSlot[i] = -1;
		}
	}
}
