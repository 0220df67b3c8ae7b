/*
 * Builds one compose screen for three tasks picked by the exact title: sending a text, sending a
 * file, or placing a call. On the send command, resolveRecipient turns the typed number into
 * recipient, which is either a premium four-digit prefix split by splitPremiumNumber or an
 * international number without '+'. The form then posts text or an attachment through the shared
 * HTTP client, opens a tel: URL, or opens a file picker. The attached and fileMode flags and the
 * attach/remove command pair are shared by setAttachmentState, loadMessageForEdit and
 * commandAction. showGallery and matchAttachment reload stored upload records into attachments,
 * and showMessageText and loadMessageForEdit prefill the shared compose form from a Message.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

import messmo.MessmoApp;

public class ComposeForm extends Form implements CommandListener {


	public TextField phoneField;
	
	public TextField messageField;
	
	public TextField countryCodeField;
	
	public Command sendCommand;

	public Command cancelCommand;
	
	public Command deleteCommand;

	public Command gallerySendCommand;

	public Command attachCommand;
	
	public Command removeAttachCommand;

	public Command insertContactCommand;
	
	/**
	 * Chosen in the constructor by an exact match on the title string.
	 */
	public int mode = 1;   // 1 = send message, 2 = send file, 3 = place a call
	
	/**
	 * Created on the first showGallery call and reused after that. Row 0 is "Add to Gallery" and
	 * row k shows attachments.elementAt(size - k), so deleteCommand relies on this layout.
	 */
	public List imageGallery;
	
	/**
	 * Error line that resolveRecipient appends under the fields. Any earlier error line is deleted
	 * first, so only one shows.
	 */
	private StringItem infoItem;
	
	/**
	 * Reloaded from the record store on every showGallery and matchAttachment call.
	 */
	public Vector attachments;
	
	private Attachment currentAttachment;
	
	/**
	 * Set to 1 when a file is attached. The send branch uses it to choose between sending text and
	 * sending an attachment.
	 */
	public int attached = 0;
	
	/**
	 * Used only to build the name "image<n>.PNG" when the HTTP client's sendMode is not 0.
	 */
	private int imageNumber;
	
	/**
	 * Result of splitPremiumNumber: [0] holds the four-digit prefix or null, and [1] holds the
	 * digits after it, or "0" when there are none.
	 */
	public String[] parsedNumber = {null, null};
	
	/**
	 * Number with no leading '+', or "" when resolution failed. Every send path appends '@' and
	 * the server host to it.
	 */
	public String recipient = "";
	
	/**
	 * Values used: 0 goes to the main menu, 2 reloads the inbox, 3 shows the friend list, 4 shows
	 * the options screen, and any other value shows the detail screen.
	 */
	public int type = 0;   // selects the screen shown on cancel
	
	public int plusPrefixFlag = 0;  // 1 = prefix the phone number with '+'
		
	public int fileMode = 0;        // 1 = resend the attachment of an existing message
	
	/**
	 * Added after the message text on every send. showMessageText fills it with the quoted
	 * original, and the 1800 route clears it.
	 */
	public String extraText = "";
	
	/**
	 * attachmentCode through attachmentOwner are filled by loadMessageForEdit and passed to
	 * sendAttachment when fileMode is 1.
	 */
	public String attachmentCode;
	
	public String attachmentName = "";
	
	public String attachmentId = "";
	
	public String attachmentType = "";
	
	public String attachmentChecksum = "";
	
	public String attachmentOwner = "";
	
	/**
	 * extraInfo and extraData are copied from a Message and passed through unchanged to every send
	 * call.
	 */
	public String extraInfo = "";
	
	public String extraData = "";
	
	public Alert alert;
	
	public Command forwardCommand;

	public Command backCommand;
	
	

	public ComposeForm(String title, int type) {
		
		super(title);
		
		this.plusPrefixFlag = 0;
		
		this.type = type;

		// Only the message form shows the attach command at once. The file form creates its attach
		// commands but picks the file when send is pressed.
		if (title.equals("Send Message")) {
            
			mode = 1;
			
            sendCommand = new Command("Send", Command.OK, 1);
            
    		attachCommand = new Command("Attachment", Command.OK, 2);

    		removeAttachCommand = new Command("Remove Attachment", Command.OK, 2);
            
    		addCommand(attachCommand);
    		
		} else if (title.equals("Send File")) {
			
			mode = 2;
			
            sendCommand = new Command("Send", Command.OK, 1);
            
    		attachCommand = new Command("Attachment", Command.OK, 2);

    		removeAttachCommand = new Command("Remove Attachment", Command.OK, 2);
			
		} else if (title.equals("Place a Call")) {
			
			mode = 3;
			
			sendCommand = new Command("Place a Call", Command.OK, 1);
			
		}

        insertContactCommand = new Command("Insert a Contact", Command.OK, 3);
	
        countryCodeField = new TextField("Country Code  ", Integer.toString(MessmoApp.httpClient.countryCode), 4, TextField.NUMERIC);
        
        phoneField = new TextField("Phone Number", "", 14, TextField.PHONENUMBER);
		
        // The file form keeps an empty message field that is not shown, so a file it sends has
        // no text.
        if (mode != 3) {
        
        	messageField = new TextField("Message", "", 2048, TextField.ANY);
        	
        }
        
		// deleteCommand and gallerySendCommand are used on the gallery list, where showGallery
		// adds them.
		cancelCommand = new Command("Cancel", Command.CANCEL, 2);
        
        deleteCommand = new Command("Delete", Command.OK, 2);
		
        gallerySendCommand = new Command("Send", Command.OK, 1);

		this.addCommand(sendCommand);
		this.addCommand(cancelCommand);
		this.addCommand(insertContactCommand);
		
		// Item layout is the phone field at 0, plus the message field at 1 in mode 1 only.
		// resolveRecipient counts on 2 or 1 field items to spot an existing error line.
		this.append(phoneField);
		
		if (mode == 1) {
			
			this.append(messageField);
			
		}
		
		this.addCommand(sendCommand);
		this.addCommand(cancelCommand);
	    	
		this.setCommandListener(this);
		
		// setCurrentItem also makes this form the current screen, with focus on the phone field.
		MessmoApp.display.setCurrentItem(phoneField);
		
	}
	
 
    
	/**
	 * Dispatches by command identity. cancelCommand is added to both this form and the gallery
	 * list, so cancel from either screen goes through type.
	 */
	public void commandAction(Command command, Displayable screen) {

		if (command == sendCommand) {
			
			
			// The file form sends like the message form once a file is attached.
			if (mode == 1 || attached == 1) {
				
				// Sets recipient and parsedNumber. An empty recipient means an error line is
				// already shown, so nothing is sent.
				this.resolveRecipient();
				
				String normalized = "";
				
				String pref = "";
				
				int reference = 0;
				
				if (!recipient.equals("")) {
				
					// Premium path. Example: phone "1800123" and message "Help me" give normalized
					// "help", pref "123" and recipient "1800".
					if (parsedNumber[0] != null) {
						
						// premium short code
						MessmoApp.display.setCurrent(MessmoApp.instance.createAlert(MessmoApp.titlePrefix + MessmoApp.titleSuffix, "TXT Sent"), MessmoApp.mainMenu);
						
						normalized = this.normalizeNumber(messageField.getString());
						
						pref = parsedNumber[1];

						recipient = parsedNumber[0];
						
						// Continuing that example, pref "123" is not "0" and "HELP" is in the
						// keyword list, so recipient stays "1800" with reference 5. extraText is
						// cleared so no quoted text is sent.
						if (recipient.equals("1800")) {
	
							String[] keywordRoutedValues = this.keywordRoute(recipient, pref, normalized);
							
							recipient = keywordRoutedValues[0];
							
							reference = Integer.parseInt(keywordRoutedValues[1]);
							
							this.extraText = "";
							
						}
						
						// Prefix 1100 with exactly that first word redirects the send to the
						// user's own phone number, with reference 77.
						if (recipient.equals("1100") && normalized.equals("wtpmjg")) {
							
							recipient = MessmoApp.httpClient.phoneNumber;
							reference = 77;
							
						}
						
					}
					
					// For a non-premium number, pref and normalized stay "" and reference stays 0.
					if (attached == 0) {
						
						MessmoApp.httpClient.sendText(this.recipient + '@' + MessmoApp.serverHost, "", messageField.getString() + this.extraText, pref, normalized, reference, this.extraInfo, extraData);
						
					} else {
									
						// fileMode 0 means a newly picked file. With sendMode 0, the send details
						// are put on the file browser, which uploads through sendFile. Otherwise
						// sendAttachment is called with the numbered image name and fixed values.
						if (fileMode == 0) {
							
							if (MessmoApp.httpClient.sendMode == 0) {
								
								MessmoApp.fileBrowser.email = this.recipient + '@' + MessmoApp.serverHost;
								MessmoApp.fileBrowser.subject = messageField.getString() + this.extraText;
								MessmoApp.fileBrowser.note = pref;
								MessmoApp.fileBrowser.reference = normalized;
								MessmoApp.fileBrowser.msgId = reference;
								MessmoApp.fileBrowser.extraInfo = extraInfo;
								MessmoApp.fileBrowser.extraData = extraData;
								
								MessmoApp.fileBrowser.sendFile();
								
							} else {
								
								MessmoApp.httpClient.sendAttachment(this.recipient + '@' + MessmoApp.serverHost, ("image" + this.imageNumber + ".PNG"), "0", "checksum", "messmo", "PNG", "0", (messageField.getString() + this.extraText), pref, normalized, MessmoApp.httpClient.phoneNumber, reference, this.extraInfo, extraData);
								
							}
							
							
						} else {
							
							// fileMode 1 resends the attachment details that loadMessageForEdit
							// captured from an existing message.
							MessmoApp.httpClient.sendAttachment(this.recipient + '@' + MessmoApp.serverHost, this.attachmentId, this.attachmentCode, "checksum", this.attachmentChecksum, this.attachmentType, this.attachmentOwner, (messageField.getString() + this.extraText), pref, normalized, this.attachmentName, reference, this.extraInfo, extraData);
							
						}
						
						MessmoApp.display.setCurrent(MessmoApp.instance.createAlert(MessmoApp.titlePrefix + MessmoApp.titleSuffix, "Sending"), MessmoApp.mainMenu);
					
					}  // end of if (attached == 0)
				
				}
				 
				
			} else if (mode == 3) {  // mode is "place a call"
			
				
				// "tel:+" works because a non-premium recipient never keeps a '+':
				// resolveRecipient strips it or adds the country code.
				this.resolveRecipient();
				 
				if (!recipient.equals("")) {
					
					MessmoApp.display.setCurrent(MessmoApp.mainMenu);
					
					MessmoApp.instance.openUrl("tel:+" + recipient);
					
				} 
				
			} else if (mode == 2) {  // mode is "send file": pick the file for this number first
				
				// The resolved number becomes the picker's destination. Once a file is attached,
				// attached is 1, so the next send takes the first branch.
				this.resolveRecipient();
				
				if (!recipient.equals("")) {
					
					this.pickFile(recipient);
					
				}
				
			}
			
		} else if (command == cancelCommand) {
			

			if (type == 0) {
				
				MessmoApp.display.setCurrent(MessmoApp.mainMenu);
				
			} else if (type == 2) {
				
				MessmoApp.inbox.clearAndReload();
				
			} else if (type == 3) {
				
				MessmoApp.mainMenu.showFriendList();
				
			} else if (type == 4) {
				
				MessmoApp.display.setCurrent(MessmoApp.optionsScreen);
				
			} else {
				
				MessmoApp.display.setCurrent(MessmoApp.detailScreen);
			
			}

			
		} else if (command == deleteCommand) {
			
			// delete attachment
			if (imageGallery.getSelectedIndex() > 0) {
			
				int index = attachments.size() - imageGallery.getSelectedIndex();
				
				if (attachments.elementAt(index) != null) {
					
					currentAttachment = (Attachment) attachments.elementAt(index);
					
					// Asks the server to delete the file by its decoded name, then deletes the
					// local record, then rebuilds the list so the rows match attachments again.
					MessmoApp.startScreen.httpGet(MessmoApp.baseUrl + "upload/deleteFile.php?phoneno=" + MessmoApp.httpClient.phoneNumber + "&filename=" + MessmoApp.instance.decodeName(currentAttachment.getFilePath()));
					
					currentAttachment.delete();
					
					this.showGallery();
		
				}
			
			}
		
			
		} else if (command == insertContactCommand) {
			
			PimItemPicker contactPicker;
			
			// Opening the contact list can throw, for example when PIM access is refused. The
			// alert is shown and the form stays as it is.
			try {
				
				contactPicker = new PimItemPicker(MessmoApp.instance, this, javax.microedition.pim.PIM.CONTACT_LIST,
						javax.microedition.pim.PIM.getInstance().openPIMList(javax.microedition.pim.PIM.CONTACT_LIST, javax.microedition.pim.PIM.READ_ONLY));
				
			} catch (Exception e) {
				
				MessmoApp.display.setCurrent(MessmoApp.instance.createAlert("", "Unable to open contacts"));
				return;
				
			}
		
			MessmoApp.display.setCurrent(contactPicker);
			
			
		} else if (command == attachCommand) {
			
			// Opens the picker with an empty destination. If the form has three items, item 2 is
			// dropped.
			this.pickFile("");
			
			if (this.size() == 3) {
				
				this.delete(2);
				
			}
			
		} else if (command == removeAttachCommand) {
			
			// setAttachmentState(1) swaps the commands back and also resets fileMode to 0.
			setAttachmentState(1);
			this.attached = 0;
			
			if (this.size() == 3) {
				
				this.delete(2);
				
			}
			
			MessmoApp.display.setCurrent(MessmoApp.instance.createAlert(MessmoApp.titlePrefix + MessmoApp.titleSuffix, "Attachement Removed"));
			
		} else if (command == forwardCommand) {
			
			// Forward message
			MessmoApp.httpClient.forwardMessage(this.recipient + '@' + MessmoApp.serverHost, messageField.getString() + this.extraText);
			
		} else if (command == backCommand) {
			
			MessmoApp.display.setCurrent(MessmoApp.mainMenu);
			
		}
		
		
	}
	
	
	
	/**
	 * Example: if formatNumber returns "9171234567" and countryCode is 63, recipient becomes
	 * "639171234567". If it returns "+15551234", recipient becomes "15551234". A premium number is
	 * kept as formatted.
	 */
	private void resolveRecipient() {

		// resolve phone number
		String number = MessmoApp.instance.cleanNumber(this.phoneField.getString());
		String phoneNumber = MessmoApp.instance.formatNumber(number);
		// An empty formatted number is reported as the wrong length, and recipient is cleared.
		if (!phoneNumber.equals("")) {
			
			this.parsedNumber = this.splitPremiumNumber(phoneNumber);
			
			if (this.parsedNumber[0] != null) {
				
				recipient = phoneNumber;
				
			} else {
			
				// plusPrefixFlag, set by showMessageText, makes the number count as already
				// international, so no country code is added.
				if (this.plusPrefixFlag == 1) {
					
					phoneNumber = "+" + phoneNumber;
					
				}
				
		
				if (phoneNumber.substring(0, 1).equals("+")) {
		
					recipient = phoneNumber.substring(1);
					
				} else {
				
					recipient = MessmoApp.httpClient.countryCode + phoneNumber;
					
				}
				
				// A number rejected by matchesSmsc clears recipient and shows the start screen's
				// error text.
				if (!MessmoApp.startScreen.matchesSmsc(recipient)) {
					
					recipient = "";
					
					// The form holds 2 field items in mode 1 and 1 otherwise. One more item than
					// that means a previous error line is last, and it is removed before the new
					// one is appended.
					if (this.size() == (mode == 1 ? 3 : 2)) {
						
						this.delete(this.size() - 1);
						
					}
					
					this.infoItem = new StringItem("", MessmoApp.startScreen.getSmscError());
					MessmoApp.instance.styleItem(infoItem);
					
					this.append(infoItem);
					
				}
			
			}
			
		} else {
			
			recipient = "";
			
			if (this.size() == (mode == 1 ? 3 : 2)) {
				
				this.delete(this.size() - 1);
				
			}
			
			this.infoItem = new StringItem("", "Number is incorrect length");

			MessmoApp.instance.styleItem(infoItem);
			
			this.append(infoItem);
			
		}
		
	}
	
	
	
	/**
	 * Example: "1300" gives {"1300", "0"}, "130045" gives {"1300", "45"}, and "5551234" gives
	 * {null, null}.
	 */
	private String[] splitPremiumNumber(String number) {
	
		String[] result = {null, null};
		
		// A '+' typed in the raw field means an international number, so no premium prefix is
		// tried.
		if (number.length() > 3 && (!phoneField.getString().substring(0, 1).equals("+"))) {
				
			if (number.substring(0, 4).equals("1100") || number.substring(0, 4).equals("1200") || number.substring(0, 4).equals("1300") || number.substring(0, 4).equals("1301") || number.substring(0, 4).equals("1303") || number.substring(0, 4).equals("1400") || number.substring(0, 4).equals("1500") || number.substring(0, 4).equals("1600") || number.substring(0, 4).equals("1700") || number.substring(0, 4).equals("1800") || number.substring(0, 4).equals("1801") || number.substring(0, 4).equals("1900")) {
				
				// matches a premium number
				result[0] = number.substring(0, 4);
				result[1] = number.substring(4);
				
				if (result[1].equals("")) {
				
					result[1] = "0";
					
				}
				
			}
	
		}
		
		return result;
		
	}
	
	
	
	/**
	 * With sendMode 0, a FileBrowser is built with the destination and the current message text.
	 * Otherwise an ImageViewer is built with the destination.
	 */
	public void pickFile(String phoneNumber) {
		
		if (MessmoApp.httpClient.sendMode == 0) {
			
			MessmoApp.fileBrowser = new FileBrowser(MessmoApp.display, phoneNumber + "@" + MessmoApp.serverHost, this, 0, null, messageField.getString());
			
			
			// Without file access only an alert is shown, but fileBrowser has already been
			// replaced.
			if (!MessmoApp.fileBrowser.hasCFileAccess()) {
				
				MessmoApp.display.setCurrent(MessmoApp.instance.createAlert("", "Application file access permissions not set, unable to access file."));
				
			} else {
				 
				MessmoApp.display.setCurrent(MessmoApp.fileBrowser.fileList);
				
			}
				
		} else {
			
			ImageViewer imageView = new ImageViewer(phoneNumber + "@" + MessmoApp.serverHost);
			MessmoApp.display.setCurrent(imageView);
			
		}
		
	}
	
	
	
	public void showGallery() {
		
		if (imageGallery == null) {
			
			imageGallery = new List("Image Gallery", List.IMPLICIT);
			
		}
		
		// The list is cleared and rebuilt on each call, so it always matches the freshly loaded
		// records.
		imageGallery.deleteAll();
		
		// create the "Add to Gallery" option
		imageGallery.append("Add to Gallery", null);
		
		
		try {
			
			attachments = null;
			
			attachments = Attachment.loadAll();
			
		} catch (RecordStoreException ex) {
			
			ex.printStackTrace();
			
		}
		
    	
		int numAttachments = attachments.size();
		
		// Walks from the highest index down, so rows run in the reverse of record order. Each
		// label reads name (sent / total), for example "a.png (512 / 2048)".
		for (int t=numAttachments-1; t >= 0; t--) {
			
			if (attachments.elementAt(t) != null) {
				
				currentAttachment = (Attachment)(attachments.elementAt(t));
				
				imageGallery.append(MessmoApp.instance.decodeName(currentAttachment.getFilePath()) + " (" + currentAttachment.getSentBytes() + " / " + currentAttachment.getSize() +")", null);
			
			}
			
		}
		
		imageGallery.setCommandListener(this);
		
		imageGallery.addCommand(gallerySendCommand);
		
		imageGallery.addCommand(deleteCommand);
		
		imageGallery.addCommand(cancelCommand);	
		
		MessmoApp.display.setCurrent(imageGallery);
		
	}

	
	
	/**
	 * Scans upload records from the highest index down for one with the same decoded name and
	 * size. A fully sent match is checked on the server and, if it still exists, its details go
	 * into fileBrowser and true is returned. A partial match stores a resume offset and record
	 * index, and the result stays false.
	 */
	public boolean matchAttachment(String name, int size) {
		
		boolean result = false;
			
		try {
			
			attachments = null;
			
			attachments = Attachment.loadAll();
			
		} catch (RecordStoreException ex) {
			
			ex.printStackTrace();
			
		}
		
    	
		int numAttachments = attachments.size();
		
		
		for (int i=attachments.size()-1; i >=0; i--) {
			
			if (attachments.elementAt(i) != null) {
				
				currentAttachment = (Attachment)(attachments.elementAt(i));
				
				if (MessmoApp.instance.decodeName(currentAttachment.getFilePath()).equals(name) && (size == currentAttachment.getSize())) {
					
					if (currentAttachment.getSentBytes() == currentAttachment.getSize()) {
						
						// check that the uploaded file still exists on the server
						String existsCheck = MessmoApp.startScreen.httpGet(MessmoApp.baseUrl + "upload/chekFileExists.php?attachid=" + currentAttachment.getAttachId());
						
						// Any answer other than "true" returns false at once, which also skips the
						// cleanup below.
						if (!existsCheck.equals("true")) {
							
							return false;
							
						}
						
						// File completely uploaded
						MessmoApp.fileBrowser.fileExt = currentAttachment.getFileExt();
						MessmoApp.fileBrowser.mediaType = currentAttachment.getMediaType();
						MessmoApp.fileBrowser.fileName = currentAttachment.getFilePath();
						MessmoApp.fileBrowser.fileSize = currentAttachment.getSize();
						MessmoApp.fileBrowser.attachId = currentAttachment.getAttachId();
						
						result = true;
						
					} else {
						
						MessmoApp.fileBrowser.resumeCount = currentAttachment.getSentBytes();
						MessmoApp.fileBrowser.recordIndex = i;
						
					}
					
				}
			
			}
			
		}
		
		
		// With more than 20 records and no complete match, the whole "fileuploads" store is
		// deleted, and failures are ignored.
		if (numAttachments > 20) {
			if (result == false) {

				try {
					
					RecordStore.deleteRecordStore("fileuploads");
					
				} catch (RecordStoreNotOpenException roe) {

				} catch (RecordStoreException ex) {
					
				}
		
			}
		
		}
		
		
		return result;
			
	}
	
	
	
	/**
	 * The parameter hides the mode field. 1 removes the attachment, and any other value marks one
	 * as attached.
	 */
	public void setAttachmentState(int mode) {

		if (mode == 1) {
			    
			// remove
			this.removeCommand(this.removeAttachCommand);
			this.addCommand(attachCommand);
			this.attached = 0;
			
			this.fileMode = 0;
			
		} else {
			
			// add
			this.removeCommand(this.attachCommand);
			this.addCommand(removeAttachCommand);		
			this.attached = 1;	
			
		}
		
		
	}
	
	
	
	public void setImageNumber(int num) {
		
		imageNumber = num;
		
	}
	
	

	/**
	 * Returns the first word, lowercased. Spaces, commas and semicolons separate words, and
	 * leading separators are skipped. Example: "  Help, me" gives "help".
	 */
	public String normalizeNumber(String number) {
		
		String result = "";

		number = number.trim().toLowerCase();
		
		for (int t=0; t < number.length(); t++) {
			
			if ((!number.substring(t, t+1).equals(" ")) && (!number.substring(t, t+1).equals(",")) && (!number.substring(t, t+1).equals(";"))) {
				
				// add character
				result = result + number.substring(t, t+1);
				
			} else {
				
				// Once a word is collected, setting t past the end stops the loop.
				if (!result.equals("")) {
					
					// first word collected, set loop to end
					t = number.length() + 1;
					
				}
				
			}
			
		}
		
		return result;
		
	}
	
	
	
	/**
	 * Example: note "0" gives {"1800", "5"}. Note "12" with subject "block" matches "BLOCK" and
	 * gives {"1800", "5"}. Subject "hello" gives {"1801", "4"}.
	 */
	private String[] keywordRoute(String path, String note, String subject) {
		     
		
		String[] result = {"", ""};
		
		if (!note.equals("0")) {
			
			String[] keywordList = {"ON", "OFF", "DELEGATE", "UNDELEGATE", "BLOCK", "UNBLOCK", "TAG", "UNTAG", "INVITE", "HELP"};

			boolean routeOverride = false;
			
			for (int t=0; t < keywordList.length; t++) {
				
				// The whole subject is compared, which works because normalizeNumber passes a
				// single word.
				if (keywordList[t].equals(subject.toUpperCase())) {
					
					routeOverride = true;
					
					t = keywordList.length;
					
				}
				
			}
			
			if (routeOverride) {
				
				result[1] = "5";
				result[0] = "1800";
				
			} else {
				
				result[0] = "1801";
				result[1] = "4";
				
			}
			
		} else {
			
			result[0] = "1800";
			result[1] = "5";
			
		}
		
		return result;
		
	}
	
	
	
	/**
	 * Works on the shared compose form. The message text goes into the phone field, and item 0 is
	 * deleted from the screen, so resolveRecipient still reads the hidden field. A '+' is forced,
	 * and extraText quotes the sender and the text.
	 */
	public void showMessageText(Message message, int mode) {
		
		if (mode == 3) {
			
			MessmoApp.composeForm.phoneField.setString(message.getText());
			
		} else {
		
			MessmoApp.composeForm.phoneField.setString(message.getText());
			
		}
		MessmoApp.composeForm.delete(0);
		
		MessmoApp.composeForm.plusPrefixFlag = 1;
		
		MessmoApp.composeForm.extraText = "\n\n" + "----" + message.getSenderNumber() + "----\n" + message.getText();
		
		MessmoApp.composeForm.extraInfo = message.getExtraInfo();
		
		MessmoApp.composeForm.extraData = message.getExtraData();	
		
		MessmoApp.display.setCurrent(MessmoApp.composeForm);
		
	}
	
	
	
	/**
	 * With an attachment, the message's attachment details are copied in. setAttachmentState(0)
	 * swaps the commands and sets attached to 1, and fileMode 1 makes the next send call
	 * sendAttachment with those details.
	 */
	public void loadMessageForEdit(Message message) {
		
		MessmoApp.composeForm.phoneField.setString("");
		
		String phoneNumber = "";
		
		String text = message.getText();
		
		if (message.getAttachmentFlag() == 1) {
			
			MessmoApp.composeForm.attachmentCode = message.getAttachmentCode();
			MessmoApp.composeForm.attachmentName = message.getAttachmentName();
			MessmoApp.composeForm.attachmentId = message.getAttachmentId();
			MessmoApp.composeForm.attachmentType = message.getAttachmentType();
			MessmoApp.composeForm.attachmentChecksum = message.getAttachmentChecksum();
			MessmoApp.composeForm.attachmentOwner = message.getAttachmentSize();
			
			MessmoApp.composeForm.setAttachmentState(0);
			
			MessmoApp.composeForm.fileMode = 1;
			
		}
				
		MessmoApp.composeForm.messageField.setString(text);
		
		MessmoApp.composeForm.extraInfo = message.getExtraInfo();

		MessmoApp.composeForm.extraData = message.getExtraData();	
		
		MessmoApp.display.setCurrent(MessmoApp.composeForm);
		
		
	}
	

	
}
