package ch.talnofen.ppam.androidautomagic.model.action;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Xml;
import android.widget.ListView;
import android.widget.TextView;

import ch.talnofen.ppam.androidautomagic.AppStart;
import ch.talnofen.ppam.androidautomagic.R;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.ConnectionType;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.model.flow.Side;
import ch.talnofen.ppam.androidautomagic.model.trigger.Trigger2;
import ch.talnofen.ppam.androidautomagic.model.trigger.UserPresentTrigger;
import ch.talnofen.ppam.androidautomagic.parse.Describable;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;

/**
 * Runs a network action as the app does: the action, read from its flow-file settings, sits in a
 * flow started by the user-present trigger; its error branch leads to a close-system-dialogs
 * action, whose broadcast tells that the flow ended on the error branch. The editors' remote file
 * pickers are opened and a folder picked in them as the user and the system do.
 */
final class NetworkFlows {

    private NetworkFlows() {
    }

    static ActionManagerService startService() {
        return Robolectric.buildService(ActionManagerService.class).create().startCommand(0, 1).get();
    }

    /** Reads the action's settings from the inner XML of its flow-file element. */
    static <T extends Action> T configure(ActionManagerService service, T action, String name, String settings) throws Exception {
        read(service, action, "action", name, settings);
        return action;
    }

    /** Reads a trigger's or an action's settings from the inner XML of its flow-file element. */
    static void read(ActionManagerService service, Describable element, String tag, String name, String settings) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader("<" + tag + "><useDefaultName>false</useDefaultName><name>" + name + "</name>" + settings + "</" + tag + ">"));
        parser.next();
        element.readXml(service, parser, new ImportState());
    }

    /** Adds a flow: user present -> actions in turn, each one's error branch to a marker action. */
    static Flow addFlow(ActionManagerService service, Action... actions) {
        UserPresentTrigger trigger = new UserPresentTrigger();
        trigger.setName("Unlocked " + actions[0].getName());
        return addFlow(service, trigger, actions);
    }

    /** Adds a flow: trigger -> actions in turn, each one's error branch to a marker action. */
    static Flow addFlow(ActionManagerService service, Trigger2 trigger, Action... actions) {
        CloseSystemDialogsAction onError = new CloseSystemDialogsAction();
        onError.setName("On error " + actions[0].getName());
        service.addTrigger(trigger);
        service.addAction(onError);
        Flow flow = new Flow();
        flow.setName("Flow " + actions[0].getName());
        flow.getTriggerContainer().addTrigger(trigger);
        ActionElement errorElement = new ActionElement(flow, onError);
        FlowItem previous = flow.getTriggerContainer();
        for (Action action : actions) {
            service.addAction(action);
            ActionElement actionElement = new ActionElement(flow, action);
            flow.addConnection(previous, new FlowConnection(actionElement, ConnectionType.NORMAL, Side.SOUTH, Side.NORTH));
            flow.addConnection(actionElement, new FlowConnection(errorElement, ConnectionType.EXCEPTION, Side.EAST, Side.NORTH));
            previous = actionElement;
        }
        service.addFlow(flow);
        service.setFlowEnabled(flow, true);
        return flow;
    }

    /**
     * Fires the trigger and waits until the flow's run is over (its action works on a background
     * thread); returns whether the run ended on the error branch.
     */
    static boolean runEndsOnErrorBranch(Flow flow) throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        int broadcastsBefore = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size();
        context.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        AppStart.waitUntil(() -> flow.getRunningExecutions().isEmpty());
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()
                .subList(broadcastsBefore, shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size())) {
            if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    /** Taps the editor's picker button and starts the picker it asks for, as the system would; returns it once it shows the folder. */
    static <P extends Activity> P openPicker(Activity editor, int button, Class<P> type, String folder) throws InterruptedException {
        editor.findViewById(button).performClick();
        P picker = Robolectric.buildActivity(type, shadowOf(editor).getNextStartedActivityForResult().intent).setup().get();
        AppStart.waitUntil(() -> folder.contentEquals(((TextView) picker.findViewById(R.id.current_path_text_view)).getText()));
        return picker;
    }

    /** Taps the picker's first row, a folder, selects that folder and hands the picker's result to the editor, as the system would. */
    static void pickFolder(Activity editor, Activity picker, String folder) throws InterruptedException {
        ((ListView) picker.findViewById(R.id.file_list_view)).performItemClick(null, 0, 0);
        AppStart.waitUntil(() -> folder.contentEquals(((TextView) picker.findViewById(R.id.current_path_text_view)).getText()));
        picker.findViewById(R.id.select_directory_button).performClick();
        shadowOf(editor).receiveResult(picker.getIntent(), Activity.RESULT_OK, shadowOf(picker).getResultIntent());
    }
}
