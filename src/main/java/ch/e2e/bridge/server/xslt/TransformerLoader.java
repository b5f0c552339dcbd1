package ch.e2e.bridge.server.xslt;

import ch.e2e.bridge.server.session.Session;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;

import org.apache.commons.pool.impl.GenericKeyedObjectPool;

/**
 * Lends compiled transformers, pooled per script.
 */
public class TransformerLoader {

	private static final TransformerLoader instance = new TransformerLoader();

	private final GenericKeyedObjectPool<XSLTScript, Transformer> pool = new GenericKeyedObjectPool<XSLTScript, Transformer>(
			new XSLTTransformerFactory());

	private TransformerLoader() {
	}

	public static TransformerLoader getInstance() {
		return instance;
	}

	/**
	 * Borrows a transformer of the script, compiling a new one when none is idle.
	 */
	public Transformer borrowTransformer(XSLTScript script, Session session) throws Exception {
		return pool.borrowObject(new XSLTScript(script.getName(), script.getTransformerFactory(), session));
	}

	/**
	 * Returns a borrowed transformer to the pool, without the parameters of the call that used it.
	 */
	public void returnTransformer(XSLTScript script, Transformer transformer) throws Exception {
		transformer.clearParameters();
		pool.returnObject(script, transformer);
	}

	/**
	 * @return a new identity transformer of the named factory (or the default factory)
	 */
	public Transformer newTransformer(String factoryClassName) throws TransformerConfigurationException {
		return XSLTTransformerFactory.getTransformerFactory(factoryClassName).newTransformer();
	}
}
