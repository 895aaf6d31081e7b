/*
 * Runtime-visible annotation pairing a hint type with an inclusive API-level range.
 */
package ch.talnofen.ppam.androidautomagic.util.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface SupportHint
{
   SupportHintType value();

   /**
    * Defaults make the range cover every realistic SDK level.
    */
   int fromAPI() default 1;

   int toAPI() default 999999999;
}
