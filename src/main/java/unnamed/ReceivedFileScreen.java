/*
 * Presents a received attachment as an implicit list of actions, and gets its bytes from the last
 * saved file, the record-store cache or a server download. Each constructor fills the shared data
 * array. It then opens an image viewer, starts media playback or offers Play, View and Save As
 * entries chosen by file extension. Saving runs on a background thread. That thread writes data
 * under savePath, or first opens a file browser to pick a folder. It records the saved path and
 * attach id, so a later screen for the same attachment reads the file back through loadFromStore.
 * Playback asks the server for a file path and streams it through a Player, whose END_OF_MEDIA
 * event updates the status form.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

import messmo.MessmoApp;

/**
 * Listens to commands from this list, the rename form and the play form, and to events from the
 * player it creates.
 */
public class ReceivedFileScreen extends List implements CommandListener,PlayerListener{
  
  public Command backCommand;
  public Command saveCommand;
  public Command viewCommand;
  public Command playCommand;
  public Command backFromPlayCommand;
  public Command closeCommand;
  /**
   * Attachment bytes shared by viewing, caching and saving; null until the saved file, the record
   * store or a download fills it.
   */
  public byte[] data=null;

  private String origin;
  private String fileType="";
  private String rootUrl;
  
  private Form renameForm;
  private Form playForm;
  private TextField renameField;
  
  /**
   * 1 when the attachment checksum string is exactly "messmo", else 0; the second constructor
   * takes it as given.
   */
  public int fromMessmo;
  
  public String fileName;
  public String attachId;
  public String savePath;
  public String contentType="";
  public int size;
  /**
   * Cache limit in bytes, maxSizeKb times 1024, so 100 KB gives 102400; size is the declared
   * attachment size compared against it.
   */
  public int maxSize;
  
  /**
   * True only when the first constructor built the screen from a Message.
   */
  private boolean fromList=false;
  public Message attachment=null;
  public Vector attachments=null;
  public String[] attachmentNames=null;
  /** Attach id of the file last written by writeFile, the one at MessmoApp.mainMenu.getSavePath() */
  private static String savedAttachId;

  
  
