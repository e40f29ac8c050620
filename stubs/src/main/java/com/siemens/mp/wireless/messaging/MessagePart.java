/*
 * Stand-in for the Siemens phone's com.siemens.mp.wireless.messaging.MessagePart, written for
 * this project. One part of an MMS (content bytes, MIME type, content id, location, encoding);
 * it is a JSR-205 javax.wireless.messaging.MessagePart, so it can be added to either message
 * type.
 */
package com.siemens.mp.wireless.messaging;

import java.io.IOException;
import java.io.InputStream;

public class MessagePart extends javax.wireless.messaging.MessagePart {

    public MessagePart(byte[] contents, String mimeType, String contentId,
            String contentLocation, String encoding) {
        super(contents, mimeType, contentId, contentLocation, encoding);
    }

    public MessagePart(InputStream is, String mimeType, String contentId,
            String contentLocation, String encoding) throws IOException {
        super(is, mimeType, contentId, contentLocation, encoding);
    }
}
