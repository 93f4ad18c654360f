/*
 * Unchecked exception holding a message, a cause, both or neither, passed straight to
 * RuntimeException.
 */
package br.com.prisara.modules.report;

public class WIException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public WIException() {
		
	}

	public WIException(String message) {
		super(message);
	}

	public WIException(String message, Throwable cause) {
		super(message, cause);
	}

	public WIException(Throwable cause) {
		super(cause);
	}

}
