/*
 * Tests DCC in both directions against the running MIDlet. In the sending test, the test reads the
 * phone's offer from the IRC socket, connects to the port it names and compares the bytes
 * received. In the receiving tests, a loopback server socket offers a file, the test answers the
 * offer alert and picks a folder, and the saved file is checked.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Random;

import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/** DCC both ways: the test's sockets play the IRC server and the other side. */
public class DccTest extends PhoneTest {

    static byte[] bytes(int size) {
        byte[] data = new byte[size];
        // Seeded with the size, so a given size always yields the same bytes.
        new Random(size).nextBytes(data);
        return data;
    }

    @Test
    public void sendsTheChosenFile() throws Exception {
        byte[] data = bytes(70000);
        write(new File(CARD, "send.bin"), data);
        press("Отправить файл");
        waitFor(TextBox.class).setString("peer");
        press("OK");
        select("c/");
        select("send.bin");

        assertLine("NOTICE peer :DCC Send send.bin (" + InetAddress.getLocalHost().getHostAddress() + ")");
        String offer = fromPhone.readLine();
        // Takes the text after "DCC SEND " up to the closing \001 and splits it into name,
        // address, port and size.
        String[] args = offer.substring(offer.indexOf("DCC SEND ") + 9, offer.length() - 1).split(" ");
        assertEquals("PRIVMSG peer :\001DCC SEND send.bin", offer.substring(0, offer.indexOf(" " + args[1])));
        long ip = Long.parseLong(args[1]);
        // The address is one 32-bit number with the first octet in the top byte; for example,
        // 3232235777 gives 192.168.1.1.
        String address = (ip >> 24) + "." + (ip >> 16 & 255) + "." + (ip >> 8 & 255) + "." + (ip & 255);
        assertEquals(InetAddress.getLocalHost().getHostAddress(), address);
        assertEquals("" + data.length, args[3]);

        Socket peer = new Socket(address, Integer.parseInt(args[2]));
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        InputStream in = peer.getInputStream();
        for (int b; (b = in.read()) != -1;) received.write(b);
        peer.close();
        assertArrayEquals(data, received.toByteArray());
        // 70000 bytes is about 68.4 Kb, which the log shows as "68 Кб".
        waitUntil("sent size in the log", () -> Log.logger.text.toText(false, false, false).equals("68 Кб"));
    }

    /** Offers a file from a socket of the test and answers the offer alert with the given command. */
    ServerSocket offer(String name, int size, String answer) throws Exception {
        // Port 0 picks a free port; a backlog of 1 is enough for the one phone connection.
        ServerSocket peer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        send(":peer!p@localhost PRIVMSG tester :\001DCC SEND " + name + " 2130706433 " + peer.getLocalPort() + " " + size + "\001");
        press(answer);
        return peer;
    }

    @Test
    public void receivesIntoTheChosenFolder() throws Exception {
        // 300 bytes fit in one segment; 400000 bytes take 286 segments of up to 1400 bytes.
        for (int size : new int[] {300, 400000}) {
            byte[] data = bytes(size);
            File target = new File(CARD, "got" + size + ".bin");
            // Removes any file left over from an earlier run, so the check can't pass on old data.
            target.delete();
            ServerSocket peer = offer(target.getName(), size, "Да");
            Socket phone = peer.accept();
            // The bytes are written on their own thread while the test drives the folder dialog.
            // Write errors are ignored; the content check below decides the result.
            Thread sender = new Thread(() -> {
                try {
                    for (int at = 0; at < size; at += 1400) { // in segments, as a network carries them
                        phone.getOutputStream().write(data, at, Math.min(1400, size - at));
                        phone.getOutputStream().flush();
                        Thread.sleep(1);
                    }
                } catch (Exception e) {
                }
            });
            sender.start();
            select("c/");
            press("Сохранить здесь");
            waitUntil("received size in the log", () -> Log.logger.text.toText(false, false, false)
                    .equals(SizeFormatter.format(size)));
            assertArrayEquals(data, Files.readAllBytes(target.toPath()));
            phone.close();
            peer.close();
        }
    }

    @Test
    public void decliningOrCancellingWritesNothing() throws Exception {
        File target = new File(CARD, "declined.bin");
        offer(target.getName(), 10, "Нет").close();
        waitFor(Log.class);
        // Gives a wrongly started transfer time to create the file before it is checked.
        Thread.sleep(300);
        assertFalse(target.exists());

        ServerSocket peer = offer(target.getName(), 10, "Да");
        Socket phone = peer.accept();
        // Makes the read below fail after 5 s instead of hanging.
        phone.setSoTimeout(5000);
        press("Отмена"); // in the dialog that asks for the folder
        // -1 means the phone closed the connection after the cancel.
        assertEquals(-1, phone.getInputStream().read());
        waitUntil("not saved", () -> Log.logger.text.toText(false, false, false).endsWith("Файл не сохранён"));
        phone.close();
        peer.close();
    }
}
