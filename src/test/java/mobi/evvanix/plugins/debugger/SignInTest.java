package mobi.evvanix.plugins.debugger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import mobi.evvanix.plugins.debugger.activity.DebuggerInformationActivity;
import mobi.evvanix.plugins.debugger.activity.LoginActivity;
import mobi.evvanix.plugins.debugger.activity.MainActivity;
import mobi.evvanix.plugins.debugger.activity.debug.CloudDebugActivity;
import mobi.evvanix.plugins.debugger.manager.LoginHistoryManager;
import mobi.evvanix.plugins.debugger.manager.SseConnectionManager;
import mobi.evvanix.plugins.debugger.model.User;

/** Cloud sign-in, re-login by token, sign-out, the overlay gate and the login screen links. */
public class SignInTest extends JobTestBase {

  /**
   * Shown in the dialog while a notice is set; OK then opens REDIRECT.
   */
  private static final String NOTICE = "Service under maintenance";
  private static final String REDIRECT = "https://status.evvanix.test/maintenance";

  /** After a sign-out the app closes its event streams 4 s later unless a screen registers again in between, which
   * keeps the (cleared) old ones; the next method starts once that close has run, as after a fresh start. */
  @After
  public void letTheDeferredStreamCloseRun() {
    // Read by reflection because the field is private; 6 s covers the 4 s delay.
    host.pumpUntil(6000, () -> ReflectionHelpers.getStaticField(SseConnectionManager.class, "mClosingSseThread") == null);
  }

  @Test
  public void signInShowsTheAccountAndLogoutClearsItAndTellsTheService() throws Exception {
    signIn();
    assertTrue(host.texts().toString(), host.texts().contains("Test User"));
    User saved = LoginHistoryManager.getLastLoginUser(host.app);
    assertEquals(EMAIL, saved.getEmail());
    assertEquals("Test User", saved.getName());
    String apiToken = LoginHistoryManager.getLastLoginApiToken(host.app);
    // The API token works before the sign-out.
    assertTrue(projectList(apiToken).contains("\"ok\""));
    File projects = new File(host.app.getFilesDir(), "projects");
    // A synced file, so the sign-out has something to delete.
    write(new File(projects, "cloud/p1/www/index.html"), "<p>synced</p>");

    host.tap("Log out");
    assertTrue(host.pumpUntil(5000, () -> host.current() instanceof LoginActivity));
    // A sign-out leaves empty strings, not null.
    assertEquals("", LoginHistoryManager.getLastLoginToken(host.app));
    assertEquals("", LoginHistoryManager.getLastLoginApiToken(host.app));
    assertFalse(projects.exists());
    // The service forgets the token only when the sign-out request arrives, so this polls.
    assertTrue(host.pumpUntil(5000, () -> projectList(apiToken).contains("401")));
  }

  @Test
  public void loginScreenRefusesEmptyFieldsAndWrongPasswordAndShowsTheServiceNotice() throws Exception {
    cloud.setNotice(NOTICE, REDIRECT, false);
    launchLogin();
    host.type("monacad_mail_input", EMAIL);
    host.type("monacad_password_input", "");
    host.tap("monacad_login_login_button");
    assertEquals("Please enter your email and password.", ShadowToast.getTextOfLatestToast());
    // Time for an answer, if a request had gone out, to show its notice.
    host.pump(1000);
    // Every login answers with the notice now, so seeing it would mean the empty password was
    // sent.
    assertFalse("a request was sent", host.texts().contains(NOTICE));

    host.type("monacad_password_input", PASSWORD);
    host.tap("monacad_login_login_button");
    assertTrue(host.pumpUntil(10000, () -> host.texts().contains(NOTICE)));
    host.tap("OK");
    assertTrue(host.pumpUntil(5000, () -> opened(REDIRECT)));
    assertTrue(host.current() instanceof LoginActivity);

    // Without the notice the wrong password reaches the account check.
    cloud.setNotice(null, null, false);
    host.type("monacad_password_input", "wrong");
    host.tap("monacad_login_login_button");
    assertTrue(host.pumpUntil(10000, () -> "Wrong email or password.".equals(ShadowToast.getTextOfLatestToast())));
    assertTrue(host.current() instanceof LoginActivity);
  }

  @Test
  public void projectListAndSyncLogInAgainByTokenAndGoOn() throws Exception {
    File projects = new File(cloudDir, "projects");
    project(projects, "p1", "{\"name\":\"Sample 1\",\"cordovaVersion\":\"9.1.0\",\"isTranspilable\":false}",
        "config.xml", "<widget id=\"test.p1\"><name>Sample 1</name></widget>", "www/index.html", "<p>one</p>");
    signIn();
    assertTrue(host.pumpUntil(10000, () -> host.texts().contains("Sample 1")));
    String firstToken = LoginHistoryManager.getLastLoginApiToken(host.app);

    project(projects, "p2", "{\"name\":\"Sample 2\",\"cordovaVersion\":\"9.1.0\"}", "www/index.html", "<p>two</p>");
    // The refresh meets an expired token, must log in again by the login token and then show the
    // new project.
    cloud.expireSessions();
    host.tap("id_monacad_nav_menu_all_projects");
    assertTrue(host.pumpUntil(10000, () -> host.texts().contains("Sample 2")));
    assertNotEquals(firstToken, LoginHistoryManager.getLastLoginApiToken(host.app));

    // Opening the project now needs the same re-login before its files sync.
    cloud.expireSessions();
    host.tap("Sample 1");
    assertTrue(host.pumpUntil(20000, () -> host.current() instanceof CloudDebugActivity));
    assertTrue(new File(host.app.getFilesDir(), "projects/cloud/p1/www/index.html").isFile());
  }

