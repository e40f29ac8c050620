/*
 * Drives one list screen that is refilled with different item sets: main menu, edit actions,
 * filters, effects, inserts, blend levels, brush sizes, font sizes and view modes. It also answers
 * the soft keys of all these sets. The constructor takes the display and worker from the owning
 * EditorEngine. An implicit list gets the menu commands and item arrays, and an exclusive list
 * gets the option commands and the size and mode arrays. Each show method clears commands, empties
 * the list, appends texts, restores a stored highlight and sets the headline counter, which
 * highlightStateChanged keeps at highlight index plus one. commandAction turns a chosen item or
 * command into an EditorEngine.advanceState call, passing a target code and either
 * owner.currentScreen or a fixed code as the second argument. It also writes shared owner fields
 * such as brushOpacity, cameraMode and the mode flags, so owner.currentScreen must be set before
 * showItems runs or a command arrives.
 */
package com.velrerix.PhotoEditor;

import com.siemens.mp.lcdui.Command;
import com.siemens.mp.lcdui.XList;
import com.siemens.mp.lcdui.XListStateListener;
import com.velrerix.Framework.utils.TextLoader;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * The list is its own command listener and highlight listener, so every soft key, every select and
 * every highlight move on it come back into this class.
 */
public class MenuList extends XList implements CommandListener, XListStateListener
{
	/**
	 * The engine whose fields (currentScreen, canvas, brushOpacity, session and the mode flags)
	 * every show method and handler reads or writes; it is set once in the constructor.
	 */
	private EditorEngine owner = null;

   /**
    * The list type decides which commands and arrays exist. IMPLICIT gets createCommands and
    * initOptions, EXCLUSIVE gets createAltCommands and initExclusiveItems, and any other type gets
    * neither. An exception during setup is dropped, which leaves the later steps, including the
    * listener wiring, undone.
    */
   public MenuList(EditorEngine ref, int type)
   {
      // The title starts as null; each show method sets its own title before the list is seen.
      super(null, type, ref.listConfig);

      try
      {
         owner = ref;
         display = owner.getDisplay();
         worker = owner.getWorker();

         // In an implicit list doneCommand and applyCommand are never created, and in an exclusive
         // list only done, apply, help and back exist. So only the branches of commandAction for
         // the commands of the matching type can fire.
         if(type == List.IMPLICIT)
         {
            createCommands();
            initOptions();
         }
         
         if(type == List.EXCLUSIVE)
         {
            createAltCommands();
            initExclusiveItems();
         }

         // Registering both listeners last means a failure in the creation steps above also leaves
         // the list without handlers.
         setCommandListener(this);
         setXListStateListener(this);
      }
      catch(Exception e){    }
   }

   	/**
   	 * Builds the four commands of an exclusive option list. done and apply both show center icon 1
   	 * and help shows icon 3, and help and back are built the same way as in createCommands.
   	 */
   	void createAltCommands()
	{
	  doneCommand      = new Command(TextLoader.getText(85), Command.SCREEN   , 1, owner.loadCenterIcon(1));
	  applyCommand     = new Command(TextLoader.getText(179), Command.SCREEN   , 3, owner.loadCenterIcon(1));
      helpCommand      = new Command(TextLoader.getText(6), Command.SCREEN   , 2, owner.loadCenterIcon(3));
	  backCommand      = new Command("", null, Command.BACK     , 24);
	}

	/**
	 * Clears every command that createCommands may have added, so the next screen does not inherit
	 * the previous one's soft keys. doneCommand, applyCommand and continueCommand are cleared by
	 * removeOptionCommands.
	 */
	void removeMenuCommands()
	{
		this.removeCommand(backCommand);
		this.removeCommand(helpCommand);
		this.removeCommand(chooseCommand);
		this.removeCommand(folderCommand);
		this.removeCommand(thumbnailsCommand);
      	this.removeCommand(nextCommand);
		this.removeCommand(quitCommand);
      	this.removeCommand(newCommand);
      	this.removeCommand(openCommand);
      	this.removeCommand(closeCommand);
      
	}

	/**
	 * Builds the soft keys of an implicit list. quitCommand and closeCommand both use text 238,
	 * which is also the last main menu row and menuItems[7]; continueCommand shares text 179 with
	 * applyCommand.
	 */
	void createCommands()
  	{
  		backCommand      = new Command("", null, Command.BACK     , 24);
  		helpCommand      = new Command(TextLoader.getText(6), Command.SCREEN   , 2, owner.loadCenterIcon(3));
  		chooseCommand    = new Command(TextLoader.getText(73), null, Command.SCREEN   , 1, owner.loadCenterIcon(1));
  		folderCommand    = new Command(TextLoader.getText(87), null, Command.SCREEN   , 1, owner.loadCenterIcon(1));
  		thumbnailsCommand = new Command(TextLoader.getText(5), Command.SCREEN   , 2, owner.loadCenterIcon(3));
  		nextCommand      = new Command(TextLoader.getText(114), null, Command.SCREEN      , 2);
  		quitCommand      = new Command(TextLoader.getText(238), null, Command.SCREEN   , 17);
      	newCommand       = new Command(TextLoader.getText(115), null, Command.SCREEN      , 6);
      	openCommand      = new Command(TextLoader.getText(2), Command.SCREEN      , 3, owner.loadCenterIcon(5));
      	closeCommand     = new Command(TextLoader.getText(238), null, Command.SCREEN       , 17);
      	continueCommand  = new Command(TextLoader.getText(179), Command.SCREEN       , 1, owner.loadCenterIcon(1));
  	}

