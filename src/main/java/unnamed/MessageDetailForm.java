/*
 * Shows one stored message as a read-only form and turns its text into actions such as reply,
 * forward, delete, fetching an attachment, calling or texting numbers found in it, and opening
 * links found in it. The constructor marks the message read and builds the body. It then fills the
 * shared bodyText field, which extractNumbers scans before extractLinks rewrites it. Each button
 * press goes through commandAction, including those from the number and link lists that are built
 * here. That method switches the app-wide display to compose, call, progress or list screens.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStoreFullException;

import messmo.MessmoApp;

/**
 * A screen that shows a single message together with the numbers and links found in it
 */
public class MessageDetailForm extends Form implements CommandListener {

	/**
	 * Set only by showBody when the message has an attachment, so the Back handler uses null to
	 * mean "no attachment".
	 */
	public String fileName = null;
	/**
	 * 1 when the attachment checksum equals the fixed marker string, otherwise 0; passed on to
	 * ReceivedFileScreen.
	 */
	public int fileType;
	public Command getFileCommand;

	/**
	 * Both stay null when no candidate is found, so callers must check for null before calling
	 * size().
	 */
	public List linkList = null;
	public List numberList = null;
	public Command replyCommand;
	public Command replyCastCommand;
	public Command replyUserCommand;
	public Command forwardCommand;
	public Command deleteCommand;
	public Command backCommand;
	public Command sendCommand;
	public Command voiceCallCommand;
	public Command returnCommand;
	public Command viewNumbersCommand;
	public Command viewLinksCommand;
	public Command openBrowserCommand;
	/**
	 * Body plus any attachment note, without the sent-time line; scanned by extractNumbers first,
	 * then rewritten with spaces for newlines by extractLinks.
	 */
	public String bodyText;
	public Message message;

	public MessageDetailForm (Message message, String title) {

		super (title);

		this.message = message;

		// A read status of 1 is cleared to 0 and saved; storage failures are ignored so the
		// message still opens.
		if (message.getReadStatus() == 1) {
			message.setReadStatus(0);
			try { message.save(); }
			catch (RecordStoreFullException rs) {}
			catch (Exception e) {}
		}
		
		// The sender is appended to the title only for a non-blank subject, a sender outside this
		// fixed list of numbers, and a title not already equal to the sender.
		if 
		( !message.getSubject().trim().equals("")&&
		  !message.getSenderNumber().equals("1100") &&
		  !message.getSenderNumber().equals("1200") &&
		  !message.getSenderNumber().equals("1300") &&
		  !message.getSenderNumber().equals("1301") &&
		  !message.getSenderNumber().equals("1302") &&
		  !message.getSenderNumber().equals("1303") &&
		  !message.getSenderNumber().equals("1400") &&
		  !message.getSenderNumber().equals("1500") &&
		  !message.getSenderNumber().equals("1600") &&
		  !message.getSenderNumber().equals("1700") &&
		  !message.getSenderNumber().equals("1800") &&
		  !message.getSenderNumber().equals("1801") &&
		  !message.getSenderNumber().equals("1900") &&
		  !title.equals(message.getSenderNumber()) )
			{
			setTitle( title +", "+ message.getSenderNumber() );
		}
		backCommand = new Command("Back", Command.CANCEL, 10);
		deleteCommand = new Command("Delete", Command.OK, 3);
		viewNumbersCommand = new Command("View Numbers", Command.OK, 4);
		viewLinksCommand = new Command("View Links", Command.OK, 5);
		openBrowserCommand = new Command("Open Browser", Command.SCREEN, 1);

		message.getHeader();

		addCommand(backCommand);

		// Reply commands are offered only while the inbox is on folder 1; sender 1801 gets Reply
		// Cast, plus Reply User when an originator is present.
		if (MessmoApp.inbox.folder == 1) {
			if(message.getSenderNumber().equals("1801"))
			{
				replyCastCommand = new Command("Reply Cast", Command.OK, 1);
				addCommand(replyCastCommand);
				if(!message.getOriginator().equals(""))
				{
					 replyUserCommand = new Command("Reply User", Command.OK, 1);
					 addCommand(replyUserCommand);
				}

			}
			else {
			    replyCommand = new Command("Reply", Command.OK, 1);
				addCommand(replyCommand);
			}
		}

		addCommand(deleteCommand);

		// showBody must run before extractNumbers and extractLinks because it sets bodyText, which
		// both read.
		showBody(message.getText());

		extractNumbers();
		if ((numberList != null) && (numberList.size() > 0)) {
			addCommand(viewNumbersCommand);
		}

		extractLinks();
		if ((linkList != null) && (linkList.size() > 0)) {
			addCommand(viewLinksCommand);
		}

		setCommandListener(this);

		// The new-message counter is reset on opening and again on every command.
		if(MessmoApp.newMessageIndicator!=null)MessmoApp.newMessageIndicator.setCount(0);

		MessmoApp.mainMenu.updateInboxCount();
	}

