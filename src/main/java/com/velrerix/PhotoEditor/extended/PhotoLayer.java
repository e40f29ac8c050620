package com.velrerix.PhotoEditor.extended;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Image layer that holds a working bitmap of at most 321x321 pixels, applies tiled pixel effects
 * from AppController.canvasBuffer into it, and renders a scaled preview into a screen-sized
 * thumbnail.
 */
class PhotoLayer
{

	private AppController editor;
	/** Offset X da área restaurável (área editada) */
	public short cropX;
	/** Offset Y da área restaurável (área editada) */
	public short cropY;
	/** Largura da imagem */
	public short imageWidth;
	/** Altura da imagem */
	public short imageHeight;
	/** Se a área do bitmap foi preenchida com branco antes da cópia da imagem */
	public boolean hasTransparency;
	/** Largura da imagem salva para flip() */
	public short savedWidth;
	/** Altura da imagem salva para flip() */
	public short savedHeight;
	
	/** Escala de exibicao em relacao ao tamanho original */
	public float zoom;
	/** Modo de escala atual */
	byte zoomMode;
	
	public boolean cancelled = false;
	/**
	 * Atomically reads and clears the flag; returns true only for the caller that consumed a
	 * pending cancel.
	 */
	public synchronized boolean consumeCancel() { if (cancelled) { cancelled = false; return true; } return false; }
	public boolean isCancelled() { return cancelled; }
	
	/** Bitmap de trabalho da camada */
	protected Image bitmap;
	/** Thumbnail cacheado da área de edição */
	public Image thumbnail = null;
	/** Coordenada X da área de clipping na tela */
	short clipX = 0;
	/** Coordenada Y da área de clipping na tela */
	short clipY = 0;
	/** Coordenada X direita da área de clipping na tela */
	short clipRight;
	/** Coordenada Y inferior da área de clipping na tela */
	short clipBottom;

	/** Largura de exibicao calculada */
	short displayWidth;
	/** Altura de exibicao calculada */
	short displayHeight;

	/** true após draw() até o próximo flip() */
	boolean dirty;
	/** false enquanto renderPreview() executa */
	boolean enabled = true;
	
	public PhotoLayer(AppController app)
	{
		try
		{			
			zoomMode = 1;
			clipRight = AppController.thumbWidth;
			clipBottom = AppController.thumbHeight;
			// Fixed 321x321 working bitmap; setSize() and applyRotation() reject sizes at or
			// above this limit.
			bitmap = Image.createImage(321, 321);
			// The thumbnail is two pixels larger than the screen in each direction.
			thumbnail = Image.createImage(AppController.thumbWidth + 2, AppController.thumbHeight + 2);
			reset();
		}
		catch (Exception e)
		{
			String msg = e.getMessage();
			// Rethrows only the message text, so the original exception type and stack trace are
			// lost.
			throw new RuntimeException(msg);
		}
		// editor is assigned after reset(), so nothing called from the constructor can use it.
		editor = app;
	}
	
	/**
	 * Limpa o estado da camada
	 */
	public void reset()
	{
		dirty = false;
		hasTransparency = false;
		cropX = 0;
		cropY = 0;
	}
	
	/**
	 * Copia o bitmap da camada para a imagem de trabalho
	 */
	synchronized void draw()
	{
		try
		{
			// Captures the size at copy time; flip() applies it after the swap even if setSize()
			// ran in between.
			savedWidth = imageWidth;
			savedHeight = imageHeight;
			
			Graphics gd = AppController.canvasBuffer.getGraphics();
			if (hasTransparency)
			{
				fillAndCopy(bitmap, AppController.canvasBuffer, imageWidth, imageHeight);
				// A cancel during the tinted copy leaves dirty false, so the next flip() keeps the
				// current bitmap.
				if (!AppController.stateThread.isCancelRequested()) dirty = true;
			}
			else
			{
				// sem efeito: copia direta
				gd.drawImage(bitmap, 0, 0, Graphics.TOP | Graphics.LEFT);
				dirty = true;
			}
		}
		catch (Exception e)
		{

		}
	}
	
	/**
	 * Troca o bitmap de trabalho com o principal em O(1).
	 * Só executa se dirty==true.
	 */
	synchronized void flip()
	{
		// Only a completed draw() sets dirty, so a flip without a preceding draw, or after a
		// cancelled tinted draw, leaves both images untouched.
		if (!dirty) {
			return;
		}
		// Swaps references instead of copying pixels, so after this call AppController.canvasBuffer
		// holds the previous layer bitmap. Any holder of the old reference sees the swapped image.
		Image tmp = bitmap;
		bitmap = AppController.canvasBuffer;
		AppController.canvasBuffer = tmp;
		// The size captured in draw() is restored here because the swapped-in image was filled
		// while that size was current.
		setSize(savedWidth, savedHeight);
		dirty = false;
	}

