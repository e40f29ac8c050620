/*
 * Drives a live camera preview on the editor canvas and saves one snapshot from it to a file.
 * startPreview opens a video capture player and shows its picture centred on the canvas.
 * addCommands hands the canvas its camera commands and makes this object the listener, and
 * stopPreview undoes both and releases the player. captureToFile grabs a frame from the running
 * preview, closes the preview, and writes the frame to a path built in the owner's text buffer.
 * player and videoControl are the state shared by these methods.
 */
package com.velrerix.PhotoEditor;

import com.siemens.mp.lcdui.Command;

import com.velrerix.Framework.utils.TextLoader;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

 public class CameraCapture implements CommandListener {

	private EditorEngine owner;
	private PhotoEditorCanvas canvas;
	private Command helpCommand;
	private Command backCommand;
	private Command takePhotoCommand; 

	private Display display;

	/**
	 * player is non-null only while a preview is open; stopPreview sets both fields back to null,
	 * and startPreview tests player to decide whether to open one.
	 */
	Player player = null;
	VideoControl videoControl = null;

	public CameraCapture(EditorEngine parent) {
		try {
			owner=parent;
			display = owner.getDisplay();
			canvas=owner.getCanvas();
			helpCommand = new Command(TextLoader.getText(6), Command.SCREEN, 1, EditorEngine.centerKeyIcon);
			takePhotoCommand = new Command(TextLoader.getText(219), Command.SCREEN, 2, EditorEngine.centerKeyIcon);
			backCommand = new Command("", Command.BACK, 2);
		} catch(RuntimeException e) {
			throw e;
		}
	}

	/**
	 * Returns true only when a new preview was opened. If a player already exists, the call closes
	 * it and returns false, so a second call turns the preview off. Any exception also closes the
	 * preview and returns false.
	 */
	public final synchronized boolean startPreview() { 
		boolean success=true;

		try {
			if (player == null) {
				player = Manager.createPlayer("capture://video");
				player.realize();
				videoControl = (VideoControl)player.getControl("VideoControl");
				if (videoControl != null) { 
					videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO,canvas);
				}
				// Centres the video, e.g. a canvas 132 wide with a display 100 wide gives x = 66 -
				// 50 = 16.
				videoControl.setDisplayLocation(canvas.getWidth()/2 - videoControl.getDisplayWidth()/2,canvas.getHeight()/2-videoControl.getDisplayHeight()/2); 
				videoControl.setDisplaySize(videoControl.getDisplayWidth(), videoControl.getDisplayHeight());
				player.start();
				videoControl.setVisible(true);
			}
			else {
				stopPreview();
				success= false;
			}
		}
		catch (Exception ex) {
			success= false;
			stopPreview();				
		}
		return success;
	}
	/**
	 * The path is "0:/" followed by file, assembled in the owner's text buffer. Returns that name,
	 * or null when no preview is open or the snapshot or the write throws. Wherever a player was
	 * open, the preview ends up stopped.
	 */
	protected final synchronized String captureToFile(String file) {
		String filename = null;
		Image snapshot = null;
		byte[] raw = null;

		owner.clearTextBuffer();
		owner.appendText("0:/");
		filename = owner.appendText(file);
		// Without an open player nothing is captured and null is returned.
		if(player != null) {
			try {
				// The snapshot must come before stopPreview, which closes the player and clears
				// videoControl.
				raw = videoControl.getSnapshot(null);
				stopPreview();					
				try {	
					snapshot = Image.createImage(raw, 0, raw.length);
					com.siemens.mp.lcdui.Image.writeImageToFile(snapshot,filename,0x02);
				} catch(Exception e) {filename=null;}
				snapshot = null;
				raw = null;
			} catch(Exception e) {filename=null;
				snapshot = null;
				raw = null;
				stopPreview();
			}
		} else filename = null;
		return filename;
	}
	/**
	 * Each release step checks for null, so with no preview open this only restores the owner's
	 * commands, icon and listener. Exceptions are swallowed.
	 */
	protected final void stopPreview() {
		try {
			canvas.setCenterKeyIcon(owner.loadCenterIcon(3));
			canvas.removeCommand(helpCommand);
			canvas.removeCommand(takePhotoCommand);
			canvas.removeCommand(backCommand);
			canvas.setCommandListener(owner);
			if(videoControl != null) {
				videoControl.setVisible(false);
				videoControl = null;
			}
			if(player != null) {
				player.stop();
				player.close();
				player=null;
			}
		} catch(Exception e) {

		}
	}
	/**
	 * The counterpart of stopPreview, which reverses each of these steps.
	 */
	protected void addCommands() {
		try {
			canvas.setCenterKeyIcon(owner.loadCenterIcon(2));
			canvas.addCommand(helpCommand);
			canvas.addCommand(takePhotoCommand);
			canvas.addCommand(backCommand);
			canvas.setCommandListener(this);
		} catch(Exception e) {

		}
	}
	/**
	 * Commands are ignored while currentScreen is negative. For a photo, the first advanceState is
	 * tried, and only if it returns false are record commands removed and the second state
	 * requested.
	 */
	public void commandAction(javax.microedition.lcdui.Command c, Displayable d) {
		try {
			if(EditorEngine.currentScreen <= -1) return;
			if(c == helpCommand){
				owner.helpRequested=true;
			} else if(c == takePhotoCommand){
				if(!EditorEngine.advanceState((short)654,(short)653)) 
				{
					owner.removeRecordCommands();
					EditorEngine.advanceState((short)654,(short)652);
				}
			} else if(c == backCommand){
				stopPreview();
				EditorEngine.advanceState((short)656,EditorEngine.currentScreen);
			}
		} catch(Exception e) {

		}
	}
}