	public void commandAction(Command c, Displayable d) {

		if(MessmoApp.newMessageIndicator!=null)MessmoApp.newMessageIndicator.setCount(0);

		if (c == backCommand) {

			// Back reports 1 to the inbox when the message carries an attachment, otherwise 0.
			if (fileName == null) MessmoApp.inbox.updateSelectedIcon(0);
			else MessmoApp.inbox.updateSelectedIcon(1);

		} else if (c == replyCastCommand) {
			MessmoApp.composeForm = new ComposeForm("Send Message", 1);

			MessmoApp.composeForm.phoneField.setString(message.getSenderNumber());
			// Removes item 0 from the compose form before the reply is filled in.
			MessmoApp.composeForm.delete(0);
			MessmoApp.composeForm.plusPrefixFlag =1;

			// The original text is quoted below two blank lines, under a header of its sent time
			// between dashes.
			MessmoApp.composeForm.extraText = "\n\n" + "----"+message.getSentTime()+"----"+"\n"+message.getText();
			MessmoApp.composeForm.extraInfo = message.getExtraInfo();
			MessmoApp.composeForm.extraData = message.getExtraData();
			MessmoApp.display.setCurrent(MessmoApp.composeForm);
		}

		else if (c == replyCommand) {
			MessmoApp.composeForm = new ComposeForm("Send Message",1);

			MessmoApp.composeForm.phoneField.setString(message.getSenderNumber());
			MessmoApp.composeForm.delete(0);
			MessmoApp.composeForm.plusPrefixFlag =1;

			MessmoApp.composeForm.extraText = "\n\n" + "----"+message.getSentTime()+"----"+"\n"+message.getText();
			MessmoApp.composeForm.extraInfo = message.getExtraInfo();
			MessmoApp.composeForm.extraData = message.getExtraData();
			MessmoApp.display.setCurrent(MessmoApp.composeForm);

		} else if (c == replyUserCommand) {

			MessmoApp.composeForm = new ComposeForm("Send Message",1);

			MessmoApp.composeForm.phoneField.setString(message.getOriginator());
			MessmoApp.composeForm.delete(0);
			MessmoApp.composeForm.plusPrefixFlag =1;

			MessmoApp.composeForm.extraText = "\n\n" + "----"+message.getSentTime()+"----"+"\n"+message.getText();
			MessmoApp.composeForm.extraInfo = message.getExtraInfo();
			MessmoApp.composeForm.extraData = message.getExtraData();
			MessmoApp.display.setCurrent(MessmoApp.composeForm);
		}
		else if (c == deleteCommand) {
			message.delete();

			MessmoApp.mainMenu.updateInboxCount();
			MessmoApp.inbox.clearAndReload();

		} else if (c == forwardCommand) {

			// Forward leaves the recipient empty and carries over the body and, when flagged, the
			// attachment fields so the file is sent on.
			MessmoApp.composeForm = new ComposeForm("Send Message",1);

			MessmoApp.composeForm.phoneField.setString("");

			String body = "";
			body = message.getText();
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

			MessmoApp.composeForm.messageField.setString(body);
			MessmoApp.composeForm.extraInfo = message.getExtraInfo();
			MessmoApp.composeForm.extraData = message.getExtraData();
			MessmoApp.display.setCurrent(MessmoApp.composeForm);

		}

		else if (c == getFileCommand) {
			// The progress screen is shown first, and ReceivedFileScreen is built on a new thread,
			// so this handler returns without waiting for it.
			MessmoApp.progress = new StatusForm("");
			MessmoApp.progress.mode = 0;
			MessmoApp.progress.show();
			MessmoApp.display.setCurrent(MessmoApp.progress);
			new Thread(new Runnable() {
				public void run() {

					new ReceivedFileScreen(message.getSenderNumber(),
							fileName, "string",
							fileType, message.getAttachmentCode(),
							Integer.parseInt(message.getAttachmentSize()),
							message.getAttachmentName());
				}
			}).start();
		}

		else if (c == viewNumbersCommand) {
			// Adding the same Command again is a no-op under MIDP, so repeated visits do not
			// duplicate buttons.
			numberList.addCommand(sendCommand);
			numberList.addCommand(returnCommand);
			numberList.setCommandListener(this);
			MessmoApp.display.setCurrent(numberList);
		}

		else if (c == viewLinksCommand) {
			linkList.addCommand(openBrowserCommand);
			linkList.addCommand(returnCommand);
			linkList.setCommandListener(this);
			MessmoApp.display.setCurrent(linkList);
		}
		else if (c == returnCommand) {
			MessmoApp.display.setCurrent(this);
		} else if (c == voiceCallCommand) {
			MessmoApp.callForm = new ComposeForm("Place a Call",0);
			MessmoApp.callForm.type = 0;
			MessmoApp.callForm.phoneField.setString(numberList.getString(
					numberList.getSelectedIndex()));

			MessmoApp.display.setCurrent(MessmoApp.callForm);
		}
		else if (c == sendCommand || d == numberList) {
			MessmoApp.composeForm = new ComposeForm("Send Message",1);
			MessmoApp.composeForm.phoneField.setString(numberList.getString(
					numberList.getSelectedIndex()));
			MessmoApp.composeForm.messageField.setString("");
			MessmoApp.display.setCurrent(MessmoApp.composeForm);
		}
		else if (c == openBrowserCommand) {

			MessmoApp.instance.openUrl(linkList.getString(linkList.getSelectedIndex()));

		}
		else {
 		if ((linkList.getString(linkList.getSelectedIndex()).toLowerCase().indexOf("http") == 0) ||
            (linkList.getString(linkList.getSelectedIndex()).toLowerCase().indexOf("www") == 0) )  {
	       MessmoApp.instance.openUrl(linkList.getString(linkList.getSelectedIndex()));
			}
		}
	}

