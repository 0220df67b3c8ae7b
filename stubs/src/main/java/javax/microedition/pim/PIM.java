// Stand-in for JSR 75 javax.microedition.pim.PIM, which MicroEmulator 2.0.4 lacks.
package javax.microedition.pim;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Entry point to the PIM lists. getInstance returns an in-memory PIM with only a contact list,
 * seeded from the system property stub.contacts ("Ann=+447700900111;Bob=+447700900222" when unset):
 * each name becomes the FORMATTED_NAME and the given NAME, each number the TEL value.
 */
public abstract class PIM {
    public static final int CONTACT_LIST = 1;
    public static final int EVENT_LIST = 2;
    public static final int TODO_LIST = 3;
    public static final int READ_ONLY = 1;
    public static final int READ_WRITE = 3;

    private static PIM instance;

    public static synchronized PIM getInstance() {
        if (instance == null) {
            instance = new MemoryPIM(System.getProperty("stub.contacts", "Ann=+447700900111;Bob=+447700900222"));
        }
        return instance;
    }

    public abstract PIMList openPIMList(int pimListType, int mode) throws PIMException;

    /** The in-memory PIM: one shared contact list; other list types are missing. */
    private static class MemoryPIM extends PIM implements ContactList {
        private final List<Contact> contacts = new ArrayList<Contact>();

        MemoryPIM(String seed) {
            for (String entry : seed.split(";")) {
                int eq = entry.indexOf('=');
                if (eq < 0) {
                    continue;
                }
                Contact c = createContact();
                String[] name = new String[5];
                name[Contact.NAME_GIVEN] = entry.substring(0, eq).trim();
                c.addString(Contact.FORMATTED_NAME, 0, name[Contact.NAME_GIVEN]);
                ((Item) c).values(Contact.NAME).add(name);
                c.addString(Contact.TEL, 0, entry.substring(eq + 1).trim());
                contacts.add(c);
            }
        }

        /**
         * The mode is ignored, so a list opened READ_ONLY still accepts removeContact; JSR 75
         * throws SecurityException there.
         */
        public PIMList openPIMList(int pimListType, int mode) throws PIMException {
            if (pimListType != CONTACT_LIST) {
                throw new PIMException("List type " + pimListType + " not available");
            }
            return this;
        }

        public synchronized Enumeration items() {
            return Collections.enumeration(new ArrayList<Contact>(contacts));
        }

        public Contact createContact() {
            return new Item();
        }

        public synchronized void removeContact(Contact contact) {
            contacts.remove(contact);
        }
    }

    /** A contact holding, per field, a list of String or String[] values. */
    private static class Item implements Contact {
        private final Map<Integer, List<Object>> fields = new HashMap<Integer, List<Object>>();

        List<Object> values(int field) {
            return fields.computeIfAbsent(field, k -> new ArrayList<Object>());
        }

        public int countValues(int field) {
            return values(field).size();
        }

        public String getString(int field, int index) {
            return (String) values(field).get(index);
        }

        public String[] getStringArray(int field, int index) {
            return (String[]) values(field).get(index);
        }

        /**
         * The attributes are dropped here, whereas JSR 75 keeps them with the value.
         */
        public void addString(int field, int attributes, String value) {
            values(field).add(value);
        }

        public void setString(int field, int index, int attributes, String value) {
            values(field).set(index, value);
        }
    }
}
