// Stand-in for com.yarolegovich.lovelydialog.LovelyStandardDialog (the library is not served here):
// title, message, icon, colours and two buttons on android.app.AlertDialog.
package com.yarolegovich.lovelydialog;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

public class LovelyStandardDialog extends AbsLovelyDialog<LovelyStandardDialog> {
    private int buttonsColorRes;

    public LovelyStandardDialog(Context context) {
        super(context);
    }

    public LovelyStandardDialog setMessage(String message) {
        builder.setMessage(message);
        return this;
    }

    public LovelyStandardDialog setButtonsColorRes(int colorRes) {
        buttonsColorRes = colorRes;
        return this;
    }

    public LovelyStandardDialog setPositiveButton(String text, View.OnClickListener listener) {
        builder.setPositiveButton(text, onButton(listener));
        return this;
    }

    public LovelyStandardDialog setNegativeButton(String text, View.OnClickListener listener) {
        builder.setNegativeButton(text, onButton(listener));
        return this;
    }

    @Override
    public AlertDialog show() {
        AlertDialog dialog = super.show();
        if (buttonsColorRes != 0) {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(color(buttonsColorRes));
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(color(buttonsColorRes));
        }
        return dialog;
    }
}
