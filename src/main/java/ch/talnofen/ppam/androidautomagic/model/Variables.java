/*
 * Holds the variables that a flow run reads and writes: a local map for each instance, layered
 * over a VariableStore shared with copies, plus the catalogue of VariableKey constants and the
 * placeholder lists built from them. Reads look in the local map first and fall back to the store.
 * Writes and removals whose key starts with "global_" go to the store, and all other keys go to
 * the local map. Every instance method except getGlobalStore is synchronized on the instance. The
 * static buildPlaceholders walks a fixed sequence of formatted placeholders, filters it by the
 * names given, adds leftover names and then every global variable key of the running action
 * manager service, while formatVariables and describe render contents as one-line log text.
 */
package ch.talnofen.ppam.androidautomagic.model;

import android.graphics.Bitmap;
import android.location.Location;

import ch.talnofen.ppam.androidautomagic.logging.LogFormatter;
import ch.talnofen.ppam.androidautomagic.model.trigger.Trigger2;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerHolder;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.simplelang.functions.EvaluationException;

import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import static ch.talnofen.ppam.androidautomagic.model.SettingKey.ValueType.BITMAP;
import static ch.talnofen.ppam.androidautomagic.model.SettingKey.ValueType.BOOLEAN;
import static ch.talnofen.ppam.androidautomagic.model.SettingKey.ValueType.DATE;
import static ch.talnofen.ppam.androidautomagic.model.SettingKey.ValueType.FLOAT;
import static ch.talnofen.ppam.androidautomagic.model.SettingKey.ValueType.INTEGER;
import static ch.talnofen.ppam.androidautomagic.model.SettingKey.ValueType.LIST;
import static ch.talnofen.ppam.androidautomagic.model.SettingKey.ValueType.MAP;
import static ch.talnofen.ppam.androidautomagic.model.SettingKey.ValueType.OBJECT;
import static ch.talnofen.ppam.androidautomagic.model.SettingKey.ValueType.STRING;

/**
 * Locking covers only this object's monitor. Calls into the shared VariableStore run under that
 * lock, but nothing here coordinates two Variables instances that share one store, as happens
 * after the copy constructor.
 */
public class Variables {

    /**
     * Used for the wrong-type warning in getLocation and for out-of-memory errors in
     * formatVariables. Each log call is guarded by isLoggable, so the message string is only
     * concatenated when that level is enabled.
     */
    private static final Logger LOGGER = Logger.getLogger(Variables.class.getName());

    /**
     * Key of the global alarm volume.
     */
    public static final VariableKey GLOBAL_VOLUME_ALARM = new VariableKey("global_volume_alarm", INTEGER);

    /**
     * Key of the global DTMF tone volume.
     */
    public static final VariableKey GLOBAL_VOLUME_DTMF = new VariableKey("global_volume_dtmf", INTEGER);

    /**
     * Key of the global music volume.
     */
    public static final VariableKey GLOBAL_VOLUME_MUSIC = new VariableKey("global_volume_music", INTEGER);

    /**
     * Key of the global notification volume.
     */
    public static final VariableKey GLOBAL_VOLUME_NOTIFICATION = new VariableKey("global_volume_notification", INTEGER);

    /**
     * Key of the global ring volume.
     */
    public static final VariableKey GLOBAL_VOLUME_RING = new VariableKey("global_volume_ring", INTEGER);

    /**
     * Key of the global system volume.
     */
    public static final VariableKey GLOBAL_VOLUME_SYSTEM = new VariableKey("global_volume_system", INTEGER);

    /**
     * Key of the global voice call volume.
     */
    public static final VariableKey GLOBAL_VOLUME_VOICE_CALL = new VariableKey("global_volume_voice_call", INTEGER);

    /**
     * Key of the global ringer mode.
     */
    public static final VariableKey GLOBAL_RINGER_MODE = new VariableKey("global_ringer_mode", INTEGER);

    /**
     * Key of the global interruptions mode.
     */
    public static final VariableKey GLOBAL_INTERRUPTIONS_MODE = new VariableKey("global_interruptions_mode", INTEGER);

    /**
     * Key for the trigger that causes the flow to run.
     */
    public static final VariableKey TRIGGER = new VariableKey("trigger", STRING);

    /**
     * The name of the flow.
     */
    public static final VariableKey FLOW_NAME = new VariableKey("flow_name", STRING);

    /**
     * The location.
     */
    public static final VariableKey LOCATION = new VariableKey("location", SettingKey.ValueType.LOCATION);

    /**
     * The accuracy of the location.
     */
    public static final VariableKey LOCATION_ACCURACY = new VariableKey("location_accuracy", FLOAT);

    /**
     * The bearing of the location.
     */
    public static final VariableKey LOCATION_BEARING = new VariableKey("location_bearing", FLOAT);

    /**
     * The altitude of the location.
     */
    public static final VariableKey LOCATION_ALTITUDE = new VariableKey("location_altitude", FLOAT);

    /**
     * The speed of the location.
     */
    public static final VariableKey LOCATION_SPEED = new VariableKey("location_speed", FLOAT);

    /**
     * Whether the location is entering the area.
     */
    public static final VariableKey ENTERING = new VariableKey("entering", BOOLEAN);

    /**
     * Whether the location is exiting the area.
     */
    public static final VariableKey EXITING = new VariableKey("exiting", BOOLEAN);

    /**
     * Whether the location is inside the area.
     */
    public static final VariableKey INSIDE = new VariableKey("inside", BOOLEAN);

    /**
     * Time when the flow was triggered.
     */
    public static final VariableKey TRIGGERTIME = new VariableKey("triggertime", DATE);

    /**
     * The text of a SMS to send or the received SMS text.
     */
    public static final VariableKey SMS_TEXT = new VariableKey("sms_text", STRING);

    /**
     * The Sender of the SMS.
     */
    public static final VariableKey SMS_SENDER = new VariableKey("sms_sender", STRING);

    /**
     * The Receiver of an outgoing SMS.
     */
    public static final VariableKey SMS_RECEIVER = new VariableKey("sms_receiver", STRING);

    /**
     * Whether a recording is running.
     */
    public static final VariableKey RECORDING = new VariableKey("recording", BOOLEAN);

    /**
     * Domain name of the running recording.
     */
    public static final VariableKey RECORDING_DOMAIN_NAME = new VariableKey("recording_domain_name", STRING);

    /**
     * Project title of the running recording.
     */
    public static final VariableKey RECORDING_PROJECT_TITLE = new VariableKey("recording_project_title", STRING);

    /**
     * Task name of the running recording.
     */
    public static final VariableKey RECORDING_TASK_NAME = new VariableKey("recording_task_name", STRING);

    /**
     * Start time of the running recording.
     */
    public static final VariableKey RECORDING_START = new VariableKey("recording_start", DATE);

    /**
     * Name of a domain.
     */
    public static final VariableKey DOMAIN_NAME = new VariableKey("domain_name", STRING);

    /**
     * Title of a project.
     */
    public static final VariableKey PROJECT_TITLE = new VariableKey("project_title", STRING);

    /**
     * Name of a task.
     */
    public static final VariableKey TASK_NAME = new VariableKey("task_name", STRING);

    /**
     * Start date / time of something.
     */
    public static final VariableKey START = new VariableKey("start", DATE);

    /**
     * End date / time of something.
     */
    public static final VariableKey END = new VariableKey("end", DATE);

    /**
     * The dock state.
     */
    public static final VariableKey DOCK_STATE = new VariableKey("dock_state", INTEGER);

    /**
     * Name / identifier of a thing
     */
    public static final VariableKey NAME = new VariableKey("name", STRING);

    /**
     * The number that was called by the user.
     */
    public static final VariableKey CALLED_NUMBER = new VariableKey("called_number", STRING);

    /**
     * The name of a contact / associated with a caller number.
     */
    public static final VariableKey CONTACT_NAME = new VariableKey("contact_name", STRING);

    /**
     * The company name of a contact / associated with a caller number.
     */
    public static final VariableKey CONTACT_COMPANY = new VariableKey("contact_company", STRING);

    /**
     * The title of a contact / associated with a caller number.
     */
    public static final VariableKey CONTACT_TITLE = new VariableKey("contact_title", STRING);

    /**
     * The note of a contact / associated with a caller number.
     */
    public static final VariableKey CONTACT_NOTE = new VariableKey("contact_note", STRING);

    /**
     * The nickname of a contact / associated with a caller number.
     */
    public static final VariableKey CONTACT_NICKNAME = new VariableKey("contact_nickname", STRING);

    /**
     * The e-mail address of a contact / associated with a caller number.
     */
    public static final VariableKey CONTACT_EMAIL = new VariableKey("contact_email", STRING);

    /**
     * The names of the contact groups that a number belongs to.
     */
    public static final VariableKey CONTACT_GROUPS = new VariableKey("contact_groups", LIST);

    /**
     * Listed by buildPlaceholders as the plain placeholder {incoming_number}. Like every key here
     * without the "global_" prefix, set and remove route it to the local map.
     */
    public static final VariableKey INCOMING_NUMBER = new VariableKey("incoming_number", STRING);

    /**
     * Offered as {call_state}; its value type is STRING, so no format suffix is added.
     */
    public static final VariableKey CALL_STATE = new VariableKey("call_state", STRING);

    /**
     * Offered as the plain placeholder {call_missed_rejected}.
     */
    public static final VariableKey CALL_MISSED_REJECTED = new VariableKey("call_missed_rejected", BOOLEAN);

    /**
     * Offered as {battery_level} with no number format, unlike battery_percentage below.
     */
    public static final VariableKey BATTERY_LEVEL = new VariableKey("battery_level", INTEGER);

    /**
     * Offered as {battery_percentage,numberformat,0}, so the FLOAT value is shown with no decimals
     * in the suggested form.
     */
    public static final VariableKey BATTERY_PERCENTAGE = new VariableKey("battery_percentage", FLOAT);

    /**
     * Offered with the same {…,numberformat,0} suffix as battery_percentage.
     */
    public static final VariableKey BATTERY_LAST_PERCENTAGE = new VariableKey("battery_last_percentage", FLOAT);

    /**
     * Offered as the plain placeholder {battery_plugged}.
     */
    public static final VariableKey BATTERY_PLUGGED = new VariableKey("battery_plugged", INTEGER);

    /**
     * Offered as the plain placeholder {battery_present}.
     */
    public static final VariableKey BATTERY_PRESENT = new VariableKey("battery_present", BOOLEAN);

    /**
     * Declared INTEGER but still offered with the numberformat,0 suffix, the same as the float
     * percentages.
     */
    public static final VariableKey BATTERY_SCALE = new VariableKey("battery_scale", INTEGER);

    /**
     * Offered as the plain placeholder {battery_status}.
     */
    public static final VariableKey BATTERY_STATUS = new VariableKey("battery_status", INTEGER);

    /**
     * Offered as the plain placeholder {battery_technology}.
     */
    public static final VariableKey BATTERY_TECHNOLOGY = new VariableKey("battery_technology", STRING);

    /**
     * Offered as {battery_temperature,numberformat,0}.
     */
    public static final VariableKey BATTERY_TEMPERATURE = new VariableKey("battery_temperature", INTEGER);

    /**
     * Offered as {battery_voltage,numberformat,0}.
     */
    public static final VariableKey BATTERY_VOLTAGE = new VariableKey("battery_voltage", INTEGER);

    /**
     * Offered as the plain placeholder {battery_health}.
     */
    public static final VariableKey BATTERY_HEALTH = new VariableKey("battery_health", INTEGER);

    /**
     * Offered as {path}.
     */
    public static final VariableKey PATH = new VariableKey("path", STRING);

    /**
     * Offered as {read_only}.
     */
    public static final VariableKey READ_ONLY = new VariableKey("read_only", BOOLEAN);

    /**
     * Offered as {bssid}. The plural key on the next line is a separate name.
     */
    public static final VariableKey BSSID = new VariableKey("bssid", STRING);

    /**
     * Not in the fixed placeholder sequence, so buildPlaceholders emits {bssids} only as a
     * leftover name, when "bssids" is among the names passed in.
     */
    public static final VariableKey BSSIDS = new VariableKey("bssids", STRING);

    /**
     * Offered as {ssid}.
     */
    public static final VariableKey SSID = new VariableKey("ssid", STRING);

    /**
     * Offered as {capabilities}.
     */
    public static final VariableKey CAPABILITIES = new VariableKey("capabilities", STRING);

    /**
     * Offered as {frequency}.
     */
    public static final VariableKey FREQUENCY = new VariableKey("frequency", INTEGER);

    /**
     * Offered as {level}.
     */
    public static final VariableKey LEVEL = new VariableKey("level", INTEGER);

    /**
     * Offered as {rssi}.
     */
    public static final VariableKey RSSI = new VariableKey("rssi", INTEGER);

    /**
     * A LIST key offered as {access_points,listformat,comma}, which suggests the list joined by
     * commas.
     */
    public static final VariableKey ACCESS_POINTS = new VariableKey("access_points", LIST);

    /**
     * Offered only in the form {export_start_time,dateformat,yyyyMMdd_HHmmss}.
     */
    public static final VariableKey EXPORT_START_TIME = new VariableKey("export_start_time", DATE);

    /**
     * Offered only in the form {export_end_time,dateformat,yyyyMMdd_HHmmss}.
     */
    public static final VariableKey EXPORT_END_TIME = new VariableKey("export_end_time", DATE);

    /**
     * Offered as {export_path}.
     */
    public static final VariableKey EXPORT_PATH = new VariableKey("export_path", STRING);

    /**
     * Offered as {package_name}.
     */
    public static final VariableKey PACKAGE_NAME = new VariableKey("package_name", STRING);

    /**
     * The type of the connected headset.
     */
    public static final VariableKey HEADSET_TYPE = new VariableKey("headset_type", STRING);

    /**
     * Microphone state.
     */
    public static final VariableKey MICROPHONE = new VariableKey("microphone", INTEGER);

    /**
     * Standard output of a command.
     */
    public static final VariableKey STDOUT = new VariableKey("stdout", STRING);

    /**
     * Standard error output of a command.
     */
    public static final VariableKey STDERR = new VariableKey("stderr", STRING);

    /**
     * Exit code of a command.
     */
    public static final VariableKey EXIT_CODE = new VariableKey("exit_code", INTEGER);

    /**
     * The address of something, e.g. the Bluetooth address of a device.
     */
    public static final VariableKey ADDRESS = new VariableKey("address", STRING);

    /**
     * The Bluetooth class of a device.
     */
    public static final VariableKey BLUETOOTH_CLASS = new VariableKey("bluetooth_class", OBJECT);

    /**
     * The bond state of a device.
     */
    public static final VariableKey BOND_STATE = new VariableKey("bond_state", INTEGER);

    /**
     * A general value.
     */
    public static final VariableKey VALUE = new VariableKey("value", OBJECT);

    /**
     * A list of values.
     */
    public static final VariableKey VALUE_LIST = new VariableKey("value", LIST);

    /**
     * An operation which is to be executed or which was executed.
     */
    public static final VariableKey OPERATION = new VariableKey("operation", STRING);

    /**
     * A response value.
     */
    public static final VariableKey RESPONSE = new VariableKey("response", STRING);

    /**
     * Offered as {status_code}.
     */
    public static final VariableKey STATUS_CODE = new VariableKey("status_code", INTEGER);

    /**
     * Offered as {error_code}.
     */
    public static final VariableKey ERROR_CODE = new VariableKey("error_code", INTEGER);

    /**
     * Offered as {error_message}.
     */
    public static final VariableKey ERROR_MESSAGE = new VariableKey("error_message", STRING);

    /**
     * Offered as {pid}. The separate key "process_pid" further down is a different name and is not
     * in the fixed sequence.
     */
    public static final VariableKey PID = new VariableKey("pid", INTEGER);

    /**
     * Offered as {lru}.
     */
    public static final VariableKey LRU = new VariableKey("lru", INTEGER);

    /**
     * Offered as {uid}.
     */
    public static final VariableKey UID = new VariableKey("uid", INTEGER);

    /**
     * Offered as {importance}.
     */
    public static final VariableKey IMPORTANCE = new VariableKey("importance", INTEGER);

    /**
     * Absent from the fixed placeholder sequence, so it appears in buildPlaceholders output only
     * as a leftover name passed by the caller.
     */
    public static final VariableKey PROCESS_STATE = new VariableKey("process_state", INTEGER);

    /**
     * Declared INTEGER and offered as a plain {active_since} with no dateformat suffix.
     */
    public static final VariableKey ACTIVE_SINCE = new VariableKey("active_since", INTEGER);

    /**
     * Declared INTEGER and offered as a plain {last_activity_time} without a dateformat.
     */
    public static final VariableKey LAST_ACTIVITY_TIME = new VariableKey("last_activity_time", INTEGER);

    /**
     * Declared INTEGER although its name reads like a flag, and offered as {restarting}.
     */
    public static final VariableKey RESTARTING = new VariableKey("restarting", INTEGER);

    /**
     * Offered as {foreground}.
     */
    public static final VariableKey FOREGROUND = new VariableKey("foreground", BOOLEAN);

    /**
     * Index of something, task in a stack etc
     */
    public static final VariableKey INDEX = new VariableKey("index", INTEGER);

    /**
     * Indices of something.
     */
    public static final VariableKey INDICES = new VariableKey("indices", LIST);

    /**
     * The base activity class of a task.
     */
    public static final VariableKey BASE_ACTIVITY = new VariableKey("base_activity", STRING);

    /**
     * The top activity class of a task.
     */
    public static final VariableKey TOP_ACTIVITY = new VariableKey("top_activity", STRING);

    /**
     * The internal ID of something, e.g. a task.
     */
    public static final VariableKey ID = new VariableKey("id", INTEGER);

    /**
     * The number of activities.
     */
    public static final VariableKey NUM_ACTIVITIES = new VariableKey("num_activities", INTEGER);

