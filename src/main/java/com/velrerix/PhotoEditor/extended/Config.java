package com.velrerix.PhotoEditor.extended;

/**
 * Timing of the AppController core (the EditorEngine core keeps the same value in Messages.timeout).
 */
class Config {

    /**
     * Milliseconds the run loop of AppController sleeps between two passes.
     */
    static int frameDelay = 30;
}
