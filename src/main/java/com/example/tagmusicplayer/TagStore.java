/*
 * Keeps a music library's per-track tags, the shared tag library, attribute order, tag covers,
 * track weights, exclusion rules, virtual clips and time-window tags, all persisted as JSON
 * strings or plain values in one private SharedPreferences file. The constructor loads every
 * stored section into in-memory collections, then adds the built-in "recent" tag and the favorites
 * attribute with its system time tag. Each mutator changes the collections and then writes only
 * the sections it touched, using apply(). Simple display switches skip the collections and read or
 * write preferences directly on every call. Cover lookup combines tags, attribute order, the
 * embedded-art setting and the recent window to rank cover URIs for a track.
 */
package com.example.tagmusicplayer;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Two storage styles coexist: tag, weight, cover, attribute, clip and time-tag data live in the
 * fields below and are rewritten from them, while boolean and range settings are never cached and
 * are re-read from preferences on each getter call.
 */
public class TagStore {
    private static final String PREF_NAME = "track_tags";
    private static final String KEY_TAGS = "tags_by_track";
    private static final String KEY_EXCLUDED_TRACKS = "excluded_tracks";
    private static final String KEY_EXCLUDED_FOLDERS = "excluded_folders";
    private static final String KEY_GLOBAL_TAGS = "global_tags";
    private static final String KEY_ATTRIBUTES = "standalone_attributes";
    private static final String KEY_USE_FILENAME_DISPLAY = "use_filename_display";
    private static final String KEY_WEIGHTS = "track_weights";
    private static final String KEY_WEIGHT_SCHEMA = "weight_schema";
    /**
     * Schema number written once weights have been multiplied by DEFAULT_WEIGHT; stores with no
     * schema value are treated as schema 1 and migrated on load.
     */
    private static final int WEIGHT_SCHEMA_SCALED_X100 = 2;
    /**
     * Weight used for tracks with no stored value, and also the factor applied when older weights
     * are migrated, so an old weight of 1 becomes 100.
     */
    public static final int DEFAULT_WEIGHT = 100;
    private static final String KEY_TAG_COVERS = "tag_covers";
    private static final String KEY_ATTRIBUTE_ORDER = "attribute_order";
    private static final String KEY_EMBEDDED_COVER_PRIORITY = "embedded_cover_priority";
    private static final String KEY_TAG_THUMBNAIL_VIEW = "tag_thumbnail_view";
    private static final String KEY_VIRTUAL_CLIPS = "virtual_clips";
    /**
     * Boolean flag that makes ensureBuiltinDefaults run its seeding only once per preferences
     * file.
     */
    private static final String KEY_BUILTIN_SEEDED = "builtin_track_seeded_v1";
    private static final String KEY_TIME_TAGS = "time_tag_settings";
    public static final String DEFAULT_AUTHOR_TAG_NAME = "bilibili@Example_Author";
    public static final String FAVORITES_ATTRIBUTE = "收藏的tag";
    public static final String FAVORITES_TIME_TAG_NAME = "最近收藏";
    public static final String RECENT_TAG_NAME = "最近曲目";
    /**
     * Shared instance used wherever the built-in recent tag is added to the library or its cover
     * is looked up; recent-tag checks compare names only, not this instance.
     */
    public static final Tag RECENT_TAG = new Tag(RECENT_TAG_NAME, "");

    /**
     * Per-track tag sets keyed by track URI; removal paths drop a track's entry once its set is
     * empty, so no track maps to an empty set.
     */
    private final Map<String, LinkedHashSet<Tag>> tagsByTrack = new HashMap<>();
    /**
     * The tag library; insertion order is kept, which decides where ensureRecentTag and
     * updateGlobalTag put a tag.
     */
    private final LinkedHashSet<Tag> globalTags = new LinkedHashSet<>();
    private final LinkedHashSet<String> excludedTrackUris = new LinkedHashSet<>();
    private final List<ExcludedFolder> excludedFolders = new ArrayList<>();
    /**
     * Values are kept at 1 or more by setWeight, setWeights and loadWeights; getWeight also maps
     * anything below 1 to DEFAULT_WEIGHT.
     */
    private final Map<String, Integer> weightsByTrack = new HashMap<>();
    /**
     * Cover URIs keyed by Tag.key(), stored trimmed and never blank.
     */
    private final Map<String, String> coversByTagKey = new HashMap<>();
    private final LinkedHashSet<String> extraAttributes = new LinkedHashSet<>();
    /**
     * Display order of attribute names; favorites is moved to index 0 at construction and
     * allAttributes appends any library attribute missing from it.
     */
    private final List<String> attributeOrder = new ArrayList<>();
    private static final String KEY_SYSTEM_TIME_TAGS = "system_time_tags";
    /**
     * Keys of time tags that removeGlobalTag refuses to delete.
     */
    private final LinkedHashSet<String> systemTimeTagKeys = new LinkedHashSet<>();
    private final List<Track> virtualClips = new ArrayList<>();
    /**
     * Time-window settings keyed by Tag.key(); a tag counts as a time tag exactly when its key is
     * present here.
     */
    private final Map<String, TimeTagConfig> timeTagConfigs = new HashMap<>();

    /**
     * A folder exclusion rule; pathPrefix is what isFolderExcludedTrack matches against, and uri
     * is used only to find and replace an older rule for the same folder.
     */
    public static class ExcludedFolder {
        public final String uri;
        public final String pathPrefix;
        public final String label;

        public ExcludedFolder(String uri, String pathPrefix, String label) {
            this.uri = uri == null ? "" : uri;
            this.pathPrefix = pathPrefix == null ? "" : pathPrefix;
            // A null or blank label falls back to the already-normalized prefix, so a rule always
            // has something to show.
            this.label = label == null || label.trim().isEmpty() ? this.pathPrefix : label;
        }
    }

    private final SharedPreferences preferences;

    /**
     * Order matters: load() must fill attributes, library tags and time configs before
     * ensureFavoritesDefaults inspects them to decide whether the favorites time tag must be
     * created.
     */
    public TagStore(Context context) {
        preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        load();
        ensureRecentTag();
        ensureFavoritesDefaults();
    }

    public boolean isEmbeddedCoverHighestPriority() {
        return preferences.getBoolean(KEY_EMBEDDED_COVER_PRIORITY, false);
    }

    /**
     * Read on every cover resolution, so a change takes effect on the next resolveCoverCandidates
     * call without reloading.
     */
    public void setEmbeddedCoverHighestPriority(boolean enabled) {
        preferences.edit().putBoolean(KEY_EMBEDDED_COVER_PRIORITY, enabled).apply();
    }

    /** 是否用文件名显示曲目 */
    public boolean useFilenameDisplay() {
        return preferences.getBoolean(KEY_USE_FILENAME_DISPLAY, false);
    }

    public void setUseFilenameDisplay(boolean enabled) {
        preferences.edit().putBoolean(KEY_USE_FILENAME_DISPLAY, enabled).apply();
    }

    public boolean isTagThumbnailView() {
        return preferences.getBoolean(KEY_TAG_THUMBNAIL_VIEW, false);
    }

    public void setTagThumbnailView(boolean enabled) {
        preferences.edit().putBoolean(KEY_TAG_THUMBNAIL_VIEW, enabled).apply();
    }

    private static final String KEY_LAWLESS_MODE = "lawless_mode";

    public boolean isLawlessMode() {
        return preferences.getBoolean(KEY_LAWLESS_MODE, false);
    }

    public void setLawlessMode(boolean enabled) {
        preferences.edit().putBoolean(KEY_LAWLESS_MODE, enabled).apply();
    }

    private static final String KEY_RETURN_TO_PLAIN = "return_to_plain_mode";

    /** 存储值 on / full / true 都视为开启 */
    public boolean isReturnToPlainEnabled() {
        // Any value other than the three accepted strings, including the "off" default, reads as
        // disabled.
        String mode = preferences.getString(KEY_RETURN_TO_PLAIN, "off");
        return "on".equals(mode) || "full".equals(mode) || "true".equals(mode);
    }

    public void setReturnToPlainEnabled(boolean enabled) {
        // Only "on" or "off" is ever written here, even though the getter also accepts other
        // values.
        preferences.edit().putString(KEY_RETURN_TO_PLAIN, enabled ? "on" : "off").apply();
    }

    private static final String KEY_SHOW_OVER_OTHER_APPS = "show_over_other_apps";

