package ch.talnofen.ppam.androidautomagic.wear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import ch.talnofen.ppam.androidautomagic.ActionActivity;
import ch.talnofen.ppam.androidautomagic.ConditionActivity;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.TriggerActivity;
import ch.talnofen.ppam.androidautomagic.model.action.InitVariableSystemSettingWearAction;
import ch.talnofen.ppam.androidautomagic.model.action.InputSpeechWearAction;
import ch.talnofen.ppam.androidautomagic.model.action.NotificationScreenWearAction;
import ch.talnofen.ppam.androidautomagic.model.action.SetSystemSettingWearAction;
import ch.talnofen.ppam.androidautomagic.model.action.SetWifiStateWearAction;
import ch.talnofen.ppam.androidautomagic.model.action.TurnScreenOnWearAction;
import ch.talnofen.ppam.androidautomagic.model.action.VibrateWearAction;
import ch.talnofen.ppam.androidautomagic.model.condition.AndroidWearDeviceConnectedCondition;
import ch.talnofen.ppam.androidautomagic.model.condition.BatteryLevelWearCondition;
import ch.talnofen.ppam.androidautomagic.model.condition.PowerConnectedWearCondition;
import ch.talnofen.ppam.androidautomagic.model.condition.TheaterModeOnWearCondition;
import ch.talnofen.ppam.androidautomagic.model.trigger.BatteryLevelWearTrigger;
import ch.talnofen.ppam.androidautomagic.model.trigger.AndroidWearDeviceConnectedTrigger;
import ch.talnofen.ppam.androidautomagic.model.trigger.PowerConnectedWearTrigger;
import ch.talnofen.ppam.androidautomagic.model.trigger.ShortcutWearTrigger;
import ch.talnofen.ppam.androidautomagic.model.trigger.SystemSettingChangedWearTrigger;
import ch.talnofen.ppam.androidautomagic.model.trigger.TakeNoteWearTrigger;
import ch.talnofen.ppam.androidautomagic.model.trigger.TheaterModeWearTrigger;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.HashMap;
import java.util.Map;

/**
 * Each wear type opens in its editor with its form, is saved with the defaults of its form and
 * reads back equal from the stored flows after a restart.
 */
@RunWith(RobolectricTestRunner.class)
public class WearEditorsTest {

    private static final Object[][] TYPES = {
            {ActionActivity.class, "action", InitVariableSystemSettingWearAction.class}, {ActionActivity.class, "action", InputSpeechWearAction.class},
            {ActionActivity.class, "action", SetSystemSettingWearAction.class}, {ActionActivity.class, "action", SetWifiStateWearAction.class},
            {ActionActivity.class, "action", NotificationScreenWearAction.class}, {ActionActivity.class, "action", TurnScreenOnWearAction.class}, {ActionActivity.class, "action", VibrateWearAction.class},
            {ConditionActivity.class, "condition", AndroidWearDeviceConnectedCondition.class}, {ConditionActivity.class, "condition", BatteryLevelWearCondition.class},
            {ConditionActivity.class, "condition", PowerConnectedWearCondition.class}, {TriggerActivity.class, "trigger", BatteryLevelWearTrigger.class}, {TriggerActivity.class, "trigger", PowerConnectedWearTrigger.class},
            {ConditionActivity.class, "condition", TheaterModeOnWearCondition.class},
            {TriggerActivity.class, "trigger", AndroidWearDeviceConnectedTrigger.class}, {TriggerActivity.class, "trigger", ShortcutWearTrigger.class},
            {TriggerActivity.class, "trigger", SystemSettingChangedWearTrigger.class}, {TriggerActivity.class, "trigger", TakeNoteWearTrigger.class}, {TriggerActivity.class, "trigger", TheaterModeWearTrigger.class},
    };

    private ServiceController<ActionManagerService> controller;

    private ActionManagerService start() {
        controller = Robolectric.buildService(ActionManagerService.class).create().startCommand(0, 1);
        return controller.get();
    }

    private static Map<String, Object> stored(ActionManagerService service) {
        Map<String, Object> all = new HashMap<>();
        all.putAll(service.getActionMap());
        all.putAll(service.getConditions());
        all.putAll(service.getTriggers());
        return all;
    }

    @Test
    public void everyTypeIsEditedSavedAndReadBack() {
        ActionManagerService service = start();
        for (Object[] type : TYPES) {
            String kind = (String) type[1];
            String typeName = ((Class<?>) type[2]).getName();
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), (Class<?>) type[0])
                    .putExtra("preselected" + Character.toUpperCase(kind.charAt(0)) + kind.substring(1) + "Type", typeName);
            @SuppressWarnings("unchecked")
            Activity editor = Robolectric.buildActivity((Class<Activity>) type[0], intent).setup().get();
            editor.findViewById(R.id.save_button).performClick();
            assertTrue(typeName, editor.isFinishing());
            String name = shadowOf(editor).getResultIntent().getStringExtra(kind + ".name");
            assertEquals(typeName, type[2], stored(service).get(name).getClass());
        }
        service.saveData();
        Map<String, Object> before = stored(service);

        controller.destroy();
        assertEquals(before, stored(start()));
    }
}
