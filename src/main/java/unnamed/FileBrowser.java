/*
 * Lets the user browse the device's file roots and folders in a List screen. The user can pick a
 * file to attach, or mark a folder for a Navigator or as the save folder for a received file. It
 * also uploads a chosen file to the server in chunks. While browsing, the open folder is kept in
 * currentDir and the number of levels below the roots in depth; commandAction moves between
 * entries through openEntry and listDirectory. Sending starts in sendFile, which either sends a
 * notice for an attachment that already matches or fetches a new attachment id and starts
 * uploadFile on its own thread. uploadFile posts chunks with sendEmailNotice, keeps progress in an
 * Attachment record so a later run can resume, and asks confirmRemoteFile whether the server holds
 * the whole file before announcing it.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

import messmo.MessmoApp;

/**
 * Listens to both the file list and the upload status form, so commandAction tells the sources
 * apart only by which Command object fired.
 */
public class FileBrowser implements CommandListener
{

    // UI Components    
    public List fileList;    
    /**
     * Recipient address; when sendFile asks for a new attachment id it uses the text before '@',
     * so on that path the address must contain '@'.
     */
    public String email = "";
    public Command cancelCommand;
    /**
     * Not created by the save-folder constructor. There a folder is entered by choosing a list
     * entry, which fires the implicit list command and reaches the last branch of commandAction.
     */
    public Command selectCommand;
    public Command markCommand;
    
    /**
     * Created by sendFile for the status form; firing it clears running, which stops the chunk
     * loop in uploadFile at its next check.
     */
    public Command pauseCommand;
    /**
     * Takes the place of pauseCommand on the status form once the upload ends or fails, and leads
     * back to the main menu.
     */
    public Command backCommand;

    public Display display;
    
    private StringItem statusItem;
    

    public Image folderIcon;
    public Image fileIcon;

    // UI Variables
    private Vector   rootPaths  = new Vector();
    private String   upLabel    = "...Up";
    /**
     * File URL the browser reopens at start; an empty string means start at the roots list.
     */
    private String   currentPath = "";
    /**
     * True when choosing a folder rather than a file: listDirectory then lists folders only, and
     * cancel and mark lead to the navigator or the received-file screen.
     */
    private boolean  selectMode = false;
    /**
     * Volatile because commandAction clears it on the UI thread while uploadFile reads it on the
     * upload thread.
     */
    private volatile boolean  running;
    /**
     * Cleared when a chunk post fails; together with running it decides whether the upload is
     * treated as complete.
     */
    private boolean  connected;
    /**
     * Taken from the op argument of the select-mode constructors. Mode 3 sends cancel and mark to
     * the received-file screen; mode 1 marks a browse folder, and any other value marks a save
     * folder on the navigator.
     */
    private int      mode;
    /**
     * Above zero, uploadFile continues from the Attachment record at recordIndex instead of
     * creating a new record.
     */
    public int      resumeCount;
    /**
     * Number of folder levels below the roots list; 0 means the roots list is shown.
     */
    private int depth = 0;
    /**
     * Connection to the folder being listed, moved with setFileConnection as the user navigates;
     * null while a roots list is shown.
     */
    private FileConnection currentDir = null;
    private Navigator navigator;
    private ReceivedFileScreen fileScreen;
    /**
     * Shared by sendEmailNotice and confirmRemoteFile, which uploadFile calls one after another on
     * its single thread.
     */
    private HttpConnection httpConn = null;
    private OutputStream httpOut = null;
    private InputStream httpIn = null;
    /**
     * Progress form: item 0 is the wait warning and item 1 the latest progress line, which
     * uploadFile replaces by deleting index 1 before appending.
     */
    private Form statusForm;
    /**
     * Stored progress of the current upload: sent bytes, checksum and, once confirmed, the
     * attachment id.
     */
    private Attachment uploadRecord;
    /**
     * Full URL of the file to send, either built from folder URL and entry name in openEntry or
     * passed to the first constructor.
     */
    public String filePath;
    public String fileExt;
    public String mediaType;
    public String fileName;
    private ComposeForm attachStore;
    /**
     * Position in attachStore.attachments of the record to resume from.
     */
    public int recordIndex = 0;
    public int msgId = 0;
    public String subject;
    public String note;
    public String reference;
    public int fileSize;
    /**
     * Server id of the attachment; a value of -1 from the server means no upload and only a text
     * message is sent.
     */
    public int attachId;
    /**
     * When set, both cancel and picking a file return to this screen instead of the compose form.
     */
    public Displayable returnScreen = null;
    public String extraInfo = "";
    public String extraData = "";
    // Constructors
    
