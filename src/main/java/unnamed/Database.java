package unnamed;

/**
 * Placeholder for a commit after a download; records are already written by then.
 */
public class Database {

	/**
	 * The body is empty; calling it changes nothing.
	 */
	public void commit() {
	}
}
