package mobi.evvanix.plugins.debugger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.ConsoleMessage.MessageLevel;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import mobi.evvanix.debugger.R;
import mobi.evvanix.plugins.debugger.activity.MainActivity;
import mobi.evvanix.plugins.debugger.activity.debug.CloudDebugActivity;
import mobi.evvanix.plugins.debugger.activity.menu.AppLogActivity;
import mobi.evvanix.plugins.debugger.activity.menu.ScreenShotEditorActivity;
import mobi.evvanix.plugins.debugger.log.CloudLogSender;
import standin.Media;

/** The debug menu's tools in a cloud project opened from the list: app log, log stream, screenshot, back, settings. */
@GraphicsMode(GraphicsMode.Mode.LEGACY) // the Robolectric native graphics have no Linux Arm build
public class DebugToolsTest extends JobTestBase {

  /**
   * This path, relative to the project, is also the url the log posts carry.
   */
  private static final String PAGE = "www/index.html";

  /** The settings live in a preference cache that outlasts a test method: back to their defaults. */
  @After
  public void settingsBack() {
    DebuggerConfig.setShowMemory(host.app, false);
    DebuggerConfig.setHideDebuggerMenu(host.app, false);
  }

  /** The cloud project that the tests open. */
  private void addProject() throws Exception {
    // LoadUrlTimeoutValue 1000 sets Cordova's page load timeout to one second, which the
    // screenshot test waits out.
    project(new File(cloudDir, "projects"), "t1",
        "{\"name\": \"Tools\", \"cordovaVersion\": \"9.1.0\", \"isTranspilable\": false,"
            + " \"createdAt\": \"2024-01-10 09:00:00\", \"modifiedAt\": \"2024-02-01 12:30:00\"}",
        "config.xml", "<?xml version='1.0' encoding='utf-8'?><widget id=\"t.tools\" version=\"1.0.0\""
            + " xmlns=\"http://www.w3.org/ns/widgets\"><name>Tools</name><content src=\"index.html\" />"
            + "<preference name=\"LoadUrlTimeoutValue\" value=\"1000\" /></widget>",
        PAGE, "<html><body><h1>Tools</h1></body></html>");
  }

  /** Signs in, taps the project in the list and waits for its debug screen. */
  private void openProject() throws Exception {
    addProject();
    // When the main screen is already on top, as after the settings steps, signing in is skipped.
    if (!(host.current() instanceof MainActivity)) {
      signIn();
    }
    assertTrue(host.pumpUntil(10000, () -> host.texts().contains("Tools")));
    host.tap("Tools");
    assertTrue(host.pumpUntil(15000, () -> host.current() instanceof CloudDebugActivity));
  }

  private WebView webView() {
    return webView(host.current());
  }

  /** As the WebView engine does: the loaded page logs a line to its console. */
  private void console(String message, int line, MessageLevel level) {
    WebView webView = webView();
    // The source URL is the last loaded file URL. The app reports it as the relative PAGE, as
    // checked further down.
    shadowOf(webView).getWebChromeClient().onConsoleMessage(
        new ConsoleMessage(message, shadowOf(webView).getLastLoadedUrl(), line, level));
    host.pump(50);
  }

  /** Taps the floating menu button, which fans out its items, and waits as a person does until they have. */
  private void expandMenu() {
    host.tap("monacad_debug_menu_evvanix");
    host.pump(300);
    assertTrue(host.find("monacad_debug_menu_button_applog").isShown());
  }

  private void menu(String item) {
    expandMenu();
    host.tap(item);
  }

  /** The drawable resource an image button shows. */
  private int icon(String id) {
    // This reads ImageView's private mResource field, the id last passed to setImageResource.
    return ReflectionHelpers.getField(host.find(id), "mResource");
  }

  /** Taps the arrow of the screen's toolbar. */
  private void toolbarBack(String toolbar) {
    find(host.find(toolbar), ImageButton.class).performClick();
  }

