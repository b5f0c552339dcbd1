/*
 * Static helpers that send a coded message to the server logger under the package domain at level
 * 5 for debug, 4 for info, 3 for warning and 2 for error. When the logger's native method cannot
 * be linked, they print to standard output instead.
 */
package ch.e2e.bridge.server.xslt;

import ch.e2e.bridge.server.Logger;

/**
 * A logging helper for the {@link XSLTAddOn}.
 * This class logs the information to the server logger used by the client session.
 * 
 */
public class XSLTSaxonLogger extends XSLTLogger {

    /**
     * debug uses the shared logger from XSLTLogger, while the other methods create a new Logger
     * per call.
     */
    public static void debug(String code, String message) {
        
        try {
            logger.log(5L, "Internal", DOMAIN, code, message);
        } catch (UnsatisfiedLinkError e) {
            System.out.println("DEBUG: " + message);
        }
    }

    public static void info(String code, String message) {
        try {
            (new Logger()).log(4L, "Internal", DOMAIN, code, message);
        } catch (UnsatisfiedLinkError e) {
            System.out.println("INFO: " + message);
        }
    }
    
	public static void error(String code, String message) {
		try {
			(new Logger()).log(2L, "Internal", DOMAIN, code, message);
		} catch (UnsatisfiedLinkError le) {
			System.out.println("ERROR: " + message);
		}
	}

	public static void warning(String code, String message) {
		try {
			(new Logger()).log(3L, "Internal", DOMAIN, code, message);
		} catch (UnsatisfiedLinkError le) {
			System.out.println("WARNING: " + message);
		}
	}

}
