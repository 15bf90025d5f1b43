/*
 * Turns a list of Track objects into list rows, each showing a title, file size, date added, cover
 * image and an optional checkbox. setTracks, setPlayingUri and the setters store state, and
 * getView reads it each time a row is bound. getView reuses the Holder stored in a recycled row,
 * resets every field that differs between tracks, hands cover work to CoverLoader and prefetches
 * covers for the next two rows. Call setTagStore and setPreferredCoverTag before rows are bound,
 * because titles and covers read them at bind time.
 */
package com.example.tagmusicplayer;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class TrackRowAdapter extends BaseAdapter {
    public static final int COLOR_HEADER = 0xFF212121;
    public static final int COLOR_META = 0xFF9E9E9E;
    public static final int COLOR_DIVIDER = 0xFFE0E0E0;

    private final Context context;
    private final List<Track> tracks = new ArrayList<>();
    private final Set<String> selectedUris = new HashSet<>();
    /**
     * Date text such as 2024年3月5日 comes from this single formatter. It is only reached through
     * formatDate, which also caches results by their seconds value.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy年M月d日", Locale.CHINA);
    private final Map<Long, String> dateCache = new HashMap<>();
    /**
     * Keyed by track URI, so two tracks with the same URI share one cached size string.
     */
    private final Map<String, String> sizeCache = new HashMap<>();
    private final float density;

    /**
     * Pixel size passed to CoverLoader for loading and prefetching. It matches the 52dp cover view
     * built in buildHolder.
     */
    private int coverSizePx;
    private TagStore tagStore;
    private Tag preferredCoverTag;
    private boolean multiSelectMode;
    private String playingUri;

    public TrackRowAdapter(Context context) {
        this.context = context;
        this.density = context.getResources().getDisplayMetrics().density;
        coverSizePx = dp(52);
    }

    public void setTagStore(TagStore tagStore) {
        this.tagStore = tagStore;
    }

    public void setPreferredCoverTag(Tag preferredCoverTag) {
        this.preferredCoverTag = preferredCoverTag;
    }

    /**
     * Copies both collections into the adapter's own list and set, so later changes to the
     * caller's collections have no effect until the next call. A null list or set leaves the
     * adapter empty or with nothing selected.
     */
    public void setTracks(List<Track> newTracks, boolean multiSelectMode, Set<String> selectedUris) {
        tracks.clear();
        if (newTracks != null) {
            tracks.addAll(newTracks);
        }
        this.multiSelectMode = multiSelectMode;
        this.selectedUris.clear();
        if (selectedUris != null) {
            this.selectedUris.addAll(selectedUris);
        }
        notifyDataSetChanged();
    }

    /**
     * Returns early when the value is unchanged, including null to null, which avoids rebinding
     * every visible row on repeated calls.
     */
    public void setPlayingUri(String playingUri) {
        if ((this.playingUri == null && playingUri == null)
                || (this.playingUri != null && this.playingUri.equals(playingUri))) {
            return;
        }
        this.playingUri = playingUri;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return tracks.size();
    }

    @Override
    public Track getItem(int position) {
        return tracks.get(position);
    }

    @Override
    public long getItemId(int position) {
        return tracks.get(position).id;
    }

    /**
     * Item ids come from Track.id, so this is only correct while each id stays the same for a
     * given track across setTracks calls.
     */
    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        // A row is reused only if it was built by buildHolder here, which is a LinearLayout tagged
        // with a Holder. Any other view is replaced with a new row.
        if (convertView instanceof LinearLayout && convertView.getTag() instanceof Holder) {
            holder = (Holder) convertView.getTag();
        } else {
            holder = buildHolder();
            convertView = holder.row;
            convertView.setTag(holder);
        }

        Track track = tracks.get(position);
        boolean playing = playingUri != null && playingUri.equals(track.uri);
        // Recycled rows keep the last track's colors and visibility, so every state-dependent
        // property is set again on each bind.
        holder.row.setBackgroundColor(Color.WHITE);
        holder.playingIndicator.setVisibility(playing ? View.VISIBLE : View.INVISIBLE);
        holder.title.setTextColor(playing ? 0xFF5B8DEF : COLOR_HEADER);
        holder.size.setTextColor(COLOR_META);
        holder.date.setTextColor(COLOR_META);
        holder.title.setText(displayTitle(track));
        holder.size.setText(sizeText(track));
        holder.date.setText(formatDate(track.dateAddedSeconds));
        // Looked up once per bind and shared by the visible cover and the prefetch calls, so both
        // use the same preferred cover.
        String preferredCoverUri = preferredCoverUri();
        CoverLoader.applyTrackCover(holder.cover, context, track, tagStore, preferredCoverUri, coverSizePx);
        prefetchAhead(position, preferredCoverUri);

        holder.checkBox.setVisibility(multiSelectMode ? View.VISIBLE : View.GONE);
        holder.checkBox.setChecked(selectedUris.contains(track.uri));
        return convertView;
    }

    private String preferredCoverUri() {
        if (tagStore == null || preferredCoverTag == null) {
            return null;
        }
        return tagStore.getTagCoverUri(preferredCoverTag);
    }

    /**
     * Prefetches up to two following tracks, clamped to the list end. With 10 tracks, position 8
     * gives end 9 and prefetches index 9 only. Position 9 gives end 9 and a loop start of 10, so
     * nothing is prefetched.
     */
    private void prefetchAhead(int position, String preferredCoverUri) {
        int end = Math.min(tracks.size() - 1, position + 2);
        for (int index = position + 1; index <= end; index++) {
            CoverLoader.prefetchTrackCover(context, tracks.get(index), tagStore, preferredCoverUri, coverSizePx);
        }
    }

    private String sizeText(Track track) {
        if (track == null || track.uri == null) {
            return "--";
        }
        String cached = sizeCache.get(track.uri);
        if (cached != null) {
            return cached;
        }
        String value = track.sizeText();
        sizeCache.put(track.uri, value);
        return value;
    }

    /**
     * Filename display from the TagStore takes priority over metadata. Otherwise a null, blank or
     * literal "未知歌曲" title also falls back to the display name without its .mp3 suffix.
     */
    private String displayTitle(Track track) {
        if (tagStore != null && tagStore.useFilenameDisplay()) {
            return stripMp3Extension(track.displayName);
        }
        if (track.title == null || track.title.trim().isEmpty() || "未知歌曲".equals(track.title)) {
            return stripMp3Extension(track.displayName);
        }
        return track.title;
    }

    /**
     * The suffix check ignores case, so "Song.MP3" becomes "Song", while "Song.flac" is returned
     * unchanged. A null name becomes an empty string.
     */
    private String stripMp3Extension(String displayName) {
        if (displayName == null) {
            return "";
        }
        return displayName.toLowerCase(Locale.ROOT).endsWith(".mp3")
                ? displayName.substring(0, displayName.length() - 4)
                : displayName;
    }

    /**
     * Zero or negative seconds show "--". Any other value is multiplied by 1000 to get the
     * milliseconds that Date expects.
     */
    private String formatDate(long seconds) {
        if (seconds <= 0L) {
            return "--";
        }
        String cached = dateCache.get(seconds);
        if (cached != null) {
            return cached;
        }
        String value = dateFormat.format(new Date(seconds * 1000L));
        dateCache.put(seconds, value);
        return value;
    }

    /**
     * Builds each row from left to right: playing indicator bar, checkbox, cover and then a text
     * column. In the text column the title sits above a meta row in which size and date share the
     * width equally through a layout weight of 1 each.
     */
    private Holder buildHolder() {
        Holder holder = new Holder();
        holder.row = new LinearLayout(context);
        holder.row.setOrientation(LinearLayout.HORIZONTAL);
        holder.row.setGravity(Gravity.CENTER_VERTICAL);
        holder.row.setPadding(0, dp(10), dp(14), dp(10));
        holder.row.setMinimumHeight(dp(82));
        holder.row.setBackgroundColor(Color.WHITE);

        holder.playingIndicator = new View(context);
        holder.playingIndicator.setBackgroundColor(0xFF5B8DEF);
        holder.playingIndicator.setVisibility(View.INVISIBLE);
        LinearLayout.LayoutParams indicatorParams = new LinearLayout.LayoutParams(dp(4), dp(62));
        holder.row.addView(holder.playingIndicator, indicatorParams);

        holder.checkBox = new CheckBox(context);
        // Making the checkbox neither clickable nor focusable keeps taps and focus on the list
        // row. Its checked state is only set from selectedUris in getView.
        holder.checkBox.setClickable(false);
        holder.checkBox.setFocusable(false);
        holder.row.addView(holder.checkBox);

        holder.cover = new ImageView(context);
        holder.cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
        holder.cover.setBackgroundColor(Color.WHITE);
        CoverLoader.applyDefault(holder.cover);
        LinearLayout.LayoutParams coverParams = new LinearLayout.LayoutParams(dp(52), dp(52));
        coverParams.leftMargin = dp(14);
        holder.row.addView(holder.cover, coverParams);

        LinearLayout textColumn = new LinearLayout(context);
        textColumn.setOrientation(LinearLayout.VERTICAL);
        textColumn.setPadding(dp(12), 0, 0, 0);

        holder.title = new TextView(context);
        holder.title.setTextColor(COLOR_HEADER);
        holder.title.setTextSize(15);
        holder.title.setSingleLine(true);
        textColumn.addView(holder.title);

        LinearLayout metaRow = new LinearLayout(context);
        metaRow.setOrientation(LinearLayout.HORIZONTAL);
        metaRow.setPadding(0, dp(4), 0, 0);

        holder.size = new TextView(context);
        holder.size.setTextColor(COLOR_META);
        holder.size.setTextSize(12);
        metaRow.addView(holder.size, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        holder.date = new TextView(context);
        holder.date.setTextColor(COLOR_META);
        holder.date.setTextSize(12);
        holder.date.setGravity(Gravity.END);
        metaRow.addView(holder.date, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        textColumn.addView(metaRow);

        holder.row.addView(textColumn, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return holder;
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating. At density 2.75, dp(10) gives
     * 27.5 + 0.5 = 28.
     */
    private int dp(int value) {
        return (int) (value * density + 0.5f);
    }

    private static class Holder {
        LinearLayout row;
        View playingIndicator;
        CheckBox checkBox;
        ImageView cover;
        TextView title;
        TextView size;
        TextView date;
    }
}
