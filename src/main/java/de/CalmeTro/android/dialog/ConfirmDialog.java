/*
 * Builds a confirmation dialog with a fixed title and icon, an optional message, and affirm and
 * negative buttons. Callers set it up with chained setters that return the same instance.
 * onCreateDialog reads the stored fields only when the dialog is built, so the setters must run
 * before it is shown.
 */
package de.CalmeTro.android.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import de.CalmeTro.android.resisync.R;

public class ConfirmDialog extends DialogFragment {
    static public final String TAG = "de.CalmeTro.android.dialog.ConfirmDialog";

    /**
     * -1 marks that no message id is set. Only ids above zero are used when the dialog is built.
     */
    private int msg_id = -1;
    private String msg = null;
    private DialogInterface.OnClickListener confirmListener;
    /**
     * The negative button ignores its click unless another listener is set.
     */
    private DialogInterface.OnClickListener negativeListener = new NopOnClickListener();

    public ConfirmDialog() {
        super();
    }

    public ConfirmDialog setMsg(int id) {
        msg_id = id;
        return this;
    }

    public ConfirmDialog setMsg(String msgText) {
        msg = msgText;
        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setTitle(R.string.title_confirm);
        builder.setIcon(R.drawable.planesx);
        // Text from setMsg(String) wins over a resource id. With neither set, the dialog shows no
        // message.
        if (msg != null) {
            builder.setMessage(msg);
        }
        else if (msg_id > 0) {
            builder.setMessage(msg_id);
        }
        builder.setPositiveButton(getAffirmLabelId(), confirmListener);
        builder.setNegativeButton(getNegativeLabelId(), negativeListener);
        return builder.create();
    }

    public ConfirmDialog setNegativeListener(DialogInterface.OnClickListener listener) {
        negativeListener = listener;
        return this;
    }

    public ConfirmDialog setConfirmListener(DialogInterface.OnClickListener listener) {
        confirmListener = listener;
        return this;
    }

    private int getAffirmLabelId() {
        return R.string.label_affirm;
    }

    private int getNegativeLabelId() {
        return R.string.label_negative;
    }
}
