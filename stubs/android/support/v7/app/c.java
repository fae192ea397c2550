// Stand-in for the support library's AlertDialog (obfuscated as "c") and its builder "c.a": a
// framework AlertDialog made with the title, message, view and buttons given to the builder.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c extends android.app.AlertDialog {
    c(Context context) {
        super(context);
    }

    public static class Params {
        public Context a;
        CharSequence title;
        CharSequence message;
        View view;
        DialogInterface.OnClickListener positiveListener;
        public CharSequence k;
        public DialogInterface.OnClickListener l;
        DialogInterface.OnCancelListener cancelListener;
    }

    public static class a {
        public final Params a = new Params();

        public a(Context context) {
            a.a = context;
        }

        public a a(int titleResId) {
            a.title = a.a.getText(titleResId);
            return this;
        }

        public a b(CharSequence message) {
            a.message = message;
            return this;
        }

        public a a(View view) {
            a.view = view;
            return this;
        }

        public a a(DialogInterface.OnClickListener positiveListener) {
            a.positiveListener = positiveListener;
            return this;
        }

        public a a(DialogInterface.OnCancelListener cancelListener) {
            a.cancelListener = cancelListener;
            return this;
        }

        public c a() {
            c dialog = new c(a.a);
            if (a.title != null) {
                dialog.setTitle(a.title);
            }
            if (a.message != null) {
                dialog.setMessage(a.message);
            }
            if (a.view != null) {
                dialog.setView(a.view);
            }
            dialog.setButton(BUTTON_POSITIVE, a.a.getText(android.R.string.ok), a.positiveListener);
            if (a.k != null) {
                dialog.setButton(BUTTON_NEGATIVE, a.k, a.l);
            }
            dialog.setOnCancelListener(a.cancelListener);
            return dialog;
        }
    }
}
