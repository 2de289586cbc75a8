package mobi.evvanix.plugins.debugger.api.cloud;

/**
 * Negative codes for cloud failures; each differs from the others.
 */
public class CloudErrorCode {
    public final static int NO_NETWORK = -10;
    public final static int NO_BUILD = -20;
    public final static int OUT_OF_MEMORY = -30;
}