	public synchronized void setScaleMode(byte mode)
	{
		switch (mode) 
		{
   			case 0:
   				short fitWidth = imageWidth;
   				short fitHeight = imageHeight;

				// a imagem cabe na tela: sem escala
				if (fitWidth <= AppController.thumbWidth && fitHeight <= AppController.thumbHeight) zoom = 1;
				else
				{
					if (!editor.normalMode)
					{
						fitWidth = imageHeight;
						fitHeight = imageWidth;

					}						
					// In portrait the roles swap, so the ratio is width over height, measured
					// against the screen height.
					editor.aspectRatio = (float)fitWidth / fitHeight; // razao de aspecto
					// Fits fitHeight to one pixel less than the screen height, then fitWidth to
					// one pixel less than the screen width. The last two checks
					// clamp again after rounding.
					if (fitHeight > AppController.thumbHeight - 1)
					{
						fitHeight = (short)(AppController.thumbHeight - 1);
						fitWidth = (short)(fitHeight * editor.aspectRatio);
					}
					if (fitWidth > AppController.thumbWidth - 1)
					{
						fitWidth = (short)(AppController.thumbWidth - 1);
						fitHeight = (short)(fitWidth / editor.aspectRatio);
					}
					if (fitWidth > AppController.thumbWidth - 1)
					{
						fitWidth = (short)(AppController.thumbWidth - 1);
					}
					if (fitHeight > AppController.thumbHeight - 1)
					{
						fitHeight = (short)(AppController.thumbHeight - 1);
					}							
					// Zoom is source pixels per screen pixel. For example, a 320-pixel-wide image
					// fitted to 159 pixels gives zoom of about 2.01.
					zoom = (float)imageWidth / (editor.normalMode ? fitWidth : fitHeight); // diminui
				}
   				zoomMode = mode;
   				break;
			case 1:
          		zoom = 1;
          		zoomMode = mode;
          		break;
			case 2:
          		zoomMode = mode;
         		zoom = 0.5f;
          		break;
       }
	}

	public synchronized void setZoom(float scale)
	{
		zoom = scale;
	}
	
	public float getZoom()
	{
		return zoom;
	}
	
	public byte getZoomMode()
	{
		return zoomMode;
	}
	
	/*
	 * True when no preview is being rendered and no cancel is pending
	 */
	public boolean isActive()
	{
		return (enabled && !isCancelled());
	}	

	synchronized void cancel()
	{
		cancelled = true;
	}	

	/**
	 * Blends colors
	 */
	int blend(float weight1, float value1, float weight2, float value2)
	{
		int result;
		// Weighted sum of value1 and value2, clamped to 0..255. For example, weight1 0.5, value1
		// 200, weight2 0.5 and value2 100 give 150.
		result = (int)(weight1 * value1 + weight2 * value2);
		if (result < 0) result = 0;
		if (result > 255) result = 255;
		return result;
	}
	
	/**
	 * Define o layer size.
	 * */
	public synchronized boolean setSize(short width, short height)
	{
		// Rejects sizes outside 1..321, the bitmap size created in the constructor. On rejection
		// the current size and display size stay as they were.
		if (width > 321 || height > 321 || width <= 0 || height <= 0) return false;
		imageWidth = width;
		displayWidth = imageWidth;
		imageHeight = height;
		displayHeight = imageHeight;
		return true;
	}
	
	/**
	 * Desenha apenas a área editada (cropX-imageWidth, cropY-imageHeight)
	 * na posição (destX, destY).
	 */
	public void drawCropped(Graphics g, short destX, short destY)
	{
		// The drawn region runs from the crop offset to the image edge, so its size is imageWidth
		// - cropX by imageHeight - cropY.
		g.drawRegion(bitmap, cropX, cropY, imageWidth - cropX, imageHeight - cropY,
			javax.microedition.lcdui.game.Sprite.TRANS_NONE, destX, destY, Graphics.TOP | Graphics.LEFT);
	}
	
	/**
	 * Loads the bitmap of the layer.
	 */
	public boolean loadImage(String url, int maxWidth, int maxHeight)
	{
		Image src = null;
		boolean loaded;
		try
		{
			if (editor.collagePending)
			{
				src = com.siemens.mp.lcdui.Image.createImageFromFile(url, maxWidth, maxHeight);
			}
			else
			{
				// Fits the current target size into maxWidth x maxHeight and stores the result
				// back in editor.screenWidth and editor.screenHeight before loading at that size.
				computeFit(editor.screenWidth, editor.screenHeight, maxWidth, maxHeight);
				src = com.siemens.mp.lcdui.Image.createImageFromFile(url, editor.screenWidth, editor.screenHeight);
				editor.calibrationFlag = false;
			}
			// The size is taken from the decoded image. If it is over 321, setSize() fails
			// silently and the previous size remains while the pixels are still drawn.
			setSize((short)src.getWidth(), (short)src.getHeight());

			// Only ImageEffect layers get the white fill, and they record hasTransparency as true.
			if (this instanceof ImageEffect)
			{
				// preenche branco e copia mantendo transparencia
				hasTransparency = fillAndCopy(src, bitmap, src.getWidth(), src.getHeight());
			}
			else
			{
				Graphics g = bitmap.getGraphics();
				g.drawImage(src, 0, 0, Graphics.TOP | Graphics.LEFT);
				hasTransparency = false;
			}
			loaded = true;
		}
		catch (Exception e)
		{
			loaded = false;
		}
		// Runs after success and after failure, to release the decoded source image.
		System.gc();
		return loaded;
	}

	
	/**
	 * Preenche bitmap com branco e copia com transparencia
	 */
	boolean fillAndCopy(Image src, Image dst, int w, int h)
	{
		Graphics dstg = dst.getGraphics();
		// Fills the target area with white at zero alpha before drawing, so transparent source
		// pixels end up as transparent white.
		com.siemens.mp.lcdui.Graphics.setAreaColor(dstg, 0x00FFFFFF, 0, 0, w, h);
		dstg.drawImage(src, 0, 0, Graphics.TOP | Graphics.LEFT);
		// Always returns true; callers store the result in hasTransparency.
		return true;
	}

