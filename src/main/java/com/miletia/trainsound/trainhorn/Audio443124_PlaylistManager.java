package com.miletia.trainsound.trainhorn;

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
 * Service that loads, expands and saves playlists. Results are reported through local broadcasts,
 * and the last status is kept in shared preferences.
 */
public class Audio443124_PlaylistManager extends IntentService {
	
	/**
	 * The most recently loaded or expanded playlist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Loader used by the current load or save.
	 */
	private volatile Playlist.Loader loadingPlaylist;
	
	/**
	 * Builder used by the current expand.
	 */
	private volatile Playlist.Builder expandingPlaylist;
	
	/**
	 * Manager used to send local broadcasts about results.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Written on the main thread in onStartCommand and read on the worker thread in
	 * onHandleIntent. The queued CANCEL resets it, so only the intents queued before it see it set.
	 */
	private volatile boolean cancelled;
	
	/**
	 * The persisted copy, written by setStatus, is what the static queries read. This field is
	 * what broadcasts report.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Creates the intent for the LOAD action.
	 * @param context The {@link Context} used to address the service.
	 * @param filename The name of the playlist file.
	 * @return The {@link Intent} to start the {@link Audio443124_PlaylistManager} in order to load a playlist.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// Max age 0 turns off the age check. An intent without this extra would instead get a
		// one-day limit in onHandleIntent.
		Intent intent = new Intent(ServiceIntents.LOAD);
		intent.setClass(context, Audio443124_PlaylistManager.class);
		intent.putExtra(PlaylistManagerExtras.FILENAME, filename);
		intent.putExtra(PlaylistManagerExtras.MAX_AGE_MILLISECS,
				0L);
		return intent;
	}
	
	/**
	 * Handles the LOAD action.
	 * @param filename The name of the playlist file.
	 * @return The {@link Playlist} loaded from the file. Returns null if it could not be loaded, or
	 * if {@code maxAgeMillisecs} is positive and the file is older than that.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		
		// A new loader each time, so a cancelled state from an earlier load does not carry over.
		loadingPlaylist = new Playlist.Loader();
		if(loadingPlaylist != null) {
			try {
				// Taken before loading, so time spent reading the file does not count toward its
				// age.
				long now = System.currentTimeMillis();
				loadingPlaylist.load(this, filename);
				// A cancelled load leaves the playlist null and the status unchanged; a failed one
				// is an ERROR_LOADING.
				if(!loadingPlaylist.isCancelled() && 
						loadingPlaylist.state != Playlist.Loader.State.FAILED) {
					// Check whether file is too old.
					long ageMillis = now - loadingPlaylist.timestamp;
					// A negative age, from a timestamp in the future, counts as stale unless the
					// limit is off. Example: a one-day limit and a file two hours old is FRESH.
					if(maxAgeMillisecs <= 0L || ageMillis >= 0 && ageMillis <= maxAgeMillisecs) {
						playlist = new Playlist(loadingPlaylist, this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
				} else if(loadingPlaylist.state == Playlist.Loader.State.FAILED) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}
	
	/**
	 * Gets the last status stored in shared preferences.
	 * @param context The context used to read the preferences.
	 * @return The stored status, or {@link PlaylistStatus#UNKNOWN} if none.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// This file name must match the one in putStatus.
		SharedPreferences prefs = context.getSharedPreferences("com.miletia.trainsound.trainhorn.Audio443124.PlaylistManager", 
				Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains("STATUS")) {
			// Only putStatus writes this key, always with a constant name, so valueOf gets a valid
			// name.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", status.name()));
		}
		return status;
	}
	
	/**
	 * Gets the prefix for actions and broadcasts of this service.
	 */
	public static String getPrefix() {
		return "com.miletia.trainsound.trainhorn.Audio443124.PlaylistManager.";
	}
	
