package com.velrerix.PhotoEditor.extended;

import com.siemens.mp.lcdui.Command;
import com.velrerix.Framework.utils.TextLoader;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

public class CameraView implements CommandListener{
	private AppController app;
	private EditorCanvas canvas; 	
	Player player = null;
	VideoControl videoControl = null;
	private Command helpCommand;
	private Command takePhotoCommand;
	private Command cancelCommand;
	private short state;

	public CameraView(AppController controller){
		try{
			app = controller;
			canvas = controller.getEditorCanvas();
			helpCommand = new Command(TextLoader.getText(6), Command.SCREEN, 16, AppController.centerIcon);
			takePhotoCommand = new Command(TextLoader.getText(219), Command.SCREEN, 2, AppController.centerIcon);
			cancelCommand = new Command(TextLoader.getText(245), Command.BACK, 0);
		}catch(RuntimeException e){throw e;}
	}

	public final synchronized boolean startPreview(){
		boolean started = true;
		try{
			// A second call while a player exists stops the preview and returns false, so repeated
			// calls toggle the preview.
			if(player == null){
				player = Manager.createPlayer("capture://video");
				player.realize();
				if((videoControl = (VideoControl)player.getControl("VideoControl")) != null)
					videoControl.initDisplayMode(1, canvas);
				// Centers the video on the canvas: on a 176-pixel-wide canvas with a
				// 128-pixel-wide display, x = 88 - 64 = 24.
				videoControl.setDisplayLocation((canvas.getWidth() / 2) - (videoControl.getDisplayWidth() / 2),
				(canvas.getHeight() / 2) - (videoControl.getDisplayHeight() / 2));
				videoControl.setDisplaySize(videoControl.getDisplayWidth(), videoControl.getDisplayHeight());
				videoControl.setDisplayFullScreen(true);
				player.start();
				videoControl.setVisible(true);
			}else{
				started = false;
				stopPreview();
			}
		}catch(Exception exception){
			started = false;
			stopPreview();
		}
		return started;
	}

	protected final synchronized String captureToFile(String path){
		// The file path is "0:/" followed by path, taken from the value that the last appendText
		// returns.
		app.clearText();
		app.appendText("0:/");
		String filePath = app.appendText(path);
		Image image = null;
		// Without a running preview nothing is captured and null is returned.
		if(player != null){
			try{
				// The snapshot must be read before stopPreview, which sets videoControl and player
				// to null.
				byte snapshot[] = videoControl.getSnapshot(null);
				stopPreview();
				try{
					image = Image.createImage(snapshot, 0, snapshot.length);
					// A decode or write failure returns null, and the preview is already stopped
					// by then.
					com.siemens.mp.lcdui.Image.writeImageToFile(image, filePath, 2);
					image = null;
					snapshot = null;
				}catch(Exception exception1){
					filePath = null;
				}
				image = null;
				snapshot = null;
			}catch(Exception exception){
				filePath = null;
				image = null;
				stopPreview();
			}
		} else filePath = null;
		return filePath;
	}
	
	protected final void stopPreview(){
		try{
			// Sets center-key mode 3 (addCommands sets 2) and removes the camera commands before
			// the media objects are released.
			app.setCenterKey(3);
			canvas.removeCommand(helpCommand);
			canvas.removeCommand(takePhotoCommand);
			canvas.removeCommand(cancelCommand);
			if(app.collageMode) canvas.setCommandListener(app.collageScreen);
			else canvas.setCommandListener(app);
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
			canvas.addCommand(helpCommand);
			canvas.addCommand(takePhotoCommand);
			canvas.addCommand(cancelCommand);
			canvas.setCommandListener(this);
		}catch(Exception exception){
		}
	}

	public void commandAction(javax.microedition.lcdui.Command command, Displayable displayable){
		try{
			// A negative current state ignores every command.
			if(AppController.currentState <= -1)return;
			if(command == helpCommand){
				app.settingsScreen.showHelpFor(AppController.currentState);
			}else if(command == takePhotoCommand){
				// Take-photo removes the editor commands only in bluebox mode, then requests the
				// move from 653 to 654.
				if(app.blueboxMode) app.removeEditorCommands();
				AppController.changeState((short)654, (short)653);
			}else if(command == cancelCommand){
				// Cancel stops the preview before the state change and passes the current state as
				// the second argument.
				stopPreview();
				AppController.changeState((short)656, AppController.currentState);
			}
		}catch(Exception exception){
		}
	}
}
