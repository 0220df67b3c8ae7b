package unnamed;

import java.util.TimerTask;

/**
 * Counts the minutes since the last user activity; run() is scheduled once a minute.
 */
public class IdleTimer extends TimerTask {

	private int count = 0;

	/**
	 * 10 or more makes isIdle true at once; 0 starts the ten minutes over.
	 */
	public synchronized void reset(int count) {
		this.count = count;
	}

	/** True after 10 minutes without activity. */
	public synchronized boolean isIdle() {
		return count >= 10;
	}

	public synchronized void run() {
		count++;
	}
}
