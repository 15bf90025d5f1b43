/*
 * Loads track cover art into ImageViews and caches the results. applyTrackCover builds a key from
 * the track's cover identity, the preferred cover URI and a size bucket, stores it as the view's
 * tag, shows a cached bitmap or a placeholder, and then decodes either on the calling thread for
 * large sizes off the main thread or on a two-thread pool. Decoding tries MediaStore thumbnails,
 * embedded art and cover URIs in an order that depends on size, and remembers sources that failed
 * so they are skipped until clearCache. A background result is applied only if the view still
 * carries the same key.
 */
package com.example.tagmusicplayer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.util.Size;
import android.widget.ImageView;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class CoverLoader {
    public static final String DEFAULT_KEY = "res://default_cover";
    /**
     * Source URIs whose embedded picture was missing or unreadable; checked before each
     * embedded-art attempt.
     */
    private static final Set<String> NO_COVER_TRACKS = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Cover URIs that failed to decode; skipped in later lookups.
     */
    private static final Set<String> UNREADABLE_URIS = Collections.synchronizedSet(new HashSet<String>());
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
    /**
     * Two daemon threads and a queue of 48; when the queue is full the oldest queued request is
     * dropped, so the newest requests, such as rows just scrolled into view, are kept. A dropped
     * view load lets its view forget the key, so binding it again loads the cover.
     */
    private static final ThreadPoolExecutor LOADER = new ThreadPoolExecutor(
            2,
            2,
            20L,
            TimeUnit.SECONDS,
            new LinkedBlockingDeque<Runnable>(48),
            runnable -> {
                Thread thread = new Thread(runnable, "cover-loader");
                thread.setPriority(Thread.NORM_PRIORITY - 1);
                thread.setDaemon(true);
                return thread;
            },
            new ThreadPoolExecutor.DiscardOldestPolicy() {
                @Override
                public void rejectedExecution(Runnable runnable, ThreadPoolExecutor executor) {
                    Runnable oldest = executor.getQueue().peek();
                    if (oldest instanceof ViewLoad) ((ViewLoad) oldest).dropped();
                    super.rejectedExecution(runnable, executor);
                }
            }
    );
    private static final LruCache<String, Bitmap> BITMAP_CACHE;

    static {
        // One eighth of the maximum heap in kilobytes, at least 1024; sizeOf also counts in
        // kilobytes so both sides use the same unit.
        int cacheSizeKb = (int) (Runtime.getRuntime().maxMemory() / 1024L / 8L);
        BITMAP_CACHE = new LruCache<String, Bitmap>(Math.max(1024, cacheSizeKb)) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return Math.max(1, value.getByteCount() / 1024);
            }
        };
        // Lets idle threads exit after 20 seconds instead of staying alive.
        LOADER.allowCoreThreadTimeOut(true);
    }

    private CoverLoader() {}

    public static void applyTrackCover(ImageView imageView, Context context, Track track, TagStore tagStore, int targetSizePx) {
        applyTrackCover(imageView, context, track, tagStore, null, targetSizePx);
    }

    public static void applyTrackCover(ImageView imageView, Context context, Track track, TagStore tagStore, String preferredCoverUri, int targetSizePx) {
        if (imageView == null || context == null) return;
        int safeSize = Math.max(48, targetSizePx);
        String bindKey = bindKey(track, preferredCoverUri, safeSize);
        // The tag holds the key last bound, so rebinding the same track in the same bucket does
        // nothing; this also holds for a key whose load found no cover, since the placeholder
        // keeps that key.
        if (bindKey.equals(imageView.getTag())) return;

        // A cache hit must also pass isSharpEnough, because one key covers a whole size bucket.
        Bitmap cached = cachedBitmap(bindKey, safeSize);
        if (cached != null) {
            imageView.setImageBitmap(cached);
            imageView.setTag(bindKey);
            return;
        }

        // The placeholder and new tag are set before loading so a recycled view stops showing the
        // previous track and the background result can recognize its target.
        imageView.setImageResource(R.drawable.default_cover);
        imageView.setTag(bindKey);

        // Above 256 px the decode runs synchronously on a calling thread that is not the main
        // thread; the main thread hands every decode to the pool.
        if (safeSize > 256 && Looper.myLooper() != Looper.getMainLooper()) {
            Bitmap bitmap = decodeCover(context, track, tagStore, preferredCoverUri, safeSize);
            applyDecoded(imageView, bindKey, bitmap);
            return;
        }

        // The application context keeps the queued task from holding an Activity.
        enqueueLoad(imageView, context.getApplicationContext(), track, tagStore, preferredCoverUri, safeSize, bindKey);
    }

    /**
     * Decodes into the cache only; no view is updated.
     */
    public static void prefetchTrackCover(Context context, Track track, TagStore tagStore, String preferredCoverUri, int targetSizePx) {
        if (context == null || track == null) return;
        int safeSize = Math.max(48, targetSizePx);
        String bindKey = bindKey(track, preferredCoverUri, safeSize);
        if (cachedBitmap(bindKey, safeSize) != null) return;
        enqueueLoad(null, context.getApplicationContext(), track, tagStore, preferredCoverUri, safeSize, bindKey);
    }

    public static void applyDefault(ImageView imageView) {
        if (imageView == null) return;
        if (DEFAULT_KEY.equals(imageView.getTag())) return;
        imageView.setImageResource(R.drawable.default_cover);
        imageView.setTag(DEFAULT_KEY);
    }

    public static void clearCache() {
        BITMAP_CACHE.evictAll();
        NO_COVER_TRACKS.clear();
        UNREADABLE_URIS.clear();
    }

    private static Bitmap cachedBitmap(String bindKey, int safeSize) {
        Bitmap cached = BITMAP_CACHE.get(bindKey);
        if (cached == null || cached.isRecycled() || !isSharpEnough(cached, safeSize)) return null;
        return cached;
    }

    private static void enqueueLoad(ImageView imageView, Context appContext, Track track,
                                     TagStore tagStore, String preferredCoverUri, int safeSize, String bindKey) {
        // The weak reference lets a view discarded while the task waited be collected; it is null
        // for prefetches.
        WeakReference<ImageView> viewRef = imageView == null ? null : new WeakReference<>(imageView);
        Runnable load = () -> {
            Bitmap bitmap = decodeCover(appContext, track, tagStore, preferredCoverUri, safeSize);
            // Cached even if the view has moved on, so a later bind finds it.
            if (bitmap != null) BITMAP_CACHE.put(bindKey, bitmap);
            if (viewRef == null) return;
            MAIN_HANDLER.post(() -> {
                ImageView target = viewRef.get();
                // Drops the result when the view was rebound to another key during decoding, such
                // as a recycled list row.
                if (target == null || !bindKey.equals(target.getTag())) return;
                applyDecoded(target, bindKey, bitmap);
            });
        };
        LOADER.execute(viewRef == null ? load : new ViewLoad(load, viewRef, bindKey));
    }

    /** A queued load for a view, which the loader's policy tells when it drops it unrun. */
    private static final class ViewLoad implements Runnable {
        private final Runnable load;
        private final WeakReference<ImageView> viewRef;
        private final String bindKey;

        ViewLoad(Runnable load, WeakReference<ImageView> viewRef, String bindKey) {
            this.load = load;
            this.viewRef = viewRef;
            this.bindKey = bindKey;
        }

        @Override
        public void run() {
            load.run();
        }

        void dropped() {
            MAIN_HANDLER.post(() -> {
                ImageView target = viewRef.get();
                if (target != null && bindKey.equals(target.getTag())) target.setTag(null);
            });
        }
    }

    /**
     * A null result still sets the key as tag, so the same key is not reloaded until the view is
     * bound to something else.
     */
    private static void applyDecoded(ImageView imageView, String bindKey, Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            BITMAP_CACHE.put(bindKey, bitmap);
            imageView.setImageBitmap(bitmap);
            imageView.setTag(bindKey);
        } else {
            imageView.setImageResource(R.drawable.default_cover);
            imageView.setTag(bindKey);
        }
    }

    private static Bitmap decodeCover(Context context, Track track, TagStore tagStore,
                                      String preferredCoverUri, int safeSize) {
        // Up to 192 px uses the list path; larger sizes use the path that also reads embedded art
        // and the tag store's candidates.
        return safeSize <= 192
                ? loadListCoverBitmap(context, track, preferredCoverUri, safeSize)
                : loadTrackBitmap(context, track, tagStore, preferredCoverUri, safeSize);
    }

    /**
     * Order: the preferred URI, then the source's MediaStore thumbnail (API 29 and up), then the
     * track's album art URI; embedded art is never read here. Each failed URI is recorded in
     * UNREADABLE_URIS.
     */
    private static Bitmap loadListCoverBitmap(Context context, Track track, String preferredCoverUri, int targetSizePx) {
        if (preferredCoverUri != null && !preferredCoverUri.trim().isEmpty() && !UNREADABLE_URIS.contains(preferredCoverUri)) {
            Bitmap preferredBitmap = decodeUriBitmap(context, preferredCoverUri.trim(), targetSizePx);
            if (preferredBitmap != null) return preferredBitmap;
            UNREADABLE_URIS.add(preferredCoverUri.trim());
        }

        Track identityTrack = coverIdentity(track);
        String sourceUri = identityTrack == null ? null : identityTrack.sourceUri;
        if (sourceUri != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Bitmap thumbnail = loadMediaStoreThumbnail(context, sourceUri, targetSizePx);
            if (thumbnail != null) return thumbnail;
        }

        if (identityTrack != null && identityTrack.albumArtUri != null && !identityTrack.albumArtUri.trim().isEmpty()) {
            String coverUri = identityTrack.albumArtUri.trim();
            if (!UNREADABLE_URIS.contains(coverUri)) {
                Bitmap albumBitmap = decodeUriBitmap(context, coverUri, targetSizePx);
                if (albumBitmap != null) return albumBitmap;
                UNREADABLE_URIS.add(coverUri);
            }
        }

        return null;
    }

    /**
     * Example: a track with uri U, no preferred cover and size 150 yields "cover:U|192". Clips use
     * their source's identity, so a clip and its full track share a key.
     */
    private static String bindKey(Track track, String preferredCoverUri, int targetSizePx) {
        StringBuilder key = new StringBuilder("cover:");
        String identityUri = coverIdentityUri(track);
        if (identityUri != null) {
            key.append(identityUri);
        } else {
            key.append("none");
        }
        if (preferredCoverUri != null && !preferredCoverUri.isEmpty()) key.append('|').append(preferredCoverUri);
        key.append('|').append(sizeBucket(targetSizePx));
        return key.toString();
    }

    /**
     * Groups sizes so nearby requests share cache entries: 200 maps to 360 and 800 to 720.
     */
    private static int sizeBucket(int targetSizePx) {
        if (targetSizePx <= 96) return 96;
        if (targetSizePx <= 192) return 192;
        if (targetSizePx <= 360) return 360;
        return 720;
    }

    private static boolean isSharpEnough(Bitmap bitmap, int targetSizePx) {
        int shortSide = Math.min(bitmap.getWidth(), bitmap.getHeight());
        // The short side must reach three quarters of the target, minimum 48; e.g. a target of 360
        // accepts 270 px or more.
        int acceptable = Math.max(48, targetSizePx * 3 / 4);
        return shortSide >= acceptable;
    }

    private static String coverIdentityUri(Track track) {
        if (track == null) return null;
        // Virtual clips use their source file's URI so they get the same cover as the track they
        // come from.
        if (track.isVirtualClip() && track.sourceUri != null && !track.sourceUri.trim().isEmpty()) {
            return track.sourceUri.trim();
        }
        return track.uri;
    }

    /**
     * Returns the track itself unless it is a virtual clip whose trimmed source URI is non-empty
     * and differs from its uri; then it builds a new Track from the clip's fields with the source
     * URI passed in place of its own uri, so lookups read the whole source file.
     */
    private static Track coverIdentity(Track track) {
        if (track == null || !track.isVirtualClip()) return track;
        String sourceUri = track.sourceUri == null ? "" : track.sourceUri.trim();
        if (sourceUri.isEmpty() || sourceUri.equals(track.uri)) return track;
        return new Track(
                track.id,
                sourceUri,
                track.title,
                track.artist,
                track.album,
                track.durationMs,
                track.displayName,
                track.dateAddedSeconds,
                track.sizeBytes,
                track.albumArtUri,
                sourceUri,
                -1L,
                -1L,
                track.relativePath
        );
    }

    private static Bitmap loadTrackBitmap(Context context, Track track, TagStore tagStore,
                                          String preferredCoverUri, int targetSizePx) {
        // Lookup order: MediaStore thumbnail for clips, embedded art first when the tag store
        // ranks it highest, then the cover candidates, then embedded art as a last resort.
        Track identityTrack = coverIdentity(track);
        boolean clipped = track != null && track.isVirtualClip();
        String sourceUri = identityTrack == null ? null : identityTrack.sourceUri;

        if ((clipped || targetSizePx <= 192) && sourceUri != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Bitmap thumbnail = loadMediaStoreThumbnail(context, sourceUri, targetSizePx);
            if (thumbnail != null) return thumbnail;
        }

        if (tagStore != null && tagStore.isEmbeddedCoverHighestPriority()
                && sourceUri != null && !NO_COVER_TRACKS.contains(sourceUri)) {
            Bitmap embeddedBitmap = loadEmbeddedArt(context, sourceUri, targetSizePx);
            if (embeddedBitmap != null) return embeddedBitmap;
            // Recording the miss also keeps the last-resort embedded attempt below from repeating
            // it.
            NO_COVER_TRACKS.add(sourceUri);
        }

        if (tagStore != null) {
            // Candidate order comes from TagStore; without a tag store the preferred URI and then
            // the album art URI are tried.
            for (String coverUri : tagStore.resolveCoverCandidates(identityTrack, preferredCoverUri)) {
                if (coverUri == null || coverUri.trim().isEmpty() || UNREADABLE_URIS.contains(coverUri)) continue;
                Bitmap coverBitmap = decodeUriBitmap(context, coverUri, targetSizePx);
                if (coverBitmap != null) return coverBitmap;
                UNREADABLE_URIS.add(coverUri);
            }
        } else {
            for (String coverUri : coverCandidatesLegacy(identityTrack, preferredCoverUri)) {
                if (coverUri == null || coverUri.trim().isEmpty() || UNREADABLE_URIS.contains(coverUri)) continue;
                Bitmap coverBitmap = decodeUriBitmap(context, coverUri, targetSizePx);
                if (coverBitmap != null) return coverBitmap;
                UNREADABLE_URIS.add(coverUri);
            }
        }

        // Skipped when the source already failed, including earlier in this same call.
        if (sourceUri != null && !NO_COVER_TRACKS.contains(sourceUri)) {
            Bitmap embeddedBitmap = loadEmbeddedArt(context, sourceUri, targetSizePx);
            if (embeddedBitmap != null) return embeddedBitmap;
            NO_COVER_TRACKS.add(sourceUri);
        }
        return null;
    }

    private static List<String> coverCandidatesLegacy(Track track, String preferredCoverUri) {
        List<String> candidates = new ArrayList<>();
        if (preferredCoverUri != null && !preferredCoverUri.trim().isEmpty()) candidates.add(preferredCoverUri.trim());
        if (track != null && track.albumArtUri != null && !track.albumArtUri.trim().isEmpty()) {
            candidates.add(track.albumArtUri.trim());
        }
        return candidates;
    }

    private static Bitmap loadMediaStoreThumbnail(Context context, String trackUri, int targetSizePx) {
        try {
            Uri uri = Uri.parse(trackUri);
            // Any failure, such as no thumbnail for the URI, returns null so the caller moves to
            // its next source.
            return context.getContentResolver().loadThumbnail(uri, new Size(targetSizePx, targetSizePx), null);
        } catch (Exception ignored) {
            return null;
        }
    }

    private static Bitmap loadEmbeddedArt(Context context, String trackUri, int targetSizePx) {
        // Released in finally whatever happens, with release failures ignored.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, Uri.parse(trackUri));
            byte[] bytes = retriever.getEmbeddedPicture();
            if (bytes == null || bytes.length == 0) return null;
            return decodeByteArray(bytes, targetSizePx);
        } catch (Exception ignored) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    private static Bitmap decodeByteArray(byte[] bytes, int targetSizePx) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // The first pass reads only the dimensions, allocating no pixels, to choose a sample size.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = calculateInSampleSize(bounds.outWidth, bounds.outHeight, targetSizePx);
        // Small targets use RGB_565, two bytes per pixel and no alpha, instead of ARGB_8888's
        // four.
        options.inPreferredConfig = targetSizePx > 192 ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    }

    private static Bitmap decodeUriBitmap(Context context, String coverUri, int targetSizePx) {
        Uri uri;
        try {
            uri = Uri.parse(coverUri);
        } catch (RuntimeException ignored) {
            return null;
        }

        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // The stream is opened twice because the bounds pass consumes the first one.
        if (!decodeBounds(context, uri, bounds)) return null;
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = calculateInSampleSize(bounds.outWidth, bounds.outHeight, targetSizePx);
        options.inPreferredConfig = targetSizePx > 192 ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;

        try (InputStream inputStream = context.getContentResolver().openInputStream(uri)) {
            // A provider can return null instead of throwing.
            if (inputStream == null) return null;
            return BitmapFactory.decodeStream(inputStream, null, options);
        } catch (Exception ignored) {
            return null;
        }
    }

    private static boolean decodeBounds(Context context, Uri uri, BitmapFactory.Options bounds) {
        try (InputStream inputStream = context.getContentResolver().openInputStream(uri)) {
            if (inputStream == null) return false;
            BitmapFactory.decodeStream(inputStream, null, bounds);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    private static int calculateInSampleSize(int width, int height, int targetSizePx) {
        int sampleSize = 1;
        // Doubles the power-of-two sample until both sides fit within twice the target. Example:
        // 3000x3000 at target 360 has limit 720; 3000, 1500 and 750 exceed it, so the size is 8
        // and the bitmap is about 375 px, above the 270 that isSharpEnough needs.
        while ((width / sampleSize) > targetSizePx * 2 || (height / sampleSize) > targetSizePx * 2) {
            sampleSize *= 2;
        }
        return Math.max(1, sampleSize);
    }
}
