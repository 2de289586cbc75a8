/*
 * Stand-in for the phone's memory figures (Robolectric's system answers none): each process asked for uses
 * what this JVM's heap has in use. Registered for the launcher and the tests in robolectric.properties.
 */
package standin;

import android.app.ActivityManager;
import android.os.Debug;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

@Implements(ActivityManager.class)
public class PhoneMemory extends ShadowActivityManager {

  @Implementation
  protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
    Runtime jvm = Runtime.getRuntime();
    Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
    for (int i = 0; i < pids.length; i++) {
      infos[i] = new Debug.MemoryInfo();
      // Only dalvikPss is filled; Android also fills nativePss.
      infos[i].dalvikPss = (int) ((jvm.totalMemory() - jvm.freeMemory()) / 1024);
    }
    return infos;
  }
}
