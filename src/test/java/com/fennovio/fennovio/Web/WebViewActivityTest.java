/*
 * Robolectric tests for WebViewActivity. Each test starts from TestSupport.freshApp() and opens
 * the activity through open(), with URL as its extra. The first test checks that the page is
 * loaded and that Done closes the screen. The others use failLoad to call the WebViewClient that
 * the activity installed on its WebView. They check three cases: a main-frame failure that shows a
 * dialog and survives recreation, a sub-resource failure that changes nothing, and a failure while
 * paused that closes the screen without a dialog.
 */
package com.fennovio.fennovio.Web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fennovio.fennovio.R;
import com.fennovio.fennovio.TestSupport;
import com.fennovio.fennovio.dialog.SingleButtonDialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {
    /**
     * One value serves as the extra, as the URL the activity is expected to load, and as the URL
     * of the failed request in failLoad.
     */
    private static final String URL = "https://www.study-portal.example/aboutus/terms";

    @Before
    public void setUp() {
        TestSupport.freshApp();
    }

    /**
     * setup() takes the activity through create, start and resume, so each test begins with a
     * resumed screen unless it pauses it itself.
     */
    private ActivityController<WebViewActivity> open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class);
        intent.putExtra("webview_url", URL);
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup();
    }

    /** Reports a failed load of the page, or of a part of it, the way WebView does. */
    private static WebView failLoad(WebViewActivity activity, boolean mainFrame) {
        // The WebView with id webview is the one whose client receives the error and whose
        // visibility the tests check.
        WebView webView = activity.findViewById(R.id.webview);
        // Only isForMainFrame depends on the argument; every other request field is fixed, so the
        // tests differ only in main frame versus sub-resource.
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(URL); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
        // The error carries WebViewClient.ERROR_HOST_LOOKUP with a matching description, so
        // nothing here depends on the error code varying.
        WebResourceError error = new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
        // The shadow returns the client the activity set on the WebView, and the error goes
        // straight to it, so no network is involved.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, request, error);
        TestSupport.waitUntil("error handled", () -> true);
        return webView;
    }

    @Test
    public void showsPageAndDoneCloses() {
        WebViewActivity web = open().get();
        WebView webView = web.findViewById(R.id.webview);
        // getLastLoadedUrl records the last loadUrl call, so the activity must load exactly the
        // value passed under "webview_url".
        assertEquals(URL, shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        // A click on done_text_view is expected to finish the activity and nothing more.
        web.findViewById(R.id.done_text_view).performClick();
        assertTrue(web.isFinishing());
    }

    @Test
    public void loadErrorShowsCheckConnectionDialogWhoseOkCloses() {
        ActivityController<WebViewActivity> controller = open();
        // A main-frame failure must hide the WebView with GONE, not INVISIBLE.
        assertEquals(View.GONE, failLoad(controller.get(), true).getVisibility());
        // The dialog fragment is looked up before recreation as well, so it must already exist
        // right after the error.
        TestSupport.fragment(controller.get(), SingleButtonDialogFragment.class);
        // the dialog comes back with its texts when the screen is recreated (turned)
        WebViewActivity web = controller.recreate().get();
        SingleButtonDialogFragment dialog = TestSupport.fragment(web, SingleButtonDialogFragment.class);
        // The dialog's texts are read from its window's decor view, because the dialog is not part
        // of the activity's own view tree.
        View dialogView = dialog.getDialog().getWindow().getDecorView();
        assertTrue(TestSupport.texts(dialogView).contains("Check your connection\nThis page could not be loaded."));
        // Showing the dialog must not finish the activity; only the OK click does.
        assertFalse(web.isFinishing());
        dialogView.findViewById(R.id.ok_text_view).performClick();
        assertTrue(web.isFinishing());
    }

    @Test
    public void failedPartOfThePageLeavesItShown() {
        WebViewActivity web = open().get();
        // A failure that is not for the main frame must leave the WebView VISIBLE.
        assertEquals(View.VISIBLE, failLoad(web, false).getVisibility());
        // An empty fragment list shows that no dialog fragment was added.
        assertTrue(web.getSupportFragmentManager().getFragments().isEmpty());
        assertFalse(web.isFinishing());
    }

    @Test
    public void loadErrorWhilePausedClosesWithoutDialog() {
        // pause() runs after setup(), so the error reaches an activity that is started but no
        // longer resumed.
        ActivityController<WebViewActivity> controller = open().pause();
        WebViewActivity web = controller.get();
        assertEquals(View.GONE, failLoad(web, true).getVisibility());
        // While paused, the activity is expected to finish at once and add no fragment.
        assertTrue(web.isFinishing());
        assertTrue(web.getSupportFragmentManager().getFragments().isEmpty());
    }
}
