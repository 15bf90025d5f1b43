/*
 * Names three playback orders: sequential, shuffle, or repeating one track.
 */
package com.example.tagmusicplayer;

public enum PlaybackOrderMode {
    SEQUENTIAL,
    SHUFFLE,
    REPEAT_ONE
}
