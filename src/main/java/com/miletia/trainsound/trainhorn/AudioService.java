package com.miletia.trainsound.trainhorn;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// SKELETON (API contract only): to be replaced by the real implementation.
public class AudioService extends Service {

    public enum State { Stopped, Preparing, Playing, Paused }

    int trackIndex;

    static void onPlaylistLoaded(Playlist playlist) {
    }

    static void onPlaylistExpanded(Playlist playlist) {
    }

    String getPlayAction() { return "com.miletia.trainsound.trainhorn.audio.action.PLAY"; }
    String getPauseAction() { return "com.miletia.trainsound.trainhorn.audio.action.PAUSE"; }
    String getStopAction() { return "com.miletia.trainsound.trainhorn.audio.action.STOP"; }
    String getNextAction() { return "com.miletia.trainsound.trainhorn.audio.action.NEXT"; }
    String getPrevAction() { return "com.miletia.trainsound.trainhorn.audio.action.PREV"; }

    void setResumeOnLoad(boolean resume) { }
    void setPlaylist(Playlist playlist) { }
    Playlist getPlaylist() { return null; }
    AudioItem getCurrentItem() { return null; }
    State getState() { return State.Stopped; }
    boolean isPlaying() { return false; }
    boolean isPaused() { return false; }
    boolean isPreparing() { return false; }
    boolean isStreaming() { return false; }
    boolean hasTrack() { return false; }
    int getPosition() { return -1; }
    int getDuration() { return -1; }
    void seekTo(int position) { }
    String getNowPlayingTitle() { return getString(R.string.no_track); }
    Playlist.RepeatMode getRepeatMode() { return Playlist.RepeatMode.OFF; }
    void setRepeatMode(Playlist.RepeatMode mode) { }
    Playlist.ShuffleMode getShuffleMode() { return Playlist.ShuffleMode.SEQUENTIAL; }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }
}
