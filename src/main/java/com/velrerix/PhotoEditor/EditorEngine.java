/*
 * Runs the photo editor as a state machine keyed by the static screen code currentScreen. The
 * constructor shows a splash backdrop, gets the shared CommandDispatcher and starts a thread
 * running run(). That loop polls currentScreen, handles a few codes itself, passes codes from 600
 * up to ScreenFlow and the rest to ScreenManager, then sleeps for the interval they return.
 * Soft-key presses reach commandAction, which changes the screen only through advanceState, a
 * synchronized compare-and-set, so a command acts only while the screen it expects is still
 * current. initResources builds images, TextLoader strings, commands and forms; the remaining
 * methods keep recording timers, read and delete files, and add or remove the commands each screen
 * shows.
 */
package com.velrerix.PhotoEditor;

import com.siemens.mp.MIDlet;
import com.siemens.mp.io.file.FileConnection;
import com.siemens.mp.lcdui.Command;
import com.siemens.mp.lcdui.Form;
import com.siemens.mp.lcdui.Menu;
import com.siemens.mp.lcdui.XListConfig;
import com.siemens.mp.resource.Resource;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.RecordControl;

public class EditorEngine
implements Runnable,
CommandListener {
    /**
     * Recording limit. computeRecordSeconds overwrites it with a value derived from free storage
     * and capped at 5, and also returns it.
     */
    static int recordLimit = 120000;
    /**
     * Thumbnail bound. The about-screen crop uses (130 - 21) / 3 = 36 pixels per side, and
     * addEditCommands offers the view command only for images larger than this.
     */
    static short THUMB_MAX_WIDTH = 130;
    /**
     * Height half of the thumbnail bound. initResources crops the folder, null, MMC and FFS
     * thumbnails to (130 - 21) / 3 = 36 pixels per side with it, and addEditCommands tests the
     * session height against it.
     */
    static short THUMB_MAX_HEIGHT = 130;
    /**
     * Loading percentage that initResources raises in steps from 5 to 100; if a step throws, it
     * keeps the last stage reached. saveTimer and saveSecondaryTimer also copy it into timerState.
     */
    public static byte progress = (byte)0;
    String basePath;
    /**
     * Full URL of the recording file. startRecording clears it and then rebuilds it in textBuffer
     * before opening the file.
     */
    String audioPath = null;
    /**
     * Total length in seconds of the last stopped recording, set by captureTimer as minutes * 60 +
     * seconds and zeroed by resetTimer.
     */
    int elapsedSeconds;
    /**
     * Five colour values, written by initTables.
     */
    static int[] colorTable = new int[5];
    /**
     * Five x offsets, written by initTables as 11, 37, 63, 89 and 115, so neighbouring offsets are
     * 26 pixels apart.
     */
    static int[] columnOffsets = new int[5];
    /**
     * Nine byte values, written by initTables.
     */
    static byte[] illegalNameChars = new byte[9];
    Graphics offscreenGraphics;
    char[] nameBuffer;
    char[] dateChars;
    HeaderItem headerItem;
    int focusedRow = -1;
    String fileDateText;
    String savedFilePath;
    String lastPath;
    String mediaFolder;
    FileConnection storageConnection;
    int pickedColor;
    int cameraMode;
    int viewOffsetY;
    int lineStartX = 0;
    int lineEndY = 0;
    int lineStartY = 0;
    int lineEndX = 0;
    int targetWidth;
    int targetHeight;
    int minDisplayWidth;
    int minDisplayHeight;
    int selectedPage = 0;
    String outputName;
    String tempPath;
    int offsetSum;
    String saveFolder;
    String imagePath;
    Image menuBackground;
    Image thumbnailImage;
    Image helpIcon;
    Image palette1Icon;
    int[][] morphPairs = new int[6][5];
    int morphPairCount = 0;
    int brushOpacity = 0;
    int brushAlpha = 0;
    String dialogMessage;
    String dialogTitle;
    int fallbackWidth = 130;
    int fallbackHeight = 130;
    int savedWidth;
    int savedHeight;
    int editMode;
    int currentSetting;
    int previousSetting;
    boolean greyscale;
    boolean browseActive;
    boolean hasStrengthGauge;
    boolean headerTraversedOut;
    int menuIndex;
    int menuPage;
    /**
     * While lastMenuPage still holds -1, no page start can equal it, because handleNavigation
     * never lets menuIndex drop below 0. Its comparison therefore reports a page change and asks
     * for screen 831.
     */
    int lastMenuPage = -1;
    int lastSelection = -1;
    int mmsSize;
    Image sampleImage;
    Image nullThumb;
    Image saveImage;
    Image folderThumb;
    Image prevIcon;
    Image aboutImage;
    Image pngIcon;
    Image appIcon;
    Image jpgIcon;
    Image bmpIcon;
    Image folderIcon;
    Image nullIcon;
    Image gifIcon;
    Image amrIcon;
    Image mmcIcon;
    Image ffsIcon;
    Image mmcThumb;
    Image ffsThumb;
    Image amrThumb;
    boolean commandsEnabled = true;
    private boolean fromCamera;
    /**
     * Set through setBackFlag and read once by consumeBackFlag, which clears it in the same call.
     */
    boolean backFlag = false;
    private boolean paused;
    boolean saveAsFlag;
    boolean dialogOpen = false;
    boolean previewing = false;
    /**
     * Thread the constructor starts on this object, so it executes run().
     */
    public Thread workerThread;
    /**
     * Current screen code. It starts at -1, the constructor sets it to 0 before the thread starts,
     * and run loops while it is above -1. Every write in this class goes through advanceState.
     */
    public static short currentScreen = -1;
    short formScreen = 0;
    short scrollOffset = 0;
    /**
     * Screens to return to, recorded by handleWorkerResult when it moves to 817 or 818.
     */
    static short cancelReturnScreen;
    static short failReturnScreen;
    public short selectedItem = -1;
    /**
     * playbackReturn and playbackFrom hold the screens that cmdExit and cmdNew record before
     * moving to 751 and 749. The hidden back command at those screens returns to them.
     */
    public static short playbackReturn = -1;
    public static short playbackFrom = -1;
    /**
     * Set to 2 by cmdTouchUp just before it moves to screen 611.
     */
    public static short backScreen = -1;
    public static short pendingLevel = -1;
    /**
     * Read by the hidden back command on screen 645. 644 clears blueboxMode and 698 clears
     * morphMode; both then return to 158.
     */
    public static short recordTarget = -1;
    /**
     * Set to 762 by startRecording when the recorder cannot be started.
     */
    public static short errorReturnScreen = -1;
    short inputMode = 0;
    Displayable currentDisplayable;
    /**
     * Start of the shared clock that elapsedMillis measures from. markStart resets it at the top
     * of initResources, which the splash stage 387 waits on. startRecording resets it again, so
     * the recording durations in formatDuration count from the moment recording began.
     */
    static long startTimeMillis;
    Font titleFont;
    Font smallFont;
    int pictureWidth;
    int pictureHeight;
    PhotoEditCanvas session;
    InputStream inputStream;
    InputStream readStream;
    OutputStream outputStream;
    DataInputStream dataIn;
    /**
     * Shared dispatcher created in the constructor. tryAdvance, handleWorkerResult, the run loop
     * and the cancel command all go through this one static reference.
     */
    static CommandDispatcher worker;
    PhotoEditorCanvas canvas;
    TimedAlert alerts;
    FileBrowser browser;
    PhotoEditorMenu settingsForm;
    Form infoForm;
    Form helpForm;
    CameraCapture camera;
    MenuList mainList;
    MenuList fileList;
    TextBox textBox;
    Image soundIcon;
    Image mmsTextIcon;
    Image mmsImageIcon;
    Image previewImage;
    Image scratchImage;
    StringItem infoItem;
    /**
     * True only while the most recent loadCenterIcon call used icon 5.
     */
    boolean centerKeyPressed;
    boolean introTexts = true;
    boolean exitRequested;
    boolean overwriteFlag;
    boolean editDone;
    boolean saveRequested;
    boolean keepOpen;
    boolean previewShown;
    boolean renameFlag;
    boolean processing;
    boolean imageModified;
    boolean cancelRequested;
    boolean aspectLocked;
    boolean insertingFrame;
    boolean blueboxMode;
    boolean morphMode;
    boolean cropMode;
    boolean insertingClipArt;
    int[][] pathPoints;
    int[][] thumbGrid;
    int pathPointCount = 0;
    boolean pathFull;
    static char centerKeyIcon;
    boolean selectionActive;
    short scratchY;
    private short scratchX;
    String picturesFolder;
    String ringtoneFolder;
    byte sortOrder;
    byte pictureView;
    byte mode = (byte)0;
    /**
     * Defaults read by getMode and getViewMode; openImage passes the view mode to
     * session.setOrientation.
     */
    byte viewMode = (byte)1;
    Player recordPlayer;
    RecordControl recordControl;
    private boolean thumbnailsOn;
    /**
     * 321 x 321 backdrop that the constructor fills and stamps with the logo.
     */
    static Image blankCanvasImage;
    /**
     * Two int arrays of 1764 entries each, allocated in initResources.
     */
    static int[] pixelsA;
    static int[] pixelsB;
    private com.velrerix.Framework.utils.TextLoader textLoader;
    byte[] byteBuffer;
    XListConfig listConfig;
    String[] commandLineArgs;
    /**
     * Last string built by formatDuration, kept after the call returns.
     */
    static String lastStatusText;
    /**
     * Working minutes and seconds, written by formatDuration and formatDurationSafe. saveTimer,
     * saveSecondaryTimer and captureTimer copy them into the slots below.
     */
    int minutes = 0;
    int seconds = 0;
    /**
     * Record slot, read by formatPlaybackTime and by getMinutes and getSeconds when passed true.
     */
    int recordMinutes = 0;
    int recordSeconds = 0;
    /**
     * Saved slot, filled by saveSecondaryTimer and read by formatRecordTime and by getMinutes and
     * getSeconds when passed false.
     */
    int savedMinutes = 0;
    int savedSeconds = 0;
    /**
     * Copy of progress taken by saveTimer and saveSecondaryTimer; releaseResources sets it back to
     * 0.
     */
    byte timerState = (byte)0;
    long lastTick = 0L;
    ChoiceGroup choiceGroup;
    String framePreview0Path;
    int brushSizeIndex = 0;
    public static PhotoEditor midlet;
    private static Display display;
    StringBuffer textBuffer;
    /**
     * Initial and ensured capacity of textBuffer. Longer text still fits, because StringBuffer
     * grows as needed.
     */
    int bufferCapacity = 50;
    public int pageX;
    public int pageY;
    int maxItems = 80;
    int scrollTop = 0;
    int selectedDepth = 0;
    /**
     * Output of fitSize, truncated to whole pixels.
     */
    int scaledWidth;
    int scaledHeight;
    /**
     * Set by setScale. scaleRatio is scaleX / scaleY, and computeTargetSize fits that ratio into
     * its bounds.
     */
    float scaleX;
    float scaleY;
    float scaleRatio;
    boolean helpRequested;
    String recordingName;
    boolean normalView = true;
    boolean lockedFlag = false;
    boolean rotateRightRequested = false;
    boolean proceedConfirmed = false;
    String framePreview1Path;
    String backupPath;
    boolean showGrid;
    boolean insertingText;
    boolean insertingPicture;
    boolean rotateLeftRequested;
    boolean redoAvailable;
    boolean textEditing;
    Gauge sizeGauge;
    Gauge progressGauge;
    int mmsByteCount = 0;
    /**
     * Set once in initResources from the bold medium system font; a worked example is given there.
     */
    private short rowHeight;
    private short visibleRows;
    Player player = null;
    /**
     * Commands are built by createCommands inside initResources. commandAction compares them by
     * reference, so two commands with the same label still act differently.
     */
    public Command cmdTextRotateFlip;
    public Command cmdBlend;
    Command cmdUndoAll;
    Command cmdSize;
    public Command cmdFinish;
    public Command cmdMorph;
    public Command cmdInsert;
    public Command cmdSendMms;
    public Command cmdApplyEdit;
    public Command cmdResize;
    public Command cmdTouchUp;
    public Command cmdCrop;
    public Command cmdCut;
    public Command cmdExit;
    public Command cmdNew;
    public Command cmdNextStep;
    public Command cmdThumbnails;
    public Command cmdYes;
    public Command cmdNo;
    public Command cmdNext;
    public Command cmdSelect;
    public Command cmdChange;
    public Command cmdHidden;
    Command cmdConfirm;
    Command cmdCancelTask;
    public Command cmdOpenFile;
    public Command cmdSaveAs;
    Command cmdUndo;
    public Command cmdRotateFlip;
    public Command cmdView;
    public Command cmdFullScreen;
    public Command cmdFontSize;
    public Command cmdTextArea;
    public Command cmdTextColor;
    public Command cmdSettingsOpen;
    public Command cmdAddDate;
    public Command cmdFilters;
    public Command cmdDetails;
    public Command cmdSettings;
    public Command cmdHelp;
    public Command cmdAboutApp;
    public Command cmdExitEditor;
    public Command cmdDone;
    public Command cmdStrength;
    public Command cmdAccept;
    public Command cmdEditText;
    public Command cmdCancelEdit;
    public Command cmdOptions;
    public Command cmdEdit;
    public Command cmdStart;
    public Command cmdRetake;
    public Command cmdClose;
    public Command cmdRemoveAll;
    public Command cmdChoose;
    public Command cmdColor;
    public Command cmdRecord;
    public Command cmdStop;
    public Command cmdPause;
    public Command cmdPlay;

    /**
     * Shows the splash, sets up the dispatcher and starts the run thread. Loading of images, texts
     * and commands is left to initResources.
     */
    public EditorEngine(PhotoEditor photoEditor) {
        try {
            EditorEngine.midlet = photoEditor;
            EditorEngine.display = Display.getDisplay(photoEditor);
            // The backdrop is a 321-pixel square filled with colour -1; the logo is then drawn
            // with its centre on the middle of the canvas.
            blankCanvasImage = Image.createImage(321, 321);
            this.canvas = new PhotoEditorCanvas(this);
            Graphics backdrop = blankCanvasImage.getGraphics();
            backdrop.setColor(-1);
            backdrop.fillRect(0, 0, 321, 321);
            backdrop.drawImage(Image.createImage("/res/imagineer130X130.png"), this.canvas.getWidth() / 2, this.canvas.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
            EditorEngine.display.setCurrent(this.canvas);
            // Passing the current code as the expected one makes this switch unconditional, so
            // screen 0, the splash stage in run, becomes current.
            EditorEngine.advanceState((short)0, EditorEngine.currentScreen);
            EditorEngine.worker = CommandDispatcher.getInstance(this);
            // The target equals the current screen, so this call changes nothing beyond running
            // worker.prepare().
            EditorEngine.tryAdvance(EditorEngine.currentScreen, EditorEngine.currentScreen);
            this.canvas.setCommandListener(this);
            // The thread starts last, once the screen code is 0 and the dispatcher exists, because
            // the first pass of run reads both.
            this.workerThread = new Thread(this);
            this.workerThread.start();
        }
        catch (Exception exception) {
            // On any failure the MIDlet shows its error alert. If the failure happens before the
            // thread starts, no run loop is running.
            photoEditor.showErrorAlert();
        }
    }

    /**
     * Loads all images, texts, commands and forms. It returns false if any step throws, and
     * progress then shows how far loading got. The text loader must run before createCommands and
     * the forms, because they all read strings through TextLoader.getText.
     */
    public boolean initResources() {
        boolean success = true;
        try {
            // Restarts the shared clock; the splash stage 387 waits until 3000 ms have passed
            // since this point.
            this.markStart();
            this.appIcon = Image.createImage("/res/PEIcon.png");
            progress = (byte)5;
            this.textLoader = new com.velrerix.Framework.utils.TextLoader();
            // Texts are loaded before anything that calls TextLoader.getText, including
            // createCommands, the info item and the choice group.
            this.textLoader.loadTexts();
            progress = (byte)10;
            this.initTables();
            this.browser = new FileBrowser(this, this.canvas);
            this.alerts = new TimedAlert(this);
            this.settingsForm = new PhotoEditorMenu(this);
            progress = (byte)20;
            this.listConfig = new XListConfig();
            this.listConfig.setFlag(4, true);
            this.mainList = new MenuList(this, 3);
            this.fileList = new MenuList(this, 1);
            progress = (byte)23;
            this.alerts.createCommands();
            // Both paths come from platform system properties. If picturesFolder is null, endsWith
            // throws and initResources returns false.
            this.picturesFolder = System.getProperty("com.siemens.mp.systemfolder.pictures");
            this.ringtoneFolder = System.getProperty("com.siemens.mp.systemfolder.ringingtone");
            if (this.picturesFolder.endsWith("/")) {
                this.picturesFolder = this.picturesFolder.substring(0, this.picturesFolder.length() - 1);
            }
            // Read by the splash stage 387. More than one argument sends the app to screen 290
            // instead of 158.
            this.commandLineArgs = MIDlet.getCommandLine();
            this.titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
            this.smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
            centerKeyIcon = Resource.getCenterKeyIcon(1);
            this.createCommands();
            this.textBuffer = new StringBuffer(this.bufferCapacity);
            this.textBuffer.ensureCapacity(this.bufferCapacity);
            // Text box shared for text entry, limited to 200 characters; this object is its
            // command listener.
            this.textBox = new TextBox("TextBox", " ", 200, TextField.ANY);
            this.textBox.setCommandListener(this);
            this.menuBackground = Menu.getMenuBackgroundImage();
            progress = (byte)25;
            // Any canvas height other than 130 loads the 128 x 124 about image; exactly 130 loads
            // the 130 image.
            if (this.canvas.canvasHeight != 130) {
                this.aboutImage = Image.createImage("/res/aboutscreen128X124.png");
            } else {
                this.aboutImage = Image.createImage("/res/about_130.png");
            }
            progress = (byte)30;
            this.nullThumb = Image.createImage("/res/nullThumb.png");
            this.folderThumb = Image.createImage("/res/thumbFolder.png");
            this.prevIcon = Image.createImage("/res/pre.png");
            this.canvas.hintIcon = Image.createImage("/res/Pallete.png");
            this.pngIcon = Image.createImage("/res/pngIcon.png");
            this.jpgIcon = Image.createImage("/res/jpgIcon.png");
            this.bmpIcon = Image.createImage("/res/bmpIcon.png");
            progress = (byte)35;
            this.nullIcon = Image.createImage("/res/nullIcon.png");
            this.gifIcon = Image.createImage("/res/gifIcon.png");
            this.amrIcon = Image.createImage("/res/amrIcon.png");
            this.amrThumb = Image.createImage("/res/amr_thumb.png");
            this.soundIcon = Image.createImage("/res/mms_sound.png");
            this.mmsImageIcon = Image.createImage("/res/mms_image.png");
            this.mmsTextIcon = Image.createImage("/res/mms_text.png");
            progress = (byte)50;
            this.folderIcon = Image.createImage("/res/FOLDER.png");
            this.mmcIcon = Image.createImage("/res/MMC_icon.png");
            this.ffsIcon = Image.createImage("/res/FFS_icon.png");
            this.mmcThumb = Image.createImage("/res/MMC_thumb.png");
            this.ffsThumb = Image.createImage("/res/FFS_thumb.png");
            this.palette1Icon = Image.createImage("/res/Pallete1.png");
            this.dataIn = new DataInputStream(this.inputStream);
            this.nameBuffer = new char[200];
            this.dateChars = new char[30];
            progress = (byte)60;
            this.session = new PhotoEditCanvas(this);
            progress = (byte)70;
            // Each row is the font height plus 2. visibleRows is how many rows fit after 6 pixels
            // and two rows are reserved. Example: a 14-pixel font gives rowHeight 16, and a
            // 130-pixel canvas gives (130 - (6 + 32)) / 16 = 5 rows.
            this.rowHeight = (short)(this.titleFont.getHeight() + 2);
            this.visibleRows = (short)((this.canvas.canvasHeight - (6 + 2 * this.rowHeight)) / this.rowHeight);
            progress = (byte)80;
            this.helpForm = new Form();
            this.helpIcon = Image.createImage("/res/helpIcon.png");
            // The help form's Next and Back commands belong to settingsForm, which is also its
            // listener, so presses on that form never reach commandAction.
            com.siemens.mp.lcdui.Displayable.setHeadlineIcon(this.helpForm, this.helpIcon);
            this.helpForm.addCommand(this.settingsForm.cmdNext);
            this.helpForm.addCommand(this.settingsForm.cmdBack);
            this.helpForm.setCommandListener(this.settingsForm);
            this.infoForm = new Form();
            // The three leading newlines push the text down the form; the indefinite gauge is
            // appended below it as a running indicator.
            this.infoItem = new StringItem(null, "\n\n\n" + com.velrerix.Framework.utils.TextLoader.getText(0));
            this.infoItem.setLayout(Item.LAYOUT_CENTER);
            this.sizeGauge = new Gauge("", false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING);
            this.sizeGauge.setLayout(Item.LAYOUT_CENTER);
            this.infoForm.appendStaticItem(this.infoItem);
            this.infoForm.append(this.sizeGauge);
            // The pop-up choices are settingsForm.formatNames, which must already exist, so
            // settingsForm is created earlier in this method.
            this.choiceGroup = new ChoiceGroup(com.velrerix.Framework.utils.TextLoader.getText(84), Choice.POPUP, this.settingsForm.formatNames, null);
            progress = (byte)90;
            // Settings are loaded only after all forms exist; thumbnailsOn (thumbnails) is the
            // default that a stored setting overrides.
            this.setThumbnailsOn(true);
            this.settingsForm.loadSettings();
            // Brush size 3 is set after loadSettings, so a stored setting cannot change it here.
            this.session.setBrushSize(3);
            this.byteBuffer = new byte[10];
            this.canvas.lastKeyCode = -1;
            this.canvas.gameAction = -1;
            progress = (byte)95;
            pixelsA = new int[1764];
            pixelsB = new int[1764];
            progress = (byte)97;
            // viewOffsetY is half the difference between the canvas height and the height
            // getHeight reports. Example: canvasHeight 130 and visibleHeight 110 give 10.
            this.canvas.visibleHeight = this.canvas.getHeight();
            this.viewOffsetY = (this.canvas.canvasHeight - this.canvas.visibleHeight) / 2;
            // Each thumbnail is cut from its top-left corner to at most 36 pixels per side, and
            // smaller sides keep their size. Example: a 40 x 30 image becomes 36 x 30.
            this.folderThumb = Image.createImage(this.folderThumb, 0, 0, (THUMB_MAX_WIDTH - 21) / 3 < this.folderThumb.getWidth() ? (THUMB_MAX_WIDTH - 21) / 3 : this.folderThumb.getWidth(), (THUMB_MAX_HEIGHT - 21) / 3 < this.folderThumb.getHeight() ? (THUMB_MAX_HEIGHT - 21) / 3 : this.folderThumb.getHeight(), Sprite.TRANS_NONE);
            this.nullThumb = Image.createImage(this.nullThumb, 0, 0, (THUMB_MAX_WIDTH - 21) / 3 < this.nullThumb.getWidth() ? (THUMB_MAX_WIDTH - 21) / 3 : this.nullThumb.getWidth(), (THUMB_MAX_HEIGHT - 21) / 3 < this.nullThumb.getHeight() ? (THUMB_MAX_HEIGHT - 21) / 3 : this.nullThumb.getHeight(), Sprite.TRANS_NONE);
            this.mmcThumb = Image.createImage(this.mmcThumb, 0, 0, (THUMB_MAX_WIDTH - 21) / 3 < this.mmcThumb.getWidth() ? (THUMB_MAX_WIDTH - 21) / 3 : this.mmcThumb.getWidth(), (THUMB_MAX_HEIGHT - 21) / 3 < this.mmcThumb.getHeight() ? (THUMB_MAX_HEIGHT - 21) / 3 : this.mmcThumb.getHeight(), Sprite.TRANS_NONE);
            this.ffsThumb = Image.createImage(this.ffsThumb, 0, 0, (THUMB_MAX_WIDTH - 21) / 3 < this.ffsThumb.getWidth() ? (THUMB_MAX_WIDTH - 21) / 3 : this.ffsThumb.getWidth(), (THUMB_MAX_HEIGHT - 21) / 3 < this.ffsThumb.getHeight() ? (THUMB_MAX_HEIGHT - 21) / 3 : this.ffsThumb.getHeight(), Sprite.TRANS_NONE);
            progress = (byte)98;
            // Writes the second palette icon to "0:/pallet.jpg"; deleteTempFiles removes this file
            // later.
            com.siemens.mp.lcdui.Image.writeImageToFile(this.palette1Icon, "0:/pallet.jpg", 2);
            System.gc();
            progress = (byte)100;
            System.gc();
            // Headline icons are set last, after all three displayables exist.
            com.siemens.mp.lcdui.Displayable.setHeadlineIcon(this.mainList, this.appIcon);
            com.siemens.mp.lcdui.Displayable.setHeadlineIcon(this.fileList, this.appIcon);
            com.siemens.mp.lcdui.Displayable.setHeadlineIcon(this.settingsForm, this.appIcon);
        }
        catch (Exception exception) {
            // Fields assigned before the failing step stay set, and progress shows how far loading
            // got.
            success = false;
        }
        return success;
    }

    /**
     * Fills the three static tables with fixed values. Running it again writes the same values,
     * and a failure only prints a message.
     */
    void initTables() {
        try {
            EditorEngine.colorTable[0] = 0;
            EditorEngine.colorTable[1] = -1;
            EditorEngine.colorTable[2] = -65536;
            EditorEngine.colorTable[3] = -16711936;
            EditorEngine.colorTable[4] = -16776961;
            EditorEngine.columnOffsets[0] = 11;
            EditorEngine.columnOffsets[1] = 37;
            EditorEngine.columnOffsets[2] = 63;
            EditorEngine.columnOffsets[3] = 89;
            EditorEngine.columnOffsets[4] = 115;
            EditorEngine.illegalNameChars[0] = 46;
            EditorEngine.illegalNameChars[1] = 34;
            EditorEngine.illegalNameChars[2] = 47;
            EditorEngine.illegalNameChars[3] = 92;
            EditorEngine.illegalNameChars[4] = 63;
            EditorEngine.illegalNameChars[5] = 32;
            EditorEngine.illegalNameChars[6] = 42;
            EditorEngine.illegalNameChars[7] = 58;
            EditorEngine.illegalNameChars[8] = 10;
        }
        catch (Exception e) {
            System.out.println("Exception in array intialization+e");
        }
    }

    public boolean isThumbnailsOn() {
        return this.thumbnailsOn;
    }

    /**
     * Stored as a default in initResources before loadSettings, which can replace it.
     */
    public void setThumbnailsOn(boolean thumbnailsOn) {
        this.thumbnailsOn = thumbnailsOn;
    }

    public byte getSortOrder() {
        return this.sortOrder;
    }

    public void setSortOrder(byte sortOrder) {
        this.sortOrder = sortOrder;
    }

    public byte getPictureView() {
        return this.pictureView;
    }

    /**
     * openImage treats 0 as the normal view and any other value as the rotated view.
     */
    public void setPictureView(byte pictureView) {
        this.pictureView = pictureView;
    }

    public byte getMode() {
        return this.mode;
    }

    public void setMode(byte mode) {
        this.mode = mode;
    }

    public byte getViewMode() {
        return this.viewMode;
    }

    public void setViewMode(byte viewMode) {
        this.viewMode = viewMode;
    }

    /**
     * Resets the session, loads the file at the requested size and, on success, picks the next
     * screen by mode. The caller learns of failures either through the error alert and screen 828
     * or through the rethrown exception.
     */
    void openImage(String filePath, int width, int height) throws Exception {
        // The reset happens before the load, so a failed load leaves an empty session rather than
        // the previous image.
        this.session.reset(false);
        try {
            if (this.session.loadImage(filePath, width, height)) {
                // A successful load restarts canvas progress, sets the limit to 6 and marks the
                // image unmodified with no selection.
                this.canvas.progress = this.canvas.resetValue;
                this.canvas.limit = 6.0f;
                this.imageModified = false;
                this.selectionActive = false;
                // pictureView 0 selects the normal view. Any other value selects the rotated view. The
                // choice is passed to setOrientation.
                if (this.getPictureView() == 0) {
                    this.normalView = true;
                } else {
                    this.normalView = false;
                }
                this.session.setOrientation(this.getViewMode(), this.normalView);
                // blueboxMode is checked before morphMode, so 679 wins when both are set. The
                // moves are unconditional because the expected screen is whatever is current.
                if (this.blueboxMode) {
                    EditorEngine.advanceState((short)679, EditorEngine.currentScreen);
                } else if (this.morphMode) {
                    EditorEngine.advanceState((short)699, EditorEngine.currentScreen);
                } else {
                    this.processing = true;
                    EditorEngine.advanceState((short)38, EditorEngine.currentScreen);
                }
            } else {
                // A failed load shows an error alert that returns to the canvas. It clears
                // processing and saveRequested and moves to 828.
                this.showAlert(com.velrerix.Framework.utils.TextLoader.getText(212), com.velrerix.Framework.utils.TextLoader.getText(185), this.canvas, AlertType.ERROR, null);
                this.processing = false;
                this.saveRequested = false;
                EditorEngine.advanceState((short)828, EditorEngine.currentScreen);
            }
            return;
        }
        catch (Exception e) {
            // Any exception from loading is rethrown unchanged after the session has already been
            // reset.
            throw e;
        }
    }

    // Switches to newState only while the current screen is still expectedState.
    static synchronized boolean advanceState(short newState, short expectedState) {
        // The command handler and the run loop both call this. Because it is synchronized on the
        // class, the check and the write happen as one step, so of two calls expecting the same
        // screen only the first moves. Returning false lets callers chain alternatives, such as
        // trying one source screen and then another.
        if (expectedState == EditorEngine.currentScreen) {
            EditorEngine.currentScreen = newState;
            return true;
        }
        return false;
    }

    public void showCanvas() {
        EditorEngine.display.setCurrent(this.canvas);
    }

    public PhotoEditorCanvas getCanvas() {
        return this.canvas;
    }

    /**
     * Resets the shared clock that elapsedMillis, the splash wait and the recording timers read.
     */
    void markStart() {
        EditorEngine.startTimeMillis = System.currentTimeMillis();
    }

    long elapsedMillis() {
        return System.currentTimeMillis() - EditorEngine.startTimeMillis;
    }

    /**
     * Stores the new size as floats so the ratio keeps its fraction. Example: 320 x 240 gives
     * scaleRatio 1.333. A zero height gives an infinite ratio, not an exception.
     */
    void setScale(short newWidth, short newHeight) {
        this.scaleX = newWidth;
        this.scaleY = newHeight;
        this.scaleRatio = this.scaleX / this.scaleY;
        this.scratchX = -6;
        this.scratchY = -6;
    }

    /**
     * Fits scaleRatio into a 320 x 240 box and into a minimum whose smaller side is 5. Example:
     * ratio 1.0 gives height 320, over 240, so the target becomes 240 x 240. Ratio 2.0 gives 320 x
     * 160. For the minimum, ratio 2.0 gives height 2.5, truncated to 2, so it becomes 5 and the
     * width 10. setScale must run first.
     */
    public void computeTargetSize() {
        try {
            this.targetWidth = 320;
            this.targetHeight = (int)(this.targetWidth / this.scaleRatio);
            if (this.targetHeight > 240) {
                this.targetHeight = 240;
                this.targetWidth = (int)(this.targetHeight * this.scaleRatio);
            }
            this.minDisplayWidth = 5;
            this.minDisplayHeight = (int)(this.minDisplayWidth / this.scaleRatio);
            if (this.minDisplayHeight < 5) {
                this.minDisplayHeight = 5;
                this.minDisplayWidth = (int)(this.minDisplayHeight * this.scaleRatio);
            }
        }
        catch (Exception exception) {}
    }

    /**
     * Passes this engine along so settingsForm can adjust its size fields.
     */
    void clampSize(int width, int height) {
        this.settingsForm.clampSize(this, width, height);
    }

    /**
     * Worker loop. Each pass handles the current screen code and then sleeps, until the code drops
     * to -1 or below.
     */
    public void run() {
        int ticks = 0;
        while (EditorEngine.currentScreen > -1) {
            try {
                // While paused, the loop only sleeps and checks again, so no screen handling runs.
                if (this.isPaused()) {
                    Thread.sleep(Messages.timeout);
                    continue;
                }
                // Default sleep; the ScreenFlow and ScreenManager handlers return the value to use
                // instead.
                int timeUntilNextFrame = Messages.timeout;
                // When the session is idle and the dispatcher not busy, this calls
                // worker.prepare() without changing the screen.
                if (this.session != null && !this.session.isActive() && !EditorEngine.worker.isBusy()) {
                    EditorEngine.tryAdvance(EditorEngine.currentScreen, EditorEngine.currentScreen);
                }
                // helpRequested is not cleared here, so the loop keeps re-showing the screen
                // without sleeping for as long as the flag stays set.
                if (this.helpRequested) {
                    this.settingsForm.showHelp(EditorEngine.currentScreen);
                    continue;
                }
                // Codes 0, 3, 18, 158, 387 and 419 are handled inline below; every other code goes
                // to one of the two handlers.
                if (EditorEngine.currentScreen != 0 && EditorEngine.currentScreen != 387 && EditorEngine.currentScreen != 158 && EditorEngine.currentScreen != 419 && EditorEngine.currentScreen != 18 && EditorEngine.currentScreen != 3) {
                    // Screens from 600 upwards are driven by ScreenFlow, the rest by ScreenManager.
                    if (EditorEngine.currentScreen >= 600) {
                        timeUntilNextFrame = ScreenFlow.getInstance(this).processState(EditorEngine.currentScreen, timeUntilNextFrame);
                    } else {
                        timeUntilNextFrame = ScreenManager.getInstance(this).handleState(EditorEngine.currentScreen, timeUntilNextFrame);
                    }
                } else {
                    switch (EditorEngine.currentScreen) {
                        case 0: {
                            // Splash stage. -1 turns off the cancel branch of handleWorkerResult.
                            EditorEngine.handleWorkerResult((short)0, (short)387, (short)499, (short)-1);
                            // Until the dispatcher reports a result the screen stays 0. Done moves
                            // to 387, and failure moves to 818 with 499 recorded as the return
                            // screen. The canvas is repainted on every pass.
                            this.canvas.repaintIfReady();
                            break;
                        }
                        case 3: {
                            // When both handler singletons exist, screenDrawn is set directly, so
                            // consumeRefresh succeeds on this same pass. Otherwise the canvas is
                            // shown and repainted, and the move waits until screenDrawn is set
                            // elsewhere.
                            if (ScreenManager.isInstantiated() && ScreenFlow.hasInstance()) {
                                this.canvas.screenDrawn = true;
                            } else {
                                if (EditorEngine.display.getCurrent() != this.canvas) {
                                    EditorEngine.display.setCurrent(this.canvas);
                                }
                                this.canvas.repaintIfReady();
                            }
                            if (this.consumeRefresh()) {
                                // The list selection picks the next screen. Each move expects 3,
                                // so a screen already changed by another thread is left alone.
                                switch (this.mainList.menuIndex) {
                                    case 0: {
                                        EditorEngine.advanceState((short)828, (short)3);
                                        break;
                                    }
                                    case 1: {
                                        EditorEngine.advanceState((short)643, (short)3);
                                        break;
                                    }
                                    case 2: {
                                        EditorEngine.advanceState((short)697, (short)3);
                                        break;
                                    }
                                    case 3: {
                                        EditorEngine.advanceState((short)648, (short)3);
                                        break;
                                    }
                                    case 4: {
                                        EditorEngine.advanceState((short)344, (short)3);
                                        break;
                                    }
                                    case 6: {
                                        EditorEngine.advanceState((short)693, (short)3);
                                        break;
                                    }
                                    case 7: {
                                        EditorEngine.advanceState((short)634, (short)3);
                                        break;
                                    }
                                    // Index 5 and indexes above 7 leave the screen at 3.
                                    default:
                                        break;
                                }
                            }
                            break;
                        }
                        case 18: {
                            // Keeps the main list on the display while the screen code is 18.
                            if (EditorEngine.display.getCurrent() != this.mainList) {
                                EditorEngine.display.setCurrent(this.mainList);
                            }
                            break;
                        }
                        // Entering 158 clears both editing modes, restores centre icon 3 and
                        // refreshes the list items. It then moves to 419, which shows the list and
                        // moves to 18, so the list appears after two passes.
                        case 158: {
                            this.morphMode = false;
                            this.blueboxMode = false;
                            this.canvas.setCenterKeyIcon(this.loadCenterIcon(3));
                            this.mainList.showMenuItems();
                            EditorEngine.advanceState((short)419, (short)158);
                            break;
                        }
                        case 387: {
                            // Spins without sleeping, repainting until 3000 ms have passed since
                            // markStart in initResources; if loading took longer, it falls through
                            // at once.
                            while (this.elapsedMillis() < 3000L) {
                                this.canvas.repaintIfReady();
                            }
                            // With more than one command-line argument the app goes to 290,
                            // otherwise to 158. A null argument array throws here and ends in the
                            // error screen 827.
                            EditorEngine.advanceState(this.commandLineArgs.length > 1 ? (short)290 : (short)158, (short)387);
                            com.siemens.mp.lcdui.Displayable.setHeadlineIcon(this.canvas, this.appIcon);
                            this.canvas.setFullScreenMode(false);
                            // For 290 the dispatcher is prepared at once instead of waiting for
                            // the next pass.
                            if (EditorEngine.currentScreen == 290) {
                                EditorEngine.tryAdvance(EditorEngine.currentScreen, EditorEngine.currentScreen);
                            }
                            this.canvas.removeCommand(this.cmdHidden);
                            break;
                        }
                        case 419: {
                            EditorEngine.display.setCurrent(this.mainList);
                            EditorEngine.advanceState((short)18, (short)419);
                            break;
                        }
                        default:
                            break;
                    }
                }
                // Sleeps for the default interval or the one the handler returned.
                Thread.sleep(timeUntilNextFrame);
            }
            catch (Exception e) {
                // Any exception shows the error alert and moves to 827 from whatever screen is
                // current; the loop then continues.
                EditorEngine.midlet.showErrorAlert();
                EditorEngine.advanceState((short)827, EditorEngine.currentScreen);
            }
        }
        try {
            // After the loop ends, the dispatcher is prepared once more and joined. An interrupt
            // ends the wait without a message.
            EditorEngine.worker.prepare();
            EditorEngine.worker.join();
        }
        catch (InterruptedException e) {}
    }

    void showAlert(String alertText, String titleText, Displayable nextDisplayable, AlertType alertType, Image alertImage) {
        // Delegates to TimedAlert, which shows the alert and then switches to nextDisplayable.
        this.alerts.showMessage(alertText, titleText, nextDisplayable, alertType, alertImage);
    }

    boolean askConfirm(String alertText, String titleText, Image alertImage) {
        // Delegates to TimedAlert and returns its answer.
        return this.alerts.askConfirm(alertText, titleText, alertImage);
    }

    /**
     * Formats the playback position that saveSecondaryTimer kept as m:ss. Example: 2 minutes and
     * 7 seconds gives "2:07".
     */
    public String formatRecordTime() {
        return new StringBuffer().append(Integer.toString(this.savedMinutes)).append(":").append(this.savedSeconds == 0 ? "00" : (this.savedSeconds < 10 ? new StringBuffer().append("0").append(Integer.toString(this.savedSeconds)).toString() : Integer.toString(this.savedSeconds))).toString();
    }

    /**
     * Formats the record slot that saveTimer and captureTimer fill as m:ss. Example: 0 minutes and
     * 0 seconds give "0:00", and 1 minute 9 seconds gives "1:09".
     */
    public String formatPlaybackTime() {
        return new StringBuffer().append(Integer.toString(this.recordMinutes)).append(":").append(this.recordSeconds == 0 ? "00" : (this.recordSeconds < 10 ? new StringBuffer().append("0").append(Integer.toString(this.recordSeconds)).toString() : Integer.toString(this.recordSeconds))).toString();
    }

    /**
     * Copies the working timer into the record slot without changing elapsedSeconds, unlike
     * captureTimer.
     */
    public void saveTimer() {
        this.timerState = EditorEngine.progress;
        this.recordMinutes = this.minutes;
        this.recordSeconds = this.seconds;
    }

    public void saveSecondaryTimer() {
        this.timerState = EditorEngine.progress;
        this.savedMinutes = this.minutes;
        this.savedSeconds = this.seconds;
    }

    /**
     * true selects the record slot and false the saved slot; getSeconds follows the same rule.
     */
    public int getMinutes(boolean recordSlot) {
        if (recordSlot) {
            return this.recordMinutes;
        }
        return this.savedMinutes;
    }

    public int getSeconds(boolean recordSlot) {
        if (recordSlot) {
            return this.recordSeconds;
        }
        return this.savedSeconds;
    }

    /**
     * Adds the time since markStart to startMinutes and startSeconds, stores the split into minutes
     * and seconds, and returns m:ss. The long is cast to int before dividing by 1000. Example:
     * startMinutes=1, startSeconds=5 and 70,000 ms elapsed give 135 seconds, so minutes is 2,
     * seconds is 135 % 120 = 15, and the result is "2:15". The modulo by minutes*60 equals
     * seconds - 60*minutes.
     */
    public String formatDuration(int startMinutes, int startSeconds) throws Exception {
        try {
            StringBuffer stringBuffer = new StringBuffer(30);
            this.seconds = startMinutes * 60 + startSeconds + (int)this.elapsedMillis() / 1000;
            this.minutes = this.seconds / 60;
            this.seconds = this.minutes > 0 ? this.seconds % (this.minutes * 60) : this.seconds;
            stringBuffer.append(this.minutes);
            stringBuffer.append(":");
            stringBuffer.append(this.seconds == 0 ? "00" : (this.seconds < 10 ? new StringBuffer().append("0").append(Integer.toString(this.seconds)).toString() : Integer.toString(this.seconds)));
            // The text is stored in lastStatusText as well as returned. Both this method and
            // formatDurationSafe overwrite the working minutes and seconds that captureTimer later
            // copies.
            EditorEngine.lastStatusText = stringBuffer.toString();
        }
        catch (Exception e) {
            throw e;
        }
        return EditorEngine.lastStatusText;
    }

    /**
     * Same calculation as formatDuration. It neither stores lastStatusText nor wraps the work in a
     * catch, but it still overwrites the working minutes and seconds. Example: 0 start and 9,500
     * ms elapsed give 9 seconds, shown as "0:09".
     */
    public String formatDurationSafe(int startMinutes, int startSeconds) {
        StringBuffer stringBuffer = new StringBuffer(30);
        this.seconds = startMinutes * 60 + startSeconds + (int)this.elapsedMillis() / 1000;
        this.minutes = this.seconds / 60;
        this.seconds = this.minutes > 0 ? this.seconds % (this.minutes * 60) : this.seconds;
        stringBuffer.append(this.minutes);
        stringBuffer.append(":");
        stringBuffer.append(this.seconds == 0 ? "00" : (this.seconds < 10 ? new StringBuffer().append("0").append(Integer.toString(this.seconds)).toString() : Integer.toString(this.seconds)));
        return stringBuffer.toString();
    }

    public boolean startCameraPreview() {
        return this.camera.startPreview();
    }

    protected String capturePhoto(String fileName) {
        return this.camera.captureToFile(fileName);
    }

    /**
     * Stores the browser's file info in savedFilePath only when the file exists; otherwise
     * savedFilePath keeps its old value.
     */
    protected void loadFileInfo(String url) throws Exception {
        FileConnection fileConnection = null;
        try {
            FileConnection connection = fileConnection = (FileConnection)Connector.open(url);
            if (connection.exists()) {
                this.savedFilePath = this.browser.getFileInfo(connection);
            }
            fileConnection.close();
            // Clearing the local after closing means the catch block closes only a connection that
            // is still open.
            fileConnection = null;
            return;
        }
        catch (Exception e) {
            if (fileConnection != null) {
                fileConnection.close();
            }
            throw e;
        }
    }

    /**
     * Opens a capture player, points its RecordControl at a fresh audio.amr in the pictures folder
     * and starts recording. stopRecording and releaseResources later close what this opens.
     */
    public void startRecording() {
        try {
            this.resetTimer();
            this.recordPlayer = Manager.createPlayer("capture://audio");
            // The player is realized before getControl, because MIDP players expose their controls
            // only once realized.
            this.recordPlayer.realize();
            this.recordControl = null;
            this.recordControl = (RecordControl)this.recordPlayer.getControl("RecordControl");
            this.audioPath = null;
            this.clearTextBuffer();
            this.appendText("file:///");
            this.appendText(this.picturesFolder);
            this.audioPath = this.appendText("/audio.amr");
            FileConnection fileConnection = (FileConnection)Connector.open(this.audioPath);
            // An existing file is deleted and recreated, so each recording starts with an empty
            // file.
            if (fileConnection.exists()) {
                fileConnection.delete();
            }
            fileConnection.create();
            this.outputStream = fileConnection.openOutputStream();
            // The stream stays open after the connection closes; stopRecording closes it.
            fileConnection.close();
            this.recordControl.setRecordStream(this.outputStream);
            this.recordControl.startRecord();
            // The clock restarts just before the player starts, so formatDuration counts from the
            // start of recording.
            this.markStart();
            this.recordPlayer.start();
        }
        catch (Exception exception) {
            // Nothing may be open yet, or only the last recording's closed player and control.
            try {
                this.recordPlayer.close();
            }
            catch (Exception e) {}
            try {
                this.recordControl.stopRecord();
            }
            catch (Exception e) {}
            // No recording runs: the error (788) returns to the recorder (762), as when no time
            // is left.
            EditorEngine.errorReturnScreen = 762;
            EditorEngine.advanceState((short)788, (short)765);
        }
    }

    /**
     * Copies the working timer into the record slot and totals it. Example: 2 minutes 15 seconds
     * gives elapsedSeconds 135.
     */
    public void captureTimer() {
        this.recordMinutes = this.minutes;
        this.recordSeconds = this.seconds;
        this.elapsedSeconds = this.recordMinutes * 60 + this.recordSeconds;
    }

    /**
     * Zeroes the working timer, the record slot and elapsedSeconds; the saved slot is left as it
     * was.
     */
    public void resetTimer() {
        this.seconds = 0;
        this.recordSeconds = 0;
        this.minutes = 0;
        this.recordMinutes = 0;
        this.elapsedSeconds = 0;
    }

    /**
     * Clears the mode and progress flags. cropMode, insertingFrame, insertingClipArt and keepOpen
     * are left as they are.
     */
    public void resetFlags() {
        this.blueboxMode = false;
        this.morphMode = false;
        this.editDone = false;
        this.renameFlag = false;
        this.textEditing = false;
        this.insertingText = false;
        this.exitRequested = false;
        this.rotateLeftRequested = false;
        this.insertingPicture = false;
        this.redoAvailable = false;
        this.processing = false;
        this.renameFlag = false;
    }

    /**
     * Builds every command from TextLoader ids, so it must run after loadTexts.
     */
    void createCommands() {
        this.cmdChoose = new Command(com.velrerix.Framework.utils.TextLoader.getText(73), null, Command.SCREEN, 1, this.loadCenterIcon(1));
        // The priority argument follows MIDP, where a lower number ranks higher, so cmdUndo at 0
        // comes before cmdOpenFile at 14 when the device orders commands.
        this.cmdTextRotateFlip = new Command(com.velrerix.Framework.utils.TextLoader.getText(8), null, Command.SCREEN, 18);
        this.cmdBlend = new Command(com.velrerix.Framework.utils.TextLoader.getText(134), null, Command.SCREEN, 3);
        // Several labels are shared: cmdUndoAll, cmdUndo and cmdCancelEdit use text 178,
        // cmdConfirm and cmdAccept use 179, cmdExit and cmdExitEditor use 238, and cmdChange and
        // cmdOptions use 88. commandAction tells them apart only by reference.
        this.cmdUndoAll = new Command(com.velrerix.Framework.utils.TextLoader.getText(178), null, Command.SCREEN, 0);
        this.cmdSize = new Command(com.velrerix.Framework.utils.TextLoader.getText(50), com.velrerix.Framework.utils.TextLoader.getText(51), Command.SCREEN, 2);
        this.cmdClose = new Command(com.velrerix.Framework.utils.TextLoader.getText(97), null, Command.SCREEN, 15);
        this.cmdFinish = new Command(com.velrerix.Framework.utils.TextLoader.getText(49), null, Command.SCREEN, 1, this.loadCenterIcon(1));
        this.cmdMorph = new Command(com.velrerix.Framework.utils.TextLoader.getText(133), null, Command.SCREEN, 3, this.loadCenterIcon(1));
        this.cmdSendMms = new Command(com.velrerix.Framework.utils.TextLoader.getText(68), null, Command.SCREEN, 12);
        this.cmdInsert = new Command(com.velrerix.Framework.utils.TextLoader.getText(19), null, Command.SCREEN, 9);
        this.cmdApplyEdit = new Command(com.velrerix.Framework.utils.TextLoader.getText(123), null, Command.SCREEN, 1);
        this.cmdResize = new Command(com.velrerix.Framework.utils.TextLoader.getText(124), null, Command.SCREEN, 1);
        this.cmdTouchUp = new Command(com.velrerix.Framework.utils.TextLoader.getText(121), null, Command.SCREEN, 3);
        this.cmdCut = new Command(com.velrerix.Framework.utils.TextLoader.getText(41), null, Command.SCREEN, 4);
        this.cmdCrop = new Command(com.velrerix.Framework.utils.TextLoader.getText(39), null, Command.SCREEN, 5);
        this.cmdExit = new Command(com.velrerix.Framework.utils.TextLoader.getText(238), null, Command.SCREEN, 17);
        this.cmdNew = new Command(com.velrerix.Framework.utils.TextLoader.getText(115), null, Command.SCREEN, 6);
        this.cmdNextStep = new Command(com.velrerix.Framework.utils.TextLoader.getText(114), null, Command.SCREEN, 2);
        this.cmdYes = new Command(com.velrerix.Framework.utils.TextLoader.getText(90), Command.SCREEN, 1, this.loadCenterIcon(1));
        this.cmdNo = new Command(com.velrerix.Framework.utils.TextLoader.getText(91), Command.SCREEN, 2, this.loadCenterIcon(1));
        this.cmdThumbnails = new Command(com.velrerix.Framework.utils.TextLoader.getText(141), Command.SCREEN, 2, this.loadCenterIcon(3));
        // cmdHidden has an empty label, BACK type and priority 24. commandAction gives it a
        // different back route on each screen.
        this.cmdHidden = new Command("", null, Command.BACK, 24);
        this.cmdUndo = new Command(com.velrerix.Framework.utils.TextLoader.getText(178), null, Command.SCREEN, 0);
        this.cmdConfirm = new Command(com.velrerix.Framework.utils.TextLoader.getText(179), Command.SCREEN, 1, this.loadCenterIcon(1));
        this.cmdHelp = new Command(com.velrerix.Framework.utils.TextLoader.getText(6), Command.SCREEN, 2, this.loadCenterIcon(3));
        this.cmdAccept = new Command(com.velrerix.Framework.utils.TextLoader.getText(179), Command.SCREEN, 3, this.loadCenterIcon(1));
        this.cmdChange = new Command(com.velrerix.Framework.utils.TextLoader.getText(88), null, Command.SCREEN, 2);
        // loadCenterIcon also sets centerKeyPressed. Icon 5 here sets it true, but later calls
        // reset it, and cmdColor with icon 1 comes last, so this method leaves it false.
        this.cmdSettingsOpen = new Command(com.velrerix.Framework.utils.TextLoader.getText(2), Command.SCREEN, 3, this.loadCenterIcon(5));
        this.cmdEditText = new Command(com.velrerix.Framework.utils.TextLoader.getText(27), null, Command.SCREEN, 4);
        this.cmdSaveAs = new Command(com.velrerix.Framework.utils.TextLoader.getText(82), null, Command.SCREEN, 13);
        this.cmdRotateFlip = new Command(com.velrerix.Framework.utils.TextLoader.getText(7), null, Command.SCREEN, 6);
        this.cmdView = new Command(com.velrerix.Framework.utils.TextLoader.getText(14), null, Command.SCREEN, 7);
        this.cmdFullScreen = new Command(com.velrerix.Framework.utils.TextLoader.getText(18), null, Command.SCREEN, 8);
        this.cmdFontSize = new Command(com.velrerix.Framework.utils.TextLoader.getText(28), null, Command.SCREEN, 12);
        this.cmdTextArea = new Command(com.velrerix.Framework.utils.TextLoader.getText(30), null, Command.SCREEN, 14);
        this.cmdTextColor = new Command(com.velrerix.Framework.utils.TextLoader.getText(29), null, Command.SCREEN, 13);
        this.cmdAddDate = new Command(com.velrerix.Framework.utils.TextLoader.getText(26), null, Command.SCREEN, 15);
        this.cmdEdit = new Command(com.velrerix.Framework.utils.TextLoader.getText(37), null, Command.SCREEN, 10);
        this.cmdFilters = new Command(com.velrerix.Framework.utils.TextLoader.getText(52), null, Command.SCREEN, 11);
        this.cmdDone = new Command(com.velrerix.Framework.utils.TextLoader.getText(85), Command.SCREEN, 2, this.loadCenterIcon(1));
        this.cmdDetails = new Command(com.velrerix.Framework.utils.TextLoader.getText(98), null, Command.SCREEN, 16);
        this.cmdOpenFile = new Command(com.velrerix.Framework.utils.TextLoader.getText(95), null, Command.SCREEN, 14);
        this.cmdSettings = new Command(com.velrerix.Framework.utils.TextLoader.getText(139), null, Command.SCREEN, 19);
        this.cmdAboutApp = new Command(com.velrerix.Framework.utils.TextLoader.getText(187), null, Command.SCREEN, 20);
        this.cmdExitEditor = new Command(com.velrerix.Framework.utils.TextLoader.getText(238), null, Command.SCREEN, 17);
        this.cmdStrength = new Command(com.velrerix.Framework.utils.TextLoader.getText(61), null, Command.SCREEN, 22);
        // The only CANCEL-type command built here; commandAction uses it to stop dispatcher work.
        this.cmdCancelTask = new Command(com.velrerix.Framework.utils.TextLoader.getText(180), null, Command.CANCEL, 23);
        this.cmdSelect = new Command(com.velrerix.Framework.utils.TextLoader.getText(3), Command.ITEM, 26, this.loadCenterIcon(1));
        // cmdNext has an empty label and no icon.
        this.cmdNext = new Command("", null, Command.SCREEN, 1);
        this.cmdCancelEdit = new Command(com.velrerix.Framework.utils.TextLoader.getText(178), null, Command.SCREEN, 0);
        this.cmdOptions = new Command(com.velrerix.Framework.utils.TextLoader.getText(88), null, Command.SCREEN, 1);
        this.cmdStart = new Command(com.velrerix.Framework.utils.TextLoader.getText(219), Command.SCREEN, 27, this.loadCenterIcon(2));
        this.cmdRetake = new Command(com.velrerix.Framework.utils.TextLoader.getText(116), Command.SCREEN, 2, this.loadCenterIcon(1));
        this.cmdRemoveAll = new Command(com.velrerix.Framework.utils.TextLoader.getText(199), Command.SCREEN, 2, this.loadCenterIcon(1));
        this.cmdColor = new Command(com.velrerix.Framework.utils.TextLoader.getText(44), Command.SCREEN, 2, this.loadCenterIcon(1));
        this.cmdRecord = new Command(com.velrerix.Framework.utils.TextLoader.getText(222), null, Command.SCREEN, 2);
        this.cmdPause = new Command(com.velrerix.Framework.utils.TextLoader.getText(71), null, Command.SCREEN, 3);
        this.cmdStop = new Command(com.velrerix.Framework.utils.TextLoader.getText(72), null, Command.SCREEN, 1);
        this.cmdPlay = new Command(com.velrerix.Framework.utils.TextLoader.getText(70), null, Command.SCREEN, 2);
    }

    /**
     * Under MIDP, removing a command a displayable does not hold is ignored, so this and the other
     * remove methods can run whichever commands are present.
     */
    void removeTextBoxCommands() {
        this.textBox.removeCommand(this.cmdAccept);
        this.textBox.removeCommand(this.cmdDone);
        this.textBox.removeCommand(this.cmdAddDate);
        this.textBox.removeCommand(this.cmdCancelTask);
    }

    /**
     * Takes off the text-editing commands that addBrowseCommands adds, along with help, confirm,
     * cancel and undo.
     */
    void removeCanvasCommands() {
        this.canvas.removeCommand(this.cmdHelp);
        this.canvas.removeCommand(this.cmdHidden);
        this.canvas.removeCommand(this.cmdAddDate);
        this.canvas.removeCommand(this.cmdConfirm);
        this.canvas.removeCommand(this.cmdAccept);
        this.canvas.removeCommand(this.cmdEditText);
        this.canvas.removeCommand(this.cmdFontSize);
        this.canvas.removeCommand(this.cmdTextArea);
        this.canvas.removeCommand(this.cmdTextColor);
        this.canvas.removeCommand(this.cmdCancelTask);
        this.canvas.removeCommand(this.cmdCancelEdit);
        this.canvas.removeCommand(this.cmdUndo);
        this.canvas.removeCommand(this.cmdTextRotateFlip);
    }

    /**
     * Clears the canvas commands that commandAction uses on the strength and task screens.
     */
    void removeBrowseCommands() {
        this.canvas.removeCommand(this.cmdHidden);
        this.canvas.removeCommand(this.cmdAccept);
        this.canvas.removeCommand(this.cmdStrength);
        this.canvas.removeCommand(this.cmdHelp);
        this.canvas.removeCommand(this.cmdCancelTask);
    }

    /**
     * Also removes cmdHidden from the main list and settings form, not only from the canvas.
     */
    void removeListCommands() {
        this.mainList.removeCommand(this.cmdHidden);
        this.settingsForm.removeCommand(this.cmdHidden);
        this.canvas.removeCommand(this.cmdSelect);
        this.canvas.removeCommand(this.cmdBlend);
        this.canvas.removeCommand(this.cmdHelp);
        this.canvas.removeCommand(this.cmdNew);
        this.canvas.removeCommand(this.cmdExit);
        this.canvas.removeCommand(this.cmdUndo);
        this.canvas.removeCommand(this.cmdNextStep);
        this.canvas.removeCommand(this.cmdMorph);
        this.canvas.removeCommand(this.cmdSaveAs);
        this.canvas.removeCommand(this.cmdRemoveAll);
        this.canvas.removeCommand(this.cmdBlend);
        this.canvas.removeCommand(this.cmdUndo);
        this.canvas.removeCommand(this.cmdCancelTask);
    }

    /**
     * Wide sweep that also clears cmdHidden from the main list, settings form and canvas. The
     * hidden back and undo handlers call it before returning to 158 or leaving 681.
     */
    void removeRecordCommands() {
        this.mainList.removeCommand(this.cmdHidden);
        this.settingsForm.removeCommand(this.cmdHidden);
        this.canvas.removeCommand(this.cmdHidden);
        this.canvas.removeCommand(this.cmdSelect);
        this.canvas.removeCommand(this.cmdUndoAll);
        this.canvas.removeCommand(this.cmdUndo);
        this.canvas.removeCommand(this.cmdInsert);
        this.canvas.removeCommand(this.cmdSaveAs);
        this.canvas.removeCommand(this.cmdSendMms);
        this.canvas.removeCommand(this.cmdApplyEdit);
        this.canvas.removeCommand(this.cmdResize);
        this.canvas.removeCommand(this.cmdRotateFlip);
        this.canvas.removeCommand(this.cmdExitEditor);
        this.canvas.removeCommand(this.cmdConfirm);
        this.canvas.removeCommand(this.cmdNextStep);
        this.canvas.removeCommand(this.cmdNew);
        this.canvas.removeCommand(this.cmdExit);
        this.canvas.removeCommand(this.cmdHelp);
        this.canvas.removeCommand(this.cmdTouchUp);
        this.canvas.removeCommand(this.cmdCut);
        this.canvas.removeCommand(this.cmdCrop);
        this.canvas.removeCommand(this.cmdCancelTask);
        this.canvas.removeCommand(this.cmdRetake);
        this.canvas.removeCommand(this.cmdStart);
        this.canvas.removeCommand(this.cmdSize);
    }

    /**
     * Removes the edit command set that addEditCommands builds, plus the recorder and dialog
     * commands.
     */
    void removeEditCommands() {
        this.canvas.removeCommand(this.cmdChoose);
        this.canvas.removeCommand(this.cmdSelect);
        this.canvas.removeCommand(this.cmdSize);
        this.canvas.removeCommand(this.cmdFinish);
        this.canvas.removeCommand(this.cmdExit);
        this.canvas.removeCommand(this.cmdMorph);
        this.canvas.removeCommand(this.cmdInsert);
        this.canvas.removeCommand(this.cmdSendMms);
        this.canvas.removeCommand(this.cmdOpenFile);
        this.canvas.removeCommand(this.cmdSaveAs);
        this.canvas.removeCommand(this.cmdRotateFlip);
        this.canvas.removeCommand(this.cmdView);
        this.canvas.removeCommand(this.cmdSettingsOpen);
        this.canvas.removeCommand(this.cmdConfirm);
        this.canvas.removeCommand(this.cmdAccept);
        this.canvas.removeCommand(this.cmdFullScreen);
        this.canvas.removeCommand(this.cmdFilters);
        this.canvas.removeCommand(this.cmdDetails);
        this.canvas.removeCommand(this.cmdSettings);
        this.canvas.removeCommand(this.cmdAboutApp);
        this.canvas.removeCommand(this.cmdExitEditor);
        this.canvas.removeCommand(this.cmdHelp);
        this.canvas.removeCommand(this.cmdEdit);
        this.canvas.removeCommand(this.cmdClose);
        this.canvas.removeCommand(this.cmdStrength);
        this.canvas.removeCommand(this.cmdStart);
        this.canvas.removeCommand(this.cmdColor);
        this.canvas.removeCommand(this.cmdYes);
        this.canvas.removeCommand(this.cmdNo);
        this.canvas.removeCommand(this.cmdChoose);
        this.canvas.removeCommand(this.cmdPlay);
        this.canvas.removeCommand(this.cmdStop);
        this.canvas.removeCommand(this.cmdPause);
        this.canvas.removeCommand(this.cmdRecord);
        this.canvas.removeCommand(this.cmdUndo);
        this.canvas.removeCommand(this.cmdNew);
        this.canvas.removeCommand(this.cmdBlend);
    }

    /**
     * Removes the edit, text and recorder commands, including cmdUndoAll and cmdCancelEdit.
     */
    void removeEditorCommands() {
        this.canvas.removeCommand(this.cmdChoose);
        this.canvas.removeCommand(this.cmdPlay);
        this.canvas.removeCommand(this.cmdSelect);
        this.canvas.removeCommand(this.cmdClose);
        this.canvas.removeCommand(this.cmdSize);
        this.canvas.removeCommand(this.cmdFinish);
        this.canvas.removeCommand(this.cmdSendMms);
        this.canvas.removeCommand(this.cmdAddDate);
        this.canvas.removeCommand(this.cmdEdit);
        this.canvas.removeCommand(this.cmdFontSize);
        this.canvas.removeCommand(this.cmdTextArea);
        this.canvas.removeCommand(this.cmdTextColor);
        this.canvas.removeCommand(this.cmdTextColor);
        this.canvas.removeCommand(this.cmdCancelTask);
        this.canvas.removeCommand(this.cmdConfirm);
        this.canvas.removeCommand(this.cmdStrength);
        this.canvas.removeCommand(this.cmdHelp);
        this.canvas.removeCommand(this.cmdUndo);
        this.canvas.removeCommand(this.cmdUndoAll);
        this.canvas.removeCommand(this.cmdOpenFile);
        this.canvas.removeCommand(this.cmdSaveAs);
        this.canvas.removeCommand(this.cmdRotateFlip);
        this.canvas.removeCommand(this.cmdView);
        this.canvas.removeCommand(this.cmdFullScreen);
        this.canvas.removeCommand(this.cmdFilters);
        this.canvas.removeCommand(this.cmdDetails);
        this.canvas.removeCommand(this.cmdSettings);
        this.canvas.removeCommand(this.cmdAboutApp);
        this.canvas.removeCommand(this.cmdExitEditor);
        this.canvas.removeCommand(this.cmdCancelEdit);
        this.canvas.removeCommand(this.cmdInsert);
        this.canvas.removeCommand(this.cmdStart);
        this.canvas.removeCommand(this.cmdColor);
        this.canvas.removeCommand(this.cmdStop);
        this.canvas.removeCommand(this.cmdPause);
        this.canvas.removeCommand(this.cmdRecord);
        this.canvas.removeCommand(this.cmdChoose);
    }

    /**
     * Adds the text-editing commands. Under MIDP, adding a command that is already present has no
     * effect, so repeat calls are harmless.
     */
    void addBrowseCommands() {
        this.canvas.removeCommand(this.cmdInsert);
        this.canvas.addCommand(this.cmdHelp);
        // Cancel-edit is offered only while the session is unchanged, the opposite of the undo
        // rule in addEditCommands.
        if (this.session.isChanged()) {
            this.canvas.removeCommand(this.cmdCancelEdit);
        } else {
            this.canvas.addCommand(this.cmdCancelEdit);
        }
        this.canvas.addCommand(this.cmdEditText);
        this.canvas.addCommand(this.cmdFontSize);
        this.canvas.addCommand(this.cmdTextColor);
        this.canvas.addCommand(this.cmdTextArea);
        this.canvas.addCommand(this.cmdTextRotateFlip);
    }

    void addEditCommands() {
        // Centre icon 1 while a layer is active, otherwise icon 3.
        if (this.session.layer.isLayerActive()) {
            this.canvas.setCenterKeyIcon(this.loadCenterIcon(1));
        } else {
            this.canvas.setCenterKeyIcon(this.loadCenterIcon(3));
        }
        this.canvas.addCommand(this.cmdOpenFile);
        this.canvas.addCommand(this.cmdHelp);
        this.canvas.addCommand(this.cmdSaveAs);
        this.canvas.addCommand(this.cmdRotateFlip);
        // The view command is offered only when the image exceeds 130 pixels in either dimension.
        if (this.session.width <= THUMB_MAX_WIDTH && this.session.height <= THUMB_MAX_HEIGHT) {
            this.canvas.removeCommand(this.cmdView);
        } else {
            this.canvas.addCommand(this.cmdView);
        }
        this.canvas.addCommand(this.cmdClose);
        this.canvas.addCommand(this.cmdFullScreen);
        this.canvas.addCommand(this.cmdInsert);
        this.canvas.addCommand(this.cmdSendMms);
        this.canvas.addCommand(this.cmdEdit);
        this.canvas.addCommand(this.cmdFilters);
        this.canvas.addCommand(this.cmdDetails);
        this.canvas.addCommand(this.cmdExitEditor);
        this.canvas.removeCommand(this.cmdHidden);
        // Undo is offered only after the session has changed.
        if (this.session.isChanged()) {
            this.canvas.addCommand(this.cmdUndo);
        } else {
            this.canvas.removeCommand(this.cmdUndo);
        }
    }

    /**
     * Adds the commands whose handlers record the current screen before moving to 749 or 751.
     */
    public void addPlaybackCommands() {
        this.canvas.addCommand(this.cmdNew);
        this.canvas.addCommand(this.cmdHelp);
        this.canvas.addCommand(this.cmdExit);
    }

    /**
     * Reads the whole file into an array sized from fileSize. readFully either fills it or throws,
     * and both paths close the connection and stream.
     */
    public byte[] readFileBytes(String url) throws Exception {
        FileConnection fileConnection = (FileConnection)Connector.open(url);
        DataInputStream dataInputStream = fileConnection.openDataInputStream();
        byte[] bytes = new byte[(int)fileConnection.fileSize()];
        try {
            dataInputStream.readFully(bytes);
            fileConnection.close();
            dataInputStream.close();
            return bytes;
        }
        catch (Exception exception) {
            fileConnection.close();
            dataInputStream.close();
            throw exception;
        }
    }

    /**
     * Builds the first 11 characters of Date.toString, then the hour and minute without zero
     * padding. Example: 9 hours 5 minutes adds "9:5".
     */
    public String formatDateTime() {
        Calendar calendar = null;
        StringBuffer stringBuffer = new StringBuffer(30);
        try {
            new Date();
            Calendar now = Calendar.getInstance();
            calendar = Calendar.getInstance();
            // The second calendar gets now's month, day and year, so its time is the current time.
            calendar.set(Calendar.MONTH, now.get(Calendar.MONTH));
            calendar.set(Calendar.DATE, now.get(Calendar.DATE));
            calendar.set(Calendar.YEAR, now.get(Calendar.YEAR));
            stringBuffer.append(calendar.getTime().toString().substring(0, 11));
            stringBuffer.append(now.get(Calendar.HOUR_OF_DAY));
            stringBuffer.append(":");
            stringBuffer.append(now.get(Calendar.MINUTE));
            return stringBuffer.toString();
        }
        catch (RuntimeException runtimeException) {
            throw runtimeException;
        }
    }

    /**
     * offerUndo adds undo, and retake is added only when cameraMode is 0.
     */
    public void addMenuCommands(boolean offerUndo) {
        this.canvas.addCommand(this.cmdNew);
        this.canvas.addCommand(this.cmdNextStep);
        this.canvas.addCommand(this.cmdExit);
        if (offerUndo) {
            this.canvas.addCommand(this.cmdUndo);
        }
        if (this.cameraMode == 0) {
            this.canvas.addCommand(this.cmdRetake);
        }
    }

    public void commandAction(javax.microedition.lcdui.Command command, Displayable displayable) {
        try {
            // Once the screen code is below 0 the run loop has stopped, so commands are ignored.
            // Each branch below matches one command by reference and moves the screen only from
            // the screens it names, so a command pressed elsewhere does nothing. Exceptions are
            // caught and dropped at the end.
            if (EditorEngine.currentScreen < 0) {
                return;
            }
            if (command == this.cmdConfirm) {
                switch (EditorEngine.currentScreen) {
                    // On 348, confirm resets the centre icon, removes the confirm and hidden
                    // commands and returns to 419.
                    case 348: {
                        this.canvas.repaintIfReady();
                        this.canvas.setCenterKeyIcon(this.loadCenterIcon(3));
                        this.canvas.removeCommand(this.cmdConfirm);
                        this.canvas.removeCommand(this.cmdHidden);
                        EditorEngine.advanceState((short)419, (short)348);
                        break;
                    }
                    case 669: {
                        EditorEngine.advanceState((short)665, (short)669);
                        EditorEngine.display.setCurrent(this.canvas);
                        break;
                    }
                    case 682: {
                        EditorEngine.advanceState((short)727, (short)682);
                        EditorEngine.display.setCurrent(this.canvas);
                        break;
                    }
                    case 698: {
                        // The list commands are removed before leaving 698 for 828.
                        this.removeListCommands();
                        EditorEngine.advanceState((short)828, (short)698);
                        EditorEngine.display.setCurrent(this.canvas);
                        break;
                    }
                    case 702: {
                        EditorEngine.advanceState((short)703, (short)702);
                        EditorEngine.display.setCurrent(this.canvas);
                        break;
                    }
                    case 705: {
                        EditorEngine.advanceState((short)707, (short)705);
                        EditorEngine.display.setCurrent(this.canvas);
                        break;
                    }
                    default:
                        break;
                }
            } else if (command == this.cmdAccept) {
                switch (EditorEngine.currentScreen) {
                    case 7: {
                        // The please-wait form is shown only if the move from 7 succeeded, so a
                        // late press on another screen shows nothing.
                        if (EditorEngine.advanceState((short)233, (short)7)) {
                            this.settingsForm.showPleaseWait();
                        }
                        break;
                    }
                    case 40: {
                        EditorEngine.advanceState((short)83, (short)40);
                        EditorEngine.display.setCurrent(this.canvas);
                        break;
                    }
                    case 41: {
                        EditorEngine.advanceState((short)84, (short)41);
                        EditorEngine.display.setCurrent(this.canvas);
                        break;
                    }
                    case 77: {
                        EditorEngine.advanceState((short)75, (short)77);
                        EditorEngine.display.setCurrent(this.canvas);
                        break;
                    }
                    case 734: {
                        // These flags decide where the hidden back command goes from 734 and 735:
                        // 836 once accepted, otherwise 416.
                        this.proceedConfirmed = true;
                        EditorEngine.advanceState((short)732, (short)734);
                        break;
                    }
                    case 735: {
                        this.lockedFlag = true;
                        EditorEngine.advanceState((short)733, (short)735);
                        break;
                    }
                    default:
                        break;
                }
            } else if (command == this.cmdHidden) {
                if (EditorEngine.currentScreen == 645) {
                    // At 645 the back target depends on recordTarget: 644 clears blueboxMode and
                    // the record commands, 698 clears morphMode, and both return to 158. Any other
                    // value does nothing.
                    switch (EditorEngine.recordTarget) {
                        case 644: {
                            this.removeRecordCommands();
                            this.blueboxMode = false;
                            EditorEngine.advanceState((short)158, EditorEngine.currentScreen);
                            break;
                        }
                        case 698: {
                            this.morphMode = false;
                            EditorEngine.advanceState((short)158, EditorEngine.currentScreen);
                            break;
                        }
                        default:
                            break;
                    }
                } else {
                    switch (EditorEngine.currentScreen) {
                        case 7: {
                            this.session.clearAnchor();
                            this.canvas.removeCommand(this.cmdHidden);
                            EditorEngine.advanceState((short)414, (short)7);
                            break;
                        }
                        case 15: {
                            // From 15, back goes to 681 in bluebox mode and to 130 otherwise.
                            EditorEngine.advanceState(this.blueboxMode ? (short)681 : (short)130, (short)15);
                            EditorEngine.display.setCurrent(this.canvas);
                            break;
                        }
                        case 27: {
                            EditorEngine.advanceState((short)417, (short)27);
                            break;
                        }
                        case 31: {
                            EditorEngine.advanceState((short)709, (short)31);
                            EditorEngine.display.setCurrent(this.canvas);
                            break;
                        }
                        case 77: {
                            EditorEngine.advanceState((short)86, (short)77);
                            break;
                        }
                        case 348: {
                            this.canvas.setCenterKeyIcon(this.loadCenterIcon(3));
                            this.canvas.removeCommand(this.cmdConfirm);
                            this.canvas.removeCommand(this.cmdHidden);
                            EditorEngine.advanceState((short)419, (short)348);
                            break;
                        }
                        case 637: {
                            EditorEngine.advanceState((short)417, (short)637);
                            break;
                        }
                        case 647: {
                            this.removeRecordCommands();
                            this.blueboxMode = false;
                            EditorEngine.advanceState((short)158, (short)647);
                            break;
                        }
                        case 667: {
                            EditorEngine.advanceState((short)676, (short)667);
                            EditorEngine.display.setCurrent(this.canvas);
                            break;
                        }
                        case 668: {
                            EditorEngine.advanceState((short)739, (short)668);
                            EditorEngine.display.setCurrent(this.canvas);
                            break;
                        }
                        case 688: {
                            EditorEngine.advanceState((short)681, (short)688);
                            EditorEngine.display.setCurrent(this.canvas);
                            break;
                        }
                        case 693: {
                            EditorEngine.advanceState((short)419, (short)693);
                            break;
                        }
                        case 734: {
                            if (this.proceedConfirmed) {
                                EditorEngine.advanceState((short)836, (short)734);
                                break;
                            }
                            EditorEngine.advanceState((short)416, (short)734);
                            break;
                        }
                        case 735: {
                            if (this.lockedFlag) {
                                EditorEngine.advanceState((short)836, (short)735);
                                break;
                            }
                            EditorEngine.advanceState((short)416, (short)735);
                            break;
                        }
                        case 749: {
                            // Returns to the screens that cmdNew and cmdExit recorded before
                            // opening 749 and 751.
                            EditorEngine.advanceState(EditorEngine.playbackFrom, (short)749);
                            EditorEngine.display.setCurrent(this.canvas);
                            break;
                        }
                        case 751: {
                            EditorEngine.advanceState(EditorEngine.playbackReturn, (short)751);
                            EditorEngine.display.setCurrent(this.canvas);
                            break;
                        }
                        case 753: {
                            EditorEngine.advanceState((short)5, (short)753);
                            EditorEngine.display.setCurrent(this.canvas);
                            break;
                        }
                        // All recorder screens from 763 to 779 listed here go back to 769.
                        case 763: {
                            EditorEngine.advanceState((short)769, (short)763);
                            break;
                        }
                        case 764: {
                            EditorEngine.advanceState((short)769, (short)764);
                            break;
                        }
                        case 765: {
                            EditorEngine.advanceState((short)769, (short)765);
                            break;
                        }
                        case 767: {
                            EditorEngine.advanceState((short)769, (short)767);
                            break;
                        }
                        case 772: {
                            EditorEngine.advanceState((short)769, (short)772);
                            break;
                        }
                        case 774: {
                            EditorEngine.advanceState((short)769, (short)774);
                            break;
                        }
                        case 776: {
                            EditorEngine.advanceState((short)769, (short)776);
                            break;
                        }
                        case 779: {
                            EditorEngine.advanceState((short)769, (short)779);
                            break;
                        }
                        default:
                            break;
                    }
                }
            } else if (command == this.cmdCancelTask) {
                // Known screens first move to their return screen and then ask the worker to
                // cancel; any other screen only asks for the cancel. Each case then puts the
                // canvas on the display.
                switch (EditorEngine.currentScreen) {
                    case 5: {
                        EditorEngine.advanceState((short)86, (short)5);
                        EditorEngine.worker.requestCancel();
                        if (EditorEngine.display.getCurrent() != this.canvas) {
                            EditorEngine.display.setCurrent(this.canvas);
                        }
                        break;
                    }
                    case 6: {
                        EditorEngine.advanceState((short)38, (short)6);
                        EditorEngine.worker.requestCancel();
                        if (EditorEngine.display.getCurrent() != this.canvas) {
                            EditorEngine.display.setCurrent(this.canvas);
                        }
                        break;
                    }
                    case 8: {
                        EditorEngine.advanceState((short)38, (short)8);
                        EditorEngine.worker.requestCancel();
                        if (EditorEngine.display.getCurrent() != this.canvas) {
                            EditorEngine.display.setCurrent(this.canvas);
                        }
                        break;
                    }
                    case 9: {
                        EditorEngine.advanceState((short)38, (short)9);
                        EditorEngine.worker.requestCancel();
                        if (EditorEngine.display.getCurrent() != this.canvas) {
                            EditorEngine.display.setCurrent(this.canvas);
                        }
                        break;
                    }
                    case 15: {
                        EditorEngine.advanceState((short)38, (short)15);
                        EditorEngine.worker.requestCancel();
                        if (EditorEngine.display.getCurrent() != this.canvas) {
                            EditorEngine.display.setCurrent(this.canvas);
                        }
                        break;
                    }
                    case 16: {
                        EditorEngine.advanceState((short)38, (short)16);
                        EditorEngine.worker.requestCancel();
                        if (EditorEngine.display.getCurrent() != this.canvas) {
                            EditorEngine.display.setCurrent(this.canvas);
                        }
                        break;
                    }
                    case 42: {
                        EditorEngine.advanceState((short)86, (short)42);
                        EditorEngine.worker.requestCancel();
                        if (EditorEngine.display.getCurrent() != this.canvas) {
                            EditorEngine.display.setCurrent(this.canvas);
                        }
                        break;
                    }
                    case 171: {
                        EditorEngine.advanceState((short)72, (short)171);
                        EditorEngine.worker.requestCancel();
                        if (EditorEngine.display.getCurrent() != this.canvas) {
                            EditorEngine.display.setCurrent(this.canvas);
                        }
                        break;
                    }
                    case 624: {
                        EditorEngine.advanceState((short)38, (short)624);
                        EditorEngine.worker.requestCancel();
                        if (EditorEngine.display.getCurrent() != this.canvas) {
                            EditorEngine.display.setCurrent(this.canvas);
                        }
                        break;
                    }
                    default: {
                        EditorEngine.worker.requestCancel();
                        if (EditorEngine.display.getCurrent() != this.canvas) {
                            EditorEngine.display.setCurrent(this.canvas);
                        }
                        break;
                    }
                }
            } else if (command == this.cmdExitEditor) {
                // Exit is requested from any screen, and the move to 640 is unconditional. Only
                // screen 2 also sets overwriteFlag.
                this.exitRequested = true;
                if (EditorEngine.currentScreen == 2) {
                    this.overwriteFlag = true;
                }
                EditorEngine.advanceState((short)640, EditorEngine.currentScreen);
            } else if (command == this.cmdUndoAll) {
                // Undo-all acts only on screen 2.
                EditorEngine.advanceState((short)270, (short)2);
            } else if (command == this.cmdUndo) {
                switch (EditorEngine.currentScreen) {
                    case 2: {
                        EditorEngine.advanceState((short)161, (short)2);
                        if (EditorEngine.display.getCurrent() != this.canvas) {
                            EditorEngine.display.setCurrent(this.canvas);
                        }
                        break;
                    }
                    case 667: {
                        EditorEngine.advanceState((short)392, (short)667);
                        if (EditorEngine.display.getCurrent() != this.canvas) {
                            EditorEngine.display.setCurrent(this.canvas);
                        }
                        break;
                    }
                    case 668: {
                        EditorEngine.advanceState((short)256, (short)668);
                        if (EditorEngine.display.getCurrent() != this.canvas) {
                            EditorEngine.display.setCurrent(this.canvas);
                        }
                        break;
                    }
                    case 669: {
                        EditorEngine.advanceState((short)255, (short)669);
                        if (EditorEngine.display.getCurrent() != this.canvas) {
                            EditorEngine.display.setCurrent(this.canvas);
                        }
                        break;
                    }
                    case 701: {
                        // Leaving 701 clears previewShown unless keepOpen is set.
                        if (!this.keepOpen) {
                            this.previewShown = false;
                        }
                        EditorEngine.advanceState((short)828, (short)701);
                        if (EditorEngine.display.getCurrent() != this.canvas) {
                            EditorEngine.display.setCurrent(this.canvas);
                        }
                        break;
                    }
                    default:
                        // From 681 the target is 277 with an active layer, 642 in crop mode,
                        // otherwise 828. If 681 is not current, the chain tries 7 to 229, 5 to 86
                        // and 42 to 340 or 86. Only when all of these fail and morph mode is on
                        // does it try 707 to 712. At most one move succeeds, because each expects
                        // a different screen.
                        if (EditorEngine.advanceState(this.session.layer.isLayerActive() ? (short)277 : this.cropMode ? (short)642 : (short)828, (short)681)) {
                            this.canvas.setCenterKeyIcon(this.loadCenterIcon(3));
                            this.removeRecordCommands();
                        } else if (!EditorEngine.advanceState((short)229, (short)7) && !EditorEngine.advanceState((short)86, (short)5)
                                && !EditorEngine.advanceState(this.session.textBox.useImage ? (short)340 : (short)86, (short)42) && this.morphMode) {
                            EditorEngine.advanceState((short)712, (short)707);
                        }
                        if (EditorEngine.display.getCurrent() != this.canvas) {
                            EditorEngine.display.setCurrent(this.canvas);
                        }
                        break;
                }
            } else if (command == this.cmdCancelEdit) {
                switch (EditorEngine.currentScreen) {
                    case 5: {
                        EditorEngine.advanceState((short)86, (short)5);
                        EditorEngine.display.setCurrent(this.canvas);
                        break;
                    }
                    case 42: {
                        EditorEngine.advanceState((short)86, (short)42);
                        EditorEngine.display.setCurrent(this.canvas);
                        break;
                    }
                    default:
                        break;
                }
            } else if (command == this.cmdSettingsOpen) {
                switch (EditorEngine.currentScreen) {
                    case 2: {
                        EditorEngine.advanceState((short)386, (short)2);
                        EditorEngine.display.setCurrent(this.canvas);
                        break;
                    }
                    case 6: {
                        EditorEngine.advanceState((short)105, (short)6);
                        EditorEngine.display.setCurrent(this.canvas);
                        break;
                    }
                    default:
                        break;
                }
            } else if (command == this.cmdEditText) {
                // The text commands act only from screen 5; the rotate-flip text command also
                // accepts 42.
                EditorEngine.advanceState((short)74, (short)5);
            } else if (command == this.cmdEdit) {
                EditorEngine.advanceState((short)386, (short)2);
            } else if (command == this.cmdFilters) {
                EditorEngine.advanceState((short)105, (short)2);
            } else if (command == this.cmdDetails) {
                EditorEngine.advanceState((short)130, (short)2);
            } else if (command == this.cmdHelp) {
                // Moves only from 607, to 607 or 606 depending on saveAsFlag. helpRequested makes
                // run re-show the screen.
                EditorEngine.advanceState(this.saveAsFlag ? (short)607 : (short)606, (short)607);
                this.helpRequested = true;
            } else if (command == this.cmdOpenFile) {
                // editDone is set and the move to 450 is unconditional, whatever screen is
                // current.
                this.editDone = true;
                this.canvas.setCenterKeyIcon(this.loadCenterIcon(3));
                EditorEngine.advanceState((short)450, EditorEngine.currentScreen);
            } else if (command == this.cmdTextColor) {
                EditorEngine.advanceState((short)79, (short)5);
                if (EditorEngine.display.getCurrent() != this.canvas) {
                    EditorEngine.display.setCurrent(this.canvas);
                }
            } else if (command == this.cmdTextRotateFlip) {
                // Tries from 5 first and then from 42; useImage picks 758 over 753.
                if (!EditorEngine.advanceState(this.session.textBox.useImage ? (short)758 : (short)753, (short)5)) {
                    EditorEngine.advanceState(this.session.textBox.useImage ? (short)758 : (short)753, (short)42);
                }
            } else if (command == this.cmdTextArea) {
                EditorEngine.advanceState((short)80, (short)5);
                if (EditorEngine.display.getCurrent() != this.canvas) {
                    EditorEngine.display.setCurrent(this.canvas);
                }
            } else if (command == this.cmdFontSize) {
                EditorEngine.advanceState((short)87, (short)5);
            } else if (command == this.cmdSaveAs) {
                // Save-as restarts at page 0 with overwrite off, from any screen.
                this.selectedPage = 0;
                this.overwriteFlag = false;
                EditorEngine.advanceState((short)349, EditorEngine.currentScreen);
            } else if (command == this.cmdSendMms) {
                EditorEngine.advanceState((short)444, EditorEngine.currentScreen);
            } else if (command == this.cmdInsert) {
                EditorEngine.advanceState((short)355, EditorEngine.currentScreen);
            } else if (command == this.cmdRotateFlip) {
                EditorEngine.advanceState((short)620, EditorEngine.currentScreen);
            } else if (command == this.cmdChoose) {
                // Choose acts only on the four recorder screens listed and moves to 787.
                if (EditorEngine.currentScreen == 774 || EditorEngine.currentScreen == 779 || EditorEngine.currentScreen == 776 || EditorEngine.currentScreen == 778) {
                    EditorEngine.advanceState((short)787, EditorEngine.currentScreen);
                }
            } else if (command == this.cmdStrength) {
                EditorEngine.advanceState((short)97, (short)7);
            } else if (command == this.cmdView) {
                EditorEngine.advanceState((short)623, EditorEngine.currentScreen);
            } else if (command == this.cmdAddDate) {
                EditorEngine.advanceState((short)78, (short)77);
            } else if (command == this.cmdFullScreen) {
                EditorEngine.advanceState((short)70, (short)2);
                if (EditorEngine.display.getCurrent() != this.canvas) {
                    EditorEngine.display.setCurrent(this.canvas);
                }
            } else if (command == this.cmdFinish) {
                switch (EditorEngine.currentScreen) {
                    case 667: {
                        EditorEngine.advanceState((short)676, (short)667);
                        break;
                    }
                    case 668: {
                        EditorEngine.advanceState((short)739, (short)668);
                        break;
                    }
                    default:
                        break;
                }
            } else if (command == this.cmdColor) {
                switch (EditorEngine.currentScreen) {
                    case 667: {
                        EditorEngine.advanceState((short)677, (short)667);
                        EditorEngine.display.setCurrent(this.canvas);
                        break;
                    }
                    case 668: {
                        EditorEngine.advanceState((short)674, (short)668);
                        EditorEngine.display.setCurrent(this.canvas);
                        break;
                    }
                    default:
                        break;
                }
            } else if (command == this.cmdSize) {
                switch (EditorEngine.currentScreen) {
                    case 667: {
                        EditorEngine.advanceState((short)678, (short)667);
                        this.settingsForm.showPleaseWait();
                        break;
                    }
                    case 668: {
                        EditorEngine.advanceState((short)675, (short)668);
                        this.settingsForm.showPleaseWait();
                        break;
                    }
                    case 669: {
                        EditorEngine.advanceState((short)673, (short)669);
                        this.settingsForm.showPleaseWait();
                        break;
                    }
                    default:
                        break;
                }
            } else if (command == this.cmdResize) {
                EditorEngine.advanceState((short)280, EditorEngine.currentScreen);
            } else if (command == this.cmdApplyEdit) {
                EditorEngine.advanceState((short)687, EditorEngine.currentScreen);
            } else if (command == this.cmdNextStep) {
                // Tries 701 to 704 or 702 by keepOpen, then 2 to 682, then, in crop mode only, 681
                // to 683. The second check moves 681 to 657 and shows the canvas only when that
                // fails. Example: in crop mode on 681 the first chain moves to 683, so the 657
                // check fails and the canvas is shown.
                if (!EditorEngine.advanceState(this.keepOpen ? (short)704 : (short)702, (short)701) && !EditorEngine.advanceState((short)682, (short)2) && this.cropMode) {
                    EditorEngine.advanceState((short)683, (short)681);
                }
                if (!EditorEngine.advanceState((short)657, (short)681)) {
                    EditorEngine.display.setCurrent(this.canvas);
                }
            } else if (command == this.cmdNew) {
                // The current screen is recorded before leaving, so back from 749 returns here;
                // cmdExit does the same with 751.
                EditorEngine.playbackFrom = EditorEngine.currentScreen;
                EditorEngine.advanceState((short)749, EditorEngine.currentScreen);
            } else if (command == this.cmdExit) {
                EditorEngine.playbackReturn = EditorEngine.currentScreen;
                EditorEngine.advanceState((short)751, EditorEngine.currentScreen);
            } else if (command == this.cmdCut) {
                // Cut and crop act only on screen 2. With a selection they go to 791 or 790,
                // without one both go to 628. Crop also clears the refresh flag first.
                if (this.session.isSelecting()) {
                    EditorEngine.advanceState((short)791, (short)2);
                    EditorEngine.display.setCurrent(this.canvas);
                } else {
                    EditorEngine.advanceState((short)628, (short)2);
                }
            } else if (command == this.cmdCrop) {
                if (this.session.isSelecting()) {
                    this.clearRefresh();
                    EditorEngine.advanceState((short)790, (short)2);
                    EditorEngine.display.setCurrent(this.canvas);
                } else {
                    EditorEngine.advanceState((short)628, (short)2);
                }
            } else if (command == this.cmdTouchUp) {
                this.canvas.removeCommand(this.cmdUndoAll);
                // Back from touch-up is set to screen 2, and undo-all is taken off the canvas
                // first.
                EditorEngine.backScreen = 2;
                EditorEngine.advanceState((short)611, EditorEngine.currentScreen);
                if (EditorEngine.display.getCurrent() != this.canvas) {
                    EditorEngine.display.setCurrent(this.canvas);
                }
            } else if (command == this.cmdRetake) {
                EditorEngine.advanceState((short)649, (short)681);
                if (EditorEngine.display.getCurrent() != this.canvas) {
                    EditorEngine.display.setCurrent(this.canvas);
                }
            } else if (command == this.cmdSelect) {
                EditorEngine.advanceState((short)662, (short)661);
                if (EditorEngine.display.getCurrent() != this.canvas) {
                    EditorEngine.display.setCurrent(this.canvas);
                }
            } else if (command == this.cmdBlend) {
                EditorEngine.advanceState((short)715, EditorEngine.currentScreen);
            } else if (command == this.cmdMorph) {
                this.canvas.setCenterKeyIcon(this.loadCenterIcon(3));
                // Morph sets both brush opacity and alpha to 50 and clears the anchor before
                // moving to 718 from any screen.
                this.brushOpacity = 50;
                this.brushAlpha = this.brushOpacity;
                this.session.clearAnchor();
                EditorEngine.advanceState((short)718, EditorEngine.currentScreen);
                if (EditorEngine.display.getCurrent() != this.canvas) {
                    EditorEngine.display.setCurrent(this.canvas);
                }
            } else if (command == this.cmdClose) {
                // Close sets renameFlag and acts only from screen 2.
                this.renameFlag = true;
                EditorEngine.advanceState((short)452, (short)2);
            } else if (command == this.cmdRemoveAll) {
                EditorEngine.advanceState((short)711, (short)707);
                if (EditorEngine.display.getCurrent() != this.canvas) {
                    EditorEngine.display.setCurrent(this.canvas);
                }
            } else if (command == this.cmdRecord) {
                // From 764 recording starts at 765 and gets stop, pause and the hidden back
                // command. From 772 it resumes at 770 with stop and pause. In both cases the
                // record command is removed.
                if (EditorEngine.advanceState((short)765, (short)764)) {
                    this.canvas.setCenterKeyIcon(this.loadCenterIcon(8));
                    this.canvas.removeCommand(this.cmdRecord);
                    this.canvas.addCommand(this.cmdStop);
                    this.canvas.addCommand(this.cmdPause);
                    this.canvas.addCommand(this.cmdHidden);
                } else if (EditorEngine.advanceState((short)770, (short)772)) {
                    this.canvas.setCenterKeyIcon(this.loadCenterIcon(8));
                    this.canvas.addCommand(this.cmdPause);
                    this.canvas.removeCommand(this.cmdRecord);
                    this.canvas.addCommand(this.cmdStop);
                }
                if (EditorEngine.display.getCurrent() != this.canvas) {
                    EditorEngine.display.setCurrent(this.canvas);
                }
            } else if (command == this.cmdPause) {
                // Pause moves 767 to 771 or, failing that, 776 to 778.
                if (!EditorEngine.advanceState((short)771, (short)767)) {
                    EditorEngine.advanceState((short)778, (short)776);
                }
                if (EditorEngine.display.getCurrent() != this.canvas) {
                    EditorEngine.display.setCurrent(this.canvas);
                }
            } else if (command == this.cmdStop) {
                // Stop clears the refresh flag and moves to 773 from any screen.
                this.clearRefresh();
                EditorEngine.advanceState((short)773, EditorEngine.currentScreen);
                if (EditorEngine.display.getCurrent() != this.canvas) {
                    EditorEngine.display.setCurrent(this.canvas);
                }
            } else if (command == this.cmdPlay) {
                this.clearRefresh();
                // Play moves 774 to 775 or, failing that, 779 to 780, after clearing the refresh
                // flag.
                if (!EditorEngine.advanceState((short)775, (short)774)) {
                    EditorEngine.advanceState((short)780, (short)779);
                }
                if (EditorEngine.display.getCurrent() != this.canvas) {
                    EditorEngine.display.setCurrent(this.canvas);
                }
            }
        }
        catch (Exception exception) {}
    }

    /**
     * Returns the platform centre-key icon for iconId and, as a side effect, sets centerKeyPressed
     * true for id 5 and false for every other id.
     */
    public char loadCenterIcon(int iconId) {
        if (iconId == 5) {
            this.setCenterKeyPressed(true);
        } else {
            this.setCenterKeyPressed(false);
        }
        return Resource.getCenterKeyIcon(iconId);
    }

    public void setCenterKeyPressed(boolean pressed) {
        this.centerKeyPressed = pressed;
    }

    public boolean isCenterKeyPressed() {
        return this.centerKeyPressed;
    }

    /**
     * Fills both preview images with colour -1. If the session or a preview image is missing, the
     * exception is dropped and the remaining fill is skipped.
     */
    public void redrawBuffers() {
        int color = -1;
        try {
            this.canvas.fillBackground(this.session.previewImage.getGraphics(), color);
            this.canvas.fillBackground(this.session.layer.previewImage.getGraphics(), color);
        }
        catch (Exception exception) {}
    }

    // Moves the thumbnail selection in a grid of three columns and nine items per page.
    public void handleNavigation(short expectedScreen) {
        // FIRE selects the current index in the browser list and moves to 833.
        if (this.canvas.gameAction == Canvas.FIRE) {
            this.browser.fileList.setSelectedIndex(this.menuIndex, true);
            EditorEngine.advanceState((short)833, expectedScreen);
        } else {
            switch (this.canvas.gameAction) {
                case Canvas.UP: {
                    // Up moves back one row of three only outside the first row.
                    if (this.menuIndex > 2) {
                        this.menuIndex -= 3;
                    }
                    // menuPage is the index rounded down to a multiple of 9. Example: index 13
                    // gives page start 9.
                    this.menuPage = this.menuIndex / 9 * 9;
                    break;
                }
                case Canvas.LEFT: {
                    if (this.menuIndex > 0) {
                        --this.menuIndex;
                    }
                    this.menuPage = this.menuIndex / 9 * 9;
                    break;
                }
                case Canvas.RIGHT: {
                    // Right moves forward only while a next name exists.
                    if (this.menuIndex < this.browser.fileNames.length - 1) {
                        ++this.menuIndex;
                    }
                    this.menuPage = this.menuIndex / 9 * 9;
                    break;
                }
                case Canvas.DOWN: {
                    // Down moves only when three more items follow. Example: with 10 names, index
                    // 6 moves to 9, but index 7 stays.
                    if (this.menuIndex < this.browser.fileNames.length - 3) {
                        this.menuIndex += 3;
                    }
                    this.menuPage = this.menuIndex / 9 * 9;
                    break;
                }
                default:
                    break;
            }
        }
        // The title shows the selected file name. An empty fileNames array throws here.
        this.canvas.setTitle(this.browser.fileNames[this.menuIndex]);
        // lastMenuPage is not updated in this method, so it decides only whether a page change
        // asks for a reload through screen 831.
        if (this.lastMenuPage != this.menuPage) {
            this.canvas.imagesLoaded = false;
            EditorEngine.tryAdvance((short)831, expectedScreen);
        }
        // The key state is cleared so the same press is not handled again on the next call.
        this.canvas.lastKeyCode = -1;
        this.canvas.gameAction = -1;
    }

    /**
     * Test-and-clear of the canvas flag: it returns true once for each time screenDrawn is set.
     */
    public boolean consumeRefresh() {
        if (this.canvas.screenDrawn) {
            this.canvas.screenDrawn = false;
            return true;
        }
        return false;
    }

    public void clearRefresh() {
        this.canvas.screenDrawn = false;
    }

    public void enableCommands() {
        this.commandsEnabled = true;
    }

    public void disableCommands() {
        this.commandsEnabled = false;
    }

    public boolean areCommandsEnabled() {
        return this.commandsEnabled;
    }

    /**
     * Resets the timers and recording name, then closes the player, commits the recording, closes
     * the recorder and closes both streams, in that order. All steps share one try, so the first
     * failure skips the rest.
     */
    public void releaseResources() {
        try {
            this.recordingName = com.velrerix.Framework.utils.TextLoader.getText(204);
            this.timerState = (byte)0;
            this.savedMinutes = 0;
            this.savedSeconds = 0;
            this.recordMinutes = 0;
            this.recordSeconds = 0;
            if (this.player != null) {
                this.player.close();
            }
            if (this.recordControl != null) {
                this.recordControl.commit();
            }
            if (this.recordPlayer != null) {
                this.recordPlayer.close();
            }
            if (this.readStream != null) {
                this.readStream.close();
            }
            if (this.outputStream != null) {
                this.outputStream.close();
            }
        }
        catch (Exception exception) {}
    }

    public void setOutputName(String name) {
        this.outputName = name;
    }

    /**
     * Empties the settings form and drops headerItem. dialogOpen is cleared, so getStateCode no
     * longer returns 7 for it. It always returns true.
     */
    public boolean clearForm() {
        this.dialogOpen = false;
        this.settingsForm.deleteAll();
        this.headerItem = null;
        return true;
    }

    public void clearTextBuffer() {
        this.textBuffer.delete(0, this.textBuffer.length());
    }

    /**
     * Returns the whole buffer, not just the added text. Example: after clearTextBuffer, appending
     * "a" and then "b" returns "ab".
     */
    public String appendText(String text) {
        return this.textBuffer.append(text).toString();
    }

    /**
     * Deletes the four files written elsewhere: tempMMS.jpg, camera.jpg, the recording and
     * pallet.jpg. The first three connections are closed in line; the last is closed by finally,
     * which also closes whichever connection is open when an exception propagates.
     */
    public void deleteTempFiles() throws Exception {
        FileConnection fileConnection = null;
        try {
            fileConnection = (FileConnection)Connector.open("file:///0:/tempMMS.jpg");
            if (fileConnection.exists()) {
                fileConnection.delete();
            }
            fileConnection.close();
            fileConnection = (FileConnection)Connector.open("file:///0:/camera.jpg");
            if (fileConnection.exists()) {
                fileConnection.delete();
            }
            fileConnection.close();
            fileConnection = (FileConnection)Connector.open("file:///" + this.picturesFolder + "/audio.amr");
            if (fileConnection.exists()) {
                fileConnection.delete();
            }
            fileConnection.close();
            fileConnection = (FileConnection)Connector.open("file:///0:/pallet.jpg");
            if (fileConnection.exists()) {
                fileConnection.delete();
            }
        }
        catch (Exception exception) {
            throw exception;
        }
        finally {
            if (fileConnection != null) {
                fileConnection.close();
            }
        }
    }

    /**
     * Moves only when worker.prepare() succeeds. It returns true even if advanceState then fails
     * because the screen has already changed.
     */
    public static boolean tryAdvance(short newState, short previousState) {
        if (EditorEngine.worker.prepare()) {
            EditorEngine.advanceState(newState, previousState);
            return true;
        }
        return false;
    }

    /**
     * Maps the dispatcher result: done goes to nextState, failed goes to 818 and remembers failScreen,
     * cancelled goes to 817 and remembers cancelScreen. Passing -1 for a screen turns that branch off. A
     * negative result does nothing.
     */
    public static void handleWorkerResult(short fromState, short nextState, short failScreen, short cancelScreen) throws Exception {
        try {
            // consumeState yields the latest dispatcher result; a negative value means none is
            // ready.
            byte state = EditorEngine.worker.consumeState();
            if (state > -1) {
                if (state == CommandDispatcher.STATE_DONE) {
                    EditorEngine.advanceState(nextState, fromState);
                } else if (failScreen != -1 && state == CommandDispatcher.STATE_FAILED) {
                    EditorEngine.advanceState((short)818, fromState);
                    // The return screen is recorded even if the move to 818 failed. The cancel
                    // branch does the same for 817.
                    failReturnScreen = failScreen;
                } else if (cancelScreen != -1 && state == CommandDispatcher.STATE_CANCELLED) {
                    EditorEngine.advanceState((short)817, fromState);
                    cancelReturnScreen = cancelScreen;
                }
            }
            return;
        }
        catch (Exception exception) {
            throw exception;
        }
    }

    /**
     * Commits and stops the recording before closing the player, then copies the working timer
     * that formatDuration last set into the record slot and closes the file stream. A failure
     * skips the remaining steps.
     */
    public void stopRecording() {
        try {
            this.clearRefresh();
            this.recordControl.commit();
            this.recordControl.stopRecord();
            this.recordPlayer.close();
            this.captureTimer();
            this.outputStream.close();
            this.recordingName = "PE sound";
        }
        catch (Exception exception) {}
    }

    public int computeRecordSeconds() {
        try {
            // Free bytes become kilobytes, 100 KB is reserved, and the rest is multiplied by 1.5
            // and divided by 60, capped at 5. Example: 184,320 bytes is 180 KB, giving (180 - 100)
            // * 1.5 = 120, then 2. Below 100 KB free the result is negative. storageConnection
            // must already be set.
            EditorEngine.recordLimit = (int)((new Long(this.storageConnection.availableSize()).floatValue() / 1024.0f - 100.0f) * 3.0f / 2.0f);
            EditorEngine.recordLimit /= 60;
            if (EditorEngine.recordLimit > 5) {
                EditorEngine.recordLimit = 5;
            }
        }
        catch (RuntimeException runtimeException) {
            throw runtimeException;
        }
        return EditorEngine.recordLimit;
    }

    /**
     * Scales a boxWidth x boxHeight box to a width of newWidth when byWidth is true, or to a
     * height of newHeight otherwise, keeping the ratio. Example: 200x100 at width 50 gives 50x25.
     */
    public void fitSize(int boxWidth, int boxHeight, int newWidth, int newHeight, boolean byWidth) {
        // Both sizes are truncated when stored. Example by height: 200 x 100 at height 30 gives 60
        // x 30. A zero boxHeight gives an infinite ratio.
        float ratio = (float)boxWidth / boxHeight;
        float width;
        float height;
        if (byWidth) {
            width = newWidth;
            height = width / ratio;
        } else {
            height = newHeight;
            width = height * ratio;
        }
        this.scaledWidth = (int)width;
        this.scaledHeight = (int)height;
    }

    /**
     * Delegates to settingsForm, which shows the connection's file name.
     */
    public void loadFromConnection(FileConnection fileConnection) {
        this.settingsForm.showFileName(fileConnection);
    }

    /**
     * Returns the code of the first flag set, checked in this order: frame 3, clip art 4, picture
     * 5, browse 6, dialog 7, bluebox 1, morph 2, else 0. Example: inserting a frame in bluebox
     * mode gives 3.
     */
    public byte getStateCode() {
        if (this.insertingFrame) {
            return 3;
        }
        if (this.insertingClipArt) {
            return 4;
        }
        if (this.insertingPicture) {
            return 5;
        }
        if (this.browseActive) {
            return 6;
        }
        if (this.dialogOpen) {
            return 7;
        }
        if (this.blueboxMode) {
            return 1;
        }
        if (this.morphMode) {
            return 2;
        }
        return 0;
    }

    public CommandDispatcher getWorker() {
        return EditorEngine.worker;
    }

    public Display getDisplay() {
        return EditorEngine.display;
    }

    public boolean isPaused() {
        return this.paused;
    }

    /**
     * While paused, run only sleeps and handles no screens; resume lets it continue on the next
     * wake.
     */
    public void pause() {
        this.paused = true;
    }

    public void resume() {
        this.paused = false;
    }

    /**
     * Test-and-clear: returns true once after setBackFlag(true).
     */
    public boolean consumeBackFlag() {
        if (this.backFlag) {
            this.backFlag = false;
            return true;
        }
        return false;
    }

    public void setBackFlag(boolean backFlag) {
        this.backFlag = backFlag;
    }

    public boolean isFromCamera() {
        return this.fromCamera;
    }

    public void setFromCamera(boolean fromCamera) {
        this.fromCamera = fromCamera;
    }
}
