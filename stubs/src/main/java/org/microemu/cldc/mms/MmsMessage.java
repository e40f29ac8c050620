/*
 * Stand-in for the phone's MMS message object, written for this project (host side).
 * The message returned by newMessage("multipart") on an mms:// connection: it is both the
 * JSR-205 javax.wireless.messaging.MultipartMessage and the Siemens
 * com.siemens.mp.wireless.messaging.MultipartMessage. Holds the recipients, subject and parts.
 */
package org.microemu.cldc.mms;

import java.util.Date;
import java.util.Vector;

import javax.wireless.messaging.MessagePart;

public class MmsMessage implements com.siemens.mp.wireless.messaging.MultipartMessage {

    private final Vector addresses = new Vector();
    private final Vector parts = new Vector();
    private String subject;
    private Date timestamp;

    MmsMessage(String address) {
        if (address != null) {
            addresses.addElement(address);
        }
    }

    /**
     * JSR-205 may refuse an oversized part here with SizeExceededException, but this stub never
     * does; Connection.send enforces the size limit instead.
     */
    public void addMessagePart(MessagePart part) {
        if (part == null) {
            throw new NullPointerException();
        }
        for (int i = 0; i < parts.size(); i++) {
            if (((MessagePart) parts.elementAt(i)).getContentID().equals(part.getContentID())) {
                throw new IllegalArgumentException("content id " + part.getContentID()
                        + " is already used");
            }
        }
        parts.addElement(part);
    }

    public void removeAddresses() {
        addresses.removeAllElements();
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    /** The first recipient ("mms://number"), or null. */
    public String getAddress() {
        return addresses.isEmpty() ? null : (String) addresses.elementAt(0);
    }

    /** Replaces the recipients by this one (null removes them). */
    public void setAddress(String address) {
        addresses.removeAllElements();
        if (address != null) {
            addresses.addElement(address);
        }
    }

    /** Time the message was sent, or null before. */
    public Date getTimestamp() {
        return timestamp;
    }

    String getSubject() {
        return subject;
    }

    String[] getAddresses() {
        String[] a = new String[addresses.size()];
        addresses.copyInto(a);
        return a;
    }

    MessagePart[] getParts() {
        MessagePart[] p = new MessagePart[parts.size()];
        parts.copyInto(p);
        return p;
    }

    void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }
}
