package com.velrerix.PhotoEditor.extended;

import com.siemens.mp.lcdui.Image;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

// Editing canvas: cursor, selection, layer overlay and filter operations on top of PhotoLayer.

class PhotoEditCanvas extends PhotoLayer {

    int seedX;
    int seedY;
    /**
     * Holds the value the bitmap actually returns after MARK_COLOR is written, so later
     * comparisons match whatever form the pixel is stored in.
     */
    int markedColor;
    /**
     * Holds the value read back after writing opaque black; findEmptyBlock counts pixels equal to
     * it as edge pixels.
     */
    int edgeColor;
    /**
     * Euclidean RGB distance limit for floodFill; a neighbour joins the run while its distance
     * from the seed colour is at or below this value.
     */
    int tolerance = 50;

    private AppController app;

    int fillColor;

    /**
     * Moves clamp this to 0..imageWidth-1 and 0..imageHeight-1.
     */
    short cursorX, cursorY;      // current cursor position in image coordinates
    short selWidth, selHeight;   // width/height of current selection region
    short selX, selY;            // top-left of current selection (image coordinates)
    short viewWidth  = 0;        // viewport width  in image pixels
    short viewHeight = 0;        // viewport height in image pixels

    /**
     * Both set to -1 means no anchor; hasAnchor needs both to be non-negative.
     */
    short anchorX, anchorY;
    /**
     * True draws a line from anchor to cursor; false treats anchor and cursor as corners of a
     * rectangle selection.
     */
    boolean lineMode;
    /**
     * Multiplies the anchor-to-cursor distance in the warp routines; resetImage sets it back to 1.
     */
    float warpFactor;

    int brushSize;
    int brushColor;

    SelectionArea selection;
    ImageEffect    layer;

    public PhotoEditCanvas(AppController app) {
        super(app);
        this.app = app;
        try {
            layer = new ImageEffect(app);
            // A failure here is swallowed, which leaves layer or selection null. isReady and the
            // overlay code would then throw.
            selection = new SelectionArea(app, (short) 20, app.boldFont);
        } catch (Exception e) {
        }
    }

    public boolean isReady() {
        // The canvas counts as ready only when the base image and the layer both are.
        return super.isActive() && layer.isActive();
    }

    /**
     * Stores the orientation before the layout runs, because computeLayout reads app.normalMode to
     * pick which screen side maps to image width.
     */
    private synchronized void applyOrientation(byte mode, boolean landscape, boolean isTransform) {
        app.normalMode = landscape;
        super.setScaleMode(mode);
        if (isTransform) {
            layer.setZoom(getZoom());
        } else {
            layer.setScaleMode((byte) 1);
        }
        // Commit the layer before updateView so the layer preview matches the new scale.
        layer.refresh();
        updateView();
    }

    public synchronized void setOrientation(byte mode, boolean landscape) {
        applyOrientation(mode, landscape, true);
    }

    public synchronized boolean isLandscape() {
        return this.app.normalMode;
    }

    public synchronized void updateView() {
        // Compute clip parameters for display
        computeLayout();
        // Adjust crop window so the cursor remains visible after any clip-size change
        keepCursorVisible();
        // Invalidates the cached preview so the next renderPreview rebuilds it.
        cancel();
    }

    void computeLayout() {
        // Compute viewport dimensions based on current zoom level
        viewWidth  = (short)(((this.app.normalMode ? AppController.thumbWidth : AppController.thumbHeight) * zoom));
        viewHeight = (short)(((this.app.normalMode ? AppController.thumbHeight : AppController.thumbWidth) * zoom));
        
        // Compute the clip rect to display the image at the current scaling mode inside the viewport, center on screen when image is smaller
        short drawW = imageWidth;
        short drawH = imageHeight;
        
        // Account for zoom level
        if (zoom != 1.0f) {
            // Size on screen in screen pixels. Example: a 640-wide image at zoom 2 takes 320
            // screen pixels.
            drawW = (short)(drawW / zoom);
            drawH = (short)(drawH / zoom);
        }
        
        // Apply rotation to the reported dimensions
        if (!this.app.normalMode) {
            // In portrait, image x runs down the screen and image y runs across it, so the
            // on-screen extents swap.
            short swap = drawW;
            drawW = drawH;
            drawH = swap;
        }
        
        // Center horizontally if the scaled width is less than screen width
        if (drawW < AppController.thumbWidth) {
            // Example: drawW 100 on a 132-wide screen gives clipX 16 and clipRight 116.
            clipX     = (short)((AppController.thumbWidth - drawW) / 2);
            clipRight = (short)(clipX + drawW);
        } else {
            clipX     = 0;
            clipRight = AppController.thumbWidth;
        }

        // Center vertically if the scaled height is less than screen height
        if (drawH < AppController.thumbHeight) {
            clipY      = (short)((AppController.thumbHeight - drawH) / 2);
            clipBottom = (short)(clipY + drawH);
        } else {
            clipY      = 0;
            clipBottom = AppController.thumbHeight;
        }

        // Compute visible area in original image coordinates
        short visibleW = (short)((clipRight - clipX) * zoom);
        short visibleH = (short)((clipBottom - clipY) * zoom);
        
        // Rotate dimensions if not in landscape mode
        if (!this.app.normalMode) {
            short swap = visibleW;
            visibleW = visibleH;
            visibleH = swap;
        }
        
        // Ensure crop position keeps the viewport inside the image bounds
        if (imageWidth - cropX < visibleW) {
            cropX = (short)(imageWidth - visibleW);
        }
        
        if (imageHeight - cropY < visibleH) {
            cropY = (short)(imageHeight - visibleH);
        }
    }

    public void renderPreview() {
        // Only rebuilds previews that have been invalidated; the layer is done first so it is
        // ready when the base draws.
        if (this.layer.isCancelled()) {
            this.layer.renderPreview();
        }
        
        if (isCancelled()) {
            super.renderPreview();
        }
    }

    public synchronized void resetImage(boolean keepLayer) {
        // Reset base canvas state
        super.reset();
        
        // Clear the layer unless it is to be kept
        if (!keepLayer) {
            layer.resetState();
        }
        
        // Reset fill color to white and zoom to default
        fillColor = 0xffffffff;
        warpFactor = 1;
        
        // Reset image dimensions (will be set properly by fillMargins)
        imageHeight = 0;
        // Zero both dimensions first so fillMargins sees the whole bitmap as newly exposed and
        // paints all of it with fillColor; setSize then reports a change.
        imageWidth = 0;
        // With imageWidth and imageHeight at 0, both margin strips cover the full bitmap, so this
        // clears it to white.
        fillMargins((short) bitmap.getWidth(), (short) bitmap.getHeight());
        
        // Refresh display to show changes
        this.app.clearPreviews();
        
        // Clears the cancel state that updateView and super.reset set, so the fresh image is not
        // treated as pending.
        consumeCancel();
    }

    public synchronized void startLine(boolean lineMode) {
        // Commits any floating layer or selection before a new anchor is taken, so the new shape
        // starts on flattened pixels.
        placeSelection();
        this.lineMode = lineMode;
        anchorX       = cursorX;
        anchorY       = cursorY;
        // Nudges the cursor 2 pixels right, then 2 down, so a new rectangle never starts with zero
        // width or height. This has no effect in line mode.
        snapToAnchor(3); // right
        snapToAnchor(1); // down
    }

    public synchronized void clearAnchor() {
        // Reset anchor point to -1, -1 (indicates no anchor is set)
        anchorX = -1;
        anchorY = -1;
    }

    public boolean hasAnchor() {
        // Return true if an anchor point is set
        return anchorX >= 0 && anchorY >= 0;
    }

    public synchronized boolean hasPendingShape() {
        // A rectangle selection exists only when an anchor is set outside line mode; the filters
        // use this to limit themselves to the selection.
        return hasAnchor() && !lineMode;
    }

    public synchronized void setDisplaySize(short width, short height, boolean baseOnly) {
        // Resize the layer if it has content, otherwise the base canvas
        if (!baseOnly && this.layer.isPending()) {
            this.layer.setDisplaySize(width, height);
        } else {
            super.setDisplaySize(width, height);
        }
    }

    public synchronized boolean isModified(boolean baseOnly) {
        // True when the active target's display size differs from its pixel size. With baseOnly
        // the base is checked even while the layer has content.
        return !baseOnly && this.layer.isPending() && (this.layer.imageWidth != this.layer.displayWidth || this.layer.imageHeight != this.layer.displayHeight) || 
               (!this.layer.isPending() && (this.imageWidth != this.displayWidth || this.imageHeight != this.displayHeight)) || 
               (baseOnly && this.layer.isPending() && (this.imageWidth != this.displayWidth || this.imageHeight != this.displayHeight));
    }

    /**
     * Grows or shrinks the image to the given size and paints only the newly uncovered right and
     * bottom strips with fillColor. Nothing is painted when the size does not change.
     */
    public synchronized void fillMargins(short width, short height) {
        // Resize and fill any newly exposed margin areas with fillColor.
        short prevWidth  = this.imageWidth;
        short prevHeight = this.imageHeight;
        
        // Update dimensions; only proceed with fill if size actually changed
        if (setSize(width, height)) {
            Graphics g = bitmap.getGraphics();
            g.setClip(0, 0, imageWidth, imageHeight);
            g.setColor(fillColor);
            
            // Fill newly exposed right strip
            if (prevWidth < imageWidth) {
                // The strip uses the full bitmap height so the bottom-right corner is covered too.
                // The clip keeps it inside the new image.
                g.fillRect(prevWidth, 0, imageWidth - prevWidth, bitmap.getHeight());
            }
            
            // Fill newly exposed bottom strip
            if (prevHeight < imageHeight) {
                g.fillRect(0, prevHeight, bitmap.getWidth(), imageHeight - prevHeight);
            }
        }
    }

    /**
     * Gives the step direction, 1, -1 or 0, for each axis of drawLine.
     */
    int sign(int v) {
        // Sign of v: 1, -1 or 0
        return v > 0 ? 1 : (v < 0 ? -1 : 0);
    }

    /**
     * Bresenham line from (x1,y1) toward (x2,y2), stamping a lineWidth square at each step. It
     * runs for dx steps, so the end point itself is not drawn, and a zero-length line draws
     * nothing.
     */
    void drawLine(int x1, int y1, int x2, int y2, int lineWidth, int color) {
        int error;
        int dx                             = Math.abs(x2 - x1);
        int dy                             = Math.abs(y2 - y1);
        int sx                             = sign(x2 - x1);
        int sy                             = sign(y2 - y1);
        boolean swapped                    = false;
        int tempInt;
        Graphics g                         = bitmap.getGraphics();
        // Makes dx the major axis, so the loop takes one step per pixel along the longer side;
        // swapped records which real axis that is.
        if (dy > dx) {
            tempInt = dx;
            dx      = dy;
            dy      = tempInt;
            swapped = true;
        }
        // Standard Bresenham decision term. Example: dx 10, dy 4 starts at -2, and the minor axis
        // steps when it reaches 0 or more.
        error = 2 * dy - dx;
        
        for (int i = 0; i < dx; i++) {
            // i is always below dx here, so there is no division by zero inside the loop.
            AppController.loadProgress = (byte)(i * 100 / dx);
            // Draw pixel at current position
            Image.setPixelColor(bitmap, x1, y1, color);
            g.setColor(color);
            
            // Derive brush rectangle from line width
            try {
                // Centres the square on the pixel. Example: width 5 covers x1-2 to x1+2.
                // Off-bitmap failures are ignored.
                g.fillRect(x1 - lineWidth / 2, y1 - lineWidth / 2, lineWidth, lineWidth);
            } catch (Exception e) {
            }
            
            // Advance along the minor axis
            while (error >= 0) {
                error -= 2 * dx;
                if (swapped) {
                    x1 += sx;
                } else {
                    y1 += sy;
                }
            }
            
            // Advance along the major axis
            error += 2 * dy;
            if (swapped) {
                y1 += sy;
            } else {
                x1 += sx;
            }
        }
        updateView();
    }

