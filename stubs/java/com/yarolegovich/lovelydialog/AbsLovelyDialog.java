// Stand-in for the LovelyDialog library (com.yarolegovich.lovelydialog), which no registry here serves:
// the members the app calls, working on android.app.AlertDialog. This is what both dialogs share.
package com.yarolegovich.lovelydialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

public abstract class AbsLovelyDialog<T extends AbsLovelyDialog<T>> {
    protected final AlertDialog.Builder builder;
    private final Context context;
    private final TextView title;

    AbsLovelyDialog(Context context) {
        this.context = context;
        builder = new AlertDialog.Builder(context);
        title = new TextView(context);
        title.setId(android.R.id.title);
        builder.setCustomTitle(title);
    }

    public T setTitle(String text) {
        title.setText(text);
        return self();
    }

    public T setIcon(int iconRes) {
        title.setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0);
        return self();
    }

    public T setTopColorRes(int colorRes) {
        title.setBackgroundColor(color(colorRes));
        return self();
    }

    public T setCancelable(boolean cancelable) {
        builder.setCancelable(cancelable);
        return self();
    }

    public AlertDialog show() {
        return builder.show();
    }

    int color(int colorRes) {
        return context.getColor(colorRes);
    }

    // A button's View.OnClickListener gets the button; a null one just closes the dialog
    static DialogInterface.OnClickListener onButton(final View.OnClickListener listener) {
        return (dialog, which) -> {
            if (listener != null) {
                listener.onClick(((AlertDialog) dialog).getButton(which));
            }
        };
    }

    @SuppressWarnings("unchecked")
    private T self() {
        return (T) this;
    }
}
