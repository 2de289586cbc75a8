/*
 * Stand-in for the phone that hosts the app, over Robolectric: it starts activities as the system does,
 * runs the main looper while the app's own threads work, brings up the activities that the app starts
 * (and finishes), and lets a person or a test type, tap, drag, hold, press Back and read what the screen
 * shows, and answer the app's permission requests. The phone has mounted external storage and a media store (Media).
 */
package standin;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

public class Host {

  public final Application app = RuntimeEnvironment.getApplication();
  /** Intents for screens outside the app (web pages, settings, the package installer). */
  public final List<Intent> external = new ArrayList<>();
  private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
  private Bitmap frame;
  /** Activities started for a result, with their request codes. */
  private final Map<Activity, Integer> requestCodes = new HashMap<>();
  /** The phone's media store. */
  public final Media media = Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);

  public Host() {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // View animations run as the phone runs them, in the frames the screen draws, and tell their view when they
    // start and end (the pull-to-refresh spinner refreshes when its animation ends).
    ShadowView.setUseRealViewAnimations(true);
  }

  /** The phone is on a Wi-Fi network (Robolectric's default network is mobile data). */
  public Host onWifi() {
    ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    return this;
  }

  public Activity launch(Intent intent) {
    if (intent.getComponent() == null) {
      ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
      // An intent that no activity of the app handles is only recorded and nothing opens, unlike
      // Android, which starts the matching activity of the other app.
      if (info == null || !app.getPackageName().equals(info.activityInfo.packageName)) {
        external.add(intent);
        System.out.println("opened outside the app: " + intent);
        return current();
      }
      intent.setClassName(app, info.activityInfo.name);
    }
    ActivityController<? extends Activity> top = stack.peek();
    if (top != null) {
      top.pause();
    }
    try {
      Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
      // Every start builds and pushes a new activity, and intent flags and launch modes such as
      // single top or clear top are not read here, unlike Android, which may reuse or clear
      // activities already on the stack.
      ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
      stack.push(controller);
      if (top != null) {
        top.stop();
      }
      return controller.get();
    } catch (ClassNotFoundException e) {
      throw new IllegalStateException(e);
    }
  }

  public Activity current() {
    return stack.isEmpty() ? null : stack.peek().get();
  }

  /** Runs the main looper for the given time, starting the activities the app asks for. */
  public void pump(long millis) {
    pumpUntil(millis, () -> false);
  }

  /** Runs the main looper until the condition holds or the time is up; returns the condition. The phone's clock
   * keeps pace with the real one, so delayed posts run when due, and the screen draws frames, which move animations
   * on (a drawer sliding open). */
  public boolean pumpUntil(long millis, Callable<Boolean> condition) {
    long last = System.currentTimeMillis();
    long end = last + millis;
    try {
      while (true) {
        long now = System.currentTimeMillis();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
        last = now;
        for (View root : windows()) {
          if (root.getWidth() > 0 && root.getHeight() > 0) {
            // The frame's time, which view animations (the pull-to-refresh spinner) run on.
            ReflectionHelpers.setField(ReflectionHelpers.getField(root, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
            root.draw(new Canvas(frame(root.getWidth(), root.getHeight())));
          }
        }
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
          int code = requestCode(next);
          Activity top = current();
          Activity started = launch(next);
          if (code >= 0 && started != top) {
            requestCodes.put(started, code);
          }
        }
        while (!stack.isEmpty() && stack.peek().get().isFinishing()) {
          Activity done = stack.pop().pause().stop().destroy().get();
          if (!stack.isEmpty()) {
            // As the system does: the result goes back to the caller before it resumes.
            stack.peek().restart();
            if (requestCodes.remove(done) != null) {
              shadowOf(stack.peek().get()).receiveResult(done.getIntent(), shadowOf(done).getResultCode(),
                  shadowOf(done).getResultIntent());
            }
            stack.peek().resume();
          }
        }
        if (condition.call()) {
          return true;
        }
        if (System.currentTimeMillis() > end) {
          return false;
        }
        Thread.sleep(20);
      }
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  /** The request code the intent was started with; -1 when no result was asked for. */
  private static int requestCode(Intent intent) {
    Object target = ReflectionHelpers.callInstanceMethod(shadowOf(ShadowInstrumentation.getInstrumentation()),
        "getTargetAndRequestCodeForIntent", ReflectionHelpers.ClassParameter.from(Intent.class, intent));
    return ReflectionHelpers.getField(target, "requestCode");
  }

  private Bitmap frame(int width, int height) {
    if (frame == null || frame.getWidth() < width || frame.getHeight() < height) {
      frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }
    return frame;
  }

  /** The root views of every window on the screen, bottom first (activities, dialogs, overlays). */
  public List<View> windows() {
    Object global = ReflectionHelpers.callStaticMethod(
        ReflectionHelpers.loadClass(getClass().getClassLoader(), "android.view.WindowManagerGlobal"), "getInstance");
    List<View> views = new ArrayList<>(ReflectionHelpers.<List<View>>getField(global, "mViews"));
    for (ActivityController<? extends Activity> covered : stack) {
      if (covered != stack.peek()) {
        views.remove(covered.get().getWindow().getDecorView());
      }
    }
    views.removeIf(v -> !v.isShown());
    return views;
  }

  /** Finds a view by its id name (e.g. monacad_login_login_button), topmost window first; a view inside another
   * is named after it (monacad_option_show_memory/monacad_ttv_button). */
  public View find(String idName) {
    List<View> roots = windows();
    for (String name : idName.split("/")) {
      int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
      View found = null;
      for (int i = roots.size() - 1; i >= 0 && id != 0 && found == null; i--) {
        found = roots.get(i).findViewById(id);
      }
      if (found == null) {
        return null;
      }
      roots = Collections.singletonList(found);
    }
    return roots.get(0);
  }

  public void type(String idName, String text) {
    ((TextView) find(idName)).setText(text);
  }

  /** Taps a view given by id name, or the topmost view showing that text (a list row, a button); a clickable view
   * inside a row (e.g. its info button) gets the tap itself. */
  public void tap(String target) {
    View view = view(target);
    for (View v = view; !v.isClickable() && v.getParent() instanceof View; v = (View) v.getParent()) {
      if (v.getParent() instanceof AdapterView) {
        AdapterView<?> list = (AdapterView<?>) v.getParent();
        int position = list.getPositionForView(v);
        list.performItemClick(v, position, list.getItemIdAtPosition(position));
        return;
      }
    }
    while (!view.isClickable() && view.getParent() instanceof View) {
      view = (View) view.getParent();
    }
    // A finger pressed and lifted on the middle of the view; its click follows from its own touch handling.
    int[] screen = new int[2];
    view.getLocationOnScreen(screen);
    float x = view.getWidth() / 2f;
    float y = view.getHeight() / 2f;
    long time = SystemClock.uptimeMillis();
    for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
      touch(view, time, action, screen[0] + x, screen[1] + y);
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** A finger put down on the view (by id name or text) at the first point, in pixels from its top left, moved
   * through each next point and lifted at the last. The touches go through the root view of the view's window at
   * screen coordinates, so a parent that takes over a drag sees it as on a phone. */
  public void drag(String target, float... path) {
    touch(view(target), 0, path);
  }

  /** The same as drag, but the finger rests on the first point past the system's long-press time first. */
  public void hold(String target, float... path) {
    touch(view(target), ViewConfiguration.getLongPressTimeout() + 100, path);
  }

  private void touch(View view, long rest, float... path) {
    int[] origin = new int[2];
    view.getLocationOnScreen(origin);
    View root = view.getRootView();
    long down = SystemClock.uptimeMillis();
    touch(root, down, MotionEvent.ACTION_DOWN, origin[0] + path[0], origin[1] + path[1]);
    pump(rest);
    for (int i = 2; i < path.length; i += 2) {
      // The finger passes every point on its way, as the screen reports it: a move for each 10 pixels or less.
      int steps = (int) Math.ceil(Math.hypot(path[i] - path[i - 2], path[i + 1] - path[i - 1]) / 10);
      for (int step = 1; step <= steps; step++) {
        touch(root, down, MotionEvent.ACTION_MOVE, origin[0] + path[i - 2] + (path[i] - path[i - 2]) * step / steps,
            origin[1] + path[i - 1] + (path[i + 1] - path[i - 1]) * step / steps);
        pump(0);
      }
    }
    touch(root, down, MotionEvent.ACTION_UP, origin[0] + path[path.length - 2], origin[1] + path[path.length - 1]);
    pump(20);
  }

  /** One touch event at screen coordinates, given to the view (a window's root view for a drag) where it is now. */
  private static void touch(View view, long down, int action, float x, float y) {
    int[] origin = new int[2];
    view.getLocationOnScreen(origin);
    MotionEvent touch = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
    touch.offsetLocation(-origin[0], -origin[1]);
    view.dispatchTouchEvent(touch);
    touch.recycle();
  }

  /** The phone's Back key, pressed and released on the window that takes keys: the topmost one that is focusable. */
  public void back() {
    View focused = null;
    for (View root : windows()) {
      if ((((WindowManager.LayoutParams) root.getLayoutParams()).flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0) {
        focused = root;
      }
    }
    long time = SystemClock.uptimeMillis();
    for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
      focused.dispatchKeyEvent(new KeyEvent(time, SystemClock.uptimeMillis(), action, KeyEvent.KEYCODE_BACK, 0));
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** The phone turned to "land" or "port": the top screen gets the new configuration and, unless it handles that
   * itself, is made again from its saved state. */
  public void rotate(String orientation) {
    RuntimeEnvironment.setQualifiers("+" + orientation);
    // Only the top activity goes through the configuration change, unlike Android, where the
    // activities below it are also remade with the new configuration when they come back to the
    // front.
    stack.peek().configurationChange().visible();
    pump(100);
  }

  /** The view given by id name, or the topmost view showing that text. */
  private View view(String target) {
    View view = find(target);
    if (view == null) {
      List<View> roots = windows();
      for (int i = roots.size() - 1; i >= 0 && view == null; i--) {
        view = withText(roots.get(i), target);
      }
    }
    if (view == null) {
      throw new IllegalArgumentException("no view: " + target);
    }
    return view;
  }

  /** Answers the app's last permission request as the person does in the system's dialog: allowed or denied. */
  public void answerPermissions(boolean allowed) {
    pump(0);
    Intent request = null;
    for (Intent intent : external) {
      if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
        request = intent;
      }
    }
    if (request == null) {
      throw new IllegalStateException("no permission request to answer");
    }
    external.remove(request);
    String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
    int[] results = new int[names.length];
    // Every permission in the request gets the same answer here, unlike the system dialog, where
    // each one is allowed or denied on its own.
    Arrays.fill(results, allowed ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
    if (allowed) {
      shadowOf(app).grantPermissions(names);
    } else {
      shadowOf(app).denyPermissions(names);
    }
    shadowOf(current()).receiveResult(request, Activity.RESULT_OK, new Intent()
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    pump(100);
  }

  private View withText(View view, String text) {
    if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
      return view;
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        View found = withText(((ViewGroup) view).getChildAt(i), text);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  /** Every text the screen shows, window by window, and the latest toast. */
  public List<String> texts() {
    List<String> texts = new ArrayList<>();
    for (View root : windows()) {
      collect(root, texts);
    }
    if (ShadowToast.getTextOfLatestToast() != null) {
      texts.add("toast: " + ShadowToast.getTextOfLatestToast());
    }
    return texts;
  }

  private void collect(View view, List<String> texts) {
    if (!view.isShown()) {
      return;
    }
    if (view instanceof TextView) {
      CharSequence text = ((TextView) view).getText();
      if (text.length() == 0) {
        text = ((TextView) view).getHint();
      }
      if (text != null && text.length() > 0) {
        texts.add(text.toString());
      }
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        collect(((ViewGroup) view).getChildAt(i), texts);
      }
    }
  }

  /** Draws the topmost window into a PNG file. */
  public void screenshot(File file) throws Exception {
    List<View> roots = windows();
    View root = roots.get(roots.size() - 1);
    Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap));
    file.getParentFile().mkdirs();
    try (FileOutputStream out = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
  }
}
