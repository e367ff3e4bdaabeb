// Stand-in for the Support Library's AlertDialog and its Builder, built on android.app.AlertDialog.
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
        }

        public Builder setTitle(int titleId) {
            title = context.getText(titleId);
            return this;
        }

        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        public Builder setView(View view) {
            this.view = view;
            return this;
        }

        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            positiveLabel = context.getText(textId);
            positive = listener;
            return this;
        }

        public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            positiveLabel = text;
            positive = listener;
            return this;
        }

        public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            negativeLabel = context.getText(textId);
            negative = listener;
            return this;
        }

        public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            negativeLabel = text;
            negative = listener;
            return this;
        }

        public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
            onCancel = listener;
            return this;
        }

        public AlertDialog create() {
            AlertDialog dialog = new AlertDialog(context);
            dialog.setTitle(title);
            if (message != null) {
                dialog.setMessage(message);
            }
            if (view != null) {
                dialog.setView(view);
            }
            // A button is added only when its listener is non-null, so a label with a null
            // listener shows no button. The library still shows that button, and clicking it just
            // dismisses the dialog.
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
