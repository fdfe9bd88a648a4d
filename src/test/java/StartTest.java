import org.junit.Test;

public class StartTest extends PhoneTest {

    @Test
    public void logsServerLinesAndAnswersPing() throws Exception {
        send(":irc.test 001 tester :Welcome to the test network");
        waitUntil("welcome in the log", () -> Log.logger.text.toText(false, false, false)
                .equals(":irc.test 001 tester :Welcome to the test network"));
        send("PING :irc.test");
        assertLine("PONG :irc.test");
    }
}
