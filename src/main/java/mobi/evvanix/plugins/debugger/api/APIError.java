/*
 * Holds an error code and reason text, built from values or from a JSON error body, and changeable
 * later through set. CODE_INTERNAL is -1; the other constants match HTTP status codes.
 */
package mobi.evvanix.plugins.debugger.api;

import org.json.JSONObject;

public class APIError {
    public static final int CODE_INTERNAL = -1;
    public static final int CODE_HTTP_400 = 400;
    public static final int CODE_HTTP_401 = 401;
    public static final int CODE_HTTP_500 = 500;

    private int mErrorCode;
    private String mReason;

    public APIError(int errorCode, String reason) {
        mErrorCode = errorCode;
        mReason = reason;
    }

    /**
     * A missing "code" becomes 0 and a missing "message" becomes an empty string, which are the
     * optInt and optString defaults.
     */
    public APIError(JSONObject json) {
        this(
                json.optInt("code", 0),
                json.optString("message")
                );
    }

    public void set(int errorCode, String reason) {
        mErrorCode = errorCode;
        mReason = reason;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getReason() {
        return mReason;
    }

    @Override
    public String toString() {
        return "Code:" + mErrorCode + " Reason:" + mReason;
    }
}
