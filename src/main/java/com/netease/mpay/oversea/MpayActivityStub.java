/*
 * onCreate makes an instance of the class named by class_name, by reflection through its
 * no-argument constructor, attaches this activity to it and hands it the saved state. Every later
 * callback goes to that screen after the superclass call. A missing or unknown class name, or a
 * class that is not a BaseLoginActivity, finishes the activity with screen left null.
 */
package com.netease.mpay.oversea;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Hosts the screen whose class the "class_name" extra names (a BaseLoginActivity) and hands it
 * this activity's lifecycle.
 */
public class MpayActivityStub extends Activity {
    private BaseLoginActivity screen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // A missing extra makes Class.forName throw NullPointerException, which is caught here
            // like the other failures.
            screen = (BaseLoginActivity) Class.forName(getIntent().getStringExtra("class_name")).newInstance();
        } catch (Exception e) {
            Logger2.log(e);
            finish();
            return;
        }
        // attach comes before onCreateState, so the screen already has its host activity when it
        // restores state.
        screen.attach(this);
        screen.onCreateState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        screen.saveState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        screen.onRestoreExtras(savedInstanceState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        screen.onActivityResultHandled(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        if (!screen.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Checked, as in onDestroy, because an activity whose screen could not be created still
        // receives these callbacks.
        if (screen != null) {
            screen.onWindowFocusChanged(hasFocus);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        screen.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        screen.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        screen.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        screen.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        screen.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (screen != null) {
            screen.onDestroy();
        }
    }
}
