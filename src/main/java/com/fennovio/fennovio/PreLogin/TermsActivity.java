/*
 * Shows the terms screen before the app starts, and leaves it for good once the user accepts. A
 * stored "accepted_terms" flag in default shared preferences links the two runs. onCreate checks
 * the flag first and jumps to SplashActivity if it is set. Three text links each open
 * WebViewActivity with a page address in the "webview_url" extra. The accept button sets the flag
 * and then goes on to the splash screen.
 */
package com.fennovio.fennovio.PreLogin;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import com.fennovio.fennovio.R;
import com.fennovio.fennovio.Notification.NotificationFilterActivity;
import com.fennovio.fennovio.Web.WebViewActivity;

public class TermsActivity extends NotificationFilterActivity {

    private TextView privacyTextView;
    private TextView termsTextView;
    private TextView findOutMoreTextView;
    private AppCompatButton acceptButton;

    /**
     * Kept empty, so a login-required callback on this screen does nothing.
     */
    @Override
    public void onLoginRequired() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms);
        // Sets the inherited anchorView to the root view of the inflated layout.
        anchorView = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        privacyTextView = (TextView) findViewById(R.id.privacy_text_view);
        termsTextView = (TextView) findViewById(R.id.terms_text_view);
        findOutMoreTextView = (TextView) findViewById(R.id.find_out_more_text_view);
        acceptButton = (AppCompatButton) findViewById(R.id.accept_button);

        // Final because the accept listener below captures it to write the same flag that is read
        // here.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if(prefs.getBoolean("accepted_terms", false)) {
            Intent intent = new Intent(this, SplashActivity.class);
            startActivity(intent);
            // finish() does not end onCreate, so the listeners below are still set on this closing
            // activity.
            finish();
        }

        privacyTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each link starts a new WebViewActivity on top and leaves this screen in place,
                // so backing out of the page returns here.
                Intent intent = new Intent(TermsActivity.this, WebViewActivity.class);
                intent.putExtra("webview_url", "https://www.study-portal.example/aboutus/privacypolicy");
                startActivity(intent);
            }
        });

        termsTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(TermsActivity.this, WebViewActivity.class);
                intent.putExtra("webview_url", "https://www.study-portal.example/aboutus/terms");
                startActivity(intent);
            }
        });

        findOutMoreTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(TermsActivity.this, WebViewActivity.class);
                intent.putExtra("webview_url", "https://www.study-portal.example");
                startActivity(intent);
            }
        });

        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // apply() saves the flag in the background. On the next launch, the check at the
                // top of onCreate then skips this screen.
                prefs.edit().putBoolean("accepted_terms", true).apply();
                Intent intent = new Intent(TermsActivity.this, SplashActivity.class);
                startActivity(intent);
                // Finishing removes the terms screen from the back stack, so back from the splash
                // screen does not return to it.
                finish();
            }
        });
    }
}
