/*
 * Builds an error dialog with a fixed title, an error icon, an optional message and one
 * acknowledging button. Chained setters store the message and listener, and onCreateDialog reads
 * them when the dialog is built. Text set with setMsg(String) wins over a resource id, and an id
 * of -1 or zero gives no message.
 */
package de.CalmeTro.android.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import de.CalmeTro.android.resisync.R;

public class ErrorDialog extends DialogFragment {
    static public final String TAG = "de.CalmeTro.android.dialog.ErrorDialog";

    private int msg_id = -1;
    private String msg = null;
    /**
     * By default the button's click does nothing beyond closing the dialog.
     */
    private DialogInterface.OnClickListener confirmListener = new NopOnClickListener();

    public ErrorDialog() {
        super();
    }

    public ErrorDialog setMsg(int id) {
        msg_id = id;
        return this;
    }

    public ErrorDialog setMsg(String msgText) {
        msg = msgText;
        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setTitle(R.string.title_error);
        builder.setIcon(R.drawable.error);
        if (msg != null) {
            builder.setMessage(msg);
        }
        else if (msg_id > 0) {
            builder.setMessage(msg_id);
        }
        builder.setPositiveButton(R.string.label_roger, confirmListener);
        return builder.create();
    }

    public ErrorDialog setConfirmListener(DialogInterface.OnClickListener listener) {
        confirmListener = listener;
        return this;
    }

}
