package com.velrerix.PhotoEditor;

import com.siemens.mp.lcdui.Command;
import com.siemens.mp.resource.Resource;
import com.velrerix.PhotoEditor.extended.AppController;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class PhotoEditor extends MIDlet implements CommandListener {

  private EditorEngine engine;
  // The larger core, started instead of engine when extendedFeatures is set.
  private AppController controller;

  /** Set from the JAD attribute PhotoEditor-Extended: true; picks the core startApp creates. */
  public boolean extendedFeatures;

  static Alert alert;

  private Command okCommand;
  private Command yesCommand;
  private Command noCommand;


    // ----------------------------------------------------------------------------
    // Constructor - very simple construction.
    // If an error occurs here, the application quits.
    // ----------------------------------------------------------------------------

    public PhotoEditor() {
        try {
            // One shared alert serves both the load error and the exit prompt; the show methods
            // swap its commands.
            alert = new Alert(Messages.alertTitle,
                    Messages.loadError,
                    null,
                    AlertType.ERROR);
            okCommand = new Command("OK", null, Command.OK, 1,
                    Resource.getCenterKeyIcon(1));
            yesCommand = new Command("Yes", null, Command.OK, 1,
                    Resource.getCenterKeyIcon(1));
            noCommand = new Command("No", Command.OK, 1);
            alert.addCommand(okCommand);
            alert.setCommandListener(this);

        } catch (Exception e) {
            // Any failure while building the alert ends the MIDlet at once.
            quit();
        }
    }



    // ----------------------------------------------------------------------------
    // called when this MIDlet is started.
    // if no core has been constructed yet, we construct one: AppController when the JAD sets
    // PhotoEditor-Extended to true, EditorEngine otherwise.
    // otherwise, the canvas's stored key values are reset.
    // ----------------------------------------------------------------------------

    public void startApp() {
        try {
            if (engine == null && controller == null) {
                extendedFeatures = "true".equalsIgnoreCase(getAppProperty("PhotoEditor-Extended"));
                if (extendedFeatures) {
                    controller = new AppController(this);
                } else {
                    engine = new EditorEngine(this);
                }

            } else if (controller != null) {
                controller.getEditorCanvas().lastKeyCode = -1;
                controller.getEditorCanvas().gameAction = -1;
            } else {
                // On resume, clears any key held when the app was paused so it is not replayed.
                engine.canvas.lastKeyCode = -1;
                engine.canvas.gameAction = -1;
            }

        } catch (Exception e) {
            // A failing engine start leaves engine null, so the next startApp tries again.
            showErrorAlert();
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        try {
            if (engine != null) {
                engine.deleteTempFiles();
                // Passing -1 as the next state asks the worker to stop; join then waits for it to
                // end before destroy returns.
                engine.advanceState((short) -1, engine.currentScreen);
                engine.workerThread.join();
            }
            if (controller != null) {
                try {
                    controller.deleteTempFiles();
                } catch (Exception e) {
                    // A temp file that cannot be removed must not keep the worker running.
                }
                AppController.changeState((short) -1, AppController.currentState);
                controller.workerThread.join();
            }
        } catch (Exception e) {
        }
    }

    public void quit() {
        destroyApp(false);
        notifyDestroyed();
    }

    public void showErrorAlert() {
        // Exit-prompt commands are removed first so the error alert offers only OK; the text and
        // type the exit prompt set are put back.
        alert.setString(Messages.loadError);
        alert.setType(AlertType.ERROR);
        alert.removeCommand(noCommand);
        alert.removeCommand(yesCommand);
        alert.addCommand(okCommand);
        Display.getDisplay(this).setCurrent(alert);
    }

    public void showExitConfirm() {
        alert.setString(null);
        alert.setType(AlertType.CONFIRMATION);
        alert.removeCommand(okCommand);
        alert.addCommand(yesCommand);
        alert.addCommand(noCommand);
        alert.setString(Messages.exitPrompt);
        Display.getDisplay(this).setCurrent(alert);
    }

    public void commandAction(javax.microedition.lcdui.Command cmd, Displayable d) {
        // OK and Yes both quit; only No resumes the engine.
        if (cmd == okCommand || cmd == yesCommand) {
            quit();
        } else if (cmd == noCommand && controller != null) {
            Display.getDisplay(this).setCurrent(controller.getEditorCanvas());
        } else if (cmd == noCommand) {
            engine.resume();
            // The canvas is shown again only if the worker is busy, otherwise the alert stays
            // current.
            if (engine.worker.isBusy()) {
                Display.getDisplay(this).setCurrent(engine.canvas);
            }
        }
    }
}
