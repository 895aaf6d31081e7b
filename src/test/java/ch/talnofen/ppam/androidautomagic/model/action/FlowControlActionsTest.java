package ch.talnofen.ppam.androidautomagic.model.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ch.talnofen.ppam.androidautomagic.model.flow.Flow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Actions that act on other flows, run by a flow from the unlock trigger: flows chosen by name
 * patterns are switched off, and a pattern that names no flow takes the error branch.
 */
@RunWith(RobolectricTestRunner.class)
public class FlowControlActionsTest {

    private final ActionFlowRunner runner = new ActionFlowRunner();

    /**
     * Builds a flow that copies its own name and is not run by the unlock. A null clipboard after
     * the unlock therefore shows none of these ran.
     */
    private Flow other(String name) throws Exception {
        return runner.flow(name, false, runner.action(new CopyTextToClipboardAction(), name + " copy", "<text>" + name + "</text>"));
    }

    @Test
    public void flowsMatchingTheIncludeButNotTheExcludePatternAreDisabled() throws Exception {
        Flow first = other("Night 1");
        Flow second = other("Night 2");
        Flow kept = other("Night kept");
        // "Night*" matches all three flows. The exclude list then keeps "Night kept" enabled.
        runner.flow("Switch", true, runner.action(new SetFlowStateAction(), "Night off",
                "<enable>false</enable><includeFlowNamePatternList>Night*</includeFlowNamePatternList>"
                        + "<excludeFlowNamePatternList>Night kept</excludeFlowNamePatternList>"));

        runner.unlock();
        assertFalse(first.isEnabled());
        assertFalse(second.isEnabled());
        assertTrue(kept.isEnabled());
        assertEquals(null, runner.clipboard());
    }

    @Test
    public void aPatternThatNamesNoFlowTakesTheErrorBranch() throws Exception {
        Flow day = other("Day");
        runner.flow("Switch", true, runner.action(new SetFlowStateAction(), "Night off",
                "<enable>false</enable><includeFlowNamePatternList>Night*</includeFlowNamePatternList>"));

        runner.unlock();
        // "Day" does not match "Night*", so it stays enabled. A pattern matching no flow takes the
        // error branch.
        assertTrue(day.isEnabled());
        assertEquals("error", runner.clipboard());
    }
}
