/*
 * Shows an alert that the cloud SSE connection limit was exceeded. When the user leaves it, by the
 * dismiss button or by cancelling, a new CloudSseConnectionLimitWatcher is started.
 */
package mobi.evvanix.plugins.debugger.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import mobi.evvanix.debugger.R;
import mobi.evvanix.plugins.debugger.model.CloudSseConnectionLimitWatcher;

public class SseConnectionLimitDialogFragment extends BaseDialogFragment{

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = getAlertDialogBuilder();
		builder.setTitle(R.string.monacad_cloud_sse_connection_limit_exceed_title);
		builder.setMessage(getMessage());
		builder.setPositiveButton(getString(R.string.monacad_dismiss), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				startWatcher();
			}
		});
		
		
		return builder.create();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		// Cancelling with back or an outside touch also starts the watcher, so both ways out lead
		// to the same follow-up.
		startWatcher();
	}

	private void startWatcher(){
		CloudSseConnectionLimitWatcher watcher = new CloudSseConnectionLimitWatcher(getApplicationContext());
		watcher.start();
	}

}