  @Test
  public void appLogListsTheConsoleAndTheCloudReceivesIt() throws Exception {
    openProject();
    // The memory figure is off by default.
    assertNull(host.find("monacad_memory_text"));
    int notice = R.drawable.monacad_debug_menu_evvanix_notice_selector;
    console("hello tools", 7, MessageLevel.LOG);
    console("careful", 8, MessageLevel.WARNING);
    // LOG and WARNING lines leave the menu icon as it was; only an ERROR sets the notice.
    assertNotEquals(notice, icon("monacad_debug_menu_evvanix"));
    console("broken thing", 9, MessageLevel.ERROR);
    assertEquals(notice, icon("monacad_debug_menu_evvanix"));
    assertEquals(R.drawable.monacad_debug_menu_log_notice_selector, icon("monacad_debug_menu_button_applog"));

    // Each line went to the service's debug log, with its level, line and page.
    assertTrue(host.pumpUntil(5000, () -> sentLogs().size() >= 3));
    JSONObject error = null;
    for (JSONObject log : sentLogs()) {
      if (log.getString("message").equals("broken thing")) {
        error = log;
      }
    }
    assertNotNull(error);
    assertEquals("error", error.getString("type"));
    assertEquals("javascript", error.getString("source"));
    assertEquals(9, error.getInt("line"));
    assertEquals(PAGE, error.getString("url"));

    // A long press and a drag toward the upper left move the menu button; a tap there opens the menu.
    View button = host.find("monacad_debug_menu_evvanix");
    int[] before = new int[2];
    button.getLocationOnScreen(before);
    host.hold("monacad_debug_menu_evvanix", 20, 20, -150, -150);
    int[] after = new int[2];
    button.getLocationOnScreen(after);
    // The drag was 150 px, and a move of over 40 px on both axes is accepted.
    assertTrue(after[0] < before[0] - 40 && after[1] < before[1] - 40);
    // This is a snapshot taken before the debug screen pauses, to compare after it resumes.
    Set<Thread> senders = senders();
    menu("monacad_debug_menu_button_applog");
    assertTrue(host.pumpUntil(5000, () -> host.current() instanceof AppLogActivity));
    ListView list = (ListView) host.find("monacad_app_log_listview");
    assertEquals(Color.BLACK, row(list, "hello tools").getCurrentTextColor());
    // LOG is black, WARNING orange and ERROR red.
    assertEquals(Color.rgb(255, 140, 0), row(list, "careful").getCurrentTextColor());
    assertEquals(Color.RED, row(list, "broken thing").getCurrentTextColor());
    // Each row shows the page and the line as "page: line".
    assertTrue(host.texts().contains(PAGE + ": 9"));

    host.tap("Clear");
    host.pump(50);
    assertFalse(host.texts().contains("hello tools"));
    assertEquals(0, list.getCount());

    toolbarBack("monacad_app_log_toolbar");
    assertTrue(host.pumpUntil(5000, () -> host.current() instanceof CloudDebugActivity));
    // Back on the debug screen the menu is closed and the notice is gone.
    assertFalse(host.find("monacad_debug_menu_button_applog").isShown());
    assertEquals(R.drawable.monacad_debug_menu_evvanix_selector, icon("monacad_debug_menu_evvanix"));
    assertEquals(R.drawable.monacad_debug_menu_log_selector, icon("monacad_debug_menu_button_applog"));
    host.pump(3500);
    assertTrue(host.find("monacad_debug_menu_evvanix").isShown());
    // The log sender paused with the screen has ended; the one started on resume took its place.
    assertEquals(senders.size(), senders().size());
  }

