/*
 * Add-on whose work is done by a configured BridgeJavaService, not by execute, which always
 * returns false. Initialization reads the CallbackService element of the request's additional
 * configuration and instantiates the service class. For each Interface element it builds a
 * JavaCallbackImplementation and gives it the operation-key-to-callback map of the Port that
 * realizes that interface. It then passes the implementation to the service's initialize method
 * for that interface type. Start and stop reach the service only when it implements
 * BridgeJavaServiceStartStopInterface. Shutdown reaches it whenever a service exists.
 */
package ch.e2e.bridge.server;

import ch.e2e.bridge.server.dataitem.RecordItem;
import ch.e2e.bridge.server.session.Session;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

public class JavaService extends JavaAddOn {
  private BridgeJavaService service;

  @Override
  protected void initialize(String name, Request request, ArrayList<String> initializeErrors) {
    RequestElement additionalConfiguration = request.getAdditionalConfiguration();
    RequestElement callbackService = additionalConfiguration.getRequestElement("CallbackService");
    String serviceClassname = callbackService.getAttribute("class");
    try {
      // A failure here skips every interface. A failure inside the loop affects only its own
      // interface, and the rest still run. Each message is collected, and JavaAddOn.initialize
      // throws once at the end.
      Class serviceClass = Class.forName(serviceClassname);
      service = (BridgeJavaService) serviceClass.newInstance();
      ArrayList<RequestElement> interfaces = callbackService.getRequestElements("Interface");
      for (RequestElement anInterface : interfaces) {
        try {
          Class implementationClass = Class.forName(anInterface.getAttribute("implementation"));
          JavaCallbackImplementation implementation = (JavaCallbackImplementation) implementationClass.newInstance();
          String interfaceName = anInterface.getAttribute("class");
          implementation.setCallbacks(getCallbacks(interfaceName, request));
          Class interfaceClass = Class.forName(interfaceName);
          // The service must declare a public initialize whose single parameter type is exactly
          // the interface class.
          Method initialize = serviceClass.getMethod("initialize", new Class[]{interfaceClass});
          initialize.invoke(service, new Object[]{implementation});
        } catch (Exception e) {
          initializeErrors.add(e.getMessage());
        }
      }
    } catch (Exception e) {
      initializeErrors.add(e.getMessage());
    }
  }

  @Override
  public final boolean execute(RecordItem input, RecordItem output, Session session) throws Exception {
    return false;
  }

  @Override
  public void doShutDown() {
    // service stays null when initialization failed before the service was created.
    if (service != null) {
      try {
        service.shutDown();
      } catch (Exception e) {
        ServerLogger.getInstance().error(ServerDebug.SHUTDOWN, "Shutdown failed", e);
      }
    }
    super.doShutDown();
  }

  /**
   * Uses the first Port whose realizingInterface equals interfaceName. With no match the map is
   * empty. Duplicate Operation keys keep the last callback.
   */
  private HashMap<String, String> getCallbacks(String interfaceName, Request request) {
    ArrayList<RequestElement> ports = request.getAdditionalConfiguration().getRequestElements("Port");
    RequestElement port = null;
    int length = ports.size();
    for (int i = 0; i < length && port == null; i++) {
      RequestElement requestElement = ports.get(i);
      if (requestElement.getAttribute("realizingInterface").equals(interfaceName)) {
        port = requestElement;
      }
    }
    HashMap<String, String> result = new HashMap<>();
    if (port != null) {
      ArrayList<RequestElement> operations = port.getRequestElements("Operation");
      for (RequestElement operation : operations) {
        result.put(operation.getAttribute("key"), operation.getAttribute("callback"));
      }
    }
    return result;
  }

  public JavaService(String name) {
    super(name);
  }

  @Override
  protected void doStart() {
    // instanceof is false for null, so a missing service is skipped.
    if (service instanceof BridgeJavaServiceStartStopInterface) {
      ((BridgeJavaServiceStartStopInterface)service).start();
    }
  }

  @Override
  protected void doStop() {
    if (service instanceof BridgeJavaServiceStartStopInterface) {
      ((BridgeJavaServiceStartStopInterface)service).stop();
    }
  }
}
