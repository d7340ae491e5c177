/*
 * Hosts the game: builds one full-screen game canvas on first start, then on every start shows it
 * and runs its loop, stopping the loop on pause or destroy.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the game: one game screen, full screen and current, its loop stopped while paused.
 */
public class GameMIDlet extends MIDlet {
    private O2Jam10 game;

    protected void startApp() {
        // Kept across pauses, so a resume reuses the same screen.
        if (game == null) {
            game = new O2Jam10();
            game.setFullScreenMode(true);
        }
        Display.getDisplay(this).setCurrent(game);
        game.start(this);
    }

    protected void pauseApp() {
        game.stop();
    }

    protected void destroyApp(boolean unconditional) {
        game.stop();
    }
}
