// Stand-in for the Android support library's ContextCompat: the two calls the app makes,
// delegating to the framework (API 23+ has both on Context).
package android.support.v4.content;

import android.content.Context;

public final class ContextCompat {
    private ContextCompat() {}

    public static int getColor(Context context, int id) {
        return context.getColor(id);
    }

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
