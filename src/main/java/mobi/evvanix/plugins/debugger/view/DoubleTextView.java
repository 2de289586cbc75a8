package mobi.evvanix.plugins.debugger.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Two texts in a row: a label, taken from android:text in the layout, and a value set by
 * setText.
 */
public class DoubleTextView extends LinearLayout {

	private final TextView mLabel;
	private final TextView mValue;

	public DoubleTextView(Context context) {
		this(context, null);
	}

	public DoubleTextView(Context context, AttributeSet attr) {
		super(context, attr);
		setOrientation(HORIZONTAL);
		// Only android:text is requested, so index 0 of the TypedArray is that attribute. It is
		// recycled once the label has been read out of it.
		TypedArray a = context.obtainStyledAttributes(attr, new int[] { android.R.attr.text });
		CharSequence label = a.getText(0);
		a.recycle();

		mLabel = new TextView(context);
		mLabel.setText(label);
		// Both children get width 0 and weight 1, so label and value always split the row in equal
		// halves, however long either text is.
		addView(mLabel, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		mValue = new TextView(context);
		addView(mValue, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
	}

	/**
	 * Sets the value text; the label stays.
	 */
	public void setText(String text) {
		mValue.setText(text);
	}
}