  @Test
  public void screenshotIsDrawnOnAndSavedThenBackLeavesToTheList() throws Exception {
    Media media = host.media;
    openProject();
    // The page loaded within Cordova's time (a second here), and it fills the screen.
    host.pump(1500);
    assertFalse(host.texts().contains("Application Error"));
    View frame = (View) webView().getParent();
    int width = frame.getWidth();
    int height = frame.getHeight();
    menu("monacad_debug_menu_button_shot");
    assertTrue(host.pumpUntil(5000, () -> host.current() instanceof ScreenShotEditorActivity));
    View image = host.find("monacad_screenshot_image_view");
    Bitmap shot = ((BitmapDrawable) ((ImageView) image).getDrawable()).getBitmap();
    // The screenshot has the size of the web view's parent frame.
    assertEquals(width + "x" + height, shot.getWidth() + "x" + shot.getHeight());

    // Drawing, the colours and undo come with the edit toggle.
    assertFalse(host.find("monacad_screenshot_undo").isShown());
    assertFalse(host.find("monacad_screenshot_color_selector").isShown());
    host.drag("monacad_screenshot_image_view", 10, 10, 30, 30);
    // Without the edit toggle, dragging draws nothing.
    assertEquals(0, strokes(image).size());
    host.tap("monacad_screenshot_edit_toggle");
    assertTrue(host.find("monacad_screenshot_undo").isShown());
    // One tap gives black for the next stroke; two more taps give blue, as the assertion below
    // expects.
    host.tap("monacad_screenshot_color_selector");
    host.drag("monacad_screenshot_image_view", 10, 10, 30, 30, 60, 60);
    host.tap("monacad_screenshot_color_selector");
    host.tap("monacad_screenshot_color_selector");
    host.drag("monacad_screenshot_image_view", 60, 10, 10, 60);
    int black = host.app.getResources().getColor(R.color.monacad_screenshot_paint_black);
    int blue = host.app.getResources().getColor(R.color.monacad_screenshot_paint_blue);
    assertEquals(Arrays.asList(black, blue), strokes(image));
    host.tap("monacad_screenshot_undo");
    assertEquals(Arrays.asList(black), strokes(image));
    // Undo while the finger is down drops that stroke too; the finger moving on starts a new one in the colour chosen.
    image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
    host.tap("monacad_screenshot_undo");
    image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 40, 40, 0));
    image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 40, 40, 0));
    // That undo also removed the finished black stroke. Only the stroke begun by the move is left.
    assertEquals(Arrays.asList(blue), strokes(image));

    // Save asks for storage; refused, nothing is stored; allowed, the PNG goes to the media store.
    host.tap("Save");
    host.answerPermissions(false);
    // With the permission refused, nothing reaches the media store.
    assertTrue(media.images.isEmpty());
    host.tap("Save");
    host.answerPermissions(true);
    assertTrue(host.pumpUntil(5000, () -> !media.images.isEmpty()
        && ShadowToast.showedToast(media.images.get(0).toString())));
    File png = media.file(media.images.get(0));
    byte[] head = Arrays.copyOf(Files.readAllBytes(png.toPath()), 4);
    // A PNG file starts with 0x89 followed by "PNG".
    assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, head);
    BitmapFactory.Options size = new BitmapFactory.Options();
    // Only the bounds are decoded, which is enough to compare the size.
    size.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(png.getPath(), size);
    assertEquals(width + "x" + height, size.outWidth + "x" + size.outHeight);

    host.back();
    assertTrue(host.pumpUntil(5000, () -> host.current() instanceof CloudDebugActivity));
    menu("monacad_debug_menu_button_back");
    assertTrue(host.pumpUntil(5000, () -> host.current() instanceof MainActivity && host.texts().contains("Tools")));
  }

  @Test
  public void settingsShowMemoryAndHideTheMenuAndAFailedLogPostIsToldOf() throws Exception {
    // In the list before the list is loaded again.
    addProject();
    signIn();
    host.tap("id_monacad_nav_menu_debugger_settings");
    host.pump(100);
    // Both settings are turned on before the project is opened.
    host.tap("monacad_option_show_memory/monacad_ttv_button");
    host.tap("monacad_option_hide_debugger_menu/monacad_ttv_button");
    host.tap("id_monacad_nav_menu_all_projects");
    openProject();
    // The figure is this process's memory in use, in megabytes.
    assertTrue(host.pumpUntil(5000, () -> host.find("monacad_memory_text") != null
        && ((TextView) host.find("monacad_memory_text")).getText().toString().matches("[1-9][0-9]*\\.[0-9]")));
    assertTrue(host.find("monacad_memory_text").isShown());
    assertTrue(host.find("monacad_debug_menu_evvanix").isShown());
    // With the hide setting on, the menu button hides itself shortly after showing.
    assertTrue(host.pumpUntil(5000, () -> !host.find("monacad_debug_menu_evvanix").isShown()));

    // The session has run out: the post of the next console line fails and the app says so.
    cloud.expireSessions();
    console("lost line", 3, MessageLevel.LOG);
    // The expired session makes the log post fail.
    assertTrue(host.pumpUntil(5000, () -> ShadowToast.showedToast("Error while sending log.")));
  }

  /** The live threads that run a cloud log sender. */
  private static Set<Thread> senders() {
    return Thread.getAllStackTraces().entrySet().stream()
        .filter(e -> Arrays.stream(e.getValue()).anyMatch(f -> f.getClassName().startsWith(CloudLogSender.class.getName())))
        .map(Map.Entry::getKey).collect(Collectors.toSet());
  }

  /** The colours of the strokes the image view shows. */
  private static List<Integer> strokes(View image) {
    // The bitmap is only a target for drawing. The legacy canvas records the paths drawn.
    Canvas canvas = new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
    image.draw(canvas);
    ShadowLegacyCanvas drawn = Shadow.extract(canvas);
    List<Integer> colours = new ArrayList<>();
    for (int i = 0; i < drawn.getPathPaintHistoryCount(); i++) {
      // There is one colour per drawn path, in drawing order.
      colours.add(drawn.getDrawnPathPaint(i).getColor());
    }
    return colours;
  }

  /** The message text of the list row that shows the message. */
  private static TextView row(ListView list, String message) {
    for (int i = 0; i < list.getChildCount(); i++) {
      // Only the rows laid out as children are searched.
      TextView text = list.getChildAt(i).findViewById(R.id.monacad_app_log_message);
      if (message.equals(text.getText().toString())) {
        return text;
      }
    }
    throw new AssertionError("no row " + message);
  }

  /** Every log line the service received for the project. */
  private List<JSONObject> sentLogs() throws Exception {
    List<JSONObject> lines = new ArrayList<>();
    for (String body : cloud.debugLogs()) {
      JSONObject post = new JSONObject(body);
      // Every post must belong to project t1.
      assertEquals("t1", post.getString("project_id"));
      JSONArray content = post.getJSONArray("content");
      for (int i = 0; i < content.length(); i++) {
        lines.add(content.getJSONObject(i));
      }
    }
    return lines;
  }
}
