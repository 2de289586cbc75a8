/*
 * Hosts a project's web app inside a debugger-owned Cordova activity and merges two config.xml
 * files into one runtime configuration. loadConfig takes plugin entries from the debugger's
 * config.xml and everything else from the project's config.xml, which is read through
 * ProjectResource. It then installs the merged parser into Cordova's static Config by reflection.
 * getResources returns project or debugger resources depending on mLoadProjectConfig, which is set
 * true only around super.onResume and the reflective parseConfigXml call. onResume and onPause
 * must stay paired: they register and unregister the receivers and start and stop the memory
 * sampler. resync, reload and loadRootUrl reload the project, and loadRootUrl attaches the debug
 * menu overlay.
 */
package mobi.evvanix.plugins.debugger.activity.debug;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.List;
import java.util.Timer;

import mobi.evvanix.debugger.R;
import mobi.evvanix.plugins.debugger.DebuggerConfig;
import mobi.evvanix.plugins.debugger.cordova.CustomWebViewImpl;
import mobi.evvanix.plugins.debugger.cordova.ProjectResource;
import mobi.evvanix.plugins.debugger.dialog.LiveSyncProgressDialog;
import mobi.evvanix.plugins.debugger.log.ConsoleLogManager;
import mobi.evvanix.plugins.debugger.log.DebuggerLog;
import mobi.evvanix.plugins.debugger.manager.LocalServerManager;
import mobi.evvanix.plugins.debugger.manager.SseConnectionManager;
import mobi.evvanix.plugins.debugger.model.BaseProject;
import mobi.evvanix.plugins.debugger.model.SseMessage;
import mobi.evvanix.plugins.debugger.task.GetConsoleFromLogCatTask;
import mobi.evvanix.plugins.debugger.util.Util;
import mobi.evvanix.plugins.debugger.view.MDWebViewClient;
import mobi.evvanix.plugins.debugger.view.MemoryView;
import mobi.evvanix.plugins.debugger.view.debugmenu.BaseDebugMenu;

import org.apache.cordova.Config;
import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginManager;
import org.apache.cordova.engine.SystemWebChromeClient;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewEngine;

public class BaseDebugActivity extends CordovaActivity{
    /**
     * Intent extra key read in onCreate; fixOldCordovaVersionSplashScreen compares its value with
     * the debugger's own Cordova CLI version.
     */
    public static final String KEY_PROJECT_CORDOVA_VERSION = "project_cordova_version";
    // private
    private boolean mDebugMenuAttached = false;

    /**
     * Taken from DebuggerConfig in onCreate; it gates both starting MemoryObserverThread in
     * onResume and adding the memory view in loadRootUrl.
     */
    private boolean mShowMemory = false;
    /**
     * Set by onActivityResult so the next onResume closes the debug menu; onResume then clears it.
     */
    private boolean mIsBack = false;

    /**
     * Milliseconds. Used both as the quiet period after the last live-reload message and as the
     * polling delay in scheduledLiveReloading.
     */
    public static final long LIVE_RELOAD_WITH_TRANSPILE_INTERVAL = 5000L;
    /**
     * Overwritten by init from the actual view class. It decides between WebChromeClient console
     * capture and logcat polling, and whether the engine casts in onCreate run.
     */
    protected boolean mIsSystemWebView = true;
    /**
     * onRestart restores this to true after every check, so clearing it suppresses only the next
     * restart resync.
     */
    protected boolean mIsEnabledResyncByRestart = true;
    /**
     * Cleared in each onResume. The connectivity receiver sets it true after handling a broadcast,
     * so the first broadcast after registration never triggers a resync.
     */
    protected boolean mIsEnabledResyncByConnectivityChange = false;

    private BaseDebugMenu mDebugMenu;

    /**
     * When true, getResources returns ProjectResource instead of the debugger's resources.
     */
    private boolean mLoadProjectConfig = false;

    // protected
    protected LocalServerManager mLocalServerManager;

    protected SseConnectionManager mSseConnectionManager;
    /**
     * Time of the latest live-reload message for a transpilable project; null means nothing is
     * pending and stops the scheduledLiveReloading loop.
     */
    protected Date mReceiveLiveReloadingDateTime;
    protected String mProjectId;
    /**
     * Non-cancelable dialog shown while a transpiled reload is pending; resync dismisses it and
     * nulls it.
     */
    protected LiveSyncProgressDialog mProgress;
    protected String mRootUrl;
    /**
     * Created only when the view is not a SystemWebView; onDestroy cancels it.
     */
    protected Timer mGetConsoleFromLogCatTimer = null;


