package com.velrerix.PhotoEditor.extended;

import com.velrerix.Framework.utils.TextLoader;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * The picture item at the top of the MMS form (SettingsScreen.showMmsForm): a row with the
 * sound name over the picture that is sent. Up and down move a red frame between the two rows;
 * the same item as HeaderItem, its twin in the EditorEngine core.
 */
public class PreviewItem extends CustomItem
{
    private final EditorCanvas screen;
    private final AppController editor;

    SettingsScreen form;
    Display display;

    Image image;

    public PreviewItem(AppController _editor, EditorCanvas _screen, Display _display) {
        super("");
        editor = _editor;
        screen = _screen;
        display = _display;
        // form is read once here, so editor.settingsScreen must already exist when this item is
        // built, and a later replacement of it is not picked up.
        form = editor.settingsScreen;
        // Focus starts on the sound row, so the first paint frames it.
        editor.focusedRow = 1;
    }

    /**
     * Minimum and preferred sizes are equal, so the form lays this item out at one fixed size,
     * five pixels narrower than the canvas.
     */
    public int getMinContentWidth() {
        return screen.getWidth() - 5;
    }

    public int getMinContentHeight() {
        // The picture drawn at y = 25 must be set before layout asks for this size.
        return image.getHeight() + 20 + 5;
    }

    public int getPrefContentWidth(int w) {
        return screen.getWidth() - 5;
    }

    /**
     * Same height as the minimum. A 100-pixel picture gives 100 + 20 + 5 = 125: the 20-pixel name
     * row, a gap, then the picture at y = 25.
     */
    public int getPrefContentHeight(int h) {
        return image.getHeight() + 20 + 5;
    }

    /** Shows this picture, empties the number and subject and takes back the sound. */
    public void setImage(Image image) {
        // Any exception silently ends the remaining steps. The image and the sound name come last,
        // so they keep their old values when a field update throws.
        try {
            setItemCommandListener(form);
            // Detached first, so clearing the fields fires no change events.
            form.setItemStateListener(null);
            form.numberField.setString("");
            form.subjectField.setString("");
            form.messageField.setString(TextLoader.getText(78));
            this.image = image;
            // Text 69 marks that no sound is attached. drawContent and traverse compare fileName
            // against it to choose plain text and the choose and record commands.
            editor.soundRecorder.fileName = TextLoader.getText(69);
        } catch (Exception e) {
        }
    }

    void drawContent(Graphics g) {
        try {
            // The frames use a width two pixels less than the content width: canvas width minus 7
            // against minus 5.
            int w = screen.getWidth() - 7;
            g.setColor(editor.getEditorCanvas().backgroundColor);
            g.fillRect(0, 0, w, 20);
            g.setColor(screen.textColor);
            if (editor.soundRecorder.fileName.equals(TextLoader.getText(69))) {
                g.drawString(editor.soundRecorder.fileName, 3, 3, Graphics.LEFT | Graphics.TOP);
            } else {
                // A long sound name scrolls; the returned offset is kept for the next paint.
                editor.scrollY = (short)screen.drawScrollingText(g, editor.soundRecorder.fileName, 3, 3, getMinContentWidth() - 3, editor.scrollY, screen.textColor, (byte)0);
            }
            g.drawImage(image, 0, 25, Graphics.LEFT | Graphics.TOP);
            // Black frames are drawn after the name and the picture, so they cover the picture's
            // edges. paint then draws the red focus frame over them.
            g.setColor(0, 0, 0);
            g.drawRect(0, 0, w, 20);
            g.drawRect(1, 1, w - 1, 20);
            g.drawRect(0, 23, w, image.getHeight());
            g.drawRect(1, 24, w - 1, image.getHeight());
        } catch (Exception e) {
        }
    }

    /** Paints again, so a scrolling sound name moves on (state 607 calls it on each pass). */
    public void scrollName() {
        repaint();
    }

    public void paint(Graphics g, int w, int h) {
        drawContent(g);
        // red frame around the focused row: 1 = sound, 2 = picture; 3 means focus has left
        g.setColor(255, 0, 0);
        // Values other than 1 and 2 draw no red frame.
        switch (editor.focusedRow) {
        case 1:
            g.drawRect(0, 0, w - 2, 20);
            g.drawRect(1, 1, w - 3, 20);
            break;
        case 2:
            g.drawRect(0, 23, w - 2, image.getHeight());
            g.drawRect(1, 24, w - 3, image.getHeight());
            break;
        }
        g.setColor(0, 0, 0);
    }

    /** Leaving the item puts an untouched placeholder back to an editable, empty field. */
    protected void traverseOut() {
        // The test compares the whole constraint value. Only a field set to exactly UNEDITABLE,
        // which is ANY plus the uneditable flag, is restored; a field with other flags is left as
        // it is.
        if (form.messageField.getConstraints() == TextField.UNEDITABLE) {
            form.messageField.setConstraints(TextField.ANY);
            form.messageField.setString("");
        }
    }

    protected boolean traverse(int dir, int viewportWidth, int viewportHeight, int[] visRect_inout) {
        boolean result = true;
        // An empty text field shows a read-only placeholder while this item has focus.
        if (form.messageField.getConstraints() == TextField.ANY && form.messageField.size() < 1) {
            form.messageField.setConstraints(TextField.UNEDITABLE);
            form.messageField.setString(TextLoader.getText(78));
        }
        switch (dir) {
        case Canvas.UP:
            // focusedRow is kept on the editor, not on this item, and the constructor resets it to
            // 1.
            editor.focusedRow = editor.focusedRow - 1;
            if (editor.focusedRow < 1) {
                // Up from the sound row goes round to the text field.
                editor.focusedRow = 3;
                com.siemens.mp.lcdui.Displayable.setHeadlineIcon(form, editor.mmsText);
                Display.getDisplay(AppController.midlet).setCurrentItem(form.messageField);
            }
            break;
        case Canvas.DOWN:
            editor.focusedRow = editor.focusedRow + 1;
            if (editor.focusedRow > 2) {
                editor.focusedRow = 3;
                // false lets the form move the focus on to the text field.
                result = false;
            }
            break;
        }
        // Row 3 leaves the commands as they were.
        if (editor.focusedRow == 1) {
            // A long sound name starts scrolling from its beginning.
            editor.scrollY = 0;
            com.siemens.mp.lcdui.Displayable.setHeadlineIcon(form, editor.mmsSound);
            // No sound yet offers choose and record; a sound offers play.
            if (editor.soundRecorder.fileName.equals(TextLoader.getText(69))) {
                addCommand(form.chooseSoundCommand);
                addCommand(form.recordSoundCommand);
                removeCommand(form.deleteSoundCommand);
            } else {
                removeCommand(form.chooseSoundCommand);
                removeCommand(form.recordSoundCommand);
                addCommand(form.deleteSoundCommand);
            }
        } else if (editor.focusedRow == 2) {
            com.siemens.mp.lcdui.Displayable.setHeadlineIcon(form, editor.mmsImage);
            removeCommand(form.recordSoundCommand);
            removeCommand(form.chooseSoundCommand);
            removeCommand(form.deleteSoundCommand);
        }
        repaint();
        return result;
    }
}
