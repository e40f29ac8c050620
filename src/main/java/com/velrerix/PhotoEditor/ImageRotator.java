/*
 * Holds an editable pixel buffer and paints it into a fixed-size preview thumbnail.
 * owner.normalView chooses between the stored orientation and a quarter turn. computeClip sets the
 * visible bounds from size, scale and orientation. render then either copies with drawRegion or,
 * when scaled or after per-pixel writes, samples each thumbnail pixel through samplePixel.
 * fillRegion, copyRegion, loadImage, clearWhite and scaleToBase rewrite the buffer. The longer of
 * them poll owner.worker for cancellation and publish EditorEngine.progress while they run.
 */
package com.velrerix.PhotoEditor;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

 /**
  * Preview buffer that shows the image either as stored (normalView) or turned by 90 degrees,
  * drawn into previewImage in an 8 x 8 block pattern when scaled or when alpha is present.
  */
 class ImageRotator extends ImageBuffer {
	private EditorEngine owner;
	/**
	 * Set only by a successful copyRegion or loadImage; clearFlags resets it.
	 */
	boolean done;
	/**
	 * While false, isActive always reports true and isDirty false, and setActive(false) also drops
	 * any pending swap.
	 */
	boolean active;
	public ImageRotator(EditorEngine parent) {
		super(parent);
		owner = parent;
		resetAll();
	}

	public synchronized void resetAll() {
		super.reset();
		clearFlags();
	}

	public synchronized void clearFlags() {
		hasAlpha=false;
		swapPending = false;
		done = false;
		active = false;
	}

	public boolean isDone() {
		return done;
	}
	public boolean isLayerActive() {
		return active;
	}
	public synchronized void setActive(boolean active)
	{
		this.active = active;
		
		if(!this.active) {
			swapPending = false;			
		}		
	}
	/**
	 * Recomputes the bounds first so the repaint that markDirty requests uses them.
	 */
	public synchronized void redraw() {

		computeClip();
		markDirty();
	}

	public boolean isActive() { 
		return !isLayerActive()?true:super.isActive(); 
	}
	public boolean isDirty() { 
		return isLayerActive()?super.isDirty():false; 
	}

	/**
	 * Example: a 200 x 100 buffer at scale 2 becomes 100 x 50, or 50 x 100 when rotated, and each
	 * side is then capped at the thumbnail limit. Because both origins are zero, maxWidth equals
	 * clipWidth when under the cap.
	 */
	void computeClip() {
		// clipWidth starts as the image width and clipHeight as its height; the swap below turns
		// them for the rotated view.
		short clipWidth=width,clipHeight=height;

		if(scale != 1.0f) {
			clipWidth = (short)(clipWidth/scale);
			clipHeight = (short)(clipHeight/scale);
		}
		if(!owner.normalView) {
			// swap width and height for the rotated view
			clipHeight += clipWidth;clipWidth = (short)(clipHeight - clipWidth);clipHeight -= clipWidth;
		}
		originY = 0;
		originX = 0;
		if(clipWidth < EditorEngine.THUMB_MAX_WIDTH) maxWidth = (short) (originX+clipWidth);
		else maxWidth = EditorEngine.THUMB_MAX_WIDTH;
		if(clipHeight < EditorEngine.THUMB_MAX_HEIGHT) maxHeight = (short) (originY+clipHeight);
		else maxHeight = EditorEngine.THUMB_MAX_HEIGHT;
	}
	/**
	 * The bounds are recomputed and a repaint requested only when the base class accepts the new
	 * size.
	 */
	public synchronized boolean setSize(short w,short h) {
		if(!super.setSize(w, h)) return false;
		redraw();		
		return true;
	}
	public synchronized void fillRegion(Image dest, short x, short y,short width,short height, int color) {
		// >> sign-extends, so a top byte of 0x00 gives 0 and one of 0x80 or more gives a negative
		// value (0xFF000000 gives -1). Both go to the per-pixel path; only top bytes 0x01 to 0x7F
		// use fillRect. Progress runs from 50 to just under 100, e.g. row height/2 gives 75.
		if(color >> 24 <= 0) {
			// write the pixels one by one
			hasAlpha=true;
			for(int py=0;py < height && !owner.worker.isCancelRequested();py++) {
				EditorEngine.progress=(byte) (50+(50*py/height));
				for(int px=0;px < width && !owner.worker.isCancelRequested();px++) {
					com.siemens.mp.lcdui.Image.setPixelColor(dest,x+px,y+py,color);
				}
			}
		} else {
			// use faster fill
			Graphics g = dest.getGraphics();
			g.setColor(color);
			g.fillRect(x, y, width, height);
		}		
	}
	/**
	 * Copies the width x height area at (x, y) of img into the buffer by drawing img shifted by
	 * -x, -y. With erase, the source area is then filled with fillColor, using the buffer's size
	 * after setSize. Nothing is copied unless width or height exceeds 1; then all flags are
	 * cleared and false is returned.
	 */
	public synchronized boolean copyRegion(Image img, short x, short y, short width,short height, int fillColor, boolean erase) {
		if(width-1 > 0 || height-1 > 0) {
			setSize(width, height);		
			Graphics g = buffer.getGraphics();
			g.drawImage(img, -x, -y, Graphics.TOP | Graphics.LEFT);				
			if(erase) fillRegion(img,x,y,this.width,this.height,fillColor);
			done = true;	
			// Reset after the erase so the next render may take the drawRegion path.
			hasAlpha=false;
		} else clearFlags();		
		return done;
	}
	public synchronized boolean loadImage(String name, int requestWidth, int requestHeight) 
	{		
		// done mirrors the base load, and a failed load clears every flag.
		done = super.loadImage(name, requestWidth ,requestHeight);
		if(!done) clearFlags();
		return done;
	}
	/**
	 * Whites out a square whose side is the larger of width and height, reporting progress from 50
	 * to just under 100.
	 */
	public void clearWhite() {
		short wh=0;

		if(height > width) wh = height;
		else wh = width;
		for(int py=0;py < wh && !owner.worker.isCancelRequested();py++) {
			EditorEngine.progress=(byte) (50+(50*py/wh));
			for(int px=0;px < wh && !owner.worker.isCancelRequested();px++) {
				com.siemens.mp.lcdui.Image.setPixelColor(buffer,px,py,0xFFFFFF);
			}
		}
	}
	/**
	 * enabled stays false for the whole pass and is restored in finally even on an exception.
	 * Drawing happens only when consumeDirty() is true, the size is positive and isDirty() is
	 * false at that point. The sampling loops also stop once isDirty() turns true, so a newer
	 * request cuts a stale pass short.
	 */
	public void render() {
		enabled = false;
		try {
			if(consumeDirty()) if(width > 0 && height > 0) {
				Graphics g = previewImage.getGraphics();
				g.setClip(0,0,EditorEngine.THUMB_MAX_WIDTH,EditorEngine.THUMB_MAX_HEIGHT);
				g.setColor(0xFFFFFFFF);		
				if(!isDirty()) {
					g.fillRect(0,0,EditorEngine.THUMB_MAX_WIDTH,EditorEngine.THUMB_MAX_HEIGHT);
					g.setClip(originX,originY,maxWidth - originX,maxHeight - originY);
					if(scale == 1.0f && !hasAlpha) {		
						// Turned by 90 degrees, the region is placed at maxWidth minus its rotated
						// width, so its right edge meets maxWidth.
						if(owner.normalView) g.drawRegion(buffer, cropX, cropY, width-cropX, height-cropY, Sprite.TRANS_NONE, originX, originY, Graphics.TOP | Graphics.LEFT);
						else g.drawRegion(buffer, cropX, cropY, width-cropX, height-cropY, Sprite.TRANS_ROT90, maxWidth - (height-cropY), originY, Graphics.TOP | Graphics.LEFT);						
					} else
					{		
						float srcX=0,srcY=0;

						// the area is split into an 8 x 8 grid of blocks which are all filled in step
						int row1 = ((maxHeight - originY)/8)+((maxHeight - originY)%8);
						int col1 = ((maxWidth - originX)/8)+((maxWidth - originX)%8);
						int row2 = row1+row1;
						int col2 = col1+col1;
						int row3 = row2+row1;
						int col3 = col2+col1;
						int col4 = col3+col1;
						int row4 = row3+row1;
						int col5 = col4+col1;
						int row5 = row4+row1;
						int col6 = col5+col1;
						int row6 = row5+row1;
						int col7 = col6+col1;
						int row7 = row6+row1;
						// Each preview pixel covers scale buffer pixels, so block offsets in the
						// buffer are the preview offsets times scale.
						float srcRow1 = row1*scale;
						float srcCol1 = col1*scale;
						float srcRow2 = row2*scale;
						float srcCol2 = col2*scale;
						float srcRow3 = row3*scale;
						float srcCol3 = col3*scale;
						float srcCol4 = col4*scale;
						float srcRow4 = row4*scale;
						float srcCol5 = col5*scale;
						float srcRow5 = row5*scale;
						float srcCol6 = col6*scale;
						float srcRow6 = row6*scale;
						float srcCol7 = col7*scale;
						float srcRow7 = row7*scale;
						int rowEnd = originY+row1;
						int colEnd = originX+col1;
						// Normal view maps preview (x, y) to crop + position * scale. Rotated,
						// preview y drives buffer x, and buffer y counts down from cropY +
						// (maxWidth - 1) * scale as preview x grows.
						float baseY = cropY - originY*scale;
						float rotBaseX = cropX - originY*scale;
						float baseX = cropX - originX*scale;
						float rotBaseY = cropY + (maxWidth-1)*scale;
						for(int y=originY;y < rowEnd && !isDirty();y++) {
							// Progress covers only the first block's rows, giving 0 to 99.
							EditorEngine.progress=(byte)((y-originY)*100/(rowEnd-originY));
							if(owner.normalView) srcY = baseY+(y*scale);
							else srcX = rotBaseX+(y*scale);
							for(int x=originX;x < colEnd && !isDirty();x++) {
								if(owner.normalView) srcX = baseX+(x*scale);
								else srcY = rotBaseY-(x*scale);
								Thread.yield();
								samplePixel(x,y,srcX,srcY,0,0);
								samplePixel(x+col1,y,srcX,srcY,srcCol1,0);
								samplePixel(x+col2,y,srcX,srcY,srcCol2,0);
								samplePixel(x+col3,y,srcX,srcY,srcCol3,0);
								samplePixel(x+col4,y,srcX,srcY,srcCol4,0);
								samplePixel(x+col5,y,srcX,srcY,srcCol5,0);
								samplePixel(x+col6,y,srcX,srcY,srcCol6,0);

								samplePixel(x,y+row1,srcX,srcY,0,srcRow1);
								samplePixel(x+col1,y+row1,srcX,srcY,srcCol1,srcRow1);
								samplePixel(x+col2,y+row1,srcX,srcY,srcCol2,srcRow1);
								samplePixel(x+col3,y+row1,srcX,srcY,srcCol3,srcRow1);
								samplePixel(x+col4,y+row1,srcX,srcY,srcCol4,srcRow1);
								samplePixel(x+col5,y+row1,srcX,srcY,srcCol5,srcRow1);
								samplePixel(x+col6,y+row1,srcX,srcY,srcCol6,srcRow1);

								samplePixel(x,y+row2,srcX,srcY,0,srcRow2);
								samplePixel(x+col1,y+row2,srcX,srcY,srcCol1,srcRow2);
								samplePixel(x+col2,y+row2,srcX,srcY,srcCol2,srcRow2);
								samplePixel(x+col3,y+row2,srcX,srcY,srcCol3,srcRow2);
								samplePixel(x+col4,y+row2,srcX,srcY,srcCol4,srcRow2);
								samplePixel(x+col5,y+row2,srcX,srcY,srcCol5,srcRow2);
								samplePixel(x+col6,y+row2,srcX,srcY,srcCol6,srcRow2);

								samplePixel(x,y+row3,srcX,srcY,0,srcRow3);
								samplePixel(x+col1,y+row3,srcX,srcY,srcCol1,srcRow3);
								samplePixel(x+col2,y+row3,srcX,srcY,srcCol2,srcRow3);
								samplePixel(x+col3,y+row3,srcX,srcY,srcCol3,srcRow3);
								samplePixel(x+col4,y+row3,srcX,srcY,srcCol4,srcRow3);
								samplePixel(x+col5,y+row3,srcX,srcY,srcCol5,srcRow3);
								samplePixel(x+col6,y+row3,srcX,srcY,srcCol6,srcRow3);

								samplePixel(x,y+row4,srcX,srcY,0,srcRow4);
								samplePixel(x+col1,y+row4,srcX,srcY,srcCol1,srcRow4);
								samplePixel(x+col2,y+row4,srcX,srcY,srcCol2,srcRow4);
								samplePixel(x+col3,y+row4,srcX,srcY,srcCol3,srcRow4);
								samplePixel(x+col4,y+row4,srcX,srcY,srcCol4,srcRow4);
								samplePixel(x+col5,y+row4,srcX,srcY,srcCol5,srcRow4);
								samplePixel(x+col6,y+row4,srcX,srcY,srcCol6,srcRow4);

								samplePixel(x,y+row5,srcX,srcY,0,srcRow5);
								samplePixel(x+col1,y+row5,srcX,srcY,srcCol1,srcRow5);
								samplePixel(x+col2,y+row5,srcX,srcY,srcCol2,srcRow5);
								samplePixel(x+col3,y+row5,srcX,srcY,srcCol3,srcRow5);
								samplePixel(x+col4,y+row5,srcX,srcY,srcCol4,srcRow5);
								samplePixel(x+col5,y+row5,srcX,srcY,srcCol5,srcRow5);
								samplePixel(x+col6,y+row5,srcX,srcY,srcCol6,srcRow5);

								samplePixel(x,y+row6,srcX,srcY,0,srcRow6);
								samplePixel(x+col1,y+row6,srcX,srcY,srcCol1,srcRow6);
								samplePixel(x+col2,y+row6,srcX,srcY,srcCol2,srcRow6);
								samplePixel(x+col3,y+row6,srcX,srcY,srcCol3,srcRow6);
								samplePixel(x+col4,y+row6,srcX,srcY,srcCol4,srcRow6);
								samplePixel(x+col5,y+row6,srcX,srcY,srcCol5,srcRow6);
								samplePixel(x+col6,y+row6,srcX,srcY,srcCol6,srcRow6);
								// The eighth column and row are sampled only where they stay
								// inside maxWidth and maxHeight.
								if(x+col7 < maxWidth) {
									samplePixel(x+col7,y,srcX,srcY,srcCol7,0);
									samplePixel(x+col7,y+row1,srcX,srcY,srcCol7,srcRow1);
									samplePixel(x+col7,y+row2,srcX,srcY,srcCol7,srcRow2);
									samplePixel(x+col7,y+row3,srcX,srcY,srcCol7,srcRow3);
									samplePixel(x+col7,y+row4,srcX,srcY,srcCol7,srcRow4);
									samplePixel(x+col7,y+row5,srcX,srcY,srcCol7,srcRow5);
									samplePixel(x+col7,y+row6,srcX,srcY,srcCol7,srcRow6);
								}
								if(y+row7 < maxHeight) {
									samplePixel(x,y+row7,srcX,srcY,0,srcRow7);
									samplePixel(x+col1,y+row7,srcX,srcY,srcCol1,srcRow7);
									samplePixel(x+col2,y+row7,srcX,srcY,srcCol2,srcRow7);
									samplePixel(x+col3,y+row7,srcX,srcY,srcCol3,srcRow7);
									samplePixel(x+col4,y+row7,srcX,srcY,srcCol4,srcRow7);
									samplePixel(x+col5,y+row7,srcX,srcY,srcCol5,srcRow7);
									samplePixel(x+col6,y+row7,srcX,srcY,srcCol6,srcRow7);
									if(x+col7 < maxWidth) {
										samplePixel(x+col7,y+row7,srcX,srcY,srcCol7,srcRow7);
									}
								}
							}
						}
					}
				}
			}			
		} catch(Exception e) {
		} finally {
			enabled = true;
		}		
	}
	/**
	 * In normal view the offsets add directly. Rotated, a block step to the right moves up in the
	 * buffer (srcY - offX) and a step down moves right (srcX + offY). The short cast truncates
	 * toward zero, so e.g. -0.5 samples index 0. A pixel that throws is simply skipped.
	 */
	void samplePixel(int x,int y, float srcX, float srcY, float offX, float offY) {
		try {
			int pixel = 0,nx=0,ny=0;
			// map the preview pixel back into the buffer, turned by 90 degrees unless normalView is set
			if(owner.normalView) {
				ny = (short)(srcY+offY);
				nx = (short)(srcX+offX);
			}
			else {
				ny = (short)(srcY-offX);
				nx = (short)(srcX+offY);
			}
			// Anything out of range is drawn white.
			if(nx >= 0 && ny >= 0 && nx < width && ny < height) {
				pixel = com.siemens.mp.lcdui.Image.getPixelColor(buffer, nx, ny);
			} else pixel = 0xFFFFFFFF;
			com.siemens.mp.lcdui.Image.setPixelColor(previewImage,x,y,pixel);
		} catch(Exception ie)
		{

		}
	}
	/**
	 * Resizes the buffer to the base size and resamples from owner.blankCanvasImage by nearest
	 * neighbour. For example, with an old width of 200 and a new width of 100, x = 99 gives u = 99
	 * * 199 / 99 = 199, the last source column. It returns right after setSize when the size is
	 * unchanged. Progress climbs from 100 - perc toward 100, then resets to 0.
	 */
	public synchronized void scaleToBase(int perc) {
		float u,v;
		short sw = width;
		short sh = height;
		int color,x,y;
		setSize(baseWidth,baseHeight);
		if(sh == baseHeight && sw == baseWidth) return;
		EditorEngine.progress=(byte)(100-perc);
		for(y=0;y < height && !owner.worker.isCancelRequested();y++) {
			EditorEngine.progress=(byte)(100-perc+((perc*y/height)));
			for(x=0;x < width && !owner.worker.isCancelRequested();x++) {					
				u = (x*(sw-1))/(float)(width-1);
				v = (y*(sh-1))/(float)(height-1);
				color = com.siemens.mp.lcdui.Image.getPixelColor(owner.blankCanvasImage, (int)u, (int)v);
				com.siemens.mp.lcdui.Image.setPixelColor(buffer, x, y, color);
			}
		}
		EditorEngine.progress=(byte)0;
		setSize(width,height);
	}
}
