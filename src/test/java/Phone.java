import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

// Starts GameMIDlet the way the program starts and drives its canvas the way the emulator does:
// key presses, taps and paints, one frame at a time.
class Phone
{
    static MainCanvas canvas;

    static MainCanvas start() throws Exception {
        // a phone starts each run in a new VM, with the canvas's static state as it is then
        MainCanvas.instance = null;
        MainCanvas.currentState = MainCanvas.STATE_INTRO_B;
        MainCanvas.isRunning = true;
        MainCanvas.loaderStarted = false;
        ResourceLoader.loadRequested = false;
        ResourceLoader.loaded = false;
        org.microemu.cldc.sms.Connection.paid = false;
        org.microemu.cldc.sms.Connection.sent.removeAllElements();
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameMIDlet"});
        canvas = MainCanvas.instance;
        // the frame thread stops, so the frames are the test's
        MainCanvas.isRunning = false;
        Thread.sleep(300);
        return canvas;
    }

    static void press(int key) {
        canvas.keyPressed(key);
    }

    static void click(int key) {
        canvas.keyPressed(key);
        canvas.keyReleased(key);
    }

    /** Paints one frame and returns the texts that the draw queue drew, one a line. */
    static String frame() {
        Arrays.fill(Engine.texts, null);
        canvas.paint(Image.createImage(MainCanvas.SCREEN_WIDTH, MainCanvas.SCREEN_HEIGHT).getGraphics());
        StringBuffer drawn = new StringBuffer();
        for(int i = 0; i < Engine.texts.length; i++) {
            if(Engine.texts[i] != null) drawn.append(Engine.texts[i]).append('\n');
        }
        return drawn.toString();
    }

    static String frames(int n) {
        String drawn = "";
        for(int i = 0; i < n; i++) drawn = frame();
        return drawn;
    }

    /** From the music screen through the intro to the title. */
    static void toTitle() {
        click(MainCanvas.KEY_FIRE);
        frames(10);
    }

    static void toMenu() {
        toTitle();
        click(MainCanvas.KEY_NUM9);
    }

    /** From the menu's New Game to the service screen. */
    static void toService() {
        toMenu();
        click(MainCanvas.KEY_FIRE);
        frame();
        click(MainCanvas.KEY_SOFT_LEFT);
    }

    /** One round on the service screen: centre, the message sent, centre, the wait. */
    static void sendOne() throws InterruptedException {
        click(MainCanvas.KEY_FIRE);
        for(int i = 0; i < 50 && !ResourceLoader.loaded; i++) Thread.sleep(20);
        click(MainCanvas.KEY_FIRE);
        frames(10);
    }

    /** Behind the purchase check: the stand-in set paid by this test, the three messages sent. */
    static void activate() throws InterruptedException {
        org.microemu.cldc.sms.Connection.paid = true;
        toService();
        for(int i = 0; i < 3; i++) sendOne();
    }

    static void until(byte state, int most) {
        for(int i = 0; i < most && MainCanvas.currentState != state; i++) frame();
    }

    /** Centre until the dialogue panel has closed. */
    static void closeDialogue() {
        for(int i = 0; i < 50 && MainCanvas.currentState == MainCanvas.STATE_DIALOGUE; i++) {
            frame();
            click(MainCanvas.KEY_FIRE);
        }
    }

    /** An activated game in play on level 1, the story closed. */
    static GameModel play() throws InterruptedException {
        activate();
        until(MainCanvas.STATE_DIALOGUE, 100);
        closeDialogue();
        return canvas.game;
    }
}
