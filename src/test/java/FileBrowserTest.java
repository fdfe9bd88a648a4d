/*
 * Drives the file browser through the log window's files command: entering and leaving folders,
 * creating a folder, cancelling back to a log window that still takes commands, and opening a
 * sound file into a player form. wav builds a small valid WAV file for the last of these.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** The file browser, as the log window's files command opens it. */
public class FileBrowserTest extends PhoneTest {

    @Test
    public void entersAFolderAndGoesBackUp() throws Exception {
        new File(CARD, "music").mkdirs();
        press("Файлы");
        select("c/");
        select("music/");
        select("..");
        waitUntil("c/ listed", () -> indexOf((List) current(), "music/") != -1);
        select("..");
        // From c/, ".." goes up to the list of roots, which also holds e/.
        waitUntil("roots listed", () -> indexOf((List) current(), "e/") != -1);
    }

    @Test
    public void createsAFolder() throws Exception {
        // Deleting first means the folder must really be created by the browser; delete only
        // removes an empty folder.
        new File(CARD, "Фото").delete();
        press("Файлы");
        select("c/");
        press("Создать папку");
        ((TextField) waitFor(Form.class).get(0)).setString("Фото");
        press("Создать");
        waitUntil("new folder listed", () -> current() instanceof List && indexOf((List) current(), "Фото/") != -1);
        assertTrue(new File(CARD, "Фото").isDirectory());
    }

    @Test
    public void cancelGivesBackAWorkingLog() throws Exception {
        press("Файлы");
        waitFor(List.class);
        press("Отмена");
        waitFor(Log.class);
        press("Копировать");
        waitFor(TextBox.class);
    }

    @Test
    public void opensAFileWithCapitalsInItsName() throws Exception {
        write(new File(CARD, "Ring.WAV"), wav());
        press("Файлы");
        select("c/");
        select("Ring.WAV");
        // The player form is recognised by its three items; the first two checked here hold the
        // path and the content type, each ending in a newline.
        waitUntil("player form", () -> current() instanceof Form && ((Form) current()).size() == 3);
        Form player = (Form) current();
        assertEquals("Ring.WAV", player.getTitle());
        assertEquals("/c/Ring.WAV\n", ((StringItem) player.get(0)).getText());
        assertEquals("audio/x-wav\n", ((StringItem) player.get(1)).getText());
    }

    /** A tenth of a second of silence: 8 kHz, 8-bit mono PCM. */
    static byte[] wav() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes("RIFF");
        // Size after the first 8 bytes: 36 header bytes plus 800 data bytes. reverseBytes is
        // needed because DataOutputStream writes big-endian and WAV fields are little-endian.
        out.writeInt(Integer.reverseBytes(36 + 800));
        out.writeBytes("WAVEfmt ");
        out.writeInt(Integer.reverseBytes(16));
        // Format 1 (PCM), then 1 channel.
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeInt(Integer.reverseBytes(8000));
        // Byte rate 8000 = 8000 samples × 1 channel × 1 byte, then block align 1 and 8 bits per
        // sample.
        out.writeInt(Integer.reverseBytes(8000));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeShort(Short.reverseBytes((short) 8));
        out.writeBytes("data");
        out.writeInt(Integer.reverseBytes(800));
        // 128 is the midpoint of unsigned 8-bit samples, so these 800 samples are silence: 800 /
        // 8000 = 0.1 s.
        for (int i = 0; i < 800; i++) out.write(128);
        return bytes.toByteArray();
    }
}
