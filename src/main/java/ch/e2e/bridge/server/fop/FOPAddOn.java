/*
 * Renders documents with Apache FOP as a step of the add-on framework. initialize reads the
 * FOPProcessor configuration to choose an output MIME type and a transformer factory. It may also
 * create an XSLT script, it unpacks XSLT archives, and it loads a user config file into this
 * instance's FopFactory. execute takes the first blob of the input record and runs it through a
 * transformer whose SAX output feeds FOP. That transformer is a pooled one for the script, or a
 * new one when there is no script. The rendered bytes are added to the output record as a new
 * blob. execute relies on fopFactory, fopProcessor and script, which initialize sets.
 */
package ch.e2e.bridge.server.fop;

import ch.e2e.bridge.server.JavaAddOn;
import ch.e2e.bridge.server.Request;
import ch.e2e.bridge.server.RequestElement;
import ch.e2e.bridge.server.dataitem.BlobItem;
import ch.e2e.bridge.server.dataitem.ItemFactory;
import ch.e2e.bridge.server.dataitem.RecordItem;
import ch.e2e.bridge.server.session.Session;
import ch.e2e.bridge.server.xslt.TransformerLoader;
import ch.e2e.bridge.server.xslt.XSLTExtractUtilities;
import ch.e2e.bridge.server.xslt.XSLTScript;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.fop.apps.FOPException;
import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopFactory;

public class FOPAddOn extends JavaAddOn
{
  /**
   * Each add-on instance has its own FopFactory, so the user config set in initialize applies to
   * it alone.
   */
  private FopFactory fopFactory;

  /**
   * Stays null when no XSLTScript element is configured. execute uses that to choose rendering
   * without XSLT.
   */
  private XSLTScript script;
  /**
   * Holds the renderer MIME type and the transformer factory name that each execute call uses.
   */
  private FopProcessor fopProcessor;
  
  public FOPAddOn(String name)
  {
    super(name);
  }

  @Override
  protected void initialize(String name, Request request, ArrayList<String> initializeErrors) 
  {
    RequestElement config = request.getAdditionalConfiguration();  
    // Made here: JavaAddOn's constructor initializes the add-on before the fields are set.
    fopFactory = FopFactory.newInstance();
    RequestElement processor = config.getRequestElement("FOPProcessor");
    
    // An unknown renderer name falls back to plain text, for example "foo" gives MIME_PLAIN_TEXT.
    String renderer = getRenderer(processor.getAttribute("renderer"));
    String transformerFactory = processor.getAttribute("transformerFactory");
    fopProcessor = new FopProcessor(renderer, transformerFactory);
    
    // Runs before the user config is loaded, so the archives are unpacked even if loading the
    // config fails later.
    script = readXSLTConfiguration(config, transformerFactory, processor.getRequestElements("XSLTArchive"));

    FOPConfiguration configuration;
    try
    {
      // A failure in building the FOPConfiguration or in setUserConfig ends up in the same catch
      // below.
      configuration = new FOPConfiguration(processor.getAttribute("userconfig"));
      fopFactory.setUserConfig(configuration.getFile());
    }
    catch (Exception e)
    {
      // The config error is collected rather than thrown, so initialization goes on and the
      // factory keeps its default config.
      initializeErrors.add(e.getMessage());
    }
  }
  
  @Override
  public boolean execute(RecordItem inputItem, RecordItem outputItem, Session session) throws Exception
  {
    boolean result = false;
    // Only the blob at index 0 is rendered. Any other items in the input record are ignored.
    BlobItem input = inputItem.getBlobItem(0);
    InputStream in = input.getValueAsInputStream(java.io.InputStream.class);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The output is gathered in memory through a buffer, so the flush below is needed before
    // toByteArray. Without it the last buffered bytes would be missing.
    BufferedOutputStream bufOut = new BufferedOutputStream(out);
    
    try
    {
      // A new Fop is made for each call, bound to this request's output stream and the configured
      // MIME type.
      Fop fop = fopFactory.newFop(fopProcessor.getRenderer(), bufOut);
      
      if (script == null) 
      {
        renderWithoutXSLT(in, fop);
      }
      else
      {
        renderWithXSLT(in, fop, session);
      }
        
      bufOut.flush();
      BlobItem resultItem = ItemFactory.createBlobItem(session);
      resultItem.setValueFromByteArray(out.toByteArray());              
      outputItem.addItem(resultItem);
        
      // Set only after the blob has been added. On any exception it stays false and the error goes
      // to doErrorHandling with code "0".
      result = true;
    }
    catch (Exception e)
    {
      if (e.getCause() != null)
      {
        // The cause is printed to standard output before the exception is handed to
        // doErrorHandling.
        System.out.println("CAUSE:");
        e.getCause().printStackTrace();
      }
      doErrorHandling(e, session, "0");
    }
    finally
    {
      // Closing errors are swallowed, so they can't replace the result or the exception that was
      // already handled.
      try { in.close(); } catch (Exception e2) {}
      try { out.close(); } catch (Exception e2) {}
    }

    return result;
  }
     
