/*
 * Gives an applet the stub and context it needs outside a browser, so tests can run it in a plain
 * AWT frame. The constructor starts one shared PlantServer on port 80 for the whole JVM. It then
 * reads the param elements of a JNLP page into params, lays a name/value override list over them,
 * sets itself as the stub and shows the applet in a 900x650 frame. start() must come after the
 * constructor, because init() reads parameters through the stub. The static helpers find visible
 * windows by title, collect components depth-first and click buttons by dispatching ActionEvents
 * directly.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Label;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.function.BooleanSupplier;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The host's part in the tests: gives an applet the parameters of its JNLP page and the code base
 * http://localhost/, calls init() and start(), and starts the plant server stand-in once.
 */
class Host implements AppletStub, AppletContext {
  /**
   * Shared by every Host and every test; it stays null until the first Host is built and is never
   * reset, so later tests reuse the same listening socket.
   */
  static PlantServer server;
  /**
   * JNLP values first, then the constructor's overrides; a null override value is stored, so
   * getParameter then returns null for that name.
   */
  final HashMap<String, String> params = new HashMap<String, String>();
  final Applet applet;
  final Frame frame = new Frame("host");
  URL shown;

  Host(Applet applet, String jnlp, String... overrides) throws Exception {
    // Two Hosts built at once would otherwise both see null and both try to bind port 80, and the
    // second bind would fail.
    synchronized (Host.class) {
      if (server == null) {
        server = new PlantServer(80);
        server.start();
      }
    }
    NodeList ps = DocumentBuilderFactory.newInstance().newDocumentBuilder()
        .parse(new File(PlantServer.www, jnlp)).getElementsByTagName("param");
    for (int i = 0; i < ps.getLength(); i++)
      params.put(((Element) ps.item(i)).getAttribute("name"), ((Element) ps.item(i)).getAttribute("value"));
    // Overrides are read as name, value pairs; an odd count throws on the last name.
    for (int i = 0; i < overrides.length; i += 2)
      params.put(overrides[i], overrides[i + 1]);
    this.applet = applet;
    // Must precede init() in start(), or the applet's getParameter calls would not reach params.
    applet.setStub(this);
    frame.add(applet);
    frame.setBounds(0, 0, 900, 650);
    frame.setVisible(true);
  }

  void start() {
    applet.init();
    applet.start();
    frame.validate();
  }

  // waits up to 15 s for a condition
  static void waitFor(BooleanSupplier cond) {
    long end = System.currentTimeMillis() + 15000;
    while (!cond.getAsBoolean()) {
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
      try { Thread.sleep(50); } catch (InterruptedException e) {}
    }
  }

  // runs what blocks on a modal dialog in a thread of its own
  static void later(Runnable r) {
    // Component.dispatchEvent runs listeners on the calling thread, so a listener that shows a
    // modal dialog would block the test thread until the dialog closes.
    new Thread(r).start();
  }

  /**
   * Checks both Dialog and Frame titles; if several visible windows match, the last one in
   * Window.getWindows() order is kept. The one-element array lets the lambda write its result.
   */
  static Window window(String title) {
    Window[] found = new Window[1];
    waitFor(() -> {
      for (Window w : Window.getWindows())
        if (w.isVisible() && ((w instanceof Dialog && title.equals(((Dialog) w).getTitle()))
                              || (w instanceof Frame && title.equals(((Frame) w).getTitle()))))
          found[0] = w;
      return found[0] != null;
    });
    // lets a modal dialog enter its loop before it is answered
    try { Thread.sleep(200); } catch (InterruptedException e) {}
    return found[0];
  }

  /**
   * Checks once without waiting, and only dialogs count.
   */
  static boolean showing(String title) {
    for (Window w : Window.getWindows())
      if (w.isVisible() && w instanceof Dialog && title.equals(((Dialog) w).getTitle())) return true;
    return false;
  }

  static void closeAll() {
    for (Window w : Window.getWindows()) w.dispose();
  }

  /**
   * Depth-first; a component that is both of the type and a container is listed before its
   * children.
   */
  static <T extends Component> List<T> all(Container c, Class<T> type) {
    List<T> l = new ArrayList<T>();
    for (Component k : c.getComponents()) {
      if (type.isInstance(k)) l.add(type.cast(k));
      if (k instanceof Container) l.addAll(all((Container) k, type));
    }
    return l;
  }

  static List<String> labels(Container c) {
    List<String> l = new ArrayList<String>();
    for (Label k : all(c, Label.class)) l.add(k.getText());
    return l;
  }

  // a click on the button with that label
  static void press(Container c, String label) {
    // Only the first button whose label matches exactly is clicked; its listeners run
    // synchronously on this thread.
    for (Button b : all(c, Button.class))
      if (b.getLabel().equals(label)) {
        b.dispatchEvent(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, b.getActionCommand()));
        return;
      }
    throw new AssertionError("no button " + label);
  }

  public boolean isActive() { return true; }
  public URL getDocumentBase() { return getCodeBase(); }
  public URL getCodeBase() {
    try { return new URL("http://localhost/"); } catch (Exception e) { throw new RuntimeException(e); }
  }
  public String getParameter(String name) { return params.get(name); }
  public AppletContext getAppletContext() { return this; }
  public void appletResize(int w, int h) {}
  public AudioClip getAudioClip(URL url) { return null; }
  public Image getImage(URL url) { return Toolkit.getDefaultToolkit().getImage(url); }
  public Applet getApplet(String name) { return null; }
  public Enumeration<Applet> getApplets() { return null; }
  /**
   * The target is ignored; tests read shown to see which page the applet asked for.
   */
  public void showDocument(URL url) { shown = url; }
  public void showDocument(URL url, String target) { shown = url; }
  public void showStatus(String status) {}
  public void setStream(String key, InputStream stream) {}
  public InputStream getStream(String key) { return null; }
  public Iterator<String> getStreamKeys() { return null; }
}
