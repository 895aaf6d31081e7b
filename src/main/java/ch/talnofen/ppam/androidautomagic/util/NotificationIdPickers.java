/*
 * Attaches click handlers to a picker button. Each click collects the notification IDs used by
 * configured status-bar notification actions and by notification-selected triggers, and lets the
 * user choose from them. Each map key is an ID. Its value lists the users of that ID, one line per
 * action or trigger. The map is rebuilt on every click from ActionManagerHolder's current actions
 * and triggers, so it reflects the configuration at that moment. The two binders differ in that
 * the multi variant passes keys through StringUtils.safeTrim and opens a multi-select dialog. The
 * single variant uses raw keys and preselects the field's text.
 */
package ch.talnofen.ppam.androidautomagic.util;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.model.action.ActionConfig;
import ch.talnofen.ppam.androidautomagic.model.action.NotificationStatusBarAction;
import ch.talnofen.ppam.androidautomagic.model.trigger.NotificationStatusBarSelectedTrigger;
import ch.talnofen.ppam.androidautomagic.model.trigger.Trigger2;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerHolder;
import ch.talnofen.ppam.androidautomagiclib.util.csv.ListParser;
import ch.talnofen.ppam.androidautomagiclib.util.StringUtils;

import java.util.LinkedHashMap;

/**
 * This class contains a collection of methods to show various notification id pickers 
 */
