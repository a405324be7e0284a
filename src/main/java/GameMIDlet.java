import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// GameMIDlet.java - the start: shows MainCanvas and runs its frame thread
public class GameMIDlet
    extends MIDlet
    implements Runnable
{
    static final int FRAME_MILLIS = 80;

    static GameMIDlet instance;
    MainCanvas canvas;

    protected void startApp() {
        // Only the first start creates the canvas. Nothing else enters the music screen, and
        // leaving it returns to the intro the canvas starts in.
        if(canvas == null) {
            instance = this;
            canvas = new MainCanvas();
            MainCanvas.setState(MainCanvas.STATE_SOUND_SETTINGS);
            new Thread(this).start();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        MainCanvas.isRunning = false;
    }

    public void run() {
        while(MainCanvas.isRunning) {
            canvas.repaint();
            canvas.serviceRepaints();
            try {
                Thread.sleep(FRAME_MILLIS);
            } catch(InterruptedException e) {}
        }
    }

    static void exit() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }
}
