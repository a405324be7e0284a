import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

public class PurchaseTest
{
    MainCanvas canvas;

    @Before
    public void start() throws Exception {
        canvas = Phone.start();
    }

    @Test
    public void unpaidMessagesLeaveTheGameLocked() throws Exception {
        Phone.toService();
        assertEquals(MainCanvas.STATE_SERVICE, MainCanvas.currentState);
        assertTrue(Phone.frame().startsWith("发送第1条\n不含通信费\n"));
        Phone.sendOne();
        Phone.sendOne();
        assertEquals(MainCanvas.STATE_SERVICE, MainCanvas.currentState);
        // After two unpaid rounds the prompt must still name the first message, so failed sends
        // may not advance the count.
        assertTrue(Phone.frame().startsWith("发送第1条\n"));
        assertEquals(0, org.microemu.cldc.sms.Connection.sent.size());
        assertFalse(canvas.gameCompleted);
        assertEquals(0, RecordStore.openRecordStore("xlldmx", true).getNumRecords());
    }

    @Test
    public void threePaidMessagesActivateAndStartLevelOne() throws Exception {
        org.microemu.cldc.sms.Connection.paid = true;
        Phone.toService();
        Phone.sendOne();
        assertTrue(Phone.frame().startsWith("发送第2条\n"));
        Phone.sendOne();
        assertTrue(Phone.frame().startsWith("发送第3条\n"));
        Phone.sendOne();
        assertEquals(3, org.microemu.cldc.sms.Connection.sent.size());
        String[] message = (String[]) org.microemu.cldc.sms.Connection.sent.elementAt(2);
        assertEquals("sms://" + ResourceLoader.SERVICE_NUMBER, message[0]);
        assertEquals(ResourceLoader.MESSAGE_TEXT, message[1]);
        // The first byte of record 1 becomes 1 once the third paid send succeeds.
        assertEquals(1, RecordStore.openRecordStore("xlldmx", true).getRecord(1)[0]);
        assertEquals(MainCanvas.STATE_LEVEL_START, MainCanvas.currentState);
        // Two frames give the level-start state time to set levelNumber.
        Phone.frames(2);
        assertEquals(1, canvas.levelNumber);
    }

    @Test
    public void aSavedActivationSkipsThePurchaseScreens() throws Exception {
        Phone.activate();
        // the next start: a new canvas that reaches the main menu
        Phone.canvas = new MainCanvas();
        assertTrue(Phone.canvas.gameCompleted);
        // The new canvas keeps the saved activation, so 9 and then centre must go straight to
        // level start.
        MainCanvas.setState(MainCanvas.STATE_TITLE);
        Phone.click(MainCanvas.KEY_NUM9);
        Phone.click(MainCanvas.KEY_FIRE);
        assertEquals(MainCanvas.STATE_LEVEL_START, MainCanvas.currentState);
    }
}
