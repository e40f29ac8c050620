package com.velrerix.PhotoEditor.extended;

import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.RecordControl;
import javax.microedition.media.control.VolumeControl;

import com.velrerix.Framework.utils.TextLoader;

public class SoundRecorder implements CommandListener{
	private AppController app;
	private EditorCanvas canvas;
	Player player;
	RecordControl recordControl;
	String status;
	/**
	 * Recorded length in seconds, set by markElapsed and reset by resetTime; removeCommands checks
	 * it in state 773.
	 */
	int duration;
	FileConnection file;
	String fileName;
	InputStream input;
	OutputStream output;
	String path = null;
	private String recordPath;
	/**
	 * Shared by all instances: the text last produced by formatTime.
	 */
	static String lastDuration;
	/**
	 * Shared by all instances: the last result of maxRecordMinutes.
	 */
	static int maxMinutes;
	private String savedName;
	public Command helpCommand;
	public Command backCommand;
	public Command recordCommand;
	public Command stopCommand;
	public Command pauseCommand;
	public Command playCommand;
	public Command chooseCommand;
	int minutes = 0;
	int seconds = 0;
	int savedMinutes = 0;
	int savedSeconds = 0;
	int totalMinutes = 0;
	int totalSeconds = 0;
	/**
	 * Copy of AppController.loadProgress taken by saveTime or saveTotal, zeroed by release.
	 */
	byte savedProgress = 0;
	Player playback = null;
    boolean ready;
    private boolean active;
    public String folder;

    public SoundRecorder(AppController controller){
    	try{
        	app = controller;
        	canvas = app.getEditorCanvas();
    		recordCommand = new Command(TextLoader.getText(222), null, Command.SCREEN, 2); 
            pauseCommand = new Command(TextLoader.getText(71), null, Command.SCREEN, 3);
            stopCommand = new Command(TextLoader.getText(72), null, Command.SCREEN, 1);
            playCommand = new Command(TextLoader.getText(70), null, Command.SCREEN, 2);
            chooseCommand = new Command(TextLoader.getText(73), null, Command.SCREEN, 1);
            helpCommand = new Command(TextLoader.getText(6), Command.SCREEN, 16); 
            backCommand = new Command(TextLoader.getText(245), null, Command.BACK, 0);
    	}catch(Exception ex){}
    }
	public String savedTimeText(){
		// Seconds are padded to two digits: 3 minutes 7 seconds gives "3:07", and 0 seconds gives
		// "3:00".
		return Integer.toString(savedMinutes)+new StringBuffer().append(":").append(savedSeconds == 0 ? "00" : (savedSeconds < 10 ? "0"+Integer.toString(savedSeconds) : Integer.toString(savedSeconds))).toString();
	}

	public String totalTimeText(){
		return Integer.toString(totalMinutes)+new StringBuffer().append(":").append(totalSeconds == 0 ? "00" : (totalSeconds < 10 ? "0"+Integer.toString(totalSeconds) : Integer.toString(totalSeconds))).toString();
	}

	public void saveTime(){
		// Saving a time also records the current progress value in savedProgress.
		savedProgress = AppController.loadProgress;
		savedMinutes = minutes;
		savedSeconds = seconds;
	}

	public void saveTotal(){
		// Same as saveTime, but it fills the total counters instead of the saved ones.
		savedProgress = AppController.loadProgress;
		totalMinutes = minutes;
		totalSeconds = seconds;
	}

	public int getMinutes(boolean saved){
		return saved ? savedMinutes : totalMinutes;
	}

	public int getSeconds(boolean saved){
		return saved ? savedSeconds : totalSeconds;
	}
	
	public String formatTime(int minutes, int seconds) throws Exception{
		try{
			StringBuffer buffer = new StringBuffer(30);
			// The cast applies to elapsedTime before the division, so the milliseconds are made an
			// int and then integer-divided: a base of 1:10 plus 80,500 ms gives 70 + 80 = 150
			// seconds.
			this.seconds  = (minutes * 60) + seconds + (int)app.elapsedTime() / 1000;
			this.minutes = this.seconds / 60;
			// From one minute up, the remainder by minutes*60 is the seconds left over: 150 gives
			// 2 minutes and 150 % 120 = 30, shown as "2:30".
			this.seconds = this.minutes > 0 ? this.seconds % (this.minutes * 60) : this.seconds;
			buffer.append(this.minutes);
			buffer.append(":" );
			buffer.append(this.seconds == 0 ? "00" : (this.seconds < 10 ? "0"+Integer.toString(this.seconds) : Integer.toString(this.seconds)));
			// formatTimeQuiet computes the same text and also updates minutes and seconds, but it
			// leaves lastDuration unchanged and declares no exception.
			lastDuration = buffer.toString();
		}catch(Exception ex){throw ex;}	
		return lastDuration;
	}

