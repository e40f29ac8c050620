/*
 * Holds the editable picture in the inherited buffer together with a floating layer (ImageRotator)
 * and a text box, and renders a scaled, optionally rotated preview of it into previewImage.
 * computeLayout derives originX, originY, maxWidth, maxHeight and the crop offsets from the scale
 * and the editor's normalView flag; render, paintOverlay, drawCursor and drawPoints all use these
 * values to map image pixels to screen pixels. The cursor and anchor are kept in image pixels and
 * define line and rectangle selections. Most edit commands act on the active layer first, else on
 * the selection rectangle, else on the whole picture. Block copies share the static
 * EditorEngine.pixelsA and pixelsB arrays as scratch space and report work through
 * EditorEngine.progress, and many long loops stop once the engine's worker reports a cancel
 * request.
 */
package com.velrerix.PhotoEditor;

import com.siemens.mp.lcdui.Image;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

class PhotoEditCanvas extends ImageBuffer {
    /**
     * Size of the visible region in image pixels, recomputed by computeLayout and used by
     * ensureVisible to decide when the view must scroll.
     */
    short viewWidth = 0;
    short viewHeight = 0;
    /**
     * Colour for areas opened up by resize and for the area a cut leaves behind; reset sets it to
     * -1, which setColor takes as white because only the low 24 bits count.
     */
    int background;
    int brushSize;
    WrappedText textBox;
    /**
     * Cursor position in image pixels, kept within 0 to width - 1 and 0 to height - 1 by the move
     * methods.
     */
    short cursorX;
    short cursorY;
    private EditorEngine editor;
    /**
     * With an anchor set, true makes anchor and cursor the ends of a line and false the corners of
     * a selection rectangle.
     */
    boolean lineMode;
    /**
     * Floating layer; while it is active, most edit commands apply to it instead of the picture.
     */
    ImageRotator layer;
    /**
     * Multiplier on the warp radius in applyWarp and applyImageEffect, set through setZoom.
     */
    float zoom;
    /**
     * Starting point of a line or selection in image pixels; -1 in either coordinate means there
     * is no anchor.
     */
    short anchorX;
    short anchorY;
    /**
     * Selection rectangle normalised by updateSelectionRect, whose width and height count both
     * edge pixels.
     */
    short selX;
    short selY;
    short selWidth;
    short selHeight;
    int brushColor;

    /**
     * Creates the layer and a text box built from the engine and its title font; an exception from
     * either constructor is caught and ignored.
     */
    public PhotoEditCanvas(EditorEngine engine) {
        super(engine);
        this.editor = engine;
        try {
            this.layer = new ImageRotator(engine);
            this.textBox = new WrappedText(engine, (short) 20, engine.titleFont);
        } catch (Exception e) {
        }
    }

    void setBrushSize(int newSize) {
        this.brushSize = newSize;
    }

    void setBrushColor(int color) {
        this.brushColor = color;
    }

    /**
     * Reports active only when both the base buffer and the layer report active.
     */
    public boolean isActive() {
        return super.isActive() && this.layer.isActive();
    }

    /**
     * Stores normalView on the editor, where computeLayout and the drawing code read it, then
     * applies the scale mode. The mode is set before getScale is read so the layer receives the
     * new scale; without shareScale the layer is put in MODE_ACTUAL instead. Redrawing the layer
     * and refreshing last lays both out with the new settings.
     */
    private synchronized void applyOrientation(byte scaleMode, boolean normalView, boolean shareScale) {
        this.editor.normalView = normalView;
        super.setMode(scaleMode);
        if (shareScale) {
            this.layer.setScale(getScale());
        } else {
            this.layer.setMode(MODE_ACTUAL);
        }
        this.layer.redraw();
        refresh();
    }

    /**
     * Public entry point that always keeps the layer at the picture's scale.
     */
    public synchronized void setOrientation(byte scaleMode, boolean normalView) {
        applyOrientation(scaleMode, normalView, true);
    }

    public synchronized boolean isNormalView() {
        return this.editor.normalView;
    }

    /**
     * Layout comes first so ensureVisible scrolls against the new viewWidth and viewHeight;
     * markDirty lets the next update redraw the preview.
     */
    public synchronized void refresh() {
        computeLayout();
        ensureVisible();
        markDirty();
    }

    /**
     * Places the picture on screen: the shown size is the image size divided by scale, centred
     * when smaller than the screen and filling it otherwise, and the crop is pulled back so the
     * view does not run past the image edge. Example with a THUMB_MAX_WIDTH of 176: an image 100
     * pixels wide at scale 1 gives originX 38 and maxWidth 138.
     */
    void computeLayout() {
        // Visible region in image pixels: the screen size times scale, with width and height
        // swapped when normalView is off.
        this.viewWidth = (short) (this.scale * (this.editor.normalView ? EditorEngine.THUMB_MAX_WIDTH : EditorEngine.THUMB_MAX_HEIGHT));
        this.viewHeight = (short) (this.scale * (this.editor.normalView ? EditorEngine.THUMB_MAX_HEIGHT : EditorEngine.THUMB_MAX_WIDTH));
        short shownWidth = this.width;
        short shownHeight = this.height;
        // Scale is image pixels per screen pixel, so an image 400 wide at scale 2.0 is shown 200
        // wide.
        if (this.scale != 1.0f) {
            shownWidth = (short) (shownWidth / this.scale);
            shownHeight = (short) (shownHeight / this.scale);
        }
        // When normalView is off the image lies rotated on screen, so its width runs along the
        // screen height.
        if (!this.editor.normalView) {
            short swap = shownWidth;
            shownWidth = shownHeight;
            shownHeight = swap;
        }
        // Narrower than the screen means equal margins on both sides; otherwise the picture starts
        // at 0 and fills the full screen width.
        if (shownWidth < EditorEngine.THUMB_MAX_WIDTH) {
            this.originX = (short) ((EditorEngine.THUMB_MAX_WIDTH - shownWidth) / 2);
            this.maxWidth = (short) (this.originX + shownWidth);
        } else {
            this.originX = 0;
            this.maxWidth = EditorEngine.THUMB_MAX_WIDTH;
        }
        if (shownHeight < EditorEngine.THUMB_MAX_HEIGHT) {
            this.originY = (short) ((EditorEngine.THUMB_MAX_HEIGHT - shownHeight) / 2);
            this.maxHeight = (short) (this.originY + shownHeight);
        } else {
            this.originY = 0;
            this.maxHeight = EditorEngine.THUMB_MAX_HEIGHT;
        }
        // The shown area converted back to image pixels and, in the rotated view, onto image axes,
        // so it can be compared with the crop offsets.
        short areaWidth = (short) ((this.maxWidth - this.originX) * this.scale);
        short areaHeight = (short) ((this.maxHeight - this.originY) * this.scale);
        if (!this.editor.normalView) {
            short swap = areaWidth;
            areaWidth = areaHeight;
            areaHeight = swap;
        }
        // Keeps at least a full shown area to the right of and below the crop. Example: width 300,
        // areaWidth 176 and cropX 200 give cropX 124.
        if (this.width - this.cropX < areaWidth) {
            this.cropX = (short) (this.width - areaWidth);
        }
        if (this.height - this.cropY < areaHeight) {
            this.cropY = (short) (this.height - areaHeight);
        }
    }

    /**
     * The layer is rendered before the picture, and each only when it is marked dirty.
     */
    public void update() {
        if (this.layer.isDirty()) {
            this.layer.render();
        }
        if (isDirty()) {
            render();
        }
    }