	private void showBody(String myBody) {
		if (message.getAttachmentFlag() == 1) {
			getFileCommand = new Command("Get File", Command.OK, 1);
			fileName = message.getAttachmentId();
			addCommand(getFileCommand);
			if (message.getAttachmentChecksum().equals("messmo"))
				 fileType = 1;
			else fileType = 0;
			// Size is reported in kilobytes rounded at the half: 2600 bytes gives 2 with remainder
			// 552 > 512, so 3kb; 2560 bytes has remainder exactly 512 and stays 2kb.
			int fileSize = Integer.parseInt(message.getAttachmentSize()) / 1024;
			if ((Integer.parseInt(message.getAttachmentSize()) % 1024) > 512)
				fileSize++;
			myBody = myBody + "\n\n" + "File " + fileName + " (" + fileSize + "kb) attached";
		}

		bodyText = myBody;//for num matching

		myBody = myBody+"\n\n"+"Sent "+message.getSentTime();
		StringItem stringItem = new StringItem(null, myBody);
		stringItem.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		append(stringItem);
		forwardCommand = new Command("Forward", Command.OK, 2);
		addCommand(forwardCommand);
	}


	  /**
	   * Walks bodyText one character at a time, treating runs of digits, plus, hyphen and space as
	   * one candidate. Only digits and a leading plus are kept, and each candidate is checked by
	   * isNumberAt when a character outside that set ends the run. Example: in "Call 0412345678
	   * now" the run starts at index 5, collects 0412345678 with maxPos 14, ends at the n of now,
	   * and passes because a space sits on both sides.
	   */
	  public void extractNumbers() {
			String possibleNumber = "";
			String numberChars = "+0123456789- ";
			boolean inNumber = false;
			int plusCount = 0;
			int minPos = 0, maxPos = 0;
			Vector numList = new Vector();

			voiceCallCommand = new Command("Voice Call", Command.SCREEN, 2);
			sendCommand = new Command("Send", Command.SCREEN, 1);
			returnCommand = new Command("Back", Command.BACK, 1);

			minPos = 0;
			for (int i=0; i< bodyText.trim().length(); i++) {
				if (numberChars.indexOf(bodyText.substring(i,i+1))!= -1) {
					// minPos moves to every number character met while inNumber is false, so
					// leading spaces or hyphens do not count as the start.
					if (inNumber == false) minPos = i; // mark beginning of possible number
					// The first plus is kept; a second plus in the same run sets plusCount to 2,
					// after which nothing more is kept until a non-number character resets the
					// count.
					if ((bodyText.substring(i,i+1).equals("+")) && (plusCount == 0)) {
						plusCount++;
					} else if ((bodyText.substring(i,i+1).equals("+")) && (plusCount == 1)) {
						inNumber = true;
						plusCount++; //second plus
					}
					if (plusCount <= 1) {
						if ((!bodyText.substring(i,i+1).equals("-"))&&(!bodyText.substring(i,i+1).equals(" ")) ) {
							possibleNumber = possibleNumber + bodyText.substring(i,i+1);
							inNumber = true;
							maxPos = i; // mark end of possible number
						}
					}
				} else {
					inNumber = false;
					plusCount = 0;
					if (!possibleNumber.equals("")) {
						if (isNumberAt(bodyText, possibleNumber, minPos, maxPos+1)) {
							 numList.addElement(trimTrailing(possibleNumber,"+"));
						}
					}
					possibleNumber = "";
				}
			}

			// Handles a candidate that runs to the end of the text, where no ending character
			// triggers the check inside the loop.
			if (!possibleNumber.trim().equals("")) {
				if (isNumberAt(bodyText, possibleNumber, minPos, maxPos+1)) {
					numList.addElement(trimTrailing(possibleNumber,"+"));
				}
			}

			String[] nums = null;
			if (numList.size() > 0) {
				nums = new String[numList.size()];
				for (int i=0; i<numList.size(); i++)
					nums[i] = (String) numList.elementAt(i);
				// The list is created only when at least one number passes, leaving numberList
				// null otherwise.
				numberList = new List("Numbers", List.IMPLICIT, nums, null);
			}
		}


