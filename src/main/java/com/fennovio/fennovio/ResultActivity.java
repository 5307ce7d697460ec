/*
 * Shows a full-screen verdict for one answer: a green circle with a tick when the "correct" extra
 * is true, and a pink circle with a cross otherwise. It then closes itself after a delay and
 * returns the verdict to the caller as the "correct" result extra.
 */
package com.fennovio.fennovio;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.fennovio.fennovio.Notification.NotificationFilterActivity;

public class ResultActivity extends NotificationFilterActivity {
    private boolean correct;
    private ImageView pinkCircleImageView;
    private ImageView greenCircleImageView;
    private ImageView crossImageView;
    private ImageView tickImageView;

    protected void initRootView() {
        anchorView = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
    }

    @Override
    public void finish() {
        Intent intent = new Intent();
        intent.putExtra("correct", correct);
        setResult(Activity.RESULT_OK, intent);
        super.finish();
        overridePendingTransition(0, 0);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result);
        initRootView();
        pinkCircleImageView = findViewById(R.id.pink_circle_image_view);
        greenCircleImageView = findViewById(R.id.green_circle_image_view);
        crossImageView = findViewById(R.id.cross_image_view);
        tickImageView = findViewById(R.id.tick_image_view);
        // A missing extra defaults to false, which shows the cross.
        correct = getIntent().getBooleanExtra("correct", false);
        PreferenceManager.getDefaultSharedPreferences(this);
        // Each pair is set both ways, so exactly one circle and one mark are visible whatever the
        // layout defaults are.
        if (correct) {
            pinkCircleImageView.setVisibility(View.INVISIBLE);
            crossImageView.setVisibility(View.INVISIBLE);
            greenCircleImageView.setVisibility(View.VISIBLE);
            tickImageView.setVisibility(View.VISIBLE);
        } else {
            pinkCircleImageView.setVisibility(View.VISIBLE);
            crossImageView.setVisibility(View.VISIBLE);
            greenCircleImageView.setVisibility(View.INVISIBLE);
            tickImageView.setVisibility(View.INVISIBLE);
        }
        // The tick or the cross stays on screen for 1000 ms before closing.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 1000);
    }

    @Override
    public void onLoginRequired() {

    }
}