	int addClamped(int c, short amt) { int v = c + amt; return v < 0 ? 0 : v > 255 ? 255 : v; }
	/**
	 * Scales the distance from mid-grey 127 and clamps to 0..255.
	 */
	int scaleClamped(int c, float f) { int v = (int)((c - 127) * f + 127); return v < 0 ? 0 : v > 255 ? 255 : v; }
	/**
	 * Moves the channel away from the average by sat percent: a positive value increases
	 * saturation and a negative value decreases it. The result is clamped.
	 */
	int mixClamped(int c, int avg, short sat) { int v = (int)(c + (sat / 100f) * (c - avg)); return v < 0 ? 0 : v > 255 ? 255 : v; }

	/**
	 * Applies contrast, saturation and brightness to a layer region.
	 * Works in tiles of 40x40 pixels.
	 */
	public synchronized boolean applyAdjustments(int x, int y, int width, int height,
		short brightness, short contrast, short red, short green, short blue,
		short saturation, int progress)
	{
		// With all parameters zero there is nothing to apply; the false return tells the caller
		// that the bitmap was not touched.
		if (red == 0 && green == 0 && blue == 0 && brightness == 0 && contrast == 0 && saturation == 0)
			return false;

		int tileWidth = 40;
		int tileHeight = 40;

		// pre-calcula fatores constantes
		float contrastFactor = (contrast + 100f) / 100f;
		// Maps a -100..100 percentage to a -127..127 channel offset. For example, 50 gives 50 *
		// 127 / 100 = 63.
		short adjRed = (short)(red * 127 / 100);
		short adjGreen = (short)(green * 127 / 100);
		short adjBlue = (short)(blue * 127 / 100);
		// Positive contrast is cubed, so 50 gives 1.5^3 = 3.375, while negative contrast stays
		// linear, so -50 gives 0.5.
		if (contrast >= 0) contrastFactor = contrastFactor * contrastFactor * contrastFactor;

		AppController.loadProgress = (byte)(100 - progress);
		for (int i = 0; i < height && y + i < imageHeight && !AppController.stateThread.isCancelRequested(); i += tileHeight)
		{
			// Progress rises from 100 - progress toward 100 as rows advance. For example, progress
			// 40, i 80 and height 160 give 60 + 20 = 80.
			AppController.loadProgress = (byte)(100 - progress + (progress * i / height));
			for (int j = 0; j < width && x + j < imageWidth && !AppController.stateThread.isCancelRequested(); j += tileWidth)
			{
				int sY = y + i, sX = x + j;
				// inclui o vizinho da esquerda/topo quando existir
				int bL = sX - 1 < 0 ? 0 : 1;
				int bT = sY - 1 < 0 ? 0 : 1;
				int bW = sX + tileWidth > x + width ? x + width - sX : tileWidth;
				int bH = sY + tileHeight > y + height ? y + height - sY : tileHeight;
				// calcula tamanho real da janela (incluindo vizinhos)
				int tw = bW + bL; 
				int th = bH + bT;
				int paddedX = sX - bL; 
				int paddedY = sY - bT;
				// Reads the tile plus one neighbour column to the left and one row above, when
				// they exist, into a buffer with stride tw. Pixel (b, a) of the window is at a *
				// tw + b.
				AppController.canvasBuffer.getRGB(AppController.pixelBufferA, 0, tw, paddedX, paddedY, tw, th);
				// Starts at bL and bT so the neighbour row and column are read but not written.
				for (int a = bT; a < th; a++)
					for (int b = bL; b < tw; b++)
					{
						int idx = a * tw + b;
						int px = AppController.pixelBufferA[idx];
						int alpha = (px >> 24) & 0xFF;
						if (alpha > 0)
						{
							int r = (px >> 16) & 0xFF, g = (px >> 8) & 0xFF, bl = px & 0xFF;
							if (red != 0) r = addClamped(r, adjRed);
							if (green != 0) g = addClamped(g, adjGreen);
							if (blue != 0) bl = addClamped(bl, adjBlue);
							if (brightness != 0)
							{
								r = addClamped(r, brightness);
								bl = addClamped(bl, brightness);
								g = addClamped(g, brightness);
							}
							if (contrast != 0)
							{
								r = scaleClamped(r, contrastFactor);
								bl = scaleClamped(bl, contrastFactor);
								g = scaleClamped(g, contrastFactor);
							}
							if (saturation != 0)
							{
								// The average is taken after brightness and contrast, so
								// saturation acts on the already adjusted channels.
								int avg = (r + bl + g) / 3;
								r = mixClamped(r, avg, saturation);
								bl = mixClamped(bl, avg, saturation);
								g = mixClamped(g, avg, saturation);
							}
							AppController.pixelBufferB[idx] = (alpha << 24) | (r << 16) | (g << 8) | bl;
						}
						else AppController.pixelBufferB[idx] = 0x00FFFFFF;
					}
				// Writes only the tile itself: the buffer offset skips the neighbour row and
				// column, and the destination is the tile's own origin.
				bitmap.getGraphics().drawRGB(AppController.pixelBufferB, bT * tw + bL, tw, sX, sY, tw - bL, th - bT, true);
			}
		}
		AppController.loadProgress = 0;
		return true;
	}
	
	
	public synchronized void applyMirror(int x, int y, int width, int height, int progress)
	{
		AppController.loadProgress = (byte)(100 - progress);
		Graphics g = bitmap.getGraphics();
		// Copies the region mirrored back onto the same coordinates.
		g.drawRegion(AppController.canvasBuffer, x, y, width, height, Sprite.TRANS_MIRROR, x, y, Graphics.TOP | Graphics.LEFT);
		AppController.loadProgress = 0;
	}