    public boolean isShowOverOtherApps() {
        // Unlike the other switches in this class, this one defaults to enabled when nothing has
        // been stored.
        return preferences.getBoolean(KEY_SHOW_OVER_OTHER_APPS, true);
    }

    public void setShowOverOtherApps(boolean enabled) {
        preferences.edit().putBoolean(KEY_SHOW_OVER_OTHER_APPS, enabled).apply();
    }

    private static final String KEY_TAG_INTERNAL_WEIGHT_OFF = "tag_internal_weight_off";
    /**
     * Only tags with internal weighting switched off are recorded, so an empty set means every tag
     * keeps it on.
     */
    private final LinkedHashSet<String> tagInternalWeightOffKeys = new LinkedHashSet<>();

    /** tag 内部权重是否启用；只记录关闭的 tag，默认启用 */
    public boolean isTagInternalWeightEnabled(Tag tag) {
        // A null tag reports enabled, matching the default for tags that were never switched off.
        return tag == null || !tagInternalWeightOffKeys.contains(tag.key());
    }

    public void setTagInternalWeightEnabled(Tag tag, boolean enabled) {
        // The off-set is written back at once; a null tag is ignored without saving.
        if (tag == null) return;
        if (enabled) tagInternalWeightOffKeys.remove(tag.key());
        else tagInternalWeightOffKeys.add(tag.key());
        saveTagInternalWeightOff();
    }

    public int getWeight(String trackUri) {
        Integer saved = weightsByTrack.get(trackUri);
        // A missing entry or a stored value below 1 yields DEFAULT_WEIGHT, e.g. a track never
        // weighted or saved as 0 reads as 100.
        return saved == null || saved < 1 ? DEFAULT_WEIGHT : saved;
    }

    public void setWeight(String trackUri, int weight) {
        // Values below 1 are raised to 1, e.g. setWeight(uri, -5) stores 1, keeping the weight map
        // positive.
        int clamped = Math.max(1, weight);
        weightsByTrack.put(trackUri, clamped);
        saveWeights();
    }

    public void setWeights(Collection<String> trackUris, int weight) {
        // Applies one clamped weight to every URI and writes the weight JSON once at the end
        // rather than per track.
        int clamped = Math.max(1, weight);
        for (String trackUri : trackUris) {
            weightsByTrack.put(trackUri, clamped);
        }
        saveWeights();
    }

    public String getTagCoverUri(Tag tag) {
        if (tag == null) return null;
        String uri = coversByTagKey.get(tag.key());
        // Blank stored values are reported as null, so callers only need a null check.
        return uri == null || uri.trim().isEmpty() ? null : uri;
    }

    public void setTagCoverUri(Tag tag, String uri) {
        if (tag == null) return;
        // A null or blank URI clears the cover instead of storing an empty string; other URIs are
        // stored trimmed.
        if (uri == null || uri.trim().isEmpty()) coversByTagKey.remove(tag.key());
        else coversByTagKey.put(tag.key(), uri.trim());
        saveTagCovers();
    }

    public String resolveCoverUri(Track track) {
        // Returns the top-ranked candidate with no locked cover, or null when no candidate exists.
        List<String> candidates = resolveCoverCandidates(track, null);
        return candidates.isEmpty() ? null : candidates.get(0);
    }

    /**
     * Builds a ranked, duplicate-free list: the locked cover, then the embedded art if it has
     * priority, then one cover per attribute in attribute order, then the embedded art if it lacks
     * priority, then covers of any other tags on the track or its clip source, and last the recent
     * tag's cover when the track is in the recent window.
     */
    public List<String> resolveCoverCandidates(Track track, String lockedCoverUri) {
        List<String> candidates = new ArrayList<>();
        if (lockedCoverUri != null && !lockedCoverUri.trim().isEmpty()) candidates.add(lockedCoverUri.trim());

        String embedded = track == null || track.albumArtUri == null ? null : track.albumArtUri.trim();
        // A blank embedded URI is treated as absent so it is never added as an empty candidate.
        if (embedded != null && embedded.isEmpty()) embedded = null;

        // With priority on, embedded art is added before any tag cover and so outranks every cover
        // except a locked one.
        if (isEmbeddedCoverHighestPriority() && embedded != null && !candidates.contains(embedded)) {
            candidates.add(embedded);
        }

        for (String tagCover : orderedTagCoverUris(track)) {
            if (!candidates.contains(tagCover)) candidates.add(tagCover);
        }

        // With priority off, embedded art follows the per-attribute covers but still precedes the
        // fallback covers added below.
        if (!isEmbeddedCoverHighestPriority()) {
            if (embedded != null && !candidates.contains(embedded)) candidates.add(embedded);
        }

        if (track != null) {
            // Lower-priority fallback: covers of all tags on the track's own URI,
            // and for virtual clips also on the source URI.
            addTagCoverCandidates(candidates, track.uri);
            if (track.isVirtualClip() && track.sourceUri != null && !track.sourceUri.equals(track.uri)) {
                addTagCoverCandidates(candidates, track.sourceUri);
            }
        }

        // The recent tag is never stored on tracks, so its cover is reached only through this date
        // check, not through tagsFor.
        if (track != null && isRecentTrack(track)) {
            String recentCover = getTagCoverUri(RECENT_TAG);
            if (recentCover != null && !recentCover.isEmpty() && !candidates.contains(recentCover)) candidates.add(recentCover);
        }
        return candidates;
    }

    private void addTagCoverCandidates(List<String> candidates, String trackUri) {
        // Nothing is added for a blank URI, and covers already ranked higher are skipped so each
        // URI keeps its best position.
        if (candidates == null || trackUri == null || trackUri.isEmpty()) return;
        for (Tag tag : tagsFor(trackUri)) {
            String cover = getTagCoverUri(tag);
            if (cover != null && !cover.isEmpty() && !candidates.contains(cover)) candidates.add(cover);
        }
    }

    /**
     * Yields one cover per attribute in attribute order, so the favorites attribute at index 0
     * ranks first.
     */
    public List<String> orderedTagCoverUris(Track track) {
        List<String> result = new ArrayList<>();
        if (track == null) return result;
        // Virtual clips read the tags of their source recording when a source URI is set, since
        // the clip's own URI usually carries none of the source's tags.
        String trackUri = track.isVirtualClip() && track.sourceUri != null && !track.sourceUri.isEmpty()
                ? track.sourceUri : track.uri;
        for (String attribute : allAttributes()) {
            // Only the first tag with this attribute in the track's insertion order is examined;
            // if it has no cover, the loop still breaks and the attribute contributes nothing,
            // even when a later tag of the same attribute has one.
            for (Tag tag : tagsFor(trackUri)) {
                if (!attribute.equals(tag.attribute)) continue;
                String uri = getTagCoverUri(tag);
                if (uri != null && !uri.trim().isEmpty()) result.add(uri.trim());
                break;
            }
        }
        return result;
    }

    public boolean isRecentTag(Tag tag) {
        // Matches on name alone, ignoring case and attribute, so "最近曲目" under any attribute is
        // treated as the built-in tag and rejected by every add path.
        return tag != null && RECENT_TAG_NAME.equalsIgnoreCase(tag.name);
    }

    public boolean isTimeTag(Tag tag) {
        // Membership in timeTagConfigs is the sole test, so removing a tag's config turns it back
        // into an ordinary tag.
        return tag != null && timeTagConfigs.containsKey(tag.key());
    }

    /**
     * Creates a library tag plus a default 30-day relative window, optionally marking it as a
     * system tag so it cannot be deleted; invalid names or the recent-tag name throw instead of
     * returning silently as addTag does.
     */
    private Tag addTimeTagInternal(String name, String attribute, boolean systemTag) {
        Tag tag = new Tag(name, attribute);
        if (!tag.isValid() || isRecentTag(tag)) {
            throw new IllegalArgumentException("时间 TAG 名称无效");
        }
        addGlobalTagInternal(tag);
        TimeTagConfig config = new TimeTagConfig();
        config.mode = RecentRangeMode.RELATIVE_DAYS;
        config.relativeDays = 30;
        config.sinceEpochSeconds = 0L;
        timeTagConfigs.put(tag.key(), config);
        if (systemTag) {
            systemTimeTagKeys.add(tag.key());
            saveSystemTimeTags();
        }
        saveTimeTags();
        // save() persists the library entry; the time config and system key were written just
        // above through their own keys.
        save();
        return tag;
    }

