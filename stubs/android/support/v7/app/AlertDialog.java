// Stand-in for the Support Library's AlertDialog and its Builder, built on android.app.AlertDialog.
// Buttons given without a label get OK and Cancel.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class AlertDialog extends android.app.AlertDialog {
    AlertDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private final Context context;
        private CharSequence title;
        private CharSequence message;
        private View view;
        private CharSequence positiveLabel;
        private CharSequence negativeLabel;
        private DialogInterface.OnClickListener positive;
        private DialogInterface.OnClickListener negative;
        private DialogInterface.OnCancelListener onCancel;

        public Builder(Context context) {
            this.context = context;
            positiveLabel = context.getText(android.R.string.ok);
            negativeLabel = context.getText(android.R.string.cancel);
        }

        /** setTitle */
        public Builder a(int titleId) {
            title = context.getText(titleId);
            return this;
        }

        /** setTitle */
        public Builder a(String title) {
            this.title = title;
            return this;
        }

        /** setMessage */
        public Builder b(String message) {
            this.message = message;
            return this;
        }

        /** setView */
        public Builder a(View view) {
            this.view = view;
            return this;
        }

        /** setPositiveButton, labelled OK */
        public Builder a(DialogInterface.OnClickListener listener) {
            positive = listener;
            return this;
        }

        /** setPositiveButton */
        public Builder a(String label, DialogInterface.OnClickListener listener) {
            positiveLabel = label;
            positive = listener;
            return this;
        }

        /** setNegativeButton, labelled Cancel */
        public Builder b(DialogInterface.OnClickListener listener) {
            negative = listener;
            return this;
        }

        /** setNegativeButton */
        public Builder b(String label, DialogInterface.OnClickListener listener) {
            negativeLabel = label;
            negative = listener;
            return this;
        }

        /** setOnCancelListener */
        public Builder a(DialogInterface.OnCancelListener listener) {
            onCancel = listener;
            return this;
        }

        /** create */
        public AlertDialog a() {
            AlertDialog dialog = new AlertDialog(context);
            dialog.setTitle(title);
            if (message != null) {
                dialog.setMessage(message);
            }
            if (view != null) {
                dialog.setView(view);
            }
            if (positive != null) {
                dialog.setButton(BUTTON_POSITIVE, positiveLabel, positive);
            }
            if (negative != null) {
                dialog.setButton(BUTTON_NEGATIVE, negativeLabel, negative);
            }
            dialog.setOnCancelListener(onCancel);
            return dialog;
        }
    }
}
