package ch.e2e.bridge.server.xslt;

import ch.e2e.bridge.server.Logger;

/**
 * Base for the logging helpers, giving them a shared domain and server logger.
 */
public class XSLTLogger {

	protected static final String DOMAIN = "ch.e2e.bridge.server.xslt";

	/** Shared server logger, used by the logging helpers */
	protected static final Logger logger = new Logger();

}
