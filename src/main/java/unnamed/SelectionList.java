/*
 * Fills an implicit list once, at construction, from the inbox records. Only smart messages whose
 * text parses and whose version is 1.1 become rows. Each row's SmartMessage is added to messages
 * at the same position, so a selected list index also indexes messages. The shared
 * SmartMessageController receives every command.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStoreException;

/**
 * "Smart Messages": the readable version 1.1 smart messages of the inbox, by title.
 */
public class SelectionList extends List {

	private Displayable returnScreen;

	private Vector messages = new Vector();

	public SelectionList(Displayable prev) {
		super("Smart Messages", List.IMPLICIT);
		this.returnScreen = prev;
		try {
			Vector all = Message.readAll("kcktMessages", 1);
			for (int i = 0; i < all.size(); i++) {
				Message m = (Message) all.elementAt(i);
				if (!m.isSmartMessage()) {
					continue;
				}
				// A message whose text fails to parse is left out of both the list and messages,
				// so the two stay aligned.
				try {
					SmartMessage sm = new SmartMessageParser().parse(
							new ByteArrayInputStream(m.getText().getBytes()));
					if ("1.1".equals(sm.getVersion())) {
						sm.setRecord(m);
						messages.addElement(sm);
						append(sm.getTitle(), null);
					}
				} catch (IOException e) {
				}
			}
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
		addCommand(SmartMessageController.cancelCommand);
		setCommandListener(SmartMessageController.instance);
	}

	public Displayable getReturnScreen() {
		return returnScreen;
	}

	public Vector getMessages() {
		return messages;
	}
}
