/*
 * Runs the editor as a numbered state machine driven by the static currentState. The constructor
 * paints the splash into a shared canvas buffer and moves the state from -1 to 0. Only then does
 * it start run() on a worker thread, which loops while the state is 0 or more and either handles a
 * state itself or passes it to FlowController (600 and up) or ScreenRouter. commandAction turns
 * soft-key commands into transitions, and every transition in this class goes through changeState,
 * a compare-and-set, so a command pressed in an unexpected state does nothing. initializeApp loads
 * texts, screens, icons and commands, while handleWorkerResult and changeIfReady turn StateThread
 * results into transitions.
 */
package com.velrerix.PhotoEditor.extended;

import com.siemens.mp.MIDlet;
import com.siemens.mp.lcdui.Command;
import com.siemens.mp.lcdui.Form;
import com.siemens.mp.lcdui.Menu;
import com.siemens.mp.lcdui.PleaseWait;
import com.siemens.mp.lcdui.XListConfig;
import com.siemens.mp.resource.Resource;

import com.velrerix.Framework.utils.TextLoader;
import com.velrerix.PhotoEditor.PhotoEditor;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * AppController
 *
 * Main application logic: state machine, screens and commands.
 */
public class AppController implements Runnable, CommandListener {

	/**
	 * Largest thumbnail area. The three-per-row icon crops use (130-21)/3 = 36 pixels a side, and
	 * addEditCommands offers View only for pictures larger than this in some dimension.
	 */
	static short thumbWidth = 130;
	static short thumbHeight = 130;
	public static byte loadProgress = 0;//for splash screen progress bar
	String currentText;
	static int[] palette=new int[5];//for color selection
	static int[] cursorOffsets=new int[5];//for color selector offsets
	/**
	 * Nine characters filled by initArrays: dot, double quote, both slashes, question mark, space,
	 * asterisk, colon and newline.
	 */
	static byte[] invalidFileChars=new byte[9];
	char[] textBuffer;
	char [] nameBuffer;
	PreviewItem previewItem;
	int focusedRow=-1;
	String fileDateText;
	String fileContent;
	String statusText;
	String lastPath;
	int pickedColor;
	int photoSource;
	int lineStartX=0;
	int lineEndY=0;
	int lineStartY=0;
	int lineEndX=0;
	int displayWidth;
	int scaledHeight;
	int minThumbWidth;
	int minThumbHeight;
	int selectionIndex=0;
	String folderPath;
	int offsetSum;
	String tempPath;
	String cameraPath;
	Image  menuBackground;
	Image  mmsPicture;
	Image  palleteImage;
	int [][]coords = new int[6][5];
	int pendingCount=0;
	int blendPercent=0;
	int previousBlend=0;
	String defaultName;
	String appVersion;
	int targetWidth=130;
	int targetHeight=130;
	int listIndex;//for indexing the selected index in image title list
	/**
	 * First index of the current page of nine thumbnails. scrollSelection keeps it at (listIndex /
	 * 9) * 9, so it is 0 for indices 0 to 8 and 9 for indices 9 to 17.
	 */
	int scrollOffset;
	/**
	 * Compared with scrollOffset in scrollSelection. Computed offsets are never negative, so while
	 * this stays -1 every move counts as a page change and triggers a redraw.
	 */
	int lastScrollOffset=-1;
	int lastSelection=-1;
	int mmsSize;
	Image nullThumb;
	Image savedPicture;
	Image folderThumb;
	Image placeholderIcon;
	Image aboutImage;
	Image pngIcon;
	Image headlineIcon;
	Image jpgIcon;
	Image bmpIcon;
	Image folderImage;
	Image nullIcon;
	Image gifIcon;
	Image amrIcon;
	Image mmcIcon;
	Image ffsIcon;
	Image mmcThumb;
	Image ffsThumb;
	Image amrThumb;
	Image cameraIcon;
	Image cameraThumb;
	/**
	 * Created at the end of initializeApp. It is static so the static showWaitScreen can reach it.
	 */
	static PleaseWait waitScreen;
	boolean enabled=true;
	byte savedMode;
	boolean savedNormalMode;
	private boolean suspended;
	boolean refreshRequested=false;
	private boolean loading;
	boolean cameraMode;
	boolean resultReady=false;
	boolean cropMode=false;
	boolean cropFlag=false;
	public Thread workerThread;
	/**
	 * run() loops only while this is above -1, so it must be 0 or more before the worker starts.
	 */
	public static short currentState=-1;
	short scrollX=0;
	short scrollY=0;
	/**
	 * Set by handleWorkerResult: a cancelled result stores its cancel state here and moves to 817,
	 * and a failed result stores its fail state in failReturnState and moves to 818.
	 */
	static short cancelReturnState;
	static short failReturnState;
	public short handlerState=-1;
	/**
	 * State saved by run() before it jumps to 917 while the engine is not ready.
	 */
	public static short nextState=-1;
	/**
	 * State in which Exit was pressed; Back in state 751 returns to it.
	 */
	public static short selectedAction=-1;
	/**
	 * State in which New was pressed; Back in state 749 returns to it.
	 */
	public static short pendingAction=-1;
	public static short pendingDialog=-1;
	public static short targetState=-1;
	/**
	 * Read by Back in state 645. A value of 644 leaves Bluebox mode and 698 leaves Morph mode, and
	 * both then move to 158.
	 */
	public static short expectedState=-1;
	public static short cancelState=-1;
	public static short confirmState=-1;
	short returnState=0;
	Displayable currentScreen;
	static long startTime;//to keep the splash screen for 3 sec
	Font boldFont;
	Font smallFont;
	int screenWidth;
	int screenHeight;
	PhotoEditCanvas editorEngine;
	InputStream inputStream;
	DataInputStream dataInput;
	static StateThread stateThread;
	EditorCanvas editorCanvas;//main canvas of application
	ImageAlert dialogs;
	FileBrowser fileBrowser;
	MmsSender mmsSender;
	SoundRecorder soundRecorder;
	SettingsScreen settingsScreen;
	Form formView;
	CollageScreen collageScreen;
	CameraView cameraView;
	MenuScreen menuList;
	MenuScreen choiceList;
	TextBox textBox;
	Image mmsSound;
	Image mmsText;
	Image mmsImage;
	Image frameCornerImage;
	Image frameEdgeImage;
	boolean autoRefresh;
	boolean introTexts = true;
	boolean refreshPending;
	boolean resumeFlag;
	boolean scaleActive;
	boolean previewOpened;
	boolean morphReady;
	boolean morphFlag;
	boolean resetRequested;
	boolean imageOpened;
	boolean imageModified;
	boolean exitPending;
	boolean overlayShown;
	boolean rotateLeftRequested;
	boolean blueboxMode;
	boolean morphMode;
	boolean cutoutMode;
	boolean calibrationFlag;
	int [][] points;
	int [][] points1;
	int pointIndex=0;
	boolean fastBrush;
	boolean collageMode;
	static char centerIcon;
	boolean paused;
	boolean imageChanged;
	short scrollSpeed;
	String picturesFolder;
	String ringtoneFolder;
	byte sortOrder;
	byte pictureView;
	byte maxSizeIndex=0;
	byte viewMode=1;
	private boolean thumbnailsOn;
	/**
	 * Off-screen buffer of 321x321 pixels, created in the constructor and first filled with the
	 * scaled splash image.
	 */
	static Image canvasBuffer;//image for the canvas
	static int [] pixelBufferA;
	static int [] pixelBufferB;
	private TextLoader stringTable;
	byte[] scratchBytes;
	XListConfig listConfig;
	String[] commandLine;
	long remainingSeconds=0L;
	ChoiceGroup choiceGroup;
	String framePreview0Path;
	int brushSizeIndex=0;
	public static PhotoEditor midlet;
	/**
	 * Set in the constructor; static so the static showWaitScreen can use it.
	 */
	private static Display display;
	/**
	 * Built in initializeApp with capacity maxLength (50). clearText empties it and appendText
	 * adds to it.
	 */
	StringBuffer textBuilder;
	int maxLength=50;
	public int pictureWidth;
	public int pictureHeight;
	int textY=80;
	int textScroll=0;
	int textBottom=0;
	/**
	 * Results of computeScaledSize, truncated to int.
	 */
	int outWidth;
	int outHeight;
	/**
	 * Set by setDesignSize; computeDisplaySize fits aspectRatio into the display.
	 */
	float designWidth;
	float designHeight;
	float aspectRatio;
	boolean helpRequested;
	boolean normalMode=true;
	boolean rotatePending=false;
	boolean rotateRightRequested=false;
	boolean eraserActive=false;
	String framePreview1Path;
	String pendingLabel;
	boolean editPending;
	boolean morphingFlag;
	boolean collagePending;//used when collage selected
	boolean shareFlag;
	boolean saveFlag;
	boolean voiceMemoMode;
	int messageSize=0;
	// Flags and sizes that the flow handlers, the worker and the canvas use but that had no field.
	boolean touchMode;//brush (touch) drawing is on, from state 611 to 672
	int newImageMode;//Bluebox source: 1 after choosing one, -1 once the new image is set
	int slideWidth;//size of the first morph picture, kept for state 726
	int slideHeight;
	int currentFile;
	int originalFile;
	boolean mmsAudioSet;
	boolean pendingReload;//set after a colour fill (664), cleared when a picture is placed (685)
	boolean collageSaved;//at least one collage area holds a picture
	boolean collageDirty;
	public Command rotateTextCommand;
	public Command blendCommand;
	Command undoCommand;
	Command brushSizeCommand;
	public Command finishCommand;
	public Command makeMorphCommand;
	public Command insertCommand;
	public Command sendMmsCommand;
	public Command applyCommand;
	public Command resizeCommand;
	public Command touchUpCommand;
	public Command cropCommand;
	public Command cutCommand;
	public Command exitCommand;
	public Command newCommand;
	public Command nextCommand;
	public Command thumbnailsCommand;
	public Command yesCommand;
	public Command noCommand;
	public Command emptyCommand;
	public Command selectCommand;
	public Command changeColorCommand;
	public Command backCommand;
	Command okCommand;
	Command cancelCommand;
	public Command openCommand;
	public Command saveAsCommand;
	Command undoEditCommand;
	public Command rotateFlipCommand;
	public Command viewCommand;
	public Command fullScreenCommand;
	public Command fontSizeCommand;
	public Command textAreaCommand;
	public Command textColorCommand;
	public Command shareCommand;
	public Command addDateCommand;
	public Command filtersCommand;
	public Command pictureInfoCommand;
	public Command settingsCommand;
	public Command helpCommand;
	public Command aboutCommand;
	public Command exitEditorCommand;
	public Command acceptCommand;
	public Command strengthCommand;
	public Command confirmCommand;
	public Command editTextCommand;
	public Command undoTextCommand;
	public Command changeCommand;
	public Command editCommand;
	public Command takePhotoCommand;
	public Command retakeCommand;
	public Command closePictureCommand;
	public Command removeAllCommand;
	public Command colorCommand;

