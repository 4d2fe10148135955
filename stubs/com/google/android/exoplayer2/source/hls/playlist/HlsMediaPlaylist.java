// Stand-in for ExoPlayer 2.x (forked, about 2.14/2.15): HlsMediaPlaylist. Only the members the app calls.
package com.google.android.exoplayer2.source.hls.playlist;

public final class HlsMediaPlaylist {
    public static final int PLAYLIST_TYPE_VOD = 1;
    public static final int PLAYLIST_TYPE_EVENT = 2;
    public final int playlistType;
    public HlsMediaPlaylist(int playlistType) { this.playlistType = playlistType; }
}
