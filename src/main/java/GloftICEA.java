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

    /** Creates the engine; written with the engine. */
    void initGame() {
    }

    /** Sets the engine going; written with the engine. */
    void startGame() {
    }
}
