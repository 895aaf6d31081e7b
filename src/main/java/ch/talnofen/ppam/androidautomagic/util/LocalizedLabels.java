/*
 * Keeps two string tables with the same keys, one of English labels and one of Chinese labels,
 * filled once by the static initializer and afterwards only read. Every entry goes through
 * putLabel, which writes a key into both tables at once and puts the English text into the Chinese
 * table when no Chinese text is given. Each lookup method reads the JVM default locale on every
 * call, uses the Chinese table when the language code is "zh" and the English table otherwise, and
 * then handles an unknown key in its own way: it returns the key itself, a reformatted string, or
 * a default from the caller. getLabels builds "Name.Value" keys from LabeledEnumValue items and
 * runs them through hasLabel and getLabel.
 */
package ch.talnofen.ppam.androidautomagic.util;

import ch.talnofen.ppam.androidautomagic.model.widget.LabeledEnumValue;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;

/**
 * A helper class for getting localized labels for code names.
 * <p>Labels are available in English and Chinese. Where no Chinese label is given, the English one is used.
 * Keys without any label fall back to the key itself, a formatted text or a given default.</p>
 */
public final class LocalizedLabels {

    /**
     * English label per key. Both maps must be declared above the static block, because static
     * field initializers and static blocks run in textual order; if they were declared below it,
     * putLabel would meet null maps and class initialization would fail with
     * ExceptionInInitializerError. LinkedHashMap keeps keys in the order they were first put, but
     * no method here iterates either map.
     */
    private static final LinkedHashMap<String, String> englishLabels = new LinkedHashMap<>();
    /**
     * Chinese label per key, holding the English text wherever no Chinese text was supplied.
     * Nothing in this class writes to either map after the static initializer finishes. The lookup
     * methods only call get and containsKey on it.
     */
    private static final LinkedHashMap<String, String> localizedLabels = new LinkedHashMap<>();

    /**
     * Writes one key into both maps in the same call, so the two key sets stay identical and every
     * lookup gives the same found or not-found answer whatever the locale. Registering a key again
     * replaces both earlier labels, and LinkedHashMap keeps the key at its first position. A null
     * englishLabel is stored as it is: get then returns null, so getLabel treats the key as
     * missing while hasLabel still reports it as present.
     */
    private static void putLabel(String key, String englishLabel, String localizedLabel) {
        englishLabels.put(key, englishLabel);
        // A null or empty Chinese text falls back to the English text. For example, putLabel("K",
        // "Text", "") stores "Text" in both maps, and putLabel("K", "Text", null) does the same.
        if (localizedLabel == null || "".equals(localizedLabel)) {
            localizedLabels.put(key, englishLabel);
        } else {
            localizedLabels.put(key, localizedLabel);
        }
    }

