package ch.e2e.bridge.server;

import ch.e2e.crypto.CryptographyFactory;
import ch.e2e.crypto.Decrypt;
import ch.e2e.dom.DomUtilities;
import ch.e2e.io.SystemErrRedirector;
import ch.e2e.io.SystemOutRedirector;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Diese Klasse ist für das Initialisieren und Verwalten der Java-Repositories zuständig.
 */
public class JavaVirtualMachine {
  public static final String INSTANCES_HOME_VARIABLE = "INSTANCES_HOME";
  public static final String BRIDGESERVER_HOME_VARIABLE = "BRIDGESERVER_BIN";
  public static final String CONSOLE_HOME_VARIABLE = "CONSOLE_HOME";

  private static File instancesHome;
  private static File bridgeServerHome;
  private static File consoleHome;
  private static File repositoryPath;
  private static File jarfilesPath;
  /**
   * Guards the static setup so it runs once, even though initialize() is public and is also called
   * from the static initializer.
   */
  private static boolean initialize = true;
  private static boolean killThreadsOnShutdown = true;
  private static HashMap<String, Request> executables = new HashMap<String, Request>();
  private static ArrayList<Thread> startThreads = null;
  private static ArrayList<Method> shutdownMethods = null;
  private static String runtimeVersion;
  public static boolean shutdown = false;

  static {
    initialize();
  }

  /**
   * Setzt die RuntimeVersion des Servers.
   *
   * @param runtimeVersion Server-Version
   * @return Immer true
   */
  public static boolean initialize(String runtimeVersion) {
    JavaVirtualMachine.runtimeVersion = runtimeVersion;
    return true;
  }

  /**
   * Methode um die RuntimeVersion des Servers abzufragen.
   *
   * @return RuntimeVersion oder 5.1.80.0, wenn die RuntimeVersion nicht gesetzt ist.
   */
  public static String getRuntimeVersion() {
    return runtimeVersion == null ? "5.1.80.0" : runtimeVersion;
  }

