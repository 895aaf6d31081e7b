/*
 * Decides whether a status bar notification passes a filter. PatternNotificationFilter compiles a
 * list of glob patterns into regexes once at construction; matches then rejects by ongoing state
 * and group-summary flag before testing the posting package name against each pattern.
 */
package ch.talnofen.ppam.androidautomagic.model;

import android.app.Notification;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import ch.talnofen.ppam.androidautomagiclib.util.BitFlags;
import ch.talnofen.ppam.androidautomagiclib.util.GlobUtils;
import ch.talnofen.ppam.androidautomagiclib.util.csv.ListParser;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public interface NotificationFilter {

    boolean matches(StatusBarNotification statusBarNotification);

    public static class PatternNotificationFilter implements NotificationFilter {

        private ArrayList<Pattern> patterns = new ArrayList<>();
        private boolean excludeOngoing;
        private boolean excludeNonOngoing;
        private boolean excludeGroupSummaries;

        public PatternNotificationFilter(String globPattern, boolean excludeOngoing, boolean excludeNonOngoing, boolean excludeGroupSummaries) {
            // Each entry of the parsed list becomes one compiled regex; if the list is empty there
            // are no patterns and matches returns false for every notification.
            for (String globPat : ListParser.parseLine(globPattern)) {
                Pattern pattern = Pattern.compile(GlobUtils.globToRegex(globPat));
                patterns.add(pattern);
            }
            this.excludeNonOngoing = excludeNonOngoing;
            this.excludeOngoing = excludeOngoing;
            this.excludeGroupSummaries = excludeGroupSummaries;
        }

        @Override
        public boolean matches(StatusBarNotification statusBarNotification) {
            // Setting both excludeOngoing and excludeNonOngoing rejects every notification, since
            // each one is either ongoing or not.
            if (excludeOngoing && statusBarNotification.isOngoing()) {
                return false;
            }
            if (excludeNonOngoing && !statusBarNotification.isOngoing()) {
                return false;
            }
            // Summaries are dropped before the pattern test, so a matching package cannot let them
            // through.
            if (excludeGroupSummaries && isGroupSummary(statusBarNotification.getNotification())) {
                return false;
            }
            for (Pattern pattern : patterns) {
                // Only the package name is tested, and matches() needs the whole name to fit the
                // pattern, not a substring.
                Matcher matcher = pattern.matcher(statusBarNotification.getPackageName());
                if (matcher.matches()) {
                    return true;
                }
            }
            return false;
        }

        public static boolean isGroupSummary(Notification notification) {
            // Group summaries need API 20 (KITKAT_WATCH); below that level, every notification
            // counts as not a summary.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                return hasGroupSummaryFlag(notification);
            } else {
                return false;
            }
        }

        private static boolean hasGroupSummaryFlag(Notification notification) {
            // Needs a non-null notification with a group key and the FLAG_GROUP_SUMMARY bit set in
            // its flags; a missing group key alone makes the result false.
            return notification != null && notification.getGroup() != null &&
                    BitFlags.containsFlags(notification.flags, Notification.FLAG_GROUP_SUMMARY);
        }

    }

}
