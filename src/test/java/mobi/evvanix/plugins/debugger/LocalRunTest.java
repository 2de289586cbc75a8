package mobi.evvanix.plugins.debugger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;

import mobi.evvanix.plugins.debugger.activity.LoginActivity;
import mobi.evvanix.plugins.debugger.activity.MainActivity;
import mobi.evvanix.plugins.debugger.activity.debug.CloudDebugActivity;
import mobi.evvanix.plugins.debugger.activity.debug.LocalDebugActivity;

/** A PC server's project runs in LocalDebugActivity; reload, live sync and pushed commands. */
public class LocalRunTest extends JobTestBase {

  private static final String ANDROID_CONFIG = "<widget id=\"android\"/>";

  /** The job: open from the list, a change in the PC's folder reaches the device and reloads, a pushed start opens. */
  @Test
  public void localProjectOpensFromTheListAndFollowsFileChanges() throws Exception {
    project(pcDir, "p1", "{\"name\":\"Local One\",\"isTranspilable\":false}",
        "config.android.xml", ANDROID_CONFIG,
        "config.xml", "<widget id=\"other\"/>",
        "www/index.html", "<html>one</html>",
        "www/js/app.js", "var a = 1;");
    project(pcDir, "o1", "{\"name\":\"Other\"}", "www/index.html", "<html>other</html>");
    LocalDebugActivity debug = openFromList("Local One");

    File root = deviceDir("p1");
    assertEquals("<html>one</html>", read(root, "www/index.html"));
    assertEquals("var a = 1;", read(root, "www/js/app.js"));
    assertEquals(ANDROID_CONFIG, read(root, "config.xml"));
    assertFalse(new File(root, "config.android.xml").exists());
    assertTrue(new File(root, "www/cordova.js").isFile());
    String start = startUrl("p1");
    assertEquals(start, lastUrl(debug));

    openMenu();
    assertTrue(host.texts().toString(), host.texts().containsAll(Arrays.asList(System.getProperty("os.name"),
        "127.0.0.2", "8001", "1.0.0", new File(pcDir, "p1").getAbsolutePath())));

    // The page has moved on (as after a link); changes in the PC's folder reach the device and reload the start page.
    webView(debug).loadUrl("file://" + root.getPath() + "/www/js/app.js");
    write(new File(pcDir, "o1/www/index.html"), "<html>other changed</html>");
    write(new File(pcDir, "p1/www/index.html"), "<html>changed</html>");
    new File(pcDir, "p1/www/js/app.js").delete();
    new File(pcDir, "p1/www/img").mkdirs();
    waitFor(10000, () -> read(root, "www/index.html").equals("<html>changed</html>")
        && !new File(root, "www/js/app.js").exists() && new File(root, "www/img").isDirectory());
    waitFor(5000, () -> start.equals(lastUrl(debug)));
    assertEquals("Reloaded.", ShadowToast.getTextOfLatestToast());
    assertFalse(deviceDir("o1").exists());

    // Back on the main screen, a start pushed by the PC server syncs and opens that project.
    goBackToMain();
    pc.push("start", "o1");
    waitFor(10000, () -> host.current() instanceof LocalDebugActivity);
    assertEquals("<html>other changed</html>", read(deviceDir("o1"), "www/index.html"));
    assertEquals(startUrl("o1"), lastUrl(host.current()));
  }

