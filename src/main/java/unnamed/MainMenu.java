/*
 * Runs the main screen after login: an IMPLICIT List whose command buttons and row selections all
 * go through one commandAction. That method opens compose forms, inbox folders, options and a
 * friend list that is built on first use. Friends are held in a Vector beside the friendList rows.
 * refreshFriendList sorts that Vector by status and rebuilds the rows in the same order, so a
 * selected row index is used directly as a Vector index. Other helpers read the "kcktMessages"
 * store to count unread inbox messages, look for friend requests and update a message's status.
 * Most shared state is reached through MessmoApp statics (display, httpClient, inbox,
 * composeForm).
 */
package unnamed;

import javax.microedition.lcdui.List;

import messmo.MessmoApp;

/**
 * Handles commands from several screens it builds itself: the main list, the friend list, the
 * add-friend and friend-request forms, the check-text confirmation and the remove-friend alert.
 * Every one of these registers this object as its listener, so commandAction tells them apart only
 * by which Command object arrived.
 */
public class MainMenu extends List implements javax.microedition.lcdui.CommandListener
{

    public boolean active = true;
    /**
     * The third argument is the command priority, and lower values are listed first. Create SMS
     * (1) therefore leads the menu and Disconnect (14, an EXIT command) comes last. The
     * constructor adds only some of these commands to this list.
     */
    public javax.microedition.lcdui.Command inboxCommand = new javax.microedition.lcdui.Command("Inbox", javax.microedition.lcdui.Command.OK, 2);
    public javax.microedition.lcdui.Command outboxCommand = new javax.microedition.lcdui.Command("Outbox", javax.microedition.lcdui.Command.OK, 4);
    public javax.microedition.lcdui.Command doCommand = new javax.microedition.lcdui.Command("Do", javax.microedition.lcdui.Command.OK, 3);
    public javax.microedition.lcdui.Command createSmsCommand = new javax.microedition.lcdui.Command("Create SMS", javax.microedition.lcdui.Command.OK, 1);
    public javax.microedition.lcdui.Command sendFileCommand = new javax.microedition.lcdui.Command("Send File", javax.microedition.lcdui.Command.OK, 7);
    public javax.microedition.lcdui.Command checkTextCommand = new javax.microedition.lcdui.Command("Check for Text", javax.microedition.lcdui.Command.OK, 8);
    public javax.microedition.lcdui.Command voiceCallCommand = new javax.microedition.lcdui.Command("Voice Call", javax.microedition.lcdui.Command.OK, 9);
    public javax.microedition.lcdui.Command optionsCommand = new javax.microedition.lcdui.Command("Options", javax.microedition.lcdui.Command.OK, 10);
    public javax.microedition.lcdui.Command helpCommand = new javax.microedition.lcdui.Command("Help", javax.microedition.lcdui.Command.OK, 12);
    public javax.microedition.lcdui.Command aboutCommand = new javax.microedition.lcdui.Command("About", javax.microedition.lcdui.Command.OK, 13);
    public javax.microedition.lcdui.Command disconnectCommand = new javax.microedition.lcdui.Command("Disconnect", javax.microedition.lcdui.Command.EXIT, 14);
    /**
     * The commands from here down stay null until the screen that owns them is built. Because
     * commandAction compares by identity, a null field never matches an incoming command.
     * Rebuilding a screen replaces the field, so only the newest instance is recognised.
     */
    public javax.microedition.lcdui.Command yesCommand;
    public javax.microedition.lcdui.Command noCommand;
    public javax.microedition.lcdui.Command settingsCommand;
    public javax.microedition.lcdui.Command acceptCommand;
    public javax.microedition.lcdui.Command friendHelpCommand;
    public javax.microedition.lcdui.Command refreshCommand;
    /**
     * Set by showFriendRequest and read when Accept is chosen, so it describes the request form
     * shown most recently.
     */
    public String requesterNumber;
    public String requesterName;
    public javax.microedition.lcdui.Command addFriendCommand;
    public javax.microedition.lcdui.Command removeFriendCommand;
    public javax.microedition.lcdui.Command friendCreateSmsCommand;
    public javax.microedition.lcdui.Command backCommand;
    public javax.microedition.lcdui.Command cancelCommand;
    public javax.microedition.lcdui.Command sendRequestCommand;
    public javax.microedition.lcdui.Command removeCommand;
    /**
     * Scratch Vector that each message-store helper overwrites with a fresh read.
     */
    private java.util.Vector messageRecords;
    /**
     * Holds Friend objects in the same order as the rows of friendList. It is created together
     * with friendList in addFriend, so it stays null until addFriend has run once.
     */
    private java.util.Vector friends;
    private OptionsForm optionsScreen;
    private javax.microedition.lcdui.List friendList;
    private javax.microedition.lcdui.Form addFriendForm;
    private javax.microedition.lcdui.Form requestForm;
    private javax.microedition.lcdui.TextField numberField;
    /**
     * Recomputed from zero by each refreshFriendList. It is shown as the first number in the
     * "Friends (online/total)" row label.
     */
    private int onlineCount = 0;
    /**
     * Despite its name, holds the remove-friend confirmation alert. The About screen uses
     * MessmoApp.aboutAlert instead.
     */
    private javax.microedition.lcdui.Alert aboutAlert;

