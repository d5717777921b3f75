/*
 * Runs the audio player screen for one fixed playlist. It builds or requests the playlist, shows
 * it in a RecyclerView through TrackListAdapter, and drives a bound AudioService that does the
 * actual playback. Requests go out as Intents to AudioService, AudioCacheService,
 * SetRingtoneService and Audio159603_PlaylistManager, and results come back through
 * ServiceConnection callbacks and three LocalBroadcastManager receivers registered in onStart and
 * removed in onStop. The playlist field is shared state: receivers replace it, playback calls hand
 * it to the service, and isPlayingPlaylist compares the two so the UI follows the service only
 * while it plays this list. Track info is fetched in two managed dialogs: a progress dialog whose
 * preparation starts a loader task, then an info dialog filled from the loader's result.
 */
package com.gardelio.kendang.dangdutkoplo;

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
import android.content.res.AssetManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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

/**
 * Receives its own button clicks plus track taps and context-menu requests from TrackListAdapter,
 * which gets this activity as both listeners in refreshPlaylistView.
 */
public class Audio159603 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.TrackMenuListener {
    /**
     * Request code for the system write-settings screen opened in requestSettingsPermission;
     * onActivityResult matches on it to resume a waiting ringtone, notification or alarm save.
     */
    private static final int REQUEST_MOD_WRITE_SETTINGS = 50;
    /**
     * These three codes serve three roles: they are the request codes passed to
     * requestPermissions, the keys onRequestPermissionsResult switches on, and the selectors that
     * saveWithPermission maps to RingtoneManager sound types.
     */
    private static final int RINGTONE_REQUEST_CODE = 1;
    private static final int NOTIFICATION_REQUEST_CODE = 2;
    private static final int ALARM_REQUEST_CODE = 3;
    private static boolean defaultEnabled = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the "material" theme is
     * available.
     */
    private static AndromoActivity.ThemeHelper parentChecker = new AndromoActivity.ThemeHelper();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Set when the refresh spinner is requested before the options menu exists;
     * onCreateOptionsMenu replays it once refreshItem is known, and it is kept in the saved
     * instance state.
     */
    private boolean refreshSpinning;
    /**
     * Decides whether the options menu keeps its refresh item; onCreate sets it only for a
     * playlist that needs expanding.
     */
    private boolean needsRefresh;
    /**
     * True when the track resources must be expanded through the playlist manager instead of being
     * built straight from resource arrays; onStop saves the list and onRestart reloads it only in
     * that case.
     */
    private boolean playlistExpandable;
    private boolean retainingConfig;
    /**
     * Request to start track 0 once both the playlist and the bound service exist;
     * onServiceConnected or refreshPlaylistView consumes it and clears it.
     */
    private boolean pendingAutoPlay;
    private Playlist playlist;
    private AudioService audioService;
    /**
     * serviceBound flips in the connection callbacks. serviceBindPending covers the gap between
     * bindService and onServiceConnected so onStart does not bind twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private AudioCacheApi cacheListener;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask cacheSyncTask;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Starting tint. applyThemeColors replaces it when the toolbar theme resolves; if the theme
     * does not resolve, these starting values stay in use.
     */
    private int onColor = -536870913;
    private int offColor = -536870913;
    private int toolbarColor;
    /**
     * Both -1 when no sound save is waiting. They carry the request across the permission dialogs
     * and the settings screen until a result handler uses or clears them.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Blink phase for the paused time display: each blinkTimer tick shows the view when this is
     * true, hides it when false, then flips the flag.
     */
    private boolean timeBlinking = false;
    private PlaybackType playerType = PlaybackType.STREAM;
    private Toast toast = null;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;

    private final Handler uiHandler = new Handler();
    /**
     * Track index from the launching Intent's "AutoPlayTrack" extra, -1 for none. It is played
     * once the service connects or the playlist view refreshes, then reset to -1 so it runs at
     * most once.
     */
    private int autoPlayTrack = -1;
    private int lastRotationValue = -1;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;            //  view of the selected track's name
    /**
     * Last text given to setTrackTitle. It is kept in the saved state and compared with the
     * no_track string to decide whether the title may be overwritten or blanked.
     */
    private String statusText;
    private SeekBar seekBar;
    /**
     * Contents of the track-info dialog. showTrackInfo fills them, onPrepareDialog reads them, and
     * they are saved and restored so the dialog comes back with the same text and scroll offset
     * after recreation.
     */
    int trackInfoScrollY;
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * Item whose info is being fetched. It is non-null while the progress dialog (id 3) is up, and
     * it is restored from the saved state so the lookup starts again after recreation.
     */
    AudioItem pendingItem;
    TrackInfoTask infoLoadTask;
    /**
     * hasNewHtml compares a stream URI with this value; when they are equal, stream metadata is
     * not fetched and an empty result is shown. Being volatile, a write from any thread is visible
     * to later reads.
     */
    volatile String lastBadHtml;
    /**
     * -1 until onCreate resolves it from AppInfo.getAccentColor; it is later passed to
     * AppInfo.getAppName when a share line needs the app name.
     */
    int themeStyle = -1;
    /**
     * Runnable for the paused-state blink. It starts when the service reports Paused and stops
     * through stopBlinking, which leaves the time visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                TextView textView = currentTimeView;
                int visibility;
                if (timeBlinking) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.INVISIBLE;
                }
                textView.setVisibility(visibility);
                timeBlinking = !timeBlinking;
            }
        }
    });
    /**
     * Connection to AudioService. On connect it takes the service out of the binder's reference,
     * refreshes the player UI, reconciles the two playlists and runs any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Later steps still test audioService for null before using it, so they also hold when
            // the reference yields no service.
            audioService = (AudioService) ((ServiceBinder) service).reference.get();
            serviceBound = true;

            refreshPlayerUi();
            // A service already paused on this list restarts the blink, so the time display looks
            // the same as when the Paused broadcast arrived while the screen was open.
            if ((audioService != null) && isPlayingPlaylist() && (audioService.getState() == AudioService.PlayerState.Paused)) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            //  if the service has no playlist, give it ours; if it is already
            //  running ours, take over its copy
            if ((playlist != null) && (audioService != null)) {
                // When the service holds a non-empty list that isSamePlaylist with ours, the
                // activity adopts the service's instance, so both share one object with its
                // current index and state. When the service holds nothing or an empty list, ours
                // is handed over. A different non-empty list is left alone.
                Playlist currentPlaylist = audioService.getPlaylist();
                if ((currentPlaylist != null) && (currentPlaylist.size() != 0)) {
                    if (playlist.isSamePlaylist(currentPlaylist)) {
                        playlist = currentPlaylist;
                        // resumePosition 0 with autoResume off keeps the service from resuming an
                        // old position by itself; the same pair is set before play, pause, stop
                        // and rewind requests elsewhere in this class.
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                }

                // An explicit track from the Intent takes priority over the generic auto-play of
                // track 0, and both requests are cleared so neither fires again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                }
                else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // The icons follow the stored modes, because getShuffleMode and getRepeatMode read
            // preferences first.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService. On connect it selects "audio_cache.dat" as the current
     * cache file and passes "Audio159603_cache.dat" to mergeAndDeleteCache.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).reference.get();
            cacheBound = true;
            cacheService.changeCurrentFile("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Audio159603_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheListener = null;
        }
    };
    /**
     * Moves the seek bar and time label once a second. It reposts itself only while the service
     * reports playing, so a pause or stop ends the loop; refreshPlayerUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentTime = audioService.getCurrentPosition();
                    // getCurrentPosition returns -1 when no position is known, and the label then
                    // shows "0:00".
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setCurrentTime(TimeFormat.format(currentTime));
                    }
                    else {
                        seekBar.setProgress(currentTime);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the text used to share a track. With a title and any of artist, album or year, the
     * non-empty ones follow in parentheses, separated by commas: title "Song", empty artist, album
     * "Live", year "1999" gives "Song (Live, 1999)". A title alone stays as it is. A shareable URL
     * is added after a space. Without a title only the URI is used, and a null item leaves the
     * text empty. The result is placed into the listening_to string.
     */
    private String nowPlayingText(AudioItem mItem) {
        StringBuilder builder = new StringBuilder();
        if (mItem != null) {
            String title = mItem.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = mItem.artist;
                String album = mItem.album;
                String year = mItem.year;
                boolean haveArtist = ((artist != null) && (artist.length() > 0));
                boolean haveAlbum = ((album != null) && (album.length() > 0));
                boolean haveYear = ((year != null) && (year.length() > 0));
                if (haveArtist || haveAlbum || haveYear) {
                    builder.append(title).append(" (");
                    if (haveArtist) {
                        builder.append(artist);
                        if (haveAlbum)
                            builder.append(", ").append(album);
                        if (haveYear)
                            builder.append(", ").append(year);
                    } else {
                        //  we don't have artist
                        if (haveAlbum) {
                            builder.append(album);
                            if (haveYear)
                                builder.append(", ").append(year);
                        } else {
                            //  we don't have album either, so use year
                            if (haveYear)
                                builder.append(year);
                        }
                    }
                    builder.append(")");
                } else {
                    builder.append(title);
                }
                if (mItem.hasShareableUrl())
                    builder.append(" ").append(mItem.uri);
            } else {
                //  no title
                String link = mItem.uri;
                if ((link != null) && (link.length() > 0))
                    builder.append(mItem.uri);
            }
        }