	public String formatTimeQuiet(int minutes, int seconds){
		StringBuffer buffer = new StringBuffer(30);
		this.seconds  = (minutes * 60) + seconds + (int)app.elapsedTime() / 1000;
		this.minutes = this.seconds / 60;
		this.seconds = this.minutes > 0 ? this.seconds % (this.minutes * 60) : this.seconds;
		buffer.append(this.minutes);
		buffer.append(":" );
		buffer.append(this.seconds == 0 ? "00" : (this.seconds < 10 ? "0"+Integer.toString(this.seconds) : Integer.toString(this.seconds)));
		return buffer.toString();
	}
	
   	public void startRecording() throws Exception{
   		try{
   			// The counters are zeroed first, so a new recording's time starts at 0:00.
   			resetTime();
   			player = Manager.createPlayer("capture://audio");
   			player.realize();
   			recordControl = (RecordControl)player.getControl("RecordControl");
   			path = null;
   			app.clearText();
   	   		// With dialog code 9 the path is folder, then currentText without its last three
   	   		// characters, then "amr", so a text ending in "jpg" gets an "amr" ending; only this
   	   		// branch stores recordPath.
   	   		if(app.getDialogCode() == 9){
   	   			app.appendText(folder);
   	   			app.appendText(app.currentText.substring(0, (app.currentText.length()) - 3));  
                this.recordPath = (path = app.appendText("amr"));
   	   		}else{
   	   			// Any other dialog code records to audio.amr in the pictures folder.
   	   			app.appendText("file:///");
   	   			app.appendText(app.picturesFolder);
   	   			path = app.appendText("/audio.amr");   			
   	   		}
   			FileConnection fc = null;
   			try{
   				fc = (FileConnection)Connector.open(path);
   				// An existing file is deleted and created again, so the recording starts in an
   				// empty file.
   				if(fc.exists())fc.delete();
   				fc.create();
   				output = fc.openOutputStream();
   			}finally{
   				// The connection is closed in finally; the output stream kept in output is closed
   				// later by stopRecording or release.
   				fc.close();
   			}
   			// The stream is attached before startRecord, and the clock starts just before the
   			// player.
   			recordControl.setRecordStream(output);
   			recordControl.startRecord();
   			app.markStart();
   			player.start();
   		}catch(Exception ex){
   			// On failure the player is closed and recording is stopped, each in its own try, and
   			// the original exception is rethrown.
   			try{
   				player.close();
   			}catch(Exception e){}
   			try{
   				recordControl.stopRecord();
   			}catch(Exception e){}
   			throw ex;
   		}
   	}
    
    public void markElapsed(){
    	// Copies the last computed counters; duration is in seconds, so 2:30 gives 150.
    	savedMinutes = minutes;
        savedSeconds = seconds;
    	duration = (savedMinutes * 60) + savedSeconds;    	
    }
    
    public void resetTime(){
    	savedSeconds = seconds = 0;
    	savedMinutes = minutes = 0;
    	duration = 0;
    }
    
    public void release(){
		try{
			// Each resource is closed in its own try, so one failing close does not skip the rest.
			status = TextLoader.getText(204);
			savedProgress = 0;
			totalSeconds = totalMinutes = 0;
			savedSeconds = savedMinutes = 0;
			try{
				if(playback != null)playback.close();
			}catch(Exception ex){}
			try{
				if(recordControl != null)recordControl.commit();
			}catch(Exception ex){}
			try{
				if(player != null)player.close();
			}catch(Exception ex){}
			try{
				if(input != null)input.close();
			}catch(Exception ex){}
			try{
				if(output != null)output.close();
			}catch(Exception ex){}
		}catch(Exception e){}
    }
    
    public void setFileName(String name){
    	fileName = name;
    }
    
   	public void stopRecording(){
   		try{
   			app.clearRepaint();
   			// The data is committed before the stream is closed; markElapsed saves whatever
   			// minutes and seconds formatTime last computed.
   			recordControl.commit();
   			recordControl.stopRecord();
   			player.close();
   			markElapsed();
        	output.close();
        	status = "PE sound";  			
   		}catch(Exception ex){}
   	}
   		
