// Stand-in for JSR 75 javax.microedition.pim.Event (only the constants the app uses).
package javax.microedition.pim;

/** An event item. */
public interface Event extends PIMItem {
    int SUMMARY = 107;
}