        return getString(R.string.listening_to, builder.toString());
    }

    /**
     * Background pass that makes the cache service's records agree with the files on disk and with
     * the player's state, then redraws the list if any record changed. doInBackground reads the
     * activity's fields directly, so the activity field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio159603 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean itemsChanged = false;
            boolean wifiAvailable;

            // Nothing is checked without both a playlist and a bound cache service; the result is
            // then false and onPostExecute redraws nothing.
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                wifiAvailable = NetworkUtils.isWifiAvailable();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
                if (activity.audioService != null) {
                    // When the service plays another list, playerItem is AudioItem.empty() instead
                    // of that list's item, so our tracks are only compared with the current item
                    // of our own list.
                    boolean playingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem playerItem = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    //  go through all the items in our playlist, and make
                    //  sure the cache state matches what's really cached
                    int numItems = activity.playlist.size();
                    // isCancelled is checked before each item, so onStop's cancel(true) ends the
                    // pass early.
                    for (int ii = 0; (ii < numItems) && (!isCancelled()); ++ii) {
                        AudioItem item = activity.playlist.getItem(ii);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentItem = item.isSameAs(playerItem);
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // A pinned record stays pinned only when Wi-Fi is available and
                                // its file exists; otherwise it is unpinned. An unpinned
                                // DOWNLOADED record is pinned under the same condition and reset
                                // to NONE otherwise, and either outcome counts as a change.
                                if (cacheItem.pinned) {
                                    //  make sure it's here
                                    if (!(wifiAvailable && activity.isCachedFilePresent(cacheItem.localPath))) {
                                        activity.cacheService.setItemPinned(url, false);
                                        itemsChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    //  make sure it is here
                                    if (wifiAvailable && activity.isCachedFilePresent(cacheItem.localPath)) {
                                        activity.cacheService.setItemPinned(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    itemsChanged = true;
                                }
                                CacheItem.CacheState localState = cacheItem.state;
                                // QUEUED records are downloaded again only when downloading is
                                // allowed, and never for streams or non-downloadable items.
                                if (downloadAllowed && (localState == CacheItem.CacheState.QUEUED)) {
                                    if ((item.isDownloadable()) && (!item.trackType.isLiveStream())) {
                                        activity.cacheService.downloadAudio(item.uri);
                                    }
                                } else if ((localState == CacheItem.CacheState.PLAYING) || (localState == CacheItem.CacheState.STREAMING)) {
                                    //  Don't allow anything to be locked into the playing or streaming state
                                    if (!playingPlaylist || !isCurrentItem) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        itemsChanged = true;
                                    }
                                }
                            }
                            // The current track's record is then overwritten with the live player
                            // state: STREAMING or PLAYING while playing, PAUSED while paused. A
                            // stopped player leaves the record as set above.
                            if (playingPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    itemsChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    itemsChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    //  the service isn't available
                    int numItems = activity.playlist.size();
                    // Without a bound player only the pinned and downloaded checks run; queued and
                    // playing states are left as they are.
                    for (int ii = 0; (ii < numItems) && (!isCancelled()); ++ii) {
                        AudioItem item = activity.playlist.getItem(ii);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.pinned) {
                                    //  make sure it's here
                                    if (!(wifiAvailable && activity.isCachedFilePresent(cacheItem.localPath))) {
                                        activity.cacheService.setItemPinned(url, false);
                                        itemsChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    //  make sure it is here
                                    if (wifiAvailable && activity.isCachedFilePresent(cacheItem.localPath)) {
                                        activity.cacheService.setItemPinned(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    itemsChanged = true;
                                }
                            }
                        }
                    }
                }
            }

            // Boxed so onPostExecute can read it back as a Boolean from the untyped AsyncTask.
            return(new Boolean(itemsChanged));
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean itemsChanged = (Boolean)result;
            // Only a change found by a task that was not cancelled leads to a full
            // notifyDataSetChanged on the list adapter.
            if (!isCancelled()) {
                if (itemsChanged) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    /**
     * Handles AudioService broadcasts registered in onStart. Every action is ignored unless
     * isPlayingPlaylist is true, so a service playing another list leaves this screen untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                //  nothing to do
                return;
            }

            // The STATE extra must hold the name of an AudioService.PlayerState constant, since
            // valueOf throws for any other name.
            if ("com.gardelio.kendang.dangdutkoplo.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.gardelio.kendang.dangdutkoplo.extra.STATE");
                intent.getIntExtra("com.gardelio.kendang.dangdutkoplo.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlayerState.valueOf(stateName)) {
                    // Preparing shows the new title at once and resets the seek bar and time, so
                    // the old track's position does not stay visible while the new one loads.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // onStop clears the seek bar field, so it is looked up again here before
                        // being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A real title is blanked to ""; the no_track text stays as it is.
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }

                // Every state change redraws the whole list so that the row indicators follow the
                // player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.gardelio.kendang.dangdutkoplo.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int currentTime = intent.getIntExtra("com.gardelio.kendang.dangdutkoplo.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentTime);
                    setCurrentTime(TimeFormat.format(currentTime));
                }
            }
            else if ("com.gardelio.kendang.dangdutkoplo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.gardelio.kendang.dangdutkoplo.extra.NOW_PLAYING_TEXT");
                // Empty text means nothing is loaded and shows no_track. Text that arrives while
                // the service is stopped and a real title is on screen blanks the title instead of
                // showing the new text.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getState() == AudioService.PlayerState.Stopped)
                        && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                    //  the service is stopped; display nothing
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.gardelio.kendang.dangdutkoplo.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.gardelio.kendang.dangdutkoplo.broadcast.ERROR".equals(action)) {
                // Errors replace the track title; no separate error view is used.
                String errorMessage = intent.getStringExtra("com.gardelio.kendang.dangdutkoplo.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
    /**
     * Registered in onStart for the ringtone service's success and error actions; both branches do
     * nothing.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.gardelio.kendang.dangdutkoplo.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.gardelio.kendang.dangdutkoplo.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    /**
     * Follows Audio159603_PlaylistManager through its load, expand, save and error broadcasts and
     * swaps the activity's playlist when a new one is ready.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.gardelio.kendang.dangdutkoplo.Audio159603.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced: true when the service has no list
                // or one that isSamePlaylist with our old list, so the new list can be handed to
                // the service in its place.
                boolean playingPlaylist = false;

                if (audioService != null) {
                    Playlist testCurrent = audioService.getPlaylist();
                    if ((testCurrent == null)
                            || (testCurrent.isSamePlaylist(playlist))) {
                        playingPlaylist = true;
                    }
                }
                // The modes from preferences overwrite those stored in the loaded list, so the
                // user's choice survives reloads.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio159603_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist compares the service's list with the playlist field,
                    // which already holds the loaded list at this point.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Only this load path saves. The expand request asks the manager to save after
                    // expanding (SAVE_AFTER_EXPANDING), so the expand branch below does not save.
                    savePlaylist();

                    //  were we using that playlist?
                    if (playingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    refreshPlayerUi();
                    if ((audioService != null) && isPlayingPlaylist() && (audioService.getState() == AudioService.PlayerState.Paused)) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.gardelio.kendang.dangdutkoplo.Audio159603.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist could be loaded, a full expansion is started, which also
                // starts the refresh spinner.
                startPlaylistExpand();
            }
            else if ("com.gardelio.kendang.dangdutkoplo.Audio159603.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingPlaylist = false;

                if (audioService != null) {
                    Playlist testCurrent = audioService.getPlaylist();
                    if ((testCurrent == null)
                            || (testCurrent.isSamePlaylist(playlist))) {
                        playingPlaylist = true;
                    }
                }

                //  should have a new playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio159603_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    //  were we using that playlist?
                    if (playingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }

                // The spinner stops whether or not a new list arrived.
                stopRefreshSpinner();
            }
            else if ("com.gardelio.kendang.dangdutkoplo.Audio159603.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.gardelio.kendang.dangdutkoplo.Audio159603.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errStr = intent.getStringExtra("com.gardelio.kendang.dangdutkoplo.PlaylistManager.extra.STATUS");
                if (errStr != null) {
                    // STATUS must name a PlaylistStatus constant for valueOf. Only ERROR_EXPANDING
                    // has an effect: it stops the spinner that startPlaylistExpand started.
                    PlaylistStatus stat = PlaylistStatus.valueOf(errStr);
                    switch (stat) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * hands a freshly loaded playlist to the player service, keeping the
     * service's current track selected in it
     */
    private void syncServicePlaylist(Playlist merged) {
        if ((audioService != null) && (merged != null)) {
            Playlist playing = audioService.getPlaylist();
            if (playing != null) {
                // The playlist cache is cleared before any of the comparisons below run.
                Playlist.clearCache();
                // The service's list is compared with the playlist field, which callers set to the
                // loaded list first. When they already match, no track search is needed and the
                // service's selection stands.
                if (!playing.matches(playlist)) {
                    // A service list that is not the same playlist is left in place, and the
                    // merged list is not handed over.
                    if (!playing.isSamePlaylist(merged)) {
                        return;
                    }
                    // The service list's own index is kept when its item is the same track as the
                    // service's current item. Otherwise the current item is looked up in the
                    // merged list, first as an item and then by URI, so a track whose entry
                    // changed but whose URI did not is still found. A null current item gives -1.
                    int newTrackIndex = playing.getCurrentIndex();
                    if ((newTrackIndex == -1)
                            || !AudioItem.isSameTrack(playing.getItem(newTrackIndex), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            //  look for the current track in the merged list
                            newTrackIndex = merged.indexOf(currentTrack);
                            if (newTrackIndex == -1) {
                                newTrackIndex = merged.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            newTrackIndex = -1;
                        }
                    }
                    // An index that is not valid in the merged list leaves the merged list's own
                    // current index unchanged.
                    if (merged.isValidIndex(newTrackIndex)) {
                        merged.setCurrentIndex(newTrackIndex);
                    }
                }

                //  update the player state to the merged one
                merged.playerState = audioService.getState();
            }

            // This is also reached when the service has no list, and the service then simply
            // receives this one.
            audioService.setPlaylist(merged);
            audioService.resumePosition = 0;
        }
    }

    /**
     * True only when the cache service is bound, the path is non-empty and a file exists at the
     * local path the cache service gives for it.
     */
    private boolean isCachedFilePresent(String path) {
        return (cacheService != null) && (path != null) && (path.length() > 0)
                && new File(cacheService.getLocalPath(path)).exists();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return(false);
    }

    /**
     * initialize the ui
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio159603_activity_title);

        /** show the player UI components */
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The player controls sit in a ViewStub. With NO_ID as the inflated id, the inflated view
        // keeps the id from its own layout; when inflation yields no view, the stub is hidden.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            View mainView = stub.inflate();

            if (mainView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayPauseButtons toggles them on every
        // state change; the other buttons only need their click listener.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The layout set in setContentView must contain R.id.recycler, because later handlers call
        // recyclerView.getAdapter() on it directly.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeStyle == -1) {
            themeStyle = AppInfo.getAccentColor(this);
        }

        // Restores the dialog fields, the title and the refresh flags written by
        // onSaveInstanceState; the keys must match that method exactly.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;

        // While the manager is not loading, an expandable list asks for a load of the saved JSON.
        // The maximum age is 0 when a track-info dialog is showing or pending and 86,400,000 ms
        // (24 hours) otherwise, and PlaylistManagerReceiver takes the result. A list that needs no
        // expanding is built at once from the resource arrays.
        if (!Audio159603_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio159603_track_types, R.array.Audio159603_track_files);
            if (playlistExpandable) {
                //  need to expand
                needsRefresh = true;

                startPlaylistLoad((showingTrackInfo || (pendingItem != null)) ? 0L : 86400000L);
            } else {
                //  load it from resources now
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                // startPlaylistExpand sets the same key, source, modes and playlist id on its
                // expander.
                expander.key = "Audio159603/playlist_629708_617121_159603";
                expander = expander.withResources(this,
                        R.array.Audio159603_track_files,
                        R.array.Audio159603_track_titles,
                        R.array.Audio159603_track_descriptions,
                        R.array.Audio159603_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.playlistId = getClass().getName();
                playlist = expander.build();

                refreshPlaylistView();
            }
        } else {
            //  playlist info is being loaded
            if (savedInstanceState == null) {
                // After recreation the flags come from the saved state; only a fresh start works
                // them out again while a load is running.
                needsRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio159603_track_types, R.array.Audio159603_track_files);
            }

            if (Audio159603_PlaylistManager.isExpanding(this))
                startRefreshSpinner();
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        //  save the current rotation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotationValue = display.getRotation();
        }

        // Passing -1 makes applyThemeColors take the tint from the toolbar theme until
        // onToolbarSwatchReady supplies a color.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: id 2 shows the gathered track info and id 3 is the indeterminate
        // progress shown while a loader runs. Other ids go to the superclass.
        Dialog dialog = null;

        switch(id) {
        case 2:
            LayoutInflater factory = LayoutInflater.from(this);
            trackInfoView = factory.inflate(R.layout.audio_track_info, null);
            // Both OK and cancel clear showingTrackInfo, so the dialog is not rebuilt after
            // recreation.
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            break;

        case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the progress dialog stops the loader and removes the dialog, so a later
            // showDialog(3) builds it again and onPrepareDialog starts a fresh lookup.
            progressDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface cancelDialog) {
                            if (infoLoadTask != null) {
                                infoLoadTask.cancel(true);
                                infoLoadTask = null;
                                pendingItem = null;
                                removeDialog(3);
                            }
                        }
                    });
            dialog = progressDialog;
            break;

        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return(dialog);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // onPrepareDialog runs on every showDialog. Here the info dialog picks up the current
        // fields, and the progress dialog starts its loader.
        switch(id) {
        case 2:
            // Each optional field follows one pattern: heading, divider and text are shown
            // together when the value is non-empty and hidden together otherwise. The title
            // instead falls back to track_has_no_title.
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView tv;
                View vi;

                tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    tv.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                vi = trackInfoView.findViewById(R.id.artist_heading);
                View vi_line = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (vi != null) {
                        vi.setVisibility(View.VISIBLE);
                    }
                    if (vi_line != null) {
                        vi_line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (vi != null) {
                        vi.setVisibility(View.GONE);
                    }
                    if (vi_line != null) {
                        vi_line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                vi = trackInfoView.findViewById(R.id.album_heading);
                vi_line = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (vi != null) {
                        vi.setVisibility(View.VISIBLE);
                    }
                    if (vi_line != null) {
                        vi_line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (vi != null) {
                        vi.setVisibility(View.GONE);
                    }
                    if (vi_line != null) {
                        vi_line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                vi = trackInfoView.findViewById(R.id.year_heading);
                vi_line = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (vi != null) {
                        vi.setVisibility(View.VISIBLE);
                    }
                    if (vi_line != null) {
                        vi_line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (vi != null) {
                        vi.setVisibility(View.GONE);
                    }
                    if (vi_line != null) {
                        vi_line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                vi = trackInfoView.findViewById(R.id.shoutcast_heading);
                vi_line = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (vi != null) {
                        vi.setVisibility(View.VISIBLE);
                    }
                    if (vi_line != null) {
                        vi_line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (vi != null) {
                        vi.setVisibility(View.GONE);
                    }
                    if (vi_line != null) {
                        vi_line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                vi = trackInfoView.findViewById(R.id.description_heading);
                vi_line = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (vi != null) {
                        vi.setVisibility(View.VISIBLE);
                    }
                    if (vi_line != null) {
                        vi_line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null) {
                            // The scroll is posted so it runs after the new text has been laid out
                            // and the ScrollView knows its full content height.
                            sv.post(new Runnable() {
                                @Override
                                public void run() {
                                    sv.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (vi != null) {
                        vi.setVisibility(View.GONE);
                    }
                    if (vi_line != null) {
                        vi_line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
            break;

        // The loader depends on the item. Live streams use StreamInfoTask unless hasNewHtml
        // rejects the URI, asset tracks are opened from the app's assets for AssetInfoTask, and
        // anything else goes to RemoteInfoTask. Each result arrives through showTrackInfo.
        case 3:
            if (pendingItem != null) {
                final AudioItem info = pendingItem;
                if (info.trackType.isLiveStream()) {
                    if (hasNewHtml(info.uri)) {
                        pendingItem = info;
                        StreamInfoTask shoutCastLoader = new StreamInfoTask(new TrackMetadataReceiver() {
                            @Override
                            public void onTrackMetadataReceived(LoadResult metadata) {
                                showTrackInfo(info, metadata);
                            }

                            @Override
                            public void onError(String html, int errorCode) {
                                // As in TrackMetadataListener, only these two codes are kept.
                                if (errorCode == StreamInfoTask.ERROR_NO_STATUS_PAGE || errorCode == StreamInfoTask.ERROR_CONNECTION) {
                                    lastBadHtml = html;
                                }
                            }
                        });
                        infoLoadTask = shoutCastLoader;
                        shoutCastLoader.execute(new String[] { info.uri });
                    }
                    else {
                        showTrackInfo(info, LoadResult.empty());
                    }
                }
                else {
                    pendingItem = info;
                    TrackMetadataReceiver receiver = new TrackMetadataReceiver() {
                        @Override
                        public void onTrackMetadataReceived(LoadResult metadata) {
                            showTrackInfo(info, metadata);
                        }
                    };
                    if (info.isAsset()) {
                        AssetInfoTask assetLoader = new AssetInfoTask(receiver);
                        infoLoadTask = assetLoader;

                        try {
                            AssetManager assetManager = getAssets();
                            AssetFileDescriptor fd;
                            String filename = info.uri;
                            // The playlist folder prefixes the asset path: folder "music" with URI
                            // "a.mp3" opens "music/a.mp3". A null or empty folder leaves the URI
                            // as it is.
                            String parentfolder = (playlist != null) ? playlist.folder : null;
                            if ((parentfolder != null) && (!"".equals(parentfolder))) {
                                filename = parentfolder + "/" + filename;
                            }
                            fd = assetManager.openFd(filename);
                            assetLoader.execute(new AssetFileDescriptor[] { fd });
                        } catch (IOException exception) {
                            // On failure the request is dropped, and removing the progress dialog
                            // is posted to the handler so it runs after this preparation returns.
                            exception.printStackTrace();
                            infoLoadTask = null;
                            pendingItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        RemoteInfoTask remoteLoader = new RemoteInfoTask(receiver);
                        infoLoadTask = remoteLoader;
                        remoteLoader.execute(new String[] { info.uri });
                    }
                }
            }
            else {
                //  no longer want to load the track
                //  if it's still showing, remove it
                if (uiHandler != null) {
                    // A null pendingItem means the lookup was cancelled or already finished; the
                    // progress dialog is removed after this call returns.
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
            break;
        }
    }

    /**
     * Clears the loader and the pending item without touching any dialog.
     */
    void clearTrackInfoNotification() {
        infoLoadTask = null;
        pendingItem = null;
    }

    void clearLastBadHtml() {
        lastBadHtml = null;
    }

    /**
     * Every loader started in onPrepareDialog reports here. The request state is cleared at once;
     * on the UI handler the progress dialog is then removed, the dialog fields are filled and
     * dialog 2 is shown.
     */
    void showTrackInfo(final AudioItem info, final LoadResult metadata) {
        infoLoadTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // LoadResult.empty() is compared by identity. A real result adds its stream
                    // title after two line breaks: title "Radio" with stream title "Song" gives
                    // "Radio", a blank line, then "Song". The online flag, listener counts, peak,
                    // maximum and bitrate fill the stream section, one per line.
                    if ((metadata != null) && (metadata != LoadResult.empty())) {
                        String linesep = System.getProperty("line.separator");
                        trackInfoTitle = ((metadata.getStreamTitle().length() > 0) ? (info.title + linesep + linesep + metadata.getStreamTitle()) : info.title);
                        trackInfoShoutcast = getString((metadata.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + linesep
                                + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + linesep
                                + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + linesep
                                + getString(R.string.metadata_max_listeners, metadata.maxListeners) + linesep
                                + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else {
                        trackInfoTitle = info.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always emptied here, so their rows stay hidden in
                    // onPrepareDialog; only title, stream section and description can show.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = info.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);
                    hasNewHtml(info.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps onColor. SEQUENTIAL switches to offColor and then continues into the default
     * branch, which also reloads the icon drawable; any other mode keeps onColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        int onOff = onColor;
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
            case SHUFFLE:
                onOff = onColor;
                break;
            case SEQUENTIAL:
                onOff = offColor;
            default:
                Drawable shuffleIcon = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                button.setImageDrawable(shuffleIcon);
                break;
            }

            button.setColorFilter(onOff, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on both our list and the service's list. Turning shuffle on reshuffles ours,
     * and the service's only when it does not match ours, so a list matching ours is not shuffled
     * a second time. The mode is then stored under PLAYLIST_MODE, which getShuffleMode reads back.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        Playlist servicePlaylist = null;

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean different = true;
                if (playlist != null) {
                    //  make sure we only shuffle if the two don't match
                    different = !servicePlaylist.matches(playlist);
                }
                if (different) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        // commit writes the value before returning, so the next getShuffleMode call already sees
        // it.
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * OFF and unknown modes get offColor with the plain repeat icon, ONE_TRACK the single-track
     * icon and ALL_TRACKS the plain icon; the tint at the end comes from onOff.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        int onOff = onColor;
        ImageView image = (ImageView)findViewById(R.id.indicator_repeat);
        if (image != null) {
            Drawable repeatIcon;
            switch (repeatMode) {
                case OFF:
                    //  turn off the colorization
                    onOff = offColor;
                    repeatIcon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    image.setImageDrawable(repeatIcon);
                    break;
                case ONE_TRACK:
                    repeatIcon = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    image.setImageDrawable(repeatIcon);
                    break;
                case ALL_TRACKS:
                    repeatIcon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    image.setImageDrawable(repeatIcon);
                    image.setColorFilter(ThemeUtils.resolveColorAttribute(this, R.attr.colorPrimary));
                    break;
                default:
                    onOff = offColor;
                    repeatIcon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    image.setImageDrawable(repeatIcon);
                    break;
            }

            image.setColorFilter(onOff, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Repeat mode goes to the service through setRepeatMode rather than into its list; our list
     * gets it directly, and it is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the whichButton argument; the
     * cancel listener covers back presses and taps outside the dialog.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * update the UI of play/pause button
     */
    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only while the service plays this list; otherwise play stays
        // visible even when the service is busy with another list.
        playing = (playing && isPlayingPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True for any non-null URL that differs from lastBadHtml.
     */
    private boolean hasNewHtml(String url) {
        return((url != null) && (!url.equals(lastBadHtml)));
    }

    /**
     * True only when the service is bound and its list isSamePlaylist with ours. Most UI updates
     * depend on this.
     */
    private boolean isPlayingPlaylist() {
        return((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())));
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int titleColor) {
        // -1 means no background color was found, so the control bar keeps its color; the title
        // color still goes to applyThemeColors.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(titleColor);
    }

    /**
     * onColor tints play, pause, prev, next, the title and both times; offColor tints the shuffle
     * and repeat indicators. With -1, onColor comes from the primary color of the toolbar theme
     * when that theme resolves. offColor is derived from onColor through getSecondaryColor, or
     * equals onColor when there is no toolbar theme.
     */
    private void applyThemeColors(int statusBackgroundColor) {
        if (statusBackgroundColor == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                statusBackgroundColor = ThemeUtils.getPrimaryColor(ThemeUtils.themeFromResource(this, toolbarTheme));
                onColor = statusBackgroundColor;
            }
        }
        else {
            onColor = statusBackgroundColor;
        }

        offColor = onColor;
        int toolbarTheme = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            offColor = ThemeUtils.getSecondaryColor(ThemeUtils.themeFromResource(this, toolbarTheme), onColor);
        }

        ImageView image = (ImageView)findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView)findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView)findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(onColor);
        }
        text = (TextView)findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(onColor);
        }

        image = (ImageView)findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView)findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView)findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(offColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView)findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(offColor, PorterDuff.Mode.SRC_IN);
        }

        text = (TextView)findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(onColor);
        }
    }

    /**
     * Writing system settings needs an explicit grant from API 23 on; older versions allow it
     * without asking.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return(Settings.System.canWrite(this));
        }
        return(true);
    }

    /**
     * Remembers the request, explains it, and on OK opens this app's write-settings screen;
     * onActivityResult continues from there. Cancel and back press drop the waiting request.
     */
    private void requestSettingsPermission(int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.gardelio.kendang.dangdutkoplo"));
                                startActivityForResult(intent, REQUEST_MOD_WRITE_SETTINGS);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Second step of setting a sound, which needs permission to write external storage. Without it
     * the request is explained first or asked for directly, and onRequestPermissionsResult
     * finishes it with the stored track index. With it, the matching sound type is set at once and
     * the waiting state is cleared.
     */
    private void saveWithPermission(int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        /** check the permission */
        int permissionCheck =
                ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // The permission is checked on every call, so a grant given earlier is used without asking
        // again.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Explain to the user and ask for permission before asking for it
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                switch (whichButton) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio159603.this,
                                            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                            pendingRequestCode);
                                    break;

                                default:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            //  already have permission
            switch (requestCode) {
            // RINGTONE maps to TYPE_RINGTONE, NOTIFICATION to TYPE_NOTIFICATION and ALARM to
            // TYPE_ALARM; any other code sets nothing.
            case RINGTONE_REQUEST_CODE:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case NOTIFICATION_REQUEST_CODE:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case ALARM_REQUEST_CODE:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The track index comes from pendingTrackIndex, since the permission result carries only
        // the request code. A denied or empty result sets nothing, and the waiting state is
        // cleared in every case.
        switch (requestCode) {
            case RINGTONE_REQUEST_CODE: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            } break;
            case NOTIFICATION_REQUEST_CODE: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            } break;
            case ALARM_REQUEST_CODE: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            } break;
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            } break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_MOD_WRITE_SETTINGS:
                // Back from the settings screen, a granted setting re-enters saveWithPermission
                // with the remembered request, which then checks storage permission. If writing is
                // still refused, the request is dropped.
                if (canWriteSettings()) {
                    if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {

                        /** go ahead and get the permission */
                        saveWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                }
                else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Lower-cases the type word and adds "_event", giving "audio_event".
     */
    private static String eventPrefix() {
        return("Audio".toLowerCase() + "_event");
    }

    // Process actions from the context menu of a track.
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item ids carry the track index and group ids carry the action, as set up in
        // onCreateTrackContextMenu; an id of -1 means the item is not from that menu.
        int menuItemIndex = item.getItemId();
        if (menuItemIndex == -1) {
            //  not from our menu
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Group 6 shows info for the track: it stores the item and shows the progress dialog,
        // whose preparation starts the lookup.
        if (groupId == 6) {
            //  track info
            if (playlist != null) {
                AudioItem mItem = playlist.getItem(menuItemIndex);
                if (mItem != null) {
                    mItem.trackType.isLiveStream();
                    pendingItem = mItem;
                    showDialog(3);
                }
            }
            return true;
        }

        switch (groupId) {
            // Groups 1 to 3 are the sound actions. Each needs its feature flag; with
            // write-settings access it goes straight to the storage step, and without it the
            // settings request comes first. When the flag is off, the item still returns true.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        saveWithPermission(RINGTONE_REQUEST_CODE, menuItemIndex);
                    } else {
                        requestSettingsPermission(RINGTONE_REQUEST_CODE, menuItemIndex);
                    }
                    return true;
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        saveWithPermission(NOTIFICATION_REQUEST_CODE, menuItemIndex);
                    } else {
                        requestSettingsPermission(NOTIFICATION_REQUEST_CODE, menuItemIndex);
                    }
                    return true;
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        saveWithPermission(ALARM_REQUEST_CODE, menuItemIndex);
                    } else {
                        requestSettingsPermission(ALARM_REQUEST_CODE, menuItemIndex);
                    }
                    return true;
                }
                break;

            // The share text comes from nowPlayingText; a null item or playlist shows a toast and
            // nothing is sent. An empty text falls back to the app name inside listening_to.
            case 4:
                if (shareEnabled) {
                    Intent share = null;
                    if (playlist != null) {
                        AudioItem mItem = playlist.getItem(menuItemIndex);
                        if (mItem != null) {
                            String shareLine = nowPlayingText(mItem);
                            if (shareLine.length() == 0) {
                                shareLine = getString(R.string.listening_to, AppInfo.getAppName(this, themeStyle));
                            }
                            share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_TEXT, shareLine);
                        } else {
                            Toast.makeText(Audio159603.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio159603.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (share != null) {
                        startActivity(share);
                        return true;
                    }
                }
                break;

            case 11:
                // Download the selected track and play it when it's ready.
                if (playlist != null) {
                    AudioItem mItem = playlist.getItem(menuItemIndex);
                    if ((mItem != null) && mItem.isDownloadable() && (!mItem.trackType.isLiveStream())) {
                        // Separate request codes from RequestCodes keep each PendingIntent distinct.
                        // With equal codes and matching intents Android would hand back the
                        // earlier one with its old extras.
                        int taskId = RequestCodes.next();
                        Playlist pcplaylist = playlist;
                        String trackTitle = mItem.title;
                        // The play request for AudioService is packed into a PendingIntent that
                        // travels with the download request. It carries the track index, the
                        // playlist id, the manager prefix, the title when there is one, and a
                        // nested PendingIntent for the manager's load action on the saved playlist
                        // file.
                        Intent playIntent = new Intent("com.gardelio.kendang.dangdutkoplo.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.gardelio.kendang.dangdutkoplo.extra.TRACK_INDEX", menuItemIndex);
                        playIntent.putExtra("com.gardelio.kendang.dangdutkoplo.extra.PLAYER_TYPE", 0);
                        if (pcplaylist != null) {
                            playIntent.putExtra("com.gardelio.kendang.dangdutkoplo.extra.PLAYLIST_ID", pcplaylist.id);
                        }
                        playIntent.putExtra("com.gardelio.kendang.dangdutkoplo.extra.PLAYLIST_MANAGER_PREFIX", Audio159603_PlaylistManager.getPrefix());
                        if ((trackTitle != null) && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.gardelio.kendang.dangdutkoplo.extra.TITLE", trackTitle);
                        }
                        Intent initIntent = Audio159603_PlaylistManager.createLoadIntent(this, "Audio159603_playlist.json");
                        playIntent.putExtra("com.gardelio.kendang.dangdutkoplo.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), initIntent, 0));
                        // On a null PendingIntent the user gets a toast and no download is
                        // started.
                        PendingIntent autoPlay = PendingIntent.getService(this, taskId, playIntent, 0);
                        if (autoPlay == null) {
                            Toast.makeText(Audio159603.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // With the cache service bound the download is queued directly; otherwise
                        // a DOWNLOAD Intent starts AudioCacheService with the same URI and
                        // auto-play request.
                        if (cacheService != null) {
                            cacheService.enqueueDownload(mItem.uri, false, true, autoPlay);
                        } else {
                            Intent downloadIntent = new Intent("com.gardelio.kendang.dangdutkoplo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.gardelio.kendang.dangdutkoplo.extra.FROM_URI", mItem.uri);
                            downloadIntent.putExtra("com.gardelio.kendang.dangdutkoplo.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.gardelio.kendang.dangdutkoplo.extra.AUTOPLAY_INTENT", autoPlay);
                            startService(downloadIntent);
                        }
                        eventPrefix();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;
            // A plain download takes the same two routes without an auto-play intent.
            case 12:
                // Download the selected track.
                if (playlist != null) {
                    AudioItem mItem = playlist.getItem(menuItemIndex);
                    if ((mItem != null) && mItem.isDownloadable() && (!mItem.trackType.isLiveStream())) {
                        if (cacheService != null) {
                            cacheService.downloadAudio(mItem.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.gardelio.kendang.dangdutkoplo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.gardelio.kendang.dangdutkoplo.extra.FROM_URI", mItem.uri);
                        downloadIntent.putExtra("com.gardelio.kendang.dangdutkoplo.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it the item falls through to
            // return true and nothing happens.
            case 13:
                // Cancel the download of this track.
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem mItem = playlist.getItem(menuItemIndex);
                    if (mItem != null) {
                        cacheService.cancelDownload(mItem.uri);
                        return true;
                    }
                }
                break;
            // Both 14 and 15 play the track in the same way as a tap on its row.
            case 14:
            case 15:
                // Play the selected track.
                playTrack(menuItemIndex);
                eventPrefix();
                getActivityTitleForAnalytics();
                return true;
            // Pause (16) and stop (17) act only when the chosen track is the current one of the
            // list the service plays; otherwise nothing happens and the call still returns true.
            case 16:
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex)) {
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                    return true;
                }
                break;
            case 17:
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex)) {
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                    return true;
                }
                break;
            // Rewind sets the saved progress to 0. For the loaded track the player also seeks to
            // 0, for any other track only the cache record changes, and the list is redrawn when
            // either happened.
            case 18:
                // Rewind this track.
                if ((audioService != null) && (playlist != null)) {
                    boolean trackChanged = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex)) {
                        //  this track is currently loaded, so disable autoplay
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(menuItemIndex), 0);
                        }
                        trackChanged = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(menuItemIndex), 0);
                        trackChanged = true;
                    }
                    if (trackChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deleting goes to the bound cache service or, when unbound, through a DELETE Intent
            // to AudioCacheService.
            case 19:
                // Delete the downloaded copy of this file.
                if (playlist != null) {
                    AudioItem mItem = playlist.getItem(menuItemIndex);
                    if (mItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteAudio(mItem.uri);
                        } else {
                            Intent delIntent = new Intent("com.gardelio.kendang.dangdutkoplo.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            delIntent.putExtra("com.gardelio.kendang.dangdutkoplo.extra.FROM_URI", mItem.uri);
                            startService(delIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return(parentChecker.isThemeAvailable(this, "material"));
    }

    /**
     * Inflates the menu and shows share as an always-visible action. The refresh item stays only
     * while needsRefresh, and a spinner requested earlier starts now that refreshItem exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater factory = getMenuInflater();
        factory.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem item;
        if (shareMenuVisible) {
            item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needsRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpinner();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(factory, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = false;
        // handled marks the item as done here. Unhandled items, and repeat items when there is
        // no playlist, go to the superclass.
        switch (item.getItemId()) {
            // The list position and player state are saved before a new expansion replaces the
            // list.
            case R.id.refresh:
                //  save state
                savePlaybackState();
                startPlaylistExpand();
                eventPrefix();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // Shuffle items leave handled false, so after the mode changes the item still goes to
            // the superclass.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(Audio159603.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            // Sharing prefers the service's now-playing text and shareable URI; otherwise, with a
            // current index in our list, the text from nowPlayingText; an empty result falls back
            // to the app name. Text "Song" with URI "u" gives the listening_to string for "Song",
            // a space, then "u".
            case R.id.share:
                String shareLine = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
                        shareLine = getString(R.string.listening_to, title);
                    }
                    AudioItem mItem = audioService.getCurrentItem();
                    if ((mItem != null) && mItem.hasShareableUrl()) {
                        if (shareLine.length() > 0)
                            shareLine += " ";
                        shareLine += mItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    shareLine = nowPlayingText(playlist.getCurrentItem());
                }
                if (shareLine.length() == 0) {
                    shareLine = getString(R.string.listening_to, AppInfo.getAppName(this, themeStyle));
                }
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, shareLine);
                startActivity(share);
                handled = true;
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return(true);
            }
        }
        else {
            return(true);
        }

        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        //  check the current shuffle mode
        MenuItem shuffleParent = menu.findItem(R.id.shuffle_mode);
        if (shuffleParent != null) {
            SubMenu sm = shuffleParent.getSubMenu();
            if (sm != null) {
                // Checks the radio item that matches the stored mode. Any mode other than
                // SEQUENTIAL marks shuffle on, and repeat falls back to off.
                int shuffleId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleItem = sm.findItem(shuffleId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        //  check the current repeat mode
        MenuItem repeatParent = menu.findItem(R.id.repeat_mode);
        if (repeatParent != null) {
            SubMenu sm = repeatParent.getSubMenu();
            if (sm != null) {
                int repeatId;
                Playlist.RepeatMode repeat = getRepeatMode();
                switch (repeat) {
                case ONE_TRACK:
                    repeatId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    repeatId = R.id.repeat_mode_all;
                    break;
                default:
                    repeatId = R.id.repeat_mode_off;
                }
                MenuItem repeatItem = sm.findItem(repeatId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Stores the first fully visible row (0 when there is none), the player state and the current
     * index in this activity's own preferences; refreshPlaylistView scrolls back to that row.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listindex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listindex == -1)
                listindex = 0;
            SharedPreferences storage = getPreferences(MODE_PRIVATE);
            if (storage != null) {
                SharedPreferences.Editor editor = storage.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listindex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Saved on every pause, so the row position survives even when the activity is stopped or
        // destroyed afterwards.
        savePlaybackState();
        retainingConfig = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists react to a restart: an EXPANDED status starts a new expansion, and
        // a SAVED status loads the saved file with the 24-hour maximum age.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio159603_PlaylistManager.loadStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.gardelio.kendang.dangdutkoplo.Audio159603.PlaylistManager.action.SAVE", null, this, Audio159603_PlaylistManager.class);
        intent.putExtra("com.gardelio.kendang.dangdutkoplo.PlaylistManager.extra.FILENAME", "Audio159603_playlist.json");
        // setCurrentPlaylist places the list in the manager's static slot before the SAVE request
        // starts.
        Audio159603_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Writes what onCreate reads back, under the same keys. The dialog scroll offset is read from
     * the live ScrollView and written only while the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The playback type is read again from PodcastPreferences on every start.
        playerType = PodcastPreferences.getPlaybackType(this);
        // Binding starts only when the activity is neither bound nor waiting for a bind;
        // BIND_AUTO_CREATE creates the service if needed, and onServiceConnected finishes the
        // setup.
        if (!serviceBound && !serviceBindPending) {
            serviceBindPending = true;
            Intent intent = new Intent("com.gardelio.kendang.dangdutkoplo.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.gardelio.kendang.dangdutkoplo.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only while its field is null; onStop unregisters
        // it and sets the field back to null, so every start registers each receiver once.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.gardelio.kendang.dangdutkoplo.broadcast.STATE_CHANGED");
            filter.addAction("com.gardelio.kendang.dangdutkoplo.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.gardelio.kendang.dangdutkoplo.broadcast.POSITION_CHANGED");
            filter.addAction("com.gardelio.kendang.dangdutkoplo.broadcast.TRACK_CHANGED");
            filter.addAction("com.gardelio.kendang.dangdutkoplo.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.gardelio.kendang.dangdutkoplo.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.gardelio.kendang.dangdutkoplo.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.gardelio.kendang.dangdutkoplo.Audio159603.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.gardelio.kendang.dangdutkoplo.Audio159603.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.gardelio.kendang.dangdutkoplo.Audio159603.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.gardelio.kendang.dangdutkoplo.Audio159603.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.gardelio.kendang.dangdutkoplo.Audio159603.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // This also runs before the service connects, so the controls show the idle state until
        // onServiceConnected refreshes them.
        refreshPlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Only expandable lists are saved, and not while a save is already running.
        if (playlistExpandable && !Audio159603_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        // Teardown order: cancel the cache pass, unbind, unregister all three receivers, clear the
        // view references that refreshPlayerUi and setTrackTitle look up again, and collapse the
        // spinner.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBindPending) {
            // Unbound also while the connection is pending. serviceBindPending is cleared with it.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindPending = false;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    protected void onDestroy() {
        // Cancels any running info loader and drops the service reference; onStop has already
        // unbound.
        if (infoLoadTask != null) {
            infoLoadTask.cancel(true);
            infoLoadTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    protected boolean isDetailActivity() {
        return(false);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return(true);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the flag again.
        retainingConfig = true;

        return(super.onRetainCustomNonConfigurationInstance());
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * One Toast instance is reused, so a new message replaces the one on screen instead of waiting
     * behind it.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * The mode preferences live in a file opened by name, separate from the activity preferences
     * that savePlaybackState uses.
     */
    private SharedPreferences prefs() {
        return(getSharedPreferences("com.gardelio.kendang.dangdutkoplo.AudioActivity", MODE_PRIVATE));
    }

    /**
     * Reads PLAYLIST_MODE, defaulting to SEQUENTIAL; a stored name that is not a ShuffleMode
     * constant makes valueOf throw. The playlist, service and SEQUENTIAL fallbacks apply only when
     * prefs() returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = prefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null) {
            String shuffle = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffle);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return(shuffleMode);
    }

    /**
     * Same scheme for REPEAT_MODE, with OFF as both the default and the last fallback.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = prefs();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            String repeat = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeat);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return(repeatMode);
    }

    /**
     * Sets a track as a system sound through SetRingtoneService after checks in this order:
     * external storage mounted, a playlist, a valid index with an item, no live stream, and for
     * ringtones a phone radio. Each failure shows a toast, naming the sound type where it applies.
     */
    private void setTrackAsSound(int trackIndex, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist == null) {
                //  this is only legal when there's a playlist
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            AudioItem item = null;
            //  get the item from the playlist
            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            }
            if (item != null) {
                if (item.trackType.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeLabel(type)), Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.gardelio.kendang.dangdutkoplo.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.gardelio.kendang.dangdutkoplo.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.gardelio.kendang.dangdutkoplo.SetRingtoneService.RINGTONE_TYPE", type);

                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
             Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its label; any other type throws IllegalArgumentException.
     */
    private String typeLabel(int type) {
        int resId;

        switch(type) {
        case RingtoneManager.TYPE_ALARM:
            resId = R.string.alarm_sound;
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            resId = R.string.notification_sound;
            break;

        case RingtoneManager.TYPE_RINGTONE:
            resId = R.string.ringtone;
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }

        return(getString(resId));
    }

    /**
     * Asks the manager to load the saved JSON, passing maxAgeMsecs as the MAX_AGE_MILLISECS extra;
     * callers pass 0 or 86,400,000. PlaylistManagerReceiver handles the PLAYLIST_LOADED and
     * PLAYLIST_NOT_LOADED broadcasts that follow.
     */
    private void startPlaylistLoad(long maxAgeMsecs) {
        Intent intent = new Intent("com.gardelio.kendang.dangdutkoplo.Audio159603.PlaylistManager.action.LOAD", null, this, Audio159603_PlaylistManager.class);
        intent.putExtra("com.gardelio.kendang.dangdutkoplo.PlaylistManager.extra.FILENAME", "Audio159603_playlist.json");
        intent.putExtra("com.gardelio.kendang.dangdutkoplo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMsecs);
        startService(intent);
    }

    private void startPlaylistExpand() {
        /** start expanding a new playlist */
        Intent intent = new Intent("com.gardelio.kendang.dangdutkoplo.Audio159603.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio159603_PlaylistManager.class);
        // A skeleton list with key, source, modes and id goes into the manager's slot before the
        // request, which itself carries only the resource array ids and the file name;
        // SAVE_AFTER_EXPANDING asks the manager to save the result.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.key = "Audio159603/playlist_629708_617121_159603";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
        Audio159603_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.gardelio.kendang.dangdutkoplo.PlaylistManager.extra.FILES_RES_ID", R.array.Audio159603_track_files);
        intent.putExtra("com.gardelio.kendang.dangdutkoplo.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio159603_track_titles);
        intent.putExtra("com.gardelio.kendang.dangdutkoplo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio159603_track_descriptions);
        intent.putExtra("com.gardelio.kendang.dangdutkoplo.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio159603_track_types);
        intent.putExtra("com.gardelio.kendang.dangdutkoplo.PlaylistManager.extra.FILENAME", "Audio159603_playlist.json");
        intent.putExtra("com.gardelio.kendang.dangdutkoplo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // The spinner runs until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast stops it, or
        // until onStop.
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Creates the adapter on first use or hands it the current list, scrolls to the row saved by
     * savePlaybackState, and then runs any waiting auto-play once the service is bound.
     */
    private void refreshPlaylistView() {
        //  the Playlist Manager may have modified the playlist
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio159603));
        }
        else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences storage = getPreferences(MODE_PRIVATE);
        if (storage != null) {
            int position = storage.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play starts only while the service is stopped, or paused on another
                // playlist. Otherwise the request is dropped.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!pendingAutoPlay) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            // The auto-play request is cleared whether or not playback started.
            pendingAutoPlay = false;
        }
    }

    /**
     * Selects the track in our list, hands the list to the service and sends a PLAY request with
     * the index. Nothing is sent when the adapter has no item at that index or the service is not
     * yet bound.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem track = (adapter != null) ? adapter.getItem(trackIndex) : null;

        if ((track != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.gardelio.kendang.dangdutkoplo.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing titleView makes the next refreshPlayerUi take the new track's title even
            // when statusText already holds a real title.
            titleView = null;
            // When unbound, the same play Intent is used to bind, and the UI refresh waits for
            // onServiceConnected.
            if (!serviceBound) {
                serviceBindPending = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlayerUi();
            }
        }
    }

    /**
     * Expands the refresh action view when the menu item exists; before the menu exists it only
     * records the request in refreshSpinning for onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshSpinning = false;
        }
        else
            refreshSpinning = true;
    }

    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning = false;
    }

    /**
     * Rebuilds the control bar from the service. While the service plays this list: enable
     * seeking, set the maximum and both times from duration and position, start the progress loop
     * while playing, and install a listener that seeks on user drags. Otherwise everything resets
     * to zero, the title to no_track, and the list is redrawn.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // Seek bar units are the service's position and duration values, so progress
                    // and TimeFormat share one scale; a position or duration of -1 shows "0:00".
                    seekBar.setMax(audioService.getDuration());
                    // The title is overwritten only when no view is cached, no status exists yet,
                    // or it shows the no_track placeholder, so a blanked or error title survives a
                    // refresh.
                    if ((titleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentTime = audioService.getCurrentPosition();
                    String message;
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        message = TimeFormat.format(currentTime);
                    }
                    else {
                        seekBar.setProgress(0);
                        message = "0:00";
                    }
                    setCurrentTime(message);
                    int maxTime = audioService.getDuration();
                    message = "0:00";
                    if (maxTime != -1) {
                        message = TimeFormat.format(maxTime);
                    }
                    setTotalTime(message);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the old one on each refresh. Only user drags seek, and
                // only while this list is playing, but the time label follows the drag either way.
                SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormat.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                };
                seekBar.setOnSeekBarChangeListener(listener);

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The view is looked up once and then reused; when it is not found, the call does nothing.
     */
    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTime(String maxTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(maxTime);
        }
    }

    /**
     * statusText is updated even when the view is not found, so the text still reaches the saved
     * state and the checks against no_track.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Stops the blink only when the time view exists and leaves it visible, so stopping mid-cycle
     * does not leave the time hidden.
     */
    private void stopBlinking() {
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Handles the control bar. Play hands our list to the service and plays its current index, or
     * 0 without a list; pause and stop are forwarded to the service. Prev and next go to the
     * service while it plays our list.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            boolean sendAnalytics = false;
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.gardelio.kendang.dangdutkoplo.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.gardelio.kendang.dangdutkoplo.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    sendAnalytics = true;
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    // Without the service on our list, prev and next only move our list's
                    // selection and redraw it; the next play request hands that selection to the
                    // service.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between its two modes with a toast; repeat cycles from OFF to
                // ONE_TRACK to ALL_TRACKS and back to OFF.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }

            if (sendAnalytics) {
                eventPrefix();
                getActivityTitleForAnalytics();
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onTrackClick(int trackIndex) {
        // Negative indexes are ignored; any other tap plays that track in the same way as the
        // context-menu play item.
        if (trackIndex < 0)
            return;

        playTrack(trackIndex);
        eventPrefix();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the per-track menu with the track index as every item id and the action as the group
     * id: 6 info (only when the item exists), 1 ringtone (only with a phone radio), 2
     * notification, 3 alarm, 4 share, each behind its flag. onContextItemSelected reads the same
     * pairs.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist == null)
            return;
        if (!(playlist.isValidIndex(trackIndex))) {
            return;
        }
        AudioItem item = playlist.getItem(trackIndex);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
        }
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (ringtoneEnabled) {
            if (hasTelephony()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
        }

        if (notificationEnabled) {
            menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
        }
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A null TelephonyManager counts as a phone being present; only PHONE_TYPE_NONE means
        // there is none.
        boolean hasTelephony = (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return(hasTelephony);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return(getString(R.string.Audio159603_activity_title));
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return("Audio");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return(getResources().getStringArray(R.array.activity_000_classes));
    }
}
