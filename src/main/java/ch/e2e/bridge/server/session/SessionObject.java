package ch.e2e.bridge.server.session;

/**
 * An object that takes part in a session's end: committed or rolled back with it.
 */
public interface SessionObject {

	/**
	 * Called with the id of the session that ends; rollback likewise.
	 */
	void commit(String sessionId);

	void rollback(String sessionId);
}
