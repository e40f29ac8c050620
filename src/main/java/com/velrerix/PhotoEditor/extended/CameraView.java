package com.velrerix.PhotoEditor.extended;

import com.siemens.mp.lcdui.Command;
import com.velrerix.Framework.utils.TextLoader;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

public class CameraView implements CommandListener{
	private AppController app;
	private EditorCanvas canvas; 	
	Player player = null;
	VideoControl videoControl = null;
	private Command doneCommand;
	private Command backCommand;
	private Command cancelCommand;
	private short state;

	public CameraView(AppController editorcanvas){
		try{
			app = editorcanvas;
			canvas = editorcanvas.getEditorCanvas();
			doneCommand = new Command(TextLoader.getText(6), Command.SCREEN, 16, AppController.centerIcon);
			backCommand = new Command(TextLoader.getText(219), Command.SCREEN, 2, AppController.centerIcon);
			cancelCommand = new Command(TextLoader.getText(245), Command.BACK, 0);
		}catch(RuntimeException e){throw e;}
	}

	/**
	 * Starts the camera preview when none is running and returns true; a second call stops the
	 * preview running and returns false, so the method works as a toggle.
	 */
	public final synchronized boolean startPreview(){
		boolean flag = true;
		try{
			if(player == null){
				player = Manager.createPlayer("capture://video");
				player.realize();
				if((videoControl = (VideoControl)((Controllable)player).getControl("VideoControl")) != null)
					videoControl.initDisplayMode(1, canvas);
				// Centres the video on the canvas using the size the control reports.
				videoControl.setDisplayLocation((((Displayable)canvas).getWidth() / 2) - (videoControl.getDisplayWidth() / 2),
				(((Canvas)canvas).getHeight() / 2) - (videoControl.getDisplayHeight() / 2));
				videoControl.setDisplaySize(videoControl.getDisplayWidth(), videoControl.getDisplayHeight());
				videoControl.setDisplayFullScreen(true);
				player.start();
				videoControl.setVisible(true);
			}else{
				flag = false;
				stopPreview();
			}
		}catch(Exception exception){
			flag = false;
			stopPreview();
		}
		return flag;
	}

	/**
	 * Builds the target under 0:/ and returns that path, or null when the snapshot or the write
	 * fails; the preview is stopped in every case once a player exists.
	 */
	protected final synchronized String captureToFile(String path){
		app.clearText();
		app.appendText("0:/");
		String s1 = app.appendText(path);
		Image image = null;
		if(player != null){
			try{
				byte abyte0[] = videoControl.getSnapshot(null);
				// The preview stops right after the snapshot, before the image is decoded and
				// written.
				stopPreview();
				try{
					image = Image.createImage(abyte0, 0, abyte0.length);
					com.siemens.mp.lcdui.Image.writeImageToFile(image, s1, 2);
					image = null;
					abyte0 = null;
				}catch(Exception exception1){
					s1 = null;
				}
				image = null;
				abyte0 = null;
			}catch(Exception exception){
				s1 = null;
				image = null;
				stopPreview();
			}
		} else s1 = null;
		return s1;
	}
	
	/**
	 * Gives the command listener back to the helper or the app, and clears the control and the
	 * player so the next startPreview builds new ones.
	 */
	protected final void stopPreview(){
		try{
			app.setCenterKey(3);
			((Displayable)canvas).removeCommand(doneCommand);
			((Displayable)canvas).removeCommand(backCommand);
			((Displayable)canvas).removeCommand(cancelCommand);
			if(app.pickMode) ((Displayable)canvas).setCommandListener(app.settingsView);
			else ((Displayable)canvas).setCommandListener(app);
			if(videoControl != null){
				videoControl.setVisible(false);
				videoControl = null;
			}
			if(player != null){
				player.stop();
				player.close();
				player = null;
			} 
		}catch(Exception exception){
		}
	}

	public short getState(){
		return state;
	}

	public void setState(short state){
		this.state = state;
	}

	protected void addCommands(){
		try{
			app.setCenterKey(2);
			((Displayable)canvas).addCommand(doneCommand);
			((Displayable)canvas).addCommand(backCommand);
			((Displayable)canvas).addCommand(cancelCommand);
			((Displayable)canvas).setCommandListener(this);
		}catch(Exception exception){
		}
	}

	public void commandAction(javax.microedition.lcdui.Command command, Displayable displayable){
		try{
			if(AppController.currentState <= -1)return;
			if(command == doneCommand){
				app.listView.showErrorFor(AppController.currentState);
			}else if(command == backCommand){
				if(app.brushMode) app.removeEditorCommands();
				AppController.changeState((short)654, (short)653);
			}else if(command == cancelCommand){
				stopPreview();
				AppController.changeState((short)656, AppController.currentState);
			}
		}catch(Exception exception){
		}
	}
}
