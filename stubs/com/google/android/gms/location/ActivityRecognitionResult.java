package com.google.android.gms.location;

import android.content.Intent;

import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Google Play services' activity recognition result: the most probable activity,
 * carried in the callback intent's extras as its type and confidence.
 */
public class ActivityRecognitionResult {

    private static final String EXTRA_TYPE = "com.google.android.location.internal.EXTRA_ACTIVITY_TYPE";
    private static final String EXTRA_CONFIDENCE = "com.google.android.location.internal.EXTRA_ACTIVITY_CONFIDENCE";

    private final DetectedActivity mostProbableActivity;

    private final long time = System.currentTimeMillis();

    public ActivityRecognitionResult(DetectedActivity mostProbableActivity) {
        this.mostProbableActivity = mostProbableActivity;
    }

    public static boolean hasResult(Intent intent) {
        return intent != null && intent.hasExtra(EXTRA_TYPE);
    }

    public static ActivityRecognitionResult extractResult(Intent intent) {
        if (!hasResult(intent)) {
            return null;
        }
        return new ActivityRecognitionResult(new DetectedActivity(
                intent.getIntExtra(EXTRA_TYPE, DetectedActivity.UNKNOWN), intent.getIntExtra(EXTRA_CONFIDENCE, 0)));
    }

    public DetectedActivity getMostProbableActivity() {
        return mostProbableActivity;
    }

    /** When the activity was detected: here, when the result was made. */
    public long getTime() {
        return time;
    }

    /** The detected activities, most probable first: here only the one that the intent carries. */
    public List<DetectedActivity> getProbableActivities() {
        return Collections.singletonList(mostProbableActivity);
    }
}
