/*
 * Draws every screen of the photo editor on a full-screen canvas and turns held keys into cursor
 * moves for the editor engine. paint picks what to draw from AppController.currentState: mostly an
 * engine overlay plus progress bars, status panels, a word-wrapped text panel, a 3×3 icon grid or
 * a splash. Key callbacks store the current game action, and moveByHeldKey turns it into engine
 * moves whose step grows while the key stays held. requestRepaint and paint share repaintPending
 * so that only one repaint is in flight, and showNotify and hideNotify gate requestRepaint through
 * visible. setFullScreenMode, called in the constructor, fixes the canvas size shared with
 * AppController before any drawing.
 */
package com.velrerix.PhotoEditor.extended;

import com.siemens.mp.lcdui.Canvas;
import com.siemens.mp.resource.Resource;
import com.velrerix.Framework.utils.TextLoader;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// class definition for the EditorCanvas
public class EditorCanvas extends Canvas {

	private AppController app;
	int textColor;
	int backgroundColor;
	int borderColor;
	int accentColor;
	/**
	 * Set when drawIconPage finishes a page and cleared by showNotify; state 832 in paint uses it
	 * to decide whether the selection frame must be redrawn.
	 */
	boolean iconsDrawn = false;
	/**
	 * Set after status panels, the progress screen, the text panel and some list states are drawn,
	 * even when drawing threw; state 763 draws its panel only while this is false.
	 */
	boolean infoDrawn = false;
	/**
	 * Follows showNotify and hideNotify; requestRepaint does nothing while this is false.
	 */
	boolean visible = true;
	/**
	 * Full-screen size, written only by setFullScreenMode together with AppController.thumbWidth
	 * and thumbHeight; most layout here uses these rather than getWidth and getHeight.
	 */
	short canvasWidth;
	short canvasHeight;
	/**
	 * Read in the constructor before full-screen mode is switched on, so these can differ from
	 * canvasWidth and canvasHeight.
	 */
	public int screenWidth;
	public int screenHeight;
	Image indicatorImage;
	/**
	 * Added to moveStep after each moveByHeldKey call while the sum stays below the active cap.
	 */
	float stepGrowth = 0.2f;
	/**
	 * Value that moveStep returns to whenever no usable key is held.
	 */
	float baseStep = 1.0f;
	float maxStep;
	/**
	 * Last game action from handleKey, or -1 after a release; moveByHeldKey switches on it.
	 */
	public int gameAction;
	public int lastKeyCode;
	/**
	 * Kept as a float so it can grow in fractions, but the engine only ever receives its whole
	 * part.
	 */
	float moveStep;
	/**
	 * Palette index for drawAnimatedFrame (0 or 1) and the number of paints since it last changed.
	 */
	int frameIndex = 0;
	byte frameCounter = 0;
	/**
	 * True when no repaint is in flight; requestRepaint clears it, and the finally block of paint
	 * sets it again.
	 */
	boolean repaintPending = true;

	// class constructor
	public EditorCanvas(AppController app) throws Exception {
		// The catch rethrows unchanged, so a failure while reading colors or the display aborts
		// construction for the caller.
		try {
			this.app = app;

			setTitle("PhotoEditor");
			this.screenWidth = getWidth();
			this.screenHeight = getHeight();

			// Goes through the override below, which also stores the full-screen size in
			// canvasWidth, canvasHeight and AppController's thumbWidth and thumbHeight.
			setFullScreenMode(true);
			textColor = Resource.getColor(1);
			backgroundColor = Resource.getColor(2);
			borderColor = Resource.getColor(0);
			// The highlight color comes from the display of AppController.midlet, so that field
			// must be set before this canvas is built.
			accentColor = Display.getDisplay(AppController.midlet).getColor(
					Display.COLOR_HIGHLIGHTED_BORDER);
			com.siemens.mp.lcdui.Graphics.setLightOn();

		} catch (Exception e) {
			throw e;
		}
	}

