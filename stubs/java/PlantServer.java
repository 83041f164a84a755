// Stand-in for the plant supervisor's web server (the real one commands the controllers and is not
// rebuilt here). It serves the JNLP pages, the applet jar, the icons and closew.html, and answers
// the CGI paths the applets call from the data files in stubs/data. A plain socket server: the JDK's
// HttpServer refuses the unencoded '|' that the applets put in their query strings.
// Run from the project root: java -cp target/classes PlantServer [port]
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.StringTokenizer;

public class PlantServer extends Thread {
  static File www = new File("stubs/www"), data = new File("stubs/data"),
      jar = new File("target/applets.jar"), saves = new File("target/saved");
  private final ServerSocket server;

  public PlantServer(int port) throws Exception {
    server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    setDaemon(true);
  }

  public static void main(String[] args) throws Exception {
    PlantServer ps = new PlantServer(args.length > 0 ? Integer.parseInt(args[0]) : 80);
    System.out.println("Plant server stand-in on http://localhost:" + ps.server.getLocalPort() + "/");
    ps.run();
  }

  public void close() throws Exception {
    server.close();
  }

  public void run() {
    while (!server.isClosed()) {
      try {
        final Socket s = server.accept();
        new Thread() {
          public void run() {
            try { serve(s); } catch (Exception e) { System.err.println(e); }
            try { s.close(); } catch (Exception e) {}
          }
        }.start();
      }
      catch (Exception e) {}
    }
  }

  // reads one request line by line up to the blank line, then the body by Content-Length
  private static String readLine(InputStream in) throws Exception {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    int c;
    while ((c = in.read()) != -1 && c != '\n')
      if (c != '\r') b.write(c);
    return b.toString("ISO-8859-1");
  }

  void serve(Socket s) throws Exception {
    InputStream in = s.getInputStream();
    StringTokenizer req = new StringTokenizer(readLine(in), " ");
    req.nextToken();
    String target = req.nextToken(), line;
    int len = 0;
    while ((line = readLine(in)).length() > 0)
      if (line.toLowerCase().startsWith("content-length:"))
        len = Integer.parseInt(line.substring(15).trim());
    byte[] body = in.readNBytes(len);
    int q = target.indexOf('?');
    String path = q < 0 ? target : target.substring(0, q);
    HashMap<String, String> query = new HashMap<String, String>();
    if (q >= 0)
      for (String kv : target.substring(q + 1).split("&")) {
        int eq = kv.indexOf('=');
        if (eq > 0) query.put(kv.substring(0, eq), kv.substring(eq + 1));
      }
    String text = new String(body, StandardCharsets.ISO_8859_1);
    OutputStream out = s.getOutputStream();
    if (path.startsWith("/cgi-bin/"))
      reply(out, "200 OK", "text/plain", cgi(path.substring(9), query, text).getBytes(StandardCharsets.ISO_8859_1));
    else {
      File f = path.equals("/" + jar.getName()) ? jar : new File(www, path.substring(1));
      if (path.contains("..") || !f.isFile())
        reply(out, "404 Not Found", "text/plain", "not found\n".getBytes());
      else
        reply(out, "200 OK", type(f.getName()), Files.readAllBytes(f.toPath()));
    }
  }

  private static String type(String name) {
    if (name.endsWith(".jnlp")) return "application/x-java-jnlp-file";
    if (name.endsWith(".html")) return "text/html";
    if (name.endsWith(".png")) return "image/png";
    if (name.endsWith(".jar")) return "application/java-archive";
    return "application/octet-stream";
  }