    /**
     * The number of running activities.
     */
    public static final VariableKey NUM_RUNNING = new VariableKey("num_running", INTEGER);

    /**
     * A textual description / reason.
     */
    public static final VariableKey DESCRIPTION = new VariableKey("description", STRING);

    /**
     * Sound level of the microphone.
     */
    public static final VariableKey SOUND_LEVEL = new VariableKey("sound_level", FLOAT);

    /**
     * A list of files.
     */
    public static final VariableKey FILES = new VariableKey("files", LIST);

    /**
     * The previous Bluetooth state.
     */
    public static final VariableKey BLUETOOTH_PREVIOUS_STATE = new VariableKey("bluetooth_previous_state", STRING);

    /**
     * The Bluetooth state.
     */
    public static final VariableKey BLUETOOTH_STATE = new VariableKey("bluetooth_state", STRING);

    /**
     * Not in the fixed placeholder sequence, so it is only listed as a leftover name when supplied
     * by the caller.
     */
    public static final VariableKey EVENT_ID = new VariableKey("event_id", INTEGER);

    /**
     * Also absent from the fixed sequence, so it is listed only when the caller passes
     * "account_type".
     */
    public static final VariableKey ACCOUNT_TYPE = new VariableKey("account_type", STRING);

    /**
     * Offered as {event_calendar}.
     */
    public static final VariableKey EVENT_CALENDAR = new VariableKey("event_calendar", STRING);

    /**
     * Offered as {event_title}.
     */
    public static final VariableKey EVENT_TITLE = new VariableKey("event_title", STRING);

    /**
     * Offered as {event_description}.
     */
    public static final VariableKey EVENT_DESCRIPTION = new VariableKey("event_description", STRING);

    /**
     * Offered as {event_location}.
     */
    public static final VariableKey EVENT_LOCATION = new VariableKey("event_location", STRING);

    /**
     * Offered only as {event_start,dateformat,HH:mm}, with no seconds, unlike most other date keys
     * here.
     */
    public static final VariableKey EVENT_START = new VariableKey("event_start", DATE);

    /**
     * Offered only as {event_end,dateformat,HH:mm}.
     */
    public static final VariableKey EVENT_END = new VariableKey("event_end", DATE);

    /**
     * Offered as {event_all_day}.
     */
    public static final VariableKey EVENT_ALL_DAY = new VariableKey("event_all_day", BOOLEAN);

    /**
     * An OBJECT key offered as a plain {event_availability}.
     */
    public static final VariableKey EVENT_AVAILABILITY = new VariableKey("event_availability", OBJECT);

    /**
     * Offered as {barcode_text}.
     */
    public static final VariableKey BARCODE_TEXT = new VariableKey("barcode_text", STRING);

    /**
     * Offered as {barcode_format}.
     */
    public static final VariableKey BARCODE_FORMAT = new VariableKey("barcode_format", STRING);

    /**
     * Offered as {mapped_value}.
     */
    public static final VariableKey MAPPED_VALUE = new VariableKey("mapped_value", STRING);

    /**
     * Offered as {location_name}. The name is a separate key and is not written by either
     * setLocation overload.
     */
    public static final VariableKey LOCATION_NAME = new VariableKey("location_name", STRING);

    /**
     * Offered as {previous_service_state}.
     */
    public static final VariableKey PREVIOUS_SERVICE_STATE = new VariableKey("previous_service_state", INTEGER);

    /**
     * Offered as {service_state}.
     */
    public static final VariableKey SERVICE_STATE = new VariableKey("service_state", INTEGER);

    /**
     * Offered as {roaming}. The key "phone_service_roaming" further down is a separate name
     * outside the fixed sequence.
     */
    public static final VariableKey ROAMING = new VariableKey("roaming", BOOLEAN);

    /**
     * Offered as {is_gsm}.
     */
    public static final VariableKey IS_GSM = new VariableKey("is_gsm", BOOLEAN);

    /**
     * Offered as {signal_strength_level}.
     */
    public static final VariableKey SIGNAL_STRENGTH_LEVEL = new VariableKey("signal_strength_level", INTEGER);

    /**
     * Offered as {signal_strength_asu}.
     */
    public static final VariableKey SIGNAL_STRENGTH_ASU = new VariableKey("signal_strength_asu", INTEGER);

    /**
     * Offered as {gsm_signal_strength}.
     */
    public static final VariableKey GSM_SIGNAL_STRENGTH = new VariableKey("gsm_signal_strength", INTEGER);

    /**
     * Offered as {gsm_bit_error_rate}.
     */
    public static final VariableKey GSM_BIT_ERROR_RATE = new VariableKey("gsm_bit_error_rate", INTEGER);

    /**
     * Offered as {cdma_dbm}.
     */
    public static final VariableKey CDMA_DBM = new VariableKey("cdma_dbm", INTEGER);

    /**
     * Offered as {cdma_ecio}.
     */
    public static final VariableKey CDMA_ECIO = new VariableKey("cdma_ecio", INTEGER);

    /**
     * Offered as {evdo_dbm}.
     */
    public static final VariableKey EVDO_DBM = new VariableKey("evdo_dbm", INTEGER);

    /**
     * Offered as {evdo_ecio}.
     */
    public static final VariableKey EVDO_ECIO = new VariableKey("evdo_ecio", INTEGER);

    /**
     * Offered as {evdo_snr}.
     */
    public static final VariableKey EVDO_SNR = new VariableKey("evdo_snr", INTEGER);

    /**
     * A FLOAT key offered as a plain {azimuth} with no number format.
     */
    public static final VariableKey AZIMUTH = new VariableKey("azimuth", FLOAT);

    /**
     * Offered as {pitch}.
     */
    public static final VariableKey PITCH = new VariableKey("pitch", FLOAT);

    /**
     * Offered as {roll}.
     */
    public static final VariableKey ROLL = new VariableKey("roll", FLOAT);

    /**
     * The INTEGER counterpart of azimuth, offered as {azimuth_sector}.
     */
    public static final VariableKey AZIMUTH_SECTOR = new VariableKey("azimuth_sector", INTEGER);

    /**
     * Offered as {pitch_sector}.
     */
    public static final VariableKey PITCH_SECTOR = new VariableKey("pitch_sector", INTEGER);

    /**
     * Offered as {roll_sector}.
     */
    public static final VariableKey ROLL_SECTOR = new VariableKey("roll_sector", INTEGER);

    /**
     * Offered as {event}. It is a different name from event_type and event_id.
     */
    public static final VariableKey EVENT = new VariableKey("event", INTEGER);

    /**
     * Offered as {registered_path}.
     */
    public static final VariableKey REGISTERED_PATH = new VariableKey("registered_path", STRING);

    /**
     * Offered as {lac}.
     */
    public static final VariableKey LAC = new VariableKey("lac", INTEGER);

    /**
     * Offered as {cid}.
     */
    public static final VariableKey CID = new VariableKey("cid", INTEGER);

    /**
     * Offered as {psc}.
     */
    public static final VariableKey PSC = new VariableKey("psc", INTEGER);

    /**
     * This key and the following last_cid, last_psc, cell_id, base station, network and system
     * keys through last_base_station_longitude are outside the fixed placeholder sequence, so they
     * surface only as leftover names.
     */
    public static final VariableKey LAST_LAC = new VariableKey("last_lac", INTEGER);

    /**
     * Listed only when the caller passes "last_cid".
     */
    public static final VariableKey LAST_CID = new VariableKey("last_cid", INTEGER);

    /**
     * Listed only when the caller passes "last_psc".
     */
    public static final VariableKey LAST_PSC = new VariableKey("last_psc", INTEGER);

    /**
     * Listed only when the caller passes "cell_id".
     */
    public static final VariableKey CELL_ID = new VariableKey("cell_id", INTEGER);

    /**
     * Listed only as a leftover name.
     */
    public static final VariableKey BASE_STATION_ID = new VariableKey("base_station_id", INTEGER);

    /**
     * Listed only as a leftover name.
     */
    public static final VariableKey NETWORK_ID = new VariableKey("network_id", INTEGER);

    /**
     * Listed only as a leftover name.
     */
    public static final VariableKey SYSTEM_ID = new VariableKey("system_id", INTEGER);

    /**
     * Declared INTEGER like the other coordinate keys in this group, and listed only as a leftover
     * name.
     */
    public static final VariableKey BASE_STATION_LATITUDE = new VariableKey("base_station_latitude", INTEGER);

    /**
     * Listed only as a leftover name.
     */
    public static final VariableKey BASE_STATION_LONGITUDE = new VariableKey("base_station_longitude", INTEGER);

    /**
     * Declared STRING while cell_id above is INTEGER, so a value written under this name keeps
     * whatever type the writer stores.
     */
    public static final VariableKey LAST_CELL_ID = new VariableKey("last_cell_id", STRING);

    /**
     * Listed only as a leftover name.
     */
    public static final VariableKey LAST_BASE_STATION_ID = new VariableKey("last_base_station_id", INTEGER);

    /**
     * Listed only as a leftover name.
     */
    public static final VariableKey LAST_NETWORK_ID = new VariableKey("last_network_id", INTEGER);

    /**
     * Listed only as a leftover name.
     */
    public static final VariableKey LAST_SYSTEM_ID = new VariableKey("last_system_id", INTEGER);

    /**
     * Listed only as a leftover name.
     */
    public static final VariableKey LAST_BASE_STATION_LATITUDE = new VariableKey("last_base_station_latitude", INTEGER);

    /**
     * The last key of the group that has no fixed placeholder.
     */
    public static final VariableKey LAST_BASE_STATION_LONGITUDE = new VariableKey("last_base_station_longitude", INTEGER);

    /**
     * A LIST key offered as a plain {neighboring_cells}, without the listformat suffix that most
     * other list keys get.
     */
    public static final VariableKey NEIGHBORING_CELLS = new VariableKey("neighboring_cells", LIST);

    /**
     * Offered as {notification_title}. The key "notification_title_big" further down is not in the
     * fixed sequence.
     */
    public static final VariableKey NOTIFICATION_TITLE = new VariableKey("notification_title", STRING);

    /**
     * Offered as {notification_message}. buildPlaceholders calls addPlaceholder for it twice, and
     * the TreeSet keeps one entry.
     */
    public static final VariableKey NOTIFICATION_MESSAGE = new VariableKey("notification_message", STRING);

    /**
     * Offered as {notification_id}.
     */
    public static final VariableKey NOTIFICATION_ID = new VariableKey("notification_id", INTEGER);

    /**
     * Offered as {available_blocks}.
     */
    public static final VariableKey AVAILABLE_BLOCKS = new VariableKey("available_blocks", INTEGER);

    /**
     * Offered as {block_count}.
     */
    public static final VariableKey BLOCK_COUNT = new VariableKey("block_count", INTEGER);

    /**
     * Offered as {block_size}.
     */
    public static final VariableKey BLOCK_SIZE = new VariableKey("block_size", INTEGER);

    /**
     * Offered as {free_blocks}.
     */
    public static final VariableKey FREE_BLOCKS = new VariableKey("free_blocks", INTEGER);

    /**
     * Offered as {available_space}.
     */
    public static final VariableKey AVAILABLE_SPACE = new VariableKey("available_space", INTEGER);

    /**
     * Offered as {used_space}. The storage_* keys further down are separate names outside the
     * fixed sequence.
     */
    public static final VariableKey USED_SPACE = new VariableKey("used_space", INTEGER);

    /**
     * Declared STRING despite the plural name, and offered as {nfc_tag_ids}.
     */
    public static final VariableKey NFC_TAG_IDS = new VariableKey("nfc_tag_ids", STRING);

    /**
     * Offered as {file_text}.
     */
    public static final VariableKey FILE_TEXT = new VariableKey("file_text", STRING);

    /**
     * Offered as {proximity}.
     */
    public static final VariableKey PROXIMITY = new VariableKey("proximity", FLOAT);

    /**
     * A LIST key offered as {imported_flow_names,listformat,comma}.
     */
    public static final VariableKey IMPORTED_FLOW_NAMES = new VariableKey("imported_flow_names", LIST);

    /**
     * Offered as {duplicate_flow_names,listformat,comma}.
     */
    public static final VariableKey DUPLICATE_FLOW_NAMES = new VariableKey("duplicate_flow_names", LIST);

    /**
     * Offered as {imported_widget_names,listformat,comma}.
     */
    public static final VariableKey IMPORTED_WIDGET_NAMES = new VariableKey("imported_widget_names", LIST);

    /**
     * Offered as {duplicate_widget_names,listformat,comma}.
     */
    public static final VariableKey DUPLICATE_WIDGET_NAMES = new VariableKey("duplicate_widget_names", LIST);

    /**
     * Offered as {connected}. Its value is stored independently of disconnected, and nothing here
     * keeps the two consistent.
     */
    public static final VariableKey CONNECTED = new VariableKey("connected", BOOLEAN);

    /**
     * Offered as {disconnected}.
     */
    public static final VariableKey DISCONNECTED = new VariableKey("disconnected", BOOLEAN);

    /**
     * Offered as {previous_wifi_state}.
     */
    public static final VariableKey PREVIOUS_WIFI_STATE = new VariableKey("previous_wifi_state", INTEGER);

    /**
     * Offered as {wifi_state}.
     */
    public static final VariableKey WIFI_STATE = new VariableKey("wifi_state", INTEGER);

    /**
     * Offered as {light_level}.
     */
    public static final VariableKey LIGHT_LEVEL = new VariableKey("light_level", FLOAT);

    /**
     * Offered as {title}.
     */
    public static final VariableKey TITLE = new VariableKey("title", STRING);

    /**
     * Offered as {content_title}.
     */
    public static final VariableKey CONTENT_TITLE = new VariableKey("content_title", STRING);

    /**
     * Offered as {content_title_big}.
     */
    public static final VariableKey CONTENT_TITLE_BIG = new VariableKey("content_title_big", STRING);

    /**
     * Offered as {notification_channel_id}.
     */
    public static final VariableKey NOTIFICATION_CHANNEL_ID = new VariableKey("notification_channel_id", STRING);

    /**
     * Offered as {notification_text}.
     */
    public static final VariableKey NOTIFICATION_TEXT = new VariableKey("notification_text", STRING);

    /**
     * Offered as {notification_text_big}.
     */
    public static final VariableKey NOTIFICATION_TEXT_BIG = new VariableKey("notification_text_big", STRING);

    /**
     * A BITMAP key. It is offered as a placeholder, but like any Bitmap it could not be written
     * under a "global_" name, because set throws there.
     */
    public static final VariableKey NOTIFICATION_LARGE_ICON = new VariableKey("notification_large_icon", BITMAP);

    /**
     * Offered as {notification_visibility}.
     */
    public static final VariableKey NOTIFICATION_VISIBILITY = new VariableKey("notification_visibility", INTEGER);

    /**
     * Offered as {notification_priority}.
     */
    public static final VariableKey NOTIFICATION_PRIORITY = new VariableKey("notification_priority", INTEGER);

    /**
     * Offered as {notification_ongoing}.
     */
    public static final VariableKey NOTIFICATION_ONGOING = new VariableKey("notification_ongoing", BOOLEAN);

    /**
     * Outside the fixed placeholder sequence, so it is listed only as a leftover name.
     */
    public static final VariableKey NOTIFICATION_AUTO_CANCEL = new VariableKey("notification_auto_cancel", BOOLEAN);

    /**
     * Listed only as a leftover name.
     */
    public static final VariableKey NOTIFICATION_ONLY_ALERT_ONCE = new VariableKey("notification_only_alert_once", BOOLEAN);

    /**
     * Listed only as a leftover name. The non-raw ticker text key below does have a fixed
     * placeholder.
     */
    public static final VariableKey NOTIFICATION_TICKER_TEXT_RAW = new VariableKey("notification_ticker_text_raw", STRING);

    /**
     * Offered as {notification_foreground_service}.
     */
    public static final VariableKey NOTIFICATION_FOREGROUND_SERVICE = new VariableKey("notification_foreground_service", BOOLEAN);

    /**
     * Offered as {notification_local_only}.
     */
    public static final VariableKey NOTIFICATION_LOCAL_ONLY = new VariableKey("notification_local_only", BOOLEAN);

    /**
     * Offered only as {notification_when,dateformat,HH:mm:ss}.
     */
    public static final VariableKey NOTIFICATION_WHEN = new VariableKey("notification_when", DATE);

    /**
     * Offered as {notification_ticker_text}.
     */
    public static final VariableKey NOTIFICATION_TICKER_TEXT = new VariableKey("notification_ticker_text", STRING);

    /**
     * Offered as {replacing}.
     */
    public static final VariableKey REPLACING = new VariableKey("replacing", BOOLEAN);

    /**
     * Offered as {changed_component_name_list,listformat,comma}.
     */
    public static final VariableKey CHANGED_COMPONENT_NAME_LIST = new VariableKey("changed_component_name_list", LIST);

    /**
     * Offered as {dont_kill_app}.
     */
    public static final VariableKey DONT_KILL_APP = new VariableKey("dont_kill_app", BOOLEAN);

    /**
     * Offered as {data_removed}.
     */
    public static final VariableKey DATA_REMOVED = new VariableKey("data_removed", BOOLEAN);

    /**
     * Offered as {count}.
     */
    public static final VariableKey COUNT = new VariableKey("count", INTEGER);

    /**
     * Offered as {old_count}.
     */
    public static final VariableKey OLD_COUNT = new VariableKey("old_count", INTEGER);

    /**
     * This key and data_string, categories, scheme and type below are outside the fixed sequence,
     * so they appear only as leftover names.
     */
    public static final VariableKey ACTION = new VariableKey("action", STRING);

    /**
     * Listed only as a leftover name.
     */
    public static final VariableKey DATA_STRING = new VariableKey("data_string", STRING);

    /**
     * A LIST key with no fixed placeholder, so no listformat form is suggested for it.
     */
    public static final VariableKey CATEGORIES = new VariableKey("categories", LIST);

