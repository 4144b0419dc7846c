package app.game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: builds the GameCanvas once and shows it. The canvas starts its own game loop.
 */
public final class Main extends MIDlet {

    public static Main midlet;

    public static GameCanvas screen;

    protected void startApp() {
        // The GameCanvas constructor reaches PayCanvas, which needs the MIDlet, so it is set first.
        if (screen == null) {
            midlet = this;
            screen = new GameCanvas();
        }
        // Runs on every resume as well. The canvas and the midlet field are set only on the first
        // start.
        Display.getDisplay(this).setCurrent(screen);
    }

    protected void pauseApp() {
        if (screen != null) {
            // FrontEndTest shows that this stops the music and opens the pause menu.
            screen.hideNotify();
        }
    }

    protected void destroyApp(boolean unconditional) {
        GameCanvas.stopMusic();
    }

    /**
     * Ends the MIDlet once the game loop has stopped.
     */
    public static void finish() {
        if (midlet != null) {
            // The music stops before the platform is told the MIDlet is done.
            midlet.destroyApp(true);
            midlet.notifyDestroyed();
        }
    }
}
