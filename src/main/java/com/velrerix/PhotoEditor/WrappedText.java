package com.velrerix.PhotoEditor;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A transient data structure that holds text that should be displayed
 * word-wrapped (on multiple lines). Pseudo-multiline strings should be entered
 * into the <tt>text</tt> array as any-delimited characters, and
 * <tt>setText</tt> should be invoked to initiate a layout of the text's
 * word-wrapped dimensions. <tt>paint</tt> can then be used to draw the string.
 */
class WrappedText
{
	/**
	 * When useImage is set, paint draws from image instead of laying out characters.
	 */
	Image image = null;
	boolean useImage = false;
	 int imageOffset = 0;
	 
    /* [UTILITIES] ================================================ */
    /** Find layout size */
    public short maxWidth, height;
    private EditorEngine owner;
    /* [DATA STRUCTURES] ========================================== */
    char text[] = null;
    short textLength;
    /** Number of newly-made lines */
    short lineCount;
    /** Start index of each wrapped line */
    short[] lineStarts;
    /** Length of each wrapped line */
    short[] lineLengths;
    byte colorIndex;
    short padding = 2; 

    /**
     * Creates a new word-wrapping structure.
     * 
     * @param maxlines
     *            maximum number of unique lines for text
     */
    Font font = null;
    /**
     * maxlines fixes the size of both line arrays; the layout stops once that many lines are made.
     */
    public WrappedText(EditorEngine editor, short maxlines, Font fontFace)
    {    
    	owner = editor;
        lineStarts = new short[maxlines];
        lineLengths = new short[maxlines];
        reset();
        font = fontFace;
        colorIndex = 0;
        maxWidth = 50;
        height = 50;
    }
    
