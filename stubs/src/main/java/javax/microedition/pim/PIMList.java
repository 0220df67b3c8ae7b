// Stand-in for JSR 75 javax.microedition.pim.PIMList (only the members the app calls).
package javax.microedition.pim;

import java.util.Enumeration;

/** A list of PIM items. */
public interface PIMList {
    Enumeration items() throws PIMException;
}
