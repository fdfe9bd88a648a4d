/*
 * Keeps a fixed-size ring of wrapped display rows, draws the visible part with a selection
 * highlight and a scrollbar, and moves the selection one message at a time. appendWrapped splits
 * each incoming message of attribute-tagged segments into rows that fit the area width and pushes
 * them through addLine, which overwrites the oldest row once the ring is full. A row whose first
 * segment text begins with '\r' starts a message, and the navigation methods widen the selection
 * from such a row up to the row before the next one. Logical row i lives in slot (i + head +
 * emptySlots) % capacity. That is simply i until the ring fills, and counts from the oldest row
 * afterwards.
 */
import java.io.UTFDataFormatException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class WrappedTextScroller {
    /**
     * Each row is an array of segments. The first char of a segment is a packed attribute (bits
     * 0-3 foreground index, 4-7 background index, 8-11 font style, and a 0x800 flag that is
     * cleared before use); the rest is its text.
     */
    private String[][] lines;
    /**
     * Logical indices of the first and last row of the selected message, or -1 when nothing is
     * selected.
     */
    private int selStart = -1, selEnd = -1;
    /**
     * Logical index of the top visible row.
     */
    private int scrollOffset = 0;
    /**
     * Count of unused slots. capacity - emptySlots is the number of stored rows, and zero here
     * means the ring is full.
     */
    private int emptySlots = 0;
    private final int capacity;
    /**
     * Physical slot the next row is written to.
     */
    private int head;
    private boolean scrollbarVisible = true;
    private int areaLeft;
    private int areaTop;    
    private int areaWidth;
    private int areaHeight;
    private int visibleRows;        
    private Log owner;
    /**
     * Y coordinate of the band where drawGrid draws its column dividers.
     */
    private int gridY;
    /**
     * One row of ARGB pixels painted under selected rows when translucent selection is on.
     */
    private int[] rowBuffer;

    public WrappedTextScroller(Log parent, int width, int height, int top, int gridY, int left, boolean scrollbar) {
        owner = parent;
        areaLeft = left; areaTop = top; areaWidth = width; areaHeight = height;
        visibleRows = areaHeight / owner.lineHeight;
        this.gridY = gridY;
        this.capacity = Settings.historySize;
        clear();
        if(TextUtil.canDrawRgb()) {
              if(Settings.translucentSelection) {
                rowBuffer = new int[width];
                // An ARGB value with alpha 0x50, so drawRGB blends it over the rows instead of
                // covering them.
                int rowColor = 0x50C0C0D0;
                for(int i=0;i<width;i++) {
                        rowBuffer[i] = rowColor;
                }
              }
     	}        
    }

    
    public final void setArea(int width, int height, int top) {
        // Sampled before the resize, so a view that follows the newest row keeps following it.
        boolean wasEnd = isAtEnd();
        areaHeight = height;
        areaWidth = width;
        areaTop = top;
        visibleRows = areaHeight / owner.lineHeight;
        // The buffer only grows. New slots copy its first pixel, which holds the same uniform
        // colour.
        if (rowBuffer != null && rowBuffer.length < width) {
            int[] wider = new int[width];
            for (int i = 0; i < width; i++) wider[i] = rowBuffer[0];
            rowBuffer = wider;
        }
        if(wasEnd) {
            scrollToEnd();
        }
    }
    
    
    public final boolean scrollDown(){
        // Nothing moves when the selection already ends at the last row and the view already shows
        // it.
        if (selEnd >= capacity - emptySlots - 1 && scrollOffset + visibleRows >= capacity - emptySlots) return false;
        // While the selected message continues below the view, the view scrolls one row and the
        // selection stays put, so a tall message is revealed one row at a time.
        if (selEnd + 1 > scrollOffset + visibleRows) {
              scrollOffset++;
              return true;
        }        
        // Moves the selection to the next message: it starts right after the old end, and selEnd
        // walks forward to the next '\r' row or the row count. For example, with 10 rows, messages
        // at 0, 3 and 7 and rows 3..6 selected, this selects rows 7..9.
        selStart = ++selEnd;
        selEnd++;
        while (selEnd < capacity - emptySlots && lines[(selEnd + head + emptySlots) % capacity][0].charAt(1) != '\r') selEnd++;
        // The scan stops on the next message's first row or one past the last row, so stepping
        // back one gives this message's last row.
        if (selEnd <= capacity - emptySlots) selEnd--;
        // Brings the new message's first row into view.
        if (selStart + 1 > scrollOffset + visibleRows) scrollOffset++;        
        return true;
    }

    public final boolean scrollUp() {
        if (selStart <= 0 && scrollOffset <= 0) return false;
        // Mirrors scrollDown: while the selected message begins above the view, scroll up one row
        // before moving the selection.
        if (selStart < scrollOffset) {
            scrollOffset--;
            return true;
        }        
        // The row above the old start is the previous message's last row; selStart then walks back
        // to its '\r' row or to 0.
        selEnd = --selStart;
        while (selStart > 0 && lines[(selStart + head + emptySlots) % capacity][0].charAt(1) != '\r') selStart--;
        if (selEnd < scrollOffset) scrollOffset--;
        return true;
    }
    
    public final boolean pageDown(){
        // When the view already reaches the last row, paging jumps straight to the end.
        if (scrollOffset + visibleRows >= capacity - emptySlots) return scrollToEnd();
        // The view advances a page only when the selected message covers the bottom visible row.
        // Otherwise this press just moves the selection to the message on that row.
        if (selStart <= scrollOffset + visibleRows - 1 && selEnd >= scrollOffset + visibleRows - 1) scrollOffset += visibleRows;
        if (scrollOffset + visibleRows >= capacity - emptySlots) return scrollToEnd();
        // Selects the whole message that contains the bottom visible row.
        selStart = selEnd = scrollOffset + visibleRows - 1;
        while (selStart > 0 && lines[(selStart + head + emptySlots) % capacity][0].charAt(1) != '\r') selStart--;
        selEnd = selStart + 1;
        while (selEnd < capacity - emptySlots && lines[(selEnd + head + emptySlots) % capacity][0].charAt(1) != '\r') selEnd++;
        if (selEnd <= capacity - emptySlots) selEnd--;
        return true;
    }

    public final boolean pageUp() {
        if (scrollOffset == 0) return scrollToTop();
        // Same two-step rule as pageDown, keyed to the top visible row.
        if (selStart <= scrollOffset && selEnd >= scrollOffset) scrollOffset -= visibleRows;
        if (scrollOffset < 0) return scrollToTop();
        selStart = selEnd = scrollOffset;
        while (selStart > 0 && lines[(selStart + head + emptySlots) % capacity][0].charAt(1) != '\r') selStart--;
        selEnd = selStart + 1;
        while (selEnd < capacity - emptySlots && lines[(selEnd + head + emptySlots) % capacity][0].charAt(1) != '\r') selEnd++;
        if (selEnd <= capacity - emptySlots) selEnd--;
        return true;
    }

    public final boolean scrollToEnd() {
        // Shows the last page, clamped at zero when fewer rows are stored than fit.
        scrollOffset = capacity - emptySlots - visibleRows;
        if (scrollOffset < 0) {
            scrollOffset = 0;
        }
        // Selects the newest message; with an empty ring both ends stay -1.
        selStart = selEnd = capacity - emptySlots - 1;
        while (selStart > 0 && lines[(selStart + head + emptySlots) % capacity][0].charAt(1) != '\r') selStart--;
        return true;
    }

    public final boolean scrollToTop(){
        if (scrollOffset == 0 && selStart == 0) return false;
        selStart = selEnd = scrollOffset = 0;
        selEnd++;
        while (selEnd < capacity - emptySlots && lines[(selEnd + head + emptySlots) % capacity][0].charAt(1) != '\r') selEnd++;
        if (selEnd <= capacity - emptySlots) selEnd--;
        return true;
    }
    
    /**
     * Rebuilds the selected message as one string. With style, bold, italic and underline changes
     * emit the toggle markers %b%, %i% and %u%. A colour change emits %c% and a two-digit
     * foreground, then a comma and two-digit background only when the background changed on a
     * segment after the first; foreground 3 with a new background 7 gives "%c%03,07". preserve
     * puts %n% between rows, and encode keeps the four control characters that drawLines
     * interprets.
     */
    public final String toText(boolean style, boolean encode, boolean preserve) {
        String text = "";
        int old_fg = -1;
        int old_bg = -1;
        boolean bold_on = false, italic_on = false, underlined_on = false;
        boolean defColor = false;
        if (selStart == -1 || selEnd == -1) return "";
        for (int a = selStart; a <= selEnd; a++) {
            // Same slot mapping as the navigation code: oldest-first once the ring is full, and a
            // direct index before that.
            String[] line = lines[emptySlots == 0 ? (a + head) % capacity : a];
            if (a > selStart && preserve) {
                text += "%n%";
                // Forgetting the colours after a row break forces a fresh colour code on the next
                // row.
                old_fg = -1;
                old_bg = -1;
            }
            for (int b = 0; b < line.length; b++) {
                int color = line[b].charAt(0);
                String t = line[b].substring(1);
                t = TextUtil.unescape(t);
                // Drops the '\r' message-start marker so it does not appear in the text.
                if (t.charAt(0) == '\r') t = t.substring(1);
                if (!encode) {
                     t = TextUtil.removeAll(t, new String[]{"\u0019", "\u001a", "\u0017", "\u0018"});
                }
                if (style) {
                    if ((color & 0x100) != 0) {
                        if (!bold_on) {
                            text += "%b%";
                            bold_on = true;
                        }
                    } else if (bold_on) {
                        text += "%b%";
                        bold_on = false;
                    }
                    if ((color & 0x200) != 0) {
                        if (!italic_on) {
                            text += "%i%";
                            italic_on = true;
                        }
                    } else if (italic_on) {
                        text += "%i%";
                        italic_on = false;
                    }
                    if ((color & 0x400) != 0) {
                        if (!underlined_on) {
                            text += "%u%";
                            underlined_on = true;
                        }
                    } else if (underlined_on) {
                        text += "%u%";
                        underlined_on = false;
                    }
                    int fgColor = color & 0x0F;
                    int bgColor = (color >> 4) & 0x0F; 
                    if (old_fg != fgColor || old_bg != bgColor) {
                        // An attribute with every low 16 bit set apart from 0x800 stands for the
                        // default colour and is written as a bare %c%%c% pair.
                        defColor = (color & ~0x800) == (0xFFFF & ~0x800);
                        text += "%c%" + (defColor ? "%c%" : ((fgColor < 10 ? "0" + fgColor : "" + fgColor) + (old_bg != bgColor && b > 0 ? "," + (bgColor < 10 ? "0" + bgColor : "" + bgColor) : "")));
                    }
                    old_fg = fgColor; old_bg = bgColor;
                }
                text += t;
            }
        }
        // Closes any colour still open at the end, unless the last change was to the default.
        return text + (style && !defColor ? "%c%" : "");
    }

    public final boolean isAtEnd() {
        // True when the selection's last row is the newest stored row.
        if (selEnd == capacity - emptySlots - 1) return true;
        else return false;
    }

    private void addLine(String[] text) {
        lines[head] = text;
        head = (head + 1) % capacity;
        // When the ring is full, the new row overwrote the oldest, so every logical index drops by
        // one. The view and selection are shifted with it to stay on the same rows.
        if (emptySlots > 0) emptySlots--;
        else {
            if (selEnd > 0) {
                scrollOffset--;
                if (scrollOffset < 0) scrollOffset = 0;
                selStart--;
                if (selStart < 0) selStart = 0;
                selEnd--;                
            }
        }
    }



    /**
     * Wraps one message. Each segment's attribute char is stripped in place in the caller's array,
     * and its words are measured in that segment's font style. A row is emitted each time the next
     * word would pass areaWidth - 5 pixels, and rows after a word break usually begin with a
     * carried-over space.
     */
    public final void appendWrapped(String[] text) {
        Vector v = new Vector();
        String words[];
        String newWord = null, before = null;
        Vector colors = new Vector();
        Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Settings.fontSize);
        int width = 0;
        boolean lineEndsWithSpace = false;
        for (int a = 0; a < text.length; a++) {
            newWord = null; before = null;
            char color = text[a].charAt(0);
            text[a] = text[a].substring(1);
            // Clears the 0x800 flag so that bits 8-11 give a valid Font style.
            if ((color & 0x800) == 0x800) color ^= 0x800;
            f = Font.getFont(Font.FACE_SYSTEM, (color >> 8) & 0x0F, Settings.fontSize);
            words = TextUtil.split(text[a], " ");
            for(int b = 0; b < words.length; b++) {
                if (newWord == null) {
                    newWord = words[b];
                    if (width + f.stringWidth(newWord) > areaWidth - 5) {
                        // A word is cut mid-word only when the previous segment did not end with a
                        // space, meaning it continues text already on the row. Otherwise the row
                        // ends at the segment boundary and the word moves whole to the next row.
                        if(!lineEndsWithSpace) {
                            // The following loop stops at the first prefix length that reaches the
                            // limit, so the prefix one char shorter, which is used below, still
                            // fits.
                            int fitted = 1;
                            while (width + f.stringWidth(newWord.substring(0, fitted)) < areaWidth - 5) fitted++;
                            int count = 0;
                            // Pulls the cut point back by up to three characters while the prefix
                            // fails an encode/decode round trip in Settings.charset, so the cut
                            // falls where the prefix converts without error.
                            while (count < 3 && fitted > 0) {
                                try {                                
                                TextUtil.decode(TextUtil.encode(newWord.substring(0, fitted - 1), Settings.charset), false);                                
                     		}catch (UTFDataFormatException exc) {
                                    count++;
                                    fitted--;
                                    continue;
                                }
                                break;
                            }
                            // With fitted forced back to 1, before becomes empty and the whole
                            // word goes to the next row.
                            if (fitted <= 0) fitted = 1;
                            before = newWord.substring(0, fitted - 1);
                            newWord = newWord.substring(fitted - 1);
                        } else {
                            before = "";
                            newWord = " " + newWord;
                        }
                        width = 0;
                    }
                    width += f.stringWidth(newWord);
                } else {
                    // If the word plus its separating space would overflow, the words so far
                    // become the finished part and the new row starts with " " + word.
                    if (width + f.stringWidth(" " + words[b]) > areaWidth - 5) {
                        before =  newWord;
                        newWord = " " + words[b];
                        width = f.stringWidth(newWord);
                    } else {
                        newWord = newWord + " " + words[b];
                        width += f.stringWidth(" " + words[b]);
                    }
                }
                // Flushes a finished row made of the pending segments plus before, each prefixed
                // with its attribute char. If the carried word is still wider than a whole row, it
                // is cut again with the width starting at zero, so one long word can span several
                // rows.
                while (before != null) {
                    if (!before.equals("")) {
                        v.addElement(before);
                        colors.addElement(new Character(color));
                    }
                    String t[] = new String[v.size()];
                    for (int o = 0; o < t.length; o++) {
                        t[o] = ((Character) colors.elementAt(o)).charValue() + ((String) v.elementAt(o));
                    }
                    addLine(t);
                    v.removeAllElements();
                    colors.removeAllElements();
                    if (f.stringWidth(newWord) > areaWidth - 5) {
                        int fitted = 1;
                        while (f.stringWidth(newWord.substring(0, fitted)) < areaWidth - 5) fitted++;
                        int count = 0;
                        while (count < 3 && fitted > 0) {
                            try {                                
                                TextUtil.decode(TextUtil.encode(newWord.substring(0, fitted - 1), Settings.charset), false);
                     		} catch (UTFDataFormatException exc) {
                                count++;
                                fitted--;
                                continue;
                            }
                            break;
                        }
                        if (fitted <= 0) fitted = 1;
                        before = newWord.substring(0, fitted - 1);
                        newWord = newWord.substring(fitted - 1);
                        width = f.stringWidth(newWord);
                    } else {
                        before = null;
                    }
                }
            }
            // The segment's unfinished row part stays pending, so the next segment can continue on
            // the same row.
            v.addElement(newWord);
            colors.addElement(new Character(color));
            // Remembered so the next segment knows whether its first word may be cut and joined or
            // must move whole.
            lineEndsWithSpace = newWord.length() > 0 && newWord.charAt(newWord.length() - 1) == ' ';
        }
        // Emits the last, partly filled row of the message.
        if (v.size() > 0 && colors.size() > 0) {
            String t[] = new String[v.size()];
            for (int o = 0; o < t.length; o++) {
                t[o] = ((Character) colors.elementAt(o)).charValue() + ((String) v.elementAt(o));
            }
            addLine(t);
            v.removeAllElements();
            colors.removeAllElements();
        }
    }

    /**
     * Outlines touch regions. A cell is the line height or areaWidth / 15, whichever is larger;
     * width 240 with line height 14 gives 16. Mirrored top and bottom bands are split two cells
     * from the left and three from the right, one line runs full height one cell from the right
     * edge, and the middle band has dividers one and two cells in from each side.
     */
    private void drawGrid(Graphics g) {
        int cell = owner.lineHeight;        
        if(cell < areaWidth/15) cell = areaWidth/15;
        g.setColor(180, 180, 255);
        
        g.drawLine(cell<<1,areaTop+cell,areaWidth-cell*3,areaTop+cell);
        g.drawLine(0,areaTop,areaWidth,areaTop);
        g.drawLine(0,areaTop+(cell<<1),cell<<1,areaTop+(cell<<1));
        g.drawLine(cell<<1,areaTop,cell<<1,areaTop+(cell<<1));
        g.drawLine(areaWidth-cell*3,areaTop+(cell<<1),areaWidth-cell,areaTop+(cell<<1));
        g.drawLine(areaWidth-cell*3,areaTop,areaWidth-cell*3,areaTop+(cell<<1));
        
        g.drawLine(cell<<1,areaTop+areaHeight-cell,areaWidth-cell*3,areaTop+areaHeight-cell);
        g.drawLine(0,areaTop+areaHeight,areaWidth,areaTop+areaHeight);
        g.drawLine(0,areaTop+areaHeight-(cell<<1),cell<<1,areaTop+areaHeight-(cell<<1));
        g.drawLine(cell<<1,areaTop+areaHeight-(cell<<1),cell<<1,areaTop+areaHeight);
        g.drawLine(areaWidth-cell*3,areaTop+areaHeight-(cell<<1),areaWidth-cell,areaTop+areaHeight-(cell<<1));
        g.drawLine(areaWidth-cell*3,areaTop+areaHeight-(cell<<1),areaWidth-cell*3,areaTop+areaHeight);
        
        g.drawLine(cell,areaTop+(cell<<1),cell,areaTop+areaHeight-(cell<<1));
        g.drawLine(areaWidth-(cell<<1),areaTop+(cell<<1),areaWidth-(cell<<1),areaTop+areaHeight-(cell<<1));
        g.drawLine(areaWidth-cell,areaTop,areaWidth-cell,areaTop+areaHeight);
        g.drawLine(areaWidth-(cell<<1),areaTop+areaHeight-cell,areaWidth-cell,areaTop+areaHeight-cell);   
        g.drawLine(areaWidth-(cell<<1),areaTop+areaHeight-cell,areaWidth-(cell<<1),areaTop+areaHeight);
        
        // Splits the row at gridY into owner.gridColumns equal columns; integer division leaves
        // any remainder in the last column.
        int w = areaWidth / owner.gridColumns;
        for (int i = 1; i < owner.gridColumns; i++) {
            g.drawLine(i * w, gridY, i * w, gridY + owner.lineHeight - 1);
        }
    }

    public final boolean scrollToPosition(int position){
        // Maps a thumb position on the track (0 to areaHeight - lineHeight) to a top row,
        // inverting the scrollbar formula in drawLines. With 100 rows, 10 visible, area height 150
        // and line height 15, position 67 gives 67 * 90 / 135 = 44.
        int scroll = (position * (capacity - emptySlots - visibleRows)) / (areaHeight - owner.lineHeight);
        if (scroll == scrollOffset) return false;
        // Moving down selects the message at the new bottom row; moving up selects the one at the
        // new top row.
        if (scroll > scrollOffset) {
            scrollOffset = scroll;
            selStart = selEnd = scroll + visibleRows - 1;
        }
        if (scroll < scrollOffset) {
             scrollOffset = scroll;
             selStart = selEnd = scroll;
        }
        while (selStart > 0 && lines[(selStart + head + emptySlots) % capacity][0].charAt(1) != '\r') selStart--;
        selEnd = selStart + 1;
        while (selEnd < capacity - emptySlots && lines[(selEnd + head + emptySlots) % capacity][0].charAt(1) != '\r') selEnd++;
        if (selEnd <= capacity - emptySlots) selEnd--;
        // Snaps to scrollToEnd when the target view reaches the last row.
        if (scrollOffset + visibleRows >= capacity - emptySlots) return scrollToEnd();
        return true;
    }

    public final void drawLines(Graphics g) {
    	g.setFont(owner.textFont);
        g.setColor(TextUtil.color(0));

        int closeCount = 0, closeModifier = 0;
        int openCount = 0, openModifier = 0;
        for (int a = 0; a < visibleRows; a++) {
            int x = 1 + areaLeft;
            // Wraps modulo the array length. Before the ring fills this is just scrollOffset + a,
            // and the null check stops at the first unused slot.
            int index = (head + emptySlots + scrollOffset + a) % lines.length;
            String[] curLine;
            if ((curLine = lines[index]) == null) break;
            // Continuation rows whose text starts with a space are shifted by one space width. The
            // space itself is dropped when the first segment is drawn.
            if (curLine[0].charAt(1) == ' ') x += g.getFont().stringWidth(" ");
            boolean isSelected = a >= selStart - scrollOffset && a <= selEnd - scrollOffset;
            if (isSelected) {
                if (TextUtil.canDrawRgb()) {
          		    if(Settings.translucentSelection) {
                        // A scanlength of 0 makes every pixel row reuse the same rowBuffer row, so
                        // one row of pixels fills the full line height.
                        g.drawRGB(rowBuffer, 0, 0, areaLeft, areaTop + a * owner.lineHeight, areaWidth, owner.lineHeight, true);
                    } else {
                         g.setColor(56, 56, 78);
          		         g.fillRect(areaLeft, areaTop + a * owner.lineHeight, areaWidth, owner.lineHeight);
                    } 
                } else {
                     g.setColor(56, 56, 78);
          		     g.fillRect(areaLeft, areaTop + a * owner.lineHeight, areaWidth, owner.lineHeight);
         		}
                g.setColor(75, 75, 96);                
                // Edges are drawn only on the selection's first and last rows, framing the whole
                // message.
                if (a == selStart - scrollOffset) g.drawLine(areaLeft, areaTop + a * owner.lineHeight, areaWidth - 1, areaTop + a * owner.lineHeight);
                if (a == selEnd - scrollOffset) g.drawLine(areaLeft, areaTop + (a + 1) * owner.lineHeight - 1, areaWidth - 1, areaTop + (a + 1) * owner.lineHeight - 1);
            }
            for (int b = 0; b < curLine.length; b++) {
                int color = curLine[b].charAt(0);
                if ((color & 0x800) == 0x800) color ^= 0x800;
                String text = curLine[b].substring(1);
                // The marker is the first text char, or the second when a continuation row begins
                // with a space.
                char ch = text.charAt(0);
                if (ch == ' ' && text.length() > 1) ch = text.charAt(1);
                if (ch == '\r' || ch == '\u0019' || ch == '\u001a' || ch == '\u0017' || ch == '\u0018') {
                    // Strips the marker but keeps a leading space.
                    if (text.charAt(0) == ' ') text = ' ' + text.substring(2);
                    else text = text.substring(1);
                }
                if (ch == '\r') closeCount = closeModifier = openCount = openModifier = 0;
                if (ch == '\u0019') openCount++;
                if (ch == '\u001a') closeCount++;
                if (closeCount > openCount) closeCount--;
                if (ch == '\u0017') openModifier++;
                if (ch == '\u0018') closeModifier++;
                if (closeModifier > openModifier) closeModifier--;
                if (!text.equals("")) {
                    if (text.charAt(0) == ' ' && b == 0) text = text.substring(1);
                    int newColor = color;
                    if ((openCount > closeCount) && (isSelected || Settings.underlineMode == 2)) newColor |= 0x400;
                    g.setFont(Font.getFont(Font.FACE_SYSTEM, (newColor >> 8) & 0x0F, Settings.fontSize));
                    // A segment's background is filled only on unselected rows and only if its
                    // palette entry is nonzero, so the selection highlight shows through.
                    if (!isSelected && TextUtil.color((color >> 4) & 0x0F) != 0) {
                        g.setColor(TextUtil.color((color >> 4) & 0x0F));
                        g.fillRect(x, areaTop + a * owner.lineHeight, g.getFont().stringWidth(text), owner.lineHeight);
                    }
                    if ((openCount > closeCount) && (isSelected || Settings.underlineMode == 2)) g.setColor(TextUtil.color(12));
                    else g.setColor(TextUtil.color(color & 0x0F));
                    try {
                        if (openModifier > closeModifier && isSelected) {
                            text = TextUtil.decode(TextUtil.encode(text, Settings.charset), true);
                        }
                    } catch (UTFDataFormatException exc) {
                    }
                    g.drawString(text, x, areaTop + a * owner.lineHeight, Graphics.LEFT | Graphics.TOP);
                    x += g.getFont().stringWidth(text);
                }
            }
        }
        if (Controls.showTouchGrid) drawGrid(g);
        if (scrollbarVisible && capacity - emptySlots > visibleRows) {
            // Scales scrollOffset over the track. With 100 rows, 10 visible, area height 150 and
            // line height 15, offset 45 gives 45 * 135 / 90 = 67.
            int scrollPosition = scrollOffset * (areaHeight - owner.lineHeight) / (capacity - emptySlots - visibleRows);
            g.setColor(0x36, 0x10, 0x00);
            g.fillRect(areaWidth - 3, areaTop, 3, areaHeight);
            g.setColor(255, 32, 0);
            g.fillRect(areaWidth - 3, areaTop + scrollPosition, 3, owner.lineHeight - 1);
            g.setColor(160, 32, 0);
            g.fillRect(1 + areaWidth - 3, 2 + areaTop + scrollPosition, 2, owner.lineHeight - 1 - 1);
            g.setColor(224, 32, 0);
            g.drawLine(1 + areaWidth - 3, 2 + areaTop + scrollPosition, 1 + areaWidth - 3, areaTop + scrollPosition + 1 + owner.lineHeight - 1 - 2);
            g.setColor(64, 32, 0);
            g.drawRect(areaWidth - 3, areaTop + scrollPosition, 3, owner.lineHeight - 1);
            System.gc();
        }
    }

    /**
     * Drops all rows by allocating a fresh ring, and resets the selection and scroll position.
     */
    public final void clear() {
        lines = new String[capacity][];
        emptySlots = capacity;
        selStart = selEnd = -1;
        head = 0;
        scrollOffset = 0;
        System.gc();
    }

}
