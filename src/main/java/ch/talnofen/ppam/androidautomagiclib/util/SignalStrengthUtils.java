package ch.talnofen.ppam.androidautomagiclib.util;

import android.telephony.SignalStrength;

import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NonNls;

/**
 * Converts telephony SignalStrength to an ASU-style level.
 */
public final class SignalStrengthUtils
{

  /** Logger used by this class. */
  @NonNls
  private static final Logger LOG = Logger.getLogger(SignalStrengthUtils.class.getName());

  /** Whether the ASU level can still be read from SignalStrength via reflection */
  private static boolean asuAvailable = true;

  /**
   * Private constructor to prevent instantiation.
   */
  private SignalStrengthUtils()
  {
    // empty
  }

  /** Checks if the given signal level indicates a valid signal. */
  public static boolean isValidSignal(int level)
  {
    // 99 and 255 are the sentinel values treated as "unknown".
    return level != 99 && level != 255;
  }

  /**
   * Gets the signal level of this signal strength in arbitrary strength units (ASU).
   * @return the signal level
   */
  public static int getSignalLevel(SignalStrength signalStrength)
  {
    int rawAsuLevel = 0;
    // getAsuLevel is called by reflection and only tried on API 14 and above.
    if (asuAvailable && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    {
      try
      {
        Method getAsuLevel = ReflectionUtils.findDeclaredMethod(signalStrength.getClass(), "getAsuLevel");
        Object levelAsObject = getAsuLevel.invoke(signalStrength);

        // If the result is not an Integer, execution falls through to the manual computation below
        // without disabling reflection.
        if (levelAsObject instanceof Integer)
        {
          rawAsuLevel = (Integer) levelAsObject;

          // the ASU level 255 is invalid, use the gsm signal strength instead
          if (rawAsuLevel == 255 && signalStrength.isGsm())
          {
            rawAsuLevel = getGsmLevel(signalStrength);
            if (LOG.isLoggable(Level.FINE))
            {
              LOG.log(Level.FINE, "Workaround for Android bug, asu level was 255 in " + signalStrength + ", using gsm asu level " + rawAsuLevel + " instead");
            }
          }

          return rawAsuLevel;
        }
      }
      catch (Exception ex)
      {
        if (LOG.isLoggable(Level.FINE))
        {
          LOG.log(Level.FINE, "Could not get asu level", ex);
        }
        asuAvailable = false;
        // fall through, compute the level below
      }
    }

    if (signalStrength.isGsm())
    {
      rawAsuLevel = getGsmLevel(signalStrength);
    }
    else
    {
      int cdmaLevel = getCdmaLevel(signalStrength);
      int evdoLevel = getEvdoLevel(signalStrength);
      // 0 counts as unknown here, but the level helpers report unknown as 99. With 99, the minimum
      // picks the other reading when that one is valid.
      if (evdoLevel == 0)
      {
        // We don't know evdo, use cdma
        rawAsuLevel = cdmaLevel;
      }
      else if (cdmaLevel == 0)
      {
        // We don't know cdma, use evdo
        rawAsuLevel = evdoLevel;
      }
      else
      {
        // We know both, use the lowest level
        rawAsuLevel = cdmaLevel < evdoLevel ? cdmaLevel : evdoLevel;
      }
    }

    return rawAsuLevel;
  }

  /**
   * Gets the signal level as the platform rates it, 0 (none or unknown) to 4 (great).
   */
  public static int getLevel(SignalStrength signalStrength)
  {
    return signalStrength.getLevel();
  }

  /**
   * Gets the LTE signal strength in dBm (RSRP).
   */
  public static int getLteDbm(SignalStrength signalStrength)
  {
    return signalStrength.getLteDbm();
  }

  /**
   * Get gsm signal level.
   * @return gsm signal strength as reported by SignalStrength
   */
  public static int getGsmLevel(SignalStrength signalStrength)
  {
    return signalStrength.getGsmSignalStrength();
  }

  /**
   * Get cdma signal level (1, 2, 4, 8 or 16).
   * @return cdma signal level or 99 if unknown
   */
  public static int getCdmaLevel(SignalStrength signalStrength)
  {
    // The overall level is the weaker of the dBm-based and Ec/Io-based bands.
    int cdmaDbm = signalStrength.getCdmaDbm();
    int cdmaEcio = signalStrength.getCdmaEcio();

    int dbmLevel;
    int ecioLevel;

    if (cdmaDbm >= -75)
    {
      dbmLevel = 16;
    }
    else if (cdmaDbm >= -82)
    {
      dbmLevel = 8;
    }
    else if (cdmaDbm >= -90)
    {
      dbmLevel = 4;
    }
    else if (cdmaDbm >= -95)
    {
      dbmLevel = 2;
    }
    else if (cdmaDbm >= -100)
    {
      dbmLevel = 1;
    }
    else
    {
      dbmLevel = 99;
    }
    if (cdmaEcio >= -90)
    {
      ecioLevel = 16;
    }
    else if (cdmaEcio >= -100)
    {
      ecioLevel = 8;
    }
    else if (cdmaEcio >= -115)
    {
      ecioLevel = 4;
    }
    else if (cdmaEcio >= -130)
    {
      ecioLevel = 2;
    }
    else if (cdmaEcio >= -150)
    {
      ecioLevel = 1;
    }
    else
    {
      ecioLevel = 99;
    }

    // For example, dBm -80 gives 8 and Ec/Io -120 gives 2, so the result is 2. 99 is returned only
    // when both readings are out of range.
    int level = (dbmLevel < ecioLevel) ? dbmLevel : ecioLevel;
    return level;
  }

  /**
   * Get Evdo signal level (1, 2, 4, 8 or 16).
   * @return Evdo signal level or 99 if unknown
   */
  public static int getEvdoLevel(SignalStrength signalStrength)
  {
    int evdoDbm = signalStrength.getEvdoDbm();
    int evdoSnr = signalStrength.getEvdoSnr();

    int dbmLevel;
    int snrLevel;

    if (evdoDbm >= -65)
    {
      dbmLevel = 16;
    }
    else if (evdoDbm >= -75)
    {
      dbmLevel = 8;
    }
    else if (evdoDbm >= -85)
    {
      dbmLevel = 4;
    }
    else if (evdoDbm >= -95)
    {
      dbmLevel = 2;
    }
    else if (evdoDbm >= -105)
    {
      dbmLevel = 1;
    }
    else
    {
      dbmLevel = 99;
    }

    if (evdoSnr >= 7)
    {
      snrLevel = 16;
    }
    else if (evdoSnr >= 6)
    {
      snrLevel = 8;
    }
    else if (evdoSnr >= 5)
    {
      snrLevel = 4;
    }
    else if (evdoSnr >= 3)
    {
      snrLevel = 2;
    }
    else if (evdoSnr >= 1)
    {
      snrLevel = 1;
    }
    else
    {
      snrLevel = 99;
    }

    // For example, dBm -70 gives 8 and SNR 4 gives 2, so the result is 2.
    int level = (dbmLevel < snrLevel) ? dbmLevel : snrLevel;
    return level;
  }
}
