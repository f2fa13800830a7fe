package app.sync;

/**
 * Result of a request to the SSO manager: the result code and the texts the server sent with it.
 */
public final class SsoResponse {

	/**
	 * Result code: 0 success, -1 no exception code in the reply, -2 no reply or no network, 1, 3
	 * or 10 the server's exception code, 1000 mandatory update.
	 */
	public int resultCode;

	/** ExceptionMsisdn of the reply, or why the request was not sent. */
	public String exceptionMsisdn;

	/** ExceptionMessage of the reply. */
	public String exceptionMessage;

	/** ServerAlertType of the reply. */
	public int alertType;

	/** The first ServerAlertMessage of the reply. */
	public String alertMessage;

	/** A later ServerAlertMessage of the reply. */
	public String additionalAlertMessage;

	/** ServerAlertURL of the reply. */
	public String alertUrl;
}
