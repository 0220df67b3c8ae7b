/*
 * Drives phone-number activation. The constructor loads a stored ProfileRecord from the record
 * store and builds a number-entry form only when its activation state is 0. OK normalizes the
 * typed number and hands it, with a hash of its last four characters and the stored session key,
 * to a VerifyTask or ActivationTask thread. The MessmoApp country-code detector keeps the result
 * of its latest detect call, so each getCountryCode read depends on which detect ran just before
 * it. activateNumber starts the same tasks without the form, and storeSettings and
 * fetchRemoteSettings write settings back to the store.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import messmo.MessmoApp;

public class ActivationForm extends Form implements CommandListener {
	private TextField numberField;
	/**
	 * Set from the detector just before a task is started by commandAction or startVerification;
	 * activateNumber uses a local of the same name and leaves this field unchanged.
	 */
	public int countryCode;
	private boolean hasSmsc;  
	private Command okCommand;
	private Command backCommand;
	private Command mainCommand;
	private Command submitCommand;
	private Command retryCommand;
	private StringItem statusItem;
	private RecordStore recordStore;
	
	public ProfileRecord settings;
	/**
	 * 1 only when the constructor found exactly one record and loaded it; at 0, startActivation
	 * and activateNumber always choose ActivationTask.
	 */
	public int recordExists = 0;
	public String savedSecret = "";
	public String sessionKey = "";
	public String phoneNumber;
	public int retryCount = 0;
	
	public ActivationTask activationTask;
	public Form waitForm;
	public StringItem waitItem;
	/**
	 * Default shown in the prompt and prefilled in the number field; replaced by "+" and the
	 * detected code when SMSC detection gives a non-zero code.
	 */
	public String countryPrefix = "+44";
		
	public ActivationForm() {
		super("Activate");

		// Create the RMS data store
		try {
		  	// The store is created if absent. Exceptions are swallowed, so settings stays a fresh
		  	// ProfileRecord when the store holds zero or several records.
		  	recordStore = RecordStore.openRecordStore("jabberRecords", true);
		   	settings = new ProfileRecord();
		   	// Only a store with exactly one record is read, and record id 1 is taken to be that
		   	// record.
		   	if (recordStore.getNumRecords() == 1) {
				settings.fromBytes(recordStore.getRecord(1));
		  		recordExists = 1;
		   	}
		} catch (Exception ex){
			
		}
		
		backCommand = new Command("Back", javax.microedition.lcdui.Command.CANCEL,2); 

		// When already activated, no items or OK command are added, so show() does nothing; the
		// listener is still set below.
		if (settings.getActivationState() == 0) { // Only show the form if not yet activated
			
	        okCommand = new Command("Ok", javax.microedition.lcdui.Command.BACK,1); 
	
	
			// Get the autodetected SMSC and nominate it as the Countrycode
	        hasSmsc = MessmoApp.instance.countryCodes.detect(System.getProperty("wireless.messaging.sms.smsc"));
	        // A zero code means nothing was detected, so the +44 default stays.
	        if (MessmoApp.instance.countryCodes.getCountryCode() != 0) {
	        	countryPrefix = "+" + Integer.toString(MessmoApp.instance.countryCodes.getCountryCode());
	        }
	
	        
			StringItem welcomeItem = new StringItem("","\nWelcome to messmo!\n\nPlease enter your mobile number including country code (e.g. " + countryPrefix + ").");
			MessmoApp.instance.styleItem(welcomeItem);
			append(welcomeItem);
			
			// Up to 20 characters, prefilled with the prefix so the user only types the rest.
			numberField = new TextField("", countryPrefix, 20 , TextField.PHONENUMBER);
			append(numberField);
	
			// statusItem is where commandAction writes the invalid-number message.
			if( statusItem == null) {
		        statusItem = new StringItem("", "");
		        MessmoApp.instance.styleItem(statusItem);
		        append(statusItem);
		    }          
	
			StringItem disclaimer = new StringItem("","\nWith messmo you send FREE messmo SMS messages to/from your friends using real mobile numbers. messmo will NOT share, or disclose your mobile number.\n" + MessmoApp.instance.getFooterText());
			MessmoApp.instance.styleItem(disclaimer);
			append(disclaimer);
			
			MessmoApp.display.setCurrent(this);
			
			// Focus the number field
			try {
				MessmoApp.display.setCurrentItem(numberField);
			} catch (Exception ex) {
				
			}
			
			addCommand(okCommand);
		}
		setCommandListener(this);
	}
	
	public void commandAction(Command c, Displayable s) {
		String enteredNumber = "";
		String type = "";
		if ((c == this.okCommand)||(c == this.submitCommand)) {
			this.phoneNumber = MessmoApp.instance.cleanNumber(numberField.getString());
			// normValues[0] is "1" or "0"; normValues[1] is the number with its country code and
			// no plus sign.
			String[] normValues = normalizeNumber(this.phoneNumber);
			if (normValues[0].equals("1")) {
				// Reads the code left by the last detect call inside normalizeNumber, so it
				// matches the number just checked; no detect call may run in between.
				countryCode = MessmoApp.instance.countryCodes.getCountryCode();
				this.phoneNumber = normValues[1];
				startActivation();
			} else {
				// The prefix is cleared too, so the user retypes the full number.
				this.numberField.setString("");
				statusItem.setText("\n\nInvalid number! Don't forget the Country Code.\n");
		 	} // end if invalid number
		} else if (c == this.mainCommand) {
	    	MessmoApp.display.setCurrent(MessmoApp.mainMenu);
	    } else {
	    	// Any other command brings up the start screen
	    	MessmoApp.display.setCurrent(MessmoApp.startScreen);
	    }
	}
	
	public void onActivated() {
	}
	
	/**
	 * Needs phoneNumber and countryCode already set, as commandAction does. Verification runs only
	 * when a stored record exists and its verify flag is 1; every other case activates. The task
	 * is not kept in activationTask.
	 */
	public void startActivation() {
		showWaitScreen();
		// Throws StringIndexOutOfBoundsException for numbers shorter than four characters; for
		// 441234567890 the bytes of "7890" are hashed.
		final String suffix = HashUtil.hash(this.phoneNumber.substring(this.phoneNumber.length()-4,this.phoneNumber.length()).getBytes());
		this.sessionKey = settings.getSessionKey();
		if (recordExists == 1) {
			if (settings.getVerifyFlag() == 1) {
				this.savedSecret = settings.getSavedSecret();
				VerifyTask vt = new VerifyTask(this,this.phoneNumber,suffix,MessmoApp.baseUrl,sessionKey,this,countryCode);
				vt.start();
			} else {
			    ActivationTask at = new ActivationTask(this,this.phoneNumber,suffix,MessmoApp.baseUrl,sessionKey,this,countryCode);
			    at.start();
			}
		} else {
	    	ActivationTask at = new ActivationTask(this,this.phoneNumber,suffix,MessmoApp.baseUrl,sessionKey,this,countryCode);
	    	at.start();
		}
	}

	/**
	 * A new wait form is built on each call, and the start screen menu is refreshed on its own
	 * thread so this call returns at once.
	 */
	private void showWaitScreen() {
        waitForm = new Form("Activate");
		waitItem = new StringItem("", "Activating messmo. Please wait - this may take 30 seconds" );
		waitItem.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        waitForm.append(waitItem);
        waitForm.setCommandListener(this);
        MessmoApp.display.setCurrent(waitForm);
        
    	new Thread(new Runnable() {
			public void run() {
				MessmoApp.startScreen.refreshMenu();
			}
    	}).start();
	}
	
	/**
	 * The session key is set before serializing, so the stored bytes include it. Record 1 is
	 * overwritten when exactly one record exists, otherwise a record is added; failures are only
	 * printed.
	 */
	public void storeSettings(String sessionKey) {
		// Store in RMS
		try {
			settings.setSessionKey(sessionKey);
			if (recordStore.getNumRecords() == 1) {
				recordStore.setRecord(1, settings.toBytes(), 0, settings.toBytes().length);
			} else {
				recordStore.addRecord(settings.toBytes(), 0, settings.toBytes().length);
			} // end if record exists
		} catch (Exception ex) {
			ex.printStackTrace();
		}		
	}
	
	/**
	 * The suffix comes from the phoneNumber field, not from number; number is only used to
	 * re-detect the country code when activation state is 1, otherwise the current countryCode
	 * field is reused.
	 */
	private void startVerification(String number) {
		String suffix = HashUtil.hash(this.phoneNumber.substring(this.phoneNumber.length()-4,this.phoneNumber.length()).getBytes());
		this.sessionKey = settings.getSessionKey();
		this.savedSecret = settings.getSavedSecret();
		if (settings.getActivationState() == 1) {
			MessmoApp.instance.countryCodes.detect(number);
			countryCode = MessmoApp.instance.countryCodes.getCountryCode();
		}
		VerifyTask vt = new VerifyTask(this,this.phoneNumber,suffix,MessmoApp.baseUrl,sessionKey,this,countryCode);
		vt.start();		
	}
	
	/**
	 * Unlike startActivation, shows no wait screen and keeps the ActivationTask in activationTask.
	 */
	public void activateNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
		int countryCode = 0;
		try {
			// The SMSC property is tried first and the number only if that fails; if neither is
			// detected, countryCode stays 0. On an exception the detector's current code is used,
			// whatever it holds.
			if (MessmoApp.instance.countryCodes.detect(System.getProperty("wireless.messaging.sms.smsc"))) {
				countryCode = MessmoApp.instance.countryCodes.getCountryCode();
			} else if (MessmoApp.instance.countryCodes.detect(phoneNumber)) {
				countryCode = MessmoApp.instance.countryCodes.getCountryCode();
			}
		} catch (Exception ex) {
			countryCode = MessmoApp.instance.countryCodes.getCountryCode();
		}
		final String suffix = HashUtil.hash(this.phoneNumber.substring(this.phoneNumber.length()-4,this.phoneNumber.length()).getBytes());
		this.sessionKey = settings.getSessionKey();
		if (recordExists == 1) {
			if (settings.getVerifyFlag() == 1) {
				this.savedSecret = settings.getSavedSecret();
				VerifyTask vt = new VerifyTask(this,this.phoneNumber,suffix,MessmoApp.baseUrl,sessionKey,this,countryCode);
				vt.start();
			} else {
			    this.activationTask = new ActivationTask(this,this.phoneNumber,suffix,MessmoApp.baseUrl,sessionKey,this,countryCode);
			    activationTask.start();
			}
		} else {
		    this.activationTask = new ActivationTask(this,this.phoneNumber,suffix,MessmoApp.baseUrl,sessionKey,this,countryCode);
		    activationTask.start();
		}
	}

	/**
	 * Appends below the form's existing items; while the wait form is current the message is not
	 * seen until this form is shown again.
	 */
	public void showMessage(String strMessage) {
		StringItem messageItem = new StringItem("", strMessage);
		MessmoApp.instance.styleItem(messageItem);
		append(messageItem);			
	}
	
	/**
	 * Needs a 200 response with a positive declared length; an unknown length of -1 or any other
	 * status leaves settings untouched.
	 */
	public void fetchRemoteSettings(String url) {
		HttpConnection	conn_http = null;
		DataInputStream i = null;
		try
		{
			conn_http    = (HttpConnection)Connector.open(url);
			int returnCode  = conn_http.getResponseCode();
			int length      = 0;
			
			if (returnCode  == HttpConnection.HTTP_OK)
			{
				length = (int)conn_http.getLength();
			}
			if (length > 0) {
				i = conn_http.openDataInputStream();
				ResponseParser rf = new ResponseParser();
				rf.parse("",i);
				settings.setPin(rf.getValue("pin"));
				settings.setNickname(rf.getValue("nickname"));
				settings.setEmail(rf.getValue("email"));
				String tmpRing = rf.getValue("ring");
				// A non-numeric or null ring value throws NumberFormatException, skipping the
				// persist step while pin, nickname and email stay set only in memory.
				int ringInt = Integer.parseInt(tmpRing);
				settings.setAlertRing(ringInt);
				
	    		// Persist the new settings
	     		try {
	    			if (recordStore.getNumRecords() == 1) {
	    				recordStore.setRecord(1, settings.toBytes(), 0, settings.toBytes().length);
	    			} else {
	    				recordStore.addRecord(settings.toBytes(), 0, settings.toBytes().length);
	    			} // end if record exists
	    		}
	    		catch (Exception ex) {}					
			} // end if length>0
		    // Closed here on success and again in finally, where close errors are only printed.
		    if (i != null) i.close();
		    conn_http.close();
		}
		catch (Exception ex)
		{
		}	
		finally {
			if ( i != null ) {
		    	try {
		    		i.close();
		    	} catch (Exception ex) {
		    		ex.printStackTrace();
		    	} 
		    }
			if ( conn_http != null ) {
		    	try {
		    		conn_http.close();
		    	} catch (Exception ex) {
		    		ex.printStackTrace();
		    	} 
		    }
		}
	}
	
	/**
	 * Returns {valid, normTo}: valid is "1" when the detector accepts the result, else "0"; normTo
	 * defaults to the input unchanged. Empty input throws in substring and is caught, giving {"0",
	 * ""}.
	 */
	private String[] normalizeNumber(String numberToNormalize) {
		String valid = "0";
		// Country code detected from the network's SMSC, used for non-international numbers
		int autoCountryCode = 0;
		try {
			MessmoApp.instance.countryCodes.detect(System.getProperty("wireless.messaging.sms.smsc"));
			autoCountryCode = MessmoApp.instance.countryCodes.getCountryCode();
		} catch (Exception e) {
		}
		
		String normTo = numberToNormalize;
        try {
			if (numberToNormalize.substring(0,1).equals("+")) {
				// remove the leading plus sign from the number
				numberToNormalize = numberToNormalize.replace('+', ' ').trim();
				if (MessmoApp.instance.countryCodes.detect( numberToNormalize)) {
					String detectedCode = Integer.toString(MessmoApp.instance.countryCodes.getCountryCode());
					valid = "1";
					// Keeps as many leading characters as the detected code has digits and passes
					// the rest through stripPrefix; for code 44, "44" is kept.
					normTo = numberToNormalize.substring(0, detectedCode.length()) + MessmoApp.instance.stripPrefix(numberToNormalize.substring(detectedCode.length()));
				} else {
					valid = "0";
				}
			} else if (numberToNormalize.substring(0,1).equals("0")) {
				// Replace the 0 with the country code and double check that it's valid
				numberToNormalize = MessmoApp.instance.stripPrefix(numberToNormalize);
				// int-plus-String concatenation; with no detected code this prepends "0".
				numberToNormalize = autoCountryCode + numberToNormalize;
				if (MessmoApp.instance.countryCodes.detect( numberToNormalize)) {
					valid = "1";
					normTo = numberToNormalize;
				} else {
					valid =  "0";
				}
			} else {
				// Without a detected country code the number is rejected;
				// a number not starting with the detected code gets it prefixed
				if (MessmoApp.instance.countryCodes.detect( numberToNormalize)) { 
					if (autoCountryCode != 0) {
						// Compares as many leading digits as the auto code has: with code 44,
						// "441234" parses "44" and is kept as is, while "1234" gets 44 prepended
						// and is detected again.
						if (autoCountryCode == Integer.parseInt(numberToNormalize.substring(0,Integer.toString(autoCountryCode).length()))) {
							valid = "1";
							normTo = numberToNormalize;
						} else {
							numberToNormalize = autoCountryCode + numberToNormalize;
							if (MessmoApp.instance.countryCodes.detect( numberToNormalize)) { 
								valid = "1";
								normTo = numberToNormalize;
							} else {
								valid = "0";
							}
						}
					} else {
						// The fixed string sets the detector's state before rejecting, so a later
						// getCountryCode reads that result and not the rejected number's.
						MessmoApp.instance.countryCodes.detect( "44123");
						valid = "0";
					}
				} else if (autoCountryCode != 0) {
					// Numbers the detector rejects get the network's code prepended, e.g. 44 and
					// 7700 give 447700, and are checked again.
					numberToNormalize = autoCountryCode + numberToNormalize;
					if (MessmoApp.instance.countryCodes.detect( numberToNormalize)) { 
						valid = "1";
						normTo = numberToNormalize ;
					} else {
						valid = "0";
					}
				} else {
					MessmoApp.instance.countryCodes.detect( "44123");
					valid = "0";
				}
	        }
        } catch (Exception e) {
        	
        }
        // A caught exception, such as parseInt on a non-numeric prefix, returns whatever valid and
        // normTo held at that point.
        String returnArr[] = new String[]{valid,normTo};
		return returnArr;

	}

	/** Shows the number entry form, if it was built. */
	public void show() {
		// okCommand is created only when the form was built, so it marks whether there is anything
		// to show.
		if (okCommand != null)
			MessmoApp.display.setCurrent(this);
	}
}
