/*
 * Runs one or more add-on calls the way the runtime would, driven by the command-line arguments.
 * It encrypts the tabfile, hands it to the add-on configuration, then takes each NAME and INPUT
 * pair in turn: it builds and starts the add-on on first use, converts the XML input into a record
 * item, executes, prints the result and the output as XML, and commits or rolls back. After the
 * last pair, every add-on built is stopped and shut down, and finally the virtual machine is shut
 * down.
 */
package example;

import ch.e2e.bridge.server.JavaAddOn;
import ch.e2e.bridge.server.JavaVirtualMachine;
import ch.e2e.bridge.server.Request;
import ch.e2e.bridge.server.dataitem.ComplexItem;
import ch.e2e.bridge.server.dataitem.ItemFactory;
import ch.e2e.bridge.server.dataitem.Item;
import ch.e2e.bridge.server.dataitem.RecordItem;
import ch.e2e.bridge.server.dataitem.SimpleItem;
import ch.e2e.bridge.server.dataitem.StringItem;
import ch.e2e.bridge.server.session.Session;
import ch.e2e.bridge.server.session.SessionPool;
import ch.e2e.crypto.Decrypt;

import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The host example: does the runtime's part for one or more add-on calls.
 * Usage: Host TABFILE NAME INPUT.xml [NAME INPUT.xml ...]
 */
public class Host {

  private static final String RUNTIME_VERSION = "5.1.81.0";

  public static void main(String[] args) throws Exception {
    // The JVM side redirects System.out to the runtime; the records are printed on the real stdout.
    PrintStream out = System.out;
    JavaVirtualMachine.initialize(RUNTIME_VERSION);
    JavaAddOn.setConfiguration(encrypt(new File(args[0])));
    Map<String, JavaAddOn> addOns = new LinkedHashMap<String, JavaAddOn>();
    // Steps over NAME/INPUT pairs from index 1. A trailing NAME with no input file is skipped:
    // with TAB A a.xml B, i=1 runs A, then at i=3 the test 4 < 4 fails.
    for (int i = 1; i + 1 < args.length; i += 2) {
      // Add-ons are keyed by name, so a repeated name reuses the started instance. The
      // LinkedHashMap keeps first-use order, which is the order they are later stopped in.
      JavaAddOn addOn = addOns.get(args[i]);
      if (addOn == null) {
        Request request = JavaVirtualMachine.getExecutables().get(args[i]);
        // The class comes from the Execute element's class attribute and is built through its
        // single String constructor, which receives the add-on name.
        addOn = (JavaAddOn) Class.forName(request.getAttribute("class")).getConstructor(String.class).newInstance(args[i]);
        addOn.initialize();
        addOn.start();
        addOns.put(args[i], addOn);
      }
      // The argument index becomes the session id, so each call gets its own session (1, 3, 5,
      // ...).
      long sessionId = i;
      Session session = SessionPool.getInstance().getSession(sessionId);
      Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(args[i + 1])).getDocumentElement();
      // The input document's root must be a record element, or this cast fails.
      RecordItem input = (RecordItem) toItem(root, session);
      RecordItem output = ItemFactory.createRecordItem(session, null);
      boolean result = addOn.execute(sessionId, input.getNativeItem(), output.getNativeItem());
      out.println(args[i] + " execute: " + result);
      out.println(toXml(output));
      // A true result commits the call's session and a false one rolls it back.
      if (result) {
        addOn.releaseCommit(sessionId);
      } else {
        addOn.releaseRollback(sessionId);
      }
    }
    for (JavaAddOn addOn : addOns.values()) {
      addOn.stop();
      addOn.shutdown();
    }
    JavaVirtualMachine.shutdown();
  }

  /** Encrypts the plain tabfile as the runtime's builder does. */
  private static String encrypt(File tabfile) throws Exception {
    Cipher cipher = Cipher.getInstance(Decrypt.TRANSFORMATION);
    cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("e2ecrypt01".getBytes(StandardCharsets.UTF_8), "Blowfish"));
    // Written to the working directory and overwritten on each run; the relative path is what the
    // configuration receives.
    File encrypted = new File("tabfile.enc");
    Files.write(encrypted.toPath(), cipher.doFinal(Files.readAllBytes(tabfile.toPath())));
    return encrypted.getPath();
  }

  /**
   * Builds the item tree recursively by tag name, mirroring the tags that toXml writes.
   */
  private static Item toItem(Element element, Session session) {
    String text = element.getTextContent();
    SimpleItem simple;
    switch (element.getTagName()) {
      case "record":
      case "array":
        ComplexItem complex = element.getTagName().equals("record") ? ItemFactory.createRecordItem(session, null)
            : ItemFactory.createArrayItem(session);
        // Every element child advances the index, including null, so a null leaves an empty
        // position. For example, record(string, null, integer) sets positions 0 and 2. Text nodes
        // such as whitespace are skipped.
        int index = 0;
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
          if (child instanceof Element) {
            if (!((Element) child).getTagName().equals("null")) {
              complex.setItem(index, toItem((Element) child, session), true);
            }
            index++;
          }
        }
        return complex;
      case "string":
        simple = ItemFactory.createStringItem(session);
        // The text is stored untrimmed, unlike the other simple kinds.
        simple.setValue(text);
        return simple;
      case "blob":
        simple = ItemFactory.createBlobItem(session);
        // The MIME decoder accepts line breaks inside the Base64 text.
        simple.setValue(Base64.getMimeDecoder().decode(text.trim()));
        return simple;
      case "boolean":
        simple = ItemFactory.createBooleanItem(session);
        simple.setValue(Boolean.parseBoolean(text.trim()));
        return simple;
      case "integer":
        simple = ItemFactory.createIntegerItem(session);
        simple.setValue(Long.parseLong(text.trim()));
        return simple;
      case "float":
        simple = ItemFactory.createFloatItem(session);
        simple.setValue(new java.math.BigDecimal(text.trim()));
        return simple;
      case "datetime":
        StringItem dateTime = ItemFactory.createStringItem(session);
        dateTime.setValue(text.trim());
        // A datetime is read as text and converted natively.
        return dateTime.convertToDateTimeItem();
      default:
        throw new IllegalArgumentException("Unknown item element " + element.getTagName());
    }
  }

  private static String toXml(Item item) {
    if (item == null) {
      return "<null/>";
    }
    StringBuilder xml = new StringBuilder();
    // The tag is derived from the class name: DateTimeItem gives "datetime" and RecordItem gives
    // "record", which are the tags toItem reads.
    String kind = item.getClass().getSimpleName().replace("Item", "").toLowerCase();
    xml.append('<').append(kind).append('>');
    if (item instanceof ComplexItem) {
      ComplexItem complex = (ComplexItem) item;
      for (int i = 0; i < complex.size(); i++) {
        xml.append(toXml(complex.getItem(i)));
      }
    } else if (kind.equals("blob")) {
      xml.append(Base64.getEncoder().encodeToString(((SimpleItem) item).byteValues()));
    } else {
      String text = ((SimpleItem) item).getValueAsString();
      // The ampersand is replaced first so that the entities added afterwards are not escaped
      // again.
      xml.append(text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
    }
    return xml.append("</").append(kind).append('>').toString();
  }
}
