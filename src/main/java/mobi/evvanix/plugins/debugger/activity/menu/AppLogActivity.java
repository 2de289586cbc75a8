/*
 * Shows the console log list held by the ConsoleLogManager singleton in a ListView. It picks a
 * cloud or local adapter from the launching intent's extras and keeps the view in step with the
 * manager through a modification listener. The toolbar's clear item empties the manager, which
 * reaches the adapter through that listener. The listener is set in onCreate and removed in
 * onDestroy.
 */
package mobi.evvanix.plugins.debugger.activity.menu;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import mobi.evvanix.debugger.R;
import mobi.evvanix.plugins.debugger.adapter.ConsoleBaseLogAdapter;
import mobi.evvanix.plugins.debugger.adapter.ConsoleCloudLogAdapter;
import mobi.evvanix.plugins.debugger.adapter.ConsoleLocalLogAdapter;
import mobi.evvanix.plugins.debugger.log.ConsoleLogManager;

public class AppLogActivity extends BaseDebugMenuActivity implements
		Toolbar.OnMenuItemClickListener {

	public static final String KEY_PROJECT_ID = "projectId";
	public static final String KEY_SERVER_ID = "serverId";
	private ConsoleBaseLogAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.monacad_activity_app_log);
		initToolbar(R.id.monacad_app_log_toolbar, R.string.monacad_app_log_title,
				R.drawable.monacad_ic_arrow_back, new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});
		getToolbar().inflateMenu(R.menu.monacad_menu_app_log);
		getToolbar().setOnMenuItemClickListener(this);

		String currentProjectId = getIntent().getStringExtra(KEY_PROJECT_ID);
		String currentServerId = getIntent().getStringExtra(KEY_SERVER_ID);
		// A missing server id selects the cloud adapter, and a present one selects the local
		// adapter with both ids. Both adapters are built over the list taken from the manager.
		if (currentServerId == null) {
			mAdapter = new ConsoleCloudLogAdapter(this, currentProjectId,
					ConsoleLogManager.getInstance().getList());
		} else {
			mAdapter = new ConsoleLocalLogAdapter(this, currentServerId,
					currentProjectId, ConsoleLogManager.getInstance().getList());
		}
		// onClear empties the adapter's own contents before redrawing, while onAdd only asks the
		// adapter to redraw.
		ConsoleLogManager.OnLogModifiedListener listener = new ConsoleLogManager.OnLogModifiedListener() {

			@Override
			public void onClear() {
				mAdapter.clear();
				mAdapter.notifyDataSetChanged();
			}

			@Override
			public void onAdd() {
				mAdapter.notifyDataSetChanged();
			}
		};
		ConsoleLogManager.getInstance().setListener(listener);
		ListView logList = findViewById(R.id.monacad_app_log_listview);
		logList.setAdapter(mAdapter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Detaches the listener set in onCreate so that later manager changes stop reaching this
		// activity's adapter.
		ConsoleLogManager.getInstance().removeListener();
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		int id = item.getItemId();
		// Clearing goes through the manager, not the adapter; the adapter is emptied by the
		// onClear callback registered in onCreate.
		if (R.id.monacad_menu_clear_app_log == id) {
			ConsoleLogManager.getInstance().clear();
		}
		return super.onOptionsItemSelected(item);
	}
}
