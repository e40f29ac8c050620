package com.velrerix.PhotoEditor.extended;

import com.siemens.mp.lcdui.Canvas;
import com.siemens.mp.resource.Resource;
import com.velrerix.Framework.utils.TextLoader;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// class definition for the EditorCanvas
public class EditorCanvas extends Canvas {

	private AppController midlet;
	int textColor;
	int backgroundColor;
	int borderColor;
	int accentColor;
	boolean iconsDrawn = false;
	boolean infoDrawn = false;
	boolean visible = true;
	short canvasWidth;
	short canvasHeight;
	public int screenWidth;
	public int screenHeight;
	Image indicatorImage;
	float animStep = 0.2f;
	float baseValue = 1.0f;
	float maxValue;
	public int gameAction;
	public int lastKeyCode;
	float progress;
	int frameIndex = 0;
	byte frameCounter = 0;
	boolean repaintPending = true;

	// class constructor
	public EditorCanvas(AppController midlet) throws Exception {
		try {
			this.midlet = midlet;

			setTitle("PhotoEditor");
			this.screenWidth = getWidth();
			this.screenHeight = getHeight();

			setFullScreenMode(true);
			textColor = Resource.getColor(1);
			backgroundColor = Resource.getColor(2);
			borderColor = Resource.getColor(0);
			accentColor = Display.getDisplay(AppController.midlet).getColor(
					Display.COLOR_HIGHLIGHTED_BORDER);
			com.siemens.mp.lcdui.Graphics.setLightOn();

		} catch (Exception e) {
			throw e;
		}
	}

	// applies the move for the held key and grows the step size
	boolean updateProgress() {
		boolean result = true;
		// The held-key progress is truncated to a whole step count for the engine calls. It stays
		// at 1 until progress reaches 2.0.
		byte selectionIndex = (byte) progress;
		boolean needsUpdate = false;
		// With the view rotated, the arrows are remapped a quarter turn, so UP moves right and
		// LEFT moves up. The moves then follow the rotated picture rather than the keypad.
		if (!midlet.normalMode) {
			switch (gameAction) {
			case Canvas.UP:
				needsUpdate = midlet.editorEngine.moveRight(selectionIndex);
				break;
			case Canvas.LEFT:
				needsUpdate = midlet.editorEngine.moveUp(selectionIndex);
				break;
			case Canvas.RIGHT:
				needsUpdate = midlet.editorEngine.moveDown(selectionIndex);
				break;
			case Canvas.DOWN:
				needsUpdate = midlet.editorEngine.moveLeft(selectionIndex);
				break;
			case Canvas.GAME_A:
				if (midlet.rotatePending)
					needsUpdate = midlet.editorEngine.moveUpRight(selectionIndex);
				else {
					progress = baseValue;
					result = false;
				}
				break;
			case Canvas.GAME_B:
				if (midlet.rotatePending)
					needsUpdate = midlet.editorEngine.moveDownRight(selectionIndex);
				else {
					progress = baseValue;
					result = false;
				}
				break;
			case Canvas.GAME_C:
				if (midlet.rotatePending)
					needsUpdate = midlet.editorEngine.moveUpLeft(selectionIndex);
				else {
					progress = baseValue;
					result = false;
				}
				break;
			case Canvas.GAME_D:
				if (midlet.rotatePending)
					needsUpdate = midlet.editorEngine.moveDownLeft(selectionIndex);
				else {
					progress = baseValue;
					result = false;
				}
				break;
			default:
				// No active key, including after keyReleased sets -1, resets the step size to
				// baseValue. The next press therefore starts slow again.
				progress = baseValue;
				result = false;
				break;
			}
		} else {
			switch (gameAction) {
			case Canvas.UP:
				needsUpdate = midlet.editorEngine.moveUp(selectionIndex);
				break;
			case Canvas.LEFT:
				needsUpdate = midlet.editorEngine.moveLeft(selectionIndex);
				break;
			case Canvas.RIGHT:
				needsUpdate = midlet.editorEngine.moveRight(selectionIndex);
				break;
			case Canvas.DOWN:
				needsUpdate = midlet.editorEngine.moveDown(selectionIndex);
				break;
			case Canvas.GAME_A:
				if (midlet.rotatePending)
					needsUpdate = midlet.editorEngine.moveUpLeft(selectionIndex);
				else {
					progress = baseValue;
					result = false;
				}
				break;
			case Canvas.GAME_B:
				if (midlet.rotatePending)
					needsUpdate = midlet.editorEngine.moveUpRight(selectionIndex);
				else {
					progress = baseValue;
					result = false;
				}
				break;
			case Canvas.GAME_C:
				if (midlet.rotatePending)
					needsUpdate = midlet.editorEngine.moveDownLeft(selectionIndex);
				else {
					progress = baseValue;
					result = false;
				}
				break;
			case Canvas.GAME_D:
				if (midlet.rotatePending)
					needsUpdate = midlet.editorEngine.moveDownRight(selectionIndex);
				else {
					progress = baseValue;
					result = false;
				}
				break;
			default:
				progress = baseValue;
				result = false;
				break;
			}
		}
		// Growth is capped at 1.5 in extended mode, 3 with boost, otherwise maxValue. The test is
		// strict, so progress stays below the cap. From 1.0 with step 0.2 in extended mode it goes
		// 1.2, 1.4 and then holds, because 1.6 is not below 1.5.
		if (progress
				+ animStep < (midlet.rotatePending ? 1.5f : (midlet.touchMode ? 3f : maxValue)))
			progress += animStep;
		// The engine refreshes only when a move or shift reported a change.
		if (needsUpdate)
			midlet.editorEngine.updateView();
		return result;
	}

