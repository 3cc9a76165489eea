package com.renrarex.mp3;

/**
 * Stand-in for the app's player, which is not part of this code: only the two hooks that the
 * playlist manager calls. Each keeps the playlist it is handed as the player's current one;
 * nothing is played.
 */
public class AudioService {

    static volatile Playlist currentPlaylist;

    static void onPlaylistLoaded(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        currentPlaylist = playlist;
    }
}