    static {
        {
            // Keys follow the form TypeName.VALUE, the same form getLabels builds as getName() +
            // "." + getValue(). Every lookup matches the whole key string exactly and is
            // case-sensitive. The inner braces only group statements; they declare no local
            // variables, so they have no effect on the result.
            putLabel("LocationProvider.Long.network", "Network", "网络");
            putLabel("LocationProvider.Long.passive", "Passive", "被动");
            putLabel("LocationProvider.Long.gps", "GPS", "GPS");
            // putLabel stores texts exactly as they are passed, with no trimming or escaping. Any
            // spaces, slashes or parentheses in either argument reach the caller unchanged.
            putLabel("LocationProvider.Long.gms.high_accuracy", "High Accuracy (Google Play Services)", "高精度(Google Play Services)");
            putLabel("LocationProvider.Long.gms.balanced_power_accuracy", "Balanced Power/Accuracy (Google Play Services)", "平衡(Google Play Services)");
            putLabel("LocationProvider.Long.gms.low_power", "Low Power (Google Play Services)", "低电耗(Google Play Services)");
            putLabel("LocationProvider.Long.gms.no_power", "No Power (Google Play Services)", "无电耗(Google Play Services)");

            // These use the same suffixes as the "LocationProvider.Long." group above, minus the
            // "Long." segment, and carry shorter texts for the same provider. The two groups are
            // separate map entries, so a caller picks the wording by the prefix it passes, and
            // editing one group leaves the other as it is.
            putLabel("LocationProvider.network", "Network", "网络");
            putLabel("LocationProvider.passive", "Passive", "被动");
            putLabel("LocationProvider.gps", "GPS", "GPS");
            putLabel("LocationProvider.gms.high_accuracy", "High Accuracy", "高精度");
            putLabel("LocationProvider.gms.balanced_power_accuracy", "Balanced Power/Accuracy", "平衡");
            putLabel("LocationProvider.gms.low_power", "Low Power", "低电耗");
            putLabel("LocationProvider.gms.no_power", "No Power", "无电耗");
        }

        {
            // SoundType:
            putLabel("SoundType.ALARM", "Alarm", "闹钟");
            // Only the "SoundType." prefix tells these keys apart from the RingtoneType and
            // AudioStreamType keys with the same suffix. Lookups are case-sensitive, so
            // "soundtype.alarm" finds nothing and getLabel returns that string unchanged.
            putLabel("SoundType.NOTIFICATION", "Notification", "通知");
            putLabel("SoundType.RINGTONE", "Ringtone", "铃声");
            putLabel("SoundType.MUSIC", "Music", "媒体");

            // RingtoneType:
            putLabel("RingtoneType.ALARM", "Alarm", "闹钟");
            // No MUSIC entry exists under RingtoneType. For a RingtoneType value "MUSIC",
            // getLabels therefore adds the bare "MUSIC", and getLabel returns
            // "RingtoneType.MUSIC".
            putLabel("RingtoneType.NOTIFICATION", "Notification", "通知");
            putLabel("RingtoneType.RINGTONE", "Ringtone", "铃声");

            // RingerMode:
            putLabel("RingerMode.NORMAL", "Normal", "正常");
            // RingerMode.NORMAL, UIMode.NORMAL and TextstyleValue.normal all register the English
            // text "Normal", but they remain separate keys, so changing the text of one leaves the
            // others unchanged.
            putLabel("RingerMode.SILENT", "Silent", "静音");
            putLabel("RingerMode.VIBRATE", "Vibrate", "振动");

            // InterruptionsMode:
            putLabel("InterruptionsMode.OFF", "All / Always interrupt", "允许所有");
            // A label may hold a slash and two phrasings in one string. The lookup methods return
            // the stored text whole and never split it.
            putLabel("InterruptionsMode.IMPORTANT_INTERRUPTIONS", "Priority / Allow only priority interruptions", "仅限优先打扰");
            putLabel("InterruptionsMode.NO_INTERRUPTIONS", "None / Don't interrupt", "完全静音");
            // Android version notes such as "(Android 6+)" are only part of the label text.
            // Nothing in this class checks the running device before returning them.
            putLabel("InterruptionsMode.ALARMS_ONLY", "Alarms only (Android 6+)", "仅限闹钟(Android 6+)");

            // Pattern:
            putLabel("vibrate_pattern_1", "Pattern 1 (-)", "样式1(-)");
            // These keys contain no dot. getLabels always inserts a dot between name and value, so
            // it can never build them; they are only reached by passing the key itself to
            // getLabel, getLabelOrDefault or getLabelOrFormatted.
            putLabel("vibrate_pattern_2", "Pattern 2 (-- --)", "样式2(-- --)");
            putLabel("vibrate_pattern_3", "Pattern 3 (----)", "样式3(----)");
            putLabel("vibrate_pattern_4", "Pattern 4 (.)", "样式4(.)");
            putLabel("vibrate_pattern_5", "Pattern 5 (..)", "样式5(..)");
            putLabel("vibrate_pattern_6", "Pattern 6 (...)", "样式6(...)");
            putLabel("vibrate_pattern_7", "Pattern 7 (....)", "样式7(....)");
            putLabel("vibrate_pattern_8", "Pattern 8 (.....)", "样式7(.....)");

            // CalendarRepeatType:
            putLabel("CalendarRepeatType.ONE_TIME", "One Time", "一次");
            putLabel("CalendarRepeatType.MONTHLY_WEEKDAY_FROM_BEGIN", "Monthly", "每月");
            // Three different keys map to the same text here. This class offers no lookup from
            // label back to key, and such a lookup could not tell these keys apart.
            putLabel("CalendarRepeatType.MONTHLY_WEEKDAY_FROM_END", "Monthly", "每月");
            putLabel("CalendarRepeatType.MONTHLY_DAY", "Monthly", "每月");
            putLabel("CalendarRepeatType.YEARLY", "Yearly", "每年");

            // AudioManager streams:
            putLabel("AudioStreamType.ALARM", "Alarm", "闹钟");
            putLabel("AudioStreamType.DTMF", "DTMF", "提醒");
            putLabel("AudioStreamType.MUSIC", "Music", "媒体");
            putLabel("AudioStreamType.NOTIFICATION", "Notification", "通知");
            putLabel("AudioStreamType.RING", "Ring", "铃声");
            putLabel("AudioStreamType.SYSTEM", "System", "系统");
            putLabel("AudioStreamType.VOICE_CALL", "Voice Call", "通话");
            // "(Unofficial)" is part of the stored text and does not change how the key is looked
            // up.
            putLabel("AudioStreamType.STREAM_BLUETOOTH_SCO", "Bluetooth SCO (Unofficial)", "蓝牙SCO(非官方)");
            putLabel("AudioStreamType.STREAM_SYSTEM_ENFORCED", "System enforced (Unofficial)", "系统强制执行(非官方)");

            // AudioStreamChangeType:
            putLabel("AudioStreamChangeType.ADJUST_SET_ABSOLUTE", "Set value", "设置音量");
            // Each AudioStreamChangeType suffix has its own key. A suffix not listed here, such as
            // a lower-case spelling, misses and falls back like any other unknown key.
            putLabel("AudioStreamChangeType.ADJUST_LOWER", "Lower", "减小");
            putLabel("AudioStreamChangeType.ADJUST_RAISE", "Raise", "增大");
            putLabel("AudioStreamChangeType.ADJUST_SAME", "Keep same", "保持不变");
            putLabel("AudioStreamChangeType.ADJUST_MUTE", "Mute (Android 6+)", "静音(Android 6+)");
            putLabel("AudioStreamChangeType.ADJUST_UNMUTE", "Unmute (Android 6+)", "取消静音(Android 6+)");

            // SoundSourceType:
            putLabel("SoundSourceType.BUILTIN", "Built-in sound", "内置声音");
            // With only BUILTIN and FILE registered, getLabels maps any other SoundSourceType
            // value to its bare value.
            putLabel("SoundSourceType.FILE", "File", "文件");

            // SystemBroadcastIntent:
            putLabel("android.intent.action.BATTERY_LOW", "becomes Low", "转为电量不足");
            // Intent action strings are used as keys without a TypeName prefix, so an action name
            // can be passed straight to getLabel. The texts are sentence fragments such as
            // "becomes Low", and the battery and storage actions share the same English fragments,
            // so the label alone does not say which subject it refers to.
            putLabel("android.intent.action.BATTERY_OKAY", "becomes OK", "转为电量正常");
            putLabel("android.intent.action.DEVICE_STORAGE_LOW", "becomes Low", "转为空间不足");
            putLabel("android.intent.action.DEVICE_STORAGE_OK", "becomes OK", "转为空间正常");

            // BatteryLevelCondition
            putLabel("BatteryLevelCondition.BECOMES_LOWER_THAN", "becomes lower than", "降至");
            // Battery has both BECOMES_FULL and FULL. The WifiSignalLevelCondition group below
            // registers neither, so those two lookups miss under that prefix.
            putLabel("BatteryLevelCondition.BECOMES_HIGHER_THAN", "becomes higher than", "升至");
            putLabel("BatteryLevelCondition.BECOMES_EQUAL", "becomes equal to", "降至或升至");
            putLabel("BatteryLevelCondition.BECOMES_FULL", "becomes full", "刚好充满");
            putLabel("BatteryLevelCondition.LOWER_THAN", "lower than", "低于");
            putLabel("BatteryLevelCondition.HIGHER_THAN", "higher than", "高于");
            putLabel("BatteryLevelCondition.EQUAL", "exactly", "等于");
            putLabel("BatteryLevelCondition.FULL", "full", "满电状态");

            // WifiSignalLevelCondition
            putLabel("WifiSignalLevelCondition.BECOMES_LOWER_THAN", "becomes lower than", "降至");
            putLabel("WifiSignalLevelCondition.BECOMES_HIGHER_THAN", "becomes higher than", "升至");
            putLabel("WifiSignalLevelCondition.BECOMES_EQUAL", "becomes equal to", "降至或升至");
            putLabel("WifiSignalLevelCondition.LOWER_THAN", "lower than", "低于");
            putLabel("WifiSignalLevelCondition.HIGHER_THAN", "higher than", "高于");
            putLabel("WifiSignalLevelCondition.EQUAL", "exactly", "等于");

            // CountCondition
            putLabel("CountCondition.LOWER_THAN", "less than", "小于");
            // The English texts "less than" and "more than" do not echo the LOWER_THAN and
            // HIGHER_THAN suffixes. Renaming a suffix means changing the key string here, not the
            // text.
            putLabel("CountCondition.HIGHER_THAN", "more than", "大于");
            putLabel("CountCondition.EQUAL", "exactly", "等于");

            // GmailUnreadCountCondition
            putLabel("GmailUnreadCountCondition.LOWER_THAN", "less than", "少于");
            putLabel("GmailUnreadCountCondition.HIGHER_THAN", "more than", "多于");
            putLabel("GmailUnreadCountCondition.EQUAL", "exactly", "等于");

            // AudioVolumeCondition
            putLabel("AudioVolumeCondition.BECOMES_LOWER_THAN", "becomes lower than", "减至");
            // AudioVolumeCondition adds a CHANGES key that none of the other threshold groups in
            // this block register.
            putLabel("AudioVolumeCondition.BECOMES_HIGHER_THAN", "becomes higher than", "增至");
            putLabel("AudioVolumeCondition.BECOMES_EQUAL", "becomes equal to", "减至或增至");
            putLabel("AudioVolumeCondition.LOWER_THAN", "lower than", "低于");
            putLabel("AudioVolumeCondition.HIGHER_THAN", "higher than", "高于");
            putLabel("AudioVolumeCondition.EQUAL", "exactly", "等于");
            putLabel("AudioVolumeCondition.CHANGES", "changes", "变动");

            // Power connection
            putLabel("android.intent.action.ACTION_POWER_CONNECTED", "Connected", "连接");
            // Platform power actions keyed by their full action string. The same texts appear
            // again below under other keys, each stored separately.
            putLabel("android.intent.action.ACTION_POWER_DISCONNECTED", "Disconnected", "断开");

            // Android Wear
            putLabel("wear.android.intent.action.ACTION_POWER_CONNECTED", "Connected", "连接");
            // The "wear." prefix makes these keys different from the plain power actions above,
            // even though the texts match. Each lookup needs the exact prefixed string.
            putLabel("wear.android.intent.action.ACTION_POWER_DISCONNECTED", "Disconnected", "断开");
            // Full action strings that include a package part act as keys. The whole string must
            // match character for character, package part included, or the lookup falls back.
            putLabel("ch.talnofen.ppam.androidautomagic.intent.action.TRIGGER_ANDROID_WEAR_DEVICE_CONNECTED", "Connected", "连接");
            putLabel("ch.talnofen.ppam.androidautomagic.intent.action.TRIGGER_ANDROID_WEAR_DEVICE_DISCONNECTED", "Disconnected", "断开");

            // Media events
            putLabel("android.intent.action.MEDIA_BAD_REMOVAL", "Bad Removal", "清除错误");
            // Media action keys. Several texts are short fragments, such as "Mounted", and make
            // sense only next to text supplied by the caller.
            putLabel("android.intent.action.MEDIA_CHECKING", "Checking", "正在校验");
            putLabel("android.intent.action.MEDIA_EJECT", "Eject prepare", "弹出准备");
            putLabel("android.intent.action.MEDIA_MOUNTED", "Mounted", "已安装");
            putLabel("android.intent.action.MEDIA_NOFS", "No Filesystem", "无文件系统");
            putLabel("android.intent.action.MEDIA_REMOVED", "Removed", "移除");
            putLabel("android.intent.action.MEDIA_SCANNER_FINISHED", "Media Scanner finished", "媒体扫描完成");
            putLabel("android.intent.action.MEDIA_SCANNER_SCAN_FILE", "Media Scanner scans file", "扫描媒体文件");
            putLabel("android.intent.action.MEDIA_SCANNER_STARTED", "Media Scanner started", "启动媒体扫描");
            putLabel("android.intent.action.MEDIA_SHARED", "Filesystem shared", "文件系统共享");
            putLabel("android.intent.action.MEDIA_UNMOUNTABLE", "Unmountable", "不可安装");
            putLabel("android.intent.action.MEDIA_UNMOUNTED", "Unmounted", "未安装");

            // Package events
            putLabel("android.intent.action.PACKAGE_ADDED", "Added", "安装");
            putLabel("android.intent.action.PACKAGE_CHANGED", "Changed", "变动");
            putLabel("android.intent.action.PACKAGE_DATA_CLEARED", "Data cleared", "清除数据");
            putLabel("android.intent.action.PACKAGE_FIRST_LAUNCH", "First launch", "首次启动");
            putLabel("android.intent.action.PACKAGE_NEEDS_VERIFICATION", "Needs verification", "需要验证");
            putLabel("android.intent.action.PACKAGE_REPLACED", "Replaced", "替换");
            putLabel("android.intent.action.PACKAGE_RESTARTED", "Restarted", "停止");
            putLabel("android.intent.action.PACKAGE_REMOVED", "Removed", "卸载(保留数据)");
            putLabel("android.intent.action.PACKAGE_FULLY_REMOVED", "Fully removed", "完全卸载");

            // Screen and daydream events
            putLabel("android.intent.action.SCREEN_ON", "On", "亮屏");
            // The screen actions and the daydream actions are separate keys. They share no suffix,
            // so none of them overwrites another.
            putLabel("android.intent.action.SCREEN_OFF", "Off", "息屏");
            putLabel("android.intent.action.DREAMING_STARTED", "Started", "启动");
            putLabel("android.intent.action.DREAMING_STOPPED", "Stopped", "停止");

            // TimeRange:
            putLabel("TimeRange.ALL", "All", "所有");
            // Period keys. A period that is not listed here, such as a two-day range, misses and
            // falls back.
            putLabel("TimeRange.TODAY", "Today", "今天");
            putLabel("TimeRange.YESTERDAY", "Yesterday", "昨天");
            putLabel("TimeRange.THIS_MONTH", "This month", "本月");
            putLabel("TimeRange.LAST_MONTH", "Last month", "上月");
            putLabel("TimeRange.THIS_WEEK", "This week", "本周");
            putLabel("TimeRange.LAST_WEEK", "Last week", "上周");
            putLabel("TimeRange.THIS_YEAR", "This year", "今年");
            putLabel("TimeRange.LAST_YEAR", "Last year", "去年");

            // CSVColumnDelimiter:
            putLabel("CSVColumnDelimiter.COMMA", "Comma", "逗号");
            // The English and Chinese texts for these three delimiters differ. The key suffix is
            // what a caller passes, not the delimiter character.
            putLabel("CSVColumnDelimiter.SEMICOLON", "Semicolon", "分号");
            putLabel("CSVColumnDelimiter.TABULATOR", "Tabulator", "制表符");

            // ScreenTimeoutValue:
            putLabel("ScreenTimeoutValue.SECONDS_15", "15 Seconds", "15秒");
            // The duration appears only in the suffix and in the text. Nothing here parses
            // SECONDS_15 or MINUTES_2, so a new duration needs its own putLabel line.
            putLabel("ScreenTimeoutValue.SECONDS_30", "30 Seconds", "30秒");
            putLabel("ScreenTimeoutValue.SECONDS_45", "45 Seconds", "45秒");
            putLabel("ScreenTimeoutValue.MINUTES_1", "1 Minute", "1分钟");
            putLabel("ScreenTimeoutValue.MINUTES_2", "2 Minutes", "2分钟");
            putLabel("ScreenTimeoutValue.MINUTES_5", "5 Minutes", "5分钟");
            putLabel("ScreenTimeoutValue.MINUTES_10", "10 Minutes", "10分钟");
            putLabel("ScreenTimeoutValue.MINUTES_30", "30 Minutes", "30分钟");
            putLabel("ScreenTimeoutValue.HOURS_24", "24 Hours", "24小时");
            putLabel("ScreenTimeoutValue.NEVER", "Never", "从不");
            
            // DeviceOrientation:
            putLabel("DeviceOrientation.FACE_DOWN", "Face down", "面向下");
            // Six orientation keys. Any other orientation suffix misses.
            putLabel("DeviceOrientation.FACE_UP", "Face up", "面向上");
            putLabel("DeviceOrientation.FACE_LEFT", "Face left", "面向左");
            putLabel("DeviceOrientation.FACE_RIGHT", "Face right", "面向右");
            putLabel("DeviceOrientation.STANDING_UPRIGHT", "Standing upright", "正竖屏");
            putLabel("DeviceOrientation.STANDING_UPSIDE_DOWN", "Standing upside-down", "倒竖屏");
            
            // UIMode
            putLabel("UIMode.NORMAL", "Normal", "正常");
            // The UIMode texts are shown as they are and are not related to the UI mode values of
            // any other group.
            putLabel("UIMode.DESK", "Desk", "办公");
            putLabel("UIMode.CAR", "Car", "驾驶");
            putLabel("UIMode.TV", "TV", "电视");

            // NightMode
            putLabel("NightMode.AUTO", "Automatic", "自动");
            // YES and NO display as "On" and "Off"; the suffix is never shown when a label exists.
            putLabel("NightMode.YES", "On", "开启");
            putLabel("NightMode.NO", "Off", "关闭");
            
            // WifiPolicy
            putLabel("WifiPolicy.ALWAYS", "Always", "始终");
            // The English NEVER text carries a remark in parentheses, and it is returned whole.
            putLabel("WifiPolicy.ONLY_WHEN_PLUGGED_IN", "Only when plugged in", "充电时");
            putLabel("WifiPolicy.NEVER", "Never (increases data usage)", "从不(增加数据使用量)");

            // InputDialogType:
            putLabel("InputDialogType.TEXT", "Multi-line text", "多行文本");
            // TEXT is labelled "Multi-line text" and SINGLE_LINE_TEXT "Single-line text", so the
            // label, not the suffix, tells the two apart for display.
            putLabel("InputDialogType.SINGLE_LINE_TEXT", "Single-line text", "单行文本");
            putLabel("InputDialogType.PASSWORD", "Password", "密码");
            putLabel("InputDialogType.PIN", "PIN", "PIN");
            putLabel("InputDialogType.NUMBER", "Number", "数字");
            putLabel("InputDialogType.PHONE", "Phone number", "手机号码");
            putLabel("InputDialogType.DATE", "Date", "日期");
            putLabel("InputDialogType.TIME", "Time", "时间");
            putLabel("InputDialogType.DATE_TIME", "Date & Time", "日期和时间");
            putLabel("InputDialogType.SINGLE_CHOICE", "Single Choice", "单选");
            putLabel("InputDialogType.SINGLE_CHOICE_MENU", "Single Choice Menu", "单选菜单");
            putLabel("InputDialogType.MULTI_CHOICE", "Multi Choice", "多选");

            // HTTPContentType:
            putLabel("HTTPContentType.GENERAL_TEXT", "General Text", "普通文本");
            // X_WWW_FORM_URLENCODED is shown as "Form"; the longer suffix text appears only in the
            // key.
            putLabel("HTTPContentType.X_WWW_FORM_URLENCODED", "Form", "表单");
            putLabel("HTTPContentType.FORM_DATA_FILE_UPLOAD", "Form Data File Upload", "上传表单数据文件");
            putLabel("HTTPContentType.BINARY_UNENCODED", "Binary data", "二进制数据");
            
            // AudioSource
            putLabel("AudioSource.DEFAULT", "Default", "默认");
            // AudioSource keys. DEFAULT here and NotificationCategory.DEFAULT are separate entries
            // with their own texts.
            putLabel("AudioSource.MIC", "Microphone", "麦克风");
            putLabel("AudioSource.VOICE_UPLINK", "Voice uplink", "语音上行");
            putLabel("AudioSource.VOICE_DOWNLINK", "Voice downlink", "语音下行");
            putLabel("AudioSource.VOICE_CALL", "Voice call", "语音通话");
            putLabel("AudioSource.CAMCORDER", "Camcorder", "摄像机");
            putLabel("AudioSource.VOICE_RECOGNITION", "Voice recognition", "语音识别");

            // SoundLevelSensitivity
            putLabel("SoundLevelSensitivity.VERY_LOW", "Very low", "很低");
            // The sound, light and shake groups share the same five suffixes and texts.
            // MagneticFieldStrengthSensitivity registers only LOW, MEDIUM and HIGH, so a VERY_LOW
            // lookup under that prefix misses.
            putLabel("SoundLevelSensitivity.LOW", "Low", "较低");
            putLabel("SoundLevelSensitivity.MEDIUM", "Medium", "中等");
            putLabel("SoundLevelSensitivity.HIGH", "High", "较高");
            putLabel("SoundLevelSensitivity.VERY_HIGH", "Very high", "很高");

            // LightLevelSensitivity
            putLabel("LightLevelSensitivity.VERY_LOW", "Very low", "很低");
            putLabel("LightLevelSensitivity.LOW", "Low", "较低");
            putLabel("LightLevelSensitivity.MEDIUM", "Medium", "中等");
            putLabel("LightLevelSensitivity.HIGH", "High", "较高");
            putLabel("LightLevelSensitivity.VERY_HIGH", "Very high", "很高");

            // MagneticFieldStrengthSensitivity
            putLabel("MagneticFieldStrengthSensitivity.LOW", "Low", "较低");
            putLabel("MagneticFieldStrengthSensitivity.MEDIUM", "Medium", "中等");
            putLabel("MagneticFieldStrengthSensitivity.HIGH", "High", "较高");

            // ShakeSensitivity
            putLabel("ShakeSensitivity.VERY_LOW", "Very low", "很低");
            putLabel("ShakeSensitivity.LOW", "Low", "较低");
            putLabel("ShakeSensitivity.MEDIUM", "Medium", "中等");
            putLabel("ShakeSensitivity.HIGH", "High", "较高");
            putLabel("ShakeSensitivity.VERY_HIGH", "Very high", "很高");
            
            // AudioEncoder:
            putLabel("AudioEncoder.AMR_NB", "AMR NB (Low quality)", "AMR NB(较低质量)");
            // The quality remark in parentheses is part of each encoder's text in both languages.
            putLabel("AudioEncoder.AMR_WB", "AMR WB (Medium quality)", "AMR WB(中等质量)");
            putLabel("AudioEncoder.AAC", "AAC (High quality)", "AAC(较高质量)");

            // OffsetType:
            putLabel("OffsetType.BEFORE", "before", "前");
            // The OffsetType texts are lower-case fragments, "before" and "after", returned as
            // they are.
            putLabel("OffsetType.AFTER", "after", "后");
            
            // WeatherInfo:
            putLabel("WeatherCode.113", "Clear/Sunny", "晴天/晴朗");
            // The suffix is a number written as text, so the match is on the string:
            // "WeatherCode.113" is found, but "WeatherCode.0113" is not. For a code that is not
            // registered, getLabels adds the bare number string.
            putLabel("WeatherCode.116", "Partly Cloudy", "分散多云");
            putLabel("WeatherCode.119", "Cloudy", "多云");
            putLabel("WeatherCode.122", "Overcast", "阴天");
            putLabel("WeatherCode.143", "Mist", "薄雾");
            putLabel("WeatherCode.176", "Patchy rain", "分散小雨");
            putLabel("WeatherCode.179", "Patchy snow", "分散小雪");
            putLabel("WeatherCode.182", "Patchy sleet", "分散雨夹雪");
            putLabel("WeatherCode.185", "Patchy freezing drizzle", "分散冻毛雨");
            putLabel("WeatherCode.200", "Thundery outbreaks", "雷暴雨");
            putLabel("WeatherCode.227", "Blowing snow", "飞雪");
            putLabel("WeatherCode.230", "Blizzard", "暴风雪");
            putLabel("WeatherCode.248", "Fog", "雾");
            putLabel("WeatherCode.260", "Freezing fog", "冻雾");
            putLabel("WeatherCode.263", "Patchy light drizzle", "分散小毛雨");
            putLabel("WeatherCode.266", "Light drizzle", "小毛雨");
            putLabel("WeatherCode.281", "Freezing drizzle", "冻毛雨");
            putLabel("WeatherCode.284", "Heavy freezing drizzle", "大冻毛雨");
            putLabel("WeatherCode.293", "Patchy light rain", "分散小雨");
            putLabel("WeatherCode.296", "Light rain", "小雨");
            putLabel("WeatherCode.299", "Moderate rain at times", "有时中雨");
            putLabel("WeatherCode.302", "Moderate rain", "中雨");
            putLabel("WeatherCode.305", "Heavy rain at times", "时有大雨");
            putLabel("WeatherCode.308", "Heavy rain", "大雨");
            putLabel("WeatherCode.311", "Light freezing rain", "小冻雨");
            putLabel("WeatherCode.314", "Moderate or Heavy freezing rain", "大冻雨");
            putLabel("WeatherCode.317", "Light sleet", "小雨夹雪");
            putLabel("WeatherCode.320", "Moderate or heavy sleet", "大雨夹雪");
            putLabel("WeatherCode.323", "Patchy light snow", "分散小雪");
            putLabel("WeatherCode.326", "Light snow", "小雪");
            // From here on the Chinese argument is empty, so putLabel copies the first argument
            // into the Chinese map as well, and both locales receive the same text for these
            // codes.
            putLabel("WeatherCode.329", "分散中雪", "");
            putLabel("WeatherCode.332", "中雪", "");
            putLabel("WeatherCode.335", "分散大雪", "");
            putLabel("WeatherCode.338", "大雪", "");
            putLabel("WeatherCode.350", "冰雹", "");
            putLabel("WeatherCode.353", "小阵雨", "");
            putLabel("WeatherCode.356", "中到大阵雨", "");
            putLabel("WeatherCode.359", "暴雨阵雨", "");
            putLabel("WeatherCode.362", "小冻阵雨", "");
            putLabel("WeatherCode.365", "中到大雨冰阵雨", "");
            putLabel("WeatherCode.368", "小冰阵雨", "");
            putLabel("WeatherCode.371", "中到大雨冰阵雨", "");
            putLabel("WeatherCode.374", "冰雹小阵雨", "");
            putLabel("WeatherCode.377", "冰雹中到大阵雨", "");
            putLabel("WeatherCode.386", "小雷雨", "");
            putLabel("WeatherCode.389", "中到大雷雨", "");
            putLabel("WeatherCode.392", "小雷雪", "");
            putLabel("WeatherCode.395", "中到大雷雪", "");
            
            // DayOffset
            putLabel("DayOffset.TODAY", "Today", "今天");
            // Only four offsets are registered. Any other DayOffset suffix falls back.
            putLabel("DayOffset.TOMORROW", "Tomorrow", "明天");
            putLabel("DayOffset.IN2DAYS", "In two days", "两天后");
            putLabel("DayOffset.IN3DAYS", "In three days", "三天后");

            // Groups without a heading comment follow the same TypeName.VALUE scheme.
            putLabel("AudioManagerMode.NORMAL", "Normal", "正常");
            putLabel("AudioManagerMode.RINGTONE", "Ringtone", "响铃状态");
            putLabel("AudioManagerMode.IN_CALL", "In Call", "正在通话");
            putLabel("AudioManagerMode.IN_COMMUNICATION", "In Communication (Android 3+)", "无法接通(Android 3+)");
            
            // Four service-state keys. Any other state suffix misses.
            putLabel("PhoneServiceState.IN_SERVICE", "In Service", "在服务区");
            putLabel("PhoneServiceState.OUT_OF_SERVICE", "Out of Service", "不在服务区");
            putLabel("PhoneServiceState.EMERGENCY_ONLY", "Emergency Only", "仅紧急拨号");
            putLabel("PhoneServiceState.POWER_OFF", "Power Off", "关机状态");

            // The same six-key threshold layout as the battery and audio-volume groups, with its
            // own texts.
            putLabel("PhoneSignalStrengthCondition.BECOMES_LOWER_THAN", "becomes lower than", "低至");
            putLabel("PhoneSignalStrengthCondition.BECOMES_HIGHER_THAN", "becomes higher than", "高至");
            putLabel("PhoneSignalStrengthCondition.BECOMES_EQUAL", "becomes equal to", "低至或高至");
            putLabel("PhoneSignalStrengthCondition.LOWER_THAN", "lower than", "低于");
            putLabel("PhoneSignalStrengthCondition.HIGHER_THAN", "higher than", "高于");
            putLabel("PhoneSignalStrengthCondition.EQUAL", "exactly", "等于");
            
            putLabel("BluetoothDeviceProfile.ANY", "Any", "任意");
            // Profile names without version notes. The "WithAndroidVersion" group below stores
            // separate texts for the same suffixes.
            putLabel("BluetoothDeviceProfile.HEADSET", "Headset", "耳机");
            putLabel("BluetoothDeviceProfile.A2DP", "Advanced Audio Distribution", "高级分配器");
            putLabel("BluetoothDeviceProfile.HEALTH", "Health", "健康");
            putLabel("BluetoothDeviceProfile.INPUT_DEVICE", "Input Device", "输入设备");
            putLabel("BluetoothDeviceProfile.PAN", "Personal Area Network", "个人局域网");
            putLabel("BluetoothDeviceProfile.PBAP", "Phone Book Access", "通讯录访问");
            putLabel("BluetoothDeviceProfile.GATT", "Generic Attribute Profile", "通用属性配置文件");
            putLabel("BluetoothDeviceProfile.GATT_SERVER", "Generic Attribute Profile Server", "通用属性配置文件服务器");
            putLabel("BluetoothDeviceProfile.MAP", "Message Access Profile", "消息访问配置文件");
            putLabel("BluetoothDeviceProfile.A2DP_SINK", "Advanced Audio Distribution Sink", "高级分配接收器");
            putLabel("BluetoothDeviceProfile.AVRCP_CONTROLLER", "Audio Video Remote Control", "声像遥控器");
            
            // These keys have a three-part prefix. getLabels still reaches them when getName()
            // returns "BluetoothDeviceProfile.WithAndroidVersion", because the tag is simply name,
            // dot, value.
            putLabel("BluetoothDeviceProfile.WithAndroidVersion.ANY", "Any", "任意");
            putLabel("BluetoothDeviceProfile.WithAndroidVersion.HEADSET", "Headset (Android 3+)", "耳机(Android 3+)");
            putLabel("BluetoothDeviceProfile.WithAndroidVersion.A2DP", "Advanced Audio Distribution (Android 3+)", "高级分配器(Android 3+)");
            putLabel("BluetoothDeviceProfile.WithAndroidVersion.HEALTH", "Health (Android 4+)", "健康(Android 4+)");
            putLabel("BluetoothDeviceProfile.WithAndroidVersion.INPUT_DEVICE", "Input Device (Unofficial)", "输入设备(非官方)");
            putLabel("BluetoothDeviceProfile.WithAndroidVersion.PAN", "Personal Area Network (Unofficial)", "个人局域网(非官方)");
            putLabel("BluetoothDeviceProfile.WithAndroidVersion.PBAP", "Phone Book Access (Unofficial)", "通讯录访问(非官方)");
            putLabel("BluetoothDeviceProfile.WithAndroidVersion.GATT", "Generic Attribute Profile (Android 4.3+)", "通用属性配置文件(Android 4.3+)");
            putLabel("BluetoothDeviceProfile.WithAndroidVersion.GATT_SERVER", "Generic Attribute Profile Server (Android 4.3+)", "通用属性配置文件服务器(Android 4.3+)");
            putLabel("BluetoothDeviceProfile.WithAndroidVersion.MAP", "Message Access Profile (Unofficial)", "消息访问配置文件(非官方)");
            putLabel("BluetoothDeviceProfile.WithAndroidVersion.A2DP_SINK", "Advanced Audio Distribution Sink (Unofficial)", "高级分配接收器(非官方)");
            putLabel("BluetoothDeviceProfile.WithAndroidVersion.AVRCP_CONTROLLER", "Audio Video Remote Control (Unofficial)", "声像遥控器(非官方)");

            // Player actions. TOGGLE_PAUSE and PLAY are separate keys with separate texts.
            putLabel("AudioPlayerBroadcastAction.LAUNCH", "Launch", "启动");
            putLabel("AudioPlayerBroadcastAction.PLAY", "Play", "播放");
            putLabel("AudioPlayerBroadcastAction.PREVIOUS", "Previous", "上一曲");
            putLabel("AudioPlayerBroadcastAction.NEXT", "Next", "下一曲");
            putLabel("AudioPlayerBroadcastAction.TOGGLE_PAUSE", "Play/Pause", "播放/暂停");
            putLabel("AudioPlayerBroadcastAction.PAUSE", "Pause", "暂停");
            putLabel("AudioPlayerBroadcastAction.STOP", "Stop", "停止");
            putLabel("AudioPlayerBroadcastAction.CYCLE_REPEAT", "Cycle Repeat", "循环播放");
            putLabel("AudioPlayerBroadcastAction.TOGGLE_SHUFFLE", "Toggle Shuffle", "随机播放");
            
            // The KEYCODE_ suffixes are plain text inside the key. Nothing here reads a key code
            // number.
            putLabel("AudioPlayerMediaButton.KEYCODE_MEDIA_PLAY_PAUSE", "Play/Pause", "播放/暂停");
            putLabel("AudioPlayerMediaButton.KEYCODE_MEDIA_STOP", "Stop", "停止");
            putLabel("AudioPlayerMediaButton.KEYCODE_MEDIA_NEXT", "Next", "下一曲");
            putLabel("AudioPlayerMediaButton.KEYCODE_MEDIA_PREVIOUS", "Previous", "上一曲");
            putLabel("AudioPlayerMediaButton.KEYCODE_MEDIA_FAST_FORWARD", "Fast Forward", "快进");
            putLabel("AudioPlayerMediaButton.KEYCODE_MEDIA_REWIND", "Rewind", "快退");
            putLabel("AudioPlayerMediaButton.KEYCODE_MEDIA_PLAY", "Play", "播放");
            putLabel("AudioPlayerMediaButton.KEYCODE_MEDIA_PAUSE", "Pause", "暂停");
            putLabel("AudioPlayerMediaButton.KEYCODE_MEDIA_CLOSE", "Close", "关闭");
            putLabel("AudioPlayerMediaButton.KEYCODE_MEDIA_EJECT", "Eject", "弹出");
            putLabel("AudioPlayerMediaButton.KEYCODE_MEDIA_RECORD", "Record", "录制");
            putLabel("AudioPlayerMediaButton.KEYCODE_MEDIA_AUDIO_TRACK", "Track", "曲目");
            
            // MediaButtonKey repeats the AudioPlayerMediaButton entries and adds
            // KEYCODE_HEADSETHOOK, which has no AudioPlayerMediaButton entry, so that lookup
            // misses under the other prefix.
            putLabel("MediaButtonKey.KEYCODE_MEDIA_PLAY_PAUSE", "Play/Pause", "播放/暂停");
            putLabel("MediaButtonKey.KEYCODE_MEDIA_STOP", "Stop", "停止");
            putLabel("MediaButtonKey.KEYCODE_MEDIA_NEXT", "Next", "下一曲");
            putLabel("MediaButtonKey.KEYCODE_MEDIA_PREVIOUS", "Previous", "上一曲");
            putLabel("MediaButtonKey.KEYCODE_MEDIA_FAST_FORWARD", "Fast Forward", "快进");
            putLabel("MediaButtonKey.KEYCODE_MEDIA_REWIND", "Rewind", "快退");
            putLabel("MediaButtonKey.KEYCODE_MEDIA_PLAY", "Play", "播放");
            putLabel("MediaButtonKey.KEYCODE_MEDIA_PAUSE", "Pause", "暂停");
            putLabel("MediaButtonKey.KEYCODE_MEDIA_CLOSE", "Close", "关闭");
            putLabel("MediaButtonKey.KEYCODE_MEDIA_EJECT", "Eject", "弹出");
            putLabel("MediaButtonKey.KEYCODE_MEDIA_RECORD", "Record", "录制");
            putLabel("MediaButtonKey.KEYCODE_MEDIA_AUDIO_TRACK", "Track", "曲目");
            putLabel("MediaButtonKey.KEYCODE_HEADSETHOOK", "Headset Hook", "耳机挂机");
            
            // Three compass types. Each text is stored independently of the other groups.
            putLabel("CompassType.PERIODIC", "Periodic", "周期性的");
            putLabel("CompassType.ON_CHANGE", "On Change", "方向变化");
            putLabel("CompassType.RELATIVE_SECTORS", "On Relative Sector Change", "扇区变化");
            
            // NotificationIconType:
            putLabel("NotificationIconType.BUILTIN", "Built-in icon", "内置的图标");
            // Only the CUSTOM text carries a version note. QuickSettingsIconType.CUSTOM below has
            // none, and the two keys are looked up separately.
            putLabel("NotificationIconType.CUSTOM", "Custom icon (Android 6+)", "自定义图标(Android 6+)");

            // QuickSettingsIconType:
            putLabel("QuickSettingsIconType.BUILTIN", "Built-in icon", "内置的图标");
            putLabel("QuickSettingsIconType.CUSTOM", "Custom icon", "自定义图标");

            // QuickSettingsTileState:
            putLabel("QuickSettingsTileState.UNAVAILABLE", "Unavailable", "不可用");
            // Three tile states. An unknown state suffix falls back.
            putLabel("QuickSettingsTileState.INACTIVE", "Inactive", "未激活");
            putLabel("QuickSettingsTileState.ACTIVE", "Active", "已激活");

            // NotificationIcon:
            putLabel("NotificationIcon.BATTERY", "Battery", "电量");
            // One key per icon suffix. The texts are display names only, and no icon resource is
            // looked up here.
            putLabel("NotificationIcon.CAR", "Car", "汽车");
            putLabel("NotificationIcon.CLOCK", "Clock", "时钟");
            putLabel("NotificationIcon.CLOUD", "Cloud", "云朵");
            putLabel("NotificationIcon.FACTORY", "Factory", "工厂");
            putLabel("NotificationIcon.FLASH", "Flash", "闪光");
            putLabel("NotificationIcon.GLOBE", "Globe", "地球");
            putLabel("NotificationIcon.GRID", "Grid", "网格");
            putLabel("NotificationIcon.GROUP", "Group", "群组");
            putLabel("NotificationIcon.HEADSET", "Headset", "耳机");
            putLabel("NotificationIcon.HEART", "Heart", "心形");
            putLabel("NotificationIcon.HOUSE", "House", "房子");
            putLabel("NotificationIcon.INFO", "Information", "信息");
            putLabel("NotificationIcon.LABELS", "Labels", "标签");
            putLabel("NotificationIcon.LIGHTBULB", "Lightbulb", "灯泡");
            putLabel("NotificationIcon.LOCKED", "Locked", "锁定");
            putLabel("NotificationIcon.MAIL", "Mail", "邮件");
            putLabel("NotificationIcon.MAP", "Map", "地图");
            putLabel("NotificationIcon.MICROPHONE", "Microphone", "麦克风");
            putLabel("NotificationIcon.SEARCH", "Search", "搜索");
            putLabel("NotificationIcon.PLAY", "Play", "播放");
            putLabel("NotificationIcon.PAUSE", "Pause", "暂停");
            putLabel("NotificationIcon.STOP", "Stop", "停止");
            putLabel("NotificationIcon.PREVIOUS", "Previous", "上一曲");
            putLabel("NotificationIcon.NEXT", "Next", "下一曲");
            putLabel("NotificationIcon.FAST_FORWARD", "Fast forward", "快进");
            putLabel("NotificationIcon.REWIND", "Rewind", "快退");
            putLabel("NotificationIcon.DOWNLOAD", "Download", "下载");
            putLabel("NotificationIcon.NOTIFICATION", "Notification", "通知");
            putLabel("NotificationIcon.SAVE", "Save", "保存");
            putLabel("NotificationIcon.DISCARD", "Discard", "回收站");
            putLabel("NotificationIcon.EDIT", "Edit", "编辑");
            putLabel("NotificationIcon.REMOVE", "Remove", "移除");
            putLabel("NotificationIcon.UNDO", "Undo", "撤消");
            putLabel("NotificationIcon.BLUETOOTH", "Bluetooth", "蓝牙");
            putLabel("NotificationIcon.CALL", "Call", "拨号");
            putLabel("NotificationIcon.END_CALL", "End call", "挂断");
            putLabel("NotificationIcon.ACCOUNTS", "Accounts", "帐户");
            putLabel("NotificationIcon.ALARMS", "Alarms", "闹钟");
            putLabel("NotificationIcon.SHARE", "Share", "分享");
            putLabel("NotificationIcon.SEND", "Send", "发送");
            putLabel("NotificationIcon.REPLY", "Reply", "回复");
            putLabel("NotificationIcon.FORWARD", "Forward", "向前");
            putLabel("NotificationIcon.PERSON", "Person", "个人");
            putLabel("NotificationIcon.QUESTION", "Question", "疑问");
            putLabel("NotificationIcon.SOUND_OFF", "Sound Off", "静音");
            putLabel("NotificationIcon.SOUND_ON", "Sound On", "声音");
            putLabel("NotificationIcon.VIBRATION", "Vibration", "振动");
            putLabel("NotificationIcon.STAR_EMPTY", "Star Empty", "白星");
            putLabel("NotificationIcon.STAR_FULL", "Star Full", "满星");
            putLabel("NotificationIcon.STAR_HALF_FULL", "Star Half-Full", "半星");
            putLabel("NotificationIcon.THUMB_DOWN", "Thumb Down", "批评");
            putLabel("NotificationIcon.THUMB_UP", "Thumb Up", "赞扬");
            putLabel("NotificationIcon.UNLOCKED", "Unlocked", "解锁");
            putLabel("NotificationIcon.WAND", "Wand", "魔法");
            putLabel("NotificationIcon.WARN", "Warning", "警告");
            putLabel("NotificationIcon.SETTINGS", "Settings", "设置");
            putLabel("NotificationIcon.CALENDAR", "Calendar", "日历");
            putLabel("NotificationIcon.BRIGHTNESS_AUTO", "Brightness Auto", "自适应亮度");
            putLabel("NotificationIcon.BRIGHTNESS_LOW", "Brightness Low", "低亮度");
            putLabel("NotificationIcon.BRIGHTNESS_MEDIUM", "Brightness Medium", "中亮度");
            putLabel("NotificationIcon.BRIGHTNESS_HIGH", "Brightness High", "高亮度");
            putLabel("NotificationIcon.NETWORK_WIFI", "Network WiFi", "无线网络");
            putLabel("NotificationIcon.NETWORK_CELL", "Network Cell", "移动网络");
            // Some labels are the same in both languages. Passing the same text twice still goes
            // through putLabel, which stores it unchanged.
            putLabel("NotificationIcon.NUMBER_ONE", "1", "1");
            putLabel("NotificationIcon.NUMBER_TWO", "2", "2");
            putLabel("NotificationIcon.NUMBER_THREE", "3", "3");
            putLabel("NotificationIcon.CHAR_A", "A", "A");
            putLabel("NotificationIcon.CHAR_B", "B", "B");
            putLabel("NotificationIcon.CHAR_C", "C", "C");
            putLabel("NotificationIcon.AUTOMAGIC", "Automagic", "Automagic");
            
            // MINUTES_60 is labelled "1 Hour", so a label need not repeat its suffix.
            putLabel("InexactInterval.MINUTES_15", "15 Minutes", "15分钟");
            putLabel("InexactInterval.MINUTES_30", "30 Minutes", "30分钟");
            putLabel("InexactInterval.MINUTES_60", "1 Hour", "1小时");
            putLabel("InexactInterval.HOURS_12", "12 Hours", "12小时");
            putLabel("InexactInterval.HOURS_24", "24 Hours", "24小时");
            // UNSPECIFIED is shown as "Reset to default" rather than as its suffix.
            putLabel("ScreenOrientation.UNSPECIFIED", "Reset to default", "默认");
            putLabel("ScreenOrientation.LANDSCAPE", "Landscape", "横屏");
            putLabel("ScreenOrientation.PORTRAIT", "Portrait", "竖屏");
            putLabel("ScreenOrientation.USER", "User", "用户");
            putLabel("ScreenOrientation.BEHIND", "Behind", "后面");
            putLabel("ScreenOrientation.SENSOR", "Sensor", "跟随传感器");
            putLabel("ScreenOrientation.NOSENSOR", "Don't use sensor", "不使用");
            putLabel("ScreenOrientation.SENSOR_LANDSCAPE", "Sensor Landscape", "传感器横屏");
            putLabel("ScreenOrientation.SENSOR_PORTRAIT", "Sensor Portrait", "传感器竖屏");
            putLabel("ScreenOrientation.REVERSE_LANDSCAPE", "Reverse Landscape", "反向横屏");
            putLabel("ScreenOrientation.REVERSE_PORTRAIT", "Reverse Portrait", "反向竖屏");
            putLabel("ScreenOrientation.FULL_SENSOR", "Sensor all orientations", "所有方向");
            // The suffixes in this group and the next three are lower-case. Lookups are
            // case-sensitive, so "AlignValue.LEFT" misses.
            putLabel("AlignValue.left", "Left", "左侧");
            putLabel("AlignValue.center", "Center", "中间");
            putLabel("AlignValue.right", "Right", "右侧");

            putLabel("VerticalTextAlignValue.top", "Top", "上方");
            putLabel("VerticalTextAlignValue.middle", "Middle", "中间");
            putLabel("VerticalTextAlignValue.bottom", "Bottom", "下方");

            putLabel("TextstyleValue.normal", "Normal", "正常");
            putLabel("TextstyleValue.bold", "Bold", "粗体");
            putLabel("TextstyleValue.italic", "Italic", "斜体");
            putLabel("TextstyleValue.bold_italic", "Bold Italic", "粗斜体");

            putLabel("TypefaceValue.sansserif", "Sansserif", "无衬线");
            putLabel("TypefaceValue.serif", "Serif", "衬线");
            putLabel("TypefaceValue.monospace", "Monospace", "等宽");

            // CameraFacing:
            putLabel("CameraFacing.0", "Back", "后置");
            // The suffix is a single digit. Only "0" and "1" are registered, so any other digit
            // falls back.
            putLabel("CameraFacing.1", "Front", "前置");

            // CameraSceneMode
            putLabel("CameraSceneMode.auto", "Auto", "自动");
            // The suffixes keep their dashes. If a key such as "CameraSceneMode.dusk-dawn" were
            // missing, getLabelOrFormatted given "dusk-dawn" would return "Dusk dawn", the same
            // English text registered here.
            putLabel("CameraSceneMode.action", "Action", "动态");
            putLabel("CameraSceneMode.night", "Night", "晚上");
            putLabel("CameraSceneMode.party", "Party", "聚会");
            putLabel("CameraSceneMode.sunset", "Sunset", "傍晚");
            putLabel("CameraSceneMode.portrait", "Portrait", "人像");
            putLabel("CameraSceneMode.landscape", "Landscape", "风景");
            putLabel("CameraSceneMode.beach", "Beach", "海滩");
            putLabel("CameraSceneMode.snow", "Snow", "雪花");
            putLabel("CameraSceneMode.sports", "Sports", "运动");
            putLabel("CameraSceneMode.candlelight", "Candlelight", "烛光");
            putLabel("CameraSceneMode.dusk-dawn", "Dusk dawn", "黎明");
            putLabel("CameraSceneMode.fall-color", "Fall color", "秋色");
            putLabel("CameraSceneMode.text", "Text", "文本");
            putLabel("CameraSceneMode.back-light", "Back light", "背光");
            putLabel("CameraSceneMode.fireworks", "Fireworks", "烟花");
            putLabel("CameraSceneMode.night-portrait", "Night portrait", "夜间人像");
            putLabel("CameraSceneMode.steady-photo", "Steady photo", "防抖");
            putLabel("CameraSceneMode.theatre", "Theatre", "剧院");
            putLabel("CameraSceneMode.barcode", "Barcode", "条形码");
            putLabel("CameraSceneMode.beauty-mode", "Beauty mode", "美颜");
            putLabel("CameraSceneMode.background-blur", "Background blur", "虚化背景");
            putLabel("CameraSceneMode.backlight-hdr", "Backlight HDR", "背光HDR");
            putLabel("CameraSceneMode.close-up", "Close-up", "特写");
            putLabel("CameraSceneMode.white-board", "Whiteboard", "白板");
            putLabel("CameraSceneMode.flowers", "Flowers", "花朵");

            // "backlight" and "back-light" are two separate keys. The dash is part of the key, so
            // each spelling needs its own entry.
            putLabel("CameraSceneMode.backlight", "Backlight", "背光");
            putLabel("CameraSceneMode.backlight_portrait", "Backlight Portrait", "背光人像");

            // Color effects:
            putLabel("CameraColorEffect.none", "None", "无");
            // CameraColorEffect keys keep lower-case and dashed suffixes, such as "washed-out",
            // just as the camera scene keys do.
            putLabel("CameraColorEffect.negative", "Negative", "负片");
            putLabel("CameraColorEffect.solarize", "Solarize", "曝光过度");
            putLabel("CameraColorEffect.sepia", "Sepia", "深褐色");
            putLabel("CameraColorEffect.mono", "Black and white", "黑白照");
            putLabel("CameraColorEffect.whiteboard", "Whiteboard", "白板");
            putLabel("CameraColorEffect.cartoonify", "Cartoonify", "卡通化");
            putLabel("CameraColorEffect.washed-out", "Washed out", "退色");
            putLabel("CameraColorEffect.red-yellow-point", "Red-Yellow point", "红黄点");
            putLabel("CameraColorEffect.blue-point", "Blue point", "蓝点");
            putLabel("CameraColorEffect.green-point", "Green point", "绿点");
            putLabel("CameraColorEffect.warm-vintage", "Warm vintage", "暖色调");
            putLabel("CameraColorEffect.cold-vintage", "Cold vintage", "冷色调");
            putLabel("CameraColorEffect.blackboard", "Blackboard", "黑板");
            putLabel("CameraColorEffect.aqua", "Aqua", "浅绿色");
            putLabel("CameraColorEffect.posterize", "Posterize", "色彩分离");
            putLabel("CameraColorEffect.vivid", "Vivid", "鲜艳");
            putLabel("CameraColorEffect.emboss", "Emboss", "浮雕");
            // The nv- keys carry the same texts as the plain vivid and emboss keys. Without them,
            // getLabelOrFormatted given "nv-vivid" would return " vivid", because it strips "nv",
            // turns the dash into a leading space and upper-cases that space, which does not
            // change it.
            putLabel("CameraColorEffect.nv-vivid", "Vivid", "鲜艳");
            putLabel("CameraColorEffect.nv-emboss", "Emboss", "浮雕");

            // Flash modes
            putLabel("CameraFlashMode.off", "Off", "关闭");

            // The blank lines between the flash mode entries have no effect; every putLabel runs
            // in order.
            putLabel("CameraFlashMode.on", "On", "开启");

            putLabel("CameraFlashMode.auto", "Auto", "自动");

            putLabel("CameraFlashMode.torch", "Torch", "电筒");

            putLabel("CameraFlashMode.red-eye", "Red eye", "红眼");

            // White balance
            putLabel("CameraWhiteBalance.auto", "Auto", "自动");
            // The dashed suffix "cloudy-daylight" must be passed with its dash.
            putLabel("CameraWhiteBalance.daylight", "Daylight", "白天");
            putLabel("CameraWhiteBalance.cloudy-daylight", "Cloudy daylight", "阴天");
            putLabel("CameraWhiteBalance.fluorescent", "Fluorescent", "荧光");
            putLabel("CameraWhiteBalance.incandescent", "Incandescent", "白炽");
            putLabel("CameraWhiteBalance.shade", "Shade", "阴影");
            putLabel("CameraWhiteBalance.twilight", "Twilight", "昏暗");

            // Focus modes
            putLabel("CameraFocusMode.auto", "Auto", "自动");
            // Focus mode keys. continuous-video and continuous-picture are two separate dashed
            // keys.
            putLabel("CameraFocusMode.infinity", "Infinity", "无穷");
            putLabel("CameraFocusMode.hyperfocal", "Hyperfocal", "泛焦");
            putLabel("CameraFocusMode.macro", "Macro", "微距");
            putLabel("CameraFocusMode.fixed", "Fixed", "固定");
            putLabel("CameraFocusMode.continuous-video", "Continuous Video", "连续视频");
            putLabel("CameraFocusMode.continuous-picture", "Continuous Picture", "连续拍照");
            // The English text spells out the expansion in parentheses; the suffix stays
            // lower-case.
            putLabel("CameraFocusMode.edof", "EDOF (Extended Depth Of Field)", "扩展景深");

            // DEFAULT is one of sixteen category keys. REMINDER alone carries a version note.
            putLabel("NotificationCategory.DEFAULT", "Default", "默认");
            putLabel("NotificationCategory.ALARM", "Alarm", "闹钟");
            putLabel("NotificationCategory.CALL", "Call", "拨号");
            putLabel("NotificationCategory.EMAIL", "Email", "邮件");
            putLabel("NotificationCategory.ERROR", "Error", "错误");
            putLabel("NotificationCategory.EVENT", "Event", "事件");
            putLabel("NotificationCategory.MESSAGE", "Message", "消息");
            putLabel("NotificationCategory.PROGRESS", "Progress", "进度");
            putLabel("NotificationCategory.PROMO", "Promotion", "广告");
            putLabel("NotificationCategory.RECOMMENDATION", "Recommendation", "推荐");
            putLabel("NotificationCategory.REMINDER", "Reminder (Android 6+)", "提醒(Android 6+)");
            putLabel("NotificationCategory.SERVICE", "Service", "服务");
            putLabel("NotificationCategory.SOCIAL", "Social", "社交");
            putLabel("NotificationCategory.STATUS", "Status", "状态");
            putLabel("NotificationCategory.SYSTEM", "System", "系统");
            putLabel("NotificationCategory.TRANSPORT", "Media transport", "媒体传输");
            
            // DEFAULT is shown as "Normal", so a caller that displays labels never shows the word
            // "Default" for this group.
            putLabel("NotificationPriority.MIN", "Minimum", "最低");
            putLabel("NotificationPriority.LOW", "Low", "较低");
            putLabel("NotificationPriority.DEFAULT", "Normal", "正常");
            putLabel("NotificationPriority.HIGH", "High", "较高");
            putLabel("NotificationPriority.MAX", "Maximum", "最高");
            
            // The texts contain a newline, so one label can render as two lines, and MAX ends with
            // a newline after its first word. The texts are also shifted against the suffixes: MIN
            // shows "Low", LOW shows "Medium", DEFAULT shows "High".
            putLabel("NotificationChannelImportance.MIN", "Low\nShow silently and minimize", "低\n静音并最小化");
            putLabel("NotificationChannelImportance.LOW", "Medium\nShow silently", "中等\n静音");
            putLabel("NotificationChannelImportance.DEFAULT", "High\nMake sound", "高\n声音");
            putLabel("NotificationChannelImportance.HIGH", "Urgent\nMake sound and pop on screen", "紧急\n声音并弹出窗口");
            putLabel("NotificationChannelImportance.MAX", "Maximum\n", "最高\n");
            
            // The texts describe behaviour rather than repeating the VISIBILITY_ suffixes.
            putLabel("NotificationChannelLockscreenVisibility.VISIBILITY_SECRET", "Don't show notifications at all", "不显示内容");
            putLabel("NotificationChannelLockscreenVisibility.VISIBILITY_PRIVATE", "Hide sensitive content", "隐藏敏感内容");
            putLabel("NotificationChannelLockscreenVisibility.VISIBILITY_PUBLIC", "Show all notification content", "显示所有内容");

            // Three visibility keys, separate from the lock screen visibility keys above, which
            // share similar suffixes.
            putLabel("NotificationVisibility.SECRET", "Secret", "秘密");
            putLabel("NotificationVisibility.PRIVATE", "Private", "个人");
            putLabel("NotificationVisibility.PUBLIC", "Public", "公众");

            // Four query criteria, each with its own key.
            putLabel("CallLogQueryCriteria.NEWEST", "Newest call", "最近通话");
            putLabel("CallLogQueryCriteria.NEWEST_INCOMING", "Newest incoming call", "最近打入");
            putLabel("CallLogQueryCriteria.NEWEST_OUTGOING", "Newest outgoing call", "最近拨出");
            putLabel("CallLogQueryCriteria.NEWEST_MISSED", "Newest missed call", "最近未接");

            // Most of these texts are identical in both languages, and the suffix still decides
            // the lookup.
            putLabel("MobileDatanetworkType.DATANETWORK_TYPE_UNKNOWN", "Unknown", "未知");
            putLabel("MobileDatanetworkType.DATANETWORK_TYPE_GPRS", "GPRS", "GPRS");
            putLabel("MobileDatanetworkType.DATANETWORK_TYPE_EDGE", "EDGE", "EDGE");
            putLabel("MobileDatanetworkType.DATANETWORK_TYPE_UMTS", "UMTS", "UMTS");
            putLabel("MobileDatanetworkType.DATANETWORK_TYPE_CDMA", "CDMA", "CDMA");
            putLabel("MobileDatanetworkType.DATANETWORK_TYPE_EVDO_0", "CDMA - EvDo rev. 0", "CDMA - EvDo rev. 0");
            putLabel("MobileDatanetworkType.DATANETWORK_TYPE_EVDO_A", "CDMA - EvDo rev. A", "CDMA - EvDo rev. A");
            putLabel("MobileDatanetworkType.DATANETWORK_TYPE_1xRTT", "CDMA - 1xRTT", "CDMA - 1xRTT");
            putLabel("MobileDatanetworkType.DATANETWORK_TYPE_HSDPA", "HSDPA", "HSDPA");
            putLabel("MobileDatanetworkType.DATANETWORK_TYPE_HSUPA", "HSUPA", "HSUPA");
            putLabel("MobileDatanetworkType.DATANETWORK_TYPE_HSPA", "HSPA", "HSPA");
            putLabel("MobileDatanetworkType.DATANETWORK_TYPE_IDEN", "iDEN", "iDEN");
            putLabel("MobileDatanetworkType.DATANETWORK_TYPE_EVDO_B", "CDMA - EvDo rev. B", "CDMA - EvDo rev. B");
            putLabel("MobileDatanetworkType.DATANETWORK_TYPE_LTE", "LTE", "LTE");
            putLabel("MobileDatanetworkType.DATANETWORK_TYPE_EHRPD", "CDMA - eHRPD", "CDMA - eHRPD");
            putLabel("MobileDatanetworkType.DATANETWORK_TYPE_HSPAP", "HSPA+", "HSPA+");

            // The short SettingCategory keys omit the permission remark that the "Long." keys
            // below carry.
            putLabel("SettingCategory.SYSTEM", "System", "系统");
            putLabel("SettingCategory.SECURE", "Secure", "安全");
            putLabel("SettingCategory.GLOBAL", "Global", "全局");
            
            putLabel("SettingCategory.Long.SYSTEM", "System", "系统");
            putLabel("SettingCategory.Long.SECURE", "Secure (requires root or permission by adb)", "安全(需要Root或ADB授权)");
            putLabel("SettingCategory.Long.GLOBAL", "Global (requires root or permission by adb)", "全局(需要Root或ADB授权)");
            
            // The texts of the two DURATION keys mention a duration, but the values come from
            // elsewhere; this class only returns the text.
            putLabel("PressureCondition.DECLINES_BELOW", "Declines below", "低于");
            putLabel("PressureCondition.RISES_ABOVE", "Rises above", "高于");
            putLabel("PressureCondition.DECLINE_WITHIN_TIME_RANGE", "Declines within duration", "持续减少");
            putLabel("PressureCondition.RISE_WITHIN_TIME_RANGE", "Rises within duration", "持续增加");

            // Network mode suffixes are used exactly as they stand, including their odd spellings,
            // so a caller must pass the identical string.
            putLabel("MobileNetworkMode.WCDMA_PREF", "WCDMA preferred (2G/3G)", "首选WCDMA(2G/3G)");
            putLabel("MobileNetworkMode.GSM_ONLY", "GSM only (2G)", "仅GSM(2G)");
            putLabel("MobileNetworkMode.WCDMA_ONLY", "WCDMA only (3G)", "仅WCDMA(3G)");
            putLabel("MobileNetworkMode.GSM_UMTS", "GSM/WCDMA (PRL) (2G/3G)", "GSM 或 WCDMA(并联)(2G/3G)");
            putLabel("MobileNetworkMode.CDMA", "CDMA and EvDo (PRL) (2G/3G)", "CDMA 和 EvDo(并联)(2G/3G)");
            putLabel("MobileNetworkMode.CDMA_NO_EVDO", "CDMA only (2G)", "仅CDMA(2G)");
            putLabel("MobileNetworkMode.EVDO_NO_CDMA", "EvDo only (3G)", "仅EvDo(3G)");
            putLabel("MobileNetworkMode.GLOBAL", "GSM/WCDMA, CDMA, and EvDo (PRL) (2G/3G)", "GSM 或 WCDMA、CDMA 和 EvDo(并联)(2G/3G)");
            putLabel("MobileNetworkMode.LTE_CDMA_EVDO", "LTE, CDMA and EvDo (2G/3G/4G)", "LTE、CDMA 和 EvDo(2G/3G/4G)");
            putLabel("MobileNetworkMode.LTE_GSM_WCDMA", "LTE, GSM/WCDMA (2G/3G/4G)", "LTE、GSM 或 WCDMA(2G/3G/4G)");
            putLabel("MobileNetworkMode.LTE_CMDA_EVDO_GSM_WCDMA", "LTE, CDMA, EvDo, GSM/WCDMA (2G/3G/4G)", "LTE、CDMA、EvDo、GSM 或 WCDMA(2G/3G/4G)");
            putLabel("MobileNetworkMode.LTE_ONLY", "LTE only (4G)", "仅LTE(4G)");
            putLabel("MobileNetworkMode.LTE_WCDMA", "LTE/WCDMA (3G/4G)", "LTE 或 WCDMA(3G/4G)");

            // Two time-type keys. Any other suffix falls back.
            putLabel("CalendarEventTimeType.RELATIVE", "Relative", "相对");
            putLabel("CalendarEventTimeType.ABSOLUTE", "Absolute", "绝对");

            // These keys have a three-part prefix; getLabels builds them from a name of
            // "CalendarUtils.Availability" plus the value.
            putLabel("CalendarUtils.Availability.BUSY", "Busy", "繁忙");
            putLabel("CalendarUtils.Availability.FREE", "Free", "空闲");
            putLabel("CalendarUtils.Availability.TENTATIVE", "Tentative", "暂定");

            putLabel("CalendarUtils.AccessLevel.DEFAULT", "Calendar default", "默认");
            putLabel("CalendarUtils.AccessLevel.PRIVATE", "Private", "个人");
            putLabel("CalendarUtils.AccessLevel.PUBLIC", "Public", "公众");

            putLabel("CalendarUtils.ReminderMethod.ALERT", "Notification", "通知");
            putLabel("CalendarUtils.ReminderMethod.EMAIL", "Email", "邮件");

            // SpeedCondition has only the two crossing keys, unlike PressureCondition, which adds
            // the duration keys.
            putLabel("SpeedCondition.DECLINES_BELOW", "Declines below", "低于");
            putLabel("SpeedCondition.RISES_ABOVE", "Rises above", "高于");

            // The unit texts are abbreviations in English and words in Chinese, both returned as
            // they are.
            putLabel("SpeedUnit.MS", "m/s", "米/秒");
            putLabel("SpeedUnit.KMH", "km/h", "公里/小时");
            putLabel("SpeedUnit.MPH", "mph", "英里/小时");
            putLabel("SpeedUnit.FTS", "ft/s", "英尺/秒");
            putLabel("SpeedUnit.KNOT", "knot", "海里/小时");
            putLabel("SpeedUnit.MACH", "Mach", "马赫");
            
            // Three method keys. Each lookup is independent of the SetAirplaneModeMethod keys with
            // the same SERVICE suffix.
            putLabel("LockPatternMethod.SECURE_SETTING", "Secure setting", "安全设置");
            putLabel("LockPatternMethod.DATABASE", "Database", "数据库");
            putLabel("LockPatternMethod.SERVICE", "Service", "服务");
            
            // The nine gravity positions are each a separate key; CENTER_CENTER is shown as
            // "Center".
            putLabel("GravityType.TOP_LEFT", "Top Left", "左上");
            putLabel("GravityType.TOP_CENTER", "Top Center", "中上");
            putLabel("GravityType.TOP_RIGHT", "Top Right", "右上");
            putLabel("GravityType.CENTER_RIGHT", "Center Right", "中右");
            putLabel("GravityType.CENTER_CENTER", "Center", "中心");
            putLabel("GravityType.CENTER_LEFT", "Center Left", "中左");
            putLabel("GravityType.BOTTOM_LEFT", "Bottom Left", "左下");
            putLabel("GravityType.BOTTOM_CENTER", "Bottom Center", "中下");
            putLabel("GravityType.BOTTOM_RIGHT", "Bottom Right", "右下");
            
            // Two trigger types, separate from the UserActivityType keys below.
            putLabel("UserActivityTriggerType.ACTIVITY", "Activity detected", "活动检测");
            putLabel("UserActivityTriggerType.PERIODIC", "Periodically", "定期检测");

            // UNKNOWN is registered, so an unknown activity still gets a label rather than falling
            // back to its suffix.
            putLabel("UserActivityType.STILL", "Still", "静止");
            putLabel("UserActivityType.ON_FOOT", "On foot", "步行");
            putLabel("UserActivityType.WALKING", "Walking", "竞走");
            putLabel("UserActivityType.RUNNING", "Running", "跑步");
            putLabel("UserActivityType.ON_BICYCLE", "On bicycle", "骑车");
            putLabel("UserActivityType.IN_VEHICLE", "In vehicle", "驾车");
            putLabel("UserActivityType.TILTING", "Tilting", "倾斜");
            putLabel("UserActivityType.UNKNOWN", "Unknown", "未知");
            
            // The lower-case fragments "begin" and "end" are returned exactly as stored.
            putLabel("UserActivityChangeType.STARTED", "begin", "开始");
            putLabel("UserActivityChangeType.ENDED", "end", "结束");
            
            // Method numbers are counted per group; "Method 1" here and "Method 1" under other
            // prefixes are unrelated keys.
            putLabel("AnswerRingingCallMethod.ITELEPHONY", "Method 1 (requires root)", "方案1(需要Root)");
            putLabel("AnswerRingingCallMethod.MEDIA_BUTTON", "Method 2", "方案2");
            putLabel("AnswerRingingCallMethod.TELECOM_MANAGER", "Method 3 (Android 8+)", "方案3(Android 8+)");
            
            putLabel("SetTelephonyRadioMethod.ITELEPHONY", "Method 1 (requires root)", "方案1(需要Root)");
            putLabel("SetTelephonyRadioMethod.CONNECTIVITY_MANAGER", "Method 2", "方案2");
            
            putLabel("SetWifiTetheringMethod.WIFI_MANAGER", "Method 1", "方案1");
            putLabel("SetWifiTetheringMethod.CONNECTIVITY_MANAGER", "Method 2 (requires root)", "方案2(需要Root)");
            
            // Three match types, each a separate key with its own text.
            putLabel("TextMatchType.CONTAINS_TEXT", "contains text", "包含文本");
            putLabel("TextMatchType.GLOB", "matches glob", "完全匹配");
            putLabel("TextMatchType.REGEX", "matches regex", "正则式匹配");
          
            // The BIG variants are separate keys from their plain forms.
            putLabel("NotificationTextMatchField.CONTENT_TITLE", "Content Title", "正文标题");
            putLabel("NotificationTextMatchField.CONTENT_TITLE_BIG", "Content Title Big", "正文标题(粗体)");
            putLabel("NotificationTextMatchField.TEXT", "Text", "文本");
            putLabel("NotificationTextMatchField.TEXT_BIG", "Big Text", "文本(粗体)");
            
            // TABLE_TRANSPOSED and TABLE are distinct keys; the suffix must match in full.
            putLabel("QueryContentProviderResultType.TABLE", "Table", "表格");
            putLabel("QueryContentProviderResultType.TABLE_TRANSPOSED", "Table (transposed)", "表格(转置)");
            putLabel("QueryContentProviderResultType.LIST", "List", "列表");
            putLabel("QueryContentProviderResultType.SINGLE", "Single value", "单值");
            putLabel("QueryContentProviderResultType.TEXT", "Text", "文本");
            
            // Five image operations. CROP_SCALE is shown with an ampersand.
            putLabel("ImageOperation.SCALE", "Scale", "调整大小");
            putLabel("ImageOperation.ROTATE", "Rotate", "旋转");
            putLabel("ImageOperation.MIRROR", "Mirror", "翻转");
            putLabel("ImageOperation.CROP_SCALE", "Crop & Scale", "剪裁和缩放");
            putLabel("ImageOperation.CROP_TO_SELECTION", "Crop to Selection", "剪裁选中");

            // The degree sign is a non-ASCII character in both texts, just as the Chinese texts
            // are, so the file must be compiled with a matching source encoding for these labels
            // to come out intact.
            putLabel("RotateAmount.ROTATE_CW_90", "90° clockwise", "90°顺时针旋转");
            putLabel("RotateAmount.ROTATE_CCW_90", "90° counter-clockwise", "90°逆时针旋转");
            putLabel("RotateAmount.ROTATE_180", "180°", "180°旋转");
            
            // Two mirror keys. Any other direction falls back.
            putLabel("MirrorType.MIRROR_HORIZONTALLY", "Horizontally", "水平翻转");
            putLabel("MirrorType.MIRROR_VERTICALLY", "Vertically", "垂直翻转");
            
            // The plain keys hold stand-alone texts, such as "1 second".
            putLabel("SoundLevelAverage.NO", "Without", "无");
            putLabel("SoundLevelAverage.SECOND_1", "1 second", "1秒");
            putLabel("SoundLevelAverage.SECOND_5", "5 seconds", "5秒");
            putLabel("SoundLevelAverage.SECOND_10", "10 seconds", "10秒");

            // The NO entry stores an empty text for both locales, so getLabel returns that stored
            // text rather than the key, and getLabels adds it as an element of the list.
            putLabel("SoundLevelAverage.default_name.NO", "", "");
            // The default_name keys hold short parenthesised texts for the same suffixes as the
            // plain keys above.
            putLabel("SoundLevelAverage.default_name.SECOND_1", "(1s average)", "(取1秒平均值)");
            putLabel("SoundLevelAverage.default_name.SECOND_5", "(5s average)", "(取5秒平均值)");
            putLabel("SoundLevelAverage.default_name.SECOND_10", "(10s average)", "(取10秒平均值)");

            // The LightLevelAverage entries mirror the SoundLevelAverage entries with the same
            // suffixes and texts, stored under their own prefix.
            putLabel("LightLevelAverage.NO", "Without", "无");
            putLabel("LightLevelAverage.SECOND_1", "1 second", "1秒");
            putLabel("LightLevelAverage.SECOND_5", "5 seconds", "5秒");
            putLabel("LightLevelAverage.SECOND_10", "10 seconds", "10秒");

            putLabel("LightLevelAverage.default_name.NO", "", "");
            putLabel("LightLevelAverage.default_name.SECOND_1", "(1s average)", "(取1秒平均值)");
            putLabel("LightLevelAverage.default_name.SECOND_5", "(5s average)", "(取5秒平均值)");
            putLabel("LightLevelAverage.default_name.SECOND_10", "(10s average)", "(取10秒平均值)");

            // PERMANENT is shown as "Normal".
            putLabel("AudioFocusType.TRANSIENT", "Transient", "短暂");
            putLabel("AudioFocusType.TRANSIENT_MAY_DUCK", "Transient may duck", "短暂安静");
            putLabel("AudioFocusType.PERMANENT", "Normal", "正常");
            
            // The accessibility event keys carry the event suffixes as plain text; nothing here
            // reads event type numbers.
            putLabel("AccessibilityEventType.TYPE_WINDOW_STATE_CHANGED", "Window opened", "打开窗口");
            putLabel("AccessibilityEventType.TYPE_VIEW_CLICKED", "Component clicked", "点击控件");
            // Putting TYPE_VIEW_CLICKED again with the same texts replaces the entry with equal
            // values, so both maps end up as if it had been put once.
            putLabel("AccessibilityEventType.TYPE_VIEW_CLICKED", "Component clicked", "点击控件");
            putLabel("AccessibilityEventType.TYPE_VIEW_LONG_CLICKED", "Component long clicked", "长按控件");
            putLabel("AccessibilityEventType.TYPE_VIEW_SELECTED", "Component selected", "选择控件");
            putLabel("AccessibilityEventType.TYPE_VIEW_FOCUSED", "Component focused", "聚焦控件");
            putLabel("AccessibilityEventType.TYPE_VIEW_TEXT_CHANGED", "Text changed", "输入文本");
            putLabel("AccessibilityEventType.TYPE_VIEW_TEXT_SELECTION_CHANGED", "Text selection changed", "选择文本");
            putLabel("AccessibilityEventType.TYPE_VIEW_SCROLLED", "Component scrolled", "滚动控件");
            putLabel("AccessibilityEventType.TYPE_ANNOUNCEMENT", "Announcement", "发布公告");
            
            // The UNSPECIFIED text repeats the "Reset to default" wording of
            // ScreenOrientation.UNSPECIFIED, stored under a separate key.
            putLabel("ImmersiveMode.UNSPECIFIED", "Reset to default", "恢复默认值");
            putLabel("ImmersiveMode.HIDE_NAVIGATION", "Without navigation", "隐藏导航栏");
            putLabel("ImmersiveMode.SHOW_NAVIGATION", "With navigation", "显示导航栏");

            putLabel("ConfirmDialogBackOperation.IGNORE", "Ignore", "忽略");
            // The backslashes are Java escapes, so the stored Chinese labels contain plain double
            // quotes. The NO and CANCEL texts hold a full-width comma inside the string.
            putLabel("ConfirmDialogBackOperation.YES", "Confirm with True", "确认为\"真\"");
            putLabel("ConfirmDialogBackOperation.NO", "Confirm with False, operation='no'", "确认为\"假\"，操作=放弃");
            putLabel("ConfirmDialogBackOperation.CANCEL", "Confirm with False, operation='cancel'", "确认为\"假\"，操作=取消");

            // Four handling choices. FIRST and LAST are separate from SHORTEST and LONGEST.
            putLabel("MultipleEventHandling.FIRST", "Prefer the first", "选择前面");
            putLabel("MultipleEventHandling.LAST", "Prefer the last", "选择后面");
            putLabel("MultipleEventHandling.SHORTEST", "Prefer the shortest", "选择最近");
            putLabel("MultipleEventHandling.LONGEST", "Prefer the longest", "选择最远");
            
            // The heart rate condition adds EACH_MEASUREMENT and CHANGED to the two crossing keys.
            putLabel("HeartRateCondition.EACH_MEASUREMENT", "Each measurement", "每次测量");
            putLabel("HeartRateCondition.CHANGED", "Measurement changed", "更改测量");
            putLabel("HeartRateCondition.DECLINES_BELOW", "Declines below", "低于");
            putLabel("HeartRateCondition.RISES_ABOVE", "Rises above", "高于");

            // Two method keys, numbered within this group only.
            putLabel("SetAirplaneModeMethod.SYSTEM_SETTING", "Method 1", "方案1");
            putLabel("SetAirplaneModeMethod.SERVICE", "Method 2", "方案2");

            // The protocol texts are lower-case and identical in both languages.
            putLabel("FTPProtocol.FTP", "ftp", "ftp");
            putLabel("FTPProtocol.FTPS", "ftps", "ftps");
            putLabel("FTPProtocol.FTPES", "ftpes", "ftpes");
            
            // The protection level letter is part of the label text, after a dash.
            putLabel("FTPSProtType.CLEAR", "Clear - C", "明显 - C");
            putLabel("FTPSProtType.PRIVATE", "Private - P", "私人 - P");
            
            // Three list criteria. NOT_CONNECTED is a distinct suffix, not derived from CONNECTED.
            putLabel("BluetoothDeviceListCriteria.PAIRED", "Paired", "配对");
            putLabel("BluetoothDeviceListCriteria.CONNECTED", "Connected", "已连接");
            putLabel("BluetoothDeviceListCriteria.NOT_CONNECTED", "Not connected", "未连接");
            
            // Three criteria for configured access points.
            putLabel("WifiAccessPointListCriteria.ALL_CONFIGURED", "All configured", "所有配置");
            putLabel("WifiAccessPointListCriteria.ENABLED", "Enabled", "启用");
            putLabel("WifiAccessPointListCriteria.DISABLED", "Disabled", "禁用");
            
            // Method texts carry their requirement in parentheses, as the other method groups do.
            putLabel("SetInterruptionsModeMethod.NOTIFICATION_LISTENER", "Method 1 (requires access to notifications)", "方案1(需要通知访问)");
            putLabel("SetInterruptionsModeMethod.SYSTEM_SETTING", "Method 2 (requires root)", "方案2(需要Root)");
            
            // The rate appears only in the suffix and the text; nothing here parses MBIT_ values.
            putLabel("ScreenRecordingBitRate.MBIT_2", "2 Mbit/s", "2兆比特/秒");
            putLabel("ScreenRecordingBitRate.MBIT_5", "5 Mbit/s", "5兆比特/秒");
            putLabel("ScreenRecordingBitRate.MBIT_10", "10 Mbit/s", "10兆比特/秒");
            putLabel("ScreenRecordingBitRate.MBIT_15", "15 Mbit/s", "15兆比特/秒");
            putLabel("ScreenRecordingBitRate.MBIT_20", "20 Mbit/s", "20兆比特/秒");

            // HD_FULL is shown as "HD" and HD_720P as "720p".
            putLabel("ScreenRecordingResolution.FULL", "Full", "全屏分辨率");
            putLabel("ScreenRecordingResolution.HALF", "Half", "1/2分辨率");
            putLabel("ScreenRecordingResolution.QUARTER", "Quarter", "1/4分辨率");
            putLabel("ScreenRecordingResolution.HD_FULL", "HD", "1080分辨率");
            putLabel("ScreenRecordingResolution.HD_720P", "720p", "720分辨率");

            // PhoneCellMethod registers both "Long." and short keys for each suffix, and only the
            // Long texts carry version notes.
            putLabel("PhoneCellMethod.Long.CLASSIC", "Classic", "经典");
            putLabel("PhoneCellMethod.Long.MODERN", "Modern (Android 4.2+)", "新式(Android 4.2+)");
            putLabel("PhoneCellMethod.Long.BOTH", "Classic & Modern (Android 4.2+)", "经典和新式(Android 4.2+)");
            putLabel("PhoneCellMethod.CLASSIC", "Classic", "经典");
            putLabel("PhoneCellMethod.MODERN", "Modern", "新式");
            putLabel("PhoneCellMethod.BOTH", "Classic & Modern", "经典和新式");

            // Two trigger types, each a separate key.
            putLabel("PhoneCellTriggerType.CELL_AREA", "Connection to cell area", "连接区域基站时");
            putLabel("PhoneCellTriggerType.ON_EVERY_CHANGE", "On every cell change", "每次基站变更时");
            
            // MULTIPLE is a separate key alongside the single gestures.
            putLabel("GestureType.CLICK", "Click", "点击");
            putLabel("GestureType.LONG_CLICK", "Long Click", "长按");
            putLabel("GestureType.DOUBLE_CLICK", "Double Click", "双击");
            putLabel("GestureType.SWIPE_LEFT", "Swipe Left", "向左滑动");
            putLabel("GestureType.SWIPE_RIGHT", "Swipe Right", "向右滑动");
            putLabel("GestureType.SWIPE_UP", "Swipe Up", "向上滑动");
            putLabel("GestureType.SWIPE_DOWN", "Swipe Down", "向下滑动");
            putLabel("GestureType.MULTIPLE", "Multiple", "多重");
            
            putLabel("GleeoStructureType.DOMAINS", "Domains", "范围");
            putLabel("GleeoStructureType.PROJECTS", "Projects", "项目");
            putLabel("GleeoStructureType.TASKS", "Tasks", "任务");
            
            putLabel("GmailInboxType.INBOX", "Inbox", "收件箱");
            putLabel("GmailInboxType.INBOX_PRIMARY", "Primary Inbox", "主收件箱");
            putLabel("GmailInboxType.INBOX_SOCIAL", "Social Inbox", "社交收件箱");
            putLabel("GmailInboxType.INBOX_PROMOTIONS", "Promotions Inbox", "广告收件箱");
            putLabel("GmailInboxType.INBOX_UPDATES", "Updates Inbox", "更新收件箱");
            putLabel("GmailInboxType.INBOX_FORUMS", "Forums Inbox", "论坛收件箱");
            putLabel("GmailInboxType.PRIORITY_INBOX", "Priority Inbox", "优先收件箱");
            
            // Three-part keys; getLabels reaches them when getName() returns
            // "QSTileManager.TileID".
            putLabel("QSTileManager.TileID.TILE_1", "Tile 1", "磁贴1");
            putLabel("QSTileManager.TileID.TILE_2", "Tile 2", "磁贴2");
            putLabel("QSTileManager.TileID.TILE_3", "Tile 3", "磁贴3");
            putLabel("QSTileManager.TileID.TILE_4", "Tile 4", "磁贴4");
            putLabel("QSTileManager.TileID.TILE_5", "Tile 5", "磁贴5");
            putLabel("QSTileManager.TileID.TILE_6", "Tile 6", "磁贴6");
            putLabel("QSTileManager.TileID.TILE_7", "Tile 7", "磁贴7");
            putLabel("QSTileManager.TileID.TILE_8", "Tile 8", "磁贴8");

            // WallpaperType registers both Long and short forms. Only the Long LOCK text carries a
            // version note.
            putLabel("WallpaperType.Long.SYSTEM", "Home screen", "主页");
            putLabel("WallpaperType.Long.LOCK", "Lock screen (Android 7+)", "锁屏(Android 7+)");
            putLabel("WallpaperType.SYSTEM", "Home screen", "主页");
            putLabel("WallpaperType.LOCK", "Lock screen", "锁屏");
            
            // The English texts are the suffixes with underscores turned into spaces, so they read
            // the same as the suffixes.
            putLabel("CombineImageMode.ADD", "ADD", "线性减淡");
            putLabel("CombineImageMode.CLEAR", "CLEAR", "选区减去");
            putLabel("CombineImageMode.DARKEN", "DARKEN", "变暗");
            putLabel("CombineImageMode.DST", "DST", "DST");
            putLabel("CombineImageMode.DST_ATOP", "DST ATOP", "DST叠顶");
            putLabel("CombineImageMode.DST_IN", "DST IN", "DST交叉减淡");
            putLabel("CombineImageMode.DST_OUT", "DST OUT", "DST交叉减去");
            putLabel("CombineImageMode.DST_OVER", "DST OVER", "DST穿透");
            putLabel("CombineImageMode.LIGHTEN", "LIGHTEN", "变亮");
            putLabel("CombineImageMode.MULTIPLY", "MULTIPLY", "增加交叉");
            putLabel("CombineImageMode.OVERLAY", "OVERLAY", "叠加");
            putLabel("CombineImageMode.SCREEN", "SCREEN", "滤色");
            putLabel("CombineImageMode.SRC", "SRC", "SRC");
            putLabel("CombineImageMode.SRC_ATOP", "SRC ATOP", "SRC交叉叠顶");
            putLabel("CombineImageMode.SRC_IN", "SRC IN", "SRC交叉减淡");
            putLabel("CombineImageMode.SRC_OUT", "SRC OUT", "SRC交叉减去");
            putLabel("CombineImageMode.SRC_OVER", "SRC OVER", "SRC穿透");
            putLabel("CombineImageMode.XOR", "XOR", "交叉减去");

            // Component tags. Each is registered once with its own text.
            putLabel("ComponentTag.NET", "Network", "网络");
            putLabel("ComponentTag.WIFI", "WiFi", "WiFi");
            putLabel("ComponentTag.PHONE", "Phone", "手机");
            putLabel("ComponentTag.AUTOMAGIC", "Automagic", "Automagic");
            putLabel("ComponentTag.UI", "UI", "界面");
            putLabel("ComponentTag.IMAGE", "Image", "图片");
            putLabel("ComponentTag.BLUETOOTH", "Bluetooth", "蓝牙");
            putLabel("ComponentTag.AUDIO", "Audio", "音频");
            putLabel("ComponentTag.FILE", "File", "文件");
            putLabel("ComponentTag.APP", "App", "应用");
            putLabel("ComponentTag.NOTIFICATION", "Notification", "通知");
            putLabel("ComponentTag.LOG", "Log", "日志");
            putLabel("ComponentTag.LOCATION", "Location", "定位");
            putLabel("ComponentTag.TIME", "Time", "时间");
            putLabel("ComponentTag.GLEEO", "Gleeo", "Gleeo");
            putLabel("ComponentTag.SYSTEM", "System", "系统");
            putLabel("ComponentTag.PLUGIN", "Plugin", "插件");
            putLabel("ComponentTag.VARIABLE", "Variable", "变量");
            putLabel("ComponentTag.ANDROID_WEAR", "AndroidWear", "穿戴");
            putLabel("ComponentTag.DISPLAY", "Display", "显示");
            putLabel("ComponentTag.SENSOR", "Sensor", "传感器");

            // Only "Long." keys exist here, so "RunningActivityMethod.CLASSIC" misses, unlike
            // PhoneCellMethod and WallpaperType, which register both forms.
            putLabel("RunningActivityMethod.Long.CLASSIC", "Classic", "经典");
            putLabel("RunningActivityMethod.Long.USAGE_STATISTICS", "Usage statistics (Android 5.1+, Experimental)", "使用统计(Android 5.1+，试验)");

            // Three seek types. The RELATIVE_ texts end in "by" and read as fragments before a
            // value.
            putLabel("SoundSeekType.ABSOLUTE", "Jump to position", "跳到");
            putLabel("SoundSeekType.RELATIVE_FORWARD", "Forward by", "前进");
            putLabel("SoundSeekType.RELATIVE_BACKWARD", "Backward by", "后退");
            
            // Four search types. EXACT_DISPLAY_NAME is separate from NAME.
            putLabel("ContactSearchType.CONTACT_ID", "Contact URI", "联系人URI");
            putLabel("ContactSearchType.PHONE_NUMBER", "Phone number", "手机号码");
            putLabel("ContactSearchType.NAME", "Name", "名称");
            putLabel("ContactSearchType.EXACT_DISPLAY_NAME", "Exact Display Name", "确切名称");
            
            // Three date range types. CUSTOM is a separate key.
            putLabel("DateRangeType.CURRENT_MONTH_CYCLE", "Current month cycle", "本月周期");
            putLabel("DateRangeType.PREVIOUS_MONTH_CYCLE", "Previous month cycle", "上月周期");
            putLabel("DateRangeType.CUSTOM", "Custom", "自定义");

            // Apart from DEFAULT, these texts are bare numbers, identical in both languages and
            // taken from the suffix after "SP_".
            putLabel("InputDialogFontSize.DEFAULT", "Default", "默认");
            putLabel("InputDialogFontSize.SP_8", "8", "8");
            putLabel("InputDialogFontSize.SP_10", "10", "10");
            putLabel("InputDialogFontSize.SP_12", "12", "12");
            putLabel("InputDialogFontSize.SP_14", "14", "14");
            putLabel("InputDialogFontSize.SP_16", "16", "16");
            putLabel("InputDialogFontSize.SP_18", "18", "18");
            putLabel("InputDialogFontSize.SP_20", "20", "20");
            putLabel("InputDialogFontSize.SP_30", "30", "30");
            putLabel("InputDialogFontSize.SP_40", "40", "40");
            putLabel("InputDialogFontSize.SP_60", "60", "60");
            putLabel("InputDialogFontSize.SP_80", "80", "80");
            putLabel("InputDialogFontSize.SP_100", "100", "100");
            putLabel("InputDialogFontSize.SP_150", "150", "150");
            putLabel("InputDialogFontSize.SP_200", "200", "200");

            // Four swipe keys, stored separately from the GestureType swipes with the same
            // suffixes.
            putLabel("FingerprintGesture.SWIPE_DOWN", "Swipe Down", "向下滑动");
            putLabel("FingerprintGesture.SWIPE_LEFT", "Swipe Left", "向左滑动");
            putLabel("FingerprintGesture.SWIPE_RIGHT", "Swipe Right", "向右滑动");
            putLabel("FingerprintGesture.SWIPE_UP", "Swipe Up", "向上滑动");

            // The MIME type strings are the same in both languages.
            putLabel("MailContentMimeType.TEXT_PLAIN", "text/plain", "text/plain");
            putLabel("MailContentMimeType.TEXT_HTML", "text/html", "text/html");
            
            // MOBILE is shown as "Cellular".
            putLabel("NetworkType.DEFAULT", "Default", "默认");
            putLabel("NetworkType.WIFI", "WiFi", "WiFi");
            putLabel("NetworkType.MOBILE", "Cellular", "移动数据");
        }
    }

