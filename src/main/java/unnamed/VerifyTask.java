package unnamed;

/**
 * An ActivationTask that asks sms/verify.php, sending the secret saved from a "verify" reply.
 */
public class VerifyTask extends ActivationTask {

	public VerifyTask(ActivationForm form, String number, String suffix, String serverUrl, String sessionKey, ActivationForm listener, int countryCode) {
		super(form, number, suffix, serverUrl, sessionKey, listener, countryCode);
	}

	/**
	 * Reads form.savedSecret when the URL is built and appends it as is, after the shared query.
	 */
	String getUrl() {
		return serverUrl + "sms/verify.php?" + getQuery() + "&secret=" + form.savedSecret;
	}
}
