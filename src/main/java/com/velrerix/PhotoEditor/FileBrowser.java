package com.velrerix.PhotoEditor;

import com.siemens.mp.io.file.FileConnection;
import com.siemens.mp.io.file.FileSystemRegistry;
import com.siemens.mp.lcdui.Command;
import com.velrerix.Framework.utils.TextLoader;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public class FileBrowser implements CommandListener {

	private final PhotoEditorCanvas canvas;
	private final EditorEngine controller;

	// variables
	public String rootPath;
	private String memoryCardPath;
	private String phonePicturesPath;
	public String ringtonePath;
	public String framesPath;
	public String iconsPath;
	public String blueboxPath;
	private String startPath;
	private String rootDrive;
	public String[] fileNames;
	public Image[] fileIcons;
	private String rootTitle;
	private int entryCount;
	private static String extensions[] = {"jpg", "png", "bmp", "gif", "amr"};
	private FileConnection currentDir;
    private boolean memoryCardPresent;
    private InputStream inputStream;
    public byte imageType = 5;
    public byte[] headerBuffer = new byte[45];
    private final byte gif87Signature[] = new byte[] {0x46, 0x38, 0x37, 0x61};
    private final byte gif89Signature[] = new byte[] {0x46, 0x38, 0x39, 0x61};
    private final byte pngSignature[] = new byte[] {0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A};

    public List fileList;
	public Command cancelCommand;
	public Command thumbnailsCommand;
	public Command confirmCommand;
	public Command folderCommand;
	public Command listViewCommand;
	public Command openCommand;
	
	// constructor
	public FileBrowser(EditorEngine controller,
			PhotoEditorCanvas canvas) throws Exception {
		this.controller = controller;
		this.canvas = canvas;
		fileList = new List("",List.IMPLICIT );
		fileList.setCommandListener(this);
		initialize();
	}

	// initialize
	private void initialize() throws Exception {
		try {
			com.siemens.mp.lcdui.Displayable.setHeadlineIcon(fileList, controller.appIcon);
			thumbnailsCommand = new Command(TextLoader.getText(5), Command.SCREEN, 2,
					controller.loadCenterIcon(3));
			cancelCommand = new Command("", null, Command.BACK, 24);
			confirmCommand = new Command(TextLoader.getText(73), null, Command.SCREEN, 1,
					controller.loadCenterIcon(1));
			folderCommand = new Command(TextLoader.getText(87), null, Command.SCREEN, 1, controller
					.loadCenterIcon(1));
			listViewCommand = new Command(TextLoader.getText(4), null, Command.SCREEN, 1,
					controller.loadCenterIcon(3));
			openCommand = new Command(TextLoader.getText(3), null, Command.SCREEN, 2,
					controller.loadCenterIcon(3));
			currentDir = (FileConnection) Connector.open("file:///0:/Pictures/");

			rootTitle = TextLoader.getText(1);
			memoryCardPath = "file:///4:/Pictures/";
			phonePicturesPath = "file:///" + System.getProperty("com.siemens.mp.systemfolder.pictures");
			phonePicturesPath = phonePicturesPath.endsWith("/") ? phonePicturesPath : phonePicturesPath + "/";
			// Every system folder falls back to a known location when the property path does not
			// exist, so later code can rely on these fields never pointing at a missing folder.
			if (!directoryExists(phonePicturesPath)) {
				phonePicturesPath = "file:///0:/";
			}
			ringtonePath = "file:///" + System.getProperty("com.siemens.mp.systemfolder.ringingtone");
			ringtonePath = ringtonePath.endsWith("/") ? ringtonePath : ringtonePath + "/";
			if (!directoryExists(ringtonePath)) {
				ringtonePath = "file:///0:/";
			}
			framesPath = "file:///" + System.getProperty("com.siemens.mp.systemfolder.pictures.frames");
			framesPath = framesPath.endsWith("/") ? framesPath : framesPath + "/";
			if (!directoryExists(framesPath)) {
				// Frames are looked for in the property folder, then in "Frames/" under the phone
				// pictures folder, then in the pictures folder itself; default frame files are
				// only written in the first two cases.
				framesPath = phonePicturesPath + "Frames/";
				if (!directoryExists(framesPath)) {
					framesPath = phonePicturesPath;
				} else {   // need to ensure defaults exist
					FileConnection fc = null;
					try {
						// Any failure while creating the default frames is swallowed so startup
						// carries on without them.
						fc = (FileConnection) Connector.open(framesPath+"frame_pre_0.bmp");
						if (!fc.exists()) {
							Image img = Image.createImage("/res/frame_pre_0.png");
							com.siemens.mp.lcdui.Image.writeImageToFile(img, toRelativePath(framesPath)+"frame_pre_0.bmp", 1);
						}
						fc.close();
						fc = (FileConnection) Connector.open(framesPath+"frame_pre_1.bmp");
						if (!fc.exists()) {
							Image img = Image.createImage("/res/frame_pre_1.png");
							com.siemens.mp.lcdui.Image.writeImageToFile(img, toRelativePath(framesPath)+"frame_pre_1.bmp", 1);
						}
						fc.close();
					} catch (Exception e) {
					}
				}
			} else {   // need to ensure defaults exist
				FileConnection fc = null;
				try {
					fc = (FileConnection) Connector.open(framesPath+"frame_pre_0.bmp");
					if (!fc.exists()) {
						Image img = Image.createImage("/res/frame_pre_0.png");
						com.siemens.mp.lcdui.Image.writeImageToFile(img, toRelativePath(framesPath)+"frame_pre_0.bmp", 1);
					}
					fc.close();
					fc = (FileConnection) Connector.open(framesPath+"frame_pre_1.bmp");
					if (!fc.exists()) {
						Image img = Image.createImage("/res/frame_pre_1.png");
						com.siemens.mp.lcdui.Image.writeImageToFile(img, toRelativePath(framesPath)+"frame_pre_1.bmp", 1);
					}
					fc.close();
				} catch (Exception e) {
				}
			}
			
			// Both default frame paths are kept drive-relative because writeImageToFile above is
			// given the same relative form.
			controller.framePreview0Path = toRelativePath(framesPath)+"frame_pre_0.bmp";
			controller.framePreview1Path = toRelativePath(framesPath)+"frame_pre_1.bmp";
			
			iconsPath = "file:///" + System.getProperty("com.siemens.mp.systemfolder.pictures.icons");
			iconsPath = iconsPath.endsWith("/") ? iconsPath : iconsPath + "/";
			if (!directoryExists(iconsPath)) {
				iconsPath = phonePicturesPath + "Icons/";
				if (!directoryExists(iconsPath)) {
					iconsPath = phonePicturesPath;
				}
			}
			
			blueboxPath = phonePicturesPath + "Bluebox/";
			if (!directoryExists(blueboxPath)) {
				blueboxPath = phonePicturesPath;
			}
			
			// The memory card counts as present only if the registry lists the exact root "4:/";
			// this is read once, so later removal is checked separately by isMemoryCardAvailable.
			Enumeration roots = FileSystemRegistry.listRoots();
			while(roots.hasMoreElements()) {
				Object root = roots.nextElement();
				if (root.toString().equals("4:/"))
					memoryCardPresent = true;
			}

			// The browser always starts on the phone drive, so root and start paths resolve to
			// phonePicturesPath.
			setRootDrive("0:/");
			updateRootPath();
			updateStartPath();

		} catch (Exception e) {
			throw e; 
		}
	}

	private void setRootDrive(String newRoot) {
		rootDrive = newRoot;
	}

	//returns current root drive
	public String getRootDrive() {
		return rootDrive;
	}

	//repopulates file browser
	public boolean refreshDirectory() {
		boolean result = true;
		
		try {
			// The directory listing is read twice, once to size the arrays and once to fill them;
			// both reads must return the same entries or loadEntries runs short or leaves extra
			// entries.
			if (currentDir.exists() && currentDir.isDirectory()) {
				countEntries(currentDir.list());
				loadEntries(currentDir.list());
				populateList(rootTitle, fileNames, fileIcons);
			} else {
				result = false;
			}
		} catch (Exception e) {
			result = false;
		}
		
		return result;
	}

	//adds files to browser
	private void populateList(String title, String[] names,
			Image[] images) {

        try {
        	String name = currentDir.getName();
        	// Removes the trailing '/' from the directory name for the title; an empty name stays
        	// empty.
        	String dirName = name.substring(0,(name.length() > 0) ? name.length() - 1 : 0);
        	fileList.deleteAll();
        	// The title set here is replaced at once by the directory name on the next line.
        	fileList.setTitle(title);
        	fileList.setTitle(dirName);
        	for (int i=0; i < names.length; i++) {
	            // Directory entries end in '/'; it is stripped for display, which also changes the
	            // stored fileNames entry, so later lookups use the bare name.
	            if (names[i].endsWith("/"))
	                 names[i] = names[i].substring(0, names[i].lastIndexOf('/'));
	            if (images != null)
	            	fileList.append(names[i], images[i]);
	            else
	            	fileList.append(names[i], null);
        	}
        	
        } catch (Exception e) {}
	}

    //loads file list binding each entry to its appropriate icon
	private void loadEntries(Enumeration entries) throws Exception {
		int rootEntryAdjust = 0;

		try {
			// At either drive's pictures root an extra first row is added that switches to the
			// other drive, so indexes of real entries shift by one there.
			if (isMemoryCardPresent() && (getFullPath().equals(memoryCardPath) || getFullPath().equals(phonePicturesPath))) {
				entryCount = entryCount + 1;
				rootEntryAdjust = 1;
			}

			fileIcons = new Image[entryCount];
			fileNames = new String[entryCount];

			if (rootEntryAdjust != 0) {
				// On the memory card the extra row leads to the phone (text 183); on the phone it
				// leads to the card (text 181). handleSelect matches these same texts.
				if (getRootDrive().equals("4:/")) {
					fileNames[0] = TextLoader.getText(183);
					fileIcons[0] = controller.ffsIcon;
				} else {
					fileNames[0] = TextLoader.getText(181);
					fileIcons[0] = controller.mmcIcon;
				}
			}

			for(int i = (rootEntryAdjust != 0 ? 1 : 0);i < entryCount;i++) {
				fileNames[i] = entries.nextElement().toString();
				setIconForEntry(fileNames[i],i);
			}
			// Settings "Sort by: Type" (sortOrder 1) groups the entries below the drive row.
			if (controller.sortOrder != 0) sortByType(rootEntryAdjust);
		} catch (Exception e) {
			throw e;
		}
	}

	//groups entries by icon: folders, jpg, bmp, gif, png, others (swapping name and icon together)
	private void sortByType(int sorted) {
		Image[] order = {controller.folderIcon, controller.jpgIcon, controller.bmpIcon,
				controller.gifIcon, controller.pngIcon, controller.nullIcon};
		for (int t = 0; t < order.length; t++) {
			for (int i = sorted; i < fileIcons.length; i++) {
				if (fileIcons[i] == order[t]) {
					String name = fileNames[i];
					Image icon = fileIcons[i];
					fileNames[i] = fileNames[sorted];
					fileIcons[i] = fileIcons[sorted];
					fileNames[sorted] = name;
					fileIcons[sorted] = icon;
					sorted++;
				}
			}
		}
	}

    //sets the icon for an entry
	private void setIconForEntry(String entry,int index)
			throws Exception {
		String extension;
		try {
			// Names with an extension get their icon only from that extension; only names without
			// a dot are opened to test whether they are folders.
			if (entry.lastIndexOf('.') != -1) {
				extension = entry.substring(entry.lastIndexOf('.') + 1).toLowerCase();
				if (extension.equals(extensions[0])) {
					fileIcons[index] = controller.jpgIcon;
				} else if (extension.equals(extensions[1])) {
					fileIcons[index] = controller.pngIcon;
				} else if (extension.equals(extensions[2])) {
					fileIcons[index] = controller.bmpIcon;
				} else if (extension.equals(extensions[3])) {
					fileIcons[index] = controller.gifIcon;
				} else if (extension.equals(extensions[4])) {
					fileIcons[index] = controller.amrIcon;
				} else
					fileIcons[index] = controller.nullIcon;

			} else {
				FileConnection fc = (FileConnection) Connector.open(getFullPath() + entry);
				if (fc.isDirectory())
					fileIcons[index] = controller.folderIcon;
				else
					fileIcons[index] = controller.nullIcon;
				fc.close();
			}
		} catch (Exception e) {
			throw e;
		}
	}

	public boolean isImageFile(FileConnection fc) {
		int sig1;
		int sig2;

		try {
			/***********************************************************************
			 * Check the file header to determine the file type. This
			 * will insure file validity when this function returns. Even if
			 * further processing on the file fails (i.e. the dimensions are
			 * invalid), the function will still return a valid value.
			 **********************************************************************/
			inputStream = fc.openInputStream();
			imageType = 5;

			/******************************************************************
			 * The first step is to read the first two bytes of the file to
			 * determine the image type.
			 ******************************************************************/
			if (inputStream.read(headerBuffer, 0, 2) != 2)
				return false;

			// Masking with 0xFF turns the signed bytes into 0..255 so they can be compared with
			// values such as 0x89.
			sig1 = headerBuffer[0] & 0xFF;
			sig2 = headerBuffer[1] & 0xFF;

			/******************************************************************
			 * GIF 87a/89a files -- The file is assumed to be a GIF file if
			 * the first two bytes are 'GI', otherwise the file is not a GIF
			 * file. The next four bytes will be the GIF signature. These
			 * four bytes are processed to determine the actual version of
			 * the file. The next step is to read the image dimensions from
			 * the remainder of the header.
			 ******************************************************************/
			if (sig1 == 0x47 && sig2 == 0x49) {
				// file starts with "GI" so check for the proper GIF sig
				readGifHeader();
				// imageType is reset before each check, so only this file's header can set it.
				if (imageType == 1) {
					return true;
				} else {
					return false;
				}
			}

			/******************************************************************
			 * PNG files -- The File is assumed to be a PNG file if the first
			 * two bytes are a \211 and x50, otherwise the file is not a PNG
			 * file. The next six bytes will be the PNG signature. If correct
			 * the remainder of the header will contain the PNG image
			 * dimensions
			 ******************************************************************/
			else if (sig1 == 0x89 && sig2 == 0x50) {
				readPngHeader();
				if (imageType == 2) {
					return true;
				} else {
					return false;
				}

			}

			/******************************************************************
			 * JPG files -- The file is assumed to be a JPG file if the first
			 * two bytes are 0xFF 0xD8, otherwise the file is not a JPG file.
			 * If 0xFFD8 is seen, then the next 2 bytes are processed to
			 * determine if they are a valid JPG marker. If not, then this
			 * isn't a valid JPG file. If they are valid JPG markers, then
			 * until a marker of 0xFFC0 - 0xFFCF is seen, the marker along
			 * with it's length are read and the marker skipped. Once the
			 * marker 0xFFC0 - 0xFFCF is encountered, it's length is ignored,
			 * the image dimensions are read and the header processing is
			 * complete
			 ******************************************************************/
			else if (sig1 == 0xFF && sig2 == 0xD8) {
				readJpegHeader();
				if (imageType == 0) {
					return true;
				} else {
					return false;
				}

			}

			/******************************************************************
			 * BMP files -- The file is assumed to be a BMP file if the first
			 * two bytes are 'BM', otherwise, the file is not a BMP file. The
			 * rest of the header contains the image dimensions.
			 ******************************************************************/
			else if (sig1 == 0x42 && sig2 == 0x4D) {
				readBmpHeader();
				if (imageType == 3) {
					return true;
				} else {
					return false;
				}
			}
			/******************************************************************
			 * No valid file format could be determined based on the initial
			 * marker. It's assumed that this is an invalid file.
			 ******************************************************************/
			else
				return false;

		} catch (Exception e) {
			return false;
		} finally {
			try {
				// Runs on every return path; if openInputStream failed, inputStream may be null or
				// from an earlier call.
				if (inputStream != null)
					inputStream.close();
			} catch (IOException ignored) {
			}
		}
	}

    //returns total number of entries for the directory
	private void countEntries(Enumeration entries) {
		entryCount = 0;
		while (entries.hasMoreElements()) {
			entries.nextElement();
			entryCount += 1;
		}
	}

	//returns true if memory card exists
	//otherwise returns false
	public boolean isMemoryCardPresent()
	{
		return memoryCardPresent;
	}
	
	//updates the path the browser starts from
	public void updateStartPath() {
		if (getRootDrive().equals("0:/")) {
			startPath = phonePicturesPath;
		} else {
			startPath = memoryCardPath;
		}
	}

	public void resetToBluebox() throws Exception {
		try {
			FileConnection fc = (FileConnection) Connector.open(blueboxPath);
			if (fc.exists()) {			
				openDirectory(controller.browser.blueboxPath);
				setRootDrive("0:/");
			} else {
				openDirectory(controller.browser.rootPath);
			}
			fc.close();
			updateRootPath();
		} catch (Exception e) {}
	}
	
	//updates the path that represents the root folder of the current drive
	private void updateRootPath() {
		if (getRootDrive().equals("0:/")) {
			rootPath = phonePicturesPath;
		} else {
			rootPath = memoryCardPath;
		}
	}
	
	// checks if directory exists
	private boolean directoryExists(String path) throws Exception {
		// This replaces currentDir, so each call during initialize moves the browser; setRootDrive
		// and the path updates at the end fix the final state.
		openDirectory(path);
		if (currentDir.exists()) {
			return true;
		}
		return false;
	}
	
	//changes current directory
	public boolean changeDirectory(String newDir) {
		boolean result = true;

		try {
			String path = "file:///" + newDir.replace('\\', '/');
			openDirectory(path);
			// Entering any path on drive 4 switches the root drive to the card; a move back to
			// drive 0 does not switch it back here.
			if (path.indexOf("4:/") != -1) {
				setRootDrive("4:/");
				updateRootPath();
			}
		} catch (Exception e) {
			result = false;
		}
		return result;
	}

	//opens file at filePath
	public void openDirectory(String filePath) throws Exception {
		try {
			// The old connection is closed before the new one opens; if the open fails, currentDir
			// is left as a closed connection.
			currentDir.close();
			currentDir = (FileConnection) Connector.open(filePath);
		} catch (Exception e) {
			throw e;
        }
	}

	public String getFullPath() {
		return "file://" + currentDir.getPath() + currentDir.getName();
	
	}

	// returns the path of the current directory starting at its drive
	public String getRelativePath() {

		String fullPath = getFullPath();
		
		// Picks the drive prefix by searching for "0:/" first, then "4:/"; a path holding neither
		// gives index -1 and substring throws.
		return fullPath.substring((fullPath.indexOf("0:/") == -1) ? fullPath.indexOf("4:/")
				: fullPath.indexOf("0:/"));
	
	}

	// converts a full path to a relative path
	public String toRelativePath(String fullPath) {

		return fullPath.substring((fullPath.indexOf("0:/") == -1) ? fullPath.indexOf("4:/")
				: fullPath.indexOf("0:/"));

	}
	
	//returns the name of the current directory
	public String getCurrentName() {
		
		String fullPath = getFullPath();
		return fullPath.substring(fullPath.lastIndexOf('/') + 1,fullPath.length());
	}
	
	//switch to the mmc folder
	private boolean switchToMemoryCard() {
		FileConnection check = null;
		boolean retVal = true;

		try {
			check = (FileConnection) Connector.open(memoryCardPath);
			if (!check.exists()) {
				// If the card has no Pictures folder, the card root is used from now on as its
				// start and root path.
				memoryCardPath = "file:///4:/";
			}
			check.close();
			setRootDrive("4:/");
			updateRootPath();
			openDirectory(memoryCardPath);
		} catch (Exception e) {
			retVal = false;
		}
		
		return retVal;
	}

	
	//switch to the ffs folder
	private boolean switchToPhone() {
		boolean retVal = true;

		try {
			setRootDrive("0:/");
			updateRootPath();
			openDirectory(phonePicturesPath);
		} catch (Exception e) {
			retVal = false;
		}
		
		return retVal;
	}
	
	//checks to see if the memory card is accessible
	public boolean isMemoryCardAvailable() {
		boolean retVal = true;
		FileConnection check = null;

		try {
			check = (FileConnection) Connector.open("file:///4:/");
			if (!check.exists()) {
				retVal = false;
			}
			check.close();
		} catch (Exception e) {
			retVal = false;
		}

		return retVal;
	
	}

	//process action for selected list item
	//returns current page or error code
	public short handleSelect() {

		int pageCode = -1;
		// The index comes from the list widget, so fileNames must match the rows shown; an empty
		// list gives -1 and an exception outside the try.
		String selectedFile = fileNames[fileList.getSelectedIndex()];


		try {
			// The card can be removed after startup, so availability is tested before each
			// selection and the browser falls back to the phone root.
			if (getRootDrive().equals("4:/") && !isMemoryCardAvailable()) {   // check for unexpected removal of memory card
				// Return values are page or error codes for the caller; 826 means the card could
				// not be reached and -1 means any other failure.
				pageCode = 826;
				setRootDrive("0:/");
				updateRootPath();
				openDirectory(rootPath);
			}

			if (pageCode == -1) {
				if (selectedFile.equals(TextLoader.getText(181))) {
					if (!isMemoryCardAvailable()) {
						pageCode = 826;
						setRootDrive("0:/");
						updateRootPath();
						openDirectory(rootPath);
					} else if (!switchToMemoryCard()) {
							pageCode = 826;
					} else {
							pageCode = 834;
					}
				} else if (selectedFile.equals(TextLoader.getText(183))) {
					switchToPhone();
					pageCode = 834;
				} else {

					FileConnection selectedConn = (FileConnection) Connector.open(getFullPath() + selectedFile);
					if (selectedConn.isDirectory()) {
						pageCode = 834;
						if (!selectedFile.endsWith("/")) {
							selectedFile += "/";
						}

						openDirectory(getFullPath() + selectedFile);
					} else if (controller.getStateCode() == 6) {
						// load resource
						controller.loadFromConnection(selectedConn);
						pageCode = 824;
						restoreCanvas();
					} else if ((fileIcons[fileList.getSelectedIndex()] == controller.nullIcon)
							|| controller.getStateCode() == 7
							|| !isImageFile(selectedConn)) {
						// not a valid image
						if (isAmrFile(selectedConn)) {
							// Here currentDir is moved to the selected file, not a folder;
							// getCurrentFileInfo and handleNavigation then work on that file.
							openDirectory(getFullPath() + selectedFile);
							controller.setOutputName(selectedFile);
							pageCode = 638;
							restoreCanvas();
						} else {
							pageCode = 821;
						}

					} else {
						openDirectory(getFullPath() + selectedFile);
						pageCode = 566;
						restoreCanvas();
					}
					selectedConn.close();
				}
			}
        } catch (Exception e) {
    		pageCode = -1;
        }

        canvas.setCenterKeyIcon(controller.loadCenterIcon(3));
        removeListCommands();
        removeCanvasCommands();

        return ((short)pageCode);
	}

	private boolean isAmrFile(FileConnection selectedConn) {
		boolean retVal = false;

		if (controller.getStateCode() == 7) {
			if (selectedConn.getName().toLowerCase().endsWith("amr")) {
				retVal = true;
			}
		}

		return retVal;
	}

	private void restoreCanvas() {
		canvas.setCommandListener(controller);
		controller.session.refresh();
		removeCanvasCommands();
	}

	public String getFileInfo(FileConnection fc) throws Exception {

		String name = TextLoader.getText(99) + ":" + fc.getName();
		// Size is given in kilobytes as a float, e.g. 1536 bytes shows as 1.5 KB.
		float size = ((float)fc.fileSize() / 1024);

        controller.clearTextBuffer();
        controller.appendText(name);
        controller.appendText("\n");
        controller.appendText(TextLoader.getText(50));
        controller.appendText(": ");
        controller.appendText(Float.toString(size));
        String sizeText = controller.appendText(" KB");
		Date d = new Date(fc.lastModified());
		// Keeps the first 16 characters of Date.toString() as the date text; a shorter string
		// would throw.
		controller.fileDateText = d.toString().substring(0,16);
        controller.clearTextBuffer();
        controller.appendText(sizeText);
        controller.appendText("\n");
        controller.appendText(TextLoader.getText(100));
        controller.appendText(" : ");
        return controller.appendText(controller.fileDateText);
	}
	
	// returns info on current image in browser
	public String getCurrentFileInfo() throws Exception {

		return getFileInfo(currentDir);
	}

	
	//handles navigation key events
	public short handleNavigation(int stateCode) {

		int pageCode = -1;
		String fullPath = getFullPath();

		try {
            // At a drive root, a ringtone folder or the phone pictures folder, "back" leaves the
            // browser and the state code chooses the next page code; elsewhere it goes up one
            // folder.
            if (fullPath.equals(memoryCardPath) || fullPath.equals(phonePicturesPath) || fullPath.equals(ringtonePath)) {
            	switch (stateCode) {
            		case 1:
            			pageCode = 822;break;
            		case 2:
            			pageCode = 823;break;
            		case 3:
            		case 4:
            		case 5:
            			controller.insertingPicture = controller.insertingClipArt = controller.insertingFrame = false;pageCode = 38;break;
            		case 6:
            			pageCode = 824;break;
            		case 7:
            			pageCode = 638;break;
            		default:
            			pageCode = 158;
            	}
            	restoreCanvas();
            } else {
            	if (currentDir.isDirectory()) {
            		int pathEnd = fullPath.lastIndexOf('/');
            		String parentDir = fullPath.substring(0, pathEnd);
            		pathEnd = parentDir.lastIndexOf('/');
            		// openDirectory closes the old connection before the parent folder opens.
            		openDirectory(parentDir.substring(0, pathEnd+1));
            		
            	} else {
            		openDirectory(fullPath.substring(0, fullPath.lastIndexOf('/') + 1));
            	}
            	pageCode = 834;
            	
            }

        } catch (Exception e) {
        	pageCode = -1;
        }

        canvas.setCenterKeyIcon(controller
				.loadCenterIcon(3));
        removeListCommands();
        removeCanvasCommands();
        return ((short)pageCode);
	}

	public void addCanvasCommands() {
		if (controller.getStateCode() == 7) {
	        canvas.addCommand(confirmCommand);
		} else if (controller.getStateCode() == 6) {
			canvas.addCommand(folderCommand);
		} else {
			canvas.addCommand(openCommand);
		}

        canvas.addCommand(cancelCommand);
        canvas.addCommand(listViewCommand);
        canvas.setCenterKeyIcon(controller.loadCenterIcon(1));
        canvas.setCommandListener(this);
	}

	public void addListCommands() {
		removeListCommands();
		if (controller.getStateCode() == 7) {
			fileList.addCommand(confirmCommand);
		} else if (controller.getStateCode() == 6) {
			fileList.addCommand(folderCommand);
		}
		fileList.addCommand(cancelCommand);
		fileList.addCommand(thumbnailsCommand);
	}

	private void removeListCommands() {
		fileList.removeCommand(confirmCommand);
		fileList.removeCommand(folderCommand);
	}
	
	private void removeCanvasCommands() {
		canvas.removeCommand(openCommand);
		canvas.removeCommand(cancelCommand);
		canvas.removeCommand(listViewCommand);
		canvas.removeCommand(folderCommand);
		canvas.removeCommand(confirmCommand);
	}
     
    public void handleState () {
    	switch (controller.getStateCode()) {
    	case 0:
    		controller.removeEditorCommands();
    		break;
    	case 1:
    		controller.removeRecordCommands();
    		break;
    	case 2:
    		controller.removeListCommands();
    		break;
    	case 3:
    	case 4:
    	case 5:
    	case 6:
    	case 7:
    		controller.removeEditorCommands();
    		if (controller.blueboxMode) {
    			controller.removeRecordCommands();
    		} else if (controller.morphMode) {
    			controller.removeListCommands();
    		}
    		break;
    	}
    }

    private void readBmpHeader() throws Exception {

        // read the bitmap image dimensions
        if (inputStream.read(headerBuffer, 0, 44) != 44)
            return;

        // the next 4 bytes are the width
        controller.pageX = controller.pictureWidth = readIntLittleEndian(headerBuffer, 16);

        // the next 4 bytes are the height
        controller.pageY = controller.pictureHeight = readIntLittleEndian(headerBuffer, 20);

        // imageType is only set when both sizes are at least 1; negative heights are therefore
        // rejected.
        if (controller.pictureWidth < 1 || controller.pictureHeight < 1)
            return;

        imageType = 3;
    }
    
    private void readGifHeader() throws Exception {

        // read the version info and width, height and background index
        if (inputStream.read(headerBuffer, 0, 11) != 11)
            return;

        // first four bytes should be a valid GIF version
        if (matchBytes(headerBuffer, 0, gif89Signature, 0, 4)
                || matchBytes(headerBuffer, 0, gif87Signature, 0, 4)) {
            // the next two bytes are the width
            controller.pageX = controller.pictureWidth = readShortLittleEndian(headerBuffer, 4);

            // the next two bytes are the height
            controller.pageY = controller.pictureHeight = readShortLittleEndian(headerBuffer, 6);

            imageType = 1;
        }

    }
    
    private void readJpegHeader() throws Exception {
        // keep reading until either an end-of-file occurs or a marker is found
        while (inputStream.read(headerBuffer, 0, 4) == 4) {

            // Each pass reads a two-byte marker and its two-byte length; the length counts itself,
            // so the body left to skip is length minus 2.
            int marker = readShortBigEndian(headerBuffer, 0);
            int markerLength = readShortBigEndian(headerBuffer, 2);

            // valid JPG markers start with 0xFF then the marker
            if ((marker & 0xFF00) != 0xFF00)
                return;

            // did we find an APP0 block ?
            if (marker == 0xFFE0) {
                // make sure we have enough length to read the block header
                if (markerLength < 14)
                    return;

                // read the next 12 bytes
                if (inputStream.read(headerBuffer, 0, 12) != 12)
                    return;

                // skip remaining block bytes (already read 12)
                skipBytes(markerLength - 14);
            }

            // did we find the start of frame
            else if (marker >= 0xFFC0 && marker <= 0xFFCF && marker != 0xFFC4 && marker != 0xFFC8) {
                // extract the image dimensions
                if (inputStream.read(headerBuffer, 0, 6) != 6)
                    return;

                imageType = 0;

                // extract the image width
                controller.pageX = controller.pictureWidth = readShortBigEndian(headerBuffer, 3);

                // extract the image height
                controller.pageY = controller.pictureHeight = readShortBigEndian(headerBuffer, 1);
                return;
            }

            // not the SOF marker or the APP0 marker so skip this many bytes
            // (already read 4 bytes)
            else
                skipBytes(markerLength - 2);
           
            // help prevent lock out due to excessive looping
            Thread.yield();
        }
    }

    private void readPngHeader() throws Exception {

        // read the next 24 bytes of the header
        if (inputStream.read(headerBuffer, 0, 24) != 24)
            return;

        // make sure we have the PNG signature
        if (!matchBytes(headerBuffer, 0, pngSignature, 0, 6))
            return;

        imageType = 2;

        // extract the width
        controller.pageX = controller.pictureWidth = readIntBigEndian(headerBuffer, 14);

        // extract the height
        controller.pageY = controller.pictureHeight = readIntBigEndian(headerBuffer, 18);
    }
    
    // tests if bytes are matching
    private boolean matchBytes(byte[] a, int aidx, byte[] b, int bidx, int len) {
        while (len-- > 0) {
            if (a[aidx++] != b[bidx++]) {
                return false;
            }
        }
        return true;
    }
    
    // reads an 'integer' from the header buffer as big endian
    private int readIntBigEndian(byte[] buffer, int position) {
        return (((buffer[position] & 0xFF) << 24) | ((buffer[position + 1] & 0xFF) << 16)
                | ((buffer[position + 2] & 0xFF) << 8) | (buffer[position + 3] & 0xFF));
    }

    // reads an 'integer' from the header buffer as little endian
    private int readIntLittleEndian(byte[] buffer, int position) {
        return (((buffer[position + 3] & 0xFF) << 24) | ((buffer[position + 2] & 0xFF) << 16)
                | ((buffer[position + 1] & 0xFF) << 8) | (buffer[position] & 0xFF));
    }

    // reads an 'short' from the header buffer as big endian
    private int readShortBigEndian(byte[] buffer, int position) {
        return (((buffer[position] & 0xFF) << 8) | (buffer[position + 1] & 0xFF));
    }

    // reads an 'short' from the header buffer as little endian
    private int readShortLittleEndian(byte[] buffer, int position) {
        return ((buffer[position] & 0xFF) | (buffer[position + 1] & 0xFF) << 8);
    }

    // skips a specific number of bytes
    private void skipBytes(int count) throws Exception {
        // Skips one byte per read; a count of zero or less skips nothing, and end of file only
        // stops it by the loop count.
        for (int i = 0; i < count; i++)
            inputStream.read(headerBuffer, 0, 1);
    }

    // determines if a name contains an illegal character
    public boolean containsReservedChar(String text)
    {
        final int count = text.length();
        char data[] = new char[count];

        text.getChars(0, count, data, 0);

        for (int i = 0; i < count; i++)
            for (int j = 0; j < EditorEngine.illegalNameChars.length; j++) {
                if (data[i] == EditorEngine.illegalNameChars[j])
                    return true;
            }

        return false;
    }

    // determines if the controller's folder contains an entry with the given name
    public boolean hasEntryNamed(String name) throws Exception
    {
    	Enumeration entries;
		FileConnection fc = null;
    	
		try {

    	controller.clearTextBuffer();
    	controller.appendText("file:///");
    	fc = (FileConnection) Connector.open(controller.appendText(controller.saveFolder));
		entries = fc.list();
		while(entries.hasMoreElements()) {
			if (entries.nextElement().toString().equals(name)) {
				return true;
			}
		}

		} finally {
			// If Connector.open throws, fc is still null and the first error is thrown on.
			if (fc != null)
				fc.close();
		}
		
		return false;
    }
    
	/**
	 * Called by the system to indicate that a command has been invoked on a
	 * particular displayable.
	 * 
	 * @param command
	 *            the Command that was invoked
	 * @param displayable
	 *            the Displayable on which the command was invoked
	 */
	public void commandAction(javax.microedition.lcdui.Command command, Displayable displayable) {
		if (command == openCommand) {
			// Open and confirm do nothing on an empty list; otherwise the remembered menu index is
			// selected before moving on.
			if (fileNames.length > 0) {
				fileList.setSelectedIndex(controller.menuIndex, true);
				EditorEngine.advanceState((short) 833, (short) 832);
			}
		} else if (command == cancelCommand) {
			EditorEngine.advanceState((short) 835, (short) 832);
		} else if (command == listViewCommand) {
			// List view and Thumbnails both go to the same state and differ only in whether the
			// resources are marked ready.
			controller.setThumbnailsOn(false);
			EditorEngine.advanceState((short) 830, (short) 832);
		} else if (command == thumbnailsCommand) {
			controller.setThumbnailsOn(true);
			EditorEngine.advanceState((short) 830, (short) 832);
		} else if (command == confirmCommand) {
			if (fileNames.length > 0) {
				// The grid's cursor is taken over; in the list view the highlighted row stands.
				if (displayable == canvas) fileList.setSelectedIndex(controller.menuIndex, true);
				EditorEngine.advanceState((short) 833, (short) 832);
			}
		} else if (command == folderCommand) {
			restoreCanvas();
			EditorEngine.advanceState((short) 825, (short) 832);
		} else if (command == List.SELECT_COMMAND) {
			// user is finished selecting list menu option

			switch (EditorEngine.currentScreen) {
			case 832:
				EditorEngine.advanceState((short) 833, (short) 832);
				break;
			default:
			}

		}
	}
}
