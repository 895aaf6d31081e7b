/*
 * Container annotation that lists several hints for one class, each with its own API range.
 */
package ch.talnofen.ppam.androidautomagic.util.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface SupportHints {

    SupportHint[] value();
}
