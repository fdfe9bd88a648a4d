import static org.junit.Assert.assertEquals;

import java.io.File;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The loading screen's tick count, kept in the record store from one start to the next. */
public class SplashTest extends PhoneTest {

    @Test
    public void nextStartGetsTheTicksOfTheLast() throws Exception {
        stop();
        // With the file store deleted, no ticks are saved yet, as on a first start.
        new File(System.getProperty("user.home"), ".microemulator/suite-null/jmIrc.rs").delete(); // a first start
        start("file");
        RecordStore store = RecordStore.openRecordStore("jmIrc", false);
        // Record 1 holds the tick count as decimal text.
        int stored = Integer.parseInt(new String(store.getRecord(1)));
        store.closeRecordStore();
        stop();
        start("file");
        assertEquals(stored, Settings.splashTicks);
    }
}
