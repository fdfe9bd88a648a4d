/*
 * A base class that starts the real MIDlet under MicroEmulator's headless runner for each test,
 * with a local server socket playing the IRC server. start writes a JAD that points the phone at
 * that socket and waits for its connection and its log window. The helpers then read and send IRC
 * lines, poll the current screen, press commands by label, send keys and select file-browser
 * entries. press, select and key work through MIDletBridge's display access, the same way the
 * emulator delivers user input.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.junit.After;
import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the real MIDlet under MicroEmulator's Headless runner; a socket of the test plays the IRC server.
 */
public abstract class PhoneTest {
    /**
     * Root "c" of MicroEmulator's file system, where the tests place files for the browser.
     */
    static final File CARD = new File(System.getProperty("user.home"), ".microemulator/filesystem/c");

    ServerSocket ircServer;
    Socket irc;
    BufferedReader fromPhone;

    @Before
    public void start() throws Exception {
        start("memory");
        assertLine("NICK tester");
        assertLine("USER tester 0 * :jmIrc");
    }

    void start(String rms) throws Exception {
        ircServer = new ServerSocket(0);
        File jad = new File("target/test.jad");
        // The JAD properties give the phone this socket's port and the nick "tester".
        write(jad, ("Server: localhost\nPort: " + ircServer.getLocalPort() + "\nNick: tester\n").getBytes("UTF-8"));
        Headless.main(new String[] {"--usesystemclassloader", "--rms", rms,
                "--impl", "org.microemu.cldc.file.FileSystem", "--propertiesjad", jad.getPath(), "jmIrc"});
        // Blocks until the started MIDlet connects.
        irc = ircServer.accept();
        // A readLine that gets no line within 10 s fails instead of hanging the test.
        irc.setSoTimeout(10000);
        fromPhone = new BufferedReader(new InputStreamReader(irc.getInputStream(), "UTF-8"));
        waitFor(Log.class);
    }

    @After
    public void stop() throws Exception {
        irc.close();
        ircServer.close();
    }

    void assertLine(String expected) throws Exception {
        org.junit.Assert.assertEquals(expected, fromPhone.readLine());
    }

    void send(String line) throws Exception {
        irc.getOutputStream().write((line + "\r\n").getBytes("UTF-8"));
    }

    static void write(File file, byte[] data) throws Exception {
        file.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
    }

    static Displayable current() {
        return jmIrc.display.getCurrent();
    }

    static void waitUntil(String what, BooleanSupplier condition) throws Exception {
        // Polls every 10 ms and gives up after 1000 tries, about 10 s, naming the screen then
        // shown.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i == 1000) throw new AssertionError("no " + what + "; on screen: " + current());
            Thread.sleep(10);
        }
    }

    static <T> T waitFor(Class<T> type) throws Exception {
        waitUntil(type.getName(), () -> type.isInstance(current()));
        return type.cast(current());
    }

    /** Waits until every event sent to the display so far has been handled. */
    static void settle() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // callSerially runs after the events queued before it, so the latch opens once they are
        // handled. If it doesn't open within 10 s, the method simply returns.
        jmIrc.display.callSerially(done::countDown);
        done.await(10, TimeUnit.SECONDS);
    }

    static void key(int keyCode) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        settle();
    }

    /** Chooses the command of this label, once the screen shown has it, as a soft key or the menu does. */
    static void press(String label) throws Exception {
        waitUntil("command " + label, () -> command(current(), label) != null);
        Displayable screen = current();
        MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(command(screen, label), screen);
    }

    static Command command(Displayable screen, String label) {
        try {
            // getCommands is not public, so it is reached by reflection. Any failure returns null,
            // which makes press wait until it times out.
            Method commands = Displayable.class.getDeclaredMethod("getCommands");
            commands.setAccessible(true);
            for (Object c : (Vector<?>) commands.invoke(screen)) {
                if (((Command) c).getLabel().equals(label)) return (Command) c;
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /** Selects the entry of this name in the file browser's list once it is listed. */
    static void select(String name) throws Exception {
        waitUntil(name, () -> current() instanceof List && indexOf((List) current(), name) != -1);
        // The list may still be filling, so a short pause lets it finish before the index is
        // taken.
        Thread.sleep(50); // the browser's thread fills the list an entry at a time
        List list = (List) current();
        list.setSelectedIndex(indexOf(list, name), true);
        press("Выбрать");
    }

    static int indexOf(List list, String name) {
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(name)) return i;
        }
        return -1;
    }
}