	/**
	 * Sets the current playlist.
	 * @param playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		// Static, so this is shared by every instance of the service and every reader in the
		// process.
		Audio443124_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * Saves the given playlist and follows up with broadcasting that it has been saved.
	 * @param playlist The playlist to save.
	 * @param filename The name of the saved file.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, goes straight to ERROR_SAVING and an error
		// broadcast.
		if(playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Start with a fresh loading playlist object, in case it was set to cancel before.
			loadingPlaylist = new Playlist.Loader(playlist);
			if(loadingPlaylist != null) {
				try {
					loadingPlaylist.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		// filename may be null here. broadcastError leaves null values out of the intent.
		broadcastError(filename, null);
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus("STATUS", status);
	}
	
	// Broadcasts:
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ServiceIntents.PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(PlaylistManagerExtras.FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences("com.miletia.trainsound.trainhorn.Audio443124.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if(prefsEditor != null) {
				prefsEditor.putString(key, status.name());
				// commit writes synchronously, so getStatus sees the new value as soon as
				// setStatus returns.
				prefsEditor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistID) {
		Intent intent = new Intent();
		intent.setAction(ServiceIntents.ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status, so setStatus must be called before every broadcastError.
		intent.putExtra(PlaylistManagerExtras.STATUS, status.name());
		if(filename != null) {
			intent.putExtra(PlaylistManagerExtras.FILENAME, filename);
		}
		if(playlistID != null) {
			intent.putExtra(PlaylistManagerExtras.PLAYLIST_ID, playlistID);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper context) {
		// EXPANDING counts as loading too. Because this reads the persisted status, a value from a
		// service that stopped mid-task stays visible.
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	public Audio443124_PlaylistManager() {
		super("Audio443124_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Must be set before any broadcast, and every broadcast comes later from onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader in use for a save is left alone, so a running save is not marked cancelled.
		if(status != PlaylistStatus.SAVING) {
			if(loadingPlaylist != null) {
				if(loadingPlaylist.state == Playlist.Loader.State.PENDING ||
						loadingPlaylist.state == Playlist.Loader.State.RUNNING ) {
					loadingPlaylist.state = Playlist.Loader.State.CANCELLED;
				}
			}
		}
		
		if(expandingPlaylist != null && (expandingPlaylist.state == Playlist.Builder.State.PENDING ||
				expandingPlaylist.state == Playlist.Builder.State.RUNNING)) {
			expandingPlaylist.cancel();
		}
		
		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(Intent intent) {		
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ServiceIntents.LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(PlaylistManagerExtras.FILENAME);
				
				// The one-day default applies only when the extra is missing. createLoadIntent
				// always sends 0.
				long maxAgeMillisecs = 
						intent.getLongExtra(PlaylistManagerExtras.MAX_AGE_MILLISECS, 
								DateUtils.DAY_IN_MILLIS);
				
				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// Any of the three cancel sources wins over a loaded result. That result is then
				// not made current, though loadPlaylist has already passed it to AudioService.
				if(cancelled || loadingPlaylist != null && loadingPlaylist.isCancelled() || 
						expandingPlaylist != null && expandingPlaylist.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				} else {
					if(playlist != null) {
						Intent localIntent = new Intent();
						localIntent.setAction(ServiceIntents.PLAYLIST_LOADED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);						
						
						// Set before the broadcast so receivers calling getCurrentPlaylist see the
						// new playlist.
						currentPlaylist = playlist;
						
						localIntent.putExtra(PlaylistManagerExtras.FILENAME, 
								filename);
						localIntent.putExtra(PlaylistManagerExtras.PLAYLIST_ID,
								playlist.id);
						
						broadcastManager.sendBroadcast(localIntent);
					} else {
						Intent localIntent = new Intent();
						localIntent.setAction(ServiceIntents.PLAYLIST_NOT_LOADED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
						localIntent.putExtra(PlaylistManagerExtras.STATUS, status.name());
						localIntent.putExtra(PlaylistManagerExtras.FILENAME, filename);
						
						broadcastManager.sendBroadcast(localIntent);
					}
				}
			} else if (ServiceIntents.EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = null;
				String playlistID = null;
				// Read once so that a concurrent setCurrentPlaylist cannot change the source
				// halfway through the expansion.
				Playlist originalPlaylist = currentPlaylist;
				if(originalPlaylist != null) {
					playlistID = originalPlaylist.id;
					
					// All four resource IDs must be supplied. 0 is the value when an extra is
					// absent.
					int filesResId = intent.getIntExtra(
							PlaylistManagerExtras.FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(
							PlaylistManagerExtras.TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(
							PlaylistManagerExtras.DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(
							PlaylistManagerExtras.TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(PlaylistManagerExtras.FILENAME);	
					// An empty filename turns off saving even when it is requested. A null
					// filename does not, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = "".equals(filename) ? false :
						intent.getBooleanExtra(PlaylistManagerExtras.SAVE_AFTER_EXPANDING, false);
					
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
						return;
					} else {
						if(originalPlaylist != null) {
							// Build the expanded playlist from the given resource arrays.
							Resources res = getResources();
							if(res != null) {
								expandingPlaylist =	new Playlist.Builder(
										originalPlaylist.id, originalPlaylist.defaultTimesString);
								if(expandingPlaylist != null) {
									String[] endpointsArray = res.getStringArray(filesResId);
									String[] titlesArray = res.getStringArray(titlesResId);
									String[] descriptionsArray = res.getStringArray(descriptionsResId);
									String[] trackTypesArray = res.getStringArray(trackTypesResId);
									expandingPlaylist.useRandomOrder = originalPlaylist.useRandomOrder;
									expandingPlaylist.title = originalPlaylist.title;
									expandingPlaylist.description = originalPlaylist.description;
									expandingPlaylist.source = originalPlaylist.source;
									playlist = expandingPlaylist.addTracks(endpointsArray, titlesArray, descriptionsArray, 
											trackTypesArray).build();
								}
							}
						} else {
							playlist = null;
						}
					}
					
					// Cancel if requested.
					if(expandingPlaylist != null && expandingPlaylist.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
						return;
					} else {
						if(playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(playlist);
							
							if(playlist != null) {
								Intent localIntent = new Intent();
								localIntent.setAction(ServiceIntents.PLAYLIST_EXPANDED);
								localIntent.addCategory(Intent.CATEGORY_DEFAULT);
								
								// Set before the broadcast, for the same reason as in LOAD.
								currentPlaylist = playlist;
								
								localIntent.putExtra(PlaylistManagerExtras.PLAYLIST_ID,
										playlist.id);
								
								broadcastManager.sendBroadcast(localIntent);
							}	
							
							// The save runs within this same intent. Status moves EXPANDED, then
							// SAVING, then SAVED or ERROR_SAVING.
							if(saveAfterExpanding) {
								savePlaylist(playlist, filename);
								return;
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistID);
							return;
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistID);
					return;
				}
			} else if (ServiceIntents.SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				// Saves whatever is current at this moment. If that is null, the result is
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(PlaylistManagerExtras.FILENAME));
			} else if (ServiceIntents.CANCEL.equals(action)) {
				// The flag was set in onStartCommand(Intent, int, int) for the jobs queued before
				// this CANCEL; the jobs after it start uncancelled.
				cancelled = false;
				expandingPlaylist = null;
			}
		}
	}
	
	/**
	 * Runs on the main thread as each intent arrives, so CANCEL reaches a job still running in
	 * onHandleIntent. The CANCEL intent is still queued afterwards, where it resets the flag.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ServiceIntents.CANCEL.equals(action)) {
				cancelled = true;
				if(loadingPlaylist != null) {
					// The loader state is set directly. The builder is cancelled through its own
					// method.
					loadingPlaylist.state = Playlist.Loader.State.CANCELLED;
				}
				if(expandingPlaylist != null) {
					expandingPlaylist.cancel();
				}
				
				// Also makes onDestroy run, which cancels any pending or running loader or builder
				// once more.
				stopSelf();
			}
		}
		// The super call queues the intent for onHandleIntent, CANCEL included.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Actions handled by this service and broadcasts sent by it.
	 */
	public static class ServiceIntents {
		/**
		 * Gets the ACTION intent for loading a new playlist.
		 */
		public static final String LOAD = "com.miletia.trainsound.trainhorn.Audio443124.PlaylistManager.action.LOAD";
		
