package mobi.evvanix.plugins.debugger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import mobi.evvanix.debugger.BuildConfig;
import mobi.evvanix.debugger.R;
import mobi.evvanix.plugins.debugger.activity.DebuggerInformationActivity;
import mobi.evvanix.plugins.debugger.activity.LoginActivity;
import mobi.evvanix.plugins.debugger.activity.MainActivity;
import mobi.evvanix.plugins.debugger.activity.debug.CloudDebugActivity;

/** The drawer's settings, deleting downloaded files and web data, and the debugger information. */
public class SettingsTest extends JobTestBase {

  /**
   * Index i here pairs with index i in STORED, so both lists keep the same order and length. Allow
   * sleep must stay first, since the test checks was[0].
   */
  private static final List<String> TOGGLES = Arrays.asList("monacad_option_allow_sleep", "monacad_option_show_memory",
      "monacad_option_show_splash_once", "monacad_option_restart_after_resume",
      "monacad_option_restart_after_network_recovery", "monacad_option_hide_debugger_menu");
  /** What DebuggerConfig gives the rest of the app for each toggle, in the same order. */
  private static final List<Function<Context, Boolean>> STORED = Arrays.asList(DebuggerConfig::canAllowSleep,
      DebuggerConfig::canShowMemory, DebuggerConfig::canShowSplashReload, DebuggerConfig::canRestartAfterResume,
      DebuggerConfig::canRestartAfterNetworkRecovery, DebuggerConfig::canHideDebuggerMenu);

  @Test
  public void togglesSurviveARestartAndDeleteFilesEmptiesTheDownloads() throws Exception {
    pc.stop(); // a network without the PC server
    // The padded page alone is 6 + 3000 + 7 = 3013 bytes, about 2.9 KB, so the size read later
    // cannot be the 0.0 shown after deleting.
    project(new File(cloudDir, "projects"), "p1", "{\"name\":\"Demo\",\"cordovaVersion\":\"9.1.0\",\"tags\":[]}",
        "config.xml", "<widget xmlns=\"http://www.w3.org/ns/widgets\" id=\"com.example.demo\" version=\"1.0.0\"/>",
        "www/index.html", "<html>" + "x".repeat(3000) + "</html>");
    signIn();

    // Every toggle shows its stored value; flipping each one stores it, and allow sleep applies to the window.
    host.tap("id_monacad_nav_menu_debugger_settings");
    host.pump(200);
    assertEquals(View.GONE, host.find("monacad_option_debug_local").getVisibility());
    // Each toggle's state before its click, so the second pass expects the opposite.
    boolean[] was = new boolean[TOGGLES.size()];
    for (int i = 0; i < TOGGLES.size(); i++) {
      was[i] = toggle(TOGGLES.get(i)).isChecked();
      // The toggle id is the message, so a failure names the toggle.
      assertEquals(TOGGLES.get(i), STORED.get(i).apply(host.app), was[i]);
      toggle(TOGGLES.get(i)).performClick();
    }
    assertFalse(was[0]); // allow sleep starts off: turned on, the window may sleep
    // Allow sleep went from off to on, so the window must have lost FLAG_KEEP_SCREEN_ON.
    assertFalse(keepsScreenOn());
    // Finishing and launching anew makes the settings read back what was stored, not what the old
    // views held.
    host.current().finish();
    host.pump(200);
    host.launch(new Intent(host.app, MainActivity.class));
    host.tap("id_monacad_nav_menu_debugger_settings");
    host.pump(200);
    for (int i = 0; i < TOGGLES.size(); i++) {
      assertEquals(TOGGLES.get(i), !was[i], toggle(TOGGLES.get(i)).isChecked());
      assertEquals(TOGGLES.get(i), !was[i], STORED.get(i).apply(host.app));
    }

    // The project is downloaded and opened, honouring allow sleep; then the settings show the disk use.
    host.tap("id_monacad_nav_menu_all_projects");
    assertTrue(host.pumpUntil(10000, () -> host.texts().contains("Demo")));
    host.tap("Demo");
    assertTrue(host.pumpUntil(15000, () -> host.current() instanceof CloudDebugActivity));
    // Allow sleep is still on, so the debug screen must not keep the screen on either.
    assertFalse(keepsScreenOn());
    host.current().finish();
    assertTrue(host.pumpUntil(2000, () -> host.current() instanceof MainActivity));
    host.tap("id_monacad_nav_menu_debugger_settings");
    // The downloaded copy on the device, not the served folder under cloudDir.
    File projects = new File(host.app.getFilesDir(), "projects");
    // Bytes over 1024 with one decimal, as the screen shows it: 3013 bytes alone give "2.9".
    String usage = String.format("%.1f", size(projects) / 1024f);
    assertTrue(host.pumpUntil(5000, () -> usage.equals(text("monacad_option_disk_size"))));
    assertEquals("KB", text("monacad_option_disk_size_unit"));

    // Delete files: nothing happens on Cancel; on OK the downloads, caches and sync times go.
    host.tap("monacad_option_delete_files");
    assertTrue(host.pumpUntil(2000, () -> host.texts().contains("Delete all synced project files?")));
    host.tap("Cancel");
    host.pump(300);
    // Cancel must leave the downloaded files in place.
    assertTrue(new File(projects, "cloud/p1/www/index.html").isFile());
    host.tap("monacad_option_delete_files");
    host.pump(200);
    host.tap("OK");
    assertTrue(host.pumpUntil(5000, () -> "Deleted.".equals(ShadowToast.getTextOfLatestToast())));
    // An empty download folder still reads in KB.
    assertEquals("0.0", text("monacad_option_disk_size"));
    assertEquals("KB", text("monacad_option_disk_size_unit"));
    assertFalse(projects.exists());
    assertFalse(new File(host.app.getFilesDir(), "cache").exists());
    host.tap("id_monacad_nav_menu_all_projects");
    // The project list shows the sync times are gone too.
    assertTrue(host.pumpUntil(5000, () -> host.texts().contains("Not synced yet")));
  }