	int[][] kernel = new int[3][3];
	/**
	 * Applies a 3x3 matrix to the bitmap
	 * Works in tiles of 40x40 pixels with a margin of one pixel
	 */
	public synchronized void applyConvolution(int x, int y, int width, int height, int i00,
																							int i01,
																							int i02,
																							int i10,
																							int i11,
																							int i12,
																							int i20,
																							int i21,
																							int i22,
																							int divisor, 
																							int bias, 
																							int progress)
	{
														
		kernel[0][0] = i00;
		kernel[0][1] = i01;
		kernel[0][2] = i02;
		kernel[1][0] = i10;
		kernel[1][1] = i11;
		kernel[1][2] = i12;
		kernel[2][0] = i20;
		kernel[2][1] = i21;
		kernel[2][2] = i22;

		int tileWidth = 40;
		int tileHeight = 40;
		int tileX, tileY, left, top, right, bottom, tmpWidth, tmpHeight, linLado, colLado, tmpPixel, valueR, valueG, valueB, value;
		AppController.loadProgress = (byte)(100 - progress);
		for (int i = 0; i < height && y + i < imageHeight && !AppController.stateThread.isCancelRequested(); i += tileHeight)
		{
			AppController.loadProgress = (byte)(100 - progress + (progress * i / height));
			for (int j = 0; j < width && x + j < imageWidth && !AppController.stateThread.isCancelRequested(); j += tileWidth)
			{
				tileY = y + i;
				tileX = x + j;
				// margem de um pixel em cada lado, quando existir
				left = (tileX - 1 < 0) ? 0 : 1;
				top = (tileY - 1 < 0) ? 0 : 1;
				// A right or bottom margin exists only when a full tile plus one pixel still fits
				// inside the requested rectangle. The last tile in each direction therefore gets
				// no margin.
				right = (tileX + tileWidth + 1 > x + width) ? 0 : 1;
				bottom = (tileY + tileHeight + 1 > y + height) ? 0 : 1;
				// verifica se o tile eh menor que o tamanho padrao
				tmpWidth = (tileX + tileWidth > x + width) ? x + width - tileX : tileWidth;
				tmpHeight = (tileY + tileHeight > y + height) ? y + height - tileY : tileHeight;
				linLado = tmpWidth + (left + right);
				colLado = tmpHeight + (top + bottom);
				// copia o tile com a margem
				AppController.canvasBuffer.getRGB(AppController.pixelBufferA, 0, linLado, tileX - left, tileY - top, linLado, colLado);
				for (int row = top; row < colLado - bottom; row++)
				{
					for (int col = left; col < linLado - right; col++)
					{
						valueR = 0;
						valueG = 0;
						valueB = 0;
						for (int countY = -1; countY < 2; countY++)
						{
							for (int countX = -1; countX < 2; countX++)
							{
								// Neighbours outside the read window are skipped, which acts as
								// zero padding at the image and rectangle edges.
								if (row + countY >= 0 && row + countY < colLado && col + countX >= 0 && col + countX < linLado)
								{
									tmpPixel = AppController.pixelBufferA[(row + countY) * linLado + (col + countX)];
									// The kernel is indexed [countX + 1][countY + 1], so i01
									// weights the pixel below-left rather than the one to the
									// right.
									valueR += ((tmpPixel >> 16) & 0xFF) * kernel[countX + 1][countY + 1];
									valueG += ((tmpPixel >> 8) & 0xFF) * kernel[countX + 1][countY + 1];
									valueB += (tmpPixel & 0xFF) * kernel[countX + 1][countY + 1];
								}
							}
						}
						// Integer division truncates toward zero before the bias is added. A
						// divisor of zero throws ArithmeticException.
						valueR = valueR / divisor + bias;
						valueG = valueG / divisor + bias;
						valueB = valueB / divisor + bias;
						
						if (valueR < 0) valueR = 0; else if (valueR > 0xFF) valueR = 0xFF;
						if (valueB < 0) valueB = 0; else if (valueB > 0xFF) valueB = 0xFF;
						if (valueG < 0) valueG = 0; else if (valueG > 0xFF) valueG = 0xFF;

						// Alpha is copied unchanged from the source pixel; only RGB is convolved.
						value = ((AppController.pixelBufferA[row * linLado + col] >> 24) & 0xFF) << 24 | valueR << 16 | valueG << 8 | valueB;
						AppController.pixelBufferB[row * linLado + col] = value;
					}
				}
				// copia o buffer de saida no bitmap principal
				bitmap.getGraphics().drawRGB(AppController.pixelBufferB, top * linLado + left, linLado, tileX, tileY, linLado - left - right, colLado - top - bottom, true);
			}
		}
		AppController.loadProgress = 0;
	}
	