	// applies the move for the held key and grows the step size
	boolean moveByHeldKey() {
		// Returns true when a direction was applied. It returns false when no direction key is
		// held, or when a GAME key is pressed without rotatePending; in both false cases moveStep
		// goes back to baseStep.
		boolean result = true;
		// The held key's step size, moveStep, is truncated to a whole step count for the engine
		// calls. It stays at 1 until moveStep reaches 2.0.
		byte steps = (byte) moveStep;
		boolean needsUpdate = false;
		// Outside normalMode the arrow keys are turned a quarter turn: UP moves right, LEFT moves
		// up, RIGHT moves down and DOWN moves left, and the diagonals on GAME_A to GAME_D are
		// remapped to match.
		if (!app.normalMode) {
			switch (gameAction) {
			case Canvas.UP:
				needsUpdate = app.editorEngine.moveRight(steps);
				break;
			case Canvas.LEFT:
				needsUpdate = app.editorEngine.moveUp(steps);
				break;
			case Canvas.RIGHT:
				needsUpdate = app.editorEngine.moveDown(steps);
				break;
			case Canvas.DOWN:
				needsUpdate = app.editorEngine.moveLeft(steps);
				break;
			// Diagonal moves on GAME_A to GAME_D happen only while rotatePending is set; otherwise
			// these keys behave as if no key were held.
			case Canvas.GAME_A:
				if (app.rotatePending)
					needsUpdate = app.editorEngine.moveUpRight(steps);
				else {
					moveStep = baseStep;
					result = false;
				}
				break;
			case Canvas.GAME_B:
				if (app.rotatePending)
					needsUpdate = app.editorEngine.moveDownRight(steps);
				else {
					moveStep = baseStep;
					result = false;
				}
				break;
			case Canvas.GAME_C:
				if (app.rotatePending)
					needsUpdate = app.editorEngine.moveUpLeft(steps);
				else {
					moveStep = baseStep;
					result = false;
				}
				break;
			case Canvas.GAME_D:
				if (app.rotatePending)
					needsUpdate = app.editorEngine.moveDownLeft(steps);
				else {
					moveStep = baseStep;
					result = false;
				}
				break;
			default:
				// No active key, including after keyReleased sets -1, resets the step size to
				// baseStep. The next press therefore starts slow again.
				moveStep = baseStep;
				result = false;
				break;
			}
		} else {
			// In normalMode the arrows move in their own direction, and GAME_A to GAME_D give
			// up-left, up-right, down-left and down-right.
			switch (gameAction) {
			case Canvas.UP:
				needsUpdate = app.editorEngine.moveUp(steps);
				break;
			case Canvas.LEFT:
				needsUpdate = app.editorEngine.moveLeft(steps);
				break;
			case Canvas.RIGHT:
				needsUpdate = app.editorEngine.moveRight(steps);
				break;
			case Canvas.DOWN:
				needsUpdate = app.editorEngine.moveDown(steps);
				break;
			case Canvas.GAME_A:
				if (app.rotatePending)
					needsUpdate = app.editorEngine.moveUpLeft(steps);
				else {
					moveStep = baseStep;
					result = false;
				}
				break;
			case Canvas.GAME_B:
				if (app.rotatePending)
					needsUpdate = app.editorEngine.moveUpRight(steps);
				else {
					moveStep = baseStep;
					result = false;
				}
				break;
			case Canvas.GAME_C:
				if (app.rotatePending)
					needsUpdate = app.editorEngine.moveDownLeft(steps);
				else {
					moveStep = baseStep;
					result = false;
				}
				break;
			case Canvas.GAME_D:
				if (app.rotatePending)
					needsUpdate = app.editorEngine.moveDownRight(steps);
				else {
					moveStep = baseStep;
					result = false;
				}
				break;
			default:
				moveStep = baseStep;
				result = false;
				break;
			}
		}
		// Growth is capped at 1.5 in extended mode, 3 with boost, otherwise maxStep. The test is
		// strict, so moveStep stays below the cap. From 1.0 with step 0.2 in extended mode it goes
		// 1.2, 1.4 and then holds, because 1.6 is not below 1.5.
		if (moveStep
				+ stepGrowth < (app.rotatePending ? 1.5f : (app.touchMode ? 3f : maxStep)))
			moveStep += stepGrowth;
		// The view is refreshed only when the engine reports that the move changed something, so a
		// key held against an edge causes no redraw.
		if (needsUpdate)
			app.editorEngine.updateView();
		return result;
	}

	// progress bar draw method
	public void drawProgressBar(Graphics g, int yPos) {
		// White track, grey outline, then a grey fill for the finished part, all 6 px tall with a
		// 4 px margin on each side.
		g.setColor(0xffffff);
		g.fillRect(4, yPos, (canvasWidth - 0) - 8, 6);
		g.setColor(0x7d7d7d);
		g.drawRect(4, yPos, (canvasWidth - 0) - 8 - 1, 6);
		g.setColor(0x7d7d7d);
		// The filled part is loadProgress percent of the inner width. On a 132 px canvas the inner
		// width is 123, so 50 % fills 61 px.
		g.fillRect(4, yPos, AppController.loadProgress * ((canvasWidth - 0) - 8 - 1)
				/ 100, 6);
	}

	// progress bar draw method
	public void drawBlackProgressBar(Graphics g, int yPos) {
		// Same layout as drawProgressBar but in black; paint uses it over the editor overlay.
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
		// The frame advances on every third call and alternates between palette entries 0 and 1.
		// Each frame therefore shows for three paints.
		if (++frameCounter >= 3) {
			frameIndex = (frameIndex + 1) % 2;
			frameCounter = 0;
		}

		// Errors from paintOverlay are swallowed, so a failed overlay does not stop the rest of
		// paint.
		try {
			app.editorEngine.paintOverlay(
					g,
					AppController.palette[frameIndex], false);
		} catch (Exception e) {
		}
	}

