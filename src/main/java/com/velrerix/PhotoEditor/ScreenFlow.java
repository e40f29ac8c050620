/*
 * Runs the editor's screen state machine one tick at a time. processState executes the handler for
 * EditorEngine.currentScreen, changes the shared EditorEngine owner (canvas, session, lists,
 * forms, recorder and player) and then picks the next screen with EditorEngine.advanceState, or
 * with tryAdvance when it starts background work. Screens that wait on that work poll
 * handleWorkerResult with their outcome screens. Input screens read canvas.gameAction and
 * lastKeyCode and usually reset both to -1 afterwards. Several screen numbers share one body and
 * are told apart by the current number or by chained advanceState calls. The returned short is the
 * delay before the next tick.
 */
package com.velrerix.PhotoEditor;

import com.siemens.mp.io.file.FileConnection;
import com.velrerix.Framework.utils.TextLoader;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Singleton holder for the screen flow; getInstance creates it and keeps the owning EditorEngine
 * in a static field, so every handler reaches the editor state through app.
 */
public class ScreenFlow {

    private static ScreenFlow        instance=null;
    /**
     * Set only on the call to getInstance that creates the instance; any later owner argument is
     * not stored.
     */
    private static EditorEngine        app;

    /**
     * Display bound to EditorEngine.midlet in the constructor; handlers use it to switch among the
     * canvas, the lists, the settings and help forms and the alerts screen.
     */
    Display        display=null;

    /**
     * Synchronized so that two threads calling at the same moment cannot both see a null instance
     * and build two. The owner is stored only together with the first instance, so later calls get
     * the first instance back and their owner argument has no effect.
     */
    public static synchronized ScreenFlow getInstance(EditorEngine owner) {
        if(instance==null){
            instance=new ScreenFlow();
            app=owner;
        }
        return instance;
    }

    /**
     * Lets callers test whether the singleton exists without creating it, which getInstance would
     * do as a side effect.
     */
    public static boolean hasInstance(){
      return (instance==null)? false: true;
    }

    /**
     * Needs EditorEngine.midlet to be set before the first getInstance call, because the Display
     * is looked up from it here.
     */
    public ScreenFlow(){
      display=Display.getDisplay(EditorEngine.midlet);
    }

