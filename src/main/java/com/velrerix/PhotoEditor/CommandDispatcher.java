/*
 * Runs a background worker thread that carries out the editor's long operations away from the
 * caller, choosing the operation by the shared static EditorEngine.currentScreen. Each pass may
 * first run a session update when the owner's session is inactive, or otherwise wait in
 * awaitState. It then dispatches on the screen value. The chosen case claims the work with
 * changeState(STATE_BUSY) and reports STATE_DONE, STATE_FAILED or STATE_CANCELLED through the
 * state methods inherited from StateThread. Many editing cases save the session with commit before
 * changing pixels and check isCancelRequested after each long call.
 */
package com.velrerix.PhotoEditor;

import com.siemens.mp.lcdui.Image;

import javax.microedition.lcdui.Graphics;
import com.velrerix.Framework.StateThread;

public class CommandDispatcher extends StateThread
{
	/**
	 * The editor whose session, canvas, browser, commands and flags every case reads and updates.
	 */
	private EditorEngine owner;
	/**
	 * The shared dispatcher created by getInstance; the public constructor does not set it, so
	 * constructing directly starts a separate running thread.
	 */
	private static CommandDispatcher instance;

	/**
	 * The thread starts from inside the constructor, so owner must be assigned first, because run
	 * dereferences it on its first pass.
	 */
	public CommandDispatcher(EditorEngine editor)
	{
		owner = editor;
		start();
	}
	
	
	/**
	 * Synchronized so that two first callers cannot both see null and start two threads; after the
	 * first call the editor argument is ignored.
	 */
	public static synchronized CommandDispatcher getInstance(EditorEngine editor)
	{
		if (instance == null)
		{
			instance = new CommandDispatcher(editor);
		}
		return instance;
	}
	