	// draws the progress indicator
	void drawIndicator(Graphics g) {
		// Centered horizontally, with its top 10 px above the bottom edge.
		g.drawImage(indicatorImage, getWidth() / 2,
				getHeight() - 10, Graphics.TOP | Graphics.HCENTER);
	}

	// draws the selection frame around the icons
	void drawSelectionFrame(Graphics g, int selectedIndex) {
		// The thumbnail area is split into a 3×3 grid after 10 px margins on each side and 1 px
		// more; a 132×176 thumbnail gives 37×51 cells.
		int cellWidth = (AppController.thumbWidth - 1 - 2 * 10) / 3;
		int cellHeight = (AppController.thumbHeight - 1 - 2 * 10) / 3;
		g.drawImage(app.editorEngine.thumbnail, 0, 0,
				Graphics.LEFT | Graphics.TOP);

		// Position is taken within the page (index modulo 9): the column is the remainder by 3 and
		// the row is the quotient. Index 4 with 37×51 cells falls in column 1, row 1, at x = 41 +
		// 5 = 46 and y = 55 + 2 = 57.
		int xPos = (selectedIndex % 9) % 3 * (cellWidth + 1 + 3) + (10 - 5);
		int yPos = (selectedIndex % 9) / 3 * (cellHeight + 1 + 3) + (10 - 8);

		// The two nested rectangles make a 2 px frame, drawn only when the browser has entries.
		if (app.fileBrowser.entryNames.length > 0) {
			g.setColor(textColor);
			g.drawRect(xPos, yPos, cellWidth + 3, cellHeight + 3);
			g.drawRect(xPos - 1, yPos - 1, cellWidth + 3 + 2, cellHeight + 3 + 2);
		}
	}

	// fill the Graphics canvas with a given color
	void fillClipArea(Graphics g, int color) {
		// Also resets the clip to the full canvas, so the fill covers everything, including areas
		// an earlier clip excluded.
		g.setClip(0, 0, canvasWidth, canvasHeight);
		g.setColor(color);
		g.fillRect(0, 0, canvasWidth, canvasHeight);
	}

