package app.game;

import app.pay.PayCanvas;

/**
 * Main-menu action 4: the activation purchase (pay item 0). The pay prompt blocks its caller, so it
 * runs on a thread of its own. Once paid, GameCore.activated is set and kept, and the item is not offered again.
 */
public final class MenuActionTask implements Runnable {

    private final GameCanvas canvas;

    public MenuActionTask(GameCanvas canvas) {
        this.canvas = canvas;
    }

    public void run() {
        // An activated game never shows the prompt. A failed or refused payment leaves activation
        // unset, so the menu offers it again.
        if (!GameCore.activated && PayCanvas.getInstance().show(canvas, 0, GameCanvas.payCodes[0], GameCanvas.payCodes[1], 0)) {
            GameCore.keepActivation();
        }
    }
}
