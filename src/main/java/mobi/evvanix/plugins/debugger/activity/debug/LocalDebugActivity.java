/*
 * Runs a debug session for a project served from a local server, identified by the server and
 * project ids in the launching intent. onCreate reads those ids and builds a LocalFileManager
 * before the base setup, then registers SSE receivers and loads the Cordova start URL rewritten
 * into the project's local root. Incoming server events do one of three things: resync this
 * project in place, finish with a restart result so the caller can open another project, or
 * schedule live reloading. liveSync later applies the scheduled messages on a worker thread and
 * reloads on the main thread. The debug menu offers inspector, resync, app log, screenshot and
 * back, and the inspector is allowed only while a battery broadcast receiver, registered between
 * onResume and onPause, reports a USB connection.
 */
package mobi.evvanix.plugins.debugger.activity.debug;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.widget.Toast;

import java.util.List;

import mobi.evvanix.debugger.R;
import mobi.evvanix.plugins.debugger.activity.menu.AppLogActivity;
import mobi.evvanix.plugins.debugger.activity.menu.ScreenShotEditorActivity;
import mobi.evvanix.plugins.debugger.api.local.handler.LocalMessageHandler;
import mobi.evvanix.plugins.debugger.cordova.CustomWebViewImpl;
import mobi.evvanix.plugins.debugger.dialog.AlertDialogFragment;
import mobi.evvanix.plugins.debugger.dialog.ProgressDialogFragment;
import mobi.evvanix.plugins.debugger.dialog.ProjectSyncDialogFragment;
import mobi.evvanix.plugins.debugger.dialog.SseConnectionLimitDialogFragment;
import mobi.evvanix.plugins.debugger.file.LocalFileManager;
import mobi.evvanix.plugins.debugger.log.ConsoleLogManager;
import mobi.evvanix.plugins.debugger.manager.LocalProjectManager;
import mobi.evvanix.plugins.debugger.model.BaseProject;
import mobi.evvanix.plugins.debugger.model.LocalProject;
import mobi.evvanix.plugins.debugger.model.LocalServer;
import mobi.evvanix.plugins.debugger.model.SseMessage;
import mobi.evvanix.plugins.debugger.receiver.CloudSseReceiver;
import mobi.evvanix.plugins.debugger.receiver.LocalSseReceiver;
import mobi.evvanix.plugins.debugger.task.LocalInspectorTask;
import mobi.evvanix.plugins.debugger.task.TakeScreenshotTask;
import mobi.evvanix.plugins.debugger.util.NetworkUtil;
import mobi.evvanix.plugins.debugger.view.debugmenu.BaseDebugMenu;
import mobi.evvanix.plugins.debugger.view.debugmenu.LocalDebugMenu;

import org.apache.cordova.Config;
import org.apache.cordova.CordovaWebView;

public class LocalDebugActivity extends BaseDebugActivity {

    /**
     * Intent extra keys the launcher must set; both ids are read in onCreate and drive file
     * access, project lookup and SSE message matching.
     */
    public static final String KEY_SERVER_ID = "serverId";
    public static final String KEY_PROJECT_ID = "projectId";

    /**
     * Result set on finish when a local project other than the current one starts, passing the SSE
     * intent back so the caller can restart with it.
     */
    public static final int RESULT_CODE_LOCAL_RESTART = 20;

    public static final int REQUEST_CODE_LOCAL_DEBUG = 200;

    /**
     * Compared against the server id of every incoming SSE message to decide whether an event
     * concerns this session.
     */
    private String mServerId;

    protected LocalProjectManager mLocalProjectManager;

    private LocalFileManager mFileManager;

    /**
     * Starts false and is only refreshed while the USB receiver is registered, between onResume
     * and onPause.
     */
    private boolean mUSBConnected;

