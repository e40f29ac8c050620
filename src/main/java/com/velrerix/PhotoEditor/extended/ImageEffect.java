/*
 * A PhotoLayer that tracks whether its bitmap holds rendered content and keeps a pending flag
 * that, together with the parent's answers, decides isActive and isCancelled. Content arrives in
 * three ways: drawImage copies a region of a source image, loadImage reads a file, and resample
 * scales from AppController.canvasBuffer. A failed load, or a draw of 1x1 or smaller, clears all
 * flags. A size change that the parent accepts runs refresh, which recomputes the clip window
 * inside the thumbnail area and calls cancel. The long per-pixel loops publish
 * AppController.loadProgress and stop early once the state thread asks for a cancel.
 */
package com.velrerix.PhotoEditor.extended;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class ImageEffect extends PhotoLayer{
	private AppController app;
	boolean rendered;
	boolean pending;

    public ImageEffect(AppController appcontroller){
        super(appcontroller);
    	app = appcontroller;
        resetState();
    }
    
    public synchronized void resetState(){
        super.reset();
        clearFlags();
    }

    public synchronized void clearFlags(){
        hasTransparency = false;
        dirty = false;
        rendered = false;
    	pending = false;
    }
    
    public boolean isRendered(){
    	return rendered;
    }
    
    public boolean isPending(){
    	return pending;
    }
    
    public synchronized void setPending(boolean pending){
        this.pending = pending;
        // Clearing pending also clears dirty; setting it leaves dirty unchanged.
        if(!this.pending) dirty = false;
    }
    
    public synchronized void refresh(){
    	computeClip();
        cancel();
    }

    public boolean isActive(){
        // While not pending the effect always counts as active; while pending, the parent's answer
        // decides.
        return !isPending() || super.isActive();
    }
    
    public boolean isCancelled(){
        // Only a pending effect can report cancelled.
        return isPending() && super.isCancelled();
    }
    
    /**
     * The visible size is the image size divided by zoom, swapped outside normal mode, then capped
     * at the thumbnail size: 320x240 at zoom 2 gives 160x120, or 120x160 outside normal mode.
     */
    void computeClip(){
		short w = imageWidth;
		short h = imageHeight;
        if(zoom != 1.0f){
            w = (short)(w / zoom);
            h = (short)(h / zoom);
        }
        if(!app.normalMode){
        	short t = w;
        	w = h;
        	h = t;
        }
        clipX = clipY = 0;
        if(w < AppController.thumbWidth)clipRight = (short)(clipX + w); else clipRight = AppController.thumbWidth;
        if(h < AppController.thumbHeight)clipBottom = (short)(clipY + h); else clipBottom = AppController.thumbHeight;
    }

    
    public synchronized boolean setSize(short w, short h){
        // refresh runs only when the parent reports that the size was accepted.
        if(super.setSize(w, h)){
        	refresh();
            return true;
        }
        return false;
    }



    public synchronized void fillRegion(Image texture, short left, short top, short width, short height, int color){
        // The shift keeps the sign, so a top byte of 0x80 or more gives a negative value and takes
        // the per-pixel path, just as a zero top byte does.
        if(color >> 24 > 0){// alpha byte set: plain rectangle fill
        	Graphics g = texture.getGraphics();
        	g.setColor(color);
        	g.fillRect(left, top, width, height);
        }else{
        	hasTransparency = true;        	
        		int row, col;
        		for(row = 0, col = 0; row < height && !AppController.stateThread.isCancelRequested(); row++){
        			// The fill covers progress 50 to 99: with height 100, row 50 reports 75.
        			AppController.loadProgress = (byte)(50 + ((50 * row) / height));
           			for(col = 0; col < width && !AppController.stateThread.isCancelRequested(); col++){
         				com.siemens.mp.lcdui.Image.setPixelColor(texture, left + col, top + row, color);
        			}
        		}
        }
    }
 
    public synchronized boolean drawImage(Image source, short left, short top, short width, short height, int color, boolean fill){
    	// True when either side is larger than one pixel; a 1x1 or smaller request clears all
    	// flags and returns false.
    	if(width - 1 > 0 || height - 1 > 0){
            setSize(width, height);
            // The negative offsets shift the source so that its point (left, top) lands at the
            // bitmap origin.
            bitmap.getGraphics().drawImage(source, -left, -top, Graphics.LEFT | Graphics.TOP);
            if(fill){
    			// The fill paints into source, using the layer size as it stands after setSize.
    			fillRegion(source, left, top, imageWidth, imageHeight, color);
    		}
            rendered = true;
            hasTransparency = false;
        }else{
        	clearFlags();
        }
    	return rendered;
    }
    
    public synchronized boolean loadImage(String fileName, int width, int height){
        rendered = super.loadImage(fileName, width, height);
        if(!rendered){
        	clearFlags();
        }
        return rendered;
    }
    
    public void fillBackground(){
        // Paints a square with the longer side's length in 0x00ffffff, starting at the origin.
        short maxsize = imageWidth > imageHeight ? imageWidth : imageHeight;
         com.siemens.mp.lcdui.Graphics.setAreaColor(bitmap.getGraphics(), 0x00ffffff, 0, 0, maxsize, maxsize);
    }
    
    public synchronized void resample(int progress){
    	// Resamples the source image into the bitmap when the size has changed
    	float srcX, srcY;
    	int color;
    	int y, x;
    	// w and h keep the size from before setSize, and the resample runs only when that size
    	// differs from the display size.
    	short w = imageWidth;
    	short h = imageHeight;
    	setSize(displayWidth, displayHeight);
    	if ((h != displayHeight) || (w != displayWidth)){
    		AppController.loadProgress = (byte)(100 - progress);
    		for(y = 0; y < imageHeight && !AppController.stateThread.isCancelRequested(); y++){
    			// Resampling fills the last progress percent of the progress bar, e.g. progress 40
    			// runs from 60 to 100.
    			AppController.loadProgress = (byte)((100 - progress) + ((y * progress) / imageHeight));
    			for(x = 0; x < imageWidth && !AppController.stateThread.isCancelRequested(); x++){
    				// Nearest-neighbour mapping: from an old width of 100 to a new width of 50, x
    				// = 49 maps to 49*99/49 = 99, the last source column, and x = 0 maps to 0.
    				srcX = (float)(x * (w - 1)) / (imageWidth - 1);
    				srcY = (float)(y * (h - 1)) / (imageHeight - 1);
    				color = com.siemens.mp.lcdui.Image.getPixelColor(AppController.canvasBuffer, (int)srcX, (int)srcY);
    				com.siemens.mp.lcdui.Image.setPixelColor(bitmap, x, y, color);
    			}
    		}
    		// Progress is reset to 0 after the loop, also when the loop was cancelled.
    		AppController.loadProgress = 0;
    		setSize(imageWidth, imageHeight);
    	}
    }
}