    /** 根据曲目 dateAdded 是否落入该时间 tag 的配置窗口决定是否属于该 tag。 */
    public boolean isTimeTagTrack(Track track, Tag tag) {
        // Unlike the built-in recent range, these windows live in timeTagConfigs, not in separate
        // preference keys.
        if (track == null || tag == null) return false;
        TimeTagConfig config = timeTagConfigs.get(tag.key());
        if (config == null) return false;
        long added = track.dateAddedSeconds;
        // In since-date mode the current time is ignored, e.g. a since value of 0 admits every
        // track whose dateAddedSeconds is 0 or more.
        if (config.mode == RecentRangeMode.SINCE_DATE) {
            return added >= config.sinceEpochSeconds;
        }
        long nowSeconds = System.currentTimeMillis() / 1000L;
        // Days are widened to long before multiplying so large day counts cannot overflow int; 30
        // days gives 2,592,000 seconds, so a track added 2,000,000 seconds ago passes and one
        // added 3,000,000 seconds ago does not.
        long windowSeconds = config.relativeDays * 24L * 60L * 60L;
        return added >= nowSeconds - windowSeconds;
    }

    /** 显示用：时间 tag 名称带范围后缀。 */
    public String timeTagDisplayLabel(Tag tag) {
        if (tag == null) return "";
        TimeTagConfig config = timeTagConfigs.get(tag.key());
        // Tags without a config are not time tags and use the plain label; time tags build their
        // text from the name.
        if (config == null) return tag.label();
        if (config.mode == RecentRangeMode.SINCE_DATE) {
            // A fresh formatter is built on each call, so no formatter instance is shared between
            // threads.
            String dateText = new SimpleDateFormat("yyyy年M月d日", Locale.CHINA).format(new Date(config.sinceEpochSeconds * 1000L));
            return tag.name + "（自" + dateText + "至今）";
        }
        int days = config.relativeDays;
        // Exactly 30 and 365 get month and year wording; any other count, e.g. 7, is shown as the
        // number followed by the days suffix.
        if (days == 30) return tag.name + "（一个月以内）";
        if (days == 365) return tag.name + "（一年以内）";
        return tag.name + "（" + days + "天以内）";
    }

    public void setTimeTagRelativeDays(Tag tag, int days) {
        // Ignored for non-time tags, so this cannot turn an ordinary tag into a time tag.
        if (tag == null || !isTimeTag(tag)) return;
        TimeTagConfig config = timeTagConfigs.get(tag.key());
        if (config == null) return;
        // Switching to relative mode leaves sinceEpochSeconds as it was, so flipping back to
        // since-date mode shows the old date again.
        config.mode = RecentRangeMode.RELATIVE_DAYS;
        // Values below 1 are raised to 1, so a zero or negative request becomes a one-day window.
        config.relativeDays = Math.max(1, days);
        saveTimeTags();
    }

    public void setTimeTagSinceEpochSeconds(Tag tag, long epochSeconds) {
        if (tag == null || !isTimeTag(tag)) return;
        TimeTagConfig config = timeTagConfigs.get(tag.key());
        if (config == null) return;
        config.mode = RecentRangeMode.SINCE_DATE;
        // Negative timestamps are raised to 0, i.e. the window then covers all tracks with
        // non-negative add times.
        config.sinceEpochSeconds = Math.max(0L, epochSeconds);
        saveTimeTags();
    }

    public int getTimeTagRelativeDays(Tag tag) {
        // A null tag looks up a null key, which finds no config and falls through to the default.
        TimeTagConfig config = timeTagConfigs.get(tag == null ? null : tag.key());
        // Non-time tags report the 30-day default rather than an error.
        return config == null ? 30 : Math.max(1, config.relativeDays);
    }

    public long getTimeTagSinceEpochSeconds(Tag tag) {
        TimeTagConfig config = timeTagConfigs.get(tag == null ? null : tag.key());
        return config == null ? 0L : Math.max(0L, config.sinceEpochSeconds);
    }

    public RecentRangeMode getTimeTagRangeMode(Tag tag) {
        TimeTagConfig config = timeTagConfigs.get(tag == null ? null : tag.key());
        return config == null ? RecentRangeMode.RELATIVE_DAYS : config.mode;
    }

    /** 最近曲目的两种时间模式：N 天以内 或 自某日至今。存进 SharedPreferences。 */
    private static final String KEY_RECENT_MODE = "recent_range_mode";
    private static final String KEY_RECENT_DAYS = "recent_relative_days";
    private static final String KEY_RECENT_SINCE = "recent_since_epoch_seconds";

    public enum RecentRangeMode { RELATIVE_DAYS, SINCE_DATE }

    public RecentRangeMode getRecentRangeMode() {
        // The mode is stored as the enum constant's name; an unknown stored string falls into the
        // catch below and reads as relative days.
        String raw = preferences.getString(KEY_RECENT_MODE, RecentRangeMode.RELATIVE_DAYS.name());
        try {
            return RecentRangeMode.valueOf(raw);
        } catch (RuntimeException e) {
            return RecentRangeMode.RELATIVE_DAYS;
        }
    }

    /** 相对模式：N 天以内，默认 30 天。 */
    public int getRecentRelativeDays() {
        // Even a stored 0 or negative day count reads as at least one day.
        return Math.max(1, preferences.getInt(KEY_RECENT_DAYS, 30));
    }

    /** 绝对模式：自该时间戳（秒）至今。未设置时返回 0。 */
    public long getRecentSinceEpochSeconds() {
        long value = preferences.getLong(KEY_RECENT_SINCE, 0L);
        // An unset or negative value reads as 0, which in since-date mode makes every track count
        // as recent.
        return Math.max(0L, value);
    }

    public void setRecentRelativeDays(int days) {
        // Mode and day count go into one editor so they are applied together; the stored since
        // value is left untouched.
        preferences
                .edit()
                .putString(KEY_RECENT_MODE, RecentRangeMode.RELATIVE_DAYS.name())
                .putInt(KEY_RECENT_DAYS, Math.max(1, days))
                .apply();
    }

    public void setRecentSinceEpochSeconds(long epochSeconds) {
        // Mode and timestamp are applied together; the stored day count stays for a later switch
        // back.
        preferences
                .edit()
                .putString(KEY_RECENT_MODE, RecentRangeMode.SINCE_DATE.name())
                .putLong(KEY_RECENT_SINCE, Math.max(0L, epochSeconds))
                .apply();
    }

    /** 歌曲是否已经进入“最近曲目”系统 tag 范围。 */
    public boolean isRecentTrack(Track track) {
        // Same arithmetic as isTimeTagTrack, but the range comes from the recent_* preference keys
        // rather than a TimeTagConfig, so membership is computed from dateAddedSeconds each time
        // and never stored on tracks.
        if (track == null) return false;
        long added = track.dateAddedSeconds;
        RecentRangeMode mode = getRecentRangeMode();
        if (mode == RecentRangeMode.SINCE_DATE) {
            return added >= getRecentSinceEpochSeconds();
        }
        long nowSeconds = System.currentTimeMillis() / 1000L;
        // The default 30 days yields a 2,592,000-second window behind the current time.
        long windowSeconds = getRecentRelativeDays() * 24L * 60L * 60L;
        return added >= nowSeconds - windowSeconds;
    }

    /** “最近曲目”显示用文字：带上当前范围。 */
    public String recentTagDisplayLabel() {
        // Uses the same formatting and 30/365 wording as timeTagDisplayLabel, but with the fixed
        // recent-tag name.
        if (getRecentRangeMode() == RecentRangeMode.SINCE_DATE) {
            long seconds = getRecentSinceEpochSeconds();
            String dateText = new SimpleDateFormat("yyyy年M月d日", Locale.CHINA)
                    .format(new Date(seconds * 1000L));
            return "最近曲目（自" + dateText + "至今）";
        }
        int days = getRecentRelativeDays();
        if (days == 30) return "最近曲目（一个月以内）";
        if (days == 365) return "最近曲目（一年以内）";
        return "最近曲目（" + days + "天以内）";
    }

    public Set<Tag> tagsFor(String trackUri) {
        LinkedHashSet<Tag> tags = tagsByTrack.get(trackUri);
        // Returns a copy, so callers may change the result without touching the store; unknown
        // URIs give an immutable empty set.
        return tags == null ? Collections.emptySet() : new LinkedHashSet<>(tags);
    }

