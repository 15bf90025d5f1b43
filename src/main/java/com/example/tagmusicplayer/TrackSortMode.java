/*
 * Four sort orders for tracks: by file name or by time, each ascending or descending.
 */
package com.example.tagmusicplayer;

public enum TrackSortMode {
    FILE_NAME_ASC,
    FILE_NAME_DESC,
    TIME_ASC,
    TIME_DESC
}
