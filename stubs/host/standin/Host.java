/*
 * Stand-in for the phone that hosts the app, over Robolectric: it starts activities as the system does,
 * runs the main looper while the app's own threads work, brings up the activities that the app starts
 * (and finishes), and lets a person or a test type, tap and read what the screen shows.
 */
package standin;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

public class Host {

  public final Application app = RuntimeEnvironment.getApplication();
  /** Intents for screens outside the app (web pages, settings, the package installer). */
  public final List<Intent> external = new ArrayList<>();
  private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();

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

  /** Runs the main looper until the condition holds or the time is up; returns the condition. */
  public boolean pumpUntil(long millis, Callable<Boolean> condition) {
    long end = System.currentTimeMillis() + millis;
    try {
      while (true) {
        shadowOf(Looper.getMainLooper()).idle();
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
          launch(next);
        }
        while (!stack.isEmpty() && stack.peek().get().isFinishing()) {
          stack.pop().pause().stop().destroy();
          if (!stack.isEmpty()) {
            stack.peek().restart().resume();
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

  /** Finds a view by its id name (e.g. monacad_login_login_button), topmost window first. */
  public View find(String idName) {
    int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
    List<View> roots = windows();
    for (int i = roots.size() - 1; i >= 0 && id != 0; i--) {
      View view = roots.get(i).findViewById(id);
      if (view != null) {
        return view;
      }
    }
    return null;
  }

  public void type(String idName, String text) {
    ((TextView) find(idName)).setText(text);
  }

  /** Taps a view given by id name, or the topmost view showing that text (a list row, a button); a clickable view
   * inside a row (e.g. its info button) gets the tap itself. */
  public void tap(String target) {
    View view = find(target);
    if (view == null) {
      List<View> roots = windows();
      for (int i = roots.size() - 1; i >= 0 && view == null; i--) {
        view = withText(roots.get(i), target);
      }
    }
    if (view == null) {
      throw new IllegalArgumentException("nothing to tap: " + target);
    }
    for (View v = view; !view.isClickable() && v.getParent() instanceof View; v = (View) v.getParent()) {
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
    view.performClick();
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
