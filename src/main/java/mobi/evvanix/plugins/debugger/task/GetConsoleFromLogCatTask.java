/*
 * Run as a TimerTask, it dumps the current logcat buffer and turns each line containing "CONSOLE"
 * into a WebView ConsoleMessage. It then clears the buffer so the next run sees only newer lines.
 * Each message is added to ConsoleLogManager on the handler's thread. If a listener is set, it
 * also receives the message directly on the timer thread.
 */
package mobi.evvanix.plugins.debugger.task;

import android.os.Handler;
import android.webkit.ConsoleMessage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mobi.evvanix.plugins.debugger.log.ConsoleLogManager;

public class GetConsoleFromLogCatTask extends TimerTask {
	
	private Handler mHandler;
	private OnGetConsoleFromLogCatListener mListener;

	public GetConsoleFromLogCatTask(Handler handler) {
		
		mHandler = handler;
	}

	@Override
	public void run() {

		

		Process process = null;
		try {
			 // With -d, logcat dumps the buffer and exits, so readLine reaches the end of the
			 // stream.
			 process = Runtime.getRuntime().exec("logcat -d");
			 BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()), 1024);
			 String line, source, message;
			 int lineNum;
			 while ((line = bufferedReader.readLine()) != null) {
				 if(line.indexOf("CONSOLE") != -1){
					 // Splits at commas: the first piece is expected to hold the quoted message
					 // and the second the "source:" part with a line number in parentheses.
					 String[] arr = line.split(",");

					 Matcher m;
					 message = source = "";
					 lineNum = 0;
					 if(arr.length > 0 && arr[0] != null){
						 // Captures the quoted text that follows a ']', e.g. "[tag] \"hello\""
						 // gives hello; with no match the message stays empty.
						 m = Pattern.compile("^.+].*?\"(.+)\".*$").matcher(arr[0]);
						 if(m.find()){
							 message = m.group(1);
						 }
					 }
					 if(arr.length > 1 && arr[1] != null){
						 m = Pattern.compile("source:(.+)\\((\\d+)\\).*$").matcher(arr[1]);
						 if(m.find()){
							 if(m.group(1) != null) source = m.group(1);
							 if(m.group(2) != null) lineNum = Integer.parseInt(m.group(2));
						 }
					 }
					 
					 // Every captured line is logged at LOG level, whatever its original level.
					 final ConsoleMessage consoleMessage = new ConsoleMessage(message, source, lineNum, ConsoleMessage.MessageLevel.LOG);
					 // The manager is updated only on the handler's thread, while the listener
					 // below runs on the timer thread.
					 mHandler.post(new Runnable() {
							@Override
							public void run() {
								ConsoleLogManager.getInstance().add(consoleMessage);
							}
							
					 });
					 if(mListener != null) mListener.onPushCloudLog(consoleMessage);
				 }
			 }
			 
			 // Clears the log buffer so the next run does not report the same lines again.
			 Runtime.getRuntime().exec("logcat -c");
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Ends the dump process on every path, including after a read error.
			if (process != null) process.destroy();
		}

	}
	
	public void setListener(OnGetConsoleFromLogCatListener listener){
		mListener = listener;
	}

	public interface OnGetConsoleFromLogCatListener {
		public void onPushCloudLog(ConsoleMessage consoleMessage);
	}	
}
