/*
 * Edits the user's profile settings: a nickname, a new-message ring flag, a receive-email PIN and
 * an email address. The constructor loads a ProfileRecord from the "jabberRecords" record store
 * and fills the fields from it. Save validates the PIN and email, writes the fields back to the
 * store and sets the HTTP client's nickname. It then sends an "Options" text built from the fields
 * to 1300 on the server host and returns to the main menu. Help, from the form or the Help item,
 * shows an information alert, and any other command returns to the main menu.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import messmo.MessmoApp;

public class OptionsForm extends Form implements CommandListener,ItemCommandListener
{
	public Command saveCommand, cancelCommand,helpCommand;
	private TextField pinField,emailField,nicknameField;
	private RecordStore rs;
	/**
	 * Filled by loadSettings before the fields are built; saveSettings replaces it with a fresh
	 * record.
	 */
	private ProfileRecord pr;
	private ChoiceGroup alertRingChoice;
	private StringItem helpItem;
	private StringItem errorItem;

	public OptionsForm()
	{
		super("Options");
		saveCommand = new Command("Save", Command.OK, 1);
		cancelCommand = new Command("Cancel", Command.CANCEL, 3);
		helpCommand = new Command("Help", Command.OK, 2);
        // Must run before the fields are created, since they take their initial values from pr.
        loadSettings();
		String choices[]={"Yes"};

        nicknameField= new  TextField("Nickname",pr.getNickname(),50, TextField.ANY);
		this.append(nicknameField);

        // A MULTIPLE group with one "Yes" entry acts as a checkbox; an alertRing of 0 leaves it
        // unchecked and any other value checks it.
        alertRingChoice= new  ChoiceGroup("AlertMe with a ring when a new TXT and messmo is off",ChoiceGroup.MULTIPLE,choices,null);

        alertRingChoice.setSelectedIndex(0, (pr.getAlertRing()==0)?false:true);
		this.append(alertRingChoice);

		// Holds at most 6 digits; together with the Save check, this allows an empty PIN or one of
		// 4 to 6 digits.
		pinField = new TextField("Receive Email PIN", pr.getPin(), 6, TextField.NUMERIC);
		emailField = new TextField("Normal Email Address", pr.getEmail(), 50, TextField.EMAILADDR);
		StringItem s = new StringItem("","Receive Email");
		s.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
        this.append(s);
        this.append(pinField);
        this.append(emailField);

		errorItem = new StringItem("","");
		MessmoApp.instance.styleItem(errorItem);
		this.append(errorItem);
		helpItem = new StringItem ("","Help");
		helpItem.addCommand(helpCommand);
		helpItem.setItemCommandListener(this);
		this.append(helpItem);

		this.addCommand(saveCommand);
		this.addCommand(cancelCommand);
		this.setCommandListener(this);
	}
	/**
	 * Item-level route for the Help item; it shows the same 4-second alert as the form's help
	 * command.
	 */
	public void commandAction(Command c,Item item){
		if(item.equals(helpItem))
		{
		
			Alert a= new Alert("Help","Your FriendCast Nickname is displayed with your FriendCast TXT’s. New TXT alert will ring your mobile once if you have new TXT’s and messmo is off.  "+
									"Email address lets you be sent an email to messmo as a TXT AND receive it at your normal email address! TXT 1300 with message 'Help InMail' to find more",null,AlertType.INFO);
			a.setTimeout(4000);
		    MessmoApp.display.setCurrent(a);
		}
	}

	public void commandAction(Command c,Displayable ds){
        if (c == saveCommand)
		{
			if(pinField.getString().length() >0 && pinField.getString().length() <4 )
			{
				showError("Your Inmail PIN must have at least 4 digits");
				return;
			}
			// An empty email is allowed; a non-empty one must contain '@' and pass MessmoApp's
			// isValidEmail.
			if(emailField.getString().length() >0 && (emailField.getString().indexOf("@") ==-1 || MessmoApp.instance.isValidEmail(emailField.getString()) == false))
			{
				showError("Please enter a valid email address");
				return;
			}
			//	removing leading and trailing white space in nickname
			
			nicknameField.setString(new String(nicknameField.getString()).trim());
			
			// Clears any earlier error so the error line is empty the next time the form is shown.
			showError("");
			saveSettings();
			// Builds "Options <pin> <email> <Y|N> <nickname>", using XXX for any empty text field;
			// a PIN of 1234, no email, an unchecked box and no nickname give "Options 1234 XXX N
			// XXX".
			String message = "Options ";
			if (pinField.getString().equals(""))
					message=message+"XXX";
				else
					message=message+pinField.getString();
				if (emailField.getString().equals(""))
					message=message+" XXX";
				else
					message=message+" "+emailField.getString();
				if (alertRingChoice.isSelected(0))
					message=message+" Y";
				else
					message=message+" N";
				if (nicknameField.getString().equals(""))
				{
					message=message+" XXX";
					// With no nickname, the client falls back to its user name.
					MessmoApp.httpClient.nickname =MessmoApp.httpClient.userName;
				}
				else
				{
					message=message+" "+nicknameField.getString();
					MessmoApp.httpClient.nickname =nicknameField.getString();
				}
			// The text is passed through the client's formatMessage before sendText addresses it
			// to 1300 on the server host.
			message = MessmoApp.httpClient.formatMessage(message);

				MessmoApp.httpClient.sendText("1300@"+MessmoApp.serverHost,"",message,"0","",1,"","");
				MessmoApp.display.setCurrent(MessmoApp.mainMenu) ;
		}
		else if(c == helpCommand)
		{
			Alert a= new Alert("Help","Your FriendCast Nickname is displayed with your FriendCast TXT’s. New TXT alert will ring your mobile once if you have new TXT’s and messmo is off.  "+
									"Email address lets you be sent an email to messmo as a TXT AND receive it at your normal email address! TXT 1300 with message 'Help InMail' to find more",null,AlertType.INFO);
			a.setTimeout(4000);
			MessmoApp.display.setCurrent(a);
		}
		else
		{
			MessmoApp.display.setCurrent(MessmoApp.mainMenu) ;
		}
	}

	/**
	 * Passing "" only clears the error line; any other text is shown with an "Error : " prefix.
	 */
	private void showError(String msg){
		errorItem.setText("");
		if (!msg.equals(""))
			errorItem.setText("Error : "+msg);
	}

	/**
	 * Passing true to openRecordStore creates the store if it is absent. Record 1 is read only
	 * when the store holds exactly one record; otherwise pr keeps the values of a new
	 * ProfileRecord. Any record store error is swallowed.
	 */
	public void loadSettings() {
		try {
			rs = RecordStore.openRecordStore("jabberRecords", true);

			pr = new ProfileRecord();
			if (rs.getNumRecords() == 1) {
				pr.setRecordId(1);
				pr.fromBytes(rs.getRecord(pr.getRecordId()));
			}
			rs.closeRecordStore();
		}
		catch (Exception rsE) { }
	}

	/**
	 * When exactly one record exists, it is read first so ProfileRecord data not set here is kept,
	 * then overwritten as record 1; otherwise the fields are added as a new record. Errors are
	 * ignored, so the caller goes on to send the Options text either way.
	 */
	public void saveSettings() {
		try {
			rs = RecordStore.openRecordStore("jabberRecords", true);

			pr = new ProfileRecord();
			byte data[];
			if (rs.getNumRecords() == 1) {
				pr.setRecordId(1);
				pr.fromBytes(rs.getRecord(pr.getRecordId()));

				pr.setPin(pinField.getString());
				pr.setEmail(emailField.getString());
				pr.setAlertRing((alertRingChoice.isSelected(0)?1:0));
				pr.setNickname(nicknameField.getString());
				data = pr.toBytes();
				rs.setRecord(1, data, 0, data.length);
			} else {
				pr.setPin(pinField.getString());
				pr.setEmail(emailField.getString());
				pr.setAlertRing((alertRingChoice.isSelected(0)?1:0));
				pr.setNickname(nicknameField.getString());
				data = pr.toBytes();
				rs.addRecord(data, 0, data.length);
			}
			rs.closeRecordStore();
		}
		catch (Exception rsE) { }
	}
}
