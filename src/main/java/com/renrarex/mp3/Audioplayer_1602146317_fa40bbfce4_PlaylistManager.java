/*
 * Loads, expands and saves playlists on an IntentService worker thread, handling requests in turn
 * and reporting each outcome to local broadcast receivers. onHandleIntent dispatches on the intent
 * action: load reads a PlaylistStore from a file and checks its age, expand rebuilds the static
 * current playlist from string-array resources, and save writes the current playlist through a
 * PlaylistStore. Each step records a PlaylistStatus in a volatile field and in private
 * SharedPreferences, so the static status checks can read progress from any context. Cancellation
 * arrives through onStartCommand on the main thread and reaches the worker through the cancelled
 * flag and the store and builder states.
 */
package com.renrarex.mp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1602146317_fa40bbfce4_PlaylistManager extends IntentService {

    /**
     * Written on the worker thread and read on the main thread in onDestroy; setStatus keeps it
     * equal to the persisted copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives each service instance; expand and save requests act on it, and
     * successful load and expand broadcasts replace it.
     */
    private static Playlist currentPlaylist;
    /**
     * Set on the main thread by a cancel intent and checked on the worker after a load and before
     * an expansion.
     */
    private volatile boolean cancelled;
    /**
     * The store of the current load or save, kept in a field so onStartCommand and onDestroy can
     * cancel it from the main thread.
     */
    private volatile Playlist.PlaylistStore playlistStore;
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    /**
     * Obtained in onCreate, which runs before any intent reaches the broadcast helpers.
     */
    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1602146317_fa40bbfce4_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1602146317_fa40bbfce4_PlaylistManager");
    }

    /**
     * Lets other components install the playlist that later expand and save requests work on.
     */
    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Audioplayer_1602146317_fa40bbfce4_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the store is left running so the file write is not cut off when the
        // service is destroyed; a pending or running load is cancelled by setting its state
        // directly.
        if (!(status == PlaylistStatus.SAVING) && playlistStore != null &&
                (playlistStore.state == Playlist.PlaylistStore.StoreState.PENDING ||
                        playlistStore.state == Playlist.PlaylistStore.StoreState.RUNNING)) {

            playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
        }

        // Only an unfinished builder is cancelled; a finished one is left as it is.
        if (playlistBuilder != null &&
                (playlistBuilder.state == Playlist.PlaylistBuilder.BuilderState.PENDING ||
                        playlistBuilder.state == Playlist.PlaylistBuilder.BuilderState.RUNNING)) {

            playlistBuilder.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handle cancellation
        if (intent != null) {
            // Runs on the main thread before the intent is queued, so a cancel takes effect at
            // once even while an earlier intent is still being handled on the worker.
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStore != null)
                    playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
                if (playlistBuilder != null)
                    playlistBuilder.cancel();
                // Stopping the service also runs onDestroy, which repeats the store and builder
                // checks.
                stopSelf();
            }
        }
        // The cancel intent is still queued here; onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A missing or empty filename ends the load with ERROR_LOADING, and the error
                // broadcast carries whatever filename was given.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, maxAge);
                // Cancellation takes precedence over a result, so a playlist loaded just before a
                // cancel is not broadcast and does not replace currentPlaylist, though
                // loadPlaylist has already handed it to AudioService.
                if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    broadcastPlaylistLoaded(filename, playlist);
                } else {
                    // A null result without cancellation keeps the status set in loadPlaylist
                    // (STALE, NOT_FOUND or ERROR_LOADING), which the broadcast sends as
                    // EXTRA_STATUS.
                    broadcastPlaylistNotLoaded(filename);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local copy keeps the same playlist for the whole expansion even if
                // setCurrentPlaylist runs meanwhile.
                final Playlist currentPlaylist = Audioplayer_1602146317_fa40bbfce4_PlaylistManager.currentPlaylist;
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String currentPlaylistId = currentPlaylist.id;
                // Missing extras default to 0, so callers are expected to pass all four array
                // resource ids.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfterExpanding = false;
                // A missing filename gives null, which passes this test; if the flag is true,
                // savePlaylist then gets null and reports ERROR_SAVING.
                if(!"".equals(playlistFileName))
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expandedPlaylist = null;
                // Checked once up front; a cancel that comes later reaches the expansion through
                // the builder.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                    return;
                } else if (currentPlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The builder takes the current playlist's id and title, so the expanded
                        // playlist keeps the same id; the other metadata is copied below.
                        playlistBuilder = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
                        if (playlistBuilder != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypeReferences = res.getStringArray(trackTypesResId);
                            playlistBuilder.description = currentPlaylist.description;
                            playlistBuilder.imageUrl = currentPlaylist.imageUrl;
                            playlistBuilder.author = currentPlaylist.author;
                            playlistBuilder.category = currentPlaylist.category;
                            expandedPlaylist = playlistBuilder
                                    .addTracks(files, titles, descriptions, trackTypeReferences)
                                    .build();
                        }
                    }
                }
                // A builder cancelled during build wins over any playlist it returned.
                if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // The player receives the expanded playlist. The broadcast below then replaces
                    // the static currentPlaylist with it too.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    broadcastPlaylistExpanded(expandedPlaylist);
                    // Saving happens only after the expanded broadcast, so receivers hear of the
                    // expansion before the save result.
                    if (saveAfterExpanding)
                        savePlaylist(expandedPlaylist, playlistFileName);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING makes onDestroy leave the store running; savePlaylist reports
                // ERROR_SAVING if no current playlist exists yet.
                setStatus(PlaylistStatus.SAVING);
                final String filename;
                filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Loads the playlist from the specified file.
     *
     * @param filename the filename which contains the playlist
     * @param maxAge   the max age of the file in milliseconds; if the file is too old the
     *                 status {@link PlaylistStatus#STALE} is set and null is returned
     * @return the loaded playlist if is found and has been loaded successfully, null otherwise
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {

        playlistStore = new Playlist.PlaylistStore();
        if (playlistStore == null) {
            return null;
        }

        Playlist loadedPlaylist = null;
        try {
            // Taken before reading the file, so the time spent loading is not counted in the age.
            final long now = System.currentTimeMillis();
            playlistStore.load(this, filename);
            // A cancelled store returns null with the status still LOADING; onHandleIntent then
            // sets CANCELLED_LOADING.
            if (playlistStore.isCancelled() || playlistStore.state == Playlist.PlaylistStore.StoreState.FAILED) {
                if (playlistStore.state == Playlist.PlaylistStore.StoreState.FAILED)
                    setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
            // With the one-day default, maxAge is 86,400,000 ms; a file stamped two days ago gives
            // an age of 172,800,000, which is greater, so the status is STALE and null is
            // returned. A negative age, from a timestamp after now, is also stale, and any maxAge
            // of 0 or less skips the check.
            final long age = now - playlistStore.timestamp;
            // If 0 is passed for maxAge, the maxAge is disabled
            if (maxAge > 0 && (age < 0 || age > maxAge)) {
                setStatus(PlaylistStatus.STALE);
            } else {
                loadedPlaylist = new Playlist(playlistStore, this);
                setStatus(PlaylistStatus.FRESH);
                // The player receives the playlist here, before onHandleIntent sends the loaded
                // broadcast.
                AudioService.onPlaylistLoaded(loadedPlaylist);
            }
        } catch (final FileNotFoundException e) {
            // Caught before IOException, its superclass, so a missing file gets its own NOT_FOUND
            // status.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return loadedPlaylist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist, a null or empty filename and a failed write all fall through to
        // ERROR_SAVING and an error broadcast; only success returns early.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the field so a cancel intent can reach it, while onDestroy spares it
            // during SAVING.
            playlistStore = new Playlist.PlaylistStore(playlist);
            if (playlistStore == null)
                return;
            try {
                playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(final PlaylistStatus status) {
        // The field serves this instance's broadcasts; the preference copy serves the static
        // status checks.
        this.status = status;
        saveStatus(STATUS_PREFERENCE_KEY, status);
    }

    private void saveStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a status read from another component right
                // afterwards sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Gives UNKNOWN when no status has been stored; stored values are enum names written by
     * saveStatus, which valueOf maps back.
     */
    private static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(STATUS_PREFERENCE_KEY))
            status = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS_PREFERENCE_KEY, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * Reads the last persisted status, which stays in the preferences after the service has
     * stopped.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 turns off the staleness check, so a file of any age loads; without this extra
     * the one-day default would apply.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(context, Audioplayer_1602146317_fa40bbfce4_PlaylistManager.class);
        intent.setAction(ACTION_LOAD);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void broadcastPlaylistLoaded(final String filename, final Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The static playlist is replaced before sending, so receivers calling
            // getCurrentPlaylist see the new one.
            Audioplayer_1602146317_fa40bbfce4_PlaylistManager.currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistExpanded(final Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            Audioplayer_1602146317_fa40bbfce4_PlaylistManager.currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * EXTRA_STATUS carries the reason the load gave no playlist.
     */
    private void broadcastPlaylistNotLoaded(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Each extra is added only when non-null: load errors pass the filename and expand errors the
     * playlist id, so receivers can tell them apart with hasExtra.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if(filename!=null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if(playlistId!=null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Actions and broadcast names share this prefix; the extras use a different literal prefix.
     */
    public static String getActionPrefix() {
        return "com.renrarex.mp3.Audioplayer_1602146317_fa40bbfce4.PlaylistManager.";
    }

    /**
     * getActionPrefix returns a literal and reads no static field, so these initializers get the
     * full prefix.
     */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    private static final String EXTRA_STATUS = "com.renrarex.mp3.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME = "com.renrarex.mp3.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.renrarex.mp3.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.renrarex.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.renrarex.mp3.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.renrarex.mp3.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.renrarex.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.renrarex.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.renrarex.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    /**
     * Private preferences file whose STATUS key holds the persisted PlaylistStatus name.
     */
    private static final String PREFERENCES_NAME = "com.renrarex.mp3.Audioplayer_1602146317_fa40bbfce4.PlaylistManager";
    private static final String STATUS_PREFERENCE_KEY = "STATUS";
}
