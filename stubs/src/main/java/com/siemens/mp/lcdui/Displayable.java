/*
 * Stand-in for the Siemens phone's com.siemens.mp.lcdui.Displayable, written for this project.
 * Static helpers for the headline (title bar) of any MIDP Displayable:
 *  - setHeadlineRightText: right-hand headline text. MIDP has a single title, so the text is
 *    appended to the title ("Title  3"); the previous right text is replaced, and a title the
 *    application sets later is kept;
 *  - setHeadlineIcon: the headline icon (kept per screen; MIDP titles have no icon);
 *  - setPopupFlag: marks a screen to be presented as a popup (kept per screen).
 */
package com.siemens.mp.lcdui;

import java.util.WeakHashMap;

import javax.microedition.lcdui.Image;

public class Displayable {

    private static final String GAP = "  ";

    /** Per screen: Headline. */
    private static final WeakHashMap headlines = new WeakHashMap();

    private static final class Headline {
        Image icon;
        String rightText;
        String shownTitle;
        boolean popup;
    }

    private Displayable() {
    }

    public static void setHeadlineIcon(javax.microedition.lcdui.Displayable d, Image icon) {
        if (d == null) {
            throw new NullPointerException();
        }
        synchronized (headlines) {
            headline(d).icon = icon;
        }
    }

    public static void setHeadlineRightText(javax.microedition.lcdui.Displayable d, String text) {
        if (d == null) {
            throw new NullPointerException();
        }
        synchronized (headlines) {
            Headline h = headline(d);
            String title = d.getTitle();
            String base = title;
            if (title != null && h.shownTitle != null && title.equals(h.shownTitle)
                    && h.rightText != null) {
                base = title.substring(0, title.length() - h.rightText.length());
                if (base.endsWith(GAP)) {
                    base = base.substring(0, base.length() - GAP.length());
                }
            }
            h.rightText = text;
            String shown;
            if (text == null || text.length() == 0) {
                shown = base;
                h.rightText = null;
            } else if (base == null || base.length() == 0) {
                shown = text;
            } else {
                shown = base + GAP + text;
            }
            h.shownTitle = shown;
            d.setTitle(shown);
        }
        javax.emu.host.Host.repaintIfShown(d);
    }

    public static void setPopupFlag(javax.microedition.lcdui.Displayable d, boolean popup) {
        if (d == null) {
            throw new NullPointerException();
        }
        synchronized (headlines) {
            headline(d).popup = popup;
        }
    }

    static Image getHeadlineIcon(javax.microedition.lcdui.Displayable d) {
        synchronized (headlines) {
            Headline h = (Headline) headlines.get(d);
            return h == null ? null : h.icon;
        }
    }

    static boolean isPopup(javax.microedition.lcdui.Displayable d) {
        synchronized (headlines) {
            Headline h = (Headline) headlines.get(d);
            return h != null && h.popup;
        }
    }

    private static Headline headline(javax.microedition.lcdui.Displayable d) {
        Headline h = (Headline) headlines.get(d);
        if (h == null) {
            h = new Headline();
            headlines.put(d, h);
        }
        return h;
    }
}
