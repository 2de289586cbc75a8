/*
 * Hosts a Cordova web view for one cloud project, whose id comes from the launching intent, and
 * keeps it in step with server-sent events. Cloud events for the same project trigger a full
 * resync, and live-sync batches are applied on a background thread before a reload. Events for
 * another project, or for a local server, end the screen with a restart result. File paths, the
 * config file and the root URL all come from a CloudFileManager bound to the project id. Console
 * messages go to a CloudLogSender that runs between onResume and onPause.
 */
package mobi.evvanix.plugins.debugger.activity.debug;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.net.HttpURLConnection;

import mobi.evvanix.debugger.R;
import mobi.evvanix.plugins.debugger.activity.menu.AppLogActivity;
import mobi.evvanix.plugins.debugger.activity.menu.ScreenShotEditorActivity;
import mobi.evvanix.plugins.debugger.api.APIError;
import mobi.evvanix.plugins.debugger.api.cloud.CloudWebService;
import mobi.evvanix.plugins.debugger.api.cloud.handler.CloudMessageHandler;
import mobi.evvanix.plugins.debugger.cordova.CustomWebViewImpl;
import mobi.evvanix.plugins.debugger.dialog.ProjectSyncDialogFragment;
import mobi.evvanix.plugins.debugger.dialog.SseConnectionLimitDialogFragment;
import mobi.evvanix.plugins.debugger.file.CloudFileManager;
import mobi.evvanix.plugins.debugger.listener.OnLogInListener;
import mobi.evvanix.plugins.debugger.log.CloudLogManager;
import mobi.evvanix.plugins.debugger.log.CloudLogSender;
import mobi.evvanix.plugins.debugger.log.ConsoleLogManager;
import mobi.evvanix.plugins.debugger.manager.CloudProjectManager;
import mobi.evvanix.plugins.debugger.model.BaseProject;
import mobi.evvanix.plugins.debugger.model.CloudProject;
import mobi.evvanix.plugins.debugger.model.LocalServer;
import mobi.evvanix.plugins.debugger.model.LoginResult;
import mobi.evvanix.plugins.debugger.model.Plugin;
import mobi.evvanix.plugins.debugger.model.SseMessage;
import mobi.evvanix.plugins.debugger.receiver.CloudSseReceiver;
import mobi.evvanix.plugins.debugger.receiver.LocalSseReceiver;
import mobi.evvanix.plugins.debugger.task.CheckInstalledPluginTask;
import mobi.evvanix.plugins.debugger.task.TakeScreenshotTask;
import mobi.evvanix.plugins.debugger.view.EvvanixToast;
import mobi.evvanix.plugins.debugger.view.debugmenu.BaseDebugMenu;
import mobi.evvanix.plugins.debugger.view.debugmenu.CloudDebugMenu;

import org.apache.cordova.CordovaWebView;

/**
 * Cloud Project用のデバッグ画面です。
 */
public class CloudDebugActivity extends BaseDebugActivity {

    /** リクエストコード:Cloud Project */
    public static final int REQUEST_CODE_CLOUD_DEBUG     = 100;
    /** 結果コード:Cloud Projectの再起動 */
    public static final int RESULT_CODE_CLOUD_RESTART    = 10;

    /**
     * Intent extra holding the project id; startAppLogActivity passes the same value as the
     * literal "projectId".
     */
    public static final String KEY_PROJECT_ID = "projectId";
    protected CloudProjectManager mCloudProjectManager;

    private CloudLogSender mCloudLogSender;
    private CloudFileManager mFileManager;

        /**
         * Routes cloud events by project id: a matching id resyncs in place, while any other id
         * returns RESULT_CODE_CLOUD_RESTART with the event intent and closes this screen.
         */
        private CloudSseReceiver mCloudSseReceiver = new CloudSseReceiver(this) {
            @Override
            public void onProjectStart(Context context, Intent intent, SseMessage sseMessage) {
                // Calling equals on mProjectId means a message with a null project id counts as a
                // different project; mProjectId itself must be non-null.
                if (mProjectId.equals(sseMessage.getProjectId()))
                    resync();
                else {
                    setResult(RESULT_CODE_CLOUD_RESTART, intent);
                    finish();
                }
            }

            @Override
            public void onResync(Context context, Intent intent, SseMessage sseMessage) {
                // A resync event follows the same path as a project start, so a matching id
                // resyncs and a foreign id forces a restart.
                onProjectStart(context, intent, sseMessage);
            }

            @Override
            public void onLiveSync(Context context, Intent intent, List<SseMessage> messages) {
                // Live-sync batches are only scheduled here; they run later through liveSync.
                prepareScheduledLiveReloading(messages);
            }

            @Override
            public void onExceedLimit(Context context, Intent intent, String message) {
                SseConnectionLimitDialogFragment dialog = new SseConnectionLimitDialogFragment();
                dialog.setMessage(message);
                dialog.show(getFragmentManager(), "");
            }

        // On a 401, the receiver logs in again with the stored token and reconnects the cloud
        // event stream only if that succeeds.
        @Override
        public void onConnectionFail401(Context context, Intent intent) {
            CloudWebService.getInstance(getApplicationContext()).loginByToken(
                    new OnLogInListener() {
                        @Override
                        public void onLogin(LoginResult result) {
                            mSseConnectionManager.reconnectCloudSse();
                        }

                        @Override
                        public void onError(APIError error) {
                            // A 503 is ignored so the screen stays open while the service is
                            // unavailable; any other login error closes it.
                            if (error.getErrorCode() == HttpURLConnection.HTTP_UNAVAILABLE)
                                return;
                            finish();
                        }
                    });
        }
    };

