/*
 * Decides what a back press does in the in-app browser WebView and whether it is consumed.
 */
package ee.talteza.capacitor_inappbrowser;

final class WebViewBackNavigationSupport {

    enum Action {
        EXIT_FULLSCREEN,
        WEBVIEW_GO_BACK,
        IGNORE,
        DISMISS
    }

    private WebViewBackNavigationSupport() {}

    /**
     * Checked in priority order. Example: not fullscreen, can go back but neither entry flag set,
     * not ignored, gives DISMISS.
     */
    static Action resolveAction(
        boolean isFullScreen,
        boolean canGoBackInWebView,
        boolean hasActiveWebViewEntry,
        boolean hasPendingHistoryBaseline,
        boolean ignoreBackPress
    ) {
        if (isFullScreen) {
            return Action.EXIT_FULLSCREEN;
        }

        if (canGoBackInWebView && (hasActiveWebViewEntry || hasPendingHistoryBaseline)) {
            return Action.WEBVIEW_GO_BACK;
        }

        if (ignoreBackPress) {
            return Action.IGNORE;
        }

        return Action.DISMISS;
    }

    /**
     * Consumes only with a target and no block or lock.
     */
    static boolean shouldConsumeBackPress(
        boolean hasBackPressTarget,
        boolean blocked,
        boolean registrationLocked
    ) {
        return hasBackPressTarget && !blocked && !registrationLocked;
    }
}
