/*
 * Supplies compiled XSLT transformers to a commons-pool keyed object pool, one key per XSLTScript.
 * makeObject finds the script's stylesheet by name under repository/xslt/src. It compiles the
 * stylesheet with a TransformerFactory looked up by class name in a static cache shared by all
 * instances, and logs the build time to the script's session.
 */
package ch.e2e.bridge.server.xslt;

import java.io.File;
import java.util.Date;
import java.util.HashMap;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.pool.BaseKeyedPoolableObjectFactory;

/**
 * @see TransformerLoader
 */
public class XSLTTransformerFactory extends BaseKeyedPoolableObjectFactory<XSLTScript, Transformer> {

	/* ************************************************************************* */
	/* static variables */
	/* ************************************************************************* */

	private static HashMap<String, TransformerFactory> transformerFactories = new HashMap<String, TransformerFactory>();

	/* ************************************************************************* */
	/* public BaseKeyedPoolableObjectFactory methods */
	/* ************************************************************************* */

	@Override
	public Transformer makeObject(XSLTScript xsltScript) throws Exception {
		long time = new Date().getTime();
		TransformerFactory factory = getTransformerFactory(xsltScript.getTransformerFactory());
		// The null check turns a null return from newTransformer into a TransformerException
		// naming the stylesheet.
		Transformer transformer = factory.newTransformer(getSource(xsltScript));
		if (transformer == null) {
			throw new TransformerException("Could not load the stylesheet '" + xsltScript.getName() + "'");
		}
		long time1 = new Date().getTime();
		xsltScript.getSession().log(5L, "JAVA", "XSLT", "XSLTTransformerFactory.makeObject", "transformer loaded in " + (time1 - time) + " ms");
		return transformer;
	}

	/**
	 * Both this and destroyObject only delegate to the base class defaults.
	 */
	@Override
	public boolean validateObject(XSLTScript key, Transformer obj) {
		return super.validateObject(key, obj);
	}

	@Override
	public void destroyObject(XSLTScript key, Transformer transformer) throws Exception {
		super.destroyObject(key, transformer);
	}

	/* ************************************************************************* */
	/* public static methods */
	/* ************************************************************************* */

	public static synchronized TransformerFactory getTransformerFactory(String factoryClassName) {
		// Factories are cached by class name, so each name is instantiated at most once.
		TransformerFactory transformerFactory = transformerFactories.get(factoryClassName);
		// When the named class cannot be loaded or instantiated, the platform default factory is
		// cached under the requested name. The failing class is therefore tried only once, and
		// later callers get the default without a message. If the default also fails, null is
		// returned and nothing is cached, so the next call tries again.
		if (transformerFactory == null) {
			try {
				Class factoryClass = Class.forName(factoryClassName);
				transformerFactory = (TransformerFactory) factoryClass.newInstance();
				transformerFactories.put(factoryClassName, transformerFactory);
			} catch (Exception e) {
				try {
					System.err.print("Could not load the TransformerFactory '" + factoryClassName + "', loading default factory");
					transformerFactory = TransformerFactory.newInstance(); // this will return a factory even if the named factory does not exist
					transformerFactories.put(factoryClassName, transformerFactory);
				} catch (Exception e1) {
					System.err.print(e.getMessage());
					e.printStackTrace();
				}
			}
		}
		return transformerFactory;
	}

	/* ************************************************************************* */
	/* private methods */
	/* ************************************************************************* */

	private StreamSource getSource(XSLTScript xsltScript) {
		// Script names resolve relative to repository/xslt/src, where XSLTExtractUtilities unpacks
		// the archives, so a name containing folders reaches into the unpacked subfolders.
		String name = xsltScript.getName();
		File xsltSrcDir = new File(XSLTExtractUtilities.XSLT_SRC_PATH);
		File xsltFile = new File(xsltSrcDir, name);
		return new StreamSource(xsltFile);
	}

}
