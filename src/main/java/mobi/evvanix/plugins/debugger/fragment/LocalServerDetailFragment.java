/*
 * Shows the details of one local server and lets the user pair with it when it is available or
 * unpair it otherwise. The server is looked up by the serverId argument in onCreate. Its fields
 * are pushed into the layout by update, which posts through a Handler made on the main thread.
 * While resumed, the fragment listens for state changes of the server: a move from available to
 * paired closes the navigation, and any other change refreshes the view. The listener is set in
 * onResume and cleared in onPause, so changes made while paused are picked up only by the refresh
 * in the next onResume.
 */
package mobi.evvanix.plugins.debugger.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import mobi.evvanix.debugger.R;
import mobi.evvanix.plugins.debugger.activity.MainActivity;
import mobi.evvanix.plugins.debugger.dialog.AlertDialogFragment;
import mobi.evvanix.plugins.debugger.file.LocalServerFileManager;
import mobi.evvanix.plugins.debugger.log.DebuggerLog;
import mobi.evvanix.plugins.debugger.manager.LocalServerManager;
import mobi.evvanix.plugins.debugger.model.LocalServer;
import mobi.evvanix.plugins.debugger.model.LocalServerState;
import mobi.evvanix.plugins.debugger.storage.EspManager;
import mobi.evvanix.plugins.debugger.task.PairingTask;
import mobi.evvanix.plugins.debugger.util.MyAsyncTask;
import mobi.evvanix.plugins.debugger.view.DoubleTextView;

public class LocalServerDetailFragment extends BaseFragment {

    /**
     * Resolved once in onCreate and used for the fragment's whole life; all display and button
     * logic reads its current state.
     */
    private LocalServer mLocalServer;
    /**
     * Created in onCreate on the main thread, so runnables posted to it update views there even
     * when a state change is reported from another thread.
     */
    private Handler mHandler;

    /**
     * Root of the inflated layout; update does nothing while it is null.
     */
    private ViewGroup mContent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LocalServerManager localServerManager = LocalServerManager.getInstance(getApplicationContext());
        // The caller must supply a serverId argument; LocalServerListFragment sets it when it
        // opens this screen.
        mLocalServer = localServerManager.get(getArguments().getString("serverId"));

        mHandler = new Handler();

        DebuggerLog.d("Detail", mLocalServer.getId());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContent = (ViewGroup) inflater.inflate(R.layout.monacad_fragment_local_server_detail, null);

        update(mContent);

        return mContent;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshes on every resume because state changes are not delivered while paused.
        update(mContent);

        mLocalServer.setOnChangeStateListener(new LocalServer.OnChangeStateListener() {
            @Override
            public void onChangeState(LocalServerState old, LocalServerState after) {
                // After pairing, the navigation is closed instead of refreshing the view.
                // closeNavigation is posted so it runs on the main thread, and only when the host
                // is MainActivity.
                if (LocalServerState.AVAILABLE == old && LocalServerState.PAIRED == after) {
                    if (getActivity() instanceof MainActivity) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                ((MainActivity)getActivity()).closeNavigation();
                            }
                        });
                    }
                } else {
                    update(mContent);
                }

            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();

        mLocalServer.setOnChangeStateListener(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Posts the refresh rather than running it inline, so callers on any thread can use it. The
     * runnable reads the server's state when it runs, not when it was posted.
     */
    private void update(final ViewGroup content) {
        if (content == null) {
            return;
        }

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                setText(content, R.id.monacad_local_server_detail_name, mLocalServer.getName());
                setText(content, R.id.monacad_local_server_detail_address, mLocalServer.getIpAddress());
                setText(content, R.id.monacad_local_server_detail_port, String.valueOf(mLocalServer.getPort()));
                setText(content, R.id.monacad_local_server_detail_status, mLocalServer.getStateName(getResources()));
                setText(content, R.id.monacad_local_server_detail_os, mLocalServer.getOsName());

                setImage(content);
                setButton(content);

                content.invalidate();
            }
        });
    }

    /**
     * Only the paired and available states have an icon. Any other state throws
     * IllegalStateException inside the posted refresh.
     */
    private void setImage(ViewGroup content) {
        ImageView imageView = content.findViewById(R.id.monacad_local_server_detail_icon);

        if (mLocalServer.isStatePaired()) {
            imageView.setImageResource(R.drawable.monacad_ic_local_pc_online);
        } else if (mLocalServer.isStateAvailable()) {
            imageView.setImageResource(R.drawable.monacad_ic_local_pc_offline);
        } else {
            throw new IllegalStateException();
        }
    }

    /**
     * DoubleTextView is checked before TextView so its own setText is used. An id with no view, or
     * a view of another type, is skipped silently.
     */
    private void setText(ViewGroup content, int id, String text) {
        View view = content.findViewById(id);
        
        if (view instanceof DoubleTextView) {
            ((DoubleTextView) view).setText(text);
        } else if (view instanceof TextView) {
            ((TextView) view).setText(text);
        }
    }

    private void setButton(ViewGroup content) {
        Button pair = content.findViewById(R.id.monacad_local_server_detail_button_pair);
        Button unpair = content.findViewById(R.id.monacad_local_server_detail_button_unpair);

        // Exactly one of the two buttons is visible, and the hidden one also loses its listener so
        // an old click handler cannot run.
        if (mLocalServer.isStateAvailable()) {
            pair.setVisibility(View.VISIBLE);
            pair.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PairingTask asyncTask = new PairingTask(getActivity(), getFragmentManager(), mLocalServer);
                    asyncTask.execute();
                }
            });
            unpair.setVisibility(View.GONE);
            unpair.setOnClickListener(null);
        } else {
            pair.setVisibility(View.GONE);
            pair.setOnClickListener(null);
            unpair.setVisibility(View.VISIBLE);
            unpair.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final AlertDialogFragment dialog = new AlertDialogFragment();
                    
                    dialog.setTitle(getString(R.string.monacad_confirm));
                    dialog.setMessage(getString(R.string.monacad_unpair_local_server_confirmation));
                    dialog.setPositiveButton(getString(R.string.monacad_ok), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(
                        		DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();

                            LocalServerManager localServerManager = LocalServerManager.getInstance(getApplicationContext());
                            // The manager is updated on the main thread first. The server's files
                            // and stored entries are then removed in the background, keyed by the
                            // server id.
                            localServerManager.unpair(mLocalServer);

                            MyAsyncTask<Void, Void, Void> asyncTask = new MyAsyncTask<Void, Void, Void>() {
                                @Override
                                protected Void doInBackground(Void... voids) {
                                    new LocalServerFileManager(mLocalServer.getId(), getApplicationContext()).clean();
                                    EspManager.clearLocalFiles(getApplicationContext(), mLocalServer.getId());
                                    return null;
                                }
                            };

                            asyncTask.execute();

                            // Navigation is closed right away, without waiting for the background
                            // cleanup to finish.
                            if (getActivity() instanceof MainActivity) {
                                ((MainActivity)getActivity()).closeNavigation();
                            }
                        }
                    });
                    dialog.setNegativeButton(getString(R.string.monacad_cancel), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });

                    dialog.show(getFragmentManager(), "unpair confirmation");
                }
            });
        }
    }

}