    /**
     * The list is IMPLICIT, so choosing a row arrives in commandAction as the list's select
     * command and falls through to the index and label checks at the end.
     */
    public MainMenu()
    {
        // The title is taken from MessmoApp.titlePrefix. updateTitle later replaces it with the
        // HTTP client's title.
        super(MessmoApp.titlePrefix, List.IMPLICIT);
        addCommand(inboxCommand);
        addCommand(outboxCommand);
        addCommand(doCommand);
        addCommand(createSmsCommand);
        addCommand(optionsCommand);
        addCommand(helpCommand);
        addCommand(aboutCommand);
        addCommand(disconnectCommand);
        setCommandListener(this);

        // Row positions matter. commandAction matches row 0 (Friends) and row 2 (Inbox) by index,
        // and set(0, ...) and set(2, ...) rewrite their labels with counts. Inserting a row above
        // either one would break both the matching and the counts.
        append("Friends", null);
        append("Create SMS", null);
        append("Inbox", null);
        append("Do", null);
        append("Outbox", null);
        append("Options", null);
        append("Help", null);
        append("About", null);
        append("Disconnect", null);
        append("Exit", null);
        // Fills row 2 with the unread count at once, so the menu opens showing "Inbox (n)" when
        // any messages are unread.
        updateInboxCount();
    }

    /**
     * Requires MessmoApp.httpClient to be set, because its title field is read directly.
     */
    public void updateTitle()
    {
        setTitle(MessmoApp.httpClient.title);
    }

    /**
     * Builds a new form and a new Yes/No pair on every call, overwriting yesCommand and noCommand.
     * Yes leads to httpClient.checkForText and No returns to MessmoApp.mainMenu.
     */
    public void showConfirmation()
    {
        javax.microedition.lcdui.Form confirmation = new javax.microedition.lcdui.Form("Confirmation");
        confirmation.append(new javax.microedition.lcdui.StringItem("messmo wants to send data using Network : ", "\r\n \r\n Are you sure to Receive a Text ? "));
        yesCommand = new javax.microedition.lcdui.Command("Yes", javax.microedition.lcdui.Command.OK, 1);
        noCommand = new javax.microedition.lcdui.Command("No", javax.microedition.lcdui.Command.CANCEL, 2);
        confirmation.addCommand(yesCommand);
        confirmation.addCommand(noCommand);
        confirmation.setCommandListener(this);
        MessmoApp.display.setCurrent(confirmation);
    }

