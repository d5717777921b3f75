/*
 * Runs a list-and-player screen for one audio playlist: tracks appear in a RecyclerView through
 * TrackListAdapter, and a control bar (play, pause, previous, next, shuffle, repeat, seek bar,
 * times and title) mirrors a bound AudioService. Commands go to the service as startService
 * intents carrying its action names, and its state comes back as local broadcasts that
 * AudioServiceReceiver turns into view updates. PlaylistManagerReceiver swaps in lists that the
 * playlist manager service loads or expands, and applyPlaylist keeps the service's current track
 * selected in them. onStart binds the service and registers the receivers; onStop saves, unbinds
 * and unregisters them; onServiceConnected hands the playlist over and runs any pending auto-play.
 * Context-menu items set sounds after permission checks, share, download, delete or reset tracks,
 * and fetch track info through a progress dialog (id 3) that gives way to an info dialog (id 2).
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
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
 * Acts as the click listener for its own control buttons and as both track listeners of
 * TrackListAdapter, so row taps arrive in onTrackClick and row long-presses build their menu in
 * onCreateTrackContextMenu.
 */
public class Audio374624 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.TrackMenuListener {

    private static boolean defaultFlag = true;

    /**
     * Shared by every instance of the screen; isParentReachable asks it whether the "material"
     * theme is available.
     */
    private static AndromoActivity.ThemeHelper helper = new AndromoActivity.ThemeHelper();

    /**
     * Last toolbar primary color passed to onToolbarSwatchReady, used as the background of the
     * music controls layout.
     */
    private int toolbarColor;
    /**
     * -1 until onCreate reads AppInfo.getAccentColor.
     */
    int accentColor = -1;

    /**
     * The ringtone request (1 ringtone, 2 notification, 3 alarm) and playlist position that wait
     * for a permission answer; -1 in both means nothing is pending. They carry the request across
     * the rationale dialog, the system write-settings screen (request code 50) and
     * onRequestPermissionsResult, and each of those paths resets both to -1 when it finishes or is
     * refused.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionExtra = -1;

    /**
     * Read again from PodcastPreferences in each onStart.
     */
    private PlaybackType streamType = PlaybackType.STREAM;
    /**
     * The list the screen shows. onServiceConnected may replace it with the very object the
     * service holds, after which field changes such as shuffleMode or repeatMode on it are seen by
     * the service's list as well.
     */
    private Playlist playlist;

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. Nearly every command
     * checks it for null and quietly does nothing without it, so taps before the connection
     * completes are ignored.
     */
    private AudioService audioService;
    private ServiceConnection serviceConnection;

    /**
     * When set, the download, delete, cancel and reset menu items call it directly; otherwise
     * download and delete fall back to startService intents aimed at AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private ServiceConnection cacheConnection;
    private AudioCacheApi audioState;
    private boolean cacheBound;

    /**
     * Each receiver field is non-null exactly while that receiver is registered with
     * broadcastManager: onStart creates and registers it, onStop unregisters it and sets the field
     * back to null.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private LocalBroadcastManager broadcastManager;

    /**
     * Cancelled and cleared in onStop so a background cache pass doesn't outlive the visible
     * screen.
     */
    private CacheSyncTask cacheTask;

    /**
     * One Toast created lazily by showToast and reused; each message is written into it with
     * setText before show.
     */
    private Toast toast = null;

    /**
     * Tint for active controls and tint for inactive indicators. Both start as the same
     * translucent white and are replaced by applyToolbarColor once the toolbar theme or swatch is
     * known.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;

    /**
     * serviceBound turns true in onServiceConnected; serviceBindRequested turns true whenever
     * bindService is called, so onStart doesn't bind a second time while a connection is pending.
     * onStop unbinds if either is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * Switches for the ringtone, notification, alarm and share context items and for the share
     * options item; each item is added or kept only when its switch is true.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    private boolean shareMenuEnabled = false;

    /**
     * Root of the track info dialog, inflated in onCreateDialog(2) and refilled from the trackInfo
     * fields in onPrepareDialog(2) each time the dialog is shown.
     */
    private View trackInfoView;
    /**
     * True while the track info dialog is open. It is saved across recreation, and when restored
     * true onCreate asks for the playlist with a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Track whose info is being fetched. It is saved as a parcelable so the request survives
     * recreation, and onPrepareDialog(3) reads it to start the lookup.
     */
    AudioItem pendingItem;
    /**
     * Running info task; cancelling the progress dialog or destroying the activity cancels it and
     * clears this field.
     */
    TrackInfoTask currentTask;
    /**
     * Error text last passed to a live-stream task's onError. isNewBadHtml compares a track uri
     * against it, and a live stream whose uri equals it gets its info shown without a metadata
     * lookup.
     */
    volatile String lastBadHtml;

    /**
     * True when Playlist.isExpandable says the resource lists need the playlist manager; it
     * decides between loading and building in onCreate, and gates the reload in onRestart and the
     * save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Requests a play of track 0 once a playlist and the service are both available; onCreate
     * resets it to false, and it is cleared as soon as the play is attempted.
     */
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainedInstance;

    /**
     * Set in onCreate. Several handlers call recyclerView.getAdapter() without a null check, so
     * they depend on onCreate having run before any broadcast, click or connection arrives.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh options item and its spinner state. refreshAnimating remembers a spinner request
     * made before the menu existed, and refreshAvailable decides whether the refresh item is kept
     * in the menu at all; both are saved with the instance state.
     */
    private MenuItem refreshItem;
    private boolean refreshAnimating;
    private boolean refreshAvailable;

    /**
     * Bound to the looper of the thread that creates the activity, the main thread, so runnables
     * posted by task listeners can safely touch dialogs and views.
     */
    private final Handler handler = new Handler();

    // Track info dialog params
    int trackInfoScrollY;
    /**
     * Values shown in the track info dialog. setTrackInfo fills them, onSaveInstanceState and
     * onCreate carry them across recreation, and onPrepareDialog(2) hides any section whose value
     * is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Listens to the service's state, position, now-playing, track and error broadcasts;
     * registered and removed like the other receivers.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Last text passed to setTrackTitle. It is saved and restored so the title survives
     * recreation, and several handlers compare it with R.string.no_track to tell whether a real
     * title is showing.
     */
    private String statusText;

    /**
     * Views found lazily with findViewById and cached. onStop drops titleView and seekBar so they
     * are looked up again, and refreshPlayerState always looks the seek bar up afresh.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView blinkView;
    private TextView totalTimeView;
    private TextView titleView;

    /**
     * Each run of the timer's runnable flips the current-time text between visible and invisible;
     * it is started for a paused service and stopStopBlinking-style calls stop it with the text
     * left visible.
     */
    private BlinkTimer blinkTimer;
    private boolean blinkState;

    /**
     * Posted on the seek bar with a one-second delay while the service plays, to advance the bar
     * and the current time.
     */
    private Runnable progressRunnable;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none; reset to -1
     * once a play has been attempted so a later reconnect doesn't replay it.
     */
    private int autoPlayTrack;
    /**
     * Display rotation read in onCreate, -1 until then.
     */
    private int rotation;