    public void setFontSize(int size)
    {
	
    	// Sizes other than 0, 1 and 2 keep the current font, but the text is still reloaded and
    	// the box reset.
    	switch((byte)size)
    	{
    	case 0:
    		font = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_SMALL);
    		break;
    	case 1:
    		font = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_MEDIUM);
    		break;
    	case 2:
    		font = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_LARGE);
    		break;
    	}
    	short length = (short)owner.textBox.getChars(owner.nameBuffer);
    	setText(owner.nameBuffer,length);
    	
    }
    
    public void nextColor()
    {
    	// The index wraps to 0 after the last entry of EditorEngine.colorTable.
    	colorIndex = (byte)((++colorIndex) % EditorEngine.colorTable.length);
    }
    
    public void previousColor()
    {
    	// Stepping back from 0 wraps to the last colour entry.
    	if( colorIndex > 0 )
    		--colorIndex;
    	else
    		colorIndex = (byte)(EditorEngine.colorTable.length - 1);
    }
    
    public void adjustWidth(short increment)
    {
    	short newWidth = (short)(maxWidth + increment);
    	// A change is taken only if the new width stays within 15 to 150 pixels; otherwise nothing
    	// changes.
    	if( newWidth >= 15 && newWidth <= 150)
    	{
    		maxWidth = newWidth;
    		needsLayout = true;
    	}
    }
    
    public void adjustHeight(short increment)
    {
    	short newHeight = (short)(height + increment);
    	// A change is taken only if the new height stays within 15 to 150 pixels.
    	if( newHeight >= 15 && newHeight <= 150)
    	{
    		height = newHeight;
    		needsLayout = true;
    	}
    }

    /**
     * Sets the text to be drawn. The length is clamped to the array's size,
     * the box is reset to 75x75 and a new layout is scheduled.
     * 
     * @param text
     *            any-delimited text to be drawn, later
     */
    public synchronized short setText(char text[], short length)
    {    
        lineCount = 0;
        
        this.text = text;        
        // A length larger than the array is clamped; the array is kept by reference, not copied.
        textLength = (short)(text.length < length ? text.length: length);
        
        maxWidth = 75;
        height = 75;
        needsLayout = true;
      
        return textLength;
    }
    
    boolean needsLayout;

    /**
     * Calculates word-wrapped line positions and grows the height, up to 150
     * pixels, to fit the lines. Spaces, commas, semicolons, periods and
     * newlines become wrapping points; newlines are replaced by spaces. This
     * method is called from <tt>paint</tt> whenever a new layout is pending.
     */
    synchronized void layoutLines() throws Exception
    {  
    	try
    	{
        // Clearing the flag first lets a setText call during layout stop the loop, which tests
        // needsLayout.
        needsLayout = false;
        
        lineCount = 0;

        if (textLength <= 0)
            return;
        
        short breakAt = -1;;

        short x = padding;

        for (short iter = 0; iter < textLength && !needsLayout; ++iter)
        {    	
            // Mark this space, punctuation or newline as a breaker
			if(text[iter] == ' ' || text[iter] == ',' || text[iter] == ';' || text[iter] == '.' || text[iter] == '\n')
			{
				// Newlines are written back into the caller's array as spaces.
				if( text[iter] == '\n')
					text[iter] = ' ';
				breakAt = iter;
			}
				            	
            x += font.charWidth(text[iter]);

            // If we're going over the limit, or at the text's end, set the
            // length of the current line and start a new one.
            if ( x > maxWidth - padding || iter >= textLength - 1) 
            {
                // Keep track of the line's start position.
            	lineStarts[lineCount] = (short)(lineCount <= 0 ? 0 : lineStarts[lineCount - 1]  + lineLengths[lineCount - 1]);
                // If this is the last line, then take all the text that is left
                // in the chars.
                if (iter >= (textLength - 1) && x  <= maxWidth - padding )
                    lineLengths[lineCount] = (short)( iter - lineStarts[lineCount] + 1);
                // Or, if there were no wrapping points found in this range, set
                // the length to everything up to the overflow point, and then
                // roll back to the next character for the next line calculation
                // so we don't skip it.
                else if (breakAt < 0)
                {
                    // A line with no break point is cut before the overflowing character, and the
                    // index steps back so that character starts the next line.
                    lineLengths[lineCount] = (short)(iter - lineStarts[lineCount]);
                    --iter;
                }
                // Otherwise, roll back to the last wrapping point.
                else
                {
                    lineLengths[lineCount] = (short)(breakAt - lineStarts[lineCount] + 1);
                    // Restarting after the break point means the characters past it are measured
                    // again on the next line.
                    iter = breakAt;
                }

                // Tweak some variables for the next iteration.
                ++lineCount;
                
                // The height grows to fit one more line but never beyond 150; for example a 15
                // pixel font with padding 2 allows 3 lines to set the height to 64 pixels.
                if( ( lineCount + 1 ) * font.getHeight() + 2 * padding <= 150 && (lineCount + 1) * font.getHeight() + 2 * padding > height 
                		&& EditorEngine.currentScreen != 40)
                	height = (short)( ( lineCount + 1 ) * font.getHeight() + 2 * padding );
                
                // Screen 40 keeps its own height, which is raised only to one font line plus 2.
                if( EditorEngine.currentScreen == 40 && height < font.getHeight() + 2 )
                	height = (short)( font.getHeight() + 2);

                // The layout stops when the line arrays are full or the next line would not fit in
                // the height.
                if( lineCount >= lineStarts.length  || ( lineCount + 1 ) * font.getHeight() + 2 * padding > height)
                	return;
                	
                breakAt = -1;
                x = padding;
            }
        }
    	}
        catch ( Exception e )
        {
        	throw e;
        }
    }

    /**
     * Convenience method for finding the pixel width of a given string in the
     * medium bold system font, which also becomes this text's font.
     * 
     * @param str
     *            string to measure
     * @return the pixel width of the string, or 20 if it can't be measured
     */
    public int measureWidth(String str)
    {
        int x = 0, strLength = str.length();
        try
        {
        	// This replaces the text's own font as a side effect of measuring.
        	font = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_MEDIUM);
           
        	char[] chars = new char[strLength];
        	str.getChars(0,strLength, chars,0);
		   for (int i = 0; i < str.length(); i++)
            {
                x += font.charWidth(chars[i]);
            }
        }
        catch(Exception e)
        {
        	return 20;
        }
        return x;
    }

    /**
     * Checks to see whether this wrapped string currently holds parsable text.
     */
    public boolean hasText()
    {
        return text != null && textLength > 0;
    }

    /**
     * Reset this string to start with new text.
     */
    public synchronized void reset()
    {
        lineCount = 0;
        textLength = 0;
        needsLayout = false;
        useImage = false;
        if(image != null)
        	image = null;
        // A garbage collection is requested on every reset, including the one in the constructor.
        System.gc();
    }

    /**
     * Draws the wrapped text.
     */
    public void paint(Graphics g, short x, short y) throws Exception
    { 
    	if( ! useImage )
    	{
        if (needsLayout)
        {
            layoutLines();
            // A paint call that has to lay out the text draws nothing; the text appears on the
            // next paint.
            return;
        }
        int color = g.getColor();
        g.setColor(EditorEngine.colorTable[colorIndex]);
        
        g.setFont(font);
        for (int iter = 0; iter < lineCount; ++iter)
        {
            g.drawChars(text, lineStarts[iter],
                lineLengths[iter], x + padding, y + padding + iter
                    * font.getHeight(), Graphics.TOP | Graphics.LEFT);
        }
        g.setColor(color);
    	}
    	else
    	{
    		// A square region with the side of the larger of width and height is drawn, using
    		// imageOffset as the transform.
    		g.drawRegion(image, 0, 0, maxWidth > height ? maxWidth : height, maxWidth > height ? maxWidth : height, imageOffset, x, y, Graphics.LEFT | Graphics.TOP);
    	}
    }
}
