package com.example.tagmusicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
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
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private ListView trackList() {
        return (ListView) findList(activity.getWindow().getDecorView(), true);
    }

    private static android.view.View findList(android.view.View view, boolean tracks) {
        if (view instanceof ListView && ((ListView) view).getAdapter() instanceof TrackRowAdapter == tracks) return view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                android.view.View found = findList(group.getChildAt(i), tracks);
                if (found != null) return found;
            }
        }
        return null;
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        shadowOf(Looper.getMainLooper()).idle();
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
    public void tappingRowPlaysIt() {
        ListView list = trackList();
        list.performItemClick(list.getChildAt(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        menu(MainActivity.MENU_LYRICS);
        AlertDialog lyrics = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("没有找到歌词", shadowOf(lyrics).getMessage().toString());
    }

    @Test
    public void createTagRefusesEmptyNameAndAssignsToSelection() {
        ListView list = trackList();
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        menu(MainActivity.MENU_CREATE_TAG);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(dialog.isShowing());
        EditText name = (EditText) ((android.view.ViewGroup) shadowOf(dialog).getView()).getChildAt(1);
        name.setText("摇滚");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Track builtin = (Track) list.getAdapter().getItem(0);
        List<Tag> tags = new TagStore(activity).allTags();
        assertTrue(tags.toString(), new TagStore(activity).tagsFor(builtin.uri).size() == 2);
        assertNotNull(tags);
    }
}
