/*
 * Shows stored messages for one folder in an implicit List, inboxList, and carries out the user's
 * commands on them. loadMessages reads the records into messages and fills the list. In folder 1
 * the list starts with one entry per sender (viewMode 1), and openGroup expands a sender into one
 * entry per message (viewMode 2); the other folders always list single messages. commandAction
 * handles every command from inboxList, the confirmation forms and the reply-choice list, and
 * findMessageIndex turns the selected list position into an index in messages. Commands that index
 * messages therefore need loadMessages to have run first.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStoreException;

import messmo.MessmoApp;

public class InboxForm extends Form implements CommandListener {

    /**
     * Passed by deleteCurrent as the displayable argument; the delete branch of commandAction does
     * not read it.
     */
    public Displayable previous;
    public String sender;
    /**
     * Set to true when Back leaves this screen for the main menu; nothing in this class resets it.
     */
    public boolean backPressed=false;

    public Command backCommand;
    public Command replyCommand;
    public Command deleteCommand;
    public Command readCommand;
    public Command continueCommand;
    public Command voiceCallCommand;
    public Command deleteAllCommand;


    /**
     * Created fresh by showDeleteAllConfirm and null until then; commandAction compares commands
     * by identity, so only the latest instances match.
     */
    public Command yesCommand;
    public Command noCommand;
    public Command forwardCommand;
    /**
     * Created by showReplyChoice each time the reply list is built.
     */
    public Command selectCommand;
    public Command backReplyCommand;
	public Command moreCommand;


    /**
     * Messages in display order after loadMessages; every index from findMessageIndex points into
     * this Vector.
     */
    private Vector messages;
    /**
     * Recomputed from messages.size(); findMessageIndex uses it to stop its loop early.
     */
    private int messageCount=0;
    /**
     * Set by showReplyChoice; 1 sends Back on the reply list to inboxList, any other value to the
     * detail screen.
     */
    private int replyMode;
    private List inboxList;
    private List replyList;
    // 1 = inbox, 2 = outbox, 3 = do box
    public int folder=1;
    /**
     * 1 means each list entry is a sender; 2 means each entry is one message.
     */
    private int viewMode=1;
	/**
	 * Filled by openMessage before the image-viewing thread starts; other code reads them through
	 * the static getters at the end.
	 */
	private Message selectedMessage=null;
    private Vector mediaUrls=null;
    /**
     * Tags searched for in a message's profile XML by parseFields; their order sets the order of
     * mediaUrls, and the array is also handed to ReceivedFileScreen.
     */
    public String[] fieldNames      = {
                "Name",
                "Age",
                "Gender",
                "Origin"
                };

	/**
	 * Only Back and Read go onto the list here; setFolder and openGroup add the delete commands,
	 * while reply, forward, voice call and More are created but not added in this class.
	 */
	public InboxForm() {

            super("Inbox");
            inboxList= new List("Inbox",Choice.IMPLICIT);
            backCommand = new Command("Back", Command.CANCEL, 0);
            readCommand = new Command("Read", Command.OK, 1);
            replyCommand = new Command("Reply", Command.OK, 2);
            forwardCommand = new Command("Forward", Command.OK, 3);
            voiceCallCommand = new Command("Voice Call", Command.OK, 4);
            deleteCommand = new Command("Delete", Command.OK, 5);
            deleteAllCommand = new Command("Delete All", Command.OK, 6);
			moreCommand = new Command("More...", Command.OK, 7);
            inboxList.addCommand(backCommand);
            inboxList.addCommand(readCommand);
            inboxList.setCommandListener(this);
   }

   /**
    * Both delete commands are removed first, so switching back to folder 1 or 3 drops them; only
    * the remaining folders get them added again.
    */
   public void setFolder(int folder) {
        this.folder=folder;
        inboxList.removeCommand(deleteCommand);
        inboxList.removeCommand(deleteAllCommand);
        if (this.folder==1) {
            inboxList.setTitle("Inbox");
        } else if ( this.folder==3) {
            inboxList.setTitle("Do");
        } else {
            inboxList.setTitle("OutBox");
            inboxList.addCommand(deleteCommand);
            inboxList.addCommand(deleteAllCommand);
        }
     }

   /**
    * Appends to inboxList without clearing it, so callers empty the list first. Folder 1 starts in
    * sender view; other folders go straight to message view.
    */
   public void loadMessages(){
       if (folder==1) {
          viewMode=1;
       } else {
          viewMode=2;
       }
      
       
	   
       try {
           messages=null;
           // The folder is passed to readAll, but each message's folder is still checked again
           // below before it is listed.
           messages = Message.readAll("kcktMessages",folder);
           messages = orderMessages(messages);
       } catch (RecordStoreException ex) {
           ex.printStackTrace();
           // An empty Vector stands in on a store failure, so the size() and elementAt calls that
           // follow still work.
           messages = new Vector();
       }

       // ascending sort by time for the do box
       if (folder==3)
       messages = sortByTime(messages);


       messageCount=messages.size();
       for(int i=0;i < messages.size(); i++) {
           if (messages.elementAt(i) != null) {
               Message m = (Message) messages.elementAt(i);

                    // In folder 1, findInList returns false once a sender already has an entry, so
                    // only the first message per sender adds one; other folders list every
                    // message. Example: senders A, A, B give entries A, B in the inbox but three
                    // entries in the outbox.
                    if (m.getFolder()==folder &&findInList(m.getSenderName().equals("")?m.getSenderNumber():m.getSenderName(),m.getReadStatus(),m.isSmartMessage())) {

                addListItem(m.getSenderName().equals("")?m.getSenderNumber():m.getSenderName(), m.getText(), m.getReadStatus(), m.getAttachmentFlag(),m.getType());


	   }
	   }
       }
   }


  /**
   * Walks the input from last to first. Read status 0 goes to the end, and any other status is
   * inserted at position receivedCount, so those messages come first. Each group is in reverse
   * input order. Example: [a(0), b(1), c(0), d(1)] becomes [d]; then [d, c]; then [d, b, c]; then
   * [d, b, c, a].
   */
  private Vector orderMessages(Vector msgVec) {
	   Vector sortedVec = new Vector();
	   Message m = null;
	   int receivedCount = 0;

	   for (int i = msgVec.size() - 1; i >= 0; i--) {
		   m = (Message) msgVec.elementAt(i);
		   if (m.getReadStatus() == 0) {
			   sortedVec.addElement(m);
		   } else {
			   sortedVec.insertElementAt(m, receivedCount);
			   receivedCount++;
		   }
	   }

	   return sortedVec;
   }


   /**
    * Outside folder 1 every message gets its own entry. In the inbox a matching entry means the
    * sender is already listed; a status 1 message then switches that entry's icon to mgear or
    * mnew, so a group holding any status 1 message shows that icon. Image load failures are only
    * printed.
    */
   private boolean findInList(String string, int readStatus, boolean isSmart){
		
		if (folder!=1)
			return true;

		for(int i=0;i < inboxList.size();i++){
			if (inboxList.getString(i).equals(string)) {
				if(readStatus==1){
					try {
						
						if(isSmart)
							inboxList.set(i,inboxList.getString(i),Image.createImage("/mgear.png"));
							else
							inboxList.set(i,inboxList.getString(i),Image.createImage("/mnew.png"));
							
					}catch(Exception e){
                       e.printStackTrace();
					}
	
				}
				return false;
			}
		}
		return true;
	}




   // maps a position in the list to the index of the matching message; only the inbox lists
   // one sender's messages, the other folders list all of theirs
   private int findMessageIndex(int listIndex){
       // r keeps the last matching index, and found counts the matches passed before listIndex.
       // Example: folder 2 messages at indexes 0, 2 and 3 with listIndex 1 give r=0 and found=1,
       // then r=2 and a stop, so the result is 2. With no match the result stays 0.
       int r=0;
	   int found=0;
       messageCount=messages.size();
       for(int i=0;i < messages.size(); i++) {
           if (messages.elementAt(i) != null) {
               Message m = (Message) messages.elementAt(i);
           
               if (m.getFolder()==folder) {
                     String sender = m.getSenderName().equals("") ? m.getSenderNumber() : m.getSenderName();

						if ( folder!=1 || sender.equals(inboxList.getString(listIndex) )){ 

                        r=i;
						if (found==listIndex) {
							 // Setting i to messageCount ends the loop after this pass, so r keeps
							 // the hit.
							 i=messageCount;
						}else
							found++;
					}
					
			   
                }
           }
       }
       return r;
  }

   public void showMainScreen(){
       // Works on the shared MessmoApp.inbox instance rather than this object.
       MessmoApp.display.setCurrent(MessmoApp.inbox.inboxList);
   }

   /**
    * Needs a selected entry, because only IOException is caught here. Status 1 gets po.png and
    * anything else read.png. When just one entry remains, the list is rebuilt from the store,
    * which also resets viewMode through loadMessages.
    */
   public void updateSelectedIcon(int read) {
        try {
            if (read==1) {
                MessmoApp.inbox.inboxList.set(MessmoApp.inbox.inboxList.getSelectedIndex(),MessmoApp.inbox.inboxList.getString(MessmoApp.inbox.inboxList.getSelectedIndex()),Image.createImage("/po.png"));
            } else {
                MessmoApp.inbox.inboxList.set(MessmoApp.inbox.inboxList.getSelectedIndex(),MessmoApp.inbox.inboxList.getString(MessmoApp.inbox.inboxList.getSelectedIndex()),Image.createImage("/read.png"));
            }
        } catch(IOException e) {
            e.printStackTrace();
        }
        if (MessmoApp.inbox.inboxList.size()==1) {

                inboxList.deleteAll();
                loadMessages();
                inboxList.removeCommand(deleteCommand);
                inboxList.removeCommand(deleteAllCommand);

        }
        MessmoApp.display.setCurrent(MessmoApp.inbox.inboxList);
   }


   /**
    * The message text is not used. Type "6" gets gear (status 1) or rgear; other types get pc or
    * new for status 1 and po or read otherwise, with the first of each pair used when
    * hasAttachment is 1. The label is also stored in the sender field.
    */
   public void addListItem(String string, String message, int read,int hasAttachment,String mType) {
       sender = string;
       try{
		 if (mType.equals("6")){

			if (read == 1)
            inboxList.append(string, Image.createImage("/gear.png"));
			else
            inboxList.append(string, Image.createImage("/rgear.png"));

		 }else{
										 
       if (read==1)
          if (hasAttachment==1)
          inboxList.append(string, Image.createImage("/pc.png"));
          else
          inboxList.append(string, Image.createImage("/new.png"));
       else
           if (hasAttachment==1)
              inboxList.append(string, Image.createImage("/po.png"));
           else
              inboxList.append(string, Image.createImage("/read.png"));
        }
       }
       catch(IOException e){
       e.printStackTrace();
       }
   }

   /**
    * Rebuilds from the store so the list matches the records after deletes, and clears the
    * new-message counter if there is one.
    */
   public void clearAndReload(){
       if(MessmoApp.newMessageIndicator!=null){
           MessmoApp.newMessageIndicator.setCount(0);
       }
       messages=null;
       inboxList.deleteAll();
       loadMessages();
       MessmoApp.display.setCurrent(inboxList);
   }

   /**
    * Picks the branch by Command identity. Any command not matched above, such as the implicit
    * selection of a List, reaches the last branch: it stands for Select on the reply list and for
    * Read on inboxList.
    */
   public void commandAction(Command c, Displayable d) {

       if (c==continueCommand) {
           clearAndReload();
       } else
       if (c==backCommand) {
           // In the inbox's message view, Back rebuilds the sender list; loadMessages sets
           // viewMode back to 1.
           if (viewMode==2 && folder==1) {
               inboxList.deleteAll();
               loadMessages();
               inboxList.removeCommand(deleteCommand);
               inboxList.removeCommand(deleteAllCommand);
           } else {
               MessmoApp.display.setCurrent(MessmoApp.mainMenu);
               backPressed=true;
           }
       } else
       if (c==backReplyCommand) {
           if (replyMode==1) {
               MessmoApp.display.setCurrent(inboxList);
           } else {
               MessmoApp.display.setCurrent(MessmoApp.detailScreen);
           }
       } else
       if (c==selectCommand) {
           // The inboxList selection is unchanged while the reply list shows, so it still finds
           // the message being replied to. Reply Cast addresses the sender number and Reply User
           // the originator.
           if (replyList.getString(replyList.getSelectedIndex()).equals("Reply Cast")) {
               int im = findMessageIndex(inboxList.getSelectedIndex());
            Message m = (Message) messages.elementAt(im);
               MessmoApp.composeForm = new ComposeForm("Send Message",2);
               MessmoApp.composeForm.phoneField.setString(m.getSenderNumber());
               MessmoApp.composeForm.delete(0);
               MessmoApp.composeForm.plusPrefixFlag=1;
               MessmoApp.display.setCurrent(MessmoApp.composeForm);
           } else if(replyList.getString(replyList.getSelectedIndex()).equals("Reply User")){
            int im = findMessageIndex(inboxList.getSelectedIndex());
            Message m = (Message) messages.elementAt(im);
               MessmoApp.composeForm = new ComposeForm("Send Message",2);
               MessmoApp.composeForm.phoneField.setString(m.getOriginator());
               MessmoApp.composeForm.delete(0);
               MessmoApp.composeForm.plusPrefixFlag=1;
               MessmoApp.display.setCurrent(MessmoApp.composeForm);
           }
       } else
       if (c==replyCommand) {
           if (inboxList.getSelectedIndex()!=-1) {
                               int im = findMessageIndex(inboxList.getSelectedIndex());

           if (messages.elementAt(im) != null) {
               Message m = (Message) messages.elementAt(im);
               // A message whose sender number is the literal "1801" and that has an originator
               // offers the two-way reply choice; all others open a compose form addressed to the
               // sender number.
               if (m.getSenderNumber().equals("1801") && !m.getOriginator().equals("")) {

                   showReplyChoice(1);
               } else {

                   MessmoApp.composeForm = new ComposeForm("Send Message",2);
                   MessmoApp.composeForm.phoneField.setString(m.getSenderNumber());
                   MessmoApp.composeForm.delete(0);
                   MessmoApp.composeForm.plusPrefixFlag=1;
                   MessmoApp.display.setCurrent(MessmoApp.composeForm);
               }

           }
           } else {
                MessmoApp.display.setCurrent(MessmoApp.instance.createAlert("Error","No Message Found to Reply"));
           }
       }  else
       if (c==voiceCallCommand) {
           if (inboxList.getSelectedIndex()!=-1) {

            int im = findMessageIndex(inboxList.getSelectedIndex());
           if (messages.elementAt(im) != null) {
               Message m = (Message) messages.elementAt(im);
               try{
                // A "+" is prefixed to the stored number. Exceptions from the platform request are
                // only printed.
                MessmoApp.instance.platformRequest("tel:+"+m.getSenderNumber());
            }catch(Exception e){
                e.printStackTrace();
            }
           }
           } else {
                MessmoApp.display.setCurrent(MessmoApp.instance.createAlert("Error","No Message Found to Reply"));
           }
       } else
       if (c==deleteCommand) {
           try{
           if (inboxList.getSelectedIndex()!=-1) {

            int im = findMessageIndex(inboxList.getSelectedIndex());
           if (messages.elementAt(im) != null) {
               Message m = (Message) messages.elementAt(im);
               // After the record is deleted the counts are updated and the list is rebuilt; any
               // exception shows an alert and then returns to inboxList.
               m.delete();
            MessmoApp.mainMenu.updateInboxCount();
           clearAndReload();
           }
           } else {
                MessmoApp.display.setCurrent(MessmoApp.instance.createAlert("Error","No Message Found to Reply"));
           }
           }
           catch(Exception e) {
                MessmoApp.display.setCurrent(MessmoApp.instance.createAlert("Error","Unable to delete the Message"), inboxList);
           }
       } else
       if (c==deleteAllCommand) {
           showDeleteAllConfirm();
       } else
       if (c==yesCommand) {
           try{
           messageCount=messages.size();
           String platformType = System.getProperty("microedition.platform");

           // Walks backwards over messages. In folder 1 it deletes only messages whose label
           // equals the selected entry, which is one sender's messages in either view; other
           // folders delete every message of the folder. Without a selection getString throws and
           // the alert is shown.
           for(int i=messages.size()-1;i >= 0; i--) {
               if (messages.elementAt(i) != null) {
                   Message m = (Message) messages.elementAt(i);
                       if (m.getFolder()==folder) {
                    if (folder==1) {
                        if ((m.getSenderName().equals("") ? m.getSenderNumber() : m.getSenderName()).equals(inboxList.getString(inboxList.getSelectedIndex())))
                        {
                        m.delete();
                        }
                    } else {
                        m.delete();
                    }

               }
               }
           }
           MessmoApp.mainMenu.updateInboxCount();
           clearAndReload();
           }
           catch(Exception e) {
                MessmoApp.display.setCurrent(MessmoApp.instance.createAlert("Error","Unable to delete all the Messages"), inboxList);
           }
       } else
       if (c==noCommand) {
           MessmoApp.display.setCurrent(inboxList);
       } else
       if (c==readCommand) {
           if (inboxList.getSelectedIndex()!=-1) {

               // Sender view opens the group. Message view sends smart messages to
               // openSmartMessage, shows type "7" as a friend request after marking it read, and
               // opens the rest with openMessage.
               if (viewMode==1) {
                    openGroup(inboxList.getString(inboxList.getSelectedIndex()));
                } else {

                    int im = findMessageIndex(inboxList.getSelectedIndex());
                    if (messages.elementAt(im) != null) {

                        Message m = (Message) messages.elementAt(im);
						

                        if(m.isSmartMessage()){

                            inboxList.removeCommand(deleteCommand);
                            inboxList.removeCommand(deleteAllCommand);

							openSmartMessage(m);
							MessmoApp.mainMenu.updateInboxCount();

						}else
						if(m.getType().equals("7")){
									
                            // A failed save is ignored, and the friend request screen is still
                            // shown.
                            try {
                                if (m.getReadStatus()==1) {
                                    m.setReadStatus(0);
                                    m.save();
                                }
                            }
                            catch(Exception e) {

                            }
							
                            MessmoApp.mainMenu.updateInboxCount();
							MessmoApp.mainMenu.showFriendRequest(m.getSenderNumber(),"0",m.getText());


						}

						else{

                        openMessage(m);

                            }
                    }
                }
           } else {
                MessmoApp.display.setCurrent(MessmoApp.instance.createAlert("Error","No Message Found"));
           }
       } else
       if (c==forwardCommand) {
           if (inboxList.getSelectedIndex()!=-1) {
         
           // The index is counted from the end of messages: with 5 messages and entry 0 selected,
           // im is 4.
           int im = messages.size()-inboxList.getSelectedIndex()-1;
           if (messages.elementAt(im) != null) {
               Message m = (Message) messages.elementAt(im);
               MessmoApp.composeForm = new ComposeForm("Send Message",2);
               MessmoApp.composeForm.phoneField.setString("");
               String newFromServer = "";
               String messageData = m.getText();
               if (m.getAttachmentFlag()==1) {
                   // Attachment details are copied so the compose form sends the same attachment,
                   // with attachment state 0 and fileMode 1.
                   MessmoApp.composeForm.attachmentCode=m.getAttachmentCode();
                   MessmoApp.composeForm.attachmentName=m.getAttachmentName();
                   MessmoApp.composeForm.attachmentId=m.getAttachmentId();
                   MessmoApp.composeForm.attachmentType=m.getAttachmentType();
				   MessmoApp.composeForm.attachmentChecksum=m.getAttachmentChecksum();
				   MessmoApp.composeForm.attachmentOwner=m.getAttachmentSize();
                   MessmoApp.composeForm.setAttachmentState(0);
                   MessmoApp.composeForm.fileMode=1;
               }
               MessmoApp.composeForm.messageField.setString(messageData);
               MessmoApp.display.setCurrent(MessmoApp.composeForm);
           }
           } else {
                MessmoApp.display.setCurrent(MessmoApp.instance.createAlert("Error","No Message Found"));
           }
       
	   }else
		if (c == moreCommand) {
			// Hands inboxList to SmartMessageController, which builds a selection list from it.
			MessmoApp.display.setCurrent( SmartMessageController.newSelectionList(inboxList,MessmoApp.instance));
			

   }else

   if (MessmoApp.display.getCurrent()==replyList) {
           commandAction(selectCommand,replyList);
       } else
       if (inboxList.getSelectedIndex()!=-1) {
           if (viewMode==1) {
                    openGroup(inboxList.getString(inboxList.getSelectedIndex()));
                } else {

                    int im = findMessageIndex(inboxList.getSelectedIndex());
                    if (messages.elementAt(im) != null) {

                        Message m = (Message) messages.elementAt(im);
                        if(m.isSmartMessage()){
							 inboxList.removeCommand(deleteCommand);
                             inboxList.removeCommand(deleteAllCommand);
							 openSmartMessage(m);
						     MessmoApp.mainMenu.updateInboxCount();

						}else
						if(m.getType().equals("7")){
									
                            try {
                                if (m.getReadStatus()==1) {
                                    m.setReadStatus(0);
                                    m.save();
                                }
                            }
                            catch(Exception e) {

                            }
							
                            MessmoApp.mainMenu.updateInboxCount();
							MessmoApp.mainMenu.showFriendRequest(m.getSenderNumber(),"0",m.getText());

			      }else

                            openMessage(m);

                    }
                }
           } else {
                MessmoApp.display.setCurrent(MessmoApp.instance.createAlert("Error","No Message Found"));
           }
   }

   /**
    * Takes the image path only when the attachment code is non-empty and not "0", the attachment
    * type is jpg, jpeg, gif, png or ico (any case), and the profile XML yields at least one field.
    * Every other message opens in a MessageDetailForm.
    */
   private void openMessage(Message msg) {
    boolean isImage = false;
    if (msg.getAttachmentCode()!=null &&
            !msg.getAttachmentCode().equals("") && !msg.getAttachmentCode().equals("0")) {
		if (msg.getAttachmentType()!=null &&
		!msg.getAttachmentType().equals("")){
			String fileExt = msg.getAttachmentType().toLowerCase();

			if (fileExt.equals("jpg")||fileExt.equals("jpeg")||fileExt.equals("gif")||fileExt.equals("png")||fileExt.equals("ico")) {
				if (msg.getProfileXml() != null && !msg.getProfileXml().equals("")) {
					mediaUrls = parseFields(msg.getProfileXml());
					if (mediaUrls!=null && !mediaUrls.isEmpty()) {
						isImage = true;
					}
				}
			}
		}
	}
    if (isImage) {
        MessmoApp.progress = new StatusForm("");
        MessmoApp.progress.mode = 0;
        MessmoApp.progress.show();
        MessmoApp.display.setCurrent(MessmoApp.progress);
        selectedMessage = msg;
        (new Thread(new Runnable() {
            public void run() {
				ReceivedFileScreen receivedFileScreen = new ReceivedFileScreen(selectedMessage, fieldNames, mediaUrls);
            }
        })).start();

    } else {
        MessmoApp.detailScreen=new MessageDetailForm(msg,msg.getSenderName().equals("") ? msg.getSenderNumber() : msg.getSenderName());
        MessmoApp.display.setCurrent(MessmoApp.detailScreen);
    }
}
    /**
     * Keeps the non-empty field values in fieldNames order and skips missing tags; on an exception
     * the whole result becomes null, which openMessage treats as no images.
     */
    private Vector parseFields(String xml) {
        Vector ret = new Vector();
        String field = null;
        try {
            for (int i = 0; i < fieldNames.length; i++) {
                field = extractField(xml, fieldNames[i]);
                if (field != null && !field.equals("")) {
                    ret.addElement(field);
                }
            }
        } catch (Exception e) {
            ret = null;
        }
        return ret;
    }

    private String extractField(String xml, String field) {
        String ret = null;
        try {
            // Takes the text from just after the first occurrence of the name up to the first
            // "/"+name. Example: "<Name>Ann</Name>" gives substring(5,10), which is ">Ann<". If a
            // tag is missing, substring throws and null is returned.
            ret = xml.substring((xml.indexOf(field) + field.length()), xml.indexOf("/" + field));
            StringBuffer sb = new StringBuffer(ret);
            // Each pass deletes the first "&" through the first ";" inclusive, so "a&amp;b"
            // becomes "ab"; a ";" before the "&" makes delete throw, and the result is null.
            while (ret.indexOf('&') != -1 && ret.indexOf(';') != -1) {
                sb.delete(ret.indexOf("&"), ret.indexOf(";") + 1);
                ret = sb.toString();
            }
        } catch (Exception e) {
            ret = null;
        }
        return ret;
    }
   /**
    * Lists the sender's messages in messages order, which matches the way findMessageIndex counts
    * them. With exactly one message, Read is sent at once so that message opens directly.
    */
   private void openGroup(String sender)
   {
	    inboxList.deleteAll();
        int msgCnt=0;
	    for(int i=0;i < messages.size(); i++) {
	       if (messages.elementAt(i) != null) {
		      Message m = (Message) messages.elementAt(i);

		     if (m.getFolder()==folder &&
				 (m.getSenderName().equals("") ? m.getSenderNumber() : m.getSenderName()).equals(sender)) {

			addListItem(m.getSenderName().equals("")?m.getSenderNumber():m.getSenderName(), m.getText(),m.getReadStatus(), m.getAttachmentFlag(),m.getType());
            msgCnt++;
		  }
		}
	 }
	 viewMode=2;
	 inboxList.addCommand(deleteCommand);
	 inboxList.addCommand(deleteAllCommand);
     if(msgCnt==1) {
         commandAction(readCommand,inboxList);
     }

   }

   public void showLowMemoryWarning() {
    Form f = new Form("Low in Memory");
    // Continue is handled in commandAction, which rebuilds the list through clearAndReload.
    continueCommand = new Command("Continue", Command.OK, 0);
    f.append(new StringItem("Warning :","Your handset is running out of memory to recive new messages"));
    f.addCommand(continueCommand);
    f.setCommandListener(this);
    MessmoApp.display.setCurrent(f);
   }

   public void showDeleteAllConfirm() {
    Form f = new Form("Delete All");
    yesCommand = new Command("Yes", Command.OK, 0);
    noCommand = new Command("No", Command.CANCEL, 0);
    String msgLoc="";
    // Only the wording depends on folder and viewMode; what Yes deletes is decided in
    // commandAction.
    if (folder==1) {
        if (viewMode==2)
            msgLoc="in this message group?";
        else
            msgLoc="in your Inbox?";
    } else if (folder==3) {
        msgLoc="in your Dobox?";
    } else if (folder==2) {
        msgLoc="in your Outbox?";
    }
    f.append(new StringItem("Confirm :","Are you Sure to delete all the Messages "+msgLoc));
    f.addCommand(yesCommand);
    f.addCommand(noCommand);
    f.setCommandListener(this);
    MessmoApp.display.setCurrent(f);
   }


   /**
    * A new list and new Select and Back commands are built on each call; an implicit selection on
    * it reaches the last branch of commandAction, which treats it as Select.
    */
   public void showReplyChoice(int type) {
        replyMode=type;
        replyList = new List("Reply To",Choice.IMPLICIT);
        replyList.append("Reply Cast", null);
        replyList.append("Reply User", null);
        replyList.setCommandListener(this);
        selectCommand = new Command("Select", Command.OK, 0);
        backReplyCommand = new Command("Back", Command.CANCEL, 0);
        replyList.addCommand(backReplyCommand);
        replyList.addCommand(selectCommand);
        MessmoApp.display.setCurrent(replyList);
   }

	private void openSmartMessage(Message msg) {
	
		// The text is turned into bytes with the platform's default encoding before parsing.
		InputStream is = new ByteArrayInputStream(msg.getText().getBytes());

		try {
		SmartMessageParser parser = new SmartMessageParser();
		
		SmartMessage message = parser.parse(is);
			SmartMessageController.midlet = MessmoApp.instance;
			
			Displayable current = null;
			// Only version "1.1" is built into a screen; any other version gets an alert that
			// returns to the screen shown now.
			if (!"1.1".equals(message.getVersion())) {
			current = SmartMessageController.newAlert("Smart message version is not supported by current client, Please download new messmo client",MessmoApp.display.getCurrent());
	
			}else{
			
			message.setRecord(msg);

			current=SmartMessageController.buildScreen(message, MessmoApp.display.getCurrent(), MessmoApp.instance);
		
			
				// mark the message as read
				try {
					// The message is marked read only after its screen has been built; a failed
					// save is printed and the screen is still shown.
					if (msg.getReadStatus()==1) {
						msg.setReadStatus(0);
						msg.save();
					}
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
								
			}
			MessmoApp.display.setCurrent(current);
			
	} catch (Exception ex) {
			// A failure while parsing or building falls back to an alert over the current screen;
			// the stream is closed in every case.
			MessmoApp.display.setCurrent(MessmoApp.instance.createAlert("",
			"Unable to open smart message. Please contact the sending channel."),
			MessmoApp.display.getCurrent());
	} finally {
			try {
				is.close();
			} catch (Exception e) {
				
			}
	}
	}

  	/**
  	 * Sorts in ascending order of getTime by swapping neighbours. The swaps act on the messages
  	 * field, not on vec; loadMessages passes messages itself, so both name the same Vector. Equal
  	 * times are not swapped, so ties keep the order from orderMessages.
  	 */
  	private Vector sortByTime(Vector vec) {

		Message m=null;
		Message next=null;
		for (int i = vec.size()-1; i > 0; i--) {
			for (int j = 0; j < i; j++) {
				m = (Message)messages.elementAt(j);
				next = (Message)messages.elementAt(j + 1);
				if (m.getTime() > next.getTime()) {
					messages.setElementAt(next, j);
					messages.setElementAt(m, j + 1);
				}
			}
		}
		m=null;
		next=null;
		return vec;
	}

	 public void deleteCurrent()
	{
		// Deletes whichever message inboxList currently has selected, through the same path as the
		// Delete command.
		commandAction(deleteCommand,previous);
	}
	/**
	 * Static access for other screens, such as the image viewer started from openMessage.
	 */
	public static Message getSelectedMessage(InboxForm OBJ){
        return OBJ.selectedMessage;
    }
    public static Vector getMediaUrls(InboxForm OBJ){
        return OBJ.mediaUrls;
    }
}
