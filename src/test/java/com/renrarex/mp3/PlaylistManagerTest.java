/*
 * Tests the playlist manager service by calling its onHandleIntent on the test thread. setUp
 * records every broadcast the manager sends, builds the service, and clears the static current
 * playlist so that no playlist from an earlier test is visible. handle() runs one intent, idles
 * the main looper so its broadcasts arrive, and returns the newest one. name() reduces a broadcast
 * to its last action segment plus its STATUS extra, and the assertions compare those strings.
 * Saved playlists live in the app's files and the status queries read shared preferences, so the
 * tests seed and inspect both directly.
 */
package com.renrarex.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The playlist manager as Android starts it; the test runs its worker's part itself.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Extras use this fixed prefix, while actions use the manager's action prefix.
     */
    private static final String EXTRA = "com.renrarex.mp3.PlaylistManager.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private Audioplayer_1602146317_fa40bbfce4_PlaylistManager manager;

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            // A broadcast action is the action prefix, then broadcast., then the name.
            filter.addAction(Audioplayer_1602146317_fa40bbfce4_PlaylistManager.getActionPrefix() + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // Built and created but never started; tests call onHandleIntent or onStartCommand
        // themselves.
        manager = Robolectric.buildService(Audioplayer_1602146317_fa40bbfce4_PlaylistManager.class).create().get();
        Audioplayer_1602146317_fa40bbfce4_PlaylistManager.setCurrentPlaylist(null);
    }

    /**
     * An explicit intent to the manager, with its action built like the broadcast ones but under
     * action.
     */
    private static Intent intent(String action) {
        return new Intent(RuntimeEnvironment.getApplication(), Audioplayer_1602146317_fa40bbfce4_PlaylistManager.class)
                .setAction(Audioplayer_1602146317_fa40bbfce4_PlaylistManager.getActionPrefix() + "action." + action);
    }

    /** Handles the intent as the manager's worker does, and returns the last broadcast. */
    private Intent handle(Intent intent) {
        // Runs synchronously here, so the manager's own worker thread never takes part.
        manager.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        // If the intent broadcast nothing, this returns an earlier broadcast, and with no
        // broadcasts at all it throws.
        return broadcasts.get(broadcasts.size() - 1);
    }

    private static String name(Intent broadcast) {
        String action = broadcast.getAction();
        // For example, PLAYLIST_NOT_LOADED with STATUS STALE gives PLAYLIST_NOT_LOADED STALE; a
        // missing STATUS extra shows as null.
        return action.substring(action.lastIndexOf('.') + 1) + " " + broadcast.getStringExtra(EXTRA + "STATUS");
    }

    private Playlist savedPlaylist(String filename) {
        // Two files and two titles make two tracks; the single description goes to the first
        // track, so the second has none.
        Playlist playlist = new Playlist.PlaylistBuilder("p1", "Road trip")
                .addTracks(new String[] {"a.mp3", "b.mp3"}, new String[] {"A", "B"}, new String[] {"first"}, new String[0])
                .build();
        Audioplayer_1602146317_fa40bbfce4_PlaylistManager.setCurrentPlaylist(playlist);
        // Saves the current playlist under the given filename and requires a PLAYLIST_SAVED
        // broadcast with no status.
        assertEquals("PLAYLIST_SAVED null", name(handle(intent("SAVE").putExtra(EXTRA + "FILENAME", filename))));
        return playlist;
    }

    @Test
    public void aSavedPlaylistLoadsBack() {
        Playlist saved = savedPlaylist("trip.playlist");
        // Cleared so that the playlist seen afterwards can only have come from the load.
        Audioplayer_1602146317_fa40bbfce4_PlaylistManager.setCurrentPlaylist(null);
        Intent loaded = handle(Audioplayer_1602146317_fa40bbfce4_PlaylistManager.createLoadIntent(app, "trip.playlist"));
        assertEquals("PLAYLIST_LOADED null", name(loaded));
        assertEquals("p1", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist playlist = Audioplayer_1602146317_fa40bbfce4_PlaylistManager.getCurrentPlaylist();
        // A different object with the same contents, so it was rebuilt from the file.
        assertNotSame(saved, playlist);
        assertEquals("Road trip", playlist.title);
        assertEquals(2, playlist.tracks.size());
        assertEquals("b.mp3", playlist.tracks.get(1).file);
        assertEquals("B", playlist.tracks.get(1).title);
        assertEquals("first", playlist.tracks.get(0).description);
        assertNull(playlist.tracks.get(1).description);
    }

    @Test
    public void aLoadThatFindsNoUsablePlaylistSaysWhy() throws Exception {
        savedPlaylist("old.playlist");
        // After 20 ms, the 10 ms maximum age below is surely exceeded, which gives STALE.
        Thread.sleep(20);
        assertEquals("PLAYLIST_NOT_LOADED STALE", name(handle(intent("LOAD")
                .putExtra(EXTRA + "FILENAME", "old.playlist").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L))));
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", name(handle(Audioplayer_1602146317_fa40bbfce4_PlaylistManager.createLoadIntent(app, "missing.playlist"))));
        // A file whose text does not parse as a saved playlist, which leads to ERROR_LOADING.
        try (FileOutputStream out = app.openFileOutput("broken.playlist", Context.MODE_PRIVATE)) {
            out.write("{broken".getBytes("UTF-8"));
        }
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", name(handle(Audioplayer_1602146317_fa40bbfce4_PlaylistManager.createLoadIntent(app, "broken.playlist"))));
        // An empty filename is not a NOT_LOADED case: it yields the general ERROR broadcast, still
        // with ERROR_LOADING.
        assertEquals("ERROR ERROR_LOADING", name(handle(Audioplayer_1602146317_fa40bbfce4_PlaylistManager.createLoadIntent(app, ""))));
    }

    @Test
    public void expandAddsATrackPerFileAndSaves() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("p2", "Mail");
        // The author set here must survive expanding.
        builder.author = "me";
        Audioplayer_1602146317_fa40bbfce4_PlaylistManager.setCurrentPlaylist(builder.build());
        handle(intent("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", android.R.array.emailAddressTypes)
                .putExtra(EXTRA + "TITLES_RES_ID", android.R.array.phoneTypes)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", android.R.array.postalAddressTypes)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", android.R.array.imProtocols)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA + "FILENAME", "mail.playlist"));
        // Indexes 0 and 1 hold because nothing was broadcast earlier in this test, and EXPANDED
        // comes before SAVED.
        assertEquals("PLAYLIST_EXPANDED null", name(broadcasts.get(0)));
        assertEquals("PLAYLIST_SAVED null", name(broadcasts.get(1)));
        Playlist expanded = Audioplayer_1602146317_fa40bbfce4_PlaylistManager.getCurrentPlaylist();
        String[] files = app.getResources().getStringArray(android.R.array.emailAddressTypes);
        assertEquals(files.length, expanded.tracks.size());
        assertEquals(files[files.length - 1], expanded.tracks.get(files.length - 1).file);
        assertEquals("me", expanded.author);
        // The expanded playlist is also the same object that AudioService holds as its current
        // playlist.
        assertSame(expanded, AudioService.currentPlaylist);
        assertTrue(app.getFileStreamPath("mail.playlist").exists());

        Audioplayer_1602146317_fa40bbfce4_PlaylistManager.setCurrentPlaylist(null);
        // With no current playlist, expanding fails with ERROR_EXPANDING.
        assertEquals("ERROR ERROR_EXPANDING", name(handle(intent("EXPAND"))));
    }

    @Test
    public void aCancelWinsOverTheLoadThatFollowsAndTheStatusQueriesReadTheStoredStatus() {
        savedPlaylist("trip.playlist");
        // CANCEL goes through onStartCommand, as a start request that arrives before the queued
        // load is handled, so the load that follows reports CANCELLED_LOADING.
        manager.onStartCommand(intent("CANCEL"), 0, 1);
        assertEquals("ERROR CANCELLED_LOADING", name(handle(Audioplayer_1602146317_fa40bbfce4_PlaylistManager.createLoadIntent(app, "trip.playlist"))));
        // Each answer lists isLoadingOrExpanding, isSavingOrExpanding and isExpanding in that
        // order; SAVING, for example, gives false true false.
        String[] statuses = {"CANCELLED_LOADING", "LOADING", "EXPANDING", "SAVING"};
        String[] answers = {"false false false", "true false false", "true true true", "false true false"};
        for (int i = 0; i < statuses.length; i++) {
            // The first case reads the status the cancelled load left behind; the other cases
            // write STATUS straight into the manager's preferences.
            if (i > 0) {
                // commit writes synchronously, so the static queries see the new status at once.
                app.getSharedPreferences("com.renrarex.mp3.Audioplayer_1602146317_fa40bbfce4.PlaylistManager", Context.MODE_PRIVATE)
                        .edit().putString("STATUS", statuses[i]).commit();
            }
            assertEquals(statuses[i], answers[i],
                    Audioplayer_1602146317_fa40bbfce4_PlaylistManager.isLoadingOrExpanding(app) + " "
                            + Audioplayer_1602146317_fa40bbfce4_PlaylistManager.isSavingOrExpanding(app) + " "
                            + Audioplayer_1602146317_fa40bbfce4_PlaylistManager.isExpanding(app));
        }
    }
}