	/**
	 * Reflete os canais acima de 127 (c vira 255 - c) de cada pixel
	 */
	public synchronized void applySolarize(int x, int y, int width, int height, int progress)
	{
		
		int tileWidth = 40;
		int tileHeight = 40;
		int tileY, tileX, left, top, right, bottom, tmpWidth, tmpHeight, linLado, colLado;
		AppController.loadProgress = (byte)(100 - progress);
		for (int i = 0; i < height && y + i < imageHeight && !AppController.stateThread.isCancelRequested(); i += tileHeight)
		{
			AppController.loadProgress = (byte)(100 - progress + (progress * i / height));
			for (int j = 0; j < width && x + j < imageWidth && !AppController.stateThread.isCancelRequested(); j += tileWidth)
			{
				tileY = y + i;
				tileX = x + j;
				// margem de um pixel em cada lado, quando existir
				left = (tileX - 1 < 0) ? 0 : 1;
				top = (tileY - 1 < 0) ? 0 : 1;
				right = (tileX + tileWidth + 1 > x + width) ? 0 : 1;
				bottom = (tileY + tileHeight + 1 > y + height) ? 0 : 1;
				// verifica se o tile eh menor que o tamanho padrao
				tmpWidth = (tileX + tileWidth > x + width) ? x + width - tileX : tileWidth;
				tmpHeight = (tileY + tileHeight > y + height) ? y + height - tileY : tileHeight;
				linLado = tmpWidth + (left + right);
				colLado = tmpHeight + (top + bottom);
				
				// copia o tile com a margem
				AppController.canvasBuffer.getRGB(AppController.pixelBufferA, 0, linLado, tileX - left, tileY - top, linLado, colLado);
				for (int row = top; row < colLado - bottom; row++)
				{
					for (int col = left; col < linLado - right; col++)
					{
						int alpha = (AppController.pixelBufferA[row * linLado + col] >> 24) & 0xFF;
						if (alpha > 0)
						{
							int pixel = AppController.pixelBufferA[row * linLado + col];
							int red = (pixel >> 16) & 0xFF;
							int green = (pixel >> 8) & 0xFF;
							int blue = pixel & 0xFF;
							// Channels below 127 are kept, and the others become 255 - c, so
							// the result never exceeds 128.
							int outR = red < 127 ? red : 0xFF - red;
							int outB = blue < 127 ? blue : 0xFF - blue;
							int outG = green < 127 ? green : 0xFF - green;
							AppController.pixelBufferB[row * linLado + col] = alpha << 24 | outR << 16 | outG << 8 | outB;
						}
						else
						{
							AppController.pixelBufferB[row * linLado + col] = 0xFFFFFF;
						}
					}
				}
				// copia o buffer de saida no bitmap principal
				bitmap.getGraphics().drawRGB(AppController.pixelBufferB, top * linLado + left, linLado, tileX, tileY, linLado - left - right, colLado - top - bottom, true);
			}
		}
		AppController.loadProgress = 0;
	}
	
	/**
	 * Aplica tom sepia a partir da media dos canais de cada pixel
	 */
	public synchronized void applySepia(int x, int y, int width, int height, int progress)
	{	
		int tileWidth = 40;
		int tileHeight = 40;
		int tileY, tileX, left, top, right, bottom, tmpWidth, tmpHeight, linLado, colLado, outR, outG, outB, blueShift = 20, greenShift = 11, redShift = 100;
			AppController.loadProgress = (byte)(100 - progress);
			for (int i = 0; i < height && y + i < imageHeight && !AppController.stateThread.isCancelRequested(); i += tileHeight)
			{
				AppController.loadProgress = (byte)(100 - progress + (progress * i / height));
				for (int j = 0; j < width && x + j < imageWidth && !AppController.stateThread.isCancelRequested(); j += tileWidth)
				{
					tileY = y + i;
					tileX = x + j;
					// margem de um pixel em cada lado, quando existir
					left = (tileX - 1 < 0) ? 0 : 1;
					top = (tileY - 1 < 0) ? 0 : 1;
					right = (tileX + tileWidth + 1 > x + width) ? 0 : 1;
					bottom = (tileY + tileHeight + 1 > y + height) ? 0 : 1;
					// verifica se o tile eh menor que o tamanho padrao
					tmpWidth = (tileX + tileWidth > x + width) ? x + width - tileX : tileWidth;
					tmpHeight = (tileY + tileHeight > y + height) ? y + height - tileY : tileHeight;
					linLado = tmpWidth + (left + right);
					colLado = tmpHeight + (top + bottom);
					
					// copia o tile com a margem
					AppController.canvasBuffer.getRGB(AppController.pixelBufferA, 0, linLado, tileX - left, tileY - top, linLado, colLado);
					for (int row = top; row < colLado - bottom; row++)
					{
						for (int col = left; col < linLado - right; col++)
						{
							int alpha = (AppController.pixelBufferA[row * linLado + col] >> 24) & 0xFF;
							if (alpha > 0)
							{
									int pixel = AppController.pixelBufferA[row * linLado + col];
									// The average of three channels is at most 255, so the &
									// 0xFF never changes it.
									int gray = (((pixel >> 16) & 0xFF) + (((pixel >> 8) & 0xFF) + (pixel & 0xFF))) / 3 & 0xFF;
									outR = gray;
									outG = gray;
									outB = gray;
									// Red is raised by 100, green by 11 and blue lowered by
									// 20, then each is clamped. For example, grey 200 gives
									// (255, 211, 180).
									outR += redShift;
									outG += greenShift;
									outB -= blueShift;
									if (outR > 255) outR = 255; else if (outR < 0) outR = 0;
									if (outG > 255) outG = 255; else if (outG < 0) outG = 0;
									if (outB > 255) outB = 255; else if (outB < 0) outB = 0;
									AppController.pixelBufferB[row * linLado + col] = alpha << 24 | outR << 16 | outG << 8 | outB;
							}
							else
							{
								AppController.pixelBufferB[row * linLado + col] = 0xFFFFFF;
							}
						}
					}
					// copia o buffer de saida no bitmap principal
					bitmap.getGraphics().drawRGB(AppController.pixelBufferB, top * linLado + left, linLado, tileX, tileY, linLado - left - right, colLado - top - bottom, true);
				}
			}
			AppController.loadProgress = 0;
	}
	