    public boolean startPlayback(String path){
		try{
	   		// Returns true only when the file exists and playback has started; a missing file or
	   		// any error gives false, and the connection is closed in finally either way.
	   		file = (FileConnection)Connector.open(path);
	   		if(file.exists()){
	   			input = file.openInputStream();
	   			// The stream is played as audio/amr at volume level 100.
	   			playback = Manager.createPlayer(input, "audio/amr");
	   			playback.realize();
	   			VolumeControl vc = (VolumeControl)playback.getControl("VolumeControl");
	   			vc.setLevel(100);
	   			playback.start();
	   			return true;
	   		}
   		}catch(Exception ex){
   		}finally{
   			try{
   				file.close();
   			}catch(Exception ex){}
   		}
    	return false; 		
    }
    
    public void stopPlayback(){
		try{
			// In state 775 playback stops and the input is closed, in 777 the player is
			// deallocated and the input closed, in 778 it only stops with the input left open, and
			// any other state does nothing.
			switch(AppController.currentState){
    		case 775:
				try{
	   				playback.stop();
	   	   			input.close();
				}catch(Exception ex){}
    			break;
    		case 777:
				try{
	   				playback.deallocate();
	   	   			input.close();
				}catch(Exception ex){}
    			break;    			
    		case 778:
    			playback.stop();
    			break;
    		}
		}catch(MediaException ex){}    	
    }

    public boolean isActive(){
    	return active;
    }
    
    public void setActive(boolean active){
    	this.active = active;
    }
    
    public String getPath(){
    	return recordPath;
    }
    
    public void setRecordPath(String path){
    	this.recordPath = path;
    }
    
    public String getName(){
    	return savedName;
    }
    
    public void setName(String name){
    	this.savedName = name;
    }

    // recording minutes that fit into the free space, at most 3
    public int maxRecordMinutes(String path) throws Exception{
    	try{
    		file = (FileConnection)Connector.open(path);    		
    		// Free kilobytes minus 100, times 1.5, divided by 60, capped at 3: 180 KB free gives
    		// (180 - 100) * 1.5 = 120, which becomes 2, and 50 KB free gives -75, which becomes
    		// -1.
    		maxMinutes = (int)((new Long(file.availableSize()).floatValue() / 1024f - 100f) * 3F / 2F);    	
    		maxMinutes = maxMinutes / 60;    		    		
        	if(maxMinutes > 3)maxMinutes = 3;
		}catch(Exception ex){throw ex;}
		finally{
			file.close();
		}
    	return maxMinutes;
    }
    
    public void resumeRecording() throws Exception{
    	// Starts the player and then the recording, the reverse of the order in which
    	// pauseRecording stops them.
    	player.start();
		recordControl.startRecord();     	
    }
    
    public void pauseRecording() throws Exception{
    	switch(AppController.currentState){
    	// Pausing acts only in state 771; in any other state the call does nothing.
    	case 771:
			recordControl.stopRecord();
	    	player.stop();
    	break;
    	}    	
    }

    public void resumePlayback() throws Exception{
    	playback.start();
    }
        
    public void addCommands(){
		// Each state adds its own commands; only 762 also makes this object the listener, and 765
		// removes the back command instead of adding one.
		switch(AppController.currentState){
		case 762:
			canvas.addCommand(recordCommand);
			canvas.addCommand(backCommand);
	        canvas.setCommandListener(this);				
		break;
		case 765:
			canvas.removeCommand(backCommand);
		break;
		case 771:
			canvas.addCommand(recordCommand);
			canvas.addCommand(stopCommand);
			break;
		case 773:
			canvas.addCommand(playCommand);
			canvas.addCommand(chooseCommand);
			canvas.addCommand(backCommand);
			break;
		case 775:
			canvas.addCommand(pauseCommand);
			canvas.addCommand(backCommand);
		break;
		case 777:
			canvas.addCommand(playCommand);
			canvas.addCommand(backCommand);
    	break; 
		case 778:
			canvas.addCommand(playCommand);
		break;
		case 780:
			canvas.addCommand(pauseCommand);
		break; 
		case 914:
			canvas.addCommand(playCommand);
			canvas.addCommand(backCommand);
			break;
		}
    }
    
