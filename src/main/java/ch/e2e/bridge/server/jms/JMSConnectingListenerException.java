package ch.e2e.bridge.server.jms;

/**
 * Thrown when the JMS listener of an asynchronous receive cannot be built.
 */
public class JMSConnectingListenerException extends RuntimeException {

	/**
	 * Unchecked; the cause carries the failure that stopped the listener from being built.
	 */
	public JMSConnectingListenerException(String message, Throwable cause) {
		super(message, cause);
	}
}
