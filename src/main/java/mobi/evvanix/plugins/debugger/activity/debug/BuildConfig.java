package mobi.evvanix.plugins.debugger.activity.debug;

public class BuildConfig {
    public static String APPLICATION_ID;
}
