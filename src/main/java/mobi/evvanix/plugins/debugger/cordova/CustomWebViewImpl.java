/*
 * Extends Cordova's web view so outside code can observe loads. The constructor swaps the
 * superclass's private engineClient for a CustomEngineClient, which reports page starts and
 * finishes to an OnClientListener. loadUrlIntoView reports each load request to an
 * OnWebViewListener.
 */
package mobi.evvanix.plugins.debugger.cordova;

import android.view.KeyEvent;

import java.lang.reflect.Field;

import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.CordovaWebViewImpl;

public class CustomWebViewImpl extends CordovaWebViewImpl {
    private OnWebViewListener mWebViewListener;
    private OnClientListener mClientListener;

    public CustomWebViewImpl(CordovaWebViewEngine cordovaWebViewEngine) {
        super(cordovaWebViewEngine);
        try {
            // The field is looked up on the direct superclass of the runtime class, so this works
            // only when the object's class is CustomWebViewImpl itself. Any reflection failure
            // aborts construction with a RuntimeException.
            Field field = this.getClass().getSuperclass().getDeclaredField("engineClient");
            field.setAccessible(true);
            field.set(this, new CustomEngineClient());
        } catch (Exception e) {
            throw new RuntimeException("Failed to set engineClient.", e);
        }
    }

    @Override
    public void loadUrlIntoView(String url, boolean recreatePlugins) {
        super.loadUrlIntoView(url, recreatePlugins);
        // The listener is called after the superclass has handled the load. It must be set before
        // the first load, because the call has no null check.
        mWebViewListener.onBeforeLoadUrlIntoView(url, recreatePlugins);
    }

    public interface OnWebViewListener {
        void onBeforeLoadUrlIntoView(String url, boolean recreatePlugins);
    }

    public interface OnClientListener {
        void onBeforePageStarted(String url);
        void onAfterPageFinishedLoading(String url);
    }

    public void setmWebViewListener(OnWebViewListener mWebViewListener) {
        this.mWebViewListener = mWebViewListener;
    }

    public void setmClientListener(OnClientListener mClientListener) {
        this.mClientListener = mClientListener;
    }

    /**
     * Inner subclass of the superclass's EngineClient. Apart from the two page callbacks, its
     * overrides only delegate to the superclass.
     */
    public class CustomEngineClient extends EngineClient {

        public CustomEngineClient() {
        }

        @Override
        public void clearLoadTimeoutTimer() {
            super.clearLoadTimeoutTimer();
        }

        @Override
        public void onPageStarted(String url) {
            // The client listener hears of a page start before Cordova handles it, and of a
            // finished load only after Cordova has handled it; it must be set before any page
            // event.
            mClientListener.onBeforePageStarted(url);
            super.onPageStarted(url);
        }

        @Override
        public void onReceivedError(int errorCode, String description, String failingUrl) {
            super.onReceivedError(errorCode, description, failingUrl);
        }

        @Override
        public Boolean onDispatchKeyEvent(KeyEvent event) {
            return super.onDispatchKeyEvent(event);
        }

        @Override
        public boolean onNavigationAttempt(String url) {
            return super.onNavigationAttempt(url);
        }

        @Override
        public void onPageFinishedLoading(String url) {
            super.onPageFinishedLoading(url);
            mClientListener.onAfterPageFinishedLoading(url);
        }
    }
}
