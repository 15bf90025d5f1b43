/*
 * Builds Track records for the player from three sources: the audio file packaged as a raw
 * resource, a single content Uri chosen from outside the library, and a scan of the shared audio
 * collection in MediaStore. The first two read size and name where they can, then fill title,
 * artist, album and duration with MediaMetadataRetriever, falling back to fixed labels or the file
 * name. The scan queries a full column set and retries with a smaller one when the platform
 * rejects a column. It keeps rows whose display name ends in .mp3, .wav, .mid or .midi and that
 * are not flagged as non-music, then sorts them by lower-cased title.
 */
package com.example.tagmusicplayer;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class MediaLibrary {
    public static final long BUILTIN_TRACK_ID = -1490001L;
    /**
     * Must match the raw resource name, because getIdentifier looks the resource up by it and
     * isBuiltinUri recognises the packaged track by it inside the URI.
     */
    public static final String BUILTIN_RAW_NAME = "builtin_denki_jidai";
    public static final String BUILTIN_DISPLAY_TITLE = "电气时代的遗产 神灵庙风";

    public static String builtinTrackUri(Context context) {
        if (context == null) {
            return "";
        }
        return "android.resource://" + context.getPackageName() + "/raw/" + BUILTIN_RAW_NAME;
    }

    /**
     * Matching is a substring test on "/raw/" plus the resource name, so the package part of the
     * URI is not checked; null returns false.
     */
    public static boolean isBuiltinUri(String uri) {
        return uri != null && uri.contains("/raw/" + BUILTIN_RAW_NAME);
    }

    public Track loadBuiltinTrack(Context context) {
        if (context == null) {
            return null;
        }
        // getIdentifier returns 0 when the package has no raw resource of that name, and then this
        // method returns null instead of a track.
        int resId = context.getResources().getIdentifier(BUILTIN_RAW_NAME, "raw", context.getPackageName());
        if (resId == 0) {
            return null;
        }
        String uri = builtinTrackUri(context);
        String title = BUILTIN_DISPLAY_TITLE;
        String artist = null;
        String album = null;
        long duration = 0L;
        long size = 0L;
        // Size comes from the resource's file descriptor; max with 0 keeps an unknown length,
        // which is reported as a negative value, from becoming a negative size, and any failure
        // leaves size at 0.
        try (AssetFileDescriptor afd = context.getResources().openRawResourceFd(resId)) {
            if (afd != null) {
                size = Math.max(0L, afd.getLength());
            }
        } catch (Exception ignored) {
        }
        // Any metadata failure, including a duration that Long.parseLong cannot read
        // (NumberFormatException is a RuntimeException), is swallowed and leaves the defaults set
        // above; release sits in finally so the retriever is freed on every path.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, Uri.parse(uri));
            // An embedded title that is null or blank is replaced by the fixed display title.
            title = valueOrFallback(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE), BUILTIN_DISPLAY_TITLE);
            artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String durationText = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (durationText != null) {
                duration = Long.parseLong(durationText);
            }
        } catch (RuntimeException ignored) {
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
        long added = 0L;
        try {
            // firstInstallTime is in milliseconds; dividing by 1000 gives seconds, the unit of the
            // DATE_ADDED column used for scanned tracks, e.g. 5,000 ms becomes 5. On failure it
            // stays 0, which SearchResultAdapter shows as "--".
            added = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime / 1000L;
        } catch (Exception ignored) {
        }
        // The packaged track has no album art, and its display name is the fixed title plus
        // ".mp3", so code that strips that extension shows the fixed title.
        return new Track(
                BUILTIN_TRACK_ID,
                uri,
                title,
                artist,
                album,
                duration,
                BUILTIN_DISPLAY_TITLE + ".mp3",
                added,
                size,
                null
        );
    }

    /**
     * Returns null for a null context or Uri. Otherwise it reads name and size from a query on the
     * Uri; a failed query, an empty cursor or missing columns leave null and 0.
     */
    public Track loadTrackFromUri(Context context, Uri uri) {
        if (context == null || uri == null) {
            return null;
        }
        String displayName = null;
        long size = 0L;
        try (Cursor cursor = context.getContentResolver().query(
                uri,
                new String[]{MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE},
                null,
                null,
                null
        )) {
            // Only the first row is read; getString and getLong turn an absent column (index -1)
            // or an SQL NULL into null or 0.
            if (cursor != null && cursor.moveToFirst()) {
                displayName = getString(cursor, cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME));
                size = getLong(cursor, cursor.getColumnIndex(MediaStore.MediaColumns.SIZE));
            }
        } catch (RuntimeException ignored) {
        }

        String title = null;
        String artist = null;
        String album = null;
        long duration = 0L;
        // Uses the same pattern as loadBuiltinTrack: errors leave null tags and a zero duration,
        // and release always runs.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, uri);
            title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String durationText = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (durationText != null) {
                duration = Long.parseLong(durationText);
            }
        } catch (RuntimeException ignored) {
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
        // A missing or blank name becomes a fixed label, which then also serves as the title when
        // the file has no embedded title.
        String safeDisplayName = displayName == null || displayName.trim().isEmpty() ? "外部 MP3" : displayName;
        // The id is the negated absolute value of the Uri string's hash, widened to long before
        // Math.abs so Integer.MIN_VALUE cannot overflow; hash 42 and hash -42 both give -42. Date
        // added is the current time in seconds.
        return new Track(
                -Math.abs((long) uri.toString().hashCode()),
                uri.toString(),
                valueOrFallback(title, titleFromDisplayName(safeDisplayName)),
                artist,
                album,
                duration,
                safeDisplayName,
                System.currentTimeMillis() / 1000L,
                size,
                null
        );
    }

    /**
     * Unlike the other loaders, this one needs a non-null context. The sort lower-cases titles
     * with Locale.ROOT, so the order does not depend on the device language.
     */
    public List<Track> loadMp3Tracks(Context context) {
        List<Track> tracks = new ArrayList<>();
        ContentResolver resolver = context.getContentResolver();
        Uri collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

        // This projection adds ALBUM_ID, IS_MUSIC and RELATIVE_PATH to the minimal one; if the
        // query rejects it, loadWithProjection falls back.
        loadWithProjection(resolver, collection, tracks, new String[]{
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.DISPLAY_NAME,
                MediaStore.Audio.Media.DATE_ADDED,
                MediaStore.Audio.Media.SIZE,
                MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.Media.IS_MUSIC,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.RELATIVE_PATH
        });

        tracks.sort(Comparator.comparing((Track track) -> track.title.toLowerCase(Locale.ROOT)));
        return tracks;
    }

    /**
     * An IllegalArgumentException or SQLiteException (a provider's unknown column) from the query or
     * from reading rows triggers one retry with the minimal projection. The list is cleared first
     * so that rows read before the failure are not added twice.
     */
    private void loadWithProjection(ContentResolver resolver, Uri collection, List<Track> tracks, String[] projection) {
        try (Cursor cursor = resolver.query(collection, projection, null, null, null)) {
            readCursor(collection, cursor, tracks);
        } catch (IllegalArgumentException | SQLiteException firstFailure) {
            // Some columns are unknown on this platform; retry with a smaller column set.
            tracks.clear();
            loadWithMinimalProjection(resolver, collection, tracks);
        }
    }

    /**
     * Leaves out ALBUM_ID, IS_MUSIC and RELATIVE_PATH, so readCursor gets index -1 for them. Then
     * nothing is filtered by IS_MUSIC, no album art URI is built, and the folder comes from DATA
     * alone. Exceptions here are not caught and reach the caller of loadMp3Tracks.
     */
    private void loadWithMinimalProjection(ContentResolver resolver, Uri collection, List<Track> tracks) {
        String[] projection = new String[]{
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.DISPLAY_NAME,
                MediaStore.Audio.Media.DATE_ADDED,
                MediaStore.Audio.Media.SIZE,
                MediaStore.Audio.Media.DATA
        };
        try (Cursor cursor = resolver.query(collection, projection, null, null, null)) {
            readCursor(collection, cursor, tracks);
        }
    }

    /**
     * Appends one Track per qualifying row; a null cursor or a missing _ID column adds nothing.
     * Column indexes are looked up once before the loop, and any of them may be -1, which the
     * getString and getLong helpers map to null or 0.
     */
    private void readCursor(Uri collection, Cursor cursor, List<Track> tracks) {
        if (cursor == null) {
            return;
        }

        int idColumn = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
        int titleColumn = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
        int artistColumn = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
        int albumColumn = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM);
        int durationColumn = cursor.getColumnIndex(MediaStore.Audio.Media.DURATION);
        int nameColumn = cursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME);
        int dateColumn = cursor.getColumnIndex(MediaStore.Audio.Media.DATE_ADDED);
        int sizeColumn = cursor.getColumnIndex(MediaStore.Audio.Media.SIZE);
        int albumIdColumn = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
        int isMusicColumn = cursor.getColumnIndex(MediaStore.Audio.Media.IS_MUSIC);
        int dataColumn = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
        int relativePathColumn = cursor.getColumnIndex(MediaStore.Audio.Media.RELATIVE_PATH);

        if (idColumn < 0) {
            return;
        }

        while (cursor.moveToNext()) {
            String displayName = getString(cursor, nameColumn);
            // The extension filter runs first; a row with no display name is dropped here.
            if (!isSupportedAudio(displayName)) {
                continue;
            }
            // IS_MUSIC is applied only when the column is present; a value of 0 means the row is
            // not flagged as music.
            if (isMusicColumn >= 0 && cursor.getInt(isMusicColumn) == 0) {
                continue;
            }
            long id = cursor.getLong(idColumn);
            // The playback URI is the collection URI with the row id appended, e.g. id 57 gives
            // ".../audio/media/57".
            Uri itemUri = ContentUris.withAppendedId(collection, id);
            tracks.add(new Track(
                    id,
                    itemUri.toString(),
                    valueOrFallback(getString(cursor, titleColumn), titleFromDisplayName(displayName)),
                    getString(cursor, artistColumn),
                    getString(cursor, albumColumn),
                    getLong(cursor, durationColumn),
                    displayName,
                    getLong(cursor, dateColumn),
                    getLong(cursor, sizeColumn),
                    albumArtUri(getLong(cursor, albumIdColumn)),
                    relativePathOf(getString(cursor, relativePathColumn), getString(cursor, dataColumn))
            ));
        }
    }

    private String albumArtUri(long albumId) {
        if (albumId <= 0) {
            return null;
        }
        return "content://media/external/audio/albumart/" + albumId;
    }

    /**
     * Case-insensitive suffix check, so "A.MP3" and "b.Midi" pass; null fails.
     */
    private boolean isSupportedAudio(String displayName) {
        if (displayName == null) {
            return false;
        }
        String lower = displayName.toLowerCase(Locale.ROOT);
        return lower.endsWith(".mp3")
                || lower.endsWith(".wav")
                || lower.endsWith(".mid")
                || lower.endsWith(".midi");
    }

    /**
     * Returns the folder relative to the storage root with forward slashes and a trailing slash,
     * or "" when unknown. A non-blank RELATIVE_PATH wins: " Music\Pop " becomes "Music/Pop/".
     * Otherwise the directory part of DATA is taken and a known storage prefix stripped, so
     * "/storage/emulated/0/Music/a.mp3" gives "Music/". A path with no listed prefix keeps its
     * full directory, e.g. "/mnt/media/x/a.mp3" gives "/mnt/media/x/".
     */
    private String relativePathOf(String relativePath, String data) {
        if (relativePath != null && !relativePath.trim().isEmpty()) {
            String value = relativePath.trim().replace('\\', '/');
            if (!value.endsWith("/")) {
                value += "/";
            }
            return value;
        }
        if (data == null || data.trim().isEmpty()) {
            return "";
        }
        String value = data.trim().replace('\\', '/');
        int slash = value.lastIndexOf('/');
        // Index -1 (no directory) or 0 (file directly under "/") leaves no usable folder, so
        // "a.mp3" and "/a.mp3" both give "".
        if (slash <= 0) {
            return "";
        }
        String dir = value.substring(0, slash + 1);
        String[] prefixes = new String[]{
                "/storage/emulated/0/",
                "/sdcard/",
                "/mnt/sdcard/"
        };
        for (String prefix : prefixes) {
            if (dir.startsWith(prefix)) {
                return dir.substring(prefix.length());
            }
        }
        return dir;
    }

    /**
     * Only .mp3 is removed, case-insensitively: "Song.MP3" gives "Song" and "Song.wav" is
     * unchanged. A blank name gives null, so valueOrFallback can return null.
     */
    private String titleFromDisplayName(String displayName) {
        if (displayName == null || displayName.trim().isEmpty()) {
            return null;
        }
        if (displayName.toLowerCase(Locale.ROOT).endsWith(".mp3")) {
            return displayName.substring(0, displayName.length() - 4);
        }
        return displayName;
    }

    /**
     * Whitespace-only values count as missing; a value that is kept is returned untrimmed.
     */
    private String valueOrFallback(String value, String fallback) {
        if (value == null || value.trim().isEmpty()) {
            return fallback;
        }
        return value;
    }

    /**
     * Index -1 means the column is absent from the cursor. Both that and an SQL NULL give null
     * here and 0 in getLong.
     */
    private String getString(Cursor cursor, int index) {
        return index >= 0 && !cursor.isNull(index) ? cursor.getString(index) : null;
    }

    private long getLong(Cursor cursor, int index) {
        return index >= 0 && !cursor.isNull(index) ? cursor.getLong(index) : 0;
    }
}
