/*
 * Plays a queue of Track objects through one MediaPlayer at a time and reports every change to a
 * Listener. Sequential, repeat-one and weighted-shuffle orders are supported; shuffle keeps a
 * history (sessionOrder with cursor sessionPos), so previous and next walk through tracks already
 * chosen before a new weighted pick. A virtual clip plays only a window of a source file:
 * startCurrent prepares the source, startVirtualClip seeks to clipStartMs and waits for the seek
 * to settle, then clipEndMonitor advances at clipEndMs. Audio focus, active playback
 * configurations and active recordings are watched to pause on interruptions and resume
 * afterwards, unless lawless mode is on. The monitor, the API 26+ focus listener and the
 * configuration callbacks all run on clipHandler, which uses the main looper.
 */
package com.example.tagmusicplayer;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.AudioPlaybackConfiguration;
import android.media.AudioRecordingConfiguration;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class PlayerController {
    /**
     * Receives the current track (looked up at notify time) with whether it is now playing, a stop
     * notice after stop(), and error text before the stop that follows a failure.
     */
    public interface Listener {
        void onTrackChanged(Track track, boolean isPlaying);
        void onPlaybackStopped();
        void onPlayerError(String message);
    }

    /**
     * Supplies a shuffle weight per track URI; weightOf raises any result below 1 to 1.
     */
    public interface WeightLookup {
        int weightOf(String uri);
    }

    private final Context context;
    private final AudioManager audioManager;
    private final Listener listener;
    private final Random random = new Random();
    private final List<Track> playlist = new ArrayList<>();
    /**
     * Playlist indices in the order shuffle chose them; sessionPos is the cursor into it and is -1
     * when the history is empty.
     */
    private final List<Integer> sessionOrder = new ArrayList<>();
    private int sessionPos = -1;

    private MediaPlayer mediaPlayer;
    private WeightLookup weightLookup;
    private AudioFocusRequest audioFocusRequest;
    private PlaybackOrderMode orderMode = PlaybackOrderMode.SHUFFLE;
    /**
     * Index into playlist of the track loaded or to be loaded, or -1 when there is none.
     */
    private int currentIndex = -1;
    private boolean hasAudioFocus;
    /**
     * Together with ignoreTagWeights, makes every shuffle weight 1 (see usesUniformShuffle).
     */
    private boolean returnToPlain;
    private boolean ignoreTagWeights;
    private boolean showOverOtherApps = true;
    /**
     * When set, focus loss and playback or recording interruptions are ignored, and playback
     * starts even when focus is refused.
     */
    private boolean lawlessMode;
    /**
     * Set only by pauseForInterruption; every user pause, play or stop clears it, so automatic
     * resume follows only automatic pauses.
     */
    private boolean pausedByInterruption;
    private String queueTagKey;
    /**
     * SystemClock.uptimeMillis deadline before which focus loss and configuration changes are
     * treated as echoes of this player's own start.
     */
    private long suppressInterruptionUntilMs;
    /**
     * Baselines for the interruption detectors: a pause happens only when a live count rises above
     * these.
     */
    private int settledPlaybackCount;
    private int settledRecordingCount;
    /**
     * Clip state: seek settled and playback begun, position seen inside the window, and seek
     * retries used (capped at 8).
     */
    private boolean clipSeekReady;
    private boolean clipEnteredRange;
    private int clipSeekRetries;
    private AudioManager.AudioPlaybackCallback playbackCallback;
    private AudioManager.AudioRecordingCallback recordingCallback;
    private final Handler clipHandler = new Handler(Looper.getMainLooper());
    // Polls a virtual clip: keeps re-seeking until the clip range is reached, then skips on at its end.
    private final Runnable clipEndMonitor = new Runnable() {
        @Override
        public void run() {
            // The track is re-read on every run, so the loop ends by itself once the player is
            // released or the current track is no longer a clip.
            Track track = currentTrack();
            if (mediaPlayer == null || track == null || !track.isVirtualClip()) {
                return;
            }
            try {
                int pos = mediaPlayer.getCurrentPosition();
                long start = track.clipStartMs;
                long end = track.clipEndMs;
                // A position up to 400 ms before clipStartMs counts as inside, because a seek may
                // land slightly early; with clipStartMs 30000 anything from 29600 to clipEndMs - 1
                // qualifies.
                if (pos >= start - 400L && pos < end) {
                    clipEnteredRange = true;
                    clipSeekRetries = 0;
                }
                // Until beginClipPlayback has run and the position has been inside the window
                // once, the monitor only re-seeks when the position is outside it and polls again
                // in 80 ms; retryClipSeek shares the 8-retry limit with onClipSeekSettled.
                if (!clipSeekReady || !clipEnteredRange) {
                    if (pos < start - 400L || pos >= end) {
                        retryClipSeek(track);
                    }
                    clipHandler.postDelayed(this, 80L);
                    return;
                }
                // Advancing is checked only while playing, so a clip paused near its end is not
                // skipped; next() picks the following track according to the order mode.
                if (mediaPlayer.isPlaying() && pos >= end - 25L) {
                    next();
                    return;
                }
            } catch (IllegalStateException ignored) {
                return;
            }
            clipHandler.postDelayed(this, 80L);
        }
    };
    private final AudioManager.OnAudioFocusChangeListener focusChangeListener = this::onAudioFocusChange;

    /**
     * Stores the application context rather than the given one, so the controller does not keep an
     * Activity alive. The interruption callbacks are registered at once, so release() must be
     * called to unregister them.
     */
    public PlayerController(Context context, Listener listener) {
        this.context = context.getApplicationContext();
        this.audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        this.listener = listener;
        registerAudioInterruptionCallbacks();
    }

    public void setWeightLookup(WeightLookup weightLookup) {
        this.weightLookup = weightLookup;
    }

    public void setShowOverOtherApps(boolean showOverOtherApps) {
        this.showOverOtherApps = showOverOtherApps;
    }

    public boolean isShowOverOtherApps() {
        return showOverOtherApps;
    }

    public void setLawlessMode(boolean lawlessMode) {
        this.lawlessMode = lawlessMode;
    }

    public boolean isLawlessMode() {
        return lawlessMode;
    }

    public void setReturnToPlain(boolean returnToPlain) {
        this.returnToPlain = returnToPlain;
    }

    public void setIgnoreTagWeights(boolean ignoreTagWeights) {
        this.ignoreTagWeights = ignoreTagWeights;
    }

    public void setQueueTagKey(String queueTagKey) {
        this.queueTagKey = queueTagKey;
    }

    /**
     * False for a null tag; otherwise compares the tag's key with the key last given to
     * setQueueTagKey.
     */
    public boolean isQueueFromTag(Tag tag) {
        return tag != null && tag.key().equals(queueTagKey);
    }

    public boolean usesUniformShuffle() {
        return returnToPlain || ignoreTagWeights;
    }

    /**
     * A null list counts as empty. The playlist is always replaced, so fresh Track objects are
     * picked up. When every slot matches (same URI and clip bounds, in the same order), the index
     * and shuffle history are kept. Otherwise the history is cleared and the current track is
     * looked up again: if it moved from index 3 to 1, currentIndex becomes 1 and playback goes on;
     * if it is gone, playback stops and the index falls back to 0.
     */
    public void setQueue(List<Track> tracks) {
        if (tracks == null) {
            tracks = new ArrayList<>();
        }
        boolean sameQueue = samePlaylist(tracks);
        // Read before the list is cleared, since currentTrack looks into playlist.
        Track current = currentTrack();
        playlist.clear();
        playlist.addAll(tracks);
        if (sameQueue) {
            return;
        }
        sessionOrder.clear();
        sessionPos = -1;
        if (current == null) {
            currentIndex = playlist.isEmpty() ? -1 : 0;
            return;
        }
        currentIndex = indexOfTrack(current);
        if (currentIndex < 0) {
            stop();
            currentIndex = playlist.isEmpty() ? -1 : 0;
        }
    }

    /**
     * Switching to shuffle restarts the history at the current track, so previous cannot jump into
     * a history from an earlier shuffle session.
     */
    public void setOrderMode(PlaybackOrderMode orderMode) {
        this.orderMode = orderMode;
        if (currentIndex < 0 && !playlist.isEmpty()) {
            currentIndex = 0;
        }
        if (orderMode == PlaybackOrderMode.SHUFFLE && currentIndex >= 0) {
            resetSessionTo(currentIndex);
        }
    }

    public PlaybackOrderMode getOrderMode() {
        return orderMode;
    }

    /**
     * Out-of-range indices are ignored. The index is recorded in the shuffle history in every
     * mode, and this drops any forward history after the cursor.
     */
    public void playAt(int index) {
        if (index < 0 || index >= playlist.size()) {
            return;
        }
        rememberSessionIndex(index);
        currentIndex = index;
        startCurrent();
    }

    /**
     * Pauses a playing player, resumes a paused one, or, with no player, builds one for the
     * current track (picking one first if there is none).
     */
    public void togglePlayPause() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            pausedByInterruption = false;
            mediaPlayer.pause();
            clipHandler.removeCallbacks(clipEndMonitor);
            notifyTrackChanged(false);
        } else if (mediaPlayer != null) {
            // Focus was refused outside lawless mode, so the player stays paused and no notice is
            // sent.
            if (!ensureAudioFocus()) {
                return;
            }
            pausedByInterruption = false;
            mediaPlayer.start();
            noteSelfStarted();
            Track cur = currentTrack();
            // Pausing removed the clip monitor, so it is started again; removing first keeps only
            // one polling loop alive.
            if (cur != null && cur.isVirtualClip()) {
                clipHandler.removeCallbacks(clipEndMonitor);
                clipHandler.post(clipEndMonitor);
            }
            notifyTrackChanged(true);
        } else {
            if (playlist.isEmpty()) {
                return;
            }
            if (currentIndex < 0 || currentIndex >= playlist.size()) {
                // exclude -1 leaves every track a candidate; in other modes playback starts from
                // the first track.
                currentIndex = orderMode == PlaybackOrderMode.SHUFFLE ? pickWeightedIndex(-1) : 0;
                if (currentIndex >= 0) {
                    resetSessionTo(currentIndex);
                }
            }
            if (currentIndex >= 0) {
                startCurrent();
            }
        }
    }

    public void next() {
        if (playlist.isEmpty()) {
            stop();
            return;
        }
        // Repeat-one restarts the same track, and since completion calls next(), a finished track
        // loops.
        if (orderMode == PlaybackOrderMode.REPEAT_ONE) {
            if (currentIndex < 0) {
                currentIndex = 0;
            }
            startCurrent();
            return;
        }
        if (orderMode == PlaybackOrderMode.SHUFFLE) {
            playSessionNext();
            return;
        }
        // Sequential order stops after the last track instead of wrapping.
        if (currentIndex + 1 < playlist.size()) {
            currentIndex++;
            startCurrent();
        } else {
            stop();
        }
    }

    /**
     * In shuffle this walks back through the history; otherwise it steps back one index, and at
     * index 0 it restarts the first track.
     */
    public void previous() {
        if (playlist.isEmpty()) {
            return;
        }
        if (orderMode == PlaybackOrderMode.SHUFFLE) {
            playSessionPrevious();
            return;
        }
        if (currentIndex < 0) {
            return;
        }
        currentIndex = Math.max(0, currentIndex - 1);
        startCurrent();
    }

    public Track currentTrack() {
        return currentIndex >= 0 && currentIndex < playlist.size() ? playlist.get(currentIndex) : null;
    }

    /**
     * Removes only the first track with this URI. History entries for the removed index are
     * dropped and higher ones shift down; looping backwards keeps removals from shifting unvisited
     * entries. Example: history [4,2,7] at cursor 2, remove index 2: 7 becomes 6, the 2 is dropped
     * and the cursor moves to 1, 4 becomes 3, giving [3,6] with the cursor still on the same
     * track.
     */
    public void removeByUri(String uri) {
        if (uri == null) {
            return;
        }
        int removedIndex = -1;
        for (int i = 0; i < playlist.size(); i++) {
            Track track = playlist.get(i);
            if (track != null && uri.equals(track.uri)) {
                removedIndex = i;
                break;
            }
        }
        if (removedIndex < 0) {
            return;
        }
        boolean wasCurrent = currentIndex == removedIndex;
        // Taken before the list changes, to decide whether the replacement track should start
        // playing.
        boolean wasPlaying = wasCurrent && isPlaying();
        playlist.remove(removedIndex);
        for (int i = sessionOrder.size() - 1; i >= 0; i--) {
            int index = sessionOrder.get(i);
            if (index == removedIndex) {
                sessionOrder.remove(i);
                if (sessionPos >= i) {
                    sessionPos--;
                }
            } else if (index > removedIndex) {
                sessionOrder.set(i, index - 1);
            }
        }
        if (currentIndex > removedIndex) {
            currentIndex--;
        } else if (currentIndex == removedIndex) {
            // The following track slides into the same index; if the removed track was last, the
            // index wraps to 0. Playback restarts only if the removed track was playing.
            if (playlist.isEmpty()) {
                currentIndex = -1;
                stop();
                return;
            }
            if (currentIndex >= playlist.size()) {
                currentIndex = 0;
            }
            if (wasPlaying) {
                startCurrent();
            } else {
                // The removed track's player goes, so play builds one for the track now current.
                releasePlayer();
                notifyTrackChanged(false);
            }
        }
    }

    /**
     * Replaces every slot whose URI matches, duplicates included, without touching the player or
     * the history, since positions do not change.
     */
    public void replaceTrackByUri(Track updated) {
        if (updated == null || updated.uri == null) {
            return;
        }
        for (int i = 0; i < playlist.size(); i++) {
            Track track = playlist.get(i);
            if (track != null && updated.uri.equals(track.uri)) {
                playlist.set(i, updated);
            }
        }
    }

    /**
     * A copy, so callers cannot change the queue behind the controller.
     */
    public List<Track> getPlaylist() {
        return new ArrayList<>(playlist);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    /**
     * For a clip the position is relative to clipStartMs and never negative: a raw 29600 with
     * clipStartMs 30000 reports 0.
     */
    public int currentPositionMs() {
        if (mediaPlayer == null) {
            return 0;
        }
        try {
            int pos = mediaPlayer.getCurrentPosition();
            Track track = currentTrack();
            if (track != null && track.isVirtualClip()) {
                return (int) Math.max(0, pos - track.clipStartMs);
            }
            return pos;
        } catch (IllegalStateException ignored) {
            return 0;
        }
    }

    /**
     * A clip reports its own durationMs, not the player's, which covers the whole source; the long
     * is clamped to int range.
     */
    public int durationMs() {
        Track track = currentTrack();
        if (track != null && track.isVirtualClip()) {
            return (int) Math.min(Integer.MAX_VALUE, track.durationMs);
        }
        if (mediaPlayer == null) {
            return track != null ? (int) Math.min(Integer.MAX_VALUE, track.durationMs) : 0;
        }
        try {
            return mediaPlayer.getDuration();
        } catch (IllegalStateException ignored) {
            return 0;
        }
    }

    /**
     * For a clip the target is an offset from clipStartMs, capped at clipEndMs - 1; with a window
     * of 30000 to 60000, seekTo(45000) becomes min(59999, 75000) = 59999. Negative targets become
     * 0.
     */
    public void seekTo(int positionMs) {
        if (mediaPlayer == null) {
            return;
        }
        try {
            Track track = currentTrack();
            long target = Math.max(0, positionMs);
            if (track != null && track.isVirtualClip()) {
                target = Math.min(track.clipEndMs - 1, track.clipStartMs + target);
            }
            mediaPlayer.seekTo((int) Math.min(Integer.MAX_VALUE, target));
        } catch (IllegalStateException ignored) {
        }
    }

    /**
     * A user pause, so the flag is cleared and no interruption logic will resume it.
     */
    public void pause() {
        pausedByInterruption = false;
        pausePlayer();
    }

    /**
     * Releases the player and focus and notifies the listener; currentIndex is kept, so
     * togglePlayPause starts the same track again.
     */
    public void stop() {
        pausedByInterruption = false;
        releasePlayer();
        abandonAudioFocus();
        listener.onPlaybackStopped();
    }

    /**
     * Final teardown: unregisters the callbacks and frees the player and focus without notifying
     * the listener.
     */
    public void release() {
        unregisterAudioInterruptionCallbacks();
        pausedByInterruption = false;
        releasePlayer();
        abandonAudioFocus();
    }

    /**
     * Replays forward history while the cursor is before its end; only at the end is a new
     * weighted pick made, excluding the current track, and appended.
     */
    private void playSessionNext() {
        if (sessionPos >= 0 && sessionPos < sessionOrder.size() - 1) {
            sessionPos++;
            currentIndex = sessionOrder.get(sessionPos);
            startCurrent();
            return;
        }
        int next = pickWeightedIndex(currentIndex);
        if (next < 0) {
            stop();
            return;
        }
        rememberSessionIndex(next);
        currentIndex = next;
        startCurrent();
    }

    /**
     * At the start of the history the current track restarts; an empty history is first seeded
     * with it.
     */
    private void playSessionPrevious() {
        if (sessionPos > 0) {
            sessionPos--;
            currentIndex = sessionOrder.get(sessionPos);
            startCurrent();
            return;
        }
        if (currentIndex >= 0 && currentIndex < playlist.size()) {
            if (sessionOrder.isEmpty()) {
                resetSessionTo(currentIndex);
            }
            startCurrent();
        }
    }

    private void resetSessionTo(int index) {
        sessionOrder.clear();
        sessionOrder.add(index);
        sessionPos = 0;
    }

    /**
     * Recording the entry already under the cursor does nothing. Otherwise entries after the
     * cursor are dropped before appending: history [1,5,3] at cursor 0 plus index 8 gives [1,8]
     * with the cursor at 1.
     */
    private void rememberSessionIndex(int index) {
        if (sessionOrder.isEmpty() || sessionPos < 0) {
            resetSessionTo(index);
            return;
        }
        if (sessionPos < sessionOrder.size() && sessionOrder.get(sessionPos) == index) {
            return;
        }
        if (sessionPos < sessionOrder.size() - 1) {
            sessionOrder.subList(sessionPos + 1, sessionOrder.size()).clear();
        }
        sessionOrder.add(index);
        sessionPos = sessionOrder.size() - 1;
    }

    /**
     * Compares slot by slot, so the same tracks in a new order count as a different playlist.
     */
    private boolean samePlaylist(List<Track> tracks) {
        if (tracks.size() != playlist.size()) {
            return false;
        }
        for (int i = 0; i < playlist.size(); i++) {
            if (!sameTrackSlot(playlist.get(i), tracks.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Two tracks fill the same slot when their URI and clip bounds match; title and other fields
     * are ignored, so edited metadata does not reset the queue.
     */
    private boolean sameTrackSlot(Track left, Track right) {
        if (left == right) {
            return true;
        }
        if (left == null || right == null) {
            return false;
        }
        return left.uri.equals(right.uri)
                && left.clipStartMs == right.clipStartMs
                && left.clipEndMs == right.clipEndMs;
    }

    private int indexOfTrack(Track target) {
        if (target == null) {
            return -1;
        }
        for (int i = 0; i < playlist.size(); i++) {
            if (sameTrackSlot(playlist.get(i), target)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Every track except exclude is a candidate, though a single-track playlist keeps its only
     * track. A uniform roll in [0, total) is matched against running weight sums: weights 100 and
     * 300 give total 400, rolls 0 to 99 pick the first and 100 to 399 the second, a 25% / 75%
     * split.
     */
    private int pickWeightedIndex(int exclude) {
        List<Integer> candidates = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) {
            if (i != exclude || playlist.size() <= 1) {
                candidates.add(i);
            }
        }
        if (candidates.isEmpty()) {
            return -1;
        }
        long total = 0;
        for (int index : candidates) {
            total += weightOf(playlist.get(index));
        }
        if (total <= 0) {
            return candidates.get(0);
        }
        long roll = (long) (random.nextDouble() * total);
        long sum = 0;
        for (int index : candidates) {
            sum += weightOf(playlist.get(index));
            if (roll < sum) {
                return index;
            }
        }
        return candidates.get(candidates.size() - 1);
    }

    /**
     * Uniform mode gives every track 1; with no lookup or a null track the weight is 100.
     */
    private int weightOf(Track track) {
        if (usesUniformShuffle()) {
            return 1;
        }
        if (weightLookup == null || track == null) {
            return 100;
        }
        return Math.max(1, weightLookup.weightOf(track.uri));
    }

    /**
     * Always builds a fresh MediaPlayer and releases the old one first. If focus is refused, the
     * player is released and the listener told nothing is playing, but currentIndex stays.
     * prepare() runs synchronously on the calling thread, and any failure while setting the source
     * or preparing is reported and stops playback.
     */
    private void startCurrent() {
        Track track = currentTrack();
        if (track == null) {
            stop();
            return;
        }
        if (!ensureAudioFocus()) {
            releasePlayer();
            notifyTrackChanged(false);
            return;
        }
        pausedByInterruption = false;
        releasePlayer();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .build());
        // Completion goes through next(), so the order mode decides what plays after a track ends.
        mediaPlayer.setOnCompletionListener(player -> next());
        mediaPlayer.setOnErrorListener((player, what, extra) -> {
            listener.onPlayerError("播放失败: " + track.title);
            stop();
            return true;
        });
        try {
            setPlayerDataSource(track);
            mediaPlayer.prepare();
            // Clips do not start here; startVirtualClip starts them once the seek to the window
            // has settled.
            if (track.isVirtualClip()) {
                startVirtualClip(track);
            } else {
                mediaPlayer.start();
                noteSelfStarted();
                notifyTrackChanged(true);
            }
        } catch (IOException | RuntimeException e) {
            listener.onPlayerError("无法播放: " + track.title);
            stop();
        }
    }

    /**
     * The listener first hears "not playing" while the seek runs. The seek-complete callback is
     * ignored unless it comes from the current player. If no callback has settled the seek after
     * 400 ms, and the same track slot is still current, the seek is treated as settled anyway. The
     * monitor starts at once so it can re-seek in the meantime.
     */
    private void startVirtualClip(Track track) {
        clipSeekReady = false;
        clipEnteredRange = false;
        clipSeekRetries = 0;
        notifyTrackChanged(false);
        mediaPlayer.setOnSeekCompleteListener(player -> {
            if (mediaPlayer != player) {
                return;
            }
            onClipSeekSettled(track);
        });
        seekToClipStart(track);
        clipHandler.postDelayed(() -> {
            if (mediaPlayer == null || clipSeekReady) {
                return;
            }
            Track cur = currentTrack();
            if (cur != null && sameTrackSlot(cur, track)) {
                onClipSeekSettled(track);
            }
        }, 400L);
        clipHandler.post(clipEndMonitor);
    }

    /**
     * Inside the window (with the same 400 ms tolerance), playback begins. Otherwise the seek is
     * retried and checked again after 120 ms, up to 8 retries in all; after that playback begins
     * wherever the player stands. A state error is reported as a failure and stops playback.
     */
    private void onClipSeekSettled(Track track) {
        if (mediaPlayer == null || track == null) {
            return;
        }
        try {
            int pos = mediaPlayer.getCurrentPosition();
            if (pos >= track.clipStartMs - 400L && pos < track.clipEndMs) {
                clipEnteredRange = true;
                beginClipPlayback();
                return;
            }
            if (clipSeekRetries < 8) {
                retryClipSeek(track);
                clipHandler.postDelayed(() -> {
                    if (mediaPlayer == null || clipEnteredRange) {
                        return;
                    }
                    Track cur = currentTrack();
                    if (cur != null && sameTrackSlot(cur, track)) {
                        onClipSeekSettled(track);
                    }
                }, 120L);
                return;
            }
            beginClipPlayback();
        } catch (IllegalStateException ignored) {
            listener.onPlayerError("无法播放: " + track.title);
            stop();
        }
    }

    /**
     * Marks the seek settled so the monitor starts watching for the clip end; start() is skipped
     * if the player is already running, and the monitor is restarted so only one loop exists.
     */
    private void beginClipPlayback() {
        if (mediaPlayer == null) {
            return;
        }
        clipSeekReady = true;
        if (!mediaPlayer.isPlaying()) {
            mediaPlayer.start();
        }
        noteSelfStarted();
        notifyTrackChanged(true);
        clipHandler.removeCallbacks(clipEndMonitor);
        clipHandler.post(clipEndMonitor);
    }

    /**
     * Each call uses one of the 8 retries shared by the monitor and onClipSeekSettled.
     */
    private void retryClipSeek(Track track) {
        if (mediaPlayer == null || track == null || clipSeekRetries >= 8) {
            return;
        }
        clipSeekRetries++;
        seekToClipStart(track);
    }

    /**
     * clipStartMs is clamped to 0 through Integer.MAX_VALUE. On API 26+ SEEK_CLOSEST seeks to the
     * exact position rather than a sync frame; a rejected seek is ignored and left to the retry
     * logic.
     */
    private void seekToClipStart(Track track) {
        if (mediaPlayer == null || track == null) {
            return;
        }
        int startMs = (int) Math.min(Integer.MAX_VALUE, Math.max(0, track.clipStartMs));
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mediaPlayer.seekTo(startMs, MediaPlayer.SEEK_CLOSEST);
            } else {
                mediaPlayer.seekTo(startMs);
            }
        } catch (IllegalStateException ignored) {
        }
    }

    /**
     * Clips play from sourceUri, other tracks from uri. A parse failure or a leftover virtualclip
     * scheme becomes an IOException, so startCurrent reports it like any other failure. If
     * setDataSource(context, uri) fails, the content resolver is tried, passing offset and length
     * when the declared length is known.
     */
    private void setPlayerDataSource(Track track) throws IOException {
        String raw = playbackUri(track);
        Uri uri;
        try {
            uri = Uri.parse(raw);
        } catch (RuntimeException exception) {
            throw new IOException("原曲地址无效", exception);
        }
        if (uri == null || "virtualclip".equalsIgnoreCase(uri.getScheme())) {
            throw new IOException("高潮片段缺少原曲文件");
        }
        try {
            mediaPlayer.setDataSource(context, uri);
            return;
        } catch (IOException | SecurityException | IllegalArgumentException
                 | IllegalStateException ignored) {
        }
        AssetFileDescriptor descriptor = null;
        try {
            descriptor = context.getContentResolver().openAssetFileDescriptor(uri, "r");
            if (descriptor == null) {
                throw new IOException("无法打开原曲文件");
            }
            if (descriptor.getDeclaredLength() < 0) {
                mediaPlayer.setDataSource(descriptor.getFileDescriptor());
            } else {
                mediaPlayer.setDataSource(
                        descriptor.getFileDescriptor(),
                        descriptor.getStartOffset(),
                        descriptor.getDeclaredLength());
            }
        } finally {
            // The descriptor is closed whether or not setDataSource succeeded.
            if (descriptor != null) {
                try {
                    descriptor.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * A null track or URI gives an empty string; surrounding whitespace is trimmed.
     */
    private static String playbackUri(Track track) {
        if (track == null) {
            return "";
        }
        return track.isVirtualClip()
                ? (track.sourceUri != null ? track.sourceUri.trim() : "")
                : (track.uri != null ? track.uri.trim() : "");
    }

    /**
     * In lawless mode only a regained focus is recorded. Any loss, ducking included, pauses
     * playback unless it falls in the window after this player's own start; regained focus resumes
     * only a player paused by an interruption.
     */
    private void onAudioFocusChange(int focusChange) {
        if (lawlessMode) {
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                hasAudioFocus = true;
            }
            return;
        }
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if (SystemClock.uptimeMillis() < suppressInterruptionUntilMs) {
                    return;
                }
                hasAudioFocus = false;
                pauseForInterruption();
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                hasAudioFocus = true;
                resumeAfterInterruption();
                break;
            default:
                break;
        }
    }

    /**
     * Playback callbacks need API 26 and recording callbacks API 24; both run on clipHandler. The
     * current counts become the first baselines.
     */
    private void registerAudioInterruptionCallbacks() {
        if (audioManager == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            playbackCallback = new AudioManager.AudioPlaybackCallback() {
                @Override
                public void onPlaybackConfigChanged(List<AudioPlaybackConfiguration> configs) {
                    onPlaybackConfigsChanged();
                }
            };
            audioManager.registerAudioPlaybackCallback(playbackCallback, clipHandler);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            recordingCallback = new AudioManager.AudioRecordingCallback() {
                @Override
                public void onRecordingConfigChanged(List<AudioRecordingConfiguration> configs) {
                    onRecordingConfigsChanged();
                }
            };
            audioManager.registerAudioRecordingCallback(recordingCallback, clipHandler);
        }
        settledPlaybackCount = occupyingPlaybackCount();
        settledRecordingCount = userRecordingCount();
    }

    private void unregisterAudioInterruptionCallbacks() {
        if (audioManager == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && playbackCallback != null) {
            audioManager.unregisterAudioPlaybackCallback(playbackCallback);
            playbackCallback = null;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && recordingCallback != null) {
            audioManager.unregisterAudioRecordingCallback(recordingCallback);
            recordingCallback = null;
        }
    }

    /**
     * Opens an 800 ms suppression window and takes new baselines, then takes them again after 800
     * ms if still playing. This player's own media usage is counted too, so its appearance is
     * absorbed: with one other media player, the baseline becomes 2 and only a third pauses
     * playback.
     */
    private void noteSelfStarted() {
        suppressInterruptionUntilMs = SystemClock.uptimeMillis() + 800L;
        settledPlaybackCount = occupyingPlaybackCount();
        settledRecordingCount = userRecordingCount();
        clipHandler.postDelayed(() -> {
            if (isPlaying()) {
                settledPlaybackCount = occupyingPlaybackCount();
                settledRecordingCount = userRecordingCount();
            }
        }, 800L);
    }

    /**
     * Only a rise above the baseline while playing pauses; the baseline is updated on every call,
     * so falling counts never resume playback from here.
     */
    private void onPlaybackConfigsChanged() {
        if (lawlessMode) {
            return;
        }
        int count = occupyingPlaybackCount();
        if (SystemClock.uptimeMillis() < suppressInterruptionUntilMs) {
            settledPlaybackCount = count;
            return;
        }
        if (!isPlaying()) {
            settledPlaybackCount = count;
            return;
        }
        if (count > settledPlaybackCount) {
            pauseForInterruption();
        }
        settledPlaybackCount = count;
    }

    /**
     * A new user recording while playing pauses playback. When recordings drop from some to none
     * after an interruption pause (baseline 1, now 0), playback resumes.
     */
    private void onRecordingConfigsChanged() {
        if (lawlessMode) {
            return;
        }
        int recording = userRecordingCount();
        if (SystemClock.uptimeMillis() < suppressInterruptionUntilMs) {
            settledRecordingCount = recording;
            return;
        }
        if (isPlaying() && recording > settledRecordingCount) {
            pauseForInterruption();
            settledRecordingCount = recording;
            return;
        }
        int previousRecording = settledRecordingCount;
        settledRecordingCount = recording;
        if (pausedByInterruption && previousRecording > 0 && recording <= 0) {
            resumeAfterInterruption();
        }
    }

    /**
     * The flag is set only if the player was actually playing, so a player the user paused is
     * never resumed automatically.
     */
    private void pauseForInterruption() {
        if (lawlessMode || mediaPlayer == null) {
            return;
        }
        try {
            if (!mediaPlayer.isPlaying()) {
                return;
            }
        } catch (IllegalStateException ignored) {
            return;
        }
        pausedByInterruption = true;
        pausePlayer();
    }

    /**
     * Stays paused while any user recording is active or focus is refused; the flag is cleared
     * only after start() succeeds.
     */
    private void resumeAfterInterruption() {
        if (!pausedByInterruption || mediaPlayer == null) {
            return;
        }
        if (userRecordingCount() > 0) {
            return;
        }
        if (ensureAudioFocus()) {
            try {
                mediaPlayer.start();
            } catch (IllegalStateException ignored) {
                return;
            }
            pausedByInterruption = false;
            noteSelfStarted();
            Track cur = currentTrack();
            if (cur != null && cur.isVirtualClip()) {
                clipHandler.removeCallbacks(clipEndMonitor);
                clipHandler.post(clipEndMonitor);
            }
            notifyTrackChanged(true);
        }
    }

    /**
     * Even when the player was already paused, the monitor is removed and the listener told; a
     * state error returns before either.
     */
    private void pausePlayer() {
        if (mediaPlayer == null) {
            return;
        }
        try {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
        } catch (IllegalStateException ignored) {
            return;
        }
        clipHandler.removeCallbacks(clipEndMonitor);
        notifyTrackChanged(false);
    }

    /**
     * Counts active players with media, game, voice-call, call-signalling or assistant usage, this
     * app's own included; 0 below API 26.
     */
    private int occupyingPlaybackCount() {
        if (audioManager == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return 0;
        }
        List<AudioPlaybackConfiguration> configs = audioManager.getActivePlaybackConfigurations();
        if (configs == null) {
            return 0;
        }
        int count = 0;
        for (AudioPlaybackConfiguration config : configs) {
            if (config == null) {
                continue;
            }
            AudioAttributes attributes = config.getAudioAttributes();
            if (attributes != null && isOccupyingUsage(attributes.getUsage())) {
                count++;
            }
        }
        return count;
    }

    /**
     * Counts active recordings from mic, camcorder, voice-call, unprocessed or performance
     * sources; 0 below API 24.
     */
    private int userRecordingCount() {
        if (audioManager == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return 0;
        }
        List<AudioRecordingConfiguration> configs = audioManager.getActiveRecordingConfigurations();
        if (configs == null) {
            return 0;
        }
        int count = 0;
        for (AudioRecordingConfiguration config : configs) {
            if (config != null && isUserRecordingSource(config.getClientAudioSource())) {
                count++;
            }
        }
        return count;
    }

    private static boolean isOccupyingUsage(int usage) {
        return usage == AudioAttributes.USAGE_MEDIA
                || usage == AudioAttributes.USAGE_GAME
                || usage == AudioAttributes.USAGE_VOICE_COMMUNICATION
                || usage == AudioAttributes.USAGE_VOICE_COMMUNICATION_SIGNALLING
                || usage == AudioAttributes.USAGE_ASSISTANT;
    }

    private static boolean isUserRecordingSource(int source) {
        return source == MediaRecorder.AudioSource.MIC
                || source == MediaRecorder.AudioSource.CAMCORDER
                || source == MediaRecorder.AudioSource.VOICE_COMMUNICATION
                || source == MediaRecorder.AudioSource.UNPROCESSED
                || source == MediaRecorder.AudioSource.VOICE_PERFORMANCE;
    }

    /**
     * Focus held from an earlier grant is reused without a new request. On API 26+ the request is
     * stored so abandonAudioFocus can release it. hasAudioFocus records only a real grant, while
     * lawless mode reports success even after a refusal.
     */
    private boolean ensureAudioFocus() {
        if (audioManager == null) {
            return true;
        }
        if (hasAudioFocus) {
            return true;
        }
        AudioAttributes attributes = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .build();
        int result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(attributes)
                    .setOnAudioFocusChangeListener(focusChangeListener, clipHandler)
                    .setWillPauseWhenDucked(true)
                    .build();
            result = audioManager.requestAudioFocus(audioFocusRequest);
        } else {
            result = audioManager.requestAudioFocus(
                    focusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }
        hasAudioFocus = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        return hasAudioFocus || lawlessMode;
    }

    /**
     * Released through the same API the request used even when a transient loss cleared the flag,
     * since the request then still stands in the system's focus stack.
     */
    private void abandonAudioFocus() {
        if (audioManager == null) {
            hasAudioFocus = false;
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && audioFocusRequest != null) {
            audioManager.abandonAudioFocusRequest(audioFocusRequest);
        } else {
            audioManager.abandonAudioFocus(focusChangeListener);
        }
        hasAudioFocus = false;
    }

    private void notifyTrackChanged(boolean playing) {
        listener.onTrackChanged(currentTrack(), playing);
    }

    /**
     * Removes the monitor and resets clip state, detaches the seek listener, then frees the player
     * and sets the field to null, which the other methods treat as "no player". Neither focus nor
     * the listener is touched here.
     */
    private void releasePlayer() {
        clipHandler.removeCallbacks(clipEndMonitor);
        clipSeekReady = false;
        clipEnteredRange = false;
        clipSeekRetries = 0;
        if (mediaPlayer != null) {
            mediaPlayer.setOnSeekCompleteListener(null);
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
