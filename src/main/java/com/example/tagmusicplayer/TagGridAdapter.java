/*
 * Supplies a grid of tag cards, each a cover area above a title and a subtitle, all built in code.
 * Callers push data with setTags and selection with setSelection; both copy their inputs and call
 * notifyDataSetChanged. getView then rebinds recycled cards through a Holder kept as the view tag.
 * Covers are fetched through CoverLoader using the URI that TagStore returns, and a per-card bind
 * key skips reloading when the card already shows that tag and cover. A tag without its own cover
 * shows its cover track's cover.
 */
package com.example.tagmusicplayer;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TagGridAdapter extends BaseAdapter {
    public static final int ACCENT = 0xff7eb8e8;

    private final Context context;
    private final List<Tag> tags = new ArrayList<>();
    private final List<String> subtitles = new ArrayList<>();
    private final List<Track> coverTracks = new ArrayList<>();
    /**
     * Holds Tag.key() values, so selection matching ignores case and surrounding whitespace in the
     * same way Tag equality does.
     */
    private final HashSet<String> selectedKeys = new HashSet<>();
    private final float density;
    private boolean multiSelect;
    private TagStore tagStore;

    private static class Holder {
        FrameLayout coverFrame;
        ImageView cover;
        TextView placeholder;
        TextView title;
        TextView subtitle;
        /**
         * Cover URI and tag key last bound to this card; getView compares against it to skip
         * needless cover reloads.
         */
        String boundKey;
    }

    public TagGridAdapter(Context context) {
        this.context = context;
        this.density = context.getResources().getDisplayMetrics().density;
    }

    public void setTagStore(TagStore tagStore) {
        this.tagStore = tagStore;
    }

    /**
     * The three lists are matched by index. A null argument leaves its list empty, and a shorter
     * subtitle list just leaves later cards without a subtitle.
     */
    public void setTags(List<Tag> tagItems, List<String> subtitleItems, List<Track> coverTracks) {
        tags.clear();
        subtitles.clear();
        this.coverTracks.clear();
        if (tagItems != null) tags.addAll(tagItems);
        if (subtitleItems != null) subtitles.addAll(subtitleItems);
        if (coverTracks != null) this.coverTracks.addAll(coverTracks);
        notifyDataSetChanged();
    }

    /** 多选状态由外部管理，适配器只负责标出选中项的背景色。 */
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
        // Position doubles as the id, so ids are not stable across setTags calls.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        LinearLayout root;
        // A recycled view is reused only when it is a card built by buildItem, recognised by its
        // Holder tag; anything else gets a fresh card.
        if (convertView instanceof LinearLayout && convertView.getTag() instanceof Holder) {
            root = (LinearLayout) convertView;
            holder = (Holder) convertView.getTag();
        } else {
            root = buildItem();
            holder = (Holder) root.getTag();
        }

        Tag item = tags.get(position);
        holder.title.setText(item.name);
        // Highlighting needs multi-select on; with it off, cards stay white even if keys were
        // passed.
        boolean selected = multiSelect && selectedKeys.contains(item.key());
        root.setBackgroundColor(selected ? 0xffd6eaf8 : Color.WHITE);
        String subtitle = position < subtitles.size() ? subtitles.get(position) : "";
        // A missing, null or empty subtitle is shown as a single space rather than as empty text.
        holder.subtitle.setText(subtitle == null || subtitle.isEmpty() ? " " : subtitle);

        // 封面高度按父视图宽度的一半计算，尚未测量时使用默认值。
        int width = parent.getWidth();
        // At density 3 with a 1080 px wide parent this gives max(360, 540 - 36) = 504 px. Before
        // the parent is measured its width is 0, which gives dp(160) = 480 px.
        int coverSize = width > 0 ? Math.max(dp(120), width / 2 - dp(12)) : dp(160);
        ViewGroup.LayoutParams params = holder.coverFrame.getLayoutParams();
        // Layout params are reassigned only when the height actually changes, which avoids a
        // layout request on every bind.
        if (params != null && params.height != coverSize) {
            params.height = coverSize;
            holder.coverFrame.setLayoutParams(params);
        }
        String tagCover = tagStore == null ? null : tagStore.getTagCoverUri(item);
        Track coverTrack = position < coverTracks.size() ? coverTracks.get(position) : null;
        // Because the cover URI and cover track are part of the key, changing either yields a new
        // key and reloads the image, even on a card already showing that tag.
        String bindKey = (tagCover == null ? "" : tagCover) + "|" + item.key()
                + (coverTrack == null ? "" : "|" + coverTrack.uri);
        if (!bindKey.equals(holder.boundKey)) {
            holder.boundKey = bindKey;
            holder.cover.setVisibility(View.VISIBLE);
            holder.placeholder.setVisibility(View.GONE);

            // A null or empty cover URI falls back to the supplied cover track, then to the default
            // image.
            if (tagCover != null && !tagCover.isEmpty()) {
                CoverLoader.applyTrackCover(holder.cover, context, null, tagStore, tagCover, coverSize);
            } else if (coverTrack != null) {
                CoverLoader.applyTrackCover(holder.cover, context, coverTrack, tagStore, coverSize);
            } else {
                CoverLoader.applyDefault(holder.cover);
            }
        }
        return root;
    }

    private void showPlaceholder(Holder holder) {
        holder.cover.setImageDrawable(null);
        holder.cover.setVisibility(View.GONE);
        holder.placeholder.setVisibility(View.VISIBLE);
    }

    private LinearLayout buildItem() {
        Holder holder = new Holder();
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        root.setPadding(dp(6), dp(8), dp(6), dp(4));

        holder.coverFrame = new FrameLayout(context);
        holder.coverFrame.setBackgroundColor(0xfff5f5f5);
        holder.cover = new ImageView(context);
        holder.cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
        holder.coverFrame.addView(holder.cover, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        holder.placeholder = new TextView(context);
        holder.placeholder.setText("tag封面");
        holder.placeholder.setTextColor(Color.BLACK);
        holder.placeholder.setTextSize(13);
        holder.placeholder.setGravity(Gravity.CENTER);
        GradientDrawable placeholderBg = new GradientDrawable();
        placeholderBg.setShape(GradientDrawable.OVAL);
        placeholderBg.setColor(0xffe0e0e0);
        holder.placeholder.setBackground(placeholderBg);
        FrameLayout.LayoutParams placeholderParams = new FrameLayout.LayoutParams(dp(92), dp(92));
        placeholderParams.gravity = Gravity.CENTER;
        holder.coverFrame.addView(holder.placeholder, placeholderParams);
        root.addView(holder.coverFrame, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(160)));

        View line = new View(context);
        line.setBackgroundColor(0xffeeeeee);
        root.addView(line, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(1)));

        LinearLayout info = new LinearLayout(context);
        info.setOrientation(LinearLayout.VERTICAL);
        info.setBackgroundColor(Color.WHITE);
        info.setPadding(dp(8), dp(8), dp(8), dp(10));
        holder.title = new TextView(context);
        holder.title.setTextColor(0xff212121);
        holder.title.setTextSize(14);
        holder.title.setSingleLine(true);
        info.addView(holder.title);
        holder.subtitle = new TextView(context);
        holder.subtitle.setTextColor(0xff9e9e9e);
        holder.subtitle.setTextSize(12);
        holder.subtitle.setSingleLine(true);
        holder.subtitle.setPadding(0, dp(2), 0, 0);
        info.addView(holder.subtitle);
        root.addView(info);

        root.setTag(holder);
        return root;
    }

    private int dp(int value) {
        // Converts dp to pixels, rounding to nearest: at density 1.5, dp(12) = 18 + 0.5, which
        // truncates to 18.
        return (int) (value * density + 0.5f);
    }
}
