/*
 * Immutable description of one audio item, either a whole file or a virtual clip cut from a source
 * file by start and end times. All constructors funnel into the fullest one. That constructor
 * substitutes placeholder text for a blank title, artist, album or display name, and clamps the
 * size and the clip start. Helpers derive clip status and the formatted duration and size text.
 */
package com.example.tagmusicplayer;

import java.util.Locale;

public class Track {
    public final long id;
    public final String uri;
    public final String title;
    public final String artist;
    public final String album;
    public final long durationMs;
    public final String displayName;
    public final long dateAddedSeconds;
    public final long sizeBytes;
    public final String albumArtUri;
    /** 虚拟片段的源音频 URI；普通歌曲等于 uri。 */
    public final String sourceUri;
    /**
     * -1 marks that there is no clip start; the constructor clamps anything lower to -1.
     */
    public final long clipStartMs;
    public final long clipEndMs;
    /** 文件所在的相对文件夹路径；虚拟片段留空。 */
    public final String relativePath;

    public Track(long id, String uri, String title, String artist, String album, long durationMs, String displayName, long dateAddedSeconds, long sizeBytes, String albumArtUri) {
        // The shorter constructors pass -1 for both clip bounds, so isVirtualClip is false, and
        // they use uri as the source.
        this(id, uri, title, artist, album, durationMs, displayName, dateAddedSeconds, sizeBytes, albumArtUri, uri, -1, -1, "");
    }

    public Track(long id, String uri, String title, String artist, String album, long durationMs, String displayName, long dateAddedSeconds, long sizeBytes, String albumArtUri, String relativePath) {
        this(id, uri, title, artist, album, durationMs, displayName, dateAddedSeconds, sizeBytes, albumArtUri, uri, -1, -1, relativePath);
    }

    public Track(long id, String uri, String title, String artist, String album, long durationMs, String displayName, long dateAddedSeconds, long sizeBytes, String albumArtUri,
                 String sourceUri, long clipStartMs, long clipEndMs) {
        this(id, uri, title, artist, album, durationMs, displayName, dateAddedSeconds, sizeBytes, albumArtUri, sourceUri, clipStartMs, clipEndMs, "");
    }

    public Track(long id, String uri, String title, String artist, String album, long durationMs, String displayName, long dateAddedSeconds, long sizeBytes, String albumArtUri,
                 String sourceUri, long clipStartMs, long clipEndMs, String relativePath) {
        this.id = id;
        this.uri = uri;
        this.title = title == null || title.trim().isEmpty() ? "未知歌曲" : title;
        this.artist = artist == null || artist.trim().isEmpty() ? "未知歌手" : artist;
        this.album = album == null || album.trim().isEmpty() ? "未知专辑" : album;
        this.durationMs = durationMs;
        // Uses the already-defaulted this.title, so a track with no title and no name gets the
        // placeholder title plus ".mp3".
        this.displayName = displayName == null || displayName.trim().isEmpty() ? this.title + ".mp3" : displayName;
        this.dateAddedSeconds = dateAddedSeconds;
        // Negative sizes become 0, which sizeText reports as "--".
        this.sizeBytes = Math.max(0, sizeBytes);
        this.albumArtUri = albumArtUri;
        this.sourceUri = sourceUri == null || sourceUri.trim().isEmpty() ? uri : sourceUri;
        this.clipStartMs = Math.max(-1, clipStartMs);
        this.clipEndMs = clipEndMs;
        this.relativePath = relativePath == null ? "" : relativePath;
    }

    public boolean isVirtualClip() {
        // Both bounds must be set and the end must be strictly after the start; start 0 with end 0
        // is not a clip.
        return clipStartMs >= 0 && clipEndMs > clipStartMs;
    }

    /** 是否为程序内置的音频。 */
    public boolean isBuiltin() {
        return MediaLibrary.isBuiltinUri(uri);
    }

    public String durationText() {
        // Integer division drops the milliseconds: 125900 ms gives 125 s, shown as "2:05".
        // Negative durations show "0:00".
        long seconds = Math.max(0, durationMs / 1000L);
        return String.format(Locale.getDefault(), "%d:%02d", seconds / 60, seconds % 60);
    }

    public String sizeText() {
        if (sizeBytes <= 0) return "--";
        double mb = sizeBytes / 1048576.0;
        // One MB is 1048576 bytes here, so 1572864 bytes prints "1.50 MB". Locale.CHINA fixes the
        // decimal point as a period regardless of the device locale.
        return String.format(Locale.CHINA, "%.2f MB", mb);
    }
}
