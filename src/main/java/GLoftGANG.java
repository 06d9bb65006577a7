import javax.microedition.midlet.MIDlet;

public final class GLoftGANG extends MIDlet {
    public static GLoftGANG instance;

    public final void startApp() {
        // The canvas is created once; its constructor shows it and starts the game thread.
        if (instance == null) {
            instance = this;
            new GameCanvas();
        }
    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
