/*
 * Runs the debugger's main screen: a toolbar, a left navigation drawer, a right detail drawer and
 * a content container whose fragment is swapped to match the chosen menu entry, which is tracked
 * in the static mShowProjectType. onCreate builds the drawers and footer from the last logged-in
 * user, shows either the combined or the cloud-only project list depending on DebuggerConfig,
 * loads local servers in the background and attaches two SSE receivers to an SseConnectionManager
 * that registers them only between onResume and onPause. SSE events and debug-activity results
 * lead either to refreshFragment or to a sync flow: look the project up, fetch the project lists
 * if it is missing, show a ProjectSyncDialogFragment, then start CloudDebugActivity or
 * LocalDebugActivity for a result. The footer, the drawer header, a failed token login and a
 * still-missing overlay permission all lead to onLogout, which runs LogoutTask and returns to the
 * login screen.
 */
package mobi.evvanix.plugins.debugger.activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.Map;
import java.net.HttpURLConnection;

import mobi.evvanix.debugger.R;
import mobi.evvanix.plugins.debugger.DebuggerConfig;
import mobi.evvanix.plugins.debugger.activity.debug.CloudDebugActivity;
import mobi.evvanix.plugins.debugger.activity.debug.LocalDebugActivity;
import mobi.evvanix.plugins.debugger.api.APIError;
import mobi.evvanix.plugins.debugger.api.cloud.CloudWebService;
import mobi.evvanix.plugins.debugger.dialog.LocalServerFoundDialogFragment;
import mobi.evvanix.plugins.debugger.dialog.ProjectSyncDialogFragment;
import mobi.evvanix.plugins.debugger.dialog.SseConnectionLimitDialogFragment;
import mobi.evvanix.plugins.debugger.fragment.DebuggerInformationFragment;
import mobi.evvanix.plugins.debugger.fragment.DebuggerSettingFragment;
import mobi.evvanix.plugins.debugger.fragment.LocalServerListFragment;
import mobi.evvanix.plugins.debugger.fragment.ProjectListFragment;
import mobi.evvanix.plugins.debugger.listener.OnLogInListener;
import mobi.evvanix.plugins.debugger.manager.CloudProjectManager;
import mobi.evvanix.plugins.debugger.manager.LocalProjectManager;
import mobi.evvanix.plugins.debugger.manager.LocalServerManager;
import mobi.evvanix.plugins.debugger.manager.LoginHistoryManager;
import mobi.evvanix.plugins.debugger.manager.SseConnectionManager;
import mobi.evvanix.plugins.debugger.model.CloudProject;
import mobi.evvanix.plugins.debugger.model.LocalProject;
import mobi.evvanix.plugins.debugger.model.LocalServer;
import mobi.evvanix.plugins.debugger.model.LoginResult;
import mobi.evvanix.plugins.debugger.model.SseMessage;
import mobi.evvanix.plugins.debugger.model.User;
import mobi.evvanix.plugins.debugger.receiver.CloudSseReceiver;
import mobi.evvanix.plugins.debugger.receiver.LocalSseReceiver;
import mobi.evvanix.plugins.debugger.task.GetAllProjectListDialogTask;
import mobi.evvanix.plugins.debugger.task.GetLocalProjectListTask;
import mobi.evvanix.plugins.debugger.task.LogoutTask;
import mobi.evvanix.plugins.debugger.util.Util;
import mobi.evvanix.plugins.debugger.view.AccountInformationBarView;
import mobi.evvanix.plugins.debugger.view.EvvanixToast;

/**
 * Both AccountInformationBarView instances, the footer and the drawer header, register this
 * activity as their logout listener, so a logout tap in either one reaches onLogout.
 */
