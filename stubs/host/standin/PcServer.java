/*
 * Stand-in for the PC development server, which can't be had here. It serves the projects of a
 * folder of this machine to the app over the protocol the app speaks (../shared/PROTOCOL.md §3-6):
 * UDP search replies, pairing, local sign-in, project list, file tree, file read and the event
 * stream, with bodies encrypted by the app's own EncryptUtil.
 *
 * Folder: root/<projectId>/ holds a project's files (config.android.xml, config.xml, www/...);
 * root/<projectId>.json may give its list fields {"name", "description", "cordovaVersion",
 * "isTranspilable"}. A file changed under root is pushed to open streams within about 500 ms.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mobi.evvanix.plugins.debugger.util.EncryptUtil;
import mobi.evvanix.plugins.debugger.util.Util;

import org.json.JSONArray;
import org.json.JSONObject;

public class PcServer {
  private static final String HOST = "127.0.0.2";
  private static final int SEARCH_PORT = 8002;
  private static final Pattern PROJECT_FILE = Pattern.compile("/api/project/([^/]+)/file/(tree|read)");
  private static final ThreadFactory DAEMON = r -> {
    Thread t = new Thread(r, "PcServer");
    t.setDaemon(true);
    return t;
  };

  private final File root;
  private final CloudServer cloud;
  private final String serverId = "standin-pc";
  private final String name = "Stand-in PC";
  private final String os = System.getProperty("os.name");
  private final String version = "1.0.0";
  private final String authSecret = randomHex(16);
  private int port = 8001;
  private volatile String userId = "local-user";

  /** Pairing key of every client id hash ever paired; also used to encrypt its 401 replies. */
  private final Map<String, String> keys = new ConcurrentHashMap<>();
  /** Client id hashes paired now. */
  private final Set<String> paired = ConcurrentHashMap.newKeySet();
  private final List<Stream> streams = new CopyOnWriteArrayList<>();
  /** projectId → (path → "dir" or the file's modification time and length), as last seen. */
  private Map<String, Map<String, String>> snapshot;

  private HttpServer http;
  private ExecutorService httpThreads;
  private DatagramSocket udp;
  private ScheduledExecutorService timer;

  public PcServer(File root, CloudServer cloud) {
    this.root = root;
    this.cloud = cloud;
  }

  public PcServer setPort(int port) {
    this.port = port;
    return this;
  }

  /** Search packets are answered only for this user (the app sends a hash of its signed-in user id). */
  public void setUserId(String userId) {
    this.userId = userId;
  }

  public String loginLink() {
    return "evvanixdebugger://localauth?LocalkitId=" + serverId + "&authSecret=" + authSecret
        + "&ipaddr=" + HOST + "&port=" + port;
  }

  public void start() throws Exception {
    http = HttpServer.create(new InetSocketAddress(HOST, port), 0);
    http.createContext("/api/", this::handle);
    http.createContext("/standin/push", ex -> { // for people running the start command
      android.net.Uri query = android.net.Uri.parse(ex.getRequestURI().toString());
      push(query.getQueryParameter("action"), query.getQueryParameter("project"));
      ex.sendResponseHeaders(204, -1);
      ex.close();
    });
    httpThreads = Executors.newCachedThreadPool(DAEMON);
    http.setExecutor(httpThreads);
    http.start();

    udp = new DatagramSocket(null);
    udp.setReuseAddress(true);
    udp.bind(new InetSocketAddress(HOST, SEARCH_PORT));
    DAEMON.newThread(this::answerSearches).start();

    snapshot = scan();
    timer = Executors.newSingleThreadScheduledExecutor(DAEMON);
    timer.scheduleWithFixedDelay(this::watch, 500, 500, TimeUnit.MILLISECONDS);
    timer.scheduleWithFixedDelay(() -> broadcast(message("keepalive", null, null)), 15, 15, TimeUnit.SECONDS);

    System.out.println("PC stand-in on http://" + HOST + ":" + port + " serving " + root.getAbsolutePath());
    System.out.println("PC stand-in sign-in link: " + loginLink());
  }

  public void stop() {
    if (timer != null) {
      timer.shutdownNow();
    }
    closeStreams();
    if (udp != null) {
      udp.close();
    }
    if (http != null) {
      http.stop(0);
      httpThreads.shutdownNow();
    }
  }

  /** Sends {"action": action, "projectId": projectId} (start or resync) to every open stream. */
  public void push(String action, String projectId) {
    broadcast(message(action, projectId, null));
  }

  /** Forgets every paired client: their streams are closed and their next requests get 401. */
  public void unpairAll() {
    paired.clear();
    closeStreams();
  }

  // ---- UDP search

  private void answerSearches() {
    byte[] buffer = new byte[1024];
    while (!udp.isClosed()) {
      try {
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        udp.receive(packet);
        JSONObject search = new JSONObject(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
        String user = userId;
        if (search.optInt("type") != 1 || user == null
            || !search.optString("userHash").equals(sha1Hex(utf8(user)))) {
          continue;
        }
        JSONObject reply = new JSONObject().put("type", 3).put("userHash", search.optString("userHash"))
            .put("serverId", serverId).put("port", port).put("name", name).put("os", os).put("version", version);
        byte[] data = utf8(reply.toString());
        udp.send(new DatagramPacket(data, data.length, packet.getAddress(), SEARCH_PORT));
      } catch (Exception e) {
        // a closed socket ends the loop; anything else is a packet that is not a search
      }
    }
  }

  // ---- HTTP

  private void handle(HttpExchange ex) throws IOException {
    try {
      String path = ex.getRequestURI().getPath();
      byte[] body = readAll(ex.getRequestBody());
      if (path.equals("/api/pairing/request")) {
        pairingRequest(ex);
        return;
      }
      if (path.equals("/api/localAuth")) {
        localAuth(ex, body);
        return;
      }

      String hash = ex.getRequestHeaders().getFirst("X-Evvanix-Client-Id-Hash");
      String key = hash == null ? null : keys.get(hash);
      if (key == null) {
        reply(ex, 401, new byte[0]);
        return;
      }
      byte[] credential = EncryptUtil.decrypt(ex.getRequestHeaders().getFirst("X-Evvanix-Client-Credential"), utf8(key));
      if (!paired.contains(hash) || credential == null || !key.equals(text(credential))) {
        replyEncrypted(ex, 401, utf8(fail(401, "Not paired").toString()), key);
        return;
      }
      byte[] request = body.length == 0 ? null : EncryptUtil.decrypt(text(body), utf8(key));

      Matcher m = PROJECT_FILE.matcher(path);
      File project = m.matches() ? new File(root, m.group(1)) : null;
      if (path.equals("/api/events")) {
        openStream(ex, key);
      } else if (path.equals("/api/projects")) {
        replyEncrypted(ex, 200, utf8(projectList().toString()), key);
      } else if (path.equals("/api/debugger/inspect")) {
        reply(ex, 200, new byte[0]);
      } else if (project == null) {
        reply(ex, 404, new byte[0]);
      } else if (!project.isDirectory()) {
        replyEncrypted(ex, 404, utf8(fail(404, "No such project").toString()), key);
      } else if (m.group(2).equals("tree")) {
        replyEncrypted(ex, 200, utf8(fileTree(project).toString()), key);
      } else {
        File file = request == null ? null : new File(project, new JSONObject(text(request)).optString("path"));
        if (file == null || !file.isFile()) {
          reply(ex, 404, new byte[0]);
        } else {
          replyEncrypted(ex, 200, Files.readAllBytes(file.toPath()), key);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
      reply(ex, 500, new byte[0]);
    }
  }

  private void pairingRequest(HttpExchange ex) throws Exception {
    Map<String, String> query = form(ex.getRequestURI().getRawQuery());
    String token = query.get("requestToken");
    String hash = query.get("clientIdHash");
    String key = cloud == null || token == null || hash == null ? null : cloud.takePairingKey(token);
    if (key != null) {
      keys.put(hash, key);
      paired.add(hash);
    }
    reply(ex, 200, utf8(new JSONObject().put("status", key != null ? "ok" : "fail").toString()));
  }

  private void localAuth(HttpExchange ex, byte[] body) throws Exception {
    byte[] secret = Util.hexToBytes(authSecret);
    byte[] data = EncryptUtil.decrypt(text(body), secret);
    String clientId = data == null ? null : form(text(data)).get("clientId");
    if (!Util.bytesToHex(digest("SHA-256", secret)).equals(ex.getRequestHeaders().getFirst("X-OTP-Hash")) || clientId == null) {
      reply(ex, 200, utf8(fail(401, "Expired sign-in link").toString()));
      return;
    }
    String key = randomHex(16);
    String hash = Util.bytesToHex(digest("SHA-256", utf8(clientId)));
    keys.put(hash, key);
    paired.add(hash);
    JSONObject result = new JSONObject().put("userId", userId).put("email", userId + "@localhost").put("userName", userId)
        .put("port", port).put("os", os).put("serverName", name).put("serverId", serverId).put("version", version)
        .put("pairingKey", key);
    String answer = new JSONObject().put("status", "ok").put("result", result).toString();
    reply(ex, 200, utf8(EncryptUtil.encrypt(utf8(answer), secret)));
  }

  private JSONObject projectList() throws Exception {
    JSONArray items = new JSONArray();
    File[] dirs = root.listFiles(File::isDirectory);
    for (File dir : dirs == null ? new File[0] : dirs) {
      File json = new File(root, dir.getName() + ".json");
      JSONObject info = json.isFile() ? new JSONObject(text(Files.readAllBytes(json.toPath()))) : new JSONObject();
      items.put(new JSONObject()
          .put("projectId", dir.getName())
          .put("name", info.optString("name", dir.getName()))
          .put("description", info.optString("description"))
          .put("isTranspilable", info.optBoolean("isTranspilable", false))
          .put("directory", dir.getAbsolutePath())
          .put("lastSynced", "")
          .put("cordovaVersion", info.optString("cordovaVersion")));
    }
    return new JSONObject().put("status", "ok").put("result", items);
  }

  private JSONObject fileTree(File dir) throws Exception {
    JSONObject items = new JSONObject();
    for (Map.Entry<String, File> e : files(dir).entrySet()) {
      File f = e.getValue();
      items.put(e.getKey(), f.isDirectory() ? new JSONObject().put("type", "dir")
          : new JSONObject().put("type", "file").put("hash", sha1Hex(Files.readAllBytes(f.toPath()))));
    }
    return new JSONObject().put("status", "ok").put("result", new JSONObject().put("items", items));
  }

  /**
   * The project's files and folders by "/path", sorted. The app stores /config.android.xml as
   * /config.xml, so /config.xml is left out when the project has a config.android.xml.
   */
  private static TreeMap<String, File> files(File dir) {
    TreeMap<String, File> files = new TreeMap<>();
    addFiles(dir, "", files);
    if (files.containsKey("/config.android.xml")) {
      files.remove("/config.xml");
    }
    return files;
  }

  private static void addFiles(File dir, String prefix, Map<String, File> files) {
    File[] children = dir.listFiles();
    for (File child : children == null ? new File[0] : children) {
      String path = prefix + "/" + child.getName();
      files.put(path, child);
      if (child.isDirectory()) {
        addFiles(child, path, files);
      }
    }
  }

  // ---- event stream

  private void openStream(HttpExchange ex, String key) throws IOException {
    ex.getResponseHeaders().set("Content-Type", "text/event-stream");
    ex.getResponseHeaders().set("Cache-Control", "no-cache");
    ex.sendResponseHeaders(200, 0);
    Stream stream = new Stream(ex, key);
    streams.add(stream);
    if (!stream.send(message("keepalive", null, null))) {
      streams.remove(stream);
    }
  }

  private void broadcast(JSONObject message) {
    for (Stream stream : streams) {
      if (!stream.send(message)) {
        streams.remove(stream);
      }
    }
  }

  private void closeStreams() {
    for (Stream stream : streams) {
      stream.exchange.close();
    }
    streams.clear();
  }

  private static JSONObject message(String action, String projectId, String path) {
    try {
      JSONObject json = new JSONObject().put("action", action);
      if (projectId != null) {
        json.put("projectId", projectId);
      }
      if (path != null) {
        json.put("path", path);
      }
      return json;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  private static class Stream {
    final HttpExchange exchange;
    final String key;

    Stream(HttpExchange exchange, String key) {
      this.exchange = exchange;
      this.key = key;
    }

    /** Returns false, closing the stream, when the client has gone. */
    synchronized boolean send(JSONObject message) {
      try {
        OutputStream out = exchange.getResponseBody();
        out.write(utf8("data: " + EncryptUtil.encrypt(utf8(message.toString()), utf8(key)) + "\n\n"));
        out.flush();
        return true;
      } catch (IOException e) {
        exchange.close();
        return false;
      }
    }
  }

  // ---- folder watcher

  private Map<String, Map<String, String>> scan() {
    Map<String, Map<String, String>> projects = new HashMap<>();
    File[] dirs = root.listFiles(File::isDirectory);
    for (File dir : dirs == null ? new File[0] : dirs) {
      Map<String, String> stamps = new TreeMap<>();
      for (Map.Entry<String, File> e : files(dir).entrySet()) {
        File f = e.getValue();
        stamps.put(e.getKey(), f.isDirectory() ? "dir" : f.lastModified() + "/" + f.length());
      }
      projects.put(dir.getName(), stamps);
    }
    return projects;
  }

  private void watch() {
    try {
      Map<String, Map<String, String>> now = scan();
      Set<String> projectIds = new TreeSet<>(snapshot.keySet());
      projectIds.addAll(now.keySet());
      for (String projectId : projectIds) {
        TreeMap<String, String> before = new TreeMap<>(snapshot.getOrDefault(projectId, new HashMap<>()));
        Map<String, String> after = now.getOrDefault(projectId, new HashMap<>());
        for (String path : before.descendingKeySet()) {
          if (!after.containsKey(path)) {
            broadcast(message("fileDelete", projectId, appPath(path)));
          }
        }
        for (Map.Entry<String, String> e : new TreeMap<>(after).entrySet()) {
          if (e.getValue().equals(before.get(e.getKey()))) {
            continue;
          }
          if (e.getValue().equals("dir")) {
            broadcast(message("makeDir", projectId, e.getKey()));
          } else {
            byte[] content = Files.readAllBytes(new File(new File(root, projectId), e.getKey()).toPath());
            broadcast(message("fileSave", projectId, appPath(e.getKey()))
                .put("body", Base64.getEncoder().encodeToString(content))
                .put("contentHash", sha1Hex(content)));
          }
        }
      }
      snapshot = now;
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /** Live sync saves under the path it is given, so config.android.xml goes out under the name the app keeps it. */
  private static String appPath(String path) {
    return path.equals("/config.android.xml") ? "/config.xml" : path;
  }

  // ---- small helpers

  private static void reply(HttpExchange ex, int status, byte[] body) throws IOException {
    ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
    ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    if (body.length > 0) {
      ex.getResponseBody().write(body);
    }
    ex.close();
  }

  private static void replyEncrypted(HttpExchange ex, int status, byte[] raw, String key) throws IOException {
    reply(ex, status, utf8(EncryptUtil.encrypt(raw, utf8(key))));
  }

  private static JSONObject fail(int code, String message) throws Exception {
    return new JSONObject().put("status", "fail").put("code", code).put("message", message);
  }

  /** Parses k=v&k2=v2 (URL-encoded); null gives an empty map. */
  private static Map<String, String> form(String text) throws IOException {
    Map<String, String> map = new HashMap<>();
    if (text == null) {
      return map;
    }
    for (String pair : text.split("&")) {
      int eq = pair.indexOf('=');
      if (eq > 0) {
        map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
      }
    }
    return map;
  }

  private static byte[] readAll(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    for (int n; (n = in.read(buffer)) != -1; ) {
      out.write(buffer, 0, n);
    }
    return out.toByteArray();
  }

  private static byte[] digest(String algorithm, byte[] data) {
    try {
      return MessageDigest.getInstance(algorithm).digest(data);
    } catch (NoSuchAlgorithmException e) {
      throw new RuntimeException(e);
    }
  }

  private static String sha1Hex(byte[] data) {
    return Util.bytesToHex(digest("SHA-1", data));
  }

  private static String randomHex(int bytes) {
    byte[] random = new byte[bytes];
    new SecureRandom().nextBytes(random);
    return Util.bytesToHex(random);
  }

  private static byte[] utf8(String text) {
    return text.getBytes(StandardCharsets.UTF_8);
  }

  private static String text(byte[] utf8) {
    return new String(utf8, StandardCharsets.UTF_8);
  }
}
