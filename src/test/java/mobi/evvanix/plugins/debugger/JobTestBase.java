package mobi.evvanix.plugins.debugger;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import com.github.eventsource.client.EventSource;

import mobi.evvanix.plugins.debugger.activity.MainActivity;
import mobi.evvanix.plugins.debugger.manager.CloudServerManager;
import standin.CloudServer;
import standin.Host;
import standin.PcServer;

/** What the job tests share: both stand-ins on fresh folders, a phone on Wi-Fi, and signing in. */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTestBase {

  protected static final String EMAIL = "user@evvanix.test";
  protected static final String PASSWORD = "secret";

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();
  protected File cloudDir;
  protected File pcDir;
  protected CloudServer cloud;
  protected PcServer pc;
  protected Host host;

  @Before
  public void startStandIns() throws Exception {
    cloudDir = tmp.newFolder("cloud");
    pcDir = tmp.newFolder("pc");
    cloud = new CloudServer(cloudDir);
    cloud.addAccount(EMAIL, PASSWORD, "Test User");
    pc = new PcServer(pcDir, cloud);
    pc.setUserId(CloudServer.userIdOf(EMAIL));
    cloud.start();
    pc.start();
    ShadowSettings.setCanDrawOverlays(true);
    host = new Host().onWifi();
  }

  @After
  public void stopStandIns() {
    pc.stop();
    cloud.stop();
    // The app's process ends with the test as on a phone: its cloud event source closes instead of reconnecting
    // into the next test's stand-in beside that test's own (each push would then be handled twice).
    CloudServerManager manager = CloudServerManager.getInstance(host.app);
    Object connection = ReflectionHelpers.getField(manager, "mSseConnection");
    EventSource source = connection == null ? null : ReflectionHelpers.getField(connection, "mEventSource");
    if (source != null) {
      source.close();
    }
    manager.clear();
  }

  /** Writes a project folder (path, content pairs) and its list fields beside it. */
  protected static void project(File root, String id, String json, String... files) throws Exception {
    for (int i = 0; i < files.length; i += 2) {
      write(new File(root, id + "/" + files[i]), files[i + 1]);
    }
    write(new File(root, id + ".json"), json);
  }

  protected static void write(File file, String content) throws Exception {
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
  }

  /** The first view of that type in the tree, depth first. */
  protected static <T> T find(View view, Class<T> type) {
    if (type.isInstance(view)) {
      return type.cast(view);
    }
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
      T found = find(((ViewGroup) view).getChildAt(i), type);
      if (found != null) {
        return found;
      }
    }
    return null;
  }

  /** The project's web view on the activity's screen. */
  protected static WebView webView(Activity activity) {
    return find(activity.getWindow().getDecorView(), WebView.class);
  }

  /** Starts the launcher's activity, signs in with the test account and waits for the main screen. */
  protected MainActivity signIn() throws Exception {
    host.launch(host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName()));
    host.type("monacad_mail_input", EMAIL);
    host.type("monacad_password_input", PASSWORD);
    host.tap("monacad_login_login_button");
    assertTrue(host.pumpUntil(10000, () -> host.current() instanceof MainActivity));
    return (MainActivity) host.current();
  }
}