  /** Reload and resync sync by the tree; start of another project, of a cloud project, of an unknown one; a failed sync. */
  @Test
  public void reloadResyncAndStartsOfOtherProjects() throws Exception {
    project(pcDir, "p1", "{\"name\":\"Local One\"}", "www/index.html", "<html>one</html>", "www/js/app.js", "var a = 1;");
    project(pcDir, "p2", "{\"name\":\"Local Two\"}", "www/index.html", "<html>two</html>");
    project(pcDir, "p3", "{\"name\":\"Local Three\"}", "www/index.html", "<html>three</html>");
    project(new File(cloudDir, "projects"), "c1", "{\"name\":\"Cloud One\"}", "www/index.html", "<html>cloud</html>");
    LocalDebugActivity debug = openFromList("Local One");
    File root = deviceDir("p1");
    String start = startUrl("p1");

    // Reload: a file missing on the device comes back, one the tree lacks goes, an unchanged one is not fetched again.
    new File(root, "www/index.html").delete();
    write(new File(root, "www/stray.js"), "stray");
    write(new File(root, "www/js/app.js"), "edited on the device");
    webView(debug).loadUrl("file://" + root.getPath() + "/www/js/app.js");
    openMenu();
    host.tap("monacad_debug_menu_button_reload");
    waitFor(10000, () -> start.equals(lastUrl(debug)));
    assertEquals("<html>one</html>", read(root, "www/index.html"));
    assertFalse(new File(root, "www/stray.js").exists());
    assertEquals("edited on the device", read(root, "www/js/app.js"));

    // resync of the open project syncs it in place.
    new File(root, "www/index.html").delete();
    webView(debug).loadUrl("file://" + root.getPath() + "/www/js/app.js");
    pc.push("resync", "p1");
    waitFor(10000, () -> start.equals(lastUrl(debug)));
    assertEquals("<html>one</html>", read(root, "www/index.html"));
    assertTrue(host.current() == debug);

    // start of another project: the debug screen hands it to the main screen, which syncs and opens it.
    pc.push("start", "p2");
    waitFor(10000, () -> host.current() instanceof LocalDebugActivity && host.current() != debug);
    assertEquals("p2", host.current().getIntent().getStringExtra("projectId"));
    assertEquals(startUrl("p2"), lastUrl(host.current()));

    // A cloud start leaves the local project; the main screen opens the cloud project.
    cloud.push("start", "c1");
    waitFor(10000, () -> host.current() instanceof CloudDebugActivity);
    assertEquals("c1", host.current().getIntent().getStringExtra("projectId"));

    // On the main screen: an unknown project is refused; a project gone from the PC does not open.
    goBackToMain();
    pc.push("start", "nope");
    waitFor(10000, () -> host.texts().contains("Cannot run project"));
    deleteTree(new File(pcDir, "p3"));
    host.tap("Local Three");
    host.pump(2000);
    assertTrue(host.current() instanceof MainActivity);
    assertFalse(new File(deviceDir("p3"), "www/index.html").exists());

    // A file the device cannot write (a folder stands in its place) fails the sync: nothing opens.
    File two = new File(deviceDir("p2"), "www/index.html");
    assertTrue(two.delete() && two.mkdir());
    host.tap("Local Two");
    assertFalse(host.pumpUntil(4000, () -> host.current() instanceof LocalDebugActivity));
  }

  /** Signs out through the app, so that its singletons do not carry this test's pairing into the next one. */
  @After
  public void signOut() {
    goBackToMain();
    host.tap("Log out");
    host.pumpUntil(10000, () -> host.current() instanceof LoginActivity);
    // The main screen closes its streams 4 s after it pauses; a sign-in before then would keep the old ones.
    host.pump(4500);
  }

  /** Pumps until the condition holds; fails with what the screen shows. */
  private void waitFor(long millis, Callable<Boolean> condition) {
    assertTrue(host.current() + " " + host.texts(), host.pumpUntil(millis, condition));
  }

  private LocalDebugActivity openFromList(String name) throws Exception {
    signIn();
    waitFor(15000, () -> host.texts().contains("Pair"));
    host.tap("Pair");
    waitFor(15000, () -> host.texts().contains(name));
    host.tap(name);
    waitFor(15000, () -> host.current() instanceof LocalDebugActivity);
    return (LocalDebugActivity) host.current();
  }

  /** Leaves the debug screens as the user does, with the debug menu's back button. */
  private void goBackToMain() {
    for (int i = 0; i < 3 && host.current() != null && !(host.current() instanceof MainActivity); i++) {
      Activity top = host.current();
      openMenu();
      host.tap("monacad_debug_menu_button_back");
      host.pumpUntil(5000, () -> host.current() != top);
    }
  }

  /** Taps the floating debugger button, which fans out its items. */
  private void openMenu() {
    host.tap("monacad_debug_menu_evvanix");
    host.pump(100);
  }

  private File deviceDir(String projectId) {
    return new File(host.app.getFilesDir() + "/projects/local/standin-pc/" + projectId);
  }

  private String startUrl(String projectId) {
    return "file://" + deviceDir(projectId).getPath() + "/www/index.html";
  }

  private static String read(File root, String path) throws Exception {
    File file = new File(root, path);
    return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
  }

  private static void deleteTree(File file) {
    File[] children = file.listFiles();
    for (File child : children == null ? new File[0] : children) {
      deleteTree(child);
    }
    file.delete();
  }

  private static String lastUrl(Activity activity) {
    return shadowOf(webView(activity)).getLastLoadedUrl();
  }
}
