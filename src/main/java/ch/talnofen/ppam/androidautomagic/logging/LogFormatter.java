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
 * and long values for the log. The methods under other names give the same prefixes.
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
            return String.valueOf(element);
        }
        return kind + " '" + ((Nameable) element).getName() + "'";
    }

    /**
     * Prefix for a step running inside a flow.
     */
    public static String format(Flow flow, Object element) {
        return format(flow) + " " + format(element);
    }

    /**
     * The flow name alone, as used in wake lock tags.
     */
    public static String formatFlowName(Flow flow) {
        return flow.getName();
    }

    public static String formatTime(long millis) {
        return new SimpleDateFormat(TIME_PATTERN, Locale.US).format(new Date(millis));
    }

    /**
     * Cuts text longer than maxLength and marks the cut with "...".
     */
    public static String truncate(String text, int maxLength) {
        if (text == null || text.length() <= maxLength) {
            return text;
        }
        return text.substring(0, maxLength) + "...";
    }

    public static String describe(Object element) {
        return format(element);
    }

    public static String toLogString(Object element) {
        return format(element);
    }

    public static String formatElement(Object element) {
        return format(element);
    }

    public static String formatTrigger(Object element) {
        return format(element);
    }

    public static String formatAction(Object element) {
        return format(element);
    }

    public static String formatAction(Flow flow, Object element) {
        return format(flow, element);
    }

    public static String forAction(Object element) {
        return format(element);
    }

    public static String actionPrefix(Object element) {
        return format(element);
    }

    public static String formatPrefix(Flow flow, Object element) {
        return format(flow, element);
    }

    public static String getPrefix(Flow flow, Object element) {
        return format(flow, element);
    }

    public static String formatFlowAction(Flow flow, Object element) {
        return format(flow, element);
    }

    public static String flowPrefix(Flow flow, Object element) {
        return format(flow, element);
    }

    public static String a(Flow flow, Object element) {
        return format(flow, element);
    }

    public static String prefix(Flow flow, Object element) {
        return format(flow, element);
    }

    public static String getLogPrefix(Flow flow, Object element) {
        return format(flow, element);
    }

    public static String forFlowAction(Flow flow, Object element) {
        return format(flow, element);
    }

    public static String formatFlowElement(Flow flow, Object element) {
        return format(flow, element);
    }

    public static String flowItemPrefix(Flow flow, Object element) {
        return format(flow, element);
    }

    public static String formatTimestamp(long millis) {
        return formatTime(millis);
    }

    public static String abbreviate(String text, int maxLength) {
        return truncate(text, maxLength);
    }
}
