/*
 * Builds and sends an MMS from the app's shared state. buildMessage opens a fresh message
 * connection and creates a multipart message with an optional text part, the JPEG read from a
 * fixed temporary path and an optional AMR sound file, adding each part's length into
 * app.messageSize. send then addresses that stored message from the number field, sets its subject
 * and sends it over the same connection. buildMessage must run before send, and send discards the
 * connection and message afterwards, so every send needs a new build.
 */
package com.velrerix.PhotoEditor.extended;

import com.velrerix.Framework.utils.TextLoader;
import javax.microedition.io.file.FileConnection;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessagePart;
import javax.wireless.messaging.MultipartMessage;

/**
 * MMS sender class.
 */
public class MmsSender {

    private AppController app;
    /**
     * Set by buildMessage and cleared by send, so it is null outside a build-then-send pair.
     */
    private MultipartMessage message;
    private MessageConnection connection;

    /**
     * Creates a new instance of the class.
     */
    public MmsSender(AppController app) {
        message = null;
        connection = null;

        this.app = app;
    }

    /**
     * Builds MMS message. Collects all file parts and text.
     *
     * @return Message size. -1 in case message is too large in size.
     * @throws Exception if the message connection or message cannot be created.
     */
    public int buildMessage() throws Exception {
        MessagePart part;

        // Running byte total of the added parts; -1 means the message is too large to send.
        app.messageSize = 0;
        String text = app.settingsScreen.messageField.getString();
        byte imageData[] = app.readFileBytes("file:///0:/tempMMS.jpg");

        try {
            // Closes a connection left by an earlier build that was never sent before opening a
            // new one.
            if (connection != null) {
                connection.close();
                connection = null;
            }
            connection = (MessageConnection)javax.microedition.io.Connector.open("mms://222");
            message = (MultipartMessage)connection.newMessage("multipart");

            // The text part is skipped when the field is empty or still holds TextLoader text 78.
            if ((text.length() > 0) && !text.equals(TextLoader.getText(78))) {
                part = new MessagePart(text.getBytes("UTF-8"), "text/plain", "Id3", "PE_MMS.txt", "UTF-8");
                message.addMessagePart(part);
                app.messageSize += part.getLength();
                part = null;
            }

            if (imageData != null) {
                part = new MessagePart(imageData, "image/jpeg", "Id2", "tempMMS.jpg", "UTF-8");
                message.addMessagePart(part);
                app.messageSize += part.getLength();
                part = null;
                imageData = null;
            }

            // A sound part is attempted only when the recorder's file name differs from TextLoader
            // text 69.
            if (!app.soundRecorder.fileName.equals(TextLoader.getText(69))) {
                FileConnection fc = null;
                try {
                    // A recording made in the app is read from audio.amr in the pictures folder;
                    // any other name comes from the file browser's current URL.
                    if (app.soundRecorder.fileName.equals("PEsound.amr")) {
                        app.clearText();
                        app.appendText("file:///");
                        app.appendText(app.picturesFolder);

                        fc = (FileConnection)javax.microedition.io.Connector.open(app.appendText("/audio.amr"));
                    }
                    else {
                        fc = (FileConnection)javax.microedition.io.Connector.open(app.fileBrowser.getCurrentUrl());
                    }
                    // A sound file over 100000 bytes is not attached and marks the whole message
                    // as too large.
                    if(fc.fileSize() <= 100000) {
                        app.soundRecorder.input = fc.openInputStream();
                        part = new MessagePart(app.soundRecorder.input, "audio/amr", "Id1", app.soundRecorder.fileName, "UTF-8");
                        message.addMessagePart(part);
                        app.soundRecorder.input.close();
                        app.messageSize += part.getLength();
                    }
                    else {
                        app.messageSize = -1;
                    }
                    fc.close();
                    fc = null;
                }
                catch (Exception e) {
                    // the sound attachment is optional; the message is sent without it
                    try { app.soundRecorder.input.close(); } catch (Exception ignored) {}
                    try { fc.close(); } catch (Exception ignored) {}
                    fc = null;
                }
            }
        }
        catch (Exception e) {
            throw e;
        }

        // For example, 200 bytes of text plus a 99900-byte image plus a 500-byte sound gives
        // 100600, which becomes -1; an earlier -1 stays -1 here.
        if (app.messageSize > 100000) {
            app.messageSize = -1;
        }

        return app.messageSize;
    }

    /**
     * Sends created message.
     *
     * @return false when the message could not be sent.
     */
    public boolean send() {
        app.clearText();
        app.appendText("mms://");
        String to = app.appendText(app.settingsScreen.numberField.getString());
        try {
            message.removeAddresses();
            message.setAddress(to);
            // An empty subject field falls back to the default subject, TextLoader text 229.
            if (app.settingsScreen.subjectField.size() <= 0) {
                message.setSubject(TextLoader.getText(229));
            }
            else {
                message.setSubject(app.settingsScreen.subjectField.getString());
            }
            connection.send(message);
        }
        catch (Exception e) {
            return false;
        }
        finally {
            // Runs whether the send succeeded or failed, so a retry must call buildMessage again.
            try { connection.close(); } catch (Exception ignored) {}
            connection = null;
            message = null;
        }
        return true;
    }

}
