package mobi.evvanix.plugins.debugger.dialog;

/**
 * The spinner BaseDebugActivity shows while a live sync waits: a ProgressDialogFragment under the
 * name the activity uses.
 */
public class LiveSyncProgressDialog extends ProgressDialogFragment {
}
