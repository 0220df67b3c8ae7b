/*
 * Lists the items of one PIM list in an implicit List, loading them on a background thread, and on
 * Select appends the chosen item's first telephone value to the compose form's message field.
 * loadItems rebuilds the on-screen entries and the items Vector together, so list index i and
 * Vector element i are the same item, and commandAction depends on that pairing. getFieldId picks
 * the label field for the list type, and getDisplayText reads it after fillName has filled in a
 * blank contact name. Loading and deleting both lock on the picker.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.Event;
import javax.microedition.pim.EventList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;
import javax.microedition.pim.PIMItem;
import javax.microedition.pim.PIMList;
import javax.microedition.pim.ToDo;
import javax.microedition.pim.ToDoList;

import messmo.MessmoApp;

public class PimItemPicker extends List implements CommandListener {
	/**
	 * Set as the select command only after loading appends at least one entry, so an empty list
	 * offers only Back.
	 */
	private final Command selectCommand = new Command("Select", Command.ITEM, 1);
	private final Command backCommand = new Command("Back", Command.BACK, 1);
	private final Command deleteCommand = new Command("Delete", Command.SCREEN, 3);
	private final Command newCommand = new Command("New", Command.SCREEN, 2);
	
	private final MessmoApp midlet;
	private final Displayable parent;
	private final int itemType;
	private final PIMList pimList;
	
	/**
	 * Element i is the PIMItem shown at list index i.
	 */
	private final Vector items = new Vector();
	
	public PimItemPicker(MessmoApp midlet, Displayable parent, int itemType, PIMList pimList) throws PIMException {
		super("Select a PIM item", Choice.IMPLICIT);
		
		this.midlet = midlet;
		this.parent = parent;
		
		this.itemType = itemType;
		this.pimList = pimList;
		
		loadItems();
		
		addCommand(backCommand);
		
		setCommandListener(this);
	}
	
	public void loadItems() {
		Thread t = new Thread(new Runnable() {
			private final PimItemPicker picker;
			{
				picker = PimItemPicker.this;
			}
			
			public void run() {
				// Holding the picker's monitor keeps a reload from interleaving with another
				// reload or with a delete.
				synchronized (picker) {
					try {
						picker.deleteAll();
						// Selection is withdrawn while the list is rebuilt and is restored below
						// only if entries were appended.
						picker.removeCommand(selectCommand);
						
						picker.items.removeAllElements();
						Enumeration en = picker.pimList.items();
						
						while (en.hasMoreElements()) {
							PIMItem item = (PIMItem) en.nextElement();
							
							int fld = 0;
							switch (picker.itemType) {
							case PIM.CONTACT_LIST:
								fld = Contact.FORMATTED_NAME;
								break;
							case PIM.EVENT_LIST:
								fld = Event.SUMMARY;
								break;
							case PIM.TODO_LIST:
								fld = Event.SUMMARY;
								break;
							}
							
							String str = picker.getDisplayText(item);
							// Items with a blank label still get an entry, so list and Vector
							// indices stay aligned.
							if (str == null) str = "<Incomplete data>";
							
							picker.append(str, null);
							picker.items.addElement(item);
						}
						
						if (picker.size() > 0) {
							picker.setSelectCommand(selectCommand);
						}
						
					} catch (PIMException pe) {
						// Entries appended before the exception stay on screen, and only the title
						// reports the failure.
						picker.setTitle("Unable to read the PIM items");
					}
				}
			}
		});
		t.start();
	}
	
	public void commandAction(Command c, Displayable d) {
		if (c == backCommand) {
			Display.getDisplay(midlet).setCurrent(parent);
		} else if (c == selectCommand) {
			PIMItem item = (PIMItem) items.elementAt(getSelectedIndex());
			
			// With no compose form, Select simply returns to the parent screen.
			if (MessmoApp.composeForm == null) {
				Display.getDisplay(midlet).setCurrent(parent);
			} else {
				try {
					// Appends a space and the first TEL value. If that read throws, for example
					// when the item has no TEL value, the exception is swallowed and the form is
					// still shown.
					MessmoApp.composeForm.messageField.setString(MessmoApp.composeForm.messageField.getString() + " " + item.getString(Contact.TEL, 0));
				} catch (Exception e) {
				}
				
				Display.getDisplay(midlet).setCurrent(MessmoApp.composeForm);
				MessmoApp.display.setCurrentItem(MessmoApp.composeForm.messageField);
			}
		} else if (c == deleteCommand) {
			Thread t = new Thread(new Runnable() {
				private final PimItemPicker picker;
				{
					picker = PimItemPicker.this;
				}
				
				public void run() {
					synchronized (picker) {
						try {
							// The selected index is read on the worker thread, when the thread
							// runs.
							PIMItem item = (PIMItem) items.elementAt(getSelectedIndex());
							
							switch (picker.itemType) {
							case PIM.CONTACT_LIST:
								((ContactList) picker.pimList).removeContact((Contact) item);
								break;
							case PIM.EVENT_LIST:
								((EventList) picker.pimList).removeEvent((Event) item);
								break;
							case PIM.TODO_LIST:
								((ToDoList) picker.pimList).removeToDo((ToDo) item);
								break;
							}
						} catch (Exception e) {
						}
					}
				}
			});
			t.start();
			
			// The reload thread starts immediately and waits on the same monitor as the delete.
			loadItems();
		} else if (c == newCommand) {
			Thread t = new Thread(new Runnable() {
				private final PimItemPicker picker;
				{
					picker = PimItemPicker.this;
				}
				
				public void run() {
					try {
						PIMItem item = null;
						
						switch (picker.itemType) {
						case PIM.CONTACT_LIST:
							item = ((ContactList) picker.pimList).createContact();
							break;
						case PIM.EVENT_LIST:
							item = ((EventList) picker.pimList).createEvent();
							break;
						case PIM.TODO_LIST:
							item = ((ToDoList) picker.pimList).createToDo();
							break;
						}
						
						// If itemType matches none of the three cases, item is still null here,
						// and the resulting exception is caught and dropped.
						item.addString(picker.getFieldId(), 0, "");
					} catch (Exception e) {
					}
				}
			});
			t.start();
		}
	}
	
	/**
	 * Returns 0 for any itemType other than the three PIM list constants.
	 */
	public int getFieldId() {
		int f = 0;
		switch (itemType) {
		case PIM.CONTACT_LIST:
			f = Contact.FORMATTED_NAME;
			break;
		case PIM.EVENT_LIST:
			f = Event.SUMMARY;
			break;
		case PIM.TODO_LIST:
			f = Event.SUMMARY;
			break;
		}
		
		return f;
	}
	
	/**
	 * Only contacts are changed. When the formatted name is missing or blank, it is rebuilt from
	 * the NAME array as given name, a space, then family name. For example, given "Ann" with no
	 * family name gives "Ann".
	 */
	public void fillName(PIMItem item) {
		int fld = getFieldId();
		
		if (itemType == PIM.CONTACT_LIST) {
			boolean b = false;
			
			if (item.countValues(fld) != 0) {
				String str = item.getString(fld, 0);
				if (str != null && str.trim().length() > 0) {
					b = true;
				}
			}
			
			if (!b && item.countValues(Contact.NAME) != 0) {
				String[] names = item.getStringArray(Contact.NAME, 0);
				
				if (names != null) {
					StringBuffer sb = new StringBuffer();
					
					if (names[Contact.NAME_GIVEN] != null) sb.append(names[Contact.NAME_GIVEN]);
					if (names[Contact.NAME_FAMILY] != null) {
						if (sb.length() > 0) sb.append(" ");
						sb.append(names[Contact.NAME_FAMILY]);
					}
					
					String str = sb.toString().trim();
					
					if (str.length() > 0) {
						// Adds a value when the field has none, and otherwise overwrites the blank
						// first value.
						if (item.countValues(fld) == 0) {
							item.addString(fld, 0, str);
						} else {
							item.setString(fld, 0, 0, str);
						}
					}
				}
			}
		}
	}
	
	public String getDisplayText(PIMItem item) {
		int fld = getFieldId();
		String text = null;
		
		fillName(item);
		
		// Returns null for a missing or whitespace-only label, which loadItems replaces with a
		// placeholder.
		if (item.countValues(fld) != 0) {
			String str = item.getString(fld, 0);
			if (str != null && str.trim().length() != 0) text = str;
		}
		
		return text;
	}
}