    public synchronized boolean setSize(short width, short height) {
        // Return immediately if dimensions are too small
        if (width < 2 || height < 2) {
            return false;
        }
        
        // Call parent's setSize to update bitmap
        if (super.setSize(width, height)) {
            // Set clip to full image bounds
            bitmap.getGraphics().setClip(0, 0, imageWidth, imageHeight);
            // A new size invalidates the old scroll position and any anchor, so both are reset
            // before the view is recomputed.
            cropX = 0;
            cropY = 0;
            
            // Center view on new image
            centerView();
            clearAnchor();
            updateView();
            
            return true;
        } else {
            return false;
        }
    }

    synchronized void finishEdit(boolean preserveLayer) {
        // preserveLayer, or an empty layer, snapshots the base image for undo. Otherwise the layer
        // takes the snapshot and the base is marked clean.
        if (preserveLayer || !this.layer.isPending()) {
            this.layer.dirty = false;
            draw();
        } else {
            this.dirty = false;
            this.layer.draw();
        }
        
        // If the operation was cancelled, clear both dirty flags
        if (AppController.stateThread.isCancelRequested()) {
            this.layer.dirty = false;
            this.dirty       = false;
        }
    }

    synchronized void undoEdit() {
        // Undo goes to whichever target last changed: the base image when no layer exists,
        // otherwise the layer's snapshot, or the layer is dropped if it was unedited.
        if (!this.layer.isPending()) {
            flip();
            updateView();
        } else if (this.layer.dirty) {
            // Flip between original and modified states
            this.layer.flip();
            this.layer.refresh();
        } else {
            this.layer.setPending(false);
        }
    }

    synchronized boolean hasEdits() {
        return this.layer.isPending() || isDirty();
    }

    synchronized boolean isDirty() {
        return dirty || this.layer.dirty;
    }

    public void paintOverlay(Graphics g, int cursorColor, boolean fullRedraw) throws Exception {
        // Marked false while drawing and true at the end, so a failed paint leaves infoDrawn
        // false.
        this.app.getEditorCanvas().infoDrawn = false;
        
        // Draw checkerboard background in Bluebox mode, under the keyed (see-through) pixels
        if (this.app.blueboxMode) {
            this.app.getEditorCanvas().drawCheckerboard(g, 0, 0, AppController.thumbWidth, AppController.thumbHeight);
        }
        
        // Draw the thumbnail preview
        try {
            // The anchor value 20 is TOP|LEFT.
            g.drawImage(thumbnail, 0, 0, Graphics.TOP | Graphics.LEFT);
        } catch (Exception e) {
        }
        
        // Set clip region to the canvas display area
        g.setClip(clipX, clipY, clipRight - clipX, clipBottom - clipY);
        
        // Set drawing color and line style
        g.setColor(cursorColor);
        g.setStrokeStyle(Graphics.DOTTED);
        
        short screenX;  // X position on screen (in pixels)
        short screenY;  // Y position on screen (in pixels)
        
        // Calculate screen position based on current orientation
        if (this.app.normalMode) {
            // In landscape mode, coordinates are direct with scaling
            screenX = (short)(clipX + (short)((cursorX - cropX) / this.zoom));
            screenY = (short)(clipY + (short)((cursorY - cropY) / this.zoom));
        } else {
            // In portrait mode, coordinates are rotated 90 degrees
            // This means: X = rightmost edge - rotated Y, Y = top + rotated X
            screenX = (short)(clipRight - 1 - (short)((cursorY - cropY) / this.zoom));
            screenY = (short)(clipY + (short)((cursorX - cropX) / this.zoom));
        }
        
        // Draw selection or layer preview
        if (this.selection.hasSelection()) {
            // Draw selection outline if we have a selection
            g.drawRect(screenX, screenY, selection.width, selection.height);
            selection.draw(g, screenX, screenY);
        } 
        else if (this.layer.isPending()) {
            // Draw layer preview if we have layer content
            if (this.app.normalMode) {
                // Draw layer preview in landscape mode
                try {
                    g.drawRegion(layer.thumbnail, 
                                layer.clipX, 
                                layer.clipY, 
                                layer.clipRight - layer.clipX, 
                                layer.clipBottom - layer.clipY, 
                                Sprite.TRANS_NONE, 
                                screenX, 
                                screenY, 
                                Graphics.TOP | Graphics.LEFT);
                } catch (Exception e) {
                    // Ignore drawing errors
                }
                // Draw bounding rectangle around the layer
                g.drawRect(screenX, screenY, 
                          layer.clipRight - layer.clipX, 
                          layer.clipBottom - layer.clipY);
            } else {
                // Draw layer preview in portrait mode, ending at the cursor
                try {
                    // In portrait the layer is drawn to the left of the cursor, so its right edge
                    // lines up with the cursor's rotated x.
                    g.drawRegion(layer.thumbnail, 
                                layer.clipX, 
                                layer.clipY, 
                                layer.clipRight - layer.clipX, 
                                layer.clipBottom - layer.clipY, 
                                Sprite.TRANS_NONE, 
                                screenX - (short)(layer.clipRight - layer.clipX), 
                                screenY, 
                                Graphics.TOP | Graphics.LEFT);
                } catch (Exception e) {
                    // Ignore drawing errors
                }
                // Draw bounding rectangle around the layer
                g.drawRect(screenX - (short)(layer.clipRight - layer.clipX), 
                          screenY, 
                          layer.clipRight - layer.clipX, 
                          layer.clipBottom - layer.clipY);
            }
        } 
        else if (hasAnchor()) {
            // Draw anchor point and potential shape
            if (this.app.normalMode) {
                // In landscape mode, draw anchor point and shape
                if (this.lineMode) {
                    // Draw line from anchor to cursor
                    g.drawLine(clipX + (short)((anchorX - cropX) / this.zoom), 
                             clipY + (short)((anchorY - cropY) / this.zoom), 
                             screenX, screenY);
                } else {
                    // Draw rectangle from anchor to cursor
                    g.drawRect(clipX + (short)(((cursorX < anchorX ? cursorX : anchorX) - cropX) / this.zoom), 
                             clipY + (short)(((cursorY < anchorY ? cursorY : anchorY) - cropY) / this.zoom), 
                             (short)(Math.abs(cursorX - anchorX) / this.zoom), 
                             (short)(Math.abs(cursorY - anchorY) / this.zoom));
                }
            } else {
                // In portrait mode, draw rotated shapes
                if (this.lineMode) {
                    // Draw rotated line from anchor to cursor
                    g.drawLine(clipRight - 1 - (short)((anchorY - cropY) / this.zoom), 
                             clipY + (short)((anchorX - cropX) / this.zoom), 
                             screenX, screenY);
                } else {
                    // Draw rotated rectangle from anchor to cursor
                    g.drawRect(clipRight - 1 - (short)(((cursorY > anchorY ? cursorY : anchorY) - cropY) / this.zoom), 
                             clipY + (short)(((cursorX < anchorX ? cursorX : anchorX) - cropX) / this.zoom), 
                             (short)(Math.abs(cursorY - anchorY) / this.zoom), 
                             (short)(Math.abs(cursorX - anchorX) / this.zoom));
                }
            }
        } 
        else if (fullRedraw) {
            // Draw full image bounds if requested (when no selection/anchor)
            if (this.app.normalMode) {
                // Draw image bounds in landscape mode
                g.drawRect(clipX, clipY, 
                          (short)(displayWidth / this.zoom), 
                          (short)(displayHeight / this.zoom));
            } else {
                // Draw rotated image bounds in portrait mode, right-aligned at the clip's edge
                g.drawRect(clipRight - 1 - (short)(displayHeight / this.zoom), clipY, 
                          (short)(displayHeight / this.zoom), 
                          (short)(displayWidth / this.zoom));
            }
        }
        
        // Reset drawing properties
        g.setStrokeStyle(Graphics.SOLID);
        // The crosshair is drawn after the clip is reset so it can reach past the image edge.
        g.setClip(0, 0, AppController.thumbWidth, AppController.thumbHeight);
        
        // Draw cursor crosshair
        g.drawLine(screenX, screenY + 3, screenX, screenY - 3);
        g.drawLine(screenX + 3, screenY, screenX - 3, screenY);
        
        this.app.getEditorCanvas().infoDrawn = true;
    }

    /**
     * Flattens a floating layer or pasted selection into the base bitmap at the cursor, then
     * always empties the selection. Errors are swallowed, so the selection may not reset on
     * failure.
     */
    public synchronized void placeSelection() {
        try {
            if (this.layer.isPending()) {
                // Finalize edit if there's layer content
                this.app.imageModified = true;
                // Snapshot the base first so the merge can be undone.
                finishEdit(true);
                blendAt(cursorX, cursorY);
            } else if (selection.hasSelection()) {
                // Draw selection content if we have a selection
                this.app.imageModified = true;
                finishEdit(true);
                selection.draw(bitmap.getGraphics(), cursorX, cursorY);
                updateView();
            }
            selection.reset();
        } catch (Exception e) {
        }
    }

    /**
     * Merges the layer into the base with its top-left corner at destX,destY. With equal zoom a
     * plain draw is used; otherwise the layer is resampled by nearest neighbour and alpha-blended
     * pixel by pixel.
     */
    public synchronized void blendAt(short destX, short destY) {
        int color;
        float zoomScale = 1;
        
        // Check if the layer has the same zoom as the main canvas
        if (this.layer.getZoom() == this.getZoom()) {
            // No scaling needed
            this.layer.drawCropped(bitmap.getGraphics(), destX, destY);
        } else {
            // Handle scaled blending
            zoomScale = this.zoom / this.layer.zoom;
            
            // Calculate scaled dimensions
            short scaledWidth = (short)(this.layer.imageWidth * zoomScale);
            short scaledHeight = (short)(this.layer.imageHeight * zoomScale);
            
            // Process each pixel with alpha blending
            for (int y = 0; y < scaledHeight; y++) {
                // scaledHeight is at least 1 inside the loop, so this cannot divide by zero.
                AppController.loadProgress = (byte)(y * 100 / scaledHeight);
                
                for (int x = 0; x < scaledWidth; x++) {
                    // Skip pixels that would go outside the destination canvas
                    if (destX + x < 0 || destX + x >= imageWidth ||
                        destY + y < 0 || destY + y >= imageHeight) {
                        continue;
                    }
                    
                    // Calculate source pixel coordinates (scaled)
                    int srcX = (int)(x / zoomScale);
                    int srcY = (int)(y / zoomScale);
                    
                    // Skip if source coordinates are invalid
                    if (srcX < 0 || srcX >= this.layer.imageWidth ||
                        srcY < 0 || srcY >= this.layer.imageHeight) {
                        continue;
                    }
                    
                    // Get source pixel color (from layer)
                    int srcColor = Image.getPixelColor(this.layer.bitmap, srcX, srcY);
                    float srcAlpha = ((srcColor >> 24) & 0xff);
                    
                    // Skip fully transparent pixels
                    if (srcAlpha <= 0) {
                        continue;
                    }
                    
                    // Get destination pixel color (from main bitmap)
                    int dstX = destX + x;
                    int dstY = destY + y;
                    int dstColor = Image.getPixelColor(bitmap, dstX, dstY);
                    
                    // Calculate alpha blend
                    float srcWeight = srcAlpha / 255.0f;
                    float dstWeight = 1.0f - srcWeight;
                    
                    // Alpha blend each color channel using integer color values
                    int blendR = blend(dstWeight, (dstColor >> 16) & 0xff, srcWeight, (srcColor >> 16) & 0xff);
                    int blendG = blend(dstWeight, (dstColor >> 8) & 0xff, srcWeight, (srcColor >> 8) & 0xff);
                    int blendB = blend(dstWeight, dstColor & 0xff, srcWeight, srcColor & 0xff);
                    
                    // Compose the final ARGB color value
                    color = 0xff000000 | (blendR << 16) | (blendG << 8) | blendB;
                    // Apply the blended color to the destination pixel
                    Image.setPixelColor(bitmap, dstX, dstY, color);
                }
            }
        }
        
        // Update the view after blending
        updateView();
        
        // Deactivate the layer
        this.layer.setPending(false);
    }