	/**
	 * Builds the canvas and the splash, then sets state 0 and starts the worker, and the order
	 * matters. run() loops only while currentState is above -1, so the state must be 0 before
	 * workerThread.start(). State 0 calls handleWorkerResult, so stateThread must also exist
	 * first. Any exception quits the MIDlet.
	 */
	public AppController(PhotoEditor pe) {
		try{
			midlet = pe;
			display=Display.getDisplay(pe);
			canvasBuffer = Image.createImage(321, 321);
			editorCanvas=new EditorCanvas(this);
			
			//for clearing black background in canavas 
			Image splash= Image.createImage("/res/imagineer132X176.png");
			// Scales the whole splash to the canvas size, so it fills the buffer from the top-left
			// corner.
			splash= com.siemens.mp.lcdui.Image.clipAndScaleImage(splash,0,0,splash.getWidth(),splash.getHeight(), editorCanvas.getWidth(), editorCanvas.getHeight());
			canvasBuffer.getGraphics().drawImage(splash,0,0,Graphics.TOP|Graphics.LEFT);
			// for getting the menu background image
			menuBackground = Menu.getMenuBackgroundImage();
			// Falls back to a plain screen-sized rectangle in the canvas background color when the
			// platform menu image is missing or does not match the screen size.
			if ((menuBackground == null) 
					|| (menuBackground.getWidth() != editorCanvas.screenWidth) 
					|| (menuBackground.getHeight() != editorCanvas.screenHeight) ) 
			{
				menuBackground = Image.createImage(editorCanvas.screenWidth, editorCanvas.screenHeight);
				Graphics g = menuBackground.getGraphics();
				g.setColor(editorCanvas.backgroundColor);
				g.fillRect(0, 0, menuBackground.getWidth( ), menuBackground.getHeight( ) );
			}
			display.setCurrent(editorCanvas);
			// currentState is still -1 here, so this compare-and-set moves it to 0.
			changeState((short)0, currentState);
			stateThread=StateThread.getInstance(this);
			// toState equals fromState, so the state stays 0; the call only asks the state thread
			// to prepare.
			changeIfReady(currentState,currentState);
			editorCanvas.setCommandListener(this);	
			workerThread = new Thread(this);
			workerThread.start();
		}
		catch (Exception ex){
			pe.quit();
		}

	}