	/**
	 * Inverte as cores de cada pixel (negativo)
	 */
	public synchronized void applyNegative(int x, int y, int width, int height, int progress)
	{
		
		int tileWidth = 40;
		int tileHeight = 40;
		int tileY, tileX, left, top, right, bottom, tmpWidth, tmpHeight, linLado, colLado;
		AppController.loadProgress = (byte)(100 - progress);
		for (int i = 0; i < height && y + i < imageHeight && !AppController.stateThread.isCancelRequested(); i += tileHeight)
		{
			AppController.loadProgress = (byte)(100 - progress + (progress * i / height));
			for (int j = 0; j < width && x + j < imageWidth && !AppController.stateThread.isCancelRequested(); j += tileWidth)
			{
				tileY = y + i;
				tileX = x + j;
				// margem de um pixel em cada lado, quando existir
				left = (tileX - 1 < 0) ? 0 : 1;
				top = (tileY - 1 < 0) ? 0 : 1;
				right = (tileX + tileWidth + 1 > x + width) ? 0 : 1;
				bottom = (tileY + tileHeight + 1 > y + height) ? 0 : 1;
				// verifica se o tile eh menor que o tamanho padrao
				tmpWidth = (tileX + tileWidth > x + width) ? x + width - tileX : tileWidth;
				tmpHeight = (tileY + tileHeight > y + height) ? y + height - tileY : tileHeight;
				linLado = tmpWidth + (left + right);
				colLado = tmpHeight + (top + bottom);
				
				// copia o tile com a margem
				AppController.canvasBuffer.getRGB(AppController.pixelBufferA, 0, linLado, tileX - left, tileY - top, linLado, colLado);
				for (int row = top; row < colLado - bottom; row++)
				{
					for (int col = left; col < linLado - right; col++)
					{
						int alpha = (AppController.pixelBufferA[row * linLado + col] >> 24) & 0xFF;
						if (alpha > 0)
						{
							int pixel = AppController.pixelBufferA[row * linLado + col];
							// Operator precedence makes each term (0xFF - channel) << shift,
							// which inverts each channel of the pixel in place.
							AppController.pixelBufferB[row * linLado + col] = alpha << 24 | 0xFF - ((pixel >> 16) & 0xFF) << 16
									| 0xFF - ((pixel >> 8) & 0xFF) << 8 | 0xFF - (pixel & 0xFF);
						}
						else
						{
							AppController.pixelBufferB[row * linLado + col] = 0xFFFFFF;
						}
					}
				}
				// copia o buffer de saida no bitmap principal
				bitmap.getGraphics().drawRGB(AppController.pixelBufferB, top * linLado + left, linLado, tileX, tileY, linLado - left - right, colLado - top - bottom, true);
			}
		}
		AppController.loadProgress = 0;
	}
	
