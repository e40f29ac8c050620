/*
 * Stand-in for the phone's MMS connection (JSR-205 "mms://" protocol), written for this
 * project (host side). Connector.open("mms://<number>") gives this object; it is the
 * javax.wireless.messaging.MessageConnection and the Siemens
 * com.siemens.mp.wireless.messaging.MessageConnection.
 *
 * send() checks the message as the MMS centre would (a recipient "mms://<phone number or
 * e-mail address>" is required; the parts may hold at most 100000 bytes) and then "sends" it
 * by writing it to the outbox of the emulated phone: the folder
 * file:///0:/MMS/outbox/<yyyyMMdd-HHmmss-SSS>/ gets message.txt (recipients, subject, date
 * and for every part its MIME type, content id, location, encoding, size and file name)
 * plus one file per part holding its bytes.
 */
package org.microemu.cldc.mms;

import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.MessagePart;

import org.microemu.cldc.ClosedConnection;

public class Connection implements com.siemens.mp.wireless.messaging.MessageConnection,
        ClosedConnection {

    /** Largest message (sum of the parts) the MMS centre accepts. */
    private static final int MAX_SIZE = 100000;

    private static final String OUTBOX = "file:///0:/MMS/outbox/";

    private String url;
    private boolean closed;

    public Connection() {
    }

    public javax.microedition.io.Connection open(String name) throws IOException {
        if (!name.startsWith("mms://")) {
            throw new IllegalArgumentException("not an mms URL: " + name);
        }
        String target = name.substring("mms://".length());
        if (target.length() == 0 || target.startsWith(":")) {
            throw new IOException("receiving MMS is not supported: " + name);
        }
        this.url = name;
        return this;
    }

    public Message newMessage(String type) {
        return newMessage(type, url);
    }

    public Message newMessage(String type, String address) {
        if (!"multipart".equals(type)) {
            throw new IllegalArgumentException("an mms connection makes multipart messages only");
        }
        return new MmsMessage(address);
    }

    public int numberOfSegments(Message msg) {
        if (!(msg instanceof MmsMessage)) {
            return 0;
        }
        return size((MmsMessage) msg) <= MAX_SIZE ? 1 : 0;
    }

    public Message receive() throws IOException {
        throw new IOException("client connection " + url + " cannot receive");
    }

    public void setMessageListener(MessageListener listener) throws IOException {
        throw new IOException("client connection " + url + " cannot receive");
    }

    public synchronized void send(Message msg) throws IOException {
        if (closed) {
            throw new IOException("connection closed");
        }
        if (msg == null) {
            throw new NullPointerException();
        }
        if (!(msg instanceof MmsMessage)) {
            throw new IllegalArgumentException("not a multipart message");
        }
        MmsMessage mms = (MmsMessage) msg;
        String[] to = mms.getAddresses();
        if (to.length == 0) {
            throw new IllegalArgumentException("the message has no recipient");
        }
        for (int i = 0; i < to.length; i++) {
            checkAddress(to[i]);
        }
        MessagePart[] parts = mms.getParts();
        if (parts.length == 0) {
            throw new IllegalArgumentException("the message has no parts");
        }
        int size = size(mms);
        // An oversized message gives an IOException here, whereas JSR-120's send throws
        // IllegalArgumentException when the payload exceeds the protocol's maximum length.
        if (size > MAX_SIZE) {
            throw new IOException("message size " + size + " exceeds " + MAX_SIZE + " bytes");
        }
        Date now = new Date();
        writeToOutbox(mms, to, parts, now);
        mms.setTimestamp(now);
    }

    public void close() throws IOException {
        closed = true;
    }

    private static int size(MmsMessage mms) {
        MessagePart[] parts = mms.getParts();
        int size = 0;
        for (int i = 0; i < parts.length; i++) {
            size += parts[i].getLength();
        }
        return size;
    }

    /** Accepts "mms://+4912345", "mms://222" and "mms://name@host". */
    private static void checkAddress(String address) {
        if (address == null || !address.startsWith("mms://")) {
            throw new IllegalArgumentException("invalid recipient: " + address);
        }
        String a = address.substring("mms://".length());
        int colon = a.indexOf(':');
        if (colon >= 0) {
            a = a.substring(0, colon);
        }
        boolean ok = a.length() > 0;
        if (ok && a.indexOf('@') > 0) {
            ok = a.indexOf('@') < a.length() - 1;
        } else {
            for (int i = 0; i < a.length() && ok; i++) {
                char c = a.charAt(i);
                ok = Character.isDigit(c) || (i == 0 && c == '+');
            }
            ok = ok && !a.equals("+");
        }
        if (!ok) {
            throw new IllegalArgumentException("invalid recipient: " + address);
        }
    }

    private static void writeToOutbox(MmsMessage mms, String[] to, MessagePart[] parts,
            Date now) throws IOException {
        String folder = OUTBOX + new SimpleDateFormat("yyyyMMdd-HHmmss-SSS").format(now) + "/";
        makeFolders(folder);
        StringBuffer head = new StringBuffer();
        for (int i = 0; i < to.length; i++) {
            head.append("To: ").append(to[i]).append('\n');
        }
        head.append("Subject: ").append(mms.getSubject() == null ? "" : mms.getSubject())
                .append('\n');
        head.append("Date: ").append(now.toString()).append('\n');
        head.append("Parts: ").append(parts.length).append('\n');
        for (int i = 0; i < parts.length; i++) {
            MessagePart p = parts[i];
            String fileName = (i + 1) + "_" + safeName(p.getContentLocation() != null
                    ? p.getContentLocation() : p.getContentID());
            head.append('\n');
            head.append("Part: ").append(i + 1).append('\n');
            head.append("Content-Type: ").append(p.getMIMEType()).append('\n');
            head.append("Content-ID: ").append(p.getContentID()).append('\n');
            head.append("Content-Location: ")
                    .append(p.getContentLocation() == null ? "" : p.getContentLocation())
                    .append('\n');
            head.append("Encoding: ").append(p.getEncoding() == null ? "" : p.getEncoding())
                    .append('\n');
            head.append("Size: ").append(p.getLength()).append('\n');
            head.append("File: ").append(fileName).append('\n');
            writeFile(folder + fileName, p.getContent());
        }
        writeFile(folder + "message.txt", head.toString().getBytes("UTF-8"));
    }

    private static String safeName(String name) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            b.append(Character.isLetterOrDigit(c) || c == '.' || c == '-' || c == '_' ? c : '_');
        }
        return b.toString();
    }

    /** Creates every missing folder of a file:/// folder URL (ending with '/'). */
    private static void makeFolders(String folderUrl) throws IOException {
        int start = "file:///".length();
        int slash = folderUrl.indexOf('/', start);
        slash = folderUrl.indexOf('/', slash + 1);
        while (slash > 0) {
            FileConnection fc = (FileConnection) Connector.open(folderUrl.substring(0, slash + 1));
            try {
                if (!fc.exists()) {
                    fc.mkdir();
                }
            } finally {
                fc.close();
            }
            slash = folderUrl.indexOf('/', slash + 1);
        }
    }

    private static void writeFile(String fileUrl, byte[] data) throws IOException {
        FileConnection fc = (FileConnection) Connector.open(fileUrl);
        try {
            if (!fc.exists()) {
                fc.create();
            }
            OutputStream out = fc.openOutputStream();
            try {
                out.write(data);
            } finally {
                out.close();
            }
        } finally {
            fc.close();
        }
    }
}
