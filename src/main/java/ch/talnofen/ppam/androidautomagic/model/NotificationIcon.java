/*
 * Catalogue of selectable notification icons, each pairing a status-bar drawable with a matching
 * wear drawable; getIconResId and getWearIconResId return the two resource ids for a chosen
 * constant.
 */
package ch.talnofen.ppam.androidautomagic.model;

import ch.talnofen.ppam.androidautomagic.R;

public enum NotificationIcon {

    /**
     * Every constant passes the standard drawable first and its wear twin second; a new entry must
     * keep that order, or the two getters will return each other's icon.
     */
    BATTERY(R.drawable.ic_stat_battery, R.drawable.ic_stat_wear_battery),
    CAR(R.drawable.ic_stat_car, R.drawable.ic_stat_wear_car),
    CLOCK(R.drawable.ic_stat_clock, R.drawable.ic_stat_wear_clock),
    CLOUD(R.drawable.ic_stat_cloud, R.drawable.ic_stat_wear_cloud),
    FACTORY(R.drawable.ic_stat_factory, R.drawable.ic_stat_wear_factory),
    FLASH(R.drawable.ic_stat_flash, R.drawable.ic_stat_wear_flash),
    GLOBE(R.drawable.ic_stat_globe, R.drawable.ic_stat_wear_globe),
    GRID(R.drawable.ic_stat_grid, R.drawable.ic_stat_wear_grid),
    GROUP(R.drawable.ic_stat_group, R.drawable.ic_stat_wear_group),
    HEADSET(R.drawable.ic_stat_headset, R.drawable.ic_stat_wear_headset),
    HEART(R.drawable.ic_stat_heart, R.drawable.ic_stat_wear_heart),
    /**
     * HOUSE uses the home drawables, so the constant name and the resource name differ here; find
     * resources by the arguments, not by the constant name.
     */
    HOUSE(R.drawable.ic_stat_home, R.drawable.ic_stat_wear_home),
    INFO(R.drawable.ic_stat_info, R.drawable.ic_stat_wear_info),
    LABELS(R.drawable.ic_stat_labels, R.drawable.ic_stat_wear_labels),
    LIGHTBULB(R.drawable.ic_stat_lightbulb, R.drawable.ic_stat_wear_lightbulb),
    LOCKED(R.drawable.ic_stat_locked, R.drawable.ic_stat_wear_locked),
    MAIL(R.drawable.ic_stat_mail, R.drawable.ic_stat_wear_mail),
    MAP(R.drawable.ic_stat_map, R.drawable.ic_stat_wear_map),
    MICROPHONE(R.drawable.ic_stat_microphone, R.drawable.ic_stat_wear_microphone),
    /**
     * From SEARCH on, many resource names carry a category part such as action, av, content,
     * device_access or social between ic_stat and the icon name.
     */
    SEARCH(R.drawable.ic_stat_action_search, R.drawable.ic_stat_wear_action_search),
    PLAY(R.drawable.ic_stat_av_play, R.drawable.ic_stat_wear_av_play),
    PAUSE(R.drawable.ic_stat_av_pause, R.drawable.ic_stat_wear_av_pause),
    STOP(R.drawable.ic_stat_av_stop, R.drawable.ic_stat_wear_av_stop),
    PREVIOUS(R.drawable.ic_stat_av_previous, R.drawable.ic_stat_wear_av_previous),
    NEXT(R.drawable.ic_stat_av_next, R.drawable.ic_stat_wear_av_next),
    FAST_FORWARD(R.drawable.ic_stat_av_fast_forward, R.drawable.ic_stat_wear_av_fast_forward),
    REWIND(R.drawable.ic_stat_av_rewind, R.drawable.ic_stat_wear_av_rewind),
    DOWNLOAD(R.drawable.ic_stat_av_download, R.drawable.ic_stat_wear_av_download),
    NOTIFICATION(R.drawable.ic_stat_notification, R.drawable.ic_stat_wear_notification),
    SAVE(R.drawable.ic_stat_content_save, R.drawable.ic_stat_wear_content_save),
    DISCARD(R.drawable.ic_stat_content_discard, R.drawable.ic_stat_wear_content_discard),
    EDIT(R.drawable.ic_stat_content_edit, R.drawable.ic_stat_wear_content_edit),
    REMOVE(R.drawable.ic_stat_content_remove, R.drawable.ic_stat_wear_content_remove),
    UNDO(R.drawable.ic_stat_content_undo, R.drawable.ic_stat_wear_content_undo),
    BLUETOOTH(R.drawable.ic_stat_device_access_bluetooth, R.drawable.ic_stat_wear_device_access_bluetooth),
    CALL(R.drawable.ic_stat_device_access_call, R.drawable.ic_stat_wear_device_access_call),
    END_CALL(R.drawable.ic_stat_device_access_end_call, R.drawable.ic_stat_wear_device_access_end_call),
    ACCOUNTS(R.drawable.ic_stat_device_access_accounts, R.drawable.ic_stat_wear_device_access_accounts),
    ALARMS(R.drawable.ic_stat_device_access_alarms, R.drawable.ic_stat_wear_device_access_alarms),
    SHARE(R.drawable.ic_stat_social_share, R.drawable.ic_stat_wear_social_share),
    SEND(R.drawable.ic_stat_social_send_now, R.drawable.ic_stat_wear_social_send_now),
    REPLY(R.drawable.ic_stat_social_reply, R.drawable.ic_stat_wear_social_reply),
    FORWARD(R.drawable.ic_stat_social_forward, R.drawable.ic_stat_wear_social_forward),
    PERSON(R.drawable.ic_stat_person, R.drawable.ic_stat_wear_person),
    QUESTION(R.drawable.ic_stat_question, R.drawable.ic_stat_wear_question),
    SOUND_OFF(R.drawable.ic_stat_sound_off, R.drawable.ic_stat_wear_sound_off),
    SOUND_ON(R.drawable.ic_stat_sound_on, R.drawable.ic_stat_wear_sound_on),
    /**
     * VIBRATION points at the notification_vibration drawables, not at a resource named vibration.
     */
    VIBRATION(R.drawable.ic_stat_notification_vibration, R.drawable.ic_stat_wear_notification_vibration),
    STAR_EMPTY(R.drawable.ic_stat_star_empty, R.drawable.ic_stat_wear_star_empty),
    STAR_FULL(R.drawable.ic_stat_star_full, R.drawable.ic_stat_wear_star_full),
    STAR_HALF_FULL(R.drawable.ic_stat_star_half_full, R.drawable.ic_stat_wear_star_half_full),
    THUMB_DOWN(R.drawable.ic_stat_thumb_down, R.drawable.ic_stat_wear_thumb_down),
    THUMB_UP(R.drawable.ic_stat_thumb_up, R.drawable.ic_stat_wear_thumb_up),
    UNLOCKED(R.drawable.ic_stat_unlocked, R.drawable.ic_stat_wear_unlocked),
    WARN(R.drawable.ic_stat_warn, R.drawable.ic_stat_wear_warn),
    SETTINGS(R.drawable.ic_stat_action_settings, R.drawable.ic_stat_wear_action_settings),
    /**
     * CALENDAR points at the collections_go_to_today drawables.
     */
    CALENDAR(R.drawable.ic_stat_collections_go_to_today, R.drawable.ic_stat_wear_collections_go_to_today),