    public synchronized void confirmSelection() {
        // Applies only while the layer has an edit pending. The pasted content is reactivated at
        // the centre of the view.
        if (this.layer.isRendered()) {
            clearAnchor();
            placeSelection();
            centerView();
            this.layer.setPending(true);
        }
    }

    public void centerView() {
        short centerX, centerY;
        
        // In any scale mode other than 1 the whole image is on screen, so its midpoint is used. In
        // mode 1 the middle of the visible window is used on each axis larger than the screen.
        if (getZoomMode() != 1) {
            centerX = (short)(imageWidth / 2);
            centerY = (short)(imageHeight / 2);
        } else {
            if (AppController.thumbWidth > imageWidth) {
                // If viewport is wider than image, center horizontally on image
                centerX = (short)(imageWidth / 2);
            } else {
                // Otherwise center on visible portion
                centerX = (short)(cropX + AppController.thumbWidth / 2);
            }
            
            if (AppController.thumbHeight > imageHeight) {
                centerY = (short)(imageHeight / 2);
            } else {
                centerY = (short)(cropY + AppController.thumbHeight / 2);
            }
        }
        
        // Set the cursor to the calculated center position
        setCursorPosition(centerX, centerY);
    }

    /**
     * Copies the current rectangle into the layer, filled with fillColor if fillEnabled. Does
     * nothing unless a rectangle selection is pending.
     */
    public synchronized void fillSelection(boolean fillEnabled) {
        if (hasPendingShape()) {
            placeSelection();
            if (fillEnabled) {
                // A second snapshot is taken only when filling, because only then do the base
                // pixels change.
                finishEdit(true);
            }
            
            updateSelectionBounds();
            this.layer.drawImage(bitmap, selX, selY, selWidth, selHeight, fillColor, fillEnabled);
            this.layer.refresh();
            
            if (fillEnabled) {
                updateView();
            }
            
            clearAnchor();
        }
    }

    public synchronized void renderLayer() {
        // hasTransparency is the inherited flag set when pixels were marked transparent. A tinted
        // base goes through fillAndCopy so its transparency carries into the layer.
        if (!hasTransparency) {
            // If layer has no tint, simply copy main canvas to layer
            this.layer.drawImage(bitmap, (short)0, (short)0, imageWidth, imageHeight, fillColor, false);
        } else {
            // If layer has tint, set size and copy with blending
            this.layer.setSize(imageWidth, imageHeight);
            fillAndCopy(bitmap, this.layer.bitmap, imageWidth, imageHeight);
            this.layer.hasTransparency = true;
        }
        this.layer.rendered = true;
    }

    /**
     * Normalises anchor and cursor to a top-left corner and an inclusive size. Example: anchor
     * (10,5), cursor (4,9) gives x 4, y 5, width 7, height 5.
     */
    synchronized void updateSelectionBounds() {
        // Calculate selection dimensions
        selWidth = (short)(Math.abs(anchorX - cursorX) + 1);
        selHeight = (short)(Math.abs(anchorY - cursorY) + 1);
        
        // Set X position based on which anchor point is leftmost
        selX = anchorX < cursorX ? anchorX : cursorX;
        
        // Set Y position based on which anchor point is topmost
        selY = anchorY < cursorY ? anchorY : cursorY;
    }

    public synchronized void applyFill(int color) {
        if (hasPendingShape()) {
            placeSelection();
            AppController.loadProgress = 0;
            finishEdit(true);
            
            updateSelectionBounds();
            
            // Apply the specified fill color to the selected region
            this.layer.fillRegion(bitmap, selX, selY, selWidth, selHeight, color);
            
            clearAnchor();
            updateView();
        }
    }

    /**
     * Turns the selected rectangle into the whole image: copy it to the layer, merge it at 0,0,
     * then shrink the base to the layer size.
     */
    public synchronized void cropToSelection() {
        if (hasPendingShape()) {
            // Update selection bounds to ensure they're current
            updateSelectionBounds();
            
            // Clear the anchor point
            clearAnchor();
            
            // Extract the selected region to the layer
            this.layer.drawImage(bitmap, selX, selY, selWidth, selHeight, fillColor, false);
            
            // Activate the layer
            this.layer.setPending(true);
            
            // Reset crop position
            cropX = 0;
            cropY = 0;
            
            // Set cursor to top-left corner
            setCursorPosition((short)0, (short)0);
            
            // Place the selection onto the canvas
            placeSelection();
            
            // Fill margins with current fill color
            fillMargins(this.layer.imageWidth, this.layer.imageHeight);
            
            // Deactivate layer and reset its state
            this.layer.setPending(false);
            this.layer.rendered = false;
            
            // Update the view to reflect changes
            setOrientation(getZoomMode(), isLandscape());
        }
    }

    /**
     * Copies the selected rectangle from canvasBuffer into the top-left of the base, then shrinks
     * the base to it. Cancelling partway returns without resizing, leaving a partial copy.
     */
    public synchronized void copySourceRegion() {
        if (hasPendingShape()) {
            // Update selection bounds to ensure they're current
            updateSelectionBounds();
            
            // Clear the anchor point
            clearAnchor();
            
            // Copy pixels from the source image to our canvas
            for (int row = 0; row < selHeight; row++) {
                if (AppController.stateThread.isCancelRequested()) {
                    return;
                }
                
                // This pass reports 50 to 100 percent of progress.
                AppController.loadProgress = (byte)(50 + (50 * row / selHeight));
                
                for (int col = 0; col < selWidth; col++) {
                    if (AppController.stateThread.isCancelRequested()) {
                        return;
                    }
                    
                    // Get source pixel color
                    int pixelColor = Image.getPixelColor(AppController.canvasBuffer, selX + col, selY + row);
                    
                    // Set the pixel in our canvas
                    Image.setPixelColor(bitmap, col, row, pixelColor);
                }
            }
            
            if (!AppController.stateThread.isCancelRequested()) {
                // Fill margins with current fill color
                fillMargins(selWidth, selHeight);
                
                // Update the view to reflect changes
                setOrientation(getZoomMode(), isLandscape());
            }
        }
    }

    public synchronized boolean applyAdjustments(short brightness, short contrast, short red, short green, short blue, short saturation) {
        // All-zero parameters mean no change, so nothing is processed and false is returned.
        if (red == 0 && green == 0 && blue == 0 && brightness == 0 && contrast == 0 && saturation == 0) {
            return false;
        } else {
            // Determine which area to process based on current layer state
            if (this.layer.isPending()) {
                // Process the layer
                this.layer.applyAdjustments(0, 0, this.layer.imageWidth, this.layer.imageHeight, 
                               brightness, contrast, red, green, blue, saturation, 
                               this.layer.hasTransparency ? 50 : 100);
            } else if (hasPendingShape()) {
                // Process the selected region
                updateSelectionBounds();
                super.applyAdjustments(selX, selY, selWidth,
                               selHeight, brightness, contrast, red, green, blue, saturation, 100);
            } else {
                // Process the entire canvas
                super.applyAdjustments(0, 0, imageWidth, imageHeight, brightness, contrast, red, green, 
                               blue, saturation, 100);
            }

            // Return success
            return true;
        }
    }

    public synchronized void applyKernel(int k0, int k1, int k2, int k3, int k4, int k5, int k6, int k7, int k8,
            int divisor, int bias) {
        // Check if layer has content and apply convolution to layer if so
        if (this.layer.isPending()) {
            this.layer.applyConvolution(0, 0, this.layer.imageWidth, this.layer.imageHeight,
                    k0, k1, k2, k3, k4, k5, k6, k7, k8, divisor, bias, 100);
        } else {
            // Check if there's a pending shape selection
            if (hasPendingShape()) {
                // Update selection bounds
                updateSelectionBounds();
                // Apply convolution to selected area
                super.applyConvolution(selX, selY, selWidth, selHeight,
                        k0, k1, k2, k3, k4, k5, k6, k7, k8, divisor, bias, 100);
            } else {
                // Apply convolution to entire image
                app.markStart();
                super.applyConvolution(0, 0, imageWidth, imageHeight,
                        k0, k1, k2, k3, k4, k5, k6, k7, k8, divisor, bias, 100);
            }
        }
    }

    public synchronized void applySolarize() {
        // Check if layer has content and invert layer if so
        if (this.layer.isPending()) {
            this.layer.applySolarize(0, 0, this.layer.imageWidth, this.layer.imageHeight, 100);
        } else {
            // Check if there's a pending shape selection
            if (hasPendingShape()) {
                // Update selection bounds
                updateSelectionBounds();

                // Invert only selected area
                super.applySolarize(selX, selY, selWidth, selHeight, 100);
            } else {
                // Invert entire image
                super.applySolarize(0, 0, imageWidth, imageHeight, 100);
            }
        }
    }

    public synchronized void applySepia() {
        // Check if layer has content and apply sepia to layer if so
        if (this.layer.isPending()) {
            this.layer.applySepia(0, 0, this.layer.imageWidth, this.layer.imageHeight, 100);
        } else {
            // Check if there's a pending shape selection
            if (hasPendingShape()) {
                // Update selection bounds
                updateSelectionBounds();
                
                // Apply sepia only to selected area
                super.applySepia(selX, selY, selWidth, selHeight, 100);
            } else {
                // Apply sepia to entire image
                super.applySepia(0, 0, imageWidth, imageHeight, 100);
            }
        }
    }

    public synchronized void applyNegative() {
        // Check if layer has content and apply negative to layer if so
        if (this.layer.isPending()) {
            this.layer.applyNegative(0, 0, this.layer.imageWidth, this.layer.imageHeight, 100);
        } else {
            // Check if there's a pending shape selection
            if (hasPendingShape()) {
                // Update selection bounds
                updateSelectionBounds();
                
                // Apply negative only to selected area
                super.applyNegative(selX, selY, selWidth, selHeight, 100);
            } else {
                // Apply negative to entire image
                super.applyNegative(0, 0, imageWidth, imageHeight, 100);
            }
        }
    }

    public synchronized void applyGrayscale() {
        // Check if layer has content and apply grayscale to layer if so
        if (this.layer.isPending()) {
            this.layer.applyGrayscale(0, 0, this.layer.imageWidth, this.layer.imageHeight, 100);
            this.layer.refresh();
        } else {
            // Check if there's a pending shape selection
            if (hasPendingShape()) {
                // Update selection bounds
                updateSelectionBounds();
                
                // Apply grayscale only to selected area
                super.applyGrayscale(selX, selY, selWidth, selHeight, 100);
            } else {
                // Apply grayscale to entire image
                super.applyGrayscale(0, 0, imageWidth, imageHeight, 100);
            }

            // Update the view
            updateView();
        }
    }

    public synchronized void mirrorImage() {
        // Check if layer has content and mirror layer if so
        if (this.layer.isPending()) {
            // finishEdit snapshots the layer so the mirror can be undone.
            this.layer.fillBackground();
            this.layer.applyMirror(0, 0, 
                     this.layer.imageWidth, this.layer.imageHeight, 
                     this.layer.hasTransparency ? 50 : 100);
            this.layer.refresh();

        } else {
            // Check if there's a pending shape selection
            if (hasPendingShape()) {
                // Update selection bounds
                updateSelectionBounds();
                
                // Apply mirroring only to selected area
                super.applyMirror(selX, selY, 
                     selWidth, selHeight, 
                     100);
            } else {
                // Apply mirroring to entire image
                super.applyMirror(0, 0, 
                     imageWidth, imageHeight, 
                     100);
            }

            // Update the view
            updateView();
        }
    }

