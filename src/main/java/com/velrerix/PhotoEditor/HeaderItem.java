/*
 * Draws a header for the settings form: a 20-pixel name row at the top and the image below it from
 * y 25, each with a black border, plus a red frame on the part chosen by editor.focusedRow.
 * traverse moves focusedRow between 1 (name), 2 (image) and 3 (focus has left for the text field).
 * For each row it changes the headline icon and the item commands. It also switches the form's
 * text field between editable and a read-only placeholder. The editor's fields focusedRow,
 * outputName, scrollOffset and headerTraversedOut carry this state between painting and traversal.
 * Sizing and painting read the image height, so setImage supplies the image they draw.
 */
package com.velrerix.PhotoEditor;

import com.velrerix.Framework.utils.TextLoader;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;

public class HeaderItem extends CustomItem
{
    public HeaderItem(EditorEngine _editor, PhotoEditorCanvas _screen,
                      Display _display) {
        super("");
        editor = _editor;
        screen = _screen;
        display = _display;
        form = editor.settingsForm;
        // Focus starts on the name row, so the first paint frames row 1.
        editor.focusedRow = 1;

    }

    private final PhotoEditorCanvas screen;
    private final EditorEngine editor;

    PhotoEditorMenu form;
    int[] focusStates= {Item.HYPERLINK,Item.BUTTON};
    Display display;

    Image image;

    public int getMinContentWidth() {
        return screen.getWidth()-5;
    }

    public int getMinContentHeight() {
        // The height is the image height plus the 20-pixel name row and a 5-pixel gap, so a
        // 100-pixel image gives 125.
        return image.getHeight()+ 20+5;
    }

    public int getPrefContentWidth(int w) {
        return screen.getWidth()-5;
    }

    public int getPrefContentHeight(int h) {
        return image.getHeight()+ 20+5;
    }

    public void setImage(Image image) {
        try {
            // Resets the form to its starting state: the width and height fields are cleared, the
            // text field gets the text with id 78, and outputName gets the text with id 69.
            setItemCommandListener(form);
            form.setItemStateListener(null);
            form.widthField.setString("");
            form.heightField.setString("");
            form.textField.setString(TextLoader.getText(78));
            this.image = image;
            invalidate();
            editor.outputName = TextLoader.getText(69);
        } catch(Exception e) {
        }
    }

    public void drawContent(Graphics g) {

        try {
            // The name-row and image borders use this width, which is 7 pixels less than the
            // screen.
            int w = screen.getWidth() - 7;
            g.setColor(editor.canvas.backgroundColor);
            g.fillRect(0, 0, w, 20);
            g.setColor(screen.textColor);
            // Only the text with id 69 is drawn as plain text; any other name goes through
            // drawScrollingText.
            if (editor.outputName.equals(TextLoader.getText(69))) {
                g.drawString(editor.outputName,3, 3, Graphics.LEFT |Graphics.TOP);
            }
            else
                // long names scroll; the returned offset is kept for the next paint
                editor.scrollOffset = (short)screen.drawScrollingText(g,editor.outputName, 3, 3, getMinContentWidth()-3,editor.scrollOffset, screen.textColor, (byte) 0);
            g.drawImage(image, 0, 25, Graphics.LEFT | Graphics.TOP);
            g.setColor(0, 0, 0);
            // Two offset rectangles give a 2-pixel border; the name box covers y 0 to 20 and the
            // image box starts at y 23.
            g.drawRect(0, 0, w, 20);
            g.drawRect(1, 1, w-1, 20);
            g.drawRect(0, 23, w, image.getHeight());
            g.drawRect(1, 24, w-1, image.getHeight());
        } catch(Exception e) {
        }
    }

    public void redraw() {
        repaint();
    }

    /************************************
    *      CustomItem Methods
    ************************************/
    public void paint(Graphics g, int w, int h) {
        drawContent(g);
        // red frame around the focused part: 1 = name row, 2 = image
        g.setColor(255, 0, 0);
        // Row 3 draws no red frame because focus is then in the text field.
        switch (editor.focusedRow){
        case 1:{
            g.drawRect(0, 0, w-2, 20);
            g.drawRect(1, 1, w-3, 20);
            break;
        }
        case 2:{
            g.drawRect(0, 23, w-2, image.getHeight());
            g.drawRect(1, 24, w-3, image.getHeight());
            break;
        }
        }
        g.setColor(0, 0, 0);
    }

    protected void traverseOut() {
        editor.headerTraversedOut = true;
        // clear the placeholder text shown while the header had focus
        if(form.textField.getConstraints() == TextField.UNEDITABLE){
            form.textField.setConstraints(TextField.ANY);
            form.textField.setString("");
        }
    }

    protected boolean traverse(int dir, int viewportWidth, int viewportHeight,
                               int[] visRect_inout) {
        editor.headerTraversedOut = false;
        boolean result = true;
        // an empty text field shows a read-only placeholder while the header has focus
        if(form.textField.getConstraints() == TextField.ANY && form.textField.size()<1){
            form.textField.setConstraints(TextField.UNEDITABLE);
            form.textField.setString(TextLoader.getText(78));

        }
        switch (dir) {
        case Canvas.UP: {
            editor.focusedRow = editor.focusedRow - 1;
            // Pressing UP on the name row wraps to row 3 and moves the form's focus to the text
            // field.
            if (editor.focusedRow < 1) {
                editor.focusedRow = 3;
                com.siemens.mp.lcdui.Displayable.setHeadlineIcon(form, editor.mmsTextIcon);
                Display.getDisplay(EditorEngine.midlet).setCurrentItem(form.textField);
            }
            break;
        }
        case Canvas.DOWN: {
            editor.focusedRow = editor.focusedRow + 1;
            // Pressing DOWN past the image sets row 3 and returns false, so the form moves focus
            // to the next item.
            if (editor.focusedRow > 2) {
                editor.focusedRow = 3;
                result = false;
            }
            break;
        }
        }
        if (editor.focusedRow == 1) {
            // Entering the name row resets the scroll offset kept in scrollOffset, so a long name
            // starts scrolling from its beginning.
            editor.scrollOffset = 0;
            com.siemens.mp.lcdui.Displayable.setHeadlineIcon(form, editor.soundIcon);
            // The name row offers choose and record while the name is still the text with id 69;
            // any other name offers delete instead.
            if(editor.outputName.equals(TextLoader.getText(69))){
                addCommand(form.cmdChooseSound);
                addCommand(form.cmdRecordSound);
                removeCommand(form.cmdDeleteSound);
            }else{

                removeCommand(form.cmdChooseSound);
                removeCommand(form.cmdRecordSound);
                addCommand(form.cmdDeleteSound);
            }
        } else if (editor.focusedRow == 2) {
            // The image row carries none of the three sound commands.
            com.siemens.mp.lcdui.Displayable.setHeadlineIcon(form, editor.mmsImageIcon);
            removeCommand(form.cmdRecordSound);
            removeCommand(form.cmdChooseSound);
            removeCommand(form.cmdDeleteSound);
        }
        repaint();
        // This returns true for every case except DOWN past the image. Other directions leave the
        // row as it is but still run the row setup above.
        return result;
    }

}
