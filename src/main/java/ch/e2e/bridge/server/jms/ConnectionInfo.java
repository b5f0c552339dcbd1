package ch.e2e.bridge.server.jms;

import java.util.HashMap;
import java.util.Map;

import javax.jms.Session;

/**
 * Where and how a JMS connection is opened: either through a connection factory class, or through
 * JNDI (initial context factory, provider URL and the name of the connection factory).
 */
public class ConnectionInfo {
	private String name;
	/**
	 * Without a setMode call, sessions are not transacted and acknowledge automatically.
	 */
	private int acknowledgeMode = Session.AUTO_ACKNOWLEDGE;
	private String initialContextFactory;
	private String connectionFactoryName;
	private String connectionFactoryClassname;
	private String host;
	/**
	 * -1 means no port: getURL then leaves the ":port" part out, as it also does for 0.
	 */
	private int port = -1;
	private String protocol;
	private String path;
	private String user;
	private String password;
	private final Map<String, String> properties = new HashMap<String, String>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Sets the acknowledge mode by the name of its JMS constant (AUTO_ACKNOWLEDGE,
	 * CLIENT_ACKNOWLEDGE, DUPS_OK_ACKNOWLEDGE); SESSION_TRANSACTED makes the sessions transacted.
	 * Any other name leaves the mode as it is.
	 */
	public void setMode(String mode) {
		// Names are compared exactly, case included. Null or an unknown name keeps the mode that
		// was set before.
		if ("AUTO_ACKNOWLEDGE".equals(mode)) {
			acknowledgeMode = Session.AUTO_ACKNOWLEDGE;
		} else if ("CLIENT_ACKNOWLEDGE".equals(mode)) {
			acknowledgeMode = Session.CLIENT_ACKNOWLEDGE;
		} else if ("DUPS_OK_ACKNOWLEDGE".equals(mode)) {
			acknowledgeMode = Session.DUPS_OK_ACKNOWLEDGE;
		} else if ("SESSION_TRANSACTED".equals(mode)) {
			// The mode and the transacted flag share one field, so getTransacted is true only for
			// this value.
			acknowledgeMode = Session.SESSION_TRANSACTED;
		}
	}

	public int getAcknowledgeMode() {
		return acknowledgeMode;
	}

	public boolean getTransacted() {
		return acknowledgeMode == Session.SESSION_TRANSACTED;
	}

	public String getInitialContextFactory() {
		return initialContextFactory;
	}

	public void setInitialContextFactory(String initialContextFactory) {
		this.initialContextFactory = initialContextFactory;
	}

	public String getConnectionFactoryName() {
		return connectionFactoryName;
	}

	public void setConnectionFactoryName(String connectionFactoryName) {
		this.connectionFactoryName = connectionFactoryName;
	}

	public String getConnectionFactoryClassname() {
		return connectionFactoryClassname;
	}

	public void setConnectionFactoryClassname(String connectionFactoryClassname) {
		this.connectionFactoryClassname = connectionFactoryClassname;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * @return an empty map: nothing fills it. The configured {@code Properties} are the session
	 *         parameter's (JMSSessionParameter.getProperties()), which the callers apply after these.
	 */
	public Map<String, String> getProperties() {
		return properties;
	}

	/**
	 * @return protocol://host[:port][path], the provider URL of the initial context; without a
	 *         host or protocol the empty string
	 */
	public String getURL() {
		// Without both host and protocol no URL is built, even if port and path are set.
		if (host == null || protocol == null) {
			return "";
		}
		return protocol + "://" + host + (port > 0 ? ":" + port : "") + (path == null ? "" : path);
	}

	/**
	 * @return true if the connection factory is looked up through JNDI
	 */
	public boolean isNamingConnection() {
		// An empty factory name counts the same as null.
		return initialContextFactory != null && initialContextFactory.length() > 0;
	}

	/**
	 * @return the settings as text for the log (without the password)
	 */
	public String dumpInfo() {
		return "ConnectionInfo[name=" + name + ", acknowledgeMode=" + acknowledgeMode
				+ ", initialContextFactory=" + initialContextFactory + ", connectionFactoryName=" + connectionFactoryName
				+ ", connectionFactoryClassname=" + connectionFactoryClassname + ", url=" + getURL() + ", user=" + user
				+ ", properties=" + properties + "]";
	}
}
