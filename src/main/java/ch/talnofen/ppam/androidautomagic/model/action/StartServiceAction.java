/*
 * Configures and runs an intent-based action that starts a background service instead of an
 * activity, reusing the StartIntentAction editor and execution path. The overrides supply the
 * service-specific parts. These are a localized description built from whichever intent parts are
 * enabled, a service picker for the component field, and a fixed list of presets for third-party
 * apps. Execution calls startService on the ActionManagerService. The flow is told the step
 * finished right after that call, so no result is awaited, which matches supportsWaitForResult
 * returning false.
 */
package ch.talnofen.ppam.androidautomagic.model.action;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.model.ExecutionContext;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowContext;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;
import ch.talnofen.ppam.androidautomagic.util.LocalizedLabels;
import ch.talnofen.ppam.androidautomagic.util.ServicePicker;

import java.util.ArrayList;

public class StartServiceAction extends StartIntentAction {

    @Override
    protected String formatDescription(Context context,
                                       String actionString,
                                       boolean actionUsed,
                                       String action,
                                       boolean categoryUsed,
                                       String category,
                                       boolean dataUsed,
                                       String data,
                                       boolean componentUsed,
                                       String packageName,
                                       String className) {
        // The 100-character capacity is only a starting size; the builder grows if the data or
        // component names are longer.
        StringBuilder description = new StringBuilder(100);

        // Each enabled part is followed by one space, so the finished text always ends with a
        // space. For example, actionString "Start", action "a" and package "p" with class "c",
        // with the category and data flags false, give "Start a p/c ".
        description.append(actionString).append(' ');
        if (actionUsed) {
            description.append(action).append(' ');
        }
        if (categoryUsed) {
            description.append(category).append(' ');
        }
        if (dataUsed) {
            description.append(data).append(' ');
        }
        // Package and class are joined with a slash; an empty class name yields "p/ " for package
        // "p".
        if (componentUsed) {
            description.append(packageName).append('/').append(className).append(' ');
        }

        // The assembled parts become the single format argument of the localized template, so the
        // template decides where they appear in the final name.
        return context.getResources().getString(R.string.action_start_service_default_name, description.toString());
    }

    /**
     * Each time the editor is bound, this resets the ID, title, content and image fields and their
     * checkboxes, the extra names label and the result extras to empty or unchecked.
     * editTextExtras is the only input left untouched, so whatever it holds stays.
     */
    @Override
    protected void bindExtraViews(EditText editTextId,
                                  CheckBox useIdCheckBox,
                                  EditText editTextTitle,
                                  CheckBox useTitleCheckBox,
                                  EditText editTextContent,
                                  CheckBox useContentCheckBox,
                                  EditText editTextImage,
                                  CheckBox useImageCheckBox,
                                  EditText editTextExtras,
                                  TextView actionExtraNames,
                                  EditText editTextResultExtras) {
        editTextId.setText("");
        useIdCheckBox.setChecked(false);
        editTextTitle.setText("");
        useTitleCheckBox.setChecked(false);
        editTextContent.setText("");
        useContentCheckBox.setChecked(false);
        editTextImage.setText("");
        useImageCheckBox.setChecked(false);
        actionExtraNames.setText("");
        editTextResultExtras.setText("");
    }

