/*
 * Shows a list of audio tracks with transport controls, a seek bar, shuffle and repeat toggles,
 * and a per-track context menu for track info, sharing, downloads and setting a track as ringtone,
 * notification or alarm sound. Playback runs in a bound AudioService and the download cache in a
 * bound AudioCacheService; the activity hands its Playlist to the service and follows it through
 * local broadcasts from the audio service, the playlist manager and the ringtone service. The
 * playlist either comes from Audio443124_PlaylistManager (load, expand, save) or is built in
 * onCreate from four parallel string-array resources. Shuffle and repeat modes are kept in shared
 * preferences and applied to both the activity's and the service's playlist. Services are bound
 * and receivers registered in onStart and released in onStop, and a requested auto-play waits
 * until both the playlist and the service are present.
 */
package com.miletia.trainsound.trainhorn;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

// This is the main activity for the audio player.

public class Audio443124 extends AndromoActivity
        implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, View.OnClickListener
{
    /**
     * Shared by every instance of this activity and used only by isParentReachable, which asks it
     * whether the parent is reachable under the "material" key.
     */
    private static AndromoActivity.ParentNavigator parentNavigator = new AndromoActivity.ParentNavigator();

    /**
     * Resource id of the app name, -1 until onCreate resolves it through AppLabels; both share
     * actions use it for the fallback text when a track gives nothing to describe.
     */
    int appNameRes = -1;

    private static boolean initialFlag = true;
    /**
     * Cleared to null when the cache service disconnects.
     */
    private AudioCache.StatusListener cacheCallback;
    /**
     * Sound-type request code (1 ringtone, 2 notification, 3 alarm) remembered while a permission
     * prompt or the system settings screen is open; -1 means nothing is pending. It is set
     * together with pendingItemIndex and reset together with it on every outcome.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist position of the track waiting to be set as a sound, read back by
     * onRequestPermissionsResult and onActivityResult; -1 when nothing is pending.
     */
    private int pendingItemIndex = -1;
    /**
     * Overwritten in onStart from PodcastPreferences, so STREAM holds only until the first start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created on first use by showToast and then reused, so a new message replaces the text of the
     * toast already showing instead of queuing another one.
     */
    private Toast toast = null;

    /**
     * Tint for controls in their on state; applyToolbarTheme replaces the start value with the
     * toolbar shadow color or the toolbar theme's primary color.
     */
    private int activeColor = 0xDFFFFFFF;
    /**
     * Tint for the shuffle and repeat indicators in their off state; applyToolbarTheme sets it to
     * the toolbar theme's accent color, or to activeColor when no toolbar theme resolves.
     */
    private int inactiveColor = 0xDFFFFFFF;


    // This is a record of whether we're bound to the audio service or not.

    private boolean serviceBound = false;

    // This is set once a bind request to the audio service has been made.

    private boolean bindRequested = false;


    // These control whether or not we support certain features.

    private boolean ringtoneEnabled = true;
    /**
     * These flags gate both the context menu entries added in onCreateItemContextMenu and the
     * handling of the matching group ids in onContextItemSelected.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Controls the toolbar share action: when true it is pinned as an always-visible action with
     * an icon, when false the item is removed from the options menu.
     */
    private boolean shareMenuEnabled = true;

    // This is the toolbar swatch color.

    private int toolbarSwatch;
    /**
     * True when the playlist is managed by Audio443124_PlaylistManager rather than built directly
     * from resources. It decides whether onStop saves the playlist and whether onRestart reloads
     * or re-expands it, and it survives recreation through the saved instance state.
     */
    private boolean playlistExpandable;

    // This is the text status displayed above the progress bar - the current track
    // name or a status message.

    private String statusText;

    /**
     * Set true in onRetainCustomNonConfigurationInstance and set back to false in onPause.
     */
    private boolean retainingConfig;

    // This is used to blink the current time text while paused.

    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity, so Runnables posted to it run on the UI
     * thread; background metadata callbacks use it to show and remove dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured at the end of onCreate; -1 until then.
     */
    private int lastRotation = -1;

    // These control which track is played automatically once the playlist and service are ready.

    private int autoPlayTrack = -1;
    /**
     * When true, track 0 is played once both the playlist and the service are available; onCreate
     * resets it to false and each auto-play path clears it after one attempt.
     */
    private boolean autoPlayPending;

    // Related to the refresh action in the options menu.
    private MenuItem refreshItem;
    /**
     * Records that the refresh spinner was requested before the options menu existed;
     * onCreateOptionsMenu checks it and applies the spinner once refreshItem is found.
     */
    private boolean progressWhenReady;
    /**
     * Keeps the refresh item in the options menu; it is true for expandable playlists and is
     * restored from the saved instance state.
     */
    private boolean needRefreshAction;

    // These are the receivers for the local broadcasts we care about.

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    // This is used to register for local broadcasts.

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Service instance taken from the LocalBinder's reference on connect and set to null in
     * onDestroy. It can be null at any point before the connection completes, which is why nearly
     * every use below is guarded.
     */
    private AudioService audioService;

    /**
     * Obtained the same way from the cache connection; the download and delete actions fall back
     * to plain service intents while it is null.
     */
    private AudioCacheService audioCacheService;
    /**
     * Background cache check; onStop cancels it and drops the reference.
     */
    private MetadataTask metadataTask;
    private boolean cacheBound;
    /**
     * Assigned in onCreate; playTrack, refreshPlaybackViews and the receivers use it directly, so
     * they rely on onCreate having run.
     */
    protected RecyclerView recyclerView;
    /**
     * Used to save and restore the scroll position of the list through the per-activity
     * preferences.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Found by refreshPlaybackViews and cleared in onStop; its maximum is the service's duration
     * and its progress the service's position, in the values getDuration and getPosition return.
     */
    private SeekBar seekBar;
    /**
     * The activity's copy of the track list; it is replaced by the playlist manager's result on
     * load or expand, and after onServiceConnected it can be the very object the service holds.
     */
    private Playlist playlist;
    /**
     * These views are looked up lazily by their setters and kept until onStop clears the title
     * view.
     */
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Play and pause swap visibility in updatePlayPauseButtons, so only one of them shows at a
     * time.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    // This is the view for our track info popup.

    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info popup, read live from its ScrollView in
     * onSaveInstanceState, restored in onCreate and reapplied in onPrepareDialog after the
     * description is set; showTrackInfo resets it to 0 for each new track.
     */
    int trackInfoScrollY;

    // These reflect the metadata used to populate our track info popup.
    String trackInfoTitle;
    /**
     * These fields carry the popup text between the fetch, the dialog's preparation and any
     * recreation of the activity; a null or empty value hides that section of the popup.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // This shows whether we're showing the track info popup or not.
    boolean showingTrackInfo;

    // This is the item whose track info is being fetched.
    AudioItem pendingItem;

    // This is the task fetching the track info.
    PendingTask pendingTask;

    // This is used to detect whether a stream's html content needs to be fetched again.
    volatile String lastBadHtmlUrl;

    /**
     * Builds the share text as title followed by the non-empty parts of artist, album and year in
     * parentheses, appends the URI for remote items, and falls back to the bare URI when there is
     * no title. The result is formatted into the listening_to string, so a null item gives that
     * string with an empty description.
     */
    private String describeItem(AudioItem item)
    {
        String description = "";

        if (item != null)
        {
            String itemTitle = item.title;

            if (itemTitle != null && itemTitle.length() > 0)
            {
                String itemArtist = item.artist;
                String itemAlbum = item.album;
                String itemYear = item.year;

                boolean noArtist = (itemArtist == null || itemArtist.length() == 0);
                boolean noAlbum = (itemAlbum == null || itemAlbum.length() == 0);
                boolean noYear = (itemYear == null || itemYear.length() == 0);

                // The parentheses are added only when at least one of the three details is
                // present. Example: title "Horn", no artist, album "Freight", year "1998" gives
                // "Horn (Freight, 1998)"; with all three empty the title stays "Horn".
                if (!noArtist || !noAlbum || !noYear)
                {
                    itemTitle += " (";

                    if (!noArtist)
                    {
                        itemTitle += itemArtist;

                        if (!noAlbum)
                            itemTitle += ", " + itemAlbum;

                        if (!noYear)
                            itemTitle += ", " + itemYear;
                    }
                    else if (!noAlbum)
                    {
                        itemTitle += itemAlbum;

                        if (!noYear)
                            itemTitle += ", " + itemYear;
                    }
                    else if (!noYear)
                    {
                        itemTitle += itemYear;
                    }

                    itemTitle += ")";
                }

                description = itemTitle;

                // Remote items also carry their URI after a space. Example: "Horn (Freight)"
                // becomes "Horn (Freight)", a space, then the item's URI.
                if (item.isRemote())
                {
                    if (itemTitle.length() > 0)
                        itemTitle += " ";

                    itemTitle += item.uri;

                    description = itemTitle;
                }
            }
            else
            {
                // With no title the URI alone is used, and when that is empty too the description
                // stays empty.
                String itemUri = item.uri;

                if (itemUri != null && itemUri.length() > 0)
                    description = item.uri;
            }
        }

        return getString(R.string.listening_to, description);
    }