	/**
	 * Converte para tons de cinza pela media dos canais de cada pixel
	 */
	public synchronized void applyGrayscale(int x, int y, int width, int height, int progress)
	{
		
		int tileWidth = 40;
		int tileHeight = 40;
		int tileY, tileX, left, top, right, bottom, tmpWidth, tmpHeight, linLado, colLado;
		AppController.loadProgress = (byte)(100 - progress);
		for (int i = 0; i < height && y + i < imageHeight && !AppController.stateThread.isCancelRequested(); i += tileHeight)
		{
			AppController.loadProgress = (byte)(100 - progress + (progress * i / height));
			for (int j = 0; j < width && x + j < imageWidth && !AppController.stateThread.isCancelRequested(); j += tileWidth)
			{
				tileY = y + i;
				tileX = x + j;
				// margem de um pixel em cada lado, quando existir
				left = (tileX - 1 < 0) ? 0 : 1;
				top = (tileY - 1 < 0) ? 0 : 1;
				right = (tileX + tileWidth + 1 > x + width) ? 0 : 1;
				bottom = (tileY + tileHeight + 1 > y + height) ? 0 : 1;
				// verifica se o tile eh menor que o tamanho padrao
				tmpWidth = (tileX + tileWidth > x + width) ? x + width - tileX : tileWidth;
				tmpHeight = (tileY + tileHeight > y + height) ? y + height - tileY : tileHeight;
				linLado = tmpWidth + (left + right);
				colLado = tmpHeight + (top + bottom);
				
				// copia o tile com a margem
				AppController.canvasBuffer.getRGB(AppController.pixelBufferA, 0, linLado, tileX - left, tileY - top, linLado, colLado);
				for (int row = top; row < colLado - bottom; row++)
				{
					for (int col = left; col < linLado - right; col++)
					{
						int alpha = (AppController.pixelBufferA[row * linLado + col] >> 24) & 0xFF;
						if (alpha > 0)
						{
							int pixel = AppController.pixelBufferA[row * linLado + col];
							int gray = (((pixel >> 16) & 0xFF) + (((pixel >> 8) & 0xFF) + (pixel & 0xFF))) / 3 & 0xFF;
							AppController.pixelBufferB[row * linLado + col] = alpha << 24 | gray << 16 | gray << 8 | gray;
						}
						else
						{
							AppController.pixelBufferB[row * linLado + col] = 0xFFFFFF;
						}
					}
				}
				// copia o buffer de saida no bitmap principal
				bitmap.getGraphics().drawRGB(AppController.pixelBufferB, top * linLado + left, linLado, tileX, tileY, linLado - left - right, colLado - top - bottom, true);
			}
		}
		AppController.loadProgress = 0;
	}
	
	public synchronized void applyVerticalFlip(int x, int y, int width, int height, int progress)
	{
		AppController.loadProgress = (byte)(100 - progress);
		Graphics g = bitmap.getGraphics();
		g.drawRegion(AppController.canvasBuffer, x, y, width, height, Sprite.TRANS_MIRROR_ROT180, x, y, Graphics.TOP | Graphics.LEFT);
		AppController.loadProgress = 0;
	}
	
	public synchronized void applyRotation(int progress, int width, int height, int x, int y)
	{
		// Widths of 321 or more are ignored, matching the bitmap size.
		if (width >= 321) return;
		try
		{
			AppController.loadProgress = (byte)(100 - progress);
			// The drawRegion transform is TRANS_ROT270 when editor.rotateLeftRequested is set,
			// TRANS_ROT90 when editor.rotateRightRequested is set, and TRANS_ROT180 otherwise.
			// Exceptions are swallowed, so progress may stay nonzero if one is thrown.
			if (editor.rotateLeftRequested) bitmap.getGraphics().drawRegion(AppController.canvasBuffer, x, y, width, height, Sprite.TRANS_ROT270, x, y, Graphics.TOP | Graphics.LEFT);
			else
			if (editor.rotateRightRequested) bitmap.getGraphics().drawRegion(AppController.canvasBuffer, x, y, width, height, Sprite.TRANS_ROT90, x, y, Graphics.TOP | Graphics.LEFT);
			else
			{
				AppController.loadProgress = (byte)(100 - progress);
				bitmap.getGraphics().drawRegion(AppController.canvasBuffer, x, y, width, height, Sprite.TRANS_ROT180, x, y, Graphics.TOP | Graphics.LEFT);
				
			}
			AppController.loadProgress = 0;
			
		}
		catch (Exception e)
		{
			
		}
	}

	/** Define o tamanho da area de exibicao */
	public void setDisplaySize(short maxX, short maxY)
	{
		this.displayWidth = maxX;
		this.displayHeight = maxY;
	}

	/**
	 * Calcula tamanho de exibição (fit) mantendo a proporção.
	 */
	public void computeFit(int realW, int realH, int maxX, int maxY)
	{
		// A realH of zero gives an infinite ratio and a zero fitted height. For example, fitting
		// 640x480 into 176x220 gives sw 176 and sh 132.
		float ar = (float)realW / realH;
		float sw = maxX;
		float sh = sw / ar;
		if (sh > maxY)
		{
			sh = maxY;
			sw = sh * ar;
		}
		editor.screenWidth = (int)sw;
		editor.screenHeight = (int)sh;
	}

