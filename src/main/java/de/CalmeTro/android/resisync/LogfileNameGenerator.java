/*
 * Names log files by putting the date-based name from the parent class between the prefix
 * "resi-log-" and the extension ".txt".
 */
package de.CalmeTro.android.resisync;

import com.elvishew.xlog.printer.file.naming.DateFileNameGenerator;

class LogfileNameGenerator extends DateFileNameGenerator {
    // See parent class
    @SuppressWarnings("RedundantSuppression")
    @Override
    public String generateFileName(int logLevel, long timestamp) {
	    // If the parent returns D, the result is resi-log-D.txt.
	    return getFileNamePrefix() + super.generateFileName(logLevel, timestamp) + getFileNameExtension();
    }

    public String getFileNameExtension() {
        return ".txt";
    }

    public String getFileNamePrefix() {
        return "resi-log-";
    }
}
