/*
 * Lists the known local servers and offers a button to add one by hand. setView chooses, from how
 * many servers are paired and available, whether to add a help header or a footer. It then fills a
 * sorted adapter, which reports taps back through the two OnServerClickListener methods. Tapping a
 * server that is not paired starts pairing, and tapping its info opens LocalServerDetailFragment
 * for that server id.
 */
package mobi.evvanix.plugins.debugger.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import mobi.evvanix.debugger.R;
import mobi.evvanix.plugins.debugger.activity.MainActivity;
import mobi.evvanix.plugins.debugger.adapter.LocalServerListAdapter;
import mobi.evvanix.plugins.debugger.dialog.LocalServerAddDialogFragment;
import mobi.evvanix.plugins.debugger.manager.LocalServerManager;
import mobi.evvanix.plugins.debugger.manager.LoginHistoryManager;
import mobi.evvanix.plugins.debugger.model.LocalServer;
import mobi.evvanix.plugins.debugger.model.User;
import mobi.evvanix.plugins.debugger.task.PairingTask;

public class LocalServerListFragment extends BaseFragment implements LocalServerListAdapter.OnServerClickListener {
    private LocalServerManager mLocalServerManager;

    // ListView to display local servers.
    private ListView mListView;
    /**
     * Kept from onCreateView so the header and footer views can be inflated later in setView.
     */
    private LayoutInflater mInflater;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mLocalServerManager = LocalServerManager.getInstance(getApplicationContext());
        mInflater = inflater;

        final View view = inflater.inflate(R.layout.monacad_fragment_local_server_list, null);

        mListView = view.findViewById(R.id.monacad_local_server_list);

        view.findViewById(R.id.monacad_local_server_pair_new_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LocalServerAddDialogFragment dialog = new LocalServerAddDialogFragment();
                dialog.show(getFragmentManager());
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Runs after onCreateView has set mListView and mLocalServerManager, which setView needs.
        setView();
    }

    /**
     * Set View.
     */
    protected void setView() {
        // With no servers at all, or with available servers but none paired, the help header
        // showing the network and login email is added. With paired servers but none available, a
        // footer is added instead. In any other case nothing is added. Both are added before
        // setAdapter, which older ListView versions require.
        if (mLocalServerManager.size() == 0) {
            mListView.addHeaderView(getPairedServerNotExistView());
        } else {
            if (mLocalServerManager.isPairedServerExist() && !mLocalServerManager.isAvailableServerExist()) {
                mListView.addFooterView(getAvailableServerNotExistView());
            } else if (!mLocalServerManager.isPairedServerExist() && mLocalServerManager.isAvailableServerExist()) {
                mListView.addHeaderView(getPairedServerNotExistView());
            }
        }

        // The adapter is filled in the manager's iteration order, sorted once, and also acts as
        // the item click listener that forwards taps to this fragment.
        LocalServerListAdapter adapter = new LocalServerListAdapter(getActivity(), 0);
        for (LocalServer server : mLocalServerManager) {
            adapter.add(server);
        }
        adapter.sort();
        adapter.setOnServerClickListener(this);

        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(adapter);
    }

    /**
     * Taps on servers that are already paired are ignored; only other states start a PairingTask.
     */
    @Override
    public void onClickServerItem(LocalServer server) {
        // Pairing Task.
        if (!server.isStatePaired()) {
            PairingTask pairingTask = new PairingTask(getActivity(), getFragmentManager(), server);
            pairingTask.execute();
        }
    }

    @Override
    public void onClickServerInfo(LocalServer server) {
        Bundle bundle = new Bundle();
        // The key must match the serverId argument that LocalServerDetailFragment reads in
        // onCreate.
        bundle.putString("serverId", server.getId());

        LocalServerDetailFragment fragment = new LocalServerDetailFragment();
        fragment.setArguments(bundle);

        // Only a MainActivity host can open the detail; under any other activity the tap does
        // nothing.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity)getActivity()).openDetail(fragment);
        }
    }

    private View getPairedServerNotExistView() {
        WifiManager wifiManager = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // The last logged-in user supplies the email shown in the header.
        User user = LoginHistoryManager.getLastLoginUser(getApplicationContext());

        View view = mInflater.inflate(R.layout.monacad_view_local_server_not_exist, null);

        TextView network = view.findViewById(R.id.id_monacad_local_server_network);
        // getSSID returns the name in double quotes when it decodes as UTF-8, so every double
        // quote is removed; for example "Office" becomes Office.
        network.setText(getString(R.string.str_monacad_local_server_network, wifiInfo.getSSID().replaceAll("\"", "")));

        TextView email = view.findViewById(R.id.id_monacad_local_server_email);
        email.setText(getString(R.string.str_monacad_local_server_email, user.getEmail()));

        TextView instruction = view.findViewById(R.id.id_monacad_local_server_instruction);
        instruction.setOnClickListener(getSetupTextClickListener(getString(R.string.monacad_url_setup_local_computer)));

        return view;
    }

    private View getAvailableServerNotExistView() {
        return mInflater.inflate(R.layout.monacad_view_local_server_available_not_exist, null);
    }
    
    /**
     * Each click parses the URL and starts an ACTION_VIEW intent for it.
     */
    private View.OnClickListener getSetupTextClickListener(final String url) {
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Uri uri = Uri.parse(url);
                final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        };
        return listener;
    }
}
