package example.service;

/**
 * The modeller's callback interface: what the sample service asks of the runtime.
 */
public interface Greeter {

  /**
   * GreeterCallbacks implements this by passing the name to the runtime's "greet" callback.
   */
  void greet(String name);
}