public class MainActivity extends BaseActivity implements AccountInformationBarView.OnLogoutListener {
    /**
     * Created in onCreate; onResume and onPause call it unconditionally, which works because
     * onCreate always runs before the first resume.
     */
    private SseConnectionManager mSseConnectionManager;
    private DrawerLayout mDrawerLayout;
    /**
     * Right drawer frame; its child views are cleared whenever the drawer settles closed and again
     * before openDetail puts in a new fragment.
     */
    private ViewGroup mDetailLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    private LocalProjectManager mLocalProjectManager;
    /**
     * Left drawer frame, assigned in initLeftDrawer; onKeyUp passes it to isDrawerOpen and
     * openDrawer to toggle navigation.
     */
    private ViewGroup mMenuLayout;

    /**
     * Matched in onActivityResult to schedule the overlay re-check; that test is separate from the
     * debug request-code test, so the codes must stay distinct.
     */
    private static final int ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE = 999;

    /**
     * Returned by the doAutoLogin override; it starts false and is public so code outside this
     * class can change it.
     */
    public boolean mAutoLogin = false;

    @Override
    protected boolean doAutoLogin() {
        return mAutoLogin;
    }

    /**
     * Only the three project-list screens are added under this tag, and refreshFragment finds the
     * current list by it; every other screen is added untagged.
     */
    private static final String FRAGMENT_TAG_PROJECT_LIST = "projects";

    // DrawerMenu enum
    public enum MainMenuNav {
        ALL_PROJECT,
        CLOUD_PROJECT,
        LOCAL_PROJECT,
        LOCAL_COMPUTER,
        DEBUGGER_SETTING,
        DEBUGGER_INFORMATION,
    }

