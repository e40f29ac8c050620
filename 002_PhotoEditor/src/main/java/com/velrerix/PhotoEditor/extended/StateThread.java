package com.velrerix.PhotoEditor.extended;

import com.siemens.mp.lcdui.Image;
import com.velrerix.Framework.WorkerThread;
import com.velrerix.Framework.utils.Texts;

import javax.microedition.lcdui.Graphics;

public class StateThread extends WorkerThread {
   private Editor editor;
   private static StateThread instance;

   /**
    * Starts the worker thread at construction, so every new instance runs at once. Callers use
    * getInstance so that only one runs.
    */
   public StateThread(Editor app) {
      this.editor = app;
      this.start();
   }

   /**
    * Synchronized so two callers can't both see null and start two worker threads on the same
    * Editor.
    */
   public static synchronized StateThread getInstance(Editor app) {
      if (instance == null) {
         instance = new StateThread(app);
      }

      return instance;
   }

   public void run() {
      while (true) {
         // Any state of -1 or below ends the loop. Clearing the singleton first lets the next
         // getInstance start a fresh thread instead of returning one that has finished.
         if (Editor.state <= -1) {
            instance = null;
            return;
         }

         try {
            // Blocks until a request arrives. The switch reads Editor.state only after waking, so
            // it acts on the state current at that moment.
            this.waitForRequest();
            // Each case runs its work only when setStatus((byte)1) returns true. It then reports 4
            // when done and 5 on failure. Some cases report 3 or go through handleCancel when
            // cancelled. Unknown states fall to default and change no status.
            switch (Editor.state) {
               case 0:
                  // Reports 4 when there are edits and 5 when there are none, so the caller can
                  // tell the two apart from the status alone.
                  if (this.setStatus((byte)1)) {
                     if (this.editor.hasEdits()) {
                        this.setStatus((byte)4);
                     } else {
                        this.setStatus((byte)5);
                     }
                  }
                  break;
               case 65:
               case 66:
               case 67:
                  if (this.setStatus((byte)1)) {
                     // Busy is cleared before the cancel check. The cancel checks come both before
                     // and after the long call, so a cancel during fitView is still honoured.
                     this.editor.canvas.setBusy(false);
                     if (!this.isCancelled()) {
                        this.editor.canvas.fitView();
                        if (this.isCancelled()) {
                           this.handleCancel();
                        } else {
                           this.editor.redrawRequested = true;
                           this.setStatus((byte)4);
                        }
                     } else {
                        this.handleCancel();
                     }
                  }
                  break;
               case 98:
                  if (this.setStatus((byte)1)) {
                     this.editor.canvas.reset();
                     this.editor.canvas
                        .loadImage(
                           this.editor.menuScreen.getSelectedImage(),
                           this.editor.maxWidth > this.editor.screen.getWidth() ? this.editor.screen.getWidth() : this.editor.maxWidth,
                           this.editor.maxHeight > this.editor.screen.getHeight() ? this.editor.screen.getHeight() : this.editor.maxHeight
                        );
                     this.editor.fitToScreen = false;
                     this.setStatus((byte)4);
                  }
                  break;
               case 100:
                  if (this.setStatus((byte)1)) {
                     this.editor.canvas.reset();
                     this.editor.canvas.resetView();
                     this.editor.canvas.loadImage(this.editor.menuScreen.getSelectedImage(), this.editor.imageAnchorX, this.editor.imageAnchorY);
                     this.editor.panned = false;
                     this.setStatus((byte)4);
                  }
                  break;
               case 102:
                  if (this.setStatus((byte)1)) {
                     // Reloads at the current image size, so the canvas dimensions stay unchanged.
                     this.editor.canvas.loadImage(this.editor.menuScreen.getSelectedImage(), this.editor.canvas.imageWidth, this.editor.canvas.imageHeight);
                     this.editor.previewPending = false;
                     this.setStatus((byte)4);
                  }
                  break;
               case 103:
                  if (this.setStatus((byte)1)) {
                     this.editor.canvas.initialize();
                     // All three warnings decide between screens 3 and 5 here, while state 446
                     // checks only the first two.
                     if (!this.editor.hasWarningA && !this.editor.hasWarningB && !this.editor.hasWarningC) {
                        this.editor.setScreen(3);
                     } else {
                        this.editor.setScreen(5);
                     }

                     this.setStatus((byte)4);
                  }
                  break;
               case 109:
                  if (this.setStatus((byte)1)) {
                     this.editor.canvas.setBusy(false);
                     if (!this.isCancelled()) {
                        boolean useNative = this.editor
                           .canvas
                           .applyFilter(
                              (short)this.editor.params[0],
                              (short)this.editor.params[1],
                              (short)this.editor.params[2],
                              (short)this.editor.params[3],
                              (short)this.editor.params[4],
                              (short)this.editor.params[5]
                           );
                        // The result is checked again after the filter because cancellation can
                        // arrive while it runs.
                        if (this.isCancelled()) {
                           this.handleCancel();
                        } else {
                           // With undo enabled the buffer is flushed. Without it, only the offsets
                           // are reset. The same pair follows every undoable edit below.
                           if (this.editor.canvas.undoBuffer.isEnabled()) {
                              this.editor.canvas.undoBuffer.flush();
                           } else {
                              this.editor.canvas.resetOffsets();
                           }

                           this.editor.redrawRequested = true;
                           this.setStatus((byte)4);
                        }

                        // Runs whether or not the filter was cancelled. The canvas is marked clean
                        // whenever applyFilter returns false.
                        if (!useNative) {
                           this.editor.canvas.dirty = false;
                        }
                     } else {
                        this.handleCancel();
                     }
                  }
                  break;
               case 111:
                  if (this.setStatus((byte)1)) {
                     this.editor.canvas.setBusy(false);
                     if (!this.isCancelled()) {
                        this.editor.canvas
                           .applyAdjustments(10, 10, 10, 10, 20, 10, 10, 10, 10, 100, 0);
                        if (this.isCancelled()) {
                           this.handleCancel();
                        } else {
                           if (this.editor.canvas.undoBuffer.isEnabled()) {
                              this.editor.canvas.undoBuffer.flush();
                           } else {
                              this.editor.canvas.resetOffsets();
                           }

                           this.editor.redrawRequested = true;
                           this.setStatus((byte)4);
                        }
                     } else {
                        this.handleCancel();
                     }
                  }
                  break;
               case 113:
                  if (this.setStatus((byte)1)) {
                     this.editor.canvas.setBusy(false);
                     if (!this.isCancelled()) {
                        this.editor.canvas.mirror();
                        if (this.isCancelled()) {
                           this.handleCancel();
                        } else {
                           if (this.editor.canvas.undoBuffer.isEnabled()) {
                              this.editor.canvas.undoBuffer.flush();
                           } else {
                              this.editor.canvas.resetOffsets();
                           }

                           this.editor.redrawRequested = true;
                           this.setStatus((byte)4);
                        }
                     } else {
                        this.handleCancel();
                     }
                  }
                  break;
               case 115:
                  if (this.setStatus((byte)1)) {
                     this.editor.canvas.setBusy(false);
                     if (!this.isCancelled()) {
                        this.editor.canvas.applyAdjustments(-1, 0, 0, 0, 0, 0, 0, 0, 1, 1, 127);
                        if (this.isCancelled()) {
                           this.handleCancel();
                        } else {
                           if (this.editor.canvas.undoBuffer.isEnabled()) {
                              this.editor.canvas.undoBuffer.flush();
                           } else {
                              this.editor.canvas.resetOffsets();
                           }

                           this.editor.redrawRequested = true;
                           this.setStatus((byte)4);
                        }
                     } else {
                        this.handleCancel();
                     }
                  }
                  break;
               case 117:
                  if (this.setStatus((byte)1)) {
                     this.editor.canvas.setBusy(false);
                     if (!this.isCancelled()) {
                        this.editor.canvas.flipHorizontal();
                        if (this.isCancelled()) {
                           this.handleCancel();
                        } else {
                           if (this.editor.canvas.undoBuffer.isEnabled()) {
                              this.editor.canvas.undoBuffer.flush();
                           } else {
                              this.editor.canvas.resetOffsets();
                           }

                           this.editor.redrawRequested = true;
                           this.setStatus((byte)4);
                        }
                     } else {
                        this.handleCancel();
                     }
                  }
                  break;
               case 119:
                  if (this.setStatus((byte)1)) {
                     this.editor.canvas.setBusy(false);
                     if (!this.isCancelled()) {
                        this.editor.canvas.undo();
                        if (this.isCancelled()) {
                           this.handleCancel();
                        } else {
                           if (this.editor.canvas.undoBuffer.isEnabled()) {
                              this.editor.canvas.undoBuffer.flush();
                           } else {
                              this.editor.canvas.resetOffsets();
                           }

                           this.editor.redrawRequested = true;
                           this.setStatus((byte)4);
                        }
                     } else {
                        this.handleCancel();
                     }
                  }
                  break;
               case 135:
                  if (this.setStatus((byte)1)) {
                     // Only a pending selection is committed here. With no selection, only the
                     // preview is applied if the setting is on, and otherwise the state completes
                     // with no change.
                     if (this.editor.canvas.hasSelection(false)) {
                        this.editor.canvas.setBusy(false);
                        if (!this.isCancelled()) {
                           this.editor.canvas.commitSelection(false);
                           if (this.editor.settings.isOn() && !this.isCancelled()) {
                              this.editor.canvas.setBusy(false);
                              this.editor.canvas.applyPreview();
                           }

                           // On cancel after the commit, the saved size is restored. The undo
                           // buffer is resized when enabled, and the canvas itself when not,
                           // before handleCancel runs.
                           if (this.isCancelled()) {
                              if (this.editor.canvas.undoBuffer.isEnabled()) {
                                 this.editor.canvas.undoBuffer.resize(this.editor.canvas.savedWidth, this.editor.canvas.savedHeight);
                              } else {
                                 this.editor.canvas.setSize(this.editor.canvas.savedWidth, this.editor.canvas.savedHeight);
                              }

                              this.handleCancel();
                           } else {
                              // Sets both flags, so a redraw happens and a save is forced for the
                              // committed selection.
                              this.editor.redrawRequested = this.editor.forceSave = true;
                              this.setStatus((byte)4);
                           }
                        } else {
                           this.handleCancel();
                        }

                        // Runs after success and after cancel alike, so the view is always
                        // re-centred once a selection existed.
                        this.editor.canvas.scrollTo(this.editor.canvas.getCenterX(), this.editor.canvas.getCenterY());
                     } else if (this.editor.settings.isOn()) {
                        this.editor.canvas.setBusy(false);
                        if (!this.isCancelled()) {
                           this.editor.canvas.applyPreview();
                           if (this.isCancelled()) {
                              this.handleCancel();
                           } else {
                              this.editor.redrawRequested = this.editor.forceSave = true;
                              this.setStatus((byte)4);
                           }
                        } else {
                           this.handleCancel();
                        }
                     } else {
                        this.setStatus((byte)4);
                     }
                  }
                  break;
               case 151:
                  if (this.setStatus((byte)1)) {
                     this.editor.canvas.reset();
                     this.editor.canvas.restorePreview();
                     this.editor.previewPending = false;
                     this.setStatus((byte)4);
                  }
                  break;
               case 207:
                  if (this.setStatus((byte)1)) {
                     this.editor.canvas.setBusy(false);
                     if (!this.isCancelled()) {
                        this.editor.canvas.flipVertical();
                        if (this.isCancelled()) {
                           this.handleCancel();
                        } else {
                           this.editor.redrawRequested = true;
                           this.setStatus((byte)4);
                        }
                     } else {
                        this.handleCancel();
                     }
                  }
                  break;
               case 225:
                  if (this.setStatus((byte)1)) {
                     this.editor.canvas.setBusy(false);
                     if (!this.isCancelled()) {
                        this.editor.canvas.rotate();
                        if (this.isCancelled()) {
                           this.handleCancel();
                        } else {
                           this.editor.redrawRequested = true;
                           this.setStatus((byte)4);
                        }
                     } else {
                        this.handleCancel();
                     }
                  }
                  break;
               case 261:
                  if (this.setStatus((byte)1)) {
                     try {
                        if (this.editor.canvas.hasSelection(false)) {
                           this.editor.canvas.setBusy(false);
                           this.editor.canvas.commitSelection(false);
                        }

                        this.editor.canvas.undoBuffer.setEnabled(false);
                        this.editor.canvas.undoBuffer.dirtyFlag = false;
                        // Clears the canvas change flag together with the undo buffer's flag after
                        // undo is disabled.
                        this.editor.canvas.dirty = this.editor.canvas.dirty = false;
                        this.setStatus((byte)4);
                     } catch (Exception e) {
                        this.setStatus((byte)5);
                     }
                  }
                  break;
               case 287:
                  if (this.setStatus((byte)1)) {
                     if (this.editor.canvas.hasSelection(false)) {
                        this.editor.setScreen(3);
                        this.editor.canvas.setBusy(false);
                        if (!this.isCancelled()) {
                           this.editor.canvas.commitSelection(false);
                           if (this.isCancelled()) {
                              if (this.editor.canvas.undoBuffer.isEnabled()) {
                                 this.editor.canvas.undoBuffer.resize(this.editor.canvas.savedWidth, this.editor.canvas.savedHeight);
                              } else {
                                 this.editor.canvas.setSize(this.editor.canvas.savedWidth, this.editor.canvas.savedHeight);
                              }

                              this.handleCancel();
                           } else {
                              this.editor.redrawRequested = this.editor.forceSave = true;
                              this.setStatus((byte)4);
                           }
                        } else {
                           this.handleCancel();
                        }
                     } else {
                        this.setStatus((byte)4);
                     }
                  }
                  break;
               case 290:
                  if (this.setStatus((byte)1)) {
                     try {
                        // fileArgs[1] must hold the path. A false return from openFile and any
                        // exception both report 5.
                        if (this.editor.menuScreen.openFile(this.editor.fileArgs[1])) {
                           this.editor.fileHandle = this.editor.menuScreen.getFileHandle();
                           this.editor.canvas.resetView();
                           com.siemens.mp.lcdui.Displayable.setHeadlineIcon(this.editor.screen, this.editor.headlineIcon);
                           this.editor
                              .screen
                              .setTitle(this.editor.fileArgs[1].substring(this.editor.fileArgs[1].lastIndexOf(92) + 1, this.editor.fileArgs[1].length()));
                           this.editor.fileTitle = this.editor.fileArgs[1].substring(this.editor.fileArgs[1].lastIndexOf(92) + 1, this.editor.fileArgs[1].length());
                           this.setStatus((byte)4);
                        } else {
                           this.setStatus((byte)5);
                        }
                     } catch (Exception e) {
                        this.setStatus((byte)5);
                     }
                  } else {
                     // When setStatus refuses, the break skips the reload of state 164. Otherwise
                     // control falls through even if the open failed and reported 5.
                     break;
                  }
                  // after opening a file, continue with the snapshot reload of state 164
               case 164:
                  // Entered directly for state 164 or by fall-through from 290. The reload runs
                  // only if setStatus((byte)1) accepts again after the earlier status.
                  if (this.setStatus((byte)1)) {
                     // Rebuilds the canvas from the stored snapshot image, so the snapshot must
                     // already be filled.
                     this.editor.canvas.loadFrom(this.editor.canvas.snapshotImage);
                     if (this.isCancelled()) {
                        this.handleCancel();
                     } else {
                        this.editor.redrawRequested = true;
                        this.setStatus((byte)4);
                     }
                  }
                  break;
               case 446:
                  if (this.setStatus((byte)1)) {
                     this.editor.canvas.initialize();
                     // Prepares the editor only after the canvas is initialised.
                     this.editor.prepare();
                     if (!this.editor.hasWarningA && !this.editor.hasWarningB) {
                        this.editor.setScreen(3);
                     } else {
                        this.editor.setScreen(5);
                     }

                     this.setStatus((byte)4);
                  }
                  break;
               case 612:
                  if (this.setStatus((byte)1)) {
                     if (this.editor.hasWarningA) {
                        this.editor.hideToolbar();
                     }

                     this.editor.screen.addCommand(this.editor.okCommand);
                     // 16777215 is 0xFFFFFF, white with no alpha byte. -1 is 0xFFFFFFFF, every bit
                     // set.
                     this.editor.canvas.fillColor(this.editor.hasWarningA ? 16777215 : -1);
                     if (!this.isCancelled()) {
                        this.editor.redrawRequested = true;
                        // When the canvas can revert, the dismiss command is swapped for save and
                        // lastCommand becomes 161. On cancel it becomes 2 and status 3 is
                        // reported.
                        if (this.editor.canvas.canRevert()) {
                           this.editor.screen.removeCommand(this.editor.dismissCommand);
                           this.editor.screen.addCommand(this.editor.saveCommand);
                           Editor.lastCommand = 161;
                        }

                        this.setStatus((byte)4);
                     } else {
                        this.setStatus((byte)3);
                        Editor.lastCommand = 2;
                     }
                  }
                  break;
               case 613:
                  if (this.setStatus((byte)1)) {
                     if (this.editor.hasWarningA) {
                        this.editor.hideToolbar();
                        this.editor.screen.addCommand(this.editor.okCommand);
                        // Unlike the edit states above, busy is set to true before committing
                        // here.
                        this.editor.canvas.setBusy(true);
                        if (!this.isCancelled()) {
                           this.editor.canvas.commit();
                           if (!this.isCancelled()) {
                              this.editor.redrawRequested = true;
                              this.setStatus((byte)4);
                           } else {
                              this.setStatus((byte)3);
                           }
                        } else {
                           this.setStatus((byte)3);
                        }
                     } else {
                        // Without the first warning, the pending change is discarded and the state
                        // completes at once.
                        this.editor.canvas.discard();
                        this.setStatus((byte)4);
                     }

                     // Runs after commit, cancel or discard alike, so the save command appears
                     // whenever a revert is possible.
                     if (this.editor.canvas.canRevert()) {
                        this.editor.screen.removeCommand(this.editor.dismissCommand);
                        this.editor.screen.addCommand(this.editor.saveCommand);
                        Editor.lastCommand = 161;
                     }
                  }
                  break;
               case 615:
                  if (this.setStatus((byte)1)) {
                     this.editor.canvas.setBusy(true);
                     this.editor.setScreen(3);
                     this.editor.effectMode = 1;
                     this.setStatus((byte)4);
                  }
                  break;
               case 651:
                  if (this.setStatus((byte)1)) {
                     // A refused setStatus reports 5 here too, unlike the other states, which
                     // leave the status alone.
                     if (this.editor.canSave()) {
                        this.editor.save();
                        this.setStatus((byte)4);
                     } else {
                        this.setStatus((byte)5);
                     }
                  } else {
                     this.setStatus((byte)5);
                  }
                  break;
               case 664:
                  if (this.setStatus((byte)1)) {
                     Editor.frameCounter = 0;
                     // Splits the packed RGB colour into channels. 0x336699 gives red 51, green
                     // 102 and blue 153.
                     int red = this.editor.color >> 16 & 0xFF;
                     int green = this.editor.color >> 8 & 0xFF;
                     int blue = this.editor.color & 0xFF;
                     this.editor.canvas.setBusy(true);
                     // The edit is begun before the cancel check, so handleCancel can also run
                     // after beginEdit.
                     this.editor.canvas.beginEdit();
                     if (!this.isCancelled()) {
                        this.editor.canvas.blitTint(red, green, blue, this.editor.canvas.imageWidth, this.editor.canvas.imageHeight);
                        if (this.isCancelled()) {
                           this.handleCancel();
                        } else {
                           this.setStatus((byte)4);
                           // Success asks for a reload and resets offsets after reporting 4.
                           this.editor.pendingReload = true;
                           this.editor.canvas.resetOffsets();
                        }
                     } else {
                        this.handleCancel();
                     }
                  }
                  break;
               case 670:
                  if (this.setStatus((byte)1)) {
                     try {
                        this.editor.canvas.setBusy(true);
                        this.editor
                           .canvas
                           .applyEffect(this.editor.effectIndex, this.editor.intensity, this.editor.amount, this.editor.threshold, this.editor.canvas.contrast, this.editor.canvas.sharpness);
                        this.editor.canvas.reset();
                        // -1 clears the screen key state, so no key held during the effect carries
                        // over.
                        this.editor.screen.keyState = -1;
                        this.editor.redrawRequested = true;
                        this.setStatus((byte)4);
                     } catch (Exception e) {
                        this.setStatus((byte)5);
                     }
                  }
                  break;
               case 684:
                  if (this.setStatus((byte)1)) {
                     this.editor.setScreen(3);
                     this.editor.hideToolbar();
                     // The cache is cleared before reporting 4. The undo buffer is flushed after
                     // the status is already set.
                     this.editor.canvas.clearCache();
                     this.setStatus((byte)4);
                     this.editor.canvas.undoBuffer.flush();
                  }
                  break;
               case 685:
                  if (this.setStatus((byte)1)) {
                     // Allocates the undo buffer only once and reuses it on later entries.
                     if (!this.editor.canvas.undoBuffer.isAllocated()) {
                        this.editor.canvas.prepareBuffer();
                     }

                     // Offsets start at zero and undo is off while the image is placed in preview
                     // mode.
                     this.editor.canvas.setOffset((short)0, (short)0);
                     this.editor.canvas.undoBuffer.setEnabled(false);
                     this.editor.canvas.setPreviewMode(true);
                     this.editor.canvas.placeImage(this.editor.sourceIndex, this.editor.imageAnchorX, this.editor.imageAnchorY);
                     // With preview on, a refresh is requested and any reload queued by state 664
                     // is dropped.
                     if (this.editor.previewEnabled) {
                        this.editor.needsRefresh = true;
                        this.editor.pendingReload = false;
                     }

                     this.setStatus((byte)4);
                  }
                  break;
               case 719:
                  if (this.setStatus((byte)1)) {
                     Editor.frameCounter = 0;
                     this.editor.canvas.reset();
                     // The two blend weights always add to 100. blendAmount 30 gives 30 for the
                     // snapshot and 70 for the undo buffer's snapshot.
                     this.editor.canvas.blend(true, this.editor.blendAmount, this.editor.canvas.snapshotImage);
                     if (!this.isCancelled()) {
                        this.editor.canvas.blend(false, 100 - this.editor.blendAmount, this.editor.canvas.undoBuffer.snapshotImage);
                        if (!this.isCancelled()) {
                           // Anchor 20 is Graphics.TOP | Graphics.LEFT (16 + 4), so the image is
                           // drawn from the top-left corner.
                           Editor.backBuffer.getGraphics().drawImage(this.editor.canvas.snapshotImage, 0, 0, 20);
                           this.setStatus((byte)4);
                        }
                     }

                     // A cancel at either blend step goes through handleCancel. In that case
                     // status 4 is never set.
                     if (this.isCancelled()) {
                        this.handleCancel();
                     }
                  }
                  break;
               case 721:
               case 722:
                  if (this.setStatus((byte)1)) {
                     // The page request is cleared before the view update, so a new request made
                     // meanwhile is kept.
                     this.editor.pageRequest = 0;
                     this.editor.canvas.updateView();
                     if (!this.isCancelled()) {
                        this.setStatus((byte)4);
                     } else if (this.isCancelled()) {
                        this.handleCancel();
                     }
                  }
                  break;
               case 726:
                  if (this.setStatus((byte)1)) {
                     this.editor.pageRequest = 0;

                     try {
                        Graphics g = this.editor.canvas.snapshotImage.getGraphics();
                        // The target is filled white first so that areas the loaded image leaves
                        // uncovered show white.
                        g.setColor(16777215);
                        g.fillRect(0, 0, this.editor.canvas.imageWidth, this.editor.canvas.imageHeight);
                        // The file image is scaled to the canvas size. The overlay at 606 uses its
                        // own size but goes onto a white area of canvas size.
                        g.drawImage(Image.createImageFromFile(this.editor.filePath, this.editor.canvas.imageWidth, this.editor.canvas.imageHeight), 0, 0, 20);
                        g = Editor.backBuffer.getGraphics();
                        g.setColor(16777215);
                        g.fillRect(0, 0, this.editor.canvas.imageWidth, this.editor.canvas.imageHeight);
                        g.drawImage(Image.createImageFromFile(this.editor.overlayPath, this.editor.overlayWidth, this.editor.overlayHeight), 0, 0, 20);
                        this.setStatus((byte)4);
                     } catch (Exception e) {
                        this.setStatus((byte)5);
                     }
                  }
                  break;
               case 756:
                  if (this.setStatus((byte)1)) {
                     this.setStatus(this.editor.canvas.getStatus());
                  } else {
                     break;
                  }
                  // continue with the data fetch of state 819
               case 819:
                  if (this.setStatus((byte)1)) {
                     try {
                        this.editor.fetchedData = this.editor.dataSource.fetch();
                        this.setStatus((byte)4);
                     } catch (Exception e) {
                        this.setStatus((byte)5);
                     }
                  }
                  break;
               case 829:
                  if (this.setStatus((byte)1)) {
                     if (this.editor.menuScreen.loadTitles()) {
                        this.editor.screen.showPage(this.editor.resourceId, this.editor.pageNumber);
                        // Titles are indexed by pageNumber, which must be below titles.length. The
                        // length check covers only the empty case.
                        if (this.editor.menuScreen.titles.length > 0 && this.editor.hasTitles()) {
                           this.editor.screen.setTitle(this.editor.menuScreen.titles[this.editor.pageNumber]);
                        }

                        this.setStatus((byte)4);
                     } else {
                        this.setStatus((byte)5);
                     }
                  }
                  break;
               case 831:
                  if (this.setStatus((byte)1)) {
                     if (this.editor.screen.showPage(this.editor.resourceId, this.editor.pageNumber)) {
                        if (this.editor.menuScreen.titles.length > 0) {
                           this.editor.screen.setTitle(this.editor.menuScreen.titles[this.editor.pageNumber]);
                        }

                        this.setStatus((byte)4);
                     } else {
                        this.setStatus((byte)5);
                     }
                  }
                  break;
               case 850:
                  if (this.setStatus((byte)1)) {
                     try {
                        this.editor.reload();
                        this.setStatus((byte)4);
                     } catch (Exception e) {
                        this.setStatus((byte)5);
                     }
                  }
                  break;
               case 861:
                  if (this.setStatus((byte)1)) {
                     this.editor.progress.setValue(0);
                     this.editor.progress.setVisible(false);
                     this.setStatus((byte)4);
                  }
                  break;
               case 878:
                  if (this.setStatus((byte)1)) {
                     this.editor.progress.finish();
                     this.setStatus((byte)4);
                  }
                  break;
               case 906:
                  if (this.setStatus((byte)1)) {
                     // Up to three rounds. Each waits until elapsed() reaches 3000 ms or a cancel
                     // arrives, then sets the alert and refreshes.
                     for (int tries = 0; tries < 3 && !this.isCancelled(); tries++) {
                        // wait until at least three seconds have passed
                        while (this.editor.elapsed() < 3000L && !this.isCancelled()) {
                        }

                        if (this.editor.hasWarningA && !this.isCancelled()) {
                           // The first round shows the first message and later rounds the second,
                           // for both the first and second warning.
                           if (tries == 0 && !this.isCancelled()) {
                              this.editor.alert.setImage(this.editor.alert.infoImage);
                              this.editor.alert.setString(Texts.get(253));
                           } else {
                              this.editor.alert.setImage(this.editor.alert.warnImage);
                              this.editor.alert.setString(Texts.get(254));
                           }
                        } else if (this.editor.hasWarningB && !this.isCancelled()) {
                           if (tries == 0 && !this.isCancelled()) {
                              this.editor.alert.setImage(this.editor.alert.errorImage);
                              this.editor.alert.setString(Texts.get(256));
                           } else {
                              this.editor.alert.setImage(this.editor.alert.errorImage2);
                              this.editor.alert.setString(Texts.get(257));
                           }
                        } else if (this.editor.hasWarningC && !this.isCancelled() && tries == 0 && !this.isCancelled()) {
                           this.editor.alert.setImage(this.editor.alert.noticeImage);
                           this.editor.alert.setString(Texts.get(259));
                        }

                        this.editor.refresh();
                     }

                     // A cancel at any point reports 5 rather than 3.
                     if (this.isCancelled()) {
                        this.setStatus((byte)5);
                     } else {
                        this.setStatus((byte)4);
                     }
                  }
                  break;
               case 907:
                  if (this.setStatus((byte)1)) {
                     Editor.frameCounter = 0;
                     this.editor.canvas.setBusy(true);
                     // The undo buffer is sized to the image before the snapshot is copied into
                     // it, so the copy fits.
                     this.editor.canvas.undoBuffer.resize(this.editor.canvas.imageWidth, this.editor.canvas.imageHeight);
                     this.editor.canvas.undoBuffer.snapshotImage.getGraphics().drawImage(this.editor.canvas.snapshotImage, 0, 0, 20);
                     if (!this.isCancelled()) {
                        this.editor.canvas.saveState();
                        if (this.isCancelled()) {
                           this.handleCancel();
                        } else {
                           this.setStatus((byte)4);
                        }
                     } else {
                        this.handleCancel();
                     }
                  }
                  break;
               case 917:
                  if (this.setStatus((byte)1)) {
                     this.editor.canvas.stepPreview();
                     if (!this.isCancelled()) {
                        this.setStatus((byte)4);
                     } else {
                        // A cancelled preview step reports 3 without calling handleCancel.
                        this.setStatus((byte)3);
                     }
                  }
                  break;
               case 923:
                  try {
                     if (this.setStatus((byte)1)) {
                        this.editor.canvas.setBusy(true);
                        // The display size is fixed at 240 by 240 before the selection is
                        // committed.
                        this.editor.canvas.setDisplaySize((short)240, (short)240);
                        this.editor.canvas.commitSelection(true);
                        this.editor.canvas.scrollTo(this.editor.scrollX, this.editor.scrollY);
                        this.setStatus((byte)4);
                     }
                  } catch (Exception e) {
                     this.setStatus((byte)4);
                  }
                  break;
               default:
                  break;
            }

            // Pauses 100 ms between requests, even after a failed one.
            Thread.sleep(100L);
         } catch (Exception e) {
            // Any exception not caught inside a case is logged and reported as 5. The loop then
            // keeps running.
            Editor.logger.log();
            this.setStatus((byte)5);
         }
      }
   }
}
