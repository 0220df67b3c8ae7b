// Stand-in for JSR 75 javax.microedition.pim.ContactList (only the members the app calls).
package javax.microedition.pim;

/** A list of contacts. */
public interface ContactList extends PIMList {
    Contact createContact();

    void removeContact(Contact contact) throws PIMException;
}