	// progress bar draw method
	public void drawProgressBar(Graphics g, int yPos) {
		g.setColor(0xffffff);
		g.fillRect(4, yPos, (canvasWidth - 0) - 8, 6);
		g.setColor(0x7d7d7d);
		g.drawRect(4, yPos, (canvasWidth - 0) - 8 - 1, 6);
		g.setColor(0x7d7d7d);
		// The filled part is progressPercent of the inner width. On a 132 px canvas the inner
		// width is 123, so 50 % fills 61 px.
		g.fillRect(4, yPos, AppController.loadProgress * ((canvasWidth - 0) - 8 - 1)
				/ 100, 6);
	}

	// progress bar draw method
	public void drawBlackProgressBar(Graphics g, int yPos) {
		g.setColor(0xffffff);
		g.fillRect(4, yPos, (canvasWidth - 0) - 8, 6);
		g.setColor(0x000000);
		g.drawRect(4, yPos, (canvasWidth - 0) - 8 - 1, 6);
		g.setColor(0x000000);
		g.fillRect(4, yPos, AppController.loadProgress * ((canvasWidth - 0) - 8 - 1)
				/ 100, 6);
	}

	// thread safe animation draw method
	synchronized void drawAnimatedFrame(Graphics g) {
		// The frame advances on every third call and alternates between animationFrames 0 and 1.
		// Each frame therefore shows for three paints.
		if (++frameCounter >= 3) {
			frameIndex = (frameIndex + 1) % 2;
			frameCounter = 0;
		}

		// Render failures are swallowed so one bad frame does not abort the rest of paint.
		try {
			midlet.editorEngine.paintOverlay(
					g,
					AppController.palette[frameIndex], false);
		} catch (Exception e) {
		}
	}

	// draws the progress indicator
	void drawIndicator(Graphics g) {
		g.drawImage(indicatorImage, getWidth() / 2,
				getHeight() - 10, Graphics.TOP | Graphics.HCENTER);
	}

	// draws the selection frame around the icons
	void drawSelectionFrame(Graphics g, int selectedIndex) {
		// The screen holds a 3x3 grid with a 10 px margin. A 132 px wide display gives (132 - 1 -
		// 20) / 3 = 37 px per cell.
		int cellWidth = (AppController.thumbWidth - 1 - 2 * 10) / 3;
		int cellHeight = (AppController.thumbHeight - 1 - 2 * 10) / 3;
		g.drawImage(midlet.editorEngine.thumbnail, 0, 0,
				Graphics.LEFT | Graphics.TOP);

		// Taking selectedIndex modulo 9 gives the slot on the current page. Slot 4 with 37 px
		// cells lands at column 1, x = 1 * 41 + 5 = 46.
		int xPos = (selectedIndex % 9) % 3 * (cellWidth + 1 + 3) + (10 - 5);
		int yPos = (selectedIndex % 9) / 3 * (cellHeight + 1 + 3) + (10 - 8);

		// The frame is drawn only when the folder has entries. An empty list shows just the
		// buffer.
		if (midlet.fileBrowser.entryNames.length > 0) {
			g.setColor(textColor);
			g.drawRect(xPos, yPos, cellWidth + 3, cellHeight + 3);
			g.drawRect(xPos - 1, yPos - 1, cellWidth + 3 + 2, cellHeight + 3 + 2);
		}
	}

	// fill the Graphics canvas with a given color
	void fillClipArea(Graphics g, int color) {
		g.setClip(0, 0, canvasWidth, canvasHeight);
		g.setColor(color);
		g.fillRect(0, 0, canvasWidth, canvasHeight);
	}

