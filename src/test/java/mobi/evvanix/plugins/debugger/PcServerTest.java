package mobi.evvanix.plugins.debugger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;

import java.io.File;

import mobi.evvanix.plugins.debugger.activity.LoginActivity;
import mobi.evvanix.plugins.debugger.activity.MainActivity;
import mobi.evvanix.plugins.debugger.activity.debug.LocalDebugActivity;
import standin.CloudServer;
import standin.PcServer;

/** PC servers found, paired, added by hand, listed, unpaired, lost, and signed in to by link. */
public class PcServerTest extends JobTestBase {

  private static final String ROW = "|Stand-in PC|127.0.0.2 : 8001";

  private String screen() {
    return String.join("|", host.texts());
  }

  private void await(String text) {
    assertTrue("not shown: " + text + "\n" + screen(), host.pumpUntil(15000, () -> screen().contains(text)));
  }

  private void awaitGone(String text, long millis) {
    assertTrue("still shown: " + text + "\n" + screen(), host.pumpUntil(millis, () -> !screen().contains(text)));
  }

  /** The "pair new" button's dialog, filled in and confirmed. */
  private void addByHand(String ip, String port) {
    host.tap("monacad_local_server_pair_new_button");
    assertTrue(host.pumpUntil(3000, () -> host.find("monacad_local_server_add_ip_address") != null));
    host.type("monacad_local_server_add_ip_address", ip);
    host.type("monacad_local_server_add_port", port);
    host.tap("Pair");
    assertTrue(host.pumpUntil(3000, () -> host.find("monacad_local_server_add_ip_address") == null));
  }

  /** Signs out through the app, which forgets its servers, so that no test sees another's. */
  @After
  public void signOut() {
    if (host.current() instanceof MainActivity) {
      host.tap("Log out");
      host.pumpUntil(5000, () -> host.current() instanceof LoginActivity);
    }
  }

  @Test
  public void foundServerIsPairedComesOnlineWithItsProjectsAndIsUnpairedFromItsDetail() throws Exception {
    project(pcDir, "p1", "{\"name\":\"Pc Project\"}", "www/index.html", "<html></html>");
    MainActivity main = signIn();

    await("Computer found|Stand-in PC\n(127.0.0.2:8001)");
    host.tap("Pair");
    await("Connected to a local computer.\nStand-in PC (127.0.0.2:8001)");
    await("Pc Project");

    // a synced project leaves files of this server on the phone
    File files = new File(host.app.getFilesDir(), "projects/local/standin-pc");
    host.tap("Pc Project");
    assertTrue(host.pumpUntil(15000, () -> host.current() instanceof LocalDebugActivity));
    assertTrue(new File(files, "p1/www/index.html").isFile());
    host.back();
    assertTrue(host.pumpUntil(5000, () -> host.current() == main));

    host.tap("id_monacad_nav_menu_local_computers");
    await("Paired computers" + ROW);
    assertEquals(View.VISIBLE, host.find("monacad_local_server_serving_image").getVisibility()); // online
    assertFalse(screen().contains("Computer found")); // offered the first time only, though seen every 2 s
    host.tap("monacad_local_server_detail_info");
    await("Name|Stand-in PC|IP address|127.0.0.2|Port|8001|Status|Paired|OS|" + System.getProperty("os.name"));
    host.tap("Unpair");
    await("Unpair this computer?");
    host.tap("OK");
    await("The computer was unpaired.\nStand-in PC (127.0.0.2:8001)");
    await("Available computers" + ROW);
    assertTrue(host.pumpUntil(5000, () -> !files.exists()));
    host.tap("id_monacad_nav_menu_local_projects");
    await("There are no local projects yet.");
  }

  @Test
  public void addByHandRefusesBadInputAddsPairsAndRetriesAFailedPairing() throws Exception {
    pc.setUserId("someone-else"); // the stand-in does not answer this user's searches
    signIn();
    host.tap("id_monacad_nav_menu_local_computers");
    await("Pair a new computer");

    addByHand("", "8001");
    await("toast: Please enter an IP address and a port.");
    addByHand("127.0.0.300", "8001");
    await("toast: Invalid IP address.\n(127.0.0.300:8001)");
    addByHand("127.0.0.2", "70000");
    await("toast: Invalid IP address.\n(127.0.0.2:70000)");

    // nothing listens on 8009: the server is added, but pairing with it fails
    addByHand("127.0.0.2", "8009");
    await("Computer found|Computer 1\n(127.0.0.2:8009)");
    host.tap("Dismiss");
    await("Available computers|Computer 1|127.0.0.2 : 8009");
    host.tap("Computer 1");
    await("Pairing failed|Computer 1\n(127.0.0.2:8009)|Dismiss|Try again");
    host.tap("Dismiss");
    awaitGone("Pairing failed", 3000);
    addByHand("127.0.0.2", "8009"); // a known available server: pairing starts at once
    await("Pairing failed|Computer 1\n(127.0.0.2:8009)");
    host.tap("Dismiss");

    addByHand("127.0.0.2", "8001");
    await("Computer found|Computer 2\n(127.0.0.2:8001)");
    host.tap("Pair");
    await("Connected to a local computer.\nComputer 2 (127.0.0.2:8001)");
    await("Paired computers|Computer 2|127.0.0.2 : 8001");
    addByHand("127.0.0.2", "8001");
    await("toast: This computer is already paired.");
  }

  @Test
  public void serverGoingAwayComingBackUnknowingAndLeavingUnpaired() throws Exception {
    project(pcDir, "p1", "{\"name\":\"Pc Project\"}", "www/index.html", "<html></html>");
    signIn();
    await("Computer found");
    host.tap("Pair");
    await("Pc Project");

    pc.stop(); // the PC goes away: offline, and its projects are removed
    await("Disconnected from the local computer.\nStand-in PC (127.0.0.2:8001)");
    awaitGone("Pc Project", 3000);

    pc = new PcServer(pcDir, cloud); // it comes back, not knowing this phone: 401 unpairs it
    pc.setUserId(CloudServer.userIdOf(EMAIL));
    pc.start();
    await("The computer was unpaired.\nStand-in PC (127.0.0.2:8001)");
    host.tap("id_monacad_nav_menu_local_computers");
    await("Available computers" + ROW);

    pc.stop(); // an unpaired server not seen for the alive time (10 s) is dropped
    awaitGone(ROW, 15000);
  }

  @Test
  public void signInLinkWithAWrongPortIsCorrectedThenPairsWithoutACloudAccount() throws Exception {
    project(pcDir, "p1", "{\"name\":\"Pc Project\"}", "www/index.html", "<html></html>");
    String link = pc.loginLink().replace("port=8001", "port=8009");
    host.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));

    await("Quit|Log in");
    assertEquals("127.0.0.2", ((TextView) host.find("monacad_local_login_ip_address")).getText().toString());
    assertEquals("8009", ((TextView) host.find("monacad_local_login_port")).getText().toString());
    host.type("monacad_local_login_port", "80o1");
    host.tap("Log in");
    await("toast: Invalid IP address or port.");
    host.type("monacad_local_login_port", "8001");
    host.tap("Log in");

    assertTrue(host.pumpUntil(10000, () -> host.current() instanceof MainActivity));
    await("Local projects|Pc Project|Stand-in PC  127.0.0.2:8001"); // paired, online, its projects listed
    assertTrue(screen().contains(CloudServer.userIdOf(EMAIL))); // the PC's user, not a cloud account
    assertFalse(screen().contains("Connected to the cloud."));
    host.tap("id_monacad_nav_menu_local_computers");
    await("Paired computers" + ROW);
  }
}
