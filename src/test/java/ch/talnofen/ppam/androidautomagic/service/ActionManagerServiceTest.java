package ch.talnofen.ppam.androidautomagic.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.PowerManager;

import org.robolectric.RuntimeEnvironment;

import ch.talnofen.ppam.androidautomagic.model.action.CloseSystemDialogsAction;
import ch.talnofen.ppam.androidautomagic.model.action.SetSpeakerphoneStateAction;
import ch.talnofen.ppam.androidautomagic.model.condition.ScreenOnCondition;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.ConditionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.ConnectionType;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.model.flow.Side;
import ch.talnofen.ppam.androidautomagic.model.trigger.UserPresentTrigger;
import ch.talnofen.ppam.androidautomagic.parse.FlowDataXml;
import ch.talnofen.ppam.androidautomagic.parse.ImportResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.List;

/**
 * The service keeps a flow of trigger, condition and two actions: stored through the data file,
 * run by its trigger, switched off and deleted.
 */
@RunWith(RobolectricTestRunner.class)
public class ActionManagerServiceTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private ServiceController<ActionManagerService> controller;

    private ActionManagerService start() {
        // Start id 1 matters: the toggle test sends its second command with id 2.
        controller = Robolectric.buildService(ActionManagerService.class).create().startCommand(0, 1);
        return controller.get();
    }

    /**
     * The old instance is gone after this, so tests read the new one through ActionManagerHolder.
     */
    private void restart() {
        controller.destroy();
        start();
    }

    /**
     * User present -> screen on? -> true: speakerphone on, false: close system dialogs.
     */
    private Flow addFlow(ActionManagerService service) {
        UserPresentTrigger trigger = new UserPresentTrigger();
        trigger.setName("Unlocked");
        ScreenOnCondition condition = new ScreenOnCondition();
        condition.setName("Screen on");
        SetSpeakerphoneStateAction speakerOn = new SetSpeakerphoneStateAction();
        speakerOn.setName("Speaker on");
        CloseSystemDialogsAction closeDialogs = new CloseSystemDialogsAction();
        closeDialogs.setName("Close dialogs");
        service.addTrigger(trigger);
        service.addCondition(condition);
        service.addAction(speakerOn);
        service.addAction(closeDialogs);

        Flow flow = new Flow();
        flow.setName("Unlock");
        flow.getTriggerContainer().addTrigger(trigger);
        ConditionElement conditionElement = new ConditionElement(flow, condition);
        flow.addConnection(flow.getTriggerContainer(), new FlowConnection(conditionElement, ConnectionType.NORMAL, Side.SOUTH, Side.NORTH));
        flow.addConnection(conditionElement, new FlowConnection(new ActionElement(flow, speakerOn), ConnectionType.TRUE, Side.SOUTH, Side.NORTH));
        flow.addConnection(conditionElement, new FlowConnection(new ActionElement(flow, closeDialogs), ConnectionType.FALSE, Side.EAST, Side.NORTH));
        service.addFlow(flow);
        service.setFlowEnabled(flow, true);
        return flow;
    }

    private void unlock(boolean screenOn) {
        // The screen state is what the ScreenOnCondition sees when the trigger fires.
        shadowOf((PowerManager) context.getSystemService(Context.POWER_SERVICE)).setIsInteractive(screenOn);
        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        context.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        // The broadcasts are only queued until the main looper is idled, so receivers and flows
        // have run once this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean dialogsClosed() {
        // The list holds every broadcast sent during the test, including the ones unlock() sends
        // itself. It only grows, so once true this stays true.
        List<Intent> sent = shadowOf((android.app.Application) context).getBroadcastIntents();
        for (Intent intent : sent) {
            if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void flowIsStoredAndLoadedAfterRestart() {
        ActionManagerService service = start();
        addFlow(service);
        // Saved before restart so the new instance has the flow to load.
        service.saveData();

        restart();
        Flow flow = ActionManagerHolder.getService().getFlow("Unlock");
        assertNotNull(flow);
        assertTrue(flow.isEnabled());
        assertEquals("Unlocked", flow.getTriggerContainer().getTriggers().get(0).getName());
        List<FlowItem> items = flow.getContainers();
        // Four items: the trigger container, the condition and the two actions, with the condition
        // expected at index 1.
        assertEquals(4, items.size());
        ConditionElement conditionElement = (ConditionElement) items.get(1);
        assertTrue(conditionElement.getCondition() instanceof ScreenOnCondition);
        // Connections keep the order they were added in: the TRUE branch first, the FALSE branch
        // second.
        assertEquals(ConnectionType.TRUE, conditionElement.getConnections().get(0).getType());
        assertEquals("Speaker on", ((ActionElement) conditionElement.getConnections().get(0).getTarget()).getAction().getName());
        assertEquals("Close dialogs", ((ActionElement) conditionElement.getConnections().get(1).getTarget()).getAction().getName());
    }

    @Test
    public void triggerRunsTheBranchOfTheCondition() {
        addFlow(start());
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // The false branch runs first while the speakerphone is still off. Otherwise speaker off
        // could not show that the true branch was skipped.
        unlock(false);
        assertFalse(audioManager.isSpeakerphoneOn());
        assertTrue(dialogsClosed());

        unlock(true);
        // Dialogs are not checked here, because the broadcast from the first unlock is still in
        // the list.
        assertTrue(audioManager.isSpeakerphoneOn());
    }

    @Test
    public void disabledFlowDoesNotRunAndDeletedFlowStaysDeleted() {
        ActionManagerService service = start();
        Flow flow = addFlow(service);
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        service.setFlowEnabled(flow, false);
        unlock(true);
        // The speakerphone staying off shows the disabled flow did not run.
        assertFalse(audioManager.isSpeakerphoneOn());

        service.setFlowEnabled(flow, true);
        unlock(true);
        assertTrue(audioManager.isSpeakerphoneOn());

        service.removeFlow(flow, true, false);
        service.saveData();
        restart();
        assertNull(ActionManagerHolder.getService().getFlow("Unlock"));
        // The trigger is expected to be gone too, not only the flow.
        assertNull(ActionManagerHolder.getService().getTrigger("Unlocked"));
    }

    /**
     * An action of another kind holds the name meanwhile, so the imported one is renamed and the
     * imported flow points at the renamed action.
     */
    @Test
    public void exportedFlowIsImportedBackDisabledWithClashingNamesRenamed() throws Exception {
        ActionManagerService service = start();
        Flow flow = addFlow(service);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Exported while the flow still exists, then removed so the import does not meet a flow
        // named "Unlock".
        FlowDataXml.exportData(service, out);
        service.removeFlow(flow, true, false);
        // A different action kind now takes the name, so the imported SetSpeakerphoneStateAction
        // has to be renamed.
        CloseSystemDialogsAction sameName = new CloseSystemDialogsAction();
        sameName.setName("Speaker on");
        service.addAction(sameName);

        ImportResult result = FlowDataXml.importFlows(service, new ByteArrayInputStream(out.toByteArray()));
        assertEquals(Collections.singletonList("Unlock"), result.getImportedFlows());
        // The clashing name gets the suffix ".2", and the result maps the old name to the new one.
        assertEquals("Speaker on.2", result.getRenamedActions().get("Speaker on"));
        Flow imported = service.getFlow("Unlock");
        // Imported flows arrive disabled even though the exported one was enabled.
        assertFalse(imported.isEnabled());
        ConditionElement conditionElement = (ConditionElement) imported.getContainers().get(1);
        ActionElement trueBranch = (ActionElement) conditionElement.getConnections().get(0).getTarget();
        assertTrue(trueBranch.getAction() instanceof SetSpeakerphoneStateAction);
        assertEquals("Speaker on.2", trueBranch.getAction().getName());
    }

    @Test
    public void toggledGlobalVariableSurvivesRestart() {
        start();
        Intent toggle = new Intent(context, ActionManagerService.class)
                .setAction(ActionManagerService.ACTION_TOGGLE_GLOBAL_VARIABLE)
                .putExtra(ActionManagerService.EXTRA_TOGGLE_GLOBAL_VARIABLE_NAME, "global_away");
        // Toggling a variable with no value yet is expected to yield TRUE.
        controller.withIntent(toggle).startCommand(0, 2);
        assertEquals(Boolean.TRUE, ActionManagerHolder.getService().getGlobalVariables().get("global_away"));

        restart();
        // There is no saveData call before restart, so the toggle itself must have stored the
        // value.
        assertEquals(Boolean.TRUE, ActionManagerHolder.getService().getGlobalVariables().get("global_away"));
    }
}
