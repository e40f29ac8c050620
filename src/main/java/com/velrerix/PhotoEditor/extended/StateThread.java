/*
 * Runs the editor's long operations on one background worker, a request at a time, choosing the
 * work from the shared AppController.currentState. getInstance creates and starts that worker. run
 * then loops: it waits in awaitState, dispatches on the state number to calls on editorEngine,
 * fileBrowser, collageScreen, mmsSender and the canvases, and reports the outcome through
 * changeState. Most editing cases share one shape: claim busy, commit the pending edit with
 * finishEdit, check for a cancel, run the operation, check again, then set imageModified and
 * report done. An exception that escapes a case shows an error alert and reports failed, after
 * which the loop goes on.
 */
package com.velrerix.PhotoEditor.extended;

import com.siemens.mp.lcdui.Image;
import com.velrerix.Framework.utils.TextLoader;

import javax.microedition.lcdui.Graphics;

/**
 * The handshake calls used below (awaitState, changeState, isCancelRequested, confirmCancel) and
 * the STATE_ constants are inherited from the framework's StateThread, since none of them is
 * declared in this class.
 */
public class StateThread extends com.velrerix.Framework.StateThread {
   /**
    * Every case reads its inputs from this controller and writes its results back to it; it is set
    * once, in the constructor.
    */
   private AppController editor;
   /**
    * The single worker. It is null before the first getInstance call, and run sets it back to null
    * when it stops on a negative state.
    */
   private static StateThread instance;

   /**
    * The thread is started inside the constructor, so run can already be waiting in awaitState
    * before getInstance stores the new object in instance.
    */
   public StateThread(AppController app) {
      this.editor = app;
      this.start();
   }

   /**
    * Synchronized so two callers can't both see null and start two worker threads on the same
    * AppController.
    */
   public static synchronized StateThread getInstance(AppController app) {
      // Later calls return the existing worker and ignore their argument, so the AppController
      // passed first stays bound to the thread.
      if (instance == null) {
         instance = new StateThread(app);
      }

      return instance;
   }

