package ch.talnofen.ppam.androidautomagiclib.util;

import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.jetbrains.annotations.NotNull;

/** Provides static access to a generic GregorianCalendar */
public final class CalendarHelper
{

  /**
   * The gregorian calendar.
   * <strong>Note: the calendar is not synchronized, multiple threads using this calendar may produce undefined results.</strong>
   */
  @NotNull
  private static final GregorianCalendar CALENDAR = new GregorianCalendar();

  /** Resets the time zone to the default time zone. */
  public static void resetTimeZone()
  {
    // Affects every user of the shared calendar; concurrent calls are not synchronized.
    CALENDAR.setTimeZone(TimeZone.getDefault());
  }
}
