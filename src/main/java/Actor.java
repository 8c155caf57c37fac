/**
 * Actor kinds, shared fields and behaviours.
 *
 * kinds 1, 5 and 9 move and carry a word that is matched against typed characters.
 * kinds 2, 3, 4, 6 and 8 remove themselves after a fixed lifetime.
 * kind 0 does not update.
 */
class Actor {
	final Main game;
	final int kind;
	final int birthTime;
	int x;
	int y;
	int direction;
	int speed;
	int param;
	int stepCount;
	String text;
	int textPos;

	private int lastTime;
	private int phase;
	/**
	 * Shared by spawnEnemy and spawnCarrier, so each spawn turns from the previous spawn's direction.
	 */
	private static int lastSide = 1;

	Actor(Main game, int kind) {
		this.game = game;
		this.kind = kind;
		this.birthTime = game.currentTime();
	}

	final int now() {
		return game.currentTime();
	}

	final boolean isPlayer() {
		return kind == 0;
	}

	final boolean isEnemy() {
		return kind == 1;
	}

	final boolean carriesWord() {
		return kind == 1 || kind == 5 || kind == 9;
	}

	final int screenX() {
		// Each term is truncated separately. For example, x=640, y=320 gives screenX 32-16=16 and
		// screenY 16+8=24.
		return (x * 16) / 320 - (y * 16) / 320;
	}

	final int screenY() {
		return (x * 8) / 320 + (y * 8) / 320;
	}

	// --- Factories ---

	static Actor spawnCarrier(Main game) {
		Actor actor = new Actor(game, 5);

		int s = Main.turn(lastSide);
		// 20% of spawns turn twice.
		if (Main.randomBelow(100) < 20) {
			s = Main.turn(s);
		}

		lastSide = s;
		int s2 = Main.turn(s);
		// Distance is 800..1199.
		int distance = 800 + Main.randomBelow(400);

		actor.setPosition(Main.dx(s) * 3300 + Main.dx(s2) * distance, Main.dy(s) * 3300 + Main.dy(s2) * distance,
				Main.spriteOf(s));
		actor.speed = 18;

		// Pick a random index the host accepts.
		int item = Main.randomBelow(8);
		// At least one of 0..7 must be free, otherwise this loop does not end.
		while (!game.isItemFree(item)) {
			item = Main.randomBelow(8);
		}
		actor.param = item;
		// Strings 72..79.
		actor.text = game.getString(72 + actor.param);

		return actor;
	}

	static Actor spawnBoss(Main game) {
		Actor actor = new Actor(game, 9);

		int s = Main.randomBelow(100) < 50 ? 1 : 8;
		int s2 = Main.randomBelow(100) < 50 ? Main.turn(s) : Main.opposite(s);
		int distance = 800 + Main.randomBelow(400);

		actor.setPosition(Main.dx(s) * 3300 + Main.dx(s2) * distance, Main.dy(s) * 3300 + Main.dy(s2) * distance,
				Main.spriteOf(s));
		actor.speed = 25;
		// Strings 95..114.
		actor.text = game.getString(95 + Main.randomBelow(20));

		return actor;
	}

	static Actor spawnEnemy(Main game, int speed) {
		Actor actor = new Actor(game, 1);

		int s = Main.turn(lastSide);
		if (Main.randomBelow(100) < 20) {
			s = Main.turn(s);
		}

		lastSide = s;
		int s2 = Main.turn(s);
		// Offset is -200..199.
		int distance = Main.randomBelow(400) - 200; // Sideways offset.

		actor.setPosition(Main.dx(s) * 2000 + Main.dx(s2) * distance, Main.dy(s) * 2000 + Main.dy(s2) * distance,
				Main.spriteOf(s));
		actor.speed = speed;

		// Move to the first matchable character; fall back to a fixed word if there is none.
		actor.textPos = 0;
		actor.text = game.nextText();
		// Stops at the first character isTypable accepts.
		while (actor.textPos < actor.text.length() && !game.isTypable(actor.currentChar())) {
			actor.textPos++;
		}
		if (actor.textPos >= actor.text.length()) {
			actor.text = "ABC";
			actor.textPos = 0;
		}

		return actor;
	}