  private void renderWithXSLT(InputStream in, Fop fop, Session session) throws Exception
  {
    // The transformer is returned to the pool also when the transform throws.
    Transformer transformer = TransformerLoader.getInstance().borrowTransformer(script, session);
    
    try
    {
      transform(in, fop, transformer);
    }
    finally
    {
      TransformerLoader.getInstance().returnTransformer(script, transformer);
    }
  }
  
  private void renderWithoutXSLT(InputStream in, Fop fop) throws Exception
  {
    // The transformer comes new from the configured factory instead of from the pool, so there is
    // nothing to return afterwards.
    transform(in, fop, TransformerLoader.getInstance().newTransformer(fopProcessor.getTransformerFactory()));
  }

  private void transform(InputStream in, Fop fop, Transformer transformer) throws FOPException, TransformerException
  {
    StreamSource src = new StreamSource(in);
    // The transform sends its output as SAX events straight into FOP's handler, so that output has
    // to be XSL-FO for FOP to lay out.
    SAXResult res = new SAXResult(fop.getDefaultHandler());
    
    transformer.transform(src, res);
  }

  // Maps the configured renderer name to the FOP output MIME type
  private String getRenderer(String renderer)
  {
    String result;
    
    // Names are matched without regard to case, so "pdfrenderer" gives MIME_PDF. A null renderer
    // throws a NullPointerException here.
    if (renderer.equalsIgnoreCase("AWTRenderer"))
    {
      result = org.apache.fop.apps.MimeConstants.MIME_FOP_AWT_PREVIEW;
    }
    else if (renderer.equalsIgnoreCase("MIFRenderer"))
    {
      result = org.apache.fop.apps.MimeConstants.MIME_MIF;
    }
    else if (renderer.equalsIgnoreCase("PCLRenderer"))
    {
      result = org.apache.fop.apps.MimeConstants.MIME_PCL;
    }
    else if (renderer.equalsIgnoreCase("PDFRenderer"))
    {
      result = org.apache.fop.apps.MimeConstants.MIME_PDF;
    }
    else if (renderer.equalsIgnoreCase("PRINTRenderer"))
    {
      // PRINTRenderer and PSRenderer both map to PostScript.
      result = org.apache.fop.apps.MimeConstants.MIME_POSTSCRIPT;
    }
    else if (renderer.equalsIgnoreCase("PSRenderer"))
    {
        result = org.apache.fop.apps.MimeConstants.MIME_POSTSCRIPT;
    }
    else if (renderer.equalsIgnoreCase("SVGRenderer"))
    {
        result = org.apache.fop.apps.MimeConstants.MIME_SVG;
    }
    else if (renderer.equalsIgnoreCase("TXTRenderer"))
    {
        result = org.apache.fop.apps.MimeConstants.MIME_PLAIN_TEXT;
    }
    else if (renderer.equalsIgnoreCase("XMLRenderer"))
    {
        result = org.apache.fop.apps.MimeConstants.MIME_FOP_AREA_TREE;
    }
    else
    {
      result = org.apache.fop.apps.MimeConstants.MIME_PLAIN_TEXT;
    }
    
    return result;
  }

  /**
   * Synchronized on this instance. A script is created only when an XSLTScript element is present.
   */
  private synchronized XSLTScript readXSLTConfiguration(RequestElement config, String transformerFactory, ArrayList<RequestElement> xsltArchives) 
  {
    XSLTScript result = null; 
    RequestElement scriptConfig = config.getRequestElement("XSLTScript");
    
    if (scriptConfig != null)
    {
      result = new XSLTScript(scriptConfig.getAttribute("name"), transformerFactory);
    }

    // The archives are unpacked whether or not a script was configured.
    XSLTExtractUtilities.unpackXSLTArchives(xsltArchives);

    return result;
  }
  
}
