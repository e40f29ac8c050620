/*
 * Part of the JSR-135 stand-ins of the emulated Siemens phone, written for this project (host
 * side). Common Player life cycle (UNREALIZED, REALIZED, PREFETCHED, STARTED, CLOSED), the
 * controls and the PlayerListener events, which are delivered in order on one event thread.
 */
package javax.emu.media;

import java.util.Vector;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public abstract class BasePlayer implements Player {

    private static final Vector queue = new Vector();
    private static Thread eventThread;

    private final Vector listeners = new Vector();
    private final Vector controls = new Vector();
    private final String contentType;
    protected int state = UNREALIZED;
    protected int loopCount = 1;

    protected BasePlayer(String contentType) {
        this.contentType = contentType;
    }

    protected final void addControl(Control control) {
        controls.addElement(control);
    }

    // ---- what the players do ------------------------------------------------------------

    protected void doRealize() throws MediaException {
    }

    protected void doStart() throws MediaException {
    }

    protected void doStop() {
    }

    protected void doClose() {
    }

    protected long doSetMediaTime(long time) throws MediaException {
        throw new MediaException("positioning is not supported");
    }

    public long getMediaTime() {
        checkOpen();
        return TIME_UNKNOWN;
    }

    public long getDuration() {
        checkOpen();
        return TIME_UNKNOWN;
    }

    // ---- life cycle ---------------------------------------------------------------------

    public synchronized void realize() throws MediaException {
        checkOpen();
        if (state == UNREALIZED) {
            doRealize();
            state = REALIZED;
        }
    }

    public synchronized void prefetch() throws MediaException {
        realize();
        if (state == REALIZED) {
            state = PREFETCHED;
        }
    }

    public synchronized void start() throws MediaException {
        prefetch();
        if (state == PREFETCHED) {
            doStart();
            state = STARTED;
            post(PlayerListener.STARTED, Long.valueOf(getMediaTime()));
        }
    }

    public synchronized void stop() throws MediaException {
        checkOpen();
        if (state == STARTED) {
            doStop();
            state = PREFETCHED;
            post(PlayerListener.STOPPED, Long.valueOf(getMediaTime()));
        }
    }

    public synchronized void deallocate() {
        checkOpen();
        if (state == STARTED) {
            doStop();
            state = PREFETCHED;
            post(PlayerListener.STOPPED, Long.valueOf(getMediaTime()));
        }
        if (state == PREFETCHED) {
            state = REALIZED;
        }
    }

    public synchronized void close() {
        if (state == CLOSED) {
            return;
        }
        if (state == STARTED) {
            doStop();
        }
        doClose();
        state = CLOSED;
        post(PlayerListener.CLOSED, null);
        try {
            org.microemu.MIDletBridge.removeMediaPlayer(this);
        } catch (RuntimeException e) {
            // not registered
        }
    }

    public synchronized long setMediaTime(long time) throws MediaException {
        checkOpen();
        if (state == UNREALIZED) {
            throw new IllegalStateException("player is not realized");
        }
        return doSetMediaTime(time);
    }

    public synchronized int getState() {
        return state;
    }

    public String getContentType() {
        checkRealized();
        return contentType;
    }

    public synchronized void setLoopCount(int count) {
        checkOpen();
        if (state == STARTED) {
            throw new IllegalStateException("player is started");
        }
        if (count == 0 || count < -1) {
            throw new IllegalArgumentException("loop count " + count);
        }
        loopCount = count;
    }

    public void addPlayerListener(PlayerListener listener) {
        checkOpen();
        if (listener != null && !listeners.contains(listener)) {
            listeners.addElement(listener);
        }
    }

    public void removePlayerListener(PlayerListener listener) {
        checkOpen();
        listeners.removeElement(listener);
    }

    public Control[] getControls() {
        checkRealized();
        Control[] c = new Control[controls.size()];
        controls.copyInto(c);
        return c;
    }

    /** Finds a control by its interface name, e.g. "VideoControl" or the full class name. */
    public Control getControl(String type) {
        checkRealized();
        if (type == null) {
            throw new IllegalArgumentException("control type is null");
        }
        String full = type.indexOf('.') < 0 ? "javax.microedition.media.control." + type : type;
        for (int i = 0; i < controls.size(); i++) {
            Object c = controls.elementAt(i);
            if (implementsNamed(c.getClass(), full)) {
                return (Control) c;
            }
        }
        return null;
    }

    private static boolean implementsNamed(Class cls, String name) {
        for (Class c = cls; c != null; c = c.getSuperclass()) {
            if (c.getName().equals(name)) {
                return true;
            }
            Class[] ifs = c.getInterfaces();
            for (int i = 0; i < ifs.length; i++) {
                if (implementsNamed(ifs[i], name)) {
                    return true;
                }
            }
        }
        return false;
    }

    protected final void checkOpen() {
        if (state == CLOSED) {
            throw new IllegalStateException("player is closed");
        }
    }

    protected final void checkRealized() {
        checkOpen();
        if (state == UNREALIZED) {
            throw new IllegalStateException("player is not realized");
        }
    }

    // ---- events -------------------------------------------------------------------------

    /** Queues an event for every listener registered now. */
    protected final void post(String event, Object data) {
        Object[] targets = listeners.toArray();
        if (targets.length == 0) {
            return;
        }
        synchronized (queue) {
            queue.addElement(new Object[] { this, event, data, targets });
            if (eventThread == null) {
                eventThread = new Thread("media events") {
                    public void run() {
                        deliverEvents();
                    }
                };
                eventThread.setDaemon(true);
                eventThread.start();
            }
            queue.notifyAll();
        }
    }

    private static void deliverEvents() {
        while (true) {
            Object[] ev;
            synchronized (queue) {
                while (queue.isEmpty()) {
                    try {
                        queue.wait();
                    } catch (InterruptedException e) {
                        eventThread = null;
                        return;
                    }
                }
                ev = (Object[]) queue.elementAt(0);
                queue.removeElementAt(0);
            }
            Object[] targets = (Object[]) ev[3];
            for (int i = 0; i < targets.length; i++) {
                try {
                    ((PlayerListener) targets[i]).playerUpdate((Player) ev[0], (String) ev[1], ev[2]);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
