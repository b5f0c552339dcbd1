package ch.e2e.bridge.server.jms.parameter;

import ch.e2e.bridge.server.jms.ConnectionInfo;
import ch.e2e.bridge.server.session.Session;

import java.util.HashMap;
import java.util.Map;

/**
 * The configured connection of a JMS add-on and, for a call, the bridge session it runs in. It is
 * the key of the connection pool: copies made for a call equal the configured parameter.
 */
public class JMSSessionParameter {
	private final ConnectionInfo connectionInfo;
	private Map<String, String> properties = new HashMap<String, String>();
	private boolean automaticReconnect;
	private Session session;

	public JMSSessionParameter() {
		connectionInfo = new ConnectionInfo();
	}

	/**
	 * The parameter for one call: the configured connection with the call's session.
	 */
	public JMSSessionParameter(JMSSessionParameter configured, Session session) {
		// Shares, rather than copies, the ConnectionInfo and the properties map; equality rests on
		// that shared ConnectionInfo.
		this.connectionInfo = configured.connectionInfo;
		this.properties = configured.properties;
		this.automaticReconnect = configured.automaticReconnect;
		this.session = session;
	}

	public ConnectionInfo getConnectionInfo() {
		return connectionInfo;
	}

	public String getConnectionFactoryClass() {
		return connectionInfo.getConnectionFactoryClassname();
	}

	/**
	 * @return the properties of the JMSConnection element (bean properties of the connection
	 *         factory, or environment entries of the initial context)
	 */
	public Map<String, String> getProperties() {
		return properties;
	}

	/**
	 * Replaces the map; copies made earlier keep the old map.
	 */
	public void setProperties(Map<String, String> properties) {
		this.properties = properties;
	}

	public boolean isAutomaticReconnect() {
		return automaticReconnect;
	}

	public void setAutomaticReconnect(boolean automaticReconnect) {
		this.automaticReconnect = automaticReconnect;
	}

	/**
	 * @return the bridge session of the running call, null for the configured parameter
	 */
	public Session getSession() {
		return session;
	}

	@Override
	public boolean equals(Object other) {
		// Compares only the identity of ConnectionInfo. Session, properties and the reconnect flag
		// are ignored, so per-call copies find the configured pool.
		return other instanceof JMSSessionParameter && ((JMSSessionParameter) other).connectionInfo == connectionInfo;
	}

	@Override
	public int hashCode() {
		// Identity hash, to match equals.
		return System.identityHashCode(connectionInfo);
	}
}
