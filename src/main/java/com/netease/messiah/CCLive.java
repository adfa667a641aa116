/*
 * Connects native game code to a video player. It starts a live stream or a local video, forwards
 * player events to native callbacks as "android:<kind>:<value>" strings, and hands decoded frames
 * to the game either as textures or as raw planes. When the startup underlay is enabled, video
 * goes to a SurfaceView placed behind the activity window instead. While the activity resumes, a
 * second SurfaceView covers that view with a still frame decoded on a background thread, until the
 * player reports a new frame. All underlay state is shared under mStartupVideoDisplayLock, and
 * generation counters cancel posted callbacks and decode results that are out of date. initialize
 * must run before getInstance returns an object, and only one player exists at a time, from a
 * start method until StopLive.
 */
package com.netease.messiah;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.CCMsgSdk.CCMsgSdk;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

import tv.danmaku.cc.media.player.IMediaPlayer;
import tv.danmaku.cc.media.player.IjkMediaPlayer;
import tv.danmaku.cc.media.player.misc.EncodeFileProvider;

public class CCLive
{
    static
    {
        // Loads the native library that backs every native method declared here, once, when the
        // class is initialized.
        System.loadLibrary("Game");
    }

    private Activity                mActivity = null;
    /**
     * Non-null from the moment a start method creates a player until StopLive or a failed start
     * releases it; while it is set, both start methods refuse to create another.
     */
    public IjkMediaPlayer           mPlayer = null;
    /**
     * Passed to setLoopLocalFileNumber when a local video starts and again whenever SetLoopCount
     * changes it.
     */
    public int                      mLoopCount = 1;

    /**
     * Guards the underlay fields below, which UI-thread surface callbacks, player listener
     * threads, the frame-decode thread and game calls all touch.
     */
    private final Object            mStartupVideoDisplayLock = new Object();
    /**
     * Volatile because listener threads, onPause/onResume and the start methods read it without
     * taking the lock.
     */
    private volatile boolean        mStartupVideoUnderlayEnabled = false;
    private SurfaceView             mStartupVideoView = null;
    /**
     * The holder most recently reported by the video view's surface callbacks; playback only
     * resumes when it is the same object as mAttachedStartupVideoDisplayHolder, the holder last
     * passed to setDisplay.
     */
    private volatile SurfaceHolder  mStartupVideoDisplayHolder = null;
    private SurfaceHolder           mAttachedStartupVideoDisplayHolder = null;
    private SurfaceView             mStartupVideoResumeCoverView = null;
    /**
     * Written by the cover view's surface callbacks and read by the UI runnable in
     * ShowStartupVideoResumeCover, so it is volatile rather than locked.
     */
    private volatile SurfaceHolder  mStartupVideoResumeCoverHolder = null;
    private boolean                 mActivityResumed = true;
    /**
     * mStartupVideoResumeIssued and mStartupVideoPauseIssued record whether start() or pause() was
     * the last call sent to the player, so neither is repeated; mStartupVideoDisplayPaused mirrors
     * pauseVideoDisplay/resumeVideoDisplay.
     */
    private boolean                 mStartupVideoPlaybackStarted = false;
    private boolean                 mStartupVideoResumeIssued = false;
    private boolean                 mStartupVideoPauseIssued = false;
    private boolean                 mStartupVideoDisplayPaused = false;
    /**
     * The still frame drawn on the cover, plus the file it is decoded from; a decode result is
     * kept only if mStartupVideoFrameDecodeGeneration is unchanged when it finishes.
     */
    private Bitmap                  mStartupVideoResumeFrame = null;
    private String                  mStartupVideoResumeFrameSource = null;
    private boolean                 mStartupVideoFrameDecodePending = false;
    private int                     mStartupVideoFrameDecodeGeneration = 0;
    /**
     * Any change that should cancel a posted retry, timeout or hide increments
     * mStartupVideoResumeCoverGeneration; each posted runnable compares the value it captured with
     * the current one.
     */
    private boolean                 mStartupVideoResumeCoverVisible = false;
    private boolean                 mStartupVideoAwaitingResumeFrame = false;
    private int                     mStartupVideoResumeCoverGeneration = 0;
    /**
     * Runs the delayed retry, timeout and hide runnables on the main thread.
     */
    private final Handler           mStartupVideoMainHandler = new Handler(Looper.getMainLooper());

    /**
     * Set by the player's texture callback and cleared by UpdateFrame; it is static and volatile
     * because one thread writes it and another polls it.
     */
    public volatile static boolean  updated = false;
    /**
     * True while the game has paused playback through Pause, so onPause/onResume do not restart
     * what the game stopped.
     */
    private volatile boolean        mIsPause = false;

    public native static void NativeRegisterClass(boolean enableStartupVideoUnderlay);
    public native static void NativeOnStartupVideoFrame();
    public native static void OnVbrsUpdate(String urls, String url);
    public native static void OnNotify(String msg);

    public static CCLive            instance = null;

    /**
     * Logs and still returns null when initialize has not run yet.
     */
    public static CCLive getInstance() { if (null == instance) Log.e("Messiah CCLive", "instance is null"); return instance; }

    public CCLive(Activity activity)
    {
        mActivity = activity;
    }

    public void initialize()
    {
        // Publishes this object before native registration, then tells native code whether the
        // underlay views could be installed.
        instance = this;
        NativeRegisterClass(InstallStartupVideoUnderlay());
    }

