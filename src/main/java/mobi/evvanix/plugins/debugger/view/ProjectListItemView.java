package mobi.evvanix.plugins.debugger.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.android.bitmapfun.util.ImageFetcher;

import mobi.evvanix.debugger.R;
import mobi.evvanix.plugins.debugger.api.cloud.CloudWebService;
import mobi.evvanix.plugins.debugger.file.CacheFileManager;
import mobi.evvanix.plugins.debugger.model.CloudProject;
import mobi.evvanix.plugins.debugger.model.LocalProject;
import mobi.evvanix.plugins.debugger.task.GetProjectIcons;

import org.joda.time.DateTime;
import org.joda.time.Period;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

/**
 * This class is the panel view of each project. This project would be shown by
 * either text and bitmap.
 */
public class ProjectListItemView extends RelativeLayout {

	/**
	 * The context this view was created with.
	 */
	private Context mContext;

	/**
	 * Constructor
	 * 
	 * @param context
	 * @param layoutResourceId
	 *            the layout inflated into this view.
	 */
	public ProjectListItemView(Context context, int layoutResourceId) {
		super(context);
		mContext = context;
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// attachToRoot is true, so the layout's views become children of this view and
		// findViewById here finds them.
		inflater.inflate(layoutResourceId, this, true);
	}

	/**
	 * Apply type of cloud project in panel View.<br>
	 * This objects are set icon image, name of Project, times of synchronized
	 * time-stamp, "shared by" and "shared by icon", "star".
	 * 
	 * @param context
	 * @param project
	 * @param imageFetcher
	 *            The instance of image fecher.
	 */
	public void applyProjectEntry(Context context, CloudProject project,
			ImageFetcher imageFetcher) {

		final ImageView projectIconView = findViewById(R.id.monacad_project_icon);
		// The fetched icon is set on this item's ImageView when the fetch reports back; a null
		// bitmap leaves the old image in place.
		GetProjectIcons.OnSaveProjectIconListener iconListener = new GetProjectIcons.OnSaveProjectIconListener() {
			@Override
			public void onSaveProjectIcon(String projId, Bitmap bmp) {				
				if (bmp != null) {				
					projectIconView.setImageBitmap(bmp);
				} else {
					System.out.println("   Image  nulll");					
				}
			}
		};
		CacheFileManager cache = CacheFileManager.getInstance(mContext);

		// A cached icon is shown straight away; only on a cache miss is it requested from the web
		// service.
		if (cache.getIconBinary(project.getId()) == null) {
			CloudWebService webService = CloudWebService.getInstance(mContext);
			webService.getProjectIcons(project.getId(), iconListener);
		} else {			
			projectIconView.setImageBitmap(cache.getIconBinary(project.getId()));

		}

		// show a Text representing name of Project
		TextView projName = findViewById(R.id.monacad_project_name);
		projName.setText(project.getName());

		// show the sign, "Starred"
		ImageView starButtonView = findViewById(R.id.monacad_star_button);
		if (project.isStarred()) {
			starButtonView.setVisibility(View.VISIBLE);
		} else {
			starButtonView.setVisibility(View.GONE);
		}

		// show a Text representing name of shared by

		TextView sharedByTextView = findViewById(R.id.monacad_shared_by);
		ImageView sharedByIconView = findViewById(R.id.monacad_shared_by_icon);
		// A blank or whitespace-only sharer hides both the name and its icon.
		if (project.getSharedBy().trim().equals("")) {
			sharedByTextView.setVisibility(View.GONE);
			sharedByIconView.setVisibility(View.GONE);
		} else {
			sharedByTextView.setVisibility(View.VISIBLE);
			sharedByTextView.setText(project.getSharedBy());
			sharedByIconView.setVisibility(View.VISIBLE);
			// show a image for the shared by
			imageFetcher.loadImage(project.getSharedByIcon(), sharedByIconView);
		}

		// show a Text representing last synced as time-stamp
		String tstamp = getTimestamp(project, context);
		TextView syncTimeStamp = findViewById(R.id.monacad_project_sync_timestamp);
		syncTimeStamp.setText(tstamp);
	}

	/**
	 * Apply local project entry.<br>
	 * This method is used for editing the data of Local Project objects on
	 * Project List.
	 * 
	 * @param context
	 * @param project
	 */
	public void applyLocalProjectEntry(Context context, LocalProject project) {
		setText(R.id.id_monacad_local_project_name, project.getName());
		setText(R.id.id_monacad_local_computer_name, project.getServerName() + "  "+ project.getServerIp());
		setText(R.id.id_monacad_local_project_path, project.getDirectory());

		String tstamp = getTimestamp(project, context);
		// For local projects the relative time is stored on the project rather than shown in a
		// view here.
		project.setLastSynced(tstamp);
	}

