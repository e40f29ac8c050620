/*
 * Holds shared default alert texts and a timeout value for the application.
 */
package com.velrerix.PhotoEditor;

public class Messages {

    static int timeout = 30;

    // Messages

    static String alertTitle = "Alert";
    static String exitPrompt = "Exit..?";
    static String loadError = "Could not load Application";
    
}