	// draws the status panel for the resize,rotate, etc operations
	public synchronized void drawStatusPanel(Graphics g, int xPos, int yPos,
			int height, boolean alternate) {
		try {
			// Fills the top height pixels only; every caller in paint passes canvasHeight, so the
			// whole canvas is filled.
			g.setColor(backgroundColor);// draw bg
			g.fillRect(0, 0, canvasWidth, height);

			g.setColor(textColor);
			g.drawString(TextLoader.getText(202), 10, 0,
					Graphics.LEFT | Graphics.TOP);
			g.drawString(SoundRecorder.maxMinutes + " " + TextLoader.getText(203),
					(canvasWidth / 2) + 15, 0, Graphics.LEFT | Graphics.TOP);

			// Centered using the selection's measureWidth rather than the font set on g.
			g.drawString(app.soundRecorder.status,
					(getWidth() - app.editorEngine.selection.measureWidth(app.soundRecorder.status)) / 2,
					(height / 2) - 20, Graphics.LEFT | Graphics.TOP);
			// The white box and light grey frame are placed at height / 2 + 10, while the red fill
			// uses the yPos passed in; paint passes canvasHeight / 2 + 10, so the two line up.
			g.setColor(0xffffff);
			g.fillRect(9, (height / 2) + 10, (canvasWidth - 0) - 13, 16);
			g.setColor(0xc0c0c0);
			g.drawRect(8, (height / 2) + 9, (canvasWidth - 0) - 12, 18);

			g.setColor(0xff0000);
			// The red bar is scaled by loadProgress across the width left after xPos and the
			// margins.
			g.fillRect(xPos + 9, yPos, AppController.loadProgress * ((canvasWidth - xPos)
					- 13 - 1)
					/ 100, 16);

			// With alternate set, the running time from getMinutes(true) and getSeconds(true) is
			// shown under the bar; otherwise savedTimeText is shown. Both are centered by the
			// width of "0.00", not by the width of the text itself.
			if (alternate) {
				g.setColor(textColor);
				g.drawString(app.soundRecorder.formatTime(
						app.soundRecorder.getMinutes(true),
						app.soundRecorder.getSeconds(true)),
						(getWidth() - app.editorEngine.selection.measureWidth("0.00")) / 2,
								yPos + 16 + 6, Graphics.LEFT | Graphics.TOP);
			} else {
				g.setColor(textColor);
				g.drawString(app.soundRecorder.savedTimeText(),
						(getWidth() - app.editorEngine.selection.measureWidth("0.00")) / 2, (height / 2)
								+ 10 + 16 + 6, Graphics.LEFT | Graphics.TOP);
			}
			// Set in both paths, so state 763 does not keep redrawing after an error.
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
			// Unlike drawStatusPanel, this clears the whole screen using getWidth and getHeight.
			g.fillRect(0, 0, getWidth(), getHeight());
			g.setColor(textColor);
			g.drawString(app.soundRecorder.status,
					(getWidth() - app.editorEngine.selection.measureWidth(app.soundRecorder.status)) / 2,
					(canvasHeight / 2) - 20, Graphics.LEFT | Graphics.TOP);
			g.drawString(app.soundRecorder.savedTimeText(),
					(getWidth() - app.editorEngine.selection.measureWidth("0.00")) / 2, (canvasHeight / 2)
					+ 10 + 16 + 6, Graphics.LEFT | Graphics.TOP);
			g.setColor(0xffffff);
			g.fillRect(9, (canvasHeight / 2) + 10, (canvasWidth - 0) - 13, 16);
			g.setColor(0xc0c0c0);
			g.drawRect(8, (canvasHeight / 2) + 9, (canvasWidth - 0) - 12, 18);
			g.setColor(0xff0000);
			g.fillRect(xPos + 9, yPos, AppController.loadProgress * ((canvasWidth - xPos) - 13 - 1) / 100, 16);

			g.setColor(backgroundColor);
			g.fillRect((getWidth() - app.editorEngine.selection.measureWidth("0.00") - 6) / 2,
					yPos + 16 + 6, getWidth(), getHeight());

			g.setColor(textColor);

			// With alternate set, the time comes from formatTimeQuiet on getMinutes(false) and
			// getSeconds(false); otherwise totalTimeText is used.
			if (alternate) {
				g.drawString(app.soundRecorder.formatTimeQuiet(
						app.soundRecorder.getMinutes(false),
						app.soundRecorder.getSeconds(false)),
						(getWidth() - app.editorEngine.selection.measureWidth("0.00")) / 2,
								yPos + 16 + 6, Graphics.LEFT | Graphics.TOP);
			} else {
				g.drawString(app.soundRecorder.totalTimeText(),
						(getWidth() - app.editorEngine.selection.measureWidth("0.00")) / 2, yPos + 16 + 6,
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
			// Negative states draw nothing, and the finally block still sets repaintPending.
			if (AppController.currentState <= -1)
				return;

			// Clip and bold font are reset at the start of every paint, because earlier drawing
			// may have changed them.
			g.setClip(0, 0, canvasWidth, canvasHeight);
			g.setFont(app.boldFont);

			switch (AppController.currentState) {

			case 0:
			case 387:
				g.drawImage(AppController.canvasBuffer, 0, 0,
						Graphics.LEFT | Graphics.TOP);
				// Both states show the prepared buffer; only state 0 adds the progress bar 13 px
				// above the bottom.
				if (AppController.currentState == 0)
					drawProgressBar(g, canvasHeight - 13);
				break;

			case 2:
			case 681:
			case 701:
			case 707:
			case 859:
				drawAnimatedFrame(g);
				app.clearRepaint();
				// The bar shows only while the engine is not ready and there is scaling or
				// transparency to process. That means either an inactive layer whose zoom is not 1
				// or that has transparency, or a main image whose zoom is not 1 or that has
				// transparency. && binds tighter than ||, so the layer test needs both of its
				// parts.
				if (!app.editorEngine.isReady()
						&& (!app.editorEngine.layer.isActive()
								&& (app.editorEngine.layer.zoom != 1.0f || app.editorEngine.layer.hasTransparency)
								|| app.editorEngine.zoom != 1.0f || app.editorEngine.hasTransparency))
					drawBlackProgressBar(g, canvasHeight / 2);
				break;

			case 5:
			case 7:
			case 33:
			case 40:
			case 42:
			case 171:
				drawAnimatedFrame(g);
				app.clearRepaint();
				if (!app.editorEngine.isReady()
						&& app.editorEngine.zoom != 1.0f)
					drawBlackProgressBar(g, canvasHeight / 2);
				break;

			case 41:
			case 187:
			case 661:
				drawAnimatedFrame(g);
				app.clearRepaint();
				// Only state 41 shows the indicator image and a 5×5 marker, whose x comes from
				// cursorOffsets for the current color index.
				if (AppController.currentState == 41) {
					drawIndicator(g);
					g.drawRect(AppController.cursorOffsets[app.editorEngine.selection.colorIndex],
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
				app.setCenterKey(3);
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
				// Errors from the overlay or clearRepaint are dropped here, so these states never
				// reach the outer catch.
				try {
					drawAnimatedFrame(g);
					app.clearRepaint();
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
				g.drawImage(app.menuBackground, 0, 0, Graphics.LEFT
						| Graphics.TOP);
				break;

			case 664:
			case 670:
			case 719:
			case 907:
				drawAnimatedFrame(g);
				app.clearRepaint();
				drawBlackProgressBar(g, canvasHeight / 2);
				break;

			case 667:
				drawAnimatedFrame(g);
				app.clearRepaint();
				break;

			case 668:
			case 669:
				drawAnimatedFrame(g);
				// The overlay item is drawn only while pointIndex is between 1 and 50. It is
				// clipped to the scaled image area, with width and height swapped when rotated,
				// and the full clip is then restored.
				if ((app.pointIndex > 0) && (app.pointIndex <= 50)) {
					// The clip is the scaled image size at clipX and clipY; for example, a 264×352
					// image at zoom 2 gives a 132×176 clip in normalMode.
					if (!app.normalMode)
						g.setClip(app.editorEngine.clipX,
								app.editorEngine.clipY,
								(short) ((app.editorEngine.imageHeight / app.editorEngine.zoom)),
								(short) ((app.editorEngine.imageWidth / app.editorEngine.zoom)));
					else
						g.setClip(
								app.editorEngine.clipX,
								app.editorEngine.clipY,
								(short) (((app.editorEngine.imageWidth) / app.editorEngine.zoom)),
								(short) (((app.editorEngine.imageHeight) / app.editorEngine.zoom)));
					app.editorEngine.drawScaledBrushPoints(app.points, g,
							false);
					g.setClip(0, 0, canvasWidth, canvasHeight);
				}
				if (!app.editorEngine.isReady()
						&& (!app.editorEngine.layer.isActive()
								&& (app.editorEngine.layer.zoom != 1.0f || app.editorEngine.layer.hasTransparency)
								|| app.editorEngine.zoom != 1.0f || app.editorEngine.hasTransparency))
					drawBlackProgressBar(g, canvasHeight / 2);
				app.clearRepaint();
				break;

			case 717:
			case 718:
				drawAnimatedFrame(g);
				break;

			case 721:
			case 722:
				app.setCenterKey(3);
				drawBlackProgressBar(g, canvasHeight / 2);
				break;

			case 734:
			case 735:
				drawAnimatedFrame(g);
				app.clearRepaint();
				// drawPreview leaves the clip set to the image area, so the cursor drawn next is
				// limited to it.
				drawPreview(g);
				if (app.editorEngine.needsScroll()) {
					app.editorEngine.drawCursor(g);
				}
				// The brush points are drawn only in state 735, not in state 734.
				if ((app.pointIndex > 0) && (app.pointIndex <= 50)
						&& (AppController.currentState == 735)) {
					if (!app.normalMode)
						g.setClip(app.editorEngine.clipX,
								app.editorEngine.clipY,
								(short) ((app.editorEngine.imageHeight / app.editorEngine.zoom)),
								(short) ((app.editorEngine.imageWidth / app.editorEngine.zoom)));
					else
						g.setClip(
								app.editorEngine.clipX,
								app.editorEngine.clipY,
								(short) (((app.editorEngine.imageWidth) / app.editorEngine.zoom)),
								(short) (((app.editorEngine.imageHeight) / app.editorEngine.zoom)));
					app.editorEngine.drawScaledBrushPoints(app.points, g,
							false);
					g.setClip(0, 0, canvasWidth, canvasHeight);
				}
				break;
			case 763:
				// State 763 paints its panel once, because drawStatusPanel sets infoDrawn and
				// later paints skip it until infoDrawn is cleared.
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
				drawSelectionFrame(g, app.listIndex);
				infoDrawn = true;
				break;

			case 832:
				// The frame is redrawn when the selection moved after the icons were drawn, or
				// whenever the icons are not drawn yet. A repeat paint with the same selection and
				// drawn icons draws nothing.
				if ((app.lastSelection != app.listIndex) && iconsDrawn) {
					app.lastSelection = app.listIndex;
					drawSelectionFrame(g, app.listIndex);
				} else {
					if (!iconsDrawn) {
						app.lastSelection = app.listIndex;
						drawSelectionFrame(g, app.listIndex);
					}
				}
				break;

			case 857:
				g.drawImage(app.editorEngine.layer.thumbnail, 0, 0,
						Graphics.LEFT | Graphics.TOP);
				app.collageScreen.drawGrid(g);
				app.collageScreen.drawSelection(g);
				break;

			case 863:
			case 866:
				app.collageScreen.drawBackground(g);
				break;

			case 917:
				// Same scaling and transparency test as in the states above, but without the
				// isReady check.
				if (!app.editorEngine.layer.isActive()
						&& (app.editorEngine.layer.zoom != 1.0f || app.editorEngine.layer.hasTransparency)
						|| app.editorEngine.zoom != 1.0f || app.editorEngine.hasTransparency) {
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
			// Runs even on an early return or an exception, so a failed paint never locks out
			// requestRepaint.
			repaintPending = true;
		}
	}

	// draws scrolling text:
	int drawScrollingText(Graphics g, String s, int x, int y, int width,
			int scrollState, int color, byte align) {
		// Returns the updated scrollState; the caller keeps it and passes it back on the next
		// frame to animate a marquee.
		int scrollCount = 0;
		int stringWidth = app.boldFont.stringWidth(s);
		g.setColor(color);

		// Text narrower than width - 1 with align above 0 is drawn still: 1 centers it, 2 aligns
		// it left, and any other positive value aligns it right.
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
			// Values from 3000 to 3006 hold the text scrolled to its end for 7 calls; after that,
			// scrollState wraps to -6.
			if (scrollState >= 3000) {
				if (++scrollState > (3000 + 6))
					scrollState = -6;
				scrollCount = (stringWidth - width) + 3;
			} else {
				// Zero and negative states keep the offset at 0, which pauses at the start for 7
				// calls after the wrap to -6; positive states scroll one pixel per call.
				if (scrollState > 0)
					scrollCount = scrollState;

				// Scrolling continues while the text's right edge is more than 3 px past the area.
				// With width 100 and a 120 px string it stops at offset 23 (120 - 123 = -3) and
				// jumps to 3000, which keeps that offset. A narrow string with align 0 never
				// moves, because neither test passes.
				if (((stringWidth - (scrollCount + width)) > -3))
					scrollState++;
				else if ((stringWidth > width - 3) && (scrollState < 3000))
					scrollState = 3000;
			}
			g.drawString(s, x - scrollCount, y, Graphics.LEFT
					| Graphics.TOP);
		}
		return scrollState;
	}

	// draws word wrapped text:
	void drawWrappedText(Graphics g, String stringData, int x, int y) {
		int xPos = 0;
		int start = 0;
		int end = 0;
		int lineSpacing = app.boldFont.getHeight();
		// Scans the text character by character, measuring each character with the bold font, and
		// draws each finished line from start to end.
		for (int i = 0; i < stringData.length(); i++) {
			int currentCharWidth = app.boldFont.charWidth(stringData.charAt(i));
			// end moves past the current character before the test, so an overflowing character or
			// a newline ends the current line instead of starting the next. A line breaks when a
			// character's right edge would pass canvasWidth minus that character's own width.
			end += 1;
			// break the line when the next char would not fit or on a newline
			if (!(((currentCharWidth + xPos) + x) <= (canvasWidth - currentCharWidth))
					|| (stringData.charAt(i) == '\n'))
			{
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
				// Zeroing the width makes the next character begin at offset 0 of the new line.
				currentCharWidth = 0;
				xPos = 0;
			}
			xPos += currentCharWidth;
			// Yields once per character so that other threads keep running during long texts.
			Thread.yield();
		}

		// textBottom keeps the largest top y of a final line seen so far; drawTextPanel compares
		// it with the canvas height to decide whether to scroll.
		if (y > app.textBottom)
			app.textBottom = y;

		// The remaining characters form the last line, and right-to-left text is right-aligned to
		// canvasWidth. For an empty string this draws an empty substring at y.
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
		// Text starts just below the header of height outHeight unless it is scrolling.
		int yStart = app.outHeight;
		app.clearRepaint();
		g.setColor(0xffffff);
		g.fillRect(0, 0, getWidth(), getHeight());

		g.setColor(0x000000);
		// Text equal to resource text 78 is not drawn, which leaves only the white page and the
		// header.
		if (!app.settingsScreen.messageField.getString().equals(
				TextLoader.getText(78))) {
			String text = app.settingsScreen.messageField.getString();
			// When the text is taller than the canvas, it scrolls up 2 px per paint. Once
			// textScroll passes the text height, it wraps back to outHeight.
			if ((app.textBottom + app.boldFont.getHeight()) > canvasHeight) {
				// The scroll decision uses the textBottom left by earlier paints, because
				// drawWrappedText only updates it after this test.
				yStart = app.textY - 2;
				app.textScroll += 2;
				if (app.textScroll + app.outHeight > app.textBottom) {
					app.textScroll = 0;
					app.textY = app.outHeight;
				} else
					app.textY = yStart;
			}
			drawWrappedText(g, text, xOffset, yStart);
		}
		// The header area is painted after the text to cover lines scrolled above outHeight.
		g.setColor(0xffffff);
		g.fillRect(0, 0, canvasWidth, app.outHeight);
		g.drawImage(app.mmsPicture, 0, 0,
				Graphics.LEFT | Graphics.TOP);
		infoDrawn = true;
	}

	// draws a checkerboard, used in preview
	public void drawCheckerboard(Graphics g, int xStart, int yStart, int width,
			int height) {
		// Uses 6 px squares; each row fills every other cell, and odd rows start one cell later,
		// which gives a checkerboard. A width of 60 gives 10 columns and 5 blue squares per row.
		int size = 6;
		int numRows = height / size;
		int numCols = width / size;

		g.setColor(0xffffff);
		g.fillRect(0, 0, width, height);

		g.setColor(0xccccff);

		for (int j = 0; j < numRows; j++) {
			for (int i = 0; i < (numCols / 2); i++) {
				int xPtr = xStart + (((j % 2) + i * 2) * size);
				int yPtr = yStart + (j * size);

				g.fillRect(xPtr, yPtr, size, size);
			}
		}
	}

	// forces a repaint of the canvas
	void requestRepaint() {
		try {
			// Skipped while a repaint is in flight or the canvas is hidden. serviceRepaints makes
			// paint run before this returns, and paint's finally block sets repaintPending again.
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
		// The chained assignment writes the full-screen size both here and to AppController's
		// static thumbWidth and thumbHeight, which the icon grid and the preview use.
		canvasWidth = AppController.thumbWidth = (short) getWidth();
		canvasHeight = AppController.thumbHeight = (short) getHeight();
	}

	// keypressed callback
	public void keyPressed(int key) {
		// Presses and auto-repeats both go to handleKey, so a held key keeps gameAction set for
		// moveByHeldKey.
		handleKey(key);
	}

	// keyrepeated callback
	public void keyRepeated(int key) {
		handleKey(key);
	}

	// keyreleased callback, results in erasing the keypress
	public void keyReleased(int key) {
		// Clearing gameAction makes the next moveByHeldKey take its default branch and reset
		// moveStep.
		lastKeyCode = -1;
		gameAction = -1;
	}

	// key handling
	public void handleKey(int key) {
		// Key code -11 clears the game action and leaves lastKeyCode as it was.
		if (key == -11) {
			gameAction = -1;
			return;
		}
		gameAction = getGameAction(key);
		lastKeyCode = key;
	}

	// draws the preview image
	void drawPreview(Graphics g) {
		// Outside normalMode the clip width and height are swapped to match the turned view.
		// palleteImage sits at clipX with its bottom at the image bottom when the scaled image is
		// shorter than thumbHeight, and otherwise at the bottom of thumbHeight. The clip stays set
		// when this returns.
		if (!app.normalMode) {
			g.setClip(app.editorEngine.clipX,
					app.editorEngine.clipY,
					(short) ((app.editorEngine.imageHeight / app.editorEngine.zoom)),
					(short) ((app.editorEngine.imageWidth / app.editorEngine.zoom)));
			if ((app.editorEngine.imageWidth / app.editorEngine.zoom) < AppController.thumbHeight) {
				g.drawImage(
						app.palleteImage,
						app.editorEngine.clipX,
						app.editorEngine.clipY
								+ (int) (((app.editorEngine.imageWidth / app.editorEngine.zoom)) - app.palleteImage
								.getHeight()), Graphics.LEFT | Graphics.TOP);
			} else
			{
				g.drawImage(app.palleteImage, app.editorEngine.clipX, AppController.thumbHeight
						- app.palleteImage.getHeight(), Graphics.LEFT | Graphics.TOP);
			}
		} else {
			g.setClip(app.editorEngine.clipX,
					app.editorEngine.clipY,
					(short) ((app.editorEngine.imageWidth / app.editorEngine.zoom)),
					(short) ((app.editorEngine.imageHeight / app.editorEngine.zoom)));
			if ((app.editorEngine.imageHeight / app.editorEngine.zoom) < AppController.thumbHeight) {
				g.drawImage(app.palleteImage, app.editorEngine.clipX,
						app.editorEngine.clipY
								+ (int) (((app.editorEngine.imageHeight / app.editorEngine.zoom)) - app.palleteImage
								.getHeight()), Graphics.LEFT
						| Graphics.TOP);
			}
			else
				g.drawImage(app.palleteImage, app.editorEngine.clipX, AppController.thumbHeight
						- app.palleteImage.getHeight(), Graphics.LEFT | Graphics.TOP);
		}
	}

	// draw a page of files
	public boolean drawIconPage(int startIndex, int selectedIndex) {
		// Returns false only when something in the outer try throws; a cancellation still returns
		// true.
		boolean result = true;
		try {
			// Uses the same 3×3 grid as drawSelectionFrame, but draws into the engine thumbnail
			// image rather than onto the screen.
			int cellWidth = (AppController.thumbWidth - 1 - 2 * 10) / 3;
			int cellHeight = (AppController.thumbHeight - 1 - 2 * 10) / 3;
			int xPos = 7;
			int yPos = 4;

			app.editorEngine.thumbnail.getGraphics().drawImage(
					app.menuBackground, 0, 0,
					Graphics.LEFT | Graphics.TOP);
			// First pass: menuBackground, then a placeholder in each cell of the page, which is
			// min(9, entries - startIndex) cells, so the page looks filled while the real icons
			// load.
			for (int i = 0; i < ((startIndex + 9 > app.fileBrowser.entryNames.length) ? app.fileBrowser.entryNames.length
					- startIndex
					: 9); i++) {
				app.editorEngine.thumbnail.getGraphics().drawImage(
						app.placeholderIcon, xPos + 2 + cellWidth / 2,
						yPos + 2 + cellHeight / 2,
						Graphics.VCENTER | Graphics.HCENTER);
				// advance to the next cell, wrapping to a new row
				xPos = (xPos + 2 * cellWidth > AppController.thumbWidth) ? 7
						: xPos + cellWidth + 4;
				// With 37 px cells on a 132 px width, x goes 7, 48, 89; then 89 + 74 = 163 passes
				// 132, so x returns to 7 and y moves down by cellHeight + 4.
				yPos = (xPos == 7) ? yPos + cellHeight + 4 : yPos;
			}

			xPos = 7;
			yPos = 4;
			Image currentIcon = null;

			// The loop stops early when the task is cancelled. Cells already drawn remain and
			// lastScrollOffset is still updated.
			for (int i = startIndex; (i < ((startIndex + 9 > app.fileBrowser.entryNames.length) ? app.fileBrowser.entryNames.length
					: startIndex + 9))
					&& (!AppController.stateThread.isCancelRequested()); i++) {
				// Entries whose icon is one of the shared type icons reuse the matching prebuilt
				// thumbnail. Any other entry is loaded from its file, scaled to cell size, with
				// nullThumb as the fallback when loading fails.
				if (app.fileBrowser.entryIcons[i] == app.nullIcon)
					currentIcon = app.nullThumb;
				else if (app.fileBrowser.entryIcons[i] == app.folderImage)
					currentIcon = app.folderThumb;
				else if (app.fileBrowser.entryIcons[i] == app.mmcIcon)
					currentIcon = app.mmcThumb;
				else if (app.fileBrowser.entryIcons[i] == app.ffsIcon)
					currentIcon = app.ffsThumb;
				else if (app.fileBrowser.entryIcons[i] == app.amrIcon)
					currentIcon = app.amrThumb;
				else if (app.fileBrowser.entryIcons[i] == app.cameraIcon)
					currentIcon = app.cameraThumb;
				else {
					try {
						currentIcon = com.siemens.mp.lcdui.Image.createImageFromFile(
								app.fileBrowser.getRelativePath() + app.fileBrowser.entryNames[i],
								cellWidth, cellHeight);
					} catch (Exception e) {
						currentIcon = app.nullThumb;
					}
				}

				try {
					// The cell background is restored from menuBackground so the placeholder
					// does not show behind the icon.
					if (!AppController.stateThread.isCancelRequested())
						app.editorEngine.thumbnail
								.getGraphics()
								.drawRegion(
										app.menuBackground,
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
				// After a cancellation in mid-page, neither the icon is drawn nor the cell
				// position advanced.
				if (!AppController.stateThread.isCancelRequested()) {
					app.editorEngine.thumbnail.getGraphics().drawImage(
							currentIcon, xPos + cellWidth / 2,
							yPos + cellHeight / 2,
							Graphics.VCENTER | Graphics.HCENTER);

					xPos = (xPos + 2 * cellWidth > AppController.thumbWidth) ? 7
							: xPos + cellWidth + 4;
					yPos = (xPos == 7) ? yPos + cellHeight + 4 : yPos;
				}
				Thread.yield();
			}
			app.lastScrollOffset = startIndex;

			iconsDrawn = true;
		} catch (Exception e) {
			result = false;
		}
		return result;
	}

	// draws the splash image
	void drawSplash(Graphics g) throws Exception {
		try {
			// The version baseline is halfway between the image's bottom edge and the screen
			// bottom. With a 176 px screen and a 100 px image: (88 - 50) / 2 + (88 + 50) = 19 +
			// 138 = 157.
			int yOffset = ((getHeight() / 2) - app.aboutImage.getHeight() / 2) / 2
					+ (getHeight() / 2 + app.aboutImage.getHeight() / 2);

			// setColor keeps only the low 24 bits, so -1 fills with white.
			fillClipArea(g, -1);
			g.drawImage(app.aboutImage, getWidth() / 2, getHeight() / 2,
					Graphics.VCENTER | Graphics.HCENTER);

			g.setColor(0x000000);
			g.setFont(app.smallFont);
			g.drawString("Ver. " + app.appVersion, getWidth() / 2, yOffset,
					Graphics.BASELINE | Graphics.HCENTER);
			// Puts back the bold font that paint set at its start.
			g.setFont(app.boldFont);
		} catch (Exception e) {
			throw e;
		}
	}

	// showNotify callback, sets additional flags
	protected void showNotify() {
		// Clearing iconsDrawn makes state 832 draw the selection frame on every paint until
		// drawIconPage runs again; setting visible lets requestRepaint work again.
		iconsDrawn = false;
		visible = true;
	}

	// hideNotify
	protected void hideNotify() {
		// requestRepaint does nothing from here until showNotify runs.
		visible = false;
	}
}
