package ch.talnofen.ppam.androidautomagic.simplelang;

import static org.junit.Assert.assertEquals;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.util.Xml;

import ch.talnofen.ppam.androidautomagic.AppStart;
import ch.talnofen.ppam.androidautomagic.model.action.Action;
import ch.talnofen.ppam.androidautomagic.model.action.CopyTextToClipboardAction;
import ch.talnofen.ppam.androidautomagic.model.action.ScriptAction;
import ch.talnofen.ppam.androidautomagic.model.condition.ExpressionCondition;
import ch.talnofen.ppam.androidautomagic.model.flow.ActionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.ConditionElement;
import ch.talnofen.ppam.androidautomagic.model.flow.ConnectionType;
import ch.talnofen.ppam.androidautomagic.model.flow.Flow;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowConnection;
import ch.talnofen.ppam.androidautomagic.model.flow.FlowItem;
import ch.talnofen.ppam.androidautomagic.model.flow.Side;
import ch.talnofen.ppam.androidautomagic.model.trigger.UserPresentTrigger;
import ch.talnofen.ppam.androidautomagic.parse.ImportState;
import ch.talnofen.ppam.androidautomagic.service.ActionManagerService;

import java.io.StringReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

/**
 * Scripts as flows run them: the script action, the expression condition and {expressions} in
 * the text of an action, started by unlocking the device.
 */
@RunWith(RobolectricTestRunner.class)
public class ScriptJobsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * JUnit creates a new instance for each test, so each test gets its own started service and an
     * empty flow.
     */
    private final ActionManagerService service = Robolectric.buildService(ActionManagerService.class).create().startCommand(0, 1).get();
    private final Flow flow = new Flow();

    private ActionElement copy(String text) throws Exception {
        CopyTextToClipboardAction action = new CopyTextToClipboardAction();
        XmlPullParser parser = Xml.newPullParser();
        // The text is put into the XML without escaping, so it must not contain '<' or '&'.
        parser.setInput(new StringReader("<action><text>" + text + "</text></action>"));
        // Moves the parser onto the <action> start tag, which is where readXml expects to begin.
        parser.next();
        action.readXml(service, parser, new ImportState());
        action.setName("copy " + text);
        return element(action);
    }

    private ActionElement element(Action action) {
        service.addAction(action);
        return new ActionElement(flow, action);
    }

    private void connect(FlowItem from, FlowItem to, ConnectionType type) {
        // Every connection runs from the south side of one item to the north side of the next.
        flow.addConnection(from, new FlowConnection(to, type, Side.SOUTH, Side.NORTH));
    }

    /** Unlocks and waits until the flow's background work has come back to the main thread. */
    private String runAndReadClipboard() throws InterruptedException {
        UserPresentTrigger trigger = new UserPresentTrigger();
        trigger.setName("unlocked");
        service.addTrigger(trigger);
        flow.getTriggerContainer().addTrigger(trigger);
        flow.setName("script flow");
        service.addFlow(flow);
        // The flow must be enabled, or the unlock broadcast starts nothing.
        service.setFlowEnabled(flow, true);
        // ACTION_USER_PRESENT is the broadcast for unlocking, and UserPresentTrigger reacts to it.
        context.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        AppStart.settle();
        CharSequence text = ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).getText();
        // Returns null when no action copied anything.
        return text == null ? null : text.toString();
    }

    @Test
    public void scriptActionSetsFlowAndGlobalVariablesThatTextsShow() throws Exception {
        ScriptAction script = new ScriptAction("l = [1 to 3]; m = newMapFromValues(\"k\", 7); x = 0;"
                + " for (i in l) { x = x + i }; global_sl_total = x * 2");
        script.setName("script");
        ActionElement scriptElement = element(script);
        connect(flow.getTriggerContainer(), scriptElement, ConnectionType.NORMAL);
        // A placeholder that does not parse, {1 +}, is expected to come out as {error} rather than
        // stop the copy.
        connect(scriptElement, copy("{x + length(l)}/{m[\"k\"],numberformat,0.0}/{1 +}"), ConnectionType.NORMAL);

        // l = [1, 2, 3] gives x = 6 and length(l) = 3, so the first part is 9. m["k"] = 7
        // formatted as 0.0 gives 7.0.
        assertEquals("9/7.0/{error}", runAndReadClipboard());
        // x * 2 = 12. The global_ prefix puts the variable in the service's global variables, not
        // the flow's.
        assertEquals(12L, service.getGlobalVariables().get("global_sl_total"));

        // the global variable that the flow set is still there after the service restarts
        service.onDestroy();
        // The restarted service is only created, not started, and still reads back the stored
        // global.
        ActionManagerService restarted = Robolectric.buildService(ActionManagerService.class).create().get();
        assertEquals(12L, restarted.getGlobalVariables().get("global_sl_total"));
    }

    @Test
    public void runtimeErrorEndsTheScriptOnItsErrorBranch() throws Exception {
        ScriptAction script = new ScriptAction("x = 1 - \"a\"");
        script.setName("failing script");
        ActionElement scriptElement = element(script);
        connect(flow.getTriggerContainer(), scriptElement, ConnectionType.NORMAL);
        connect(scriptElement, copy("ok"), ConnectionType.NORMAL);
        connect(scriptElement, copy("error"), ConnectionType.EXCEPTION);

        // Subtracting a string fails at run time. The EXCEPTION branch is taken and the NORMAL
        // branch is not.
        assertEquals("error", runAndReadClipboard());
    }

    @Test
    public void expressionConditionChoosesTheBranch() throws Exception {
        // Set before the run so the condition sees 6, which is greater than 5.
        service.getGlobalVariables().set("global_sl_level", 6L);
        // trigger holds the name of the trigger that started the flow, which is "unlocked" in
        // runAndReadClipboard.
        ExpressionCondition condition = new ExpressionCondition("global_sl_level > 5 AND trigger == \"unlocked\"");
        condition.setName("expression");
        service.addCondition(condition);
        ConditionElement conditionElement = new ConditionElement(flow, condition);
        connect(flow.getTriggerContainer(), conditionElement, ConnectionType.NORMAL);
        connect(conditionElement, copy("yes"), ConnectionType.TRUE);
        connect(conditionElement, copy("no"), ConnectionType.FALSE);

        assertEquals("yes", runAndReadClipboard());
    }
}
