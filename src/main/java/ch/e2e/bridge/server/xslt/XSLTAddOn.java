/*
 * Applies an XSLT stylesheet to one XML document from the input record and appends the result to
 * the output record. Initialization reads the stylesheet name and factory class from the add-on
 * configuration, unpacking the configured archives first. Each run borrows a compiled transformer
 * for that script from the shared loader. It then parses the input with a namespace-aware SAX
 * reader, sets the caller's parameters, transforms, and hands the transformer back. Blob input
 * gives blob output, and any other input gives string output.
 */
package ch.e2e.bridge.server.xslt;

import ch.e2e.bridge.server.JavaAddOn;
import ch.e2e.bridge.server.Request;
import ch.e2e.bridge.server.RequestElement;
import ch.e2e.bridge.server.dataitem.ArrayItem;
import ch.e2e.bridge.server.dataitem.BlobItem;
import ch.e2e.bridge.server.dataitem.ItemFactory;
import ch.e2e.bridge.server.dataitem.RecordItem;
import ch.e2e.bridge.server.dataitem.SimpleItem;
import ch.e2e.bridge.server.dataitem.StringItem;
import ch.e2e.bridge.server.session.Session;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class XSLTAddOn extends JavaAddOn {

	/* ************************************************************************* */
	/* instance variables */
	/* ************************************************************************* */

	private XSLTScript script;

	/* ************************************************************************* */
	/* public constructor(s) */
	/* ************************************************************************* */

	public XSLTAddOn(String name) {
		super(name);
	}

	/* ************************************************************************* */
	/* JavaAddOn extensions */
	/* ************************************************************************* */

	@Override
	protected void initialize(String name, Request request, ArrayList<String> initializeErrors) {
		script = readConfiguration(request);
	}

	/**
	 * Returns true after appending one result item. Returns false when no script was configured or
	 * when parser factory configuration or the transformation fails, while other exceptions
	 * propagate to the caller.
	 */
	@Override
	public boolean execute(RecordItem inputItem, RecordItem outputItem, Session session) throws Exception {
		session.log(5L, "JAVA", "XSLT", "XsltAddOn.execute", "Starting xslt transformation");
		boolean result = true;
		if (script == null) {
			result = false;
		} else {
			try {
				StreamResult streamResult;
				Source src;
				Object resultStream;
				long time;
				Transformer transformer = TransformerLoader.getInstance().borrowTransformer(script, session);
				// Input item 0 decides the mode: a blob is read as a byte stream and the result
				// collected as bytes, otherwise it is read as a string and the result collected as
				// characters.
				boolean blobInOut = (inputItem.getItem(0L) instanceof BlobItem);
				if (blobInOut) {
					resultStream = new ByteArrayOutputStream();
					streamResult = new StreamResult((ByteArrayOutputStream) resultStream);
					BlobItem input = inputItem.getBlobItem(0);
					// Timing starts after the input is fetched, so the logged load time covers
					// only createSource.
					time = new Date().getTime();
					src = createSource(new InputSource(input.getValueAsInputStream(InputStream.class)));
				} else {
					resultStream = new StringWriter();
					streamResult = new StreamResult((StringWriter) resultStream);
					StringItem input = inputItem.getStringItem(0);
					time = new Date().getTime();
					src = createSource(new InputSource(new StringReader(input.getValueAsString())));
				}
				long time1 = new Date().getTime();
				session.log(5L, "JAVA", "XSLT", "XsltAddOn.execute", "source loaded in " + (time1 - time) + " ms");

				// Parameters come from input item 1, a record whose item 0 is an array of records
				// holding a name at 0 and a value at 1, both passed as strings; e.g. ("lang",
				// "de") becomes setParameter("lang", "de"). Missing records are created, so
				// without parameters the loop runs zero times, and entries with an empty name are
				// skipped.
				RecordItem parameters = inputItem.getRecordItemCreateIfNotExists(1);
				ArrayItem parameterArray = parameters.getArrayItemCreateIfNotExists(0);
				int length = parameterArray.size();
				for (int i = 0; i < length; i++) {
					RecordItem parameter = parameterArray.getRecordItem(i);
					String name = parameter.getItem(0L).toString();
					String value = parameter.getItem(1L).toString();
					if (name.length() > 0) {
						transformer.setParameter(name, value);
					}
				}
				session.log(5L, "JAVA", "XSLT", "XsltAddOn.execute", "transforming ...");
				time = new Date().getTime();
				try {
					transformer.transform(src, streamResult);
				} finally {
					// The transformer goes back to the pool also when the transform throws.
					TransformerLoader.getInstance().returnTransformer(script, transformer);
				}
				time1 = new Date().getTime();
				session.log(5L, "JAVA", "XSLT", "XsltAddOn.execute", "transformed in " + (time1 - time) + " ms");
				// Restarting from time1 makes the next log measure only the building of the result
				// item.
				time = time1;
				SimpleItem simpleItem;
				if (blobInOut) {
					simpleItem = ItemFactory.createBlobItem(session);
					((BlobItem) simpleItem).setValueFromByteArray(((ByteArrayOutputStream) resultStream).toByteArray());
				} else {
					simpleItem = ItemFactory.createStringItem(session);
					((StringItem) simpleItem).setValueFromString(resultStream.toString());
				}
				outputItem.addItem(simpleItem);
				time1 = new Date().getTime();
				session.log(5L, "JAVA", "XSLT", "XsltAddOn.execute", "result set in " + (time1 - time) + " ms");
			} catch (FactoryConfigurationError e) {
				// FactoryConfigurationError is an Error, so it escapes createSource's catch of
				// Exception and needs its own handler here.
				doErrorHandling(e, session, "0");
				if (e.getException() != null) {
					System.out.println("CAUSE:");
					e.getException().printStackTrace();
				}
				result = false;
			} catch (TransformerException e) {
				doErrorHandling(e, session, "0");
				if (e.getCause() != null) {
					System.out.println("CAUSE:");
					e.getCause().printStackTrace();
				}
				result = false;
			}
		}
		return result;
	}

	/* ************************************************************************* */
	/* private methods */
	/* ************************************************************************* */

	private static Source createSource(InputSource inputSource) throws TransformerException {
		// Uses a fresh parser factory per call, namespace-aware, with external general entities,
		// external parameter entities and external DTD loading turned off. Any failure, such as an
		// unrecognized feature, becomes a TransformerException, which execute reports and turns
		// into false.
		try {
			SAXParserFactory parserFactory = SAXParserFactory.newInstance();
			parserFactory.setNamespaceAware(true);
			parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			XMLReader reader = parserFactory.newSAXParser().getXMLReader();
			return new SAXSource(reader, inputSource);
		} catch (Exception e) {
			throw new TransformerException(e);
		}
	}

	/**
	 * Static and synchronized, so concurrent initializations unpack archives one at a time. The
	 * XSLTScript element gives the stylesheet name, and the XSLTProcessor element gives the
	 * factory class and the XSLTArchive children, which are unpacked before the script is built.
	 */
	private synchronized static XSLTScript readConfiguration(Request request) {
		RequestElement config = request.getAdditionalConfiguration();
		RequestElement scriptConfig = config.getRequestElement("XSLTScript");
		RequestElement processor = config.getRequestElement("XSLTProcessor");
		String factory = processor.getAttribute("factory");
		XSLTExtractUtilities.unpackXSLTArchives(processor.getRequestElements("XSLTArchive"));
		return new XSLTScript(scriptConfig.getAttribute("name"), factory);
	}

}
