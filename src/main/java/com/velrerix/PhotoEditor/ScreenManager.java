/*
 * Drives the editor's screens one step at a time. handleState reads EditorEngine.currentScreen and
 * runs that screen's branch. A branch may switch the Display to the canvas, a list, the settings
 * form or the text box, rebuild soft-key commands, start or poll background work through
 * handleWorkerResult, and move on with EditorEngine.advanceState or tryAdvance. getInstance
 * creates the single instance and stores the EditorEngine owner whose canvas, session, forms and
 * flags every branch reads and writes. Many states form short chains: a setup state hands off to a
 * holding state that keeps one displayable current, or a launcher starts a worker state. Most
 * input branches set the canvas fields lastKeyCode and gameAction back to -1 once a press is
 * handled.
 */
package com.velrerix.PhotoEditor;

import com.velrerix.Framework.utils.TextLoader;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.Sprite;

/**
 * Holds no state of its own beyond the cached Display. Everything handleState changes lives on the
 * EditorEngine owner or in EditorEngine's static fields.
 */
public class ScreenManager
{
  /**
   * Set once by getInstance and never reset here, so isInstantiated stays true for the rest of the
   * run.
   */
  private static ScreenManager instance = null;
  /**
   * Static and assigned only inside getInstance. handleState dereferences it in most branches, so
   * getInstance must have run with a non-null owner before the first step.
   */
  private static EditorEngine app;
  /**
   * Looked up once at construction. Branches compare getCurrent against the target displayable
   * before calling setCurrent, so a screen already shown is not set again.
   */
  Display display = null;

  /**
   * Only the first call stores the owner, so the argument on any later call is ignored. The
   * instance and app are set together under the class lock, so isInstantiated never reports true
   * before app is assigned.
   */
  public static synchronized ScreenManager getInstance(EditorEngine owner)
  {
    if (instance == null) {
      instance = new ScreenManager();
      app = owner;
    }
    return instance;
  }

  /**
   * Checks instance without taking the class lock that getInstance holds.
   */
  public static boolean isInstantiated() {
    return instance != null;
  }

  /**
   * EditorEngine.midlet must already be set, because the Display is taken from it once here and
   * reused by every setCurrent call below.
   */
  public ScreenManager() {
    this.display = Display.getDisplay(EditorEngine.midlet);
  }

