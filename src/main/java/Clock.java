/**
 * Game time in milliseconds, counted from 0 and driven by a parent clock or the system time.
 */
final class Clock {
	private final Clock parent;
	private int time;
	/**
	 * Source time at the last tick or pause; the next tick adds only the time passed since then.
	 */
	private long last;
	private boolean stopped;

	Clock(Clock parent) {
		this.parent = parent;
		last = source();
	}

	/**
	 * Returns the time of the parent, or the system time without one.
	 */
	private final long source() {
		return parent == null ? System.currentTimeMillis() : parent.time();
	}

	/**
	 * Adds the time that passed on the source since the last tick, while the clock runs.
	 */
	final void tick() {
		long now = source();
		if (!stopped) {
			time += (int) (now - last);
		}
		// Moving last on even while stopped keeps resume from adding the stopped span.
		last = now;
	}

	/**
	 * Drops the time since the last tick, so the clock goes on from now.
	 */
	final void pause() {
		// Unlike tick this adds nothing: e.g. 30 ms passed since the last tick are lost, and the
		// next tick counts from here.
		last = source();
	}

	/**
	 * Stops the clock: ticks add nothing.
	 */
	final void stop() {
		stopped = true;
	}

	/**
	 * Lets the clock run again.
	 */
	final void resume() {
		stopped = false;
	}

	/**
	 * Returns the game time.
	 */
	final int time() {
		return time;
	}
}