  @Test
  public void deleteDataAndDebuggerInformation() throws Exception {
    pc.stop();
    // From the login screen's link: the information screen with its links, closed by its back arrow.
    host.launch(host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName()));
    host.tap("monacad_login_debuggerinfo");
    assertTrue(host.pumpUntil(2000, () -> host.current() instanceof DebuggerInformationActivity));
    assertInformation();
    // Each tap adds its intent to host.external in this order, which the expected list below
    // follows.
    for (String link : new String[] {"rating", "twitter", "facebook"}) {
      host.tap("monacad_about_debugger_" + link);
      host.pump(100);
    }
    assertEquals(Arrays.asList("market://details?id=mobi.evvanix.debugger", "https://evvanix.mobi/twitter",
        "https://evvanix.mobi/facebook"), host.external.stream().map(i -> i.getData().toString()).collect(Collectors.toList()));
    // On a phone with no store app the rating link does nothing; turned, the screen shows its information once.
    shadowOf(host.app).checkActivities(true);
    host.tap("monacad_about_debugger_rating");
    shadowOf(host.app).checkActivities(false);
    host.rotate("land");
    assertTrue(host.current() instanceof DebuggerInformationActivity);
    // Recreated on turning, the screen must not add its information a second time.
    assertEquals(1, ((ViewGroup) host.find("monacad_debugger_information_container")).getChildCount());
    assertInformation();
    host.rotate("port");
    ViewGroup toolbar = (ViewGroup) host.find("monacad_debugger_information_toolbar");
    // The back arrow has no id here, so every ImageButton in the toolbar is clicked; this holds
    // while the arrow is the only one.
    for (int i = 0; i < toolbar.getChildCount(); i++) {
      if (toolbar.getChildAt(i) instanceof ImageButton) {
        toolbar.getChildAt(i).performClick(); // the back arrow
      }
    }
    assertTrue(host.pumpUntil(2000, () -> host.current() instanceof LoginActivity));

    // From the drawer, once signed in.
    signIn();
    host.tap("id_monacad_nav_menu_debugger_information");
    host.pump(300);
    assertInformation();

    host.tap("id_monacad_nav_menu_debugger_settings");
    host.pump(300);
    host.tap("monacad_option_delete_data");
    assertTrue(host.pumpUntil(2000, () -> host.texts().contains("Delete all app data?")));
    host.tap("OK");
    assertTrue(host.pumpUntil(2000, () -> "Deleted.".equals(ShadowToast.getTextOfLatestToast())));
    assertFalse(host.texts().contains("Delete all app data?"));
  }

  private void assertInformation() {
    assertEquals("Evvanix Debugger", text("monacad_about_debugger_title"));
    assertEquals("1.0.0", text("monacad_about_debugger_version")); // the manifest's versionName
    // The build date in the default locale's short date and time, from the build's timestamp.
    assertEquals(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(BuildConfig.TIMESTAMP)),
        text("monacad_about_debugger_build_date"));
    assertEquals("9.1.0", text("monacad_about_debugger_cordova_version"));
    assertEquals("9.1.0", text("monacad_about_debugger_cordova_cli_version"));
    assertEquals("mobi.evvanix.debugger", text("monacad_about_debugger_package_name"));
    // The bundled www/cordova_plugins.js lists no plugins.
    assertEquals(0, ((ViewGroup) host.find("monacad_about_debugger_plugins")).getChildCount());
  }

  private String text(String id) {
    return ((TextView) host.find(id)).getText().toString();
  }

  private CompoundButton toggle(String id) {
    // The option is a row; its switch is the child with this id.
    return (CompoundButton) host.find(id).findViewById(R.id.monacad_ttv_button);
  }

  private boolean keepsScreenOn() {
    return (host.current().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
  }

  private static long size(File file) {
    // A directory counts only through its children; a missing path counts 0.
    long size = file.isDirectory() ? 0 : file.length();
    for (File child : file.isDirectory() ? file.listFiles() : new File[0]) {
      size += size(child);
    }
    return size;
  }
}