    /** Creates a new instance of FileBrowser; shows the file list, or sends the given file when a path is passed */    
    public FileBrowser(Display display, String to, final ComposeForm store, final int resumeCount, final String filePath, final String subject)
    {
        // With a null filePath the browser list is built and shown; otherwise no list is built and
        // the given file is sent at once.
        attachStore = store;
        this.subject = subject;
        this.resumeCount = resumeCount;
        this.display  = display;
        this.email = to;
        note = "";
        reference = "";
        returnScreen = null;
        if (filePath == null) {
            
            selectCommand = new Command("Select", Command.ITEM, 0);
            cancelCommand = new Command("Cancel", Command.BACK, 0);

            fileList = new List("Image Viewer - [Roots]", List.IMPLICIT);
            fileList.addCommand(cancelCommand);
            fileList.addCommand(selectCommand);
            fileList.setCommandListener(this);

            try
            {
                folderIcon = Image.createImage("/folder.png");
                fileIcon   = Image.createImage("/file.png");
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

            // Reopens the folder last used for choosing a file, which is kept on the shared HTTP
            // client.
            currentPath = MessmoApp.httpClient.lastRootPath;

            if(currentPath.length() == 0)
            {
                showRoots();
            }
            else
            {
                openSavedPath();
            }
        } else {
            // sendFile reads filePath, so it must be set before the call.
            this.filePath = filePath;
            sendFile();
        }
        // Each constructor and every commandAction call reset the idle timer when one exists.
        if(MessmoApp.idleTimer != null) MessmoApp.idleTimer.reset(0);
    }

    // Constructors
    /** Creates a new instance of FileBrowser  Using Navigator Screen*/    
    public FileBrowser(Navigator n,int op)
    {
        // Navigator mode lists folders only, and Mark this Folder stores the open folder on the
        // navigator; it always starts at the roots rather than at a saved path.
        navigator = n;
        mode      = op;
        selectMode = true;
        
        selectCommand = new Command("Select", Command.ITEM, 0);
        markCommand   = new Command("Mark this Folder", Command.ITEM, 1);
        cancelCommand = new Command("Cancel", Command.BACK, 0);

        fileList = new List("Image Viewer - [Roots]", List.IMPLICIT);
        fileList.addCommand(cancelCommand);
        fileList.addCommand(markCommand);
        fileList.addCommand(selectCommand);
        fileList.setCommandListener(this);

        try
        {
            folderIcon = Image.createImage("/folder.png");
            fileIcon   = Image.createImage("/file.png");
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        showRoots();
        if(MessmoApp.idleTimer != null) MessmoApp.idleTimer.reset(0);
    }

    // Constructors
    /** Creates a new instance of FileBrowser for choosing the folder a received file is saved in*/    
    public FileBrowser(ReceivedFileScreen fileScreen, int op)
    {
        // Save-folder mode for a received file offers only Save here and Cancel; folders are
        // entered by choosing entries in the list.
        this.fileScreen = fileScreen;
        mode = op;
        selectMode = true;
        
        markCommand   = new Command("Save here", Command.ITEM, 1);
        cancelCommand = new Command("Cancel", Command.BACK, 0);

        fileList = new List("Image Viewer - [Roots]", List.IMPLICIT);
        fileList.addCommand(cancelCommand);
        fileList.addCommand(markCommand);
        fileList.setCommandListener(this);

        try
        {
            folderIcon = Image.createImage("/folder.png");
            fileIcon   = Image.createImage("/file.png");
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        // Starts in the last save folder when one was stored, otherwise at the roots.
        currentPath = MessmoApp.httpClient.lastSavePath;

        if(currentPath.length() == 0)
        {
            showRoots();
        }
        else
        {
            openSavedPath();
        }
        if(MessmoApp.idleTimer != null) MessmoApp.idleTimer.reset(0);
    }

    // Event handlers
    
    /** Handles command events */    
    public void commandAction(Command command, Displayable displayable)
    {
        if(MessmoApp.idleTimer != null) MessmoApp.idleTimer.reset(0);

        // Cancel goes to the first target that applies: returnScreen, then the received-file
        // screen in mode 3, then the compose form outside select mode, and otherwise the navigator
        // screen.
        if (command == cancelCommand)
        {
            if(returnScreen != null)
            {
                MessmoApp.display.setCurrent(returnScreen);
            }
            else
            if(mode == 3)
            {
            MessmoApp.display.setCurrent(fileScreen);
            }
            else
            if (!selectMode)
            {
                MessmoApp.display.setCurrent(attachStore);
            }
            else
            {
                MessmoApp.display.setCurrent(navigator.screen);
            }
        }
        else
        if (command == markCommand)
        {

            // Mark acts only in select mode and needs an open folder; at the roots list currentDir
            // is null, so an error alert is shown instead.
            if(selectMode)
            {
                if(currentDir == null)
                {
                    MessmoApp.display.setCurrent(MessmoApp.instance.createAlert("", "Error : Please Select the Folder"));


                }
                else
                {
                    if(mode == 3)
                        {
                        // In mode 3 the folder URL becomes the save path and the received file is
                        // written right away.
                        fileScreen.setSavePath(currentDir.getURL());
                        fileScreen.writeFile();

                    }
                    else
                    {
                    
                    if(mode == 1)
                    {
                        navigator.setBrowseFolder(currentDir.getURL());
                    } else {
                        navigator.setSaveFolder(currentDir.getURL());
                    }
                    MessmoApp.display.setCurrent(navigator.screen);
                    
                }
                }
            }

        }
        else
        if (command == backCommand)
        {
                // Back is only added to the status form after an upload ends, and returns to the
                // main menu.
                MessmoApp.display.setCurrent(MessmoApp.mainMenu);
        }
        else
        if (command == pauseCommand)
        {
                // Only asks the upload to stop; uploadFile sees the flag at its next loop check,
                // saves progress and shows the compose form.
                running = false;
        }
         else
        {
            // depth tracks how far below the roots the user is. ".." lowers it and a folder entry
            // raises it, and at 0 the roots list is rebuilt instead of opening an entry.
            if(fileList.getString(fileList.getSelectedIndex()).equals(".."))
            {
                depth--;
            }
            else if(fileList.getString(fileList.getSelectedIndex()).endsWith("/"))
            {
                depth++;
            }

            // Example: at depth 1 inside a root, choosing '..' gives 0 and the roots are listed
            // again, while choosing a subfolder gives 2 and openEntry enters it.
            if(depth == 0)
            {
                showRoots();
            }
            else
            {
                // Opened on its own thread: the open may wait for the user to grant file access.
                new Thread(new Runnable() { public void run() {
                try
                {
                    openEntry();
                }
                catch (Exception e)
                {
                    // Any exception that escapes openEntry ends in the access alert.
                    showAccessError();
                }
                }}).start();

            }
        }
    }
    
    
    /** Show Access Error */
    public void showAccessError()
    {
        // When the alert is dismissed, the display returns to the file list.
        MessmoApp.display.setCurrent(MessmoApp.instance.createAlert("Access Error", "Access denied or Failed to read"), fileList);
    }
    private void openSavedPath()
    {
        
       
            try
            {

                currentDir = (FileConnection)Connector.open(currentPath, Connector.READ);
                listDirectory();
                depth = FilePicker.countSlashes(currentPath) - 3;

            }
            catch (Exception e)

            {
                // If opening the stored URL throws, the roots list is shown instead.
                showRoots();
                
            }
        
    }
    private void showRoots()
    {
        // The list is cleared at once but filled on a new thread, and the previous folder
        // connection is closed here without waiting for that thread.
        fileList.deleteAll();
        
        (new Thread(new Runnable(){

            public void run()
            {
                try
                {

                    Enumeration roots = FileSystemRegistry.listRoots();

                    // With debugLevel 1 only a heading is printed; the root names are not.
                    if(MessmoApp.debugLevel == 1)
                    {
                        System.out.println("The valid roots found are: ");
                    }
                    while (roots.hasMoreElements())
                    {
                        String s = (String) roots.nextElement();
                        // Roots are added with the folder icon; a root name ending in '/' raises
                        // depth to 1 when chosen.
                        fileList.append(s, folderIcon);
                    }

                }
                catch (Exception e)
                {
                    showAccessError();
                }

            }
        })).start();

        if(currentDir != null)
        {
            // A close failure is ignored; currentDir is cleared either way, so openEntry opens a
            // fresh connection for the next root.
            try { currentDir.close(); } catch (IOException e) { }
        }
        currentDir = null;
    }

    private void openEntry()
    {
        // Runs on the worker thread started by commandAction and acts on the entry selected at
        // that moment; it does nothing when no entry is selected.
        if(fileList.getSelectedIndex()>= 0 )
        {
            String selected = fileList.getString(fileList.getSelectedIndex());

            if(selected.endsWith("/"))
            {
                try
                {
                    if (currentDir == null)
                    {
                        currentDir = (FileConnection) Connector.open("file:///" + selected, Connector.READ);
                    }
                    else
                    {
                        currentDir.setFileConnection(selected);
                    }

                    listDirectory();
                }
                catch (Exception e)
                {
                    // The folder was not entered, so the depth raised for it is taken back.
                    depth--;
                    showAccessError();
                }
            }
            else if(selected.equals(".."))
            {
                // A folder whose path plus name is stored in rootPaths counts as a root, so '..'
                // there shows the stored root list instead of climbing further.
                if(rootPaths.contains(currentDir.getPath() + "" + currentDir.getName()))
                {
                    showRootList();
                }
                else
                {
                    try
                    {
                        // Moves the same connection to the parent folder.
                        currentDir.setFileConnection("..");
                        listDirectory();
                    }
                    catch(IOException e)
                    {
                        showAccessError();
                    }

                }
            }
            else
            {
                // A plain file cannot be picked from the roots list, where there is no folder
                // connection.
                if(currentDir == null)
                {
                    showAccessError();
                }
                else
                {
                    filePath = currentDir.getURL() + selected;
                    if(returnScreen == null)
                {
                    MessmoApp.display.setCurrent(attachStore);
                    // Without a return screen, the compose form is shown and its attachment state
                    // is set to 0.
                    attachStore.setAttachmentState(0);
                }
                else
                {
                MessmoApp.display.setCurrent(returnScreen);
                }
                    
                }
            }
        }
    }

    private void listDirectory()
    {
        try
        {

            // Rebuilds the list for currentDir: the '..' entry first, then folders, then files
            // outside select mode.
            fileList.setTitle("Image Viewer - [" + currentDir.getURL() + "]");
            
            fileList.deleteAll();
            fileList.append("..", folderIcon);

            // The first pass with '*' keeps only names ending in '/'. Hidden entries are left out
            // of both passes because includeHidden is false.
            Enumeration fileEnum = currentDir.list("*", false);

            while (fileEnum.hasMoreElements())
            {
                String name = (String) fileEnum.nextElement();
                if(name.endsWith("/"))
                {
                    fileList.append(name, folderIcon);
                }
            }

            // The second pass with '*.*' adds files, except in select mode, where only folders may
            // be chosen.
            fileEnum = currentDir.list("*.*", false);

            while (fileEnum.hasMoreElements())
            {
                String name = (String) fileEnum.nextElement();
                if(name.endsWith("/"))
                {
                    fileList.append(name, folderIcon);
                }
                else if(!selectMode)
                {
                    fileList.append(name, fileIcon);
                }
            }

        }
        catch (IOException ioe)
        {
            // Listing errors and refused access both end in the access alert; entries added before
            // the failure stay in the list.
            showAccessError();
        }
        catch (SecurityException e)
        {
            showAccessError();
        }
    }

    private void showRootList()
    {
        fileList.setTitle("Image Viewer - [Roots]");
        fileList.deleteAll();

        Enumeration rp = rootPaths.elements();

        while(rp.hasMoreElements())
        {
            String s = (String) rp.nextElement();
            s = s.substring(1);
            fileList.append(s, folderIcon);
        }
        currentDir = null;
    }

    /** Sends the selected file to the recipient, or only its notice when the file is already accepted */
    public void sendFile() {
        // matchAttachment fills the fields of MessmoApp.fileBrowser, which must be this browser.
        MessmoApp.fileBrowser = this;
        // matchAttachment gets the decoded path and the current file size. When it returns true,
        // only the attachment notice is sent, using fields such as fileName, attachId and fileSize
        // that it filled in.
        if(attachStore.matchAttachment(MessmoApp.instance.decodeName(filePath), getFileSize())) {
            MessmoApp.httpClient.sendAttachment(email, MessmoApp.instance.decodeName(fileName), Integer.toString(attachId), "checksum", mediaType, fileExt, Integer.toString(fileSize), subject, note, reference, MessmoApp.httpClient.phoneNumber, msgId, extraInfo, extraData);
        } else {
        // The new id is requested with the text before '@' in email. An address without '@' makes
        // substring throw, and a reply that is not a number makes parseInt throw; both exceptions
        // leave sendFile.
        attachId = Integer.parseInt(MessmoApp.startScreen.httpGet(MessmoApp.baseUrl + "upload/getNewFileAttachID.php?to=" + email.substring(0, email.indexOf("@"))));
        if (attachId == -1) {
            // With an id of -1 nothing is uploaded, and only the text part of the message is sent.
            MessmoApp.httpClient.sendText(email, "", subject, note, reference, msgId, "", "");
        } else {

            statusForm = new Form("File Send Status");
            StringItem msg;

            msg = new StringItem("", "Warning : Please wait, uploading attachement");
            MessmoApp.instance.styleItem(msg);

            statusForm.append(msg);

            pauseCommand = new Command("Pause", Command.OK, 1);
            backCommand = new Command("Back", Command.OK, 1);
            statusForm.addCommand(pauseCommand);
            // The form reports to this browser, so Pause and Back reach commandAction.
            statusForm.setCommandListener(this);

            // The main menu is shown while the upload runs in the background; statusForm keeps
            // receiving progress lines.
            MessmoApp.display.setCurrent(MessmoApp.mainMenu);

            // Upload on a separate thread
            new Thread(new Runnable() {

                public void run() {
                    // Both flags are set afresh for each upload: running for the pause check and
                    // connected for chunk failures.
                    running = true;
                    connected = true;
                    uploadFile();
                }
            }).start();
        }
    }
    }

    /** Gets file size*
     *  @return size of the file
     */
    private int getFileSize() {
        // Returns the size of filePath in bytes, cast to int, or 0 when the file cannot be opened
        // or measured. The connection is closed in every case, including the early return.
        FileConnection fc = null;
        int size = 0;
        try {
         fc = (FileConnection) Connector.open(filePath, Connector.READ);
         size = (int)fc.fileSize();
        } catch (Exception e) {
            return 0;
        } finally {
            if(fc != null) {
                try {
                    fc.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return size;
    }

    /** Uploads a file to the server */
    public void uploadFile() {

        // Runs on the upload thread. The file is read in order and posted in 1024-byte chunks
        // numbered from 0, and progress kept in uploadRecord is saved after the loop so a paused
        // or failed upload can resume.
        boolean status = true;
        FileConnection fc = null;
        InputStream fileIs = null;
        int chunkSize = 1024;
        int count = 0;
        int checksum = 0;
        
            int startIndex = 0;
            byte[] chunkData;
            // 'Start' becomes item 1 of statusForm, the line that each progress message replaces.
            StringItem msg = new StringItem("","Start");
            MessmoApp.instance.styleItem(msg);

            statusForm.append(msg);

            try {

                fc = (FileConnection) Connector.open(filePath, Connector.READ);

                if (fc.exists()) {//checking for file existence
                    
                    fileIs = fc.openInputStream();
                    // The local fileSize hides the field; both hold the same value, and
                    // confirmRemoteFile compares against the field.
                    int fileSize = (int) fc.fileSize();
                    this.fileSize = (int) fc.fileSize();
                    fileName = fc.getName();
                    // The extension is the text after the last dot, lowercased. The media type
                    // stays empty unless it matches one of the lists below.
                    fileExt = fileName.substring(fileName.lastIndexOf('.') + 1);
                    fileExt = fileExt.toLowerCase();
                    mediaType = "";
                    if (fileExt.equals("mid")
                            || fileExt.equals("mp3")
                            || fileExt.equals("amr")
                            || fileExt.equals("amr")) {
                        mediaType = "Audio";
                    }
                    if (fileExt.equals("jpg")
                            || fileExt.equals("jpeg")
                            || fileExt.equals("gif")
                            || fileExt.equals("png")) {
                        mediaType = "Image";
                    }
                    // A resume takes the sent-byte count and checksum from the stored record, so
                    // the server sees the same upload id as before.
                    if(resumeCount > 0) {
                        if(attachStore.attachments.elementAt(recordIndex) != null) {
                            uploadRecord = (Attachment)attachStore.attachments.elementAt(recordIndex);
                            startIndex = uploadRecord.getSentBytes();
                            checksum = uploadRecord.getChecksum();
                        }
                    } else {
                        // A new upload gets a random int as its checksum, which is sent as the
                        // upload id with every chunk and with the final confirmation.
                        Random generator = new Random();
                        checksum = generator.nextInt();
                        uploadRecord = new Attachment();
                        uploadRecord.setFilePath(filePath);
                        uploadRecord.setSize(fileSize);
                        uploadRecord.setSentBytes(0);
                        uploadRecord.setRecordIndex(0);
                        uploadRecord.setChecksum(checksum);
                        uploadRecord.setMediaType(mediaType);
                        uploadRecord.setFileExt(fileExt);
                        uploadRecord.setChecksumType("checksum");
                    }

                    int sizeUp = 0;
                    status = true;

                    // The loop stops at the end of the file, on pause or on a failed chunk. The
                    // last chunk is shorter: a 2500-byte file is sent as 1024, 1024 and 452 bytes.
                    for (int i = 0; i < fileSize && running;) {

                        if ((i + chunkSize) > fileSize) {
                            sizeUp = fileSize - i;
                        } else {
                            sizeUp = chunkSize;
                        }
                        chunkData = new byte[sizeUp];
                        // Every chunk is read, even one that is then skipped, so the stream stays
                        // at offset i.
                        new DataInputStream(fileIs).readFully(chunkData);
                        // skip chunks already sent when resuming
                        if(startIndex != 0 && i <= startIndex) {
                            // Example: a stored count of 2048 skips i = 0, 1024 and 2048 while
                            // count rises to 3, so the next post is chunk 3 at offset 3072. A
                            // stored count of 0 skips nothing.
                            count++;
                            i = i + chunkSize;
                            continue;
                        }
                        // The chunk bytes are turned into a string by ByteUtil.encode and posted
                        // with their number and the upload id.
                        status = sendEmailNotice(ByteUtil.encode(chunkData), count, checksum, fileName, fileSize);

                        if (status) {
                            statusForm.delete(1);
                            // The figure shown is the start offset of the chunk just sent, for
                            // example 2048 after chunk 2.
                            msg = new StringItem("", "Sending " + (chunkSize * count) + " of " + fileSize);
                            MessmoApp.instance.styleItem(msg);

                            statusForm.append(msg);
                            // The saved sent-byte count is the same start offset, which is why a
                            // resume skips up to and including it.
                            uploadRecord.setSentBytes(chunkSize * count);

                            count = count + 1;
                            i = (i + chunkSize);
                        } else {
                            statusForm.delete(1);
                            statusItem = new StringItem("", "File Send Interrupted " + (chunkSize * count) + " of " + fileSize);
                            MessmoApp.instance.styleItem(statusItem);

                            statusForm.append(statusItem);
                            // A failed post stops the loop and marks the upload as not connected,
                            // so it is neither stored as complete nor confirmed.
                            connected = false;
                            break;
                        }
                    }

                    // Only a run that was neither paused nor failed stores the full size; in every
                    // case the record is saved so the progress is kept.
                    if(running && connected) {
                        uploadRecord.setSentBytes(fileSize);
                    }
                    try {
                        // Save errors, including a full record store, are only printed, and the
                        // method goes on.
                        uploadRecord.save();
                    } catch (RecordStoreFullException ex) {
                        ex.printStackTrace();
                    } catch (RecordStoreException ex) {
                        ex.printStackTrace();
                    }

                    // After a pause the compose form is shown, and no confirmation or notice is
                    // sent.
                    if (!running) {
                        MessmoApp.display.setCurrent(attachStore);
                        return;

                    } else if (connected) {

                        // The server is asked how many bytes it holds before the attachment is
                        // announced.
                        status = confirmRemoteFile(fileName, checksum);

                        if (status) {
                            statusForm.delete(1);
                            msg = new StringItem("", "Sending " + fileSize + " of " + fileSize);
                            MessmoApp.instance.styleItem(msg);

                            

                            statusForm.append(msg);
                            // Pause is replaced by Back because there is nothing left to pause.
                            statusForm.removeCommand(pauseCommand);
                            statusForm.addCommand(this.backCommand);

                            // The record is saved a second time, now with the attachment id.
                            uploadRecord.setAttachId(attachId);
                            try {
                                uploadRecord.save();
                            } catch (RecordStoreFullException ex) {
                                ex.printStackTrace();
                            } catch (RecordStoreException ex) {
                                ex.printStackTrace();
                            }

                            // The notice uses the name, extension, media type and size read from
                            // the file earlier in this method.
                            MessmoApp.httpClient.sendAttachment(
                                    email,
                                    fileName,
                                    Integer.toString(attachId),
                                    "checksum",
                                    mediaType,
                                    fileExt,
                                    Integer.toString(fileSize),
                                    subject,
                                    note,
                                    reference,
                                    MessmoApp.httpClient.phoneNumber,
                                    msgId,
                                    extraInfo,
                                    extraData
                                    );

                        } else {
                            
                            statusForm.removeCommand(pauseCommand);
                            statusForm.addCommand(this.backCommand);
                            statusItem = new StringItem("", "May be you lost your connectivity....");
                            MessmoApp.instance.styleItem(statusItem);

                            

                            statusForm.append(statusItem);
                            
                        }
                                                
                    } else {
                        // A failed chunk ends here with the same message as a failed confirmation.
                        statusForm.removeCommand(pauseCommand);
                            statusForm.addCommand(this.backCommand);
                            statusItem = new StringItem("", "May be you lost your connectivity....");
                            MessmoApp.instance.styleItem(statusItem);
                            
                            statusForm.append(statusItem);
                    }
                } else {
                    // When the file does not exist, the 'Start' line is replaced by a failure
                    // line.
                    statusForm.delete(1);
                    statusItem = new StringItem("", "Failed : Unable to read File");
                    MessmoApp.instance.styleItem(statusItem);
                    statusForm.append(statusItem);
                    
                }
            } catch (Exception e) {
                // Any other exception, such as an IOException while reading the file, is shown
                // with its message, and Back takes the place of Pause.
                statusItem = new StringItem("", "Error Cant Read File : " + e.getMessage());
                    MessmoApp.instance.styleItem(statusItem);
                    statusForm.append(statusItem);
                    
                    statusForm.removeCommand(pauseCommand);
                            statusForm.addCommand(this.backCommand);
                            
            } finally {
                // The file connection and its stream are both closed, whatever the outcome.
                if (fc != null) {
                    try {
                        fc.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
                if (fileIs != null) {
                    try {
                        fileIs.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }
    }

    /** Posts one encoded chunk of the file to the server
     * @param md5 encoded chunk data
     * @param postCount number of the chunk
     * @param uploadId of the file
     * @param fileName filename
     * @param fileSize size of the file
     * @return true if the server answered with HTTP OK
     */
    public boolean sendEmailNotice(String md5, int postCount, int uploadId, String fileName, int fileSize) throws IOException {
        // The chunk number and upload id let the server place this chunk. The chunk and the file
        // name are URL-encoded, so the body is plain ASCII.
        String msg = "postcnt=" + postCount + "&msg=" + HttpClient.encode(md5) + "&uploadid=" + uploadId + "&filename=" + HttpClient.encode(fileName) + "&filesize=" + fileSize + "&phoneno=" + MessmoApp.httpClient.phoneNumber;

        boolean status = false;
        try {
            // Each chunk gets its own POST connection to upload/email.php under baseUrl.
            httpConn = (HttpConnection) Connector.open(MessmoApp.baseUrl + "upload/email.php", Connector.READ_WRITE);
            httpConn.setRequestMethod("POST");
            httpConn.setRequestProperty("Connection", "Keep-Alive");
            httpConn.setRequestProperty("Cache-Control", "no-cache");
            httpConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            httpConn.setRequestProperty("Content-Length", Integer.toString(msg.length()));
            httpOut = httpConn.openOutputStream();
            httpOut.write(msg.getBytes());
            httpOut.close();

            // A status other than 200, or an IOException while sending, makes the chunk count as
            // failed.
            if (httpConn.getResponseCode() == HttpConnection.HTTP_OK) {
                status = true;
            } else {
                status = false;
            }

        } catch (IOException e) {
            status = false;
        } finally {
            // httpOut may already be closed; errors while closing either resource are ignored, so
            // cleanup never changes the result.
            if (httpOut != null) {
                try {
                    httpOut.close();
                } catch (IOException ex) {
                }
            }
            if (httpConn != null) {
                try {
                    httpConn.close();
                } catch (IOException ex) {
                }
            }
        }
        return status;
    }

    /** confirms that file is complete on remote server 
     * @param fileName
     * @param checksum
     * @return true if remote file is complete
     */
    public boolean confirmRemoteFile(String fileName, int checksum) throws IOException {
        // Sends the attachment id, the file name, the checksum as upload id, and the fileSize
        // field to the completion script.
        String parameter = "attachid=" + attachId + "&filename=" + HttpClient.encode(fileName) + "&uploadid=" +checksum + "&phoneno=" + MessmoApp.httpClient.phoneNumber + "&filesize=" +Integer.toString(fileSize);
        boolean status = false;
        DataInputStream dis = null;

        StringBuffer getMsg = new StringBuffer();
        try {
            int index = 0;
            httpConn = (HttpConnection) Connector.open(MessmoApp.baseUrl + "upload/createFile"+ "1" + ".php", Connector.READ_WRITE);
            httpConn.setRequestMethod("POST");
            httpConn.setRequestProperty("Connection", "Keep-Alive");
            httpConn.setRequestProperty("Cache-Control", "no-cache");
            httpConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            httpConn.setRequestProperty("Content-Length", Integer.toString(parameter.length()));
            httpOut = httpConn.openOutputStream();
            httpOut.write(parameter.getBytes());
            httpOut.close();
            int respCode = httpConn.getResponseCode();

            if (respCode == HttpConnection.HTTP_OK) {
                // getLength returns -1 when the length is unknown; the body is then read to the
                // end of the stream, otherwise at most len bytes.
                int len = (int) httpConn.getLength();
                dis = httpConn.openDataInputStream();
                int ch;
                while ((len < 0 || index < len) && (ch = dis.read()) != -1) {
                    // Each byte becomes one character, which is enough for the plain number the
                    // reply is parsed as.
                    getMsg.append((char) (byte) ch);
                    index++;
                }
                try {
                    // The reply must be a bare integer. For a 5000-byte file, '5000' or '5120'
                    // confirms and '4096' does not; text that fails to parse, including a number
                    // with a trailing newline, counts as not complete.
                    int uploadSize = Integer.parseInt(getMsg.toString());
                    if(uploadSize >= fileSize) {
                        status = true;
                    } else {
                        status = false;
                    }
                } catch (Exception e) {
                    status = false;
                }


            } else {
                status = false;
            }
        } catch (IOException e) {
            status = false;
        } finally {
            // Stream, output and connection are each closed separately, and close errors are
            // ignored.
            if (dis != null) {
                try {
                    dis.close();
                } catch (IOException ex) {
                }
            }
            if (httpOut != null) {
                try {
                    httpOut.close();
                } catch (IOException ex) {
                }
            }
            if (httpConn != null) {
                try {
                    httpConn.close();
                } catch (IOException ex) {
                }
            }
        }
        return status;
    }

    
    /** Checks if C:/ is accessible */
    public boolean hasCFileAccess()
    {
        try
        {
            boolean status = false;
            FileConnection fc = (FileConnection)Connector.open("file:///c:/", Connector.READ);
            fc.close();
            status = true;
            return status;

        }
        catch (Exception e)
        {
            showAccessError();
            return false;
        }
    }

}
