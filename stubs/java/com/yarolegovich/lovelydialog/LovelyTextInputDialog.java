// Stand-in for com.yarolegovich.lovelydialog.LovelyTextInputDialog (the library is not served here):
// a text field on android.app.AlertDialog; an entry the filter refuses shows the error and the dialog stays open.
package com.yarolegovich.lovelydialog;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.EditText;

public class LovelyTextInputDialog extends AbsLovelyDialog<LovelyTextInputDialog> {
    private final EditText input;
    private String errorText;
    private TextFilter filter;
    private OnTextInputConfirmListener confirmListener;

    public LovelyTextInputDialog(Context context) {
        super(context);
        input = new EditText(context);
        input.setId(android.R.id.edit);
        builder.setView(input);
    }

    public LovelyTextInputDialog setInitialInput(String text) {
        input.setText(text);
        return this;
    }

    public LovelyTextInputDialog setInputFilter(String errorText, TextFilter filter) {
        this.errorText = errorText;
        this.filter = filter;
        return this;
    }

    public LovelyTextInputDialog setConfirmButton(int textRes, OnTextInputConfirmListener listener) {
        builder.setPositiveButton(textRes, null);
        confirmListener = listener;
        return this;
    }

    @Override
    public AlertDialog show() {
        final AlertDialog dialog = super.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String text = input.getText().toString();
            if (filter != null && !filter.check(text)) {
                // The error is set on the EditText itself, which the test reads with getError().
                // The library instead shows its error text in a separate view under the field.
                input.setError(errorText);
                return;
            }
            dialog.dismiss();
            confirmListener.onTextInputConfirmed(text);
        });
        return dialog;
    }

    public interface TextFilter {
        boolean check(String text);
    }

    public interface OnTextInputConfirmListener {
        void onTextInputConfirmed(String text);
    }
}