    /**
     * Liefert die Vorlagen
     *
     * @param context der Kontext
     * @return die Vorlagen
     */
    @Override
    protected ArrayList<Preset> getPresets(Context context) {
        // A new list is built on each call, so changing it does not affect later calls; its order
        // is the order of the add calls below.
        ArrayList<Preset> presets = new ArrayList<>();

        // TeslaLED on
        String teslaLedOn = LocalizedLabels.isChineseLocale() ? "开启闪光灯" : "TeslaLED on";

        // Each label is picked from the locale check just before it, in Chinese or English. Extras
        // are given as script text made of put calls, here a single boolean flag.
        presets.add(new Preset(
                teslaLedOn,
                "com.teslacoilsw.intent.FLASHLIGHT", false,
                "android.intent.category.DEFAULT", false,
                "", false,
                "", false,
                "",
                "",
                "",
                "putBoolean(\"on\", true);",
                false,
                ""
        ));

        // TeslaLED off
        String teslaLedOff = LocalizedLabels.isChineseLocale() ? "关闭闪光灯" : "TeslaLED off";

        presets.add(new Preset(
                teslaLedOff,
                "com.teslacoilsw.intent.FLASHLIGHT", false,
                "android.intent.category.DEFAULT", false,
                "", false,
                "", false,
                "",
                "",
                "",
                "putBoolean(\"off\", true);",
                false,
                ""
        ));

        // TeslaLED toggle
        String teslaLedToggle = LocalizedLabels.isChineseLocale() ? "切换闪光灯" : "TeslaLED toggle";

        presets.add(new Preset(
                teslaLedToggle,
                "com.teslacoilsw.intent.FLASHLIGHT", false,
                "android.intent.category.DEFAULT", false,
                "", false,
                "", false,
                "",
                "",
                "",
                "putBoolean(\"toggle\", true);",
                false,
                ""
        ));

        // TeslaLED strobe
        String teslaLedStrobe = LocalizedLabels.isChineseLocale() ? "闪烁闪光灯" : "TeslaLED strobe";

        // Same intent action as the three presets above; only the extra differs, here an integer
        // instead of a boolean.
        presets.add(new Preset(
                teslaLedStrobe,
                "com.teslacoilsw.intent.FLASHLIGHT", false,
                "android.intent.category.DEFAULT", false,
                "", false,
                "", false,
                "",
                "",
                "",
                "putInt(\"strobe\", 30);",
                false,
                ""
        ));

        // Yatse 播放/暂停
        String yatsePlayPause = LocalizedLabels.isChineseLocale() ? "Yatse播放/暂停" : "Yatse播放/暂停";

        // From here on the fourth boolean is true and a package name is supplied; this preset and
        // the next leave the class name empty.
        presets.add(new Preset(
                yatsePlayPause,
                "org.leetzone.android.yatsewidget.ACTION_MEDIA_COMMAND", false,
                "android.intent.category.DEFAULT", false,
                "", false,
                "", true,
                "org.leetzone.android.yatsewidgetsfree",
                "",
                "",
                "putString(\"org.leetzone.android.yatsewidget.EXTRA_STRING_PARAMS\", \"playpause\");",
                false,
                ""
        ));

        // Yatse 音量
        String yatseVolume = LocalizedLabels.isChineseLocale() ? "Yatse音量" : "Yatse Volume";

        // Multi-line extras: each put call sits on its own line, separated by \n, so this preset
        // sets both a string and an integer extra.
        presets.add(new Preset(
                yatseVolume,
                "org.leetzone.android.yatsewidget.ACTION_MEDIA_COMMAND", false,
                "android.intent.category.DEFAULT", false,
                "", false,
                "", true,
                "org.leetzone.android.yatsewidgetsfree",
                "",
                "",
                "putString(\"org.leetzone.android.yatsewidget.EXTRA_STRING_PARAMS\", \"volume\");\nputInt(\"org.leetzone.android.yatsewidget.EXTRA_INT_PARAMS\", 50);",
                false,
                ""
        ));

        // Motion Detector activate
        String activateMotionDetector = LocalizedLabels.isChineseLocale() ? "启用运动检测" : "Motion Detector activate";

        // Package and class name are both filled in here, unlike the two presets above, which give
        // only a package.
        presets.add(new Preset(
                activateMotionDetector,
                "org.motion.detector.ACTION_DETECTOR_ON", false,
                "android.intent.category.DEFAULT", false,
                "", false,
                "", true,
                "org.motion.detector",
                "org.motion.detector.Engine",
                "",
                "",
                false,
                ""
        ));

        // Motion Detector deactivate
        String deactivateMotionDetector = LocalizedLabels.isChineseLocale() ? "禁用运动检测" : "Motion Detector deactivate";

        presets.add(new Preset(
                deactivateMotionDetector,
                "org.motion.detector.ACTION_DETECTOR_OFF", false,
                "android.intent.category.DEFAULT", false,
                "", false,
                "", true,
                "org.motion.detector",
                "org.motion.detector.Engine",
                "",
                "",
                false,
                ""
        ));

        // Adguard enable
        String adguardEnable = LocalizedLabels.isChineseLocale() ? "启用Adguard" : "Adguard enable";

        // This preset and the next share action, package and class and differ only in the integer
        // passed as the ACTION extra.
        presets.add(new Preset(
                adguardEnable,
                "android.intent.action.SEND", false,
                "android.intent.category.DEFAULT", false,
                "", false,
                "", true,
                "com.adguard.android",
                "com.adguard.android.ServiceManager",
                "",
                "putInt(\"ACTION\", 2);",
                false,
                ""
        ));

        // Adguard disable
        String adguardDisable = LocalizedLabels.isChineseLocale() ? "禁用Adguard" : "Adguard disable";

        presets.add(new Preset(
                adguardDisable,
                "android.intent.action.SEND", false,
                "android.intent.category.DEFAULT", false,
                "", false,
                "", true,
                "com.adguard.android",
                "com.adguard.android.ServiceManager",
                "",
                "putInt(\"ACTION\", 6);",
                false,
                ""
        ));

        // Screen Filter start
        String screenFilterStart = LocalizedLabels.isChineseLocale() ? "开启屏幕滤镜" : "Screen Filter start";

        // The five presets from here each use their own action string, a package but no class
        // name, and no extras.
        presets.add(new Preset(
                screenFilterStart,
                "sebmorand.brightcom.action.START", false,
                "android.intent.category.DEFAULT", false,
                "", false,
                "", true,
                "com.sebmorand.brightcom",
                "",
                "",
                "",
                false,
                ""
        ));

        // Screen Filter stop
        String screenFilterStop = LocalizedLabels.isChineseLocale() ? "关闭屏幕滤镜" : "Screen Filter stop";

        presets.add(new Preset(
                screenFilterStop,
                "sebmorand.brightcom.action.STOP", false,
                "android.intent.category.DEFAULT", false,
                "", false,
                "", true,
                "com.sebmorand.brightcom",
                "",
                "",
                "",
                false,
                ""
        ));

        // Screen Filter toggle
        String screenFilterToggle = LocalizedLabels.isChineseLocale() ? "切换屏幕滤镜" : "Screen Filter toggle";

        presets.add(new Preset(
                screenFilterToggle,
                "sebmorand.brightcom.action.TOGGLE", false,
                "android.intent.category.DEFAULT", false,
                "", false,
                "", true,
                "com.sebmorand.brightcom",
                "",
                "",
                "",
                false,
                ""
        ));

        // Screen Filter more opacity
        String screenFilterMoreOpacity = LocalizedLabels.isChineseLocale() ? "屏幕滤镜增加不透明度" : "Screen Filter more opacity";

        presets.add(new Preset(
                screenFilterMoreOpacity,
                "sebmorand.brightcom.action.MORE_OPACITY", false,
                "android.intent.category.DEFAULT", false,
                "", false,
                "", true,
                "com.sebmorand.brightcom",
                "",
                "",
                "",
                false,
                ""
        ));

        // Screen Filter less opacity
        String screenFilterLessOpacity = LocalizedLabels.isChineseLocale() ? "屏幕滤镜降低不透明度" : "Screen Filter less opacity";

        presets.add(new Preset(
                screenFilterLessOpacity,
                "sebmorand.brightcom.action.LESS_OPACITY", false,
                "android.intent.category.DEFAULT", false,
                "", false,
                "", true,
                "com.sebmorand.brightcom",
                "",
                "",
                "",
                false,
                ""
        ));

        // Fake GPS Location Spoofer Engage
        String fakeGpsEngage = LocalizedLabels.isChineseLocale() ? "启动模拟GPS定位" : "Fake GPS Location Spoofer Engage";

        // The two double extras sit on separate lines, and their values are fixed in the preset
        // text.
        presets.add(new Preset(
                fakeGpsEngage,
                "com.incorporateapps.fakegps.ENGAGE", false,
                "android.intent.category.DEFAULT", false,
                "", false,
                "", true,
                "com.incorporateapps.fakegps",
                "",
                "",
                "putDouble(\"lat\", 18.89768);\nputDouble(\"lng\", -55.0365);",
                false,
                ""
        ));

        // Fake GPS Location Spoofer Stop
        String fakeGpsStop = LocalizedLabels.isChineseLocale() ? "停止模拟GPS定位" : "Fake GPS Location Spoofer Stop";

        presets.add(new Preset(
                fakeGpsStop,
                "com.incorporateapps.fakegps.STOP", false,
                "android.intent.category.DEFAULT", false,
                "", false,
                "", true,
                "com.incorporateapps.fakegps",
                "",
                "",
                "",
                false,
                ""
        ));

        // Squeezeplayer start
        String squeezeplayerStart = LocalizedLabels.isChineseLocale() ? "启动Squeezeplayer" : "Squeezeplayer start";

        // Uses the generic MAIN action together with an explicit package and service class.
        presets.add(new Preset(
                squeezeplayerStart,
                "android.intent.action.MAIN", false,
                "android.intent.category.DEFAULT", false,
                "", false,
                "", true,
                "de.bluegaspode.squeezeplayer",
                "de.bluegaspode.squeezeplayer.playback.service.PlaybackService",
                "",
                "",
                false,
                ""
        ));

        // Poweramp 播放/暂停
        String poweampPlayPause = LocalizedLabels.isChineseLocale() ? "Poweramp播放/暂停" : "Poweramp播放/暂停";

        presets.add(new Preset(
                poweampPlayPause,
                "com.maxmpz.audioplayer.API_COMMAND", false,
                "android.intent.category.DEFAULT", false,
                "", false,
                "", true,
                "com.maxmpz.audioplayer",
                "com.maxmpz.audioplayer.player.PlayerService",
                "",
                "putInt(\"cmd\", 1);",
                false,
                ""
        ));

        // Always returns the 19 presets added above, in insertion order.
        return presets;
    }

