package ch.talnofen.ppam.androidautomagic.wear;

import android.content.ClipboardManager;
import android.content.Context;
import android.util.Xml;

import ch.talnofen.ppam.androidautomagic.AppStart;
import ch.talnofen.ppam.androidautomagic.model.action.Action;
import ch.talnofen.ppam.androidautomagic.model.action.CopyTextToClipboardAction;
import ch.talnofen.ppam.androidautomagic.model.condition.Condition2;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.ConditionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.ConnectionType;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.Side;
import ch.talnofen.ppam.androidautomagic.model.trigger.Trigger;
import ch.talnofen.ppam.androidautomagic.parse.Describable;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;

/**
 * The phone as the app runs it: the service holds a flow "trigger -> action", whose error branch
 * copies "error" to the clipboard, and the phone's end of the watch connection is created.
 */
final class WearFlows {

    final Context context = RuntimeEnvironment.getApplication();
    /**
     * Started as well as created, so the service is running when flows are added and enabled.
     */
    final ActionManagerService service = Robolectric.buildService(ActionManagerService.class).create().startCommand(0, 1).get();

    private Flow flow;

    WearFlows() {
        // The phone's end of the watch connection, from this package rather than wear2.
        Robolectric.buildService(WearListenerService.class).create();
    }

    /** Reads the settings from the body of the element in the flow file. */
    <T extends Describable> T read(T element, String settings) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        // Wrapping gives several setting elements one root; next() moves onto its start tag, so
        // readXml reads the children.
        parser.setInput(new StringReader("<x>" + settings + "</x>"));
        parser.next();
        element.readXml(service, parser, new ImportState());
        return element;
    }

    /** The actions run in a row; the first one's error branch copies "error". */
    void flow(Trigger trigger, Action action, Action... next) throws Exception {
        flow = new Flow();
        flow.setName("wear");
        // The trigger is both registered with the service and placed in the flow's trigger
        // container.
        service.addTrigger(trigger);
        flow.getTriggerContainer().addTrigger(trigger);
        service.addAction(action);
        ActionElement element = new ActionElement(flow, action);
        flow.addConnection(flow.getTriggerContainer(), new FlowConnection(element, ConnectionType.NORMAL, Side.SOUTH, Side.NORTH));
        Action onError = read(new CopyTextToClipboardAction(), "<text>error</text>");
        service.addAction(onError);
        // Only the first action gets an error branch; later actions in the chain have none.
        flow.addConnection(element, new FlowConnection(new ActionElement(flow, onError), ConnectionType.EXCEPTION, Side.EAST, Side.NORTH));
        for (Action nextAction : next) {
            service.addAction(nextAction);
            ActionElement nextElement = new ActionElement(flow, nextAction);
            // Each next action hangs below the previous one, so with two next actions the order is
            // action, next[0], next[1].
            flow.addConnection(element, new FlowConnection(nextElement, ConnectionType.NORMAL, Side.SOUTH, Side.NORTH));
            element = nextElement;
        }
        // The flow is added before it is enabled; enabling registers its trigger.
        service.addFlow(flow);
        service.setFlowEnabled(flow, true);
    }

    /** A flow "trigger -> condition", its true and false branches copying "true" and "false". */
    void flow(Trigger trigger, Condition2 condition) throws Exception {
        flow = new Flow();
        flow.setName("wear");
        service.addTrigger(trigger);
        flow.getTriggerContainer().addTrigger(trigger);
        service.addCondition(condition);
        ConditionElement element = new ConditionElement(flow, condition);
        flow.addConnection(flow.getTriggerContainer(), new FlowConnection(element, ConnectionType.NORMAL, Side.SOUTH, Side.NORTH));
        for (boolean branch : new boolean[]{true, false}) {
            Action copy = read(new CopyTextToClipboardAction(), "<text>" + branch + "</text>");
            service.addAction(copy);
            // Each branch copies its own boolean as text, so the clipboard shows "true" or
            // "false".
            flow.addConnection(element, new FlowConnection(new ActionElement(flow, copy), branch ? ConnectionType.TRUE : ConnectionType.FALSE, Side.SOUTH, Side.NORTH));
        }
        service.addFlow(flow);
        service.setFlowEnabled(flow, true);
    }

    /** Waits until the background work has come back to the main thread. */
    void settle() throws InterruptedException {
        AppStart.settle();
    }

    /** Disabling the flow unregisters its trigger. */
    void stop() {
        service.setFlowEnabled(flow, false);
    }

    String clipboard() {
        CharSequence text = ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).getText();
        // Null when nothing was copied, which the tests read as "no branch ran".
        return text == null ? null : text.toString();
    }
}
