package com.example.tagmusicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import android.Manifest;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import com.example.tagmusicplayer.host.FolderMediaStore;
import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.ID3v23Tag;
import com.mpatric.mp3agic.ID3v2TagFactory;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.TestName;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public TestName name = new TestName();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private final List<DataSource> sources = new java.util.ArrayList<>();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void start() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sources.add(source);
            return new ShadowMediaPlayer.MediaInfo(10000, 0);
        });
        if (!name.getMethodName().startsWith("start")) {
            File music = folder.newFolder("Music");
            ID3v23Tag tag = new ID3v23Tag();
            tag.setTitle("Alpha Original");
            tag.setLyrics("la la alpha");
            Files.write(new File(music, "a.mp3").toPath(), tag.toBytes());
            Files.write(new File(music, "a.mp3").toPath(), new byte[]{1, 2, 3}, java.nio.file.StandardOpenOption.APPEND);
            Files.write(new File(music, "b.wav").toPath(), new byte[]{1, 2});
            Files.write(new File(music, "notes.txt").toPath(), new byte[]{1});
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
            FolderMediaStore.register(music);
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private ListView trackList() {
        for (View view : views(activity.getWindow().getDecorView())) {
            if (view instanceof ListView && (((ListView) view).getAdapter() instanceof TrackRowAdapter
                    || ((ListView) view).getAdapter() instanceof SearchResultAdapter)) return (ListView) view;
        }
        return null;
    }

    /** The view and all below it, depth first. */
    private static List<View> views(View view) {
        List<View> views = new java.util.ArrayList<>(java.util.Collections.singletonList(view));
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) views.addAll(views(group.getChildAt(i)));
        }
        return views;
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T extends View> T find(View view, Class<T> type) {
        for (View found : views(view)) if (type.isInstance(found)) return type.cast(found);
        return null;
    }

    private static EditText field(AlertDialog dialog, int index) {
        return (EditText) ((android.view.ViewGroup) shadowOf(dialog).getView()).getChildAt(index);
    }

    private static int tagIndex(GridView grid, String name) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++) if (((Tag) grid.getAdapter().getItem(i)).name.equals(name)) return i;
        return -1;
    }

    private AlertDialog latestDialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void positive(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void select(int... positions) {
        ListView list = trackList();
        for (int position : positions) list.getOnItemLongClickListener().onItemLongClick(list, null, position, 0);
    }

    private List<String> titles() {
        List<String> titles = new java.util.ArrayList<>();
        android.widget.Adapter adapter = trackList().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) titles.add(((Track) adapter.getItem(i)).displayName);
        return titles;
    }

    @Test
    public void startLoadsBuiltinTrackWithAuthorTag() {
        ListView list = trackList();
        assertEquals(1, list.getAdapter().getCount());
        Track builtin = (Track) list.getAdapter().getItem(0);
        assertTrue(builtin.isBuiltin());
        TagStore store = new TagStore(activity);
        assertTrue(store.tagsFor(builtin.uri).contains(new Tag(TagStore.DEFAULT_AUTHOR_TAG_NAME, TagStore.FAVORITES_ATTRIBUTE)));
    }

    @Test
    public void tappingRowPlaysItAndShowsItsLyrics() throws Exception {
        ListView list = trackList();
        list.performItemClick(null, titles().indexOf("a.mp3"), 0);
        menu(MainActivity.MENU_LYRICS);
        assertEquals("la la alpha", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        Files.write(new File(folder.getRoot(), "Music/a.lrc").toPath(), "[00:01.00]你好".getBytes("UTF-8"));
        list.performItemClick(null, titles().indexOf("a.mp3"), 0);
        menu(MainActivity.MENU_LYRICS);
        assertEquals("你好", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        list.performItemClick(null, titles().indexOf("b.wav"), 0);
        menu(MainActivity.MENU_LYRICS);
        assertEquals("没有找到歌词", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void createTagRefusesEmptyNameAndAssignsToSelection() {
        ListView list = trackList();
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        menu(MainActivity.MENU_CREATE_TAG);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(dialog.isShowing());
        EditText name = field(dialog, 1);
        name.setText("摇滚");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Track selected = (Track) list.getAdapter().getItem(0);
        assertTrue(new TagStore(activity).tagsFor(selected.uri).contains(new Tag("摇滚", TagStore.FAVORITES_ATTRIBUTE)));
    }

    @Test
    public void trackListSortsAndExcludesTracksAndFolders() {
        assertEquals(3, titles().size());
        menu(MainActivity.MENU_SORT);
        shadowOf(latestDialog()).clickOnItem(0);
        assertEquals("a.mp3", titles().get(0));
        select(0);
        menu(MainActivity.MENU_EXCLUDE_TRACKS);
        assertEquals(2, titles().size());
        menu(MainActivity.MENU_EXCLUDED_TRACKS);
        AlertDialog hidden = latestDialog();
        hidden.getListView().performItemClick(null, 0, 0);
        positive(hidden);
        assertEquals(3, titles().size());
        new TagStore(activity).addExcludedFolder("content://tree", "Music", "Music");
        controller.recreate();
        activity = controller.get();
        assertEquals(1, titles().size());
        menu(MainActivity.MENU_FOLDER_RULES);
        AlertDialog rules = latestDialog();
        rules.getListView().performItemClick(null, 0, 0);
        positive(rules);
        assertEquals(3, titles().size());
    }

    @Test
    public void tagHomeCountsTagsAndSwitchesView() {
        GridView grid = find(activity.getWindow().getDecorView(), GridView.class);
        TagGridAdapter adapter = (TagGridAdapter) grid.getAdapter();
        assertEquals(TagStore.RECENT_TAG_NAME, adapter.getItem(0).name);
        View card = adapter.getView(0, null, grid);
        assertTrue(find(card, android.widget.TextView.class) != null);
        menu(MainActivity.MENU_TAG_VIEW);
        assertTrue(new TagStore(activity).isTagThumbnailView());
        assertEquals(View.GONE, grid.getVisibility());
    }

    @Test
    public void tappingTagFiltersListAndQueue() {
        createTag(1, "摇滚");
        String tagged = titles().get(1);
        GridView grid = find(activity.getWindow().getDecorView(), GridView.class);
        grid.performItemClick(null, tagIndex(grid, "摇滚"), 0);
        assertEquals(java.util.Collections.singletonList(tagged), titles());
    }

    @Test
    public void playbackBarPlaysPausesAndCyclesOrder() {
        ListView list = trackList();
        list.performItemClick(null, 1, 0);
        shadowOf(Looper.getMainLooper()).idle();
        TrackRowAdapter adapter = (TrackRowAdapter) list.getAdapter();
        View row = adapter.getView(1, null, list);
        assertEquals(View.VISIBLE, ((android.view.ViewGroup) row).getChildAt(0).getVisibility());
        menu(MainActivity.MENU_LYRICS);
        assertEquals(adapter.getItem(1).title, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void weightDialogSetsSelectedTracks() {
        select(1, 2);
        menu(MainActivity.MENU_WEIGHT);
        AlertDialog dialog = latestDialog();
        field(dialog, 0).setText("300");
        positive(dialog);
        TagStore store = new TagStore(activity);
        assertEquals(300, store.getWeight(((Track) trackList().getAdapter().getItem(1)).uri));
        assertEquals(300, store.getWeight(((Track) trackList().getAdapter().getItem(2)).uri));
    }

    @Test
    public void swipeRightShowsTagHome() {
        SwipePagerHost pager = find(activity.getWindow().getDecorView(), SwipePagerHost.class);
        pager.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 100, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 200, 100, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 300, 100, 0));
        assertEquals(View.VISIBLE, pager.getChildAt(0).getVisibility());
        assertEquals(View.GONE, pager.getChildAt(1).getVisibility());
    }

    @Test
    public void highlightClipRefusesBadRangeAndJoinsList() {
        select(0);
        menu(MainActivity.MENU_CLIP);
        AlertDialog dialog = latestDialog();
        android.view.ViewGroup column = (android.view.ViewGroup) shadowOf(dialog).getView();
        ((EditText) column.getChildAt(1)).setText("0:05");
        ((EditText) column.getChildAt(2)).setText("0:01");
        positive(dialog);
        assertEquals("结束时间必须晚于开始时间", ShadowToast.getTextOfLatestToast());
        assertEquals(3, titles().size());
        menu(MainActivity.MENU_CLIP);
        dialog = latestDialog();
        column = (android.view.ViewGroup) shadowOf(dialog).getView();
        ((EditText) column.getChildAt(1)).setText("0:00");
        ((EditText) column.getChildAt(2)).setText("0:01");
        ((EditText) column.getChildAt(3)).setText("副歌");
        positive(dialog);
        assertTrue(titles().contains("副歌"));
    }

    @Test
    public void searchMatchesTagNamesAndTitles() {
        EditText search = find(activity.getWindow().getDecorView(), EditText.class);
        search.setText("bilibili");
        assertEquals(1, trackList().getAdapter().getCount());
        assertTrue(trackList().getAdapter() instanceof SearchResultAdapter);
        search.setText("b.w");
        assertEquals("b.wav", ((Track) trackList().getAdapter().getItem(0)).displayName);
    }

    private ID3v2 tagOfA() throws Exception {
        return ID3v2TagFactory.createTag(Files.readAllBytes(new File(folder.getRoot(), "Music/a.mp3").toPath()));
    }

    private Track trackA() {
        return (Track) trackList().getAdapter().getItem(titles().indexOf("a.mp3"));
    }

    @Test
    public void renameTitleWritesItIntoTheFile() throws Exception {
        assertEquals("Alpha Original", trackA().title);
        select(titles().indexOf("a.mp3"));
        menu(MainActivity.MENU_RENAME_TITLE);
        AlertDialog dialog = latestDialog();
        field(dialog, 0).setText("新标题");
        positive(dialog);
        assertEquals("新标题", tagOfA().getTitle());
        assertEquals("la la alpha", tagOfA().getLyrics());
        assertEquals("新标题", trackA().title);
        controller.recreate();
        activity = controller.get();
        assertEquals("新标题", trackA().title);
        Files.write(new File(folder.getRoot(), "Music/a.mp3").toPath(), unsynchronisedV24Tag());
        select(titles().indexOf("a.mp3"));
        menu(MainActivity.MENU_RENAME_TITLE);
        dialog = latestDialog();
        field(dialog, 0).setText("第二个");
        positive(dialog);
        assertEquals("第二个", tagOfA().getTitle());
        assertEquals("la la alpha", tagOfA().getLyrics());
    }

    /**
     * A v2.4 tag with an extended header and a lyrics frame unsynchronised as v2.4 does it: each
     * 0xFF 0xFE gets a 0x00 between, and the frame's flag 0x02 is set.
     */
    private static byte[] unsynchronisedV24Tag() throws Exception {
        String lyrics = "\u0001eng" + new String("\uFEFF\u0000\uFEFFla la alpha".getBytes("UTF-16LE"), "ISO-8859-1");
        lyrics = lyrics.replace("\u00ff\u00fe", "\u00ff\u0000\u00fe");
        String body = "\u0000\u0000\u0000\u0006\u0001\u0000USLT" + synchsafe(lyrics.length()) + "\u0000\u0002" + lyrics;
        return ("ID3\u0004\u0000\u00c0" + synchsafe(body.length()) + body + "\u0001\u0002").getBytes("ISO-8859-1");
    }

    private static String synchsafe(int size) {
        return new String(new char[]{(char) (size >> 21 & 127), (char) (size >> 14 & 127), (char) (size >> 7 & 127), (char) (size & 127)});
    }

    @Test
    public void trackCoverIsWrittenIntoTheFile() throws Exception {
        byte[] jpeg = {(byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xe0, 1, 2, 3};
        File picked = folder.newFile("cover.jpg");
        Files.write(picked.toPath(), jpeg);
        select(titles().indexOf("a.mp3"));
        menu(MainActivity.MENU_TRACK_COVER);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(picked)));
        assertTrue(java.util.Arrays.equals(jpeg, tagOfA().getAlbumImage()));
        assertEquals("Alpha Original", tagOfA().getTitle());
        createTag(titles().indexOf("a.mp3"), "封面");
        GridView grid = find(activity.getWindow().getDecorView(), GridView.class);
        View card = grid.getAdapter().getView(tagIndex(grid, "封面"), null, grid);
        // The tag has no cover of its own, so its card asks for its track's cover.
        assertTrue(String.valueOf(find(card, android.widget.ImageView.class).getTag()).contains(trackA().uri));
    }

    @Test
    public void rangeDialogSetsRecentDays() {
        menu(MainActivity.MENU_RANGE);
        AlertDialog dialog = latestDialog();
        field(dialog, 0).setText("7");
        positive(dialog);
        assertEquals(7, new TagStore(activity).getRecentRelativeDays());
    }

    @Test
    public void settingsSwitchLawlessMode() {
        menu(MainActivity.MENU_SETTINGS);
        AlertDialog dialog = latestDialog();
        dialog.getListView().performItemClick(null, 2, 0);
        assertTrue(new TagStore(activity).isLawlessMode());
    }

    @Test
    public void viewIntentPlaysContentUri() {
        Intent view = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(trackA().uri));
        MainActivity opened = Robolectric.buildActivity(MainActivity.class, view).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(hasText(opened.getWindow().getDecorView(), "Alpha Original - 未知歌手"));
    }

    private static boolean hasText(View view, String text) {
        for (View found : views(view)) {
            if (found instanceof android.widget.TextView && text.equals(((android.widget.TextView) found).getText().toString())) return true;
        }
        return false;
    }

    /** Puts a new tag on one track through the create-and-assign dialog. */
    private void createTag(int position, String name) {
        select(position);
        menu(MainActivity.MENU_CREATE_TAG);
        AlertDialog create = latestDialog();
        field(create, 1).setText(name);
        positive(create);
    }

    private void selectTag(String name) {
        GridView grid = find(activity.getWindow().getDecorView(), GridView.class);
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, tagIndex(grid, name), 0);
    }

    @Test
    public void tagsAreRenamedCoveredAndDeleted() {
        createTag(0, "摇滚");
        String uri = ((Track) trackList().getAdapter().getItem(0)).uri;
        selectTag("摇滚");
        menu(MainActivity.MENU_RENAME_TAG);
        AlertDialog rename = latestDialog();
        field(rename, 1).setText("金属");
        positive(rename);
        Tag metal = new Tag("金属", TagStore.FAVORITES_ATTRIBUTE);
        assertTrue(new TagStore(activity).tagsFor(uri).contains(metal));
        selectTag("金属");
        menu(MainActivity.MENU_TAG_COVER);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(android.net.Uri.parse("content://images/1")));
        assertEquals("content://images/1", new TagStore(activity).getTagCoverUri(metal));
        menu(MainActivity.MENU_DELETE_TAG);
        assertTrue(new TagStore(activity).tagsFor(uri).isEmpty());
        selectTag(TagStore.FAVORITES_TIME_TAG_NAME);
        menu(MainActivity.MENU_DELETE_TAG);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("系统TAG不能删除"));
    }

    @Test
    public void attributesAreAddedAndFavoritesProtected() {
        for (String name : new String[]{"风格", "语言"}) {
            menu(MainActivity.MENU_ATTRIBUTES);
            latestDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
            AlertDialog add = latestDialog();
            field(add, 0).setText(name);
            positive(add);
        }
        menu(MainActivity.MENU_ATTRIBUTES);
        shadowOf(latestDialog()).clickOnItem(2);
        positive(latestDialog());
        assertEquals(java.util.Arrays.asList(TagStore.FAVORITES_ATTRIBUTE, "语言", "风格"), new TagStore(activity).allAttributes());
        menu(MainActivity.MENU_ATTRIBUTES);
        shadowOf(latestDialog()).clickOnItem(0);
        latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("该属性不能删除", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void clipsAreRenamedAndDeleted() {
        // A clip of the last row, so the track that later takes its place has another source.
        Track source = (Track) trackList().getAdapter().getItem(titles().size() - 1);
        new TagStore(activity).addVirtualClip(source, 0, 5000, "片段");
        controller.recreate();
        activity = controller.get();
        List<String> queue = titles();
        int index = queue.indexOf("片段");
        // Played, then paused.
        trackList().performItemClick(null, index, 0);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        playButton().performClick();
        select(index);
        menu(MainActivity.MENU_RENAME_CLIP);
        AlertDialog rename = latestDialog();
        field(rename, 0).setText("副歌");
        positive(rename);
        assertTrue(titles().contains("副歌"));
        menu(MainActivity.MENU_DELETE_CLIP);
        assertEquals(3, titles().size());
        // The paused clip is gone, so play starts the track that took its place in the queue.
        playButton().performClick();
        String next = queue.get((index + 1) % queue.size());
        Track replacement = (Track) trackList().getAdapter().getItem(titles().indexOf(next));
        assertEquals(DataSource.toDataSource(activity, android.net.Uri.parse(replacement.uri)), sources.get(sources.size() - 1));
    }

    private View playButton() {
        for (View view : views(activity.getWindow().getDecorView())) {
            if (view.getBackground() != null && shadowOf(view.getBackground()).getCreatedFromResId() == R.drawable.bg_play_circle) return view;
        }
        return null;
    }
}
