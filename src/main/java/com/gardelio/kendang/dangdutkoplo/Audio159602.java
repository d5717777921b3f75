/*
 * Shows a playlist of audio tracks in a list and drives their playback through a bound playback
 * service, whose local broadcasts keep the seek bar, time labels, title and play/pause buttons
 * current. The playlist is built at once from resource arrays or, when expandable, loaded or
 * expanded by a playlist manager service; its broadcasts replace the activity's playlist and pass
 * it on to the playback service. Shuffle and repeat modes are kept in a shared preferences file
 * and copied into both the local playlist and the service's. Track context actions cover sharing,
 * downloads through the audio cache service, ringtones gated by write-settings and storage
 * permissions, and a track info dialog filled by background lookup tasks.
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
 * Implements sound playback of Audio sound files.
 */
public class Audio159602 extends AndromoActivity
        implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.TrackMenuListener {

    /**
     * The track list; refreshPlaylistView gives it a TrackListAdapter over the current playlist,
     * and many paths cast its adapter back to that type.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Static, so one value is shared by every instance of this activity.
     */
    private static boolean sEnabled = true;

    /**
     * Shared by all instances and used only by isParentReachable to ask whether a theme is
     * available.
     */
    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();

    /**
     * Request code for the system write-settings screen, matched in onActivityResult; it stays
     * apart from the codes 1 to 3 that requestRingtonePermission passes as storage permission
     * request codes.
     */
    private static final int REQ_WRITE_SETTINGS = 50;

    /**
     * The text last given to setTrackTitle; it is saved in the instance state, and several paths
     * compare it with the no-track string to decide whether the title may be replaced or cleared.
     */
    private String statusText;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean restoring;
    private int toolbarColor;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheSyncTask cacheSyncTask;
    private AudioCacheApi cacheObserver;
    private LocalBroadcastManager broadcastManager;
    private Playlist playlist;
    /**
     * These four flags decide which items onCreateTrackContextMenu adds and which actions
     * onContextItemSelected carries out; the ringtone, notification and alarm items stay hidden
     * while their flags are false.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * -1 means the accent color has not been read yet; onCreate fills it from AppInfo and the
     * share fallback passes it to AppInfo.getAppName.
     */
    int appAccentColor = -1;
    /**
     * When true the share item is always shown as a toolbar action; when false onCreateOptionsMenu
     * removes it.
     */
    private boolean shareAsAction = true;
    /**
     * The pending ringtone request (1 ringtone, 2 notification, 3 alarm) and its track index, kept
     * while a permission screen or prompt is open; -1 in either means nothing is pending, and
     * every finish or cancel path resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Flipped on each blinker tick so the current time label alternates between visible and
     * invisible.
     */
    private boolean titleVisible = false;
    private PlaybackType playerType = PlaybackType.STREAM;

    /**
     * The refresh action that startRefreshAnimation expands; null when the menu is not built yet
     * or the playlist cannot be refreshed.
     */
    private MenuItem refreshItem;
    private boolean progressPending;   // set if progress needs to be done when refresh item ready
    private boolean refreshNeeded;     // set if playlist expandable

    private Toast toast = null;

    /**
     * Tint for active controls, replaced by applyColors; inactiveColor starts equal to it until
     * applyColors derives a secondary color.
     */
    private int accentColor = 0xdfffffff;
    private int inactiveColor = accentColor;

    /**
     * Views looked up lazily and cached; onStop drops the title and seek bar so they are fetched
     * again on the next start.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;

    /**
     * Set when the playback connection delivers its binder and cleared in onDestroy; most actions
     * check it for null and do nothing without it.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * serviceBinding is set just before bindService and serviceBound once the connection arrives,
     * so onStart does not bind twice and onStop unbinds even if the connection has not arrived
     * yet.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound;

    /**
     * Created while the activity is being built on the main thread, so posted runnables such as
     * showTrackInfo's run on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * The running track info lookup; cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Error text recorded by TrackCallback.onError; a live stream whose uri equals this value
     * skips the lookup and shows the item's own info at once.
     */
    volatile String lastBad7Html;
    private int displayRotation = -1;

    /**
     * Track whose info the progress dialog (id 3) is fetching; it is saved under
     * "GettingTrackInfo" so a recreated activity knows a lookup was under way.
     */
    AudioItem pendingTrack;
    private View infoDialogView;
    /**
     * True while the track info dialog (id 2) is meant to be shown; its OK button and cancel clear
     * it.
     */
    boolean showingTrackInfo;
    /**
     * Text shown in the track info dialog, written by setTrackInfo and saved across recreation;
     * any empty or null field hides its section in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog, saved in onSaveInstanceState and reapplied after the
     * dialog is laid out.
     */
    int infoScrollY;
    /**
     * True when the playlist must come from the playlist manager rather than straight from
     * resources; onRestart and onStop act on it.
     */
    private boolean playlistExpandable;
    private boolean autoPlayFirst;
    /**
     * Track index from the "AutoPlayTrack" extra, or -1; the first of onServiceConnected or
     * refreshPlaylistView to see a service consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;

    @Override
    protected void setContentView() {
        // Supplies the layout that holds the list, the music controls stub and the ad area.
        setContentView(R.layout.audio_main);
    }

    /**
     * Returns the title used for analytics.
     *
     * @return Title of this activity.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        int titleId;
        titleId = R.string.Audio159602_activity_title;

        return getString(titleId);
    }

    /**
     * Returns the type used for analytics.
     *
     * @return Type to use for analytics
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Names of the parent activities this screen may navigate up to, read from a string array
        // resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so older devices always report
     * true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Deal with incoming Intents from Settings Activity if permissions were
     * dealt with while that Activity was active.
     *
     * @param requestCode Request code for the Activity returning.
     * @param resultCode Result code from the Activity returning.
     * @param data Return Intent from Settings Activity.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings screen is handled here; every request code still reaches the
        // base class below.
        switch (requestCode) {
            case REQ_WRITE_SETTINGS:
                // If we still don't have permission, treat it as a cancel
                if (canWriteSettings()) {
                    // Resumes the stored request once the grant exists, so a ringtone request for
                    // track 4 stored as (1, 4) goes on to the storage permission check in
                    // requestRingtonePermission.
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Called when the activity is first created.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The base class must run first because it sets the content view that the lookups below
        // depend on.
        super.onCreate(savedInstanceState);

        // Local broadcasts from the playback, ringtone and playlist manager services arrive
        // through this manager; receivers are registered in onStart and removed in onStop.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio159602_activity_title);

        // Inflate the music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // NO_ID lets the inflated controls keep the id from their own layout instead of taking one
        // from the stub.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Hook up the play controls
        if (playButton == null) {
            // The buttons are looked up only when not already cached; updatePlayPauseButtons and
            // applyColors work on the same views later.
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

        // hook up the skip controls
        ImageButton b = (ImageButton) findViewById(R.id.prev);
        if (b != null) {
            b.setOnClickListener(this);
        }
        b = (ImageButton) findViewById(R.id.next);
        if (b != null) {
            b.setOnClickListener(this);
        }

        // hook up the shuffle and repeat controls
        b = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (b != null) {
            b.setOnClickListener(this);
        }
        b = (ImageButton) findViewById(R.id.indicator_repeat);
        if (b != null) {
            b.setOnClickListener(this);
        }

        // Fixed size lets the list skip relayout when its content changes, since row changes do
        // not alter its bounds.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Read once; a value already set is kept.
        if (appAccentColor == -1) {
            appAccentColor = AppInfo.getAccentColor(this);
        }

        /*
         * Restore saved instance state
         */
        boolean retrievingTrackInfo;
        // Restores the dialog, title and refresh-animation state; a saved pending track means a
        // lookup was cut off, which counts as retrieving info below.
        if (savedInstanceState != null) {
            retrievingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = retrievingTrackInfo;
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                retrievingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the saved title back into the controls at once, before any service connection.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // progressPending and refreshNeeded let onCreateOptionsMenu keep the refresh item and
            // restart its animation after recreation.
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            retrievingTrackInfo = false;
        }

        Intent i = getIntent();

        if (i != null) {
            // A track index of 0 or more asks for that track to start once the playback service is
            // connected.
            autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);

            i.getBooleanExtra("fromNotification", false);
        }

        /*
         * Playlist setup
         */
        autoPlayFirst = false;
        // A playlist the manager is already loading is not loaded again. On a fresh start the
        // expandable flags are recomputed; on a restore they come from the saved state.
        if (!Audio159602_PlaylistManager.isLoading(this)) {

            // Check whether this playlist is supposed to be expanded from something
            // other than building block resources
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio159602_track_types,
                    R.array.Audio159602_track_files);

            // If playlist is expandable, call the playlist manager to load the
            // playlist if it has been saved in the last day
            if (playlistExpandable) {
                // An expandable playlist always gets the refresh menu item.
                refreshNeeded = true;
                // 86400000 ms is 24 hours, the age limit for a saved playlist; when the info
                // dialog was showing or being fetched the limit passed is 0 instead.
                long playlistAgeLimit = (!showingTrackInfo && !retrievingTrackInfo) ? 86400000L : 0L;
                loadPlaylist(playlistAgeLimit);

            } else {
                // Create playlist directly from building block XML info
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The key, source, modes and playlist id set here are also set in expandPlaylist,
                // so both paths build playlists described the same way.
                expander.key = "Audio159602/playlist_629708_617121_159602";
                expander = expander.withResources(this, R.array.Audio159602_track_files,
                        R.array.Audio159602_track_titles,
                        R.array.Audio159602_track_descriptions,
                        R.array.Audio159602_track_types);
                // The modes come from the shared preferences, so a rebuilt playlist keeps the
                // user's last shuffle and repeat choice.
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.playlistId = getClass().getName();
                playlist = expander.build();

                // The playlist is ready now, so the list is filled without waiting for any
                // broadcast.
                refreshPlaylistView();
            }

        } else {
            // A restored activity keeps the flags it saved; only a fresh start computes them
            // again.
            if (savedInstanceState == null) {
                refreshNeeded = Playlist.isExpandable(this, R.array.Audio159602_track_types,
                        R.array.Audio159602_track_files);
                playlistExpandable = refreshNeeded;
            }

            // Make sure the refresh action starts animating when it is ready
            boolean inProgress = Audio159602_PlaylistManager.isExpanding(this);
            // When the menu is not built yet this only sets progressPending, and
            // onCreateOptionsMenu starts the animation later.
            if (inProgress) {
                startRefreshAnimation();
            }
        }

        // set volume control to Music when this sound is active
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The ad goes into the content layout found by id; onDelayedAdLoad repeats this.
        AdHelper.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the display rotation for when activity was created
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        // Remembered in displayRotation; getDefaultDisplay may return null, leaving the field at
        // -1.
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyColors to take the accent from the toolbar theme.
        applyColors(-1);
    }

    @Override
    protected void onToolbarSwatchReady(int primary, int secondary) {
        // A primary color of -1 means no swatch color, so the controls keep their current
        // background; the secondary value goes to applyColors, where -1 again means the theme
        // color.
        if (primary != -1) {
            toolbarColor = primary;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(secondary);
    }

    /**
     * Inflate the menu; this adds items to the action bar if it is present.
     *
     * @param menu Menu to inflate.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Shuffle, repeat, share, refresh and stop items come from this menu resource and are
        // handled in onOptionsItemSelected.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When shown as an action the share item gets its own icon.
        if (shareAsAction) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists; a pending animation requested
        // before the menu existed starts now that the item is available.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            // Clearing the field stops startRefreshAnimation from expanding an item that was
            // removed.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class finishes the menu setup with the same inflater.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the shuffle and repeat submenu entries that match the stored modes each time the
        // menu opens, so the checks follow changes made from the control buttons.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                // Sequential checks "off"; any other shuffle mode checks "on".
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        // For example a stored repeat mode of ALL_TRACKS checks repeat_mode_all; OFF and any other
        // value keep repeat_mode_off.
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(id);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A call-back for when the user presses the back button.
     */
    @Override
    public void onBackPressed() {
        // Defers entirely to the base class.
        super.onBackPressed();
    }

    /**
     * True only when the cache service is connected, the given path is non-empty and the file it
     * maps to exists; CacheSyncTask uses it to decide whether a cache entry may stay pinned.
     */
    private boolean isCachedFile(Audio159602 activity, String uri) {

        boolean exist = false;

        String filename;

        // With no cache service or an empty uri the method answers false without touching the file
        // system.
        if (activity.audioCacheService != null && uri != null && uri.length() > 0) {

            filename = activity.audioCacheService.getLocalPath(uri);

            exist = new File(filename).exists();
        }
        return exist;
    }

    /**
     * A value of -1 takes the accent from the primary color of the toolbar theme, any other value
     * is used as the accent; the inactive color is the theme's secondary color with the accent as
     * fallback. Play, pause, skip and time views get the accent, while shuffle and repeat start
     * inactive until updateIndicators tints them by mode.
     */
    @SuppressWarnings("deprecation")
    private void applyColors(int contentListTextColor) {

        int themeId;

        if (contentListTextColor == -1) {

            // Accent color for the playback controls
            themeId = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);
            // A theme id of 0 means the attribute is not set, so the previous accent is kept.
            if (themeId != 0) {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.themeFromResource(this, themeId));
            }
        } else {
            accentColor = contentListTextColor;
        }

        // Color for inactive shuffle/repeat icons
        inactiveColor = accentColor;
        // Without a toolbar theme the inactive color stays equal to the accent.
        themeId = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.themeFromResource(this, themeId), accentColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            // SRC_IN replaces the icon's colors with the tint while keeping its shape.
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(accentColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // These two start with the inactive color; updateShuffleIndicator and
        // updateRepeatIndicator recolor them when a mode is active.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(accentColor);
		}

    }

    /**
     * Connection to the service for managing sound playback.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        // Stores the service, refreshes the controls and makes the service and the activity share
        // one playlist before any queued autoplay starts.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            // The binder carries a reference to the service object; get() may give null, which the
            // checks below allow for.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.reference.get();
            serviceBound = true;

            // Runs before the playlist handoff, so the controls show whatever the service already
            // has.
            updateNowPlaying();

            // A paused service that is playing this screen's playlist makes the time label blink.
            if (audioService != null && isCurrentPlaying()) {
                if (audioService.getState() == AudioService.PlayerState.Paused) {
                    startBlink();
                }
            }

            // Make sure the service plays from this activity's playlist
            if (playlist != null && audioService != null) {
                // If the service holds a non-empty playlist that is the same as this one, the
                // activity adopts the service's instance so both share the current index and
                // state; if the service has none, it gets this one. A different non-empty playlist
                // in the service is left alone.
                Playlist p = audioService.getPlaylist();
                if (p != null && p.size() != 0) {
                    if (playlist.isSamePlaylist(p)) {
                        // From here the activity and the service work on one object, and the
                        // adapter is pointed at it too.
                        playlist = p;
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);

                        // Update recycler view
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                }

                // An explicit track wins over autoplay of the first track; both flags are cleared
                // so reconnecting does not replay.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            // Make sure buttons are correctly enabled
            updateIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag changes; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * When connected, the cache service switches to the shared cache file and merges the old
     * per-screen cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.reference.get();
            cacheBound = true;

            audioCacheService.changeCurrentFile("audio_cache.dat");

            audioCacheService.mergeAndDeleteCache("Audio159602_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Dropping cacheObserver here lets nothing keep observing a service that is gone.
            cacheBound = false;
            cacheObserver = null;
        }

    };

    /**
     * Both indicators are tinted from the stored modes, not from the playlist or service.
     */
    private void updateIndicators() {

        /*
         * Shuffle mode
         */
        updateShuffleIndicator(getShuffleMode());

        /*
         * Repeat mode
         */
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Given a number of seconds, return a string representing the time.
     *
     * @param totalSeconds
     * @return
     */
    private static String getTimeFromSeconds(int totalSeconds) {
        // Formats a count of seconds for the time labels.
        return TimeFormat.format(totalSeconds);
    }

    /**
     * Save some preferences.
     */
    private void savePrefs() {
        // The first fully visible row is stored so refreshPlaylistView can scroll back to it;
        // NO_POSITION, as in an empty list, is stored as 0.
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            // getPreferences is private to this activity and distinct from the file getPrefs opens
            // for the modes.
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        // The player state name and current index are stored only when a playlist
                        // exists.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously before onPause returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when a service is connected and its playlist is the same as this screen's; the
     * receivers and controls use it to ignore playback of other playlists.
     */
    private boolean isCurrentPlaying() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    public void onTrackClick(int index) {
        // Negative positions such as NO_POSITION (-1) are ignored.
        if (index < 0) {
            return;
        }

        playTrack(index);

        String eventName = getEventName();
        String sourceName = getActivityTitleForAnalytics();
    }

    /**
     * Gives "audio_event", the lower-cased type plus a suffix.
     */
    private static String getEventName() {
        String type = "Audio";
        String eventName = type.toLowerCase() + "_event";
        return eventName;
    }


    /**
     * Builds the share text for a track: the title, then artist, album and year in parentheses
     * when present, then the uri when the item has a shareable url. For example title "Song",
     * artist "A" and year "2000" with no album give "Song (A, 2000)". A track with no title falls
     * back to its uri; a null item gives an empty description. The result is always passed through
     * the listening_to format string.
     */
    private String describeTrack(AudioItem item) {
        String description = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String subContent = "";
                boolean hasArtist = item.artist != null && item.artist.length() > 0;
                boolean hasAlbum = item.album != null && item.album.length() > 0;
                boolean hasYear = item.year != null && item.year.length() > 0;
                // Each part is added only when non-empty, so commas appear only between parts that
                // exist.
                if (hasArtist || hasAlbum || hasYear) {
                    subContent = " (";
                    if (hasArtist) {
                        subContent += item.artist;
                        if (hasAlbum) {
                            subContent += ", " + item.album;
                        }
                        if (hasYear) {
                            subContent += ", " + item.year;
                        }
                    } else if (hasAlbum) {
                        subContent += item.album;
                        if (hasYear) {
                            subContent += ", " + item.year;
                        }
                    } else if (hasYear) {
                        subContent += item.year;
                    }
                    subContent += ")";
                }
                description = item.title + subContent;
                // The space is added only if something precedes the uri.
                if (item.hasShareableUrl()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                description += item.uri;
            }
        }

        return getString(R.string.listening_to, description);
    }

    /**
     * The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
     * the item id carries the track index; onContextItemSelected decodes both.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {

        // An invalid index gives an empty menu.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone item also needs a telephone service, since a device without one cannot
            // use a ringtone.
            if (ringtoneEnabled && hasPhone()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The menu item id is the track index and the group id the action; an id of -1 means the item
     * did not come from a track menu and goes to the base class. Groups 11 to 19 cover download,
     * playback and cache actions besides those from onCreateTrackContextMenu. Returns true for
     * every handled group, including when the action found no playlist or item.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        boolean logEvent = false;

        Intent intent;
        switch (groupId) {
            case 1:
                // Ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            case 2:
                // Notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            case 3:
                // Alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            case 4:
                // Share
                if (shareEnabled) {
                    // The share intent starts only when a track was found; otherwise a toast
                    // explains what is missing.
                    intent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            String textToShare = describeTrack(track);
                            // Falls back to a line naming the app when the description is empty.
                            if (textToShare.length() == 0) {
                                textToShare = getString(R.string.listening_to, AppInfo.getAppName(this, appAccentColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, textToShare);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG)
                                .show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            case 6:
                // Track info
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        track.trackType.isLiveStream();
                        // The progress dialog (id 3) reads pendingTrack in onPrepareDialog and
                        // starts the lookup from there.
                        pendingTrack = track;
                        showDialog(3);
                    }
                }
                break;

            case 11:
                // Download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    // Only downloadable, non-live tracks qualify; live streams have no file to
                    // download.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                        // A play intent for this track is wrapped in a PendingIntent and handed to
                        // the cache service, which can fire it when the download ends; the intent
                        // carries the playlist id, manager prefix and a pending load intent so the
                        // service can find the playlist again.
                        int requestCode = RequestCodes.next();
                        Playlist p = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.gardelio.kendang.dangdutkoplo.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.gardelio.kendang.dangdutkoplo.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.gardelio.kendang.dangdutkoplo.extra.PLAYER_TYPE", 0);
                        if (p != null) {
                            playIntent.putExtra("com.gardelio.kendang.dangdutkoplo.extra.PLAYLIST_ID", p.id);
                        }
                        playIntent.putExtra("com.gardelio.kendang.dangdutkoplo.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio159602_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.gardelio.kendang.dangdutkoplo.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio159602_PlaylistManager.createLoadIntent(this,
                                "Audio159602_playlist.json");
                        playIntent.putExtra("com.gardelio.kendang.dangdutkoplo.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoPlayIntent != null) {
                            // A connected cache service is called directly; otherwise the same
                            // request goes to it as a DOWNLOAD intent with the autoplay extras.
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(audioItem.uri,
                                        false, true, autoPlayIntent);
                            } else {
                                intent = new Intent(
                                        "com.gardelio.kendang.dangdutkoplo.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.gardelio.kendang.dangdutkoplo.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra("com.gardelio.kendang.dangdutkoplo.extra.AUTOPLAY",
                                        true);
                                intent.putExtra("com.gardelio.kendang.dangdutkoplo.extra.AUTOPLAY_INTENT",
                                        autoPlayIntent);
                                startService(intent);
                            }
                            // Only a successful handoff counts as an event.
                            logEvent = true;
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                }
                break;
            case 12:
                // Download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                        // Same split as download-and-play, but with no autoplay.
                        if (audioCacheService != null) {
                            audioCacheService.downloadAudio(audioItem.uri);
                        } else {
                            intent = new Intent(
                                    "com.gardelio.kendang.dangdutkoplo.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.gardelio.kendang.dangdutkoplo.extra.FROM_URI",
                                    audioItem.uri);
                            intent.putExtra("com.gardelio.kendang.dangdutkoplo.extra.AUTOPLAY",
                                    false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13:
                // Cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
                break;
            // Both play groups go through playTrack, which sets the current index and starts the
            // service.
            case 14:
            case 15:
                // Play
                playTrack(index);
                logEvent = true;
                break;

            case 16:
                // Pause
                if (audioService != null && playlist != null) {
                    Playlist p = audioService.getPlaylist();
                    if (playlist.isSamePlaylist(p) && playlist.isCurrentIndex(index)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);

                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 17:
                // Stop
                if (audioService != null && playlist != null) {
                    Playlist p = audioService.getPlaylist();
                    if (playlist.isSamePlaylist(p) && playlist.isCurrentIndex(index)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);

                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 18:
                // Reset position
                if (audioService != null && playlist != null) {
                    // On the current track the player seeks to 0 and the saved progress is
                    // cleared; on other tracks only the saved progress is cleared, which needs the
                    // cache service. The list is redrawn whenever something changed.
                    Playlist p = audioService.getPlaylist();
                    boolean playlistUpdated = false;
                    if ((playlist.isSamePlaylist(p))
                            && playlist.isCurrentIndex(index)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);

                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        }
                        playlistUpdated = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                            playlistUpdated = true;
                        }
                    }

                    if (playlistUpdated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Delete download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteAudio(audioItem.uri);
                        } else {
                            intent = new Intent(
                                    "com.gardelio.kendang.dangdutkoplo.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.gardelio.kendang.dangdutkoplo.extra.FROM_URI",
                                    audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            // Unknown groups belong to the base class.
            default:
                return super.onContextItemSelected(item);
        }

        if (logEvent) {
            String eventName = getEventName();
            String sourceName = getActivityTitleForAnalytics();
        }

        // Every handled group reports the item as consumed.
        return true;
    }

    /**
     * Is a telephone service available on this device?
     *
     * @return False only if the device reports no phone type.
     */
    private boolean hasPhone() {
        // A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE reports false.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Executed playlist load.
     *
     * @param maxAgeMillisecs Max age in millisecs of file that may be loaded
     *                        and processed.
     */
    private void loadPlaylist(long maxAgeMillisecs) {

        // The playlist manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
        // handled by PlaylistManagerReceiver; a saved file older than maxAgeMillisecs is not used.
        Intent intent = new Intent("com.gardelio.kendang.dangdutkoplo.Audio159602.PlaylistManager.action.LOAD",
                null, this, Audio159602_PlaylistManager.class);
        intent.putExtra("com.gardelio.kendang.dangdutkoplo.PlaylistManager.extra.FILENAME",
                "Audio159602_playlist.json");
        intent.putExtra("com.gardelio.kendang.dangdutkoplo.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillisecs);

        // Send the intent to the playlist manager
        startService(intent);
    }

    /**
     * Fills the info dialog fields from the item and optional metadata. With no metadata only
     * title and description come from the item; with metadata a non-empty stream title is appended
     * after a blank line and a status block is built from online state, current and unique, peak
     * and maximum listeners and bitrate. Artist, album and year are always empty here, so the
     * dialog hides those sections.
     */
    private void setTrackInfo(AudioItem item, LoadResult metadata) {

        String title;
        String artist = "";
        String album = "";
        String year = "";
        String shoutcast = "";
        String description;

        String lineSeparator = System.getProperty("line.separator");

        // Both null and the shared empty result mean no metadata.
        if (metadata == null || metadata == LoadResult.empty()) {
            title = item.title;
            description = item.description;
            shoutcast = "";
        } else {
            if (metadata.getStreamTitle().length() > 0) {
                title = item.title + lineSeparator + lineSeparator + metadata.getStreamTitle();
            } else {
                title = item.title;
            }
            // A non-zero status reads as online, zero as offline.
            shoutcast += getString(metadata.status != 0 ?
                    R.string.metadata_status_online : R.string.metadata_status_offline);
            shoutcast += lineSeparator +
                    getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners);
            shoutcast += lineSeparator + getString(R.string.metadata_peak_listeners,
                    metadata.peakListeners);
            shoutcast += lineSeparator + getString(R.string.metadata_max_listeners,
                    metadata.maxListeners);
            shoutcast += lineSeparator + getString(R.string.metadata_bitrate,
                    metadata.bitrate);
            description = item.description;
        }

        trackInfoTitle = title;
        trackInfoAlbum = album;
        trackInfoArtist = artist;
        trackInfoYear = year;
        trackInfoShoutcast = shoutcast;
        trackInfoDescription = description;
    }

    /**
     * Clears the lookup state without touching the dialog text.
     */
    void resetTrackInfo() {
        trackInfoTask = null;
        pendingTrack = null;
    }

    void refreshTrackInfoText() {
        // The next display of the dialog starts at the top.
        infoScrollY = 0;
    }

    /**
     * Shows the track info dialog for given track and metadata.
     *
     * @param item     The track whose info is being displayed.
     * @param metadata The shoutcast metadata for the track. May be null.
     */
    void showTrackInfo(final AudioItem item,
                                     final LoadResult metadata) {

        // Clears the lookup state at once, then posts the dialog work to the main thread because
        // the callback may arrive from a background task. The posted step removes the progress
        // dialog, fills the fields, resets the scroll and shows the info dialog.
        trackInfoTask = null;
        pendingTrack = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(item, metadata);
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Holds PLAYLIST_MODE and REPEAT_MODE; this file is separate from the activity-private
     * preferences that savePrefs writes.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = getSharedPreferences("com.gardelio.kendang.dangdutkoplo.AudioActivity",
                Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * Reads PLAYLIST_MODE and defaults to SEQUENTIAL when the key is absent; valueOf throws
     * IllegalArgumentException for a stored name that is not a constant. The playlist, service or
     * SEQUENTIAL fallbacks apply only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {

        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String state = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(state);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, shuffling each on
     * SHUFFLE, then updates the indicator, persists the mode and shows the message if one is
     * given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String alertMessage) {

        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            Playlist p = audioService.getPlaylist();
            if (p != null) {
                p.shuffleMode = mode;
                if (mode == Playlist.ShuffleMode.SHUFFLE) {
                    // The service's playlist is shuffled separately only when it does not match
                    // the local one, so a matching playlist is not shuffled a second time.
                    if (playlist == null || !p.matches(playlist)) {
                        p.shuffle();
                    }
                }
            }
        }
        // The stored value is what getShuffleMode reads next, so the change survives restarts.
        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // A null or empty message shows no toast; menu selections pass null.
        if (alertMessage != null && alertMessage.length() > 0) {
            showToast(alertMessage);
        }
    }

    /**
     * Shuffle uses the accent tint and sequential the inactive tint with the plain shuffle icon;
     * any mode not listed falls into the sequential case.
     */
    @SuppressWarnings("deprecation")
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SHUFFLE:
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF; the same valueOf rule and fallbacks apply as in
     * getShuffleMode.
     */
    private Playlist.RepeatMode getRepeatMode() {

        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String state = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(state);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * The service is told first through its setter, then the local playlist's field is set, the
     * indicator updated, the mode persisted and any message shown.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String alertMessage) {

        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (alertMessage != null && alertMessage.length() > 0) {
            showToast(alertMessage);
        }

    }

    /**
     * Each mode picks its icon and tint: ONE_TRACK gives the repeat-one icon in the accent color,
     * ALL_TRACKS the repeat icon in the accent, and OFF or any other value the repeat icon in the
     * inactive color.
     */
    @SuppressWarnings("deprecation")
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (mode) {
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColorAttribute(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Stores the request so onActivityResult can resume it, then asks the user; OK opens the
     * system write-settings screen for this package with REQ_WRITE_SETTINGS, while Cancel, any
     * other button or dismissing the dialog clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {

        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The "package:" uri makes the settings screen open on this app's
                                // own entry.
                                writeSettingsIntent.setData(Uri.parse("package:com.gardelio.kendang.dangdutkoplo"));
                                startActivityForResult(writeSettingsIntent, REQ_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }

                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }

                });
    }

    /**
     * The same listener serves both buttons and tells them apart by the which argument; the cancel
     * listener covers back presses and taps outside.
     */
    private void showConfirmDialog(String message,
                                         DialogInterface.OnClickListener okListener,
                                         DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Expands the refresh item when it exists; otherwise sets progressPending so
     * onCreateOptionsMenu starts the animation once the item is created. The flag is saved across
     * recreation.
     */
    private void startRefreshAnimation() {

        boolean doPending = false;

        if (refreshItem != null) {

            // If there is a real refresh action to animate, do it
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        } else {
            // If no real refresh action, set flag to start progress as soon
            // as refresh action is available
            doPending = true;
        }

        progressPending = doPending;
    }

    /**
     * Puts the seek bar and time label back to zero, looking the seek bar up if needed.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Also clears progressPending so a later menu build does not restart the animation.
     */
    private void stopRefreshAnimation() {

        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        progressPending = false;
    }

    /**
     * Builds the adapter once and later only swaps its playlist, then scrolls to the row savePrefs
     * stored. Any requested autoplay starts only when the service is stopped or paused on a
     * different playlist; for example autoPlayTrack 2 with the service paused on this playlist
     * plays nothing, but the request is still cleared.
     */
    private void refreshPlaylistView() {
        // Nothing can be shown before onCreate sets up the list.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio159602));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the saved position within the list
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Start requested autoplay if the service is not busy with this playlist
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean match = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !match)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;

            } else {
                // Without any autoplay request there is nothing more to do.
                if (!autoPlayFirst) {
                    return;
                }
                boolean match = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !match)) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    /**
     * The manager gets a playlist skeleton through setCurrentPlaylist before the EXPAND intent
     * starts, along with the resource ids to expand from and the file to save to. The result
     * arrives as PLAYLIST_EXPANDED or ERROR, and the refresh animation runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.gardelio.kendang.dangdutkoplo.Audio159602.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio159602_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio159602/playlist_629708_617121_159602";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();

        Audio159602_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.gardelio.kendang.dangdutkoplo.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio159602_track_files);
        intent.putExtra("com.gardelio.kendang.dangdutkoplo.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio159602_track_titles);
        intent.putExtra("com.gardelio.kendang.dangdutkoplo.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio159602_track_descriptions);
        intent.putExtra("com.gardelio.kendang.dangdutkoplo.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio159602_track_types);
        intent.putExtra("com.gardelio.kendang.dangdutkoplo.PlaylistManager.extra.FILENAME",
                "Audio159602_playlist.json");
        // The manager is asked to save the expanded playlist itself, so the EXPANDED handler does
        // not save again.
        intent.putExtra("com.gardelio.kendang.dangdutkoplo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Send the intent to the playlist manager to expand building block files into playlist
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Sets a track as ringtone, notification or alarm sound through SetRingtoneService, whose
     * result broadcasts reach SetRingtoneReceiver. It needs mounted external storage and refuses
     * live streams, and refuses the ringtone type on devices without a phone; each refusal shows a
     * toast naming the sound type.
     */
    private void setAsRingtone(final int trackIndex, final int ringtoneType) {

        String state = Environment.getExternalStorageState();
        boolean mountEx = Environment.MEDIA_MOUNTED.equals(state);
        if (mountEx) {
            if (playlist != null) {

                // Out-of-range indexes, such as a pending index of -1, give null and end in the
                // could-not-get-item toast.
                final AudioItem track = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (track != null) {
                    if (track.trackType.isLiveStream()) {
                        String formatted = getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType));
                        Toast.makeText(this, formatted, Toast.LENGTH_LONG).show();
                        return;
                    } else if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.gardelio.kendang.dangdutkoplo.SetRingtoneService.AUDIO_ITEM", track);
                    intent.putExtra("com.gardelio.kendang.dangdutkoplo.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.gardelio.kendang.dangdutkoplo.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                    startService(intent);

                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else {
            String formatted = getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType));
            Toast.makeText(this, formatted, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Ask for storage permission if needed; if not needed, just write
     * ringtone.
     *
     * @param requestCode  1 for ringtone, 2 for notification, 3 for alarm.
     * @param trackIndex   Index of the track in the playlist.
     */
    private void requestRingtonePermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        boolean permissionsNeeded = ContextCompat.checkSelfPermission(this,
                  Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED;

        if (permissionsNeeded) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored pending code, which holds the same value
                                        // as the parameter unless another request replaced it
                                        // while the dialog was open.
                                        ActivityCompat.requestPermissions(Audio159602.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }

                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }

                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // Cleared only on the direct path; the prompt paths clear it in their listeners or in
            // onRequestPermissionsResult.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }

    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException, and callers pass only the three constants handled here.
     */
    private String getTypeName(int type) {

        int id;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;

            default:
                throw new java.lang.IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * Hands the playlist to the manager through setCurrentPlaylist before sending SAVE, since the
     * intent carries only the file name.
     */
    private void savePlaylist() {

        Intent intent = new Intent("com.gardelio.kendang.dangdutkoplo.Audio159602.PlaylistManager.action.SAVE",
                null, this, Audio159602_PlaylistManager.class);

        intent.putExtra("com.gardelio.kendang.dangdutkoplo.PlaylistManager.extra.FILENAME",
                "Audio159602_playlist.json");
        Audio159602_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Sets the current index on the local playlist first so the service receives a playlist
     * already pointing at the track. Nothing is sent when the adapter has no item at that index or
     * no service is connected. Clearing trackTitleView makes the next updateNowPlaying fetch the
     * view again and rewrite the title.
     */
    private void playTrack(final int index) {

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem item = null;
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                // Set playlist
                audioService.setPlaylist(playlist);

                // Reset resume position for service
                audioService.resumePosition = 0;

                audioService.setAutoResume(false);

                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.gardelio.kendang.dangdutkoplo.extra.TRACK_INDEX", index);

                startService(intent);
                trackTitleView = null;
                // If not bound yet, the same play intent is used to bind, and onServiceConnected
                // later refreshes the controls; otherwise they are refreshed now.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playbackConnection, BIND_AUTO_CREATE);
                } else {
                    updateNowPlaying();
                }

            }
        }
    }

    /**
     * The pause button shows only when show is true and the service plays this playlist; in every
     * other case the play button shows. For example show=true while the service plays another
     * playlist still shows play.
     */
    private void updatePlayPauseButtons(boolean show) {

        boolean isPlaying = show && isCurrentPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Refreshes the controls from the service when it plays this playlist, and otherwise resets
     * them to the no-track state. Positions and durations go through getTimeFromSeconds, so the
     * seek bar uses the same units as the labels.
     */
    private void updateNowPlaying() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {

            if (audioService != null && isCurrentPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no title view is cached, no status is set,
                    // or the status is the no-track text, so text from the broadcasts is not
                    // overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getCurrentPosition();

                    String posText;
                    // -1 means the position is unknown and shows as 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        posText = getTimeFromSeconds(pos);
                    } else {
                        pos = 0;
                        seekBar.setProgress(pos);
                        posText = "0:00";
                    }
                    setCurrentTime(posText);

                    pos = audioService.getDuration();

                    String totalText;
                    if (pos != -1) {
                        totalText = getTimeFromSeconds(pos);
                    } else {
                        totalText = "0:00";
                    }
                    setTotalTime(totalText);

                    // Update the progress again in one second
                    if (audioService.isPlaying()) {
                        // progressUpdater reschedules itself each second while playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Seek when the user moves the slider
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                        if (fromTouch && audioService != null) {
                            if (isCurrentPlaying()) {
                                audioService.seekTo(progress);
                            }
                            String posText = getTimeFromSeconds(progress);
                            setCurrentTime(posText);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                // No service or another playlist: the bar is disabled and zeroed, the times and
                // title reset, the blink stopped and the list redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");

                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Looks the view up lazily; does nothing if the layout has no such view.
     */
    private void setCurrentTime(String currentTime) {

        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTime(String totalTime) {

        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Blinks the current time while playback is paused.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // The label takes the visibility titleVisible held before the flip; for example false
        // hides it and the next tick shows it.
        @Override
        public void run() {
            if (currentTimeView != null) {
                int visibility;
                if (titleVisible) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.INVISIBLE;
                }
                currentTimeView.setVisibility(visibility);
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Started when the service is paused on this playlist.
     */
    private void startBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Only stops when the time view is known, and always leaves the label visible.
     */
    private void stopBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Periodically updates the seek bar while playing
    private Runnable progressUpdater = new Runnable() {
        // Stops rescheduling once the service is no longer playing or the seek bar reference is
        // gone, which onStop causes by dropping it.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(getTimeFromSeconds(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * OS callback that results from the permission requests.
     *
     * @param requestCode  The request code that determined what was granted.
     * @param permissions  The permission requested.
     * @param grantResults The permission response.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Codes 1 to 3 come from requestRingtonePermission; an empty grantResults array, as when
        // the request is interrupted, counts as a denial. The pending request is cleared in every
        // case, including codes passed to the base class.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Lines a newly loaded or expanded playlist up with what the service is playing, then gives it
     * to the service. When the service's playlist does not match this.playlist but is the same
     * playlist as the argument, the current index is found from the service's current item, first
     * by item and then by uri. A service playlist that is neither is left in place and the method
     * returns early.
     */
    private void syncPlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            // See if service is playing the subject playlist
            Playlist p = audioService.getPlaylist();
            if (p != null) {
                Playlist.clearCache();
                if (!p.matches(this.playlist)) {
                    if (!p.isSamePlaylist(playlist)) {
                        return;
                    }

                    int index = p.getCurrentIndex();
                    // The service's own index is trusted only when its item is the service's
                    // current item; otherwise the item is searched for in the new playlist.
                    if (index == -1 || !AudioItem.isSameTrack(p.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = playlist.indexOf(item);
                            if (index == -1) {
                                index = playlist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 means the item is not in the new playlist, so its current
                    // index is left as it was.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // Copies the player state so the list shows the right playing or paused row.
                playlist.playerState = audioService.getState();
            }
            this.audioService.setPlaylist(playlist);
            this.audioService.resumePosition = 0;
        }
    }

    /**
     * Handles broadcasts from the playlist manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.gardelio.kendang.dangdutkoplo.Audio159602.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {

                // Only hand the playlist to the service if it has none or is using this one
                boolean playlistMatch = true;
                // Computed before the local playlist is replaced, so it compares the service's
                // playlist with the old one: true when the service has no playlist or has this
                // one, false when the service is absent or plays another.
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    playlistMatch = false;
                }

                // Modes are read from preferences and put on the loaded playlist, replacing
                // whatever it was saved with.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loaded = Audio159602_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(playlist);

                    refreshPlaylistView();
                    updateIndicators();
                    // The loaded playlist is saved again with the modes just applied.
                    savePlaylist();

                    // Only a service that had no playlist or this one is given the new object.
                    if (playlistMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    updateNowPlaying();
                    if (audioService != null && isCurrentPlaying()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        startBlink();
                    }
                }

            } else if ("com.gardelio.kendang.dangdutkoplo.Audio159602.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // If there was no valid saved playlist, expand a new one
                expandPlaylist();

            } else if ("com.gardelio.kendang.dangdutkoplo.Audio159602.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {

                // Same handoff as for a loaded playlist, minus the save, since the expansion was
                // asked to save its own result.
                boolean playlistMatch = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    playlistMatch = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expanded = Audio159602_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(playlist);

                    refreshPlaylistView();
                    updateIndicators();
                    if (playlistMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                // Stopped even when the manager returned no playlist.
                stopRefreshAnimation();

            } else if ("com.gardelio.kendang.dangdutkoplo.Audio159602.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.gardelio.kendang.dangdutkoplo.Audio159602.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The status name is parsed with valueOf; only an expansion error stops the
                // animation.
                String statusText = intent.getStringExtra(
                        "com.gardelio.kendang.dangdutkoplo.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }

        }

    }

    /**
     * Background pass that brings cache entries for every playlist track in line with the files,
     * the network and the service's playback state, returning whether the list needs redrawing.
     * The activity field must be set before execute, since doInBackground reads the playlist and
     * services through it; onPostExecute redraws the list only when asked and the task was not
     * cancelled.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio159602 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {

            Playlist current = activity.playlist;
            boolean refreshNeeded = false;

            // Needs both a playlist and a connected cache service.
            if (current != null && activity.audioCacheService != null) {

                boolean connected = NetworkUtils.isWifiAvailable();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();

                if (activity.audioService != null) {
                    // When the service plays another playlist, an empty item stands in for the
                    // current one, so no track is treated as playing.
                    boolean match = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem item;
                    if (match) {
                        item = activity.audioService.getCurrentItem();
                    } else {
                        item = AudioItem.empty();
                    }
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean examinePlayState = track.isSameAs(item);

                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A pinned entry stays pinned only with Wi-Fi and its file
                                // present; a downloaded unpinned entry is pinned under the same
                                // conditions and otherwise reset to NONE, so a downloaded track
                                // without Wi-Fi becomes NONE.
                                if (cacheItem.pinned) {
                                    if (!(connected && isCachedFile(activity, cacheItem.localPath))) {
                                        activity.audioCacheService.setItemPinned(uri, false);
                                        refreshNeeded = true;
                                    }

                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (connected && isCachedFile(activity, cacheItem.localPath)) {
                                        activity.audioCacheService.setItemPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    refreshNeeded = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;
                                // Queued entries start downloading when downloads are allowed and
                                // the track is downloadable and not live; entries marked playing
                                // or streaming that are not the service's current track become
                                // STOPPED.
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.trackType.isLiveStream()) {
                                        activity.audioCacheService.downloadAudio(track.uri);
                                    }

                                } else if ((status == CacheItem.CacheState.PLAYING
                                        || status == CacheItem.CacheState.STREAMING)
                                        && (!match || !examinePlayState)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    refreshNeeded = true;
                                }
                            }

                            // The service's current track gets STREAMING or PLAYING while playing
                            // and PAUSED while paused; a track in neither state is skipped.
                            if (match && examinePlayState) {
                                CacheItem.CacheState state;
                                // Running this item
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setStatus(uri, state);
                                refreshNeeded = true;
                            }
                        }
                    }

                } else {
                    // Without a service only the pinning rules are applied.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            // If item is cached, verify that it is pinned appropriately
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    if (connected && isCachedFile(activity, cacheItem.localPath)) {
                                        // A valid pinned entry needs no change and does not ask
                                        // for a redraw.
                                        continue;
                                    }
                                    activity.audioCacheService.setItemPinned(uri, false);

                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (connected && isCachedFile(activity, cacheItem.localPath)) {
                                        activity.audioCacheService.setItemPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                refreshNeeded = true;
                            }

                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            // Boxed because the untyped task passes its result as an Object.
            return Boolean.valueOf(refreshNeeded);
        }

        @Override
        protected void onPostExecute(Object result) {

            if (isCancelled()) {
                return;
            }

            // The cast matches the Boolean returned by doInBackground.
            boolean refreshNeeded = ((Boolean) result).booleanValue();

            if (refreshNeeded) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Follows the playback service's state, position, now-playing text and errors, but only while
     * the service plays this screen's playlist; broadcasts about other playlists are dropped at
     * once.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (!isCurrentPlaying()) {
                return;
            }

            if ("com.gardelio.kendang.dangdutkoplo.broadcast.STATE_CHANGED".equals(action)) {
                String value = intent.getStringExtra("com.gardelio.kendang.dangdutkoplo.extra.STATE");
                intent.getIntExtra("com.gardelio.kendang.dangdutkoplo.extra.PLAYER_TYPE", 0);
                // The state extra is parsed with valueOf, so it must be a PlayerState name.
                switch (AudioService.PlayerState.valueOf(value)) {
                    // Preparing shows the new title and the pause button and resets the progress
                    // while the track loads.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // The title is cleared on stop unless it already reads no-track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;

                    // Paused shows the play button and starts the blinking time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;

                    default:
                        break;
                }

                // Every state change redraws the list so the row states follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.gardelio.kendang.dangdutkoplo.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 when absent.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.gardelio.kendang.dangdutkoplo.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String posText = getTimeFromSeconds(position);
                    setCurrentTime(posText);
                }

            } else if ("com.gardelio.kendang.dangdutkoplo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra(
                        "com.gardelio.kendang.dangdutkoplo.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track string; while stopped, any other incoming text
                // clears the title unless it reads no-track.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    // Clear the text if the player is stopped
                    if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }

                setTrackTitle(nowPlaying);

            } else if ("com.gardelio.kendang.dangdutkoplo.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.gardelio.kendang.dangdutkoplo.broadcast.ERROR".equals(action)) {
                // Errors replace the title with their message.
                String text = intent.getStringExtra("com.gardelio.kendang.dangdutkoplo.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }

            }

        }


    }

    /**
     * Registered in onStart for the ringtone service's result and error actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.gardelio.kendang.dangdutkoplo.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.gardelio.kendang.dangdutkoplo.SetRingtoneService.ERROR".equals(action)) {

            }

        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

        }

    }

    /**
     * Receives the metadata found by a track info lookup.
     */
    abstract static class TrackCallback implements StreamInfoTask.LoadCallback, TrackInfoCallback {

        /**
         * Adapts the lookup tasks' callbacks to one setResult method; the subclasses in
         * onPrepareDialog route it to showTrackInfo. The context must be this activity, since
         * onError casts it to record lastBad7Html.
         */
        final Context context;
        final AudioItem trackItem;

        TrackCallback(Context context, AudioItem trackItem) {
            this.context = context;
            this.trackItem = trackItem;
        }

        abstract void setResult(LoadResult metadata);

        @Override
        public void onLoaded(LoadResult result) {
            // A loaded result is passed on unchanged.
            setResult(result);
        }

        /**
         * Only the no-status-page and connection errors record the error text; no result is passed
         * on for any error.
         */
        @Override
        public void onError(String error, int status) {
            // As in Audio159602TrackInfoLoadCallback, these two statuses keep the stream in lastBad7Html.
            if (status == StreamInfoTask.ERROR_NO_STATUS_PAGE || status == StreamInfoTask.ERROR_CONNECTION) {
                ((Audio159602) context).lastBad7Html = error;
            }
        }

        @Override
        public void onTrackInfo(TrackInfo info) {
            // Track info reports the shared empty result, so the dialog shows the item's own title
            // and description.
            setResult(LoadResult.empty());
        }
    }

    private void setTrackTitle(String title) {
        // The text is kept even when the view is missing, so it can be saved and restored.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Called when the activity is finishing.
     */
    @Override
    protected void onDestroy() {
        // Cancels the lookup so its callback does not show a dialog on a finishing activity;
        // unbinding has already happened in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        // The base class does not manage the window color for this screen.
        return false;
    }

    /**
     * Determines whether this activity is a detail activity.
     *
     * @return True if the activity is a detail activity.
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Returns whether the parent activity is reachable with the "material"
     * theme.
     *
     * @return True if the parent activity is reachable.
     */
    @Override
    protected boolean isParentReachable() {
        // The parent is reachable only when the "material" theme is available.
        return themeHelper.isThemeAvailable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Refreshes the stored playback type from preferences on each start.
        playerType = PodcastPreferences.getPlaybackType(this);

        // Bind to the playback service
        if (!serviceBound && !serviceBinding) {
            // serviceBinding is set before bindService so onStop unbinds even if the connection
            // never arrives; BIND_AUTO_CREATE creates the service if needed.
            serviceBinding = true;
            Intent intent = new Intent("com.gardelio.kendang.dangdutkoplo.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.gardelio.kendang.dangdutkoplo.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, BIND_AUTO_CREATE);
        }

        // Register broadcast receivers
        if (audioServiceReceiver == null) {
            // Each receiver is registered once per start and is null again after onStop.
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
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.gardelio.kendang.dangdutkoplo.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.gardelio.kendang.dangdutkoplo.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.gardelio.kendang.dangdutkoplo.Audio159602.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.gardelio.kendang.dangdutkoplo.Audio159602.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.gardelio.kendang.dangdutkoplo.Audio159602.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.gardelio.kendang.dangdutkoplo.Audio159602.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.gardelio.kendang.dangdutkoplo.Audio159602.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Uses any service reference left from an earlier connection; onServiceConnected refreshes
        // again once the binding arrives.
        updateNowPlaying();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are looked at again: an EXPANDED status triggers a new
        // expansion, a SAVED one a load limited to 24 hours.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio159602_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Executed before activity is paused or stopped.
     */
    @Override
    protected void onPause() {
        // Persists the list position and playback state each time the screen loses focus.
        super.onPause();

        // Save preferences
        savePrefs();

        restoring = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is in progress; onPause clears the flag.
        restoring = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Executed when activity exits.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Skips the save while the manager is already saving, so two writes of the same file do
        // not overlap.
        if (playlistExpandable && !Audio159602_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // The cache pass stops, and its onPostExecute returns early once cancelled.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding happens only after a bind, since unbindService on a connection that was never
        // bound throws IllegalArgumentException.
        if (serviceBound || serviceBinding) {
            // unbindService here matches the bindService in onStart or playTrack.
            unbindService(playbackConnection);

            serviceBound = false;
            serviceBinding = false;
        }

        // Release broadcast receivers
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping these views ends the progressUpdater loop and makes the next start look them up
        // again.
        trackTitleView = null;
        seekBar = null;

        // The menu item may be gone by the next start, so the animation is stopped and not left
        // pending.
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keys match those read in onCreate; StatusText restores the title and the three flags
        // restore the refresh item state.
        super.onSaveInstanceState(outState);

        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);

        }
        outState.putString("LastBad7Html", lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            // The scroll position is saved only while the info dialog is shown and its view
            // exists; otherwise onCreate defaults it to 0.
            if (infoDialogView != null) {
                View sv = infoDialogView.findViewById(R.id.scrollview);
                if (sv != null) {
                    infoScrollY = sv.getScrollY();
                    outState.putInt("TrackInfoScrollY", infoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Play sends the current index to the service; pause and stop forward to it; previous and next
     * go through the service only when it plays this playlist, and otherwise move the local
     * current index and redraw the list. Shuffle toggles the mode and repeat cycles it, each with
     * a toast.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();

        Intent intent;

        if (id == R.id.play) {
            if (audioService != null) {
                // The local playlist is handed over first so the index below refers to it.
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                // With no playlist the service is asked for track 0.
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.gardelio.kendang.dangdutkoplo.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.gardelio.kendang.dangdutkoplo.extra.PLAYER_TYPE", 0);
                startService(intent);
                String eventName = getEventName();
                String sourceName = getActivityTitleForAnalytics();
            }

        } else if (id == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }

        } else if (id == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }

        } else if (id == R.id.prev) {
            if (isCurrentPlaying()) {
                intent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                startService(intent);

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
            if (isCurrentPlaying()) {
                intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(intent);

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
            Playlist.ShuffleMode mode = getShuffleMode();
            // Sequential switches to shuffle; any other mode switches back to sequential.
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                String message = getString(R.string.audio_shuffle_is_on);
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, message);
            } else {
                String message = getString(R.string.audio_shuffle_is_off);
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, message);
            }


        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the new
            // mode.
            switch (mode) {
                case OFF:
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    String message = getString(R.string.repeating_current_song);
                    setRepeatMode(mode, message);
                    break;
                case ONE_TRACK:
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    message = getString(R.string.repeating_all_songs);
                    setRepeatMode(mode, message);
                    break;
                case ALL_TRACKS:
                    mode = Playlist.RepeatMode.OFF;
                    message = getString(R.string.repeat_is_off);
                    setRepeatMode(mode, message);
                    break;
                default:
                    break;
            }
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // ret marks items handled here; unhandled ones go to the base class. The shuffle items
        // leave it false, so the base class also sees them.
        boolean ret = false;
        Intent intent;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                // Always answers with the no-current-track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                ret = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
            }
            break;

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
            }
            break;

            case R.id.repeat_mode_single: {
                // Repeat changes from the menu need a playlist; without one the item falls through
                // to the base class.
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    ret = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    ret = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    ret = true;
                }
                break;
            }
            case R.id.share: {
                String textToShare = "";
                // A service with a track gives its now-playing text, unless it is empty or
                // no-track, plus a shareable url; otherwise the local current track is described;
                // an empty result falls back to a line naming the app.
                if (audioService != null && audioService.hasTrack()) {
                    String name = audioService.getNowPlayingText();
                    if (name != null && name.length() > 0
                            && !name.equals(getString(R.string.no_track))) {
                        textToShare = getString(R.string.listening_to, name);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUrl()) {
                        if (textToShare.length() > 0) {
                            textToShare += " ";
                        }
                        textToShare += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    textToShare = describeTrack(playlist.getCurrentItem());
                }
                if (textToShare.length() == 0) {
                    textToShare = getString(R.string.listening_to, AppInfo.getAppName(this, appAccentColor));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, textToShare);

                startActivity(intent);

                ret = true;
                break;
            }
            case R.id.refresh: {
                // The list position is saved first so it can be restored when the expanded
                // playlist is shown.
                savePrefs();
                expandPlaylist();
                String eventName = getEventName();
                String sourceName = getActivityTitleForAnalytics();
                ret = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                ret = true;
                break;
        }

        // Items handled here return true without asking the base class.
        if (!ret) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        } else {
            return true;
        }

        return false;
    }

    /**
     * Id 2 is the track info dialog, whose view is kept in infoDialogView for onPrepareDialog and
     * the scroll saving; OK or cancel clears showingTrackInfo. Id 3 is the indeterminate progress
     * dialog shown during a lookup; cancelling it cancels the task. Other ids go to the base
     * class.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {

        switch (id) {
            case 2:
                infoDialogView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(infoDialogView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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

            case 3:

                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel the associated task
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });

                return progressDialog;
        }

        return super.onCreateDialog(id);
    }

    /**
     * Id 2 fills each section of the info dialog, hiding heading, divider and text together when
     * the field is empty. Id 3 starts the lookup for pendingTrack and closes itself when there is
     * none.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Fill in the track info dialog
                if (showingTrackInfo) {
                    if (infoDialogView != null) {
                        // Title heading
                        TextView labelView = (TextView) infoDialogView.findViewById(R.id.title_text);
                        if (labelView != null) {
                            // A missing or empty title shows the no-title string instead.
                            String title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                    trackInfoTitle : getString(R.string.track_has_no_title);
                            labelView.setText(title);
                        }

                        View heading = infoDialogView.findViewById(R.id.artist_heading);
                        View line = infoDialogView.findViewById(R.id.artist_line);
                        TextView text = (TextView) infoDialogView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (text != null) {
                                text.setText(trackInfoArtist);
                                text.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (text != null) {
                                text.setVisibility(View.GONE);
                            }
                        }

                        heading = infoDialogView.findViewById(R.id.album_heading);
                        line = infoDialogView.findViewById(R.id.album_line);
                        text = (TextView) infoDialogView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (text != null) {
                                text.setText(trackInfoAlbum);
                                text.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (text != null) {
                                text.setVisibility(View.GONE);
                            }
                        }

                        heading = infoDialogView.findViewById(R.id.year_heading);
                        line = infoDialogView.findViewById(R.id.year_line);
                        text = (TextView) infoDialogView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (text != null) {
                                text.setText(trackInfoYear);
                                text.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (text != null) {
                                text.setVisibility(View.GONE);
                            }
                        }

                        heading = infoDialogView.findViewById(R.id.shoutcast_heading);
                        line = infoDialogView.findViewById(R.id.shoutcast_line);
                        text = (TextView) infoDialogView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (text != null) {
                                text.setText(trackInfoShoutcast);
                                text.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (text != null) {
                                text.setVisibility(View.GONE);
                            }
                        }

                        heading = infoDialogView.findViewById(R.id.description_heading);
                        line = infoDialogView.findViewById(R.id.description_line);
                        text = (TextView) infoDialogView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (text != null) {
                                text.setText(trackInfoDescription);
                                text.setVisibility(View.VISIBLE);
                                final ScrollView scrollView = (ScrollView) infoDialogView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // Posted so the scroll runs after the dialog is laid out;
                                    // earlier, the content has no height to scroll.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, infoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (text != null) {
                                text.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;

            case 3: {
                final AudioItem pending = pendingTrack;
                if (pending != null) {
                    // Live streams whose uri matches the last recorded error skip the stream
                    // lookup and show the item's own info.
                    if (pending.trackType.isLiveStream()) {
                        // Skip the lookup for the last bad item
                        if (isDifferentFromLastBad(pending.uri)) {
                            pendingTrack = pending;
                            TrackCallback callback = new TrackCallback(this, pending) {
                                @Override
                                void setResult(LoadResult metadata) {
                                    showTrackInfo(trackItem, metadata);
                                }
                            };
                            StreamInfoTask loader = new StreamInfoTask(callback);
                            trackInfoTask = loader;
                            loader.execute(new String[]{pending.uri});
                        } else {
                            showTrackInfo(pending, LoadResult.empty());
                        }
                    } else {
                        pendingTrack = pending;
                        TrackCallback callback = new TrackCallback(this, pending) {
                            @Override
                            void setResult(LoadResult metadata) {
                                showTrackInfo(trackItem, metadata);
                            }
                        };
                        // Assets are opened under the playlist folder when one is set; for example
                        // folder "audio" and uri "a.mp3" give "audio/a.mp3".
                        if (pending.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;
                            try {
                                String path = pending.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                AssetFileDescriptor fd = this.getAssets().openFd(path);
                                task.execute(new AssetFileDescriptor[]{fd});
                            } catch (IOException e) {
                                e.printStackTrace();

                                // When the asset cannot be opened, the lookup state is cleared and
                                // the item's own info is shown through the handler.
                                trackInfoTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(pending, LoadResult.empty());
                                        }
                                    });
                                }

                            }
                        } else {
                            // Any other track is looked up remotely by its uri.
                            RemoteInfoTask task = new RemoteInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{pending.uri});
                        }
                    }
                } else {
                    // With nothing to look up the progress dialog is removed, posted so it runs
                    // after preparation ends.
                    if (handler != null) {
                        handler.post(new Runnable() {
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

    }

    /**
     * True only for a non-null uri that differs from lastBad7Html; a null lastBad7Html makes every
     * non-null uri differ, and a null uri gives false.
     */
    private boolean isDifferentFromLastBad(final String current) {
        boolean ret = false;

        if (current != null && !current.equals(lastBad7Html)) {
            ret = true;
        }

        return ret;
    }

    /**
     * Shows a message, reusing a single Toast so messages don't pile up.
     *
     * @param message
     */
    private void showToast(String message) {
        // Empty or null messages are ignored; one Toast is created on first use and then reused.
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

}
