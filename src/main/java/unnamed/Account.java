package unnamed;

/**
 * The optional account element of a smart message: its count attribute (default 0).
 */
public class Account {

	private int count;

	/**
	 * The count is fixed here and never changed afterwards.
	 */
	public Account(int count) {
		this.count = count;
	}

	public int getCount() {
		return count;
	}
}