  // Runs one step for the current screen state; returns the delay to use for the next step.
  public short handleState(short stateCode, int defaultDelay)
    throws Exception
  {
    // The branch is chosen by EditorEngine.currentScreen; the stateCode argument is read only by
    // the 61/301 case. A screen with no case matches nothing and just returns the delay.
    switch (EditorEngine.currentScreen)
    {
    // Screen 2 is the main editing canvas. It repaints, then acts only when applyGameAction
    // returns false and a game action is pending.
    case 2:
      app.canvas.repaintIfReady();
      if ((!app.canvas.applyGameAction()) && (app.canvas.gameAction != -1))
      {
        // Game action 8 is the centre key. What it does depends on whether the preview is on, then
        // on Bluebox or Morph mode. With no image loaded it requests a load; otherwise it
        // applies the pending changes.
        if (app.canvas.gameAction == Canvas.FIRE)
        {
          // With the layer active, FIRE leaves the canvas. When the text box uses an image it
          // shows a please-wait form and goes to 507. Otherwise it goes to 497, which in turn
          // starts worker state 103.
          if (app.session.layer.isLayerActive())
          {
            if (app.session.textBox.useImage)
            {
              app.settingsForm.showPleaseWait();
              EditorEngine.advanceState((short)507, (short)2);
            }
            else
            {
              EditorEngine.advanceState((short)497, (short)2);
            }
          }
          else if ((!app.blueboxMode) && (!app.morphMode))
          {
            // With no anchor, FIRE calls startDrawing(false); with an anchor present, it clears
            // it.
            if (!app.session.hasAnchor()) {
              app.session.startDrawing(false);
            } else
              app.session.clearAnchor();
          }
          else
          {
            // When isCenterKeyPressed reports true, control goes to 410, which shows the main menu
            // and moves on to 37.
            if (app.isCenterKeyPressed())
            {
              EditorEngine.advanceState((short)410, (short)2);
            }
            else if (!app.session.hasAnchor()) {
              app.session.startDrawing(false);
            } else
              app.session.clearAnchor();
          }
        } else if ((app.canvas.lastKeyCode == -12) && (!app.session.layer.isLayerActive()))
        {
          // Key code -12 is handled only while no layer is active. In normal mode an edited image
          // sets overwriteFlag and asks for confirmation through 212; the flag is read and cleared
          // in 438.
          if ((!app.blueboxMode) && (!app.morphMode))
          {
            if (app.imageModified)
            {
              app.overwriteFlag = true;
              EditorEngine.advanceState((short)212, (short)2);
            }
            else if (app.isFromCamera())
            {
              EditorEngine.advanceState((short)648, (short)2);
            }
            else
            {
              EditorEngine.advanceState((short)828, (short)2);
            }
          }
          else if (app.blueboxMode)
          {
            // Bluebox returns to whatever backScreen holds. Case 38 sets it to 751, and cases 161
            // and 579/580 set it to 2.
            EditorEngine.advanceState(EditorEngine.backScreen, (short)2);
          }
          else {
            EditorEngine.advanceState((short)751, (short)2);
          }
        } else if ((app.canvas.lastKeyCode != 1) && (app.canvas.lastKeyCode != 6) && (app.canvas.lastKeyCode != 2) && (app.canvas.lastKeyCode != 5))
        {
          // Any other key code except 1, 2, 5 and 6 cancels an active layer. Undo is swapped for
          // Help, and the centre icon goes back to 3 in normal mode or 5 in Bluebox or Morph. The
          // anchor is cleared whether or not a layer was active.
          if (app.session.layer.isLayerActive())
          {
            app.session.layer.setActive(false);
            app.canvas.removeCommand(app.cmdUndo);
            app.canvas.addCommand(app.cmdHelp);
            if ((!app.blueboxMode) && (!app.morphMode))
              app.canvas.setCenterKeyIcon(app.loadCenterIcon(3));
            else
              app.canvas.setCenterKeyIcon(app.loadCenterIcon(5));
          }
          app.session.clearAnchor();
        }
        // Both input fields go back to -1 once the press is handled, so the next step sees no
        // pending input.
        app.canvas.lastKeyCode = -1;
        app.canvas.gameAction = -1;
      }
      break;
    // Screens 5 and 42 share one handler. Each advanceState pair is tried from 5 first and then
    // from 42, so the same code serves whichever screen is current.
    case 5:
    case 42:
      app.canvas.repaintIfReady();
      if (this.display.getCurrent() != app.canvas) {
        this.display.setCurrent(app.canvas);
      }
      if (!app.canvas.applyGameAction())
      {
        // FIRE needs a key code as well as the game action. Target 85 shows a please-wait form and
        // passes through 507 to worker state 446.
        if ((app.canvas.gameAction == Canvas.FIRE) && (app.canvas.lastKeyCode != -1))
        {
          if (!EditorEngine.advanceState((short)85, (short)5))
            EditorEngine.advanceState((short)85, (short)42);
        }
        else if ((app.canvas.gameAction != -1) && (app.canvas.lastKeyCode == -12))
        {
          if (!EditorEngine.advanceState((short)86, (short)5))
            EditorEngine.advanceState((short)86, (short)42);
        }
        app.canvas.lastKeyCode = -1;
        app.canvas.gameAction = -1;
      }
      break;
    // Screens 6, 8 and 37 only keep the main list shown; cases 416, 414 and 410 reach them after
    // setting the list up.
    case 6:
      if (this.display.getCurrent() != app.mainList) {
        this.display.setCurrent(app.mainList);
      }
      break;
    // Screen 7 is the canvas mode set up by 96. FIRE with no anchor calls startDrawing(true); with
    // an anchor it sets the zoom and moves to 174.
    case 7:
      app.canvas.repaintIfReady();
      if (!app.canvas.applyGameAction())
      {
        if (app.canvas.gameAction == Canvas.FIRE)
        {
          if (!app.session.hasAnchor()) {
            app.session.startDrawing(true);
          } else {
            // The threshold is 7 unless showGrid is set, in which case the strength gauge value
            // replaces it. State 411 is the one that sets showGrid.
            int threshold = 7;
            if (app.showGrid) {
              threshold = app.settingsForm.strengthGauge.getValue();
            }
            app.session.setZoom(threshold);
            EditorEngine.advanceState((short)174, (short)7);
          }
        }
        app.canvas.lastKeyCode = -1;
        app.canvas.gameAction = -1;
      }
      break;
    case 8:
      if (this.display.getCurrent() != app.mainList) {
        this.display.setCurrent(app.mainList);
      }
      break;
    // Screens 9, 10, 15, 16, 60 and 188 only keep the settings form current. The setup states 415,
    // 344, 136, 130, 417 and 411 lead into them in that order.
    case 9:
      if (this.display.getCurrent() != app.settingsForm) {
        this.display.setCurrent(app.settingsForm);
      }
      break;
    case 10:
      if (this.display.getCurrent() != app.settingsForm) {
        this.display.setCurrent(app.settingsForm);
      }
      break;
    case 15:
      if (this.display.getCurrent() != app.settingsForm) {
        this.display.setCurrent(app.settingsForm);
      }
      break;
    case 16:
      if (this.display.getCurrent() != app.settingsForm) {
        this.display.setCurrent(app.settingsForm);
      }
      break;
    // Screen 33 keeps the file list current and is reached from 413.
    case 33:
      if (this.display.getCurrent() != app.fileList) {
        this.display.setCurrent(app.fileList);
      }
      break;
    case 37:
      if (this.display.getCurrent() != app.mainList) {
        this.display.setCurrent(app.mainList);
      }
      break;
    // Screen 38 resets the canvas for editing and always ends in 2. The title is a text resource
    // in Bluebox or Morph and the base path otherwise.
    case 38:
      if (app.blueboxMode)
      {
        app.canvas.setTitle(TextLoader.getText(108));
      }
      else if (app.morphMode)
        app.canvas.setTitle(TextLoader.getText(130));
      else {
        app.canvas.setTitle(app.basePath);
      }
      // These flags are cleared on every pass through 38. overwriteFlag is not among them; only
      // 438 clears it.
      app.editDone = false;
      app.renameFlag = false;
      app.textEditing = false;
      app.insertingText = false;
      app.cancelRequested = false;
      // Normal mode gets the edit command set. Bluebox and Morph get the playback set, plus Blend
      // in Morph when commands are enabled, and Undo only while the session reports changes.
      if ((!app.blueboxMode) && (!app.morphMode))
      {
        app.removeEditorCommands();
        app.removeBrowseCommands();
        app.addEditCommands();
      } else {
        app.removeRecordCommands();
        app.removeListCommands();
        app.removeEditorCommands();
        app.addPlaybackCommands();
        if ((app.morphMode) && (app.areCommandsEnabled())) {
          app.canvas.addCommand(app.cmdBlend);
        }

        if (app.session.isChanged()) {
          app.canvas.addCommand(app.cmdUndo);
        } else {
          app.canvas.removeCommand(app.cmdUndo);
        }
        // In Bluebox or Morph mode, playbackReturn and backScreen are set here. The back-key
        // branch in screen 2 reads backScreen.
        EditorEngine.playbackReturn = 2;
        EditorEngine.backScreen = 751;
        if (app.session.layer.isLayerActive())
          app.canvas.setCenterKeyIcon(app.loadCenterIcon(1));
        else {
          app.canvas.setCenterKeyIcon(app.loadCenterIcon(5));
        }
      }
      if (this.display.getCurrent() != app.canvas) {
        this.display.setCurrent(app.canvas);
      }
      // Input is cleared before handing over to 2, so the press that led here is not replayed on
      // the canvas.
      app.canvas.lastKeyCode = -1;
      app.canvas.gameAction = -1;

      EditorEngine.advanceState((short)2, (short)38);
      break;
    // Screen 40 resizes the text box by one step per arrow. RIGHT and LEFT change width by +1 and
    // -1; DOWN and UP change height by +1 and -1. FIRE goes to 83 and key code -12 to 86.
    case 40:
      app.canvas.repaintIfReady();
      if (app.canvas.gameAction != -1)
      {
        if (app.canvas.gameAction == Canvas.RIGHT)
          app.session.textBox.adjustWidth((short)1);
        else if (app.canvas.gameAction == Canvas.LEFT)
          app.session.textBox.adjustWidth((short)-1);
        else if (app.canvas.gameAction == Canvas.UP)
          app.session.textBox.adjustHeight((short)-1);
        else if (app.canvas.gameAction == Canvas.DOWN)
          app.session.textBox.adjustHeight((short)1);
        else if (app.canvas.gameAction == Canvas.FIRE)
          EditorEngine.advanceState((short)83, (short)40);
        else if (app.canvas.lastKeyCode == -12)
        {
          EditorEngine.advanceState((short)86, (short)40);
          app.canvas.lastKeyCode = -1;
          app.canvas.gameAction = -1;
        }
      }
      break;
    // Screen 41 cycles text colours: RIGHT or DOWN moves forward, LEFT or UP moves back. FIRE
    // moves on through 84, and key code -12 with an action goes to 86. Input is cleared on every
    // step, whether or not a key was pressed.
    case 41:
      app.canvas.repaintIfReady();
      if ((app.canvas.gameAction == Canvas.RIGHT) || (app.canvas.gameAction == Canvas.DOWN))
        app.session.textBox.nextColor();
      else if ((app.canvas.gameAction == Canvas.LEFT) || (app.canvas.gameAction == Canvas.UP))
        app.session.textBox.previousColor();
      else if (app.canvas.gameAction == Canvas.FIRE) {
        EditorEngine.advanceState((short)84, (short)41);
      }
      else if ((app.canvas.gameAction != -1) && (app.canvas.lastKeyCode == -12))
        EditorEngine.advanceState((short)86, (short)41);
      app.canvas.lastKeyCode = -1;
      app.canvas.gameAction = -1;
      break;
    // The longer 250 delay applies while this state sends the user to an insert prompt or opens
    // the image.
    case 55:
      defaultDelay = 250;
      app.canvas.repaintIfReady();
      // The checks run in a fixed order: insertingFrame, then insertingClipArt, then
      // insertingPicture. Each of the first three sends the user to a prompt on the canvas
      // instead of opening the image. Only when all three are clear are the buffers redrawn and
      // the image opened or zoomed.
      if (app.insertingFrame)
      {
        EditorEngine.advanceState((short)639, (short)55);
        if (this.display.getCurrent() != app.canvas)
          this.display.setCurrent(app.canvas);
      }
      else if (app.insertingClipArt)
      {
        EditorEngine.advanceState((short)185, (short)55);
        if (this.display.getCurrent() != app.canvas)
          this.display.setCurrent(app.canvas);
      }
      else if (app.insertingPicture)
      {
        EditorEngine.advanceState((short)184, (short)55);
        if (this.display.getCurrent() != app.canvas)
          this.display.setCurrent(app.canvas);
      }
      else
      {
        // Buffers are redrawn before either the preview path to 685 or openImage with the stored
        // path and fallback size.
        app.redrawBuffers();
        if (app.previewing)
          EditorEngine.tryAdvance((short)685, (short)55);
        else
          app.openImage(app.imagePath, app.fallbackWidth, app.fallbackHeight);
      }
      break;
    // Screen 56 shows a warning over the settings form while aspectLocked is set, and always
    // continues to 57.
    case 56:
      app.canvas.repaintIfReady();
      if (app.aspectLocked)
        app.alerts.showMessage(TextLoader.getText(45), TextLoader.getText(92), app.settingsForm, AlertType.WARNING, null);
      EditorEngine.advanceState((short)57, (short)56);
      break;
    // Screen 57 fills the save form. The path item gets rootPath without its first eight
    // characters, and the name field accepts any text up to 100 characters. An exception anywhere
    // in the block is dropped, so 247 follows either way.
    case 57:
      try
      {
        app.settingsForm.pathItem.setText(app.browser.rootPath.substring(8));
        app.settingsForm.widthField.setConstraints(TextField.ANY);
        app.settingsForm.widthField.setMaxSize(100);
        // When a root name exists, its extension is cut off at the last dot. A name with no dot
        // is shown whole.
        if (app.basePath == "")
          app.settingsForm.widthField.setString("");
        else {
          // For example, photo.v2.jpg appears as photo.v2, and a name with no dot, such as scan,
          // appears unchanged.
          app.settingsForm.widthField.setString(app.basePath.lastIndexOf('.') == -1 ? app.basePath : app.basePath.substring(0, app.basePath.lastIndexOf('.')));
        }
      }

      catch (Exception e)
      {
      }

      EditorEngine.advanceState((short)247, (short)57);
      break;
    case 60:
      if (this.display.getCurrent() != app.settingsForm) {
        this.display.setCurrent(app.settingsForm);
      }
      break;
    // The message is picked by the stateCode argument, not by currentScreen: 301 gives text 182
    // and anything else gives text 246. Both return to the save form through 247.
    case 61:
    case 301:
      if (stateCode == 301)
        app.showAlert(TextLoader.getText(45), TextLoader.getText(182), null, AlertType.ERROR, null);
      else app.showAlert(TextLoader.getText(45), TextLoader.getText(246), null, AlertType.ERROR, null);

      EditorEngine.advanceState((short)247, EditorEngine.currentScreen);
      break;
    // Screen 62 writes the image. The format code is 2 for .jpg, 1 for .bmp and 2 for any other
    // ending, so photo.png is written with code 2.
    case 62:
      try {
        int format = 2;

        if (app.lastPath.endsWith(".jpg")) format = 2; else if (app.lastPath.endsWith(".bmp")) { format = 1; }
        app.aspectLocked = false;
        // The session buffer is copied into a new image of exactly width by height, so the written
        // file has the session size.
        app.saveImage = Image.createImage(app.session.width, app.session.height);
        app.saveImage.getGraphics().drawRegion(app.session.buffer, 0, 0, app.session.width, app.session.height, Sprite.TRANS_NONE, 0, 0, Graphics.TOP | Graphics.LEFT);

        // The file path is saveFolder followed by lastPath. Any exception during the copy or the
        // write goes to state 636 instead of 438.
        com.siemens.mp.lcdui.Image.writeImageToFile(app.saveImage, app.saveFolder + app.lastPath, format);
        app.imageModified = false;
        app.loadFileInfo("file:///" + app.saveFolder + app.lastPath);
        app.basePath = app.lastPath;
        app.canvas.setTitle(app.lastPath);

        EditorEngine.advanceState((short)438, (short)62);
      }
      catch (Exception e) {
        EditorEngine.advanceState((short)636, EditorEngine.currentScreen);
      }

      break;
    // Screen 63 confirms the save with the file name and then goes to 62. Screen 291 reaches it
    // when the name is valid and no entry with that name exists. In Bluebox, the modified flag is
    // cleared before the write.
    case 63:
      if (app.blueboxMode) {
        app.imageModified = false;
      }

      app.showAlert(TextLoader.getText(94), TextLoader.getText(93) + " " + app.lastPath, null, AlertType.INFO, null);

      EditorEngine.advanceState((short)62, (short)63);
      break;
    case 65:
    case 66:
    case 67:
    case 207:
    case 225:
      // While the selection mode is on the follow-up is 754, otherwise 680 in Bluebox mode and 631
      // elsewhere. The same code is passed in both outcome positions.
      EditorEngine.handleWorkerResult(EditorEngine.currentScreen, app.session.textBox.useImage ? (short)754 : app.blueboxMode ? (short)680 : (short)631, (short)-1, app.session.textBox.useImage ? (short)754 : app.blueboxMode ? (short)680 : (short)631);

      // Key code -12 asks the worker to cancel after handleWorkerResult has already run on this
      // step. The same pattern appears in the 109 to 119, 135 and 164 worker states.
      if (app.canvas.lastKeyCode == -12)
      {
        EditorEngine.worker.requestCancel();
        app.canvas.lastKeyCode = -1;
        app.canvas.gameAction = -1;
      }
      app.canvas.repaintIfReady();
      break;
    // Screens 68 and 69 wait for consumeRefresh to return true. Then 69 goes to 175 and 68 goes to
    // 176, which start workers 207 and 225.
    case 68:
    case 69:
      app.canvas.repaintIfReady();
      if (app.consumeRefresh()) {
        EditorEngine.advanceState(EditorEngine.currentScreen == 69 ? (short)175 : (short)176, EditorEngine.currentScreen);
      }
      break;
    // Screen 70 hides edit commands, switches to full screen and reapplies the current
    // orientation. Screen 513 leaves full screen on the next game action.
    case 70:
      app.removeEditCommands();
      app.canvas.removeCommand(app.cmdUndo);
      app.canvas.setFullScreenMode(true);
      app.session.setOrientation(app.session.getMode(), app.session.isNormalView());
      EditorEngine.advanceState((short)513, (short)70);
      break;
    // Screens 71 and 73 set orientation 0 and 2 respectively, keeping the current normal-view
    // setting. Both go to 171, which repaints only while the session is not active.
    case 71:
    case 73:
      app.removeEditCommands();
      app.canvas.removeCommand(app.cmdUndo);
      app.canvas.addCommand(app.cmdHidden);
      app.canvas.addCommand(app.cmdAccept);
      app.canvas.setCenterKeyIcon(app.loadCenterIcon(3));
      app.session.setOrientation(EditorEngine.currentScreen == 71 ? (byte)0 : (byte)2, app.session.isNormalView());
      this.display.setCurrent(app.canvas);
      EditorEngine.advanceState((short)171, EditorEngine.currentScreen);
      break;
    // Screen 72 leaves full screen, drops Accept, sets orientation 1 and returns to the editor
    // through 38.
    case 72:
      app.canvas.setFullScreenMode(false);
      app.canvas.removeCommand(app.cmdAccept);
      app.session.setOrientation((byte)1, app.session.isNormalView());
      EditorEngine.advanceState((short)38, (short)72);
      break;
    // Screen 74 prepares the text box with a 200-character limit, the same limit the date insert
    // in 78 checks. The date command is offered only while insertingText is set.
    case 74:
      app.removeTextBoxCommands();
      if (app.insertingText) {
        app.textBox.addCommand(app.cmdAddDate);
      }
      app.textBox.setTitle(TextLoader.getText(25));
      app.textBox.setMaxSize(200);
      app.textBox.addCommand(app.cmdAccept);
      app.textBox.addCommand(app.cmdHidden);
      app.canvas.setCenterKeyIcon(app.loadCenterIcon(1));
      if (app.textEditing) {
        app.textBox.setString(app.textBox.getString());
      }
      // Screen 412 makes the text box current and then holds it in 77.
      EditorEngine.advanceState((short)412, (short)74);
      break;
    // getChars copies the text into nameBuffer and returns its length, so nameBuffer must be at
    // least as long as the text box can hold. Empty text goes to 86, which resets the text box.
    case 75:
      int length = app.textBox.getChars(app.nameBuffer);
      if (length < 1)
      {
        EditorEngine.advanceState((short)86, (short)75);
      }
      else if (EditorEngine.advanceState((short)5, (short)75))
      {
        // The text is stored only when the move to 5 succeeds, and only the first length
        // characters of nameBuffer are used.
        app.session.textBox.setText(app.nameBuffer, (short)length);
        if ((!app.blueboxMode) && (!app.morphMode)) {
          app.removeEditCommands();
        } else {
          app.removeRecordCommands();
          app.removeListCommands();
        }
        app.addBrowseCommands();
      }

      break;
    case 77:
      if (this.display.getCurrent() != app.textBox) {
        this.display.setCurrent(app.textBox);
      }

      break;
    case 78:
      try {
        app.textEditing = true;
        // formatDateTime supplies the stamp. Any exception in this block is dropped before the
        // move to 74, so currentScreen is not moved from here.
        app.dateChars = app.formatDateTime().toCharArray();
        if (app.insertingText)
        {
          // An insert is allowed only while the current text plus the formatted date and time
          // stays under the 200 limit. For example, 190 existing characters plus a 10-character
          // stamp reaches 200 and raises error text 191 instead. Without insertingText the text box
          // is replaced by the stamp.
          if (app.dateChars.length + app.textBox.size() >= 200) {
            app.textBox.getCaretPosition();
            app.showAlert(TextLoader.getText(45), TextLoader.getText(191), null, AlertType.ERROR, null);
          }
          else
          {
            // The stamp is inserted at the caret, so the text before and after it is kept.
            int caret = app.textBox.getCaretPosition();
            app.textBox.insert(app.dateChars, 0, app.dateChars.length, caret);
          }
        }
        else app.textBox.setChars(app.dateChars, 0, app.dateChars.length);

        EditorEngine.advanceState((short)74, (short)78);
      }
      catch (Exception e) {
      }
      break;
    // Screen 80 goes to 40 and screen 79 goes to 41. The canvas commands are replaced by Accept
    // and Help only when that move succeeds.
    case 79:
    case 80:
      if (EditorEngine.advanceState(EditorEngine.currentScreen == 80 ? (short)40 : (short)41, EditorEngine.currentScreen))
      {
        app.removeCanvasCommands();
        app.canvas.addCommand(app.cmdAccept);
        app.canvas.addCommand(app.cmdHelp);
      }
      break;
    // Screen 82 applies scaleX and scaleY, truncated to short, as the base size. It then waits for
    // a refresh before starting work through 498 and 135.
    case 82:
      app.session.setBaseSize((short)app.scaleX, (short)app.scaleY, false);
      app.canvas.repaintIfReady();
      if (app.consumeRefresh()) {
        EditorEngine.advanceState((short)498, (short)82);
      }
      break;
    // The pair is tried from 84 first, then from 83. Either success removes Accept and restores
    // the browse commands.
    case 83:
    case 84:
      if ((EditorEngine.advanceState((short)5, (short)84)) || (EditorEngine.advanceState((short)5, (short)83)))
      {
        app.canvas.removeCommand(app.cmdAccept);
        app.addBrowseCommands();
      }
      break;
    case 85:
      app.settingsForm.showPleaseWait();
      EditorEngine.advanceState((short)507, (short)85);
      break;
    // Screen 86 is the cancel path for text entry. The text box is reset, any active layer is
    // switched off, and the editor is rebuilt through 38.
    case 86:
      app.session.textBox.reset();
      if (app.session.layer.isLayerActive()) {
        app.session.layer.setActive(false);
      }
      app.removeCanvasCommands();
      EditorEngine.advanceState((short)38, (short)86);
      break;
    // Screen 413 shows the file list and holds it in 33. The font sizes are loaded into it only
    // when the move succeeds, and 104 later reads the selected index as the font size.
    case 87:
      if (EditorEngine.advanceState((short)413, (short)87))
        app.fileList.showFontSizes();
      break;
    case 91:
    case 93:
      if (EditorEngine.currentScreen != 91)
        app.imageModified = true;
      // The freeze flag is set only for screen 93. Bluebox mode clears imageModified again after it
      // was set for screen 93.
      if (EditorEngine.currentScreen != 612)
        app.session.copySelection(EditorEngine.currentScreen == 93);
      if (app.blueboxMode)
        app.imageModified = false;
      app.showAlert(TextLoader.getText(94), TextLoader.getText(48), null, AlertType.INFO, null);
      EditorEngine.advanceState((short)38, EditorEngine.currentScreen);
      break;
    // The layer is pasted only after the move to 2 succeeds. The image counts as modified only if
    // the paste leaves a layer active.
    case 92:
      if (EditorEngine.advanceState((short)2, (short)92))
      {
        app.session.pasteLayer();
        if (app.session.layer.isLayerActive()) {
          app.imageModified = true;
        }
        app.addEditCommands();
      }
      break;
    // Screen 96 sets up mode 7. Undo follows isChanged, and Strength, Help, Next and the hidden
    // command are added. Only gameAction is cleared here, not lastKeyCode.
    case 96:
      app.removeEditCommands();
      app.canvas.gameAction = -1;
      app.session.clearAnchor();
      if (app.session.isChanged()) {
        app.canvas.addCommand(app.cmdUndo);
      } else {
        app.canvas.removeCommand(app.cmdUndo);
      }
      app.canvas.addCommand(app.cmdStrength);
      app.canvas.addCommand(app.cmdHelp);
      app.canvas.addCommand(app.cmdNext);
      app.canvas.addCommand(app.cmdHidden);
      app.canvas.setCenterKeyIcon(app.loadCenterIcon(1));
      this.display.setCurrent(app.canvas);
      EditorEngine.advanceState((short)7, (short)96);
      break;
    // Each show call on the settings form returns whether the screen was shown. False sends the
    // flow to 820, the same fallback used by 106, 130, 136 and 247.
    case 97:
      if (app.settingsForm.showStrengthScreen())
        EditorEngine.advanceState((short)411, (short)97);
      else {
        EditorEngine.advanceState((short)820, (short)97);
      }
      break;
    // These worker states use the 250 delay and pass 508, -1 and 38 to handleWorkerResult. They
    // are started from 518, 519, 520 and 521.
    case 98:
    case 100:
    case 102:
    case 151:
      defaultDelay = 250;
      app.canvas.repaintIfReady();
      EditorEngine.handleWorkerResult(EditorEngine.currentScreen, (short)508, (short)-1, (short)38);
      break;
    // Screen 103 passes 2, -1 and -1 and is started from 497.
    case 103:
      app.canvas.repaintIfReady();
      EditorEngine.handleWorkerResult(EditorEngine.currentScreen, (short)2, (short)-1, (short)-1);
      break;
    case 104:
      if (EditorEngine.advanceState((short)5, (short)104))
      {
        app.session.textBox.setFontSize(app.fileList.getSelectedIndex());
        app.removeEditCommands();
        app.addBrowseCommands();
      }
      break;
    case 105:
      app.mainList.showItems(TextLoader.getText(52), app.mainList.filterNames);
      EditorEngine.advanceState((short)414, (short)105);
      break;
    case 106:
      if (app.settingsForm.showColorsScreen())
        EditorEngine.advanceState((short)415, (short)106);
      else EditorEngine.advanceState((short)820, (short)106);
      break;
    // Screen 107 waits for consumeRefresh, then continues into 108 and its worker. Screen 443
    // reaches it after the colour offsets are collected.
    case 107:
      app.canvas.repaintIfReady();
      if (app.consumeRefresh())
        EditorEngine.advanceState((short)108, (short)107);
      break;
    case 108:
    case 110:
    case 112:
    case 114:
    case 116:
    case 118:
      app.canvas.repaintIfReady();
      // progress is reset before leaving. The chain pairs each even screen from 108 to 118
      // with the odd screen one above it, and stops at the first advanceState call that returns
      // true.
      EditorEngine.progress = 0;
      app.canvas.removeCommand(app.cmdUndo);
      app.canvas.addCommand(app.cmdAccept);

      EditorEngine.tryAdvance(EditorEngine.currentScreen, EditorEngine.currentScreen);

      if (!EditorEngine.advanceState((short)109, (short)108))
        if (!EditorEngine.advanceState((short)111, (short)110))
          if (!EditorEngine.advanceState((short)113, (short)112))
            if (!EditorEngine.advanceState((short)115, (short)114))
              if (!EditorEngine.advanceState((short)117, (short)116))
                EditorEngine.advanceState((short)119, (short)118);
      break;
    // The odd worker screens pass 631, -1 and 631 and cancel the worker on key code -12.
    case 109:
    case 111:
    case 113:
    case 115:
    case 117:
    case 119:
      app.canvas.repaintIfReady();
      defaultDelay = 250;
      EditorEngine.handleWorkerResult(EditorEngine.currentScreen, (short)631, (short)-1, (short)631);
      if (app.canvas.lastKeyCode == -12)
      {
        EditorEngine.worker.requestCancel();
        app.canvas.lastKeyCode = -1;
        app.canvas.gameAction = -1;
      }
      break;
    // Screen 130 shows the info form and holds it in 16 only when showInfo succeeds.
    case 130:
      if (app.settingsForm.showInfo())
      {
        this.display.setCurrent(app.settingsForm);
        EditorEngine.advanceState((short)16, (short)130);
      }
      else EditorEngine.advanceState((short)820, (short)130);
      break;
    // The follow-up is 680 in Bluebox and 631 otherwise. Screen 498 starts this worker after 82
    // has set the base size.
    case 135:
      defaultDelay = 250;
      EditorEngine.handleWorkerResult((short)135, app.blueboxMode ? (short)680 : (short)631, (short)-1, app.blueboxMode ? (short)680 : (short)631);
      if (app.canvas.lastKeyCode == -12)
      {
        EditorEngine.worker.requestCancel();
        app.canvas.lastKeyCode = -1;
        app.canvas.gameAction = -1;
      }
      app.canvas.repaintIfReady();
      break;
    // The hidden command is removed from the settings form before the resize screen is built.
    // Screen 280 reaches this state after computing the target size.
    case 136:
      app.settingsForm.removeCommand(app.cmdHidden);
      if (app.settingsForm.showResizeScreen()) {
        this.display.setCurrent(app.settingsForm);
        EditorEngine.advanceState((short)15, (short)136);
      }
      else {
        EditorEngine.advanceState((short)820, (short)136);
      }
      break;
    // These screens finish an edit and then pick the next state by trying specific source screens
    // in order. The first advanceState that returns true ends the case.
    case 161:
    case 255:
    case 256:
    case 270:
    case 277:
    case 340:
    case 392:
      // imageModified is set for all of these screens, then cleared again for 270. Screen 270
      // refreshes the session instead of finishing the edit and drops any pending swap.
      app.imageModified = true;
      if (EditorEngine.currentScreen == 270) {
        app.imageModified = false;
        app.session.swapPending = false;
        app.session.refresh();
      } else {
        app.session.finishEdit();
      }
      app.session.setOrientation(app.session.getMode(), app.session.isNormalView());
      if (EditorEngine.advanceState((short)667, (short)392))
        break;
      // Path counters are reset only for 256 and 255, when they leave to 668 and 669.
      if (EditorEngine.advanceState((short)668, (short)256))
      {
        app.pathPointCount = 0;
        app.pathFull = false;
        break;
      }
      if (EditorEngine.advanceState((short)669, (short)255))
      {
        app.pathPointCount = 0;
        app.pathFull = false;
        break;
      }
      // Screen 340 returns to 42 with Undo removed.
      if (EditorEngine.advanceState((short)42, (short)340))
      {
        app.canvas.removeCommand(app.cmdUndo);
        break;
      }
      // Bluebox mode ends in screen 2 with backScreen set to 2. Otherwise edit commands are
      // restored, except in playback.
      if (app.blueboxMode) {
        if (EditorEngine.advanceState((short)689, (short)277))
        {
          app.session.swapPending = false;
          app.canvas.removeCommand(app.cmdUndo);
          break;
        }
        if (EditorEngine.advanceState((short)658, (short)270))
        {
          app.canvas.removeCommand(app.cmdUndoAll);
          break;
        }
        // Centre icon 5 is set for 161 only when crop mode is on and no layer is active.
        app.canvas.removeCommand(app.cmdUndo);
        if ((EditorEngine.currentScreen == 161) && (app.cropMode) && (!app.session.layer.isLayerActive()))
          app.canvas.setCenterKeyIcon(app.loadCenterIcon(5));
        EditorEngine.backScreen = 2;
        EditorEngine.advanceState((short)2, (short)161);
        break;
      }
      // Outside Bluebox, and only when no layer is active, the centre icon becomes 5 for 161 in
      // Morph and 3 in normal mode. Normal mode also gets its edit commands back.
      app.canvas.removeCommand(app.cmdUndo);
      if ((app.morphMode) && (EditorEngine.currentScreen == 161) && (!app.session.layer.isLayerActive()))
        app.canvas.setCenterKeyIcon(app.loadCenterIcon(5));
      else if ((!app.morphMode) && (!app.session.layer.isLayerActive()))
        app.canvas.setCenterKeyIcon(app.loadCenterIcon(3));
      if (!app.morphMode) {
        app.addEditCommands();
      }
      EditorEngine.advanceState((short)2, (short)161);
      break;
    // Screen 164 runs the work started from 501 and continues to 187. Screen 187 removes Accept
    // and sets up mode 7 through 96, closing the loop 7, 174, 501, 164, 187, 96, 7.
    case 164:
      EditorEngine.handleWorkerResult((short)164, (short)187, (short)-1, (short)187);
      if (app.canvas.lastKeyCode == -12)
      {
        EditorEngine.worker.requestCancel();
        app.canvas.lastKeyCode = -1;
        app.canvas.gameAction = -1;
      }
      app.canvas.repaintIfReady();
      break;
    case 171:
      if (!app.session.isActive()) {
        app.canvas.repaintIfReady();
      }
      break;
    // Screen 174 clears the edit and browse commands, shows Accept, and starts worker 164 through
    // 501.
    case 174:
      app.removeEditCommands();
      app.removeBrowseCommands();
      app.canvas.removeCommand(app.cmdUndo);
      app.canvas.addCommand(app.cmdAccept);

      EditorEngine.advanceState((short)501, (short)174);
      break;
    // Each screen from 175 to 179 maps to one worker state: 175 to 207, 176 to 225, 177 to 65, 178
    // to 66 and 179 to 67. Progress is reset first.
    case 175:
    case 176:
    case 177:
    case 178:
    case 179:
      EditorEngine.progress = 0;
      app.canvas.removeCommand(app.cmdUndo);
      app.canvas.addCommand(app.cmdAccept);

      if (!EditorEngine.advanceState((short)207, (short)175))
        if (!EditorEngine.advanceState((short)225, (short)176))
          if (!EditorEngine.advanceState((short)65, (short)177))
            if (!EditorEngine.advanceState((short)66, (short)178))
              EditorEngine.advanceState((short)67, (short)179);

      EditorEngine.tryAdvance(EditorEngine.currentScreen, EditorEngine.currentScreen);
      break;
    // Each entry maps to a starter state, and each starter to a worker: 180 to 520 and 151, 181 to
    // 521 and 102, 184 to 518 and 100, 185 to 519 and 98.
    case 180:
    case 181:
    case 184:
    case 185:
      app.canvas.setCenterKeyIcon(app.loadCenterIcon(3));
      app.removeEditCommands();
      app.canvas.removeCommand(app.cmdUndo);
      if (!EditorEngine.advanceState((short)520, (short)180))
        if (!EditorEngine.advanceState((short)521, (short)181))
          if (!EditorEngine.advanceState((short)518, (short)184))
            EditorEngine.advanceState((short)519, (short)185);
      if (this.display.getCurrent() != app.canvas) {
        this.display.setCurrent(app.canvas);
      }
      break;
    case 187:
      app.canvas.repaintIfReady();
      if (this.display.getCurrent() != app.canvas) {
        this.display.setCurrent(app.canvas);
      }
      app.canvas.removeCommand(app.cmdAccept);
      EditorEngine.advanceState((short)96, (short)187);
      break;
    case 188:
      if (this.display.getCurrent() != app.settingsForm) {
        this.display.setCurrent(app.settingsForm);
      }
      break;
    case 212:
      // When imageModified is set, the user is asked to confirm first. If they decline, the state
      // stays at 212.
      if (app.imageModified)
      {
        if (app.askConfirm(TextLoader.getText(34), TextLoader.getText(128), null))
        {
          EditorEngine.advanceState((short)803, (short)212);
        }
      }
      else if (!app.imageModified)
      {
        EditorEngine.advanceState((short)828, (short)212);
      }
      break;
    // The edit is finished and Undo removed only after the move to 7 succeeds.
    case 229:
      if (EditorEngine.advanceState((short)7, (short)229))
      {
        app.imageModified = true;
        app.session.finishEdit();
        app.canvas.removeCommand(app.cmdUndo);
      }
      break;
    case 233:
      if (EditorEngine.advanceState((short)38, (short)233))
        app.session.clearAnchor();
      break;
    // A failed applySettings shows error text 237 in 525, which still continues to 158, so both
    // outcomes end at 158.
    case 241:
      if (app.settingsForm.applySettings())
        EditorEngine.advanceState((short)158, (short)241);
      else {
        EditorEngine.advanceState((short)525, (short)241);
      }
      break;
    // formScreen records 247 only when the filename form is shown.
    case 247:
      if (app.settingsForm.showFilenameInput())
      {
        app.formScreen = EditorEngine.currentScreen;

        EditorEngine.advanceState((short)417, (short)247);
      }
      else
      {
        EditorEngine.advanceState((short)820, (short)247);
      }
      break;
    // The layer gets a full copy of the session buffer at the session size and stays inactive
    // before work starts through 603. Case 578 does the same and also computes a base size of at
    // most 130.
    case 260:
      app.session.layer.active = false;
      app.canvas.setCenterKeyIcon(app.loadCenterIcon(3));
      app.session.layer.width = app.session.width;
      app.session.layer.height = app.session.height;
      app.session.layer.buffer.getGraphics().drawImage(app.session.buffer, 0, 0, Graphics.TOP | Graphics.LEFT);

      EditorEngine.advanceState((short)603, (short)260);
      break;
    // Screen 261 is the worker started from 500, which 578 reaches; it passes 603, 38 and 38.
    case 261:
      defaultDelay = 250;
      EditorEngine.handleWorkerResult((short)261, (short)603, (short)38, (short)38);
      app.canvas.repaintIfReady();
      break;
    // The selection is applied first. With insertingText set, the text box is emptied and text
    // entry restarts at 74.
    case 279:
      app.session.applySelection();
      if (app.insertingText) {
        app.textBox.delete(0, app.textBox.size());
        EditorEngine.advanceState((short)74, (short)279);
      }
      break;
    // The scale comes from the layer size while a layer is active, otherwise from the session
    // size. The resize screen follows in 136.
    case 280:
      if (app.session.layer.isLayerActive())
        app.setScale(app.session.layer.width, app.session.layer.height);
      else {
        app.setScale(app.session.width, app.session.height);
      }
      app.computeTargetSize();
      EditorEngine.advanceState((short)136, (short)280);
      break;
    // Screen 287 polls work with 508, -1 and 38 and is also the retry target of 288.
    case 287:
      defaultDelay = 250;
      app.canvas.repaintIfReady();
      EditorEngine.handleWorkerResult((short)287, (short)508, (short)-1, (short)38);
      break;
    case 288:
      defaultDelay = 250;
      app.canvas.repaintIfReady();
      // Nothing happens until the worker is idle and the session is active, so this state may run
      // many steps before fitting.
      if ((!EditorEngine.worker.isBusy()) && (app.session.isActive()))
      {
        app.session.fitToBounds(app.session.width, app.session.height, app.session.baseWidth, app.session.baseHeight);
        // The session's fitted size is compared against pictureWidth and pictureHeight. Any
        // mismatch retries through 287; a match finishes at 508.
        if ((app.session.width != app.pictureWidth) || (app.session.height != app.pictureHeight))
          EditorEngine.tryAdvance((short)287, (short)288);
        else
          EditorEngine.advanceState((short)508, (short)288);
      }
      break;
    // Screen 290 passes 506, 158 and -1; screen 506 then opens the browser's current relative
    // path.
    case 290:
      EditorEngine.handleWorkerResult((short)290, (short)506, (short)158, (short)-1);
      app.canvas.repaintIfReady();
      defaultDelay = 250;
      break;
    // Screen 291 validates the save form. Commands for the current mode are removed first, and
    // System.gc runs on every path out of the case.
    case 291:
      if ((app.blueboxMode) || (app.morphMode))
      {
        app.removeRecordCommands();
        app.removeListCommands();
      } else {
        app.removeEditCommands();
      }
      app.canvas.setCenterKeyIcon(app.loadCenterIcon(3));
      try {
        app.saveFolder = app.settingsForm.pathItem.getText();
        // A folder containing 4:/ needs the memory card. Without it, the flow moves to 301, which
        // shows error text 182.
        if ((app.saveFolder.indexOf("4:/") != -1) && (!app.browser.isMemoryCardAvailable())) {
          EditorEngine.advanceState((short)301, (short)291);
        }
        // The name checks run only while the current screen is still 291.
        if (EditorEngine.currentScreen == 291)
        {
          app.lastPath = app.settingsForm.widthField.getString();
          app.selectedPage = app.settingsForm.formatGroup.getSelectedIndex();
          // An empty name, a name with a reserved character or an empty field goes to 61.
          if ((app.lastPath.equals("")) || (app.browser.containsReservedChar(app.lastPath)) || (app.settingsForm.widthField.size() <= 0))
            EditorEngine.advanceState((short)61, (short)291);
          else {
            // The format name chosen by index is appended after a dot. If the name is photo and
            // the selected format name is jpg, the result is photo.jpg; that full name is what the
            // existence check tests and what 62 writes.
            app.lastPath += "." + app.settingsForm.formatNames[app.selectedPage];

            // An existing entry goes to 637. A new name goes to 63, which confirms and writes
            // through 62.
            if (app.browser.hasEntryNamed(app.lastPath))
              EditorEngine.advanceState((short)637, (short)291);
            else
              EditorEngine.advanceState((short)63, (short)291);
          }
        }
      }
      catch (Exception e) {
        // Any exception from the form or browser reads goes to 61, the same target as an invalid
        // name.
        EditorEngine.advanceState((short)61, (short)291);
      }
      System.gc();
      break;
    case 344:
      app.settingsForm.showOptions();
      if (this.display.getCurrent() != app.settingsForm) {
        this.display.setCurrent(app.settingsForm);
      }
      EditorEngine.advanceState((short)10, (short)344);
      break;
    // Only FIRE or LEFT continue; any other action, or none, leaves the state and the input as
    // they are.
    case 348:
      if ((app.canvas.gameAction == -1) || ((app.canvas.gameAction != Canvas.FIRE) && (app.canvas.gameAction != Canvas.LEFT))) break;
      app.canvas.setCenterKeyIcon(app.loadCenterIcon(3));
      EditorEngine.advanceState((short)419, (short)348);
      app.canvas.removeCommand(app.cmdConfirm);
      app.canvas.removeCommand(app.cmdHidden);
      app.canvas.lastKeyCode = -1;
      app.canvas.gameAction = -1;
      break;
    case 349:
    case 351:
    case 353:
    case 355:
    case 357:
    case 359:
    case 398:
    case 450:
    case 452:
      // With an active layer, a confirmation is shown and each screen maps to its own target: 398
      // to 795, 357 to 796, 359 to 794, 355 to 811, 353 to 793, 351 to 810, 349 to 809, 450 to 812
      // and 452 to 813.
      if (app.session.layer.isLayerActive())
      {
        app.askConfirm(TextLoader.getText(126), TextLoader.getText(127), null);
        if ((!EditorEngine.advanceState((short)795, (short)398)) && (!EditorEngine.advanceState((short)796, (short)357)) && (!EditorEngine.advanceState((short)794, (short)359)) && (!EditorEngine.advanceState((short)811, (short)355)) && (!EditorEngine.advanceState((short)793, (short)353)) && (!EditorEngine.advanceState((short)810, (short)351)) && (!EditorEngine.advanceState((short)809, (short)349)) && (!EditorEngine.advanceState((short)812, (short)450)))
          EditorEngine.advanceState((short)813, (short)452);
      }
      else
      {
        // Without a layer, the same screens map to other targets. 355 goes to 694 in Morph and 695
        // otherwise, 353 to 96, 349 to 56, 450 to 212, 452 to 641 and 351 to 600.
        if ((!EditorEngine.advanceState((short)728, (short)398)) && (!EditorEngine.advanceState((short)729, (short)359)) && (!EditorEngine.advanceState((short)92, (short)357)) && (!EditorEngine.advanceState(app.morphMode ? (short)694 : (short)695, (short)355)) && (!EditorEngine.advanceState((short)96, (short)353)) && (!EditorEngine.advanceState((short)56, (short)349)) && (!EditorEngine.advanceState((short)212, (short)450)))
        {
          if (!EditorEngine.advanceState((short)641, (short)452))
            EditorEngine.advanceState((short)600, (short)351);
        }
      }
      break;
    case 350:
    case 352:
    case 354:
    case 356:
    case 358:
    case 360:
    case 399:
    case 451:
    case 453:
      // The even partners apply the selection first and then use the no-layer targets of the
      // screen one below. 356 always goes to 695, with no Morph variant.
      app.session.applySelection();
      if ((!EditorEngine.advanceState((short)728, (short)399)) && (!EditorEngine.advanceState((short)729, (short)360)) && (!EditorEngine.advanceState((short)92, (short)358)) && (!EditorEngine.advanceState((short)695, (short)356)) && (!EditorEngine.advanceState((short)96, (short)354)) && (!EditorEngine.advanceState((short)56, (short)350)) && (!EditorEngine.advanceState((short)212, (short)451)))
      {
        if (!EditorEngine.advanceState((short)641, (short)453))
          EditorEngine.advanceState((short)600, (short)352);
      }
      break;
    case 386:
      // Screen 386 shows the submenu and holds the main list in 6 through 416.
      app.mainList.showSubMenu(TextLoader.getText(37));
      EditorEngine.advanceState((short)416, (short)386);
      break;
    case 410:
      app.mainList.showMainMenu();
      EditorEngine.advanceState((short)37, (short)410);
      break;
    case 411:
      // Setting showGrid here makes screen 7 read the strength gauge as its threshold.
      app.showGrid = true;
      this.display.setCurrent(app.settingsForm);
      app.canvas.addCommand(app.cmdHidden);
      EditorEngine.advanceState((short)188, (short)411);
      break;
    case 412:
      this.display.setCurrent(app.textBox);
      EditorEngine.advanceState((short)77, (short)412);
      break;
    case 413:
      this.display.setCurrent(app.fileList);
      EditorEngine.advanceState((short)33, (short)413);
      break;
    case 414:
      this.display.setCurrent(app.mainList);
      EditorEngine.advanceState((short)8, (short)414);
      break;
    case 415:
      this.display.setCurrent(app.settingsForm);
      EditorEngine.advanceState((short)9, (short)415);
      break;
    case 416:
      this.display.setCurrent(app.mainList);
      EditorEngine.advanceState((short)6, (short)416);
      break;
    case 417:
      this.display.setCurrent(app.settingsForm);
      EditorEngine.advanceState((short)60, (short)417);
      break;
    case 438:
      try
      {
        // After a save, the first set flag decides the next state, checked in order:
        // cancelRequested, editDone, renameFlag, overwriteFlag. When none is set the
        // state returns to the canvas. The temporary save image is released whichever path is
        // taken.
        if (app.cancelRequested)
        {
          if ((app.blueboxMode) || (app.morphMode))
            EditorEngine.advanceState((short)752, (short)438);
          else
            EditorEngine.advanceState((short)635, (short)438);
        }
        else if (app.editDone) {
          EditorEngine.advanceState((short)828, (short)438);
        } else if (app.renameFlag) {
          app.settingsForm.showPleaseWait();
          EditorEngine.advanceState((short)158, (short)438);
        } else if (app.overwriteFlag) {
          // The flag is cleared so the overwrite path runs once. The camera split matches the one
          // in screen 2.
          app.overwriteFlag = false;
          if (app.isFromCamera())
            EditorEngine.advanceState((short)648, (short)438);
          else
            EditorEngine.advanceState((short)828, (short)438);
        }
        else {
          EditorEngine.advanceState((short)38, (short)438);
        }
        // saveImage is released only after the branch above returns without an exception; an
        // exception goes to 636 instead.
        app.saveImage = null;
        System.gc();
      }
      catch (Exception e)
      {
        EditorEngine.advanceState((short)636, EditorEngine.currentScreen);
      }
      break;
    // Screens 440 and 441 clear commands for the current mode, removing the text rotate-flip
    // command whenever the text box uses an image. They then wait for a refresh in 69 and 68.
    case 440:
    case 441:
      if (!app.blueboxMode)
      {
        app.removeEditCommands();
        if (app.session.textBox.useImage)
          app.canvas.removeCommand(app.cmdTextRotateFlip);
      }
      else {
        app.removeRecordCommands();
      }
      if (app.session.textBox.useImage) {
        app.canvas.removeCommand(app.cmdTextRotateFlip);
      }
      this.display.setCurrent(app.canvas);
      if (!EditorEngine.advanceState((short)68, (short)441))
        EditorEngine.advanceState((short)69, (short)440);
      break;
    case 443:
      app.offsetSum = 0;
      // Each of the 6 sliders becomes a signed offset from 100. For example, a slider at 120 gives
      // 20 and one at 90 gives -10. When every offset is 0, nothing is applied and the state goes
      // to 631.
      for (int i = 0; i < 6; i++) {
        // A byte holds -128 to 127, so the difference is kept as a signed offset. offsetSum adds
        // absolute values, so +20 and -20 sum to 40 rather than cancelling out.
        app.byteBuffer[i] = ((byte)(app.settingsForm.colorGauges[i].getValue() - 100));
        app.offsetSum += Math.abs(app.byteBuffer[i]);
      }
      if (app.offsetSum == 0) {
        EditorEngine.advanceState((short)631, (short)443);
      } else {
        // A non-zero sum clears the refresh flag, and 107 then waits for the next refresh before
        // starting work.
        app.removeEditCommands();
        app.clearRefresh();
        if (this.display.getCurrent() != app.canvas) {
          this.display.setCurrent(app.canvas);
        }
        EditorEngine.advanceState((short)107, (short)443);
      }
      break;
    case 444:
      if (app.blueboxMode)
        app.removeRecordCommands();
      else if (app.morphMode)
        app.removeListCommands();
      else {
        app.removeEditCommands();
      }
      EditorEngine.advanceState((short)351, (short)444);
      break;
    case 445:
      // An empty field or a lone minus sign (the numeric field allows it) defaults to 5, and any
      // value below 5 is raised to 5. A preset overrides both with 130.
      if (app.settingsForm.widthField.size() != 0 && !app.settingsForm.widthField.getString().equals("-")) {
        // Integer.valueOf throws NumberFormatException on text that is not a number. handleState
        // declares Exception, so the error reaches the caller before any move. A field of 3 is
        // raised to 5 below, while 200 stays 200 unless the preset applies.
        app.scaleX = Integer.valueOf(app.settingsForm.widthField.getString()).intValue();
      } else {
        app.scaleX = 5;
      }
      if (app.settingsForm.heightField.size() != 0 && !app.settingsForm.heightField.getString().equals("-")) {
        app.scaleY = Integer.valueOf(app.settingsForm.heightField.getString()).intValue();
      } else app.scaleY = 5;

      if (app.scaleX < 5)
        app.scaleX = 5;
      if (app.scaleY < 5)
        app.scaleY = 5;
      if (app.settingsForm.isSize130()) {
        app.scaleX = 130;
        app.scaleY = 130;
      }
      if (!app.blueboxMode)
        app.removeEditCommands();
      else {
        app.removeRecordCommands();
      }
      app.canvas.removeCommand(app.cmdUndo);
      app.canvas.addCommand(app.cmdAccept);

      if (this.display.getCurrent() != app.canvas) {
        this.display.setCurrent(app.canvas);
      }
      EditorEngine.advanceState((short)82, (short)445);
      break;
    // Screen 446, started through 507, passes 38 in all three positions.
    case 446:
      defaultDelay = 250;
      app.canvas.repaintIfReady();
      EditorEngine.handleWorkerResult((short)446, (short)38, (short)38, (short)38);
      break;
    // The launcher states each make one tryAdvance into a worker state: 497 to 103, 498 to 135,
    // 500 to 261 and 501 to 164.
    case 497:
      EditorEngine.tryAdvance((short)103, (short)497);
      app.canvas.repaintIfReady();
      break;
    case 498:
      EditorEngine.tryAdvance((short)135, (short)498);
      app.canvas.repaintIfReady();
      break;
    case 499:
      EditorEngine.midlet.quit();
      break;
    case 500:
      EditorEngine.tryAdvance((short)261, (short)500);
      app.canvas.repaintIfReady();
      break;
    case 501:
      EditorEngine.tryAdvance((short)164, (short)501);
      app.canvas.repaintIfReady();
      break;
    case 506:
      // Screen 506 opens the browser's relative path with the fallback size; 290 leads here.
      app.openImage(app.browser.getRelativePath(), app.fallbackWidth, app.fallbackHeight);
      break;
    case 507:
      EditorEngine.tryAdvance((short)446, (short)507);
      break;
    case 508:
      // Screen 508 reapplies the orientation and returns to 38. The worker states from 98 to 151
      // and 287 pass 508, and 288 moves here on a size match.
      app.session.setOrientation(app.session.getMode(), app.session.isNormalView());
      EditorEngine.advanceState((short)38, (short)508);
      break;
    case 513:
      app.canvas.repaintIfReady();
      if (this.display.getCurrent() != app.canvas) {
        this.display.setCurrent(app.canvas);
      }
      // Any game action ends full screen and returns to 2 with the edit commands restored.
      if (app.canvas.gameAction != -1)
      {
        app.canvas.setFullScreenMode(false);
        app.session.setOrientation(app.session.getMode(), app.session.isNormalView());
        app.addEditCommands();
        EditorEngine.advanceState((short)2, (short)513);
        app.canvas.lastKeyCode = -1;
        app.canvas.gameAction = -1;
      }
      break;
    case 518:
      EditorEngine.tryAdvance((short)100, (short)518);
      break;
    case 519:
      EditorEngine.tryAdvance((short)98, (short)519);
      break;
    case 520:
      EditorEngine.tryAdvance((short)151, (short)520);
      break;
    case 521:
      EditorEngine.tryAdvance((short)102, (short)521);
      break;
    case 525:
      app.showAlert(TextLoader.getText(212), TextLoader.getText(237), null, AlertType.ERROR, null);
      EditorEngine.advanceState((short)158, (short)525);
      break;
    // Screen 566 records the browser's current file. The camera flag is cleared, and when
    // getStateCode is 0 the file info and name are stored as savedFilePath and basePath. The image
    // path is always updated before 55 opens it.
    case 566:
      if (app.isFromCamera()) {
        app.setFromCamera(false);
      }
      if (app.getStateCode() == 0)
        app.savedFilePath = app.browser.getCurrentFileInfo();
      app.alerts.showMessage(TextLoader.getText(189), app.browser.getCurrentFileInfo(), app.canvas, AlertType.INFO, null);
      app.session.applySelection();
      app.imagePath = app.browser.getRelativePath();
      if (app.getStateCode() == 0)
        app.basePath = app.browser.getCurrentName();
      EditorEngine.advanceState((short)55, (short)566);
      break;
    case 578:
      app.session.layer.active = false;
      app.canvas.setCenterKeyIcon(app.loadCenterIcon(3));
      app.session.layer.width = app.session.width;
      app.session.layer.height = app.session.height;
      app.session.layer.buffer.getGraphics().drawImage(app.session.buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
      // The base size sets the longer side to 130 and keeps the aspect ratio. A 200 by 100 session
      // has ratio 2.0, giving scaleX 130 and scaleY 65. A 100 by 200 session has ratio 0.5, giving
      // scaleY 130 and scaleX 65. A square takes the second branch and gives 130 by 130.
      app.scaleX = 0.0F;
      app.scaleY = 0.0F;
      // The ratio uses the layer size, which equals the session size after the copy above, so the
      // branch test on the session size agrees with it.
      app.scaleRatio = ((float)app.session.layer.width / app.session.layer.height);
      if (app.session.width > app.session.height) {
        app.scaleX = 130.0F;
        app.scaleY = ((short)(app.scaleX / app.scaleRatio));
      } else {
        app.scaleY = 130.0F;
        app.scaleX = ((short)(app.scaleY * app.scaleRatio));
      }
      app.session.setBaseSize((short)app.scaleX, (short)app.scaleY, false);
      EditorEngine.advanceState((short)500, (short)578);
      break;
    // Screens 579 and 580 set the Bluebox command set with backScreen 2 and return to the canvas.
    // The display is switched after the move.
    case 579:
    case 580:
      EditorEngine.backScreen = 2;
      app.session.clearAnchor();
      app.removeRecordCommands();
      app.canvas.addCommand(app.cmdNextStep);
      app.canvas.addCommand(app.cmdSize);
      app.canvas.addCommand(app.cmdCut);
      app.canvas.addCommand(app.cmdCrop);
      app.canvas.addCommand(app.cmdNew);
      app.canvas.addCommand(app.cmdExit);
      EditorEngine.advanceState((short)2, EditorEngine.currentScreen);
      if (this.display.getCurrent() != app.canvas) this.display.setCurrent(app.canvas);
      break;
    }
    // The result is the caller's delay, or 250 where a case set it, cast to short.
    return (short)defaultDelay;
  }
}