    /**
     * enabled is false for the whole pass and set back to true on every exit; ordinary exceptions
     * end the pass quietly, while other throwables restore the flag and propagate. Drawing starts
     * only when consumeDirty returns true, and the loops recheck isDirty so a newer change stops
     * this pass and leaves the work to the next update.
     */
    public void render() {
        this.enabled = false;
        try {
            if (consumeDirty() && this.width > 0 && this.height > 0) {
                Graphics graphics = this.previewImage.getGraphics();
                graphics.setClip(0, 0, EditorEngine.THUMB_MAX_WIDTH, EditorEngine.THUMB_MAX_HEIGHT);
                // -1 is white to setColor; the whole preview is cleared before the clip is
                // narrowed to the picture area.
                graphics.setColor(-1);
                if (!isDirty()) {
                    graphics.fillRect(0, 0, EditorEngine.THUMB_MAX_WIDTH, EditorEngine.THUMB_MAX_HEIGHT);
                    graphics.setClip(this.originX, this.originY, this.maxWidth - this.originX, this.maxHeight - this.originY);
                    // The checkerboard is painted before the picture, which is then drawn over it.
                    if (this.editor.blueboxMode) {
                        this.editor.canvas.drawCheckerboard(graphics, 0, 0, EditorEngine.THUMB_MAX_WIDTH, EditorEngine.THUMB_MAX_HEIGHT);
                    }
                    // At scale 1 the crop region is copied straight across; the rotated view turns
                    // it 90 degrees and places it so its right edge lands on maxWidth.
                    if (this.scale == 1.0f) {
                        if (this.editor.normalView) {
                            graphics.drawRegion(this.buffer, this.cropX, this.cropY, this.width - this.cropX, this.height - this.cropY, Sprite.TRANS_NONE, this.originX, this.originY, Graphics.TOP | Graphics.LEFT);
                        } else {
                            graphics.drawRegion(this.buffer, this.cropX, this.cropY, this.width - this.cropX, this.height - this.cropY, Sprite.TRANS_ROT90, this.maxWidth - (this.height - this.cropY), this.originY, Graphics.TOP | Graphics.LEFT);
                        }
                    } else {
                        // scaled view: copy the image in blocks of at most 40x40 source pixels
                        short srcX = 0;
                        short srcY = 0;
                        int scaledWidth = 0;
                        int destX = this.originX;
                        int destY = this.originY;
                        // Screen pixels per block; at scale 2.0 each 20-pixel screen tile covers
                        // 40 source pixels.
                        int stepX = (int) (40.0f / this.scale);
                        int stepY = (int) (40.0f / this.scale);
                        for (int screenY = this.originY; screenY < this.maxHeight && !isDirty(); screenY += stepY) {
                            int tileHeight = screenY + stepY > this.maxHeight ? this.maxHeight - screenY : stepY;
                            // Progress is the percentage of screen rows already drawn.
                            EditorEngine.progress = (byte) (((screenY - this.originY) * 100) / (this.maxHeight - this.originY));
                            // A screen row maps to an image row in the normal view and to an image
                            // column in the rotated one.
                            if (this.editor.normalView) {
                                srcY = (short) (this.cropY + (screenY - this.originY) * this.scale);
                            } else {
                                srcX = (short) (this.cropX + (screenY - this.originY) * this.scale);
                            }
                            for (int screenX = this.originX; screenX < this.maxWidth && !isDirty(); screenX += stepX) {
                                int tileWidth = screenX + stepX > this.maxWidth ? this.maxWidth - screenX : stepX;
                                int readWidth;
                                int readHeight;
                                if (this.editor.normalView) {
                                    srcX = (short) (this.cropX + (screenX - this.originX) * this.scale);
                                    // Reads stop at the image edge, so the last block of a row or
                                    // column may be smaller than 40.
                                    if (srcX + 40 > this.width) {
                                        readWidth = this.width - srcX;
                                    } else {
                                        readWidth = 40;
                                    }
                                    if (srcY + 40 > this.height) {
                                        readHeight = this.height - srcY;
                                    } else {
                                        readHeight = 40;
                                    }
                                    this.buffer.getRGB(EditorEngine.pixelsA, 0, readWidth, srcX, srcY, readWidth, readHeight);
                                } else {
                                    // In the rotated view screen x runs backwards along image y,
                                    // so the source row comes from the tile's distance to
                                    // maxWidth; negative values are clamped to 0.
                                    short rawSrcY = (short) (this.cropY + (this.maxWidth - screenX - tileWidth) * this.scale);
                                    srcY = rawSrcY < 0 ? (short) 0 : rawSrcY;
                                    srcX = srcX < 0 ? (short) 0 : srcX;
                                    int spanX = (int) (tileHeight * this.scale);
                                    // Spans of 38 or more read a full 40 pixels; for example
                                    // tileHeight 19 at scale 2.0 gives a span of 38 and reads 40.
                                    int readSpanX = spanX >= 38 ? 40 : spanX;
                                    readWidth = srcX + readSpanX > this.width ? this.width - srcX : readSpanX;
                                    int spanY = (int) (tileWidth * this.scale);
                                    int readSpanY = spanY >= 38 ? 40 : spanY;
                                    readHeight = srcY + readSpanY > this.height ? this.height - srcY : readSpanY;
                                    this.buffer.getRGB(EditorEngine.pixelsA, 0, readWidth, srcX, srcY, readWidth, readHeight);
                                }
                                // Destination block size in screen pixels, the source size divided
                                // by scale. With readWidth = 40 and scale 2.0 this is 20.
                                scaledWidth = (int) (readWidth / this.scale);
                                int scaledHeight = (int) (readHeight / this.scale);
                                if (this.editor.normalView) {
                                    // Nearest-neighbour downsample: each target pixel takes the
                                    // source pixel at its index times scale; row stride readWidth.
                                    for (int row = 0; row < scaledHeight; row++) {
                                        for (int col = 0; col < scaledWidth; col++) {
                                            EditorEngine.pixelsB[(row * scaledWidth) + col] = EditorEngine.pixelsA[(((int) (row * this.scale)) * readWidth) + ((int) (col * this.scale))];
                                        }
                                    }
                                } else {
                                    // For each source column the rows are read from bottom to top,
                                    // so pixelsB holds the block turned 90 degrees with
                                    // scaledHeight entries per output row, matching the scan
                                    // length passed to drawRGB.
                                    int outIndex = 0;
                                    for (int col = 0; col < scaledWidth; col++) {
                                        for (int row = scaledHeight - 1; row >= 0; row--) {
                                            EditorEngine.pixelsB[outIndex] = EditorEngine.pixelsA[(((int) (row * this.scale)) * readWidth) + ((int) (col * this.scale))];
                                            outIndex++;
                                        }
                                    }
                                }
                                if (this.editor.normalView) {
                                    // The offset skips leading rows and columns of pixelsB so only
                                    // the tileWidth x tileHeight part that fits the screen tile is
                                    // drawn, aligned to the end of the scaled block.
                                    this.previewImage.getGraphics().drawRGB(EditorEngine.pixelsB, ((scaledHeight - tileHeight) * scaledWidth) + (scaledWidth - tileWidth), scaledWidth, destX, destY, tileWidth, tileHeight, true);
                                    // The next block starts one scaled block further right.
                                    destX += scaledWidth;
                                } else {
                                    this.previewImage.getGraphics().drawRGB(EditorEngine.pixelsB, 0, scaledHeight, destX, destY, scaledHeight, scaledWidth, true);
                                    // A rotated block is scaledHeight pixels wide on screen.
                                    destX += scaledHeight;
                                }
                            }
                            // Back to the left edge for the next row of tiles; in the rotated view
                            // that row's height is the last block's scaledWidth.
                            destX = this.originX;
                            if (this.editor.normalView) {
                                destY += tileHeight;
                            } else {
                                destY += scaledWidth;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
        } catch (Throwable th) {
            this.enabled = true;
            throw th;
        }
        this.enabled = true;
    }

    /**
     * Starts over on the current buffer: width and height are zeroed first, so when setSize
     * accepts the buffer size, resize sees the whole buffer as newly opened and fills it with the
     * -1 background set just before. The final consumeDirty drops the dirty mark raised along the
     * way, and keepLayer leaves the layer untouched.
     */
    public synchronized void reset(boolean keepLayer) {
        super.reset();
        if (!keepLayer) {
            this.layer.resetAll();
        }
        this.background = -1;
        this.zoom = 1.0f;
        this.height = 0;
        this.width = 0;
        resize((short) this.buffer.getWidth(), (short) this.buffer.getHeight());
        this.editor.redrawBuffers();
        consumeDirty();
    }

    /**
     * Pending layer or text is committed first so the anchor starts on the final picture. The
     * cursor then becomes the anchor; in rectangle mode the two snap calls move it two pixels
     * right and down where the image allows, so a new selection starts 3 by 3 pixels.
     */
    public synchronized void startDrawing(boolean lineMode) {
        applySelection();
        this.lineMode = lineMode;
        this.anchorX = this.cursorX;
        this.anchorY = this.cursorY;
        snapToAnchor(3);
        snapToAnchor(1);
    }

    /**
     * -1 is the no-anchor value that hasAnchor tests.
     */
    public synchronized void clearAnchor() {
        this.anchorY = -1;
        this.anchorX = -1;
    }

    public boolean hasAnchor() {
        return this.anchorX >= 0 && this.anchorY >= 0;
    }

    /**
     * A selection is an anchor outside line mode.
     */
    public synchronized boolean isSelecting() {
        return hasAnchor() && !this.lineMode;
    }

    /**
     * Without forceMain the base size goes to the active layer; otherwise it goes to the picture.
     */
    public synchronized void setBaseSize(short newWidth, short newHeight, boolean forceMain) {
        if (forceMain || !this.layer.isLayerActive()) {
            super.setBase(newWidth, newHeight);
        } else {
            this.layer.setBase(newWidth, newHeight);
        }
    }

    public synchronized boolean isDirty(boolean forceMain) {
        // True when the layer size differs from its base while the layer is active, or when the
        // main image size differs from its base in the other cases. forceMain forces the
        // main-image check even while the layer is active.
        return !forceMain && this.layer.isLayerActive() && (this.layer.width != this.layer.baseWidth || this.layer.height != this.layer.baseHeight)
                || !this.layer.isLayerActive() && (this.width != this.baseWidth || this.height != this.baseHeight)
                || forceMain && this.layer.isLayerActive() && (this.width != this.baseWidth || this.height != this.baseHeight);
    }

    /**
     * After a successful setSize, strips that the new size opens to the right and below are filled
     * with the background. Example: going from 100 by 80 to 120 by 80 fills x 100 to 119 over the
     * clipped height; shrinking fills nothing.
     */
    public synchronized void resize(short newWidth, short newHeight) {
        Graphics graphics;
        int bufferWidth;
        short oldWidth = this.width;
        short oldHeight = this.height;
        if (setSize(newWidth, newHeight)) {
            graphics = this.buffer.getGraphics();
            graphics.setClip(0, 0, this.width, this.height);
            graphics.setColor(this.background);
            if (oldWidth < this.width) {
                graphics.fillRect(oldWidth, 0, this.width - oldWidth, this.buffer.getHeight());
            }
            if (oldHeight < this.height) {
                bufferWidth = this.buffer.getWidth();
                graphics.fillRect(0, oldHeight, bufferWidth, this.height - oldHeight);
            }
        }
    }

    /**
     * Returns 1, -1 or 0 for positive, negative or zero input.
     */
    int sign(int value) {
        return value > 0 ? 1 : value < 0 ? -1 : 0;
    }

    /**
     * Steps from the start point toward the end along the major axis, one step per major-axis
     * pixel, stamping a penSize square centred on each point; the end point itself is not plotted,
     * and a zero-length line draws nothing. Example from (0,0) to (4,2): the points plotted are
     * (0,0), (1,1), (2,1) and (3,2).
     */
    void drawLine(int startX, int startY, int endX, int endY, int penSize, int color) {
        int x = startX;
        int y = startY;
        int dx = Math.abs(endX - startX);
        int dy = Math.abs(endY - startY);
        int stepX = sign(endX - startX);
        int stepY = sign(endY - startY);
        int steep = 0;
        Graphics graphics = this.buffer.getGraphics();
        // Steps along the longer axis. When dy is larger the axes are swapped and steep
        // records which axis is the major one.
        if (dy > dx) {
            int swap = dx;
            dx = dy;
            dy = swap;
            steep = 1;
        }
        // Bresenham stepping along the longer axis
        int error = (dy * 2) - dx;
        for (int step = 0; step < dx; step++) {
            // Progress is the percentage of steps done; dx is at least 1 whenever the loop body
            // runs.
            EditorEngine.progress = (byte) ((step * 100) / dx);
            // The centre pixel is written with setPixelColor before the pen square is filled;
            // exceptions from fillRect are ignored.
            Image.setPixelColor(this.buffer, x, y, color);
            graphics.setColor(color);
            try {
                graphics.fillRect(x - (penSize / 2), y - (penSize / 2), penSize, penSize);
            } catch (Exception e) {
            }
            while (error >= 0) {
                error -= dx * 2;
                // In a steep line x is the minor axis, otherwise y is.
                if (steep == 1) {
                    x += stepX;
                    continue;
                }
                y += stepY;
            }
            error += dy * 2;
            if (steep == 1) {
                y += stepY;
            } else {
                x += stepX;
            }
        }
        // One refresh after the whole line marks the preview for redrawing.
        refresh();
    }

    /**
     * Accepts only sizes of at least 2 by 2 that the base class also accepts; the crop then
     * returns to the top-left, the cursor is centred, any anchor is dropped and the layout is
     * refreshed. Rejected sizes return false with nothing changed here.
     */
    public synchronized boolean setSize(short newWidth, short newHeight) {
        if (newWidth >= 2) {
            if (newHeight >= 2 && super.setSize(newWidth, newHeight)) {
                this.buffer.getGraphics().setClip(0, 0, this.width, this.height);
                this.cropY = 0;
                this.cropX = 0;
                centerView();
                clearAnchor();
                refresh();
                return true;
            }
        }
        return false;
    }

    synchronized void commit(boolean forceMain) {
        // forceMain, or an inactive layer, commits the main image and drops the layer's pending
        // swap. Otherwise only the layer is committed.
        if (forceMain || !this.layer.isLayerActive()) {
            this.layer.swapPending = false;
            blitToScreen();
        } else {
            this.swapPending = false;
            this.layer.blitToScreen();
        }
        // A cancel request clears both pending flags, whichever branch ran.
        if (EditorEngine.worker.isCancelRequested()) {
            this.layer.swapPending = false;
            this.swapPending = false;
        }
    }

    /**
     * With the layer active, a pending layer change is swapped in and redrawn, and with none
     * pending the layer is switched off. Otherwise the picture's buffers are swapped and the view
     * refreshed.
     */
    synchronized void finishEdit() {
        if (this.layer.isLayerActive()) {
            if (this.layer.swapPending) {
                this.layer.swapBuffers();
                this.layer.redraw();
            } else {
                this.layer.setActive(false);
            }
        } else {
            swapBuffers();
            refresh();
        }
    }

    /**
     * True while a layer floats or while either part has a pending swap.
     */
    synchronized boolean hasPending() {
        return this.layer.isLayerActive() || isChanged();
    }

    /**
     * True when the picture or the layer has a pending swap.
     */
    synchronized boolean isChanged() {
        return this.swapPending || this.layer.swapPending;
    }

    /**
     * Paints one screen frame: the preview image, then at most one overlay in a dotted stroke
     * clipped to the picture area, then a solid crosshair. screenDrawn is false while painting and
     * set true only when the method finishes, so an exception from drawing calls outside the try
     * blocks leaves it false.
     */
    public void paintOverlay(Graphics graphics, int color, boolean outlineBase) throws Exception {
        this.editor.canvas.screenDrawn = false;
        try {
            graphics.drawImage(this.previewImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        } catch (Exception e) {
        }
        graphics.setClip(this.originX, this.originY, this.maxWidth - this.originX, this.maxHeight - this.originY);
        graphics.setColor(color);
        graphics.setStrokeStyle(Graphics.DOTTED);
        short screenX;
        short screenY;
        // Normal view adds (cursor - crop) / scale to the origin; the rotated view runs image y
        // leftward from maxWidth - 1 and image x downward from originY. Example: scale 2.0, cropX
        // 10, cursorX 50 and originX 0 give screenX 20.
        if (this.editor.normalView) {
            screenX = (short) (this.originX + (short) ((this.cursorX - this.cropX) / this.scale));
            screenY = (short) (this.originY + (short) ((this.cursorY - this.cropY) / this.scale));
        } else {
            screenX = (short) (this.maxWidth - 1 - (short) ((this.cursorY - this.cropY) / this.scale));
            screenY = (short) (this.originY + (short) ((this.cursorX - this.cropX) / this.scale));
        }
        // Priority of overlays: text being placed, then the floating layer, then the anchor line
        // or rectangle, then the base outline when outlineBase is set.
        if (this.textBox.hasText()) {
            graphics.drawRect(screenX, screenY, this.textBox.maxWidth, this.textBox.height);
            this.textBox.paint(graphics, screenX, screenY);
        } else if (this.layer.isLayerActive()) {
            if (this.editor.normalView) {
                try {
                    graphics.drawRegion(this.layer.previewImage, this.layer.originX, this.layer.originY, this.layer.maxWidth - this.layer.originX, this.layer.maxHeight - this.layer.originY, Sprite.TRANS_NONE, screenX, screenY, Graphics.TOP | Graphics.LEFT);
                } catch (Exception e) {
                }
                graphics.drawRect(screenX, screenY, this.layer.maxWidth - this.layer.originX, this.layer.maxHeight - this.layer.originY);
            } else {
                // In the rotated view the layer is drawn left of the cursor by its shown width, so
                // its right edge sits at the cursor.
                try {
                    graphics.drawRegion(this.layer.previewImage, this.layer.originX, this.layer.originY, this.layer.maxWidth - this.layer.originX, this.layer.maxHeight - this.layer.originY, Sprite.TRANS_NONE, screenX - ((short) (this.layer.maxWidth - this.layer.originX)), screenY, Graphics.TOP | Graphics.LEFT);
                } catch (Exception e) {
                }
                graphics.drawRect(screenX - ((short) (this.layer.maxWidth - this.layer.originX)), screenY, this.layer.maxWidth - this.layer.originX, this.layer.maxHeight - this.layer.originY);
            }
        } else if (hasAnchor()) {
            if (this.editor.normalView) {
                if (this.lineMode) {
                    graphics.drawLine(this.originX + (short) ((this.anchorX - this.cropX) / this.scale), this.originY + (short) ((this.anchorY - this.cropY) / this.scale), screenX, screenY);
                } else {
                    // The rectangle starts at the smaller of cursor and anchor on each axis, and
                    // its size is their distance divided by scale.
                    graphics.drawRect(this.originX + (short) (((this.cursorX < this.anchorX ? this.cursorX : this.anchorX) - this.cropX) / this.scale),
                            this.originY + (short) (((this.cursorY < this.anchorY ? this.cursorY : this.anchorY) - this.cropY) / this.scale),
                            (short) (Math.abs(this.cursorX - this.anchorX) / this.scale), (short) (Math.abs(this.cursorY - this.anchorY) / this.scale));
                }
            } else if (this.lineMode) {
                graphics.drawLine(this.maxWidth - 1 - (short) ((this.anchorY - this.cropY) / this.scale), this.originY + (short) ((this.anchorX - this.cropX) / this.scale), screenX, screenY);
            } else {
                // Rotated, the larger image y becomes the leftmost screen x, and image width and
                // height swap roles on screen.
                graphics.drawRect(this.maxWidth - 1 - (short) (((this.cursorY > this.anchorY ? this.cursorY : this.anchorY) - this.cropY) / this.scale),
                        this.originY + (short) (((this.cursorX < this.anchorX ? this.cursorX : this.anchorX) - this.cropX) / this.scale),
                        (short) (Math.abs(this.cursorY - this.anchorY) / this.scale), (short) (Math.abs(this.cursorX - this.anchorX) / this.scale));
            }
        } else if (outlineBase) {
            // Outline of the base size drawn from the picture's origin, shrunk by scale.
            if (this.editor.normalView) {
                graphics.drawRect(this.originX, this.originY, (short) (this.baseWidth / this.scale), (short) (this.baseHeight / this.scale));
            } else {
                graphics.drawRect(this.maxWidth - 1 - (short) (this.baseHeight / this.scale), this.originY, (short) (this.baseHeight / this.scale), (short) (this.baseWidth / this.scale));
            }
        }
        // The crosshair uses a solid stroke and the full-screen clip, so it shows at picture edges
        // too; each arm reaches 3 pixels from the centre.
        graphics.setStrokeStyle(Graphics.SOLID);
        graphics.setClip(0, 0, EditorEngine.THUMB_MAX_WIDTH, EditorEngine.THUMB_MAX_HEIGHT);
        graphics.drawLine(screenX, screenY + 3, screenX, screenY - 3);
        graphics.drawLine(screenX + 3, screenY, screenX - 3, screenY);
        this.editor.canvas.screenDrawn = true;
    }

    public synchronized void applySelection() {
        try {
            // A floating layer or pending text is committed and baked into the buffer at the
            // cursor. imageModified is set before commit(true).
            if (this.layer.isLayerActive()) {
                this.editor.imageModified = true;
                commit(true);
                pasteAt(this.cursorX, this.cursorY);
            } else if (this.textBox.hasText()) {
                this.editor.imageModified = true;
                commit(true);
                this.textBox.paint(this.buffer.getGraphics(), this.cursorX, this.cursorY);
                refresh();
            }
            // The textBox is always cleared, even when nothing was applied.
            this.textBox.reset();
        } catch (Exception e) {
        }
    }

    /**
     * At equal scales the layer is drawn straight onto the buffer at (x, y). Otherwise it is
     * resampled nearest-neighbour by the ratio of the picture's scale to the layer's and
     * alpha-blended pixel by pixel. Example: picture scale 2 and layer scale 1 make a 30 by 20
     * layer cover 60 by 40 pixels, each reading layer pixel (j/2, i/2). Either way the layer ends
     * inactive and the view is refreshed.
     */
    public synchronized void pasteAt(short x, short y) {
        if (this.layer.getScale() == getScale()) {
            this.layer.drawTo(this.buffer.getGraphics(), x, y);
        } else {
            float ratio = this.scale / this.layer.scale;
            short pasteHeight = (short) (this.layer.height * ratio);
            short pasteWidth = (short) (this.layer.width * ratio);
            for (int i = 0; i < pasteHeight; i++) {
                for (int j = 0; j < pasteWidth; j++) {
                    EditorEngine.progress = (byte) ((i * 100) / pasteHeight);
                    // Destination pixels outside the picture and source pixels outside the layer
                    // are skipped.
                    if (x + j >= 0 && x + j < this.width && y + i >= 0 && y + i < this.height) {
                        int srcRow = (int) (i / ratio);
                        int srcCol = (int) (j / ratio);
                        if (srcCol >= 0 && srcCol < this.layer.width && srcRow >= 0 && srcRow < this.layer.height) {
                            int layerColor = Image.getPixelColor(this.layer.buffer, srcCol, srcRow);
                            float alpha = (layerColor >> 24) & 255;
                            // Fully transparent layer pixels leave the picture pixel as it is.
                            if (alpha > 0.0f) {
                                // alpha-blend the layer pixel over the image pixel
                                int imageColor = Image.getPixelColor(this.buffer, x + j, y + i);
                                // The two weights sum to 1, so alpha 255 gives the layer full
                                // weight; the alpha byte of the written pixel is always 255.
                                float srcWeight = alpha / 255.0f;
                                float dstWeight = 1.0f - srcWeight;
                                int blended = 0xff000000 | (clampMix(dstWeight, (imageColor >> 16) & 255, srcWeight, (layerColor >> 16) & 255) << 16) | (clampMix(dstWeight, (imageColor >> 8) & 255, srcWeight, (layerColor >> 8) & 255) << 8) | clampMix(dstWeight, imageColor & 255, srcWeight, layerColor & 255);
                                Image.setPixelColor(this.buffer, x + j, y + i, blended);
                            }
                        }
                    }
                }
            }
        }
        this.layer.setActive(false);
        refresh();
    }

    /**
     * Pastes only a layer that reports done: the anchor is dropped, pending layer or text is
     * committed, the cursor is centred, and only then is the layer activated so it floats at the
     * cursor.
     */
    public synchronized void pasteLayer() {
        if (this.layer.isDone()) {
            clearAnchor();
            applySelection();
            centerView();
            this.layer.setActive(true);
        }
    }

    /**
     * Puts the cursor at the picture's centre on an axis where the picture is smaller than the
     * screen constant, and otherwise in the middle of the current view measured from the crop
     * offset; each axis is judged on its own, and setCursor scrolls if needed.
     */
    public void centerView() {
        short y;
        short x;
        if (EditorEngine.THUMB_MAX_WIDTH > this.width) {
            x = (short) (this.width / 2);
        } else {
            x = (short) (this.cropX + EditorEngine.THUMB_MAX_WIDTH / 2);
        }
        if (EditorEngine.THUMB_MAX_HEIGHT > this.height) {
            y = (short) (this.height / 2);
        } else {
            y = (short) (this.cropY + EditorEngine.THUMB_MAX_HEIGHT / 2);
        }
        setCursor(x, y);
    }

    /**
     * Does nothing without a selection; pending layer or text is applied before the rectangle is
     * read, and the anchor is dropped at the end so the selection ends.
     */
    public synchronized void copySelection(boolean cut) {
        if (!isSelecting()) {
            return;
        }
        applySelection();
        if (cut) {
            commit(true);
        }
        updateSelectionRect();
        // cut also commits first and erases the source area to the background. Otherwise the
        // selection is only copied into the layer.
        this.layer.copyRegion(this.buffer, this.selX, this.selY, this.selWidth, this.selHeight, this.background, cut);
        this.layer.redraw();
        if (cut) {
            refresh();
        }
        clearAnchor();
    }

    public synchronized void commitLayer() {
        // Opaque images are copied through copyRegion. Images with alpha are copied pixel for
        // pixel so the alpha is kept in the layer.
        if (!this.hasAlpha) {
            this.layer.copyRegion(this.buffer, (short) 0, (short) 0, this.width, this.height, this.background, false);
        } else {
            this.layer.setSize(this.width, this.height);
            copyPixels(this.buffer, this.layer.buffer, this.width, this.height);
            this.layer.hasAlpha = true;
        }
        this.layer.done = true;
    }

    /**
     * Example: anchor (10,5) and cursor (4,9) give selX 4, selY 5, selWidth 7 and selHeight 5.
     */
    synchronized void updateSelectionRect() {
        this.selWidth = (short) (Math.abs(this.anchorX - this.cursorX) + 1);
        this.selHeight = (short) (Math.abs(this.anchorY - this.cursorY) + 1);
        this.selX = this.anchorX < this.cursorX ? this.anchorX : this.cursorX;
        this.selY = this.anchorY < this.cursorY ? this.anchorY : this.cursorY;
    }

    /**
     * Does nothing without a selection; otherwise commits the picture, fills the selection through
     * the layer's fillRegion on the picture buffer, drops the anchor and refreshes.
     */
    public synchronized void fillSelection(int color) {
        if (!isSelecting()) {
            return;
        }
        applySelection();
        EditorEngine.progress = 0;
        commit(true);
        updateSelectionRect();
        this.layer.fillRegion(this.buffer, this.selX, this.selY, this.selWidth, this.selHeight, color);
        clearAnchor();
        refresh();
    }

    /**
     * Crops to the selection by routing it through the layer: the selection is copied into the
     * active layer, crop and cursor move to (0,0), applySelection pastes the layer there, and
     * resize trims the picture to the layer's size. The layer must be active when applySelection
     * runs, or nothing would be pasted. The layer is then switched off and marked not done, and
     * setOrientation recomputes the layout for the new size.
     */
    public synchronized void cropToSelection() {
        if (!isSelecting()) {
            return;
        }
        updateSelectionRect();
        clearAnchor();
        this.layer.copyRegion(this.buffer, this.selX, this.selY, this.selWidth, this.selHeight, this.background, false);
        this.layer.setActive(true);
        this.cropX = 0;
        this.cropY = 0;
        setCursor((short) 0, (short) 0);
        applySelection();
        resize(this.layer.width, this.layer.height);
        this.layer.setActive(false);
        this.layer.done = false;
        setOrientation(getMode(), isNormalView());
    }

    /**
     * Copies the selection from blankCanvasImage into the top-left corner of the buffer, reporting
     * progress from 50 upward, then trims the picture to the selection size; after a cancel the
     * copy stops early and the size is kept.
     */
    public synchronized void cropFromCanvas() {
        if (!isSelecting()) {
            return;
        }
        updateSelectionRect();
        clearAnchor();
        int i = 0;
        while (i < this.selHeight && !EditorEngine.worker.isCancelRequested()) {
            EditorEngine.progress = (byte) (50 + ((i * 50) / this.selHeight));
            for (int j = 0; j < this.selWidth && !EditorEngine.worker.isCancelRequested(); j++) {
                Image.setPixelColor(this.buffer, j, i, Image.getPixelColor(EditorEngine.blankCanvasImage, this.selX + j, this.selY + i));
            }
            i++;
        }
        if (!EditorEngine.worker.isCancelRequested()) {
            resize(this.selWidth, this.selHeight);
            setOrientation(getMode(), isNormalView());
        }
    }

    /**
     * Returns false and changes nothing when every adjustment is zero. Otherwise it adjusts the
     * active layer, else the selection, else the whole picture; the layer gets a last argument of
     * 50 instead of 100 when it has alpha.
     */
    public synchronized boolean transform(short brightness, short contrast, short red, short green, short blue, short saturation) {
        if (red == 0 && green == 0 && blue == 0 && brightness == 0 && contrast == 0 && saturation == 0) {
            return false;
        }
        if (this.layer.isLayerActive()) {
            this.layer.adjustColors(0, 0, this.layer.width, this.layer.height, brightness, contrast, red, green, blue, saturation, this.layer.hasAlpha ? 50 : 100);
        } else if (isSelecting()) {
            updateSelectionRect();
            super.adjustColors(this.selX, this.selY, this.selWidth, this.selHeight, brightness, contrast, red, green, blue, saturation, 100);
        } else {
            super.adjustColors(0, 0, this.width, this.height, brightness, contrast, red, green, blue, saturation, 100);
        }
        return true;
    }

    /**
     * Applies a 3 by 3 kernel with divisor and offset to the layer, else the selection, else the
     * whole picture; only the whole-picture case calls editor.markStart first.
     */
    public synchronized void transformFull(int k00, int k01, int k02, int k10, int k11, int k12, int k20, int k21, int k22, int divisor, int offset) {
        if (this.layer.isLayerActive()) {
            this.layer.applyKernel(0, 0, this.layer.width, this.layer.height, k00, k01, k02, k10, k11, k12, k20, k21, k22, divisor, offset, 100);
        } else if (isSelecting()) {
            updateSelectionRect();
            super.applyKernel(this.selX, this.selY, this.selWidth, this.selHeight, k00, k01, k02, k10, k11, k12, k20, k21, k22, divisor, offset, 100);
        } else {
            this.editor.markStart();
            super.applyKernel(0, 0, this.width, this.height, k00, k01, k02, k10, k11, k12, k20, k21, k22, divisor, offset, 100);
        }
    }

    /**
     * Same target order as transform: layer, then selection, then whole picture, with no redraw or
     * refresh here.
     */
    public synchronized void solarizeSelection() {
        if (this.layer.isLayerActive()) {
            this.layer.solarize(0, 0, this.layer.width, this.layer.height, 100);
        } else if (isSelecting()) {
            updateSelectionRect();
            super.solarize(this.selX, this.selY, this.selWidth, this.selHeight, 100);
        } else {
            super.solarize(0, 0, this.width, this.height, 100);
        }
    }

    /**
     * Sepia with the same target order as solarizeSelection.
     */
    public synchronized void sepiaSelection() {
        if (this.layer.isLayerActive()) {
            this.layer.sepia(0, 0, this.layer.width, this.layer.height, 100);
        } else if (isSelecting()) {
            updateSelectionRect();
            super.sepia(this.selX, this.selY, this.selWidth, this.selHeight, 100);
        } else {
            super.sepia(0, 0, this.width, this.height, 100);
        }
    }

    /**
     * Negative with the same target order as solarizeSelection.
     */
    public synchronized void negateSelection() {
        if (this.layer.isLayerActive()) {
            this.layer.negate(0, 0, this.layer.width, this.layer.height, 100);
        } else if (isSelecting()) {
            updateSelectionRect();
            super.negate(this.selX, this.selY, this.selWidth, this.selHeight, 100);
        } else {
            super.negate(0, 0, this.width, this.height, 100);
        }
    }

    /**
     * Grayscale with the same target order; afterwards the layer is redrawn, or the picture view
     * refreshed.
     */
    public synchronized void applyGrayscale() {
        if (this.layer.isLayerActive()) {
            this.layer.grayscale(0, 0, this.layer.width, this.layer.height, 100);
            this.layer.redraw();
        } else {
            if (isSelecting()) {
                updateSelectionRect();
                super.grayscale(this.selX, this.selY, this.selWidth, this.selHeight, 100);
            } else {
                super.grayscale(0, 0, this.width, this.height, 100);
            }
            refresh();
        }
    }

    /**
     * Scales the active layer to its base size unless forceMain is set; otherwise scales the
     * picture and refreshes.
     */
    public synchronized void scaleImage(boolean forceMain) {
        if (!forceMain && this.layer.isLayerActive()) {
            this.layer.scaleToBase(this.layer.hasAlpha ? 50 : 100);
            this.layer.redraw();
        } else {
            scaleToBase(100);
            refresh();
        }
    }

    /**
     * Sets the picture to its base size and resamples nearest-neighbour from blankCanvasImage,
     * read within the old width and height, into the buffer in output blocks of at most 40 by 40.
     * Example: 200 by 100 down to 100 by 50 gives ratios 0.5 and steps of 20; each block reads 41
     * by 41 source pixels and output pixel (col, row) takes source (2col, 2row) of that block.
     */
    public synchronized void scaleToBase(int controlValue) {
        short oldWidth = this.width;
        short oldHeight = this.height;
        setSize(this.baseWidth, this.baseHeight);
        float ratioX = (float) this.width / oldWidth;
        float ratioY = (float) this.height / oldHeight;
        int rawStepX = (int) (40.0f * ratioX);
        int rawStepY = (int) (40.0f * ratioY);
        // Upscaling would give steps above 40; a ratio of 2.0 gives 80, capped to 40, which reads
        // 21 source pixels per block.
        int stepX = rawStepX > 40 ? 40 : rawStepX;
        int stepY = rawStepY > 40 ? 40 : rawStepY;
        for (int y = 0; y < this.height; y += stepY) {
            EditorEngine.progress = (byte) (y * 100 / this.height);
            for (int x = 0; x < this.width; x += stepX) {
                int srcX = (int) (x / ratioX);
                int srcY = (int) (y / ratioY);
                int readWidth = (int) (stepX / ratioX) + 1;
                int readHeight = (int) (stepY / ratioY) + 1;
                // Reads are cut at the old image edge.
                if (srcX + readWidth > oldWidth) {
                    readWidth = oldWidth - srcX;
                }
                if (srcY + readHeight > oldHeight) {
                    readHeight = oldHeight - srcY;
                }
                EditorEngine.blankCanvasImage.getRGB(EditorEngine.pixelsA, 0, readWidth, srcX, srcY, readWidth, readHeight);
                int blockWidth = stepX;
                int blockHeight = stepY;
                // Output blocks are cut at the new image edge.
                if (x + stepX > this.width) {
                    blockWidth = this.width - x;
                }
                if (y + stepY > this.height) {
                    blockHeight = this.height - y;
                }
                for (int row = 0; row < blockHeight; row++) {
                    for (int col = 0; col < blockWidth; col++) {
                        float sampleX = (float) (col * oldWidth) / this.width;
                        float sampleY = (float) (row * oldHeight) / this.height;
                        EditorEngine.pixelsB[row * blockWidth + col] = EditorEngine.pixelsA[(int) sampleY * readWidth + (int) sampleX];
                    }
                }
                this.buffer.getGraphics().drawRGB(EditorEngine.pixelsB, 0, blockWidth, x, y, blockWidth, blockHeight, true);
            }
        }
    }

    /**
     * Rotates the layer, the selection or the whole picture through drawTransformed; for the layer
     * and the whole picture, a pending left or right rotation swaps width and height. The
     * selection is first filled with the background, which also commits and drops the anchor,
     * before being redrawn in place. Both rotation flags are cleared at the end, and exceptions
     * are caught and ignored.
     */
    public synchronized void rotateSelection() {
        try {
            if (this.layer.isLayerActive()) {
                this.layer.clearWhite();
                // After makeStamp, useImage is true and the layer is drawn with 50 instead of 100.
                if (this.textBox.useImage) {
                    this.layer.drawTransformed(50, this.layer.width, this.layer.height, 0, 0);
                } else {
                    this.layer.drawTransformed(100, this.layer.width, this.layer.height, 0, 0);
                }
                if (this.editor.rotateLeftRequested | this.editor.rotateRightRequested) {
                    this.layer.setSize(this.layer.height, this.layer.width);
                } else {
                    this.layer.setSize(this.layer.width, this.layer.height);
                }
                this.layer.redraw();
            } else if (isSelecting()) {
                updateSelectionRect();
                fillSelection(this.background);
                super.drawTransformed(100, this.selWidth, this.selHeight, this.selX, this.selY);
                refresh();
            } else {
                super.drawTransformed(100, this.width, this.height, 0, 0);
                if (this.editor.rotateLeftRequested | this.editor.rotateRightRequested) {
                    setSize(this.height, this.width);
                } else {
                    setSize(this.width, this.height);
                }
                refresh();
            }
            clearAnchor();
            this.editor.rotateLeftRequested = false;
            this.editor.rotateRightRequested = false;
        } catch (Exception e) {
        }
    }

    /**
     * Mirrors the layer, the selection or the whole picture; the layer is cleared with clearWhite
     * first and uses 50 instead of 100 when it has alpha.
     */
    public synchronized void mirrorSelection() {
        if (this.layer.isLayerActive()) {
            this.layer.clearWhite();
            this.layer.mirrorRegion(0, 0, this.layer.width, this.layer.height, this.layer.hasAlpha ? 50 : 100);
            this.layer.redraw();
        } else {
            if (isSelecting()) {
                updateSelectionRect();
                super.mirrorRegion(this.selX, this.selY, this.selWidth, this.selHeight, 100);
            } else {
                super.mirrorRegion(0, 0, this.width, this.height, 100);
            }
            refresh();
        }
    }

    /**
     * Flips with the same targets and arguments as mirrorSelection.
     */
    public synchronized void flipSelection() {
        if (this.layer.isLayerActive()) {
            this.layer.clearWhite();
            this.layer.flipRegion(0, 0, this.layer.width, this.layer.height, this.layer.hasAlpha ? 50 : 100);
            this.layer.redraw();
        } else {
            if (isSelecting()) {
                updateSelectionRect();
                super.flipRegion(this.selX, this.selY, this.selWidth, this.selHeight, 100);
            } else {
                super.flipRegion(0, 0, this.width, this.height, 100);
            }
            refresh();
        }
    }

    /**
     * Pending layer or text is applied first; on success the layer floats at the cursor, moved to
     * the crop offset, the top-left of the current view.
     */
    public synchronized boolean loadLayerImage(String filename, int requestWidth, int requestHeight) {
        applySelection();
        if (this.layer.loadImage(filename, requestWidth, requestHeight)) {
            this.layer.setActive(true);
            setCursor(this.cropX, this.cropY);
            this.layer.redraw();
            return true;
        }
        return false;
    }

    /**
     * Commits the picture, tiles scratchImage every 13 pixels along all four edges, and draws a 26
     * by 26 region of editor.previewImage into each corner: as is at top-left, mirrored at
     * top-right, turned 270 degrees at bottom-left and 180 degrees at bottom-right. The RIGHT and
     * BOTTOM anchors put each corner flush with the picture edge; exceptions are ignored.
     */
    public synchronized void drawFrame() {
        try {
            commit(true);
            for (int i = 0; i < this.width; i += 13) {
                this.buffer.getGraphics().drawImage(this.editor.scratchImage, i, 0, Graphics.TOP | Graphics.LEFT);
                this.buffer.getGraphics().drawImage(this.editor.scratchImage, i, this.height - 13, Graphics.TOP | Graphics.LEFT);
            }
            for (int j = 0; j < this.height; j += 13) {
                this.buffer.getGraphics().drawImage(this.editor.scratchImage, 0, j, Graphics.TOP | Graphics.LEFT);
                this.buffer.getGraphics().drawImage(this.editor.scratchImage, this.width - 13, j, Graphics.TOP | Graphics.LEFT);
            }
            this.buffer.getGraphics().drawImage(this.editor.previewImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            this.buffer.getGraphics().drawRegion(this.editor.previewImage, 0, 0, 26, 26, Sprite.TRANS_MIRROR, this.width, 0, Graphics.TOP | Graphics.RIGHT);
            this.buffer.getGraphics().drawRegion(this.editor.previewImage, 0, 0, 26, 26, Sprite.TRANS_ROT270, 0, this.height, Graphics.BOTTOM | Graphics.LEFT);
            this.buffer.getGraphics().drawRegion(this.editor.previewImage, 0, 0, 26, 26, Sprite.TRANS_ROT180, this.width, this.height, Graphics.BOTTOM | Graphics.RIGHT);
            refresh();
        } catch (Exception e) {
        }
    }

    /**
     * Applies pending edits, loads through the base class and refreshes; clearing swapPending
     * leaves isChanged depending only on the layer. An exception before the load returns gives
     * false.
     */
    public synchronized boolean loadImage(String filename, int requestWidth, int requestHeight) {
        boolean loaded = false;
        try {
            applySelection();
            loaded = super.loadImage(filename, requestWidth, requestHeight);
            refresh();
            this.swapPending = false;
        } catch (Exception e) {
        }
        return loaded;
    }

    /**
     * Sets the cursor without clamping and returns whether the view scrolled to show it.
     */
    synchronized boolean setCursor(short x, short y) {
        this.cursorX = x;
        this.cursorY = y;
        return ensureVisible();
    }

    /**
     * Clamped to the last column; example: width 100, cursorX 97 and step 5 give 99. The snap
     * keeps a selection rectangle at least two pixels wide.
     */
    public boolean moveRight(byte step) {
        if (this.cursorX + step < this.width - 1) {
            this.cursorX += step;
        } else {
            this.cursorX = (short) (this.width - 1);
        }
        return snapToAnchor(3);
    }

    /**
     * Clamped at 0, then snapped in the left direction.
     */
    public boolean moveLeft(byte step) {
        if (this.cursorX - step >= 0) {
            this.cursorX -= step;
        } else {
            this.cursorX = 0;
        }
        return snapToAnchor(2);
    }

    /**
     * Clamped to the last row, then snapped in the down direction.
     */
    public boolean moveDown(byte step) {
        if (this.cursorY + step < this.height - 1) {
            this.cursorY += step;
        } else {
            this.cursorY = (short) (this.height - 1);
        }
        return snapToAnchor(1);
    }

    /**
     * Clamped at 0, then snapped in the up direction.
     */
    public boolean moveUp(byte step) {
        if (this.cursorY - step >= 0) {
            this.cursorY -= step;
        } else {
            this.cursorY = 0;
        }
        return snapToAnchor(0);
    }

    /**
     * When either axis would pass its edge, only that axis is clamped and the other stays put;
     * example: cursor (2, 50) with step 5 gives (0, 50). Diagonal moves skip snapToAnchor.
     */
    public boolean moveUpLeft(byte step) {
        if (this.cursorX - step >= 0 && this.cursorY - step >= 0) {
            this.cursorX -= step;
            this.cursorY -= step;
        } else if (this.cursorX - step < 0) {
            this.cursorX = 0;
        } else {
            this.cursorY = 0;
        }
        return ensureVisible();
    }

    /**
     * Same rule toward the right and bottom edges.
     */
    public boolean moveDownRight(byte step) {
        if (this.cursorX + step < this.width - 1 && this.cursorY + step < this.height - 1) {
            this.cursorX += step;
            this.cursorY += step;
        } else if (this.cursorX + step >= this.width - 1) {
            this.cursorX = (short) (this.width - 1);
        } else {
            this.cursorY = (short) (this.height - 1);
        }
        return ensureVisible();
    }

    /**
     * Same rule toward the left and bottom edges.
     */
    public boolean moveDownLeft(byte step) {
        if (this.cursorX - step >= 0 && this.cursorY + step < this.height - 1) {
            this.cursorX -= step;
            this.cursorY += step;
        } else if (this.cursorX - step < 0) {
            this.cursorX = 0;
        } else {
            this.cursorY = (short) (this.height - 1);
        }
        return ensureVisible();
    }

    /**
     * Same rule toward the right and top edges.
     */
    public boolean moveUpRight(byte step) {
        if (this.cursorX + step < this.width - 1 && this.cursorY - step >= 0) {
            this.cursorX += step;
            this.cursorY -= step;
        } else if (this.cursorX + step >= this.width - 1) {
            this.cursorX = (short) (this.width - 1);
        } else {
            this.cursorY = 0;
        }
        return ensureVisible();
    }

    // scrolls the view so that the cursor stays visible; true if the view moved
    boolean ensureVisible() {
        short oldCropX = this.cropX;
        short oldCropY = this.cropY;
        if (this.cursorX < this.cropX) {
            this.cropX = this.cursorX;
            markDirty();
        } else if (this.cursorX > this.cropX + this.viewWidth) {
            this.cropX = (short) (this.cursorX - this.viewWidth);
            markDirty();
        }
        if (this.cursorY < this.cropY) {
            this.cropY = this.cursorY;
            markDirty();
        } else if (this.cursorY > this.cropY + this.viewHeight) {
            this.cropY = (short) (this.cursorY - this.viewHeight);
            markDirty();
        }
        return oldCropX != this.cropX || oldCropY != this.cropY;
    }

    // keeps a selection at least two pixels away from its anchor in the moved direction
    boolean snapToAnchor(int direction) {
        // Only for a selection rectangle. Line mode may reach zero length. direction encodes the
        // move: 0 up, 1 down, 2 left, 3 right.
        if (hasAnchor() && !this.lineMode) {
            switch (direction) {
                case 0:
                    if (Math.abs(this.cursorY - this.anchorY) < 2) {
                        // Example moving up with anchorY 1 and cursorY 1: anchorY - 2 is negative,
                        // so the cursor goes to 3, below the anchor instead.
                        if (this.anchorY - 2 >= 0) {
                            this.cursorY = (short) (this.anchorY - 2);
                            break;
                        }
                        this.cursorY = (short) (this.anchorY + 2);
                    }
                    break;
                case 1:
                    if (Math.abs(this.cursorY - this.anchorY) < 2) {
                        if (this.anchorY + 2 < this.height) {
                            this.cursorY = (short) (this.anchorY + 2);
                            break;
                        }
                        this.cursorY = (short) (this.anchorY - 2);
                    }
                    break;
                case 2:
                    if (Math.abs(this.cursorX - this.anchorX) < 2) {
                        if (this.anchorX - 2 >= 0) {
                            this.cursorX = (short) (this.anchorX - 2);
                            break;
                        }
                        this.cursorX = (short) (this.anchorX + 2);
                    }
                    break;
                case 3:
                    if (Math.abs(this.cursorX - this.anchorX) < 2) {
                        if (this.anchorX + 2 < this.width) {
                            this.cursorX = (short) (this.anchorX + 2);
                            break;
                        }
                        this.cursorX = (short) (this.anchorX - 2);
                    }
                    break;
                default:
                    break;
            }
        }
        return ensureVisible();
    }

    void setZoom(float zoom) {
        this.zoom = zoom;
    }

    /**
     * For each morph pair, moves a point from the start toward the end by percent and warps a
     * square around the start point so the start point shows the image at the moved point. Each
     * morphPairs row holds start x and y, end x and y, and a zoom. Exceptions are rethrown.
     */
    void applyWarp(boolean forward, int percent, javax.microedition.lcdui.Image image) throws Exception {
        try {
            // Progress share per part: 25 spread over four parts per grid cell. With 5
            // cells each step is 1, because of integer division.
            int progressSpan = 25 / (4 * this.editor.morphPairCount);
            for (int cell = 0; cell < this.editor.morphPairCount && !EditorEngine.worker.isCancelRequested(); cell++) {
                // forward picks the start and end points of each cell so that the warp can run
                // either way.
                int centerX = forward ? this.editor.morphPairs[cell][0] : this.editor.morphPairs[cell][2];
                int centerY = forward ? this.editor.morphPairs[cell][1] : this.editor.morphPairs[cell][3];
                int targetX = forward ? this.editor.morphPairs[cell][2] : this.editor.morphPairs[cell][0];
                int targetY = forward ? this.editor.morphPairs[cell][3] : this.editor.morphPairs[cell][1];
                setZoom(this.editor.morphPairs[cell][4]);
                int dx = Math.abs(targetX - centerX);
                int dy = Math.abs(targetY - centerY);
                // The segment length scaled by percent. The displaced point lies along the
                // scaled vertical offset and the remaining horizontal offset.
                int length = (int) (((float) Math.sqrt((dx * dx) + (dy * dy))) * percent / 100.0f);
                // Example: dx 30, dy 40 and percent 50 give length 25, offsetY 20 and offsetX 15,
                // which is halfway along the segment.
                int offsetY = (dy * percent) / 100;
                float offsetX = (float) Math.sqrt((length * length) - (offsetY * offsetY));
                int movedX = centerX < targetX ? centerX + (int) offsetX : centerX - (int) offsetX;
                int movedY = centerY < targetY ? centerY + offsetY : centerY - offsetY;
                clearAnchor();
                // The radius is the distance actually moved times the pair's zoom, so the square
                // reaches that far each way around the centre, clamped to the picture.
                int radius = (int) (((float) Math.sqrt(((movedX - centerX) * (movedX - centerX)) + ((movedY - centerY) * (movedY - centerY)))) * this.zoom);
                int rawLeft = centerX - radius;
                int rawTop = centerY - radius;
                int rawRight = centerX + radius;
                int rawBottom = centerY + radius;
                int left = rawLeft < 0 ? 0 : rawLeft;
                int top = rawTop < 0 ? 0 : rawTop;
                int right = rawRight >= this.width ? this.width - 1 : rawRight;
                int bottom = rawBottom >= this.height ? this.height - 1 : rawBottom;
                // Forward passes commit the picture; reverse passes blit the layer.
                if (forward) {
                    commit(forward);
                } else {
                    this.layer.blitToScreen();
                }
                if (!EditorEngine.worker.isCancelRequested()) {
                    // The four calls fill the quadrants around the centre; in each, the outer
                    // corners sample themselves while the inner corner samples the moved point, so
                    // content is pulled from the moved point to the centre. Each call continues
                    // from the current progress value.
                    warpQuad(left, top, left, top, left, centerY, centerX - left, 0.0f, movedX - left, movedY - centerY, centerX - left, centerY - top, EditorEngine.progress, image, progressSpan);
                }
                if (!EditorEngine.worker.isCancelRequested()) {
                    warpQuad(centerX, top, centerX, top, movedX, movedY, right - centerX, 0.0f, right - movedX, centerY - movedY, right - centerX, centerY - top, EditorEngine.progress, image, progressSpan);
                }
                if (!EditorEngine.worker.isCancelRequested()) {
                    warpQuad(left, centerY, left, centerY, left, bottom, movedX - left, movedY - centerY, centerX - left, 0.0f, centerX - left, bottom - centerY, EditorEngine.progress, image, progressSpan);
                }
                if (!EditorEngine.worker.isCancelRequested()) {
                    warpQuad(centerX, centerY, movedX, movedY, centerX, bottom, right - movedX, centerY - movedY, right - centerX, 0.0f, right - centerX, bottom - centerY, EditorEngine.progress, image, progressSpan);
                }
            }
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Warps once with the cursor as centre and the anchor as the moved point, the radius scaled by
     * the current zoom. Nothing happens without an anchor, and the anchor is cleared before
     * warping. The four quadrants report progress from fixed bases 0, 25, 50 and 70, and
     * exceptions are rethrown.
     */
    void applyImageEffect(javax.microedition.lcdui.Image image) throws Exception {
        try {
            EditorEngine.progress = 0;
            if (!hasAnchor()) {
                return;
            }
            short centerX = this.cursorX;
            short centerY = this.cursorY;
            short movedX = this.anchorX;
            short movedY = this.anchorY;
            clearAnchor();
            int radius = (int) (this.zoom * ((float) Math.sqrt(((movedX - centerX) * (movedX - centerX)) + ((movedY - centerY) * (movedY - centerY)))));
            int left = centerX - radius;
            int top = centerY - radius;
            int right = centerX + radius;
            int bottom = centerY + radius;
            if (left < 0) {
                left = 0;
            }
            if (top < 0) {
                top = 0;
            }
            if (right >= this.width) {
                right = this.width - 1;
            }
            if (bottom >= this.height) {
                bottom = this.height - 1;
            }
            commit(true);
            if (!EditorEngine.worker.isCancelRequested()) {
                warpQuad(left, top, left, top, left, centerY, centerX - left, 0.0f, movedX - left, movedY - centerY, centerX - left, centerY - top, 0, image, 25);
            }
            if (!EditorEngine.worker.isCancelRequested()) {
                warpQuad(centerX, top, centerX, top, movedX, movedY, right - centerX, 0.0f, right - movedX, centerY - movedY, right - centerX, centerY - top, 25, image, 25);
            }
            if (!EditorEngine.worker.isCancelRequested()) {
                warpQuad(left, centerY, left, centerY, left, bottom, movedX - left, movedY - centerY, centerX - left, 0.0f, centerX - left, bottom - centerY, 50, image, 25);
            }
            if (!EditorEngine.worker.isCancelRequested()) {
                warpQuad(centerX, centerY, movedX, movedY, centerX, bottom, right - movedX, centerY - movedY, right - centerX, 0.0f, right - centerX, bottom - centerY, 70, image, 25);
            }
            EditorEngine.progress = 0;
            refresh();
        } catch (Exception e) {
            throw e;
        }
    }

    // maps a quad of the source image onto a rectangle of the target, column by column
    void warpQuad(int destX, int destY, float topX, float topY, float bottomX, float bottomY, float topDx, float topDy, float bottomDx, float bottomDy, int destWidth, int destHeight, int progressBase, javax.microedition.lcdui.Image image, int progressSpan) {
        try {
            // Divides by destWidth and destHeight. A part of zero width has a single column, which
            // takes no step; a zero height gives an infinite step, but the inner loop still runs
            // once with an index of 0.
            float stepU = destWidth == 0 ? 0.0f : 1.0f / destWidth;
            float stepV = 1.0f / destHeight;
            // For each destination column, u = col / destWidth picks points on the top and bottom
            // source edges; example: destWidth 10 and col 5 give u 0.5. Both ends are included, so
            // destWidth + 1 columns are written into image, sampled from blankCanvasImage.
            for (int col = 0; col <= destWidth && !EditorEngine.worker.isCancelRequested(); col++) {
                EditorEngine.progress = (byte) (progressBase + (destWidth == 0 ? 0 : (col * progressSpan) / destWidth));
                float u = col * stepU;
                float topSrcX = topX + (topDx * u);
                float topSrcY = topY + (topDy * u);
                float bottomSrcX = bottomX + (bottomDx * u);
                float bottomSrcY = bottomY + (bottomDy * u);
                float srcX = topSrcX;
                float srcY = topSrcY;
                float stepX = (bottomSrcX - topSrcX) * stepV;
                float stepY = (bottomSrcY - topSrcY) * stepV;
                // Rows walk from the top point to the bottom one in destHeight steps, so
                // destHeight + 1 pixels are written per column.
                for (int row = 0; row <= destHeight && !EditorEngine.worker.isCancelRequested(); row++) {
                    int sampleX = (int) srcX;
                    int sampleY = (int) srcY;
                    // Samples outside the picture are clamped to the nearest edge pixel.
                    if (sampleX < 0) {
                        sampleX = 0;
                    }
                    if (sampleX >= this.width) {
                        sampleX = this.width - 1;
                    }
                    if (sampleY < 0) {
                        sampleY = 0;
                    }
                    if (sampleY >= this.height) {
                        sampleY = this.height - 1;
                    }
                    Image.setPixelColor(image, destX + col, destY + row, Image.getPixelColor(EditorEngine.blankCanvasImage, sampleX, sampleY));
                    srcX += stepX;
                    srcY += stepY;
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * True when the cursor lies within one palette icon height of the bottom of the shown picture;
     * in the rotated view image x runs down the screen, so cursorX and the width are used. When
     * the picture is shorter than the screen, scaled positions are compared with its shown height;
     * otherwise the cursor's offset from the crop is compared with the screen height.
     */
    public boolean isAtBottom() {
        if (this.editor.normalView) {
            if (((short) (this.height / this.scale)) < EditorEngine.THUMB_MAX_HEIGHT) {
                if (((short) (this.cursorY / this.scale)) > ((short) (this.height / this.scale)) - this.editor.palette1Icon.getHeight()) {
                    return true;
                }
                return false;
            }
            if (this.cursorY - this.cropY > EditorEngine.THUMB_MAX_HEIGHT - this.editor.palette1Icon.getHeight()) {
                return true;
            }
            return false;
        }
        if (((short) (this.width / this.scale)) < EditorEngine.THUMB_MAX_HEIGHT) {
            if (((short) (this.cursorX / this.scale)) > ((short) (this.width / this.scale)) - this.editor.palette1Icon.getHeight()) {
                return true;
            }
            return false;
        }
        if (this.cursorX - this.cropX > EditorEngine.THUMB_MAX_HEIGHT - this.editor.palette1Icon.getHeight()) {
            return true;
        }
        return false;
    }

    /**
     * Draws a downward-pointing triangle 8 pixels wide and 4 high with its tip at the cursor,
     * using the same mapping as paintOverlay.
     */
    void drawCursor(Graphics graphics) {
        short x;
        short y;
        if (this.editor.normalView) {
            x = (short) (this.originX + (this.cursorX - this.cropX) / this.scale);
            y = (short) (this.originY + (this.cursorY - this.cropY) / this.scale);
        } else {
            x = (short) (this.maxWidth - 1 - (this.cursorY - this.cropY) / this.scale);
            y = (short) (this.originY + (this.cursorX - this.cropX) / this.scale);
        }
        graphics.fillTriangle(x, y, x - 4, y - 4, x + 4, y - 4);
    }

    // makes pixels whose right or lower neighbour is close to the given color transparent
    void clearKeyColor(int keyRed, int keyGreen, int keyBlue, int areaWidth, int areaHeight) {
        for (int tileX = 0; tileX < areaWidth && !EditorEngine.worker.isCancelRequested(); tileX += 40) {
            // Progress runs from 50 toward 100 across tile columns.
            EditorEngine.progress = (byte) (50 + tileX * 50 / areaWidth);
            for (int tileY = 0; tileY < areaHeight && !EditorEngine.worker.isCancelRequested(); tileY += 40) {
                int y = tileY;
                int x = tileX;
                // Each 40 by 40 tile is read with a one-pixel margin on each side where that lies
                // inside the picture, so right and lower neighbours exist at tile edges; margins
                // are 0 at the image's left and top edges and where the tile reaches the right or
                // bottom edge.
                int leftMargin = x - 1 < 0 ? 0 : 1;
                int topMargin = y - 1 < 0 ? 0 : 1;
                int rightMargin = x + 40 + 1 > this.width ? 0 : 1;
                int bottomMargin = y + 40 + 1 > this.height ? 0 : 1;
                int tileWidth = x + 40 > this.width ? this.width - x : 40;
                int tileHeight = y + 40 > this.height ? this.height - y : 40;
                int readWidth = tileWidth + (leftMargin + rightMargin);
                int readHeight = tileHeight + (topMargin + bottomMargin);
                EditorEngine.blankCanvasImage.getRGB(EditorEngine.pixelsA, 0, readWidth, x - leftMargin, y - topMargin, readWidth, readHeight);
                for (int row = topMargin; row < readHeight - bottomMargin; row++) {
                    for (int col = leftMargin; col < readWidth - rightMargin; col++) {
                        int pixel = EditorEngine.pixelsA[row * readWidth + col];
                        int red = pixel >> 16 & 0xff;
                        int green = pixel >> 8 & 0xff;
                        int blue = pixel & 0xff;
                        int rightRed;
                        int rightGreen;
                        int rightBlue;
                        int belowRed;
                        int belowGreen;
                        int belowBlue;
                        // Neighbours in the margin count too; at the picture's last row or column the
                        // pixel is compared with itself.
                        if (row + 1 < readHeight && col + 1 < readWidth) {
                            int rightPixel = EditorEngine.pixelsA[row * readWidth + (col + 1)];
                            rightRed = rightPixel >> 16 & 0xff;
                            rightGreen = rightPixel >> 8 & 0xff;
                            rightBlue = rightPixel & 0xff;
                            int belowPixel = EditorEngine.pixelsA[(row + 1) * readWidth + col];
                            belowRed = belowPixel >> 16 & 0xff;
                            belowGreen = belowPixel >> 8 & 0xff;
                            belowBlue = belowPixel & 0xff;
                        } else {
                            belowRed = red;
                            rightRed = red;
                            belowGreen = green;
                            rightGreen = green;
                            belowBlue = blue;
                            rightBlue = blue;
                        }
                        double rightDistSq = (keyRed - rightRed) * (keyRed - rightRed) + (keyGreen - rightGreen) * (keyGreen - rightGreen) + (keyBlue - rightBlue) * (keyBlue - rightBlue);
                        double belowDistSq = (keyRed - belowRed) * (keyRed - belowRed) + (keyGreen - belowGreen) * (keyGreen - belowGreen) + (keyBlue - belowBlue) * (keyBlue - belowBlue);
                        double rightDist = Math.sqrt(rightDistSq);
                        double belowDist = Math.sqrt(belowDistSq);
                        int alpha;
                        // Example with a white key: a neighbour of (220, 220, 220) lies about 60.6
                        // away, within 61, so the pixel becomes transparent and hasAlpha is set.
                        if (!(rightDist <= 61.0) && !(belowDist <= 61.0)) {
                            alpha = 255;
                        } else {
                            alpha = 0;
                            this.hasAlpha = true;
                        }
                        EditorEngine.pixelsB[row * readWidth + col] = alpha << 24 | red << 16 | green << 8 | blue;
                    }
                }
                // pixelsB uses the same stride as pixelsA, and the offset skips the margin so only
                // the tile itself is written.
                this.buffer.getGraphics().drawRGB(EditorEngine.pixelsB, topMargin * readWidth + leftMargin, readWidth, x, y, readWidth - leftMargin - rightMargin, readHeight - topMargin - bottomMargin, true);
            }
        }
        EditorEngine.progress = 0;
    }

    public void drawDots(int[][] points, Graphics graphics, boolean toBuffer) {
        graphics.setColor(this.brushColor);
        // The count is fixed at 50 when pathFull is set. Index 0 is never drawn. After 50 points
        // the view refreshes and the counter goes back to 1.
        for (int i = 1; i < (this.editor.pathFull ? 50 : this.editor.pathPointCount); i++) {
            try {
                // Into the buffer, this class's fillRect plots a square one pixel larger each way
                // in brushColor; on screen graphics.fillRect is used. points[0] holds x values and
                // points[1] y values.
                if (toBuffer) {
                    fillRect(points[0][i] - (this.brushSize / 2), points[1][i] - (this.brushSize / 2), this.brushSize, this.brushSize);
                } else {
                    graphics.fillRect(points[0][i] - (this.brushSize / 2), points[1][i] - (this.brushSize / 2), this.brushSize, this.brushSize);
                }
            } catch (Exception e) {
            }
            // Yielding after each point lets other threads run during long paths.
            Thread.yield();
        }
        System.gc();
        if (this.editor.pathPointCount >= 50) {
            refresh();
            this.editor.pathPointCount = 1;
        }
    }

    /**
     * Works like drawDots, but the points, in image pixels, are mapped to screen pixels like the
     * cursor and the brush is shrunk by scale; scaled views shift each point by 1. Example: brush
     * 6 at scale 2.0 draws a 3-pixel square.
     */
    public void drawPoints(int[][] points, Graphics graphics, boolean toBuffer) {
        graphics.setColor(this.brushColor);
        for (int i = 1; i < (this.editor.pathFull ? 50 : this.editor.pathPointCount); i++) {
            try {
                if (this.editor.normalView) {
                    short x = (short) (this.originX + (int) ((points[0][i] - this.cropX) / this.scale) + (this.scale != 1.0f ? 1 : 0));
                    short y = (short) (this.originY + (int) ((points[1][i] - this.cropY) / this.scale) + (this.scale != 1.0f ? 1 : 0));
                    if (toBuffer) {
                        fillRect(x - (int) (this.brushSize / this.scale) / 2, y - (int) (this.brushSize / this.scale) / 2, (int) (this.brushSize / this.scale), (int) (this.brushSize / this.scale));
                    } else {
                        graphics.fillRect(x - (int) (this.brushSize / this.scale) / 2, y - (int) (this.brushSize / this.scale) / 2, (int) (this.brushSize / this.scale), (int) (this.brushSize / this.scale));
                    }
                } else {
                    // Rotated mapping: screen x runs leftward from maxWidth - 1 along image y, and
                    // screen y follows image x.
                    int x = (short) (this.maxWidth - 1 - (int) ((points[1][i] - this.cropY) / this.scale)) + (this.scale != 1.0f ? 1 : 0);
                    int y = (short) (this.originY + (int) ((points[0][i] - this.cropX) / this.scale)) + (this.scale != 1.0f ? 1 : 0);
                    if (toBuffer) {
                        fillRect(x - (int) (this.brushSize / this.scale) / 2, y - (int) (this.brushSize / this.scale) / 2, (int) (this.brushSize / this.scale), (int) (this.brushSize / this.scale));
                    } else {
                        graphics.fillRect(x - (int) (this.brushSize / this.scale) / 2, y - (int) (this.brushSize / this.scale) / 2, (int) (this.brushSize / this.scale), (int) (this.brushSize / this.scale));
                    }
                }
            } catch (Exception e) {
            }
            Thread.yield();
        }
        System.gc();
        if (this.editor.pathPointCount >= 50) {
            refresh();
            this.editor.pathPointCount = 1;
        }
    }

    /**
     * Both ranges include their end, so w 4 gives 5 columns; pixels outside the buffer are skipped
     * through the caught exceptions.
     */
    public void fillRect(int x, int y, int w, int h) {
        for (int px = x; px <= x + w; px++) {
            for (int py = y; py <= y + h; py++) {
                try {
                    Image.setPixelColor(this.buffer, px, py, this.brushColor);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Turns the text box into a layer: the box is made square with side max(maxWidth, height), the
     * layer is sized to it and cleared to 0, the text is painted in, and the layer is activated
     * with alpha. useImage is set after the reset, and rotateSelection reads it. Example: text 60
     * wide and 20 high gives a 60 by 60 layer.
     */
    public byte makeStamp() {
        try {
            this.textBox.maxWidth = this.textBox.maxWidth > this.textBox.height ? this.textBox.maxWidth : this.textBox.height;
            this.textBox.height = this.textBox.maxWidth;
            this.layer.setSize(this.textBox.maxWidth, this.textBox.height);
            for (int i = 0; i < this.textBox.maxWidth; i++) {
                for (int j = 0; j < this.textBox.height; j++) {
                    Image.setPixelColor(this.layer.buffer, i, j, 0);
                }
            }
            this.textBox.paint(this.layer.buffer.getGraphics(), (short) 0, (short) 0);
            this.layer.hasAlpha = true;
            this.layer.setActive(true);
            this.textBox.reset();
            this.textBox.useImage = true;
            // Returns the worker state for success or failure.
            return CommandDispatcher.STATE_DONE;
        } catch (Exception e) {
            return CommandDispatcher.STATE_FAILED;
        }
    }

    /**
     * Picks a base size for the picture from the editor's mode, always for the picture since
     * forceMain is true; other modes keep the current base. Example: mode 1 gives 160 by 120.
     */
    public void setScreenSize() {
        switch (this.editor.getMode()) {
            case 0:
                setBaseSize((short) 320, (short) 240, true);
                break;
            case 1:
                setBaseSize((short) 160, (short) 120, true);
                break;
            case 2:
                setBaseSize((short) 132, (short) 176, true);
                break;
            case 3:
                setBaseSize((short) 128, (short) 96, true);
                break;
            case 4:
                setBaseSize((short) 130, (short) 130, true);
                break;
            case 5:
                setBaseSize((short) 101, (short) 80, true);
                break;
            default:
                break;
        }
        // The chosen base size is passed to the engine through fallbackWidth and fallbackHeight.
        this.editor.fallbackWidth = this.baseWidth;
        this.editor.fallbackHeight = this.baseHeight;
    }

    /**
     * Sets pixels to 0xFFFFFF row by row, reporting progress from 0 toward 50 and stopping early
     * on cancel; a height of 0 does nothing.
     */
    public void clearToWhite() {
        for (int i = 0; i < this.height && !EditorEngine.worker.isCancelRequested(); i++) {
            EditorEngine.progress = (byte) ((i * 50) / this.height);
            for (int j = 0; j < this.width && !EditorEngine.worker.isCancelRequested(); j++) {
                Image.setPixelColor(this.buffer, j, i, 16777215);
            }
        }
    }

    /**
     * Mixes blankCanvasImage with the layer buffer tile by tile into the picture: each channel
     * moves from the canvas value toward the layer's by brushOpacity percent. Example: red 200 on
     * the canvas, 100 in the layer and opacity 25 give 175. Any exception requests a cancel.
     */
    public void blendImage() {
        try {
            // 1764 entries hold a 42 by 42 block, enough for a 40 by 40 tile.
            int[] layerPixels = new int[1764];
            int alpha = 255;
            short imageHeight = this.height;
            short imageWidth = this.width;
            for (int tileY = 0; tileY < imageHeight && !EditorEngine.worker.isCancelRequested(); tileY += 40) {
                for (int tileX = 0; tileX < imageWidth && !EditorEngine.worker.isCancelRequested(); tileX += 40) {
                    int tileWidth = tileX + 40 > imageWidth ? imageWidth - tileX : 40;
                    int tileHeight = tileY + 40 > imageHeight ? imageHeight - tileY : 40;
                    EditorEngine.blankCanvasImage.getRGB(EditorEngine.pixelsA, 0, tileWidth, tileX, tileY, tileWidth, tileHeight);
                    this.layer.buffer.getRGB(layerPixels, 0, tileWidth, tileX, tileY, tileWidth, tileHeight);
                    // Progress runs from 50 toward 100 by tile rows.
                    EditorEngine.progress = (byte) (50 + ((50 * tileY) / imageHeight));
                    for (int row = 0; row < tileHeight && !EditorEngine.worker.isCancelRequested(); row++) {
                        for (int col = 0; col < tileWidth && !EditorEngine.worker.isCancelRequested(); col++) {
                            int src = EditorEngine.pixelsA[(row * tileWidth) + col];
                            int dst = layerPixels[(row * tileWidth) + col];
                            int srcRed = (src & 0xff0000) >> 16;
                            int dstRed = (dst & 0xff0000) >> 16;
                            int srcGreen = (src & 0xff00) >> 8;
                            int dstGreen = (dst & 0xff00) >> 8;
                            int srcBlue = src & 0xff;
                            int dstBlue = dst & 0xff;
                            int nRed = srcRed + ((dstRed - srcRed) * this.editor.brushOpacity) / 100;
                            // Results are clamped to 0 to 255, which matters only for opacity
                            // outside 0 to 100.
                            int red = nRed > 255 ? 255 : nRed < 0 ? 0 : nRed;
                            int nGreen = srcGreen + ((dstGreen - srcGreen) * this.editor.brushOpacity) / 100;
                            int green = nGreen > 255 ? 255 : nGreen < 0 ? 0 : nGreen;
                            int nBlue = srcBlue + ((dstBlue - srcBlue) * this.editor.brushOpacity) / 100;
                            int blue = nBlue > 255 ? 255 : nBlue < 0 ? 0 : nBlue;
                            // Packs alpha, red, green and blue as ARGB, with alpha kept at 255.
                            EditorEngine.pixelsB[(row * tileWidth) + col] = ((((alpha << 8) | red) << 8) | green) << 8 | blue;
                        }
                    }
                    this.buffer.getGraphics().drawRGB(EditorEngine.pixelsB, 0, tileWidth, tileX, tileY, tileWidth, tileHeight, true);
                }
            }
        } catch (Exception e) {
            EditorEngine.worker.requestCancel();
        }
    }
}
