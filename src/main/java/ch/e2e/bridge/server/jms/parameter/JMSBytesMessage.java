package ch.e2e.bridge.server.jms.parameter;

/**
 * A JMS message whose body is bytes (a javax.jms.BytesMessage); getMessage() is their text.
 */
public interface JMSBytesMessage extends JMSMessage {

	/**
	 * The wrappers keep this array as given and read it as UTF-8 in getMessage.
	 */
	public void setByteMessage(byte[] byteMessage);

	public byte[] getByteMessage();
}
