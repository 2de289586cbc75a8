package mobi.evvanix.plugins.debugger.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.DecimalFormat;

import mobi.evvanix.debugger.R;

/**
 * This class shows the size of used memory in progress or MDB
 */
public class MemoryView extends RelativeLayout{
	// Unit of memory size on EvvanixDebugger GUI
	private final float UNIT = 1024;
	
	// TextView for drawing the size of used memory
	private TextView mMemoryText;
	
	/**
	 * Constructor
	 * @param context : context
	 */
	public MemoryView(Context context) {
		super(context);
		initialize();
	}
	
	/**
	 * Constructor
	 * @param context
	 * @param attrs
	 */
	public MemoryView(Context context, AttributeSet attrs){
		super(context, attrs);
		initialize();
	}
	
	/**
	 * Constructor
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public MemoryView(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		initialize();
	}
	
	/**
	 * Initializer
	 */
	private void initialize(){
		LayoutInflater.from(getContext()).inflate(R.layout.monacad_view_memory_window, this);
		mMemoryText = findViewById(R.id.monacad_memory_text);
	}
	
	/**
	 * Change size of memory displayed on this GUI.
	 * @param  memorySize : the size of used memory
	 */
	public void setMemorySize( int memorySize ){
		// Divides by the float UNIT, so 1536 becomes 1.5 rather than the integer 1.
		mMemoryText.setText(formatSize(memorySize/UNIT));
	}

	/**
	 * Format the size of memory with one fractional digit.
	 * @param size : the size of used memory
	 * @return the formatted size
	 */
	private String formatSize(float size) {
		// The pattern keeps at least one integer digit and the min and max fraction digits pin
		// exactly one decimal, so 0.04 shows as "0.0" and 2 as "2.0".
		DecimalFormat df = new DecimalFormat();
		df.applyPattern("0");
		df.setMaximumFractionDigits(1);
		df.setMinimumFractionDigits(1);
		return df.format(size);
	}
}
