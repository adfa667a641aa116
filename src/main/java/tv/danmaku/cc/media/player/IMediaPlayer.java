/*
 * Declares the contract for a media player: attaching a display or surface, setting a data source,
 * preparing, playback control, queries for position, duration and video size, listener
 * registration, and the integer codes delivered through the info and error callbacks. Codes from
 * different groups reuse the same numbers; for instance, MEDIA_INFO_UNKNOWN and
 * MEDIA_ERROR_UNKNOWN are both 1, and MEDIA_INFO_STARTED_AS_NEXT and STATE_PREPARED are both 2. A
 * code can therefore be read only together with the callback or getter that delivered it. Most
 * control methods declare IllegalStateException, so callers must be ready for any of them to
 * throw.
 */
package tv.danmaku.cc.media.player;

import android.content.Context;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

public interface IMediaPlayer {

    /**
     * Only an int result is passed to the listener; this interface gives no meaning to its values.
     */
    public interface OnFileSaveListener {
        void onFileSave(int ret);
    }

    // listeners
    public interface OnPreparedListener {
        void onPrepared(IMediaPlayer mp);
    }

    public interface OnCompletionListener {
        void onCompletion(IMediaPlayer mp);
    }

    public interface OnBufferingUpdateListener {
        void onBufferingUpdate(IMediaPlayer mp, int percent);
    }

    public interface OnSeekCompleteListener {
        void onSeekComplete(IMediaPlayer mp);
    }

    public interface OnVideoSizeChangedListener {
        /**
         * sar_num/sar_den is the sample aspect ratio, so displayed width is width*sar_num/sar_den;
         * 720 wide with 16/15 gives 768.
         */
        void onVideoSizeChanged(IMediaPlayer mp, int width, int height,
                                int sar_num, int sar_den);
    }

    public interface OnErrorListener {
        /**
         * The boolean lets a listener report whether it handled the event; what the player does
         * with the answer is up to the implementation.
         */
        boolean onError(IMediaPlayer mp, int what, int extra);
    }

    public interface OnInfoListener {
        boolean onInfo(IMediaPlayer mp, int what, int extra);
    }

    public interface OnCaptureCompleteListener {
        void onCaptureComplete(IMediaPlayer mp, int width, int height, int[] pixels);
    }

    public interface OnTimedTextListener {
        void onTimedText(IMediaPlayer mp, String text);
    }

    public interface OnRawDecodeListener {
        /**
         * Frames arrive as three separate Y, U and V planes, each with its own line size in bytes
         * per row, and that line size can exceed the pixel width.
         */
        void onRawImageAvailable(ByteBuffer bufferY, int lineSizeY,
                                 ByteBuffer bufferU, int lineSizeU, ByteBuffer bufferV,
                                 int lineSizeV, int width, int height,int rotate_degrees,
                                 int color_primaries);
    }

    public interface OnRequestUpdateTexture {
        void onRequestUpdateTexture();
    }

    public interface onGetVbrListListener {
        void setVbrList(List<String> vbrList, String curVbr);
    }

    public interface onNotifyIsFreeStreamListener {
        void notifyIsFreeStream(int isFreeMode);
    }

    public interface onReportStatics {
        void reportHttpStatics(String statics);
    }

    /**
     * setDisplay and setSurface are two ways to give the player an output target.
     */
    public void setDisplay(SurfaceHolder sh);

    public void setSurface(Surface surface);

    public void setDataSource(String path)
            throws IOException,
            IllegalArgumentException,
            SecurityException,
            IllegalStateException;

    public String getDataSource();

    public void prepareAsync() throws IllegalStateException;

    public void start() throws IllegalStateException;

    public void stop() throws IllegalStateException;

    public void pause() throws IllegalStateException;

    public void setScreenOnWhilePlaying(boolean screenOn);

    public int getVideoWidth();

    public int getVideoSarNum();

    public int getVideoSarDen();

    public int getVideoHeight();

    public boolean isPlaying();

    public boolean isPlayable();

    public long getCurrentPosition();

    /**
     * Positions and durations here are long values, and seekTo takes its target in milliseconds.
     */
    public void seekTo(long msec) throws IllegalStateException;

    public long getDuration();

    public long getPlayableDuration();


    public int getCurrentState();

    public void setCurrentState(int state);

    public void release();

    public void reset();

    /**
     * Callers still compile, but they get a deprecation warning.
     */
    @Deprecated
    public void setWakeMode(Context context, int mode);

    public void setAudioStreamType(int streamtype);

    public void setOnPreparedListener(OnPreparedListener listener);

    public void setOnCompletionListener(OnCompletionListener listener);

    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener);

    public void setOnSeekCompleteListener(OnSeekCompleteListener listener);

    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener);

    public void setOnErrorListener(OnErrorListener listener);

    public void setOnInfoListener(OnInfoListener listener);

    public void getStatInfo(StatInfo statInfo) throws IllegalStateException;

    public MediaInfo getMediaInfo() ;

    public void pauseVideoDisplay() throws IllegalStateException;

    public void resumeVideoDisplay() throws IllegalStateException;

    public void setKeepInBackground(boolean keepInBackground);

    public void setLogEnabled(boolean enable);

    public void setVolume(float volume_left, float volume_right);

    /**
     * MEDIA_INFO_ codes are the "what" values meant for OnInfoListener.
     */
    public static final int MEDIA_INFO_UNKNOWN = 1;

    public static final int MEDIA_INFO_VIDEO_RENDERING_START = 3;
    public static final int MEDIA_INFO_RESTORE_VIDEO_PLAY = 2000;
    public static final int MEDIA_INFO_VIDEO_TRACK_LAGGING = 700;

    public static final int MEDIA_INFO_BUFFERING_START = 701;
    public static final int MEDIA_INFO_BUFFERING_END = 702;
    public static final int MEDIA_INFO_BUFFERING_COUNT_WARN = 704;
    public static final int MEDIA_INFO_METADATA_UPDATE = 802;

    public static final int SUBTITLE_OFF = -3;
    public static final int SUBTITLE_ON = -2;

    /**
     * MEDIA_ERROR_ codes are meant for OnErrorListener; the network and format failures are
     * negative, while server death and progressive playback problems are positive.
     */
    public static final int MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK = 200;
    public static final int MEDIA_ERROR_SERVER_DIED = 100;
    public static final int MEDIA_ERROR_IO = -1004;
    public static final int MEDIA_ERROR_MALFORMED = -1007;
    public static final int MEDIA_ERROR_UNSUPPORTED = -1010;
    public static final int MEDIA_ERROR_TIMED_OUT = -110;

    public static final int MEDIA_INFO_STARTED_AS_NEXT = 2;

    public static final int MEDIA_INFO_BAD_INTERLEAVING = 800;

    public static final int MEDIA_INFO_NOT_SEEKABLE = 801;

    public static final int MEDIA_INFO_TIMED_TEXT_ERROR = 900;

    /**
     * STATE_ values run from -1 for error through 8 and fit the int used by getCurrentState and
     * setCurrentState.
     */
    public static final int STATE_ERROR = -1;

    public static final int STATE_IDLE = 0;

    public static final int STATE_PREPARING = 1;

    public static final int STATE_PREPARED = 2;

    public static final int STATE_PLAYING = 3;

    public static final int STATE_PAUSED = 4;

    public static final int STATE_PLAYBACK_COMPLETED = 5;

    public static final int STATE_SUSPEND = 6;

    public static final int STATE_RESUME = 7;

    public static final int STATE_SUSPEND_UNSUPPORTED = 8;

    public static final int MEDIA_ERROR_UNKNOWN = 1;
}
