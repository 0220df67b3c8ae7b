// Stand-in for JSR 75 javax.microedition.pim.EventList (only the members the app calls).
package javax.microedition.pim;

/** A list of events. */
public interface EventList extends PIMList {
    Event createEvent();

    void removeEvent(Event event) throws PIMException;
}
