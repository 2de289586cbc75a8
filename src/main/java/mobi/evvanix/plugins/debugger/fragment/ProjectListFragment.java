/*
 * Shows the main list of local and cloud projects in one adapter, filtered by
 * MainActivity.mShowProjectType, and sends taps to the sync dialogs or to the detail screen.
 * onCreateView builds the views and gets the managers; onActivityCreated starts the first
 * loadProjectList, which shows what the managers hold when offline and otherwise runs
 * GetAllProjectListTask and redraws from its callbacks. A cloud 401 leads to a login by token,
 * which reloads the list on success and logs out to LoginActivity on any error but 503. If a
 * project's Cordova version differs from the debugger's, a confirmation dialog comes before the
 * sync. Most actions first check isAddedOnMainActivity, since callbacks can arrive after the
 * fragment is detached.
 */
package mobi.evvanix.plugins.debugger.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import mobi.evvanix.debugger.R;
import mobi.evvanix.plugins.debugger.activity.LoginActivity;
import mobi.evvanix.plugins.debugger.activity.MainActivity;
import mobi.evvanix.plugins.debugger.adapter.LocalServerListAdapter;
import mobi.evvanix.plugins.debugger.adapter.ProjectListAdapter;
import mobi.evvanix.plugins.debugger.api.APIError;
import mobi.evvanix.plugins.debugger.api.cloud.CloudWebService;
import mobi.evvanix.plugins.debugger.dialog.DifferentVersionDialogFragment;
import mobi.evvanix.plugins.debugger.listener.OnLogInListener;
import mobi.evvanix.plugins.debugger.listener.OnProjectUpdateListener;
import mobi.evvanix.plugins.debugger.manager.CloudProjectManager;
import mobi.evvanix.plugins.debugger.manager.LocalProjectManager;
import mobi.evvanix.plugins.debugger.model.CloudProject;
import mobi.evvanix.plugins.debugger.model.LocalProject;
import mobi.evvanix.plugins.debugger.model.LoginResult;
import mobi.evvanix.plugins.debugger.task.GetAllProjectListTask;
import mobi.evvanix.plugins.debugger.task.LogoutTask;
import mobi.evvanix.plugins.debugger.util.NetworkUtil;
import mobi.evvanix.plugins.debugger.util.Util;
import java.net.HttpURLConnection;