    /**
     * Any local-server project start ends this cloud screen and returns RESULT_CODE_LOCAL_RESTART
     * with the received intent.
     */
    private LocalSseReceiver mLocalSseReceiver = new LocalSseReceiver(this) {

        @Override
        public void onProjectStart(Context context, Intent intent, LocalServer localServer, SseMessage sseMessage) {
            // Any local-server project start ends this cloud screen and returns
            // RESULT_CODE_LOCAL_RESTART with the received intent.
            setResult(LocalDebugActivity.RESULT_CODE_LOCAL_RESTART, intent);
            finish();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The id and file manager are set before super.onCreate, so overrides such as
        // getConfigXmlPath that read mFileManager have it if the base class calls them during
        // setup.
        mProjectId = getIntent().getStringExtra(KEY_PROJECT_ID);

        mFileManager = new CloudFileManager(mProjectId, this);
        mCloudLogSender = new CloudLogSender(getApplicationContext());

        super.onCreate(savedInstanceState);

        // getProject reads this manager, so it only works after this assignment and not during
        // super.onCreate.
        mCloudProjectManager = CloudProjectManager.getInstance(getApplicationContext());
        setDebugMenu(buildDebugMenu());

        mSseConnectionManager.setCloudSseReceiver(mCloudSseReceiver);
        mSseConnectionManager.setLocalSseReceiver(mLocalSseReceiver);

        // launchUrl is read only after super.onCreate; its root is rewritten to point into this
        // project's files.
        mRootUrl = mFileManager.replaceUrlRoot(launchUrl);

        loadRootUrl();

        // Runs as an async task, so the page starts loading before any missing-plugin warning
        // appears.
        checkNonInstalledPlugins();
     }


    @Override
    protected void onResume() {
        super.onResume();
        // Log sending starts on every resume and is stopped in onPause, so logs are only pushed
        // while the screen is in the foreground.
        System.gc();

        mCloudLogSender.start(mProjectId);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mCloudLogSender.stop();
    }

    @Override
    protected CordovaWebView makeWebView() {
        CustomWebViewImpl customWebView = getCustomWebView();

        customWebView.setmClientListener(new CustomWebViewImpl.OnClientListener() {
            @Override
            public void onBeforePageStarted(String url) {
                // 読み込み開始をコンソールログに記録
                ConsoleMessage consoleMessage = new ConsoleMessage("load: " + mFileManager.getRelativeUri(url),
                        null, 1, ConsoleMessage.MessageLevel.LOG);
                ConsoleLogManager.getInstance().add(consoleMessage);
            }

            @Override
            public void onAfterPageFinishedLoading(String url) {
                // The inspector script is reinjected after each finished load, because a new page
                // drops the previous document's script tag.
                setWeinreScript();
            }
        });

        return customWebView;
    }

    @Override
    protected String getConfigXmlPath() {
        return mFileManager.getAbsolutePath("config.xml");
    }

   // --------------------------------------------------------------------------
   // private method.
   // --------------------------------------------------------------------------

    private void setWeinreScript() {
        // Nothing is injected when the project has no inspector script URI.
        if (!TextUtils.isEmpty(((CloudProject)getProject()).getInspectorJsUri())) {
            super.loadUrl("javascript:(function() {"
                    + "if (!document.getElementById('weinre-loader')) { "
                    + "var weinreScript = document.createElement('script');"
                    + "weinreScript.setAttribute('id','weinre-loader');"
                    + "weinreScript.type='text/javascript';"
                    + "weinreScript.src='" + ((CloudProject)getProject()).getInspectorJsUri() + "';"
                    + "document.body.appendChild(weinreScript);"
                    + "}"
                    + "}())");
        }
    }


    @Override
    protected void resync() {
        // After the base resync, a sync dialog is shown for the current project, and the page
        // reloads only when the sync finishes; cancelling leaves the current page as it is.
        super.resync();

        ProjectSyncDialogFragment dialog = new ProjectSyncDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("project_entry", getProject());

        dialog.setArguments(bundle);
        dialog.setSyncFinishListener(new ProjectSyncDialogFragment.OnSyncFinishListener() {
            @Override
            public void onSyncFinished() {
                reload();
            }

            @Override
            public void onSyncCanceled() {
            }

        });
        dialog.show(getFragmentManager());
   }

    @Override
    protected void liveSync(final List<SseMessage> commands) {
        // The no-argument Handler binds to the calling thread's looper, so liveSync must be called
        // on a looper thread, normally the UI thread.
        final Handler handler = new Handler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean executed = false;
                for (SseMessage message : commands) {
                    // Messages for other projects are skipped. For example, in a batch of three
                    // where the second names another project, only the first and third run.
                    if (!mProjectId.equals(message.getProjectId()))
                        continue;
                    if (!new CloudMessageHandler(getApplicationContext(), message).execute()) {
                        // The first failing message shows an error toast and stops the batch with
                        // no reload. Changes from messages that already ran stay applied.
                        showToastOnHandler(handler, getString(R.string.monacad_live_reloaded_error), Toast.LENGTH_SHORT);
                        return;
                    }
                    executed = true;
                }
                // The page reloads once per batch, and only if at least one message for this
                // project ran successfully.
                if (executed) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(
                                    getApplicationContext(),
                                    R.string.monacad_live_reloaded,
                                    Toast.LENGTH_SHORT).show();
                            reload();
                        }
                    });
                }
            }
        }).start();
    }

    @Override
    protected void sendCloudLog(ConsoleMessage msg) {
        try {
            // push can block and throw InterruptedException; in that case the stack trace is
            // printed and the log entry is dropped.
            mCloudLogSender.push(CloudLogManager.getCloudLog(msg, mFileManager));
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }


    /**
     * デバッグ用のメニューバーを取得する
     * @return デバッグメニュー
     */
    public BaseDebugMenu buildDebugMenu() {
        // The window size comes from the default display and is passed to the menu for layout.
        int windowWidth = getWindowManager().getDefaultDisplay().getWidth();
        int windowHeight = getWindowManager().getDefaultDisplay().getHeight();
        CloudProject cloudProject = (CloudProject)getProject();

        CloudDebugMenu debugMenu = new CloudDebugMenu(this, windowWidth, windowHeight, cloudProject, getMemoryView(), mIsSystemWebView);

        debugMenu.onClickAppLog(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag is cleared before opening another activity; the screenshot handler does
                // the same.
                mIsEnabledResyncByRestart = false;
                startAppLogActivity();
            }
        });

        debugMenu.onClickBack(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The shared console log is cleared before leaving, so the next debug session
                // starts with an empty log.
                ConsoleLogManager.getInstance().clear();
                finish();
            }
        });

        debugMenu.onClickReload(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // reload.
                getDebugMenu().close();
                resync();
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
        // Uses request code 1, the same code the screenshot editor uses, so results from the two
        // cannot be told apart by code.
        startActivityForResult(intent, 1);
    }


    private void takeScreenshot() {
        // WebViewからスクリーンショットを取得
        new TakeScreenshotTask(
                getApplicationContext(),
                getFragmentManager(),
                appView,
                new TakeScreenshotTask.OnTakeScreenshotListener() {
                    @Override
                    public void onSuccess(String path) {
                        Intent intent = new Intent(CloudDebugActivity.this, ScreenShotEditorActivity.class);
                        intent.putExtra("key_cache_path", path);
                        intent.putExtra("project_id", mProjectId);
                        startActivityForResult(intent, 1);
                    }

                    @Override
                    public void onError(String errorMsg) {
                        Toast.makeText(getApplicationContext(), errorMsg,
                        Toast.LENGTH_SHORT).show();
                    }
            }).execute();
    }



    private void checkNonInstalledPlugins() {
        new CheckInstalledPluginTask(getApplicationContext(), mProjectId) {
            @Override
            protected void onPostExecute(final ArrayList<Plugin> uninstalledPlugins) {
                // A null or empty result shows nothing.
                if (uninstalledPlugins != null && uninstalledPlugins.size() > 0) {
                    String plugins = "";
                    for (Plugin plugin : uninstalledPlugins) {
                        // Names are joined with newlines and the trailing newline is trimmed, so
                        // plugins A and B give "A\nB".
                        plugins += plugin.getName() + "\n";
                    }
                    EvvanixToast evvanixToast = EvvanixToast.makeText(getApplicationContext(),
                            EvvanixToast.ImageType.NONE, getString(R.string.monacad_project_installed_plugin_error), plugins.trim(), false);
                    evvanixToast.show();
                }
            }
        }.execute();
    }



    @Override
    protected BaseProject getProject() {
        // The project is looked up by id on every call rather than cached. Callers cast the result
        // to CloudProject, so the manager must hold a cloud project under this id.
        return mCloudProjectManager.get(mProjectId);
    }

    @Override
    public String getProjectRootDir() {
        return mFileManager.getRootDir();
    }

    @Override
    public byte[] getRawBytes(String path) {
        // File reads go through the project's file manager, so paths resolve against the project
        // root that getProjectRootDir returns.
        return mFileManager.getRawBytes(path);
    }
}
