/*
 * Stand-in for the JSR-205 javax.wireless.messaging.MultipartMessage, written for this project
 * (MicroEmulator has only JSR-120). A multimedia message (MMS) made of MessageParts; created
 * with MessageConnection.newMessage("multipart") on an "mms://" connection
 * (org.microemu.cldc.mms.Connection). Only the members the project uses are declared.
 */
package javax.wireless.messaging;

public interface MultipartMessage extends Message {

    /** Adds a part (text, picture, sound ...). */
    void addMessagePart(MessagePart part);

    /** Removes all recipients. */
    void removeAddresses();

    void setSubject(String subject);
}
