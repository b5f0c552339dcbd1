package ch.e2e.bridge.server.fop;

/**
 * The configured FOPProcessor: the output MIME type FOP renders to and the transformer factory
 * that feeds the FO document (or the XSLT result) into FOP.
 */
public class FopProcessor
{
  private final String renderer;
  private final String transformerFactory;

  public FopProcessor(String renderer, String transformerFactory)
  {
    // Both values are kept as given and not checked here: the renderer is a MIME type, the
    // transformer factory a class name.
    this.renderer = renderer;
    this.transformerFactory = transformerFactory;
  }

  /**
   * @return the output MIME type, for example application/pdf
   */
  public String getRenderer()
  {
    return renderer;
  }

  /**
   * @return the transformer factory class name; null or an unknown name means the default factory
   */
  public String getTransformerFactory()
  {
    return transformerFactory;
  }
}