	/**
	 * Item texts are matched in commandAction by string equality. A text id used in two arrays
	 * makes whichever branch comes first win; for example, 113 is in both sourceNames and
	 * menuItems.
	 */
	void initOptions()
    {
		modeNames     = new String[] { TextLoader.getText(120), TextLoader.getText(119) };
		
		// Row order matters for nextCommand on screen 647: row 0 here maps to cameraMode 1 and
		// state 828, row 1 to cameraMode 0 and state 649, the same as choosing the row directly.
		sourceNames   = new String[] { TextLoader.getText(96), TextLoader.getText(113)};

		// The position of each text here is stored in menuIndex when it is chosen, so
		// showMenuItems can reopen on it. menuItems[3] is only acted on while blueboxMode is
		// false.
		menuItems     = new String[] { TextLoader.getText(2), TextLoader.getText(108), TextLoader.getText(130), TextLoader.getText(113), TextLoader.getText(139), TextLoader.getText(6), TextLoader.getText(187), TextLoader.getText(238) };

		optionItems   = new String[] { TextLoader.getText(39), TextLoader.getText(40), TextLoader.getText(41), TextLoader.getText(42) };

		// Only filterNames[0] and [1] have their own target states in commandAction; the other
		// five all lead to 629.
		filterNames  = new String[] { TextLoader.getText(53), TextLoader.getText(60), TextLoader.getText(63),
                                      TextLoader.getText(64), TextLoader.getText(65), TextLoader.getText(66), TextLoader.getText(67) };

      	// Rows 0 and 2 also raise a rotate request on the owner after the transition; rows 3 and 4
      	// go to their own states.
      	effectNames  = new String[] { TextLoader.getText(9), TextLoader.getText(10), TextLoader.getText(11),
                                      TextLoader.getText(12), TextLoader.getText(13) };
		// Rows 0, 1 and 4 each set one inserting flag and go to 828, row 2 goes to 279 and row 3
		// goes to 78.
		insertNames  = new String[] { TextLoader.getText(20), TextLoader.getText(21), TextLoader.getText(22),
                                      TextLoader.getText(23), TextLoader.getText(24) };
    }

    /**
     * fontSizeNames uses the same texts (31 to 33) that showBrushSizes appends directly.
     */
    void initExclusiveItems()
    {
      // The order matches showBrushSizes and the index stored by doneCommand, so fontSizeIndex
      // stays in 0 to 2.
      fontSizeNames   =  new String[] { TextLoader.getText(31), TextLoader.getText(32), TextLoader.getText(33) };
      viewModeNames =  new String[] { TextLoader.getText(16), TextLoader.getText(17) };
    }
    
    //shows the given items with the commands of the current screen
    public void showItems(String title, String items[])
	{
      try
      {
		  // The old menu commands are removed first, and at the end updateCommands adds the keys
		  // for owner.currentScreen. The caller must therefore set currentScreen before calling,
		  // or the previous screen's keys appear.
		  removeMenuCommands();

		  deleteAll();

		  this.setTitle(title);

		  // Each text becomes one row with no image, in array order, so row index equals array
		  // index.
		  for(int x = 0; x < items.length; x++)
		  	{ this.append(items[x], null); }

		  updateCommands();

          // The headline counter starts at 1 for the first row; highlightStateChanged updates it
          // as the highlight moves.
          com.siemens.mp.lcdui.Displayable.setHeadlineRightText(this, Integer.toString(1));
	  }
      catch(Exception e) {    }

	}

	//display main menu options
	public void showMenuItems()
	{
      try
      {
        removeMenuCommands();

	    deleteAll();

        this.setTitle(TextLoader.getText(1));

	    for(int x = 0; x < menuItems.length; x++)
		    { this.append(menuItems[x], null ); }

        // Reopens on the last chosen row. For example, after menuItems[4] was chosen menuIndex is
        // 4, so row 4 is highlighted and the headline reads 5.
        setSelectedIndex(menuIndex, true);

	    this.addCommand(backCommand);

        com.siemens.mp.lcdui.Displayable.setHeadlineRightText(this, Integer.toString(menuIndex + 1));
      }
      catch(Exception e){    }
	}

