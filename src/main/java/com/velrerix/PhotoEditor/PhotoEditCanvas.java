package com.velrerix.PhotoEditor;

import com.siemens.mp.lcdui.Image;

import javax.microedition.lcdui.Graphics;

class PhotoEditCanvas extends ImageBuffer {
    short viewWidth = 0;
    short viewHeight = 0;
    int background;
    int brushSize;
    WrappedText cursor;
    short cursorX;
    short cursorY;
    private EditorEngine editor;
    boolean lineMode;
    ImageRotator layer;
    float zoom;
    short anchorX;
    short anchorY;
    short selX;
    short selY;
    short selWidth;
    short selHeight;
    int brushColor;

    public PhotoEditCanvas(EditorEngine engine) {
        super(engine);
        this.editor = engine;
        try {
            this.layer = new ImageRotator(engine);
            this.cursor = new WrappedText(engine, (short) 20, engine.titleFont);
        } catch (Exception unused) {
        }
    }

    void setBrushSize(int newSize) {
        this.brushSize = newSize;
    }

    void setBrushColor(int i) {
        this.brushColor = i;
    }

    public boolean isActive() {
        return super.isActive() && this.layer.isActive();
    }

    private synchronized void applyOrientation(byte b, boolean z, boolean z2) {
        this.editor.lowQuality = z;
        super.setMode(b);
        if (z2) {
            this.layer.setScale(getScale());
        } else {
            this.layer.setMode((byte) 1);
        }
        this.layer.redraw();
        refresh();
    }

    public synchronized void setOrientation(byte b, boolean z) {
        applyOrientation(b, z, true);
    }

    public synchronized boolean isLandscape() {
        return this.editor.lowQuality;
    }

    public synchronized void refresh() {
        computeLayout();
        ensureVisible();
        markDirty();
    }

    void computeLayout() {
        // Visible region in image pixels: the screen size times scale, with width and height
        // swapped when lowQuality is off.
        this.viewWidth = (short) (this.scale * (this.editor.lowQuality ? EditorEngine.THUMB_MAX_WIDTH : EditorEngine.THUMB_MAX_HEIGHT));
        this.viewHeight = (short) (this.scale * (this.editor.lowQuality ? EditorEngine.THUMB_MAX_HEIGHT : EditorEngine.THUMB_MAX_WIDTH));
        short shownWidth = this.width;
        short shownHeight = this.height;
        // Image size in screen pixels. At scale 1 the values are left as they are so no rounding
        // happens.
        if (this.scale != 1.0f) {
            shownWidth = (short) (shownWidth / this.scale);
            shownHeight = (short) (shownHeight / this.scale);
        }
        // When lowQuality is off the image lies rotated on screen, so its width runs along the
        // screen height.
        if (!this.editor.lowQuality) {
            short swap = shownWidth;
            shownWidth = shownHeight;
            shownHeight = swap;
        }
        // An image narrower than the screen is centred. Example: screen width 132 and image width
        // 100 give originX 16 and maxWidth 116.
        if (shownWidth < EditorEngine.THUMB_MAX_WIDTH) {
            this.originX = (short) ((EditorEngine.THUMB_MAX_WIDTH - shownWidth) / 2);
            this.maxWidth = (short) (this.originX + shownWidth);
        } else {
            this.originX = 0;
            this.maxWidth = EditorEngine.THUMB_MAX_WIDTH;
        }
        if (shownHeight < EditorEngine.THUMB_MAX_HEIGHT) {
            this.originY = (short) ((EditorEngine.THUMB_MAX_HEIGHT - shownHeight) / 2);
            this.the_maxHeight = (short) (this.originY + shownHeight);
        } else {
            this.originY = 0;
            this.the_maxHeight = EditorEngine.THUMB_MAX_HEIGHT;
        }
        // Converts the drawn screen area back to image pixels, swapped back in rotated mode,
        // before the crop is clamped.
        short areaWidth = (short) ((this.maxWidth - this.originX) * this.scale);
        short areaHeight = (short) ((this.the_maxHeight - this.originY) * this.scale);
        if (!this.editor.lowQuality) {
            short swap = areaWidth;
            areaWidth = areaHeight;
            areaHeight = swap;
        }
        // Pulls the crop origin back when it would show past the right or bottom edge of the
        // image.
        if (this.width - this.cropX < areaWidth) {
            this.cropX = (short) (this.width - areaWidth);
        }
        if (this.height - this.cropY < areaHeight) {
            this.cropY = (short) (this.height - areaHeight);
        }
    }

    public void update() {
        if (this.layer.isDirty()) {
            this.layer.render();
        }
        if (isDirty()) {
            render();
        }
    }