  /**
   * Builds the screen from a stored message. The attachment code keys the cache and the download,
   * the attachment name fills contentType and the attachment id becomes fileName.
   */
  public ReceivedFileScreen(Message attachment,String[] names,Vector attachments) {
    super("File Received", List.IMPLICIT);
    
    try{
    
    this.attachment=attachment;
    this.fromList=true;
    this.attachmentNames=names;
    this.attachments=attachments;
    this.attachId=attachment.getAttachmentCode();
    this.contentType=attachment.getAttachmentName();
    
    this.maxSize=(MessmoApp.httpClient.maxSizeKb)*1024;
    // An empty size string counts as 0; any other non-numeric value throws and ends in the alert
    // from the outer catch.
    if(attachment.getAttachmentSize().equals("")){
      this.size=0;
    }else{
      this.size=Integer.parseInt(attachment.getAttachmentSize());
    }
    this.origin=attachment.getSenderNumber();
    if(attachment.getAttachmentChecksum().equals("messmo")){
      this.fromMessmo=1;
    }else{
      this.fromMessmo=0;
    }
    rootUrl="file:///root1/";
    this.fileName=attachment.getAttachmentId();
    fileType="string";
    saveCommand=new Command("Save As",Command.ITEM, 4);
    playCommand=new Command("Play",Command.ITEM, 3);
    viewCommand=new Command("View",Command.ITEM, 2);
    backCommand=new Command("Back",Command.BACK,1);
    closeCommand=new Command("Back",Command.BACK,1);
    this.addCommand(backCommand);
    this.setCommandListener(this);
    // loadFromStore leaves data null when the last saved file is missing or another attachment's,
    // and only then is the attachment downloaded.
    loadFromStore();
    if(data==null){
    try{
    int width=150;
    int height=150;
    // The request asks for half the current screen, e.g. 240x320 gives width=120&height=160; with
    // no current displayable the 150x150 default stays.
    try{
    
    width=MessmoApp.display.getCurrent().getWidth()/2;
    height=MessmoApp.display.getCurrent().getHeight()/2;
    
    }catch(Exception ex){
      width=150;
      height=150;
    }
    
    String url = MessmoApp.baseUrl+"upload/getFile1.php?attachid=" + attachId+"&width="+width+"&height="+height;
    if(downloadAttachment(url,fileName)){
      
      MessmoApp.progress.dismiss();
      
      // A read status of 1 is cleared to 0 and committed once the file arrives; a failure to
      // persist it is ignored.
      if (attachment.getReadStatus() == 1) {
        attachment.setReadStatus(0);
        try {
          attachment.save();
          MessmoApp.database.commit();
        } catch(Exception e) {}
      }
      // After a download this path always opens the image viewer, whatever the extension.
      viewImage();
    }else{
      MessmoApp.progress.dismiss();
      MessmoApp.display.setCurrent(MessmoApp.instance.createAlert(MessmoApp.titlePrefix+MessmoApp.titleSuffix, "Unable to load Image or Invalid File or Corrupt File"), MessmoApp.mainMenu);
    }
    }catch(Exception ex){
      MessmoApp.progress.dismiss();
      MessmoApp.display.setCurrent(MessmoApp.instance.createAlert(MessmoApp.titlePrefix+MessmoApp.titleSuffix, "Unable to load Image or Invalid File or Corrupt File"), MessmoApp.mainMenu);
    }
    }else{
      MessmoApp.progress.dismiss();
      // The bytes came from the saved file, so the extension decides between player and viewer.
      dispatchByType();
    }
    }catch(Exception x){
      MessmoApp.progress.dismiss();
      MessmoApp.display.setCurrent(MessmoApp.instance.createAlert(MessmoApp.titlePrefix+MessmoApp.titleSuffix, "Unable to load Image or Invalid File or Corrupt File"), MessmoApp.mainMenu);
    }
  }
  
