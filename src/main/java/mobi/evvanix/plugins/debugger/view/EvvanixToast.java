package mobi.evvanix.plugins.debugger.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import mobi.evvanix.debugger.R;

/**
 * This class is for showing Toast window of Evvanix Debugger.<br>
 * 
 */
public class EvvanixToast extends CustomToast {
	/**
	 * The enum for icon image of Toast.<br>
	 * NONE,ONLINE,OFFLINE,CAUTION
	 */
	public enum ImageType {
		NONE, ONLINE, OFFLINE, CAUTION
	};

	/**
	 * The flag for setting the time of showing time length.
	 */
	boolean mFlagAutoHide;

	/**
	 * make a standard Toast that contains text
	 * 
	 * @param context
	 * @param imageType
	 *            the enum type of image. If you want no icon, you can choose
	 *            "NONE".
	 * @param titleResourceId
	 *            the resource id of Toast title.
	 * @param messageResourceId
	 *            the resource id of Toast message.
	 * @return the standard toast.
	 */
	public static EvvanixToast makeText(Context context, ImageType imageType,
			int titleResourceId, int messageResourceId) {
		return makeText(context, imageType, context.getResources().getString(titleResourceId),
				context.getResources().getString(messageResourceId), true);
	}

	/**
	 * make a standard Toast that contains text
	 * 
	 * @param context
	 * @param imageType
	 *            the enum type of image. If you want to see no icon, you can
	 *            choose "NONE".
	 * @param title
	 *            the title of Toast title.
	 * @param message
	 *            the title of Toast message.
	 * @return the standard toast.
	 */
	public static EvvanixToast makeText(Context context, ImageType imageType,
			String title, String message) {
		return makeText(context, imageType, title, message, true);
	}

	/**
	 * make a standard Toast that contains text
	 * 
	 * @param context
	 * @param imageType
	 *            the enum type of image. If you want no icon, you can choose
	 *            "NONE".
	 * @param titleResourceId
	 *            the resource id of Toast title.
	 * @param messageResourceId
	 *            the resource id of Toast message.
	 * @param isAutoHide
	 *            the flag whether Toast will disappear automatically or not.
	 * @return the standard toast.
	 */
	public static EvvanixToast makeText(Context context, ImageType imageType,
			int titleResourceId, int messageResourceId, boolean isAutoHide) {
		return makeText(context, imageType, context.getResources().getString(titleResourceId),
				context.getResources().getString(messageResourceId), isAutoHide);
	}

	/**
	 * make a standard Toast that contains text
	 * 
	 * @param context
	 * @param imageType
	 *            the enum type of image. If you want no icon, you can choose
	 *            "NONE".
	 * @param title
	 *            the title of Toast title.
	 * @param message
	 *            the title of Toast message.
	 * @param isAutoHide
	 *            the flag whether Toast will disappear automatically or not.
	 * @return the standard toast.
	 */
	public static EvvanixToast makeText(Context context, ImageType imageType,
			String title, String message, boolean isAutoHide) {

		final EvvanixToast toast = new EvvanixToast();
		
		// Read by show() to choose between showAutoHide and the plain show of CustomToast.
		toast.mFlagAutoHide = isAutoHide;
		// The application context is used for the inflater, so the inflated layout holds no
		// reference to a short-lived activity context.
		LayoutInflater inflater = (LayoutInflater) context.getApplicationContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View layout = inflater.inflate(R.layout.monacad_view_toast_evvanix,
				null);
		// Tapping the toast hides it at once, which is the only way to dismiss one created with
		// isAutoHide false.
		layout.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				toast.hide();				
			}});
		ImageView imageView = layout
				.findViewById(R.id.id_monacad_toast_image);
						
		// setting the icon image
		switch (imageType) {
		// NONE removes the icon from the layout entirely instead of leaving an empty space.
		case NONE:
			imageView.setVisibility(View.GONE);
			break;
		case ONLINE:
			imageView.setImageResource(R.drawable.monacad_ic_toast_online);
			break;
		case OFFLINE:
			imageView.setImageResource(R.drawable.monacad_ic_toast_offline);
			break;
		case CAUTION:
			imageView.setImageResource(R.drawable.monacad_ic_toast_caution);
			break;
		// Unreachable for the four current constants; a new ImageType without its own case would
		// get the offline icon.
		default:
			imageView.setImageResource(R.drawable.monacad_ic_toast_offline);
			break;
		}

		// setting the title text
		TextView titleView = layout
				.findViewById(R.id.id_monacad_toast_message);
		// The title goes into the view with id "message" and the message into "message_server";
		// the grey and white colours below follow that same mapping.
		titleView.setText(title);
		titleView.setTextColor(Color.rgb(153, 153, 153));
		
		// setting the message text
		TextView messageView = layout
				.findViewById(R.id.id_monacad_toast_message_server);
		messageView.setText(message);
		messageView.setTextColor(Color.WHITE);

		toast.setView(layout);
		// Zero offsets place the toast flush at the bottom edge.
		toast.setGravity(Gravity.BOTTOM, 0, 0);
		return toast;
	}

	/**
	 * show a toast
	 */
	@Override
	public void show() {
		// Every makeText overload without isAutoHide passes true, so auto-hide is the default.
		if (mFlagAutoHide) {
			super.showAutoHide();
		} else {
			super.show();
		}
	}
}
