import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/** The log window's text view: wrapping, scrolling by message and by page, copying the selection. */
public class TextViewTest extends PhoneTest {

    static String selected() {
        return Log.logger.text.toText(false, false, false);
    }

    static String copy() throws Exception {
        press("Копировать");
        String text = waitFor(TextBox.class).getString();
        press("Назад");
        waitFor(Log.class);
        return text;
    }

    @Test
    public void wrapsScrollsAndCopies() throws Exception {
        press("Очистить");
        send("first");
        waitUntil("first message", () -> selected().equals("first"));
        key(Canvas.KEY_NUM1);
        assertEquals("first", copy());

        String words = "a long line that the view has to wrap at the spaces between its words onto rows";
        send(words);
        for (int i = 0; i < 40; i++) send("line " + i);
        waitUntil("last line", () -> selected().equals("line 39"));
        key(Canvas.KEY_NUM1);
        key(Log.logger.getKeyCode(Canvas.DOWN));
        // With the last argument true, the rows come joined by "%n%". A wrap after a space leaves
        // "%n% ", so replacing it gives the message back.
        String rows = Log.logger.text.toText(false, false, true);
        assertTrue(rows, rows.contains("%n% "));
        assertEquals(words, rows.replace("%n% ", " "));
        // The number of rows the long message takes.
        int longRows = rows.split("%n%").length;
        key(Log.logger.getKeyCode(Canvas.DOWN));
        assertEquals("line 0", copy());
        key(Log.logger.getKeyCode(Canvas.UP));
        assertEquals(words, copy());

        // The number of rows that fit on the screen.
        int page = Log.logger.getHeight() / Log.logger.lineHeight;
        key(Canvas.KEY_NUM1);
        key(Log.logger.getKeyCode(Canvas.RIGHT)); // to the message on the page's last row
        assertEquals("line " + (page - 2 - longRows), copy());
        key(Log.logger.getKeyCode(Canvas.RIGHT)); // a page on: the last row of the next page
        assertEquals("line " + (2 * page - 2 - longRows), copy());
        key(Log.logger.getKeyCode(Canvas.LEFT)); // a page back: the first row shown
        // Row page + 1, the first of the second page, holds line page - 1 - longRows.
        assertEquals("line " + (page - 1 - longRows), copy());
        key(Canvas.KEY_NUM7);
        assertEquals("line 39", copy());

        press("Очистить"); // a page on to a last message that runs past the page
        // page - 1 short lines put the long message on the page's last row, where it runs past the
        // page.
        for (int i = 1; i < page; i++) send("short " + i);
        send(words);
        waitUntil("the long message", () -> selected().equals(words));
        key(Canvas.KEY_NUM1);
        key(Log.logger.getKeyCode(Canvas.RIGHT));
        assertEquals(words, copy());
    }
}