    /**
     * Builds the timer, the two service connections and the progress runnable at construction, so
     * they already exist when lifecycle callbacks and bindService use them. The anonymous classes
     * read the activity's fields when they run, not values captured here.
     */
    public Audio374624() {
        super();
        autoPlayTrack = -1;
        // Each run shows the time when blinkState is set and hides it otherwise, then flips the
        // flag, so successive runs alternate visible, invisible, visible. Nothing happens until
        // blinkView has been looked up.
        blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                if (blinkView != null) {
                    if (blinkState) {
                        blinkView.setVisibility(View.VISIBLE);
                    } else {
                        blinkView.setVisibility(View.INVISIBLE);
                    }
                    blinkState = !blinkState;
                }
            }
        });
        rotation = -1;
        // Binding callback for AudioService. The binder is this app's ServiceBinder, whose
        // reference field yields the service object itself, so later calls go straight to its
        // methods instead of through intents.
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder binder) {
                ServiceBinder serviceBinder = (ServiceBinder) binder;
                audioService = (AudioService) serviceBinder.reference.get();
                serviceBound = true;

                // Request the current playing track title and progress
                refreshPlayerState();

                // A paused service that holds this list restarts the blinking time display, which
                // a fresh view wouldn't otherwise show.
                if (audioService != null && isPlayingCurrentPlaylist()) {

                    // Service currently paused?
                    if (audioService.getState() == AudioService.PlayerState.Paused) {

                        // Start the blinking
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }

                // Reconciles the two lists. An empty or missing service list is replaced by the
                // local one; an equal one by isSamePlaylist is adopted so both sides share one
                // object and the adapter is pointed at it; a different non-empty list is left
                // playing untouched. In the first two cases resumePosition goes to 0 and
                // auto-resume is switched off.
                if (playlist != null && audioService != null) {

                    // Get the playlist bound to the Service
                    Playlist servicePlaylist = audioService.getPlaylist();

                    if (servicePlaylist == null || servicePlaylist.size() == 0) {

                        // Service playlist is empty - so hand it the current one
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                    } else {

                        // Are these the same list?
                        if (playlist.isSamePlaylist(servicePlaylist)) {

                            // Make sure we have the same playlist reference as the Service
                            playlist = servicePlaylist;
                            audioService.resumePosition = 0;
                            audioService.setAutoResume(false);

                            // Allow the adapter to refresh something that isn't the same object
                            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }

                    // Auto-play happens here only with a playlist and a service. A specific index
                    // wins over the pending first-track play, and both flags are cleared either
                    // way; e.g. AutoPlayTrack 4 plays track 4 and leaves autoPlayTrack at -1 and
                    // autoPlayPending false.
                    if (autoPlayTrack >= 0) {

                        // Auto-play the specified track
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {

                        // Auto-play the first track
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }

                // Update the shuffle and repeat indicators
                updateShuffleIndicator(getShuffleMode());
                updateRepeatIndicator(getRepeatMode());
            }

            // Only the flag drops. audioService stays set until onDestroy and serviceBindRequested
            // stays true, so onStart won't bind again until onStop has unbound and cleared both
            // flags.
            @Override
            public void onServiceDisconnected(ComponentName className) {
                serviceBound = false;
            }
        };
        // Binding callback for AudioCacheService. It first switches the service to audio_cache.dat
        // and then merges this screen's own cache file into it, so the merge writes into the file
        // just selected.
        cacheConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder binder) {
                ServiceBinder serviceBinder = (ServiceBinder) binder;
                audioCacheService = (AudioCacheService) serviceBinder.reference.get();
                cacheBound = true;

                // Use the primary file
                audioCacheService.changeCurrentFile("audio_cache.dat");

                // Merge the non-primary file into the primary
                audioCacheService.mergeAndDeleteCache("Audio374624_cache.dat");
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                cacheBound = false;
                // Also drops the cache state object along with the bound flag.
                audioState = null;
            }
        };
        // Writes the service position to the seek bar and current-time text, then reposts itself
        // one second later only while isPlaying is true, so pausing or stopping ends the loop on
        // the next run. A position of -1 is still passed to setProgress while the text shows 0:00.
        progressRunnable = new Runnable() {
            @Override
            public void run() { // runs in UI thread
                // Restart the progress update in a second if the service is playing
                if (audioService != null) {
                    // Update the seek bar progress
                    if (seekBar != null) {
                        int progress = audioService.getCurrentPosition();
                        if (progress != -1) {
                            seekBar.setProgress(progress);
                            setCurrentTimeText(TimeFormat.format(progress));
                        } else {
                            seekBar.setProgress(progress);
                            setCurrentTimeText("0:00");
                        }

                        // Playing now?
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressRunnable, 1000L);
                        }
                    }
                }
            }
        };
    }

    /**
     * Builds the title with its artist, album and year. For example, "Song" with artist "A", no
     * album and year "1999" gives "Song (A, 1999)". With none of the three it stays "Song". The
     * URI follows after a space when hasShareableUrl(), and without a title the URI is used alone.
     * The result is wrapped in R.string.listening_to, even for a null item.
     */
    private String buildTrackText(AudioItem audioItem) {
        // Report the currently selected track
        String trackText = "";

        // A null item skips all of this and gives the listening_to wrapper around an empty string.
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                boolean hasInfo = hasArtist || hasAlbum || hasYear;
                // Artist, album and year share one pair of parentheses, separated by ", ", in that
                // order. For example title "Song" with album "B", year "2001" and no artist
                // becomes "Song (B, 2001)"; with only an artist "A" it becomes "Song (A)".
                if (hasInfo) {

                    // Start with title followed by Artist > Album > Year
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", ";
                            title += album;
                        }
                        if (hasYear) {
                            title += ", ";
                            title += year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", ";
                            title += year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                trackText = title;
                // The uri is appended after a space, e.g. "Song (A)" with a shareable uri u
                // becomes "Song (A) u". trackText is never empty at this point because the title
                // was checked non-empty.
                if (audioItem.hasShareableUrl()) {
                    if (trackText.length() > 0) {
                        trackText += " ";
                    }
                    trackText += audioItem.uri;
                }
            } else {
                // Without a title the uri alone is used; with neither a title nor a uri trackText
                // stays "" and only the wrapper text remains.
                String trackUri = audioItem.uri;
                if (trackUri != null && trackUri.length() > 0) {
                    trackText = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, trackText);
    }

    /**
     * type is the menu request (1 ringtone, 2 notification, 3 alarm) and doubles as the permission
     * request code so onRequestPermissionsResult can tell the three apart. With
     * WRITE_EXTERNAL_STORAGE already granted it starts the ringtone service at once and clears the
     * pending fields; otherwise it asks, after a rationale dialog when Android suggests one, and
     * keeps the fields until the answer arrives.
     */
    private void requestRingtonePermission(final int type, final int position) {
        pendingPermissionRequest = type;
        pendingPermissionExtra = position;

        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (showRationale) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The rationale path reads the request code from
                                // pendingPermissionRequest, which still holds type because it was
                                // stored before the dialog opened.
                                ActivityCompat.requestPermissions(Audio374624.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingPermissionExtra = -1;
                                break;

                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionExtra = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionRequest = -1;
                        pendingPermissionExtra = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Granted
            switch (type) {
                // Request types map to the ringtone kinds SetRingtoneService receives: 1 gives 1,
                // 2 gives 2 and 3 gives 4, the same kinds getTypeLabel names. An unknown type
                // starts nothing but still clears the pending fields.
                case 1:
                    startSetRingtone(position, 1);
                    break;
                case 2:
                    startSetRingtone(position, 2);
                    break;
                case 3:
                    startSetRingtone(position, 4);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionExtra = -1;
        }
    }

    /**
     * Asks the playlist manager service to load this screen's saved JSON playlist, passing
     * maxAgeMillisecs through unchanged. The result returns as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, handled by PlaylistManagerReceiver, which either swaps the
     * list in or starts an expansion.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent i = new Intent("com.gardelio.kendang.dangdutkoplo.Audio374624.PlaylistManager.action.LOAD", null, this, Audio374624_PlaylistManager.class);
        i.putExtra("com.gardelio.kendang.dangdutkoplo.PlaylistManager.extra.FILENAME", "Audio374624_playlist.json");
        i.putExtra("com.gardelio.kendang.dangdutkoplo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(i);
    }

    /**
     * Update the track info fields for the current track
     */
    private void setTrackInfo(AudioItem audioItem, LoadResult metadata) {

        // Expecting metadata not null and not empty
        if (metadata == null || metadata == LoadResult.empty()) {

            // Set the local members with placeholders
            trackInfoTitle = audioItem.title;
            // The empty case is detected by reference against LoadResult.empty(), the value
            // onPrepareDialog passes when a live stream is shown without a lookup; then only the
            // item's title and description fill the dialog and the other sections hide.
            trackInfoAlbum = "";
            trackInfoArtist = "";
            trackInfoYear = "";
            trackInfoDescription = audioItem.description;
            trackInfoShoutcast = "";
        } else {
            // Got some remote track metadata
            String lb = System.getProperty("line.separator");

            // Title + Stream Title?
            String trackInfoTitle = audioItem.title;
            // Locals shadow the fields and are copied over at the end. A non-empty stream title
            // goes two line breaks below the item title; with "\n" as separator, "Radio" and "Now"
            // become "Radio\n\nNow".
            String streamTitle = metadata.getStreamTitle();
            if (streamTitle.length() > 0) {
                trackInfoTitle += lb;
                trackInfoTitle += lb;
                trackInfoTitle += streamTitle;
            }

            // Online or offline
            String onlineOffline;
            // A status of 0 reads as offline and any other value as online.
            if (metadata.status != 0) {
                onlineOffline = getString(R.string.metadata_status_online);
            } else {
                onlineOffline = getString(R.string.metadata_status_offline);
            }

            // Shoutcast info
            String shoutcast = onlineOffline + lb;
            // The shoutcast block has five lines: status, current with unique listeners, peak,
            // maximum and bitrate, each followed by the system line separator except the last.
            shoutcast += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lb;
            shoutcast += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lb;
            shoutcast += getString(R.string.metadata_max_listeners, metadata.maxListeners) + lb;
            shoutcast += getString(R.string.metadata_bitrate, metadata.bitrate);
            // Artist, album and year stay empty for remote metadata, so those dialog sections hide
            // and only title, shoutcast and description show.
            String trackInfoArtist = "";
            String trackInfoAlbum = "";
            String trackInfoYear = "";
            String trackInfoDescription = audioItem.description;

            // Set the local members with these values
            this.trackInfoTitle = trackInfoTitle;
            this.trackInfoAlbum = trackInfoAlbum;
            this.trackInfoArtist = trackInfoArtist;
            this.trackInfoYear = trackInfoYear;
            this.trackInfoShoutcast = shoutcast;
            this.trackInfoDescription = trackInfoDescription;
        }
    }

    /**
     * Clears the fetch state without touching any dialog.
     */
    void dismissTrackInfoLoading() {
        currentTask = null;
        pendingItem = null;
    }

    /**
     * Resets the remembered scroll so the next info dialog opens at the top.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Task listeners call this with fetched metadata. It clears the fetch state at once, then on
     * the handler's thread removes the progress dialog (3), fills the fields and shows the info
     * dialog (2). setTrackInfo runs before showDialog because onPrepareDialog(2) reads the fields
     * while the dialog is being shown.
     */
    void showTrackInfo(final AudioItem audioItem, final LoadResult metadata) {
        currentTask = null;
        pendingItem = null;

        // Show a dialog in the UI thread
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Dismiss the progress dialog
                    Audio374624.this.removeDialog(3);

                    // Update the track info dialog values
                    Audio374624.this.setTrackInfo(audioItem, metadata);

                    // Set the scroll position
                    Audio374624.this.trackInfoScrollY = 0;
                    Audio374624.this.showingTrackInfo = true;

                    // Show the track info dialog
                    Audio374624.this.showDialog(2);

                    Audio374624.this.isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it primaryColor; SEQUENTIAL and any other mode
     * reset the shuffle icon and tint it secondaryColor, so an inactive mode looks dimmer.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the local list, the service's list, the indicator and the PLAYLIST_MODE
     * preference, in that order. Turning shuffle on shuffles both lists, but the service list is
     * skipped when matches reports it is the local one, so a list the two sides share isn't
     * shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {

        // Update the display
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // And for the service
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean sameInstance = false;
                if (playlist != null) {
                    sameInstance = servicePlaylist.matches(playlist);
                }
                if (!sameInstance) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        // Update preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                // The enum name is what getShuffleMode later passes to valueOf, and commit writes
                // synchronously so the next read sees it.
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                ed.commit();
            }
        }

        // The options-menu choices pass null, so only taps on the indicator show a toast.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF shows the plain repeat icon in secondaryColor, ONE_TRACK the repeat-one icon in
     * primaryColor, ALL_TRACKS the plain icon in primaryColor; any other value falls back to the
     * OFF look.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColorAttribute(this, R.attr.colorPrimary));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sends the mode to the service through setRepeatMode and writes it to the local list's field,
     * then updates the indicator and the REPEAT_MODE preference. Menu choices pass null so no
     * toast appears.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {

        // Update the service and the display
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        // Update preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart through its which argument;
     * dismissal by back or an outside touch goes to cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Pause shows and play hides only when show is true and the service holds this list; in every
     * other case play shows and pause hides. Both buttons are found and cached here if onCreate
     * didn't find them.
     */
    private void updatePlayPauseButtons(boolean show) {
        boolean status = show && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (status) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (status) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Asks the cache service for the local path of url and checks that file exists; it returns
     * false without a cache service or with a null or empty url.
     */
    private boolean isLocalFileExisting(String url) {
        boolean existing = false;
        if (audioCacheService != null && url != null && url.length() > 0) {
            String path = audioCacheService.getLocalPath(url);
            File file = new File(path);
            existing = file.exists();
        }
        return existing;
    }

    /**
     * Returns false for null or for a value equal to lastBadHtml and true for anything else.
     * onPrepareDialog(3) calls it with a live stream's uri to decide whether to run a metadata
     * lookup.
     */
    private boolean isNewBadHtml(String html) {
        if (html == null) {
            return false;
        }
        if (html.equals(lastBadHtml)) {
            return false;
        }
        return true;
    }

    /**
     * Stores the request and offers the system screen that grants WRITE_SETTINGS to this package,
     * started with request code 50. onActivityResult(50) checks canWriteSettings again and, if
     * granted, reruns requestRingtonePermission with the stored type and position; cancel or back
     * clears them.
     */
    private void requestWriteSettingsPermission(final int type, final int position) {
        pendingPermissionRequest = type;
        pendingPermissionExtra = position;

        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        Uri uri = Uri.parse("package:com.gardelio.kendang.dangdutkoplo");
                        i.setData(uri);
                        startActivityForResult(i, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingPermissionExtra = -1;
                        break;
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionExtra = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingPermissionRequest = -1;
                pendingPermissionExtra = -1;
            }
        });
    }

    /**
     * Hands a newly loaded list to the service while keeping the service's current track selected
     * in it. If the service's list differs from the activity's playlist field and isn't equal to
     * the new list either, it returns without touching the service. The receivers set the field to
     * the new list before calling, so the field and the argument are the same object in those
     * calls.
     */
    private void applyPlaylist(Playlist playlist) {

        // Update the playlist on the service
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.clearCache();
                if (!servicePlaylist.matches(this.playlist)) {

                    // Different playlists
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }

                    // Check if the current track is the same track
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The index is kept when the service list's item there is the track the
                    // service reports as current. Otherwise the service's item is looked up in the
                    // new list, first by item and then by uri; e.g. a track that moved from index
                    // 3 to 5 is found at 5.
                    boolean preserve = currentIndex != -1 && AudioItem.isSameTrack(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem());
                    if (!preserve) {
                        currentIndex = -1;
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            currentIndex = playlist.indexOf(audioItem);
                            if (currentIndex == -1) {
                                currentIndex = playlist.indexOfUri(audioItem.uri);
                            }
                        }
                    }

                    // Select the service's current track in the new playlist
                    if (playlist.isValidIndex(currentIndex)) {
                        // An index still -1, or out of range for the new list, leaves the new
                        // list's selection as it was.
                        playlist.setCurrentIndex(currentIndex);
                    }
                }
                // The service's player state is copied onto the list so savePlaylistState stores
                // it.
                playlist.playerState = audioService.getState();

            }
            // Reached also when the service had no list at all, in which case the new list is
            // simply set.
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Null or empty messages show nothing; otherwise the shared toast gets the new text.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * -1 means no toolbar text color was given: primaryColor then comes from the toolbar theme
     * attribute, or keeps its current value when that theme doesn't resolve. secondaryColor is
     * derived from the theme and primaryColor, or equals primaryColor without a theme. Transport
     * buttons, title and both times get primaryColor; shuffle and repeat get secondaryColor, which
     * the indicator methods later override per mode.
     */
    private void applyToolbarColor(int toolbarTextColor) {
        if (toolbarTextColor == -1) {
            int themeRes = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.themeFromResource(this, themeRes));
            }
        } else {
            primaryColor = toolbarTextColor;
        }
        secondaryColor = primaryColor;

        int themeRes = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.themeFromResource(this, themeRes), primaryColor);
        }

        // Set primary color elements
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }
        TextView blinkView = (TextView) findViewById(R.id.time_current);
        if (blinkView != null) {
            blinkView.setTextColor(primaryColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Set secondary color elements
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(primaryColor);
        }
    }

    /**
     * type is the ringtone kind (1, 2 or 4). Checks run in order: external storage mounted, a
     * playlist, a valid position, not a live stream, and a phone for kind 1; each failure shows a
     * long toast and sends nothing. On success SetRingtoneService receives the item, the
     * playlist's folder and the kind.
     */
    private void startSetRingtone(int position, int type) {

        String state = Environment.getExternalStorageState();
        boolean hasFiles = Environment.MEDIA_MOUNTED.equals(state);

        if (hasFiles) {

            if (playlist != null) {
                AudioItem audioItem = null;

                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }

                if (audioItem != null) {

                    if (audioItem.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Devices reporting no phone can't take a ringtone, but notification and alarm
                    // sounds still pass this check.
                    if (!hasPhoneService() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent i = new Intent(this, SetRingtoneService.class);
                    i.putExtra("com.gardelio.kendang.dangdutkoplo.SetRingtoneService.AUDIO_ITEM", audioItem);
                    i.putExtra("com.gardelio.kendang.dangdutkoplo.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    i.putExtra("com.gardelio.kendang.dangdutkoplo.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(i);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String totalText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalText);
        }
    }

    /**
     * position is both the playlist index and the adapter position. The adapter lookup needs
     * recyclerView, which onCreate sets. Nothing is sent while the service isn't connected, but
     * the local index still moves.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // The adapter is asked for the item at the same position that was just made current in the
        // playlist.
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(position) : null;

        if (audioItem != null && audioService != null) {
            // The local list replaces the service's before the play intent, so the TRACK_INDEX
            // extra refers to this list, and auto-resume is switched off for a fresh start.
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.gardelio.kendang.dangdutkoplo.extra.TRACK_INDEX", position);
            startService(playIntent);
            // Dropping titleView makes the next setTrackTitle look the view up again.
            titleView = null;

            // When the connection flag is down, binding with the play intent lets
            // onServiceConnected refresh the controls; when it is up the controls refresh right
            // away and broadcasts keep them current.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {

                // Get the current playing track title and progress
                refreshPlayerState();
            }
        }
    }

    /**
     * The current-time view is the same view the blink timer toggles, so it is cached in
     * blinkView.
     */
    private void setCurrentTimeText(String timeText) {
        if (blinkView == null) {
            blinkView = (TextView) findViewById(R.id.time_current);
        }
        if (blinkView != null) {
            blinkView.setText(timeText);
        }
    }

    /**
     * Negative positions such as -1 from a row with no adapter position are ignored; any other
     * position starts that track.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Returns "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Each item's group id names the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track
     * info) and its item id carries the playlist position, which onContextItemSelected decodes.
     * Nothing is added without a playlist or for an invalid position, and the ringtone item also
     * needs a phone.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {

        if (playlist != null) {

            if (playlist.isValidIndex(position)) {
                AudioItem audioItem = playlist.getItem(position);

                // Add the title
                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // Now the options
                if (ringtoneEnabled && hasPhoneService()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio374624_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return helper.isThemeAvailable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches control-bar taps by view id; a null view is ignored.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {

            int id = v.getId();

            // Play always hands the service the local list and its current index, or 0 without a
            // list, with player type 0, even if the service was on another list.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int audioIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.gardelio.kendang.dangdutkoplo.extra.TRACK_INDEX", audioIndex);
                    playIntent.putExtra("com.gardelio.kendang.dangdutkoplo.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service only while it holds this list; otherwise
                // they only move the local selection and redraw the rows so the highlighted track
                // changes without playing anything.
                boolean playing = isPlayingCurrentPlaylist();
                if (playing) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                boolean playing = isPlayingCurrentPlaylist();
                if (playing) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Tapping shuffle toggles SEQUENTIAL and SHUFFLE; tapping repeat cycles OFF,
                // ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own toast.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {

                    // Enable shuffle
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {

                    // Disable shuffle
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {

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
                }
            }
        }
    }

    /**
     * Decodes the group id as the action and the item id as the playlist position. Each handled
     * group returns true, also when its preconditions fail and it breaks out of the switch;
     * unknown groups and an item id of -1 go to the superclass. Groups 11 to 19 aren't added by
     * onCreateTrackContextMenu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {

        // Get the playlist index
        int position = menuItem.getItemId();

        // Must have a selected row
        if (position != -1) {

            // Get the ID of the selected option
            int groupId = menuItem.getGroupId();

            switch (groupId) {
                case 1: // Ringtone

                    // Setting any sound first needs WRITE_SETTINGS on API 23 and later, then
                    // external storage; the request type and position travel through both steps in
                    // the pending fields.
                    if (ringtoneEnabled) {
                        // WRITE_SETTINGS permission where required
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;

                case 2: // Notification

                    if (notificationEnabled) {
                        // WRITE_SETTINGS permission where required
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;

                case 3: // Alarm

                    if (alarmEnabled) {
                        // WRITE_SETTINGS permission where required
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;

                case 4: // Share
                    if (shareEnabled) {
                        Intent sendIntent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {

                                // Report the currently selected track
                                String trackText = buildTrackText(audioItem);

                                // The share text is the listening_to line built from title,
                                // details and any shareable uri; when that comes out empty the app
                                // name is wrapped in the same string instead.
                                if (trackText.length() == 0) {
                                    String productName = AppInfo.getAppName(this, accentColor);
                                    trackText = getString(R.string.listening_to, productName);
                                }

                                sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, trackText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;

                case 6: // Track info
                    if (playlist != null) {
                        AudioItem trackInfoAudioItem = playlist.getItem(position);
                        if (trackInfoAudioItem != null) {
                            trackInfoAudioItem.trackType.isLiveStream();

                            // Note any existing task is not cancelled
                            pendingItem = trackInfoAudioItem;
                            // showDialog(3) leads to onPrepareDialog(3), which reads pendingItem
                            // and starts the matching info task.
                            showDialog(3);
                        }
                    }
                    break;

                case 11: // Download and Play
                    if (playlist != null) {
                        AudioItem pendingAudioItem = playlist.getItem(position);
                        // Only downloadable items that aren't live streams are cached; anything
                        // else falls through to return true with nothing done.
                        boolean canCache = pendingAudioItem != null && pendingAudioItem.isDownloadable() && !pendingAudioItem.trackType.isLiveStream();

                        if (canCache) {

                            // Create autoplay intent to play the downloaded track
                            int requestCode = RequestCodes.next();
                            Playlist playback = playlist;
                            String title = pendingAudioItem.title;
                            // The queued download carries a PendingIntent that starts
                            // AudioService's PLAY action for this track, with this playlist's id,
                            // manager prefix, title and a reload intent.
                            Intent autoPlayIntent = new Intent("com.gardelio.kendang.dangdutkoplo.audio.action.PLAY", null, this, AudioService.class);
                            autoPlayIntent.putExtra("com.gardelio.kendang.dangdutkoplo.extra.TRACK_INDEX", position);
                            autoPlayIntent.putExtra("com.gardelio.kendang.dangdutkoplo.extra.PLAYER_TYPE", 0);
                            if (playback != null) {
                                autoPlayIntent.putExtra("com.gardelio.kendang.dangdutkoplo.extra.PLAYLIST_ID", playback.id);
                            }
                            autoPlayIntent.putExtra("com.gardelio.kendang.dangdutkoplo.extra.PLAYLIST_MANAGER_PREFIX", Audio374624_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                autoPlayIntent.putExtra("com.gardelio.kendang.dangdutkoplo.extra.TITLE", title);
                            }

                            // The intent used to (re)load the playlist in the PlaylistManager
                            Intent loadIntent = Audio374624_PlaylistManager.createLoadIntent(this, "Audio374624_playlist.json");

                            // Caller intent used by the AudioService to reload the playlist
                            PendingIntent loadCallerIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);

                            // Add the caller intent used to reload the playlist
                            autoPlayIntent.putExtra("com.gardelio.kendang.dangdutkoplo.extra.PLAYLIST_LOAD_INTENT", loadCallerIntent);
                            PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
                            if (autoPlayPendingIntent != null) {

                                // Queue the download
                                if (audioCacheService != null) {
                                    // Queue the download directly
                                    audioCacheService.enqueueDownload(pendingAudioItem.uri, false, true, autoPlayPendingIntent);
                                } else {

                                    // Start the cache service
                                    Intent cacheIntent = new Intent("com.gardelio.kendang.dangdutkoplo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.gardelio.kendang.dangdutkoplo.extra.FROM_URI", pendingAudioItem.uri);
                                    cacheIntent.putExtra("com.gardelio.kendang.dangdutkoplo.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.gardelio.kendang.dangdutkoplo.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);

                                    // Send the intent
                                    startService(cacheIntent);
                                }

                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {

                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                    }
                    break;

                case 12: // Download
                    if (playlist != null) {
                        AudioItem downloadAudioItem = playlist.getItem(position);
                        boolean canCache = downloadAudioItem != null && downloadAudioItem.isDownloadable() && !downloadAudioItem.trackType.isLiveStream();
                        if (canCache) {
                            // A plain download calls the bound service directly, or sends a
                            // DOWNLOAD intent with AUTOPLAY false when none is bound.
                            if (audioCacheService != null) {
                                // Download directly
                                audioCacheService.downloadAudio(downloadAudioItem.uri);
                                return true;
                            } else {
                                // Start the cache service
                                Intent downloadIntent = new Intent("com.gardelio.kendang.dangdutkoplo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.gardelio.kendang.dangdutkoplo.extra.FROM_URI", downloadAudioItem.uri);
                                downloadIntent.putExtra("com.gardelio.kendang.dangdutkoplo.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                                return true;
                            }
                        }
                    }
                    break;
                case 13: // Cancel
                    // Cancelling needs the bound cache service; there is no intent fallback, so
                    // without it the item just returns true.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem cancelAudioItem = playlist.getItem(position);
                        if (cancelAudioItem != null) {
                            audioCacheService.cancelDownload(cancelAudioItem.uri);
                            return true;
                        }
                    }
                    break;
                case 14:
                // Groups 14 and 15 both start the row's track, with the same effect as tapping the
                // row.
                case 15: // Play the selected track
                    playTrack(position);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();

                    return true;
                case 16: // Pause
                    if (audioService != null && playlist != null) {
                        boolean playlistContainsAudio = playlist.isSamePlaylist(audioService.getPlaylist());
                        // Pause and stop need the service to hold this playlist with position as
                        // its current track. Otherwise the item falls through to return true.
                        boolean playlistContainsIndex = playlistContainsAudio && playlist.isCurrentIndex(position);
                        if (playlistContainsAudio && playlistContainsIndex) {
                            audioService.resumePosition = 0;
                            audioService.setAutoResume(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                            return true;
                        }
                    }
                    break;
                case 17: // Stop
                    if (audioService != null && playlist != null) {
                        boolean playlistContainsAudio = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean playlistContainsIndex = playlistContainsAudio && playlist.isCurrentIndex(position);
                        if (playlistContainsAudio && playlistContainsIndex) {
                            audioService.resumePosition = 0;
                            audioService.setAutoResume(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                            return true;
                        }
                    }
                    break;
                // Reset rewinds playback to 0 when the service holds this list with this row
                // current, and with a cache service also clears the stored progress for the row's
                // uri; for other rows only the stored progress is cleared. The list redraws only
                // when one of these happened.
                case 18: // Reset
                    if (audioService != null && playlist != null) {
                        boolean playlistContainsAudio = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean playlistContainsIndex = playlistContainsAudio && playlist.isCurrentIndex(position);

                        boolean reset = false;

                        if (playlistContainsAudio && playlistContainsIndex) {
                            audioService.resumePosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }

                            reset = true;
                        } else if (audioCacheService != null) {

                            // Make sure the progress persistence is reset
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            reset = true;
                        }

                        // Re-draw if reset happened
                        if (reset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                            return true;
                        }
                    }
                    break;
                // Delete passes the row's uri to deleteAudio on the bound cache service, or sends
                // a DELETE intent when none is bound; playback isn't touched.
                case 19: // Delete
                    if (playlist != null) {
                        AudioItem deleteAudioItem = playlist.getItem(position);
                        if (deleteAudioItem != null) {
                            if (audioCacheService != null) {
                                // Delete directly
                                audioCacheService.deleteAudio(deleteAudioItem.uri);
                                return true;
                            } else {
                                // Start the cache service
                                Intent deleteIntent = new Intent("com.gardelio.kendang.dangdutkoplo.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.gardelio.kendang.dangdutkoplo.extra.FROM_URI", deleteAudioItem.uri);
                                startService(deleteIntent);
                                return true;
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Sets up the views, restores saved state, then chooses how the playlist arrives: built right
     * away from resource arrays, requested from the playlist manager, or left to a load already
     * running. Applying the list to the player is left to the service connection and the manager
     * broadcasts.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Activity setup
        setToolbarTitle(R.string.Audio374624_activity_title);
        // The controls stub is inflated from music_controls; with NO_ID the inflated root keeps
        // the id from its own layout, which onToolbarSwatchReady looks up later.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells RecyclerView that adapter changes don't alter its own size, so it can skip a
        // layout pass.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Get the accent color
        if (accentColor == -1) {
            // -1 marks the color as not read yet.
            accentColor = AppInfo.getAccentColor(this);
        }

        // Records whether an info fetch was pending before recreation, which makes the playlist
        // load use a max age of 0.
        boolean hasTrackInfo = false;

        // Restore the saved state
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Keys must match those written in onSaveInstanceState exactly, including
            // "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                hasTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // A restored title is shown at once, before the service reconnects.
                setTrackTitle(statusText);
            }
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check the intent for additional information
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack names a track to start once the service connects, -1 meaning none; the
            // fromNotification extra is read but nothing depends on it.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Set the auto play flag
        autoPlayPending = false;

        // Three cases. No load running and a manager-backed list: request a load, with max age 0
        // when info was showing or pending and one day otherwise. No load running and a static
        // list: build it now from the four string arrays and attach it. A load already running:
        // restore the refresh flags on a fresh start and show the spinner while the manager
        // expands.
        if (!Audio374624_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio374624_track_types, R.array.Audio374624_track_files);
            if (playlistExpandable) {

                // Try to load
                refreshAvailable = true;
                loadPlaylist(showingTrackInfo || hasTrackInfo ? 0 : 86400000 /* 1 day */);
            } else {
                // The expander builds from files, titles, descriptions and track types under a
                // fixed key, with modes taken from preferences and the class name as the playlist
                // id.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = "Audio374624/playlist_629708_617121_374624";
                Playlist.PlaylistExpander expander = builder.withResources(this, R.array.Audio374624_track_files, R.array.Audio374624_track_titles, R.array.Audio374624_track_descriptions, R.array.Audio374624_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.playlistId = this.getClass().getName();
                this.playlist = expander.build();

                refreshList();
            }
        } else {
            // After recreation the restored flags are kept; only a fresh start recomputes them
            // from the resources.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio374624_track_types, R.array.Audio374624_track_files);
                refreshAvailable = playlistExpandable;
            }
            if (Audio374624_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Allow the user to change the volume with the physical buttons to alter the stream volume instead of the ringer
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Initialise
        applyToolbarColor(-1);
    }

    /**
     * Dialog 2 is the track info view, inflated once per instance and refilled in onPrepareDialog.
     * Dialog 3 is an indeterminate progress dialog whose cancel also cancels the running task.
     * These are managed dialogs, so removeDialog(3) dismisses dialog 3 and discards the instance.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        switch (id) {
            case 2: // Track info
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // Closing by OK or cancel clears showingTrackInfo so the dialog
                                // isn't reopened after recreation.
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
            case 3: // Progress
                ProgressDialog gettingDialog = new ProgressDialog(this);
                gettingDialog.setMessage(getString(R.string.getting_track_info));
                gettingDialog.setIndeterminate(true);
                gettingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel only acts while a task runs; with none the dialog just closes.
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;

                            // Dismiss the dialog
                            removeDialog(3);
                        }
                    }
                });
                return gettingDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Removes share unless shareMenuEnabled and refresh unless refreshAvailable. When refresh
     * stays, its item is kept so a spinner requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {

            // Show the share menu as an item
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                // Use the default icon
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {

            // Remove the share option
            menu.removeItem(R.id.share);
        }

        if (refreshAvailable) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any info task and drops the service reference; unbinding happens earlier, in onStop.
     */
    @Override
    protected void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Items flagged handled return true at once; the rest go to the superclass. The shuffle
     * choices leave handled false, so they reach the superclass after the mode is set, and the
     * repeat choices count as handled only with a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        boolean handled = false;

        int id = item.getItemId();
        // Only shows the no-current-track toast.
        if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        } else if (id == R.id.refresh) {

            // Expand playlist and re-save
            savePlaylistState();

            // Refresh saves the scroll and player state, then rebuilds the list through the
            // manager, which saves it after expanding.
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;
        } else if (id == R.id.shuffle_mode_off) {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(shuffleMode, null);
        } else if (id == R.id.shuffle_mode_on) {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(shuffleMode, null);
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
        } else if (id == R.id.share) {

            String trackText = "";

            // Currently playing?
            if (audioService != null && audioService.hasTrack()) {

                // With a service track the text is listening_to around the now-playing text,
                // unless that is the no_track placeholder, followed by any shareable uri; without
                // one the playlist's selected item goes through buildTrackText.
                String trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                    trackText = getString(R.string.listening_to, trackTitle);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.hasShareableUrl()) {
                    if (trackText.length() > 0) {
                        trackText += " ";
                    }
                    trackText += audioItem.uri;
                }
            } else {

                if (playlist != null) {
                    int currentTrack = playlist.getCurrentIndex();
                    if (currentTrack != -1) {

                        // Report the currently selected track
                        trackText = buildTrackText(playlist.getCurrentItem());
                    }
                }
            }

            // Falls back to the app name when nothing else produced any text.
            if (trackText.length() == 0) {
                String productName = AppInfo.getAppName(this, accentColor);
                trackText = getString(R.string.listening_to, productName);
            }

            // Send the intent
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, trackText);
            startActivity(sendIntent);

            handled = true;
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            handled = true;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
            if (!handled) {
                return false;
            }
        }
        return true;
    }

    /**
     * Saves the scroll position and player state each time the screen goes to the background.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Save the current index and position
        savePlaylistState();

        retainedInstance = false;
    }

    /**
     * Runs before each showDialog. For 2 it fills the info view from the trackInfo fields; for 3
     * it starts the lookup for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Refresh the controls each time they're shown
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {

                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // A null or empty title shows track_has_no_title in its place.
                    String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                    titleView.setText(title);
                }

                View artistHeaderView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section is a heading, a divider line and a text; all three show for a
                // non-empty value and are set to GONE otherwise. Album, year, shoutcast and
                // description follow the same pattern.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeaderView != null) {
                        artistHeaderView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeaderView != null) {
                        artistHeaderView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                View albumHeaderView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeaderView != null) {
                        albumHeaderView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeaderView != null) {
                        albumHeaderView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                View yearHeaderView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeaderView != null) {
                        yearHeaderView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeaderView != null) {
                        yearHeaderView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeaderView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeaderView != null) {
                        shoutcastHeaderView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeaderView != null) {
                        shoutcastHeaderView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeaderView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeaderView != null) {
                        descriptionHeaderView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        // Restores the remembered scroll offset, posted so it runs after the new
                        // text is laid out; this only happens when a description is shown.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeaderView != null) {
                        descriptionHeaderView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Chooses the lookup: a live stream uses StreamInfoTask unless its uri equals the last
            // error text, in which case the info shows without metadata; a bundled asset uses
            // AssetInfoTask on a file descriptor; any other track uses RemoteInfoTask on its uri.
            final AudioItem audioItem = pendingItem;
            if (audioItem != null) {
                if (audioItem.trackType.isLiveStream()) {

                    if (isNewBadHtml(audioItem.uri)) {

                        pendingItem = audioItem;
                        OnTaskListener externalTaskListener = new OnTaskListener() {
                            @Override
                            public void onError(final String html) {
                                currentTask = null;
                                pendingItem = null;
                                // Storing the error text means a later live stream whose uri
                                // equals it skips the lookup.
                                lastBadHtml = html;

                                // This is in the UI thread so no need to check
                                Toast.makeText(Audio374624.this, html, Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onMetadata(final LoadResult trackMetadata) {
                                // showTrackInfo posts its own UI work to the handler, so the
                                // thread this callback runs on doesn't matter.
                                showTrackInfo(audioItem, trackMetadata);
                            }

                            @Override
                            public void onFailure() {
                                pendingItem = null;
                                currentTask = null;
                                // Failure dismisses the progress dialog on the handler's thread
                                // and shows the stream uri as a toast; the other track types show
                                // the title instead.
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {

                                            // Just fail the current dialog
                                            removeDialog(3);

                                            String trackText = audioItem.uri;
                                            showToast(trackText);
                                        }
                                    });
                                }
                            }
                        };

                        // Start a new task
                        StreamInfoTask newTask = new StreamInfoTask(externalTaskListener);
                        currentTask = newTask;
                        newTask.execute(audioItem.uri);
                    } else {
                        // Show the track info without stream metadata
                        showTrackInfo(audioItem, LoadResult.empty());
                    }
                } else {

                    pendingItem = audioItem;
                    OnTaskListener assetTaskListener = new OnTaskListener() {
                        @Override
                        public void onError(final String html) {
                            currentTask = null;
                            pendingItem = null;

                            // This is in the UI thread so no need to check
                            Toast.makeText(Audio374624.this, html, Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onMetadata(final LoadResult trackMetadata) {
                            showTrackInfo(audioItem, trackMetadata);
                        }

                        @Override
                        public void onFailure() {

                            currentTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {

                                        // Just fail the current dialog
                                        removeDialog(3);

                                        String trackText = audioItem.title;
                                        showToast(trackText);
                                    }
                                });
                            }
                        }
                    };

                    // Create a new task
                    if (audioItem.isAsset()) {
                        AssetInfoTask newTask = new AssetInfoTask(assetTaskListener);
                        currentTask = newTask;
                        try {
                            String filename = audioItem.uri;
                            // A non-empty playlist folder is prefixed; e.g. folder "audio" and uri
                            // "t1.mp3" open "audio/t1.mp3" from the assets.
                            if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                filename = playlist.folder + "/" + filename;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(filename);
                            newTask.execute(afd);
                        } catch (IOException ex) {
                            // If the asset can't be opened the task never starts; the fetch state
                            // is cleared and the dialog is dismissed with the title as a toast.
                            ex.printStackTrace();
                            currentTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {

                                        // Dismiss the dialog
                                        Audio374624.this.removeDialog(3);

                                        showToast(audioItem.title);
                                    }
                                });
                            }
                        }
                    } else {
                        String trackUri = audioItem.uri;

                        // Create a new task
                        RemoteInfoTask newTask = new RemoteInfoTask(assetTaskListener);
                        currentTask = newTask;
                        newTask.execute(trackUri);
                    }
                }
            } else {
                // Without a pending item, as after a recreation that saved none, the dialog is
                // dismissed with an error toast.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {

                            Toast.makeText(Audio374624.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_SHORT).show();

                            // Dismiss the dialog
                            Audio374624.this.removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the submenu entries that match the saved modes; repeat falls back to repeat_mode_off
     * for OFF or any other value.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {

                // Playlist shuffle mode
                int resId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleModeOption = shuffleMenu.findItem(resId);
                if (shuffleModeOption != null) {
                    shuffleModeOption.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {

                // Repeat mode
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int resId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatModeOption = repeatMenu.findItem(resId);
                if (repeatModeOption != null) {
                    repeatModeOption.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes are the request types, so codes 1, 2 and 3 start kinds 1, 2 and 4 for the
     * stored position when the first result is a grant. The pending fields are cleared whatever
     * the outcome, also for codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingPermissionExtra, 1);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingPermissionExtra, 2);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingPermissionExtra, 4);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionRequest = -1;
        pendingPermissionExtra = -1;
    }

    /**
     * Only for manager-backed lists: an EXPANDED status starts another expansion, and a SAVED one
     * loads the file with a max age of 24*60*60*1000 = 86400000 ms.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {

            AdHelper.refresh();

            // Check the PlaylistManager to see if it finished while we were away
            PlaylistStatus status = Audio374624_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if (status == PlaylistStatus.SAVED) {
                    loadPlaylist(24 * 60 * 60 * 1000);
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks the instance as retained across a configuration change until the next onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. The info dialog's live scroll offset is saved only
     * while it is showing; otherwise that int isn't written and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // If a task is pending, save it
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        // Always save the last bad URI
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Track info
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", refreshAvailable);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Status text
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds AudioService with a START intent unless a connection is up or already requested,
     * registers the three local receivers that aren't registered yet, then refreshes the controls
     * from whatever service is already known.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Read afresh each start so a change made on another screen applies here.
        streamType = PodcastPreferences.getPlaybackType(this);

        // Wake-up/bind the service
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent bindIntent = new Intent("com.gardelio.kendang.dangdutkoplo.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.gardelio.kendang.dangdutkoplo.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.gardelio.kendang.dangdutkoplo.broadcast.STATE_CHANGED");
            filter.addAction("com.gardelio.kendang.dangdutkoplo.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.gardelio.kendang.dangdutkoplo.broadcast.POSITION_CHANGED");
            filter.addAction("com.gardelio.kendang.dangdutkoplo.broadcast.TRACK_CHANGED");
            filter.addAction("com.gardelio.kendang.dangdutkoplo.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.gardelio.kendang.dangdutkoplo.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.gardelio.kendang.dangdutkoplo.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.gardelio.kendang.dangdutkoplo.Audio374624.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.gardelio.kendang.dangdutkoplo.Audio374624.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.gardelio.kendang.dangdutkoplo.Audio374624.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.gardelio.kendang.dangdutkoplo.Audio374624.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.gardelio.kendang.dangdutkoplo.Audio374624.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Update the controls
        refreshPlayerState();
    }

    /**
     * Saves a manager-backed list unless a save is already running, cancels the cache pass,
     * unbinds, unregisters the receivers and forgets cached views, undoing what onStart set up.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio374624_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // Finish the current cache task
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind the service
        if (serviceBound || serviceBindRequested) {
            // A requested connection is unbound, established or not. Both flags are reset, so
            // onStart binds again.
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Release the title view
        titleView = null;

        // Release the seek bar
        seekBar = null;

        // Also clears refreshAnimating, so a spinner isn't restored after the screen returns.
        stopRefreshAnimation();
    }

    /**
     * A primary color of -1 leaves the controls background as it was; a text color of -1 makes
     * applyToolbarColor fall back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int textColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout playerLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (playerLayout != null) {
                playerLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(textColor);
    }

    /**
     * Overridden with an empty body, so leaving the app triggers nothing here.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Below API 23 (M) there is no runtime WRITE_SETTINGS grant, so the answer is true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }

        return canWrite;
    }

    /**
     * True unless the telephony service reports PHONE_TYPE_NONE; a missing TelephonyManager also
     * counts as having a phone.
     */
    private boolean hasPhoneService() {
        boolean hasPhone = true;

        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                hasPhone = false;
            }
        }
        return hasPhone;
    }

    /**
     * Code 50 comes from the write-settings screen opened by requestWriteSettingsPermission. The
     * result code isn't used; canWriteSettings is checked again instead, and a grant resumes the
     * stored request only when both pending fields are set.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50: {
                boolean granted = canWriteSettings();
                if (granted) {
                    // Execute the original request
                    if (pendingPermissionRequest != -1 && pendingPermissionExtra != -1) {
                        requestRingtonePermission(pendingPermissionRequest, pendingPermissionExtra);
                    }
                } else {
                    // REJECTED
                    pendingPermissionRequest = -1;
                    pendingPermissionExtra = -1;
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Without a menu item yet, refreshAnimating stays true so onCreateOptionsMenu starts the
     * spinner later; with one, the action view expands and the flag clears.
     */
    private void startRefreshAnimation() {
        refreshAnimating = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshAnimating = false;
        }
    }

    /**
     * Zeros the seek bar and shows 0:00 as the current time.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshAnimating = false;
    }

    /**
     * Rebuilds the control bar from the service. When the service holds this list it sets the
     * range, title, position, total time, seek listener and play or pause; otherwise it zeroes the
     * bar and times, shows no_track, stops blinking and redraws the rows.
     */
    private void refreshPlayerState() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {

            boolean enabled = audioService != null && isPlayingCurrentPlaylist();
            seekBar.setEnabled(enabled);

            if (enabled) {
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's title is taken only when no title view is cached, no text is
                    // stored or the stored text is no_track, so another title already on show
                    // stays.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int progress = audioService.getCurrentPosition();
                    String timeText;
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        timeText = TimeFormat.format(progress);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);

                    int duration = audioService.getDuration();
                    // A duration of -1 shows 0:00 instead of being formatted.
                    String totalText = duration != -1 ? TimeFormat.format(duration) : "0:00";
                    setTotalTimeText(totalText);

                    // Start the progress indicator
                    if (audioService.isPlaying()) {
                        // Starts the one-second progress loop while the service plays.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service holds this list; the
                        // time text follows the thumb whenever a service is known.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {

                                    audioService.seekTo(progress);
                                }

                                String timeText = TimeFormat.format(progress);
                                setCurrentTimeText(timeText);
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });

                boolean playing = audioService.isPlaying();
                updatePlayPauseButtons(playing);

            } else {
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                String timeText = "0:00";
                setCurrentTimeText(timeText);
                setTotalTimeText(timeText);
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
     * Builds a fresh list from the resources, places it in Audio374624_PlaylistManager as its
     * current playlist, then asks the manager service to expand it from the four arrays and save
     * it to the JSON file afterwards. The answer arrives as PLAYLIST_EXPANDED or an ERROR
     * broadcast, either of which stops the spinner started here.
     */
    private void expandPlaylist() {

        Intent i = new Intent("com.gardelio.kendang.dangdutkoplo.Audio374624.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio374624_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio374624/playlist_629708_617121_374624";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = this.getClass().getName();
        Playlist newPlaylist = expander.build();
        Audio374624_PlaylistManager.setCurrentPlaylist(newPlaylist);

        i.putExtra("com.gardelio.kendang.dangdutkoplo.PlaylistManager.extra.FILES_RES_ID", R.array.Audio374624_track_files);
        i.putExtra("com.gardelio.kendang.dangdutkoplo.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio374624_track_titles);
        i.putExtra("com.gardelio.kendang.dangdutkoplo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio374624_track_descriptions);
        i.putExtra("com.gardelio.kendang.dangdutkoplo.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio374624_track_types);

        i.putExtra("com.gardelio.kendang.dangdutkoplo.PlaylistManager.extra.FILENAME", "Audio374624_playlist.json");

        // When done - save the playlist
        i.putExtra("com.gardelio.kendang.dangdutkoplo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);

        startRefreshAnimation();
    }

    /**
     * Attaches the adapter on first use or swaps its playlist, scrolls to the saved listIndex,
     * then handles pending auto-play when a playlist and the service are both known.
     */
    private void refreshList() {

        // Set the list adapter
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {

            TrackListAdapter adapter = new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio374624);
            recyclerView.setAdapter(adapter);
        } else {

            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Jump to the saved track list index
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Now deal with the player (if there is one)
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // Play the track but only if it isn't already playing this playlist
                boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                // Read as isStopped() || (isPaused() && !playingThis): a stopped service always
                // plays the track, a paused one only when it was on another list, and a playing
                // one never. The flags are cleared in all three cases.
                if (audioService.isStopped() || audioService.isPaused() && !playingThis) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                // Play the first track but only if it isn't already playing this playlist
                boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playingThis) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * The shuffle and repeat modes live in this named file under PLAYLIST_MODE and REPEAT_MODE.
     * The scroll index and player state go to getPreferences(MODE_PRIVATE) instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.gardelio.kendang.dangdutkoplo.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the saved name, OFF by default; valueOf throws IllegalArgumentException for a name
     * that isn't a RepeatMode constant. The playlist, service and OFF fallbacks apply only when
     * getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {

        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode for PLAYLIST_MODE, SEQUENTIAL by default; an unknown name makes
     * valueOf throw, and the fallbacks apply only without a preferences object.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                // Default to sequential
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Stores the first fully visible row as listIndex, 0 when none is fully visible, for
     * refreshList to scroll back to, plus the playlist's player state name and current index.
     * Nothing is saved before the layout manager exists.
     */
    private void savePlaylistState() {

        // The current position and index (if there is one)
        if (layoutManager != null) {
            int currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            currentIndex = currentIndex != -1 ? currentIndex : 0;

            // Save the index
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", currentIndex);

                    // Save the state of the player when navigating away (which may stop playback)
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playerState.name());
                        int currentTrack = playlist.getCurrentIndex();
                        ed.putInt("currentTrack", currentTrack);
                    }

                    ed.commit();
                }
            }
        }
    }

    /**
     * True whenever the service's list equals this one by isSamePlaylist, whether it is playing,
     * paused or stopped; false without a service or a playlist.
     */
    private boolean isPlayingCurrentPlaylist() {

        boolean playing = false;

        if (audioService != null && playlist != null) {
            playing = playlist.isSamePlaylist(audioService.getPlaylist());
        }

        return playing;
    }

    /**
     * Hands the list to the manager through its static current-playlist slot, then starts a SAVE
     * to the JSON file; the PLAYLIST_SAVED broadcast needs no action here.
     */
    private void savePlaylist() {
        Intent i = new Intent("com.gardelio.kendang.dangdutkoplo.Audio374624.PlaylistManager.action.SAVE", null, this, Audio374624_PlaylistManager.class);
        i.putExtra("com.gardelio.kendang.dangdutkoplo.PlaylistManager.extra.FILENAME", "Audio374624_playlist.json");
        Audio374624_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    /**
     * Does nothing until the current-time view has been looked up; afterwards it stops the timer
     * and leaves the text visible.
     */
    private void stopBlinking() {
        if (blinkTimer != null) {
            if (blinkView != null) {
                blinkTimer.stop();
                blinkView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Names ringtone kinds 1, 2 and 4 for toasts; any other value throws IllegalArgumentException.
     */
    private String getTypeLabel(int type) {
        int id;
        switch (type) {
            case 1:
                id = R.string.ringtone;
                break;
            case 2:
                id = R.string.notification_sound;
                break;
            case 4:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * statusText is updated even when the view can't be found, so the title is still saved and
     * compared later.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Background pass that brings the cache service's records in line with files and playback.
     * Pinned items lose the pin without Wi-Fi or a local file; DOWNLOADED items gain a pin or drop
     * to NONE; with a known service QUEUED items start downloading and stale PLAYING or STREAMING
     * states become STOPPED. It returns whether anything changed so onPostExecute can redraw, and
     * needs activity set before execute.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        Audio374624 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            // Background thread

            // First, ensure any "pinned" tracks are still in the cache
            boolean dirty = false;

            if (activity.playlist != null && activity.audioCacheService != null) {

                // Without Wi-Fi every pinned item found in the cache is unpinned and every
                // DOWNLOADED one is set to NONE, whatever its file.
                boolean online = NetworkUtils.isWifiAvailable();
                boolean canStream = NetworkUtils.isDownloadAllowed();

                if (activity.audioService != null) {
                    // Find any playing track (and get the state)
                    boolean playingThis = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // An empty item stands in when the service plays another list, so no row
                    // counts as the playing one.
                    AudioItem currentAudioItem = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {

                        // Bail early if cancelled
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {

                            // Get the key
                            String trackUri = audioItem.uri;
                            boolean playingItem = audioItem.isSameAs(currentAudioItem);

                            // Look at the persisted state
                            if (activity.audioCacheService.hasItem(trackUri)) {

                                // Get the item state
                                CacheItem cacheItem = activity.audioCacheService.getItem(trackUri);

                                // Validate the state
                                if (cacheItem.pinned) {
                                    if (!online || !activity.isLocalFileExisting(cacheItem.localPath)) {

                                        // Unpin the missing file
                                        activity.audioCacheService.setItemPinned(trackUri, false);
                                        dirty = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (online && activity.isLocalFileExisting(cacheItem.localPath)) {

                                        // File exists so make sure persisted item is "pinned"
                                        activity.audioCacheService.setItemPinned(trackUri, true);
                                    } else {

                                        // Set as not pinned and NONE state
                                        activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.NONE);
                                    }
                                    dirty = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading only when downloads are allowed,
                                // and only if downloadable and not live.
                                if (canStream && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                                        activity.audioCacheService.downloadAudio(audioItem.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {

                                    if (!playingThis || !playingItem) {
                                        // Reset the state to stopped
                                        activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.STOPPED);
                                        dirty = true;
                                    }
                                }
                            }

                            // In case the service hasn't reported it
                            if (playingThis && playingItem) {
                                // Sets the playing item's status from the service: STREAMING or
                                // PLAYING while playing, PAUSED when paused, unchanged otherwise.
                                CacheItem.CacheState newState = null;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                if (newState != null) {
                                    activity.audioCacheService.setStatus(trackUri, newState);
                                    dirty = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the pin and DOWNLOADED checks run, since nothing is
                    // known about playback.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {

                        // Bail early if cancelled
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {

                            // Get the key
                            String trackUri = audioItem.uri;

                            // Look at the persisted state
                            if (activity.audioCacheService.hasItem(trackUri)) {

                                // Get the item state
                                CacheItem cacheItem = activity.audioCacheService.getItem(trackUri);

                                // Validate the state
                                if (cacheItem.pinned) {
                                    if (!online || !activity.isLocalFileExisting(cacheItem.localPath)) {

                                        // Unpin the missing file
                                        activity.audioCacheService.setItemPinned(trackUri, false);
                                        dirty = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (online && activity.isLocalFileExisting(cacheItem.localPath)) {

                                        // File exists so make sure persisted item is "pinned"
                                        activity.audioCacheService.setItemPinned(trackUri, true);
                                    } else {

                                        // Set as not pinned and NONE state
                                        activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.NONE);
                                    }
                                    dirty = true;
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(dirty);
        }


        @Override
        protected void onCancelled() {
            // UI thread
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // UI thread
            if (!isCancelled()) {

                // Redraws only when the pass changed something and wasn't cancelled.
                if (result && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Receives SetRingtoneService's success and error broadcasts; both branches are empty, so
     * neither changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        // Received broadcast
        @Override
        public void onReceive(Context context, Intent intent) {
            // UI thread
            String action = intent.getAction();
            if ("com.gardelio.kendang.dangdutkoplo.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.gardelio.kendang.dangdutkoplo.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * A loaded or expanded list replaces the current one with the saved modes applied; a missing
     * saved list starts an expansion; an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        // Received broadcast
        @Override
        public void onReceive(Context context, Intent intent) {
            // UI thread
            String action = intent.getAction();
            if ("com.gardelio.kendang.dangdutkoplo.Audio374624.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // If the service has no playlist or the same one, it needs the new list too
                boolean playingSameList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Set the playlist and reload
                Playlist newPlaylist = Audio374624_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {

                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Update the playlist on the service
                    applyPlaylist(playlist);

                    // Refresh the list
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded list is written back to the file; an expanded one isn't saved here
                    // because the expand request already asked the manager to save.
                    savePlaylist();

                    // If was the same playlist, need to update the service
                    if (playingSameList) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    // Request the current playing track title and progress
                    refreshPlayerState();

                    if (audioService != null && isPlayingCurrentPlaylist()) {

                        // Service currently paused?
                        if (audioService.getState() == AudioService.PlayerState.Paused) {

                            // Start the blinking
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.gardelio.kendang.dangdutkoplo.Audio374624.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // Fetch the list
                expandPlaylist();

            } else if ("com.gardelio.kendang.dangdutkoplo.Audio374624.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // If the service has no playlist or the same one, it needs the new list too
                boolean playingSameList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Set the new playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio374624_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {

                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Update the playlist on the service
                    applyPlaylist(playlist);

                    // Refresh the list
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // If was the same playlist, need to update the service
                    if (playingSameList) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }

                stopRefreshAnimation();

            } else if ("com.gardelio.kendang.dangdutkoplo.Audio374624.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

                // Saved

            } else if ("com.gardelio.kendang.dangdutkoplo.Audio374624.PlaylistManager.broadcast.ERROR".equals(action)) {

                // STATUS carries a PlaylistStatus name; only ERROR_EXPANDING needs action, which
                // is stopping the spinner.
                String playlistStatus = intent.getStringExtra("com.gardelio.kendang.dangdutkoplo.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {

                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:

                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Turns the service's broadcasts into control-bar updates, only while the service holds this
     * list; broadcasts about another list are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        // Received broadcast
        @Override
        public void onReceive(Context context, Intent intent) {
            // UI thread
            String action = intent.getAction();

            boolean active = isPlayingCurrentPlaylist();
            if (!active) {
                return;
            }

            if ("com.gardelio.kendang.dangdutkoplo.broadcast.STATE_CHANGED".equals(action)) {

                String playerState = intent.getStringExtra("com.gardelio.kendang.dangdutkoplo.extra.STATE");
                intent.getIntExtra("com.gardelio.kendang.dangdutkoplo.extra.PLAYER_TYPE", 0);
                // STATE carries an AudioService.PlayerState name; valueOf throws for any other
                // string. Preparing shows pause and resets the time, Stopped resets and blanks the
                // title, Playing refreshes everything, Paused starts blinking.
                switch (AudioService.PlayerState.valueOf(playerState)) {
                    case Preparing:
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        String timeText = "0:00";
                        setCurrentTimeText(timeText);
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A stopped player blanks the title unless it already shows no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:

                        // Get the current playing track title and progress
                        refreshPlayerState();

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

                // Every state change redraws the rows so their play state follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.gardelio.kendang.dangdutkoplo.broadcast.POSITION_CHANGED".equals(action)) {

                if (seekBar != null) {
                    // SEEK_POSITION defaults to 0 when missing.
                    int position = intent.getIntExtra("com.gardelio.kendang.dangdutkoplo.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String timeText = TimeFormat.format(position);
                    setCurrentTimeText(timeText);
                }
            } else if ("com.gardelio.kendang.dangdutkoplo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String nowPlaying = intent.getStringExtra("com.gardelio.kendang.dangdutkoplo.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        // Stopped, so clear the title
                        nowPlaying = "";
                    }
                }

                // Notify the UI
                setTrackTitle(nowPlaying);
            } else if ("com.gardelio.kendang.dangdutkoplo.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.gardelio.kendang.dangdutkoplo.broadcast.ERROR".equals(action)) {

                String errorMessage = intent.getStringExtra("com.gardelio.kendang.dangdutkoplo.extra.ERROR_MESSAGE");
                // An error message replaces the title until the next now-playing or state change
                // overwrites it.
                if (errorMessage != null) {

                    // Notify the UI
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Its onReceive is empty, so any broadcast it gets has no effect.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        // Received broadcast
        @Override
        public void onReceive(Context context, Intent intent) {
            // UI thread
        }
    }
}
