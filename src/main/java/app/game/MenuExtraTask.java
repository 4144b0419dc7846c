package app.game;

/**
 * Main-menu action 5. No code of the game says what it does, so CH.txt lists no entry with id 5
 * and nothing starts it; it exists because GameCanvas names it.
 */
public final class MenuExtraTask implements Runnable {

    public MenuExtraTask(GameCanvas canvas) {
    }

    /**
     * Returns at once, so starting this task has no effect.
     */
    public void run() {
    }
}
