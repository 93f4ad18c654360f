// Stand-in for the host runtime (br.com.webinside.runtime): the session expired.
package br.com.webinside.runtime.exception;

/**
 * Thrown when the user's session is no longer valid.
 */
public class SessionTimeoutException extends Exception {

	private static final long serialVersionUID = 1L;

	public SessionTimeoutException(String message) {
		super(message);
	}
}
