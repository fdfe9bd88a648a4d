/*
 * A full-screen canvas that keeps a scrolling, wrapped log of plain messages and errors and draws
 * it over a black background. log and error both go through add, which prefixes each message with
 * a colour character and a carriage return before handing it to the WrappedTextScroller. Keys and
 * drags near the right edge move the scroller and then repaint. add and paint are synchronized on
 * the canvas, so appending a line and drawing the lines do not run at the same time.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The main window: the server's lines and the program's messages.
 */
public final class Log extends Canvas {
    public static Log logger;
    int lineHeight;
    int gridColumns = 3;
    Font textFont;
    WrappedTextScroller text;

    public Log() {
        setTitle(jmIrc.text.get("log"));
        textFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Settings.fontSize);
        lineHeight = textFont.getHeight();
        text = new WrappedTextScroller(this, getWidth(), getHeight(), 0, 0, 0, true);
    }

    public final void log(String message) {
        // By the rule above add, 0x10 means foreground index 0 and background index 1.
        add((char) 0x10, message);
    }

    public final void error(String message) {
        // 0x14 gives foreground index 4 and background index 1, so errors differ from plain
        // messages only in foreground colour.
        add((char) 0x14, message);
    }

    /* colour: foreground in the low four bits, background in the next four */
    private synchronized void add(char color, String message) {
        // Checked before appending, so a reader who has scrolled back stays in place and is not
        // pulled to the bottom by new lines.
        boolean end = text.isAtEnd();
        text.appendWrapped(new String[] {color + "\r" + message});
        if (end) text.scrollToEnd();
        repaint();
    }

    protected final synchronized void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        text.drawLines(g);
    }

    protected final void keyPressed(int keyCode) {
        if (keyCode == KEY_NUM1) text.scrollToTop();
        else if (keyCode == KEY_NUM7) text.scrollToEnd();
        else {
            int action = getGameAction(keyCode);
            if (action == UP) text.scrollUp();
            else if (action == DOWN) text.scrollDown();
            else if (action == LEFT) text.pageUp();
            else if (action == RIGHT) text.pageDown();
        }
        repaint();
    }

    protected final void keyRepeated(int keyCode) {
        // A held key repeats the same scroll step as a single press.
        keyPressed(keyCode);
    }

    /* a drag on the scrollbar scrolls to that place */
    protected final void pointerDragged(int x, int y) {
        // The scrollbar strip is taken to be one line height wide at the right edge; drags
        // elsewhere are ignored.
        if (x >= getWidth() - lineHeight) {
            text.scrollToPosition(y);
            repaint();
        }
    }

    protected final void sizeChanged(int width, int height) {
        text.setArea(width, height, 0);
    }
}
