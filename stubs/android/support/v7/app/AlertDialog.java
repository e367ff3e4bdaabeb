// Stand-in for the Support Library's AlertDialog under its plain name: the same dialog and builder
// as c and c.a.
package android.support.v7.app;

import android.content.Context;

public class AlertDialog extends c {
    AlertDialog(Context context) {
        super(context);
    }

    public static class Builder extends c.a {
        public Builder(Context context) {
            super(context);
        }

        @Override
        AlertDialog newDialog() {
            return new AlertDialog(context);
        }

        /** create */
        @Override
        public AlertDialog a() {
            return (AlertDialog) super.a();
        }
    }
}
