package ch.e2e.bridge.server.jms.impl;

import ch.e2e.bridge.server.dataitem.RecordItem;
import ch.e2e.bridge.server.session.Session;

/**
 * The action a JMS add-on performs, as configured by its 'Action' element.
 */
public interface IAction {

	/**
	 * Called when the add-on starts.
	 */
	void start();

	/**
	 * Performs the action for one call of the add-on.
	 */
	boolean execute(RecordItem inputItem, RecordItem outputItem, Session session) throws Exception;

	/**
	 * Releases what the action holds; called when the connection pool shuts down.
	 */
	void shutdown();
}