	static Actor spawnPlayer(Main game) {
		Actor actor = new Actor(game, 0);
		actor.setPosition(0, 0, 0);
		return actor;
	}

	static void spawnSpark(Main game, int x, int y, int param) {
		// A bonusCount of 0 disables kind 2 actors.
		if (game.bonusCount == 0) {
			return;
		}
		// Spawns beyond 30 actors are dropped without notice.
		if (game.actorCount() >= 30) {
			return;
		}

		Actor actor = new Actor(game, 2);
		actor.param = param;
		actor.setPosition(x, y, 0);
	}

	static void spawnRingPart(Main game, int x, int y) {
		if (game.actorCount() >= 30) {
			return;
		}
		Actor actor = new Actor(game, 6);
		actor.setPosition(x, y, 0);
	}

	static void spawnBurstPart(Main game, int x, int y) {
		if (game.actorCount() >= 30) {
			return;
		}
		Actor actor = new Actor(game, 8);
		actor.setPosition(x, y, 0);
	}

	static void spawnPuff(Main game, int x, int y) {
		if (game.actorCount() >= 30) {
			return;
		}
		Actor actor = new Actor(game, 3);
		actor.setPosition(x, y, 0);
	}

	static void spawnExplosion(Main game, int x, int y, int param) {
		if (game.actorCount() >= 30) {
			return;
		}

		Actor actor = new Actor(game, 4);
		actor.param = param;
		actor.setPosition(x, y, 0);
		game.playEffect(7);
	}

	// --- Lifecycle ---

	final void setPosition(int x, int y, int direction) {
		this.x = x;
		this.y = y;
		this.direction = direction;
		// Actors become live only through this call, which is why the void factories keep no
		// reference.
		game.register(this);
	}

	final void removeSelf() {
		game.unregister(this);
	}

	// Per-tick update, dispatched on the kind.
	final void updateByKind() {
		switch (kind) {
		case 0:
			noUpdate();
			break;
		case 1:
			moveEnemy();
			break;
		case 2:
			expireAfter(500);
			break;
		case 3:
		case 4:
			expireAfter(2000);
			break;
		case 5:
			moveCarrier();
			break;
		case 6:
			expireAfter(1000);
			break;
		case 8:
			expireAfter(300);
			break;
		case 9:
			moveBoss();
			break;
		}
	}

	final boolean isRecent() {
		// 0 means markTime never ran, or resetTimer cleared it.
		if (lastTime == 0) {
			return false;
		}
		return now() - lastTime < 1000;
	}

	// --- Per-kind updates ---

	private final void noUpdate() {
	}

	// kind 1: moves along its direction, only on some ticks while on screen, and notifies the player
	// when close.
	private final void moveEnemy() {
		int screenX = screenX();
		int screenY = screenY();
		boolean slow = game.isSlow();
		int step;

		if (game.isOnScreen(screenX, screenY)) {
			phase++;
			if (!isRecent()) {
				if (game.isNearPlayer(screenX, screenY)) {
					// On screen the actor moves every 4th tick near the player, otherwise every
					// 2nd. This skipping stops within 1000 of markTime.
					if (phase % 4 != 0) {
						return;
					}
				} else if (phase % 2 != 0) {
					return;
				}
			}
			// For speed 18: on screen slow gives 4, on screen normal 18, off screen slow 9, off
			// screen normal 36.
			step = slow ? speed / 4 : speed;
		} else {
			step = slow ? speed / 2 : speed * 2;
		}

		x += step * Main.dx(direction);
		y += step * Main.dy(direction);

		if (!slow && (screenX() != screenX || screenY() != screenY)) {
			// Counts changes of the screen position, only outside slow mode.
			stepCount++;
		}

		int dxAbs = Main.abs(game.player.x - x);
		int dyAbs = Main.abs(game.player.y - y);
		// Proximity box is 430 by 310 units around the player.
		if (dxAbs < 430 && dyAbs < 310) {
			game.player.onCollide(this);
		}
	}

