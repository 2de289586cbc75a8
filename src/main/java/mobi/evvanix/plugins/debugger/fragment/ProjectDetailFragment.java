/*
 * Shows one cloud project's details and lets the user star it, open it for syncing through
 * MainActivity, or start a network install. The project arrives serialized in the arguments under
 * KEY_TARGET_PROJECT and is read in onCreate, so those arguments must be set before the fragment
 * is created. onCreateView fills the name and date texts at once and starts BitmapTask to read the
 * cached icon off the main thread; the icon is shown only if one is found. A star click flips the
 * local model first, sends it through CloudWebService with the listener given to
 * setOnProjectUpdateListener, and redraws the star without waiting for the reply.
 */
package mobi.evvanix.plugins.debugger.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;

import mobi.evvanix.debugger.R;
import mobi.evvanix.plugins.debugger.activity.MainActivity;
import mobi.evvanix.plugins.debugger.api.cloud.CloudWebService;
import mobi.evvanix.plugins.debugger.dialog.AlertDialogFragment;
import mobi.evvanix.plugins.debugger.dialog.NetworkInstallDialogFragment;
import mobi.evvanix.plugins.debugger.file.CacheFileManager;
import mobi.evvanix.plugins.debugger.listener.OnProjectUpdateListener;
import mobi.evvanix.plugins.debugger.model.CloudProject;
import mobi.evvanix.plugins.debugger.util.NetworkUtil;

public class ProjectDetailFragment extends BaseFragment {

    public static final String KEY_TARGET_PROJECT = "ProjectDetail.target";
    /**
     * Request code that tags the storage permission request made from the APK button.
     */
    public final int REQUEST_STORAGE_PERMISSION = 1001;

