import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. It shows the splash canvas, whose thread checks the payload and then, through
 * GameCanvas.startEngine, calls initGame and startGame.
 */
public class GloftICEA extends MIDlet {
    private GameCanvas splash;

    protected void startApp() {
        // startApp runs again when the host resumes the MIDlet; the splash starts once.
        if (splash == null) {
            splash = new GameCanvas(this);
            splash.startThread();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    /** Creates the engine: its canvas, the kind tables and the first level. */
    void initGame() {
        Resources.initGame(this);
    }

    /** Shows the engine's canvas and starts its frame loop. */
    void startGame() {
        Resources.startGame();
    }
}