    /**
     * Get the localized label for a given key. If no label is available, the key itself is returned.
     * @param object Label key
     * @return Localized label
     */
    public static String getLabel(String object) {
        String result;
        // The locale is read again on every call rather than cached, so a change to
        // Locale.getDefault() takes effect on the next lookup without rebuilding the maps.
        if (isChineseLocale()) {
            result = localizedLabels.get(object);
        } else {
            result = englishLabels.get(object);
        }
        // A null result from get means the key is not registered, and a null key is simply absent
        // too. For example, on an English locale getLabel("RingerMode.SILENT") gives "Silent",
        // while getLabel("RingerMode.LOUD") gives "RingerMode.LOUD" back.
        if (result != null) {
            return result;
        } else {
            return object;
        }
    }

    /**
     * Get the localized label for a given key. If no label is available, the given string is formatted:
     * <ul><li>a leading &#34;nv&#34; is removed</li>
     * <li>&#34;-&#34; (dash) is converted to &#34; &#34; (space)</li>
     * <li>the first character is turned into uppercase and all others into lowercase</li></ul>
     * <p>&#34;nonexisting-KEY&#34; becomes &#34;Nonexisting key&#34;</p>
     * @param object Label key
     * @param formattedString String that is formatted and returned if no label has been found
     * @return Localized label or formatted string
     */
    public static String getLabelOrFormatted(String object, String formattedString) {
        String result;
        // Chooses the table the same way as getLabel. Only the handling of a miss differs.
        if (isChineseLocale()) {
            result = localizedLabels.get(object);
        } else {
            result = englishLabels.get(object);
        }
        if (result != null) {
            return result;
        } else {
            // Removes a leading "nv" once and case-sensitively, so "nvnv-x" loses only the first
            // pair. A null formattedString throws NullPointerException here, but only when the key
            // was not found.
            if (formattedString.length() > 0 && formattedString.startsWith("nv")) {
                formattedString = formattedString.substring(2);
            }

            // Skipped for an empty string, such as an input of exactly "nv": substring(0, 1) would
            // throw StringIndexOutOfBoundsException, so the empty string is returned as it is.
            if (formattedString.length() > 0) {
                // String.replace swaps every dash, not just the first. For example, "fall-color-x"
                // becomes "fall color x".
                formattedString = formattedString.replace("-", " ");
                // Upper-cases the first character and lower-cases all the rest, so capitals in the
                // middle are lost. For example, "nvFOO-Bar" becomes "FOO-Bar", then "FOO Bar",
                // then "Foo bar". Both case changes use the default locale, so letters whose case
                // mapping depends on the locale can come out differently.
                formattedString = formattedString.substring(0, 1).toUpperCase() + formattedString.substring(1).toLowerCase();
            }

            return formattedString;
        }
    }