	// draws the status panel for the resize,rotate, etc operations
	public synchronized void drawStatusPanel(Graphics g, int xPos, int yPos,
			int height, boolean alternate) {
		try {
			g.setColor(backgroundColor);// draw bg
			g.fillRect(0, 0, canvasWidth, height);

			g.setColor(textColor);
			g.drawString(TextLoader.getText(202), 10, 0,
					Graphics.LEFT | Graphics.TOP);
			g.drawString(SoundRecorder.maxMinutes + " " + TextLoader.getText(203),
					(canvasWidth / 2) + 15, 0, Graphics.LEFT | Graphics.TOP);

			g.drawString(midlet.imageView.status,
					(getWidth() - midlet.editorEngine.selection.measureWidth(midlet.imageView.status)) / 2,
					(height / 2) - 20, Graphics.LEFT | Graphics.TOP);
			g.setColor(0xffffff);
			g.fillRect(9, (height / 2) + 10, (canvasWidth - 0) - 13, 16);
			g.setColor(0xc0c0c0);
			g.drawRect(8, (height / 2) + 9, (canvasWidth - 0) - 12, 18);

			g.setColor(0xff0000);
			// The red bar is scaled by progressPercent across the width left after xPos and the
			// margins.
			g.fillRect(xPos + 9, yPos, AppController.loadProgress * ((canvasWidth - xPos)
					- 13 - 1)
					/ 100, 16);

			if (alternate) {
				g.setColor(textColor);
				g.drawString(midlet.imageView.formatTime(
						midlet.imageView.getMinutes(true),
						midlet.imageView.getSeconds(true)),
						(getWidth() - midlet.editorEngine.selection.measureWidth("0.00")) / 2,
								yPos + 16 + 6, Graphics.LEFT | Graphics.TOP);
			} else {
				g.setColor(textColor);
				g.drawString(midlet.imageView.savedTimeText(),
						(getWidth() - midlet.editorEngine.selection.measureWidth("0.00")) / 2, (height / 2)
								+ 10 + 16 + 6, Graphics.LEFT | Graphics.TOP);
			}
			infoDrawn = true;
		} catch (Exception e) {
			infoDrawn = true;
			e.printStackTrace();
		}
	}

	// draws progress ops status panel
	public synchronized void drawProgressScreen(Graphics g, int xPos,
			int yPos, boolean alternate) {
		try {
			g.setColor(backgroundColor);
			g.fillRect(0, 0, getWidth(), getHeight());
			g.setColor(textColor);
			g.drawString(midlet.imageView.status,
					(getWidth() - midlet.editorEngine.selection.measureWidth(midlet.imageView.status)) / 2,
					(canvasHeight / 2) - 20, Graphics.LEFT | Graphics.TOP);
			g.drawString(midlet.imageView.savedTimeText(),
					(getWidth() - midlet.editorEngine.selection.measureWidth("0.00")) / 2, (canvasHeight / 2)
					+ 10 + 16 + 6, Graphics.LEFT | Graphics.TOP);
			g.setColor(0xffffff);
			g.fillRect(9, (canvasHeight / 2) + 10, (canvasWidth - 0) - 13, 16);
			g.setColor(0xc0c0c0);
			g.drawRect(8, (canvasHeight / 2) + 9, (canvasWidth - 0) - 12, 18);
			g.setColor(0xff0000);
			g.fillRect(xPos + 9, yPos, AppController.loadProgress * ((canvasWidth - xPos) - 13 - 1) / 100, 16);

			g.setColor(backgroundColor);
			g.fillRect((getWidth() - midlet.editorEngine.selection.measureWidth("0.00") - 6) / 2,
					yPos + 16 + 6, getWidth(), getHeight());

			g.setColor(textColor);

			if (alternate) {
				g.drawString(midlet.imageView.formatTimeQuiet(
						midlet.imageView.getMinutes(false),
						midlet.imageView.getSeconds(false)),
						(getWidth() - midlet.editorEngine.selection.measureWidth("0.00")) / 2,
								yPos + 16 + 6, Graphics.LEFT | Graphics.TOP);
			} else {
				g.drawString(midlet.imageView.totalTimeText(),
						(getWidth() - midlet.editorEngine.selection.measureWidth("0.00")) / 2, yPos + 16 + 6,
						Graphics.LEFT | Graphics.TOP);
			}
			infoDrawn = true;
		} catch (Exception e) {
			e.printStackTrace();
			infoDrawn = true;
		}
	}