    /**
     * Idempotent: returns true at once when the views already exist. Otherwise it creates the
     * video view and the cover view, both hidden, and puts them beneath the existing content.
     */
    private boolean InstallStartupVideoUnderlay()
    {
        if (mStartupVideoView != null) return true;
        // A translucent window lets a SurfaceView kept behind the window show through any
        // transparent parts of it.
        mActivity.getWindow().setFormat(PixelFormat.TRANSLUCENT);

        View root = mActivity.findViewById(android.R.id.content);
        // Also covers a null root; native code is then told the underlay is unavailable.
        if (!(root instanceof ViewGroup)) {
            Log.e("Messiah CCLive", "startup underlay unavailable: activity content missing");
            return false;
        }

        ViewGroup content = (ViewGroup)root;
        SurfaceView videoView = new SurfaceView(mActivity);
        videoView.setClickable(false);
        videoView.setFocusable(false);
        // With both Z-order flags false, the video surface sits behind the window.
        videoView.setZOrderOnTop(false);
        videoView.setZOrderMediaOverlay(false);
        videoView.setVisibility(View.GONE);
        SurfaceHolder videoHolder = videoView.getHolder();
        videoHolder.setFormat(PixelFormat.OPAQUE);
        videoHolder.addCallback(mStartupVideoSurfaceCallback);

        SurfaceView coverView = new SurfaceView(mActivity);
        coverView.setClickable(false);
        coverView.setFocusable(false);
        coverView.setZOrderOnTop(false);
        // Media-overlay order puts the cover surface above the video surface but still below the
        // window.
        coverView.setZOrderMediaOverlay(true);
        coverView.setVisibility(View.GONE);
        SurfaceHolder coverHolder = coverView.getHolder();
        coverHolder.setFormat(PixelFormat.OPAQUE);
        coverHolder.addCallback(mStartupVideoResumeCoverCallback);

        // Indices 0 and 1 keep the video view first and the cover second, behind every child
        // already in the content view.
        content.addView(videoView, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        content.addView(coverView, 1, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mStartupVideoView = videoView;
        mStartupVideoResumeCoverView = coverView;
        Log.e("Messiah CCLive", "startup video underlay installed below native window");
        return true;
    }

    /**
     * Returns null for null, empty, or any string starting with "http". Otherwise it tries the
     * string as a path, then under the external files directory, then under LocalData/Patch there.
     * For example, "intro.mp4" that is not a file from the working directory is looked for next as
     * <files>/intro.mp4, then as <files>/LocalData/Patch/intro.mp4.
     */
    private File ResolveStartupVideoResumeFrameSource(String url)
    {
        if (url == null || url.isEmpty() || url.startsWith("http")) return null;

        File directFile = new File(url);
        if (directFile.isFile()) return directFile;

        File filesDir = mActivity.getExternalFilesDir(null);
        if (filesDir == null) return null;

        File filesFile = new File(filesDir, url);
        if (filesFile.isFile()) return filesFile;

        File patchFile = new File(new File(filesDir, "LocalData/Patch"), url);
        if (patchFile.isFile()) return patchFile;
        return null;
    }

    /**
     * Records the absolute path under the lock, then starts a first decode at 500000 µs (0.5 s),
     * so a cover frame can exist before the activity is ever paused.
     */
    private void PrepareStartupVideoResumeFrame(String url)
    {
        File source = ResolveStartupVideoResumeFrameSource(url);
        if (source == null) {
            Log.e("Messiah CCLive", "startup video resume frame source unavailable: " + url);
            return;
        }

        synchronized (mStartupVideoDisplayLock) {
            mStartupVideoResumeFrameSource = source.getAbsolutePath();
        }
        DecodeStartupVideoResumeFrame(500000L, "source-open");
    }

    /**
     * Allows one decode at a time: a request made while another decode is pending is dropped, not
     * queued. The generation taken here lets ClearStartupVideoResumeFrameLocked, which also
     * increments it, void a running decode. For example, a decode starts as generation 3 and Clear
     * raises it to 4; when the thread finishes, 3 != 4, so the frame is recycled and the new state
     * is left alone.
     */
    private void DecodeStartupVideoResumeFrame(long timeUs, String reason)
    {
        final int generation;
        final String source;
        synchronized (mStartupVideoDisplayLock) {
            if (!mStartupVideoUnderlayEnabled || mStartupVideoResumeFrameSource == null || mStartupVideoFrameDecodePending) return;
            mStartupVideoFrameDecodePending = true;
            generation = ++mStartupVideoFrameDecodeGeneration;
            source = mStartupVideoResumeFrameSource;
        }

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run()
            {
                Bitmap frame = null;
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(source);
                    // The time is in microseconds and negative values are clamped to 0;
                    // OPTION_CLOSEST_SYNC returns the nearest sync frame, which may differ from
                    // the exact time asked for.
                    frame = retriever.getFrameAtTime(Math.max(0L, timeUs), MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                } catch (RuntimeException e) {
                    Log.e("Messiah CCLive", "startup video resume frame decode failed: " + reason, e);
                } finally {
                    // Release runs whether or not decoding threw; any failure it raises is
                    // ignored.
                    try { retriever.release(); } catch (IOException | RuntimeException ignored) {}
                }

                Bitmap old = null;
                boolean accepted = false;
                // The swap happens under the lock, and the bitmaps are recycled after the lock is
                // let go: the replaced frame, or a new frame that was rejected.
                synchronized (mStartupVideoDisplayLock) {
                    if (generation == mStartupVideoFrameDecodeGeneration) {
                        mStartupVideoFrameDecodePending = false;
                        if (mStartupVideoUnderlayEnabled && frame != null) {
                            old = mStartupVideoResumeFrame;
                            mStartupVideoResumeFrame = frame;
                            accepted = true;
                        }
                    }
                }
                if (old != null && old != frame && !old.isRecycled()) old.recycle();
                if (!accepted && frame != null && !frame.isRecycled()) frame.recycle();
                if (accepted) Log.e("Messiah CCLive", "startup video resume frame decoded: " + reason);
            }
        }, "StartupVideoResumeFrame");
        thread.start();
    }

