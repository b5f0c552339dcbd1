package ch.e2e.bridge.server.ldap;

import ch.e2e.bridge.server.dataitem.RecordItem;
import ch.e2e.bridge.server.session.Session;

/**
 * An LDAP operation the add-on is configured with (AdditionalConfiguration/Action name=).
 */
public interface Action {

	/**
	 * @param inputItem the input record of the action
	 * @param outputItem the output record the action fills
	 * @param aSession the session of the call
	 * @return successful
	 * @throws Exception errors of the directory, reported into the session by the add-on
	 */
	boolean execute(RecordItem inputItem, RecordItem outputItem, Session aSession) throws Exception;
}