   public void showMainMenu()
   {
      // Unlike the other show methods this one has no try block, so an exception reaches the
      // caller. It is also the only show method here that makes the list current itself.
      deleteAll();

	  removeMenuCommands();

      this.setTitle(TextLoader.getText(190));

      // Rows 19, 68 and 82 are matched at the top of the select chain in commandAction. Row 238
      // has the same text as menuItems[7], so choosing it runs that branch.
      this.append(TextLoader.getText(19), null);
      this.append(TextLoader.getText(68), null);
	  this.append(TextLoader.getText(82), null);
	  this.append(TextLoader.getText(238), null);

      this.addCommand(backCommand);

      com.siemens.mp.lcdui.Displayable.setHeadlineRightText(this, Integer.toString(1));

      display.setCurrent(this);
   }

/**
 * Returns the list itself so the caller can hand it straight to the display; rows 38 to 42, 207
 * and 43 are the edit texts matched in commandAction.
 */
public XList showSubMenu(String title)
	{
      try
      {
		  removeMenuCommands();

		  this.deleteAll();

		  this.setTitle(title);

		  this.append(TextLoader.getText(38), null);
		  this.append(TextLoader.getText(39), null);
		  this.append(TextLoader.getText(40), null);
		  this.append(TextLoader.getText(41), null);
		  this.append(TextLoader.getText(42), null);
          
		  // Text 207 goes to state 398 with no condition, unlike rows 38 to 42, which check the
		  // session first.
		  this.append(TextLoader.getText(207), null);
		  
		  this.append(TextLoader.getText(43), null);
		  this.addCommand(backCommand);
		  this.addCommand(helpCommand);
          com.siemens.mp.lcdui.Displayable.setHeadlineRightText(this, Integer.toString(1));
      }
      catch(Exception e) {    }


		return this;
	}

   public void showBlendLevels()
   {
      try
      {
         removeMenuCommands();

         deleteAll();

         this.setTitle(TextLoader.getText(134));

	 // The row order 135, 137, 136 matches opacities 25, 50 and 75 in commandAction.
	 this.append(TextLoader.getText(135), null);
	 this.append(TextLoader.getText(137), null);
	 this.append(TextLoader.getText(136), null);

         addCommand(helpCommand);
	 addCommand(backCommand);
	 
	 // Maps opacity to a row: 25 gives row 0, 50 gives row 1 and 75 gives row 2, and the headline
	 // shows 1, 2 or 3. Any other opacity, such as 100, gives a row outside 0 to 2, and the
	 // exception then skips the headline.
	 setSelectedIndex((owner.brushOpacity/25) - 1, true);
	 com.siemens.mp.lcdui.Displayable.setHeadlineRightText(this, Integer.toString(owner.brushOpacity/25));
      }
      catch(Exception e){    }
   }

	//shows help topic options
	public void showFontSizes()
	{
      try
      {
		  // Only the option commands are cleared, so back and any menu commands still attached
		  // from an earlier screen remain; back is added again below.
		  removeOptionCommands();

		  deleteAll();

		  this.setTitle(TextLoader.getText(28));

		  // fontSizeNames is filled only by initExclusiveItems, so this screen needs a list built
		  // as EXCLUSIVE.
		  this.append(fontSizeNames[0], null);
		  this.append(fontSizeNames[1], null);
		  this.append(fontSizeNames[2], null);
		  //update index position
          setSelectedIndex(fontSizeIndex, true);

          this.addCommand(doneCommand);
		  this.addCommand(backCommand);

          // With the starting fontSizeIndex of 1 the headline reads 2.
          com.siemens.mp.lcdui.Displayable.setHeadlineRightText(this, Integer.toString(fontSizeIndex + 1));
      }
      catch(Exception e){    }

	}

   /**
    * Clears apply, done, continue and help but leaves backCommand, so the option screens below
    * keep their back key. The try block keeps a failed remove from ending the caller's screen
    * setup.
    */
   void removeOptionCommands()
   {
      try
      {
		 this.removeCommand(applyCommand);
		 this.removeCommand(doneCommand);
		 this.removeCommand(continueCommand);
	   	 this.removeCommand(helpCommand);
      }
      catch(Exception e){    }

   }

   public void showViewModes()
   {
      try
      {
          // viewModeNames is filled only by initExclusiveItems, so this screen also needs an
          // exclusive list.
          removeOptionCommands();

          deleteAll();

          this.setTitle(TextLoader.getText(15));

          this.append(viewModeNames[0], null);
          this.append(viewModeNames[1], null);

          // Only a result of exactly 1 highlights the second view mode item. Every other value,
          // including 0 and negatives, highlights the first.
          if(owner.session.getMode() != 1)
             { this.setSelectedIndex(0, true); }
          else
             { this.setSelectedIndex(1, true); }

          this.addCommand(applyCommand);
		  this.addCommand(helpCommand);
          this.addCommand(backCommand);

          
          // The headline is set to 1 here whichever mode is highlighted; it changes only when the
          // highlight moves.
          com.siemens.mp.lcdui.Displayable.setHeadlineRightText(this, Integer.toString(1));
      }
      catch(Exception e){    }
   }

