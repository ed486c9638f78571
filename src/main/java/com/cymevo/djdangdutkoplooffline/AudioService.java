/*
 * Both callbacks just replace the shared playlist. The field is volatile, so any thread reading it
 * sees the latest one.
 */
package com.cymevo.djdangdutkoplooffline;

/**
 * The player's side of the playlists: it keeps the playlist the playlist manager hands it.
 */
public class AudioService
{
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded)
    {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded)
    {
        playlist = expanded;
    }
}
