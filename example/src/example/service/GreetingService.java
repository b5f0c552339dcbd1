/*
 * The greeter must be supplied through initialize before start, because start greets "Ada" through
 * it; stop and shutDown only print.
 */
package example.service;

import ch.e2e.bridge.server.BridgeJavaService;
import ch.e2e.bridge.server.BridgeJavaServiceStartStopInterface;

/**
 * Stands for the modeller's service: greets once when it is started.
 */
public class GreetingService implements BridgeJavaService, BridgeJavaServiceStartStopInterface {

  private Greeter greeter;

  public void initialize(Greeter greeter) {
    this.greeter = greeter;
  }

  public void start() {
    System.out.println("GreetingService started");
    greeter.greet("Ada");
  }

  public void stop() {
    System.out.println("GreetingService stopped");
  }

  public void shutDown() {
    System.out.println("GreetingService shut down");
  }
}
