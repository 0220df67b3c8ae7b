/*
 * Drives the smart-message screens of a MIDP application. It builds either one form or a list of
 * form labels from a message's menu, then reacts to commands on those screens: it moves between
 * screens, runs each action of a form with the form's result, and sends "opened" and "actioned"
 * reports to the message's sender. A single shared instance acts as the listener, and static
 * fields hold the message, previous screen and MIDlet set by buildScreen, so buildScreen must run
 * before commands for a message arrive. Attachments go through uploadAttachment, which fetches an
 * ID, posts the file in 1024-byte encoded blocks through sendEmail, and then confirms with
 * registerFile before announcing the attachment.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

public class SmartMessageController implements CommandListener {

	/**
	 * commandAction matches these commands by identity. The exceptions are Attachment and Remove
	 * Attachment, which are matched by label text, so changing those labels changes how they are
	 * handled.
	 */
	public static final Command okCommand = new Command("Ok", Command.OK, 1);
	public static final Command sendCommand = new Command("Send", Command.OK, 1);
	public static final Command attachCommand = new Command("Attachment", Command.HELP, 2);
	public static final Command removeAttachCommand = new Command("Remove Attachment", Command.HELP, 2);
	public static final Command cancelCommand = new Command("Cancel", Command.CANCEL, 3);
	public static final Command deleteCommand = new Command("Delete", Command.CANCEL, 4);

	/**
	 * The constructor is private, so this is the only object of the class created here, and it
	 * holds the upload state.
	 */
	public static SmartMessageController instance = new SmartMessageController();
	/**
	 * Shared by every screen this class builds. buildScreen overwrites all three, so opening
	 * another message replaces the context that later commands and reports use.
	 */
	public static Displayable previousScreen = null;
	public static MIDlet midlet = messmo.MessmoApp.instance;
	public static SmartMessage currentMessage = null;

	/**
	 * Upload state kept across calls on the shared instance. commandAction reads uploadOk right
	 * after uploadAttachment returns, running gates the block loop, and uploadToken is regenerated
	 * only while uploadCount is zero or less.
	 */
	private boolean running = true;
	private boolean uploadOk = true;
	private int uploadCount = 0;
	private int uploadToken = 0;

	private SmartMessageController() {
	}

	/**
	 * Records the context, then returns one ItemForm when the menu is single-form. In that case it
	 * adds a command per form label only when the menu holds more than one form. Otherwise it
	 * returns an OptionList with one entry per label, in menu order; for example, three forms give
	 * three entries whose indexes match the forms vector.
	 */
	public static Displayable buildScreen(SmartMessage message,
			final Displayable previous, MIDlet midlet) {
		SmartMessageController.previousScreen = previous;
		SmartMessageController.currentMessage = message;
		SmartMessageController.midlet = midlet;

		Displayable screen = null;
		final MessageMenu menu = message.getMenu();

		if (menu.isSingleForm()) {
			// Only the first form definition is shown here; the other forms are reached through
			// the added label commands.
			final ItemForm form = (ItemForm) newMessageForm((FormDefinition) message.getMenu().getForms().elementAt(0), previous);
			if (menu.getForms().size() > 1) {
				form.addCommands(labelsOf(menu));
			}
			screen = form;
		} else {
			final OptionList l = new OptionList(message.getTitle(), previous);
			{
				final Vector v = menu.getForms();
				final int len = v.size();

				for (int i = 0; i < len; i++) {
					l.append(((FormDefinition) v.elementAt(i)).getLabel(), null);
				}
			}
			screen = l;
		}

		return screen;
	}

	/**
	 * Labels come out in menu order. openByLabel matches a label back to the first form that
	 * carries it, so duplicate labels all open that first form.
	 */
	private static String[] labelsOf(MessageMenu menu) {
		final Vector v = menu.getForms();
		final int len = v.size();
		final String[] labels = new String[len];

		for (int i = 0; i < len; i++) {
			labels[i] = ((FormDefinition) v.elementAt(i)).getLabel();
		}
		return labels;
	}

	/**
	 * Works out the screen that Cancel returns to from the type of the current screen. Picking a
	 * message in a SelectionList is handled at once. Otherwise it branches on Cancel, then
	 * Ok/Select/Send, then other commands by type or label, and checks Delete last, on its own.
	 */
	public void commandAction(Command cmd, Displayable currentDisplay) {
		Displayable anotherDisplay = null;
		boolean isOptionList = false;
		boolean isSelection = false;
		if (currentDisplay instanceof ItemForm) {
			anotherDisplay = ((ItemForm) currentDisplay).getPreviousScreen();
		} else if (currentDisplay instanceof OptionList) {
			isOptionList = true;
			final OptionList optionList = (OptionList) currentDisplay;
			anotherDisplay = optionList.getBackScreen();
		} else if (currentDisplay instanceof SelectionList) {
			isSelection = true;
			final SelectionList selectionList = (SelectionList) currentDisplay;
			anotherDisplay = selectionList.getReturnScreen();
			// Choosing a message resets the whole context through buildScreen, with the selection
			// list as the previous screen, and returns before any other branch.
			if (cmd == okCommand || cmd == List.SELECT_COMMAND) {
				final SmartMessage m = messageAt(selectionList, selectionList
						.getSelectedIndex());
				Display.getDisplay(midlet).setCurrent(
						buildScreen(m, selectionList, midlet));
				return;
			}
		}

		if (cmd == cancelCommand) {
			// Requires currentMessage to be set. The opened report goes out only when leaving a
			// form, never when leaving a list.
			if (currentMessage.isReportRequested("Opened")) {
				if (!isOptionList && !isSelection) {
					String msg = "SMARTMESSAGE ";
					msg += currentMessage.getId();
					msg += " OPENED ";
					msg += (new Date()).toString();
					String cpnumber = currentMessage.getRecord().getExtraInfo();
					String cpphonenumber = currentMessage.getRecord().getExtraData();
					MessageSender.sendMessage(currentMessage.getRecord().getSenderNumber(), msg, cpnumber,
							cpphonenumber);
				}
			}
			// show reloads the inbox for any List instead of displaying it.
			show(anotherDisplay);
		} else if (cmd == okCommand || cmd == List.SELECT_COMMAND || cmd == sendCommand) {
			// OK on an alert only moves on to the screen the alert was built with.
			if (currentDisplay instanceof MessageAlert) {
				show(((MessageAlert) currentDisplay).getNextScreen());
				return;
			}

			if (isOptionList) {
				final OptionList optionList = (OptionList) currentDisplay;
				// The selected index maps straight into the forms vector, because buildScreen
				// appended the labels in the same order.
				final int sel = optionList.getSelectedIndex();
				final FormDefinition formDef = (FormDefinition) currentMessage
						.getMenu().getForms().elementAt(sel);
				final ItemForm form = (ItemForm) newMessageForm(formDef,
						optionList);

				// A form that cannot be submitted is replaced by an alert that returns to the
				// option list.
				if (form.isSubmittable()) {
					SmartMessageController.show(form);
				} else {
					SmartMessageController
							.show(new MessageAlert(
									"Invalid Smart message, send message to content provider.",
									optionList));
				}
			} else {
				final ItemForm form = (ItemForm) currentDisplay;
				String target = "";

				// Actions run in order, and payload and sentText keep the values from the last
				// action. The actioned report and the confirmation alert use those values.
				int mcount = form.getDefinition().getActions().size();

				String payload = "";
				boolean sentText = false;

				for (int m = 0; m < mcount; m++) {
					ActionEntry action = (ActionEntry) form.getDefinition()
							.getActions().elementAt(m);
					target = action.getTarget();
					payload = form.buildResult(action);

					// Action types are compared in lower case: sms, messmo, voice call and url.
					// Any other type is skipped without changing sentText.
					if ((action.getType()).toLowerCase().equals("sms")) {
						sentText = MessageSender.sendSms(target, payload);
					} else if ((action.getType()).toLowerCase().equals("messmo")) {
						// When the form has an attachment and a value, the upload runs
						// synchronously in this call, and its outcome is read back from uploadOk
						// once it returns.
						if (form.getDefinition().hasAttachment()
								&& form.getValue() != null) {
							System.out.println("sending file");
							SmartMessageController
									.show(new ProgressAlert("Sending file",
											"Sending "));
							uploadAttachment(target, payload, form.getValue());
							sentText = uploadOk;
							if (!uploadOk) {
								show(newAlert("Unable to send the file. Please try again.", form));
							}
						} else {
							sentText = MessageSender.sendMessage(target, payload, "",
									"");

							System.out.println("number: " + target + " msg: "
									+ payload + " response: " + sentText);
						}
					} else if ((action.getType()).toLowerCase().equals(
							"voice call")) {
						// Failures of platformRequest are swallowed, so sentText keeps whatever an
						// earlier action set.
						try {
							messmo.MessmoApp.instance
									.platformRequest("tel:" + target);
						} catch (Exception ex) {
						}
					} else if ((action.getType()).toLowerCase().equals("url")) {
						try {
							messmo.MessmoApp.instance.platformRequest(target);
						} catch (Exception ex) {
						}
					}
				}

				// The actioned report carries the last payload and passes the record's extra info
				// and extra data as the two extra arguments.
				if ((currentMessage != null)
						&& currentMessage.isReportRequested("Actioned")) {
					String msg = "SMARTMESSAGE ";
					msg += currentMessage.getId();
					msg += " ACTIONED ";
					msg += (new Date()).toString();
					msg += " message ";
					msg += payload;
					String cpnumber = currentMessage.getRecord().getExtraInfo();
					String cpphonenumber = currentMessage.getRecord().getExtraData();
					MessageSender.sendMessage(currentMessage.getRecord().getSenderNumber(), msg, cpnumber,
							cpphonenumber);
				}
				// The two-argument setCurrent shows the alert first, then previousScreen, which
				// buildScreen set.
				if (sentText) {
					messmo.MessmoApp.display
							.setCurrent(messmo.MessmoApp.instance
									.createAlert(messmo.MessmoApp.titlePrefix
											+ messmo.MessmoApp.titleSuffix,
											"TXT Sent"), previousScreen);
				}
			}
		} else {
			// ITEM-type commands are treated as form labels and open the matching form.
			if (cmd.getCommandType() == Command.ITEM) {
				openByLabel(cmd.getLabel());
			} else if (cmd.getLabel().equals("Attachment")) {
				// The picker gets the current form as the screen it returns to.
				FilePicker fb = new FilePicker(
						"Select file to attach", currentDisplay,
						messmo.MessmoApp.display);

				Display.getDisplay(midlet).setCurrent(fb);
			} else if (cmd.getLabel().equals("Remove Attachment")) {
				((ItemForm) currentDisplay).setValue(null);
			}
		}

		// Delete matches nothing in the final else branch and reaches this step. Here the record
		// is removed, then the inbox count and the inbox list are refreshed.
		if (cmd == deleteCommand) {
			currentMessage.getRecord().delete();
			messmo.MessmoApp.mainMenu.updateInboxCount();
			messmo.MessmoApp.inbox.clearAndReload();
		}
	}

	/**
	 * A MainMenu is never shown as passed in; a new MainMenu replaces the application's one. Any
	 * List triggers an inbox reload instead of being set current.
	 */
	public static void show(Displayable screen) {
		if (screen instanceof MainMenu) {
			messmo.MessmoApp.mainMenu = new MainMenu();
			Display.getDisplay(midlet).setCurrent(messmo.MessmoApp.mainMenu);
		} else if (screen instanceof List) {
			messmo.MessmoApp.inbox.clearAndReload();
		} else {
			Display.getDisplay(midlet).setCurrent(screen);
		}
	}

	/**
	 * Does nothing when no form has the label. The new form returns to previousScreen, not to the
	 * current screen.
	 */
	public static void openByLabel(String label) {
		final MessageMenu menu = currentMessage.getMenu();
		final Vector v = menu.getForms();
		final int len = v.size();

		for (int i = 0; i < len; i++) {
			final FormDefinition item = (FormDefinition) v.elementAt(i);
			if (item.getLabel().equals(label)) {
				final ItemForm form = (ItemForm) newMessageForm(item, previousScreen);
				if (len > 1) {
					form.addCommands(labelsOf(menu));
				}
				SmartMessageController.show(form);
				return;
			}
		}
	}

	public static Displayable newMessageForm(FormDefinition def, Displayable previous) {
		return new ItemForm(def, previous);
	}

	public static Displayable newAlert(String message, Displayable previous) {
		return new MessageAlert(message, previous);
	}

	/**
	 * Sets only the MIDlet. previousScreen and currentMessage keep their old values until a
	 * message is picked.
	 */
	public static Displayable newSelectionList(Displayable previous, MIDlet midlet) {
		SmartMessageController.midlet = midlet;
		return new SelectionList(previous);
	}

	/**
	 * The index must be valid in the list's messages vector; List.getSelectedIndex gives -1 when
	 * nothing is selected.
	 */
	private SmartMessage messageAt(SelectionList selectionList, int index) {
		return (SmartMessage) selectionList.getMessages().elementAt(index);
	}

	/**
	 * Asks the server for an attachment ID for this phone. If the trimmed reply does not parse as
	 * an integer, uploadOk becomes false and nothing is sent. For example, a reply of " 42\n"
	 * gives ID 42.
	 */
	private void uploadAttachment(String phonenumber, String msg, String path) {

		StringBuffer sb = new StringBuffer();
		sb.append(messmo.MessmoApp.startScreen
				.httpGet(messmo.MessmoApp.baseUrl
						+ "upload/getFileAttachID.php?to="
						+ messmo.MessmoApp.httpClient.phoneNumber));

		final int uploadID;
		try {
			uploadID = Integer.parseInt(sb.toString().trim());
		} catch (NumberFormatException e) {
			uploadOk = false;
			return;
		}

		// The flags are reset only after the ID is obtained, so a failed fetch leaves running as
		// it was.
		running = true;
		uploadOk = true;

		sendFile(phonenumber, msg, path, uploadID);
	}

	private void sendFile(String phonenumber, String msg, String path,
			int uploadID) {
		String code = "";
		String email = "";
		FileConnection fconn = null;
		InputStream in = null;

		int i = 0;
		int n = 0;
		int fileSize = 0;
		int totalFileLen = 0;
		int blockSz = 1024;
		String filename = null;
		int uploadstart = 0;
		int cntr = 0;

		try {
			fconn = (FileConnection) Connector.open(path, Connector.READ);
			if (fconn.exists()) {
				in = fconn.openInputStream();
				i = 0;
				n = 0;
				// The size is cast to int, so the block loop assumes the file length fits in an
				// int.
				fileSize = (int) fconn.fileSize();
				totalFileLen = (int) fconn.fileSize();
				filename = fconn.getName();
				blockSz = 1024;
				uploadstart = 0;
				// Takes the text after the last dot, in lower case. If there is no dot,
				// lastIndexOf gives -1, so the whole name is used; for example, "song.MP3" gives
				// "mp3".
				String type = filename.substring(filename.lastIndexOf('.') + 1)
						.toLowerCase();

				// Only the listed audio and image extensions get a classification; any other type
				// is sent with an empty one.
				String classification = "";
				if (type.equals("mid")) {
					classification = "Audio";
				} else if (type.equals("mp3")) {
					classification = "Audio";
				} else if (type.equals("amr")) {
					classification = "Audio";
				} else if (type.equals("amr")) {
					classification = "Audio";
				}

				if (type.equals("jpg")) {
					classification = "Image";
				} else if (type.equals("jpeg")) {
					classification = "Image";
				} else if (type.equals("gif")) {
					classification = "Image";
				} else if (type.equals("png")) {
					classification = "Image";
				}

				// A random int, possibly negative, that ties every block and the final
				// registration to this upload.
				if (uploadCount <= 0) {
					uploadToken = (new Random()).nextInt();
				}
				boolean check = true;

				// upload the file block by block; stop at the first failed block
				while ((i < fileSize) && running) {

					// The last block holds the remainder. A 2500-byte file gives blocks of 1024,
					// 1024 and 452 bytes, with cntr 0, 1 and 2.
					if ((i + blockSz) > fileSize) {
						n = fileSize - i;
					} else {
						n = blockSz;
					}
					byte[] data = new byte[n];
					// readFully fills the whole block or throws an IOException, which the outer
					// catch turns into uploadOk false.
					new DataInputStream(in).readFully(data);

					String encoded = ByteUtil.encode(data);

					// uploadstart stays 0 here, so this condition holds for every block.
					if ((uploadstart == 0) || (i > uploadstart)) {
						check = sendEmail(encoded, cntr, uploadToken, filename,
								fileSize);

						if (!check) {
							uploadOk = false;
							break;
						}
					}
					i = i + blockSz;
					cntr++;
				}
				// The file is registered only if every block went through, and the attachment is
				// announced only if registerFile confirms the full size.
				if (running && uploadOk) {
					if (running && uploadOk) {
						if (registerFile(filename, uploadToken, uploadID + "",
								totalFileLen)) {
							String[] tmp = MessageSender
									.splitAddress(phonenumber);
							// The first part of the split address becomes the user of an address
							// at the server host, and the second part is passed to sendAttachment.
							String filecreator = tmp[0] + "@"
									+ messmo.MessmoApp.serverHost;

							messmo.MessmoApp.httpClient.sendAttachment(filecreator, filename,
									uploadID + "", "checksum", classification,
									type, fileSize + "", msg, tmp[1], "",
									messmo.MessmoApp.httpClient.phoneNumber, 0, "",
									"");
						} else {
							uploadOk = false;
						}
					}
				}

			} else {
				uploadOk = false;
			}

		} catch (Exception e) {
			// Any exception, including an open or read failure, marks the upload as failed.
			uploadOk = false;
		} finally {
			if (fconn != null) {
				try {
					fconn.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Posts the attachment ID, upload token, phone number and size as a form body. It reads the
	 * reply up to Content-Length, or to the end of the stream when the length is unknown. It
	 * returns true only for HTTP 200 with a numeric reply of at least fileSize; with fileSize
	 * 2500, a reply of "2500" gives true, while "2048" or "ok" gives false.
	 */
	public boolean registerFile(String fileName, int id, String attachid,
			int fileSize) throws IOException {

		OutputStream output = null;
		InputStream is = null;

		String body = "&filename=" + HttpClient.encode(fileName) + "&uploadid=" + id
				+ "&phoneno=" + messmo.MessmoApp.httpClient.phoneNumber + "&filesize="
				+ Integer.toString(fileSize);
		// Putting attachid first means the body does not start with an ampersand.
		body = "attachid=" + attachid + body;

		boolean res = false;
		String sURL;
		HttpConnection hc = null;

		StringBuffer sb = new StringBuffer();

		try {
			int rc;
			DataInputStream dis = null;

			sURL = messmo.MessmoApp.baseUrl + "upload/createFile1.php";
			hc = (HttpConnection) Connector.open(sURL, Connector.READ_WRITE);

			hc.setRequestMethod(HttpConnection.POST);

			hc.setRequestProperty("Connection", "Keep-Alive");
			hc.setRequestProperty("Cache-Control", "no-cache");
			hc.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			hc.setRequestProperty("Content-Length", Integer
					.toString(body.length()));

			output = hc.openOutputStream();
			byte[] dataBuf = body.getBytes();
			output.write(dataBuf);
			output.close();

			// Asking for the response code sends the request, so the body must already be written
			// and its stream closed.
			rc = hc.getResponseCode();
			if (rc == HttpConnection.HTTP_OK) {

				long l = hc.getLength();
				is = dis = hc.openDataInputStream();
				long count = 0;
				int ch;
				while ((l < 0 || count < l) && (ch = dis.read()) != -1) {
					sb.append((char) ch);
					count++;
				}
				// the server answers with the stored size; the file is complete once it reaches fileSize
				try {
					if (Integer.parseInt(sb.toString()) >= fileSize) {
						res = true;
					}
				} catch (Exception ex) {
				}
			}
		} catch (IOException e) {
			res = false;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}

			if (hc != null) {
				try {
					hc.close();
				} catch (IOException e) {
				}
			}
		}
		return res;
	}

	/**
	 * Posts one encoded block with its sequence number cnt, the upload token (passed in as
	 * uploadID), the file name and the total size. Success means only an HTTP 200 response; the
	 * response body is never read, and an IOException inside the try gives false.
	 */
	public boolean sendEmail(String msg, int cnt, int uploadID, String fname,
			int fileSz) throws IOException {
		HttpConnection hc = null;

		OutputStream output = null;
		InputStream is = null;

		String sURL = messmo.MessmoApp.baseUrl + "upload/email.php";
		String body = "postcnt=" + cnt + "&msg=" + HttpClient.encode(msg) + "&uploadid="
				+ uploadID + "&filename=" + HttpClient.encode(fname) + "&filesize=" + fileSz
				+ "&phoneno=" + messmo.MessmoApp.httpClient.phoneNumber;

		boolean res = false;

		try {
			int rc;

			hc = (HttpConnection) Connector.open(sURL, Connector.READ_WRITE);

			hc.setRequestMethod(HttpConnection.POST);

			hc.setRequestProperty("Connection", "Keep-Alive");
			hc.setRequestProperty("Cache-Control", "no-cache");
			hc.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			hc.setRequestProperty("Content-Length", Integer
					.toString(body.length()));

			output = hc.openOutputStream();
			byte[] dataBuf = body.getBytes();
			output.write(dataBuf);
			output.close();

			rc = hc.getResponseCode();
			if (rc == HttpConnection.HTTP_OK) {

				res = true;

			}
		} catch (IOException e) {
			res = false;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}

			}

			if (hc != null) {
				try {
					hc.close();
				} catch (IOException e) {

				}

			}
		}

		return res;
	}

}
