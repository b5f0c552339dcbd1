package ch.e2e.bridge.server;

/**
 * An error as the runtime reports it: category, domain, code and description.
 */
public class BridgeError {

  private final String category;
  private final String domain;
  private final String code;
  private final String description;

  public BridgeError(String category, String domain, String code, String description) {
    this.category = category;
    this.domain = domain;
    this.code = code;
    this.description = description;
  }

  public String getCategory() {
    return category;
  }

  public String getDomain() {
    return domain;
  }

  public String getCode() {
    return code;
  }

  public String getDescription() {
    return description;
  }

  /**
   * @return whether the error has this domain and code
   */
  public boolean equals(String domain, String code) {
    // This overload does not override Object.equals. The arguments must not be null; a null field
    // never matches.
    return domain.equals(this.domain) && code.equals(this.code);
  }
}
