/*
 * Holds an editable picture in a fixed 321 by 321 off-screen image and runs the editor's pixel
 * operations on it, tracking current and base size, crop offset, display scale and view mode. Each
 * filter reads 40 by 40 tiles from the shared EditorEngine.blankCanvasImage into
 * EditorEngine.pixelsA, builds results in EditorEngine.pixelsB and draws them into buffer,
 * updating EditorEngine.progress and stopping when EditorEngine.worker reports a cancel request.
 * blitToScreen copies buffer into the shared canvas image and marks a swap pending; swapBuffers
 * later exchanges the two image references and restores the saved size, so it only has an effect
 * after a blitToScreen. The filters, setSize, setMode and both swap methods are synchronized on
 * this object, so none of them interleave.
 */
package com.velrerix.PhotoEditor;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * One picture plus its view state; the working image is always 321 by 321, and width and height
 * mark how much of it is in use.
 */
class ImageBuffer {
	/**
	 * Fixed 321 by 321 image; swapBuffers may replace it with the shared canvas image, which then
	 * becomes this buffer.
	 */
	protected Image buffer;
	
	//baseWidth and baseHeight hold the original image's width and height
	short	baseWidth;
	short	baseHeight;
	//width and height hold the current image's width and height
	public short	width;
	public short	height;

	/**
	 * Size captured by blitToScreen and reapplied by swapBuffers, so the swapped-in image gets the
	 * size that was current when it was filled.
	 */
	short			savedWidth;
	short			savedHeight;

	/**
	 * Top-left offset into buffer used by drawTo; the drawn region is width minus cropX wide, so
	 * cropX must stay below width.
	 */
	public short	cropX;
	public short	cropY;

	/**
	 * Ratio of image size to displayed size set by setMode: 1.0 for actual size, 0.5 for zoom, and
	 * original width over fitted width for the fit-to-screen mode.
	 */
	public float	scale;
	byte			mode;

	public boolean	dirty		= false;
	public Image	previewImage= null;

	short			originX		= 0;
	short			originY		= 0;
	short			maxWidth;
	short			maxHeight;
	/**
	 * True when the last loaded or copied pixels included any alpha other than 255; blitToScreen
	 * then copies pixel by pixel instead of drawing the image.
	 */
	public boolean	hasAlpha;
	boolean			enabled		= true;
	/**
	 * Set by blitToScreen once the shared canvas holds a full copy, and cleared by swapBuffers
	 * after it exchanges the images.
	 */
	boolean			swapPending;

	private EditorEngine editor;

	// the kernel used currently
	int				kernel[][]	= new int[3][3];

	/**
	 * Creates both images up front and starts in actual-size mode; editor is assigned after the
	 * try block, so nothing inside it may use editor.
	 */
	public ImageBuffer(EditorEngine parent) {
		try {
			mode = MODE_ACTUAL;

			maxWidth = EditorEngine.THUMB_MAX_WIDTH;
			maxHeight = EditorEngine.THUMB_MAX_HEIGHT;

			// 321 is the hard limit that setSize and drawTransformed also check against.
			buffer = Image.createImage(321, 321);
			// Two pixels larger than the thumbnail limits in each direction.
			previewImage = Image.createImage(
					EditorEngine.THUMB_MAX_WIDTH + 2,
					EditorEngine.THUMB_MAX_HEIGHT + 2);

			reset();
		} catch (Exception e) {
			// Any creation failure, such as running out of memory for the images, is rethrown
			// unchecked with only the message kept, so construction cannot finish half-done.
			throw new RuntimeException(e.getMessage());
		}

		this.editor = parent;
	}

	/**
	 * Clears a pending swap, the alpha flag and the crop; sizes, scale and mode are left as they
	 * are.
	 */
	public void reset() {
		swapPending = false;
		hasAlpha = false;
		cropX = cropY = 0;
	}