	//shows the option list with the stored selection
	public void showBrushSizes()
	{
      try
      {
          removeOptionCommands();

          this.deleteAll();

          this.setTitle(TextLoader.getText(51));

          // The texts are appended directly rather than from fontSizeNames, so the rows do not
          // depend on initExclusiveItems.
          this.append(TextLoader.getText(31), null);
          this.append(TextLoader.getText(32), null);
          this.append(TextLoader.getText(33), null);

          // owner.brushSizeIndex must be 0 to 2 for the three items above, or the commands and
          // headline are skipped.
          this.setSelectedIndex(owner.brushSizeIndex, true);

          this.addCommand(applyCommand);
          this.addCommand(helpCommand);
		  this.addCommand(backCommand);

          // For example, brushSizeIndex 2 highlights the third row and the headline reads 3.
          com.siemens.mp.lcdui.Displayable.setHeadlineRightText(this, Integer.toString(owner.brushSizeIndex + 1));
      }
      catch(Exception e){    }
	}


	/**
	 * Adds the soft keys for owner.currentScreen. Only cases 51 and 312 clear the menu commands
	 * first; the other cases add to whatever is still attached, and a screen not listed gets
	 * nothing added.
	 */
	public void updateCommands()
  	{
  		switch(owner.currentScreen)
  		{
	 	  case 51:
	 		removeMenuCommands();
			this.addCommand(backCommand);
			this.addCommand(thumbnailsCommand);
	 		break;
	 		
         case 105:
			this.addCommand(helpCommand);
			this.addCommand(backCommand);
		    break;
	 		
	      case 620:
             // Screen 620 drops openCommand before adding help and back.
             this.removeCommand(openCommand);
			 this.addCommand(helpCommand);
			 this.addCommand(backCommand);
		     break;		 

	 	  case 758:
	 		 this.addCommand(backCommand);
	 		 break;

			case 312:
				removeMenuCommands();
				this.addCommand(backCommand);
				
				// Exactly one of folder or choose is offered, chosen by whether formScreen
				// equals 247.
				if (owner.formScreen == 247)
				{
				this.addCommand(folderCommand);
				}
				else
				{
				this.addCommand(chooseCommand);
				}
				
				this.addCommand(thumbnailsCommand);
				break;
			case 646:
				this.addCommand(helpCommand);
				this.addCommand(backCommand);
				this.addCommand(nextCommand);
				this.addCommand(newCommand);
				this.addCommand(quitCommand);
	 		 break;

			case 658:
				this.addCommand(helpCommand);
				this.addCommand(backCommand);
	 		 break;

			case 695:
				this.addCommand(helpCommand);
				this.addCommand(backCommand);
			break;
						 		
		}

  	}

