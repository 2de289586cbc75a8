package mobi.evvanix.plugins.debugger.api;

import android.content.Context;

import mobi.evvanix.debugger.R;

public class CloudErrorMessage {
    /**
     * Only code -10 shows the reason text from the error. Every code not listed here gets the
     * generic message.
     */
    public static String getLoginErrorMessage(APIError error, Context context) {
        if (400 == error.getErrorCode()) {
            return context.getString(R.string.monacad_login_error_invalid);
        } else if (-10 == error.getErrorCode()) {
            return error.getReason();
        } else if (-30 == error.getErrorCode()) {
            return context.getString(R.string.monacad_login_error_out_of_memory);
        } else {
            return context.getString(R.string.monacad_login_error_other);
        }
    }

}