  /**
   * Initialisiert die grundlegenden Variablen, lädt die Java_AddOn-Library,
   * leitet System.out und System.err um und setzt den Security-Manager.
   */
  public static void initialize() {
    if (initialize) {
      initialize = false;
      long initialMemory = Runtime.getRuntime().totalMemory();
      Thread.currentThread().setContextClassLoader(ClassLoader.getSystemClassLoader());
      // Records every thread alive before any add-on runs; shutdown later stops only threads that
      // are not in this list.
      if (startThreads == null) {
        startThreads = new ArrayList<Thread>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
          startThreads.add(thread);
        }
      }

      bridgeServerHome = new File(System.getProperty(BRIDGESERVER_HOME_VARIABLE));
      try {
        // First tries the library path; if that fails, it loads the file from BRIDGESERVER_BIN by
        // absolute path. A failure there is not caught.
        Runtime.getRuntime().loadLibrary("Java_AddOn");
      } catch (Throwable ignored) {
        // Library direkt aus dem BRIDGESERVER_BIN-Verzeichnis laden
        File library = new File(bridgeServerHome, "Java_AddOn");
        Runtime.getRuntime().load(library.getAbsolutePath());
      }

      ServerLogger logger = ServerLogger.getInstance();
      redirectOutErr();
      logger.debug(ServerDebug.REDIRECT_OUTPUT, "System.out and System.err redirected.");
      try {
        System.setSecurityManager(new BridgeSecurityManager());
      } catch (Throwable t) {
        logger.error(ServerDebug.SECURITY_MANAGER, "Security manager failed", t);
      }
      instancesHome = new File(System.getProperty(INSTANCES_HOME_VARIABLE));
      // Two levels above BRIDGESERVER_BIN; this throws if that path has fewer than two parent
      // directories.
      consoleHome = bridgeServerHome.getParentFile().getParentFile();
      // versionInfo also sets jarfilesPath through addonVersion, so getJarfilesPath stays null
      // until this line runs.
      logger.info(ServerDebug.INFO, versionInfo(initialMemory));
    }
  }

  /**
   * Gibt die verfügbaren Executables zurück.
   *
   * @return die verfügbaren Executables
   */
  public static HashMap<String, Request> getExecutables() {
    return executables;
  }

  /**
   * Liest ein tabfile-Dokument und erzeuge das Objekt.
   *
   * @param file Pfad eines tabfile-Dokuments.
   */
  public static void setConfiguration(String file) {
    setConfiguration(new File(file));
  }

  /**
   * Liest ein tabfile-Dokument und erzeuge das Objekt.
   *
   * @param repositoryPath Pfad zum Repository-Ordner.
   * @param file           Name eines tabfile-Dokuments relativ zum Repository-Ordner. */
  public static void setConfiguration(String repositoryPath, String file) {
    JavaVirtualMachine.repositoryPath = new File(repositoryPath);
    setConfiguration(new File(JavaVirtualMachine.repositoryPath, file));
  }

  /**
   * Liest das verschlüsselte tabfile-Dokument und erzeugt daraus die Executables und die Shutdown-Methoden.
   *
   * @param file TabFile-Dokument.
   */
  public static void setConfiguration(File file) {
    ArrayList<String> initializeErrors = new ArrayList<String>();
    try {
      Thread.currentThread().setContextClassLoader(ClassLoader.getSystemClassLoader());
      Decrypt decrypt = CryptographyFactory.getDecryption("e2ecrypt01");
      InputStream input = decrypt.getCipherInputStream(file);
      Document tabfileDoc = DomUtilities.parse(input, false, false);
      Element root = tabfileDoc.getDocumentElement();
      DomUtilities.removeAllNotElementEmptyNodes(root);
      // Expects a VirtualMachine element; without one, readVirtualMachine gets null and the whole
      // load lands in the catch below, which ends in a BridgeRepositoryException.
      readVirtualMachine((Element) root.getElementsByTagName("VirtualMachine").item(0), initializeErrors);
      NodeList executables = root.getElementsByTagName("Execute");
      int length = executables.getLength();
      for (int i = 0; i < length; i++) {
        Request request = new Request(executables.item(i));
        // Executables are keyed by name, so a later Execute with the same name replaces an earlier
        // one; entries from earlier calls are kept.
        JavaVirtualMachine.executables.put(request.getName(), request);
      }
    } catch (Exception e) {
      e.printStackTrace();
      System.err.print("Caught a " + e.getClass().getName() + ": " + e.getMessage());
      System.err.print("Could not load the tabfile document.");
      initializeErrors.add("Could not load the tabfile document: " + e);
    } finally {
      printAllInitializeErrors(JavaVirtualMachine.class, "VirtualMachine", initializeErrors);
    }
  }

  private static void readVirtualMachine(Element virtualMachine, ArrayList<String> initializeErrors) {
    killThreadsOnShutdown = DomUtilities.getBoolean(virtualMachine, "killThreadsOnShutdown", true);
    // Replaced on every configuration load, so only the Shutdown entries of the latest tabfile
    // run.
    shutdownMethods = new ArrayList<Method>();
    NodeList shutdowns = virtualMachine.getElementsByTagName("Shutdown");
    int length = shutdowns.getLength();
    for (int i = 0; i < length; i++) {
      Element shutdown = (Element) shutdowns.item(i);
      try {
        Class shutdownClass = Class.forName(shutdown.getAttribute("class"));
        // Looked up with no parameters and later invoked with a null target, so each configured
        // method has to be static and take no arguments.
        Method method = shutdownClass.getMethod(shutdown.getAttribute("method"));
        shutdownMethods.add(method);
      } catch (Exception e) {
        initializeErrors.add(e.getMessage());
      }
    }
  }

  /**
   * Gibt das Repository oder null zurück.
   *
   * @return Repositorypath
   */
  public static File getRepositoryPath() {
    return repositoryPath;
  }

  /**
   * Gibt das Instancehome zurück.
   *
   * @return Instancehome
   */
  public static File getInstancesHome() {
    return instancesHome;
  }

  /**
   * Gibt das Bin der laufenden Bridge (http, isf, bridgeserver,…)
   *
   * @return Home-Ort der Bridge
   */
  public static File getBridgeServerHome() {
    return bridgeServerHome;
  }

  public static File getConsoleHome() {
    return consoleHome;
  }

  /**
   * Gibt den Ort der Jar-Dateien zurück.
   *
   * @return addon.jar path
   */
  public static File getJarfilesPath() {
    return jarfilesPath;
  }

  /**
   * Ruft die konfigurierten Shutdown-Methoden auf und stoppt bei Bedarf alle nach dem Start erzeugten Threads.
   */
  public static void shutdown() {
    Thread.currentThread().setContextClassLoader(ClassLoader.getSystemClassLoader());
    // Throws NullPointerException when no configuration has been loaded, because shutdownMethods
    // is still null.
    for (Method method : shutdownMethods) {
      try {
        method.invoke(null);
      } catch (Exception e) {
        ServerLogger.getInstance().error(ServerDebug.SHUTDOWN, "Shutdown failed", e);
      }
    }
    if (killThreadsOnShutdown) {
      for (Thread thread : Thread.getAllStackTraces().keySet()) {
        if (!startThreads.contains(thread)) {
          ServerLogger.getInstance().info(ServerDebug.STOP_THREAD, "Stop thread " + thread.getName());
          // Thread.stop is deprecated and can leave shared state inconsistent; this only runs when
          // killThreadsOnShutdown is on, which is the default.
          thread.stop();
        }
      }
    }
  }

  /**
   * Wirft eine BridgeRepositoryException mit allen Fehlermeldungen, falls während des Startvorgangs welche aufgetreten sind.
   *
   * @param clazz            Klasse, deren Name in der Meldung erscheint.
   * @param name             Unter welchem Namen kann man dieses Element wiederfinden.
   * @param initializeErrors Liste mit Fehlermeldungen.
   */
  public static void printAllInitializeErrors(Class clazz, String name, ArrayList<String> initializeErrors) {
    if (initializeErrors.size() > 0) {
      String classname = clazz.getName();
      int index = classname.lastIndexOf('.');
      // Drops the package. Example: "ch.e2e.bridge.server.JavaService" becomes "JavaService".
      if (index != -1) classname = classname.substring(index + 1);
      StringBuffer message = new StringBuffer().append(classname).append(" ").append(name).append(": repository is invalid (").append(initializeErrors.size()).append(" errors):");
      for (String error : initializeErrors) {
        message.append("\n").append(error);
      }
      throw new BridgeRepositoryException(message.toString());
    }
  }

  /**
   * Leitet System.out und System.err auf die Destinations JAVA_OUT und JAVA_ERR um.
   */
  private static void redirectOutErr() {
    SystemOutputDestination out = new SystemOutputDestination("JAVA_OUT");
    SystemOutRedirector.getInstance().addOutputDestination(out);
    SystemOutRedirector.getInstance().setEnabled(true);
    // With the original stream turned off, output goes only to the JAVA_OUT and JAVA_ERR
    // destinations.
    SystemOutRedirector.getInstance().setOriginalStreamEnabled(false);

    SystemOutputDestination err = new SystemOutputDestination("JAVA_ERR");
    SystemErrRedirector.getInstance().addOutputDestination(err);
    SystemErrRedirector.getInstance().setEnabled(true);
    SystemErrRedirector.getInstance().setOriginalStreamEnabled(false);
  }

  /**
   * Ausgabe der Versionsinformationen für addon.jar, JVM und Java sowie der Speicherangaben und JVM-Argumente.
   *
   * @param initalMemory Anfänglicher Speicher in Bytes
   * @return All Version Informations
   */
  private static String versionInfo(long initalMemory) {
    String vmName = System.getProperty("java.vm.name");
    String vmVersion = System.getProperty("java.vm.version");
    String vmInfo = System.getProperty("java.vm.info");
    String version = System.getProperty("java.version");
    String vendor = System.getProperty("java.vendor");

    StringBuilder sb = new StringBuilder();
    sb.append("Start JVM with addon.jar: ").append(addonVersion()).append('\n');
    sb.append("JVM: ").append(vmVersion).append(", ").append(vmName).append(", ").append(vmInfo).append('\n');
    sb.append("Java: ").append(version).append(", ").append(vendor).append('\n');
    // Bytes to whole megabytes by integer division. Example: 268435456 bytes gives 256 MB.
    sb.append("Initial amount of memory: ").append(initalMemory / 1024 / 1024).append(" MB\n");
    sb.append("Maximum amount of memory: ").append(Runtime.getRuntime().maxMemory() / 1024 / 1024).append(" MB\n");
    RuntimeMXBean runtimeMXBean = ManagementFactory.getRuntimeMXBean();
    sb.append("JVM arguments:");
    for (String arg : runtimeMXBean.getInputArguments()) {
      sb.append('\n').append(arg);
    }
    return sb.toString();
  }

  private static String addonVersion() {
    String classpath = System.getProperty("java.class.path");
    int addonIndex = classpath.indexOf("addon.jar");
    // 9 is the length of "addon.jar", so the substring ends right after the file name; with no
    // addon.jar on the classpath, indexOf gives -1 and this takes the first 8 characters.
    String addonPath = classpath.substring(0, addonIndex + 9);
    // Cuts off the classpath entries before it, leaving just the addon.jar path.
    int index = addonPath.lastIndexOf(File.pathSeparatorChar);
    if (index != -1) addonPath = addonPath.substring(index + 1);

    jarfilesPath = new File(addonPath).getParentFile();
    try (JarFile addonJar = new JarFile(addonPath)) {
      Manifest addonManifest = addonJar.getManifest();
      return addonManifest.getMainAttributes().getValue("Module-Version");
    } catch (IOException e) {
      return "No addon.jar version found.";
    }
  }

}
