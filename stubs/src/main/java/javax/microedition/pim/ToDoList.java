// Stand-in for JSR 75 javax.microedition.pim.ToDoList (only the members the app calls).
package javax.microedition.pim;

/** A list of to-do items. */
public interface ToDoList extends PIMList {
    ToDo createToDo();

    void removeToDo(ToDo todo) throws PIMException;
}
