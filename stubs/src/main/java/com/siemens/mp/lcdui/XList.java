/*
 * Stand-in for the Siemens phone's com.siemens.mp.lcdui.XList, written for this project.
 * A MIDP List styled by an XListConfig that reports highlight changes to an
 * XListStateListener. MIDP has no focus callback, so visible XLists with a listener are
 * watched by a background timer (every 100 ms); a change of the highlighted index (or the
 * list becoming visible) is reported on the display's event thread (Display.callSerially).
 */
package com.siemens.mp.lcdui;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class XList extends javax.microedition.lcdui.List {

    static {
        com.siemens.mp.Device.init();
    }

    private static final Vector watched = new Vector();
    private static Timer timer;

    private final XListConfig config;
    private XListStateListener stateListener;
    private int reportedIndex = -1;
    private boolean reportedShown;

    public XList(String title, int listType, XListConfig config) {
        super(title, listType);
        this.config = config;
    }

    /** Registers the listener told about highlight changes (null removes it). */
    public void setXListStateListener(XListStateListener listener) {
        synchronized (watched) {
            stateListener = listener;
            reportedShown = false;
            for (int i = watched.size() - 1; i >= 0; i--) {
                Object o = ((WeakReference) watched.elementAt(i)).get();
                if (o == null || o == this) {
                    watched.removeElementAt(i);
                }
            }
            if (listener != null) {
                watched.addElement(new WeakReference(this));
                if (timer == null) {
                    timer = new Timer();
                    timer.schedule(new TimerTask() {
                        public void run() {
                            pollAll();
                        }
                    }, 100, 100);
                }
            }
        }
    }

    XListConfig getConfig() {
        return config;
    }

    private static void pollAll() {
        Object[] lists;
        synchronized (watched) {
            lists = new Object[watched.size()];
            watched.copyInto(lists);
        }
        for (int i = 0; i < lists.length; i++) {
            XList list = (XList) ((WeakReference) lists[i]).get();
            if (list != null) {
                list.poll();
            }
        }
    }

    private void poll() {
        final XListStateListener listener;
        final int index;
        synchronized (watched) {
            listener = stateListener;
            if (listener == null) {
                return;
            }
            if (!isShown()) {
                reportedShown = false;
                return;
            }
            index = getSelectedIndex();
            if (reportedShown && index == reportedIndex) {
                return;
            }
            reportedShown = true;
            reportedIndex = index;
        }
        if (index < 0) {
            return;
        }
        Runnable call = new Runnable() {
            public void run() {
                listener.highlightStateChanged(XList.this, index);
            }
        };
        javax.microedition.lcdui.Display display = Display.currentDisplay();
        if (display != null) {
            display.callSerially(call);
        } else {
            call.run();
        }
    }
}
