package mobi.evvanix.plugins.debugger.api;

import android.content.Context;

import mobi.evvanix.debugger.R;
import mobi.evvanix.plugins.debugger.api.cloud.CloudErrorCode;

public class CloudErrorMessage {
    /**
     * Only NO_NETWORK shows the reason text from the error. Every code not listed here gets the
     * generic message.
     */
    public static String getLoginErrorMessage(APIError error, Context context) {
        if (APIError.CODE_HTTP_400 == error.getErrorCode()) {
            return context.getString(R.string.monacad_login_error_invalid);
        } else if (CloudErrorCode.NO_NETWORK == error.getErrorCode()) {
            return error.getReason();
        } else if (CloudErrorCode.OUT_OF_MEMORY == error.getErrorCode()) {
            return context.getString(R.string.monacad_login_error_out_of_memory);
        } else {
            return context.getString(R.string.monacad_login_error_other);
        }
    }

}
