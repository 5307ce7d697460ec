/*
 * Shows a subject background image for a task and at once launches TaskActivity on top of it with
 * request code 555, passing the same task along. When TaskActivity returns, a log_out_decision of
 * true is passed on to this activity's own caller through onLoginRequired, and any other returned
 * result closes this screen too.
 */
package com.fennovio.fennovio;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.fennovio.fennovio.Global.FennovioApplication;
import com.fennovio.fennovio.Notification.NotificationFilterActivity;
import com.fennovio.fennovio.model.quiz.QuizBase;

public class BackgroundImageActivity extends NotificationFilterActivity {
    private QuizBase task;
    private ImageView backgroundImageView;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results from the TaskActivity launched in onCreate are handled. A null data, as
        // when TaskActivity finishes without calling setResult, leaves this screen open.
        if (requestCode == 555 && data != null) {
            if (data.getBooleanExtra("log_out_decision", false)) {
                onLoginRequired();
            } else {
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_background_image);
        // The first child of android.R.id.content is the root of the layout just inflated, so
        // setContentView must run before this line; anchorView itself is inherited.
        anchorView = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        task = (QuizBase) getIntent().getSerializableExtra("task");
        String name = task.getCourse();
        // Requires at least one module, since get(0) on an empty list throws
        // IndexOutOfBoundsException.
        String subject = task.getModules().get(0).getName();
        backgroundImageView = findViewById(R.id.background_image_view);
        // The first matching subject wins, and both strings are checked with a case-sensitive
        // contains. So a course "Biology" whose first module is named "English revision" gets the
        // English background, and no match falls through to the generic image.
        if (name.contains("English") || subject.contains("English")) {
            backgroundImageView.setImageDrawable(getResources().getDrawable(R.drawable.background_english));
        } else if (name.contains("Biology") || subject.contains("Biology")) {
            backgroundImageView.setImageDrawable(getResources().getDrawable(R.drawable.background_biology));
        } else if (name.contains("Chemistry") || subject.contains("Chemistry")) {
            backgroundImageView.setImageDrawable(getResources().getDrawable(R.drawable.background_chemistry));
        } else if (name.contains("Physics") || subject.contains("Physics")) {
            backgroundImageView.setImageDrawable(getResources().getDrawable(R.drawable.background_physics));
        } else if (name.contains("History") || subject.contains("History")) {
            backgroundImageView.setImageDrawable(getResources().getDrawable(R.drawable.background_history));
        } else if (name.contains("Geography") || subject.contains("Geography")) {
            backgroundImageView.setImageDrawable(getResources().getDrawable(R.drawable.background_geography));
        } else {
            backgroundImageView.setImageDrawable(getResources().getDrawable(R.drawable.background_generic));
        }
        Intent intent = new Intent(BackgroundImageActivity.this, TaskActivity.class);
        intent.putExtra("task", task);
        startActivityForResult(intent, 555);
    }

    @Override
    public void onLoginRequired() {
        Log.i("BackgroundImageActivity", "TaskActivity onNewLoginRequired");
        // Only outside the demo is log_out_decision passed on to whichever
        // activity started this one. Otherwise nothing happens.
        if (!FennovioApplication.isDemo()) {
            Intent intent = new Intent();
            intent.putExtra("log_out_decision", true);
            setResult(RESULT_OK, intent);
            finish();
        }
    }
}