    /**
     * Receives the AudioService once binding completes and reconciles the two playlists before any
     * pending auto-play request is carried out.
     */
    private ServiceConnection audioConnection =
            new ServiceConnection()
            {
                @Override
                public void onServiceConnected(ComponentName componentName, IBinder iBinder)
                {
                    // The binder holds the service through a reference whose get() may return
                    // null, so audioService is checked before each use below.
                    LocalBinder binder = (LocalBinder) iBinder;
                    audioService = (AudioService) binder.reference.get();
                    serviceBound = true;

                    // Views are refreshed first so the controls show the service's track and
                    // position; blinking starts when the service is paused on this playlist.
                    refreshPlaybackViews();

                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.State.Paused)
                    {
                        startBlinking();
                    }

                    // A non-empty service playlist that matches ours is adopted as the activity's
                    // own instance, so list and service share one object and one current index; an
                    // empty or missing service playlist receives ours instead; a non-empty
                    // playlist that does not match is left playing untouched.
                    if (playlist != null && audioService != null)
                    {
                        Playlist servicePlaylist = audioService.getPlaylist();

                        if (servicePlaylist != null && servicePlaylist.size() != 0)
                        {
                            if (playlist.matches(servicePlaylist))
                            {
                                playlist = servicePlaylist;
                                // Each time a playlist is handed to or taken from the service,
                                // trackIndex goes back to 0 and resume-on-load is turned off; the
                                // same pair of steps recurs in playTrack, the receivers and the
                                // context actions.
                                audioService.trackIndex = 0;
                                audioService.setResumeOnLoad(false);

                                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                                if (adapter != null)
                                    adapter.setPlaylist(servicePlaylist);
                            }
                        }
                        else
                        {
                            audioService.setPlaylist(playlist);
                            audioService.trackIndex = 0;
                            audioService.setResumeOnLoad(false);
                        }

                        // A specific AutoPlayTrack index takes priority over autoPlayPending, and
                        // both are cleared after one play so a later reconnect does not restart
                        // the track. This path plays without further checks, unlike refreshList,
                        // which plays only when the service is preparing or paused on another
                        // playlist.
                        if (autoPlayTrack >= 0)
                        {
                            playTrack(autoPlayTrack);
                            autoPlayTrack = -1;
                            autoPlayPending = false;
                        }
                        else if (autoPlayPending)
                        {
                            playTrack(0);
                            autoPlayPending = false;
                        }
                    }

                    // Indicators are redrawn here because getShuffleMode and getRepeatMode can
                    // fall back to the service's modes once it is known.
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                }