    public void removeCommands(){
		// States 769 and 787 clear the recorder commands (help stays); 773 removes the record
		// command only after a recording has a duration above zero.
		switch(AppController.currentState){
		case 765:
			canvas.removeCommand(stopCommand);
		break;
		case 769:
			canvas.removeCommand(recordCommand);
			canvas.removeCommand(playCommand);
			canvas.removeCommand(chooseCommand);
			canvas.removeCommand(backCommand);
			canvas.removeCommand(pauseCommand);
			canvas.removeCommand(stopCommand);
		break;
		case 771:
			canvas.removeCommand(pauseCommand);
		break;    		
		case 773:
			canvas.removeCommand(pauseCommand);
			canvas.removeCommand(stopCommand);
			if(duration > 0)canvas.removeCommand(recordCommand);
			break;
		case 775:
			canvas.removeCommand(playCommand);
		break;
		case 777:
			canvas.removeCommand(pauseCommand);
			break;
		case 778:
			canvas.removeCommand(pauseCommand);
    	break; 
		case 780:
			canvas.removeCommand(playCommand);
		break;
		case 787:
			canvas.removeCommand(pauseCommand);
			canvas.removeCommand(chooseCommand);
			canvas.removeCommand(playCommand);
			canvas.removeCommand(backCommand);
			canvas.removeCommand(recordCommand);
    	break;    		
		case 914:
			canvas.removeCommand(pauseCommand);
		break;   		
		}
    }    
	
    public void commandAction(Command command, Displayable displayable){
    	try{
    		// A negative current state ignores every command.
    		if(AppController.currentState <= -1)return;
	        if(command == helpCommand){
	        	// Help only raises a flag on the controller; no state changes here.
	        	app.helpRequested = true;
	       	}else if(command == backCommand){
	       		// Back moves to state 769 and passes the current state as the state it came from;
	       		// any other state ignores the key.
	       		switch(AppController.currentState){
	       		case 763:
	       			AppController.changeState((short)769, (short)763);
	       			break;
	       		case 764:
	       			AppController.changeState((short)769, (short)764);
	       			break;
	       		case 765:
	       			AppController.changeState((short)769, (short)765);
	       			break;
	       		case 767:
	       			AppController.changeState((short)769, (short)767);
	       			break;
	       		case 772:
	       			AppController.changeState((short)769, (short)772);
	       			break;
	       		case 774:
	       			AppController.changeState((short)769, (short)774);
	       			break;
	       		case 776:
	       			AppController.changeState((short)769, (short)776);
	       			break;
	       		case 779:
	       			AppController.changeState((short)769, (short)779);
	       			break;
	       		}
	        }else if(command == chooseCommand){
	        	// The state moves to 787 first, and then the listener goes back to the collage
	        	// screen or the controller, as stopPreview in the camera view does.
	        	AppController.changeState((short)787, AppController.currentState);		       			
	        	if(app.collageMode) canvas.setCommandListener(app.collageScreen);
	        	else canvas.setCommandListener(app);
	        }else if(command == recordCommand){
        		// Record first tries the move from 764 to 765 and, only if that move is refused, the
        		// move from 772 to 770; the command set is swapped only after a move succeeds.
        		if(AppController.changeState((short)765, (short)764)){
        			canvas.removeCommand(recordCommand);
        			canvas.addCommand(stopCommand);
        			canvas.addCommand(pauseCommand);	        			
        			canvas.addCommand(backCommand);	        			
        		}else if(AppController.changeState((short)770, (short)772)){
        			canvas.addCommand(pauseCommand);	
        			canvas.removeCommand(recordCommand);
        			canvas.addCommand(stopCommand);	        			
        		}
	        }else if(command == pauseCommand){
	        	// Pause and play work the same way: each tries a first state change and, if
	        	// refused, a second one.
	        	if(!AppController.changeState((short)771, (short)767))
	        		AppController.changeState((short)778, (short)776);
	        }else if(command == stopCommand){
	        	// Stop clears the repaint first and then moves to 773, passing the current state
	        	// as the second argument.
	        	app.clearRepaint();
	        	AppController.changeState((short)773, AppController.currentState);
	        }else if(command == playCommand){
	        	app.clearRepaint();
	        	if(!AppController.changeState((short)775, (short)774))
	        		AppController.changeState((short)780, (short)779);
	        }
    	}catch(Exception ex){}
    }
}