		/**
		 * Gets the ACTION intent for expanding the currently loaded playlist's list of audio.
		 */
		public static final String EXPAND = "com.miletia.trainsound.trainhorn.Audio443124.PlaylistManager.action.EXPAND";
		
		/**
		 * Gets the ACTION intent for saving the currently loaded playlist.
		 */
		public static final String SAVE = "com.miletia.trainsound.trainhorn.Audio443124.PlaylistManager.action.SAVE";
		
		/**
		 * Gets the ACTION intent for cancelling any current load or expand process.
		 */
		public static final String CANCEL = "com.miletia.trainsound.trainhorn.Audio443124.PlaylistManager.action.CANCEL";
		
		/**
		 * Gets the BROADCAST action for when a playlist has been successfully loaded.
		 */
		public static final String PLAYLIST_LOADED = "com.miletia.trainsound.trainhorn.Audio443124.PlaylistManager.broadcast.PLAYLIST_LOADED";
		
		/**
		 * Gets the BROADCAST action for when a playlist has failed to load.
		 */
		public static final String PLAYLIST_NOT_LOADED = "com.miletia.trainsound.trainhorn.Audio443124.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
		
		/**
		 * Gets the BROADCAST action for when a playlist has been successfully expanded.
		 */
		public static final String PLAYLIST_EXPANDED = "com.miletia.trainsound.trainhorn.Audio443124.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
		
