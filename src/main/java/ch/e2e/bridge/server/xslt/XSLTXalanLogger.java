package ch.e2e.bridge.server.xslt;

import ch.e2e.bridge.server.Logger;

import org.apache.xalan.extensions.XSLProcessorContext;
import org.apache.xalan.templates.ElemExtensionCall;

/**
 * A logging helper for Xalan extension elements.
 * In order to use this class to have your xslt logged by the server:
 * <ul>
 * <li>Add the attribute <code>xmlns:xalan="http://xml.apache.org/xalan"</code> to the <code>xsl:stylesheet</code>
 * </li>
 * <li>Add the attribute <code>extension-element-prefixes="log"</code> to the <code>xsl:stylesheet</code>
 * </li>
 * <li>Add the attribute <code>xmlns:log="ch.e2e.bridge.server.xslt.XSLTXalanLogger"</code> to the
 * <code>xsl:stylesheet</code></li>
 * </ul>
 * This will allow you to use the following xslt element in your xsl:stylesheet:
 *<pre>
 * <log:debug code="0001" message="The value is: $value"/>
 * </pre>
 * This class logs the information to the server logger used by the client session.
 * 
 */
public class XSLTXalanLogger extends XSLTLogger {

	/**
	 * Called by Xalan for each log:debug element; a missing code or message attribute is passed
	 * through as the extension element returns it.
	 */
	public static void debug(XSLProcessorContext context, ElemExtensionCall extElement) {
		String code = extElement.getAttribute("code");
		String message = extElement.getAttribute("message");
		try {
			logger.log(5L, "Internal", DOMAIN, code, message);
		} catch (UnsatisfiedLinkError e) {
			System.out.println("DEBUG: " + message);
		}
	}

	/**
	 * Info uses level 4 and a new Logger per call.
	 */
	public static void info(XSLProcessorContext context, ElemExtensionCall extElement) {
		String code = extElement.getAttribute("code");
		String message = extElement.getAttribute("message");
		try {
			(new Logger()).log(4L, "Internal", DOMAIN, code, message);
		} catch (UnsatisfiedLinkError e) {
			System.out.println("INFO: " + message);
		}
	}

	/**
	 * Error uses level 2, with console output when the native logger is unavailable.
	 */
	public static void error(XSLProcessorContext context, ElemExtensionCall extElement) {
		String code = extElement.getAttribute("code");
		String message = extElement.getAttribute("message");
		try {
			(new Logger()).log(2L, "Internal", DOMAIN, code, message);
		} catch (UnsatisfiedLinkError le) {
			System.out.println("ERROR: " + message);
		}
	}

	/**
	 * Warning uses level 3, with the same fallback.
	 */
	public static void warning(XSLProcessorContext context, ElemExtensionCall extElement) {
		String code = extElement.getAttribute("code");
		String message = extElement.getAttribute("message");
		try {
			(new Logger()).log(3L, "Internal", DOMAIN, code, message);
		} catch (UnsatisfiedLinkError le) {
			System.out.println("WARNING: " + message);
		}
	}

}