    public void addTag(String trackUri, Tag tag) {
        // Invalid tags and the built-in recent tag are dropped silently; any valid tag put on a
        // track also joins the library.
        if (!tag.isValid() || isRecentTag(tag)) return;
        addGlobalTagInternal(tag);
        LinkedHashSet<Tag> tags = tagsByTrack.get(trackUri);
        if (tags == null) {
            tags = new LinkedHashSet<>();
            // Sets are created lazily per track, keeping tracks without tags out of the map.
            tagsByTrack.put(trackUri, tags);
        }
        tags.add(tag);
        save();
    }

    public void removeTag(String trackUri, Tag tag) {
        if (isRecentTag(tag)) return;
        LinkedHashSet<Tag> tags = tagsByTrack.get(trackUri);
        if (tags == null) return;
        tags.remove(tag);
        // Dropping emptied sets keeps the map free of empty entries, which save() would otherwise
        // write as empty arrays.
        if (tags.isEmpty()) tagsByTrack.remove(trackUri);
        save();
    }

    public void addGlobalTag(Tag tag) {
        if (!tag.isValid() || isRecentTag(tag)) return;
        addGlobalTagInternal(tag);
        save();
    }

    /** 更新“标签库”里的 tag 名称/属性，并同步替换所有歌曲上的旧 tag。 */
    public void updateGlobalTag(Tag oldTag, Tag newTag) {
        // Rejects renames to or from the recent tag, of a system time tag and to any invalid target;
        // all related data then follows the tag's key to the new one.
        if (oldTag == null || newTag == null || !newTag.isValid() || isRecentTag(oldTag) || isRecentTag(newTag)
                || isSystemTimeTag(oldTag)) return;
        globalTags.remove(oldTag);
        // Remove-then-add puts the renamed tag at the end of the library's insertion order.
        globalTags.add(newTag);
        for (LinkedHashSet<Tag> tags : tagsByTrack.values()) {
            // Each track's set also receives the new tag at its end, which changes which tag
            // orderedTagCoverUris examines first for that attribute; if the track already had
            // newTag, the set keeps one copy.
            if (tags.remove(oldTag)) tags.add(newTag);
        }
        // Cover, weight-off flag and time config are re-keyed only when present, and each section
        // is written only if it changed.
        String cover = coversByTagKey.remove(oldTag.key());
        if (cover != null) {
            coversByTagKey.put(newTag.key(), cover);
            saveTagCovers();
        }
        if (tagInternalWeightOffKeys.remove(oldTag.key())) {
            tagInternalWeightOffKeys.add(newTag.key());
            saveTagInternalWeightOff();
        }
        TimeTagConfig oldTimeConfig = timeTagConfigs.remove(oldTag.key());
        if (oldTimeConfig != null) {
            timeTagConfigs.put(newTag.key(), oldTimeConfig);
            saveTimeTags();
        }
        save();
    }

    /** 批量移动 tag 到另一个属性；会同步更新标签库和曲目上的 tag。 */
    public void moveTagsToAttribute(Collection<Tag> tags, String newAttribute) {
        // A null collection or blank attribute does nothing; the attribute is registered first so
        // it appears in the order list even when no tag moves.
        if (tags == null || newAttribute == null || newAttribute.trim().isEmpty()) return;
        String attr = newAttribute.trim();
        addAttribute(attr);
        for (Tag oldTag : tags) {
            // Recent and time tags keep their attribute; each other tag is renamed through
            // updateGlobalTag, which saves once per tag.
            if (oldTag == null || isRecentTag(oldTag) || isTimeTag(oldTag)) continue;
            updateGlobalTag(oldTag, new Tag(oldTag.name, attr));
        }
    }

    /**
     * Returns the rebuilt clip, or null when no clip has this URI; blank new values keep the old
     * title or display name.
     */
    public Track updateVirtualClipNames(String trackUri, String newTitle, String newDisplayName) {
        if (trackUri == null || trackUri.isEmpty()) return null;
        for (int i = 0; i < virtualClips.size(); i++) {
            Track clip = virtualClips.get(i);
            if (!trackUri.equals(clip.uri)) continue;
            // Every field is copied into a new Track, so a new field added to Track must be added
            // to this call as well.
            Track updated = new Track(
                    clip.id,
                    clip.uri,
                    newTitle == null || newTitle.trim().isEmpty() ? clip.title : newTitle.trim(),
                    clip.artist,
                    clip.album,
                    clip.durationMs,
                    newDisplayName == null || newDisplayName.trim().isEmpty() ? clip.displayName : newDisplayName.trim(),
                    clip.dateAddedSeconds,
                    clip.sizeBytes,
                    clip.albumArtUri,
                    clip.sourceUri,
                    clip.clipStartMs,
                    clip.clipEndMs,
                    clip.relativePath
            );
            // Only the first clip with this URI is replaced and saved before returning.
            virtualClips.set(i, updated);
            saveVirtualClips();
            return updated;
        }
        return null;
    }

    public void removeGlobalTag(Tag tag) {
        if (isRecentTag(tag)) return;
        // System time tags such as the favorites one cannot be deleted through this method.
        if (isSystemTimeTag(tag)) return;
        globalTags.remove(tag);
        // Cover, time config and weight-off flag for the tag's key are cleared along with the
        // library entry.
        coversByTagKey.remove(tag.key());
        timeTagConfigs.remove(tag.key());
        if (tagInternalWeightOffKeys.remove(tag.key())) saveTagInternalWeightOff();
        saveTagCovers();
        saveTimeTags();
        // Iterates a copy of the keys because emptied track entries are removed from the map
        // inside the loop.
        List<String> trackUris = new ArrayList<>(tagsByTrack.keySet());
        for (String trackUri : trackUris) {
            LinkedHashSet<Tag> tags = tagsByTrack.get(trackUri);
            if (tags == null) continue;
            tags.remove(tag);
            if (tags.isEmpty()) tagsByTrack.remove(trackUri);
        }
        save();
    }

    public List<Tag> allTags() {
        // Re-adding the recent tag here guarantees it is present even if something removed it
        // since the last save.
        ensureRecentTag();
        List<Tag> result = new ArrayList<>(globalTags);
        result.sort((left, right) -> {
            // The recent tag sorts first; all others sort by label ignoring case, e.g. "b" before
            // "C".
            if (isRecentTag(left) && !isRecentTag(right)) return -1;
            if (!isRecentTag(left) && isRecentTag(right)) return 1;
            return left.label().compareToIgnoreCase(right.label());
        });
        return result;
    }

    public boolean isExcluded(String trackUri) {
        // Only exact URI matches count; folder rules are checked separately by
        // isFolderExcludedTrack.
        return excludedTrackUris.contains(trackUri);
    }

    /** 根据已保存的文件夹排除规则判断曲目是否应跳过。 */
    public boolean isFolderExcludedTrack(Track track) {
        if (track == null) return false;
        // Backslashes become slashes and a trailing slash is added so prefixes match whole folder
        // names, e.g. "Music\Old" becomes "Music/Old/".
        String relativePath = track.relativePath == null ? "" : track.relativePath.replace('\\', '/');
        if (!relativePath.isEmpty() && !relativePath.endsWith("/")) {
            relativePath = relativePath + "/";
        }
        for (ExcludedFolder folder : excludedFolders) {
            String pathPrefix = folder.pathPrefix == null ? "" : folder.pathPrefix.replace('\\', '/');
            // A rule with an empty prefix matches every track.
            if (pathPrefix.isEmpty()) return true;
            if (!pathPrefix.endsWith("/")) pathPrefix = pathPrefix + "/";
            // Matches either at the start of the relative path or at any deeper folder boundary,
            // e.g. prefix "Old/" matches "Old/" and "Music/Old/" but not "MyOld/".
            if (!relativePath.isEmpty() && (relativePath.startsWith(pathPrefix) || relativePath.contains("/" + pathPrefix))) {
                return true;
            }
            // 也用 URI 字符串匹配前缀。
            if (track.uri != null && track.uri.contains(pathPrefix)) return true;
        }
        return false;
    }

    /** 文件名以 .mp3/.wav/.mid/.midi 结尾或包含 .mp3/.wav 时可排除。 */
    public static boolean isExcludableAudioName(String name) {
        // Comparison is done on a lowercased copy, so "SONG.MP3" and "song.mp3" are treated alike.
        if (name == null) return false;
        String lower = name.toLowerCase(Locale.ROOT);
        return lower.endsWith(".mp3")
                || lower.endsWith(".wav")
                || lower.endsWith(".mid")
                || lower.endsWith(".midi")
                || lower.contains(".mp3")
                || lower.contains(".wav");
    }

