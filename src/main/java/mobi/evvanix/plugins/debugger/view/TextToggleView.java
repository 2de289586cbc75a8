package mobi.evvanix.plugins.debugger.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.TextView;

import mobi.evvanix.debugger.R;

/**
 * Text Toggle View<br>
 * The frame view that consists of the main text, sub text and check button.<br>
 * 1. main text<br>
 * 2. sub text<br>
 * 3. check button
 * 
 * In case the text is a sting resource that starts with "@string/", the value
 * of the sting resource is displayed.
 */
public class TextToggleView extends FrameLayout {

	/**
	 * Constructor
	 * 
	 * @param context
	 */
	public TextToggleView(Context context) {
		this(context, null);
	}

	/**
	 * Constructor
	 * 
	 * @param context
	 * @param attr
	 */
	public TextToggleView(Context context, AttributeSet attr) {
		this(context, attr, 0);
	}

	/**
	 * Constructor
	 * 
	 * @param context
	 * @param attr
	 * @param defStyle
	 */
	public TextToggleView(Context context, AttributeSet attr, int defStyle) {
		super(context, attr, defStyle);
		// R.styleable.TextToggleView sorts its attributes alphabetically, so the indices read
		// below depend on the attribute names.
		TypedArray a = context.obtainStyledAttributes(attr,
				R.styleable.TextToggleView, defStyle, 0);

		// The layout has to be inflated before setMainTitle and setSubTitle look up their
		// TextViews.
		LayoutInflater.from(getContext()).inflate(
				R.layout.monacad_view_text_toggle, this);

		String mainTitle = a
				.getString(R.styleable.TextToggleView_ttvTitle);
		String subTitle = a
				.getString(R.styleable.TextToggleView_ttvSubTitle);
		a.recycle();

		// A null main title is passed through getTitle and leaves the main text empty.
		setMainTitle(mainTitle);
		setSubTitle(subTitle);
	
	}

	/**
	 * Get strings of the displayed text.
	 * 
	 * @param title
	 * @return strings of the displayed text
	 */
	private String getTitle(String title) {
		final String XML_PREFIX = "@string/";
		// "@string/name" is resolved by name through the package resources; other text is shown as
		// it stands.
		if (title != null && title.startsWith(XML_PREFIX)) {
			String stringId = title.substring(XML_PREFIX.length());
			int id = getContext().getResources().getIdentifier(stringId,
					"string", getContext().getPackageName());
			// An unknown name gives id 0 from getIdentifier, and getString then throws.
			title = getContext().getString(id);
		}
		return title;
	}

	/**
	 * Set the main text.
	 * 
	 * @param title
	 */
	private void setMainTitle(String title) {
		((TextView) findViewById(R.id.monacad_ttv_main_title))
				.setText(getTitle(title));
	}

	/**
	 * Set the sub text.
	 * 
	 * @param title
	 */
	private void setSubTitle(String title) {
		TextView subTitleView = findViewById(R.id.monacad_ttv_sub_title);

		// With no sub title the view is GONE, so it takes no space in the layout.
		if (title == null) {

			subTitleView.setVisibility(View.GONE);
		} else {

			subTitleView.setVisibility(View.VISIBLE);
			subTitleView.setText(getTitle(title));
		}
	}

	/**
	 * Returns check box.This check box set the check status of this view.
	 * 
	 * @return check box
	 */
	private CompoundButton getCheckButton() {
		return ((CompoundButton) findViewById(R.id.monacad_ttv_button));
	}

	/**
	 * Update the check status of check box.
	 * 
	 * @param isChecked
	 *            check status
	 */
	public void setChecked(boolean isChecked) {
		// A listener set through setOnCheckedChangeListener also fires on changes made here.
		getCheckButton().setChecked(isChecked);
	}

	/**
	 * Set the listener for the check change event.
	 * 
	 * @param listener
	 */
	public void setOnCheckedChangeListener(
			CompoundButton.OnCheckedChangeListener listener) {
		getCheckButton().setOnCheckedChangeListener(listener);
	}

}
