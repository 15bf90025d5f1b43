/*
 * Supplies list rows for tags, built in code rather than inflated. Data arrives through setTags
 * and setSelection, which copy their inputs and call notifyDataSetChanged. getView then rebinds
 * recycled rows through a Holder stored as the view tag. Cover loading goes through CoverLoader
 * with the URI that TagStore gives, or else with the tag's cover track, and it is skipped when the
 * row already shows the same cover and tag.
 */
package com.example.tagmusicplayer;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Tag 主页列表：左侧正方形缩略封面，右侧 tag 名与音乐数量。
 */
public class TagThumbAdapter extends BaseAdapter {
    private final Context context;
    private final List<Tag> tags = new ArrayList<>();
    private final List<String> counts = new ArrayList<>();
    private final List<Track> coverTracks = new ArrayList<>();
    private final HashSet<String> selectedKeys = new HashSet<>();
    private final float density;
    private boolean multiSelect;
    private TagStore tagStore;

    private static class Holder {
        ImageView cover;
        TextView title;
        TextView count;
        /**
         * Cover URI plus tag key last bound to this row; an equal key in getView means the image
         * is already current.
         */
        String boundKey;
    }

    public TagThumbAdapter(Context context) {
        this.context = context;
        this.density = context.getResources().getDisplayMetrics().density;
    }

    public void setTagStore(TagStore tagStore) {
        this.tagStore = tagStore;
    }

    /**
     * countItems is matched to tagItems by index and holds display strings, not numbers. Null
     * arguments leave the lists empty.
     */
    public void setTags(List<Tag> tagItems, List<String> countItems, List<Track> coverTracks) {
        tags.clear();
        counts.clear();
        this.coverTracks.clear();
        if (tagItems != null) tags.addAll(tagItems);
        if (countItems != null) counts.addAll(countItems);
        if (coverTracks != null) this.coverTracks.addAll(coverTracks);
        notifyDataSetChanged();
    }

    /**
     * keys are Tag.key() values owned by the caller. They are copied, and they highlight rows only
     * while multiSelect is true.
     */
    public void setSelection(boolean multiSelect, Set<String> keys) {
        this.multiSelect = multiSelect;
        selectedKeys.clear();
        if (keys != null) selectedKeys.addAll(keys);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return tags.size();
    }

    @Override
    public Tag getItem(int position) {
        return tags.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        LinearLayout root;
        // Only a row built by buildItem, recognised by its Holder tag, is recycled.
        if (convertView instanceof LinearLayout && convertView.getTag() instanceof Holder) {
            root = (LinearLayout) convertView;
            holder = (Holder) convertView.getTag();
        } else {
            root = buildItem();
            holder = (Holder) root.getTag();
        }

        Tag item = tags.get(position);
        holder.title.setText(item.name);
        boolean selected = multiSelect && selectedKeys.contains(item.key());
        root.setBackgroundColor(selected ? 0xffd6eaf8 : Color.WHITE);
        // Positions past the end of the count list show a zero count label instead of throwing.
        String countLabel = position < counts.size() ? counts.get(position) : "0首";
        holder.count.setText(countLabel);

        String tagCover = tagStore == null ? null : tagStore.getTagCoverUri(item);
        Track coverTrack = position < coverTracks.size() ? coverTracks.get(position) : null;
        // Because the URI and cover track are part of the key, assigning a new cover to a tag
        // forces a reload on the next bind.
        String bindKey = (tagCover == null ? "" : tagCover) + "|" + item.key()
                + (coverTrack == null ? "" : "|" + coverTrack.uri);
        if (!bindKey.equals(holder.boundKey)) {
            holder.boundKey = bindKey;
            // The requested size equals the 56 dp view size, for example 168 px at density 3.
            int coverPx = dp(56);
            // A null or empty URI shows the supplied cover track's cover, else the default cover.
            if (tagCover != null && !tagCover.isEmpty()) {
                CoverLoader.applyTrackCover(holder.cover, context, null, tagStore, tagCover, coverPx);
            } else if (coverTrack != null) {
                CoverLoader.applyTrackCover(holder.cover, context, coverTrack, tagStore, coverPx);
            } else {
                CoverLoader.applyDefault(holder.cover);
            }
        }
        return root;
    }

    private LinearLayout buildItem() {
        Holder holder = new Holder();
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.HORIZONTAL);
        root.setGravity(Gravity.CENTER_VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        root.setPadding(dp(14), dp(10), dp(6), dp(10));

        holder.cover = new ImageView(context);
        holder.cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
        holder.cover.setBackgroundColor(0xffececec);
        root.addView(holder.cover, new LinearLayout.LayoutParams(dp(56), dp(56)));

        LinearLayout info = new LinearLayout(context);
        info.setOrientation(LinearLayout.VERTICAL);
        info.setPadding(dp(12), 0, dp(8), 0);
        holder.title = new TextView(context);
        holder.title.setTextColor(0xff212121);
        holder.title.setTextSize(16);
        holder.title.setSingleLine(true);
        info.addView(holder.title);
        holder.count = new TextView(context);
        holder.count.setTextColor(0xff9e9e9e);
        holder.count.setTextSize(13);
        holder.count.setSingleLine(true);
        holder.count.setPadding(0, dp(4), 0, 0);
        info.addView(holder.count);
        // Zero width with weight 1 gives the text column all the width left after the cover, so
        // the single-line title and count are limited to that space.
        root.addView(info, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        root.setTag(holder);
        return root;
    }

    private int dp(int value) {
        // Rounds to the nearest pixel: 56 dp at density 2.75 is 154 + 0.5, which truncates to 154.
        return (int) (value * density + 0.5f);
    }
}
