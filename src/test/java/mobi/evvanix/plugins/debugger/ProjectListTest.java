package mobi.evvanix.plugins.debugger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.List;

import javax.imageio.ImageIO;

import mobi.evvanix.plugins.debugger.activity.LoginActivity;
import mobi.evvanix.plugins.debugger.activity.MainActivity;
import mobi.evvanix.plugins.debugger.activity.debug.CloudDebugActivity;
import mobi.evvanix.plugins.debugger.file.CacheFileManager;
import standin.CloudServer;

/**
 * The project lists, their icons, the project detail and its star. The app's singletons
 * outlive a test method: each method signs out at its end, and the one that ends signed out by the
 * app (two token sign-ins race there, one may still be queued) runs last.
 */
@Config(qualifiers = "w480dp-h1600dp")
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProjectListTest extends JobTestBase {

  @Test
  public void listsShowPcAndCloudProjectsWithIconsAndStarFlipsOnTheService() throws Exception {
    HttpServer owner = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    owner.createContext("/ann.png", ex -> {
      byte[] png = png(40);
      ex.sendResponseHeaders(200, png.length);
      ex.getResponseBody().write(png);
      ex.close();
    });
    owner.start();
    try {
      File projects = new File(cloudDir, "projects");
      project(projects, "alpha", "{\"name\":\"Alpha\",\"createdAt\":\"2024-01-02 03:04:05\",\"modifiedAt\":\"2024-02-03 04:05:06\","
          + "\"ownerName\":\"Ann\",\"ownerIcon\":\"http://127.0.0.1:" + owner.getAddress().getPort() + "/ann.png\"}",
          "www/index.html", "a");
      Files.write(new File(projects, "alpha/icon.png").toPath(), png(30));
      project(projects, "beta", "{\"name\":\"Beta\",\"starred\":true,\"cordovaVersion\":\"9.1.0\"}", "www/index.html", "b"); // the service draws a 72 px icon
      project(pcDir, "pcone", "{\"name\":\"PC One\"}", "www/index.html", "p");

      pc.setUserId("someone-else");
      signIn();
      assertTrue(host.pumpUntil(10000, () -> row("Beta") != null));
      // "All projects": the PC server, found once the app is up, is paired; its projects come first.
      pc.setUserId(CloudServer.userIdOf(EMAIL));
      assertTrue(host.pumpUntil(10000, () -> host.texts().contains("Pair")));
      host.tap("Pair");
      assertTrue(host.pumpUntil(10000, () -> host.texts().contains("PC One")));
      assertTrue(host.pumpUntil(10000, () -> iconWidth("Alpha") == 30 && iconWidth("Beta") == 72));
      List<String> all = host.texts();
      assertTrue(all.toString(), all.indexOf("PC One") < all.indexOf("Alpha") && all.indexOf("Alpha") < all.indexOf("Beta"));
      // (the cache keeps the files folder of the test that first used it: the app's singletons outlive a test)
      File icons = new File(CacheFileManager.getInstance(host.app).getAbsolutePath("project_icons"));
      assertTrue(icons.getPath().endsWith("/files/cache/project_icons"));
      assertTrue(new File(icons, "alpha").isFile() && new File(icons, "beta").isFile());
      assertFalse(row("Alpha").findViewById(id("monacad_star_button")).isShown());
      assertTrue(row("Beta").findViewById(id("monacad_star_button")).isShown());
      assertEquals("Not synced yet", text(row("Alpha"), "monacad_project_sync_timestamp"));
      assertEquals("Ann", text(row("Alpha"), "monacad_shared_by"));
      assertTrue(host.pumpUntil(5000, () -> drawable(row("Alpha"), "monacad_shared_by_icon") != null)); // by ImageFetcher

      host.tap("id_monacad_nav_menu_local_projects");
      assertTrue(host.pumpUntil(5000, () -> host.texts().contains("PC One") && !host.texts().contains("Alpha")));

      host.tap("id_monacad_nav_menu_cloud_projects");
      assertTrue(host.pumpUntil(5000, () -> host.texts().contains("Beta") && !host.texts().contains("PC One")));
      assertTrue(host.pumpUntil(5000, () -> iconWidth("Alpha") == 30));

      // The info button opens the detail in the right drawer; Star tells the service.
      row("Alpha").findViewById(id("monacad_project_info_button")).performClick();
      assertTrue(host.pumpUntil(5000, () -> host.find("monacad_project_detail_name") != null));
      View drawer = host.find("monacad_right_drawer_frame");
      String date = android.text.format.DateFormat.getDateFormat(host.app)
          .format(new SimpleDateFormat("yyyy-MM-dd").parse("2024-02-03"));
      assertEquals("Alpha", text(drawer, "monacad_project_detail_name"));
      assertEquals(date, text(drawer, "monacad_project_detail_modified_at_date"));
      assertFalse("-".equals(text(drawer, "monacad_project_detail_create_at_date")));
      assertEquals("Star", text(drawer, "monacad_project_detail_star_text"));
      assertEquals("Run project", text(drawer, "monacad_project_detail_launch"));
      assertEquals("Install debug build", text(drawer, "monacad_project_detail_install_text"));
      assertTrue(host.pumpUntil(5000, () -> drawable(drawer, "monacad_project_detail_icon") != null));
      host.tap("monacad_project_detail_star_button");
      assertEquals("Unstar", text(drawer, "monacad_project_detail_star_text"));
      assertEquals(View.VISIBLE, drawer.findViewById(id("monacad_project_detail_icon_star")).getVisibility());
      assertTrue(host.pumpUntil(5000, () -> fields("alpha").contains("\"starred\": true")));
      closeDetail();
      refresh();
      assertTrue(host.pumpUntil(5000, () -> row("Alpha") != null && row("Alpha").findViewById(id("monacad_star_button")).isShown()));

      // A run (tap, sync, debug screen, back) records the sync time that the row shows.
      host.tap("Beta");
      assertTrue(host.pumpUntil(15000, () -> host.current() instanceof CloudDebugActivity));
      host.back();
      assertTrue(host.pumpUntil(5000, () -> host.current() instanceof MainActivity));
      host.pump(1100); // the row counts whole seconds since the sync
      refresh();
      assertTrue(host.pumpUntil(5000, () -> row("Beta") != null
          && text(row("Beta"), "monacad_project_sync_timestamp").matches("\\d+ seconds? ago")));
    } finally {
      owner.stop(0);
    }
  }

  @Test
  public void offlineOrUnreachableTheCachedListStaysAndStarReportsIt() throws Exception {
    pc.setUserId("someone-else"); // no PC server answers
    project(new File(cloudDir, "projects"), "alpha", "{\"name\":\"Alpha\"}", "www/index.html", "a");
    signIn();
    assertTrue(host.pumpUntil(10000, () -> row("Alpha") != null));
    ConnectivityManager manager = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
    shadowOf(manager).setActiveNetworkInfo(null);
    refresh();
    assertToast("No network connection is available.");
    assertFalse(((SwipeRefreshLayout) host.find("monacad_main_swip")).isRefreshing());
    assertTrue(host.pumpUntil(3000, () -> row("Alpha") != null));
    host.tap("id_monacad_nav_menu_cloud_projects"); // a new list offline shows the cached projects too
    assertToast("No network connection is available.");
    assertTrue(row("Alpha") != null);
    row("Alpha").findViewById(id("monacad_project_info_button")).performClick();
    assertTrue(host.pumpUntil(5000, () -> host.find("monacad_project_detail_name") != null));
    host.tap("monacad_project_detail_star_button");
    assertToast("No network connection is available.");
    assertEquals("Star", text(host.find("monacad_right_drawer_frame"), "monacad_project_detail_star_text"));

    host.onWifi();
    cloud.stop(); // the service does not answer
    host.tap("monacad_project_detail_star_button");
    assertToast("Code:403 Reason:The connection was refused.");
    assertFalse(fields("alpha").contains("starred"));
    closeDetail();
    refresh();
    assertToast("Could not get the cloud projects.");
    assertTrue(host.texts().toString(), host.pumpUntil(3000, () -> row("Alpha") != null));
  }

  @Test
  public void emptyListsShowTheirPlaceholdersWithSetupLinks() throws Exception {
    pc.setUserId("someone-else"); // no PC server answers
    signIn();
    assertTrue(host.pumpUntil(10000, () -> host.texts().contains("There are no projects yet.")));
    host.tap("How to set up cloud projects");
    host.pump(100);
    assertEquals("https://evvanix.mobi/docs/cloud-project", host.external.get(host.external.size() - 1).getData().toString());
    host.tap("id_monacad_nav_menu_cloud_projects");
    assertTrue(host.pumpUntil(5000, () -> host.texts().contains("There are no cloud projects yet.")));
    host.tap("id_monacad_nav_menu_local_projects");
    assertTrue(host.pumpUntil(5000, () -> host.texts().contains("There are no local projects yet.")));
    host.tap("How to set up local projects");
    host.pump(100);
    assertEquals("https://evvanix.mobi/docs/local-project", host.external.get(host.external.size() - 1).getData().toString());
  }

  @Test
  public void tokenExpiredSignsInAgainAndReloadsUnlessRefused() throws Exception {
    pc.setUserId("someone-else");
    File projects = new File(cloudDir, "projects");
    project(projects, "alpha", "{\"name\":\"Alpha\"}", "www/index.html", "a");
    signIn();
    assertTrue(host.pumpUntil(10000, () -> row("Alpha") != null));
    project(projects, "beta", "{\"name\":\"Beta\"}", "www/index.html", "b");
    cloud.expireSessions(); // 401: the saved token signs in again and the list reloads
    refresh();
    assertTrue(host.pumpUntil(10000, () -> row("Beta") != null));
    cloud.expireSessions(); // 401, then the sign-in answers 503: the session is kept, the notice shown
    cloud.setNotice("Down for maintenance", "https://evvanix.mobi/status", false);
    refresh();
    assertTrue(host.pumpUntil(10000, () -> host.texts().contains("Down for maintenance")));
    assertTrue(host.current() instanceof MainActivity);
    cloud.setNotice(null, null, false);
    cloud.revokeLoginTokens(); // 401 and the token is refused: signed out
    refresh();
    assertTrue(host.pumpUntil(10000, () -> host.current() instanceof LoginActivity));
  }

  /** Signs out through the app, which clears its managers and streams for the next method. */
  @After
  public void signOut() {
    if (host.current() instanceof MainActivity) {
      host.tap("Log out");
      host.pumpUntil(5000, () -> host.current() instanceof LoginActivity);
    }
  }

  private void assertToast(String text) {
    assertTrue(text, host.pumpUntil(3000, () -> text.equals(ShadowToast.getTextOfLatestToast())));
    ShadowToast.reset();
  }

  // ---- helpers: what the screen shows, and the pull gesture

  /** A finger pulls the list down. */
  private void refresh() {
    host.drag("monacad_main_swip", 20, 20, 20, 300);
  }

  /** A tap beside the project detail, once it has slid open, closes it. */
  private void closeDetail() {
    DrawerLayout drawers = (DrawerLayout) host.find("monacad_app");
    assertTrue(host.pumpUntil(2000, () -> drawers.isDrawerOpen(Gravity.RIGHT)));
    host.drag("monacad_main_swip", 10, 20);
    assertTrue(host.pumpUntil(5000, () -> host.find("monacad_project_detail_name") == null));
  }

  private int id(String name) {
    return host.app.getResources().getIdentifier(name, "id", host.app.getPackageName());
  }

  /** The visible list row of the cloud project with this name, or null. */
  private View row(String name) {
    ListView list = (ListView) host.find("monacad_main_list");
    for (int i = 0; list != null && i < list.getChildCount(); i++) {
      View label = list.getChildAt(i).findViewById(id("monacad_project_name"));
      if (label != null && name.contentEquals(((TextView) label).getText())) {
        return list.getChildAt(i);
      }
    }
    return null;
  }

  private String text(View root, String idName) {
    return ((TextView) root.findViewById(id(idName))).getText().toString();
  }

  private Drawable drawable(View root, String idName) {
    return ((ImageView) root.findViewById(id(idName))).getDrawable();
  }

  private int iconWidth(String name) {
    View row = row(name);
    Drawable icon = row == null ? null : drawable(row, "monacad_project_icon");
    return icon instanceof BitmapDrawable ? ((BitmapDrawable) icon).getBitmap().getWidth() : -1;
  }

  private String fields(String projectId) throws Exception {
    return new String(Files.readAllBytes(new File(cloudDir, "projects/" + projectId + ".json").toPath()), StandardCharsets.UTF_8);
  }

  private static byte[] png(int size) throws java.io.IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB), "png", out);
    return out.toByteArray();
  }
}
