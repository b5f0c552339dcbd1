package ch.e2e.bridge.server.jms.parameter;

import java.util.Arrays;
import java.util.List;

/**
 * The configured kind of message (element MessageType): String (1), Blob (2), JMSTextMessage (3)
 * or JMSBytesMessage (4), the codes of JMSMessage.TYPE_*.
 */
public class JMSMessageType {
	private static final List<String> NAMES = Arrays.asList("String", "Blob", "JMSTextMessage", "JMSBytesMessage");

	private int messageType = JMSMessage.DEFAULT;

	public static boolean isValidMessageType(String messageType) {
		return NAMES.contains(messageType);
	}

	public void setMessageType(String messageType) {
		// The code is the position plus one, so NAMES must keep the TYPE_* order. "Blob" gives 2,
		// and an unknown name gives 0.
		this.messageType = NAMES.indexOf(messageType) + 1;
	}

	/**
	 * @return one of JMSMessage.TYPE_*, or JMSMessage.DEFAULT if none was set
	 */
	public int getMessageType() {
		return messageType;
	}
}
