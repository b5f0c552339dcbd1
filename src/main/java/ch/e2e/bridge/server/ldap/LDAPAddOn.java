package ch.e2e.bridge.server.ldap;

import ch.e2e.bridge.server.JavaAddOn;
import ch.e2e.bridge.server.Request;
import ch.e2e.bridge.server.RequestElement;
import ch.e2e.bridge.server.dataitem.RecordItem;
import ch.e2e.bridge.server.session.Session;

import java.util.ArrayList;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.ldap.InitialLdapContext;

/**
 * Class to give example on how to implement an addon to connect a ldap server
 */
public class LDAPAddOn extends JavaAddOn {

	private java.util.Hashtable<Object, Object> environment;

	/**
	 * Stays null when the context cannot be created or the action name is not recognised;
	 * execute() then returns false.
	 */
	private Action action;

	public LDAPAddOn(String name) {
		super(name);
	}

	/**
	 * Method initialize
	 * 
	 * @param name
	 *            The name of the addon
	 * @param parameter 
	 * @param initializeErrors 
	 * 
	 */
	protected void initialize(String name, Request parameter, ArrayList<String> initializeErrors ) {
// Read configuration
		RequestElement elem = parameter.getAdditionalConfiguration();
		// Must come first: setAction builds the LDAP context from the environment filled here.
		setEnvironment(elem);
		setAction(elem);
	}

	/**
	 * Method execute
	 * 
	 * @param inputItem the input of the configured action
	 * @param outputItem the output of the configured action
	 * @param aSession
	 * @return successful, <code>false</code> if no action is configured
	 * @throws Exception
	 */
	public boolean execute(RecordItem inputItem, RecordItem outputItem, Session aSession) throws Exception {
		boolean result = false;

		if (action != null) {
			result = action.execute(inputItem, outputItem, aSession);
		}

		return result;
	}

	/**
	 * Reads the environment configuration from the request into the environment Hashtable.
	 * 
     * @param elem Request element which holds additional Configuration
	 */
	private void setEnvironment(RequestElement elem) {
		this.environment = new Hashtable<Object, Object>();
		readConnection(elem);
		readSecurity(elem);
		// Set after the configured values, so this factory always wins over any configured one.
		environment.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
	}

	/**
	 * Method setAction
	 * 
     * @param requestElem Request element which holds additional Configuration
	 */
	private void setAction(RequestElement requestElem) {

		try {

			// The context is opened once at initialization and shared by every later execute call.
			InitialLdapContext initialContext = new InitialLdapContext(environment, null);

			try {
				RequestElement actionElement = requestElem.getRequestElement("Action");
				// A missing Action element ends in a NullPointerException here, which the
				// NamingException catch does not handle.
				String ActionName = actionElement.getAttribute("name");

				if ("getAttributes".equals(ActionName)) {
					action = new GetAttributesAction(initialContext);
				} else if ("lookup".equals(ActionName)) {

				}
			} finally {
				// A context that no action holds is closed.
				if (action == null) {
					initialContext.close();
				}
			}
		} catch (NamingException e) {
			// context could not be created, no action is set
		}
	}

	/**
	 * Reads the connection parameters from the request form and put it into the environment hashtable
     * @param requestElem Request element which holds additional Configuration
	 */
	private void readConnection(RequestElement requestElem) {

		RequestElement connection = requestElem.getRequestElement("Connection");
		String protocol = connection.getAttribute("protocol");
		String host = connection.getAttribute("host");
		String port = connection.getAttribute("port");
		String root = connection.getAttribute("root");

		String providerURL = protocol + "://" + host;
		if (port != null && port.length() != 0) {
			providerURL += ":" + port;
		}
		providerURL += "/";
		if (root != null && root.length() != 0) {
			providerURL += root;
		}

		environment.put(Context.PROVIDER_URL, providerURL);
	}

	/**
	 * Reads the ldap security parameters form request and put it into the environment hashtable
     * @param requestElem Request element which holds additional Configuration
	 */
	private void readSecurity(RequestElement requestElem) {

		RequestElement security = requestElem.getRequestElement("Security");
		String authentication = security.getAttribute("authentication");
		// Throws if the authentication attribute is missing. Any value other than "simple" adds no
		// security settings to the environment.
		if (authentication.equals("simple")) {
			environment.put(Context.SECURITY_AUTHENTICATION, authentication);
			environment.put(Context.SECURITY_PRINCIPAL, security.getAttribute("principal"));
			environment.put(Context.SECURITY_CREDENTIALS, security.getAttribute("credentials"));
		}
	}
}
