package unnamed;

/**
 * One entry of the friend list, kept in memory only.
 * Status 0 online, 1 offline, 2 request sent, 3 request received.
 */
public class Friend {

	private String number = "";
	private int status;
	private String nickname = "";

	/**
	 * Replaces all three fields at once; status takes the codes 0 to 3 listed above, and the
	 * number has no '+'.
	 */
	public void setDetails(String number, int status, String nickname) {
		this.number = number;
		this.status = status;
		this.nickname = nickname;
	}

	/** The number without '+'. */
	public String getNumber() {
		return number;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}
}