public class ProjectListFragment extends BaseFragment implements
        ProjectListAdapter.OnCloudProjectClickListener,
        LocalServerListAdapter.OnLocalProjectClickListener {

    /**
     * One adapter holds both project types; it is refilled by showProjectList and also receives
     * the list's item clicks.
     */
    private ProjectListAdapter mAdapter;
    private ViewGroup mRootView;
    private ViewGroup mUpdateInfoView;
    private LocalProjectManager mLocalProjectManager;
    private CloudProjectManager mCloudProjectManager;
    private View mAllProjectNoExistView;
    private View mCloudProjectNoExistView;
    private View mLocalProjectNoExistView;
    private ListView mListView;
    private SwipeRefreshLayout mSwipLayout;
    /**
     * The list's own divider is saved here, because setNoExistView sets it to null while an empty
     * message shows and has to put it back later.
     */
    private Drawable mListViewDivider;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mCloudProjectManager = CloudProjectManager.getInstance(getApplicationContext());
        mLocalProjectManager = LocalProjectManager.getInstance(getApplicationContext());

        mAdapter = new ProjectListAdapter(getActivity(), 0);
        mAdapter.setOnCloudProjectClickListener(this);
        mAdapter.setOnLocalProjectClickListener(this);

        mRootView = (ViewGroup) inflater.inflate(R.layout.monacad_fragment_main_list, null);
        mUpdateInfoView = mRootView.findViewById(R.id.monacad_main_list_update_info);


        mSwipLayout = mRootView.findViewById(R.id.monacad_main_swip);
        mSwipLayout.setColorScheme(R.color.monacad_swipe_refresh_1, R.color.monacad_swipe_refresh_2);
        mSwipLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refreshing is turned off again offline and in every callback of
                // GetAllProjectListTask, on success, on 401 and on error alike.
                mSwipLayout.setRefreshing(true);
                loadProjectList();
            }
        });

        mListView = mSwipLayout.findViewById(R.id.monacad_main_list);
        // The adapter takes the item clicks; the two project click listeners set above are this
        // fragment.
        mListView.setOnItemClickListener(mAdapter);
        mListViewDivider = mListView.getDivider();

        // The three empty-state views are built once and reused, because setNoExistView removes
        // them by these same instances before it adds them again.
        mAllProjectNoExistView = getAllProjectNoExistView(inflater);
        mCloudProjectNoExistView = getCloudProjectNoExistView(inflater);
        mLocalProjectNoExistView = getLocalProjectNoExistView(inflater);

        return mRootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The first load waits until here because loadProjectList returns early unless the
        // fragment is attached to a MainActivity.
        loadProjectList();
    }

    @Override
    public void onClickCloudProjectItem(final CloudProject project) {
        String debuggerCordovaVersion = getString(R.string.monacad_cordova_cli_version);

        // On matching versions the project syncs at once; otherwise the dialog's positive button
        // runs the same sync.
        if (Util.isSameCordovaVersion(project.getCordovaVersion(), debuggerCordovaVersion)) {
            syncCloudProject(project);
        } else {
            showDifferentVersionDialog(project.getCordovaVersion(), debuggerCordovaVersion, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    syncCloudProject(project);
                }
            });
        }
    }

    @Override
    public void onClickCloudProjectInfo(final CloudProject project) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(ProjectDetailFragment.KEY_TARGET_PROJECT, project);

        ProjectDetailFragment fragment = new ProjectDetailFragment();
        fragment.setArguments(bundle);
        // Updates are ignored here; only errors are reported, as a toast of the APIError's text.
        fragment.setOnProjectUpdateListener(new OnProjectUpdateListener() {
            @Override
            public void onUpdate(String projectId, int updatedAt) {
                // Does nothing
            }

            @Override
            public void onError(APIError reason) {
                Toast.makeText(getActivity(), reason.toString(), Toast.LENGTH_SHORT).show();
            }
        });

        if (isAddedOnMainActivity()) {
            ((MainActivity) getActivity()).openDetail(fragment);
        }
    }

    @Override
    public void onClickLocalProjectItem(final LocalProject localProject) {
        String debuggerCordovaVersion = getString(R.string.monacad_cordova_cli_version);


        // A local project with no Cordova version set syncs without any check, while a cloud
        // project's version is always compared.
        if (localProject.isSetCordovaVersion() && !Util.isSameCordovaVersion(localProject.getCordovaVersion(), debuggerCordovaVersion)) {
            showDifferentVersionDialog(localProject.getCordovaVersion(), debuggerCordovaVersion, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    syncLocalProject(localProject);
                }
            });
        } else {
            syncLocalProject(localProject);
        }
    }

    private boolean isAddedOnMainActivity() {
        // Both attachment and host type are required, since the callers cast getActivity() to
        // MainActivity.
        return isAdded() && getActivity() != null && (getActivity() instanceof MainActivity);
    }

    private void syncCloudProject(CloudProject project) {
        if (isAddedOnMainActivity()) {
            ((MainActivity) getActivity()).showCloudProjectSyncDialog(project);
        }
    }

    private void syncLocalProject(LocalProject localProject) {
        if (isAddedOnMainActivity()) {
            ((MainActivity) getActivity()).showLocalProjectSyncDialog(localProject);
        }
    }

    private void loadProjectList() {
        if (!isAddedOnMainActivity()) {
            return;
        }

        // Offline, the list is shown from whatever the managers already hold, and no request is
        // made.
        if(!NetworkUtil.isConnected(getApplicationContext())){
            showProjectList();
            mSwipLayout.setRefreshing(false);
            Toast.makeText(getApplicationContext(), getString(R.string.monacad_no_connection_available), Toast.LENGTH_SHORT).show();
            return;
        }

        // Every callback ends with setRefreshing(false), so the spinner stops whatever the
        // outcome.
        new GetAllProjectListTask(getApplicationContext(), new GetAllProjectListTask.OnGetAllProjectListListener() {

            @Override
            public void onFinished() {
                showProjectList();
                mSwipLayout.setRefreshing(false);
            }

            @Override
            public void onCloud401Error() {
                // Relogin runs only while attached; the spinner is stopped either way.
                if(isAdded())relogin();
                mSwipLayout.setRefreshing(false);
            }

            @Override
            public void onError(String message) {
                // On error the list still shows what the managers hold, then the message is
                // toasted.
                showProjectList();
                if(isAdded())Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                mSwipLayout.setRefreshing(false);
            }
        }).execute();
    }

    private void relogin() {
        CloudWebService.getInstance(getApplicationContext()).loginByToken(new OnLogInListener() {
            @Override
            public void onLogin(LoginResult loginResult) {
                // A successful login reruns the whole load, so a new 401 comes back through
                // onCloud401Error.
                loadProjectList();
            }

            @Override
            public void onError(APIError reason) {

                // Keep the session on a 503 response
                if(reason.getErrorCode() == HttpURLConnection.HTTP_UNAVAILABLE){
                    return;
                }

                // The screen was left meanwhile: there is no activity to log out from
                if(!isAdded()){
                    return;
                }

                // After logout, the login screen is started with FLAG_ACTIVITY_CLEAR_TOP and this
                // activity is finished, so the user is left at the login screen.
                new LogoutTask(getApplicationContext(), getActivity().getFragmentManager()) {
                    @Override
                    protected void onPostExecute(Boolean aBoolean) {
                        Intent intent = new Intent(getActivity(), LoginActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        getActivity().finish();
                    }
                }.execute();
            }
        });
    }

    public void showProjectList() {
        // The adapter is detached while the list is rebuilt, because setNoExistView adds header
        // and footer views, and on older Android releases a header can only be added before an
        // adapter is set.
        mListView.setAdapter(null);
        mAdapter.clear();

        // Local projects are shown unless the type is CLOUD_PROJECT, cloud ones unless it is
        // LOCAL_PROJECT; ALL_PROJECT or null shows both, local items first.
        if (MainActivity.mShowProjectType != MainActivity.MainMenuNav.CLOUD_PROJECT) {
            for (LocalProject localProject : mLocalProjectManager) {
                mAdapter.add(localProject);
            }
        }

        if (MainActivity.mShowProjectType != MainActivity.MainMenuNav.LOCAL_PROJECT) {
            for (CloudProject cloudProject : mCloudProjectManager) {
                mAdapter.add(cloudProject);
            }
        }


        setNoExistView();

        mListView.setAdapter(mAdapter);
        // Each rebuild hides the update info view and shows the swipe layout.
        mUpdateInfoView.setVisibility(View.INVISIBLE);
        mSwipLayout.setVisibility(View.VISIBLE);
    }

    private void setNoExistView() {
        // With no type chosen, no empty-state view is added or removed.
        if (!isAddedOnMainActivity() || MainActivity.mShowProjectType == null) {
            return;
        }

        // Each case first removes the views it may have added before, so repeated rebuilds do not
        // stack them, and restores the divider; it is set to null only when the sole content is an
        // empty message.
        switch (MainActivity.mShowProjectType) {
            case CLOUD_PROJECT:

                mListView.removeHeaderView(mCloudProjectNoExistView);

                mListView.setDivider(mListViewDivider);
                if (mCloudProjectManager.size() == 0) {
                    mListView.addHeaderView(mCloudProjectNoExistView);

                    //マージ、スペース部分に線を入れない
                    mListView.setDivider(null);
                }
                break;

            case LOCAL_PROJECT:

                mListView.removeHeaderView(mLocalProjectNoExistView);
                mListView.setDivider(mListViewDivider);
                if (mLocalProjectManager.size() == 0) {
                    mListView.addHeaderView(mLocalProjectNoExistView);

                    //マージ、スペース部分に線を入れない
                    mListView.setDivider(null);
                }
                break;

            case ALL_PROJECT:
                mListView.removeHeaderView(mAllProjectNoExistView);
                // The cloud message is a footer so it follows the local items. For example, with 0
                // cloud and 3 local projects the list shows the 3 local items, then the cloud
                // message, with the divider kept.
                mListView.removeFooterView(mCloudProjectNoExistView);
                mListView.removeHeaderView(mLocalProjectNoExistView);
                mListView.setDivider(mListViewDivider);
                if (mCloudProjectManager.size() == 0 && mLocalProjectManager.size() == 0) {
                    mListView.addHeaderView(mAllProjectNoExistView);
                    mListView.setDivider(null);
                } else {
                    if (mCloudProjectManager.size() == 0) {
                        mListView.addFooterView(mCloudProjectNoExistView);
                    }
                    if (mLocalProjectManager.size() == 0) {
                        mListView.addHeaderView(mLocalProjectNoExistView);
                    }
                }
                break;
        }
    }

    /**
     * The dialog shows both versions; its positive button runs the given listener, which starts
     * the sync.
     */
    private void showDifferentVersionDialog(final String projectCordovaVersion, String cordovaVersion, DialogInterface.OnClickListener listener) {
        final DifferentVersionDialogFragment dialog = new DifferentVersionDialogFragment();
        dialog.setProjectVersion(projectCordovaVersion);
        dialog.setDebuggerVersion(cordovaVersion);
        dialog.setPositiveButtonListener(listener);
        dialog.show(getFragmentManager());
    }

    private View getAllProjectNoExistView(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.monacad_view_project_not_exist, null);
        // The all-empty view carries both setup links, cloud and local.
        setSetupTextClickListener(view, R.id.id_monacad_cloud_project_not_exist_setup, getString(R.string.monacad_url_setup_cloud_project));
        setSetupTextClickListener(view, R.id.id_monacad_local_project_not_exist_setup, getString(R.string.monacad_url_setup_local_project));
        return view;
    }

    private View getCloudProjectNoExistView(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.monacad_view_project_cloud_not_exist, null);
        setSetupTextClickListener(view, R.id.id_monacad_cloud_project_not_exist_setup, getString(R.string.monacad_url_setup_cloud_project));
        return view;
    }

    private View getLocalProjectNoExistView(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.monacad_view_project_local_not_exist, null);
        setSetupTextClickListener(view, R.id.id_monacad_local_project_not_exist_setup, getString(R.string.monacad_url_setup_local_project));
        return view;
    }

    /**
     * A tap opens the URL from string resources with ACTION_VIEW, leaving it to whichever app
     * handles that URI.
     */
    private void setSetupTextClickListener(View footerView, int textViewId, final String url) {
        footerView.findViewById(textViewId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });
    }
}
