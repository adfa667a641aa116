/*
 * Plays a local audio file by pulling compressed samples with MediaExtractor, decoding them with
 * MediaCodec and writing the 16-bit PCM to an AudioTrack, while also handing every PCM block to an
 * AudioListener. The public control calls only post messages to a HandlerThread, so handleMessage
 * applies state changes and resource setup and teardown on that one thread. Two worker threads
 * share the codec, the extractor, the end-of-stream flags and the state field: one feeds input and
 * one drains output, and both work only while the state is PLAY. Headset, Bluetooth and call-state
 * listeners pick a target stream type and a muted or audible volume, which the drain thread and
 * doSetVolume apply.
 */
package com.netease.cc.org.webrtc.voiceengine.music;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Handler.Callback lets the control thread's Handler route every MSG_* message to handleMessage on
 * that thread.
 */
public class CCMiniMusicPlayer implements Handler.Callback {
  private final String TAG = "CCMiniMusicPlayer";

  private AudioListener listener;

  /**
   * Internal message codes posted by the public methods and read only by handleMessage.
   */
  private final int MSG_INIT = 100;
  private final int MSG_START = 101;
  private final int MSG_PAUSE = 102;
  private final int MSG_RESUME = 103;
  private final int MSG_STOP = 104;
  private final int MSG_SEEK = 105;
  private final int MSG_RELEASE = 110;

  private HandlerThread controlThread;
  private Handler controlHandler;

  /**
   * The id() values are what listener.onStateChange receives, and changeState holds the allowed
   * transitions.
   */
  enum STATE {
    PLAY(1), PAUSE(2), STOP(3), RELEASE(4);

    private int mValue;

    private STATE(int value) {
      this.mValue = value;
    }

    public int id() {
      return this.mValue;
    }
  }


  /**
   * Command codes carried in Message.arg1 for doControlMusic, separate from the internal MSG_*
   * codes.
   */
  public static final int MUSIC_PLAY = 1;
  public static final int MUSIC_PAUSE = 2;
  public static final int MUSIC_RESUME = 3;
  public static final int MUSIC_STOP = 4;
  public static final int MUSIC_SEEK = 5;
  public static final int MUSIC_VOLUME = 6;
  public static final int MUSIC_LOCAL_PLAY = 7;

  /**
   * Written on the control thread and polled by both worker loops to decide whether to work or
   * sleep.
   */
  private STATE state;
  private Thread inputThread = null;
  private Thread outputThread = null;

  /**
   * Dequeue wait of 10,000 µs, so each feed or drain attempt blocks at most 10 ms.
   */
  private final int TIMEOUT_US = 10000;
  /**
   * Set by feedData and drainData, and cleared by doPlay and doSeek so that decoding can start
   * again.
   */
  private boolean sawInputEOS = false;
  private boolean sawOutputEOS = false;
  private MediaExtractor mediaExtractor;

  private AudioTrack mAudioTrack;
  private MediaCodec mMediaCodec;

  private int channels;
  private int sampleRate;
  private long durationUs;
  private ByteBuffer[] codecInputBuffers;
  /**
   * Replaced when the decoder reports INFO_OUTPUT_BUFFERS_CHANGED.
   */
  private ByteBuffer[] codecOutputBuffers;
  private MediaCodec.BufferInfo info;

  /**
   * The timestamp of the last sample read, which the end-of-stream input buffer reuses.
   */
  private long decoderTimeUs;
  /**
   * Taken from the last non-empty decoded buffer. doSeek sets it to -1 until new output arrives.
   */
  private long presentTimeMs;
  /**
   * Reused PCM buffer that grows but never shrinks.
   */
  private byte[] decodeData = null;
  private String url;

  private float volume = 1.0f;
  /**
   * When false, doSetVolume mutes the track while PCM still reaches the listener.
   */
  private boolean enableAudioTrackPlay = true;

  /**
   * Each flag is true only while its worker is inside feedData or drainData, and
   * waitMediaCodecFinish polls both.
   */
  private AtomicBoolean inputThreadWork = new AtomicBoolean(false);
  private AtomicBoolean outputThreadWork = new AtomicBoolean(false);

