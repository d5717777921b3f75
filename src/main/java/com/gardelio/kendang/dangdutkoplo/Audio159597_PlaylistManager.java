/*
 * Loads, expands and saves a playlist on an IntentService worker thread, one intent at a time, and
 * reports each outcome through local broadcasts. Every step records a PlaylistStatus both in a
 * field and in private SharedPreferences, so the static readStatus and is* helpers can check
 * progress from any context. A loaded or expanded playlist is kept in the static currentPlaylist,
 * which the expand and save actions read. Expansion therefore needs a prior successful load or a
 * call to setCurrentPlaylist. Cancellation arrives through onStartCommand, which flags the loader
 * and expander and stops the service.
 */
package com.gardelio.kendang.dangdutkoplo;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio159597_PlaylistManager extends IntentService {

	/**
	 * Extra keys use a "PlaylistManager.extra" prefix without the Audio159597 segment that the
	 * broadcast and action names carry.
	 */
	public static final String EXTRA_FILENAME               = "com.gardelio.kendang.dangdutkoplo.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RESID            = "com.gardelio.kendang.dangdutkoplo.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RESID           = "com.gardelio.kendang.dangdutkoplo.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RESID     = "com.gardelio.kendang.dangdutkoplo.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RESID      = "com.gardelio.kendang.dangdutkoplo.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID            = "com.gardelio.kendang.dangdutkoplo.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS      = "com.gardelio.kendang.dangdutkoplo.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING   = "com.gardelio.kendang.dangdutkoplo.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Carries the name of the PlaylistStatus current when an error or not-loaded broadcast is
	 * sent.
	 */
	public static final String EXTRA_STATUS                 = "com.gardelio.kendang.dangdutkoplo.PlaylistManager.extra.STATUS";

	public static final String BROADCAST_PLAYLIST_LOADED     = "com.gardelio.kendang.dangdutkoplo.Audio159597.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.gardelio.kendang.dangdutkoplo.Audio159597.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED   = "com.gardelio.kendang.dangdutkoplo.Audio159597.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED      = "com.gardelio.kendang.dangdutkoplo.Audio159597.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR               = "com.gardelio.kendang.dangdutkoplo.Audio159597.PlaylistManager.broadcast.ERROR";

	/**
	 * Only the load action has a factory method here (createLoadIntent); the other actions are
	 * matched in onHandleIntent and onStartCommand.
	 */
	private static final String LOAD_PLAYLIST               = "com.gardelio.kendang.dangdutkoplo.Audio159597.PlaylistManager.action.LOAD";
	private static final String EXPAND_PLAYLIST             = "com.gardelio.kendang.dangdutkoplo.Audio159597.PlaylistManager.action.EXPAND";
	private static final String SAVE_PLAYLIST               = "com.gardelio.kendang.dangdutkoplo.Audio159597.PlaylistManager.action.SAVE";
	private static final String CANCEL_PLAYLIST             = "com.gardelio.kendang.dangdutkoplo.Audio159597.PlaylistManager.action.CANCEL";

	// playlist management
	private static final String PLAYLIST_PREFS              = "com.gardelio.kendang.dangdutkoplo.Audio159597.PlaylistManager";
	/**
	 * Stores the status enum name as a string, which readStatus parses back with valueOf.
	 */
	private static final String PREF_STATUS                 = "STATUS";

	/**
	 * Static, so it is shared by every instance of the service and outlives a destroyed service
	 * while the process lives.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Written on the worker thread and read in onDestroy on the main thread, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel intent and never reset for this instance, so later intents handled by
	 * the same instance also see it.
	 */
	private volatile boolean cancelled;

	/**
	 * Replaced for each load or save and read from the main thread by onStartCommand and onDestroy
	 * to cancel work in progress.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Assigned in onCreate, which runs before any onHandleIntent; every broadcast goes through it.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	public Audio159597_PlaylistManager()
	{
		super("Audio159597_PlaylistManager");
	}

	static Intent createLoadIntent(final Context context, final String filename)
	{
		final Intent intent = new Intent(LOAD_PLAYLIST, null, context, Audio159597_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 disables the staleness check in loadPlaylist, unlike the one-day
		// default used when this extra is missing.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the playlist, or null on cancellation, failure, staleness, a missing file or an IO
	 * error. Cancellation and hasFailed return without touching the status, so it stays LOADING;
	 * the other failures set STALE, NOT_FOUND or ERROR_LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long max_age_milliseconds)
	{
		Playlist playlist;

		playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null)
			return playlist;
		try
		{
			// Taken before open, so the time spent opening does not count toward the file's age.
			final long now = System.currentTimeMillis();
			loader.open(this, filename);
			if (loader.isCancelled())
				return playlist;
			if (loader.hasFailed())
				return playlist;
			long playlist_milliseconds = now - loader.timestamp;
			// Example: a maximum of 86400000 and a timestamp 25 hours old give an age of 90000000,
			// so the result is STALE; a timestamp in the future gives a negative age and is also
			// stale.
			if (max_age_milliseconds > 0L && (playlist_milliseconds < 0L || playlist_milliseconds > max_age_milliseconds))
			{
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}

			playlist = loader.readPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService is notified here, before onHandleIntent stores the playlist and
			// broadcasts PLAYLIST_LOADED.
			AudioService.onPlaylistLoaded(playlist);
		}
		catch (FileNotFoundException ex)
		{
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/**
	 * Returns UNKNOWN when nothing is stored; a stored string that names no PlaylistStatus makes
	 * valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(final ContextWrapper ctx)
	{
		PlaylistStatus playlist_status = PlaylistStatus.UNKNOWN;
		final SharedPreferences shared_preferences = ctx.getSharedPreferences(PLAYLIST_PREFS, Context.MODE_PRIVATE);
		if (shared_preferences != null && shared_preferences.contains(PREF_STATUS))
		{
			playlist_status = PlaylistStatus.valueOf(shared_preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return playlist_status;
	}

	public static String getPackagePrefix()
	{
		// Matches the start of the broadcast and action names, but not the extra keys.
		return "com.gardelio.kendang.dangdutkoplo.Audio159597.PlaylistManager.";
	}

	static void setCurrentPlaylist(final Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Needs a non-null playlist and a non-empty filename. Success sets SAVED and broadcasts
	 * PLAYLIST_SAVED with the filename. A bad argument or an IOException falls through to
	 * ERROR_SAVING and an error broadcast instead.
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		Playlist.PlaylistLoader newLoader;
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			newLoader = null;
			// Replaces the shared loader, so a cancel during the save reaches this writer;
			// onDestroy skips it while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			newLoader = loader;
			if (newLoader == null)
				return;
			try
			{
				loader.writePlaylist(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory("android.intent.category.DEFAULT");
				intent.putExtra(EXTRA_FILENAME, filename);

				broadcastManager.sendBroadcast(intent);
				// Returning here keeps the success path from reaching the error status below.
				return;
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus new_status)
	{
		status = new_status;
		final SharedPreferences shared_preferences = getSharedPreferences(PLAYLIST_PREFS, Context.MODE_PRIVATE);
		if (shared_preferences != null)
		{
			final SharedPreferences.Editor shared_preferences_editor = shared_preferences.edit();
			if (shared_preferences_editor != null)
			{
				shared_preferences_editor.putString(PREF_STATUS, new_status.name());
				// commit writes synchronously, so readStatus from another context sees the new
				// status as soon as this returns.
				shared_preferences_editor.commit();
			}
		}
	}

	private void broadcastError(final String filename, final String playlistId)
	{

		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory("android.intent.category.DEFAULT");
		// Reads the current status, so callers set the failure status before calling this.
		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper ctx)
	{
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(final ContextWrapper ctx)
	{
		final PlaylistStatus status = readStatus(ctx);
		// EXPANDING counts as loading here and as saving in isSaving.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(final ContextWrapper ctx)
	{
		final PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A loader in the middle of a save is left alone; any other read or write is marked
		// cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting()))
		{
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}

		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (LOAD_PLAYLIST.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);

				// defaults to one day
				long max_age_milliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);

					broadcastError(filename, null);
					return;
				}

				// load playlist and announce the result
				Playlist playlist = loadPlaylist(filename, max_age_milliseconds);
				// Any cancel flag, including a cancelled expander left from an earlier expand,
				// overrides whatever status loadPlaylist set.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);

					broadcastError(filename, null);
					return;
				}

				if (playlist != null)
				{
					//announce the result
					if (playlist != null)
					{
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						loadedIntent.addCategory("android.intent.category.DEFAULT");

						// Set only on success, so a failed load keeps the previous playlist for
						// expand and save.
						currentPlaylist = playlist;

						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

						broadcastManager.sendBroadcast(loadedIntent);
					}
				}
				else
				{
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory("android.intent.category.DEFAULT");
					// The status here is STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist, or
					// still LOADING when the loader was cancelled or failed silently.
					notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					notLoadedIntent.putExtra(EXTRA_FILENAME, filename);

					broadcastManager.sendBroadcast(notLoadedIntent);
				}

			}
			else if (EXPAND_PLAYLIST.equals(action))
			{// expand playlist
				setStatus(PlaylistStatus.EXPANDING);

				Playlist expandedPlaylist = null;
				// Expansion works from the last loaded or expanded playlist.
				Playlist playlist = currentPlaylist;
				String filename = null;
				int files_id, titles_id, descriptions_id, track_types_id;

				if (playlist != null)
				{
					expandedPlaylist = null;
					final String playlist_id = playlist.id;

					files_id = 0;
					titles_id = 0;
					descriptions_id = 0;
					track_types_id = 0;
					// Resource ids default to 0, and getStringArray(0) throws
					// Resources.NotFoundException, which is not caught here, so all four array
					// extras are required.
					files_id = intent.getIntExtra(EXTRA_FILES_RESID, files_id);
					titles_id = intent.getIntExtra(EXTRA_TITLES_RESID, titles_id);
					descriptions_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESID, descriptions_id);
					track_types_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RESID, track_types_id);

					filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean save_after = false;
					// A missing filename is null and passes this test, so save_after can be true
					// and savePlaylist then reports ERROR_SAVING.
					if (!"".equals(filename))
					{
						save_after = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, save_after);
					}

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null)
					{
						Resources res = getResources();
						if (res != null)
						{

							this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (this.expander != null)
							{
								String[] files = res.getStringArray(files_id);
								String[] titles = res.getStringArray(titles_id);
								String[] descriptions = res.getStringArray(descriptions_id);
								String[] track_types = res.getStringArray(track_types_id);

								// The expanded playlist keeps the current playlist's id, name and
								// metadata and gets its tracks from the four resource arrays.
								expander.title = playlist.title;
								expander.description = playlist.description;
								expander.genre = playlist.genre;
								expander.artwork = playlist.artwork;

								expandedPlaylist = (expander.addTracks(files, titles, descriptions, track_types)).build();
							}
						}
					}

					// Checked after the build, so a cancel that arrived during expansion discards
					// the result.
					if (this.expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, playlist_id);
						return;
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService, currentPlaylist and the broadcast get the expanded playlist.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null)
						{
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory("android.intent.category.DEFAULT");

							// A later SAVE action writes this expanded playlist.
							currentPlaylist = expandedPlaylist;

							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

							broadcastManager.sendBroadcast(expandedIntent);
						}

						// The save runs after the EXPANDED broadcast, so receivers see EXPANDED
						// before SAVED or an error.
						if (save_after)
						{
							savePlaylist(expandedPlaylist, filename);
						}

						return;
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);

						broadcastError(null, playlist_id);
						return;
					}
				}
				else
				{
					// Without a current playlist there is nothing to expand, and the error
					// broadcast carries neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					broadcastError(null, null);
					return;
				}
			}
			else if (SAVE_PLAYLIST.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null currentPlaylist ends in ERROR_SAVING.
				this.savePlaylist(currentPlaylist, filename);
			}
			else
			{
				if (CANCEL_PLAYLIST.equals(action))
					;
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		if (intent != null)
		{
			// Runs on the main thread before the intent is queued, so a cancel takes effect while
			// the worker is still busy with an earlier intent.
			if (CANCEL_PLAYLIST.equals(intent.getAction()))
			{
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}

				// Leads to onDestroy, which cancels again any loader or expander still running.
				stopSelf();

			}
		}

		// The superclass queues the intent for onHandleIntent, including a cancel intent, which
		// does nothing there.
		return super.onStartCommand(intent, flags, startId);
	}
}