    /**
     * Listed only as a leftover name.
     */
    public static final VariableKey SCHEME = new VariableKey("scheme", STRING);

    /**
     * Listed only as a leftover name.
     */
    public static final VariableKey TYPE = new VariableKey("type", STRING);

    /**
     * Offered as {network_type}. It is listed together with the other network_* keys below, all as
     * plain placeholders.
     */
    public static final VariableKey NETWORK_TYPE = new VariableKey("network_type", INTEGER);

    /**
     * Offered as {network_type_name}.
     */
    public static final VariableKey NETWORK_TYPE_NAME = new VariableKey("network_type_name", STRING);

    /**
     * Offered as {network_subtype}.
     */
    public static final VariableKey NETWORK_SUBTYPE = new VariableKey("network_subtype", INTEGER);

    /**
     * Offered as {network_subtype_name}.
     */
    public static final VariableKey NETWORK_SUBTYPE_NAME = new VariableKey("network_subtype_name", STRING);

    /**
     * An OBJECT key offered as a plain {network_state}.
     */
    public static final VariableKey NETWORK_STATE = new VariableKey("network_state", OBJECT);

    /**
     * An OBJECT key offered as a plain {network_detailed_state}.
     */
    public static final VariableKey NETWORK_DETAILED_STATE = new VariableKey("network_detailed_state", OBJECT);

    /**
     * Offered as {network_extra_info}.
     */
    public static final VariableKey NETWORK_EXTRA_INFO = new VariableKey("network_extra_info", STRING);

    /**
     * Offered as {network_reason}.
     */
    public static final VariableKey NETWORK_REASON = new VariableKey("network_reason", STRING);

    /**
     * Offered as {condition}.
     */
    public static final VariableKey CONDITION = new VariableKey("condition", BOOLEAN);

    /**
     * Outside the fixed placeholder sequence, so it is listed only as a leftover name.
     */
    public static final VariableKey EXCEPTION_MESSAGE = new VariableKey("exception_message", STRING);

    /**
     * Listed only as a leftover name.
     */
    public static final VariableKey EXCEPTION_STACKTRACE = new VariableKey("exception_stacktrace", STRING);

    /**
     * Offered as {clip_data}.
     */
    public static final VariableKey CLIP_DATA = new VariableKey("clip_data", STRING);

    /**
     * Offered as {device_id}.
     */
    public static final VariableKey DEVICE_ID = new VariableKey("device_id", STRING);

    /**
     * Offered as {device_software_version}.
     */
    public static final VariableKey DEVICE_SOFTWARE_VERSION = new VariableKey("device_software_version", STRING);

    /**
     * Offered as {line1_number}.
     */
    public static final VariableKey LINE1_NUMBER = new VariableKey("line1_number", STRING);

    /**
     * Offered as {network_country_iso}.
     */
    public static final VariableKey NETWORK_COUNTRY_ISO = new VariableKey("network_country_iso", STRING);

    /**
     * Offered as {network_operator}.
     */
    public static final VariableKey NETWORK_OPERATOR = new VariableKey("network_operator", STRING);

    /**
     * Offered as {network_operator_name}.
     */
    public static final VariableKey NETWORK_OPERATOR_NAME = new VariableKey("network_operator_name", STRING);

    /**
     * Offered as {phone_type}.
     */
    public static final VariableKey PHONE_TYPE = new VariableKey("phone_type", INTEGER);

    /**
     * Offered as {sim_state}. The key previous_sim_state further down is offered too.
     */
    public static final VariableKey SIM_STATE = new VariableKey("sim_state", INTEGER);

    /**
     * Offered as {sim_country_iso}.
     */
    public static final VariableKey SIM_COUNTRY_ISO = new VariableKey("sim_country_iso", STRING);

    /**
     * Offered as {sim_operator}.
     */
    public static final VariableKey SIM_OPERATOR = new VariableKey("sim_operator", STRING);

    /**
     * Offered as {sim_operator_name}.
     */
    public static final VariableKey SIM_OPERATOR_NAME = new VariableKey("sim_operator_name", STRING);

    /**
     * Offered as {sim_serial_number}.
     */
    public static final VariableKey SIM_SERIAL_NUMBER = new VariableKey("sim_serial_number", STRING);

    /**
     * Offered as {subscriber_id}.
     */
    public static final VariableKey SUBSCRIBER_ID = new VariableKey("subscriber_id", STRING);

    /**
     * Offered as {voice_mail_alpha_tag}.
     */
    public static final VariableKey VOICE_MAIL_ALPHA_TAG = new VariableKey("voice_mail_alpha_tag", STRING);

    /**
     * Offered as {voice_mail_number}.
     */
    public static final VariableKey VOICE_MAIL_NUMBER = new VariableKey("voice_mail_number", STRING);

    /**
     * Offered as {locale}.
     */
    public static final VariableKey LOCALE = new VariableKey("locale", STRING);

    /**
     * Offered as {flow_execution_contexts}. The key flow_execution_count further down is a
     * separate name without a fixed placeholder.
     */
    public static final VariableKey FLOW_EXECUTION_CONTEXTS = new VariableKey("flow_execution_contexts", INTEGER);

    /**
     * Offered as {timezone}.
     */
    public static final VariableKey TIMEZONE = new VariableKey("timezone", STRING);

    /**
     * This key and the other k9_* keys down to k9_bcc are outside the fixed sequence, so they are
     * listed only as leftover names.
     */
    public static final VariableKey K9_ACCOUNT = new VariableKey("k9_account", STRING);

    /**
     * Listed only as a leftover name.
     */
    public static final VariableKey K9_FOLDER = new VariableKey("k9_folder", STRING);

    /**
     * Listed only as a leftover name.
     */
    public static final VariableKey K9_TO = new VariableKey("k9_to", STRING);

    /**
     * Listed only as a leftover name.
     */
    public static final VariableKey K9_FROM = new VariableKey("k9_from", STRING);

    /**
     * Listed only as a leftover name.
     */
    public static final VariableKey K9_FROM_SELF = new VariableKey("k9_from_self", BOOLEAN);

    /**
     * Listed only as a leftover name.
     */
    public static final VariableKey K9_SUBJECT = new VariableKey("k9_subject", STRING);

    /**
     * A DATE key that gets no dateformat suggestion, because it has no fixed placeholder.
     */
    public static final VariableKey K9_SENT_DATE = new VariableKey("k9_sent_date", DATE);

    /**
     * Listed only as a leftover name.
     */
    public static final VariableKey K9_CC = new VariableKey("k9_cc", STRING);

    /**
     * Listed only as a leftover name.
     */
    public static final VariableKey K9_BCC = new VariableKey("k9_bcc", STRING);

    /**
     * Offered as {picture_path}.
     */
    public static final VariableKey PICTURE_PATH = new VariableKey("picture_path", STRING);

    /**
     * Offered as {call_number}.
     */
    public static final VariableKey CALL_NUMBER = new VariableKey("call_number", STRING);

    /**
     * Offered in two forms: {call_time,dateformat,HH:mm:ss} and {call_time,dateformat,dd.MM.yyyy
     * HH:mm:ss}.
     */
    public static final VariableKey CALL_TIME = new VariableKey("call_time", DATE);

    /**
     * Offered both as {call_duration} and as the expression
     * {getDurationString(call_duration*1000)}. In plain mode both collapse to the single name
     * call_duration.
     */
    public static final VariableKey CALL_DURATION = new VariableKey("call_duration", INTEGER);

    /**
     * Offered as {call_type}.
     */
    public static final VariableKey CALL_TYPE = new VariableKey("call_type", INTEGER);

    /**
     * Offered as {call_cached_name}.
     */
    public static final VariableKey CALL_CACHED_NAME = new VariableKey("call_cached_name", STRING);

    /**
     * Offered as {call_new}.
     */
    public static final VariableKey CALL_NEW = new VariableKey("call_new", BOOLEAN);

    /**
     * Offered as {previous_mobile_network_type}.
     */
    public static final VariableKey PREVIOUS_MOBILE_NETWORK_TYPE = new VariableKey("previous_mobile_network_type", INTEGER);

    /**
     * Offered as {mobile_network_type}.
     */
    public static final VariableKey MOBILE_NETWORK_TYPE = new VariableKey("mobile_network_type", INTEGER);

    /**
     * Outside the fixed sequence, so it is listed only as a leftover name.
     */
    public static final VariableKey REQUEST_PATH = new VariableKey("request_path", STRING);

    /**
     * An OBJECT key that is listed only as a leftover name.
     */
    public static final VariableKey METHOD = new VariableKey("method", OBJECT);

    /**
     * Offered as {interrupted}.
     */
    public static final VariableKey INTERRUPTED = new VariableKey("interrupted", BOOLEAN);

    /**
     * Offered as {app_name}.
     */
    public static final VariableKey APP_NAME = new VariableKey("app_name", STRING);

    /**
     * Offered as {activity_class}.
     */
    public static final VariableKey ACTIVITY_CLASS = new VariableKey("activity_class", STRING);

    /**
     * Offered as {activity_name}.
     */
    public static final VariableKey ACTIVITY_NAME = new VariableKey("activity_name", STRING);

    /**
     * Offered as {service_name}.
     */
    public static final VariableKey SERVICE_NAME = new VariableKey("service_name", STRING);

    /**
     * Listed only as a leftover name.
     */
    public static final VariableKey FAILED_LOGIN_ATTEMPT = new VariableKey("failed_login_attempt", INTEGER);

    /**
     * Offered as {setting}.
     */
    public static final VariableKey SETTING = new VariableKey("setting", STRING);

    /**
     * Offered as {setting_name}. Its companion setting_value has no fixed placeholder.
     */
    public static final VariableKey SETTING_NAME = new VariableKey("setting_name", STRING);

    /**
     * Listed only as a leftover name.
     */
    public static final VariableKey SETTING_VALUE = new VariableKey("setting_value", STRING);

    /**
     * Offered as {wifi_tethering_state}.
     */
    public static final VariableKey WIFI_TETHERING_STATE = new VariableKey("wifi_tethering_state", INTEGER);

    /**
     * Offered as {previous_wifi_tethering_state}.
     */
    public static final VariableKey PREVIOUS_WIFI_TETHERING_STATE = new VariableKey("previous_wifi_tethering_state", INTEGER);

    /**
     * Offered as {buttons,listformat,comma}.
     */
    public static final VariableKey BUTTONS = new VariableKey("buttons", LIST);

    /**
     * Offered as {pressure,numberformat,0.0}, the only numberformat with one decimal in the fixed
     * sequence.
     */
    public static final VariableKey PRESSURE = new VariableKey("pressure", FLOAT);

    /**
     * Offered as {nfc_state}.
     */
    public static final VariableKey NFC_STATE = new VariableKey("nfc_state", STRING);

    /**
     * Offered as {flow_count}.
     */
    public static final VariableKey FLOW_COUNT = new VariableKey("flow_count", INTEGER);

    /**
     * Offered as {activity_type}.
     */
    public static final VariableKey ACTIVITY_TYPE = new VariableKey("activity_type", INTEGER);

    /**
     * Offered as {activity_confidence}.
     */
    public static final VariableKey ACTIVITY_CONFIDENCE = new VariableKey("activity_confidence", INTEGER);

    /**
     * Offered in two forms: {activity_time,dateformat,HH:mm:ss} and
     * {activity_time,dateformat,dd.MM.yyyy HH:mm:ss}.
     */
    public static final VariableKey ACTIVITY_TIME = new VariableKey("activity_time", DATE);

    /**
     * Offered as {output}.
     */
    public static final VariableKey OUTPUT = new VariableKey("output", STRING);

    /**
     * Offered as {output_type}.
     */
    public static final VariableKey OUTPUT_TYPE = new VariableKey("output_type", STRING);

    /**
     * Offered as {widget_name}.
     */
    public static final VariableKey WIDGET_NAME = new VariableKey("widget_name", STRING);

    /**
     * Offered as {widget_cell_x}.
     */
    public static final VariableKey WIDGET_CELL_X = new VariableKey("widget_cell_x", INTEGER);

    /**
     * Offered as {widget_cell_y}.
     */
    public static final VariableKey WIDGET_CELL_Y = new VariableKey("widget_cell_y", INTEGER);

    /**
     * Offered as {screen_x}.
     */
    public static final VariableKey SCREEN_X = new VariableKey("screen_x", INTEGER);

    /**
     * Offered as {screen_y}.
     */
    public static final VariableKey SCREEN_Y = new VariableKey("screen_y", INTEGER);

    /**
     * Listed only as a leftover name.
     */
    public static final VariableKey SCREENSHOT_STATUS = new VariableKey("screenshot_status", STRING);

    /**
     * Listed only as a leftover name.
     */
    public static final VariableKey SCREENSHOT_FILE = new VariableKey("screenshot_file", STRING);

    /**
     * Offered as {swipe_velocity_x}.
     */
    public static final VariableKey SWIPE_VELOCITY_X = new VariableKey("swipe_velocity_x", FLOAT);

    /**
     * Offered as {swipe_velocity_y}.
     */
    public static final VariableKey SWIPE_VELOCITY_Y = new VariableKey("swipe_velocity_y", FLOAT);

    /**
     * An OBJECT key offered as {result}. The result_* keys further down are separate names without
     * fixed placeholders.
     */
    public static final VariableKey RESULT = new VariableKey("result", OBJECT);

    /**
     * Offered as {file_type}.
     */
    public static final VariableKey FILE_TYPE = new VariableKey("file_type", STRING);

    /**
     * Offered as {file_exists}.
     */
    public static final VariableKey FILE_EXISTS = new VariableKey("file_exists", BOOLEAN);

    /**
     * Offered as {file_size}.
     */
    public static final VariableKey FILE_SIZE = new VariableKey("file_size", INTEGER);

    /**
     * Offered only as {file_last_modified,dateformat,dd.MM.yyyy HH:mm:ss}.
     */
    public static final VariableKey FILE_LAST_MODIFIED = new VariableKey("file_last_modified", DATE);

    /**
     * Offered as {key_code}.
     */
    public static final VariableKey KEY_CODE = new VariableKey("key_code", INTEGER);

    /**
     * Offered as {key_code_name}.
     */
    public static final VariableKey KEY_CODE_NAME = new VariableKey("key_code_name", STRING);

    /**
     * Offered as {key_duration}.
     */
    public static final VariableKey KEY_DURATION = new VariableKey("key_duration", INTEGER);

    /**
     * Offered as {key_source_device_id}.
     */
    public static final VariableKey KEY_SOURCE_DEVICE_ID = new VariableKey("key_source_device_id", INTEGER);

    /**
     * Listed only as a leftover name.
     */
    public static final VariableKey KEY_ACTION_DOWN = new VariableKey("key_action_down", BOOLEAN);

    /**
     * Listed only as a leftover name.
     */
    public static final VariableKey KEY_ACTION_UP = new VariableKey("key_action_up", BOOLEAN);

    /**
     * The field name and the key string differ: values land under "image_data", and any lookup
     * must use that string. The key is not in the fixed placeholder sequence.
     */
    public static final VariableKey DEFAULT_VARIABLE = new VariableKey("image_data", BITMAP);

    /**
     * Listed only as a leftover name.
     */
    public static final VariableKey IMAGE_WIDTH = new VariableKey("image_width", INTEGER);

    /**
     * Listed only as a leftover name.
     */
    public static final VariableKey IMAGE_HEIGHT = new VariableKey("image_height", INTEGER);

    /**
     * Listed only as a leftover name.
     */
    public static final VariableKey ACTION_NUMBER = new VariableKey("action_number", INTEGER);

    /**
     * Listed only as a leftover name.
     */
    public static final VariableKey ACTION_TEXT = new VariableKey("action_text", STRING);

    /**
     * Listed only as a leftover name.
     */
    public static final VariableKey ABORT_BROADCAST = new VariableKey("abort_broadcast", BOOLEAN);

    /**
     * This key and the result_data and result_intent_* keys below are outside the fixed sequence,
     * so they are listed only as leftover names.
     */
    public static final VariableKey RESULT_CODE = new VariableKey("result_code", INTEGER);

    /**
     * Listed only as a leftover name.
     */
    public static final VariableKey RESULT_DATA = new VariableKey("result_data", STRING);

    /**
     * Listed only as a leftover name.
     */
    public static final VariableKey RESULT_INTENT_ACTION = new VariableKey("result_intent_action", STRING);

    /**
     * Listed only as a leftover name.
     */
    public static final VariableKey RESULT_INTENT_DATA = new VariableKey("result_intent_data", STRING);

    /**
     * A LIST key with no fixed placeholder, so no listformat form is suggested.
     */
    public static final VariableKey RESULT_INTENT_CATEGORIES = new VariableKey("result_intent_categories", LIST);

    /**
     * Listed only as a leftover name.
     */
    public static final VariableKey RESULT_INTENT_SCHEME = new VariableKey("result_intent_scheme", STRING);

    /**
     * Listed only as a leftover name.
     */
    public static final VariableKey RESULT_INTENT_TYPE = new VariableKey("result_intent_type", STRING);

    /**
     * Listed only as a leftover name.
     */
    public static final VariableKey PLAYBACK_DURATION = new VariableKey("playback_duration", INTEGER);

    /**
     * Offered as {connected_devices_addresses,listformat,comma}.
     */
    public static final VariableKey CONNECTED_DEVICES_ADDRESSES = new VariableKey("connected_devices_addresses", LIST);

    /**
     * Offered as {connected_devices_names,listformat,comma}.
     */
    public static final VariableKey CONNECTED_DEVICES_NAMES = new VariableKey("connected_devices_names", LIST);

    /**
     * Offered as {language_model}.
     */
    public static final VariableKey LANGUAGE_MODEL = new VariableKey("language_model", STRING);

    /**
     * Offered as {prompt}.
     */
    public static final VariableKey PROMPT = new VariableKey("prompt", STRING);

    /**
     * Offered as {language}.
     */
    public static final VariableKey LANGUAGE = new VariableKey("language", STRING);

