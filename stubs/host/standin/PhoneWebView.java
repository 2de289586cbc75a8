/*
 * Stand-in for the phone's web view engine, as far as the app sees it (Robolectric's WebView loads nothing):
 * each page load is reported started and finished to the view's client, unless the view is destroyed first
 * (a javascript: URL runs in the page and loads none), and the view keeps the frame it is laid out in.
 * Registered for the launcher and the tests in robolectric.properties.
 */
package standin;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.util.Map;

@Implements(WebView.class)
public class PhoneWebView extends ShadowWebView {

  @RealObject
  private WebView view;

  @Override
  @Implementation
  protected void loadUrl(String url, Map<String, String> headers) {
    super.loadUrl(url, headers);
    if (!url.startsWith("javascript:")) {
      new Handler(Looper.getMainLooper()).post(() -> {
        if (!wasDestroyCalled() && getWebViewClient() != null) {
          getWebViewClient().onPageStarted(view, url, null);
          getWebViewClient().onPageFinished(view, url);
        }
      });
    }
  }

  @Implementation
  protected boolean setFrame(int left, int top, int right, int bottom) {
    return view.new PrivateAccess().super_setFrame(left, top, right, bottom);
  }
}
