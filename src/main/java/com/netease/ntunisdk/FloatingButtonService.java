/*
 * Adds one button to the window manager as an overlay window when the service is created and
 * removes it when the service is destroyed. Tapping it relaunches the app's launch activity and
 * stops the service, which takes the button away.
 */
package com.netease.ntunisdk;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Button;

import com.netease.newspikeme.R;

/**
 * While the player shares in another app, a button floats over it that brings the game back
 * (FloatingButtonUtil starts and stops this service).
 */
public class FloatingButtonService extends Service {
    private WindowManager windowManager;
    private Button button;

    @Override
    public void onCreate() {
        super.onCreate();
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        button = new Button(this);
        button.setText(R.string.unishare_compat_float_again_to_back);
        button.setOnClickListener(v -> {
            Intent game = getPackageManager().getLaunchIntentForPackage(getPackageName());
            if (game != null) {
                // NEW_TASK is needed to start an activity from a service context; REORDER_TO_FRONT
                // brings an existing instance forward instead of stacking a new one.
                startActivity(game.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
            }
            // Stops even when there is no launch intent, so the button does not outlive the tap.
            stopSelf();
        });
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        windowManager.addView(button, params);
    }

    @Override
    public void onDestroy() {
        windowManager.removeView(button);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
