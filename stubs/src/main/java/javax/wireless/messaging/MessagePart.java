/*
 * Stand-in for the JSR-205 javax.wireless.messaging.MessagePart, written for this project
 * (MicroEmulator has only JSR-120). One part of a multipart (MMS) message: the content bytes
 * with MIME type, content id, content location (file name) and text encoding.
 */
package javax.wireless.messaging;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class MessagePart {

    private final byte[] content;
    private final String mimeType;
    private final String contentId;
    private final String contentLocation;
    private final String encoding;

    /**
     * No size limit is checked here, unlike JSR-205, whose MessagePart constructors throw
     * SizeExceededException when the content is larger than a part may hold.
     */
    public MessagePart(byte[] contents, String mimeType, String contentId,
            String contentLocation, String encoding) {
        if (mimeType == null || contentId == null) {
            throw new IllegalArgumentException("MIME type and content id are required");
        }
        if (contents == null) {
            this.content = new byte[0];
        } else {
            this.content = new byte[contents.length];
            System.arraycopy(contents, 0, this.content, 0, contents.length);
        }
        this.mimeType = mimeType;
        this.contentId = contentId;
        this.contentLocation = contentLocation;
        this.encoding = encoding;
    }

    /** Reads the whole stream as the content. */
    public MessagePart(InputStream is, String mimeType, String contentId,
            String contentLocation, String encoding) throws IOException {
        this(readAll(is), mimeType, contentId, contentLocation, encoding);
    }

    public int getLength() {
        return content.length;
    }

    public byte[] getContent() {
        byte[] copy = new byte[content.length];
        System.arraycopy(content, 0, copy, 0, content.length);
        return copy;
    }

    public String getMIMEType() {
        return mimeType;
    }

    public String getContentID() {
        return contentId;
    }

    public String getContentLocation() {
        return contentLocation;
    }

    public String getEncoding() {
        return encoding;
    }

    private static byte[] readAll(InputStream is) throws IOException {
        if (is == null) {
            return new byte[0];
        }
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = is.read(chunk)) > 0) {
            buf.write(chunk, 0, n);
        }
        return buf.toByteArray();
    }
}