                // Only the bound flag is cleared; audioService keeps its last reference until
                // onDestroy.
                @Override
                public void onServiceDisconnected(ComponentName componentName)
                {
                    serviceBound = false;
                }
            };

    /**
     * Receives the AudioCacheService, points it at the shared cache file, and then hands this
     * activity's own older cache file to AudioCacheLoader for merging.
     */
    private ServiceConnection cacheConnection =
            new ServiceConnection()
            {
                @Override
                public void onServiceConnected(ComponentName componentName, IBinder iBinder)
                {
                    LocalBinder binder = (LocalBinder) iBinder;
                    audioCacheService = (AudioCacheService) binder.reference.get();
                    cacheBound = true;

                    // Switch the cache service to the shared cache file, saving any other
                    // cache that is currently loaded.

                    String cacheFileName = "audio_cache.dat";

                    if (cacheFileName.length() > 0)
                    {
                        AudioCacheMap cache = audioCacheService.cache;

                        // When a cache is already loaded under a different non-empty name, that
                        // cache is registered and saved under its own name before switching, so
                        // its entries are kept; with no loaded cache the shared file is selected
                        // directly. The boolean passed to setCurrentFile differs between these
                        // branches.
                        if (cache != null)
                        {
                            if (!cacheFileName.equals(audioCacheService.currentFileName))
                            {
                                if (audioCacheService.currentFileName != null
                                        && audioCacheService.currentFileName.length() > 0)
                                {
                                    AudioCacheService.registerCache(audioCacheService.currentFileName, cache);
                                    audioCacheService.saveCache(audioCacheService.currentFileName);

                                    audioCacheService.setCurrentFile(cacheFileName, false);
                                }
                                else
                                {
                                    audioCacheService.setCurrentFile(cacheFileName, true);
                                }
                            }
                        }
                        else
                        {
                            audioCacheService.setCurrentFile(cacheFileName, false);
                        }
                    }

                    // Merge this activity's own cache file into the shared one and delete it.

                    String oldCacheFileName = "Audio443124_cache.dat";

                    // The merge is requested only when the old file has not been recorded as
                    // missing and is not itself the current file; AudioCacheLoader receives the
                    // file name and the MERGE_AND_DELETE flag and does the work in its own
                    // service.
                    if (oldCacheFileName.length() > 0
                            && !AudioCacheService.isNotFound(audioCacheService, oldCacheFileName)
                            && !oldCacheFileName.equals(audioCacheService.currentFileName))
                    {
                        Intent intent = new Intent(audioCacheService, AudioCacheLoader.class);
                        intent.putExtra("com.miletia.trainsound.trainhorn.extra.FILENAME", oldCacheFileName);
                        intent.putExtra("com.miletia.trainsound.trainhorn.extra.MERGE_AND_DELETE", true);
                        audioCacheService.startService(intent);
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName componentName)
                {
                    // Clearing cacheCallback on disconnect drops any status listener tied to the
                    // lost service.
                    cacheBound = false;
                    cacheCallback = null;
                }
            };

    /**
     * Wraps blinkCurrentTime in a DelayedRunner whose handler, task, delay and running flag
     * startBlinking uses directly; resetStatusView calls its reset to stop the blink.
     */
    private DelayedRunner blinkHelper = new DelayedRunner(new Runnable()
    {
        @Override
        public void run()
        {
            blinkCurrentTime();
        }
    });

    /**
     * Each call flips the current time text between shown and hidden. blinkVisible starts false,
     * so the first call hides the text and the next one shows it again.
     */
    private void blinkCurrentTime()
    {
        if (currentTimeView != null)
        {
            currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
            blinkVisible = !blinkVisible;
        }
    }

    // Starts blinking the current time text, unless it is already blinking.

    private void startBlinking()
    {
        // The running flag keeps a second call from posting the task again while one is already
        // scheduled.
        if (blinkHelper != null)
        {
            DelayedRunner runner = blinkHelper;

            if (!runner.running)
            {
                runner.handler.postDelayed(runner.task, runner.delayMillis);
                runner.running = true;
            }
        }
    }

    // This runnable updates the seek bar periodically during playback to reflect the current
    // playback position.

    private Runnable progressUpdater =
            new Runnable()
            {
                // Redraws the seek bar and current time from the service position, then schedules
                // itself one second later only while the service reports playing, so the loop ends
                // by itself once playback pauses or stops. refreshPlaybackViews is where it is
                // started.
                @Override
                public void run()
                {
                    // With no service the loop ends without rescheduling.
                    if (audioService == null)
                        return;

                    if (seekBar != null)
                    {
                        int position = audioService.getPosition();

                        // A position of -1 stands for an unknown position, and the time text then
                        // reads 0:00.
                        if (position != -1)
                        {
                            seekBar.setProgress(position);
                            setCurrentTimeText(TimeFormat.format(position));
                        }
                        else
                        {
                            seekBar.setProgress(position);
                            setCurrentTimeText("0:00");
                        }

                        if (audioService.isPlaying())
                            seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            };

    // This method requests storage write permission and remembers the request and item index
    // so the sound can be set once permission is granted.

    private void requestRingtonePermission(int requestCode, int index)
    {
        // The request is stored first because the answer arrives later, through the confirm dialog
        // or onRequestPermissionsResult, and must still know which sound type and track it was
        // for. When storage access is already granted the sound is set at once; otherwise the
        // system prompt is shown, preceded by an explanation dialog when the platform asks for a
        // rationale.
        pendingRequestCode = requestCode;
        pendingItemIndex = index;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // The dialog's OK button makes the actual system request with the stored code; any
                // other button or a cancel forgets the pending request.
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio443124.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        }
        else
        {
            // Request codes map to sound types: 1 (ringtone) to TYPE_RINGTONE, 2 (notification) to
            // TYPE_NOTIFICATION, 3 (alarm) to TYPE_ALARM, the only values getSoundTypeLabel
            // accepts. Any other code does nothing.
            switch (requestCode)
            {
                case 1:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Cleared here on the granted path; the other paths clear it in the dialog handlers or
            // in onRequestPermissionsResult.
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    // This method asks the user to allow modifying system settings, remembering the request
    // and item index so the sound can be set once the setting is granted.

    private void requestWriteSettingsPermission(int requestCode, int index)
    {
        // The pending code and index survive the trip to the system settings screen:
        // onActivityResult for request 50 checks canWriteSettings again and, if writing is now
        // allowed, continues into requestRingtonePermission with them. Setting a sound can
        // therefore take two screens, system settings and then the storage permission.
        pendingRequestCode = requestCode;
        pendingItemIndex = index;

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the settings screen on this app's own entry.
                        intent.setData(Uri.parse("package:com.miletia.trainsound.trainhorn"));
                        // Request code 50 is the one onActivityResult looks for.
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        },
        new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialogInterface)
            {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * Builds a confirm dialog whose OK and Cancel buttons share one click listener, which tells
     * them apart by the button constant; the cancel listener covers dismissal with back or a touch
     * outside.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Asks the playlist manager service to read the saved playlist JSON, accepting it only up to
     * maxAge milliseconds old. The answer comes as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and PlaylistManagerReceiver expands from resources on the second.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.miletia.trainsound.trainhorn.Audio443124.PlaylistManager.action.LOAD",
                null, this, Audio443124_PlaylistManager.class);
        intent.putExtra("com.miletia.trainsound.trainhorn.PlaylistManager.extra.FILENAME", "Audio443124_playlist.json");
        intent.putExtra("com.miletia.trainsound.trainhorn.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    // This method builds a track info message from a shoutcast info object
    // and displays the track info popup dialog.

    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo)
    {
        // Pending fields are cleared first, so a later cancel of the progress dialog finds no task
        // to cancel. The rest is posted to the handler because the metadata listeners can call
        // this from a background thread.
        pendingTask = null;
        pendingItem = null;

        if (handler == null)
            return;

        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // The progress dialog is removed, not only dismissed, so the next request builds a
                // fresh one.
                removeDialog(3);

                String title = item.title;

                String shoutcastMessage = "";

                // The check is by reference: null, or the exact object returned by
                // ShoutcastInfo.empty(), skips the station details and leaves only title and
                // description. Otherwise a non-empty now-playing line is appended to the title
                // after a blank line, and the online state, listener counts, peak, maximum and
                // bitrate go on separate lines.
                if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty())
                {
                    String newline = System.getProperty("line.separator");

                    if (shoutcastInfo.getNowPlaying().length() > 0)
                        title += newline + newline + shoutcastInfo.getNowPlaying();

                    // A nonzero online value selects the online text.
                    shoutcastMessage += getString(shoutcastInfo.online != 0 ?
                            R.string.metadata_status_online : R.string.metadata_status_offline);
                    shoutcastMessage += newline + getString(R.string.metadata_current_listeners,
                            shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners);
                    shoutcastMessage += newline + getString(R.string.metadata_peak_listeners,
                            shoutcastInfo.peakListeners);
                    shoutcastMessage += newline + getString(R.string.metadata_max_listeners,
                            shoutcastInfo.maxListeners);
                    shoutcastMessage += newline + getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                }
                else
                {
                    title = item.title;
                }

                trackInfoTitle = title;
                trackInfoShoutcast = shoutcastMessage;
                // Artist, album and year are blanked here, so onPrepareDialog hides those sections
                // for every track shown through this method.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;

                // The flag is set before showDialog so onPrepareDialog fills the popup, and so
                // onSaveInstanceState records that the popup should come back after recreation.
                showingTrackInfo = true;
                showDialog(2);
                hasNewHtml(item.uri);
            }
        });
    }

    /**
     * Stores the text in statusText even when the view is missing, so it survives recreation
     * through onSaveInstanceState and is shown again in onCreate. The view is looked up lazily
     * because playTrack and onStop set trackTitleView to null.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * SEQUENTIAL and any other mode reset the icon and use the inactive tint; SHUFFLE keeps the
     * current icon and switches to the active tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (indicatorShuffle != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicatorShuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to both the activity and the service playlists, redraws the indicator, and
     * persists it as "PLAYLIST_MODE". message is shown as a toast only when it is non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        // The activity's playlist is reshuffled each time SHUFFLE is chosen, so its order is new
        // before the service copy below is taken from it.
        if (playlist != null)
        {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = null;

        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;

            // The service playlist copies the activity's shuffled order when the sizes match or
            // when the service has no items, so both walk the tracks in the same order; otherwise
            // the service shuffles on its own. Example: 12 shuffled activity items and 12 service
            // items give a copied order; 9 service items give an independent shuffle.
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                boolean shuffled = false;

                if (playlist != null &&
                        playlist.shuffledItems != null)
                {
                    shuffled = true;

                    if (servicePlaylist.items != null && servicePlaylist.items.size() > 0)
                    {
                        if (playlist.shuffledItems.size() != servicePlaylist.items.size())
                            shuffled = false;
                    }

                    // A new list is made so later changes to one playlist's order do not alter the
                    // other's.
                    if (shuffled)
                        servicePlaylist.shuffledItems = new ArrayList<>(playlist.shuffledItems);
                }

                if (!shuffled)
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a following getSavedShuffleMode already reads
                // the new name.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * ONE_TRACK switches to the single-track icon with the active tint; ALL_TRACKS uses the plain
     * icon with the active tint; OFF and any other mode use the plain icon with the inactive tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);

        if (indicatorRepeat != null)
        {
            switch (mode)
            {
                case OFF:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorRepeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicatorRepeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service first, then to the activity's playlist, redraws the
     * indicator, stores the name under "REPEAT_MODE" for getSavedRepeatMode, and shows the message
     * only when it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Managed dialogs: 3 is the indeterminate progress shown while track info is fetched, 2 is the
     * track info popup. Each is built here once; onPrepareDialog fills it or starts its work on
     * every showDialog.
     */
    @Override
    protected Dialog onCreateDialog (int id)
    {
        switch (id)
        {
            case 3:
            {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling with back stops the background fetch, clears the pending item and
                // removes the dialog so it is rebuilt next time.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            Audio443124.this.removeDialog(3);
                        }
                    }
                });

                return dialog;
            }
            case 2:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in a field so onPrepareDialog can fill its sections
                // and onSaveInstanceState can read its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                return builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int i)
                            {
                                // Both OK and cancel clear the flag, so state saved after closing
                                // does not bring the popup back.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                showingTrackInfo = false;
                            }
                        }).create();
            }
            default:
                break;
        }

        return super.onCreateDialog(id);
    }

    /**
     * Null or empty messages are ignored; the toast uses the short duration.
     */
    private void showToast(String message)
    {
        if (message == null || message.length() == 0)
            return;

        if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

        if (toast != null)
        {
            toast.setText(message);
            toast.show();
        }
    }

    // Applies the toolbar theme colors to the music controls.

    private void applyToolbarTheme(int swatch)
    {
        // If no swatch was specified, try to get it from the theme.

        if (swatch == -1)
        {
            // A swatch of -1 means none was given, so the toolbar theme's primary color is used;
            // if the theme attribute does not resolve, activeColor keeps its previous value.
            int toolbarThemeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);

            if (toolbarThemeId != 0)
            {
                swatch = ThemeUtils.primaryColor(ThemeUtils.loadTheme(this, toolbarThemeId));

                activeColor = swatch;
            }
        }
        else
        {
            activeColor = swatch;
        }

        // inactiveColor starts equal to activeColor and becomes the theme's accent color, derived
        // with activeColor as the fallback argument, when the toolbar theme resolves.
        inactiveColor = activeColor;

        int toolbarThemeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);

        if (toolbarThemeId != 0)
        {
            inactiveColor = ThemeUtils.accentColor(ThemeUtils.loadTheme(this, toolbarThemeId), activeColor);
        }

        // Transport buttons and the time and title texts take the active tint; the shuffle and
        // repeat indicators get the inactive one here and are re-tinted by mode when their update
        // methods run.
        ImageView imagePlay = (ImageView) findViewById(R.id.play);
        if (imagePlay != null)
            imagePlay.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView imagePause = (ImageView) findViewById(R.id.pause);
        if (imagePause != null)
            imagePause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView textViewTrackTitle = (TextView) findViewById(R.id.track_title);
        if (textViewTrackTitle != null)
            textViewTrackTitle.setTextColor(activeColor);

        TextView textViewCurrentTime = (TextView) findViewById(R.id.time_current);
        if (textViewCurrentTime != null)
            textViewCurrentTime.setTextColor(activeColor);

        ImageView imageButtonPrev = (ImageView) findViewById(R.id.prev);
        if (imageButtonPrev != null)
            imageButtonPrev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView imageButtonNext = (ImageView) findViewById(R.id.next);
        if (imageButtonNext != null)
            imageButtonNext.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView indicatorShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null)
            indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null)
            indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        TextView textViewTotalTime = (TextView) findViewById(R.id.time_total);
        if (textViewTotalTime != null)
            textViewTotalTime.setTextColor(activeColor);
    }

    // This method sets the selected track as a ringtone, notification or alarm sound.  The work
    // is done by SetRingtoneService.

    private void setAsSound(int position, int soundType)
    {
        // Checks run in this order: external storage mounted, playlist present, position valid,
        // item not a live stream, and for ringtones a telephony device. Each failure shows a long
        // toast and starts nothing. soundType must be a RingtoneManager type (ringtone,
        // notification or alarm), because the failure paths call getSoundTypeLabel, which throws
        // for anything else.
        if (isExternalStorageMounted())
        {
            // The service's answer arrives as a RINGTONE_SET or ERROR broadcast to
            // SetRingtoneReceiver.
            if (playlist != null)
            {
                AudioItem item = null;

                // An invalid position leaves item null and falls through to the "could not get
                // selected item" toast.
                if (playlist.isValidIndex(position))
                    item = playlist.itemAt(position);

                if (item != null)
                {
                    if (item.kind.isStream())
                    {
                        String message = getString(R.string.unable_to_set_live_stream,
                                getSoundTypeLabel(soundType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }

                    boolean isPhone = isPhone();

                    // A device without telephony cannot take a ringtone, but notification and
                    // alarm sounds still go ahead.
                    if (!isPhone && soundType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The service receives the item itself, the playlist folder used to find its
                    // file, and the RingtoneManager type.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.miletia.trainsound.trainhorn.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.miletia.trainsound.trainhorn.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.miletia.trainsound.trainhorn.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeLabel(soundType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    // Update the total time display.

    private void setTotalTimeText(String text)
    {
        // Looked up on first use and kept, unlike the title view and seek bar, which onStop
        // clears.
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(text);
    }


    // Tell the audio service to start playing the given track.  If we aren't bound to the
    // audio service yet, bind to it now.

    private void playTrack(int index)
    {
        // The playlist's current index moves even when nothing else happens, so the list marks the
        // chosen row.
        if (playlist != null)
            playlist.setCurrentIndex(index);

        // The item comes from the adapter, so a missing adapter or an index it cannot serve stops
        // here, and nothing is started while audioService is still null.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;

        if (adapter != null)
            item = adapter.getItem(index);

        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.trackIndex = 0;
                audioService.setResumeOnLoad(false);

                // startService delivers the play action with TRACK_INDEX whether or not the
                // activity is bound; the same intent is reused to bind again when the bound flag
                // is down.
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.miletia.trainsound.trainhorn.extra.TRACK_INDEX", index);
                startService(intent);

                // Clearing the cached title view makes refreshPlaybackViews treat the title as
                // unset and read the new now-playing title from the service.
                trackTitleView = null;

                if (!serviceBound)
                {
                    bindRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    refreshPlaybackViews();
                }
            }
        }
    }

    // Update the current time display.

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Always returns "audio_event": the base name is lower-cased and "_event" appended.
     */
    private static String getActivityEventName()
    {
        String eventName = "Audio";

        eventName = eventName.toLowerCase();
        eventName += "_event";

        return eventName;
    }

    /**
     * Accepts only RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM. Any other
     * value throws IllegalArgumentException.
     */
    private String getSoundTypeLabel(int type)
    {
        // Any type other than the three RingtoneManager constants throws before a label is looked
        // up.
        int messageId;

        switch (type)
        {
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            case RingtoneManager.TYPE_RINGTONE:
                messageId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                messageId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                messageId = R.string.alarm_sound;
                break;
        }

        return getString(messageId);
    }

    /**
     * Rebuilds the playlist from resources through the playlist manager: a fresh Playlist carrying
     * only id, load policy, current modes and owner becomes the manager's current playlist, and
     * the EXPAND intent names the four track arrays plus the JSON file to save afterwards. The
     * manager answers with PLAYLIST_EXPANDED or an ERROR status, and both hide the spinner shown
     * at the end.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.miletia.trainsound.trainhorn.Audio443124.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio443124_PlaylistManager.class);

        Playlist.Builder playlistBuilder = new Playlist.Builder(this);
        // Same id and owner as the playlist built directly in onCreate.
        playlistBuilder.id = "Audio443124/playlist_0";
        playlistBuilder.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
        playlistBuilder.defaultShuffleMode = getShuffleMode();
        playlistBuilder.defaultRepeatMode = getRepeatMode();
        playlistBuilder.ownerName = getClass().getName();

        Audio443124_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        intent.putExtra("com.miletia.trainsound.trainhorn.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio443124_track_files);
        intent.putExtra("com.miletia.trainsound.trainhorn.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio443124_track_titles);
        intent.putExtra("com.miletia.trainsound.trainhorn.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio443124_track_descriptions);
        intent.putExtra("com.miletia.trainsound.trainhorn.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio443124_track_types);
        intent.putExtra("com.miletia.trainsound.trainhorn.PlaylistManager.extra.FILENAME", "Audio443124_playlist.json");
        intent.putExtra("com.miletia.trainsound.trainhorn.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshItem();
    }

    /**
     * Creates the adapter on the first call, with this activity as click and context-menu
     * listener, or gives the existing adapter the current playlist; the saved scroll position is
     * restored each time.
     */
    private void refreshList()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            PlaylistAdapter adapter =
                    new PlaylistAdapter(this, this, this, playlist);

            recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreListIndex();

        // Auto-play here is stricter than in onServiceConnected: the track plays only if the
        // service is preparing, or paused on a different playlist. Example: autoPlayTrack 3 while
        // the service is playing this playlist plays nothing, yet autoPlayTrack is still reset to
        // -1, so the request is used up.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                boolean currentPlaylist = playlist.matches(servicePlaylist);

                if (audioService.isPreparing() ||
                        (audioService.isPaused() && !currentPlaylist))
                {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                boolean currentPlaylist = playlist.matches(servicePlaylist);

                if (audioService.isPreparing() ||
                        (audioService.isPaused() && !currentPlaylist))
                {
                    playTrack(0);
                }

                autoPlayPending = false;
            }
        }
    }

    /**
     * One fixed preferences file for the two mode keys, separate from the activity's own
     * getPreferences file that holds the list index and player state.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.miletia.trainsound.trainhorn.AudioActivity",
                Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        // The saved preference wins whenever preferences are available, and getSavedRepeatMode
        // then returns a mode even with nothing stored, because its default name is OFF. The
        // playlist, service and OFF fallbacks apply only when getPrefs returns null. Example: with
        // no key stored the result is OFF, even if the playlist or service holds another mode.
        Playlist.RepeatMode mode = getSavedRepeatMode();

        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService !=  null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        // Same order as getRepeatMode: a stored "PLAYLIST_MODE" value, or SEQUENTIAL when nothing
        // is stored, comes before the playlist and service modes.
        Playlist.ShuffleMode mode = getSavedShuffleMode();

        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService !=  null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Enum.valueOf throws IllegalArgumentException when the stored string is not a RepeatMode
     * constant name, so the key must hold only mode.name() values as setRepeatMode writes them.
     */
    private Playlist.RepeatMode getSavedRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        String name = Playlist.RepeatMode.OFF.name();

        if (prefs != null)
        {
            name = prefs.getString("REPEAT_MODE", name);
            repeatMode = Playlist.RepeatMode.valueOf(name);
        }

        return repeatMode;
    }

    /**
     * Same pattern with the "PLAYLIST_MODE" key; a stored name that is not a ShuffleMode constant
     * throws.
     */
    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        String name = Playlist.ShuffleMode.SEQUENTIAL.name();

        if (prefs != null)
        {
            name = prefs.getString("PLAYLIST_MODE", name);
            shuffleMode = Playlist.ShuffleMode.valueOf(name);
        }

        return shuffleMode;
    }


    private void restoreListIndex()
    {
        // Get the saved position from preferences and scroll the list to it.

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        // The default of 0 scrolls to the top when nothing was saved.
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Called from onPause and before a refresh, so the list can return to the same place once it
     * is refilled.
     */
    private void saveListIndex()
    {
        if (layoutManager != null)
        {
            // Save the index of the first completely visible item - restored in restoreListIndex().

            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, as from an empty or not yet laid out list, is stored as 0. The player
            // state and current track index are written alongside only when a playlist exists.
            index = index != RecyclerView.NO_POSITION ? index : 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", index);

                    if (playlist != null)
                    {
                        editor.putString(
                                "playerState", playlist.playerState.name());
                        editor.putInt(
                                "currentTrack", playlist.currentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both exist and the service's playlist matches the activity's; seeking, prev
     * and next routing, the play and pause buttons and the audio service receiver all depend on
     * it.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        boolean playing = false;

        if (audioService != null && playlist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            playing = playlist.matches(servicePlaylist);
        }

        return playing;
    }

    /**
     * Below Android 6.0 no per-app grant is needed to write system settings, so the answer is
     * true.
     */
    private boolean canWriteSettings()
    {
        boolean can = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            can = Settings.System.canWrite(this);

        return can;
    }

    /**
     * Defaults to true when no TelephonyManager is available; otherwise a phone type of NONE marks
     * a device without telephony.
     */
    private boolean isPhone()
    {
        boolean isPhone = true;
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        if (manager != null)
        {
            isPhone = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return isPhone;
    }

    /**
     * Read-only storage counts as not mounted here, unlike in MetadataTask.
     */
    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Checks the file at the path the cache service reports for the name; false when the service
     * is unbound or the name is null or empty.
     */
    private boolean cachedFileExists(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * True when uri is non-null and differs from lastBadHtmlUrl. A null lastBadHtmlUrl makes every
     * non-null uri count as new.
     */
    private boolean hasNewHtml(String uri)
    {
        return uri != null && !uri.equals(lastBadHtmlUrl);
    }

    /**
     * Replaces the refresh icon with a progress view; before the menu exists the request is
     * remembered in progressWhenReady and applied by onCreateOptionsMenu.
     */
    private void showRefreshItem()
    {
        boolean delayed = false;

        if (refreshItem != null)
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        else
            delayed = true;

        progressWhenReady = delayed;
    }

    /**
     * Restores the plain refresh icon and forgets any remembered request.
     */
    private void hideRefreshItem()
    {
        if (refreshItem != null)
            MenuItemCompat.setActionView(refreshItem, null);

        progressWhenReady = false;
    }

    // Hands the loaded playlist to the audio service, keeping the service's current track
    // selected if it is in the new playlist.

    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // When the service's playlist is a different instance, it is compared field by field with
        // the activity's; if any field differs and the service playlist matches the incoming one,
        // the service's current track is located in the new playlist so playback keeps its place.
        // With no service playlist the new one is simply handed over.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.sync();

                Playlist current = playlist;
                boolean samePlaylist = true;

                // The same instance needs no field comparison.
                if (current != servicePlaylist)
                {
                    if (current == null
                            || !ObjectUtils.equal(servicePlaylist.ownerName, current.ownerName)
                            || !ObjectUtils.equal(servicePlaylist.id, current.id)
                            || !ObjectUtils.equal(servicePlaylist.loadPolicy, current.loadPolicy)
                            || !ObjectUtils.equal(servicePlaylist.folder, current.folder)
                            || !ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode)
                            || !ObjectUtils.equal(servicePlaylist.timestamp, current.timestamp)
                            || !ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
                            || !ObjectUtils.equal(servicePlaylist.stage, current.stage)
                            || !ObjectUtils.equal(servicePlaylist.items, current.items)
                            || !ObjectUtils.equal(servicePlaylist.shuffledItems, current.shuffledItems))
                    {
                        samePlaylist = false;
                    }
                }

                if (!samePlaylist)
                {
                    // A service playlist that does not match the new one is left alone: the method
                    // returns before setPlaylist.
                    if (!servicePlaylist.matches(newPlaylist))
                        return;

                    int index = servicePlaylist.currentIndex();

                    // The service's own index is kept when it still points at the item the service
                    // reports as current; otherwise the item is searched for by equals, then by
                    // URI ignoring case. Example: if equals finds nothing, a service item
                    // ".../Horn.MP3" and a new entry ".../horn.mp3" at position 4 make the new
                    // current index 4.
                    if (index == -1 || !AudioItem.isSame(servicePlaylist.itemAt(index), audioService.getCurrentItem()))
                    {
                        index = -1;
                        AudioItem item = audioService.getCurrentItem();

                        if (item != null)
                        {
                            if (newPlaylist.items != null)
                            {
                                int size = newPlaylist.items.size();

                                for (int i = 0; i < size; i++)
                                {
                                    if (item.equals(newPlaylist.items.get(i)))
                                    {
                                        index = i;
                                        break;
                                    }
                                }
                            }

                            if (index == -1)
                            {
                                String uri = item.uri;

                                if (newPlaylist.items != null && uri != null)
                                {
                                    int size = newPlaylist.items.size();

                                    for (int i = 0; i < size; i++)
                                    {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(i).uri))
                                        {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // If nothing was found, index stays -1 and the new playlist's current index is
                    // left unchanged.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }

                // The new playlist takes the service's playback state before it replaces the
                // service's playlist.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.trackIndex = 0;
        }
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared navigator with the "material" key.
        return parentNavigator.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity()
    {
        // Reports this activity to the base class as a list screen rather than a detail screen.
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent activity class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio443124_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * The swatch colors the music controls bar only when it is not -1; the shadow color is what
     * becomes the controls' active tint, and a shadow of -1 makes applyToolbarTheme use the theme
     * colors.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int shadow)
    {
        if (swatch != -1)
        {
            toolbarSwatch = swatch;

            LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);

            if (linearLayout != null)
                linearLayout.setBackgroundColor(toolbarSwatch);
        }

        applyToolbarTheme(shadow);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    // Bind to the audio service and register for the local broadcasts we care about.

    @Override
    public void onStart()
    {
        // bindRequested keeps a second bind from being made while the first is still connecting;
        // onStop clears it together with serviceBound.
        super.onStart();

        // Get the user's player type preference.

        playerType = PodcastPreferences.getPlayerType(this);

        // Connect to the audio service and start it if it's not already running.

        if (!serviceBound && !bindRequested)
        {
            // Binding with this intent creates the service if needed; the START action and a
            // PLAYER_TYPE of 0 go with it.
            bindRequested = true;
            Intent intent = new Intent("com.miletia.trainsound.trainhorn.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.miletia.trainsound.trainhorn.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound on every start that finds it unbound, and unbound again in
        // onStop.
        if (!cacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Register the local broadcast receivers.

        if (audioServiceReceiver == null)
        {
            // Each receiver is registered only when its field is null; onStop unregisters and
            // nulls all three, so every start registers a fresh set. localBroadcastManager is set
            // in onCreate, which always runs before onStart.
            IntentFilter filter =
                    new IntentFilter("com.miletia.trainsound.trainhorn.broadcast.STATE_CHANGED");

            filter.addAction("com.miletia.trainsound.trainhorn.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.miletia.trainsound.trainhorn.broadcast.POSITION_CHANGED");
            filter.addAction("com.miletia.trainsound.trainhorn.broadcast.TRACK_CHANGED");
            filter.addAction("com.miletia.trainsound.trainhorn.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter =
                    new IntentFilter("com.miletia.trainsound.trainhorn.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.miletia.trainsound.trainhorn.SetRingtoneService.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter =
                    new IntentFilter("com.miletia.trainsound.trainhorn.Audio443124.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.miletia.trainsound.trainhorn.Audio443124.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.miletia.trainsound.trainhorn.Audio443124.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.miletia.trainsound.trainhorn.Audio443124.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.miletia.trainsound.trainhorn.Audio443124.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Run even before the service connects, so the controls show the idle "no track" state
        // until onServiceConnected refreshes them.
        refreshPlaybackViews();
    }

    /**
     * Share is pinned as an always-visible action with an icon, or removed; the refresh item is
     * kept only when needRefreshAction is set, and its reference is stored for the spinner
     * methods.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);

            // A spinner requested before the menu existed is applied now.
            if (progressWhenReady)
                showRefreshItem();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the current modes each time the menu opens; any
     * shuffle mode other than SEQUENTIAL checks the "on" entry, and OFF or any unlisted repeat
     * mode checks repeat off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleItem != null)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();

            if (subMenu != null)
            {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

        if (repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();

            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;

                switch (repeatMode)
                {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem checkedItem = subMenu.findItem(checkedId);

                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        // The shuffle entries leave handled false, so after the mode changes the item still
        // reaches the base class; the repeat entries act only when a playlist exists.
        switch (item.getItemId())
        {
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            // Always answers with the "no current track" toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The scroll position is saved before the list is rebuilt from resources.
            case R.id.refresh:
                saveListIndex();
                expandPlaylist();
                getActivityEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // The shared text prefers the service's now-playing title unless it is the no_track
            // placeholder, followed by the URI of a remote current item; without a service track
            // it describes the playlist's current item; if that leaves nothing, the app label is
            // used. Example: title "Horn" on a remote item gives the listening_to text for "Horn",
            // a space and the item's URI.
            case R.id.share:
                String shareInfo = "";

                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingTitle();

                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track)))
                    {
                        shareInfo = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (shareInfo.length() > 0)
                            shareInfo += " ";

                        shareInfo += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.currentIndex() != -1)
                {
                    shareInfo = describeItem(playlist.currentItem());
                }

                if (shareInfo.length() == 0)
                {
                    shareInfo = getString(R.string.listening_to, AppLabels.labelFor(this, appNameRes));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareInfo);
                startActivity(intent);
                handled = true;

                break;
        }

        if (!handled)
            handled = super.onOptionsItemSelected(item);

        return handled;
    }

    // Initially, we set up the user interface and the playlist.

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Order matters here: the broadcast manager must exist before onStart registers receivers,
        // the controls stub must be inflated before its buttons are looked up, and the playlist
        // source is chosen only after the saved state tells whether a track info popup or fetch is
        // being restored.
        Intent intent;

        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio443124_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            // With View.NO_ID as the inflated id, the inflated layout keeps its own root id.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            View view = stub.inflate();
            // If inflation yields no view the stub is hidden.
            if (view == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton imageButtonPrev = (ImageButton) findViewById(R.id.prev);
        if (imageButtonPrev != null)
            imageButtonPrev.setOnClickListener(this);

        ImageButton imageButtonNext = (ImageButton) findViewById(R.id.next);
        if (imageButtonNext != null)
            imageButtonNext.setOnClickListener(this);

        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null)
            indicatorShuffle.setOnClickListener(this);

        ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null)
            indicatorRepeat.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // A fixed size lets the RecyclerView skip requesting a new layout of itself when only its
        // items change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameRes == -1)
            appNameRes = AppLabels.appNameResource(this);

        // Restore any relevant state we saved before orientation change, etc.

        boolean showingTrackInfo = false;
        // The local flags, not the fields, decide the playlist age below; the field copy of
        // showingTrackInfo is what the popup restore uses.
        boolean gettingTrackInfo = false;

        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;

            // Key names must match those written in onSaveInstanceState.
            lastBadHtmlUrl = savedInstanceState.getString("LastBad7Html");

            // A track whose info was being fetched is kept, so preparing the progress dialog can
            // start the fetch again.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingItem != null)
            {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            // The restored status text is shown straight away.
            if (statusText != null)
                setTrackTitle(statusText);

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        intent = getIntent();
        if (intent != null)
        {
            // -1 means no track was asked for; a value of 0 or more plays that track once the
            // playlist and service are ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // If our playlist is loading, we wait for it.  Otherwise we either load the expandable
        // playlist or build it from the track resources.

        if (!Audio443124_PlaylistManager.isLoading(this))
        {
            // With no load under way the playlist source is decided now; during a load the
            // PLAYLIST_LOADED broadcast delivers the playlist.
            playlistExpandable = Playlist.isExpandable(this);

            if (playlistExpandable)
            {
                needRefreshAction = true;

                // A day is the maximum age accepted. While the track info popup or its fetch is
                // being restored, 0 is passed instead.
                long maxAge = DateUtils.DAY_IN_MILLIS;

                if (showingTrackInfo || gettingTrackInfo)
                    maxAge = 0;

                loadPlaylist(maxAge);
            }
            else
            {
                String[] files = null;
                String[] titles = null;
                String[] descriptions = null;
                String[] trackTypes = null;

                Playlist.Builder playlistBuilder = new Playlist.Builder(this);
                playlistBuilder.id = "Audio443124/playlist_0";
                playlistBuilder.stage = Playlist.Builder.Stage.LOADING;

                Resources res = getResources();

                files = res.getStringArray(R.array.Audio443124_track_files);
                titles = res.getStringArray(R.array.Audio443124_track_titles);
                descriptions = res.getStringArray(R.array.Audio443124_track_descriptions);
                trackTypes = res.getStringArray(R.array.Audio443124_track_types);

                // The same build from the four parallel arrays as the playlist manager's expand.
                // Arrays of unequal length give an empty playlist, still marked COMPLETE.
                playlistBuilder.addTracks(files, titles, descriptions, trackTypes);

                // The built playlist takes the saved or current modes and names this class as
                // owner, the same settings expandPlaylist gives the manager.
                playlistBuilder.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
                playlistBuilder.defaultShuffleMode = getShuffleMode();
                playlistBuilder.defaultRepeatMode = getRepeatMode();
                playlistBuilder.ownerName = getClass().getName();

                playlist = playlistBuilder.build();

                // refreshList runs at once, but auto-play also needs the service, so until it
                // connects onServiceConnected carries out the request.
                refreshList();
            }
        }
        else
        {
            // Only a fresh start computes these while the manager is busy; a recreated activity
            // keeps the values restored from its saved state.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }

            // An expansion already running shows the refresh spinner.
            if (Audio443124_PlaylistManager.isExpanding(this))
                showRefreshItem();
        }

        // This is so pressing the volume buttons changes the music volume even if the
        // audio service isn't running.

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The ad goes into the contentAdLayout container; onDelayedAdLoad loads into the same
        // container again.
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
            lastRotation = display.getRotation();

        // -1 makes applyToolbarTheme take its colors from the toolbar theme until
        // onToolbarSwatchReady supplies a shadow color.
        applyToolbarTheme(-1);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * For dialog 2, fills the popup from the trackInfo fields, showing each section's heading,
     * divider and text only when its value is non-empty and hiding all three otherwise; an empty
     * title becomes the track_has_no_title text. For dialog 3, starts the background fetch for
     * pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 2:

                // Nothing is filled unless the popup is meant to be showing and its view exists.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null)
                    {
                        String title = trackInfoTitle;

                        if (title == null || title.length() == 0)
                            title = getString(R.string.track_has_no_title);

                        titleText.setText(title);
                    }

                    View artistHeading = trackInfoView.findViewById
                            (R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(
                            R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(
                            R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null)
                        {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistText != null)
                            artistText.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(
                            R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(
                            R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById
                            (R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null)
                        {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumText != null)
                            albumText.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(
                            R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(
                            R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById
                            (R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null)
                        {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearText != null)
                            yearText.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById
                            (R.id.shoutcast_heading);

                    View shoutcastLine = trackInfoView.findViewById
                            (R.id.shoutcast_line);

                    TextView shoutcastText =
                            (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null)
                        {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null)
                            shoutcastText.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(
                            R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(
                            R.id.description_line);

                    TextView descriptionText =
                            (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null)
                        {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView)
                                    trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null)
                            {
                                // Posted so the scroll runs after layout has measured the newly
                                // set description; before that the view has no content height to
                                // scroll into.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null)
                            descriptionText.setVisibility(View.GONE);
                    }

                }

                break;

            case 3:
                // Streams read station data from their URI, assets are opened through the
                // AssetManager, and everything else is read by file path; each success ends in
                // showTrackInfo, which removes this dialog and shows the popup, while each error
                // only removes this dialog.
                final AudioItem finalItem = pendingItem;

                if (finalItem != null)
                {
                    if (finalItem.kind.isStream())
                    {
                        // A stream is fetched only when its URI differs from lastBadHtmlUrl.
                        // Otherwise the popup opens at once with empty shoutcast info.
                        if (hasNewHtml(finalItem.uri))
                        {
                            // Stored again together with the task below, so a back press on the
                            // progress dialog can cancel the fetch.
                            pendingItem = finalItem;

                            MetadataListener listener =
                                    new MetadataListener()
                                    {
                                        @Override
                                        public void onMetadataReady(AudioMetadata metadata)
                                        {
                                            // A null metadata result still opens the popup, with
                                            // empty station info.
                                            showTrackInfo(finalItem, metadata != null ?
                                                    metadata.getShoutcastInfo() : ShoutcastInfo.empty());
                                        }

                                        @Override
                                        public void onError(String errorMessage)
                                        {
                                            if (handler != null)
                                                handler.post(new Runnable()
                                                {
                                                    @Override
                                                    public void run()
                                                    {
                                                        pendingTask = null;
                                                        pendingItem = null;
                                                        removeDialog(3);
                                                    }
                                                });
                                        }
                                    };

                            // The task is stored in pendingTask before it starts, so cancelling
                            // the progress dialog or destroying the activity can stop it.
                            StreamMetadataTask task = new StreamMetadataTask(listener);
                            pendingTask = task;

                            task.execute(new String[] { finalItem.uri });
                        }
                        else
                        {
                            showTrackInfo(finalItem, ShoutcastInfo.empty());
                        }
                    }
                    else
                    {
                        pendingItem = finalItem;

                        MetadataListener listener = new MetadataListener()
                        {
                            @Override
                            public void onMetadataReady(AudioMetadata metadata)
                            {
                                // For files and assets the metadata itself is not used; passing
                                // null shows only the title and description.
                                showTrackInfo(finalItem, null);
                            }

                            @Override
                            public void onError(String errorMessage)
                            {
                                if (handler != null)
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            pendingTask = null;
                                            pendingItem = null;
                                            removeDialog(3);
                                        }
                                    });
                            }
                        };

                        if (finalItem.isAsset())
                        {
                            AssetMetadataTask task = new AssetMetadataTask(listener);
                            pendingTask = task;

                            try
                            {
                                // The asset path is the playlist folder plus the item URI when a
                                // folder is set. Example: folder "sounds" and URI "horn.mp3" open
                                // "sounds/horn.mp3"; with no folder "horn.mp3" is opened as it is.
                                String name = finalItem.uri;
                                String folder = playlist.folder;
                                String path = name;

                                if (folder != null && !"".equals(folder))
                                    path = folder + "/" + name;

                                task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                            }
                            catch (IOException ioException)
                            {
                                // When the asset cannot be opened, as openFd fails for missing or
                                // compressed assets, the popup still opens with title and
                                // description only.
                                ioException.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;

                                if (handler != null)
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(3);
                                            showTrackInfo(finalItem,
                                                    ShoutcastInfo.empty());
                                        }
                                    });
                            }
                        }
                        else
                        {
                            // Plain files are read by the path held in the item URI.
                            FileMetadataTask task = new FileMetadataTask(listener);
                            pendingTask = task;

                            task.execute(new String[] { finalItem.uri });
                        }
                    }
                }
                else
                {
                    // With no item to fetch, the progress dialog is removed right away.
                    if (handler != null)
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(3);
                            }
                        });
                }

                break;
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        // The list position is saved on every pause so it can be restored when the list is
        // refilled.
        super.onPause();

        saveListIndex();
        retainingConfig = false;
    }

    @Override
    public void onDestroy()
    {
        // The running fetch is cancelled and the references to the service and pending item are
        // dropped before the activity goes away.
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onStop()
    {
        // The expandable playlist is saved unless the manager is already saving or expanding. Then
        // the cache check is cancelled, both services are unbound, all three receivers
        // unregistered, and the cached title and seek bar views cleared so the next start looks
        // them up again.
        super.onStop();

        if (playlistExpandable)
        {
            if (!Audio443124_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }

        if (metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        if (serviceBound)
        {
            // Clearing bindRequested lets the next onStart bind again.
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        hideRefreshItem();
    }

    private void savePlaylist()
    {
        // The manager saves whatever playlist is set as its current one, so the activity's
        // playlist is set before the SAVE intent is sent; its PLAYLIST_SAVED answer needs no
        // action.
        Intent intent = new Intent("com.miletia.trainsound.trainhorn.Audio443124.PlaylistManager.action.SAVE",
                null, this, Audio443124_PlaylistManager.class);
        intent.putExtra("com.miletia.trainsound.trainhorn.PlaylistManager.extra.FILENAME", "Audio443124_playlist.json");
        Audio443124_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only managed playlists are refreshed: an EXPANDED status expands again from resources, a
        // SAVED status reloads the file if it is at most a day old, and any other status leaves
        // the list as it is.
        if (playlistExpandable)
        {
            AdHelper.resume();

            PlaylistStatus status = Audio443124_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                long maxAge = DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Keys mirror the reads in onCreate. The pending item is written only while a fetch is
        // under way, and the popup's scroll offset is read live from its ScrollView only while the
        // popup is showing.
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);

        outState.putString("LastBad7Html", lastBadHtmlUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that a non-configuration instance was requested; onPause sets the flag back to
        // false.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private void refreshPlaybackViews()
    {
        // Set up seek bar, which displays track position and length.

        seekBar = (SeekBar) findViewById(R.id.seekbar);

        // Two states: when the service is playing this playlist, the seek bar is enabled and
        // filled from the service and the one-second updater is started while playing; otherwise
        // every playback view is reset to the idle state and the rows are redrawn.
        if (seekBar != null)
        {
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The title is read from the service only when nothing meaningful is shown:
                    // the view was reset, no status exists yet, or the status is the no_track
                    // placeholder. Otherwise text set by broadcasts, such as an error message,
                    // stays.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track)))
                    {
                        String title = audioService.getNowPlayingTitle();
                        setTrackTitle(title);
                    }

                    int position = audioService.getPosition();

                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();

                    // A duration of -1 means unknown and shows as 0:00.
                    if (duration != -1)
                        setTotalTimeText(TimeFormat.format(duration));
                    else
                        setTotalTimeText("0:00");

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // A new listener is set on each refresh; it seeks only for user drags and only
                // while the service still plays this playlist, but the time text follows the thumb
                // either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            // Only seek if the service is playing our playlist.

                            if (isPlayingCurrentPlaylist())
                                audioService.seekTo(position);

                            setCurrentTimeText(
                                    TimeFormat.format(position));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetStatusView();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // The pause button shows only when playing is true and the service is on this playlist;
        // otherwise the play button shows. Example: the service playing another activity's
        // playlist leaves play visible even though audio is running.
        boolean visible = playing && isPlayingCurrentPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null)
        {
            if (!visible)
                playButton.setVisibility(View.VISIBLE);
            else
                playButton.setVisibility(View.GONE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
        {
            if (!visible)
                pauseButton.setVisibility(View.GONE);
            else
                pauseButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View view)
    {
        // Play hands the activity's playlist to the service and starts at the playlist's current
        // index, or 0 with no playlist; pause and stop send the matching service actions.
        if (view == null)
            return;

        switch (view.getId())
        {
            case R.id.play:
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;

                    int index = 0;

                    if (playlist != null)
                        index = playlist.currentIndex();

                    Intent intent = new Intent(
                            audioService.getPlayAction(),
                            null, this, audioService.getClass());

                    intent.putExtra("com.miletia.trainsound.trainhorn.extra.TRACK_INDEX", index);
                    intent.putExtra("com.miletia.trainsound.trainhorn.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    getActivityEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            }
            case R.id.pause:
            {
                if (audioService != null)
                    startService(
                            new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass()));
                break;
            }
            case R.id.stop:
            {
                if (audioService != null)
                    startService(
                            new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass()));
                break;
            }
            case R.id.prev:
            {
                // Prev and next go to the service when it plays this playlist; otherwise they only
                // move the list's selection locally and redraw the rows, so nothing starts
                // playing.
                if (isPlayingCurrentPlaylist())
                {
                    startService(
                            new Intent(audioService.getPrevAction(),
                                    null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.movePrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.next:
            {
                if (isPlayingCurrentPlaylist())
                {
                    startService(
                            new Intent(audioService.getNextAction(),
                                    null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.Advance.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                break;
            }
            // Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
            case R.id.indicator_shuffle:
            {
                Playlist.ShuffleMode mode = getShuffleMode();

                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));

                break;
            }
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
            case R.id.indicator_repeat:
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                String message = null;

                switch (repeatMode)
                {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        message = getString(R.string.repeating_current_song);
                        setRepeatMode(repeatMode, message);
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        message = getString(R.string.repeating_all_songs);
                        setRepeatMode(repeatMode, message);
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        message = getString(R.string.repeat_is_off);
                        setRepeatMode(repeatMode, message);
                        break;
                }
                break;
            }
        }
    }

    @Override
    public void onItemClick(int index)
    {
        // Negative indices are ignored.
        if (index < 0)
            return;

        // Play the selected track via the audio service.

        playTrack(index);

        getActivityEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Each entry's group id names the action and its item id carries the track position, which
        // onContextItemSelected decodes. Group 6 opens track info, 1 to 3 set the ringtone,
        // notification or alarm sound, and 4 shares; the ringtone entry appears only on devices
        // with telephony.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.itemAt(position);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (ringtoneEnabled && isPhone())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        // The item id is the track position and the group id the action; an id of -1 goes to the
        // base class.
        int index = menuItem.getItemId();

        if (index == -1)
            return super.onContextItemSelected(menuItem);

        Intent intent;

        switch (menuItem.getGroupId())
        {
            // pendingItem must be set before showDialog(3), because preparing that dialog reads it
            // to start the fetch.
            case 6:

                if (playlist != null)
                {
                    AudioItem item = playlist.itemAt(index);

                    if (item != null)
                    {
                        pendingItem = item;
                        showDialog(3);
                    }
                }

                break;

            case 1:

                // The write-settings check comes first: if allowed, the storage permission step
                // follows at once; if not, the settings screen opens and the chain resumes in
                // onActivityResult.
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                        requestRingtonePermission(1, index);
                    else
                        requestWriteSettingsPermission(1, index);
                }

                break;

            case 2:

                if (notificationEnabled)
                {
                    if (canWriteSettings())
                        requestRingtonePermission(2, index);
                    else
                        requestWriteSettingsPermission(2, index);
                }

                break;

            case 3:

                if (alarmEnabled)
                {
                    if (canWriteSettings())
                        requestRingtonePermission(3, index);
                    else
                        requestWriteSettingsPermission(3, index);
                }

                break;

            case 4:

                if (shareEnabled)
                {
                    intent = null;

                    if (playlist != null)
                    {
                        AudioItem item = playlist.itemAt(index);

                        if (item != null)
                        {
                            String text = describeItem(item);

                            if (text.length() == 0)
                            {
                                text = getString(R.string.listening_to, AppLabels.labelFor(this, appNameRes));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                        {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                        startActivity(intent);
                }

                break;

            case 11:

                // Download the item and play it once the download is complete.

                if (playlist != null)
                {
                    // Only downloadable items that are not live streams are queued. A PLAY intent
                    // for the track, carrying the playlist id, the manager prefix, the title and a
                    // PendingIntent that reloads the playlist file, is wrapped in a PendingIntent
                    // for the cache service to fire once the download completes.
                    AudioItem item = playlist.itemAt(index);

                    if (item != null && item.isDownloadable() && !item.kind.isStream())
                    {
                        // Separate request codes keep the two PendingIntents distinct, since
                        // PendingIntent matching ignores extras and a reused code would return an
                        // earlier intent with its old extras.
                        int requestCode = UniqueRequestCode.next();
                        String title = item.title;

                        Intent playIntent = new Intent("com.miletia.trainsound.trainhorn.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.miletia.trainsound.trainhorn.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.miletia.trainsound.trainhorn.extra.PLAYER_TYPE", 0);

                        if (playlist != null)
                            playIntent.putExtra("com.miletia.trainsound.trainhorn.extra.PLAYLIST_ID", playlist.id);

                        playIntent.putExtra("com.miletia.trainsound.trainhorn.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio443124_PlaylistManager.getPrefix());

                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.miletia.trainsound.trainhorn.extra.TITLE", title);

                        Intent loadIntent = Audio443124_PlaylistManager.createLoadIntent(this, "Audio443124_playlist.json");
                        playIntent.putExtra("com.miletia.trainsound.trainhorn.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, UniqueRequestCode.next(), loadIntent, 0));

                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (autoplayIntent != null)
                        {
                            // A bound cache service takes the request directly; otherwise a
                            // DOWNLOAD intent with the same URI and autoplay intent starts the
                            // service.
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(item.uri, false, true, autoplayIntent);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.miletia.trainsound.trainhorn.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.miletia.trainsound.trainhorn.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.miletia.trainsound.trainhorn.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.miletia.trainsound.trainhorn.extra.AUTOPLAY_INTENT",
                                        autoplayIntent);
                                startService(downloadIntent);
                            }

                            getActivityEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;

            case 12:

                // Downloads without autoplay, through the bound cache service when there is one
                // and through a DOWNLOAD intent otherwise.
                if (playlist != null)
                {
                    AudioItem item = playlist.itemAt(index);

                    if (item != null && item.isDownloadable() && !item.kind.isStream())
                    {
                        if (audioCacheService == null)
                        {
                            intent = new Intent("com.miletia.trainsound.trainhorn.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.miletia.trainsound.trainhorn.extra.FROM_URI", item.uri);
                            intent.putExtra("com.miletia.trainsound.trainhorn.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        else
                        {
                            audioCacheService.downloadItem(item.uri);
                        }
                    }
                }

                break;

            case 13:

                // Cancel a queued or running download.

                if (playlist != null && audioCacheService != null)
                {
                    // Cancelling needs the bound cache service to read the entry's status; only a
                    // QUEUED or DOWNLOADING entry sends a CANCEL to FileDownloader with the URI,
                    // the current time and the cache file name.
                    AudioItem item = playlist.itemAt(index);

                    if (item != null)
                    {
                        AudioCacheService cacheService = audioCacheService;
                        String uri = item.uri;

                        if (cacheService.cache != null && uri != null && uri.length() > 0)
                        {
                            CacheItem.Status state = cacheService.cache.getStatus(uri);

                            if (state == CacheItem.Status.QUEUED || state == CacheItem.Status.DOWNLOADING)
                            {
                                Intent cancelIntent = new Intent("com.miletia.trainsound.trainhorn.FileDownloader.action.CANCEL",
                                        null, cacheService.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.miletia.trainsound.trainhorn.extra.FROM_URI", uri);
                                cancelIntent.putExtra("com.miletia.trainsound.trainhorn.extra.TIMESTAMP",
                                        System.currentTimeMillis());
                                cancelIntent.putExtra("com.miletia.trainsound.trainhorn.extra.AUDIO_CACHE_FILENAME",
                                        cacheService.currentFileName);
                                cacheService.startService(cancelIntent);
                            }
                        }
                    }
                }

                break;

            case 14:
            case 15:

                // Both groups play the track the same way a row tap does.
                playTrack(index);

                getActivityEventName();
                getActivityTitleForAnalytics();

                break;

            case 16:

                // Pause acts only when the service is on this playlist and the index is playable;
                // trackIndex and resume-on-load are reset before the pause action is sent.
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.canPlayIndex(index))
                {
                    audioService.trackIndex = 0;
                    audioService.setResumeOnLoad(false);

                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }

                break;

            case 17:

                // Stop follows the same rule as pause.
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.canPlayIndex(index))
                {
                    audioService.trackIndex = 0;
                    audioService.setResumeOnLoad(false);

                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                break;

            case 18:

                // Restart rewinds the service to 0 when it plays this playlist and the index is
                // playable, and in either case resets the cached item size to 0 when the cache
                // service is bound; the rows are redrawn only if something was done.
                if (audioService != null && playlist != null)
                {
                    boolean restarted = false;

                    if (playlist.matches(audioService.getPlaylist()) && playlist.canPlayIndex(index))
                    {
                        audioService.trackIndex = 0;
                        audioService.setResumeOnLoad(false);

                        audioService.seekTo(0);

                        if (audioCacheService != null)
                            audioCacheService.setItemSize(playlist.uriAt(index), 0);

                        restarted = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setItemSize(playlist.uriAt(index), 0);
                        restarted = true;
                    }

                    if (restarted)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }

                break;

            case 19:

                // Deletes the cached copy through the bound service, or with a DELETE intent when
                // unbound.
                if (playlist != null)
                {
                    AudioItem item = playlist.itemAt(index);

                    if (item != null)
                    {
                        if (audioCacheService == null)
                        {
                            intent = new Intent("com.miletia.trainsound.trainhorn.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.miletia.trainsound.trainhorn.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                        else
                        {
                            audioCacheService.deleteItem(item.uri);
                        }
                    }
                }

                break;

            default:
                return super.onContextItemSelected(menuItem);
        }

        // Every recognised group returns true, even when its guards skip the action.
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request 50 is the return from the write-settings screen: if writing is now allowed and a
        // request is pending, the storage permission step runs; if not, the pending request is
        // dropped.
        switch (requestCode)
        {
            case 50:

                if (canWriteSettings())
                {
                    if (pendingRequestCode != -1 &&
                            pendingItemIndex != -1)
                    {
                        requestRingtonePermission(
                                pendingRequestCode, pendingItemIndex);
                    }
                }
                else
                {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // Codes 1, 2 and 3 come from requestRingtonePermission and map to the ringtone,
        // notification and alarm sound types.
        // An empty grantResults, as from an interrupted request, counts as denied.
        switch (requestCode)
        {
            // pendingItemIndex, not anything in the result, names the track, so it must still hold
            // the index stored before the prompt.
            case 1:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }
            case 2:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case 3:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Pending fields are cleared for every result, including codes handed to the base class.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    public void onDelayedAdLoad()
    {
        // Loads the ad into the same container as onCreate once the base class signals a delayed
        // load.
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    // This receives state, position, now playing text and error notifications from the audio service.

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Broadcasts are dropped unless the service is playing this playlist, so another
         * playlist's playback does not touch these views. STATE_CHANGED needs a STATE extra naming
         * an AudioService.State constant, since valueOf fails on anything else.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist())
                return;

            if ("com.miletia.trainsound.trainhorn.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.miletia.trainsound.trainhorn.extra.STATE");
                intent.getIntExtra("com.miletia.trainsound.trainhorn.extra.PLAYER_TYPE", 0);

                switch (AudioService.State.valueOf(stateName))
                {
                    // Preparing shows the new title and the pause button, stops the blink and
                    // zeroes the position.
                    case Preparing:

                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingTitle());

                        updatePlayPauseButtons(true);
                        resetStatusView();

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");

                        break;
                    case Paused:

                        // Paused swaps to the play button and starts the current time blinking.
                        updatePlayPauseButtons(false);
                        startBlinking();

                        break;
                    case Playing:

                        // Playing redraws every playback view, which also restarts the one-second
                        // position updater.
                        refreshPlaybackViews();

                        updatePlayPauseButtons(true);
                        resetStatusView();

                        break;
                    case Stopped:

                        // Stopped zeroes the position and clears the title unless it already shows
                        // the no_track placeholder.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        resetStatusView();

                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }

                        break;
                }

                // Rows are redrawn after each state change so the current track's mark follows it.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.miletia.trainsound.trainhorn.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The position arrives as SEEK_POSITION, defaulting to 0.
                    int position = intent.getIntExtra("com.miletia.trainsound.trainhorn.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            }
            else if ("com.miletia.trainsound.trainhorn.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String title = intent.getStringExtra("com.miletia.trainsound.trainhorn.extra.NOW_PLAYING_TEXT");

                // An empty text shows the no_track placeholder; a stopped service with a real
                // status shows an empty title instead, matching the Stopped case above.
                if (title == null || title.length() == 0)
                {
                    title = getString(R.string.no_track);
                }
                else if (audioService != null &&
                        audioService.getState() == AudioService.State.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track)))
                {
                    title = "";
                }

                setTrackTitle(title);
            }
            else if ("com.miletia.trainsound.trainhorn.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.miletia.trainsound.trainhorn.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.miletia.trainsound.trainhorn.extra.ERROR_MESSAGE");

                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    // Redraws the list rows, so the current track's mark follows the playlist.

    void updatePlayingIndicator()
    {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    private void resetStatusView()
    {
        // Stops the blink and forces the time visible, so a pause does not leave it hidden;
        // nothing happens before the time view has been found.
        if (blinkHelper != null)
        {
            if (currentTimeView != null)
            {
                blinkHelper.reset();

                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // LOADED and EXPANDED both replace the activity's playlist with the manager's current
            // one, apply the current modes, sync it to the service and refresh the list. Whether
            // the service was on this playlist, or had none, is captured before the swap, since
            // afterwards the match would test the new list. LOADED also saves the playlist back
            // and redraws the playback views; EXPANDED hides the refresh spinner.
            if ("com.miletia.trainsound.trainhorn.Audio443124.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Is the service currently playing this playlist?  If so, the new playlist is
                // handed to the service below.

                boolean playingCurrentPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));

                // Modes are read before the swap so the fresh playlist takes the saved or current
                // modes instead of those stored with it.
                Playlist.RepeatMode repeatMode = getRepeatMode();

                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist freshPlaylist = Audio443124_PlaylistManager.getCurrentPlaylist();

                if (freshPlaylist != null)
                {
                    playlist = freshPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded playlist is written back through the manager.
                    savePlaylist();

                    // The service gets the new instance only if it was on this playlist, or had
                    // none, before the load.
                    if (playingCurrentPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }

                    refreshPlaybackViews();

                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.State.Paused)
                    {
                        startBlinking();
                    }
                }
            }
            else if ("com.miletia.trainsound.trainhorn.Audio443124.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A playlist that could not be loaded is rebuilt from resources.
                expandPlaylist();
            }
            else if ("com.miletia.trainsound.trainhorn.Audio443124.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean playingCurrentPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist freshPlaylist = Audio443124_PlaylistManager.getCurrentPlaylist();

                if (freshPlaylist != null)
                {
                    playlist = freshPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playingCurrentPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }

                // The spinner is hidden whether or not a fresh playlist was available.
                hideRefreshItem();
            }
            else if ("com.miletia.trainsound.trainhorn.Audio443124.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.miletia.trainsound.trainhorn.Audio443124.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent.getStringExtra(
                        "com.miletia.trainsound.trainhorn.PlaylistManager.extra.STATUS");

                // The status must be a PlaylistStatus constant name; only ERROR_EXPANDING has an
                // effect, hiding the spinner.
                if (statusName != null)
                {
                    PlaylistStatus playlistStatus =
                            PlaylistStatus.valueOf(statusName);
                    switch (playlistStatus)
                    {
                        default:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Registered for RINGTONE_SET and ERROR from SetRingtoneService; both actions are
            // recognised and trigger nothing.
            String action = intent.getAction();

            if ("com.miletia.trainsound.trainhorn.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.miletia.trainsound.trainhorn.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Reconciles cache entries with the files on disk and with what the audio service is doing, in
     * the background, and redraws the list when anything changed. The activity field must be
     * assigned before execution, since doInBackground reaches the playlist and both services
     * through it.
     */
    final class MetadataTask extends AsyncTask
    {
        Audio443124 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean result = false;

            if (activity.playlist != null && activity.audioCacheService != null)
            {
                // Look for items marked as in the cache whose files are gone, and bring the
                // cache states in line with what the audio service is doing.

                String extStorage = Environment.getExternalStorageState();

                // Read-only storage counts as available here, since only the presence of files is
                // checked.
                boolean externalStorageAvailable =
                        Environment.MEDIA_MOUNTED.equals(extStorage) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(extStorage);

                boolean autoDownload = DownloadPolicy.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    boolean currentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem nowPlayingItem = null;

                    // When the service is on another playlist, the placeholder from
                    // AudioItem.none() stands in for the current item.
                    if (currentPlaylist)
                        nowPlayingItem = activity.audioService.getCurrentItem();
                    else
                        nowPlayingItem = AudioItem.none();

                    int size = activity.playlist.size();

                    for (int index = 0; index < size && !isCancelled(); index++)
                    {
                        AudioItem item = activity.playlist.itemAt(index);

                        if (item != null)
                        {
                            String uri = item.uri;

                            boolean sameItem = false;

                            // Two items count as the same when the file names taken from their
                            // URIs match ignoring case.
                            if (nowPlayingItem != null && item.uri != null && nowPlayingItem.uri != null)
                            {
                                String itemFileName =
                                        AudioItem.fileNameOf(item.uri);

                                String nowPlayingFileName =
                                        AudioItem.fileNameOf(nowPlayingItem.uri);

                                sameItem = itemFileName.equalsIgnoreCase(nowPlayingFileName);
                            }

                            if (activity.audioCacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                // A pinned entry whose file cannot be confirmed has its flag set
                                // to false; a DOWNLOADED entry is flagged true when its file
                                // exists and otherwise reset to NONE.
                                if (cacheItem.pinned)
                                {
                                    if (!(externalStorageAvailable && activity.cachedFileExists(cacheItem.fileName)))
                                    {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        result = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.Status.DOWNLOADED)
                                {
                                    if (externalStorageAvailable && activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemState(uri, CacheItem.Status.NONE);
                                    }

                                    result = true;
                                }

                                CacheItem.Status state = cacheItem.state;

                                // Queued entries are downloaded when auto-download is on; entries
                                // still marked PLAYING or STREAMING that are not the service's
                                // current item on this playlist become STOPPED.
                                if (autoDownload && state == CacheItem.Status.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.kind.isStream())
                                        activity.audioCacheService.downloadItem(item.uri);
                                }
                                else if ((state == CacheItem.Status.PLAYING ||
                                        state == CacheItem.Status.STREAMING)
                                        && (!currentPlaylist || !sameItem))
                                {
                                    activity.audioCacheService.setItemState(uri, CacheItem.Status.STOPPED);
                                    result = true;
                                }
                            }

                            // The current item's entry takes its state from the service: STREAMING
                            // or PLAYING while playing, PAUSED while paused.
                            if (currentPlaylist && sameItem)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                        activity.audioCacheService.setItemState(uri, CacheItem.Status.STREAMING);
                                    else
                                        activity.audioCacheService.setItemState(uri, CacheItem.Status.PLAYING);

                                    result = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setItemState(uri, CacheItem.Status.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the file checks run.
                    int size = activity.playlist.size();

                    for (int index = 0; index < size && !isCancelled(); index++)
                    {
                        AudioItem item = activity.playlist.itemAt(index);

                        if (item != null)
                        {
                            String uri = item.uri;

                            if (activity.audioCacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                if (cacheItem.pinned)
                                {
                                    if (!(externalStorageAvailable && activity.cachedFileExists(cacheItem.fileName)))
                                    {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        result = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.Status.DOWNLOADED)
                                {
                                    if (externalStorageAvailable && activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemState(uri, CacheItem.Status.NONE);
                                    }

                                    result = true;
                                }
                            }
                        }
                    }
                }
            }

            return result;
        }

        @Override
        protected final void onPostExecute(Object o)
        {
            // The Boolean is the autoboxed result of doInBackground.
            Boolean result = (Boolean)o;

            // A cancelled task, or an activity with no list, skips the redraw; otherwise any
            // change triggers a full redraw.
            if (!isCancelled() && result && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }
}
