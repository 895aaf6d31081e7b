/*
 * Turns a user-written SIM spec such as "SIM 2" or "subscription 5" into a subscription ID. From
 * that ID it returns an SmsManager, a TelephonyManager, a SIM slot index or the raw ID. Each
 * public resolver treats a blank spec as the default, returning the default manager or -1.
 * Otherwise it enforces a minimum API level, then resolveSubscriptionId checks the spec against
 * the active subscriptions. Failures throw ActionException with messages from string resources.
 */
package ch.talnofen.ppam.androidautomagic.util;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.telephony.PhoneStateListener;
import android.telephony.SmsManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagiclib.util.ActionException;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SimSubscriptionHelper {

    private static final Logger logger = Logger.getLogger(SimSubscriptionHelper.class.getName());

    /**
     * A blank or whitespace-only spec keeps the default SmsManager; per-subscription managers need
     * API 22.
     */
    public static SmsManager getSmsManager(@NonNull final Context context, @NonNull final String simSpec) {
        if ("".equals(simSpec.trim())) {
            return SmsManager.getDefault();
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
            throw new ActionException(context.getString(R.string.sim_selection_does_not_work_prior_to_api_version, "5.1 (Lollipop, API 22)"));
        }

        int subscriptionId = resolveSubscriptionId(context, simSpec);

        return SmsManager.getSmsManagerForSubscriptionId(subscriptionId);
    }

    public static TelephonyManager getTelephonyManager(@NonNull final Context context, @NonNull final String simSpec) {
        if ("".equals(simSpec.trim())) {
            return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        }

        // createForSubscriptionId exists only from API 24, hence a higher minimum than the SMS
        // path.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            throw new ActionException(context.getString(R.string.sim_selection_does_not_work_prior_to_api_version, "7.0 (Nougat, API 24)"));
        }

        int subscriptionId = resolveSubscriptionId(context, simSpec);

        TelephonyManager baseTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return baseTelephonyManager.createForSubscriptionId(subscriptionId);
    }

    public static int getSimSlotIndex(@NonNull final Context context, @NonNull final String simSpec) {
        if ("".equals(simSpec.trim())) {
            // A blank spec returns -1, the same "no selection" value that
            // setListenerSubscriptionId ignores.
            return -1;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
            throw new ActionException(context.getString(R.string.sim_selection_does_not_work_prior_to_api_version, "5.1 (Lollipop, API 22)"));
        }

        int subscriptionId = resolveSubscriptionId(context, simSpec);

        SubscriptionManager subscriptionManager = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);

        // The slot is read from a fresh lookup of the ID that resolveSubscriptionId just found in
        // the active list.
        SubscriptionInfo subscriptionInfo = subscriptionManager.getActiveSubscriptionInfo(subscriptionId);


        return subscriptionInfo.getSimSlotIndex();
    }

    public static int getSubscriptionId(@NonNull final Context context, @NonNull final String simSpec) {
        if ("".equals(simSpec.trim())) {
            return -1;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
            throw new ActionException(context.getString(R.string.sim_selection_does_not_work_prior_to_api_version, "5.1 (Lollipop, API 22)"));
        }

        return resolveSubscriptionId(context, simSpec);
    }

    /**
     * A subscription ID of -1, which getSubscriptionId returns for a blank spec, leaves the
     * listener unchanged. Any other value is written into the private mSubId field by reflection,
     * and a failure is logged at SEVERE without rethrowing.
     */
    public static void setListenerSubscriptionId(@NonNull final PhoneStateListener phoneStateListener, int subscriptionId) {
        if (subscriptionId != -1) {
            try {
                // The listener's subscription is only settable through its hidden field
                Field m_subId_field = PhoneStateListener.class.getDeclaredField("mSubId");
                m_subId_field.setAccessible(true);
                m_subId_field.set(phoneStateListener, subscriptionId);
            } catch (Exception ex) {
                if (logger.isLoggable(Level.SEVERE)) logger.log(Level.SEVERE, "SIM selection: Could not listen for changes on subscription " + subscriptionId, ex);
            }
        }
    }

    private static int resolveSubscriptionId(@NonNull final Context context, @NonNull final String simSpec) {
        // Lower-casing with Locale.ROOT makes "SIM2" and "sim2" match alike on any device locale,
        // including Turkish, whose dotless i would break the match.
        final String simSpecTrimmed = simSpec.trim().toLowerCase(Locale.ROOT);

        // Matches digits after "sim", with optional whitespace, then anything: "sim 2 (work)"
        // yields 2. The number is 1-based, so SIM 2 means slot index 1.
        final Pattern simPattern = Pattern.compile("sim\\s*(\\d+).*");
        final Matcher simMatcher = simPattern.matcher(simSpecTrimmed);

        if (simMatcher.matches()) {
            // Digit runs beyond int range, such as "sim 99999999999", make parseInt throw
            // NumberFormatException.
            final int simNumber = Integer.parseInt(simMatcher.group(1));
            final int simIndex = simNumber - 1;

            SubscriptionManager subscriptionManager = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            List<SubscriptionInfo> activeSubscriptionInfoList = subscriptionManager.getActiveSubscriptionInfoList();

            // A null list is reported as no active subscriptions; an empty list ends in the
            // slot-not-found message instead.
            if (activeSubscriptionInfoList == null) {
                throw new ActionException(context.getString(R.string.no_active_subscriptions_available));
            }

            // The first active subscription in the requested slot wins.
            for (final SubscriptionInfo subscriptionInfo : activeSubscriptionInfoList) {
                if (subscriptionInfo.getSimSlotIndex() == simIndex) {
                    return subscriptionInfo.getSubscriptionId();
                }
            }

            throw new ActionException(context.getString(R.string.no_active_subscription_found_for_sim_slot, String.valueOf(simNumber)));
        }

        // Tried only when the sim pattern fails. "subscription 5" returns 5 only if an active
        // subscription has that ID, so the loop validates the ID rather than mapping it.
        final Pattern subscriptionPattern = Pattern.compile("subscription\\s*(\\d+).*");
        final Matcher subscriptionMatcher = subscriptionPattern.matcher(simSpecTrimmed);

        if (subscriptionMatcher.matches()) {
            final int subscriptionId = Integer.parseInt(subscriptionMatcher.group(1));

            SubscriptionManager subscriptionManager = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            List<SubscriptionInfo> activeSubscriptionInfoList = subscriptionManager.getActiveSubscriptionInfoList();

            if (activeSubscriptionInfoList == null) {
                throw new ActionException(context.getString(R.string.no_active_subscriptions_available));
            }

            for (final SubscriptionInfo subscriptionInfo : activeSubscriptionInfoList) {
                if (subscriptionInfo.getSubscriptionId() == subscriptionId) {
                    return subscriptionInfo.getSubscriptionId();
                }
            }

            throw new ActionException(context.getString(R.string.subscription_with_id_is_not_active, String.valueOf(subscriptionId)));
        }

        // Any other text, such as "slot 1" or "2", is rejected, and the message quotes the
        // original untrimmed spec.
        throw new ActionException(context.getString(R.string.invalid_format_to_specify_subscription, simSpec));
    }

}