    /**
     * One if/else chain keyed on Command identity. Commands of the lazily built screens are
     * checked first, then the main-menu commands. The final else handles an implicit row selection
     * by its index or label. The branches are mutually exclusive, so at most one action runs per
     * call.
     */
    public void commandAction(javax.microedition.lcdui.Command c, javax.microedition.lcdui.Displayable d)
    {
        // Every command, from any screen this object listens to, counts as user activity and
        // restarts the idle timer.
        if (MessmoApp.idleTimer != null)
        {
            MessmoApp.idleTimer.reset(0);
        }
        if (c == friendHelpCommand)
        {
            // Shown for 3000 ms and then dismissed, after which the display returns to the screen
            // that was current before it.
            javax.microedition.lcdui.Alert alert = new javax.microedition.lcdui.Alert("messmo", "Green - online\nRed - offline\nGrey - Friend request no answer.", null, javax.microedition.lcdui.AlertType.INFO);
            alert.setTimeout(3000);
            MessmoApp.display.setCurrent(alert);
        }
        else
            if (c == refreshCommand)
            {
                // Empties the local Vector before asking the server again. The rows of friendList
                // are not rebuilt here. The alert is followed by the main menu, not the friend
                // list.
                friends.removeAllElements();
                MessmoApp.httpClient.requestFriendList();
                MessmoApp.display.setCurrent(MessmoApp.instance.createAlert(MessmoApp.titlePrefix + MessmoApp.titleSuffix, "Refresh Request Sent"), MessmoApp.mainMenu);
            }
            else
            {
                if (c == backCommand)
                {
                    // Back from both the friend list and the remove-friend alert lands on this
                    // main menu.
                    MessmoApp.display.setCurrent(this);
                }
                else
                {
                    // Uses requesterNumber and requesterName captured when the request form was
                    // built, so a newer request before Accept replaces them.
                    if (c == acceptCommand)
                    {
                        // After answering the request the inbox main screen is shown, not the
                        // friend list.
                        MessmoApp.httpClient.acceptFriend(requesterNumber, 1, requesterName);
                        MessmoApp.inbox.showMainScreen();
                    }
                    else
                    {
                        if (c == friendCreateSmsCommand)
                        {
                            // An empty list has no selection to read, so an alert is shown instead
                            // and then the friend list again.
                            if (friendList.size() > 0)
                            {
                                // A new ComposeForm is made every time, so any earlier draft held
                                // in MessmoApp.composeForm is discarded.
                                MessmoApp.composeForm = new ComposeForm("Send Message", 0);
                                MessmoApp.composeForm.messageField.setString("");
                                // If the selected index is -1 or past the end of friends,
                                // elementAt throws. The error is swallowed and the form opens with
                                // an empty phone field. A "+" is prepended because
                                // validateAndSetNumber strips it before friend requests are sent.
                                try
                                {
                                    Friend fo = (Friend) friends.elementAt(friendList.getSelectedIndex());
                                    MessmoApp.composeForm.phoneField.setString("+" + fo.getNumber());
                                }
                                catch (Exception e)
                                {
                                }
                                // Type 3 marks a message started from the friend list. The plain
                                // Create SMS paths use 0.
                                MessmoApp.composeForm.type = 3;
                                // When the form holds exactly four items the fourth is removed,
                                // leaving three. The file and call forms use the same pattern with
                                // three items trimmed to two.
                                if (MessmoApp.composeForm.size() == 4)
                                {
                                    MessmoApp.composeForm.delete(3);
                                }
                                MessmoApp.display.setCurrent(MessmoApp.composeForm);
                                // The number is already filled in, so focus goes straight to the
                                // message text.
                                MessmoApp.display.setCurrentItem(MessmoApp.composeForm.messageField);
                            }
                            else
                            {
                                MessmoApp.display.setCurrent(MessmoApp.instance.createAlert(MessmoApp.titlePrefix + MessmoApp.titleSuffix, "No Friend in your list"), friendList);
                            }
                        }
                        else
                        {
                            if (c == cancelCommand)
                            {
                                // cancelCommand is shared. Both the add-friend form's Back and the
                                // request form's Reject assign it, and whichever form was built
                                // last owns the field. Either way the inbox is cleared and
                                // reloaded.
                                MessmoApp.inbox.clearAndReload();
                            }
                            else
                            {
                                if (c == addFriendCommand)
                                {
                                    showAddFriend();
                                }
                                else
                                {
                                    if (c == sendRequestCommand)
                                    {
                                        // validateAndSetNumber writes the normalised number back
                                        // into numberField, so the second getString returns that
                                        // value. For example, "+4412345" becomes "4412345", and
                                        // "12345" with countryCode "44" also becomes "4412345". On
                                        // failure it has already shown an error alert, and nothing
                                        // is sent.
                                        if (validateAndSetNumber(numberField.getString()))
                                        {
                                            MessmoApp.httpClient.sendFriendRequest(numberField.getString());
                                            // Rebuilds the rows from the current Vector; the
                                            // number just requested is not added to friends here.
                                            refreshFriendList();
                                            MessmoApp.display.setCurrent(MessmoApp.instance.createAlert(MessmoApp.titlePrefix + MessmoApp.titleSuffix, "Friend Request Sent"), friendList);
                                        }
                                    }
                                    else
                                    {
                                        if (c == removeCommand)
                                        {
                                            if (friendList.size() > 0)
                                            {
                                                // The selected row index is used directly as the
                                                // index into friends. The server is told first, then
                                                // the local entry is dropped and the rows are
                                                // rebuilt by removeFriend.
                                                Friend fo = (Friend) friends.elementAt(friendList.getSelectedIndex());
                                                MessmoApp.httpClient.removeBuddy(fo.getNumber());
                                                removeFriend(fo.getNumber());
                                                MessmoApp.display.setCurrent(MessmoApp.instance.createAlert(MessmoApp.titlePrefix + MessmoApp.titleSuffix, "Buddy Removed"), friendList);
                                            }
                                            else
                                            {
                                                MessmoApp.display.setCurrent(MessmoApp.instance.createAlert(MessmoApp.titlePrefix + MessmoApp.titleSuffix, "No Friend in your list"), friendList);
                                            }
                                        }
                                        else
                                        {
                                            if (c == removeFriendCommand)
                                            {
                                                // Alert.FOREVER keeps the question on screen until
                                                // the user picks Back or Remove. removeCommand is
                                                // recreated on each call, so only the newest
                                                // instance matches above.
                                                aboutAlert = new javax.microedition.lcdui.Alert("Remove a Friend", "Are you Sure to Delete this Number from your Friend List?", null, javax.microedition.lcdui.AlertType.INFO);
                                                aboutAlert.setTimeout(javax.microedition.lcdui.Alert.FOREVER);
                                                aboutAlert.addCommand(backCommand);
                                                removeCommand = new javax.microedition.lcdui.Command("Remove", javax.microedition.lcdui.Command.OK, 3);
                                                aboutAlert.addCommand(removeCommand);
                                                aboutAlert.setCommandListener(this);
                                                MessmoApp.display.setCurrent(aboutAlert);
                                            }
                                            else
                                            {
                                                if (c == disconnectCommand)
                                                {
                                                    // Closing is skipped when no client was ever
                                                    // created. The start screen is shown whether or not
                                                    // a client existed.
                                                    if (MessmoApp.httpClient != null)
                                                    {
                                                        MessmoApp.httpClient.close();//disconnects from the server.
                                                    }
                                                    MessmoApp.display.setCurrent(MessmoApp.startScreen);//goes to loginForm.

                                                }
                                                else
                                                {
                                                    if (c == createSmsCommand)
                                                    {
                                                        // The form starts blank, with type 0.
                                                        MessmoApp.composeForm = new ComposeForm("Send Message", 0);
                                                        MessmoApp.composeForm.messageField.setString("");
                                                        MessmoApp.composeForm.phoneField.setString("");
                                                        MessmoApp.composeForm.type = 0;
                                                        if (MessmoApp.composeForm.size() == 4)
                                                        {
                                                            MessmoApp.composeForm.delete(3);
                                                        }
                                                        MessmoApp.display.setCurrent(MessmoApp.composeForm);
                                                    }
                                                    else
                                                    {
                                                        if (c == sendFileCommand)
                                                        {
                                                            // The file form is created once and then kept in
                                                            // MessmoApp.fileForm. On later calls
                                                            // setAttachmentState(1) is invoked on
                                                            // MessmoApp.composeForm.
                                                            if (MessmoApp.fileForm == null)
                                                            {
                                                                MessmoApp.fileForm = new ComposeForm("Send File", 0);
                                                            }
                                                            else
                                                            {
                                                                MessmoApp.composeForm.setAttachmentState(1);
                                                            }
                                                            // Trims the file form from three items to two, as
                                                            // the other compose paths do.
                                                            if (MessmoApp.fileForm.size() == 3)
                                                            {
                                                                MessmoApp.fileForm.delete(2);
                                                            }
                                                            MessmoApp.display.setCurrent(MessmoApp.fileForm);
                                                        }
                                                        else
                                                        {
                                                            if (c == voiceCallCommand)
                                                            {
                                                                // The Voice Call command always builds a new call
                                                                // form. The label-based path further down reuses an
                                                                // existing one.
                                                                MessmoApp.callForm = new ComposeForm("Place a Call", 0);
                                                                MessmoApp.callForm.type = 0;
                                                                if (MessmoApp.callForm.size() == 3)
                                                                {
                                                                    MessmoApp.callForm.delete(2);
                                                                }
                                                                MessmoApp.display.setCurrent(MessmoApp.callForm);
                                                            }
                                                            else
                                                            {
                                                                if (c == checkTextCommand)
                                                                {
                                                                    showConfirmation();
                                                                }
                                                                else
                                                                {
                                                                    if (c == yesCommand)
                                                                    {
                                                                        MessmoApp.httpClient.checkForText();
                                                                    }
                                                                    else
                                                                    {
                                                                        if (c == noCommand)
                                                                        {
                                                                            MessmoApp.display.setCurrent(MessmoApp.mainMenu);
                                                                        }
                                                                        else
                                                                        {
                                                                            if (c == settingsCommand)
                                                                            {
                                                                                // The Navigator is built with "inbox" as its first
                                                                                // argument, and the start screen's loaded profile
                                                                                // and record store. The object is not kept here.
                                                                                new Navigator("inbox", MessmoApp.startScreen.settings, MessmoApp.startScreen.recordStore);
                                                                            }
                                                                            else
                                                                            {
                                                                                if (c == aboutCommand)
                                                                                {
                                                                                    // Shows the shared About alert; after it is
                                                                                    // dismissed the display returns to the screen that
                                                                                    // was current before it.
                                                                                    MessmoApp.display.setCurrent(MessmoApp.aboutAlert);
                                                                                }
                                                                                else
                                                                                {
                                                                                    if (c == helpCommand)
                                                                                    {
                                                                                        sendHelp();
                                                                                    }
                                                                                    else
                                                                                    {
                                                                                        if (c == inboxCommand)
                                                                                        {
                                                                                            // A text check is triggered only when fetchState is
                                                                                            // 0 and fetchMode is 1. The inbox is opened either
                                                                                            // way. Folder 1 is used for Inbox, 2 for Outbox and
                                                                                            // 3 for Do.
                                                                                            if (MessmoApp.httpClient.fetchState == 0 && MessmoApp.httpClient.fetchMode == 1)
                                                                                                MessmoApp.httpClient.checkForText();
                                                                                            MessmoApp.inbox.setFolder(1);
                                                                                            MessmoApp.inbox.clearAndReload();
                                                                                        }
                                                                                        else
                                                                                            if (c == outboxCommand)
                                                                                            {
                                                                                                MessmoApp.inbox.setFolder(2);
                                                                                                MessmoApp.inbox.clearAndReload();
                                                                                            }
                                                                                            else
                                                                                                if (c == doCommand)
                                                                                                {
                                                                                                    MessmoApp.inbox.setFolder(3);
                                                                                                    MessmoApp.inbox.clearAndReload();
                                                                                                }
                                                                                                else
                                                                                                    if (c == optionsCommand)
                                                                                                    {
                                                                                                        // A new OptionsForm is made each time, replacing the
                                                                                                        // one held in optionsScreen.
                                                                                                        optionsScreen = new OptionsForm();
                                                                                                        MessmoApp.display.setCurrent(optionsScreen);
                                                                                                    }
                                                                                                    else
                                                                                                    {
                                                                                                        // An implicit selection on the friend list also
                                                                                                        // arrives here, because that list shares this
                                                                                                        // listener. It is tested through the current
                                                                                                        // Displayable and redirected to the friend Create
                                                                                                        // SMS branch by a recursive call.
                                                                                                        if (MessmoApp.display.getCurrent() == friendList)
                                                                                                        {
                                                                                                            commandAction(friendCreateSmsCommand, this);
                                                                                                        }
                                                                                                        else if (getSelectedIndex() == 0)
                                                                                                        {
                                                                                                            // Row 0 (Friends): calling addFriend with an empty
                                                                                                            // number only creates the friend list and its
                                                                                                            // commands, with no entry added. The list is then
                                                                                                            // rebuilt and shown.
                                                                                                            if (friendList == null)
                                                                                                            {
                                                                                                                MessmoApp.mainMenu.addFriend("", 1, "");
                                                                                                            }
                                                                                                            refreshFriendList();
                                                                                                            MessmoApp.display.setCurrent(friendList);
                                                                                                        }
                                                                                                        else if (getSelectedIndex() == 2)
                                                                                                        {
                                                                                                            //Navigate via menu options
                                                                                                            if (MessmoApp.httpClient.fetchState == 0 && MessmoApp.httpClient.fetchMode == 1)
                                                                                                                MessmoApp.httpClient.checkForText();
                                                                                                            // Row 2 is matched by position, not by label,
                                                                                                            // because updateInboxCount renames it to "Inbox
                                                                                                            // (n)".
                                                                                                            MessmoApp.inbox.setFolder(1);
                                                                                                            MessmoApp.inbox.clearAndReload();
                                                                                                        }
                                                                                                        else if (getString(getSelectedIndex()).equals("Outbox"))
                                                                                                        {
                                                                                                            // The remaining rows are matched by label text, so
                                                                                                            // these strings must stay identical to those passed
                                                                                                            // to append in the constructor.
                                                                                                            MessmoApp.inbox.setFolder(2);
                                                                                                            MessmoApp.inbox.clearAndReload();
                                                                                                        }
                                                                                                        else if (getString(getSelectedIndex()).equals("Do"))
                                                                                                        {
                                                                                                            MessmoApp.inbox.setFolder(3);
                                                                                                            MessmoApp.inbox.clearAndReload();
                                                                                                        }
                                                                                                        else if (getString(getSelectedIndex()).equals("Create SMS"))
                                                                                                        {
                                                                                                            // Unlike the Create SMS command, this path does not
                                                                                                            // clear the message or phone fields after
                                                                                                            // constructing the form.
                                                                                                            MessmoApp.composeForm = new ComposeForm("Send Message", 0);
                                                                                                            MessmoApp.composeForm.type = 0;
                                                                                                            if (MessmoApp.composeForm.size() == 4)
                                                                                                            {
                                                                                                                MessmoApp.composeForm.delete(3);
                                                                                                            }
                                                                                                            MessmoApp.display.setCurrent(MessmoApp.composeForm);
                                                                                                        }
                                                                                                        else if (getString(getSelectedIndex()).equals("Voice Call"))
                                                                                                        {
                                                                                                            if (MessmoApp.callForm == null)
                                                                                                            {
                                                                                                                // The existing call form is reused when there is
                                                                                                                // one, and only its type is reset.
                                                                                                                MessmoApp.callForm = new ComposeForm("Place a Call", 0);
                                                                                                            }
                                                                                                            MessmoApp.callForm.type = 0;
                                                                                                            if (MessmoApp.callForm.size() == 3)
                                                                                                            {
                                                                                                                MessmoApp.callForm.delete(2);
                                                                                                            }
                                                                                                            MessmoApp.display.setCurrent(MessmoApp.callForm);
                                                                                                        }
                                                                                                        else if (getString(getSelectedIndex()).equals("Settings"))
                                                                                                        {
                                                                                                            //Navigate via menu options
                                                                                                            new Navigator("inbox", MessmoApp.startScreen.settings, MessmoApp.startScreen.recordStore);
                                                                                                        }
                                                                                                        else if (getString(getSelectedIndex()).equals("About"))
                                                                                                        {
                                                                                                            MessmoApp.display.setCurrent(MessmoApp.aboutAlert);
                                                                                                        }
                                                                                                        else if (getString(getSelectedIndex()).equals("Options"))
                                                                                                        {
                                                                                                            optionsScreen = new OptionsForm();
                                                                                                            MessmoApp.display.setCurrent(optionsScreen);
                                                                                                        }
                                                                                                        else if (getString(getSelectedIndex()).equals("Help"))
                                                                                                        {
                                                                                                            sendHelp();
                                                                                                        }
                                                                                                        else if (getString(getSelectedIndex()).equals("Exit"))
                                                                                                        {
                                                                                                            // Closes the server connection before the MIDlet
                                                                                                            // exits, when a client exists.
                                                                                                            if (MessmoApp.httpClient != null)
                                                                                                            {
                                                                                                                MessmoApp.httpClient.close();//disconnects from the server.
                                                                                                            }
                                                                                                            MessmoApp.exit();
                                                                                                        }
                                                                                                        else if (getString(getSelectedIndex()).equals("Friend List"))
                                                                                                        {
                                                                                                            if (friendList == null)
                                                                                                            {
                                                                                                                MessmoApp.mainMenu.addFriend("", 1, "");
                                                                                                            }
                                                                                                            refreshFriendList();
                                                                                                            MessmoApp.display.setCurrent(friendList);
                                                                                                        }
                                                                                                        else if (getString(getSelectedIndex()).equals("Disconnect"))
                                                                                                        {
                                                                                                            if (MessmoApp.httpClient != null)
                                                                                                            {
                                                                                                                MessmoApp.httpClient.close();//disconnects from the server.
                                                                                                            }
                                                                                                            MessmoApp.display.setCurrent(MessmoApp.startScreen);//goes to loginForm.

                                                                                                        }
                                                                                                        else
                                                                                                        {
                                                                                                            // Any label not matched above falls back to
                                                                                                            // disconnecting and returning to the start screen.
                                                                                                            if (MessmoApp.httpClient != null)
                                                                                                            {
                                                                                                                MessmoApp.httpClient.close();//disconnects from the server.
                                                                                                            }
                                                                                                            MessmoApp.display.setCurrent(MessmoApp.startScreen);//goes to loginForm.
                                                                                                        }
                                                                                                    }
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
    }

    public void updateInboxCount()
    {
        try
        {
            // Counts messages whose read status is 1 in store mode 1, then puts the count in row
            // 2. For example, three such messages give "Inbox (3)" and none gives "Inbox". A store
            // or parse failure is swallowed and leaves the row as it was.
            int count = 0;
            messageRecords = Message.readAll("kcktMessages", 1);
            for (int i = messageRecords.size() - 1; i >= 0; i--)
            {
                if (messageRecords.elementAt(i) != null && ((Message) messageRecords.elementAt(i)).getReadStatus() == 1)
                {
                    count++;
                }
            }
            if (count > 0)
            {
                set(2, "Inbox (" + count + ")", null);
            }
            else
            {
                set(2, "Inbox", null);
            }
        }
        catch (javax.microedition.rms.RecordStoreException rse)
        {
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Returns false if any message read with mode 1 has type "7" and a sender equal to number. All
     * records are scanned with no early exit. Any exception leaves the answer true.
     */
    public boolean hasNoRequestFrom(String number)
    {
        boolean noMessages = true;
        try
        {
            messageRecords = Message.readAll("kcktMessages", 1);
            for (int i = messageRecords.size() - 1; i >= 0; i--)
            {
                if (messageRecords.elementAt(i) != null)
                {
                    Message temp = ((Message) messageRecords.elementAt(i));
                    if (temp.getType().equals("7") && temp.getSenderNumber().equals(number))
                    {
                        noMessages = false;
                    }
                }
            }
        }
        catch (javax.microedition.rms.RecordStoreException rse)
        {
        }
        catch (Exception e)
        {
        }
        return noMessages;
    }

    /**
     * Same scan as hasNoRequestFrom, but it matches any message from number in the given store
     * mode. Read failures make it report that there are no messages.
     */
    public boolean noMessagesFrom(String number, int mode)
    {
        boolean noMessages = true;
        try
        {
            messageRecords = Message.readAll("kcktMessages", mode);
            for (int i = messageRecords.size() - 1; i >= 0; i--)
            {
                if (messageRecords.elementAt(i) != null)
                {
                    if (((Message) messageRecords.elementAt(i)).getSenderNumber().equals(number))
                    {
                        noMessages = false;
                    }
                }
            }
        }
        catch (javax.microedition.rms.RecordStoreException rse)
        {
        }
        catch (Exception e)
        {
        }
        return noMessages;
    }

    /**
     * Scans mode-3 records from the newest index down. It updates the first record whose sender
     * equals messaging and whose text equals senderAndContext, then saves it and returns true. No
     * match, or any exception, gives false.
     */
    public boolean updateMessage(String messaging, String status, String senderAndContext)
    {
        try
        {
            java.util.Vector records = Message.readAll("kcktMessages", 3);
            for (int i = records.size() - 1; i >= 0; i--)
            {
                if (records.elementAt(i) != null)
                {
                    Message a = ((Message) records.elementAt(i));
                    String current = a.getSenderNumber() + "+" + a.getText();
                    if (a.getSenderNumber().equals(messaging) && a.getText().equals(senderAndContext))
                    {
                        a.setStatus(status);
                        a.save();
                        return true;
                    }
                }
            }
            return false;
        }
        catch (javax.microedition.rms.RecordStoreException rse)
        {
            return false;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    private void sendHelp()
    {
        // The message is addressed as helpNumber@serverHost with the context as its text. The
        // alert has no next screen, so the display returns to the previous one when it is
        // dismissed.
        String helpNumber = "1300";
        String context = "HELP INBOX MENU";
        MessmoApp.httpClient.sendText(new String(helpNumber + "@" + MessmoApp.serverHost), "", context, "0", "", 0, "",
                "");

        MessmoApp.display.setCurrent(MessmoApp.instance.createAlert(MessmoApp.titlePrefix + MessmoApp.titleSuffix, "Help coming, messmo is sending you a helpful TXT message"));
    }

    /**
     * Creates the friend list, its commands and the friends Vector on the first call. An empty
     * number only does this setup, and no Friend is added. Duplicate numbers are not checked. The
     * row 0 label uses the onlineCount from the last refresh, so a newly added online friend is
     * not counted until refreshFriendList runs.
     */
    public void addFriend(String number, int status, String nickname)
    {
        if (friendList == null)
        {
            friendList = new javax.microedition.lcdui.List("Friend List", javax.microedition.lcdui.List.IMPLICIT);
            friendCreateSmsCommand = new javax.microedition.lcdui.Command("Create SMS", javax.microedition.lcdui.Command.OK, 1);
            addFriendCommand = new javax.microedition.lcdui.Command("Add Friend", javax.microedition.lcdui.Command.OK, 2);
            removeFriendCommand = new javax.microedition.lcdui.Command("Remove Friend", javax.microedition.lcdui.Command.OK, 3);
            friendHelpCommand = new javax.microedition.lcdui.Command("Help", javax.microedition.lcdui.Command.OK, 4);
            backCommand = new javax.microedition.lcdui.Command("Back", javax.microedition.lcdui.Command.BACK, 6);
            friendList.addCommand(addFriendCommand);
            friendList.addCommand(removeFriendCommand);
            friendList.addCommand(backCommand);
            friendList.addCommand(friendCreateSmsCommand);
            friendList.addCommand(friendHelpCommand);
            friendList.setCommandListener(this);
            friends = new java.util.Vector();
        }

        if (!number.equals(""))
        {
            Friend of = new Friend();
            of.setDetails(number, status, nickname);
            friends.addElement(of);
            set(0, "Friends (" + onlineCount + "/" + friends.size() + ")", null);
        }
    }

    public void showFriendList()
    {
        // Rebuilds before showing, so the rows and the Friends label match the Vector.
        refreshFriendList();
        MessmoApp.display.setCurrent(friendList);
    }

    public void refreshFriendList()
    {
        // Requires addFriend to have run first, because both friendList and friends are
        // dereferenced here. The count restarts from zero because every row is rebuilt below.
        onlineCount = 0;
        friendList.deleteAll();
        javax.microedition.lcdui.Image online = null, offline = null, pending = null;
        // Sorting first puts online friends (status 0) first, then offline (1), then pending (2
        // and 3). For example, statuses [1, 0, 2] give rows online, offline, pending and the label
        // "Friends (1/3)".
        sortFriends();
        for (int i = 0; i < friends.size(); i++)
        {
            Friend of = ((Friend) friends.elementAt(i));
            if (of.getStatus() == 0)
            {
                try
                {
                    // The row shows the nickname, or the number when the nickname is empty. The
                    // image is loaded for each friend. If loading fails, the exception is
                    // swallowed and that friend gets no row and is not counted.
                    String friendLabel = ((of.getNickname().equals("") ? of.getNumber() : of.getNickname()));
                    online = javax.microedition.lcdui.Image.createImage("/online.png");
                    friendList.append(friendLabel, online);
                    onlineCount++;
                }
                catch (Exception e)
                {
                }
            }
            if (of.getStatus() == 1)
            {
                try
                {
                    String friendLabel = ((of.getNickname().equals("") ? of.getNumber() : of.getNickname()));
                    offline = javax.microedition.lcdui.Image.createImage("/offline.png");
                    friendList.append(friendLabel, offline);
                }
                catch (Exception e)
                {
                }
            }
            // Statuses 2 and 3 share the pending image. A friend with any other status adds no
            // row.
            if (of.getStatus() == 2 || of.getStatus() == 3)
            {
                try
                {
                    String friendLabel = ((of.getNickname().equals("") ? of.getNumber() : of.getNickname()));
                    pending = javax.microedition.lcdui.Image.createImage("/approve.png");
                    friendList.append(friendLabel, pending);
                }
                catch (Exception e)
                {
                }
            }
        }
        // The first row is selected explicitly only when there are at least two rows.
        if (friendList.size() > 1)
        {
            friendList.setSelectedIndex(0, true);
        }
        // With no friends the label drops the counts, so "Friends (0/0)" never appears.
        if (friends.size() == 0)
        {
            set(0, "Friends", null);
        }
        else
        {
            set(0, "Friends (" + onlineCount + "/" + friends.size() + ")", null);
        }
    }

    private void showAddFriend()
    {
        // Builds a fresh form on each call. The TextField accepts at most 14 characters under the
        // PHONENUMBER constraint. Its Back command overwrites cancelCommand, which is handled as
        // the inbox reload in commandAction.
        addFriendForm = new javax.microedition.lcdui.Form("Add Friend");
        numberField = new javax.microedition.lcdui.TextField("Friends Mobile Number", "", 14, javax.microedition.lcdui.TextField.PHONENUMBER);
        addFriendForm.append(numberField);
        cancelCommand = new javax.microedition.lcdui.Command("Back", javax.microedition.lcdui.Command.BACK, 1);

        sendRequestCommand = new javax.microedition.lcdui.Command("Send Request", javax.microedition.lcdui.Command.OK, 1);
        addFriendForm.addCommand(sendRequestCommand);
        addFriendForm.addCommand(cancelCommand);
        addFriendForm.setCommandListener(this);
        MessmoApp.display.setCurrent(addFriendForm);
    }

    public void showFriendRequest(String number, String context, String nickname)
    {
        // number must not be null because it is trimmed below. The values are kept in fields for
        // the Accept handler.
        requesterNumber = number;
        requestForm = new javax.microedition.lcdui.Form("Friend Request");
        requesterName = nickname;
        javax.microedition.lcdui.StringItem text = null;
        // The nickname is shown beside the number only when it is non-empty and differs from the
        // number after trimming. For example, nickname "Sam" with number "4412345" shows "Sam
        // [4412345] ...", and a nickname equal to the number shows the number alone.
        if (nickname != null && !nickname.equals("") && !number.trim().equals(nickname.trim()))
        {
            text = new javax.microedition.lcdui.StringItem("", nickname + " [" + number + "]" + " wants you to be on their friend list.");
        }
        else
        {
            text = new javax.microedition.lcdui.StringItem("", number + " wants you to be on their friend list.");
        }
        text.setFont(javax.microedition.lcdui.Font.getFont(javax.microedition.lcdui.Font.FACE_SYSTEM, javax.microedition.lcdui.Font.STYLE_PLAIN, javax.microedition.lcdui.Font.SIZE_SMALL));
        requestForm.append(text);
        //----- BUTTONS
        acceptCommand = new javax.microedition.lcdui.Command("Accept", javax.microedition.lcdui.Command.OK, 1);
        // Reject reuses cancelCommand, so it runs the same inbox reload as the add-friend Back.
        cancelCommand = new javax.microedition.lcdui.Command("Reject", javax.microedition.lcdui.Command.BACK, 2);
        requestForm.addCommand(acceptCommand);
        requestForm.addCommand(cancelCommand);
        requestForm.setCommandListener(this);
        MessmoApp.display.setCurrent(requestForm);
    }

    public void removeFriend(String number)
    {
        // Removes only the match found first from the end, then rebuilds the rows. Nothing changes
        // when the number is not present. friends must already exist.
        for (int i = friends.size() - 1; i >= 0; i--)
        {
            if (((Friend) friends.elementAt(i)).getNumber().equals(number))
            {
                friends.removeElementAt(i);
                refreshFriendList();
                return;
            }
        }
    }

    public void updateFriendStatus(String from, String who)
    {
        for (int i = friends.size() - 1; i >= 0; i--)
        {
            Friend of = ((Friend) friends.elementAt(i));
            if (of.getNumber().equals(from))
            {
                // Any value other than "unavailable" marks the friend online (0), and
                // "unavailable" marks it offline (1). Only the first match from the end is
                // updated. The refresh then recounts onlineCount from scratch.
                if (who.equals("unavailable"))
                {
                    of.setStatus(1);
                }
                else
                {
                    of.setStatus(0);
                }
                if (onlineCount < 0)
                {
                    onlineCount = 0;
                }
                refreshFriendList();
                return;
            }
        }
    }

    public boolean isFriend(String number)
    {
        boolean yesNo = false;
        // Safe to call before the friend list exists; it returns false while friends is null.
        if (friends != null)
        {
            for (int i = friends.size() - 1; i >= 0; i--)
            {
                if (((Friend) friends.elementAt(i)).getNumber().equals(number))
                {
                    yesNo = true;
                    return yesNo;
                }
            }
        }
        return yesNo;
    }

    private boolean validateAndSetNumber(String number)
    {
        // The number is cleaned and formatted by MessmoApp. An empty result is reported as a
        // length error.
        String cleanNum = MessmoApp.instance.cleanNumber(number);
        String validNumber = MessmoApp.instance.formatNumber(cleanNum);

        if (!validNumber.equals(""))
        {
            String friendNumber = validNumber;

            // A leading "+" is removed. Otherwise the client's country code is prepended, so both
            // forms end as a bare international number with no plus sign.
            if (validNumber.substring(0, 1).equals("+"))
            {
                friendNumber = validNumber.substring(1);
            }
            else
            {
                friendNumber = MessmoApp.httpClient.countryCode + validNumber;
            }

            // The number must begin with the country code detected from the phone's SMSC. If it
            // does not, an error alert is shown and the field is left unchanged.
            if (!MessmoApp.startScreen.matchesSmsc(friendNumber))
            {
                MessmoApp.display.setCurrent(MessmoApp.instance.createAlert("Error", MessmoApp.startScreen.getSmscError()));
                return false;
            }
            else
            {
                numberField.setString(friendNumber);
                return true;
            }

        }
        else
        {
            MessmoApp.display.setCurrent(MessmoApp.instance.createAlert("Error", "Number is incorrect length"));
            return false;
        }
    }

    public void clearFriends()
    {
        // Exceptions are swallowed, so calling this before addFriend has created the list does
        // nothing. The row 0 label is not reset here.
        try
        {
            friendList.deleteAll();
            friends.removeAllElements();
        }
        catch (Exception e)
        {
        }
    }

    public void updateFriendName(String number, String nickName)
    {
        Friend friend = null;
        // Every friend whose number matches is renamed, and the list is rebuilt after each rename.
        // A null or empty number matches nothing.
        for (int i = 0; i < friends.size(); i++)
        {
            Friend of = ((Friend) friends.elementAt(i));
            if (number != null && !number.equals(""))
            {
                if (number.equals(of.getNumber()))
                {
                    of.setNickname(nickName);
                    refreshFriendList();
                }
            }
        }
    }

    public void sortFriends()
    {
        // Exchange sort that compares every pair (j, k) and swaps whenever friends[j] has a lower
        // status than friends[k]. It leaves the Vector in ascending status order using n²
        // comparisons. For example, [1, 0, 2] becomes [2, 0, 1], then [0, 2, 1], then [0, 1, 2].
        // The relative order of friends with equal status is not preserved.
        Friend first = null;
        Friend second = null;
        for (int j = 0; j < this.friends.size(); j++)
        {
            for (int k = 0; k < this.friends.size(); k++)
            {
                first = (Friend) this.friends.elementAt(j);
                second = (Friend) this.friends.elementAt(k);
                if (first.getStatus() < second.getStatus())
                {
                    this.friends.setElementAt(first, k);
                    this.friends.setElementAt(second, j);
                }
            }
        }
    }

    /** URL of the last file saved by ReceivedFileScreen; not persisted */
    private String savePath = "";

    public String getSavePath()
    {
        return savePath;
    }

    public void setSavePath(String savePath)
    {
        this.savePath = savePath;
    }
}