    /**
     * Check if the current Locale is a chinese language.
     * @return true if the language code equals &#34;zh&#34;
     */
    public static boolean isChineseLocale() {
        // getLanguage returns only the language code, so any zh locale, such as zh_CN or zh_TW,
        // selects the Chinese table; every other language code selects the English one.
        return "zh".equals(Locale.getDefault().getLanguage());
    }

    /**
     * Check if the current Locale is a german language.
     * @return true if the language code equals &#34;de&#34;
     */
    public static boolean isGermanLocale() {
        // Compares the language code the same way isChineseLocale does. No map here holds German
        // text, and the lookup methods call only isChineseLocale to pick a table.
        return "de".equals(Locale.getDefault().getLanguage());
    }

    /**
     * Because putLabel writes each key into both maps, the two containsKey calls give the same
     * answer; the locale only picks which map is asked. Unlike getLabel, this reports true for a
     * key whose stored label is null.
     */
    public static boolean hasLabel(String object) {
        if (isChineseLocale()) {
            return localizedLabels.containsKey(object);
        } else {
            return englishLabels.containsKey(object);
        }
    }

    /**
     * Chooses the table and does the lookup the same way as getLabel, but returns defaultString
     * for an unknown key instead of the key. For example, getLabelOrDefault("X.Y", "?") gives "?",
     * and a null default is returned as null.
     */
    public static String getLabelOrDefault(String object, String defaultString) {
        String result;
        if (isChineseLocale()) {
            result = localizedLabels.get(object);
        } else {
            result = englishLabels.get(object);
        }
        if (result != null) {
            return result;
        } else {
            return defaultString;
        }
    }

