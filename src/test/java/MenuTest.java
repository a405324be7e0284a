/*
 * JUnit tests for the screens before play: the music setting, intro and title, the main menu with
 * its wrapping buttons, the help pages, the rising about text, exit, corner taps as soft keys, and
 * the depth order of Engine's queue. Each starts from Phone.start, in the music screen.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest
{
    MainCanvas canvas;

    @Before
    public void start() throws Exception {
        canvas = Phone.start();
    }

    @Test
    public void startsOnMusicThenIntroThenBlinkingTitle() {
        assertEquals(MainCanvas.STATE_SOUND_SETTINGS, MainCanvas.currentState);
        String drawn = Phone.frame();
        assertTrue(drawn, drawn.startsWith("音乐设置\n音乐\n开"));
        assertTrue(MainCanvas.soundOn);
        Phone.click(MainCanvas.KEY_RIGHT);
        assertTrue(Phone.frame().endsWith("关\n"));
        assertFalse(MainCanvas.soundOn);
        Phone.click(MainCanvas.KEY_LEFT);
        assertTrue(Phone.frame().endsWith("开\n"));
        assertTrue(MainCanvas.soundOn);
        Phone.click(MainCanvas.KEY_SOFT_LEFT);
        assertEquals(MainCanvas.STATE_INTRO_B, MainCanvas.currentState);
        // The intro lasts ten frames: after nine it is still showing, and the tenth moves to the
        // title.
        Phone.frames(9);
        assertEquals(MainCanvas.STATE_INTRO_B, MainCanvas.currentState);
        Phone.frame();
        assertEquals(MainCanvas.STATE_TITLE, MainCanvas.currentState);
        // The title text shows for two frames, then a frame draws nothing.
        assertEquals("按任意键继续\n", Phone.frame());
        assertEquals("按任意键继续\n", Phone.frame());
        assertEquals("", Phone.frame());
    }

    @Test
    public void anyKeyOpensTheMenuAndItsButtonsWrap() {
        Phone.toMenu();
        assertEquals(MainCanvas.STATE_MAIN_MENU, MainCanvas.currentState);
        Phone.press(MainCanvas.KEY_LEFT);
        // Left from the first of the four buttons wraps to index 3.
        assertEquals(3, MainCanvas.stepCounter);
        Phone.frame();
        // the exit button, frame 4 of the sheet drawn 8 px further left, and the pressed left arrow
        assertEquals(92, Engine.entries[1][1]);
        assertEquals(60, Engine.entries[1][9]);
        assertEquals(100, Engine.entries[2][9]);
        canvas.keyReleased(MainCanvas.KEY_LEFT);
        Phone.frame();
        assertEquals(99, Engine.entries[2][9]);
        // Key 6 from index 3 wraps to 0; right then key 4 returns to 0.
        Phone.click(MainCanvas.KEY_NUM6);
        assertEquals(0, MainCanvas.stepCounter);
        Phone.click(MainCanvas.KEY_RIGHT);
        Phone.click(MainCanvas.KEY_NUM4);
        assertEquals(0, MainCanvas.stepCounter);
    }

    @Test
    public void helpTurnsFourPagesAndReturns() {
        Phone.toMenu();
        Phone.click(MainCanvas.KEY_RIGHT);
        Phone.click(MainCanvas.KEY_FIRE);
        assertEquals(MainCanvas.STATE_HELP, MainCanvas.currentState);
        assertTrue(Phone.frame().startsWith("游戏帮助\n游戏描述\n"));
        // Help pages do not wrap: left on page 0 stays, and four rights stop at page 3.
        Phone.click(MainCanvas.KEY_LEFT);
        assertEquals(0, MainCanvas.stepCounter);
        for(int i = 0; i < 4; i++) {
            Phone.click(MainCanvas.KEY_RIGHT);
            Phone.frame();
        }
        assertEquals(3, MainCanvas.stepCounter);
        assertEquals("游戏帮助\n号键观察下方”\n<<\n", Phone.frame());
        Phone.click(MainCanvas.KEY_SOFT_RIGHT);
        assertEquals(MainCanvas.STATE_MAIN_MENU, MainCanvas.currentState);
        assertEquals(0, MainCanvas.stepCounter);
    }

    @Test
    public void aboutLinesRiseAndStartAgain() {
        Phone.toMenu();
        Phone.click(MainCanvas.KEY_LEFT);
        Phone.click(MainCanvas.KEY_LEFT);
        Phone.click(MainCanvas.KEY_NUM5);
        assertEquals(MainCanvas.STATE_ABOUT, MainCanvas.currentState);
        assertTrue(Phone.frame().startsWith("关于:\n游戏名称:\n"));
        // About lines start at y 320 and rise 2 px a frame; 241 frames in, stepCounter is back to
        // 0 and the next frame starts again from 320.
        assertEquals(320, Engine.entries[0][2]);
        Phone.frame();
        assertEquals(318, Engine.entries[0][2]);
        Phone.frames(239);
        assertEquals(0, MainCanvas.stepCounter);
        Phone.frame();
        assertEquals(320, Engine.entries[0][2]);
        Phone.click(MainCanvas.KEY_SOFT_LEFT);
        assertEquals(MainCanvas.STATE_MAIN_MENU, MainCanvas.currentState);
    }

    @Test
    public void exitDestroysTheMidlet() {
        Phone.toMenu();
        Phone.click(MainCanvas.KEY_LEFT);
        Phone.click(MainCanvas.KEY_FIRE);
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet);
    }

    @Test
    public void tapsOnTheBottomCornersActAsSoftKeys() {
        // A tap at the bottom middle does nothing; one at the bottom-left corner acts as the left
        // soft key.
        canvas.pointerPressed(120, 315);
        assertEquals(MainCanvas.STATE_SOUND_SETTINGS, MainCanvas.currentState);
        canvas.pointerPressed(2, 318);
        assertEquals(MainCanvas.STATE_INTRO_B, MainCanvas.currentState);
        Phone.frames(10);
        canvas.pointerPressed(2, 318);
        assertEquals("the title ignores taps", MainCanvas.STATE_TITLE, MainCanvas.currentState);
        // Key 0 counts as any key on the title.
        Phone.click(MainCanvas.KEY_NUM0);
        Phone.click(MainCanvas.KEY_RIGHT);
        Phone.click(MainCanvas.KEY_FIRE);
        // The bottom-right tap leaves help like the right soft key, and the bottom-left tap below
        // leaves about like the left soft key.
        canvas.pointerPressed(238, 310);
        assertEquals(MainCanvas.STATE_MAIN_MENU, MainCanvas.currentState);
        Phone.click(MainCanvas.KEY_RIGHT);
        Phone.click(MainCanvas.KEY_RIGHT);
        Phone.click(MainCanvas.KEY_FIRE);
        canvas.pointerPressed(36, 320);
        assertEquals(MainCanvas.STATE_MAIN_MENU, MainCanvas.currentState);
    }

    @Test
    public void theQueueDrawsByDepthAndKeepsTheQueueOrderOnTies() {
        MainCanvas.setState(MainCanvas.STATE_SPLASH);
        // Depths 3, 1, 1 sort to order 1, 2, 0: ascending, with the two depth-1 entries kept in
        // queue order, and the paint empties the queue.
        Engine.draw(Engine.TEXT, "c", 0, 0, 20, 0, 3);
        Engine.draw(Engine.TEXT, "a", 0, 0, 20, 0, 1);
        Engine.draw(Engine.TEXT, "b", 0, 0, 20, 0, 1);
        canvas.paint(Image.createImage(MainCanvas.SCREEN_WIDTH, MainCanvas.SCREEN_HEIGHT).getGraphics());
        assertEquals(0, Engine.count);
        assertArrayEquals(new int[] {1, 2, 0}, new int[] {Engine.order[0], Engine.order[1], Engine.order[2]});
    }
}
