/*
 * Holds one list that mixes local servers, local projects and section title rows, and builds a
 * different row view for each type. Shadow lists of servers and projects, together with per-state
 * flags, decide when add() puts in a title ahead of an item and when remove() or clear() takes it
 * out again. The title objects are created once in the constructor and reused, so the same
 * instance can be found and removed later. Taps on server rows and on their detail buttons go to a
 * server listener, and subclasses extend the same add, remove and view paths.
 */
package mobi.evvanix.plugins.debugger.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import mobi.evvanix.debugger.R;
import mobi.evvanix.plugins.debugger.activity.MainActivity;
import mobi.evvanix.plugins.debugger.adapter.item.MainListGroup;
import mobi.evvanix.plugins.debugger.adapter.item.MainListItemComparator;
import mobi.evvanix.plugins.debugger.adapter.item.MainListItemInterface;
import mobi.evvanix.plugins.debugger.adapter.item.TitleItem;
import mobi.evvanix.plugins.debugger.model.LocalProject;
import mobi.evvanix.plugins.debugger.model.LocalServer;
import mobi.evvanix.plugins.debugger.model.LocalServerState;
import mobi.evvanix.plugins.debugger.view.ProjectListItemView;

public class LocalServerListAdapter
    extends ArrayAdapter<MainListItemInterface>
    implements AdapterView.OnItemClickListener
{
    private LayoutInflater mInflater;
    private OnServerClickListener mServerListener;
    private OnLocalProjectClickListener mLocalProjectListener;
    private MainListItemComparator mComparator;

    /**
     * Servers in insertion order, used to reject duplicates and to find the state of the last
     * server or of any remaining server.
     */
    private List<LocalServer> mServers;
    /**
     * Local projects; when this list is empty, the next project adds the title and the last
     * removal drops it.
     */
    private List<LocalProject> mLocalProjects;
    /**
     * Tells whether each state's title row is in the list right now. All flags start false, and
     * clear() resets them.
     */
    private HashMap<LocalServerState, Boolean> mIsAttached;
    private HashMap<LocalServerState, TitleItem> mTitleItems;

    public LocalServerListAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mComparator = new MainListItemComparator();
        mTitleItems = new HashMap<LocalServerState, TitleItem>();
        mTitleItems.put(LocalServerState.PAIRED, new TitleItem(MainListGroup.ID_LOCAL_TITLE_PAIRED,
                getContext().getString(R.string.str_monacad_list_local_computer_paired)));
        mTitleItems.put(LocalServerState.AVAILABLE, new TitleItem(MainListGroup.ID_LOCAL_TITLE_AVAILABLE,
                getContext().getString(R.string.str_monacad_list_local_computer_available)));
        mTitleItems.put(LocalServerState.LOCAL_PROJECT, new TitleItem(MainListGroup.ID_LOCAL_PROJECT_TITLE,
                getContext().getString(R.string.str_monacad_list_local_projects)));

        mIsAttached = new HashMap<LocalServerState, Boolean>();
        mIsAttached.put(LocalServerState.PAIRED, false);
        mIsAttached.put(LocalServerState.AVAILABLE, false);
        mIsAttached.put(LocalServerState.LOCAL_PROJECT, false);
        mServers = new ArrayList<LocalServer>();
        mLocalProjects = new ArrayList<LocalProject>();

        // Add Local Project's title.
        if (MainActivity.MainMenuNav.LOCAL_PROJECT == MainActivity.mShowProjectType) {
            add(mTitleItems.get(LocalServerState.LOCAL_PROJECT));
        }
    }

    @Override
    public void add(MainListItemInterface item) {
        if (item instanceof LocalServer) {
            final LocalServer server = (LocalServer) item;

            // A server already in the list is ignored entirely, so neither the server nor a title
            // is added again.
            if(mServers.contains(server)) {
                return;
            }

            // A server title is attached at most once per state, and only when the list is empty
            // or the previous server has a different state; the flag is reset when the title goes
            // with the last server of its state, or by clear().
            if( !mIsAttached.get(server.getState()) ) {
                // Example: an AVAILABLE server arrives and then a PAIRED one, so the PAIRED title
                // is added because the last server is AVAILABLE. A PAIRED server that follows
                // another PAIRED server while the flag is false gets no title.
                if(mServers.size() > 0) {
                    if(mServers.get(mServers.size() - 1).getState() != server.getState()) {
                        // Re-enters add() with a TitleItem, which matches neither branch and is
                        // appended directly, so the title lands just before the server.
                        add(mTitleItems.get(server.getState()));
                        mIsAttached.put(server.getState(), true);
                    }
                } else {
                    add(mTitleItems.get(server.getState()));
                    mIsAttached.put(server.getState(), true);
                }
            }

            mServers.add(server);
        }
        if (item instanceof LocalProject) {
            final LocalProject project = (LocalProject) item;

            if(mLocalProjects.contains(project)) {
                return;
            }

            if(mLocalProjects.size() == 0) {
                // Remove title item. To avoid add multiple title.
                if (MainActivity.MainMenuNav.LOCAL_PROJECT == MainActivity.mShowProjectType) {
                    // Drops the title that the constructor added so it is not listed twice; it is
                    // then appended again right before the first project.
                    remove(mTitleItems.get(LocalServerState.LOCAL_PROJECT));
                }
                add(mTitleItems.get(LocalServerState.LOCAL_PROJECT));
                mIsAttached.put(LocalServerState.LOCAL_PROJECT, true);
            }

            mLocalProjects.add(project);
        }

        // Each item that passed the duplicate checks, including titles, is appended to the
        // underlying list here.
        super.add(item);
    }

    /**
     * Removing the last server of a state drops the title for that state, even if servers of other
     * states are still listed; removing the last project drops the project title.
     */
    @Override
    public void remove(MainListItemInterface item) {
        if (item instanceof LocalServer) {
            final LocalServerState state = ((LocalServer) item).getState();
            mServers.remove(item);

            boolean stateLeft = false;
            for (LocalServer server : mServers) {
                // One remaining server of the same state keeps the title. Example: removing the
                // only AVAILABLE server drops the AVAILABLE title and resets its flag.
                stateLeft |= server.getState() == state;
            }
            if(!stateLeft) {
                super.remove(mTitleItems.get(state));
                mIsAttached.put(state, false);
            }
        }
        if (item instanceof LocalProject) {
            mLocalProjects.remove(item);

            // The project flag is not reset here, because add() checks only whether the project
            // list is empty.
            if(mLocalProjects.size() == 0) {
                super.remove(mTitleItems.get(LocalServerState.LOCAL_PROJECT));
            }
        }

        super.remove(item);
    }

    @Override
    public void clear() {
        // Shadow lists and flags must be reset along with the rows, or add() would reject servers
        // as duplicates and never add titles again. The constructor's local-project title is not
        // restored.
        mLocalProjects.clear();
        mServers.clear();
        for (LocalServerState state : mIsAttached.keySet()) {
            mIsAttached.put(state, false);
        }
        super.clear();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MainListItemInterface item = getItem(position);
        if (item == null) {
            return null;
        }

        // Any type without a matching branch gets a null view.
        if (item instanceof LocalServer) {
            return getView((LocalServer)item);
        } else if (item instanceof LocalProject) {
            return getView((LocalProject)item);
        } else if (item instanceof TitleItem) {
            return getView((TitleItem)item);
        }

        return null;
    }

    protected View getView(TitleItem item) {
        View view = mInflater.inflate(R.layout.monacad_adapter_main_list_title, null);
        setText(view, R.id.monacad_main_list_title, item.getTitle());
        return view;
    }

    private View getView(final LocalServer server) {
        View view = mInflater.inflate(R.layout.monacad_adapter_main_list_local_server, null);

        final String name = server.getName();
        // The address line is the IP address, a spaced colon and then the port.
        final String address = server.getIpAddress() + " : " + server.getPort();
        setText(view, R.id.monacad_local_server_name, name);
        setText(view, R.id.monacad_local_server_ip, address);
        setServing(server, view);
        setServerImage(server, view);

        final ImageButton detail = view.findViewById(R.id.monacad_local_server_detail_info);
        // The detail button reports the server bound to this row; a tap on the whole row goes
        // through onItemClick instead.
        detail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mServerListener != null) {
                    mServerListener.onClickServerInfo(server);
                }
            }
        });
        return view;
    }

    private View getView(final LocalProject project) {
        ProjectListItemView projectListItemView = new ProjectListItemView(getContext(), R.layout.monacad_adapter_main_list_local_project);
        projectListItemView.applyLocalProjectEntry(getContext(), project);
        return projectListItemView;
    }

    private void setServing(LocalServer server, View view) {
        final ImageView serving = view.findViewById(R.id.monacad_local_server_serving_image);
        // INVISIBLE keeps the indicator's space, so the rows line up whether or not the server is
        // online.
        int visibility = server.isStateOnline() ? View.VISIBLE : View.INVISIBLE;
        serving.setVisibility(visibility);
    }

    private void setServerImage(LocalServer server, View view) {
        final ImageView image = view.findViewById(R.id.monacad_local_server_list_icon);
        // Paired servers show the online or offline icon and available servers always show online.
        // Any other state, such as LOCAL_PROJECT, throws IllegalStateException while the row is
        // built.
        if (server.isStatePaired()) {
            if (server.isStateOnline()) {
                image.setImageResource(R.drawable.monacad_ic_local_pc_online);
            } else {
                image.setImageResource(R.drawable.monacad_ic_local_pc_offline);
            }
        } else if (server.isStateAvailable()) {
            image.setImageResource(R.drawable.monacad_ic_local_pc_online);
        } else {
            throw new IllegalStateException();
        }
    }

    protected void setText(View view, int resourceId, String text) {
        final TextView tv = view.findViewById(resourceId);
        tv.setText(text);
    }

    public void sort() {
        // Reorders every row, titles included; the shadow lists keep their insertion order.
        sort(mComparator);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final MainListItemInterface item = (MainListItemInterface) parent.getItemAtPosition(position);
        if (item == null) {
            return;
        }

        // Only server rows notify the listener here; title and project rows are ignored at this
        // level.
        if (item instanceof LocalServer) {
            if(mServerListener != null){
                mServerListener.onClickServerItem((LocalServer) item);
            }
        }
    }

    public void setOnServerClickListener(OnServerClickListener listener) {
        mServerListener = listener;
    }

    public void setOnLocalProjectClickListener(OnLocalProjectClickListener listener) {
        mLocalProjectListener = listener;
    }

    /**
     * This class never calls the local-project listener; subclasses fetch it through this getter.
     */
    public OnLocalProjectClickListener getOnLocalProjectClickListener() {
        return mLocalProjectListener;
    }

    public interface OnServerClickListener {
        public void onClickServerItem(LocalServer server);
        public void onClickServerInfo(LocalServer server);
    }

    public interface OnLocalProjectClickListener {
        public void onClickLocalProjectItem(LocalProject localProject);
    }
}
