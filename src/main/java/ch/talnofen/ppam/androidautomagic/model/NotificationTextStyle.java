/*
 * Four text styles: the content title or the body text, each in a plain or a big form.
 */
package ch.talnofen.ppam.androidautomagic.model;

public enum NotificationTextStyle {

    CONTENT_TITLE,
    CONTENT_TITLE_BIG,
    TEXT,
    TEXT_BIG

}