	/**
	 * Loads texts, screens, icons and commands in sequence, raising loadProgress from 5 to 100 as
	 * it goes. Any exception stops loading at that point and returns false, and the fields
	 * assigned after it keep their defaults. markStart also starts the splash timing that state
	 * 387 waits on.
	 */
	public boolean initializeApp() {
		boolean initSuccess = true;
		try {
			markStart();
			headlineIcon = Image.createImage("/res/PEIcon.png") ;  
			loadProgress = 5 ;
			// Texts must be loaded before createCommands, the choice group and the wait screen,
			// because all of them read TextLoader.getText.
			stringTable = new TextLoader();
			stringTable.loadTexts();
			loadProgress = 10 ;
			initArrays();
			soundRecorder = new SoundRecorder(this);
			fileBrowser = new FileBrowser(this, editorCanvas);
			dialogs = new ImageAlert(this);
			settingsScreen = new SettingsScreen(this);
			loadProgress = 20 ;
			// The MMS sender exists only with extended features; addEditCommands offers Send MMS
			// under the same condition.
			if(midlet.extendedFeatures)
				mmsSender = new MmsSender(this);
			listConfig=new XListConfig();
			listConfig.setFlag(4, true);
			menuList = new MenuScreen(this, List.IMPLICIT);
			choiceList = new MenuScreen(this, List.EXCLUSIVE);
			loadProgress = 23 ;
			dialogs.createCommands();
			// A null pictures folder makes the endsWith call below throw, and initialization then
			// returns false.
			picturesFolder = System.getProperty("com.siemens.mp.systemfolder.pictures"); 
			ringtoneFolder = System.getProperty("com.siemens.mp.systemfolder.ringingtone");         
			// Drops one trailing slash so that deleteTempFiles can append "/audio.amr" without a
			// doubled separator.
			if(picturesFolder.endsWith("/")) picturesFolder=picturesFolder.substring(0,picturesFolder.length()-1);
			commandLine =MIDlet.getCommandLine();	
			boldFont=Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_MEDIUM);
			smallFont=Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
			centerIcon=Resource.getCenterKeyIcon(1);
			createCommands();
			textBuilder=new StringBuffer(maxLength);
			textBuilder.ensureCapacity(maxLength);
			textBox = new TextBox("TextBox"," ",200,TextField.ANY);
			textBox.setCommandListener(this);
			loadProgress = 25 ;
			aboutImage = Image.createImage("/res/about.png");
			aboutImage= com.siemens.mp.lcdui.Image.clipAndScaleImage(aboutImage,0,0,aboutImage.getWidth(),aboutImage.getHeight(),editorCanvas.screenWidth,editorCanvas.screenHeight);
			loadProgress = 30 ;
			cameraIcon=Image.createImage("/res/cameraIcon.png");
			cameraThumb=Image.createImage("/res/camera_thumb.png");
			// Crops from the top-left corner to at most (thumbWidth-21)/3 by (thumbHeight-21)/3.
			// With 130 that is 109/3 = 36, so a 50x20 image becomes 36x20 and anything smaller is
			// kept whole.
			cameraThumb = Image.createImage(cameraThumb, 0, 0, ((((thumbWidth-21)/3)<cameraThumb.getWidth()) ?((thumbWidth-21)/3): cameraThumb.getWidth()),(((thumbHeight-21)/3)<cameraThumb.getHeight()) ?((thumbHeight-21)/3): cameraThumb.getHeight(), 0);

			nullThumb = Image.createImage("/res/nullThumb.png");
			folderThumb = Image.createImage("/res/thumbFolder.png");
			placeholderIcon=Image.createImage("/res/pre.png");
			editorCanvas.indicatorImage = Image.createImage("/res/Pallete.png");
			pngIcon=Image.createImage("/res/pngIcon.png");
			jpgIcon=Image.createImage("/res/jpgIcon.png");
			bmpIcon=Image.createImage("/res/bmpIcon.png");
			loadProgress = 35 ;
			nullIcon=Image.createImage("/res/nullIcon.png");
			gifIcon=Image.createImage("/res/gifIcon.png");
			amrIcon=Image.createImage("/res/amrIcon.png");
			amrThumb=Image.createImage("/res/amr_thumb.png");
			mmsSound=Image.createImage("/res/mms_sound.png");
			mmsImage=Image.createImage("/res/mms_image.png");
			mmsText=Image.createImage("/res/mms_text.png");
			loadProgress = 50 ;
			folderImage=Image.createImage("/res/FOLDER.png");
			mmcIcon=Image.createImage("/res/MMC_icon.png");
			ffsIcon=Image.createImage("/res/FFS_icon.png");
			mmcThumb=Image.createImage("/res/MMC_thumb.png");
			ffsThumb=Image.createImage("/res/FFS_thumb.png");
			palleteImage=Image.createImage("/res/Pallete1.png");
			dataInput=new DataInputStream(inputStream);
			textBuffer=new char[200];
			nameBuffer = new char[30];
			loadProgress = 60 ;
			// run() checks engine readiness only once this is non-null, so the worker skips that
			// check until here.
			editorEngine = new PhotoEditCanvas(this);
			loadProgress = 70 ;
			loadProgress = 80 ;
			choiceGroup=new ChoiceGroup(TextLoader.getText(84),ChoiceGroup.POPUP,settingsScreen.formatLabels,null);
			loadProgress = 90 ;
			// Thumbnails are switched on before loadSettings runs.
			setThumbnailsOn(true);
			settingsScreen.loadSettings();
			formView=new Form();
			formView=new Form();
			formView.addCommand(settingsScreen.backCommand);
			formView.setCommandListener(settingsScreen);
			editorEngine.setBrushSize(3);
			scratchBytes=new byte[10];
			// -1 marks that no key is pending; scrollSelection resets both fields to the same
			// value after each move.
			editorCanvas.lastKeyCode = -1;
			editorCanvas.gameAction = -1;
			loadProgress = 95 ;
			pixelBufferA=new int[1764];
			pixelBufferB=new int[1764];
			loadProgress = 97 ;
			// Applies the same 36-pixel crop as the camera thumbnail to the folder, empty, MMC and
			// FFS thumbnails.
			folderThumb=Image.createImage(folderThumb,0,0,((((thumbWidth-21)/3)<folderThumb.getWidth()) ?((thumbWidth-21)/3): folderThumb.getWidth()),(((thumbHeight-21)/3)<folderThumb.getHeight()) ?((thumbHeight-21)/3): folderThumb.getHeight(),0);
			nullThumb = Image.createImage(nullThumb,0,0,((((thumbWidth-21)/3)<nullThumb.getWidth()) ?((thumbWidth-21)/3): nullThumb.getWidth()),(((thumbHeight-21)/3)<nullThumb.getHeight()) ?((thumbHeight-21)/3): nullThumb.getHeight(),0);
			mmcThumb=Image.createImage(mmcThumb, 0, 0, ((((thumbWidth-21)/3)<mmcThumb.getWidth()) ?((thumbWidth-21)/3): mmcThumb.getWidth()),(((thumbHeight-21)/3)<mmcThumb.getHeight()) ?((thumbHeight-21)/3): mmcThumb.getHeight(), 0);
			ffsThumb=Image.createImage(ffsThumb, 0, 0, ((((thumbWidth-21)/3)<ffsThumb.getWidth()) ?((thumbWidth-21)/3): ffsThumb.getWidth()),(((thumbHeight-21)/3)<ffsThumb.getHeight()) ?((thumbHeight-21)/3): ffsThumb.getHeight(), 0);
			loadProgress = 98 ;
			// Writes the palette image to 0:/pallet.bmp; deleteTempFiles removes that file again.
			com.siemens.mp.lcdui.Image.writeImageToFile(palleteImage,"0:/pallet.bmp",1) ;
			System.gc();
			loadProgress = 100 ;
			System.gc();
			com.siemens.mp.lcdui.Displayable.setHeadlineIcon(menuList, headlineIcon);
			com.siemens.mp.lcdui.Displayable.setHeadlineIcon(choiceList, headlineIcon);
			com.siemens.mp.lcdui.Displayable.setHeadlineIcon(settingsScreen, headlineIcon);
			// Created last, only after all other loading has succeeded.
			waitScreen = new PleaseWait(null,TextLoader.getText(0));
		
		}
		catch(Exception exc){      
			initSuccess = false;
		}
		return initSuccess;
	}

	/**
	 * Fills the color table, the color-cursor offsets and the file-name character table. Palette
	 * entries are ARGB: black with zero alpha, then opaque white, red, green and blue. The offsets
	 * start at 11 and step by 26, one offset for each of the five palette entries.
	 */
	void initArrays( )
	{
		try{
			palette[0]=0x00000000;
			palette[1]=0xFFFFFFFF; 
			palette[2]=0xFFFF0000;
			palette[3]=0xFF00FF00;
			palette[4]=0xFF0000FF; 
			cursorOffsets[0]=11;  
			cursorOffsets[1]=37; 
			cursorOffsets[2]=63; 
			cursorOffsets[3]=89;
			cursorOffsets[4]=115; 
			invalidFileChars[0]='.';//46;
			invalidFileChars[1]='"';//34;
			invalidFileChars[2]='/';//47;
			invalidFileChars[3]='\\';//92;
			invalidFileChars[4]='?';//63;
			invalidFileChars[5]=' ';//32;
			invalidFileChars[6]='*';//42;
			invalidFileChars[7]=':';//58;
			invalidFileChars[8]='\n';
		}
		catch (Exception e){
			System.out.println("Exception in array intialization+e");
		}

	}

	public boolean isThumbnailsOn() {
		return thumbnailsOn;
	}

	public void setThumbnailsOn(boolean thumbnailsOn) {
		this.thumbnailsOn = thumbnailsOn;
	}

	public byte getSortOrder() {
		return sortOrder;
	}

	public void setSortOrder(byte sortOrder) {
		this.sortOrder = sortOrder;
	}

	public byte getPictureView() {
		return pictureView;
	}

	public void setPictureView(byte pictureView) {
		this.pictureView = pictureView;
	}

	public byte getMaxSizeIndex() {
		return maxSizeIndex;
	}

	public void setMaxSizeIndex(byte maxSizeIndex) {
		this.maxSizeIndex = maxSizeIndex;
	}

	public byte getViewMode() {
		return viewMode;
	}

	public void setViewMode(byte viewMode) {
		this.viewMode = viewMode;
	}

	/**
	 * Loads the file into the editor engine and picks the next state by mode. Bluebox, then Morph,
	 * then Collage mode is checked; otherwise the image counts as opened and state 38 follows. On a
	 * load failure it shows an error and goes to state 828.
	 */
	void openImage(String fileName, int width,int height)throws Exception{   
		// The engine is reset before every load attempt, whether or not the load then succeeds.
		editorEngine.resetImage(false);
		try{
			if(editorEngine.loadImage(fileName,width,height)==true){
				// Resets the cursor step to its base value and the maximum step to 5 for the new
				// picture.
				editorCanvas.moveStep=editorCanvas.baseStep;
				editorCanvas.maxStep=5f;
				imageModified =false;
				imageChanged=false;
				// Picture view 0 gives normal orientation; any other value turns it off.
				if (getPictureView()==0)
					normalMode=true;
				else
					normalMode=false;
				// Collage mode always opens in normal orientation. It saves the previous flag in
				// savedNormalMode, and state 158 in run() restores it.
				if(collageMode==true){
					savedNormalMode=normalMode;
					normalMode=true;}
				// The view mode is applied first; in Collage mode the branch below overrides it
				// with savedMode.
				editorEngine.setOrientation(getViewMode(),normalMode);   
				if (blueboxMode)
					changeState((short)679, currentState);
				else if (morphMode)
				changeState((short)699, currentState);
				else if (collageMode){   // Collage mode 
					editorEngine.setOrientation(savedMode,normalMode);
				changeState((short)858,currentState);}
				else{
					imageOpened=true;
					changeState((short)38, currentState);}
			}
			else{     //image load failure -> redirect to folder list screen
				showAlert(TextLoader.getText(212),TextLoader.getText(185),editorCanvas,AlertType.ERROR,null);
				imageOpened=false;
				previewOpened=false;
				changeState((short)828, currentState);
			}
		}
		catch(Exception e){
			throw e;
		} 
	}

	/** Moves to state toState only if the current state is fromState. */
	public static synchronized boolean changeState(short toState, short fromState) { 
		// Compare-and-set. Returns false and changes nothing if another path has already moved the
		// state away from fromState. Synchronized so the UI thread and the worker cannot both move the
		// same state.
		if(fromState==currentState){   
			currentState=toState;
			return true;}
		else
		return false;
	}

	public void showEditor() {
		display.setCurrent(editorCanvas);
	}

	public EditorCanvas getEditorCanvas() {
		return editorCanvas;
	}

	public void createCollageScreen() {
		collageScreen = new CollageScreen(this);
	}

	void markStart( ){

		startTime = System.currentTimeMillis( );
	}

	long elapsedTime( ){   
		return System.currentTimeMillis( )-startTime;		 
	}

	/**
	 * Stores the design size as floats so that aspectRatio is a real ratio: for example, 176 by
	 * 132 gives about 1.333. It also resets scrollSpeed to -6.
	 */
	void setDesignSize(short width,short height){
		designWidth=width;
		designHeight=height;
		aspectRatio=designWidth/designHeight; 
		scrollSpeed=-6;
	}

	/** Fits the design aspect ratio into 320x240 and a minimum 5 pixel thumbnail. */
	public void computeDisplaySize() {
		try {
			// Starts from the full 320 width. With a ratio of 1.333 the height is 240 and fits;
			// with a ratio of 1.0 the height would be 320, so it becomes 240 and the width becomes
			// 240.
			displayWidth=320;
			scaledHeight=(int)(displayWidth/aspectRatio);
			if (scaledHeight>240) {
				scaledHeight=240;
				displayWidth=(int)(scaledHeight*aspectRatio);
			}
			// Applies the same fit to the smallest thumbnail. With a ratio of 1.333 the height
			// 5/1.333 gives 3, which is below 5, so the height becomes 5 and the width
			// (int)(5*1.333) = 6.
			minThumbWidth=5;
			minThumbHeight=(int)(minThumbWidth/aspectRatio);
			if (minThumbHeight<5) {
				minThumbHeight=5;
				minThumbWidth=(int)(minThumbHeight*aspectRatio);
			}
		}
		catch (Exception e){}
	}

	void clampSize(int width, int height) {
		settingsScreen.clampSize(this,width, height);  
	}

	/**
	 * Worker loop. While loading, it only sleeps. Otherwise it dispatches: states 600 and above go
	 * to FlowController, other states go to ScreenRouter, and the six states in the switch
	 * are handled here. The handler may return a different sleep time.
	 */
	public void run() {
		// The loop ends when currentState drops below 0; the state thread is then joined after the
		// loop.
		while( currentState > -1 ){
			try{
				// While loading, neither the readiness check nor any state handler runs; the loop
				// only waits one frame delay.
				if(isLoading()==true){    
					Thread.sleep(Config.frameDelay);
				continue;}
				int sleepTime = Config.frameDelay;
				// When the picture or its layer waits for its preview and the state thread is free
				// (prepare succeeds), the current state is saved in nextState and the loop moves to
				// 917. The done command stays only for state 171.
				if(editorEngine!=null && !editorEngine.isReady() && stateThread.prepare()){
					nextState = currentState;
					if(nextState!=171)
						editorCanvas.removeCommand(cancelCommand);
					changeState((short)917,currentState);    
				}
				// While help is requested, showHelpFor receives the current state and no state
				// handler runs.
				if(helpRequested==true)
					settingsScreen.showHelpFor(currentState);   
				else if(currentState!=0 && currentState!=387 && currentState!=158 && currentState!=419 && currentState!=18 && currentState!=3){
					if(currentState>=600)
						sleepTime = FlowController.getInstance(this).processState(currentState, sleepTime);
					else
						sleepTime = ScreenRouter.getInstance(this).processState(currentState, sleepTime);
				}
				else
					switch( currentState ) {
					case 0:
						// Waits on the worker: done moves to 387 (splash), failed moves to 818 with
						// 499 stored, and a cancel is ignored (-1).
						handleWorkerResult((short) 0,(short) 387,(short) 499,(short) -1);
						editorCanvas.requestRepaint();
					break;
					case 3:
						// The wait screen is shown while either router has not yet been created.
						if(!ScreenRouter.hasInstance() || !FlowController.hasInstance())
							showWaitScreen();
						// Any start-menu index without a case, such as 6, leaves the state at 3,
						// so this check repeats on every pass.
						switch(menuList.startMenuIndex){
						case 0:
							changeState((short)828, (short)3);
						break;
						case 1:
							changeState((short)643, (short)3);
						break;
						case 2:
							changeState((short)697, (short)3);
						break;
						case 3:
							changeState((short)849, (short)3);
						break;
						case 4:
							changeState((short)648, (short)3);
						break;
						case 5:
							changeState((short)344, (short)3);
						break;
						case 7:
							changeState((short)693, (short)3);
						break;
						case 8:
							changeState((short)634, (short)3);
						break;
						}
					break;
					case 18:
						// Switches only when the menu is not already current, so repeated passes
						// in state 18 do not reset the display.
						if (display.getCurrent()!= menuList)
							display.setCurrent(menuList);
					break;
					case 158:
						// Leaving Collage mode restores the orientation flag saved in openImage.
						if(collageMode)
							normalMode=savedNormalMode;
						// The mode flags are cleared only after the restore above, because that
						// restore reads collageMode.
						morphMode=false;
						blueboxMode=false;
						collageMode=false;
						// Center-key mode 3 also clears autoRefresh through getCenterIcon.
						setCenterKey(3);
						menuList.showStartMenu();
						// State 419 shows the menu list and then settles in 18.
						changeState((short)419,(short)158);
					break;
					case 387: { //SplashScreen display 
						while (elapsedTime() < 3000L) editorCanvas.requestRepaint();// for splash screen delay
						System.gc();
						// More than one command-line entry leads to 290; otherwise 158, which
						// shows the start menu.
						changeState(commandLine.length > 1 ? (short) 290 : (short) 158, (short) 387);
						com.siemens.mp.lcdui.Displayable.setHeadlineIcon(editorCanvas,headlineIcon);
						editorCanvas.setFullScreenMode(false);
						// A same-state call that only prepares the state thread; the state stays
						// 290.
						if (currentState==290)
							changeIfReady(currentState,currentState);
						editorCanvas.removeCommand(backCommand);
					}
					break;
					case 419:
						display.setCurrent(menuList);
						changeState((short)18,(short)419);
					break;
               }
				// Sleeps for the time returned by a router, or for the frame delay.
				Thread.sleep(sleepTime);
			} 
			catch( Exception ex ) 
			{ 
				// Any exception during a pass quits the MIDlet and moves to state 827.
				midlet.quit();
				changeState((short)827,currentState);
			}
		}


		try {
			// Lets the state thread finish and waits for it before run() returns.
			stateThread.prepare();
			stateThread.join();
		}
		catch( InterruptedException ie ) {}
	}

	/**
	 * Both dialog helpers delegate to the ImageAlert built in initializeApp, so they need
	 * initialization to have reached that point.
	 */
	void showAlert(String header,String body,Displayable nextScreen, AlertType type,Image icon){
		dialogs.showTimed(header,body,nextScreen,type,icon);
	}

	boolean showChoice(String title,String text,Image image){
		return dialogs.showChoice(title,text,image);
	}

	public boolean startCameraPreview() {
		return cameraView.startPreview();
	}

	protected String capturePhoto(String path) {
		return cameraView.captureToFile(path);
	}

	/**
	 * Sets fileContent only when the file exists; for a missing file fileContent keeps its
	 * previous value. Errors are passed on to the caller.
	 */
	protected void loadFileContent(String path)throws Exception {
		try{
			FileConnection fileConnection = (FileConnection)Connector.open(path);
			if (fileConnection.exists()) {
				fileContent = fileBrowser.describeFile(fileConnection);
			}
			fileConnection.close();
		}
		catch(Exception e){
			throw e;
		}
	}

	/**
	 * Clears the per-task flags; collageMode, cutoutMode and cropMode are left unchanged.
	 */
	public void resetFlags() {
		blueboxMode=false;
		morphMode =false;
		scaleActive=false;
		resetRequested=false;
		saveFlag=false;
		editPending=false;
		refreshPending=false;
		collagePending=false;
		morphingFlag=false;
		shareFlag=false;
		voiceMemoMode=false;
		imageOpened=false;
		resetRequested=false;
	}

	/**
	 * Creates every command with its label from the text table and a priority. The center-key
	 * variants call getCenterIcon, which sets autoRefresh as a side effect: mode 5 (Share) turns
	 * it on and any other mode turns it off. The last call is Color with mode 1, so autoRefresh
	 * ends up false.
	 */
	void createCommands( ) {//creation of all the commands in one fns
		rotateTextCommand = new Command( TextLoader.getText(8), null, Command.SCREEN, 15);
		blendCommand = new Command(TextLoader.getText(134), null, Command.SCREEN, 3);
		undoCommand = new Command(TextLoader.getText(178), null, Command.SCREEN, 0);
		brushSizeCommand = new Command( TextLoader.getText(50), TextLoader.getText(51),Command.SCREEN, 2);
        closePictureCommand =   new Command( TextLoader.getText(97), null, Command.SCREEN, 15);
		finishCommand = new Command(TextLoader.getText(49), null, Command.SCREEN, 1,getCenterIcon(1));

		makeMorphCommand = new Command( TextLoader.getText(133), null, Command.SCREEN, 3,getCenterIcon(1));
		sendMmsCommand = new Command(TextLoader.getText(68), null, Command.SCREEN, 12);

		insertCommand   = new Command(TextLoader.getText(19), null, Command.SCREEN, 9);
		
		applyCommand = new Command(TextLoader.getText(123), null, Command.SCREEN, 1);
		resizeCommand = new Command(TextLoader.getText(124), null, Command.SCREEN, 1);
		touchUpCommand = new Command(TextLoader.getText(121), null, Command.SCREEN, 3);
		cutCommand = new Command(TextLoader.getText(41), null, Command.SCREEN, 4);
		cropCommand = new Command(TextLoader.getText(39), null, Command.SCREEN, 5);

		exitCommand = new Command( TextLoader.getText(238), Command.CANCEL, 17, getCenterIcon(3));
		newCommand = new Command(TextLoader.getText(115), null, Command.SCREEN, 6);
		nextCommand = new Command(TextLoader.getText(114), null, Command.SCREEN, 2);
		yesCommand = new Command(TextLoader.getText(90), Command.SCREEN, 1, getCenterIcon(1));
		noCommand = new Command(TextLoader.getText(91), Command.SCREEN, 2, getCenterIcon(1));
		thumbnailsCommand = new Command(TextLoader.getText(141), Command.SCREEN, 2, getCenterIcon(3));
		backCommand = new Command( TextLoader.getText(245), null, Command.BACK, 0);
		undoEditCommand = new Command( TextLoader.getText(178), null, Command.SCREEN, 0);
		okCommand = new Command(TextLoader.getText(179), Command.SCREEN, 1,getCenterIcon(1));
		helpCommand=   new Command(TextLoader.getText(6), Command.SCREEN, 16, getCenterIcon(3));
		confirmCommand = new Command(TextLoader.getText(179), Command.SCREEN, 3,getCenterIcon(1));
		changeColorCommand = new Command(TextLoader.getText(88), null, Command.SCREEN, 2);
		shareCommand = new Command(TextLoader.getText(2), Command.SCREEN, 3, getCenterIcon(5));
		editTextCommand = new Command(TextLoader.getText(27),  null, Command.SCREEN, 4);
		saveAsCommand = new Command(TextLoader.getText(82), null, Command.SCREEN, 13);
		rotateFlipCommand = new Command(TextLoader.getText(7), null, Command.SCREEN, 6);
		viewCommand = new Command(TextLoader.getText(14), null, Command.SCREEN, 7);
        fullScreenCommand = new Command( TextLoader.getText(18), null, Command.SCREEN, 8);
		fontSizeCommand = new Command(TextLoader.getText(28), null, Command.SCREEN, 12);
		textAreaCommand = new Command( TextLoader.getText(30), null, Command.SCREEN, 14);
		textColorCommand = new Command( TextLoader.getText(29), null, Command.SCREEN, 13);
		addDateCommand = new Command(TextLoader.getText(26), null, Command.SCREEN, 15);
		editCommand = new Command( TextLoader.getText(37), null, Command.SCREEN, 10);
		filtersCommand = new Command(TextLoader.getText(52), null, Command.SCREEN, 11);
		acceptCommand = new Command(TextLoader.getText(85), Command.SCREEN, 2, getCenterIcon(1));
		pictureInfoCommand = new Command( TextLoader.getText(98), null, Command.SCREEN, 16);
		openCommand = new Command( TextLoader.getText(95), null, Command.SCREEN, 14);
		settingsCommand = new Command(TextLoader.getText(139), null, Command.SCREEN, 19);
		aboutCommand = new Command(TextLoader.getText(187), null, Command.SCREEN, 20);
		exitEditorCommand = new Command(TextLoader.getText(238), null, Command.SCREEN, 17);
		strengthCommand = new Command(TextLoader.getText(61), null, Command.SCREEN, 22);
		cancelCommand = new Command( TextLoader.getText(180), null, Command.CANCEL, 23);
		selectCommand = new Command(TextLoader.getText(3), Command.ITEM, 26, getCenterIcon(1));
		emptyCommand = new Command("", null, Command.SCREEN, 1);
		undoTextCommand=new Command(TextLoader.getText(178),null,Command.SCREEN,0);
		changeCommand=new Command(TextLoader.getText(88),null,Command.SCREEN,1);
		takePhotoCommand = new Command(TextLoader.getText(219), Command.SCREEN, 27, getCenterIcon(2));
		retakeCommand = new Command( TextLoader.getText(116), Command.SCREEN, 2, getCenterIcon(1));
		removeAllCommand = new Command( TextLoader.getText(199), Command.SCREEN, 2, getCenterIcon(1));
		colorCommand = new Command(TextLoader.getText(44), Command.SCREEN, 2, getCenterIcon(1));
	}

	void removeTextBoxCommands(){
		textBox.removeCommand(confirmCommand);
		textBox.removeCommand(acceptCommand);
		textBox.removeCommand(addDateCommand);
		textBox.removeCommand(cancelCommand);
	}

	/**
	 * Each remove method takes a fixed set of commands off the canvas or the lists. MIDP ignores
	 * removing a command that is not present, so these methods can be called in any state.
	 */
	void removeMainCommands(){
		editorCanvas.removeCommand(helpCommand);
		editorCanvas.removeCommand(backCommand);
		editorCanvas.removeCommand(addDateCommand);
		editorCanvas.removeCommand(okCommand);
		editorCanvas.removeCommand(confirmCommand);
		editorCanvas.removeCommand(editTextCommand);
		editorCanvas.removeCommand(fontSizeCommand);
		editorCanvas.removeCommand(textAreaCommand);
		editorCanvas.removeCommand(textColorCommand);
		editorCanvas.removeCommand(cancelCommand);
		editorCanvas.removeCommand(undoTextCommand);
		editorCanvas.removeCommand(undoEditCommand);
		editorCanvas.removeCommand(rotateTextCommand);
	}

	void removeSimpleCommands(){

		editorCanvas.removeCommand(backCommand);
		editorCanvas.removeCommand(confirmCommand);
		editorCanvas.removeCommand(strengthCommand);
		editorCanvas.removeCommand(helpCommand);
		editorCanvas.removeCommand(cancelCommand);
	}

	void removeListCommands(){
		menuList.removeCommand(backCommand);
		settingsScreen.removeCommand(backCommand);
		editorCanvas.removeCommand(selectCommand);
		editorCanvas.removeCommand(blendCommand);
		editorCanvas.removeCommand(helpCommand);
		editorCanvas.removeCommand(newCommand);
		editorCanvas.removeCommand(exitCommand);
		editorCanvas.removeCommand(undoEditCommand);
		editorCanvas.removeCommand(nextCommand);
		editorCanvas.removeCommand(makeMorphCommand);
		editorCanvas.removeCommand(saveAsCommand);
		editorCanvas.removeCommand(removeAllCommand);
		editorCanvas.removeCommand(blendCommand);
		editorCanvas.removeCommand(undoEditCommand);
		editorCanvas.removeCommand(cancelCommand);
	}

	void removeEditorCommands(){
		menuList.removeCommand(backCommand);
		settingsScreen.removeCommand(backCommand);
		editorCanvas.removeCommand(backCommand);
		editorCanvas.removeCommand(selectCommand);
		editorCanvas.removeCommand(undoCommand);
		editorCanvas.removeCommand(undoEditCommand);
		editorCanvas.removeCommand(insertCommand);
		editorCanvas.removeCommand(saveAsCommand);
		editorCanvas.removeCommand(sendMmsCommand);
		editorCanvas.removeCommand(applyCommand);
		editorCanvas.removeCommand(resizeCommand);
		editorCanvas.removeCommand(rotateFlipCommand);
		editorCanvas.removeCommand(exitEditorCommand);
		editorCanvas.removeCommand(okCommand);
		editorCanvas.removeCommand(nextCommand);
		editorCanvas.removeCommand(newCommand);
		editorCanvas.removeCommand(exitCommand);
		editorCanvas.removeCommand(helpCommand);
		editorCanvas.removeCommand(touchUpCommand);
		editorCanvas.removeCommand(cutCommand);
		editorCanvas.removeCommand(cropCommand);
		editorCanvas.removeCommand(cancelCommand);
		editorCanvas.removeCommand(retakeCommand);
		editorCanvas.removeCommand(takePhotoCommand);
		editorCanvas.removeCommand(brushSizeCommand);
	}

	void removeToolCommands(){
		editorCanvas.removeCommand(selectCommand);
		editorCanvas.removeCommand(brushSizeCommand);
		editorCanvas.removeCommand(finishCommand);
		editorCanvas.removeCommand(exitCommand);
		editorCanvas.removeCommand(makeMorphCommand);
		editorCanvas.removeCommand(insertCommand);
		editorCanvas.removeCommand(sendMmsCommand);
		editorCanvas.removeCommand(openCommand);
		editorCanvas.removeCommand(saveAsCommand);
		editorCanvas.removeCommand(rotateFlipCommand);
        editorCanvas.removeCommand(viewCommand);
		editorCanvas.removeCommand(shareCommand);
		editorCanvas.removeCommand(okCommand);
		editorCanvas.removeCommand(confirmCommand);
        editorCanvas.removeCommand(fullScreenCommand);
		editorCanvas.removeCommand(filtersCommand);
        editorCanvas.removeCommand(pictureInfoCommand);
		editorCanvas.removeCommand(settingsCommand);
		editorCanvas.removeCommand(aboutCommand);
		editorCanvas.removeCommand(exitEditorCommand);
		editorCanvas.removeCommand(helpCommand);
		editorCanvas.removeCommand(editCommand);
		editorCanvas.removeCommand(closePictureCommand);
		editorCanvas.removeCommand(strengthCommand);
		editorCanvas.removeCommand(takePhotoCommand);
		editorCanvas.removeCommand(colorCommand);
		editorCanvas.removeCommand(yesCommand);
		editorCanvas.removeCommand(noCommand);
		editorCanvas.removeCommand(undoEditCommand);
		editorCanvas.removeCommand(newCommand);
		editorCanvas.removeCommand(blendCommand);
		editorCanvas.removeCommand(backCommand);
	}

	void removeMenuCommands(){
		editorCanvas.removeCommand(selectCommand);
		editorCanvas.removeCommand(closePictureCommand);
		editorCanvas.removeCommand(brushSizeCommand);
		editorCanvas.removeCommand(finishCommand);
		editorCanvas.removeCommand(sendMmsCommand);
		editorCanvas.removeCommand(addDateCommand);
		editorCanvas.removeCommand(editCommand);
		editorCanvas.removeCommand(fontSizeCommand);
		editorCanvas.removeCommand(textAreaCommand);
		editorCanvas.removeCommand(textColorCommand);
		editorCanvas.removeCommand(textColorCommand);
		editorCanvas.removeCommand(cancelCommand);
		editorCanvas.removeCommand(okCommand);
		editorCanvas.removeCommand(strengthCommand);
		editorCanvas.removeCommand(helpCommand);
		editorCanvas.removeCommand(undoEditCommand);
		editorCanvas.removeCommand(undoCommand);
		editorCanvas.removeCommand(openCommand);
		editorCanvas.removeCommand(saveAsCommand);
		editorCanvas.removeCommand(rotateFlipCommand);
        editorCanvas.removeCommand(viewCommand);
        editorCanvas.removeCommand(fullScreenCommand);
       editorCanvas.removeCommand(filtersCommand);
        editorCanvas.removeCommand(pictureInfoCommand);
		editorCanvas.removeCommand(settingsCommand);
		editorCanvas.removeCommand(aboutCommand);
		editorCanvas.removeCommand(exitEditorCommand);
		editorCanvas.removeCommand(undoTextCommand);
		editorCanvas.removeCommand(insertCommand);
		editorCanvas.removeCommand(takePhotoCommand);
		editorCanvas.removeCommand(colorCommand);
		editorCanvas.removeCommand(backCommand);

		editorCanvas.removeCommand(exitCommand);
		editorCanvas.removeCommand(newCommand);


	}

	public void removeBasicCommands() {
		editorCanvas.removeCommand(selectCommand);
		editorCanvas.removeCommand(nextCommand);
		editorCanvas.removeCommand(undoEditCommand);
		editorCanvas.removeCommand(okCommand);
		editorCanvas.removeCommand(backCommand);
		editorCanvas.removeCommand(acceptCommand);
		editorCanvas.removeCommand(exitCommand);
		editorCanvas.removeCommand(newCommand);
		editorCanvas.removeCommand(helpCommand);
	}

	/**
	 * undoTextCommand is offered only when the engine has no edits.
	 */
	void addMainCommands(){
		editorCanvas.removeCommand(insertCommand);
		editorCanvas.addCommand(helpCommand);
		if(editorEngine.hasEdits()==true)
			editorCanvas.removeCommand(undoTextCommand);
		else
			editorCanvas.addCommand(undoTextCommand);
		editorCanvas.addCommand(editTextCommand);
		editorCanvas.addCommand(fontSizeCommand);
		editorCanvas.addCommand(textColorCommand);
		editorCanvas.addCommand(textAreaCommand);
		editorCanvas.addCommand(rotateTextCommand);
		editorCanvas.addCommand(backCommand);
	}

	void addEditCommands(){
		// The center icon is mode 1 while the layer is active and mode 3 otherwise.
		if(editorEngine.layer.isActive())
			setCenterKey(1);
		else
			setCenterKey(3);
		editorCanvas.addCommand(backCommand);
		editorCanvas.addCommand(openCommand);
		editorCanvas.addCommand(helpCommand);
		editorCanvas.addCommand(saveAsCommand);

		editorCanvas.addCommand(rotateFlipCommand);
		// View is offered only when the image is larger than the 130x130 thumbnail area in at
		// least one dimension.
		if((editorEngine.imageWidth<=thumbWidth)&&(editorEngine.imageHeight<=thumbHeight))
			editorCanvas.removeCommand(viewCommand);
		else
			editorCanvas.addCommand(viewCommand);
		editorCanvas.addCommand(closePictureCommand);
		editorCanvas.addCommand(fullScreenCommand);
		editorCanvas.addCommand(insertCommand);
		if (midlet.extendedFeatures)
			editorCanvas.addCommand(sendMmsCommand);
		editorCanvas.addCommand(editCommand);
		editorCanvas.addCommand(filtersCommand);
		editorCanvas.addCommand(pictureInfoCommand);
		editorCanvas.addCommand(exitEditorCommand);
		// Undo is shown only while the engine has edits.
		if(editorEngine.hasEdits()==true)
			editorCanvas.addCommand(undoEditCommand);
		else
			editorCanvas.removeCommand(undoEditCommand);
	} 

	/**
	 * Clears the basic set and then leaves only New, Help and Exit.
	 */
	public void addBaseCommands() {
		removeBasicCommands();
		editorCanvas.addCommand(newCommand);
		editorCanvas.addCommand(helpCommand);
		editorCanvas.addCommand(exitCommand);
	}

	/**
	 * The buffer is sized from fileSize(). readFully throws if the stream ends earlier; the
	 * connection and stream are then closed before the exception is passed on.
	 */
	public byte[] readFileBytes(String filePath) throws Exception {
		FileConnection fileConnection = (FileConnection)Connector.open(filePath);
		DataInputStream fileInputStream = fileConnection.openDataInputStream();
		// fileSize() is cast to int and the whole file is read into one array; an empty file gives
		// a zero-length array.
		byte[]data=new byte[(int) fileConnection.fileSize()];
		try{
			fileInputStream.readFully(data);
			fileConnection.close();
			fileInputStream.close();		
			return data;
		}
		catch(Exception e){
			fileConnection.close();
			fileInputStream.close();
			throw e;
		}
	}

	/** Current date (first 11 characters of the date string) followed by hour:minute. */
	public String timeStamp() {
		StringBuffer stampBuffer=new StringBuffer(30);  
		try{
			new Date();
			Calendar calendar = Calendar.getInstance();
			Calendar date = Calendar.getInstance();
			date.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
			date.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH));
			date.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
			// In the usual Date.toString format, the first 11 characters are the weekday, month
			// and day followed by a space, so the hour follows it directly.
			stampBuffer.append(date.getTime().toString().substring(0, 11));
			// Hour and minute are appended as plain numbers without zero padding, so 9 hours and 5
			// minutes gives 9:5.
			stampBuffer.append(calendar.get(Calendar.HOUR_OF_DAY)); 
			stampBuffer.append( ":");
			stampBuffer.append(calendar.get(Calendar.MINUTE));
			return stampBuffer.toString();
		}
		catch(RuntimeException e){
			throw e;
		}
	}

	/**
	 * Adds New, Next and Exit, plus Undo when withUndo is true.
	 */
	public void addSaveCommands(boolean withUndo) {
		editorCanvas.addCommand(newCommand);
		editorCanvas.addCommand(nextCommand);
		editorCanvas.addCommand(exitCommand);
		if(withUndo==true)
			editorCanvas.addCommand(undoEditCommand);
		// Retake is offered only when photoSource is 0.
		if(photoSource==0)
			editorCanvas.addCommand(retakeCommand);
	}

	/**
	 * Maps each command to a transition for the current state. Most branches name the state they
	 * expect as fromState, so in any other state they change nothing; branches that pass
	 * currentState act in any state. Exceptions from any branch are dropped.
	 */
	public void commandAction(javax.microedition.lcdui.Command c, Displayable d) { 
		try {   
			// Commands are ignored while the state is below 0, that is, before the constructor has
			// set state 0.
			if(currentState<0)return;   
			// Under OK, each listed state moves to its own next state. State 348 also resets the
			// center icon and removes OK and Back before returning to the menu through 419.
			if (c == okCommand) {  

				switch (currentState){ 
				case 348:
					editorCanvas.requestRepaint();
					setCenterKey(3);
					editorCanvas.removeCommand(okCommand);
					editorCanvas.removeCommand(backCommand);
					changeState((short)419,(short)348);
				break;
				case 669:
					changeState((short)665, (short)669);
					eraserActive=false;
					display.setCurrent(editorCanvas);
				break; 
				case 682:
					changeState((short)727,(short)682);
					display.setCurrent(editorCanvas);
				break; 
				case 698:
					removeListCommands();
					changeState((short)828,(short)698);
					display.setCurrent(editorCanvas);
				break;
				case 702:
					changeState((short)703,(short)702);
					display.setCurrent(editorCanvas);
				break;
				case 705:
					changeState((short)707,(short)705);
					display.setCurrent(editorCanvas);
				break;
				}
			} 
			else if (c == confirmCommand) {  
				switch(currentState){     
 				case 7:
 					// The wait screen appears only if the move from 7 to 233 actually happened.
 					if(changeState((short)233, (short)7))
 						showWaitScreen();
				break;
 				case 40:
 					changeState((short)83,(short)40);
 					display.setCurrent(editorCanvas);
				break;
				case 41:
					changeState((short)84,(short)41);
					display.setCurrent(editorCanvas);
				break;
 				case 77:
 					changeState((short)75,(short)77);
 					display.setCurrent(editorCanvas);
				break;
 				case 734:
 					changeState((short)732, (short)734);   
 					rotateRightRequested=true;
				break;
 				case 735:
 					rotatePending=true;
 					changeState((short)733,(short)735);
				break;
				}}
			else if (c == backCommand) { 
				// In state 645 the target depends on expectedState rather than on the state
				// itself.
				if(currentState==645){
					switch(expectedState){
					case 644:
						removeEditorCommands();
						blueboxMode=false;
						changeState((short)158, currentState);
					break;
					case 698:
						morphMode=false;
						changeState((short)158, currentState);
					break;
					}}
				else{
					switch(currentState){
					case 2:
						changeState((short)4, (short)2);
					break;
					case 5:
						System.out.println("in pl text");
						changeState((short)86, (short)5);
					break;
					case 7:
						editorEngine.clearAnchor();
						editorCanvas.removeCommand(backCommand);
						changeState((short)414, (short)7);
					break;
					case 15:
						// Back from 15 returns to 681 in Bluebox mode and to 130 otherwise.
						changeState(blueboxMode?(short)681:(short)130, (short)15);
						display.setCurrent(editorCanvas);
					break;
					case 27:
						changeState((short)417, (short)27);
					break;
					case 31:
						changeState((short)709, (short)31);
						display.setCurrent(editorCanvas);
					break;
					case 40:
						System.out.println("in pt scale text");
						changeState((short)86, (short)40);
					break;
					case 41:
						System.out.println("in pt color");
						changeState((short)86, (short)41);
					break;
					case 42:
						System.out.println("in tr");
						changeState((short)86, (short)42);
					break;
					case 77:
						changeState((short)86, (short)77);
					break;
					case 348:
						setCenterKey(3);
						editorCanvas.removeCommand(okCommand);
						editorCanvas.removeCommand(backCommand);
						changeState((short)419,(short)348);
					break;
					case 637:
						changeState((short)417, (short)637);
					break;
					case 647:
						removeEditorCommands();
						blueboxMode=false;
						changeState((short)158, (short)647);
					break;
					case 661:
						System.out.println("in manual release");
						editorCanvas.removeCommand(selectCommand);
						changeState((short)658, (short)661);
					break;
					case 667:
						changeState((short)676, (short)667);
						display.setCurrent(editorCanvas);
					break;
					case 668:
						changeState((short)739, (short)668);
						display.setCurrent(editorCanvas);
					break;
					case 669:
						System.out.println("in eraser");
						eraserActive=false;
						changeState((short)665, (short)669);
					break;
					case 681:
						System.out.println("in bb post image opened");   
						// For state 681, any photoSource other than -1 leaves the editor at once.
						// Otherwise the next state is chosen by layer and cutout mode.
						if(photoSource!=-1){
							removeEditorCommands();
							changeState((short)646, (short)681);
							break;
						}
						// For example, an active dirty layer gives 277; otherwise cutout mode
						// gives 642; otherwise the state stays at 681.
						changeState(editorEngine.layer.isActive()&&editorEngine.layer.dirty?(short)277:cutoutMode?(short)642:(short)681, (short)681);
					break;
					case 688:
						changeState((short)681, (short)688);
						display.setCurrent(editorCanvas);
					break;
					case 693:
						changeState((short)419, (short)693);
					break;
					case 701:
						System.out.println("in morph post image show");
						if(!morphReady)
							morphFlag=false;
						changeState((short)828, (short)701);
					break;
					case 707:
						changeState((short)701,(short)707);
						display.setCurrent(editorCanvas);
					break;
					case 734:
						// Once rotate right has been confirmed in 734, Back goes to 736 instead of
						// 416.
						if(rotateRightRequested){
							changeState((short)736, (short)734);
							break;
						}
						changeState((short)416, (short)734);
					break;
					case 735:
						if(rotatePending){
							try{
								// Puts the cursor back on the last stored point. With pointIndex 0
								// the index is -1, the access throws, the exception is ignored,
								// and the move to 915 still follows.
								editorEngine.setCursorPosition((short)points[0][pointIndex-1], (short)points[1][pointIndex-1]);
							}
							catch(Exception e){}
							changeState((short)915, (short)735);
							break;
						}
						changeState((short)416, (short)735);
					break;
					case 749:
						// States 749 and 751 return to the state saved when New or Exit was
						// pressed.
						changeState(pendingAction, (short)749);
						display.setCurrent(editorCanvas);
					break;
					case 751:
						changeState(selectedAction, (short)751);
						display.setCurrent(editorCanvas);
					break;
					case 753:
						changeState((short)5, (short)753);
						display.setCurrent(editorCanvas);
					break;
					// Back from each of the states 763 to 779 listed here returns to 769.
					case 763:
						changeState((short)769, (short)763);
					break;
					case 764:
						changeState((short)769, (short)764);
					break;
					case 765:
						changeState((short)769, (short)765);
					break;
					case 767:
						changeState((short)769, (short)767);
					break;
					case 772:
						changeState((short)769, (short)772);
					break;
					case 774:
						changeState((short)769, (short)774);
					break;
					case 776:
						changeState((short)769, (short)776);
					break;
					case 779:
						changeState((short)769, (short)779);
					break;
					case 859:
						collageScreen.removeFormCommands();
						changeState((short)828, (short)859);
					break;
					}
				}}
		
			else if (c ==cancelCommand) {  
				// Cancel first moves to the state's return state, then asks the state thread to
				// cancel and brings back the canvas. For states not listed, only the cancel
				// request and the canvas switch happen.
				switch(currentState){
				case 5:
					changeState((short)86, (short)5);
					stateThread.requestCancel();
					if(display.getCurrent()!= editorCanvas)
						display.setCurrent(editorCanvas);  
					break;
				case 6:
					changeState((short)38, (short)6);
					stateThread.requestCancel();
					if(display.getCurrent()!= editorCanvas)
						display.setCurrent(editorCanvas);  
					break;
				case 8:
					changeState((short)38, (short)8);
					stateThread.requestCancel();
					if(display.getCurrent()!= editorCanvas)
						display.setCurrent(editorCanvas);  
					break;
				case 9:
					changeState((short)38, (short)9);
					stateThread.requestCancel();
					if(display.getCurrent()!= editorCanvas)
						display.setCurrent(editorCanvas);  
					break;
				case 15:
					changeState((short)38, (short)15);
					stateThread.requestCancel();
					if(display.getCurrent()!= editorCanvas)
						display.setCurrent(editorCanvas);  
					break;
				case 16:
					changeState((short)38, (short)16);
					stateThread.requestCancel();
					if(display.getCurrent()!= editorCanvas)
						display.setCurrent(editorCanvas);  
					break;
				case 42:
					changeState((short)86, (short)42);
					stateThread.requestCancel();
					if(display.getCurrent()!= editorCanvas)
						display.setCurrent(editorCanvas);  
					break;
				case 171:
					changeState((short)72, (short)171);
					stateThread.requestCancel();
					if(display.getCurrent()!= editorCanvas)
						display.setCurrent(editorCanvas);  
					break;
				case 624:
					changeState((short)38, (short)624);
					stateThread.requestCancel();
					if(display.getCurrent()!= editorCanvas)
						display.setCurrent(editorCanvas);  
					break;
				default:
					stateThread.requestCancel();
					if(display.getCurrent()!= editorCanvas)
						display.setCurrent(editorCanvas);  
				}}
			else if (c ==exitEditorCommand) {
				// Leaving the editor marks a refresh as pending. From state 2 it also sets
				// resumeFlag, which Save As clears.
				refreshPending=true;
				if(currentState==2)
					resumeFlag=true;
				  changeState((short)640, currentState);} 
			else if (c == undoCommand) {
				// Undo acts only in state 2.
				changeState((short)270, (short)2);
		}
			else if (c == undoEditCommand) { 
				switch(currentState){
				// Undo edit in a listed state steps back to a fixed state and shows the canvas.
				case 2:
					changeState((short)161, (short)2);
					if(display.getCurrent()!= editorCanvas)
						display.setCurrent(editorCanvas);  
					break; 
				case 667:
					changeState((short)392, (short)667);
					if(display.getCurrent()!= editorCanvas)
						display.setCurrent(editorCanvas);  
					break;
				case 668:
					changeState((short)256, (short)668);
					if(display.getCurrent()!= editorCanvas)
						display.setCurrent(editorCanvas);  
					break;
				case 669:
					changeState((short)255, (short)669);
					if(display.getCurrent()!= editorCanvas)
						display.setCurrent(editorCanvas);  
					break;
				case 701:
					// As with Back in 701, morphFlag is cleared when the morph is not ready.
					if(morphReady==false)
						morphFlag=false;
					changeState((short)828, (short)701);
					if(display.getCurrent()!= editorCanvas)
						display.setCurrent(editorCanvas);  
					break;
				default:
					// Tries each expected state in turn. Because changeState fails when the state
					// does not match, only the first matching transition takes effect. The 707 to
					// 712 step runs only in Morph mode, after the others all failed.
					if(changeState(editorEngine.layer.isActive()?(short)277:cutoutMode?(short)642:(short)828, (short)681)){
						setCenterKey(3);
						removeEditorCommands();
					}
					else if(!changeState((short)229, (short)7) && !changeState((short)86, (short)5)
							&& !changeState(editorEngine.selection.movedToLayer?(short)340:(short)86, (short)42) && morphMode){
						changeState((short)712, (short)707);
					}
					if(display.getCurrent()!= editorCanvas)
						display.setCurrent(editorCanvas);  
				}

			}
			else if (c == undoTextCommand) { 
				switch(currentState)
				{
				case 5:
					changeState((short)86 , (short)5);
					display.setCurrent(editorCanvas);
				break;
				case 42:
					changeState((short)86 , (short)42);
					display.setCurrent(editorCanvas);
				break;
			}
			}

			else if (c == shareCommand) {
				switch(currentState){
				case 2:
					changeState((short)386 , (short)2);
					display.setCurrent(editorCanvas);
				break;
				case 6:
					changeState((short)105 , (short)6);
					display.setCurrent(editorCanvas);
				break;
				}

			}
			else if (c == editTextCommand) {
				// The text commands act only in state 5; Text color and Text area also show the
				// canvas.
				changeState((short)74 , (short)5);
			}
			else if (c == editCommand) {
				// Edit, Filters, Picture info and Full screen act only in state 2.
				changeState((short)386 , (short)2);

			} 
			else if (c == filtersCommand) {
				changeState((short)105 , (short)2);

			} 
			else if (c == pictureInfoCommand) {
				changeState((short)130 , (short)2);

			} 
			else if (c == helpCommand) {
				// Moves only from state 607. helpRequested is set regardless, which stops the
				// state handlers in run() until it is cleared.
				changeState(cameraMode?(short)607:(short)606, (short)607);
				helpRequested=true;
			}
			else if (c == openCommand) {
				// Open sets scaleActive and moves from any state to 450.
				scaleActive=true;
				setCenterKey(3);
			
				changeState((short)450, currentState);
			}
			else if (c == textColorCommand) {
				changeState((short)79 , (short)5);
				if(display.getCurrent()!= editorCanvas)
					display.setCurrent(editorCanvas);  
			}
			else if (c == rotateTextCommand) { 
				// Rotate text tries state 5 first and then state 42. The target is 758 when the
				// selection has moved to a layer and 753 otherwise.
				if(!changeState(editorEngine.selection.movedToLayer?(short)758:(short)753, (short)5))
					changeState(editorEngine.selection.movedToLayer?(short)758:(short)753, (short)42);
			} 
			else if (c == textAreaCommand) {
				changeState((short)80, (short)5);
				if(display.getCurrent()!= editorCanvas)
					display.setCurrent(editorCanvas);
			}
			else if (c == fontSizeCommand) {   
				changeState((short)87, (short)5);
			}
			else if (c == saveAsCommand) {   
				// Save As starts with the first entry selected and clears resumeFlag before moving
				// from any state to 349.
				selectionIndex=0;
				resumeFlag=false;
				changeState((short)349, currentState);    
			}
			else if (c == sendMmsCommand) {   
				changeState((short)444, currentState);
			}
			else if (c == insertCommand) {   
				changeState((short)355, currentState);
			}
			else if (c == rotateFlipCommand) {   
				changeState((short)620, currentState);
			}
			else if(c==strengthCommand){
				changeState((short)97 , (short)7);
			}
			else if(c==viewCommand){
				changeState((short)623,currentState);
			}
			else if(c==addDateCommand){
				changeState((short)78 , (short)77);
			}
			else if(c==fullScreenCommand){
				changeState((short)70 , (short)2);
				if(display.getCurrent()!= editorCanvas)
					display.setCurrent(editorCanvas);
			}	
			else if (c == finishCommand) {   
				switch(currentState){
				// Finish in states 667 and 668 leads to the same states as Back does there.
				case 667:
					changeState((short)676, (short)667);
				break;
				case 668:
					changeState((short)739, (short)668);
				break;
				}

			}
			else if (c == colorCommand) {   
				switch(currentState){
				case 667:
					changeState((short)677, (short)667);
					display.setCurrent(editorCanvas);
				break;
				case 668:
					changeState((short)674, (short)668);
					display.setCurrent(editorCanvas);
				break;
				}
			}
			else if (c == brushSizeCommand) {   
				switch(currentState){
				case 667:
					// Brush size in 667, 668 and 669 shows the wait screen after the move.
					changeState((short)678, (short)667);
					showWaitScreen();
				break;
				case 668:
					changeState((short)675, (short)668);
					showWaitScreen();
				break;
				case 669:
					changeState((short)673, (short)669);
					showWaitScreen();
				break;

				}
			} 

			else if (c == resizeCommand) {   
				changeState((short)280, currentState);    
			} 
				else if (c == applyCommand) {   
				changeState((short)687, currentState);    
			} 
				else if (c == nextCommand) {
				// Next tries, in order, 701 to 704 (or 702 if the morph is not ready), then 2 to
				// 682, then 681 to 683 only in cutout mode. The following line tries 681 to 657
				// and shows the canvas only if that fails. In state 681 with cutout mode the state
				// becomes 683 and the canvas is shown; without cutout mode the state becomes 657.
				if(!changeState(morphReady?(short)704:(short)702, (short)701) && !changeState((short)682, (short)2) && cutoutMode)
					changeState((short)683, (short)681);
				if(!changeState((short)657, (short)681))
					display.setCurrent(editorCanvas);
			}
			else if(c== newCommand){
				// New and Exit remember the current state first, so that Back in 749 or 751 can
				// return to it.
				pendingAction=currentState;
				changeState((short)749, currentState);
			}
			else if(c==exitCommand){
				selectedAction=currentState;
				changeState((short)751, currentState);   
			}
			else if(c== cutCommand){
			// With a pending shape, Cut goes to 791 and shows the canvas; without one it goes to
			// 628. Crop does the same with 790 and also clears infoDrawn first.
			if(editorEngine.hasPendingShape()){
				changeState((short)791, (short)2);
				if(display.getCurrent()!= editorCanvas) {}
				display.setCurrent(editorCanvas);
				}
			else changeState((short)628, (short)2);

			}
			else if(c== cropCommand){
				if(editorEngine.hasPendingShape()){
					clearRepaint();
					changeState((short)790, (short)2);
					if(display.getCurrent()!= editorCanvas) {}
					display.setCurrent(editorCanvas);
				}else
					changeState((short)628, (short)2);
				
			} 
			else if(c== touchUpCommand){
				editorCanvas.removeCommand(undoCommand);
				// Touch-up removes Undo and sets pendingDialog to 2 before moving from any state
				// to 611.
				pendingDialog=2;
				changeState((short)611, currentState);
			}
			else if(c== retakeCommand){
			// Retake moves only from state 681, but it shows the canvas in any state.
			changeState((short)649, (short)681);
				if(display.getCurrent()!= editorCanvas)
					display.setCurrent(editorCanvas);
			}
			else if(c== selectCommand){
				changeState((short)662, (short)661);
				if(display.getCurrent()!= editorCanvas)
					display.setCurrent(editorCanvas);}
			else if(c== blendCommand){  
				changeState((short)715, currentState);
			}
			else if(c== makeMorphCommand){
				setCenterKey(3);	
				// Morph starts at a 50 percent blend and records it as the previous blend.
				blendPercent=50;
				previousBlend=blendPercent;
				editorEngine.clearAnchor();   
				changeState((short)718, currentState);
				if(display.getCurrent()!= editorCanvas)
					display.setCurrent(editorCanvas);
			}	 
			
			else if (c == closePictureCommand) {   
				// Close marks a reset request and acts only in state 2.
				resetRequested=true;
				changeState((short)452, (short)2);    
			} 
			else if( c == removeAllCommand) {
				// Remove all acts only in state 707.
				changeState((short)711, (short)707);
				if(display.getCurrent()!= editorCanvas)
					display.setCurrent(editorCanvas);
			}
		}
			catch (Exception e) {
			}
	}

	/**
	 * Returns the platform center-key icon for the given mode. As a side effect it turns
	 * autoRefresh on for mode 5 and off for every other mode.
	 */
	public char getCenterIcon(int mode) {
		if(mode==5)
			setAutoRefresh(true);
		else
			setAutoRefresh(false);  
		return Resource.getCenterKeyIcon(mode);
	}

	public void setAutoRefresh(boolean refresh) {
		this.autoRefresh=refresh;
	}

	public boolean isAutoRefresh() {
		return autoRefresh;
	}

	public void clearPreviews() {
		try{
			// Fills both the picture and the layer thumbnails with -1 through fillClipArea. Any
			// exception, such as one from a null thumbnail, is ignored.
			editorCanvas.fillClipArea(editorEngine.thumbnail.getGraphics(), -1);
			editorCanvas.fillClipArea(editorEngine.layer.thumbnail.getGraphics(), -1);
		}
		catch(Exception e){
			}
	}

	/** Moves the selection in the 3-column thumbnail grid according to the last game action. */
	public void scrollSelection(short fromState){
		// Fire selects the focused entry in the file list and moves to 833; the title, the redraw
		// check and the key reset below still run.
		if (editorCanvas.gameAction==Canvas.FIRE)
		{
				fileBrowser.fileList.setSelectedIndex( listIndex, true );
			    changeState((short)833,fromState);  
		 }
		else {    
			 switch (editorCanvas.gameAction)
        	 		{  
        	 		// Moves follow a 3-column grid with pages of nine. UP subtracts 3 only above
        	 		// index 2, and LEFT and RIGHT step by one within the list.
        	 		case Canvas.UP:
        	 			if (listIndex > 2) {
        	 				listIndex=listIndex-3;
        	 			}	
        	 			scrollOffset = (listIndex / 9) * 9; 
        	 			break;
        	 		case Canvas.LEFT:
        	 			if (listIndex > 0) {
        	 				listIndex--;
        	 			} 
        	 			scrollOffset = (listIndex / 9) * 9; 
        	 			break;
       	 		case Canvas.RIGHT:
        	 			if (listIndex < fileBrowser.entryNames.length-1) {
        	 				listIndex++;
        	 			}
        	 			scrollOffset = (listIndex / 9) * 9; 
        	 			break;  
        	 	
     	 		// DOWN jumps by 3 or clamps to the last entry. With 10 entries, index 7 goes to 9
     	 		// rather than 10, and scrollOffset becomes 9.
     	 		case Canvas.DOWN:
        	 			if (listIndex < fileBrowser.entryNames.length-1) {
        	 				if (listIndex < fileBrowser.entryNames.length-3)
        	 					listIndex=listIndex+3;
        	 					else
        	 					listIndex=fileBrowser.entryNames.length-1;
        	 			} 
        	 			scrollOffset = (listIndex / 9) * 9; 
        	 			
        	 			break;  
   		}
		}
		// entryNames must not be empty, because the title is read at listIndex.
		editorCanvas.setTitle(fileBrowser.entryNames[listIndex]);
		// A page change clears iconsDrawn and, if the state thread can prepare, moves to 831;
		// lastScrollOffset is not updated here.
		if(lastScrollOffset!=scrollOffset){
			editorCanvas.iconsDrawn=false;
			changeIfReady((short)831,fromState);
		}
		// Reset so the same key press is not handled again on the next call.
		editorCanvas.lastKeyCode = -1;
		editorCanvas.gameAction = -1;    
	}

	/**
	 * Reads and clears the canvas infoDrawn flag, so it returns true only once for each time the
	 * flag was set.
	 */
	public boolean consumeRepaint() {
		if(editorCanvas.infoDrawn==true){
			editorCanvas.infoDrawn=false;
			return true;
		}
		return false;
	}

	public void clearRepaint() {
		editorCanvas.infoDrawn=false;
	}

	public void enableUi() {
	enabled=true;	
	}

	public void disableUi() {
	     enabled=false;	
	}

	 public boolean isEnabled(){
		 return enabled;
	}

    /**
     * Clears resultReady, empties the settings form and drops the preview item; it always returns
     * true.
     */
    public boolean clearForm()    
     {  
				resultReady=false;
				settingsScreen.deleteAll();
				previewItem = null;
				return true;
	 
     }
    public void clearText(){
		
		 textBuilder.delete(0, textBuilder.length());
    }
    /**
     * Returns the whole buffer after the append, not only the appended string.
     */
    public String appendText(String string){
    	
          return textBuilder.append(string).toString();
		 
    }
    /**
     * Deletes the fixed temporary files if they exist. The first error stops the rest and is
     * rethrown; each connection is closed before the next is opened.
     */
    public void deleteTempFiles() throws Exception{   
		FileConnection fconn=null;
		try{
			fconn=(FileConnection)Connector.open("file:///0:/tempMMS.jpg");   
			if(fconn.exists())
				fconn.delete();
			fconn.close();
			fconn=(FileConnection)Connector.open("file:///0:/camera.jpg");   
			if(fconn.exists())
				fconn.delete();
			fconn.close();
			// Uses picturesFolder, whose trailing slash was removed in initializeApp.
			fconn=(FileConnection)Connector.open("file:///"+picturesFolder+"/audio.amr"); 
			if(fconn.exists())
				fconn.delete();
			fconn.close();
			fconn=(FileConnection)Connector.open("file:///0:/pallet.bmp");   
			if(fconn.exists())
				fconn.delete();
		}
		catch(Exception e){
			throw e;   
		}
		finally{
			// Closes the last opened connection, on the error path as well.
			if(fconn!=null)
				fconn.close();
		}
    }
