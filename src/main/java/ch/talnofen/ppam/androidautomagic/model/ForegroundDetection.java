/*
 * Two foreground detection methods: the classic one or usage statistics.
 */
package ch.talnofen.ppam.androidautomagic.model;

public enum ForegroundDetection {

    CLASSIC,
    USAGE_STATISTICS

}