	/**
	 * Copies the current picture into the shared canvas image as the first half of a swap. Any
	 * exception is swallowed and leaves swapPending unchanged, so swapBuffers then does nothing.
	 */
	synchronized void blitToScreen() {
		try {
			savedWidth = width;
			savedHeight = height;
			Graphics canvasBufferGraphics = EditorEngine.blankCanvasImage
					.getGraphics();

			// Drawing an image with alpha would composite it over whatever the canvas already
			// holds, so the raw pixel values are copied one by one instead.
			if (hasAlpha) {
				copyPixels(buffer, EditorEngine.blankCanvasImage, width, height);
				// A cancelled copy leaves the canvas partly filled, so the swap is only armed when
				// the worker was not cancelled.
				if (!EditorEngine.worker.isCancelRequested())
					swapPending = true;
			} else {
				canvasBufferGraphics.drawImage(buffer, 0, 0, Graphics.TOP
						| Graphics.LEFT);
				swapPending = true;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Exchanges buffer and the shared canvas image by reference without copying pixels. setSize
	 * also resets baseWidth and baseHeight to the saved size.
	 */
	synchronized void swapBuffers() {
		if (swapPending) {
			Image swap = buffer;
			buffer = EditorEngine.blankCanvasImage;
			EditorEngine.blankCanvasImage = swap;
			setSize(savedWidth, savedHeight);
			swapPending = false;
		}
	}

	public final static byte	MODE_MAX	= 0;
	public final static byte	MODE_ACTUAL	= 1;
	public final static byte	MODE_ZOOM	= 2;

	/**
	 * Sets scale for the chosen view and, for max and actual modes, tells the editor. MODE_MAX
	 * fits images larger than the thumbnail limits to one pixel under each limit, keeping the
	 * aspect ratio; smaller images keep scale 1.0. Any other byte value changes nothing.
	 */
	public synchronized void setMode(byte mode) {
		switch (mode) {
		case MODE_MAX: {
			short iw = width;
			short ih = height;
			if (iw > EditorEngine.THUMB_MAX_WIDTH || ih > EditorEngine.THUMB_MAX_HEIGHT) {
				if (!editor.normalView) {
					// XOR swap of iw and ih without a temporary; the ratio and the limits below
					// then apply to the swapped sides unless normalView is set.
					iw ^= ih;
					ih ^= iw;
					iw ^= ih;
				}
				// The ratio is stored on the editor, where other code can read it after this call.
				editor.scaleRatio = (float) iw / ih;

				// Height is fitted first, then width; if width still exceeds its limit the height
				// is derived again from the ratio, so both sides end up within limits.
				if (ih > EditorEngine.THUMB_MAX_HEIGHT - 1) {
					ih = (short) (EditorEngine.THUMB_MAX_HEIGHT - 1);
					iw = (short) (ih * editor.scaleRatio);
				}

				if (iw > EditorEngine.THUMB_MAX_WIDTH - 1) {
					iw = (short) (EditorEngine.THUMB_MAX_WIDTH - 1);
					ih = (short) (iw / editor.scaleRatio);
				}
				// After the float-to-short casts a side can still sit one pixel over its limit, so
				// both are capped once more.
				if (iw > EditorEngine.THUMB_MAX_WIDTH - 1)
					iw = (short) (EditorEngine.THUMB_MAX_WIDTH - 1);
				if (ih > EditorEngine.THUMB_MAX_HEIGHT - 1)
					ih = (short) (EditorEngine.THUMB_MAX_HEIGHT - 1);
				// When the sides were swapped ih holds the fitted width, so in both views the
				// divisor is the fitted length of the original width.
				scale = (float) width / (editor.normalView ? iw : ih);
			} else
				scale = 1.0f;

			this.mode = MODE_MAX;
			editor.setViewMode(MODE_MAX);
			break;
		}
		case MODE_ACTUAL: {
			scale = 1.0f;
			this.mode = MODE_ACTUAL;
			editor.setViewMode(MODE_ACTUAL);
			break;
		}
		// Unlike the other modes, zoom mode does not pass the mode on to the editor's filter
		// mode.
		case MODE_ZOOM: {
			this.mode = MODE_ZOOM;
			scale = 0.5f;
			break;
		}
		}
	}

	public synchronized void setScale(float sc) {
		this.scale = sc;
	}

	public float getScale() {
		return this.scale;
	}

	public byte getMode() {
		return this.mode;
	}

	/**
	 * Returns whether the ImageBuffer is enabled and not dirty.
	 */
	public boolean isActive() {
		return enabled && !isDirty();
	}

	/**
	 * Marks this ImageBuffer as dirty.
	 */
	synchronized void markDirty() {
		dirty = true;
	}

	/**
	 * Returns a value indicating whether the image buffer was dirty; also
	 * auto-clears the dirty flag.
	 */
	public synchronized boolean consumeDirty() {
		if (dirty) {
			dirty = false;
			return true;
		}

		return false;
	}

	/**
	 * Returns a value indicating whether the image buffer was dirty.
	 */
	public boolean isDirty() {
		return dirty;
	}

	/**
	 * Weighted sum of two values clamped to 0..255 and truncated toward zero; for weights 0.3 and
	 * 0.7 on 200 and 100 it gives 130, and 1.5 times 200 plus 0 gives 300, clamped to 255.
	 */
	int clampMix(float weightA, float valueA, float weightB, float valueB) {
		int res = (int) (weightA * valueA + weightB * valueB);
		if (res < 0)
			res = 0;
		if (res > 255)
			res = 255;
		return res;
	}

	/**
	 * Accepts sizes from 1 to 321, matching the fixed buffer, and returns false without changing
	 * anything otherwise. On success the new size also becomes the base size.
	 */
	public synchronized boolean setSize(short width, short height) {
		if (width > 321 || height > 321 || width <= 0 || height <= 0)
			return false;

		this.width = width;
		baseWidth = width;
		this.height = height;
		baseHeight = height;
		return true;
	}

	/**
	 * Draws only the part of buffer from the crop offset up to the current width and height, with
	 * its top-left corner at x, y.
	 */
	public void drawTo(Graphics g, short x, short y) {
		g.drawRegion(buffer, cropX, cropY, width - cropX, height - cropY, Sprite.TRANS_NONE, x,
				y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Loads an image file into buffer and sets width and height to its size. Any exception makes
	 * it return false with the old contents kept; garbage collection is requested either way, so
	 * the large temporary image can be freed.
	 */
	public boolean loadImage(String filename, int width, int height) {
		Image tempImage;
		boolean result = false;

		try {
			// With insertingFrame the file is loaded at the requested size; otherwise the size is
			// first fitted to the requested bounds keeping the aspect ratio of the editor's
			// current pictureWidth and pictureHeight.
			if (editor.insertingFrame) {
				tempImage = com.siemens.mp.lcdui.Image.createImageFromFile(
						filename, width, height);
			} else {
				// Writes the fitted size into editor.pictureWidth and pictureHeight, which the
				// load below then uses.
				fitToBounds(editor.pictureWidth, editor.pictureHeight, width, height);

				tempImage = com.siemens.mp.lcdui.Image.createImageFromFile(
						filename, editor.pictureWidth, editor.pictureHeight);

				// A freshly loaded picture clears the editor's redo flag; inserting a frame leaves
				// it as it was.
				editor.redoAvailable = false;
			}

			// The return value is not checked; a file larger than 321 on either side leaves width
			// and height unchanged.
			setSize((short) tempImage.getWidth(), (short) tempImage.getHeight());
			// Only ImageRotator instances copy pixel by pixel and find out whether the file has
			// transparency; every other buffer draws the image and treats it as fully opaque.
			if (this instanceof ImageRotator) {
				hasAlpha = copyPixels(tempImage, buffer, tempImage.getWidth(),
						tempImage.getHeight());
			} else {
				buffer.getGraphics().drawImage(tempImage, 0, 0,
						Graphics.TOP | Graphics.LEFT);
				hasAlpha = false;
			}
			tempImage = null;
			result = true;
		} catch (Exception e) {
		}

		System.gc();

		return result;
	}

	/**
	 * Copies image pixles from srcImage to dstImage.
	 * 
	 * 
	 * @param width
	 *            Valid with of resulting image
	 * @param height
	 *            Valid height of resulting image
	 * @return True if some pixels do not have full alpha, false otherwise
	 */
	boolean copyPixels(Image srcImage, Image dstImage, int width, int height) {
		// Instead of row order, the image is split into an 8 by 8 grid of blocks of size xb by yb,
		// and each step copies the same offset in all 64 blocks, so a cancelled copy leaves pixels
		// spread over the whole picture. Progress covers 0 to 50 and is reset to 0 at the end,
		// also after a cancel; exceptions are swallowed and the alpha flag found so far is
		// returned.
		boolean hasAlpha = false;
		int progressTotal = 50;
		int progressBase = 0;
		try {
			int xRemainder = width % 8;
			int yRemainder = height % 8;
			int yb = height / 8;
			int xb = width / 8;

			// The offset runs up to xb plus the remainder, so the last block reaches the last
			// column. For width 100: xb is 12, remainder 4, offsets 0 to 15, and the last block
			// covers columns 84 to 99; offsets 12 to 15 also copy columns already done. Below 8
			// pixels xb is 0, so every call copies the same pixel.
			xloop: for (int xloop = 0; xloop < xb + xRemainder; xloop++) {

				if (EditorEngine.worker.isCancelRequested())
					break xloop;

				EditorEngine.progress = (byte) (progressBase + xloop * progressTotal
						/ (xb + xRemainder));

				yloop: for (int y = 0; y < yb + yRemainder; y++) {

					if (EditorEngine.worker.isCancelRequested())
						break yloop;

					// copy the pixel at this offset in each of the 8x8 blocks
					int x = xloop;

					hasAlpha = copyPixel(x, y, srcImage, dstImage, hasAlpha);
					hasAlpha = copyPixel(x + xb, y, srcImage, dstImage, hasAlpha);
					hasAlpha = copyPixel(x + 2 * xb, y, srcImage, dstImage,
							hasAlpha);
					hasAlpha = copyPixel(x + 3 * xb, y, srcImage, dstImage,
							hasAlpha);
					hasAlpha = copyPixel(x + 4 * xb, y, srcImage, dstImage,
							hasAlpha);
					hasAlpha = copyPixel(x + 5 * xb, y, srcImage, dstImage,
							hasAlpha);
					hasAlpha = copyPixel(x + 6 * xb, y, srcImage, dstImage,
							hasAlpha);
					hasAlpha = copyPixel(x + 7 * xb, y, srcImage, dstImage,
							hasAlpha);

					hasAlpha = copyPixel(x, y + yb, srcImage, dstImage,
							hasAlpha);
					hasAlpha = copyPixel(x + xb, y + yb, srcImage, dstImage,
							hasAlpha);
					hasAlpha = copyPixel(x + 2 * xb, y + yb, srcImage,
							dstImage, hasAlpha);
					hasAlpha = copyPixel(x + 3 * xb, y + yb, srcImage,
							dstImage, hasAlpha);
					hasAlpha = copyPixel(x + 4 * xb, y + yb, srcImage,
							dstImage, hasAlpha);
					hasAlpha = copyPixel(x + 5 * xb, y + yb, srcImage,
							dstImage, hasAlpha);
					hasAlpha = copyPixel(x + 6 * xb, y + yb, srcImage,
							dstImage, hasAlpha);
					hasAlpha = copyPixel(x + 7 * xb, y + yb, srcImage,
							dstImage, hasAlpha);

					hasAlpha = copyPixel(x, y + 2 * yb, srcImage, dstImage,
							hasAlpha);
					hasAlpha = copyPixel(x + xb, y + 2 * yb, srcImage, dstImage,
							hasAlpha);
					hasAlpha = copyPixel(x + 2 * xb, y + 2 * yb, srcImage,
							dstImage, hasAlpha);
					hasAlpha = copyPixel(x + 3 * xb, y + 2 * yb, srcImage,
							dstImage, hasAlpha);
					hasAlpha = copyPixel(x + 4 * xb, y + 2 * yb, srcImage,
							dstImage, hasAlpha);
					hasAlpha = copyPixel(x + 5 * xb, y + 2 * yb, srcImage,
							dstImage, hasAlpha);
					hasAlpha = copyPixel(x + 6 * xb, y + 2 * yb, srcImage,
							dstImage, hasAlpha);
					hasAlpha = copyPixel(x + 7 * xb, y + 2 * yb, srcImage,
							dstImage, hasAlpha);

					hasAlpha = copyPixel(x, y + 3 * yb, srcImage, dstImage,
							hasAlpha);
					hasAlpha = copyPixel(x + xb, y + 3 * yb, srcImage, dstImage,
							hasAlpha);
					hasAlpha = copyPixel(x + 2 * xb, y + 3 * yb, srcImage,
							dstImage, hasAlpha);
					hasAlpha = copyPixel(x + 3 * xb, y + 3 * yb, srcImage,
							dstImage, hasAlpha);
					hasAlpha = copyPixel(x + 4 * xb, y + 3 * yb, srcImage,
							dstImage, hasAlpha);
					hasAlpha = copyPixel(x + 5 * xb, y + 3 * yb, srcImage,
							dstImage, hasAlpha);
					hasAlpha = copyPixel(x + 6 * xb, y + 3 * yb, srcImage,
							dstImage, hasAlpha);
					hasAlpha = copyPixel(x + 7 * xb, y + 3 * yb, srcImage,
							dstImage, hasAlpha);

					hasAlpha = copyPixel(x, y + 4 * yb, srcImage, dstImage,
							hasAlpha);
					hasAlpha = copyPixel(x + xb, y + 4 * yb, srcImage, dstImage,
							hasAlpha);
					hasAlpha = copyPixel(x + 2 * xb, y + 4 * yb, srcImage,
							dstImage, hasAlpha);
					hasAlpha = copyPixel(x + 3 * xb, y + 4 * yb, srcImage,
							dstImage, hasAlpha);
					hasAlpha = copyPixel(x + 4 * xb, y + 4 * yb, srcImage,
							dstImage, hasAlpha);
					hasAlpha = copyPixel(x + 5 * xb, y + 4 * yb, srcImage,
							dstImage, hasAlpha);
					hasAlpha = copyPixel(x + 6 * xb, y + 4 * yb, srcImage,
							dstImage, hasAlpha);
					hasAlpha = copyPixel(x + 7 * xb, y + 4 * yb, srcImage,
							dstImage, hasAlpha);

					hasAlpha = copyPixel(x, y + 5 * yb, srcImage, dstImage,
							hasAlpha);
					hasAlpha = copyPixel(x + xb, y + 5 * yb, srcImage, dstImage,
							hasAlpha);
					hasAlpha = copyPixel(x + 2 * xb, y + 5 * yb, srcImage,
							dstImage, hasAlpha);
					hasAlpha = copyPixel(x + 3 * xb, y + 5 * yb, srcImage,
							dstImage, hasAlpha);
					hasAlpha = copyPixel(x + 4 * xb, y + 5 * yb, srcImage,
							dstImage, hasAlpha);
					hasAlpha = copyPixel(x + 5 * xb, y + 5 * yb, srcImage,
							dstImage, hasAlpha);
					hasAlpha = copyPixel(x + 6 * xb, y + 5 * yb, srcImage,
							dstImage, hasAlpha);
					hasAlpha = copyPixel(x + 7 * xb, y + 5 * yb, srcImage,
							dstImage, hasAlpha);

					hasAlpha = copyPixel(x, y + 6 * yb, srcImage, dstImage,
							hasAlpha);
					hasAlpha = copyPixel(x + xb, y + 6 * yb, srcImage, dstImage,
							hasAlpha);
					hasAlpha = copyPixel(x + 2 * xb, y + 6 * yb, srcImage,
							dstImage, hasAlpha);
					hasAlpha = copyPixel(x + 3 * xb, y + 6 * yb, srcImage,
							dstImage, hasAlpha);
					hasAlpha = copyPixel(x + 4 * xb, y + 6 * yb, srcImage,
							dstImage, hasAlpha);
					hasAlpha = copyPixel(x + 5 * xb, y + 6 * yb, srcImage,
							dstImage, hasAlpha);
					hasAlpha = copyPixel(x + 6 * xb, y + 6 * yb, srcImage,
							dstImage, hasAlpha);
					hasAlpha = copyPixel(x + 7 * xb, y + 6 * yb, srcImage,
							dstImage, hasAlpha);

					hasAlpha = copyPixel(x, y + 7 * yb, srcImage, dstImage,
							hasAlpha);
					hasAlpha = copyPixel(x + xb, y + 7 * yb, srcImage, dstImage,
							hasAlpha);
					hasAlpha = copyPixel(x + 2 * xb, y + 7 * yb, srcImage,
							dstImage, hasAlpha);
					hasAlpha = copyPixel(x + 3 * xb, y + 7 * yb, srcImage,
							dstImage, hasAlpha);
					hasAlpha = copyPixel(x + 4 * xb, y + 7 * yb, srcImage,
							dstImage, hasAlpha);
					hasAlpha = copyPixel(x + 5 * xb, y + 7 * yb, srcImage,
							dstImage, hasAlpha);
					hasAlpha = copyPixel(x + 6 * xb, y + 7 * yb, srcImage,
							dstImage, hasAlpha);
					hasAlpha = copyPixel(x + 7 * xb, y + 7 * yb, srcImage,
							dstImage, hasAlpha);
				}
			}

			EditorEngine.progress = 0;
		} catch (Exception e) {
		}

		return hasAlpha;
	}

	/**
	 * Copies one pixel from src image to dst image.
	 * 
	 * 
	 * @return True if the pixel is not fully opaque or hasAlpha was already
	 *         set, false otherwise
	 */
	boolean copyPixel(int x, int y, Image src, Image dst, boolean hasAlpha) {
		// Coordinates outside either image are skipped, which absorbs the overrun of offsets past
		// the last block.
		if (x < src.getWidth() && x < dst.getWidth() && y < src.getHeight()
				&& y < dst.getHeight()) {
			int pixel = com.siemens.mp.lcdui.Image.getPixelColor(src, x, y);
			com.siemens.mp.lcdui.Image.setPixelColor(dst, x, y, pixel);
			// Once hasAlpha is true it stays true; a pixel counts as transparent when its top byte
			// is anything but 255.
			if (((pixel >> 24) & 0xff) != 255 && !hasAlpha) {
				hasAlpha = true;
			}
		}

		return hasAlpha;
	}

	/**
	 * Adds delta and clamps to 0..255; 200 plus 80 gives 255, 30 minus 50 gives 0.
	 */
	int clampAdd(int channel, short delta) {
		int npx;
		npx = channel + delta;
		if (npx < 0)
			npx = 0;
		if (npx > 255)
			npx = 255;
		return npx;
	}

	/**
	 * Scales the distance from the midpoint 127 and clamps; 200 with factor 1.728 gives 253, 200
	 * with factor 0.5 gives 163.
	 */
	int adjustContrast(int channel, float contrast) {
		int npx;
		npx = (int) ((channel - 127) * contrast + 127);
		if (npx < 0)
			npx = 0;
		if (npx > 255)
			npx = 255;
		return npx;
	}

	/**
	 * Moves dst away from src by saturation percent of their difference; with dst 150, src 100 and
	 * saturation 50 it gives 175. Negative saturation pulls dst toward src, and -100 gives src
	 * itself.
	 */
	int blendChannel(int dst, int src, short saturation) {
		int npx = (int) (dst + (saturation / 100f) * (dst - src));
		if (npx < 0)
			npx = 0;
		if (npx > 255)
			npx = 255;
		return npx;
	}

	/**
	 * Applies per-channel offsets, brightness, contrast and saturation, in that order, to a
	 * region, tile by tile. It returns false without touching anything when every adjustment is
	 * zero, otherwise true, even after a cancel.
	 */
	public synchronized boolean adjustColors(int startX, int startY,
			int regionWidth, int regionHeight, short brightness, short contrast,
			short red, short green, short blue, short saturation,
			int controlValue) {
		if (red == 0 && green == 0 && blue == 0 && brightness == 0
				&& contrast == 0 && saturation == 0)
			return false;

		// Contrast is a percentage around 100; positive values are cubed below, so 20 becomes 1.2
		// and then 1.728, while -50 stays 0.5.
		float contrastFactor = ((contrast + 100) / 100f);
		// Channel sliders map -100..100 to offsets of -127..127 with integer division, so 50 gives
		// 63.
		short redOffset = (short) ((127 * red) / 100);
		short greenOffset = (short) ((127 * green) / 100);
		short blueOffset = (short) ((127 * blue) / 100);

		if (contrast >= 0)
			contrastFactor *= contrastFactor * contrastFactor;

		// Progress starts at 100 minus controlValue and rises toward 100 as rows are done; with
		// controlValue 50, regionHeight 200 and j 120 it reads 50 plus 30, so 80.
		EditorEngine.progress = (byte) (100 - controlValue);

		// Tiles are 40 by 40 and are clipped to the current image size, so a region larger than
		// the picture is cut short. A zero regionHeight skips the loop, so the progress division
		// never sees zero.
		imgLoop: for (int j = 0; j < regionHeight && startY + j < height; j += 40) {
			if (EditorEngine.worker.isCancelRequested())
				break imgLoop;

			EditorEngine.progress = (byte) (100 - controlValue + j * controlValue
					/ regionHeight);

			for (int i = 0; i < regionWidth && startX + i < width; i += 40) {
				if (EditorEngine.worker.isCancelRequested())
					break imgLoop;

				// Each tile also fetches one pixel to the left and above when it does not start at
				// column or row 0; the margin is read but not written back.
				int startColIdx = (startX + i - 1) < 0 ? 0 : 1;
				int startRowIdx = (startY + j - 1) < 0 ? 0 : 1;
				// The last tile is only as wide as the region has left; for startX 0 and
				// regionWidth 100 the tile at i 80 is 20 wide plus its one-pixel margin, so 21.
				int ww = (startX + i + 40) > (startX + regionWidth) ? (startX
						+ regionWidth - (startX + i)) : 40;
				ww = ww + startColIdx;
				int hh = (startY + j + 40) > (startY + regionHeight) ? (startY
						+ regionHeight - (startY + j)) : 40;
				hh = hh + startRowIdx;
				int xpos = startX + i - startColIdx;
				int ypos = startY + j - startRowIdx;

				EditorEngine.blankCanvasImage.getRGB(EditorEngine.pixelsA, 0,
						ww, xpos, ypos, ww, hh);

				for (int row = startRowIdx; row < hh; row++) {
					for (int col = startColIdx; col < ww; col++) {
						int pixel = EditorEngine.pixelsA[row * ww + col];

						int a = (pixel >> 24) & 0xff;
						// Fully transparent pixels are stored as 0xffffff, which has alpha 0, so
						// drawRGB with processAlpha leaves the buffer pixel there unchanged.
						if (a > 0) {
							int r = (pixel >> 16) & 0xff;
							int g = (pixel >> 8) & 0xff;
							int b = pixel & 0xff;

							if (red != 0)
								r = clampAdd(r, redOffset);
							if (green != 0)
								g = clampAdd(g, greenOffset);
							if (blue != 0)
								b = clampAdd(b, blueOffset);

							if (brightness != 0) {
								r = clampAdd(r, brightness);
								b = clampAdd(b, brightness);
								g = clampAdd(g, brightness);
							}

							if (contrast != 0) {
								r = adjustContrast(r, contrastFactor);
								b = adjustContrast(b, contrastFactor);
								g = adjustContrast(g, contrastFactor);
							}

							if (saturation != 0) {
								// Luminance is the plain mean of the three channels, taken after
								// the earlier adjustments.
								int lum = (r + b + g) / 3;
								r = blendChannel(r, lum, saturation);
								b = blendChannel(b, lum, saturation);
								g = blendChannel(g, lum, saturation);
							}

							// The original alpha is kept; only the colour channels change.
							EditorEngine.pixelsB[(row * ww + col)] = (a << 24)
									| (r << 16) | (g << 8) | b;
						} else
							EditorEngine.pixelsB[(row * ww + col)] = 0xffffff;
					}
				}

				// The offset skips the leading margin in pixelsB, and the drawn size drops it, so
				// each tile lands exactly at startX + i, startY + j.
				buffer
						.getGraphics()
						.drawRGB(EditorEngine.pixelsB, startRowIdx * ww
								+ startColIdx, ww, startX + i, startY + j, ww - startColIdx,
								hh - startRowIdx, true);
			}
		}

		EditorEngine.progress = 0;

		return true;
	}

	/**
	 * Convolves a region with a 3 by 3 kernel, each channel summed, divided by divisor with
	 * integer division, shifted by offset and clamped to 0..255. A zero divisor throws
	 * ArithmeticException out of the method. The centre pixel's alpha is kept and transparent
	 * pixels are processed like any other.
	 */
	public synchronized void applyKernel(int startX, int startY,
			int regionWidth, int regionHeight, int k00, int k01, int k02,
			int k10, int k11, int k12, int k20, int k21, int k22, int divisor,
			int offset, int controlValue) {
		kernel[0][0] = k00;
		kernel[0][1] = k01;
		kernel[0][2] = k02;

		kernel[1][0] = k10;
		kernel[1][1] = k11;
		kernel[1][2] = k12;

		kernel[2][0] = k20;
		kernel[2][1] = k21;
		kernel[2][2] = k22;

		EditorEngine.progress = (byte) (100 - controlValue);

		imgLoop: for (int j = 0; j < regionHeight && startY + j < height; j += 40) {
			if (EditorEngine.worker.isCancelRequested())
				break imgLoop;

			EditorEngine.progress = (byte) (100 - controlValue + j * controlValue
					/ regionHeight);

			for (int i = 0; i < regionWidth && startX + i < width; i += 40) {
				if (EditorEngine.worker.isCancelRequested())
					break imgLoop;

				int startColIdx = (startX + i - 1) < 0 ? 0 : 1;
				int startRowIdx = (startY + j - 1) < 0 ? 0 : 1;
				// Unlike the single-pass filters, kernel tiles also fetch one pixel to the right
				// and below unless they are the region's last tile. For startX 0 and regionWidth
				// 100: the tile at i 0 is 41 wide, at i 40 it is 42 starting at column 39, and at
				// i 80 it is 21 with no trailing margin.
				int endColIdx = (startX + i + 41) > (startX + regionWidth) ? 0
						: 1;
				int endRowIdx = (startY + j + 41) > (startY + regionHeight) ? 0
						: 1;

				int ww = (startX + i + 40) > (startX + regionWidth) ? (startX
						+ regionWidth - (startX + i)) : 40;
				ww = ww + startColIdx + endColIdx;
				int hh = (startY + j + 40) > (startY + regionHeight) ? (startY
						+ regionHeight - (startY + j)) : 40;
				hh = hh + startRowIdx + endRowIdx;

				int xpos = startX + i - startColIdx;
				int ypos = startY + j - startRowIdx;
				EditorEngine.blankCanvasImage.getRGB(EditorEngine.pixelsA, 0,
						ww, xpos, ypos, ww, hh);

				for (int row = startRowIdx; row < hh - endRowIdx; row++) {
					for (int col = startColIdx; col < ww - endColIdx; col++) {
						int new_r, new_g, new_b;
						new_r = new_g = new_b = 0;
						for (int pixelRow = -1; pixelRow < 2; pixelRow++) {
							for (int pixelCol = -1; pixelCol < 2; pixelCol++) {
								// Neighbours outside the fetched tile are skipped but the sum is
								// still divided by divisor, so at the image edge an all-ones
								// kernel with divisor 9 sums fewer pixels and comes out darker.
								if (row + pixelRow < 0
										|| row + pixelRow >= hh
										|| col + pixelCol < 0
										|| col + pixelCol >= ww)
									continue;
								int pixel = EditorEngine.pixelsA[(row + pixelRow)
										* ww + (col + pixelCol)];
								int r = (pixel >> 16) & 0xff;
								int g = (pixel >> 8) & 0xff;
								int b = pixel & 0xff;

								new_r += r * kernel[pixelCol + 1][pixelRow + 1];
								new_g += g * kernel[pixelCol + 1][pixelRow + 1];
								new_b += b * kernel[pixelCol + 1][pixelRow + 1];
							}
						}

						// Integer division truncates toward zero before the offset is added, so a
						// negative sum of -5 over 9 gives 0, plus offset.
						new_r = new_r / divisor + offset;
						new_g = new_g / divisor + offset;
						new_b = new_b / divisor + offset;
						new_r = (new_r < 0) ? 0 : (new_r > 255) ? 255 : new_r;
						new_b = (new_b < 0) ? 0 : (new_b > 255) ? 255 : new_b;
						new_g = (new_g < 0) ? 0 : (new_g > 255) ? 255 : new_g;

						int val = (EditorEngine.pixelsA[(row * ww + col)] >> 24) & 0xff;
						val = ((val) << 24) | (new_r << 16) | (new_g << 8)
								| new_b;

						EditorEngine.pixelsB[(row * ww + col)] = val;
					}
				}

				buffer.getGraphics().drawRGB(EditorEngine.pixelsB,
						startRowIdx * ww + startColIdx, ww, startX + i, startY + j,
						ww - startColIdx - endColIdx, hh - startRowIdx
								- endRowIdx, true);
			}
		}

		EditorEngine.progress = 0;
	}

	/**
	 * Inverts each colour channel at 127 or above and keeps lower values; 200 becomes 55 and 127
	 * becomes 128. Transparent pixels leave the buffer unchanged and alpha is kept.
	 */
	public synchronized void solarize(int startX, int startY, int regionWidth,
			int regionHeight, int controlValue) {
		EditorEngine.progress = (byte) (100 - controlValue);

		imgLoop: for (int j = 0; j < regionHeight && startY + j < height; j += 40) {
			if (EditorEngine.worker.isCancelRequested())
				break imgLoop;

			EditorEngine.progress = (byte) (100 - controlValue + j * controlValue
					/ regionHeight);

			for (int i = 0; i < regionWidth && startX + i < width; i += 40) {
				if (EditorEngine.worker.isCancelRequested())
					break imgLoop;

				int startColIdx = (startX + i - 1) < 0 ? 0 : 1;
				int startRowIdx = (startY + j - 1) < 0 ? 0 : 1;
				// The same one-pixel margins as applyKernel are fetched although each output pixel
				// depends only on itself.
				int endColIdx = (startX + i + 41) > (startX + regionWidth) ? 0
						: 1;
				int endRowIdx = (startY + j + 41) > (startY + regionHeight) ? 0
						: 1;
				int ww = (startX + i + 40) > (startX + regionWidth) ? (startX
						+ regionWidth - (startX + i)) : 40;
				ww = ww + startColIdx + endColIdx;
				int hh = (startY + j + 40) > (startY + regionHeight) ? (startY
						+ regionHeight - (startY + j)) : 40;
				hh = hh + startRowIdx + endRowIdx;
				EditorEngine.blankCanvasImage.getRGB(EditorEngine.pixelsA, 0,
						ww, startX + i - startColIdx, startY + j - startRowIdx,
						ww, hh);

				for (int row = startRowIdx; row < hh - endRowIdx; row++) {
					for (int col = startColIdx; col < ww - endColIdx; col++) {
						int alpha = (EditorEngine.pixelsA[row * ww + col] >> 24) & 0xff;
						if (alpha > 0) {
							int pixel = EditorEngine.pixelsA[row * ww + col];
							int new_r = (pixel >> 16) & 0xff;
							int new_g = (pixel >> 8) & 0xff;
							int new_b = pixel & 0xff;

							new_r = (new_r < 0x7f) ? new_r : 0xff - new_r;
							new_b = (new_b < 0x7f) ? new_b : 0xff - new_b;
							new_g = (new_g < 0x7f) ? new_g : 0xff - new_g;
							alpha = ((alpha) << 24) | (new_r << 16)
									| (new_g << 8) | new_b;
							EditorEngine.pixelsB[(row * ww + col)] = alpha;
						} else
							EditorEngine.pixelsB[(row * ww + col)] = 0xffffff;
					}
				}

				// As in applyKernel, the write starts at startX + i, which matches the skipped
				// leading margin.
				buffer.getGraphics().drawRGB(EditorEngine.pixelsB,
						startRowIdx * ww + startColIdx, ww, startX + i,
						startY + j, ww - startColIdx - endColIdx, hh
								- startRowIdx - endRowIdx, true);
			}
		}

		EditorEngine.progress = 0;
	}

	/**
	 * Turns each visible pixel into its channel mean, then tints it by adding 100 to red, 11 to
	 * green and -20 to blue with clamping; a pixel of 200, 150, 190 has mean 180 and becomes 255,
	 * 191, 160.
	 */
	public synchronized void sepia(int startX, int startY, int regionWidth,
			int regionHeight, int controlValue) {
		EditorEngine.progress = (byte) (100 - controlValue);

		imgLoop: for (int j = 0; j < regionHeight && startY + j < height; j += 40) {
			if (EditorEngine.worker.isCancelRequested())
				break imgLoop;

			EditorEngine.progress = (byte) (100 - controlValue + j * controlValue
					/ regionHeight);

			for (int i = 0; i < regionWidth && startX + i < width; i += 40) {
				if (EditorEngine.worker.isCancelRequested())
					break imgLoop;

				int startColIdx = (startX + i - 1) < 0 ? 0 : 1;
				int startRowIdx = (startY + j - 1) < 0 ? 0 : 1;
				int endColIdx = (startX + i + 41) > (startX + regionWidth) ? 0
						: 1;
				int endRowIdx = (startY + j + 41) > (startY + regionHeight) ? 0
						: 1;
				int ww = (startX + i + 40) > (startX + regionWidth) ? (startX
						+ regionWidth - (startX + i)) : 40;
				ww = ww + startColIdx + endColIdx;
				int hh = (startY + j + 40) > (startY + regionHeight) ? (startY
						+ regionHeight - (startY + j)) : 40;
				hh = hh + startRowIdx + endRowIdx;
				EditorEngine.blankCanvasImage.getRGB(EditorEngine.pixelsA, 0,
						ww, startX + i - startColIdx, startY + j - startRowIdx,
						ww, hh);

				for (int row = startRowIdx; row < hh - endRowIdx; row++) {
					for (int col = startColIdx; col < ww - endColIdx; col++) {
						int alpha = (EditorEngine.pixelsA[row * ww + col] >> 24) & 0xff;
						if (alpha > 0) {
							int pixel = EditorEngine.pixelsA[row * ww + col];
							int new_r = (pixel >> 16) & 0xff;
							int new_g = (pixel >> 8) & 0xff;
							int new_b = pixel & 0xff;

							new_r = (new_r + new_b + new_g) / 3;
							new_g = new_r;
							new_b = new_r;

							new_r += 100;
							new_r = (new_r > 255) ? 255 : (new_r < 0) ? 0 : new_r;

							new_g += 11;
							new_g = (new_g > 255) ? 255 : (new_g < 0) ? 0 : new_g;

							new_b -= 20;
							new_b = (new_b > 255) ? 255 : (new_b < 0) ? 0 : new_b;

							alpha = ((alpha) << 24) | (new_r << 16)
									| (new_g << 8) | new_b;
							EditorEngine.pixelsB[(row * ww + col)] = alpha;
						} else
							EditorEngine.pixelsB[(row * ww + col)] = 0xffffff;
					}
				}

				buffer.getGraphics().drawRGB(EditorEngine.pixelsB,
						startRowIdx * ww + startColIdx, ww, startX + i,
						startY + j, ww - startColIdx - endColIdx, hh
								- startRowIdx - endRowIdx, true);
			}
		}

		EditorEngine.progress = 0;
	}

	/**
	 * Inverts each colour channel of visible pixels as 255 minus the value, so 200, 150, 0 becomes
	 * 55, 105, 255; alpha is kept and fully transparent pixels leave the buffer unchanged.
	 */
	public synchronized void negate(int startX, int startY, int regionWidth,
			int regionHeight, int controlValue) {
		EditorEngine.progress = (byte) (100 - controlValue);

		imgLoop: for (int j = 0; j < regionHeight && startY + j < height; j += 40) {
			if (EditorEngine.worker.isCancelRequested())
				break imgLoop;

			EditorEngine.progress = (byte) (100 - controlValue + j * controlValue
					/ regionHeight);

			for (int i = 0; i < regionWidth && startX + i < width; i += 40) {
				if (EditorEngine.worker.isCancelRequested())
					break imgLoop;

				int startColIdx = (startX + i - 1) < 0 ? 0 : 1;
				int startRowIdx = (startY + j - 1) < 0 ? 0 : 1;
				int endColIdx = (startX + i + 41) > (startX + regionWidth) ? 0
						: 1;
				int endRowIdx = (startY + j + 41) > (startY + regionHeight) ? 0
						: 1;
				int ww = (startX + i + 40) > (startX + regionWidth) ? (startX
						+ regionWidth - (startX + i)) : 40;
				ww = ww + startColIdx + endColIdx;
				int hh = (startY + j + 40) > (startY + regionHeight) ? (startY
						+ regionHeight - (startY + j)) : 40;
				hh = hh + startRowIdx + endRowIdx;
				EditorEngine.blankCanvasImage.getRGB(EditorEngine.pixelsA, 0,
						ww, startX + i - startColIdx, startY + j - startRowIdx,
						ww, hh);

				for (int row = startRowIdx; row < hh - endRowIdx; row++) {
					for (int col = startColIdx; col < ww - endColIdx; col++) {
						int alpha = (EditorEngine.pixelsA[row * ww + col] >> 24) & 0xff;
						if (alpha > 0) {
							int pixel = EditorEngine.pixelsA[row * ww + col];
							int new_r = 255 - ((pixel >> 16) & 0xff);
							int new_g = 255 - ((pixel >> 8) & 0xff);
							int new_b = 255 - (pixel & 0xff);
							alpha = ((alpha) << 24) | (new_r << 16)
									| (new_g << 8) | new_b;
							EditorEngine.pixelsB[(row * ww + col)] = alpha;
						} else
							EditorEngine.pixelsB[(row * ww + col)] = 0xffffff;
					}
				}

				buffer.getGraphics().drawRGB(EditorEngine.pixelsB,
						startRowIdx * ww + startColIdx, ww, startX + i,
						startY + j, ww - startColIdx - endColIdx, hh
								- startRowIdx - endRowIdx, true);
			}
		}

		EditorEngine.progress = 0;
	}

	/**
	 * Replaces each visible pixel's channels with their integer mean, so 200, 150, 190 becomes 180
	 * in all three; alpha is kept.
	 */
	public synchronized void grayscale(int startX, int startY,
			int regionWidth, int regionHeight, int controlValue) {
		EditorEngine.progress = (byte) (100 - controlValue);

		imgLoop: for (int j = 0; j < regionHeight && startY + j < height; j += 40) {
			if (EditorEngine.worker.isCancelRequested())
				break imgLoop;

			EditorEngine.progress = (byte) (100 - controlValue + j * controlValue
					/ regionHeight);

			for (int i = 0; i < regionWidth && startX + i < width; i += 40) {
				if (EditorEngine.worker.isCancelRequested())
					break imgLoop;

				int startColIdx = (startX + i - 1) < 0 ? 0 : 1;
				int startRowIdx = (startY + j - 1) < 0 ? 0 : 1;
				int endColIdx = (startX + i + 41) > (startX + regionWidth) ? 0
						: 1;
				int endRowIdx = (startY + j + 41) > (startY + regionHeight) ? 0
						: 1;
				int ww = (startX + i + 40) > (startX + regionWidth) ? (startX
						+ regionWidth - (startX + i)) : 40;
				ww = ww + startColIdx + endColIdx;
				int hh = (startY + j + 40) > (startY + regionHeight) ? (startY
						+ regionHeight - (startY + j)) : 40;
				hh = hh + startRowIdx + endRowIdx;
				EditorEngine.blankCanvasImage.getRGB(EditorEngine.pixelsA, 0,
						ww, startX + i - startColIdx, startY + j - startRowIdx,
						ww, hh);

				for (int row = startRowIdx; row < hh - endRowIdx; row++) {
					for (int col = startColIdx; col < ww - endColIdx; col++) {
						int alpha = (EditorEngine.pixelsA[row * ww + col] >> 24) & 0xff;
						if (alpha > 0) {
							int pixel = EditorEngine.pixelsA[row * ww + col];
							int new_r = (pixel >> 16) & 0xff;
							int new_g = (pixel >> 8) & 0xff;
							int new_b = pixel & 0xff;

							new_r = (new_r + new_b + new_g) / 3;
							new_g = new_r;
							new_b = new_r;

							alpha = ((alpha) << 24) | (new_r << 16)
									| (new_g << 8) | new_b;
							EditorEngine.pixelsB[(row * ww + col)] = alpha;
						} else
							EditorEngine.pixelsB[(row * ww + col)] = 0xffffff;
					}
				}

				buffer.getGraphics().drawRGB(EditorEngine.pixelsB,
						startRowIdx * ww + startColIdx, ww, startX + i,
						startY + j, ww - startColIdx - endColIdx, hh
								- startRowIdx - endRowIdx, true);
			}
		}

		EditorEngine.progress = 0;
	}

	/**
	 * Mirrors the region left to right in place: the same region of the shared canvas image is
	 * drawn mirrored at the same origin. The cancel flag is not checked and progress is reset to 0
	 * right after the single draw.
	 */
	public synchronized void mirrorRegion(int startX, int startY,
			int regionWidth, int regionHeight, int controlValue) {
		EditorEngine.progress = (byte) (100 - controlValue);

		buffer.getGraphics().drawRegion(EditorEngine.blankCanvasImage, startX, startY,
				regionWidth, regionHeight, Sprite.TRANS_MIRROR, startX, startY,
				Graphics.TOP | Graphics.LEFT);

		EditorEngine.progress = 0;
	}

	/**
	 * Mirror plus a 180 degree turn flips the region top to bottom, drawn back at the same origin
	 * from the shared canvas image.
	 */
	public synchronized void flipRegion(int startX, int startY,
			int regionWidth, int regionHeight, int controlValue) {
		EditorEngine.progress = (byte) (100 - controlValue);

		buffer.getGraphics().drawRegion(EditorEngine.blankCanvasImage, startX, startY,
				regionWidth, regionHeight, Sprite.TRANS_MIRROR_ROT180, startX,
				startY, Graphics.TOP | Graphics.LEFT);

		EditorEngine.progress = 0;
	}

	/**
	 * Rotates a w by h region from the shared canvas image into buffer at the same origin. A width
	 * of 321 or more returns at once without setting progress; exceptions from the draw, such as a
	 * rotated region falling outside the image, are swallowed.
	 */
	public synchronized void drawTransformed(int controlValue, int w, int h,
			int x, int y) {
		try {
			if (w >= 321)
				return;

			EditorEngine.progress = (byte) (100 - controlValue);

			// The rotation is chosen by flags: rotateLeftRequested gives 270, else
			// rotateRightRequested gives 90, else 180. Other than 180, source and destination keep
			// the same origin with swapped sides, so a non-square region is rotated into a swapped
			// shape.
			if (this.editor.rotateLeftRequested)
				this.buffer
						.getGraphics()
						.drawRegion(EditorEngine.blankCanvasImage, x, y, w, h,
								Sprite.TRANS_ROT270, x, y,
								Graphics.TOP | Graphics.LEFT);
			else if (this.editor.rotateRightRequested)
				this.buffer
						.getGraphics()
						.drawRegion(EditorEngine.blankCanvasImage, x, y, w, h,
								Sprite.TRANS_ROT90, x, y,
								Graphics.TOP | Graphics.LEFT);
			else {
				EditorEngine.progress = (byte) (100 - controlValue);
				this.buffer
						.getGraphics()
						.drawRegion(EditorEngine.blankCanvasImage, x, y, w, h,
								Sprite.TRANS_ROT180, x, y,
								Graphics.TOP | Graphics.LEFT);
			}

			EditorEngine.progress = 0;
		} catch (Exception e) {
		}
	}

	/**
	 * Changes only the base size; width and height stay as they are.
	 */
	public void setBase(short width, short height) {
		this.baseWidth = width;
		this.baseHeight = height;
	}

	/**
	 * Fits old dimensions into the new maximum keeping the ratio and stores the result in
	 * pictureWidth and pictureHeight. Example: 640 by 480 into 176 by 208 gives 176 by 132.
	 * oldHeight 0 gives an infinite ratio.
	 */
	public void fitToBounds(int oldWidth, int oldHeight, int newMaxWidth,
			int newMaxHeight) {
		// A portrait source works the same way: 480 by 640 into 176 by 208 first gives a height of
		// 234, which is over 208, so the result becomes 156 by 208.
		float ow = oldWidth, oh = oldHeight;
		float ratio = ow / oh;

		ow = newMaxWidth;
		oh = ow / ratio;
		if (oh > newMaxHeight) {
			oh = newMaxHeight;
			ow = oh * ratio;
		}

		// Both sizes are truncated toward zero when stored.
		editor.pictureWidth = (int) ow;
		editor.pictureHeight = (int) oh;
	}
}
