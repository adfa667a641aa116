/*
 * Full-screen activity that plays one video from the app's assets or from a file path, with audio
 * and subtitle track selection and an optional tap-to-skip. onCreate reads the path and options
 * from the launching intent and then waits for the surface. surfaceCreated builds the MediaPlayer,
 * and Play loads the source asynchronously. onVideoSizeChanged records the video size and sizes
 * the surface view, and onPrepared starts playback only once that size is known. Every exit,
 * whether completion, back, touch, skip, error or onStop, goes through stopVideo, which runs once,
 * releases the player, reports the end to Platform and finishes the activity.
 */
package com.netease.messiah;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.media.TimedText;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;

public class VideoPlayer extends Activity implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnVideoSizeChangedListener, SurfaceHolder.Callback {

    private MediaPlayer mMediaPlayer;
    private SurfaceView mSurfaceView = null;
    private SurfaceHolder mSurfaceHolder = null;
    private String mVideoPath;
    private TextView mSubTitle = null;
    private Button mSkipButton = null;
    /**
     * True means mVideoPath is an asset name opened through the AssetManager; false means a
     * filesystem path.
     */
    private boolean mInAsset = false;
    /**
     * Zero-based index among the audio tracks, turned into a player track index in onPrepared.
     */
    private int mSoundIdx = 0;
    /**
     * 1 stops on any touch; 99 reveals the skip button on touch and stops when it is clicked; any
     * other value ignores touches.
     */
    private int mVideoControlMode;
    /**
     * Set by setFitToFillAspectRatio; they stay 0 until the player reports a video size.
     */
    private int mVideoWidth;
    private int mVideoHeight;
    /**
     * 1 keeps the aspect ratio in landscape; any other value stretches to the full screen.
     */
    private int mVideoScaleMode;

    /**
     * On API 26 and 27 with targetSdkVersion of at least 27, uses reflection to set the private
     * mActivityInfo orientation to unspecified; any failure is printed and ignored.
     */
    public void fixOrientation(Activity activity)
    {
        if(this.getApplicationContext().getApplicationInfo().targetSdkVersion >= 27 &&
                Build.VERSION.SDK_INT >= 26 && Build.VERSION.SDK_INT < 28) {
            try {
                Field field = Activity.class.getDeclaredField("mActivityInfo");
                field.setAccessible(true);

                ActivityInfo activityInfo = (ActivityInfo) field.get(activity);
                activityInfo.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

                field.setAccessible(false);

                Log.d("MediaPlayer", "fix orientation problem in Android 8 when targetSdkVersion > 26");

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void setRequestedOrientation(int requestedOrientation) {
        // Under the same API and target condition as fixOrientation, requests are dropped, so the
        // landscape request in onCreate has no effect there.
        if(this.getApplicationContext().getApplicationInfo().targetSdkVersion >= 27 &&
                Build.VERSION.SDK_INT >= 26 && Build.VERSION.SDK_INT < 28) {
            // ignore
            Log.d("MediaPlayer", "ignore setRequestedOrientation in Android 8 when targetSdkVersion > 26");
        }
        else {
            super.setRequestedOrientation(requestedOrientation);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        fixOrientation(this);
        Log.d("MediaPlayer", "onCreate");
        super.onCreate(savedInstanceState);

        // requestWindowFeature must be called before setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Layout and view ids are looked up by name at runtime, so videoview, surfaceView1,
        // button1 and textView must exist in the package resources.
        setContentView(this.getResources().getIdentifier("videoview", "layout", this.getPackageName()));

        Intent intent = getIntent();
        mVideoPath = intent.getStringExtra("videoPath");
        // Defaults: scale mode 0 stretches, control mode 0 ignores touches, the path is a file
        // rather than an asset, and the first audio track is used.
        mVideoScaleMode = intent.getIntExtra("videoScaleMode", 0);
        mVideoControlMode = intent.getIntExtra("videoControlMode", 0);
        mInAsset = intent.getBooleanExtra("inAsset", false);
        mSoundIdx = intent.getIntExtra("soundIdx", 0);

        mSurfaceView = findViewById(VideoPlayer.this.getResources().getIdentifier("surfaceView1", "id", this.getPackageName()));
        mSurfaceView.setVisibility(View.VISIBLE);
        mSurfaceView.setFocusable(true);
        mSurfaceView.requestFocus();

        mSurfaceView.setClickable(true);

        mSurfaceHolder = mSurfaceView.getHolder();
        // Player setup waits for surfaceCreated, because the player needs a surface to draw into.
        mSurfaceHolder.addCallback(this);
        mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        registerBackInvokedCallback();

        mSkipButton = findViewById(VideoPlayer.this.getResources().getIdentifier("button1", "id",this.getPackageName()));
        // Both start hidden; the skip button appears only in mode 99, and the subtitle view
        // appears on the first timed text.
        mSkipButton.setVisibility(View.GONE);
        mSubTitle = findViewById(VideoPlayer.this.getResources().getIdentifier("textView", "id",this.getPackageName()));
        mSubTitle.setVisibility(View.GONE);

        if(mVideoControlMode == 1) {
            mSurfaceView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (null != event && event.getAction() == MotionEvent.ACTION_DOWN) {
                        stopVideo();
                    }
                    // Returning true consumes every touch event, not just ACTION_DOWN.
                    return true;
                }
            });
        } else if(mVideoControlMode == 99) {
            mSurfaceView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (null != event && event.getAction() == MotionEvent.ACTION_DOWN) {
                        mSkipButton.setVisibility(View.VISIBLE);
                    }
                    return true;
                }
            });

            mSkipButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    stopVideo();
                }
            });
        }

        // full screen
        mSurfaceView.setSystemUiVisibility(KITKAT_UI_OPTION);
        // From API 28 the window may extend into display cutouts on the short edges.
        if (Build.VERSION.SDK_INT >= 28)
        {
            WindowManager.LayoutParams lp = this.getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            this.getWindow().setAttributes(lp);
        }
    }

    /**
     * Immersive full-screen flags, applied in onCreate and applied again in onWindowFocusChanged
     * whenever focus returns.
     */
    private static final int KITKAT_UI_OPTION =
            View.SYSTEM_UI_FLAG_IMMERSIVE|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    |View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_FULLSCREEN|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

    private static final int OTHER_UI_OPTION =
            View.SYSTEM_UI_FLAG_LOW_PROFILE|View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|View.SYSTEM_UI_FLAG_FULLSCREEN;

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            mSurfaceView.setSystemUiVisibility(KITKAT_UI_OPTION);
        }
    }

    @Override
    public void onStop() {
        // Leaving the foreground ends playback for good: stopVideo releases the player and
        // finishes the activity, so there is nothing for onResume to restart.
        super.onStop();
        stopVideo();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.d("MediaPlayer", "surface changed");
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d("MediaPlayer", "surface created start!");
        try {
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setDisplay(mSurfaceHolder);
            // The listeners route preparation, completion and size reports back to this activity;
            // timed text reveals and fills the subtitle view.
            mMediaPlayer.setOnPreparedListener(this);
            mMediaPlayer.setOnCompletionListener(this);
            mMediaPlayer.setOnVideoSizeChangedListener(this);
            mMediaPlayer.setOnTimedTextListener(new MediaPlayer.OnTimedTextListener() {
                @Override
                public void onTimedText(MediaPlayer mp, TimedText text) {
                    if (text != null) {
                        Log.d("MediaPlayer", "text = "+text.getText());
                        mSubTitle.setVisibility(View.VISIBLE);
                        mSubTitle.setText(text.getText());
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("MediaPlayer", "surface create error");
        }

        Log.d("MediaPlayer", "surface created end!");
        Play(mVideoPath);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

        // Only logs; the player is torn down solely through stopVideo.
        Log.d("MediaPlayer", "surface destroyed");
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        // Sizes are read again from the player inside setFitToFillAspectRatio.
        setFitToFillAspectRatio(mp, width, height);
    }

    private OnBackInvokedCallback mBackInvokedCallback = null;
    private void registerBackInvokedCallback() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && mBackInvokedCallback == null) {
            // On API 33 and above, the back gesture stops the video, matching onBackPressed on
            // older versions.
            mBackInvokedCallback = new OnBackInvokedCallback() {
                @Override
                public void onBackInvoked() {
                    stopVideo();
                }
            };
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, mBackInvokedCallback);
        }
    }

    private void unregisterBackInvokedCallback() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && mBackInvokedCallback != null) {
            getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(mBackInvokedCallback);
            mBackInvokedCallback = null;
        }
    }

    @Override
    public void onDestroy() {
        // Paired with the registration made in onCreate.
        unregisterBackInvokedCallback();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        stopVideo();
    }

    /**
     * Guards stopVideo so completion, back, touch and onStop together end playback and notify
     * Platform only once.
     */
    private boolean mStopped = false;
    public void stopVideo() {
        if(mStopped) return;
        mStopped = true;
        if(null != mMediaPlayer){
            try {
                // stop() throws IllegalStateException if the player never got past the idle or
                // initialized state; it is logged and release still runs.
                mMediaPlayer.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        mSurfaceView.setVisibility(View.GONE);

        Log.d("MediaPlayer", "play video stop");
        // Reports the finished path before finish(); overridePendingTransition(0, 0) removes the
        // exit animation.
        Platform.OnVideoPlayEnd(mVideoPath);
        finish();
        overridePendingTransition(0, 0);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Playback begins only if onVideoSizeChanged has already stored nonzero dimensions;
        // otherwise the prepared player is left without being started.
        if (mVideoWidth == 0 || mVideoHeight == 0) {
            Log.d("MediaPlayer", "video is invaild , width : "+mVideoWidth+" height : "+mVideoHeight);
            return;
        }
        Log.d("MediaPlayer", "video width : "+mVideoWidth + " height : "+mVideoHeight);
        MediaPlayer.TrackInfo[] tracks = mp.getTrackInfo();
        int soundCount = 0;
        int subTitleCount = 0;
        // Counts audio and timed-text tracks to decide which player track indexes to select.
        for (int i=0;i<tracks.length;i++) {
            if (tracks[i].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                Log.d("MediaPlayer",tracks[i].getLanguage());
                soundCount++;
            } else if (tracks[i].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) {
                Log.d("MediaPlayer",tracks[i].getLanguage());
                subTitleCount++;
            }
        }

        if (soundCount > 0)
        {
            try {
                // Index math assumes the video track comes first, then all audio tracks, then
                // subtitles: with [video, audio, audio, text, text] and mSoundIdx 1, tracks 2 and
                // 4 are selected. A subtitle is chosen only when there is one per audio track, and
                // a selection error is logged before playback starts anyway.
                mp.selectTrack(mSoundIdx+1);
                if (subTitleCount == soundCount) {
                    mp.selectTrack(mSoundIdx+1+soundCount);
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
                Log.d("MediaPlayer", "IllegalStateException");
            } catch (Exception e) {
                e.printStackTrace();
                Log.d("MediaPlayer", "selectTrack error");
            }
        }

        mp.start();
        mMediaPlayer.setDisplay(mSurfaceHolder);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        stopVideo();
    }

    /**
     * Needs the mMediaPlayer created in surfaceCreated; reset puts it back in the idle state
     * before a new source is set. It returns false after stopVideo on failure; true only means
     * preparation was requested, and onPrepared follows on success.
     */
    private boolean Play(String name) {
        mSurfaceView.setVisibility(View.VISIBLE);
        mMediaPlayer.reset();
        if(mInAsset) {
            try {
                // openFd gives a descriptor into the packaged file, so the offset and length must
                // be passed with it.
                AssetFileDescriptor fd = getAssets().openFd(name);
                mMediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd
                        .getLength());
                mMediaPlayer.setDisplay(mSurfaceHolder);
                mMediaPlayer.prepareAsync();
            } catch (IOException e) {
                e.printStackTrace();
                Log.d("MediaPlayer", "play video in asset error");
                stopVideo();
                return false;
            }
        } else {
            try {
                FileInputStream fis = new FileInputStream(new File(name));
                FileDescriptor fd = fis.getFD();
                mMediaPlayer.setDataSource(fd);
                mMediaPlayer.setDisplay(mSurfaceHolder);
                mMediaPlayer.prepareAsync();
                // The player can use the descriptor once setDataSource returns, so the stream is
                // closed right after preparation is requested.
                fis.close();
            } catch (Exception e) {
                e.printStackTrace();
                Log.d("MediaPlayer", "play video error");
                stopVideo();
                return false;
            }
        }
        return true;
    }

    private void setFitToFillAspectRatio(MediaPlayer mp, int width, int height) {
        if(mp != null) {
            mVideoWidth = mp.getVideoWidth();
            mVideoHeight = mp.getVideoHeight();
            // The player reports 0 when there is no video or its size is unknown, and in that case
            // the activity stops.
            if(mVideoWidth == 0 || mVideoHeight == 0)
            {
                stopVideo();
                return;
            }
            final Display display = getWindowManager().getDefaultDisplay();
            Point screenSize = new Point();
            display.getRealSize(screenSize);
            Integer screenWidth = screenSize.x;

            Integer screenHeight = screenSize.y;
            ViewGroup.LayoutParams lp = mSurfaceView.getLayoutParams();
            Float videoRatio = (float)mVideoWidth / (float)mVideoHeight;
            Float screenRatio = screenWidth.floatValue() / screenHeight.floatValue();
            // Mode 1 in landscape fits the height when the screen is wider than the video, so a
            // 2400x1080 screen with 1920x1080 video gives 1920x1080. Otherwise it fits the width,
            // so a 1920x1080 screen with 2560x1080 video gives 1920x810.
            if (mVideoScaleMode == 1 && screenWidth > screenHeight)
            {
                if (screenRatio > videoRatio)
                {
                    Float scale = screenHeight.floatValue() / (float)mVideoHeight;
                    lp.height = screenHeight;
                    lp.width = (int)((float)mVideoWidth * scale);
                } else {
                    Float scale = screenWidth.floatValue() / (float)mVideoWidth;
                    lp.width = screenWidth;
                    lp.height = (int)((float)mVideoHeight * scale);
                }
            }
            else
            {
                // Portrait, or any other mode, stretches the surface to the full real screen and
                // ignores the aspect ratio.
                lp.width = screenWidth;
                lp.height = screenHeight;
            }

            Log.d("MediaPlayer", "screen width : "+screenWidth + " height : "+screenHeight);
            Log.d("MediaPlayer", "video play width : "+lp.width + " height : "+lp.height);
            mSurfaceView.setLayoutParams(lp);
        }
    }

}