    /**
     * Offered as {web_search_only}.
     */
    public static final VariableKey WEB_SEARCH_ONLY = new VariableKey("web_search_only", BOOLEAN);

    /**
     * Offered as {origin}.
     */
    public static final VariableKey ORIGIN = new VariableKey("origin", STRING);

    /**
     * Offered as {text}. The plural texts key is a LIST offered with listformat,comma.
     */
    public static final VariableKey TEXT = new VariableKey("text", STRING);

    /**
     * Offered as {label}.
     */
    public static final VariableKey LABEL = new VariableKey("label", STRING);

    /**
     * Offered as {event_type}.
     */
    public static final VariableKey EVENT_TYPE = new VariableKey("event_type", INTEGER);

    /**
     * Offered as {content_description}.
     */
    public static final VariableKey CONTENT_DESCRIPTION = new VariableKey("content_description", STRING);

    /**
     * Offered as {enabled}.
     */
    public static final VariableKey ENABLED = new VariableKey("enabled", BOOLEAN);

    /**
     * Offered as {checked}.
     */
    public static final VariableKey CHECKED = new VariableKey("checked", BOOLEAN);

    /**
     * Offered as {fullscreen}.
     */
    public static final VariableKey FULLSCREEN = new VariableKey("fullscreen", BOOLEAN);

    /**
     * A BOOLEAN key offered as {password}. Its value is a flag, not text.
     */
    public static final VariableKey PASSWORD = new VariableKey("password", BOOLEAN);

    /**
     * Offered as {scrollable}.
     */
    public static final VariableKey SCROLLABLE = new VariableKey("scrollable", BOOLEAN);

    /**
     * Offered as {source_class_name}.
     */
    public static final VariableKey SOURCE_CLASS_NAME = new VariableKey("source_class_name", STRING);

    /**
     * A LIST key offered as a plain {source_bounds}, without a listformat suffix.
     */
    public static final VariableKey SOURCE_BOUNDS = new VariableKey("source_bounds", LIST);

    /**
     * Offered as {scroll_x}.
     */
    public static final VariableKey SCROLL_X = new VariableKey("scroll_x", INTEGER);

    /**
     * Offered as {scroll_y}.
     */
    public static final VariableKey SCROLL_Y = new VariableKey("scroll_y", INTEGER);

    /**
     * Offered as {from_index}.
     */
    public static final VariableKey FROM_INDEX = new VariableKey("from_index", INTEGER);

    /**
     * Offered as {to_index}.
     */
    public static final VariableKey TO_INDEX = new VariableKey("to_index", INTEGER);

    /**
     * Offered as {item_count}.
     */
    public static final VariableKey ITEM_COUNT = new VariableKey("item_count", INTEGER);

    /**
     * Offered as {current_item_index}.
     */
    public static final VariableKey CURRENT_ITEM_INDEX = new VariableKey("current_item_index", INTEGER);

    /**
     * Offered as {added_count}.
     */
    public static final VariableKey ADDED_COUNT = new VariableKey("added_count", INTEGER);

    /**
     * Offered as {removed_count}.
     */
    public static final VariableKey REMOVED_COUNT = new VariableKey("removed_count", INTEGER);

    /**
     * Offered as {before_text}.
     */
    public static final VariableKey BEFORE_TEXT = new VariableKey("before_text", STRING);

    /**
     * Offered as {step_count}.
     */
    public static final VariableKey STEP_COUNT = new VariableKey("step_count", INTEGER);

    /**
     * Offered as {step_count_total}.
     */
    public static final VariableKey STEP_COUNT_TOTAL = new VariableKey("step_count_total", INTEGER);

    /**
     * Offered only as {last_step_time,dateformat,HH:mm:ss}.
     */
    public static final VariableKey LAST_STEP_TIME = new VariableKey("last_step_time", DATE);

    /**
     * Offered as {media_cd_track_number}. The media_* keys below are all in the fixed sequence.
     */
    public static final VariableKey MEDIA_CD_TRACK_NUMBER = new VariableKey("media_cd_track_number", INTEGER);

    /**
     * Offered as {media_album}.
     */
    public static final VariableKey MEDIA_ALBUM = new VariableKey("media_album", STRING);

    /**
     * Offered as {media_artist}.
     */
    public static final VariableKey MEDIA_ARTIST = new VariableKey("media_artist", STRING);

    /**
     * Offered as {media_author}.
     */
    public static final VariableKey MEDIA_AUTHOR = new VariableKey("media_author", STRING);

    /**
     * Offered as {media_composer}.
     */
    public static final VariableKey MEDIA_COMPOSER = new VariableKey("media_composer", STRING);

    /**
     * Offered only as {media_date,dateformat,dd.MM.yyyy HH:mm:ss}.
     */
    public static final VariableKey MEDIA_DATE = new VariableKey("media_date", DATE);

    /**
     * Offered as {media_genre}.
     */
    public static final VariableKey MEDIA_GENRE = new VariableKey("media_genre", STRING);

    /**
     * Offered as {media_title}.
     */
    public static final VariableKey MEDIA_TITLE = new VariableKey("media_title", STRING);

    /**
     * Declared INTEGER and offered without a date format.
     */
    public static final VariableKey MEDIA_YEAR = new VariableKey("media_year", INTEGER);

    /**
     * Offered as {media_duration}, with no getDurationString form, unlike call_duration.
     */
    public static final VariableKey MEDIA_DURATION = new VariableKey("media_duration", INTEGER);

    /**
     * Offered as {media_num_tracks}.
     */
    public static final VariableKey MEDIA_NUM_TRACKS = new VariableKey("media_num_tracks", INTEGER);

    /**
     * Offered as {media_writer}.
     */
    public static final VariableKey MEDIA_WRITER = new VariableKey("media_writer", STRING);

    /**
     * Offered as {media_mimetype}. The plain "mimetype" key further down is a separate name.
     */
    public static final VariableKey MEDIA_MIMETYPE = new VariableKey("media_mimetype", STRING);

    /**
     * Offered as {media_albumartist}.
     */
    public static final VariableKey MEDIA_ALBUMARTIST = new VariableKey("media_albumartist", STRING);

    /**
     * Offered as {media_disc_number}.
     */
    public static final VariableKey MEDIA_DISC_NUMBER = new VariableKey("media_disc_number", INTEGER);

    /**
     * Declared STRING and offered as {media_compilation}.
     */
    public static final VariableKey MEDIA_COMPILATION = new VariableKey("media_compilation", STRING);

    /**
     * Offered as {media_has_audio}.
     */
    public static final VariableKey MEDIA_HAS_AUDIO = new VariableKey("media_has_audio", BOOLEAN);

    /**
     * Offered as {media_has_video}.
     */
    public static final VariableKey MEDIA_HAS_VIDEO = new VariableKey("media_has_video", BOOLEAN);

    /**
     * Offered as {media_video_width}.
     */
    public static final VariableKey MEDIA_VIDEO_WIDTH = new VariableKey("media_video_width", INTEGER);

    /**
     * Offered as {media_video_height}.
     */
    public static final VariableKey MEDIA_VIDEO_HEIGHT = new VariableKey("media_video_height", INTEGER);

    /**
     * Offered as {media_bitrate}.
     */
    public static final VariableKey MEDIA_BITRATE = new VariableKey("media_bitrate", INTEGER);

    /**
     * Shares the LOCATION value type with the main location key but gets only the default
     * {media_location,locationformat}, not the decimal, swiss or microdegrees forms.
     */
    public static final VariableKey MEDIA_LOCATION = new VariableKey("media_location", SettingKey.ValueType.LOCATION);

    /**
     * Declared STRING and offered as {media_video_rotation}.
     */
    public static final VariableKey MEDIA_VIDEO_ROTATION = new VariableKey("media_video_rotation", STRING);

    /**
     * A BITMAP key offered as {media_album_art}.
     */
    public static final VariableKey MEDIA_ALBUM_ART = new VariableKey("media_album_art", BITMAP);

    /**
     * Offered as {input_value}.
     */
    public static final VariableKey INPUT_VALUE = new VariableKey("input_value", STRING);

    /**
     * Listed only as a leftover name.
     */
    public static final VariableKey HEART_RATE = new VariableKey("heart_rate", INTEGER);

    /**
     * Offered as {total_transmitted_bytes}, without the getByteSizeString form that total_bytes
     * gets.
     */
    public static final VariableKey TOTAL_TRANSMITTED_BYTES = new VariableKey("total_transmitted_bytes", INTEGER);

    /**
     * Offered as {total_received_bytes}.
     */
    public static final VariableKey TOTAL_RECEIVED_BYTES = new VariableKey("total_received_bytes", INTEGER);

    /**
     * Offered as {mobile_transmitted_bytes}.
     */
    public static final VariableKey MOBILE_TRANSMITTED_BYTES = new VariableKey("mobile_transmitted_bytes", INTEGER);

    /**
     * Offered as {mobile_received_bytes}.
     */
    public static final VariableKey MOBILE_RECEIVED_BYTES = new VariableKey("mobile_received_bytes", INTEGER);

    /**
     * Offered as {uid_transmitted_bytes}.
     */
    public static final VariableKey UID_TRANSMITTED_BYTES = new VariableKey("uid_transmitted_bytes", INTEGER);

    /**
     * Offered as {uid_received_bytes}.
     */
    public static final VariableKey UID_RECEIVED_BYTES = new VariableKey("uid_received_bytes", INTEGER);

    /**
     * Offered as {accel_x}.
     */
    public static final VariableKey ACCEL_X = new VariableKey("accel_x", FLOAT);

    /**
     * Offered as {accel_y}.
     */
    public static final VariableKey ACCEL_Y = new VariableKey("accel_y", FLOAT);

    /**
     * Offered as {accel_z}.
     */
    public static final VariableKey ACCEL_Z = new VariableKey("accel_z", FLOAT);

    /**
     * Offered as {device_names,listformat,comma}.
     */
    public static final VariableKey DEVICE_NAMES = new VariableKey("device_names", LIST);

    /**
     * Offered as {device_addresses,listformat,comma}.
     */
    public static final VariableKey DEVICE_ADDRESSES = new VariableKey("device_addresses", LIST);

    /**
     * Offered in three forms: time only, date only, and date with time, each through dateformat.
     */
    public static final VariableKey NEXT_ALARM = new VariableKey("next_alarm", DATE);

    /**
     * Offered as {gps_event_type}.
     */
    public static final VariableKey GPS_EVENT_TYPE = new VariableKey("gps_event_type", INTEGER);

    /**
     * Offered as {satellites,listformat,comma}.
     */
    public static final VariableKey SATELLITES = new VariableKey("satellites", LIST);

    /**
     * Offered as {time_to_first_fix}.
     */
    public static final VariableKey TIME_TO_FIRST_FIX = new VariableKey("time_to_first_fix", INTEGER);

    /**
     * Offered as {output_path}.
     */
    public static final VariableKey OUTPUT_PATH = new VariableKey("output_path", STRING);

    /**
     * Offered as {notification_number}.
     */
    public static final VariableKey NOTIFICATION_NUMBER = new VariableKey("notification_number", INTEGER);

    public static final VariableKey NOTIFICATION_VIBRATE_DEFAULT = new VariableKey("notification_vibrate_default", BOOLEAN);

    /**
     * Offered as {notification_vibrate_pattern,listformat,comma}.
     */
    public static final VariableKey NOTIFICATION_VIBRATE_PATTERN = new VariableKey("notification_vibrate_pattern", LIST);

    /**
     * Offered as {notification_sound_default}.
     */
    public static final VariableKey NOTIFICATION_SOUND_DEFAULT = new VariableKey("notification_sound_default", BOOLEAN);

    /**
     * Offered as {notification_sound_uri}.
     */
    public static final VariableKey NOTIFICATION_SOUND_URI = new VariableKey("notification_sound_uri", STRING);

    /**
     * Offered as {notification_people,listformat,comma}.
     */
    public static final VariableKey NOTIFICATION_PEOPLE = new VariableKey("notification_people", LIST);

    /**
     * Offered as {notification_info_text}.
     */
    public static final VariableKey NOTIFICATION_INFO_TEXT = new VariableKey("notification_info_text", STRING);

    /**
     * Offered as {notification_sub_text}.
     */
    public static final VariableKey NOTIFICATION_SUB_TEXT = new VariableKey("notification_sub_text", STRING);

    /**
     * Offered as {notification_summary_text}.
     */
    public static final VariableKey NOTIFICATION_SUMMARY_TEXT = new VariableKey("notification_summary_text", STRING);

    /**
     * Offered as {notification_progress}.
     */
    public static final VariableKey NOTIFICATION_PROGRESS = new VariableKey("notification_progress", INTEGER);

    /**
     * Offered as {notification_progress_max}.
     */
    public static final VariableKey NOTIFICATION_PROGRESS_MAX = new VariableKey("notification_progress_max", INTEGER);

    /**
     * Offered as {notification_progress_indeterminate}.
     */
    public static final VariableKey NOTIFICATION_PROGRESS_INDETERMINATE = new VariableKey("notification_progress_indeterminate", BOOLEAN);

    /**
     * Offered as {notification_text_lines,listformat,comma}.
     */
    public static final VariableKey NOTIFICATION_TEXT_LINES = new VariableKey("notification_text_lines", LIST);

    /**
     * Offered as {notification_background_image_uri}.
     */
    public static final VariableKey NOTIFICATION_BACKGROUND_IMAGE_URI = new VariableKey("notification_background_image_uri", STRING);

    /**
     * Offered as {notification_category}.
     */
    public static final VariableKey NOTIFICATION_CATEGORY = new VariableKey("notification_category", STRING);

    /**
     * Offered as {notification_accent_color} as a raw integer, with no number format.
     */
    public static final VariableKey NOTIFICATION_ACCENT_COLOR = new VariableKey("notification_accent_color", INTEGER);

    /**
     * Offered as {profile_name}.
     */
    public static final VariableKey PROFILE_NAME = new VariableKey("profile_name", STRING);

    /**
     * Offered as {lock_code}.
     */
    public static final VariableKey LOCK_CODE = new VariableKey("lock_code", STRING);

    /**
     * Listed only as a leftover name.
     */
    public static final VariableKey NOTE = new VariableKey("note", STRING);

    /**
     * Listed only as a leftover name.
     */
    public static final VariableKey MAGNETIC_FIELD_STRENGTH = new VariableKey("magnetic_field_strength", FLOAT);

    /**
     * Declared STRING and offered as {node_id}. The key wear_node_id further down is INTEGER and
     * is not in the fixed sequence.
     */
    public static final VariableKey NODE_ID = new VariableKey("node_id", STRING);

    /**
     * Offered as {node_name}.
     */
    public static final VariableKey NODE_NAME = new VariableKey("node_name", STRING);

    /**
     * This key and the projects and tasks LIST keys below are listed only as leftover names.
     */
    public static final VariableKey DOMAINS = new VariableKey("domains", LIST);

    /**
     * Listed only as a leftover name.
     */
    public static final VariableKey PROJECTS = new VariableKey("projects", LIST);

    /**
     * Listed only as a leftover name.
     */
    public static final VariableKey TASKS = new VariableKey("tasks", LIST);

    /**
     * Offered as {battery_charge_counter}.
     */
    public static final VariableKey BATTERY_CHARGE_COUNTER = new VariableKey("battery_charge_counter", INTEGER);

    /**
     * Offered as {battery_current_now}.
     */
    public static final VariableKey BATTERY_CURRENT_NOW = new VariableKey("battery_current_now", INTEGER);

    /**
     * Offered as {battery_current_average}.
     */
    public static final VariableKey BATTERY_CURRENT_AVERAGE = new VariableKey("battery_current_average", INTEGER);

    /**
     * Offered as {battery_energy_counter}.
     */
    public static final VariableKey BATTERY_ENERGY_COUNTER = new VariableKey("battery_energy_counter", INTEGER);

    /**
     * Offered as {gesture}.
     */
    public static final VariableKey GESTURE = new VariableKey("gesture", STRING);

    /**
     * Offered as {previous_sim_state}.
     */
    public static final VariableKey PREVIOUS_SIM_STATE = new VariableKey("previous_sim_state", INTEGER);

    /**
     * A MAP key offered as {image_metadata,jsonformat}.
     */
    public static final VariableKey IMAGE_METADATA = new VariableKey("image_metadata", MAP);

    /**
     * A BITMAP key listed only as a leftover name.
     */
    public static final VariableKey THUMBNAIL_IMAGE = new VariableKey("thumbnail_image", BITMAP);

    /**
     * Offered as {sms_delivery_report_status}.
     */
    public static final VariableKey SMS_DELIVERY_REPORT_STATUS = new VariableKey("sms_delivery_report_status", INTEGER);

    /**
     * Offered as {mimetype}.
     */
    public static final VariableKey MIMETYPE = new VariableKey("mimetype", STRING);

    /**
     * Offered as {stream_uri}.
     */
    public static final VariableKey STREAM_URI = new VariableKey("stream_uri", STRING);

    /**
     * Offered as {html_text}.
     */
    public static final VariableKey HTML_TEXT = new VariableKey("html_text", STRING);

    /**
     * A LIST key offered as {email,listformat,comma}.
     */
    public static final VariableKey EMAIL = new VariableKey("email", LIST);

    /**
     * Offered as {cc,listformat,comma}.
     */
    public static final VariableKey CC = new VariableKey("cc", LIST);

    /**
     * Offered as {bcc,listformat,comma}.
     */
    public static final VariableKey BCC = new VariableKey("bcc", LIST);

    /**
     * Offered as {subject}.
     */
    public static final VariableKey SUBJECT = new VariableKey("subject", STRING);

    /**
     * Offered as {remote_host}.
     */
    public static final VariableKey REMOTE_HOST = new VariableKey("remote_host", STRING);

    /**
     * Offered as {remote_port}.
     */
    public static final VariableKey REMOTE_PORT = new VariableKey("remote_port", INTEGER);

