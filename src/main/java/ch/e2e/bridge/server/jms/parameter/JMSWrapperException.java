package ch.e2e.bridge.server.jms.parameter;

import javax.jms.JMSException;

/**
 * An expected failure of a JMS action: the add-on reports its message into the session without a
 * stack trace.
 */
public class JMSWrapperException extends JMSException {

	/**
	 * A checked JMSException, so it passes wherever JMSException is declared.
	 */
	public JMSWrapperException(String reason) {
		super(reason);
	}
}
