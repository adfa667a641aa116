// Stand-in for the CC fork of ijkplayer: the description of the opened media that IMediaPlayer.getMediaInfo returns; the stand-in player opens nothing to describe.
package tv.danmaku.cc.media.player;

/**
 * Description of the opened media that IMediaPlayer.getMediaInfo returns.
 */
public class MediaInfo {
}
