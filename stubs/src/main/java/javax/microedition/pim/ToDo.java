// Stand-in for JSR 75 javax.microedition.pim.ToDo.
package javax.microedition.pim;

/** A to-do item. */
public interface ToDo extends PIMItem {
}
