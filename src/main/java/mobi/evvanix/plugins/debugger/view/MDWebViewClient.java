/*
 * Serves WebView requests for files under the debug activity's project root from bytes the
 * activity supplies, and passes every other URL to the Cordova client unchanged. Served bytes are
 * labelled with the MIME type of the path and the UTF-8 encoding.
 */
package mobi.evvanix.plugins.debugger.view;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.ByteArrayInputStream;

import mobi.evvanix.plugins.debugger.activity.debug.BaseDebugActivity;

import org.apache.cordova.engine.SystemWebViewClient;
import org.apache.cordova.engine.SystemWebViewEngine;

public class MDWebViewClient extends SystemWebViewClient{
	
	private static final String PREFIX_FILE = "file://";
	private static final String ENCODING = "UTF-8";

	private BaseDebugActivity debugActivity = null;

	public MDWebViewClient(SystemWebViewEngine parentEngine, BaseDebugActivity activity) {
		super(parentEngine);
		debugActivity = activity;
	}

	@Override
	public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
		String projDir = debugActivity.getProjectRootDir();
		if(url != null && url.startsWith(PREFIX_FILE + projDir)){
			String filePath = url.substring(PREFIX_FILE.length());
			byte[] bytes = debugActivity.getRawBytes(filePath);

			// Returning null on empty bytes lets the WebView load the URL itself.
			if(bytes.length == 0) {
				return null;
			}

			String mimeType = MimeType.get(filePath);
			WebResourceResponse response =
					new WebResourceResponse(mimeType,
							ENCODING,
							new ByteArrayInputStream(bytes));
			return response;
		} else {
			return super.shouldInterceptRequest(view, url);
		}
	}

}
