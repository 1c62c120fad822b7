package net.fenvero.patronlegacy;

/**
 * The platform the app reports to the server and to analytics.
 */
public class PlatformUtils {

    /**
     * Only two values are ever returned: "amazon" or "android".
     */
    public static String getPlatform(boolean pAmazonBuild) {
        return pAmazonBuild ? "amazon" : "android";
    }
}
