/*
 * The README's start command: does the host's part and no more. It starts the cloud and PC server
 * stand-ins on this machine, grants what a person grants on a phone (drawing over other apps), starts
 * the activity of the manifest's MAIN intent (or the one a tapped link opens, -Dlauncher.uri=...),
 * serves a copy of stubs/data (or -Dstandin.data=DIR), carries out the steps a person would take
 * (-Dlauncher.steps="type ID TEXT; tap ID-OR-TEXT; wait MS; allow; deny; back; drag ID-OR-TEXT X,Y X,Y ...;
 * hold ID-OR-TEXT X,Y X,Y ..."), prints the texts on the screen
 * after each, and saves a PNG of the screen as target/screen.png. Images saved to the media store go to target/media.
 */
package standin;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

  @Test
  public void start() throws Exception {
    File data = new File(System.getProperty("standin.data", "target/standin-data"));
    if (!data.exists()) {
      copy(new File("stubs/data"), data);
    }
    CloudServer cloud = new CloudServer(new File(data, "cloud"));
    cloud.start();
    PcServer pc = new PcServer(new File(data, "pc"), cloud);
    pc.setUserId(CloudServer.userIdOf(System.getProperty("standin.pc.account", "user@evvanix.test")));
    pc.start();
    try {
      ShadowSettings.setCanDrawOverlays(true);
      Host host = new Host().onWifi();
      host.media.dir = new File("target/media");
      String uri = System.getProperty("launcher.uri");
      Intent start = uri == null
          ? host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName())
          : new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
      host.launch(start);
      show(host, "start");
      for (String step : System.getProperty("launcher.steps", "").split(";")) {
        String[] words = step.trim().split(" ", 3);
        if (words[0].equals("type")) {
          host.type(words[1], words.length > 2 ? words[2] : "");
        } else if (words[0].equals("tap")) {
          host.tap(step.trim().substring(4));
        } else if (words[0].equals("wait")) {
          host.pump(Long.parseLong(words[1]));
        } else if (words[0].equals("allow") || words[0].equals("deny")) {
          host.answerPermissions(words[0].equals("allow"));
        } else if (words[0].equals("back")) {
          host.back();
        } else if (words[0].equals("rotate")) {
          host.rotate(words[1]);
        } else if (words[0].equals("drag") || words[0].equals("hold")) {
          Matcher gesture = Pattern.compile(" (.+?)((?: [-0-9.]+,[-0-9.]+)+)$").matcher(step.trim().substring(4));
          if (!gesture.matches()) {
            throw new IllegalArgumentException("not a gesture: " + step);
          }
          String[] points = gesture.group(2).trim().split("[ ,]");
          float[] path = new float[points.length];
          for (int i = 0; i < points.length; i++) {
            path[i] = Float.parseFloat(points[i]);
          }
          if (words[0].equals("drag")) {
            host.drag(gesture.group(1), path);
          } else {
            host.hold(gesture.group(1), path);
          }
        } else {
          continue;
        }
        show(host, step.trim());
      }
      if (host.current() != null) {
        host.screenshot(new File("target/screen.png"));
        System.out.println("screen saved to target/screen.png");
      }
    } finally {
      pc.stop();
      cloud.stop();
    }
  }

  private static void copy(File from, File to) throws Exception {
    if (from.isDirectory()) {
      to.mkdirs();
      for (File child : from.listFiles()) {
        copy(child, new File(to, child.getName()));
      }
    } else {
      java.nio.file.Files.copy(from.toPath(), to.toPath());
    }
  }

  private static void show(Host host, String step) {
    host.pump(3000);
    System.out.println("== " + step + " -> " + (host.current() == null ? "home screen (the app is closed)"
        : host.current().getClass().getSimpleName()));
    for (String text : host.texts()) {
      System.out.println("   " + text);
    }
  }
}