    public synchronized void applyVerticalFlip() {
        // Check if layer has content and flip layer vertically if so
        if (this.layer.isPending()) {
            this.layer.fillBackground();
            this.layer.applyVerticalFlip(0, 0, 
                     this.layer.imageWidth, this.layer.imageHeight, 
                     this.layer.hasTransparency ? 50 : 100);
            this.layer.refresh();
        } else {
            // Check if there's a pending shape selection
            if (hasPendingShape()) {
                // Update selection bounds
                updateSelectionBounds();
                
                // Apply flipping only to selected area
                super.applyVerticalFlip(selX, selY, 
                     selWidth, selHeight, 
                     100);
            } else {
                // Apply flipping to entire image
                super.applyVerticalFlip(0, 0, 
                     imageWidth, imageHeight, 
                     100);
            }

            // Update the view
            updateView();
        }
    }

    public synchronized void rotateImage() {
        try {
            // Check if layer has content and rotate layer if so
            if (this.layer.isPending()) {
                this.layer.fillBackground();
                
                // Rotate the layer based on selection size flag
                if (selection.movedToLayer) {
                    this.layer.applyRotation(50, this.layer.imageWidth, 
                                     this.layer.imageHeight, 0, 0);
                } else {
                    this.layer.applyRotation(100, this.layer.imageWidth, 
                                     this.layer.imageHeight, 0, 0);
                }

                // Swap layer dimensions if rotating 90 or 270 degrees
                if (app.rotateLeftRequested | app.rotateRightRequested) {
                    this.layer.setSize(this.layer.imageHeight, this.layer.imageWidth);
                } else {
                    this.layer.setSize(this.layer.imageWidth, this.layer.imageHeight);
                }
                
                this.layer.refresh();
            } else {
                // Check if there's a pending shape selection
                if (hasPendingShape()) {
                    // Update selection bounds
                    updateSelectionBounds();
                    
                    // Apply fill to selected area
                    applyFill(fillColor);
                    
                    // Rotate only the selected area
                    super.applyRotation(100, selWidth, 
                                     selHeight, selX, selY);

                    // Update the view
                    updateView();
                } else {
                    // Rotate entire image
                    super.applyRotation(100, imageWidth, imageHeight, 0, 0);

                    // Swap image dimensions if rotating 90 or 270 degrees
                    if (app.rotateLeftRequested | app.rotateRightRequested) {
                        setSize(imageHeight, imageWidth);
                    } else {
                        setSize(imageWidth, imageHeight);
                    }
                    
                    updateView();
                }
            }

            // Clear any pending selection
            clearAnchor();
            // Reset rotation flags
            this.app.rotateLeftRequested = false;
            this.app.rotateRightRequested = false;
        } catch (Exception e) {
            // Silently handle any rotation errors
        }
    }

    public synchronized void refreshPreview(boolean baseOnly) {
        // Rebuilds the base from canvasBuffer at the display size, or only resamples the layer
        // when the layer is the target.
        if (baseOnly || !this.layer.isPending()) {
            // Rebuild the base canvas from the source image
            resample(100);
            updateView();
        } else {
            this.layer.resample(this.layer.hasTransparency ? 50 : 100);
            this.layer.refresh();
        }
    }

    /**
     * Nearest-neighbour rescale of canvasBuffer to displayWidth x displayHeight in blocks of up to
     * 40 output pixels. Relies on the old size being non-zero and on pixelBufferA holding one
     * source block.
     */
    public synchronized void resample(int quality) {
        // Store original dimensions
        short originalWidth = imageWidth;
        short originalHeight = imageHeight;
        
        // Set new display size
        setSize(displayWidth, displayHeight);
        
        // Calculate scaling factors
        float scaleX = (float)imageWidth / originalWidth;
        float scaleY = (float)imageHeight / originalHeight;
        
        // Determine block size for processing
        int blockWidth = (int)(40 * scaleX);
        int blockHeight = (int)(40 * scaleY);
        
        // Set maximum block size
        int processBlockWidth = blockWidth > 40 ? 40 : blockWidth;
        int processBlockHeight = blockHeight > 40 ? 40 : blockHeight;
        
        // Process the image in blocks
        for (int y = 0; y < imageHeight; y += processBlockHeight) {
            // Update progress
            AppController.loadProgress = (byte)(y * 100 / imageHeight);
                
            for (int x = 0; x < imageWidth; x += processBlockWidth) {
                // Calculate source block coordinates
                int sourceX = (int)(x / scaleX);
                int sourceY = (int)(y / scaleY);
                // The +1 takes in the source pixel that the last output pixel rounds into; it is
                // trimmed at the source edge below.
                int sourceWidth = (int)(processBlockWidth / scaleX) + 1;
                int sourceHeight = (int)(processBlockHeight / scaleY) + 1;
                
                // Check boundaries
                if (sourceX + sourceWidth > originalWidth) {
                    sourceWidth = originalWidth - sourceX;
                }

                if (sourceY + sourceHeight > originalHeight) {
                    sourceHeight = originalHeight - sourceY;
                }
                
                // Get RGB data from the source image
                AppController.canvasBuffer.getRGB(AppController.pixelBufferA, 0, sourceWidth, 
                                     sourceX, sourceY, sourceWidth, sourceHeight);
                
                // Calculate actual block dimensions
                int actualBlockWidth = processBlockWidth;
                int actualBlockHeight = processBlockHeight;
                
                // Handle edge cases
                if (x + processBlockWidth > imageWidth) {
                    actualBlockWidth = imageWidth - x;
                }
                
                if (y + processBlockHeight > imageHeight) {
                    actualBlockHeight = imageHeight - y;
                }
                
                // Scale each pixel
                for (int blockY = 0; blockY < actualBlockHeight; blockY++) {
                    for (int blockX = 0; blockX < actualBlockWidth; blockX++) {
                        // Calculate source pixel position
                        float srcX = (float)(blockX * originalWidth) / imageWidth;
                        float srcY = (float)(blockY * originalHeight) / imageHeight;
                        
                        // Get pixel from source buffer
                        int pixelValue = AppController.pixelBufferA[(int)srcY * sourceWidth + (int)srcX];
                        
                        // Store in output buffer
                        AppController.pixelBufferB[blockY * actualBlockWidth + blockX] = pixelValue;
                    }
                }
                
                // Draw the scaled block to the destination
                bitmap.getGraphics().drawRGB(AppController.pixelBufferB, 0, actualBlockWidth, x, y, 
                                     actualBlockWidth, actualBlockHeight, true);
            }
        }
    }

    public synchronized boolean loadLayerImage(String url, int width, int height) {
        // Commits any floating content first, because the loaded image replaces the layer.
        placeSelection();
        
        // Try to load the image into the layer
        if (this.layer.loadImage(url, width, height)) {
            // Activate the layer on successful load
            this.layer.setPending(true);
            
            // Position cursor at the current crop coordinates
            setCursorPosition(cropX, cropY);
            
            // Commit the layer changes
            this.layer.refresh();
            
            return true;
        }
        
        return false;
    }

    /**
     * Draws 13-pixel tiles around the edge and 26-pixel corners on top. The last tile in a row can
     * overrun the edge and gets clipped.
     */
    public synchronized void fillFrame() {
        try {
            // Finish any pending edit with preservation flag
            finishEdit(true);
            
            // Draw top and bottom borders
            for (int x = 0; x < imageWidth; x += 13) {
                bitmap.getGraphics().drawImage(this.app.frameEdgeImage, x, 0, Graphics.TOP | Graphics.LEFT);                   // top
                bitmap.getGraphics().drawImage(this.app.frameEdgeImage, x, imageHeight - 13, Graphics.TOP | Graphics.LEFT); // bottom
            }
            
            // Draw left and right borders
            for (int y = 0; y < imageHeight; y += 13) {
                bitmap.getGraphics().drawImage(this.app.frameEdgeImage, 0, y, Graphics.TOP | Graphics.LEFT);               // left
                bitmap.getGraphics().drawImage(this.app.frameEdgeImage, imageWidth - 13, y, Graphics.TOP | Graphics.LEFT); // right
            }
            
            // Draw corners
            bitmap.getGraphics().drawImage(this.app.frameCornerImage, 0, 0, Graphics.TOP | Graphics.LEFT);                                                             // top-left
            // Transform 2 is a horizontal mirror. Anchor 24 is TOP|RIGHT, so the corner sits flush
            // against the right edge.
            bitmap.getGraphics().drawRegion(this.app.frameCornerImage, 0, 0, 26, 26, Sprite.TRANS_MIRROR, imageWidth, 0, Graphics.TOP | Graphics.RIGHT);                                             // top-right
            // Transform 6 rotates; anchor 36 is BOTTOM|LEFT.
            bitmap.getGraphics().drawRegion(this.app.frameCornerImage, 0, 0, 26, 26, Sprite.TRANS_ROT270, 0, imageHeight, Graphics.BOTTOM | Graphics.LEFT);                                            // bottom-left
            // Transform 3 turns the corner 180 degrees; anchor 40 is BOTTOM|RIGHT.
            bitmap.getGraphics().drawRegion(this.app.frameCornerImage, 0, 0, 26, 26, Sprite.TRANS_ROT180, imageWidth, imageHeight, Graphics.BOTTOM | Graphics.RIGHT);               // bottom-right
            
            // Update the view
            updateView();
        } catch (Exception e) {
        }
    }

    public synchronized boolean loadImage(String url, int width, int height) {
        boolean success = false;
        
        try {
            // Place any pending selection
            placeSelection();
            
            // load the image using the parent class implementation
            success = super.loadImage(url, width, height);
            
            // Update the view to reflect changes
            updateView();
            
            // Mark as not dirty since we've just loaded
            this.dirty = false;
        } catch (Exception e) {
        }
        
        return success;
    }

    synchronized boolean setCursorPosition(short x, short y) {
        // Set cursor position
        cursorX = x;
        cursorY = y;
        
        // Ensure the cursor is visible in the current view
        return keepCursorVisible();
    }

    public boolean moveRight(byte distance) {
        // Move cursor right by 'distance' pixels, limited to image width
        if (cursorX + distance < imageWidth - 1) {
            cursorX += distance;
        } else {
            cursorX = (short)(imageWidth - 1);
        }
        // The direction code tells snapToAnchor which axis to push off the anchor: 0 up, 1 down, 2
        // left, 3 right.
        return snapToAnchor(3); // right
    }

    public boolean moveLeft(byte distance) {
        // Move cursor left by 'distance' pixels, limited to 0
        if (cursorX - distance >= 0) {
            cursorX -= distance;
        } else {
            cursorX = 0;
        }
        return snapToAnchor(2); // left
    }

    public boolean moveDown(byte distance) {
        // Move cursor down by 'distance' pixels, limited to image height
        if (cursorY + distance < imageHeight - 1) {
            cursorY += distance;
        } else {
            cursorY = (short)(imageHeight - 1);
        }
        return snapToAnchor(1); // down
    }

    public boolean moveUp(byte distance) {
        // Move cursor up by 'distance' pixels, limited to 0
        if (cursorY - distance >= 0) {
            cursorY -= distance;
        } else {
            cursorY = 0;
        }
        return snapToAnchor(0); // up
    }

    public boolean moveUpLeft(byte distance) {
        // Move cursor diagonally up-left by 'distance' pixels
        if (cursorX - distance >= 0 && cursorY - distance >= 0) {
            cursorX -= distance;
            cursorY -= distance;
        } else {
            // Only one axis is clamped in the fallback; the other stays put. A move that would
            // cross both edges clamps only x. The diagonal moves do not snap to the anchor.
            if (cursorX - distance < 0) {
                cursorX = 0;
            } else {
                cursorY = 0;
            }
        }
        return keepCursorVisible();
    }