  @Test
  public void eventStreamLogsInAgainByTokenAndSignsOutWhenThatFails() throws Exception {
    signIn();
    String firstToken = LoginHistoryManager.getLastLoginApiToken(host.app);
    cloud.expireSessions();
    // Closing the streams makes the app log in again by token, which gives a new API token.
    assertTrue(host.pumpUntil(10000, () -> !firstToken.equals(LoginHistoryManager.getLastLoginApiToken(host.app))));
    assertTrue("stream not open again", host.pumpUntil(10000, () -> openStreams() > 0));
    assertTrue(host.current() instanceof MainActivity);

    cloud.expireSessions();
    // Session and login token both gone: the re-login fails and the app signs out.
    cloud.revokeLoginTokens();
    assertTrue(host.pumpUntil(10000, () -> host.current() instanceof LoginActivity));
    assertEquals("", LoginHistoryManager.getLastLoginToken(host.app));
  }

  @Test
  public void noticeDuringTokenLoginSignsOutAndOpensTheRedirect() throws Exception {
    signIn();
    cloud.setNotice(NOTICE, REDIRECT, false);
    cloud.expireSessions();
    // A notice answering the token login shows over the main screen before the sign-out.
    assertTrue(host.pumpUntil(10000, () -> host.texts().contains(NOTICE)));
    assertTrue(host.current() instanceof MainActivity);
    host.tap("OK");
    assertTrue(host.pumpUntil(5000, () -> host.current() instanceof LoginActivity && opened(REDIRECT)));
    assertEquals("", LoginHistoryManager.getLastLoginToken(host.app));
  }

  @Test
  public void mainScreenAsksForOverlayAndSignsOutWhenStillRefused() throws Exception {
    // Refused before sign-in, so the main screen asks at once.
    ShadowSettings.setCanDrawOverlays(false);
    MainActivity main = signIn();
    Intent ask = overlayRequest();
    // Both passes hand back RESULT_CANCELED; only the permission differs, so the app must decide
    // by the permission itself.
    comeBack(main, ask);
    assertTrue(host.pumpUntil(3000, () -> host.current() instanceof LoginActivity));
    assertEquals("", LoginHistoryManager.getLastLoginToken(host.app));

    main = signIn();
    ask = overlayRequest();
    // Granted after the request was made but before coming back.
    ShadowSettings.setCanDrawOverlays(true);
    comeBack(main, ask);
    // Time for a sign-out to happen if the app wrongly made one.
    host.pump(1500);
    assertTrue(host.current() == main && !main.isFinishing());
  }

  @Test
  public void loginScreenLinksOpenSignUpAndDebuggerInformation() throws Exception {
    launchLogin();
    host.tap("monacad_login_signup");
    assertTrue(host.pumpUntil(5000, () -> opened("https://evvanix.mobi/signup")));
    host.tap("monacad_login_debuggerinfo");
    assertTrue(host.pumpUntil(5000, () -> host.current() instanceof DebuggerInformationActivity));
    assertTrue(host.pumpUntil(5000, () -> host.texts().contains(host.app.getPackageName())));
  }

  private void launchLogin() {
    host.launch(host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName()));
  }

  private boolean opened(String url) {
    for (Intent intent : host.external) {
      // String.valueOf turns missing data into "null", so such intents never match.
      if (Intent.ACTION_VIEW.equals(intent.getAction()) && url.equals(String.valueOf(intent.getData()))) {
        return true;
      }
    }
    return false;
  }

  /** The overlay settings screen the app asked the system for (the last one). */
  private Intent overlayRequest() {
    // Each sign-in asks again and host.external keeps the earlier intents.
    Intent last = null;
    for (Intent intent : host.external) {
      if (Settings.ACTION_MANAGE_OVERLAY_PERMISSION.equals(intent.getAction())) {
        last = intent;
      }
    }
    assertTrue("overlay permission not asked", last != null);
    assertEquals("package:" + host.app.getPackageName(), String.valueOf(last.getData()));
    return last;
  }

  /** The user leaves the settings screen: the system hands the result back to the asking activity. */
  private void comeBack(Activity activity, Intent request) {
    shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
  }

  /** The event streams the cloud stand-in holds open (its admin path pushes a keepalive to each). */
  private static int openStreams() throws Exception {
    // The answer starts with the stream count: "2 stream(s)" gives 2.
    return Integer.parseInt(fetch("https://ide.evvanix.mobi/standin/push?action=keepalive", null).split(" ")[0]);
  }

  /** Asks the cloud stand-in for the project list with this API token; returns the answer. */
  private static String projectList(String apiToken) throws Exception {
    return fetch("https://ide.evvanix.mobi/api/user/projects", "api_token=" + apiToken + "&type=active");
  }

  /** GET, or POST of the form when given. */
  private static String fetch(String url, String form) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
    if (form != null) {
      // With output on, HttpURLConnection sends a POST.
      c.setDoOutput(true);
      try (OutputStream out = c.getOutputStream()) {
        out.write(form.getBytes(StandardCharsets.UTF_8));
      }
    }
    // An error status makes getInputStream throw, so only successful answers are read. "\A" takes
    // the whole body as one token; an empty body gives "".
    try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
      return s.useDelimiter("\\A").hasNext() ? s.next() : "";
    }
  }
}