    /**
     * Any cloud project start ends this local session with the cloud restart code, forwarding the
     * intent; a connection-limit event only shows a dialog and keeps the session open.
     */
    private CloudSseReceiver mCloudSseReceiver = new CloudSseReceiver(this) {
        @Override
        public void onProjectStart(Context context, Intent intent, SseMessage message) {
            LocalDebugActivity.this.setResult(CloudDebugActivity.RESULT_CODE_CLOUD_RESTART, intent);
            LocalDebugActivity.this.finish();
        }

        @Override
        public void onExceedLimit(Context context, Intent intent, String message) {
            SseConnectionLimitDialogFragment dialog = new SseConnectionLimitDialogFragment();
            dialog.setMessage(message);
            dialog.show(getFragmentManager(), "");
        }
    };

    private LocalSseReceiver mLocalSseReceiver = new LocalSseReceiver(this) {
        @Override
        public void onProjectStart(Context context, Intent intent, LocalServer server, SseMessage message) {
            // Same project restarted: resync in place; otherwise let the caller restart with the other project
            if (mServerId.equals(message.getServerId()) && mProjectId.equals(message.getProjectId())) {
                LocalDebugActivity.this.resync();
            } else {
                LocalDebugActivity.this.setResult(RESULT_CODE_LOCAL_RESTART, intent);
                LocalDebugActivity.this.finish();
            }
        }

        // A resync event is handled exactly like a project start, so it resyncs here when it
        // matches this server and project and otherwise finishes with the restart result.
        @Override
        public void onResync(Context context, Intent intent, LocalServer server, SseMessage message) {
            onProjectStart(context, intent, server, message);
        }

        // The batch is handed to the base class's scheduling rather than applied here; the
        // messages are applied later in liveSync.
        @Override
        public void onLiveSync(Context context, Intent intent, LocalServer server, List<SseMessage> messageList) {
            prepareScheduledLiveReloading(messageList);
        }
    };

    // Tracks whether the device is currently plugged in over USB
    private BroadcastReceiver mUSBConnectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current
            // state at once; a missing extra (-1), AC or wireless charging all count as not
            // connected.
            int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            mUSBConnected = plugged == BatteryManager.BATTERY_PLUGGED_USB;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The ids and mFileManager are set before super.onCreate so they are ready if the base
        // setup calls the overridden makeWebView or getConfigXmlPath, both of which use
        // mFileManager.
        mProjectId = getIntent().getStringExtra(KEY_PROJECT_ID);
        mServerId = getIntent().getStringExtra(KEY_SERVER_ID);
        mFileManager = new LocalFileManager(mServerId ,mProjectId, getApplicationContext());
        super.onCreate(savedInstanceState);
        // Must be assigned before buildDebugMenu, which calls getProject and looks the project up
        // through this manager.
        mLocalProjectManager = LocalProjectManager.getInstance(getApplicationContext());

        setDebugMenu(buildDebugMenu());

        mSseConnectionManager.setCloudSseReceiver(mCloudSseReceiver);
        mSseConnectionManager.setLocalSseReceiver(mLocalSseReceiver);

