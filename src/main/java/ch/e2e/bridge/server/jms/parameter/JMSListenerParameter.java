package ch.e2e.bridge.server.jms.parameter;

/**
 * The listener of an asynchronous receive, named after its JMSConnection.
 */
public class JMSListenerParameter {
	/**
	 * Null until setName is called; nothing here checks it.
	 */
	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
