/*
 * Browses the phone root 0:/ and the card root 4:/ for the editor, showing one folder at a time in
 * an XList and turning selections and soft-key commands into AppController states or into returned
 * short state codes. A single shared FileConnection holds the current folder or file, and every
 * existence check, folder creation and move goes through openConnection, which replaces it;
 * getCurrentUrl always reports whatever was opened last. Showing a folder runs loadFolder, then
 * countEntries, loadEntries with setEntryIcon for each row, an optional sortByType, then
 * populateList, filling the parallel entryNames and entryIcons arrays. Image headers are read to
 * get format and dimensions, and the voice-memo helpers mirror an image's folder below pictures'
 * imagememos folder.
 */
package com.velrerix.PhotoEditor.extended;

import com.siemens.mp.lcdui.Command;
import com.siemens.mp.lcdui.XList;
import com.siemens.mp.lcdui.XListConfig;
import com.siemens.mp.lcdui.XListStateListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemListener;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import com.velrerix.Framework.utils.TextLoader;

public class FileBrowser implements CommandListener, FileSystemListener, XListStateListener {
    /**
     * Stays 5 until a header parser succeeds; the JPEG, GIF, PNG and BMP readers set 0, 1, 2 and
     * 3.
     */
    public byte imageType = 0x5;
    /**
     * Scratch buffer shared by all header reads; each read starts at index 0 and overwrites it,
     * and the largest single read is the 44 bytes of readBmpHeader.
     */
    public byte[] header = new byte[45];
    /**
     * The signatures are compared after the first two file bytes have already been read, so they
     * are matched against file bytes from offset 2 onward.
     */
    private final byte[] gif87Signature = new byte[]{0x46, 0x38, 0x37, 0x61};
    private final byte[] gif89Signature = new byte[]{0x46, 0x38, 0x39, 0x61};
    private final byte[] pngSignature = new byte[]{0x4e, 0x47, 0xd, 0xa, 0x1a, 0xa};
    public String rootDirectory;
    private String cardPicturesUrl;
    public String picturesUrl;
    public String ringtonesUrl;
    public String memosUrl;
    public String framesUrl;
    public String iconsUrl;
    public String blueboxUrl;
    private String homeUrl;
    private String currentRoot;
    /**
     * entryNames and entryIcons are parallel arrays: row i's name and icon share an index, and
     * swapEntries moves both together.
     */
    public String[] entryNames;
    public Image[] entryIcons;
    private String rootTitle;
    /**
     * Counts the folder's items from countEntries, plus any shortcut rows that loadEntries adds at
     * a picture root.
     */
    private int entryCount;
    /**
     * The order matters: setEntryIcon picks an icon by the index of the matching extension.
     */
    private static String[] imageExtensions = {"jpg", "png", "bmp", "gif", "amr"};
    /**
     * The one connection the browser works on; openConnection closes it before replacing it, so it
     * must never be null once initialize has run.
     */
    private FileConnection connection;
    private boolean cardPresent;
    /**
     * Kept in a field so the format parsers can keep reading from the stream readImageHeader
     * opened.
     */
    private InputStream headerStream;
    public XList fileList;
    public Command backCommand;
    public Command thumbnailsCommand;
    public Command chooseCommand;
    public Command saveCommand;
    public Command listViewCommand;
    public Command openCommand;
    public Command viewCommand;
    private final AppController controller;
    private final EditorCanvas canvas;
    /**
     * Filled at the end of initialize and kept up to date for index 0 by rootChanged.
     */
    private boolean[] rootFlags;
    /**
     * pathTail and memoPath are set by buildMemoPath and consumed by createMemoFolders.
     */
    private String pathTail;
    private String memoPath;

    /**
     * Sets up an implicit XList with this object as both its state listener and command listener,
     * then runs initialize; any exception from initialize passes out, so construction fails.
     */
    public FileBrowser(AppController editorController, EditorCanvas editorCanvas) throws Exception {
        controller = editorController;
        canvas = editorCanvas;
        XListConfig config = new XListConfig();
        fileList = new XList("", List.IMPLICIT, config);
        fileList.setXListStateListener(this);
        fileList.setCommandListener(this);
        initialize();
    }

