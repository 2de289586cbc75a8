package mobi.evvanix.plugins.debugger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import mobi.evvanix.plugins.debugger.activity.MainActivity;
import mobi.evvanix.plugins.debugger.activity.debug.BaseDebugActivity;
import mobi.evvanix.plugins.debugger.activity.debug.CloudDebugActivity;

/** Running a cloud project in the debugger, its syncs, live sync, pushes and the connection limit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CloudRunTest extends JobTestBase {

  /**
   * Its content src is index.html, so every project's start page is www/index.html.
   */
  private static final String CONFIG =
      "<?xml version='1.0' encoding='utf-8'?><widget id='test.app' version='1.0.0'><content src='index.html'/></widget>";

  /** A project in the stand-in: config.xml, a start page and the given extra files. */
  private void cloudProject(String id, String name, boolean transpilable, String... files) throws Exception {
    // The varargs are path/content pairs. Four slots come first for the config.xml and start page
    // pairs.
    String[] all = new String[files.length + 4];
    all[0] = "config.xml";
    all[1] = CONFIG;
    all[2] = "www/index.html";
    all[3] = "<html>" + name + "</html>";
    System.arraycopy(files, 0, all, 4, files.length);
    // With cordovaVersion 9.1.0 a project opens without the version warning that
    // differentCordovaVersionAsksFirst exercises.
    project(new File(cloudDir, "projects"), id,
        "{\"name\":\"" + name + "\",\"cordovaVersion\":\"9.1.0\",\"isTranspilable\":" + transpilable + "}", all);
  }

  private File remote(String id, String path) {
    // This is the service's copy. Writing or deleting here is what reaches the app as a remote
    // change.
    return new File(cloudDir, "projects/" + id + "/" + path);
  }

  private File local(String id, String path) {
    // This is where the app keeps its synced copy of a cloud project.
    return new File(host.app.getFilesDir(), "projects/cloud/" + id + "/" + path);
  }

  private static String read(File file) throws Exception {
    return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
  }

  /** Waits until the app's event stream is open at the stand-in (its push page, given a no-op action, counts them). */
  private void awaitStream() {
    // The first character of the answer is a count. Anything but '0' means at least one stream is
    // open.
    assertTrue(host.pumpUntil(15000, () -> {
      try (InputStream in = new URL("https://ide.evvanix.mobi/standin/push?action=keepalive").openStream()) {
        return in.read() != '0';
      }
    }));
  }

  /** The app's running cloud event sources (the SSE client names its reading thread after the URL). */
  private static long cloudEventSources() {
    // Threads are matched by name, so sources that are still shutting down are counted too. That
    // is why the caller uses this count only as an upper bound.
    return Thread.getAllStackTraces().keySet().stream()
        .filter(t -> t.getName().startsWith("EventSource https://ide.evvanix.mobi/")).count();
  }

  /** Waits until the debug screen of that project is on top. */
  private CloudDebugActivity debugScreen(String id) {
    // The projectId is checked as well because, after a pushed start for another project, the
    // previous debug screen can still be on top for a while.
    assertTrue("debug screen of " + id, host.pumpUntil(15000, () -> host.current() instanceof CloudDebugActivity
        && id.equals(host.current().getIntent().getStringExtra("projectId"))));
    return (CloudDebugActivity) host.current();
  }

  /** The project's web view on the current screen. */
  private WebView webView() {
    return webView(host.current());
  }

  private String startPage(String id) {
    // This is the form of the URL the web view gets for the start page. Comparing it with the last
    // loaded URL detects a reload.
    return "file://" + local(id, "www/index.html").getPath();
  }

  /** The page navigates away (a link in it), so that a reload shows as the start page loaded again. */
  private void navigateAway(String id) {
    // other.html is never created. Only the last loaded URL has to differ from the start page.
    webView().loadUrl("file://" + local(id, "www/other.html").getPath());
  }

  // First by name (the class runs in name order): the app's singletons keep the first test's Application,
  // and the event stream's toasts go to that Application's windows, so only the first test can see them.
  @Test
  public void connectedAndDisconnectedEventStreamShowInTheMainScreen() throws Exception {
    signIn();
    assertTrue(host.pumpUntil(10000, () -> host.texts().contains("Connected to the cloud.")));
    cloud.stop();
    assertTrue(host.pumpUntil(15000, () -> host.texts().contains("Disconnected from the cloud.")));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4)); // the toasts hide themselves
    // The first toast must have gone, so that the last assertion sees a new one.
    assertFalse(host.texts().contains("Connected to the cloud."));
    cloud.start();
    assertTrue(host.pumpUntil(15000, () -> host.texts().contains("Connected to the cloud.")));
  }

  @Test
  public void tappingACloudRowSyncsOpensAndLiveSyncsTheProject() throws Exception {
    cloudProject("p1", "Alpha", false, "www/js/app.js", "var a=1;", "www/css/app.css", "body{}");
    signIn();
    assertTrue(host.pumpUntil(10000, () -> host.texts().contains("Alpha")));

    host.tap("Alpha");
    debugScreen("p1");
    assertEquals("<html>Alpha</html>", read(local("p1", "www/index.html")));
    assertEquals("var a=1;", read(local("p1", "www/js/app.js")));
    assertEquals("body{}", read(local("p1", "www/css/app.css")));
    // Neither Cordova file is in the cloud project; the sync adds them. Only cordova.js is
    // required to be non-empty.
    assertTrue(local("p1", "www/cordova.js").length() > 0);
    assertTrue(local("p1", "www/cordova_plugins.js").isFile());
    assertEquals(startPage("p1"), shadowOf(webView()).getLastLoadedUrl());
    assertNotNull(host.find("monacad_debug_menu_evvanix"));

    // A file saved in the cloud reaches the device over the event stream and the page reloads.
    navigateAway("p1");
    write(remote("p1", "www/index.html"), "<html>changed</html>");
    assertTrue(host.pumpUntil(10000, () -> host.texts().contains("toast: Reloaded.")));
    assertEquals("<html>changed</html>", read(local("p1", "www/index.html")));
    assertEquals(startPage("p1"), shadowOf(webView()).getLastLoadedUrl());
    // So do a deleted file and a new folder.
    Files.delete(remote("p1", "www/css/app.css").toPath());
    remote("p1", "www/img").mkdir();
    // Both changes are waited for together, since they may arrive as separate events.
    assertTrue(host.pumpUntil(10000, () -> !local("p1", "www/css/app.css").exists() && local("p1", "www/img").isDirectory()));
  }

  @Test
  public void pushedStartOpensProjectsAndASecondSyncFetchesOnlyChanges() throws Exception {
    cloudProject("p1", "Alpha", false, "www/js/app.js", "var a=1;", "www/css/app.css", "body{}", "www/old.txt", "old");
    cloudProject("p2", "Beta", false);
    signIn();
    awaitStream();

    // start in the main screen syncs and opens the project.
    cloud.push("start", "p1");
    debugScreen("p1");
    assertEquals("var a=1;", read(local("p1", "www/js/app.js")));

    // start for another project on the debug screen goes back to the main screen, which runs it.
    cloud.push("start", "p2");
    debugScreen("p2");
    assertEquals("<html>Beta</html>", read(local("p2", "www/index.html")));

    // Changes to p1 while p2 is open do not touch p1's files.
    write(local("p1", "www/css/app.css"), "kept");
    write(local("p1", "www/stray.js"), "stray");
    write(remote("p1", "www/js/app.js"), "var a=2;");
    Files.delete(remote("p1", "www/old.txt").toPath());
    // This gives a wrongly applied change time to show before p1 is checked to be untouched.
    host.pump(1500);
    assertEquals("var a=1;", read(local("p1", "www/js/app.js")));

    // The second sync of p1 downloads only the changed file and deletes the ones gone from the tree.
    cloud.push("start", "p1");
    debugScreen("p1");
    assertEquals("var a=2;", read(local("p1", "www/js/app.js")));
    // app.css did not change remotely, so its local edit stays. The second sync does not compare
    // local contents.
    assertEquals("kept", read(local("p1", "www/css/app.css")));
    assertFalse(local("p1", "www/old.txt").exists());
    // stray.js never existed remotely but is still removed. Local files missing from the remote
    // tree are deleted.
    assertFalse(local("p1", "www/stray.js").exists());
    assertTrue(host.pumpUntil(1000, () -> startPage("p1").equals(shadowOf(webView()).getLastLoadedUrl())));
  }

  @Test
  public void reloadResyncPushAndTranspiledLiveSyncResyncTheOpenProject() throws Exception {
    cloudProject("t1", "Gamma", true, "www/js/app.js", "var t=1;");
    signIn();
    assertTrue(host.pumpUntil(10000, () -> host.texts().contains("Gamma")));
    host.tap("monacad_project_info_button"); // Launch in the project's detail
    host.pump(200);
    host.tap("monacad_project_detail_launch");
    CloudDebugActivity debug = debugScreen("t1");

    // A transpilable project waits for the stream to calm down, then resyncs and reloads.
    navigateAway("t1");
    write(remote("t1", "www/js/app.js"), "var t=2;");
    // The alert shows while the resync waits, and the local file is still the old one.
    assertTrue(host.pumpUntil(10000, () -> debug.getFragmentManager().findFragmentByTag("alert") != null));
    assertEquals("var t=1;", read(local("t1", "www/js/app.js")));
    // The resync runs only after the transpile interval, so the wait is that interval plus a
    // margin.
    assertTrue(host.pumpUntil(BaseDebugActivity.LIVE_RELOAD_WITH_TRANSPILE_INTERVAL + 10000,
        () -> startPage("t1").equals(shadowOf(webView()).getLastLoadedUrl())));
    assertEquals("var t=2;", read(local("t1", "www/js/app.js")));
    assertNull(debug.getFragmentManager().findFragmentByTag("alert"));

    // Reload in the debug menu resyncs at once.
    navigateAway("t1");
    write(remote("t1", "www/js/app.js"), "var t=3;");
    // The alert is waited for, so the reload below is tapped while the interval is still running.
    assertTrue(host.pumpUntil(10000, () -> debug.getFragmentManager().findFragmentByTag("alert") != null));
    host.tap("monacad_debug_menu_evvanix");
    host.tap("monacad_debug_menu_button_reload");
    assertTrue(host.pumpUntil(10000, () -> startPage("t1").equals(shadowOf(webView()).getLastLoadedUrl())));
    assertEquals("var t=3;", read(local("t1", "www/js/app.js")));

    // So does a pushed resync, and a pushed start, of the open project.
    for (String action : new String[] {"resync", "start"}) {
      navigateAway("t1");
      // The deleted file coming back shows that a full resync ran, not just a page reload.
      Files.delete(local("t1", "www/js/app.js").toPath());
      cloud.push(action, "t1");
      assertTrue(action, host.pumpUntil(10000, () -> startPage("t1").equals(shadowOf(webView()).getLastLoadedUrl())));
      assertEquals("var t=3;", read(local("t1", "www/js/app.js")));
      // The open screen is reused, and no new debug activity starts.
      assertSame(debug, host.current());
    }
  }

  @Test
  public void differentCordovaVersionAsksFirst() throws Exception {
    project(new File(cloudDir, "projects"), "v1", "{\"name\":\"Old\",\"cordovaVersion\":\"6.5.0\"}",
        "config.xml", CONFIG, "www/index.html", "<html>old</html>");
    signIn();
    assertTrue(host.pumpUntil(10000, () -> host.texts().contains("Old")));
    host.tap("Old");
    host.pump(200);
    // The warning shows both versions as major.minor.
    assertTrue(host.texts().containsAll(Arrays.asList("Warning", "6.5", "9.1")));
    host.tap("Cancel");
    host.pump(1000);
    assertTrue(host.current() instanceof MainActivity);
    // Cancel syncs nothing.
    assertFalse(local("v1", "www/index.html").exists());

    host.tap("Old");
    host.pump(200);
    host.tap("OK");
    assertEquals("6.5.0", debugScreen("v1").getIntent().getStringExtra("project_cordova_version"));
    assertEquals("<html>old</html>", read(local("v1", "www/index.html")));
  }

  @Test
  public void syncFailuresAndUnknownProjects() throws Exception {
    cloudProject("p1", "Alpha", false);
    cloudProject("g1", "Gone", false);
    signIn();
    assertTrue(host.pumpUntil(10000, () -> host.texts().contains("Gone")));

    // The service does not answer: the sync ends and nothing opens.
    cloud.stop();
    host.tap("Alpha");
    // "Checking files…" shows during a sync, so its disappearing marks the end of the attempt.
    assertTrue(host.pumpUntil(5000, () -> !host.texts().contains("Checking files…")));
    assertTrue(host.current() instanceof MainActivity);
    cloud.start();

    // A project deleted on the server since the list was loaded: the sync is cancelled.
    Files.delete(remote("g1", "www/index.html").toPath());
    Files.delete(remote("g1", "config.xml").toPath());
    Files.delete(remote("g1", "www").toPath());
    // Children go first because Files.delete fails on a non-empty directory. An empty path is the
    // project folder itself.
    Files.delete(remote("g1", "").toPath());
    host.tap("Gone");
    // This is a fixed pump rather than pumpUntil, since the assertions check that nothing happens.
    host.pump(2000);
    assertTrue(host.current() instanceof MainActivity);
    assertFalse(host.texts().contains("Checking files…"));
    assertFalse(local("g1", "www/index.html").exists());

    // A start for a project the account does not have.
    awaitStream();
    cloud.push("start", "nope");
    assertTrue(host.pumpUntil(10000, () -> host.texts().contains("This project cannot be run in the debugger.")));
    assertTrue(host.current() instanceof MainActivity);

    // An expired session: the sync signs in again by token and goes on; the event stream signs in again
    // too, and its expired source stops instead of reconnecting beside the new one.
    long sources = cloudEventSources();
    cloud.expireSessions();
    host.tap("Alpha");
    debugScreen("p1");
    assertEquals("<html>Alpha</html>", read(local("p1", "www/index.html")));
    // This gives the expired source time to stop. The count may drop but must not grow.
    host.pump(3000);
    assertTrue(cloudEventSources() <= sources);
  }

  @Test
  public void exceededConnectionLimitShowsOnTheDebugScreen() throws Exception {
    cloudProject("p1", "Alpha", false);
    // The first argument is the connected count and the second the limit, as the later message "5
    // … the limit is 3" shows.
    cloud.setConnectionLimit(2, 3);
    signIn();
    assertTrue(host.pumpUntil(10000, () -> host.texts().contains("Alpha")));
    host.tap("Alpha");
    debugScreen("p1");
    // The watcher asks every two minutes after a screen registered for the event stream: under the limit at first.
    assertFalse(host.pumpUntil(125000, () -> host.texts().contains("Connection limit reached")));
    cloud.setConnectionLimit(5, 3);
    // 150 seconds spans the next check, which now sees 5 over 3.
    assertTrue(host.pumpUntil(150000, () -> host.texts().contains("5 debuggers are connected; the limit is 3.")));
    assertTrue(host.texts().contains("Connection limit reached"));
    host.tap("Dismiss");
    host.pump(200);
    assertFalse(host.texts().contains("Connection limit reached"));
  }
}