    /**
     * Does nothing unless the surface is valid, the cover is marked visible and the frame is live.
     * Holding the lock keeps the bitmap field from being swapped while it is drawn.
     */
    private void DrawStartupVideoResumeFrame(SurfaceHolder holder)
    {
        if (holder == null || holder.getSurface() == null || !holder.getSurface().isValid()) return;

        synchronized (mStartupVideoDisplayLock) {
            Bitmap frame = mStartupVideoResumeFrame;
            if (!mStartupVideoResumeCoverVisible || frame == null || frame.isRecycled()) return;

            Canvas canvas = null;
            boolean drawn = false;
            try {
                canvas = holder.lockCanvas();
                if (canvas != null) {
                    // A null source rectangle with the full-canvas destination stretches the whole
                    // bitmap to fill the surface.
                    canvas.drawBitmap(frame, null, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG));
                    drawn = true;
                }
            } catch (RuntimeException e) {
                Log.e("Messiah CCLive", "startup video resume frame restore failed", e);
            } finally {
                // Posts the canvas only when lockCanvas returned one.
                if (canvas != null) holder.unlockCanvasAndPost(canvas);
            }
            if (drawn) Log.e("Messiah CCLive", "startup video resume cover rendered");
        }
    }

    /**
     * Returns early without a live frame or a cover view. Marking the cover visible, clearing the
     * wait and bumping the generation cancels any retry or hide posted by an earlier cycle.
     */
    private void ShowStartupVideoResumeCover()
    {
        final SurfaceView cover;
        synchronized (mStartupVideoDisplayLock) {
            if (!mStartupVideoUnderlayEnabled || mStartupVideoResumeFrame == null || mStartupVideoResumeFrame.isRecycled() || mStartupVideoResumeCoverView == null) return;
            mStartupVideoResumeCoverVisible = true;
            mStartupVideoAwaitingResumeFrame = false;
            ++mStartupVideoResumeCoverGeneration;
            cover = mStartupVideoResumeCoverView;
        }

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                cover.setVisibility(View.VISIBLE);
                SurfaceHolder holder = mStartupVideoResumeCoverHolder;
                // If the cover surface does not exist yet, its surfaceCreated callback draws the
                // frame once the surface is made.
                if (holder != null) DrawStartupVideoResumeFrame(holder);
            }
        });
    }

    /**
     * Runs only after a resume that succeeded, with the cover showing and the current holder
     * attached. It starts a new wait generation and schedules one retry at 500 ms and a timeout
     * log at 3000 ms. Both do nothing once a frame has cleared the wait or the generation has
     * changed.
     */
    private void ArmStartupVideoResumeCover()
    {
        final int generation;
        synchronized (mStartupVideoDisplayLock) {
            if (!mStartupVideoResumeCoverVisible || !mActivityResumed || mIsPause || !mStartupVideoResumeIssued || mStartupVideoPauseIssued || !HasValidStartupVideoDisplayLocked() || mAttachedStartupVideoDisplayHolder != mStartupVideoDisplayHolder) return;
            mStartupVideoAwaitingResumeFrame = true;
            generation = ++mStartupVideoResumeCoverGeneration;
        }
        mStartupVideoMainHandler.postDelayed(new Runnable() {
            @Override
            public void run()
            {
                RetryStartupVideoDisplay(generation);
            }
        }, 500);
        mStartupVideoMainHandler.postDelayed(new Runnable() {
            @Override
            public void run()
            {
                ReportStartupVideoResumeTimeout(generation);
            }
        }, 3000);
    }

    /**
     * If no frame has arrived 500 ms after resuming, this pauses the display, calls setDisplay
     * again with the same holder, resumes the display and calls start again. If the attach or the
     * resume fails, the display is left paused. A start failure flips the issued flags, so
     * ResumeStartupVideoIfReady will try again later. Nothing here re-arms, so each arm gives at
     * most one retry.
     */
    private void RetryStartupVideoDisplay(int generation)
    {
        synchronized (mStartupVideoDisplayLock) {
            if (generation != mStartupVideoResumeCoverGeneration || !mStartupVideoResumeCoverVisible || !mStartupVideoAwaitingResumeFrame || !mActivityResumed || mIsPause || !mStartupVideoResumeIssued || mStartupVideoPauseIssued || !HasValidStartupVideoDisplayLocked()) return;
            PauseStartupVideoDisplayLocked("resume-retry");
            if (!AttachStartupVideoDisplay(true) || !ResumeStartupVideoDisplayLocked("resume-retry")) return;
            try {
                mPlayer.start();
                Log.e("Messiah CCLive", "startup video display resume retried");
            } catch (RuntimeException e) {
                mStartupVideoResumeIssued = false;
                mStartupVideoPauseIssued = true;
                PauseStartupVideoDisplayLocked("resume-retry-failed");
                Log.e("Messiah CCLive", "startup video display resume retry failed", e);
            }
        }
    }

    /**
     * Only logs. The cover stays up until a frame notification, an activity pause or disabling the
     * underlay hides it.
     */
    private void ReportStartupVideoResumeTimeout(int generation)
    {
        synchronized (mStartupVideoDisplayLock) {
            if (generation != mStartupVideoResumeCoverGeneration || !mStartupVideoResumeCoverVisible || !mStartupVideoAwaitingResumeFrame) return;
        }
        Log.e("Messiah CCLive", "startup video resume frame timeout; keeping cover");
    }

    /**
     * Called from player threads. It checks the same conditions as ArmStartupVideoResumeCover and
     * needs a wait in progress. Clearing the wait means only the first frame after an arm
     * schedules a hide. The hide runs 50 ms later under the captured generation, so a Show or a
     * pause in between cancels it.
     */
    private void NotifyStartupVideoResumeFrame(final String reason)
    {
        final int generation;
        synchronized (mStartupVideoDisplayLock) {
            if (!mStartupVideoResumeCoverVisible || !mStartupVideoAwaitingResumeFrame || !mActivityResumed || mIsPause || !mStartupVideoResumeIssued || mStartupVideoPauseIssued || !HasValidStartupVideoDisplayLocked() || mAttachedStartupVideoDisplayHolder != mStartupVideoDisplayHolder) return;
            mStartupVideoAwaitingResumeFrame = false;
            generation = mStartupVideoResumeCoverGeneration;
        }

        mStartupVideoMainHandler.postDelayed(new Runnable() {
            @Override
            public void run()
            {
                HideStartupVideoResumeCover(reason, generation);
            }
        }, 50);
    }

    /**
     * Hides whatever cover cycle is current; onPause uses it to take the cover down regardless of
     * pending waits.
     */
    private void HideStartupVideoResumeCover(String reason)
    {
        int generation;
        synchronized (mStartupVideoDisplayLock) {
            generation = mStartupVideoResumeCoverGeneration;
        }
        HideStartupVideoResumeCover(reason, generation);
    }

    /**
     * Proceeds only if the generation matches and the cover is visible, then bumps the generation
     * to cancel pending runnables. The UI runnable checks again before setting GONE. For example,
     * the hide bumps the generation to 8, then a Show runs before the runnable and bumps it to 9;
     * the runnable sees 9 != 8 and leaves the cover visible.
     */
    private void HideStartupVideoResumeCover(final String reason, final int generation)
    {
        final SurfaceView cover;
        final int hiddenGeneration;
        synchronized (mStartupVideoDisplayLock) {
            if (generation != mStartupVideoResumeCoverGeneration || !mStartupVideoResumeCoverVisible) return;
            mStartupVideoResumeCoverVisible = false;
            mStartupVideoAwaitingResumeFrame = false;
            hiddenGeneration = ++mStartupVideoResumeCoverGeneration;
            cover = mStartupVideoResumeCoverView;
        }
        if (cover != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    synchronized (mStartupVideoDisplayLock) {
                        if (hiddenGeneration == mStartupVideoResumeCoverGeneration && !mStartupVideoResumeCoverVisible) cover.setVisibility(View.GONE);
                    }
                }
            });
        }
        Log.e("Messiah CCLive", "startup video resume cover hidden: " + reason);
    }

    /**
     * The caller must hold the lock. It bumps both generations so running decodes and posted cover
     * runnables are discarded, and it recycles the frame. It does not change the cover view's
     * visibility; its callers hide the view.
     */
    private void ClearStartupVideoResumeFrameLocked()
    {
        ++mStartupVideoFrameDecodeGeneration;
        mStartupVideoFrameDecodePending = false;
        mStartupVideoResumeFrameSource = null;
        mStartupVideoResumeCoverVisible = false;
        mStartupVideoAwaitingResumeFrame = false;
        ++mStartupVideoResumeCoverGeneration;
        if (mStartupVideoResumeFrame != null && !mStartupVideoResumeFrame.isRecycled()) mStartupVideoResumeFrame.recycle();
        mStartupVideoResumeFrame = null;
    }

    /**
     * True only with the underlay enabled, a player, and a holder whose surface is valid; the
     * volatile holder is read once so every check uses the same object.
     */
    private boolean HasValidStartupVideoDisplayLocked()
    {
        SurfaceHolder holder = mStartupVideoDisplayHolder;
        return mStartupVideoUnderlayEnabled && mPlayer != null && holder != null && holder.getSurface() != null && holder.getSurface().isValid();
    }

    /**
     * A no-op when the display is already paused. If the call throws, the flag stays false, so a
     * later call tries again.
     */
    private void PauseStartupVideoDisplayLocked(String reason)
    {
        if (!mStartupVideoUnderlayEnabled || mPlayer == null || mStartupVideoDisplayPaused) return;
        try {
            mPlayer.pauseVideoDisplay();
            mStartupVideoDisplayPaused = true;
            Log.e("Messiah CCLive", "startup video display paused: " + reason);
        } catch (RuntimeException e) {
            Log.e("Messiah CCLive", "startup video display pause failed: " + reason, e);
        }
    }

    /**
     * Returns false when there is no valid display or the current holder is not the attached one,
     * true at once when the display is not paused, and false if the player call throws.
     */
    private boolean ResumeStartupVideoDisplayLocked(String reason)
    {
        if (!HasValidStartupVideoDisplayLocked() || mAttachedStartupVideoDisplayHolder != mStartupVideoDisplayHolder) return false;
        if (!mStartupVideoDisplayPaused) return true;
        try {
            mPlayer.resumeVideoDisplay();
            mStartupVideoDisplayPaused = false;
            Log.e("Messiah CCLive", "startup video display resumed: " + reason);
            return true;
        } catch (RuntimeException e) {
            Log.e("Messiah CCLive", "startup video display resume failed: " + reason, e);
            return false;
        }
    }

    /**
     * Runs on the UI thread. On create or change it records the holder, binds it to the player if
     * it differs from the one attached, and then tries to resume playback.
     */
    private final SurfaceHolder.Callback mStartupVideoSurfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder)
        {
            synchronized (mStartupVideoDisplayLock) {
                mStartupVideoDisplayHolder = holder;
            }
            AttachStartupVideoDisplay();
            ResumeStartupVideoIfReady("surface-created");
            Log.e("Messiah CCLive", "startup video underlay surface created");
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
        {
            synchronized (mStartupVideoDisplayLock) {
                mStartupVideoDisplayHolder = holder;
            }
            AttachStartupVideoDisplay();
            ResumeStartupVideoIfReady("surface-changed");
        }

        // Pauses the display and, once, the player, then clears mStartupVideoResumeIssued so a
        // later resume sends start again. It detaches the player only if this holder is the
        // attached one. Forgetting the holder also ends any frame wait, and the generation bump
        // cancels that wait's runnables.
        @Override
        public void surfaceDestroyed(SurfaceHolder holder)
        {
            synchronized (mStartupVideoDisplayLock) {
                PauseStartupVideoDisplayLocked("surface-destroyed");
                if (mPlayer != null && mStartupVideoUnderlayEnabled && !mStartupVideoPauseIssued) {
                    mPlayer.pause();
                    mStartupVideoPauseIssued = true;
                    mStartupVideoResumeIssued = false;
                }
                if (mAttachedStartupVideoDisplayHolder == holder) {
                    if (mPlayer != null) {
                        try { mPlayer.setDisplay(null); } catch (RuntimeException e) { Log.e("Messiah CCLive", "startup video display detach failed", e); }
                    }
                    mAttachedStartupVideoDisplayHolder = null;
                }
                if (mStartupVideoDisplayHolder == holder) {
                    mStartupVideoDisplayHolder = null;
                    mStartupVideoAwaitingResumeFrame = false;
                    ++mStartupVideoResumeCoverGeneration;
                }
            }
            Log.e("Messiah CCLive", "startup video underlay surface destroyed");
        }
    };

    /**
     * Redraws the still frame each time the cover surface is created or resized; drawing only
     * happens while the cover is marked visible.
     */
    private final SurfaceHolder.Callback mStartupVideoResumeCoverCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder)
        {
            mStartupVideoResumeCoverHolder = holder;
            DrawStartupVideoResumeFrame(holder);
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
        {
            mStartupVideoResumeCoverHolder = holder;
            DrawStartupVideoResumeFrame(holder);
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder)
        {
            if (mStartupVideoResumeCoverHolder == holder) mStartupVideoResumeCoverHolder = null;
        }
    };

    private boolean AttachStartupVideoDisplay()
    {
        return AttachStartupVideoDisplay(false);
    }

    /**
     * Returns false without a valid display and leaves any earlier attachment as it was. When
     * force is false and the holder is already attached, it skips setDisplay; force rebinds it
     * anyway, which the start methods and the retry use.
     */
    private boolean AttachStartupVideoDisplay(boolean force)
    {
        synchronized (mStartupVideoDisplayLock) {
            if (!HasValidStartupVideoDisplayLocked()) return false;
            SurfaceHolder holder = mStartupVideoDisplayHolder;
            if (!force && mAttachedStartupVideoDisplayHolder == holder) return true;
            try {
                mPlayer.setDisplay(holder);
            } catch (RuntimeException e) {
                Log.e("Messiah CCLive", "startup video display attach failed", e);
                return false;
            }
            mAttachedStartupVideoDisplayHolder = holder;
            Log.e("Messiah CCLive", force ? "startup video display force-attached" : "startup video display attached");
            return true;
        }
    }

    /**
     * Starts playback only if the underlay is enabled, a player exists and has started, the game
     * has not paused it, and the activity is resumed. Without an attached current surface it
     * defers; a later surface callback or enable calls it again. It returns when start was already
     * issued with no pause since. The flags are set before start() so a failure can flip them
     * back. For example, after onPause (resume not issued, pause issued), onResume resumes the
     * display, calls start and arms the cover.
     */
    private void ResumeStartupVideoIfReady(String reason)
    {
        synchronized (mStartupVideoDisplayLock) {
            if (!mStartupVideoUnderlayEnabled || mPlayer == null || !mStartupVideoPlaybackStarted || mIsPause || !mActivityResumed) return;
            if (!HasValidStartupVideoDisplayLocked() || mAttachedStartupVideoDisplayHolder != mStartupVideoDisplayHolder) {
                Log.e("Messiah CCLive", "startup video resume deferred: " + reason);
                return;
            }
            if (mStartupVideoResumeIssued && !mStartupVideoPauseIssued) return;
            if (!ResumeStartupVideoDisplayLocked(reason)) {
                Log.e("Messiah CCLive", "startup video display resume deferred: " + reason);
                return;
            }
            mStartupVideoResumeIssued = true;
            mStartupVideoPauseIssued = false;
            try {
                mPlayer.start();
            } catch (RuntimeException e) {
                mStartupVideoResumeIssued = false;
                mStartupVideoPauseIssued = true;
                PauseStartupVideoDisplayLocked("player-start-failed");
                Log.e("Messiah CCLive", "startup video player resume failed: " + reason, e);
                return;
            }
            ArmStartupVideoResumeCover();
            Log.e("Messiah CCLive", "startup video resumed after display attach: " + reason);
        }
    }

    /**
     * Called after StartPlay succeeds. Recording start as already issued keeps the first surface
     * callback from calling start a second time.
     */
    private void MarkStartupVideoStarted()
    {
        if (!mStartupVideoUnderlayEnabled) return;
        synchronized (mStartupVideoDisplayLock) {
            mStartupVideoPlaybackStarted = true;
            mStartupVideoResumeIssued = true;
            mStartupVideoPauseIssued = false;
        }
    }

    /**
     * Sets the volatile flag at once and does the view work on the UI thread; it returns true once
     * that work is posted. Enabling installs the views if needed, shows the video view, attaches
     * it and tries to resume. Disabling detaches the display, resets the playback flags, clears
     * the frame and hides both views, but does not stop the player.
     */
    public boolean SetStartupVideoUnderlayEnabled(final boolean enabled)
    {
        mStartupVideoUnderlayEnabled = enabled;
        if (mActivity == null) {
            Log.e("Messiah CCLive", "startup underlay enable failed: activity unavailable");
            return false;
        }
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                if (mStartupVideoView == null) InstallStartupVideoUnderlay();
                SurfaceView videoView = mStartupVideoView;
                if (videoView == null) {
                    Log.e("Messiah CCLive", "startup underlay enable deferred: view unavailable");
                    return;
                }
                if (enabled) {
                    videoView.setVisibility(View.VISIBLE);
                    AttachStartupVideoDisplay();
                    ResumeStartupVideoIfReady("underlay-enabled");
                    return;
                }
                synchronized (mStartupVideoDisplayLock) {
                    if (mPlayer != null && mAttachedStartupVideoDisplayHolder != null) mPlayer.setDisplay(null);
                    mAttachedStartupVideoDisplayHolder = null;
                    mStartupVideoPlaybackStarted = false;
                    mStartupVideoResumeIssued = false;
                    mStartupVideoPauseIssued = false;
                    mStartupVideoDisplayPaused = false;
                    ClearStartupVideoResumeFrameLocked();
                }
                videoView.setVisibility(View.GONE);
                if (mStartupVideoResumeCoverView != null) mStartupVideoResumeCoverView.setVisibility(View.GONE);
            }
        });
        return true;
    }

    public void onDestroy()
    {
        StopLive();
    }

    /**
     * True only when the player names a non-empty preferred H.264 decoder.
     */
    public boolean IsSupportHardDec()
    {
        String dec = IjkMediaPlayer.getPreferH264Decoder();
        if (null == dec) Log.e("Messiah CCLive", "IsSupportHardDec: null");
        else Log.e("Messiah CCLive", "IsSupportHardDec: " + dec);
        return null != dec && !dec.equals("");
    }

    public int ControlLiveData(String cmd)
    {
        return -1;
    }

    /**
     * Passes the command and room to the message SDK singleton and returns its result unchanged.
     */
    public int ControlLiveMsg(String cmd, int room)
    {
        return CCMsgSdk.shareInstance().control(cmd, room);
    }

    /**
     * Hands the fetched message strings to native code as an Object array.
     */
    public Object[] FetchMessage()
    {
        List<String> msgs = CCMsgSdk.shareInstance().fetchMessage();
        Object[] res = msgs.toArray();
        return res;
    }

    public String GetLiveData()
    {
        return "";
    }

    public static native void NativeOnFrameRawData(Object y, int y_byte_num, Object u, int u_byte_num, Object v, int v_byte_num, int fmt,int with, int height);

    /**
     * Forwards the three plane buffers, their byte counts, format and size to native code; extra
     * is not passed on.
     */
    private IjkMediaPlayer.OnRawDecodeListener mOnRawDecodeRawData = new IjkMediaPlayer.OnRawDecodeListener() {
        @Override
        public void onRawImageAvailable(ByteBuffer y, int y_byte_num, ByteBuffer u, int u_byte_num, ByteBuffer v, int v_byte_num, int fmt,int with, int height, int extra) {
            NativeOnFrameRawData(y, y_byte_num, u, u_byte_num, v, v_byte_num, fmt, with,height);
        }
    };

    /**
     * In underlay mode, each texture request counts as a new decoded frame: it may end the
     * resume-cover wait and it notifies native code, and updated is never set. In the other modes
     * it only flags a frame for UpdateFrame.
     */
    private IjkMediaPlayer.OnRequestUpdateTexture mOnRequestRedraw = new IjkMediaPlayer.OnRequestUpdateTexture()
    {
        @Override
        public void onRequestUpdateTexture()
        {
            if (mStartupVideoUnderlayEnabled) {
                NotifyStartupVideoResumeFrame("decoder-frame");
                NativeOnStartupVideoFrame();
                return;
            }
            updated = true;
        }
    };

    /**
     * Polled by the game. Clearing the flag before updateTextureContent means a frame flagged
     * during the update sets it again instead of being lost.
     */
    public boolean UpdateFrame()
    {
        if (mPlayer == null || !updated)
            return false;

        updated = false;
        mPlayer.updateTextureContent();
        return true;
    }

    /**
     * Returns 1 when StartPlay returns 0, and 0 otherwise, including when there is no activity or
     * a player already exists. The underlay takes priority over the other modes. Otherwise b with
     * drawPicture false selects a hardware decoder writing to the given OES texture; every other
     * case decodes in software into texture_id, raw planes included when drawPicture is true. For
     * example, b=true with drawPicture=true takes the software branch with raw data. On any
     * failure the new player is released.
     */
    public int StartLive(String _url, String _app, String _room, String _key, String _acode, String _vcode, long _timestamp, int texture_id, int w, boolean b, boolean drawPicture, boolean accurateSeek)
    {
        if (mActivity == null) return 0;

        try
        {
            if (mPlayer != null)
                return 0;

            updated = false;
            Log.e("Messiah CCLive", "StartLive Begin : " + texture_id);

            mPlayer = new IjkMediaPlayer();
            mPlayer.setDevMode(0);
            mPlayer.setOnReUpdateTextureListener(mOnRequestRedraw);
            mPlayer.setOnGetVbrListListener(mOnGetVideoUrlListener);
            mPlayer.setNotifyIsFreeStreamListener(mNotifyIsFreeStreamListener);
            mPlayer.setOnBufferingUpdateListener(mBufferingUpdateListener);
            mPlayer.setOnErrorListener(mErrorListener);
            mPlayer.setOnInfoListener(mInfoListener);
            mPlayer.setOnCompletionListener(mCompListener);
            mPlayer.setOnReportStatics(mActivity, mReportStaics);
            mPlayer.setOnPreparedListener(mPrepareListener);
            mPlayer.setRawDecoderListener(mOnRawDecodeRawData);

            // Accurate seek is only turned off when asked; when it is true the player keeps its
            // own setting.
            if (!accurateSeek) mPlayer.setOption(4, "enable-accurate-seek", 0L);
            if (mStartupVideoUnderlayEnabled) {
                mPlayer.setMediaCodecEnabled(false);
                mPlayer.setRenderSurfaceEnabled(true);
                mPlayer.setTextureFromGame(false);
                // mPlayer is already set, so if the surface exists it is bound before StartPlay;
                // otherwise surfaceCreated binds it later.
                AttachStartupVideoDisplay(true);
                Log.e("Messiah CCLive", "StartLive startup underlay");
            } else if (!drawPicture && b) {
                mPlayer.setHardDecodeTexture(texture_id);
                mPlayer.setRenderSurfaceEnabled(true);
                mPlayer.setMediaCodecEnabled(true);
                Log.e("Messiah CCLive", "StartLive OES");
            } else {
                mPlayer.setTextureId(texture_id);
                mPlayer.setMediaCodecEnabled(false);
                mPlayer.setDecodeRawData(drawPicture ? 1 : 0);
                Log.e("Messiah CCLive", "StartLive Not OES");
                if (drawPicture)
                    Log.e("Messiah CCLive", "StartLiveWithLocalVideo Use Raw Data");
            }
            // Both texture modes tell the player the texture comes from the game; the underlay
            // mode set it false above.
            if (!mStartupVideoUnderlayEnabled) mPlayer.setTextureFromGame(true);

            int res = mPlayer.StartPlay(_url, _app, _room, _timestamp, _key, _acode, _vcode, false);
            Log.e("Messiah CCLive", "StartLive Begin res : " + res);
            if (res == 0) {
                MarkStartupVideoStarted();
                return 1;
            } else {
                ReleasePlayerAfterFailedStart();
                return 0;
            }
        }
        catch(Exception e)
        {
            Log.e("Messiah CCLive", "StartLive Failed");
            ReleasePlayerAfterFailedStart();
            return 0;
        }
    }

    public static native void NativeOnClose();
    public static native long NativeOnGetSize();
    public static native int NativeOnRead(long offset, byte[] buffer, int offsite, int size);

    /**
     * Routes the player's reads of a local file through native code: the size and each read at a
     * position come from the native side, and the file argument is not used.
     */
    private EncodeFileProvider.EncodeFileCallback callback = new EncodeFileProvider.EncodeFileCallback() {
        @Override
        public long getSize(File file) throws IOException {
            return NativeOnGetSize();
        }

        @Override
        public int read(long position, byte[] buffer, int offsite, int size) {
            return NativeOnRead(position, buffer, offsite, size);
        }

        @Override
        public void close() throws IOException {
            NativeOnClose();
        }
    };

    /**
     * Same result codes and mode choice as StartLive. It adds the loop count, the file-save
     * listener and an optional settings string, which must be non-null. Names starting with "http"
     * are played as URLs; any other name is read through the native file callback. The cover
     * frame, however, is decoded straight from disk, so a name that does not resolve to a file
     * gives no cover.
     */
    public int StartLiveWithLocalVideo(String _file, int texture_id, boolean b, boolean drawPicture, boolean accurateSeek, String param)
    {
        if (mActivity == null) return 0;

        try
        {
            if (mPlayer != null)
                return 0;

            updated = false;
            Log.e("Messiah CCLive", "StartLiveWithLocalVideo Begin : " + _file);

            mPlayer = new IjkMediaPlayer();
            mPlayer.setDevMode(0);
            mPlayer.setOnReUpdateTextureListener(mOnRequestRedraw);
            mPlayer.setOnGetVbrListListener(mOnGetVideoUrlListener);
            mPlayer.setNotifyIsFreeStreamListener(mNotifyIsFreeStreamListener);
            mPlayer.setOnBufferingUpdateListener(mBufferingUpdateListener);
            mPlayer.setOnErrorListener(mErrorListener);
            mPlayer.setOnInfoListener(mInfoListener);
            mPlayer.setOnCompletionListener(mCompListener);
            mPlayer.setOnReportStatics(mActivity, mReportStaics);
            mPlayer.setLoopLocalFileNumber(mLoopCount);
            mPlayer.setRawDecoderListener(mOnRawDecodeRawData);
            mPlayer.setOnFileSaveListener(mOnFileSaveListener);

            if (!param.isEmpty()) {
                mPlayer.configPlayerSetting(param);
            }

            if (!accurateSeek) mPlayer.setOption(4, "enable-accurate-seek", 0L);
            if (mStartupVideoUnderlayEnabled) {
                PrepareStartupVideoResumeFrame(_file);
                mPlayer.setMediaCodecEnabled(false);
                mPlayer.setRenderSurfaceEnabled(true);
                mPlayer.setTextureFromGame(false);
                AttachStartupVideoDisplay(true);
                Log.e("Messiah CCLive", "StartLiveWithLocalVideo startup underlay");
            } else if (!drawPicture && b) {
                mPlayer.setHardDecodeTexture(texture_id);
                mPlayer.setRenderSurfaceEnabled(true);
                mPlayer.setMediaCodecEnabled(true);
                Log.e("Messiah CCLive", "StartLiveWithLocalVideo OES");
            } else {
                mPlayer.setTextureId(texture_id);
                mPlayer.setMediaCodecEnabled(false);
                mPlayer.setDecodeRawData(drawPicture ? 1 : 0);
                Log.e("Messiah CCLive", "StartLiveWithLocalVideo Not OES");
                if (drawPicture)
                    Log.e("Messiah CCLive", "StartLiveWithLocalVideo Use Raw Data");
            }
            if (!mStartupVideoUnderlayEnabled) mPlayer.setTextureFromGame(true);

            int res = -1;
            if (_file.startsWith("http")) {
                res = mPlayer.StartPlay(_file);
            } else {
                res = mPlayer.StartPlay(_file, callback);
            }
            Log.e("Messiah CCLive", "StartLiveWithLocalVideo Begin res : " + res);
            if (res == 0) {
                MarkStartupVideoStarted();
                return 1;
            } else {
                ReleasePlayerAfterFailedStart();
                return 0;
            }
        }
        catch(Exception e)
        {
            Log.e("Messiah CCLive", "StartLiveWithLocalVideo Failed");
            ReleasePlayerAfterFailedStart();
            return 0;
        }
    }

    /**
     * Clears some listeners, detaches the display, resets the playback flags and the cover frame,
     * then stops and releases the player with any exceptions ignored. mPlayer is cleared only if
     * it still refers to this player. Unlike StopLive, the underlay stays enabled.
     */
    private void ReleasePlayerAfterFailedStart()
    {
        IjkMediaPlayer player = mPlayer;
        if (player == null) return;

        player.setOnReUpdateTextureListener(null);
        player.setOnGetVbrListListener(null);
        player.setNotifyIsFreeStreamListener(null);
        player.setOnErrorListener(null);
        player.setOnInfoListener(null);
        synchronized (mStartupVideoDisplayLock) {
            if (mAttachedStartupVideoDisplayHolder != null) player.setDisplay(null);
            mAttachedStartupVideoDisplayHolder = null;
            mStartupVideoPlaybackStarted = false;
            mStartupVideoResumeIssued = false;
            mStartupVideoPauseIssued = false;
            mStartupVideoDisplayPaused = false;
            ClearStartupVideoResumeFrameLocked();
        }
        try { player.stop(); } catch (RuntimeException ignored) {}
        try { player.release(); } catch (RuntimeException ignored) {}
        if (mPlayer == player) mPlayer = null;
        updated = false;
        mIsPause = false;

        Log.e("Messiah CCLive", "player released after failed start");
    }

    public void MuteLive(int mute)
    {
        if (mPlayer != null)
            mPlayer.setMuted(mute);
    }

    /**
     * Stored so later local-video starts use it, and applied to the running player if there is
     * one.
     */
    public void SetLoopCount(int count)
    {
        mLoopCount = count;
        if (mPlayer != null)
            mPlayer.setLoopLocalFileNumber(mLoopCount);
    }

    /**
     * False without a player; otherwise true when the player call returns 0.
     */
    public boolean OpenCCApp(String url)
    {
        if (mPlayer == null)
            return false;

        int res = mPlayer.OpenCCApp(mActivity, url);
        return res == 0;
    }

    private IjkMediaPlayer.OnFileSaveListener mOnFileSaveListener = new IjkMediaPlayer.OnFileSaveListener() {
        @Override
        public void onFileSave(int res)
        {
            OnNotify("android:save:" + res);
        }
    };

    /**
     * Joins the URLs with ";" and sends the first one separately. For example, ["a","b","c"] gives
     * "a;b;c" and "a"; an empty list gives "" for both.
     */
    private IjkMediaPlayer.onGetVbrListListener mOnGetVideoUrlListener = new IjkMediaPlayer.onGetVbrListListener() {

        @Override
        public void setVbrList(List<String> urls, String firstUrl) {
            String vbrList = "";
            String url = "";
            for (int i = 0; i < urls.size(); i++)
            {
                vbrList += urls.get(i);
                if (i < urls.size() - 1)
                    vbrList += ";";
                if (i == 0)
                    url = urls.get(0);
            }
            OnVbrsUpdate(vbrList, url);
        }
    };

    private IjkMediaPlayer.onNotifyIsFreeStreamListener mNotifyIsFreeStreamListener = new IjkMediaPlayer.onNotifyIsFreeStreamListener()
    {
        @Override
        public void notifyIsFreeStream(int is_video) {
            OnNotify("android:netfree:" + is_video);
        }
    };

    private IjkMediaPlayer.OnBufferingUpdateListener mBufferingUpdateListener = new IjkMediaPlayer.OnBufferingUpdateListener() {
        @Override
        public void onBufferingUpdate(IMediaPlayer mp, int percent) {
            OnNotify("android:buffer:" + percent);
        }
    };

    /**
     * Logs both codes, forwards them as "android:error:<arg1>:<arg2>", and returns true.
     */
    private IjkMediaPlayer.OnErrorListener mErrorListener = new IjkMediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(IMediaPlayer mp, int arg1, int arg2)
        {
            Log.e("Messiah CCLive", "OnErrorListener : " + arg1 + ":" + arg2);
            OnNotify("android:error:" + arg1 + ":" + arg2);
            return true;
        }
    };

    private IjkMediaPlayer.OnInfoListener mInfoListener = new IjkMediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(IMediaPlayer mp, int what, int extra)
        {
            // 2000: the player's restore-video-play info code
            if (mStartupVideoUnderlayEnabled && (what == IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START || what == 2000)) {
                NotifyStartupVideoResumeFrame(what == 2000 ? "restore-video-play" : "rendering-start");
                NativeOnStartupVideoFrame();
                OnNotify("android:startup-underlay-rendering");
            }
            return false;
        }
    };

    private IjkMediaPlayer.OnCompletionListener mCompListener = new IjkMediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(IMediaPlayer mp)
        {
            OnNotify("android:finish:1");
        }
    };

    private IjkMediaPlayer.onReportStatics mReportStaics = new IjkMediaPlayer.onReportStatics()
    {
        @Override
        public void reportHttpStatics(String url)
        {
            OnNotify("android:url:" + url);
        }
    };

    public void SetLogEnable(boolean enable)
    {
        if (mPlayer != null)
            mPlayer.setLogEnabled(enable);
    }

    /**
     * These getters return 0 when there is no player and otherwise return whatever the player
     * reports; onPause treats the position as milliseconds.
     */
    public int GetVideoHeight()
    {
        if (null != mPlayer)
        {
            return mPlayer.getVideoHeight();
        }

        return 0;
    }

    public double GetCurrentPosition()
    {
        if (mPlayer != null)
        {
            return mPlayer.getCurrentPosition();
        }

        return 0;
    }

    public double GetDuration()
    {
        if (mPlayer != null)
        {
            return mPlayer.getDuration();
        }

        return 0;
    }

    public double GetPlayableDuration()
    {
        if (mPlayer != null)
        {
            return mPlayer.getPlayableDuration();
        }

        return 0;
    }


    public int GetVideoWidth()
    {
        if (null != mPlayer)
        {
            return mPlayer.getVideoWidth();
        }

        return 0;
    }

    private IjkMediaPlayer.OnPreparedListener mPrepareListener = new IjkMediaPlayer.OnPreparedListener()
    {
        @Override
        public void onPrepared(IMediaPlayer mp)
        {
            OnNotify("android:prepare");
        }
    };

    /**
     * Ends any frame wait and bumps the cover generation even without a player, so posted retries
     * and hides do nothing. With a player it clears listeners, detaches the display and resets the
     * flags before stop and release. Disabling the underlay at the end hides both views and clears
     * the cover frame on the UI thread.
     */
    public void StopLive()
    {
        synchronized (mStartupVideoDisplayLock) {
            mStartupVideoAwaitingResumeFrame = false;
            ++mStartupVideoResumeCoverGeneration;
        }
        if (mPlayer != null) {
            mPlayer.setOnReUpdateTextureListener(null);
            mPlayer.setOnGetVbrListListener(null);
            mPlayer.setNotifyIsFreeStreamListener(null);
            mPlayer.setOnErrorListener(null);
            mPlayer.setOnInfoListener(null);
            synchronized (mStartupVideoDisplayLock) {
                if (mAttachedStartupVideoDisplayHolder != null) mPlayer.setDisplay(null);
                mAttachedStartupVideoDisplayHolder = null;
                mStartupVideoPlaybackStarted = false;
                mStartupVideoResumeIssued = false;
                mStartupVideoPauseIssued = false;
                mStartupVideoDisplayPaused = false;
            }

            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
            updated = false;
            mIsPause = false;
            Log.e("Messiah CCLive", "StopLive");
        }
        SetStartupVideoUnderlayEnabled(false);
    }

    /**
     * Zero resumes and any other value pauses. Without the underlay it calls start or pause
     * directly. With it, a pause ends any frame wait and sends pause once; a resume only clears
     * mIsPause and leaves the start to ResumeStartupVideoIfReady, which waits for an attached
     * surface and a resumed activity.
     */
    public void Pause(int arg0)
    {
        if (mPlayer != null) {
            if (!mStartupVideoUnderlayEnabled) {
                if (arg0 == 0) { mPlayer.start(); mIsPause = false; }
                else { mPlayer.pause(); mIsPause = true; }
                return;
            }
            synchronized (mStartupVideoDisplayLock) {
                if (arg0 == 0) {
                    mIsPause = false;
                } else {
                    mIsPause = true;
                    mStartupVideoResumeIssued = false;
                    mStartupVideoAwaitingResumeFrame = false;
                    ++mStartupVideoResumeCoverGeneration;
                    if (!mStartupVideoPauseIssued) {
                        mPlayer.pause();
                        mStartupVideoPauseIssued = true;
                    }
                }
            }
            if (arg0 == 0) ResumeStartupVideoIfReady("pause-api-resume");
        }
    }

    /**
     * Progress is a fraction of the duration and is not clamped. For example, a duration of 120000
     * with progress 0.25 seeks to 30000.
     */
    public void Seek(float progress)
    {
        if (mPlayer == null)
            return;

        double duration = (double)mPlayer.getDuration() * progress;
        mPlayer.seekTo((long)duration);
    }

    public void SetVolume(float volume)
    {
        if (mPlayer == null)
            return;

        // Uses the same volume for the left and right channels.
        mPlayer.setVolume(volume, volume);
    }

    /**
     * This and the next two setters do nothing when no player exists.
     */
    public void SetSpeed(float speed) {
        if (mPlayer == null) {
            return;
        }
        mPlayer.setSpeed(speed);
    }

    public void SetAvCodecOption(String category, String option) {
        if (mPlayer == null) {
            return;
        }
        mPlayer.setAvCodecOption(category, option);
    }

    public void SetFrameDrop(int frameDrop) {
        if (mPlayer == null) {
            return;
        }
        mPlayer.setFrameDrop(frameDrop);
    }

    /**
     * In underlay mode it hides the cover and decodes a still frame at the current position,
     * turned from milliseconds to microseconds (12500 ms gives 12500000 µs), or at 500000 µs when
     * there is no player or reading the position throws. It then marks the activity paused, pauses
     * the display, and pauses the player unless the game already paused it or a pause was already
     * sent.
     */
    public void onPause()
    {
        if (mStartupVideoUnderlayEnabled) {
            HideStartupVideoResumeCover("activity-pause");
            long pauseFrameTimeUs = 500000;
            if (mPlayer != null) {
                try { pauseFrameTimeUs = Math.max(0L, (long)(mPlayer.getCurrentPosition() * 1000.0)); }
                catch (RuntimeException e) {}
            }
            DecodeStartupVideoResumeFrame(pauseFrameTimeUs, "activity-pause");
            synchronized (mStartupVideoDisplayLock) {
                mActivityResumed = false;
                mStartupVideoResumeIssued = false;
                PauseStartupVideoDisplayLocked("activity-pause");
                if (mPlayer != null && !mIsPause && !mStartupVideoPauseIssued) {
                    mPlayer.pause();
                    mStartupVideoPauseIssued = true;
                }
            }
            return;
        }

        mActivityResumed = false;
        // Skipped when the game paused playback, so onResume restarts only what this method
        // stopped.
        if (mPlayer != null && !mIsPause)
            mPlayer.pause();
    }

    /**
     * Shows the cover before resuming because ShowStartupVideoResumeCover clears the wait and
     * bumps the generation; calling it after ResumeStartupVideoIfReady would cancel the wait that
     * call just armed. Without the underlay it restarts the player unless the game paused it.
     */
    public void onResume()
    {
        if (mStartupVideoUnderlayEnabled) {
            ShowStartupVideoResumeCover();
            synchronized (mStartupVideoDisplayLock) {
                mActivityResumed = true;
            }
            ResumeStartupVideoIfReady("activity-resume");
            return;
        }

        mActivityResumed = true;
        if (mPlayer != null && !mIsPause)
            mPlayer.start();
    }
}