    /**
     * A LIST key offered as a plain {notifications}, without a listformat suffix.
     */
    public static final VariableKey NOTIFICATIONS = new VariableKey("notifications", LIST);

    /**
     * Offered as {wearable_actions,listformat,comma}.
     */
    public static final VariableKey WEARABLE_ACTIONS = new VariableKey("wearable_actions", LIST);

    /**
     * Offered as {texts,listformat,comma}.
     */
    public static final VariableKey TEXTS = new VariableKey("texts", LIST);

    /**
     * Offered as {stream_uris,listformat,comma}.
     */
    public static final VariableKey STREAM_URIS = new VariableKey("stream_uris", LIST);

    /**
     * Offered as {html_texts,listformat,comma}.
     */
    public static final VariableKey HTML_TEXTS = new VariableKey("html_texts", LIST);

    /**
     * A LIST key offered as a plain {detected_activities}.
     */
    public static final VariableKey DETECTED_ACTIVITIES = new VariableKey("detected_activities", LIST);

    /**
     * A MAP key offered as {package_info,jsonformat}.
     */
    public static final VariableKey PACKAGE_INFO = new VariableKey("package_info", MAP);

    /**
     * Offered as {playback_state}.
     */
    public static final VariableKey PLAYBACK_STATE = new VariableKey("playback_state", INTEGER);

    /**
     * Offered as {subtitle}.
     */
    public static final VariableKey SUBTITLE = new VariableKey("subtitle", STRING);

    /**
     * A BITMAP key offered as {icon}.
     */
    public static final VariableKey ICON = new VariableKey("icon", BITMAP);

    /**
     * Offered as {icon_uri}.
     */
    public static final VariableKey ICON_URI = new VariableKey("icon_uri", STRING);

    /**
     * Offered as {playback_position}.
     */
    public static final VariableKey PLAYBACK_POSITION = new VariableKey("playback_position", INTEGER);

    /**
     * Offered as {content_uri}.
     */
    public static final VariableKey CONTENT_URI = new VariableKey("content_uri", STRING);

    /**
     * Offered as {notification_is_group_summary}.
     */
    public static final VariableKey NOTIFICATION_IS_GROUP_SUMMARY = new VariableKey("notification_is_group_summary", BOOLEAN);

    /**
     * Offered as {notification_group}.
     */
    public static final VariableKey NOTIFICATION_GROUP = new VariableKey("notification_group", STRING);

    /**
     * Listed only as a leftover name.
     */
    public static final VariableKey NOTIFICATION_ACTION_NAMES = new VariableKey("notification_action_names", LIST);

    /**
     * Listed only as a leftover name.
     */
    public static final VariableKey NOTIFICATION_SHOW_CHRONOMETER = new VariableKey("notification_show_chronometer", BOOLEAN);

    /**
     * An OBJECT key listed only as a leftover name.
     */
    public static final VariableKey NOTIFICATION_MEDIA_SESSION = new VariableKey("notification_media_session", OBJECT);

    /**
     * This key and the other process_* keys below are outside the fixed sequence, while the short
     * pid, lru, uid and importance keys are inside it.
     */
    public static final VariableKey PROCESS_PID = new VariableKey("process_pid", INTEGER);

    /**
     * Listed only as a leftover name.
     */
    public static final VariableKey PROCESS_LRU = new VariableKey("process_lru", INTEGER);

    /**
     * Listed only as a leftover name.
     */
    public static final VariableKey PROCESS_UID = new VariableKey("process_uid", INTEGER);

    /**
     * Listed only as a leftover name.
     */
    public static final VariableKey PROCESS_IMPORTANCE = new VariableKey("process_importance", INTEGER);

    /**
     * Offered as {keyboard_type}.
     */
    public static final VariableKey KEYBOARD_TYPE = new VariableKey("keyboard_type", INTEGER);

    /**
     * Offered as {sound_position}. Its companion sound_duration has no fixed placeholder.
     */
    public static final VariableKey SOUND_POSITION = new VariableKey("sound_position", INTEGER);

    /**
     * Listed only as a leftover name.
     */
    public static final VariableKey SOUND_DURATION = new VariableKey("sound_duration", INTEGER);

    /**
     * Offered as {lte_dbm}. The key signal_lte_dbm further down is separate and has no fixed
     * placeholder.
     */
    public static final VariableKey LTE_DBM = new VariableKey("lte_dbm", INTEGER);

    /**
     * A MAP key offered as {contact_info,jsonformat}.
     */
    public static final VariableKey CONTACT_INFO = new VariableKey("contact_info", MAP);

    /**
     * Offered as {contact_list,listformat,comma}.
     */
    public static final VariableKey CONTACT_LIST = new VariableKey("contact_list", LIST);

    /**
     * Offered as {wallpaper_path}.
     */
    public static final VariableKey WALLPAPER_PATH = new VariableKey("wallpaper_path", STRING);

    /**
     * Offered as {widget_x_offset}.
     */
    public static final VariableKey WIDGET_X_OFFSET = new VariableKey("widget_x_offset", FLOAT);

    /**
     * Offered as {widget_y_offset}.
     */
    public static final VariableKey WIDGET_Y_OFFSET = new VariableKey("widget_y_offset", FLOAT);

    /**
     * Offered as {transmitted_bytes}.
     */
    public static final VariableKey TRANSMITTED_BYTES = new VariableKey("transmitted_bytes", INTEGER);

    /**
     * Offered as {received_bytes}.
     */
    public static final VariableKey RECEIVED_BYTES = new VariableKey("received_bytes", INTEGER);

    /**
     * Offered both as {total_bytes} and as {getByteSizeString(total_bytes)}. In plain mode the two
     * collapse to one name.
     */
    public static final VariableKey TOTAL_BYTES = new VariableKey("total_bytes", INTEGER);

    /**
     * A MAP key offered as {http_headers,jsonformat}.
     */
    public static final VariableKey HTTP_HEADERS = new VariableKey("http_headers", MAP);

    /**
     * Offered as {http_params,jsonformat}.
     */
    public static final VariableKey HTTP_PARAMS = new VariableKey("http_params", MAP);

    /**
     * Offered as {http_files,jsonformat}.
     */
    public static final VariableKey HTTP_FILES = new VariableKey("http_files", MAP);

    /**
     * Offered as {volume}. Not to be confused with the global_volume_* keys, which live in the
     * shared store because of their prefix.
     */
    public static final VariableKey VOLUME = new VariableKey("volume", INTEGER);

    /**
     * Offered as {old_volume}.
     */
    public static final VariableKey OLD_VOLUME = new VariableKey("old_volume", INTEGER);

    /**
     * Offered as {ussd_response}.
     */
    public static final VariableKey USSD_RESPONSE = new VariableKey("ussd_response", STRING);

    /**
     * Offered as {ussd_failure_code}.
     */
    public static final VariableKey USSD_FAILURE_CODE = new VariableKey("ussd_failure_code", INTEGER);

    /**
     * Offered as {file_path}. The key file_name below has no fixed placeholder.
     */
    public static final VariableKey FILE_PATH = new VariableKey("file_path", STRING);

    /**
     * A LIST key offered as {cells,jsonformat} rather than with listformat. It is the last entry
     * of the fixed sequence.
     */
    public static final VariableKey CELLS = new VariableKey("cells", LIST);

    /**
     * Listed only as a leftover name.
     */
    public static final VariableKey EQUAL_PIXEL_COUNT = new VariableKey("equal_pixel_count", INTEGER);

    /**
     * Listed only as a leftover name.
     */
    public static final VariableKey DIFFERENT_PIXEL_COUNT = new VariableKey("different_pixel_count", INTEGER);

    /**
     * Listed only as a leftover name.
     */
    public static final VariableKey FILE_NAME = new VariableKey("file_name", STRING);

    /**
     * This key and the contact_lookup_key and contact_number* keys below are outside the fixed
     * sequence, unlike the contact name, company and similar keys near the top.
     */
    public static final VariableKey CONTACT_ID = new VariableKey("contact_id", INTEGER);

    /**
     * Listed only as a leftover name.
     */
    public static final VariableKey CONTACT_LOOKUP_KEY = new VariableKey("contact_lookup_key", STRING);

    /**
     * Listed only as a leftover name.
     */
    public static final VariableKey CONTACT_NUMBER = new VariableKey("contact_number", STRING);

    /**
     * Listed only as a leftover name.
     */
    public static final VariableKey CONTACT_NUMBER_TYPE = new VariableKey("contact_number_type", INTEGER);

    /**
     * Listed only as a leftover name.
     */
    public static final VariableKey CONTACT_NUMBER_LABEL = new VariableKey("contact_number_label", STRING);

    /**
     * Listed only as a leftover name.
     */
    public static final VariableKey EVENT_ACCOUNT_NAME = new VariableKey("event_account_name", STRING);


    /**
     * Listed only as a leftover name.
     */
    public static final VariableKey MATCHED_LINE = new VariableKey("matched_line", STRING);

    /**
     * Listed only as a leftover name.
     */
    public static final VariableKey MATCHED_STREAM = new VariableKey("matched_stream", STRING);
    /**
     * Listed only as a leftover name. The key wear_node_id further down is separate.
     */
    public static final VariableKey WEAR_NODE = new VariableKey("wear_node", STRING);

    /**
     * A LIST key listed only as a leftover name.
     */
    public static final VariableKey BLUETOOTH_DEVICE_ADDRESSES = new VariableKey("bluetooth_device_addresses", LIST);

    /**
     * A LIST key listed only as a leftover name.
     */
    public static final VariableKey BLUETOOTH_DEVICE_NAMES = new VariableKey("bluetooth_device_names", LIST);

    /**
     * Listed only as a leftover name, unlike azimuth, pitch and roll, which have fixed
     * placeholders.
     */
    public static final VariableKey ORIENTATION_X = new VariableKey("orientation_x", FLOAT);

    /**
     * Listed only as a leftover name.
     */
    public static final VariableKey ORIENTATION_Y = new VariableKey("orientation_y", FLOAT);

    /**
     * Listed only as a leftover name.
     */
    public static final VariableKey ORIENTATION_Z = new VariableKey("orientation_z", FLOAT);





    /**
     * From here to the end of the constants, no key is in the fixed placeholder sequence, so each
     * is listed only as a leftover name passed by the caller.
     */
    public static final VariableKey TASK_INDEX = new VariableKey("task_index", INTEGER);

    /**
     * Listed only as a leftover name. It is a separate name from base_activity.
     */
    public static final VariableKey BASE_ACTIVITY_CLASS_NAME = new VariableKey("base_activity_class_name", STRING);

    /**
     * Listed only as a leftover name. It is a separate name from top_activity.
     */
    public static final VariableKey TOP_ACTIVITY_CLASS_NAME = new VariableKey("top_activity_class_name", STRING);

    /**
     * Listed only as a leftover name.
     */
    public static final VariableKey TASK_ID = new VariableKey("task_id", INTEGER);

    /**
     * Listed only as a leftover name.
     */
    public static final VariableKey STORAGE_AVAILABLE_BLOCKS = new VariableKey("storage_available_blocks", INTEGER);

    /**
     * Listed only as a leftover name.
     */
    public static final VariableKey STORAGE_FREE_BLOCKS = new VariableKey("storage_free_blocks", INTEGER);

    /**
     * Listed only as a leftover name.
     */
    public static final VariableKey STORAGE_BLOCK_SIZE = new VariableKey("storage_block_size", INTEGER);

    /**
     * Listed only as a leftover name.
     */
    public static final VariableKey STORAGE_AVAILABLE_SIZE = new VariableKey("storage_available_size", INTEGER);

    /**
     * Listed only as a leftover name.
     */
    public static final VariableKey STORAGE_USED_SIZE = new VariableKey("storage_used_size", INTEGER);

    /**
     * Listed only as a leftover name.
     */
    public static final VariableKey FLOW_EXECUTION_COUNT = new VariableKey("flow_execution_count", INTEGER);

    /**
     * Listed only as a leftover name.
     */
    public static final VariableKey NOTIFICATION_TITLE_BIG = new VariableKey("notification_title_big", STRING);



    /**
     * Listed only as a leftover name.
     */
    public static final VariableKey NOTIFICATION_COUNT = new VariableKey("notification_count", INTEGER);

    /**
     * Declared STRING and listed only as a leftover name.
     */
    public static final VariableKey CDMA_CELL = new VariableKey("cdma_cell", STRING);

    /**
     * Listed only as a leftover name.
     */
    public static final VariableKey CDMA_BASE_STATION_ID = new VariableKey("cdma_base_station_id", INTEGER);

    /**
     * Listed only as a leftover name.
     */
    public static final VariableKey CDMA_NETWORK_ID = new VariableKey("cdma_network_id", INTEGER);

    /**
     * Listed only as a leftover name.
     */
    public static final VariableKey CDMA_SYSTEM_ID = new VariableKey("cdma_system_id", INTEGER);

    /**
     * Listed only as a leftover name.
     */
    public static final VariableKey CDMA_LATITUDE = new VariableKey("cdma_latitude", INTEGER);

    /**
     * Listed only as a leftover name.
     */
    public static final VariableKey CDMA_LONGITUDE = new VariableKey("cdma_longitude", INTEGER);

    /**
     * Listed only as a leftover name.
     */
    public static final VariableKey PHONE_CELL_LAC = new VariableKey("phone_cell_lac", INTEGER);

    /**
     * Listed only as a leftover name.
     */
    public static final VariableKey PHONE_CELL_CID = new VariableKey("phone_cell_cid", INTEGER);

    /**
     * Listed only as a leftover name.
     */
    public static final VariableKey PHONE_SERVICE_ROAMING = new VariableKey("phone_service_roaming", BOOLEAN);

    /**
     * Listed only as a leftover name.
     */
    public static final VariableKey SIGNAL_IS_GSM = new VariableKey("signal_is_gsm", BOOLEAN);

    /**
     * Listed only as a leftover name.
     */
    public static final VariableKey SIGNAL_GSM_BIT_ERROR_RATE = new VariableKey("signal_gsm_bit_error_rate", INTEGER);

    /**
     * Listed only as a leftover name.
     */
    public static final VariableKey SIGNAL_EVDO_DBM = new VariableKey("signal_evdo_dbm", INTEGER);

    /**
     * Listed only as a leftover name.
     */
    public static final VariableKey SIGNAL_EVDO_ECIO = new VariableKey("signal_evdo_ecio", INTEGER);

    /**
     * Listed only as a leftover name.
     */
    public static final VariableKey SIGNAL_EVDO_SNR = new VariableKey("signal_evdo_snr", INTEGER);

    /**
     * Listed only as a leftover name.
     */
    public static final VariableKey SIGNAL_LTE_DBM = new VariableKey("signal_lte_dbm", INTEGER);

    /**
     * Listed only as a leftover name.
     */
    public static final VariableKey SERVICE_LABEL = new VariableKey("service_label", STRING);

    /**
     * Declared INTEGER and listed only as a leftover name.
     */
    public static final VariableKey WEAR_NODE_ID = new VariableKey("wear_node_id", INTEGER);

    /**
     * Listed only as a leftover name.
     */
    public static final VariableKey WEAR_NODE_NAME = new VariableKey("wear_node_name", STRING);

    /**
     * A LIST key listed only as a leftover name.
     */
    public static final VariableKey AVAILABLE_SSIDS = new VariableKey("available_ssids", LIST);

    /**
     * Listed only as a leftover name.
     */
    public static final VariableKey WIFI_SIGNAL_LEVEL = new VariableKey("wifi_signal_level", INTEGER);

    /**
     * Listed only as a leftover name.
     */
    public static final VariableKey CONFIRMATION_DIALOG = new VariableKey("confirmation_dialog", BOOLEAN);

    /**
     * Listed only as a leftover name.
     */
    public static final VariableKey GLEEO_RECORDING_DETAILS = new VariableKey("gleeo_recording_details", STRING);



    /**
     * Listed only as a leftover name.
     */
    public static final VariableKey PHONE_CELL_PSC = new VariableKey("phone_cell_psc", INTEGER);

    /**
     * Listed only as a leftover name.
     */
    public static final VariableKey BATTERY_CAPACITY = new VariableKey("battery_capacity", INTEGER);

    /**
     * Holds the names "stdout" and "stderr". formatVariables passes their values to
     * LogFormatter.truncate with a limit of 20 instead of the 100 used for every other key. It is
     * static and never modified after class setup.
     */
    private static final HashSet<String> LOG_TRUNCATED_KEYS = new HashSet<String>(Arrays.asList(STDOUT.getKey(), STDERR.getKey()));

    /**
     * Shared by this instance and every copy made with the copy constructor. It receives every
     * read that misses the local map and every write or removal whose key starts with "global_".
     */
    private final VariableStore globalStore;

    /**
     * Values for this instance only. A key present here, even when mapped to null, hides the
     * store's value for that key in get. Access is guarded by this instance's monitor.
     */
    private final HashMap<String, Object> localMap;

    /**
     * Takes the names of the given keys and delegates to buildPlaceholders with the same plain and
     * onlyPresent flags, so callers holding key objects need not build the name set themselves.
     */
    public static TreeSet<String> collectPlaceholders(boolean plain, Set<? extends SettingKey> variableKeys, boolean onlyPresent) {
        // Keys are reduced to their names, so two keys with the same name, such as VALUE and
        // VALUE_LIST on "value", end up as one entry.
        HashSet<String> variableNames = new HashSet<String>();
        for (SettingKey k : variableKeys) {
            variableNames.add(k.getKey());
        }
        // The temporary name set is handed over, and its contents are only read, never changed, by
        // buildPlaceholders.
        return buildPlaceholders(plain, variableNames, onlyPresent);
    }