    /**
     * The four brightness entries share the device_access_brightness prefix and differ only in
     * their suffix: auto, low, medium or high.
     */
    BRIGHTNESS_AUTO(R.drawable.ic_stat_device_access_brightness_auto, R.drawable.ic_stat_wear_device_access_brightness_auto),
    BRIGHTNESS_LOW(R.drawable.ic_stat_device_access_brightness_low, R.drawable.ic_stat_wear_device_access_brightness_low),
    BRIGHTNESS_MEDIUM(R.drawable.ic_stat_device_access_brightness_medium, R.drawable.ic_stat_wear_device_access_brightness_medium),
    BRIGHTNESS_HIGH(R.drawable.ic_stat_device_access_brightness_high, R.drawable.ic_stat_wear_device_access_brightness_high),

    /**
     * The network icons come in a wifi variant and a cell variant under device_access_network.
     */
    NETWORK_WIFI(R.drawable.ic_stat_device_access_network_wifi, R.drawable.ic_stat_wear_device_access_network_wifi),
    NETWORK_CELL(R.drawable.ic_stat_device_access_network_cell, R.drawable.ic_stat_wear_device_access_network_cell),

    /**
     * Numbered icons cover one to three only, and the letter icons below cover A to C only.
     */
    NUMBER_ONE(R.drawable.ic_stat_number_one, R.drawable.ic_stat_wear_number_one),
    NUMBER_TWO(R.drawable.ic_stat_number_two, R.drawable.ic_stat_wear_number_two),
    NUMBER_THREE(R.drawable.ic_stat_number_three, R.drawable.ic_stat_wear_number_three),

    CHAR_A(R.drawable.ic_stat_char_a, R.drawable.ic_stat_wear_char_a),
    CHAR_B(R.drawable.ic_stat_char_b, R.drawable.ic_stat_wear_char_b),
    CHAR_C(R.drawable.ic_stat_char_c, R.drawable.ic_stat_wear_char_c),

    /**
     * AUTOMAGIC uses the wand drawables.
     */
    AUTOMAGIC(R.drawable.ic_stat_wand, R.drawable.ic_stat_wear_wand);

    /**
     * Package-private fields, readable from this package directly as well as through the getters.
     */
    int iconResId;
    int wearIconResId;

    /**
     * Resource ids come from the generated R class and are fixed when the app is built.
     */
    NotificationIcon(int iconResId, int wearIconResId) {
        this.iconResId = iconResId;
        this.wearIconResId = wearIconResId;
    }

    public int getIconResId() {
        return iconResId;
    }

    /**
     * Returns the second constructor argument, the drawable whose resource name has the wear part.
     */
    public int getWearIconResId() {
        return wearIconResId;
    }
}
