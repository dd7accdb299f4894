/*
 * A dialog click listener that ignores every click, used as the default button action.
 */
package de.CalmeTro.android.dialog;

import android.content.DialogInterface;

public class NopOnClickListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        // ignore
    }
}
