// Stand-in for the CC fork of ijkplayer: the playback statistics that IMediaPlayer.getStatInfo fills in; the stand-in player keeps none.
package tv.danmaku.cc.media.player;

/**
 * Playback statistics that IMediaPlayer.getStatInfo fills in.
 */
public class StatInfo {
}
