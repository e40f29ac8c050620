/*
 * Stand-in for the JSR-135 javax.microedition.media.control.RecordControl, written for this
 * project (MicroEmulator 2.0.4 lacks it). Records the media of a player (the microphone of
 * Manager.createPlayer("capture://audio")) into an output stream.
 */
package javax.microedition.media.control;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.media.Control;

/**
 * Declares only four of the JSR-135 RecordControl methods.
 */
public interface RecordControl extends Control {

    void setRecordStream(OutputStream stream);

    void startRecord();

    void stopRecord();

    void commit() throws IOException;
}