  /**
   * Builds the screen from loose attachment fields. Unlike the first constructor, it checks the
   * record-store cache when nothing has been saved yet, and it sends the full screen size with the
   * request.
   */
  public ReceivedFileScreen(String origin, String fileName, String fileType, int fromMessmo,
      String attachId,int size,String contentType) {
    super("File Received", List.IMPLICIT);
    this.attachId = attachId;
    this.contentType=contentType;
    this.maxSize=(MessmoApp.httpClient.maxSizeKb)*1024;
    this.size=size;
    this.origin=origin;
    this.fromMessmo = fromMessmo;
    rootUrl="file:///root1/";
    this.fileName=fileName;
    this.fileType=fileType;
    saveCommand=new Command("Save As",Command.ITEM, 4);
    playCommand=new Command("Play",Command.ITEM, 3);
    viewCommand=new Command("View",Command.ITEM, 2);
    backCommand=new Command("Back",Command.BACK,1);
    closeCommand=new Command("Back",Command.BACK,1);
    this.addCommand(backCommand);
    this.setCommandListener(this);
    
    // An empty save path means no file has been written yet, so the record store keyed by attachId
    // is tried before the server.
    if(MessmoApp.mainMenu.getSavePath().equals("")){
      FileStore store =new FileStore();
      try{
        if(store.lookup(attachId,0)){
          MessmoApp.progress.setTitle("Opening File...");
          data=store.getBytes();
          MessmoApp.progress.dismiss();
          dispatchByType();
        }else{
    
          MessmoApp.progress.setTitle("Getting attachment from the messmo server.");
          int width=150;
          int height=150;
          try{
          
          width=MessmoApp.display.getCurrent().getWidth();
          height=MessmoApp.display.getCurrent().getHeight();
          
          }catch(Exception ex){
            width=150;
            height=150;
          }
          
          String url = MessmoApp.baseUrl+"upload/getFile1.php?attachid=" + attachId+"&width="+width+"&height="+height;
          
          if(downloadAttachment(url,this.fileName)){
            MessmoApp.progress.dismiss();
            // A fresh download only shows this list, whose entries downloadAttachment has already
            // added; no viewer or player opens here.
            MessmoApp.display.setCurrent(this);
            
          }else{
    
            MessmoApp.progress.dismiss();
            MessmoApp.display.setCurrent(MessmoApp.instance.createAlert(MessmoApp.titlePrefix+MessmoApp.titleSuffix, "Unable to load Image or Invalid File or Corrupt File"), MessmoApp.mainMenu);
          }
        }
       }catch(RecordStoreException e) {
         
         MessmoApp.progress.dismiss();
         MessmoApp.display.setCurrent(MessmoApp.instance.createAlert(MessmoApp.titlePrefix+MessmoApp.titleSuffix, "Unable to load Image or Invalid File or Corrupt File"), MessmoApp.mainMenu);
       }
    }else{
      // Otherwise the saved file is used only if it was saved from this attachId.
      loadFromStore();
      if(data==null){
      try{
      int width=150;
      int height=150;
      try{
      
      width=MessmoApp.display.getCurrent().getWidth();
      height=MessmoApp.display.getCurrent().getHeight();
      
      }catch(Exception ex){
        width=150;
        height=150;
      }
      
      String url = MessmoApp.baseUrl+"upload/getFile1.php?attachid=" + attachId+"&width="+width+"&height="+height;
      
      if(downloadAttachment(url,this.fileName)){
        
        MessmoApp.progress.dismiss();
        MessmoApp.display.setCurrent(this);
      }else{
        MessmoApp.progress.dismiss();
        MessmoApp.display.setCurrent(MessmoApp.instance.createAlert(MessmoApp.titlePrefix+MessmoApp.titleSuffix, "Unable to load Image or Invalid File or Corrupt File"), MessmoApp.mainMenu);
      }
      }catch(Exception ex){
        MessmoApp.progress.dismiss();
        MessmoApp.display.setCurrent(MessmoApp.instance.createAlert(MessmoApp.titlePrefix+MessmoApp.titleSuffix, "Unable to load Image or Invalid File or Corrupt File"), MessmoApp.mainMenu);
      }
      }else{
        MessmoApp.progress.dismiss();
        dispatchByType();
      }
    }
    
  }
  
  /**
   * Chooses playback for audio and video extensions and the viewer for image extensions, then adds
   * the list entries. Extensions are compared in lower case, so PHOTO.JPG is viewed, and one in
   * neither group gets only Save As.
   */
  private void dispatchByType(){
    
    String ext=MessmoApp.instance.fileExtension(fileName).toLowerCase();
    if (ext.equals("mid")||ext.equals("mp3")||ext.equals("amr")||ext.equals("amr")||ext.equals("mpeg")
        ||ext.equals("3gp")||ext.equals("avi")||ext.equals("wav")){
      playMedia();
    }
    if (ext.equals("jpg")||ext.equals("jpeg")||ext.equals("gif")||ext.equals("png")||ext.equals("ico"))
    {
      viewImage();
    }
    addActions();
  }
  
  public void setSavePath(String path){
    this.savePath=path;
  }

  /**
   * Appends entries whose text commandAction matches when the list's select fires, so the strings
   * "Play", "View" and "Save As" must stay in step with it.
   */
  private void addActions() {
    // If this is (1) a sound file, add play option
    String ext=MessmoApp.instance.fileExtension(fileName).toLowerCase();
    if (ext.equals("mid")||ext.equals("mp3")||ext.equals("amr")||ext.equals("amr")||ext.equals("mpeg")
        ||ext.equals("3gp")||ext.equals("avi")||ext.equals("wav")){
      
      addCommand(playCommand);
      append("Play",null);
    }
    // If this is (2) an image file, add view option
    if (ext.equals("jpg")||ext.equals("jpeg")||ext.equals("gif")||ext.equals("png"))
    {
      addCommand(viewCommand);
      append("View",null);
    }

    // Always add the save as item...
    addCommand(saveCommand);
    append("Save As",null);
  }

