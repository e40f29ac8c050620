package com.velrerix.PhotoEditor.extended;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The text box laid over the picture in the text tool: the typed text, word-wrapped into a box
 * of width x height pixels, drawn in one of AppController.palette's colours. The same word
 * wrapping as WrappedText in the EditorEngine core, with the members the AppController core calls.
 */
class SelectionArea
{
    /** Size of the box in pixels; both stay between 15 and 150. */
    public short width, height;
    /** Index into AppController.palette of the text colour. */
    byte colorIndex;
    /**
     * Set once the box has been moved onto the layer (PhotoEditCanvas.clearSelectionLayer); the
     * layer is then rotated at half strength. reset() clears it.
     */
    boolean movedToLayer = false;

    private AppController owner;
    private Font font = null;
    private char text[] = null;
    private short textLength;
    private short lineCount;
    /** Start index and length of each wrapped line. */
    private short[] lineStarts;
    private short[] lineLengths;
    private short padding = 2;
    private boolean needsLayout;

    /**
     * maxLines fixes the size of both line arrays; the layout stops once that many lines are made.
     */
    public SelectionArea(AppController app, short maxLines, Font fontFace)
    {
        owner = app;
        lineStarts = new short[maxLines];
        lineLengths = new short[maxLines];
        // reset() only clears the counters and flags, so the box starts empty and hasSelection()
        // stays false until setText() is called.
        reset();
        font = fontFace;
        colorIndex = 0;
        width = 50;
        height = 50;
    }

    /**
     * 0, 1 and 2 pick the small, medium and large bold font; the text is then read again from the
     * text box, which also resets the box size.
     */
    public void setFontSize(int size)
    {
        // Any other size leaves the current font as it is, but the text is still read again from
        // the text box below.
        switch ((byte)size)
        {
        case 0:
            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
            break;
        case 1:
            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
            break;
        case 2:
            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
            break;
        }
        // setText() also puts the box back to 75x75, so changing the font size drops any width or
        // height the user set.
        short length = (short)owner.textBox.getChars(owner.textBuffer);
        setText(owner.textBuffer, length);
    }

    public void nextColor()
    {
        // Wraps past the last colour: with an 8-entry palette, index 7 becomes 0.
        colorIndex = (byte)((++colorIndex) % AppController.palette.length);
    }

    public void previousColor()
    {
        // Stepping back from index 0 wraps to the last palette entry.
        if (colorIndex > 0)
            --colorIndex;
        else
            colorIndex = (byte)(AppController.palette.length - 1);
    }

    public void adjustWidth(short increment)
    {
        short newWidth = (short)(width + increment);
        // A step that would leave the 15..150 range is dropped whole rather than clamped: a width
        // of 148 with an increment of 5 stays 148.
        if (newWidth >= 15 && newWidth <= 150)
        {
            width = newWidth;
            needsLayout = true;
        }
    }

    public void adjustHeight(short increment)
    {
        short newHeight = (short)(height + increment);
        if (newHeight >= 15 && newHeight <= 150)
        {
            height = newHeight;
            needsLayout = true;
        }
    }

    /**
     * Takes the text by reference (at most text.length characters), sets the box to 75x75 and
     * schedules a new layout.
     */
    public synchronized short setText(char text[], short length)
    {
        lineCount = 0;
        this.text = text;
        // textLength is the smaller of the requested length and the array size. A negative length
        // leaves textLength negative, so layoutLines() makes no lines and hasSelection() is false.
        textLength = (short)(text.length < length ? text.length : length);
        width = 75;
        height = 75;
        needsLayout = true;
        return textLength;
    }

