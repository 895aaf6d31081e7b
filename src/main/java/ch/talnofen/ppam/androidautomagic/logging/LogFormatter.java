package ch.talnofen.ppam.androidautomagic.logging;

import ch.talnofen.ppam.androidautomagic.model.Nameable;
import ch.talnofen.ppam.androidautomagic.model.action.ActionConfig;
import ch.talnofen.ppam.androidautomagic.model.condition.Condition2;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.trigger.Trigger2;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Builds the prefixes of log messages, such as "Flow 'Wifi' Action 'Notify'", and formats times
 * and long values for the log.
 */
public final class LogFormatter {

    private static final String TIME_PATTERN = "yyyy-MM-dd HH:mm:ss.SSS";

    private LogFormatter() {
    }

    /**
     * Names the element with its kind: "Flow 'a'", "Trigger 'b'", "Condition 'c'", "Action 'd'".
     * Other named objects are shown with their simple class name.
     */
    public static String format(Object element) {
        if (element == null) {
            return "null";
        }
        String kind;
        // The specific kinds are tested before Nameable. The cast below requires all four of them
        // to be Nameable.
        if (element instanceof Flow) {
            kind = "Flow";
        } else if (element instanceof Trigger2) {
            kind = "Trigger";
        } else if (element instanceof Condition2) {
            kind = "Condition";
        } else if (element instanceof ActionConfig) {
            kind = "Action";
        } else if (element instanceof Nameable) {
            kind = element.getClass().getSimpleName();
        } else {
            // Objects that are not Nameable are shown by their toString, without a kind.
            return String.valueOf(element);
        }
        return kind + " '" + ((Nameable) element).getName() + "'";
    }

    /**
     * Prefix for a step running inside a flow.
     */
    public static String format(Flow flow, Object element) {
        // E.g. a flow "Wifi" and an action "Notify" give "Flow 'Wifi' Action 'Notify'".
        return format(flow) + " " + format(element);
    }

    /**
     * The flow name alone, as used in wake lock tags.
     */
    public static String formatFlowName(Flow flow) {
        // The bare name, without kind or quotes. The flow must not be null.
        return flow.getName();
    }

    public static String formatTime(long millis) {
        // A new SimpleDateFormat on each call, because instances are not thread safe. Locale.US
        // keeps the digits ASCII in every locale.
        return new SimpleDateFormat(TIME_PATTERN, Locale.US).format(new Date(millis));
    }

    /**
     * Cuts text longer than maxLength and marks the cut with "...".
     */
    public static String truncate(String text, int maxLength) {
        // maxLength must not be negative when text is non null. E.g. truncate("abcdef", 3) gives
        // "abc...", so results can be three characters longer than maxLength.
        if (text == null || text.length() <= maxLength) {
            return text;
        }
        return text.substring(0, maxLength) + "...";
    }
}
