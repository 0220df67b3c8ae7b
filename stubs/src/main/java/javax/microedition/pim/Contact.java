// Stand-in for JSR 75 javax.microedition.pim.Contact (only the constants the app uses).
package javax.microedition.pim;

/** A contact item. */
public interface Contact extends PIMItem {
    int FORMATTED_NAME = 105;
    int NAME = 106;
    int TEL = 115;
    int NAME_FAMILY = 0;
    int NAME_GIVEN = 1;
}
