/* Stand-in for the bank's crypto SDK, built on Bouncy Castle: replace it with the bank's jar. */
package cmbc.cfca.sm2rsa.common;

public class PKIException extends Exception {

	public PKIException(String message) {
		super(message);
	}

	public PKIException(String message, Throwable cause) {
		super(message, cause);
	}
}