	// main paint method
	public void paint(Graphics g) {
		try {
			// Negative states paint nothing.
			if (AppController.currentState <= -1)
				return;

			g.setClip(0, 0, canvasWidth, canvasHeight);
			g.setFont(midlet.boldFont);

			// Each state number picks what to draw. Several states share a branch and differ only
			// in later checks.
			switch (AppController.currentState) {

			case 0:
			case 387:
				g.drawImage(AppController.canvasBuffer, 0, 0,
						Graphics.LEFT | Graphics.TOP);
				if (AppController.currentState == 0)
					drawProgressBar(g, canvasHeight - 13);
				break;

			case 2:
			case 681:
			case 701:
			case 707:
			case 859:
				drawAnimatedFrame(g);
				midlet.clearRepaint();
				// The black bar shows only while the engine is not ready and either the original
				// or the working image is scaled or modified, meaning a rebuild is under way.
				if (!midlet.editorEngine.isReady()
						&& (!midlet.editorEngine.layer.isActive()
								&& (midlet.editorEngine.layer.zoom != 1.0f || midlet.editorEngine.layer.hasTint)
								|| midlet.editorEngine.zoom != 1.0f || midlet.editorEngine.hasTint))
					drawBlackProgressBar(g, canvasHeight / 2);
				break;

			case 5:
			case 7:
			case 33:
			case 40:
			case 42:
			case 171:
				drawAnimatedFrame(g);
				midlet.clearRepaint();
				if (!midlet.editorEngine.isReady()
						&& midlet.editorEngine.zoom != 1.0f)
					drawBlackProgressBar(g, canvasHeight / 2);
				break;

			case 41:
			case 187:
			case 661:
				drawAnimatedFrame(g);
				midlet.clearRepaint();
				if (AppController.currentState == 41) {
					drawIndicator(g);
					g.drawRect(AppController.cursorOffsets[midlet.editorEngine.selection.colorIndex],
							getHeight() - 9, 5, 5);
				}
				break;

			case 65:
			case 66:
			case 67:
			case 109:
			case 111:
			case 113:
			case 115:
			case 117:
			case 119:
			case 135:
			case 164:
			case 207:
			case 225:
				midlet.setCenterKey(3);
				drawAnimatedFrame(g);
				drawBlackProgressBar(g, canvasHeight / 2);
				break;

			case 68:
			case 69:
			case 513:
			case 621:
			case 622:
			case 672:
			case 673:
			case 674:
			case 675:
			case 676:
			case 677:
			case 678:
			case 730:
			case 731:
				drawAnimatedFrame(g);
				break;

			case 82:
			case 107:
				drawAnimatedFrame(g);
				break;

			case 103:
				drawBlackProgressBar(g, canvasHeight / 2);
				break;

			case 108:
			case 110:
			case 112:
			case 114:
			case 116:
			case 118:
			case 625:
			case 630:
				try {
					drawAnimatedFrame(g);
					midlet.clearRepaint();
				} catch (Exception e) {
				}
				break;

			case 348: // splash
				drawSplash(g);
				break;

			case 610:
			case 616:
				drawTextPanel(g);
				break;

			case 612:
			case 613:
				drawAnimatedFrame(g);
				drawBlackProgressBar(g, canvasHeight / 2);
				break;

			case 653:
				g.drawImage(midlet.menuBackground, 0, 0, Graphics.LEFT
						| Graphics.TOP);
				break;

			case 664:
			case 670:
			case 719:
			case 907:
				drawAnimatedFrame(g);
				midlet.clearRepaint();
				drawBlackProgressBar(g, canvasHeight / 2);
				break;

			case 667:
				drawAnimatedFrame(g);
				midlet.clearRepaint();
				break;

			case 668:
			case 669:
				drawAnimatedFrame(g);
				// The overlay item is drawn only while overlayCounter is between 1 and 50. It is
				// clipped to the scaled image area, with width and height swapped when rotated,
				// and the full clip is then restored.
				if ((midlet.pointIndex > 0) && (midlet.pointIndex <= 50)) {
					if (!midlet.normalMode)
						g.setClip(midlet.editorEngine.clipX,
								midlet.editorEngine.clipY,
								(short) ((midlet.editorEngine.imageHeight / midlet.editorEngine.zoom)),
								(short) ((midlet.editorEngine.imageWidth / midlet.editorEngine.zoom)));
					else
						g.setClip(
								midlet.editorEngine.clipX,
								midlet.editorEngine.clipY,
								(short) (((midlet.editorEngine.imageWidth) / midlet.editorEngine.zoom)),
								(short) (((midlet.editorEngine.imageHeight) / midlet.editorEngine.zoom)));
					midlet.editorEngine.drawScaledBrushPoints(midlet.points, g,
							false);
					g.setClip(0, 0, canvasWidth, canvasHeight);
				}
				if (!midlet.editorEngine.isReady()
						&& (!midlet.editorEngine.layer.isActive()
								&& (midlet.editorEngine.layer.zoom != 1.0f || midlet.editorEngine.layer.hasTint)
								|| midlet.editorEngine.zoom != 1.0f || midlet.editorEngine.hasTint))
					drawBlackProgressBar(g, canvasHeight / 2);
				midlet.clearRepaint();
				break;

			case 717:
			case 718:
				drawAnimatedFrame(g);
				break;

			case 721:
			case 722:
				midlet.setCenterKey(3);
				drawBlackProgressBar(g, canvasHeight / 2);
				break;

			case 734:
			case 735:
				drawAnimatedFrame(g);
				midlet.clearRepaint();
				drawPreview(g);
				if (midlet.editorEngine.needsScroll()) {
					midlet.editorEngine.drawCursor(g);
				}
				if ((midlet.pointIndex > 0) && (midlet.pointIndex <= 50)
						&& (AppController.currentState == 735)) {
					if (!midlet.normalMode)
						g.setClip(midlet.editorEngine.clipX,
								midlet.editorEngine.clipY,
								(short) ((midlet.editorEngine.imageHeight / midlet.editorEngine.zoom)),
								(short) ((midlet.editorEngine.imageWidth / midlet.editorEngine.zoom)));
					else
						g.setClip(
								midlet.editorEngine.clipX,
								midlet.editorEngine.clipY,
								(short) (((midlet.editorEngine.imageWidth) / midlet.editorEngine.zoom)),
								(short) (((midlet.editorEngine.imageHeight) / midlet.editorEngine.zoom)));
					midlet.editorEngine.drawScaledBrushPoints(midlet.points, g,
							false);
					g.setClip(0, 0, canvasWidth, canvasHeight);
				}
				break;
			case 763:
				// State 763 draws its panel once. Later paints leave it alone until infoDrawn is
				// cleared elsewhere.
				if (!infoDrawn)
					drawStatusPanel(g, 0, (canvasHeight / 2) + 10, canvasHeight, false);
				break;
			case 764:// status panel
			case 766:
				drawStatusPanel(g, 0, (canvasHeight / 2) + 10, canvasHeight, false);
				break;

			case 767:// status panel alternate
				drawStatusPanel(g, 0, (canvasHeight / 2) + 10, canvasHeight, true);
				break;

			case 772:
				drawStatusPanel(g, 0, (canvasHeight / 2) + 10, canvasHeight, false);
				break;

			case 773:
				drawStatusPanel(g, 0, (canvasHeight / 2) + 10, canvasHeight, false);
				break;

			case 774:
			case 779:
				drawProgressScreen(g, 0, (canvasHeight / 2) + 10, false);
				break;

			case 776:
				drawProgressScreen(g, 0, (canvasHeight / 2) + 10, true);
				break;

			case 790:
			case 791:
				drawAnimatedFrame(g);
				infoDrawn = true;
				break;

			case 831:
				drawSelectionFrame(g, midlet.listIndex);
				infoDrawn = true;
				break;

			case 832:
				// The page is redrawn only when the selection changed after the icons were drawn,
				// or when the icons have not been drawn yet. Other repaints are skipped.
				if ((midlet.lastSelection != midlet.listIndex) && iconsDrawn) {
					midlet.lastSelection = midlet.listIndex;
					drawSelectionFrame(g, midlet.listIndex);
				} else {
					if (!iconsDrawn) {
						midlet.lastSelection = midlet.listIndex;
						drawSelectionFrame(g, midlet.listIndex);
					}
				}
				break;

			case 857:
				g.drawImage(midlet.editorEngine.layer.thumbnail, 0, 0,
						Graphics.LEFT | Graphics.TOP);
				midlet.settingsView.drawGrid(g);
				midlet.settingsView.drawSelection(g);
				break;

			case 863:
			case 866:
				midlet.settingsView.drawBackground(g);
				break;

			case 917:
				if (!midlet.editorEngine.layer.isActive()
						&& (midlet.editorEngine.layer.zoom != 1.0f || midlet.editorEngine.layer.hasTint)
						|| midlet.editorEngine.zoom != 1.0f || midlet.editorEngine.hasTint) {
					drawAnimatedFrame(g);
					drawBlackProgressBar(g, canvasHeight / 2);
				}
				break;
			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Re-arming here lets requestRepaint issue the next repaint, even when painting threw.
			repaintPending = true;
		}
	}

	// draws scrolling text:
	int drawScrollingText(Graphics g, String s, int x, int y, int width,
			int textX, int color, byte align) {
		int scrollCount = 0;
		int stringWidth = midlet.boldFont.stringWidth(s);
		g.setColor(color);

		// Text that fits is placed and not scrolled: align 1 centres it, 2 aligns left, any other
		// positive value aligns right. An align of 0 or less always scrolls.
		if ((stringWidth < width - 1) && (align > 0)) {
			if (align == 1)
				g.drawString(s, x + width / 2, y,
						Graphics.HCENTER | Graphics.TOP);
			else if (align == 2)
				g.drawString(s, x, y, Graphics.LEFT | Graphics.TOP);
			else
				g.drawString(s, x + width, y, Graphics.RIGHT
						| Graphics.TOP);
		} else {
			// Values of 3000 and above are the pause at the end of the scroll. The pause counts
			// 3001 to 3006 while the text stays scrolled fully left, then jumps to -6. Negative
			// values leave the text unscrolled for six more calls before it moves again. The
			// caller must store the returned value and pass it back in.
			if (textX >= 3000) {
				if (++textX > (3000 + 6))
					textX = -6;
				scrollCount = (stringWidth - width) + 3;
			} else {
				if (textX > 0)
					scrollCount = textX;

				// Scrolling advances 1 px per call until the text end is within 3 px of the right
				// edge, then enters the pause.
				if (((stringWidth - (scrollCount + width)) > -3))
					textX++;
				else if ((stringWidth > width - 3) && (textX < 3000))
					textX = 3000;
			}
			g.drawString(s, x - scrollCount, y, Graphics.LEFT
					| Graphics.TOP);
		}
		return textX;
	}

	// draws word wrapped text:
	void drawWrappedText(Graphics g, String stringData, int x, int y) {
		int xPos = 0;
		int start = 0;
		int end = 0;
		int lineSpacing = midlet.boldFont.getHeight();
		for (int i = 0; i < stringData.length(); i++) {
			int currentCharWidth = midlet.boldFont.charWidth(stringData.charAt(i));
			end += 1;
			// break the line when the next char would not fit or on a newline
			if (!(((currentCharWidth + xPos) + x) <= (canvasWidth - currentCharWidth))
					|| (stringData.charAt(i) == '\n'))
			{
				// Right-to-left lines are anchored to the right edge.
				if (!TextLoader.hasRightToLeft(stringData.substring(start,
						end))) {
					g.drawString(stringData.substring(start, end), x, y,
							Graphics.LEFT | Graphics.TOP);
				} else
					g.drawString(stringData.substring(start, end),
							canvasWidth, y, Graphics.RIGHT
									| Graphics.TOP);

				y += lineSpacing;
				start = end;
				currentCharWidth = 0;
				xPos = 0;
			}
			xPos += currentCharWidth;
			Thread.yield();
		}

		// textBottom keeps the lowest line reached. drawTextPanel uses it to decide whether to
		// scroll.
		if (y > midlet.pickIndex)
			midlet.pickIndex = y;

		if (!TextLoader.hasRightToLeft(stringData.substring(start, end)))
			g.drawString(stringData.substring(start, end), x, y, Graphics.LEFT
					| Graphics.TOP);
		else
			g.drawString(stringData.substring(start, end), canvasWidth, y,
					Graphics.RIGHT | Graphics.TOP);
	}

	// draws the text panel
	public void drawTextPanel(Graphics g) throws Exception {
		int xOffset = 0;
		int yStart = midlet.outHeight;
		midlet.clearRepaint();
		g.setColor(0xffffff);
		g.fillRect(0, 0, getWidth(), getHeight());

		g.setColor(0x000000);
		// Nothing is drawn while the field still holds the string from StringTable entry 78.
		if (!midlet.listView.urlField.getString().equals(
				TextLoader.getText(78))) {
			String text = midlet.listView.urlField.getString();
			// When the text is taller than the canvas, it scrolls up 2 px per paint. Once
			// scrollOffset passes the text height, it wraps back to textTop.
			if ((midlet.pickIndex + midlet.boldFont.getHeight()) > canvasHeight) {
				yStart = midlet.qualityValue - 2;
				midlet.zoomIndex += 2;
				if (midlet.zoomIndex + midlet.outHeight > midlet.pickIndex) {
					midlet.zoomIndex = 0;
					midlet.qualityValue = midlet.outHeight;
				} else
					midlet.qualityValue = yStart;
			}
			drawWrappedText(g, text, xOffset, yStart);
		}
		// The header area is painted after the text to cover lines scrolled above textTop.
		g.setColor(0xffffff);
		g.fillRect(0, 0, canvasWidth, midlet.outHeight);
		g.drawImage(midlet.toolbarImage, 0, 0,
				Graphics.LEFT | Graphics.TOP);
		infoDrawn = true;
	}

	// draws a checkerboard, used in preview
	public void drawCheckerboard(Graphics g, int xStart, int yStart, int width,
			int height) {
		int size = 6;
		int numRows = height / size;
		int numCols = width / size;

		g.setColor(0xffffff);
		g.fillRect(0, 0, width, height);

		g.setColor(0xccccff);

		for (int j = 0; j < numRows; j++) {
			for (int i = 0; i < (numCols / 2); i++) {
				// Odd rows start one cell later, which gives the alternating pattern. Only whole
				// cells are filled.
				int xPtr = xStart + (((j % 2) + i * 2) * size);
				int yPtr = yStart + (j * size);

				g.fillRect(xPtr, yPtr, size, size);
			}
		}
	}

	// forces a repaint of the canvas
	void requestRepaint() {
		try {
			// Repaints are coalesced. The flag stays false until paint finishes, and nothing is
			// requested while the canvas is hidden.
			if (repaintPending && visible) {
				repaintPending = false;
				repaint();
				serviceRepaints();
			}
		} catch (Exception e) {
		}
	}

	// sets the full screen mode
	public void setFullScreenMode(boolean fullscreen) {
		super.setFullScreenMode(fullscreen);
		// The size is read again after switching mode because full-screen changes it. The
		// constructor reads screenWidth before this call, so it holds the non-full-screen size.
		canvasWidth = AppController.thumbWidth = (short) getWidth();
		canvasHeight = AppController.thumbHeight = (short) getHeight();
	}

	// keypressed callback
	public void keyPressed(int key) {
		handleKey(key);
	}

	// keyrepeated callback
	public void keyRepeated(int key) {
		handleKey(key);
	}

	// keyreleased callback, results in erasing the keypress
	public void keyReleased(int key) {
		lastKeyCode = -1;
		gameAction = -1;
	}

	// key handling
	public void handleKey(int key) {
		// Key code -11 clears the action without recording the key.
		if (key == -11) {
			gameAction = -1;
			return;
		}
		gameAction = getGameAction(key);
		lastKeyCode = key;
	}

	// draws the preview image
	void drawPreview(Graphics g) {
		// When rotated, the image's width and height swap roles on screen. The preview is aligned
		// to the bottom of the image area, or to the display bottom when the image is taller than
		// the display.
		if (!midlet.normalMode) {
			g.setClip(midlet.editorEngine.clipX,
					midlet.editorEngine.clipY,
					(short) ((midlet.editorEngine.imageHeight / midlet.editorEngine.zoom)),
					(short) ((midlet.editorEngine.imageWidth / midlet.editorEngine.zoom)));
			if ((midlet.editorEngine.imageWidth / midlet.editorEngine.zoom) < AppController.thumbHeight) {
				g.drawImage(
						midlet.palleteImage,
						midlet.editorEngine.clipX,
						midlet.editorEngine.clipY
								+ (int) (((midlet.editorEngine.imageWidth / midlet.editorEngine.zoom)) - midlet.palleteImage
								.getHeight()), Graphics.LEFT | Graphics.TOP);
			} else
			{
				g.drawImage(midlet.palleteImage, midlet.editorEngine.clipX, AppController.thumbHeight
						- midlet.palleteImage.getHeight(), Graphics.LEFT | Graphics.TOP);
			}
		} else {
			g.setClip(midlet.editorEngine.clipX,
					midlet.editorEngine.clipY,
					(short) ((midlet.editorEngine.imageWidth / midlet.editorEngine.zoom)),
					(short) ((midlet.editorEngine.imageHeight / midlet.editorEngine.zoom)));
			if ((midlet.editorEngine.imageHeight / midlet.editorEngine.zoom) < AppController.thumbHeight) {
				g.drawImage(midlet.palleteImage, midlet.editorEngine.clipX,
						midlet.editorEngine.clipY
								+ (int) (((midlet.editorEngine.imageHeight / midlet.editorEngine.zoom)) - midlet.palleteImage
								.getHeight()), Graphics.LEFT
						| Graphics.TOP);
			}
			else
				g.drawImage(midlet.palleteImage, midlet.editorEngine.clipX, AppController.thumbHeight
						- midlet.palleteImage.getHeight(), Graphics.LEFT | Graphics.TOP);
		}
	}

	// draw a page of files
	public boolean drawIconPage(int startIndex, int dir) {
		// A page is filled in two passes. First loading placeholders go into every used cell, then
		// the real icons replace them. The number of cells is 9 or the entries left, whichever is
		// smaller. Returns false if drawing threw.
		boolean result = true;
		try {
			int cellWidth = (AppController.thumbWidth - 1 - 2 * 10) / 3;
			int cellHeight = (AppController.thumbHeight - 1 - 2 * 10) / 3;
			int xPos = 7;
			int yPos = 4;

			midlet.editorEngine.thumbnail.getGraphics().drawImage(
					midlet.menuBackground, 0, 0,
					Graphics.LEFT | Graphics.TOP);
			for (int i = 0; i < ((startIndex + 9 > midlet.fileBrowser.entryNames.length) ? midlet.fileBrowser.entryNames.length
					- startIndex
					: 9); i++) {
				midlet.editorEngine.thumbnail.getGraphics().drawImage(
						midlet.prevImage, xPos + 2 + cellWidth / 2,
						yPos + 2 + cellHeight / 2,
						Graphics.VCENTER | Graphics.HCENTER);
				// advance to the next cell, wrapping to a new row
				xPos = (xPos + 2 * cellWidth > AppController.thumbWidth) ? 7
						: xPos + cellWidth + 4;
				yPos = (xPos == 7) ? yPos + cellHeight + 4 : yPos;
			}

			xPos = 7;
			yPos = 4;
			Image currentIcon = null;

			// The loop stops early when the task is cancelled. Cells already drawn remain and
			// firstVisibleIndex is still updated.
			for (int i = startIndex; (i < ((startIndex + 9 > midlet.fileBrowser.entryNames.length) ? midlet.fileBrowser.entryNames.length
					: startIndex + 9))
					&& (!AppController.stateThread.isCancelRequested()); i++) {
				if (midlet.fileBrowser.entryIcons[i] == midlet.nullIcon)
					currentIcon = midlet.nullThumb;
				else if (midlet.fileBrowser.entryIcons[i] == midlet.folderImage)
					currentIcon = midlet.folderThumb;
				else if (midlet.fileBrowser.entryIcons[i] == midlet.mmcIcon)
					currentIcon = midlet.mmcThumb;
				else if (midlet.fileBrowser.entryIcons[i] == midlet.ffsIcon)
					currentIcon = midlet.ffsThumb;
				else if (midlet.fileBrowser.entryIcons[i] == midlet.amrIcon)
					currentIcon = midlet.amrThumb;
				else if (midlet.fileBrowser.entryIcons[i] == midlet.cameraIcon)
					currentIcon = midlet.cameraThumb;
				else {
					try {
						// Entries of unknown type are loaded as thumbnails at cell size. A load
						// failure falls back to the default icon.
						currentIcon = com.siemens.mp.lcdui.Image.createImageFromFile(
								midlet.fileBrowser.getRelativePath() + midlet.fileBrowser.entryNames[i],
								cellWidth, cellHeight);
					} catch (Exception e) {
						currentIcon = midlet.nullThumb;
					}
				}

				try {
					// The cell background is restored from browserBackground so the placeholder
					// does not show behind the icon.
					if (!AppController.stateThread.isCancelRequested())
						midlet.editorEngine.thumbnail
								.getGraphics()
								.drawRegion(
										midlet.menuBackground,
										xPos + 2,
										yPos + 2,
										cellWidth,
										cellHeight,
										0,
										xPos + 2,
										yPos + 2,
										Graphics.LEFT | Graphics.TOP);
				} catch (Exception e) {
				}
				if (!AppController.stateThread.isCancelRequested()) {
					midlet.editorEngine.thumbnail.getGraphics().drawImage(
							currentIcon, xPos + cellWidth / 2,
							yPos + cellHeight / 2,
							Graphics.VCENTER | Graphics.HCENTER);

					xPos = (xPos + 2 * cellWidth > AppController.thumbWidth) ? 7
							: xPos + cellWidth + 4;
					yPos = (xPos == 7) ? yPos + cellHeight + 4 : yPos;
				}
				Thread.yield();
			}
			midlet.lastScrollOffset = startIndex;

			iconsDrawn = true;
		} catch (Exception e) {
			result = false;
		}
		return result;
	}

	// draws the splash image
	void drawSplash(Graphics g) throws Exception {
		try {
			// The version line sits midway between the splash image's bottom edge and the screen
			// bottom.
			int yOffset = ((getHeight() / 2) - midlet.aboutImage.getHeight() / 2) / 2
					+ (getHeight() / 2 + midlet.aboutImage.getHeight() / 2);

			fillClipArea(g, -1);
			g.drawImage(midlet.aboutImage, getWidth() / 2, getHeight() / 2,
					Graphics.VCENTER | Graphics.HCENTER);

			g.setColor(0x000000);
			g.setFont(midlet.smallFont);
			g.drawString("Ver. " + midlet.savedName, getWidth() / 2, yOffset,
					Graphics.BASELINE | Graphics.HCENTER);
			g.setFont(midlet.boldFont);
		} catch (Exception e) {
			throw e;
		}
	}

	// showNotify callback, sets additional flags
	protected void showNotify() {
		// Becoming visible again forces the icon page to be redrawn, because state 832 checks
		// iconsDrawn.
		iconsDrawn = false;
		visible = true;
	}

	// hideNotify
	protected void hideNotify() {
		visible = false;
	}
}