		// This function checks whether or not the number that we have found
		// in the text is actually a number we want, i.e. it isn't attached
		// to other characters
		public boolean isNumberAt(String bodyText, String possibleNumber, int minPos, int maxPos) {

			// A candidate is accepted only when it is not glued to other text: before it may come
			// plus, space, comma or a line break, after it star, comma, period, space or a line
			// break.
			String okBefore = "+ ,\n\r";
			String okAfter = "*,. \n\r";

			// Plus signs do not count toward length, so "+12345" trims to five characters and is
			// rejected; six or more are needed.
			possibleNumber = possibleNumber.replace('+',' ');
			possibleNumber = possibleNumber.trim();

			//more than 5 digits
			if (possibleNumber.equals("") || possibleNumber.length() <= 5)
			    return false;
			else {

			// maxPos is one past the last kept digit, so equal to the length means the number ends
			// the text.
			if (minPos == 0) {
				if (maxPos == bodyText.length()) {
					return true; // The only number in the message
				} else {
					if (okAfter.indexOf(bodyText.substring(maxPos,maxPos+1))!= -1) // next character is an allowed separator
						return true;
					else return false;
				}
			} else if (minPos > 0) {
				if (okBefore.indexOf(bodyText.substring(minPos-1,minPos))!= -1) { // character before is okay
					if (maxPos < bodyText.length()) {
						if (okAfter.indexOf(bodyText.substring(maxPos,maxPos+1))!= -1) { // charactar after is okay
							return true;
						} else {
							return false; // Dodgy character after number, e.g. 0401234-H
						}
					} else if (maxPos == bodyText.length()) {
						return true; // end of the message
					}
				}
			}
			return false;
		} }