    private MemoryView mMemoryView;

    /**
     * Stays null when the intent has no such extra, and then the splash-duration fix is skipped.
     */
    protected String mProjectCordovaVersion = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        mLoadProjectConfig = false;

        // Must be read before super.onCreate, because CordovaActivity.onCreate calls loadConfig,
        // which reaches fixOldCordovaVersionSplashScreen.
        mProjectCordovaVersion = getIntent().getStringExtra(KEY_PROJECT_CORDOVA_VERSION);
        super.onCreate(savedInstanceState);

        // Creates appView through super.init; the engine casts and the WebView lookup below depend
        // on it.
        init();

        DebuggerConfig.allowSleep(getWindow(), DebuggerConfig.canAllowSleep(getApplicationContext()));
        mShowMemory = DebuggerConfig.canShowMemory(getApplicationContext());
        mMemoryView = new MemoryView(this);

        if (mIsSystemWebView) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                // On API 19 and above, enables remote inspection of every WebView in the process.
                android.webkit.WebView.setWebContentsDebuggingEnabled(true);
            }

            SystemWebViewEngine engine = (SystemWebViewEngine) appView.getEngine();
            MDWebViewClient webViewClient = new MDWebViewClient(engine, this);
            WebView webView = (WebView) appView.getEngine().getView();

            // Replaces the engine's client on the underlying android WebView with MDWebViewClient;
            // file access is enabled on the same view.
            webView.setWebViewClient(webViewClient);
            webView.getSettings().setAllowFileAccess(true);
        }

        // Reads the parser that loadConfig injected into Config, so the project's Orientation
        // preference applies; any value other than landscape or portrait leaves orientation
        // unchanged.
        String orientationPreference = Config.getPreferences().getString("Orientation", "default");
        if ("landscape".equals(orientationPreference)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if ("portrait".equals(orientationPreference)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        mSseConnectionManager = new SseConnectionManager(this
                .getApplicationContext());
        mLocalServerManager = LocalServerManager.getInstance(getApplicationContext());

        mReceiveLiveReloadingDateTime = null;
        mProgress = null;

        // read APPLICATION_ID from the app's generated BuildConfig
        String configClassName = this.getApplicationContext().getPackageName() + ".BuildConfig";
        // Loads the host app's generated BuildConfig by package name. On any failure the stack
        // trace is printed and BuildConfig.APPLICATION_ID keeps its previous value.
        try {
            Class<?> clazz = Class.forName(configClassName);
            Field field = clazz.getField("APPLICATION_ID");
            BuildConfig.APPLICATION_ID = (String) field.get(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // An OutOfMemoryError thrown while Cordova handles the result becomes a long toast instead
        // of a crash; mIsBack is still set afterwards.
        try {
            super.onActivityResult(requestCode, resultCode, intent);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), R.string.monacad_alert_message_out_of_memory, Toast.LENGTH_LONG).show();
        }

        DebuggerLog.d("onActivityResult: " + resultCode);

        mIsBack = true;
    }


    @Override
    protected void onResume() {
        // Returning from another activity closes the debug menu before the button is shown again.
        if (mIsBack) {
            if (mDebugMenu != null) {
                mDebugMenu.close();
            }
        }

        showDebuggerMenuButton();
        // Schedules the button to hide after 3 seconds; onPause cancels this through
        // clearAutoHideDebuggerMenuButton.
        autoHideDebuggerMenuButton();

        mIsBack = false;
        // Any getResources call made during CordovaActivity's resume handling sees the project's
        // resources; the flag is cleared right after.
        mLoadProjectConfig = true;
        super.onResume();
        mLoadProjectConfig = false;


        // memory display.
        if (mShowMemory) {
            // A new sampler thread is started on each resume; onPause stops it and drops the
            // reference.
            mMemoryObserverThread = new MemoryObserverThread();
            mMemoryObserverThread.start();
        }

        // Registered on every resume and unregistered on every pause; unregisterReceiver throws if
        // the receiver is not registered, so the pair must stay balanced.
        registerReceiver(mConnectivityChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        mSseConnectionManager.registReceiver();
        mIsEnabledResyncByConnectivityChange = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Resyncs only when both the user setting and the one-shot flag allow it.
        if (DebuggerConfig.canRestartAfterResume(getApplicationContext()) && mIsEnabledResyncByRestart) {
            resync();
        }
        mIsEnabledResyncByRestart = true;
    }

    @Override
    protected void onPause() {
        clearAutoHideDebuggerMenuButton();

        super.onPause();

        // requestStop only sets a flag, so the old thread may run until its current 3-second sleep
        // ends.
        if (mMemoryObserverThread != null) {
            mMemoryObserverThread.requestStop();
            mMemoryObserverThread = null;
        }

        //unregist receiver
        mSseConnectionManager.unregistReceiver();
        unregisterReceiver(mConnectivityChangeReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Empties the shared console-log store that both capture paths fill.
        ConsoleLogManager.getInstance().clear();
        if (mGetConsoleFromLogCatTimer != null) {
            mGetConsoleFromLogCatTimer.cancel();
        }
    }


    /**
     * Get customized WebViewImpl.
     * @return customized WebViewImpl.
     */
    protected CustomWebViewImpl getCustomWebView(){
        // Wraps the engine from makeWebViewEngine so that project config is applied before each
        // URL is loaded into the view.
        CustomWebViewImpl webViewImpl = new CustomWebViewImpl(makeWebViewEngine());

        webViewImpl.setmWebViewListener(new CustomWebViewImpl.OnWebViewListener() {
            @Override
            public void onBeforeLoadUrlIntoView(String url, boolean hasBeenSentReceivedError) {
                // Runs before every load, so the plugin re-parses config on each navigation and
                // not only on the first one.
                setEvvanixNativePlugin();
            }
        });
        webViewImpl.clearCache();

        return webViewImpl;
    }

    /**
     * Set cordova native plugin into WebView.
     */
    protected void setEvvanixNativePlugin(){
        // Does nothing when no plugin is registered under that name.
        PluginManager manager = appView.getPluginManager();
        CordovaPlugin plugin = manager.getPlugin("Evvanix");

        if (plugin != null) {
            try {
                // Makes getResources return ProjectResource while the plugin's parseConfigXml runs
                // reflectively with argument true.
                mLoadProjectConfig = true;
                Method parseConfigMethod = Class.forName("mobi.evvanix.plugin.EvvanixPlugin")
                        .getDeclaredMethod("parseConfigXml", boolean.class);

                parseConfigMethod.invoke(plugin, true);
                mLoadProjectConfig = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    protected void init() {
        super.init();

        // Chooses the console capture strategy from the real view class rather than from the
        // default field value.
        mIsSystemWebView = SystemWebView.class.isInstance(appView.getView());

        if (mIsSystemWebView) {
            ((SystemWebView)appView.getView()).setWebChromeClient(new SystemWebChromeClient((SystemWebViewEngine) appView.getEngine()) {
                @Override
                public boolean onConsoleMessage(android.webkit.ConsoleMessage consoleMessage) {
                    // Every message is stored; error-level messages also flag the debug menu. Each
                    // message then goes to sendCloudLog and to the default chrome client handling.
                    ConsoleLogManager.getInstance().add(consoleMessage);
                    if (ConsoleMessage.MessageLevel.ERROR == consoleMessage.messageLevel()) {
                        getDebugMenu().notice();
                    }

                    sendCloudLog(consoleMessage);
                    return super.onConsoleMessage(consoleMessage);
                }
            });
        }
        else {
            // The Handler binds to the looper of the thread running init, so the task can post
            // results back to that thread.
            GetConsoleFromLogCatTask getConsoleFromLogCatTask = new GetConsoleFromLogCatTask(new Handler());
            getConsoleFromLogCatTask.setListener(new GetConsoleFromLogCatTask.OnGetConsoleFromLogCatListener() {
                @Override
                public void onPushCloudLog(ConsoleMessage consoleMessage) {
                    sendCloudLog(consoleMessage);
                }
            });
            mGetConsoleFromLogCatTimer = new Timer();
            // First run after 1 second, then every 3 seconds on the Timer's own background thread.
            mGetConsoleFromLogCatTimer.schedule(getConsoleFromLogCatTask, 1000, 3000);
        }
    }

    /**
     * Returns no project in this class.
     */
    protected BaseProject getProject() {
        return null;
    }


    /**
     * Receives each captured console message from either capture path; it does nothing in this
     * class.
     */
    protected void sendCloudLog(ConsoleMessage consoleMessage) {
    }


    @Override
    protected void loadConfig() {
        // Debugger config supplies the plugin entries; the project config supplies preferences and
        // the launch URL.
        ConfigXmlParser debuggerParser = new ConfigXmlParser();
        debuggerParser.parse(getDebuggerConfigXml());

        ConfigXmlParser parser = new ConfigXmlParser();
        parser.parse(getProjectConfigXml());

        // use the debugger's plugin entries with the project's config
        try {
            // Copies the private plugin list from the debugger parse into the project parser. If
            // reflection fails, the stack trace is printed and the project's own plugin entries
            // remain.
            Field field = ConfigXmlParser.class.getDeclaredField("pluginEntries");
            field.setAccessible(true);
            field.set(parser, field.get(debuggerParser));
            field.setAccessible(false);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        preferences = parser.getPreferences();
        // Intent extras are attached to the preferences as a bundle.
        preferences.setPreferencesBundle(getIntent().getExtras());

        launchUrl = parser.getLaunchUrl();
        pluginEntries = parser.getPluginEntries();

        // Modify Config.parser
        try {
            // Swaps Cordova's static parser for the merged one, so static lookups such as
            // Config.getPreferences in onCreate see project values; the static field is set with a
            // null target.
            Field field = Config.class.getDeclaredField("parser");
            field.setAccessible(true);
            field.set(null, parser);
            field.setAccessible(false);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // Runs last because it edits the preferences assigned just above.
        fixOldCordovaVersionSplashScreen();
    }

    void fixOldCordovaVersionSplashScreen() {
        String debuggerVersion = getString(R.string.monacad_cordova_cli_version);

        // Applies only when a project version was supplied and differs from the debugger's CLI
        // version.
        if (mProjectCordovaVersion != null && !Util.isSameCordovaVersion(mProjectCordovaVersion, debuggerVersion)) {
            if (preferences.contains("FadeSplashScreenDuration")) {
                String parameterStr = preferences.getString("FadeSplashScreenDuration", "");
                // A value containing a dot is treated as seconds and rewritten in milliseconds,
                // for example "0.5" becomes "500". An unparsable value such as "x.y" becomes
                // "250". A value without a dot, such as "500", is left unchanged.
                if (parameterStr.indexOf(".") >= 0) {
                    String newParameterStr = "250";

                    try {
                        double parameter = Double.parseDouble(parameterStr);
                        // The int cast truncates: "1.2345" gives 1234.
                        newParameterStr = String.valueOf((int)(parameter * 1000)); // (second -> milli second)
                    } catch (NumberFormatException e) {}

                    preferences.set("FadeSplashScreenDuration", newParameterStr);
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (mDebugMenu != null) {
            // Rebuilds the menu layout after rotation or any other configuration change handled
            // here.
            mDebugMenu.init();
        }
    }

    protected void resync() {
        // Clearing the timestamp makes any pending scheduledLiveReloading callback return without
        // acting.
        mReceiveLiveReloadingDateTime = null;
        if (mProgress != null) {
            mProgress.dismiss();
            mProgress = null;
        }
    }

    protected void prepareScheduledLiveReloading(List<SseMessage> data) {
        // For transpilable projects, each message restarts the quiet period and the dialog is
        // created only once; other projects go straight to liveSync.
        if (getProject().getIsTranspilable()) {
            // ready live reloading
            mReceiveLiveReloadingDateTime = new Date();

            if (mProgress == null) {
                mProgress = new LiveSyncProgressDialog();

                mProgress.setCancelable(false);
                mProgress.show(getFragmentManager(), "alert");
            }

            // ready scheduled live reloading
            scheduledLiveReloading();
        } else {
            // local transpile disabled project.
            liveSync(data);
        }
    }

    protected void scheduledLiveReloading() {
        if (mReceiveLiveReloadingDateTime == null) {
            return;
        }

        Date nowDate = new Date();
        // Example: message at t=10000, check at t=12000 gives 12000-15000=-3000, so it waits 5000
        // ms and checks again. At t=17000 the result is 2000, so it resyncs. A new message at
        // t=14000 would move the deadline to 19000.
        long timeDifference = nowDate.getTime() - (mReceiveLiveReloadingDateTime.getTime() + LIVE_RELOAD_WITH_TRANSPILE_INTERVAL);

        if (timeDifference > 0) {
            resync();
        } else {
            // The Handler binds to the calling thread's looper; each check that is not yet due
            // posts exactly one follow-up.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    scheduledLiveReloading();
                }
            }, LIVE_RELOAD_WITH_TRANSPILE_INTERVAL);
        }
    }

    protected void reload() {
        getDebugMenu().close();
        // Re-reads both config files, which refreshes preferences, launchUrl, pluginEntries and
        // Config's static parser.
        loadConfig();
        appView.clearCache();

        // reset CordovaWebViewImpl.appPlugin
        if (appView instanceof CordovaWebViewImpl) {
            try {
                Field field = CordovaWebViewImpl.class.getDeclaredField("appPlugin");
                field.setAccessible(true);
                field.set(appView, null);
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }

        loadRootUrl();
    }

    protected void loadRootUrl() {
        // Calls CordovaActivity.loadUrl directly, bypassing any loadUrl override in subclasses,
        // and then reapplies the plugin config.
        super.loadUrl(mRootUrl);
        setEvvanixNativePlugin();
        showSplashScreen();

        // attach menu ui.
        if (mDebugMenu != null && !mDebugMenuAttached) {
            mDebugMenuAttached = true;
            getWindow().addContentView(mDebugMenu, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

            if (mShowMemory) {
                getWindow().addContentView(mMemoryView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            }
        }
    }

    private void showSplashScreen() {
        if (DebuggerConfig.canShowSplashReload(getApplicationContext())) {
            // Replaces the splash drawable with the debug screen and asks the splashscreen plugin
            // to show it. It is hidden after SplashScreenDelay milliseconds, 3000 by default.
            preferences.set("SplashDrawableId", R.drawable.monacad_debug_screen);
            appView.postMessage("splashscreen", "show");

            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    appView.postMessage("splashscreen", "hide");
                }
            }, preferences.getInteger("SplashScreenDelay", 3000));
        }
    }



    /**
     * Get ProjectResource, if mLoadProjectConfig is true or if mLoadProjectConfig is false, get super resource
     * @return Resource
     */
    @Override
    public Resources getResources() {
        // The flag lets Cordova code that asks the activity for resources read project files only
        // inside the windows set in onResume and setEvvanixNativePlugin.
        if (mLoadProjectConfig) {
            return getProjectResources();
        }
        return getDebuggerResources();
    }

    /**
     * Get ProjectResource object.
     * @return ProjectResource
     */
    public Resources getProjectResources() {
        Resources r = super.getResources();
        // Built from the same assets, display metrics and configuration as the debugger's
        // resources, plus the path from getConfigXmlPath.
        return new ProjectResource(getApplicationContext(), r.getAssets(), r.getDisplayMetrics(), r.getConfiguration(), getConfigXmlPath());
    }

    /**
     * @return Resource
     */
    public Resources getDebuggerResources() {
        return super.getResources();
    }

    private XmlResourceParser getConfigXml(Resources  rs) {
        // Looks up config.xml first under the package of the runtime class, then under the app
        // package; an identifier of 0 in both means null is returned.
        int id = rs.getIdentifier("config", "xml", getClass().getPackage()
                .getName());
        if (id == 0) {
            id = rs.getIdentifier("config", "xml", getPackageName());

            if (id == 0) {
                return null;
            }
        }
        return rs.getXml(id);
    }

    private XmlResourceParser getDebuggerConfigXml() {
        return getConfigXml(getDebuggerResources());
    }

    private XmlResourceParser getProjectConfigXml() {
        // Always reads through ProjectResource, whatever the value of mLoadProjectConfig.
        return getConfigXml(getProjectResources());
    }

    protected BaseDebugMenu getDebugMenu() {
        return mDebugMenu;
    }

    protected void setDebugMenu(BaseDebugMenu debugMenu) {
        mDebugMenu = debugMenu;

        if (debugMenu != null) {
            // The menu's back control finishes the activity; the listener is set only for a
            // non-null menu.
            getDebugMenu().onClickBack(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        }
    }

    private MemoryObserverThread mMemoryObserverThread;

    /**
     * Samples this process's memory every 3 seconds until asked to stop or interrupted, and pushes
     * each reading to the memory view on the UI thread.
     */
    private class MemoryObserverThread extends Thread {
        private static final long UPDATE_DURATION = 3000L;

        private boolean mStopThread = false;

        @Override
        public void run() {
            super.run();

            while (!mStopThread) {
                BaseDebugActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // getMemory runs inside runOnUiThread, so the view is updated on the
                        // thread that owns it.
                        int memory = getMemory();
                        mMemoryView.setMemorySize(memory);
                    }
                });

                try {
                    Thread.sleep(UPDATE_DURATION);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // An interrupt ends the loop after the current iteration.
                    mStopThread = true; // stop thread.
                }
            }
        }

        public void requestStop() {
            mStopThread = true;
        }
    }


    private BroadcastReceiver mConnectivityChangeReceiver = new BroadcastReceiver() {

        // Debounces connectivity resyncs. Example: CONNECTED at 5000 resyncs; at 5600 it is
        // ignored (600 ≤ 1000) and the stored time stays 5000; at 6200 the gap is 1200, so it
        // resyncs.
        private long prevConnectedEpoch = 0;

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();

            // Broadcasts without extras return early and do not arm
            // mIsEnabledResyncByConnectivityChange.
            if(extras == null) return;

            final NetworkInfo networkInfo = (NetworkInfo) extras.get("networkInfo");

            if (networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                if (DebuggerConfig.canRestartAfterNetworkRecovery(getApplicationContext()) && mIsEnabledResyncByConnectivityChange) {

                    Date now = new Date();
                    long current = now.getTime();
                    if (current - prevConnectedEpoch > 1000) {
                        prevConnectedEpoch = current;
                        resync();
                    }
                }
            } else {
                // A disconnect only logs; it never resyncs.
                if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
                    Log.d("CloudDebugActivity", "There's no network connectivity");
                }
            }

            mIsEnabledResyncByConnectivityChange = true;
        }
    };

    private int getMemory() {
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // Queries the single pid of this process, so index 0 is its entry; getTotalPss is reported
        // in kilobytes.
        return activityManager.getProcessMemoryInfo(new int[] {android.os.Process.myPid()})[0].getTotalPss();
    }

    protected MemoryView getMemoryView() {
        return mMemoryView;
    }


    /**
     * Posts the toast to the handler's thread, so it can be called from worker threads such as the
     * logcat task.
     */
    protected void showToastOnHandler(final Handler handler, final String msg, final int duration) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), msg, duration).show();
            }
        });
    }

    protected void liveSync(List<SseMessage> data) {
    }

    @Override
    protected CordovaWebViewEngine makeWebViewEngine() {
        return super.makeWebViewEngine();
    }

    /**
     * Get project root directory path.
     * @return path.
     */
    public String getProjectRootDir() {
        // This class has no project directory and throws if asked for one.
        throw new RuntimeException("BaseDebugActivity.getProjectRootDir() is not callable!");
    }

    /**
     * Get raw bytes.
     * @param path raw file path.
     * @return raw bytes.
     */
    public byte[] getRawBytes(String path){
        // This class throws here instead of reading any file.
        throw new RuntimeException("BaseDebugActivity.getRawBytes() is not callable!");
    }

    /**
     * Get config.xml path. Returns "" by default.
     * @return config.xml path.
     */
    protected String getConfigXmlPath(){
        // This empty path is what ProjectResource receives in this class.
        return "";
    }

    public static final int DUMMY_RESULT_CODE = 1;

    /**
     * Handler for auto hiding the Debugger menu button.
     */
    Handler mHandler = new Handler();

    public void autoHideDebuggerMenuButton(){
        // Each call posts a new hide after 3000 ms, but only when the setting allows it.
        if(DebuggerConfig.canHideDebuggerMenu(getApplicationContext())) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mDebugMenu != null) {
                        mDebugMenu.hide();
                    }
                }
            }, 3000);
        }
    }

    /**
     * Show in process for Debugger menu button.
     */
    public void showDebuggerMenuButton(){
        if(mDebugMenu != null){
            mDebugMenu.show();
        }
    }

    /**
     * Clear callbacks and messages for Debugger menu.
     */
    public void clearAutoHideDebuggerMenuButton() {
        // A null token removes every pending callback and message on mHandler, including all
        // scheduled hides.
        mHandler.removeCallbacksAndMessages(null);
    }
}