    // Current Selected Menu
    public static MainMenuNav mShowProjectType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display awake for as long as this window is showing.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.monacad_activity_main);

        // initDrawer passes getToolbar() to the ActionBarDrawerToggle, so the toolbar has to be
        // set up before the drawers.
        initToolbar(R.id.monacad_main_toolbar, R.string.monacad_evvanix);

        boolean useLocalProjects = DebuggerConfig.isUseLocalProjects(this);

        // The drawer header and the footer both show this same last-login user, one by email and
        // one by name.
        User user = LoginHistoryManager.getLastLoginUser(getApplicationContext());
        initDrawer(user);
        initFooter(user);

        // Same choice the all-projects menu button makes, but here the setting is read only once,
        // at creation.
        if (useLocalProjects) {
            showAllProjectListFragment();
        } else {
            showCloudProjectListFragment();
        }

        // Kept for the cache lookups in syncLocalProject.
        mLocalProjectManager = LocalProjectManager.getInstance(getApplicationContext());
        // Loads saved local servers off the UI thread; nothing here waits for it to finish.
        new ConnectionTask().execute();

        // Receivers are only attached here; they start receiving when onResume registers them.
        mSseConnectionManager = new SseConnectionManager(getApplicationContext());
        mSseConnectionManager.setCloudSseReceiver(mCloudSseReceiver);
        mSseConnectionManager.setLocalSseReceiver(mLocalSseReceiver);

        // Ask for the overlay permission when it is not granted.
        if (!EvvanixToast.checkOverlay(this)) {
            // The package: URI makes the settings screen open on this app's own overlay entry.
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent, ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Runs for every returning activity, so the visible list is redrawn whichever screen came
        // back.
        refreshFragment();

        // The request codes are the ones passed to startActivityForResult for CloudDebugActivity
        // and LocalDebugActivity below; the result codes decide whether the returned message is
        // synced as a cloud or a local project.
        if (CloudDebugActivity.REQUEST_CODE_CLOUD_DEBUG == requestCode ||
            LocalDebugActivity.REQUEST_CODE_LOCAL_DEBUG == requestCode
        ) {
            if (CloudDebugActivity.RESULT_CODE_CLOUD_RESTART == resultCode) {
                // The "sse.intent.message" extra is read without a null check on data or on the
                // extra, so a debug activity returning a restart code must always attach a
                // serialized SseMessage.
                SseMessage sseMessage = (SseMessage) data.getSerializableExtra("sse.intent.message");
                String projectId = sseMessage.getProjectId();
                // Goes through syncCloudProject, the same path a live cloud project-start event
                // takes, so a restart reopens the sync dialog.
                syncCloudProject(projectId);
            } else if (LocalDebugActivity.RESULT_CODE_LOCAL_RESTART == resultCode) {
                SseMessage sseMessage = (SseMessage) data.getSerializableExtra("sse.intent.message");
                String projectId = sseMessage.getProjectId();
                // Local counterpart of the branch above; the project id is looked up through the
                // local project manager.
                syncLocalProject(projectId);
            }
        }

        if (ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE == requestCode) {
            // Re-check the overlay permission after a short delay; log out if it is still missing.
            final MainActivity context = this;

            // The no-argument Handler binds to the current thread's looper; onActivityResult runs
            // on the UI thread, so the check and any onLogout after 1000 ms also run there.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!EvvanixToast.checkOverlay(context)) {
                        onLogout();
                    }
                }
            }, 1000);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Receivers are live only while the activity is in the foreground; onPause unregisters
        // them, so SSE events that arrive while paused are not handled here.
        mSseConnectionManager.registReceiver();

        // Data is cleared before the toast, so a later resume with the same intent does not show
        // the already-logged-in message again.
        if (getIntent().getData() != null) {
            getIntent().setData(null);
            Toast.makeText(this, getString(R.string.monacad_local_login_error_already_login), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mSseConnectionManager.unregistReceiver();
    }

    private CloudSseReceiver mCloudSseReceiver = new CloudSseReceiver(this) {
        @Override
        public void onConnectionFail401(Context context, Intent intent) {
            // A 401 on the cloud stream triggers a login with the stored token; on success only
            // the cloud SSE connection is reconnected, and the local one is left alone.
            CloudWebService.getInstance(getApplicationContext()).loginByToken(new OnLogInListener() {
                @Override
                public void onLogin(LoginResult loginResult) {
                    mSseConnectionManager.reconnectCloudSse();
                }

                @Override
                public void onError(APIError error) {
                    // Don't log out on error code 503.
                    if (error.getErrorCode() == HttpURLConnection.HTTP_UNAVAILABLE) {
                        return;
                    }

                    // Any error other than 503 ends the session.
                    onLogout();
                }
            });
        }

        @Override
        public void onProjectStart(Context context, Intent intent, SseMessage sseMessage) {
            // A project started from the cloud side goes straight into the sync flow.
            String projectId = sseMessage.getProjectId();
            syncCloudProject(projectId);
        }

        @Override
        public void onExceedLimit(Context context, Intent intent, String message) {
            // The tag passed to show is empty, so this dialog cannot be found by tag later.
            SseConnectionLimitDialogFragment dialogFragment = new SseConnectionLimitDialogFragment();
            dialogFragment.setMessage(message);
            dialogFragment.show(getFragmentManager(), "");
        }
    };

    private LocalSseReceiver mLocalSseReceiver = new LocalSseReceiver(this) {
        @Override
        public void onFoundServer(Context context, Intent intent, LocalServer localServer) {
            // Every found server refreshes the list, but only a server flagged as first found also
            // gets the found-server dialog, shown with retry off.
            refreshFragment();

            if (localServer.isFirstFound()) {
                LocalServerFoundDialogFragment dialogFragment = new LocalServerFoundDialogFragment();
                dialogFragment.setLocalServer(localServer);
                dialogFragment.setIsRetry(false);
                dialogFragment.show(getFragmentManager());
            }
        }

        @Override
        public void onLostServer(Context context, Intent intent, LocalServer localServer) {
            refreshFragment();
        }

        @Override
        public void onUnpairServer(Context context, Intent intent, LocalServer localServer) {
            // The base receiver's handling runs before the refresh, so the list is redrawn after
            // it has finished.
            super.onUnpairServer(context, intent, localServer);
            refreshFragment();
        }

        @Override
        public void onConnectionOnline(Context context, Intent intent, LocalServer server) {
            // Shows a connected toast with the server's info string, then fetches that server's
            // project list; success redraws the screen and failure only shows a toast.
            EvvanixToast.makeText(
                    getApplicationContext(),
                    EvvanixToast.ImageType.ONLINE,
                    getString(R.string.monacad_toast_local_connected_title),
                    getString(R.string.monacad_toast_local_connected_message) + "\n" + server.getInfoString()).show();

            new GetLocalProjectListTask(context, server, new LocalProjectManager.OnGetLocalProjectListListener() {
                @Override
                public void onSuccess() {
                    refreshFragment();
                }

                @Override
                public void onError(APIError error) {
                    Toast.makeText(getApplicationContext(), getString(R.string.monacad_local_error_get_project_list), Toast.LENGTH_LONG).show();
                }
            }).execute();
        }

        @Override
        public void onConnectionOffline(Context context, Intent intent, LocalServer server) {
            // Same order as onUnpairServer: base handling first, then the redraw.
            super.onConnectionOffline(context, intent, server);
            refreshFragment();
        }

        @Override
        public void onProjectStart(Context context, Intent intent, LocalServer server, SseMessage sseMessage) {
            String projectId = sseMessage.getProjectId();
            // A project started from a local server goes into the local sync flow.
            syncLocalProject(projectId);
        }
    };

    /**
     * LOCAL_COMPUTER is redrawn by replacing it with a new LocalServerListFragment, which also
     * clears the back stack. Any other value looks up the tagged list fragment and asks it to
     * redraw; on the settings or information screens the replace has removed that fragment, so the
     * lookup returns null and nothing happens.
     */
    public void refreshFragment() {
        switch (mShowProjectType) {
        case LOCAL_COMPUTER:
            showLocalComputerListFragment();
            break;
        default:
            Fragment fragment = getFragmentManager().findFragmentByTag(FRAGMENT_TAG_PROJECT_LIST);
            if (fragment != null && fragment instanceof ProjectListFragment) {
                ((ProjectListFragment) fragment).showProjectList();
            }
        }
    }

    /**
     * Tries the cached cloud project first. On a miss, GetAllProjectListDialogTask refreshes the
     * lists and onPostExecute looks the id up again; a second miss shows the cannot-run toast
     * instead of a dialog. The task's result string is not examined.
     */
    private void syncCloudProject(final String projectId) {
        final CloudProject cloudProject = CloudProjectManager.getInstance(getApplicationContext()).get(projectId);
        if (cloudProject != null) {
            showCloudProjectSyncDialog(cloudProject);
        } else {
            new GetAllProjectListDialogTask(getApplicationContext(), getFragmentManager()) {
                // Runs on the UI thread after the task; super runs first so the task's own
                // completion handling comes before the second lookup.
                protected void onPostExecute(String result) {
                    super.onPostExecute(result);

                    CloudProject cloudProject = CloudProjectManager.getInstance(getApplicationContext()).get(projectId);
                    if (cloudProject != null) {
                        showCloudProjectSyncDialog(cloudProject);
                    } else {
                        EvvanixToast.makeText(
                                getApplicationContext(),
                                EvvanixToast.ImageType.NONE,
                                R.string.monacad_toast_cannot_run_project_title,
                                R.string.monacad_toast_cannot_run_project_message).show();
                    }
                };
            }.execute();
        }
    }

    /**
     * Same two-step lookup as syncCloudProject, but against mLocalProjectManager; both use the
     * all-projects task, so a refresh loads cloud and local lists alike.
     */
    private void syncLocalProject(final String projectId) {
        LocalProject project = mLocalProjectManager.get(projectId);
        if (project != null) {
            showLocalProjectSyncDialog(project);
        } else {
            new GetAllProjectListDialogTask(getApplicationContext(), getFragmentManager()) {
                protected void onPostExecute(String result) {
                    super.onPostExecute(result);

                    LocalProject localProject = mLocalProjectManager.get(projectId);
                    if (localProject != null) {
                        showLocalProjectSyncDialog(localProject);
                    } else {
                        EvvanixToast.makeText(
                                getApplicationContext(),
                                EvvanixToast.ImageType.NONE,
                                R.string.monacad_toast_cannot_run_project_title,
                                R.string.monacad_toast_cannot_run_project_message).show();
                    }
                };
            }.execute();
        }
    }

    /**
     * An optional notify message is shown first as a caution toast, picking the "ja" entry on a
     * Japanese locale and "en" otherwise. For example, {"en":"Maintenance"} on an English device
     * shows "Maintenance". Any exception in that step, such as a value that is not a String, is
     * printed and the sync dialog is still shown.
     */
    public void showCloudProjectSyncDialog(final CloudProject project) {
        Map notifyMessage = project.getNotifyMessage();
        if (notifyMessage != null) {
            try {
                String message = (String) (Util.isJapaneseLocale() ? notifyMessage.get("ja") : notifyMessage.get("en"));

                EvvanixToast.makeText(
                        this,
                        EvvanixToast.ImageType.CAUTION,
                        getString(R.string.monacad_toast_caution_title),
                        message,
                        true).show();
            } catch(Exception e) {
                System.out.println(e);
            }
        }

        ProjectSyncDialogFragment projectSyncDialogFragment = new ProjectSyncDialogFragment();

        Bundle bundle = new Bundle();
        // Both sync dialog paths pass the project under the same "project_entry" key.
        bundle.putSerializable("project_entry", project);
        projectSyncDialogFragment.setArguments(bundle);

        projectSyncDialogFragment.setSyncFinishListener(new ProjectSyncDialogFragment.OnSyncFinishListener() {
            @Override
            public void onSyncFinished() {
                Intent intent = new Intent(MainActivity.this, CloudDebugActivity.class);
                intent.putExtra("project_cordova_version", project.getCordovaVersion());
                intent.putExtra("projectId", project.getId());
                // The debug activity's result comes back to onActivityResult under this request
                // code, where a restart result sends the project through syncCloudProject again.
                startActivityForResult(intent, CloudDebugActivity.REQUEST_CODE_CLOUD_DEBUG);
            }

            @Override
            public void onSyncCanceled() {
                // do nothing
            }

        });
        projectSyncDialogFragment.show(getFragmentManager());
    }

    /**
     * Local version of the sync dialog: there is no notify-message toast, and the server id is
     * also passed so LocalDebugActivity is given the server that owns the project.
     */
    public void showLocalProjectSyncDialog(final LocalProject localProject) {
        ProjectSyncDialogFragment projectSyncDialogFragment = new ProjectSyncDialogFragment();

        Bundle bundle = new Bundle();
        bundle.putSerializable("project_entry", localProject);
        projectSyncDialogFragment.setArguments(bundle);

        projectSyncDialogFragment.setSyncFinishListener(new ProjectSyncDialogFragment.OnSyncFinishListener() {
            @Override
            public void onSyncFinished() {
                Intent intent = new Intent(MainActivity.this, LocalDebugActivity.class);
                intent.putExtra("project_cordova_version", localProject.getCordovaVersion());
                intent.putExtra("projectId", localProject.getId());
                intent.putExtra("serverId", localProject.getServerId());
                // A restart result from here comes back through onActivityResult into
                // syncLocalProject.
                startActivityForResult(intent, LocalDebugActivity.REQUEST_CODE_LOCAL_DEBUG);
            }

            @Override
            public void onSyncCanceled() {
                // do nothing
            }

        });
        projectSyncDialogFragment.show(getFragmentManager());
    }

    /**
     * The three list screens create the same fragment class and differ only in the
     * mShowProjectType value set just before the switch.
     */
    public void showAllProjectListFragment() {
        mShowProjectType = MainMenuNav.ALL_PROJECT;

        ProjectListFragment fr = new ProjectListFragment();
        switchFragment(fr, FRAGMENT_TAG_PROJECT_LIST);
    }

    public void showCloudProjectListFragment() {
        mShowProjectType = MainMenuNav.CLOUD_PROJECT;

        ProjectListFragment fr = new ProjectListFragment();
        switchFragment(fr, FRAGMENT_TAG_PROJECT_LIST);
    }

    public void showLocalProjectListFragment() {
        mShowProjectType = MainMenuNav.LOCAL_PROJECT;

        ProjectListFragment fr = new ProjectListFragment();
        switchFragment(fr, FRAGMENT_TAG_PROJECT_LIST);
    }

    public void showLocalComputerListFragment() {
        mShowProjectType = MainMenuNav.LOCAL_COMPUTER;

        // Added without a tag, which is why refreshFragment redraws this screen by recreating it
        // instead of looking it up.
        LocalServerListFragment fr = new LocalServerListFragment();
        switchFragment(fr);
    }

    private void showDebuggerInfoFragment() {
        mShowProjectType = MainMenuNav.DEBUGGER_INFORMATION;
        DebuggerInformationFragment fr = new DebuggerInformationFragment();
        switchFragment(fr);
    }

    private void showOptionFragment() {
        mShowProjectType = MainMenuNav.DEBUGGER_SETTING;
        DebuggerSettingFragment fr = new DebuggerSettingFragment();
        switchFragment(fr);
    }

    private void switchFragment(Fragment fr) {
        switchFragment(fr, null);
    }

    /**
     * Replaces whatever is in the main container, commits, clears the back stack and then
     * refreshes the options menu. An IllegalStateException, which commit throws after the
     * activity's state has been saved, is printed and the switch is skipped, leaving the old
     * screen in place.
     */
    private void switchFragment(Fragment fr, String tag) {
        try {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            if (tag == null) {
                transaction.replace(R.id.monacad_main_container, fr);
            } else {
                transaction.replace(R.id.monacad_main_container, fr, tag);
            }
            transaction.commit();
            clearBackStack();

            // invalidateOptionsMenu exists only from API level 14, hence the version check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                invalidateOptionsMenu();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * The count is read once and each pass pops one entry immediately; for example, 3 entries give
     * 3 synchronous pops, leaving the stack empty.
     */
    private void clearBackStack() {
        FragmentManager manager = getFragmentManager();
        for (int i = manager.getBackStackEntryCount(); i > 0; i--) {
            manager.popBackStackImmediate();
        }
    }

    private void initFooter(User user) {
        // The footer shows the user's name, while the drawer header in initLeftDrawer shows the
        // email.
        AccountInformationBarView v = findViewById(R.id.monacad_main_footer);
        v.setUserInformation(getFragmentManager(), user);
        v.setName(user.getName());
        v.setLogoutListener(this);
    }

    // Left Navigation
    private void initLeftDrawer(User user) {
        AccountInformationBarView v = findViewById(R.id.monacad_navigation_user_info);
        v.setUserInformation(getFragmentManager(), user);
        v.setName(user.getEmail());
        v.setLogoutListener(this);

        mMenuLayout = findViewById(R.id.monacad_left_drawer_frame);
        // Returning true consumes every touch on the drawer frame, so taps on empty drawer space
        // do not reach the content underneath.
        mMenuLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        }
        );

        /* init all project Button */
        findViewById(R.id.id_monacad_nav_menu_all_projects).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The setting is read again at click time, so this button follows the current
                // value, not the one read at creation.
                boolean isUseLocalProjects = DebuggerConfig.isUseLocalProjects(MainActivity.this);
                if (isUseLocalProjects) {
                    showAllProjectListFragment();
                } else {
                    showCloudProjectListFragment();
                }
                closeNavigation();
            }
        });

        /* init project Buttons */
        boolean isUseLocalProjects = DebuggerConfig.isUseLocalProjects(this);
        if (isUseLocalProjects) {
            findViewById(R.id.id_monacad_nav_menu_cloud_projects).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showCloudProjectListFragment();
                    closeNavigation();
                }
            });

            findViewById(R.id.id_monacad_nav_menu_local_projects).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showLocalProjectListFragment();
                    closeNavigation();
                }
            });

            findViewById(R.id.id_monacad_nav_menu_local_computers).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showLocalComputerListFragment();
                    closeNavigation();
                }
            });
        } else {
            // The rows are removed from the layout rather than hidden, so with this setting off
            // they no longer exist in the drawer at all.
            LinearLayout linearLayout = findViewById(R.id.monacad_navigation_project_list);
            View cloudView = findViewById(R.id.id_monacad_nav_menu_cloud_projects);
            linearLayout.removeView(cloudView);

            View localView = findViewById(R.id.id_monacad_nav_menu_local_projects);
            linearLayout.removeView(localView);

            View computerView = findViewById(R.id.id_monacad_nav_menu_local_computers);
            linearLayout.removeView(computerView);
        }

        findViewById(R.id.id_monacad_nav_menu_debugger_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showOptionFragment();
                closeNavigation();
            }
        });

        findViewById(R.id.id_monacad_nav_menu_debugger_information).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDebuggerInfoFragment();
                closeNavigation();
            }
        });
    }
    /**
     * closeDrawers closes every open drawer, so the right detail drawer closes too.
     */
    public void closeNavigation() {
        DrawerLayout drawerLayout = findViewById(R.id.monacad_app);
        drawerLayout.closeDrawers();
    }

    // Right detail
    public void openDetail(Fragment fragment) {
        // Adding detail to container
        mDrawerLayout.openDrawer(Gravity.RIGHT);
        mDetailLayout.removeAllViews();

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // Not added to the back stack, so the back key does not undo this replacement.
        ft.replace(R.id.monacad_right_drawer_frame, fragment);
        ft.commit();
    }

    public void closeDetail() {
        // Closing triggers onDrawerClosed, which relocks the right drawer and clears its views.
        mDrawerLayout.closeDrawer(Gravity.RIGHT);
    }

    // Hardware menu button click events
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The menu key toggles navigation. When opening it, the detail drawer is closed first so
        // both are never open together. super is called in every case, so the key still reaches
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            DrawerLayout drawerLayout = findViewById(R.id.monacad_app);
            if (drawerLayout.isDrawerOpen(mMenuLayout)) {
                closeNavigation();
            } else {
                closeDetail();
                drawerLayout.openDrawer(mMenuLayout);
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Called after the state is restored so the toolbar's drawer indicator matches whether the
        // drawer is already open.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Lets the toggle adjust its indicator to the new configuration.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * The toggle's callbacks fire for either drawer, so closing the left drawer also relocks the
     * right one and clears the detail frame's views.
     */
    private void initDrawer(User user) {
        mDrawerLayout = findViewById(R.id.monacad_app);
        mDrawerToggle = new ActionBarDrawerToggle(
                this,                  /* host Activity */
                mDrawerLayout,         /* DrawerLayout object */
                getToolbar(),          /* Toolbar */
                R.string.monacad_open,  /* "open drawer" description */
                R.string.monacad_close  /* "close drawer" description */
                ) {

            /** Called when a drawer has settled in a completely closed state. */
            public void onDrawerClosed(View view) {
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.RIGHT);
                mDetailLayout.removeAllViews();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    invalidateOptionsMenu();
                }
            }

            /** Called when a drawer has settled in a completely open state. */
            public void onDrawerOpened(View drawerView) {
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.RIGHT);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    invalidateOptionsMenu();
                }
            }
        };

        mDrawerLayout.setDrawerListener(mDrawerToggle);
        // The right drawer starts locked closed, so the user cannot swipe it open; only openDetail
        // opens it.
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.RIGHT);

        // Left Drawer
        initLeftDrawer(user);

        // Right Drawer
        mDetailLayout = findViewById(R.id.monacad_right_drawer_frame);
        // Consumes touches on the detail frame for the same reason as the left drawer frame.
        mDetailLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        }
        );
    }

    @Override
    public void onLogout() {
        // The Boolean result is not examined and super.onPostExecute is not called; the login
        // screen is started whatever the outcome.
        new LogoutTask(getApplicationContext(), getFragmentManager()) {
            @Override
            protected void onPostExecute(Boolean notUse) {
                // Always finish MainActivity
                // Show login screen
                startLoginActivity(MainActivity.this);
                finish();
            }
        }.execute();
    }

    /**
     * Loads the local server list off the UI thread.
     */
    private class ConnectionTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // Nothing runs after the load: there is no onPostExecute, so the activity is not told
            // when the servers are ready.
            LocalServerManager.getInstance(getApplicationContext()).load();
            return null;
        }
    }
}