   public void run() {
      // Each pass handles at most one request: check for shutdown, wait for a request, dispatch on
      // the state, then pause.
      while (true) {
         // The shutdown test comes before the wait, so a state of -1 or lower is only noticed
         // after the thread wakes, runs the default case for it and comes back round the loop.
         if (AppController.currentState <= -1) {
            // Cleared so that the next getInstance builds and starts a new thread rather than
            // returning this finished one.
            instance = null;
            return;
         }

         // One try covers the wait, the whole switch and the pause, so a throw in any case skips
         // the 100 ms sleep and lands in the catch at the bottom.
         try {
            // Blocks until a request arrives. The switch reads AppController.currentState only after waking, so
            // it acts on the state current at that moment.
            this.awaitState();
            // Each case runs its work only when changeState(STATE_BUSY) returns true. It then
            // reports STATE_DONE when done and STATE_FAILED on failure. Some cases report
            // STATE_CANCELLED or go through confirmCancel when cancelled. Unknown states fall to default and change no status.
            switch (AppController.currentState) {
               case 0:
                  // Reports done when there are edits and failed when there are none, so the caller can
                  // tell the two apart from the status alone.
                  if (this.changeState(STATE_BUSY)) {
                     if (this.editor.initializeApp()) {
                        this.changeState(STATE_DONE);
                     } else {
                        this.changeState(STATE_FAILED);
                     }
                  }
                  break;
               // The three rotation states run identical code, and rotateImage gets no argument,
               // so nothing here tells them apart.
               case 65:
               case 66:
               case 67:
                  if (this.changeState(STATE_BUSY)) {
                     // Busy is cleared before the cancel check. The cancel checks come both before
                     // and after the long call, so a cancel during rotateImage is still honoured.
                     this.editor.editorEngine.finishEdit(false);
                     if (!this.isCancelRequested()) {
                        this.editor.editorEngine.rotateImage();
                        if (this.isCancelRequested()) {
                           this.confirmCancel();
                        } else {
                           // imageModified is set only on the success path, so a rotation
                           // cancelled at either check does not mark the picture as changed.
                           this.editor.imageModified = true;
                           this.changeState(STATE_DONE);
                        }
                     } else {
                        this.confirmCancel();
                     }
                  }
                  break;
               case 98:
                  if (this.changeState(STATE_BUSY)) {
                     this.editor.editorEngine.clearAnchor();
                     // Each size passed is the smaller of the screen size and the canvas size. For
                     // example, screenWidth 240 on a canvas 176 wide gives 176, while screenWidth
                     // 128 on the same canvas gives 128.
                     this.editor.editorEngine
                        .loadLayerImage(
                           this.editor.fileBrowser.getRelativePath(),
                           this.editor.screenWidth > this.editor.editorCanvas.getWidth() ? this.editor.editorCanvas.getWidth() : this.editor.screenWidth,
                           this.editor.screenHeight > this.editor.editorCanvas.getHeight() ? this.editor.editorCanvas.getHeight() : this.editor.screenHeight
                        );
                     // This state has no cancel check: once busy is accepted, the layer is loaded
                     // and done is always reported.
                     this.editor.shareFlag = false;
                     this.changeState(STATE_DONE);
                  }
                  break;
               case 100:
                  if (this.changeState(STATE_BUSY)) {
                     this.editor.editorEngine.clearAnchor();
                     this.editor.editorEngine.applyPresetSize();
                     // Unlike state 98, the layer is loaded at targetWidth by targetHeight, after
                     // applyPresetSize, instead of being capped to the canvas.
                     this.editor.editorEngine.loadLayerImage(this.editor.fileBrowser.getRelativePath(), this.editor.targetWidth, this.editor.targetHeight);
                     this.editor.morphingFlag = false;
                     this.changeState(STATE_DONE);
                  }
                  break;
               case 102:
                  if (this.changeState(STATE_BUSY)) {
                     // Loads the frame file into the layer at the current image size.
                     this.editor.editorEngine.loadLayerImage(this.editor.fileBrowser.getRelativePath(), this.editor.editorEngine.imageWidth, this.editor.editorEngine.imageHeight);
                     // collagePending is cleared here and again in state 151, in each case after
                     // the layer or frame has been drawn.
                     this.editor.collagePending = false;
                     this.changeState(STATE_DONE);
                  }
                  break;
               case 103:
                  if (this.changeState(STATE_BUSY)) {
                     this.editor.editorEngine.placeSelection();
                     // The centre key becomes 3 in plain editing, and 5 when any one of bluebox,
                     // morph or collage mode is on.
                     if (!this.editor.blueboxMode && !this.editor.morphMode && !this.editor.collageMode) {
                        this.editor.setCenterKey(3);
                     } else {
                        this.editor.setCenterKey(5);
                     }

                     this.changeState(STATE_DONE);
                  }
                  break;
               case 109:
                  if (this.changeState(STATE_BUSY)) {
                     this.editor.editorEngine.finishEdit(false);
                     if (!this.isCancelRequested()) {
                        // The six adjustment values are read from scratchBytes[0] to
                        // scratchBytes[5] at this point, so the caller has to store them before it
                        // requests state 109.
                        boolean changed = this.editor
                           .editorEngine
                           .applyAdjustments(
                              this.editor.scratchBytes[0],
                              this.editor.scratchBytes[1],
                              this.editor.scratchBytes[2],
                              this.editor.scratchBytes[3],
                              this.editor.scratchBytes[4],
                              this.editor.scratchBytes[5]
                           );
                        if (this.isCancelRequested()) {
                           this.confirmCancel();
                        } else {
                           // When the layer has a pending change, only the layer is refreshed;
                           // otherwise the engine's main view is updated. The filter states below
                           // make the same choice.
                           if (this.editor.editorEngine.layer.isPending()) {
                              this.editor.editorEngine.layer.refresh();
                           } else {
                              this.editor.editorEngine.updateView();
                           }

                           this.editor.imageModified = true;
                           this.changeState(STATE_DONE);
                        }

                        // Runs whether or not the filter was cancelled. The canvas is marked clean
                        // whenever applyAdjustments returns false.
                        if (!changed) {
                           // Clearing the engine's dirty flag here happens after the status has
                           // already been reported as done or cancelled.
                           this.editor.editorEngine.dirty = false;
                        }
                     } else {
                        this.confirmCancel();
                     }
                  }
                  break;
               case 111:
                  if (this.changeState(STATE_BUSY)) {
                     this.editor.editorEngine.finishEdit(false);
                     if (!this.isCancelRequested()) {
                        // States 111 and 115 both run applyKernel and differ only in the eleven
                        // arguments they pass; the cancel and refresh handling is the same as in
                        // state 109.
                        this.editor.editorEngine
                           .applyKernel(10, 10, 10, 10, 20, 10, 10, 10, 10, 100, 0);
                        if (this.isCancelRequested()) {
                           this.confirmCancel();
                        } else {
                           if (this.editor.editorEngine.layer.isPending()) {
                              this.editor.editorEngine.layer.refresh();
                           } else {
                              this.editor.editorEngine.updateView();
                           }

                           this.editor.imageModified = true;
                           this.changeState(STATE_DONE);
                        }
                     } else {
                        this.confirmCancel();
                     }
                  }
                  break;
               case 113:
                  if (this.changeState(STATE_BUSY)) {
                     this.editor.editorEngine.finishEdit(false);
                     if (!this.isCancelRequested()) {
                        // Same shape as state 111, with applySolarize as the operation.
                        this.editor.editorEngine.applySolarize();
                        if (this.isCancelRequested()) {
                           this.confirmCancel();
                        } else {
                           if (this.editor.editorEngine.layer.isPending()) {
                              this.editor.editorEngine.layer.refresh();
                           } else {
                              this.editor.editorEngine.updateView();
                           }

                           this.editor.imageModified = true;
                           this.changeState(STATE_DONE);
                        }
                     } else {
                        this.confirmCancel();
                     }
                  }
                  break;
               case 115:
                  if (this.changeState(STATE_BUSY)) {
                     this.editor.editorEngine.finishEdit(false);
                     if (!this.isCancelRequested()) {
                        // The emboss-style call shares state 111's path; only the kernel arguments
                        // differ.
                        this.editor.editorEngine.applyKernel(-1, 0, 0, 0, 0, 0, 0, 0, 1, 1, 127);
                        if (this.isCancelRequested()) {
                           this.confirmCancel();
                        } else {
                           if (this.editor.editorEngine.layer.isPending()) {
                              this.editor.editorEngine.layer.refresh();
                           } else {
                              this.editor.editorEngine.updateView();
                           }

                           this.editor.imageModified = true;
                           this.changeState(STATE_DONE);
                        }
                     } else {
                        this.confirmCancel();
                     }
                  }
                  break;
               case 117:
                  if (this.changeState(STATE_BUSY)) {
                     this.editor.editorEngine.finishEdit(false);
                     if (!this.isCancelRequested()) {
                        // Same shape as state 111, with applySepia as the operation.
                        this.editor.editorEngine.applySepia();
                        if (this.isCancelRequested()) {
                           this.confirmCancel();
                        } else {
                           if (this.editor.editorEngine.layer.isPending()) {
                              this.editor.editorEngine.layer.refresh();
                           } else {
                              this.editor.editorEngine.updateView();
                           }

                           this.editor.imageModified = true;
                           this.changeState(STATE_DONE);
                        }
                     } else {
                        this.confirmCancel();
                     }
                  }
                  break;
               case 119:
                  if (this.changeState(STATE_BUSY)) {
                     this.editor.editorEngine.finishEdit(false);
                     if (!this.isCancelRequested()) {
                        // Same shape as state 111, with applyNegative as the operation.
                        this.editor.editorEngine.applyNegative();
                        if (this.isCancelRequested()) {
                           this.confirmCancel();
                        } else {
                           if (this.editor.editorEngine.layer.isPending()) {
                              this.editor.editorEngine.layer.refresh();
                           } else {
                              this.editor.editorEngine.updateView();
                           }

                           this.editor.imageModified = true;
                           this.changeState(STATE_DONE);
                        }
                     } else {
                        this.confirmCancel();
                     }
                  }
                  break;
               case 135:
                  if (this.changeState(STATE_BUSY)) {
                     // There are three paths. With unsaved changes, the edit is committed, the
                     // preview refreshed and the picture optionally greyed. With no changes but
                     // black-and-white set, only the grey step runs. With neither, done is
                     // reported at once.
                     if (this.editor.editorEngine.isModified(false)) {
                        this.editor.editorEngine.finishEdit(false);
                        if (!this.isCancelRequested()) {
                           this.editor.editorEngine.refreshPreview(false);
                           // The grey step is skipped if a cancel has already arrived, and the
                           // check below then restores the size and confirms the cancel.
                           if (this.editor.settingsScreen.isBlackAndWhite() && !this.isCancelRequested()) {
                              this.editor.editorEngine.finishEdit(false);
                              this.editor.editorEngine.applyGrayscale();
                           }

                           // On cancel after the commit, the saved size is restored. The undo
                           // buffer is resized when enabled, and the canvas itself when not,
                           // before confirmCancel runs.
                           if (this.isCancelRequested()) {
                              if (this.editor.editorEngine.layer.isPending()) {
                                 this.editor.editorEngine.layer.setSize(this.editor.editorEngine.savedWidth, this.editor.editorEngine.savedHeight);
                              } else {
                                 this.editor.editorEngine.setSize(this.editor.editorEngine.savedWidth, this.editor.editorEngine.savedHeight);
                              }

                              this.confirmCancel();
                           } else {
                              // imageChanged is set only here and in the success paths of states
                              // 287 and the grey-only branch of 135, not in the filter states.
                              this.editor.imageModified = this.editor.imageChanged = true;
                              this.changeState(STATE_DONE);
                           }
                        } else {
                           this.confirmCancel();
                        }

                        // centerView runs after the status is reported on every outcome of the
                        // modified path, whether done, cancelled before the refresh or cancelled
                        // after it.
                        this.editor.editorEngine.centerView();
                     } else if (this.editor.settingsScreen.isBlackAndWhite()) {
                        this.editor.editorEngine.finishEdit(false);
                        if (!this.isCancelRequested()) {
                           this.editor.editorEngine.applyGrayscale();
                           if (this.isCancelRequested()) {
                              this.confirmCancel();
                           } else {
                              this.editor.imageModified = this.editor.imageChanged = true;
                              this.changeState(STATE_DONE);
                           }
                        } else {
                           this.confirmCancel();
                        }
                     } else {
                        // Neither modified nor black-and-white, so there is nothing to do and the
                        // request is simply reported done.
                        this.changeState(STATE_DONE);
                     }
                  }
                  break;
               case 151:
                  if (this.changeState(STATE_BUSY)) {
                     this.editor.editorEngine.clearAnchor();
                     // The anchor is cleared before fillFrame draws, in the same order as in
                     // states 98 and 100.
                     this.editor.editorEngine.fillFrame();
                     this.editor.collagePending = false;
                     this.changeState(STATE_DONE);
                  }
                  break;
               case 207:
                  if (this.changeState(STATE_BUSY)) {
                     this.editor.editorEngine.finishEdit(false);
                     if (!this.isCancelRequested()) {
                        // Same cancel handling as the rotation states: no view refresh is made
                        // here, and imageModified is set only on success.
                        this.editor.editorEngine.mirrorImage();
                        if (this.isCancelRequested()) {
                           this.confirmCancel();
                        } else {
                           this.editor.imageModified = true;
                           this.changeState(STATE_DONE);
                        }
                     } else {
                        this.confirmCancel();
                     }
                  }
                  break;
               case 225:
                  if (this.changeState(STATE_BUSY)) {
                     this.editor.editorEngine.finishEdit(false);
                     if (!this.isCancelRequested()) {
                        // Same shape as state 207, with applyVerticalFlip as the operation.
                        this.editor.editorEngine.applyVerticalFlip();
                        if (this.isCancelRequested()) {
                           this.confirmCancel();
                        } else {
                           this.editor.imageModified = true;
                           this.changeState(STATE_DONE);
                        }
                     } else {
                        this.confirmCancel();
                     }
                  }
                  break;
               case 261:
                  if (this.changeState(STATE_BUSY)) {
                     try {
                        // A pending edit is committed and previewed first, so the flag resets
                        // below do not drop a change that was still in progress.
                        if (this.editor.editorEngine.isModified(false)) {
                           this.editor.editorEngine.finishEdit(false);
                           this.editor.editorEngine.refreshPreview(false);
                        }

                        // After this block, the layer has neither a pending nor a dirty mark, and
                        // the engine's dirty flag is false, so nothing counts as unsaved.
                        this.editor.editorEngine.layer.setPending(false);
                        this.editor.editorEngine.layer.dirty = false;
                        this.editor.editorEngine.dirty = this.editor.editorEngine.dirty = false;
                        this.changeState(STATE_DONE);
                     } catch (Exception e) {
                        this.changeState(STATE_FAILED);
                     }
                  }
                  break;
               case 287:
                  if (this.changeState(STATE_BUSY)) {
                     if (this.editor.editorEngine.isModified(false)) {
                        // Compared with state 135, the centre key is set to 3 before committing
                        // and there is no grey step; a cancel restores the saved size in the same
                        // way.
                        this.editor.setCenterKey(3);
                        this.editor.editorEngine.finishEdit(false);
                        if (!this.isCancelRequested()) {
                           this.editor.editorEngine.refreshPreview(false);
                           if (this.isCancelRequested()) {
                              if (this.editor.editorEngine.layer.isPending()) {
                                 this.editor.editorEngine.layer.setSize(this.editor.editorEngine.savedWidth, this.editor.editorEngine.savedHeight);
                              } else {
                                 this.editor.editorEngine.setSize(this.editor.editorEngine.savedWidth, this.editor.editorEngine.savedHeight);
                              }

                              this.confirmCancel();
                           } else {
                              this.editor.imageModified = this.editor.imageChanged = true;
                              this.changeState(STATE_DONE);
                           }
                        } else {
                           this.confirmCancel();
                        }
                     } else {
                        // An unmodified picture needs no refresh, so the request is reported done
                        // straight away.
                        this.changeState(STATE_DONE);
                     }
                  }
                  break;
               case 290:
                  if (this.changeState(STATE_BUSY)) {
                     try {
                        // commandLine[1] must hold the path. A false return from navigateTo and any
                        // exception both report STATE_FAILED.
                        if (this.editor.fileBrowser.navigateTo(this.editor.commandLine[1])) {
                           // fileContent takes the browser's description of the file that
                           // navigateTo just opened, before applyPresetSize and the title change
                           // run.
                           this.editor.fileContent = this.editor.fileBrowser.describeCurrentFile();
                           this.editor.editorEngine.applyPresetSize();
                           com.siemens.mp.lcdui.Displayable.setHeadlineIcon(this.editor.editorCanvas, this.editor.headlineIcon);
                           // The title is the text after the last backslash (character 92). For
                           // example, a path ending in folder\pic.jpg gives pic.jpg; a path with
                           // no backslash gives lastIndexOf -1, so the substring starts at 0 and
                           // the whole path becomes the title.
                           this.editor
                              .editorCanvas
                              .setTitle(this.editor.commandLine[1].substring(this.editor.commandLine[1].lastIndexOf(92) + 1, this.editor.commandLine[1].length()));
                           // currentText gets the same file name as the title, worked out the same
                           // way.
                           this.editor.currentText = this.editor.commandLine[1].substring(this.editor.commandLine[1].lastIndexOf(92) + 1, this.editor.commandLine[1].length());
                           this.changeState(STATE_DONE);
                        } else {
                           this.changeState(STATE_FAILED);
                        }
                     } catch (Exception e) {
                        this.changeState(STATE_FAILED);
                     }
                  } else {
                     // When changeState refuses, the break skips the reload of state 164. Otherwise
                     // control falls through even if the open failed and reported STATE_FAILED.
                     break;
                  }
                  // after opening a file, continue with the snapshot reload of state 164
               case 164:
                  // Entered directly for state 164 or by fall-through from 290. The reload runs
                  // only if changeState(STATE_BUSY) accepts again after the earlier status.
                  if (this.changeState(STATE_BUSY)) {
                     // The engine's own bitmap is passed in. A cancel is only checked after the
                     // redraw finishes, so it can't stop the call partway.
                     this.editor.editorEngine.drawWarpedImage(this.editor.editorEngine.bitmap);
                     if (this.isCancelRequested()) {
                        this.confirmCancel();
                     } else {
                        this.editor.imageModified = true;
                        this.changeState(STATE_DONE);
                     }
                  }
                  break;
               case 446:
                  if (this.changeState(STATE_BUSY)) {
                     this.editor.editorEngine.placeSelection();
                     this.editor.removeMainCommands();
                     // Unlike state 103, the main commands are removed first, and only bluebox or
                     // morph mode picks centre key 5; collage mode gets 3 here.
                     if (!this.editor.blueboxMode && !this.editor.morphMode) {
                        this.editor.setCenterKey(3);
                     } else {
                        this.editor.setCenterKey(5);
                     }

                     this.changeState(STATE_DONE);
                  }
                  break;
               case 612:
                  if (this.changeState(STATE_BUSY)) {
                     // In bluebox mode the editor commands are taken off before the cancel command
                     // is added.
                     if (this.editor.blueboxMode) {
                        this.editor.removeEditorCommands();
                     }

                     // The cancel command is added before the fill starts, so it is on the canvas
                     // for the whole fill; it is not removed again in this case.
                     this.editor.editorCanvas.addCommand(this.editor.cancelCommand);
                     // The value passed to applyFill depends only on blueboxMode. A cancel is
                     // checked just once, after the fill has returned.
                     this.editor.editorEngine.applyFill(this.editor.blueboxMode ? 16777215 : -1);
                     if (!this.isCancelRequested()) {
                        this.editor.imageModified = true;
                        // When the canvas can revert, the dismiss command is swapped for save and
                        // pendingDialog becomes 161. On cancel it becomes 2 and STATE_CANCELLED is
                        // reported.
                        if (this.editor.editorEngine.isDirty()) {
                           this.editor.editorCanvas.removeCommand(this.editor.undoCommand);
                           this.editor.editorCanvas.addCommand(this.editor.undoEditCommand);
                           AppController.pendingDialog = 161;
                        }

                        this.changeState(STATE_DONE);
                     } else {
                        this.changeState(STATE_CANCELLED);
                        // The dialog number is set after the cancelled status, whereas the success
                        // path sets 161 before reporting done.
                        AppController.pendingDialog = 2;
                     }
                  }
                  break;
               case 613:
                  if (this.changeState(STATE_BUSY)) {
                     // In bluebox mode, the edit is committed and the source region copied, with
                     // cancel checks before and after the copy; a cancel reports STATE_CANCELLED
                     // directly rather than through confirmCancel.
                     if (this.editor.blueboxMode) {
                        this.editor.removeEditorCommands();
                        this.editor.editorCanvas.addCommand(this.editor.cancelCommand);
                        this.editor.editorEngine.finishEdit(true);
                        if (!this.isCancelRequested()) {
                           this.editor.editorEngine.copySourceRegion();
                           if (!this.isCancelRequested()) {
                              this.editor.imageModified = true;
                              this.changeState(STATE_DONE);
                           } else {
                              this.changeState(STATE_CANCELLED);
                           }
                        } else {
                           this.changeState(STATE_CANCELLED);
                        }
                     } else {
                        // Outside bluebox mode, the crop runs with no cancel check and is always
                        // reported done.
                        this.editor.editorEngine.cropToSelection();
                        this.changeState(STATE_DONE);
                     }

                     // This undo-command swap runs after either branch, including after a cancel,
                     // whenever the engine reports itself dirty.
                     if (this.editor.editorEngine.isDirty()) {
                        this.editor.editorCanvas.removeCommand(this.editor.undoCommand);
                        this.editor.editorCanvas.addCommand(this.editor.undoEditCommand);
                        AppController.pendingDialog = 161;
                     }
                  }
                  break;
               case 615:
                  if (this.changeState(STATE_BUSY)) {
                     // Commits the edit, sets the centre key to 3 and resets pointIndex to 1, with
                     // no cancel check at any point.
                     this.editor.editorEngine.finishEdit(true);
                     this.editor.setCenterKey(3);
                     this.editor.pointIndex = 1;
                     this.changeState(STATE_DONE);
                  }
                  break;
               case 651:
                  if (this.changeState(STATE_BUSY)) {
                     // A refused changeState reports STATE_FAILED here too, unlike the other states, which
                     // leave the status alone.
                     if (this.editor.startCameraPreview()) {
                        this.editor.showEditor();
                        this.changeState(STATE_DONE);
                     } else {
                        this.changeState(STATE_FAILED);
                     }
                  } else {
                     this.changeState(STATE_FAILED);
                  }
                  break;
               case 664:
                  if (this.changeState(STATE_BUSY)) {
                     // The progress counter is reset to 0 before the long keying step starts.
                     AppController.loadProgress = 0;
                     // The picked colour is split into 8-bit channels. For example, pickedColor
                     // 0x3366CC gives red 0x33 (51), green 0x66 (102) and blue 0xCC (204).
                     int red = this.editor.pickedColor >> 16 & 0xFF;
                     int green = this.editor.pickedColor >> 8 & 0xFF;
                     int blue = this.editor.pickedColor & 0xFF;
                     this.editor.editorEngine.finishEdit(true);
                     // hasEdits is called before the cancel check, so confirmCancel can also run
                     // after hasEdits.
                     this.editor.editorEngine.hasEdits();
                     if (!this.isCancelRequested()) {
                        this.editor.editorEngine.keyOutColor(red, green, blue, this.editor.editorEngine.imageWidth, this.editor.editorEngine.imageHeight);
                        if (this.isCancelRequested()) {
                           this.confirmCancel();
                        } else {
                           this.changeState(STATE_DONE);
                           // pendingReload is set after done is reported, and updateView then
                           // redraws with the keyed result.
                           this.editor.pendingReload = true;
                           this.editor.editorEngine.updateView();
                        }
                     } else {
                        this.confirmCancel();
                     }
                  }
                  break;
               case 670:
                  if (this.changeState(STATE_BUSY)) {
                     try {
                        this.editor.editorEngine.finishEdit(true);
                        // The line runs from (lineStartX, lineStartY) to (lineEndX, lineEndY) in
                        // the engine's current brush size and colour, so these fields have to be
                        // set before state 670 is requested.
                        this.editor
                           .editorEngine
                           .drawLine(this.editor.lineStartX, this.editor.lineStartY, this.editor.lineEndX, this.editor.lineEndY, this.editor.editorEngine.brushSize, this.editor.editorEngine.brushColor);
                        this.editor.editorEngine.clearAnchor();
                        // After the line is drawn, the canvas's stored game action is reset to -1
                        // and the picture is marked as modified.
                        this.editor.editorCanvas.gameAction = -1;
                        this.editor.imageModified = true;
                        this.changeState(STATE_DONE);
                     } catch (Exception e) {
                        this.changeState(STATE_FAILED);
                     }
                  }
                  break;
               case 684:
                  if (this.changeState(STATE_BUSY)) {
                     this.editor.setCenterKey(3);
                     this.editor.removeEditorCommands();
                     // The layer (the keyed photo) is put up at the centre before reporting 4; its
                     // preview is refreshed after the status is already set.
                     this.editor.editorEngine.confirmSelection();
                     this.changeState(STATE_DONE);
                     this.editor.editorEngine.layer.refresh();
                  }
                  break;
               case 685:
                  if (this.changeState(STATE_BUSY)) {
                     // The layer is rendered only when it is not rendered yet; the cursor is then
                     // reset to 0,0.
                     if (!this.editor.editorEngine.layer.isRendered()) {
                        this.editor.editorEngine.renderLayer();
                     }

                     this.editor.editorEngine.setCursorPosition((short)0, (short)0);
                     // Pending is turned off and then back on, in that order, so that only the
                     // final true remains.
                     this.editor.editorEngine.layer.setPending(false);
                     this.editor.editorEngine.layer.setPending(true);
                     // The camera picture at cameraPath is loaded at the target size. No cancel
                     // check is made in this state.
                     this.editor.editorEngine.loadImage(this.editor.cameraPath, this.editor.targetWidth, this.editor.targetHeight);
                     // With cropFlag set, cutout mode is entered and pendingReload is cleared;
                     // otherwise both are left as they were.
                     if (this.editor.cropFlag) {
                        this.editor.cutoutMode = true;
                        this.editor.pendingReload = false;
                     }

                     this.changeState(STATE_DONE);
                  }
                  break;
               case 719:
                  if (this.changeState(STATE_BUSY)) {
                     AppController.loadProgress = 0;
                     this.editor.editorEngine.clearAnchor();
                     // The two blend weights always add to 100. blendPercent 30 gives 30 for the
                     // snapshot and 70 for the undo buffer's snapshot.
                     this.editor.editorEngine.warpMorphPoints(true, this.editor.blendPercent, this.editor.editorEngine.bitmap);
                     if (!this.isCancelRequested()) {
                        // The second pass warps the layer's bitmap with the remaining weight. It
                        // runs only if no cancel came in during the first pass.
                        this.editor.editorEngine.warpMorphPoints(false, 100 - this.editor.blendPercent, this.editor.editorEngine.layer.bitmap);
                        if (!this.isCancelRequested()) {
                           // The image is drawn from the top-left corner.
                           AppController.canvasBuffer.getGraphics().drawImage(this.editor.editorEngine.bitmap, 0, 0, Graphics.TOP | Graphics.LEFT);
                           this.changeState(STATE_DONE);
                        }
                     }

                     // A cancel at either blend step goes through confirmCancel. In that case
                     // STATE_DONE is never set.
                     if (this.isCancelRequested()) {
                        this.confirmCancel();
                     }
                  }
                  break;
               case 721:
               case 722:
                  if (this.changeState(STATE_BUSY)) {
                     // States 721 and 722 run identical code. pendingCount is reset before the
                     // blend.
                     this.editor.pendingCount = 0;
                     this.editor.editorEngine.applyBlendAmount();
                     if (!this.isCancelRequested()) {
                        this.changeState(STATE_DONE);
                     } else if (this.isCancelRequested()) {
                        this.confirmCancel();
                     }
                  }
                  break;
               case 726:
                  if (this.changeState(STATE_BUSY)) {
                     this.editor.pendingCount = 0;

                     try {
                        // The engine bitmap is first painted white (0xFFFFFF) over the image area,
                        // and then the file at lastPath is drawn over it, scaled to imageWidth by
                        // imageHeight.
                        Graphics g = this.editor.editorEngine.bitmap.getGraphics();
                        g.setColor(16777215);
                        g.fillRect(0, 0, this.editor.editorEngine.imageWidth, this.editor.editorEngine.imageHeight);
                        g.drawImage(Image.createImageFromFile(this.editor.lastPath, this.editor.editorEngine.imageWidth, this.editor.editorEngine.imageHeight), 0, 0, Graphics.TOP | Graphics.LEFT);
                        g = AppController.canvasBuffer.getGraphics();
                        g.setColor(16777215);
                        g.fillRect(0, 0, this.editor.editorEngine.imageWidth, this.editor.editorEngine.imageHeight);
                        // The white fill covers imageWidth by imageHeight, but the picture is
                        // created at slideWidth by slideHeight, so any part of the image area it
                        // does not reach stays white.
                        g.drawImage(Image.createImageFromFile(this.editor.pendingLabel, this.editor.slideWidth, this.editor.slideHeight), 0, 0, Graphics.TOP | Graphics.LEFT);
                        this.changeState(STATE_DONE);
                     } catch (Exception e) {
                        this.changeState(STATE_FAILED);
                     }
                  }
                  break;
               case 756:
                  if (this.changeState(STATE_BUSY)) {
                     // The status becomes whatever clearSelectionLayer returns, and that status
                     // decides whether the fall-through into state 819 can claim busy again.
                     this.changeState(this.editor.editorEngine.clearSelectionLayer());
                  } else {
                     break;
                  }
                  // continue with the data fetch of state 819
               case 819:
                  // This case is reached directly or by falling through from 756, and the fetch
                  // runs only if changeState(STATE_BUSY) accepts after the status set there.
                  if (this.changeState(STATE_BUSY)) {
                     try {
                        // mmsSize takes the value returned by buildMessage. Any exception it
                        // throws reports failed here instead of reaching the outer alert.
                        this.editor.mmsSize = this.editor.mmsSender.buildMessage();
                        this.changeState(STATE_DONE);
                     } catch (Exception e) {
                        this.changeState(STATE_FAILED);
                     }
                  }
                  break;
               case 829:
                  if (this.changeState(STATE_BUSY)) {
                     // The folder is loaded first, then the icon page is drawn at scrollOffset and
                     // listIndex, and a false loadFolder skips both the drawing and the title.
                     if (this.editor.fileBrowser.loadFolder()) {
                        this.editor.editorCanvas.drawIconPage(this.editor.scrollOffset, this.editor.listIndex);
                        // entryNames is indexed by listIndex, which must be below its length. The
                        // length check covers only the empty case.
                        if (this.editor.fileBrowser.entryNames.length > 0 && this.editor.isThumbnailsOn()) {
                           this.editor.editorCanvas.setTitle(this.editor.fileBrowser.entryNames[this.editor.listIndex]);
                        }

                        this.changeState(STATE_DONE);
                     } else {
                        this.changeState(STATE_FAILED);
                     }
                  }
                  break;
               case 831:
                  if (this.changeState(STATE_BUSY)) {
                     // This is like state 829 without reloading the folder. The success of
                     // drawIconPage decides the status, and the title is set without the
                     // thumbnails check.
                     if (this.editor.editorCanvas.drawIconPage(this.editor.scrollOffset, this.editor.listIndex)) {
                        if (this.editor.fileBrowser.entryNames.length > 0) {
                           this.editor.editorCanvas.setTitle(this.editor.fileBrowser.entryNames[this.editor.listIndex]);
                        }

                        this.changeState(STATE_DONE);
                     } else {
                        this.changeState(STATE_FAILED);
                     }
                  }
                  break;
               case 850:
                  if (this.changeState(STATE_BUSY)) {
                     // The local catch reports failed for any error while building the collage
                     // screen, so the outer handler's error alert is not shown.
                     try {
                        this.editor.createCollageScreen();
                        this.changeState(STATE_DONE);
                     } catch (Exception e) {
                        this.changeState(STATE_FAILED);
                     }
                  }
                  break;
               case 861:
                  if (this.changeState(STATE_BUSY)) {
                     // The collage is rendered from index 0, and its transformed flag is cleared,
                     // with no cancel check.
                     this.editor.collageScreen.renderCollage(0);
                     this.editor.collageScreen.setTransformed(false);
                     this.changeState(STATE_DONE);
                  }
                  break;
               case 878:
                  if (this.changeState(STATE_BUSY)) {
                     // The collage is redrawn and always reported done; any exception goes to the
                     // outer handler.
                     this.editor.collageScreen.redrawCollage();
                     this.changeState(STATE_DONE);
                  }
                  break;
               case 906:
                  if (this.changeState(STATE_BUSY)) {
                     // Up to three rounds. Each waits until elapsedTime() reaches 3000 ms or a cancel
                     // arrives, then sets the alert and refreshes.
                     for (int tries = 0; tries < 3 && !this.isCancelRequested(); tries++) {
                        // wait until at least three seconds have passed
                        while (this.editor.elapsedTime() < 3000L && !this.isCancelRequested()) {
                        }

                        // In bluebox and morph modes, the first round shows the second image and
                        // its text, and later rounds show the third. Collage mode changes the
                        // alert only in the first round.
                        if (this.editor.blueboxMode && !this.isCancelRequested()) {
                           if (tries == 0 && !this.isCancelRequested()) {
                              this.editor.dialogs.setImage(this.editor.dialogs.blueboxImage2);
                              this.editor.dialogs.setString(TextLoader.getText(253));
                           } else {
                              this.editor.dialogs.setImage(this.editor.dialogs.blueboxImage3);
                              this.editor.dialogs.setString(TextLoader.getText(254));
                           }
                        } else if (this.editor.morphMode && !this.isCancelRequested()) {
                           if (tries == 0 && !this.isCancelRequested()) {
                              this.editor.dialogs.setImage(this.editor.dialogs.morphImage2);
                              this.editor.dialogs.setString(TextLoader.getText(256));
                           } else {
                              this.editor.dialogs.setImage(this.editor.dialogs.morphImage3);
                              this.editor.dialogs.setString(TextLoader.getText(257));
                           }
                        } else if (this.editor.collageMode && !this.isCancelRequested() && tries == 0 && !this.isCancelRequested()) {
                           this.editor.dialogs.setImage(this.editor.dialogs.collageImage2);
                           this.editor.dialogs.setString(TextLoader.getText(259));
                        }

                        // markStart is called at the end of each round, before elapsedTime is read
                        // again in the next one.
                        this.editor.markStart();
                     }

                     // A cancel at any point reports STATE_FAILED rather than STATE_CANCELLED.
                     if (this.isCancelRequested()) {
                        this.changeState(STATE_FAILED);
                     } else {
                        this.changeState(STATE_DONE);
                     }
                  }
                  break;
               case 907:
                  if (this.changeState(STATE_BUSY)) {
                     // The progress counter is reset, and the edit committed, before the layer is
                     // rebuilt.
                     AppController.loadProgress = 0;
                     this.editor.editorEngine.finishEdit(true);
                     // The layer is resized to the current image and the engine bitmap is copied
                     // into it at 0,0, so renderLayer works from a copy of the present picture.
                     this.editor.editorEngine.layer.setSize(this.editor.editorEngine.imageWidth, this.editor.editorEngine.imageHeight);
                     this.editor.editorEngine.layer.bitmap.getGraphics().drawImage(this.editor.editorEngine.bitmap, 0, 0, Graphics.TOP | Graphics.LEFT);
                     if (!this.isCancelRequested()) {
                        this.editor.editorEngine.renderLayer();
                        if (this.isCancelRequested()) {
                           this.confirmCancel();
                        } else {
                           this.changeState(STATE_DONE);
                        }
                     } else {
                        this.confirmCancel();
                     }
                  }
                  break;
               case 917:
                  if (this.changeState(STATE_BUSY)) {
                     // No finishEdit runs first here; the preview is rendered straight away, and a
                     // cancel is checked only after it returns.
                     this.editor.editorEngine.renderPreview();
                     if (!this.isCancelRequested()) {
                        this.changeState(STATE_DONE);
                     } else {
                        // A cancelled preview step reports STATE_CANCELLED without calling confirmCancel.
                        this.changeState(STATE_CANCELLED);
                     }
                  }
                  break;
               case 923:
                  // This try also wraps the busy claim, so an exception at any step reports done
                  // and never reaches the outer handler's alert.
                  try {
                     if (this.changeState(STATE_BUSY)) {
                        this.editor.editorEngine.finishEdit(true);
                        // The display size is fixed at 240 by 240 before the forced preview
                        // refresh, and the cursor is then put back at scrollX, scrollY.
                        this.editor.editorEngine.setDisplaySize((short)240, (short)240);
                        this.editor.editorEngine.refreshPreview(true);
                        this.editor.editorEngine.setCursorPosition(this.editor.scrollX, this.editor.scrollY);
                        this.changeState(STATE_DONE);
                     }
                  } catch (Exception e) {
                     this.changeState(STATE_DONE);
                  }
                  break;
               default:
                  break;
            }

            // The 100 ms pause comes after each handled request, before the loop checks for
            // shutdown and waits again.
            Thread.sleep(100L);
         } catch (Exception e) {
            // Exceptions not caught inside a case end up here: an error alert is shown, failed is
            // reported, and the loop continues at once without the pause.
            AppController.midlet.showErrorAlert();
            this.changeState(STATE_FAILED);
         }
      }
   }
}
