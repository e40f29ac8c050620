/*
 * Builds one reusable form that serves, in turn, as the resize, filename, info, strength, colour,
 * MMS, options, alert and help screens of the editor. Each show method clears the items and form
 * commands, appends the items for its screen and installs its own item-state listener or key
 * dispatcher. The two commandAction methods turn the pressed command, together with
 * EditorEngine.currentScreen, into a state change through EditorEngine.advanceState.
 * buildMmsMessage fills the message fields that sendMms later addresses, sends and releases.
 * saveSettings and loadSettings keep the options as a six-byte record in the "PEsettings" record
 * store.
 */
package com.velrerix.PhotoEditor;

import com.siemens.mp.io.file.FileConnection;
import com.siemens.mp.lcdui.Canvas;
import com.siemens.mp.lcdui.Command;
import com.siemens.mp.lcdui.Form;
import com.siemens.mp.lcdui.KeyDispatcher;
import com.siemens.mp.wireless.messaging.MessageConnection;
import com.siemens.mp.wireless.messaging.MessagePart;
import com.siemens.mp.wireless.messaging.MultipartMessage;

import com.velrerix.Framework.utils.TextLoader;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

/**
 * The form is its own form-level command listener, its own item command listener and, by default,
 * its own key dispatcher, so the command and key handling below runs for every screen this form
 * shows.
 */
