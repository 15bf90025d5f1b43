/*
 * Supplies rows for a list of tracks and builds each row in code: an optional selection checkbox,
 * a 64dp cover, the title with each match of the current query highlighted, size, date added and
 * the track's tag names. setResults replaces the tracks and the query, and setMultiSelectMode
 * toggles the checkboxes and sets which track URIs show as checked. Both copy their input and then
 * call notifyDataSetChanged. The title mode and tags are read from TagStore each time a row is
 * bound, so changes there show after the next refresh.
 */
package com.example.tagmusicplayer;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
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
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class SearchResultAdapter extends BaseAdapter {
    private final Context context;
    private final TagStore tagStore;
    private final List<Track> tracks = new ArrayList<>();
    /**
     * URIs of the tracks whose checkbox shows as checked; it is a copy, so later changes to the
     * caller's set show only after setMultiSelectMode is called again.
     */
    private final Set<String> selectedUris = new HashSet<>();
    /**
     * One formatter with a Chinese-locale year-month-day pattern, reused for every row.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy年M月d日", Locale.CHINA);
    /**
     * Cached once so that dp() does not query display metrics on every bind.
     */
    private final float density;
    private boolean multiSelectMode;
    private String query = "";

    public SearchResultAdapter(Context context, TagStore tagStore) {
        this.context = context;
        this.tagStore = tagStore;
        this.density = context.getResources().getDisplayMetrics().density;
    }

    /**
     * Null results give an empty list. The query is trimmed, and null becomes "", so an all-space
     * query turns highlighting off.
     */
    public void setResults(List<Track> results, String query) {
        tracks.clear();
        if (results != null) {
            tracks.addAll(results);
        }
        this.query = query == null ? "" : query.trim();
        notifyDataSetChanged();
    }

    public void setMultiSelectMode(boolean enabled, Set<String> selectedUris) {
        this.multiSelectMode = enabled;
        this.selectedUris.clear();
        if (selectedUris != null) {
            this.selectedUris.addAll(selectedUris);
        }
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

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        // A recycled view is reused only when it is one of this adapter's rows, recognised by the
        // Holder in its tag; anything else gets a fresh row.
        if (convertView instanceof LinearLayout && convertView.getTag() instanceof Holder) {
            holder = (Holder) convertView.getTag();
        } else {
            holder = buildHolder();
            convertView = holder.root;
            convertView.setTag(holder);
        }

        Track track = tracks.get(position);
        String title = displayTitle(track);
        holder.title.setText(highlight(title, query));
        holder.size.setText(track.sizeText());
        // dateAddedSeconds is in seconds while Date needs milliseconds; zero or negative values,
        // as for a track with no known add time, show "--".
        holder.date.setText(track.dateAddedSeconds <= 0
                ? "--"
                : dateFormat.format(new Date(track.dateAddedSeconds * 1000L)));
        // Tag names are wrapped in slashes, e.g. "/rock · calm/".
        holder.tags.setText("/" + tagText(track) + "/");

        CoverLoader.applyTrackCover(holder.cover, context, track, tagStore, dp(64));

        // Visibility and checked state are set on every bind, because a recycled row still shows
        // the state of the track it held before.
        holder.checkBox.setVisibility(multiSelectMode ? View.VISIBLE : View.GONE);
        holder.checkBox.setChecked(selectedUris.contains(track.uri));
        return convertView;
    }

    /**
     * Builds one row: the text column takes all width beside the checkbox and cover. In the meta
     * line, size and date each get weight 1 and split the width evenly, with the date
     * right-aligned.
     */
    private Holder buildHolder() {
        Holder holder = new Holder();
        holder.root = new LinearLayout(context);
        holder.root.setOrientation(LinearLayout.HORIZONTAL);
        holder.root.setGravity(Gravity.CENTER_VERTICAL);
        holder.root.setPadding(dp(12), dp(9), dp(14), dp(9));
        holder.root.setBackgroundColor(Color.WHITE);

        holder.checkBox = new CheckBox(context);
        holder.checkBox.setVisibility(View.GONE);
        holder.root.addView(holder.checkBox, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        holder.cover = new ImageView(context);
        holder.cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
        holder.cover.setBackgroundColor(0xfff1f1f1);
        holder.root.addView(holder.cover, new LinearLayout.LayoutParams(dp(64), dp(64)));

        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setPadding(dp(12), 0, 0, 0);

        holder.title = new TextView(context);
        holder.title.setTextColor(0xff111111);
        holder.title.setTextSize(18f);
        holder.title.setSingleLine(true);
        texts.addView(holder.title);

        LinearLayout meta = new LinearLayout(context);
        meta.setOrientation(LinearLayout.HORIZONTAL);
        meta.setPadding(0, dp(3), 0, 0);

        holder.size = new TextView(context);
        holder.size.setTextColor(0xff777777);
        holder.size.setTextSize(14f);
        meta.addView(holder.size, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        holder.date = new TextView(context);
        holder.date.setTextColor(0xff777777);
        holder.date.setTextSize(14f);
        holder.date.setGravity(Gravity.END);
        meta.addView(holder.date, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        texts.addView(meta);

        holder.tags = new TextView(context);
        holder.tags.setTextColor(0xff777777);
        holder.tags.setTextSize(14f);
        holder.tags.setSingleLine(true);
        holder.tags.setPadding(0, dp(2), 0, 0);
        texts.addView(holder.tags);

        holder.root.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        return holder;
    }

    /**
     * File-name mode in TagStore takes priority. Otherwise the embedded title is used unless it is
     * blank or equals the fixed placeholder title, and then the display name without ".mp3" is
     * used.
     */
    private String displayTitle(Track track) {
        if (tagStore != null && tagStore.useFilenameDisplay()) {
            return stripMp3Extension(track.displayName);
        }
        if (track.title != null && !track.title.trim().isEmpty() && !"未知歌曲".equals(track.title)) {
            return track.title;
        }
        return stripMp3Extension(track.displayName);
    }

    private String stripMp3Extension(String value) {
        if (value == null) {
            return "";
        }
        if (value.toLowerCase(Locale.ROOT).endsWith(".mp3")) {
            return value.substring(0, value.length() - 4);
        }
        return value;
    }

    /**
     * Marks every case-insensitive match with a background span. The search resumes after each
     * match, so matches never overlap: "aaaa" with query "aa" gets spans at 0–2 and 2–4.
     */
    private CharSequence highlight(String value, String query) {
        if (query == null || query.trim().isEmpty()) {
            return value;
        }
        SpannableString spannable = new SpannableString(value);
        String lowerValue = value.toLowerCase(Locale.ROOT);
        String lowerQuery = query.toLowerCase(Locale.ROOT);
        int start = 0;
        while ((start = lowerValue.indexOf(lowerQuery, start)) >= 0) {
            spannable.setSpan(
                    new BackgroundColorSpan(0xfffff176),
                    start,
                    start + lowerQuery.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            start += lowerQuery.length();
        }
        return spannable;
    }

    /**
     * Joins tag names with " · " in the order TagStore's set yields them; a null store or track,
     * or a track with no tags, gives a fixed label instead.
     */
    private String tagText(Track track) {
        if (tagStore == null || track == null) {
            return "无TAG";
        }
        Set<Tag> tags = tagStore.tagsFor(track.uri);
        if (tags.isEmpty()) {
            return "无TAG";
        }
        StringBuilder text = new StringBuilder();
        for (Tag tag : tags) {
            if (text.length() > 0) {
                text.append(" · ");
            }
            text.append(tag.name);
        }
        return text.toString();
    }

    /**
     * Converts dp to pixels, rounding to nearest by adding 0.5 before truncation: at density 2.75,
     * 12dp is 33.0 + 0.5, giving 33 px; at 1.5, 9dp is 13.5 + 0.5, giving 14 px.
     */
    private int dp(int value) {
        return (int) (value * density + 0.5f);
    }

    /**
     * Keeps one row's child views so that a recycled row can be rebound without walking its view
     * hierarchy.
     */
    private static class Holder {
        LinearLayout root;
        CheckBox checkBox;
        ImageView cover;
        TextView title;
        TextView size;
        TextView date;
        TextView tags;
    }
}
