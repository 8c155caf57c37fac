/**
 * The host that a state can bind, notified before each slot action.
 */
interface GameHost {
	/**
	 * Ends the frame that the host is drawing.
	 */
	void endFrame();
}
