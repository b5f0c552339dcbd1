package ch.e2e.bridge.server.xslt;

import ch.e2e.bridge.server.session.Session;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.commons.pool.impl.GenericKeyedObjectPool;

/**
 * Lends compiled transformers, pooled per script.
 */
public class TransformerLoader {

	private static final TransformerLoader instance = new TransformerLoader();

	/**
	 * Keyed by script; XSLTScript equality ignores the session, so all calls of one script share
	 * its transformers.
	 */
	private final GenericKeyedObjectPool<XSLTScript, Transformer> pool = new GenericKeyedObjectPool<XSLTScript, Transformer>(
			new XSLTTransformerFactory());

	/**
	 * Ends a transform on its first error, so that the add-on reports it; Xalan's own listener only
	 * prints errors and carries on.
	 */
	private static final ErrorListener errorListener = new ErrorListener() {
		// Warnings are only printed; the transform goes on.
		public void warning(TransformerException exception) {
			System.err.println(exception.getMessageAndLocation());
		}

		public void error(TransformerException exception) throws TransformerException {
			throw exception;
		}

		public void fatalError(TransformerException exception) throws TransformerException {
			throw exception;
		}
	};

	private TransformerLoader() {
		// More calls at once than the pool holds get new transformers instead of waiting.
		pool.setWhenExhaustedAction(GenericKeyedObjectPool.WHEN_EXHAUSTED_GROW);
	}

	public static TransformerLoader getInstance() {
		return instance;
	}

	/**
	 * Borrows a transformer of the script, compiling a new one when none is idle.
	 */
	public Transformer borrowTransformer(XSLTScript script, Session session) throws Exception {
		// The key equals the given script whatever its session, so it finds that script's idle
		// transformers.
		Transformer transformer = pool.borrowObject(new XSLTScript(script.getName(), script.getTransformerFactory(), session));
		// Set on every borrow, so every lent transformer, newly compiled or pooled, stops on its
		// first error.
		transformer.setErrorListener(errorListener);
		return transformer;
	}

	/**
	 * Returns a borrowed transformer to the pool, without the parameters of the call that used it.
	 */
	public void returnTransformer(XSLTScript script, Transformer transformer) throws Exception {
		// Must come before returnObject: once returned, another thread may borrow the transformer.
		transformer.clearParameters();
		pool.returnObject(script, transformer);
	}

	/**
	 * @return a new identity transformer of the named factory (or the default factory)
	 */
	public Transformer newTransformer(String factoryClassName) throws TransformerConfigurationException {
		// Not pooled; the caller keeps it and never returns it.
		Transformer transformer = XSLTTransformerFactory.getTransformerFactory(factoryClassName).newTransformer();
		transformer.setErrorListener(errorListener);
		return transformer;
	}
}
