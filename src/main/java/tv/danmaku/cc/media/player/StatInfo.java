package tv.danmaku.cc.media.player;

/**
 * Playback statistics that IMediaPlayer.getStatInfo fills in.
 */
public class StatInfo {
}