  // [Thread context] Main thread
  public CCMiniMusicPlayer(Context c, AudioListener listener) {
    // Only stores references. No thread, codec or track exists until play.
    state = STATE.STOP;
    this.listener = listener;
    mContext = c;
  }

  // [Thread context] Main thread
  public void play(String path) {
    // The control thread and handler are created on first use. MSG_INIT is queued before the first
    // MSG_START, so the receivers and the audioManager exist before doPlay runs.
    if (controlThread == null) {
      controlThread = new HandlerThread("AudioDecodeThread");
      controlThread.start();
    }

    if (controlHandler == null) {
      controlHandler =
          new Handler(controlThread.getLooper(),
              /* callback */ this);
      controlHandler.obtainMessage(MSG_INIT).sendToTarget();
    }
    controlHandler.obtainMessage(MSG_START,path).sendToTarget();
  }

  // [Thread context] Main thread
  public void pause() {
    if (controlHandler != null) {
      controlHandler.obtainMessage(MSG_PAUSE).sendToTarget();
    }
  }

  // [Thread context] Main thread
  public void resume() {
    if (controlHandler != null) {
      controlHandler.obtainMessage(MSG_RESUME).sendToTarget();
    }
  }

  // [Thread context] Main thread
  public void stop() {
    if (controlHandler != null) {
      controlHandler.obtainMessage(MSG_STOP).sendToTarget();
    }
  }

  /**
   * posRatio is a fraction of durationUs, sent as the message object. arg1 and arg2 are unused.
   */
  public void seek(float posRatio) {
    if (controlHandler != null) {
      controlHandler.obtainMessage(MSG_SEEK, 0,0, posRatio).sendToTarget();
    }
  }

