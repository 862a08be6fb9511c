/*
 * Drives playback: onStartCommand dispatches the control actions, onPlay chooses between resuming,
 * loading another playlist or playing a track, and play builds a new MediaPlayer for each track
 * and prepares it asynchronously, with onPrepared, onCompletion and onError moving the state on.
 * Every state change goes through setState, which mirrors it into the playlist and broadcasts
 * STATE_CHANGED. The static instance lets the playlist manager's worker thread hand over a loaded
 * playlist; handOver posts it to the main thread, where the other fields are used.
 */
package com.miletia.trainsound.trainhorn;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with one MediaPlayer at a time and tells the activity what
 * happens through local broadcasts. Clients bind with the START action and send the PLAY, PAUSE,
 * STOP, NEXT and PREV actions with startService.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum State { Stopped, Preparing, Playing, Paused }

    private static final String TAG = "AudioService";

    private static final String ACTION = "com.miletia.trainsound.trainhorn.audio.action.";
    private static final String BROADCAST = "com.miletia.trainsound.trainhorn.broadcast.";
    private static final String EXTRA = "com.miletia.trainsound.trainhorn.extra.";

    /**
     * The running service, or null. The playlist manager's worker thread reads it.
     */
    private static volatile AudioService instance;

    /**
     * The track to play when the playlist asked for with PLAYLIST_LOAD_INTENT arrives.
     */
    int trackIndex;

    /**
     * Set while a PLAY waits for pendingPlaylistId to load; cleared when that playlist arrives,
     * when sending the load fails, or through setResumeOnLoad(false).
     */
    private boolean resumeOnLoad;
    private String pendingPlaylistId;
    private Playlist playlist;
    /**
     * The track loaded in the player; null while stopped.
     */
    private AudioItem currentItem;
    private MediaPlayer player;
    private State state = State.Stopped;
    /**
     * The last PLAYER_TYPE received, echoed in every STATE_CHANGED broadcast.
     */
    private int playerType;
    private Handler handler;
    private LocalBroadcastManager broadcasts;

    @Override
    public void onCreate() {
        super.onCreate();
        // A main-looper handler that moves worker-thread callbacks onto the thread that uses the
        // player.
        handler = new Handler(Looper.getMainLooper());
        broadcasts = LocalBroadcastManager.getInstance(this);
        // Published after handler is set; the volatile write makes handler visible to any thread
        // that reads this instance.
        instance = this;
    }

    @Override
    public void onDestroy() {
        // Cleared first, so later handOver calls find no service.
        instance = null;
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is used without a null check; START_NOT_STICKY below means the system does
        // not restart the service with a null intent after killing it.
        String action = intent.getAction();
        if (getPlayAction().equals(action)) {
            onPlay(intent);
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            // NEXT and PREV play only when the playlist agrees to move; otherwise they do nothing.
            if (playlist != null && playlist.advance(Playlist.Advance.MANUAL)) {
                play(playlist.currentIndex());
            }
        } else if (getPrevAction().equals(action)) {
            if (playlist != null && playlist.movePrevious()) {
                play(playlist.currentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * The manager loaded a playlist from its file (worker thread).
     */
    static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * The manager expanded a playlist (worker thread).
     */
    static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * Gives the playlist to the running service, on its main thread, which plays trackIndex of it
     * if it was waiting for that playlist.
     */
    private static void handOver(final Playlist loaded) {
        final AudioService service = instance;
        if (service == null || loaded == null) {
            return;
        }
        // The check and the play run on the main thread, where the service's fields are changed.
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                // Only the playlist that was asked for is taken; any other load or expansion is
                // ignored, and clearing the flag keeps a second delivery of the same playlist from
                // restarting the track.
                if (service.resumeOnLoad && ObjectUtils.equal(service.pendingPlaylistId, loaded.id)) {
                    service.resumeOnLoad = false;
                    service.setPlaylist(loaded);
                    service.play(service.trackIndex);
                }
            }
        });
    }

    String getPlayAction() { return ACTION + "PLAY"; }
    String getPauseAction() { return ACTION + "PAUSE"; }
    String getStopAction() { return ACTION + "STOP"; }
    String getNextAction() { return ACTION + "NEXT"; }
    String getPrevAction() { return ACTION + "PREV"; }

    /**
     * False drops a pending play of a playlist being loaded.
     */
    void setResumeOnLoad(boolean resume) {
        resumeOnLoad = resume;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playerState = state;
        }
    }

    Playlist getPlaylist() {
        return playlist;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    State getState() {
        return state;
    }

    boolean isPlaying() {
        return state == State.Playing;
    }

    boolean isPaused() {
        return state == State.Paused;
    }

    boolean isPreparing() {
        return state == State.Preparing;
    }

    boolean isStreaming() {
        // currentItem is set before the state leaves Stopped, so it is non-null whenever the state
        // is Playing.
        return state == State.Playing && currentItem.kind.isStream();
    }

    /**
     * A track is loaded: preparing, playing or paused.
     */
    boolean hasTrack() {
        return state != State.Stopped;
    }

    /**
     * Milliseconds into the track, -1 unless playing or paused.
     */
    int getPosition() {
        // A player that is still preparing is not asked, because its position is not available
        // yet.
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /**
     * Length of the track in milliseconds, -1 unless playing or paused.
     */
    int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    void seekTo(int position) {
        if (isPrepared()) {
            player.seekTo(position);
            Intent intent = broadcast("POSITION_CHANGED");
            intent.putExtra(EXTRA + "SEEK_POSITION", position);
            // POSITION_CHANGED carries the requested position, not one read back from the player.
            broadcasts.sendBroadcast(intent);
        }
    }

    String getNowPlayingTitle() {
        return hasTrack() ? currentItem.title : getString(R.string.no_track);
    }

    Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * PLAY: a playlist other than the one held is loaded first (PLAYLIST_LOAD_INTENT) and its
     * TRACK_INDEX played when it arrives. A paused track asked for again resumes; TRACK_INDEX < 0
     * asks for the paused track or else the current (or first) one.
     */
    private void onPlay(Intent intent) {
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
        // An absent PLAYER_TYPE keeps the previous value.
        playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
        String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        // A different playlist id with no load intent does nothing; with one, the track waits
        // until handOver delivers the playlist.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            PendingIntent load = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            if (load != null) {
                pendingPlaylistId = playlistId;
                trackIndex = index;
                resumeOnLoad = true;
                try {
                    load.send();
                } catch (PendingIntent.CanceledException e) {
                    Log.w(TAG, "Playlist load cancelled", e);
                    resumeOnLoad = false;
                }
            }
            return;
        }
        if (playlist == null) {
            return;
        }
        if (index < 0) {
            // contains uses AudioItem.equals, so the paused track must match in every field here,
            // while the TRACK_INDEX branch below needs only the same uri.
            if (state == State.Paused && playlist.items.contains(currentItem)) {
                resume();
                return;
            }
            // Example: index -1 and not paused with current index 3 plays 3 if it is playable,
            // otherwise 0.
            index = playlist.canPlayIndex(playlist.currentIndex()) ? playlist.currentIndex() : 0;
        } else if (state == State.Paused && AudioItem.isSame(playlist.itemAt(index), currentItem)) {
            resume();
            return;
        }
        play(index);
    }

    /**
     * Loads track index of the playlist into a new player and prepares it; onPrepared starts it.
     */
    private void play(int index) {
        if (playlist == null || !playlist.canPlayIndex(index)) {
            return;
        }
        // The current index moves even if opening the track then fails.
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.itemAt(index);
        // Releasing the old player also clears currentItem, so a failed open leaves no track
        // loaded.
        releasePlayer();
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Example: folder "sounds" and uri "horn.mp3" give asset path "sounds/horn.mp3";
                // with no folder the uri is used as is.
                String path = folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // The descriptor is closed after setDataSource returns, whether it succeeded
                    // or threw.
                    afd.close();
                }
            } else {
                // A file path, or a remote file or stream URL.
                player.setDataSource(item.uri);
            }
        } catch (IOException | IllegalArgumentException e) {
            Log.w(TAG, "Cannot play " + item.uri, e);
            fail(item);
            return;
        }
        // currentItem is set only once the source has opened; the broadcasts then go out as
        // TRACK_CHANGED, STATE_CHANGED with Preparing, and NOW_PLAYING_TEXT_CHANGED, all before
        // preparing starts.
        currentItem = item;
        broadcasts.sendBroadcast(broadcast("TRACK_CHANGED"));
        setState(State.Preparing);
        Intent text = broadcast("NOW_PLAYING_TEXT_CHANGED");
        text.putExtra(EXTRA + "NOW_PLAYING_TEXT", item.title);
        broadcasts.sendBroadcast(text);
        player.prepareAsync();
    }

    private void pause() {
        // PAUSE in any other state, preparing included, is ignored.
        if (state == State.Playing) {
            player.pause();
            setState(State.Paused);
        }
    }

    private void resume() {
        // Reached only from onPlay when the state is Paused.
        player.start();
        setState(State.Playing);
    }

    private void stop() {
        releasePlayer();
        setState(State.Stopped);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(State.Playing);
    }

    /**
     * The end of a track plays the next one as the repeat mode says, or stops after the last.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // Whether there is a next track is left to playlist.advance.
        if (playlist != null && playlist.advance(Playlist.Advance.AUTOMATIC)) {
            play(playlist.currentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.w(TAG, "Player error " + what + "/" + extra);
        fail(currentItem);
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    /**
     * Drops the player, goes to Stopped and then reports the error, so the activity keeps the
     * message in its control row.
     */
    private void fail(AudioItem item) {
        stop();
        Intent intent = broadcast("ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE",
                getString(R.string.unable_to_play, item.title != null ? item.title : item.uri));
        broadcasts.sendBroadcast(intent);
    }

    private boolean isPrepared() {
        return state == State.Playing || state == State.Paused;
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // currentItem goes with the player, so it is null whenever no track is loaded.
        currentItem = null;
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            // The playlist's copy of the state is kept in step here and in setPlaylist.
            playlist.playerState = newState;
        }
        Intent intent = broadcast("STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", newState.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
        broadcasts.sendBroadcast(intent);
    }

    private static Intent broadcast(String name) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