    /**
     * Builds a sorted set of suggested placeholders. In plain mode each entry is the bare variable
     * name, otherwise it is the braced form with its format suffix. With onlyPresent true, only
     * names in variableNames are kept. For example, names {"triggertime","foo"} with onlyPresent
     * true and plain false give the five {triggertime,dateformat,…} entries plus {foo}, and with
     * plain true they give triggertime and foo. Global keys of the action manager service are
     * added on top in every case.
     */
    public static TreeSet<String> buildPlaceholders(boolean plain, final HashSet<String> variableNames, boolean onlyPresent) {
        // The copy starts with all given names. Each emitting addPlaceholder call removes its
        // name, so after the fixed sequence only names without a predefined placeholder remain.
        // The caller's set is never modified.
        HashSet<String> restNames = new HashSet<String>(variableNames);
        // A TreeSet sorts the output and drops repeats. In plain mode the five triggertime formats
        // collapse to the single entry triggertime, and repeated calls such as the second
        // recording_project_title line add nothing new.
        TreeSet<String> result = new TreeSet<String>();
        // Each call adds its placeholder when onlyPresent is false or the name is in
        // variableNames. Several calls may share a name to offer different formats, as these five
        // date patterns do.
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, TRIGGERTIME.getKey(), "{" + TRIGGERTIME.getKey() + ",dateformat,HH:mm:ss}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, TRIGGERTIME.getKey(), "{" + TRIGGERTIME.getKey() + ",dateformat,dd.MM.yyyy}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, TRIGGERTIME.getKey(), "{" + TRIGGERTIME.getKey() + ",dateformat,dd.MM.yyyy HH:mm:ss}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, TRIGGERTIME.getKey(), "{" + TRIGGERTIME.getKey() + ",dateformat,yyyyMMdd_HHmmss}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, TRIGGERTIME.getKey(), "{" + TRIGGERTIME.getKey() + ",dateformat,yyyyMMdd}");
        // Flow name and trigger, set locally by the Trigger2 constructor below, are both offered
        // as plain placeholders.
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, FLOW_NAME.getKey(), "{" + FLOW_NAME.getKey() + "}");
        // Four formats are offered for the location key: the default locationformat and the
        // decimal, swiss and microdegrees variants.
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, LOCATION.getKey(), "{" + LOCATION.getKey() + ",locationformat}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, LOCATION.getKey(), "{" + LOCATION.getKey() + ",locationformat,decimal}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, LOCATION.getKey(), "{" + LOCATION.getKey() + ",locationformat,swiss}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, LOCATION.getKey(), "{" + LOCATION.getKey() + ",locationformat,microdegrees}");
        // The recording_* entries here are repeated further down. Only recording_start differs,
        // gaining a plain {recording_start} beside the HH:mm:ss form given here.
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, RECORDING.getKey(), "{" + RECORDING.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, RECORDING_DOMAIN_NAME.getKey(), "{" + RECORDING_DOMAIN_NAME.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, RECORDING_PROJECT_TITLE.getKey(), "{" + RECORDING_PROJECT_TITLE.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, RECORDING_TASK_NAME.getKey(), "{" + RECORDING_TASK_NAME.getKey() + "}");
        // Recording start is offered here with the HH:mm:ss format, and further down without a
        // format.
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, RECORDING_START.getKey(), "{" + RECORDING_START.getKey() + ",dateformat,HH:mm:ss}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, EXPORT_START_TIME.getKey(), "{" + EXPORT_START_TIME.getKey() + ",dateformat,yyyyMMdd_HHmmss}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, EXPORT_END_TIME.getKey(), "{" + EXPORT_END_TIME.getKey() + ",dateformat,yyyyMMdd_HHmmss}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, EXPORT_PATH.getKey(), "{" + EXPORT_PATH.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, LOCATION_NAME.getKey(), "{" + LOCATION_NAME.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, SMS_SENDER.getKey(), "{" + SMS_SENDER.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, SMS_RECEIVER.getKey(), "{" + SMS_RECEIVER.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, SMS_TEXT.getKey(), "{" + SMS_TEXT.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, CALLED_NUMBER.getKey(), "{" + CALLED_NUMBER.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, CONTACT_NAME.getKey(), "{" + CONTACT_NAME.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, CONTACT_COMPANY.getKey(), "{" + CONTACT_COMPANY.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, CONTACT_TITLE.getKey(), "{" + CONTACT_TITLE.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, CONTACT_NOTE.getKey(), "{" + CONTACT_NOTE.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, CONTACT_NICKNAME.getKey(), "{" + CONTACT_NICKNAME.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, CONTACT_EMAIL.getKey(), "{" + CONTACT_EMAIL.getKey() + "}");
        // List keys are mostly offered with listformat,comma so the suggestion joins the items
        // with commas.
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, CONTACT_GROUPS.getKey(), "{" + CONTACT_GROUPS.getKey() + ",listformat,comma}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, INCOMING_NUMBER.getKey(), "{" + INCOMING_NUMBER.getKey() + "}");
        // Files gets both the bare listformat and the comma variant, so two entries appear for one
        // name.
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, FILES.getKey(), "{" + FILES.getKey() + ",listformat}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, FILES.getKey(), "{" + FILES.getKey() + ",listformat,comma}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, BATTERY_LEVEL.getKey(), "{" + BATTERY_LEVEL.getKey() + "}");
        // Battery percentages and several integer battery values use numberformat,0.
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, BATTERY_PERCENTAGE.getKey(), "{" + BATTERY_PERCENTAGE.getKey() + ",numberformat,0}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, BATTERY_LAST_PERCENTAGE.getKey(), "{" + BATTERY_LAST_PERCENTAGE.getKey() + ",numberformat,0}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, BATTERY_PLUGGED.getKey(), "{" + BATTERY_PLUGGED.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, BATTERY_PRESENT.getKey(), "{" + BATTERY_PRESENT.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, BATTERY_SCALE.getKey(), "{" + BATTERY_SCALE.getKey() + ",numberformat,0}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, BATTERY_STATUS.getKey(), "{" + BATTERY_STATUS.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, BATTERY_TECHNOLOGY.getKey(), "{" + BATTERY_TECHNOLOGY.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, BATTERY_TEMPERATURE.getKey(), "{" + BATTERY_TEMPERATURE.getKey() + ",numberformat,0}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, BATTERY_VOLTAGE.getKey(), "{" + BATTERY_VOLTAGE.getKey() + ",numberformat,0}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, BATTERY_HEALTH.getKey(), "{" + BATTERY_HEALTH.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, PATH.getKey(), "{" + PATH.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, READ_ONLY.getKey(), "{" + READ_ONLY.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, BSSID.getKey(), "{" + BSSID.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, SSID.getKey(), "{" + SSID.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, CAPABILITIES.getKey(), "{" + CAPABILITIES.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, FREQUENCY.getKey(), "{" + FREQUENCY.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, LEVEL.getKey(), "{" + LEVEL.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, RSSI.getKey(), "{" + RSSI.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, ACCESS_POINTS.getKey(), "{" + ACCESS_POINTS.getKey() + ",listformat,comma}");
        // Command output keys are offered plainly here, although their logged form is cut shorter
        // through LOG_TRUNCATED_KEYS.
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, STDOUT.getKey(), "{" + STDOUT.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, STDERR.getKey(), "{" + STDERR.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, EXIT_CODE.getKey(), "{" + EXIT_CODE.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, ADDRESS.getKey(), "{" + ADDRESS.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, BLUETOOTH_CLASS.getKey(), "{" + BLUETOOTH_CLASS.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, BOND_STATE.getKey(), "{" + BOND_STATE.getKey() + "}");
        // Emits {value}, which also covers VALUE_LIST, because both keys use the name "value".
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, VALUE.getKey(), "{" + VALUE.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, OPERATION.getKey(), "{" + OPERATION.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, TRIGGER.getKey(), "{" + TRIGGER.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, DOCK_STATE.getKey(), "{" + DOCK_STATE.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, NAME.getKey(), "{" + NAME.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, LOCATION_ACCURACY.getKey(), "{" + LOCATION_ACCURACY.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, LOCATION_BEARING.getKey(), "{" + LOCATION_BEARING.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, LOCATION_ALTITUDE.getKey(), "{" + LOCATION_ALTITUDE.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, LOCATION_SPEED.getKey(), "{" + LOCATION_SPEED.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, ENTERING.getKey(), "{" + ENTERING.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, EXITING.getKey(), "{" + EXITING.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, INSIDE.getKey(), "{" + INSIDE.getKey() + "}");
        // These four recording calls repeat earlier ones. The set keeps one copy of each identical
        // placeholder, so only the plain recording_start form is new.
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, RECORDING_PROJECT_TITLE.getKey(), "{" + RECORDING_PROJECT_TITLE.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, RECORDING_DOMAIN_NAME.getKey(), "{" + RECORDING_DOMAIN_NAME.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, RECORDING_TASK_NAME.getKey(), "{" + RECORDING_TASK_NAME.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, RECORDING_START.getKey(), "{" + RECORDING_START.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, PROJECT_TITLE.getKey(), "{" + PROJECT_TITLE.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, TASK_NAME.getKey(), "{" + TASK_NAME.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, START.getKey(), "{" + START.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, END.getKey(), "{" + END.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, CALL_STATE.getKey(), "{" + CALL_STATE.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, CALL_MISSED_REJECTED.getKey(), "{" + CALL_MISSED_REJECTED.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, PACKAGE_NAME.getKey(), "{" + PACKAGE_NAME.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, HEADSET_TYPE.getKey(), "{" + HEADSET_TYPE.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, MICROPHONE.getKey(), "{" + MICROPHONE.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, RESPONSE.getKey(), "{" + RESPONSE.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, STATUS_CODE.getKey(), "{" + STATUS_CODE.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, ERROR_CODE.getKey(), "{" + ERROR_CODE.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, ERROR_MESSAGE.getKey(), "{" + ERROR_MESSAGE.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, PID.getKey(), "{" + PID.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, LRU.getKey(), "{" + LRU.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, UID.getKey(), "{" + UID.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, IMPORTANCE.getKey(), "{" + IMPORTANCE.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, ACTIVE_SINCE.getKey(), "{" + ACTIVE_SINCE.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, LAST_ACTIVITY_TIME.getKey(), "{" + LAST_ACTIVITY_TIME.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, RESTARTING.getKey(), "{" + RESTARTING.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, FOREGROUND.getKey(), "{" + FOREGROUND.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, INDEX.getKey(), "{" + INDEX.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, INDICES.getKey(), "{" + INDICES.getKey() + ",listformat,comma}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, BASE_ACTIVITY.getKey(), "{" + BASE_ACTIVITY.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, TOP_ACTIVITY.getKey(), "{" + TOP_ACTIVITY.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, ID.getKey(), "{" + ID.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, NUM_ACTIVITIES.getKey(), "{" + NUM_ACTIVITIES.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, NUM_RUNNING.getKey(), "{" + NUM_RUNNING.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, DESCRIPTION.getKey(), "{" + DESCRIPTION.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, BLUETOOTH_PREVIOUS_STATE.getKey(), "{" + BLUETOOTH_PREVIOUS_STATE.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, BLUETOOTH_STATE.getKey(), "{" + BLUETOOTH_STATE.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, EVENT_CALENDAR.getKey(), "{" + EVENT_CALENDAR.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, EVENT_TITLE.getKey(), "{" + EVENT_TITLE.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, EVENT_DESCRIPTION.getKey(), "{" + EVENT_DESCRIPTION.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, EVENT_LOCATION.getKey(), "{" + EVENT_LOCATION.getKey() + "}");
        // Calendar start and end are offered with hour and minute only.
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, EVENT_START.getKey(), "{" + EVENT_START.getKey() + ",dateformat,HH:mm}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, EVENT_END.getKey(), "{" + EVENT_END.getKey() + ",dateformat,HH:mm}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, EVENT_ALL_DAY.getKey(), "{" + EVENT_ALL_DAY.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, EVENT_AVAILABILITY.getKey(), "{" + EVENT_AVAILABILITY.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, BARCODE_TEXT.getKey(), "{" + BARCODE_TEXT.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, BARCODE_FORMAT.getKey(), "{" + BARCODE_FORMAT.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, MAPPED_VALUE.getKey(), "{" + MAPPED_VALUE.getKey() + "}");
        // The global_volume_* names start with "global_", so set routes them to the shared store.
        // They are still offered like local names here.
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, GLOBAL_VOLUME_ALARM.getKey(), "{" + GLOBAL_VOLUME_ALARM.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, GLOBAL_VOLUME_DTMF.getKey(), "{" + GLOBAL_VOLUME_DTMF.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, GLOBAL_VOLUME_MUSIC.getKey(), "{" + GLOBAL_VOLUME_MUSIC.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, GLOBAL_VOLUME_NOTIFICATION.getKey(), "{" + GLOBAL_VOLUME_NOTIFICATION.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, GLOBAL_VOLUME_RING.getKey(), "{" + GLOBAL_VOLUME_RING.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, GLOBAL_VOLUME_SYSTEM.getKey(), "{" + GLOBAL_VOLUME_SYSTEM.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, GLOBAL_VOLUME_VOICE_CALL.getKey(), "{" + GLOBAL_VOLUME_VOICE_CALL.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, SERVICE_STATE.getKey(), "{" + SERVICE_STATE.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, PREVIOUS_SERVICE_STATE.getKey(), "{" + PREVIOUS_SERVICE_STATE.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, ROAMING.getKey(), "{" + ROAMING.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, IS_GSM.getKey(), "{" + IS_GSM.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, SIGNAL_STRENGTH_LEVEL.getKey(), "{" + SIGNAL_STRENGTH_LEVEL.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, SIGNAL_STRENGTH_ASU.getKey(), "{" + SIGNAL_STRENGTH_ASU.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, GSM_SIGNAL_STRENGTH.getKey(), "{" + GSM_SIGNAL_STRENGTH.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, GSM_BIT_ERROR_RATE.getKey(), "{" + GSM_BIT_ERROR_RATE.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, CDMA_DBM.getKey(), "{" + CDMA_DBM.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, CDMA_ECIO.getKey(), "{" + CDMA_ECIO.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, EVDO_DBM.getKey(), "{" + EVDO_DBM.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, EVDO_ECIO.getKey(), "{" + EVDO_ECIO.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, EVDO_SNR.getKey(), "{" + EVDO_SNR.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, AZIMUTH.getKey(), "{" + AZIMUTH.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, PITCH.getKey(), "{" + PITCH.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, ROLL.getKey(), "{" + ROLL.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, AZIMUTH_SECTOR.getKey(), "{" + AZIMUTH_SECTOR.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, PITCH_SECTOR.getKey(), "{" + PITCH_SECTOR.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, ROLL_SECTOR.getKey(), "{" + ROLL_SECTOR.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, EVENT.getKey(), "{" + EVENT.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, REGISTERED_PATH.getKey(), "{" + REGISTERED_PATH.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, LAC.getKey(), "{" + LAC.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, CID.getKey(), "{" + CID.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, PSC.getKey(), "{" + PSC.getKey() + "}");
        // A LIST key offered without a listformat suffix.
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, NEIGHBORING_CELLS.getKey(), "{" + NEIGHBORING_CELLS.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, NOTIFICATION_TITLE.getKey(), "{" + NOTIFICATION_TITLE.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, NOTIFICATION_MESSAGE.getKey(), "{" + NOTIFICATION_MESSAGE.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, NOTIFICATION_ID.getKey(), "{" + NOTIFICATION_ID.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, AVAILABLE_BLOCKS.getKey(), "{" + AVAILABLE_BLOCKS.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, BLOCK_SIZE.getKey(), "{" + BLOCK_SIZE.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, FREE_BLOCKS.getKey(), "{" + FREE_BLOCKS.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, BLOCK_COUNT.getKey(), "{" + BLOCK_COUNT.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, AVAILABLE_SPACE.getKey(), "{" + AVAILABLE_SPACE.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, USED_SPACE.getKey(), "{" + USED_SPACE.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, NFC_TAG_IDS.getKey(), "{" + NFC_TAG_IDS.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, FILE_TEXT.getKey(), "{" + FILE_TEXT.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, PROXIMITY.getKey(), "{" + PROXIMITY.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, IMPORTED_FLOW_NAMES.getKey(), "{" + IMPORTED_FLOW_NAMES.getKey() + ",listformat,comma}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, DUPLICATE_FLOW_NAMES.getKey(), "{" + DUPLICATE_FLOW_NAMES.getKey() + ",listformat,comma}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, IMPORTED_WIDGET_NAMES.getKey(), "{" + IMPORTED_WIDGET_NAMES.getKey() + ",listformat,comma}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, DUPLICATE_WIDGET_NAMES.getKey(), "{" + DUPLICATE_WIDGET_NAMES.getKey() + ",listformat,comma}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, CONNECTED.getKey(), "{" + CONNECTED.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, DISCONNECTED.getKey(), "{" + DISCONNECTED.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, PREVIOUS_WIFI_STATE.getKey(), "{" + PREVIOUS_WIFI_STATE.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, WIFI_STATE.getKey(), "{" + WIFI_STATE.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, LIGHT_LEVEL.getKey(), "{" + LIGHT_LEVEL.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, TITLE.getKey(), "{" + TITLE.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, CONTENT_TITLE.getKey(), "{" + CONTENT_TITLE.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, CONTENT_TITLE_BIG.getKey(), "{" + CONTENT_TITLE_BIG.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, REPLACING.getKey(), "{" + REPLACING.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, CHANGED_COMPONENT_NAME_LIST.getKey(), "{" + CHANGED_COMPONENT_NAME_LIST.getKey() + ",listformat,comma}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, DONT_KILL_APP.getKey(), "{" + DONT_KILL_APP.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, DATA_REMOVED.getKey(), "{" + DATA_REMOVED.getKey() + "}");
        // Repeats the earlier notification_message call, and the set ignores the duplicate.
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, NOTIFICATION_MESSAGE.getKey(), "{" + NOTIFICATION_MESSAGE.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, NOTIFICATION_CHANNEL_ID.getKey(), "{" + NOTIFICATION_CHANNEL_ID.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, NOTIFICATION_TEXT.getKey(), "{" + NOTIFICATION_TEXT.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, NOTIFICATION_TEXT_BIG.getKey(), "{" + NOTIFICATION_TEXT_BIG.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, NOTIFICATION_LARGE_ICON.getKey(), "{" + NOTIFICATION_LARGE_ICON.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, NOTIFICATION_VISIBILITY.getKey(), "{" + NOTIFICATION_VISIBILITY.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, NOTIFICATION_PRIORITY.getKey(), "{" + NOTIFICATION_PRIORITY.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, NOTIFICATION_ONGOING.getKey(), "{" + NOTIFICATION_ONGOING.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, NOTIFICATION_FOREGROUND_SERVICE.getKey(), "{" + NOTIFICATION_FOREGROUND_SERVICE.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, NOTIFICATION_LOCAL_ONLY.getKey(), "{" + NOTIFICATION_LOCAL_ONLY.getKey() + "}");
        // Notification time is offered only as HH:mm:ss.
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, NOTIFICATION_WHEN.getKey(), "{" + NOTIFICATION_WHEN.getKey() + ",dateformat,HH:mm:ss}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, NOTIFICATION_TICKER_TEXT.getKey(), "{" + NOTIFICATION_TICKER_TEXT.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, COUNT.getKey(), "{" + COUNT.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, OLD_COUNT.getKey(), "{" + OLD_COUNT.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, NETWORK_TYPE.getKey(), "{" + NETWORK_TYPE.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, NETWORK_TYPE_NAME.getKey(), "{" + NETWORK_TYPE_NAME.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, NETWORK_SUBTYPE.getKey(), "{" + NETWORK_SUBTYPE.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, NETWORK_SUBTYPE_NAME.getKey(), "{" + NETWORK_SUBTYPE_NAME.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, NETWORK_STATE.getKey(), "{" + NETWORK_STATE.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, NETWORK_DETAILED_STATE.getKey(), "{" + NETWORK_DETAILED_STATE.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, NETWORK_EXTRA_INFO.getKey(), "{" + NETWORK_EXTRA_INFO.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, NETWORK_REASON.getKey(), "{" + NETWORK_REASON.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, CONDITION.getKey(), "{" + CONDITION.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, CLIP_DATA.getKey(), "{" + CLIP_DATA.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, DEVICE_ID.getKey(), "{" + DEVICE_ID.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, DEVICE_SOFTWARE_VERSION.getKey(), "{" + DEVICE_SOFTWARE_VERSION.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, LINE1_NUMBER.getKey(), "{" + LINE1_NUMBER.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, NETWORK_COUNTRY_ISO.getKey(), "{" + NETWORK_COUNTRY_ISO.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, NETWORK_OPERATOR.getKey(), "{" + NETWORK_OPERATOR.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, NETWORK_OPERATOR_NAME.getKey(), "{" + NETWORK_OPERATOR_NAME.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, PHONE_TYPE.getKey(), "{" + PHONE_TYPE.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, SIM_STATE.getKey(), "{" + SIM_STATE.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, SIM_COUNTRY_ISO.getKey(), "{" + SIM_COUNTRY_ISO.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, SIM_OPERATOR.getKey(), "{" + SIM_OPERATOR.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, SIM_OPERATOR_NAME.getKey(), "{" + SIM_OPERATOR_NAME.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, SIM_SERIAL_NUMBER.getKey(), "{" + SIM_SERIAL_NUMBER.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, SUBSCRIBER_ID.getKey(), "{" + SUBSCRIBER_ID.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, VOICE_MAIL_ALPHA_TAG.getKey(), "{" + VOICE_MAIL_ALPHA_TAG.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, VOICE_MAIL_NUMBER.getKey(), "{" + VOICE_MAIL_NUMBER.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, LOCALE.getKey(), "{" + LOCALE.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, FLOW_EXECUTION_CONTEXTS.getKey(), "{" + FLOW_EXECUTION_CONTEXTS.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, TIMEZONE.getKey(), "{" + TIMEZONE.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, PICTURE_PATH.getKey(), "{" + PICTURE_PATH.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, CALL_NUMBER.getKey(), "{" + CALL_NUMBER.getKey() + "}");
        // Call time is offered with a time-only pattern and with a full date and time pattern.
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, CALL_TIME.getKey(), "{" + CALL_TIME.getKey() + ",dateformat,HH:mm:ss}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, CALL_TIME.getKey(), "{" + CALL_TIME.getKey() + ",dateformat,dd.MM.yyyy HH:mm:ss}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, CALL_DURATION.getKey(), "{" + CALL_DURATION.getKey() + "}");
        // An expression placeholder that multiplies call_duration by 1000 before calling
        // getDurationString. In plain mode it reduces to the bare name call_duration.
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, CALL_DURATION.getKey(), "{getDurationString(" + CALL_DURATION.getKey() + "*1000)}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, CALL_TYPE.getKey(), "{" + CALL_TYPE.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, CALL_CACHED_NAME.getKey(), "{" + CALL_CACHED_NAME.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, CALL_NEW.getKey(), "{" + CALL_NEW.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, PREVIOUS_MOBILE_NETWORK_TYPE.getKey(), "{" + PREVIOUS_MOBILE_NETWORK_TYPE.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, MOBILE_NETWORK_TYPE.getKey(), "{" + MOBILE_NETWORK_TYPE.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, INTERRUPTED.getKey(), "{" + INTERRUPTED.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, APP_NAME.getKey(), "{" + APP_NAME.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, ACTIVITY_CLASS.getKey(), "{" + ACTIVITY_CLASS.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, ACTIVITY_NAME.getKey(), "{" + ACTIVITY_NAME.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, SERVICE_NAME.getKey(), "{" + SERVICE_NAME.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, SETTING.getKey(), "{" + SETTING.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, SETTING_NAME.getKey(), "{" + SETTING_NAME.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, WIFI_TETHERING_STATE.getKey(), "{" + WIFI_TETHERING_STATE.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, PREVIOUS_WIFI_TETHERING_STATE.getKey(), "{" + PREVIOUS_WIFI_TETHERING_STATE.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, BUTTONS.getKey(), "{" + BUTTONS.getKey() + ",listformat,comma}");
        // Pressure is the only key in the list formatted with one decimal place.
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, PRESSURE.getKey(), "{" + PRESSURE.getKey() + ",numberformat,0.0}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, NFC_STATE.getKey(), "{" + NFC_STATE.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, FLOW_COUNT.getKey(), "{" + FLOW_COUNT.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, ACTIVITY_TYPE.getKey(), "{" + ACTIVITY_TYPE.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, ACTIVITY_CONFIDENCE.getKey(), "{" + ACTIVITY_CONFIDENCE.getKey() + "}");
        // Activity time gets the same two date patterns as call time.
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, ACTIVITY_TIME.getKey(), "{" + ACTIVITY_TIME.getKey() + ",dateformat,HH:mm:ss}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, ACTIVITY_TIME.getKey(), "{" + ACTIVITY_TIME.getKey() + ",dateformat,dd.MM.yyyy HH:mm:ss}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, OUTPUT.getKey(), "{" + OUTPUT.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, OUTPUT_TYPE.getKey(), "{" + OUTPUT_TYPE.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, WIDGET_NAME.getKey(), "{" + WIDGET_NAME.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, WIDGET_CELL_X.getKey(), "{" + WIDGET_CELL_X.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, WIDGET_CELL_Y.getKey(), "{" + WIDGET_CELL_Y.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, SCREEN_X.getKey(), "{" + SCREEN_X.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, SCREEN_Y.getKey(), "{" + SCREEN_Y.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, SWIPE_VELOCITY_X.getKey(), "{" + SWIPE_VELOCITY_X.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, SWIPE_VELOCITY_Y.getKey(), "{" + SWIPE_VELOCITY_Y.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, RESULT.getKey(), "{" + RESULT.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, FILE_TYPE.getKey(), "{" + FILE_TYPE.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, FILE_EXISTS.getKey(), "{" + FILE_EXISTS.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, FILE_SIZE.getKey(), "{" + FILE_SIZE.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, FILE_LAST_MODIFIED.getKey(), "{" + FILE_LAST_MODIFIED.getKey() + ",dateformat,dd.MM.yyyy HH:mm:ss}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, KEY_CODE.getKey(), "{" + KEY_CODE.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, KEY_CODE_NAME.getKey(), "{" + KEY_CODE_NAME.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, KEY_DURATION.getKey(), "{" + KEY_DURATION.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, KEY_SOURCE_DEVICE_ID.getKey(), "{" + KEY_SOURCE_DEVICE_ID.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, CONNECTED_DEVICES_ADDRESSES.getKey(), "{" + CONNECTED_DEVICES_ADDRESSES.getKey() + ",listformat,comma}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, CONNECTED_DEVICES_NAMES.getKey(), "{" + CONNECTED_DEVICES_NAMES.getKey() + ",listformat,comma}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, LANGUAGE_MODEL.getKey(), "{" + LANGUAGE_MODEL.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, PROMPT.getKey(), "{" + PROMPT.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, LANGUAGE.getKey(), "{" + LANGUAGE.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, WEB_SEARCH_ONLY.getKey(), "{" + WEB_SEARCH_ONLY.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, ORIGIN.getKey(), "{" + ORIGIN.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, TEXT.getKey(), "{" + TEXT.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, LABEL.getKey(), "{" + LABEL.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, EVENT_TYPE.getKey(), "{" + EVENT_TYPE.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, CONTENT_DESCRIPTION.getKey(), "{" + CONTENT_DESCRIPTION.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, ENABLED.getKey(), "{" + ENABLED.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, CHECKED.getKey(), "{" + CHECKED.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, FULLSCREEN.getKey(), "{" + FULLSCREEN.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, PASSWORD.getKey(), "{" + PASSWORD.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, SCROLLABLE.getKey(), "{" + SCROLLABLE.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, SOURCE_CLASS_NAME.getKey(), "{" + SOURCE_CLASS_NAME.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, SOURCE_BOUNDS.getKey(), "{" + SOURCE_BOUNDS.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, SCROLL_X.getKey(), "{" + SCROLL_X.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, SCROLL_Y.getKey(), "{" + SCROLL_Y.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, FROM_INDEX.getKey(), "{" + FROM_INDEX.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, TO_INDEX.getKey(), "{" + TO_INDEX.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, ITEM_COUNT.getKey(), "{" + ITEM_COUNT.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, CURRENT_ITEM_INDEX.getKey(), "{" + CURRENT_ITEM_INDEX.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, ADDED_COUNT.getKey(), "{" + ADDED_COUNT.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, REMOVED_COUNT.getKey(), "{" + REMOVED_COUNT.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, BEFORE_TEXT.getKey(), "{" + BEFORE_TEXT.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, STEP_COUNT.getKey(), "{" + STEP_COUNT.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, STEP_COUNT_TOTAL.getKey(), "{" + STEP_COUNT_TOTAL.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, LAST_STEP_TIME.getKey(), "{" + LAST_STEP_TIME.getKey() + ",dateformat,HH:mm:ss}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, MEDIA_CD_TRACK_NUMBER.getKey(), "{" + MEDIA_CD_TRACK_NUMBER.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, MEDIA_ALBUM.getKey(), "{" + MEDIA_ALBUM.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, MEDIA_ARTIST.getKey(), "{" + MEDIA_ARTIST.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, MEDIA_AUTHOR.getKey(), "{" + MEDIA_AUTHOR.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, MEDIA_COMPOSER.getKey(), "{" + MEDIA_COMPOSER.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, MEDIA_DATE.getKey(), "{" + MEDIA_DATE.getKey() + ",dateformat,dd.MM.yyyy HH:mm:ss}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, MEDIA_GENRE.getKey(), "{" + MEDIA_GENRE.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, MEDIA_TITLE.getKey(), "{" + MEDIA_TITLE.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, MEDIA_YEAR.getKey(), "{" + MEDIA_YEAR.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, MEDIA_DURATION.getKey(), "{" + MEDIA_DURATION.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, MEDIA_NUM_TRACKS.getKey(), "{" + MEDIA_NUM_TRACKS.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, MEDIA_WRITER.getKey(), "{" + MEDIA_WRITER.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, MEDIA_MIMETYPE.getKey(), "{" + MEDIA_MIMETYPE.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, MEDIA_ALBUMARTIST.getKey(), "{" + MEDIA_ALBUMARTIST.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, MEDIA_DISC_NUMBER.getKey(), "{" + MEDIA_DISC_NUMBER.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, MEDIA_COMPILATION.getKey(), "{" + MEDIA_COMPILATION.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, MEDIA_HAS_AUDIO.getKey(), "{" + MEDIA_HAS_AUDIO.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, MEDIA_HAS_VIDEO.getKey(), "{" + MEDIA_HAS_VIDEO.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, MEDIA_VIDEO_WIDTH.getKey(), "{" + MEDIA_VIDEO_WIDTH.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, MEDIA_VIDEO_HEIGHT.getKey(), "{" + MEDIA_VIDEO_HEIGHT.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, MEDIA_BITRATE.getKey(), "{" + MEDIA_BITRATE.getKey() + "}");
        // Media location is offered only in the default locationformat.
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, MEDIA_LOCATION.getKey(), "{" + MEDIA_LOCATION.getKey() + ",locationformat}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, MEDIA_VIDEO_ROTATION.getKey(), "{" + MEDIA_VIDEO_ROTATION.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, MEDIA_ALBUM_ART.getKey(), "{" + MEDIA_ALBUM_ART.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, INPUT_VALUE.getKey(), "{" + INPUT_VALUE.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, TOTAL_TRANSMITTED_BYTES.getKey(), "{" + TOTAL_TRANSMITTED_BYTES.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, TOTAL_RECEIVED_BYTES.getKey(), "{" + TOTAL_RECEIVED_BYTES.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, MOBILE_TRANSMITTED_BYTES.getKey(), "{" + MOBILE_TRANSMITTED_BYTES.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, MOBILE_RECEIVED_BYTES.getKey(), "{" + MOBILE_RECEIVED_BYTES.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, UID_TRANSMITTED_BYTES.getKey(), "{" + UID_TRANSMITTED_BYTES.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, UID_RECEIVED_BYTES.getKey(), "{" + UID_RECEIVED_BYTES.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, ACCEL_X.getKey(), "{" + ACCEL_X.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, ACCEL_Y.getKey(), "{" + ACCEL_Y.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, ACCEL_Z.getKey(), "{" + ACCEL_Z.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, DEVICE_NAMES.getKey(), "{" + DEVICE_NAMES.getKey() + ",listformat,comma}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, DEVICE_ADDRESSES.getKey(), "{" + DEVICE_ADDRESSES.getKey() + ",listformat,comma}");
        // Next alarm is offered in three date patterns, mirroring triggertime's first three.
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, NEXT_ALARM.getKey(), "{" + NEXT_ALARM.getKey() + ",dateformat,HH:mm:ss}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, NEXT_ALARM.getKey(), "{" + NEXT_ALARM.getKey() + ",dateformat,dd.MM.yyyy}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, NEXT_ALARM.getKey(), "{" + NEXT_ALARM.getKey() + ",dateformat,dd.MM.yyyy HH:mm:ss}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, GPS_EVENT_TYPE.getKey(), "{" + GPS_EVENT_TYPE.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, SATELLITES.getKey(), "{" + SATELLITES.getKey() + ",listformat,comma}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, TIME_TO_FIRST_FIX.getKey(), "{" + TIME_TO_FIRST_FIX.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, OUTPUT_PATH.getKey(), "{" + OUTPUT_PATH.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, NOTIFICATION_NUMBER.getKey(), "{" + NOTIFICATION_NUMBER.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, NOTIFICATION_VIBRATE_DEFAULT.getKey(), "{" + NOTIFICATION_VIBRATE_DEFAULT.getKey() + ",listformat,comma}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, NOTIFICATION_VIBRATE_PATTERN.getKey(), "{" + NOTIFICATION_VIBRATE_PATTERN.getKey() + ",listformat,comma}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, NOTIFICATION_SOUND_DEFAULT.getKey(), "{" + NOTIFICATION_SOUND_DEFAULT.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, NOTIFICATION_SOUND_URI.getKey(), "{" + NOTIFICATION_SOUND_URI.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, NOTIFICATION_PEOPLE.getKey(), "{" + NOTIFICATION_PEOPLE.getKey() + ",listformat,comma}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, NOTIFICATION_INFO_TEXT.getKey(), "{" + NOTIFICATION_INFO_TEXT.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, NOTIFICATION_SUB_TEXT.getKey(), "{" + NOTIFICATION_SUB_TEXT.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, NOTIFICATION_SUMMARY_TEXT.getKey(), "{" + NOTIFICATION_SUMMARY_TEXT.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, NOTIFICATION_PROGRESS.getKey(), "{" + NOTIFICATION_PROGRESS.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, NOTIFICATION_PROGRESS_MAX.getKey(), "{" + NOTIFICATION_PROGRESS_MAX.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, NOTIFICATION_PROGRESS_INDETERMINATE.getKey(), "{" + NOTIFICATION_PROGRESS_INDETERMINATE.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, NOTIFICATION_TEXT_LINES.getKey(), "{" + NOTIFICATION_TEXT_LINES.getKey() + ",listformat,comma}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, NOTIFICATION_BACKGROUND_IMAGE_URI.getKey(), "{" + NOTIFICATION_BACKGROUND_IMAGE_URI.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, NOTIFICATION_CATEGORY.getKey(), "{" + NOTIFICATION_CATEGORY.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, NOTIFICATION_ACCENT_COLOR.getKey(), "{" + NOTIFICATION_ACCENT_COLOR.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, PROFILE_NAME.getKey(), "{" + PROFILE_NAME.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, LOCK_CODE.getKey(), "{" + LOCK_CODE.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, NODE_ID.getKey(), "{" + NODE_ID.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, NODE_NAME.getKey(), "{" + NODE_NAME.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, BATTERY_CHARGE_COUNTER.getKey(), "{" + BATTERY_CHARGE_COUNTER.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, BATTERY_CURRENT_AVERAGE.getKey(), "{" + BATTERY_CURRENT_AVERAGE.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, BATTERY_CURRENT_NOW.getKey(), "{" + BATTERY_CURRENT_NOW.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, BATTERY_ENERGY_COUNTER.getKey(), "{" + BATTERY_ENERGY_COUNTER.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, GESTURE.getKey(), "{" + GESTURE.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, PREVIOUS_SIM_STATE.getKey(), "{" + PREVIOUS_SIM_STATE.getKey() + "}");
        // Map-valued keys are offered with jsonformat, which is also used for contact_info, the
        // http_* maps and cells further down.
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, IMAGE_METADATA.getKey(), "{" + IMAGE_METADATA.getKey() + ",jsonformat}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, SMS_DELIVERY_REPORT_STATUS.getKey(), "{" + SMS_DELIVERY_REPORT_STATUS.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, MIMETYPE.getKey(), "{" + MIMETYPE.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, STREAM_URI.getKey(), "{" + STREAM_URI.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, HTML_TEXT.getKey(), "{" + HTML_TEXT.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, EMAIL.getKey(), "{" + EMAIL.getKey() + ",listformat,comma}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, CC.getKey(), "{" + CC.getKey() + ",listformat,comma}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, BCC.getKey(), "{" + BCC.getKey() + ",listformat,comma}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, SUBJECT.getKey(), "{" + SUBJECT.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, REMOTE_HOST.getKey(), "{" + REMOTE_HOST.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, REMOTE_PORT.getKey(), "{" + REMOTE_PORT.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, NOTIFICATIONS.getKey(), "{" + NOTIFICATIONS.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, WEARABLE_ACTIONS.getKey(), "{" + WEARABLE_ACTIONS.getKey() + ",listformat,comma}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, STREAM_URIS.getKey(), "{" + STREAM_URIS.getKey() + ",listformat,comma}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, TEXTS.getKey(), "{" + TEXTS.getKey() + ",listformat,comma}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, HTML_TEXTS.getKey(), "{" + HTML_TEXTS.getKey() + ",listformat,comma}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, DETECTED_ACTIVITIES.getKey(), "{" + DETECTED_ACTIVITIES.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, PACKAGE_INFO.getKey(), "{" + PACKAGE_INFO.getKey() + ",jsonformat}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, PLAYBACK_STATE.getKey(), "{" + PLAYBACK_STATE.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, SUBTITLE.getKey(), "{" + SUBTITLE.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, ICON.getKey(), "{" + ICON.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, ICON_URI.getKey(), "{" + ICON_URI.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, PLAYBACK_POSITION.getKey(), "{" + PLAYBACK_POSITION.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, CONTENT_URI.getKey(), "{" + CONTENT_URI.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, NOTIFICATION_IS_GROUP_SUMMARY.getKey(), "{" + NOTIFICATION_IS_GROUP_SUMMARY.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, NOTIFICATION_GROUP.getKey(), "{" + NOTIFICATION_GROUP.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, KEYBOARD_TYPE.getKey(), "{" + KEYBOARD_TYPE.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, SOUND_POSITION.getKey(), "{" + SOUND_POSITION.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, LTE_DBM.getKey(), "{" + LTE_DBM.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, CONTACT_INFO.getKey(), "{" + CONTACT_INFO.getKey() + ",jsonformat}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, CONTACT_LIST.getKey(), "{" + CONTACT_LIST.getKey() + ",listformat,comma}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, WALLPAPER_PATH.getKey(), "{" + WALLPAPER_PATH.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, WIDGET_X_OFFSET.getKey(), "{" + WIDGET_X_OFFSET.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, WIDGET_Y_OFFSET.getKey(), "{" + WIDGET_Y_OFFSET.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, TRANSMITTED_BYTES.getKey(), "{" + TRANSMITTED_BYTES.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, RECEIVED_BYTES.getKey(), "{" + RECEIVED_BYTES.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, TOTAL_BYTES.getKey(), "{" + TOTAL_BYTES.getKey() + "}");
        // A second entry for total_bytes that wraps the name in getByteSizeString.
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, TOTAL_BYTES.getKey(), "{getByteSizeString(" + TOTAL_BYTES.getKey() + ")}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, HTTP_HEADERS.getKey(), "{" + HTTP_HEADERS.getKey() + ",jsonformat}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, HTTP_PARAMS.getKey(), "{" + HTTP_PARAMS.getKey() + ",jsonformat}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, HTTP_FILES.getKey(), "{" + HTTP_FILES.getKey() + ",jsonformat}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, VOLUME.getKey(), "{" + VOLUME.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, OLD_VOLUME.getKey(), "{" + OLD_VOLUME.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, USSD_RESPONSE.getKey(), "{" + USSD_RESPONSE.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, USSD_FAILURE_CODE.getKey(), "{" + USSD_FAILURE_CODE.getKey() + "}");
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, FILE_PATH.getKey(), "{" + FILE_PATH.getKey() + "}");
        // Last fixed entry. After it, restNames holds exactly the given names that no call above
        // emitted.
        addPlaceholder(result, plain, variableNames, onlyPresent, restNames, CELLS.getKey(), "{" + CELLS.getKey() + ",jsonformat}");

        // Leftover names get a default braced placeholder with no format. With onlyPresent false,
        // every fixed entry has already been emitted, so this loop only adds caller names unknown
        // to the fixed sequence.
        for (String restName : restNames) {
            String placeholder;
            // Plain mode emits the bare name, consistent with how addPlaceholder treats fixed
            // entries.
            if (plain) {
                placeholder = restName;
            } else {
                // Non-plain mode wraps the name in braces, with no format suffix, because nothing
                // here knows its type.
                placeholder = "{" + restName + "}";
            }
            result.add(placeholder);
        }

        // The service may be absent, for example before it has started. Then no global keys of the
        // service are added, and the result depends only on the arguments.
        ActionManagerService actionManagerService = ActionManagerHolder.getService();
        if (actionManagerService != null) {
            // An empty set is used both as the presence filter and as restNames. Combined with
            // onlyPresent false, every global key is added regardless of the caller's onlyPresent
            // flag.
            final HashSet<String> emptyVariableNames = new HashSet<String>();
            for (String pluginVariableName : actionManagerService.getGlobalVariables().getKeys()) {
                // Each global key is offered as a plain braced name, and the TreeSet merges any
                // that match entries already present.
                addPlaceholder(result, plain, emptyVariableNames, false, emptyVariableNames, pluginVariableName,
                        "{" + pluginVariableName + "}");
            }
        }

        // The caller receives a new sorted set it may modify freely.
        return result;
    }

    // Adds the placeholder unless only present names are wanted and the name is missing; the name then counts as handled.
    private static void addPlaceholder(TreeSet<String> result, boolean plain, final HashSet<String> variableNames, boolean onlyPresent,
            HashSet<String> restNames, String variableName, String placeholderName) {
        // With onlyPresent false, the condition is always true, so every placeholder in the fixed
        // sequence is emitted and its name removed from restNames.
        if (!onlyPresent || variableNames.contains(variableName)) {
            // Plain mode drops the format suffix, which is why several formats of one name
            // collapse into a single entry.
            result.add(plain ? variableName : placeholderName);
            restNames.remove(variableName);
        }
    }

    /**
     * Only used by the other constructors. It starts with an empty local map tied to the given
     * store.
     */
    private Variables(VariableStore globalStore) {
        this.globalStore = globalStore;
        localMap = new HashMap<String, Object>();
    }

    /**
     * Creates a copy that shares the same global store but has its own local map, so later local
     * writes on either object do not affect the other. Global writes are visible to both.
     */
    public Variables(Variables other) {
        this(other.globalStore);
        // Locks the new object first and then the source while copying, so the source's local map
        // cannot change mid-copy.
        synchronized (this) {
            synchronized (other) {
                // putAll copies entry references, not the values themselves, so mutable values
                // such as lists are shared between the two objects.
                this.localMap.putAll(other.localMap);
            }
        }
    }

    /**
     * Starts a run from a trigger. The name and the current time in epoch milliseconds are stored
     * under local keys, since neither name starts with "global_".
     */
    public Variables(VariableStore globalStore, Trigger2 trigger) {
        this(globalStore);
        set(TRIGGER, trigger.getName());
        set(TRIGGERTIME, System.currentTimeMillis());
    }

    /**
     * Not synchronized, which works because the field is final and set in the constructor.
     */
    public VariableStore getGlobalStore() {
        return globalStore;
    }

    /**
     * Returns a snapshot under the lock. Later changes to this object do not show in the returned
     * map, but the values inside are the same objects.
     */
    public synchronized HashMap<String, Object> copyLocal() {
        return new HashMap<String, Object>(localMap);
    }

    /**
     * Writes straight into the local map. Unlike set, it neither routes "global_" names to the
     * store nor rejects bitmaps, so such a name placed here shadows the store in get.
     */
    public synchronized void putAllLocal(HashMap<String, Object> other) {
        localMap.putAll(other);
    }

    /**
     * Lookup order is the local map, then the global store.
     */
    public synchronized Object get(String key) {
        // containsKey is used rather than a null check, so a local key explicitly set to null
        // returns null instead of the store's value.
        if (localMap.containsKey(key)) {
            return localMap.get(key);
        }
        // Any key missing locally is looked up in the store, whatever its prefix.
        return globalStore.get(key);
    }

    /**
     * Delegates with the key's name, so the value type declared on the key is not checked here.
     */
    public synchronized void set(VariableKey variableKey, Object value) {
        set(variableKey.getKey(), value);
    }

    /**
     * Routes by prefix. Names starting with "global_" go to the shared store, and all others go to
     * this instance's local map.
     */
    public synchronized void set(String key, Object value) {
        if (key.startsWith("global_")) {
            // A Bitmap under a global name throws EvaluationException before anything is stored,
            // so the store keeps its old value.
            if (value instanceof Bitmap) {
                throw new EvaluationException("Can not store image in a global variable");
            }
            // A null value is not filtered here and is passed on to the store as is.
            globalStore.set(key, value);
        } else {
            // A null value is stored locally and then hides any same-named store value in get.
            localMap.put(key, value);
        }
    }

    /**
     * Delegates by name, so the same null check applies for keys and strings.
     */
    public synchronized void setIfNotNull(VariableKey variableKey, Object value) {
        setIfNotNull(variableKey.getKey(), value);
    }

    /**
     * Skips null so an existing value stays in place, unlike set, which would store or pass on the
     * null.
     */
    public synchronized void setIfNotNull(String key, Object value) {
        if (value != null) {
            set(key, value);
        }
    }

    /**
     * Uses the same prefix rule as set. After a local removal, get falls back to the store for
     * that name.
     */
    public synchronized void remove(String key) {
        // A global name is removed only from the store. Any same-named local entry placed by
        // putAllLocal or the copy constructor remains.
        if (key.startsWith("global_")) {
            globalStore.remove(key);
        } else {
            localMap.remove(key);
        }
    }

    /**
     * Stores the location under "location" and its optional measurements under the keys of
     * LOCATION_ACCURACY, LOCATION_BEARING, LOCATION_ALTITUDE and LOCATION_SPEED. Measurements that
     * the location lacks are not cleared, so values from an earlier call stay visible.
     */
    public synchronized void setLocation(final Location location, Boolean enter) {
        set(LOCATION, location);
        // Accuracy is written only when the location reports one, unlike the prefix overload
        // below, which always writes it.
        if (location.hasAccuracy()) {
            set(LOCATION_ACCURACY, location.getAccuracy());
        }
        // Bearing is written only when present.
        if (location.hasBearing()) {
            set(LOCATION_BEARING, location.getBearing());
        }
        // Altitude is written only when present.
        if (location.hasAltitude()) {
            set(LOCATION_ALTITUDE, location.getAltitude());
        }
        // Speed is written only when present.
        if (location.hasSpeed()) {
            set(LOCATION_SPEED, location.getSpeed());
        }
        set(ENTERING, enter);
        // ENTERING is written even when enter is null, while EXITING is derived only from a
        // non-null enter. For example, enter true gives entering=true and exiting=false, and enter
        // null gives entering=null with exiting unchanged.
        if (enter != null) {
            set(EXITING, !enter);
        }
    }

    /**
     * Writes the location under the given prefix and its measurements under prefix plus a suffix.
     * For example, prefix "home" fills home, home_accuracy and, when present, home_bearing,
     * home_altitude and home_speed. A prefix starting with "global_" sends all of them to the
     * shared store.
     */
    public synchronized void setLocation(final Location location, final String prefix) {
        set(prefix, location);
        set(prefix + "_accuracy", location.getAccuracy());
        // Bearing, altitude and speed follow the same presence checks as the other overload, while
        // accuracy above is written unconditionally.
        if (location.hasBearing()) {
            set(prefix + "_bearing", location.getBearing());
        }
        // Altitude is written only when the location has one.
        if (location.hasAltitude()) {
            set(prefix + "_altitude", location.getAltitude());
        }
        // Speed is written only when the location has one.
        if (location.hasSpeed()) {
            set(prefix + "_speed", location.getSpeed());
        }
    }

    /**
     * Reads "location" through get, so a local value wins over the store. It returns null both
     * when the value is missing and when it is not a Location.
     */
    public synchronized Location getLocation() {
        Object locationObj = get(LOCATION.getKey());
        // A Location value is returned as is, not copied.
        if (locationObj instanceof Location) {
            return (Location) locationObj;
        }
        // A non-null value of another type is logged with its class and value rather than thrown.
        if (locationObj != null) {
            if (LOGGER.isLoggable(Level.WARNING)) {
                LOGGER.log(Level.WARNING, "Location variable does not contain a location of proper type but " + locationObj.getClass()
                        .getSimpleName() + " with value " + locationObj);
            }
        }
        // The caller gets null in both the absent and the wrong-type case and cannot tell them
        // apart.
        return null;
    }

    /**
     * Shows the store through its own toString and the raw local map, without the truncation that
     * describe applies.
     */
    @Override
    public synchronized String toString() {
        // Unlike describe, nothing here catches exceptions from the store or map rendering.
        return "Variables{" +
                "globalMap=" + globalStore +
                ", localMap=" + localMap +
                '}';
    }

    /**
     * Produces text of the form global{…},local{…} for logs. Each half is rendered separately, so
     * a failure in one still leaves the other in the output.
     */
    public synchronized String describe() {
        // The builder starts at 256 characters and grows as needed.
        StringBuilder sb = new StringBuilder(256);
        sb.append("global{");
        // Store serialization may run while other threads change the store, because this lock does
        // not cover the store's own data.
        try {
            // The global part uses the store's serialize output, not formatVariables, so it is not
            // truncated here.
            sb.append(globalStore.serialize());
        } catch (ConcurrentModificationException ignored) {
            // A concurrent change is shown as the word "modified" instead of aborting the
            // description.
            sb.append("modified");
        } catch (Exception e) {
            // Any other exception from the store becomes "error" in place of its contents.
            sb.append("error");
        }
        // Closes the global part and opens the local part in one append.
        sb.append("},local{");
        // The local part is guarded the same way, although the local map is only touched under
        // this same lock.
        try {
            // The caller already holds this instance's monitor, and Java locks are reentrant, so
            // the synchronized helper runs without blocking.
            sb.append(localDescription());
        } catch (ConcurrentModificationException ignored) {
            // Same placeholder text as for the global part.
            sb.append("modified");
        } catch (Exception e) {
            // Same fallback text as for the global part.
            sb.append("error");
        }
        // Closes the local part. For example, an empty store serialization and local a=1 give
        // global{},local{a=1}.
        return sb.append('}').toString();
    }

    /**
     * Formats the local map only. Its caller, describe, already holds the lock.
     */
    private synchronized String localDescription() {
        // Passes the live map, not a copy, so formatting relies on the lock to keep it stable.
        return formatVariables(localMap);
    }

    /**
     * Renders entries as comma-separated key=value text in the map's iteration order, which for a
     * HashMap is not the insertion order. For example, {a=1, b="x"} gives a=1,b=x, and an empty
     * map gives an empty string.
     */
    public static String formatVariables(Map<String, Object> vars) {
        // The builder starts at 256 characters and grows as needed.
        StringBuilder sb = new StringBuilder(256);

        // Each entry is handled alone, so an out-of-memory failure on one value does not stop the
        // loop.
        for (Map.Entry<String, Object> entry : vars.entrySet()) {
            final Object value = entry.getValue();
            // Nameable values are shown by name only, in single quotes, which keeps large objects
            // out of log lines.
            if (value instanceof Nameable) {
                final Nameable nameable = (Nameable) value;
                // Produces key='name', for example trigger='My trigger',.
                sb.append(entry.getKey()).append("='").append(nameable.getName()).append("',");
            } else {
                // The key is captured before the try block so the catch can name it in the log
                // message.
                String key = entry.getKey();
                try {
                    // Command output keys are cut shorter because their values can be long.
                    if (LOG_TRUNCATED_KEYS.contains(key)) {
                        // The value is converted with String.valueOf, so a null value renders as
                        // "null" before truncation with limit 20.
                        sb.append(key).append('=').append(LogFormatter.truncate(String.valueOf(value), 20)).append(',');
                    } else {
                        // All other values are truncated with limit 100.
                        sb.append(key).append('=').append(LogFormatter.truncate(String.valueOf(value), 100)).append(',');
                    }
                } catch (OutOfMemoryError e) {
                    // The failing entry's value is left out, and the error is logged at SEVERE
                    // only when that level is enabled.
                    if (LOGGER.isLoggable(Level.SEVERE)) {
                        LOGGER.log(Level.SEVERE, "Error while logging variable " + key, e);
                    }
                }
            }
        }

        // Every entry appends a trailing comma, so the last character is dropped, and only when
        // something was written, which keeps an empty map from failing here.
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        // Returns a new string, and the map is left unchanged.
        return sb.toString();
    }
}