    public boolean moveDownRight(byte distance) {
        // Move cursor diagonally down-right by 'distance' pixels
        if (cursorX + distance < imageWidth - 1 && cursorY + distance < imageHeight - 1) {
            cursorX += distance;
            cursorY += distance;
        } else {
            if (cursorX + distance >= imageWidth - 1) {
                cursorX = (short)(imageWidth - 1);
            } else {
                cursorY = (short)(imageHeight - 1);
            }
        }
        return keepCursorVisible();
    }

    public boolean moveDownLeft(byte distance) {
        // Move cursor diagonally down-left by 'distance' pixels
        if (cursorX - distance >= 0 && cursorY + distance < imageHeight - 1) {
            cursorX -= distance;
            cursorY += distance;
        } else {
            if (cursorX - distance < 0) {
                cursorX = 0;
            } else {
                cursorY = (short)(imageHeight - 1);
            }
        }
        return keepCursorVisible();
    }

    public boolean moveUpRight(byte distance) {
        // Move cursor diagonally up-right by 'distance' pixels
        if (cursorX + distance < imageWidth - 1 && cursorY - distance >= 0) {
            cursorX += distance;
            cursorY -= distance;
        } else {
            if (cursorX + distance >= imageWidth - 1) {
                cursorX = (short)(imageWidth - 1);
            } else {
                cursorY = 0;
            }
        }
        return keepCursorVisible();
    }

    /**
     * Scrolls the crop window just far enough to show the cursor and returns whether it moved. The
     * cursor is allowed to sit exactly on cropX+viewWidth.
     */
    boolean keepCursorVisible() {
        // Store original crop position to detect changes
        short originalCropX = cropX;
        short originalCropY = cropY;
        
        // Adjust horizontal crop position if cursor is outside visible area
        if (cursorX < cropX) {
            // If cursor is to the left of visible area, shift view left
            cropX = cursorX;
            cancel();
        } else if (cursorX > cropX + viewWidth) {
            // If cursor is to the right of visible area, shift view right
            cropX = (short)(cursorX - viewWidth);
            cancel();
        }
        
        // Adjust vertical crop position if cursor is outside visible area
        if (cursorY < cropY) {
            // If cursor is above visible area, shift view up
            cropY = cursorY;
            cancel();
        } else if (cursorY > cropY + viewHeight) {
            // If cursor is below visible area, shift view down
            cropY = (short)(cursorY - viewHeight);
            cancel();
        }
        
        // Return true if the crop position changed (view was scrolled)
        return originalCropX != cropX || originalCropY != cropY;
    }

