/*
 * Stand-in for the app's cloud service (https://ide.evvanix.mobi), which cannot be had here.
 * It is not part of the app: tests and the launcher start it in their own JVM, on 127.0.0.1:443.
 *
 * It serves a folder:
 *   root/accounts.properties          one account a line: email=password,userName
 *   root/projects/<projectId>/        the project's files (config.xml, www/...); a top-level *.apk is its
 *                                     last debug build and is not part of the file tree
 *   root/projects/<projectId>.json    its list fields ({"name", "description", "cordovaVersion",
 *                                     "isTranspilable", "createdAt", "modifiedAt", "starred", "notifyMessage", ...})
 * Admin paths: GET /standin/push?action=start&project=<id> pushes to the event streams, GET /standin/logs
 * prints the debug logs the app posted.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import mobi.evvanix.plugins.debugger.util.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

public class CloudServer {
	private static final String BASE = "https://ide.evvanix.mobi";
	private static final String DIR = "dir"; // value of a directory in a scan (file values are SHA-1 hex)
	private static final Pattern PROJECT_PATH = Pattern.compile("^/api/project/([A-Za-z0-9_.-]+)/(.+)$");

	private final File mProjects;
	private final File mAccounts;

	// token or session → email
	private final Map<String, String> mApiTokens = new ConcurrentHashMap<String, String>();
	private final Map<String, String> mSessions = new ConcurrentHashMap<String, String>();
	private final Map<String, String> mLoginTokens = new ConcurrentHashMap<String, String>();
	private final Map<String, String> mPairingKeys = new ConcurrentHashMap<String, String>();
	private final List<String> mDebugLogs = Collections.synchronizedList(new ArrayList<String>());
	private final List<Stream> mStreams = new CopyOnWriteArrayList<Stream>();
	private final SecureRandom mRandom = new SecureRandom();

	private volatile String[] mNotice; // message, redirect, confirm; null when none
	private volatile int mNumConnected = 0;
	private volatile int mNumLimit = 0;

	private HttpsServer mServer;
	private ExecutorService mExecutor;
	private ScheduledExecutorService mTimer;
	private Map<String, TreeMap<String, String>> mSnapshot; // projectId → scan; used by the watcher thread only

	public CloudServer(File root) throws IOException {
		mProjects = new File(root, "projects");
		mAccounts = new File(root, "accounts.properties");
		mProjects.mkdirs();
		mAccounts.createNewFile();
	}

	public void start() throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		InputStream in = new FileInputStream(System.getProperty("evvanix.standin.keystore"));
		try {
			keyStore.load(in, "standin".toCharArray());
		} finally {
			in.close();
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, "standin".toCharArray());
		// The JDK's own TLS provider: under Robolectric another provider may come first.
		SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
		ssl.init(kmf.getKeyManagers(), null, null);

		mSnapshot = scanAll();
		mExecutor = Executors.newCachedThreadPool(DAEMON);
		mTimer = Executors.newSingleThreadScheduledExecutor(DAEMON);
		mServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
		mServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
		mServer.setExecutor(mExecutor);
		mServer.createContext("/", ex -> {
			try {
				handle(ex);
			} catch (Exception e) {
				e.printStackTrace();
				ex.close();
			}
		});
		mServer.start();
		mTimer.scheduleWithFixedDelay(this::watch, 500, 500, TimeUnit.MILLISECONDS);
		mTimer.scheduleWithFixedDelay(() -> broadcast(message("keepalive", null)), 15, 15, TimeUnit.SECONDS);
	}

	public void stop() {
		if (mServer == null) {
			return;
		}
		mTimer.shutdownNow();
		for (Stream stream : mStreams) {
			stream.close();
		}
		mServer.stop(0);
		mExecutor.shutdownNow();
		mServer = null;
	}

	public void addAccount(String email, String password, String name) throws IOException {
		synchronized (mAccounts) {
			RandomAccessFile file = new RandomAccessFile(mAccounts, "rw");
			try {
				String line = email + "=" + password + "," + name + "\n";
				if (file.length() > 0) {
					file.seek(file.length() - 1);
					if (file.read() != '\n') {
						line = "\n" + line;
					}
				}
				file.write(line.getBytes(StandardCharsets.UTF_8));
			} finally {
				file.close();
			}
		}
	}

	/** Makes every login answer code 503 with these fields; a null message clears it. */
	public void setNotice(String message, String redirect, boolean confirm) {
		mNotice = message == null ? null : new String[] {message, redirect, String.valueOf(confirm)};
	}

	/** Current API tokens and sessions answer 401 from now on; open event streams are closed. */
	public void expireSessions() {
		mApiTokens.clear();
		mSessions.clear();
		for (Stream stream : mStreams) {
			stream.close();
		}
	}

	/** Login tokens handed out so far no longer log in. */
	public void revokeLoginTokens() {
		mLoginTokens.clear();
	}

	public void setConnectionLimit(int connected, int limit) {
		mNumConnected = connected;
		mNumLimit = limit;
	}

	public List<String> debugLogs() {
		synchronized (mDebugLogs) {
			return new ArrayList<String>(mDebugLogs);
		}
	}

	/** Returns the pairing key handed out with this request token and forgets it; null if unknown. */
	public String takePairingKey(String requestToken) {
		return requestToken == null ? null : mPairingKeys.remove(requestToken);
	}

	/** Sends the action ("start" or "resync") for the project to every open event stream. */
	public void push(String action, String projectId) {
		broadcast(message(action, projectId));
	}

	// ---- HTTP ----

	private void handle(HttpExchange ex) throws Exception {
		String path = ex.getRequestURI().getPath();
		Map<String, String> params = params(ex);
		if (path.equals("/api/account/login")) {
			login(ex, params);
		} else if (path.equals("/api/account/logout")) {
			mApiTokens.remove(String.valueOf(params.get("api_token")));
			String session = session(ex);
			if (session != null) {
				mSessions.remove(session);
			}
			json(ex, ok(new JSONObject()));
		} else if (path.startsWith("/api/sse/")) {
			openStream(ex);
		} else if (path.equals("/standin/push")) {
			push(params.get("action"), params.get("project"));
			send(ex, 200, "text/plain", (mStreams.size() + " stream(s)\n").getBytes(StandardCharsets.UTF_8));
		} else if (path.equals("/standin/logs")) {
			StringBuilder text = new StringBuilder();
			for (String log : debugLogs()) {
				text.append(log).append('\n');
			}
			send(ex, 200, "text/plain; charset=UTF-8", text.toString().getBytes(StandardCharsets.UTF_8));
		} else if (PROJECT_PATH.matcher(path).matches() && path.endsWith("/build/download")) {
			download(ex, path);
		} else if (PROJECT_PATH.matcher(path).matches() && path.endsWith("/team/sendChatMessage")) {
			json(ex, ok(new JSONObject())); // a multipart upload (api_token, message, fileName, file), not read
		} else if (!mApiTokens.containsKey(String.valueOf(params.get("api_token")))) {
			json(ex, fail(401, "The API token is unknown or expired."));
		} else if (path.equals("/api/user/projects")) {
			projectList(ex);
		} else if (path.equals("/api/debug/log")) {
			mDebugLogs.add(params.get("")); // the raw JSON body
			json(ex, ok(new JSONObject()));
		} else if (path.equals("/api/localkit/pairingKey")) {
			String requestToken = randomHex(16);
			String pairingKey = randomHex(16);
			mPairingKeys.put(requestToken, pairingKey);
			json(ex, ok(new JSONObject().put("pairingKey", pairingKey).put("requestToken", requestToken)));
		} else if (path.equals("/api/debugger/limit")) {
			json(ex, ok(new JSONObject().put("isExceeded", mNumConnected > mNumLimit)
					.put("numConnected", mNumConnected).put("numLimit", mNumLimit)));
		} else {
			Matcher m = PROJECT_PATH.matcher(path);
			File dir = m.matches() ? projectDir(m.group(1)) : null;
			if (dir == null) {
				json(ex, fail(404, "Not found."));
			} else {
				project(ex, m.group(1), dir, m.group(2), params);
			}
		}
	}

	private void project(HttpExchange ex, String id, File dir, String action, Map<String, String> params) throws Exception {
		if (action.equals("file/read/iconHdpi_android")) {
			File icon = new File(dir, "icon.png");
			send(ex, 200, "image/png", icon.isFile() ? Files.readAllBytes(icon.toPath()) : generatedIcon(id));
		} else if (action.equals("file/tree")) {
			JSONObject items = new JSONObject();
			for (Map.Entry<String, String> e : scan(dir).entrySet()) {
				JSONObject item = new JSONObject().put("type", DIR.equals(e.getValue()) ? "dir" : "file");
				if (!DIR.equals(e.getValue())) {
					item.put("hash", e.getValue());
				}
				items.put(e.getKey(), item);
			}
			json(ex, ok(new JSONObject().put("items", items)));
		} else if (action.equals("file/read")) {
			File file = fileOf(dir, params.get("path"));
			if (file == null || !file.isFile()) {
				json(ex, fail(404, "No such file."));
			} else {
				send(ex, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
			}
		} else if (action.equals("edit")) {
			boolean starred = "true".equals(params.get("star"));
			synchronized (this) {
				JSONObject fields = fields(id);
				fields.put("starred", starred);
				Files.write(new File(mProjects, id + ".json").toPath(), fields.toString(2).getBytes(StandardCharsets.UTF_8));
			}
			json(ex, ok(new JSONObject().put("projectId", id).put("updatedAt", new Date().getTime() / 1000)));
		} else if (action.equals("build/last")) {
			File apk = apk(dir);
			JSONObject android = new JSONObject();
			if (apk == null) {
				android.put("debug_package_name", "null");
			} else {
				String packageName = widgetId(dir);
				android.put("debug_package_name", packageName != null ? packageName : apk.getName().replaceAll("\\.apk$", ""))
						.put("debug_built_at", apk.lastModified() / 1000)
						.put("debug", BASE + "/api/project/" + id + "/build/download");
			}
			json(ex, ok(new JSONObject().put("android", android)));
		} else if (action.equals("plugins")) {
			JSONArray items = new JSONArray();
			Document config = config(dir);
			NodeList plugins = config == null ? null : config.getElementsByTagName("plugin");
			for (int i = 0; plugins != null && i < plugins.getLength(); i++) {
				items.put(new JSONObject().put("id", plugins.item(i).getAttributes().getNamedItem("name").getNodeValue()));
			}
			json(ex, ok(new JSONObject().put("items", items)));
		} else {
			json(ex, fail(404, "Not found."));
		}
	}

	private void login(HttpExchange ex, Map<String, String> params) throws Exception {
		String[] notice = mNotice;
		if (notice != null) {
			json(ex, fail(503, notice[0]).put("redirect", notice[1]).put("confirm", Boolean.parseBoolean(notice[2])));
			return;
		}
		Map<String, String[]> accounts = accounts();
		String email;
		if (params.containsKey("email")) {
			email = params.get("email");
			String[] account = accounts.get(email);
			if (account == null || !account[0].equals(params.get("password"))) {
				json(ex, fail(400, "Invalid e-mail address or password."));
				return;
			}
		} else {
			email = mLoginTokens.get(String.valueOf(params.get("token")));
			if (email == null || !accounts.containsKey(email)) {
				json(ex, fail(401, "The login token is unknown or revoked."));
				return;
			}
		}
		String apiToken = randomHex(16);
		String session = "evvanix_session=" + randomHex(16);
		String loginToken = randomHex(16);
		mApiTokens.put(apiToken, email);
		mSessions.put(session, email);
		mLoginTokens.put(loginToken, email);
		String userId = userIdOf(email);
		JSONObject url = new JSONObject()
				.put("publisherUrl", BASE + "/publisher?api_token=" + apiToken)
				.put("actionSseUrl", BASE + "/api/sse/" + userId);
		JSONObject result = new JSONObject().put("url", url).put("token", loginToken).put("session", session)
				.put("userId", userId).put("email", email).put("userName", accounts.get(email)[1]);
		ex.getResponseHeaders().set("X-Evvanix-Param-Session", session);
		ex.getResponseHeaders().set("X-Evvanix-Param-Api-Token", apiToken);
		json(ex, ok(result));
	}

	private void projectList(HttpExchange ex) throws Exception {
		JSONArray items = new JSONArray();
		for (String id : projectIds()) {
			items.put(fields(id).put("projectId", id));
		}
		json(ex, ok(new JSONObject().put("items", items)));
	}

	private void download(HttpExchange ex, String path) throws IOException {
		Matcher m = PROJECT_PATH.matcher(path);
		m.matches();
		File dir = projectDir(m.group(1));
		File apk = dir == null ? null : apk(dir);
		if (session(ex) == null) {
			send(ex, 401, "text/plain", "Unknown or expired session.\n".getBytes(StandardCharsets.UTF_8));
		} else if (apk == null) {
			send(ex, 404, "text/plain", "No build.\n".getBytes(StandardCharsets.UTF_8));
		} else {
			send(ex, 200, "application/vnd.android.package-archive", Files.readAllBytes(apk.toPath()));
		}
	}

	// ---- event stream ----

	private void openStream(HttpExchange ex) throws IOException {
		if (session(ex) == null) {
			ex.sendResponseHeaders(401, -1);
			ex.close();
			return;
		}
		ex.getResponseHeaders().set("Content-Type", "text/event-stream; charset=UTF-8");
		ex.getResponseHeaders().set("Cache-Control", "no-cache");
		ex.sendResponseHeaders(200, 0);
		Stream stream = new Stream(ex);
		mStreams.add(stream);
		stream.send(message("keepalive", null));
		// The handler returns; the exchange stays open until the stream is closed.
	}

	private JSONObject message(String action, String projectId) {
		try {
			JSONObject json = new JSONObject().put("action", action);
			if (projectId != null) {
				json.put("projectId", projectId);
			}
			return json;
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private void broadcast(JSONObject message) {
		for (Stream stream : mStreams) {
			stream.send(message);
		}
	}

	private class Stream {
		private final HttpExchange mExchange;

		Stream(HttpExchange exchange) {
			mExchange = exchange;
		}

		synchronized void send(JSONObject message) {
			try {
				String event = "event: " + message.optString("action") + "\ndata: " + message + "\n\n";
				OutputStream out = mExchange.getResponseBody();
				out.write(event.getBytes(StandardCharsets.UTF_8));
				out.flush();
			} catch (IOException e) {
				close();
			}
		}

		synchronized void close() {
			mStreams.remove(this);
			try {
				mExchange.getResponseBody().close();
			} catch (IOException e) {
				// already gone
			}
			mExchange.close();
		}
	}

	/** Runs every 500 ms: compares each project folder with the last scan and streams the changes. */
	private void watch() {
		try {
			Map<String, TreeMap<String, String>> now = scanAll();
			Map<String, TreeMap<String, String>> before = mSnapshot;
			mSnapshot = now;
			for (String id : now.keySet()) {
				Map<String, String> old = before.containsKey(id) ? before.get(id) : new TreeMap<String, String>();
				for (Map.Entry<String, String> e : now.get(id).entrySet()) {
					String was = old.get(e.getKey());
					if (e.getValue().equals(was)) {
						continue;
					}
					if (DIR.equals(e.getValue())) {
						broadcast(message("makeDir", id).put("path", e.getKey()));
					} else {
						byte[] content = Files.readAllBytes(new File(projectDir(id), e.getKey()).toPath());
						broadcast(message("fileSave", id).put("path", e.getKey())
								.put("body", Base64.getEncoder().encodeToString(content)).put("contentHash", sha1(content)));
					}
				}
			}
			for (String id : before.keySet()) {
				Map<String, String> current = now.containsKey(id) ? now.get(id) : new TreeMap<String, String>();
				for (String path : before.get(id).descendingKeySet()) {
					if (!current.containsKey(path)) {
						broadcast(message("fileDelete", id).put("path", path));
					}
				}
			}
		} catch (Exception e) {
			// a file changed while it was read: the next round sees it again
		}
	}

	// ---- the folder ----

	private List<String> projectIds() {
		List<String> ids = new ArrayList<String>();
		File[] dirs = mProjects.listFiles();
		for (int i = 0; dirs != null && i < dirs.length; i++) {
			if (projectDir(dirs[i].getName()) != null) {
				ids.add(dirs[i].getName());
			}
		}
		Collections.sort(ids);
		return ids;
	}

	private File projectDir(String id) {
		if (id == null || !id.matches("[A-Za-z0-9_.-]+") || id.startsWith(".")) {
			return null;
		}
		File dir = new File(mProjects, id);
		return dir.isDirectory() ? dir : null;
	}

	/** The project's list fields from its .json, with defaults for the missing ones. */
	private JSONObject fields(String id) throws IOException, JSONException {
		File file = new File(mProjects, id + ".json");
		JSONObject fields = file.isFile()
				? new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)) : new JSONObject();
		String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(new File(mProjects, id).lastModified()));
		if (!fields.has("name")) fields.put("name", id);
		if (!fields.has("description")) fields.put("description", "");
		if (!fields.has("cordovaVersion")) fields.put("cordovaVersion", "");
		if (!fields.has("isTranspilable")) fields.put("isTranspilable", false);
		if (!fields.has("createdAt")) fields.put("createdAt", date);
		if (!fields.has("modifiedAt")) fields.put("modifiedAt", date);
		if (!fields.has("starred")) fields.put("starred", false);
		return fields;
	}

	private Map<String, TreeMap<String, String>> scanAll() throws IOException {
		Map<String, TreeMap<String, String>> all = new HashMap<String, TreeMap<String, String>>();
		for (String id : projectIds()) {
			all.put(id, scan(projectDir(id)));
		}
		return all;
	}

	/** "/path" → "dir" or the SHA-1 hex of the file's content; top-level .apk files left out. */
	private TreeMap<String, String> scan(File dir) throws IOException {
		TreeMap<String, String> items = new TreeMap<String, String>();
		scan(dir, "", items);
		return items;
	}

	private void scan(File dir, String prefix, Map<String, String> items) throws IOException {
		File[] files = dir.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			String path = prefix + "/" + files[i].getName();
			if (files[i].isDirectory()) {
				items.put(path, DIR);
				scan(files[i], path, items);
			} else if (!(prefix.isEmpty() && path.endsWith(".apk")) && files[i].isFile()) {
				items.put(path, sha1(Files.readAllBytes(files[i].toPath())));
			}
		}
	}

	/** The project file at a tree key such as "/www/index.html", or null when it leaves the project. */
	private File fileOf(File dir, String path) throws IOException {
		if (path == null) {
			return null;
		}
		File file = new File(dir, path).getCanonicalFile();
		return file.getPath().startsWith(dir.getCanonicalPath() + File.separator) ? file : null;
	}

	private File apk(File dir) {
		File[] files = dir.listFiles((d, name) -> name.endsWith(".apk"));
		if (files == null || files.length == 0) {
			return null;
		}
		Arrays.sort(files);
		return files[0];
	}

	private Document config(File dir) {
		File file = new File(dir, "config.xml");
		try {
			return file.isFile() ? DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file) : null;
		} catch (Exception e) {
			return null;
		}
	}

	/** The Cordova widget id in config.xml, which is the app's package name. */
	private String widgetId(File dir) {
		Document config = config(dir);
		String id = config == null ? "" : config.getDocumentElement().getAttribute("id");
		return id.isEmpty() ? null : id;
	}

	private Map<String, String[]> accounts() throws IOException {
		Properties lines = new Properties();
		synchronized (mAccounts) {
			Reader reader = Files.newBufferedReader(mAccounts.toPath(), StandardCharsets.UTF_8);
			try {
				lines.load(reader);
			} finally {
				reader.close();
			}
		}
		Map<String, String[]> accounts = new HashMap<String, String[]>();
		for (String email : lines.stringPropertyNames()) {
			String value = lines.getProperty(email);
			int comma = value.lastIndexOf(',');
			accounts.put(email, comma < 0 ? new String[] {value, ""}
					: new String[] {value.substring(0, comma), value.substring(comma + 1).trim()});
		}
		return accounts;
	}

	private byte[] generatedIcon(String id) throws IOException {
		BufferedImage image = new BufferedImage(72, 72, BufferedImage.TYPE_INT_RGB);
		int rgb = id.hashCode() & 0xFFFFFF;
		for (int x = 0; x < 72; x++) {
			for (int y = 0; y < 72; y++) {
				image.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return png.toByteArray();
	}

	// ---- small helpers ----

	/** Query and url-encoded form fields; any other body is kept whole under the key "". */
	private Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		decode(ex.getRequestURI().getRawQuery(), "UTF-8", params);
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		InputStream in = ex.getRequestBody();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0; ) {
			body.write(buffer, 0, n);
		}
		String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		Matcher charset = Pattern.compile("charset=([^;\\s]+)").matcher(type);
		String encoding = charset.find() ? charset.group(1) : "UTF-8";
		if (type.startsWith("application/x-www-form-urlencoded")) {
			decode(body.toString(encoding), encoding, params);
		} else {
			params.put("", body.toString(encoding));
		}
		return params;
	}

	private static void decode(String text, String encoding, Map<String, String> params) throws IOException {
		if (text == null || text.isEmpty()) {
			return;
		}
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			params.put(URLDecoder.decode(key, encoding), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), encoding));
		}
	}

	/** The known session among the request's cookies, or null. */
	private String session(HttpExchange ex) {
		List<String> headers = ex.getRequestHeaders().get("Cookie");
		for (int i = 0; headers != null && i < headers.size(); i++) {
			for (String cookie : headers.get(i).split(";")) {
				if (mSessions.containsKey(cookie.trim())) {
					return cookie.trim();
				}
			}
		}
		return null;
	}

	private static JSONObject ok(JSONObject result) throws JSONException {
		return new JSONObject().put("status", "ok").put("code", 200).put("result", result);
	}

	private static JSONObject fail(int code, String message) throws JSONException {
		return new JSONObject().put("status", "fail").put("code", code).put("message", message);
	}

	private static void json(HttpExchange ex, JSONObject json) throws IOException {
		send(ex, 200, "application/json; charset=UTF-8", json.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	private String randomHex(int bytes) {
		byte[] raw = new byte[bytes];
		mRandom.nextBytes(raw);
		return Util.bytesToHex(raw);
	}

	/** The user id that sign-in hands out for an account. */
	public static String userIdOf(String email) {
		return sha1(email.getBytes(StandardCharsets.UTF_8)).substring(0, 16);
	}

	private static String sha1(byte[] content) {
		try {
			return Util.bytesToHex(MessageDigest.getInstance("SHA-1").digest(content));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static final ThreadFactory DAEMON = runnable -> {
		Thread thread = new Thread(runnable, "cloud-standin");
		thread.setDaemon(true);
		return thread;
	};
}
