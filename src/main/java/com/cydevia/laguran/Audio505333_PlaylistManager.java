/*
 * Runs playlist loading, expanding and saving as queued IntentService jobs on a worker thread,
 * while CANCEL is acted on at once on the main thread in onStartCommand. Each step records a
 * PlaylistState both in a volatile field and in private SharedPreferences, so other components can
 * poll it through the static status helpers. Each outcome goes out as a LocalBroadcastManager
 * intent. The working playlist lives in a static field: LOAD and EXPAND replace it, and EXPAND and
 * SAVE read it, so those two need a prior load or setLoadedPlaylist.
 */
package com.cydevia.laguran;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio505333_PlaylistManager extends IntentService {

    /**
     * Written on the worker thread in onHandleIntent and read on the main thread in onStartCommand
     * and onDestroy, hence volatile.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    private volatile Playlist.PlaylistReader playlistReader;

    /**
     * Set only by a CANCEL intent and never reset, so any later LOAD or EXPAND in the same
     * instance reports cancellation.
     */
    private volatile boolean cancelled;

    public static String getPrefix() {
        return "com.cydevia.laguran.Audio505333.PlaylistManager.";
    }

    private volatile PlaylistState status = PlaylistState.UNKNOWN;

    /**
     * Static, so it outlives the service instance, which IntentService stops once its queue is
     * empty.
     */
    private static Playlist loadedPlaylist;

    private LocalBroadcastManager broadcastManager;

    public Audio505333_PlaylistManager() {
        super("Audio505333_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent; a max age of 0 turns off the staleness check, whereas an
     * intent without that extra gets the one-day default of 86400000 ms.
     */
    static Intent createLoadIntent(Context context, String name) {
        Intent intent = new Intent("com.cydevia.laguran.Audio505333.PlaylistManager.action.LOAD", null, context,
                Audio505333_PlaylistManager.class);
        intent.putExtra("com.cydevia.laguran.PlaylistManager.extra.FILENAME", name);
        intent.putExtra("com.cydevia.laguran.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }


    /**
     * Returns a playlist only when the reader neither reports finished nor FAILED and the fetch is
     * within maxAge. Otherwise it returns null, leaving the status at STALE, NOT_FOUND or
     * ERROR_LOADING, or still at LOADING when the reader yields nothing without throwing.
     */
    private Playlist loadPlaylist(String name, long maxAge) {
        Playlist playlist = null;
        playlistReader = new Playlist.PlaylistReader();
        if (playlistReader != null) {
            PlaylistState errorStatus = null;
            try {
                // The clock is read before reading. A fetch stamped later than now gives a
                // negative age, which counts as stale just like one older than maxAge, e.g. a
                // 25-hour-old fetch against a one-day maxAge.
                long now = System.currentTimeMillis();
                playlistReader.read(this, name);
                if (!playlistReader.isFinished() &&
                        playlistReader.state != Playlist.PlaylistReader.State.FAILED) {
                    long fetchAge = now - playlistReader.fetchedAt;
                    if (maxAge > 0 && (fetchAge < 0L || fetchAge > maxAge)) {
                        setStatus(PlaylistState.STALE);
                    } else {
                        playlist = new Playlist(playlistReader, this);
                        setStatus(PlaylistState.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }

                }
            } catch (FileNotFoundException eFileNotFound) {
                errorStatus = PlaylistState.NOT_FOUND;
            } catch (IOException eIO) {
                eIO.printStackTrace();
                errorStatus = PlaylistState.ERROR_LOADING;
            }
            if (errorStatus != null) {
                setStatus(errorStatus);
            }
        }

        return playlist;
    }

    /**
     * Only enum names are ever stored by setStatus, so valueOf maps them back; a missing key
     * yields UNKNOWN.
     */
    static PlaylistState readStatus(ContextWrapper contextWrapper) {
        PlaylistState status = PlaylistState.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.cydevia.laguran.Audio505333.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistState.valueOf(prefs.getString("STATUS", PlaylistState.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Success ends with SAVED and PLAYLIST_SAVED. A null playlist, a null or empty filename, or an
     * IOException all fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistState.SAVING);
            playlistReader = new Playlist.PlaylistReader(playlist);
            if (playlistReader == null) return;
            try {
                playlistReader.write(this, filename);
                setStatus(PlaylistState.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException eIO) {
                eIO.printStackTrace();
            }
        }
        setStatus(PlaylistState.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void storeStatus(String key, PlaylistState value) {
        SharedPreferences prefs = getSharedPreferences("com.cydevia.laguran.Audio505333.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so the status is persisted before the caller goes
                // on to broadcast.
                editor.commit();
            }
        }
    }

    private void setStatus(PlaylistState state) {
        status = state;
        storeStatus("STATUS", state);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While SAVING the reader is left untouched; otherwise a pending or running reader is
        // marked CANCELLED, and a pending or running expansion is cancelled in every case.
        if (status != PlaylistState.SAVING) {
            if (playlistReader != null) {
                if (playlistReader.state == Playlist.PlaylistReader.State.PENDING
                        || playlistReader.state == Playlist.PlaylistReader.State.RUNNING) {
                    playlistReader.state = Playlist.PlaylistReader.State.CANCELLED;
                }
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.state == Playlist.PlaylistExpander.State.PENDING
                    || playlistExpander.state == Playlist.PlaylistExpander.State.RUNNING) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String action = intent.getAction();
        if ("com.cydevia.laguran.Audio505333.PlaylistManager.action.LOAD".equals(action)) {
            // LOAD ends in one of four ways: an immediate ERROR_LOADING for a missing name, an
            // ERROR broadcast on cancellation, PLAYLIST_LOADED with filename and id, or
            // PLAYLIST_NOT_LOADED carrying the status loadPlaylist left.
            setStatus(PlaylistState.LOADING);
            String name = intent.getStringExtra("com.cydevia.laguran.PlaylistManager.extra.FILENAME");
            long maxAge = intent.getLongExtra("com.cydevia.laguran.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if (name == null || "".equals(name)) {
                setStatus(PlaylistState.ERROR_LOADING);
                broadcastError(name, null);
                return;
            } else {
                Playlist playlist = loadPlaylist(name, maxAge);
                // Checked after the load returns, so a cancelled job reports CANCELLED_LOADING
                // even if a playlist was built; the reader's finished flag also counts as
                // cancellation here.
                if (cancelled || playlistReader != null && playlistReader.isFinished()
                        || playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistState.CANCELLED_LOADING);
                    broadcastError(name, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction("com.cydevia.laguran.Audio505333.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Audio505333_PlaylistManager.loadedPlaylist = playlist;
                        loadedIntent.putExtra("com.cydevia.laguran.PlaylistManager.extra.FILENAME", name);
                        loadedIntent.putExtra("com.cydevia.laguran.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                } else {
                    Intent errorIntent = new Intent();
                    errorIntent.setAction("com.cydevia.laguran.Audio505333.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    errorIntent.putExtra("com.cydevia.laguran.PlaylistManager.extra.STATUS", status.name());
                    errorIntent.putExtra("com.cydevia.laguran.PlaylistManager.extra.FILENAME", name);
                    broadcastManager.sendBroadcast(errorIntent);
                }
            }
        } else if ("com.cydevia.laguran.Audio505333.PlaylistManager.action.EXPAND".equals(action)) {
            // EXPAND feeds an expander from four string-array resources whose ids come from
            // extras. Those ids default to 0, so callers must supply real array ids.
            setStatus(PlaylistState.EXPANDING);
            Playlist playlist = Audio505333_PlaylistManager.loadedPlaylist;
            if (playlist != null) {
                String playlistId = playlist.id;
                int filesId = intent.getIntExtra("com.cydevia.laguran.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesId = intent.getIntExtra("com.cydevia.laguran.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsId = intent.getIntExtra("com.cydevia.laguran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int typesId = intent.getIntExtra("com.cydevia.laguran.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.cydevia.laguran.PlaylistManager.extra.FILENAME");
                // A null filename is not equal to "", so thenSave can still be true, and
                // savePlaylist then reports ERROR_SAVING.
                boolean thenSave = !"".equals(filename) && intent.getBooleanExtra("com.cydevia.laguran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                Playlist updatedPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistState.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (playlistExpander != null) {
                            String[] files = res.getStringArray(filesId);

                            String[] titles = res.getStringArray(titlesId);

                            String[] descriptions = res.getStringArray(descriptionsId);

                            String[] types = res.getStringArray(typesId);
                            playlistExpander.folderName = playlist.folder;
                            playlistExpander.extension = playlist.extension;
                            playlistExpander.filterName = playlist.mimeType;
                            playlistExpander.maxCount = playlist.maxCount;
                            updatedPlaylist = playlistExpander.setSources(files, titles, descriptions, types).expand();
                        }
                    }
                }
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistState.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (updatedPlaylist != null) {
                    setStatus(PlaylistState.EXPANDED);
                    // A service playing this playlist takes the expanded copy.
                    AudioService.onPlaylistExpanded(updatedPlaylist);
                    if (updatedPlaylist != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction("com.cydevia.laguran.Audio505333.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before broadcasting so receivers can fetch it with
                        // getLoadedPlaylist; the optional save then writes this expanded copy.
                        Audio505333_PlaylistManager.loadedPlaylist = updatedPlaylist;
                        expandedIntent.putExtra("com.cydevia.laguran.PlaylistManager.extra.PLAYLIST_ID", updatedPlaylist.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                    }
                    if (thenSave) {
                        savePlaylist(updatedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistState.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                setStatus(PlaylistState.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if ("com.cydevia.laguran.Audio505333.PlaylistManager.action.SAVE".equals(action)) {
            // Saves whatever playlist is loaded; with none, savePlaylist reports ERROR_SAVING.
            setStatus(PlaylistState.SAVING);
            savePlaylist(Audio505333_PlaylistManager.loadedPlaylist, intent.getStringExtra("com.cydevia.laguran.PlaylistManager.extra.FILENAME"));
        } else if ("com.cydevia.laguran.Audio505333.PlaylistManager.action.CANCEL".equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }

    /**
     * Runs on the main thread as each intent arrives, so CANCEL reaches the reader and expander
     * while an earlier job is still inside onHandleIntent. The CANCEL intent is still queued by
     * the superclass, and onHandleIntent then does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.cydevia.laguran.Audio505333.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistReader != null) playlistReader.state = Playlist.PlaylistReader.State.CANCELLED;
                if (playlistExpander != null) playlistExpander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.cydevia.laguran.Audio505333.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cydevia.laguran.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        Audio505333_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    /**
     * Every error broadcast carries the current status name; filename and playlist id are added
     * only when non-null, so receivers must handle either being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.cydevia.laguran.Audio505333.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cydevia.laguran.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            intent.putExtra("com.cydevia.laguran.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            intent.putExtra("com.cydevia.laguran.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reads the persisted status rather than the field, so these checks need no service instance
     * and still report the last status written after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistState status = readStatus(contextWrapper);
        return status == PlaylistState.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistState status = readStatus(contextWrapper);
        return status == PlaylistState.SAVING || status == PlaylistState.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistState status = readStatus(contextWrapper);
        return status == PlaylistState.LOADING || status == PlaylistState.EXPANDING;
    }
}