    public List<ExcludedFolder> excludedFolders() {
        // A copy is returned; the indexes in this list are what removeExcludedFolders expects.
        return new ArrayList<>(excludedFolders);
    }

    public void addExcludedFolder(String folderUri, String pathPrefix, String label) {
        // The prefix is trimmed and normalized the same way isFolderExcludedTrack normalizes
        // paths, e.g. " Music\Old " is stored as "Music/Old/".
        String normalizedPrefix = pathPrefix == null ? "" : pathPrefix.trim().replace('\\', '/');
        if (!normalizedPrefix.isEmpty() && !normalizedPrefix.endsWith("/")) {
            normalizedPrefix = normalizedPrefix + "/";
        }
        // Walks backwards so removals do not shift entries not yet checked; any rule with the same
        // prefix or the same folder URI is replaced rather than duplicated.
        for (int i = excludedFolders.size() - 1; i >= 0; i--) {
            if (normalizedPrefix.equals(excludedFolders.get(i).pathPrefix)
                    || (folderUri != null && folderUri.equals(excludedFolders.get(i).uri))) {
                excludedFolders.remove(i);
            }
        }
        // The new rule is appended, so it takes the last index in excludedFolders().
        excludedFolders.add(new ExcludedFolder(folderUri, normalizedPrefix, label));
        saveExcludedFolders();
    }

    public void removeExcludedFolders(Collection<Integer> indexes) {
        // Sorting and removing from the highest index down keeps earlier indexes valid, e.g.
        // removing [0, 2] from three rules deletes index 2 first and then index 0; out-of-range
        // indexes are skipped.
        List<Integer> sorted = new ArrayList<>(indexes);
        Collections.sort(sorted);
        for (int i = sorted.size() - 1; i >= 0; i--) {
            int index = sorted.get(i);
            if (index >= 0 && index < excludedFolders.size()) excludedFolders.remove(index);
        }
        saveExcludedFolders();
    }

    public void excludeTracks(Collection<String> trackUris) {
        // Exclusions are persisted by save(), which writes them together with tags and the
        // library.
        this.excludedTrackUris.addAll(trackUris);
        save();
    }

    public void restoreExcludedTracks(Collection<String> trackUris) {
        this.excludedTrackUris.removeAll(trackUris);
        save();
    }

    private void ensureRecentTag() {
        // 最近曲目是系统内置 tag，始终保留在列表中。
        globalTags.remove(RECENT_TAG);
        globalTags.add(RECENT_TAG);
    }

    private void load() {
        // Each section's loader handles its own errors; a broken section is cleared and, for most
        // sections, its key is removed, while the other sections still load.
        tagsByTrack.clear();
        globalTags.clear();
        excludedTrackUris.clear();
        excludedFolders.clear();
        weightsByTrack.clear();
        coversByTagKey.clear();
        extraAttributes.clear();
        virtualClips.clear();
        // The library must load before the per-track tags below, since tags found on tracks are
        // added to it as well.
        loadGlobalTags();
        loadExcludedTracks();
        loadExcludedFolders();
        loadWeights();
        // Migration must follow loadWeights because it rescales the values just loaded.
        migrateWeightsIfNeeded();
        loadTagCovers();
        loadAttributes();
        loadVirtualClips();
        loadTimeTags();
        loadTagInternalWeightOff();

        // Wrongly typed or broken data is dropped instead of crashing.
        String raw;
        try {
            raw = preferences.getString(KEY_TAGS, "{}");
        } catch (ClassCastException ignored) {
            // A non-string value under this key cannot be parsed, so it is deleted and the method
            // returns before the rewrite at the end.
            preferences.edit().remove(KEY_TAGS).apply();
            return;
        }
        if (raw == null || raw.trim().isEmpty()) return;
        try {
            JSONObject root = new JSONObject(raw);
            JSONArray trackKeys = root.names();
            if (trackKeys == null) return;
            for (int i = 0; i < trackKeys.length(); i++) {
                String trackUri = trackKeys.getString(i);
                JSONArray array = root.optJSONArray(trackUri);
                if (array == null) continue;
                LinkedHashSet<Tag> tags = new LinkedHashSet<>();
                for (int j = 0; j < array.length(); j++) {
                    JSONObject item = array.optJSONObject(j);
                    if (item == null) continue;
                    Tag tag = new Tag(item.optString("name"), item.optString("attribute"));
                    // Tags invalid by Tag.isValid() or named like the recent tag are skipped, so
                    // neither is ever held on a track.
                    if (tag.isValid() && !isRecentTag(tag)) {
                        tags.add(tag);
                        globalTags.add(tag);
                    }
                }
                if (!tags.isEmpty()) tagsByTrack.put(trackUri, tags);
            }
        } catch (JSONException | RuntimeException ignored) {
            // Any parse failure discards all per-track tags rather than keeping a partial map.
            tagsByTrack.clear();
            preferences.edit().remove(KEY_TAGS).apply();
        }
        // Rewrites tags, library and exclusions, which also stores library tags recovered from
        // track data.
        save();
    }


    private void loadExcludedTracks() {
        String raw;
        try {
            raw = preferences.getString(KEY_EXCLUDED_TRACKS, "[]");
        } catch (ClassCastException ignored) {
            preferences.edit().remove(KEY_EXCLUDED_TRACKS).apply();
            return;
        }
        if (raw == null || raw.trim().isEmpty()) return;
        try {
            JSONArray array = new JSONArray(raw);
            for (int i = 0; i < array.length(); i++) {
                // Blank entries are skipped; the remaining URIs are stored untrimmed.
                String trackUri = array.optString(i);
                if (trackUri != null && !trackUri.trim().isEmpty()) {
                    excludedTrackUris.add(trackUri);
                }
            }
        } catch (JSONException | RuntimeException ignored) {
            excludedTrackUris.clear();
            preferences.edit().remove(KEY_EXCLUDED_TRACKS).apply();
        }
    }

