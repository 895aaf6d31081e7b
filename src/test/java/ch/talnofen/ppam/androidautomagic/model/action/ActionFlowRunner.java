package ch.talnofen.ppam.androidautomagic.model.action;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.util.Xml;

import ch.talnofen.ppam.androidautomagic.AppStart;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.ConnectionType;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.model.flow.Side;
import ch.talnofen.ppam.androidautomagic.model.trigger.UserPresentTrigger;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;

/**
 * Runs actions the way the app does: the service holds a flow "unlocked -> actions in a row",
 * with the error branch of the first action copying "error" to the clipboard, and the unlock
 * broadcast starts it.
 */
final class ActionFlowRunner {

    final Context context = RuntimeEnvironment.getApplication();
    final ActionManagerService service = Robolectric.buildService(ActionManagerService.class).create().startCommand(0, 1).get();

    /** Reads the action's settings from the body of its flow-file element. */
    <T extends Action> T action(T action, String name, String settings) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader("<action>" + settings + "</action>"));
        parser.next();
        action.readXml(service, parser, new ImportState());
        action.setName(name);
        action.setUseDefaultName(false);
        return action;
    }

    /** A flow without a trigger only runs when another flow starts it. */
    Flow flow(String name, boolean unlockTrigger, Action... actions) throws Exception {
        Flow flow = new Flow();
        flow.setName(name);
        if (unlockTrigger) {
            UserPresentTrigger trigger = new UserPresentTrigger();
            trigger.setName(name + " trigger");
            service.addTrigger(trigger);
            flow.getTriggerContainer().addTrigger(trigger);
        }
        FlowItem previous = flow.getTriggerContainer();
        for (Action action : actions) {
            service.addAction(action);
            ActionElement element = new ActionElement(flow, action);
            flow.addConnection(previous, new FlowConnection(element, ConnectionType.NORMAL, Side.SOUTH, Side.NORTH));
            if (previous == flow.getTriggerContainer()) {
                Action onError = action(new CopyTextToClipboardAction(), name + " error", "<text>error</text>");
                service.addAction(onError);
                flow.addConnection(element, new FlowConnection(new ActionElement(flow, onError), ConnectionType.EXCEPTION, Side.EAST, Side.NORTH));
            }
            previous = element;
        }
        service.addFlow(flow);
        service.setFlowEnabled(flow, true);
        return flow;
    }

    /** Unlocks and waits until the background work of the actions has come back to the main thread. */
    void unlock() throws InterruptedException {
        context.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        AppStart.settle();
    }

    String clipboard() {
        CharSequence text = ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).getText();
        return text == null ? null : text.toString();
    }
}