  /**
   * One handler serves this list, the rename form and the play form, so several branches check
   * which displayable is current.
   */
  public void commandAction(Command command, Displayable screen) {
    if (command == saveCommand) { saveAs(); }
    else if (command == viewCommand) { viewImage(); }else if(command==playCommand){
      playMedia();
    }else if(command==this.backFromPlayCommand){
      MessmoApp.display.setCurrent(this);
    }else if(command ==this.backCommand) {
      // Back on the rename form returns to the list; from anywhere else it leaves for the main
      // menu.
      if (MessmoApp.display.getCurrent() == this.renameForm) { MessmoApp.display.setCurrent(this); } else { MessmoApp.display.setCurrent(MessmoApp.mainMenu); }
    } else {
      // Any other command, including the list's implicit select, is resolved by the text of the
      // selected entry.
      if (MessmoApp.display.getCurrent() == this.renameForm) { MessmoApp.display.setCurrent(this); }
      else {

        if (this.getString(this.getSelectedIndex()).equals("View")) { viewImage(); }
        else if(this.getString(this.getSelectedIndex()).equals("Play")) {playMedia();}
        else if (this.getString(this.getSelectedIndex()).equals("Save As")) { saveAs(); }
        else { MessmoApp.display.setCurrent(MessmoApp.mainMenu); }
      }
    }
  }

  /**
   * When Save As comes from the rename form, the edited text replaces fileName before the write is
   * tried again.
   */
  private void saveAs() {
    if (MessmoApp.display.getCurrent() == this.renameForm) {
      this.fileName = this.renameField.getString();
      MessmoApp.display.setCurrent(this);
    }
    // Saving runs on its own thread so the file connection work happens outside the command
    // callback.
    Thread t = new Thread(new Runnable() { public void run() { saveToDisk(); } });
    t.start();
  }

  private void viewImage() {
    try {
      
      if(fromList){
        
        new ImageViewer(data, this);
      }else{
      
        new ImageViewer(data, this);
      }
    }catch(OutOfMemoryError ex){
      MessmoApp.progress.dismiss();
      MessmoApp.display.setCurrent(MessmoApp.instance.createAlert(MessmoApp.titlePrefix+MessmoApp.titleSuffix, "Unable to view large image. Use Options - Save As"), MessmoApp.mainMenu);
    }
  }
  
  /**
   * Fetches bytes into data and adds the list entries; returns false only when fetchBytes yields
   * null.
   */
  public boolean downloadAttachment(String url,String fileName){
	    	data=MessmoApp.httpClient.fetchBytes(url);
	    	if(data==null)
	    	  return false;
	      addActions();
	      // Only attachments within the size limit are cached in the record store
	      if (size > maxSize) {
	         String tempFileName ="";
	      }
	    else{
	      // Storage is reserved, written and saved under attachId. Each failure is only printed
	      // and the method still returns true; e.g. with maxSize 102400, a size of 50000 is cached
	      // and 150000 is not.
	      FileStore store=new FileStore();
	      try{
	        store.reserve(maxSize,size);
	      }catch(Exception ex){
	        ex.printStackTrace();
	      }
	      store.setName(attachId);
	      store.write(data);
	      try{
	        store.save();
	      }catch (RecordStoreFullException e) {
	        e.printStackTrace();
	      } catch (RecordStoreException e) {
	        e.printStackTrace();
	      }
	    }
	    return true;
	  }
  
  public void saveToDisk() { 
    // With no folder chosen yet, a FileBrowser built with this screen and the value 3 takes over
    // the display.
    if (savePath != null) { writeFile(); } else {
      FileBrowser psc=new FileBrowser(this, 3);
      MessmoApp.display.setCurrent(psc.fileList);
    }
  }