    /**
     * Word-wraps the text at spaces, commas, semicolons, periods and newlines (newlines become
     * spaces) and grows the height, up to 150 pixels, to fit the lines.
     */
    synchronized void layoutLines()
    {
        needsLayout = false;
        lineCount = 0;
        if (textLength <= 0)
            return;
        short breakAt = -1;
        short x = padding;
        // The loop stops as soon as needsLayout is set again while it runs. The lines made so far
        // stay, and the next draw() lays the text out again.
        for (short iter = 0; iter < textLength && !needsLayout; ++iter)
        {
            if (text[iter] == ' ' || text[iter] == ',' || text[iter] == ';' || text[iter] == '.' || text[iter] == '\n')
            {
                // This writes into the caller's array, because setText() keeps it by reference and
                // does not copy it.
                if (text[iter] == '\n')
                    text[iter] = ' ';
                breakAt = iter;
            }
            x += font.charWidth(text[iter]);
            // A line ends when the running width passes the inner width of the box, width minus
            // padding, or when the last character is reached.
            if (x > width - padding || iter >= textLength - 1)
            {
                // Each line starts where the previous one ended, so together the lines cover the
                // text with no gaps.
                lineStarts[lineCount] = (short)(lineCount <= 0 ? 0 : lineStarts[lineCount - 1] + lineLengths[lineCount - 1]);
                // The last character still fits, so this line takes everything that is left.
                if (iter >= (textLength - 1) && x <= width - padding)
                    lineLengths[lineCount] = (short)(iter - lineStarts[lineCount] + 1);
                else if (breakAt < 0)
                {
                    // No break point: cut before the overflowing character, which then starts the
                    // next line.
                    lineLengths[lineCount] = (short)(iter - lineStarts[lineCount]);
                    --iter;
                }
                else
                {
                    lineLengths[lineCount] = (short)(breakAt - lineStarts[lineCount] + 1);
                    // The break character stays at the end of this line, and the loop's ++iter
                    // starts the next line just after it.
                    iter = breakAt;
                }
                ++lineCount;
                // State 40 (resizing the box) keeps the height the user chose.
                if ((lineCount + 1) * font.getHeight() + 2 * padding <= 150 && (lineCount + 1) * font.getHeight() + 2 * padding > height
                        && AppController.currentState != 40)
                    height = (short)((lineCount + 1) * font.getHeight() + 2 * padding);
                // Worked number: with a font 14 pixels high and padding 2, one line grows the
                // height to (1+1)*14+4 = 32. In state 40 the height is only kept at 16 or more.
                if (AppController.currentState == 40 && height < font.getHeight() + 2)
                    height = (short)(font.getHeight() + 2);
                // Layout stops when the line arrays are full or the next line would not fit the
                // height. Any text after that point is not drawn.
                if (lineCount >= lineStarts.length || (lineCount + 1) * font.getHeight() + 2 * padding > height)
                    return;
                breakAt = -1;
                x = padding;
            }
        }
    }

    /**
     * Pixel width of str in the medium bold system font, which also becomes the text's font; 20
     * if it cannot be measured.
     */
    public int measureWidth(String str)
    {
        int textWidth = 0;
        try
        {
            // Measuring also makes the medium bold font the text's font, and the next layout uses
            // it.
            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
            for (int i = 0; i < str.length(); i++)
            {
                textWidth += font.charWidth(str.charAt(i));
            }
        }
        catch (Exception e)
        {
            // A null str, or anything else that throws while measuring, gives the fixed width 20.
            return 20;
        }
        return textWidth;
    }

    /** True while the box holds text. */
    public boolean hasSelection()
    {
        return text != null && textLength > 0;
    }

    public synchronized void reset()
    {
        lineCount = 0;
        textLength = 0;
        needsLayout = false;
        movedToLayer = false;
    }

    /**
     * Draws the wrapped text with its top-left corner at x,y. A call that has to lay the text out
     * first draws nothing; the text appears on the next call.
     */
    public void draw(Graphics g, short x, short y)
    {
        if (needsLayout)
        {
            layoutLines();
            return;
        }
        // The caller's colour is saved here and restored after drawing.
        int color = g.getColor();
        g.setColor(AppController.palette[colorIndex]);
        g.setFont(font);
        for (int iter = 0; iter < lineCount; ++iter)
        {
            g.drawChars(text, lineStarts[iter], lineLengths[iter], x + padding, y + padding + iter * font.getHeight(),
                    Graphics.TOP | Graphics.LEFT);
        }
        g.setColor(color);
    }
}
