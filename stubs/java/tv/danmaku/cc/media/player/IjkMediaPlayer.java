// Stand-in for the CC fork of ijkplayer (IjkMediaPlayer): decodes and renders nothing; it opens the source, then reports prepared, rendering start and one frame to its listeners; options, and listeners of events it never has, are taken and dropped.
package tv.danmaku.cc.media.player;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.File;
import java.io.IOException;
import java.util.Collections;

import tv.danmaku.cc.media.player.misc.EncodeFileProvider;

public class IjkMediaPlayer implements IMediaPlayer {
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private OnPreparedListener mOnPrepared;
    private OnSeekCompleteListener mOnSeekComplete;
    private OnInfoListener mOnInfo;
    private OnRequestUpdateTexture mOnUpdateTexture;
    private onGetVbrListListener mOnVbrList;
    private onNotifyIsFreeStreamListener mOnFreeStream;
    private onReportStatics mOnReportStatics;

    private String mDataSource;
    private EncodeFileProvider.EncodeFileCallback mFileCallback;
    private int mState = STATE_IDLE;
    private long mPosition;

    /** Name of a hardware H.264 decoder of the device, or "" when it has none. */
    public static String getPreferH264Decoder() {
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (info.isEncoder() || !info.isHardwareAccelerated()) {
                continue;
            }
            for (String type : info.getSupportedTypes()) {
                if (type.equalsIgnoreCase("video/avc")) {
                    return info.getName();
                }
            }
        }
        return "";
    }

    // ---- the fork's own calls ----

    public void setDevMode(int mode) {
    }

    /**
     * Options are dropped here, while ijkplayer passes each name and value to its native player
     * under the given category.
     */
    public void setOption(int category, String name, long value) {
    }

    public void configPlayerSetting(String json) {
    }

    public void setMediaCodecEnabled(boolean enabled) {
    }

    public void setRenderSurfaceEnabled(boolean enabled) {
    }

    public void setTextureFromGame(boolean fromGame) {
    }

    public void setHardDecodeTexture(int textureId) {
    }

    public void setTextureId(int textureId) {
    }

    public void setDecodeRawData(int raw) {
    }

    public void setLoopLocalFileNumber(int count) {
    }

    public void setMuted(int mute) {
    }

    /**
     * The speed is ignored here, while ijkplayer changes the playback rate.
     */
    public void setSpeed(float speed) {
    }

    public void setAvCodecOption(String category, String option) {
    }

    public void setFrameDrop(int frameDrop) {
    }

    public void setOnReUpdateTextureListener(OnRequestUpdateTexture listener) {
        mOnUpdateTexture = listener;
    }

    public void setOnGetVbrListListener(onGetVbrListListener listener) {
        mOnVbrList = listener;
    }

    public void setNotifyIsFreeStreamListener(onNotifyIsFreeStreamListener listener) {
        mOnFreeStream = listener;
    }

    public void setOnReportStatics(Context context, onReportStatics listener) {
        mOnReportStatics = listener;
    }

    public void setRawDecoderListener(OnRawDecodeListener listener) {
    }

    public void setOnFileSaveListener(OnFileSaveListener listener) {
    }

    /** A live room's stream: returns 0 and reports the stream as prepared. */
    public int StartPlay(String url, String app, String room, long timestamp, String key, String acode, String vcode, boolean b) {
        mDataSource = url;
        if (mOnVbrList != null) {
            mOnVbrList.setVbrList(Collections.singletonList(url), url);
        }
        if (mOnFreeStream != null) {
            mOnFreeStream.notifyIsFreeStream(0);
        }
        return open();
    }

    /** A URL, or a local file that must exist: returns 0 when it can be opened, else -1. */
    public int StartPlay(String path) {
        if (!path.startsWith("http") && !new File(path).isFile()) {
            return -1;
        }
        mDataSource = path;
        return open();
    }

    /** A file the game serves through the callback: returns 0 when its first bytes can be read, else -1. */
    public int StartPlay(String path, EncodeFileProvider.EncodeFileCallback callback) {
        try {
            if (callback.getSize(new File(path)) <= 0 || callback.read(0, new byte[16], 0, 16) <= 0) {
                callback.close();
                return -1;
            }
        } catch (IOException e) {
            return -1;
        }
        mDataSource = path;
        mFileCallback = callback;
        return open();
    }

    private int open() {
        mState = STATE_PREPARING;
        mPosition = 0;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mState != STATE_PREPARING) {
                    return;
                }
                mState = STATE_PLAYING;
                if (mOnReportStatics != null && mDataSource.startsWith("http")) {
                    mOnReportStatics.reportHttpStatics(mDataSource);
                }
                if (mOnPrepared != null) {
                    mOnPrepared.onPrepared(IjkMediaPlayer.this);
                }
                if (mOnInfo != null) {
                    mOnInfo.onInfo(IjkMediaPlayer.this, MEDIA_INFO_VIDEO_RENDERING_START, 0);
                }
                if (mOnUpdateTexture != null) {
                    mOnUpdateTexture.onRequestUpdateTexture();
                }
            }
        });
        return 0;
    }

    public void updateTextureContent() {
    }

    /** Opens the URL in the app that handles it; 0 when one does, else -1. */
    public int OpenCCApp(Context context, String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return 0;
        } catch (ActivityNotFoundException e) {
            return -1;
        }
    }

    // ---- IMediaPlayer ----

    @Override
    public void setDisplay(SurfaceHolder sh) {
    }

    /**
     * The surface is ignored, so nothing is drawn, while ijkplayer renders the video into it.
     */
    @Override
    public void setSurface(Surface surface) {
    }

    @Override
    public void setDataSource(String path) {
        mDataSource = path;
    }

    @Override
    public String getDataSource() {
        return mDataSource;
    }

    @Override
    public void prepareAsync() {
        open();
    }

    @Override
    public void start() {
        mState = STATE_PLAYING;
    }

    @Override
    public void stop() {
        mState = STATE_IDLE;
        if (mFileCallback != null) {
            try {
                mFileCallback.close();
            } catch (IOException ignored) {
            }
            mFileCallback = null;
        }
    }

    @Override
    public void pause() {
        mState = STATE_PAUSED;
    }

    @Override
    public void setScreenOnWhilePlaying(boolean screenOn) {
    }

    /**
     * This is always 0 here, as is the height, while ijkplayer gives the decoded video's size once
     * it is known.
     */
    @Override
    public int getVideoWidth() {
        return 0;
    }

    @Override
    public int getVideoSarNum() {
        return 1;
    }

    @Override
    public int getVideoSarDen() {
        return 1;
    }

    @Override
    public int getVideoHeight() {
        return 0;
    }

    @Override
    public boolean isPlaying() {
        return mState == STATE_PLAYING;
    }

    @Override
    public boolean isPlayable() {
        return mDataSource != null;
    }

    /**
     * Only open and seekTo move this value, while ijkplayer's position advances as playback runs.
     */
    @Override
    public long getCurrentPosition() {
        return mPosition;
    }

    /**
     * The seek listener runs at once on the calling thread here, while ijkplayer seeks
     * asynchronously and reports completion later from its event handler.
     */
    @Override
    public void seekTo(long msec) {
        mPosition = msec;
        if (mOnSeekComplete != null) {
            mOnSeekComplete.onSeekComplete(this);
        }
    }

    /**
     * This is always 0 here, while ijkplayer gives the opened media's duration.
     */
    @Override
    public long getDuration() {
        return 0;
    }

    @Override
    public long getPlayableDuration() {
        return mPosition;
    }

    @Override
    public int getCurrentState() {
        return mState;
    }

    @Override
    public void setCurrentState(int state) {
        mState = state;
    }

    @Override
    public void release() {
        stop();
        mOnPrepared = null;
        mOnSeekComplete = null;
        mOnInfo = null;
        mOnUpdateTexture = null;
        mOnVbrList = null;
        mOnFreeStream = null;
        mOnReportStatics = null;
    }

    @Override
    public void reset() {
        stop();
        mDataSource = null;
    }

    @Override
    public void setWakeMode(Context context, int mode) {
    }

    @Override
    public void setAudioStreamType(int streamtype) {
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        mOnPrepared = listener;
    }

    /**
     * The listener is dropped and never called, while ijkplayer calls it when playback reaches the
     * end.
     */
    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
    }

    @Override
    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
    }

    @Override
    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        mOnSeekComplete = listener;
    }

    @Override
    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
    }

    /**
     * The listener is dropped, so failures show only as StartPlay's -1, while ijkplayer reports
     * playback errors through it.
     */
    @Override
    public void setOnErrorListener(OnErrorListener listener) {
    }

    @Override
    public void setOnInfoListener(OnInfoListener listener) {
        mOnInfo = listener;
    }

    @Override
    public void getStatInfo(StatInfo statInfo) {
    }

    @Override
    public MediaInfo getMediaInfo() {
        return new MediaInfo();
    }

    @Override
    public void pauseVideoDisplay() {
    }

    @Override
    public void resumeVideoDisplay() {
    }

    @Override
    public void setKeepInBackground(boolean keepInBackground) {
    }

    @Override
    public void setLogEnabled(boolean enable) {
    }

    /**
     * The volume is ignored here, while ijkplayer applies it to its audio output.
     */
    @Override
    public void setVolume(float volumeLeft, float volumeRight) {
    }
}