        // The start URL from config.xml is rewritten to point into the project's local root before
        // it is loaded.
        mRootUrl = mFileManager.replaceUrlRoot(Config.getStartUrl());
        loadRootUrl();
    }

    @Override
    protected void onResume() {
        super.onResume();
        System.gc();
        // Registered here and unregistered in onPause, so the pair stays balanced across every
        // resume and pause.
        registerReceiver(mUSBConnectionReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mUSBConnectionReceiver);
    }

    @Override
    protected CordovaWebView makeWebView() {
        CustomWebViewImpl customWebView = getCustomWebView();
        customWebView.setmClientListener(new CustomWebViewImpl.OnClientListener() {
            @Override
            public void onBeforePageStarted(String newUrl) {
                ConsoleMessage cm = new ConsoleMessage("load: " + mFileManager.getRelativeUri(newUrl), null, 1,ConsoleMessage.MessageLevel.LOG);
                ConsoleLogManager.getInstance().add(cm);
            }

            @Override
            public void onAfterPageFinishedLoading(String newUrl) {
            }
        });
        return customWebView;
    }

    @Override
    protected String getConfigXmlPath() {
        // config.xml is read from the synced project's local files rather than from the app's own
        // assets.
        return mFileManager.getAbsolutePath("config.xml");
    }

    @Override
    protected void resync() {
        // After the base resync, a sync dialog runs for the current project; the page reloads only
        // when the sync finishes, and a cancel leaves the current page as it is.
        super.resync();
        final LocalProject project = (LocalProject) getProject();
        ProjectSyncDialogFragment projectSyncDialogFragment = new ProjectSyncDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable("project_entry", project);
        projectSyncDialogFragment.setArguments(args);
        projectSyncDialogFragment.setSyncFinishListener(new ProjectSyncDialogFragment.OnSyncFinishListener() {
            @Override
            public void onSyncFinished() {
                reload();
            }

            @Override
            public void onSyncCanceled() {
            }
        });
        projectSyncDialogFragment.show(getFragmentManager());
    }

    @Override
    protected void liveSync(final List<SseMessage> messages) {
        // The Handler is bound to the thread calling liveSync, so the posted toast and reload run
        // there while the message handlers run on the new thread.
        final Handler handler = new Handler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean isReloadNeeded = false;
                for (SseMessage message : messages) {
                    // Messages for other servers or projects are skipped; a single matching
                    // message is enough to trigger one reload, even if no handler is returned for
                    // it.
                    if (mServerId.equals(message.getServerId()) && mProjectId.equals(message.getProjectId())) {
                        LocalServer server = mLocalServerManager.get(message.getServerId());
                        LocalMessageHandler messageHandler = mSseConnectionManager.getLocalMessageHandler(getApplicationContext(), server, message);
                        if (messageHandler != null) {
                            messageHandler.execute();
                        }
                        isReloadNeeded = true;
                    }
                }
                // Several matching messages still cause just one toast and one reload, after all
                // handlers have run.
                if (isReloadNeeded) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), R.string.monacad_live_reloaded, Toast.LENGTH_SHORT).show();
                            reload();
                        }
                    });
                }
            }
        }).start();
    }

    public BaseDebugMenu buildDebugMenu() {
        // The menu is sized from the display's full pixel width and height, read through the
        // deprecated Display getters.
        @SuppressWarnings("deprecation") int width = getWindowManager().getDefaultDisplay().getWidth();
        @SuppressWarnings("deprecation") int height = getWindowManager().getDefaultDisplay().getHeight();
        LocalDebugMenu debugMenu = new LocalDebugMenu(this, width, height,
                mLocalServerManager.get(mServerId), (LocalProject) getProject(),
                getMemoryView(), mIsSystemWebView);
        debugMenu.onClickInspector(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The inspector, app log and screenshot actions all clear
                // mIsEnabledResyncByRestart before leaving; the reload action leaves the flag
                // unchanged.
                mIsEnabledResyncByRestart = false;
                getDebugMenu().close();
                startDebugInspector();
            }
        });
        debugMenu.onClickReload(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDebugMenu().close();
                resync();
            }
        });
        debugMenu.onClickAppLog(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mIsEnabledResyncByRestart = false;
                startAppLogActivity();
            }
        });
        debugMenu.onClickBack(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back clears the shared console log and finishes without setting a result, so the
                // caller sees the default result.
                ConsoleLogManager.getInstance().clear();
                finish();
            }
        });
        debugMenu.onClickScreenShot(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mIsEnabledResyncByRestart = false;
                takeScreenshot();
            }
        });
        return debugMenu;
    }

    private void startAppLogActivity() {
        Intent intent = new Intent(this, AppLogActivity.class);
        intent.putExtra("projectId", mProjectId);
        intent.putExtra("serverId", mServerId);
        // Both this screen and the screenshot editor are started with request code 1.
        startActivityForResult(intent, 1);
    }

    private void takeScreenshot() {
        new TakeScreenshotTask(getApplicationContext(), getFragmentManager(), appView, new TakeScreenshotTask.OnTakeScreenshotListener() {
            @Override
            public void onSuccess(String cachePath) {
                Intent intent = new Intent(LocalDebugActivity.this, ScreenShotEditorActivity.class);
                intent.putExtra("key_cache_path", cachePath);
                intent.putExtra("project_id", mProjectId);
                startActivityForResult(intent, 1);
            }

            @Override
            public void onError(String message) {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
            }
        }).execute();
    }

    private void startDebugInspector() {
        // The checks run in this order and only the first failure is reported: a system WebView
        // below KitKat, no network, the ADB setting disabled, then USB not plugged in.
        if (mIsSystemWebView && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            showUrlOpenDialog(getString(R.string.monacad_toast_local_inspector_error_api_level));
        } else if (!NetworkUtil.isConnected(getApplicationContext())) {
            Toast.makeText(getApplicationContext(), R.string.monacad_no_connection_available, Toast.LENGTH_LONG).show();
        } else if (Settings.Global.getInt(getApplicationContext().getContentResolver(), Settings.Global.ADB_ENABLED, 0) != 1) {
            showUrlOpenDialog(getString(R.string.monacad_toast_local_inspector_error_usb_debug));
        } else if (!mUSBConnected) {
            showUrlOpenDialog(getString(R.string.monacad_toast_local_inspector_error_not_connected));
        } else {

            // Name of the DevTools socket exposed by the web view
            String targetSocketName = null;
            // A system WebView exposes a DevTools socket whose name includes the process id; any
            // other web view uses a socket name built from the package name.
            if (mIsSystemWebView) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    targetSocketName = "webview_devtools_remote_" + android.os.Process.myPid();
                } else {
                    showUrlOpenDialog(getString(R.string.monacad_toast_local_inspector_error_api_level));
                }
            } else {
                targetSocketName = getApplication().getPackageName() + "_devtools_remote";
            }

            if (targetSocketName != null) {
                final ProgressDialogFragment dialog = new ProgressDialogFragment();
                dialog.setMessage(getString(R.string.monacad_please_wait));
                // The task gets the local server, the socket name and the current page URL; a
                // non-null result is treated as success and null as a load failure.
                new LocalInspectorTask(getApplicationContext(), mLocalServerManager.get(mServerId), targetSocketName, appView.getUrl()) {
                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        // The progress dialog is shown before the background work starts and
                        // dismissed in onPostExecute whatever the result.
                        dialog.show(getFragmentManager());
                    }

                    @Override
                    protected void onPostExecute(String result) {
                        super.onPostExecute(result);
                        dialog.dismiss();
                        if (result != null) {
                            Toast.makeText(getApplicationContext(), R.string.monacad_toast_local_inspector_success, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getApplicationContext(), R.string.monacad_toast_local_inspector_error_load, Toast.LENGTH_LONG).show();
                        }
                    }
                }.execute();
            }
        }
    }

    /**
     * Shows a dialog that cannot be cancelled; Yes opens the inspector setup URL in a viewer, and
     * Dismiss only closes it.
     */
    private void showUrlOpenDialog(String message) {
        AlertDialogFragment dialog = new AlertDialogFragment();
        dialog.setCancelable(false);
        dialog.setMessage(message);
        dialog.setPositiveButton(getString(R.string.monacad_yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Uri uri = Uri.parse(getString(R.string.monacad_url_setup_inspector));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });
        dialog.setNegativeButton(getString(R.string.monacad_dismiss), null);
        dialog.show(getFragmentManager());
    }

    @Override
    protected BaseProject getProject() {
        // The project is looked up by id on each call, so later changes in the manager are visible
        // to resync and the menu.
        return mLocalProjectManager.get(mProjectId);
    }

    @Override
    public String getProjectRootDir() {
        return mFileManager.getRootDir();
    }

    @Override
    public byte[] getRawBytes(String url) {
        // Raw file contents for a URL come from the project's local file manager.
        return mFileManager.getRawBytes(url);
    }
}