    /**
     * Resolves every working folder, with a fallback for each, seeds the frame previews, creates
     * the memo folder and detects the card, in that order, and finally shows the phone root.
     */
    private void initialize() throws Exception {
        try {
            FileSystemRegistry.addFileSystemListener(this);
            com.siemens.mp.lcdui.Displayable.setHeadlineIcon(fileList, controller.headlineIcon);
            openCommand = new Command("Open", Command.ITEM, 1, controller.getCenterIcon(0x1));
            viewCommand = new Command("View", Command.ITEM, 1, controller.getCenterIcon(0x12));
            thumbnailsCommand = new Command(TextLoader.getText(0x5), Command.SCREEN, 3, controller.getCenterIcon(0x3));
            backCommand = new Command(TextLoader.getText(0xf5), null, Command.BACK, 0);
            chooseCommand = new Command(TextLoader.getText(0x49), null, Command.SCREEN, 3, controller.getCenterIcon(0x1));
            saveCommand = new Command(TextLoader.getText(0x57), null, Command.SCREEN, 3, controller.getCenterIcon(0x1));
            listViewCommand = new Command(TextLoader.getText(0x4), null, Command.SCREEN, 2, controller.getCenterIcon(0x3));
            // Opened before any folderExists call, since openConnection closes the current
            // connection first and needs a non-null one.
            connection = (FileConnection) Connector.open("file:///0:/Pictures/");
            rootTitle = TextLoader.getText(0x1);
            cardPicturesUrl = "file:///4:/Pictures/";
            picturesUrl = "file:///" + System.getProperty("com.siemens.mp.systemfolder.pictures");
            if (picturesUrl.endsWith("/")) {
                picturesUrl = picturesUrl;
            } else {
                picturesUrl = picturesUrl + "/";
            }
            if (!folderExists(picturesUrl)) picturesUrl = "file:///0:/";
            ringtonesUrl = "file:///" + System.getProperty("com.siemens.mp.systemfolder.ringingtone");
            if (ringtonesUrl.endsWith("/")) {
                ringtonesUrl = ringtonesUrl;
            } else {
                ringtonesUrl = ringtonesUrl + "/";
            }
            if (!folderExists(ringtonesUrl)) ringtonesUrl = "file:///0:/";
            framesUrl = "file:///" + System.getProperty("com.siemens.mp.systemfolder.pictures.frames");
            if (framesUrl.endsWith("/")) {
                framesUrl = framesUrl;
            } else {
                framesUrl = framesUrl + "/";
            }
            // Fallback chain: the system frames folder, then 0:/Frames/, then the pictures folder;
            // the preview bitmaps are written only when one of the first two exists.
            if (!folderExists(framesUrl)) {
                framesUrl = "file:///0:/Frames/";
                if (!folderExists(framesUrl)) {
                    framesUrl = picturesUrl;
                } else {
                    try {
                        FileConnection tempConnection = (FileConnection) Connector.open(framesUrl + "frame_pre_0.bmp");
                        if (!tempConnection.exists()) {
                            com.siemens.mp.lcdui.Image.writeImageToFile(Image.createImage("/res/frame_pre_0.png"), toRelativePath(framesUrl) + "frame_pre_0.bmp", 1);
                        }
                        tempConnection.close();
                        tempConnection = (FileConnection) Connector.open(framesUrl + "frame_pre_1.bmp");
                        if (!tempConnection.exists()) {
                            com.siemens.mp.lcdui.Image.writeImageToFile(Image.createImage("/res/frame_pre_1.png"), toRelativePath(framesUrl) + "frame_pre_1.bmp", 1);
                        }
                        tempConnection.close();
                        tempConnection = null;
                    } catch (Exception e) {
                    }
                }
            } else {
                try {
                    FileConnection tempConnection = (FileConnection) Connector.open(framesUrl + "frame_pre_0.bmp");
                    if (!tempConnection.exists()) {
                        com.siemens.mp.lcdui.Image.writeImageToFile(Image.createImage("/res/frame_pre_0.png"), toRelativePath(framesUrl) + "frame_pre_0.bmp", 1);
                    }
                    tempConnection.close();
                    tempConnection = (FileConnection) Connector.open(framesUrl + "frame_pre_1.bmp");
                    if (!tempConnection.exists()) {
                        com.siemens.mp.lcdui.Image.writeImageToFile(Image.createImage("/res/frame_pre_1.png"), toRelativePath(framesUrl) + "frame_pre_1.bmp", 1);
                    }
                    tempConnection.close();
                    tempConnection = null;
                } catch (Exception e) {
                }
            }
            // Both preview paths are set in relative form whether or not the writes above
            // succeeded.
            controller.framePreview0Path = toRelativePath(framesUrl) + "frame_pre_0.bmp";
            controller.framePreview1Path = toRelativePath(framesUrl) + "frame_pre_1.bmp";
            iconsUrl = "file:///" + System.getProperty("com.siemens.mp.systemfolder.pictures.icons");
            if (iconsUrl.endsWith("/")) {
                iconsUrl = iconsUrl;
            } else {
                iconsUrl = iconsUrl + "/";
            }
            // Icons fall back the same way as frames: system folder, then 0:/Icons/, then
            // pictures.
            if (!folderExists(iconsUrl)) {
                iconsUrl = "file:///0:/Icons/";
                if (!folderExists(iconsUrl)) iconsUrl = picturesUrl;
            }
            blueboxUrl = picturesUrl + "Bluebox/";
            if (!folderExists(blueboxUrl)) blueboxUrl = picturesUrl;
            // The memo base folder is always below the pictures folder and is created when absent;
            // memosUrl refers to the same string.
            this.controller.soundRecorder.folder = picturesUrl + "imagememos/";
            if (!folderExists(this.controller.soundRecorder.folder)) createFolder(this.controller.soundRecorder.folder);
            memosUrl = this.controller.soundRecorder.folder;
            {
                // The card counts as present only if the registry lists a root named exactly
                // "4:/".
                Enumeration fileSystems = FileSystemRegistry.listRoots();
                while (fileSystems.hasMoreElements()) {
                    if (fileSystems.nextElement().toString().equals("4:/")) {
                        setCardPresent(true);
                    }
                }
            }
            // setRoot must come before updateDirectory and updateHomeUrl, because both read
            // currentRoot.
            setRoot("0:/");
            updateDirectory();
            updateHomeUrl();
            {
                // rootFlags[0] marks the card/phone shortcut and rootFlags[1] the extra entry.
                // hasCameraEntry currently always returns false.
                rootFlags = new boolean[2];
                if (isCardPresent()) {
                    rootFlags[0] = true;
                }
                if (hasCameraEntry()) {
                    rootFlags[1] = true;
                }
            }
        } catch (Exception e1) {
            // Any failure during setup is passed to the constructor's caller.
            throw e1;
        }
    }

    private void setRoot(String root) {
        currentRoot = root;
    }

    public String getCurrentRoot() {
        return currentRoot;
    }

    /**
     * Returns false without touching the list when the connection is not an existing directory or
     * listing fails.
     */
    public boolean loadFolder() {
        boolean loaded = true;
        try {
            if (connection.exists() && connection.isDirectory()) {
                // list() is called twice because countEntries consumes its enumeration and
                // loadEntries needs a fresh one.
                countEntries(connection.list());
                loadEntries(connection.list());
                populateList(rootTitle, entryNames, entryIcons);
            } else {
                loaded = false;
            }
        } catch (Exception ex) {
            loaded = false;
        }
        return loaded;
    }