		/**
		 * Gets the BROADCAST action when a playlist has been successfully saved to a local file.
		 */
		public static final String PLAYLIST_SAVED = "com.miletia.trainsound.trainhorn.Audio443124.PlaylistManager.broadcast.PLAYLIST_SAVED";
		
		/**
		 * Gets the BROADCAST action when loading, expanding or saving fails or is cancelled.
		 */
		public static final String ERROR = "com.miletia.trainsound.trainhorn.Audio443124.PlaylistManager.broadcast.ERROR";
	}
	
	/**
	 * Extras used for intents related to a playlist.
	 */
	public static class PlaylistManagerExtras {
		/**
		 * Extra that specifies the name of the playlist file to load when processing the action 
		 * {@link ServiceIntents#LOAD}.
		 */
		public static final String FILENAME = "com.miletia.trainsound.trainhorn.PlaylistManager.extra.FILENAME";
		
		/**
		 * Extra that specifies the longest range of time since playlist was created, in order to load
		 * it from a local file, in milliseconds. If this value is &lt;= 0, then the maximum age is
		 * ignored.
		 */
		public static final String MAX_AGE_MILLISECS = "com.miletia.trainsound.trainhorn.PlaylistManager.extra.MAX_AGE_MILLISECS";
		
		/**
		 * Extra that specifies the status, such as for {@link ServiceIntents#ERROR}.
		 */
		public static final String STATUS = "com.miletia.trainsound.trainhorn.PlaylistManager.extra.STATUS";		
		
		/**
		 * ID of the playlist that was loaded or modified, such as when a playlist is expanded
		 * via {@link ServiceIntents#EXPAND}.
		 */
		public static final String PLAYLIST_ID = "com.miletia.trainsound.trainhorn.PlaylistManager.extra.PLAYLIST_ID";
		
		/**
		 * Extra that specifies resource ID for the array of track files.
		 */
		public static final String FILES_RES_ID = "com.miletia.trainsound.trainhorn.PlaylistManager.extra.FILES_RES_ID";
		
		/**
		 * Extra that specifies resource ID for the titles corresponding to the given files.
		 */
		public static final String TITLES_RES_ID = "com.miletia.trainsound.trainhorn.PlaylistManager.extra.TITLES_RES_ID";
		
		/**
		 * Extra that specifies resource ID for the descriptions corresponding to the given files.
		 */
		public static final String DESCRIPTIONS_RES_ID = "com.miletia.trainsound.trainhorn.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
		
		/**
		 * Extra that specifies resource ID for the track types corresponding to the given files.
		 */
		public static final String TRACK_TYPES_RES_ID = "com.miletia.trainsound.trainhorn.PlaylistManager.extra.TRACK_TYPES_RES_ID";
		
		/**
		 * Extra that specifies whether to save the playlist after expanding it (of the action 
		 * {@link ServiceIntents#EXPAND}).
		 */
		public static final String SAVE_AFTER_EXPANDING = "com.miletia.trainsound.trainhorn.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	}
}
