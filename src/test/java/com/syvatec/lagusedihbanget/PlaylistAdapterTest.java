/*
 * Drives PlaylistAdapter inside a real screen. Host builds the audio_main layout, fills its
 * recycler with two tracks, one REMOTE and one LIVE, and records clicks and context-menu
 * selections as strings. The test taps and long-presses the rendered rows and reads each
 * long-press menu, which appears as an AlertDialog. It then checks the group/item ids in each menu
 * and what a tap on one menu entry reports back.
 */
package com.syvatec.lagusedihbanget;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

    /**
     * Acts as the adapter's context, item-click listener and context-menu listener at once, as the
     * three this arguments show. The remaining overrides give the base activity its layout, its
     * parent list and its flags.
     */
    public static class Host extends AndromoActivity
            implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
        final List<String> events = new ArrayList<>();
        RecyclerView recycler;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            recycler = (RecyclerView) findViewById(R.id.recycler);
            recycler.setLayoutManager(new LinearLayoutManager(this));
            Playlist playlist = new Playlist(Arrays.asList(
                    new AudioItem("Remote", "http://localhost:8765/a.mp3", "", AudioItem.TrackType.REMOTE),
                    new AudioItem("Live", "http://localhost:8765/live", "", AudioItem.TrackType.LIVE)));
            recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, android.R.layout.simple_list_item_2));
        }

        @Override
        public void onItemClick(int position) {
            events.add("click " + position);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, int position) {
            // Adds one entry in group 6 with the row position as item id, and the test expects
            // this entry after the adapter's own entries.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }

        @Override
        public boolean onContextItemSelected(MenuItem item) {
            events.add("selected " + item.getGroupId() + "/" + item.getItemId());
            return true;
        }

        @Override protected void setContentView() { setContentView(R.layout.audio_main); }
        @Override public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }
        @Override protected boolean isParentReachable() { return false; }
        @Override protected boolean isToolbarEnabled() { return true; }
        @Override protected boolean getHandleCustomWindowColor() { return false; }
        @Override protected boolean isDetailActivity() { return false; }
        @Override protected String getActivityTitleForAnalytics() { return "Host"; }
        @Override protected String getActivityTypeForAnalytics() { return "Audio"; }
    }

    /**
     * Renders each menu entry as groupId/itemId, separated by spaces, so that a whole menu can be
     * compared as one string.
     */
    private static String groups(AlertDialog dialog) {
        ListView list = dialog.getListView();
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            MenuItem item = (MenuItem) list.getAdapter().getItem(i);
            text.append(item.getGroupId()).append('/').append(item.getItemId()).append(' ');
        }
        return text.toString().trim();
    }

    @Test
    public void tapAndLongPressReachTheScreen() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        // Lets posted layout work run so that the recycler has child views to click.
        ShadowLooper.idleMainLooper();
        host.recycler.getChildAt(1).performClick();
        assertEquals(Arrays.asList("click 1"), host.events);

        host.recycler.getChildAt(0).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // The REMOTE row's menu: every item id is position 0, and Host's group-6 entry comes last.
        assertEquals("14/0 16/0 17/0 18/0 11/0 12/0 13/0 19/0 6/0", groups(menu));

        host.recycler.getChildAt(1).performLongClick();
        menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // The LIVE row gets a shorter menu, with the same first four groups and position 1 as the
        // item id.
        assertEquals("14/1 16/1 17/1 18/1 6/1", groups(menu));
        ListView list = menu.getListView();
        // Clicking the second entry should reach Host.onContextItemSelected, which logs it after
        // the earlier click.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        assertEquals("selected 16/1", host.events.get(1));
    }
}
