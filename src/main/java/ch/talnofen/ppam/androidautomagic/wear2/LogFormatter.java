/*
 * Turns each java.util.logging record into one string: a timestamp, a space, then the record's
 * message with any parameters filled in.
 */
package ch.talnofen.ppam.androidautomagic.wear2;

import ch.talnofen.ppam.androidautomagic.wear2.logging.LogFormat;

import java.util.logging.Formatter;
import java.util.logging.LogRecord;

import org.jetbrains.annotations.NotNull;

final class LogFormatter extends Formatter {
	@Override
	@NotNull
	public String format(@NotNull LogRecord record) {
		// The timestamp comes from the record's own event time in epoch milliseconds, not the
		// moment this formatting runs.
		return LogFormat.formatTimestamp(record.getMillis()) + " " + formatMessage(record);
	}
}