    public void render() {
        this.enabled = false;
        try {
            // consumeDirty() clears the flag first. A later isDirty() that is true means the image
            // changed during the pass, and the pass is dropped.
            if (consumeDirty() && this.width > 0 && this.height > 0) {
                Graphics graphics = this.previewImage.getGraphics();
                // Clears the whole screen to white, then clips to the image area so that only the
                // image rectangle is painted.
                graphics.setClip(0, 0, EditorEngine.THUMB_MAX_WIDTH, EditorEngine.THUMB_MAX_HEIGHT);
                graphics.setColor(-1);
                if (!isDirty()) {
                    graphics.fillRect(0, 0, EditorEngine.THUMB_MAX_WIDTH, EditorEngine.THUMB_MAX_HEIGHT);
                    graphics.setClip(this.originX, this.originY, this.maxWidth - this.originX, this.the_maxHeight - this.originY);
                    if (this.editor.recordMode) {
                        this.editor.canvas.drawCheckerboard(graphics, 0, 0, EditorEngine.THUMB_MAX_WIDTH, EditorEngine.THUMB_MAX_HEIGHT);
                    }
                    if (this.scale == 1.0f) {
                        if (this.editor.lowQuality) {
                            // At scale 1 one drawRegion call is enough. Transform 5 rotates the
                            // region for the rotated view, and its x is chosen so the region ends
                            // at maxWidth.
                            graphics.drawRegion(this.buffer, this.cropX, this.cropY, this.width - this.cropX, this.height - this.cropY, 0, this.originX, this.originY, 20);
                        } else {
                            graphics.drawRegion(this.buffer, this.cropX, this.cropY, this.width - this.cropX, this.height - this.cropY, 5, this.maxWidth - (this.height - this.cropY), this.originY, 20);
                        }
                    } else {
                        // scaled view: copy the image in blocks of at most 40x40 source pixels
                        short srcX = 0;
                        short srcY = 0;
                        int scaledWidth = 0;
                        int destX = this.originX;
                        int destY = this.originY;
                        // Source pixels per block side. The destination block covers 40/scale
                        // screen pixels, so it maps back to about 40 image pixels, which bounds
                        // reads into the shared pixelsA buffer. Example: scale 2.0 gives 20-pixel
                        // steps on screen, each reading 40x40 image pixels.
                        int stepX = (int) (40.0f / this.scale);
                        int stepY = (int) (40.0f / this.scale);
                        // Both loops end early once isDirty() turns true again, so a newer state
                        // discards this pass instead of waiting for it to finish.
                        for (int screenY = this.originY; screenY < this.the_maxHeight && !isDirty(); screenY += stepY) {
                            int tileHeight = screenY + stepY > this.the_maxHeight ? this.the_maxHeight - screenY : stepY;
                            // Progress in percent of the rows already drawn. With originY 10 and
                            // maxHeight 110, row 60 reports 50.
                            EditorEngine.initStage = (byte) (((screenY - this.originY) * 100) / (this.the_maxHeight - this.originY));
                            if (this.editor.lowQuality) {
                                // Portrait: screen rows follow image rows, so the source row
                                // offset comes from the screen row.
                                srcY = (short) (this.cropY + (screenY - this.originY) * this.scale);
                            } else {
                                // Rotated view: screen rows follow image columns, so the screen
                                // row sets the source x instead.
                                srcX = (short) (this.cropX + (screenY - this.originY) * this.scale);
                            }
                            for (int screenX = this.originX; screenX < this.maxWidth && !isDirty(); screenX += stepX) {
                                int tileWidth = screenX + stepX > this.maxWidth ? this.maxWidth - screenX : stepX;
                                int readWidth;
                                int readHeight;
                                if (this.editor.lowQuality) {
                                    srcX = (short) (this.cropX + (screenX - this.originX) * this.scale);
                                    // The block is clamped to the right and bottom image edges so
                                    // getRGB never reads outside the buffer.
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
                                    // Rotated view: screen x runs backwards along image y, so the
                                    // source y is taken from the right edge of this screen block.
                                    short rawSrcY = (short) (this.cropY + (this.maxWidth - screenX - tileWidth) * this.scale);
                                    srcY = rawSrcY < 0 ? (short) 0 : rawSrcY;
                                    srcX = srcX < 0 ? (short) 0 : srcX;
                                    int spanX = (int) (tileHeight * this.scale);
                                    // Block sizes from 38 up are rounded up to the full 40 so that
                                    // float truncation of size*scale does not leave one-pixel gaps
                                    // between blocks.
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
                                if (this.editor.lowQuality) {
                                    // Nearest-neighbour downsample: each target pixel takes the
                                    // source pixel at its index times scale; row stride readWidth.
                                    for (int row = 0; row < scaledHeight; row++) {
                                        for (int col = 0; col < scaledWidth; col++) {
                                            EditorEngine.pixelsB[(row * scaledWidth) + col] = EditorEngine.pixelsA[(((int) (row * this.scale)) * readWidth) + ((int) (col * this.scale))];
                                        }
                                    }
                                } else {
                                    // Rotated copy: output is filled one column at a time with
                                    // source rows walked bottom to top, which turns the block a
                                    // quarter turn to match the rotated screen.
                                    int outIndex = 0;
                                    for (int col = 0; col < scaledWidth; col++) {
                                        for (int row = scaledHeight - 1; row >= 0; row--) {
                                            EditorEngine.pixelsB[outIndex] = EditorEngine.pixelsA[(((int) (row * this.scale)) * readWidth) + ((int) (col * this.scale))];
                                            outIndex++;
                                        }
                                    }
                                }
                                if (this.editor.lowQuality) {
                                    // The offset skips leading rows and columns of pixelsB so only
                                    // the tileWidth x tileHeight part that fits the screen tile is
                                    // drawn, aligned to the end of the scaled block.
                                    this.previewImage.getGraphics().drawRGB(EditorEngine.pixelsB, ((scaledHeight - tileHeight) * scaledWidth) + (scaledWidth - tileWidth), scaledWidth, destX, destY, tileWidth, tileHeight, true);
                                    destX += scaledWidth;
                                } else {
                                    this.previewImage.getGraphics().drawRGB(EditorEngine.pixelsB, 0, scaledHeight, destX, destY, scaledHeight, scaledWidth, true);
                                    destX += scaledHeight;
                                }
                            }
                            // Each new row of blocks starts again at the left edge of the view.
                            destX = this.originX;
                            if (this.editor.lowQuality) {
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

    public synchronized void reset(boolean z) {
        super.reset();
        if (!z) {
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

    public synchronized void startDrawing(boolean z) {
        applySelection();
        this.lineMode = z;
        this.anchorX = this.cursorX;
        this.anchorY = this.cursorY;
        snapToAnchor(3);
        snapToAnchor(1);
    }

    public synchronized void clearAnchor() {
        this.anchorY = -1;
        this.anchorX = -1;
    }

    public boolean hasAnchor() {
        return this.anchorX >= 0 && this.anchorY >= 0;
    }

    public synchronized boolean isSelecting() {
        return hasAnchor() && !this.lineMode;
    }

    public synchronized void drag(short s, short s2, boolean z) {
        if (z || !this.layer.isActive2()) {
            super.setBase(s, s2);
        } else {
            this.layer.setBase(s, s2);
        }
    }

    public synchronized boolean isDirty(boolean z) {
        // True when the layer size differs from its base while the layer is active, or when the
        // main image size differs from its base in the other cases. z forces the main-image check
        // even while the layer is active.
        return !z && this.layer.isActive2() && (this.layer.width != this.layer.baseWidth || this.layer.height != this.layer.baseHeight)
                || !this.layer.isActive2() && (this.width != this.baseWidth || this.height != this.baseHeight)
                || z && this.layer.isActive2() && (this.width != this.baseWidth || this.height != this.baseHeight);
    }

    public synchronized void resize(short s, short s2) {
        Graphics graphics;
        int i;
        short s3 = this.width;
        short s4 = this.height;
        // Only a size change that succeeded fills the newly exposed strips with the background
        // colour. Existing pixels are kept.
        if (setSize(s, s2)) {
            graphics = this.buffer.getGraphics();
            graphics.setClip(0, 0, this.width, this.height);
            graphics.setColor(this.background);
            if (s3 < this.width) {
                // New columns to the right of the old width are filled over the full buffer
                // height.
                graphics.fillRect(s3, 0, this.width - s3, this.buffer.getHeight());
            }
            if (s4 < this.height) {
                i = this.buffer.getWidth();
                graphics.fillRect(0, s4, i, this.height - s4);
            }
        }
    }

    int sign(int i) {
        return i > 0 ? 1 : i < 0 ? -1 : 0;
    }

    void drawLine(int i, int i2, int i3, int i4, int i5, int i6) {
        int i7 = i;
        int i8 = i2;
        int abs = Math.abs(i3 - i);
        int abs2 = Math.abs(i4 - i2);
        int sign = sign(i3 - i);
        int sign2 = sign(i4 - i2);
        int i9 = 0;
        Graphics graphics = this.buffer.getGraphics();
        // Steps along the longer axis. When dy is larger the axes are swapped and i9 records which
        // axis is the major one.
        if (abs2 > abs) {
            int i10 = abs;
            abs = abs2;
            abs2 = i10;
            i9 = 1;
        }
        // Bresenham stepping along the longer axis
        int i11 = (abs2 * 2) - abs;
        // The end point itself is never plotted, so a zero-length line draws nothing.
        for (int i12 = 0; i12 < abs; i12++) {
            EditorEngine.initStage = (byte) ((i12 * 100) / abs);
            // The centre pixel is set directly, and a brush-sized square is then filled around it.
            // Errors from the square are ignored so that edge points still get their centre pixel.
            Image.setPixelColor(this.buffer, i7, i8, i6);
            graphics.setColor(i6);
            try {
                graphics.fillRect(i7 - (i5 / 2), i8 - (i5 / 2), i5, i5);
            } catch (Exception unused) {
            }
            // Advances the minor axis whenever the error term becomes non-negative, and keeps it
            // within one major step.
            while (i11 >= 0) {
                i11 -= abs * 2;
                if (i9 == 1) {
                    i7 += sign;
                    continue;
                }
                i8 += sign2;
            }
            i11 += abs2 * 2;
            if (i9 == 1) {
                i8 += sign2;
            } else {
                i7 += sign;
            }
        }
        refresh();
    }

    public synchronized boolean setSize(short s, short s2) {
        // Sizes below 2 in either dimension are rejected and the state stays unchanged.
        if (s >= 2) {
            if (s2 >= 2 && super.setSize(s, s2)) {
                this.buffer.getGraphics().setClip(0, 0, this.width, this.height);
                // The crop resets to the origin, the cursor recentres and any anchor is dropped,
                // because the old positions may lie outside the new size.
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

    synchronized void commit(boolean z) {
        // z, or an inactive layer, commits the main image and drops the layer's pending swap.
        // Otherwise only the layer is committed.
        if (z || !this.layer.isActive2()) {
            this.layer.swapPending = false;
            blitToScreen();
        } else {
            this.swapPending = false;
            this.layer.blitToScreen();
        }
        // While the worker thread runs, both pending swaps are cleared whichever branch was taken.
        if (EditorEngine.worker.isCancelRequested()) {
            this.layer.swapPending = false;
            this.swapPending = false;
        }
    }

    synchronized void finishEdit() {
        if (this.layer.isActive2()) {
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

    synchronized boolean hasPending() {
        return this.layer.isActive2() || isChanged();
    }

    synchronized boolean isChanged() {
        return this.swapPending || this.layer.swapPending;
    }

    public void paintOverlay(Graphics graphics, int i, boolean z) throws Exception {
        this.editor.canvas.screenDrawn = false;
        try {
            graphics.drawImage(this.previewImage, 0, 0, 20);
        } catch (Exception unused) {
        }
        graphics.setClip(this.originX, this.originY, this.maxWidth - this.originX, this.the_maxHeight - this.originY);
        graphics.setColor(i);
        graphics.setStrokeStyle(1);
        short s;
        short s2;
        if (this.editor.lowQuality) {
            // Cursor in screen pixels. In rotated mode the image y runs right to left from
            // maxWidth-1 and the image x runs down.
            s = (short) (this.originX + (short) (int) ((this.cursorX - this.cropX) / this.scale));
            s2 = (short) (this.originY + (short) (int) ((this.cursorY - this.cropY) / this.scale));
        } else {
            s = (short) (this.maxWidth - 1 - (short) (int) ((this.cursorY - this.cropY) / this.scale));
            s2 = (short) (this.originY + (short) (int) ((this.cursorX - this.cropX) / this.scale));
        }
        // Priority of overlays: text being placed, then the floating layer, then the anchor line
        // or rectangle, then the base outline when z is set.
        if (this.cursor.hasText()) {
            graphics.drawRect(s, s2, this.cursor.maxWidth, this.cursor.height);
            this.cursor.paint(graphics, (short) s, (short) s2);
        } else if (this.layer.isActive2()) {
            if (this.editor.lowQuality) {
                try {
                    graphics.drawRegion(this.layer.previewImage, this.layer.originX, this.layer.originY, this.layer.maxWidth - this.layer.originX, this.layer.the_maxHeight - this.layer.originY, 0, s, s2, 20);
                } catch (Exception unused2) {
                }
                graphics.drawRect(s, s2, this.layer.maxWidth - this.layer.originX, this.layer.the_maxHeight - this.layer.originY);
            } else {
                try {
                    // In rotated mode the layer preview is drawn so that it ends at the cursor x,
                    // not starting from it.
                    graphics.drawRegion(this.layer.previewImage, this.layer.originX, this.layer.originY, this.layer.maxWidth - this.layer.originX, this.layer.the_maxHeight - this.layer.originY, 0, s - ((short) (this.layer.maxWidth - this.layer.originX)), s2, 20);
                } catch (Exception unused3) {
                }
                graphics.drawRect(s - ((short) (this.layer.maxWidth - this.layer.originX)), s2, this.layer.maxWidth - this.layer.originX, this.layer.the_maxHeight - this.layer.originY);
            }
        } else if (hasAnchor()) {
            if (this.editor.lowQuality) {
                if (this.lineMode) {
                    graphics.drawLine(this.originX + (short) (int) ((this.anchorX - this.cropX) / this.scale), this.originY + (short) (int) ((this.anchorY - this.cropY) / this.scale), s, s2);
                } else {
                    graphics.drawRect(this.originX + (short) (int) (((this.cursorX < this.anchorX ? this.cursorX : this.anchorX) - this.cropX) / this.scale),
                            this.originY + (short) (int) (((this.cursorY < this.anchorY ? this.cursorY : this.anchorY) - this.cropY) / this.scale),
                            (short) (int) (Math.abs(this.cursorX - this.anchorX) / this.scale), (short) (int) (Math.abs(this.cursorY - this.anchorY) / this.scale));
                }
            } else if (this.lineMode) {
                graphics.drawLine(this.maxWidth - 1 - (short) (int) ((this.anchorY - this.cropY) / this.scale), this.originY + (short) (int) ((this.anchorX - this.cropX) / this.scale), s, s2);
            } else {
                // Rotated rectangle: its left screen edge comes from the larger image y, because y
                // grows leftward.
                graphics.drawRect(this.maxWidth - 1 - (short) (int) (((this.cursorY > this.anchorY ? this.cursorY : this.anchorY) - this.cropY) / this.scale),
                        this.originY + (short) (int) (((this.cursorX < this.anchorX ? this.cursorX : this.anchorX) - this.cropX) / this.scale),
                        (short) (int) (Math.abs(this.cursorY - this.anchorY) / this.scale), (short) (int) (Math.abs(this.cursorX - this.anchorX) / this.scale));
            }
        } else if (z) {
            if (this.editor.lowQuality) {
                graphics.drawRect(this.originX, this.originY, (short) (int) (this.baseWidth / this.scale), (short) (int) (this.baseHeight / this.scale));
            } else {
                graphics.drawRect(this.maxWidth - 1 - (short) (int) (this.baseHeight / this.scale), this.originY, (short) (int) (this.baseHeight / this.scale), (short) (int) (this.baseWidth / this.scale));
            }
        }
        // The cross-hair is drawn with a solid stroke over the whole screen, so it stays visible
        // outside the image area.
        graphics.setStrokeStyle(0);
        graphics.setClip(0, 0, EditorEngine.THUMB_MAX_WIDTH, EditorEngine.THUMB_MAX_HEIGHT);
        graphics.drawLine(s, s2 + 3, s, s2 - 3);
        graphics.drawLine(s + 3, s2, s - 3, s2);
        this.editor.canvas.screenDrawn = true;
    }

    public synchronized void applySelection() {
        try {
            // A floating layer or pending text is committed and baked into the buffer at the
            // cursor. stopping is set before commit(true).
            if (this.layer.isActive2()) {
                this.editor.imageModified = true;
                commit(true);
                pasteAt(this.cursorX, this.cursorY);
            } else if (this.cursor.hasText()) {
                this.editor.imageModified = true;
                commit(true);
                this.cursor.paint(this.buffer.getGraphics(), this.cursorX, this.cursorY);
                refresh();
            }
            // The text cursor is always cleared, even when nothing was applied.
            this.cursor.reset();
        } catch (Exception unused) {
        }
    }

    public synchronized void pasteAt(short s, short s2) {
        // Same scale: a direct draw. Otherwise the layer is resampled by the ratio of the scales,
        // pixel by pixel.
        if (this.layer.getScale() == getScale()) {
            this.layer.drawTo(this.buffer.getGraphics(), s, s2);
        } else {
            float f = this.scale / this.layer.scale;
            short s3 = (short) (int) (this.layer.height * f);
            short s4 = (short) (int) (this.layer.width * f);
            for (int i = 0; i < s3; i++) {
                for (int i2 = 0; i2 < s4; i2++) {
                    EditorEngine.initStage = (byte) ((i * 100) / s3);
                    // Target pixels outside the image are skipped, as are source pixels outside
                    // the layer, so a paste may stick out past any edge.
                    if (s + i2 >= 0 && s + i2 < this.width && s2 + i >= 0 && s2 + i < this.height) {
                        int i3 = (int) (i / f);
                        int i4 = (int) (i2 / f);
                        if (i4 >= 0 && i4 < this.layer.width && i3 >= 0 && i3 < this.layer.height) {
                            int pixelColor = Image.getPixelColor(this.layer.buffer, i4, i3);
                            float f2 = (float) ((pixelColor >> 24) & 255);
                            // Pixels with alpha 0 leave the image unchanged. Otherwise out =
                            // dst*(1-a) + src*a; with alpha 128 a is about 0.5.
                            if (f2 > 0.0f) {
                                // alpha-blend the layer pixel over the image pixel
                                int pixelColor2 = Image.getPixelColor(this.buffer, s + i2, s2 + i);
                                float f3 = f2 / 255.0f;
                                float f4 = 1.0f - f3;
                                // The result is always stored fully opaque.
                                int i5 = 0xff000000 | (clampMix(f4, (pixelColor2 >> 16) & 255, f3, (pixelColor >> 16) & 255) << 16) | (clampMix(f4, (pixelColor2 >> 8) & 255, f3, (pixelColor >> 8) & 255) << 8) | clampMix(f4, pixelColor2 & 255, f3, pixelColor & 255);
                                Image.setPixelColor(this.buffer, s + i2, s2 + i, i5);
                            }
                        }
                    }
                }
            }
        }
        this.layer.setActive(false);
        refresh();
    }

    public synchronized void pasteLayer() {
        if (this.layer.isDone()) {
            clearAnchor();
            applySelection();
            centerView();
            this.layer.setActive(true);
        }
    }

    public void centerView() {
        short s;
        short s2;
        if (EditorEngine.THUMB_MAX_WIDTH > this.width) {
            s2 = (short) (this.width / 2);
        } else {
            // For an image larger than the screen, the cursor goes to the middle of the current
            // crop window rather than of the image.
            s2 = (short) (this.cropX + EditorEngine.THUMB_MAX_WIDTH / 2);
        }
        if (EditorEngine.THUMB_MAX_HEIGHT > this.height) {
            s = (short) (this.height / 2);
        } else {
            s = (short) (this.cropY + EditorEngine.THUMB_MAX_HEIGHT / 2);
        }
        setCursor(s2, s);
    }

    public synchronized void copySelection(boolean z) {
        if (!isSelecting()) {
            return;
        }
        applySelection();
        if (z) {
            commit(true);
        }
        updateSelectionRect();
        // z also commits first and erases the source area to the background. Otherwise the
        // selection is only copied into the layer.
        this.layer.copyRegion(this.buffer, this.selX, this.selY, this.selWidth, this.selHeight, this.background, z);
        this.layer.redraw();
        if (z) {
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

    synchronized void updateSelectionRect() {
        // Both corners are inclusive, so an anchor and a cursor at the same point give a 1x1
        // rectangle.
        this.selWidth = (short) (Math.abs(this.anchorX - this.cursorX) + 1);
        this.selHeight = (short) (Math.abs(this.anchorY - this.cursorY) + 1);
        this.selX = this.anchorX < this.cursorX ? this.anchorX : this.cursorX;
        this.selY = this.anchorY < this.cursorY ? this.anchorY : this.cursorY;
    }

    public synchronized void fillSelection(int i) {
        if (!isSelecting()) {
            return;
        }
        applySelection();
        EditorEngine.initStage = 0;
        commit(true);
        updateSelectionRect();
        this.layer.fillRegion(this.buffer, this.selX, this.selY, this.selWidth, this.selHeight, i);
        clearAnchor();
        refresh();
    }

    public synchronized void duplicateSelection() {
        if (!isSelecting()) {
            return;
        }
        updateSelectionRect();
        clearAnchor();
        // Crops the image to the selection: the selection is copied into the layer, the layer is
        // pasted at 0,0 and the image is then resized to the layer size.
        this.layer.copyRegion(this.buffer, this.selX, this.selY, this.selWidth, this.selHeight, this.background, false);
        this.layer.setActive(true);
        this.cropX = 0;
        this.cropY = 0;
        setCursor((short) 0, (short) 0);
        applySelection();
        resize(this.layer.width, this.layer.height);
        this.layer.setActive(false);
        this.layer.done = false;
        setOrientation(getMode(), isLandscape());
    }

    public synchronized void copyBackground() {
        if (!isSelecting()) {
            return;
        }
        updateSelectionRect();
        clearAnchor();
        int i = 0;
        // Copies the selection from blankCanvasImage to the top-left of the buffer, and stops as
        // soon as the worker runs. The resize only happens when the copy finished.
        while (i < this.selHeight && !EditorEngine.worker.isCancelRequested()) {
            EditorEngine.initStage = (byte) (50 + ((i * 50) / this.selHeight));
            for (int i2 = 0; i2 < this.selWidth && !EditorEngine.worker.isCancelRequested(); i2++) {
                Image.setPixelColor(this.buffer, i2, i, Image.getPixelColor(EditorEngine.blankCanvasImage, this.selX + i2, this.selY + i));
            }
            i++;
        }
        if (!EditorEngine.worker.isCancelRequested()) {
            resize(this.selWidth, this.selHeight);
            setOrientation(getMode(), isLandscape());
        }
    }

    public synchronized boolean transform(short s, short s2, short s3, short s4, short s5, short s6) {
        // All-zero parameters mean no change, and false is returned without touching pixels.
        if (s3 == 0 && s4 == 0 && s5 == 0 && s == 0 && s2 == 0 && s6 == 0) {
            return false;
        }
        if (this.layer.isActive2()) {
            // A layer with alpha is processed with the value 50 instead of 100.
            this.layer.adjustColors(0, 0, this.layer.width, this.layer.height, s, s2, s3, s4, s5, s6, this.layer.hasAlpha ? 50 : 100);
        } else if (isSelecting()) {
            updateSelectionRect();
            super.adjustColors(this.selX, this.selY, this.selWidth, this.selHeight, s, s2, s3, s4, s5, s6, 100);
        } else {
            super.adjustColors(0, 0, this.width, this.height, s, s2, s3, s4, s5, s6, 100);
        }
        return true;
    }

    public synchronized void transformFull(int i, int i2, int i3, int i4, int i5, int i6, int i7, int i8, int i9, int i10, int i11) {
        if (this.layer.isActive2()) {
            this.layer.applyKernel(0, 0, this.layer.width, this.layer.height, i, i2, i3, i4, i5, i6, i7, i8, i9, i10, i11, 100);
        } else if (isSelecting()) {
            updateSelectionRect();
            super.applyKernel(this.selX, this.selY, this.selWidth, this.selHeight, i, i2, i3, i4, i5, i6, i7, i8, i9, i10, i11, 100);
        } else {
            this.editor.markStart();
            super.applyKernel(0, 0, this.width, this.height, i, i2, i3, i4, i5, i6, i7, i8, i9, i10, i11, 100);
        }
    }

    public synchronized void invertSelection() {
        if (this.layer.isActive2()) {
            this.layer.solarize(0, 0, this.layer.width, this.layer.height, 100);
        } else if (isSelecting()) {
            updateSelectionRect();
            super.solarize(this.selX, this.selY, this.selWidth, this.selHeight, 100);
        } else {
            super.solarize(0, 0, this.width, this.height, 100);
        }
    }

    public synchronized void flipSelection() {
        if (this.layer.isActive2()) {
            this.layer.sepia(0, 0, this.layer.width, this.layer.height, 100);
        } else if (isSelecting()) {
            updateSelectionRect();
            super.sepia(this.selX, this.selY, this.selWidth, this.selHeight, 100);
        } else {
            super.sepia(0, 0, this.width, this.height, 100);
        }
    }

    public synchronized void sharpenSelection() {
        if (this.layer.isActive2()) {
            this.layer.negate(0, 0, this.layer.width, this.layer.height, 100);
        } else if (isSelecting()) {
            updateSelectionRect();
            super.negate(this.selX, this.selY, this.selWidth, this.selHeight, 100);
        } else {
            super.negate(0, 0, this.width, this.height, 100);
        }
    }

    public synchronized void applyGrayscale() {
        if (this.layer.isActive2()) {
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

    public synchronized void scaleImage(boolean z) {
        if (!z && this.layer.isActive2()) {
            this.layer.scaleToBase(this.layer.hasAlpha ? 50 : 100);
            this.layer.redraw();
        } else {
            scaleToBase(100);
            refresh();
        }
    }

    public synchronized void scaleToBase(int i) {
        short s = this.width;
        short s2 = this.height;
        setSize(this.baseWidth, this.baseHeight);
        // Ratios of the new size to the old size. Blocks are 40/ratio source pixels, capped at 40
        // target pixels so pixelsA and pixelsB are not overrun.
        float f = (float) this.width / s;
        float f2 = (float) this.height / s2;
        int i2 = (int) (40.0f * f);
        int i3 = (int) (40.0f * f2);
        int i4 = i2 > 40 ? 40 : i2;
        int i5 = i3 > 40 ? 40 : i3;
        for (int i6 = 0; i6 < this.height; i6 += i5) {
            EditorEngine.initStage = (byte) (i6 * 100 / this.height);
            for (int i7 = 0; i7 < this.width; i7 += i4) {
                int i8 = (int) (i7 / f);
                int i9 = (int) (i6 / f2);
                // One extra source pixel is read per block to cover truncation, clamped to the old
                // image edge.
                int i10 = (int) (i4 / f) + 1;
                int i11 = (int) (i5 / f2) + 1;
                if (i8 + i10 > s) {
                    i10 = s - i8;
                }
                if (i9 + i11 > s2) {
                    i11 = s2 - i9;
                }
                EditorEngine.blankCanvasImage.getRGB(EditorEngine.pixelsA, 0, i10, i8, i9, i10, i11);
                int i12 = i4;
                int i13 = i5;
                if (i7 + i4 > this.width) {
                    i12 = this.width - i7;
                }
                if (i6 + i5 > this.height) {
                    i13 = this.height - i6;
                }
                for (int i14 = 0; i14 < i13; i14++) {
                    for (int i15 = 0; i15 < i12; i15++) {
                        // Nearest neighbour: target offset times old/new size gives the source
                        // offset. Example: old width 200 and new width 100 sample every second
                        // pixel.
                        float f3 = (float) (i15 * s) / this.width;
                        float f4 = (float) (i14 * s2) / this.height;
                        EditorEngine.pixelsB[i14 * i12 + i15] = EditorEngine.pixelsA[(int) f4 * i10 + (int) f3];
                    }
                }
                this.buffer.getGraphics().drawRGB(EditorEngine.pixelsB, 0, i12, i7, i6, i12, i13, true);
            }
        }
    }

    public synchronized void saveResult() {
        try {
            if (this.layer.isActive2()) {
                this.layer.clearWhite();
                if (this.cursor.useImage) {
                    this.layer.drawTransformed(50, this.layer.width, this.layer.height, 0, 0);
                } else {
                    this.layer.drawTransformed(100, this.layer.width, this.layer.height, 0, 0);
                }
                // When either flag is set, width and height are swapped afterwards to match the
                // drawn result. Both flags are cleared at the end.
                if (this.editor.undoAvailable | this.editor.exportOk) {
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
                if (this.editor.undoAvailable | this.editor.exportOk) {
                    setSize(this.height, this.width);
                } else {
                    setSize(this.width, this.height);
                }
                refresh();
            }
            clearAnchor();
            this.editor.undoAvailable = false;
            this.editor.exportOk = false;
        } catch (Exception unused) {
        }
    }

    public synchronized void clearSelection() {
        if (this.layer.isActive2()) {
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

    public synchronized void tint() {
        if (this.layer.isActive2()) {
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

    public synchronized boolean findText(String str, int i, int i2) {
        applySelection();
        if (this.layer.loadImage(str, i, i2)) {
            this.layer.setActive(true);
            setCursor(this.cropX, this.cropY);
            this.layer.redraw();
            return true;
        }
        return false;
    }

    public synchronized void drawFrame() {
        try {
            commit(true);
            // The icon is tiled every 13 pixels along all four edges, and a corner icon is drawn
            // in each corner through mirror transforms.
            for (int i = 0; i < this.width; i += 13) {
                this.buffer.getGraphics().drawImage(this.editor.scratchImage, i, 0, 20);
                this.buffer.getGraphics().drawImage(this.editor.scratchImage, i, this.height - 13, 20);
            }
            for (int i2 = 0; i2 < this.height; i2 += 13) {
                this.buffer.getGraphics().drawImage(this.editor.scratchImage, 0, i2, 20);
                this.buffer.getGraphics().drawImage(this.editor.scratchImage, this.width - 13, i2, 20);
            }
            this.buffer.getGraphics().drawImage(this.editor.previewImage, 0, 0, 20);
            this.buffer.getGraphics().drawRegion(this.editor.previewImage, 0, 0, 26, 26, 2, this.width, 0, 24);
            this.buffer.getGraphics().drawRegion(this.editor.previewImage, 0, 0, 26, 26, 6, 0, this.height, 36);
            this.buffer.getGraphics().drawRegion(this.editor.previewImage, 0, 0, 26, 26, 3, this.width, this.height, 40);
            refresh();
        } catch (Exception unused) {
        }
    }

    public synchronized boolean loadImage(String str, int i, int i2) {
        boolean z = false;
        try {
            applySelection();
            z = super.loadImage(str, i, i2);
            refresh();
            this.swapPending = false;
        } catch (Exception unused) {
        }
        return z;
    }

    synchronized boolean setCursor(short s, short s2) {
        this.cursorX = s;
        this.cursorY = s2;
        return ensureVisible();
    }

    public boolean moveRight(byte b) {
        // The cursor is held in 0..width-1 and 0..height-1. Moves that would pass the edge stop at
        // it.
        if (this.cursorX + b < this.width - 1) {
            this.cursorX += b;
        } else {
            this.cursorX = (short) (this.width - 1);
        }
        return snapToAnchor(3);
    }

    public boolean moveLeft(byte b) {
        if (this.cursorX - b >= 0) {
            this.cursorX -= b;
        } else {
            this.cursorX = 0;
        }
        return snapToAnchor(2);
    }

    public boolean moveDown(byte b) {
        if (this.cursorY + b < this.height - 1) {
            this.cursorY += b;
        } else {
            this.cursorY = (short) (this.height - 1);
        }
        return snapToAnchor(1);
    }

    public boolean moveUp(byte b) {
        if (this.cursorY - b >= 0) {
            this.cursorY -= b;
        } else {
            this.cursorY = 0;
        }
        return snapToAnchor(0);
    }

    public boolean moveUpLeft(byte b) {
        if (this.cursorX - b >= 0 && this.cursorY - b >= 0) {
            this.cursorX -= b;
            this.cursorY -= b;
        } else if (this.cursorX - b < 0) {
            this.cursorX = 0;
        } else {
            this.cursorY = 0;
        }
        return ensureVisible();
    }

    public boolean moveDownRight(byte b) {
        if (this.cursorX + b < this.width - 1 && this.cursorY + b < this.height - 1) {
            this.cursorX += b;
            this.cursorY += b;
        } else if (this.cursorX + b >= this.width - 1) {
            this.cursorX = (short) (this.width - 1);
        } else {
            this.cursorY = (short) (this.height - 1);
        }
        return ensureVisible();
    }

    public boolean moveDownLeft(byte b) {
        if (this.cursorX - b >= 0 && this.cursorY + b < this.height - 1) {
            this.cursorX -= b;
            this.cursorY += b;
        } else if (this.cursorX - b < 0) {
            this.cursorX = 0;
        } else {
            this.cursorY = (short) (this.height - 1);
        }
        return ensureVisible();
    }

    public boolean moveUpRight(byte b) {
        if (this.cursorX + b < this.width - 1 && this.cursorY - b >= 0) {
            this.cursorX += b;
            this.cursorY -= b;
        } else if (this.cursorX + b >= this.width - 1) {
            this.cursorX = (short) (this.width - 1);
        } else {
            this.cursorY = 0;
        }
        return ensureVisible();
    }

    // scrolls the view so that the cursor stays visible; true if the view moved
    boolean ensureVisible() {
        short s = this.cropX;
        short s2 = this.cropY;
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
        return s != this.cropX || s2 != this.cropY;
    }

    // keeps a selection at least two pixels away from its anchor in the moved direction
    boolean snapToAnchor(int i) {
        // Only for a selection rectangle. Line mode may reach zero length. i encodes the move: 0
        // up, 1 down, 2 left, 3 right.
        if (hasAnchor() && !this.lineMode) {
            switch (i) {
                case 0:
                    if (Math.abs(this.cursorY - this.anchorY) < 2) {
                        // The cursor jumps two pixels the way it moved, or to the other side of
                        // the anchor when that would leave the image.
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

    void setZoom(float f) {
        this.zoom = f;
    }

    void applyWarp(boolean z, int i, javax.microedition.lcdui.Image image) throws Exception {
        try {
            // Progress share per triangle: 25 spread over four triangles per grid cell. With 5
            // cells each step is 1, because of integer division.
            int i2 = 25 / (4 * this.editor.selectedColumn);
            for (int i3 = 0; i3 < this.editor.selectedColumn && !EditorEngine.worker.isCancelRequested(); i3++) {
                // z swaps the start and end points of each cell so that the warp can run either
                // way.
                int i4 = z ? this.editor.gridCells[i3][0] : this.editor.gridCells[i3][2];
                int i5 = z ? this.editor.gridCells[i3][1] : this.editor.gridCells[i3][3];
                int i6 = z ? this.editor.gridCells[i3][2] : this.editor.gridCells[i3][0];
                int i7 = z ? this.editor.gridCells[i3][3] : this.editor.gridCells[i3][1];
                setZoom((float) this.editor.gridCells[i3][4]);
                int abs = Math.abs(i6 - i4);
                int abs2 = Math.abs(i7 - i5);
                // The segment length scaled by i percent. The displaced point lies along the
                // scaled vertical offset and the remaining horizontal offset.
                int sqrt = (int) (((float) Math.sqrt((abs * abs) + (abs2 * abs2))) * i / 100.0f);
                int i8 = (abs2 * i) / 100;
                float f = (float) Math.sqrt((sqrt * sqrt) - (i8 * i8));
                int i9 = i4 < i6 ? i4 + (int) f : i4 - (int) f;
                int i10 = i5 < i7 ? i5 + i8 : i5 - i8;
                clearAnchor();
                // Radius of the affected square: the displacement length times the cell zoom,
                // clamped to the image below.
                int sqrt3 = (int) (((float) Math.sqrt(((i9 - i4) * (i9 - i4)) + ((i10 - i5) * (i10 - i5)))) * this.zoom);
                int i11 = i4 - sqrt3;
                int i12 = i5 - sqrt3;
                int i13 = i4 + sqrt3;
                int i14 = i5 + sqrt3;
                int i15 = i11 < 0 ? 0 : i11;
                int i16 = i12 < 0 ? 0 : i12;
                int i17 = i13 >= this.width ? this.width - 1 : i13;
                int i18 = i14 >= this.height ? this.height - 1 : i14;
                if (z) {
                    commit(z);
                } else {
                    this.layer.blitToScreen();
                }
                if (!EditorEngine.worker.isCancelRequested()) {
                    // The square is split into four parts around the centre, each mapped so that
                    // the centre moves to the displaced point.
                    warpTriangle(i15, i16, i15, i16, i15, i5, i4 - i15, 0.0f, i9 - i15, i10 - i5, i4 - i15, i5 - i16, EditorEngine.initStage, image, i2);
                }
                if (!EditorEngine.worker.isCancelRequested()) {
                    warpTriangle(i4, i16, i4, i16, i9, i10, i17 - i4, 0.0f, i17 - i9, i5 - i10, i17 - i4, i5 - i16, EditorEngine.initStage, image, i2);
                }
                if (!EditorEngine.worker.isCancelRequested()) {
                    warpTriangle(i15, i5, i15, i5, i15, i18, i9 - i15, i10 - i5, i4 - i15, 0.0f, i4 - i15, i18 - i5, EditorEngine.initStage, image, i2);
                }
                if (!EditorEngine.worker.isCancelRequested()) {
                    warpTriangle(i4, i5, i9, i10, i4, i18, i17 - i9, i5 - i10, i17 - i4, 0.0f, i17 - i4, i18 - i5, EditorEngine.initStage, image, i2);
                }
            }
        } catch (Exception e) {
            throw e;
        }
    }

    void applyImageEffect(javax.microedition.lcdui.Image image) throws Exception {
        try {
            EditorEngine.initStage = 0;
            if (!hasAnchor()) {
                return;
            }
            short s = this.cursorX;
            short s2 = this.cursorY;
            short s3 = this.anchorX;
            short s4 = this.anchorY;
            clearAnchor();
            // The affected square has a radius of the anchor-to-cursor distance times zoom,
            // centred on the cursor and clamped to the image.
            int sqrt = (int) (this.zoom * ((float) Math.sqrt(((s3 - s) * (s3 - s)) + ((s4 - s2) * (s4 - s2)))));
            int i = s - sqrt;
            int i2 = s2 - sqrt;
            int i3 = s + sqrt;
            int i4 = s2 + sqrt;
            if (i < 0) {
                i = 0;
            }
            if (i2 < 0) {
                i2 = 0;
            }
            if (i3 >= this.width) {
                i3 = this.width - 1;
            }
            if (i4 >= this.height) {
                i4 = this.height - 1;
            }
            commit(true);
            if (!EditorEngine.worker.isCancelRequested()) {
                // The last arguments give each part's start percent, 0, 25, 50 or 70, and its 25
                // percent span.
                warpTriangle(i, i2, i, i2, i, s2, s - i, 0.0f, s3 - i, s4 - s2, s - i, s2 - i2, 0, image, 25);
            }
            if (!EditorEngine.worker.isCancelRequested()) {
                warpTriangle(s, i2, s, i2, s3, s4, i3 - s, 0.0f, i3 - s3, s2 - s4, i3 - s, s2 - i2, 25, image, 25);
            }
            if (!EditorEngine.worker.isCancelRequested()) {
                warpTriangle(i, s2, i, s2, i, i4, s3 - i, s4 - s2, s - i, 0.0f, s - i, i4 - s2, 50, image, 25);
            }
            if (!EditorEngine.worker.isCancelRequested()) {
                warpTriangle(s, s2, s3, s4, s, i4, i3 - s3, s2 - s4, i3 - s, 0.0f, i3 - s, i4 - s2, 70, image, 25);
            }
            EditorEngine.initStage = 0;
            refresh();
        } catch (Exception e) {
            throw e;
        }
    }

    // maps a quad of the source image onto a rectangle of the target, column by column
    void warpTriangle(int i, int i2, float f, float f2, float f3, float f4, float f5, float f6, float f7, float f8, int i3, int i4, int i5, javax.microedition.lcdui.Image image, int i6) {
        try {
            // Divides by i3 and i4. A part of zero width has a single column, which takes no step;
            // a zero height gives an infinite step, but the inner loop still runs once with an
            // index of 0.
            float f14 = i3 == 0 ? 0.0f : 1.0f / i3;
            float f15 = 1.0f / i4;
            // Both loops are inclusive, so one extra column and row are written, which share edges
            // with the neighbouring parts.
            for (int i9 = 0; i9 <= i3 && !EditorEngine.worker.isCancelRequested(); i9++) {
                EditorEngine.initStage = (byte) (i5 + (i3 == 0 ? 0 : (i9 * i6) / i3));
                float f16 = i9 * f14;
                float f17 = f + (f5 * f16);
                float f18 = f2 + (f6 * f16);
                float f19 = f3 + (f7 * f16);
                float f20 = f4 + (f8 * f16);
                float f9 = f17;
                float f10 = f18;
                float f11 = (f19 - f17) * f15;
                float f12 = (f20 - f18) * f15;
                for (int i10 = 0; i10 <= i4 && !EditorEngine.worker.isCancelRequested(); i10++) {
                    int i8 = (int) f9;
                    int i7 = (int) f10;
                    // Source samples are clamped to the image so that displaced edges repeat the
                    // border pixels.
                    if (i8 < 0) {
                        i8 = 0;
                    }
                    if (i8 >= this.width) {
                        i8 = this.width - 1;
                    }
                    if (i7 < 0) {
                        i7 = 0;
                    }
                    if (i7 >= this.height) {
                        i7 = this.height - 1;
                    }
                    Image.setPixelColor(image, i + i9, i2 + i10, Image.getPixelColor(EditorEngine.blankCanvasImage, i8, i7));
                    f9 += f11;
                    f10 += f12;
                }
            }
        } catch (Exception unused) {
        }
    }

    public boolean isAtBottom() {
        if (this.editor.lowQuality) {
            if (((short) (int) (this.height / this.scale)) < EditorEngine.THUMB_MAX_HEIGHT) {
                // Reports when the cursor is within one palette icon height of the bottom of the
                // screen. In rotated mode the image x is measured against the screen height.
                if (((short) (int) (this.cursorY / this.scale)) > ((short) (int) (this.height / this.scale)) - this.editor.palette1Icon.getHeight()) {
                    return true;
                }
                return false;
            }
            if (this.cursorY - this.cropY > EditorEngine.THUMB_MAX_HEIGHT - this.editor.palette1Icon.getHeight()) {
                return true;
            }
            return false;
        }
        if (((short) (int) (this.width / this.scale)) < EditorEngine.THUMB_MAX_HEIGHT) {
            if (((short) (int) (this.cursorX / this.scale)) > ((short) (int) (this.width / this.scale)) - this.editor.palette1Icon.getHeight()) {
                return true;
            }
            return false;
        }
        if (this.cursorX - this.cropX > EditorEngine.THUMB_MAX_HEIGHT - this.editor.palette1Icon.getHeight()) {
            return true;
        }
        return false;
    }

    void drawCursor(Graphics graphics) {
        short s;
        short s2;
        if (this.editor.lowQuality) {
            s = (short) (int) (this.originX + (this.cursorX - this.cropX) / this.scale);
            s2 = (short) (int) (this.originY + (this.cursorY - this.cropY) / this.scale);
        } else {
            s = (short) (int) (this.maxWidth - 1 - (this.cursorY - this.cropY) / this.scale);
            s2 = (short) (int) (this.originY + (this.cursorX - this.cropX) / this.scale);
        }
        graphics.fillTriangle(s, s2, s - 4, s2 - 4, s + 4, s2 - 4);
    }

    // makes pixels whose right or lower neighbour is close to the given color transparent
    void applyGlow(int i, int i2, int i3, int i4, int i5) {
        for (int i6 = 0; i6 < i4 && !EditorEngine.worker.isCancelRequested(); i6 += 40) {
            EditorEngine.initStage = (byte) (50 + i6 * 50 / i4);
            for (int i7 = 0; i7 < i5 && !EditorEngine.worker.isCancelRequested(); i7 += 40) {
                int i8 = i7;
                int i9 = i6;
                // Each 40x40 tile is read with a one-pixel margin where the image allows it, so
                // that right and lower neighbours are available at tile edges.
                int i10 = i9 - 1 < 0 ? 0 : 1;
                int i11 = i8 - 1 < 0 ? 0 : 1;
                int i12 = i9 + 40 + 1 > this.width ? 0 : 1;
                int i13 = i8 + 40 + 1 > this.height ? 0 : 1;
                int i14 = i9 + 40 > this.width ? this.width - i9 : 40;
                int i15 = i8 + 40 > this.height ? this.height - i8 : 40;
                int i16 = i14 + (i10 + i12);
                int i17 = i15 + (i11 + i13);
                EditorEngine.blankCanvasImage.getRGB(EditorEngine.pixelsA, 0, i16, i9 - i10, i8 - i11, i16, i17);
                for (int i18 = i11; i18 < i17 - i13; i18++) {
                    for (int i19 = i10; i19 < i16 - i12; i19++) {
                        int i20 = EditorEngine.pixelsA[i18 * i16 + i19];
                        int red = i20 >> 16 & 0xff;
                        int green = i20 >> 8 & 0xff;
                        int blue = i20 & 0xff;
                        int i21;
                        int i22;
                        int i23;
                        int i24;
                        int i25;
                        int i26;
                        // Neighbours in the margin count too; at the picture's last row or column the
                        // pixel is compared with itself.
                        if (i18 + 1 < i17 && i19 + 1 < i16) {
                            int i27 = EditorEngine.pixelsA[i18 * i16 + (i19 + 1)];
                            i21 = i27 >> 16 & 0xff;
                            i22 = i27 >> 8 & 0xff;
                            i23 = i27 & 0xff;
                            int i28 = EditorEngine.pixelsA[(i18 + 1) * i16 + i19];
                            i24 = i28 >> 16 & 0xff;
                            i25 = i28 >> 8 & 0xff;
                            i26 = i28 & 0xff;
                        } else {
                            i24 = red;
                            i21 = red;
                            i25 = green;
                            i22 = green;
                            i26 = blue;
                            i23 = blue;
                        }
                        double d = (i - i21) * (i - i21) + (i2 - i22) * (i2 - i22) + (i3 - i23) * (i3 - i23);
                        double d2 = (i - i24) * (i - i24) + (i2 - i25) * (i2 - i25) + (i3 - i26) * (i3 - i26);
                        double sqrt = Math.sqrt(d);
                        double sqrt2 = Math.sqrt(d2);
                        int alpha;
                        // A colour distance of 61 or less in either neighbour makes the pixel
                        // fully transparent and sets hasAlpha.
                        if (!(sqrt <= 61.0) && !(sqrt2 <= 61.0)) {
                            alpha = 255;
                        } else {
                            alpha = 0;
                            this.hasAlpha = true;
                        }
                        EditorEngine.pixelsB[i18 * i16 + i19] = alpha << 24 | red << 16 | green << 8 | blue;
                    }
                }
                // Only the inner tile is written back, skipping the margin pixels.
                this.buffer.getGraphics().drawRGB(EditorEngine.pixelsB, i11 * i16 + i10, i16, i9, i8, i16 - i10 - i12, i17 - i11 - i13, true);
            }
        }
        EditorEngine.initStage = 0;
    }

    public void drawDots(int[][] iArr, Graphics graphics, boolean z) {
        graphics.setColor(this.brushColor);
        // The count is fixed at 50 when hasAudio is set. Index 0 is never drawn. After 50 points
        // the view refreshes and the counter goes back to 1.
        for (int i = 1; i < (this.editor.hasAudio ? 50 : this.editor.loadCount); i++) {
            try {
                if (z) {
                    fillRect(iArr[0][i] - (this.brushSize / 2), iArr[1][i] - (this.brushSize / 2), this.brushSize, this.brushSize);
                } else {
                    graphics.fillRect(iArr[0][i] - (this.brushSize / 2), iArr[1][i] - (this.brushSize / 2), this.brushSize, this.brushSize);
                }
            } catch (Exception unused) {
            }
            Thread.yield();
        }
        System.gc();
        if (this.editor.loadCount >= 50) {
            refresh();
            this.editor.loadCount = 1;
        }
    }

    public void drawPoints(int[][] iArr, Graphics graphics, boolean z) {
        graphics.setColor(this.brushColor);
        for (int i = 1; i < (this.editor.hasAudio ? 50 : this.editor.loadCount); i++) {
            try {
                if (this.editor.lowQuality) {
                    // Image-to-screen mapping as for the cursor, plus one pixel when scaled to
                    // offset truncation. The brush size is divided by scale.
                    short s = (short) (this.originX + (int) ((iArr[0][i] - this.cropX) / this.scale) + (this.scale != 1.0f ? 1 : 0));
                    short s2 = (short) (this.originY + (int) ((iArr[1][i] - this.cropY) / this.scale) + (this.scale != 1.0f ? 1 : 0));
                    if (z) {
                        fillRect(s - (int) (this.brushSize / this.scale) / 2, s2 - (int) (this.brushSize / this.scale) / 2, (int) (this.brushSize / this.scale), (int) (this.brushSize / this.scale));
                    } else {
                        graphics.fillRect(s - (int) (this.brushSize / this.scale) / 2, s2 - (int) (this.brushSize / this.scale) / 2, (int) (this.brushSize / this.scale), (int) (this.brushSize / this.scale));
                    }
                } else {
                    int i2 = (short) (this.maxWidth - 1 - (int) ((iArr[1][i] - this.cropY) / this.scale)) + (this.scale != 1.0f ? 1 : 0);
                    int i3 = (short) (this.originY + (int) ((iArr[0][i] - this.cropX) / this.scale)) + (this.scale != 1.0f ? 1 : 0);
                    if (z) {
                        fillRect(i2 - (int) (this.brushSize / this.scale) / 2, i3 - (int) (this.brushSize / this.scale) / 2, (int) (this.brushSize / this.scale), (int) (this.brushSize / this.scale));
                    } else {
                        graphics.fillRect(i2 - (int) (this.brushSize / this.scale) / 2, i3 - (int) (this.brushSize / this.scale) / 2, (int) (this.brushSize / this.scale), (int) (this.brushSize / this.scale));
                    }
                }
            } catch (Exception unused) {
            }
            Thread.yield();
        }
        System.gc();
        if (this.editor.loadCount >= 50) {
            refresh();
            this.editor.loadCount = 1;
        }
    }

    public void fillRect(int i, int i2, int i3, int i4) {
        // Inclusive bounds fill (w+1) x (h+1) pixels. Pixels off the buffer are skipped one by
        // one.
        for (int i5 = i; i5 <= i + i3; i5++) {
            for (int i6 = i2; i6 <= i2 + i4; i6++) {
                try {
                    Image.setPixelColor(this.buffer, i5, i6, this.brushColor);
                } catch (Exception unused) {
                }
            }
        }
    }

    public byte makeStamp() {
        try {
            // The stamp is made square from the larger side, cleared to fully transparent and
            // filled with the text, then becomes the active layer.
            this.cursor.maxWidth = this.cursor.maxWidth > this.cursor.height ? this.cursor.maxWidth : this.cursor.height;
            this.cursor.height = this.cursor.maxWidth;
            this.layer.setSize(this.cursor.maxWidth, this.cursor.height);
            for (int i = 0; i < this.cursor.maxWidth; i++) {
                for (int i2 = 0; i2 < this.cursor.height; i2++) {
                    Image.setPixelColor(this.layer.buffer, i, i2, 0);
                }
            }
            this.cursor.paint(this.layer.buffer.getGraphics(), (short) 0, (short) 0);
            this.layer.hasAlpha = true;
            this.layer.setActive(true);
            this.cursor.reset();
            this.cursor.useImage = true;
            // Returns the worker state for success or failure.
            return CommandDispatcher.STATE_DONE;
        } catch (Exception unused) {
            return CommandDispatcher.STATE_FAILED;
        }
    }

    public void setScreenSize() {
        switch (this.editor.getMode()) {
            case 0:
                drag((short) 320, (short) 240, true);
                break;
            case 1:
                drag((short) 160, (short) 120, true);
                break;
            case 2:
                drag((short) 132, (short) 176, true);
                break;
            case 3:
                drag((short) 128, (short) 96, true);
                break;
            case 4:
                drag((short) 130, (short) 130, true);
                break;
            case 5:
                drag((short) 101, (short) 80, true);
                break;
            default:
                break;
        }
        // The chosen base size is passed to the engine through lastCommandCode and lastResult.
        this.editor.fallbackWidth = this.baseWidth;
        this.editor.fallbackHeight = this.baseHeight;
    }

    public void clearToWhite() {
        for (int i = 0; i < this.height && !EditorEngine.worker.isCancelRequested(); i++) {
            EditorEngine.initStage = (byte) ((i * 50) / this.height);
            for (int i2 = 0; i2 < this.width && !EditorEngine.worker.isCancelRequested(); i2++) {
                Image.setPixelColor(this.buffer, i2, i, 16777215);
            }
        }
    }

    public void blendImage() {
        try {
            // The 42x42 capacity is room for one 40x40 tile.
            int[] iArr = new int[1764];
            int i = 255;
            short s = this.height;
            short s2 = this.width;
            for (int i2 = 0; i2 < s && !EditorEngine.worker.isCancelRequested(); i2 += 40) {
                for (int i3 = 0; i3 < s2 && !EditorEngine.worker.isCancelRequested(); i3 += 40) {
                    int i4 = i3 + 40 > s2 ? s2 - i3 : 40;
                    int i5 = i2 + 40 > s ? s - i2 : 40;
                    EditorEngine.blankCanvasImage.getRGB(EditorEngine.pixelsA, 0, i4, i3, i2, i4, i5);
                    this.layer.buffer.getRGB(iArr, 0, i4, i3, i2, i4, i5);
                    EditorEngine.initStage = (byte) (50 + ((50 * i2) / s));
                    for (int i6 = 0; i6 < i5 && !EditorEngine.worker.isCancelRequested(); i6++) {
                        for (int i7 = 0; i7 < i4 && !EditorEngine.worker.isCancelRequested(); i7++) {
                            int src = EditorEngine.pixelsA[(i6 * i4) + i7];
                            int dst = iArr[(i6 * i4) + i7];
                            int srcRed = (src & 0xff0000) >> 16;
                            int dstRed = (dst & 0xff0000) >> 16;
                            int srcGreen = (src & 0xff00) >> 8;
                            int dstGreen = (dst & 0xff00) >> 8;
                            int srcBlue = src & 0xff;
                            int dstBlue = dst & 0xff;
                            // Linear mix at brushOpacity percent: 0 keeps blankCanvasImage, 100
                            // takes the layer. Example: 100 and 200 at 25 give 125. The result is
                            // clamped and fully opaque.
                            int nRed = srcRed + ((dstRed - srcRed) * this.editor.brushOpacity) / 100;
                            int red = nRed > 255 ? 255 : nRed < 0 ? 0 : nRed;
                            int nGreen = srcGreen + ((dstGreen - srcGreen) * this.editor.brushOpacity) / 100;
                            int green = nGreen > 255 ? 255 : nGreen < 0 ? 0 : nGreen;
                            int nBlue = srcBlue + ((dstBlue - srcBlue) * this.editor.brushOpacity) / 100;
                            int blue = nBlue > 255 ? 255 : nBlue < 0 ? 0 : nBlue;
                            EditorEngine.pixelsB[(i6 * i4) + i7] = ((((i << 8) | red) << 8) | green) << 8 | blue;
                        }
                    }
                    this.buffer.getGraphics().drawRGB(EditorEngine.pixelsB, 0, i4, i3, i2, i4, i5, true);
                }
            }
        } catch (Exception unused) {
            // Any failure stops the worker so that the progress loops end.
            EditorEngine.worker.requestCancel();
        }
    }
}
