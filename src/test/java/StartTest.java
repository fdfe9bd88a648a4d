/*
 * Checks that the phone logs server lines and answers PING, and that pausing and resuming the
 * MIDlet keeps the same socket and log window.
 */
import static org.junit.Assert.assertSame;

import java.net.SocketTimeoutException;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class StartTest extends PhoneTest {

    @Test
    public void logsServerLinesAndAnswersPing() throws Exception {
        send(":irc.test 001 tester :Welcome to the test network");
        waitUntil("welcome in the log", () -> Log.logger.text.toText(false, false, false)
                .equals(":irc.test 001 tester :Welcome to the test network"));
        send("PING :irc.test");
        assertLine("PONG :irc.test");
    }

    @Test
    public void resumingKeepsTheConnectionAndTheLog() throws Exception {
        Log log = Log.logger;
        MIDletAccess midlet = MIDletBridge.getMIDletAccess();
        midlet.pauseApp();
        midlet.startApp();
        // If no new connection arrives within 500 ms, accept times out, which proves the resume
        // did not reconnect.
        ircServer.setSoTimeout(500);
        try {
            ircServer.accept();
            throw new AssertionError("a second connection");
        } catch (SocketTimeoutException expected) {
        }
        send("PING :again");
        assertLine("PONG :again");
        // The same Log object shows that startApp did not rebuild the window.
        assertSame(log, Log.logger);
    }
}