	/**
	 * Set text on the view by View ID.
	 * 
	 * @param viewId
	 *            the view ID you set a new text.
	 * @param text
	 *            the new text. If the viewID is different, you have no effect
	 *            about text setting.
	 */
	private void setText(int viewId, String text) {
		TextView textView = findViewById(viewId);
		textView.setText(text);
	}

	/**
	 * Get detail latest timestamp of local project. If the timestamp is 0,
	 * the message that indicates "this project is not synced yet" is sent.
	 * If not, the detail timestamp is sent.<br>
	 * 
	 * @param project
	 *            the object of LocalProject
	 * @param context
	 * @return the latest timestamp of the local project, or the message "this
	 *         project is not synced yet".
	 */
	private String getTimestamp(LocalProject project, Context context) {
		long timestamp = project.getSyncTimestamp(context);
		// A timestamp of 0 means never synced and skips period formatting.
		if (0 == timestamp) {
			return context.getString(R.string.monacad_not_yet_synced);
		}

		return parseTimestamp(timestamp, context)
				+ context.getString(R.string.monacad_ago);
	}


	/**
	 * Get detail latest timestamp of cloud project. If the timestamp is 0,
	 * the message that indicates "this project is not synced yet" is sent.
	 * If not, the detail timestamp is sent.<br>
	 * 
	 * @param project
	 *            the object of CloudProject
	 * @param context
	 * @return the latest timestamp of the Cloud project, or the message "this
	 *         project is not synced yet".
	 */
	private String getTimestamp(CloudProject project, Context context) {
		long timestamp = project.getSyncTimestamp(context);
		if (0 == timestamp) {
			return context.getString(R.string.monacad_not_yet_synced);
		}

		return parseTimestamp(timestamp, context)
				+ context.getString(R.string.monacad_ago);
	}

	/**
	 * Get abstract latest timestamp of cloud project, shortly written, in the
	 * largest unit from seconds up to years.
	 * 
	 * @param timestamp
	 * @param context
	 * @return the abstract latest timestamp.
	 */
	private String parseTimestamp(long timestamp, Context context) {
		PeriodFormatterBuilder builder = new PeriodFormatterBuilder();
		int singularRes = 0;
		int pluralRes = 0;

		DateTime syncedAt = new DateTime(timestamp);
		// The period runs from the sync time to now, so a future timestamp gives negative fields
		// and falls through to the seconds branch.
		Period period = new Period(syncedAt, DateTime.now());

		// Only the largest nonzero unit is printed: 1 year 3 months shows as one year, 2 hours 5
		// minutes as two hours.
		if (period.getYears() > 0) {
			singularRes = R.string.monacad_year_singular;
			pluralRes = R.string.monacad_year_plural;
			builder.appendYears();

		} else if (period.getMonths() > 0) {
			singularRes = R.string.monacad_month_singular;
			pluralRes = R.string.monacad_month_plural;
			builder.appendMonths();

		} else if (period.getWeeks() > 0) {
			singularRes = R.string.monacad_week_singular;
			pluralRes = R.string.monacad_week_plural;
			builder.appendWeeks();

		} else if (period.getDays() > 0) {
			singularRes = R.string.monacad_day_singular;
			pluralRes = R.string.monacad_day_plural;
			builder.appendDays();

		} else if (period.getHours() > 0) {
			singularRes = R.string.monacad_hour_singular;
			pluralRes = R.string.monacad_hour_plural;
			builder.appendHours();

		} else if (period.getMinutes() > 0) {
			singularRes = R.string.monacad_minute_singular;
			pluralRes = R.string.monacad_minute_plural;
			builder.appendMinutes();

		} else {
			singularRes = R.string.monacad_second_singular;
			pluralRes = R.string.monacad_second_plural;
			builder.appendSeconds();
		}

		// The formatter picks the singular suffix for 1 and the plural for other values.
		builder.appendSuffix(context.getString(singularRes),
				context.getString(pluralRes));
		// printZeroNever prints nothing for a zero field, so a period under one second gives an
		// empty string before the "ago" text.
		PeriodFormatter pf = builder.printZeroNever().toFormatter();

		return pf.print(period);
	}

	/***
	 * 
	 * @param	listener
	 * 			the onClickListener which will be set at button of ProjectInfo.
	 */
	public void setProjectInfoButtonClickListener(
			View.OnClickListener listener) {
		final View projectInfoButton = findViewById(R.id.monacad_project_info_button);
		projectInfoButton.setOnClickListener(listener);
	}

}
