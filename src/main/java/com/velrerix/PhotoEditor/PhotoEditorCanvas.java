package com.velrerix.PhotoEditor;

import com.siemens.mp.game.Light;
import com.siemens.mp.lcdui.Canvas;
import com.siemens.mp.lcdui.Display;
import com.velrerix.Framework.utils.TextLoader;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PhotoEditorCanvas extends Canvas {

	// Owning application
	private EditorEngine app;

	// Display colours from system theme
	int textColor, backgroundColor, highlightColor, accentColor;

	// Canvas height
	int canvasHeight;

	int visibleHeight;

	// Loading spinner animation phase (cycles through dot counts)
	int spinnerPhase;

	// True once the thumbnail grid has been fully loaded
	boolean imagesLoaded = false;

	// True after the screen content has been painted
	boolean screenDrawn = false;

	// Tracks whether the canvas is currently visible (not paused)
	boolean visible = true;

	// Dimensions of the canvas surface in pixels
	short screenWidth, screenHeight;

	// Hint icon drawn at the bottom-left corner
	Image hintIcon;

	// Step by which the progress value grows on each handled key action
	float stepSize = 0.2f;

	// Value the progress is reset to when no action is performed
	float resetValue = 1.0f;

	// Maximum progress limit for active mode
	float limit;

	// Current Canvas game-action code from key event
	int gameAction;

	// Last raw key code received (set to -1 on release to stop repeat)
	int lastKeyCode;

	// Current progress level used as the movement amount
	float progress;

	// Animation frame counter: toggles between 0 and 1 every few paint ticks
	// Used to alternate the overlay colour
	int animFrame = 0;

	// Tick counter: drives the animFrame toggle (resets when animFrame flips)
	byte tickCount = 0;

	// True when no repaint is pending; cleared when a repaint is requested
	// and set again after paint() finishes
	boolean repaintNeeded = true;

	/**
	 * Construct the canvas and initialise display colours.
	 * Exceptions are rethrown to the caller.
	 */
	public PhotoEditorCanvas(EditorEngine engine) throws Exception {
		try {
			app = engine;

			// Use full-screen mode to occupy the entire display
			setFullScreenMode(true);

			// Cache the canvas height
			canvasHeight = getHeight();

			// Pull system theme colours from the display
			textColor = Display.getColor(1);
			backgroundColor = Display.getColor(2);
			highlightColor = Display.getColor(0);

			// Accent colour from the MIDP display
			accentColor = javax.microedition.lcdui.Display.getDisplay(EditorEngine.midlet).getColor(javax.microedition.lcdui.Display.COLOR_HIGHLIGHTED_BORDER);

			// Turn on the backlight
			Light.setLightOn();
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Apply the last recorded Canvas game-action to the editing session.
	 * Maps each joypad direction to the appropriate moveXxx() call on the
	 * session. Increments the progress counter after each press so held
	 * keys produce a smooth ramp.
	 *
	 * @return true to continue (don't cancel), false if the key is not mapped
	 */
	boolean applyGameAction() {
		boolean keepGoing = true;
		// The float progress is truncated to a whole step. A progress of 1.0 through 1.8 moves one
		// unit, 2.0 through 2.8 moves two, so a held key speeds up only once every five presses or
		// repeats.
		byte amount = (byte) progress;
		boolean doRefresh = false;

		// Map the Canvas game-action to the matching moveXxx() direction call.
		// The mapping depends on whether normalView mode is active.
		if (app.normalView) {
			switch (gameAction) {
				case Canvas.UP:
					doRefresh = app.session.moveUp(amount);
					break;
				case Canvas.DOWN:
					doRefresh = app.session.moveDown(amount);
					break;
				case Canvas.LEFT:
					doRefresh = app.session.moveLeft(amount);
					break;
				case Canvas.RIGHT:
					doRefresh = app.session.moveRight(amount);
					break;
				case Canvas.GAME_A:
					if (app.lockedFlag)
						doRefresh = app.session.moveUpLeft(amount);
					else {
						// An unmapped or locked-out action puts the ramp back to its start value,
						// so the next real press begins slowly again.
						progress = resetValue;
						keepGoing = false;
					}
					break;
				case Canvas.GAME_B:
					if (app.lockedFlag)
						doRefresh = app.session.moveUpRight(amount);
					else {
						progress = resetValue;
						keepGoing = false;
					}
					break;
				case Canvas.GAME_C:
					if (app.lockedFlag)
						doRefresh = app.session.moveDownLeft(amount);
					else {
						progress = resetValue;
						keepGoing = false;
					}
					break;
				case Canvas.GAME_D:
					if (app.lockedFlag)
						doRefresh = app.session.moveDownRight(amount);
					else {
						progress = resetValue;
						keepGoing = false;
					}
					break;
				default:
					progress = resetValue;
					keepGoing = false;
					break;
			}
		} else {
			// With normalView off the photo is drawn rotated, so each direction maps to the
			// perpendicular move: UP moves left, RIGHT moves up, and so on. The diagonals are
			// rotated in the same way.
			switch (gameAction) {
				case Canvas.UP:
					doRefresh = app.session.moveLeft(amount);
					break;
				case Canvas.DOWN:
					doRefresh = app.session.moveRight(amount);
					break;
				case Canvas.LEFT:
					doRefresh = app.session.moveDown(amount);
					break;
				case Canvas.RIGHT:
					doRefresh = app.session.moveUp(amount);
					break;
				case Canvas.GAME_A:
					if (app.lockedFlag)
						doRefresh = app.session.moveDownLeft(amount);
					else {
						progress = resetValue;
						keepGoing = false;
					}
					break;
				case Canvas.GAME_B:
					if (app.lockedFlag)
						doRefresh = app.session.moveUpLeft(amount);
					else {
						progress = resetValue;
						// Unlike every other unmapped branch, this returns at once, so the
						// progress step and the refresh below are skipped for GAME_B in this mode.
						return false;
					}
					break;
				case Canvas.GAME_C:
					if (app.lockedFlag)
						doRefresh = app.session.moveDownRight(amount);
					else {
						progress = resetValue;
						keepGoing = false;
					}
					break;
				case Canvas.GAME_D:
					if (app.lockedFlag)
						doRefresh = app.session.moveUpRight(amount);
					else {
						progress = resetValue;
						keepGoing = false;
					}
					break;
				default:
					progress = resetValue;
					keepGoing = false;
					break;
			}
		}
		// Increment the step counter (capped at the mode-specific limit).
		// In greyscale/locked mode the limit is 3; otherwise it is the global limit.
		if (progress + stepSize < (app.lockedFlag | app.greyscale ? 3 : limit)) {
			progress += stepSize;
		}

		// Trigger a session refresh when the move reported a change
		if (doRefresh) {
			app.session.refresh();
		}

		return keepGoing;
	}

	/**
	 * Draw a horizontal progress bar in grey.
	 */
	public void drawLightProgressBar(Graphics g, int yPos) {
		g.setColor(255, 255, 255);
		g.fillRect(0 + 4, yPos, screenWidth - 0 - 4 * 2, 6);

		g.setColor(125, 125, 125);
		g.drawRect(0 + 4, yPos, screenWidth - 0 - 4 * 2 - 1, 6);

		g.setColor(125, 125, 125);
		// progress is treated as a percentage of the inner track width. Example: a 132 px
		// screen gives 123 px, so a scale of 40 fills 49 px, because integer division truncates
		// 49.2.
		g.fillRect(0 + 4, yPos, EditorEngine.progress * (screenWidth - 0 - 4 * 2 - 1) / 100, 6);
	}

	/**
	 * Draw a horizontal progress bar in black.
	 */
	public void drawDarkProgressBar(Graphics g, int yPos) {
		g.setColor(255, 255, 255);
		g.fillRect(0 + 4, yPos, screenWidth - 0 - 4 * 2, 6);

		g.setColor(0, 0, 0);
		g.drawRect(0 + 4, yPos, screenWidth - 0 - 4 * 2 - 1, 6);

		g.setColor(0, 0, 0);
		g.fillRect(0 + 4, yPos, EditorEngine.progress * (screenWidth - 0 - 4 * 2 - 1) / 100, 6);
	}

	/**
	 * Paint the session overlay, switching between two colours
	 * every third call.
	 */
	synchronized void drawAnimatedFrame(Graphics g) {
		// Increment tick counter; every 3rd call toggles the animation frame
		tickCount++;

		// Example: with tickCount reaching 3 on every third call, animFrame changes from 0 to 1
		// and back, so each overlay colour lasts three paints.
		if (tickCount >= 3) {
			animFrame = (animFrame + 1) % 2; // Toggle between 0 and 1
			tickCount = 0;
		}

		try {
			// Draw the overlay in the current frame colour
			if (app.session.enabled) {
				// colorTable is indexed by animFrame, so it needs at least two entries.
				app.session.paintOverlay(g, EditorEngine.colorTable[animFrame], false);
			}
		} catch (Exception e) {
			// Ignore overlay paint errors
		}
	}

	/**
	 * Draw the hint icon in the bottom-left corner.
	 */
	void drawHint(Graphics g) {
		g.drawImage(hintIcon, 0, getHeight() - 10, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draw a red rectangle over the currently selected grid cell.
	 *
	 * @param g      Graphics context
	 * @param index  Cell index being highlighted (taken modulo 9)
	 */
	void drawSelectionGrid(Graphics g, int index) {

		// Calculate the cell dimensions for the 3x3 grid
		int gridCellWidth = (EditorEngine.THUMB_MAX_WIDTH - 21) / 3;
		int gridCellHeight = (EditorEngine.THUMB_MAX_HEIGHT - 21) / 3;

		// Redraw the thumbnail grid from the cached preview image
		g.drawImage(app.session.previewImage, 0, 0,
				Graphics.TOP | Graphics.LEFT);

		// Calculate the x offset of the cell (col, 0-2) and y offset (row, 0-2)
		int cellX = (index % 9) % 3 * (gridCellWidth + 4) + 5;
		int cellY = (index % 9) / 3 * (gridCellHeight + 4) + 2;

		// Draw a red selection rectangle if there are files to show
		if (app.browser.fileNames.length > 0) {
			g.setColor(0xffff0000); // Red

			g.drawRect(cellX, cellY, gridCellWidth + 3, gridCellHeight + 3);
			g.drawRect(cellX - 1, cellY - 1, gridCellWidth + 3 + 2, gridCellHeight + 3 + 2);
		}
	}

	/**
	 * Fill the entire screen with the given colour.
	 */
	void fillBackground(Graphics g, int colour) {
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(colour);
		g.fillRect(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Draw a progress screen with a header line, the status message,
	 * a red progress bar and a time label below it.
	 *
	 * @param g          Graphics context
	 * @param barOffset  Horizontal offset of the filled part of the bar
	 * @param barY       Top edge Y of the filled part of the bar
	 * @param areaHeight Height of the area to clear and lay out in
	 * @param showTime   true = show the formatted duration below the bar
	 */
	public synchronized void drawProgressScreen(Graphics g,
			int barOffset, int barY, int areaHeight, boolean showTime) {
		try
		{
			// Clear the screen area
			g.setColor(backgroundColor);
			g.fillRect(0, 0, screenWidth, areaHeight);

			// Header text at top of screen
			g.setColor(textColor);
			g.drawString(TextLoader.getText(202), 10, 0, Graphics.TOP | Graphics.LEFT);

			g.drawString(EditorEngine.recordLimit + " " + TextLoader.getText(203), screenWidth / 2 + 15, 0, Graphics.TOP | Graphics.LEFT);

			// Status message, horizontally centred
			g.drawString(app.recordingName, (getWidth() - app.session.textBox.measureWidth(app.recordingName)) / 2,
					areaHeight / 2 - 20, Graphics.TOP | Graphics.LEFT);

			// Draw the empty progress bar track (white fill + grey border)
			g.setColor(0xffffffff);
			g.fillRect(4 + 5, areaHeight / 2 + 10, screenWidth - 0 - 13, 16);

			g.setColor(192, 192, 192);
			g.drawRect(4 + 4, areaHeight / 2 + 10 - 1, screenWidth - 0 - 12, 16 + 2);

			// Draw the filled portion of the progress bar (red fill, width proportional to progress)
			g.setColor(255, 0, 0);
			// The filled width is progress percent of the track width. Example: a 176 px
			// screen with offset 0 gives 162 px of usable width, so a scale of 50 fills 81 px.
			g.fillRect(barOffset + 9, barY, EditorEngine.progress * (screenWidth - barOffset - 13 - 1) / 100, 16);

			if (showTime) {
				g.setColor(textColor);
				g.drawString(app.formatDuration(app.getMinutes(true), app.getSeconds(true)),
						(getWidth() - app.session.textBox.measureWidth("0.00")) / 2,
						barY + 16 + 6, Graphics.TOP | Graphics.LEFT);
			} else {
				g.setColor(textColor);
				g.drawString(app.formatPlaybackTime(),
						(getWidth() - app.session.textBox.measureWidth("0.00")) / 2,
						areaHeight / 2 + 10 + 16 + 6, Graphics.TOP | Graphics.LEFT);
			}

			screenDrawn = true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Draw a full-screen status screen with the status message,
	 * a red progress bar and a time label below it.
	 *
	 * @param g          Graphics context
	 * @param barOffset  Horizontal offset of the filled part of the bar
	 * @param barY       Top edge Y of the filled part of the bar
	 * @param showTime   true = show the formatted duration, false = show the paused position
	 */
	public synchronized void drawStatusScreen(Graphics g,
			int barOffset, int barY, boolean showTime) {
		try
		{
			g.setColor(backgroundColor);
			g.fillRect(0, 0, getWidth(), getHeight());

			g.setColor(textColor);

			g.drawString(app.recordingName, (getWidth() - app.session.textBox.measureWidth(app.recordingName)) / 2,
					screenHeight / 2 - 20, Graphics.TOP | Graphics.LEFT);

			g.drawString(app.formatPlaybackTime(), (getWidth() - app.session.textBox.measureWidth("0.00")) / 2,
					screenHeight / 2 + 10 + 16 + 6, Graphics.TOP | Graphics.LEFT);

			g.setColor(0xffffffff);
			g.fillRect(4 + 5, screenHeight / 2 + 10, screenWidth - 0 - 13, 16);

			g.setColor(192, 192, 192);
			g.drawRect(4 + 4, screenHeight / 2 + 10 - 1, screenWidth - 0 - 12, 16 + 2);

			g.setColor(255, 0, 0);
			g.fillRect(barOffset + 9, barY, EditorEngine.progress * (screenWidth - barOffset - 13 - 1) / 100, 16);

			g.setColor(backgroundColor);
			// This clears the area under the bar before the time is drawn, so the previous, wider
			// time text does not show through.
			g.fillRect((getWidth() - app.session.textBox.measureWidth("0.00") - 6) / 2,
					barY + 16 + 6, 40, 30);

			g.setColor(textColor);
			if (showTime) {
				g.drawString(app.formatDurationSafe(app.getMinutes(false), app.getSeconds(false)), (getWidth() - app.session.textBox.measureWidth("0.00")) / 2,
						barY + 16 + 6, Graphics.TOP | Graphics.LEFT);
			} else {
				g.drawString(app.formatRecordTime(), (getWidth() - app.session.textBox.measureWidth("0.00")) / 2,
						barY + 16 + 6, Graphics.TOP | Graphics.LEFT);
			}

			screenDrawn = true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// The screen is marked drawn even after a failure, so screens that paint only once do
			// not retry every frame.
			screenDrawn = true;
		}
	}

	/**
	 * Master paint callback. Dispatches to the appropriate draw routine
	 * based on the current screen number.
	 */
	public void paint(Graphics g) {
		try
		{
			// Guard: ignore paint until a screen has been set
			if (EditorEngine.currentScreen <= -1) return;

			// The clip is reset on each paint because some branches narrow it, for example the
			// photo-area clips on screens 668 and 669.
			g.setClip(0, 0, screenWidth, screenHeight);

			g.setFont(app.titleFont);

			switch (EditorEngine.currentScreen) {

				case 0:
				case 387:
					g.drawImage(EditorEngine.blankCanvasImage, 0, 0, Graphics.TOP | Graphics.LEFT);

					// Draw the load-progress bar on screen 0 only
					if (EditorEngine.currentScreen == 0) {
						drawLightProgressBar(g, screenHeight - 13);
					}
					break;

				case 2:
				case 681:
				case 701:
				case 707:
					drawAnimatedFrame(g);
					app.clearRefresh();
					if (!app.session.isActive() && (!app.session.layer.isActive() && (app.session.layer.scale != 1.0f || app.session.layer.hasAlpha) || app.session.scale != 1.0f || app.session.hasAlpha)) {
						drawDarkProgressBar(g, screenHeight / 2);
					}
					break;

				// "Please wait" spinner screens
				case 3:
				case 55:
				case 56:
				case 98:
				case 100:
				case 102:
				case 151:
				case 260:
				case 261:
				case 287:
				case 288:
				case 290:
				case 601:
				case 603:
				case 611:
				case 615:
				case 650:
				case 651:
				case 671:
				case 672:
				case 684:
				case 685:
				case 724:
				case 726:
				case 755:
				case 756:
				case 757:
				case 765:
				case 782:
				case 828:
				case 829:
				case 833:
					drawSpinner(g);
					break;

				case 5:
				case 7:
				case 33:
				case 40:
				case 42:
				case 171:
					drawAnimatedFrame(g);
					app.clearRefresh();
					if (!app.session.isActive() && app.session.scale != 1.0f) {
						drawDarkProgressBar(g, screenHeight / 2);
					}
					break;

				case 41:
				case 187:
				case 661:
					drawAnimatedFrame(g);
					app.clearRefresh();
					// On screen 41, also draw the hint icon and the selected-index marker box
					if (EditorEngine.currentScreen == 41) {
						drawHint(g);
						// columnOffsets is indexed by the textBox index, so that index must stay
						// within the array's bounds.
						g.drawRect(EditorEngine.columnOffsets[app.session.textBox.colorIndex], getHeight() - 9, 5, 5);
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
					setCenterKeyIcon(app.loadCenterIcon(3));
					drawAnimatedFrame(g);
					drawDarkProgressBar(g, screenHeight / 2);
					break;

				case 68:
				case 69:
				case 513:
				case 621:
				case 622:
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
				case 612:
				case 613:
					if (EditorEngine.worker.isCancelRequested()) {
						drawAnimatedFrame(g);
					}
					drawDarkProgressBar(g, screenHeight / 2);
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
						app.clearRefresh();
						break;
					} catch (Exception e) {
						// Ignore paint errors on these screens
						break;
					}

				case 348:
					drawSplashScreen(g);
					break;

				case 610:
				case 616:
					drawTextPage(g);
					break;

				// Only redraw when the background image exists
				case 652:
				case 653:
					if (app.menuBackground != null) {
						g.drawImage(app.menuBackground, 0, app.viewOffsetY - 18, Graphics.TOP | Graphics.LEFT);
					}
					break;

				case 664:
				case 670:
				case 719:
					drawAnimatedFrame(g);
					app.clearRefresh();
					drawDarkProgressBar(g, screenHeight / 2);
					break;

				case 667:
					drawAnimatedFrame(g);
					app.clearRefresh();
					break;

				case 668:
				case 669:
					drawAnimatedFrame(g);
					if (app.pathPointCount > 0 && app.pathPointCount <= 50) {
						// Clip to the photo area; width and height are swapped when normalView is off
						if (app.normalView) {
							// The clip size is the photo size divided by scale, which gives its
							// on-screen extent. Width and height are swapped when normalView is
							// off, to match the rotated layout.
							g.setClip(app.session.originX, app.session.originY, (short) (app.session.width / app.session.scale), (short) (app.session.height / app.session.scale));
						}
						else {
							g.setClip(app.session.originX, app.session.originY, (short) (app.session.height / app.session.scale), (short) (app.session.width / app.session.scale));
						}
						app.session.drawPoints(app.pathPoints, g, false);
						// The full-screen clip is restored so that later drawing in this paint is
						// not cut to the photo area.
						g.setClip(0, 0, screenWidth, screenHeight);
					}
					app.clearRefresh();
					break;

				case 717:
				case 718:
					drawAnimatedFrame(g);
					break;

				case 721:
				case 722:
					setCenterKeyIcon(app.loadCenterIcon(3));
					drawDarkProgressBar(g, screenHeight / 2);
					break;

				case 734:
				case 735:
					drawAnimatedFrame(g);
					app.clearRefresh();
					drawPhotoPreview(g);
					if (app.session.isAtBottom()) app.session.drawCursor(g);
					break;

				case 763:
					// Only draw the first time (prevents double-paint)
					if (!screenDrawn) {
						drawProgressScreen(g, 0, screenHeight / 2 + 10, screenHeight, false);
					}
					break;

				case 764:
				case 766:
					drawProgressScreen(g, 0, screenHeight / 2 + 10, screenHeight, false);
					break;

				case 767:
					drawProgressScreen(g, 0, screenHeight / 2 + 10, screenHeight, true);
					break;

				case 772:
					drawProgressScreen(g, 0, screenHeight / 2 + 10, screenHeight, false);
					break;

				case 773:
					if (!screenDrawn) {
						drawProgressScreen(g, 0, screenHeight / 2 + 10, screenHeight, false);
					}
					break;

				case 774:
				case 779:
					drawStatusScreen(g, 0, screenHeight / 2 + 10, false);
					break;

				case 776:
					drawStatusScreen(g, 0, screenHeight / 2 + 10, true);
					break;

				case 790:
				case 791:
					drawAnimatedFrame(g);
					screenDrawn = true;
					break;

				// Thumbnail grid: draw the grid with the selection rectangle
				case 831:
					drawSelectionGrid(g, app.menuIndex);
					screenDrawn = true;
					break;

				case 832:
					// Redraw the selection rectangle when the cursor moves in the grid
					if ((app.lastSelection != app.menuIndex) && (imagesLoaded)) {
						app.lastSelection = app.menuIndex;
						drawSelectionGrid(g, app.menuIndex);
					} else {
						if (!imagesLoaded) {
							app.lastSelection = app.menuIndex;
							drawSelectionGrid(g, app.menuIndex);
						}
					}
					break;

				default:
					break;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			// Allow the next repaint request
			repaintNeeded = true;
		}
	}

	/**
	 * Draw a string with horizontal scrolling when it is wider than the available space.
	 * The scroll is phased: the string scrolls left to reveal the end, then pauses
	 * before repeating.
	 *
	 * @param g           Graphics context
	 * @param text        Text to display
	 * @param anchorX     Left edge of the display area
	 * @param textY       Top Y for text drawing
	 * @param clipWidth   Maximum width of the display area
	 * @param scrollPhase Current scroll phase counter (pass back to caller for continuation)
	 * @param color       Text colour
	 * @param align       1 = centre, 2 = left, other positive values = right; 0 or less always scrolls
	 * @return Updated phase counter (caller should store this and pass back next call)
	 */
	int drawScrollingText(Graphics g, String text, int anchorX, int textY, int clipWidth,
			int scrollPhase, int color, byte align) {
		int x = 0;
		int textWidth = app.titleFont.stringWidth(text);

		g.setColor(color);

		// Scroll when the text does not fit or no alignment is requested
		if (textWidth >= clipWidth - 1 || align <= 0) {
			// Phase >= 3000 is the pause at the end: count up to 3006, then restart at -6
			if (scrollPhase >= 3000) {
				scrollPhase++;
				if (scrollPhase > 3006) scrollPhase = -6;
				// Example: for 120 px of text in a 100 px clip, x = 23, which shifts the text left
				// so its last pixels end 3 px inside the right edge.
				x = textWidth - clipWidth + 3; // Show the end of the text
			} else {
				if (scrollPhase > 0) x = scrollPhase; // Scroll left to reveal more

				// The text keeps scrolling while its right end sits more than 2 px past the right
				// edge of the clip. Once it is within that margin, the pause phase begins.
				if (textWidth - (clipWidth + x) > -3) {
					scrollPhase++; // Increment scroll phase
				} else if (textWidth > clipWidth - 3 && scrollPhase < 3000) {
					scrollPhase = 3000; // Trigger the pause phase
				}
			}
			g.drawString(text, anchorX - x, textY, Graphics.TOP | Graphics.LEFT);
		} else {
			// Text fits within the display area - draw it statically at the correct alignment
			if (align == 1) {
				g.drawString(text, anchorX + clipWidth / 2, textY, Graphics.HCENTER | Graphics.TOP);
			} else if (align == 2) {
				g.drawString(text, anchorX, textY, Graphics.TOP | Graphics.LEFT);
			} else {
				g.drawString(text, anchorX + clipWidth, textY, Graphics.RIGHT | Graphics.TOP);
			}
		}

		return scrollPhase;
	}

	/**
	 * Draw a multi-line text string with character-based wrapping.
	 * Breaks lines when the next character would pass the right margin
	 * and at explicit '\n' characters.
	 *
	 * @param g       Graphics context
	 * @param text    Text to display (may contain newline characters)
	 * @param startX  X of the left margin
	 * @param startY  Y pixel at which to begin drawing the first line
	 */
	void drawWrappedText(Graphics g, String text, int startX, int startY) {
		int lineWidth = 0;
		int lineStartIndex = 0;
		int lineEndIndex = 0;
		int lineHeight = app.titleFont.getHeight();

		for (int i = 0; i < text.length(); i++) {
			// Measure each character
			int charWidth = app.titleFont.charWidth(text.charAt(i));

			lineEndIndex++;

			// Check if we need to break the line (character exceeds right margin,
			// or an explicit newline was encountered)
			if ((charWidth + lineWidth + startX > (screenWidth - charWidth)) ||
					(text.charAt(i) == '\n')) {
				// Draw the line from lineStart to lineEnd
				String lineStr = text.substring(lineStartIndex, lineEndIndex);

				// Right-to-left lines are right-aligned
				if (TextLoader.hasRightToLeft(lineStr) == false) {
					g.drawString(text.substring(lineStartIndex, lineEndIndex), startX, startY,
							Graphics.TOP | Graphics.LEFT);
				} else {
					g.drawString(text.substring(lineStartIndex, lineEndIndex), screenWidth, startY,
							Graphics.TOP | Graphics.RIGHT);
				}

				startY += lineHeight;
				lineStartIndex = lineEndIndex;
				// Zeroing charWidth stops the character that caused the break from being counted
				// in the width of the new line.
				charWidth = 0;
				lineWidth = 0;
			}

			lineWidth += charWidth;

			// Yield to the system thread so the UI stays responsive during long renders
			Thread.yield();
		}

		// Remember the lowest line position drawn
		if (startY > app.selectedDepth) {
			app.selectedDepth = startY;
		}

		// Draw the final line fragment
		if (TextLoader.hasRightToLeft(text.substring(lineStartIndex, lineEndIndex)) == false) {
			g.drawString(text.substring(lineStartIndex, lineEndIndex), startX, startY,
					Graphics.TOP | Graphics.LEFT);
		} else {
			g.drawString(text.substring(lineStartIndex, lineEndIndex), screenWidth, startY,
					Graphics.TOP | Graphics.RIGHT);
		}
	}

	/**
	 * Draw the scrollable text page. When the text is taller than the
	 * screen it scrolls up a little on every paint and starts over at the end.
	 *
	 * @param g  Graphics context
	 */
	public void drawTextPage(Graphics g) throws Exception {
		int startX = 0;
		int startY = app.scaledHeight;

		try
		{
			// Clear any pending refresh flag before drawing the page
			app.clearRefresh();

			// Fill the entire screen with white background
			g.setColor(0xffffff);
			g.fillRect(0, 0, getWidth(), getHeight());

			g.setColor(0x000000);

			// The text field in the settings form holds the page content.
			// If it is the placeholder string, there is nothing to draw.
			if (!app.settingsForm.textField.getString().equals(TextLoader.getText(78))) {
				String fullText = app.settingsForm.textField.getString();

				// Scroll up by two pixels when the text is taller than the screen
				if ((app.selectedDepth + app.titleFont.getHeight() > screenHeight)) {
					startY = app.maxItems - 2;
					app.scrollTop = app.scrollTop + 2;

					// Check if we have scrolled to the end of the content
					if (app.scrollTop + app.scaledHeight > app.selectedDepth) {
						// Reset to the beginning of the text
						app.scrollTop = 0;
						app.maxItems = app.scaledHeight;
					} else {
						app.maxItems = startY;
					}
				}

				// Draw the visible portion of the text
				drawWrappedText(g, fullText, startX, startY);

			}

			// The header band is repainted after the text, which hides any lines that have
			// scrolled up under it.
			g.setColor(0xffffff);
			g.fillRect(0, 0, screenWidth, app.scaledHeight); // Clear the header area
			g.drawImage(app.thumbnailImage, 0, 0, Graphics.TOP | Graphics.LEFT);

			screenDrawn = true;
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Draw the animated loading spinner used on the "please wait" screens.
	 * Draws a bordered rounded rectangle with a label and one to four dots.
	 * The spinner counter wraps around automatically.
	 */
	synchronized void drawSpinner(Graphics g) {
		// Full-screen clear
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(backgroundColor);
		g.fillRect(0, 0, screenWidth, screenHeight);

		// Spinner dialog box border (double rounded rectangle for a bold look)
		g.setColor(textColor);
		g.drawRoundRect(screenWidth / 2 - 116 / 2, screenHeight / 2 - 90 / 2, 116 + 1, 90, 10, 10);
		g.drawRoundRect(screenWidth / 2 - 116 / 2, screenHeight / 2 - 90 / 2, 116 + 2, 90 + 1, 10, 10);

		g.drawString(TextLoader.getText(0), screenWidth / 2 - 116 / 2 + 20 + 10, screenHeight / 2 - 5, Graphics.TOP | Graphics.LEFT);

		// Cycle the spinner phase counter (0 → 1 → 2 → 3 → 0)
		spinnerPhase = spinnerPhase + 1;
		// Math.abs keeps the remainder non-negative after int overflow, so the dot count is always
		// between 1 and 4.
		spinnerPhase = Math.abs(spinnerPhase) % 4;

		// Draw a column of dots, one more than the current phase
		for (int i = 0; i < spinnerPhase + 1; i++) {
			g.setColor(textColor);
			// Dots stack upward from the bottom of the box. Dot i sits 18 px above dot i-1, and
			// the 14 px diameter leaves a 4 px gap.
			g.drawArc(screenWidth / 2 - 116 / 2 + 10, screenHeight / 2 - 90 / 2 - 10 + 18 * (4 - i), 14, 14, 0, 360);

			g.setColor(0xcc9933);
			g.fillArc(screenWidth / 2 - 116 / 2 + 10, screenHeight / 2 - 90 / 2 - 10 + 18 * (4 - i), 14, 14, 0, 360);
		}

		g.setColor(textColor);

		screenDrawn = true;
	}

	/**
	 * Draw a grid of small filled squares forming a checkerboard pattern.
	 *
	 * @param g  Graphics context
	 * @param x  Left edge of the squares
	 * @param y  Top edge of the squares
	 * @param w  Total width
	 * @param h  Total height
	 */
	public void drawCheckerboard(Graphics g, int x, int y, int w, int h) {
		int cellSize = 6;
		int rows = h / cellSize;
		int cols = w / cellSize;

		// Background fill
		g.setColor(255, 255, 255);
		g.fillRect(x, y, w, h);

		// Draw alternating square cells: odd rows are shifted by one cell width
		g.setColor(0xccccff); // Light blue square

		for (int row = 0; row < rows; row++) {
			// Each row draws cols / 2 squares, one on every other cell, and odd rows are shifted
			// one cell to the right.
			for (int col = 0; col < cols / 2; col++) {
				g.fillRect(x + ((row % 2) + col * 2) * cellSize, y + row * cellSize,
						cellSize, cellSize);
			}
		}
	}

	/**
	 * Conditionally trigger repaint only if the repaint flag is set and
	 * the canvas is currently visible. Catches all exceptions so that a
	 * failed repaint does not propagate to the caller.
	 */
	void repaintIfReady() {
		try {
			// repaintNeeded is cleared before repaint and set again in the finally block of paint.
			// This allows at most one repaint in flight, and serviceRepaints waits for it to
			// finish.
			if (repaintNeeded && visible) {
				repaintNeeded = false;
				repaint();
				serviceRepaints();
			}
		} catch (Exception e) {
			// Ignore repaint errors
		}
	}

	/**
	 * Override of the system setFullScreenMode to update cached
	 * display dimensions after a mode change.
	 *
	 * @param fullScreenMode true for full-screen, false for normal mode
	 */
	public void setFullScreenMode(boolean fullScreenMode) {
		super.setFullScreenMode(fullScreenMode);
		// The width and height are cached here and in the engine's static fields, and the grid
		// layout reads the engine's fields. Every mode change has to pass through this method so
		// both copies stay in step.
		screenWidth = EditorEngine.THUMB_MAX_WIDTH = (short) getWidth();
		screenHeight = EditorEngine.THUMB_MAX_HEIGHT = (short) getHeight();
	}

	/**
	 * System callback: a key was physically pressed.
	 * Delegates to handleKey() which translates to a Canvas game-action code.
	 */
	public void keyPressed(int keyCode) {
		handleKey(keyCode);
	}

	/**
	 * System callback: a key is being auto-repeated (held down).
	 * Calls handleKey() again so the game-action continues to be polled.
	 */
	public void keyRepeated(int keyCode) {
		handleKey(keyCode);
	}

	/**
	 * System callback: a key was physically released.
	 * Clears both the last key code and the game-action so no spurious
	 * actions fire after the key-up event.
	 */
	public void keyReleased(int keyCode) {
		// -1 is never a valid game-action, so applyGameAction falls through to its default branch
		// and resets progress.
		lastKeyCode = -1;
		gameAction = -1;
	}

	/**
	 * Translate the hardware key code to a Canvas game-action.
	 * Key code -11 clears the game-action; key code -12 on screen 0
	 * pauses the application and goes back.
	 */
	public void handleKey(int keyCode) {
		// Key code -11 clears the game-action
		if (keyCode == -11) {
			gameAction = -1;
			return;
		}

		// Look up the game-action corresponding to this key code
		gameAction = getGameAction(keyCode);
		lastKeyCode = keyCode;

		if (EditorEngine.currentScreen == 0) {
			// On screen 0, key code -12 pauses the application and goes back, but only after the
			// game-action has been recorded.
			if (lastKeyCode == -12) {
				app.pause();
				EditorEngine.midlet.showExitConfirm();
			}
		}
	}

	/**
	 * Draw the preview icon at the bottom of the photo area.
	 * Uses a clip region covering only the photo area.
	 *
	 * @param g  Graphics context
	 */
	void drawPhotoPreview(Graphics g) {
		// Set clip to the photo display area (width and height swap with normalView mode)
		if (app.normalView) {
			g.setClip(app.session.originX, app.session.originY,
					(short) (app.session.width / app.session.scale),
					(short) (app.session.height / app.session.scale));

			// Draw the icon at the bottom of the photo or of the screen, whichever is higher
			if (app.session.height / app.session.scale < EditorEngine.THUMB_MAX_HEIGHT) {
				g.drawImage(app.palette1Icon, app.session.originX,
						app.session.originY + (int) (app.session.height / app.session.scale - app.palette1Icon.getHeight()),
						Graphics.TOP | Graphics.LEFT);
			} else {
				g.drawImage(app.palette1Icon, app.session.originX,
						EditorEngine.THUMB_MAX_HEIGHT - app.palette1Icon.getHeight(),
						Graphics.TOP | Graphics.LEFT);
			}
		} else {
			g.setClip(app.session.originX, app.session.originY,
					(short) (app.session.height / app.session.scale),
					(short) (app.session.width / app.session.scale));

			if (app.session.width / app.session.scale < EditorEngine.THUMB_MAX_HEIGHT) {
				g.drawImage(app.palette1Icon, app.session.originX,
						app.session.originY + (int) (app.session.width / app.session.scale - app.palette1Icon.getHeight()),
						Graphics.TOP | Graphics.LEFT);
			} else {
				g.drawImage(app.palette1Icon, app.session.originX,
						EditorEngine.THUMB_MAX_HEIGHT - app.palette1Icon.getHeight(),
						Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	/**
	 * Load a page of up to nine thumbnails into the preview image.
	 * Files with a type icon get the matching fixed thumbnail; other files
	 * are loaded from disk.
	 *
	 * @param pageStart      Index of the first thumbnail on this page
	 * @param selectedIndex  Index of the selected cell
	 * @return true if the page loaded successfully
	 */
	public boolean loadThumbnailPage(int pageStart, int selectedIndex) {
		boolean success = true;

		try {
			// Calculate cell dimensions for the 3x3 thumbnail grid
			int cellWidth = (EditorEngine.THUMB_MAX_WIDTH - 3 * 7) / 3;
			int cellHeight = (EditorEngine.THUMB_MAX_HEIGHT - 3 * 7) / 3;

			// Position of the selected cell (not used further)
			int currentCol, currentRow;
			currentCol = ((selectedIndex) % 9) % 3 * (cellWidth + 4) + 2;
			currentRow = ((selectedIndex) % 9) / 3 * (cellHeight + 4) + 2;

			// The result of this line is not read later in the method.
			int gridIndex = (pageStart % 9);

			// Starting pixel position for drawing
			int drawCol = 7;
			int drawRow = 4;

			// If the menu background is available, use it; otherwise fill white
			if (app.menuBackground != null) {
				app.session.previewImage.getGraphics().drawImage(app.menuBackground, 0,
						app.viewOffsetY - 18, Graphics.TOP | Graphics.LEFT);
			} else {
				app.offscreenGraphics = app.session.previewImage.getGraphics();
				app.offscreenGraphics.setColor(255, 255, 255);
				app.offscreenGraphics.fillRect(0, (-1) * app.viewOffsetY, getWidth(), getHeight());
			}

			// Draw the placeholder icon into each used cell
			for (int p = 0; p < (pageStart + 9 > app.browser.fileNames.length ? app.browser.fileNames.length - pageStart : 9); p++) {
				app.session.previewImage.getGraphics().drawImage(app.prevIcon, drawCol + 2, drawRow + 2, Graphics.TOP | Graphics.LEFT);

				// Advance column position; wrap to next row after 3 columns
				drawCol = drawCol + 2 * cellWidth > EditorEngine.THUMB_MAX_WIDTH ? 7 : drawCol + cellWidth + 4;
				drawRow = (drawCol == 7) ? drawRow + cellHeight + 4 : drawRow;
			}

			// ---- Load actual thumbnails for this page ----
			Image thumbnail = null;
			drawCol = 7;
			drawRow = 4;

			for (int p = pageStart; p < (pageStart + 9 > app.browser.fileNames.length ? app.browser.fileNames.length : pageStart + 9); p++) {

				// Select the appropriate thumbnail image based on file type icon
				if (app.browser.fileIcons[p] == app.nullIcon)
					thumbnail = app.nullThumb;
				else if (app.browser.fileIcons[p] == app.folderIcon)
					thumbnail = app.folderThumb;
				else if (app.browser.fileIcons[p] == app.mmcIcon)
					thumbnail = app.mmcThumb;
				else if (app.browser.fileIcons[p] == app.ffsIcon)
					thumbnail = app.ffsThumb;
				else if (app.browser.fileIcons[p] == app.amrIcon)
					thumbnail = app.amrThumb;
				else {
					// Otherwise, attempt to load the actual file thumbnail
					try {
						// The thumbnail is scaled to the cell size. Any failure to load falls back
						// to the null thumbnail, so one bad file does not end the page.
						thumbnail = com.siemens.mp.lcdui.Image.createImageFromFile(app.browser.getRelativePath() + app.browser.fileNames[p], cellWidth, cellHeight);
					} catch (Exception thumbEx) {
						// If the thumbnail fails to load, use the NULL placeholder
						thumbnail = app.nullThumb;
					}
				}

				// Erase the cell before drawing
				if (app.menuBackground != null) {
					// The cell is restored from the matching region of the menu background. The
					// +18 matches the -18 offset used when the whole background was drawn.
					app.session.previewImage.getGraphics().drawRegion(app.menuBackground, drawCol + 2,
							app.viewOffsetY + drawRow + 2 + 18, app.prevIcon.getWidth(), app.prevIcon.getHeight(), 0, drawCol + 2,
							drawRow + 2, Graphics.TOP | Graphics.LEFT);
				} else {
					app.offscreenGraphics = app.session.previewImage.getGraphics();
					app.offscreenGraphics.setColor(255, 255, 255);
					app.offscreenGraphics.fillRect(drawCol + 2, app.viewOffsetY + drawRow + 2, app.prevIcon.getWidth(), app.prevIcon.getHeight());
				}

				// Draw the loaded thumbnail into its grid cell
				app.session.previewImage.getGraphics().drawImage(thumbnail, drawCol, drawRow, Graphics.TOP | Graphics.LEFT);

				// Advance column / row position
				drawCol = drawCol + 2 * cellWidth > EditorEngine.THUMB_MAX_WIDTH ? 7 : drawCol + cellWidth + 4;
				drawRow = (drawCol == 7) ? drawRow + cellHeight + 4 : drawRow;

				// Yield to allow other threads to run
				Thread.yield();
			}

			// Remember which page was last drawn
			app.lastMenuPage = pageStart;
			// Setting this flag lets screen 832 redraw the selection only when the cursor moves,
			// instead of on every paint.
			imagesLoaded = true;
			// The loaded images are no longer referenced once they have been drawn into
			// previewImage, so a collection is requested to free them.
			System.gc();
		} catch (Exception e) {
			success = false;
		}

		return success;
	}

	/**
	 * Draw the splash screen: the about image centred on a white background
	 * with a version label below it.
	 */
	void drawSplashScreen(Graphics g) throws Exception {
		int labelY = 0;
		try
		{
			// Place the label halfway between the image bottom and the screen bottom
			int startY = ((getHeight() / 2) - (app.aboutImage.getHeight() / 2)) / 2;
			labelY = startY + (getHeight() / 2 + app.aboutImage.getHeight() / 2 - 5);

			// Clear background to white and draw the splash artwork centred
			fillBackground(g, 0xffffff);
			g.drawImage(app.aboutImage, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);

			// Draw the version string
			g.setColor(0, 0, 0);
			g.setFont(app.smallFont);
			g.drawString("Ver. " + app.dialogTitle, getWidth() / 2, labelY, Graphics.HCENTER | Graphics.BASELINE);

			g.setFont(app.titleFont);
		}
		catch (Exception e)
		{
			throw e;
		}
	}

	/**
	 * System callback: the canvas has become visible.
	 * Resets the thumbnail loaded flag so the grid is redrawn on the next paint.
	 */
	protected void showNotify() {
		// The grid is marked not loaded so that screen 832 paints fully after the canvas becomes
		// visible again.
		imagesLoaded = false;
		visible = true;
	}

	/**
	 * System callback: the canvas has become hidden.
	 */
	protected void hideNotify() {
		visible = false;
	}
}