/**
 * Changes state only if the state thread agreed to stop. The change itself still fails if the
 * state is not fromState.
 */
public static boolean changeIfReady(short toState,short fromState) {
	// Returns true whenever prepare() succeeded, even if changeState then found a different state
	// and moved nothing.
	if(stateThread.prepare()){
		changeState(toState,fromState);
		return true;
	}
	return false;
}   
/** Moves on from state fromState according to the worker thread's status. */
public static void handleWorkerResult(final short fromState,final short doneState, final short failState, final short cancelState){
	// consumeState returns -1 when there is nothing to report. Done moves to doneState, failed
	// moves to 818 and cancelled to 817, and a fail or cancel state of -1 ignores that result, as
	// state 0 does for cancel. The return state is stored even if the move itself fails.
	byte status = stateThread.consumeState();
	if(status > -1){
		if(status == StateThread.STATE_DONE)   
			changeState(doneState,fromState);
		else if(failState != -1 && status == StateThread.STATE_FAILED){
			changeState((short)818,fromState);    
			failReturnState=failState;  
		}
		else if(cancelState != -1 && status == StateThread.STATE_CANCELLED){
			changeState((short)817,fromState);
			cancelReturnState =cancelState;
		}
	}
}
/**
 * With keep true, the width is fixed to boxWidth and the height follows the ratio, ignoring
 * boxHeight; otherwise the height is fixed to boxHeight. For 200x100, keep with boxWidth 130 gives
 * 130x65, and no keep with boxHeight 130 gives 260x130.
 */
