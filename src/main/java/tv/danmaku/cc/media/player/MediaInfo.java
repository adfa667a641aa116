package tv.danmaku.cc.media.player;

/**
 * Description of the opened media that IMediaPlayer.getMediaInfo returns.
 */
public class MediaInfo {
}
