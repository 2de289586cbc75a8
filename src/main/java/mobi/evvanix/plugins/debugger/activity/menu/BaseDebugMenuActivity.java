/*
 * Base for the debug menu screens. In onResume it closes the screen when no API token is stored
 * for the last login, and otherwise registers the SSE connection manager's receiver. It
 * unregisters that receiver in onPause, so the receiver is active only while the screen is in the
 * foreground.
 */
package mobi.evvanix.plugins.debugger.activity.menu;

import android.os.Bundle;

import mobi.evvanix.plugins.debugger.activity.BaseActivity;
import mobi.evvanix.plugins.debugger.manager.LoginHistoryManager;
import mobi.evvanix.plugins.debugger.manager.SseConnectionManager;

public abstract class BaseDebugMenuActivity extends BaseActivity {

	private SseConnectionManager mSseConnectionManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created once per activity instance from the application context; registration waits for
		// onResume, after the login check.
		mSseConnectionManager = new SseConnectionManager(
				getApplicationContext());
	}

	@Override
	protected void onResume() {
		super.onResume();
		// If no user is signed in, close this screen.
		String lastLoginApiToken = LoginHistoryManager
				.getLastLoginApiToken(getApplicationContext());
		if (lastLoginApiToken == null) {
			finish();
			// Returning here skips registering the receiver for a screen that is closing.
			return;
		}
		mSseConnectionManager.registReceiver();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mSseConnectionManager.unregistReceiver();
	}

}