    // Runs one step of the current screen's state and returns the delay for the next tick
    public short processState(short screen, int currentDelay) throws Exception {
        // The incoming delay is returned unchanged unless the handled screen sets its own: 612,
        // 613, 615, 670, 684, 685, 756, 757, 829 and 831 set 250 and 616 sets 100.
        int delay=currentDelay;
        // Dispatch reads the static EditorEngine.currentScreen. A number without a case falls to
        // default, so nothing happens on that tick.
        switch(EditorEngine.currentScreen){ // process current screen and jump to next screen
            case 600:
            // An image no larger than 130 in both width and height goes straight to 260. Any
            // larger image raises a confirmation, and the move to 798 happens only when askConfirm
            // returns true. Example: 120 by 140 fails the height test and so takes the
            // confirmation branch.
            if(app.session.width<=130&&app.session.height<=130){
              if(app.session.width<=130&&app.session.height<=130){
                EditorEngine.advanceState((short)260,(short)600);
              }
            }
            else{
              if(app.askConfirm(TextLoader.getText(45),TextLoader.getText(106),null)){
                EditorEngine.advanceState((short)798,(short)600);
              }
            }
            break;

            case 601:
            app.canvas.repaintIfReady();
            app.session.clearAnchor();
            EditorEngine.advanceState((short)578,(short)601);
            break;

            case 602:
            // Leaves preview and crop mode and drops the record commands, so that 679 can build
            // the canvas menu commands from a clean set.
            app.removeRecordCommands();
            app.previewing=false;
            app.cropMode=false;
            EditorEngine.advanceState((short)679,(short)602);
            break;

            case 603:
            // The text field and focusedRow are reset before the image steps, so they hold these
            // values whether the try block below succeeds or ends in the catch.
            app.settingsForm.textField.setString(TextLoader.getText(78));
            app.canvas.repaintIfReady();
            app.thumbnailImage=null;
            app.focusedRow=0;
            try{
              // keep a copy of the current image
              app.thumbnailImage=Image.createImage(app.session.width,app.session.height);
              // The copy is taken at the current session size before setSize below switches the
              // buffer to the layer's size. scaledWidth and scaledHeight record that size, and 609
              // later reloads the saved file at it.
              app.thumbnailImage.getGraphics().drawRegion(app.session.buffer,0,0,app.session.width,app.session.height,Sprite.TRANS_NONE,0,0,Graphics.TOP|Graphics.LEFT);
              app.scaledWidth=app.session.width;
              app.scaledHeight=app.session.height;
              // restore the overlay into the working buffer
              app.session.setSize(app.session.layer.width,app.session.layer.height);
              app.session.buffer.getGraphics().drawRegion(app.session.layer.buffer,0,0,app.session.layer.width,app.session.layer.height,Sprite.TRANS_NONE,0,0,Graphics.TOP|Graphics.LEFT);
              // save the copy and load the preview from it
              com.siemens.mp.lcdui.Image.writeImageToFile(app.thumbnailImage,"0:/tempMMS.jpg",2);
              // Once written, the in-memory copy is dropped and the collector is hinted; from here
              // on the saved file is the only copy, read back below for the header and in 609 for
              // the full preview.
              app.thumbnailImage=null;
              System.gc();
              // The first time, a new HeaderItem is created and marked shown. Later passes reuse
              // it and set focusedRow to 2.
              if(app.headerItem==null){
                app.headerItem=new HeaderItem(app,app.canvas,display);
                app.dialogOpen=true;
              } else app.focusedRow=2;
              app.settingsForm.textField.setConstraints(TextField.UNEDITABLE);
              // The header preview is read back at the saved width with a fixed height of 76,
              // whatever the image's own height is.
              app.headerItem.setImage(com.siemens.mp.lcdui.Image.createImageFromFile("0:/tempMMS.jpg",app.scaledWidth,76));
              System.gc();
              // On success 638 rebuilds the form screen around the header item that was just given
              // its image.
              EditorEngine.advanceState((short)638,(short)603);
            } catch(Exception e){
              // The picture could not be written or read back: the error shows and the message is
              // left as 605 does.
              app.showAlert(TextLoader.getText(212),TextLoader.getText(184),null,AlertType.ERROR,null);
              EditorEngine.advanceState((short)605,(short)603);
            }
            break;

            case 604:
            // Shows the settings form and moves to 607, which keeps the form current until another
            // handler moves on.
            display.setCurrent(app.settingsForm);
            EditorEngine.advanceState((short)607,(short)604);
            break;

            case 605:
            // Focus moves to the first form item before clearForm empties the form; with an empty
            // form the focus call is skipped. The flow then returns to 38.
            if(app.settingsForm.size()>0){
              display.setCurrentItem(app.settingsForm.get(0));
            }
            app.clearForm();
            System.gc();
            EditorEngine.advanceState((short)38,(short)605);
            break;

            case 606:  // fall-through
            case 607:
            // 606 has no body of its own and shares this one; both keep the settings form on
            // screen.
            if(display.getCurrent()!=app.settingsForm)
               display.setCurrent(app.settingsForm);
            // When row 1 is focused and a sound other than text 69 and "PEsound" is set, the
            // header item is redrawn and the tick is held for 300 ms. The redraw therefore repeats
            // at most about every 300 ms for as long as the screen stays here.
            if(app.focusedRow==1){
              if(app.outputName!=TextLoader.getText(69)&&app.outputName!="PEsound"){
                app.headerItem.redraw();
                Thread.sleep(300L);
              }
            }
            break;

            case 608:
            // Prepares the full-screen playback view: the hidden and edit commands are removed,
            // any pending key is discarded by setting gameAction to -1, and the paging fields
            // restart (page 0, depth 0, maxItems 80).
            app.clearRefresh();
            app.canvas.removeCommand(app.cmdHidden);
            app.removeEditCommands();
            app.canvas.setFullScreenMode(true);
            app.canvas.gameAction=-1;
            app.maxItems=80;
            app.menuPage=0;
            app.selectedDepth=0;
            EditorEngine.advanceState((short)609,(short)608);
            break;

            case 609:
            // "PEsound.amr" plays audio.amr from the pictures folder, any other name except text
            // 69 plays the file the browser points at, and text 69 plays nothing. Each player is
            // realized before the volume is set, because in the media API controls such as
            // VolumeControl are available only once a player is realized.
            if(app.outputName.equals("PEsound.amr")){
              try{
                 app.storageConnection=(FileConnection)Connector.open("file:///"+app.picturesFolder+"/audio.amr");
                 app.readStream=app.storageConnection.openInputStream();

                 app.player=Manager.createPlayer(app.readStream,"audio/amr");
                 app.player.realize();
                 ((VolumeControl)app.player.getControl("VolumeControl")).setLevel(100);
                 app.player.start();
              } catch(Exception e){
                 // A failure leaves full-screen mode, stops any player that is not yet closed and
                 // falls back to 638.
                 app.canvas.setFullScreenMode(false);
                 if(app.player!=null&&app.player.getState()!=Player.CLOSED)app.player.stop();
                 EditorEngine.advanceState((short)638,EditorEngine.currentScreen); // fall-back
              }
            } else if(!app.outputName.equals(TextLoader.getText(69))){
              try{
                 FileConnection connection=(FileConnection)Connector.open(app.browser.getFullPath());
                 app.readStream=connection.openInputStream();
                 // Only the connection is closed here; the player reads from readStream, which 616
                 // closes together with the player when playback ends.
                 connection.close();

                 app.player=Manager.createPlayer(app.readStream,"audio/amr");
                 app.player.realize();
                 ((VolumeControl)app.player.getControl("VolumeControl")).setLevel(100);
                 app.player.start();
              } catch(Exception e){
                 app.canvas.setFullScreenMode(false);
                 if(app.player!=null&&app.player.getState()!=Player.CLOSED)app.player.stop();
                 EditorEngine.advanceState((short)638,EditorEngine.currentScreen); // fall-back
              }
            }
            // Shrinks the preview so it fits above two title-font lines. Example: a 160-pixel
            // canvas and a 14-pixel font give a budget of 160 - 28 = 132, so a 150-pixel-high
            // image triggers fitSize. The second check then compares the width against the whole
            // canvas and passes true as the last argument instead of false.
            if(app.scaledHeight+2*app.titleFont.getHeight()>app.canvas.getHeight()){
              app.fitSize(app.scaledWidth,app.scaledHeight,app.canvas.getWidth(),app.canvas.getHeight()-2*app.titleFont.getHeight(),false);
            }
            if(app.scaledWidth>app.canvas.getWidth()){
              app.fitSize(app.scaledWidth,app.scaledHeight,app.canvas.getWidth(),app.canvas.getHeight(),true);
            }

            // load the preview saved before
            app.thumbnailImage=com.siemens.mp.lcdui.Image.createImageFromFile("0:/tempMMS.jpg",app.scaledWidth,app.scaledHeight);
            // The canvas now shows the reloaded preview; 610 repaints it until a refresh is
            // consumed and then moves to 616, which waits for a key.
            display.setCurrent(app.canvas);
            EditorEngine.advanceState((short)610,(short)609);
            break;

            case 610:
            // consumeRefresh is polled every tick, and the move to 616 happens only on the tick
            // where it returns true.
            app.canvas.repaintIfReady();
            if(app.consumeRefresh()){
              EditorEngine.advanceState((short)616,(short)610);
            }
            break;

            case 611:
            // Sets up path mode. Greyscale is turned on here and turned off again in 672, the
            // pending swap is cleared, and the brush starts white. The center-key icon is set
            // twice and ends on icon 1.
            app.greyscale=true;
            app.canvas.repaintIfReady();
            app.canvas.setCenterKeyIcon(app.loadCenterIcon(3));
            app.removeRecordCommands();
            app.session.clearAnchor();
            app.session.swapPending=false;
            app.canvas.addCommand(app.cmdConfirm);
            app.canvas.addCommand(app.cmdSize);
            // Row 0 of pathPoints holds x values and row 1 holds y values. The 50 columns are the
            // capacity that 668 and 669 check when they append points.
            app.pathPoints=new int[2][50];
            app.thumbGrid=new int[2][50];
            app.canvas.setCenterKeyIcon(app.loadCenterIcon(1));
            app.session.setBrushColor(0xFFFFFF);
            EditorEngine.advanceState((short)669,(short)611);
            break;

            case 612:
            case 613:
            delay=250;
            // 612 and 613 poll the same worker. On success, bluebox mode goes to 665 and the other
            // mode goes to 614, which adds the edit commands and returns to 2. 580 and 579 are the
            // other two outcome screens.
            EditorEngine.handleWorkerResult(EditorEngine.currentScreen,
                        (app.blueboxMode)? (short)665:(short)614,
                        (short)580,
                        (short)579);
            app.canvas.repaintIfReady();
            break;

            case 614:
            app.addEditCommands();
            EditorEngine.advanceState((short)2,(short)614);
            break;

            case 615:
            delay=250;
            // Polls the worker that 669 starts with FIRE on an empty path. The success screen and
            // the last outcome screen are both 669, so the path screen resumes in either case.
            EditorEngine.handleWorkerResult((short)615,(short)669,(short)-1,(short)669);
            app.canvas.repaintIfReady();
            break;

            case 616:
            delay=100;
            // The 100 ms delay makes the key check during playback more frequent than on the 250
            // ms worker screens.
            app.canvas.repaintIfReady();
            // if a key is pressed then exit
            if(app.canvas.gameAction!=-1){
              try{
                app.thumbnailImage=null;
                app.canvas.setFullScreenMode(false);
                // The player is released, stopped and closed only while it is not already CLOSED,
                // and its input stream is closed in the same step.
                if(app.player!=null&&app.player.getState()!=Player.CLOSED){
                  app.player.deallocate();
                  app.player.stop();
                  app.player.close();
                  app.readStream.close();
                } // close current audio player
                EditorEngine.advanceState((short)604,(short)616);
                // gameAction is reset after the move so that the key that ended playback is not
                // read again by 604 or 607.
                app.canvas.gameAction=-1;
              } catch(Exception e){
                // If releasing the player throws, the player and stream are closed directly, the
                // key is cleared and the flow still goes to 604.
                app.player.close();
                app.readStream.close();
                app.canvas.gameAction=-1;
                EditorEngine.advanceState((short)604,(short)616);
              }
            }
            break;

            case 617:
            // The width field is rejected when it contains '*' or '#' or is one character long. An
            // empty field gets its own message, text 80. Both errors go to 783, which shows the
            // settings form again. Example: "12" passes on to 618, while "5" and "1#" are refused.
            app.tempPath=app.settingsForm.widthField.getString();
            if(app.tempPath.indexOf("*")!=-1||app.tempPath.indexOf("#")!=-1||app.settingsForm.widthField.size()==1){
              app.showAlert(TextLoader.getText(212),TextLoader.getText(197),null,AlertType.ERROR,null);
              EditorEngine.advanceState((short)783,(short)617);
            } else if(app.settingsForm.widthField.size()>0){
                EditorEngine.advanceState((short)618,(short)617);
            } else{
              app.showAlert(TextLoader.getText(212),TextLoader.getText(80),
                            null,AlertType.ERROR,null);
              EditorEngine.advanceState((short)783,(short)617);
            }
            break;

            case 618:
            // Raises the prompt and moves to 802 in the same tick. 802 belongs to the 793 to 816
            // group, which keeps app.alerts current while the prompt is on screen.
            if(app.askConfirm(TextLoader.getText(45),TextLoader.getText(79),null)){}
            EditorEngine.advanceState((short)802,(short)618);
            break;

            case 619:
            // Empties the form and hints the collector before returning to 38, like the end of 605
            // but without the focus move.
            app.clearForm();
            System.gc();
            EditorEngine.advanceState((short)38,(short)619);
            break;

            case 620:
            // Both rotate requests are cleared when the effect list opens, so 622 takes its
            // default 179 branch unless a rotate is requested again.
            app.mainList.showItems(TextLoader.getText(8),app.mainList.effectNames);
            app.rotateLeftRequested=app.rotateRightRequested=false;
            display.setCurrent(app.mainList);
            EditorEngine.advanceState((short)624,(short)620);
            break;

            case 621:
            app.canvas.repaintIfReady();
            // Bluebox mode drops the record commands and the other mode drops the edit commands.
            // With an image-based text box the rotate/flip command is removed as well.
            if(!app.blueboxMode)app.removeEditCommands();
            else app.removeRecordCommands();
            if(app.session.textBox.useImage){
              app.canvas.removeCommand(app.cmdTextRotateFlip);
            }
            if(display.getCurrent()!=app.canvas)display.setCurrent(app.canvas);
            EditorEngine.advanceState((short)622,(short)621);
            break;

            case 622:
            app.canvas.repaintIfReady();
            // After a refresh, right rotation takes priority over left: with both requested the
            // flow goes to 177, with only left to 178, and with neither to 179.
            if(app.consumeRefresh())
              EditorEngine.advanceState((app.rotateRightRequested)? (short)177:
                                        (app.rotateLeftRequested)? (short)178:
                                        (short)179,
                                        (short)622);
            break;

            case 623:
            // Fills the file list with the view modes and parks on 626, which keeps that list
            // current.
            app.fileList.showViewModes();
            display.setCurrent(app.fileList);
            EditorEngine.advanceState((short)626,(short)623);
            break;

            case 624:
            // Keeps the main list on screen. 620 fills it, and the list's own selection handling
            // moves the flow on.
            if(display.getCurrent()!=app.mainList)display.setCurrent(app.mainList);
            break;

            case 625:
            // Index 0 and index 1 each pick a session mode. Choosing the mode that is already
            // active returns to 38 without a switch; otherwise 71 or 72 performs the switch. Any
            // other index leaves the screen at 625.
            app.canvas.repaintIfReady();
            // check selected option
            switch(app.fileList.getSelectedIndex()){
              case 0:
              if(app.session.getMode()!=0){
                EditorEngine.advanceState((short)71,(short)625);
              } else EditorEngine.advanceState((short)38,(short)625);
              break;

              case 1:
              if(app.session.getMode()!=1){
                EditorEngine.advanceState((short)72,(short)625);
              } else EditorEngine.advanceState((short)38,(short)625);
              break;
            }
            break;

            case 626:
            if(display.getCurrent()!=app.fileList)
               display.setCurrent(app.fileList);
            break;

            case 627:
            case 628:
            // 627 and 628 share the flow and differ only in the warning text. In Bluebox mode they
            // return to 2 on the canvas, otherwise to 38.
            if(EditorEngine.currentScreen==627){
              app.showAlert(TextLoader.getText(218),TextLoader.getText(46),null,AlertType.WARNING,null);
            } else{
              app.showAlert(TextLoader.getText(218),TextLoader.getText(47),null,AlertType.WARNING,null);
            }
            // In bluebox mode the canvas is also made current after the move, and the handler
            // stops before the 38 branch below.
            if(app.blueboxMode){
              // The chained calls pass 628 and then 627 as the expected screen, so one body serves
              // both numbers. The same pattern repeats in the paired screens below.
              if(!EditorEngine.advanceState((short)2,(short)628))
                EditorEngine.advanceState((short)2,(short)627);
              display.setCurrent(app.canvas);
              break;
            }
            if(!EditorEngine.advanceState((short)38,(short)628))
              EditorEngine.advanceState((short)38,(short)627);
            break;

            case 629:
            // Drops the edit commands, makes the canvas current and moves to 630, which reads the
            // main list selection.
            app.removeEditCommands();
            if(display.getCurrent()!=app.canvas)display.setCurrent(app.canvas);
            EditorEngine.advanceState((short)630,(short)629);
            break;

            case 630:
            app.canvas.repaintIfReady();
            // mainList indices 2 to 6 map to 110, 112, 114, 116 and 118, each index step adding 2
            // to the target. Indices 0 and 1 and any index above 6 leave the screen at 630, where
            // it is checked again on the next tick.
            switch(app.mainList.getSelectedIndex()){
              case 2:
              EditorEngine.advanceState((short)110,(short)630);
              break;
              case 3:
              EditorEngine.advanceState((short)112,(short)630);
              break;
              case 4:
              EditorEngine.advanceState((short)114,(short)630);
              break;
              case 5:
              EditorEngine.advanceState((short)116,(short)630);
              break;
              case 6:
              EditorEngine.advanceState((short)118,(short)630);
              break;
            }
            break;

            case 631:
            // Removes the accept command left by the colour, morph or blend steps, then returns to
            // 38.
            app.canvas.removeCommand(app.cmdAccept);
            EditorEngine.advanceState((short)38,(short)631);
            break;

            case 634:
            // cancelRequested is cleared before the prompt. The flow then waits at 815 (634) or
            // 816 (635) with the alerts screen current.
            app.cancelRequested=false;
            if(app.askConfirm(TextLoader.getText(238),TextLoader.getText(188),null)){}
            EditorEngine.advanceState((short)815,(short)634);
            break;

            case 635:
            app.cancelRequested=false;
            if(app.askConfirm(TextLoader.getText(238),TextLoader.getText(188),null)){}
            EditorEngine.advanceState((short)816,(short)635);
            break;

            case 636:
            // formScreen is set to 638 by the 638 case when the form is valid. That
            // chooses message 184 over 214.
            if(app.formScreen==638)
               app.showAlert(TextLoader.getText(213),TextLoader.getText(184),
                             app.canvas,AlertType.ERROR,null);
            else app.showAlert(TextLoader.getText(213),TextLoader.getText(214),
                               app.canvas,AlertType.ERROR,null);
            // Both message variants are shown over the canvas and lead back to 38.
            EditorEngine.advanceState((short)38,(short)636);
            break;

            case 637:
            // Raises the prompt with text 89 and waits at 808 with the alerts screen current.
            if(app.askConfirm(TextLoader.getText(45),TextLoader.getText(89),null)){}
            EditorEngine.advanceState((short)808,(short)637);
            break;

            case 638:
            // Commands are cleared before showMmsScreen rebuilds the form. When it returns true,
            // the screen number is stored in formScreen, which 636 reads, and 604 shows the form;
            // otherwise 820 reports an error and returns to 38.
            app.settingsForm.removeAllCommands();
            if(app.settingsForm.showMmsScreen()){
              app.formScreen=EditorEngine.currentScreen;
              EditorEngine.advanceState((short)604,(short)638);
            }
            else{
              EditorEngine.advanceState((short)820,(short)638);
            }
            break;

            case 639:
            // The two known frame paths each load a matching pair of resource images into
            // previewImage and scratchImage and continue at 180. Any other path goes to 181 and
            // leaves both images as they were.
            if(app.browser.getRelativePath().equals(app.framePreview0Path)){
              app.previewImage=Image.createImage("/res/edge1.png");
              app.scratchImage=Image.createImage("/res/bar1.png");
              EditorEngine.advanceState((short)180,(short)639);
            }
            else if(app.browser.getRelativePath().equals(app.framePreview1Path)){
              app.previewImage=Image.createImage("/res/edge2.png");
              app.scratchImage=Image.createImage("/res/bar2.png");
              EditorEngine.advanceState((short)180,(short)639);
            }
            else EditorEngine.advanceState((short)181,(short)639);
            break;

            case 640:
            // A modified image first asks with text 128 and waits at 807. An unmodified one goes
            // straight to 635, which raises the same prompt as 634.
            if(app.imageModified){
              if(app.askConfirm(TextLoader.getText(34),TextLoader.getText(128),null)){}
              EditorEngine.advanceState((short)807,(short)640);
            }
            else if(!app.imageModified){
              EditorEngine.advanceState((short)635,(short)640);
            }
            break;

            case 641:
            // For an unmodified image the prompt is skipped: the form is emptied, the edit
            // commands are removed and the flow goes to 158.
            if(app.imageModified){
              if(app.askConfirm(TextLoader.getText(34),TextLoader.getText(128),null)){}
              EditorEngine.advanceState((short)805,(short)641);
            }
            else if(!app.imageModified){
              app.settingsForm.deleteAll();
              app.removeEditCommands();
              app.canvas.setCenterKeyIcon(app.loadCenterIcon(3));
              EditorEngine.advanceState((short)158,(short)641);
            }
            break;

            case 642:
            // The back flag set here is read by consumeBackFlag in 828. For state code 1 it makes
            // the browser reset to the bluebox view instead of opening the root path.
            app.setBackFlag(true);
            EditorEngine.advanceState((short)828,(short)642);
            app.canvas.repaintIfReady();
            break;

            case 643:
            // Enters bluebox mode: the title is set, processing stops, the other command sets are
            // removed, and a sample image is shown in an alert. The field is cleared once the
            // alert has been raised. An exception anywhere in the block is caught, and if it comes
            // before advanceState the screen stays at 643.
            try {
            app.canvas.setTitle(TextLoader.getText(108));
            app.processing=false;
            app.removeEditCommands();
            app.canvas.removeCommand(app.cmdHidden);
            app.removeRecordCommands();
            app.blueboxMode=true;
            app.sampleImage=Image.createImage("/res/sampleblue.png");
            app.showAlert(TextLoader.getText(107)," ",null,null,app.sampleImage);
            EditorEngine.advanceState((short)644,(short)643);
            app.sampleImage=null;
            System.gc();
            } catch(Exception e){}
            break;

            case 644:
            // The three texts are shown on the settings form as one message separated by blank
            // lines, with 646 passed as the screen that belongs to it.
            app.settingsForm.showAlert(TextLoader.getText(108),
                                        TextLoader.getText(109)+"\n\n"+
                                        TextLoader.getText(110)+"\n\n"+
                                        TextLoader.getText(111),(short)646);
            break;

            case 645:
            if(display.getCurrent()!=app.settingsForm) display.setCurrent(app.settingsForm);
            break;

            case 646:
            // Fills the main list with the source names and parks on 647, which keeps the list
            // current.
            app.mainList.showItems(TextLoader.getText(108),app.mainList.sourceNames);
            display.setCurrent(app.mainList);
            EditorEngine.advanceState((short)647,(short)646);
            break;

            case 647:
            if(display.getCurrent()!=app.mainList)display.setCurrent(app.mainList);
            break;

            case 648:
            // The camera object is created only when none exists; 654 and 656 set it back to null,
            // so the next visit here builds a new one.
            if(app.camera==null){
              app.camera=new CameraCapture(app);
            }
            app.removeEditCommands();
            app.canvas.removeCommand(app.cmdUndo);
            app.canvas.setTitle(TextLoader.getText(1));
            app.camera.addCommands();
            // tryAdvance moves to 650, which polls the capture worker. The canvas is made current
            // afterwards so the camera view is drawn on it. 649 does the same for 651, removing
            // the record commands instead of the edit and undo commands.
            EditorEngine.tryAdvance((short)650,(short)648);
            display.setCurrent(app.canvas); // set current camera screen
            app.canvas.repaintIfReady();
            break;

            case 649:
            if(app.camera==null){
              app.camera=new CameraCapture(app);
            }
            app.removeRecordCommands();
            app.camera.addCommands();
            EditorEngine.tryAdvance((short)651,(short)649);
            display.setCurrent(app.canvas); // set current camera screen
            app.canvas.repaintIfReady();
            break;

            case 650:
            app.canvas.repaintIfReady();
            // On success the flow goes to 652 (or 653 from 651) to wait for the shutter key. The
            // failure slot leads to 792, whose error alert returns to 646 in bluebox mode and to
            // 419 otherwise.
            EditorEngine.handleWorkerResult((short)650,(short)652,(short)792,(short)-1);
            break;

            case 651:
            app.canvas.repaintIfReady();
            EditorEngine.handleWorkerResult((short)651,(short)653,(short)792,(short)-1);
            break;

            case 652:
            case 653:
            app.canvas.repaintIfReady();
            if(app.canvas.gameAction!=-1){
              // Only FIRE with a real key code takes the picture. The first move applies on 652;
              // otherwise the 653 path drops the record commands and moves. Any other key is read
              // and discarded so it does not carry over into the next tick.
              if(app.canvas.gameAction==Canvas.FIRE&&app.canvas.lastKeyCode!=-1&&!EditorEngine.advanceState((short)654,(short)652)){
                app.removeRecordCommands();
                EditorEngine.advanceState((short)654,(short)653);
              }
              app.canvas.gameAction=-1; app.canvas.lastKeyCode=-1;
            }
            break;

            // A missing camera file shows the error at 788, which then goes on to errorReturnScreen
            // 419. The capture provider is dropped either way.
            case 654:
            app.imagePath=app.capturePhoto("camera.jpg");
            if(app.imagePath!=null){
              EditorEngine.advanceState((short)655,(short)654);
            } else{
              EditorEngine.errorReturnScreen=419;
              EditorEngine.advanceState((short)788,(short)654);
            }
            app.camera=null;
            break;

            case 655:
            // Sets camera.jpg as the base name and reads the file info from the drive root before
            // the captured image is opened. openImage is given the path from 654 and the fallback
            // size.
            app.basePath="camera.jpg";
            app.loadFileInfo("file:///0:/camera.jpg");
            app.canvas.repaintIfReady();
            app.session.setScreenSize();
            app.setFromCamera(true);
            app.openImage(app.imagePath,app.fallbackWidth,app.fallbackHeight);
            break;

            case 656:
            app.camera=null;
            // Drops the camera and returns to the source list at 646 in bluebox mode, or to 158
            // otherwise.
            if(app.blueboxMode){
              EditorEngine.advanceState((short)646,(short)656);
            } else EditorEngine.advanceState((short)158,(short)656);
            break;

            case 657:
            // The alert on the settings form carries 658 as its follow-up screen.
            app.settingsForm.showAlert(TextLoader.getText(112),TextLoader.getText(117),(short)658);
            break;

            case 658:
            // editMode 1 marks the mode list as chosen. 679 and 681 test editMode against 1 and
            // -1, and 665 and 666 set it back to -1.
            app.editMode=1;
            app.mainList.showItems(TextLoader.getText(118),app.mainList.modeNames);
            display.setCurrent(app.mainList);
            EditorEngine.advanceState((short)659,(short)658);
            break;

            case 659:
            if(display.getCurrent()!=app.mainList)display.setCurrent(app.mainList);
            break;

            case 660:
            // Clears any anchor so the pick at 661 starts without a selection.
            app.session.clearAnchor();
            EditorEngine.advanceState((short)661,(short)660);
            break;

            case 661:
            app.canvas.repaintIfReady();
            // When applyGameAction returns true the key has already been handled, so only the
            // other keys are looked at. FIRE outside a selection goes on to 662 to pick, and key
            // -12 removes the select command and returns to the mode list at 658.
            if(!app.canvas.applyGameAction()&&app.canvas.gameAction!=-1){
              if(app.canvas.gameAction==Canvas.FIRE&&!app.session.isSelecting()){
                EditorEngine.advanceState((short)662,(short)661);
              } else if(app.canvas.lastKeyCode==-12){
                app.canvas.removeCommand(app.cmdSelect);
                EditorEngine.advanceState((short)658,(short)661);
              }
              app.canvas.gameAction=-1; app.canvas.lastKeyCode=-1;
            }
            break;

            case 662:
            // Reads the colour of the buffer pixel under the cursor. The command set is then
            // switched to accept, progress is reset, and tryAdvance starts the worker that 664
            // polls.
            app.pickedColor=com.siemens.mp.lcdui.Image.getPixelColor(app.session.buffer,app.session.cursorX,app.session.cursorY);
            app.canvas.setCenterKeyIcon(app.loadCenterIcon(3));
            app.canvas.removeCommand(app.cmdSelect);
            app.canvas.removeCommand(app.cmdHidden);
            app.canvas.addCommand(app.cmdAccept);
            EditorEngine.progress=0;
            EditorEngine.tryAdvance((short)664,(short)662);
            break;

            case 663:
            // The same worker start as 662, reached from the path screens, so their confirm and
            // size commands are removed instead.
            app.removeRecordCommands();
            app.canvas.removeCommand(app.cmdConfirm);
            app.canvas.removeCommand(app.cmdSize);
            app.canvas.addCommand(app.cmdAccept);
            EditorEngine.progress=0;
            EditorEngine.tryAdvance((short)664,(short)663);
            break;

            case 664:
            // The worker's success leads to 666, and both other outcomes lead to 270.
            EditorEngine.handleWorkerResult((short)664,(short)666,(short)270,(short)270);
            app.canvas.repaintIfReady();
            if(app.canvas.lastKeyCode==-12){
              // The -12 key cancels the running worker. handleWorkerResult above is still called
              // this tick.
              EditorEngine.worker.requestCancel();
              app.canvas.gameAction=-1; app.canvas.lastKeyCode=-1;
            }
            break;

            case 665:
            // Ends the edit: the modified flag is cleared, editMode is set to -1, the anchor is
            // dropped, and 672 then finishes the path state.
            app.imageModified=false;
            app.canvas.setCenterKeyIcon(app.loadCenterIcon(3));
            app.editMode=-1;
            app.session.clearAnchor();
            app.removeRecordCommands();
            EditorEngine.advanceState((short)672,(short)665);
            break;

            case 666:
            // Like 665, but it builds the full edit command set here and sets backScreen to 270,
            // which 682 checks to drop a pending swap.
            app.imageModified=false;
            app.canvas.setCenterKeyIcon(app.loadCenterIcon(3));
            app.editMode=-1;
            app.session.clearAnchor();
            app.removeRecordCommands();
            app.canvas.addCommand(app.cmdTouchUp);
            app.canvas.addCommand(app.cmdSettings);
            app.canvas.addCommand(app.cmdInsert);
            app.canvas.addCommand(app.cmdNextStep);
            app.canvas.addCommand(app.cmdUndoAll);
            app.canvas.addCommand(app.cmdNew);
            app.canvas.addCommand(app.cmdExit);
            EditorEngine.backScreen=270;
            EditorEngine.advanceState((short)2,(short)666);
            break;

            case 667:
            app.canvas.repaintIfReady();
            // The undo command is added or removed on every tick to follow isChanged, so it is
            // only offered while the session has changes.
            if(app.session.isChanged()){
              app.canvas.addCommand(app.cmdUndo);
            } else app.canvas.removeCommand(app.cmdUndo);
            if(!app.canvas.applyGameAction()&&app.canvas.gameAction!=-1){
              if(app.canvas.gameAction==Canvas.FIRE){
                if(!app.session.hasAnchor()){
                  // The first FIRE starts marking at the anchor. The second records the end point
                  // and, in line mode, starts the worker at 670.
                  app.session.startDrawing(true);
                  app.lineStartX=app.session.anchorX;
                  app.lineStartY=app.session.anchorY;
                } else{
                  app.lineEndX=app.session.cursorX;
                  app.lineEndY=app.session.cursorY;
                  // Only in line mode does the second FIRE start the 670 worker; otherwise the end
                  // point is stored and nothing else happens.
                  if(app.session.lineMode){
                    EditorEngine.tryAdvance((short)670,(short)667);
                  }
                }
              } else if(app.canvas.lastKeyCode==-12){
                // Key -12 leaves through 676, which clears the anchor and goes on to 738 to remove
                // the drawing commands.
                EditorEngine.advanceState((short)676,(short)667);
              }
              app.canvas.gameAction=-1; app.canvas.lastKeyCode=-1;
            }
            break;

            case 668:
            case 669:
            app.canvas.repaintIfReady();
            if(app.session.isChanged()){
              app.canvas.addCommand(app.cmdUndo);
            } else app.canvas.removeCommand(app.cmdUndo);
            // While a direction key is held, each tick appends the cursor position to the path
            // arrays (row 0 holds x, row 1 holds y). Appending starts only after FIRE has set
            // pathPointCount to 1.
            if(app.canvas.applyGameAction()){
              // collect the points of the path while the key is held
              if(app.pathPointCount>0){
                try{
                  app.pathPoints[0][app.pathPointCount]=app.session.cursorX;
                  app.pathPoints[1][app.pathPointCount]=app.session.cursorY;
                  app.pathPointCount++;
                  // Appending starts at index 1 because FIRE sets the count to 1, so column 0 is
                  // not written here and the 49th appended point brings the count to 50. At that
                  // count, 669 draws the dots with true and ends the tick, while 668 draws them
                  // with false.
                  if(app.pathPointCount>=50){
                    app.pathFull=true;
                  }
                  if(app.pathPointCount>=50&&EditorEngine.currentScreen==669){
                    app.session.drawDots(app.pathPoints,app.session.buffer.getGraphics(),true);
                    break;
                  }
                  if(app.pathPointCount>=50){
                    app.session.drawDots(app.pathPoints,app.session.buffer.getGraphics(),false);
                  }
                } catch(Exception e){}
              }
              // A key handled by applyGameAction ends the tick here, so FIRE and -12 below are
              // only seen when it returned false.
              break;
            }
            if(app.canvas.gameAction==-1){
              break;
            }
            if(app.canvas.gameAction==Canvas.FIRE){
              // FIRE with no points: on 669 it starts the 615 worker and removes the path
              // commands; on 668 it commits the session and sets the count to 1, so the next
              // cursor moves are recorded.
              if(app.pathPointCount==0){
                if(EditorEngine.currentScreen==669){
                  EditorEngine.tryAdvance((short)615,(short)669);
                  app.canvas.setCenterKeyIcon(app.loadCenterIcon(3));
                  app.canvas.removeCommand(app.cmdConfirm);
                  app.canvas.removeCommand(app.cmdSize);
                  app.canvas.removeCommand(app.cmdUndo);
                } else{
                  app.session.commit(true);
                  app.pathPointCount=1;
                }
              } else{
                // FIRE with points draws the collected path (true on 669, false on 668), refreshes
                // the session and resets the count and the full flag for the next path.
                if(EditorEngine.currentScreen==669){
                  app.session.drawDots(app.pathPoints,app.session.buffer.getGraphics(),true);
                } else{
                  app.session.drawDots(app.pathPoints,app.session.buffer.getGraphics(),false);
                }
                app.session.refresh();
                app.pathPointCount=0;
                app.pathFull=false;
              }
            } else if(app.canvas.lastKeyCode==-12&&!EditorEngine.advanceState((short)739,(short)668)){
              // Key -12 leaves 668 for 739 and 669 for 665; the 665 call runs only when the 739
              // move did not apply.
              EditorEngine.advanceState((short)665,(short)669);
            }
            app.canvas.gameAction=-1; app.canvas.lastKeyCode=-1;
            break;

            case 670:
            delay=250;
            app.canvas.repaintIfReady();
            EditorEngine.handleWorkerResult((short)670,(short)667,(short)-1,(short)667);
            if(app.canvas.lastKeyCode==-12){
              EditorEngine.worker.requestCancel();
              app.canvas.gameAction=-1; app.canvas.lastKeyCode=-1;
            }
            break;

            case 671:
            case 672:
            app.canvas.repaintIfReady();
            if(EditorEngine.currentScreen==672){
              app.greyscale=false;
              app.session.drawDots(app.pathPoints,app.session.buffer.getGraphics(),true);
            } else{
              app.session.drawDots(app.pathPoints,app.session.buffer.getGraphics(),false);
            }
            app.session.refresh();
            app.pathPointCount=0;
            app.pathFull=false;
            // The path arrays are released here; 611 and 737 allocate new ones before the path
            // screens use them again.
            app.pathPoints=null;
            app.thumbGrid=null;
            app.lockedFlag=false;
            // On 671 the edit commands are added and the handler stops. 672 adds its own command
            // list instead, with undo only while a swap is pending.
            if(EditorEngine.advanceState((short)2,(short)671)){
              app.addEditCommands();
              break;
            }
            if(app.session.swapPending){
              app.canvas.addCommand(app.cmdUndo);
            }
            app.canvas.addCommand(app.cmdSettings);
            app.canvas.addCommand(app.cmdInsert);
            app.canvas.addCommand(app.cmdNextStep);
            app.canvas.addCommand(app.cmdUndoAll);
            app.canvas.addCommand(app.cmdNew);
            app.canvas.addCommand(app.cmdExit);
            EditorEngine.advanceState((short)2,(short)672);
            break;

            case 673:
            app.canvas.repaintIfReady();
            // Draws the path with true, clears the full flag and opens the brush-size list through
            // 741.
            app.session.drawDots(app.pathPoints,app.session.buffer.getGraphics(),true);
            app.pathFull=false;
            EditorEngine.advanceState((short)741,(short)673);
            break;

            case 674:
            case 675:
            app.canvas.repaintIfReady();
            // Draws the path with false and resets the path state, then opens the palette at 731
            // (674) or the brush-size list at 742 (675).
            app.session.drawDots(app.pathPoints,app.session.buffer.getGraphics(),false);
            app.pathPointCount=0;
            app.pathFull=false;
            if(!EditorEngine.advanceState((short)731,(short)674))
              EditorEngine.advanceState((short)742,(short)675);
            break;

            case 676:
            app.canvas.repaintIfReady();
            app.session.clearAnchor();
            app.proceedConfirmed=false;
            EditorEngine.advanceState((short)738,(short)676);
            break;

            case 677:
            case 678:
            // Clears the anchor, then goes to the palette at 728 (677) or to the brush-size list
            // at 740 (678).
            app.canvas.repaintIfReady();
            app.session.clearAnchor();
            if(!EditorEngine.advanceState((short)728,(short)677))
              EditorEngine.advanceState((short)740,(short)678);
            break;

            case 679:
            app.canvas.setTitle(TextLoader.getText(108));
            app.canvas.setCenterKeyIcon(app.loadCenterIcon(1));
            // editMode 1 or -1 selects the true variant of addMenuCommands, and any other value
            // selects the false one.
            if(app.editMode!=1&&app.editMode!=-1){
              app.addMenuCommands(false);
            } else app.addMenuCommands(true);
            if(display.getCurrent()!=app.canvas)display.setCurrent(app.canvas);
            EditorEngine.advanceState((short)681,(short)679);
            break;

            case 680:
            // A modified image becomes a pending swap, and the modified flag is then cleared so
            // later changes are tracked from this point.
            if(app.imageModified){
              app.session.swapPending=true;
            }
            app.canvas.removeCommand(app.cmdAccept);
            app.imageModified=false;
            EditorEngine.advanceState((short)689,(short)680);
            break;

            case 681:
            app.canvas.repaintIfReady();
            if(!app.canvas.applyGameAction()&&app.canvas.gameAction!=-1){
              if(app.canvas.gameAction==Canvas.FIRE){
                // A modified overlay must be confirmed through 687 first. Bluebox mode then goes to
                // preview (683) or to the prompt (657).
                if(app.session.layer.isLayerActive()){
                  EditorEngine.advanceState((short)687,(short)681);
                } else if(app.blueboxMode){
                  EditorEngine.advanceState((app.previewing)? (short)683:(short)657,(short)681);
                } else if(!app.session.isSelecting()){
                  app.session.startDrawing(false);
                }
              } else if(app.canvas.lastKeyCode==-12){
                // With editMode set, -12 returns to the source list at 646. With editMode -1 it
                // goes to 277 when the overlay is active with a pending swap, to 642 while
                // previewing, and otherwise stays on 681.
                if(app.editMode!=-1){
                  app.removeRecordCommands();
                  EditorEngine.advanceState((short)646,(short)681);
                } else if(EditorEngine.advanceState((app.session.layer.isLayerActive()&&app.session.layer.swapPending)? (short)277:
                                                    (app.previewing)? (short)642:(short)681,
                                                    (short)681)){}
              } else{
                // Any other key that applyGameAction did not handle drops the anchor.
                app.session.clearAnchor();
              }
              app.canvas.gameAction=-1; app.canvas.lastKeyCode=-1;
            }
            break;

            case 682:
            app.previewing=true;
            // backScreen 270 is set by 666. In that case the pending swap is dropped before the
            // preview prompt.
            if(EditorEngine.backScreen==270){
              app.session.swapPending=false;
            }
            app.removeRecordCommands();
            // 727 is passed with the alert; it disables the overlay and continues to 642.
            app.settingsForm.showAlert(TextLoader.getText(112),TextLoader.getText(122),(short)727);
            break;

            case 683:
            // Starts the worker that 684 polls; its success rebuilds the canvas commands at 689.
            EditorEngine.tryAdvance((short)684,(short)683);
            break;

            case 684:
            delay=250;
            EditorEngine.handleWorkerResult((short)684,(short)689,(short)-1,(short)-1);
            app.canvas.repaintIfReady();
            break;

            case 685:
            delay=250;
            // Success goes through 686 and the last outcome goes straight to 679, so both end in
            // the canvas menu.
            EditorEngine.handleWorkerResult((short)685,(short)686,(short)-1,(short)679);
            app.canvas.repaintIfReady();
            break;

            case 686:
            EditorEngine.advanceState((short)679,(short)686);
            break;

            case 687:
            // Raises the overlay confirmation and waits at 801 with the alerts screen current.
            if(app.askConfirm(TextLoader.getText(126),TextLoader.getText(127),null)){}
            EditorEngine.advanceState((short)801,(short)687);
            break;

            case 688:
            if(display.getCurrent()!=app.alerts)display.setCurrent(app.alerts);
            break;

            case 689:
            // Builds the canvas command set for the main screen, with undo only while the overlay
            // has a pending swap, then returns to 681.
            app.removeRecordCommands();
            if(app.session.layer.swapPending){
              app.canvas.addCommand(app.cmdUndo);
            }
            app.canvas.setCenterKeyIcon(app.loadCenterIcon(1));
            app.canvas.addCommand(app.cmdApplyEdit);
            app.canvas.addCommand(app.cmdResize);
            app.canvas.addCommand(app.cmdFullScreen);
            app.canvas.addCommand(app.cmdHelp);
            app.canvas.addCommand(app.cmdNew);
            app.canvas.addCommand(app.cmdExit);
            if(display.getCurrent()!=app.canvas)display.setCurrent(app.canvas);
            EditorEngine.advanceState((short)681,(short)689);
            break;

            case 690:
            // Starts a new image: the session is reset and the base path is emptied. imageModified
            // is set, so 752 asks at 692 before the image can be discarded.
            app.imageModified=true;
            app.session.reset();
            app.basePath="";
            EditorEngine.advanceState((short)691,(short)690);
            break;

            case 691:
            app.removeRecordCommands();
            app.session.swapPending=false;
            EditorEngine.advanceState((short)38,(short)691);
            break;

            case 692:
            // Raises the discard prompt with text 128 and waits at 804.
            if(app.askConfirm(TextLoader.getText(34),TextLoader.getText(128),null)){}
            EditorEngine.advanceState((short)804,(short)692);
            break;

            case 693:
            app.canvas.setTitle(TextLoader.getText(187));
            app.canvas.setCenterKeyIcon(app.loadCenterIcon(1));
            app.canvas.setFullScreenMode(false);
            app.removeEditCommands();
            app.canvas.removeCommand(app.cmdUndo);
            app.canvas.addCommand(app.cmdConfirm);
            app.canvas.addCommand(app.cmdHidden);
            // dialogTitle is set to the MIDlet-Version attribute of the application descriptor,
            // which screen 348 shows on the canvas together with the confirm and hidden commands.
            app.dialogTitle=EditorEngine.midlet.getAppProperty("MIDlet-Version");
            display.setCurrent(app.canvas);
            EditorEngine.advanceState((short)348,(short)693);
            break;

            case 694:
            // When commands are enabled, a prompt with text 211 is raised and the flow waits at
            // 814; otherwise the insert list opens at 695.
            if(app.areCommandsEnabled()){
              if(app.askConfirm(TextLoader.getText(35),TextLoader.getText(211),null)){}
              EditorEngine.advanceState((short)814,(short)694);
            }
            else if(!app.areCommandsEnabled()){
              EditorEngine.advanceState((short)695,(short)694);
            }
            break;

            case 695:
            // Shows the insert names in the main list and parks on 696, which keeps the list
            // current.
            app.removeListCommands();
            app.mainList.showItems(TextLoader.getText(19),app.mainList.insertNames);
            display.setCurrent(app.mainList);
            EditorEngine.advanceState((short)696,(short)695);
            break;

            case 696:
            if(display.getCurrent()!=app.mainList)display.setCurrent(app.mainList);
            break;

            case 697:
            // Enters morph mode and resets the three flags that 699 to 701 use to pick two images
            // in turn. The sample image is shown over the canvas and then released.
            app.canvas.setTitle(TextLoader.getText(130));
            app.processing=false;
            app.saveRequested=false;
            app.previewShown=false;
            app.keepOpen=false;
            app.removeEditCommands();
            app.canvas.removeCommand(app.cmdHidden);
            app.removeListCommands();
            app.morphMode=true;
            app.sampleImage=Image.createImage("/res/samplemorph.png");
            app.showAlert(TextLoader.getText(129)," ",app.canvas,null,app.sampleImage);
            EditorEngine.advanceState((short)698,(short)697);
            app.sampleImage=null;
            System.gc();
            break;

            case 698:
            // 828 is passed with the alert, so after it the browser opens to pick the first image.
            app.enableCommands();
            app.settingsForm.showAlert(TextLoader.getText(130),TextLoader.getText(131),(short)828);
            break;

            case 699:
            // On the first pass both flags are false and the chosen path is kept as backupPath. On
            // the second pass, after 700 has set both flags, it is kept as mediaFolder.
            if(app.saveRequested&&app.previewShown){
              app.mediaFolder=app.browser.getRelativePath();
            } else app.backupPath=app.browser.getRelativePath();
            EditorEngine.advanceState((short)700,(short)699);
            break;

            case 700:
            // The first pass sets saveRequested and previewShown, and the second pass sets
            // keepOpen. Example: after picking image A both flags become true; after picking B
            // keepOpen becomes true, so FIRE at 701 goes to 704 instead of 702.
            if(app.saveRequested&&app.previewShown){
              app.keepOpen=true;
            } else{
              app.saveRequested=true;
              app.previewShown=true;
            }
            app.canvas.setTitle(TextLoader.getText(130));
            app.removeListCommands();
            app.canvas.addCommand(app.cmdUndo);
            app.canvas.addCommand(app.cmdSettings);
            app.canvas.addCommand(app.cmdNew);
            app.canvas.addCommand(app.cmdExit);
            app.canvas.setCenterKeyIcon(app.loadCenterIcon(1));
            if(display.getCurrent()!=app.canvas)display.setCurrent(app.canvas);
            EditorEngine.advanceState((short)701,(short)700);
            break;

            case 701:
            app.canvas.repaintIfReady();
            if(!app.canvas.applyGameAction()&&app.canvas.gameAction!=-1){
              if(app.canvas.lastKeyCode==-12){
                // Key -12 returns to the browser; previewShown is cleared unless keepOpen is set,
                // so a first-image pick made again is treated as the first pass once more.
                if(!app.keepOpen){
                  app.previewShown=false;
                }
                EditorEngine.advanceState((short)828,(short)701);
              } else if(app.canvas.gameAction==Canvas.FIRE){
                app.canvas.setCenterKeyIcon(app.loadCenterIcon(3));
                EditorEngine.advanceState((app.keepOpen)? (short)704:(short)702,(short)701);
              }
              app.canvas.gameAction=-1; app.canvas.lastKeyCode=-1;
            }
            break;

            case 702:
            // The first image's size is saved and its pixels are copied into blankCanvasImage,
            // which later restores it under the morph points. The alert leads to 703 and back to
            // the browser for the second image.
            app.savedWidth=app.session.width;
            app.savedHeight=app.session.height;
            EditorEngine.blankCanvasImage.getGraphics().drawImage(app.session.buffer,0,0,Graphics.TOP|Graphics.LEFT);
            app.settingsForm.showAlert(TextLoader.getText(130),TextLoader.getText(132),(short)703);
            break;

            case 703:
            app.canvas.setCenterKeyIcon(app.loadCenterIcon(3));
            app.removeListCommands();
            EditorEngine.advanceState((short)828,(short)703);
            break;

            case 704:
            app.removeListCommands();
            app.canvas.addCommand(app.cmdStart);
            app.canvas.addCommand(app.cmdHelp);
            app.canvas.addCommand(app.cmdNew);
            app.canvas.addCommand(app.cmdExit);
            // The order matters: the second image, now in the buffer, is copied into the overlay
            // first, and only then is the buffer overwritten with the first image from
            // blankCanvasImage. Reversing the two steps would lose the second image.
            app.session.layer.buffer.getGraphics().drawImage(app.session.buffer,0,0,Graphics.TOP|Graphics.LEFT);
            app.session.layer.enabled=true;
            app.session.buffer.getGraphics().drawImage(EditorEngine.blankCanvasImage,0,0,Graphics.TOP|Graphics.LEFT);
            app.session.layer.reset();
            app.session.refresh();
            EditorEngine.advanceState((short)705,(short)704);
            break;

            case 705:
            app.settingsForm.showAlert(TextLoader.getText(130),TextLoader.getText(174),(short)707);
            app.canvas.setCenterKeyIcon(app.loadCenterIcon(1));
            break;

            case 706:
            // Shows the second image from the overlay and starts a selection, so the next FIRE in
            // 707 finds an anchor and records the end point.
            app.session.buffer.getGraphics().drawImage(app.session.layer.buffer,0,0,Graphics.TOP|Graphics.LEFT);
            app.session.refresh();
            app.session.startDrawing(true);
            EditorEngine.advanceState((short)707,(short)706);
            break;

            case 707:
            app.canvas.repaintIfReady();
            if(display.getCurrent()!=app.canvas)display.setCurrent(app.canvas);
            if(!app.canvas.applyGameAction()){
              if(app.canvas.gameAction==Canvas.FIRE){
                if(!app.session.hasAnchor()){
                  // A pair needs two FIREs. The first, with no anchor, stores the start point in
                  // columns 0 and 1 and switches to the second image through 706. The second
                  // stores the end point in columns 2 and 3 and the strength in column 4.
                  app.morphPairs[app.morphPairCount][0]=app.session.cursorX;
                  app.morphPairs[app.morphPairCount][1]=app.session.cursorY;
                  EditorEngine.advanceState((short)706,(short)707);
                } else{
                  if(EditorEngine.advanceState((short)708,(short)707)){
                    app.morphPairs[app.morphPairCount][2]=app.session.cursorX;
                    app.morphPairs[app.morphPairCount][3]=app.session.cursorY;
                    // Strength is the gauge value scaled by 5/20, or 16 when there is no gauge.
                    // Example: 16 * 5 / 20 = 4; a gauge value of 10 gives 2.5, which is truncated
                    // to 2.
                    int value;
                    if(app.hasStrengthGauge){
                      value=app.progressGauge.getValue();
                    } else value=16;
                    app.morphPairs[app.morphPairCount][4]=(int)(value*5/20.0F);
                    app.morphPairCount++;
                  }
                  // The first image is restored over the buffer after the second point whether or
                  // not the move to 708 applied, so the morph view always goes back to the first
                  // image.
                  app.session.buffer.getGraphics().drawImage(EditorEngine.blankCanvasImage,0,0,Graphics.TOP|Graphics.LEFT);
                  app.session.refresh();
                }
              }
              app.canvas.gameAction=-1; app.canvas.lastKeyCode=-1;
            }
            break;

            case 708:
            // Drops the start command and shows the point-pair screen on the settings form, which
            // 709 keeps current.
            app.canvas.removeCommand(app.cmdStart);
            app.settingsForm.showPointPairScreen();
            EditorEngine.advanceState((short)709,(short)708);
            break;

            case 709:
            if(display.getCurrent()!=app.settingsForm) display.setCurrent(app.settingsForm);
            break;

            case 710:
            // Up to five morph point pairs are stored (columns 0 to 4). Once morphPairCount
            // reaches 5, the flow goes through the info alert at 714 back to the settings screen
            // instead of accepting another pair.
            if(app.morphPairCount<5){
            if(EditorEngine.advanceState((short)707,(short)710)){
              app.canvas.addCommand(app.cmdHelp);
              // Remove-all and undo are offered only once at least one pair exists.
              if(app.morphPairCount>0){
                app.canvas.addCommand(app.cmdRemoveAll);
                app.canvas.addCommand(app.cmdUndo);
              }
              app.canvas.addCommand(app.cmdNew);
              app.canvas.addCommand(app.cmdExit);
            }
            }
            else EditorEngine.advanceState((short)714,(short)710);
            app.session.clearAnchor();     // clean image after commands setup
            break;

            case 711:
            // Removes every pair and puts the start command back in place of remove-all and undo,
            // then 713 restores the first image.
            app.morphPairCount=0;
            app.canvas.removeCommand(app.cmdRemoveAll);
            app.canvas.removeCommand(app.cmdUndo);
            app.canvas.addCommand(app.cmdStart);
            EditorEngine.advanceState((short)713,(short)711);
            break;

            case 712:
            // Removes the newest pair; when none remain, the start command replaces remove-all and
            // undo.
            app.morphPairCount--;
            if(app.morphPairCount < 1){
              app.canvas.removeCommand(app.cmdRemoveAll);
              app.canvas.removeCommand(app.cmdUndo);
              app.canvas.addCommand(app.cmdStart);
            }
            if(display.getCurrent()!=app.canvas)display.setCurrent(app.canvas);
            EditorEngine.advanceState((short)713,(short)712);
            break;

            case 713:
            // Restores the first image from blankCanvasImage and clears the anchor, so 707 starts
            // a new pair from a clean view.
            app.session.buffer.getGraphics().drawImage(EditorEngine.blankCanvasImage,0,0,Graphics.TOP|Graphics.LEFT);
            app.session.refresh();
            app.session.clearAnchor();
            EditorEngine.advanceState((short)707,(short)713);
            break;

            case 714:
            // Raises the info alert with text 215 over the canvas and returns to the point-pair
            // screen at 708.
            app.showAlert(TextLoader.getText(45),TextLoader.getText(215),app.canvas,AlertType.INFO,null);
            EditorEngine.advanceState((short)708,(short)714);
            break;

            case 715:
            // Shows the blend levels in the main list and parks on 716, which keeps the list
            // current.
            app.mainList.showBlendLevels();
            display.setCurrent(app.mainList);
            EditorEngine.advanceState((short)716,(short)715);
            break;

            case 716:
            if(display.getCurrent()!=app.mainList)display.setCurrent(app.mainList);
            break;

            case 717:
            case 718:
            // Both screens wait for a refresh with the accept command on. 718 clears basePath and
            // starts the pair worker at 719 when pairs exist, or goes through 720 to the 722
            // worker when there are none. 717 starts the 721 worker.
            app.canvas.repaintIfReady();
            app.removeListCommands();
            app.canvas.addCommand(app.cmdAccept);
            if(app.consumeRefresh()){
              if(EditorEngine.currentScreen==718){
                app.basePath="";
                if(app.morphPairCount>0){
                  EditorEngine.progress=0;
                  EditorEngine.tryAdvance((short)719,(short)718);
                  break;
                }
                EditorEngine.advanceState((short)720,(short)718);
                break;
              }
              EditorEngine.tryAdvance((short)721,(short)717);
            }
            break;

            case 719:
            // The cancel request is handled before polling, so a -12 press reaches the worker in
            // the same tick.
            if(app.canvas.lastKeyCode==-12){
              EditorEngine.worker.requestCancel();
              app.canvas.gameAction=-1; app.canvas.lastKeyCode=-1;
            }
            EditorEngine.handleWorkerResult((short)719,(short)720,(short)-1,(short)725);
            app.canvas.repaintIfReady();
            break;

            case 720:
            EditorEngine.tryAdvance((short)722,(short)720);
            app.canvas.repaintIfReady();
            break;

            case 721:
            case 722:
            if(app.canvas.lastKeyCode==-12){
              EditorEngine.worker.requestCancel();
              app.canvas.gameAction=-1; app.canvas.lastKeyCode=-1;
            }
            // Success goes to 723 for both screens; the last outcome goes to 725 from 722 and to
            // 724 from 721.
            EditorEngine.handleWorkerResult(EditorEngine.currentScreen,(short)723,(short)-1,
                        (EditorEngine.currentScreen==722)? (short)725:(short)724);
            app.canvas.repaintIfReady();
            break;

            case 723:
            // Accepts the result: the image is marked modified, both swap flags are cleared, and
            // 631 removes the accept command before returning to 38.
            app.imageModified=true;
            app.session.clearAnchor();
            app.session.swapPending=false;
            app.session.layer.swapPending=false;
            app.session.refresh();
            EditorEngine.advanceState((short)631,(short)723);
            break;

            case 724:
            app.canvas.repaintIfReady();
            if(display.getCurrent()!=app.canvas)display.setCurrent(app.canvas);
            // Rolls back: currentSetting is kept as previousSetting, the image is cleared to white
            // and both swap flags are cleared before 631 returns to 38.
            app.previousSetting=app.currentSetting;
            app.canvas.removeCommand(app.cmdAccept);
            app.session.clearToWhite();
            app.imageModified=true;
            app.session.swapPending=false;
            app.session.layer.swapPending=false;
            app.session.refresh();
            EditorEngine.advanceState((short)631,(short)724);
            break;

            case 725:
            // Starts the worker that 726 polls; its success goes to 704, which rebuilds the
            // overlay from the two images.
            EditorEngine.tryAdvance((short)726,(short)725);
            app.canvas.repaintIfReady();
            break;

            case 726:
            EditorEngine.handleWorkerResult((short)726,(short)704,(short)-1,(short)-1);
            app.canvas.repaintIfReady();
            break;

            case 727:
            // Disables the overlay and goes to 642, which sets the back flag so the browser
            // reopens in the bluebox view.
            app.session.layer.enabled=false;
            EditorEngine.advanceState((short)642,(short)727);
            break;

            case 728:
            case 729:
            try{
            // palette strip sized to the visible image
            if(app.normalView){
              // The palette strip is stretched to the visible image width (width/scale) when that
              // is below THUMB_MAX_WIDTH, and otherwise to the canvas width. The strip is always 8
              // pixels high.
              if(app.session.width/app.session.scale<EditorEngine.THUMB_MAX_WIDTH)
                app.palette1Icon=com.siemens.mp.lcdui.Image.createImageFromFile("0:/pallet.jpg",(int)(app.session.width/app.session.scale),8);
              else app.palette1Icon=com.siemens.mp.lcdui.Image.createImageFromFile("0:/pallet.jpg",app.canvas.getWidth(),8);
            }
            else{
              if(app.session.height/app.session.scale<EditorEngine.THUMB_MAX_WIDTH)
                app.palette1Icon=com.siemens.mp.lcdui.Image.createImageFromFile("0:/pallet.jpg",(int)(app.session.height/app.session.scale),8);
              else app.palette1Icon=com.siemens.mp.lcdui.Image.createImageFromFile("0:/pallet.jpg",app.canvas.getHeight(),8);
            }
            } catch(Exception e){
              // If reading at the computed size throws, the strip is loaded with the other
              // createImageFromFile overload, with no size given.
              app.palette1Icon=com.siemens.mp.lcdui.Image.createImageFromFile("0:/pallet.jpg",false);
            }
            // 728 continues to the cursor placement at 730 and 729 continues to 731.
            if(!EditorEngine.advanceState((short)730,(short)728))
              EditorEngine.advanceState((short)731,(short)729);
            break;

            case 730:
            case 731:
            app.canvas.repaintIfReady();
            app.session.clearAnchor();
            if(app.normalView){
              // Places the cursor on the palette strip. +2 puts it just inside the strip, whose
              // height is subtracted from the bottom (or right) edge. Beyond THUMB_MAX_HEIGHT the
              // position is taken relative to the crop origin.
              if(app.session.height/app.session.scale<EditorEngine.THUMB_MAX_HEIGHT)
                 app.session.setCursor((short)(app.session.width/2),
                                         (short)(app.session.height-app.palette1Icon.getHeight()+2));
              else app.session.setCursor((short)(app.session.cropX+app.canvas.getWidth()/2),
                                           (short)(app.session.cropY+EditorEngine.THUMB_MAX_HEIGHT-app.palette1Icon.getHeight()+2));
            }
            else{
              if(app.session.width/app.session.scale<EditorEngine.THUMB_MAX_HEIGHT)
                 app.session.setCursor((short)(app.session.width-app.palette1Icon.getHeight()+2),
                                         (short)(app.session.height/2));
              else app.session.setCursor((short)(app.session.cropX+EditorEngine.THUMB_MAX_HEIGHT-app.palette1Icon.getHeight()+2),
                                           (short)(app.session.cropY+app.canvas.getWidth()/2));
            }
            // Switches to the palette command set (hidden, accept, help) and makes the canvas
            // current; 731 then waits at 735 and 730 at 734.
            app.removeEditCommands();
            app.canvas.removeCommand(app.cmdUndo);
            app.canvas.addCommand(app.cmdHidden);
            app.canvas.addCommand(app.cmdAccept);
            app.canvas.addCommand(app.cmdHelp);
            app.canvas.setCenterKeyIcon(app.loadCenterIcon(1));
            display.setCurrent(app.canvas);
            if(!EditorEngine.advanceState((short)735,(short)731))
              EditorEngine.advanceState((short)734,(short)730);
            break;

            case 732:
            case 733:
            // With an inactive session the brush falls back to 0xFF000000, the same colour used
            // when the pixel read throws.
            if(app.session.isActive()){
              try{
                if(app.normalView){
                  // Picks the palette colour under the cursor along a horizontal strip. The column
                  // is the offset inside the visible area divided by scale. Example: cursorX 60,
                  // cropX 20 and scale 2.0 give column 20.
                  app.session.setBrushColor(com.siemens.mp.lcdui.Image.getPixelColor(app.palette1Icon,(int)((app.session.cursorX-app.session.cropX)/app.session.scale),0));
                }
                else{
                  // The vertical strip is read bottom-up. The column is the visible height (capped
                  // at THUMB_MAX_HEIGHT) minus the cursor's offset from cropY divided by scale.
                  // Example: height/scale 100 and offset 30 give column 70.
                  app.session.setBrushColor(com.siemens.mp.lcdui.Image.getPixelColor(app.palette1Icon,
                              (int)((app.session.height/app.session.scale>EditorEngine.THUMB_MAX_HEIGHT)? EditorEngine.THUMB_MAX_HEIGHT:app.session.height/app.session.scale)-(int)((app.session.cursorY-app.session.cropY)/app.session.scale),0));
                }
              } catch(Exception e){
                app.session.setBrushColor(0xFF000000);
              }
              app.canvas.gameAction=-1;
            }
            else app.session.setBrushColor(0xFF000000);
            // Only 733 refreshes the session after the colour pick. 733 then goes to 737 and 732
            // to 736.
            if(EditorEngine.currentScreen==733)app.session.refresh();
            if(!EditorEngine.advanceState((short)737,(short)733))
              EditorEngine.advanceState((short)736,(short)732);
            break;

            case 734:
            case 735:
            app.canvas.repaintIfReady();
            // An active overlay is reset and refreshed before FIRE is handled. FIRE on 735 moves
            // to 733 and sets lockedFlag; FIRE on 734 moves to 732 and sets proceedConfirmed. 836
            // reads both flags.
            if(!app.canvas.applyGameAction()){
              if(app.session.layer.isLayerActive()){
                app.session.reset();
                app.session.refresh();
              }
              if(app.canvas.gameAction==Canvas.FIRE){
                if(EditorEngine.advanceState((short)733,(short)735))
                  app.lockedFlag=true;
                else{
                  EditorEngine.advanceState((short)732,(short)734);
                  app.proceedConfirmed=true;
                }
              }
              app.canvas.gameAction=-1; app.canvas.lastKeyCode=-1;
            }
            break;

            case 736:
            case 837:
            // Switches to the drawing command set. 837 then returns to the path screen at 668 and
            // 736 to the line screen at 667.
            app.removeEditCommands();
            app.canvas.addCommand(app.cmdUndo);
            app.canvas.addCommand(app.cmdFinish);
            app.canvas.addCommand(app.cmdSize);
            app.canvas.addCommand(app.cmdColor);
            app.canvas.addCommand(app.cmdHidden);
            if(!EditorEngine.advanceState((short)668,(short)837))
              EditorEngine.advanceState((short)667,(short)736);
            display.setCurrent(app.canvas);
            break;

            case 737:
            app.removeEditCommands();
            app.canvas.addCommand(app.cmdUndo);
            app.canvas.addCommand(app.cmdFinish);
            app.canvas.addCommand(app.cmdSize);
            app.canvas.addCommand(app.cmdColor);
            app.canvas.addCommand(app.cmdHidden);
            // New path arrays are allocated here because 671 and 672 set both to null when a path
            // ends.
            app.pathPoints=new int[2][50];
            app.thumbGrid=new int[2][50];
            EditorEngine.advanceState((short)668,(short)737);
            display.setCurrent(app.canvas);
            break;

            case 738:
            case 739:
            // Removes the drawing commands, then returns 739 to 671 to finish the path and 738 to
            // 38.
            app.canvas.setCenterKeyIcon(app.loadCenterIcon(3));
            app.canvas.removeCommand(app.cmdFinish);
            app.canvas.removeCommand(app.cmdUndo);
            app.canvas.removeCommand(app.cmdSize);
            app.canvas.removeCommand(app.cmdColor);
            app.canvas.removeCommand(app.cmdHidden);
            if(!EditorEngine.advanceState((short)671,(short)739))
              EditorEngine.advanceState((short)38,(short)738);
            break;

            case 740:
            case 741:
            case 742:
            // One brush-size list serves three callers, and each one parks at its own screen (743,
            // 744 or 745). The chosen size can therefore be routed back by screen number.
            app.fileList.showBrushSizes();
            display.setCurrent(app.fileList);
            if(!EditorEngine.advanceState((short)744,(short)741))
            if(!EditorEngine.advanceState((short)743,(short)740))
              EditorEngine.advanceState((short)745,(short)742);
            break;

            case 743:
            case 744:
            case 745:
            if(display.getCurrent()!=app.fileList)
               display.setCurrent(app.fileList);
            break;

            case 746:
            case 747:
            case 748:
            // The brush size is three times the 1-based index: index 0 gives 3 and index 2 gives
            // 9. 748 returns to 837 and 746 to 736. 747 clears the path count and goes to 838 on
            // the canvas.
            app.brushSizeIndex=app.fileList.getSelectedIndex();
            app.session.setBrushSize((app.fileList.getSelectedIndex()+1)*3);
            if(EditorEngine.currentScreen!=746)
              app.session.refresh();
            if(!EditorEngine.advanceState((short)837,(short)748))
              if(!EditorEngine.advanceState((short)736,(short)746)){
                app.pathPointCount=0;
                EditorEngine.advanceState((short)838,(short)747);
                if(display.getCurrent()!=app.canvas)display.setCurrent(app.canvas);
              }
            break;

            case 749:
            // The message depends on the mode (text 230 in bluebox, 231 otherwise), and the move
            // to 800 happens only when askConfirm returns true.
            if(app.blueboxMode)app.dialogMessage=TextLoader.getText(230);
            else app.dialogMessage=TextLoader.getText(231);
            if(app.askConfirm(TextLoader.getText(35),app.dialogMessage,null)){
              EditorEngine.advanceState((short)800,(short)749);
            }
            break;

            case 750:
            // Restarts the current mode: bluebox goes back to 644 with preview, crop and modified
            // flags cleared, and morph goes back to 698 with the pair count and picking flags
            // cleared.
            if(app.blueboxMode){
              app.removeRecordCommands();
              EditorEngine.advanceState((short)644,EditorEngine.currentScreen);
              app.previewing=false;
              app.cropMode=false;
              app.imageModified=false;
            } else{
              app.enableCommands();
              app.removeListCommands();
              EditorEngine.advanceState((short)698,EditorEngine.currentScreen);
              app.keepOpen=app.saveRequested=app.previewShown=false;
              app.morphPairCount=0;
              app.imageModified=false;
            }
            app.canvas.setCenterKeyIcon(app.loadCenterIcon(3));
            break;

            case 751:
            // Same pattern as 749 with texts 220 and 221, moving to 799 only when askConfirm
            // returns true.
            if(app.blueboxMode)app.dialogMessage=TextLoader.getText(220);
            else app.dialogMessage=TextLoader.getText(221);
            if(app.askConfirm(TextLoader.getText(35),app.dialogMessage,null)){
              EditorEngine.advanceState((short)799,(short)751);
            }
            break;

            case 752:
            // When a mode is left with unsaved changes, cancelRequested is set and the flow goes
            // to the 692 prompt instead. Otherwise the mode's flags and commands are cleared and
            // the flow returns to 158.
            app.canvas.setTitle(TextLoader.getText(236));
            app.canvas.setCenterKeyIcon(app.loadCenterIcon(3));
            if(app.imageModified){
              app.cancelRequested=true;
              EditorEngine.advanceState((short)692,EditorEngine.currentScreen);
              break;
            }
            app.removeEditCommands();
            if(app.blueboxMode){
                app.removeRecordCommands();
                app.blueboxMode=false;
                app.previewing=false;
                app.cropMode=false;
            } else{
                app.removeListCommands();
                app.morphMode=false;
                app.keepOpen=app.saveRequested=app.previewShown=false;
                app.morphPairCount=0;
            }
            app.processing=false;
            app.saveRequested=false;
            EditorEngine.advanceState((short)158,EditorEngine.currentScreen);
            break;

            case 753:
            // Moves to 797 only when askConfirm returns true; otherwise the screen stays at 753.
            if(app.askConfirm(TextLoader.getText(35),TextLoader.getText(36),null)){
              EditorEngine.advanceState((short)797,(short)753);
            }
            break;

            case 754:
            // Restores the canvas commands for the text step, with undo only while the overlay has
            // a pending swap, and returns to 42.
            if(app.session.layer.swapPending){
              app.canvas.addCommand(app.cmdUndo);
            }
            app.canvas.removeCommand(app.cmdAccept);
            app.canvas.addCommand(app.cmdHelp);
            app.canvas.addCommand(app.cmdTextRotateFlip);
            EditorEngine.advanceState((short)42,(short)754);
            break;

            case 755:
            // Starts the worker that 756 polls; 757 then waits until the worker is idle and the
            // session is active before 758 shows the effect list.
            EditorEngine.tryAdvance((short)756,(short)755);
            app.canvas.repaintIfReady();
            break;

            case 756:
            delay=250;
            EditorEngine.handleWorkerResult((short)756,(short)757,(short)-1,(short)-1);
            app.canvas.repaintIfReady();
            break;

            case 757:
            delay=250;
            if(!EditorEngine.worker.isBusy()&&app.session.isActive()){
              EditorEngine.advanceState((short)758,(short)757);
            }
            app.canvas.repaintIfReady();
            break;

            case 758:
            app.mainList.showItems(TextLoader.getText(8),app.mainList.effectNames);
            display.setCurrent(app.mainList);
            EditorEngine.advanceState((short)759,(short)758);
            break;

            case 760:
            // Adds the text commands back without touching undo and accept, then returns to 42.
            app.canvas.addCommand(app.cmdTextRotateFlip);
            app.canvas.addCommand(app.cmdHelp);
            EditorEngine.advanceState((short)42,(short)760);
            break;

            case 761:
            // browseActive is set before 828 opens the browser, and 824 clears it again.
            app.browseActive=true;
            EditorEngine.advanceState((short)828,(short)761);
            break;

            case 762:
            app.clearTextBuffer();
            app.appendText("file:///");
            app.appendText(app.picturesFolder);
            String dirPath=app.appendText("/");
            app.storageConnection=(FileConnection)Connector.open(dirPath);
            app.computeRecordSeconds();
            app.storageConnection=null;
            // Progress, the refresh flag and the timer are reset so a new recording starts from
            // zero, and the commands of whichever mode is active are removed.
            EditorEngine.progress=0;
            app.recordingName=TextLoader.getText(204);
            app.clearRefresh();
            app.resetTimer();
            app.removeBrowseCommands();
            if(app.blueboxMode)app.removeRecordCommands();
            else if(app.morphMode)app.removeListCommands();
            app.canvas.setCenterKeyIcon(app.loadCenterIcon(3));
            app.canvas.addCommand(app.cmdRecord);
            app.canvas.addCommand(app.cmdHidden);
            app.canvas.setTitle(TextLoader.getText(201));
            display.setCurrent(app.canvas);
            EditorEngine.advanceState((short)763,(short)762);
            break;

            case 763:
            // Passes straight to 764, which only repaints the recording screen until a command
            // moves the flow on.
            EditorEngine.advanceState((short)764,(short)763);
            break;

            case 764:
            app.canvas.repaintIfReady();
            break;

            case 765:
            app.canvas.repaintIfReady();
            // A recordLimit below 1 is refused: errorReturnScreen 762 makes the error alert at 788
            // return to the recording setup.
            if(EditorEngine.recordLimit<1){
              app.clearRefresh();
              EditorEngine.errorReturnScreen=762;
              EditorEngine.advanceState((short)788,(short)765);
              app.canvas.removeCommand(app.cmdStop);
              app.canvas.addCommand(app.cmdHidden);
              break;
            }
            app.timerState=0;
            app.startRecording();
            app.clearRefresh();
            app.canvas.addCommand(app.cmdHidden);
            EditorEngine.advanceState((short)766,(short)765);
            break;

            case 766:
            app.canvas.repaintIfReady();
            // Repaints until a refresh is consumed, then moves to 767 to track the recording time.
            if(app.consumeRefresh())
              EditorEngine.advanceState((short)767,(short)766);
            break;

            case 767:
            app.canvas.repaintIfReady();
            // Example: with timerState 0, recordLimit 2 and recordMinutes and recordSeconds both
            // 0, the divisor is 120000, so 60000 elapsed ms gives 0 + 0.5 * 100 = 50.
            EditorEngine.progress=(byte)(app.timerState+(float)app.elapsedMillis()/(EditorEngine.recordLimit*60*1000-(app.recordMinutes*60+app.recordSeconds))*100.0F);
            // stop recording once the time limit is reached
            if(EditorEngine.progress>=100){
              EditorEngine.advanceState((short)768,(short)767);
            }
            // if a key is pressed then exit
            if(app.canvas.gameAction==Canvas.FIRE){
              // FIRE pauses the recording through 771.
              EditorEngine.advanceState((short)771,(short)767);
              app.canvas.gameAction=-1;
              app.canvas.lastKeyCode=-1;
            }
            break;

            case 768:
            // Shows the limit-reached info over the canvas and continues to 773, which stops the
            // recording.
            app.showAlert(TextLoader.getText(45),TextLoader.getText(205),
                          app.canvas,AlertType.INFO,null);
            app.clearRefresh();
            EditorEngine.advanceState((short)773,(short)768);
            break;

            case 769:
            try{
            // Frees the recorder, removes every recording command and returns to 638, also when
            // releasing throws.
            app.releaseResources();
            app.canvas.removeCommand(app.cmdRecord);
            app.canvas.removeCommand(app.cmdPlay);
            app.canvas.removeCommand(app.cmdChoose);
            app.canvas.removeCommand(app.cmdHidden);
            app.canvas.removeCommand(app.cmdPause);
            app.canvas.removeCommand(app.cmdStop);
            app.canvas.setCenterKeyIcon(app.loadCenterIcon(3));
            EditorEngine.advanceState((short)638,(short)769);
            } catch(Exception e){
              EditorEngine.advanceState((short)638,(short)769);
            }
            break;

            case 770:
            // Resumes after a pause: markStart restarts the elapsed clock, so 767 adds the new
            // time to timerState.
            app.canvas.addCommand(app.cmdHidden);
            app.markStart();
            try{
              app.recordPlayer.start();
              app.recordControl.startRecord();
            } catch(Exception e){
              // The recording cannot go on: the error shows and what was recorded before the
              // pause is kept, as Stop (773) keeps it.
              app.showAlert(TextLoader.getText(94),TextLoader.getText(184),null,AlertType.ERROR,null);
              EditorEngine.advanceState((short)773,(short)770);
            }
            EditorEngine.advanceState((short)767,(short)770);
            break;

            case 771:
            // The timer is saved first, then recording and the recorder's player are stopped;
            // record and stop are offered again and the flow parks at 772.
            app.saveTimer();
            app.recordControl.stopRecord();
            app.recordPlayer.stop();
            app.canvas.setCenterKeyIcon(app.loadCenterIcon(3));
            app.canvas.removeCommand(app.cmdPause);
            app.canvas.addCommand(app.cmdRecord);
            app.canvas.addCommand(app.cmdStop);
            EditorEngine.advanceState((short)772,(short)771);
            break;

            case 773:
            app.canvas.repaintIfReady();
            // Waits for a refresh before stopping the recording and switching commands.
            if(app.consumeRefresh()){
              app.stopRecording();
              app.canvas.removeCommand(app.cmdPause);
              app.canvas.removeCommand(app.cmdStop);
              // With no elapsed seconds there is nothing to play, so the recording setup at 762
              // runs again.
              if(app.elapsedSeconds>0){
                app.canvas.setCenterKeyIcon(app.loadCenterIcon(7));
                app.canvas.removeCommand(app.cmdRecord);
                app.canvas.addCommand(app.cmdPlay);
                app.canvas.addCommand(app.cmdChoose);
                app.canvas.addCommand(app.cmdHidden);
                EditorEngine.advanceState((short)774,(short)773);
              }
              else EditorEngine.advanceState((short)762,(short)773);
            }
            break;

            case 774:
            app.canvas.repaintIfReady();
            if(app.canvas.gameAction==Canvas.FIRE){
              app.clearRefresh();
              EditorEngine.advanceState((short)775,(short)774);
              app.canvas.gameAction=-1; app.canvas.lastKeyCode=-1;
            }
            break;

            case 775:
            try{
            // play back the recorded sound
            app.canvas.removeCommand(app.cmdPlay);
            app.canvas.setCenterKeyIcon(app.loadCenterIcon(8));
            app.canvas.addCommand(app.cmdPause);
            app.canvas.addCommand(app.cmdHidden);
            app.storageConnection=(FileConnection)Connector.open("file:///"+app.picturesFolder+"/audio.amr");
            // If audio.amr is missing, playback is skipped and the flow goes to 638.
            if(app.storageConnection.exists()){
              app.readStream=app.storageConnection.openInputStream();

              app.player=Manager.createPlayer(app.readStream,"audio/amr");
              app.player.realize();
              ((VolumeControl)app.player.getControl("VolumeControl")).setLevel(100);
              app.player.start();
              // markStart, timerState 0, progress 0 and lastTick = elapsedSeconds prepare 776,
              // which measures progress against lastTick seconds.
              app.markStart();
              app.timerState=0;
              EditorEngine.progress=0;
              app.lastTick=app.elapsedSeconds;
              EditorEngine.advanceState((short)776,(short)775);
            } else EditorEngine.advanceState((short)638,(short)775);
            } catch(Exception e){
              // On failure the player is stopped if still open and the stream closed if one was
              // opened, then the flow falls back to 638.
              if(app.player!=null&&app.player.getState()!=Player.CLOSED)app.player.stop();
              if(app.readStream!=null)app.readStream.close();
              EditorEngine.advanceState((short)638,EditorEngine.currentScreen);
            }
            break;

            case 776:
            app.canvas.repaintIfReady();
            // Example: with timerState 0 and lastTick 10, 5000 elapsed ms gives 5000 / 10000 * 100
            // = 50. After a pause, timerState 40 and lastTick 6 give 40 + 3000 / 6000 * 60 = 70
            // after 3000 ms.
            EditorEngine.progress=(byte)(app.timerState+(float)app.elapsedMillis()/(app.lastTick*1000L)*(100-app.timerState));
            if(EditorEngine.progress>=100){
              EditorEngine.advanceState((short)777,(short)776);
            }
            // if a key is pressed then exit
            if(app.canvas.gameAction==Canvas.FIRE){
              EditorEngine.advanceState((short)778,(short)776);
              app.canvas.gameAction=-1; app.canvas.lastKeyCode=-1;
            }
            break;

            case 777:
            app.canvas.repaintIfReady();
            // Resets the playback timers and switches the controls back to play before closing the
            // player.
            app.timerState=0;
            EditorEngine.progress=0;
            app.canvas.removeCommand(app.cmdPause);
            app.canvas.setCenterKeyIcon(app.loadCenterIcon(7));
            app.canvas.addCommand(app.cmdPlay);
            app.savedSeconds=app.savedMinutes=0;
            app.canvas.addCommand(app.cmdHidden);
            app.markStart();
            // The player is closed here; playing again (775) makes a new one.
            app.player.close();
            app.readStream.close();
            // Moves back to 774 to wait for FIRE only once a refresh has been consumed.
            if(app.consumeRefresh()){
              EditorEngine.advanceState((short)774,(short)777);
            }
            break;

            case 778:
            // Example: lastTick 10 and a pause after 4000 ms leave 6, so once 780 restarts the
            // clock, 776 spreads the rest of the bar over those 6 seconds.
            app.player.stop();
            app.lastTick=app.lastTick - app.elapsedMillis()/1000L;
            app.canvas.removeCommand(app.cmdPause);
            app.canvas.setCenterKeyIcon(app.loadCenterIcon(7));
            app.canvas.addCommand(app.cmdPlay);
            app.saveSecondaryTimer();
            EditorEngine.advanceState((short)779,(short)778);
            break;

            case 779:
            // FIRE resumes playback through 780; any other key is left as it is.
            if(app.canvas.gameAction==Canvas.FIRE){
              app.clearRefresh();
              EditorEngine.advanceState((short)780,(short)779);
              app.canvas.gameAction=-1; app.canvas.lastKeyCode=-1;
            }
            break;

            case 780:
            // Restarts the stopped player and the clock, then returns to the progress tracking at
            // 776.
            app.canvas.setCenterKeyIcon(app.loadCenterIcon(8));
            app.canvas.removeCommand(app.cmdPlay);
            app.canvas.addCommand(app.cmdPause);
            app.markStart();
            app.player.start();
            EditorEngine.advanceState((short)776,(short)780);
            break;

            case 781:
            // Resets the output name to text 69 and removes the delete-sound command from the
            // header item before returning to 638 with a warning.
            app.outputName=TextLoader.getText(69);
            app.headerItem.removeCommand(app.settingsForm.cmdDeleteSound);
            app.showAlert(TextLoader.getText(45),TextLoader.getText(208),
                          null,AlertType.WARNING,null);
            EditorEngine.advanceState((short)638,(short)781);
            break;

            case 782:
            app.canvas.repaintIfReady();
            // showMmsAddressInput is given mmsSize; true leads to the form at 783 and false to the
            // warning at 785.
            if(app.settingsForm.showMmsAddressInput(app.mmsSize)){
              EditorEngine.advanceState((short)783,(short)782);
            }
            else{
              EditorEngine.advanceState((short)785,(short)782);
            }
            break;

            case 783:
            // Shows the settings form and parks on 784, which keeps it current.
            display.setCurrent(app.settingsForm);
            EditorEngine.advanceState((short)784,(short)783);
            break;

            case 784:
            if(display.getCurrent()!=app.settingsForm) display.setCurrent(app.settingsForm);
            break;

            case 785: // fall-through
            case 786:
            // Both screens show the same warning with text 81 and return to 638.
            app.showAlert(TextLoader.getText(45),TextLoader.getText(81),
                          null,AlertType.WARNING,null);
            EditorEngine.advanceState((short)638,EditorEngine.currentScreen);
            break;

            case 787:
            // Selects the recording as the output ("PEsound.amr", which 609 plays from audio.amr),
            // frees the recorder and removes its commands before returning to 638.
            app.setOutputName("PEsound.amr");
            app.releaseResources();
            app.recordingName=TextLoader.getText(204);
            app.canvas.removeCommand(app.cmdPause);
            app.canvas.removeCommand(app.cmdChoose);
            app.canvas.removeCommand(app.cmdPlay);
            app.canvas.removeCommand(app.cmdHidden);
            app.canvas.removeCommand(app.cmdRecord);
            app.canvas.setCenterKeyIcon(app.loadCenterIcon(3));
            EditorEngine.advanceState((short)638,(short)787);
            break;

            case 788:
            app.showAlert(TextLoader.getText(94),TextLoader.getText(196),null,
                          AlertType.ERROR,null);
            // The screen after the error alert comes from errorReturnScreen, which 654 and 765 set
            // just before coming here.
            EditorEngine.advanceState(EditorEngine.errorReturnScreen,(short)788);
            break;

            case 789:
            if(display.getCurrent()!=app.helpForm)display.setCurrent(app.helpForm);
            break;

            case 790: // fall-through
            case 791:
            // After a refresh, 791 moves to 612 and 790 to 613. tryAdvance is then given the
            // screen just entered, starting the worker that 612 and 613 poll.
            if(app.consumeRefresh()){
              if(!EditorEngine.advanceState((short)612,(short)791))
                EditorEngine.advanceState((short)613,(short)790);
              EditorEngine.tryAdvance(EditorEngine.currentScreen,EditorEngine.currentScreen);
            }
            break;

            case 792:
            // Error alert after a failed capture or worker step; bluebox mode returns to its
            // source list at 646 and the other mode to 419.
            app.showAlert(TextLoader.getText(212),TextLoader.getText(184),null,
                          AlertType.ERROR,null);
            if(app.blueboxMode){
              EditorEngine.advanceState((short)646,(short)792);
            } else EditorEngine.advanceState((short)419,(short)792);
            break;

            case 793:
            case 794:
            case 795:
            case 796:
            case 797:
            case 798:
            case 799:
            case 800:
            case 801:
            case 802:
            case 803:
            case 804:
            case 805:
            case 806:
            case 807:
            case 808:
            case 809:
            case 810:
            case 811:
            case 812:
            case 813:
            case 814:
            case 815:
            case 816:
            // Each screen in this range only keeps app.alerts current, so a prompt raised by
            // another screen stays visible until its own handling moves the flow on.
            if(display.getCurrent()!=app.alerts)display.setCurrent(app.alerts);
            break;

            case 817:
            // Unless the cancelled work returns to 726 or 724, an overlay that is done or has a
            // pending swap is committed with finishEdit before the info alert.
            if(EditorEngine.cancelReturnScreen!=726&&EditorEngine.cancelReturnScreen!=724&&(app.session.layer.done||app.session.layer.swapPending)){
              app.session.finishEdit();
            }
            app.showAlert(TextLoader.getText(45),TextLoader.getText(186),null,AlertType.INFO,null);
            app.canvas.removeCommand(app.cmdAccept);
            EditorEngine.advanceState(EditorEngine.cancelReturnScreen,(short)817);
            break;

            case 818:
            // When the return screen is 792, the info alert is skipped because 792 shows its own
            // error alert.
            if(EditorEngine.failReturnScreen==792){
              EditorEngine.advanceState(EditorEngine.failReturnScreen,(short)818);
              break;
            }
            app.showAlert(TextLoader.getText(45),TextLoader.getText(213),null,AlertType.INFO,null);
            EditorEngine.advanceState(EditorEngine.failReturnScreen,(short)818);
            break;

            case 819:
            // When mmsSize is -1, success goes to 786 (the warning) instead of validation at
            // 782.
            EditorEngine.handleWorkerResult((short)819,(app.mmsSize!=-1)? (short)782:(short)786,(short)638,(short)-1);
            break;

            case 820:
            // Error alert with text 185, shown when showMmsScreen in 638 returns false; the flow
            // then returns to 38.
            app.showAlert(TextLoader.getText(212),TextLoader.getText(185),null,AlertType.ERROR,null);
            EditorEngine.advanceState((short)38,(short)820);
            break;

            case 821:
            // Uses alerts.showMessage directly instead of app.showAlert, then reopens the browser
            // at 828.
            app.alerts.showMessage(TextLoader.getText(212),TextLoader.getText(195),null,AlertType.ERROR,null);
            EditorEngine.advanceState((short)828,(short)821);
            break;

            case 822:
            app.canvas.setTitle(TextLoader.getText(108));
            // Returning from the browser: preview with crop goes to 689 when the overlay is active
            // and to 679 otherwise. Preview alone goes to 665 with backScreen 161 when a swap is
            // pending and 2 otherwise. Without preview the flow goes to 646.
            if(app.previewing&&app.cropMode){
              EditorEngine.advanceState((app.session.layer.isLayerActive())? (short)689:(short)679,
                                        (short)822);
              display.setCurrent(app.canvas); // show this image
            } else if(app.previewing){
               EditorEngine.advanceState((short)665,(short)822);
               if(app.session.swapPending)EditorEngine.backScreen=161;
               else EditorEngine.backScreen=2;
               display.setCurrent(app.canvas); // show this image
            } else{
               EditorEngine.advanceState((short)646,(short)822);
               display.setCurrent(app.canvas); // show this image
            }
            break;

            case 823:
            // keepOpen returns to the morph canvas at 700. saveRequested does the same but is
            // cleared on the way, so a second return without keepOpen goes to 158.
            app.mainList.menuIndex=2;
            app.canvas.setTitle(TextLoader.getText(130));
            if(app.keepOpen){
              EditorEngine.advanceState((short)700,EditorEngine.currentScreen);
              break;
            }
            if(app.saveRequested){
              app.saveRequested=false;
              EditorEngine.advanceState((short)700,EditorEngine.currentScreen);
              break;
            }
            EditorEngine.advanceState((short)158,EditorEngine.currentScreen);
            break;

            case 824:
            // Clears browseActive, which 761 set, before leaving the browser for 247.
            app.browseActive=false;
            EditorEngine.advanceState((short)247,(short)824);
            break;

            case 825:
            // Copies the browser's relative path into the form's path item, then leaves through
            // 824.
            app.settingsForm.pathItem.setText(app.browser.getRelativePath());
            EditorEngine.advanceState((short)824,(short)825);
            break;

            case 826:
            // After the error alert, 834 resets the paging fields and restarts the directory
            // worker at 829.
            app.showAlert(TextLoader.getText(212),TextLoader.getText(182),app.canvas,AlertType.ERROR,null);
            EditorEngine.advanceState((short)834,(short)826);
            break;

            case 827:
            app.resetFlags();
            EditorEngine.advanceState((short)158,(short)827);
            break;

            case 828:
            // Paging and selection are reset so the new directory starts on its first page;
            // lastMenuPage -1 differs from page 0, so 830 loads thumbnails for that page.
            app.menuPage=0;
            app.menuIndex=0;
            app.lastMenuPage=-1;
            app.lastSelection=-1;
            if(display.getCurrent()!=app.canvas)display.setCurrent(app.canvas);
            app.canvas.repaintIfReady();
            // choose the file filter for the requested browse type
            switch(app.getStateCode()){
              case 1:
              // State code 1 consumes the back flag set in 642: when it is set, the browser resets
              // to the bluebox view; when it is clear, the root path is opened.
              if(app.consumeBackFlag()){
                app.browser.resetToBluebox();
                break;
              }
              app.browser.openDirectory(app.browser.rootPath);
              break;
              case 3:
              app.browser.openDirectory(app.browser.framesPath);
              break;
              case 4:
              app.browser.openDirectory(app.browser.iconsPath);
              break;
              case 7:
              app.browser.openDirectory(app.browser.ringtonePath);
              break;
              default:
              app.browser.openDirectory(app.browser.rootPath);
              break;
            }
            // tryAdvance moves to 829, which polls the directory worker, and handleState is called
            // after that move.
            app.browser.refreshDirectory();
            app.canvas.setCenterKeyIcon(app.loadCenterIcon(3));
            EditorEngine.tryAdvance((short)829,(short)828);
            app.canvas.removeCommand(app.cmdHidden);
            app.browser.handleState();
            break;

            case 829:
            delay=250;
            // Success goes to 830. The other two outcomes go to 818 and 817, which continue
            // through failReturnScreen and cancelReturnScreen.
            EditorEngine.handleWorkerResult((short)829,(short)830,(short)818,(short)817);
            app.canvas.repaintIfReady();
            break;

            case 830:
            // In thumbnail mode a page change starts the 831 worker to load that page; otherwise
            // the flow goes straight to 832. In list mode the browser's fileList is shown instead.
            if(app.isThumbnailsOn()){
              app.browser.addCanvasCommands();
              if(display.getCurrent()!=app.canvas)display.setCurrent(app.canvas);
              if(app.lastMenuPage!=app.menuPage){
                EditorEngine.tryAdvance((short)831,(short)830);
                break;
              }
              EditorEngine.advanceState((short)832,(short)830);
              break;
            }
            app.browser.addListCommands();
            display.setCurrent(app.browser.fileList);
            EditorEngine.advanceState((short)832,(short)830);
            break;

            case 831:
            EditorEngine.handleWorkerResult((short)831,(short)832,(short)-1,(short)-1);
            delay=250;
            app.canvas.repaintIfReady();
            break;

            case 832:
            app.canvas.repaintIfReady();
            // Navigation runs only when a key is pending and the folder has files, so keys in an
            // empty folder are ignored here.
            if(app.canvas.gameAction!=-1&&app.browser.fileNames.length>0){
              app.handleNavigation((short)832);
            }
            break;

            case 833:
            app.canvas.repaintIfReady();
            // handleSelect returns the next screen, and advanceState applies it only with 833 as
            // the expected screen.
            EditorEngine.advanceState(app.browser.handleSelect(),(short)833);
            if(display.getCurrent()!=app.canvas)display.setCurrent(app.canvas);
            break;

            case 834:
            // Same paging reset as 828 without reopening a directory, followed by a new run of the
            // 829 worker.
            app.menuPage=0;
            app.menuIndex=0;
            app.lastMenuPage=-1;
            app.lastSelection=-1;
            EditorEngine.tryAdvance((short)829,(short)834);
            break;

            case 835:
            // The browser's navigation result for the current state code is the next screen.
            EditorEngine.advanceState(app.browser.handleNavigation(app.getStateCode()),(short)835);
            if(display.getCurrent()!=app.canvas)display.setCurrent(app.canvas);
            break;

            case 836:
            // Rebuilds the drawing commands after the colour step and refreshes the session so the
            // new colour shows at once.
            app.removeEditCommands();
            app.canvas.addCommand(app.cmdUndo);
            app.canvas.addCommand(app.cmdFinish);
            app.canvas.addCommand(app.cmdSize);
            app.canvas.addCommand(app.cmdColor);
            app.canvas.addCommand(app.cmdHidden);
            app.session.refresh();
            // proceedConfirmed (set in 734) returns to 667 and lockedFlag (set in 735) to 668. With
            // neither flag set, the screen stays on 836.
            if(app.proceedConfirmed){
              EditorEngine.advanceState((short)667,(short)836);
            } else if(app.lockedFlag){
              EditorEngine.advanceState((short)668,(short)836);
            }
            if(display.getCurrent()!=app.canvas)display.setCurrent(app.canvas);
            break;

            case 838:
            // Same set-up as 611 but without greyscale or new arrays, so the path arrays from 668
            // and 669 are kept when the flow comes back from the brush-size list through 747.
            app.canvas.repaintIfReady();
            app.canvas.setCenterKeyIcon(app.loadCenterIcon(3));
            app.removeRecordCommands();
            app.session.clearAnchor();
            app.canvas.addCommand(app.cmdConfirm);
            app.canvas.addCommand(app.cmdSize);
            app.canvas.setCenterKeyIcon(app.loadCenterIcon(1));
            app.session.setBrushColor(0xFFFFFF);
            EditorEngine.advanceState((short)669,(short)838);
            break;

            default:
            break;
        }
        // return screen delay
        return (short)delay;
    }
}
