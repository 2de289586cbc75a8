/*
 * Adds cloud projects to the local server and project list, placing them under their own title,
 * which comes and goes with the first and last cloud project. A shadow list of cloud projects
 * handles duplicate checks and the title logic, and each other item type is passed to the parent.
 * Cloud rows load their icons through one shared image fetcher with a memory-only cache. Row
 * clicks are routed by type to the cloud, server or local-project listener.
 */
package mobi.evvanix.plugins.debugger.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.example.android.bitmapfun.util.ImageCache;
import com.example.android.bitmapfun.util.ImageFetcher;

import java.util.ArrayList;
import java.util.List;

import mobi.evvanix.debugger.R;
import mobi.evvanix.plugins.debugger.adapter.item.MainListGroup;
import mobi.evvanix.plugins.debugger.adapter.item.MainListItemInterface;
import mobi.evvanix.plugins.debugger.adapter.item.TitleItem;
import mobi.evvanix.plugins.debugger.model.CloudProject;
import mobi.evvanix.plugins.debugger.model.LocalProject;
import mobi.evvanix.plugins.debugger.model.LocalServer;
import mobi.evvanix.plugins.debugger.view.ProjectListItemView;

public class ProjectListAdapter extends LocalServerListAdapter {
	private static final String IMAGE_CACHE_DIR = "images";

	public interface OnCloudProjectClickListener {
        public void onClickCloudProjectItem(CloudProject project);
		public void onClickCloudProjectInfo(CloudProject project);
	}

	private List<CloudProject> mProjects;
	private TitleItem mCloudTitleItem;
	private OnCloudProjectClickListener mProjectListener;
	/**
	 * A single fetcher is shared by every cloud row, so all icons share one memory cache.
	 */
	private ImageFetcher mSharedIconImageFetcher;

	public ProjectListAdapter(Context context, int textViewResourceId) {
		// The parent constructor may call this class's add() before mProjects is assigned; it
		// passes only a TitleItem, which skips the CloudProject branch.
		super(context, textViewResourceId);
		mCloudTitleItem = new TitleItem(MainListGroup.ID_CLOUD_TITLE,
            context.getString(R.string.str_monacad_list_cloud_projects));
		mProjects = new ArrayList<CloudProject>();
		// Set image fetchers
		setImageFetchers();
	}

	// Set image fetchers in order to set icon image
	private void setImageFetchers() {
		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(getContext(), IMAGE_CACHE_DIR);
		// Icons are cached in memory only, with the cache capped at a quarter of the memory
		// budget.
		cacheParams.diskCacheEnabled = false;
		cacheParams.memoryCacheEnabled = true;

		cacheParams.setMemCacheSizePercent(getContext(), 0.25f);

		// The ImageFetcher takes care of loading images into our ImageView children asynchronously
		mSharedIconImageFetcher = new ImageFetcher(getContext(), 22, 22);
		mSharedIconImageFetcher.addImageCache(cacheParams);
		mSharedIconImageFetcher.setImageFadeIn(false);
	}

	@Override
	public void add(MainListItemInterface item) {
		if(item instanceof CloudProject){
			final CloudProject project = (CloudProject) item;

			if(mProjects.contains(project)){
				return;
			}
	
			// Removing the title first means it appears only once, appended right before the first
			// cloud project.
			if(mProjects.size() == 0){
				// Remove title item. To avoid add multiple title.
				remove(mCloudTitleItem);
	
				add(mCloudTitleItem);
			}
	
			mProjects.add(project);
		}
		
		// Cloud projects pass through the parent's add(), which matches none of its branches and
		// appends them.
		super.add(item);
	}

	@Override
	public void remove(MainListItemInterface item) {
		if(item instanceof CloudProject){
			mProjects.remove(item);
			
			// Removing the last cloud project drops its title as well.
			if(mProjects.size() == 0){
				super.remove(mCloudTitleItem);
			}
		}
		
		super.remove(item);
	}
	
	@Override
	public void clear() {
		mProjects.clear();
		super.clear();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		MainListItemInterface item = getItem(position);
		if(item == null){
			return null;
		}

		if(item instanceof CloudProject){
            return getView((CloudProject)item);
		}else{
			// Titles, servers and local projects are drawn by the parent.
			return super.getView(position, convertView, parent);
		}
    }

    private View getView(final CloudProject project){
        ProjectListItemView projectListItemView = new ProjectListItemView(getContext(), R.layout.monacad_adapter_main_list_cloud_project);
        projectListItemView.applyProjectEntry(getContext(), project, mSharedIconImageFetcher);
        // The info button reports this row's project; a tap on the whole row goes through
        // onItemClick.
        projectListItemView.setProjectInfoButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mProjectListener != null){
                    mProjectListener.onClickCloudProjectInfo(project);
                }
            }
        });
        return projectListItemView;
    }
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		MainListItemInterface item = (MainListItemInterface) parent.getItemAtPosition(position);
		if(item == null){
			return;
		}

		// Server rows go to the parent's server listener, cloud projects to the cloud listener and
		// local projects to the parent's local-project listener; title rows do nothing.
		if(item instanceof LocalServer){
			super.onItemClick(parent, view, position, id);
		} else if(item instanceof CloudProject){
			if(mProjectListener != null){
				mProjectListener.onClickCloudProjectItem((CloudProject)item);
			}
		} else if(item instanceof LocalProject) {
            OnLocalProjectClickListener listener = getOnLocalProjectClickListener();
            if (listener != null) {
                listener.onClickLocalProjectItem((LocalProject)item);
            }
        }
	}

	public void setOnCloudProjectClickListener(OnCloudProjectClickListener listener) {
		mProjectListener = listener;
	}
}
