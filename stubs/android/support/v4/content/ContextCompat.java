// Stand-in for the Support Library's ContextCompat, handed on to Context.
package android.support.v4.content;

import android.content.Context;
import android.content.Intent;

public class ContextCompat {
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }

    /**
     * Needs API 26 here, while the library falls back to startService before that.
     */
    public static void startForegroundService(Context context, Intent intent) {
        context.startForegroundService(intent);
    }
}
