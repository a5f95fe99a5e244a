// Stand-in for the support library's obfuscated AlertDialog (not served): c is the dialog, c.a its
// builder, and the builder's field a (c.b) holds the context, title and negative button.
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c extends AlertDialog
{
    protected c(Context context)
    {
        super(context);
    }

    public static class b
    {
        public final Context a;
        public CharSequence f;
        public CharSequence l;
        public DialogInterface.OnClickListener n;

        b(Context context)
        {
            a = context;
        }
    }

    public static class a
    {
        public final b a;
        private CharSequence message;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnCancelListener cancelListener;
        private View view;

        public a(Context context)
        {
            a = new b(context);
        }

        public a b(CharSequence message)
        {
            this.message = message;
            return this;
        }

        public a a(DialogInterface.OnClickListener listener)
        {
            positiveListener = listener;
            return this;
        }

        public a a(DialogInterface.OnCancelListener listener)
        {
            cancelListener = listener;
            return this;
        }

        public a a(View view)
        {
            this.view = view;
            return this;
        }

        public c a()
        {
            c dialog = new c(a.a);
            if (a.f != null)
                dialog.setTitle(a.f);
            if (message != null)
                dialog.setMessage(message);
            if (view != null)
                dialog.setView(view);
            dialog.setButton(BUTTON_POSITIVE, a.a.getText(android.R.string.ok), positiveListener);
            if (a.l != null)
                dialog.setButton(BUTTON_NEGATIVE, a.l, a.n);
            dialog.setOnCancelListener(cancelListener);
            return dialog;
        }
    }
}
