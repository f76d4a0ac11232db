/*
 * MIDlet entry point that creates and initializes one GameScreen on the first start, redraws it on
 * every start or resume, forwards pauses to it, and stops the game when destroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftIAPM extends MIDlet {

    private static GloftIAPM midlet = null;
    private static GameScreen gameDisplay = null;


    public GloftIAPM() {
        midlet = this;
    }

    public final void startApp() {
        if (gameDisplay == null) {
            gameDisplay = new GameScreen(midlet, Display.getDisplay(midlet));
            gameDisplay.init();
        }
        gameDisplay.drawScene();
    }

    protected final void pauseApp() {
        gameDisplay.pauseGame();
    }

    public final void destroyApp(boolean unconditional) {
        GameScreen.stopGame();

        if (gameDisplay != null) {
            GameCanvas.exitCode = -1;
        }
    }
}
