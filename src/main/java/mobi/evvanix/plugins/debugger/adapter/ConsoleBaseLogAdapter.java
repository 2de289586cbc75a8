/*
 * Shows WebView console messages as list rows, each with the message text and a source label, both
 * coloured by the message level. The source label comes from a file manager that the subclasses
 * set up. It turns the message's source id into a relative path followed by the line number.
 */
package mobi.evvanix.plugins.debugger.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import mobi.evvanix.debugger.R;
import mobi.evvanix.plugins.debugger.file.BaseFileManager;

public class ConsoleBaseLogAdapter extends ArrayAdapter<ConsoleMessage> {
    protected LayoutInflater mInflater;
    /**
     * Set by the subclass constructors; getSource reads it for every message that has a source id.
     */
    protected BaseFileManager mFileManager;

    public ConsoleBaseLogAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public ConsoleBaseLogAdapter(Context context, int textViewResourceId, List<ConsoleMessage> objects) {
        super(context, textViewResourceId, objects);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ConsoleMessage item = getItem(position);
        if (item == null) {
            return null;
        }

        // A new row is inflated on every call and convertView is never reused.
        final View itemView = mInflater.inflate(R.layout.monacad_adapter_debug_app_log_list, null);
        TextView tvMessage = itemView.findViewById(R.id.monacad_app_log_message);
        TextView tvSource = itemView.findViewById(R.id.monacad_app_log_source);

        tvMessage.setText(item.message());
        tvSource.setText(getSource(item));

        int tvColor;
        // ERROR is red, WARNING orange and LOG black; every other level, such as DEBUG or TIP,
        // falls through to dark green.
        if(ConsoleMessage.MessageLevel.ERROR == item.messageLevel()) {
            tvColor = Color.RED;
        } else if(ConsoleMessage.MessageLevel.WARNING == item.messageLevel()) {
            tvColor = Color.argb(255, 255, 140, 0); // orange
        } else if(ConsoleMessage.MessageLevel.LOG == item.messageLevel()) {
            tvColor = Color.BLACK;
        } else {
            tvColor = Color.argb(255, 0, 100, 0); // dark green
        }

        tvMessage.setTextColor(tvColor);
        tvSource.setTextColor(tvColor);
        return itemView;
    }

    private String getSource(ConsoleMessage item) {
        if (item.sourceId() == null) {
            return "(in cordova)";
        } else {
            return mFileManager.getRelativeUri(item.sourceId()) + ": " + item.lineNumber();
        }
    }
}