	/**
	 * Recursively strips trailing copies of trimWhat after trimming spaces: "12++ " becomes "12".
	 * Input without a trailing match is returned untrimmed.
	 */
	public String trimTrailing(String inputString, String trimWhat) {
		if (inputString.trim().endsWith(trimWhat))
			return trimTrailing(inputString.trim().substring(0,inputString.trim().length()-1), trimWhat);
		else return inputString;
	}

	/**
	 * Splits the body on spaces, then each piece on commas. It keeps lowercased, trimmed pieces
	 * that start with http, or that start with www and do not end in a period. containsDomain then
	 * filters them.
	 */
	public void extractLinks() {
		bodyText = bodyText.replace('\n',' ');
		bodyText = bodyText.replace('\r',' ');

		String[] links = splitText(bodyText," "); // Split by white spaces

		String[] temp = null;
		// This local Vector shadows the linkList field, hence this.linkList below.
		Vector linkList = new Vector();
		int k=0;

		// Scan over everything for http://
		for (int i=0; i<links.length; i++) {
			temp = splitText(links[i], ",");
			for (int m = 0; m < temp.length; m++) {
				// Check for http and www.
				if ((temp[m].toLowerCase().indexOf("http") == 0) ||
						(((temp[m].toLowerCase().indexOf("www") == 0)) && (!temp[m].trim().endsWith(".")))) {
							linkList.addElement(temp[m].toLowerCase().trim());
				}
			}
		}

		String[] linkStrings = null;
		String extractedLink = "";
		if (linkList.size() > 0) {
			// keep only links with a known domain, so the list gets no empty entries
			Vector domainLinks = new Vector();
			for (int p=0; p<linkList.size(); p++) {
				if (containsDomain((String) linkList.elementAt(p)))
					domainLinks.addElement(linkList.elementAt(p));
			}
			// If every candidate fails the domain test the List is built with no entries, and the
			// constructor then skips View Links because size is 0.
			linkStrings = new String[domainLinks.size()];
			domainLinks.copyInto(linkStrings);
			try {
				this.linkList = new List("Links",List.IMPLICIT,linkStrings,null);
			} catch (Exception e) {}

		}
	}

	public boolean containsDomain(String testLink) {
		String dom[] = new String[] {".net.au/",".com.au/",".co.uk/",".aero/",".asia/",".biz/",".com/",
					".coop/",".edu/",".gov/",".info/",".int/",".jobs/",".mil/",".mobi/",".museum/",
					".name/",".net/",".org/",".pro/",".tel/",".travel/", ".post/", ".geo/", ".cym/",
					".co.",".aero",".asia",".biz",".com",".coop",".edu",".gov",".info",".int",
					".jobs",".mil",".mobi",".museum",".name",".net",".org",".pro",".tel",".travel",
					".post", ".geo", ".cym", ".co.uk", ".com.au", ".net.au" };
		for (int j=0; j<dom.length; j++) {
			if (testLink.indexOf(dom[j]) != -1) return true;
		}
		return false;
	}

	/**
	 * Always returns at least one element: empty input gives one empty string, and "a,,b" split on
	 * "," gives "a", "" and "b".
	 */
	private String[] splitText(String inputString, String delimiter) {

		Vector vector = new Vector();
		int index = inputString.indexOf(delimiter);
		while (index >= 0) {
			vector.addElement(inputString.substring(0,index));
			inputString = inputString.substring(index+delimiter.length());
			index = inputString.indexOf(delimiter);
		}
		vector.addElement(inputString);
		String [] splitString = new String[vector.size()];
		if (vector.size() > 0) {
			for (int i=0; i<vector.size(); i++) {
				splitString[i] = (String) vector.elementAt(i);
			}
		}
		return splitString;
	}

	/**
	 * Returns whatever header text the wrapped message provides.
	 */
	public String getMessageInfo() {
		return message.getHeader();
	}

	/**
	 * Replaces the message text and saves it, reporting false on a full store or any other save
	 * failure instead of throwing.
	 */
	public boolean saveMessageText(String text) {
		message.setText(text);
		try { message.save(); }
		catch (RecordStoreFullException rs) { return false; }
		catch (Exception e) { return false; }
		return true;
	}

}
