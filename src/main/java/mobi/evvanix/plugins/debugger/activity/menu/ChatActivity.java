/*
 * Opens a chat page in a WebView for the signed-in user. The page URL comes from the intent, and
 * the last login's API token is appended to it as a query parameter. Before loading, the last
 * login's session is stored as a cookie for the cloud service's base URL. A WebViewClient hides
 * the web view and shows a progress view while each page loads.
 */
package mobi.evvanix.plugins.debugger.activity.menu;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import mobi.evvanix.debugger.R;
import mobi.evvanix.plugins.debugger.api.cloud.CloudWebService;
import mobi.evvanix.plugins.debugger.manager.LoginHistoryManager;
import mobi.evvanix.plugins.debugger.util.UrlUtil;

public class ChatActivity extends BaseDebugMenuActivity {

	private View mProgressView;

	public static final String KEY_CHAT_URL = "key_chat_url";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.monacad_activity_chat);
		initToolbar(R.id.monacad_chat_toolbar,
				R.string.monacad_chat_title,
				R.drawable.monacad_ic_arrow_back,
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});

		mProgressView = findViewById(R.id.monacad_chat_progress);
		WebView webview = findViewById(R.id.monacad_chat_view);

		// Build the chat URL with the API token in the query string.
		String chatUrlWithoutApiToken = getIntent().getStringExtra(KEY_CHAT_URL);
		String apiToken = LoginHistoryManager.getLastLoginApiToken(this);
		String apiTokenQuery = "api_token="+ apiToken;
		// The parts are joined with "?", so the intent's URL is expected to carry no query of its
		// own; for example, ".../chat" with token abc becomes ".../chat?api_token=abc".
		String chatUrl = chatUrlWithoutApiToken + "?" + apiTokenQuery;

		// configure web view.
		WebSettings settings = webview.getSettings();
		settings.setJavaScriptEnabled(true);
		ChatWebViewClient webViewClient = new ChatWebViewClient();
		webview.setWebViewClient(webViewClient);
		WebChromeClient chromeClient = new WebChromeClient(){
			@Override
			public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
				return super.onConsoleMessage(consoleMessage);
			}
		};
		webview.setWebChromeClient(chromeClient);

		// Set the session as a cookie for the cloud base URL.
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		CloudWebService instance = CloudWebService.getInstance(this);
		String baseUrl = instance.getBaseUrl();
		String targetUrl = UrlUtil.enhance(baseUrl, false);
		String session =
				LoginHistoryManager.getLastLoginSession(this);
		// The stored session string is set unchanged as the cookie for the base URL before
		// loadUrl, so the chat request can carry it.
		cookieManager.setCookie(targetUrl, session);

		CookieSyncManager cookieSyncManager =
				CookieSyncManager.getInstance();
		// Flushes the cookie store before the page load starts.
		cookieSyncManager.sync();

		// Load the chat page.
		webview.loadUrl(chatUrl);
	}

	/**
	 * Switches visibility between the web view and mProgressView around each page load; the error
	 * and resource callbacks only defer to the default behaviour.
	 */
	private class ChatWebViewClient extends WebViewClient {

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// Stays hidden until onPageFinished reverses both visibility changes.
			view.setVisibility(View.INVISIBLE);
			mProgressView.setVisibility(View.VISIBLE);
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			view.setVisibility(View.VISIBLE);
			mProgressView.setVisibility(View.INVISIBLE);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
		}
	}
}