	/**
	 * Only the implicit select branch looks at the highlighted text; the soft keys are told apart
	 * by object identity below. Texts are compared in order and the first match wins. One try
	 * block wraps everything, so an exception ends handling with no report, and steps already
	 * taken stay in effect.
	 */
	public void commandAction(javax.microedition.lcdui.Command cmd, Displayable disp)
	{	
	    try
	   	{
	   		if(cmd.equals(SELECT_COMMAND))
	   		{
	   			//open mode menu
				if(this.getString(this.getSelectedIndex()).equals(TextLoader.getText(19)))
					{ EditorEngine.advanceState((short) 355, (short) 37);}
				else if (this.getString(this.getSelectedIndex()).equals(TextLoader.getText(68)))
				{
					// For text 68 the canvas is made current before the transition to 444.
					if(display.getCurrent() != owner.canvas)
						{ display.setCurrent(owner.canvas); }
					EditorEngine.advanceState((short) 444, (short) 37);
				}
				else if (this.getString(this.getSelectedIndex()).equals(TextLoader.getText(82)))
					{ EditorEngine.advanceState((short) 349, (short) 37);}
				else if (this.getString(this.getSelectedIndex()).equals(TextLoader.getText(134)))
					{ EditorEngine.advanceState((short) 715, (short) 37);}
				else if (this.getString(this.getSelectedIndex()).equals(TextLoader.getText(135)))
				{
					// brushAlpha keeps the old opacity before the new one is set. For example, at
					// opacity 50 choosing text 135 sets brushAlpha to 50 and opacity to 25, then
					// goes to 717 and shows the canvas. Choosing the level already in use goes to
					// 631 and leaves the list on screen.
					if(owner.brushOpacity != 25)
					{ owner.brushAlpha = owner.brushOpacity;
					  owner.brushOpacity = 25;
					  EditorEngine.advanceState((short) 717, owner.currentScreen);
					  display.setCurrent(owner.canvas);
					}
					else
					  { EditorEngine.advanceState((short) 631, owner.currentScreen); }
				}
				else if (this.getString(this.getSelectedIndex()).equals(TextLoader.getText(137)))
				{
					if(owner.brushOpacity != 50)
					{ owner.brushAlpha = owner.brushOpacity;
					  owner.brushOpacity = 50;
					  EditorEngine.advanceState((short) 717, owner.currentScreen);
					  display.setCurrent(owner.canvas);
					}
					else
					  { EditorEngine.advanceState((short) 631, owner.currentScreen); }
				}
	            else if (this.getString(this.getSelectedIndex()).equals(TextLoader.getText(136)))
	            {
	               if(owner.brushOpacity != 75)
	               { owner.brushAlpha = owner.brushOpacity;
	               owner.brushOpacity = 75;
	               EditorEngine.advanceState((short) 717, owner.currentScreen);
	               display.setCurrent(owner.canvas);
	               }
	               else
	                  { EditorEngine.advanceState((short) 631, owner.currentScreen); }
	            }
	            else if (this.getString(this.getSelectedIndex()).equals(menuItems[0]))
	            {
	            	// Only menuItems[0] sets the canvas title, targets 3 with the fixed code 18
	            	// and shows the canvas. Rows 1, 2, 4 and 6 pass owner.currentScreen and stay
	            	// on the list.
	            	menuIndex = 0;
					owner.canvas.setTitle(TextLoader.getText(1));					
					EditorEngine.advanceState((short) 3, (short) 18);
	            	display.setCurrent(owner.canvas);
	            }
	            else if (this.getString(this.getSelectedIndex()).equals(menuItems[1]))
	            {
	            	menuIndex = 1;
					EditorEngine.advanceState((short) 3, owner.currentScreen);					
				}
				else if (this.getString(this.getSelectedIndex()).equals(menuItems[2]))
	            {
	            	menuIndex = 2;
					EditorEngine.advanceState((short) 3, owner.currentScreen);					
				}
				else if (this.getString(this.getSelectedIndex()).equals(menuItems[4]))
	            {
	            	menuIndex = 4;
					EditorEngine.advanceState((short) 3, owner.currentScreen);
				}
				else if (this.getString(this.getSelectedIndex()).equals(menuItems[5]))
	            {
	            	menuIndex = 5;
					// Help changes no state here; it only raises helpRequested for the owner to
					// act on.
					owner.helpRequested = true;
				}
				else if (this.getString(this.getSelectedIndex()).equals(menuItems[6]))
	            {
	            	menuIndex = 6;
					// The edit commands are removed from the owner before the transition for row
					// 6.
					owner.removeEditCommands();
    				EditorEngine.advanceState((short) 3, owner.currentScreen);
				}
	            else if (this.getString(this.getSelectedIndex()).equals(menuItems[7]))
	            {
					// The boolean result of advanceState decides the path. On true menuIndex
					// becomes 7; on false playbackReturn is set to 2 and the state moves to 751
					// instead.
					if(EditorEngine.advanceState((short) 3, (short) 18))
	            		{ menuIndex = 7; }
					else
					{
					    EditorEngine.playbackReturn = 2;
					    EditorEngine.advanceState((short) 751, (short) 37);
					}
	            }
				else if (!owner.blueboxMode && this.getString(this.getSelectedIndex()).equals(menuItems[3]))
	            {
	            	menuIndex = 3;
					EditorEngine.advanceState((short) 3, owner.currentScreen);
	            }
   	        	else if (this.getString(this.getSelectedIndex()).equals(sourceNames[1]))
   	        	{
  	        		// cameraMode 0 always pairs with state 649 and cameraMode 1 with 828, here and
  	        		// in the nextCommand handler.
  	        		owner.cameraMode = 0;
  	        		EditorEngine.advanceState((short) 649, (short) 647);
   	    		}
       	         else if (this.getString(this.getSelectedIndex()).equals(sourceNames[0]))
   	        	{
   	        		owner.cameraMode = 1;
   	        		((com.siemens.mp.lcdui.Canvas)owner.canvas).setCenterKeyIcon(owner.loadCenterIcon(3));
   	        		EditorEngine.advanceState((short) 828, (short) 647);
   	        		display.setCurrent(owner.canvas);
   	    		}
   	        	else if (this.getString(this.getSelectedIndex()).equals(modeNames[1]))
   	        	{
   	        	System.out.println("Entered choice 1");
	            	((com.siemens.mp.lcdui.Canvas)owner.canvas).setCenterKeyIcon(owner.loadCenterIcon(3));
	            	
	            	display.setCurrent(owner.canvas);
	            	// pickedColor is reset to -1 before the transition.
	            	owner.pickedColor = -1;
	            	EditorEngine.advanceState((short) 663, (short) 659);
	    		}
	            else if (this.getString(this.getSelectedIndex()).equals(modeNames[0]))
	            {
		    		// The canvas is shown before the record commands are removed and cmdChange is
		    		// added to it, and center icon 1 is set before the move to 660.
		    		display.setCurrent(owner.canvas);
   	            	owner.removeRecordCommands();
   	            	owner.canvas.addCommand(owner.cmdChange);
	            	((com.siemens.mp.lcdui.Canvas)owner.canvas).setCenterKeyIcon(owner.loadCenterIcon(1));
	            	
		    		EditorEngine.advanceState((short) 660, (short) 659);
    				owner.removeRecordCommands();
	            }
	       	    else if (this.getString(this.getSelectedIndex()).equals(TextLoader.getText(43)))
            	{
            		// imageModified is raised before the transition to 359.
            		owner.imageModified = true;
		    		EditorEngine.advanceState((short) 359, (short) 6);
            	}
            	 //============================================================
              //======================= EDIT AUX MENU ========================
             //============================================================
            else if (this.getString(this.getSelectedIndex()).equals(TextLoader.getText(207)))
            {
            	EditorEngine.advanceState((short) 398, (short) 6);	
            }
            else if (this.getString(this.getSelectedIndex()).equals(TextLoader.getText(42)))
	            { 
	             // The edit actions (39 to 42) run only when session.isSelecting() is true. Otherwise
	             // they all go to state 628; item 38 depends on session.layer.isDone() instead and
	             // goes to 627.
	             if(owner.session.isSelecting())
	             { 
	            	EditorEngine.advanceState((short) 91, (short) 6);
	            	display.setCurrent(owner.canvas);
	             }
	             else
	               { EditorEngine.advanceState((short) 628, (short) 6); }
	            }	            
	            else if (this.getString(this.getSelectedIndex()).equals(TextLoader.getText(41)))
	            {
	            	if(owner.session.isSelecting())
	                { 
	            	EditorEngine.advanceState((short) 93, (short) 6);
	            	display.setCurrent(owner.canvas); }
	            	else
	            	{ EditorEngine.advanceState((short) 628, (short) 6); }
	             }
	             else if (this.getString(this.getSelectedIndex()).equals(TextLoader.getText(38)))
	             {
					if(owner.session.layer.isDone())
					{
	            	EditorEngine.advanceState((short) 357, (short) 6);
	            	display.setCurrent(owner.canvas);
	                    }
		        	else
	                 { EditorEngine.advanceState((short) 627, (short) 6); }
	             }
	             else if (this.getString(this.getSelectedIndex()).equals(TextLoader.getText(39)))
	            {
		        	if(owner.session.isSelecting())
	            	{ 
	            	EditorEngine.advanceState((short) 790, (short) 6);	                    
	            	display.setCurrent(owner.canvas);
	            	}
		        	else
	                   { EditorEngine.advanceState((short) 628, (short) 6); }
	            }
	            else if (this.getString(this.getSelectedIndex()).equals(TextLoader.getText(40)))
	            {
	            	if(owner.session.isSelecting())
	            	{ 
	            	EditorEngine.advanceState((short) 791, (short) 6);	            		
		            display.setCurrent(owner.canvas);
	                }
	           		else
	           		{ EditorEngine.advanceState((short) 628, (short) 6); }
	            }

            //============================================================
            //======================== SIMPLE FILTER MENU ================
            //============================================================
            //filter menu options
	             else if (this.getString(this.getSelectedIndex()).equals(filterNames[0])) 
		            { 
		            	// Each filter passes the fixed code 8, which the back handler also uses to
		            	// return to 38.
		            	EditorEngine.advanceState((short) 106, (short) 8);
		            }
		         else if (this.getString(this.getSelectedIndex()).equals(filterNames[1]))
		         {
		        	    EditorEngine.advanceState((short) 353, (short) 8);
		            }
		         else if (this.getString(this.getSelectedIndex()).equals(filterNames[2]))
		            {
		             // filterNames[2] through [6] all share target 629.
		             EditorEngine.advanceState((short) 629, (short) 8);
		            }
		         else if (this.getString(this.getSelectedIndex()).equals(filterNames[3]))
			            {
			             EditorEngine.advanceState((short) 629, (short) 8);
			            }
		         else if (this.getString(this.getSelectedIndex()).equals(filterNames[4]))
		            {
		             EditorEngine.advanceState((short) 629, (short) 8);
		            }
		         else if (this.getString(this.getSelectedIndex()).equals(filterNames[5]))
		            {
		             EditorEngine.advanceState((short) 629, (short) 8);
		            }
		         else if (this.getString(this.getSelectedIndex()).equals(filterNames[6]))
		            {
		             EditorEngine.advanceState((short) 629, (short) 8);
		            }
 		//============================================================
 		//======================== EFFECTS MENU ========================
 		//============================================================
              
             //effects filter menu options
             else if (this.getString(this.getSelectedIndex()).equals(this.effectNames[0]))
             {
            		// Only the first effect sets rotateRightRequested, and only the third sets
            		// rotateLeftRequested. Both are set after the transition.
            		EditorEngine.advanceState((short) 621, owner.currentScreen);
            		owner.rotateRightRequested = true;
             }
             else if (this.getString(this.getSelectedIndex()).equals(this.effectNames[1]))
            {
            	 EditorEngine.advanceState((short) 621, owner.currentScreen);
            }
             else if (this.getString(this.getSelectedIndex()).equals(this.effectNames[2]))
            {
            	EditorEngine.advanceState((short) 621, owner.currentScreen);
            	owner.rotateLeftRequested = true;
            }
             else if (this.getString(this.getSelectedIndex()).equals(this.effectNames[3]))
            {
              // The last two effects use their own targets, 440 and 441, and set no rotate flag.
              EditorEngine.advanceState((short) 440, owner.currentScreen);
            }
             else if (this.getString(this.getSelectedIndex()).equals(this.effectNames[4]))
  		  {	                
                   	  EditorEngine.advanceState((short) 441, owner.currentScreen);
  		  }
            
          //============================================================
          //======================== FRAME MENU ========================
          //============================================================
             else if (this.getString(this.getSelectedIndex()).equals(insertNames[0]))
             {
            	 	((com.siemens.mp.lcdui.Canvas)owner.canvas).setCenterKeyIcon(owner.loadCenterIcon(3));
         			// Each insert row sets its own flag on the owner before the shared transition
         			// to 828 from 696.
         			owner.insertingFrame = true;
		    		EditorEngine.advanceState((short) 828, (short) 696);
             }
             else if (this.getString(this.getSelectedIndex()).equals(insertNames[1]))
            {
            	 	((com.siemens.mp.lcdui.Canvas)owner.canvas).setCenterKeyIcon(owner.loadCenterIcon(3));
         			owner.insertingClipArt = true;
		    		EditorEngine.advanceState((short) 828, (short) 696);
            }
             else if (this.getString(this.getSelectedIndex()).equals(insertNames[2]))
            {
            	 ((com.siemens.mp.lcdui.Canvas)owner.canvas).setCenterKeyIcon(owner.loadCenterIcon(3));
				 owner.insertingText = true;   
				 // Auto-save is switched off only while in Morph or Bluebox mode.
				 if(owner.morphMode || owner.blueboxMode)
				 	owner.session.swapPending = false;
		    	// Text insertion targets 279 rather than 828, after the flag and the session
		    	// change above.
		    	EditorEngine.advanceState((short) 279, (short) 696);
            }
             else if (this.getString(this.getSelectedIndex()).equals(insertNames[3]))
  		  {	
              	 ((com.siemens.mp.lcdui.Canvas)owner.canvas).setCenterKeyIcon(owner.loadCenterIcon(3));
  		    	EditorEngine.advanceState((short) 78, (short) 696);
              	// applySelection runs after the transition to 78.
              	owner.session.applySelection();
              	
		  }
             else if (this.getString(this.getSelectedIndex()).equals(insertNames[4]))
  		   {	
            	   ((com.siemens.mp.lcdui.Canvas)owner.canvas).setCenterKeyIcon(owner.loadCenterIcon(3));
					owner.insertingPicture = true;   
                  EditorEngine.advanceState((short) 828, (short) 696);
  		  	}


	             
	   	}
	   	
		// The thumbnails flag is set before the move from 832 to 830, and the please-wait form is
		// shown after it. The back handler for 832 then leads to 835.
		if(cmd == this.thumbnailsCommand)
		{
			owner.setThumbnailsOn(true);
			EditorEngine.advanceState((short) 830, (short) 832);
			owner.settingsForm.showPleaseWait();
		}
		else if(cmd == this.doneCommand)
   		{
			
        	// The highlighted topic is remembered so that showFontSizes reopens on it.
        	fontSizeIndex = this.getSelectedIndex();
			// Goes from 33 to 104; the canvas is made current only if it is not already shown.
			EditorEngine.advanceState((short) 104, (short) 33);			
        	if(display.getCurrent() != owner.canvas)
				{ display.setCurrent(owner.canvas); }
   		}
        else if(cmd == this.applyCommand)
        {
           // Each listed screen moves to its own target: 626 to 625, 743 to 746, 744 to 747 and
           // 745 to 748. Any other screen ignores apply.
           switch(owner.currentScreen)
           {
              
        	  case 626:
           		EditorEngine.advanceState((short) 625, (short) 626);	
           		break;

              case 743:
           		EditorEngine.advanceState((short) 746, (short) 743);	
           		break;           	   
           	  case 744:
           		EditorEngine.advanceState((short) 747, (short) 744);	
           		break;
           	  case 745:
           		EditorEngine.advanceState((short) 748, (short) 745);	
           		break;		
           }
        }
        else if(cmd == this.folderCommand)
  		 {
  		 }
        else if(cmd == this.backCommand)
        {
           switch(owner.currentScreen)
           {
             // Screens 6, 8, 37, 626 and 696 all go back to 38, each passing its own code.
             case 6:
     	    	EditorEngine.advanceState((short) 38, (short) 6);
                break;
             case 8:
     	    	EditorEngine.advanceState((short) 38, (short) 8);
                break;
            case 18:  
	       		 // While processing, the canvas title is reset to basePath and the break skips the
	       		 // 634 transition below.
	       		 if(owner.processing)
   			  	   { owner.canvas.setTitle(owner.basePath);
				     EditorEngine.advanceState((short) 288, (short) 18);
				     display.setCurrent(owner.canvas);
				     break;
			  	   }
			     EditorEngine.advanceState((short) 634, (short) 18);
	       	  	break;
             // Screen 33 returns to 5 and shows the canvas, because 33 is the font size screen
             // left through the canvas.
             case 33:
     	    	EditorEngine.advanceState((short) 5, (short) 33);
     	    	display.setCurrent(owner.canvas);
                break;
             case 37:
     	    	EditorEngine.advanceState((short) 38, (short) 37);
                break;
			case 624:
				 // The back target depends on blueboxMode: 681 when recording, else 38.
				 EditorEngine.advanceState(
					   ((owner.blueboxMode) ? (short) 681 : (short) 38)
					, (short) 624);
      			  if (EditorEngine.currentScreen != 38)
      			   { display.setCurrent(owner.canvas); }
      			break;
             case 626:
     	    	EditorEngine.advanceState((short) 38, (short) 626);
                break;
           	  case 647:
           	  	// Record commands are removed and blueboxMode is cleared before leaving, the same
           	  	// as quitCommand on 647.
           	  	owner.removeRecordCommands();
           	  	owner.blueboxMode = false;
           	  	EditorEngine.advanceState((short) 158, (short) 647);
	            break;
             case 659:
     	    	EditorEngine.advanceState((short) 602, (short) 659);
                break;
             case 696:
     	    	EditorEngine.advanceState((short) 38, (short) 696);
                break;
            // Screen 716 goes to 631, the same target a blend level choice uses when the level is
            // unchanged.
            case 716:
            	 EditorEngine.advanceState((short) 631, (short) 716);
            	 break;
             // Screens 743 and 745 both return to 836, while 744 goes to 838 and also brings back
             // the canvas.
             case 743:
     	    	EditorEngine.advanceState((short) 836, (short) 743);
                break;
             case 744:
     	    	EditorEngine.advanceState((short) 838, (short) 744);
              	display.setCurrent(owner.canvas);
                break;
             case 745:
     	    	EditorEngine.advanceState((short) 836, (short) 745);
                break;
             // Screen 759 goes to 760 and shows the canvas.
             case 759:
     	    	EditorEngine.advanceState((short) 760, (short) 759);
     	    	display.setCurrent(owner.canvas);
                break;
             // Back from 832, the screen set by the thumbnails transition, goes to 835.
             case 832:
          	    EditorEngine.advanceState((short) 835, (short) 832);
          	    break;
	}
        }

		else if(cmd == this.nextCommand)
  		{
			// Only screen 647 acts on next, but the canvas is made current after the switch
			// whatever the screen.
			switch(owner.currentScreen)
  			{
      		  case 647:
      		  	owner.removeRecordCommands();
	  			// The highlighted row sets cameraMode as choosing it does: row 1 (the camera) is mode
	  			// 0 and goes to 649, row 0 (a saved picture) is mode 1 and goes to 828.
	  			owner.cameraMode = 1 - this.getSelectedIndex();
      		    if (owner.cameraMode == 0)
          			{ EditorEngine.advanceState((short) 649, (short) 647); }
      		    else
      		    {
                	EditorEngine.advanceState((short) 828, (short) 647);
                 }
          		break;
         	}
  			display.setCurrent(owner.canvas);
  		}
		else if(cmd == this.quitCommand)
  		{
			// Quit acts only on screen 647; on any other screen it does nothing.
			switch(owner.currentScreen)
  			{
      		  case 647:
      		  	owner.removeRecordCommands();
	  			owner.blueboxMode = false;
    			EditorEngine.advanceState((short) 158, (short) 647); 
          		break;
         	}
		}
		else if(cmd == this.newCommand)
   		{
			// The current screen is stored in playbackFrom before the transition, so it still
			// names the screen the new command was pressed on.
			EditorEngine.playbackFrom = owner.currentScreen;	
			EditorEngine.advanceState((short) 749, owner.currentScreen);
   		}
		else if(cmd == this.helpCommand)
        {
   		  // The help command only requests a redraw; item actions come from the
   		  // implicit select above.
   		  owner.helpRequested = true;
        }
	   	}
	   	catch(Exception e){    }
	}