    @Override
    protected void bindPicker(ActionActivity actionActivity,
                              EditText editTextComponent,
                              EditText editTextActionAction,
                              Button actionPickerButton) {
        // Delegates all picker wiring to ServicePicker, handing it the component field, the action
        // field and the button.
        ServicePicker.setupServicePicker(actionActivity, editTextComponent, editTextActionAction, actionPickerButton, true);
    }

    /**
     * Leaves the intent as it was built; this override adds no flags or settings before the
     * service is started.
     */
    @Override
    protected void configureIntent(Intent intent) {
    }

    @Override
    protected void startActivity(ActionManagerService actionManagerService,
                                 Intent intent,
                                 Bundle intentExtras,
                                 Flow flow,
                                 FlowContext context,
                                 FlowConnection connection,
                                 FlowItem currentItem,
                                 ExecutionContext executionContext) {
        // The intent goes to startService rather than to an activity start; any exception it
        // throws is not caught here and passes to the caller.
        actionManagerService.startService(intent);
        // The flow continues at once with no error, since nothing waits for the service. The cast
        // assumes the current item is an ActionElement.
        flow.actionFinished(context, connection, (ActionElement) currentItem, this, null, executionContext);
    }

    @Override
    protected int getWaitLabelResId() {
        return R.string.wait_for_result_check_box;
    }

    @Override
    protected boolean supportsWaitForResult() {
        // Waiting for a result is not supported, matching startActivity, which finishes the flow
        // step right after starting the service.
        return false;
    }

    @Override
    protected String getFlagsHint() {
        // Null means this action offers no flags hint.
        return null;
    }

    @Override
    protected boolean showsPickTemplateButton() {
        return true;
    }

}
