package com.velrerix.PhotoEditor.extended;

/**
 * Colours shared by the pixel routines of the AppController core.
 */
class Palette {

    /**
     * Opaque blue that marks the pixels the Bluebox fill has taken (the cut-out background). It
     * differs from opaque black, which marks edge pixels.
     */
    static final int MARK_COLOR = 0xFF0000FF;
}
