package de.CalmeTro.android.resisync;

import android.content.Context;

import java.util.List;

/**
 * Services the Synchronizer draws on; ResiImportWorker passes itself as the implementation.
 */
interface SyncContext {
    List<ResiEvent> getReservationFromCalendar();
    Context getContext();
    /** create and apply local formatter with template to the arguments, return the formatted result */
    String getFormattedTemplate(int templateId, Object... args);
}
