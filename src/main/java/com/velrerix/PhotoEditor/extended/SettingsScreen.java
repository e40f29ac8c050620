/*
 * Rebuilds one Siemens form in place as each of the application's dialog screens (resize, save
 * name, image info, level, six channel gauges, MMS, send, point-pair question, settings and
 * messages) and turns their commands into state changes on AppController. Each show method clears
 * the form with deleteAll, appends items and commands that buildItems created once, and installs
 * the item-state listener and key dispatcher that screen needs. The two commandAction methods read
 * AppController.currentState to pick the next state, and an exception in either leads to state
 * 158. Settings go from the controller into the popups in showSettings, back in applySettings, and
 * to and from a six-byte record through saveSettings and loadSettings.
 */
package com.velrerix.PhotoEditor.extended;

import com.siemens.mp.lcdui.Command;
import com.siemens.mp.lcdui.Form;
import com.siemens.mp.lcdui.KeyDispatcher;
import com.siemens.mp.util.HelpSystem;

import com.velrerix.Framework.utils.TextLoader;

import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

/**
 * Serves as its own form-level and item-level command listener and as the default key dispatcher;
 * showInfo and showMessage remove the dispatcher, showMmsForm replaces it, and resetFocus puts
 * this one back.
 */
public class SettingsScreen extends Form implements CommandListener, ItemCommandListener,
      KeyDispatcher
{
    // the main controller class of the application
    private AppController midlet;

    // The Commands used by the Screen item
    public Command okCommand;
    /**
     * Form-level commands; removeAllCommands detaches every one of these fields from the form, and
     * each show method then adds the ones its screen offers.
     */
    public Command backCommand;
    public Command sendCommand;
    public Command previewCommand;
    public Command helpCommand;
    public Command changeCommand;
    public Command morphCommand;
    public Command addPointsCommand;
    public Command recordSoundCommand;
    public Command deleteSoundCommand;
    
    // item commands
    public Command itemDoneCommand;
    /**
     * Done and save are built from the same text entry and differ only in priority, so the item
     * commandAction tells them apart by reference, not by label.
     */
    public Command itemSaveCommand;
    /**
     * Uses the same text entry as changeCommand but is handled in its own branch, which flips the
     * resize checkboxes together with their flags.
     */
    public Command toggleCommand;
    
    // menu commands
    public Command chooseSoundCommand;
    public Command cancelCommand;

    // choice groups
    ChoiceGroup modeChoice;
    ChoiceGroup qualityChoice;
    ChoiceGroup blendChoice;
    ChoiceGroup imageFormatChoice;
    ChoiceGroup resolutionChoice;
    ChoiceGroup thumbnailsChoice;
    ChoiceGroup sortChoice;
    ChoiceGroup noSoundChoice;
    ChoiceGroup viewChoice;
    ChoiceGroup introTextsChoice;
    ChoiceGroup pictureViewChoice;
    /**
     * Single-entry MULTIPLE groups used as checkboxes on the resize form; their checked state is
     * mirrored by the proportional, defaultSize and blackAndWhite fields.
     */
    ChoiceGroup proportionsGroup;
    ChoiceGroup defaultSizeGroup;
    ChoiceGroup blackAndWhiteGroup;
    
    // labels for the choice groups
    String[] resolutionLabels;
    String[] pictureViewLabels;
    String[] boolLabels;
    String[] sortLabels;
    String[] viewLabels;
    String[] qualityLabels;
    String[] formatLabels;
    
    // arrays to store the ChoiceGroup's selection in
    boolean[] thumbnailsFlags;
    /**
     * Buffers for getSelectedFlags, sized in buildItems to the two boolLabels entries of each
     * popup; a set entry 0 means the option is on.
     */
    boolean[] introTextsFlags;
    
    /**
     * Three-character NUMERIC fields on the resize form; typed values are sent to the controller's
     * clampSize and the fields are then rewritten with the controller's design size.
     */
    public TextField widthField;
    public TextField heightField;
    public TextField messageField;
    public TextField nameField;
    public TextField numberField;
    public TextField subjectField;
    
    /**
     * Shows the folder of the chosen file without its first character, as set by setPathFromFile;
     * its change command leads to state 761.
     */
    StringItem pathItem;
    
    /**
     * One string item reused for the point-pair question and for showMessage, so its text and
     * label are reset by each of them before use.
     */
    StringItem messageItem;
    /**
     * Six channel gauges over 0 to 200; the number shown in each label is the gauge value minus
     * 100, so a gauge at 100 reads as 0.
     */
    Gauge[] channelGauges = new Gauge[6];
    /**
     * Range 0 to 20, starting at 7; showLevelForm puts it back to 7 on every opening.
     */
    Gauge levelGauge; 
    StringItem infoItem;
    
    String[] channelNames;
    
    /**
     * Resize toggles, reset by showResizeForm; each checkbox flip flips the matching flag, and
     * clampSize reads the proportional flag.
     */
    private boolean proportional = true; 
    private boolean defaultSize = false;
    private boolean blackAndWhite = false;
    
    /**
     * Focus ring state for keyEvent; itemCount is captured in resetFocus, so it goes stale if a
     * screen's items change without another resetFocus.
     */
    int itemCount;
    int currentIndex;
    
    /**
     * Last shown value per channel as text, the gauge value minus 100, written only by the gauge
     * form's listener.
     */
    String[] gaugeValues = new String[6];
    
    private Display display;
    private RecordStore recordStore;
    /**
     * Static buffer shared by saveSettings and loadSettings; bytes 0 to 5 hold thumbnails, sort
     * order, picture view, size index, intro texts and view mode, and bytes 6 and 7 are never
     * written to the store.
     */
    public static byte[] settingsRecord = new byte[8];
    
    /**
     * Creates every item and command once up front, then installs this form as command listener
     * and key dispatcher; any failure is rethrown to the caller.
     */
    public SettingsScreen(AppController theMidlet)
            throws Exception {
        
        // No title at construction time; each show method sets the title of its own screen.
        super(null); 
        try
        {
            // save a reference to our midlet
            midlet=theMidlet;
            
            // save a reference to the Display
            display = midlet.getDisplay();
            
            this.buildItems();
            this.setCommandListener(this); 
            this.setKeyDispatcher(this);
        }
        catch (Exception e)
        {
            throw e; 
        }
    }
    
    // creates all commands of the screen
    void createCommands()
    {
        okCommand = new Command(TextLoader.getText(179),
                                Command.OK, 1, midlet.getCenterIcon(1));
        backCommand = new Command(TextLoader.getText(245),
                                  null, Command.BACK, 0);
        sendCommand = new Command(TextLoader.getText(74),
                                   Command.SCREEN, 1, midlet.getCenterIcon(1));
        previewCommand = new Command(TextLoader.getText(75),
                                    Command.SCREEN, 2, midlet.getCenterIcon(1));
        helpCommand = new Command(TextLoader.getText(6),Command.CANCEL, 16, midlet.getCenterIcon(3));
        
        changeCommand = new Command(TextLoader.getText(88),
                                  null, Command.OK, 2, midlet.getCenterIcon(1));
        morphCommand = new Command(TextLoader.getText(133),
                                   null, Command.SCREEN, 3, midlet.getCenterIcon(1));
        addPointsCommand = new Command(TextLoader.getText(198),
                                  null, Command.SCREEN, 4);
        recordSoundCommand = new Command(TextLoader.getText(222),
                                  null, Command.SCREEN, 2);
        deleteSoundCommand = new Command(TextLoader.getText(40),
                                  null, Command.SCREEN, 1, midlet.getCenterIcon(1));
        // Both item commands carry the center icon that other confirm commands here also use.
        itemDoneCommand =
                new Command(TextLoader.getText(85),
                            Command.SCREEN, 1, midlet.getCenterIcon(1));
        itemSaveCommand =
                new Command(TextLoader.getText(85),
                            Command.SCREEN, 2, midlet.getCenterIcon(1));
        toggleCommand =
                new Command(TextLoader.getText(88),
                            null, Command.SCREEN, 1);
        chooseSoundCommand =
                new Command(TextLoader.getText(73),
                            null, Command.SCREEN, 1, midlet.getCenterIcon(1));
        cancelCommand =
                new Command(TextLoader.getText(180),
                            null, Command.CANCEL, 0);
    }
    
    // creates the items shown on the different forms
    void buildItems() throws Exception
    {
        try
        {
            // Commands and labels have to exist first, because the groups and fields below are
            // built from them.
            createCommands();
            initOptionLabels();
            
            // toggle groups of the resize form
            proportionsGroup = new ChoiceGroup(TextLoader.getText(103), Choice.MULTIPLE);
            // The group's single entry joins two texts with a slash, so one checkbox stands for
            // both states of the option.
            proportionsGroup.append(TextLoader.getText(90) + "/"+TextLoader.getText(91), null);
            
            // The label starts with a dashed line and a line break, which sets the default-size
            // toggle apart from the proportions toggle above it on the form.
            defaultSizeGroup = new ChoiceGroup(" ----------------------------\n"+TextLoader.getText(104),
                                                      Choice.MULTIPLE);
            
            defaultSizeGroup.append(TextLoader.getText(90)+"/"+TextLoader.getText(91), null);
            
            blackAndWhiteGroup = new ChoiceGroup(TextLoader.getText(105), Choice.MULTIPLE);
            blackAndWhiteGroup.append(TextLoader.getText(90)+"/"+TextLoader.getText(91), null);
            
            // settings choices
            resolutionChoice = new ChoiceGroup(TextLoader.getText(145), Choice.POPUP, resolutionLabels, null);
            pictureViewChoice = new ChoiceGroup(TextLoader.getText(142),Choice.POPUP, pictureViewLabels, null);
            thumbnailsChoice = new ChoiceGroup(TextLoader.getText(141), Choice.POPUP, boolLabels, null);  
            sortChoice = new ChoiceGroup(TextLoader.getText(140),Choice.POPUP,
                                          sortLabels,null);
            introTextsChoice = new ChoiceGroup(TextLoader.getText(138),Choice.POPUP,boolLabels,null);
            // A MULTIPLE group with one entry, toggled by the change command rather than by a
            // popup selection.
            noSoundChoice = new ChoiceGroup(TextLoader.getText(69), Choice.MULTIPLE,
                                          new String[] {TextLoader.getText(69)}, null);
            viewChoice = new ChoiceGroup(TextLoader.getText(14), Choice.POPUP, viewLabels, null);
            
            // Sized from the groups so getSelectedFlags, which needs an array at least as long as
            // the group, can fill them; each holds two entries from boolLabels.
            thumbnailsFlags = new boolean[thumbnailsChoice.size()]; 
            introTextsFlags = new boolean[introTextsChoice.size()];
            
            // modeChoice reuses the view labels and starts on entry 0, while qualityChoice starts
            // on the middle one of its three entries.
            modeChoice = new ChoiceGroup("", Choice.EXCLUSIVE, viewLabels, null);
            modeChoice.setSelectedIndex(0, true);
            qualityChoice= new ChoiceGroup("", Choice.EXCLUSIVE, qualityLabels, null);
            qualityChoice.setSelectedIndex(1, true);
            imageFormatChoice = new ChoiceGroup(TextLoader.getText(84), Choice.POPUP, formatLabels, null);
            blendChoice= new ChoiceGroup(TextLoader.getText(134), Choice.EXCLUSIVE);
            blendChoice.append(TextLoader.getText(135), null);
            blendChoice.append(TextLoader.getText(137), null);
            blendChoice.append(TextLoader.getText(136), null);
            
            // NUMERIC with a limit of three characters keeps the typed size at most 999; NUMERIC
            // also allows a leading minus, which the resize listener has to guard against.
            widthField = new TextField(TextLoader.getText(101), "", 3,
                                                     TextField.NUMERIC);
            
            heightField = new TextField(TextLoader.getText(102), "", 3,
                                                      TextField.NUMERIC);
            
            // Uneditable, so it only shows its preset text on the MMS form while still taking the
            // form's item command listener.
            messageField = new TextField("",TextLoader.getText(78),50,TextField.UNEDITABLE);
            
            // text fields
            numberField = new TextField(TextLoader.getText(76),"",30,TextField.PHONENUMBER);
            subjectField = new TextField(TextLoader.getText(77),"",80,TextField.ANY);
            nameField = new TextField(TextLoader.getText(83),TextLoader.getText(78),50,TextField.ANY);
            
            pathItem = new StringItem(TextLoader.getText(87),"");
            
            // the same string item is used in many different occasions
            messageItem = new StringItem("","");
            
            infoItem = new StringItem("","0");
            infoItem.setLayout(Item.LAYOUT_VCENTER); 
            
            // Each gauge is created interactive with a maximum of 200 and value 0; showGaugeForm
            // moves it to 100 before it is shown.
            for (int i=0;i<6;i++)
            {
                channelGauges[i] = new Gauge(channelNames[i],true,200,0);
                channelGauges[i].setLayout(Item.LAYOUT_2);
                
            }
            // the level gauge and its descriptor label
            levelGauge = new Gauge(TextLoader.getText(61),true,20,7);
            
        }
        
        catch (Exception e)
        {
            throw e;
        }
    }
    
    // initializes the labels of the choice groups and gauges
    void initOptionLabels()
    {
        // Order matters: applySettings maps popup indexes 0 to 5 to display sizes 320x240,
        // 160x120, 132x176, 128x96, 130x130 and 101x80.
        resolutionLabels = new String[]
            {
                TextLoader.getText(146),
                TextLoader.getText(150),
                TextLoader.getText(149),
                TextLoader.getText(147),
                TextLoader.getText(148),
                TextLoader.getText(151)
            };
         
        pictureViewLabels = new String[]
            {
                TextLoader.getText(143),
                TextLoader.getText(144) 
            };
        
        // Entry 0 is read as on and entry 1 as off by showSettings and applySettings, for both
        // intro texts and thumbnails.
        boolLabels = new String[]
            {
                TextLoader.getText(152),
                TextLoader.getText(153)
            };
        
        sortLabels = new String[]
            {
                TextLoader.getText(99),
                TextLoader.getText(84)
            };
         viewLabels= new String[]
            {
                TextLoader.getText(16),
                TextLoader.getText(17)
            };
        
         qualityLabels = new String[]
             {
                 TextLoader.getText(31),
                 TextLoader.getText(32),
                 TextLoader.getText(33)
             };
        
        // Index 0 is jpg and index 1 is bmp; showNameForm resets the popup to jpg, and the change
        // command flips between the two.
        formatLabels = new String[] {"jpg","bmp"};
         
        channelNames = new String[]
            {
                TextLoader.getText(54),
                TextLoader.getText(55),
                TextLoader.getText(56),
                TextLoader.getText(57),
                TextLoader.getText(58),
                TextLoader.getText(59)
            };
    }
    
    // installs this key dispatcher and focuses the first item
    void resetFocus()
    {
        this.setKeyDispatcher(this);
        // Must run after a screen's items are appended: it captures the item count used by
        // keyEvent's wrap-around and focuses item 0.
        itemCount=this.size(); 
        currentIndex=0; 
        display.setCurrentItem(this.get(currentIndex));
    }
    
    // shows the resize form
    public boolean showResizeForm()
    {
        boolean ok=true;
        try
        {
            // The form is rebuilt from nothing on each opening, but items keep the commands they
            // got on earlier screens until they are removed.
            this.deleteAll();
            this.setTitle(TextLoader.getText(125));
            this.removeAllCommands();
            this.removeCommand(backCommand);
            setProportional(true); 
            setDefaultSize(false);
            setBlackAndWhite(false);
            // The proportions toggle starts checked and the other two unchecked, matching
            // proportional=true, defaultSize=false and blackAndWhite=false set just above. The toggle
            // handlers flip both the checkbox and the flag, so these have to start out matching.
            proportionsGroup.setSelectedIndex(0,true);
            defaultSizeGroup.setSelectedIndex(0,false);
            blackAndWhiteGroup.setSelectedIndex(0,false);
            this.append(widthField);
            this.append(heightField);
            this.append(proportionsGroup);
            // In bluebox mode only the two size fields and the proportions toggle are offered.
            if (!midlet.blueboxMode)
            {
            this.append(defaultSizeGroup);
            this.append(blackAndWhiteGroup);
            }
            // The controller's design size is shown cast to int, so any fractional part is dropped
            // from the fields.
            widthField.setString(String.valueOf((int)midlet.designWidth));
            heightField.setString(String.valueOf((int)midlet.designHeight));
            widthField.notifyStateChanged();
            heightField.notifyStateChanged();
            
            // Binding happens before the listener is set, so the items already carry done and
            // toggle when the user reaches them.
            bindResizeCommands();
            
            // Replaces any listener left by the level or gauge form, so only the resize items are
            // handled while this form is shown.
            this.setItemStateListener(new ItemStateListener() {
                public void itemStateChanged (Item theItem)
                {
                        // An empty field or a lone minus sign holds no number yet: both fields
                        // stay as typed, and Done takes such a side as 5 (state 445).
                        if (theItem==widthField && widthField.size()!=0 && !widthField.getString().equals("-"))
                        {
                            // the controller adjusts the size, so both fields are refreshed
                            midlet.clampSize(Integer.valueOf(widthField.getString()).intValue(),-1);
                            // Width was passed with -1 for height; both fields are then rewritten
                            // from the controller, so a value it adjusted replaces the typed text
                            // at once.
                            widthField.setString(String.valueOf((int)midlet.designWidth));
                            heightField.setString(String.valueOf((int)midlet.designHeight));
                            
                        }
                        else if (theItem==heightField && heightField.size()!=0 && !heightField.getString().equals("-"))
                        {
                            // Width is passed as -1 here, so only the typed height is used; the
                            // two lines below refresh both fields as in the width branch.
                            midlet.clampSize(-1, Integer.valueOf(heightField.getString()).intValue());
                            widthField.setString(String.valueOf((int)midlet.designWidth)); // same as above
                            heightField.setString(String.valueOf((int)midlet.designHeight)); // same as above
                        }
                        else if (theItem==proportionsGroup)
                        {
                        // The user has already changed the checkbox itself, so only the flag is
                        // flipped to stay in step with it.
                        setProportional(!isProportional());
                        }
                        else if (theItem==defaultSizeGroup)
                        {
                        setDefaultSize(!isDefaultSize());  
                        }
                        else if (theItem==blackAndWhiteGroup)
                        {
                        setBlackAndWhite(!isBlackAndWhite());
                        }
                }
            });
            
            // Cancel is the only form-level command; the items carry done and toggle, and focus
            // moves to the width field last.
            this.addCommand(cancelCommand);
            resetFocus();
        }
        catch (Exception e){
            // Failure is only reported through the return value, and the form may be left partly
            // built.
            ok=false;
        }
        return ok;
    }
    
    public boolean showSendForm(int theSize) throws Exception
    {
        try
        {
            // A size of -1 is refused before the form is touched, so whatever was on screen stays
            // as it was.
            if (theSize==-1) return false;
            this.deleteAll();
            this.removeCommand(helpCommand);
            this.removeCommand(previewCommand);
            this.removeCommand(sendCommand);
            com.siemens.mp.lcdui.Displayable.setHeadlineIcon(this,midlet.headlineIcon);
            this.append(numberField);
            this.append(subjectField);
            // Appended as a plain string, which the form wraps in a string item, e.g. a size of
            // 2048 shows as "2048 bytes".
            this.append(new StringBuffer().append(Integer.toString(theSize)).append(" bytes").toString());
            this.addCommand(sendCommand);
            // Send is the only form command added here, after help, preview and send were taken
            // off.
            resetFocus();
            return true; 
        }
        catch (Exception e)
        {
            throw e; 
        }
    }
    
    public void showPointPairQuestion()
    {
        this.removeAllCommands();
        this.deleteAll();
        this.setTitle(TextLoader.getText(35));
        
        // the common about screen 

        messageItem.setText(new StringBuffer().append(TextLoader.getText(192)).append("\n\n").append(TextLoader.getText(193)).append("\n\n").append(TextLoader.getText(194)).toString());
        // The three question texts are joined with blank lines into the shared message item.
        this.append(messageItem);
        this.addCommand(morphCommand);
        this.addCommand(addPointsCommand);
        this.addCommand(backCommand);
        // Unlike most show methods this one makes the form current itself; morph and add points
        // are acted on in commandAction whatever the current state is.
        display.setCurrent(this);
    }
    
    public boolean showNameForm()
    {
        boolean ok=true;
        try
        {
            this.deleteAll();
            this.setTitle(TextLoader.getText(86));
            // The format popup is reset to jpg each time, so an earlier choice does not carry
            // over.
            imageFormatChoice.setSelectedIndex(0, true);
            this.append(nameField);
            this.append(imageFormatChoice);
            this.append(pathItem);
            // The name field may still carry the done command from the resize form, so it is
            // swapped for the save command.
            nameField.removeCommand(itemDoneCommand);
            nameField.addCommand(itemSaveCommand);
            pathItem.addCommand(itemSaveCommand);
            pathItem.addCommand(changeCommand); 
            imageFormatChoice.addCommand(itemSaveCommand);
            // Drops the resize listener so edits on this screen do not reach the controller's
            // clampSize.
            this.setItemStateListener(null);
            nameField.setItemCommandListener(this);
            imageFormatChoice.setItemCommandListener(this);
            pathItem.setItemCommandListener(this);
            // removeAllCommands only touches form-level commands, so the save and change commands
            // just added to the items stay in place.
            removeAllCommands();
            this.addCommand(cancelCommand);
            
        }
        catch (Exception  e){
            ok=false;
        }
        // resetFocus runs even after a failure, over whatever items were appended by then.
        resetFocus();
        return ok;
    }
    
    // image information screen
    public boolean showInfo()
    {
        try
        {
            this.deleteAll();
            removeAllCommands();
            this.setTitle(TextLoader.getText(98));
            
            // While the editor layer is pending, its own size is shown with a fixed status text;
            // otherwise the loaded file's content string and the engine's image size.
            if (midlet.editorEngine.layer.isPending())
            {
                infoItem.setText(new StringBuffer().append(TextLoader.getText(99)).append(": ").append(TextLoader.getText(39)).append("\n").append(TextLoader.getText(101)).append(":").append(midlet.editorEngine.layer.imageWidth).append("\n").append(TextLoader.getText(102)).append(": ").append(midlet.editorEngine.layer.imageHeight).toString());
            }
            else
            {
                infoItem.setText(new StringBuffer().append(midlet.fileContent).append("\n").append(TextLoader.getText(101)).append(":").append(midlet.editorEngine.imageWidth).append("\n").append(TextLoader.getText(102)).append(": ").append(midlet.editorEngine.imageHeight).toString());
            }
            this.append(infoItem);
            this.removeCommand(helpCommand);
            this.addCommand(changeCommand);
            this.addCommand(okCommand);
            this.addCommand(backCommand);
            // No key dispatcher and no resetFocus here, so up and down keys are not cycled through
            // items on this one-item screen.
            this.setKeyDispatcher(null);
        }
        
        catch (Exception e) {
           return false;
        }
        return true;
    }
    
    public boolean showLevelForm()
    {
        boolean ok=true;
        try
        {
            this.deleteAll();
            removeAllCommands();
            this.setTitle(TextLoader.getText(61));
            // Reset on every opening, and the label is built as a text, a colon and the value, so
            // it ends in ":7" at first.
            levelGauge.setValue(7);
            
            levelGauge.setLabel(new StringBuffer().append(TextLoader.getText(62)).append(":").append(levelGauge.getValue()).toString());
            levelGauge.setLayout(Item.LAYOUT_EXPAND);
            this.append(levelGauge);
            
            
            this.addCommand(okCommand);
            this.addCommand(cancelCommand);
            levelGauge.notifyStateChanged();
            
            // Keeps the label in step with the gauge, e.g. moving it to 12 makes the label end in
            // ":12".
            this.setItemStateListener(new ItemStateListener() {
                public void itemStateChanged (Item theItem)
                {
                    
                        if (theItem==levelGauge)
                        {
                            levelGauge.setLabel(new StringBuffer().append(TextLoader.getText(62)).append(":").append(levelGauge.getValue()).toString());
                            
                        }
                }
            });
        }
        catch (Exception e)
        {
            ok=false;
        }
        resetFocus();
        return ok;
    }
    
    public boolean showGaugeForm()
    {
        boolean ok=true;
       this.deleteAll();
        this.setTitle(TextLoader.getText(53));
        try
        {
        // append all gauges with a zero label
        for (int i=0;i<6;i++)
        {
        // Every gauge restarts at 100, the midpoint of 0 to 200, which the ":0" label shows as
        // zero.
        channelGauges[i].setValue(100);
        this.append(channelGauges[i]);
        // the label
        channelGauges[i].setLabel(this.channelNames[i]+":0");
        }
    
        // The first gauge is focused here and again by resetFocus at the end of the method.
        display.setCurrentItem(channelGauges[0]);
        
        this.setItemStateListener(new ItemStateListener() {
            public void itemStateChanged(Item theItem)
            {
                // Stays 0 if the changed item is not one of the gauges, so the first channel is
                // handled then.
                int index=0;
                int delta;
                for (int i=0;i<6;i++)
                {
                    if (theItem==channelGauges[i])
                    {
                        index=i;
                    }
                }
                    
                // The label is the only record of the previous value: the text after its last
                // colon is parsed back to a number and compared with the gauge value offset by
                // 100.
                String oldLabel=channelGauges[index].getLabel();
                // the number after the last ':' is the previous value
                int oldValue=Integer.valueOf(oldLabel.substring(oldLabel.lastIndexOf(':')+1)).intValue();
                
                // snap to the next multiple of 5 in the direction of the change
                int newValue;
                if (channelGauges[index].getValue() <oldValue+100)
                {
                    delta=(channelGauges[index].getValue()%5)-5; 
                }
                else 
                {
                    delta=(channelGauges[index].getValue()%5);
                }
                newValue=channelGauges[index].getValue()-delta+(delta*5);
                // The result is kept from exceeding the gauge maximum of 200.
                if (newValue > channelGauges[index].getMaxValue())
                {
                        channelGauges[index].setValue(channelGauges[index].getMaxValue());
                }
                else 
                {
                        channelGauges[index].setValue(newValue);
                }
                // Stored and shown value is the gauge value minus 100, e.g. a gauge at 150 reads
                // 50 and one at 100 reads 0.
                gaugeValues[index]=String.valueOf(channelGauges[index].getValue()-100);
                // Only the text after the last colon is replaced, so the channel name in front of
                // it is kept.
                channelGauges[index].setLabel(oldLabel.substring(0,oldLabel.lastIndexOf(':')+1)+gaugeValues[index]);
            }
        });
    
        removeAllCommands();
        this.addCommand(backCommand);
        this.addCommand(helpCommand);
        this.addCommand(okCommand);
        }
        
        catch (Exception e) {
            ok=false;
        }
        resetFocus();
        return ok;
    }
    
    public boolean showMmsForm() 
    {
        boolean ok = true;
        try
        {
            this.deleteAll();
            this.setTitle(TextLoader.getText(68));
            // previewItem is appended as the first item, so it is also the item that receives
            // focus.
            this.append(midlet.previewItem);
            this.append(messageField);
            // Commands are added without clearing the form's commands first; adding a command a
            // screen already has does nothing.
            this.addCommand(sendCommand);
            this.addCommand(previewCommand);
            this.addCommand(helpCommand);
            this.addCommand(backCommand);
            messageField.setItemCommandListener(this); 
            display.setCurrentItem(midlet.previewItem);
        }
        catch (Exception e)
        {
            ok=false;
            // On failure only the headline icon is set, and the method still installs the key
            // dispatcher below.
            com.siemens.mp.lcdui.Displayable.setHeadlineIcon(this,midlet.headlineIcon);
        }
        // Replaces the up/down cycling of keyEvent with a handler that reacts only to DOWN and
        // returns false for every key.
        this.setKeyDispatcher(new KeyDispatcher() {
                                  public boolean keyEvent (int theKeyCode) {
                                      boolean handled = false;
                                      switch (getKeyAction(theKeyCode)) {
                                          case Canvas.DOWN: {
                                              // In camera mode DOWN refocuses the preview and sets
                                              // focusedRow to -1; otherwise it changes the
                                              // headline icon to mmsText.
                                              if (midlet.cameraMode) {
                                                  display.setCurrentItem(midlet.previewItem);
                                                  midlet.focusedRow=-1; 
                                              }
                                              else 
                                              {
                                                com.siemens.mp.lcdui.Displayable.setHeadlineIcon(SettingsScreen.this,midlet.mmsText);
                                              }
                                              break;
                                          }
                                      }
                                      return handled;
                                  }
                              });
        return ok;
    }
   
    // cycles the focus through the form items with up and down
    public boolean keyEvent(int theKeyCode)
    {
        // Wraps in both directions: with 4 items, UP from 0 goes to 3 and DOWN from 3 goes to 0;
        // only UP and DOWN report the key as handled.
        boolean handled = false; 
        
        switch (getKeyAction(theKeyCode)) {
                      case Canvas.UP:
        {
                          if (currentIndex==0){
                              currentIndex=itemCount -1;
                          }
                          else
                          {
                              currentIndex--;
                          }
                          handled = true; 
                          display.setCurrentItem(this.get(currentIndex));
                          break;
                      }
                          case Canvas.DOWN:
        {
                          if (currentIndex==itemCount -1)
                          {
                              currentIndex=0;
                          }
                          else
                           {
                              currentIndex++;
                          }
                          handled=true; 
                              display.setCurrentItem(this.get(currentIndex));
                              break;
                          }
        }
    return handled;
    }
    
    // shows the application settings
    public void showSettings()
    {
        try
        {
            this.deleteAll();
            this.setTitle(TextLoader.getText(139));
            
            // Intro texts entry 0 means on. The intro texts popup shows the messages flag, and
            // applySettings reads it back from introTextsFlags[0].
            if (midlet.introTexts)
            {
            introTextsChoice.setSelectedIndex(0,true);
            }
            else
            {
                introTextsChoice.setSelectedIndex(1,true);    
            }
            // Reads the flags before the groups are updated, into the arrays applySettings reuses.
            // introTextsFlags is then written back unchanged below.
            thumbnailsChoice.getSelectedFlags(thumbnailsFlags);
            introTextsChoice.getSelectedFlags(introTextsFlags);
            // The popups are first set from the controller's current values, so the form opens
            // showing the settings in force.
            resolutionChoice.setSelectedIndex(midlet.getMaxSizeIndex(), true);
            // Zoom mode 1 selects view entry 1 and any other zoom mode entry 0; applySettings
            // turns the entry back into orientation and view mode.
            if (midlet.editorEngine.getZoomMode()!=1)
            {
                viewChoice.setSelectedIndex(0,true);
            }
            else
            {
                viewChoice.setSelectedIndex(1,true);
                
            }
            pictureViewChoice.setSelectedIndex(midlet.getPictureView(), true);
            // thumbnailsChoice shows entry 0 when the option is on and entry 1 when it is off.
            if (midlet.isThumbnailsOn())
            {
                thumbnailsChoice.setSelectedIndex(0, true);
            }
            else
                thumbnailsChoice.setSelectedIndex(1, true);
           
            sortChoice.setSelectedIndex(midlet.getSortOrder(), true);
            introTextsChoice.setSelectedFlags(introTextsFlags);
            
            this.append(introTextsChoice);
            this.append(sortChoice);
            this.append(thumbnailsChoice);
            this.append(pictureViewChoice);
            this.append(resolutionChoice);
            this.append(viewChoice);
            // Binding repeats on every opening; adding a command an item already has leaves the
            // item unchanged, so commands do not pile up.
            bindSettingsCommands();
            removeAllCommands();
            this.addCommand(cancelCommand);
        }
        catch (Exception e)
        {
            // Any failure here leads to state 158, and focus is still reset afterwards.
            AppController.changeState((short)158, AppController.currentState);
        }
        resetFocus();
    }

    public void showMessage(String theTitle,String theMessage,short theTarget)
    {
        try
        {
        // targetState is stored first, so both the exception path below and the OK command in
        // state 645 can reach it.
        AppController.targetState=theTarget;
        // With intro texts off no message is shown and control goes straight to the target state.
        if (midlet.introTexts)
        {
        com.siemens.mp.lcdui.Displayable.setHeadlineIcon(this,midlet.headlineIcon);
                this.deleteAll();
                messageItem.setLabel("");
                this.setTitle(theTitle);
                messageItem.setText(theMessage);
                this.append(messageItem);
                removeAllCommands();
                this.addCommand(helpCommand);
                this.addCommand(okCommand);
                // Runs while currentState is still the caller's, so back is added only for 644 and
                // 698, the two senders the back command handles in state 645.
                restoreCommands();
                // The dispatcher is cleared, so keyEvent's focus cycling does not run on this
                // one-item screen.
                this.setKeyDispatcher(null);
                display.setCurrent(this);
        // expectedState holds the state that asked for the message. The back command and
        // showHelpFor read it while in state 645.
        AppController.expectedState=AppController.currentState;
        AppController.changeState((short)645,AppController.currentState);
        }
        else
        {
                    AppController.changeState(theTarget,AppController.currentState);
        }
	}
        catch (Exception e)
        {
            AppController.changeState(AppController.targetState,AppController.currentState);
        }
    }
    
    /**
     * Read by clampSize and open to the controller; the setters are private, so only this screen's
     * toggles and showResizeForm change the flags.
     */
    public boolean isProportional()
    {
        return proportional;
    }
    
    private void setProportional(boolean theProportional)
    {
        proportional=theProportional;
    }
    
    public boolean isDefaultSize()
    {
        return defaultSize;
    }
    
    private void setDefaultSize (boolean theDefaultSize)
    {
        defaultSize = theDefaultSize;
    }
    
    public boolean isBlackAndWhite()
    {
        return blackAndWhite;
    }
    
    private void setBlackAndWhite (boolean theBlackAndWhite)
    {
        blackAndWhite=theBlackAndWhite;
    }
    
    private void bindResizeCommands()
    {
            // The save command is taken off the width field and done is given to both size fields.
            widthField.removeCommand(itemSaveCommand);
            widthField.addCommand(itemDoneCommand);
            heightField.addCommand(itemDoneCommand);
            // Each toggle group gets toggle and done, and this form becomes the item command
            // listener for all five resize items.
            proportionsGroup.addCommand(toggleCommand);
            proportionsGroup.addCommand(itemDoneCommand);
            defaultSizeGroup.addCommand(toggleCommand);
            defaultSizeGroup.addCommand(itemDoneCommand);
            blackAndWhiteGroup.addCommand(toggleCommand);
            blackAndWhiteGroup.addCommand(itemDoneCommand);
            widthField.setItemCommandListener(this);
            heightField.setItemCommandListener(this);
            proportionsGroup.setItemCommandListener(this);
            defaultSizeGroup.setItemCommandListener(this);
            blackAndWhiteGroup.setItemCommandListener(this);
    }
    
    public void bindSettingsCommands()
    {
            introTextsChoice.addCommand(helpCommand); 
            introTextsChoice.addCommand(itemDoneCommand);
            
            noSoundChoice.addCommand(helpCommand);
            noSoundChoice.addCommand(itemDoneCommand);
            
            thumbnailsChoice.addCommand(helpCommand);
            thumbnailsChoice.addCommand(itemDoneCommand);
            
            sortChoice.addCommand(helpCommand);
            sortChoice.addCommand(itemDoneCommand);
            
            pictureViewChoice.addCommand(helpCommand);
            pictureViewChoice.addCommand(itemDoneCommand);
            
            viewChoice.addCommand(helpCommand);
            viewChoice.addCommand(itemDoneCommand);
            
            resolutionChoice.addCommand(helpCommand);
            resolutionChoice.addCommand(itemDoneCommand);
            
            noSoundChoice.setItemCommandListener(this);
            thumbnailsChoice.setItemCommandListener(this);
            sortChoice.setItemCommandListener(this);
            pictureViewChoice.setItemCommandListener(this);
            introTextsChoice.setItemCommandListener(this);
            resolutionChoice.setItemCommandListener(this);
            viewChoice.setItemCommandListener(this);
    }
    
    // applies the settingsscreen selections to the application settings, returns false, if any exception is caught
    public boolean applySettings()
    {
        boolean ok = true;
        // Entry 0 selected means intro texts on, the same reading showSettings uses when it fills
        // the popup.
        introTextsChoice.getSelectedFlags(introTextsFlags);
        if (introTextsFlags[0])
        {
            midlet.introTexts=true;
        }
        else
        {
            midlet.introTexts=false;
        }
        
        thumbnailsChoice.getSelectedFlags(thumbnailsFlags);
        if (thumbnailsFlags[0])
        {
            midlet.setThumbnailsOn(true);
            
        }
        else
        {
            midlet.setThumbnailsOn(false);
        }
        
        // Only indexes 0 and 1 exist; the engine's current landscape state is passed through
        // unchanged and the controller gets the same view mode.
        switch (viewChoice.getSelectedIndex())
        {
            case 0:{
                midlet.editorEngine.setOrientation((byte)0,midlet.editorEngine.isLandscape());
               midlet.setViewMode((byte)0);
                break; 
            }
            case 1:{
                midlet.editorEngine.setOrientation((byte)1,midlet.editorEngine.isLandscape());
                midlet.setViewMode((byte)1);
                break;
            }
        } // storage
        
        
        // Each size index also sets calibrationFlag, e.g. index 3 stores maxSizeIndex 3 and gives
        // the engine a display size of 128 by 96.
        switch (resolutionChoice.getSelectedIndex())
        {
        case 0:
            {
                midlet.maxSizeIndex=0;
                midlet.editorEngine.setDisplaySize((short)320,(short)240,true);
                midlet.calibrationFlag=true; 
                break;    
            }
            case 1:
            {midlet.maxSizeIndex=1;
                midlet.editorEngine.setDisplaySize((short)160,(short)120,true);
                midlet.calibrationFlag=true; 
                break;    
            }
            case 2:
            {midlet.maxSizeIndex=2;
                midlet.editorEngine.setDisplaySize((short)132,(short)176,true);
                midlet.calibrationFlag=true; 
                break;    
            }
            
            case 3:
            {
                midlet.maxSizeIndex=3;            
                midlet.editorEngine.setDisplaySize((short)128,(short)96,true);
                midlet.calibrationFlag=true; 
                break;    
            }
            
            case 4:
            {midlet.maxSizeIndex=4;
                midlet.editorEngine.setDisplaySize((short)130,(short)130,true);
                midlet.calibrationFlag=true; 
                break;    
            }
            case 5:
            {midlet.maxSizeIndex=5;
                midlet.editorEngine.setDisplaySize((short)101,(short)80,true);
                midlet.calibrationFlag=true; 
                break;    
            }
        }// resolution switch
        
            // Output size is copied after setDisplaySize has run, so it holds the engine's updated
            // values.
            midlet.targetWidth=midlet.editorEngine.displayWidth;
            midlet.targetHeight=midlet.editorEngine.displayHeight;
            // Sort order is stored as the popup index itself.
            midlet.sortOrder=(byte)sortChoice.getSelectedIndex();
            // Picture view entry 0 sets normal mode and entry 1 clears it, with pictureView
            // holding the same index.
            switch (pictureViewChoice.getSelectedIndex())
            {
                case 0:
                {
                    
                    midlet.normalMode=true;
                    midlet.pictureView=0;
                   
                    break; 
                }
                case 1:
                {
                    midlet.normalMode=false;
                    midlet.pictureView=1; 
                    break;     
                }
            } // case fitchoice
        try
        {
            // The controller fields are already changed when saving fails; only the return value
            // reports the failure.
            saveSettings();
        }catch (Exception e)
        {
            ok=false; 
        }
        return ok; 
    }
    
    public void removeAllCommands()
    {
        // Removes each of the fifteen command fields from the form; commands added to single items
        // are not affected.
        this.removeCommand(okCommand);
        this.removeCommand(backCommand);
        this.removeCommand(sendCommand);
        this.removeCommand(previewCommand);
        this.removeCommand(helpCommand);
        this.removeCommand(changeCommand);
        this.removeCommand(morphCommand);
        this.removeCommand(addPointsCommand);
        this.removeCommand(recordSoundCommand);
        this.removeCommand(deleteSoundCommand);
        this.removeCommand(itemDoneCommand);
        this.removeCommand(itemSaveCommand);
        this.removeCommand(toggleCommand); 
        this.removeCommand(chooseSoundCommand);
        this.removeCommand(cancelCommand);
    }
    
    public void showHelpDialog(String theText)
    {
        HelpSystem.openHelpDialog(theText);
    }
    
    public void commandAction(javax.microedition.lcdui.Command theCommand, Displayable theScreen)
    {
        try
        {
            // A negative state turns every form command into a no-op.
            if (AppController.currentState<0) return; 
            
        if (theCommand==okCommand)
        {
            // OK picks the next state from the current one; states without a case ignore it.
            switch (AppController.currentState)
            {
                case 9:
                {
                    AppController.changeState((short)443,(short)9);
                    break;
                }
                
                case 15:
                {
                    AppController.changeState((short)445,(short)15);
                    break;
                }
                
                case 16:
                {
                    AppController.changeState((short)38,(short)16);
                    break;
                }
                
                case 188:
                {
                    AppController.changeState((short)96,(short)188);
                    break; 
                }
                
                case 645:
                {
                    // Ends a message screen by going to the target stored by showMessage; for
                    // targets 828, 727, 703 and 707 the editor is also shown again.
                    AppController.changeState(AppController.targetState, AppController.currentState);
                    if (AppController.targetState==828
                        ||AppController.targetState==727
                        ||AppController.targetState==703
                        ||AppController.targetState==707)
                    {
                        midlet.showEditor();
                    }
                    break;
                }
                
                case 657:
                {
                    AppController.changeState((short)658,(short)657);
                    break;
                }
                
                case 693:
                {
                    AppController.changeState((short)419,(short)693);
                    break;
                }
                
                case 789:
                {
                    // State 789 returns to the controller's current screen and its stored return
                    // state; back does the same below.
                    display.setCurrent(midlet.currentScreen);
                    AppController.changeState(midlet.returnState,(short)789);
                    break;
                }
            }
        }
        else if (theCommand==backCommand)
        {
            if (AppController.currentState==789)
            {
                    display.setCurrent(midlet.currentScreen);
                    AppController.changeState(midlet.returnState,(short)789);
            }
            
            else if (AppController.currentState==645)
            {
                // The state that asked for the message decides: 644 removes the editor commands
                // and leaves bluebox mode, 698 leaves morph mode, both then go to 158; other
                // senders ignore back.
                switch (AppController.expectedState)
                {
                    case 644:
                    {
                        midlet.removeEditorCommands();
                        midlet.blueboxMode=false;
                        AppController.changeState((short)158,AppController.currentState);
                        break;
                    }
                    case 698:
                    {
                        midlet.morphMode=false;
                        AppController.changeState((short)158, AppController.currentState);
                        break;
                    }
                }
            }
            
            else
            {
            // Most states fall back to 38; only 9, 171, 607, 618, 632, 709 and 784 go to targets
            // of their own.
            switch (AppController.currentState)
            {
            case 5:
            {
                AppController.changeState((short)38,(short)5);
                break;
            }
            case 6:
            {
                AppController.changeState((short)38,(short)6);
                break;
            }
            case 8:
            {
                AppController.changeState((short)38,(short)8);
                break;
            }
            case 9:
            {
                AppController.changeState((short)105,(short)9);
                break;
            }
            case 16:
            {
                AppController.changeState((short)38,(short)16);
                break;
            }
            case 37:
            {
                AppController.changeState((short)38,(short)37);
                break;
            }
            case 42:
            {
                AppController.changeState((short)38,(short)42);
                break;
            }
            case 171:
            {
                AppController.changeState((short)72,(short)171);
                // Leaving 171 also calls requestCancel on the controller's state thread.
                AppController.stateThread.requestCancel();
                break;
            }
            case 212:
            {
                AppController.changeState((short)38,(short)212);
                break;
            }
            case 349:
            {
                AppController.changeState((short)38,(short)349);
                break;
            }
            case 351:
            {
                AppController.changeState((short)38,(short)351);
                break;
            }
            case 353:
            {
                AppController.changeState((short)38,(short)353);
                break;
            }
            case 355:
            {
                AppController.changeState((short)38,(short)355);
                break;
            }
            case 357:
            {
                AppController.changeState((short)38,(short)357);
                break;
            }
            case 359:
            {
                AppController.changeState((short)38,(short)359);
                break;
            }
            case 398:
            {
                AppController.changeState((short)38,(short)398);
                break;
            }
            case 450:
            {
                AppController.changeState((short)38,(short)450);
                break;
            }
            case 452:
            {
                AppController.changeState((short)38,(short)452);
                break;
            }
            case 600:
            {
                AppController.changeState((short)38,(short)600);
                break;
            }
            case 607:
            {
                AppController.changeState((short)605,(short)607);
                // Going from 607 to 605 also puts the headline icon back on this form.
                com.siemens.mp.lcdui.Displayable.setHeadlineIcon(this,midlet.headlineIcon);
                break;
            }
            case 618:
            {
                AppController.changeState((short)783,(short)618);
                break;
            }
            case 626:
            {
                AppController.changeState((short)38,(short)626);
                break;
            }
            case 632:
            {
                AppController.changeState((short)158,(short)632);
                break;
            }
            case 633:
            {
                AppController.changeState((short)38,(short)633);
                break;
            }
            case 640:
            {
                AppController.changeState((short)38,(short)640);
                break;
            }
            case 641:
            {
                AppController.changeState((short)38,(short)641);
                break;
            }
            case 692:
            {
                AppController.changeState((short)38,(short)692);
                break;
            }
            case 694:
            {
                AppController.changeState((short)38,(short)694);
                break;
            }
            case 696:
            {
                AppController.changeState((short)38,(short)696);
                break;
            }
            case 709:
            {
                AppController.changeState((short)712,(short)709);
                break;
            }
            case 716:
            {
                AppController.changeState((short)38,(short)716);
                break;
            }
            case 784:
            {
                AppController.changeState((short)638,(short)784);
                break;
            }
            }
            }
        }
        
        else if (theCommand==addPointsCommand)
        {
            // Taken as a move from 709 to 710 whatever the current state is, and the editor is
            // shown at once.
            AppController.changeState((short)710,(short)709);
            midlet.showEditor(); 
        }
        
        else if (theCommand==morphCommand)
        {
            // Morphing starts with center key 3 and blendPercent at 50 before state 718 and the
            // editor.
            midlet.setCenterKey(3);
            midlet.blendPercent=50;
            AppController.changeState((short)718,AppController.currentState);
            midlet.showEditor(); 
        }
            
        else if (theCommand==changeCommand)
        {
            // Taken as a move from 16 to 280 whatever the current state is.
            AppController.changeState((short)280,(short)16);
        }    
        else if (theCommand==previewCommand)
        {
            // Preview is taken as a move from 607 to 608, followed by the wait screen.
            AppController.changeState((short)608,(short)607);
            AppController.showWaitScreen();
        }
        
        else if (theCommand==sendCommand)
        {
        // The move from 784 to 617 is tried first; only when it returns false is focusedRow
        // lowered by one when above 1 (3 becomes 2, 1 stays 1), the preview refocused and 819
        // requested from 607 once ready.
        if (!AppController.changeState((short)617,(short)784))
        {
            midlet.focusedRow=midlet.focusedRow>1?midlet.focusedRow-1:midlet.focusedRow;
            display.setCurrentItem(midlet.previewItem);
        AppController.showWaitScreen();
        AppController.changeIfReady((short)819, (short)607);
        }
        }
                   else if (theCommand==helpCommand)
        {
         // In 607 the state becomes 606 unless camera mode is on; showHelpFor then shows the MMS
         // help for 606 and returns to 607.
         if (AppController.currentState==607)
         {
            AppController.changeState((midlet.cameraMode?(short)607:(short)606),(short)607);
         }
        // Only flags the request; showHelpFor clears the flag once the text has been shown.
        midlet.helpRequested=true;
        }
                
        else if (theCommand==cancelCommand)
        {
            switch (AppController.currentState){
                            
                case 10:
                {
                AppController.changeState((short)18,(short)10);
                    break;
            }
                
                case 15:{
                  
                    // Cancel on state 15 goes to 681 in bluebox mode and to 130 otherwise.
                    AppController.changeState((midlet.blueboxMode?(short)681:(short)130),(short)15);
                    // Removes the resize listener so later edits on other screens do not call the
                    // controller's clampSize.
                    this.setItemStateListener(null);
                    // currentState is read again after the change, because the new state depends
                    // on blueboxMode.
                    if (AppController.currentState==681)
                    {
                        midlet.showEditor();
                    }
                    
                        break;
                    }
                    
                case 60:
                {
                AppController.changeState((short)38,(short)60);
                    break;

            }
           
            case 188:
            {
             AppController.changeState((short)7,(short)188);
               midlet.showEditor();
               break;
            }
                        
        }
        }
        }
        catch (Exception e)
        {
            // Any exception while handling a command sends the application to state 158.
            AppController.changeState((short)158, AppController.currentState);
        }
    }
    
    // commands attached to single items
    public void commandAction(javax.microedition.lcdui.Command theCmd, Item theItem)
    {
        try
        {
        
        if (theCmd==itemDoneCommand)
        {

            // Done is first tried as 15 to 445; when that returns false it is taken as 10 to 241
            // instead, and the resize listener is kept.
            if (AppController.changeState((short)445, (short)15))
            {
                this.setItemStateListener(null);
            }
            else
            {
                AppController.changeState((short)241, (short)10);
            }
        }
        else if (theCmd==itemSaveCommand)
        {
            // Save is taken as a move from 60 to 291, followed by the wait screen.
            AppController.changeState((short)291,(short)60);
        AppController.showWaitScreen();
        }
        else if (theCmd==changeCommand)
        {
            // One-element buffer for reading entry 0 of the group the change command came from.
            boolean[] singleFlag = new boolean[1];
                      if (theItem==thumbnailsChoice)
                      {
                thumbnailsChoice.getSelectedFlags(singleFlag);
                          if (singleFlag[0])
                          {
                              	thumbnailsChoice.setSelectedIndex(0, false);	
                          }
                          else
                          {
                              thumbnailsChoice.setSelectedIndex(0,true);
                          }
                      }
                      else if (theItem==noSoundChoice)
                      {
                          noSoundChoice.getSelectedFlags(singleFlag); 
                          if (singleFlag[0])
                          {
                              noSoundChoice.setSelectedIndex(0,false);
                          }
                          else
                          {
                              noSoundChoice.setSelectedIndex(0,true);
                          }
                      }
                      
            else if (theItem==introTextsChoice)
            {
                introTextsChoice.getSelectedFlags(singleFlag); 
                          if (singleFlag[0])
                          {
                            introTextsChoice.setSelectedIndex(0,false);
                          }
                          else
                          {
                            introTextsChoice.setSelectedIndex(0,true);
                          }
            }
                      else if (theItem==imageFormatChoice)
                      {
                              // Flips the format between jpg (0) and bmp (1).
                              if (imageFormatChoice.getSelectedIndex() == 0)
                              {
                                imageFormatChoice.setSelectedIndex(1, true);
                              }
                          else
                          {
                            imageFormatChoice.setSelectedIndex(0, true);
                          }
                      }
                          
           else if (theItem==pathItem)
           {
               // The path item's change command is taken as a move from 60 to 761, followed by the
               // wait screen.
               AppController.changeState((short)761,(short)60);
                      AppController.showWaitScreen();
           }
        }        
                      else if (theCmd==toggleCommand)
        {
            boolean[] toggleFlag = new boolean[1];
       if (theItem==proportionsGroup)
       {
            proportionsGroup.getSelectedFlags(toggleFlag); 
                      if (toggleFlag[0])
                      {
                        proportionsGroup.setSelectedIndex(0, false);  
                      }
                      else
                      {
                        proportionsGroup.setSelectedIndex(0,true);
                      }
           // The flag is flipped together with the checkbox, so both stay in step as
           // showResizeForm set them up.
           setProportional(!isProportional());
       }
            else if (theItem==defaultSizeGroup)
       {
            defaultSizeGroup.getSelectedFlags(toggleFlag);
           if (toggleFlag[0])
           {
               defaultSizeGroup.setSelectedIndex(0,false);
           }
           else
           {
               defaultSizeGroup.setSelectedIndex(0,true);
           }
             setDefaultSize(!isDefaultSize());
           
       }
          else if (theItem==blackAndWhiteGroup)
       {
           blackAndWhiteGroup.getSelectedFlags(toggleFlag);
           if (toggleFlag[0])
           {
            blackAndWhiteGroup.setSelectedIndex(0,false);
           }
           else
           {
            blackAndWhiteGroup.setSelectedIndex(0, true);
           }
           setBlackAndWhite(!isBlackAndWhite());  
           
       }
           // Runs after every toggle command, whichever item it came from.
           System.gc();
        }
                      else if (theCmd==helpCommand)
        {
          midlet.helpRequested=true;  
        }
            
        else if (theCmd==chooseSoundCommand)
        {
            // Choosing a sound moves from the current state to 828 and shows the wait screen.
            AppController.changeState((short)828,AppController.currentState);
            AppController.showWaitScreen();   
        }
        
        else if (theCmd==deleteSoundCommand)
        {
            // Deleting a sound goes to 781 and recording one to 762 below, both taken as moves
            // from 607.
            AppController.changeState((short)781,(short)607);
        }
       
        else if (theCmd==recordSoundCommand)
        {
            AppController.changeState((short)762,(short)607);
        }
                      
    }
        catch (Exception e)
        {
            AppController.changeState((short)158, AppController.currentState);
        }
    }
    
    // adds the back command for the states that allow going back
    public void restoreCommands()
    {
        // Only 644 and 698 get a back command; these are the senders the back handler in state 645
        // knows how to leave.
        switch (AppController.currentState)
        {
            case 644:
            {
                this.addCommand(backCommand);
                
                break;
            }
            
            case 698:
            {
                this.addCommand(backCommand);
                break;
            }
        }
    }
    
    // opens the help text that belongs to a state
    void showHelpFor (short theCode)
    {
        // For the message state the help of the state that asked for the message is shown instead.
        if (theCode==645)
        {
            theCode=AppController.expectedState;
        }
        // Codes without a case show nothing, but the request flag is still cleared below.
        switch (theCode)
        {
            case 2:
            {
                // State 2 shows text 261 in bluebox, morph or collage mode and text 155 otherwise.
                if (!midlet.blueboxMode && !midlet.morphMode)
                {
                    if (midlet.collageMode)
                    {
                        showHelpDialog(TextLoader.getText(261));
                    }
                    else
                    {
                        showHelpDialog(TextLoader.getText(155));
                    }
                }
                else
                {
                    showHelpDialog(TextLoader.getText(261));
                }
                break;
            }
            case 5:
            {
                showHelpDialog(TextLoader.getText(159));
                break;
            }
            case 6:
            {
                showHelpDialog(TextLoader.getText(160));
                break;
            }
            case 7:
            {
                showHelpDialog(TextLoader.getText(164));
                break;
            }
            case 8:
            {
                showHelpDialog(TextLoader.getText(162));
                break;
            }
            case 9:
            {
                showHelpDialog(TextLoader.getText(163));
                break;
            }
            case 10:
            {
                showHelpDialog(TextLoader.getText(200));
                break;
            }
            case 11:
            {
                showHelpDialog(TextLoader.getText(200));
                break;
            }
            case 12:
            {
                showHelpDialog(TextLoader.getText(200));
                break;
            }
            case 14:
            {
                showHelpDialog(TextLoader.getText(200));
                break;
            }
            case 18:
            {
                showHelpDialog(TextLoader.getText(154));
                break;
            }
            case 27:
            {
                showHelpDialog(TextLoader.getText(165));
                break;
            }
            case 31:
            {
                showHelpDialog(TextLoader.getText(177));
                break;
            }
            case 33:
            {
                showHelpDialog(TextLoader.getText(158));
                break;
            }
            case 37:
            {
                showHelpDialog(TextLoader.getText(261));
                break;
            }
            case 40:
            {
                showHelpDialog(TextLoader.getText(209));
                break;
            }
            case 41:
            {
                showHelpDialog(TextLoader.getText(210));
                break;
            }
            case 42:
            {
                showHelpDialog(TextLoader.getText(217));
                break;
            }
            case 606:
            {
                // The MMS form's help: the form resumes at 607, whose commands it offers.
                showHelpDialog(TextLoader.getText(166));
                // After the help, the form goes back to 607 so its commands are offered again.
                AppController.changeState((short)607,(short)606);
                break;
            }
            case 607:
            {
                // Six help texts joined with blank lines into one dialog.
                showHelpDialog(new StringBuffer().append(TextLoader.getText(223)).append("\n\n")
                        .append(TextLoader.getText(224)).append("\n\n")
                        .append(TextLoader.getText(225)).append("\n\n")
                        .append(TextLoader.getText(226)).append("\n\n")
                        .append(TextLoader.getText(227)).append("\n\n")
                        .append(TextLoader.getText(228)).toString());
                break;
            }
            case 624:
            {
                showHelpDialog(TextLoader.getText(156));
                break;
            }
            case 626:
            {
                showHelpDialog(TextLoader.getText(157));
                break;
            }
            case 644:
            {
                showHelpDialog(TextLoader.getText(167));
                break;
            }
            case 647:
            {
                showHelpDialog(TextLoader.getText(168));
                break;
            }
            case 651:
            case 653:
            {
                showHelpDialog(TextLoader.getText(169));
                break;
            }
            case 657:
            {
                showHelpDialog(TextLoader.getText(170));
                break;
            }
            case 659:
            {
                showHelpDialog(TextLoader.getText(170));
                break;
            }
            case 681:
            {
                showHelpDialog(TextLoader.getText(172));
                break;
            }
            case 682:
            {
                showHelpDialog(TextLoader.getText(171));
                break;
            }
            case 696:
            {
                showHelpDialog(TextLoader.getText(158));
                break;
            }
            case 698:
            {
                showHelpDialog(TextLoader.getText(173));
                break;
            }
            case 702:
            {
                showHelpDialog(TextLoader.getText(173));
                break;
            }
            case 705:
            {
                showHelpDialog(TextLoader.getText(175));
                break;
            }
            case 707:
            {
                showHelpDialog(TextLoader.getText(175));
                break;
            }
            case 716:
            {
                showHelpDialog(TextLoader.getText(177));
                break;
            }
            case 734:
            {
                showHelpDialog(TextLoader.getText(206));
                break;
            }
            case 735:
            {
                showHelpDialog(TextLoader.getText(161));
                break;
            }
            case 743:
            {
                showHelpDialog(TextLoader.getText(216));
                break;
            }
            case 744:
            {
                showHelpDialog(TextLoader.getText(216));
                break;
            }
            case 745:
            {
                showHelpDialog(TextLoader.getText(216));
                break;
            }
            case 854:
            {
                showHelpDialog(TextLoader.getText(241));
                break;
            }
            case 857:
            {
                showHelpDialog(TextLoader.getText(242));
                break;
            }
            case 885:
            {
                showHelpDialog(TextLoader.getText(263));
                break;
            }
            case 901:
            {
                showHelpDialog(TextLoader.getText(262));
                break;
            }
        }
        // Cleared on every call, so the controller's help request is used up even when no text
        // matched.
        midlet.helpRequested=false;
    }
		
    
    void saveSettings() throws Exception {
        try {
        // The store is created if missing; only the first six bytes of the buffer are written.
        recordStore = RecordStore.openRecordStore("PEsettings", true);
                if (midlet.isThumbnailsOn())
                {
                    settingsRecord[0]=1;
                }
                else
                {
                    settingsRecord[0]=0;
                }
        settingsRecord[1]=midlet.getSortOrder();
        settingsRecord[2]=midlet.getPictureView();
        settingsRecord[3]=midlet.getMaxSizeIndex();
                if (midlet.introTexts)
                {
                    settingsRecord[4]=1;
                }
                else
                {
                    settingsRecord[4]=0;
                }
        settingsRecord[5]=midlet.getViewMode();
        // The first save adds the record, which gets ID 1 in a new store; later saves overwrite
        // record 1 in place.
        if (recordStore.getNumRecords() <= 0) {
            recordStore.addRecord(settingsRecord, 0, 6);
        } else {
            recordStore.setRecord(1, settingsRecord, 0,6);
        }
        } catch (Exception e) {
            // Rethrown so applySettings can report the failure; the finally block still closes the
            // store.
            throw e;
        }
        finally
        {
            try
            {
                recordStore.closeRecordStore();
            }
            catch (Exception e){}
        }
    }
    
    // reads the stored settings, falling back to defaults on errors
    public void loadSettings() {
        try {
            recordStore = RecordStore.openRecordStore("PEsettings", true);
            // An empty store only sets size index 3; the other settings keep the controller's
            // current values.
            if (recordStore.getNumRecords()<=0)
            {
                midlet.setMaxSizeIndex((byte)3);
            }
           else
           {  
        			// Reads record 1 into the shared 8-byte buffer; a longer record or any other
        			// failure lands in resetSettings.
        			recordStore.getRecord(1, settingsRecord, 0);
                        // Byte 0 and byte 4 are read as zero for off and any other value for on.
                        if (settingsRecord[0]==0)
                        {
        			midlet.setThumbnailsOn(false);
                        }
                        else
                        {
                            midlet.setThumbnailsOn(true);
                        }
                        midlet.setSortOrder(settingsRecord[1]);
			midlet.setPictureView(settingsRecord[2]);
			midlet.setMaxSizeIndex(settingsRecord[3]);
                        if (settingsRecord[4]==0)
                        {
                            midlet.introTexts=false;
                        }
                        else
                        {
                            midlet.introTexts=true;
                        }
                        midlet.setViewMode(settingsRecord[5]);
                        // The view mode byte is applied to both the controller and the engine's
                        // scale mode.
                        midlet.editorEngine.setScaleMode(settingsRecord[5]);
           }
        } catch (Exception e) {
        		resetSettings();
        }
		finally
		{
             try
               {
            recordStore.closeRecordStore();
               }catch (Exception e){
                 e.printStackTrace();
                       }
		}
    }
    
    
    // after errors have occured, set all settings to default values
    private void resetSettings()
    {
       try
       {
           // Defaults are sort 0, picture view 0, size index 3, view mode 0 and thumbnails on;
           // intro texts are left as they are.
           midlet.setSortOrder((byte)0);
           midlet.setPictureView((byte)0);
           midlet.setMaxSizeIndex((byte)3);
           midlet.setViewMode((byte)0);
           midlet.setThumbnailsOn(true); 
       }
       catch (Exception e1)
       {
           // ignored, the defaults are applied as far as possible
       } 
    }
    
    
    // keeps the target size in range; with the first resize option set the other side follows the aspect ratio
    void clampSize(AppController theMidlet,int theWidth, int theHeight) {
            // Proportional: the given side is capped (width at displayWidth, height at
            // scaledHeight) and the other follows aspectRatio; e.g. with aspectRatio 2 and
            // displayWidth above 200, width 200 gives height 100.
            if (isProportional())
            {
                // A width of -1 means the height was given instead.
                if (theWidth !=-1)
            {              
                if (theWidth >= theMidlet.displayWidth)
                {
                   theMidlet.designWidth=   theMidlet.displayWidth;
                   theMidlet.designHeight=theMidlet.designWidth/theMidlet.aspectRatio;
                }
                else
                {
                    theMidlet.designWidth=theWidth;
                    theMidlet.designHeight=theMidlet.designWidth/theMidlet.aspectRatio;
                }
            }
            
            else
            {
                if (theHeight>=theMidlet.scaledHeight)
                {
                    theMidlet.designHeight=theMidlet.scaledHeight;
                    theMidlet.designWidth=theMidlet.designHeight*theMidlet.aspectRatio;
                }
                else
                {
                    theMidlet.designHeight=theHeight;
                  theMidlet.designWidth=theMidlet.designHeight*theMidlet.aspectRatio;   
                }
            }
                
        } //proportional end  
        else
        {
            // Free sizing: only the given side changes, then both sides are capped, e.g. width 500
            // becomes 320 and height 300 becomes 240.
            if (theWidth!=-1)
                    {
                        theMidlet.designWidth=  theWidth;
                    }
    
            else
            {
                theMidlet.designHeight=theHeight; 
            }
            if (theMidlet.designWidth >=320)
            {
                theMidlet.designWidth=320;
            }
            if (theMidlet.designHeight>=240)
            {
               theMidlet.designHeight=240;
            }
        } // middle else
    }     // method end
                   
    /**
     * Fills the name form from a chosen file: the path goes into pathItem and the base name into
     * nameField.
     */
    public void setPathFromFile (FileConnection theFile)
    {
        String fileName;
        String path=theFile.getPath();
        // Drops the first character of the path, e.g. "/root1/photos/" is shown as
        // "root1/photos/".
        pathItem.setText(path.substring(1, path.length()));
        fileName=theFile.getName(); 
        // Keeps the text after the last slash, or the whole name when there is no slash.
        String extractedName = fileName.substring(fileName.lastIndexOf('/')+1);
        // The extension is cut at the last dot; a name without a '.' is taken whole.
        if (extractedName.indexOf(".")!=-1)
        {
            // e.g. "photo.old.jpg" becomes "photo.old", since only the last dot is cut.
            extractedName=extractedName.substring(0,extractedName.lastIndexOf("."));
        }
        nameField.setString(extractedName);
    }
}