public final class NotificationIdPickers {
    /**
     * Binds the multi-select variant. The actionName parameter excludes any action or trigger with
     * that name from the list.
     */
    public static void bindMultiNotificationIdPicker(final Activity hostActivity, final boolean includeActions,
                                                     final boolean includeTriggers, final String actionName, final Button iconPickerButton, final EditText idEditText) {
        iconPickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final LinkedHashMap<String, String> notificationIdMap = new LinkedHashMap<>();

                // actions
                if (includeActions) {
                    // Actions are scanned before triggers, so when an ID is shared, the action
                    // lines come first in its description.
                    for (ActionConfig action : ActionManagerHolder.getService().getActions().values()) {
                        if ((action instanceof NotificationStatusBarAction)) {
                            NotificationStatusBarAction notificationStatusBarAction = (NotificationStatusBarAction) action;
                            // An action is listed only if at least one of three flags is set:
                            // no-clear, ongoing, or notification ID enabled.
                            if (!notificationStatusBarAction.isFlagNoClear() && !notificationStatusBarAction.isFlagOngoing() && !notificationStatusBarAction.isNotificationIdEnabled()) {
                                continue;
                            }
                            if (notificationStatusBarAction.getName().equals(actionName)) {
                                continue;
                            }

                            // Looking up the existing text first lets one ID collect several
                            // users. If action A uses ID 5 and trigger T lists 5 and 7, key "5"
                            // becomes "-Action A\n-Trigger T" and key "7" becomes "-Trigger T".
                            String existingInfo = notificationIdMap.get(StringUtils.safeTrim(String.valueOf(notificationStatusBarAction.getNotificationId())));
                            if (existingInfo != null) {
                                notificationIdMap.put(StringUtils.safeTrim(String.valueOf(notificationStatusBarAction
                                                .getNotificationId())),
                                        existingInfo + "\n-Action " + notificationStatusBarAction.getName());
                            } else {
                                notificationIdMap.put(StringUtils.safeTrim(String.valueOf(notificationStatusBarAction
                                                .getNotificationId())),
                                        "-Action " + notificationStatusBarAction.getName());
                            }
                        }
                    }
                }

                // triggers
                if (includeTriggers) {
                    for (Trigger2 trigger2 : ActionManagerHolder.getService().getTriggers().values()) {
                        if ((trigger2 instanceof NotificationStatusBarSelectedTrigger)) {
                            NotificationStatusBarSelectedTrigger notificationStatusBarTrigger = (NotificationStatusBarSelectedTrigger) trigger2;
                            // Triggers marked as watching their own notification are skipped.
                            if (notificationStatusBarTrigger.isOwnNotification()) {
                                continue;
                            }
                            if (notificationStatusBarTrigger.getName().equals(actionName)) {
                                continue;
                            }

                            // A trigger can contribute several IDs. Each one ListParser extracts
                            // from its ID list becomes its own key.
                            for (String notificationId : ListParser.parseLine(notificationStatusBarTrigger
                                    .getNotificationIdList())) {
                                String existingInfo = notificationIdMap.get(StringUtils.safeTrim(notificationId));
                                if (existingInfo != null) {
                                    notificationIdMap.put(StringUtils.safeTrim(notificationId),
                                            existingInfo + "\n-Trigger " + notificationStatusBarTrigger.getName());
                                } else {
                                    notificationIdMap.put(StringUtils.safeTrim(notificationId),
                                            "-Trigger " + notificationStatusBarTrigger.getName());
                                }
                            }
                        }
                    }
                }

                // The first argument here is true, while the other pickers in this package pass
                // false.
                SelectionDialogs.showMapMultiSelectDialog(true, hostActivity
                        , idEditText, true
                        , hostActivity.getString(R.string.notification_id_picker_title), notificationIdMap, null, false);
            }
        });
    }

    /**
     * Single-select counterpart of bindMultiNotificationIdPicker. It has the same filters and the
     * same grouping of users per ID.
     */
    public static void bindNotificationIdPicker(final Activity hostActivity, final boolean includeActions
            , final boolean includeTriggers, final String actionName, final Button iconPickerButton, final EditText idEditText) {
        iconPickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final LinkedHashMap<String, String> notificationIdMap = new LinkedHashMap<>();

                // actions
                if (includeActions) {
                    for (ActionConfig action : ActionManagerHolder.getService().getActions().values()) {
                        if ((action instanceof NotificationStatusBarAction)) {
                            NotificationStatusBarAction notificationStatusBarAction = (NotificationStatusBarAction) action;
                            if (!notificationStatusBarAction.isFlagNoClear() && !notificationStatusBarAction.isFlagOngoing() && !notificationStatusBarAction.isNotificationIdEnabled()) {
                                continue;
                            }
                            if (notificationStatusBarAction.getName().equals(actionName)) {
                                continue;
                            }

                            // Keys here are used without safeTrim. An ID that differs only in
                            // surrounding spaces would therefore get its own entry, while the
                            // multi variant would merge it.
                            String existingInfo = notificationIdMap.get(String.valueOf(notificationStatusBarAction.getNotificationId()));
                            if (existingInfo != null) {
                                notificationIdMap.put(String.valueOf(notificationStatusBarAction.getNotificationId()),
                                        existingInfo + "\n-Action " + notificationStatusBarAction.getName());
                            } else {
                                notificationIdMap.put(String.valueOf(notificationStatusBarAction.getNotificationId()),
                                        "-Action " + notificationStatusBarAction.getName());
                            }
                        }
                    }
                }

                // triggers
                if (includeTriggers) {
                    for (Trigger2 trigger2 : ActionManagerHolder.getService().getTriggers().values()) {
                        if ((trigger2 instanceof NotificationStatusBarSelectedTrigger)) {
                            NotificationStatusBarSelectedTrigger notificationStatusBarTrigger = (NotificationStatusBarSelectedTrigger) trigger2;
                            if (notificationStatusBarTrigger.isOwnNotification()) {
                                continue;
                            }
                            if (notificationStatusBarTrigger.getName().equals(actionName)) {
                                continue;
                            }

                            for (String notificationId : ListParser.parseLine(notificationStatusBarTrigger
                                    .getNotificationIdList())) {
                                String existingInfo = notificationIdMap.get(notificationId);
                                if (existingInfo != null) {
                                    notificationIdMap.put(notificationId, existingInfo + "\n-Trigger " + notificationStatusBarTrigger.getName());
                                } else {
                                    notificationIdMap.put(notificationId, "-Trigger " + notificationStatusBarTrigger.getName());
                                }
                            }
                        }
                    }
                }

                // The field's current text is passed so that the ID already entered can be
                // preselected.
                SelectionDialogs.showMapSingleSelectDialog(hostActivity
                        , idEditText, hostActivity.getString(R.string.notification_id_picker_title), notificationIdMap, idEditText.getText().toString());
            }
        });
    }
}
