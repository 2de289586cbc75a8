package mobi.evvanix.plugins.debugger;

import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import mobi.evvanix.debugger.R;
import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

  @Test
  public void launcherStartsTheLoginScreen() {
    Host host = new Host();
    Intent main = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
    // The launcher intent must open the login screen: its email field and login button exist right
    // after launch.
    host.launch(main);
    assertNotNull(host.current().findViewById(R.id.monacad_mail_input));
    assertNotNull(host.current().findViewById(R.id.monacad_login_login_button));
  }
}