	// kind 5: moves along its direction and removes itself near the player.
	private final void moveCarrier() {
		int screenX = screenX();
		int screenY = screenY();

		int s = speed;
		if (game.isOnScreen(screenX, screenY)) {
			if (!game.isNearPlayer(screenX, screenY)) {
				s *= 2;
			}
		} else {
			s *= 4;
		}
		if (game.isSlow()) {
			s /= 4;
		}

		x += s * Main.dx(direction);
		y += s * Main.dy(direction);

		int dxAbs = Main.abs(game.player.x - x);
		int dyAbs = Main.abs(game.player.y - y);
		if (dxAbs < 430 && dyAbs < 310) {
			removeSelf();
		}

		// Expire if it leaves the arena.
		if (Main.abs(x) > 3300 || Main.abs(y) > 3300) {
			removeSelf();
		}
	}

	// kind 9: moves along its direction, unaffected by slow mode, and removes itself near the player.
	private final void moveBoss() {
		int screenX = screenX();
		int screenY = screenY();

		int s = speed;
		if (!game.isOnScreen(screenX, screenY)) {
			s *= 4;
		} else if (!game.isNearPlayer(screenX, screenY)) {
			s *= 2;
		}

		x += s * Main.dx(direction);
		y += s * Main.dy(direction);

		if (screenX() != screenX || screenY() != screenY) {
			stepCount++;
		}

		int dxAbs = Main.abs(game.player.x - x);
		int dyAbs = Main.abs(game.player.y - y);
		if (dxAbs < 430 && dyAbs < 310) {
			removeSelf();
		}

		// Expire if it leaves the area.
		if (Main.abs(x) > 3300 || Main.abs(y) > 3300) {
			removeSelf();
		}
	}

	// Expires after ms, the lifetime depends on the kind.
	private final void expireAfter(int ms) {
		if (now() - birthTime > ms) {
			removeSelf();
		}
	}

	// --- Interactions ---

	// Reached by a kind 1 actor.
	final void onCollide(Actor other) {
		game.playerReached();
	}

	// Destroyed: shakes the scene, spawns a kind 4 helper and a kind 2 burst, notifies the host by kind and
	// removes itself.
	final void finish() {
		game.shake(250);
		spawnExplosion(game, x, y - 1, kind);
		spawnSpark(game, x, y, 30);
		if (kind == 5) {
			game.spawnBurst(param);
		} else if (kind == 9) {
			game.spawnRing();
		} else {
			game.rewardEnemy();
		}
		removeSelf();
	}

	final void resetTimer() {
		lastTime = 0;
	}

	// kind 1: emit a kind 3 helper.
	final void emitAndRemove() {
		if (kind == 1) {
			spawnPuff(game, x, y - 1);
		}
		removeSelf();
	}

	// --- Text matching ---

	final boolean matchText(String s) {
		if (kind != 1 && kind != 5 && kind != 9) {
			return false;
		}
		// At most one character is consumed per call, since the first match returns.
		for (int i = 0; i < s.length(); i++) {
			if (typeChar(s.charAt(i))) {
				return true;
			}
		}
		return false;
	}

	// One matching character. Reaching the end of the word finishes the actor; otherwise a kind 2 sprite is
	// spawned and an effect played.
	private final boolean typeChar(char c) {
		if (c != currentChar()) {
			return false;
		}

		// After a match, the position skips ahead to the next character isTypable accepts, or to
		// the end.
		textPos++;
		while (textPos < text.length()) {
			char current = currentChar();
			if (game.isTypable(current)) {
				break;
			}
			textPos++;
		}

		resetTimer();
		game.shake(20);

		if (kind == 1) {
			// Nudge a nearby kind 1 actor by 100 units.
			int dxAbs = Main.abs(game.player.x - x);
			int dyAbs = Main.abs(game.player.y - y);

			// The push is 100 units along the direction spriteOf(direction), only within 1300 units of
			// the player on both axes.
			if (dxAbs < 1300 && dyAbs < 1300) {
				int sprite = Main.spriteOf(direction);
				x += Main.dx(sprite) * 100;
				y += Main.dy(sprite) * 100;
			}
		}

		// finish() removes the actor, so a completed word ends it.
		if (textPos == text.length()) {
			finish(); // Word completed.
		} else {
			spawnSpark(game, x, y, 29);
			game.playEffect(6);
		}
		return true;
	}

	final void markTime() {
		if (kind != 1) {
			return;
		} else {
			lastTime = now();
		}
	}

	private final char currentChar() {
		return game.toKeyChar(text.charAt(textPos));
	}
}
