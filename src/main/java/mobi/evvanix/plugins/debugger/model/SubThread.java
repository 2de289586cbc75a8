package mobi.evvanix.plugins.debugger.model;

/**
 * Thread with a running flag that stopThread clears; it does not interrupt the thread.
 */
public class SubThread extends Thread {
	private boolean mRunning = true;
	public void stopThread() {
		mRunning = false;
	}
	public boolean isActive() {
		return mRunning;
	}
}