	/**
	 * Keeps the headline counter one-based. For example, highlighting the third row shows 3.
	 */
	public void highlightStateChanged(XList list, int index)
	{
		com.siemens.mp.lcdui.Displayable.setHeadlineRightText(list, Integer.toString(index + 1));
	}
	
	
	
	/**
	 * fontSizeIndex starts at 1, not 0, so the font size list opens on its second entry.
	 */
	int menuIndex = 0, fontSizeIndex = 1;

	
	/**
	 * Set from the owner in the constructor; used to switch between this list and owner.canvas.
	 */
	Display display;

	/**
	 * The commands from createCommands; in an exclusive list only backCommand and helpCommand are
	 * set, and the others stay null.
	 */
	Command backCommand, helpCommand, thumbnailsCommand, nextCommand,
			quitCommand, openCommand, newCommand, 
			chooseCommand, closeCommand;
	
	/**
	 * doneCommand comes from createAltCommands; folderCommand and continueCommand come from
	 * createCommands.
	 */
	Command doneCommand, folderCommand, continueCommand;
	
	Command applyCommand;
	
	/**
	 * initOptions fills modeNames through insertNames, and initExclusiveItems fills fontSizeNames
	 * and viewModeNames. Whichever group the list type does not create stays null.
	 */
	String[] modeNames, sourceNames, menuItems, optionItems, 
			 filterNames, effectNames, insertNames,
			 fontSizeNames, viewModeNames;

	

	private CommandDispatcher worker;

	

}
