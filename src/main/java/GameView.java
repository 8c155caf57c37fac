import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Full-screen canvas forwarding visibility, key and paint events to the host.
 */
final class GameView extends GameCanvas {
	private final Main owner;
	private Graphics graphics;

	GameView(Main owner) {
		// false keeps key events flowing to keyPressed and keyReleased.
		super(false);
		this.owner = owner;
		setFullScreenMode(true); // Full-screen and no title bar.
		graphics = getGraphics();
	}

	protected final void showNotify() {
		owner.onShow();
	}

	protected final void hideNotify() {
		owner.onHide();
	}

	protected final void keyPressed(int key) {
		owner.keyDown(key);
	}

	protected final void keyReleased(int key) {
		owner.keyUp(key);
	}

	public final void paintFrame() {
		owner.paint(graphics, getWidth(), getHeight());
		// Copies the off-screen buffer drawn during paint to the display.
		flushGraphics();
	}
}