    private CloudProject mProject;
    /**
     * Handed to updateProjectInfo on every star click; if setOnProjectUpdateListener was never
     * called, null is passed as it is.
     */
    private OnProjectUpdateListener mOnProjectUpdateListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() must be non-null and hold a CloudProject under KEY_TARGET_PROJECT;
        // otherwise mProject stays null and onCreateView throws at the first getName call.
        mProject = (CloudProject) getArguments()
                .getSerializable(KEY_TARGET_PROJECT);
    }

    public void setOnProjectUpdateListener(OnProjectUpdateListener listener) {
        mOnProjectUpdateListener = listener;
    }


    /**
     * Only a MainActivity host can show the sync dialog; under any other host, or once detached,
     * the launch click does nothing.
     */
    private void syncCloudProject(CloudProject project) {
        if(getActivity() != null && (getActivity() instanceof MainActivity)){
            ((MainActivity) getActivity()).showCloudProjectSyncDialog(project);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.monacad_fragment_project_detail, null);

        // The task is started before the texts are filled, so the icon read overlaps the layout
        // work; it keeps the view strongly but the fragment only weakly.
        new BitmapTask(this, view).execute();

        setText(view, R.id.monacad_project_detail_name, mProject.getName());
        setText(view, R.id.monacad_project_detail_create_at_date, mProject.getFormatCreatedAt(getApplicationContext()));
        setText(view, R.id.monacad_project_detail_modified_at_date, mProject.getFormatModifiedAt(getApplicationContext()));


        final View starView = view.findViewById(R.id.monacad_project_detail_icon_star);
        // INVISIBLE rather than GONE keeps the marker's space, so the layout does not shift when
        // the star is toggled.
        setStarVisibility(starView, mProject.isStarred());

        final View starButton = view.findViewById(R.id.monacad_project_detail_star_button);
        final TextView starText = view.findViewById(R.id.monacad_project_detail_star_text);
        final View starIcon = view.findViewById(R.id.monacad_project_detail_star_icon);

        // The label names the action the button will take, so a starred project reads "unstar".
        if (mProject.isStarred()) {
            starText.setText(getString(R.string.monacad_unstar));
        } else {
            starText.setText(getString(R.string.monacad_star));
        }

        starButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Offline, neither the model nor the star changes; only a toast is shown.
                if (NetworkUtil.isConnected(getApplicationContext())) {
                    // The flip happens before the request, so the redraw below shows the new state
                    // at once; the request's outcome reaches only mOnProjectUpdateListener, and
                    // nothing here flips the model back on error.
                    mProject.flipStarred();
                    CloudWebService.getInstance(getApplicationContext()).updateProjectInfo(mProject, mOnProjectUpdateListener);

                    setStarVisibility(starView, mProject.isStarred());
                    starText.setText(mProject.isStarred() ? R.string.monacad_unstar : R.string.monacad_star);
                } else {
                    Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.monacad_no_connection_available), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Focus on the button is mirrored as the pressed state of its text and icon, so focus
        // navigation highlights them like a touch.
        starButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                starText.setPressed(hasFocus);
                starIcon.setPressed(hasFocus);
            }
        });

        view.findViewById(R.id.monacad_project_detail_launch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (NetworkUtil.isConnected(getApplicationContext())) {
                    syncCloudProject(mProject);
                } else {
                    Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.monacad_no_connection_available), Toast.LENGTH_SHORT).show();
                }
            }
        });

        final View apkButton = view.findViewById(R.id.monacad_project_detail_apk);
        apkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //check permission if its android 6.0+
                if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ){
                    // The request is asynchronous, so this click ends here and the install dialog
                    // opens on the next click, once the permission is granted.
                    if (ContextCompat.checkSelfPermission(getActivity(),
                            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        // Only the write permission is checked, but read and write are requested
                        // together.
                        requestPermissions(
                                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                REQUEST_STORAGE_PERMISSION);
                        return;
                    }
                }

                if (NetworkUtil.isConnected(getApplicationContext())) {
                    // With no mounted external storage, a notice dialog is shown instead of the
                    // install dialog.
                    if (Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
                        NetworkInstallDialogFragment networkInstallDialogFragment = new NetworkInstallDialogFragment();
                        Bundle bundle = new Bundle();
                        // The install dialog gets only the project id, under the key
                        // "key_projectId".
                        bundle.putString("key_projectId", mProject.getId());
                        networkInstallDialogFragment.setArguments(bundle);
                        networkInstallDialogFragment.show(getFragmentManager());
                    } else {
                        AlertDialogFragment alertDialogFragment = new AlertDialogFragment();
                        alertDialogFragment.setTitle(getString(R.string.monacad_notice));
                        alertDialogFragment.setMessage(getString(R.string.monacad_network_install_no_storage_available));
                        alertDialogFragment.setPositiveButton(getString(R.string.monacad_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        alertDialogFragment.show(getFragmentManager());
                    }
                } else {
                    Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.monacad_no_connection_available), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Looked up inside apkButton, so both views must be its descendants for the focus listener
        // to work.
        final View installIcon = apkButton.findViewById(R.id.monacad_project_detail_install_icon);
        final View installText = apkButton.findViewById(R.id.monacad_project_detail_install_text);
        apkButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                installIcon.setPressed(hasFocus);
                installText.setPressed(hasFocus);
            }
        });

        return view;
    }

    private void setText(View view, int resId, String text) {
        ((TextView) view.findViewById(resId)).setText(text);
    }

    private void setStarVisibility(View view, boolean isStarred) {
        view.setVisibility(isStarred ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Reads the project's cached icon on a background thread and shows it in the content view on
     * the main thread.
     */
    private static class BitmapTask extends AsyncTask<Void, Void, Bitmap> {

        private WeakReference<ProjectDetailFragment> fragmentRef;
        /**
         * Held strongly until the task ends, unlike the fragment.
         */
        private View content;

        BitmapTask(ProjectDetailFragment fragment, View content) {
            this.fragmentRef = new WeakReference<ProjectDetailFragment>(fragment);
            this.content = content;
        }

        @Override
        protected Bitmap doInBackground(Void... voids) {
            // get() can return null once the fragment is collected, and a removed fragment has no
            // activity; no icon is read then.
            ProjectDetailFragment fragment = fragmentRef.get();
            Activity activity = fragment == null ? null : fragment.getActivity();
            if (activity == null) {
                return null;
            }
            // Reads the fragment's mProject from the background thread.
            return CacheFileManager.getInstance(activity).getIconBinary(fragment.mProject.getId());
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A null result, with no cached icon or with the fragment gone, leaves the icon view
            // as the layout defines it.
            if (null != bitmap) {
                ImageView icon = content.findViewById(R.id.monacad_project_detail_icon);
                icon.setImageBitmap(bitmap);
                icon.setVisibility(View.VISIBLE);
            }
        }
    }
}