  private static void reply(OutputStream out, String status, String type, byte[] b) throws Exception {
    out.write(("HTTP/1.0 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + b.length
               + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
    out.write(b);
    out.flush();
  }

  // the lines of a data file, or none
  static String[] lines(File f) throws Exception {
    if (!f.isFile()) return new String[0];
    return Files.readAllLines(f.toPath(), StandardCharsets.ISO_8859_1).toArray(new String[0]);
  }

  // runtime.txt: "uid address reply-line" per device, keyed by uid (field 0) or address (1)
  static HashMap<String, String> devices(int field) throws Exception {
    HashMap<String, String> m = new HashMap<String, String>();
    for (String l : lines(new File(data, "runtime.txt"))) {
      String[] f = l.split(" ");
      if (f.length == 3) m.put(f[field], f[2]);
    }
    return m;
  }

  String cgi(String name, HashMap<String, String> query, String body) throws Exception {
    StringBuilder r = new StringBuilder();
    if (name.equals("runtime.cgi")) {
      // DEVLST=1|uid|uid...: one line per uid, in order
      String[] uids = body.trim().substring(body.indexOf('=') + 1).split("\\|");
      HashMap<String, String> byUid = devices(0);
      for (int i = 1; i < uids.length; i++) {
        String l = byUid.get(uids[i]);
        r.append(l == null ? "ERROR unknown device " + uids[i] : l).append('\n');
      }
    }
    else if (name.equals("devalarm.cgi")) {
      // alarms.txt: "uid|type|started"
      for (String l : lines(new File(data, "alarms.txt")))
        if (l.startsWith(query.get("UID") + "|")) r.append(l.substring(l.indexOf('|') + 1)).append('\n');
    }
    else if (name.equals("devcmd.cgi")) {
      // CMD_n=cmd|rx|dv|adr|adr...: 1 for a known address, 0 (unreachable) for another
      HashMap<String, String> byAddress = devices(1);
      for (int n = 0; query.containsKey("CMD_" + n); n++) {
        String[] f = query.get("CMD_" + n).split("\\|");
        for (int i = 3; i < f.length; i++)
          r.append(byAddress.containsKey(f[i]) ? "1" : "0").append('\n');
      }
    }
    else if (name.equals("tempi_load.cgi") || name.equals("tempi_save.cgi")) {
      // first body line: the data set; saves go to target/saved, the shipped file until then
      int nl = body.indexOf('\n');
      String set = (nl < 0 ? body : body.substring(0, nl)).trim().replaceAll("[^A-Za-z0-9_]", "");
      File saved = new File(saves, set + ".txt");
      if (name.equals("tempi_save.cgi")) {
        saves.mkdirs();
        FileWriter w = new FileWriter(saved);
        w.write(nl < 0 ? "" : body.substring(nl + 1));
        w.close();
      }
      else
        for (String l : lines(saved.isFile() ? saved : new File(data, set + ".txt")))
          r.append(l).append('\n');
    }
    else if (name.equals("stat-lite")) {
      // stat-UID.txt rows time/org/value/setpoint/FLAGScc; PB=-1 leaves out value and setpoint,
      // TYPE=2 keeps the rows between the two dates
      long from = Long.MIN_VALUE, to = Long.MAX_VALUE;
      if ("2".equals(query.get("TYPE"))) {
        from = date(query, "F");
        to = date(query, "T");
      }
      boolean noValue = "-1".equals(query.get("PB"));
      for (String l : lines(new File(data, "stat-" + query.get("UID") + ".txt"))) {
        String[] f = l.split("/");
        long t = Long.parseLong(f[0]);
        if (f.length == 5 && t >= from && t <= to)
          r.append(noValue ? f[0] + "/" + f[1] + "/" + f[4] : l).append('\n');
      }
    }
    return r.toString();
  }

  // xA day, xB month, xC year, xD hour, xE minute, in seconds
  static long date(HashMap<String, String> q, String x) {
    GregorianCalendar g = new GregorianCalendar();
    g.clear();
    g.set(Integer.parseInt(q.get(x + "C")), Integer.parseInt(q.get(x + "B")) - 1,
          Integer.parseInt(q.get(x + "A")), Integer.parseInt(q.get(x + "D")),
          Integer.parseInt(q.get(x + "E")));
    return g.getTimeInMillis() / 1000;
  }
}