    private void loadExcludedFolders() {
        String raw;
        try {
            raw = preferences.getString(KEY_EXCLUDED_FOLDERS, "[]");
        } catch (ClassCastException ignored) {
            preferences.edit().remove(KEY_EXCLUDED_FOLDERS).apply();
            return;
        }
        if (raw == null || raw.trim().isEmpty()) return;
        try {
            JSONArray array = new JSONArray(raw);
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                if (item == null) continue;
                String pathPrefix = item.optString("path", "");
                // Rules without a usable path are dropped on load; the stored path is used as-is,
                // without the normalization addExcludedFolder applies.
                if (pathPrefix == null || pathPrefix.trim().isEmpty()) continue;
                excludedFolders.add(new ExcludedFolder(
                        item.optString("uri", ""),
                        pathPrefix,
                        item.optString("label", "")
                ));
            }
        } catch (JSONException | RuntimeException ignored) {
            excludedFolders.clear();
            preferences.edit().remove(KEY_EXCLUDED_FOLDERS).apply();
        }
    }

    private void saveExcludedFolders() {
        JSONArray array = new JSONArray();
        try {
            for (ExcludedFolder folder : excludedFolders) {
                JSONObject item = new JSONObject();
                item.put("uri", folder.uri);
                item.put("path", folder.pathPrefix);
                item.put("label", folder.label);
                array.put(item);
            }
            // A JSONException leaves the previous stored value in place; in-memory rules are
            // unaffected.
            preferences.edit().putString(KEY_EXCLUDED_FOLDERS, array.toString()).apply();
        } catch (JSONException ignored) {
        }
    }

    private void loadGlobalTags() {
        String raw;
        try {
            raw = preferences.getString(KEY_GLOBAL_TAGS, "[]");
        } catch (ClassCastException ignored) {
            preferences.edit().remove(KEY_GLOBAL_TAGS).apply();
            return;
        }
        if (raw == null || raw.trim().isEmpty()) return;
        try {
            JSONArray array = new JSONArray(raw);
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                if (item == null) continue;
                Tag tag = new Tag(item.optString("name"), item.optString("attribute"));
                // The recent tag is filtered out here because ensureRecentTag adds the shared
                // instance later.
                if (tag.isValid() && !isRecentTag(tag)) globalTags.add(tag);
            }
        } catch (JSONException | RuntimeException ignored) {
            globalTags.clear();
            preferences.edit().remove(KEY_GLOBAL_TAGS).apply();
        }
    }

    private void loadWeights() {
        String raw;
        try {
            raw = preferences.getString(KEY_WEIGHTS, "{}");
        } catch (ClassCastException ignored) {
            preferences.edit().remove(KEY_WEIGHTS).apply();
            return;
        }
        if (raw == null || raw.trim().isEmpty()) return;
        try {
            JSONObject root = new JSONObject(raw);
            JSONArray keys = root.names();
            if (keys == null) return;
            for (int i = 0; i < keys.length(); i++) {
                String trackUri = keys.getString(i);
                // Non-numeric values fall back to 1 and are kept, while stored values of 0 or less
                // are skipped and later read as DEFAULT_WEIGHT.
                int weight = root.optInt(trackUri, 1);
                if (weight >= 1) {
                    weightsByTrack.put(trackUri, weight);
                }
            }
        } catch (JSONException | RuntimeException ignored) {
            weightsByTrack.clear();
            preferences.edit().remove(KEY_WEIGHTS).apply();
        }
    }

    private void migrateWeightsIfNeeded() {
        // A missing schema value counts as 1, so stores written before scaled weights are migrated
        // exactly once.
        int schema = preferences.getInt(KEY_WEIGHT_SCHEMA, 1);
        if (schema >= WEIGHT_SCHEMA_SCALED_X100) return;
        for (Map.Entry<String, Integer> entry : weightsByTrack.entrySet()) {
            Integer weight = entry.getValue();
            if (weight == null || weight < 1) continue;
            // Multiplies in long and caps at Integer.MAX_VALUE, e.g. an old weight of 3 becomes
            // 300 and a huge value becomes 2147483647.
            long scaled = (long) weight * DEFAULT_WEIGHT;
            entry.setValue(scaled > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) scaled);
        }
        saveWeights();
        // The schema flag is written after the scaled weights so a later load skips migration.
        preferences.edit().putInt(KEY_WEIGHT_SCHEMA, WEIGHT_SCHEMA_SCALED_X100).apply();
    }


    private void saveWeights() {
        JSONObject root = new JSONObject();
        try {
            for (Map.Entry<String, Integer> entry : weightsByTrack.entrySet()) {
                // Keys are track URIs and values are the integer weights, the same shape
                // loadWeights reads.
                root.put(entry.getKey(), entry.getValue());
            }
            preferences.edit().putString(KEY_WEIGHTS, root.toString()).apply();
        } catch (JSONException ignored) {
        }
    }


    private void loadTagCovers() {
        String raw;
        try {
            raw = preferences.getString(KEY_TAG_COVERS, "{}");
        } catch (ClassCastException ignored) {
            preferences.edit().remove(KEY_TAG_COVERS).apply();
            return;
        }
        if (raw == null || raw.trim().isEmpty()) return;
        try {
            JSONObject root = new JSONObject(raw);
            JSONArray keys = root.names();
            if (keys == null) return;
            for (int i = 0; i < keys.length(); i++) {
                String tagKey = keys.getString(i);
                String uri = root.optString(tagKey, "");
                // Covers are trimmed and blank ones dropped, matching what setTagCoverUri stores.
                if (uri != null && !uri.trim().isEmpty()) coversByTagKey.put(tagKey, uri.trim());
            }
        } catch (JSONException | RuntimeException ignored) {
            coversByTagKey.clear();
            preferences.edit().remove(KEY_TAG_COVERS).apply();
        }
    }

    private void saveTagCovers() {
        JSONObject root = new JSONObject();
        try {
            for (Map.Entry<String, String> entry : coversByTagKey.entrySet()) {
                root.put(entry.getKey(), entry.getValue());
            }
            preferences.edit().putString(KEY_TAG_COVERS, root.toString()).apply();
        } catch (JSONException ignored) {
        }
    }

    private void loadTagInternalWeightOff() {
        tagInternalWeightOffKeys.clear();
        String json;
        try {
            json = preferences.getString(KEY_TAG_INTERNAL_WEIGHT_OFF, "[]");
        } catch (ClassCastException ignored) {
            preferences.edit().remove(KEY_TAG_INTERNAL_WEIGHT_OFF).apply();
            return;
        }
        try {
            // A null string is treated as an empty array; a parse failure leaves no tags switched
            // off, i.e. all enabled.
            JSONArray array = new JSONArray(json == null ? "[]" : json);
            for (int i = 0; i < array.length(); i++) {
                String key = array.optString(i, "");
                if (!key.isEmpty()) tagInternalWeightOffKeys.add(key);
            }
        } catch (JSONException ignored) {
            tagInternalWeightOffKeys.clear();
        }
    }

    private void saveTagInternalWeightOff() {
        JSONArray array = new JSONArray();
        // Writes the whole off-set each time, so the stored array always mirrors memory.
        for (String key : tagInternalWeightOffKeys) array.put(key);
        preferences.edit().putString(KEY_TAG_INTERNAL_WEIGHT_OFF, array.toString()).apply();
    }

    private void save() {
        // Re-adding first ensures the recent tag exists before the library array is built.
        ensureRecentTag();
        JSONObject root = new JSONObject();
        JSONArray globalArray = new JSONArray();
        JSONArray excludedArray = new JSONArray();
        try {
            for (Tag tag : globalTags) {
                // Other tags keep library order, and the recent tag is skipped so it is written
                // exactly once.
                if (!isRecentTag(tag)) globalArray.put(toJson(tag));
            }
            // 最近曲目固定写在最后一条。
            globalArray.put(toJson(RECENT_TAG));
            for (String trackUri : excludedTrackUris) {
                excludedArray.put(trackUri);
            }

            for (Map.Entry<String, LinkedHashSet<Tag>> entry : tagsByTrack.entrySet()) {
                JSONArray array = new JSONArray();
                for (Tag tag : entry.getValue()) {
                    // Recent-tag entries are skipped defensively, since loading would drop them
                    // anyway.
                    if (!isRecentTag(tag)) array.put(toJson(tag));
                }
                root.put(entry.getKey(), array);
            }

            // Library, exclusions and track tags go in a single editor so they are applied
            // together.
            preferences
                    .edit()
                    .putString(KEY_GLOBAL_TAGS, globalArray.toString())
                    .putString(KEY_EXCLUDED_TRACKS, excludedArray.toString())
                    .putString(KEY_TAGS, root.toString())
                    .apply();
        } catch (JSONException ignored) {
        }
    }

    /**
     * Starts from the saved order with blanks and duplicates removed, then appends library
     * attributes not yet listed; those are also added to attributeOrder and saved, so this getter
     * persists a change whenever new attributes appear.
     */
    public List<String> allAttributes() {
        LinkedHashSet<String> seen = new LinkedHashSet<>();
        List<String> result = new ArrayList<>();
        // Empty attributes from tags are never listed; dedupe is by exact string, so names
        // differing only in case appear separately.
        for (String attribute : attributeOrder) {
            if (attribute == null || attribute.trim().isEmpty()) continue;
            if (seen.add(attribute)) result.add(attribute);
        }
        for (Tag tag : globalTags) {
            if (tag.attribute != null && !tag.attribute.isEmpty() && seen.add(tag.attribute)) {
                result.add(tag.attribute);
                attributeOrder.add(tag.attribute);
            }
        }
        saveAttributeOrder();
        return result;
    }

    /**
     * insertSlot is a gap index from 0 to size; e.g. with [A,B,C,D], from 0 and slot 3 removes A
     * and inserts at 2, giving [B,C,A,D].
     */
    public void moveAttributeToSlot(int from, int insertSlot) {
        if (from < 0 || insertSlot < 0 || from >= attributeOrder.size()) return;
        int size = attributeOrder.size();
        if (insertSlot > size) insertSlot = size;
        // Dropping an item just before or just after itself leaves the order unchanged, so nothing
        // is saved.
        if (from == insertSlot || from + 1 == insertSlot) return;
        String moving = attributeOrder.remove(from);
        int dest = insertSlot;
        // Slots after the source shift down by one once the item is removed.
        if (insertSlot > from) dest = insertSlot - 1;
        if (dest < 0) dest = 0;
        if (dest > attributeOrder.size()) dest = attributeOrder.size();
        attributeOrder.add(dest, moving);
        saveAttributeOrder();
    }

    /** @deprecated 等效于 {@link #moveAttributeToSlot(int, int)} */
    @Deprecated
    public void reorderAttributes(int from, int insertSlot) {
        moveAttributeToSlot(from, insertSlot);
    }

    public int attributeOrderIndex(String attribute) {
        // Null or unknown attributes return Integer.MAX_VALUE so they sort after every known
        // attribute.
        if (attribute == null) return Integer.MAX_VALUE;
        for (int i = 0; i < attributeOrder.size(); i++) {
            if (attribute.equals(attributeOrder.get(i))) return i;
        }
        return Integer.MAX_VALUE;
    }

    public void addAttribute(String attribute) {
        if (attribute == null) return;
        attribute = attribute.trim();
        if (attribute.isEmpty()) return;
        // New attributes go to the end of the order; an existing one keeps its place and both
        // sections are rewritten.
        if (!attributeOrder.contains(attribute)) attributeOrder.add(attribute);
        extraAttributes.add(attribute);
        saveAttributeOrder();
        saveAttributes();
    }

    public void removeAttribute(String attribute) {
        // The favorites attribute is protected; null or blank names do nothing.
        if (attribute == null || attribute.trim().isEmpty() || isProtectedAttribute(attribute)) return;
        String target = attribute.trim();
        attributeOrder.remove(target);
        // Extra attributes are removed ignoring case, while the order entry and the tags removed
        // below match the trimmed name exactly.
        for (String extra : new ArrayList<>(extraAttributes)) {
            if (extra.equalsIgnoreCase(target)) extraAttributes.remove(extra);
        }
        // Tags are collected first because globalTags cannot be modified while it is being
        // iterated.
        List<Tag> removedTags = new ArrayList<>();
        for (Tag tag : globalTags) {
            if (target.equals(tag.attribute)) removedTags.add(tag);
        }
        for (Tag tag : removedTags) {
            globalTags.remove(tag);
            coversByTagKey.remove(tag.key());
            timeTagConfigs.remove(tag.key());
            tagInternalWeightOffKeys.remove(tag.key());
        }
        // Off-flags and time configs of the removed tags are written now; covers are written with
        // the other sections at the end.
        saveTagInternalWeightOff();
        saveTimeTags();
        List<String> trackUris = new ArrayList<>(tagsByTrack.keySet());
        for (String trackUri : trackUris) {
            LinkedHashSet<Tag> tags = tagsByTrack.get(trackUri);
            if (tags == null) continue;
            tags.removeAll(removedTags);
            if (tags.isEmpty()) tagsByTrack.remove(trackUri);
        }
        saveAttributes();
        saveAttributeOrder();
        saveTagCovers();
        save();
    }

    public boolean isProtectedAttribute(String attribute) {
        return attribute != null && FAVORITES_ATTRIBUTE.equals(attribute.trim());
    }

    public boolean isSystemTimeTag(Tag tag) {
        return tag != null && systemTimeTagKeys.contains(tag.key());
    }

    /** 确保收藏属性与“最近收藏”系统时间 tag 存在，并把属性置顶。 */
    private void ensureFavoritesDefaults() {
        // Either way the favorites attribute ends up at index 0 of the order exactly once.
        if (!attributeOrder.contains(FAVORITES_ATTRIBUTE)) {
            attributeOrder.add(0, FAVORITES_ATTRIBUTE);
        } else {
            attributeOrder.remove(FAVORITES_ATTRIBUTE);
            attributeOrder.add(0, FAVORITES_ATTRIBUTE);
        }
        extraAttributes.add(FAVORITES_ATTRIBUTE);
        Tag favoritesTag = null;
        // Looks for the favorites time tag by exact name and attribute, then handles three cases:
        // missing, present without a time config, or already a time tag.
        for (Tag tag : globalTags) {
            if (FAVORITES_TIME_TAG_NAME.equals(tag.name) && FAVORITES_ATTRIBUTE.equals(tag.attribute)) {
                favoritesTag = tag;
                break;
            }
        }
        if (favoritesTag == null) {
            // Creating it also saves the library, its time config and its system key.
            addTimeTagInternal(FAVORITES_TIME_TAG_NAME, FAVORITES_ATTRIBUTE, true);
        } else if (!isTimeTag(favoritesTag)) {
            // An existing plain tag gets the default 30-day window and the system mark instead of
            // being recreated.
            TimeTagConfig config = new TimeTagConfig();
            config.mode = RecentRangeMode.RELATIVE_DAYS;
            config.relativeDays = 30;
            timeTagConfigs.put(favoritesTag.key(), config);
            saveTimeTags();
            systemTimeTagKeys.add(favoritesTag.key());
            saveSystemTimeTags();
        } else {
            systemTimeTagKeys.add(favoritesTag.key());
            saveSystemTimeTags();
        }
        saveAttributeOrder();
        saveAttributes();
    }

    /** 只执行一次：给内置曲目加上作者 tag。 */
    public void ensureBuiltinDefaults(String builtinAudioUri) {
        // A blank URI leaves the seed flag unset, so a later call with a real URI can still seed.
        if (builtinAudioUri == null || builtinAudioUri.trim().isEmpty()) return;
        Tag author = new Tag(DEFAULT_AUTHOR_TAG_NAME, FAVORITES_ATTRIBUTE);
        if (!author.isValid()) return;
        // The flag is checked only after the tag is known to be valid, and set only after addTag
        // has run.
        if (preferences.getBoolean(KEY_BUILTIN_SEEDED, false)) return;
        addTag(builtinAudioUri, author);
        preferences.edit().putBoolean(KEY_BUILTIN_SEEDED, true).apply();
    }

    private void loadAttributes() {
        attributeOrder.clear();
        extraAttributes.clear();
        String raw = null;
        try {
            // A non-string value here is ignored, and the attribute key is read instead.
            raw = preferences.getString(KEY_ATTRIBUTE_ORDER, null);
        } catch (ClassCastException ignored) {
        }
        if (raw == null || raw.trim().isEmpty()) {
            try {
                // Falls back to the attribute key when the order key is missing or blank; both
                // keys are written with the same array by saveAttributeOrder.
                raw = preferences.getString(KEY_ATTRIBUTES, "[]");
            } catch (ClassCastException ignored) {
                preferences.edit().remove(KEY_ATTRIBUTES).apply();
                return;
            }
        }
        if (raw == null || raw.trim().isEmpty()) return;
        try {
            JSONArray array = new JSONArray(raw);
            for (int i = 0; i < array.length(); i++) {
                String attribute = array.optString(i, "").trim();
                // Names are trimmed and duplicates skipped; each loaded name is also recorded as
                // an extra attribute.
                if (!attribute.isEmpty() && !attributeOrder.contains(attribute)) {
                    attributeOrder.add(attribute);
                    extraAttributes.add(attribute);
                }
            }
        } catch (JSONException ignored) {
            attributeOrder.clear();
            extraAttributes.clear();
        }
        // System time tag keys are loaded here, after the attribute list.
        loadSystemTimeTags();
    }

    private void saveAttributeOrder() {
        JSONArray array = new JSONArray();
        for (String attribute : attributeOrder) array.put(attribute);
        // Writes the same array under both keys in one editor, keeping the fallback key in step
        // with the order key.
        preferences.edit()
                .putString(KEY_ATTRIBUTE_ORDER, array.toString())
                .putString(KEY_ATTRIBUTES, array.toString())
                .apply();
    }

    private void loadSystemTimeTags() {
        systemTimeTagKeys.clear();
        String raw;
        try {
            raw = preferences.getString(KEY_SYSTEM_TIME_TAGS, "[]");
        } catch (ClassCastException ignored) {
            preferences.edit().remove(KEY_SYSTEM_TIME_TAGS).apply();
            return;
        }
        if (raw == null || raw.trim().isEmpty()) return;
        try {
            JSONArray array = new JSONArray(raw);
            for (int i = 0; i < array.length(); i++) {
                // Keys are trimmed and blanks skipped; they are compared against Tag.key() values.
                String key = array.optString(i, "").trim();
                if (!key.isEmpty()) systemTimeTagKeys.add(key);
            }
        } catch (JSONException ignored) {
            systemTimeTagKeys.clear();
        }
    }

    private void saveSystemTimeTags() {
        JSONArray array = new JSONArray();
        for (String key : systemTimeTagKeys) array.put(key);
        preferences.edit().putString(KEY_SYSTEM_TIME_TAGS, array.toString()).apply();
    }

    private void saveAttributes() {
        JSONArray array = new JSONArray();
        // Writes attributeOrder, not extraAttributes, so the extra set itself is never persisted
        // separately.
        for (String attr : attributeOrder) array.put(attr);
        preferences.edit().putString(KEY_ATTRIBUTES, array.toString()).apply();
    }

    public List<Track> virtualClips() {
        return new ArrayList<>(virtualClips);
    }

    public Track addVirtualClip(Track source, long startMsInSource, long endMsInSource, String title) {
        // An end at or before the start throws; bounds are milliseconds relative to the source's
        // playable range.
        if (source == null || endMsInSource <= startMsInSource) {
            throw new IllegalArgumentException("片段起止时间无效");
        }
        // For a clip made from a clip, offsets are shifted into the underlying recording and the
        // end is capped at the parent's end, e.g. parent 10000–50000 with 5000–60000 gives
        // 15000–50000, a 35000 ms clip.
        long sourceOffset = source.isVirtualClip() ? source.clipStartMs : 0L;
        long start = sourceOffset + startMsInSource;
        long end = sourceOffset + endMsInSource;
        if (source.isVirtualClip()) {
            end = Math.min(end, source.clipEndMs);
        }
        // The URI prefix marks virtual clips; loadVirtualClips drops any clip whose source URI
        // starts with it.
        String uri = "virtualclip://" + UUID.randomUUID();
        // 虚拟片段使用负数 id
        long id = UUID.randomUUID().getMostSignificantBits();
        // Ids are forced negative: a positive value is negated and 0 becomes -1.
        if (id >= 0L) id = id == 0L ? -1L : -id;
        // The clip's date added is now, so a new clip falls inside the recent window; it inherits
        // artist, album, art, size, path and source URI from the source track.
        Track clip = new Track(
                id,
                uri,
                title,
                source.artist,
                source.album,
                end - start,
                title,
                System.currentTimeMillis() / 1000L,
                source.sizeBytes,
                source.albumArtUri,
                source.sourceUri,
                start,
                end,
                source.relativePath
        );
        virtualClips.add(clip);
        saveVirtualClips();
        return clip;
    }

    public boolean removeVirtualClip(String trackUri) {
        if (trackUri == null || trackUri.isEmpty()) return false;
        boolean removed = false;
        // Walks backwards so every clip with this URI can be removed without skipping entries.
        for (int i = virtualClips.size() - 1; i >= 0; i--) {
            if (trackUri.equals(virtualClips.get(i).uri)) {
                virtualClips.remove(i);
                removed = true;
            }
        }
        if (!removed) return false;
        // The clip's tags and weight are dropped too, and clips, weights and tags are each written
        // back.
        tagsByTrack.remove(trackUri);
        weightsByTrack.remove(trackUri);
        saveVirtualClips();
        saveWeights();
        save();
        return true;
    }

    private void loadVirtualClips() {
        String json;
        try {
            json = preferences.getString(KEY_VIRTUAL_CLIPS, "[]");
        } catch (ClassCastException ignored) {
            preferences.edit().remove(KEY_VIRTUAL_CLIPS).apply();
            return;
        }
        try {
            JSONArray array = new JSONArray(json == null ? "[]" : json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                if (item == null) continue;
                long start = item.optLong("startMs", -1L);
                long end = item.optLong("endMs", -1L);
                String uri = item.optString("uri", "");
                String sourceUri = item.optString("sourceUri", "");
                // Entries without URIs, with a negative start or with an end not after the start
                // are skipped; duration is recomputed as end minus start.
                if (uri.isEmpty() || sourceUri.isEmpty() || start < 0 || end <= start) continue;
                String albumArt = item.optString("albumArtUri", "");
                // Both an empty string and the text "null" read back as no album art, matching how
                // saveVirtualClips writes a null art URI.
                if (albumArt.isEmpty() || "null".equalsIgnoreCase(albumArt)) albumArt = null;
                if (sourceUri.startsWith("virtualclip:")) continue;
                virtualClips.add(new Track(
                        item.optLong("id", -1L),
                        uri,
                        item.optString("title", ""),
                        item.optString("artist", ""),
                        item.optString("album", ""),
                        end - start,
                        item.optString("displayName", ""),
                        item.optLong("dateAddedSeconds", 0L),
                        item.optLong("sizeBytes", 0L),
                        albumArt,
                        sourceUri,
                        start,
                        end,
                        item.optString("relativePath", "")
                ));
            }
        } catch (JSONException ignored) {
            // A parse failure discards all clips in memory but leaves the stored value in place.
            virtualClips.clear();
        }
    }

    private void saveVirtualClips() {
        JSONArray array = new JSONArray();
        try {
            for (Track clip : virtualClips) {
                JSONObject item = new JSONObject();
                item.put("id", clip.id);
                item.put("uri", clip.uri);
                item.put("sourceUri", clip.sourceUri);
                item.put("title", clip.title);
                item.put("artist", clip.artist);
                item.put("album", clip.album);
                item.put("displayName", clip.displayName);
                item.put("dateAddedSeconds", clip.dateAddedSeconds);
                // Null art and relative paths are written as empty strings, which loading maps
                // back to null art and an empty path.
                item.put("albumArtUri", clip.albumArtUri == null ? "" : clip.albumArtUri);
                item.put("startMs", clip.clipStartMs);
                item.put("endMs", clip.clipEndMs);
                item.put("sizeBytes", clip.sizeBytes);
                item.put("relativePath", clip.relativePath == null ? "" : clip.relativePath);
                array.put(item);
            }
            preferences.edit().putString(KEY_VIRTUAL_CLIPS, array.toString()).apply();
        } catch (JSONException ignored) {
        }
    }

    private void saveTimeTags() {
        JSONArray array = new JSONArray();
        try {
            for (Map.Entry<String, TimeTagConfig> entry : timeTagConfigs.entrySet()) {
                JSONObject item = new JSONObject();
                item.put("key", entry.getKey());
                TimeTagConfig config = entry.getValue();
                // The mode is stored by enum name, which loadTimeTags parses with valueOf.
                item.put("mode", config.mode.name());
                item.put("relativeDays", config.relativeDays);
                item.put("sinceEpochSeconds", config.sinceEpochSeconds);
                array.put(item);
            }
            preferences.edit().putString(KEY_TIME_TAGS, array.toString()).apply();
        } catch (JSONException ignored) {
        }
    }

    private void loadTimeTags() {
        timeTagConfigs.clear();
        String raw;
        try {
            raw = preferences.getString(KEY_TIME_TAGS, "[]");
        } catch (ClassCastException ignored) {
            preferences.edit().remove(KEY_TIME_TAGS).apply();
            return;
        }
        if (raw == null || raw.trim().isEmpty()) return;
        try {
            JSONArray array = new JSONArray(raw);
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                if (item == null) continue;
                String key = item.optString("key", "");
                if (key.isEmpty()) continue;
                TimeTagConfig config = new TimeTagConfig();
                try {
                    // An unknown mode string falls back to relative days instead of discarding the
                    // entry.
                    config.mode = RecentRangeMode.valueOf(item.optString("mode", RecentRangeMode.RELATIVE_DAYS.name()));
                } catch (RuntimeException ignored) {
                    config.mode = RecentRangeMode.RELATIVE_DAYS;
                }
                // Day counts below 1 and negative timestamps are clamped as the setters do.
                config.relativeDays = Math.max(1, item.optInt("relativeDays", 30));
                config.sinceEpochSeconds = Math.max(0L, item.optLong("sinceEpochSeconds", 0L));
                timeTagConfigs.put(key, config);
            }
        } catch (JSONException ignored) {
            timeTagConfigs.clear();
        }
    }

    private void addGlobalTagInternal(Tag tag) {
        // Skips the recent tag so only the shared RECENT_TAG instance represents it in the
        // library.
        if (!isRecentTag(tag)) globalTags.add(tag);
    }

    private JSONObject toJson(Tag tag) throws JSONException {
        JSONObject item = new JSONObject();
        // Only attribute and name are stored; loaders rebuild tags from these two fields.
        item.put("attribute", tag.attribute);
        item.put("name", tag.name);
        return item;
    }

    /** 某个时间 tag 的时间筛选配置 */
    public static class TimeTagConfig {
        public RecentRangeMode mode = RecentRangeMode.RELATIVE_DAYS;
        public int relativeDays = 30;
        public long sinceEpochSeconds = 0L;
    }
}
