package mobi.evvanix.plugins.debugger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

/** The APK button of a cloud project's detail installs the project's last debug build. */
public class NetworkInstallTest extends JobTestBase {

  private static final String PKG = "com.example.demo";
  private static final String APK = "APK-BYTES of the debug build";
  private static final String WAIT = "Please wait…";
  private File apk;

  @Before
  public void projectWithBuild() throws Exception {
    pc.stop(); // no PC server on this network: the app's local-server singletons stay out of the way
    // A new process: FileProvider's path cache is static, and each test has its own external storage folder.
    ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    project(new File(cloudDir, "projects"), "p1", "{\"name\":\"Demo\",\"cordovaVersion\":\"9.1.0\",\"tags\":[]}",
        "config.xml", "<widget xmlns=\"http://www.w3.org/ns/widgets\" id=\"" + PKG + "\" version=\"1.0.0\"/>",
        "www/index.html", "<html></html>", "demo.apk", APK);
    apk = new File(cloudDir, "projects/p1/demo.apk");
    // The user granted the storage permission earlier.
    shadowOf(host.app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE);
    signIn();
    assertTrue(host.pumpUntil(10000, () -> host.texts().contains("Demo")));
    host.tap("monacad_project_info_button");
    assertTrue(host.pumpUntil(2000, () -> host.find("monacad_project_detail_apk") != null));
  }

  @Test
  public void lastBuildIsDownloadedAndHandedToTheInstaller() throws Exception {
    // Without the storage permission the tap only asks for it; once granted, the next tap installs.
    shadowOf(host.app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE);
    host.tap("monacad_project_detail_apk");
    host.answerPermissions(true);
    assertFalse(host.pumpUntil(2000, () -> host.texts().contains(WAIT)
        || host.texts().stream().anyMatch(t -> t.startsWith("Install " + PKG))));
    host.tap("monacad_project_detail_apk");
    assertTrue(host.pumpUntil(10000, () -> host.texts().stream().anyMatch(t -> t.startsWith("Install " + PKG + " (built "))));
    host.tap("Yes");
    assertTrue(host.pumpUntil(10000, () -> installer() != null));

    Intent install = installer();
    assertEquals("content://mobi.evvanix.debugger.monacad_provider/temp/temp.apk", install.getData().toString());
    assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    File saved = new File(Environment.getExternalStorageDirectory(), "temp/temp.apk");
    assertEquals(APK, new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
    try (InputStream in = host.app.getContentResolver().openInputStream(install.getData())) {
      assertArrayEquals(APK.getBytes(StandardCharsets.UTF_8), in.readAllBytes());
    }
    assertFalse(host.texts().contains(WAIT));
  }

  @Test
  public void installedCopyIsRemovedFirstAndErrorsEndTheWait() throws Exception {
    PackageInfo info = new PackageInfo();
    info.packageName = PKG;
    info.applicationInfo = new ApplicationInfo();
    info.applicationInfo.packageName = PKG;
    shadowOf(host.app.getPackageManager()).installPackage(info);

    // Declining the removal goes straight to the install question; declining that closes everything.
    host.tap("monacad_project_detail_apk");
    String asked = PKG + " is already installed. Uninstall it first?";
    assertTrue(host.pumpUntil(10000, () -> host.texts().contains(asked)));
    host.tap("No");
    assertTrue(host.pumpUntil(2000, () -> host.texts().stream().anyMatch(t -> t.startsWith("Install " + PKG))));
    host.tap("No");
    assertTrue(host.pumpUntil(2000, () -> !host.texts().contains(WAIT)));

    // Agreeing opens the system's uninstaller and waits for this package's removal.
    host.tap("monacad_project_detail_apk");
    assertTrue(host.pumpUntil(10000, () -> host.texts().contains(asked)));
    host.tap("Yes");
    assertTrue(host.pumpUntil(2000, () -> Intent.ACTION_DELETE.equals(last().getAction())));
    assertEquals("package:" + PKG, last().getData().toString());
    removed("com.example.other");
    host.pump(300);
    assertTrue(host.texts().contains(WAIT));
    assertFalse(host.texts().stream().anyMatch(t -> t.startsWith("Install " + PKG)));

    shadowOf(host.app.getPackageManager()).deletePackage(PKG);
    removed(PKG);
    assertTrue(host.pumpUntil(2000, () -> host.texts().stream().anyMatch(t -> t.startsWith("Install " + PKG))));
    host.tap("Yes");
    assertTrue(host.pumpUntil(10000, () -> installer() != null));
    host.external.clear();

    // Errors: each shows its message and closes the progress dialog. Nothing is asked of the service without mounted storage or without a network.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
    host.tap("monacad_project_detail_apk");
    assertTrue(host.pumpUntil(2000, () -> host.texts().contains("External storage is not available.")));
    host.tap("OK");
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    ConnectivityManager manager = host.app.getSystemService(ConnectivityManager.class);
    NetworkInfo wifi = manager.getActiveNetworkInfo();
    shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
        ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
    host.tap("monacad_project_detail_apk");
    assertTrue(host.pumpUntil(2000, () -> toast("No network connection is available.")));
    assertFalse(host.texts().contains(WAIT));
    shadowOf(manager).setActiveNetworkInfo(wifi);

    assertTrue(apk.delete());
    host.tap("monacad_project_detail_apk");
    assertTrue(host.pumpUntil(10000, () -> toast("There is no debug build of this project.")));
    assertFalse(host.texts().contains(WAIT));

    // The build goes away between the question and the download: the download's status is reported.
    Files.write(apk.toPath(), APK.getBytes(StandardCharsets.UTF_8));
    host.tap("monacad_project_detail_apk");
    assertTrue(host.pumpUntil(10000, () -> host.texts().stream().anyMatch(t -> t.startsWith("Install " + PKG))));
    assertTrue(apk.delete());
    host.tap("Yes");
    assertTrue(host.pumpUntil(10000, () -> toast("bad server response")));
    assertFalse(host.texts().contains(WAIT));
    assertEquals(null, installer());

    // The service refuses the build request (the project is gone): its own message is shown.
    assertTrue(new File(cloudDir, "projects/p1.json").delete());
    deleteTree(new File(cloudDir, "projects/p1"));
    host.tap("monacad_project_detail_apk");
    assertTrue(host.pumpUntil(10000, () -> toast("Not found.")));
    assertFalse(host.texts().contains(WAIT));

    // The service does not answer at all.
    cloud.stop();
    host.tap("monacad_project_detail_apk");
    assertTrue(host.pumpUntil(10000, () -> toast("failed to connect server.")));
    assertFalse(host.texts().contains(WAIT));
  }

  private boolean toast(String text) {
    return text.equals(ShadowToast.getTextOfLatestToast());
  }

  private Intent last() {
    return host.external.isEmpty() ? new Intent() : host.external.get(host.external.size() - 1);
  }

  private Intent installer() {
    return host.external.stream().filter(i -> Intent.ACTION_INSTALL_PACKAGE.equals(i.getAction())).findFirst().orElse(null);
  }

  private static void deleteTree(File file) {
    for (File child : file.isDirectory() ? file.listFiles() : new File[0]) {
      deleteTree(child);
    }
    assertTrue(file.delete());
  }

  /** The system's broadcast after a package is removed. */
  private void removed(String packageName) {
    host.app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + packageName)));
  }
}
