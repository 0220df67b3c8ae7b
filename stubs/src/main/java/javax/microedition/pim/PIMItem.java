// Stand-in for JSR 75 javax.microedition.pim.PIMItem (only the members the app calls).
package javax.microedition.pim;

/** An item of a PIM list: fields, each holding indexed values. */
public interface PIMItem {
    int countValues(int field);

    String getString(int field, int index);

    String[] getStringArray(int field, int index);

    void addString(int field, int attributes, String value);

    void setString(int field, int index, int attributes, String value);
}