	/** Desenha a camada escalada (e rotacionada em retrato) no thumbnail */
	public void renderPreview()
	{
		// Keeps isActive() false for the whole render; the finally block restores it on every exit
		// path, including the early returns.
		enabled = false;
		try
		{			
			
			// Drawing proceeds only when a cancel flag was pending. consumeCancel() clears it, so
			// the isCancelled() checks below stop the render only for a cancel raised after this
			// point. A zero or negative image size also returns early.
			if (!consumeCancel() || imageWidth <= 0 || imageHeight <= 0) return;
			
			Graphics g = thumbnail.getGraphics();
			g.setClip(0, 0, AppController.thumbWidth, AppController.thumbHeight); // remove o clip
			
			g.setColor(-1);
			
			if (isCancelled()) return;
			
			g.fillRect(0, 0, AppController.thumbWidth, AppController.thumbHeight);
			g.setClip(clipX, clipY, clipRight - clipX, clipBottom - clipY); // restringe a area de exibicao

			if (hasTransparency)
			{
				com.siemens.mp.lcdui.Graphics.setAreaColor(g, 0x00FFFFFF, 0, 0, thumbnail.getWidth(), thumbnail.getHeight());
			}

			if (zoom == 1)
			{
				// sem zoom: draw direto do bitmap
				if (editor.normalMode)
				{
					g.drawRegion(bitmap, cropX, cropY, imageWidth - cropX, imageHeight - cropY, javax.microedition.lcdui.game.Sprite.TRANS_NONE, clipX, clipY, Graphics.TOP | Graphics.LEFT);
				}
				else
				{
					// Under TRANS_ROT90 the region's height becomes its on-screen width, so it is
					// right-aligned by subtracting imageHeight - cropY from clipRight.
					g.drawRegion(bitmap, cropX, cropY, imageWidth - cropX, imageHeight - cropY, javax.microedition.lcdui.game.Sprite.TRANS_ROT90, clipRight - (imageHeight - cropY), clipY, Graphics.TOP | Graphics.LEFT);
				}
				return;
			}
			int srcWidth, srcHeight, xOrig = 0, yOrig = 0, destX = clipX, destY = clipY, tmpColumn, pixel, stepX, stepY, targetTileWidth, targetTileHeight, dstWidth, dstHeight;
			// Tile step in screen pixels for a 40-pixel source tile. With zoom 2.0 it is 20, and
			// with zoom 0.5 it is 80.
			stepX = (int)(40 / (zoom));
			stepY = (int)(40 / (zoom));
			// loop vertical
			for (int j = clipY; j < clipBottom && !isCancelled(); j += stepY)
			{
				targetTileHeight = stepY;
				if (j + stepY > clipBottom) targetTileHeight = clipBottom - j;
				AppController.loadProgress = (byte)((j - clipY) * 100 / (clipBottom - clipY));
				if (editor.normalMode) yOrig = (short)(cropY + (j - clipY) * zoom);
				else xOrig = (short)(cropX + (j - clipY) * zoom);
				// loop horizontal
				for (int i = clipX; i < clipRight && !isCancelled(); i += stepX)
				{
					targetTileWidth = stepX;
					if (i + stepX > clipRight) targetTileWidth = clipRight - i;

					if (editor.normalMode)
					{
						xOrig = (short)(cropX + (i - clipX) * zoom);
						srcWidth = xOrig + 40 > imageWidth ? imageWidth - xOrig : 40;
						srcHeight = yOrig + 40 > imageHeight ? imageHeight - yOrig : 40;
						bitmap.getRGB(AppController.pixelBufferA, 0, srcWidth, xOrig, yOrig, srcWidth, srcHeight);
					}
					else
					{
						// rotaciona 90 graus para esquerda
						yOrig = (short)(cropY + (clipRight - i - targetTileWidth) * zoom);
						// In portrait the source tile is transposed. Sizes of 38 or more are
						// rounded up to the full 40-pixel tile, and the origin is pulled back so
						// the tile stays inside the image.
						srcHeight = (int)(stepY * zoom);
						srcWidth = srcHeight >= 38 ? 40 : srcHeight;
						xOrig = xOrig + srcWidth > imageWidth ? imageWidth - srcWidth : xOrig;
						srcHeight = (int)(stepX * zoom);
						srcHeight = srcHeight >= 38 ? 40 : srcHeight;
						yOrig = yOrig + srcHeight > imageHeight ? imageHeight - srcHeight : yOrig;
						bitmap.getRGB(AppController.pixelBufferA, 0, srcWidth, xOrig, yOrig, srcWidth, srcHeight);
					}
					dstWidth = (int)(srcWidth / zoom);
					dstHeight = (int)(srcHeight / zoom);

					// copia o tile e aplica o zoom inverso
					for (int row = 0; row < dstHeight; row++)
					{
						for (int col = 0; col < dstWidth; col++)
						{
							// rotaciona para esquerda
							if (editor.normalMode)
							{
								pixel = AppController.pixelBufferA[(int)(row * zoom) * srcWidth + (int)(col * zoom)];
							}
							else
							{
								// Reads columns in reverse order to rotate the tile 90 degrees
								// left while scaling back by zoom.
								tmpColumn = (int)((dstHeight - col - 1) * zoom);
								pixel = AppController.pixelBufferA[tmpColumn * srcWidth + (int)(row * zoom)];
							}
								
							AppController.pixelBufferB[row * dstWidth + col] = pixel;
						}
					}

					// Starts at an offset into pixelBufferB so that a clipped last tile takes its
					// pixels from the bottom-right of the scaled tile.
					thumbnail.getGraphics().drawRGB(AppController.pixelBufferB, (dstHeight - targetTileHeight) * dstWidth + (dstWidth - targetTileWidth), dstWidth, destX, destY, targetTileWidth, targetTileHeight, true);
					// Advances by the scaled tile width rather than targetTileWidth; both are
					// equal except on the last clipped tile of a row.
					destX += dstWidth;
				}
				destX = clipX;
				destY += targetTileHeight;
			}
		}
		catch (Exception e)
		{
		
		}
		finally
		{
			enabled = true;
		}
	}
}