  public void setVolume(float v) {
    // The value is rounded to two decimals, for example 0.456 becomes "0.46" and then 0.46f.
    // Locale.US keeps '.' as the separator so that Float.valueOf can parse the text.
    volume = Float.valueOf(new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.US)).format(v));
    // Runs on the caller's thread, not through the control handler.
    doSetVolume(volume);
  }

  private void doSetVolume(float v) {
    // Nothing is applied before a track exists. initAudioTrack applies the stored volume once the
    // track is created.
    if (mAudioTrack != null) {
      if (listener != null) {
        // The listener gets the requested value, not the clamped one.
        listener.onVolumeChange(v);
      }

      float realVolume = 0.0f;
      //非播放状态下或电话中，音乐声音为0
      if (enableAudioTrackPlay && !isInCall) {
        // 音乐最大音量为80
        realVolume = Math.min(v, 0.8f);
        // 音乐音量范围，0-0.8
        realVolume = Math.max(realVolume, 0f);
      }

      try {
        mAudioTrack.setVolume(realVolume);
      } catch (Exception e) {
      }
    }
  }

  // 获取音频时间戳
  public long getMusicTsMs() {
    // A value of -1 means a seek happened and no new audio has been decoded yet.
    return presentTimeMs;
  }

  public long getMusicDurationUs() {
    return durationUs;
  }

  // [Thread context] Main thread
  public void release() {
    // The state check runs on the caller's thread, so a second release returns early.
    if (state == STATE.RELEASE) {
      return;
    }

    if (controlHandler != null) {
      controlHandler.obtainMessage(MSG_RELEASE).sendToTarget();
    }

    if (controlThread != null) {
      try {
        // quitSafely still runs the MSG_RELEASE already queued, and join waits for doRelease,
        // which itself joins both workers. release therefore blocks until all three threads
        // finish.
        controlThread.quitSafely(); // MSG_RELEASE has been done
        controlThread.join();
        controlThread = null;
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
    controlHandler = null;
  }

  /**
   * Accepted only from STOP, otherwise ERROR_STATE. The url is stored first so that onPlayEnd
   * reports it. detectAudioFormat creates the codec and the extractor before the track is built
   * with the detected rate and channels.
   */
  private int doPlay(String path) {
    url = path;

    if (!isFileExist(path)) {
      return AudioListener.ERROR_FILE_NOT_EXIST;
    }

    if (state == STATE.STOP) {
      if (!detectAudioFormat(path)) {
        return AudioListener.ERROR_FORMAT;
      }

      if (!initAudioTrack(sampleRate, channels)) {
        return AudioListener.ERROR_INIT_AUDIO_TRACK;
      } else {
        changeState(STATE.PLAY);
      }
      // Only the first play creates the worker threads. Later plays reuse the same loops, which
      // start working again once the state is PLAY.
      decoderTimeUs = 0;
      presentTimeMs = 0;

      sawInputEOS = false;
      sawOutputEOS = false;

      listener.onMusicStart(sampleRate, channels);
      listener.onStateChange(STATE.PLAY.id());

      startInputThread();
      startOutputThread();

      return 0;
    }

    return AudioListener.ERROR_STATE;
  }

  /**
   * Polls every 10 ms for up to 100 rounds, about 1 s, and returns early once neither worker is
   * inside a feed or drain. After the time limit it returns anyway.
   */
  private void waitMediaCodecFinish() {
    int cnt = 100;
    while ((inputThreadWork.get() || outputThreadWork.get()) && cnt > 0) {
      sleep(10);
      cnt--;
    }
  }

  private void doStop() {
    // Succeeds only from PLAY or PAUSE. The new state makes the worker loops sleep before the
    // resources they use are torn down.
    if (changeState(STATE.STOP)) {
      listener.onStateChange(state.id());

      // 先等MediaCodec内的数据都Release完
      waitMediaCodecFinish();

      try {
        // mMediaCodec and mAudioTrack keep references to released objects, and the next doPlay
        // replaces them.
        mMediaCodec.stop();
        mMediaCodec.release();
      } catch (Exception e) {
        e.printStackTrace();
      }

      try {
        mAudioTrack.stop();
        mAudioTrack.flush();
        mAudioTrack.release();
      } catch (Exception e) {
        e.printStackTrace();
      }

      try {
        mediaExtractor.release();
        // The reference is cleared so that detectAudioFormat builds a new extractor on the next
        // play.
        mediaExtractor = null;
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  private void doPause() {
    // Succeeds only from PLAY. The worker loops then sleep, and AudioTrack.pause keeps the data
    // already written.
    if (changeState(STATE.PAUSE)) {
      listener.onStateChange(state.id());
      try {
        mAudioTrack.pause();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  private void doResume() {
    // Resumes only from PAUSE. Calls made from STOP or PLAY are ignored.
    if (state == STATE.PAUSE) {
      if (changeState(STATE.PLAY)) {
        listener.onStateChange(state.id());
        try {
          mAudioTrack.play();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
  }

  private void doSeek(float posRatio) {
    // Seeking is possible only while playing or paused, because the codec and extractor exist only
    // then.
    if (this.state == STATE.STOP || this.state == STATE.RELEASE) {
      return;
    }

    // Pausing first stops both loops. Flushing the track and the codec then drops audio from
    // before the seek. Clearing the EOS flags lets a seek after the end decode again.
    STATE cachedState = this.state;

    // 暂停走起
    this.doPause();

    // 等MediaCodec走完
    waitMediaCodecFinish();

    try {
      mAudioTrack.pause();
    } catch (Exception e) {
      e.printStackTrace();
    }
    presentTimeMs = -1;
    mAudioTrack.flush();
    mMediaCodec.flush();
    sawInputEOS = false;
    sawOutputEOS = false;

    // Example: durationUs of 180,000,000 and ratio 0.5 target 90,000,000 µs, snapped to the
    // nearest sync sample.
    mediaExtractor.seekTo((long)(durationUs * posRatio), MediaExtractor.SEEK_TO_CLOSEST_SYNC);

    // A seek made while paused stays paused. A seek made while playing sends onStateChange for
    // PAUSE and then for PLAY.
    if (cachedState == STATE.PLAY) {
      this.doResume();
    }
  }

  private void doRelease() {
    // Runs after the state is RELEASE, so both worker loops exit and the joins return. The workers
    // are joined before the codec, track and extractor they use are released.
    unRegisterReceiver();
    if (inputThread != null) {
      try {
        inputThread.join();
      } catch (Exception e) {
      }
      inputThread = null;
    }
    if (outputThread != null) {
      try {
        outputThread.join();
      } catch (Exception e) {
      }
      outputThread = null;
    }
    if (mMediaCodec != null) {
      try {
        mMediaCodec.stop();
        mMediaCodec.release();
      } catch (Exception e) {
      }
      mMediaCodec = null;
    }

    if (mAudioTrack != null) {
      try {
        mAudioTrack.stop();
        mAudioTrack.flush();
        mAudioTrack.release();
      } catch (Exception e) {
      }
      mAudioTrack = null;
    }

    if (mediaExtractor != null) {
      try {
        mediaExtractor.release();
      } catch (Exception e) {
      }
      mediaExtractor = null;
    }

    // Cleared last, because unRegisterReceiver needs the context.
    mContext = null;
  }

  /**
   * The previous track is stopped and released only if it is currently playing. Any channel count
   * other than 2 gets a mono layout. The buffer is the platform minimum for 16-bit PCM.
   */
  private void newAudioTrack(int sampleRate, int channels) throws Exception {
    try {
      if (mAudioTrack != null && mAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
        mAudioTrack.stop();
        mAudioTrack.flush();
        mAudioTrack.release();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    int channelConfig = (channels == 2) ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
    int bufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);

    // Copying the target into streamType makes drainData's comparison match after a rebuild.
    streamType = targetStreamType;
    mAudioTrack = new AudioTrack(
      streamType,
      sampleRate,
      channelConfig,
      AudioFormat.ENCODING_PCM_16BIT,
      bufferSize,
      AudioTrack.MODE_STREAM);

    mAudioTrack.setPlaybackRate(sampleRate);
  }

  /**
   * Also called from drainData when the stream type changes. The stored volume is applied before
   * play, and any exception returns false.
   */
  private boolean initAudioTrack(int sampleRate, int channels) {
    try {
      newAudioTrack(sampleRate, channels);
      doSetVolume(volume);
      mAudioTrack.play();
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    }

    return true;
  }

  /**
   * Returns false when the path does not exist or when building the File throws.
   */
  private boolean isFileExist(String fileFullName) {
    boolean exist = false;
    try {
      File file = new File(fileFullName);
      exist = file.exists();
    } catch (Exception e) {
      e.printStackTrace();
    }

    return exist;
  }

  private void onPlayEnd() {
    listener.onPlayEnd(url);
  }

  /**
   * Called from a worker thread. stop() posts MSG_STOP, so the teardown itself runs on the control
   * thread.
   */
  private void onCodecException() {
    listener.onError(AudioListener.ERROR_DECODER);

    // 这时候刷了也没用，直接stop了
    stop();
  }

  /**
   * Selects the first track whose MIME type starts with "audio". A missing sample rate, channel
   * count or duration key throws and returns false.
   */
  private boolean detectAudioFormat(String path) {
    try {
      if (mediaExtractor == null) {
        mediaExtractor = new MediaExtractor();
      }

      mediaExtractor.setDataSource(path);
      int audioTrackIdx = -1;
      for (int i = 0; i < mediaExtractor.getTrackCount(); i++) {
        MediaFormat mediaFormat = mediaExtractor.getTrackFormat(i);
        String mimeType = mediaFormat.getString(MediaFormat.KEY_MIME);
        if (mimeType.startsWith("audio")) {
          audioTrackIdx = i;
          break;
        }
      }

      if (audioTrackIdx < 0) {
        return false;
      }

      MediaFormat mediaFormat = mediaExtractor.getTrackFormat(audioTrackIdx);
      mMediaCodec = MediaCodec.createDecoderByType(mediaFormat.getString(MediaFormat.KEY_MIME));
      sampleRate = mediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
      channels = mediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
      durationUs = mediaFormat.getLong(MediaFormat.KEY_DURATION);

      // Configured with no surface, so output arrives as raw PCM in byte buffers.
      mMediaCodec.configure(mediaFormat, null, null, 0);
      mMediaCodec.start();

      codecInputBuffers = mMediaCodec.getInputBuffers();
      codecOutputBuffers = mMediaCodec.getOutputBuffers();
      info = new MediaCodec.BufferInfo();
      // Selecting the track makes readSampleData return only that track's samples.
      mediaExtractor.selectTrack(audioTrackIdx);
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    }

    return true;
  }

  /**
   * One feed step. After input EOS it only sleeps 100 ms per call until stop or seek resets the
   * flag.
   */
  private void feedData() {
    try {
      if (sawInputEOS) {
        // feed信息完成了，等待解码输出完成
        sleep(100);
        return;
      } else {

        int inputBufIdx = mMediaCodec.dequeueInputBuffer(TIMEOUT_US);

        // A negative index means no input buffer freed up within 10 ms, and the loop retries on
        // its next round.
        if (inputBufIdx >= 0) {
          ByteBuffer inputBuf = codecInputBuffers[inputBufIdx];
          int sampleSize = mediaExtractor.readSampleData(inputBuf, 0);
          // A negative size means the file has ended: an empty buffer flagged END_OF_STREAM is
          // queued with the last timestamp.
          if (sampleSize < 0) {
            sawInputEOS = true;
            sampleSize = 0;
          } else {
            decoderTimeUs = mediaExtractor.getSampleTime();
          }

          mMediaCodec.queueInputBuffer(inputBufIdx, 0,
            sampleSize,
            decoderTimeUs,
            sawInputEOS ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
          if (!sawInputEOS) {
            mediaExtractor.advance();
          }
        }
      }
    } catch (Exception e) {
      onCodecException();
      e.printStackTrace();
    }
  }

  private void startInputThread() {
    if (inputThread == null) {
      inputThread = new Thread(new Runnable() {
        @Override
        public void run() {
          // Loops until RELEASE. In any state other than PLAY it sleeps 100 ms per round, and the
          // work flag brackets each feedData call for waitMediaCodecFinish.
          while (state != STATE.RELEASE) {
            switch (state) {
              case PLAY:
                inputThreadWork.set(true);
                feedData();
                inputThreadWork.set(false);
                break;
              default:
                sleep(100);
            }
          }
        }
      });

      inputThread.start();
    }
  }

  /**
   * One drain step. It copies decoded PCM, gives it to the listener, and then writes it to the
   * track in blocking stream mode.
   */
  private void drainData() {
    try {
      if (sawOutputEOS) {
        sleep(100);
        return;
      } else {

        int outputBufIdx = mMediaCodec.dequeueOutputBuffer(info, TIMEOUT_US);

        if (outputBufIdx >= 0) {
          ByteBuffer outputBuf = codecOutputBuffers[outputBufIdx];

          // Example: a first 4096-byte output allocates 4096 bytes, a later 2048-byte output
          // reuses that buffer, and an 8192-byte output reallocates.
          if (decodeData == null || decodeData.length < info.size) {
            decodeData = new byte[info.size];
            Log.i(TAG, "new alloc size " + info.size);
          }

          outputBuf.get(decodeData, 0, info.size);
          outputBuf.clear();
          if (info.size > 0) {
            // Example: presentationTimeUs of 2,345,678 gives 2345 ms.
            presentTimeMs = info.presentationTimeUs / 1000;

            // A headset change only updates targetStreamType. The track is rebuilt here, at the
            // next non-empty buffer.
            if (targetStreamType != streamType) {
              streamType = targetStreamType;
              // 输出通道变化后重建AudioTrack
              initAudioTrack(sampleRate, channels);
            }

            listener.onAudioData(decodeData, info.size);
            mAudioTrack.write(decodeData, 0, info.size);
          }
          mMediaCodec.releaseOutputBuffer(outputBufIdx, false);

          // End of playback leaves the state as PLAY, and the loop keeps calling drainData, which
          // sleeps 100 ms each time.
          if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            sawOutputEOS = true;
            onPlayEnd();
          }
        } else if (outputBufIdx == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
          codecOutputBuffers = mMediaCodec.getOutputBuffers();
        } else if (outputBufIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
          MediaFormat format = mMediaCodec.getOutputFormat();

          // The playback rate and the stored sample rate follow a format change. The channel count
          // and track layout set at creation stay the same.
          final int newSampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);

          sampleRate = newSampleRate;
          mAudioTrack.setPlaybackRate(newSampleRate);
        }
      }
    } catch (Exception e) {
      onCodecException();
      e.printStackTrace();
    }
  }

  private void startOutputThread() {
    if (outputThread == null) {
      outputThread = new Thread(new Runnable() {
        @Override
        public void run() {
          // Mirrors the input loop, with the output work flag around each drainData call.
          while (state != STATE.RELEASE) {
            switch (state) {
              case PLAY:
                outputThreadWork.set(true);
                drainData();
                outputThreadWork.set(false);
                break;
              default:
                sleep(100);
            }
          }
        }
      });

      outputThread.start();
    }
  }

  /**
   * An interruption is logged and the sleep ends early.
   */
  private void sleep(long ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
  }

  /**
   * Allowed moves: PLAY to PAUSE/STOP/RELEASE, STOP to PLAY/RELEASE, and PAUSE to
   * PLAY/STOP/RELEASE. RELEASE is final. Requests for the current state return false, so repeated
   * pauses notify only once.
   */
  private boolean changeState(STATE newState) {
    boolean change = false;
    switch (state) {
      case PLAY:
        if (newState == STATE.PAUSE || newState == STATE.STOP || newState == STATE.RELEASE) {
          change = true;
        }
        break;
      case STOP:
        if (newState == STATE.PLAY || newState == STATE.RELEASE) {
          change = true;
        }
        break;
      case PAUSE:
        if (newState == STATE.PLAY || newState == STATE.STOP || newState == STATE.RELEASE) {
          change = true;
        }
        break;
      default:
        break;
    }

    if (change) {
      state = newState;
    }
    return change;
  }

  /**
   * Maps arg1 to the public calls. obj must be a String for play, a Float for seek and volume, and
   * a Boolean for local play, otherwise the cast throws. An unknown arg1 is ignored.
   */
  public void doControlMusic(Message msg) {
    if (state == STATE.RELEASE) {
      return;
    }

    switch (msg.arg1) {
      case MUSIC_PLAY:
        play((String) msg.obj);
        break;
      case MUSIC_PAUSE:
        pause();
        break;
      case MUSIC_RESUME:
        resume();
        break;
      case MUSIC_STOP:
        stop();
        break;
      case MUSIC_SEEK:
        seek((float) msg.obj);
        break;
      case MUSIC_VOLUME:
        setVolume((float) msg.obj);
        break;
      case MUSIC_LOCAL_PLAY:
        enableAudioTrackPlay = (boolean) msg.obj;
        doSetVolume(volume);  // 更新音乐音量(开启AudioTrack播放后，会让音乐声音更小)
        break;
    }
  }

  /**
   * Runs on the control thread. Returning false also lets the Handler's own handleMessage run,
   * which a plain Handler leaves empty.
   */
  @Override
  public boolean handleMessage(Message msg) {
    int msgType = msg.what;

    switch (msgType) {
      case MSG_INIT:
        registReceiver();
        break;
      case MSG_START:
        // A code of 0 means playback started, and any other value goes to listener.onError.
        int errorCode = doPlay((String)msg.obj);
        if (errorCode != 0 && listener != null) {
          listener.onError(errorCode);
        }
        break;
      case MSG_PAUSE:
        doPause();
        break;
      case MSG_RESUME:
        doResume();
        break;
      case MSG_STOP:
        doStop();
        break;
      case MSG_SEEK:
        doSeek((float) msg.obj);
        break;
      case MSG_RELEASE:
        // RELEASE is set before doRelease so that the worker loops exit and the joins inside
        // doRelease can finish.
        changeState(STATE.RELEASE);
        doRelease();
        break;
    }

    return false;
  }


  /**
   * Returns early without a context or the BLUETOOTH permission. The empty profile listener only
   * serves the getProfileProxy request.
   */
  void initBluetooth(Context context) {
    if (context == null) {//考虑传进来的context是null的情况。
      return;
    }

    if (context.checkCallingOrSelfPermission(android.Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
      return;
    }

    if (mBTHeadsetListener == null) {
      try {
        mBTHeadsetListener = new BluetoothProfile.ServiceListener() {
          @Override
          public void onServiceConnected(int i, BluetoothProfile bluetoothProfile) {
          }

          @Override
          public void onServiceDisconnected(int i) {
          }
        };
      } catch (Exception e) {
      }
    }

    if (hasPermission(context, android.Manifest.permission.BLUETOOTH)) {
      try {
        mBTHeadsetReceiver = new BroadcastReceiver() {
          @Override
          public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)) {
              // -99 matches no state, so a missing extra leaves the flag unchanged.
              final int state =
                intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -99);
              BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
              if (state == BluetoothHeadset.STATE_DISCONNECTED) {
                /*
                 * Bluetooth is now disconnected
                 */
                mIsBTHeadsetPlugged = false;
              } else if (state == BluetoothHeadset.STATE_CONNECTED) {
                /*
                 * Bluetooth is now connected
                 */
                if (device != null &&
                  (device.getBluetoothClass().hasService(BluetoothClass.Service.AUDIO) ||
                    device.getBluetoothClass().hasService(BluetoothClass.Service.TELEPHONY))) {
                  mIsBTHeadsetPlugged = true;
                }
              }
            } else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
              final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -99);
              switch (state) {
                case BluetoothAdapter.STATE_OFF:
                  mIsBTHeadsetPlugged = false;
                  break;
                case BluetoothAdapter.STATE_ON:
                  mIsBTHeadsetPlugged = true;
                  break;
              }
            }
            // Every received action, including the audio and SCO updates, ends by recomputing the
            // target stream.
            updateStreamType();
          }
        };
      } catch (Exception e) {
      }

      mBTAdapter = BluetoothAdapter.getDefaultAdapter();
      if (mBTAdapter == null || mBTHeadsetListener == null) {
        return;
      }
      mBTAdapter.getProfileProxy(context, mBTHeadsetListener, BluetoothProfile.HEADSET);
      // Seeds the flag from the headset profile's current connection state.
      if (BluetoothProfile.STATE_CONNECTED == mBTAdapter
        .getProfileConnectionState(BluetoothProfile.HEADSET)) {
        mIsBTHeadsetPlugged = true;
      }
      IntentFilter intentf = new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
      intentf.addAction(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED);
      intentf.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
      intentf.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
      context.registerReceiver(mBTHeadsetReceiver, intentf);
      mIsBTHeadSetRegistered = true;
    }
  }

  /**
   * Needs audioManager, which registReceiver sets first. A state extra matching neither constant
   * leaves the flag unchanged.
   */
  private void initHeadSet(Context context) {

    if (ccHeadsetReceiver == null) {
      ccHeadsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          switch (intent.getAction()) {
            case "android.intent.action.HEADSET_PLUG": {
              int state = intent.getIntExtra("state", 0);
              if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
                mIsWiredHeadsetPlugged = true;
              } else if (state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
                mIsWiredHeadsetPlugged = false;
              }

            }
          }
          updateStreamType();
        }
      };
    }

    if (context != null) {
      try {
        context.registerReceiver(ccHeadsetReceiver, new IntentFilter(ACTION_HEADSET_PLUG));
      } catch (Exception e) {
      }
      mIsHeadSetRegistered = true;
    }
    // Initialize the plugged state
    mIsWiredHeadsetPlugged = audioManager.isWiredHeadsetOn();
  }

  private void initPhoneStateListener(Context context) {
    if (context == null) {
      return;
    }

    // Inside this method `listener` names the PhoneStateListener, not the AudioListener field.
    TelephonyManager telephony = (TelephonyManager) context.getSystemService(context.TELEPHONY_SERVICE);
    PhoneStateListener listener = new PhoneStateListener() {
      @Override
      public void onCallStateChanged(int state, String incomingNumber) {
        super.onCallStateChanged(state, incomingNumber);
        // Any non-zero call state counts as being in a call, and reapplying the volume then mutes
        // the track.
        isInCall = state != 0;
        doSetVolume(volume);
      }
    };
    try {
      telephony.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
      isInCall = telephony.getCallState() != 0;
      doSetVolume(volume);
    } catch (Exception e) {
    }
  }

  private boolean hasPermission(Context context, String permission) {
    return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
  }

  /**
   * Runs once on the control thread for MSG_INIT. The telephony listener is skipped when the
   * static phoneStatePermission is false.
   */
  private void registReceiver() {
    audioManager = (AudioManager) mContext.getSystemService(mContext.AUDIO_SERVICE);

    initHeadSet(mContext);
    initBluetooth(mContext);
    if (phoneStatePermission) {
      initPhoneStateListener(mContext);
    }

    updateStreamType();
  }

  /**
   * Unregisters each receiver only if it is marked as registered, and must run before doRelease
   * clears mContext.
   */
  private void unRegisterReceiver() {
    if (mBTAdapter != null) {
      mBTAdapter = null;
    }

    if (mBTHeadsetListener != null) {
      mBTHeadsetListener = null;
    }

    if (mContext != null) {
      if (ccHeadsetReceiver != null && mIsHeadSetRegistered) {
        try {
          mContext.unregisterReceiver(ccHeadsetReceiver);
        } catch (Exception e) {
        }
        mIsHeadSetRegistered = false;
      }

      if (mBTHeadsetReceiver != null && mIsBTHeadSetRegistered) {
        try {
          mContext.unregisterReceiver(mBTHeadsetReceiver);
        } catch (Exception e) {
        }
        mIsBTHeadSetRegistered = false;
      }

    }
    ccHeadsetReceiver = null;
    mBTHeadsetReceiver = null;
  }

  /**
   * Any headset selects STREAM_MUSIC, and no headset selects STREAM_VOICE_CALL. Only the target
   * changes here, and drainData applies it.
   */
  private void updateStreamType() {
    int streamType = (mIsBTHeadsetPlugged || mIsWiredHeadsetPlugged) ?
      AudioManager.STREAM_MUSIC : AudioManager.STREAM_VOICE_CALL;
    if (streamType != targetStreamType) {
      targetStreamType = streamType;
    }
  }


  public int getSampleRate(){
    return sampleRate;
  }

  public int getChannels(){
    return channels;
  }

  public float getMusicVolume(){
    return volume;
  }

  /**
   * The stream type of the current track, which can lag behind targetStreamType until the next
   * drained buffer.
   */
  public int getStreamType() {
    return streamType;
  }

  /**
   * onAudioData and onPlayEnd are called from the output thread. onStateChange and onMusicStart
   * come from the control thread, and onError from either one.
   */
  public interface AudioListener {
    public static final int ERROR_DECODER              = 0;
    public static final int ERROR_FILE_NOT_EXIST       = 1;
    public static final int ERROR_FORMAT               = 2;
    public static final int ERROR_INIT_AUDIO_TRACK     = 3;
    public static final int ERROR_STATE                = 4;

    public void onAudioData(byte[] data, int len);

    public void onPlayEnd(String path);

    public void onStateChange(int state);

    public void onVolumeChange(float volume);

    public void onMusicStart(int sampleRate, int channels);

    public void onError(int code);
  }

  /**
   * Read when MSG_INIT runs, so it must be set before the first play to take effect.
   */
  public static boolean phoneStatePermission = true;
  // 耳机插拔广播事件
  private static String ACTION_HEADSET_PLUG = "android.intent.action.HEADSET_PLUG";
  private AudioManager audioManager = null;
  private Context  mContext = null;
  /**
   * streamType is the type the current track was built with, and targetStreamType is what the
   * headset state asks for.
   */
  private int streamType = AudioManager.STREAM_MUSIC;
  private int targetStreamType = AudioManager.STREAM_MUSIC;

  private BluetoothProfile.ServiceListener mBTHeadsetListener = null;
  private BroadcastReceiver mBTHeadsetReceiver = null;
  private BluetoothAdapter mBTAdapter = null;
  private boolean mIsBTHeadsetPlugged = false;
  private boolean mIsBTHeadSetRegistered = false;
  private BroadcastReceiver ccHeadsetReceiver = null;
  private boolean mIsHeadSetRegistered = false;
  private boolean mIsWiredHeadsetPlugged = false;
  private boolean isInCall = false;
}