    /**
     * Rebuilds the XList from scratch; the title comes from the connection and not from the title
     * parameter, and any exception is swallowed, leaving the list partly filled.
     */
    private void populateList(String title, String[] entries, Image[] icons) {
        try {
            Displayable screen;
            String connectionName = connection.getName();
            String titleText;
            fileList.deleteAll();
            // At a file-system root the connection name is empty, so the title text is chosen by
            // the current root.
            if (connectionName.length() == 0) {
                if (getCurrentRoot().equals("4:/")) {
                    titleText = TextLoader.getText(0xb5);
                } else {
                    titleText = TextLoader.getText(0xb7);
                }
            } else {
                // Drops the trailing slash of a folder name, e.g. "Sub/" gives "Sub".
                titleText = connectionName.substring(0, connectionName.length() - 1);
            }
            fileList.setTitle(titleText);
            // With thumbnails on, the canvas gets the same title, since it shows the same folder.
            screen = !controller.isThumbnailsOn() ? null : canvas;
            if (screen != null) screen.setTitle(titleText);
            {
                int i = 0;
                while (i < entries.length) {
                    // Names are changed in the caller's array, so after this call folder names in
                    // entryNames no longer end with "/".
                    if (entries[i].endsWith("/")) {
                        entries[i] = entries[i].substring(0, entries[i].lastIndexOf('/'));
                    }
                    // A null icon array appends rows without images.
                    if (icons != null) {
                        fileList.append(entries[i], icons[i]);
                    } else {
                        fileList.append(entries[i], null);
                    }
                    i++;
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Builds entryNames and entryIcons for the current folder: shortcut rows first when at a
     * picture root, then one row per enumerated item, in enumeration order until sorted.
     */
    private void loadEntries(Enumeration items) throws Exception {
        try {
            int index = 0;
            {
                // Shortcut rows only appear at the pictures folder of either root; one is added
                // per set rootFlags entry.
                if (getCurrentUrl().equals(cardPicturesUrl) || getCurrentUrl().equals(picturesUrl)) {
                    int i = 0;
                    while (i < rootFlags.length) {
                        if (rootFlags[i]) entryCount++;
                        i++;
                    }
                    if (hasCameraEntry()) {
                        // Dialog code 7 hides the camera row, so its slot is taken back from the
                        // count.
                        if (controller.getDialogCode() == 7) entryCount--;
                    }
                }
                entryIcons = new Image[entryCount];
                entryNames = new String[entryCount];
                if (getCurrentUrl().equals(cardPicturesUrl) || getCurrentUrl().equals(picturesUrl)) {
                    // The shortcut leads to the other root: on 4:/ it gets text 0xb7 and the ffs
                    // icon, otherwise text 0xb5 and the mmc icon; onSelect recognises these rows
                    // by the same texts.
                    if (rootFlags[0]) {
                        if (getCurrentRoot().equals("4:/")) {
                            entryNames[index] = TextLoader.getText(0xb7);
                            entryIcons[index] = controller.ffsIcon;
                        } else {
                            entryNames[index] = TextLoader.getText(0xb5);
                            entryIcons[index] = controller.mmcIcon;
                        }
                        index++;
                    }
                    if (rootFlags[1] && controller.getDialogCode() != 7) {
                        entryNames[index] = TextLoader.getText(0x71);
                        entryIcons[index] = controller.cameraIcon;
                        index++;
                    }
                }
            }
            {
                // Reads exactly entryCount minus index items, which equals the number countEntries
                // counted, so the enumeration is not over-read.
                int i = index;
                while (i < entryCount) {
                    entryNames[i] = items.nextElement().toString();
                    setEntryIcon(entryNames[i], i);
                    i++;
                }
            }
            // Any non-zero sortOrder groups the rows by type.
            if (controller.sortOrder != 0) sortEntries();
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * Chooses a row icon from the text after the last dot, compared in lower case, so "A.JPG" gets
     * the jpg icon; unknown extensions get nullIcon.
     */
    private void setEntryIcon(String entryName, int index) throws Exception {
        try {
            if (entryName.lastIndexOf('.') != -1) {
                String extension = entryName.substring(entryName.lastIndexOf('.') + 1).toLowerCase();
                if (extension.equals(imageExtensions[0])) {
                    entryIcons[index] = controller.jpgIcon;
                } else {
                    if (extension.equals(imageExtensions[1])) {
                        entryIcons[index] = controller.pngIcon;
                    } else {
                        if (extension.equals(imageExtensions[2])) {
                            entryIcons[index] = controller.bmpIcon;
                        } else {
                            if (extension.equals(imageExtensions[3])) {
                                entryIcons[index] = controller.gifIcon;
                            } else {
                                if (extension.equals(imageExtensions[4])) {
                                    entryIcons[index] = controller.amrIcon;
                                } else {
                                    entryIcons[index] = controller.nullIcon;
                                }
                            }
                        }
                    }
                }
            } else {
                FileConnection tempConnection;
                // A name with no dot is opened to check whether it is a directory; this costs one
                // connection per such entry.
                if ((tempConnection = (FileConnection) Connector.open(getCurrentUrl() + entryName)).isDirectory()) {
                    entryIcons[index] = controller.folderImage;
                } else {
                    entryIcons[index] = controller.nullIcon;
                }
                tempConnection.close();
            }
        } catch (Exception ex) {
            throw ex;
        }
    }

    // Detects the image format from its signature and reads its dimensions into the controller.
    public boolean readImageHeader(FileConnection imageFile) {
        boolean success = true;
        try {
            headerStream = imageFile.openInputStream();
            // Reset first so a failed parse cannot leave the type of a previous file.
            imageType = 0x5;
            // The first two bytes pick the parser; each parser continues reading from byte 2 of
            // the same stream.
            if (headerStream.read(header, 0x0, 0x2) != 0x2) {
                success = false;
            } else {
                int byte1 = header[0] & 0xff;
                int byte2 = header[1] & 0xff;
                if (byte1 == 71 && byte2 == 73) {
                    readGifHeader();
                    // The parser must have set its own type code; reaching the parser alone does
                    // not count as success.
                    if (imageType != 1) success = false;
                } else {
                    if (byte1 == 137 && byte2 == 80) {
                        readPngHeader();
                        if (imageType != 2) success = false;
                    } else {
                        if (byte1 == 255 && byte2 == 216) {
                            readJpegHeader();
                            if (imageType != 0) success = false;
                        } else {
                            if (byte1 == 66 && byte2 == 77) {
                                readBmpHeader();
                                if (imageType != 3) success = false;
                            } else {
                                success = false;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            success = false;
        } finally {
            // headerStream stays open when a parser returns early, so it is always closed here. If
            // openInputStream threw, the field still refers to any earlier stream, or is null.
            try {
                if (headerStream != null) headerStream.close();
            } catch (IOException ex) {
            }
        }
        return success;
    }

    /**
     * Consumes the enumeration it is given; it cannot be reused afterwards.
     */
    private void countEntries(Enumeration items) {
        entryCount = 0;
        {
            while (items.hasMoreElements()) {
                items.nextElement();
                entryCount++;
            }
        }
    }

    public boolean isCardPresent() {
        return cardPresent;
    }

    public void setCardPresent(boolean flag) {
        cardPresent = flag;
    }

    public boolean hasCameraEntry() {
        return false;
    }

    /**
     * Points homeUrl at the pictures folder of the current root.
     */
    public void updateHomeUrl() {
        if (getCurrentRoot().equals("0:/")) {
            homeUrl = picturesUrl;
        } else {
            homeUrl = cardPicturesUrl;
        }
    }

    /**
     * Opens the Bluebox folder when it exists and puts the browser on the phone root; otherwise
     * opens the phone pictures folder, leaving currentRoot as it was; errors are ignored.
     */
    public void openBlueboxFolder() throws Exception {
        try {
            FileConnection blueboxFolder = (FileConnection) Connector.open(blueboxUrl);
            if (blueboxFolder.exists()) {
                openConnection(controller.fileBrowser.blueboxUrl);
                setRoot("0:/");
            } else {
                openConnection(controller.fileBrowser.picturesUrl);
            }
            blueboxFolder.close();
            blueboxFolder = null;
            updateDirectory();
        } catch (Exception ex) {
        }
    }

    /**
     * rootDirectory is the pictures folder of the current root; buildMemoPath uses its length to
     * cut the image path.
     */
    private void updateDirectory() {
        if (getCurrentRoot().equals("0:/")) {
            rootDirectory = picturesUrl;
        } else {
            rootDirectory = cardPicturesUrl;
        }
    }

    /**
     * Checks existence by moving the shared connection to the path, so afterwards the browser
     * points there; a null path returns false and leaves the connection alone.
     */
    private boolean folderExists(String path) throws Exception {
        if (path != null) {
            openConnection(path);
            if (connection.exists()) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Also repoints the shared connection; callers test folderExists first, since the folder must
     * not already exist for mkdir.
     */
    private void createFolder(String path) throws Exception {
        openConnection(path);
        connection.mkdir();
    }

    public boolean navigateTo(String targetPath) {
        boolean success = true;
        try {
            String formattedPath = "file:///" + targetPath.replace('\\', '/');
            openConnection(formattedPath);
            if (formattedPath.indexOf("4:/") != -1) {
                setRoot("4:/");
                updateDirectory();
            }
        } catch (Exception e) {
            success = false;
        }
        return success;
    }

    /**
     * Closes the current connection before opening the new one; if the open throws, the exception
     * reaches the caller and the field still holds the closed connection.
     */
    public void openConnection(String path) throws Exception {
        try {
            connection.close();
            connection = (FileConnection) Connector.open(path);
        } catch (Exception e1) {
            throw e1;
        }
    }

    public String getCurrentUrl() {
        return "file://" + connection.getPath() + connection.getName();
    }

    public String getRelativePath() {
        String url = getCurrentUrl();
        return url.substring(url.indexOf("0:/") == -1 ? url.indexOf("4:/") : url.indexOf("0:/"));
    }

    /**
     * Same cut as getRelativePath, applied to any URL.
     */
    public String toRelativePath(String url) {
        return url.substring(url.indexOf("0:/") == -1 ? url.indexOf("4:/") : url.indexOf("0:/"));
    }

    /**
     * Returns the text after the last slash, e.g. "a.jpg"; a folder URL ending in "/" gives an
     * empty string.
     */
    public String getCurrentName() {
        String url = getCurrentUrl();
        return url.substring(url.lastIndexOf('/') + 1, url.length());
    }

    /**
     * Sorts the current rows in place by icon type.
     */
    public void sortEntries() {
        sortByType(entryIcons);
    }

    // Groups entries by icon type (folders, jpg, bmp, gif, png, others), leaving the root shortcuts at the top.
    public void sortByType(Image[] icons) {
        // The first non-shortcut row: 0 away from a picture root, otherwise the number of shortcut
        // rows loadEntries added, e.g. 1 when only the card row is shown.
        int sortIndex = !(getCurrentUrl().equals(cardPicturesUrl) || getCurrentUrl().equals(picturesUrl)) ? 0 : (isCardPresent() && this.hasCameraEntry() && controller.getDialogCode() != 7) ? 2 : (!isCardPresent() && (!this.hasCameraEntry() || controller.getDialogCode() == 7)) ? 0 : 1;
        Image currentIcon = null;
        int limit = icons.length;
        // Passes run in the fixed order folders, jpg, bmp, gif, png, nullIcon, and end early once
        // every row is placed; amr rows belong to no pass and end up after the grouped rows.
        for (int iconIndex = 0; iconIndex < 6 && sortIndex < limit; iconIndex++) {
            switch (iconIndex) {
                case 0:
                    currentIcon = controller.folderImage;
                    break;
                case 1:
                    currentIcon = controller.jpgIcon;
                    break;
                case 2:
                    currentIcon = controller.bmpIcon;
                    break;
                case 3:
                    currentIcon = controller.gifIcon;
                    break;
                case 4:
                    currentIcon = controller.pngIcon;
                    break;
                case 5:
                    currentIcon = controller.nullIcon;
                    break;
                default:
                    break;
            }
            {
                // Same value as the starting sortIndex, so shortcut rows are never scanned or
                // moved.
                int entrySearchStart = !(getCurrentUrl().equals(cardPicturesUrl) || getCurrentUrl().equals(picturesUrl)) ? 0 : (isCardPresent() && this.hasCameraEntry() && controller.getDialogCode() != 7) ? 2 : (!isCardPresent() && (!this.hasCameraEntry() || controller.getDialogCode() == 7)) ? 0 : 1;
                int searchIndex = entrySearchStart;
                // Each match is swapped into the next free slot. For example [a.png, dir, b.jpg]
                // becomes [dir, a.png, b.jpg] on the folder pass, then [dir, b.jpg, a.png] on the
                // jpg pass.
                while (searchIndex < limit) {
                    if (entryIcons[searchIndex] == currentIcon) {
                        swapEntries(entryNames, searchIndex, sortIndex);
                        sortIndex++;
                    }
                    searchIndex++;
                }
            }
        }
        // Clears only the local parameter; entryIcons keeps its array.
        icons = null;
        System.gc();
    }

    /**
     * Swaps the name in the given array and the icon in entryIcons at the same two indices,
     * keeping the parallel arrays aligned.
     */
    public void swapEntries(String[] names, int sourceIndex, int targetIndex) {
        String tempName = null;
        tempName = names[targetIndex];
        Image tempIcon = entryIcons[targetIndex];
        names[targetIndex] = names[sourceIndex];
        entryIcons[targetIndex] = entryIcons[sourceIndex];
        names[sourceIndex] = tempName;
        entryIcons[sourceIndex] = tempIcon;
        tempIcon = null;
        tempName = null;
    }

    /**
     * If the card has no Pictures folder, cardPicturesUrl is changed to the card root for the rest
     * of the run, so later root comparisons use the new value.
     */
    private boolean switchToCard() {
        FileConnection tempConnection = null;
        boolean success = true;
        try {
            if (!(tempConnection = (FileConnection) Connector.open(cardPicturesUrl)).exists()) {
                cardPicturesUrl = "file:///4:/";
            }
            tempConnection.close();
            setRoot("4:/");
            updateDirectory();
            openConnection(cardPicturesUrl);
        } catch (Exception ex) {
            success = false;
        }
        return success;
    }

    /**
     * Returns false only when the pictures folder cannot be opened; currentRoot is already changed
     * by then.
     */
    private boolean switchToPhone() {
        boolean success = true;
        try {
            setRoot("0:/");
            updateDirectory();
            openConnection(picturesUrl);
        } catch (Exception ex) {
            success = false;
        }
        return success;
    }

    /**
     * True only when the card root exists; any exception counts as absent.
     */
    public boolean isCardAvailable() {
        FileConnection tempConnection = null;
        boolean available = true;
        try {
            tempConnection = (FileConnection) Connector.open("file:///4:/");
            if (!tempConnection.exists()) {
                available = false;
            }
            tempConnection.close();
            tempConnection = null;
        } catch (Exception ex) {
            available = false;
        }
        tempConnection = null;
        return available;
    }

    /**
     * Acts on the highlighted row and returns the next state code; every path, including
     * exceptions, resets the centre key and removes both command sets before returning.
     */
    public short onSelect() {
        int nextState = -1;
        String name = entryNames[fileList.getSelectedIndex()];
        try {
            // If the card vanished while browsing it, the browser falls back to the phone root and
            // returns 0x33a before looking at the row.
            if (getCurrentRoot().equals("4:/")) {
                if (!isCardAvailable()) {
                    nextState = 0x33a;
                    setRoot("0:/");
                    updateDirectory();
                    openConnection(rootDirectory);
                }
            }
            if (nextState == -1) {
                // Shortcut rows are recognised by their texts, matching the labels loadEntries
                // gives them.
                if (name.equals(TextLoader.getText(0xb5))) {
                    if (!isCardAvailable()) {
                        nextState = 0x33a;
                        setRoot("0:/");
                        updateDirectory();
                        openConnection(rootDirectory);
                    } else {
                        if (!switchToCard()) nextState = 0x33a;
                        else nextState = 0x342;
                    }
                } else {
                    if (name.equals(TextLoader.getText(0xb7))) {
                        switchToPhone();
                        nextState = 0x342;
                    } else {
                        if (name.equals(TextLoader.getText(0x71))) {
                            nextState = 0x28a;
                        } else {
                            FileConnection imageFile = (FileConnection) Connector.open(getCurrentUrl() + name);
                            // A folder is entered by opening it; the caller receives 0x342.
                            if (imageFile.isDirectory()) {
                                openConnection(getCurrentUrl() + name);
                                nextState = 0x342;
                            } else {
                                // Dialog code 7 hands the file straight to the controller and
                                // returns the canvas to its normal listener.
                                if (controller.getDialogCode() == 7) {
                                    controller.loadFromConnection(imageFile);
                                    nextState = 0x338;
                                    restoreListener();
                                    controller.editorEngine.updateView();
                                } else {
                                    // A file opens as an image only when its icon is known, the
                                    // dialog is neither 8 nor 9, and its header parses;
                                    // readImageHeader also stores the dimensions in the
                                    // controller.
                                    if (entryIcons[fileList.getSelectedIndex()] != controller.nullIcon &&
                                            controller.getDialogCode() != 8 &&
                                            controller.getDialogCode() != 9 &&
                                            readImageHeader(imageFile)) {
                                        openConnection(getCurrentUrl() + name);
                                        nextState = 0x236;
                                        restoreListener();
                                    } else {
                                        if (isAmrFile(imageFile)) {
                                            openConnection(getCurrentUrl() + name);
                                            controller.soundRecorder.setFileName(name);
                                            controller.soundRecorder.setRecordPath(getCurrentUrl());
                                            // In dialog 9 the chosen recording is copied next to
                                            // the image's memo path before returning 0x26.
                                            if (controller.getDialogCode() == 9) {
                                                controller.soundRecorder.setActive(true);
                                                copyRecording();
                                                nextState = 0x26;
                                            } else {
                                                nextState = 0x27e;
                                            }
                                            restoreListener();
                                            controller.editorEngine.updateView();
                                        } else {
                                            // Anything else, including an unreadable header, gives
                                            // 0x335.
                                            nextState = 0x335;
                                        }
                                    }
                                }
                            }
                            imageFile.close();
                        }
                    }
                }
            }
        } catch (Exception ex) {
            nextState = 0x335;
        }
        name = null;
        controller.setCenterKey(3);
        removeListCommands();
        removeCanvasCommands();
        return (short) nextState;
    }

    /**
     * Only dialogs 8 and 9 accept recordings; the check is a case-insensitive "amr" suffix with no
     * dot required.
     */
    private boolean isAmrFile(FileConnection file) {
        boolean isAmr = false;
        if (controller.getDialogCode() == 8 || controller.getDialogCode() == 9) {
            if (file.getName().toLowerCase().endsWith("amr")) {
                isAmr = true;
            }
        }
        return isAmr;
    }

    /**
     * Undoes addCanvasCommands: the canvas listener goes back to the collage screen or the
     * controller, and the browser's canvas commands are removed.
     */
    private void restoreListener() {
        if (controller.collageMode) {
            canvas.setCommandListener(controller.collageScreen);
        } else {
            canvas.setCommandListener(controller);
        }
        removeCanvasCommands();
    }

    /**
     * Builds a name and size line, e.g. 2048 bytes gives "2.0 KB", keeps the value returned by the
     * last appendText, then rebuilds the text with the date line; the first 16 characters of the
     * date text are kept in controller.fileDateText.
     */
    public String describeFile(FileConnection file) throws Exception {
        String description;
        String sizeText;
        description = TextLoader.getText(0x63) + ":" + file.getName();
        float fileSize = file.fileSize() / 1024f;
        controller.clearText();
        controller.appendText(description);
        controller.appendText("\n");
        controller.appendText(TextLoader.getText(0x32));
        controller.appendText(": ");
        controller.appendText(Float.toString(fileSize));
        sizeText = controller.appendText(" KB");
        Date lastModified = new Date(file.lastModified());
        controller.fileDateText = lastModified.toString().substring(0, 16);
        controller.clearText();
        controller.appendText(sizeText);
        controller.appendText("\n");
        controller.appendText(TextLoader.getText(0x64));
        controller.appendText(" : ");
        return controller.appendText(controller.fileDateText);
    }

    /**
     * Describes whatever the shared connection currently points at.
     */
    public String describeCurrentFile() throws Exception {
        return describeFile(connection);
    }

    /**
     * Relies on folderExists repointing the shared connection, so delete acts on the memo path
     * just checked.
     */
    public void deleteMemo() throws Exception {
        if (folderExists(controller.soundRecorder.getPath())) connection.delete();
    }

    public short goUp(int dialogCode) {
        String path;
        int nextState = -1;
        path = getCurrentUrl();
        try {
            // Going up stops at the top folders: the picture roots, the ringtone folder, and, in
            // mode 9 only, the memo folder. At those points the browser leaves to the screen
            // chosen by dialogCode.
            if (!path.equals(cardPicturesUrl) && !path.equals(picturesUrl) && !path.equals(ringtonesUrl) && (dialogCode != 9 || !path.equals(this.controller.soundRecorder.folder))) {
                if (connection.isDirectory()) {
                    path = path.substring(0, path.lastIndexOf('/'));
                    // openConnection closes the old connection before it opens the parent.
                    openConnection(path.substring(0, path.lastIndexOf('/') + 1));
                } else {
                    openConnection(path.substring(0, path.lastIndexOf('/') + 1));
                }
                nextState = 0x342;
            } else {
                switch (dialogCode) {
                    case 1:
                        nextState = 0x336;
                        break;
                    case 2:
                        nextState = 0x337;
                        break;
                    case 3:
                    case 4:
                    case 6:
                        // Leaving from dialogs 3, 4 or 6 clears all three pending flags together.
                        controller.morphingFlag = controller.shareFlag = controller.collagePending = false;
                        nextState = 0x26;
                        break;
                    case 5:
                        nextState = 0x363;
                        break;
                    case 7:
                        nextState = 0x338;
                        break;
                    case 8:
                        nextState = 0x27e;
                        break;
                    case 9:
                        controller.voiceMemoMode = false;
                        nextState = 0x385;
                        break;
                    default:
                        nextState = 0x9e;
                        break;
                }
                restoreListener();
                // Code 0x9e returns without refreshing the editor view.
                if (nextState != 0x9e) {
                    controller.editorEngine.updateView();
                }
            }
        } catch (Exception ex) {
            // A failure returns -1, which the cast keeps as -1.
            nextState = -1;
        }
        controller.setCenterKey(3);
        removeListCommands();
        removeCanvasCommands();
        return (short) nextState;
    }

    /**
     * Adds Choose in dialog 8 or Save in dialog 7, plus Back and List view, and takes over the
     * canvas listener until restoreListener.
     */
    public void addCanvasCommands() {
        if (controller.getDialogCode() == 8) {
            canvas.addCommand(chooseCommand);
        } else {
            if (controller.getDialogCode() == 7) {
                canvas.addCommand(saveCommand);
            }
        }
        canvas.addCommand(backCommand);
        canvas.addCommand(listViewCommand);
        controller.setCenterKey(1);
        canvas.setCommandListener(this);
    }

    /**
     * Open or View is chosen from the first row's icon: folders and shortcut rows get Open, the
     * four image types get View, other files get neither; adding Back or Thumbnails again has no
     * effect if already present.
     */
    public void addListCommands() {
        removeListCommands();
        if (controller.getDialogCode() == 8) {
            fileList.addCommand(chooseCommand);
        } else {
            if (controller.getDialogCode() == 7) {
                fileList.addCommand(saveCommand);
            }
        }
        if (entryCount > 0) {
            if (entryIcons[0] != controller.folderImage && entryIcons[0] != controller.mmcIcon && entryIcons[0] != controller.cameraIcon && entryIcons[0] != controller.ffsIcon) {
                if (entryIcons[0] == controller.pngIcon || entryIcons[0] == controller.jpgIcon || entryIcons[0] == controller.bmpIcon || entryIcons[0] == controller.gifIcon) {
                    fileList.addCommand(viewCommand);
                }
            } else {
                fileList.addCommand(openCommand);
            }
        }
        fileList.addCommand(backCommand);
        fileList.addCommand(thumbnailsCommand);
    }

    /**
     * Back and Thumbnails stay on the list; only the dialog and row commands are removed.
     */
    private void removeListCommands() {
        fileList.removeCommand(chooseCommand);
        fileList.removeCommand(saveCommand);
        fileList.removeCommand(viewCommand);
        fileList.removeCommand(openCommand);
    }

    private void removeCanvasCommands() {
        canvas.removeCommand(backCommand);
        canvas.removeCommand(listViewCommand);
        canvas.removeCommand(saveCommand);
        canvas.removeCommand(chooseCommand);
    }

    /**
     * Removes the command set that the current dialog code installed on the controller or collage
     * screen.
     */
    public void handleBack() {
        switch (controller.getDialogCode()) {
            case 0:
                controller.removeMenuCommands();
                break;
            case 1:
                controller.removeEditorCommands();
                break;
            case 2:
                controller.removeListCommands();
                break;
            case 3:
            case 4:
            case 6:
            case 7:
            case 8:
            case 9: {
                controller.removeMenuCommands();
                if (controller.blueboxMode) controller.removeEditorCommands();
                else if (controller.morphMode) controller.removeListCommands();
                else if (controller.collageMode) controller.collageScreen.removeCanvasCommands();
            }
            break;
            case 5:
                controller.collageScreen.removeCanvasCommands();
                break;
            default:
                break;
        }
    }

    /**
     * Reads 44 bytes after the first two, so the width at index 16 is file offset 18 and the
     * height is offset 22, both little-endian; the controller fields are written even when the
     * size check then fails.
     */
    private void readBmpHeader() throws Exception {
        if (headerStream.read(header, 0x0, 0x2c) != 0x2c) return;
        controller.pictureWidth = controller.screenWidth = readIntLittleEndian(header, 0x10);
        controller.pictureHeight = controller.screenHeight = readIntLittleEndian(header, 0x14);
        if (controller.screenWidth < 0x1 || controller.screenHeight < 0x1) return;
        imageType = 0x3;
    }

    /**
     * Reads 11 bytes after the first two; the four signature bytes are file offsets 2 to 5, and
     * the width and height are little-endian shorts at file offsets 6 and 8.
     */
    private void readGifHeader() throws Exception {
        if (headerStream.read(header, 0x0, 0xb) != 0xb) return;
        if (!matchBytes(header, 0x0, gif89Signature, 0x0, 0x4) && !matchBytes(header, 0x0, gif87Signature, 0x0, 0x4)) return;
        controller.pictureWidth = controller.screenWidth = readShortLittleEndian(header, 0x4);
        controller.pictureHeight = controller.screenHeight = readShortLittleEndian(header, 0x6);
        imageType = 0x1;
    }

    // Walks the JPEG segments until a start-of-frame marker gives the dimensions.
    private void readJpegHeader() throws Exception {
        // Each pass reads a two-byte marker and a two-byte length, both big-endian; a short read
        // ends the walk with imageType still 5.
        while (true) {
            if (headerStream.read(header, 0x0, 0x4) == 0x4) {
                int marker = readShortBigEndian(header, 0x0);
                int segmentLength = readShortBigEndian(header, 0x2);
                // Stops on anything whose high byte is not 0xFF, e.g. corrupt data.
                if ((marker & 0xff00) != 65280) break;
                // This segment is walked as 12 read bytes plus length minus 14 skipped, which is
                // length minus 2 in total, e.g. 12 plus 2 for a length of 16.
                if (marker == 65504) {
                    if (segmentLength < 0xe) break;
                    if (headerStream.read(header, 0x0, 0xc) != 0xc) break;
                    skipBytes(segmentLength - 0xe);
                } else {
                    // Markers 65472 to 65487, other than 65476 and 65480, give the dimensions:
                    // height at buffer offsets 1 and 2, width at 3 and 4.
                    if (marker >= 65472 && marker <= 65487 && marker != 65476 && marker != 65480) {
                        if (headerStream.read(header, 0x0, 0x6) != 0x6) break;
                        imageType = 0x0;
                        controller.pictureWidth = controller.screenWidth = readShortBigEndian(header, 0x3);
                        controller.pictureHeight = controller.screenHeight = readShortBigEndian(header, 0x1);
                        break;
                    }
                    // The length includes its own two bytes, which have already been read.
                    skipBytes(segmentLength - 0x2);
                }
                // Lets other threads run while a long file is walked.
                Thread.yield();
            } else {
                break;
            }
        }
    }

    /**
     * Reads 24 bytes after the first two; the six signature bytes are file offsets 2 to 7, the
     * width is the big-endian int at file offset 16 and the height at offset 20.
     */
    private void readPngHeader() throws Exception {
        if (headerStream.read(header, 0x0, 0x18) != 0x18) return;
        if (!matchBytes(header, 0x0, pngSignature, 0x0, 0x6)) return;
        imageType = 0x2;
        controller.pictureWidth = controller.screenWidth = readIntBigEndian(header, 0xe);
        controller.pictureHeight = controller.screenHeight = readIntBigEndian(header, 0x12);
    }

    /**
     * Compares length bytes pairwise from both offsets; a length of 0 matches.
     */
    private boolean matchBytes(byte[] a, int offsetA, byte[] b, int offsetB, int length) {
        int remaining = length;
        while (remaining-- > 0) {
            if (a[offsetA++] != b[offsetB++]) return false;
        }
        return true;
    }

    /**
     * Example: bytes 0, 0, 1, 0 give 256.
     */
    private int readIntBigEndian(byte[] buffer, int offset) {
        return (buffer[offset] & 0xff) << 0x18 | (buffer[offset + 0x1] & 0xff) << 0x10 | (buffer[offset + 0x2] & 0xff) << 0x8 | buffer[offset + 0x3] & 0xff;
    }

    /**
     * Example: bytes 0, 1, 0, 0 give 256.
     */
    private int readIntLittleEndian(byte[] buffer, int offset) {
        return (buffer[offset + 0x3] & 0xff) << 0x18 | (buffer[offset + 0x2] & 0xff) << 0x10 | (buffer[offset + 0x1] & 0xff) << 0x8 | buffer[offset] & 0xff;
    }

    /**
     * Example: bytes 0x01, 0x40 give 320.
     */
    private int readShortBigEndian(byte[] buffer, int offset) {
        return (buffer[offset] & 0xff) << 0x8 | buffer[offset + 0x1] & 0xff;
    }

    /**
     * Example: bytes 0x40, 0x01 give 320.
     */
    private int readShortLittleEndian(byte[] buffer, int offset) {
        return buffer[offset] & 0xff | (buffer[offset + 0x1] & 0xff) << 0x8;
    }

    /**
     * Skips one byte per read, ignoring the result, so at the end of the stream it keeps calling
     * read; a count of 0 or less skips nothing.
     */
    private void skipBytes(int count) throws Exception {
        for (int index = 0; index < count; index++) {
            headerStream.read(header, 0x0, 0x1);
        }
    }

    /**
     * This returns true as soon as any character matches an entry in
     * AppController.invalidFileChars.
     */
    public boolean containsForbiddenChar(String text) {
        // Checks each character against every forbidden one; empty text returns false.
        int length = text.length();
        char[] chars = new char[length];
        text.getChars(0x0, length, chars, 0x0);
        for (int index = 0; index < length; index++) {
            for (int forbidIndex = 0; forbidIndex < AppController.invalidFileChars.length; forbidIndex++) {
                if (chars[index] == AppController.invalidFileChars[forbidIndex]) return true;
            }
        }
        chars = null;
        return false;
    }

    /**
     * Lists the folder named by controller.tempPath and compares names exactly; listed folder
     * names end with "/", so a folder only matches if name includes it.
     */
    public boolean hasEntry(String name) throws Exception {
        FileConnection directoryConnection = null;
        try {
            controller.clearText();
            controller.appendText("file:///");
            directoryConnection = (FileConnection) Connector.open(controller.appendText(controller.tempPath));
            Enumeration directoryEntries = directoryConnection.list();
            while (directoryEntries.hasMoreElements()) {
                if (directoryEntries.nextElement().toString().equals(name)) return true;
            }
        } finally {
            directoryConnection.close();
            directoryConnection = null;
        }
        return false;
    }

    /**
     * Creates each missing folder along the mirrored memo path, one level per loop. For pathTail
     * "Sub/Deep/", memoPath gains "Sub/" and then "Deep/", after which pathTail becomes empty and
     * the loop stops.
     */
    public void createMemoFolders() {
        this.controller.soundRecorder.folder = buildMemoPath();
        try {
            while (pathTail.lastIndexOf('/') > 0) {
                memoPath = memoPath + pathTail.substring(0, pathTail.indexOf('/'));
                memoPath = memoPath + "/";
                if (!folderExists(memoPath)) {
                    createFolder(memoPath);
                }
                pathTail = pathTail.substring(pathTail.indexOf('/') + 1, pathTail.lastIndexOf('/') + 1);
            }
        } catch (Exception e) {
        }
    }

    /**
     * The memo name is the image name with its last four characters, the extension and dot,
     * replaced by .amr. For example, img.jpg becomes img.amr. soundRecorder.folder is reset to the
     * base folder afterwards.
     */
    public void prepareMemoFile(String fileName) {
        // folderExists serves here as a plain existence test on the memo file; exceptions, such as
        // a name shorter than four characters, are swallowed, and folder then keeps the mirrored
        // path.
        try {
            this.controller.soundRecorder.folder = buildMemoPath();
            if (folderExists(this.controller.soundRecorder.folder + fileName.substring(0, fileName.length() - 4) + ".amr")) {
                this.controller.soundRecorder.setActive(true);
                this.controller.soundRecorder.setRecordPath(this.controller.soundRecorder.folder + fileName.substring(0, fileName.length() - 4) + ".amr");
                this.controller.soundRecorder.fileName = fileName.substring(0, fileName.length() - 4) + ".amr";
            } else {
                this.controller.soundRecorder.setActive(false);
                this.controller.soundRecorder.fileName = TextLoader.getText(0x45);
            }
            this.controller.soundRecorder.folder = picturesUrl + "imagememos/";
        } catch (Exception e) {
        }
    }

    /**
     * The memo path mirrors the image's folder below the point given by rootDirectory. Both
     * pathTail and memoPath are stored for createMemoFolders.
     */
    public String buildMemoPath() {
        pathTail = controller.soundRecorder.getName();
        memoPath = picturesUrl + "imagememos/";
        pathTail = pathTail.substring(controller.fileBrowser.rootDirectory.lastIndexOf('/'));
        pathTail = pathTail.substring(0x1, pathTail.lastIndexOf('/') + 1);
        return memoPath + pathTail;
    }

    /**
     * The source stream is opened before the target is deleted and recreated. The copy reads the
     * source to its end, a buffer at a time.
     */
    public void copyRecording() throws Exception {
        // Copies the current recording to the memo file of the current image, whose name is
        // controller.currentText with its last four characters replaced by ".amr".
        FileConnection recordingFile = null;
        OutputStream outputStream = null;
        try {
            recordingFile = (FileConnection) Connector.open(controller.soundRecorder.getPath());
            // The source stream must be opened before the record path is changed to the target
            // below.
            controller.soundRecorder.input = recordingFile.openInputStream();
            createMemoFolders();
            controller.soundRecorder.folder = buildMemoPath();
            controller.soundRecorder.setRecordPath(controller.soundRecorder.folder + controller.currentText.substring(0, controller.currentText.length() - 4) + ".amr");
            controller.soundRecorder.fileName = controller.currentText.substring(0, controller.currentText.length() - 4) + ".amr";
            recordingFile.close();
            recordingFile = (FileConnection) Connector.open(controller.soundRecorder.getPath());
            // Deleting and recreating makes the target start empty instead of keeping old bytes
            // past the new end.
            if (recordingFile.exists()) recordingFile.delete();
            recordingFile.create();
            outputStream = recordingFile.openOutputStream();
            int bytesRead;
            byte[] dataBuffer = new byte[0x400];
            // Copies in 1024-byte blocks until read returns 0 or -1.
            while ((bytesRead = controller.soundRecorder.input.read(dataBuffer, 0x0, 0x400)) > 0) {
                outputStream.write(dataBuffer, 0x0, bytesRead);
            }
            dataBuffer = null;
        } catch (Exception ex) {
            throw ex;
        } finally {
            // Both files and the stream are closed whether the copy succeeded or threw.
            if (recordingFile != null) recordingFile.close();
            recordingFile = null;
            if (controller.soundRecorder.input != null) controller.soundRecorder.input.close();
            controller.soundRecorder.input = null;
            if (outputStream != null) outputStream.close();
            outputStream = null;
        }
    }

    /**
     * Maps each browser command to AppController state changes; Back, List view and Thumbnails
     * also switch the view mode and keep the settings choice in step.
     */
    public void commandAction(javax.microedition.lcdui.Command selectedCommand, Displayable activeDisplayable) {
        if (selectedCommand == backCommand) {
            AppController.changeState((short) 0x343, (short) 0x340);
            AppController.changeState((short) 0x344, (short) 0x33f);
        } else {
            if (selectedCommand == listViewCommand) {
                controller.setThumbnailsOn(false);
                controller.settingsScreen.modeChoice.setSelectedIndex(0x0, false);
                controller.settingsScreen.modeChoice.setSelectedIndex(0x1, true);
                // changeState returns whether it applied; when the first transition is refused,
                // the second one is tried.
                if (!AppController.changeState((short) 0x346, (short) 0x33f)) AppController.changeState((short) 0x33e, (short) 0x340);
            } else {
                if (selectedCommand == thumbnailsCommand) {
                    controller.setThumbnailsOn(true);
                    controller.settingsScreen.modeChoice.setSelectedIndex(0x0, true);
                    controller.settingsScreen.modeChoice.setSelectedIndex(0x1, false);
                    AppController.changeState((short) 0x33e, (short) 0x340);
                } else {
                    if (selectedCommand == chooseCommand) {
                        // Nothing is selected when the folder is empty. The grid's cursor is taken
                        // over; in the list view the highlighted row stands.
                        if (entryNames.length > 0) {
                            if (activeDisplayable == canvas) fileList.setSelectedIndex(controller.listIndex, true);
                            AppController.changeState((short) 0x341, (short) 0x340);
                        }
                    } else {
                        if (selectedCommand == saveCommand) {
                            restoreListener();
                            controller.editorEngine.updateView();
                            AppController.changeState((short) 0x339, (short) 0x340);
                        } else {
                            // Select, Open and View only act in state 0x340, so the same keys do
                            // nothing elsewhere.
                            if (selectedCommand == List.SELECT_COMMAND || selectedCommand == openCommand || selectedCommand == viewCommand) {
                                switch (AppController.currentState) {
                                    case 0x340:
                                        AppController.changeState((short) 0x341, (short) 0x340);
                                        break;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Only root "4:/" is tracked; any event other than ROOT_ADDED clears both cardPresent and the
     * shortcut flag, so the next listing drops that row.
     */
    public void rootChanged(int eventType, String rootName) {
        if ("4:/".equals(rootName)) {
            if (eventType == FileSystemListener.ROOT_ADDED) {
                setCardPresent(true);
                rootFlags[0] = true;
            } else {
                setCardPresent(false);
                rootFlags[0] = false;
            }
        }
    }

    /**
     * The headline shows the 1-based position of the highlight. Open or View is rebuilt from the
     * highlighted icon using the same rules as addListCommands; the dialog's commands stay.
     */
    public void highlightStateChanged(XList list, int highlightIndex) {
        // Both row commands are removed first so that at most one of them is shown for the new
        // row.
        com.siemens.mp.lcdui.Displayable.setHeadlineRightText(list, Integer.toString(highlightIndex + 1));
        fileList.removeCommand(viewCommand);
        fileList.removeCommand(openCommand);
        fileList.setSelectCommand(null);
        if (list.getImage(list.getSelectedIndex()) != controller.folderImage && list.getImage(list.getSelectedIndex()) != controller.ffsIcon && list.getImage(list.getSelectedIndex()) != controller.mmcIcon && list.getImage(list.getSelectedIndex()) != controller.cameraIcon) {
            if (list.getImage(list.getSelectedIndex()) == controller.pngIcon || list.getImage(list.getSelectedIndex()) == controller.bmpIcon || list.getImage(list.getSelectedIndex()) == controller.jpgIcon || list.getImage(list.getSelectedIndex()) == controller.gifIcon) {
                fileList.addCommand(viewCommand);
            }
        } else {
            fileList.addCommand(openCommand);
        }
    }
}
