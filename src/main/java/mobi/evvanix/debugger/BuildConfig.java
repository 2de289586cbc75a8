package mobi.evvanix.debugger;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "mobi.evvanix.debugger";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "10.0.3";
    public static final int VERSION_CODE = 1000030;
    public static final long TIMESTAMP = 1621229516545L;
}
