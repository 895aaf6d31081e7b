package ch.talnofen.ppam.androidautomagic.model.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.accessibility.AccessibilityNodeInfo;

import ch.talnofen.ppam.androidautomagic.AccessibilityService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/**
 * Control UI: the script clicks the element with a text in the active window through the app's
 * accessibility service; a text that no element has takes the error branch.
 */
@RunWith(RobolectricTestRunner.class)
public class ControlUserInterfaceTest {

    private final ActionFlowRunner runner = new ActionFlowRunner();

    private final AccessibilityNodeInfo button = AccessibilityNodeInfo.obtain();

    private void runScript(String script) throws Exception {
        // The system connects the enabled service; the window holds one button "OK".
        AccessibilityService service = Robolectric.setupService(AccessibilityService.class);
        AccessibilityService.instance = service;
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
        button.setText("OK");
        button.addAction(AccessibilityNodeInfo.ACTION_CLICK);
        shadowOf(root).addChild(button);
        shadowOf(service).setRootInActiveWindow(root);
        runner.flow("UI", true, runner.action(new ControlUserInterfaceAction(), "ui", "<script>" + script + "</script>"));

        runner.unlock();
    }

    @After
    public void disconnect() {
        AccessibilityService.instance = null;
    }

    @Test
    public void elementWithTextIsClicked() throws Exception {
        runScript("click(\"OK\")");

        assertEquals(Collections.singletonList(AccessibilityNodeInfo.ACTION_CLICK), shadowOf(button).getPerformedActions());
        assertNull(runner.clipboard());
    }

    @Test
    public void missingElementTakesTheErrorBranch() throws Exception {
        runScript("click(\"Cancel\")");

        assertEquals(Collections.emptyList(), shadowOf(button).getPerformedActions());
        assertEquals("error", runner.clipboard());
    }

    @Test
    public void scriptWithSyntaxErrorTakesTheErrorBranch() throws Exception {
        runScript("click(\"OK\"");

        assertEquals("error", runner.clipboard());
    }

    @Test
    public void gestureRecorderActionShowsTheOverlay() throws Exception {
        AccessibilityService service = Robolectric.setupService(AccessibilityService.class);
        AccessibilityService.instance = service;
        runner.flow("Show", true, runner.action(new ShowControlUserInterfaceGestureRecorderAction(), "show", ""));

        runner.unlock();

        assertTrue(service.isOverlayShown());
    }
}