  /**
   * Writes data to savePath plus the checked file name only when no file of that name exists; an
   * existing name opens the rename form instead.
   */
  public void writeFile() {
    FileConnection fc = null;
    OutputStream output = null;
    try {
      String name = plainFileName(fileName);
      if (name == null) {
        throw new IOException("Invalid file name");
      }
      // savePath is used as a plain URL prefix, so it must end with a separator for the name to
      // land inside that folder.
      fc = (FileConnection)Connector.open(savePath + name);
      // If no exception is thrown, then the URI is valid, but the file may or may not exist.
      if (!fc.exists()) {
        // create the file if it doesn't exist
        fc.create();
        output = fc.openOutputStream();
        output.write(data);
        output.flush();
        output.close();
        fc.close();
        // size() here is the List's entry count, not the size field; with three entries the one at
        // index 2 is removed.
        if (this.size() == 3) { delete(2); }
        MessmoApp.display.setCurrent(MessmoApp.instance.createAlert(MessmoApp.titlePrefix+MessmoApp.titleSuffix, "File Saved"), this);
        FileStore f=new FileStore();
        f.lookup(attachId,1);
        // The saved path and attach id are recorded together, so loadFromStore reads this file
        // back only for the same attachment.
        MessmoApp.mainMenu.setSavePath(savePath+name);
        savedAttachId = attachId;
        MessmoApp.httpClient.lastSavePath = savePath;
        
      } else {
        // Must be valid path, but already exists
        showExistsForm();
      }
    } catch (Exception e) {
      MessmoApp.display.setCurrent(this);
      if (this.size() == 3) { delete(2); }
      // Any failure, including a name rejected by plainFileName, ends in the permissions alert
      // over this list.
      MessmoApp.display.setCurrent(MessmoApp.instance.createAlert(MessmoApp.titlePrefix+MessmoApp.titleSuffix, "Please enable write access permissions to enable the application to access the phone file system."), this);
    } finally {
      if (fc != null) {
        try {
          fc.close();
        } catch (Exception e) {
           e.printStackTrace();
        }
      }
      if (output != null) {
        try {
          output.close();
        } catch (Exception e) {
           e.printStackTrace();
        }
      }
    }
  }


  /**
   * Returns the text after the last slash or backslash, unchanged. Returns null when that text
   * holds an encoded slash or backslash, or when it is empty, "." or ".." once %2e is read as a
   * dot and spaces are trimmed. For example "in/photo.jpg" gives "photo.jpg", while "%2E%2e" and
   * "a%2fb" give null.
   */
  private static String plainFileName(String name) {
    if (name == null) { return null; }
    int cut = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
    String base = name.substring(cut + 1);
    String lower = base.toLowerCase();
    if (lower.indexOf("%2f") >= 0 || lower.indexOf("%5c") >= 0) { return null; }
    StringBuffer dots = new StringBuffer();
    int i = 0;
    while (i < lower.length()) {
      if (lower.startsWith("%2e", i)) { dots.append('.'); i += 3; }
      else { dots.append(lower.charAt(i)); i++; }
    }
    String plain = dots.toString().trim();
    if (plain.length() == 0 || plain.equals(".") || plain.equals("..")) { return null; }
    return base;
  }

  private void showExistsForm() {
    // The form reuses saveCommand and backCommand, so commandAction recognises it only by its
    // being the current displayable.
    this.renameForm = new Form("File Exits");
    StringItem si = new StringItem("", "Warning : " + fileName + " Already Exists");
    MessmoApp.instance.styleItem(si);
    renameForm.append(si);
    // The field starts with the current name and accepts at most 30 characters.
    this.renameField = new TextField("Rename To", this.fileName, 30, TextField.ANY);
    renameForm.append(renameField);
    renameForm.addCommand(saveCommand);
    renameForm.addCommand(backCommand);
    renameForm.setCommandListener(this);
    MessmoApp.display.setCurrent(renameForm);
  }
  