    /**
     * For a rectangle in progress, keeps the cursor at least 2 pixels from the anchor on the moved
     * axis, going to the other side at the image edge. It always finishes by scrolling to the
     * cursor.
     */
    boolean snapToAnchor(int direction) {
        // Only process anchor snapping if we have an anchor and not in line mode
        if (hasAnchor() && !lineMode) {
            // Keep the cursor at least 2 pixels away from the anchor along the moved axis
            switch(direction) {
                case 0: // up
                    if (Math.abs(cursorY - anchorY) < 2) {
                        if (anchorY - 2 >= 0) {
                            cursorY = (short)(anchorY - 2);
                        } else {
                            cursorY = (short)(anchorY + 2);
                        }
                    }
                    break;
                case 1: // down
                    if (Math.abs(cursorY - anchorY) < 2) {
                        if (anchorY + 2 < imageHeight) {
                            cursorY = (short)(anchorY + 2);
                        } else {
                            cursorY = (short)(anchorY - 2);
                        }
                    }
                    break;
                case 2: // left
                    if (Math.abs(cursorX - anchorX) < 2) {
                        if (anchorX - 2 >= 0) {
                            cursorX = (short)(anchorX - 2);
                        } else {
                            cursorX = (short)(anchorX + 2);
                        }
                    }
                    break;
                case 3: // right
                    if (Math.abs(cursorX - anchorX) < 2) {
                        if (anchorX + 2 < imageWidth) {
                            cursorX = (short)(anchorX + 2);
                        } else {
                            cursorX = (short)(anchorX - 2);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        
        // Make sure cursor is still visible after adjustments
        return keepCursorVisible();
    }

    void setWarpFactor(float factor) {
        warpFactor = factor;
    }

    /**
     * Warps around the cursor: the square of radius |anchor-cursor|*warpFactor is split into four
     * quadrants, and each is filled from canvasBuffer with its inner corner pulled toward the
     * anchor. Without an anchor this does nothing; the anchor is cleared either way.
     */
    void drawWarpedImage(javax.microedition.lcdui.Image target) throws Exception {
        try {
            // Reset progress
            AppController.loadProgress = 0;
            
            // Check if we have an anchor point
            if (!hasAnchor()) {
                return;
            }
            
            // Save current anchor and cursor positions
            short cursorXBackup = cursorX;
            short cursorYBackup = cursorY;
            short anchorXBackup = anchorX;
            short anchorYBackup = anchorY;
            
            // Clear the anchor point
            clearAnchor();
            
            // Calculate distance between points
            int deltaX = anchorXBackup - cursorXBackup;
            int deltaY = anchorYBackup - cursorYBackup;
            
            // Calculate distance with zoom factor
            int distance = (int)((float)Math.sqrt(deltaX*deltaX + deltaY*deltaY) * warpFactor);
            
            // Calculate bounding box coordinates
            int leftX = cursorXBackup - distance;
            int topY = cursorYBackup - distance;
            int rightX = cursorXBackup + distance;
            int bottomY = cursorYBackup + distance;
            
            // Clip to valid coordinates
            if (leftX < 0) leftX = 0;
            if (topY < 0) topY = 0;
            if (rightX >= imageWidth) rightX = imageWidth - 1;
            if (bottomY >= imageHeight) bottomY = imageHeight - 1;
            
            // Prepare image for editing
            finishEdit(true);
            
            // Draw four triangular regions
            if (!AppController.stateThread.isCancelRequested()) {
                // Progress bases 0, 25, 50 and 70 with 25-point steps share the bar between the
                // four quadrants.
                fillTexturedTriangle(leftX, topY, leftX, topY, leftX, cursorYBackup, 
                            cursorXBackup - leftX, 0, anchorXBackup - leftX, anchorYBackup - cursorYBackup, 
                            cursorXBackup - leftX, cursorYBackup - topY, 0, target, 25);
            }
            
            if (!AppController.stateThread.isCancelRequested()) {
                fillTexturedTriangle(cursorXBackup, topY, cursorXBackup, topY, anchorXBackup, anchorYBackup, 
                            rightX - cursorXBackup, 0, rightX - anchorXBackup, cursorYBackup - anchorYBackup, 
                            rightX - cursorXBackup, cursorYBackup - topY, 25, target, 25);
            }
            
            if (!AppController.stateThread.isCancelRequested()) {
                fillTexturedTriangle(leftX, cursorYBackup, leftX, cursorYBackup, leftX, bottomY, 
                            anchorXBackup - leftX, anchorYBackup - cursorYBackup, cursorXBackup - leftX, 0, 
                            cursorXBackup - leftX, bottomY - cursorYBackup, 50, target, 25);
            }
            
            if (!AppController.stateThread.isCancelRequested()) {
                fillTexturedTriangle(cursorXBackup, cursorYBackup, anchorXBackup, anchorYBackup, cursorXBackup, bottomY, 
                            rightX - anchorXBackup, cursorYBackup - anchorYBackup, rightX - cursorXBackup, 0, 
                            rightX - cursorXBackup, bottomY - cursorYBackup, 70, target, 25);
            }
            
            // Reset progress and update view
            AppController.loadProgress = 0;
            updateView();
        } catch (Exception e) {
            throw e;
        }
    }

    void warpMorphPoints(boolean forward, int percent, javax.microedition.lcdui.Image target) throws Exception {
        try {
            int startX, startY, endX, endY;
            
            // Progress share of each triangle, based on the number of morph points
            int progressIncrement = 25 / (4 * this.app.pendingCount);
            
            // Process each morph point
            for (int i = 0; i < this.app.pendingCount && !AppController.stateThread.isCancelRequested(); i++) {
                // Determine start/end points based on direction
                if (forward) {
                    startX = this.app.coords[i][0];
                    startY = this.app.coords[i][1];
                    endX = this.app.coords[i][2];
                    endY = this.app.coords[i][3];
                } else {
                    startX = this.app.coords[i][2];
                    startY = this.app.coords[i][3];
                    endX = this.app.coords[i][0];
                    endY = this.app.coords[i][1];
                }
                
                // Set warp factor for this point
                setWarpFactor(this.app.coords[i][4]);
                
                // Calculate distance between points
                int deltaX = Math.abs(endX - startX);
                int deltaY = Math.abs(endY - startY);
                // percent is a percentage of the start-to-end length. The control point lies at
                // that length, with its y offset scaled by the same percentage.
                int totalDistance = (int)((float)Math.sqrt(deltaX * deltaX + deltaY * deltaY) * percent / 100.0F);
                int offsetY = deltaY * percent / 100;
                // Remaining x offset by Pythagoras. Example: length 10 at 100 percent and deltaY 6
                // give 8.
                float offsetX = (float)Math.sqrt(totalDistance * totalDistance - offsetY * offsetY);
                
                // Calculate control point for curve
                int controlX, controlY;
                if (startX < endX) {
                    controlX = startX + (int)offsetX;
                    if (startY < endY) {
                        controlY = startY + offsetY;
                    } else {
                        controlY = startY - offsetY;
                    }
                } else {
                    controlX = startX - (int)offsetX;
                    if (startY < endY) {
                        controlY = startY + offsetY;
                    } else {
                        controlY = startY - offsetY;
                    }
                }
                
                // Clear previous anchor and draw triangular sections
                clearAnchor();
                
                // Calculate bounding box for this segment
                deltaX = controlX - startX;
                deltaY = controlY - startY;
                int segmentDistance = (int)((float)Math.sqrt(deltaX * deltaX + deltaY * deltaY) * warpFactor);
                
                // Calculate bounding box
                int leftX = startX - segmentDistance;
                int topY = startY - segmentDistance;
                int rightX = startX + segmentDistance;
                int bottomY = startY + segmentDistance;
                
                // Clip to valid coordinates
                if (leftX < 0) leftX = 0;
                if (topY < 0) topY = 0;
                if (rightX >= imageWidth) rightX = imageWidth - 1;
                if (bottomY >= imageHeight) bottomY = imageHeight - 1;
                
                // Prepare image for editing
                if (forward) {
                    // The forward pass snapshots the base; the reverse pass draws the layer
                    // instead.
                    finishEdit(forward);
                } else {
                    this.layer.draw();
                }
                
                // Draw four triangular regions
                if (!AppController.stateThread.isCancelRequested()) {
                    fillTexturedTriangle(leftX, topY, leftX, topY, leftX, startY, 
                               startX - leftX, 0, controlX - leftX, controlY - startY, 
                               startX - leftX, startY - topY, AppController.loadProgress, 
                               target, progressIncrement);
                }

                if (!AppController.stateThread.isCancelRequested()) {
                    fillTexturedTriangle(startX, topY, startX, topY, controlX, controlY, 
                               rightX - startX, 0, rightX - controlX, startY - controlY, 
                               rightX - startX, startY - topY, AppController.loadProgress, 
                               target, progressIncrement);
                }

                if (!AppController.stateThread.isCancelRequested()) {
                    fillTexturedTriangle(leftX, startY, leftX, startY, leftX, bottomY, 
                               controlX - leftX, controlY - startY, startX - leftX, 0, 
                               startX - leftX, bottomY - startY, AppController.loadProgress, 
                               target, progressIncrement);
                }

                if (!AppController.stateThread.isCancelRequested()) {
                    fillTexturedTriangle(startX, startY, controlX, controlY, startX, bottomY, 
                               rightX - controlX, startY - controlY, rightX - startX, 0, 
                               rightX - startX, bottomY - startY, AppController.loadProgress, 
                               target, progressIncrement);
                }
            }
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Fills a (width+1) x (height+1) block at originX,originY on target. Columns go from the edge
     * (u1,v1)+t*(uStep1,vStep1) to (u2,v2)+t*(uStep2,vStep2), and samples are clamped to the
     * image. A zero width takes no step across; a zero height gives an infinite step, but the
     * single row is still drawn.
     */
    void fillTexturedTriangle(int originX, int originY, float u1, float v1, float u2, float v2, 
                                     float uStep1, float vStep1, float uStep2, float vStep2, 
                                     int width, int height, int progressBase, 
                                     javax.microedition.lcdui.Image target, int progressStep) {
        try {
            // Calculate step sizes
            float xStep = width == 0 ? 0.0f : 1.0f / width;
            float yStep = 1.0f / height;
            
            // Process each column
            for (int x = 0; x <= width && !AppController.stateThread.isCancelRequested(); x++) {
                // Update progress
                AppController.loadProgress = (byte)(progressBase + (width == 0 ? 0 : x * progressStep / width));
                
                // Calculate interpolation factor
                float t = x * xStep;
                
                // Interpolate between left and right points
                float leftEdgeX = u1 + (uStep1 * t);
                float leftEdgeY = v1 + (vStep1 * t);
                float rightEdgeX = u2 + (uStep2 * t);
                float rightEdgeY = v2 + (vStep2 * t);
                
                // Starting point for vertical line
                float currentX = leftEdgeX;
                float currentY = leftEdgeY;
                
                // Calculate vertical step sizes
                float verticalXStep = (rightEdgeX - leftEdgeX) * yStep;
                float verticalYStep = (rightEdgeY - leftEdgeY) * yStep;
                
                // Process each vertical pixel
                for (int y = 0; y <= height && !AppController.stateThread.isCancelRequested(); y++) {
                    // Get source pixel coordinates
                    int sourceX = (int)currentX;
                    int sourceY = (int)currentY;
                    
                    // Bound check coordinates
                    if (sourceX < 0) {
                        sourceX = 0;
                    }
                    
                    if (sourceX >= imageWidth) {
                        sourceX = imageWidth - 1;
                    }
                    
                    if (sourceY < 0) {
                        sourceY = 0;
                    }
                    
                    if (sourceY >= imageHeight) {
                        sourceY = imageHeight - 1;
                    }
                    
                    // Get and set pixel color
                    int pixelColor = Image.getPixelColor(AppController.canvasBuffer, sourceX, sourceY);
                    Image.setPixelColor(target, originX + x, originY + y, pixelColor);
                    
                    // Step to next pixel
                    currentX += verticalXStep;
                    currentY += verticalYStep;
                }
            }
        } catch (Exception e) {
        }
    }

    public boolean needsScroll() {
        // Check if we're in landscape mode or portrait mode
        if (this.app.normalMode) {
            // Image shorter than the screen: compare the scaled cursor with the image bottom
            if ((short)(imageHeight / this.zoom) < AppController.thumbHeight) {
                // Decides whether the cursor is near enough to the far edge that the indicator
                // image would cover it.
                return (short)(cursorY / this.zoom) > (short)(imageHeight / this.zoom) - this.app.palleteImage.getHeight();
            }
            
            // Check if cursor is near the bottom edge of the view
            return cursorY - cropY > AppController.thumbHeight - this.app.palleteImage.getHeight();
        } else {
            // Image shorter than the screen: compare the scaled cursor with the image edge
            if ((short)(imageWidth / this.zoom) < AppController.thumbHeight) {
                return (short)(cursorX / this.zoom) > (short)(imageWidth / this.zoom) - this.app.palleteImage.getHeight();
            }
            
            // Check if cursor is near the bottom edge of the view
            return cursorX - cropX > AppController.thumbHeight - this.app.palleteImage.getHeight();
        }
    }

    void setBrushSize(int size) {
        brushSize = size;
    }

    void setBrushColor(int color) {
        brushColor = color;
    }

    void drawCursor(Graphics g) {
        short screenX;
        short screenY;
        
        // Calculate cursor position based on orientation
        if (this.app.normalMode) {
            // For landscape orientation, direct mapping with zoom
            screenX = (short)(clipX + (cursorX - cropX) / this.zoom);
            screenY = (short)(clipY + (cursorY - cropY) / this.zoom);
        } else {
            // For portrait orientation, swap and invert coordinates
            screenX = (short)(clipRight - 1 - (cursorY - cropY) / this.zoom);
            screenY = (short)(clipY + (cursorX - cropX) / this.zoom);
        }
        
        // Draw a triangular cursor pointer
        g.fillTriangle(screenX, screenY, 
                    screenX - 4, screenY - 4, 
                    screenX + 4, screenY - 4);
    }

    /**
     * Makes transparent every pixel whose right or lower neighbour lies within an RGB distance of
     * 61 of (r,g,b), working in 40-pixel blocks with a 1-pixel border. Pixels on the last row or
     * column of a block compare against themselves.
     */
    void keyOutColor(int r, int g, int b, int width, int height) {
        // Process each column of blocks
        for (int x = 0; x < width && !AppController.stateThread.isCancelRequested(); x += 40) {
            // Update progress
            AppController.loadProgress = (byte)(50 + (50 * x / width));
                
            // Start y at 0 for each column
            int y = 0;
            
            // Process each block in the column
            while (y < height && !AppController.stateThread.isCancelRequested()) {
                int currX = x;
                int currY = y;
                
                // Calculate block dimensions and edge availability
                boolean hasLeftEdge, hasRightEdge, hasTopEdge, hasBottomEdge;
                int blockWidth, blockHeight;
                
                // Check for edges
                hasLeftEdge = currX - 1 >= 0;
                hasTopEdge = currY - 1 >= 0;
                // Border pixels are read only where they exist inside the image, and the buffer
                // widens by one for each side read.
                hasRightEdge = currX + 40 + 1 <= imageWidth;
                hasBottomEdge = currY + 40 + 1 <= imageHeight;
                
                // Calculate actual block dimensions
                if (currX + 40 > imageWidth) {
                    blockWidth = imageWidth - currX;
                } else {
                    blockWidth = 40;
                }

                if (currY + 40 > imageHeight) {
                    blockHeight = imageHeight - currY;
                } else {
                    blockHeight = 40;
                }
                
                // Calculate buffer dimensions
                int bufferWidth = blockWidth + (hasLeftEdge ? 1 : 0) + (hasRightEdge ? 1 : 0);
                int bufferHeight = blockHeight + (hasTopEdge ? 1 : 0) + (hasBottomEdge ? 1 : 0);
                
                // Get RGB data
                AppController.canvasBuffer.getRGB(AppController.pixelBufferA, 0, bufferWidth, 
                                     currX - (hasLeftEdge ? 1 : 0), 
                                     currY - (hasTopEdge ? 1 : 0), 
                                     bufferWidth, bufferHeight);
                
                // Process each pixel
                for (int py = (hasTopEdge ? 1 : 0); py < bufferHeight - (hasBottomEdge ? 1 : 0); py++) {
                    for (int px = (hasLeftEdge ? 1 : 0); px < bufferWidth - (hasRightEdge ? 1 : 0); px++) {
                        // Get current pixel color
                        int pixel = AppController.pixelBufferA[py * bufferWidth + px];
                        int pixelR = (pixel >> 16) & 0xff;
                        int pixelG = (pixel >> 8) & 0xff;
                        int pixelB = pixel & 0xff;
                        
                        int rightR = pixelR;
                        int rightG = pixelG;
                        int rightB = pixelB;
                        int downR = pixelR;
                        int downG = pixelG;
                        int downB = pixelB;
                        
                        // Get neighboring pixels if available
                        if (py + 1 < bufferHeight - (hasBottomEdge ? 1 : 0) && 
                            px + 1 < bufferWidth - (hasRightEdge ? 1 : 0)) {
                            
                            // Get right neighbor
                            int rightPixel = AppController.pixelBufferA[py * bufferWidth + (px + 1)];
                            rightR = (rightPixel >> 16) & 0xff;
                            rightG = (rightPixel >> 8) & 0xff;
                            rightB = rightPixel & 0xff;
                            
                            // Get bottom neighbor
                            int downPixel = AppController.pixelBufferA[(py + 1) * bufferWidth + px];
                            downR = (downPixel >> 16) & 0xff;
                            downG = (downPixel >> 8) & 0xff;
                            downB = downPixel & 0xff;
                        }
                        
                        // Calculate color differences
                        double rightDiff = Math.sqrt(
                            (r - rightR) * (r - rightR) +
                            (g - rightG) * (g - rightG) +
                            (b - rightB) * (b - rightB)
                        );
                        
                        double downDiff = Math.sqrt(
                            (r - downR) * (r - downR) +
                            (g - downG) * (g - downG) +
                            (b - downB) * (b - downB)
                        );
                        
                        // Determine if this pixel should be transparent
                        int alpha = 255;
                        
                        // 61 is a fixed colour distance, well above the flood-fill tolerance of
                        // 50.
                        if (rightDiff <= 61.0 || downDiff <= 61.0) {
                            hasTransparency = true;
                            alpha = 0;
                        }
                        
                        // Set pixel with alpha
                        AppController.pixelBufferB[py * bufferWidth + px] = (alpha << 24) | 
                                                  (pixelR << 16) | 
                                                  (pixelG << 8) | 
                                                  pixelB;
                    }
                }
                
                // Draw the processed block
                bitmap.getGraphics().drawRGB(AppController.pixelBufferB, (hasTopEdge ? 1 : 0) * bufferWidth + (hasLeftEdge ? 1 : 0), 
                                bufferWidth, currX, currY, 
                                bufferWidth - (hasLeftEdge ? 1 : 0) - (hasRightEdge ? 1 : 0), 
                                bufferHeight - (hasTopEdge ? 1 : 0) - (hasBottomEdge ? 1 : 0), true);
                
                // Move to next block
                y += 40;
            }
        }
        
        // Reset progress
        AppController.loadProgress = 0;
    }

    /**
     * Marks regions of similar colour: builds an edge mask in the layer, flood-fills from a seed
     * inside an edge-free block, then tries a seed near each corner. It writes into the bitmap at
     * (20,20) and (40,40), so the image needs at least 41 pixels on each side.
     */
    void detectEdges()  {
        // Initialize variables
        int maxSearchDistance = 10;
        int seedColor = 0;
        int rColor = 0, gColor = 0, bColor = 0;
        double maxColorDistance = 50.0;  // Threshold for color matching
        double colorDiff = 0.0;
        
        try {
            // Process only if not canceled
            if (!AppController.stateThread.isCancelRequested()) {
                // Read back how the bitmap stores the mark color and opaque black
                Image.setPixelColor(bitmap, 20, 20, Palette.MARK_COLOR);
                markedColor = Image.getPixelColor(bitmap, 20, 20);
                
                Image.setPixelColor(bitmap, 40, 40, 0xff000000);
                edgeColor = Image.getPixelColor(bitmap, 40, 40);
                
                // Store image dimensions
                short imageWidth = this.imageWidth;
                short imageHeight = this.imageHeight;
                
                if (!AppController.stateThread.isCancelRequested()) {
                    // Generate the edge mask
                    findEdgeMask();
                    
                    // Get color of seed point
                    seedColor = Image.getPixelColor(AppController.canvasBuffer, seedX, seedY);
                    rColor = (seedColor >> 16) & 0xff;
                    gColor = (seedColor >> 8) & 0xff;
                    bColor = seedColor & 0xff;
                    
                    // Fill from initial seed point
                    floodFillFromSeed();
                    
                    // Progress tracking
                    AppController.loadProgress = 60;
                    
                    // Search for a new seed near each of the four corners
                    for (int corner = 0; corner < 4 && !AppController.stateThread.isCancelRequested(); corner++) {
                        boolean continueSearch = true;
                        int searchDistance = maxSearchDistance;
                        
                        // Calculate the starting point for this corner
                        int startX = corner / 2 * (imageWidth - 10);
                        int startY = corner % 2 * (imageHeight - 10);
                        
                        // Handle edge boundaries
                        if (startX == 0) {
                            startX = 1;
                        }
                        
                        if (startY == 0) {
                            startY = 1;
                        }
                        
                        try {
                            // Find a new seed point
                            seedY = -1;
                            seedX = -1;
                            
                            // Search for a similar, unmarked pixel in this region
                            for (int x = startX; x < startX + searchDistance && continueSearch && !AppController.stateThread.isCancelRequested(); x++) {
                                for (int y = startY; y < startY + searchDistance && continueSearch && !AppController.stateThread.isCancelRequested(); y++) {
                                    // Get pixel colors
                                    int pixelColor = Image.getPixelColor(AppController.canvasBuffer, x, y);
                                    int maskPixelColor = Image.getPixelColor(bitmap, x, y);
                                    
                                    // Extract RGB components
                                    int r = (pixelColor >> 16) & 0xff;
                                    int g = (pixelColor >> 8) & 0xff;
                                    int b = pixelColor & 0xff;
                                    
                                    // Calculate color distance
                                    colorDiff = Math.sqrt(
                                        (rColor - r) * (rColor - r) +
                                        (gColor - g) * (gColor - g) +
                                        (bColor - b) * (bColor - b)
                                    );
                                    
                                    // If color is similar and not already processed
                                    if (colorDiff <= maxColorDistance && maskPixelColor != markedColor) {
                                        continueSearch = false;
                                        seedX = x;
                                        seedY = y;
                                    }
                                }
                            }
                            
                            // Process this new seed point
                            floodFillFromSeed();
                            
                            // Yield to allow other processing
                            Thread.yield();
                            
                            // Update progress
                            AppController.loadProgress += 10;
                        } catch (Exception e) {
                            // Continue to next corner on error
                        }
                    }
                }
                
                // Mark preview as ready
                this.app.cutoutMode = true;
                
                // Update the editor display
                this.app.editorEngine.updateView();
            }
        } catch (Exception e) {
            // Handle any overall errors
        }
    }

    /**
     * Overwrites the layer with a binary mask: black where the right or lower neighbour differs by
     * an RGB distance of 15 or more, otherwise white. The last row and column are left unchanged.
     */
    private void findEdgeMask() {
        try {
            int pixelColor1 = 0;
            int pixelColor2 = 0;
            int pixelColor3 = 0;

            int r1 = 0;
            int g1 = 0;
            int b1 = 0;

            int r2 = 0;
            int g2 = 0;
            int b2 = 0;

            int r3 = 0;
            int g3 = 0;
            int b3 = 0;

            double dist1 = 0.0;
            double dist2 = 0.0;

            // Get the image dimensions
            short imageWidth = this.imageWidth;
            short imageHeight = this.imageHeight;

            // Loop through each pixel in the image with some padding
            for(int x = 0; x <= imageWidth - 2; ++x) {
                // Check for cancellation
                if (AppController.stateThread.isCancelRequested()) {
                    break;
                }
                
                // Update progress (first 25% of total progress)
                AppController.loadProgress = (byte)(x * 25 / (imageWidth - 2));
                
                for(int y = 0; y <= imageHeight - 2 && !AppController.stateThread.isCancelRequested(); ++y) {
                    // Get the color of the current pixel and its neighbors in the layer
                    pixelColor1 = Image.getPixelColor(this.layer.bitmap, x, y);
                    pixelColor2 = Image.getPixelColor(this.layer.bitmap, x + 1, y);
                    pixelColor3 = Image.getPixelColor(this.layer.bitmap, x, y + 1);
                    
                    // Extract RGB components for the center pixel
                    r1 = (pixelColor1 >> 16) & 255;
                    g1 = (pixelColor1 >> 8) & 255;
                    b1 = pixelColor1 & 255;

                    // Extract RGB components for the right neighbor
                    r2 = (pixelColor2 >> 16) & 255;
                    g2 = (pixelColor2 >> 8) & 255;
                    b2 = pixelColor2 & 255;

                    // Extract RGB components for the bottom neighbor
                    r3 = (pixelColor3 >> 16) & 255;
                    g3 = (pixelColor3 >> 8) & 255;
                    b3 = pixelColor3 & 255;
                    
                    // Calculate color distances between pixels
                    // Right neighbor distance (dist1)
                    dist1 = Math.sqrt((r1 - r2) * (r1 - r2) + (g1 - g2) * (g1 - g2) + (b1 - b2) * (b1 - b2));
                    
                    // Bottom neighbor distance (dist2)
                    dist2 = Math.sqrt((r1 - r3) * (r1 - r3) + (g1 - g3) * (g1 - g3) + (b1 - b3) * (b1 - b3));
                    
                    // If either distance is at or above threshold (15), mark as edge (black)
                    if (dist1 >= 15.0 || dist2 >= 15.0) {
                        Image.setPixelColor(this.layer.bitmap, x, y, 0xff000000);
                    } 
                    // Otherwise mark as background (white)
                    else {
                        Image.setPixelColor(this.layer.bitmap, x, y, 0xffffffff);
                    }
                }
            }
            
            // After edge detection, find a suitable seed point for flood fill
            this.findEmptyBlock(imageWidth, imageHeight);
        } catch (Exception e) {
        }
    }

    /**
     * Finds the first 8x8 block, scanning column by column, with no mask-colour pixels. seedX and
     * seedY get the block index, not pixel coordinates. Each block test reads 9x9 pixels,
     * overlapping its neighbour.
     */
    private void findEmptyBlock(int imageWidth, int imageHeight) {
        try {
            boolean continueSearch = true;
            int blockColumns = imageWidth / 8;
            int blockRows = imageHeight / 8;
            int[][] blockCounter = new int[blockColumns][blockRows];
            int edgeCount = 0;

            for(int i = 0; i < blockColumns && continueSearch && !AppController.stateThread.isCancelRequested(); ++i) {
                for(int j = 0; j < blockRows && continueSearch && !AppController.stateThread.isCancelRequested(); ++j) {
                    // loadProgress is a byte, so many blocks make it wrap around.
                    AppController.loadProgress += 5;
                    
                    for(int x = i * 8; x <= i * 8 + 8 && continueSearch; ++x) {
                        for(int y = j * 8; y <= j * 8 + 8 && continueSearch; ++y) {
                            int pixelColor = Image.getPixelColor(this.layer.bitmap, x, y);
                            if (pixelColor == edgeColor) {
                                ++edgeCount;
                            }
                        }
                    }

                    blockCounter[i][j] = edgeCount;
                    edgeCount = 0;
                    if (blockCounter[i][j] == 0) {
                        this.seedX = i;
                        this.seedY = j;
                        continueSearch = false;
                    }
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Starts a fill at the current seed and returns false when both coordinates are -1. A seed on
     * row or column 0 moves to 1, because isFillable rejects 0.
     */
    private boolean floodFillFromSeed() {
        int pixelColor = 0;
        int r = 0;
        int g = 0;
        int b = 0;
        boolean isSeedFound = true;

        try {
            // Check if no seed was found
            if (this.seedX == -1 && this.seedY == -1) {
                isSeedFound = false;
            } else {
                // Adjust seed point if it's at an edge
                if (this.seedX == 0) {
                    this.seedX = 1;
                }
                if (this.seedY == 0) {
                    this.seedY = 1;
                }
                
                // Get color of seed point
                pixelColor = Image.getPixelColor(this.layer.bitmap, this.seedX, this.seedY);
                r = (pixelColor >> 16) & 255;
                g = (pixelColor >> 8) & 255;
                b = pixelColor & 255;

                // Flood fill from the seed point
                try {
                    this.floodFill(this.seedX, this.seedY, r, g, b);
                } catch (Exception e) {

                }
            }
        } catch (Exception e) {

        }
        
        return isSeedFound;
    }

    /**
     * Recursive scanline fill of the layer mask with MARK_COLOR, mirrored into the bitmap. Pixels
     * are added while their colour distance from r,g,b stays within tolerance. Deep regions can
     * overflow the stack; that error is swallowed and the fill stops.
     */
    private void floodFill(int x, int y, int r, int g, int b) {
        try {
            int startX = x;
            double distance = 0.0;
            int pixelColor;
            int pixelR;
            int pixelG;
            int pixelB;

            // Check if the current pixel can be filled with mask color
            if (this.isFillable(x, y) && !AppController.stateThread.isCancelRequested()) {
                // First pass: flood fill to the left
                for(; distance <= this.tolerance && x > 0; distance = Math.sqrt((r - pixelR) * (r - pixelR) + (g - pixelG) * (g - pixelG) + (b - pixelB) * (b - pixelB))) {
                    this.hasTransparency = true;
                    // Set pixel to mask color in display bitmap
                    Image.setPixelColor(this.bitmap, x, y, Palette.MARK_COLOR);
                    // Set pixel to mask color in layer bitmap
                    Image.setPixelColor(this.layer.bitmap, x, y, Palette.MARK_COLOR);
                    // Move left
                    --x;
                    // Get the RGB components of the pixel on the left
                    pixelColor = Image.getPixelColor(this.layer.bitmap, x, y);
                    pixelR = (pixelColor >> 16) & 255;
                    pixelG = (pixelColor >> 8) & 255;
                    pixelB = pixelColor & 255;
                }

                // The run spans from where the left walk stopped to where the right walk stopped,
                // exclusive. Both neighbouring rows are scanned across it.
                int runStart = x;
                int rightX = startX + 1;
                // Second pass: flood fill to the right
                double rightDistance = 0.0;
                
                while(rightDistance <= this.tolerance && rightX < this.layer.bitmap.getWidth() - 1) {
                    this.hasTransparency = true;
                    // Set pixel to mask color in display bitmap
                    Image.setPixelColor(this.bitmap, rightX, y, Palette.MARK_COLOR);
                    // Set pixel to mask color in layer bitmap
                    Image.setPixelColor(this.layer.bitmap, rightX, y, Palette.MARK_COLOR);
                    // Move right
                    ++rightX;
                    // Get the RGB components of the pixel on the right
                    pixelColor = Image.getPixelColor(this.layer.bitmap, rightX, y);
                    pixelR = (pixelColor >> 16) & 255;
                    pixelG = (pixelColor >> 8) & 255;
                    pixelB = pixelColor & 255;
                    // Calculate color distance for right side
                    rightDistance = Math.sqrt((r - pixelR) * (r - pixelR) + (g - pixelG) * (g - pixelG) + (b - pixelB) * (b - pixelB));
                }

                int endX = rightX;

                // Third pass: check the pixels above
                for(int t = runStart; t < endX; ++t) {
                    // Check pixel above
                    if (y > 0 && this.isColorClose(t, y - 1, r, g, b)) {
                        // Recursively fill from that pixel
                        this.floodFill(t, y - 1, r, g, b);
                    }
                }

                // Fourth pass: check the pixels below
                for(int t = runStart; t < endX; ++t) {
                    // Check pixel below
                    if (y < this.layer.bitmap.getHeight() && this.isColorClose(t, y + 1, r, g, b)) {
                        // Recursively fill from that pixel
                        this.floodFill(t, y + 1, r, g, b);
                    }
                }
            }
        } catch (Throwable e) {

        }

    }

    private boolean isColorClose(int x, int y, int r1, int g1, int b1) {
        double distance;

        try {
            // Get the color of the pixel at (x, y)
            int pixelColor = Image.getPixelColor(this.layer.bitmap, x, y);
            int r2 = (pixelColor >> 16) & 255;
            int g2 = (pixelColor >> 8) & 255;
            int b2 = pixelColor & 255;
            // Calculate Euclidean distance between the colors
            distance = Math.sqrt((r1 - r2) * (r1 - r2) + (g1 - g2) * (g1 - g2) + (b1 - b2) * (b1 - b2));
        } catch (Exception e) {
            // A read failure counts as a distance equal to tolerance, which the strict comparison
            // below rejects.
            distance = this.tolerance;
        }

        // Return true if the distance is less than the tolerance threshold
        return distance < this.tolerance;
    }

    /**
     * Fillable means strictly inside the layer, not on row or column 0, and not already marked in
     * the bitmap. The mark check is what ends the recursion.
     */
    private boolean isFillable(int x, int y) {
        // Check if the coordinates lie strictly inside the layer
        if (x < this.layer.imageWidth && x > 0 && y < this.layer.imageHeight && y > 0) {
            // Check if the pixel at (x, y) is already marked
            if (Image.getPixelColor(this.bitmap, x, y) == this.markedColor) {
                // Already marked, not fillable
                return false;
            } else {
                // Pixel is within bounds and not marked, so it's fillable
                return true;
            }
        } else {
            // Coordinates are invalid, return false
            return false;
        }
    }

    /**
     * Stamps brushSize squares at points 1..limit-1 of brushPoints, x in row 0 and y in row 1, in
     * image coordinates. Index 0 is skipped. Fast mode always draws 49 points.
     */
    public void stampBrushPoints(int[][] brushPoints, Graphics g, boolean perPixel) {
        g.setColor(brushColor);
        
        // Process points starting from index 1
        for (int i = 1; i < (this.app.fastBrush ? 50 : this.app.pointIndex); i++) {
            try {
                if (perPixel) {
                    // Draw to main canvas with rectangle fill
                    fillBrushRect(brushPoints[0][i] - brushSize / 2, 
                             brushPoints[1][i] - brushSize / 2, 
                             brushSize, brushSize);
                } else {
                    // Draw to provided graphics context
                    g.fillRect(brushPoints[0][i] - brushSize / 2, 
                          brushPoints[1][i] - brushSize / 2, 
                          brushSize, brushSize);
                }
            } catch (Exception e) {
                // Ignore any drawing errors
            }
            Thread.yield();
        }
        
        // Cleanup and update view
        System.gc();
        
        // Reset point limit and update view if we've processed many points
        if (this.app.pointIndex >= 50) {
            // Once 50 or more points are queued, the view is refreshed and the buffer restarts at
            // 1, keeping index 0 reserved.
            updateView();
            this.app.pointIndex = 1;
        }
    }

    public void drawScaledBrushPoints(int[][] brushPoints, Graphics g, boolean perPixel) {
        short screenX;
        short screenY;
        g.setColor(brushColor);
        
        // Process points starting from index 1
        for (int i = 1; i < (this.app.fastBrush ? 50 : this.app.pointIndex); i++) {
            try {
                // Calculate positions differently based on orientation
                if (this.app.normalMode) {
                    // For landscape orientation, direct mapping with zoom
                    screenX = (short) (clipX + 
                               (int) ((brushPoints[0][i] - cropX) / this.zoom) + 
                               (this.zoom != 1.0f ? 1 : 0));
                    screenY = (short) (clipY + 
                               (int) ((brushPoints[1][i] - cropY) / this.zoom) + 
                               (this.zoom != 1.0f ? 1 : 0));
                    
                    if (perPixel) {
                        // Draw to main canvas with rectangle fill
                        fillBrushRect(screenX - (int) (brushSize / this.zoom) / 2, 
                                     screenY - (int) (brushSize / this.zoom) / 2, 
                                     (int) (brushSize / this.zoom), 
                                     (int) (brushSize / this.zoom));
                    } else {
                        // Draw to provided graphics context
                        g.fillRect(screenX - (int) (brushSize / this.zoom) / 2, 
                                           screenY - (int) (brushSize / this.zoom) / 2, 
                                           (int) (brushSize / this.zoom), 
                                  (int) (brushSize / this.zoom));
                    }
                } else {
                    // For portrait orientation, swap and invert coordinates
                    int rotatedX = (short) (clipRight - 1 - 
                                      (int) ((brushPoints[1][i] - cropY) / this.zoom)) + 
                                      (this.zoom != 1.0f ? 1 : 0);
                    int rotatedY = (short) (clipY + 
                              (int) ((brushPoints[0][i] - cropX) / this.zoom)) + 
                              (this.zoom != 1.0f ? 1 : 0);
                    
                    if (perPixel) {
                        // Draw to main canvas with rectangle fill
                        fillBrushRect(rotatedX - (int) (brushSize / this.zoom) / 2, 
                                     rotatedY - (int) (brushSize / this.zoom) / 2, 
                                     (int) (brushSize / this.zoom), 
                                     (int) (brushSize / this.zoom));
                    } else {
                        // Draw to provided graphics context
                        g.fillRect(rotatedX - (int) (brushSize / this.zoom) / 2, 
                                           rotatedY - (int) (brushSize / this.zoom) / 2, 
                                           (int) (brushSize / this.zoom), 
                                  (int) (brushSize / this.zoom));
                    }
                }
            } catch (Exception e) {
                // Ignore any drawing errors
            }
            Thread.yield();
        }
        
        // Cleanup and update view
        System.gc();
        
        // Reset point limit and update view if we've processed many points
        if (this.app.pointIndex >= 50) {
            updateView();
            this.app.pointIndex = 1;
        }
    }

    public void fillBrushRect(int left, int top, int width, int height) {
        // Inclusive on both ends, so the square is width+1 by height+1. Pixels off the bitmap are
        // skipped one at a time.
        for (int x = left; x <= left + width; x++) {
            for (int y = top; y <= top + height; y++) {
                try {
                    Image.setPixelColor(bitmap, x, y, brushColor);
                } catch (Exception e) {
                    // Ignore any drawing errors
                }
            }
        }
    }

    /**
     * Makes the selection square, moves it onto a cleared transparent layer and activates that
     * layer. Returns STATE_DONE on success and STATE_FAILED on failure.
     */
    public byte clearSelectionLayer() {
        int result;
        
        try {
            // Use the larger of width and height for a square selection
            this.selection.width = this.selection.width > this.selection.height ? this.selection.width : this.selection.height;
            this.selection.height = this.selection.width;
            
            // Set up the layer with the selection dimensions
            this.layer.setSize(this.selection.width, this.selection.height);
            
            // Clear the layer by filling it with transparent pixels
            for (int i = 0; i < this.selection.width; i++) {
                for (int j = 0; j < this.selection.height; j++) {
                    Image.setPixelColor(this.layer.bitmap, i, j, 0);
                }
            }
            
            // Draw the selection content
            this.selection.draw(this.layer.bitmap.getGraphics(), (short)0, (short)0);
            
            // Set layer properties
            this.layer.hasTransparency = true;
            this.layer.setPending(true);
            
            // Reset selection
            this.selection.reset();
            // rotateImage reads this flag and rotates the layer with 50 instead of 100.
            this.selection.movedToLayer = true;
            result = StateThread.STATE_DONE;
        } catch (Exception e) {
            result = StateThread.STATE_FAILED;
        }
        
        return (byte) result;
    }

    public void applyPresetSize() {
        // Set the image size based on the current selection index
        switch(this.app.getMaxSizeIndex()) {
            case 0: // 320x240
                // true forces the base image to be resized even while a layer has content.
                setDisplaySize((short)320, (short)240, true);
                break;
            case 1: // 160x120
                setDisplaySize((short)160, (short)120, true);
                break;
            case 2: // 132x176
                setDisplaySize((short)132, (short)176, true);
                break;
            case 3: // 128x96
                setDisplaySize((short)128, (short)96, true);
                break;
            case 4: // 130x130
                setDisplaySize((short)130, (short)130, true);
                break;
            case 5: // 101x80
                setDisplaySize((short)101, (short)80, true);
                break;
            default:
                break;
        }
        
        // Update the app's display dimensions to match the new size
        this.app.targetWidth = displayWidth;
        this.app.targetHeight = displayHeight;
    }

    public void fillWhite() {
        // Fill the whole bitmap with white
        com.siemens.mp.lcdui.Graphics.setAreaColor(bitmap.getGraphics(), 0xffffff, 0, 0, imageWidth, imageHeight);
    }

    /**
     * Mixes canvasBuffer toward the layer by app.blendPercent: 0 keeps the source and 100 gives
     * the layer, in 40x40 blocks. The output is opaque. Cancelling or an error resets the cancel
     * flag.
     */
    public void applyBlendAmount() {
        int sourceR, sourceG, sourceB; // Source color channels
        int sourceColor, layerColor, blendedColor; // Colors for pixel manipulation
        
        try {
            // Create buffer for storing layer pixel data
            int[] layerPixelBuffer = new int[1764];
            
            // Initialize alpha component (fully opaque)
            int alphaComponent = 255;
            
            // Get image dimensions
            short height = this.imageHeight;
            short width = this.imageWidth;
            
            // Process the image in 40x40 blocks
            for (int y = 0; y < height && !AppController.stateThread.isCancelRequested(); y += 40) {
                for (int x = 0; x < width && !AppController.stateThread.isCancelRequested(); x += 40) {
                    // Calculate actual block dimensions (handling edge cases)
                    int blockW = (x + 40 > width) ? (width - x) : 40;
                    int blockH = (y + 40 > height) ? (height - y) : 40;
                    
                    // Extract source and layer pixel blocks
                    AppController.canvasBuffer.getRGB(AppController.pixelBufferA, 0, blockW, x, y, blockW, blockH);
                    this.layer.bitmap.getRGB(layerPixelBuffer, 0, blockW, x, y, blockW, blockH);
                    
                    // Update progress indicator
                    AppController.loadProgress = (byte)(50 + (50 * y / height));
                    
                    // Process each pixel in the block
                    for (int py = 0; py < blockH && !AppController.stateThread.isCancelRequested(); py++) {
                        for (int px = 0; px < blockW && !AppController.stateThread.isCancelRequested(); px++) {
                            int pixelIndex = py * blockW + px;
                            sourceColor = AppController.pixelBufferA[pixelIndex];
                            layerColor = layerPixelBuffer[pixelIndex];
                            
                            // Extract source color components (8 bits each)
                            sourceR = (sourceColor & 0xff0000) >> 16;
                            sourceG = (sourceColor & 0xff00) >> 8;
                            sourceB = sourceColor & 0xff;
                            
                            // Extract layer color components
                            int lr = (layerColor & 0xff0000) >> 16;
                            int lg = (layerColor & 0xff00) >> 8;
                            int lb = layerColor & 0xff;
                            
                            // Apply blend percentage to each color channel
                            int red = sourceR + ((lr - sourceR) * app.blendPercent / 100);
                            if (red > 255) {
                                red = 255;
                            } else if (red < 0) {
                                red = 0;
                            }
                            
                            int green = sourceG + ((lg - sourceG) * app.blendPercent / 100);
                            if (green > 255) {
                                green = 255;
                            } else if (green < 0) {
                                green = 0;
                            }
                            
                            int blue = sourceB + ((lb - sourceB) * app.blendPercent / 100);
                            if (blue > 255) {
                                blue = 255;
                            } else if (blue < 0) {
                                blue = 0;
                            }
                            
                            // Combine color components into a blended color
                            blendedColor = alphaComponent << 8 | red;
                            blendedColor = blendedColor << 8 | green;
                            blendedColor = blendedColor << 8 | blue;
                            
                            // Store the blended color
                            AppController.pixelBufferB[pixelIndex] = blendedColor;
                        }
                    }
                    
                    // Draw the processed block to the main bitmap
                    this.bitmap.getGraphics().drawRGB(AppController.pixelBufferB, 0, blockW, x, y, blockW, blockH, true);
                }
            }
        } catch (Exception e) {
            AppController.stateThread.requestCancel();
        }
    }

}