public void computeScaledSize(int width,int height,int boxWidth,int boxHeight,boolean keep){
	float aspectRatio = (float)width/height;
	float widthResult;
	float heightResult;
	if(keep){
		widthResult=boxWidth;
		heightResult=widthResult/aspectRatio;
	}
	else{
		heightResult=boxHeight;
		widthResult=heightResult*aspectRatio;
	}
	outWidth=(int)widthResult;
	outHeight=(int)heightResult;
}
public void loadFromConnection(FileConnection file) {
	settingsScreen.setPathFromFile( file );
}
/**
 * Returns the code of the first set flag in a fixed priority: voice memo 9, collage pending 3,
 * share 4, morphing 6, crop 7, result ready 8, Bluebox 1, Morph 2, Collage 5, and 0 otherwise.
 * With voiceMemoMode and blueboxMode both set, the result is 9.
 */
public byte getDialogCode() {  
    if(voiceMemoMode)
        return 9;
    if(collagePending)
        return 3;
		if(shareFlag)
			return 4;
		if(morphingFlag)
			return 6;
		if(cropMode)
			return 7;
	if(resultReady)
		return 8;
		if(blueboxMode)
			return 1;
	if(morphMode)
		return 2;
		if(collageMode)
			return 5;
	return 0;
}
public Display getDisplay() {
	return display;
}   
public boolean isLoading() {
	return loading;
}   
public void clearLoading() {
	this.loading = false;
}
public boolean consumeRefreshRequest() {
	if(refreshRequested){
		refreshRequested=false;
		return true;
	}
	return false;
}
public void setRefreshRequested(boolean refreshRequested) {
	this.refreshRequested = refreshRequested;
}
public boolean isSuspended() {
	return suspended;
}
public void setSuspended(boolean suspended) {
	this.suspended = suspended;
}
/**
 * Switches to the wait screen only when it is not already current; any exception is ignored.
 */
public static void showWaitScreen(){   
	try{
		if(display.getCurrent()!= waitScreen)
			display.setCurrent(waitScreen);
	}
	catch(Exception e){}
}
/**
 * Updates the canvas center icon; through getCenterIcon this also sets autoRefresh.
 */
public void setCenterKey(int key){
	com.siemens.mp.lcdui.Canvas.setCenterKeyIcon(editorCanvas,getCenterIcon(key));   
}

/**
 * Requests a cancel, then spins without sleeping until consumeState reports something other than
 * -1, blocking the calling thread until then.
 */
public static void waitForWorker() {
	stateThread.requestCancel();
	while(stateThread.consumeState()==-1){
	}
}
}
