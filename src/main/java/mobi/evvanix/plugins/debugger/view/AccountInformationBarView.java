package mobi.evvanix.plugins.debugger.view;

import android.app.FragmentManager;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import mobi.evvanix.debugger.R;
import mobi.evvanix.plugins.debugger.model.User;

/**
 * The bar with the signed-in user's name and a logout button, which calls the OnLogoutListener.
 */
public class AccountInformationBarView extends LinearLayout {

	public interface OnLogoutListener {
		void onLogout();
	}

	private final TextView mNameView;
	private OnLogoutListener mLogoutListener;

	public AccountInformationBarView(Context context) {
		this(context, null);
	}

	public AccountInformationBarView(Context context, AttributeSet attr) {
		super(context, attr);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);

		mNameView = new TextView(context);
		mNameView.setSingleLine(true);
		addView(mNameView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

		Button logout = new Button(context);
		logout.setText(R.string.monacad_logout);
		logout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				logout();
			}
		});
		addView(logout, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	/**
	 * @param user its name is shown until setName changes it.
	 */
	public void setUserInformation(FragmentManager fragmentManager, User user) {
		setName(user.getName());
	}

	public void setName(String name) {
		mNameView.setText(name);
	}

	public void setLogoutListener(OnLogoutListener listener) {
		mLogoutListener = listener;
	}

	private void logout() {
		if (mLogoutListener != null) {
			mLogoutListener.onLogout();
		}
	}
}
