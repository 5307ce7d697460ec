/*
 * Loads the address from the "webview_url" extra with JavaScript enabled. A failure on the main
 * page hides the WebView and then shows a connection dialog or closes the activity. The paused
 * flag picks between the two; onPause and onResume keep it in step with the activity's foreground
 * state. Back first steps through the page history. The done text and the dialog button both close
 * the activity.
 */
package com.fennovio.fennovio.Web;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.fennovio.fennovio.R;
import com.fennovio.fennovio.dialog.SingleButtonDialogFragment;

/**
 * Shows the page named in the "webview_url" extra. A failed page load hides the page. The dialog's
 * single button closes the activity.
 */
public class WebViewActivity extends AppCompatActivity implements SingleButtonDialogFragment.SingleButtonListener {

    private WebView webView;
    private TextView doneTextView;
    /**
     * False until onPause runs, and cleared again in onResume.
     */
    private boolean paused;

    @Override
    public void onBackPressed() {
        // Back walks the WebView's history first and leaves the activity only when there is no
        // earlier page.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        String url = getIntent().getStringExtra("webview_url");

        webView = (WebView) findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // A failed image, icon or script leaves the loaded page as it is.
                if (!request.isForMainFrame()) {
                    return;
                }
                // Hides the WebView so its own error page is not left showing behind the dialog.
                webView.setVisibility(View.GONE);
                // Show the error dialog only while in the foreground; otherwise just close
                if (!paused) {
                    SingleButtonDialogFragment fragment = new SingleButtonDialogFragment();
                    fragment.setTitle(getResources().getString(R.string.check_connection_title));
                    fragment.setMessage(getResources().getString(R.string.check_connection_message));
                    fragment.show(getSupportFragmentManager(), "WebViewActivity");
                } else {
                    // A fragment transaction after the activity's state is saved can throw, so a
                    // paused activity just closes.
                    finish();
                }
            }
        });
        webView.loadUrl(url);

        doneTextView = (TextView) findViewById(R.id.done_text_view);
        // Closes straight away, whatever page history the WebView holds.
        doneTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onPause() {
        // Raised before super.onPause so an error arriving during pause already sees it.
        paused = true;
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
    }

    @Override
    public void onButtonClick() {
        finish();
    }
}
