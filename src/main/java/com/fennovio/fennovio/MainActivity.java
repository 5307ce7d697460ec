/*
 * Serves as the home screen: it reads three task lists from the intent bundle, hosts
 * NewTasksFragment to show them, and opens UserAccountActivity from the account label. A
 * log_out_decision of true returned from that screen, or a call to onLoginRequired, logs out
 * through ServerClient, starts LoginActivity and finishes this activity.
 */
package com.fennovio.fennovio;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fennovio.fennovio.Notification.NotificationFilterActivity;
import com.fennovio.fennovio.PreLogin.LoginActivity;
import com.fennovio.fennovio.dialog.NewLoginNeededDialogFragment;
import com.fennovio.fennovio.model.homework.HomeworkBase;
import com.fennovio.fennovio.model.homework.HomeworkTask;
import com.fennovio.fennovio.model.homework.TeacherLesson;
import com.fennovio.fennovio.network.ServerClient;
import com.fennovio.fennovio.newtasks.NewTasksFragment;

import java.util.ArrayList;

public class MainActivity extends NotificationFilterActivity implements NewLoginNeededDialogFragment.NewLoginListener {

    private TextView accountTextView;

    private ArrayList<HomeworkBase> teacherTaskLists;
    private ArrayList<HomeworkTask> fennovioTaskLists;
    private ArrayList<TeacherLesson> selfSetTaskLists;

    /**
     * Finishing after starting LoginActivity removes this screen from the back stack, so Back from
     * the login screen does not come back here.
     */
    private void logOut() {
        ServerClient.logout(this);
        Intent intent = new Intent(MainActivity.this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

    protected void initRootView() {
        anchorView = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("MainActivity", "MainActivity onActivityResult");
        if (data == null) {
            Log.i("MainActivity", "data is null");
        }
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 555, the UserAccountActivity launch, is acted on. A null data, or a false
        // or absent log_out_decision, keeps the user signed in.
        if (requestCode == 555 && data != null) {
            Log.i("MainActivity", "requestCode == LOG_OUT ");
            if (data.getBooleanExtra("log_out_decision", false)) {
                logOut();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.i("MainActivity", "onConfigurationChanged");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mvp_main);
        initRootView();
        // The intent must carry the "task_lists" bundle, or the next line throws
        // NullPointerException. The casts are unchecked, so a list of another element type fails
        // only when one of its elements is read.
        Bundle bundle = getIntent().getBundleExtra("task_lists");
        teacherTaskLists = (ArrayList<HomeworkBase>) bundle.getSerializable("teacher_task_list");
        fennovioTaskLists = (ArrayList<HomeworkTask>) bundle.getSerializable("fennovio_task_list");
        selfSetTaskLists = (ArrayList<TeacherLesson>) bundle.getSerializable("self_set_task_list");
        FragmentManager fragmentManager = getSupportFragmentManager();
        // When the activity is recreated, the FragmentManager restores the fragment already in the
        // container, so this check keeps a second copy from being added on top.
        if (fragmentManager.findFragmentById(R.id.fragment_container) == null) {
            NewTasksFragment fragment = NewTasksFragment.newInstance(teacherTaskLists, fennovioTaskLists, selfSetTaskLists, false, null);
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.fragment_container, fragment);
            fragmentTransaction.commit();
        }
        accountTextView = findViewById(R.id.my_account_text_view);
        accountTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, UserAccountActivity.class);
                startActivityForResult(intent, 555);
            }
        });

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Logs out at once with no demo check, unlike TaskActivity and BackgroundImageActivity.
     */
    @Override
    public void onLoginRequired() {
        logOut();
    }
}