    /**
     * Returns one entry per array element, in the same order, so list index i belongs to
     * enumValues[i]. A null array throws NullPointerException at the length check, and a null
     * element throws when its getName is called.
     */
    public static ArrayList<String> getLabels(LabeledEnumValue[] enumValues) {
        ArrayList<String> labels = new ArrayList<>();
        // The early return only skips the loop; without it, an empty array would still produce the
        // same empty list.
        if (enumValues.length == 0)
            return labels;

        for (LabeledEnumValue enumValue : enumValues) {
            // For example, name "RingerMode" and value "SILENT" give "RingerMode.SILENT", which
            // becomes "Silent" on a non-Chinese locale. String concatenation turns a null name or
            // value into the text "null", so such a tag misses.
            String tag = enumValue.getName() + "." + enumValue.getValue();
            // hasLabel and getLabel each read the locale again. Since both maps hold the same
            // keys, a locale change between the two calls cannot turn a hit into a miss, though
            // the label returned could then be in the other language.
            if (LocalizedLabels.hasLabel(tag)) {
                labels.add(LocalizedLabels.getLabel(tag));
            } else {
                // A miss adds the bare value rather than the full tag that getLabel would return,
                // so an unregistered pair shows "SILENT" instead of "RingerMode.SILENT".
                labels.add(enumValue.getValue());
            }
        }
        return labels;
    }
}