public class PhotoEditorMenu
extends Form
implements CommandListener, ItemCommandListener, KeyDispatcher
{
    
    /**
     * Engine that supplies the display, canvas, session and mode flags; every screen change here
     * is made through EditorEngine's static state methods instead.
     */
    private EditorEngine 			app;
    /**
     * Commands are created once in createCommands and only added or removed afterwards.
     * removeAllCommands names every one of them, so a new command must also be listed there or it
     * will survive screen changes.
     */
    public  Command 				cmdNext;
    public  Command 				cmdBack;
    public  Command 				cmdSend;
    public  Command 				cmdPreviewMms;
    public  Command 				cmdHelp;
    public  Command 				cmdChange;
    public  Command                 cmdMorph;
    public  Command                 cmdAddPoints;
    public  Command                 cmdRecordSound;
    public  Command                 cmdDeleteSound;
    public  Command                 cmdDone;
    public  Command                 cmdSelect;
    public  Command                 cmdToggle;
    public  Command 				cmdChooseSound;
    
    ChoiceGroup				 		viewChoiceGroup;
    ChoiceGroup						sizeGroup;
    ChoiceGroup						blendGroup;
    ChoiceGroup				 		formatGroup;
    ChoiceGroup						resolutionGroup;
    ChoiceGroup						thumbnailsGroup;
    ChoiceGroup						sortGroup;
    ChoiceGroup						viewGroup;
    ChoiceGroup						introTextsGroup;
    ChoiceGroup						pictureViewGroup;
    ChoiceGroup				  		keepProportionsGroup;
    ChoiceGroup				  		size130Group;
    ChoiceGroup				  		blackWhiteGroup;
    
    /**
     * Label arrays filled by initStrings; buildForm turns them into choice entries, so each
     * array's length fixes the entry count of its group.
     */
    String                          resolutionNames[];
    String               		    pictureViewNames[];
    String                			onOffNames[];
    String                          sortNames[];
    String 				 		    viewNames[];
    String						    sizeNames[];
    String						    formatNames[];
    /**
     * Text copy of the strength gauge's last value, written by the strength screen's listener.
     */
    String							lastValue;
    
    /**
     * Buffers for getSelectedFlags; their length has to equal the group size, which is two for
     * both groups.
     */
    boolean[]						thumbnailsFlags;
    boolean							introTextsFlags[];
    
    /**
     * widthField and heightField are shared by several screens: width and height on the resize
     * screen, address and subject for MMS, and file name on the filename screen. Each screen sets
     * the label, constraints and maximum size again, because the screen before may have changed
     * them.
     */
    public  TextField				strengthField;	
    public  TextField 				widthField;
    public  TextField               heightField;
    public  TextField               textField;
    /**
     * Shows the folder of the current file, as set by showFileName.
     */
    StringItem 			    		pathItem;
    StringItem 	    				messageItem;
    /**
     * Exactly six gauges; the loops in buildForm, showColorsScreen and its listener hard-code
     * the count 6, which must match colorGaugeNames.
     */
    Gauge							colorGauges [] = new Gauge[6];
    /**
     * Replaced by a new gauge each time showStrengthScreen runs.
     */
    Gauge    						strengthGauge;
    StringItem 						infoItem;
    String                          colorGaugeNames[];
    
    /**
     * These flags mirror the three resize checkboxes and are changed only through the private
     * setters, so they stay in step with the boxes as long as each box change also flips its flag.
     */
    private boolean keepProportions    = true;
    private boolean size130 = false;
    private boolean blackWhite  = false;
    
    /**
     * Focus cursor used by keyEvent; refreshCurrent resets it to the first item and records the
     * item count it wraps around.
     */
    int        itemCount;
    int        currentIndex;
    /**
     * Per-gauge offsets as text, each being the gauge value minus 100, written by the colour
     * listener.
     */
    String     colorGaugeValues[]     = new String[6];

    /**
     * Both are taken from the engine in the constructor.
     */
    private Display 				display;
    private CommandDispatcher 		worker;
	/**
	 * Small plain monospace font, fetched once in the constructor.
	 */
	private javax.microedition.lcdui.Font  			  font;
	// MMS
	private MultipartMessage 		multipartMessage     = null;
	private MessageConnection 		messageConnection    = null;
	
	// record management
	private RecordStore 	  		recordStore;
    
    /**
     * Settings record buffer shared by save and load. Only bytes 0 to 5 are written or read:
     * thumbnails, sort order, picture view, mode, intro texts and view mode.
     */
    public static   byte[]    settingsBuffer     = new byte[8];
    
    /**
     * Takes the display and worker from the engine before buildForm runs, because building the
     * commands calls the engine to load icons. Any exception is passed to the caller as it is.
     */
    public PhotoEditorMenu(EditorEngine app) 
    throws Exception
    {
        // A null title; each show method sets its own.
        super(null);                         
        try  
    	{ 
			this.app        = app;
        	display         = app.getDisplay();
       		worker       = app.getWorker();
       		// Fetched once here and held for the life of the form.
       		font            = javax.microedition.lcdui.Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	        buildForm();
			setCommandListener(this);
			setKeyDispatcher(this);
        }
        catch(Exception mex){ throw mex; } 
    }
    
    /**
     * Two pairs share a label: cmdDone and cmdSelect both use text 85, and cmdChange and cmdToggle
     * both use text 88. Dispatch therefore compares object identity, never the label.
     */
    void createCommands() 
    {
    	// Icon-bearing commands use the platform constructor that takes an icon; those with a null
    	// second argument use another overload. cmdBack is the only command of BACK type.
    	cmdNext         = new Command(TextLoader.getText(179),  Command.SCREEN, 	 1,  app.loadCenterIcon(1));
    	cmdBack         = new Command("", 			  			null,    Command.BACK,  24);
    	cmdSend           = new Command(TextLoader.getText(74),   Command.SCREEN,   1,  app.loadCenterIcon(1));
    	cmdPreviewMms         = new Command(TextLoader.getText(75),   Command.SCREEN,   2,  app.loadCenterIcon(1));
	    cmdHelp         = new Command(TextLoader.getText(6),    Command.SCREEN,   2,  app.loadCenterIcon(3));
	    cmdChange         = new Command(TextLoader.getText(88),   null,    	     Command.SCREEN,  2);
	    cmdMorph        = new Command(TextLoader.getText(133),  null,    		 Command.SCREEN,  3, app.loadCenterIcon(1));
	    cmdAddPoints      = new Command(TextLoader.getText(198),  null,   	     Command.SCREEN,  4);
	    cmdRecordSound        = new Command(TextLoader.getText(222),  null,    		 Command.SCREEN,  2);
	    cmdDeleteSound      = new Command(TextLoader.getText(40),   null,    		 Command.SCREEN,  1, app.loadCenterIcon(1));
	    cmdDone       = new Command(TextLoader.getText(85),   Command.SCREEN,   1,  app.loadCenterIcon(1));
	    cmdSelect       = new Command(TextLoader.getText(85),   Command.SCREEN,   2,  app.loadCenterIcon(1));
	    cmdToggle       = new Command(TextLoader.getText(88),   null,    		 Command.SCREEN,  1);
	    cmdChooseSound     = new Command(TextLoader.getText(73),   null,    		 Command.SCREEN,  1, app.loadCenterIcon(1));
    }
    
    /**
     * createCommands and initStrings must run first, because the groups and fields below use the
     * commands' labels and the name arrays.
     */
    void buildForm()
    throws Exception
    {
        try  
    	{
			createCommands();
        	initStrings();
        	
        	// keepProportionsGroup, size130Group and blackWhiteGroup each hold a single MULTIPLE
        	// entry, so a flags array of length 1 is enough when reading them.
        	keepProportionsGroup     = new ChoiceGroup(TextLoader.getText(103), Choice.MULTIPLE);
			keepProportionsGroup.append(TextLoader.getText(90) + "/" + TextLoader.getText(91), null);
			
			size130Group   = new ChoiceGroup(" ----------------------------\n" + TextLoader.getText(104), Choice.MULTIPLE);
			size130Group.append(TextLoader.getText(90) + "/" + TextLoader.getText(91), null);
			
			blackWhiteGroup   = new ChoiceGroup(TextLoader.getText(105), Choice.MULTIPLE);
			blackWhiteGroup.append(TextLoader.getText(90) + "/" + TextLoader.getText(91), null);
			
	        // The popups take their entries from the name arrays: six resolutions, and two entries
	        // each for picture view, thumbnails, sort and view.
	        resolutionGroup = new ChoiceGroup(TextLoader.getText(145), Choice.POPUP, resolutionNames, null);
	        pictureViewGroup       = new ChoiceGroup(TextLoader.getText(142), Choice.POPUP, pictureViewNames, null);
	        thumbnailsGroup      = new ChoiceGroup(TextLoader.getText(141), Choice.POPUP, onOffNames, null);
	        sortGroup    = new ChoiceGroup(TextLoader.getText(140), Choice.POPUP, sortNames, null);
	        // introTextsGroup uses the same two names as thumbnailsGroup, so both hold exactly two
	        // entries, and the toggle code's two-element flags arrays depend on that.
	        introTextsGroup  = new ChoiceGroup(TextLoader.getText(138), Choice.POPUP, onOffNames, null);
	        // viewGroup lists viewNames; applySettings handles only indices 0 and 1,
	        // which matches the two names.
	        viewGroup= new ChoiceGroup(TextLoader.getText(14),  Choice.POPUP, viewNames, null);
	        
			// Each array has length two, matching its group.
			thumbnailsFlags  	= new boolean[ thumbnailsGroup.size() ];
			introTextsFlags  = new boolean[ introTextsGroup .size() ];
	        
	        // Starts with the first view name selected, while sizeGroup starts with the middle of
	        // its three sizes.
	        viewChoiceGroup   = new ChoiceGroup("", Choice.EXCLUSIVE, viewNames, null);
	        viewChoiceGroup.setSelectedIndex(0, true);
	        
	        sizeGroup   = new ChoiceGroup("", Choice.EXCLUSIVE, sizeNames, null);
	        sizeGroup.setSelectedIndex(1, true);
	       
	        // Index 0 is "jpg" and index 1 is "bmp"; showFilenameInput resets it to "jpg" each
	        // time.
	        formatGroup     = new ChoiceGroup(TextLoader.getText(84), Choice.POPUP, formatNames, null);
	        
	        // Three exclusive blend choices; the first has no preset selection.
	        blendGroup     = new ChoiceGroup(TextLoader.getText(134), Choice.EXCLUSIVE);
			blendGroup.append(TextLoader.getText(135), null);
			blendGroup.append(TextLoader.getText(137), null);   
			blendGroup.append(TextLoader.getText(136), null);
	
	        // Numeric and at most three characters, so the resize screen accepts values up to 999.
	        widthField      = new TextField(TextLoader.getText(101), "", 3, TextField.NUMERIC);  /* width*/
	        heightField     = new TextField(TextLoader.getText(102), "", 3, TextField.NUMERIC);  /* height */
	                
	        // Uneditable, with text 78 as its starting content; buildMmsMessage treats that exact
	        // text as no message and leaves it out.
	        textField      	= new TextField("", TextLoader.getText(78), 50, TextField.UNEDITABLE);    
	        
	        pathItem        = new StringItem(TextLoader.getText(87), "");
	        messageItem     = new StringItem("", "");
	        // Starts as "0" until showInfo writes the image details.
	        infoItem        = new StringItem("", "0");
	
	        // Each gauge runs 0..200 and starts at 100, which showColorsScreen treats as the
	        // zero point, so offsets range from -100 to +100.
	        for(int i=0; i<6;i++)
	        {
	        	// Each gauge is interactive with a maximum of 200; showColorsScreen sets it to 100
	        	// each time it opens.
	        	colorGauges[i]    = new Gauge(colorGaugeNames[i], true, 200, 0);
	        	colorGauges[i].setLayout(Item.LAYOUT_2);
	        }
        
        }
        catch(Exception mex){ throw mex; } 
    }  
    
    /**
     * Rebuilds every label array from TextLoader; formatNames holds fixed extensions rather than
     * loaded text.
     */
    void initStrings()
    {
	    resolutionNames   			= new String[] {TextLoader.getText(146), TextLoader.getText(150), TextLoader.getText(149),	
		        						            TextLoader.getText(147), TextLoader.getText(148), TextLoader.getText(151)};
	    
	    pictureViewNames   				= new String[] {					  TextLoader.getText(143), TextLoader.getText(144)};
	    
		onOffNames  				= new String[] {					  TextLoader.getText(152), TextLoader.getText(153)};
				  
		sortNames  				= new String[] {					  TextLoader.getText(99),  TextLoader.getText(84)};
					  
		viewNames 				= new String[] {					TextLoader.getText(16), TextLoader.getText(17)};
		
		sizeNames				= new String[] {		 			TextLoader.getText(31), TextLoader.getText(32),	
		        						            TextLoader.getText(33)};
		
		formatNames					= new String[] {	 				"jpg", "bmp"};
		
		colorGaugeNames	            = new String[] {				 TextLoader.getText(54), TextLoader.getText(55), 
																	 TextLoader.getText(56), TextLoader.getText(57),
		        							                             TextLoader.getText(58), TextLoader.getText(59)};

    }
        
    /**
     * Puts this form back as key dispatcher, because showInfo, showAlert and showMmsScreen replace
     * it. It then records the item count and focuses the first item. The form needs at least one
     * item, since get(0) throws on an empty form.
     */
    void refreshCurrent() 
    {
        setKeyDispatcher(this);
        itemCount    = size();
        currentIndex = 0;
        display.setCurrentItem(get(currentIndex));
    }
    
    /**
     * Returns false on any failure instead of throwing. Width, height and the keep-proportions
     * switch are always shown; the size-130 and black-and-white switches are left out in record
     * mode.
     */
    public boolean showResizeScreen()
    {      
    	// Stays true unless a step throws, in which case the screen may be half built.
    	boolean      result = true;
        try 
        {      
            // Clears the items and then the form-level commands; item-level commands added on
            // earlier screens stay on their items.
            deleteAll();
            setTitle(TextLoader.getText(125));
            removeAllCommands();
            removeCommand(cmdBack);
            // Flags are reset here and the checkboxes are set to match a few steps below, so the
            // listener's flips start from the same state as the boxes.
            setKeepProportions(true);
            setSize130(false);
            setBlackWhite(false);
            widthField.setLabel (TextLoader.getText(101));
            heightField.setLabel(TextLoader.getText(102));
            widthField.setMaxSize(3);
            heightField.setMaxSize(3);
            widthField.setConstraints(TextField.NUMERIC);
            heightField.setConstraints(TextField.NUMERIC);
            keepProportionsGroup.setSelectedIndex(0, true);
            size130Group.setSelectedIndex(0, false);
            blackWhiteGroup.setSelectedIndex(0, false);
            append(widthField);
            append(heightField);
            append(keepProportionsGroup);
            if( !app.blueboxMode )
            {
	            append(size130Group);
	            append(blackWhiteGroup);
            }
            // The fields show the engine's current scale, cut to whole numbers.
            widthField.setString( String.valueOf((int)(app.scaleX)) );
            heightField.setString(String.valueOf((int)(app.scaleY)) );
            widthField.notifyStateChanged();
            heightField.notifyStateChanged();
            // Puts Done and Toggle on the entry items and routes them to commandAction(Command,
            // Item).
            attachEntryCommands();
           
            setItemStateListener( new ItemStateListener()
      		{
      			public void itemStateChanged(Item item)
      			{
      		        // The engine recalculates the scale from the typed side; both fields are then
      		        // rewritten from it so the other side shows its derived value.
      		        if (item ==  widthField && widthField.size() != 0 && !widthField.getString().equals("-")) 
      		        {
      		        	// Passing -1 for the other side means "derive it", as clampSize also
      		        	// assumes. An empty field or a lone minus sign changes nothing here; Done
      		        	// (445) reads it as 5.
      		        	app.clampSize(Integer.valueOf( widthField.getString() ).intValue(), -1);
      		        	// Rewriting the fields from the engine replaces the typed text with the
      		        	// clamped value.
      		        	widthField.setString(String.valueOf((int)(app.scaleX)) );
      		        	heightField.setString(String.valueOf((int)(app.scaleY)) );
      		        }
      		        else
      		        if (item ==  heightField && heightField.size() != 0 && !heightField.getString().equals("-")) 
      		        {
      		        	app.clampSize(-1, Integer.valueOf(heightField.getString()).intValue());
      		        	widthField.setString(String.valueOf((int)(app.scaleX)) );
      		        	heightField.setString(String.valueOf((int)(app.scaleY)) );
      		        }
      		        else
      		        if (item ==  keepProportionsGroup) 
      		        {
      		        	// Flips the stored flag rather than reading the checkbox, so the flag and
      		        	// the checkbox must start in step; showResizeScreen ensures that by
      		        	// setting them together.
      		        	setKeepProportions(!isKeepProportions());
      		        }
      		        else
      		        if (item ==  size130Group) 
      		        {
      		        	// Same flip as for keep-proportions, for the 130 size switch.
      		        	setSize130(!isSize130());
      		        }
      		        else
      		        if (item ==  blackWhiteGroup) 
      		        {
      		        	setBlackWhite(!isBlackWhite());
      		        }
      			}
      	    }  ); 
            
            // Back is added last, then refreshCurrent puts focus on the width field.
            addCommand(cmdBack);
            refreshCurrent();
	                
        }
        catch (Exception mex) { result = false; }
        // False means an exception stopped the build.
        return result;
    }
    
    /**
     * size is the byte count from buildMmsMessage. -1 marks an oversized message, so the method
     * returns false and leaves the form untouched.
     */
    public boolean showMmsAddressInput(int size)
    throws Exception
    {
           try 
            {      
            	if( size == -1 ) return false;
                deleteAll();
           	    // Removes Help, Preview and Send, then adds Send back below; Back, if present,
           	    // stays.
           	    removeCommand(cmdHelp);
           	    removeCommand(cmdPreviewMms);
           	    removeCommand(cmdSend);
           		com.siemens.mp.lcdui.Displayable.setHeadlineIcon(this, app.appIcon);
                // Width becomes the recipient number, at most 30 characters, and height becomes
                // the subject, at most 80; sendMms reads both fields.
                widthField.setConstraints(TextField.PHONENUMBER);
                widthField.setLabel(TextLoader.getText(76));
                widthField.setString("");
                widthField.setMaxSize(30);
                heightField.setConstraints(TextField.ANY);
                heightField.setLabel(TextLoader.getText(77));
                heightField.setString("");
                heightField.setMaxSize(80);
                append(widthField);
                append(heightField);
                // append(String) adds a plain text item showing the message size, e.g. "53120
                // bytes".
                append( Integer.toString(size) + " bytes");
                addCommand(cmdSend);
                refreshCurrent();
            }
            catch(Exception mex) { throw mex; }                 
            return 	true;
    }
    
    /**
     * Shows the morph instructions with Morph, Add Points and Back. It sets the display directly
     * without refreshCurrent, so the focus cursor and key dispatcher keep their earlier values.
     */
    public void showPointPairScreen() 
    {
        removeAllCommands();
        deleteAll();
        setTitle(TextLoader.getText(35));
        messageItem.setText( 	          TextLoader.getText(192) + "\n\n" +
        									    TextLoader.getText(193) + "\n\n" +
        										TextLoader.getText(194) );
        
        append(messageItem);
        addCommand(cmdMorph);
        addCommand(cmdAddPoints);
        addCommand(cmdBack);
        display.setCurrent(this);
    }
  
    /**
     * Reuses widthField for a name of up to 100 characters. The field, the format popup and the
     * path item each get Select, and format and path also get Change. Clearing the item-state
     * listener stops typing from reaching the resize listener. refreshCurrent runs even when a
     * step failed.
     */
    public boolean showFilenameInput()
    {
    	boolean result = true;
        try 
        {
            deleteAll();
            setTitle(TextLoader.getText(86));
            widthField.setConstraints(TextField.ANY);
            widthField.setMaxSize(100);
            widthField.setLabel(TextLoader.getText(83));

            formatGroup.setSelectedIndex(0, true);
            append(widthField);
            append(formatGroup);
            append(pathItem);
            
            // Done may still be on the field from the resize screen's attachEntryCommands.
            widthField.removeCommand(cmdDone);
            widthField.addCommand(cmdSelect);
            pathItem.addCommand(cmdSelect);
            pathItem.addCommand(cmdChange);
            formatGroup.addCommand(cmdSelect);
            formatGroup.addCommand(cmdChange);
            setItemStateListener(null);
            widthField.setItemCommandListener(this);
            formatGroup.setItemCommandListener(this);
            pathItem.setItemCommandListener(this);
                
            // Clears only form-level commands; the item commands above stay.
            removeAllCommands();
            addCommand(cmdBack);
            
        } catch (Exception mex) { result = false; }
        refreshCurrent();
        return result;
    }
  
    /**
     * With an active layer it shows the layer's size; otherwise it shows the saved file path and
     * the session size. Returns false on any exception.
     */
    public boolean showInfo()
    {
        try 
        {
        	deleteAll();
            removeAllCommands();
            setTitle(TextLoader.getText(98));
            if(app.session.layer.isLayerActive())
            {
		        infoItem.setText(TextLoader.getText(99)+ ": "        + TextLoader.getText(39)   + "\n" +
		        				 TextLoader.getText(101)+":" + app.session.layer.width     + "\n" + 
		        				 TextLoader.getText(102) + ": "      + app.session.layer.height); 
            }
            else
            {
		        infoItem.setText(app.savedFilePath + "\n" +
		        				 TextLoader.getText(101)+":" + app.session.width     + "\n" + 
		        				 TextLoader.getText(102) + ": "      + app.session.height); 
            }
	        
            append(infoItem);
            removeCommand(cmdHelp);
            addCommand(cmdChange);
            addCommand(cmdNext);
            addCommand(cmdBack);
	        
	        
	        // With only one item, the cursor logic in keyEvent is not needed, so the platform
	        // handles the keys here.
	        setKeyDispatcher(null);
	        
        } catch (Exception mex) { return false; }
        return true;
    }

    /**
     * Creates a new gauge each call, ranging 0 to 20 and starting at 7, with an uneditable field
     * that shows the same number.
     */
    public boolean showStrengthScreen()
    {
    	boolean      result = true;
        try 
        {
            deleteAll();
            removeAllCommands();
            setTitle(TextLoader.getText(61));
            strengthGauge   = new Gauge(TextLoader.getText(61), true, 20, 7);
            strengthGauge.setLayout(Item.LAYOUT_EXPAND);
            strengthField    = new TextField(TextLoader.getText(62), "7", 2, TextField.UNEDITABLE);
            strengthField.setLayout(Item.LAYOUT_CENTER);
    
            appendStaticItem(strengthField);
            append(strengthGauge);
	                
            addCommand(cmdNext);
            addCommand(cmdBack);
	                
            // The form's item-state listener is replaced just below, after this notification.
            strengthGauge.notifyStateChanged();
            setItemStateListener( new ItemStateListener()
      		{
      			public void itemStateChanged(Item item)
      			{
      		        if (item ==  strengthGauge) 
      		        {
      		        	// Moving the gauge to 12, for example, sets lastValue and the field text
      		        	// to "12".
      		        	lastValue         = String.valueOf(strengthGauge.getValue());
      		        	strengthField.setString(lastValue);
      		        }
      			  }
      	    }  ); 
            
            
            } catch (Exception mex) { result = false; }
            refreshCurrent();
            return result;
    }
    
    /**
     * Every gauge is reset to 100 and labelled with offset 0 before the listener is installed.
     * Focus is set on the first gauge here and again by refreshCurrent at the end, which runs even
     * if the try fails.
     */
    public boolean showColorsScreen()
    {
    	boolean      result = true;
        
        deleteAll();
        setTitle(TextLoader.getText(53));
        try
        {
	        for(int i=0; i<6; i++)
	        {
	        	colorGauges[i].setValue(100);
	        	append(colorGauges[i]);
	        	colorGauges[i].notifyStateChanged();
	        	colorGauges[i].setLabel(colorGaugeNames[i] + ":0");
	        }
        
	        display.setCurrentItem(colorGauges[0]);

	        setItemStateListener(new ItemStateListener()
	        {
	        	public void itemStateChanged(Item item)
	        	{
		        	// selection stays 0 if the item is none of the six gauges.
		        	int   quotient     = 0;
		        	int   selection    = 0;
		        	int   remainder    = 0;
		        	int   newValue     = 0;
	        		 
	        		for(int i=0; i<6; i++)
	        		{
	        			if( item == colorGauges[i] ) selection = i;
	        		}
	        		
		        	String label   = colorGauges[selection].getLabel();
		        	
		        	// the label ends with the previous offset; the new value is snapped to steps of 5
		        	if(colorGauges[selection].getValue() < 100 + Integer.valueOf( label.substring( label.lastIndexOf(':') + 1) ).intValue() )
		        		remainder      = (colorGauges[selection].getValue() % 5) - 5;
		        	else
		        		remainder      = (colorGauges[selection].getValue() % 5);
	    		
	        			// A one-step move becomes a jump of five. Moving from 100 (label ":0") to
	        			// 101 gives remainder 1, quotient 100 and new value 105, so the label
	        			// reads ":5". Moving from 105 to 104 is below 100+5, so remainder is -1,
	        			// quotient 105, new value 100 and the label reads ":0".
	        			quotient       = colorGauges[selection].getValue() - remainder;
		        	 	newValue       = quotient + remainder * 5;
		        	
		        			// Caps an upward jump at the gauge maximum; for example 196 gives 195
		        			// + 5 = 200.
		        			if(newValue >  colorGauges[selection].getMaxValue()) 
		        				newValue = colorGauges[selection].getMaxValue();
			        	
		        		colorGauges[selection].setValue(newValue);
			        	colorGaugeValues[selection] = String.valueOf(colorGauges[selection].getValue()-100);
	
		                // The text up to and including the last colon is kept and the new offset
		                // is put after it, which is what the next change parses.
		                colorGauges[selection].setLabel(label.substring(0, label.lastIndexOf(':') + 1) + colorGaugeValues[selection]);
	        		 }	
	        	});
	        	// Runs inside the try after the listener is set, then Back, Help and Next are
	        	// added.
	        	removeAllCommands();

	        addCommand(cmdBack);
	        addCommand(cmdHelp);
	        addCommand(cmdNext);
	        
        } catch ( Exception mex) { result = false; }
	    refreshCurrent();
        
        return result;
    }

    /**
     * app.headerItem must be an Item that is not already owned by another form, or append throws
     * and the method returns false.
     */
    public boolean showMmsScreen() 
    {
        // Stays true unless appending or focusing throws; on failure the headline icon is set to
        // the application icon.
        boolean result = true;
        try 
        {
            deleteAll();
            setTitle(TextLoader.getText(68));
            append( app.headerItem );
            append(textField);
               
            addCommand(cmdSend);
            addCommand(cmdPreviewMms);
            addCommand(cmdHelp);
            addCommand(cmdBack);
            textField.setItemCommandListener(this);
            display.setCurrentItem(app.headerItem);
            
        } 
        catch (Exception mex) { result = false; com.siemens.mp.lcdui.Displayable.setHeadlineIcon(this, app.appIcon);} 
        // Installed whether or not the build succeeded. refreshCurrent is not called here, so this
        // dispatcher is not replaced by the form's own.
        setKeyDispatcher(new KeyDispatcher()
        {            
        	public boolean keyEvent(int keyCode)
            {
               	boolean result = false;
               	// Only DOWN is handled. With saveAsFlag set it moves focus back to the header item
               	// and sets focusedRow to -1; otherwise it switches the headline icon to the MMS
               	// text icon. result stays false, so the key is also processed as usual.
               	switch (getKeyAction(keyCode))
               	{
               		case Canvas.DOWN : 
               		if(app.saveAsFlag) 
               		 		{        
               		 			display.setCurrentItem(app.headerItem);
               		 			app.focusedRow    = -1;
               		 		}
               		 		else com.siemens.mp.lcdui.Displayable.setHeadlineIcon(PhotoEditorMenu.this, app.mmsTextIcon);
               		 	break;
               	}
               	return result;
            }
        } );
        	
        return result;
    }
    
    /**
     * Wraps focus with UP and DOWN over the item count stored by the last refreshCurrent. With
     * three items, UP on item 0 goes to item 2 and DOWN on item 2 goes to item 0. It returns true
     * only for those two keys.
     */
    public boolean keyEvent(int keyCode)
    {               
       boolean result = false;
       switch (getKeyAction(keyCode))
       {   
            case Canvas.UP: 
            	if( currentIndex == 0 ) currentIndex = itemCount - 1;
            	else                    currentIndex--;
            	result = true;
            	display.setCurrentItem(get(currentIndex));
            	
            break;
            
            case Canvas.DOWN: 
            	if( currentIndex == itemCount-1 ) currentIndex = 0;
            	else                              currentIndex++;
            	result = true;
            	display.setCurrentItem(get(currentIndex));

            break;
         }
       return result;
   }

    public void showOptions() 
    {
        // Any exception moves the flow to state 158, and refreshCurrent still runs afterwards.
        try 
        {
        	deleteAll();
            setTitle(TextLoader.getText(139));

	        // New buffers each time, sized from the groups, which hold two entries each.
	        thumbnailsFlags  	= new boolean[ thumbnailsGroup.size() ];
	        introTextsFlags  = new boolean[ introTextsGroup .size() ];
	        
	        // The intro-texts popup shows introTexts: index 0 means true, which matches how
	        // applySettings reads flag 0.
	        if( app.introTexts ) introTextsGroup.setSelectedIndex(0, true);
	        else        	   introTextsGroup.setSelectedIndex(1, true);
	        
        	// This snapshot is taken before the selection is set from the engine's state below, so
        	// thumbnailsFlags holds the previous selection.
        	thumbnailsGroup.getSelectedFlags(thumbnailsFlags);
	        // Together with the restore below, this keeps the intro-texts selection that was just
	        // set from app.introTexts.
	        introTextsGroup.getSelectedFlags(introTextsFlags);
	        
	        // The engine's mode, viewMode, pictureView and sortOrder index the popups directly; a
	        // stored value outside 0..size-1 throws and sends the flow to state 158.
	        resolutionGroup.setSelectedIndex(app.getMode(), true);
	        viewGroup.setSelectedIndex(app.getViewMode(), true);
	        pictureViewGroup.setSelectedIndex(app.getPictureView(), true);
	    	
	        // Thumbnails index 0 (on) when thumbnailsOn is set, index 1 (off) otherwise.
	        thumbnailsGroup.setSelectedIndex(app.isThumbnailsOn() ? 0 : 1, true);
	        
	        // Sort order also indexes its two-entry popup directly.
	        sortGroup.setSelectedIndex(app.getSortOrder(), true);
	        
	        introTextsGroup.setSelectedFlags(introTextsFlags);

	    	// Append order sets the on-screen order, which is the order keyEvent moves through.
	    	append( introTextsGroup );
	        append( sortGroup );
	        append( thumbnailsGroup );
	        append( pictureViewGroup );
	        append( resolutionGroup ); 
	        append( viewGroup );
            
            // Adding a command that an item already has has no effect, so repeated visits do not
            // duplicate Change or Done.
            attachCommands();
            removeAllCommands();
            addCommand(cmdBack);
        } 
        catch (Exception mex) 
        { 
        	EditorEngine.advanceState((short) 158, EditorEngine.currentScreen);
        }
        refreshCurrent();
    }
    
    /**
     * The level is kept in pendingLevel so that cmdNext on state 645 can continue to it. When
     * introTexts is false, the alert is skipped and the flow goes straight to the level.
     */
    public void showAlert(String title, String message, short level)
    {
    	// Any exception still continues to the requested level.
    	try
    	{
    		EditorEngine.pendingLevel = level;
    		if(app.introTexts)
    		{
				com.siemens.mp.lcdui.Displayable.setHeadlineIcon(this, app.appIcon);
				deleteAll();
	    	  	messageItem.setLabel("");
				setTitle(title);
				messageItem.setText(message);
				append(messageItem);
				removeAllCommands();
	            addCommand(cmdHelp);
	            addCommand(cmdNext);
				// When the caller is screen 644 or 698, Back is added so the alert can undo that
				// mode.
				restoreCommands();
				// The alert has a single item, so the platform's own key handling is used.
				setKeyDispatcher(null);
				display.setCurrent(this);
				// The screen that raised the alert is saved so showHelp and cmdBack can return
				// to it from state 645.
				EditorEngine.recordTarget = EditorEngine.currentScreen;
				EditorEngine.advanceState((short) 645, EditorEngine.currentScreen);
    		}
    		else
    		{
    			EditorEngine.advanceState(level, EditorEngine.currentScreen);
    		}
    	} catch (Exception mex) { EditorEngine.advanceState(EditorEngine.pendingLevel, EditorEngine.currentScreen); }
    }
 
    public boolean isKeepProportions() 
    {
        return keepProportions;
    }

    /**
     * The private setters mean only the resize screen and the Toggle handling can change these
     * flags.
     */
    private void setKeepProportions(boolean keepProportions) 
    {
        this.keepProportions = keepProportions;
    }

    public boolean isSize130() 
    {
        return size130;
    }

    private void setSize130(boolean size130) 
    {
        this.size130 = size130;
    }
    
    public boolean isBlackWhite() 
    {
        return blackWhite;
    }

    private void setBlackWhite(boolean blackWhite) 
    {
        this.blackWhite = blackWhite;
    }


    /**
     * Moves cmdSelect from widthField to cmdDone, undoing showFilenameInput so that cmdDone, not
     * cmdSelect, is on the field.
     */
    private void attachEntryCommands()
	{        
		widthField.removeCommand(cmdSelect);
		widthField.addCommand(cmdDone);
		heightField.addCommand(cmdDone);
		keepProportionsGroup.addCommand(cmdToggle);
		keepProportionsGroup.addCommand(cmdDone);
		size130Group.addCommand(cmdToggle);
		size130Group.addCommand(cmdDone);
		blackWhiteGroup.addCommand(cmdToggle);
		blackWhiteGroup.addCommand(cmdDone);
	         
	    // Done and Toggle from these items arrive at commandAction(Command, Item).
	    widthField.setItemCommandListener(this);
	    heightField.setItemCommandListener(this);
	    keepProportionsGroup.setItemCommandListener(this);
	    size130Group.setItemCommandListener(this);
	    blackWhiteGroup.setItemCommandListener(this);
	}
    
    /**
     * Gives every option popup Change and Done. Change swaps the two-entry popups between index 0
     * and 1 and cycles the resolution popup; Done leaves the screen.
     */
    public void attachCommands()
	{        
		introTextsGroup.addCommand(cmdChange);
		introTextsGroup.addCommand(cmdDone);
		thumbnailsGroup.addCommand(cmdChange);
		thumbnailsGroup.addCommand(cmdDone);
		sortGroup.addCommand(cmdChange);
		sortGroup.addCommand(cmdDone);
		pictureViewGroup.addCommand(cmdChange);
		pictureViewGroup.addCommand(cmdDone);
		viewGroup.addCommand(cmdChange);
		viewGroup.addCommand(cmdDone);
		resolutionGroup.addCommand(cmdChange);
		resolutionGroup.addCommand(cmdDone);
	         
	    thumbnailsGroup.setItemCommandListener(this);
	    sortGroup.setItemCommandListener(this);
	    pictureViewGroup.setItemCommandListener(this);
	    introTextsGroup.setItemCommandListener(this);
	    resolutionGroup.setItemCommandListener(this);
	    viewGroup.setItemCommandListener(this);
		
	
	}
	
	/**
	 * Copies the option widgets into the engine and then saves them. It returns false only when
	 * saving fails; exceptions while reading the widgets are not caught here.
	 */
	public boolean applySettings()
    {
		boolean result = true;
    	introTextsGroup.getSelectedFlags(introTextsFlags);
    	// Index 0 selected means intro texts on.
    	if(introTextsFlags[0])
    	{
    		app.introTexts = true;
    	}
    	else
    	{
    		app.introTexts = false;
    	}
    	
        thumbnailsGroup.getSelectedFlags(thumbnailsFlags);
    	if(thumbnailsFlags[0])
    	{
    		app.setThumbnailsOn(true);
    	}
    	else
    	{
    		app.setThumbnailsOn(false);
    	}
        
                
        // The orientation keeps the session's current normal-view setting; only the orientation
        // byte changes.
        switch( viewGroup.getSelectedIndex() )
        {
	        case 0 : 
	        			app.session.setOrientation ((byte)0, app.session.isNormalView()); 
	        			app.setViewMode( (byte)0 );
	        			break;
	        case 1 :  
	        			app.session.setOrientation((byte)1, app.session.isNormalView());
	        			app.setViewMode( (byte)1 );
	        			break;
        }

		// Each resolution index sets mode to the same number and a fixed base size: 0 is 320x240,
		// 1 is 160x120, 2 is 132x176, 3 is 128x96, 4 is 130x130 and 5 is 101x80. Each also sets
		// redoAvailable.
		switch( resolutionGroup.getSelectedIndex() )
        {
	        case 0 :
	        			app.mode   = 0;
	        		    app.session.setBaseSize ((short)320,    (short)240, true); 
	            		app.redoAvailable = true;
	            		break;
	        case 1 :
	        			app.mode   = 1;
	        			app.session.setBaseSize ((short)160,    (short)120, true);
	            		app.redoAvailable = true;
	            		break;
	        case 2 :
	        			app.mode   = 2;
	        			app.session.setBaseSize ((short)132,    (short)176, true);
	            		app.redoAvailable = true;
	            		break;
	        case 3 :
	        			app.mode   = 3;
	        			app.session.setBaseSize ((short)128,    (short)96, true);
	            		app.redoAvailable = true;
	            		break;
	        case 4 :
	        			app.mode   = 4;
	        			app.session.setBaseSize ((short)130,    (short)130, true);
	            		app.redoAvailable = true;
	            		break;
	        case 5 : 
	        			app.mode   = 5;
	        			app.session.setBaseSize ((short)101,    (short)80, true);
	            		app.redoAvailable = true;
	            		break;
        }
		
			// These values are copied from the session after setBaseSize, so they hold the size
			// just chosen.
			app.fallbackWidth  = app.session.baseWidth;
			app.fallbackHeight       = app.session.baseHeight;
  
	        // The sort index becomes the sortOrder directly, and saveSettings stores it in byte 1.
	        app.sortOrder =  (byte)sortGroup.getSelectedIndex();
	        
	        // Picture view index 0 means normalView with pictureView 0, and index 1 means the
	        // rotated view with pictureView 1.
	        switch( pictureViewGroup.getSelectedIndex() )
	        {
		        case 0 : 
		        	app.normalView = true;
		        	app.pictureView  = 0;
		        break;
		           
		        case 1 : 
		        	app.normalView = false;
		        	app.pictureView = 1;
		        	
		        break;
		     }
			
			try
	        {
				// Saving reads the values back from the engine, so it has to come after all the
				// assignments above.
				saveSettings();
	        } catch (Exception mex) { result = false; }
		return result;
    }
	
	/**
	 * Removing a command that is not on the form is ignored, so this is safe to call on any
	 * screen; item-level commands are not touched.
	 */
	public void removeAllCommands()
    {        
		removeCommand(cmdNext);
        removeCommand(cmdBack);
        removeCommand(cmdSend);
        removeCommand(cmdPreviewMms);
        removeCommand(cmdHelp);
        removeCommand(cmdChange);
        removeCommand(cmdMorph);
        removeCommand(cmdAddPoints);
        removeCommand(cmdRecordSound);
        removeCommand(cmdDeleteSound);
        removeCommand(cmdDone);
        removeCommand(cmdSelect);
        removeCommand(cmdToggle);
        removeCommand(cmdChooseSound);
    }
    
	/**
	 * Messages go on the shared help form. Action 2 there returns to app.currentDisplayable and
	 * resumes at app.inputMode, so showHelp must set both before calling this.
	 */
	public void showMessageScreen(String message)
	{
		// The help form is cleared and filled with the single message, then shown before its key
		// dispatcher is set.
		app.helpForm.deleteAll();
       		app.helpForm.setTitle(TextLoader.getText(6));
	    	app.helpForm.append(message);
	    	display.setCurrent(app.helpForm); 
	    	app.helpForm.setKeyDispatcher( new KeyDispatcher()
			{            
	        	public boolean keyEvent(int keyCode)
	            {
	               	boolean result = false;
	               	switch (getKeyAction(keyCode))
	               	{
	               		// LEFT is the only key handled; it resumes at app.inputMode from state 789
	               		// and shows the saved displayable. The return value stays false.
	               		case Canvas.LEFT : 
	               			EditorEngine.advanceState(app.inputMode, (short) 789);
	               			display.setCurrent(app.currentDisplayable); 
	               			break;
	               	}
	               	return result;
	            }
	        } );
	}
	
    /**
     * Sets the engine's size gauge to 2 and shows the info form; any failure is ignored.
     */
    public void showPleaseWait()
    {
        try
            {
                	app.sizeGauge.setValue(2);
            	display.setCurrent(app.infoForm);
        	} catch (Exception mex) { }
    }
    
/********************************** LISTENERS *******************************************************/
    
    public void commandAction(javax.microedition.lcdui.Command command, Displayable displayable)   
    {
	    // Handles form-level commands, first by command identity and then by the current screen. A
	    // screen with no case for the command does nothing, and any exception sends the flow to
	    // state 158.
	    try
	    {   
	    	// A negative screen number means no screen is active, so commands are ignored.
	    	if( EditorEngine.currentScreen < 0 ) return;
	    	if (command == cmdNext) 
	        {
	            switch(EditorEngine.currentScreen)
	            {
	            	case 9 :
	            		EditorEngine.advanceState((short) 443, (short) 9);
	            	break;
	            	case 15 :
	            		EditorEngine.advanceState((short) 445, (short) 15);
	           		break;
	           		case 16 : 
	           			EditorEngine.advanceState((short) 38, (short) 16);
	            	break;
	           		case 188 : 
	           			EditorEngine.advanceState((short) 96, (short) 188);
	        		break;
	            	case 645 :
	            		// Continues to the level saved by showAlert. For levels 828, 727, 703 and
	            		// 707 the canvas is shown as well.
	            		EditorEngine.advanceState(EditorEngine.pendingLevel, EditorEngine.currentScreen);
	            		if( EditorEngine.pendingLevel == 828 || EditorEngine.pendingLevel == 727 || 
	            			EditorEngine.pendingLevel == 703 || EditorEngine.pendingLevel == 707 )
	            			display.setCurrent(app.canvas);
	            	break;
	            	case 657 : 
	            		EditorEngine.advanceState((short) 658, (short) 657);
	            	break;
	            	case 693 : 
	            		EditorEngine.advanceState((short) 419, (short) 693);
	            	break;
	            	case 789 :
	            		EditorEngine.advanceState(app.inputMode, (short) 789);
	            		display.setCurrent(app.currentDisplayable);
	            	break;
	            }
	        }
	        else 
	        if (command == cmdBack)
	        {
	        	// Back from help, state 789, goes to the same place as Next there.
	        	if( EditorEngine.currentScreen == 789 ) 
	        	{
	        		EditorEngine.advanceState(app.inputMode, (short) 789);
	        		display.setCurrent(app.currentDisplayable);
	        	}
	        	else 
	        	if( EditorEngine.currentScreen == 645 )
        		{
		           	// Back from an alert undoes Bluebox or Morph mode according to the screen
		           	// that raised it; any other target does nothing.
		           	switch(EditorEngine.recordTarget)
		           	{
		           	  case 644 :
			           	  app.removeRecordCommands();
			           	  app.blueboxMode = false;
			           	  EditorEngine.advanceState((short) 158, EditorEngine.currentScreen);
			           	  break;
			           	 case 698 : 
				            app.morphMode  = false;
				           	EditorEngine.advanceState((short) 158, EditorEngine.currentScreen);
				           	break; 
		           	}
        		}
	        	else    
	            switch(EditorEngine.currentScreen)
	            {
	            	// Most screens go back to state 38; the ones that do not are listed with their
	            	// own target.
	            	case 5   : EditorEngine.advanceState((short) 38, (short) 5); break;
	            	case 6   : EditorEngine.advanceState((short) 38, (short) 6); break;
	            	case 8   : EditorEngine.advanceState((short) 38, (short) 8); break;
	            	case 9   : EditorEngine.advanceState((short) 105, (short) 9); break;
	            	case 10  : EditorEngine.advanceState((short) 158, (short) 10); break;
	            	case 15  : 
		            	// In Bluebox mode, Back goes to 681 and the canvas is shown only if that
		            	// transition took effect.
		            	EditorEngine.advanceState(( app.blueboxMode  ? (short) 681 : (short) 130), (short) 15); 
		            	// Removes the resize listener so later screens do not call clampSize.
		            	setItemStateListener(null);
		            	if(EditorEngine.currentScreen == 681 )  display.setCurrent(app.canvas);
		            	break;
	            	case 16  : EditorEngine.advanceState((short) 38, (short) 16); break;
	            	case 37  : EditorEngine.advanceState((short) 38, (short) 37); break;
	            	case 42  : EditorEngine.advanceState((short) 38, (short) 42); break;
	            	case 60  : EditorEngine.advanceState((short) 38, (short) 60); break;
	            	case 171 : 
	            		EditorEngine.advanceState((short) 72, (short) 171); 
	            		// The worker's cancel request comes after the state change away from 171.
	            		EditorEngine.worker.requestCancel();
	            		break;
	            	case 188 : 
	            		EditorEngine.advanceState((short) 7, (short) 188); 
	            		// Screen 188 goes to state 7 and shows the canvas.
	            		display.setCurrent(app.canvas);
	            		break;
	            	case 212 : EditorEngine.advanceState((short) 38, (short) 212); break;
	            	case 349 : EditorEngine.advanceState((short) 38, (short) 349); break;
	            	case 351 : EditorEngine.advanceState((short) 38, (short) 351); break;
	            	case 353 : EditorEngine.advanceState((short) 38, (short) 353); break;
	            	case 355 : EditorEngine.advanceState((short) 38, (short) 355); break;
	            	case 357 : EditorEngine.advanceState((short) 38, (short) 357); break;
	            	case 359 : EditorEngine.advanceState((short) 38, (short) 359); break;
	            	case 398 : EditorEngine.advanceState((short) 38, (short) 398); break;
	            	case 450 : EditorEngine.advanceState((short) 38, (short) 450); break;
	            	case 452 : EditorEngine.advanceState((short) 38, (short) 452); break;
	            	case 600 : EditorEngine.advanceState((short) 38, (short) 600); break;
	            	case 607 : 
	            		EditorEngine.advanceState((short) 605, (short) 607);  
	            		// Going back from the MMS screen restores the application icon that the
	            		// key dispatcher may have changed.
	            		com.siemens.mp.lcdui.Displayable.setHeadlineIcon(this, app.appIcon); 
	            		break;
	            	case 618 : EditorEngine.advanceState((short) 783, (short) 618); break;
	            	case 626 : EditorEngine.advanceState((short) 38, (short) 626); break;
	            	case 632 : EditorEngine.advanceState((short) 158, (short) 632); break;
	            	case 633 : EditorEngine.advanceState((short) 38, (short) 633); break;
	            	case 640 : EditorEngine.advanceState((short) 38, (short) 640); break;
	            	case 641 : EditorEngine.advanceState((short) 38, (short) 641); break;
	            	case 692 : EditorEngine.advanceState((short) 38, (short) 692); break;
	            	case 694 : EditorEngine.advanceState((short) 38, (short) 694); break;
	            	case 696 : EditorEngine.advanceState((short) 38, (short) 696); break;
	            	case 709 : EditorEngine.advanceState((short) 712, (short) 709); break;
	            	case 716 : EditorEngine.advanceState((short) 38, (short) 716); break;
	            	case 784 : EditorEngine.advanceState((short) 638, (short) 784); break;
	            }
	        }    
	        else
	        if(command == cmdAddPoints) 
	        {
	        	// Add Points always goes from 709 to 710 and makes sure the canvas is showing.
	        	EditorEngine.advanceState( (short) 710, (short) 709 );
	            if(display.getCurrent() != app.canvas) display.setCurrent(app.canvas);
	        }
	        else
	        if(command == cmdMorph) 
	        {
	        	// Morph sets the third centre icon and brush opacity 50 before the state change,
	        	// then shows the canvas.
	        	app.canvas.setCenterKeyIcon(app.loadCenterIcon(3));
	        	app.brushOpacity = 50;
	        	EditorEngine.advanceState( (short) 718, EditorEngine.currentScreen  );
	            if(display.getCurrent() != app.canvas) display.setCurrent(app.canvas);
	        }
	        else
	        if (command == cmdChange) 
	        {
	        	// At form level Change always goes from 16 to 280, whatever the current screen is.
	        	EditorEngine.advanceState ((short) 280, (short) 16);
	        }
	        else
	        if (command == cmdPreviewMms) 
	        {
	        	EditorEngine.advanceState ((short) 608, (short) 607);
	        	// The preview takes effect after the wait screen is shown.
	        	showPleaseWait();
	        }
	        else
	        if (command == cmdSend) 
	        {
	         // When 784 to 617 is refused, focusedRow is lowered by one if it is above 1 (3
	         // becomes 2, 1 stays 1), the header is focused and 607 to 819 is tried.
	         if(!EditorEngine.advanceState ((short) 617, (short) 784))
	         {
	         	app.focusedRow = app.focusedRow > 1 ? app.focusedRow - 1 : app.focusedRow;
	         	display.setCurrentItem(app.headerItem);
	         	showPleaseWait();
	         	EditorEngine.tryAdvance((short) 819, (short) 607);
	         }	
	        }
	        else
	        if (command == cmdHelp) 
	        {
	           	// Help moves the state only on screen 607, but the redraw flag is always set.
	           	if( EditorEngine.currentScreen == 607)
	           	EditorEngine.advanceState( (app.saveAsFlag ? (short) 607 : (short) 606),
	           							(short) 607);
	           	// The flag is picked up elsewhere; this handler does not open help itself.
	           	app.helpRequested = true;
	        }
	    } catch (Exception mex) { EditorEngine.advanceState((short) 158, EditorEngine.currentScreen); }
    }

    public void commandAction(javax.microedition.lcdui.Command command, Item item)
    {
        // Item-level commands; any exception sends the flow to state 158, as in the form-level
        // handler.
        try
        {
	    	 if( command == cmdDone ) 
	    	 {
	    		 // Done goes back from the settings screen; if that transition is refused, it
	    		 // goes from 10 to 241 instead.
	    		 if( EditorEngine.advanceState((short) 445, (short) 15 ) )
		    		 setItemStateListener(null);
	    		 else EditorEngine.advanceState((short) 241, (short) 10);
	    	 }   
	    	 else 
	    	 if( command == cmdSelect ) 
	    	 {
	    		 // Select from any item on the filename screen goes from 60 to 291 behind the wait
	    		 // screen.
	    		 EditorEngine.advanceState((short) 291, (short) 60);  
	    		 showPleaseWait(); 
	    	 }
	    	 else
		     if( command == cmdChange) 
		     { 
		    	// On two-entry popups, Change switches between index 0 and index 1.
		    	if( item == thumbnailsGroup )
		    	{
		    		// Length two fits the two-entry popups; getSelectedFlags needs an array at
		    		// least as long as the group.
		    		boolean[] flags  = new boolean[ 2 ];
		    		thumbnailsGroup.getSelectedFlags(flags);
		    		if( flags[ 0 ] ) thumbnailsGroup.setSelectedIndex(1, true);
		    		else             thumbnailsGroup.setSelectedIndex(0, true);
		    	} 
		    	else
		    	if( item == introTextsGroup )
		    	{
		    		boolean[] flags  = new boolean[ 2 ];
		    		introTextsGroup.getSelectedFlags(flags);
		    		if( flags[ 0 ] ) introTextsGroup.setSelectedIndex(1, true);
		    		else             introTextsGroup.setSelectedIndex(0, true);
		    	} 
		    	else
		    	if( item == sortGroup )
		    	{
		    		boolean[] flags  = new boolean[ 2 ];
		    		sortGroup.getSelectedFlags(flags);
		    		if( flags[ 0 ] ) sortGroup.setSelectedIndex(1, true);
		    		else             sortGroup.setSelectedIndex(0, true);
		    	} 
		    	else
		    	if( item == pictureViewGroup )
		    	{
		    		boolean[] flags  = new boolean[ 2 ];
		    		pictureViewGroup.getSelectedFlags(flags);
		    		if( flags[ 0 ] ) pictureViewGroup.setSelectedIndex(1, true);
		    		else             pictureViewGroup.setSelectedIndex(0, true);
		    	}
		    	else
		    	if( item == viewGroup )
		    	{
		    		boolean[] flags  = new boolean[ 2 ];
		    		viewGroup.getSelectedFlags(flags);
		    		if( flags[ 0 ] ) viewGroup.setSelectedIndex(1, true);
		    		else             viewGroup.setSelectedIndex(0, true);
		    	}
		    	else
		    	if( item == resolutionGroup ) 
		    	{
		    		// Cycles through all six entries: index 5 becomes 6 % 6 = 0.
		    		int index =  resolutionGroup.getSelectedIndex();
		    		resolutionGroup.setSelectedIndex(++index%resolutionGroup.size(), true); 
		    	}
		    	else
		        if( item == formatGroup) 
		        {
		    		// Swaps between jpg and bmp.
		    		if( formatGroup.getSelectedIndex() == 0 ) formatGroup.setSelectedIndex(1, true);
		    		else                                      formatGroup.setSelectedIndex(0, true);
		        }
		        else
		        if( item == pathItem) 
		        {
		        	
		        	// Change on the path goes from 60 to 761 to pick a folder.
		        	EditorEngine.advanceState((short) 761, (short) 60);  
		    		showPleaseWait(); 
		        }
		     } 
		     else
		     if( command == cmdToggle ) 
		     {
		    	 // Each box has one entry, so one flag is enough. The checkbox and its stored flag
		    	 // are flipped together.
		    	 boolean[] flags  = new boolean[ 1 ];
		    	 if(item == keepProportionsGroup)
		    	 {
		    		keepProportionsGroup.getSelectedFlags(flags);
		    		if( flags[ 0 ] ) keepProportionsGroup.setSelectedIndex(0, false);
		    		else             keepProportionsGroup.setSelectedIndex(0, true);
		    		setKeepProportions(!isKeepProportions());
		    	 }
		    	 else
		    	 if(item == size130Group)
		    	 {
		    		size130Group.getSelectedFlags(flags);
		    		if( flags[ 0 ] ) size130Group.setSelectedIndex(0, false);
		    		else             size130Group.setSelectedIndex(0, true);
		    		setSize130(!isSize130());
		    	 }
		    	 else
		    	 if(item == blackWhiteGroup)
		    	 {
		    		blackWhiteGroup.getSelectedFlags(flags);
		    		if( flags[ 0 ] ) blackWhiteGroup.setSelectedIndex(0, false);
		    		else             blackWhiteGroup.setSelectedIndex(0, true);
		    		setBlackWhite(!isBlackWhite());
		    	 }	    	 
		    	 // Asks for a garbage collection after each toggle.
		    	 System.gc();
		     }   
		     else
		     if( command == cmdHelp)   {app.helpRequested = true;}
		     else
		     if( command == cmdChooseSound)
		     {
		    	 // Choosing a sound goes from the current screen to 828 behind the wait screen.
		    	 EditorEngine.advanceState((short) 828, EditorEngine.currentScreen);
		    	 showPleaseWait();
		     }
		     else
		     if( command == cmdDeleteSound)   EditorEngine.advanceState((short) 781, (short) 607);
		     else
		     if( command == cmdRecordSound)     EditorEngine.advanceState((short) 762, (short) 607);
		}   catch (Exception mex) { EditorEngine.advanceState((short) 158, EditorEngine.currentScreen); }
    }

/**************************************************************************************************/

/************************************* MMS ********************************************************/
    public void restoreCommands()
    {
       	// Only screens 644 and 698 get Back; any other screen gets no command here.
       	switch(EditorEngine.currentScreen)
       	{
        		case 644 : 
        			addCommand(cmdBack);  
        		break;
        		case 698 : 
        			addCommand(cmdBack); 
        		break;
       	}
    }
    
    /**
     * Shows the help text for a screen and records where to return. A 645 request uses the screen
     * that raised the alert, and 606 returns to 607. The canvas is the default return displayable,
     * which some cases replace. An unlisted screen shows no message but still moves to state 789.
     */
    void showHelp(short screen) 
    {
    		if     ( screen == 645 )
    		{ 
    			screen        = EditorEngine.recordTarget;
    		    app.inputMode = 645;
    		}
    		else
    		if	   ( screen == 606 )   
    		{ 
    			app.inputMode = 607;
    		}
    		else   app.inputMode = screen; 
    		
    		// Default return target; the cases that set their own displayable below replace it.
    		app.currentDisplayable = app.canvas;
    	switch(screen)
    	{
	    	case 2   : showMessageScreen( !app.blueboxMode && !app.morphMode ? TextLoader.getText(155) : TextLoader.getText(176)); break;
	    	case 5   : showMessageScreen( TextLoader.getText(159)); break;
	    	case 6   : showMessageScreen( TextLoader.getText(160)); app.currentDisplayable = app.mainList; break;
	    	case 7   : showMessageScreen( TextLoader.getText(164)); break;
	    	case 8   : showMessageScreen( TextLoader.getText(162)); app.currentDisplayable = app.mainList; break;
	    	case 9   : showMessageScreen( TextLoader.getText(163)); app.currentDisplayable = this; break;
	    	case 10  : showMessageScreen( TextLoader.getText(200)); app.currentDisplayable = this; break;
	    	case 11  : showMessageScreen( TextLoader.getText(200)); app.currentDisplayable = this; break;
	    	case 12  : showMessageScreen( TextLoader.getText(200)); app.currentDisplayable = this; break;
	    	case 14  : showMessageScreen( TextLoader.getText(200)); app.currentDisplayable = this; break;
	    	case 18  : showMessageScreen( TextLoader.getText(154)); app.currentDisplayable = app.mainList; break;
	    	case 27  : showMessageScreen( TextLoader.getText(165)); break;
	    	case 31  : showMessageScreen( TextLoader.getText(177)); break;
	    	case 33  : showMessageScreen( TextLoader.getText(158)); break;
	    	case 37  : showMessageScreen( TextLoader.getText(176)); break;
	    	case 40  : showMessageScreen( TextLoader.getText(209)); break;
	    	case 41  : showMessageScreen( TextLoader.getText(210)); break;
	    	case 42  : showMessageScreen( TextLoader.getText(217)); break;
	    	case 606 : showMessageScreen( TextLoader.getText(166)); app.currentDisplayable = this; break;
	    	case 607 : 
	    		showMessageScreen( TextLoader.getText(223) + "\n\n" +
	    						   TextLoader.getText(224) + "\n\n" +
	    						   TextLoader.getText(225) + "\n\n" +
	    						   TextLoader.getText(226) + "\n\n" +
	    						   TextLoader.getText(227) + "\n\n" +
	    						   TextLoader.getText(228) ); 
	    		app.currentDisplayable = this; 
	    		break;
	    	case 624 : showMessageScreen( TextLoader.getText(156)); app.currentDisplayable = app.mainList; break;
	    	case 626 : showMessageScreen( TextLoader.getText(157)); app.currentDisplayable = app.fileList; break;
	    	case 644 : showMessageScreen( TextLoader.getText(167)); app.currentDisplayable = this; break;
	    	case 647 : showMessageScreen( TextLoader.getText(168)); app.currentDisplayable = app.mainList; break;
	    	case 650 :
	    	case 651 :
	    	case 652 :
	    	// Screens 650 to 653 share one help text.
	    	case 653 : showMessageScreen( TextLoader.getText(169)); break;
	    	case 657 : showMessageScreen( TextLoader.getText(170)); app.currentDisplayable = this; break;
	    	case 659 : showMessageScreen( TextLoader.getText(170)); app.currentDisplayable = app.mainList; break;
	    	case 681 : showMessageScreen( TextLoader.getText(172)); break;
	    	case 682 : showMessageScreen( TextLoader.getText(171)); app.currentDisplayable = this; break;
	    	case 696 : showMessageScreen( TextLoader.getText(158)); app.currentDisplayable = app.mainList; break;
	    	case 698 : showMessageScreen( TextLoader.getText(173)); app.currentDisplayable = this; break;
	    	case 702 : showMessageScreen( TextLoader.getText(173)); app.currentDisplayable = this; break;
	    	case 705 : showMessageScreen( TextLoader.getText(175)); app.currentDisplayable = this; break;
	    	case 707 : showMessageScreen( TextLoader.getText(175)); break;
	    	case 716 : showMessageScreen( TextLoader.getText(177)); app.currentDisplayable = app.mainList; break;
	    	case 734 : showMessageScreen( TextLoader.getText(206)); break;
	    	case 735 : showMessageScreen( TextLoader.getText(161)); break;
	    	case 743 : showMessageScreen( TextLoader.getText(216)); app.currentDisplayable = app.fileList; break;
	    	case 744 : showMessageScreen( TextLoader.getText(216)); app.currentDisplayable = app.fileList; break;
	    	case 745 : showMessageScreen( TextLoader.getText(216)); app.currentDisplayable = app.fileList; break;
	     }
    	app.helpRequested = false;
    	// When the screen is the alert's source, the move to 789 is recorded as coming from 645,
    	// so returning reopens the alert.
    	if (screen == EditorEngine.recordTarget)  EditorEngine.advanceState((short) 789, (short) 645);
    	else 			                          EditorEngine.advanceState((short) 789, screen);
       }
        
      
      /**
       * Adds an optional text part, a JPEG part when the temporary image can be read, and an
       * optional audio part of up to 100000 bytes. It returns the summed part lengths, or -1 when
       * the audio file or the total is too large. For example, 20 + 60000 + 50000 bytes is 110020,
       * which returns -1.
       */
      public int buildMmsMessage()
      throws Exception
      {
    	  app.mmsByteCount = 0;
    	  String stringContent = textField.getString();
    	  // The image is read before the try block, so a failure here reaches the caller directly.
    	  byte byteContent[]   =  app.readFileBytes("file:///0:/tempMMS.jpg");
    	  
    	try
    	{ 	
    	 	
    			// A connection left from an earlier build is closed first, so each build has its
    			// own connection.
    			if(messageConnection != null) 
    			{
    				messageConnection.close();
    				messageConnection   = null;
    			}
        		messageConnection = (MessageConnection) Connector.open("mms://222");
        		multipartMessage     = (MultipartMessage) messageConnection.newMessage("multipart");           
        		// Empty text or the unchanged placeholder text adds no text part.
        		if( stringContent.length() > 0 && !stringContent.equals(TextLoader.getText(78) ) ) 
        		{
		    		MessagePart messagePart = new MessagePart(stringContent.getBytes(), "text/plain", "Id3", "PE_MMS.txt", "UTF-8");
		    		multipartMessage.addMessagePart(messagePart);
		    		app.mmsByteCount = app.mmsByteCount + messagePart.getLength();
		    		messagePart = null;
        		}
            
        		if(byteContent != null)
        		{
	        		MessagePart messagePart = new MessagePart(byteContent, "image/jpeg", "Id2", "tempMMS.jpg", "UTF-8");
	        		multipartMessage.addMessagePart(messagePart);
	        		app.mmsByteCount = app.mmsByteCount + messagePart.getLength();
	        		messagePart = null;
	        		byteContent = null;
        		}
	        
	          // Text 69 as the output name means no sound is attached.
	          if( !app.outputName.equals(TextLoader.getText(69)) ) 
	          try
	          {
	        	  FileConnection fileConnection = null;
	        	  if(app.outputName.equals("PEsound.amr") )
	        	  {
	        		  app.clearTextBuffer();
	        		  app.appendText("file:///");
	        		  app.appendText(app.picturesFolder);
	        		  fileConnection = (FileConnection)Connector.open(app.appendText("/audio.amr"));
	        	  }
	        	  else
	        	  {
	        		  fileConnection = (FileConnection)Connector.open( app.browser.getFullPath() );
	        	  }
		           
	        	  // Files over 100000 bytes are skipped and mmsByteCount is marked -1. Note that a
	        	  // later check of the total can also set it to -1.
	        	  if( fileConnection.fileSize() <= 100000L )
	        	  {
	                  // The stream is stored on the engine and closed once the part is built.
	                  app.readStream = fileConnection.openInputStream();
	                  MessagePart messagePart = new MessagePart(app.readStream, "audio/amr", "Id1", app.outputName, "UTF-8");
	                  multipartMessage.addMessagePart(messagePart);
	                  app.readStream.close();
	                  app.mmsByteCount = app.mmsByteCount + messagePart.getLength();
	                  messagePart = null;
	        	  }
	        	  else
	        	  {
	        		  // -1 is not above 100000, so the final check below leaves it as -1.
	        		  app.mmsByteCount = -1;
	        	  }
	        	  fileConnection.close();
	          } 
	          catch (Exception mex) { // the audio part is optional
			  }
    	 }  catch (Exception mex) { throw mex; }                 
    	
    	// The total check covers all parts together.
    	if( app.mmsByteCount > 100000) app.mmsByteCount = -1;
    	
		return app.mmsByteCount;
      	  
      }
      
	  /**
	   * buildMmsMessage must run first; otherwise multipartMessage is null and sending fails.
	   * Returns whether the message was sent. Connection and message are always released
	   * afterwards.
	   */
	  public boolean sendMms()
	  { 
		  app.clearTextBuffer();
		  app.appendText("mms://");
		  String address = app.appendText(widthField.getString());
		  
			try
	        {
				   multipartMessage.removeAddresses();
				   multipartMessage.setAddress( address );
				   
				   // An empty subject field uses text 229 as the subject.
				   if( heightField.size()<=0) multipartMessage.setSubject(TextLoader.getText(229));
				   else                       
				   {
					   multipartMessage.setSubject(heightField.getString());
				   }
				  
				   messageConnection.send(multipartMessage);
	        } catch (Exception mex) { return false; }
			finally
			{
				// The finally block runs after a failed send too, so a later build always opens a
				// new connection.
				try
	    		{
					messageConnection.close();
	    		}catch (Exception mex) {  }
	    		messageConnection   = null;
	    		multipartMessage     = null;
			}
			return true;
		}
      
   /**************************************************************************************************/
   
/*********************************** SETTINGS *****************************************************/
   
	void  saveSettings() 
	throws Exception 
	{
		// Opens or creates "PEsettings" and writes bytes 0 to 5. The first save adds the record
		// and later saves overwrite record 1. The store is closed in the finally block, where a
		// close error is ignored.
		try
		{
			recordStore       = RecordStore.openRecordStore("PEsettings", true);
			// Thumbnails are stored as 1 for on and 0 for off; intro texts use the same encoding
			// in byte 4.
			if ( app.isThumbnailsOn() ) settingsBuffer[0] =  1;
			else                      settingsBuffer[0] =  0;
			
			settingsBuffer[1] =  app.getSortOrder();
			settingsBuffer[2] =  app.getPictureView();
			settingsBuffer[3] =  app.getMode();
			if( app.introTexts )
			{
				settingsBuffer[4] =  1;
			}
			else
			{
				settingsBuffer[4] =  0;
			}
			settingsBuffer[5] =  app.getViewMode();
			
	        // In a new store the first added record gets id 1, which is the id that setRecord and
	        // loadSettings use.
	        if (recordStore.getNumRecords()<=0) 
	        {
	            recordStore.addRecord(settingsBuffer, 0, 6);
	        }
	        else 
	        {
	            recordStore.setRecord(1, settingsBuffer, 0, 6);
	        }
		}
		    
		catch (Exception mex) { throw mex; }
		finally 
	    {
	    	try{ recordStore.closeRecordStore();} catch (Exception mex) { };
	    }
	    
	}
  
	/**
	 * An empty store sets only mode 3. Otherwise record 1 is copied into the eight-byte buffer and
	 * its six bytes are applied. Any exception, such as a record longer than eight bytes, falls
	 * back to resetSettings.
	 */
	public void loadSettings()
	{
		try 
		{
            recordStore = RecordStore.openRecordStore("PEsettings", true);
            
	        if (recordStore.getNumRecords() <= 0) { app.setMode((byte)3); }
	        else 
	        {
	            recordStore.getRecord(1, settingsBuffer, 0);
	            // Any non-zero byte means on, matching the 1 that saveSettings writes.
	            if ( settingsBuffer[0] == 0 ) app.setThumbnailsOn(false);
	            else                          app.setThumbnailsOn(true);
	            app.setSortOrder( settingsBuffer[1] );
	            app.setPictureView( settingsBuffer[2] );
	            app.setMode( settingsBuffer[3] );
	            if( settingsBuffer[4] == 0 ) app.introTexts = false;
	            else                         app.introTexts = true;
	            app.setViewMode( settingsBuffer[5] );
	        }
		} catch (Exception mex) { resetSettings(); }	  
		finally 
	    {
	    	try{ recordStore.closeRecordStore();} catch (Exception mex) { mex.printStackTrace(); };
	    }
	}
	
	/**
	 * Defaults are mode 3 and thumbnails on; introTexts is left unchanged.
	 */
	private void resetSettings() 
	{
		// The setters run in order; one that throws stops the rest without notice.
		try 
		{
			app.setSortOrder((byte)0);
			app.setPictureView((byte)0);
			app.setMode((byte)3);
			app.setViewMode( (byte)0 );
			app.setThumbnailsOn( true );
	    } catch (Exception mex) { }
	}
	
   /**************************************************************************************************/
	
/*********************************** AUXILIARIES ***************************************************/
	
	void clampSize(final EditorEngine app, int width, int height) 
	{
	    // with the aspect ratio kept, the other side follows the changed one
	    if (isKeepProportions()) 
	    {
	        // -1 for width means the height was given. With the proportions kept, a targetWidth of
	        // 320, a scaleRatio of 4/3 and a width of 400 give scaleX 320 and scaleY 240. A width
	        // of 160 gives 160 and 120.
	        if (width != -1) 
	        {
	            if (width >= app.targetWidth) 
	            {
	                app.scaleX     = app.targetWidth;
	                app.scaleY     = app.scaleX / app.scaleRatio;
	            } else 
	            {
	                app.scaleX     = width;
	                app.scaleY     = app.scaleX / app.scaleRatio;
	            }
	        } else 
	        {
	            if (height >= app.targetHeight) 
	            {
	                app.scaleY     = app.targetHeight;
	                app.scaleX     = app.scaleY * app.scaleRatio;
	            } else 
	            {
	                app.scaleY     = height;
	                app.scaleX     = app.scaleY * app.scaleRatio;
	            }
	        }
	    } 
	    else 
	    {
	        // Only the given side changes, then each side is capped at 320 and 240; a width of 500
	        // becomes 320.
	        if (width != -1)     app.scaleX =  width;
	        else                 app.scaleY = height;
	        
	        if (app.scaleX >= 320.0F)  app.scaleX = 320.0F;
	        if (app.scaleY >= 240.0F)  app.scaleY = 240.0F;
	    }
	}
	
	public void showFileName(com.siemens.mp.io.file.FileConnection fileConnection)
	{
		
	    // The path loses its first character, so "/0:/Pictures/" becomes "0:/Pictures/".
	    String text =  fileConnection.getPath();
	    pathItem.setText(text.substring(1 , text.length()));
	    text    =  fileConnection.getName();
	    // Keeps the text after the last slash. A name with no dot is kept whole, and "photo.jpg"
	    // becomes "photo".
	    text    =  text.substring( text.lastIndexOf('/')+1 );
		if( text.indexOf(".") != -1 )
		{
			// The extension is cut at the last dot, so "a.b.jpg" becomes "a.b".
			text =  text.substring(0, text.lastIndexOf(".") );
		}
	    widthField.setString(text);
	}   
	/**************************************************************************************************/  
}