	/**
	 * Polls roughly every 100 ms: an optional session step, then one dispatch on the current
	 * screen value, with each outcome recorded through changeState.
	 */
	public void run()
	{
		// The loop ends only when EditorEngine.currentScreen drops below zero.
		while(EditorEngine.currentScreen > -1)
		{
			try
				{
				// A session step runs only while the session is inactive and the thread is not
				// busy; otherwise the thread waits in awaitState() before looking at the screen.
				if(owner.session != null && (( ! owner.session.isActive()) && ( ! isBusy())))
				{
					if(changeState(STATE_BUSY))
					{
						owner.session.update();
						if( ! isCancelRequested())
						{
							// The canvas loses the accept command only when the update left the
							// session active and EditorEngine.advanceState accepts its two
							// arguments.
							if( owner.session.isActive())
							{
								if(EditorEngine.advanceState((short) 38, (short) 171))
								{
									owner.canvas.removeCommand(owner.cmdAccept);
								}
							}
							// The step is done when it ends without a cancel request, and cancelled
							// when one came; consumeState() follows either way.
							changeState(STATE_DONE);
						}
						else
							changeState(STATE_CANCELLED);
						consumeState();
					}
				}
				else
					awaitState();
				// Each case below claims the work by switching to STATE_BUSY first, so a screen's
				// step runs only when that switch succeeds.
				switch (EditorEngine.currentScreen)
				{
				// The result of initResources maps directly onto STATE_DONE or STATE_FAILED.
				case 0:
					if(changeState(STATE_BUSY))
					{
						if( owner.initResources())
							changeState(STATE_DONE);
						else
							changeState(STATE_FAILED);
					}
					break;
				// The three screen values share one step.
				case 65:
				case 66:
				case 67:
					if(changeState(STATE_BUSY))
					{
						// The state is saved before the preset is applied; a cancel request after
						// either call stops the step without setting STATE_DONE.
						owner.session.commit(false);
						if( ! isCancelRequested())
						{
							owner.session.rotateSelection();
							if( isCancelRequested())
							{
								confirmCancel();
							}
							else
							{
								// imageModified is set only when the step ends without a cancel
								// request.
								owner.imageModified = true;
								changeState(STATE_DONE);
							}
						}
						else
							confirmCancel();
					}
					break;
				// Clears the anchor, loads the browsed file as a layer image, and ends clip art
				// insertion.
				case 98:
					if(changeState(STATE_BUSY))
					{
						owner.session.clearAnchor();
						// The requested size is clamped to the canvas, for example pictureWidth 300
						// on a 176 pixel wide canvas loads 176 columns.
						owner.session.loadLayerImage(owner.browser.getRelativePath(), owner.pictureWidth > owner.canvas.getWidth() ? owner.canvas.getWidth() : owner.pictureWidth, owner.pictureHeight > owner.canvas.getHeight() ? owner.canvas.getHeight() : owner.pictureHeight);
						owner.insertingClipArt = false;
						changeState(STATE_DONE);
					}
					break;
				// Unlike screen 98, the sizes are the fallback width and height with no clamp, and
				// the screen size is set before loading.
				case 100:
					if(changeState(STATE_BUSY))
					{
						owner.session.clearAnchor();
						owner.session.setScreenSize();
						owner.session.loadLayerImage(owner.browser.getRelativePath(), owner.fallbackWidth, owner.fallbackHeight);
						owner.insertingPicture = false;
						changeState(STATE_DONE);
					}
					break;
				// Loads at the session's own width and height, without clearing the anchor first.
				case 102:
					if(changeState(STATE_BUSY))
					{
						owner.session.loadLayerImage(owner.browser.getRelativePath(), owner.session.width, owner.session.height);
						owner.insertingFrame = false;
						changeState(STATE_DONE);
					}
					break;
				// The center key icon is number 3 normally and number 5 when either Bluebox or
				// morph mode is on.
				case 103:
					if(changeState(STATE_BUSY))
					{
						owner.session.applySelection();
						if( ! owner.blueboxMode && ! owner.morphMode )
						{
							owner.canvas.setCenterKeyIcon(owner.loadCenterIcon(3));
						}
						else
						{
							owner.canvas.setCenterKeyIcon(owner.loadCenterIcon(5));
						}
						changeState(STATE_DONE);
					}
					break;
				case 109:
					if(changeState(STATE_BUSY))
					{
						owner.session.commit(false);
						if(  ! isCancelRequested() )
						{
							// The six transform arguments are read from byteBuffer indices 0
							// through 5, so the buffer must hold at least six entries.
							boolean changed = owner.session.transform(owner.byteBuffer[0], owner.byteBuffer[1], owner.byteBuffer[2], owner.byteBuffer[3], owner.byteBuffer[4], owner.byteBuffer[5]);
							if( isCancelRequested())
							{
								confirmCancel();
							}
							else
							{
								// Redraws only the layer when one is active, or otherwise
								// refreshes the whole session view; cases 111 to 119 repeat this
								// choice.
								if( owner.session.layer.isLayerActive())
									owner.session.layer.redraw();
								else
									owner.session.refresh();
								owner.imageModified = true;
								changeState(STATE_DONE);
							}
							// The pending swap flag is cleared whenever transform returned false,
							// even if the step was stopped.
							if( ! changed)
								owner.session.swapPending = false;
						}
						else
							confirmCancel();
					}
					break;
				case 111:
					if(changeState(STATE_BUSY))
					{
						owner.session.commit(false);
						if(  ! isCancelRequested() )
						{
							// The arguments are fixed and nothing is read from owner, unlike
							// screen 109.
							owner.session.transformFull(10,10,10,10,20, 10,10,10,10,100,0);
							if( isCancelRequested())
							{
								confirmCancel();
							}
							else
							{
								if( owner.session.layer.isLayerActive())
									owner.session.layer.redraw();
								else
									owner.session.refresh();
								owner.imageModified = true;
								changeState(STATE_DONE);
							}
						}
						else
							confirmCancel();
					}
					break;
				// Cases 113 to 119 follow the same commit, apply, cancel check and redraw pattern
				// as screen 111, and differ only in the session call.
				case 113:
					if(changeState(STATE_BUSY))
					{
						owner.session.commit(false);
						if(  ! isCancelRequested() )
						{
							owner.session.solarizeSelection();
							if( isCancelRequested())
							{
								confirmCancel();
							}
							else
							{
								if( owner.session.layer.isLayerActive())
									owner.session.layer.redraw();
								else
									owner.session.refresh();
								owner.imageModified = true;
								changeState(STATE_DONE);
							}
						}
						else
							confirmCancel();
					}
					break;
				case 115:
					if(changeState(STATE_BUSY))
					{
						owner.session.commit(false);
						if(  ! isCancelRequested() )
						{
							owner.session.transformFull(-1,0,0,0,0,0,0,0,1,1,127);
							if( isCancelRequested())
							{
								confirmCancel();
							}
							else
							{
								if( owner.session.layer.isLayerActive())
									owner.session.layer.redraw();
								else
									owner.session.refresh();
								owner.imageModified = true;
								changeState(STATE_DONE);
							}
						}
						else
							confirmCancel();
					}
					break;
				case 117:
					if(changeState(STATE_BUSY))
					{
						owner.session.commit(false);
						if(  ! isCancelRequested() )
						{
							owner.session.sepiaSelection();
							if( isCancelRequested())
							{
								confirmCancel();
							}
							else
							{
								if( owner.session.layer.isLayerActive())
									owner.session.layer.redraw();
								else
									owner.session.refresh();
								owner.imageModified = true;
								changeState(STATE_DONE);
							}
						}
						else
							confirmCancel();
					}
					break;
				case 119:
					if(changeState(STATE_BUSY))
					{
						owner.session.commit(false);
						if(  ! isCancelRequested() )
						{
							owner.session.negateSelection();
							if( isCancelRequested())
							{
								confirmCancel();
							}
							else
							{
								if( owner.session.layer.isLayerActive())
									owner.session.layer.redraw();
								else
									owner.session.refresh();
								owner.imageModified = true;
								changeState(STATE_DONE);
							}
						}
						else
							confirmCancel();
					}
					break;
				// Takes one of three paths. A dirty session is scaled, plus converted to grayscale
				// in black and white mode. A clean session in that mode is only converted.
				// Anything else finishes at once.
				case 135:
					if(changeState(STATE_BUSY))
					{
						if(owner.session.isDirty(false))
						{
							owner.session.commit(false);
							if( ! isCancelRequested())
							{
								owner.session.scaleImage(false);
								if(owner.settingsForm.isBlackWhite() && ! isCancelRequested())
								{
									// A second commit captures the scaled image before
									// applyGrayscale changes it.
									owner.session.commit(false);
									owner.session.applyGrayscale();
								}
								if(isCancelRequested())
								{
									// On cancel the size is put back to savedWidth and
									// savedHeight, on the layer if it is active, or else on the
									// session.
									if( owner.session.layer.isLayerActive())
										owner.session.layer.setSize(owner.session.savedWidth, owner.session.savedHeight);
									else
										owner.session.setSize(owner.session.savedWidth, owner.session.savedHeight);
									confirmCancel();
								}
								else
								{
									owner.selectionActive = true;
									owner.imageModified = true;
									changeState(STATE_DONE);
								}
							}
							else
								confirmCancel();
							// centerView runs after the dirty path whatever its outcome, including
							// a cancel.
							owner.session.centerView();
						}
						else if(owner.settingsForm.isBlackWhite())
						{
							owner.session.commit(false);
							if( ! isCancelRequested())
							{
								owner.session.applyGrayscale();
								if(isCancelRequested())
								{
									confirmCancel();
								}
								else
								{
									owner.selectionActive = true;
									owner.imageModified = true;
									changeState(STATE_DONE);
								}
							}
							else
								confirmCancel();
						}
						else
							changeState(STATE_DONE);
					}
					break;
				// Clears the anchor, draws the frame and ends frame insertion, with no cancel
				// check.
				case 151:
					if(changeState(STATE_BUSY))
					{
						owner.session.clearAnchor();
						owner.session.drawFrame();
						owner.insertingFrame = false;
						changeState(STATE_DONE);
					}
					break;
				// No commit precedes applyImageEffect here, unlike the filter cases.
				case 164:
					if(changeState(STATE_BUSY))
					{
						owner.session.applyImageEffect(owner.session.buffer);
						if(isCancelRequested())
						{
							confirmCancel();
						}
						else
						{
							owner.imageModified = true;
							changeState(STATE_DONE);
						}
					}
					break;
				case 207:
					if(changeState(STATE_BUSY))
					{
						owner.session.commit(false);
						if( ! isCancelRequested())
						{
							owner.session.mirrorSelection();
							if(isCancelRequested())
							{
								confirmCancel();
							}
							else
							{
								owner.imageModified = true;
								changeState(STATE_DONE);
							}
						}
						else
							confirmCancel();
					}
					break;
				case 225:
					if(changeState(STATE_BUSY))
					{
						owner.session.commit(false);
						if( ! isCancelRequested())
						{
							owner.session.flipSelection();
							if(isCancelRequested())
							{
								confirmCancel();
							}
							else
							{
								owner.imageModified = true;
								changeState(STATE_DONE);
							}
						}
						else
							confirmCancel();
					}
					break;
				// Exceptions from committing or scaling are caught here, so they set STATE_FAILED
				// without the error alert shown by the outer handler.
				case 261:
					if(changeState(STATE_BUSY))
					{
						try
						{
							if(owner.session.isDirty(false))
							{
								owner.session.commit(false);
								owner.session.scaleImage(false);
								// After a scale both the layer's and the session's pending swap
								// flags are cleared.
								owner.session.layer.swapPending = false;
								owner.session.swapPending = false;
							}
							changeState(STATE_DONE);
						}
						catch(Exception e)
						{
							changeState(STATE_FAILED);
						}
					}
					break;
				// This works like the dirty path of screen 135, with no grayscale step and no
				// centerView, and the icon is set before committing.
				case 287:
					if(changeState(STATE_BUSY))
					{
						if(owner.session.isDirty(false))
						{
							owner.canvas.setCenterKeyIcon(owner.loadCenterIcon(3));
							owner.session.commit(false);
							if( ! isCancelRequested())
							{
								owner.session.scaleImage(false);
								if(isCancelRequested())
								{
									if( owner.session.layer.isLayerActive())
										owner.session.layer.setSize(owner.session.savedWidth, owner.session.savedHeight);
									else
										owner.session.setSize(owner.session.savedWidth, owner.session.savedHeight);
									confirmCancel();
								}
								else
								{
									owner.selectionActive = true;
									owner.imageModified = true;
									changeState(STATE_DONE);
								}
							}
							else
								confirmCancel();
						}
						else
							changeState(STATE_DONE);
					}
					break;
				case 290:
					if(changeState(STATE_BUSY))
					{
						try
						{
							// Only the argument at index 1 is opened; a missing entry throws and
							// leads to STATE_FAILED.
							if( owner.browser.changeDirectory(owner.commandLineArgs[1]))
							{
								owner.savedFilePath = owner.browser.getCurrentFileInfo();
								owner.session.setScreenSize();
		
								com.siemens.mp.lcdui.Displayable.setHeadlineIcon(owner.canvas,owner.appIcon);
								// The title is the text after the last backslash. For example, for
								// "X:\dir\a.jpg" lastIndexOf returns 6 and the title is "a.jpg". A
								// path with no backslash gives -1 and is kept whole.
								owner.canvas.setTitle(owner.commandLineArgs[1].substring(owner.commandLineArgs[1].lastIndexOf('\\') + 1 ,owner.commandLineArgs[1].length()));
						
								// basePath gets the same file name that was used for the title.
								owner.basePath = owner.commandLineArgs[1].substring(owner.commandLineArgs[1].lastIndexOf('\\') + 1 ,owner.commandLineArgs[1].length());
									
								changeState(STATE_DONE);
							}
							else
								changeState(STATE_FAILED);
							
						}
						catch(Exception e)
						{
							changeState(STATE_FAILED);
						}
						// continues with the same image step as screen 164
						if(changeState(STATE_BUSY))
						{
							owner.session.applyImageEffect(owner.session.buffer);
							if(isCancelRequested())
							{
								confirmCancel();
							}
							else
							{
								owner.imageModified = true;
								changeState(STATE_DONE);
							}
						}
					}
					break;
				// This repeats screen 103 but also removes the canvas commands before choosing the
				// icon.
				case 446:
					if(changeState(STATE_BUSY))
					{
						owner.session.applySelection();
						owner.removeCanvasCommands();
						if( ! owner.blueboxMode && ! owner.morphMode )
						{
							owner.canvas.setCenterKeyIcon(owner.loadCenterIcon(3));
						}
						else
						{
							owner.canvas.setCenterKeyIcon(owner.loadCenterIcon(5));
						}
						
						changeState(STATE_DONE);
					}
					break;
				case 612:
					if(changeState(STATE_BUSY))
					{
						if(owner.blueboxMode)
						{
							// In Bluebox mode the record commands are removed before the accept
							// command is added.
							owner.removeRecordCommands();
						}
						owner.canvas.addCommand(owner.cmdAccept);
						// The fill value is 16777215, opaque white without alpha, in Bluebox mode,
						// and -1, all bits set, otherwise.
						owner.session.fillSelection(owner.blueboxMode ? 16777215 : -1);
						if( ! isCancelRequested())
						{
							owner.imageModified = true;
							// When the session reports changes, the undo command replaces undo-all
							// and backScreen becomes 161. A cancel sets backScreen to 2 instead.
							if(owner.session.isChanged())
							{
								owner.canvas.removeCommand(owner.cmdUndoAll);
								owner.canvas.addCommand(owner.cmdUndo);
								EditorEngine.backScreen = 161;
							}
							changeState(STATE_DONE);
						}
						else
						{
							changeState(STATE_CANCELLED);
							EditorEngine.backScreen = 2;
						}
					}
					break;
				// In Bluebox mode this commits, then crops from the canvas with a cancel check
				// after each call. Otherwise it crops to the selection directly.
				case 613:
					if(changeState(STATE_BUSY))
					{
						if(owner.blueboxMode)
						{
							owner.removeRecordCommands();
			
								owner.canvas.addCommand(owner.cmdAccept);
								
								owner.session.commit(true);
								if( ! isCancelRequested() )
								{
									owner.session.cropFromCanvas();
									
									if( ! isCancelRequested())
										{
										owner.imageModified = true;
										changeState(STATE_DONE);
										}
										else
											changeState(STATE_CANCELLED);
								}
								else
								changeState(STATE_CANCELLED);
						}
						else
						{
							owner.session.cropToSelection();
							changeState(STATE_DONE);
						}
						// The undo command swap runs after both crop paths, cancelled or not.
						if(owner.session.isChanged())
						{
							owner.canvas.removeCommand(owner.cmdUndoAll);
							owner.canvas.addCommand(owner.cmdUndo);
							EditorEngine.backScreen = 161;
						}
						
					}
					
					break;
				// Prepares path entry: it saves the session, adds the confirm and next step
				// commands, sets icon 1, and counts the first path point.
				case 615:
					if(changeState(STATE_BUSY))
					{
						owner.session.commit(true);
						owner.canvas.addCommand(owner.cmdConfirm);
						owner.canvas.addCommand(owner.cmdNextStep);
						owner.canvas.setCenterKeyIcon(owner.loadCenterIcon(1));
						owner.pathPointCount = 1;
						changeState(STATE_DONE);
					}
				break;
				// The result of startCameraPreview maps onto STATE_DONE or STATE_FAILED.
				case 650:
				case 651:
					if(changeState(STATE_BUSY))
					{
						if( owner.startCameraPreview())
							changeState(STATE_DONE);
						else
							changeState(STATE_FAILED);
					}
					break;
				case 664:
					if(changeState(STATE_BUSY))
					{
						EditorEngine.progress = 0;
						// The shifts bind before the masks, so pickedColor 0x3366CC gives red 0x33
						// (51), green 0x66 (102) and blue 0xCC (204).
						int red = owner.pickedColor >> 16 & 0xFF;
						int green = owner.pickedColor >> 8 & 0xFF;
						int blue = owner.pickedColor & 0xFF;
						owner.session.commit(true);
						owner.session.hasPending();
						if( ! isCancelRequested())
						{
							// The key color is cleared across the full session width and height.
							owner.session.clearKeyColor(red, green, blue, owner.session.width, owner.session.height);
							if(  isCancelRequested() )
							{
								confirmCancel();
							}
							else
							{
								owner.session.refresh();
								changeState(STATE_DONE);
							}
						}
						else
							confirmCancel();
					}
					break;
				// Draws one line from lineStart to lineEnd with the session brush. Any exception
				// here sets STATE_FAILED locally.
				case 670:
					if(changeState(STATE_BUSY))
					{
						try
						{
							owner.session.commit(true);
							owner.session.drawLine(owner.lineStartX, owner.lineStartY, owner.lineEndX, owner.lineEndY, owner.session.brushSize, owner.session.brushColor);
							owner.session.clearAnchor();
							// Resetting gameAction to -1 drops the key action that was pending on
							// the canvas.
							owner.canvas.gameAction = -1;
							owner.imageModified = true;
							changeState(STATE_DONE);
						}
						catch(Exception e)
						{
							changeState(STATE_FAILED);
						}
					}
					break;
				case 684:
					if(changeState(STATE_BUSY))
					{
						owner.canvas.setCenterKeyIcon(owner.loadCenterIcon(3));
						owner.removeRecordCommands();
						owner.session.pasteLayer();
						owner.session.layer.redraw();	
						changeState(STATE_DONE);
					}
					
					break;
				// The layer is committed only if it is not done. It is then toggled off and on
				// again before the image at imagePath is loaded at the fallback size.
				case 685:
					if(changeState(STATE_BUSY))
					{
						if( ! owner.session.layer.isDone())
							owner.session.commitLayer();
						
						owner.session.setCursor((short)0,(short)0);
						owner.session.layer.setActive(false);
						owner.session.layer.setActive(true);
						owner.session.loadImage(owner.imagePath,owner.fallbackWidth,owner.fallbackHeight);
						// cropMode is switched on only while previewing.
						if( owner.previewing)
							owner.cropMode = true;
						changeState(STATE_DONE);
					}
					break;
				case 719:
					if(changeState(STATE_BUSY))
					{
						EditorEngine.progress = 0;
						owner.session.clearAnchor();
						// The two warp passes use complementary weights, so brushOpacity 30 gives
						// 30 for the session buffer and 70 for the layer buffer.
						owner.session.applyWarp(true,owner.brushOpacity,owner.session.buffer);
						if( ! isCancelRequested())
						{
							owner.session.applyWarp(false,100 - owner.brushOpacity,owner.session.layer.buffer);
							if( ! isCancelRequested())
							{
								// The warped session buffer is copied onto blankCanvasImage only
								// when neither pass was cancelled.
								EditorEngine.blankCanvasImage.getGraphics().drawImage(owner.session.buffer, 0, 0, Graphics.LEFT | Graphics.TOP);
								changeState(STATE_DONE);
							}
						}
						// This single check handles a cancel that arrived during either warp pass.
						if(isCancelRequested())
						{
							confirmCancel();
						}
					}
					break;
				case 721:
				case 722:
					if(changeState(STATE_BUSY))
					{
						// The morph pair count is reset before blending.
						owner.morphPairCount = 0;
						
						owner.session.blendImage();
						if( ! isCancelRequested())
						{
							changeState(STATE_DONE);
						}
						else if( isCancelRequested())
						{
							confirmCancel();
						}
					}
					break;
				// Both images are cleared to white first. The session buffer receives the
				// mediaFolder image at session size, and blankCanvasImage receives the backupPath
				// image at the saved size.
				case 726:
					if(changeState(STATE_BUSY))
					{
						owner.morphPairCount = 0;
						try
						{
							Graphics graphics = owner.session.buffer.getGraphics();
							graphics.setColor(16777215);
							graphics.fillRect(0, 0, owner.session.width, owner.session.height);
							graphics.drawImage(Image.createImageFromFile(owner.mediaFolder, owner.session.width, owner.session.height), 0, 0, Graphics.LEFT | Graphics.TOP);
							Graphics background = EditorEngine.blankCanvasImage.getGraphics();
							background.setColor(16777215);
							// The background fill uses the session size even though the image
							// drawn on it uses savedWidth and savedHeight.
							background.fillRect(0, 0, owner.session.width, owner.session.height);
							background.drawImage(Image.createImageFromFile(owner.backupPath, owner.savedWidth, owner.savedHeight), 0, 0, Graphics.LEFT | Graphics.TOP);
							changeState(STATE_DONE);
						}
						catch(Exception e)
						{
							changeState(STATE_FAILED);
						}
					}
					break;
				case 756:
					if(changeState(STATE_BUSY))
					{
						// changeState receives whatever state makeStamp returns, and the nested
						// STATE_BUSY claim below is attempted after it.
						changeState(owner.session.makeStamp());
						// continues with the same blend mode step as screen 819
						if(changeState(STATE_BUSY))
						{
							try
							{
								owner.mmsSize = owner.settingsForm.buildMmsMessage();
								changeState(STATE_DONE);
							}
							catch(Exception e)
							{
								changeState(STATE_FAILED);
							}
						}
					}
					break;
				// The size returned by buildMmsMessage is stored in mmsSize; an exception sets
				// STATE_FAILED.
				case 819:
					if(changeState(STATE_BUSY))
					{
						try
						{
							owner.mmsSize = owner.settingsForm.buildMmsMessage();
							
							changeState(STATE_DONE);
						}
						catch(Exception e)
						{
							changeState(STATE_FAILED);
						}
					}
					
					break;
				// Rescans the directory and reloads the current thumbnail page. If
				// refreshDirectory returns false the step fails.
				case 829:	
					
					if(changeState(STATE_BUSY))
					{
						if( owner.browser.refreshDirectory() )
						{
							
							owner.canvas.loadThumbnailPage(owner.menuPage, owner.menuIndex);
							// The length check keeps an empty listing from being indexed, and
							// menuIndex must lie inside fileNames.
							if( owner.browser.fileNames.length > 0 )
							{
								owner.canvas.setTitle(owner.browser.fileNames[owner.menuIndex]);
				
							}
							changeState(STATE_DONE);
						}
						else
							changeState(STATE_FAILED);
					}
					break;
				// This repeats screen 829 without a rescan, and it fails when loadThumbnailPage
				// returns false.
				case 831:
					
					if(changeState(STATE_BUSY))
					{
						if( owner.canvas.loadThumbnailPage(owner.menuPage, owner.menuIndex) )
						{
							if( owner.browser.fileNames.length > 0 )
								owner.canvas.setTitle(owner.browser.fileNames[owner.menuIndex]);
							changeState(STATE_DONE);
						}
						else
							changeState(STATE_FAILED);
					}
					
					break;
					
				}
					// The pause sets the polling rate, and it is skipped on any pass that throws.
					Thread.sleep(100);
				}
				catch (Exception e)
				{
					// Any exception, from a session call or from the sleep, reports the error and
					// sets STATE_FAILED; the loop then continues.
					EditorEngine.midlet.showErrorAlert();
					// Because the catch is inside the loop, the thread keeps polling after a
					// failure.
					changeState(STATE_FAILED);
				}
			}
	}

}
