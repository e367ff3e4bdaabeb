// Stand-in for the Support Library's ContextCompat under the name a_2, handed on to Context.
package android.support.v4.content;

import android.content.Context;

public class a_2 {
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