  /**
   * Setup runs on its own thread because it makes an HTTP request and realizes and prefetches the
   * player.
   */
  private void playMedia(){
    Thread t=new Thread(new Runnable(){
      public void run(){
        startPlayback();
      }
    });
    t.start();
    
  }

  /**
   * Stops any earlier player, asks the server for the file's path and plays the URL built from it.
   * Any Throwable relabels the status item "Failed ", and the form is shown either way.
   */
  public void startPlayback(){
    playForm=new Form("Playing ...");
    StringItem si=new StringItem("Status: ","Playing...");
    MessmoApp.instance.styleItem(si);
    playForm.append(si);
    try{
    this.stopPlayer();
    String playUrl=MessmoApp.startScreen.httpGet(MessmoApp.baseUrl+"upload/getFilePath.php?attachid=" + attachId);
    
    player=Manager.createPlayer(MessmoApp.baseUrl+"upload/"+playUrl);
    player.addPlayerListener(this);
   
    player.realize();
    
    // Only media offering a VideoControl gets a video item, appended after the status line.
    VideoControl vc=(VideoControl)player.getControl("VideoControl");
    
    if(vc!=null){
      Item videoItem=(Item)vc.initDisplayMode(
          VideoControl.USE_GUI_PRIMITIVE, 
          null);
    
      playForm.append(videoItem);
    }
    
    player.prefetch();
    player.start();
    }catch(Throwable ex){
      playForm.get(0).setLabel("Failed ");
    }
    backFromPlayCommand=new Command("Back",Command.BACK,1);
    playForm.addCommand(backFromPlayCommand);
    playForm.setCommandListener(this);
    MessmoApp.display.setCurrent(playForm);
  }
  
  /**
   * Walks the player down one state at a time, and each check rereads the state. A started player
   * is stopped, deallocated once PREFETCHED and closed once REALIZED. The reference is cleared in
   * every case.
   */
  public void stopPlayer()throws MediaException{
      if(player != null){
          if(player.getState() == Player.STARTED)
              player.stop();
          if(player.getState() == Player.PREFETCHED)
              player.deallocate();
          if(player.getState() == Player.REALIZED 
                  ||player.getState() == Player.UNREALIZED)
              player.close();
              
      }
      player = null;
  }
  
  private Player player;
  /**
   * At end of media the player is released and item 0, the status line, is replaced by a
   * completion line appended at the end of the form; a MediaException is ignored.
   */
  public void playerUpdate(Player player1, String event, Object arg) {
    
      // gets called every time a player event occurs.
      // if the player event is "EndofMedia",stop
      if (event == PlayerListener.END_OF_MEDIA) {
          try {
              stopPlayer();
              playForm.delete(0);
              StringItem si=new StringItem("Status: ","Playing Complete");
              MessmoApp.instance.styleItem(si);
              playForm.append(si);
          } catch (MediaException e) {
          }
      }
  }
  
  /**
   * Reads the whole file at the last saved path into data when it was saved from this attachment.
   * Otherwise, or on any failure, data stays null and the caller downloads instead.
   */
  public void loadFromStore(){
    FileConnection fc=null;
    InputStream input=null;
    try{
      
      // savedAttachId is static, so this match holds across screens; while no file has been saved
      // it is null and nothing loads.
      if(!attachId.equals(savedAttachId)){ return; }
      fc=(FileConnection)Connector.open(MessmoApp.mainMenu.getSavePath());
      if(fc.exists()){
        input=fc.openInputStream();
        // The whole file is read into one array sized by fileSize().
        data=new byte[(int)fc.fileSize()];
        new DataInputStream(input).readFully(data);
      }
    }catch(Exception ex){}
    finally{
      if(fc!=null){try {
        fc.close();
      } catch (IOException e) {
        e.printStackTrace();
      }}
      if(input!=null){
        try {
          input.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
  }
  
}
