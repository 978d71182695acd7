/*
 * Checks the two pure decision functions of WebViewBackNavigationSupport. The first picks which
 * Action a back press resolves to from five flags; the second decides from three flags whether the
 * press is consumed.
 */
package ee.talteza.capacitor_inappbrowser;

import static ee.talteza.capacitor_inappbrowser.WebViewBackNavigationSupport.resolveAction;
import static ee.talteza.capacitor_inappbrowser.WebViewBackNavigationSupport.shouldConsumeBackPress;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ee.talteza.capacitor_inappbrowser.WebViewBackNavigationSupport.Action;

import org.junit.Test;

public class WebViewBackNavigationSupportTest {

    @Test
    public void resolvesTheActionsInPriorityOrder() {
        // With the first flag set, EXIT_FULLSCREEN wins whatever the others are.
        assertEquals(Action.EXIT_FULLSCREEN, resolveAction(true, true, true, true, true));
        assertEquals(Action.WEBVIEW_GO_BACK, resolveAction(false, true, true, false, true));
        assertEquals(Action.WEBVIEW_GO_BACK, resolveAction(false, true, false, true, true));
        // History alone, with neither an active entry nor a baseline, falls through.
        assertEquals(Action.IGNORE, resolveAction(false, true, false, false, true));
        // Only the fifth flag differs from the IGNORE case above; with it cleared, the press
        // dismisses instead.
        assertEquals(Action.DISMISS, resolveAction(false, true, false, false, false));
        // With the second flag clear, the third and fourth do not lead to going back.
        assertEquals(Action.DISMISS, resolveAction(false, false, true, true, false));
    }

    @Test
    public void consumesThePressOnlyWithATargetAndNeitherFlag() {
        // Only the first flag set consumes the press; either of the other two stops it.
        assertTrue(shouldConsumeBackPress(true, false, false));
        assertFalse(shouldConsumeBackPress(false, false, false));
        assertFalse(shouldConsumeBackPress(true, true, false));
        assertFalse(shouldConsumeBackPress(true, false, true));
    }
}
