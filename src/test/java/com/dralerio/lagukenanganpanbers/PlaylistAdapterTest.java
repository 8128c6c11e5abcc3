/*
 * Binds PlaylistAdapter to a RecyclerView in a bare activity with a three-track playlist, then
 * checks the rows it makes: their text, their background, their click and the group ids of each
 * row's context menu. show builds the adapter and idles the looper so the rows are laid out before
 * getChildAt is used. Between checks, the tests change the playlist's current index and playback
 * state and see how the rows and menus follow.
 */
package com.dralerio.lagukenanganpanbers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

    private final Activity activity = Robolectric.setupActivity(Activity.class);
    private final RecyclerView list = new RecyclerView(activity);
    private final List<Integer> clicked = new ArrayList<>();
    /**
     * A local file, an on-demand remote track and a live remote track, which the menu test tells
     * apart.
     */
    private final Playlist playlist = new Playlist.PlaylistBuilder("Test/playlist_0", "Test").addTracks(
            new String[]{"panbers_1.wav", "http://127.0.0.1:1/kenangan.wav", "http://127.0.0.1:1/live.wav"},
            new String[]{"Gereja Tua", "Kenangan", "Panbers Radio"},
            new String[]{"From the album", "From the server", "Live"},
            new String[]{"audio", "audio", "live"}).build();

    private PlaylistAdapter show() {
        PlaylistAdapter adapter = new PlaylistAdapter(activity, clicked::add, new PlaylistAdapter.ContextMenuListener() {
            @Override
            public void onCreateItemContextMenu(ContextMenu menu, int position) {
                // The listener's own item uses group 6 and the row position as its item id, so
                // every menu starts with group 6.
                menu.add(6, position, 0, "Track info");
            }
        }, playlist, R.layout.audio_list_row_audio612194);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        activity.setContentView(list);
        shadowOf(Looper.getMainLooper()).idle();
        return adapter;
    }

    /** The group ids of the context menu of the row at position, with their item ids checked. */
    private List<Integer> menuGroups(int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // Creating the menu on the row view runs the adapter's menu code for that row.
        list.getChildAt(position).createContextMenu(menu);
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            // Every item, the adapter's own included, must use the row position as its item id.
            assertEquals(position, menu.getItem(i).getItemId());
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }

    @Test
    public void contextMenuAddsPlayUnlessTheCurrentRowPlaysDownloadsForOnDemandRemoteTracksAndPlaybackForTheCurrentOne() {
        show();
        assertEquals(List.of(6, 14), menuGroups(0));
        // Only the on-demand remote row also gets groups 11, 12, 13 and 19, the groups the test
        // name ties to downloads.
        assertEquals(List.of(6, 14, 11, 12, 13, 19), menuGroups(1));
        assertEquals(List.of(6, 14), menuGroups(2));

        playlist.setCurrentIndex(1);
        // Once row 1 is current, group 14 becomes 15.
        assertEquals(List.of(6, 15, 11, 12, 13, 19), menuGroups(1));
        playlist.playbackState = AudioService.PlaybackState.Playing;
        // While the current row plays, 15 is gone and 16, 17 and 18 follow the download groups.
        assertEquals(List.of(6, 11, 12, 13, 19, 16, 17, 18), menuGroups(1));
        assertEquals(List.of(6, 14), menuGroups(0));
        playlist.setCurrentIndex(2);
        playlist.playbackState = AudioService.PlaybackState.Paused;
        assertEquals(List.of(6, 15, 16, 17, 18), menuGroups(2));
        playlist.playbackState = AudioService.PlaybackState.Preparing;
        // For the current live row, 16 to 18 appear while it is paused but not while it is
        // preparing.
        assertEquals(List.of(6, 15), menuGroups(2));
    }

    @Test
    public void rowsShowTheirTrackMarkTheCurrentOneAndPlayOnClick() {
        playlist.setCurrentIndex(1);
        PlaylistAdapter adapter = show();
        int mark = ContextCompat.getColor(activity, R.color.current_track);
        View second = list.getChildAt(1);
        assertEquals("Kenangan", ((TextView) second.findViewById(R.id.row_title)).getText().toString());
        assertEquals("From the server", ((TextView) second.findViewById(R.id.row_description)).getText().toString());
        // The current row's background is a ColorDrawable in the current_track colour; other rows
        // have some other background or none, which the null check allows for.
        assertEquals(mark, ((ColorDrawable) second.getBackground()).getColor());
        Drawable unmarked = list.getChildAt(0).getBackground();
        assertNotEquals(ColorDrawable.class, unmarked == null ? null : unmarked.getClass());

        playlist.setCurrentIndex(0);
        // Passing the same playlist object still rebinds the rows, so the mark moves to row 0.
        adapter.setPlaylist(playlist);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(mark, ((ColorDrawable) list.getChildAt(0).getBackground()).getColor());
        assertNotEquals(ColorDrawable.class, list.getChildAt(1).getBackground().getClass());

        list.getChildAt(2).performClick();
        // The click listener receives the clicked row's position.
        assertEquals(List.of(2), clicked);
    }
}
